package com.misalia.enterprise.merck.virtuallab.sync;

import java.util.Date;

/**
 * A content file, on the server or on the device; its name is its path inside the content directory.
 */
public class FileItem {
	
	private String name;
	private long size;
	private Date date;
	private String category;
	
	public String getName() {
		return this.name;
	}
	
	public void setName(final String name) {
		this.name = name;
	}
	
	public long getSize() {
		return this.size;
	}
	
	public void setSize(final long size) {
		this.size = size;
	}
	
	public Date getDate() {
		return this.date;
	}
	
	public void setDate(final Date date) {
		this.date = date;
	}
	
	public String getCategory() {
		return this.category;
	}
	
	public void setCategory(final String category) {
		this.category = category;
	}
}
