/*
 * Describes ims_report for the "system" module, one row per report_code. A row holds the report's
 * name key and name text, the menu it belongs to, its type, and preset and validity flags. Its
 * content is kept in ims_report_data under the same code.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

@DbMetaData
public class ImsReportTable extends Table {
    public ImsReportTable() {
        super("ims_report", "系统报表表");
        this.setSystemCode("system");

        this.addColumn(new Column("report_code", CoreColumnDescDef.REPORT_CODE, false));
        // This name key takes its description from ColumnDescDef in dbinit.util, while the other
        // columns here use CoreColumnDescDef.
        this.addColumn(new Column("report_name_key", ColumnDescDef.MESSAGE_KEY, false));
        this.addColumn(new Column("report_name", CoreColumnDescDef.REPORT_NAME, false)).setStore(false);
        this.addColumn(new Column("menu_code", CoreColumnDescDef.MENU_CODE, false));
        // report_type defaults to "g", is_preset to "n" and is_valid to "y".
        this.addColumn(new Column("report_type", CoreColumnDescDef.REPORT_TYPE, false)).setDefValue("g");
        this.addColumn(new Column("is_preset", CoreColumnDescDef.IS_PRESET)).setDefValue("n");
        this.addColumn(new Column("is_valid", CoreColumnDescDef.IS_VALID, false)).setDefValue("y");
        this.addColumn(new Column("remark", CoreColumnDescDef.REMARK));

        this.addIndex(new Index("pk_ims_report", IndexType.PRIMARY_KEY, new String[]{"report_code"}));
    }
}
