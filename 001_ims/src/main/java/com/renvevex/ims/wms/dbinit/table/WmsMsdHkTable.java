/*
 * Defines the wms_msd_hk table, keyed by lpn_id under system code "wms", which its description
 * calls a bake table for moisture-sensitive parts. Ten columns are added normally. Six more, whose
 * names suggest a begin date, counts, a rate and two user display names, are flagged with
 * setStore(false). Indexes on mtrl_code and msd_bx_code let rows be found by material or by that
 * code.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

@DbMetaData
public class WmsMsdHkTable extends Table {

    public WmsMsdHkTable() {
        super("wms_msd_hk", "湿敏元器件烘烤表");
        this.setSystemCode("wms");
        this.addColumn(new Column("lpn_id", WmsColumnDescDef.LPN_ID, false));
        this.addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE, false));
        this.addColumn(new Column("msd_bx_code", WmsColumnDescDef.MSD_BX_CODE, false));
        this.addColumn(new Column("btime", WmsColumnDescDef.BTIME, false));
        this.addColumn(new Column("msd_opt_by", WmsColumnDescDef.MSD_OPT_BY, false));
        // is_qc_cfm defaults to "n". qc_cfm_by and qc_cfm_date pass no third argument and get no
        // default.
        this.addColumn(new Column("is_qc_cfm", WmsColumnDescDef.IS_QC_CFM, false)).setDefValue("n");
        this.addColumn(new Column("qc_cfm_by", WmsColumnDescDef.QC_CFM_BY));
        this.addColumn(new Column("qc_cfm_date", WmsColumnDescDef.QC_CFM_DATE));
        this.addColumn(new Column("remark", WmsColumnDescDef.REMARK));
        // These six are the only columns in the file given setStore(false), and they are added
        // after remark, so they come last in the column list.
        this.addColumn(new Column("wms_msd_hk_begin_hk_date", WmsColumnDescDef.WMS_MSD_HK_BEGIN_HK_DATE)).setStore(false);
        this.addColumn(new Column("wms_msd_hk_hk_times", WmsColumnDescDef.WMS_MSD_HK_HK_TIMES)).setStore(false);
        this.addColumn(new Column("wms_msd_hk_re_times", WmsColumnDescDef.WMS_MSD_HK_RE_TIMES)).setStore(false);
        this.addColumn(new Column("wms_msd_hk_hk_rate", WmsColumnDescDef.WMS_MSD_HK_HK_RATE)).setStore(false);
        this.addColumn(new Column("msd_opt_by_name", WmsColumnDescDef.MSD_OPT_BY_NAME)).setStore(false);
        this.addColumn(new Column("qc_cfm_by_name", WmsColumnDescDef.QC_CFM_BY_NAME)).setStore(false);
        // Keyed on lpn_id alone, so one lpn_id has at most one row here whatever its org_code.
        this.addIndex(new Index("pk_wms_msd_hk", IndexType.PRIMARY_KEY, new String[]{"lpn_id"}));
        this.addIndex(new Index("ix_wms_msd_hk_1", IndexType.NON_UNIQUE, new String[]{"mtrl_code"}));
        this.addIndex(new Index("ix_wms_msd_hk_2", IndexType.NON_UNIQUE, new String[]{"msd_bx_code"}));
    }

}
