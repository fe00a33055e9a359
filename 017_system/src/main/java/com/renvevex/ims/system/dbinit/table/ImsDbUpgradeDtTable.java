/*
 * Describes the database upgrade log detail table ims_db_upgrade_dt. The constructor passes the
 * name and description to Table, tags the table with system code "system", and then registers nine
 * columns and a two-column primary key.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

@DbMetaData
public class ImsDbUpgradeDtTable extends Table {

    public ImsDbUpgradeDtTable() {
        super("ims_db_upgrade_dt", "数据库升级日志明细表");

        setSystemCode("system");

        addColumn(new Column("upgrade_code", CoreColumnDescDef.UPGRADE_CODE, false));
        addColumn(new Column("seq", CoreColumnDescDef.SEQ, false));
        addColumn(new Column("start_time", CoreColumnDescDef.START_TIME, false));
        addColumn(new Column("end_time", CoreColumnDescDef.END_TIME, false));
        addColumn(new Column("up_script_text", CoreColumnDescDef.UP_SCRIPT_TEXT));

        // The default 's' is set on the Column that addColumn returns, so it belongs to
        // up_excute_st.
        addColumn(new Column("up_excute_st", CoreColumnDescDef.UP_EXCUTE_ST, false)).setDefValue("s");

        addColumn(new Column("up_result_text", CoreColumnDescDef.UP_RESULT_TEXT));
        addColumn(new Column("use_times", CoreColumnDescDef.USE_TIMES, false));
        addColumn(new Column("remark", CoreColumnDescDef.REMARK));

        // The key (upgrade_code, seq) lets one upgrade code hold many rows, one per seq: (U1, 1)
        // and (U1, 2) can both exist, but a second (U1, 1) cannot.
        addIndex(new Index("pk_ims_db_upgrade_dt", IndexType.PRIMARY_KEY, new String[] {
            "upgrade_code","seq"
        }));

    }
}
