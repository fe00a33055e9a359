/*
 * Declares the eam_rp table for system code "eam", with one row per rp_code within an org_code.
 * Each row holds model, reference, date, fault, cost, score and plan fields. The same rp_code and
 * org_code pair also appears in the keys of eam_rp_sch and eam_rp_sp.
 */
package com.renvevex.ims.eam.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.eam.util.EamColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

/**
 * 维修单表
 */
@DbMetaData
public class EamRpTable extends Table {

    public EamRpTable() {
        super("eam_rp", "维修单主表");
        setSystemCode("eam");
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("rp_code", EamColumnDescDef.RP_CODE, false));
        addColumn(new Column("eam_model_code", EamColumnDescDef.EAM_MODEL_CODE, false));
        addColumn(new Column("ref_code", EamColumnDescDef.REF_CODE));
        addColumn(new Column("rp_pbdate", EamColumnDescDef.RP_PBDATE));
        addColumn(new Column("rp_pedate", EamColumnDescDef.RP_PEDATE));
        addColumn(new Column("rk_pbdate", EamColumnDescDef.RK_PBDATE));
        addColumn(new Column("rk_pedate", EamColumnDescDef.RK_PEDATE));
        addColumn(new Column("rp_by", EamColumnDescDef.RP_BY));
        // rp_rs, pir, stop_ts and stop_pts default to integer 0, while rp_stat defaults to 1.
        addColumn(new Column("rp_rs", EamColumnDescDef.RP_RS, false))
            .setDefValue(0);
        addColumn(new Column("pir", EamColumnDescDef.PIR, false))
            .setDefValue(0);
        addColumn(new Column("rp_stat", EamColumnDescDef.RP_STAT, false))
            .setDefValue(1);
        addColumn(new Column("fault_type_code", EamColumnDescDef.FAULT_TYPE_CODE));
        addColumn(new Column("fault_item_code", EamColumnDescDef.FAULT_ITEM_CODE));
        addColumn(new Column("fault_rk", EamColumnDescDef.FAULT_RK));
        // influence_grade defaults to 1, the same starting value given to rp_stat.
        addColumn(new Column("influence_grade", EamColumnDescDef.INFLUENCE_GRADE, false))
            .setDefValue(1);
        addColumn(new Column("fault_case", EamColumnDescDef.FAULT_CASE));
        addColumn(new Column("solve_method", EamColumnDescDef.SOLVE_METHOD));
        addColumn(new Column("stop_ts", EamColumnDescDef.STOP_TS, false))
            .setDefValue(0);
        addColumn(new Column("stop_pts", EamColumnDescDef.STOP_PTS, false))
            .setDefValue(0);
        // wh_cost takes BigDecimal.ZERO, so its default matches a decimal amount. currency_code
        // beside it has no default.
        addColumn(new Column("wh_cost", EamColumnDescDef.WH_COST, false))
            .setDefValue(BigDecimal.ZERO);
        addColumn(new Column("currency_code", BsColumnDescDef.CURRENCY_CODE));
        // end_score and src_ref_stat are built with the false flag but get no setDefValue, unlike
        // the nearby columns built the same way.
        addColumn(new Column("end_score", EamColumnDescDef.END_SCORE, false));
        addColumn(new Column("end_comment", EamColumnDescDef.END_COMMENT));
        addColumn(new Column("src_ref_stat", EamColumnDescDef.SRC_REF_STAT, false));
        // plan_type and eam_model_src both default to 2.
        addColumn(new Column("plan_type", EamColumnDescDef.PLAN_TYPE, false))
            .setDefValue(2);
        addColumn(new Column("eam_model_src", EamColumnDescDef.EAM_MODEL_SRC, false))
            .setDefValue(2);
        addColumn(new Column("remark", BsColumnDescDef.REMARK));
        // ix_eam_rp_1 lets rows be found by ref_code, which is not part of the primary key.
        addIndex(new Index("pk_eam_rp", IndexType.PRIMARY_KEY, new String[]{"rp_code", "org_code"}));
        addIndex(new Index("ix_eam_rp_1", IndexType.NON_UNIQUE, new String[]{"ref_code"}));
    }

}
