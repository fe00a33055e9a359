/*
 * Defines the bs_dev_type device category table for system code bs, with a category code and name
 * per organization, is_valid defaulting to "y", and an optional remark. The primary key dtype_code
 * plus org_code lets two organizations reuse the same category code. Within one organization, a
 * repeated code is a duplicate key.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 设备分类表.
 */
@DbMetaData
public class BsDevTypeTable extends Table {

    /**
     * constructor method.
     */
    public BsDevTypeTable() {
        // Only the primary key index is declared, so queries on dtype_name alone have no index on
        // this table.
        super("bs_dev_type", "设备分类表");     
        // 所属系统标识
        this.setSystemCode("bs");
        
        // 组织代码
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        // 设备分类代码
        this.addColumn(new Column("dtype_code", BsColumnDescDef.DTYPE_CODE, false));
        // 设备分类名称
        this.addColumn(new Column("dtype_name", BsColumnDescDef.DTYPE_NAME, false));
        // 是否有效：y/n
        this.addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
        // 备注
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
       
        // 索引：pk_...  主键索引
        this.addIndex(new Index("pk_bs_dev_type", IndexType.PRIMARY_KEY, new String[] {"dtype_code", "org_code"}));
      
    }

}
