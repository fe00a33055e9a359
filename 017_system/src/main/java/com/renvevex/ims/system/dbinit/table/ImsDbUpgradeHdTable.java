/*
 * Describes the database upgrade log header table ims_db_upgrade_hd under system code "system",
 * with eleven columns, a primary key on upgrade_code and a lookup index on user_code. Its
 * upgrade_code, start_time, end_time and use_times columns use the same descriptors as
 * ims_db_upgrade_dt, whose key also begins with upgrade_code.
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
public class ImsDbUpgradeHdTable extends Table {

    public ImsDbUpgradeHdTable() {
        super("ims_db_upgrade_hd", "数据库升级日志表");

        setSystemCode("system");

        addColumn(new Column("upgrade_code", CoreColumnDescDef.UPGRADE_CODE, false));
        addColumn(new Column("start_time", CoreColumnDescDef.START_TIME, false));
        addColumn(new Column("end_time", CoreColumnDescDef.END_TIME, false));
        addColumn(new Column("use_times", CoreColumnDescDef.USE_TIMES, false));
        addColumn(new Column("user_code", CoreColumnDescDef.USER_CODE, false));

        // Chained on the Column that addColumn returns, so the default 'a' belongs to upgrade_st.
        addColumn(new Column("upgrade_st", CoreColumnDescDef.UPGRADE_STATE, false)).setDefValue("a");

        addColumn(new Column("upgrade_opts", CoreColumnDescDef.UPGRADE_OPTS));
        addColumn(new Column("current_version", CoreColumnDescDef.CURRENT_VERSION));
        addColumn(new Column("node_name", CoreColumnDescDef.NODE_NAME));
        addColumn(new Column("os_user", CoreColumnDescDef.OS_USER));
        // remark is the only column here whose descriptor comes from ColumnDescDef rather than
        // CoreColumnDescDef.
        addColumn(new Column("remark", ColumnDescDef.REMARK));

        addIndex(new Index("pk_ims_db_upgrade_hd", IndexType.PRIMARY_KEY, new String[] {
            "upgrade_code"
        }));

        // The index is non-unique, so many upgrade rows may carry the same user_code.
        addIndex(new Index("ix_ims_db_upgrade_hd_user_code", IndexType.NON_UNIQUE, new String[] {
            "user_code"
        }));

    }
}
