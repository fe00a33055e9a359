/*
 * Describes qc_mrb, the MRB review record. It links an inspection order's cl_code to its own
 * mrb_code, the same mrb_code that the qc_mrb_lpn lines carry. The constructor sets the name,
 * label and system code, then registers the columns with their defaults, then adds three indexes.
 */
package com.renvevex.ims.qc.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.qc.util.QcColumnDescDef;

@DbMetaData
public class QcMrbTable extends Table {
	
	public QcMrbTable() {
		super("qc_mrb", "MRB评审表");
		setSystemCode("qc");
		addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));// 公司;
		addColumn(new Column("cl_code", QcColumnDescDef.CL_CODE, false));// 检验单号;
		addColumn(new Column("mrb_code", QcColumnDescDef.MRB_CODE, false));// MRB单号;
		// The defaults are: mrb_rs 0, is_pick_cmp and is_audit "n", and nglb_flowto 2.
		addColumn(new Column("mrb_rs", QcColumnDescDef.MRB_RS, false)).setDefValue(0);// 处理结果;
		addColumn(new Column("pick_scan_type", QcColumnDescDef.PICK_SCAN_TYPE, true));// 挑选扫描方式;
		addColumn(new Column("is_pick_cmp", QcColumnDescDef.IS_PICK_CMP, true)).setDefValue("n");// 是否已挑选;
		addColumn(new Column("pick_qty", QcColumnDescDef.PICK_QTY, true));// 挑选量;
		addColumn(new Column("pick_date", QcColumnDescDef.PICK_DATE, true));// 挑选日期;
		addColumn(new Column("bad_store_code", QcColumnDescDef.BAD_STORE_CODE, true));// 不良仓;
		addColumn(new Column("is_audit", QcColumnDescDef.IS_AUDIT, true)).setDefValue("n");// 是否审核;
		addColumn(new Column("audit_user", QcColumnDescDef.AUDIT_USER, true));// 审核人;
		addColumn(new Column("audit_date", QcColumnDescDef.AUDIT_DATE, true));// 审核日期;
		addColumn(new Column("nglb_flowto", QcColumnDescDef.NGLB_FLOWTO, true)).setDefValue(2);// 不良品流向;
		addColumn(new Column("remark", QcColumnDescDef.REMARK));
	
		
		// The primary key is mrb_code with org_code, so cl_code is not constrained to be unique.
		// ix_qc_mrb_2 serves lookups of the MRB rows for one inspection order, and ix_qc_mrb_1
		// repeats the key's leading column.
		addIndex(new Index("pk_qc_mrb", IndexType.PRIMARY_KEY, "mrb_code",  "org_code"));
		addIndex(new Index("ix_qc_mrb_1", IndexType.NON_UNIQUE, "mrb_code"));
        addIndex(new Index("ix_qc_mrb_2", IndexType.NON_UNIQUE, "cl_code"));
	}
	
}
