/*
 * Declares the schema for table mes_mo_sub_scan under system code "mes". It holds code columns,
 * two scan flags defaulting to the string "n", an optional last_scan_date and a remark. Rows are
 * keyed by mo_code, dev_code, sub_code and org_code, and no partition settings are made.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

@DbMetaData
public class MesMoSubScanTable extends  Table {
    public MesMoSubScanTable()
    {
        super("mes_mo_sub_scan", "工单逐一扫描表");
        this.setSystemCode("mes");

        this.addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("mo_code", MesColumnDescDef.MO_CODE, false));
        this.addColumn(new Column("dev_code", MesColumnDescDef.DEV_CODE, false));
        this.addColumn(new Column("sub_code", MesColumnDescDef.SUB_CODE, false));
        this.addColumn(new Column("wp_code", MesColumnDescDef.WP_CODE, false));

        // Both flags take string values, with "n" as the default.
        this.addColumn(new Column("is_send_scan", MesColumnDescDef.IS_SEND_SCAN, false)).setDefValue("n");
        this.addColumn(new Column("is_prod_scan", MesColumnDescDef.IS_PROD_SCAN, false)).setDefValue("n");
        this.addColumn(new Column("last_scan_date", MesColumnDescDef.LAST_SCAN_DATE));
        this.addColumn(new Column("remark", MesColumnDescDef.REMARK));

        // add index
        this.addIndex(new Index("pk_mes_mo_sub_scan", IndexType.PRIMARY_KEY, new String[]{"mo_code", "dev_code", "sub_code","org_code"}));
    }
}
