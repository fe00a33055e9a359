/*
 * Declares pcb_phy_check_prj, the items of a pcb_phy_check plan, keyed by org_code, check_code and
 * seq. Its item columns, spl_prj_code through is_hold, are the same ones pcb_phy_dt repeats on
 * each inspection row, so a change in one table usually needs the same change in the other.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

@DbMetaData
public class PcbPhyCheckPrjTable extends Table {

    public PcbPhyCheckPrjTable() {
        super("pcb_phy_check_prj", "物性检验方案项目");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE, false));
        addColumn(new Column("check_code", PcbColumnDescDef.CHECK_CODE, false));
        addColumn(new Column("seq", PcbColumnDescDef.SEQ, false));
        addColumn(new Column("spl_prj_code", PcbColumnDescDef.SPL_PRJ_CODE));
        addColumn(new Column("spl_sch_code", PcbColumnDescDef.SPL_SCH_CODE));
        addColumn(new Column("val_src_type", PcbColumnDescDef.VAL_SRC_TYPE));
        addColumn(new Column("spl_std", PcbColumnDescDef.SPL_STD));
        addColumn(new Column("unit", PcbColumnDescDef.UNIT));
        addColumn(new Column("check_desc", PcbColumnDescDef.CHECK_DESC));
        // is_ncn and is_hold default to "n", matching the same two columns in pcb_phy_dt.
        addColumn(new Column("is_ncn", PcbColumnDescDef.IS_NCN)).setDefValue("n");
        addColumn(new Column("is_hold", PcbColumnDescDef.IS_HOLD)).setDefValue("n");
        addColumn(new Column("remark", PcbColumnDescDef.REMARK));

        addIndex(new Index("pk_pcb_phy_check_prj", IndexType.PRIMARY_KEY, new String[] { "org_code", "check_code", "seq" }));
        // The unique index adds a second rule on top of the seq key: within one plan each
        // spl_prj_code appears once. For example, with org A and plan P1, rows with seq 1 and
        // project X and with seq 2 and project X clash even though their seq differs.
        addIndex(new Index("uk_pcb_phy_check_prj", IndexType.UNIQUE, new String[] { "org_code", "check_code", "spl_prj_code" }));
    }
}
