/*
 * Checks which files an update downloads when the device already has content, and that a category
 * not on the device is offered apart from the installed ones. It also checks that moving between
 * pages by Prev and a swipe doesn't disturb what Next sets up.
 */
package com.misalia.enterprise.merck.virtuallab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends ContentServerTestBase {

    @Test
    public void newerChangedFileIsDownloadedAndNewCategoryOffered() throws Exception {
        category("base", 0, true);
        category("animations", 1, false);
        serverFile("base", "index.html", "<html>home, changed</html>");
        serverFile("base", "same.css", "body {}");
        serverFile("animations", "anim/a.html", "animation");
        // 86400000 ms is one day, so this device copy differs from the server's and is a day
        // older.
        deviceFile("index.html", "<html>home</html>").setLastModified(System.currentTimeMillis() - 86400000L);
        deviceFile("same.css", "body {}").setLastModified(System.currentTimeMillis() - 86400000L);
        serverFile("base", "edited.css", "body {}");
        // This device copy differs from the server's but is a day newer.
        deviceFile("edited.css", "body { color: red }").setLastModified(System.currentTimeMillis() + 86400000L);
        MainDialogFragment dialog = startAndCheck();
        View page = page(dialog);

        assertEquals(string(R.string.update_content_new_label),
                pageText(dialog, R.id.content_label_text));
        // Installed categories sit in checkbox_layout; categories not yet on the device sit in
        // additional_checkbox_layout.
        assertNotNull(page.findViewById(R.id.checkbox_layout).findViewWithTag("checkbox_base"));
        LinearLayout additional = (LinearLayout) page.findViewById(R.id.additional_checkbox_layout);
        assertNotNull(additional.findViewWithTag("checkbox_animations"));
        assertEquals(string(R.string.next_label), text(dialog, R.id.next_button));

        // back to the categories, a swipe forward, then Next: each page's action runs once
        dialog.getView().findViewById(R.id.prev_button).performClick();
        CustomViewPager pager = (CustomViewPager) dialog.getView().findViewById(R.id.layout_container);
        pager.beginFakeDrag();
        // Dragging left by 60% of the width, more than half a page, settles the pager on the next
        // page.
        pager.fakeDragBy(-pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.getCurrentFragment() instanceof UpdateContentFragment);
        clickNext(dialog);
        assertTrue(dialog.getCurrentFragment() instanceof DownloadFragment);
        // Only index.html is counted: same.css matches, edited.css is newer on the device, and
        // animations is not checked.
        assertEquals(1, ((MainActivity) dialog.getActivity()).getSyncManager().getDownloadMetadata().getTotalCount());
        clickNext(dialog);
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // 26 is the length of "<html>home, changed</html>" (6 + 13 + 7), so the server's version
        // has replaced the device copy.
        idleUntil(() -> currentFile("index.html").length() == 26);
    }
}
