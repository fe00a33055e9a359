/*
 * Plain mutable holder for one file entry, filled through setters. type starts as FILE, so any
 * entry that is never given a type counts as a file.
 */
package com.renvevex.ims.fa.core.cluster.util;

import java.util.Date;

/**
 * 文件信息: 名称, 大小, 类型(缺省为文件)与最后修改时间. 用于节点日志列表与升级包的文件清单.
 */
public class FileDto {

	private String name;
	private long size;
	private FileType type = FileType.FILE;
	/**
	 * Holds the caller's Date object itself, so changing that Date later also changes this entry.
	 */
	private Date lastUpdate;

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public long getSize() {
		return size;
	}

	public void setSize(final long size) {
		this.size = size;
	}

	public FileType getType() {
		return type;
	}

	public void setType(final FileType type) {
		this.type = type;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(final Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}
}
