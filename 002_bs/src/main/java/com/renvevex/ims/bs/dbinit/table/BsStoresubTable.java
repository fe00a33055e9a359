/*
 * Defines bs_storesub, the storage-zone table. The constructor registers the name and system code
 * bs, adds six columns described by BsColumnDescDef constants, and registers a three-column
 * primary key and one non-unique index on the zone code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * <p>库区表 </p>
 *
 */
@DbMetaData
public class BsStoresubTable extends Table {

    public BsStoresubTable(){
        super("bs_storesub","库区表");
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
         * 库区编码
         */
        Column column_storesub_code = new Column("storesub_code", BsColumnDescDef.STORESUB_CODE,false);
        // storesub_code is unique only within a store and organisation. Zone Z1 may exist in
        // several stores.
        super.addColumn(column_storesub_code);
        /**
         * 库区名称
         */
        Column column_storesub_name = new Column("storesub_name", BsColumnDescDef.STORESUB_NAME,false);
        super.addColumn(column_storesub_name);
        /**
         * 有效标志
         */
        Column column_is_valid = new Column("is_valid", BsColumnDescDef.IS_VALID,false);
        column_is_valid.setDefValue("y");
        // is_valid defaults to "y".
        super.addColumn(column_is_valid);
        /**
         * 备注
         */
        Column column_remark = new Column("remark", BsColumnDescDef.REMARK);
        super.addColumn(column_remark);


        /**
         * 索引
         */
        Index index_bs_storesub = new Index("pk_bs_storesub", IndexType.PRIMARY_KEY, new String[]{
                "store_code","storesub_code","org_code"});
        // The key order is store_code, storesub_code, org_code.
        super.addIndex(index_bs_storesub);

        // The primary key starts with store_code, so this index serves lookups by storesub_code
        // alone.
        Index index_bs_storesub_1 = new Index("ix_bs_storesub_1", IndexType.NON_UNIQUE, new String[]{"storesub_code"});
        super.addIndex(index_bs_storesub_1);
    }
}
