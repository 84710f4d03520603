/*
 * Holds one content category as a mutable bean: each setter stores its argument as is and each
 * getter returns it, with no validation or derived values. Strings start null, numbers zero and
 * flags false.
 */
package com.misalia.enterprise.merck.virtuallab.sync;

/**
 * A content category of the file list: its files are downloaded together.
 */
public class CategoryItem {
	
	private String name;
	private String title;
	/**
	 * Zero until set; nothing here keeps it unique or in range.
	 */
	private int index;
	private boolean defaultSelected;
	private boolean mandatory;
	private int totalCount;
	/**
	 * A long, so totals above Integer.MAX_VALUE still fit, unlike the int file count.
	 */
	private long totalSize;
	
	public String getName() {
		return this.name;
	}
	
	public void setName(final String name) {
		this.name = name;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public void setTitle(final String title) {
		this.title = title;
	}
	
	public int getIndex() {
		return this.index;
	}
	
	public void setIndex(final int index) {
		this.index = index;
	}
	
	public void setDefaultSelected(final boolean defaultSelected) {
		this.defaultSelected = defaultSelected;
	}
	
	public boolean isMandatory() {
		return this.mandatory;
	}
	
	public void setMandatory(final boolean mandatory) {
		this.mandatory = mandatory;
	}
	
	public int getTotalCount() {
		return this.totalCount;
	}
	
	public void setTotalCount(final int totalCount) {
		this.totalCount = totalCount;
	}
	
	public long getTotalSize() {
		return this.totalSize;
	}
	
	public void setTotalSize(final long totalSize) {
		this.totalSize = totalSize;
	}
}
