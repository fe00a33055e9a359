/*
 * Declares the partitioned table mes_mo_lbwp_tflb. Each row pairs one label, given by lb_code,
 * lbtype_code and lb_qty, with a second label given by the new_* columns. Its composite primary
 * key lets several rows share a single bat_lbwp_id, the same column that is indexed in
 * mes_mo_lbwp.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

import java.math.BigDecimal;

@DbMetaData
public class MesMoLbwpTflbTable extends Table {
    public MesMoLbwpTflbTable() {
        super("mes_mo_lbwp_tflb","标签转换日志表");
        this.setSystemCode("mes");
        this.addColumn(new Column("bat_lbwp_id", MesColumnDescDef.BAT_LBWP_ID,false));
        this.addColumn(new Column("seq", MesColumnDescDef.SEQ,false));
        this.addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE,false));
        this.addColumn(new Column("mo_code", MesColumnDescDef.MO_CODE,false));
        this.addColumn(new Column("lb_code", MesColumnDescDef.LB_CODE,false));
        this.addColumn(new Column("lbtype_code", MesColumnDescDef.LBTYPE_CODE,false));
        this.addColumn(new Column("mo_tpwp_id", MesColumnDescDef.MO_TPWP_ID));
        // lb_qty and new_lb_qty both carry the flag with a zero default, and tf_src_type below
        // defaults to 1.
        this.addColumn(new Column("lb_qty", MesColumnDescDef.LB_QTY,false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("new_lb_code", MesColumnDescDef.NEW_LB_CODE,false));
        this.addColumn(new Column("new_lbtype_code", MesColumnDescDef.NEW_LBTYPE_CODE,false));
        this.addColumn(new Column("new_lb_qty", MesColumnDescDef.NEW_LB_QTY,false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("pallet_code", MesColumnDescDef.PALLET_CODE));
        this.addColumn(new Column("tf_src_type", MesColumnDescDef.TF_SRC_TYPE,false)).setDefValue(1);
        this.addColumn(new Column("remark", MesColumnDescDef.REMARK));
        // old_lb_qty is the only column in this table flagged setStore(false).
        this.addColumn(new Column("old_lb_qty", MesColumnDescDef.OLD_LB_QTY)).setStore(false);
        this.setPartitionColumnCode("created_date");
        this.setPartitionCycleType(PartitionCycleType.MONTH);
        this.setCycleValue(3);
        // The key is ordered bat_lbwp_id then seq, so seq tells apart rows that share one
        // bat_lbwp_id. A second row with the same pair collides with the key. Separate indexes on
        // lb_code and new_lb_code let rows be found from either label.
        this.addIndex(new Index("pk_mes_mo_lbwp_tflb", IndexType.PRIMARY_KEY, new String[]{"bat_lbwp_id","seq"}));
        this.addIndex(new Index("ix_mes_mo_lbwp_tflb_1", IndexType.NON_UNIQUE, new String[]{"lb_code"}));
        this.addIndex(new Index("ix_mes_mo_lbwp_tflb_2", IndexType.NON_UNIQUE, new String[]{"new_lb_code"}));
        this.addIndex(new Index("ix_mes_mo_lbwp_tflb_3", IndexType.NON_UNIQUE, new String[]{"mo_code"}));
    }
}
