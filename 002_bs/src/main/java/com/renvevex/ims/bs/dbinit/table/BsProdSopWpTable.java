/*
 * Defines bs_prod_sop_wp under system code "bs". Rows are keyed by sop_code plus seq, and a unique
 * index stops one product, BOM and process combination from repeating under the same sop_code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsProdSopWpTable extends Table {
    public BsProdSopWpTable(){
        super("bs_prod_sop_wp","产品作业指导书明细表");
        this.setSystemCode("bs");
        this.addColumn(new Column("sop_code", BsColumnDescDef.SOP_CODE,false));
        this.addColumn(new Column("seq", BsColumnDescDef.SEQ,false));
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE,false));
        this.addColumn(new Column("prod_code", BsColumnDescDef.PROD_CODE,false));
        // bom_ver through wp_code use the two-argument Column constructor, unlike the four
        // key-related columns above, which pass false.
        this.addColumn(new Column("bom_ver", BsColumnDescDef.BOM_VER));
        this.addColumn(new Column("bom_side", BsColumnDescDef.BOM_SIDE));
        this.addColumn(new Column("tp_code", BsColumnDescDef.TP_CODE));
        this.addColumn(new Column("wp_code", BsColumnDescDef.WP_CODE));
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
        this.addIndex(new Index("pk_bs_prod_sop_wp",IndexType.PRIMARY_KEY,"sop_code","seq"));
        // Uniqueness spans seven columns, so two rows under one sop_code may share a prod_code
        // only if they differ in bom_ver, bom_side, tp_code, wp_code or org_code.
        this.addIndex(new Index("uk_bs_prod_sop_wp",IndexType.UNIQUE,"sop_code","prod_code","bom_ver","bom_side","tp_code","wp_code","org_code"));
    }
}
