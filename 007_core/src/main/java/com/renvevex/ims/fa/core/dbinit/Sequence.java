/*
 * Describes a named database sequence whose cache size reads back as 1 whenever the stored value
 * is zero or negative.
 */
package com.renvevex.ims.fa.core.dbinit;

import com.renvevex.ims.fa.core.dbinit.util.BaseDbMetaDataObject;

public class Sequence extends BaseDbMetaDataObject {
  
  private int cacheSize = 1;

  public Sequence(String name, String desc) {
    super(name, desc);
  }

  public int getCacheSize() {
    return cacheSize > 0 ? cacheSize : 1;
  }

  public void setCacheSize(int cacheSize) {
    this.cacheSize = cacheSize;
  }
}
