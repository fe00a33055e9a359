/*
 * Declares the bs_mf_dt table, keyed by mf_code and seq together. Its five contacts_ columns use
 * the two-argument constructor, and is_valid is passed false and defaults to "y".
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
  * 制造商联系明细表
 */
@DbMetaData
public class BsMfDtTable extends Table {

    public BsMfDtTable() {
        super("bs_mf_dt", "制造商联系明细表");
        //子系统代码
        setSystemCode("bs");

        addColumn(new Column("mf_code", BsColumnDescDef.MF_CODE, false));
        addColumn(new Column("seq", BsColumnDescDef.SEQ, false));
        addColumn(new Column("contacts_user", BsColumnDescDef.CONTACTS_USER));
        addColumn(new Column("contacts_phone", BsColumnDescDef.CONTACTS_PHONE));
        addColumn(new Column("contacts_fax", BsColumnDescDef.CONTACTS_FAX));
        addColumn(new Column("contacts_email", BsColumnDescDef.CONTACTS_EMAIL));
        addColumn(new Column("contacts_addr", BsColumnDescDef.CONTACTS_ADDR));
        // is_valid defaults to "y", the opposite of the "n" defaults on the flag columns of
        // bs_lpn_stock.
        addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // The composite key lets one mf_code own many rows told apart by seq. For example, (M1, 1)
        // and (M1, 2) can both exist, while a second (M1, 1) is rejected.
        addIndex(new Index("pk_bs_mf_dt", IndexType.PRIMARY_KEY, new String[] { "mf_code", "seq" }));
    }
}
