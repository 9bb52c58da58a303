/*
 * Serves a per-test folder through ShopServer. Each answer method writes a file under the folder
 * root at the given path, for the server to return. before resets the static check times and
 * pending flag of UpdateManager and MainImageManager, so a new test checks again, and then starts
 * the server on the folder. after stops the server and releases BlankWebViewCache before the
 * folder is deleted.
 */
package com.belnorio;

import com.belnorio.asset.UpdateManager;
import com.belnorio.common.BlankWebViewCache;
import com.belnorio.mainimage.MainImageManager;
import com.belnorio.server.ShopServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.rules.TemporaryFolder;

/**
 * Runs the shop server stand-in on a test's own data folder, and resets the process-wide state
 * the app keeps between screens, as a new process would have it.
 */
public class ShopRule extends TemporaryFolder {

    public static final String HOST = "https://app.shop.example";

    private ShopServer server;

    @Override
    protected void before() throws Throwable {
        super.before();
        UpdateManager.lastCheckTime = 0;
        UpdateManager.hasPendingUpdate = false;
        MainImageManager.lastCheckTime = 0;
        // Started after super.before(), which creates the folder the server reads from.
        server = ShopServer.start(getRoot());
    }

    @Override
    protected void after() {
        // The server is stopped before super.after() deletes its folder.
        stop();
        BlankWebViewCache.getInstance().release();
        super.after();
    }

    /** Makes the server unreachable. */
    public void stop() {
        // The null check lets stop() run twice, once from a test and once from after().
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** The server answers path with text. */
    public void answer(String path, String text) throws IOException {
        answer(path, text.getBytes(StandardCharsets.UTF_8));
    }

    public void answer(String path, byte[] body) throws IOException {
        File file = new File(getRoot(), path);
        // Creates parent folders for nested paths such as "api/versions/index"; a later answer to
        // the same path overwrites the file.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
    }

    /** The server answers path with a PNG image. */
    public void answerImage(String path, int width, int height) throws IOException {
        File file = new File(getRoot(), path);
        file.getParentFile().mkdirs();
        // A new TYPE_INT_RGB image is all black, at exactly the given size.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
    }

    /** The server answers path with a zip holding index.html with the given text. */
    public void answerZip(String path, String index) throws IOException {
        File file = new File(getRoot(), path);
        file.getParentFile().mkdirs();
        // try-with-resources closes the stream, which writes the zip's central directory; without
        // it the file is not a readable zip.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file.toPath()))) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write(index.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
    }
}
