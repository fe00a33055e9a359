/*
 * Seeds the bs_wpcl_behavior_api table with links from behavior codes to api codes. The
 * constructor names the table, declares the key columns and then calls add once per row. add turns
 * its five arguments into a ScriptParams row with org_code fixed to "." and hands it to the
 * inherited Dml.add. Rows are grouped by behavior_code and, inside a group, by behavior_seq, with
 * seq ordering the api codes inside one behavior_seq. The behavior codes used here are the nine
 * that BsWpclBehaviorDml registers.
 */
package com.renvevex.ims.bs.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;

@DbMetaData
public class BsWpclBehaviorApiDml extends Dml {
	
	/**
	 * Every row is created inside this constructor, so each new instance holds the full list in
	 * the order of the calls below.
	 */
	public BsWpclBehaviorApiDml() {
		// Target table for every row built below; the column names written in add must match it.
		super("bs_wpcl_behavior_api");
		
		// A row is identified by behavior_code, behavior_seq, seq and org_code, and api_seq and
		// api_code are not part of that key. Since add always writes org_code as ".", two calls
		// with the same code, behavior_seq and seq would share a key, so each such triple appears
		// only once below.
		setKeyColumns(new String[] {"behavior_code","behavior_seq","seq","org_code"});
		
		// Worked example: this call yields behavior_code mes_behavior_0001, behavior_seq 2, seq 1,
		// api_seq 1, api_code mes_api_0006 and org_code ".". In every group from mes_behavior_0001
		// to mes_behavior_0008, behavior_seq 3 maps to mes_api_0052.
		add("mes_behavior_0001", 2, 1, 1, "mes_api_0006");
		add("mes_behavior_0001", 3, 1, 1, "mes_api_0052");
		add("mes_behavior_0001", 4, 1, 1, "mes_api_0001");
		// A behavior_seq with several rows lists its api codes by seq. The run mes_api_0015, 0011,
		// 0012, 0013, 0014, 0016, 0017 recurs in this order in many of the groups below.
		add("mes_behavior_0001", 5, 1, 1, "mes_api_0010");
		add("mes_behavior_0001", 5, 2, 2, "mes_api_0015");
		add("mes_behavior_0001", 5, 3, 3, "mes_api_0011");
		add("mes_behavior_0001", 5, 4, 4, "mes_api_0012");
		add("mes_behavior_0001", 5, 5, 5, "mes_api_0013");
		add("mes_behavior_0001", 5, 6, 6, "mes_api_0014");
		add("mes_behavior_0001", 5, 7, 7, "mes_api_0016");
		// seq and api_seq can differ. Here seq 8 has api_seq 9 and seq 9 has api_seq 8, so
		// ordering by seq and ordering by api_seq put the last two api codes in opposite order.
		add("mes_behavior_0001", 5, 8, 9, "mes_api_0018");
		add("mes_behavior_0001", 5, 9, 8, "mes_api_0017");
		add("mes_behavior_0001", 6, 1, 1, "mes_api_0058");

		add("mes_behavior_0002", 2, 1, 1, "mes_api_0056");
		add("mes_behavior_0002", 3, 1, 1, "mes_api_0052");
		add("mes_behavior_0002", 4, 1, 1, "mes_api_0001");
		add("mes_behavior_0002", 5, 1, 1, "mes_api_0051");
		// In this behavior_seq, api_seq runs one ahead of seq, from seq 1 with api_seq 2 up to seq
		// 11 with api_seq 12. The last row, seq 12, carries api_seq 1, so sorted by api_seq,
		// mes_api_0054 comes first.
		add("mes_behavior_0002", 6, 1, 2, "mes_api_0019");
		add("mes_behavior_0002", 6, 2, 3, "mes_api_0010");
		add("mes_behavior_0002", 6, 3, 4, "mes_api_0015");
		add("mes_behavior_0002", 6, 4, 5, "mes_api_0011");
		add("mes_behavior_0002", 6, 5, 6, "mes_api_0012");
		add("mes_behavior_0002", 6, 6, 7, "mes_api_0013");
		add("mes_behavior_0002", 6, 7, 8, "mes_api_0014");
		add("mes_behavior_0002", 6, 8, 9, "mes_api_0016");
		add("mes_behavior_0002", 6, 9, 10, "mes_api_0017");
		add("mes_behavior_0002", 6, 10, 11, "mes_api_0020");
		add("mes_behavior_0002", 6, 11, 12, "mes_api_0018");
		add("mes_behavior_0002", 6, 12, 1, "mes_api_0054");
		add("mes_behavior_0002", 7, 1, 1, "mes_api_0058");
		add("mes_behavior_0002", 8, 1, 1, "mes_api_0021");
		
		// mes_behavior_0003 has three multi-row steps, behavior_seq 5, 6 and 7. They share the
		// same middle run of api codes and differ in their first and closing entries.
		add("mes_behavior_0003", 2, 1, 1, "mes_api_0057");
		add("mes_behavior_0003", 3, 1, 1, "mes_api_0052");
		add("mes_behavior_0003", 4, 1, 1, "mes_api_0005");
	
		add("mes_behavior_0003", 5, 1, 1, "mes_api_0010");
		add("mes_behavior_0003", 5, 2, 2, "mes_api_0015");
		add("mes_behavior_0003", 5, 3, 3, "mes_api_0011");
		add("mes_behavior_0003", 5, 4, 4, "mes_api_0012");
		add("mes_behavior_0003", 5, 5, 5, "mes_api_0013");
		add("mes_behavior_0003", 5, 6, 6, "mes_api_0014");
		add("mes_behavior_0003", 5, 7, 7, "mes_api_0016");
		add("mes_behavior_0003", 5, 8, 8, "mes_api_0017");
		
		add("mes_behavior_0003", 6, 1, 1, "mes_api_0032");
		add("mes_behavior_0003", 6, 2, 2, "mes_api_0015");
		add("mes_behavior_0003", 6, 3, 3, "mes_api_0011");
		add("mes_behavior_0003", 6, 4, 4, "mes_api_0012");
		add("mes_behavior_0003", 6, 5, 5, "mes_api_0013");
		add("mes_behavior_0003", 6, 6, 6, "mes_api_0014");
		add("mes_behavior_0003", 6, 7, 7, "mes_api_0016");
		add("mes_behavior_0003", 6, 8, 8, "mes_api_0017");
		add("mes_behavior_0003", 6, 9, 9, "mes_api_0018");
		add("mes_behavior_0003", 6, 10, 10, "mes_api_0048");
		
		add("mes_behavior_0003", 7, 1, 1, "mes_api_0030");
		add("mes_behavior_0003", 7, 2, 2, "mes_api_0015");
		add("mes_behavior_0003", 7, 3, 3, "mes_api_0011");
		add("mes_behavior_0003", 7, 4, 4, "mes_api_0012");
		add("mes_behavior_0003", 7, 5, 5, "mes_api_0013");
		add("mes_behavior_0003", 7, 6, 6, "mes_api_0014");
		add("mes_behavior_0003", 7, 7, 7, "mes_api_0016");
		add("mes_behavior_0003", 7, 8, 8, "mes_api_0017");
		add("mes_behavior_0003", 7, 9, 9, "mes_api_0031");
		add("mes_behavior_0003", 7, 10, 10, "mes_api_0018");
		
		add("mes_behavior_0003", 8, 1, 1, "mes_api_0058");
		
		// mes_behavior_0004 follows the same layout as mes_behavior_0003, with other leading and
		// trailing api codes in behavior_seq 6 and 7.
		add("mes_behavior_0004", 2, 1, 1, "mes_api_0007");
		add("mes_behavior_0004", 3, 1, 1, "mes_api_0052");
		add("mes_behavior_0004", 4, 1, 1, "mes_api_0002");
		
		add("mes_behavior_0004", 5, 1, 1, "mes_api_0010");
		add("mes_behavior_0004", 5, 2, 2, "mes_api_0015");
		add("mes_behavior_0004", 5, 3, 3, "mes_api_0011");
		add("mes_behavior_0004", 5, 4, 4, "mes_api_0012");
		add("mes_behavior_0004", 5, 5, 5, "mes_api_0013");
		add("mes_behavior_0004", 5, 6, 6, "mes_api_0014");
		add("mes_behavior_0004", 5, 7, 7, "mes_api_0016");
		add("mes_behavior_0004", 5, 8, 8, "mes_api_0017");
		
		add("mes_behavior_0004", 6, 1, 1, "mes_api_0024");
		add("mes_behavior_0004", 6, 2, 2, "mes_api_0015");
		add("mes_behavior_0004", 6, 3, 3, "mes_api_0011");
		add("mes_behavior_0004", 6, 4, 4, "mes_api_0012");
		add("mes_behavior_0004", 6, 5, 5, "mes_api_0013");
		add("mes_behavior_0004", 6, 6, 6, "mes_api_0014");
		add("mes_behavior_0004", 6, 7, 7, "mes_api_0016");
		add("mes_behavior_0004", 6, 8, 8, "mes_api_0017");
		add("mes_behavior_0004", 6, 9, 9, "mes_api_0018");
		add("mes_behavior_0004", 6, 10, 10, "mes_api_0047");
		
		add("mes_behavior_0004", 7, 1, 1, "mes_api_0022");
		add("mes_behavior_0004", 7, 2, 2, "mes_api_0015");
		add("mes_behavior_0004", 7, 3, 3, "mes_api_0011");
		add("mes_behavior_0004", 7, 4, 4, "mes_api_0012");
		add("mes_behavior_0004", 7, 5, 5, "mes_api_0013");
		add("mes_behavior_0004", 7, 6, 6, "mes_api_0014");
		add("mes_behavior_0004", 7, 7, 7, "mes_api_0016");
		add("mes_behavior_0004", 7, 8, 8, "mes_api_0017");
		add("mes_behavior_0004", 7, 9, 9, "mes_api_0023");
		add("mes_behavior_0004", 7, 10, 10, "mes_api_0018");
		
		add("mes_behavior_0004", 8, 1, 1, "mes_api_0058");

		// The behavior_seq values of mes_behavior_0005 go 2, 3, 4, 5 and then 7 through 12. The
		// key only needs each (behavior_seq, seq) pair to be distinct within the code.
		add("mes_behavior_0005", 2, 1, 1, "mes_api_0008");
		add("mes_behavior_0005", 3, 1, 1, "mes_api_0052");
		add("mes_behavior_0005", 4, 1, 1, "mes_api_0003");
		add("mes_behavior_0005", 5, 1, 1, "mes_api_0010");
		add("mes_behavior_0005", 5, 2, 2, "mes_api_0015");
		add("mes_behavior_0005", 5, 3, 3, "mes_api_0011");
		add("mes_behavior_0005", 5, 4, 4, "mes_api_0012");
		add("mes_behavior_0005", 5, 5, 5, "mes_api_0013");
		add("mes_behavior_0005", 5, 6, 6, "mes_api_0014");
		add("mes_behavior_0005", 5, 7, 7, "mes_api_0016");
		add("mes_behavior_0005", 5, 8, 8, "mes_api_0017");
		add("mes_behavior_0005", 5, 9, 9, "mes_api_0036");
		
		// Steps 7 and 8 both place mes_api_0041 at seq 2 and close with mes_api_0042. They differ
		// only in the api code at seq 1.
		add("mes_behavior_0005", 7, 1, 1, "mes_api_0038");
		add("mes_behavior_0005", 7, 2, 2, "mes_api_0041");
		add("mes_behavior_0005", 7, 3, 3, "mes_api_0011");
		add("mes_behavior_0005", 7, 4, 4, "mes_api_0012");
		add("mes_behavior_0005", 7, 5, 5, "mes_api_0013");
		add("mes_behavior_0005", 7, 6, 6, "mes_api_0014");
		add("mes_behavior_0005", 7, 7, 7, "mes_api_0016");
		add("mes_behavior_0005", 7, 8, 8, "mes_api_0017");
		add("mes_behavior_0005", 7, 9, 9, "mes_api_0042");
		
		add("mes_behavior_0005", 8, 1, 1, "mes_api_0037");
		add("mes_behavior_0005", 8, 2, 2, "mes_api_0041");
		add("mes_behavior_0005", 8, 3, 3, "mes_api_0011");
		add("mes_behavior_0005", 8, 4, 4, "mes_api_0012");
		add("mes_behavior_0005", 8, 5, 5, "mes_api_0013");
		add("mes_behavior_0005", 8, 6, 6, "mes_api_0014");
		add("mes_behavior_0005", 8, 7, 7, "mes_api_0016");
		add("mes_behavior_0005", 8, 8, 8, "mes_api_0017");
		add("mes_behavior_0005", 8, 9, 9, "mes_api_0042");

		// From behavior_seq 9 on, the shared run starts at mes_api_0011 right after the step's own
		// first api code, and each step still ends with mes_api_0042.
		add("mes_behavior_0005", 9, 1, 1, "mes_api_0039");
		add("mes_behavior_0005", 9, 2, 2, "mes_api_0011");
		add("mes_behavior_0005", 9, 3, 3, "mes_api_0012");
		add("mes_behavior_0005", 9, 4, 4, "mes_api_0013");
		add("mes_behavior_0005", 9, 5, 5, "mes_api_0014");
		add("mes_behavior_0005", 9, 6, 6, "mes_api_0016");
		add("mes_behavior_0005", 9, 7, 7, "mes_api_0017");
		add("mes_behavior_0005", 9, 8, 8, "mes_api_0042");
		
		add("mes_behavior_0005", 10, 1, 1, "mes_api_0040");
		add("mes_behavior_0005", 10, 2, 2, "mes_api_0011");
		add("mes_behavior_0005", 10, 3, 3, "mes_api_0012");
		add("mes_behavior_0005", 10, 4, 4, "mes_api_0013");
		add("mes_behavior_0005", 10, 5, 5, "mes_api_0014");
		add("mes_behavior_0005", 10, 6, 6, "mes_api_0016");
		add("mes_behavior_0005", 10, 7, 7, "mes_api_0017");
		add("mes_behavior_0005", 10, 8, 8, "mes_api_0042");

		add("mes_behavior_0005", 11, 1, 1, "mes_api_0053");
	
		// Here seq starts at 2 and api_seq is always seq minus one, so seq 9 gives api_seq 8. No
		// row uses seq 1 for behavior_seq 12.
		add("mes_behavior_0005", 12, 2, 1, "mes_api_0041");
		add("mes_behavior_0005", 12, 3, 2, "mes_api_0011");
		add("mes_behavior_0005", 12, 4, 3, "mes_api_0012");
		add("mes_behavior_0005", 12, 5, 4, "mes_api_0013");
		add("mes_behavior_0005", 12, 6, 5, "mes_api_0014");
		add("mes_behavior_0005", 12, 7, 6, "mes_api_0016");
		add("mes_behavior_0005", 12, 8, 7, "mes_api_0017");
		add("mes_behavior_0005", 12, 9, 8, "mes_api_0042");
		
		// mes_behavior_0006 and mes_behavior_0007 share their first three steps: mes_api_0009,
		// mes_api_0052 and mes_api_0004 at behavior_seq 2, 3 and 4.
		add("mes_behavior_0006", 2, 1, 1, "mes_api_0009");
		add("mes_behavior_0006", 3, 1, 1, "mes_api_0052");
		add("mes_behavior_0006", 4, 1, 1, "mes_api_0004");
		
		// This step is the longest of mes_behavior_0006, with eleven seq values. mes_api_0034 and
		// mes_api_0033 surround mes_api_0010 ahead of the shared run.
		add("mes_behavior_0006", 5, 1, 1, "mes_api_0034");
		add("mes_behavior_0006", 5, 2, 2, "mes_api_0010");
		add("mes_behavior_0006", 5, 3, 3, "mes_api_0033");
		add("mes_behavior_0006", 5, 4, 4, "mes_api_0015");
		add("mes_behavior_0006", 5, 5, 5, "mes_api_0011");
		add("mes_behavior_0006", 5, 6, 6, "mes_api_0012");
		add("mes_behavior_0006", 5, 7, 7, "mes_api_0013");
		add("mes_behavior_0006", 5, 8, 8, "mes_api_0014");
		add("mes_behavior_0006", 5, 9, 9, "mes_api_0016");
		add("mes_behavior_0006", 5, 10, 10, "mes_api_0017");
		add("mes_behavior_0006", 5, 11, 11, "mes_api_0018");
		
		add("mes_behavior_0006", 6, 1, 1, "mes_api_0058");
		
		add("mes_behavior_0007", 2, 1, 1, "mes_api_0009");
		add("mes_behavior_0007", 3, 1, 1, "mes_api_0052");
		add("mes_behavior_0007", 4, 1, 1, "mes_api_0004");

		add("mes_behavior_0007", 5, 1, 1, "mes_api_0051");

		add("mes_behavior_0007", 6, 1, 2, "mes_api_0035");
		add("mes_behavior_0007", 6, 2, 3, "mes_api_0010");
		add("mes_behavior_0007", 6, 3, 4, "mes_api_0015");
		add("mes_behavior_0007", 6, 4, 5, "mes_api_0011");
		add("mes_behavior_0007", 6, 5, 6, "mes_api_0012");
		add("mes_behavior_0007", 6, 6, 7, "mes_api_0013");
		add("mes_behavior_0007", 6, 7, 8, "mes_api_0014");
		add("mes_behavior_0007", 6, 8, 9, "mes_api_0016");
		add("mes_behavior_0007", 6, 9, 10, "mes_api_0017");
		add("mes_behavior_0007", 6, 10, 11, "mes_api_0018");
		// As in mes_behavior_0002, the earlier rows run api_seq one ahead of seq, and the final
		// seq, 11, carries api_seq 1.
		add("mes_behavior_0007", 6, 11, 1, "mes_api_0054");

		add("mes_behavior_0007", 7, 1, 1, "mes_api_0021");

		add("mes_behavior_0008", 2, 1, 1, "mes_api_0007");
		add("mes_behavior_0008", 3, 1, 1, "mes_api_0052");
		add("mes_behavior_0008", 4, 1, 1, "mes_api_0002");

		// seq 1 and seq 2 swap their api_seq values, 2 and 1. Sorted by api_seq, mes_api_0028
		// therefore precedes mes_api_0010.
		add("mes_behavior_0008", 5, 1, 2, "mes_api_0010");
		add("mes_behavior_0008", 5, 2, 1, "mes_api_0028");
		add("mes_behavior_0008", 5, 3, 3, "mes_api_0015");
		add("mes_behavior_0008", 5, 4, 4, "mes_api_0011");
		add("mes_behavior_0008", 5, 5, 5, "mes_api_0012");
		add("mes_behavior_0008", 5, 6, 6, "mes_api_0013");
		add("mes_behavior_0008", 5, 7, 7, "mes_api_0014");
		add("mes_behavior_0008", 5, 8, 8, "mes_api_0016");
		add("mes_behavior_0008", 5, 9, 9, "mes_api_0017");
		add("mes_behavior_0008", 5, 10, 10, "mes_api_0025");
		
		add("mes_behavior_0008", 6, 1, 1, "mes_api_0026");
		add("mes_behavior_0008", 6, 2, 2, "mes_api_0015");
		add("mes_behavior_0008", 6, 3, 3, "mes_api_0011");
		add("mes_behavior_0008", 6, 4, 4, "mes_api_0012");
		add("mes_behavior_0008", 6, 5, 5, "mes_api_0013");
		add("mes_behavior_0008", 6, 6, 6, "mes_api_0014");
		add("mes_behavior_0008", 6, 7, 7, "mes_api_0016");
		add("mes_behavior_0008", 6, 8, 8, "mes_api_0017");
		add("mes_behavior_0008", 6, 9, 9, "mes_api_0047");

		// Unlike the neighbouring steps, behavior_seq 7 starts directly with mes_api_0015 at seq 1
		// and closes with mes_api_0055.
		add("mes_behavior_0008", 7, 1, 1, "mes_api_0015");
		add("mes_behavior_0008", 7, 2, 2, "mes_api_0011");
		add("mes_behavior_0008", 7, 3, 3, "mes_api_0012");
		add("mes_behavior_0008", 7, 4, 4, "mes_api_0013");
		add("mes_behavior_0008", 7, 5, 5, "mes_api_0014");
		add("mes_behavior_0008", 7, 6, 6, "mes_api_0016");
		add("mes_behavior_0008", 7, 7, 7, "mes_api_0017");
		add("mes_behavior_0008", 7, 8, 8, "mes_api_0055");
		
		add("mes_behavior_0008", 8, 1, 1, "mes_api_0029");
		add("mes_behavior_0008", 8, 2, 2, "mes_api_0015");
		add("mes_behavior_0008", 8, 3, 3, "mes_api_0011");
		add("mes_behavior_0008", 8, 4, 4, "mes_api_0012");
		add("mes_behavior_0008", 8, 5, 5, "mes_api_0013");
		add("mes_behavior_0008", 8, 6, 6, "mes_api_0014");
		add("mes_behavior_0008", 8, 7, 7, "mes_api_0016");
		add("mes_behavior_0008", 8, 8, 8, "mes_api_0017");
		add("mes_behavior_0008", 8, 9, 9, "mes_api_0018");

		add("mes_behavior_0008", 9, 1, 1, "mes_api_0027");
		add("mes_behavior_0008", 9, 2, 2, "mes_api_0015");
		add("mes_behavior_0008", 9, 3, 3, "mes_api_0011");
		add("mes_behavior_0008", 9, 4, 4, "mes_api_0012");
		add("mes_behavior_0008", 9, 5, 5, "mes_api_0013");
		add("mes_behavior_0008", 9, 6, 6, "mes_api_0014");
		add("mes_behavior_0008", 9, 7, 7, "mes_api_0016");
		add("mes_behavior_0008", 9, 8, 8, "mes_api_0017");
		
		add("mes_behavior_0008", 10, 1, 1, "mes_api_0058");
		
		// mes_behavior_0009 is the shortest group: one row at behavior_seq 2 and three at
		// behavior_seq 3. None of its rows uses mes_api_0052.
		add("mes_behavior_0009", 2, 1, 1, "mes_api_0043");
		
		add("mes_behavior_0009", 3, 1, 1, "mes_api_0010");
		add("mes_behavior_0009", 3, 2, 2, "mes_api_0044");
		add("mes_behavior_0009", 3, 3, 3, "mes_api_0045");
	}
	
	/**
	 * Builds one row from the behavior code, its behavior_seq, the seq inside that step, the
	 * api_seq and the api code. It passes the row to Dml.add and returns what that call returns.
	 * Values are stored as given, and nothing here checks ranges, nulls or repeated keys.
	 */
	public ScriptParams add(String behaviorCode, long behaviorSeq, long seq, long apiSeq, String apiCode) {
		// The row is built as ScriptType.INSERT_OR_UPDATE. Of the six columns set below, only
		// api_seq and api_code lie outside the key columns declared in the constructor.
		ScriptParams dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		// The same "." is written for every row, so org_code never separates two rows that
		// otherwise share a key.
		dataRow.setString("org_code", "."); // 机构号
		dataRow.setString("behavior_code", behaviorCode);
		dataRow.setLong("behavior_seq", behaviorSeq);
		dataRow.setLong("seq", seq);
		dataRow.setLong("api_seq", apiSeq);
		dataRow.setString("api_code", apiCode);
		return super.add(dataRow);
	}

}
