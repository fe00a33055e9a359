/*
 * Describes wms_sruse, keyed by sruse_id. Each row records an LPN, its material, sr_date, status,
 * start and end dates and store, with optional mo_code and pl_code. The table is partitioned on
 * sr_date by year and indexed for lookups by lpn_id, lpn and mtrl_code.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

import java.math.BigDecimal;

/**
* 锡膏胶水使用表表字典
*/
@DbMetaData
public class WmsSruseTable extends Table {
	public WmsSruseTable() {
		super("wms_sruse", "锡膏胶水使用表");
		this.setSystemCode("wms");
		this.addColumn(new Column("sruse_id", WmsColumnDescDef.SRUSE_ID, false));
		this.addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
		// Both lpn_id and the optional lpn are stored, and each has its own index below, so rows
		// can be found by either identifier.
		this.addColumn(new Column("lpn_id", WmsColumnDescDef.LPN_ID, false));
		this.addColumn(new Column("lpn", WmsColumnDescDef.LPN));
		this.addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE, false));
		this.addColumn(new Column("sr_date", WmsColumnDescDef.SR_DATE, false));
		this.addColumn(new Column("sr_stat", WmsColumnDescDef.SR_STAT, false));
		this.addColumn(new Column("sr_sdate", WmsColumnDescDef.SR_SDATE));
		this.addColumn(new Column("sr_edate", WmsColumnDescDef.SR_EDATE));
		// sr_dpart and vi_value default to BigDecimal.ZERO.
		this.addColumn(new Column("sr_dpart", WmsColumnDescDef.SR_DPART, false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("vi_value", WmsColumnDescDef.VI_VALUE, false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("store_code", WmsColumnDescDef.STORE_CODE, false));
		this.addColumn(new Column("mo_code", WmsColumnDescDef.MO_CODE));
		this.addColumn(new Column("pl_code", WmsColumnDescDef.PL_CODE));
		this.addColumn(new Column("remark", WmsColumnDescDef.REMARK));
		// Partitioning uses sr_date, a column added above, with cycle type YEAR and cycle value 1.
		// The store-confirmation and queue tables instead use created_date with MONTH and 6.
		this.setPartitionColumnCode("sr_date");
		this.setPartitionCycleType(PartitionCycleType.YEAR);
		this.setCycleValue(1);
		// sruse_id is the key that wms_sr_stats carries in its own sruse_id column.
		this.addIndex(new Index("pk_wms_sruse", IndexType.PRIMARY_KEY, new String[]{"sruse_id"}));
		this.addIndex(new Index("ix_wms_sruse_1", IndexType.NON_UNIQUE, new String[]{"lpn_id"}));
		this.addIndex(new Index("ix_wms_sruse_2", IndexType.NON_UNIQUE, new String[]{"lpn"}));
		this.addIndex(new Index("ix_wms_sruse_3", IndexType.NON_UNIQUE, new String[]{"mtrl_code"}));
	}
}
