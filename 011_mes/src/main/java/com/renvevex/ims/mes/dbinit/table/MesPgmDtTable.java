/*
 * Builds the definition of the mes_pgm_dt table inside the constructor of one Table subclass. The
 * constructor passes the table code and caption to super and sets the system code to smt. It then
 * adds twenty-two columns in order, followed by three indexes. The index column lists are plain
 * strings that must match the column codes added above, so renaming a column means editing those
 * lists as well.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

import java.math.BigDecimal;

/**
 * 程序明细Table对象

 */
@DbMetaData
public class MesPgmDtTable extends Table {
    public MesPgmDtTable() {
        super("mes_pgm_dt", "程序明细表");
        setSystemCode("smt");

        addColumn(new Column("pgm_id", MesColumnDescDef.PGM_ID, false));
        addColumn(new Column("seq", MesColumnDescDef.SEQ, false));
        addColumn(new Column("wp_code", MesColumnDescDef.WP_CODE, false));
        // dev_code, sub_code and pos_code all default to the string "-", and mes_pgm_grp_mtrlloc
        // declares the same three defaults.
        addColumn(new Column("dev_code", MesColumnDescDef.DEV_CODE, false)).setDefValue("-");
        addColumn(new Column("sub_code", MesColumnDescDef.SUB_CODE, false)).setDefValue("-");
        addColumn(new Column("pos_code", MesColumnDescDef.POS_CODE, false)).setDefValue("-");
        addColumn(new Column("mtrl_code", MesColumnDescDef.MTRL_CODE, false));
        addColumn(new Column("point_loc", MesColumnDescDef.POINT_LOC));
        addColumn(new Column("dosage", MesColumnDescDef.DOSAGE, false)).setDefValue(BigDecimal.ZERO);
        // pos_type takes its description from BsColumnDescDef and an integer default of 0, while
        // the dosage and coordinate columns around it default to BigDecimal.ZERO.
        addColumn(new Column("pos_type", BsColumnDescDef.POS_TYPE, false)).setDefValue(0);
        addColumn(new Column("pole_value", MesColumnDescDef.POLE_VALUE));
        addColumn(new Column("verb_code", MesColumnDescDef.VERB_CODE));
        addColumn(new Column("x_point", MesColumnDescDef.X_POINT, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("y_point", MesColumnDescDef.Y_POINT, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("r_point", MesColumnDescDef.R_POINT, false)).setDefValue(BigDecimal.ZERO);
        // is_skip and, further down, locgrp_flag both default to the string "n".
        addColumn(new Column("is_skip", MesColumnDescDef.IS_SKIP, false)).setDefValue("n");
        addColumn(new Column("fed_desc", MesColumnDescDef.FED_DESC));
        addColumn(new Column("board_code", MesColumnDescDef.BOARD_CODE));
        addColumn(new Column("locgrp_flag", MesColumnDescDef.LOCGRP_FLAG, false)).setDefValue("n");
        addColumn(new Column("topguidepos", MesColumnDescDef.TOPGUIDEPOS));
        addColumn(new Column("mcfilename",MesColumnDescDef.MCFILENAME));
        addColumn(new Column("remark", MesColumnDescDef.REMARK));
        // The key is the pair pgm_id plus seq: rows (P1, 1) and (P1, 2) may coexist, but a second
        // (P1, 1) would clash.
        addIndex(new Index("pk_mes_pgm_dt", IndexType.PRIMARY_KEY, new String[]{"pgm_id", "seq"}));
        // Both secondary indexes are NON_UNIQUE, so many rows may share one mtrl_code or one
        // dev_code.
        addIndex(new Index("ix_mes_pgm_dt_1", IndexType.NON_UNIQUE, new String[]{"mtrl_code"}));
        addIndex(new Index("ix_mes_pgm_dt_2", IndexType.NON_UNIQUE, new String[]{"dev_code"}));
    }
}
