/*
 * Page shown when the device is offline. It picks its message by whether the sync is the initial
 * one, turns the dialog's next button into a retry button whenever it becomes visible, and on that
 * button reruns the parent dialog's start sequence.
 */
package com.misalia.enterprise.merck.virtuallab;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.misalia.enterprise.merck.virtuallab.sync.SyncManager;

public class NotConnectedFragment extends PageFragment 
		implements FragmentAction {
	
	private static final String TAG = "NotConnectedFragment";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) { 
		
		View root = inflater.inflate(R.layout.fragment_not_connected,
				container, false);
		
		TextView detailsText = (TextView) 
				root.findViewById(R.id.not_connected_details_text);
		TextView updatesText = (TextView) 
				root.findViewById(R.id.not_connected_updates_text);
		
		// Assumes the parent is a MainDialogFragment with a sync manager. For the initial sync the
		// layout's default text stays; for updates, the details text changes and the updates note
		// appears.
		SyncManager sm = ((MainDialogFragment)getParentFragment()).getSyncManager();
		boolean isInitialSync = sm.isInitialSync();
		if (!isInitialSync) {
			detailsText.setText(R.string.not_connected_details);
			updatesText.setVisibility(View.VISIBLE);
		}
		
		return root;
	}

	public static Fragment newInstance() {
		return new NotConnectedFragment();
	}
	
	/**
	 * The pager adapter calls this when the page becomes the current one, which is the point to
	 * reset the shared dialog navigation.
	 */
	@Override
	public void setUserVisibleHint (boolean isVisibleToUser) {
		
		super.setUserVisibleHint(isVisibleToUser);

		Log.d(TAG, "setUserVisibleHint( " + isVisibleToUser + " ) called");
		
		if (isVisibleToUser) {
			updateDialogNavigation();
		}
	}
	
	public void updateDialogNavigation() {
		
		MainDialogFragment mdf = (MainDialogFragment) getParentFragment();
		
		if (mdf != null) {
			
			//disable swipe
			mdf.setSwipeEnabled( false );		
			// show close button
			mdf.setVisibilityForCloseButton( View.VISIBLE );
			// show next button
			mdf.setVisibilityForNextButton( View.VISIBLE );
			// hide prev button
			mdf.setVisibilityForPrevButton( View.GONE );
			// set text for next button
			mdf.setNextText( R.string.retry_label );
		}
	}
	
	/**
	 * Reached through the retry (next) button. Calling onStart directly resets the dialog to the
	 * check screen and tries the connection again.
	 */
	@Override
	public void performAction() {
		
		MainDialogFragment mdf = (MainDialogFragment) getParentFragment();
		
		if (mdf != null) {
			mdf.onStart();
		}
	}
}
