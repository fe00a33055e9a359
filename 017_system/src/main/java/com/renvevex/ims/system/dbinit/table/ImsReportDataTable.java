/*
 * Declares ims_report_data, a "system" module table that keeps each report's content in
 * report_data, one row per report_code, apart from the report's descriptive row in ims_report.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

@DbMetaData
public class ImsReportDataTable extends Table {
    public ImsReportDataTable() {
        super("ims_report_data", "系统报表内容表");
        this.setSystemCode("system");

        this.addColumn(new Column("report_code", CoreColumnDescDef.REPORT_CODE, false));
        this.addColumn(new Column("report_data", CoreColumnDescDef.REPORT_DATA));

        // report_code alone is the primary key, so each report has at most one content row.
        this.addIndex(new Index("pk_ims_report_data", IndexType.PRIMARY_KEY, new String[]{"report_code"}));
    }
}
