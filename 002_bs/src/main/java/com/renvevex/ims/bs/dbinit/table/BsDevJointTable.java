/*
 * Describes the bs_dev_joint table, system code bs: eight columns and a primary key on dev_code
 * plus org_code, with no remark column, unlike the other tables in this package.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 联机参数表
 * 
 */
@DbMetaData
public class BsDevJointTable extends Table {

    public BsDevJointTable() {
        super("bs_dev_joint", "联机参数表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("dev_code", BsColumnDescDef.DEV_CODE, false));
        // save_log, reg_count and prc_feed_check default to the lowercase string n, and
        // auto_ld_type defaults to the integer 0.
        addColumn(new Column("save_log", BsColumnDescDef.SAVE_LOG, false)).setDefValue("n");
        addColumn(new Column("reg_count", BsColumnDescDef.REG_COUNT, false)).setDefValue("n");
        addColumn(new Column("prc_feed_check", BsColumnDescDef.PRC_FEED_CHECK, false)).setDefValue("n");
        addColumn(new Column("auto_ld_type", BsColumnDescDef.AUTO_LD_TYPE, false)).setDefValue(0);
        // dev_tray_psp and dev_tray_fd also default to 0 but, unlike the columns above them, are
        // added without the false flag.
        addColumn(new Column("dev_tray_psp", BsColumnDescDef.DEV_TRAY_PSP)).setDefValue(0);
        addColumn(new Column("dev_tray_fd", BsColumnDescDef.DEV_TRAY_FD)).setDefValue(0);
        addIndex(new Index("pk_bs_dev_joint", IndexType.PRIMARY_KEY, new String[] { "dev_code", "org_code" }));
    }
}
