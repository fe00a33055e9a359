/*
 * Describes qc_mrb_lpn, the LPN lines of an MRB order, with one row per seq under each mrb_code.
 * Each row holds the original and current lot quantities along with scrap, re-judgement and pick
 * fields. Unlike most of these tables, nearly every column gets an explicit flag: false for the
 * keys, the two lot quantities and ng_deal_type, and true for the rest.
 */
package com.renvevex.ims.qc.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.qc.util.QcColumnDescDef;

@DbMetaData
public class QcMrbLpnTable extends Table {
	
	public QcMrbLpnTable() {
		super("qc_mrb_lpn", "MRB单LPN明细表");
		setSystemCode("qc");
		addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));// 公司;
		addColumn(new Column("mrb_code", QcColumnDescDef.MRB_CODE, false));// MRB单号;
		addColumn(new Column("seq", QcColumnDescDef.SEQ, false));// 项次;
		addColumn(new Column("lpn", QcColumnDescDef.LPN, true));
		addColumn(new Column("lpn_id", QcColumnDescDef.LPN_ID, true));
		addColumn(new Column("lotno", QcColumnDescDef.LOTNO, true));
		addColumn(new Column("sku_code", QcColumnDescDef.SKU_CODE, true));
        // init_lqty and lpn_qty both take the false flag and have no default.
        addColumn(new Column("init_lqty", QcColumnDescDef.INIT_LQTY, false));// 原始批量数;
        addColumn(new Column("lpn_qty", QcColumnDescDef.LPN_QTY, false));// 即时批量;
        addColumn(new Column("clscrap_qty", QcColumnDescDef.CLSCRAP_QTY, true));// 报废量;
		addColumn(new Column("sam_qty", QcColumnDescDef.SAM_QTY, true));
		addColumn(new Column("spin_qty", QcColumnDescDef.SPIN_QTY, true));// 回判量;
		addColumn(new Column("spin_user", QcColumnDescDef.SPIN_USER, true));// 回判人;
		addColumn(new Column("spin_date", QcColumnDescDef.SPIN_DATE, true));// 回判日期;
		// is_pick is the only column in this table with a default, the String "n".
		addColumn(new Column("is_pick", QcColumnDescDef.IS_PICK, true)).setDefValue("n");// 是否加急挑选;
        addColumn(new Column("pick_qty", QcColumnDescDef.PICK_QTY, true));// 挑选量;
        addColumn(new Column("pick_user", QcColumnDescDef.PICK_USER, true));// 挑选人;
        addColumn(new Column("pick_date", QcColumnDescDef.PICK_DATE, true));// 挑选日期;
        addColumn(new Column("ng_deal_type", QcColumnDescDef.NG_DEAL_TYPE, false));// 处理方式;
        // The ext and ref columns that follow carry the true flag and no default.
        addColumn(new Column("ext_lpn", QcColumnDescDef.EXT_LPN, true));
        addColumn(new Column("ref_lpn", QcColumnDescDef.REF_LPN, true));
        addColumn(new Column("ref_lpn_id", QcColumnDescDef.REF_LPN_ID, true));
        addColumn(new Column("src_seq", QcColumnDescDef.SRC_SEQ, true));
        addColumn(new Column("ref_ext_lpn", QcColumnDescDef.REF_EXT_LPN, true));
        addColumn(new Column("ext_seq", QcColumnDescDef.EXT_SEQ, true));
        addColumn(new Column("qlty_stat_old", QcColumnDescDef.QLTY_STAT_OLD, true));
        addColumn(new Column("remark", QcColumnDescDef.REMARK));
		
		// The primary key is mrb_code, seq, org_code. ix_qc_mrb_lpn_1 repeats the leading
		// mrb_code, and ix_qc_mrb_lpn_2 indexes lpn for lookups by LPN.
		addIndex(new Index("pk_qc_mrb_lpn", IndexType.PRIMARY_KEY, "mrb_code", "seq", "org_code"));
		addIndex(new Index("ix_qc_mrb_lpn_1", IndexType.NON_UNIQUE, "mrb_code"));
        addIndex(new Index("ix_qc_mrb_lpn_2", IndexType.NON_UNIQUE, "lpn"));
	}
}
