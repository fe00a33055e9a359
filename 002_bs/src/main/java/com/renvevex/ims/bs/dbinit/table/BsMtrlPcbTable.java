/*
 * Defines the bs_mtrl_pcb table, with one row per material and org code. Each row holds a material
 * type, a deduction flag, and dimension, ink, viscosity, resin, freezing and cutting figures. The
 * constructor adds all columns first and then the primary key.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsMtrlPcbTable extends Table {

    public BsMtrlPcbTable() {
        super("bs_mtrl_pcb", "物料信息PCB属性表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE, false));
        // pcb_mtrl_type defaults to the int 0 and deduction to the string n. Across these tables,
        // y/n flag columns take string defaults while type codes take integers.
        addColumn(new Column("pcb_mtrl_type", BsColumnDescDef.PCB_MTRL_TYPE, false)).setDefValue(0);
        addColumn(new Column("deduction", BsColumnDescDef.DEDUCTION, false)).setDefValue("n");
        // The pp, copper, board, film, plate and flake groups each declare length then width, with
        // thickness after them where present. None of these dimension columns gets a default.
        addColumn(new Column("pp_length", BsColumnDescDef.PP_LENGTH, false));
        addColumn(new Column("pp_width", BsColumnDescDef.PP_WIDTH, false));
        addColumn(new Column("pp_thick", BsColumnDescDef.PP_THICK, false));
        addColumn(new Column("mtrl_wastage", BsColumnDescDef.MTRL_WASTAGE, false));
        // pp_unit defaults to the int 1, the only default among the pp and copper columns.
        addColumn(new Column("pp_unit", BsColumnDescDef.PP_UNIT, false)).setDefValue(1);
        addColumn(new Column("copper_length", BsColumnDescDef.COPPER_LENGTH, false));
        addColumn(new Column("copper_width", BsColumnDescDef.COPPER_WIDTH, false));
        addColumn(new Column("copper_thick", BsColumnDescDef.COPPER_THICK, false));

        // ink_colour is the only column from here down that uses the two-argument Column form;
        // every column from ink_wait_time to flake_width passes false.
        addColumn(new Column("ink_colour", BsColumnDescDef.INK_COLOUR));
        addColumn(new Column("ink_wait_time", BsColumnDescDef.INK_WAIT_TIME, false));
        addColumn(new Column("open_shelf_time", BsColumnDescDef.OPEN_SHELF_TIME, false));
        addColumn(new Column("max_visc", BsColumnDescDef.MAX_VISC, false));
        addColumn(new Column("min_visc", BsColumnDescDef.MIN_VISC, false));
        addColumn(new Column("board_copper_thick", BsColumnDescDef.BOARD_COPPER_THICK, false));
        addColumn(new Column("board_length", BsColumnDescDef.BOARD_LENGTH, false));
        addColumn(new Column("board_width", BsColumnDescDef.BOARD_WIDTH, false));
        addColumn(new Column("board_thick", BsColumnDescDef.BOARD_THICK, false));
        addColumn(new Column("resin_temp_dpart", BsColumnDescDef.RESIN_TEMP_DPART, false));
        addColumn(new Column("resin_temp_times", BsColumnDescDef.RESIN_TEMP_TIMES, false));
        addColumn(new Column("resin_cool_dpart", BsColumnDescDef.RESIN_COOL_DPART, false));
        addColumn(new Column("frozen_qty", BsColumnDescDef.FROZEN_QTY, false));
        addColumn(new Column("thaw_time", BsColumnDescDef.THAW_TIME, false));
        addColumn(new Column("film_length", BsColumnDescDef.FILM_LENGTH, false));
        addColumn(new Column("film_width", BsColumnDescDef.FILM_WIDTH, false));
        addColumn(new Column("film_thick", BsColumnDescDef.FILM_THICK, false));
        addColumn(new Column("plate_length", BsColumnDescDef.PLATE_LENGTH, false));
        addColumn(new Column("plate_width", BsColumnDescDef.PLATE_WIDTH, false));
        addColumn(new Column("flake_length", BsColumnDescDef.FLAKE_LENGTH, false));
        addColumn(new Column("flake_width", BsColumnDescDef.FLAKE_WIDTH, false));

        // Only mtrl_code and org_code form the key, so every attribute above is stored once per
        // material and org code.
        addIndex(new Index("pk_bs_mtrl_pcb", IndexType.PRIMARY_KEY, "mtrl_code", "org_code"));
    }
}
