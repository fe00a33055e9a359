/*
 * Defines the columns, defaults and primary key of the sup_po_mtrl_dt table, all inside the
 * constructor of a Table subclass marked with @DbMetaData. Each column is registered in a fixed
 * order, and defaults are attached to the quantity, price, tax and flag columns. The table ends
 * with a composite primary key on the order code, line number and organisation.
 */
package com.renvevex.ims.sup.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.sup.util.SupColumnDescDef;

import java.math.BigDecimal;

@DbMetaData
public class SupPoMtrlDtTable extends Table
{
    public SupPoMtrlDtTable()
    {
        // The first argument is the physical table name that the primary key and any SQL refer to,
        // and the second is its Chinese display description.
        super("sup_po_mtrl_dt","采购订单物料明细表");
        this.setSystemCode("sup");
        // Columns built with a third argument of false include every column that later gets a
        // default. The two-argument form, used for store_code, the dates, currency_code, remark
        // and sup_po_created_date, leaves that flag at Column's own setting.
        this.addColumn(new Column("org_code", SupColumnDescDef.ORG_CODE,false));
        this.addColumn(new Column("po_code", SupColumnDescDef.PO_CODE,false));
        this.addColumn(new Column("seq", SupColumnDescDef.SEQ,false));
        this.addColumn(new Column("mtrl_code", SupColumnDescDef.MTRL_CODE,false));
        this.addColumn(new Column("sup_mtrl_code", SupColumnDescDef.SUP_MTRL_CODE,false));
        this.addColumn(new Column("store_code", SupColumnDescDef.STORE_CODE));
        this.addColumn(new Column("m_qty", SupColumnDescDef.M_QTY,false));
        // setDefValue is chained on the Column that addColumn returns, so each default attaches to
        // the column registered on the same line.
        this.addColumn(new Column("ro_qty", SupColumnDescDef.RO_QTY,false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("po_back_qty", SupColumnDescDef.PO_BACK_QTY,false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("req_date", SupColumnDescDef.REQ_DATE));
        this.addColumn(new Column("price", SupColumnDescDef.PRICE,false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("currency_code", SupColumnDescDef.CURRENCY_CODE));
        this.addColumn(new Column("tatol_price", SupColumnDescDef.TATOL_PRICE,false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("tax_rate", SupColumnDescDef.TAX_RATE,false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("tatol_price_tax", SupColumnDescDef.TATOL_PRICE_TAX,false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("is_outs", SupColumnDescDef.IS_OUTS,false)).setDefValue("n");
        // The three delivery slots are date and quantity pairs. Each quantity defaults to zero,
        // while each date is added with no default.
        this.addColumn(new Column("dlv_date1", SupColumnDescDef.DLV_DATE1));
        this.addColumn(new Column("dlv_qty1", SupColumnDescDef.DLV_QTY1,false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("dlv_date2", SupColumnDescDef.DLV_DATE2));
        this.addColumn(new Column("dlv_qty2", SupColumnDescDef.DLV_QTY2,false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("dlv_date3", SupColumnDescDef.DLV_DATE3));
        this.addColumn(new Column("dlv_qty3", SupColumnDescDef.DLV_QTY3,false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("remark",  SupColumnDescDef.REMARK));
        // Of all the columns in this table, only this one is marked with setStore(false).
        this.addColumn(new Column("sup_po_created_date",  SupColumnDescDef.SUP_PO_CREATED_DATE)).setStore(false);
        // The key lists po_code, seq and org_code in that order. A seq value may repeat across
        // orders or organisations, but not within one order of one organisation.
        this.addIndex(new Index("pk_sm_sup_mtrl_dt", IndexType.PRIMARY_KEY, new String[]{"po_code","seq","org_code"}));
    }
}
