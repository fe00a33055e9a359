/*
 * Builds the bs_wp_power schema, linking a referenced object, identified by code and type, to a
 * process within an organization. The four-part primary key allows one row per combination, and a
 * validity flag defaults to "y".
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * Description: 工序权限维护表，表示对应对象池对工序是否有权限
 *
 * @Table:         bs_wp_power
 * @Table_Name:    工序权限维护表
 */
@DbMetaData
public class BsWpPowerTable extends Table {

    public BsWpPowerTable() {
        super("bs_wp_power", "工序权限维护表");
        this.setSystemCode("bs");
        this.addColumn(new Column("ref_obj_code", BsColumnDescDef.REF_OBJ_CODE, false));//对应对象编码
        // ref_obj_type is part of the key, so the same ref_obj_code under two different types
        // produces two separate rows.
        this.addColumn(new Column("ref_obj_type", BsColumnDescDef.REF_OBJ_TYPE, false)).setDefValue(1);//对应对象类型
        this.addColumn(new Column("org_code",     BsColumnDescDef.ORG_CODE, false));//组织编码
        this.addColumn(new Column("wp_code",      BsColumnDescDef.WP_CODE, false));//工序编码
        this.addColumn(new Column("is_valid",     BsColumnDescDef.IS_VALID, false)).setDefValue("y");//是否有效
        this.addColumn(new Column("remark",       BsColumnDescDef.REMARK));//备注
        this.addColumn(new Column("wp_power_flag", BsColumnDescDef.WP_POWER_FLAG)).setStore(false);//工序是否有权限
        this.addIndex(new Index("pk_bs_wp_power", IndexType.PRIMARY_KEY, new String[]{"ref_obj_code", "ref_obj_type", "wp_code", "org_code"}));
        // The key leads with ref_obj_code, so this non-unique index on wp_code covers lookups that
        // start from the process.
        this.addIndex(new Index("ix_bs_wp_power_1", IndexType.NON_UNIQUE, new String[]{"wp_code"}));
    }
}
