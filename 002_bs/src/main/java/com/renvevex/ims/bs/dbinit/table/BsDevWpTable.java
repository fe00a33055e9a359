/*
 * Defines the bs_dev_wp table for system code bs, which links a device to a process step within an
 * organization, with an optional default work unit code and a remark. The key dev_code, wp_code,
 * org_code lets one device list many process steps and one step be shared by many devices, but
 * each triple can appear only once.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 设备工序表.
 */
@DbMetaData
public class BsDevWpTable extends Table {

    /**
     * constructor method.
     */
    public BsDevWpTable() {
        // Lookups by wp_code alone are not covered by an index, since the primary key starts with
        // dev_code.
        super("bs_dev_wp", "设备工序表");     
        // 所属系统标识
        this.setSystemCode("bs");
        
        // 组织代码
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        // 设备编号
        this.addColumn(new Column("dev_code", BsColumnDescDef.DEV_CODE, false));
        // 工序代码
        this.addColumn(new Column("wp_code", BsColumnDescDef.WP_CODE, false));
        // 默认工位代码
        this.addColumn(new Column("wu_code", BsColumnDescDef.WU_CODE));
        // 备注
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
       
        // 索引：pk_...  主键索引
        this.addIndex(new Index("pk_bs_dev_wp", IndexType.PRIMARY_KEY, new String[] {"dev_code", "wp_code", "org_code"}));
      
    }

}
