/*
 * Declares the bs_mf table. mf_code is the only primary-key column, mf_name and erp_mf_code are
 * passed the false argument, is_valid defaults to "y", and updated_date gets a non-unique index.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
  * 制造商主表
 */
@DbMetaData
public class BsMfTable extends Table {

    public BsMfTable() {
        super("bs_mf", "制造商主表");

        setSystemCode("bs");

        addColumn(new Column("mf_code", BsColumnDescDef.MF_CODE, false));
        addColumn(new Column("mf_name", BsColumnDescDef.MF_NAME, false));
        addColumn(new Column("erp_mf_code", BsColumnDescDef.ERP_MF_CODE, false));
        addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
        addColumn(new Column("country_code", BsColumnDescDef.COUNTRY_CODE));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        addIndex(new Index("pk_bs_mf", IndexType.PRIMARY_KEY, new String[] { "mf_code" }));
        // As in bs_lpn_stock, updated_date is not declared in this constructor, so the column must
        // exist on the table for this index to be valid.
        addIndex(new Index("ix_bs_mf_fixed", IndexType.NON_UNIQUE, new String[] { "updated_date" }));
    }
}
