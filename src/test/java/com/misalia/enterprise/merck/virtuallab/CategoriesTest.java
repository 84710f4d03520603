/*
 * Robolectric tests of the category page of the content manager, run against the local content
 * server that ContentServerTestBase fills for each test. Each test lays out categories and files
 * on the server, and sometimes on the device, then starts the app and drives the page with
 * checkbox clicks and the Next button. They check the size and count labels beside each checkbox
 * and that a mandatory category is checked and locked. They also check what Next stores in the
 * activity's preferences under "categories" and what it passes on to the sync manager.
 */
package com.misalia.enterprise.merck.virtuallab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest extends ContentServerTestBase {

    @Test
    public void chooseCategoriesShowsSizesLocksMandatoryAndKeepsChoice() throws Exception {
        category("base", 0, true);
        category("animations", 1, false);
        serverFile("base", "index.html", "<html>home</html>");
        serverFile("base", "style.css", "body {}");
        // 3 << 20 is 3145728 bytes, three mebibytes, so the animations label reads "3MB" while
        // base's two tiny files fall into the "<1MB" bucket.
        serverFile("animations", "anim/large.mp4", "x".repeat(3 << 20));
        MainDialogFragment dialog = startAndCheck();
        View page = page(dialog);

        // Checkboxes and labels are found by tags made of "checkbox_" or "textview_" plus the
        // category name.
        CheckBox base = (CheckBox) page.findViewWithTag("checkbox_base");
        CheckBox animations = (CheckBox) page.findViewWithTag("checkbox_animations");
        assertTrue(base.isChecked());
        assertFalse(base.isEnabled());
        assertFalse(animations.isChecked());
        assertEquals("(<1MB, 2 files)", ((TextView) page.findViewWithTag("textview_base")).getText().toString());
        assertEquals("(3MB, 1 files)", ((TextView) page.findViewWithTag("textview_animations")).getText().toString());

        animations.performClick();
        clickNext(dialog);
        // The stored list is each chosen category name followed by a comma, in index order, so two
        // categories give "base,animations,".
        assertEquals("base,animations,", dialog.getActivity().getPreferences(Activity.MODE_PRIVATE).getString("categories", ""));
        // Three files in all: base's index.html and style.css plus the one animation file.
        assertEquals(3, ((MainActivity) dialog.getActivity()).getSyncManager().getDownloadMetadata().getTotalCount());
    }

    @Test
    public void uncheckingStoredCategoryListsItAndDeleteRemovesItsFiles() throws Exception {
        category("base", 0, true);
        category("animations", 1, false);
        serverFile("base", "index.html", "<html>home</html>");
        serverFile("animations", "anim/a.html", "animation");
        deviceFile("index.html", "<html>home</html>");
        deviceFile("anim/a.html", "animation");
        // Activity.getPreferences reads the file named after the activity class, so writing to
        // "MainActivity" seeds the choice the app would have stored after an earlier download.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .edit().putString("categories", "base,animations,").commit();
        MainDialogFragment dialog = startAndCheck();
        // With index.html already on the device the manager opens on the update page, so Prev is
        // needed to reach the categories.
        dialog.getView().findViewById(R.id.prev_button).performClick();
        assertTrue(dialog.getCurrentFragment() instanceof SelectCategoriesFragment);

        page(dialog).findViewWithTag("checkbox_animations").performClick();
        // Unchecking a category whose files are on the device turns its label from a download
        // count into a delete count.
        assertEquals("(<1MB, delete 1 files)", ((TextView) page(dialog).findViewWithTag("textview_animations")).getText().toString());
        clickNext(dialog);
        // The first Next leads to a confirmation whose button reads Delete. The second Next
        // removes only the unchecked category's files and drops that category from the stored
        // list.
        assertEquals(string(R.string.delete_label), text(dialog, R.id.next_button));

        clickNext(dialog);
        assertFalse(currentFile("anim/a.html").exists());
        assertTrue(currentFile("index.html").exists());
        assertEquals("base,", dialog.getActivity().getPreferences(Activity.MODE_PRIVATE).getString("categories", ""));
    }
}
