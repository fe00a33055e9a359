/*
 * Declares the schema of the warehouse table bs_store for the dbinit framework. The constructor
 * passes the table name and its description to the Table base and sets system code bs. It then
 * builds each Column from a column code and a BsColumnDescDef description constant and registers
 * it with addColumn. Last, it registers the primary key with addIndex. All state lives in the base
 * class through these calls.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * <p>仓库表 </p>
 *
 */
@DbMetaData
public class BsStoreTable extends Table {

    public BsStoreTable(){
        super("bs_store","仓库表");
        super.setSystemCode("bs");
        /**
         * 组织编码
         */
        Column column_org_code = new Column("org_code", BsColumnDescDef.ORG_CODE,false);
        // org_code is part of the primary key, so one store_code can exist once per organisation:
        // (S01, ORG1) and (S01, ORG2) are two separate rows.
        super.addColumn(column_org_code);
        /**
         * 仓库编码
         */
        Column column_store_code = new Column("store_code", BsColumnDescDef.STORE_CODE,false);
        super.addColumn(column_store_code);
        /**
         * 仓库名称
         */
        Column column_store_name = new Column("store_name", BsColumnDescDef.STORE_NAME,false);
        super.addColumn(column_store_name);
        /**
         * ERP仓库编码
         */
        Column column_erp_store_code = new Column("erp_store_code", BsColumnDescDef.ERP_STORE_CODE,false);
        super.addColumn(column_erp_store_code);
        /**
         * 仓库类型
         */
        Column column_store_type = new Column("store_type",BsColumnDescDef.STORE_TYPE,false);
        column_store_type.setDefValue(1);
        // store_type and ppt_type get the integer default 1, while the flag columns below get the
        // string defaults "n" or "y".
        super.addColumn(column_store_type);
        /**
         * PPT类型
         */
        Column column_ppt_type = new Column("ppt_type", BsColumnDescDef.PPT_TYPE,false);
        column_ppt_type.setDefValue(1);
        super.addColumn(column_ppt_type);
        /**
         * 虚拟仓库
         */
        Column column_is_virtual = new Column("is_virtual", BsColumnDescDef.IS_VIRTUAL,false);
        column_is_virtual.setDefValue("n");
        super.addColumn(column_is_virtual);
        /**
         * 保税区标志
         */
        Column column_is_bonded = new Column("is_bonded", BsColumnDescDef.IS_BONDED,false);
        column_is_bonded.setDefValue("n");
        super.addColumn(column_is_bonded);
        /**
         * 是否寄售
         */
        Column column_is_consign = new Column("is_consign", BsColumnDescDef.IS_CONSIGN);
        column_is_consign.setDefValue("n");
        // is_consign uses the two-argument constructor, without the false flag that the
        // neighbouring flag columns carry, but it still defaults to "n".
        super.addColumn(column_is_consign);
        /**
         * 有效标志
         */
        Column column_is_valid = new Column("is_valid", BsColumnDescDef.IS_VALID,false);
        column_is_valid.setDefValue("y");
        super.addColumn(column_is_valid);
        /**
         * 备注
         */
        Column column_remark = new Column("remark", BsColumnDescDef.REMARK);
        super.addColumn(column_remark);

        /**
         * 索引
         */
        Index index_bs_store = new Index("pk_bs_store", IndexType.PRIMARY_KEY, new String[]{
                "store_code","org_code"});
        // The key lists store_code before org_code, so a prefix search on store_code alone can use
        // this index, but a search on org_code alone cannot.
        super.addIndex(index_bs_store);
    }
}
