/*
 * Checks what the app does on launch with index.html on the device and no server reachable: the
 * WebView's file settings, the loaded page and the manager dialog.
 */
package com.misalia.enterprise.merck.virtuallab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends ContentServerTestBase {

    @Test
    public void startLoadsIndexAndOpensContentManager() throws Exception {
        // With the server stopped, the launch can't depend on the file list.
        server.stop(0);
        deviceFile("index.html", "<html>home</html>");
        MainActivity activity = startActivity();

        WebView webView = (WebView) activity.findViewById(R.id.webView);
        // Pages loaded from file URLs may not read other files or content from other origins.
        assertFalse(webView.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.back_button).getVisibility());
        // The index is loaded from the device content directory, seen in the activity's log
        // message.
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(log -> log.msg.equals("loadUrl() called; url = file://" + currentFile("index.html").getPath())));
        MainDialogFragment dialog = activity.getDialogFragment();
        assertTrue(dialog.getDialog().isShowing());
        // The dialog is showing with its check-update layout visible rather than a content page.
        assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.layout_checkupdate).getVisibility());
    }
}
