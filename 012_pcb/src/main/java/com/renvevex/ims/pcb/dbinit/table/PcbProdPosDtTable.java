/*
 * Declares pcb_prod_pos_dt, numbered position rows for a product version, keyed by org_code,
 * prod_code, prod_ver and seq. Each row holds a label_genre, set and pcs panel positions, and a
 * rectangle given by minimum and maximum x and y coordinates.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

/**
 * 产品标签位置明细表
 */
@DbMetaData
public class PcbProdPosDtTable extends Table {

    public PcbProdPosDtTable() {
        super("pcb_prod_pos_dt", "产品标签位置明细表");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE, false));
        addColumn(new Column("prod_code", PcbColumnDescDef.PROD_CODE, false));
        addColumn(new Column("prod_ver", PcbColumnDescDef.PROD_VER, false));
        addColumn(new Column("seq", PcbColumnDescDef.SEQ, false));
        addColumn(new Column("label_genre", PcbColumnDescDef.LABEL_GENRE));
        // set_pnl_pos and pcs_pnl_pos are separate columns, so one row can hold a set-level and a
        // pcs-level position at once.
        addColumn(new Column("set_pnl_pos", PcbColumnDescDef.SET_PNL_POS));
        addColumn(new Column("pcs_pnl_pos", PcbColumnDescDef.PCS_PNL_POS));
        // The rectangle takes four columns, x_min_coord and y_min_coord for one corner and
        // x_max_coord and y_max_coord for the other. Nothing here requires the minimum values to
        // be below the maximum ones.
        addColumn(new Column("x_min_coord", PcbColumnDescDef.X_MIN_COORD));
        addColumn(new Column("y_min_coord", PcbColumnDescDef.Y_MIN_COORD));
        addColumn(new Column("x_max_coord", PcbColumnDescDef.X_MAX_COORD));
        addColumn(new Column("y_max_coord", PcbColumnDescDef.Y_MAX_COORD));
        addColumn(new Column("remark", PcbColumnDescDef.REMARK));

        // prod_ver is part of the key, so each version keeps its own seq numbering. Versions A and
        // B may both have seq 1.
        addIndex(new Index("pk_pcb_prod_pos_dt", IndexType.PRIMARY_KEY, new String[] { "org_code", "prod_code", "prod_ver", "seq" }));
    }
}
