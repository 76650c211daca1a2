/*
 * Feeds KernelInstaller.install two bundles it must refuse: a zip that holds no manifest, and a
 * file that is not a zip at all. In both cases install throws IOException. For the zip, the
 * install root also has no directory left over afterwards. The bundle helper builds its zip in
 * memory and is also used by the update manager test as the bundle its test service offers.
 */
package com.melneza.webkit.internal.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KernelInstallerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A zip of a few bytes that holds no manifest. */
    static byte[] bundle() throws IOException {
        // One entry, kernel.bin, with four bytes. Closing the ZipOutputStream in
        // try-with-resources finishes the archive before its bytes are read.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("kernel.bin"));
            zip.write(new byte[] {1, 2, 3, 4});
        }
        return bytes.toByteArray();
    }

    /** A bundle without its manifest is refused, and its temporary directory is gone afterwards. */
    @Test
    public void bundleWithoutManifestIsRefusedAndLeavesNoTemporaryDirectory() throws Exception {
        File bundleFile = new File(context.getCacheDir(), "bundle.zip");
        Files.write(bundleFile.toPath(), bundle());
        File root = KernelInstaller.getInstallRoot(context);

        assertThrows(IOException.class, () -> KernelInstaller.install(context, bundleFile));
        // No subdirectory under the install root means the directory install extracted into was
        // removed after the refusal.
        assertEquals(0, root.listFiles(File::isDirectory).length);
    }

    @Test
    public void bundleThatIsNoZipIsRefusedBeforeExtraction() throws Exception {
        File bundleFile = new File(context.getCacheDir(), "plain.txt");
        Files.write(bundleFile.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        // Plain text is not a valid zip, so install throws IOException as well.
        assertThrows(IOException.class, () -> KernelInstaller.install(context, bundleFile));
    }
}
