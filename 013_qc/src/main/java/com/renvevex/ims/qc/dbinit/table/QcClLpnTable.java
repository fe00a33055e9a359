/*
 * Declares the qc_cl_lpn table for the qc system, with one row per seq within a cl_code and
 * org_code. Each row records lpn, lpn_id, lotno and sku_code along with quantity, user and date
 * columns and a set of ref_ and ext_ columns. Besides the composite primary key, it adds separate
 * indexes on cl_code and on lpn and turns on partitioning.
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
 * 该表描述：检验单LPN明细表
 * */
@DbMetaData
public class QcClLpnTable extends Table {
	
	public QcClLpnTable() {
		super("qc_cl_lpn", "检验单LPN明细表");
		setSystemCode("qc");
		addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));
		addColumn(new Column("cl_code", QcColumnDescDef.CL_CODE, false));
		addColumn(new Column("seq", QcColumnDescDef.SEQ, false));
		// The third argument is false for the three key columns and for init_lqty, lpn_qty and
		// lpn_rs. It is true for every other column except remark, which leaves it out.
		addColumn(new Column("lpn", QcColumnDescDef.LPN, true));
		addColumn(new Column("lpn_id", QcColumnDescDef.LPN_ID, true));
		addColumn(new Column("lotno", QcColumnDescDef.LOTNO, true));
		addColumn(new Column("sku_code", QcColumnDescDef.SKU_CODE, true));
		addColumn(new Column("init_lqty", QcColumnDescDef.INIT_LQTY, false));
		addColumn(new Column("lpn_qty", QcColumnDescDef.LPN_QTY, false));
		// Unlike the lpn_rs column in qc_cl_proc, this one is given no default value.
		addColumn(new Column("lpn_rs", QcColumnDescDef.LPN_RS, false));
		addColumn(new Column("scrap_qty", QcColumnDescDef.SCRAP_QTY, true));
		addColumn(new Column("sng_qty", QcColumnDescDef.SNG_QTY, true));
		addColumn(new Column("tspl_pack_cnt", QcColumnDescDef.TSPL_PACK_CNT, true));
		addColumn(new Column("tspl_qty", QcColumnDescDef.TSPL_QTY, true));
		addColumn(new Column("tspl_user", QcColumnDescDef.TSPL_USER, true));
		addColumn(new Column("tspl_date", QcColumnDescDef.TSPL_DATE, true));
		addColumn(new Column("sam_qty", QcColumnDescDef.SAM_QTY, true));
		addColumn(new Column("sam_user", QcColumnDescDef.SAM_USER, true));
		addColumn(new Column("sam_date", QcColumnDescDef.SAM_DATE, true));
		addColumn(new Column("ext_lpn", QcColumnDescDef.EXT_LPN, true));
		addColumn(new Column("ref_lpn", QcColumnDescDef.REF_LPN, true));
		addColumn(new Column("ref_lpn_id", QcColumnDescDef.REF_LPN_ID, true));
		addColumn(new Column("src_seq", QcColumnDescDef.SRC_SEQ, true));
		addColumn(new Column("ref_ext_lpn", QcColumnDescDef.REF_EXT_LPN, true));
		addColumn(new Column("ext_seq", QcColumnDescDef.EXT_SEQ, true));
		addColumn(new Column("qlty_stat_old", QcColumnDescDef.QLTY_STAT_OLD, true));
		addColumn(new Column("remark", QcColumnDescDef.REMARK));
		addIndex(new Index("pk_qc_cl_lpn", IndexType.PRIMARY_KEY, new String[] { "cl_code", "seq", "org_code" }));
		addIndex(new Index("ix_qc_cl_lpn_1", IndexType.NON_UNIQUE, new String[] { "cl_code" }));
		// lpn is not part of the primary key, so searches by lpn need this separate index.
		addIndex(new Index("ix_qc_cl_lpn_2", IndexType.NON_UNIQUE, new String[] { "lpn" }));
		// Partitioning uses created_date with a MONTH cycle type and a cycle value of 6. These are
		// the same three settings that qc_cl_proc uses.
		this.setPartitionColumnCode("created_date");
		this.setPartitionCycleType(PartitionCycleType.MONTH);
		this.setCycleValue(6);
	}
}
