/*
 * Defines the bs_dev_power table for system code bs, which links an object to a device within an
 * organization. The object is identified by ref_obj_code together with ref_obj_type, which
 * defaults to 1. The four-column primary key allows one row per object, type, device and
 * organization, so granting the same device twice to the same object is a duplicate key.
 * dev_power_flag is added with setStore(false), unlike the other six columns.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 设备权限维护表.
 */
@DbMetaData
public class BsDevPowerTable extends Table {

    /**
     * constructor method.
     */
    public BsDevPowerTable() {
        // The table name and description go to the Table constructor before any column is added,
        // and the index names below are built from this name: pk_ plus the table name, or ix_ plus
        // the table name plus a number.
        super("bs_dev_power", "设备权限维护表");     
        // 所属系统标识
        this.setSystemCode("bs");
        
        // 操作对象代码
        this.addColumn(new Column("ref_obj_code", BsColumnDescDef.REF_OBJ_CODE, false));
        // 操作对象类型
        this.addColumn(new Column("ref_obj_type", BsColumnDescDef.REF_OBJ_TYPE, false)).setDefValue(1);
        // 组织代码
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        // 设备代码
        this.addColumn(new Column("dev_code", BsColumnDescDef.DEV_CODE, false));
        // 是否有效
        this.addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
        // 备注
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
        // 是否赋权
        this.addColumn(new Column("dev_power_flag", BsColumnDescDef.DEV_POWER_FLAG)).setStore(false);
       
        // 索引：pk_...  主键索引
        this.addIndex(new Index("pk_bs_dev_power", IndexType.PRIMARY_KEY, new String[] {"ref_obj_code", "ref_obj_type", "dev_code", "org_code"}));
        // 索引：ix_bs_dev_power_1
        this.addIndex(new Index("ix_bs_dev_power_1", IndexType.NON_UNIQUE, new String[] {"dev_code"}));
        
    }

}
