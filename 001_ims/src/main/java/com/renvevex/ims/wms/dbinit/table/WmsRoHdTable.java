/*
 * Declares the receipt header table wms_ro_hd for system code "wms". The constructor fills the
 * inherited Table in one pass: first the name, then the system code, then the columns, then the
 * indexes. Column descriptions come from WmsColumnDescDef, except dept_code and sts_trx_data,
 * which use BsColumnDescDef. The key pair ro_code and org_code is also part of the key of each
 * detail table in this package (wms_ro_mtrl_dt, wms_ro_lpn_dt, wms_ro_lpn_dt_mas), which then adds
 * seq and sub_seq.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

/**
 * 收料单主表
 *
 */
@DbMetaData
public class WmsRoHdTable extends Table {

    /**
     * 无参构造方法
     */
    public WmsRoHdTable() {
        // super must run first: its first argument is the table name and its second is the same
        // text as the class Javadoc.
        super("wms_ro_hd", "收料单主表");
        this.setSystemCode("wms");
        this.addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("ro_code", WmsColumnDescDef.RO_CODE, false));
        this.addColumn(new Column("ro_type_code", WmsColumnDescDef.RO_TYPE_CODE, false));
        this.addColumn(new Column("sup_code", WmsColumnDescDef.SUP_CODE));
        this.addColumn(new Column("cust_code", WmsColumnDescDef.CUST_CODE));
        this.addColumn(new Column("asn", WmsColumnDescDef.ASN));
        // addColumn returns the added Column, so setDefValue can be chained. is_urgent defaults to
        // the string "n", ro_stat and rosrc_type default to the int 1, and ro_audit_stat defaults
        // to 0.
        this.addColumn(new Column("is_urgent", WmsColumnDescDef.IS_URGENT, false)).setDefValue("n");
        this.addColumn(new Column("ro_stat", WmsColumnDescDef.RO_STAT, false)).setDefValue(1);
        this.addColumn(new Column("erp_doc_type_code", WmsColumnDescDef.ERP_DOC_TYPE_CODE));
        this.addColumn(new Column("dept_code", BsColumnDescDef.DEPT_CODE));
        this.addColumn(new Column("ro_audit_stat", WmsColumnDescDef.RO_AUDIT_STAT)).setDefValue(0);
        this.addColumn(new Column("post_by", WmsColumnDescDef.POST_BY));
        this.addColumn(new Column("post_date", WmsColumnDescDef.POST_DATE));
        this.addColumn(new Column("audit_by", WmsColumnDescDef.AUDIT_BY));
        this.addColumn(new Column("audit_date", WmsColumnDescDef.AUDIT_DATE));
        this.addColumn(new Column("close_by", WmsColumnDescDef.CLOSE_BY));
        this.addColumn(new Column("close_date", WmsColumnDescDef.CLOSE_DATE));
        this.addColumn(new Column("rosrc_type", WmsColumnDescDef.ROSRC_TYPE, false)).setDefValue(1);
        this.addColumn(new Column("sts_trx_data", BsColumnDescDef.STS_TRX_DATA));
        this.addColumn(new Column("remark", WmsColumnDescDef.REMARK));
        this.addColumn(new Column("pro_code", WmsColumnDescDef.PRO_CODE));
        // Composite primary key, so one ro_code may appear once per org_code. Index column lists
        // are plain strings that must match the codes given to Column, so a renamed column must be
        // renamed here too.
        this.addIndex(new Index("pk_wms_ro_hd", IndexType.PRIMARY_KEY, "ro_code", "org_code"));
        // These indexes are NON_UNIQUE, so several receipts may share one asn, sup_code or
        // cust_code value.
        this.addIndex(new Index("ix_wms_ro_hd_1", IndexType.NON_UNIQUE, "asn"));
        this.addIndex(new Index("ix_wms_ro_hd_2", IndexType.NON_UNIQUE, "sup_code"));
        this.addIndex(new Index("ix_wms_ro_hd_3", IndexType.NON_UNIQUE, "cust_code"));
        this.addIndex(new Index("ix_wms_ro_hd_fixed", IndexType.NON_UNIQUE, "updated_date"));
    }
}
