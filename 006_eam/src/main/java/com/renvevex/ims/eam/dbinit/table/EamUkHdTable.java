/*
 * Declares eam_uk_hd, the maintenance order header, keyed by uk_code and org_code; the detail,
 * tension, planeness and spare-part tables carry the same uk_code and org_code columns. It stores
 * the cycle type, a reference code, the model code and source, two begin/end date pairs, a user,
 * and result, status and plan values. After these come four columns marked setStore(false), then
 * the key and three lookup indexes on ref_code, eam_model_code and uk_pbdate.
 */
package com.renvevex.ims.eam.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.eam.util.EamColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 保养单主表
 */
@DbMetaData
public class EamUkHdTable extends Table {

    public EamUkHdTable() {
        super("eam_uk_hd", "保养单主表");
        this.setSystemCode("eam");

        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("uk_code", EamColumnDescDef.UK_CODE, false));
        this.addColumn(new Column("uk_cyc_type", EamColumnDescDef.UK_CYC_TYPE, false));
        this.addColumn(new Column("ref_code", BsColumnDescDef.REF_CODE, false));
        this.addColumn(new Column("eam_model_code",EamColumnDescDef.EAM_MODEL_CODE, false));
        // uk_pbdate and uk_pedate pass false, while the rk_pbdate and rk_pedate pair below uses
        // the two-argument constructor.
        this.addColumn(new Column("uk_pbdate", EamColumnDescDef.UK_PBDATE, false));
        this.addColumn(new Column("uk_pedate", EamColumnDescDef.UK_PEDATE, false));
        this.addColumn(new Column("rk_pbdate", EamColumnDescDef.RK_PBDATE));
        this.addColumn(new Column("rk_pedate", EamColumnDescDef.RK_PEDATE));
        this.addColumn(new Column("uk_user", EamColumnDescDef.UK_USER));
        // uk_rs, pir, pre_day, uk_stat, stop_ts and stop_pts default to the integer 0 and is_sick
        // to "n", so an order inserted with only its keys, dates and model fields starts at status
        // 0.
        this.addColumn(new Column("uk_rs", EamColumnDescDef.UK_RS, false)).setDefValue(0);
        this.addColumn(new Column("pir", EamColumnDescDef.PIR, false)).setDefValue(0);
        this.addColumn(new Column("pre_day", EamColumnDescDef.PRE_DAY, false)).setDefValue(0);
        this.addColumn(new Column("uk_stat", EamColumnDescDef.UK_STAT, false)).setDefValue(0);
        this.addColumn(new Column("stop_ts", EamColumnDescDef.STOP_TS, false)).setDefValue(0);
        this.addColumn(new Column("stop_pts", EamColumnDescDef.STOP_PTS, false)).setDefValue(0);
        this.addColumn(new Column("is_sick", EamColumnDescDef.IS_SICK, false)).setDefValue("n");
        // plan_type is the only column in these tables that defaults to 1 rather than 0 or "n".
        this.addColumn(new Column("plan_type", EamColumnDescDef.PLAN_TYPE, false)).setDefValue(1);
        this.addColumn(new Column("eam_model_src", EamColumnDescDef.EAM_MODEL_SRC, false));
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

        //非存储字段
        this.addColumn(new Column("eam_ck_rs", EamColumnDescDef.EAM_CK_RS, false))
                .setStore(false);
        // Like eam_ck_rs above, dev_code, mtool_code and spare_code pass false but are marked
        // setStore(false), and they take their descriptions from BsColumnDescDef.
        this.addColumn(new Column("dev_code", BsColumnDescDef.DEV_CODE, false))
                .setStore(false);
        this.addColumn(new Column("mtool_code", BsColumnDescDef.MTOOL_CODE, false))
                .setStore(false);
        this.addColumn(new Column("spare_code", BsColumnDescDef.SPARE_CODE, false))
                .setStore(false);

        this.addIndex(new Index("pk_eam_uk_hd", IndexType.PRIMARY_KEY,
                new String[]{"uk_code", "org_code"}));
        // ref_code is not part of the key, so this non-unique index lets many orders share one
        // reference code and still be found by it.
        this.addIndex(new Index("ix_eam_uk_hd_1",
                IndexType.NON_UNIQUE,
                new String[]{"ref_code"}));
        this.addIndex(new Index("ix_eam_uk_hd_2",
                IndexType.NON_UNIQUE,
                new String[]{"eam_model_code"}));
        // Indexing uk_pbdate allows orders to be selected by that date column without scanning by
        // the key.
        this.addIndex(new Index("ix_eam_uk_hd_3",
                IndexType.NON_UNIQUE,
                new String[]{"uk_pbdate"}));
    }

}
