/*
 * Declares mes_mo_lb_acclb, described as a work order accessory label table, for system mes, keyed
 * by mo_acclb_id. The constructor adds eighteen columns. Print and use flags default to "n" and
 * print_times defaults to 0. The constructor then sets monthly partitioning and four indexes.
 * org_code takes its description from BsColumnDescDef; every other column takes it from
 * MesColumnDescDef.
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
public class MesMoLbAcclbTable extends Table {

    /**
     * Two columns, sub_lbtype_code and mes_ng_count, are marked setStore(false). mes_ng_count is
     * also built with the trailing false argument that the key and the other required columns use,
     * and it is the only setStore(false) column here built that way.
     */
    public MesMoLbAcclbTable() {
        super("mes_mo_lb_acclb", "工单附属标签表");

        //设置所属系统编码
        this.setSystemCode("mes");

        //PK MO_ACCLB_ID 工单附属标签ID
        this.addColumn(new Column("mo_acclb_id", MesColumnDescDef.MO_ACCLB_ID, false));

        //ORG_CODE 生产货主编码
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));

        //MO_CODE 工单号
        this.addColumn(new Column("mo_code", MesColumnDescDef.MO_CODE, false));

        //ACCLB_CODE 附属标签编码
        this.addColumn(new Column("acclb_code", MesColumnDescDef.ACCLB_CODE, false));

        //BS_MO_LB_STDACC_ID 工单或产品标准标签ID
        this.addColumn(new Column("bs_mo_lb_stdacc_id", MesColumnDescDef.BS_MO_LB_STDACC_ID, false));

        //LB_CODE 母板号
        this.addColumn(new Column("lb_code", MesColumnDescDef.LB_CODE));

        //MO_TPWP_ID 工单工艺工序ID
        this.addColumn(new Column("mo_tpwp_id", MesColumnDescDef.MO_TPWP_ID));

        //IS_USE 是否使用(y,n)
        this.addColumn(new Column("is_use", MesColumnDescDef.IS_USE))
                .setDefValue("n");

        //IS_PRINT 是否打印（y,n）
        this.addColumn(new Column("is_print", MesColumnDescDef.IS_PRINT))
                .setDefValue("n");

        //PRINT_USER 最后一次打印用户
        this.addColumn(new Column("print_user", MesColumnDescDef.PRINT_USER));

        //PRINT_DATE 最后一次打印日期
        this.addColumn(new Column("print_date", MesColumnDescDef.PRINT_DATE));

        //PRINT_TIMES 打印次数（默认0）
        this.addColumn(new Column("print_times", MesColumnDescDef.PRINT_TIMES))
                .setDefValue(0);

        //SUB_LBTYPE_CODE 子标签类型编码
        this.addColumn(new Column("sub_lbtype_code", MesColumnDescDef.SUB_LBTYPE_CODE)).setStore(false);

        //LB_GRP 标签组号
        this.addColumn(new Column("lb_grp", MesColumnDescDef.LB_GRP));

        //LB_GRP_USER 标签组用户
        this.addColumn(new Column("lb_grp_user", MesColumnDescDef.LB_GRP_USER));

        //LB_GRP_DATE 标签组日期时间
        this.addColumn(new Column("lb_grp_date", MesColumnDescDef.LB_GRP_DATE));

        //REMARK 备注
        this.addColumn(new Column("remark", MesColumnDescDef.REMARK));

        //MES_NG_COUNT NG数
        this.addColumn(new Column("mes_ng_count", MesColumnDescDef.MES_NG_COUNT, false)).setStore(false);

        // This table uses a cycle value of 3, with the same MONTH cycle type on created_date. The
        // queue, EAM and repair tables in this package use 6.
        this.setPartitionColumnCode("created_date");
        this.setPartitionCycleType(PartitionCycleType.MONTH);
        this.setCycleValue(3);

        // mo_acclb_id is the sole key column. acclb_code is not declared unique anywhere here, so
        // these indexes do not reject duplicate accessory label codes.
        this.addIndex(new Index("pk_mes_mo_lb_acclb", IndexType.PRIMARY_KEY, "mo_acclb_id"));

        // This index is composite with mo_code leading. It serves lookups on mo_code alone or on
        // mo_code plus org_code, but not on org_code alone.
        this.addIndex(new Index("ix_mes_mo_lb_acclb_1", IndexType.NON_UNIQUE, "mo_code", "org_code"));
        this.addIndex(new Index("ix_mes_mo_lb_acclb_2", IndexType.NON_UNIQUE, "acclb_code"));
        // Accessory labels can be found by their own code or by the lb_code they are tied to.
        // lb_code is an optional column, so rows without it are still stored.
        this.addIndex(new Index("ix_mes_mo_lb_acclb_3", IndexType.NON_UNIQUE, "lb_code"));
    }

}
