package com.melneza.webkit.internal.delivery;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/** Size and copy of a file or directory tree; links are refused rather than followed. */
final class FileUtils {
    private FileUtils() {
    }

    static long sizeOf(File file) throws IOException {
        long total = 0L;
        try (Stream<Path> paths = Files.walk(file.toPath())) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                if (Files.isSymbolicLink(path)) {
                    throw new IOException("link in copied tree");
                }
                if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                    total += Files.size(path);
                }
            }
        }
        return total;
    }

    /** Copies source to target, which must not exist yet; directories are copied parents first. */
    static void copy(File source, File target) throws IOException {
        Path root = source.toPath();
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                if (Files.isSymbolicLink(path)) {
                    throw new IOException("link in copied tree");
                }
                Files.copy(path, target.toPath().resolve(root.relativize(path).toString()),
                        StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }
}
