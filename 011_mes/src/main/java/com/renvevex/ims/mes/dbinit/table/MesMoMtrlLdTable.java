/*
 * Defines the mes_mo_mtrl_ld table for the mes system, where each row is one loading record keyed
 * by ld_inc. The columns cover the work order and product, the location codes from workstation to
 * position, the material and the LPN loaded, who loaded and unloaded it and when, the quantity
 * counters, the transfer fields and the loading QC fields. After the columns, the constructor sets
 * monthly partitioning on created_date and then adds the primary key and nine single-column
 * non-unique indexes.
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

/**
 * @description: 工单上料表
 */
@DbMetaData
public class MesMoMtrlLdTable extends Table {

    public MesMoMtrlLdTable(){

        super("mes_mo_mtrl_ld","工单上料表");

        this.setSystemCode("mes");

        Column column;

        column = new Column("ld_inc", MesColumnDescDef.LD_INC,false);
        addColumn(column);

        column = new Column("org_code", MesColumnDescDef.ORG_CODE,false);
        addColumn(column);

        column = new Column("mn_inc", MesColumnDescDef.MN_INC,false);
        addColumn(column);

        column = new Column("mo_code", MesColumnDescDef.MO_CODE,false);
        addColumn(column);

        column = new Column("prod_code", MesColumnDescDef.PROD_CODE,false);
        addColumn(column);

        column = new Column("wp_code", MesColumnDescDef.WP_CODE,false);
        // The six location columns from wp_code to pos_code default to "-". A load recorded
        // without a device therefore stores "-" in dev_code, and the wp_code index groups all such
        // unset rows under "-".
        column.setDefValue("-");
        addColumn(column);

        column = new Column("pl_code", MesColumnDescDef.PL_CODE,false);
        column.setDefValue("-");
        addColumn(column);

        column = new Column("dev_code", MesColumnDescDef.DEV_CODE,false);
        column.setDefValue("-");
        addColumn(column);

        column = new Column("wu_code", MesColumnDescDef.WU_CODE,false);
        column.setDefValue("-");
        addColumn(column);

        column = new Column("sub_code", MesColumnDescDef.SUB_CODE,false);
        column.setDefValue("-");
        addColumn(column);

        column = new Column("pos_code", MesColumnDescDef.POS_CODE,false);
        column.setDefValue("-");
        addColumn(column);

        // pos_type defaults to 0 and mtrl_spcl to 1. The meaning of these codes is defined outside
        // this class.
        column = new Column("pos_type", BsColumnDescDef.POS_TYPE, false);
        column.setDefValue(0);
        addColumn(column);

        column = new Column("mtrl_code", MesColumnDescDef.MTRL_CODE,false);
        addColumn(column);

        column = new Column("mtrl_spcl", BsColumnDescDef.MTRL_SPCL,false);
        column.setDefValue(1);
        addColumn(column);

        column = new Column("dosage", MesColumnDescDef.DOSAGE,false);
        column.setDefValue(BigDecimal.ZERO);
        addColumn(column);

        // is_main defaults to "y", but main_code has no default, so its value has to come from the
        // insert.
        column = new Column("is_main", MesColumnDescDef.IS_MAIN,false);
        column.setDefValue("y");
        addColumn(column);

        column = new Column("main_code", MesColumnDescDef.MAIN_CODE,false);
        addColumn(column);

        column = new Column("lpn_id", MesColumnDescDef.LPN_ID,false);
        addColumn(column);

        // lpn uses the two-argument form, unlike lpn_id. Both have their own index below, so a
        // record can be looked up by either one.
        column = new Column("lpn", MesColumnDescDef.LPN);
        addColumn(column);

        // ld_stat starts at 1. ld_by, ld_date, ud_by and ud_date have no defaults.
        column = new Column("ld_stat", MesColumnDescDef.LD_STAT,false);
        column.setDefValue(1);
        addColumn(column);

        column = new Column("feeder_code", MesColumnDescDef.FEEDER_CODE);
        addColumn(column);

        // ld_qty and the used, loss, remain and suck quantities all default to BigDecimal.ZERO, so
        // each of them reads 0 on a new row until it is updated.
        column = new Column("ld_qty", MesColumnDescDef.LD_QTY,false);
        column.setDefValue(BigDecimal.ZERO);
        addColumn(column);

        column = new Column("ld_by", MesColumnDescDef.LD_BY);
        addColumn(column);

        column = new Column("ld_date", MesColumnDescDef.LD_DATE);
        addColumn(column);

        column = new Column("used_qty", BsColumnDescDef.USED_QTY,false);
        column.setDefValue(BigDecimal.ZERO);
        addColumn(column);

        column = new Column("loss_qty", MesColumnDescDef.LOSS_QTY,false);
        column.setDefValue(BigDecimal.ZERO);
        addColumn(column);

        column = new Column("remain_qty", MesColumnDescDef.REMAIN_QTY,false);
        column.setDefValue(BigDecimal.ZERO);
        addColumn(column);

        column = new Column("suck_qty", MesColumnDescDef.SUCK_QTY,false);
        column.setDefValue(BigDecimal.ZERO);
        addColumn(column);

        column = new Column("ud_by", MesColumnDescDef.UD_BY);
        addColumn(column);

        column = new Column("ud_date", MesColumnDescDef.UD_DATE);
        addColumn(column);

        column = new Column("tf_code", MesColumnDescDef.TF_CODE);
        addColumn(column);

        // tf_m_stat defaults to 0 and the two transfer quantity columns default to zero, while
        // tf_code can stay unset.
        column = new Column("tf_m_stat", BsColumnDescDef.TF_M_STAT,false);
        column.setDefValue(0);
        addColumn(column);

        column = new Column("tf_mod_qty", MesColumnDescDef.TF_MOD_QTY,false);
        column.setDefValue(BigDecimal.ZERO);
        addColumn(column);

        column = new Column("mod_used_qty", MesColumnDescDef.MOD_USED_QTY,false);
        column.setDefValue(BigDecimal.ZERO);
        addColumn(column);

        // is_ld_qc defaults to "n" and ld_qc_qlty to 0, but ld_qc_code has no default.
        column = new Column("is_ld_qc", MesColumnDescDef.IS_LD_QC,false);
        column.setDefValue("n");
        addColumn(column);

        column = new Column("ld_qc_code", MesColumnDescDef.LD_QC_CODE);
        addColumn(column);

        column = new Column("ld_qc_qlty", MesColumnDescDef.LD_QC_QLTY,false);
        column.setDefValue(0);
        addColumn(column);

        column = new Column("sku_code", MesColumnDescDef.SKU_CODE);
        addColumn(column);

        // chkqty_stat starts at 0. mtrlld_src is built with the two-argument form and has no
        // default.
        column = new Column("chkqty_stat", MesColumnDescDef.CHKQTY_STAT, false);
        column.setDefValue(0);
        addColumn(column);

        column = new Column("mtrlld_src", MesColumnDescDef.MTRLLD_SRC);
        addColumn(column);

        column = new Column("remark", MesColumnDescDef.REMARK);
        addColumn(column);

        // 分区
        setPartitionColumnCode("created_date");
        // Partitions are keyed on created_date, using the MONTH cycle type and a cycle value of 6.
        setPartitionCycleType(PartitionCycleType.MONTH);
        setCycleValue(6);


        // 索引
        Index index = new Index("pk_mes_mo_mtrl_ld", IndexType.PRIMARY_KEY,new String[]{"ld_inc"});
        // ld_inc alone is the primary key, so a load record is identified by that one value
        // whatever its mo_code or org_code.
        addIndex(index);

        // Each of these indexes covers one column and none is unique, so many loads may share one
        // mo_code, material, LPN or feeder.
        index = new Index("ix_mes_mo_mtrl_ld_1",IndexType.NON_UNIQUE,new String[]{"mo_code"});
        addIndex(index);

        index = new Index("ix_mes_mo_mtrl_ld_2",IndexType.NON_UNIQUE,new String[]{"wp_code"});
        addIndex(index);

        index = new Index("ix_mes_mo_mtrl_ld_3",IndexType.NON_UNIQUE,new String[]{"mtrl_code"});
        addIndex(index);

        index = new Index("ix_mes_mo_mtrl_ld_4",IndexType.NON_UNIQUE,new String[]{"main_code"});
        addIndex(index);

        index = new Index("ix_mes_mo_mtrl_ld_5",IndexType.NON_UNIQUE,new String[]{"lpn"});
        addIndex(index);

        index = new Index("ix_mes_mo_mtrl_ld_6",IndexType.NON_UNIQUE,new String[]{"feeder_code"});
        addIndex(index);

        index = new Index("ix_mes_mo_mtrl_ld_7",IndexType.NON_UNIQUE,new String[]{"sku_code"});
        addIndex(index);

        index = new Index("ix_mes_mo_mtrl_ld_9",IndexType.NON_UNIQUE,new String[]{"lpn_id"});
        addIndex(index);

        // mn_inc gets its own index here. It is the same column that mes_mo_lpn_mix pairs with
        // sub_mn_inc.
        index = new Index("ix_mes_mo_mtrl_ld_10",IndexType.NON_UNIQUE,new String[]{"mn_inc"});
        addIndex(index);

    }

}
