/*
 * Robolectric tests of the download page. They cover starting a download of the chosen content and
 * spreading the files over the sync manager's download lists. They then check the progress
 * reports, the merge of the downloaded files into the device content directory and the loading of
 * index.html. Each test reaches the download with two Next clicks: the first leaves the category
 * page and the second starts the download. Other tests cover the question asked before a running
 * download stops, and the error alert when a listed file can no longer be fetched, after which the
 * files that arrived are still merged and Retry is offered.
 */
package com.misalia.enterprise.merck.virtuallab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends ContentServerTestBase {

    @Test
    public void downloadsInFourStreamsMergesAndLoadsIndex() throws Exception {
        category("base", 0, true);
        serverFile("base", "index.html", "<html>home</html>");
        // Nine pages plus index.html make ten files to download.
        for (int i = 0; i < 9; i++) {
            serverFile("base", "pages/page" + i + ".html", "page " + i);
        }
        MainDialogFragment dialog = startAndCheck();
        MainActivity activity = (MainActivity) dialog.getActivity();
        clickNext(dialog);
        assertEquals(string(R.string.download_label), text(dialog, R.id.next_button));
        ListView list = (ListView) page(dialog).findViewById(R.id.download_progress_listview);
        // The progress list shows eight entries although ten files are queued.
        assertEquals(8, list.getAdapter().getCount());

        clickNext(dialog);
        assertEquals(string(R.string.stop_label), text(dialog, R.id.next_button));
        // With ten files both the first and the fourth list have entries, so the work is spread
        // over the lists rather than kept in one.
        assertTrue(activity.getSyncManager().getDownloadFiles1().size() > 0 && activity.getSyncManager().getDownloadFiles4().size() > 0);
        final TextView progress = (TextView) page(dialog).findViewById(R.id.download_progress);
        // The finished alert appears only after all ten files are done, so the counters below are
        // read at their final values.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Loading 10 / 10", progress.getText().toString());
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progress_bar)).getProgress());
        assertFalse(dialog.isVisible());

        AlertDialog finished = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.download_dialog_title), shadowOf(finished).getTitle().toString());
        finished.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive answer loads index.html, seen through the activity's log message carrying
        // its file URL.
        idleUntil(() -> ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(log -> log.msg.equals("loadUrl() called; url = file://" + currentFile("index.html").getPath())));
        assertEquals("page 8", new String(Files.readAllBytes(currentFile("pages/page8.html").toPath())));
    }

    @Test
    public void stopAsksThenAborts() throws Exception {
        category("base", 0, true);
        serverFile("base", "index.html", "<html>home</html>");
        // 8 << 20 is 8388608 bytes, large enough that the download is still running when Stop is
        // pressed.
        serverFile("base", "big.mp4", "x".repeat(8 << 20));
        MainDialogFragment dialog = startAndCheck();
        MainActivity activity = (MainActivity) dialog.getActivity();
        clickNext(dialog);
        clickNext(dialog);

        // The third Next is Stop, which asks before aborting.
        clickNext(dialog);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.download_abort_dialog_title), shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(activity.getSyncManager().isDownloading());
        assertFalse(dialog.isVisible());
        // After the abort the partial file in the temp directory is removed, and nothing reached
        // the content directory.
        idleUntil(() -> !new java.io.File(currentFile("").getPath().replace("/current", "/temp"), "big.mp4").exists());
        assertFalse(currentFile("big.mp4").exists());
    }

    @Test
    public void failedDownloadShowsErrorMergesWhatArrivedAndOffersRetry() throws Exception {
        category("base", 0, true);
        serverFile("base", "index.html", "<html>home</html>");
        serverFile("base", "gone.pdf", "listed, then removed");
        MainDialogFragment dialog = startAndCheck();
        // Deleting the file after the list was fetched leaves it named in the list but no longer
        // served, so its download fails.
        Files.delete(content.resolve("base/gone.pdf"));
        clickNext(dialog);
        clickNext(dialog);
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.download_error_dialog_title), shadowOf(error).getTitle().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting the error still merges index.html, which did arrive, into the content
        // directory.
        idleUntil(() -> currentFile("index.html").exists());
        assertEquals(string(R.string.retry_label), text(dialog, R.id.next_button));
        assertEquals(View.VISIBLE, dialog.getView().getVisibility());
    }
}
