/*
 * Describes wms_store_cfm_hd, the header of a store confirmation, keyed by scfm_code within
 * org_code. Lines in wms_store_cfm_dt point back to it through scfm_code. Besides material,
 * quantity and flag columns, it declares four columns marked setStore(false). mtrl_code and
 * ro_code are indexed for lookups.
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
* 入库确认主表表字典
*/
@DbMetaData
public class WmsStoreCfmHdTable extends Table {
	public WmsStoreCfmHdTable() {
		super("wms_store_cfm_hd", "入库确认主表");
		this.setSystemCode("wms");
		this.addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("scfm_code", WmsColumnDescDef.SCFM_CODE, false));
		// scfm_type and scfm_class both default to the integer 1. scfm_class is built without the
		// trailing false flag that scfm_type has.
		this.addColumn(new Column("scfm_type", WmsColumnDescDef.SCFM_TYPE, false)).setDefValue(1);
		this.addColumn(new Column("scfm_class", WmsColumnDescDef.SCFM_CLASS)).setDefValue(1);
		this.addColumn(new Column("cl_code", WmsColumnDescDef.CL_CODE));
		this.addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE, false));
		// m_qty, good_qty and bad_qty each default to BigDecimal.ZERO.
		this.addColumn(new Column("m_qty", WmsColumnDescDef.M_QTY, false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("good_qty", WmsColumnDescDef.GOOD_QTY, false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("bad_qty", WmsColumnDescDef.BAD_QTY, false)).setDefValue(BigDecimal.ZERO);
		// The yes/no style columns is_qc_scfm, is_sts, is_urgent and is_scfm all take the
		// lowercase string default "n", so comparisons against them must use that same case.
		this.addColumn(new Column("is_qc_scfm", WmsColumnDescDef.IS_QC_SCFM, false)).setDefValue("n");
		this.addColumn(new Column("scfm_stat_by", WmsColumnDescDef.SCFM_STAT_BY));
		this.addColumn(new Column("scfm_stat_date", WmsColumnDescDef.SCFM_STAT_DATE));
		this.addColumn(new Column("is_sts", WmsColumnDescDef.IS_STS, false)).setDefValue("n");
		this.addColumn(new Column("is_urgent", WmsColumnDescDef.IS_URGENT, false)).setDefValue("n");
		this.addColumn(new Column("is_scfm", WmsColumnDescDef.IS_SCFM, false)).setDefValue("n");
		this.addColumn(new Column("scfm_by", WmsColumnDescDef.SCFM_BY));
		this.addColumn(new Column("scfm_date", WmsColumnDescDef.SCFM_DATE));
		this.addColumn(new Column("ro_code", WmsColumnDescDef.RO_CODE));
		// src_scfm_code holds another scfm_code, giving a way to link a confirmation to an earlier
		// one.
		this.addColumn(new Column("src_scfm_code", WmsColumnDescDef.SRC_SCFM_CODE));
		this.addColumn(new Column("remark", WmsColumnDescDef.REMARK));
		// These four columns are flagged with setStore(false), unlike every other column in this
		// table. setStore is called on the Column that addColumn returns.
		this.addColumn(new Column("ok_store_code", WmsColumnDescDef.OK_STORE_CODE)).setStore(false);
		this.addColumn(new Column("ng_store_code", WmsColumnDescDef.NG_STORE_CODE)).setStore(false);
		this.addColumn(new Column("wp_pt_qty", WmsColumnDescDef.WP_PT_QTY)).setStore(false);
		this.addColumn(new Column("cfm_mfs", WmsColumnDescDef.CFMMFS)).setStore(false);
		// scfm_code leads the key, ahead of org_code, so the same scfm_code may repeat across
		// organisations.
		this.addIndex(new Index("pkwms_store_cfm_hd", IndexType.PRIMARY_KEY, new String[]{"scfm_code","org_code"}));
		this.addIndex(new Index("ix_wms_store_cfm_hd_1", IndexType.NON_UNIQUE, new String[]{"mtrl_code"}));
		this.addIndex(new Index("ix_wms_store_cfm_hd_2", IndexType.NON_UNIQUE, new String[]{"ro_code"}));
	}
}
