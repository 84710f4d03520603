/*
 * Remembers, by page position, each fragment the pager creates and forgets it when the pager
 * destroys that page, so callers can reach a live page through getRegisteredFragment; subclasses
 * still supply the pages through getItem.
 */
package com.misalia.enterprise.merck.virtuallab.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * Keeps the fragments that the pager instantiated, by position, until they are destroyed.
 */
public abstract class SmartFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

	private final SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

	public SmartFragmentStatePagerAdapter(FragmentManager fragmentManager) {
		super(fragmentManager);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		// Overwrites any fragment kept at the same position.
		registeredFragments.put(position, fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		registeredFragments.remove(position);
		super.destroyItem(container, position, object);
	}

	public Fragment getRegisteredFragment(int position) {
		// Returns null for a position never instantiated or already destroyed.
		return registeredFragments.get(position);
	}
}
