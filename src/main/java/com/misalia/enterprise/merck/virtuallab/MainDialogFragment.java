/*
 * Hosts the content-sync dialog: on each start it shows a pulsing "check update" screen, then,
 * depending on the activity's online state and its sync manager, swaps in a view pager of page
 * fragments. Each branch builds a fresh DialogPagerAdapter over a new fragment list and sets it on
 * the pager. The pages call back into the public setters to change the header, button labels,
 * close button and swipe rules. The next button and forward swipes run
 * FragmentAction.performAction on the page being left, so each page finishes its step before the
 * next one shows. The dialog registers itself with MainActivity and reports its dismissal back to
 * it.
 */
package com.misalia.enterprise.merck.virtuallab;

import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adobe.mobile.Analytics;
import com.misalia.enterprise.merck.virtuallab.adapter.SmartFragmentStatePagerAdapter;
import com.misalia.enterprise.merck.virtuallab.sync.SyncManager;

import java.util.ArrayList;
import java.util.List;

public class MainDialogFragment extends DialogFragment {

	private static final String TAG = "MainDialogFragment";
	private LinearLayout navigationBar;
	private Button prevButton;
	private Button nextButton;
	private CustomViewPager viewPager;
	private ImageButton closeButton;
	private RelativeLayout checkLayout;
	private TextView headerText;
	private RelativeLayout insideLayout;
	/**
	 * Replaced by each init*Page method; it stays null until the first page set is built, which
	 * getCurrentFragment checks for.
	 */
	private DialogPagerAdapter pagerAdapter;
	// check update animation includes...
	private ImageView mask1ImageView1;
	private ImageView mask1ImageView2;
	private ImageView mask2ImageView1;
	private ImageView mask2ImageView2;
	/**
	 * The two looping alpha animators are started by initDialogLayout and cancelled when the check
	 * screen is left or the dialog is dismissed.
	 */
	private ValueAnimator mask1Animator;
	private ValueAnimator mask2Animator;
	
	/**
	 * Stores the flag under "loadAnimationCategory", and initUpdatePages reads it back from the
	 * arguments. The dialog must therefore be created here, because with the bare constructor
	 * getArguments() returns null in that method.
	 */
	static MainDialogFragment newInstance(boolean loadAnimationCategory) {
		MainDialogFragment f = new MainDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("loadAnimationCategory", loadAnimationCategory);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Log.d(TAG, "onCreateView() called.");
		
		// Registers this instance with the host activity; the cast assumes the host is always a
		// MainActivity.
		MainActivity ma = (MainActivity) getActivity();
		if (ma != null) {
			ma.setDialogFragment(this);
		}
		
		// Keeps this fragment instance, with its fields and arguments, across activity recreation;
		// the views are still inflated again here each time.
		setRetainInstance(true);
		View root = inflater.inflate(R.layout.dialog_fragment_sync_manager,
				container, false);

		insideLayout = (RelativeLayout) root.findViewById(R.id.inside_dialog);
		
		headerText = (TextView) root
				.findViewById( R.id.text_header_title );
		headerText.setText(R.string.content_manager_label);
		
		checkLayout = (RelativeLayout) root
				.findViewById( R.id.layout_checkupdate );
		mask1ImageView1 = (ImageView) root
				.findViewById( R.id.check_update_image1_loader1 );
		mask1ImageView2 = (ImageView) root
				.findViewById( R.id.check_update_image1_loader2 );
		mask2ImageView1 = (ImageView) root
				.findViewById( R.id.check_update_image2_loader1 );
		mask2ImageView2 = (ImageView) root
				.findViewById( R.id.check_update_image2_loader2 );
		
		// fades the second image of the first loader in and out
		mask1Animator = ValueAnimator.ofFloat( 0, 1 );
		mask1Animator.addUpdateListener( new AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate( ValueAnimator animation ) {
				mask1ImageView2.setAlpha( (Float) animation.getAnimatedValue() );
			}
		});
		// Alpha runs 0 to 1 in 1000 ms, then back to 0 in reverse, forever, so one full pulse
		// takes 2 seconds.
		mask1Animator.setDuration( 1000 );
		mask1Animator.setRepeatMode( ValueAnimator.REVERSE );
		mask1Animator.setRepeatCount( ValueAnimator.INFINITE );
		// fades the second image of the second loader in and out
		mask2Animator = ValueAnimator.ofFloat( 0, 1 );
		mask2Animator.addUpdateListener( new AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate( ValueAnimator animation ) {
				mask2ImageView2.setAlpha( (Float) animation.getAnimatedValue() );
			}
		});
		mask2Animator.setDuration( 1000 );
		// The 100 ms delay keeps the second loader a tenth of a second behind the first, so the
		// two pulse out of step.
		mask2Animator.setStartDelay( 100 );
		mask2Animator.setRepeatMode( ValueAnimator.REVERSE );
		mask2Animator.setRepeatCount( ValueAnimator.INFINITE );
		
		viewPager = (CustomViewPager) root
				.findViewById(R.id.layout_container);

		navigationBar = (LinearLayout) root.findViewById(R.id.navigation_bar);
		closeButton = (ImageButton) root.findViewById(R.id.close_button);

		closeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		prevButton = (Button) root.findViewById(R.id.prev_button);
		prevButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int current = viewPager.getCurrentItem();
				// Keeps the pager on page 0 instead of moving to -1.
				if (current > 0) {
					current--;
					viewPager.setCurrentItem(current);
				}
			}
		});

		nextButton = (Button) root.findViewById(R.id.next_button);
		nextButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int current = viewPager.getCurrentItem();
				// Runs the leaving page's action first, then moves forward. With 3 pages and page
				// 2 current, the action still runs, and ViewPager clamps index 3 back to 2, so the
				// pager stays where it is.
				if (current < pagerAdapter.getCount()) {
					// perform "next" on current fragment
					Fragment f = pagerAdapter.getRegisteredFragment(current);
					performAction(f);
					// move to next fragment
					current++;
					viewPager.setCurrentItem(current);
				}
			}
		});

		return root;
	}
	
	/**
	 * Runs the page's step only when it implements FragmentAction; null and other fragments fail
	 * the instanceof test and are ignored.
	 */
	void performAction(Fragment f) {
		if (f instanceof FragmentAction) {
			Log.d(TAG, "FragmentAction.performAction() called.");
			FragmentAction af = (FragmentAction) f;
			af.performAction();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// A no-title window has to be requested before content is added; DialogFragment attaches
		// the view only after this method returns.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		//make sure the dialog is not cancelled by touching outside
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public void onStart() {

		Log.d(TAG, "onStart() called.");
		super.onStart();

		// Every start, including the retry from the offline page, resets to the check screen and
		// restarts the loaders before a branch is chosen.
		initDialogLayout();
	
		MainActivity ma = (MainActivity) getActivity();			
		if (ma != null) {
			SyncManager sm = ma.getSyncManager();
			
			if (sm != null && sm.isInitialSync()) {
				setHeaderText(R.string.initial_content_manager_label);
			} else {
				setHeaderText(R.string.content_manager_label);
			}
			
			// Online and idle: ask the sync manager for the file list and stay on the check
			// screen. Online and already downloading: go straight to the progress page. Offline:
			// show the retry page.
			if (ma.isOnline()) {
				if (!sm.isDownloading()) {
					Log.d(TAG, "calling syncManager.getFileList()...");
					sm.getFileList();
				} else {
					Log.d(TAG, "switching to downloadFragment.");
					initDownloadProgressPage();
				}
			} else {
				initNotConnectedPage();
			}
		}

	}

	private void initDialogLayout() {

		Dialog dialog = getDialog();
		// getDialog() is null when the fragment is used as a plain embedded fragment, so the
		// window sizing is skipped in that case.
		if (dialog != null) {
			// set dialog width and height to theme values from
			// dimens.xml
			int width = getResources().getDimensionPixelSize(
					R.dimen.dialog_width);
			int height = getResources().getDimensionPixelSize(
					R.dimen.dialog_height);
			dialog.getWindow().setLayout(width, height);
			// set dialog background to transparent
			dialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));
		}
		
		// Hiding the close button also makes the dialog non-cancelable while the check runs.
		setVisibilityForCloseButton(View.GONE);
		setInsideDialogBackground(R.drawable.outside_dialog_border);
		checkLayout.setVisibility(View.VISIBLE);
		navigationBar.setVisibility(View.GONE);
		viewPager.setVisibility(View.GONE);
		// start "check update" animations
		mask1Animator.start();
		mask2Animator.start();
	}

	/**
	 * Initial sync: the categories page, then the download page, with the close button hidden
	 * here.
	 */
	private void initInitialDownloadPages() {
		setVisibilityForCloseButton(View.GONE);
		setInsideDialogBackground(R.drawable.inside_dialog_border);
		checkLayout.setVisibility(View.GONE);
		navigationBar.setVisibility(View.VISIBLE);
		viewPager.setVisibility(View.VISIBLE);
		
		List<Fragment> fragments = new ArrayList<Fragment>();
		fragments.add(SelectCategoriesFragment.newInstance(false));
		fragments.add(DownloadFragment.newInstance());
		
		pagerAdapter = new DialogPagerAdapter(
				getChildFragmentManager(), fragments);
		
		viewPager.setAdapter(pagerAdapter);
		initPageChangeListener();
		// default to select categories page
		viewPager.setCurrentItem(0);
	}

	/**
	 * Update flow: categories (0), update content (1) and download (2); it opens on page 1, so
	 * categories is one step back.
	 */
	private void initUpdatePages() {
		setVisibilityForCloseButton(View.VISIBLE);
		setInsideDialogBackground(R.drawable.inside_dialog_border);
		checkLayout.setVisibility(View.GONE);
		navigationBar.setVisibility(View.VISIBLE);
		viewPager.setVisibility(View.VISIBLE);
		
		List<Fragment> fragments = new ArrayList<Fragment>();
		
		boolean loadAnimationCategory = getArguments().getBoolean(
				"loadAnimationCategory", false);
		fragments.add(SelectCategoriesFragment.newInstance(
				loadAnimationCategory));
		fragments.add(UpdateContentFragment.newInstance(
				loadAnimationCategory));
		fragments.add(DownloadFragment.newInstance());
		
		pagerAdapter = new DialogPagerAdapter(
				getChildFragmentManager(), fragments);
		
		viewPager.setAdapter(pagerAdapter);
		initPageChangeListener();
		// default to update content page
		viewPager.setCurrentItem(1);
	}

	/**
	 * Used while a download is already running. This branch skips getFileList, so the loaders are
	 * stopped here, and with only one page no page-change listener is attached.
	 */
	private void initDownloadProgressPage() {
		setVisibilityForCloseButton(View.VISIBLE);
		setInsideDialogBackground(R.drawable.inside_dialog_border);
		checkLayout.setVisibility(View.GONE);
		navigationBar.setVisibility(View.VISIBLE);
		viewPager.setVisibility(View.VISIBLE);
		
		mask1Animator.cancel();
		mask2Animator.cancel();
		
		List<Fragment> fragments = new ArrayList<Fragment>();
		fragments.add(DownloadFragment.newInstance());
		
		pagerAdapter = new DialogPagerAdapter(
				getChildFragmentManager(), fragments);
		
		viewPager.setAdapter(pagerAdapter);
		// default to download fragment:
		viewPager.setCurrentItem(0, false);
	}
	
	/**
	 * Offline flow: a single retry page. The loaders are stopped here because no file-list result
	 * will follow.
	 */
	private void initNotConnectedPage() {
		setVisibilityForCloseButton(View.VISIBLE);
		setInsideDialogBackground(R.drawable.inside_dialog_border);
		checkLayout.setVisibility(View.GONE);
		navigationBar.setVisibility(View.VISIBLE);
		viewPager.setVisibility(View.VISIBLE);

		mask1Animator.cancel();
		mask2Animator.cancel();

		List<Fragment> fragments = new ArrayList<Fragment>();
		fragments.add(NotConnectedFragment.newInstance());
		
		pagerAdapter = new DialogPagerAdapter(
				getChildFragmentManager(), fragments);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0, false);
	}

	/**
	 * f and lastPage are captured when a drag starts. If the drag ends on a higher index, the page
	 * the user left runs its action, just as with the next button. Example: a drag from 0 to 1
	 * gives lastPage 0 < 1, so page 0's action runs; a drag back from 1 to 0 skips it. f is
	 * cleared after every selection.
	 */
	private void initPageChangeListener() {
		//define the listener
		ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
			
			Fragment f = null;
			int lastPage = 0;
			
			@Override
			public void onPageSelected(int position) {
				Log.d(TAG, "trackState() called.");
				// The header text at selection time is what analytics records as the state name.
				String currentPageTitle = headerText.getText().toString();
				Analytics.trackState(currentPageTitle, Config.getContextData(getActivity()));
				
				Log.d(TAG, "onPageSelected( " + position + " ) called.");
				Log.d(TAG, "lastPage = " + lastPage);
				
				// Page 0 has no back step, so prev is hidden; pages can still override both
				// buttons afterwards through the setters.
				if (position == 0) {
					prevButton.setVisibility(View.GONE);
					nextButton.setVisibility(View.VISIBLE);
				} else {
					prevButton.setVisibility(View.VISIBLE);
					nextButton.setVisibility(View.VISIBLE);
				}	
				if (f != null && lastPage < position) {
					performAction(f);
				}
				f = null;
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				Log.d(TAG, "onPageScrolled() called.");
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				Log.d(TAG, "onPageScrollStateChanged() called.");
				if (state == ViewPager.SCROLL_STATE_DRAGGING) {
					lastPage = viewPager.getCurrentItem();
					f = getCurrentFragment();
				}
			}
		};
		//set the listener
		viewPager.setOnPageChangeListener(onPageChangeListener);
		//call onPageSelected for first page to perform it's properties
		onPageChangeListener.onPageSelected(0);
	}
	
	/**
	 * Moves from the check screen to the pager pages. It returns without effect if it is called
	 * before onCreateView has set the views.
	 */
	public void didFinishGetFileListTasks() {
		
		if (viewPager == null || checkLayout == null) {
			return;
		}
		
		checkLayout.setVisibility(View.INVISIBLE);
		mask1Animator.cancel();
		mask2Animator.cancel();
		navigationBar.setVisibility(View.VISIBLE);
		viewPager.setVisibility(View.VISIBLE);
		
		MainActivity ma = (MainActivity) getActivity();
		if (ma != null) {
			SyncManager sm = ma.getSyncManager();
			// The page set is rebuilt on every call, and the previous adapter is discarded.
			if (sm != null && sm.isInitialSync()) {
				initInitialDownloadPages();
			} else {
				initUpdatePages();
			}
		}
	}
	
	public void setInsideDialogBackground(int drawableResourceId) {
		Log.d(TAG, "setInsideDialogBackground() called; drawable = '" + getString(drawableResourceId) + "'");
		insideLayout.setBackgroundResource(drawableResourceId);
	}
	
	public void setHeaderText(int stringResourceId) {
		Log.d(TAG, "setHeaderText() called; string = '" + getString(stringResourceId) + "'");
		headerText.setText(stringResourceId);
	}
	
	/**
	 * Ties cancelability to the button: when it is GONE or INVISIBLE, the back key can no longer
	 * dismiss the dialog.
	 */
	public void setVisibilityForCloseButton(int visibility) {
		Log.d(TAG, "setVisibilityForCloseButton(); visibility = " + visibility);
		setCancelable(visibility == View.VISIBLE);
		closeButton.setVisibility(visibility);
	}
	
	public void setPrevText(int stringResourceId) {
		Log.d(TAG, "setPrevText() called; string = '" + getString(stringResourceId) + "'");
		prevButton.setText(stringResourceId);
	}
	
	public void setNextText(int stringResourceId) {
		Log.d(TAG, "setNextText() called; string = '" + getString(stringResourceId) + "'");
		nextButton.setText(stringResourceId);
	}
	
	public void setVisibilityForPrevButton(int visibility) {
		prevButton.setVisibility(visibility);
	}
	
	public void setVisibilityForNextButton(int visibility) {
		nextButton.setVisibility(visibility);
	}
	
	/**
	 * Returns null when detached from the activity or when the activity has no sync manager, so
	 * callers must check.
	 */
	public SyncManager getSyncManager() {
		SyncManager sm = null;
		MainActivity ma = (MainActivity) getActivity();
		if (ma != null) {
			sm = ma.getSyncManager();	
		}
		return sm;
	}
	
	/**
	 * Null before any page set exists, or when the current page's fragment is not registered with
	 * the adapter.
	 */
	public Fragment getCurrentFragment() {
		Fragment result = null;
		if (pagerAdapter != null && viewPager != null) {
			result = pagerAdapter.getRegisteredFragment(viewPager.getCurrentItem());
		}
		return result;
	}
	
	public void setSwipeEnabled(boolean enabled) {
		viewPager.setPagingEnabled( enabled );
	}
	
	public void setSwipeLeftEnabled(boolean enabled) {
		viewPager.setPagingLeftEnabled( enabled );
	}
	
	public void setSwipeRightEnabled(boolean enabled) {
		viewPager.setPagingRightEnabled( enabled );
	}

	/**
	 * Stops the loaders so they do not keep running after the window closes, then notifies the
	 * activity if it is still attached.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		mask1Animator.cancel();
		mask2Animator.cancel();
		MainActivity activity = (MainActivity) getActivity();
		if(activity != null) {
			activity.didDismissDialog();
		}
	}
	
	/**
	 * Pager adapter over the caller's fragment list, which it stores by reference; getItem hands
	 * back those same instances instead of creating new ones.
	 */
	public static class DialogPagerAdapter extends SmartFragmentStatePagerAdapter {

		private final List<Fragment> fragments;
		private final FragmentManager fragmentManager;

		public DialogPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			this.fragmentManager = fm;
			this.fragments = fragments;
		}

		@Override
		public int getCount() {
			return this.fragments.size();			
		}

		@Override
		public Fragment getItem(int position) {
			Log.d(TAG, "switching to fragment #" + position);
			return fragments.get(position);
		}
		
		/**
		 * Removes each held fragment from the manager in its own transaction, allowing state loss
		 * if the activity has already saved its state. It then empties the list, so getCount
		 * returns 0.
		 */
		public void clearAll() {
			for (int i = 0; i < fragments.size(); i++) {
				fragmentManager.beginTransaction()
					.remove(fragments.get(i)).commitAllowingStateLoss();
			}
			fragments.clear();
		}
	}
}
