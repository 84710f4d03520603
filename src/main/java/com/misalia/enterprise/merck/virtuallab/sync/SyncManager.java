/*
 * Keeps a local content tree in step with a server file list. A background HTTP GET fetches JSON
 * describing categories and files. That JSON is parsed into remote models and compared with files
 * scanned under a current and a temp directory on external storage. Selected files that are
 * missing or out of date are spread over four download maps, each handed to its own
 * DownloadManager, and progress callbacks update the activity and drop finished entries. Once no
 * manager is busy, a merge task deletes stale current files, copies the temp tree over the current
 * tree and removes the temp tree.
 */
package com.misalia.enterprise.merck.virtuallab.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.Html;
import android.util.Log;

import com.misalia.enterprise.merck.virtuallab.Config;
import com.misalia.enterprise.merck.virtuallab.DownloadFragment;
import com.misalia.enterprise.merck.virtuallab.MainActivity;
import com.misalia.enterprise.merck.virtuallab.R;
import com.misalia.enterprise.merck.virtuallab.download.DownloadManager;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncManager {
	
	private static final String TAG = "SyncManager";
	/**
	 * Parses both the list's created stamp and every file's date; the trailing Z expects an RFC
	 * 822 zone offset such as +0100.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss Z";
	
	private final MainActivity activity;
	
	/**
	 * Four independent managers, one per downloadFiles map below; isDownloading, abortDownload and
	 * didComplete always treat them as one group.
	 */
	private final DownloadManager downloadManager1;
	private final DownloadManager downloadManager2;
	private final DownloadManager downloadManager3;
	private final DownloadManager downloadManager4;
	
	/**
	 * Absolute roots built from the external storage path plus configured suffixes; every file
	 * name in the maps is relative to these roots and is joined to them by plain string
	 * concatenation.
	 */
	private final String currentDir;
	private final String tempDir;
	
	/**
	 * Server categories, replaced as a whole on each successful parse and kept sorted by index.
	 */
	private final List<CategoryItem> remoteCategories;
	/**
	 * Server files keyed by decoded relative name; the file maps below copy their category from
	 * here.
	 */
	private final Map<String, FileItem> remoteFiles;
	/**
	 * Files found on disk under currentDir, keyed the same way as remoteFiles so lookups across
	 * maps line up.
	 */
	private final Map<String, FileItem> currentFiles;
	private final Map<String, FileItem> tempFiles;
	/**
	 * Starts with the server totals, but refreshDownloadCategories overwrites count and size with
	 * what actually needs downloading.
	 */
	private final DownloadMetadata downloadMetadata;
	
	/**
	 * Disjoint partition of the files still to download; an entry leaves its map only when
	 * didChange reports 100 or the maps are rebuilt.
	 */
	private final Map<String, FileItem> downloadFiles1;
	private final Map<String, FileItem> downloadFiles2;
	private final Map<String, FileItem> downloadFiles3;
	private final Map<String, FileItem> downloadFiles4;
	
	/**
	 * Selected categories; null until refreshModelsFromFileList or setDownloadCategories runs, and
	 * refreshIntermediateCategories appends to whatever list it holds.
	 */
	private List<CategoryItem> downloadCategories;
	/**
	 * Synthetic "downloaded_" categories for files on disk whose category is not in the stored
	 * selection.
	 */
	private final List<CategoryItem> intermediateCategories;
	private final List<CategoryItem> deleteCategories;
	
	/**
	 * Only builds empty models and resolves the two roots; no network or disk scan happens until
	 * getFileList is called.
	 */
	public SyncManager(final MainActivity activity) {
		Log.d(TAG, "SyncManager() called.");
		
		this.activity = activity;
		
		// Each manager is handed this instance at construction.
		this.downloadManager1 = new DownloadManager(activity.getApplicationContext(), this);
		this.downloadManager2 = new DownloadManager(activity.getApplicationContext(), this);
		this.downloadManager3 = new DownloadManager(activity.getApplicationContext(), this);
		this.downloadManager4 = new DownloadManager(activity.getApplicationContext(), this);
		
		this.currentDir = Environment.getExternalStorageDirectory().getPath() + Config.getCurrentDir(activity);
		this.tempDir = Environment.getExternalStorageDirectory().getPath() + Config.getTempDir(activity);
		
		this.remoteCategories = new ArrayList<CategoryItem>();
		this.remoteFiles = new HashMap<String, FileItem>();
		this.currentFiles = new HashMap<String, FileItem>();
		this.tempFiles = new HashMap<String, FileItem>();
		this.downloadMetadata = new DownloadMetadata();
		
		this.downloadFiles1 = new HashMap<String, FileItem>();
		this.downloadFiles2 = new HashMap<String, FileItem>();
		this.downloadFiles3 = new HashMap<String, FileItem>();
		this.downloadFiles4 = new HashMap<String, FileItem>();
		
		this.intermediateCategories = new ArrayList<CategoryItem>();
		this.deleteCategories = new ArrayList<CategoryItem>();
	}
	
	/**
	 * Starts the fetch off the UI thread; the response string, or null on failure, comes back
	 * through didFinishGetFileList.
	 */
	public void getFileList() {
		Log.d(TAG, "getFileList() called.");
		
		final String url = Config.getFileListUrl(this.activity);
		Log.d(TAG, "url = " + url);
		
		GetFileListTask task = new GetFileListTask();
		task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, url);
	}
	
    /**
     * Parses into local collections first and copies them into the fields only after the whole
     * document is read, so a JSON or date error leaves the previous remote categories and files in
     * place, though downloadMetadata may already be partly updated. The stored selection is reread
     * at the end in every case.
     */
    public void refreshModelsFromFileList(final String fileList) {
    	Log.d(TAG, "refreshModelsFromFileList() called.");
    	
    	final List<CategoryItem> categories = new ArrayList<CategoryItem>();
    	final Map<String, FileItem> files = new HashMap<String, FileItem>();
    	
		try {
			SimpleDateFormat parser = new SimpleDateFormat(DATE_FORMAT, new Locale("en_US_POSIX"));
			JSONObject rootNode = new JSONObject(fileList);
			
			// Server-wide totals; these are replaced later by the totals still to download.
			this.downloadMetadata.setCreated(parser.parse(rootNode.getString("created")));
			this.downloadMetadata.setTotalCount(rootNode.getInt("totalcount"));
			this.downloadMetadata.setTotalSize(rootNode.getLong("totalsize"));
			this.downloadMetadata.setVersion(rootNode.getString("version"));
			
			JSONObject categoriesNode = rootNode.getJSONObject("categories");
			// Keys are read through names(), whose order is not fixed, which is why the list is
			// sorted below.
			for (int i = 0; i < categoriesNode.length(); i++) {
				final String key = categoriesNode.names().getString(i);
				Log.d(TAG, "key = " + key);
				JSONObject categoryNode = categoriesNode.getJSONObject(key);
				
				CategoryItem category = new CategoryItem();
				category.setName(key);
				category.setTitle(categoryNode.getString("title"));
				category.setIndex(categoryNode.getInt("index"));
				category.setDefaultSelected(categoryNode.getBoolean("defaultSelected"));
				category.setMandatory(categoryNode.getBoolean("mandatory"));
				category.setTotalCount(categoryNode.getInt("totalcount"));
				category.setTotalSize(categoryNode.getLong("totalsize"));
				categories.add(category);
				
				JSONArray filesNode = categoryNode.getJSONArray("files");
				for (int j = 0; j < filesNode.length(); j++) {
					JSONObject fileNode = filesNode.getJSONObject(j);
					
					// Decodes HTML entities in the name, so "a&amp;b.png" becomes "a&b.png" before
					// any path check.
					String fileName = Html.fromHtml(fileNode.getString("name")).toString();
					// A file is kept only when isWithinDir accepts its name against both the
					// current and the temp root; any rejected entry is left out of remoteFiles
					// entirely.
					if (!isWithinDir(this.currentDir, fileName) || !isWithinDir(this.tempDir, fileName)) {
						Log.w(TAG, "skipping file outside of the content directory; name = " + fileName);
						continue;
					}
					
					FileItem file = new FileItem();
					file.setSize(fileNode.getLong("size"));
					file.setName(fileName);
					file.setDate(parser.parse(fileNode.getString("date")));
					// The category key ties the file to its category, and isCategorySelected
					// checks that key later.
					file.setCategory(key);
					// A name listed under two categories keeps only the last one parsed, so each
					// file belongs to exactly one category.
					files.put(fileName, file);
				}
			}
			
			this.remoteCategories.clear();
			this.remoteCategories.addAll(categories);
			// Orders ascending by index using comparisons, not subtraction, so large indices
			// cannot overflow; equal indices keep their parse order because Collections.sort is
			// stable.
			Collections.sort(this.remoteCategories, new Comparator<CategoryItem>() {
			    @Override
			    public int compare(CategoryItem c1, CategoryItem c2) {
			        return c1.getIndex() < c2.getIndex() ? -1 : (c1.getIndex() == c2.getIndex() ? 0 : 1);
			    }
			});
			
			this.remoteFiles.clear();
			this.remoteFiles.putAll(files);
			
		} catch (JSONException e) {
			Log.e(TAG, "refreshModelsFromFileList() failed.");
			Log.e(TAG, "JSONException thrown.");
			Log.e(TAG, "message = " + e.getMessage());
			
		} catch (ParseException e) {
			Log.e(TAG, "refreshModelsFromFileList() failed.");
			Log.e(TAG, "ParseException thrown.");
			Log.e(TAG, "message = " + e.getMessage());
		}
		
		Log.d(TAG, "JSON parsing succeeded.");
		
		// Must follow the update of remoteCategories, because readCategoriesFromPrefs only returns
		// stored names that match a remote category.
		this.downloadCategories = readCategoriesFromPrefs();
    }
	
	/**
	 * Joins the name to the base, resolves both to canonical paths, and accepts only a target
	 * strictly below the base. With base "/sdcard/lab/", "img/a.png" gives
	 * "/sdcard/lab/img/a.png", which is accepted. "../x.png" resolves to "/sdcard/x.png" and is
	 * rejected. An empty name resolves to the base itself and is rejected because of the required
	 * trailing separator. Any IOException also counts as outside.
	 */
	private static boolean isWithinDir(final String baseDir, final String name) {
		try {
			final String base = new File(baseDir).getCanonicalPath();
			final String target = new File(baseDir + name).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * The current tree has to be scanned before deleteFiles runs, because deleteFiles walks
	 * currentFiles to decide what to remove from the temp tree.
	 */
	public void refreshModelsFromFiles(final String dir) {
		Log.d(TAG, "refreshModelsFromFiles() called.");
		
		this.currentFiles.clear();
		this.refreshModel(this.currentDir, new File(this.currentDir), this.currentFiles);
		Log.d(TAG, "currentFiles.size() = " + this.currentFiles.size());
		
		this.tempFiles.clear();
		// Removes, under the temp root, every name just found in the current tree that the server
		// no longer lists, before the temp tree is scanned.
		this.deleteFiles(this.tempDir, this.remoteFiles);
		this.refreshModel(this.tempDir, new File(this.tempDir), this.tempFiles);
		Log.d(TAG, "tempFiles.size() = " + this.tempFiles.size());
	}
	
	/**
	 * Walks the tree depth first and records every regular file under its root-relative name. The
	 * category is copied from remoteFiles, so remoteFiles must be refreshed first; a file the
	 * server does not list keeps a null category and is left out of every category tally.
	 */
	private void refreshModel(final String rootPath, final File fileOrDirectory, final Map<String, FileItem> fileItems) {
		if (fileOrDirectory.exists()) {
			File[] files = fileOrDirectory.listFiles();
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (file.isDirectory()) {
					this.refreshModel(rootPath, file, fileItems);
				} else {
					try {
						// Strips the root from the canonical path, so with rootPath "/sdcard/lab"
						// the file "/sdcard/lab/img/a.png" is keyed "/img/a.png".
						final String name = file.getCanonicalPath().replace(rootPath, "");
						
						FileItem fileItem = new FileItem();
						fileItem.setName(name);
						// Uses the file's modification time as its date; didFinish sets that time
						// to the remote date, so a finished download later compares as up to date.
						fileItem.setDate(new Date(file.lastModified()));
						fileItem.setSize(file.length());
						
						final FileItem remoteFile = this.remoteFiles.get(name);
						if (remoteFile != null) {
							fileItem.setCategory(remoteFile.getCategory());
						}
						
						fileItems.put(name, fileItem);
					} catch (IOException e) {
						Log.w(TAG, "refreshModel() failed; rootPath = " + rootPath);
					}
				}
			}
		}
	}
	
    /**
     * Proceeds when the first map has entries while remote files exist, or when any of the other
     * three maps has entries. Parent directories are created first so the managers have somewhere
     * to write, then all four managers are started, including those whose map is empty.
     */
    public void downloadFiles() {
    	Log.d(TAG, "downloadFiles() called.");
    	
    	if ((!this.remoteFiles.isEmpty() && !this.downloadFiles1.isEmpty()) || (!this.downloadFiles2.isEmpty() || !this.downloadFiles3.isEmpty() || !this.downloadFiles4.isEmpty())) {
    		Log.d(TAG, "downloadManager.download() called.");
    		this.createParentDirectories(this.downloadFiles1);
    		this.createParentDirectories(this.downloadFiles2);
    		this.createParentDirectories(this.downloadFiles3);
    		this.createParentDirectories(this.downloadFiles4);
    		this.downloadManager1.download(this.downloadFiles1);
    		this.downloadManager2.download(this.downloadFiles2);
    		this.downloadManager3.download(this.downloadFiles3);
    		this.downloadManager4.download(this.downloadFiles4);
    	}
    }
    
    /**
     * For each queued file, creates the parent path of its relative name under the temp root, with
     * all missing intermediate levels. "/img/a.png" yields "<temp>/img"; a name with no parent
     * part creates nothing.
     */
    private void createParentDirectories(final Map<String, FileItem> map) {
    	Collection<FileItem> values = map.values();
    	Iterator<FileItem> iterator = values.iterator();
    	
    	while (iterator.hasNext()) {
    		final FileItem item = iterator.next();
    		final File file = new File(item.getName());
    		final String path = file.getParent();
    		
    		if (path != null) {
    			final File dirPath = new File(Environment.getExternalStorageDirectory().getPath() + Config.getTempDir(activity) + path);
    			
    			if (dirPath != null) {
    				dirPath.mkdirs();
    			}
    		}
    	}
    }
    
    /**
     * The download maps are not touched here, so a later downloadFiles call starts again with
     * whatever entries are left.
     */
    public void abortDownload() {
    	Log.d(TAG, "abortDownload() called.");
    	this.downloadManager1.abort();
    	this.downloadManager2.abort();
    	this.downloadManager3.abort();
    	this.downloadManager4.abort();
    }
    
    /**
     * Stamps the temp copy with the server date, so the next scan reads the remote date as its
     * modification time and isDirty, which requires the remote date to be strictly later, no
     * longer flags it.
     */
    public void didFinish(final String name) {
    	Log.d(TAG, "didFinish() called; name = " + name);
    	
    	// update the last modified date of the downloaded files to match the remote date
    	final FileItem fileItem = this.remoteFiles.get(name);
    	final Date date = fileItem.getDate();
    	
    	final String path = Environment.getExternalStorageDirectory().getPath() + Config.getTempDir(activity) + name;
    	new File(path).setLastModified(date.getTime());
    }
    
    public void didFail(final String name) {
    	Log.d(TAG, "didFail() called; name = " + name);
    	
    	// mark progress as failed for failed files
    	this.didChange(name, -1);
    }
    
    /**
     * First forwards the progress to the download fragment, but only when it is the visible page
     * of the activity's dialog. At 100 the name is removed from the first map that holds it, with
     * the last map as fallback, which is a no-op if the name is absent. The raw percentage,
     * including -1 for failures, always reaches the activity's progress bar.
     */
    public void didChange(final String name, final int percentage) {
    	if (this.activity.getDialogFragment() != null) {
    		final Fragment currentFragment = this.activity.getDialogFragment().getCurrentFragment();
        	if (currentFragment != null && currentFragment instanceof DownloadFragment && currentFragment.isVisible()) {
        		DownloadFragment df = (DownloadFragment) currentFragment;
        		df.didChange(name, percentage);
        	}
    	}
    	
    	if (percentage == 100) {
    		if (this.downloadFiles1.containsKey(name)) {
    			this.downloadFiles1.remove(name);
    		} else if (this.downloadFiles2.containsKey(name)) {
    			this.downloadFiles2.remove(name);
    		} else if (this.downloadFiles3.containsKey(name)) {
    			this.downloadFiles3.remove(name);
    		} else {
    			this.downloadFiles4.remove(name);
    		}
    	}
    	
    	this.activity.setProgressBar(percentage);
    }
    
    /**
     * Does nothing while any manager is still busy, so only the last report takes effect. Both
     * outcomes end in a merge once the button is pressed. On success the download dialog is closed
     * before asking. After an error the dialog cannot be cancelled, so the files that did finish
     * are still merged, and the download dialog's next button is relabelled as retry.
     */
    public void didComplete() {
    	if (!this.isDownloading()) {
    		Log.d(TAG, "didComplete() completed.");
    		
    		if (!this.downloadManager1.hasError() && !this.downloadManager2.hasError() && !this.downloadManager3.hasError() && !this.downloadManager4.hasError()) {
    			// automatically close the download dialog
    			this.dismissQuietly(true);
    	    	new AlertDialog.Builder(this.activity)
    				.setTitle(this.activity.getString(R.string.download_dialog_title))
    				.setMessage(this.activity.getString(R.string.download_dialog_message))
    				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int whichButton) {
    						Log.d(TAG, "starting mergeTask...");
    						doMergeQuietly();
    						// The merge runs in the background, so the progress bar is hidden as
    						// soon as the task is queued, not when it ends.
    						activity.setProgressBarVisible(android.view.View.GONE);
    					}
    				})
    				.setIcon(android.R.drawable.ic_dialog_alert)
    				.show();
    		} else {
    			Log.w(TAG, "download error");
    			// show the download error dialog
    	    	new AlertDialog.Builder(this.activity)
    				.setTitle(this.activity.getString(R.string.download_error_dialog_title))
    				.setMessage(this.activity.getString(R.string.download_error_dialog_message))
    				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {
    						Log.d(TAG, "starting mergeTask...");
    						doMergeQuietly();
    						dismissQuietly(false);
    					}
    				})
    				.setCancelable(false)
    				.setIcon(android.R.drawable.ic_dialog_alert)
    				.show();
    		}
    	}
    }
    
    /**
     * If the dialog fragment call throws IllegalStateException, the activity's reference to it is
     * cleared, so later null checks skip it.
     */
    void dismissQuietly(final boolean success) {
    	try {
    		if (success) {
    			this.activity.getDialogFragment().dismiss();
    		} else {
    			// label the next button as retry
    			this.activity.getDialogFragment().setNextText(R.string.retry_label);
    		}
		}  catch (IllegalStateException e) {
			this.activity.setDialogFragment(null);
		}
    }
    
    /**
     * The order matters. Remote models come first because refreshModel and readCategoriesFromPrefs
     * read them. The disk scan comes next because the dirty checks read currentFiles and
     * tempFiles. Intermediate categories precede delete categories because refreshDeleteCategories
     * reads them and the download list they extend. A null result offers a retry that calls
     * getFileList again, or a refusal that closes the dialog.
     */
    void didFinishGetFileList(final String result) {
    	Log.d(TAG, "didFinishGetFileList() called.");
    	
    	if (result != null) {
    		this.refreshModelsFromFileList(result);
    		this.refreshModelsFromFiles(this.currentDir);
    		this.refreshDownloadCategories();
    		this.refreshIntermediateCategories();
    		this.refreshDeleteCategories();
    		
    		if (this.activity.getDialogFragment() != null) {
	    		this.activity.getDialogFragment().didFinishGetFileListTasks();
	    	}
    	} else {
    		// file list could not be loaded; offer a retry
        	new AlertDialog.Builder(this.activity)
    			.setTitle(this.activity.getString(R.string.filelist_error_dialog_title))
    			.setMessage(this.activity.getString(R.string.filelist_error_dialog_message))
    			.setPositiveButton(R.string.retry_label, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    					getFileList();
    				}
    			})
    			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					if (activity.getDialogFragment() != null) {
    						activity.getDialogFragment().dismiss();
    					}
    				}
    			})
    			.setIcon(android.R.drawable.ic_dialog_alert)
    			.show();
    	}
    }
    
    /**
     * Returns the body as a string only for a 200 response; any other status or any exception
     * yields null, which the caller treats as a failed fetch.
     */
    private class GetFileListTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			Log.d(TAG, "GetFileListTask.doInBackground() called.");
	        
			String result = null;
	        HttpEntity entity = null;

			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 5000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 10000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	        
	        HttpClient httpClient = new DefaultHttpClient(httpParameters);
	        HttpGet httpGet = new HttpGet(params[0]);
	        httpGet.setHeader("request_categories", "true");

	        try {
	            HttpResponse response = httpClient.execute(httpGet);
	            StatusLine statusLine = response.getStatusLine();
	            entity = response.getEntity();

	            // Any status other than 200 yields the same null as a network error, so the caller
	            // shows the same retry dialog.
	            if (statusLine.getStatusCode() == HttpStatus.SC_OK){
	        		result =  EntityUtils.toString(entity);
	            } else {
	            	entity.getContent().close();
	            }

	        } catch(Exception ex) {
	        	Log.w(TAG, "Exception thrown.");
	        	Log.w(TAG, "message = " + ex.getMessage());
	        } finally {
	        	// Releases the entity and shuts down the client, which is built fresh for each
	        	// call, so no connection outlives the request.
	        	if (entity != null) {
	                try {
	                    entity.consumeContent();
	                } catch (IOException e) {
	                	Log.w(TAG, "consumeContent() exception thrown.");
	                	Log.w(TAG, "message = " + e.getMessage());
	                }
	            }
	            httpClient.getConnectionManager().shutdown();
	        }
	        
	        return result;
		}
		
		@Override
		protected void onPostExecute(final String result) {
			Log.d(TAG, "GetFileListTask.onPostExecute() called.");
			SyncManager.this.didFinishGetFileList(result);
		}
	}
    
    /**
     * Queued on the serial executor, so a merge never overlaps another task queued there.
     */
    public void doMergeQuietly() {
		new MergeTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}
    
    /**
     * Deletes current files the server no longer lists, copies the temp tree over the current
     * tree, overwriting same-named files, then deletes the temp tree. If the copy throws, the temp
     * tree is kept because the delete step is skipped. The activity reloads its default view
     * afterwards.
     */
    private class MergeTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(final Void... params) {
			Log.d(TAG, "MergeTask.doInBackground() called.");
			
			SyncManager.this.activity.setViewEnabled(false);
			
			final File currentDir = new File(SyncManager.this.currentDir);
	    	final File tempDir = new File(SyncManager.this.tempDir);
	    	
    	    try {
    	    	// Uses currentFiles from the last scan, so files that appeared on disk after that
    	    	// scan are not considered.
    	    	deleteFiles(SyncManager.this.currentDir, SyncManager.this.remoteFiles);
    	    	
    	    	if (tempDir.exists()) {
    	    		Log.d(TAG, "cp -r " + tempDir + " " + currentDir);
    	    		FileUtils.copyDirectory(tempDir, currentDir);
    	    	}
    	    	
    	    	Log.d(TAG, "rm -rf " + tempDir);
    	    	FileUtils.deleteQuietly(tempDir);
    	    } catch (IOException e) {
    	    	Log.e(TAG, "merge() failed.");
    	    	Log.e(TAG, "IOException thrown.");
    	    	Log.e(TAG, "message = " + e.getMessage());
    	    }
			
			return null;
		}
		
		@Override
		protected void onPostExecute(final Void result) {
			Log.d(TAG, "MergeTask.onPostExecute() called.");
			SyncManager.this.activity.loadDefault();
			SyncManager.this.activity.setViewEnabled(true);
		}
	}
    
    /**
     * Rebuilds the four maps from scratch. A file in a selected category is queued when it has no
     * current and no temp copy, when it has a temp copy that is dirty, or when its current copy is
     * dirty and it has either no temp copy or a dirty one. A clean current copy, or a clean temp
     * copy when the current one is dirty or missing, means nothing is queued. Queued files are
     * dealt out in a repeating cycle of maps 4, 2, 3, 1.
     */
    private void refreshDownloadCategories() {
    	Log.d(TAG, "refreshDownloadCategories() called.");
    	
    	this.downloadFiles1.clear();
    	this.downloadFiles2.clear();
    	this.downloadFiles3.clear();
    	this.downloadFiles4.clear();
    	
    	boolean isDirty = false;
    	FileItem currentFile;
    	FileItem tempFile;
    	FileItem remoteFile;
    	long downloadSize = 0;
    	int downloadCount = 0;
    	int evenCount = 0;
    	int oddCount = 0;

        for (Iterator<String> iterator = this.remoteFiles.keySet().iterator(); iterator.hasNext();) {
        	String key = iterator.next();
        	
        	isDirty = false;
        	remoteFile = this.remoteFiles.get(key);
        	
        	if (this.isCategorySelected(remoteFile.getCategory())) {
	        	if (this.currentFiles.containsKey(key)) {
	        		// current file exists, then compare it with remote file
	        		currentFile = this.currentFiles.get(key);
	    			if (this.isDirty(currentFile, remoteFile)) {
	    				// current file is dirty, then compare it with temp file (if it exists)
	    				if (this.tempFiles.containsKey(key)) {
	    					// temp file exists, then compare it with remote file
	    					tempFile = this.tempFiles.get(key);
				    		isDirty = this.isDirty(tempFile, remoteFile);
	    	    		} else {
	    	    			// temp file does not exist, then download remotefile
	    	    			isDirty = true;
	    	    		}
	    			} else {
	    				// current file is not dirty, download nothing
	    			}
	        	} else {
	        		// current file does not exist, then compare temp file with remote file (only if it exists)
	        		if (this.tempFiles.containsKey(key)) {
    					// temp file exists, then compare it with remote file
	        			tempFile = this.tempFiles.get(key);
			    		isDirty = this.isDirty(tempFile, remoteFile);
    	    		} else {
	        			// temp file does not exist, then download remotefile
	    	    		isDirty = true;
	    	    	}
	        	}
	        	
	        	if (isDirty) {
		    		downloadCount++;
		    		downloadSize += remoteFile.getSize();
		    		
		    		// Odd and even queue numbers are each split again by their own counter. Queue
		    		// numbers 1, 2, 3, 4 go to maps 4, 2, 3, 1, and number 5 starts over at map 4,
		    		// so the maps differ by at most one entry. The files follow HashMap iteration
		    		// order, so which file lands in which map is not fixed.
		    		if (downloadCount % 2 == 0) {
		    			evenCount++;
			    		
			    		if (evenCount % 2 == 0) {
			    			this.downloadFiles1.put(key, remoteFile);
			    		} else {
			    			this.downloadFiles2.put(key, remoteFile);
			    		}
		    		} else {
		    			oddCount++;
			    		
			    		if (oddCount % 2 == 0) {
			    			this.downloadFiles3.put(key, remoteFile);
			    		} else {
			    			this.downloadFiles4.put(key, remoteFile);
			    		}
		    		}
		    	}
        	}
        }
        
        // Replaces the server totals with what this round actually downloads; a fully synced tree
        // gives 0 and 0.
        this.downloadMetadata.setTotalCount(downloadCount);
        this.downloadMetadata.setTotalSize(downloadSize);
        
        Log.d(TAG, "calculating download sizes.");
        long categorySize;
        int categoryCount;
        // Needs downloadCategories to be non-null. When that list came from
        // readCategoriesFromPrefs, its items are the same objects held in remoteCategories, so
        // these totals overwrite the server totals there as well.
        for (CategoryItem dc : this.downloadCategories) {
        	categorySize = 0;
        	categoryCount = 0;
        	
        	for (Iterator<String> iterator = this.downloadFiles1.keySet().iterator(); iterator.hasNext();) {
	        	String key = iterator.next();
	        	remoteFile = this.downloadFiles1.get(key);
	        	
	        	if (remoteFile.getCategory().equals(dc.getName())) {
	        		categoryCount++;
	        		categorySize += remoteFile.getSize();
	        	}
        	}
        	
        	for (Iterator<String> iterator = this.downloadFiles2.keySet().iterator(); iterator.hasNext();) {
	        	String key = iterator.next();
	        	remoteFile = this.downloadFiles2.get(key);
	        	
	        	if (remoteFile.getCategory().equals(dc.getName())) {
	        		categoryCount++;
	        		categorySize += remoteFile.getSize();
	        	}
        	}
        	
        	for (Iterator<String> iterator = this.downloadFiles3.keySet().iterator(); iterator.hasNext();) {
	        	String key = iterator.next();
	        	remoteFile = this.downloadFiles3.get(key);
	        	
	        	if (remoteFile.getCategory().equals(dc.getName())) {
	        		categoryCount++;
	        		categorySize += remoteFile.getSize();
	        	}
        	}
        	
        	for (Iterator<String> iterator = this.downloadFiles4.keySet().iterator(); iterator.hasNext();) {
	        	String key = iterator.next();
	        	remoteFile = this.downloadFiles4.get(key);
	        	
	        	if (remoteFile.getCategory().equals(dc.getName())) {
	        		categoryCount++;
	        		categorySize += remoteFile.getSize();
	        	}
        	}
        	
        	// update the category
        	Log.d(TAG, "download category = " + dc.getName() + "; download count = " + categoryCount + "; download size = " + categorySize);
        	dc.setTotalCount(categoryCount);
        	dc.setTotalSize(categorySize);
        }
    }
    
    /**
     * Groups current files whose category is not in the stored selection into one "downloaded_"
     * category per original category. For stored "base" and files of category "extra" titled
     * "Extra Videos", each file adds one to the count and its size to the total of
     * "downloaded_extra", titled "Downloaded extra videos" and sharing the index of "extra". Files
     * with a null category are skipped.
     */
    private void refreshIntermediateCategories() {
    	Log.d(TAG, "refreshIntermediateCategories() called.");
    	
    	this.intermediateCategories.clear();
    	
    	final List<CategoryItem> prefCategories = readCategoriesFromPrefs();
    	
    	Iterator<String> iterator = this.currentFiles.keySet().iterator();
    	
    	while (iterator.hasNext()) {
    		String key = iterator.next();
    		FileItem file = this.currentFiles.get(key);
    		
    		// if the file's category is not among the stored categories, track it in a "downloaded_" category
    		if (this.getCategoryByName(prefCategories, file.getCategory()) == null && file.getCategory() != null) {
    			CategoryItem c = this.getCategoryByName(this.remoteCategories, file.getCategory());
    			Log.d(TAG, "file.getCategory() = " + file.getCategory());
    			final String downloaded = "downloaded_" + c.getName();
    			CategoryItem ic = this.getCategoryByName(this.intermediateCategories, downloaded);
    			
    			if (ic == null) {
    				ic = new CategoryItem();
        			ic.setName(downloaded);
        			ic.setIndex(c.getIndex());
        			ic.setTitle("Downloaded " + c.getTitle().toLowerCase(Locale.US));
        			ic.setDefaultSelected(false);
        			this.intermediateCategories.add(ic);
        			// isCategorySelected compares file categories by name, so adding
        			// "downloaded_extra" here does not select the "extra" files for download.
        			this.downloadCategories.add(ic);
    			}
    			ic.setTotalCount(ic.getTotalCount() + 1);
    			ic.setTotalSize(ic.getTotalSize() + file.getSize());
    		}
    	}
    	
    	Log.d(TAG, "intermediateCategories.size() = " + this.intermediateCategories.size());
    }
    
    /**
     * Builds a fresh item for each remote or intermediate category that is not in
     * downloadCategories but is either stored in the preferences or intermediate. Each item counts
     * the matching current and temp files. Intermediate categories that
     * refreshIntermediateCategories appended to downloadCategories are therefore skipped until
     * that list is replaced.
     */
    public void refreshDeleteCategories() {
    	Log.d(TAG, "refreshDeleteCategories() called.");
    	this.deleteCategories.clear();
    	long categorySize = 0;
    	int categoryCount = 0;
    	CategoryItem c;
    	FileItem deleteFile;
    	
    	final List<CategoryItem> prefCategories = readCategoriesFromPrefs();
    	
    	for (Iterator<CategoryItem> iterator = this.getRemoteAndIntermediateCategories().iterator(); iterator.hasNext();) {
        	c = iterator.next();
        	
        	final String category = c.getName();
        	
        	// find delete categories
        	if (this.getCategoryByName(this.downloadCategories, category) == null) {
        		if (this.getCategoryByName(prefCategories, category) != null || this.getCategoryByName(this.intermediateCategories, category) != null) {
	        	
		        	categorySize = 0;
		        	categoryCount = 0;
		        	
		        	for (Iterator<String> iterator2 = this.currentFiles.keySet().iterator(); iterator2.hasNext();) {
			        	String key = iterator2.next();
			        	deleteFile = this.currentFiles.get(key);
			        	
			        	// Strips the prefix, so a "downloaded_extra" entry counts the files of
			        	// category "extra"; the same file is counted twice when it exists in both
			        	// trees.
			        	if (deleteFile != null && deleteFile.getCategory() != null && deleteFile.getCategory().equals(category.replace("downloaded_", ""))) {
		        			categoryCount++;
		        			categorySize += deleteFile.getSize();
		            	}
		        	}
		        	
		        	for (Iterator<String> iterator2 = this.tempFiles.keySet().iterator(); iterator2.hasNext();) {
			        	String key = iterator2.next();
			        	deleteFile = this.tempFiles.get(key);
			        	
			        	if (deleteFile != null && deleteFile.getCategory() != null && deleteFile.getCategory().equals(category.replace("downloaded_", ""))) {
		        			categoryCount++;
		        			categorySize += deleteFile.getSize();
		            	}
		        	}
		        	
		        	CategoryItem d = new CategoryItem();
		        	d.setName(category);
		        	d.setTitle(c.getTitle());
		        	d.setMandatory(false);
		        	d.setDefaultSelected(false);
		        	d.setIndex(c.getIndex());
		        	d.setTotalCount(categoryCount);
		        	d.setTotalSize(categorySize);
		        	
		        	Log.d(TAG, "delete category = " + d.getName() + "; delete count = " + categoryCount + "; delete size = " + categorySize);
		        	this.deleteCategories.add(d);
        		}
        	}
        }
    	
    	Log.d(TAG, "deleteCategories.size() = " + this.deleteCategories.size());
    }
    
    /**
     * Needs both a size change and a strictly later remote date. Local 100 bytes against remote
     * 120 bytes with a later date is dirty; the same size with a later date, or a different size
     * with an earlier or equal date, is not.
     */
    private boolean isDirty(final FileItem currentFile, final FileItem remoteFile) {
    	boolean isDirty = false;
    	
    	if (remoteFile.getSize() != currentFile.getSize() && remoteFile.getDate().after(currentFile.getDate())) {
			Log.d(TAG, "isDirty = true");
			isDirty = true;
		}
    	
    	return isDirty;
    }
    
    /**
     * Always walks currentFiles whatever the path, and removes path plus name for every name
     * absent from the given map. Called with the temp root before scanning temp and with the
     * current root during the merge. Missing files and failed deletions are ignored by
     * deleteQuietly.
     */
    private void deleteFiles(final String path, final Map<String, FileItem> remoteFiles) {
    	Log.d(TAG, "deleteFiles() called.");
    	
    	Iterator<String> iterator = this.currentFiles.keySet().iterator();
        while (iterator.hasNext()) {
        	String key = iterator.next();
        	
        	if (!remoteFiles.containsKey(key)) {
	    	    File file = new File(path + this.currentFiles.get(key).getName());
	    		FileUtils.deleteQuietly(file);
        	}
        }
    }
    
    /**
     * Deletes both the current and temp copies of every listed file whose category, or its
     * "downloaded_" form, is in deleteCategories. Files the server does not list stay untouched,
     * and the in-memory maps are not updated, so a rescan is needed afterwards.
     */
    public void deleteFilesByDeleteCategories() {
    	Log.d(TAG, "deleteFilesByDeleteCategories() called.");
    	
    	FileItem remoteFile;
    	CategoryItem deleteCategory;
    	CategoryItem downloadedDeleteCategory;
    	
    	Iterator<String> iterator = this.remoteFiles.keySet().iterator();
        while (iterator.hasNext()) {
        	String key = iterator.next();
        	
        	remoteFile = this.remoteFiles.get(key);
        	
        	final String categoryName = remoteFile.getCategory();
	    	deleteCategory = this.getCategoryByName(this.deleteCategories, categoryName);
	    	// if orig delete category found, then perform delete
	    	downloadedDeleteCategory = this.getCategoryByName(this.deleteCategories, "downloaded_" + categoryName);
	    	
	    	if (deleteCategory != null || downloadedDeleteCategory != null) {
	    		final String fileName = this.currentDir + remoteFile.getName();
	    		final String tempFileName = this.tempDir + remoteFile.getName();
	    		
	    		// regardless of the file size and date, delete these specific files
	    		FileUtils.deleteQuietly(new File(fileName));
	    		FileUtils.deleteQuietly(new File(tempFileName));
	    	}
        }
    }
    
    /**
     * True while any of the four managers reports activity; didComplete waits for this to turn
     * false.
     */
    public boolean isDownloading() {
    	return this.downloadManager1.isDownloading() || this.downloadManager2.isDownloading() || this.downloadManager3.isDownloading() || this.downloadManager4.isDownloading();
    }
    
	public DownloadMetadata getDownloadMetadata() {
		return this.downloadMetadata;
	}
    
	/**
	 * Returns the live map, so callers see entries vanish as downloads reach 100.
	 */
	public Map<String, FileItem> getDownloadFiles1() {
		return this.downloadFiles1;
	}
	
	public Map<String, FileItem> getDownloadFiles2() {
		return this.downloadFiles2;
	}
	
	public Map<String, FileItem> getDownloadFiles3() {
		return this.downloadFiles3;
	}
	
	public Map<String, FileItem> getDownloadFiles4() {
		return this.downloadFiles4;
	}
	
	public List<CategoryItem> getRemoteCategories() {
		return this.remoteCategories;
	}
	
	/**
	 * A null or empty selection selects nothing, so no file is queued for download.
	 */
	private boolean isCategorySelected(final String name) {
		if (this.downloadCategories != null && this.downloadCategories.size() > 0) {
			Iterator<CategoryItem> iterator = this.downloadCategories.iterator();
			
			while (iterator.hasNext()) {
				CategoryItem c = iterator.next();
				
				if (c.getName().equals(name)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Stores the caller's list itself, not a copy, and requeues at once;
	 * refreshIntermediateCategories may later append to that same list.
	 */
	public void setDownloadCategories(final List<CategoryItem> downloadCategories) {
		this.downloadCategories = downloadCategories;
		
		this.refreshDownloadCategories();
	}
	
	public List<CategoryItem> getDownloadCategories() {
		return this.downloadCategories;
	}
	
	public List<CategoryItem> getDeleteCategories() {
		return this.deleteCategories;
	}
	
	/**
	 * Returns a new list on every call, so sorting or editing it leaves the fields unchanged.
	 */
	public List<CategoryItem> getDownloadAndIntermediateCategories() {
		List<CategoryItem> categories = new ArrayList<CategoryItem>();
		categories.addAll(this.downloadCategories);
		categories.addAll(this.intermediateCategories);

		Collections.sort(categories, new Comparator<CategoryItem>() {
		    @Override
		    public int compare(CategoryItem c1, CategoryItem c2) {
		        return c1.getIndex() < c2.getIndex() ? -1 : (c1.getIndex() == c2.getIndex() ? 0 : 1);
		    }
		});

		return categories;
	}
	
	public List<CategoryItem> getRemoteAndIntermediateCategories() {
		List<CategoryItem> categories = new ArrayList<CategoryItem>();
		categories.addAll(this.remoteCategories);
		categories.addAll(this.intermediateCategories);

		Collections.sort(categories, new Comparator<CategoryItem>() {
		    @Override
		    public int compare(CategoryItem c1, CategoryItem c2) {
		        return c1.getIndex() < c2.getIndex() ? -1 : (c1.getIndex() == c2.getIndex() ? 0 : 1);
		    }
		});

		return categories;
	}
	
	public List<CategoryItem> getIntermediateCategories() {
		List<CategoryItem> categories = new ArrayList<CategoryItem>();
		categories.addAll(this.intermediateCategories);

		Collections.sort(categories, new Comparator<CategoryItem>() {
		    @Override
		    public int compare(CategoryItem c1, CategoryItem c2) {
		        return c1.getIndex() < c2.getIndex() ? -1 : (c1.getIndex() == c2.getIndex() ? 0 : 1);
		    }
		});

		return categories;
	}
	
	/**
	 * Returns the first item whose name equals the given one, or null; a null name never matches,
	 * since equals(null) is false.
	 */
	public CategoryItem getCategoryByName(final List<CategoryItem> categories, final String name) {
		CategoryItem result = null;
		Iterator<CategoryItem> iterator = categories.iterator();
		
		while (iterator.hasNext()) {
			CategoryItem item = iterator.next();
			if (item.getName().equals(name)) {
				result = item;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * The sync counts as initial while the current root has no index.html.
	 */
	public boolean isInitialSync() {
		final String path = Environment.getExternalStorageDirectory().getPath();
		final String filePath = path + Config.getCurrentDir(this.activity) + "index.html";
		return !new File(filePath).exists();
	}
	
	public boolean hasDownloadFiles() {
		return (this.getDownloadFiles1().size() > 0 || this.getDownloadFiles2().size() > 0 || this.getDownloadFiles3().size() > 0 || this.getDownloadFiles4().size() > 0);
	}
	
	/**
	 * True as soon as one temp file is still on the server list and belongs to a selected
	 * category; stale or unselected temp files do not count.
	 */
	public boolean hasTempFiles() {
		boolean result = false;
		
		Iterator<String> iterator = this.tempFiles.keySet().iterator();
        while (iterator.hasNext()) {
        	String key = iterator.next();
        	final FileItem remoteFile = this.remoteFiles.get(key);
			
			if (remoteFile != null && this.isCategorySelected(remoteFile.getCategory())) {
				result = true;
				break;
			}
        }
        
        return result;
	}
	
	/**
	 * Reads the comma-joined names, defaulting to "base" when nothing is stored, and returns the
	 * matching remote category objects in stored order. A stored "base,extra," splits to two names
	 * because String.split drops the trailing empty piece. Names the server no longer lists are
	 * dropped, so before the first successful parse the list is empty.
	 */
	public List<CategoryItem> readCategoriesFromPrefs() {
		final List<CategoryItem> storedCategories = new ArrayList<CategoryItem>();
		
		final SharedPreferences settings = this.activity.getPreferences(Activity.MODE_PRIVATE);
		String categories = settings.getString("categories", "");
		
		if (categories.isEmpty()) {
			categories = "base";
		}
		
		Log.d(TAG, "readCategoriesFromPrefs() = " + categories);
		
		// convert string into category item array
		String[] categoriesArray = categories.split(",");
		
		for (final String category : categoriesArray) {
			for (final CategoryItem c : this.remoteCategories) {
				if (c.getName().equals(category)) {
					storedCategories.add(c);
				}
			}
		}
		
		return storedCategories;
	}
	
	/**
	 * Writes each name followed by a comma, e.g. "base,extra,"; apply saves asynchronously, and
	 * readCategoriesFromPrefs reads the same key.
	 */
	public void writeCategoriesToPrefs(final List<CategoryItem> storeCategories) {
		String categories = "";
		for (CategoryItem c : storeCategories) {
			categories += c.getName() + ",";
		}
		
		final SharedPreferences settings = this.activity.getPreferences(Activity.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		Log.d(TAG, "writeCategoriesToPrefs( " + categories + " )");
		editor.putString("categories", categories);
		editor.apply();
	}
	
	/**
	 * Takes up to two entries from each download map, so the result holds at most eight. Maps of
	 * sizes 5, 1, 0 and 3 give 2 + 1 + 0 + 2 = 5 entries. Which entries are taken follows HashMap
	 * iteration order.
	 */
	public HashMap<String, FileItem> getTopEightDownloadFiles() {
		final HashMap<String, FileItem> output = new HashMap<String, FileItem>();
		int count1 = 2;
		int count2 = 2;
		int count3 = 2;
		int count4 = 2;
		
		if (this.downloadFiles1.size() < count1) {
			count1 = this.downloadFiles1.size();
		}
		
		if (this.downloadFiles2.size() < count2) {
			count2 = this.downloadFiles2.size();
		}
		
		if (this.downloadFiles3.size() < count3) {
			count3 = this.downloadFiles3.size();
		}
		
		if (this.downloadFiles4.size() < count4) {
			count4 = this.downloadFiles4.size();
		}
		
		Iterator<String> iterator = this.downloadFiles1.keySet().iterator();
        while (iterator.hasNext()) {
        	String key = iterator.next();
        	FileItem fileItem = this.downloadFiles1.get(key);
        	output.put(key, fileItem);
        	count1--;
        	if (count1 == 0) {
        		break;
        	}
        }
        
        iterator = this.downloadFiles2.keySet().iterator();
        while (iterator.hasNext()) {
        	String key = iterator.next();
        	FileItem fileItem = this.downloadFiles2.get(key);
        	output.put(key, fileItem);
        	count2--;
        	if (count2 == 0) {
        		break;
        	}
        }
        
        iterator = this.downloadFiles3.keySet().iterator();
        while (iterator.hasNext()) {
        	String key = iterator.next();
        	FileItem fileItem = this.downloadFiles3.get(key);
        	output.put(key, fileItem);
        	count3--;
        	if (count3 == 0) {
        		break;
        	}
        }
        
        iterator = this.downloadFiles4.keySet().iterator();
        while (iterator.hasNext()) {
        	String key = iterator.next();
        	FileItem fileItem = this.downloadFiles4.get(key);
        	output.put(key, fileItem);
        	count4--;
        	if (count4 == 0) {
        		break;
        	}
        }
        
        return output;
	}
}
