/*
 * Declares pcb_prod_mi_post, keyed by prod_mi_id, wp_code and ps_code. Each process has one row
 * per post, with a gop_code and std_pnum.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

/**
 * 产品工程岗位表
 */
@DbMetaData
public class PcbProdMiPostTable extends Table {

    public PcbProdMiPostTable() {
        super("pcb_prod_mi_post", "产品工程岗位表");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("prod_mi_id", PcbColumnDescDef.PROD_MI_ID, false));
        addColumn(new Column("wp_code", PcbColumnDescDef.WP_CODE, false));
        addColumn(new Column("ps_code", PcbColumnDescDef.PS_CODE, false));
        addColumn(new Column("gop_code", PcbColumnDescDef.GOP_CODE));
        addColumn(new Column("std_pnum", PcbColumnDescDef.STD_PNUM));
        addColumn(new Column("remark", PcbColumnDescDef.REMARK));

        // Like the other pcb_prod_mi tables, the key starts with prod_mi_id and has no org_code,
        // so prod_mi_id values alone separate one set of rows from another.
        addIndex(new Index("pk_pcb_prod_mi_post", IndexType.PRIMARY_KEY, new String[] { "prod_mi_id", "wp_code", "ps_code" }));
    }
}
