/*
 * Declares the bs_wpcl_step_api table for the "bs" system. It holds api_seq and api_code entries
 * listed under a step_code, each with an optional remark.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * DESC: 步骤API明细表<br/>
 */
@DbMetaData
public class BsWpclStepApiTable extends Table {
	public BsWpclStepApiTable() {
		super("bs_wpcl_step_api", "步骤API明细表");
		setSystemCode("bs");

		this.addColumn(new Column("step_code", BsColumnDescDef.STEP_CODE, false));
		this.addColumn(new Column("seq", BsColumnDescDef.SEQ, false));
		this.addColumn(new Column("api_seq", BsColumnDescDef.API_SEQ, false));
		this.addColumn(new Column("api_code", BsColumnDescDef.API_CODE, false));
		this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

		// One step_code can own many rows as long as each seq differs: seq 1 and seq 2 under one
		// step give two rows, but a second seq 1 would break the key.
		this.addIndex(new Index("pk_bs_wpcl_step_api", IndexType.PRIMARY_KEY, new String[]{"step_code", "seq"}));

	}
}
