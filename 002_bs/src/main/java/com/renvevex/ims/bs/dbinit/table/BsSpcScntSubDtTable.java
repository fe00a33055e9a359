/*
 * Declares bs_spc_scnt_sub_dt, which breaks one scnt_code and seq entry down by ng_item_code with
 * an ng_qty for each item. Its key extends the key of bs_spc_scnt_sub with ng_item_code. The
 * constructor sets name, label and system code "bs", adds six columns, then the key.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * SPC-计数型样本子组检验明细表
 * 
 *
 */
@DbMetaData
public class BsSpcScntSubDtTable extends Table {

	public BsSpcScntSubDtTable() {
		super("bs_spc_scnt_sub_dt", "计数型样本子组检验明细表");
		this.setSystemCode("bs");
		this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("scnt_code", BsColumnDescDef.SCNT_CODE, false));
		this.addColumn(new Column("seq", BsColumnDescDef.SEQ, false));
		this.addColumn(new Column("ng_item_code", BsColumnDescDef.NG_ITEM_CODE, false));
		this.addColumn(new Column("ng_qty", BsColumnDescDef.NG_QTY, false));
		this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

		// With scnt_code "S1" and seq 1, rows for items "N1" and "N2" may coexist, but a second
		// "N1" row for that seq and org_code is rejected.
		this.addIndex(new Index("pk_bs_spc_scnt_sub_dt", IndexType.PRIMARY_KEY, new String[] { "scnt_code", "seq",
				"ng_item_code", "org_code" }));
	}
}
