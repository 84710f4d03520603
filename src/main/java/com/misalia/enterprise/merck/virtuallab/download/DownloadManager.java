package com.misalia.enterprise.merck.virtuallab.download;

import android.content.Context;
import android.util.Log;

import com.misalia.enterprise.merck.virtuallab.sync.FileItem;
import com.misalia.enterprise.merck.virtuallab.sync.SyncManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A wrapper class for {@link Downloader}.
 */
public class DownloadManager implements DownloadCallback {

    private static final String TAG = "DownloadManager";

    private Downloader downloader;
    private SyncManager syncManager;
    private boolean downloading;
    private boolean error;

    Map<String, FileItem> downloadFiles;

    /**
     * Constructor.
     * @param context Context.
     */
    public DownloadManager(Context context, SyncManager syncManager) {
        downloader = new Downloader(context, this);
        this.syncManager = syncManager;
        this.downloadFiles = new HashMap<>();
    }

    @Override
    public void didChange(String name,  int percentage) {
        // Only values from 1 to 100 and the -1 failure marker reach syncManager. Zero and other
        // negatives are dropped, such as the negative values Downloader computes when the server
        // sends no content length.
        if (syncManager != null && (percentage > 0 && percentage <= 100 || percentage == -1)) {
            syncManager.didChange(name, percentage);
        }
    }

    @Override
    public void didFinish(String name) {
        Log.d(TAG, "didFinish() called; name = " + name);
        if (syncManager != null) {
            syncManager.didFinish(name);
        }
    }

    @Override
    public void didFail(String name) {
        Log.d(TAG, "didFail() called; name = " + name);
        // Stays set until the next download() resets it, so one failed file marks the whole batch.
        error = true;
        if (syncManager != null) {
            syncManager.didFail(name);
        }
    }

    @Override
    public void completed() {
        Log.d(TAG, "completed() called.");
        // Cleared here only when the task runs to its end. A cancelled AsyncTask skips
        // onPostExecute, so completed() is never called after abort() and abort() clears the flag
        // itself.
        downloading = false;
        if (syncManager != null) {
            syncManager.didComplete();
        }
    }

    /**
     * Starts downloading the files.
     * @param names Name of the files being downloaded; a relative file path relative to the base URL.
     */
    public void download(Map<String, FileItem> names) {
        Log.d(TAG, "download() called.");
        downloading = true;
        error = false;
        this.downloadFiles = names;
        Set<String> files = names.keySet();
        // Files are requested in the key set's iteration order, which a HashMap does not fix.
        downloader.start(files.toArray(new String[files.size()]));
    }

    /**
     * Aborts downloading files.
     */
    public void abort() {
        Log.d(TAG, "abort() called.");
        downloader.abort();
        downloading = false;
    }

    /**
     * Tests if the downloader is downloading files.
     * @return True, if Downloader is downloading.
     */
    public boolean isDownloading() {
        return downloading;
    }

    /**
     * Tests if an error occurred.
     * @return True, if an error occurred, false otherwise.
     */
    public boolean hasError() {
        return error;
    }

}
