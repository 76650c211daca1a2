/*
 * Downloads a kernel archive that its source offers into a directory, keeping the file only when
 * its length matches the announced size. request asks the source for an offer, and download takes
 * that offer plus a target directory and returns the finished file. Any failed download removes
 * its partial file, so the directory keeps only complete archives.
 */
package com.melneza.webkit.internal.delivery;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/** Asks its source for an offered kernel archive and downloads it into a private directory. */
final class ArchiveDownloader {
    interface ArchiveSource {
        ArchiveRequest getArchive();
    }

    private final ArchiveSource source;

    ArchiveDownloader(ArchiveSource source) {
        this.source = source;
    }

    /** Null when nothing is offered. */
    ArchiveRequest request() {
        return source.getArchive();
    }

    /** The file holds exactly the announced number of bytes, or the download fails. */
    File download(ArchiveRequest request, File dir) throws IOException {
        KernelInstaller.ensureDirectory(dir);
        // A random name gives each call its own file, so two downloads into one directory never
        // write the same target.
        File target = new File(dir, UUID.randomUUID() + ".zip");
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("archive download answered " + connection.getResponseCode());
            }
            long total = 0L;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    total += read;
                    // Checked before writing, so the file never grows past the announced size;
                    // with size 100 and a first read of 150 bytes, the download fails with nothing
                    // of that chunk written.
                    if (total > request.size) {
                        throw new IOException("archive longer than announced");
                    }
                    out.write(buffer, 0, read);
                }
            }
            if (total != request.size) {
                throw new IOException("archive shorter than announced");
            }
            return target;
        } catch (IOException | RuntimeException e) {
            // Removes the partial file on any failure; when the status check fails first, no file
            // exists yet and the delete has nothing to do.
            target.delete();
            throw e;
        } finally {
            connection.disconnect();
        }
    }
}
