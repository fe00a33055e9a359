/*
 * Declares pcb_phy_hd, the inspection record header keyed by org_code and phy_hd_code, which also
 * begin the pcb_phy_dt key. It names a plan through check_code and holds order, product, device
 * and quantity columns. These are followed by status and result columns with defaults, then the
 * sd, cl and audit user/date pairs.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

@DbMetaData
public class PcbPhyHdTable extends Table {

    public PcbPhyHdTable() {
        super("pcb_phy_hd", "物性检验单");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE, false));
        addColumn(new Column("phy_hd_code", PcbColumnDescDef.PHY_HD_CODE, false));
        addColumn(new Column("check_code", PcbColumnDescDef.CHECK_CODE));
        addColumn(new Column("phy_start_type", PcbColumnDescDef.PHY_START_TYPE));
        addColumn(new Column("mo_code", PcbColumnDescDef.MO_CODE));
        addColumn(new Column("pcs_qty", PcbColumnDescDef.PCS_QTY));
        addColumn(new Column("prod_code", PcbColumnDescDef.PROD_CODE));
        addColumn(new Column("prod_ver", PcbColumnDescDef.PROD_VER));
        addColumn(new Column("cycle_code", PcbColumnDescDef.CYCLE_CODE));
        addColumn(new Column("dev_code", PcbColumnDescDef.DEV_CODE));
        addColumn(new Column("component_code", PcbColumnDescDef.COMPONENT_CODE));
        addColumn(new Column("exam_qty", PcbColumnDescDef.EXAM_QTY));
        addColumn(new Column("check_qty", PcbColumnDescDef.CHECK_QTY));
        // cl_stat and cl_rs start at 0 and is_re_qc starts at "n", so a header inserted with only
        // its key columns already carries status, result and retest values.
        addColumn(new Column("cl_stat", PcbColumnDescDef.CL_STAT)).setDefValue(0);
        addColumn(new Column("cl_rs", PcbColumnDescDef.CL_RS)).setDefValue(0);
        addColumn(new Column("is_re_qc", PcbColumnDescDef.IS_RE_QC)).setDefValue("n");
        addColumn(new Column("sd_user", PcbColumnDescDef.SD_USER));
        addColumn(new Column("sd_date", PcbColumnDescDef.SD_DATE));
        addColumn(new Column("cl_user", PcbColumnDescDef.CL_USER));
        addColumn(new Column("cl_date", PcbColumnDescDef.CL_DATE));
        // is_audit defaults to "n" on its own, while audit_user and audit_date get no default.
        // Keeping the flag and that pair consistent is left to whatever writes the row.
        addColumn(new Column("is_audit", PcbColumnDescDef.IS_AUDIT)).setDefValue("n");
        addColumn(new Column("audit_user", PcbColumnDescDef.AUDIT_USER));
        addColumn(new Column("audit_date", PcbColumnDescDef.AUDIT_DATE));
        addColumn(new Column("remark", PcbColumnDescDef.REMARK));

        // check_code is not in the key, so many records can come from the same plan, each with its
        // own phy_hd_code.
        addIndex(new Index("pk_pcb_phy_hd", IndexType.PRIMARY_KEY, new String[] { "org_code", "phy_hd_code" }));
    }
}
