/*
 * Declares bs_spare_nid_stock under system code "bs". It holds stock rows for spare models, each
 * keyed by its own nid_stock_id. Each row gives smd_code, store_code, an optional location, a
 * status and a quantity that defaults to zero.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

/**
 * 非ID备件库存表
 */
@DbMetaData
public class BsSpareNidStockTable extends Table {
    public BsSpareNidStockTable() {
        super("bs_spare_nid_stock", "非ID备件库存表");

        this.setSystemCode("bs");

        this.addColumn(new Column("nid_stock_id", BsColumnDescDef.NID_STOCK_ID, false));
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("smd_code", BsColumnDescDef.SMD_CODE, false));
        this.addColumn(new Column("store_code", BsColumnDescDef.STORE_CODE, false));
        this.addColumn(new Column("storeloc_code", BsColumnDescDef.STORELOC_CODE));
        this.addColumn(new Column("spare_stat", BsColumnDescDef.SPARE_TYPE, false));
        this.addColumn(new Column("spare_qty", BsColumnDescDef.SPARE_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // The key is nid_stock_id alone, so the schema does not stop two rows from sharing
        // smd_code, store and status. The two non-unique indexes find a model's rows by smd_code
        // plus org_code, or a store's rows by store_code.
        this.addIndex(new Index("pk_bs_spare_nid_stock", IndexType.PRIMARY_KEY, new String[]{"nid_stock_id"}));
        this.addIndex(new Index("ix_bs_spare_nid_stock_1", IndexType.NON_UNIQUE, new String[]{"smd_code", "org_code"}));
        this.addIndex(new Index("ix_bs_spare_nid_stock_2", IndexType.NON_UNIQUE, new String[]{"store_code"}));
    }
}
