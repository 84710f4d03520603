/*
 * Hosts an in-app browser for HTML content stored on external storage, and intercepts links to
 * PDF, MP4 and config.xml files. onCreate attaches a WebViewClient. For PDF and MP4 links it opens
 * an existing copy in an external viewer through actionView, or offers to download a missing file
 * into the temp directory. A config.xml link opens the sync dialog instead. After each page load,
 * onPageFinished strips the shared prefix held in fileURL to get a page name, reports it as an
 * analytics state, and asks the page's JavaScript for its tracking preference, which comes back
 * through onData. showSyncManagerDialog and didDismissDialog keep the content button and progress
 * bar in step with the sync dialog fragment.
 */
package com.misalia.enterprise.merck.virtuallab;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.MobilePrivacyStatus;
import com.misalia.enterprise.merck.virtuallab.download.DownloadCallback;
import com.misalia.enterprise.merck.virtuallab.download.Downloader;
import com.misalia.enterprise.merck.virtuallab.sync.SyncManager;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;

/**
 * Also serves as the click listener for the toolbar buttons and the progress bar, and is exposed
 * to page JavaScript under the name "android".
 */
public class MainActivity extends Activity implements View.OnClickListener {
    private final static String TAG = "MainActivity";
    private WebView webView;
    private RelativeLayout contentButton;
    private ImageView contentImage;
    private ProgressBar progressBar;
    private SyncManager syncManager;
    private MainDialogFragment dialogFragment;
    private String indexHtml;
    // Common prefix of the loaded page URLs, used to derive tracked page names
    private String fileURL;
    /**
     * Context data from Config.getContextData, sent with every Analytics.trackState call in this
     * class.
     */
    private HashMap<String, Object> versionData;
    /**
     * Last tracking preference reported by the page through onData. The privacy status set on the
     * analytics config is what actually switches reporting on or off.
     */
    private boolean allowTracking = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate() called.");

        super.onCreate(savedInstanceState);

        overrideFontsToVerdana();
        com.adobe.mobile.Config.setContext(getApplicationContext());
        com.adobe.mobile.Config.setDebugLogging(true);
        // Reporting starts opted in. After each page load, the page's own askAllowTracking setting
        // can switch it through onData.
        com.adobe.mobile.Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN);

        // Loaded before the WebViewClient is attached, because its callbacks pass versionData to
        // every trackState call.
        versionData = Config.getContextData(this);
        Log.d(TAG, "Package Name: " + getApplicationContext().getPackageName());
        Log.d(TAG, "Version Data: " + versionData);

        setContentView(R.layout.activity_main);

        contentButton = (RelativeLayout) findViewById(R.id.content_button);
        contentImage = (ImageView) findViewById(R.id.content_image);
        webView = (WebView) findViewById(R.id.webView);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "url = " + url);
                Log.i("VersionDataTest", versionData.toString());
                if (url.startsWith("file://")) {
                    Log.d(TAG, "file url found.");
                    if (url.endsWith(".pdf") || url.endsWith(".mp4")) {
                        final String storage = Environment.getExternalStorageDirectory().getPath();
                        final String basename = url.replace("file://" + storage + Config.getCurrentDir(MainActivity.this), "");
                        Log.d(TAG, "storage = " + storage);
                        Log.d(TAG, "basename = " + basename);
                        // The same relative path is resolved against both the current directory
                        // and the temp directory, where on-demand downloads are written.
                        final String currentFileName = storage + Config.getCurrentDir(MainActivity.this) + basename;
                        final String tempFileName = storage + Config.getTempDir(MainActivity.this) + basename;
                        final File currentFile = new File(currentFileName);
                        final File tempFile = new File(tempFileName);
                        final boolean existsInCurrent = currentFile.exists();
                        final boolean existsInTemp = tempFile.exists();

                        // Neither copy exists, so the user is asked before downloading. Returning
                        // true stops the WebView from trying to load the missing file itself.
                        if (existsInCurrent == false && existsInTemp == false) {
                            Analytics.trackState("Missing File", versionData);
                            // Progress updates drive the bar. On finish, the file is moved from
                            // temp into the current tree and then opened. If the move fails, it is
                            // logged and the viewer is not launched.
                            final DownloadCallback downloadCallback = new DownloadCallback() {
                                @Override
                                public void didChange(String filename, int percentComplete) {
                                    setProgressBar(percentComplete);
                                }

                                @Override
                                public void didFinish(String filename) {
                                    // Builds source and target the same way as basename above, so
                                    // a moved file lands where the link points and later taps find
                                    // it through existsInCurrent.
                                    String storage = Environment.getExternalStorageDirectory().getPath();
                                    String srcFile = storage + Config.getTempDir(MainActivity.this) + filename;
                                    String destFile = storage + Config.getCurrentDir(MainActivity.this) + filename;
                                    try {
                                        FileUtils.moveFile(new File(srcFile), new File(destFile));
                                    } catch (IOException e) {
                                        Log.e(TAG, "moveFile() failed.");
                                        Log.e(TAG, "IOException thrown.");
                                        Log.e(TAG, "message = " + e.getMessage());
                                        return;
                                    }

                                    String localUrl = "file://" + destFile;
                                    Log.d(TAG, "localUrl = " + localUrl);
                                    Analytics.trackState(localUrl, versionData);
                                    actionView(localUrl);
                                }

                                @Override
                                public void didFail(String filename) {
                                }

                                @Override
                                public void completed() {
                                    // Restores the progress bar and WebView touches that were
                                    // blocked when the user confirmed the download.
                                    setProgressBarVisible(View.GONE);
                                    setViewEnabled(true);
                                }
                            };
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle(getString(R.string.onthefly_dialog_title))
                                    .setMessage(getString(R.string.onthefly_dialog_message))
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Page touches are swallowed and the progress bar is
                                            // shown for the duration of the download.
                                            setViewEnabled(false);
                                            setProgressBarVisible(View.VISIBLE);
                                            Downloader downloader = new Downloader(MainActivity.this, downloadCallback);
                                            // Creates the parent directories of basename under the
                                            // temp directory before downloading. For example,
                                            // docs/a.pdf gives storage + tempDir + "docs".
                                            File dirsFile = new File(Environment.getExternalStorageDirectory().getPath() +
                                                    Config.getTempDir(MainActivity.this) +
                                                    new File(basename).getParent());
                                            if (dirsFile != null && dirsFile.exists() == false) {
                                                dirsFile.mkdirs();
                                            }

                                            downloader.start(basename);
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                            return true;
                        }

                        // The temp copy is checked first, so when both copies exist the temp one
                        // is opened.
                        if (existsInTemp == true) {
                            Analytics.trackState(tempFileName, versionData);
                            actionView("file://" + tempFileName);
                            return true;
                        }

                        if (existsInCurrent == true) {
                            Analytics.trackState(currentFileName, versionData);
                            actionView("file://" + currentFileName);
                            return true;
                        }
                    } else if (url.endsWith("config.xml")) {
                        Analytics.trackState("config.xml", versionData);
                        Log.d(TAG, "config.xml url found.");
                        showSyncManagerDialog(true);
                        return true;
                    }
                }

                // Reached for non-file URLs and for file URLs other than PDF, MP4 or config.xml.
                // Returning false lets the WebView load them itself.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e(TAG, "error = " + errorCode + "; description = " + description + "; failingUrl = " + failingUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The first finished page seeds fileURL with its full URL.
                if(fileURL == null)
                    fileURL = url;
                if(!url.contains(fileURL) && url.subSequence(0,5).equals(fileURL.subSequence(0,5)))
                {
                    String commonPrefix = "";
                    int count;
                    // count is the shorter of the two lengths, so charAt never reads past the end
                    // of either string.
                    if(url.length() < fileURL.length())
                        count = url.length();
                    else
                        count = fileURL.length();
                    for(int i = 0; i < count; i++)
                    {
                        if(url.charAt(i) == fileURL.charAt(i))
                            commonPrefix = commonPrefix + url.charAt(i);
                        else
                            break;
                    }
                    fileURL = commonPrefix;
                }
                // Only a URL equal to the whole prefix is reported as "Homepage". Once the prefix
                // has shrunk, index.html is reported by its own path instead.
                if(fileURL.equals(url))
                {
                    Analytics.trackState("Homepage",versionData);
                    Log.i("sendData","Homepage");
                }
                else
                {
                    // The remainder after the prefix is URL-decoded before tracking. For example,
                    // pages/My%20Page.html becomes pages/My Page.html.
                    String pagePath = url.replace(fileURL,"");
                    String decodedPath;
                    try {
                        decodedPath = URLDecoder.decode(pagePath, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        // Java requires UTF-8 support, so this fallback, which keeps the raw path,
                        // should not normally run.
                        decodedPath = pagePath;
                        e.printStackTrace();
                    }

                    // A remainder that still contains "://" did not share the prefix, for example
                    // another scheme, and is not tracked.
                    if(!decodedPath.contains("://")) {
                        // Normalises the name to start with "/". With the example above,
                        // pages/p.html is reported as /pages/p.html.
                        if(decodedPath.charAt(0) != '/')
                            decodedPath = "/" + decodedPath;
                        Analytics.trackState(decodedPath, versionData);
                        Log.i("sendData", decodedPath);
                    }

                }

                // Evaluates the page's getUserSettings().askAllowTracking and passes the result to
                // onData. This runs after the current page's state has already been sent under the
                // previous privacy setting.
                view.loadUrl("javascript:android.onData(getUserSettings().askAllowTracking)");
                super.onPageFinished(view, url);
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false); // JavaScript within a webpage loaded from file URL may not read other file URLs
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false); // JavaScript within a webpage loaded from file URL may not access content from other origins
        // Exposes this activity to page scripts as window.android. Only methods marked
        // @JavascriptInterface, here onData, are callable from the page.
        webView.addJavascriptInterface(this, "android");

        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.forward_button).setOnClickListener(this);
        findViewById(R.id.reload_button).setOnClickListener(this);
        contentButton.setOnClickListener(this);
        // Swap the content image while the button is pressed
        contentButton.setOnTouchListener(new View.OnTouchListener() {
            private Rect rect;
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Records the button bounds at press time. They are in parent coordinates, so
                    // the move check below adds the view's left and top to the event's local x and
                    // y.
                    rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    contentImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_title_content_pressed));
                }
                // Restores the normal image on release, or when the finger moves outside the
                // bounds recorded on press.
                if (event.getAction() == MotionEvent.ACTION_UP ||
                        event.getAction() == MotionEvent.ACTION_MOVE &&
                                !rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                    contentImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_title_content));
                }
                // Returning false leaves the event unconsumed, so the click listener still
                // receives it.
                return false;
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.setOnClickListener(this);
        // The dialog fragment reaches this instance through getSyncManager.
        syncManager = new SyncManager(this);

        String storage = Environment.getExternalStorageDirectory().getPath();
        String filePath = storage + Config.getCurrentDir(this) + "index.html";
        indexHtml = "file://" + filePath + Config.getIndexParameter(this);
        // The start page loads only if index.html already exists. The sync dialog below is shown
        // either way.
        if (new File(filePath).exists()) {
            Log.d(TAG, "loading index.html = " + indexHtml);
            loadUrl(indexHtml);
        }
        showSyncManagerDialog(false);
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_button) {
            webView.goBack();
        } else if (v.getId() == R.id.forward_button) {
            webView.goForward();
        } else if (v.getId() == R.id.reload_button) {
            webView.reload();
        } else if (v.getId() == R.id.content_button) {
            // The content button reopens the sync dialog without the animation-category flag.
            showSyncManagerDialog(false);
        }
    }


    /**
     * Maps each system typeface slot (plain, italic and bold, across all four families) to one of
     * the bundled font assets.
     */
    private void overrideFontsToVerdana() {
        FontsOverride.setDefaultFont(this, "DEFAULT", "fonts/Verdana.ttf");
        FontsOverride.setDefaultFont(this, "MONOSPACE", "fonts/Verdana.ttf");
        FontsOverride.setDefaultFont(this, "SERIF", "fonts/Verdana.ttf");
        FontsOverride.setDefaultFont(this, "SANS_SERIF", "fonts/Verdana.ttf");

        FontsOverride.setDefaultFont(this, "DEFAULT_ITALIC", "fonts/Verdana-Italic.ttf");
        FontsOverride.setDefaultFont(this, "MONOSPACE_ITALIC", "fonts/Verdana-Italic.ttf");
        FontsOverride.setDefaultFont(this, "SERIF_ITALIC", "fonts/Verdana-Italic.ttf");
        FontsOverride.setDefaultFont(this, "SANS_SERIF_ITALIC", "fonts/Verdana-Italic.ttf");

        FontsOverride.setDefaultFont(this, "DEFAULT_BOLD", "fonts/Verdana-Bold.ttf");
        FontsOverride.setDefaultFont(this, "MONOSPACE_BOLD", "fonts/Verdana-Bold.ttf");
        FontsOverride.setDefaultFont(this, "SERIF_BOLD", "fonts/Verdana-Bold.ttf");
        FontsOverride.setDefaultFont(this, "SANS_SERIF_BOLD", "fonts/Verdana-Bold.ttf");
    }


    /**
     * Called from the download callback's didChange with the percentage reported by Downloader.
     */
    public void setProgressBar(int percentComplete) {
        progressBar.setProgress(percentComplete);
    }


    public void setProgressBarVisible(int visibility) {
        progressBar.setVisibility(visibility);
    }


    public void setContentButtonEnabled(boolean isEnabled) {
        contentButton.setEnabled(isEnabled);
    }


    /**
     * Hides the progress bar and disables the content button until didDismissDialog runs. Any
     * fragment tagged "dialog" is removed first, so only one instance is shown. The back-stack
     * entry lets Back undo the transaction.
     */
    public void showSyncManagerDialog(boolean loadAnimationCategory) {
        progressBar.setVisibility(View.GONE);
        contentButton.setEnabled(false);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        // Create and show the dialog.
        dialogFragment = MainDialogFragment.newInstance(loadAnimationCategory);
        dialogFragment.show(ft, "dialog");
    }


    /**
     * The fragment registers itself here. The field also holds the instance created by
     * showSyncManagerDialog.
     */
    public void setDialogFragment(MainDialogFragment dialogFragment) {
        this.dialogFragment = dialogFragment;
    }


    public MainDialogFragment getDialogFragment() {
        return dialogFragment;
    }


    public SyncManager getSyncManager() {
        return syncManager;
    }


    /**
     * The progress bar comes back only while SyncManager is still downloading, since opening the
     * dialog hid it.
     */
    public void didDismissDialog() {
        contentButton.setEnabled(true);

        if (syncManager.isDownloading()) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }


    public void loadUrl(String urlString) {
        Log.d(TAG, "loadUrl() called; url = " + urlString);
        webView.loadUrl(urlString);
    }


    @JavascriptInterface
    public void onData(String data) {
        Log.d(TAG, "onData(); value = " + data);
        allowTracking = data.equals("true");
        if (allowTracking) {
            com.adobe.mobile.Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN);
        } else {
            com.adobe.mobile.Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT);
        }
    }


    /**
     * Reloads the start URL computed in onCreate, even if index.html did not exist at that time.
     */
    public void loadDefault() {
        Log.d(TAG, "loadDefault() called.");
        loadUrl(indexHtml);
    }


    /**
     * True when an active network is connected or connecting. False when there is no active
     * network at all.
     */
    public boolean isOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }


    public void actionView(String url) {
        Log.d(TAG, "actionView() called; url = " + url);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (url.startsWith("file://")) {
            String mimeType = "application/octet-stream";
            if (url.endsWith(".pdf")) {
                mimeType = "application/pdf";
            } else if (url.endsWith(".mp4")) {
                mimeType = "video/mp4";
            }
            intent.setDataAndType(Uri.parse(url), mimeType);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                Log.d(TAG, "startActivity() called.");
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Log.w(TAG, "actionView() failed.");
                Log.w(TAG, "ActivityNotFoundException thrown.");
                Log.w(TAG, "message = " + ex.getMessage());
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.actionview_dialog_title))
                        .setMessage(getString(R.string.actionview_dialog_message))
                        .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        }
    }


    /**
     * Passing false installs a listener that consumes every touch, so the page cannot be used
     * during a download. Passing true removes it.
     */
    public void setViewEnabled(boolean isEnabled) {
        if(isEnabled) {
            webView.setOnTouchListener(null);
        } else {
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }});
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume() called.");

        super.onResume();

        // Resumes analytics lifecycle collection. It is paired with pauseCollectingLifecycleData
        // in onPause.
        com.adobe.mobile.Config.collectLifecycleData(this);
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause() called.");

        super.onPause();

        com.adobe.mobile.Config.pauseCollectingLifecycleData();
    }
}
