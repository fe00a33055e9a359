/*
 * Declares the mes_mo_lbwp_rp table for the mes system, following the same pattern as its sibling
 * tables. The constructor fills the Table base with columns, partition settings and indexes, in
 * that order. Rows are keyed by lbwp_id plus seq, so one lbwp_id may have several rows. The
 * o-prefixed and n-prefixed part columns form matching triples of material code, part code and
 * acclb code.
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
 * @description 标签流转维修明细表
 */
@DbMetaData
public class MesMoLbwpRpTable extends Table {

    public MesMoLbwpRpTable() {
        super("mes_mo_lbwp_rp", "标签流转维修明细表");
        this.setSystemCode("mes");

        this.addColumn(new Column("lbwp_id", MesColumnDescDef.LBWP_ID, false));

        this.addColumn(new Column("seq", MesColumnDescDef.SEQ, false));

        this.addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE, false));

        this.addColumn(new Column("mo_code", MesColumnDescDef.MO_CODE, false));

        this.addColumn(new Column("lb_code", MesColumnDescDef.LB_CODE, false));

        this.addColumn(new Column("mo_tpwp_id", MesColumnDescDef.MO_TPWP_ID, false));

        // Here ng_item_code passes false, unlike the same column in mes_mo_lbwp_qc.
        this.addColumn(new Column("ng_item_code", MesColumnDescDef.NG_ITEM_CODE, false));

        this.addColumn(new Column("spl_point_loc", MesColumnDescDef.SPL_POINT_LOC));

        this.addColumn(new Column("spl_item_value", MesColumnDescDef.SPL_ITEM_VALUE));

        this.addColumn(new Column("ng_cause", MesColumnDescDef.NG_CAUSE));

        this.addColumn(new Column("rp_meth_code", MesColumnDescDef.RP_METH_CODE));

        this.addColumn(new Column("rp_tool_code", MesColumnDescDef.RP_TOOL_CODE));

        // is_chg_part defaults to the lowercase string "n", the same default that is_reuse_lpn
        // gets below.
        this.addColumn(new Column("is_chg_part", MesColumnDescDef.IS_CHG_PART)).setDefValue("n");

        // The opart_, opart_mtrl and oacclb columns pair one-for-one with the npart_, npart_mtrl
        // and nacclb columns that follow, and all six use the two-argument constructor.
        this.addColumn(new Column("opart_mtrl_code", MesColumnDescDef.OPART_MTRL_CODE));

        this.addColumn(new Column("opart_code", MesColumnDescDef.OPART_CODE));

        this.addColumn(new Column("oacclb_code", MesColumnDescDef.OACCLB_CODE));

        this.addColumn(new Column("npart_mtrl_code", MesColumnDescDef.NPART_MTRL_CODE));

        this.addColumn(new Column("npart_code", MesColumnDescDef.NPART_CODE));

        this.addColumn(new Column("nacclb_code", MesColumnDescDef.NACCLB_CODE));

        this.addColumn(new Column("rp_lpn_qty", MesColumnDescDef.RP_LPN_QTY));

        // reuse_lpn_id and reuse_lpn, which follow this flag, are also built with the two-argument
        // constructor.
        this.addColumn(new Column("is_reuse_lpn", MesColumnDescDef.IS_REUSE_LPN)).setDefValue("n");

        this.addColumn(new Column("reuse_lpn_id", MesColumnDescDef.REUSE_LPN_ID));

        this.addColumn(new Column("reuse_lpn", MesColumnDescDef.REUSE_LPN));

        this.addColumn(new Column("remark", MesColumnDescDef.REMARK));

        this.setPartitionColumnCode("created_date");
        this.setPartitionCycleType(PartitionCycleType.MONTH);
        // A cycle value of 6 is used here, where the other four tables in this package set 3.
        this.setCycleValue(6);

        // The composite key matches the one in mes_mo_lbwp_qc, so a detail row in either table is
        // addressed by the same lbwp_id and seq pair.
        this.addIndex(new Index("pk_mes_mo_lbwp_rp", IndexType.PRIMARY_KEY, "lbwp_id", "seq"));
        this.addIndex(new Index("ix_mes_mo_lbwp_rp_1", IndexType.NON_UNIQUE, "ng_item_code"));
        this.addIndex(new Index("ix_mes_mo_lbwp_rp_2", IndexType.NON_UNIQUE, "mo_code"));
    }
}
