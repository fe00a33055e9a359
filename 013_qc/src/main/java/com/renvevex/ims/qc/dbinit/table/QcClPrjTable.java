/*
 * Declares the qc_cl_prj table for the qc system, with one row per seq within a cl_code and
 * org_code. Each row names a spl_prj_code and holds spl_sch_code, spl_lev, aql and other spl_
 * columns. It also holds values such as qc_value, kvalue1, kvalue2 and fvalue, plus handling and
 * remark fields. Besides the composite primary key, it declares non-unique indexes on cl_code and
 * on spl_prj_code.
 */
package com.renvevex.ims.qc.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.qc.util.QcColumnDescDef;

/**
 * 该表描述：检验单检验项目明细表
 * */
@DbMetaData
public class QcClPrjTable extends Table {
	
	public QcClPrjTable() {
		super("qc_cl_prj", "检验单检验项目明细表");
		setSystemCode("qc");
		addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));
		addColumn(new Column("cl_code", QcColumnDescDef.CL_CODE, false));
		addColumn(new Column("seq", QcColumnDescDef.SEQ, false));
		addColumn(new Column("spl_prj_code", QcColumnDescDef.SPL_PRJ_CODE, false));
		addColumn(new Column("spl_sch_code", QcColumnDescDef.SPL_SCH_CODE));
		// spl_lev and aql pass true explicitly, while their neighbours spl_sch_code, spl_ac and
		// spl_re leave out the third argument.
		addColumn(new Column("spl_lev", QcColumnDescDef.SPL_LEV, true));
		addColumn(new Column("aql", QcColumnDescDef.AQL, true));
		// spl_sqty, like spl_prj_code, is passed false with no default, so an insert that leaves
		// it out gets no fallback value from this definition.
		addColumn(new Column("spl_sqty", QcColumnDescDef.SPL_SQTY, false));
		addColumn(new Column("spl_ac", QcColumnDescDef.SPL_AC));
		addColumn(new Column("spl_re", QcColumnDescDef.SPL_RE));
		addColumn(new Column("spl_tool_code", QcColumnDescDef.SPL_TOOL_CODE));
		// val_src_type and spl_count are the only columns here with a default, 1 in both cases,
		// and both are passed false.
		addColumn(new Column("val_src_type", QcColumnDescDef.VAL_SRC_TYPE, false)).setDefValue(1);
		addColumn(new Column("spl_std", QcColumnDescDef.SPL_STD));
		addColumn(new Column("spl_count", QcColumnDescDef.SPL_COUNT, false)).setDefValue(1);
		addColumn(new Column("qc_value", QcColumnDescDef.QC_VALUE));
		addColumn(new Column("spl_ngqty", QcColumnDescDef.SPL_NGQTY));
		addColumn(new Column("spl_item_rs", QcColumnDescDef.SPL_ITEM_RS));
		addColumn(new Column("qc_deal_sol", QcColumnDescDef.QC_DEAL_SOL));
		addColumn(new Column("rsp_user", QcColumnDescDef.RSP_USER));
		addColumn(new Column("kvalue1", QcColumnDescDef.KVALUE1));
		addColumn(new Column("kvalue2", QcColumnDescDef.KVALUE2));
		addColumn(new Column("fvalue", QcColumnDescDef.FVALUE));
		addColumn(new Column("qc_kvalue", QcColumnDescDef.QC_KVALUE));
		addColumn(new Column("qc_fvalue", QcColumnDescDef.QC_FVALUE));
		addColumn(new Column("sub_mtrl_code", QcColumnDescDef.SUB_MTRL_CODE));
		addColumn(new Column("proc_remark", QcColumnDescDef.PROC_REMARK));
		addColumn(new Column("remark", QcColumnDescDef.REMARK));
		addIndex(new Index("pk_qc_cl_prj", IndexType.PRIMARY_KEY, new String[] { "cl_code", "seq", "org_code" }));
		addIndex(new Index("ix_qc_cl_prj_1", IndexType.NON_UNIQUE, new String[] { "cl_code" }));
		// spl_prj_code is not part of the key, so queries by spl_prj_code rely on this separate
		// index.
		addIndex(new Index("ix_qc_cl_prj_2", IndexType.NON_UNIQUE, new String[] { "spl_prj_code" }));
		
	}
}
