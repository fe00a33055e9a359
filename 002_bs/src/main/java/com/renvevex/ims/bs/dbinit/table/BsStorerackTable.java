/*
 * Defines bs_storerack, the rack table. The constructor registers the name and system code bs,
 * adds six columns described by BsColumnDescDef constants, and registers a three-column primary
 * key and one non-unique index on the rack code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * <p>货架表 </p>
 *
 */
@DbMetaData
public class BsStorerackTable extends Table {

    public BsStorerackTable(){
        super("bs_storerack","货架表");
        super.setSystemCode("bs");
        /**
         * 组织编码
         */
        Column column_org_code = new Column("org_code", BsColumnDescDef.ORG_CODE,false);
        super.addColumn(column_org_code);
        /**
         * 仓库编码
         */
        Column column_store_code = new Column("store_code", BsColumnDescDef.STORE_CODE,false);
        super.addColumn(column_store_code);
        /**
         * 货架编码
         */
        Column column_storerack_code = new Column("storerack_code", BsColumnDescDef.STORERACK_CODE,false);
        // storerack_code is unique only within a store and organisation. The same rack code R1 may
        // exist in stores S01 and S02.
        super.addColumn(column_storerack_code);
        /**
         * 货架名称
         */
        Column column_storerack_name = new Column("storerack_name", BsColumnDescDef.STORERACK_NAME,false);
        super.addColumn(column_storerack_name);
        /**
         * 有效标志
         */
        Column column_is_valid = new Column("is_valid", BsColumnDescDef.IS_VALID,false);
        column_is_valid.setDefValue("y");
        // is_valid defaults to "y", as in the other tables here.
        super.addColumn(column_is_valid);
        /**
         * 备注
         */
        Column column_remark = new Column("remark", BsColumnDescDef.REMARK);
        super.addColumn(column_remark);


        /**
         * 索引
         */
        Index index_bs_storerack = new Index("pk_bs_storerack", IndexType.PRIMARY_KEY, new String[]{
                "store_code","storerack_code","org_code"});
        // The key order is store_code, storerack_code, org_code.
        super.addIndex(index_bs_storerack);

        // The primary key starts with store_code, so this index serves lookups by storerack_code
        // alone.
        Index index_bs_storerack_1 = new Index("ix_bs_storerack_1", IndexType.NON_UNIQUE, new String[]{"storerack_code"});
        super.addIndex(index_bs_storerack_1);
    }
}
