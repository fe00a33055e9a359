/*
 * Describes wms_store_cfm_dt, the line table under wms_store_cfm_hd. Each row has its own scfm_id
 * and refers to a header through scfm_code, plus seq and sub_seq. It holds LPN identifiers, QC and
 * quality status, quantities and store. It is partitioned on created_date and indexed by lpn,
 * scfm_code and ext_lpn.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

import java.math.BigDecimal;

/**
* 入库确认子表表字典
*/
@DbMetaData
public class WmsStoreCfmDtTable extends Table {
	public WmsStoreCfmDtTable() {
		super("wms_store_cfm_dt", "入库确认子表");
		this.setSystemCode("wms");
		this.addColumn(new Column("scfm_id", WmsColumnDescDef.SCFM_ID, false));
		this.addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
		// scfm_code matches the header table's key column. The header key also includes org_code,
		// which this table stores alongside it.
		this.addColumn(new Column("scfm_code", WmsColumnDescDef.SCFM_CODE, false));
		this.addColumn(new Column("seq", WmsColumnDescDef.SEQ, false));
		this.addColumn(new Column("sub_seq", WmsColumnDescDef.SUB_SEQ, false));
		this.addColumn(new Column("lpn", WmsColumnDescDef.LPN));
		this.addColumn(new Column("qc_scfm_stat", WmsColumnDescDef.QC_SCFM_STAT, false));
		// qlty_stat takes its description from BsColumnDescDef, while every other column here uses
		// WmsColumnDescDef.
		this.addColumn(new Column("qlty_stat", BsColumnDescDef.QLTY_STAT, false));
		this.addColumn(new Column("ext_lpn", WmsColumnDescDef.EXT_LPN));
		// lpn_qty and qcdeal_qty default to BigDecimal.ZERO.
		this.addColumn(new Column("lpn_qty", WmsColumnDescDef.LPN_QTY, false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("qcdeal_qty", WmsColumnDescDef.QCDEAL_QTY, false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("store_code", WmsColumnDescDef.STORE_CODE));
		this.addColumn(new Column("scsrc_lpn", WmsColumnDescDef.SCSRC_LPN));
		this.addColumn(new Column("prt_md_code", WmsColumnDescDef.PRT_MD_CODE));
		this.addColumn(new Column("remark", WmsColumnDescDef.REMARK));
		// Partitioning is on created_date with MONTH and cycle value 6, the same settings as
		// wms_store_cfm_dt_mas.
		this.setPartitionColumnCode("created_date");
		this.setPartitionCycleType(PartitionCycleType.MONTH);
		this.setCycleValue(6);
		this.addIndex(new Index("pk_wms_store_cfm_dt", IndexType.PRIMARY_KEY, new String[]{"scfm_id"}));
		this.addIndex(new Index("ix_wms_store_cfm_dt_1", IndexType.NON_UNIQUE, new String[]{"lpn"}));
		// This line registers two indexes, one on scfm_code and one on ext_lpn. The scfm_code
		// index lets all lines of one header be found without scanning by scfm_id.
		this.addIndex(new Index("ix_wms_store_cfm_dt_2", IndexType.NON_UNIQUE, new String[]{"scfm_code"}));		this.addIndex(new Index("ix_wms_store_cfm_dt_3", IndexType.NON_UNIQUE, new String[]{"ext_lpn"}));
	}
}
