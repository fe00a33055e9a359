/*
 * Declares eam_ts_model_dt for system code "eam", with numbered rows (seq) under a ts_code and
 * org_code. Each row names an eam_model_code, its eam_model_src and an optional store_code. It
 * also holds sys_qty, ts_fact_qty, diff_qty, diff_cause and is_bts.
 */
package com.renvevex.ims.eam.dbinit.table;

import com.renvevex.ims.eam.util.EamColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

/**
 * 资产盘点型号表
 */
@DbMetaData
public class EamTsModelDtTable extends Table {

    public EamTsModelDtTable() {
        super("eam_ts_model_dt", "资产盘点型号表");
        setSystemCode("eam");
        addColumn(new Column("org_code", EamColumnDescDef.ORG_CODE, false));
        addColumn(new Column("ts_code", EamColumnDescDef.TS_CODE, false));
        addColumn(new Column("seq", EamColumnDescDef.SEQ, false));
        // eam_model_src has no default here, whereas eam_rp defaults it to 2.
        addColumn(new Column("eam_model_src", EamColumnDescDef.EAM_MODEL_SRC, false));
        addColumn(new Column("eam_model_code", EamColumnDescDef.EAM_MODEL_CODE, false));
        addColumn(new Column("store_code", EamColumnDescDef.STORE_CODE));
        // All three quantity columns default to BigDecimal.ZERO. diff_qty is its own stored
        // column, and nothing here computes it from the other two.
        addColumn(new Column("sys_qty", EamColumnDescDef.SYS_QTY, false))
            .setDefValue(BigDecimal.ZERO);
        addColumn(new Column("ts_fact_qty", EamColumnDescDef.TS_FACT_QTY, false))
            .setDefValue(BigDecimal.ZERO);
        addColumn(new Column("diff_qty", EamColumnDescDef.DIFF_QTY, false))
            .setDefValue(BigDecimal.ZERO);
        addColumn(new Column("diff_cause", EamColumnDescDef.DIFF_CAUSE));
        // is_bts defaults to the string "n", while eam_spare_mt_hd uses "y" as the default for
        // is_valid.
        addColumn(new Column("is_bts", EamColumnDescDef.IS_BTS, false))
            .setDefValue("n");
        addColumn(new Column("remark", EamColumnDescDef.REMARK));
        // The key takes eam_ts_hd's ts_code and org_code and adds seq. eam_model_code and
        // store_code each get a separate non-unique index.
        addIndex(new Index("pk_eam_ts_model_dt", IndexType.PRIMARY_KEY, new String[]{"ts_code", "seq", "org_code"}));
        addIndex(new Index("ix_eam_ts_model_dt_1", IndexType.NON_UNIQUE, new String[]{"eam_model_code"}));
        addIndex(new Index("ix_eam_ts_model_dt_2", IndexType.NON_UNIQUE, new String[]{"store_code"}));
    }

}
