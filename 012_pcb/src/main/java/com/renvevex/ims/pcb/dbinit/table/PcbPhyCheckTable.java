/*
 * Declares pcb_phy_check, the plan header keyed by org_code and check_code. pcb_phy_check_prj
 * items share that key prefix, and pcb_phy_hd records carry a check_code column of their own. The
 * other columns hold the plan's name, type, process and sampling settings.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

@DbMetaData
public class PcbPhyCheckTable extends Table {

    public PcbPhyCheckTable() {
        super("pcb_phy_check", "物性检验方案");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE, false));
        addColumn(new Column("check_code", PcbColumnDescDef.CHECK_CODE, false));
        addColumn(new Column("exam_name", PcbColumnDescDef.EXAM_NAME));
        addColumn(new Column("phy_check_type", PcbColumnDescDef.PHY_CHECK_TYPE));
        addColumn(new Column("wp_code", PcbColumnDescDef.WP_CODE));
        addColumn(new Column("phy_sample_type", PcbColumnDescDef.PHY_SAMPLE_TYPE));
        // week_day and phy_sample_time sit next to phy_sample_type as plain columns. The table
        // stores them without checking them against each other.
        addColumn(new Column("week_day", PcbColumnDescDef.WEEK_DAY));
        addColumn(new Column("phy_sample_time", PcbColumnDescDef.PHY_SAMPLE_TIME));
        // is_valid is built with false and defaults to "y", so a plan inserted without it holds
        // "y".
        addColumn(new Column("is_valid", PcbColumnDescDef.IS_VALID, false)).setDefValue("y");
        addColumn(new Column("remark", PcbColumnDescDef.REMARK));

        addIndex(new Index("pk_pcb_phy_check", IndexType.PRIMARY_KEY, new String[] { "org_code", "check_code" }));
    }
}
