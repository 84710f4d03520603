/*
 * Shows the category-selection page inside the parent MainDialogFragment and adjusts its header,
 * close button and next label to whether the SyncManager reports an initial sync. The
 * "loadAnimationCategory" flag goes from newInstance into the argument bundle and is read back in
 * onCreateView. When the parent marks the page visible, the selection, navigation and checkbox
 * layout are refreshed. performAction then passes the checked categories to the SyncManager.
 */
package com.misalia.enterprise.merck.virtuallab;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.misalia.enterprise.merck.virtuallab.sync.CategoryItem;
import com.misalia.enterprise.merck.virtuallab.sync.SyncManager;

import java.util.List;

public class SelectCategoriesFragment extends CategoriesFragment implements FragmentAction {

	private static final String TAG = "SelectCategoriesFragment";
	boolean loadAnimationCategory = false; 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// getArguments() must not be null here. Fragments built through newInstance always carry
		// the bundle, and the default false applies only when the key is absent.
		loadAnimationCategory = getArguments().getBoolean("loadAnimationCategory",false); 
		
		Log.d(TAG, "loadAnimationCategory = " + loadAnimationCategory); 
		
		View root = inflater.inflate(R.layout.fragment_select_categories,
				container, false);
		
		TextView contentLabelText = (TextView) root.findViewById(R.id.content_label_text);
		TextView contentDetailsText = (TextView) root.findViewById(R.id.content_details_text);

		MainDialogFragment mdf = (MainDialogFragment) getParentFragment();
		if (mdf != null) {
			SyncManager sm = mdf.getSyncManager();
			if (sm != null) {
				if (sm.isInitialSync()) {
					contentLabelText.setText(R.string.initial_content_label);
					contentDetailsText.setText(R.string.initial_content_details);
				}else{
					mdf.setHeaderText(R.string.content_settings_label);
					mdf.setVisibilityForCloseButton(View.VISIBLE);
				}
			}
			// This check runs after the sync branch, so on a non-initial sync this header replaces
			// the content-settings header set just above.
			if(loadAnimationCategory){
				mdf.setHeaderText(R.string.package_not_available_label);
			}
			
		}
		
		createCheckboxLayout(inflater, root);
		return root;
	}

	/**
	 * The flag travels in the arguments bundle rather than a field so that Android restores it
	 * when the fragment is recreated.
	 */
	public static Fragment newInstance(boolean loadAnimationCategory) {
		Fragment f = new SelectCategoriesFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("loadAnimationCategory",loadAnimationCategory);
		
		f.setArguments(bundle);

		return f;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		Log.d(TAG, "setUserVisibleHint( " + isVisibleToUser + " ) called");

		// visible from parent's point of view
		if (isVisibleToUser) {
			// The selection is refreshed before updateDialogContent redraws the checkbox layout.
			updateSelection();
			updateDialogNavigation();
			updateDialogContent();
		}
	}

	public void updateDialogNavigation() {
		
		MainDialogFragment mdf = (MainDialogFragment) getParentFragment();
		if (mdf != null) {
			SyncManager sm = mdf.getSyncManager();
			if (sm != null) {
				
				// Swiping is enabled for both initial and later syncs. Only the header and close
				// button differ between them.
				mdf.setSwipeEnabled(true); //Enabling swiping for viewPager in order to go forward/backwards
				
				if(!sm.isInitialSync()){
					mdf.setHeaderText(R.string.content_settings_label);
					mdf.setVisibilityForCloseButton(View.VISIBLE);
				}
				else{
					mdf.setHeaderText(R.string.initial_content_manager_label);
					mdf.setVisibilityForCloseButton(View.GONE);
				}
				
				mdf.setNextText(R.string.next_label);
			}
		}

	}

	@Override
	public void performAction() {
		List<CategoryItem> selectedCategories = getSelectedCategories();

		MainDialogFragment mdf = (MainDialogFragment) getParentFragment();
		if (mdf != null) {
			SyncManager sm = mdf.getSyncManager();
			if (sm != null) {
				
				sm.setDownloadCategories(selectedCategories);
				Log.d(TAG, "files = " + sm.hasDownloadFiles());
				
				// Categories are written to prefs only on an initial sync. If nothing is left to
				// download, any temp files are merged and the dialog closes here; otherwise the
				// dialog stays open.
				if(sm.isInitialSync()){
					sm.writeCategoriesToPrefs(selectedCategories);

					if(!sm.hasDownloadFiles()){
						if (sm.hasTempFiles()) {
							sm.doMergeQuietly();
						}

						mdf.getDialog().dismiss(); //hide dialog for initial sync when there is nothing to download
					}		
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		updateSelection();
	}

	private void updateDialogContent() {
		View root = getView();
		// getView() is null before onCreateView or after the view is destroyed, so an early
		// visibility hint skips the redraw.
		if (root != null) {
			this.refreshCheckboxLayout();
		}
	}

}
