/*
 * Defines the mas_wpout_cfm_hd header table for the mas subsystem, keyed by out_cfm_code and
 * org_code, the same pair that leads the detail table's key. Beside the order columns it holds
 * pass_qty and ng_qty. Each of its two confirmation flags is followed by a by column and a date
 * column, all written in the two-argument Column form.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

/**
 * 工序委外收料确认主表
 * 
 */
@DbMetaData
public class MasWpoutCfmHdTable extends Table {
	public MasWpoutCfmHdTable() {
		super("mas_wpout_cfm_hd", "工序委外收料确认主表");

		// 子系统
		this.setSystemCode("mas");

		// 添加字段
		this.addColumn(new Column("org_code",
				MasColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("out_cfm_code",
				MasColumnDescDef.OUT_CFM_CODE, false));
		this.addColumn(new Column("cl_code",
				MasColumnDescDef.CL_CODE));
		this.addColumn(new Column("wp_out_code",
				MasColumnDescDef.WP_OUT_CODE, false));
		this.addColumn(new Column("mo_code",
				MasColumnDescDef.MO_CODE, false));
		this.addColumn(new Column("wp_code",
				MasColumnDescDef.WP_CODE, false));
		this.addColumn(new Column("prod_code",
				MasColumnDescDef.PROD_CODE, false));
		// is_sts, is_rcv_cfm and is_qc_scfm all pass false as the third argument and default to
		// the string "n". That default is set by chaining setDefValue onto the addColumn result.
		this.addColumn(new Column("is_sts",
				MasColumnDescDef.IS_STS, false)).setDefValue("n");
		this.addColumn(new Column("pass_qty",
				MasColumnDescDef.PASS_QTY, false));
		this.addColumn(new Column("ng_qty",
				MasColumnDescDef.NG_QTY, false));
		this.addColumn(new Column("is_rcv_cfm",
				MasColumnDescDef.IS_RCV_CFM, false)).setDefValue("n");
		this.addColumn(new Column("rcv_cfm_by",
				MasColumnDescDef.RCV_CFM_BY));
		this.addColumn(new Column("rcv_cfm_date",
				MasColumnDescDef.RCV_CFM_DATE));
		this.addColumn(new Column("is_qc_scfm",
				MasColumnDescDef.IS_QC_SCFM, false)).setDefValue("n");
		this.addColumn(new Column("scfm_stat_by",
				MasColumnDescDef.SCFM_STAT_BY));
		this.addColumn(new Column("scfm_stat_date",
				MasColumnDescDef.SCFM_STAT_DATE));
		this.addColumn(new Column("remark",
				MasColumnDescDef.REMARK));
		// rcv_cfm_name is the only column in these tables given setStore(false). It is declared
		// last and is part of no index.
		this.addColumn(new Column("rcv_cfm_name",
				MasColumnDescDef.RCV_CFM_NAME)).setStore(false);

		// 添加索引
		this.addIndex(new Index("pk_mas_wpout_cfm_hd",IndexType.PRIMARY_KEY, new String[] { "out_cfm_code",
				"org_code" }));
		// With out_cfm_code leading the primary key, lookups by out_cfm_code can use that key.
		// These three indexes cover prod_code, wp_out_code and cl_code one column each.
		this.addIndex(new Index("ix_mas_wpout_cfm_hd_1",IndexType.NON_UNIQUE, new String[] { "prod_code" }));
		this.addIndex(new Index("ix_mas_wpout_cfm_hd_2",IndexType.NON_UNIQUE, new String[] { "wp_out_code" }));
		this.addIndex(new Index("ix_mas_wpout_cfm_hd_3",IndexType.NON_UNIQUE, new String[] { "cl_code" }));
	}
}
