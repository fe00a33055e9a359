/*
 * Declares the detail table bs_wpmtool_dt by registering its columns and indexes with the
 * inherited Table builder inside the constructor. Rows are keyed by wp_mrmlps_code plus seq, so
 * one header code from bs_wpmtool can carry many numbered lines. Each line links a process step
 * (wp_code) to an item (mmd_code) and a main item code. The five columns at the end repeat header
 * fields but are flagged setStore(false).
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

@DbMetaData
public class BsWpmtoolDtTable extends Table {
    public BsWpmtoolDtTable() {
        super("bs_wpmtool_dt", "产品工序工装明细表");
        setSystemCode("bs");
        addColumn(new Column("wp_mrmlps_code", BsColumnDescDef.WP_MRMLPS_CODE, false));
        addColumn(new Column("seq", BsColumnDescDef.SEQ, false));
        addColumn(new Column("wp_code", BsColumnDescDef.WP_CODE, false));
        addColumn(new Column("mmd_code", BsColumnDescDef.MMD_CODE, false));
        // is_main_mmd gets a default of "y" and dosage a default of BigDecimal.ZERO, so these are
        // the values named for a line that gives neither.
        addColumn(new Column("is_main_mmd", BsColumnDescDef.IS_MAIN_MMD, false))
                .setDefValue("y");

        addColumn(new Column("main_mmd_code", BsColumnDescDef.MAIN_MMD_CODE, false));
        addColumn(new Column("dosage", BsColumnDescDef.DOSAGE, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false)).setStore(false);
        addColumn(new Column("prod_code", BsColumnDescDef.PROD_CODE, false)).setStore(false);
        addColumn(new Column("bom_ver", BsColumnDescDef.BOM_VER)).setStore(false);
        addColumn(new Column("bom_side", BsColumnDescDef.BOM_SIDE, false)).setStore(false);
        addColumn(new Column("tp_code", BsColumnDescDef.TP_CODE)).setStore(false);

        // Because the primary key combines header code and seq, the same wp_code or mmd_code may
        // appear on several lines of one header. The three non-unique indexes cover lookups by
        // step, item and main item.
        addIndex(new Index("pk_bs_wpmtool_dt", IndexType.PRIMARY_KEY, "wp_mrmlps_code", "seq"));
        addIndex(new Index("ix_bs_wpmtool_dt_1", IndexType.NON_UNIQUE, "wp_code"));
        addIndex(new Index("ix_bs_wpmtool_dt_2", IndexType.NON_UNIQUE, "mmd_code"));
        addIndex(new Index("ix_bs_wpmtool_dt_3", IndexType.NON_UNIQUE, "main_mmd_code"));
    }
}
