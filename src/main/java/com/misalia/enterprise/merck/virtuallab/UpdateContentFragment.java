/*
 * Shows whether downloaded content is current and lets the user choose which content categories to
 * fetch or remove, as a page inside a parent MainDialogFragment. Each time it is drawn or
 * refreshed, it rebuilds one checkbox row per category from the SyncManager's category lists. Rows
 * for pending updates or deletions go into a fixed, disabled list. Categories not yet on the
 * device go into an optional list the user can tick. Every selection is written back to the
 * SyncManager's download categories and the parent's header and next button are recomputed, and
 * performAction deletes pending categories and closes the dialog when nothing is left to download.
 */
package com.misalia.enterprise.merck.virtuallab;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.misalia.enterprise.merck.virtuallab.sync.CategoryItem;
import com.misalia.enterprise.merck.virtuallab.sync.SyncManager;

import java.util.List;

public class UpdateContentFragment extends CategoriesFragment implements
		FragmentAction {

	private static final String TAG = "UpdateContentFragment";
	/**
	 * Read from the arguments in onCreateView; when true, the page shows the not-available
	 * message, pre-checks the animations row and forces the navigation to Next with swipe enabled.
	 */
	private boolean loadAnimationCategory = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView() called.");

		// Requires an arguments bundle, as newInstance supplies; a fragment created without one
		// would throw a NullPointerException here.
		loadAnimationCategory = this.getArguments().getBoolean("loadAnimationCategory", false);
		Log.d(TAG, "loadAnimationCategory = " + loadAnimationCategory);
		
		View root = inflater.inflate(R.layout.fragment_update_content,
				container, false);

		/* Get the UI elements */
		TextView contentLabelText = (TextView) root.findViewById(R.id.content_label_text);
		TextView contentDetailsText = (TextView) root.findViewById(R.id.content_details_text);
		TextView contentDetailsAdditionalText = (TextView) root.findViewById(R.id.content_details_additional_text);
		ImageView updateImage = (ImageView) root.findViewById(R.id.update_image);
		
		/* Create the updated checkboxes */
		boolean isUpToDate = createCheckboxLayout(inflater, root);
		
		// The up-to-date result only picks the message in the normal case; animation mode
		// overrides it.
		if (loadAnimationCategory) {
			
			updateImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_notavailable));
			contentLabelText.setText(R.string.visuals_not_available_label);
			contentDetailsText.setText(R.string.visuals_not_available_details);
			contentDetailsAdditionalText.setVisibility(View.GONE);
			
			/* Set the animation checkbox to checked */
			CheckBox checkbox = (CheckBox) root.findViewWithTag("checkbox_animations");
			// The tag exists only if a category named "animations" produced a row, since tags are
			// built as "checkbox_" plus the category name; onSelection pushes the checked state to
			// the SyncManager and the dialog.
			if (checkbox != null) {
				checkbox.setChecked(true);
				onSelection();
			}
			
		} else {
			
			// True when no category already stored in prefs has files to download, and also when
			// the parent or SyncManager is missing and no rows were built.
			if (isUpToDate) {
				
				updateImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_checked));
				contentLabelText.setText(R.string.update_content_up_to_date_label);
				contentDetailsText.setText(R.string.update_content_up_to_date_details);
				contentDetailsAdditionalText.setVisibility(View.VISIBLE);
				
			} else {
				
				updateImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_update));
				contentLabelText.setText(R.string.update_content_new_label);
				contentDetailsText.setText(R.string.update_content_new_details);
				contentDetailsAdditionalText.setVisibility(View.GONE);
				
			}			
		}
				
		return root;
	}
	
	@SuppressLint("InflateParams")
	@Override
	protected boolean createCheckboxLayout(LayoutInflater inflater, View root) {
		Log.d(TAG, "createCheckboxLayout() called.");
		
		// Starts true and flips to false at the first category needing an update.
		boolean isUpToDate = true;
		
		// The cast assumes the parent is a MainDialogFragment; any other parent type throws a
		// ClassCastException.
		MainDialogFragment mdf = (MainDialogFragment) getParentFragment();
		if (mdf != null) {

			SyncManager sm = mdf.getSyncManager();
			if (sm != null) {
				
				LinearLayout checkboxLayout = (LinearLayout) root.findViewById(R.id.checkbox_layout);
				LinearLayout additionalLayout = (LinearLayout) root.findViewById(R.id.additional_layout);
				LinearLayout additionalCheckboxLayout = (LinearLayout) root.findViewById(R.id.additional_checkbox_layout);

				/* Clear both layouts first */
				checkboxLayout.removeAllViews();
				// Clearing is needed because this method runs again from updateDialogContent on
				// every selection and visibility change; without it rows would be duplicated.
				additionalCheckboxLayout.removeAllViews();
				
				/* Get category collections */
				List<CategoryItem> categories = sm.getRemoteAndIntermediateCategories();
				List<CategoryItem> intermediateCategories = sm.getIntermediateCategories();
				List<CategoryItem> downloadCategories = sm.getDownloadCategories();
				List<CategoryItem> prefsCategories = sm.readCategoriesFromPrefs();
				List<CategoryItem> deleteCategories = sm.getDeleteCategories();
				
				/* Set all categories as download categories first */
				sm.setDownloadCategories(categories);
				
				/* Restore already set categories */
				sm.setDownloadCategories(downloadCategories);
								
				// Each category yields at most one row, placed in the fixed list, the optional
				// list, or neither.
				for (CategoryItem c : categories) {

					boolean isUpdateNeededForCategory = false;
					
					/* Get the layout */
					LinearLayout ll = (LinearLayout) inflater.inflate(
							R.layout.checkbox, null);

					/* Get the checkbox */
					CheckBox checkBox = (CheckBox) ll
							.findViewById(R.id.checkbox);
					// Tags let rows be found by category name, as with "checkbox_animations" in
					// onCreateView and setUserVisibleHint.
					checkBox.setTag("checkbox_" + c.getName());

					/* Get the textview */
					TextView textView = (TextView) ll.findViewById(R.id.textview);
					textView.setTag("textview_" + c.getName());

					checkBox.setText(" " + c.getTitle() + " ");
					textView.setText(createTextForCategory(c));

					// A click re-derives the whole selection rather than toggling one category.
					checkBox.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Log.d(TAG, "onClick() called.");

							onSelection();

						}
					});

					/* Look up the category in each collection */
					CategoryItem downloadCategory = sm.getCategoryByName(downloadCategories, c.getName());
					CategoryItem deleteCategory = sm.getCategoryByName(deleteCategories, c.getName());
					CategoryItem prefsCategory = sm.getCategoryByName(prefsCategories, c.getName());
					CategoryItem intermediateCategory = sm.getCategoryByName(intermediateCategories, c.getName());
					
					/* Category stored in prefs has files to download */
					if (downloadCategory != null && downloadCategory.getTotalCount() > 0 && prefsCategory != null) {
						
						// An update counts only for a category already in prefs whose download
						// entry has files; for example, a stored category with a total count of 3
						// is checked, drawn with cb_update and marks the page out of date, while
						// an unstored one with files does not.
						isUpdateNeededForCategory = true;
						isUpToDate = false;
						
						/* Set checkbox checked and use update drawable */
						checkBox.setChecked(true);
						checkBox.setButtonDrawable(R.drawable.cb_update);
					}
					
					/* Category needs neither an update nor a deletion */
					if (!isUpdateNeededForCategory && deleteCategory == null) {
						
						/* Not yet on device, add to more categories list */
						if (prefsCategory == null && !c.isMandatory() && intermediateCategory == null) {
							// Optional rows are for categories absent from prefs, not mandatory
							// and not intermediate, and stay enabled so the user can tick them;
							// other categories reaching this branch get no row.
							additionalCheckboxLayout.addView(ll);
						}
						
						// Skips disabling the row and adding it to the fixed list.
						continue;
					}

					/* Disable the checkbox */
					checkBox.setEnabled(false);
					
					// Only updates and deletions reach here, so these rows are disabled and cannot
					// be unticked.
					checkboxLayout.addView(ll);
					
				}
				
				if (checkboxLayout.getChildCount() == 0) {

					checkboxLayout.setVisibility(View.GONE);
				} else {

					checkboxLayout.setVisibility(View.VISIBLE);
				}

				// Hides the whole additional section, not just its inner checkbox container, when
				// no optional rows exist.
				if (additionalCheckboxLayout.getChildCount() == 0) {

					additionalLayout.setVisibility(View.GONE);
				} else {

					additionalLayout.setVisibility(View.VISIBLE);
				}

			}
		}
		
		return isUpToDate;
	}	

	/**
	 * Stores the flag in the fragment arguments, which Android keeps across fragment recreation.
	 */
	public static Fragment newInstance(boolean loadAnimationCategory) {
		Fragment f = new UpdateContentFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("loadAnimationCategory", loadAnimationCategory);
		f.setArguments(bundle);
		return f;
	}
	
	/**
	 * The SyncManager must be updated before updateDialogContent, because that call rebuilds the
	 * rows from the SyncManager's lists.
	 */
	public void onSelection() {  
		
		MainDialogFragment mdf = (MainDialogFragment) getParentFragment();
		if (mdf != null) {
			
			SyncManager sm = mdf.getSyncManager();
			if (sm != null) {

				/* Refresh downloadCategories with current selected checkboxes */
				sm.setDownloadCategories(getSelectedCategories());
				
			}
		}
		
		/* Update MainDialogFragment */
		updateDialogNavigation();
		updateDialogContent();
	}
		
	/* FragmentAction Interface */
	@Override
	public void performAction() {
		
		// Deletion runs first and writes the current download categories to prefs, then the user's
		// selection replaces the download categories; if files remain to download, the dialog
		// stays open.
		MainDialogFragment mdf = (MainDialogFragment) getParentFragment();
		if (mdf != null) {
			
			SyncManager sm = mdf.getSyncManager();
			if (sm != null) {

				/* Delete files first */
				if (deleteRequired()) {
					sm.deleteFilesByDeleteCategories();
					// Prefs are written from the download categories as they stand before the
					// selection is applied below.
					sm.writeCategoriesToPrefs(sm.getDownloadCategories());
				}

				/* Get selected categories */
				List<CategoryItem> selectedCategories = getSelectedCategories();
	
				/* Set download categories */
				sm.setDownloadCategories(selectedCategories);
				
				/* Check if download files */
				if (!sm.hasDownloadFiles()) {
					
					/* Check if already downloaded temp files */
					if (sm.hasTempFiles()) { 
						// Temp files are merged only when there is nothing left to download.
						sm.doMergeQuietly();
					}
					
					/* Dismiss the dialog */
					mdf.getDialog().dismiss();
					
				} 
				
			}
		}
	}
	
	/**
	 * Runs whenever the page becomes visible; getView is null before onCreateView, hence the guard
	 * below and in updateDialogContent.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		Log.d(TAG, "setUserVisibleHint( " + isVisibleToUser + " ) called");

		if (isVisibleToUser) {
			
			/* Update MainDialogFragment */
			updateDialogNavigation();
			updateDialogContent();
			
			if (loadAnimationCategory) {
				
				if (getView() != null) {
					/* Set the animation checkbox to checked */
					CheckBox checkbox = (CheckBox) getView().findViewWithTag("checkbox_animations");
					if (checkbox != null) {
						checkbox.setChecked(true);
						onSelection();
					}	
				}
			}
			
		}

	}
	
	/**
	 * Later setNextText calls override earlier ones: Next when files are to be downloaded, Delete
	 * when only deletions are pending, Done otherwise; animation mode then forces Next and a right
	 * swipe whatever the lists hold.
	 */
	public void updateDialogNavigation() {
		Log.d(TAG, "updateDialogNavigation() called.");
		
		MainDialogFragment mdf = (MainDialogFragment) this.getParentFragment();
		if (mdf != null) {
			
			SyncManager sm = mdf.getSyncManager();
			if (sm != null) {

				mdf.setHeaderText(R.string.content_settings_label);
				mdf.setVisibilityForCloseButton(View.VISIBLE);
				mdf.setPrevText(R.string.content_settings_label);
				mdf.setNextText(R.string.done_label);
				
				/* If there's at least one category to download */
				if (sm.hasDownloadFiles()) {
					mdf.setNextText(R.string.next_label);
					mdf.setSwipeRightEnabled(true);
				} else {
					if (deleteRequired()) {
						mdf.setNextText(R.string.delete_label);
					} else {
						mdf.setNextText(R.string.done_label);
					}
					mdf.setSwipeRightEnabled(false);
				}
				
				if (loadAnimationCategory) {
					
					mdf.setHeaderText(R.string.package_not_available_label);
					mdf.setNextText(R.string.next_label);
					mdf.setSwipeRightEnabled(true);
				}
			}
		}
		
	}
	
	/**
	 * True only when the delete list is non-empty; false when the parent or SyncManager is
	 * missing.
	 */
	private boolean deleteRequired() {	
		boolean required = false;

		MainDialogFragment mdf = (MainDialogFragment) getParentFragment();
		if (mdf != null) {
			
			SyncManager sm = mdf.getSyncManager();
			if (sm != null) {
				
				List<CategoryItem> deleteCategories = sm.getDeleteCategories();
				if (!deleteCategories.isEmpty()) {
					required = true;
				}
			}
		}
		
		return required;
	}
	
	/**
	 * Does nothing before the view exists; after rebuilding rows it calls the inherited refresh
	 * and selection steps.
	 */
	private void updateDialogContent() {
		Log.d(TAG, "updateDialogContent() called.");
		
		/* Get root view */
		View root = getView();
		if (root != null) {
		
			// The up-to-date result is ignored, so the image and labels set in onCreateView are
			// not refreshed here.
			createCheckboxLayout(getActivity().getLayoutInflater(), root);
			refreshCheckboxLayout();
			updateSelection();
		}
	}
	
}
