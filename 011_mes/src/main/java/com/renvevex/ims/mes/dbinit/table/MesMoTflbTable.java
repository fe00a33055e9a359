/*
 * Declares the schema for table mes_mo_tflb under system code "mes". Each row pairs an lb_code
 * with a new_lb_code and holds a type code and a decimal quantity for each side, optional
 * bat_lbwp_id and mo_tpwp_id references, and a tf_src_type. The table is partitioned monthly on
 * created_date with cycle value 3. Besides the key, it is indexed on mo_code, lb_code and
 * new_lb_code, each on its own.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

import java.math.BigDecimal;

@DbMetaData
public class MesMoTflbTable extends Table {
    public MesMoTflbTable() {
        // super(tableName, description);
        super("mes_mo_tflb", "工单标签转换表");
        this.setSystemCode("mes");

        //org_code,mo_code,lb_code,new_lb_code,lbtype_code,
        //lb_qty,new_lbtype_code,new_lb_qty,bat_lbwp_id,mo_tpwp_id,
        //tf_src_type,remark
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("mo_code", MesColumnDescDef.MO_CODE, false));
        this.addColumn(new Column("lb_code", MesColumnDescDef.LB_CODE, false));
        this.addColumn(new Column("new_lb_code", MesColumnDescDef.NEW_LB_CODE, false));
        this.addColumn(new Column("lbtype_code", MesColumnDescDef.LBTYPE_CODE, false));
        // lb_qty and new_lb_qty both default to BigDecimal.ZERO, so each side of a pairing starts
        // at decimal zero.
        this.addColumn(new Column("lb_qty",MesColumnDescDef.LB_QTY, false))
                .setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("new_lbtype_code",MesColumnDescDef.NEW_LBTYPE_CODE,false));
        this.addColumn(new Column("new_lb_qty", MesColumnDescDef.NEW_LB_QTY, false))
                .setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("bat_lbwp_id", MesColumnDescDef.BAT_LBWP_ID));
        this.addColumn(new Column("mo_tpwp_id", MesColumnDescDef.MO_TPWP_ID));
        // tf_src_type defaults to 1.
        this.addColumn(new Column("tf_src_type", MesColumnDescDef.TF_SRC_TYPE))
                .setDefValue(1);
        this.addColumn(new Column("remark", MesColumnDescDef.REMARK));

        this.setPartitionColumnCode("created_date");
        this.setPartitionCycleType(PartitionCycleType.MONTH);
        // The cycle value here is 3, where MesMoSinTable and MesMoSinLbTable use 6.
        this.setCycleValue(3);

        // add index
        // unique
        this.addIndex(new Index("pk_mes_mo_tflb", IndexType.PRIMARY_KEY, new String[]{"mo_code",  "lb_code", "new_lb_code", "org_code"}));
        // non unique
        this.addIndex(new Index("ix_mes_mo_tflb_1", IndexType.NON_UNIQUE, new String[]{"mo_code"}));
        this.addIndex(new Index("ix_mes_mo_tflb_2", IndexType.NON_UNIQUE, new String[]{"lb_code"}));
        this.addIndex(new Index("ix_mes_mo_tflb_3", IndexType.NON_UNIQUE, new String[]{"new_lb_code"}));
    }
}
