/*
 * Describes bs_mtrl_type, the material category list for system code bs: five columns and a key on
 * mtype_code with org_code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsMtrlTypeTable extends Table {

    /**
     * is_valid defaults to "y", so a category row is valid unless set otherwise. Only remark is
     * added without false as its third argument.
     */
    public BsMtrlTypeTable() {
        super("bs_mtrl_type", "物料分类表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        //种类代码
        addColumn(new Column("mtype_code", BsColumnDescDef.MTYPE_CODE, false));
        //种类名称
        addColumn(new Column("mtype_name", BsColumnDescDef.MTYPE_NAME, false));
        //是否有效
        addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
        //备注说明
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // Category codes may repeat only across orgs.
        addIndex(new Index("pk_bs_mtrl_type", IndexType.PRIMARY_KEY,
            new String[]{"mtype_code", "org_code"}));
    }
}
