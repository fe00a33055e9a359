/*
 * Declares the schema for table mes_mo_tray_scan under system code "mes". It has the same
 * is_send_scan, is_prod_scan and last_scan_date columns as mes_mo_sub_scan but no sub_code, and it
 * is keyed by mo_code, wp_code, dev_code and org_code. No partitioning is configured.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

@DbMetaData
public class MesMoTrayScanTable extends  Table {
    public MesMoTrayScanTable() {
        super("mes_mo_tray_scan", "托盘扫描表");
        this.setSystemCode("mes");

        //org_code,mo_code,wp_code,dev_code,is_send_scan
        //is_prod_scan,last_scan_date,remark
        this.addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("mo_code", MesColumnDescDef.MO_CODE, false));
        this.addColumn(new Column("wp_code", MesColumnDescDef.WP_CODE, false));
        this.addColumn(new Column("dev_code", MesColumnDescDef.DEV_CODE, false));
        // Unlike MesMoSubScanTable, neither scan flag gets a default value here.
        this.addColumn(new Column("is_send_scan", MesColumnDescDef.IS_SEND_SCAN, false));
        this.addColumn(new Column("is_prod_scan", MesColumnDescDef.IS_PROD_SCAN, false));
        this.addColumn(new Column("last_scan_date", MesColumnDescDef.LAST_SCAN_DATE));
        this.addColumn(new Column("remark", MesColumnDescDef.REMARK));

        // add index
        this.addIndex(new Index("pk_mes_mo_tran_scan", IndexType.PRIMARY_KEY, new String[]{"mo_code", "wp_code", "dev_code", "org_code"}));

    }
}
