/*
 * Defines the mas_wpout_cfm_dt detail table for the mas subsystem, keyed by out_cfm_code, lb_code
 * and org_code. The out_cfm_code and org_code pair also forms the key of mas_wpout_cfm_hd, so
 * several detail rows, told apart by lb_code, can line up under one header row.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

/**
 * 工序委外收料确认子表
 * 
 */
@DbMetaData
public class MasWpoutCfmDtTable extends Table {

	public MasWpoutCfmDtTable() {
		super("mas_wpout_cfm_dt", "工序委外收料确认子表");

		// 子系统
		this.setSystemCode("mas");

		// 添加字段
		this.addColumn(new Column("org_code",
				MasColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("out_cfm_code",
				MasColumnDescDef.OUT_CFM_CODE, false));
		this.addColumn(new Column("lb_code",
				MasColumnDescDef.LB_CODE, false));
		this.addColumn(new Column("qlty_stat",
				MasColumnDescDef.QLTY_STAT, false));
		this.addColumn(new Column("lb_qty",
				MasColumnDescDef.LB_QTY, false));
		this.addColumn(new Column("src_lb_code",
				MasColumnDescDef.SRC_LB_CODE));
		this.addColumn(new Column("ng_judge_type",
				MasColumnDescDef.NG_JUDGE_TYPE));
		this.addColumn(new Column("scrap_type",
				MasColumnDescDef.SCRAP_TYPE));
		this.addColumn(new Column("remark",
				MasColumnDescDef.REMARK));
		// The value returned by addColumn takes setDefValue(0) in the same statement, giving
		// qc_scfm_stat a numeric default of 0 rather than the "n" string used by the header flags.
		this.addColumn(new Column("qc_scfm_stat",
				MasColumnDescDef.QC_SCFM_STAT)).setDefValue(0);
		this.addColumn(new Column("out_rcv_id",
				MasColumnDescDef.OUT_RCV_ID, false));

		// 添加索引
		this.addIndex(new Index("pk_mas_wpout_cfm_dt",IndexType.PRIMARY_KEY, new String[] { "out_cfm_code",
				"lb_code", "org_code"}));
		// lb_code is only the second column of the composite primary key. Lookups by lb_code alone
		// therefore rely on this separate index.
		this.addIndex(new Index("ix_mas_wpout_cfm_dt_1", IndexType.NON_UNIQUE, new String[] { "lb_code" }));
	}
}
