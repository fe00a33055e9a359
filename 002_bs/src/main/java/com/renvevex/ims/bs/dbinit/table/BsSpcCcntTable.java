/*
 * Declares the bs_spc_ccnt table for the database initialiser. The constructor passes the table
 * name and label to the Table base class, sets system code "bs", registers thirteen columns in
 * order, then adds a primary key and one secondary index. No other member is defined, so all of
 * this metadata is fixed once the object is built.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * SPC-计数型控制图
 * 
 *
 */
@DbMetaData
public class BsSpcCcntTable extends Table {

	public BsSpcCcntTable() {
		super("bs_spc_ccnt", "计数型控制图表");
		this.setSystemCode("bs");
		this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("ccnt_code", BsColumnDescDef.CCNT_CODE, false));
		this.addColumn(new Column("scnt_code", BsColumnDescDef.SCNT_CODE, false));
		// addColumn hands back the Column it was given, which is why setDefValue can be chained
		// here; cc_type, spc_result and ccnt_stat all default to the integer 0.
		this.addColumn(new Column("cc_type", BsColumnDescDef.CC_TYPE, false)).setDefValue(0);
		this.addColumn(new Column("std_bs", BsColumnDescDef.STD_BS, false));
		this.addColumn(new Column("std_ucl", BsColumnDescDef.STD_UCL, false));
		this.addColumn(new Column("std_cl", BsColumnDescDef.STD_CL, false));
		this.addColumn(new Column("std_lcl", BsColumnDescDef.STD_LCL, false));
		this.addColumn(new Column("spc_result", BsColumnDescDef.SPC_RESULT, false)).setDefValue(0);
		this.addColumn(new Column("ccnt_stat", BsColumnDescDef.CCNT_STAT, false)).setDefValue(0);
		this.addColumn(new Column("audit_by", BsColumnDescDef.AUDIT_BY));
		this.addColumn(new Column("audit_date", BsColumnDescDef.AUDIT_DATE));
		this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

		// Key order is ccnt_code then org_code, so one ccnt_code may repeat across org_code
		// values: ("A1","X") and ("A1","Y") can coexist, but a second ("A1","X") is rejected.
		this.addIndex(new Index("pk_bs_spc_ccnt", IndexType.PRIMARY_KEY, new String[] { "ccnt_code", "org_code" }));
		// Non-unique because many rows may share one scnt_code; the index only speeds lookups on
		// that column.
		this.addIndex(new Index("ix_bs_spc_ccnt_1", IndexType.NON_UNIQUE, new String[] { "scnt_code" }));
	}

}
