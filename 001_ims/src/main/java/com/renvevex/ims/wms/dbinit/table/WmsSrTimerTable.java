/*
 * Describes wms_sr_timer. Each row has its own sr_timer_id and ties an LPN, a material and a store
 * to an hw_stat value and an hw_pre_date. Non-unique indexes on lpn_id, mtrl_code and hw_pre_date
 * support lookups by each.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

/**
* 锡膏胶水定时回温表表字典
*/
@DbMetaData
public class WmsSrTimerTable extends Table {
	public WmsSrTimerTable() {
		super("wms_sr_timer", "锡膏胶水定时回温表");
		this.setSystemCode("wms");
		this.addColumn(new Column("sr_timer_id", WmsColumnDescDef.SR_TIMER_ID, false));
		this.addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("lpn_id", WmsColumnDescDef.LPN_ID, false));
		this.addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE, false));
		this.addColumn(new Column("store_code", WmsColumnDescDef.STORE_CODE, false));
		this.addColumn(new Column("hw_stat", WmsColumnDescDef.HW_STAT, false));
		// hw_pre_date gets its own index (ix_wms_sr_timer_3), so rows can be selected by that date
		// without any other key.
		this.addColumn(new Column("hw_pre_date", WmsColumnDescDef.HW_PRE_DATE, false));
		this.addColumn(new Column("remark", WmsColumnDescDef.REMARK));
		// The primary key is the single sr_timer_id. Unlike wms_sr_stats, one LPN can therefore
		// have several timer rows, and ix_wms_sr_timer_1 is non-unique accordingly.
		this.addIndex(new Index("pk_wms_sr_timer", IndexType.PRIMARY_KEY, new String[]{"sr_timer_id"}));
		this.addIndex(new Index("ix_wms_sr_timer_1", IndexType.NON_UNIQUE, new String[]{"lpn_id"}));
		this.addIndex(new Index("ix_wms_sr_timer_2", IndexType.NON_UNIQUE, new String[]{"mtrl_code"}));
		this.addIndex(new Index("ix_wms_sr_timer_3", IndexType.NON_UNIQUE, new String[]{"hw_pre_date"}));
	}
}
