/*
 * Defines bs_spc_std, the limit values set for one inspection item of one material. The
 * constructor adds eighteen columns and keys each row by material, inspection item and
 * organization.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 功能说明：物料规格限主数据
 */
@DbMetaData
public class BsSpcStdTable extends Table {

    public BsSpcStdTable() {
        super("bs_spc_std", "物料规格限主表");
        this.setSystemCode("bs");
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE, false));
        this.addColumn(new Column("spl_prj_code", BsColumnDescDef.SPL_PRJ_CODE, false));
        // spec_type defaults to the integer 1, while the flag columns below default to strings.
        this.addColumn(new Column("spec_type", BsColumnDescDef.SPEC_TYPE, false)).setDefValue(1);
        // std_usl, std_sl and std_lsl, and the six std_x_* and std_r_* columns below, all use the
        // two-argument constructor, unlike is_std_ctl between them.
        this.addColumn(new Column("std_usl", BsColumnDescDef.STD_USL));
        this.addColumn(new Column("std_sl", BsColumnDescDef.STD_SL));
        this.addColumn(new Column("std_lsl", BsColumnDescDef.STD_LSL));
        // is_std_ctl defaults to "n" and is_valid to "y"; both are text flags.
        this.addColumn(new Column("is_std_ctl", BsColumnDescDef.IS_STD_CTL, false)).setDefValue("n");
        this.addColumn(new Column("std_x_ucl", BsColumnDescDef.STD_X_UCL));
        this.addColumn(new Column("std_x_cl", BsColumnDescDef.STD_X_CL));
        this.addColumn(new Column("std_x_lcl", BsColumnDescDef.STD_X_LCL));
        this.addColumn(new Column("std_r_ucl", BsColumnDescDef.STD_R_UCL));
        this.addColumn(new Column("std_r_cl", BsColumnDescDef.STD_R_CL));
        this.addColumn(new Column("std_r_lcl", BsColumnDescDef.STD_R_LCL));
        this.addColumn(new Column("spl_tool_code", BsColumnDescDef.SPL_TOOL_CODE));
        this.addColumn(new Column("munit", BsColumnDescDef.MUNIT));
        this.addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // Only one limit row exists per (mtrl_code, spl_prj_code, org_code), so a second set of
        // limits for the same material and item in the same organization conflicts with this key.
        this.addIndex(new Index("pk_bs_spc_std", IndexType.PRIMARY_KEY, new String[]{"mtrl_code", "spl_prj_code", "org_code"}));
    }

}
