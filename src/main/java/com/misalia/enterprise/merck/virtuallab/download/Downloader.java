/*
 * Downloads a list of relative file names from the configured base URL into a temporary folder on
 * external storage, on an AsyncTask pool thread, and reports to a DownloadCallback. start launches
 * a DownloadTask that fetches the names one after another; progress published from the worker
 * reaches the callback on the UI thread through onProgressUpdate. Results are gathered and
 * delivered in onPostExecute, followed by completed. abort only asks for cancellation, which the
 * read loop checks once per chunk; a cancelled task gets onCancelled instead of onPostExecute, so
 * no per-file results or completed call are delivered.
 */
package com.misalia.enterprise.merck.virtuallab.download;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.misalia.enterprise.merck.virtuallab.Config;
import com.misalia.enterprise.merck.virtuallab.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * File downloader.
 * Runs in separate thread.
 */
public class Downloader {

    private static final String TAG = "Downloader";

    private final Context context;
    /**
     * Only the latest task is kept, so after a second start, abort cancels only that one.
     */
    private DownloadTask task;
    private final DownloadCallback callback;

    public Downloader(Context context, DownloadCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void start(String... names) {
        // The thread pool executor lets tasks run in parallel rather than queuing behind other
        // AsyncTasks on the serial default executor.
        task = (DownloadTask) new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, names);
    }

    public void abort() {
        if (task != null) {
            Log.d(TAG, "task.cancel() called.");
            // Passing false means the thread is not interrupted; the download loop notices the
            // flag on its next chunk.
            task.cancel(false);
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The trailing separator stops a sibling with
     * a shared prefix from matching, e.g. folder /sd/tmp must not accept /sd/tmp2/a. A path that
     * cannot be resolved counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String folderPath = folder.getCanonicalPath();
            String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private class DownloadTask extends AsyncTask<String, Progress, ArrayList<Result>> {
        private final boolean mIOExceptionOnce = true;
        /**
         * Failures counted across this task; once ten have failed, each remaining name is marked
         * failed without a network attempt.
         */
        long errorCount = 0;

        @Override
        protected ArrayList<Result> doInBackground(String... names) {

            ArrayList<Result> result = new ArrayList<>();
            int count = names.length;

            // Names not reached before cancellation get no Result at all.
            for (int i = 0; i < count && !isCancelled(); i++) {
                if (errorCount < 10L) {
                    result.add(downloadFile(names[i]));
                } else {
                    result.add(fileDidFail(names[i], null));
                }
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Progress... progress) {
            int count = progress.length;
            for (int i = 0; i < count; i++) {
                callback.didChange(progress[i].name, progress[i].percentage);
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Result> array) {
            for (Result r : array) {
                if (r.success) {
                    callback.didFinish(r.name);
                } else {
                    callback.didFail(r.name);
                }
            }

            callback.completed();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d(TAG, "onCancelled() called.");
        }

        /**
         * Publishes -1 so the callback learns of the failure at once, and deletes any partial
         * file. A null path means nothing was written yet.
         */
        public Result fileDidFail(String name, String filePath) {
            errorCount++;
            publishProgress(new Progress(name, -1));

            if (filePath != null) {
                File file = new File(filePath);
                if (file.exists()) {
                    FileUtils.deleteQuietly(file);
                }
            }

            return new Result(name, false);
        }

        protected Result downloadFile(final String name) {

            if (name == null) {
                return new Result(name, false);
            }

            String sdCard = Environment.getExternalStorageDirectory().getPath();
            final String tempDir = sdCard + Config.getTempDir(context);
            final String filePath = tempDir + name;

            File localFile = new File(filePath);
            // filePath is plain string concatenation, so a name such as "../x" could point outside
            // tempDir; such names are rejected before any connection is made.
            if (!isInsideFolder(new File(tempDir), localFile)) {
                Log.e(TAG, "error = invalid file name " + name);
                return fileDidFail(name, null);
            }
            File localFolder = localFile.getParentFile();
            if (localFolder != null && !localFolder.exists()) {
                localFolder.mkdirs();
            }

            InputStream input = null;
            OutputStream output = null;

            try {

                // Only '#' and spaces are escaped: an unescaped '#' would start a URL fragment and
                // cut off the path.
                URL url = new URL(Config.getBaseUrl(context) + "/" + name.replace("#", "%23").replace(" ", "%20"));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                // Three seconds for both connect and each read; a stall raises a
                // SocketTimeoutException, which is handled as an IOException below.
                int timeout = 3 * 1000;
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                connection.connect();

                int lengthOfFile = connection.getContentLength();
                input = connection.getInputStream();
                output = new FileOutputStream(filePath);

                byte data[] = new byte[8192];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // The sleep makes the loop respond to thread interruption through the
                    // InterruptedException branch.
                    Thread.sleep(1);
                    if (isCancelled()) {
                        Log.d(TAG, "isCancelled() = true");
                        output.flush();
                        IOUtils.closeQuietly(input);
                        IOUtils.closeQuietly(output);
                        // Deleting the partial file through fileDidFail means a cancelled download
                        // never leaves a truncated file behind.
                        return fileDidFail(name, filePath);
                    }
                    total += count;
                    output.write(data, 0, count);
                    // Long arithmetic avoids overflow; e.g. 16384 of 20000 bytes gives 1638400 /
                    // 20000 = 81.
                    publishProgress(new Progress(name, (int) ((total * 100) / lengthOfFile)));
                }
                output.flush();
            } catch (FileNotFoundException e) {
                Log.e(TAG, "error = " + e.getMessage());
                if (context instanceof Activity) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, R.string.download_error_fail_not_found, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                return fileDidFail(name, filePath);
            } catch (IOException e) {
                Log.e(TAG, "error = " + e.getMessage());
                return fileDidFail(name, filePath);
            } catch (InterruptedException e) {
                Log.e(TAG, "error = " + "Interrupted");
                return fileDidFail(name, filePath);
            } finally {
                IOUtils.closeQuietly(input);
                IOUtils.closeQuietly(output);
            }

            return new Result(name, true);
        }
    }

    /**
     * Carries one progress value from the worker to the UI thread.
     */
    private class Progress {
        public String name;
        public int percentage;

        public Progress(String name, int percentage) {
            this.name = name;
            this.percentage = percentage;
        }
    }

    /**
     * Outcome of one name, delivered in order by onPostExecute.
     */
    private class Result {
        public String name;
        public boolean success;

        public Result(String name, boolean success) {
            this.name = name;
            this.success = success;
        }
    }
}
