/*
 * Declares the qc_cl_proc table for the qc system, with one row per sub_seq under an lpn_seq
 * within a cl_code and org_code. Each row holds spl_prj_code, lpn_rs, qc_value, count columns,
 * scrap_qty, sub_mtrl_code, ng_item_code and remark. It indexes cl_code and spl_prj_code and uses
 * the same created_date partition settings as qc_cl_lpn.
 */
package com.renvevex.ims.qc.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.qc.util.QcColumnDescDef;

/**
 * 该表描述：检验过程明细表
 * */
@DbMetaData
public class QcClProcTable extends Table {
	
	public QcClProcTable() {
		super("qc_cl_proc", "检验过程明细表");
		setSystemCode("qc");
		addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));
		addColumn(new Column("cl_code", QcColumnDescDef.CL_CODE, false));
		addColumn(new Column("lpn_seq", QcColumnDescDef.LPN_SEQ, false));
		addColumn(new Column("sub_seq", QcColumnDescDef.SUB_SEQ, false));
		addColumn(new Column("spl_prj_code", QcColumnDescDef.SPL_PRJ_CODE, false));
		// lpn_rs defaults to 0 here, whereas the same column in qc_cl_lpn has no default.
		addColumn(new Column("lpn_rs", QcColumnDescDef.LPN_RS, false)).setDefValue(0);
		addColumn(new Column("qc_value", QcColumnDescDef.QC_VALUE, true));
		addColumn(new Column("lpn_cl_num", QcColumnDescDef.LPN_CL_NUM, true));
		addColumn(new Column("cl_num_times", QcColumnDescDef.CL_NUM_TIMES, true));
		addColumn(new Column("scrap_qty", QcColumnDescDef.SCRAP_QTY, true));
		addColumn(new Column("sub_mtrl_code", QcColumnDescDef.SUB_MTRL_CODE));
		addColumn(new Column("ng_item_code", QcColumnDescDef.NG_ITEM_CODE));
		addColumn(new Column("remark", QcColumnDescDef.REMARK));
		// The key has four columns, so one lpn_seq can hold many sub_seq rows, and every row must
		// set both lpn_seq and sub_seq.
		addIndex(new Index("pk_qc_cl_proc", IndexType.PRIMARY_KEY, new String[] { "cl_code", "lpn_seq", "sub_seq", "org_code" }));
		addIndex(new Index("ix_qc_cl_proc_1", IndexType.NON_UNIQUE, new String[] { "cl_code" }));
		addIndex(new Index("ix_qc_cl_proc_2", IndexType.NON_UNIQUE, new String[] { "spl_prj_code" }));
		// Partitioning is keyed on created_date with a MONTH cycle type and a cycle value of 6.
		this.setPartitionColumnCode("created_date");
		this.setPartitionCycleType(PartitionCycleType.MONTH);
		this.setCycleValue(6);
	}
}
