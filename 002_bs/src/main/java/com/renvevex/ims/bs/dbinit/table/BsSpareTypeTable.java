/*
 * Declares bs_spare_type under system code "bs", the category list that bs_spare_md refers to
 * through smtype_code. Each row holds a code, a name, a validity flag defaulting to "y" and a
 * remark.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 备件分类维护表
 */
@DbMetaData
public class BsSpareTypeTable extends Table {
    public BsSpareTypeTable() {
        super("bs_spare_type", "备件分类维护表");

        this.setSystemCode("bs");

        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("smtype_code", BsColumnDescDef.SMTYPE_CODE, false));
        this.addColumn(new Column("smtype_name", BsColumnDescDef.SMTYPE_NAME, false));
        this.addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // The key on smtype_code and org_code lets the same category code exist once in each org.
        this.addIndex(new Index("pk_bs_spare_type", IndexType.PRIMARY_KEY, new String[]{"smtype_code", "org_code"}));
    }
}
