/*
 * Describes the header table wms_mtrl_change under "wms". It has one row per mtrl_change_code and
 * org_code, holding store, customer, department, change type, two status columns, and by/date
 * pairs for post, audit and close. Every other wms_mtrl_change_* key in this document starts with
 * mtrl_change_code and ends with org_code, matching this key. store_code gets a non-unique index.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

/**
 * 形态转换单表
 */

@DbMetaData
public class WmsMtrlChangeTable extends Table {
    /**
     * 构造函数
     */
    public WmsMtrlChangeTable() {
        super("wms_mtrl_change", "形态转换单表");
        setSystemCode("wms");

        addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("mtrl_change_code", WmsColumnDescDef.MTRL_CHANGE_CODE, false));
        addColumn(new Column("store_code", WmsColumnDescDef.STORE_CODE,false));
        addColumn(new Column("cust_code", WmsColumnDescDef.CUST_CODE));
        addColumn(new Column("dept_code", WmsColumnDescDef.DEPT_CODE));
        addColumn(new Column("change_type", WmsColumnDescDef.CHANGE_TYPE,false));
        // Both status columns default to the integer 1, whereas the quantity tables pass
        // BigDecimal values to the same setDefValue call.
        addColumn(new Column("wms_audit_stat", WmsColumnDescDef.WMS_AUDIT_STAT, false)).setDefValue(1);
        addColumn(new Column("mtrl_change_stat", WmsColumnDescDef.MTRL_CHANGE_STAT, false)).setDefValue(1);
        // Each of post, audit and close has a by/date pair declared without false, and none of
        // these six columns gets a default.
        addColumn(new Column("post_by", WmsColumnDescDef.POST_BY));
        addColumn(new Column("post_date", WmsColumnDescDef.POST_DATE));
        addColumn(new Column("audit_by", WmsColumnDescDef.AUDIT_BY));
        addColumn(new Column("audit_date", WmsColumnDescDef.AUDIT_DATE));
        addColumn(new Column("close_by", WmsColumnDescDef.CLOSE_BY));
        addColumn(new Column("close_date", WmsColumnDescDef.CLOSE_DATE));
        addColumn(new Column("remark", WmsColumnDescDef.REMARK));

        addIndex(new Index("pk_wms_mtrl_change", IndexType.PRIMARY_KEY, new String[]{"mtrl_change_code", "org_code"}));
        addIndex(new Index("ix_wms_mtrl_change_1", IndexType.NON_UNIQUE, new String[]{"store_code"}));
    }
}
