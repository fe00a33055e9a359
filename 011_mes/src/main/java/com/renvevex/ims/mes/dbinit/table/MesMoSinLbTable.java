/*
 * Declares the schema for table mes_mo_sin_lb under system code "mes". The constructor registers
 * each column with its description constant and, for some, a default value. It then sets monthly
 * partitioning on created_date and adds a four-column primary key plus three single-column
 * non-unique indexes. Column descriptions come from MesColumnDescDef, except org_code, which takes
 * its text from BsColumnDescDef.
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

@DbMetaData
public class MesMoSinLbTable extends Table {
    /**
     * The whole definition is built here in the constructor, so a new column or index must be
     * registered here through addColumn or addIndex.
     */
    public MesMoSinLbTable() {
        // super(tableName, description);
        super("mes_mo_sin_lb", "工单生产入库LPN明细");
        this.setSystemCode("mes");
        //sin_code,org_code,lb_code,lbtype_code,lb_lpn_type,
        //lb_qty,ext_lb_code,extlb_lpn_type,extlbtype_code,pallet_code,
        //sku_code,prod_lotno,wp_rs,label_temp_code,mo_code,
        //remark

        this.addColumn(new Column("sin_code", MesColumnDescDef.SIN_CODE, false));
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("lb_code", MesColumnDescDef.LB_CODE, false));
        this.addColumn(new Column("lbtype_code", MesColumnDescDef.LBTYPE_CODE));
        // addColumn returns the Column, so setDefValue can be chained onto it; lb_lpn_type and
        // extlb_lpn_type both default to 0.
        this.addColumn(new Column("lb_lpn_type", MesColumnDescDef.LB_LPN_TYPE))
                .setDefValue(0);
        this.addColumn(new Column("lb_qty", MesColumnDescDef.LB_QTY, false));

        this.addColumn(new Column("ext_lb_code", MesColumnDescDef.EXT_LB_CODE));
        this.addColumn(new Column("extlb_lpn_type", MesColumnDescDef.EXTLB_LPN_TYPE))
                .setDefValue(0);
        this.addColumn(new Column("extlbtype_code", MesColumnDescDef.EXTLBTYPE_CODE));
        this.addColumn(new Column("pallet_code", MesColumnDescDef.PALLET_CODE));
        this.addColumn(new Column("sku_code", MesColumnDescDef.SKU_CODE));
        this.addColumn(new Column("prod_lotno", MesColumnDescDef.PROD_LOTNO));
        // wp_rs defaults to 99, unlike the two LPN type columns above, which default to 0.
        this.addColumn(new Column("wp_rs", MesColumnDescDef.WP_RS))
                .setDefValue(99);
        this.addColumn(new Column("label_temp_code", MesColumnDescDef.LABEL_TEMP_CODE));
        this.addColumn(new Column("mo_code", MesColumnDescDef.MO_CODE, false));
        this.addColumn(new Column("remark", MesColumnDescDef.REMARK));

        // The partition column, cycle type and cycle value are set together; here the cycle type
        // is MONTH and the cycle value is 6.
        this.setPartitionColumnCode("created_date");
        this.setPartitionCycleType(PartitionCycleType.MONTH);
        this.setCycleValue(6);

        // add index
        this.addIndex(new Index("pk_mes_mo_sin_lb", IndexType.PRIMARY_KEY, new String[]{"sin_code", "lb_code", "mo_code", "org_code"}));
        this.addIndex(new Index("ix_mes_mo_sin_lb_1", IndexType.NON_UNIQUE, new String[]{"sin_code"}));
        this.addIndex(new Index("ix_mes_mo_sin_lb_2", IndexType.NON_UNIQUE, new String[]{"lb_code"}));
        this.addIndex(new Index("ix_mes_mo_sin_lb_3", IndexType.NON_UNIQUE, new String[]{"ext_lb_code"}));
    }
}
