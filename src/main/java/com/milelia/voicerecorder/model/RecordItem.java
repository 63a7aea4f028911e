/*
 * Holds one recording's metadata and orders recordings by a sort field and direction kept in
 * static state that every instance shares. compareTo casts its argument and calls compare, which
 * reads sortField and sortOrder at each call. setSortField and setSortOrder should therefore be
 * called before sorting, and they change the order of every later sort in the process.
 */
package com.milelia.voicerecorder.model;

import android.support.annotation.NonNull;

import java.io.Serializable;

public class RecordItem implements Comparable, Serializable {
	
	private String title;
	private long duration;
	private long size;
	private String path;
	private String extension;
	private long createdAt;
	private long id;
	private boolean favorite = false;
	public boolean checked = false;
	public boolean header = false;
	public boolean selected = false;
	

	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public long getDuration() {
		return duration;
	}
	
	public void setDuration(long duration) {
		this.duration = duration;
	}
	
	public long getSize() {
		return size;
	}
	
	public void setSize(long size) {
		this.size = size;
	}
	
	public String getPath() {
		return path;
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	
	public String getExtension() {
		return extension;
	}
	
	public long getCreatedAt() {
		return createdAt;
	}
	
	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}
	
	public long getId() {
		return id;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public boolean isFavorite() {
		return this.favorite;
	}
	
	public void setFavorite(boolean isFavorite) {
		this.favorite = isFavorite;
	}

	/**
	 * Selects the key: 0 title, 1 size, 2 creation time, 3 extension. Any other value leaves res
	 * at 0, so every pair compares equal.
	 */
	private static int sortField = 0;
	/**
	 * Only ORDER_ASC gives ascending order; any other value, not just ORDER_DESC, gives
	 * descending.
	 */
	private static int sortOrder = 0;

	public static final int ORDER_ASC = 0;
	public static final int ORDER_DESC = 1;

	@Override
	public int compareTo(@NonNull Object o) {
		// An argument that is not a RecordItem throws ClassCastException here.
		return compare((RecordItem) o);
	}

	public int compare(@NonNull RecordItem o) {
		int res = 0;
		switch (sortField) {
			case 0:
				if (sortOrder == ORDER_ASC)  {
					// Titles are compared case-insensitively. A null title on either side throws
					// NullPointerException.
					res = this.title.toLowerCase().compareTo(o.title.toLowerCase());
				} else {
					res = o.title.toLowerCase().compareTo(this.title.toLowerCase());
				}
				break;
			case 1:
				if (sortOrder == ORDER_ASC) {
					// This is an explicit three-way comparison, so no subtraction can overflow.
					// For example, sizes 5 and 9 give -1 ascending and 1 descending.
					res = this.size > o.size ? 1 : this.size < o.size ? -1 : 0;
				} else {
					res = this.size < o.size ? 1 : this.size > o.size ? -1 : 0;
				}
				break;
			case 2:
				if (sortOrder == ORDER_ASC) {
					res = this.createdAt > o.createdAt ? 1 : this.createdAt < o.createdAt ? -1 : 0;
				} else {
					res = this.createdAt < o.createdAt ? 1 : this.createdAt > o.createdAt ? -1 : 0;
				}
				break;
			case 3:
				if (sortOrder == ORDER_ASC) {
					// Unlike the title, the extension is compared case-sensitively, so ".M4A" and
					// ".m4a" differ.
					res = this.extension.compareTo(o.extension);
				} else {
					res = o.extension.compareTo(this.extension);
				}
				break;
		}
		return res;
	}

	public static void setSortField(int sortField) {
		RecordItem.sortField = sortField;
	}

	public static void setSortOrder(int sortOrder) {
		RecordItem.sortOrder = sortOrder;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}
}
