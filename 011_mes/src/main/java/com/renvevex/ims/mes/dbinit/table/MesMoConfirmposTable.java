/*
 * Declares the mes_mo_confirmpos table, described as a distribution check information table, under
 * system code mes. The constructor names the table, adds thirteen columns keyed by cfrmp_id and
 * then adds four indexes. Unlike the queue, EAM, accessory label and repair tables in this
 * package, it sets no partition column, cycle type or cycle value.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

@DbMetaData
public class MesMoConfirmposTable extends Table {

    public MesMoConfirmposTable() {
        super("mes_mo_confirmpos", "配送核对信息表");

        //设置所属系统编码
        this.setSystemCode("mes");

        //PK 配送核对项主键
        this.addColumn(new Column("cfrmp_id", MesColumnDescDef.CFRMP_ID, false));

        //ORG_CODE 生产货主编码
        this.addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE, false));

        //MO_CODE 工单号
        this.addColumn(new Column("mo_code", MesColumnDescDef.MO_CODE, false));

        //WP_CODE 工序
        this.addColumn(new Column("wp_code", MesColumnDescDef.WP_CODE, false));

        //PL_CODE 产线编码
        this.addColumn(new Column("pl_code", MesColumnDescDef.PL_CODE));

        //CONFIRM_INFO 核对信息
        this.addColumn(new Column("confirm_info", MesColumnDescDef.CONFIRM_INFO));

        //DEV_CODE 作业设备编码
        this.addColumn(new Column("dev_code", MesColumnDescDef.DEV_CODE));

        //SUB_CODE 子编码
        this.addColumn(new Column("sub_code", MesColumnDescDef.SUB_CODE));

        //ERR_POS_CODE 异常站位
        this.addColumn(new Column("err_pos_code", MesColumnDescDef.ERR_POS_CODE));

        //ERR_LPN_ID 异常托盘
        this.addColumn(new Column("err_lpn_id", MesColumnDescDef.ERR_LPN_ID));

        //ERR_FEEDER_CODE 异常料架
        this.addColumn(new Column("err_feeder_code", MesColumnDescDef.ERR_FEEDER_CODE));

        //IS_SCAN_PASS 是否扫描通过(y、n)
        this.addColumn(new Column("is_scan_pass", MesColumnDescDef.IS_SCAN_PASS, false));

        //REMARK 备注
        this.addColumn(new Column("remark", MesColumnDescDef.REMARK));

        // Only cfrmp_id is in the primary key. mo_code, wp_code and org_code are built with the
        // same trailing false as the key but are not part of it, so several check rows may exist
        // for one work order and process.
        this.addIndex(new Index("pk_mes_mo_confirmpos", IndexType.PRIMARY_KEY, "cfrmp_id"));

        // Lookups by work order, production line or device each have their own non-unique
        // single-column index. wp_code, the err_ columns and is_scan_pass are not indexed.
        this.addIndex(new Index("ix_mes_mo_confirmpos_1", IndexType.NON_UNIQUE, "mo_code"));
        this.addIndex(new Index("ix_mes_mo_confirmpos_2", IndexType.NON_UNIQUE, "pl_code"));
        this.addIndex(new Index("ix_mes_mo_confirmpos_3", IndexType.NON_UNIQUE, "dev_code"));
    }

}
