package com.misalia.enterprise.merck.virtuallab.sync;

import java.util.Date;

/**
 * What the file list says of the content, and the count and size of what is to be downloaded.
 */
public class DownloadMetadata {
	
	private Date created;
	private String version;
	private int totalCount;
	private long totalSize;
	
	public Date getCreated() {
		return this.created;
	}
	
	public void setCreated(final Date created) {
		this.created = created;
	}
	
	public void setVersion(final String version) {
		this.version = version;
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
