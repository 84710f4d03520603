package com.misalia.enterprise.merck.virtuallab.download;

/**
 * Download callback.
 */
public interface DownloadCallback {

    /**
     * Triggered when download progress changes.
     *
     * @param name Name of the file being downloaded; a relative file path relative to the base URL.
     * @param percentage Value from 0 to 100.
     * -1 means that an error occurred and the file will not be downloaded.
     */
    void didChange(String name, int percentage);

    /**
     * Triggered when a file was downloaded successfully.
     * @param name Name of the file being downloaded; a relative file path relative to the base URL.
     */
    void didFinish(String name);

    /**
     * Triggered when a file download failed.
     * @param name Name of the file being downloaded; a relative file path relative to the base URL.
     */
    void didFail(String name);

    /**
     * Triggered when there are no more files to download.
     * The method is called automatically even if there are no files to download.
     */
    void completed();

}
