/*
 * Declares bs_spc_scnt_sub, one row per seq under a scnt_code and org_code, holding sub_ck_qty,
 * sub_ng_qty and sub_ng_rate. The constructor sets name, label and system code "bs", adds seven
 * columns, then the three-part key.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * SPC-计数型样本子组信息表
 * 
 *
 */
@DbMetaData
public class BsSpcScntSubTable extends Table {

	public BsSpcScntSubTable() {
		super("bs_spc_scnt_sub", "计数型样本子组信息表");
		this.setSystemCode("bs");
		this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("scnt_code", BsColumnDescDef.SCNT_CODE, false));
		this.addColumn(new Column("seq", BsColumnDescDef.SEQ, false));
		// The three quantity and rate columns use the false-flagged Column form but, unlike the
		// status columns in other tables, set no default value.
		this.addColumn(new Column("sub_ck_qty", BsColumnDescDef.SUB_CK_QTY, false));
		this.addColumn(new Column("sub_ng_qty", BsColumnDescDef.SUB_NG_QTY, false));
		this.addColumn(new Column("sub_ng_rate", BsColumnDescDef.SUB_NG_RATE, false));
		this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

		// Within one scnt_code and org_code each seq value, such as 1, 2 or 3, may appear only
		// once.
		this.addIndex(new Index("pk_bs_spc_scnt_sub", IndexType.PRIMARY_KEY, new String[] { "scnt_code", "seq",
				"org_code" }));
	}
}
