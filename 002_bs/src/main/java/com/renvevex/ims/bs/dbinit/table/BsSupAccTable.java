/*
 * Defines bs_sup_acc, which links supplier codes to user codes through three columns and a primary
 * key over both codes.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * <p>供应商用户表 </p>
 *
 */
@DbMetaData
public class BsSupAccTable extends Table {

    public BsSupAccTable(){
        super("bs_sup_acc","供应商用户表");
        super.setSystemCode("bs");
        /**
         * 供应商编码
         */
        Column sup_code_column = new Column("sup_code", BsColumnDescDef.SUP_CODE,false);
        // The table has no org_code column, so a supplier–user link is not tied to any
        // organisation.
        super.addColumn(sup_code_column);
        /**
         * 用户编码
         */
        Column user_code_column = new Column("user_code", BsColumnDescDef.USER_CODE,false);
        super.addColumn(user_code_column);
        /**
         * 备注
         */
        Column remark_column = new Column("remark", BsColumnDescDef.REMARK);
        super.addColumn(remark_column);

        /**
         * 创建索引
         */
        Index index = new Index("pk_sm_sup_acc", IndexType.PRIMARY_KEY, new String[]{"sup_code",
                "user_code"});
        // Each (sup_code, user_code) pair is stored once. One supplier may have many users, and
        // one user may belong to many suppliers.
        super.addIndex(index);
    }
}
