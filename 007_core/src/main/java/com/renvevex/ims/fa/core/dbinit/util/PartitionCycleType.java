/*
 * Partition cycle lengths, year or month, each with a display description.
 */
package com.renvevex.ims.fa.core.dbinit.util;

public enum PartitionCycleType {

   YEAR("Year"),
   MONTH("Month");

   private final String desc;

   PartitionCycleType(final String desc) {
      this.desc = desc;
   }

   public String getDesc() {
      return desc;
   }
}
