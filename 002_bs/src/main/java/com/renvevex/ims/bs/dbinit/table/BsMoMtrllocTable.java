/*
 * Builds the schema definition for bs_mo_mtrlloc entirely inside the Table constructor. Columns
 * are registered in order through addColumn, and several get a default value or setStore(false)
 * applied to the object addColumn returns. Partition settings come next, and indexes are declared
 * last. The super call must run first because it sets the physical table name and its description.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;

import java.math.BigDecimal;

/**
 * 工单排位表
 */
@DbMetaData
public class BsMoMtrllocTable extends Table {
    public BsMoMtrllocTable() {
        super("bs_mo_mtrlloc", "工单排位表");
        setSystemCode("bs");
        // mtrlloc_id alone forms the primary key declared below, so many rows may share the same
        // mo_code, wp_code or mtrl_code.
        addColumn(new Column("mtrlloc_id", BsColumnDescDef.MTRLLOC_ID, false));
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("mo_code", BsColumnDescDef.MO_CODE, false));
        // The location codes from wp_code through pos_code all default to the string "-". Only
        // wp_code takes false as a third argument; the four after it use the two-argument
        // constructor.
        addColumn(new Column("wp_code", BsColumnDescDef.WP_CODE, false)).setDefValue("-");
        addColumn(new Column("pl_code", BsColumnDescDef.PL_CODE)).setDefValue("-");
        addColumn(new Column("dev_code", BsColumnDescDef.DEV_CODE)).setDefValue("-");
        addColumn(new Column("sub_code", BsColumnDescDef.SUB_CODE)).setDefValue("-");
        addColumn(new Column("pos_code", BsColumnDescDef.POS_CODE)).setDefValue("-");
        addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE, false));
        // Flag columns take single-letter string defaults: is_main starts as "y", while fbl_cmp,
        // nctl_ld, is_mixed and locgrp_flag start as "n".
        addColumn(new Column("is_main", BsColumnDescDef.IS_MAIN, false)).setDefValue("y");
        addColumn(new Column("main_code", BsColumnDescDef.MAIN_CODE, false));
        // Quantity columns get BigDecimal defaults: dosage, top_dosage and bot_dosage start at
        // zero, whereas prod_dosage starts at one.
        addColumn(new Column("dosage", BsColumnDescDef.DOSAGE, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("point_str", BsColumnDescDef.POINT_STR));
        addColumn(new Column("sku_code", BsColumnDescDef.SKU_CODE));
        // pos_type and track_num take an integer 0 default rather than a BigDecimal one.
        addColumn(new Column("pos_type", BsColumnDescDef.POS_TYPE, false)).setDefValue(0);
        addColumn(new Column("fed_desc", BsColumnDescDef.FED_DESC));
        addColumn(new Column("top_dosage", BsColumnDescDef.TOP_DOSAGE, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("bot_dosage", BsColumnDescDef.BOT_DOSAGE, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("fbl_cmp", BsColumnDescDef.FBL_CMP, false)).setDefValue("n");
        addColumn(new Column("nctl_ld", BsColumnDescDef.NCTL_LD, false)).setDefValue("n");
        addColumn(new Column("verb_code", BsColumnDescDef.VERB_CODE));
        addColumn(new Column("pole_value", BsColumnDescDef.POLE_VALUE));
        addColumn(new Column("track_num", BsColumnDescDef.TRACK_NUM, false)).setDefValue(0);
        addColumn(new Column("is_mixed", BsColumnDescDef.IS_MIXED, false)).setDefValue("n");
        addColumn(new Column("locgrp_flag", BsColumnDescDef.LOCGRP_FLAG, false)).setDefValue("n");
        addColumn(new Column("prod_dosage", BsColumnDescDef.PROD_DOSAGE, false)).setDefValue(BigDecimal.ONE);
        addColumn(new Column("remark", BsColumnDescDef.REMARK));
        // chpl_mtrl_stat and chpl_stat are the only columns in this table marked with
        // setStore(false).
        addColumn(new Column("chpl_mtrl_stat", BsColumnDescDef.CHPL_MTRL_STAT)).setStore(false);
        addColumn(new Column("chpl_stat", BsColumnDescDef.CHPL_STAT)).setStore(false);

        // Partitioning is keyed on created_date, which is not among the columns added above. It
        // pairs a MONTH cycle type with a cycle value of 6, whereas bs_mo_pcb uses YEAR with 1.
        setPartitionColumnCode("created_date");
        setPartitionCycleType(PartitionCycleType.MONTH);
        setCycleValue(6);
        
        addIndex(new Index("pk_bs_mo_mtrlloc", IndexType.PRIMARY_KEY, new String[]{"mtrlloc_id"}));
        // The three non-unique indexes cover mo_code, wp_code and mtrl_code, since none of them is
        // part of the single-column key.
        addIndex(new Index("ix_bs_mo_mtrlloc_1", IndexType.NON_UNIQUE, new String[]{"mo_code"}));
        addIndex(new Index("ix_bs_mo_mtrlloc_2", IndexType.NON_UNIQUE, new String[]{"wp_code"}));
        addIndex(new Index("ix_bs_mo_mtrlloc_3", IndexType.NON_UNIQUE, new String[]{"mtrl_code"}));
    }
}
