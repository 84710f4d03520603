/*
 * Drives the download page of the parent MainDialogFragment: it shows what the sync manager plans
 * to fetch, starts or stops the download, and reports progress. When the page becomes visible or
 * resumes, it refreshes the summary text and the file list. updateDialogNavigation sets the
 * parent's header and buttons from two checks: whether this is an initial sync and whether a
 * download is running. performAction starts a download, or while one runs asks whether to abort
 * it. didChange adds a progress row for each report and recomputes the loaded count from the sync
 * manager's four download queues.
 */
package com.misalia.enterprise.merck.virtuallab;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.misalia.enterprise.merck.virtuallab.adapter.DownloadListItemAdapter;
import com.misalia.enterprise.merck.virtuallab.sync.DownloadMetadata;
import com.misalia.enterprise.merck.virtuallab.sync.FileItem;
import com.misalia.enterprise.merck.virtuallab.sync.SyncManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class DownloadFragment extends PageFragment implements FragmentAction {

    // Constants
    private static final String TAG = "DownloadFragment";
    /**
     * Month, day and year pattern for the last-changes date in the summary.
     */
    private static final String DATE_FORMAT = "MMM d, yyyy";

    // Views
    private TextView remoteMetadataText;
    private TextView contentDownloadText;
    private TextView downloadProgressText;
    private ListView progressList;

    // Adapter for progressList view
    private DownloadListItemAdapter progressListAdapter;

    /**
     * Only inflates and binds the views; updateDialogContent and didChange fill them later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView() called.");

        View root = inflater.inflate(R.layout.fragment_download, container,
                false);
        contentDownloadText = (TextView) root
                .findViewById(R.id.content_download_text);
        progressList = (ListView) root
                .findViewById(R.id.download_progress_listview);
        progressListAdapter = new DownloadListItemAdapter(getActivity(), R.layout.download_list_item);
        progressList.setAdapter(progressListAdapter);
        remoteMetadataText = (TextView) root
                .findViewById(R.id.remote_metadata_text);
        downloadProgressText = (TextView) root
                .findViewById(R.id.download_progress);
        return root;
    }

    /**
     * The download-state block runs second, so it decides the final Next button: visible either
     * way, labelled Download when idle and Stop while downloading. Swiping is turned off during a
     * download.
     */
    public void updateDialogNavigation() {
        final MainDialogFragment mdf = (MainDialogFragment) getParentFragment();
        if (mdf != null) {
            SyncManager sm = mdf.getSyncManager();
            // An initial sync hides Close and uses the initial-download texts.
            if (sm.isInitialSync()) {
                mdf.setHeaderText(R.string.initial_download_monitor_label);
                if (contentDownloadText != null)
                    contentDownloadText
                            .setText(R.string.initial_content_download_label);
                mdf.setVisibilityForCloseButton(View.GONE);
                mdf.setVisibilityForNextButton(View.GONE);
            } else {
                mdf.setHeaderText(R.string.download_monitor_label);
                if (contentDownloadText != null)
                    contentDownloadText
                            .setText(R.string.content_download_label);
                mdf.setVisibilityForCloseButton(View.VISIBLE);
                mdf.setVisibilityForNextButton(View.VISIBLE);
            }

            if (!sm.isDownloading()) {
                mdf.setPrevText(R.string.prev_label);
                mdf.setVisibilityForPrevButton(View.VISIBLE);
                mdf.setVisibilityForNextButton(View.VISIBLE);
                mdf.setNextText(R.string.download_label);
                mdf.setSwipeEnabled(true);
            } else {
                mdf.setVisibilityForPrevButton(View.GONE);
                mdf.setNextText(R.string.stop_label);
                mdf.setVisibilityForNextButton(View.VISIBLE);
                mdf.setSwipeEnabled(false);
            }
        }
    }

    /**
     * Each call adds a new row, even for a name that is already listed, instead of updating an
     * existing row.
     */
    public void didChange(final String name, final int percentage) {
        if (progressListAdapter != null) {
            progressListAdapter.add(new DownloadListItem(name, percentage));
        }

        final MainDialogFragment mdf = (MainDialogFragment) getParentFragment();
        if (mdf != null) {
            SyncManager sm = mdf.getSyncManager();
            if (sm != null) {
                DownloadMetadata remoteMetadata = sm.getDownloadMetadata();
                // Adding back the number of non-empty queues counts one file from each active
                // queue as loaded. For example, a total of 100 with queues of 10, 5, 0 and 0 gives
                // 100 - 15 + 2 = 87, shown as "Loading 87 / 100".
                int currentActive = 0;
                if (sm.getDownloadFiles1().size() > 0) {
                    ++currentActive;
                }
                if (sm.getDownloadFiles2().size() > 0) {
                    ++currentActive;
                }
                if (sm.getDownloadFiles3().size() > 0) {
                    ++currentActive;
                }
                if (sm.getDownloadFiles4().size() > 0) {
                    ++currentActive;
                }
                final String downloadProgress = "Loading "
                        + (remoteMetadata.getTotalCount()
                        - sm.getDownloadFiles1().size()
                        - sm.getDownloadFiles2().size()
                        - sm.getDownloadFiles3().size()
                        - sm.getDownloadFiles4().size() + currentActive)
                        + " / " + remoteMetadata.getTotalCount();
                downloadProgressText.setText(downloadProgress);
            }
        }
    }

    public static Fragment newInstance() {
        return new DownloadFragment();
    }

    /**
     * When idle, it saves the chosen categories to preferences, shows a placeholder status, starts
     * the download, and then refreshes the navigation so the buttons show the running state. While
     * a download runs it asks first: Yes aborts the download and dismisses the whole dialog, and
     * No leaves it running.
     */
    @Override
    public void performAction() {
        final MainDialogFragment mdf = (MainDialogFragment) getParentFragment();

        if (mdf != null) {
            SyncManager sm = mdf.getSyncManager();
            if (sm != null) {
                if (!sm.isDownloading()) {
                    // Update categories preferences for all categories
                    // that have been selected in the dialog
                    sm.writeCategoriesToPrefs(sm.getDownloadCategories());
                    downloadProgressText.setText("Connecting...");
                    sm.downloadFiles();
                    updateDialogNavigation();
                } else {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(
                                    getActivity().getString(
                                            R.string.download_abort_dialog_title))
                            .setMessage(
                                    getActivity().getString(
                                            R.string.download_abort_dialog_message))
                            .setPositiveButton(android.R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            final MainDialogFragment mdf = (MainDialogFragment) getParentFragment();
                                            SyncManager sm = mdf
                                                    .getSyncManager();
                                            if (sm != null) {
                                                sm.abortDownload();
                                            }
                                            mdf.dismiss();
                                        }
                                    })
                            .setNegativeButton(android.R.string.no,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            // do nothing
                                        }
                                    }).setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }
        }
    }

    /**
     * Writes the summary and resets the list to the top-eight files at 0% only when no download is
     * running, so the progress rows are not wiped when the page reappears or resumes.
     */
    public void updateDialogContent() {
        final MainDialogFragment mdf = (MainDialogFragment) getParentFragment();
        if (mdf != null) {
            SyncManager sm = mdf.getSyncManager();
            if (sm != null) {
                DownloadMetadata remoteMetadata = sm.getDownloadMetadata();
                if (remoteMetadata != null && remoteMetadataText != null) {
                    SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, new Locale(
                            "en_US_POSIX"));
                    String date = findLastUpdatedDate(sm, format);
                    // An empty date means no queued file supplied one, so the metadata's creation
                    // date is shown instead.
                    if (date != null && date.isEmpty()) {
                        date = format.format(remoteMetadata.getCreated());
                    }
                    long totalSizeInMB = remoteMetadata.getTotalSize() / 1024
                            / 1024;
                    // Totals under 1,048,576 bytes show "<1MB"; larger totals are rounded down, so
                    // 2.9 MB shows as 2MB.
                    if (totalSizeInMB == 0) {
                        remoteMetadataText.setText("Last server changes: "
                                + date
                                + "\nThere are "
                                + remoteMetadata.getTotalCount()
                                + " files to update: "
                                + "<1" + "MB");
                    } else {
                        remoteMetadataText.setText("Last server changes: "
                                + date
                                + "\nThere are "
                                + remoteMetadata.getTotalCount()
                                + " files to update: " + totalSizeInMB + "MB");
                    }
                }

                if (progressListAdapter != null && !sm.isDownloading()) {
                    progressListAdapter.clear();
                    progressListAdapter.addAll(createInitialDownloadListItems(0));
                }
            }
        }
    }

    /**
     * Scans the first download queue for the newest file date and formats it. Returns an empty
     * string when the map is null or empty or when no formatter is given.
     */
    private String findLastUpdatedDate(SyncManager sm, SimpleDateFormat sdf) {
        String result = "";

        // Get date from last updated file
        Map<String, FileItem> downloadFilesMap = sm.getDownloadFiles1();
        if (downloadFilesMap != null) {
            Date date = null;
            for (FileItem item : downloadFilesMap.values()) {
                if (date == null || item.getDate().after(date)) {
                    date = item.getDate();
                }
            }
            if (sdf != null && date != null) {
                result = sdf.format(date);
            }
        }

        return result;
    }

    /**
     * Only the page becoming visible triggers the refresh of content and navigation.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d(TAG, "setUserVisibleHint( " + isVisibleToUser + " ) called");
        if (isVisibleToUser) {
            updateDialogContent();
            updateDialogNavigation();
        }
    }

    /**
     * Refreshes the content only; the navigation is updated on visibility or after an action.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateDialogContent();
    }

    /**
     * Creates array list holding DownloadListItems for the top eight download files in SyncManager
     * @param percentage of downloaded bytes adapted to all bytes.
     * Should be zero when DownloadListItems is created initially.
     * @return the list items
     */
    private ArrayList<DownloadListItem> createInitialDownloadListItems(int percentage) {
        Log.d(TAG, "createInitialDownloadListItems() called.");
        ArrayList<DownloadListItem> listItems = new ArrayList<DownloadListItem>();

        final MainDialogFragment mdf = (MainDialogFragment) getParentFragment();
        if (mdf != null) {
            SyncManager sm = mdf.getSyncManager();
            // Rows follow the map's key iteration order, and an empty map gives an empty list.
            Map<String, FileItem> downloadFileItems = sm.getTopEightDownloadFiles();
            for (String key : downloadFileItems.keySet()) {
                FileItem fileItem = downloadFileItems.get(key);
                DownloadListItem listItem = new DownloadListItem(fileItem.getName(), percentage);
                listItems.add(listItem);
            }
        }
        return listItems;
    }
}
