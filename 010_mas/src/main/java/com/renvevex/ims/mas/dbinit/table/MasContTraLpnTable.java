/*
 * Describes the per-LPN rows of a container transfer. A surrogate tra_lpn_id identifies each row,
 * while the transfer and model codes tie it back to a detail line. All registration happens in the
 * constructor, with columns added before indexes.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

/**
 * 盛具转运LPN明细表
 *
 */
@DbMetaData
public class MasContTraLpnTable extends Table {

	public MasContTraLpnTable() {
		super("mas_cont_tra_lpn", "盛具转运LPN明细表");
		this.setSystemCode("mas");

		this.addColumn(new Column("tra_lpn_id", MasColumnDescDef.TRA_LPN_ID, false));
		this.addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("cont_tra_code", MasColumnDescDef.CONT_TRA_CODE, false));//盛具转运单号
		this.addColumn(new Column("cont_md_code", MasColumnDescDef.CONT_MD_CODE, false));//盛具型号编码
		// cont_code and storeloc_code are added without the false argument that the identifying
		// and quantity columns carry.
		this.addColumn(new Column("cont_code", MasColumnDescDef.CONT_CODE));//盛具编码
		this.addColumn(new Column("storeloc_code", MasColumnDescDef.STORELOC_CODE));//库位编码
		this.addColumn(new Column("cont_qty", MasColumnDescDef.CONT_QTY, false));//盛具数量
		this.addColumn(new Column("remark", MasColumnDescDef.REMARK));

		// Because the key is the single id column, several rows may share one transfer code and
		// model code. ix_mas_cont_tra_lpn_1 serves lookups by that pair, and ix_mas_cont_tra_lpn_2
		// by container code.
		this.addIndex(new Index("pk_mas_cont_tra_lpn", IndexType.PRIMARY_KEY, new String[] { "tra_lpn_id" }));
		this.addIndex(new Index("ix_mas_cont_tra_lpn_1", IndexType.NON_UNIQUE, new String[] { "cont_tra_code", "cont_md_code" }));
		this.addIndex(new Index("ix_mas_cont_tra_lpn_2", IndexType.NON_UNIQUE, new String[] { "cont_code" }));
	}

}
