/*
 * Declares bs_wpmtrl_dt, the material detail lines under a bs_wpmtrl header, keyed by
 * wp_mrmlps_code and seq. Each line ties a process step (wp_code) to a material (mtrl_code) and a
 * main code, with dosage and prod_dosage quantities plus optional point_str and sku_code. Name,
 * specification and header-level columns are flagged setStore(false). The indexes cover step,
 * material and main-code lookups.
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
public class BsWpmtrlDtTable extends Table {
    public BsWpmtrlDtTable() {
        super("bs_wpmtrl_dt", "产品工序物料明细表");
        setSystemCode("bs");
        addColumn(new Column("wp_mrmlps_code", BsColumnDescDef.WP_MRMLPS_CODE, false));
        addColumn(new Column("seq", BsColumnDescDef.SEQ, false));
        addColumn(new Column("wp_code", BsColumnDescDef.WP_CODE, false));
        // wp_name, mtrl_spcl and main_spcl each sit beside a code column and are flagged
        // setStore(false), unlike the code columns themselves.
        addColumn(new Column("wp_name", BsColumnDescDef.WP_NAME))
                .setStore(false);
        addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE, false));
        addColumn(new Column("is_main", BsColumnDescDef.IS_MAIN, false));
        addColumn(new Column("main_code", BsColumnDescDef.MAIN_CODE, false));
        // Unlike bs_wpmtool_dt, dosage here gets no default value, while prod_dosage defaults to
        // BigDecimal.ONE rather than zero.
        addColumn(new Column("dosage", BsColumnDescDef.DOSAGE, false));
        addColumn(new Column("prod_dosage", BsColumnDescDef.PROD_DOSAGE, false)).setDefValue(BigDecimal.ONE);
        addColumn(new Column("point_str", BsColumnDescDef.POINT_STR));
        addColumn(new Column("sku_code", BsColumnDescDef.SKU_CODE));
        addColumn(new Column("mtrl_spcl", BsColumnDescDef.MTRL_SPCL))
                .setStore(false);
        addColumn(new Column("main_spcl", BsColumnDescDef.MAIN_SPCL))
                .setStore(false);
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // These columns mirror fields of the bs_wpmtrl header and are all flagged setStore(false).
        // mtrl_ver and mtrl_layer appear only in this detail table.
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false)).setStore(false);
        addColumn(new Column("prod_code", BsColumnDescDef.PROD_CODE, false)).setStore(false);
        addColumn(new Column("bom_ver", BsColumnDescDef.BOM_VER)).setStore(false);
        addColumn(new Column("bom_side", BsColumnDescDef.BOM_SIDE, false)).setStore(false);
        addColumn(new Column("tp_code", BsColumnDescDef.TP_CODE)).setStore(false);
        addColumn(new Column("mtrl_ver", BsColumnDescDef.MTRL_VER)).setStore(false);
        addColumn(new Column("mtrl_layer", BsColumnDescDef.MTRL_LAYER)).setStore(false);

        // The composite key lets one header hold any number of seq lines. bs_wpmtrl_dt_mas uses
        // the same pair for its key.
        addIndex(new Index("pk_bs_wpmtrl_dt", IndexType.PRIMARY_KEY, "wp_mrmlps_code", "seq"));
        addIndex(new Index("ix_bs_wpmtrl_dt_1", IndexType.NON_UNIQUE, "wp_code"));
        addIndex(new Index("ix_bs_wpmtrl_dt_2", IndexType.NON_UNIQUE, "mtrl_code"));
        addIndex(new Index("ix_bs_wpmtrl_dt_3", IndexType.NON_UNIQUE, "main_code"));
    }
}
