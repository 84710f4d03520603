/*
 * Supplies the base URL, index parameter, file-list URL, storage directories and application id.
 * Each getter reads a string resource when given a context and falls back to a built-in constant
 * when the context is null, so callers without a context still get a value.
 */
package com.misalia.enterprise.merck.virtuallab;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class Config {

    private static final String BASE_URL = "http://www.content-host.example";

    private static final String INDEX_PARAMETER = "";

    private static final String FILE_LIST_URL = "http://www.content-host.example/service/getFileList.php";

    private static final String CURRENT_DIR = "/Android/data/com.misalia.enterprise.virtuallab/current/";

    private static final String TEMP_DIR = "/Android/data/com.misalia.enterprise.virtuallab/temp/";

    public static String getBaseUrl(final Context context) {
        String baseUrl = BASE_URL;
        if (context != null) {
            baseUrl = context.getString(R.string.baseUrl);
        }
        return baseUrl;
    }

    public static String getIndexParameter(final Context context) {
        String indexParameter = INDEX_PARAMETER;
        if (context != null) {
            indexParameter = context.getString(R.string.indexParameter);
        }
        return indexParameter;
    }

    public static String getFileListUrl(final Context context) {
        String fileListUrl = FILE_LIST_URL;
        if (context != null) {
            fileListUrl = context.getString(R.string.fileListUrl);
        }
        return fileListUrl;
    }

    /**
     * Logs the resolved directory on every call, whichever source supplied it.
     */
    public static String getCurrentDir(final Context context) {
        String currentDir = CURRENT_DIR;
        if (context != null) {
            currentDir = context.getString(R.string.currentDir);
        }
        Log.d("Config", "CURRENT DIR: " + currentDir);
        return currentDir;
    }

    public static String getTempDir(final Context context) {
        String tempDir = TEMP_DIR;
        if (context != null) {
            tempDir = context.getString(R.string.tempDir);
        }
        Log.d("Config", "TEMP DIR: " + tempDir);
        return tempDir;
    }

    /**
     * Unlike the getters above, this has no null fallback and needs a non-null context to read the
     * resource. The map holds one entry, ApplicationId.
     */
    public static HashMap<String, Object> getContextData(Context context) {
        HashMap<String, Object> versionData = new HashMap<String, Object>();
        versionData.put("ApplicationId", context.getResources().getString(R.string.applicationId));
        return versionData;
    }
}
