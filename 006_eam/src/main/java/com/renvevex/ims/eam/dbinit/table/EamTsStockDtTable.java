/*
 * Declares the stock-taking detail table eam_ts_stock_dt and its storage settings. Each row holds
 * one position with its system quantity, counted quantity, difference, status, posting flag and
 * balancing fields, and is keyed by ts_code, seq and sub_seq within an org_code. The constructor
 * registers columns in a fixed order: the stored columns, then one column marked with
 * setStore(false), then the partition settings on created_date, and last the four-part primary key
 * and eight non-unique indexes.
 */
package com.renvevex.ims.eam.dbinit.table;

import com.renvevex.ims.eam.util.EamColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;

import java.math.BigDecimal;

/**
 * 表: 资产盘点明细表
 */
@DbMetaData
public class EamTsStockDtTable extends Table {

    public EamTsStockDtTable() {
        super("eam_ts_stock_dt", "资产盘点明细表");
        this.setSystemCode("eam");

        this.addColumn(new Column("org_code", EamColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("ts_code", EamColumnDescDef.TS_CODE, false));
        this.addColumn(new Column("seq", EamColumnDescDef.SEQ, false));
        // sub_seq adds a second number under seq, and both are in the key: for one ts_code and
        // org_code, seq 3 may hold sub_seq 1 and 2, but not two rows with seq 3 and sub_seq 1.
        this.addColumn(new Column("sub_seq", EamColumnDescDef.SUB_SEQ, false));

        this.addColumn(new Column("eam_model_src", EamColumnDescDef.EAM_MODEL_SRC, false));
        this.addColumn(new Column("eam_stock_id", EamColumnDescDef.EAM_STOCK_ID));
        this.addColumn(new Column("eam_code", EamColumnDescDef.EAM_CODE));
        this.addColumn(new Column("eam_model_code", EamColumnDescDef.EAM_MODEL_CODE, false));
        this.addColumn(new Column("store_code", EamColumnDescDef.STORE_CODE));
        this.addColumn(new Column("storesub_code", EamColumnDescDef.STORESUB_CODE));
        this.addColumn(new Column("storerack_code", EamColumnDescDef.STORERACK_CODE));
        this.addColumn(new Column("storeloc_code", EamColumnDescDef.STORELOC_CODE));

        // sys_qty, ts_fact_qty and diff_qty all default to BigDecimal.ZERO, so a row inserted
        // without quantities starts at 0, 0 and a difference of 0.
        this.addColumn(new Column("sys_qty", EamColumnDescDef.SYS_QTY, false))
                .setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("ts_fact_qty", EamColumnDescDef.TS_FACT_QTY, false))
                .setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("ts_fact_by", EamColumnDescDef.TS_FACT_BY));
        this.addColumn(new Column("ts_fact_date", EamColumnDescDef.TS_FACT_DATE));
        this.addColumn(new Column("diff_qty", EamColumnDescDef.DIFF_QTY, false))
                .setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("diff_cause", EamColumnDescDef.DIFF_CAUSE));
        // ts_stock_stat defaults to the integer 0 and is_post to the string "n", so new detail
        // rows start at status 0 with the post flag off.
        this.addColumn(new Column("ts_stock_stat", EamColumnDescDef.TS_STOCK_STAT, false))
                .setDefValue(0);
        this.addColumn(new Column("is_post", EamColumnDescDef.IS_POST, false))
                .setDefValue("n");
        this.addColumn(new Column("balanced_by", EamColumnDescDef.BALANCED_BY));
        this.addColumn(new Column("balanced_date", EamColumnDescDef.BALANCED_DATE));
        this.addColumn(new Column("remark", EamColumnDescDef.REMARK));

        //非存储字段
        this.addColumn(new Column("ts_fact_by_name", EamColumnDescDef.TS_FACT_BY_NAME))
                .setStore(false);

        // The table is partitioned on created_date with a MONTH cycle type and a cycle value of 6,
        // set through these three setters before the indexes are added.
        this.setPartitionColumnCode("created_date");
        this.setPartitionCycleType(PartitionCycleType.MONTH);
        this.setCycleValue(6);

        // seq is the second key column, not the first, so a search on seq without ts_code cannot
        // use this key; that is why ix_eam_ts_stock_dt_8 indexes seq on its own.
        this.addIndex(new Index("pk_eam_ts_stock_dt", IndexType.PRIMARY_KEY,
                new String[]{"ts_code", "seq", "sub_seq", "org_code"}));
        // eam_stock_id is nullable-style here (two-argument constructor) but indexed, so detail
        // rows can be found from a stock record id when one is set.
        this.addIndex(new Index("ix_eam_ts_stock_dt_1",
                IndexType.NON_UNIQUE,
                new String[]{"eam_stock_id"}));
        this.addIndex(new Index("ix_eam_ts_stock_dt_2",
                IndexType.NON_UNIQUE,
                new String[]{"eam_code"}));
        this.addIndex(new Index("ix_eam_ts_stock_dt_3",
                IndexType.NON_UNIQUE,
                new String[]{"eam_model_code"}));
        this.addIndex(new Index("ix_eam_ts_stock_dt_4",
                IndexType.NON_UNIQUE,
                new String[]{"store_code"}));
        this.addIndex(new Index("ix_eam_ts_stock_dt_5",
                IndexType.NON_UNIQUE,
                new String[]{"storesub_code"}));
        this.addIndex(new Index("ix_eam_ts_stock_dt_6",
                IndexType.NON_UNIQUE,
                new String[]{"storerack_code"}));
        this.addIndex(new Index("ix_eam_ts_stock_dt_7",
                IndexType.NON_UNIQUE,
                new String[]{"storeloc_code"}));
        this.addIndex(new Index("ix_eam_ts_stock_dt_8",
                IndexType.NON_UNIQUE,
                new String[]{"seq"}));

    }

}
