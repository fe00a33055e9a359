/*
 * Defines the mes_mo_mtrlloc_adj table for the mes system, with one row per adj_code within an
 * org_code. It records the work order, the adjustment type and the product, together with old and
 * new columns for workstation, device, sub, position, pole value, SKU and verb codes. It also
 * holds the material and its replacement, the dosage and its old value, point_str, the cause and
 * the auditing user. The two sub tables reuse adj_code and org_code and add seq to them.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

/**
 * @description: 排位表微调主表
 */
@DbMetaData
public class MesMoMtrllocAdjTable extends Table {

    public MesMoMtrllocAdjTable(){

        super("mes_mo_mtrlloc_adj","排位表微调主表");
        this.setSystemCode("mes");

        Column column;

        column = new Column("org_code", MesColumnDescDef.ORG_CODE,false);
        addColumn(column);

        column = new Column("adj_code", MesColumnDescDef.ADJ_CODE,false);
        addColumn(column);

        // org_code, adj_code, mo_code, adj_type and prod_code are the only columns built with
        // false, and none of these columns has a default.
        column = new Column("mo_code", MesColumnDescDef.MO_CODE,false);
        addColumn(column);

        column = new Column("adj_type", MesColumnDescDef.ADJ_TYPE,false);
        addColumn(column);

        column = new Column("prod_code", MesColumnDescDef.PROD_CODE,false);
        addColumn(column);

        column = new Column("pl_code", MesColumnDescDef.PL_CODE);
        addColumn(column);

        // wp_code is paired with wp_code_old. Device, sub and position codes each have both an
        // _old and a _new column.
        column = new Column("wp_code", MesColumnDescDef.WP_CODE);
        addColumn(column);

        column = new Column("wp_code_old", MesColumnDescDef.WP_CODE_OLD);
        addColumn(column);

        column = new Column("dev_code_old", MesColumnDescDef.DEV_CODE_OLD);
        addColumn(column);

        column = new Column("dev_code_new", MesColumnDescDef.DEV_CODE_NEW);
        addColumn(column);

        column = new Column("sub_code_old", MesColumnDescDef.SUB_CODE_OLD);
        addColumn(column);

        column = new Column("sub_code_new", MesColumnDescDef.SUB_CODE_NEW);
        addColumn(column);

        column = new Column("pos_code_old", MesColumnDescDef.POS_CODE_OLD);
        addColumn(column);

        column = new Column("pos_code_new", MesColumnDescDef.POS_CODE_NEW);
        addColumn(column);

        column = new Column("pole_value_old", MesColumnDescDef.POLE_VALUE_OLD);
        addColumn(column);

        column = new Column("pole_value_new", MesColumnDescDef.POLE_VALUE_NEW);
        addColumn(column);

        column = new Column("mtrl_code", MesColumnDescDef.MTRL_CODE);
        addColumn(column);

        column = new Column("repl_mtrl_code", MesColumnDescDef.REPL_MTRL_CODE);
        addColumn(column);

        column = new Column("adj_is_main", MesColumnDescDef.ADJ_IS_MAIN);
        addColumn(column);

        column = new Column("adj_main_code", MesColumnDescDef.ADJ_MAIN_CODE);
        addColumn(column);

        column = new Column("adj_user_qty", MesColumnDescDef.ADJ_USER_QTY);
        addColumn(column);

        // dosage and dosage_old sit side by side, so one adjustment can hold both the old and the
        // current dosage. Unlike the sub table, dosage has no zero default here.
        column = new Column("dosage", MesColumnDescDef.DOSAGE);
        addColumn(column);

        column = new Column("dosage_old", MesColumnDescDef.DOSAGE_OLD);
        addColumn(column);

        column = new Column("point_str", MesColumnDescDef.POINT_STR);
        addColumn(column);

        column = new Column("sku_code_old", MesColumnDescDef.SKU_CODE_OLD);
        addColumn(column);

        column = new Column("sku_code_new", MesColumnDescDef.SKU_CODE_NEW);
        addColumn(column);

        column = new Column("verb_code_old", MesColumnDescDef.VERD_CODE_OLD);
        addColumn(column);

        column = new Column("verb_code_new", MesColumnDescDef.VERD_CODE_NEW);
        addColumn(column);

        column = new Column("adj_cause", MesColumnDescDef.ADJ_CAUSE);
        addColumn(column);

        column = new Column("remark", MesColumnDescDef.REMARK);
        addColumn(column);

        column = new Column("audit_user", MesColumnDescDef.AUDIT_BY);
        addColumn(column);



        // The primary key is (adj_code, org_code). For example, adj_code X under org A and
        // adj_code X under org B are two separate rows, but a second X under org A is refused.
        Index index = new Index("pk_mes_mo_mtrlloc_adj", IndexType.PRIMARY_KEY,new String[]{"adj_code","org_code"});
        addIndex(index);

        // The index is non-unique, so one work order can have many adjustments.
        index = new Index("ix_mes_mo_mtrlloc_adj_1",IndexType.NON_UNIQUE,new String[]{"mo_code"});
        addIndex(index);


    }

}
