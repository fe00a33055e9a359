/*
 * Describes wms_sr_stats, a per-LPN statistics table. The constructor registers its columns, sets
 * a primary key on lpn_id plus org_code, and adds secondary indexes for lookups by material and by
 * sruse_id.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

import java.math.BigDecimal;

/**
* 锡膏胶水状态统计表表字典
*/
@DbMetaData
public class WmsSrStatsTable extends Table {
	public WmsSrStatsTable() {
		super("wms_sr_stats", "锡膏胶水状态统计表");
		this.setSystemCode("wms");
		this.addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("lpn_id", WmsColumnDescDef.LPN_ID, false));
		this.addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE, false));
		// The counters hw_nums, open_dparts, lpn_qty and remain_qty all take BigDecimal.ZERO as
		// their default value.
		this.addColumn(new Column("hw_nums", WmsColumnDescDef.HW_NUMS, false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("open_sdate", WmsColumnDescDef.OPEN_SDATE));
		this.addColumn(new Column("open_dparts", WmsColumnDescDef.OPEN_DPARTS, false)).setDefValue(BigDecimal.ZERO);
		// sruse_id has the same column name as the primary key of wms_sruse (WmsSruseTable).
		// ix_wms_sr_stats_2 below indexes it, so rows can be found from that side.
		this.addColumn(new Column("sruse_id", WmsColumnDescDef.SRUSE_ID, false));
		this.addColumn(new Column("lpn_qty", WmsColumnDescDef.LPN_QTY, false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("remain_qty", WmsColumnDescDef.REMAIN_QTY, false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("remark", WmsColumnDescDef.REMARK));
		// lpn_id leads the key, ahead of org_code. The key allows at most one statistics row per
		// LPN id within each organisation.
		this.addIndex(new Index("pk_wms_sr_stats", IndexType.PRIMARY_KEY, new String[]{"lpn_id","org_code"}));
		this.addIndex(new Index("ix_wms_sr_stats_1", IndexType.NON_UNIQUE, new String[]{"mtrl_code"}));
		this.addIndex(new Index("ix_wms_sr_stats_2", IndexType.NON_UNIQUE, new String[]{"sruse_id"}));
	}
}
