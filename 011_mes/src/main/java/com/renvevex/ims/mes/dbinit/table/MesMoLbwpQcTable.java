/*
 * Declares the mes_mo_lbwp_qc table for the mes system. The constructor registers columns,
 * partitions by created_date monthly with a cycle value of 3, and adds a primary key on lbwp_id
 * plus seq with two lookup indexes. Its layout overlaps mes_mo_lbwp_rp: both key on lbwp_id and
 * seq and index ng_item_code and mo_code.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

/**
 * @description 标签流转检测明细表
 */
@DbMetaData
public class MesMoLbwpQcTable extends Table {

    public MesMoLbwpQcTable() {
        super("mes_mo_lbwp_qc", "标签流转检测明细表");
        this.setSystemCode("mes");

        this.addColumn(new Column("lbwp_id", MesColumnDescDef.LBWP_ID, false));

        this.addColumn(new Column("seq", MesColumnDescDef.SEQ, false));

        this.addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE, false));

        this.addColumn(new Column("mo_code", MesColumnDescDef.MO_CODE, false));

        this.addColumn(new Column("lb_code", MesColumnDescDef.LB_CODE, false));

        this.addColumn(new Column("mo_tpwp_id", MesColumnDescDef.MO_TPWP_ID, false));

        this.addColumn(new Column("spl_prj_code", MesColumnDescDef.SPL_PRJ_CODE));

        // spl_item_rs both passes false and gets a default of 0 through the column that addColumn
        // returns.
        this.addColumn(new Column("spl_item_rs", MesColumnDescDef.SPL_ITEM_RS, false)).setDefValue(0);

        this.addColumn(new Column("ng_item_code", MesColumnDescDef.NG_ITEM_CODE));

        this.addColumn(new Column("spl_point_loc", MesColumnDescDef.SPL_POINT_LOC));

        this.addColumn(new Column("spl_item_value", MesColumnDescDef.SPL_ITEM_VALUE));

        this.addColumn(new Column("remark", MesColumnDescDef.REMARK));

        this.setPartitionColumnCode("created_date");
        this.setPartitionCycleType(PartitionCycleType.MONTH);
        this.setCycleValue(3);

        this.addIndex(new Index("pk_mes_mo_lbwp_qc", IndexType.PRIMARY_KEY, "lbwp_id", "seq"));
        // ng_item_code is built here with the two-argument constructor, whereas mes_mo_lbwp_rp
        // passes false for the same column.
        this.addIndex(new Index("ix_mes_mo_lbwp_qc_1", IndexType.NON_UNIQUE, "ng_item_code"));
        this.addIndex(new Index("ix_mes_mo_lbwp_qc_2", IndexType.NON_UNIQUE, "mo_code"));
    }
}
