/*
 * Seeds the qc_spl_sch_co table with fifteen fixed rows. Each row maps an inclusive lot-size
 * range, from bat_b to bat_e, to one letter in each of genl1 to genl3 and spcl1 to spcl4. The
 * constructor names the table and its key column, then calls add once per row. add builds each row
 * as an INSERT_OR_UPDATE script entry and passes it to the inherited add(ScriptParams).
 */
package com.renvevex.ims.qc.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;

/**
 * 该表描述：抽样方案表
 * */
@DbMetaData
public class QcSplSchCoDml extends Dml {
	
	public QcSplSchCoDml() {
		super("qc_spl_sch_co");
		// spl_sch_co_code is the key, and each row sets it from add's first argument, so the codes
		// 1 to 15 must stay distinct.
		setKeyColumns(new String[] { "spl_sch_co_code" });
		// The ranges are contiguous: each bat_e plus one is the next bat_b, starting at 2, so a
		// lot of 1 matches no row. For example, a lot of 100 falls in row 6 (91 to 150), whose
		// genl2 letter is F.
		add(1, 2L, 8L, "A", "A", "B", "A", "A", "A", "A");
		add(2, 9L, 15L, "A", "B", "C", "A", "A", "A", "A");
		add(3, 16L, 25L, "B", "C", "D", "A", "A", "B", "B");
		add(4, 26L, 50L, "C", "D", "E", "A", "B", "B", "C");
		add(5, 51L, 90L, "C", "E", "F", "B", "B", "C", "C");
		add(6, 91L, 150L, "D", "F", "G", "B", "B", "C", "D");
		add(7, 151L, 280L, "E", "G", "H", "B", "C", "D", "E");
		add(8, 281L, 500L, "F", "H", "J", "B", "C", "D", "E");
		add(9, 501L, 1200L, "G", "J", "K", "C", "C", "E", "F");
		add(10, 1201L, 3200L, "H", "K", "L", "C", "D", "E", "G");
		add(11, 3201L, 10000L, "J", "L", "M", "C", "D", "F", "G");
		add(12, 10001L, 35000L, "K", "M", "N", "C", "D", "F", "H");
		add(13, 35001L, 150000L, "L", "N", "P", "D", "E", "G", "J");
		add(14, 150001L, 500000L, "M", "P", "Q", "D", "E", "G", "J");
		// The last upper bound, 9999999999, is larger than the int range, so the bounds are passed
		// as Long.
		add(15, 500001L, 9999999999L, "N", "Q", "R", "D", "E", "H", "K");
	}
    /**
     * Returns the built row as well as registering it, and hands each argument to its setter as
     * given.
     */
    public ScriptParams add(Integer splSchCoCode, Long batB, Long batE, String genl1, String genl2, String genl3, String spcl1, String spcl2, String spcl3, String spcl4) {
		ScriptParams dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setInt("spl_sch_co_code", splSchCoCode);
		dataRow.setLong("bat_b", batB);
		dataRow.setLong("bat_e", batE);
		dataRow.setString("genl1", genl1);
		dataRow.setString("genl2", genl2);
		dataRow.setString("genl3", genl3);
		dataRow.setString("spcl1", spcl1);
		dataRow.setString("spcl2", spcl2);
		dataRow.setString("spcl3", spcl3);
		dataRow.setString("spcl4", spcl4);
		add(dataRow);
		return dataRow;
    }
}
