/*
 * Declares bs_mo_prewkscfm, which holds order, sequence and preparation-item codes, an item
 * description, a flag defaulting to "n", user and date columns for the confirmation, a product
 * code and a remark. It has a four-column primary key and a secondary index on prod_code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 工单产前准备项确认表
 */
@DbMetaData
public class BsMoPrewkscfmTable extends Table {
    public BsMoPrewkscfmTable() {
        super("bs_mo_prewkscfm", "工单产前准备项确认表");
        setSystemCode("bs");
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("mo_code", BsColumnDescDef.MO_CODE, false));
        addColumn(new Column("seq", BsColumnDescDef.SEQ, false));
        addColumn(new Column("prewk_item_code", BsColumnDescDef.PREWK_ITEM_CODE, false));
        addColumn(new Column("prewk_item_desc", BsColumnDescDef.PREWK_ITEM_DESC));
        // is_prewkscfm is the only defaulted column; prewkscfm_by and prewkscfm_date use the
        // two-argument constructor and get no default.
        addColumn(new Column("is_prewkscfm", BsColumnDescDef.IS_PREWKSCFM, false)).setDefValue("n");
        addColumn(new Column("prewkscfm_by", BsColumnDescDef.PREWKSCFM_BY));
        addColumn(new Column("prewkscfm_date", BsColumnDescDef.PREWKSCFM_DATE));
        addColumn(new Column("prod_code", BsColumnDescDef.PROD_CODE, false));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));
        
        // The four-column key makes a row unique per order, sequence, preparation item and
        // organisation, so one item code may repeat across different sequences of the same order.
        addIndex(new Index("pk_bs_mo_prewkscfm", IndexType.PRIMARY_KEY, new String[]{"mo_code", "seq", "prewk_item_code", "org_code"}));
        // prod_code takes false as its third argument like the key columns but sits outside the
        // key, so it gets its own non-unique index.
        addIndex(new Index("ix_bs_mo_prewkscfm_1", IndexType.NON_UNIQUE, new String[]{"prod_code"}));
    }
}
