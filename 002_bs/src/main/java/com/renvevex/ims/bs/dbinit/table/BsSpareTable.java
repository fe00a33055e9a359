/*
 * Declares bs_spare under system code "bs", with one row per individual spare keyed by spare_code
 * and org_code. Each row points to its model through smd_code. It records supplier and maker
 * codes, location and status codes, a store and location, dates, usage counters, wp, pl and dev
 * codes, and a purchase order code. Three non-unique indexes beside the key serve lookups by
 * model, by mf_dev_sn and by update date.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

/**
 * 备件表
 */
@DbMetaData
public class BsSpareTable extends Table {
    public BsSpareTable() {
        super("bs_spare", "备件表");

        this.setSystemCode("bs");

        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("smd_code", BsColumnDescDef.SMD_CODE, false));
        this.addColumn(new Column("spare_code", BsColumnDescDef.SPARE_CODE, false));
        this.addColumn(new Column("spare_name", BsColumnDescDef.SPARE_NAME, false));
        this.addColumn(new Column("mf_dev_sn", BsColumnDescDef.MF_DEV_SN));
        this.addColumn(new Column("sup_code", BsColumnDescDef.SUP_CODE));
        this.addColumn(new Column("mf_code", BsColumnDescDef.MF_CODE));
        this.addColumn(new Column("asset_code", BsColumnDescDef.ASSET_CODE));
        // loc_stat defaults to 1 and spare_stat to 0. Both are declared with false.
        this.addColumn(new Column("loc_stat", BsColumnDescDef.LOC_STAT, false)).setDefValue(1);
        this.addColumn(new Column("spare_stat", BsColumnDescDef.SPARE_STAT, false)).setDefValue(0);
        this.addColumn(new Column("store_code", BsColumnDescDef.STORE_CODE));
        this.addColumn(new Column("storeloc_code", BsColumnDescDef.STORELOC_CODE));
        this.addColumn(new Column("fed_bind_flg", BsColumnDescDef.FED_BIND_FLG));
        this.addColumn(new Column("scrap_time", BsColumnDescDef.SCRAP_TIME));
        this.addColumn(new Column("mf_date", BsColumnDescDef.MF_DATE));
        this.addColumn(new Column("pur_date", BsColumnDescDef.PUR_DATE));
        this.addColumn(new Column("last_uk_date", BsColumnDescDef.LAST_UK_DATE));
        // uk_used_times and tot_used_times both start at zero for a new spare.
        this.addColumn(new Column("uk_used_times", BsColumnDescDef.UK_USED_TIMES, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("tot_used_times", BsColumnDescDef.TOT_USED_TIMES, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("wp_code", BsColumnDescDef.WP_CODE));
        this.addColumn(new Column("pl_code", BsColumnDescDef.PL_CODE));
        this.addColumn(new Column("dev_code", BsColumnDescDef.DEV_CODE));
        this.addColumn(new Column("po_code", BsColumnDescDef.PO_CODE));
        this.addColumn(new Column("in_date", BsColumnDescDef.IN_DATE));
        // is_sick and mdt_pas_stat use the two-argument Column form yet still get defaults, "n"
        // and 0. No other two-argument column in this table gets one.
        this.addColumn(new Column("is_sick", BsColumnDescDef.IS_SICK)).setDefValue("n");
        this.addColumn(new Column("mdt_pas_stat", BsColumnDescDef.MDT_PAS_STAT)).setDefValue(0);
        this.addColumn(new Column("spare_src_type", BsColumnDescDef.SPARE_SRC_TYPE, false)).setDefValue(0);
        this.addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // spare_code leads the key, so a lookup by spare code alone can use it. smd_code and
        // mf_dev_sn are not in the key, so they get their own indexes for finding a model's spares
        // or a device serial.
        this.addIndex(new Index("pk_bs_spare", IndexType.PRIMARY_KEY, new String[]{"spare_code", "org_code"}));
        this.addIndex(new Index("ix_bs_spare_1", IndexType.NON_UNIQUE, new String[]{"smd_code"}));
        this.addIndex(new Index("ix_bs_spare_2", IndexType.NON_UNIQUE, new String[]{"mf_dev_sn"}));
        this.addIndex(new Index("ix_bs_spare_fixed", IndexType.NON_UNIQUE, new String[]{"updated_date"}));
    }
}
