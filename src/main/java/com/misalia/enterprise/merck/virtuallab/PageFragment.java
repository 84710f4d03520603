/*
 * Base page for the dialog pager. It marks the fragment instance as retained when its view is
 * created, then returns Fragment's default view, which is null unless a subclass supplies one.
 */
package com.misalia.enterprise.merck.virtuallab;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class PageFragment extends Fragment {

	private static final String TAG = "PageFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		Log.d(TAG, "onCreateView() called.");
		
		setRetainInstance(true);
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
