/*
 * Robolectric tests of which page the content manager opens after it asks for the file list. It
 * opens the first-download pages when the device has no index.html and the update page when it
 * does. It opens the not-connected page when no network is active and an error alert when the
 * server can't be reached. The network and failure tests then restore the network or restart the
 * server and show that Retry leads on to the category page, while the negative answer closes the
 * manager.
 */
package com.misalia.enterprise.merck.virtuallab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CheckForContentTest extends ContentServerTestBase {

    @Test
    public void withoutIndexShowsFirstDownloadPages() throws Exception {
        category("base", 0, true);
        serverFile("base", "index.html", "<html>home</html>");
        MainDialogFragment dialog = startAndCheck();
        assertTrue(dialog.getCurrentFragment() instanceof SelectCategoriesFragment);
        assertEquals(string(R.string.initial_content_manager_label), text(dialog, R.id.text_header_title));
        assertEquals(string(R.string.initial_content_label), pageText(dialog, R.id.content_label_text));
    }

    @Test
    public void withIndexShowsUpdatePagesUpToDate() throws Exception {
        category("base", 0, true);
        serverFile("base", "index.html", "<html>home</html>");
        deviceFile("index.html", "<html>home</html>");
        // currentFile("") is the device content directory, and swapping "/current" for "/temp"
        // gives its sibling temporary directory. A leftover file there, named in no server list,
        // must not keep the check from reporting the content as up to date.
        File stale = new File(currentFile("").getPath().replace("/current", "/temp"), "removed-from-server.html");
        stale.getParentFile().mkdirs();
        stale.createNewFile();
        MainDialogFragment dialog = startAndCheck();
        assertTrue(dialog.getCurrentFragment() instanceof UpdateContentFragment);
        assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.close_button).getVisibility());
        assertEquals(string(R.string.update_content_up_to_date_label),
                pageText(dialog, R.id.content_label_text));
        assertEquals(string(R.string.done_label), text(dialog, R.id.next_button));

        // Done closes the manager; the looper is idled so the dismissal has run before isVisible
        // is read.
        clickNext(dialog);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isVisible());
    }

    @Test
    public void offlineShowsNotConnectedPageAndRetries() throws Exception {
        category("base", 0, true);
        serverFile("base", "index.html", "<html>home</html>");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so that it can be put back before Retry is pressed.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // startActivity is used rather than startAndCheck, because the not-connected page appears
        // without the server's list ever being read.
        MainDialogFragment dialog = startActivity().getDialogFragment();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.getCurrentFragment() instanceof NotConnectedFragment);
        assertEquals(string(R.string.retry_label), text(dialog, R.id.next_button));
        assertEquals(string(R.string.not_connected_initial_details),
                pageText(dialog, R.id.not_connected_details_text));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        clickNext(dialog);
        idleUntil(() -> dialog.getCurrentFragment() instanceof SelectCategoriesFragment);
    }

    @Test
    public void fileListFailureOffersRetryOrNo() throws Exception {
        category("base", 0, true);
        serverFile("base", "index.html", "<html>home</html>");
        // With the server stopped, the file list request fails and the app shows its error alert.
        server.stop(0);
        MainDialogFragment dialog = startActivity().getDialogFragment();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.filelist_error_dialog_title), shadowOf(alert).getTitle().toString());

        // A new server on the same port and folder lets the retry triggered by the positive button
        // succeed.
        server = contentserver.ContentServer.start(content, port());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> dialog.getCurrentFragment() instanceof SelectCategoriesFragment);

        server.stop(0);
        ShadowAlertDialog.reset();
        ((MainActivity) dialog.getActivity()).showSyncManagerDialog(false);
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        MainDialogFragment second = ((MainActivity) dialog.getActivity()).getDialogFragment();
        // The negative answer closes this second manager without retrying.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(second.isVisible());
    }
}
