/*
 * Builds and maintains a list of checkbox rows inside a page of the parent MainDialogFragment, one
 * row per category that the sync manager reports as remote or intermediate. Each row's checkbox
 * and text view are tagged with the category name, so later calls find them by tag instead of
 * holding references. A click on any checkbox copies every checkbox state back into the sync
 * manager's download categories, recomputes the delete categories and rewrites the status texts.
 * createCheckboxLayout reports whether every category reads up-to-date.
 */
package com.misalia.enterprise.merck.virtuallab;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.misalia.enterprise.merck.virtuallab.sync.CategoryItem;
import com.misalia.enterprise.merck.virtuallab.sync.SyncManager;

import java.util.ArrayList;
import java.util.List;

public class CategoriesFragment extends PageFragment {

    //Constants
    private static final String TAG = "CategoriesFragment";

    /**
     * Clears the container and inflates one row per category with a null parent, which the lint
     * suppression covers, then adds each row by hand. Returns true only when every row's status
     * equals "up-to-date", and true for an empty category list.
     */
    @SuppressLint("InflateParams")
    protected boolean createCheckboxLayout(LayoutInflater inflater, View root) {
        boolean isUpToDate = true;

        LinearLayout linearLayout = (LinearLayout) root
                .findViewById(R.id.checkbox_layout);
        // Old rows are removed first so repeated calls do not leave duplicate tags, since
        // findViewWithTag returns only the first match.
        linearLayout.removeAllViews();
        final MainDialogFragment mdf = (MainDialogFragment) getParentFragment();
        final List<CategoryItem> categories = mdf.getSyncManager()
                .getRemoteAndIntermediateCategories();
        List<CategoryItem> downloadCategories = mdf.getSyncManager()
                .getDownloadAndIntermediateCategories();

        for (CategoryItem c : categories) {
            LinearLayout ll = (LinearLayout) inflater.inflate(
                    R.layout.checkbox, null);
            CheckBox checkBox = (CheckBox) ll.findViewById(R.id.checkbox);
            // These name-based tags are the only link that refreshCheckboxLayout,
            // getSelectedCategories and updateSelection have to these views.
            checkBox.setTag("checkbox_" + c.getName());
            TextView textView = (TextView) ll.findViewById(R.id.textview);
            textView.setTag("textview_" + c.getName());
            checkBox.setText(" " + c.getTitle() + " ");

            String values = createTextForCategory(c);
            if (values != null) {
                // Any other status, such as a size or delete summary, marks the whole layout as
                // not up-to-date.
                if (!values.equals("up-to-date")) {
                    isUpToDate = false;
                }
                textView.setText(values);
            }

            // A box starts checked when its name matches a download category, and a mandatory
            // category already selected is also disabled so it cannot be cleared.
            for (CategoryItem cs : downloadCategories) {
                if (cs.getName().equals(c.getName())) {
                    checkBox.setChecked(true);
                    if (c.isMandatory())
                        checkBox.setEnabled(false);
                }
            }

            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "onClick() called.");
                    MainDialogFragment mdf = (MainDialogFragment) getParentFragment();
                    SyncManager sm = mdf.getSyncManager();
                    // Order matters: the download list is rebuilt from the checkboxes, then the
                    // delete categories are recomputed from it, and only then are the texts
                    // redrawn, because createTextForCategory reads the delete categories.
                    sm.setDownloadCategories(getSelectedCategories());
                    sm.refreshDeleteCategories();
                    refreshCheckboxLayout();
                }
            });
            linearLayout.addView(ll);
        }
        return isUpToDate;
    }

    /**
     * Updates the titles and statuses of existing rows in place without inflating new ones; does
     * nothing before the view exists and skips categories with no tagged views.
     */
    protected void refreshCheckboxLayout() {
        Log.d(TAG, "refreshCheckboxLayout() called.");
        if (getView() != null) {
            MainDialogFragment mdf = (MainDialogFragment) getParentFragment();
            SyncManager sm = mdf.getSyncManager();
            List<CategoryItem> allCategories = sm
                    .getRemoteAndIntermediateCategories();
            for (CategoryItem c : allCategories) {
                CheckBox checkBox = (CheckBox) getView().findViewWithTag(
                        "checkbox_" + c.getName());
                if (checkBox != null)
                    checkBox.setText(" " + c.getTitle() + " ");
                TextView textView = (TextView) getView().findViewWithTag(
                        "textview_" + c.getName());
                if (textView != null) {
                    String values = createTextForCategory(c);
                    if (values != null)
                        textView.setText(values);
                }
            }
        }
    }

    /**
     * Gives a delete summary when the category is in the delete list, otherwise a download
     * summary, or "up-to-date" when nothing is left to fetch; gives an empty string with no parent
     * fragment. For example, 5,500,000 bytes / 1024 = 5371, and 5371 / 1024 = 5, so 12 files read
     * "(5MB, 12 files)".
     */
    protected String createTextForCategory(CategoryItem c) {
        Log.d(TAG, "createTextForCategory() called.");
        String categoryName = c.getName();
        Log.d(TAG, "categoryName = " + categoryName);
        String result = "";
        MainDialogFragment mdf = (MainDialogFragment) getParentFragment();
        if (mdf != null) {
            SyncManager sm = mdf.getSyncManager();
            CategoryItem dc = sm.getCategoryByName(sm.getDeleteCategories(),
                    categoryName);
            if (dc == null) {
                if (c.getTotalCount() > 0) {
                    long totalSizeInMB = c.getTotalSize() / 1024 / 1024;
                    result = "(";
                    // Anything under 1,048,576 bytes divides down to 0, so it shows "<1MB" instead
                    // of "0MB".
                    if (totalSizeInMB == 0) {
                        result += "<1MB, ";
                    } else {
                        result += (totalSizeInMB + "MB, ");
                    }
                    result += (c.getTotalCount() + " files)");
                } else {
                    result = "up-to-date";
                }
            } else {
                // Here the delete entry supplies the size and count, for example "(3MB, delete 4
                // files)".
                if (dc.getTotalCount() > 0) {
                    long totalSizeInMB = dc.getTotalSize() / 1024 / 1024;
                    result = "(";
                    if (totalSizeInMB == 0) {
                        result += "<1MB, ";
                    } else {
                        result += (totalSizeInMB + "MB, ");
                    }
                    result += ("delete " + dc.getTotalCount() + " files)");
                } else {
                    result = "(0MB, delete 0 files)";
                }
            }
        }
        Log.d(TAG, "result = " + result);
        return result;
    }

    /**
     * A category whose checkbox is not found counts as selected; with no view yet the list is
     * empty.
     */
    public List<CategoryItem> getSelectedCategories() {
        Log.d(TAG, "getSelectedCategories() called.");
        List<CategoryItem> result = new ArrayList<CategoryItem>();

        if (getView() != null) {
            MainDialogFragment mdf = (MainDialogFragment) getParentFragment();
            SyncManager sm = mdf.getSyncManager();
            List<CategoryItem> allCategories = sm
                    .getRemoteAndIntermediateCategories();

            for (CategoryItem c : allCategories) {
                CheckBox checkbox = (CheckBox) getView().findViewWithTag(
                        "checkbox_" + c.getName());
                if (checkbox != null && checkbox.isChecked()) {
                    result.add(c);
                } else if (checkbox == null) {
                    result.add(c);
                }
            }
        }

        Log.d(TAG, "result.size() = " + result.size());
        return result;
    }

    /**
     * Each checkbox that is found is cleared and then checked if its name is among the download
     * categories; its enabled state stays as it was.
     */
    public void updateSelection() {
        Log.d(TAG, "updateSelection() called.");
        if (getView() != null) {
            MainDialogFragment mdf = (MainDialogFragment) getParentFragment();
            SyncManager sm = mdf.getSyncManager();
            List<CategoryItem> allCategories = sm
                    .getRemoteAndIntermediateCategories();
            List<CategoryItem> downloadCategories = sm.getDownloadCategories();

            for (CategoryItem c : allCategories) {
                CheckBox checkbox = (CheckBox) getView().findViewWithTag(
                        "checkbox_" + c.getName());
                if (checkbox != null) {
                    checkbox.setChecked(false);
                    for (CategoryItem dc : downloadCategories) {
                        if (dc.getName().equals(c.getName())) {
                            checkbox.setChecked(true);
                        }
                    }
                }
            }
        }
    }

}
