/*
 * Feeds download progress rows to a list view from its own item list rather than the
 * ArrayAdapter's internal storage; getCount and getView both read that list. add merges entries by
 * name, appending new names and updating progress or the error flag of existing ones, while addAll
 * replaces the list outright.
 */
package com.misalia.enterprise.merck.virtuallab.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.misalia.enterprise.merck.virtuallab.DownloadListItem;
import com.misalia.enterprise.merck.virtuallab.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DownloadListItemAdapter extends ArrayAdapter<DownloadListItem> {

	private final Activity context;
	/**
	 * Backing list for getCount and getView, kept by add and addAll.
	 */
	private List<DownloadListItem> listItems; 

	public DownloadListItemAdapter(Activity context, int resource) {
		super(context, resource);

		this.context = context;
		this.listItems = new ArrayList<DownloadListItem>();
	}

	/**
	 * Cached as the row tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		public TextView name;
		public TextView failedTxt;
		public ProgressBar percentage;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
		
		// Inflates only when no recycled row is offered, storing the holder as its tag so the cast
		// below works for every row.
		if (rowView == null) {
			
			/* Inflate the download list item layout */
			rowView = context.getLayoutInflater().inflate(R.layout.download_list_item, null);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.name = (TextView) rowView.findViewById(R.id.name);
			viewHolder.failedTxt = (TextView) rowView.findViewById(R.id.failed_txt);
			viewHolder.percentage = (ProgressBar) rowView.findViewById(R.id.percentage);
			rowView.setTag(viewHolder);
		}

		ViewHolder holder = (ViewHolder) rowView.getTag();

		/* Get list item from the listItems ArrayList */
		DownloadListItem item = listItems.get(position);
        
        String name = item.getShortName();
        int percentage = item.getPercentage();
        boolean hasError = item.hasError();
        
        holder.name.setText(name);
    	// Both branches set every field, since a recycled row may still show the previous item's
    	// error or progress.
    	if (hasError) {
    		/* Set progress bar to 0 percent */
    		holder.percentage.setProgress(0);
    		holder.failedTxt.setVisibility(View.VISIBLE);
    	} else {
    		holder.failedTxt.setVisibility(View.GONE);
    		holder.percentage.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_bar));
    		holder.percentage.setProgress(percentage);
    	}
        
        return rowView;
	}
	
	@Override
	public void add(DownloadListItem item) {				
		// Merges by name: if an item named "a" is listed at 40 and an item "a" with 75 arrives,
		// the existing entry becomes 75 and no row is added; one arriving with 0 marks the entry
		// as failed instead.
		int pos = getItemPos(item);
		if (pos == -1) {
			this.listItems.add(item);
		} else {
			if (item.getPercentage() > 0) {
				this.listItems.get(pos).setPercentage(item.getPercentage());	
			} else {
				this.listItems.get(pos).setError(true);	
			}
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {	
		return listItems.size();
	}
    
	private int getItemPos(DownloadListItem downloadListItem) {
		
		int result = -1;
		// Scans from the end, so with duplicate names the last match wins; returns -1 when absent.
		for (int i = this.listItems.size() - 1; i >= 0; i--) {
			DownloadListItem item = this.listItems.get(i);
			if (item.getName().equals(downloadListItem.getName())) {
				result = i;
				break;
			}
		}
		return result;
	}
	
	@Override
	public void addAll(Collection<? extends DownloadListItem> listItems) {
		super.addAll(listItems);
		// The passed collection becomes the backing list, so later add calls change it in place;
		// it must be a List or the cast throws a ClassCastException.
		this.listItems = (List<DownloadListItem>) listItems;
		notifyDataSetChanged();
	}
	
}
