/*
 * Seeds table bs_clt_dt with the detail lines of collection MES_SIMPLE_LOAD_MTRL, whose header row
 * is defined in BsCltHdDml. Rows are matched on clt_code plus seq, so each line needs a seq unique
 * within its code. The three rows set seq and clt_ord to 1, 2 and 3, reusing one dataRow variable
 * that is reassigned before each add.
 */
package com.renvevex.ims.bs.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.DbMetaContext;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;

/**
 * 集合条码定义明细。
 */
@DbMetaData(priority = 1)
public class BsCltDtDml extends Dml {

	public BsCltDtDml(final DbMetaContext dbMetaContext) {
		super("bs_clt_dt", dbMetaContext);

		// 设置主键（用于比较数据是否存在/有变更）。
		setKeyColumns("clt_code", "seq");

		ScriptParams dataRow = null;
		
		// 通用类简易料号防错
		dataRow = new ScriptParams(ScriptType.INSERT);
		dataRow.setString("clt_code", "MES_SIMPLE_LOAD_MTRL");
		dataRow.setLong("seq", 1L); 
		dataRow.setLong("clt_ord", 1L); 
		dataRow.setString("clt_column_code", "wp_code");
		dataRow.setInt("clt_method", 1);
		dataRow.setString("is_required", "y");
		dataRow.setString("is_continue", "n");
		this.add(dataRow);
		
		dataRow = new ScriptParams(ScriptType.INSERT);
		dataRow.setString("clt_code", "MES_SIMPLE_LOAD_MTRL");
		dataRow.setLong("seq", 2L); 
		dataRow.setLong("clt_ord", 2L); 
		// wu_code is the only one of the three columns marked is_required = n.
		dataRow.setString("clt_column_code", "wu_code");
		dataRow.setInt("clt_method", 1);
		dataRow.setString("is_required", "n");
		dataRow.setString("is_continue", "n");
		this.add(dataRow);
		
		dataRow = new ScriptParams(ScriptType.INSERT);
		dataRow.setString("clt_code", "MES_SIMPLE_LOAD_MTRL");
		dataRow.setLong("seq", 3L); 
		dataRow.setLong("clt_ord", 3L); 
		// clt_ord 3 here equals last_clt_ord 3 in the BsCltHdDml header row for the same code.
		dataRow.setString("clt_column_code", "lpn");
		dataRow.setInt("clt_method", 1);
		dataRow.setString("is_required", "y");
		dataRow.setString("is_continue", "n");
		this.add(dataRow);
	}
	
}
