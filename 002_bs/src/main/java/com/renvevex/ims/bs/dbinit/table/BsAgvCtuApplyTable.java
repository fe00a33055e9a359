/*
 * Defines bs_agv_ctu_apply, which records CTU pick and place applications per RCS task and
 * sub-task: the container (lpn), its model code, the action type and whether the application is
 * allowed.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * CTU申请
 *
 */
@DbMetaData
public class BsAgvCtuApplyTable extends Table {

    public BsAgvCtuApplyTable() {
        super("bs_agv_ctu_apply", "CTU取放申请表");
        setSystemCode("bs");

        addColumn(new Column("rcs_task_code", BsColumnDescDef.RCS_TASK_CODE, false));
        addColumn(new Column("sub_task_code", BsColumnDescDef.SUB_TASK_CODE, false));
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("lpn", BsColumnDescDef.LPN, false));
        addColumn(new Column("lpn_md_code", BsColumnDescDef.LPN_MD_CODE, false));
        addColumn(new Column("ctu_action_type", BsColumnDescDef.CTU_ACTION_TYPE, false));
        // is_allow starts as "n", so a newly inserted row reads as not allowed unless a later
        // write sets it.
        addColumn(new Column("is_allow", BsColumnDescDef.IS_ALLOW, false)).setDefValue("n");
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // The key is (rcs_task_code, sub_task_code) without org_code, unlike the area and model
        // tables; the two extra indexes serve lookups by lpn and by created_date, which is not
        // added with addColumn here.
        addIndex(new Index("pk_bs_agv_ctu_apply", IndexType.PRIMARY_KEY, new String[]{"rcs_task_code", "sub_task_code"}));
        addIndex(new Index("ix_bs_agv_ctu_apply_1", IndexType.NON_UNIQUE, new String[]{"lpn"}));
        addIndex(new Index("ix_bs_agv_ctu_apply_fixed", IndexType.NON_UNIQUE, new String[]{"created_date"}));
    }
}
