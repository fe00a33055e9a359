/*
 * Describes the mes_pgm_hd table with system code smt. The constructor adds eight columns and then
 * msg_level, which is marked with setStore(false). It finishes with a primary key on pgm_id and a
 * unique index over the product, line, side, version and organization columns.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

/**
 * 程序主Table对象

 */
@DbMetaData
public class MesPgmHdTable extends Table {
    public MesPgmHdTable() {
        super("mes_pgm_hd", "程序主表");
        setSystemCode("smt");

        addColumn(new Column("pgm_id", MesColumnDescDef.PGM_ID, false));
        addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE, false));
        addColumn(new Column("prod_code", MesColumnDescDef.PROD_CODE, false));
        // pl_code here takes its description from BsColumnDescDef and has no default, whereas
        // mes_pgm_file_history and mes_pgm_log give their pl_code a "-" default.
        addColumn(new Column("pl_code", BsColumnDescDef.PL_CODE, false));
        addColumn(new Column("bom_side", BsColumnDescDef.BOM_SIDE, false));
        addColumn(new Column("bom_ver", MesColumnDescDef.BOM_VER));
        addColumn(new Column("attr_src_type", MesColumnDescDef.ATTR_SRC_TYPE, false));
        addColumn(new Column("remark", MesColumnDescDef.REMARK));

        // msg_level is the only column in this table passed to setStore(false).
        addColumn(new Column("msg_level", MesColumnDescDef.MSG_LEVEL)).setStore(false);

        addIndex(new Index("pk_mes_pgm_hd", IndexType.PRIMARY_KEY, new String[]{"pgm_id"}));
        // With this UNIQUE index, product A on line L1, side T, version 1 in organization O can
        // hold only one pgm_id; changing any of the five values allows another.
        addIndex(new Index("ix_mes_pgm_hd_pk", IndexType.UNIQUE, new String[]{"prod_code", "pl_code", "bom_side", "bom_ver", "org_code"}));
    }
}
