/*
 * Defines the bs_agv_md table, described as the AGV model table, as a Table subclass whose
 * constructor builds the whole definition. The super call sets the table name and description,
 * setSystemCode tags the table with "bs", and a series of addColumn calls is followed by one
 * addIndex. Each column takes its description text from a BsColumnDescDef constant. Where a column
 * needs a default, setDefValue is chained onto the value addColumn returns.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsAgvMdTable extends Table {

    public BsAgvMdTable() {
        // Java requires this super call to come first, so the name and description are in place
        // before any column is added.
        super("bs_agv_md", "AGV模型表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE,
                false));

        addColumn(new Column("agv_md_code", BsColumnDescDef.AGV_MD_CODE,
                false));

        addColumn(new Column("agv_md_name", BsColumnDescDef.AGV_MD_NAME,
                false));

        addColumn(new Column("agv_rcs_code", BsColumnDescDef.AGV_RCS_CODE,
                false));

        addColumn(new Column("agv_type", BsColumnDescDef.AGV_TYPE,
                false)).setDefValue(1);

        addColumn(new Column("max_task", BsColumnDescDef.MAX_TASK,
                false)).setDefValue(0);

        addColumn(new Column("task_template", BsColumnDescDef.TASK_TEMPLATE));

        addColumn(new Column("pre_sched_period", BsColumnDescDef.PRE_SCHED_PERIOD,
                false)).setDefValue(0);

        addColumn(new Column("pre_sched_time", BsColumnDescDef.PRE_SCHED_TIME,
                false)).setDefValue(0);

        addColumn(new Column("max_wait_time", BsColumnDescDef.MAX_WAIT_TIME,
                false)).setDefValue(0);

        addColumn(new Column("is_cross_floor", BsColumnDescDef.IS_CROSS_FLOOR,
                false)).setDefValue("n");

        addColumn(new Column("is_cross_build", BsColumnDescDef.IS_CROSS_BUILD,
                false)).setDefValue("n");

        addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID,
                false)).setDefValue("y");

        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // The composite key lists agv_md_code before org_code, so a model code can repeat across
        // orgs but not within one org.
        addIndex(new Index("pk_bs_agv_md", IndexType.PRIMARY_KEY,
                new String[] {"agv_md_code", "org_code"}));
    }
}
