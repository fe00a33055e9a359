/*
 * Declares wms_ro_reprint, one row per LPN, holding label fields (material, lot, origin,
 * quantities) and print tracking columns. Unlike the other tables in this package, it registers
 * under system code "bs" and takes every column description from BsColumnDescDef. The constructor
 * sets the name, system code, columns and indexes on the inherited Table, in that order.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 来料序列LPN补打申请表
 *
 */
@DbMetaData
public class WmsRoReprintTable extends Table {

    /**
     * 无参构造方法
     */
    public WmsRoReprintTable() {
        super("wms_ro_reprint", "来料序列LPN补打申请表");
        // The system code here is "bs", although the table name starts with wms_.
        this.setSystemCode("bs");
        this.addColumn(new Column("lpn", BsColumnDescDef.LPN, false));
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE));
        this.addColumn(new Column("po_code", BsColumnDescDef.PO_CODE));
        this.addColumn(new Column("lotno", BsColumnDescDef.LOTNO));
        this.addColumn(new Column("erp_lotno", BsColumnDescDef.ERP_LOTNO));
        this.addColumn(new Column("dc", BsColumnDescDef.DC));
        this.addColumn(new Column("mf_code", BsColumnDescDef.MF_CODE));
        this.addColumn(new Column("mf_mtrl_code", BsColumnDescDef.MF_MTRL_CODE));
        this.addColumn(new Column("mf_date", BsColumnDescDef.MF_DATE, false));
        this.addColumn(new Column("cust_code", BsColumnDescDef.CUST_CODE));
        this.addColumn(new Column("cust_mtrl_code", BsColumnDescDef.CUST_MTRL_CODE));
        this.addColumn(new Column("sup_code", BsColumnDescDef.SUP_CODE));
        this.addColumn(new Column("sup_mtrl_code", BsColumnDescDef.SUP_MTRL_CODE));
        this.addColumn(new Column("sku_code", BsColumnDescDef.SKU_CODE));
        this.addColumn(new Column("rma_code", BsColumnDescDef.RMA_CODE));
        this.addColumn(new Column("country_code", BsColumnDescDef.COUNTRY_CODE));
        // lpn_qty, pack_qty and print_cn pass false as the third argument but get no default
        // value, unlike is_print and is_rma.
        this.addColumn(new Column("lpn_qty", BsColumnDescDef.LPN_QTY, false));
        this.addColumn(new Column("pack_qty", BsColumnDescDef.PACK_QTY, false));
        // is_print and is_rma both default to the string "n".
        this.addColumn(new Column("is_print", BsColumnDescDef.IS_PRINT, false)).setDefValue("n");
        this.addColumn(new Column("print_by", BsColumnDescDef.PRINT_BY));
        this.addColumn(new Column("print_date", BsColumnDescDef.PRINT_DATE));
        this.addColumn(new Column("print_cn", BsColumnDescDef.PRINT_CN, false));
        this.addColumn(new Column("is_rma", BsColumnDescDef.IS_RMA, false)).setDefValue("n");
        this.addColumn(new Column("du_code", BsColumnDescDef.DU_CODE));
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // The key is lpn alone, without org_code, so one lpn value can have only a single row
        // across all organisations. mtrl_code gets a non-unique index for lookups by material.
        this.addIndex(new Index("pk_wms_ro_reprint", IndexType.PRIMARY_KEY, "lpn"));
        this.addIndex(new Index("ix_wms_ro_reprint_1", IndexType.NON_UNIQUE, "mtrl_code"));
    }
}
