package com.melneza.webkit.internal.delivery;

import com.melneza.webkit.internal.system.MessageDecoder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.tukaani.xz.check.CheckStringsA;
import org.tukaani.xz.check.CheckStringsB;
import org.tukaani.xz.common.CommonStringsB;
import org.tukaani.xz.lz.LzStringsA;
import org.tukaani.xz.rangecoder.RangeCoderStringsA;
import org.tukaani.xz.rangecoder.RangeCoderStringsB;

final class FileTreeUtils {
    private FileTreeUtils() {
    }

    // Collects child directories that hold both marker files, skipping prefixed names,
    // names already contained in the filter and names that are not valid kernel names.
    static List<File> listFilteredFiles(File directory, DeliveryState filter) throws IOException {
        List<File> files = new ArrayList<>();
        File[] children = listChildren(directory);
        for (int i = 0, length = children.length; i < length; ++i) {
            File child = children[i];
            String name = child.getName();
            if (!name.startsWith(LzStringsA.decode(encodedStrings, 0, 1, 745))) {
                if (!filter.contains(name)) {
                    try {
                        // The parsed value is discarded. The call only checks that the name is a
                        // valid kernel name.
                        VersionNames.validate(name);
                    } catch (IllegalArgumentException ignored) {
                        continue;
                    }
                    // This runs only for valid kernel names. A matching link fails the
                    // whole listing instead of being skipped.
                    if (Files.isSymbolicLink(child.toPath())) {
                        throw new IOException(CommonStringsB.decode(encodedStrings, 26, 32, 1688));
                    }
                    // NOFOLLOW_LINKS keeps the check on the entry itself rather than on whatever
                    // it points to.
                    if (!Files.isDirectory(child.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                        continue;
                    }
                    // Both marker files must be regular files, not links. A directory missing
                    // either one is skipped.
                    if (!Files.isRegularFile(new File(child,
                            RangeCoderStringsA.decode(encodedStrings, 1, 13, 2321)).toPath(),
                            LinkOption.NOFOLLOW_LINKS)) {
                        continue;
                    }
                    if (!Files.isRegularFile(new File(child,
                            CheckStringsA.decode(encodedStrings, 14, 12, 1144)).toPath(),
                            LinkOption.NOFOLLOW_LINKS)) {
                        continue;
                    }
                    files.add(child);
                }
            }
        }

        return files;
    }

    // Deletes target and its contents; target must be a direct, non-linked child of root.
    static void deleteRecursively(File root, File target) throws IOException {
        Path rootPath = root.getCanonicalFile().toPath();
        Path targetPath = target.getAbsoluteFile().toPath().normalize();
        // The parent must be the canonical root, and the target's normalized absolute path must
        // equal its canonical path. A linked component anywhere in target therefore fails. For
        // example, root/x/../b normalizes to root/b but is still rejected if root/b is a link.
        if (!rootPath.equals(targetPath.getParent()) || !targetPath.equals(target.getCanonicalFile().toPath())) {
            throw new IOException(RangeCoderStringsA.decode(encodedStrings, 84, 69, 336));
        }

        // The NOFOLLOW_LINKS check means an already-deleted target returns quietly, so repeated
        // calls succeed.
        if (!Files.exists(targetPath, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        // Files.walk does not follow links here, so a link appears as its own entry and is caught
        // by the check below.
        try (Stream<Path> paths = Files.walk(targetPath)) {
            // Reverse order puts children before their parents.
            Path[] sorted = paths.sorted(Comparator.reverseOrder()).toArray(FileTreeUtils::newPathArray);
            // Every path is checked before anything is deleted, so a stray link aborts the call
            // with nothing removed.
            for (int i = 0, length = sorted.length; i < length; ++i) {
                Path path = sorted[i];
                if (!path.startsWith(targetPath)) {
                    throw new IOException(CheckStringsB.decode(encodedStrings, 58, 26, 2187));
                }
                if (Files.isSymbolicLink(path)) {
                    throw new IOException(CheckStringsB.decode(encodedStrings, 58, 26, 2187));
                }
            }

            // Deletion is not atomic. If one delete fails, part of the tree is already gone.
            // Files.delete throws on a directory that still has entries, which is why children
            // must come first.
            for (int i = 0, length = sorted.length; i < length; ++i) {
                Files.delete(sorted[i]);
            }
        }
    }

    private static File[] listChildren(File directory) throws IOException {
        // listFiles returns null when the path is not a readable directory. That case becomes an
        // IOException, so callers never get null, and an empty directory yields an empty array.
        File[] children = directory.listFiles();
        if (children != null) {
            return children;
        } else {
            throw new IOException(MessageDecoder.decode(encodedStrings, 153, 29, 1262));
        }
    }

    private static Path[] newPathArray(int size) {
        return new Path[size];
    }

    // Collects children whose names match the pattern; each of them must be a real directory.
    static List<File> listMatchingFiles(File directory) throws IOException {
        List<File> files = new ArrayList<>();
        File[] children = listChildren(directory);
        for (int i = 0, length = children.length; i < length; ++i) {
            File child = children[i];
            if (child.getName().matches(RangeCoderStringsB.decode(encodedStrings, 182, 68, 3256))) {
                if (Files.isSymbolicLink(child.toPath())) {
                    throw new IOException(RangeCoderStringsA.decode(encodedStrings, 250, 32, 1096));
                }
                // Unlike listFilteredFiles, a matching entry that is not a directory is an error
                // here rather than being skipped.
                if (!Files.isDirectory(child.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException(RangeCoderStringsA.decode(encodedStrings, 250, 32, 1096));
                }
                files.add(child);
            }
        }

        return files;
    }

    static final class FileOperationException extends IOException {
        FileOperationException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private static final short[] encodedStrings = {711, 2428, 2416, 2431, 2424, 2423, 2420, 2402, 2405, 2367, 2427, 2402, 2430,
            2431, 1045, 1049, 1046, 1041, 1054, 1053, 1035, 1036, 1110, 1035, 1041, 1055, 1747, 1789, 1770, 1782, 1789,
            1780, 1720, 1788, 1777, 1770, 1789, 1787, 1772, 1783, 1770, 1761, 1720, 1787, 1783, 1782, 1772, 1785, 1777,
            1782, 1771, 1720, 1785, 1720, 1780, 1777, 1782, 1779, 2248, 2279, 2286, 2282, 2277, 2302, 2299, 2219, 2286,
            2277, 2280, 2276, 2302, 2277, 2303, 2286, 2297, 2286, 2287, 2219, 2282, 2219, 2279, 2274, 2277, 2272, 275,
            316, 309, 305, 318, 293, 288, 368, 292, 305, 290, 311, 309, 292, 368, 317, 293, 291, 292, 368, 306, 309,
            368, 305, 368, 308, 313, 290, 309, 307, 292, 380, 368, 318, 319, 318, 381, 316, 313, 318, 315, 309, 308,
            368, 307, 312, 313, 316, 308, 368, 319, 310, 368, 292, 312, 309, 368, 315, 309, 290, 318, 309, 316, 368,
            291, 292, 319, 290, 309, 1197, 1167, 1152, 1152, 1153, 1178, 1230, 1163, 1152, 1179, 1155, 1163, 1180, 1167,
            1178, 1163, 1230, 1157, 1163, 1180, 1152, 1163, 1154, 1230, 1181, 1178, 1153, 1180, 1163, 3300, 3222, 3275,
            3276, 3289, 3295, 3293, 3221, 3299, 3208, 3221, 3201, 3289, 3221, 3294, 3301, 3267, 3200, 3269, 3221, 3299,
            3208, 3221, 3201, 3289, 3221, 3294, 3301, 3267, 3212, 3269, 3221, 3299, 3208, 3221, 3201, 3289, 3221, 3294,
            3301, 3267, 3212, 3269, 3221, 3299, 3208, 3221, 3201, 3289, 3221, 3294, 3301, 3267, 3212, 3269, 3221, 3299,
            3208, 3221, 3201, 3289, 3221, 3294, 3301, 3267, 3209, 3210, 3269, 1025, 1062, 1086, 1065, 1060, 1057, 1068,
            1128, 1059, 1069, 1082, 1062, 1069, 1060, 1128, 1083, 1084, 1065, 1071, 1057, 1062, 1071, 1128, 1068, 1057,
            1082, 1069, 1067, 1084, 1063, 1082, 1073};
}
