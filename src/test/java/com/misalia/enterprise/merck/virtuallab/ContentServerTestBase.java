/*
 * Gives each app test a fresh folder that ContentServer serves over HTTP, so the app's own
 * download code runs against local files. Helpers write category folders and files on the server
 * side and write files straight into the device content directory. Others start MainActivity and
 * read the views and strings of the content manager dialog. idleUntil is how tests wait for
 * background work, and stopServer uses it to drain the AsyncTask pool before the server goes down.
 */
package com.misalia.enterprise.merck.virtuallab;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the content server stand-in on the port that R.string.baseUrl names, serving a folder the test fills. */
public abstract class ContentServerTestBase {

    /**
     * TemporaryFolder deletes the folder after each test, so server content from one test never
     * reaches the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected Path content;
    protected HttpServer server;

    @Before
    public void startServer() throws IOException {
        content = folder.newFolder("content").toPath();
        server = ContentServer.start(content, port());
    }

    @After
    public void stopServer() {
        // let the app's background tasks end within their own test
        final ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Both the running count and the queue must be zero, since a queued task that has not yet
        // started would still run after the server stops.
        idleUntil(() -> executor.getActiveCount() == 0 && executor.getQueue().isEmpty());
        if (server != null) {
            server.stop(0);
        }
    }

    protected static int port() {
        // Taking the port from R.string.baseUrl keeps the server on the same port the app
        // requests, even if the resource changes.
        return URI.create(RuntimeEnvironment.getApplication().getString(R.string.baseUrl)).getPort();
    }

    protected void category(String name, int index, boolean mandatory) throws IOException {
        Path dir = Files.createDirectories(content.resolve(name));
        // Example: category("base", 0, true) writes title=base, index=0, mandatory=true and
        // defaultSelected=true, so any category made here is selected by default exactly when it
        // is mandatory.
        Files.write(dir.resolve("category.properties"), ("title=" + name + "\nindex=" + index
                + "\nmandatory=" + mandatory + "\ndefaultSelected=" + mandatory + "\n").getBytes(StandardCharsets.UTF_8));
    }

    protected Path serverFile(String category, String name, String text) throws IOException {
        // The name may hold slashes, so "anim/large.mp4" lands in a subfolder of the category; its
        // parent folders are created first.
        Path file = content.resolve(category).resolve(name);
        Files.createDirectories(file.getParent());
        return Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    protected static File currentFile(String name) {
        // An empty name gives the content directory itself, which tests rewrite to reach the
        // sibling temp directory.
        return new File(Environment.getExternalStorageDirectory().getPath()
                + "/Android/data/com.misalia.enterprise.virtuallab/current/" + name);
    }

    protected static File deviceFile(String name, String text) throws IOException {
        File file = currentFile(name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    protected static MainActivity startActivity() {
        // setup() takes the activity through create, start and resume, so the content manager
        // dialog fragment exists once it returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Starts the app as the host does and waits until the content manager shows its pages. */
    protected static MainDialogFragment startAndCheck() {
        final MainDialogFragment dialog = startActivity().getDialogFragment();
        // The page container becomes visible, and a page becomes current, only after the file list
        // check. Returning earlier would let tests read the check-update layout instead of a page.
        idleUntil(() -> dialog.getView().findViewById(R.id.layout_container).getVisibility() == View.VISIBLE
                && dialog.getCurrentFragment() != null);
        return dialog;
    }

    protected static View page(MainDialogFragment dialog) {
        return dialog.getCurrentFragment().getView();
    }

    protected static String text(MainDialogFragment dialog, int id) {
        return ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }

    protected static String pageText(MainDialogFragment dialog, int id) {
        return ((TextView) page(dialog).findViewById(id)).getText().toString();
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    protected static void clickNext(MainDialogFragment dialog) {
        dialog.getView().findViewById(R.id.next_button).performClick();
    }

    /** Runs the main looper, while the app's background tasks work, until the condition holds. */
    protected static void idleUntil(BooleanSupplier condition) {
        // 20000 ms is twenty seconds: a background task that never finishes fails the test instead
        // of blocking the run.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling first lets results that background threads posted to the main looper run
            // before each check of the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            try {
                // The 10 ms sleep gives background threads time to make progress between passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
