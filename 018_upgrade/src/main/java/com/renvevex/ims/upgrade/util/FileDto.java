/*
 * Holds one file entry of an upgrade package manifest as plain fields with getters and setters; a
 * new entry starts with an empty name, file type, size 0 and no last update.
 */
package com.renvevex.ims.upgrade.util;

import java.util.Date;

/**
 * One file entry of the package manifest: name (relative, "/" separated), size, type and last update.
 */
public class FileDto {

  private String name;
  private long size;
  private String type;
  private Date lastUpdate;

  {
    // Defaults set on every construction, so name and type are never null on a new entry.
    name = Constants.EMPTY_STR;
    type = Constants.FILETYPE_FILE;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public long getSize() {
    return size;
  }

  public void setSize(long size) {
    this.size = size;
  }

  public String getType() {
    return type;
  }

  public Date getLastUpdate() {
    return lastUpdate;
  }

  public void setLastUpdate(Date lastUpdate) {
    this.lastUpdate = lastUpdate;
  }
}
