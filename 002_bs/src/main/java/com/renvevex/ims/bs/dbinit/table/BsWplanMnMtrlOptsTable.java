/*
 * Declares bs_wplan_mn_mtrl_opts for the "bs" system, which stores rows beneath each material line
 * of a plan. Its key adds sub_seq to the wplan_code, seq and org_code key of bs_wplan_mn_mtrl, so
 * one line there can have several rows here. Three non-unique indexes serve lookups by sku_code,
 * sku_grp_code and mtrl_code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * DESC: 主计划物料需求属性表<br/>
 */
@DbMetaData
public class BsWplanMnMtrlOptsTable extends Table {
	public BsWplanMnMtrlOptsTable() {
		super("bs_wplan_mn_mtrl_opts", "主计划物料需求属性表");
		setSystemCode("bs");

		this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("wplan_code", BsColumnDescDef.WPLAN_CODE, false));
		this.addColumn(new Column("seq", BsColumnDescDef.SEQ, false));
		this.addColumn(new Column("sub_seq", BsColumnDescDef.SUB_SEQ, false));
		this.addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE, false));
		this.addColumn(new Column("lotno", BsColumnDescDef.LOTNO));
		this.addColumn(new Column("sku_code", BsColumnDescDef.SKU_CODE));
		this.addColumn(new Column("sku_grp_code", BsColumnDescDef.SKU_GRP_CODE));
		this.addColumn(new Column("sup_code", BsColumnDescDef.SUP_CODE));
		// sku_mn_qty uses the three-argument form, like the key columns and mtrl_code, while
		// lotno, sku_code, sku_grp_code and sup_code use the two-argument form.
		this.addColumn(new Column("sku_mn_qty", BsColumnDescDef.SKU_MN_QTY, false));
		this.addColumn(new Column("force_fp", BsColumnDescDef.FORCE_FP)).setDefValue("n");
		this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

		// Example: wplan_code W1, seq 3 and org_code A may appear with sub_seq 1 and with sub_seq
		// 2, but not twice with sub_seq 1.
		this.addIndex(new Index("pk_bs_wplan_mn_mtrl_opts", IndexType.PRIMARY_KEY, new String[]{"wplan_code", "seq", "sub_seq", "org_code"}));
		this.addIndex(new Index("ix_bs_wplan_mn_mtrl_opts_1", IndexType.NON_UNIQUE, new String[]{"sku_code"}));
		this.addIndex(new Index("ix_bs_wplan_mn_mtrl_opts_2", IndexType.NON_UNIQUE, new String[]{"sku_grp_code"}));
		this.addIndex(new Index("ix_bs_wplan_mn_mtrl_opts_3", IndexType.NON_UNIQUE, new String[]{"mtrl_code"}));

	}
}
