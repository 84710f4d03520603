/*
 * Robolectric tests of the web content view once the content manager is closed: the navigation
 * bar, the button that reopens the manager, and the WebViewClient's handling of links to content
 * files. A link to a file on the device opens a viewer at once. A file only on the server is
 * downloaded after a confirmation, moved into the content directory and opened, while a file
 * missing on both sides ends in a toast. A link into a category not on the device reopens the
 * manager with that category chosen. The last test checks page tracking after each page finishes
 * and the lifecycle and privacy state of the analytics library.
 */
package com.misalia.enterprise.merck.virtuallab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.adobe.mobile.MobilePrivacyStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebContentTest extends ContentServerTestBase {

    /**
     * Set by startWithContent, which each test calls first.
     */
    private MainActivity activity;
    private WebView webView;

    /** The app with content on the device and the content manager closed. */
    private void startWithContent() throws Exception {
        // base is on the device and animations is not, so animations/config.xml exists only on the
        // server.
        category("base", 0, true);
        category("animations", 1, false);
        serverFile("base", "index.html", "<html>home</html>");
        serverFile("base", "docs/guide.pdf", "%PDF-1.4 guide");
        serverFile("animations", "animations/config.xml", "<animations/>");
        deviceFile("index.html", "<html>home</html>");
        deviceFile("docs/guide.pdf", "%PDF-1.4 guide");
        MainDialogFragment dialog = startAndCheck();
        activity = (MainActivity) dialog.getActivity();
        // Closing the manager leaves each test on the web content view.
        dialog.getView().findViewById(R.id.close_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        webView = (WebView) activity.findViewById(R.id.webView);
    }

    private static String url(String name) {
        // The same file URL form the app loads for a path in the content directory.
        return "file://" + Environment.getExternalStorageDirectory().getPath()
                + "/Android/data/com.misalia.enterprise.virtuallab/current/" + name;
    }

    private WebViewClient client() {
        // The client the activity installed; tests call it directly to act as the WebView
        // following a link.
        return shadowOf(webView).getWebViewClient();
    }

    @Test
    public void navigationBarBrowsesAndContentButtonReopensManager() throws Exception {
        startWithContent();
        // Two history entries give Back and Forward something to act on.
        shadowOf(webView).pushEntryToHistory(url("index.html"));
        shadowOf(webView).pushEntryToHistory(url("docs/intro.html"));
        activity.findViewById(R.id.back_button).performClick();
        activity.findViewById(R.id.forward_button).performClick();
        activity.findViewById(R.id.reload_button).performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals(1, shadowOf(webView).getGoForwardInvocations());
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        View button = activity.findViewById(R.id.content_button);
        ImageView image = (ImageView) activity.findViewById(R.id.content_image);
        long now = SystemClock.uptimeMillis();
        // Touch down swaps in the pressed image; touch up restores the normal image and reopens
        // the manager.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(R.drawable.ic_title_content_pressed, shadowOf(image.getDrawable()).getCreatedFromResId());
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(R.drawable.ic_title_content, shadowOf(image.getDrawable()).getCreatedFromResId());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getDialogFragment().getDialog().isShowing());
        // The content button stays disabled while the manager is showing.
        assertFalse(button.isEnabled());
    }

    @Test
    public void missingDocumentIsDownloadedMovedAndOpened() throws Exception {
        startWithContent();
        serverFile("base", "docs/new.pdf", "%PDF-1.4 new");

        // true means the client handles the link itself; as the file is not on the device, it asks
        // before downloading.
        assertTrue(client().shouldOverrideUrlLoading(webView, url("docs/new.pdf")));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.onthefly_dialog_title), shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.progress_bar);
        // The wait needs both the viewer start and the hidden progress bar, which come only after
        // the file has been moved into place.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null && progressBar.getVisibility() == View.GONE);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The MIME type follows the ".pdf" extension.
        assertEquals("application/pdf", intent.getType());
        assertEquals(url("docs/new.pdf"), intent.getDataString());
        assertTrue(currentFile("docs/new.pdf").exists());
        assertEquals(100, progressBar.getProgress());
    }

    @Test
    public void documentOnDeviceOpensAtOnceOrAlertsWithoutViewer() throws Exception {
        startWithContent();
        assertTrue(client().shouldOverrideUrlLoading(webView, url("docs/guide.pdf")));
        assertEquals(url("docs/guide.pdf"), shadowOf(activity).getNextStartedActivity().getDataString());

        // With checkActivities on, Robolectric starts only intents that some activity can handle,
        // and none handles PDF here, so the app shows its no-viewer alert.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client().shouldOverrideUrlLoading(webView, url("docs/guide.pdf")));
        assertEquals(string(R.string.actionview_dialog_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void documentMissingOnServerShowsToastAndOpensNothing() throws Exception {
        startWithContent();
        // absent.mp4 is on neither the device nor the server, so after confirming, the download
        // fails as not found.
        assertTrue(client().shouldOverrideUrlLoading(webView, url("docs/absent.mp4")));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.showedToast(string(R.string.download_error_fail_not_found)));
        idleUntil(() -> activity.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        // The failed download starts no viewer.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void configLinkOpensManagerWithAnimationsPackage() throws Exception {
        startWithContent();
        // The closed manager is kept to show that the link creates a new dialog fragment.
        MainDialogFragment closed = activity.getDialogFragment();
        assertTrue(client().shouldOverrideUrlLoading(webView, url("animations/config.xml")));
        final MainDialogFragment dialog = activity.getDialogFragment();
        idleUntil(() -> dialog != closed && dialog.getCurrentFragment() instanceof UpdateContentFragment);

        assertEquals(string(R.string.package_not_available_label), text(dialog, R.id.text_header_title));
        assertEquals(string(R.string.visuals_not_available_label),
                pageText(dialog, R.id.content_label_text));
        // The linked file's category is checked, and only its one file is counted.
        assertTrue(((CheckBox) page(dialog).findViewWithTag("checkbox_animations")).isChecked());
        assertEquals(1, activity.getSyncManager().getDownloadMetadata().getTotalCount());
    }

    @Test
    public void pagesAndLifecycleAreTrackedAndPageSettingOptsInOrOut() throws Exception {
        startWithContent();
        // Clearing the log makes the count below cover only the two pages finished in this test.
        ShadowLog.clear();
        // the page's setting is read once the page has loaded, not before
        assertEquals(url("index.html"), shadowOf(webView).getLastLoadedUrl());
        client().onPageFinished(webView, url("index.html"));
        // Once a page has finished, the app asks it for its askAllowTracking setting through
        // JavaScript; the answer comes back through onData.
        assertEquals("javascript:android.onData(getUserSettings().askAllowTracking)", shadowOf(webView).getLastLoadedUrl());
        client().onPageFinished(webView, url("docs/intro%20one.html"));
        idleUntil(() -> ShadowLog.getLogsForTag("ADBMobile").stream()
                .filter(log -> log.msg.contains("ApplicationId=VirtualLab%20Android")).count() == 2);
        // index.html is reported as "Homepage", other pages by their decoded path, so "%20"
        // becomes a space.
        assertEquals("Homepage", ShadowLog.getLogsForTag("sendData").get(0).msg);
        assertEquals("/docs/intro one.html", ShadowLog.getLogsForTag("sendData").get(1).msg);

        // lifecycle data: the library keeps the preferences of the first application it was given
        java.lang.reflect.Method preferences = Class.forName("com.adobe.mobile.StaticMethods").getDeclaredMethod("getSharedPreferences");
        // getSharedPreferences of the library's StaticMethods is not public; reflection reaches
        // the preferences where the library records the pause date.
        preferences.setAccessible(true);
        android.content.SharedPreferences adobe = (android.content.SharedPreferences) preferences.invoke(null);
        activity.onPause();
        // onPause stores ADMS_PauseDate and onResume removes it.
        idleUntil(() -> adobe.contains("ADMS_PauseDate"));
        activity.onResume();
        idleUntil(() -> !adobe.contains("ADMS_PauseDate"));

        // onData takes the page's setting as a string: "false" opts out and "true" opts in. Going
        // back to "false" shows that each call takes effect, not just the first.
        activity.onData("false");
        idleUntil(() -> com.adobe.mobile.Config.getPrivacyStatus() == MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT);
        activity.onData("true");
        idleUntil(() -> com.adobe.mobile.Config.getPrivacyStatus() == MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN);
        activity.onData("false");
        idleUntil(() -> com.adobe.mobile.Config.getPrivacyStatus() == MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT);
    }
}
