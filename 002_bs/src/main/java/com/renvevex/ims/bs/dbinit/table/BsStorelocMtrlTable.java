/*
 * Defines bs_storeloc_mtrl, which assigns materials to designated storage locations. The
 * constructor names the table and sets system code bs. It then adds six columns described by
 * BsColumnDescDef constants, a four-column primary key and two single-column secondary indexes.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * <p>指定储位物料表 </p>
 *
 */
@DbMetaData
public class BsStorelocMtrlTable extends Table {

    public BsStorelocMtrlTable(){
        super("bs_storeloc_mtrl","指定储位物料表");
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
         * 储位编码
         */
        Column column_storeloc_code = new Column("storeloc_code", BsColumnDescDef.STORELOC_CODE,false);
        super.addColumn(column_storeloc_code);
        /**
         * 物料编码
         */
        Column column_mtrl_code = new Column("mtrl_code", BsColumnDescDef.MTRL_CODE,false);
        // mtrl_code and storeloc_code are both in the key, so one location may list many materials
        // and one material may list many locations.
        super.addColumn(column_mtrl_code);
        /**
         * 储位类型
         */
        Column column_storeloc_class = new Column("storeloc_class",BsColumnDescDef.STORELOC_CLASS,false);
        // storeloc_class is not part of the key, so each (store, location, material, org) row
        // holds exactly one class value.
        super.addColumn(column_storeloc_class);
        /**
         * 备注
         */
        Column column_remark = new Column("remark",BsColumnDescDef.REMARK);
        super.addColumn(column_remark);


        /**
         * 索引
         */
        Index index_bs_storeloc_mtrl = new Index("pk_bs_storeloc_mtrl", IndexType.PRIMARY_KEY, new String[]{
                "store_code","storeloc_code","mtrl_code","org_code"});
        // Every column except storeloc_class and remark is in this key.
        super.addIndex(index_bs_storeloc_mtrl);

        // The primary key starts with store_code, so this index serves lookups by storeloc_code
        // alone. The next index does the same for mtrl_code.
        Index index_bs_storeloc_mtrl_1 = new Index("ix_bs_storeloc_mtrl_1",IndexType.NON_UNIQUE, new String[]{"storeloc_code"});
        super.addIndex(index_bs_storeloc_mtrl_1);

        Index index_bs_storeloc_mtrl_2 = new Index("ix_bs_storeloc_mtrl_2",IndexType.NON_UNIQUE, new String[]{"mtrl_code"});
        super.addIndex(index_bs_storeloc_mtrl_2);

    }
}
