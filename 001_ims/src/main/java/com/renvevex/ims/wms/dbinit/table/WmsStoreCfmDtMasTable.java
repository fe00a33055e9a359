/*
 * Describes wms_store_cfm_dt_mas, a parallel table to wms_store_cfm_dt that adds heat_code,
 * heat_lotno, cast_no and frgd_lotno for a confirmation line. It shares that table's scfm_id key
 * and its created_date partition settings.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

/**
* 入库确认子表机加平行表表字典
*/
@DbMetaData
public class WmsStoreCfmDtMasTable extends Table {
	public WmsStoreCfmDtMasTable() {
		super("wms_store_cfm_dt_mas", "入库确认子表机加平行表");
		this.setSystemCode("wms");
		this.addColumn(new Column("scfm_id", WmsColumnDescDef.SCFM_ID, false));
		this.addColumn(new Column("heat_code", WmsColumnDescDef.HEAT_CODE));
		this.addColumn(new Column("heat_lotno", WmsColumnDescDef.HEAT_LOTNO));
		this.addColumn(new Column("cast_no", WmsColumnDescDef.CAST_NO));
		this.addColumn(new Column("frgd_lotno", WmsColumnDescDef.FRGD_LOTNO));
		this.setPartitionColumnCode("created_date");
		this.setPartitionCycleType(PartitionCycleType.MONTH);
		this.setCycleValue(6);
		// scfm_id is the only primary-key column, as in wms_store_cfm_dt. Each scfm_id there can
		// therefore have at most one row here.
		this.addIndex(new Index("pk_wms_store_cfm_dt_mas", IndexType.PRIMARY_KEY, new String[]{"scfm_id"}));
	}
}
