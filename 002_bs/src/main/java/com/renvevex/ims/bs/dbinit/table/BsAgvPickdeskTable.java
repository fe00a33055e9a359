/*
 * Defines the bs_agv_pickdesk table, described as the pick-desk table, as a Table whose
 * constructor sets its name, the "bs" system code, its columns and a composite primary key. Point
 * columns come in code and name pairs for the wait-in, work-in and work-out points. Flag columns
 * take "y" or "n" defaults.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsAgvPickdeskTable extends Table {

    public BsAgvPickdeskTable() {
        super("bs_agv_pickdesk", "拣选台表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE,
                false));

        addColumn(new Column("pickdesk_code", BsColumnDescDef.PICKDESK_CODE,
                false));

        addColumn(new Column("pickdesk_name", BsColumnDescDef.PICKDESK_NAME,
                false));

        addColumn(new Column("pickdesk_type", BsColumnDescDef.PICKDESK_TYPE,
                false)).setDefValue(1);

        addColumn(new Column("wait_in_point_code", BsColumnDescDef.WAIT_IN_POINT_CODE));

        // Each point name column calls setStore(false) on the value addColumn returns. Its
        // matching code column has no such call.
        addColumn(new Column("wait_in_point_name", BsColumnDescDef.WAIT_IN_POINT_NAME))
                .setStore(false);

        // Of the three point codes, only work_in_point_code is built with the false third
        // argument. The wait-in and work-out codes use the two-argument form.
        addColumn(new Column("work_in_point_code", BsColumnDescDef.WORK_IN_POINT_CODE,
                false));

        addColumn(new Column("work_in_point_name", BsColumnDescDef.WORK_IN_POINT_NAME))
                .setStore(false);

        addColumn(new Column("work_out_point_code", BsColumnDescDef.WORK_OUT_POINT_CODE));

        addColumn(new Column("work_out_point_name", BsColumnDescDef.WORK_OUT_POINT_NAME))
                .setStore(false);

        // is_dock_roller gets the default "n" but is built without the false argument, unlike
        // is_valid below.
        addColumn(new Column("is_dock_roller", BsColumnDescDef.IS_DOCK_ROLLER))
                .setDefValue("n");

        addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID,
                false)).setDefValue("y");

        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // pickdesk_code leads the key and org_code follows, so each org has at most one row per
        // desk code.
        addIndex(new Index("pk_bs_agv_pickdesk", IndexType.PRIMARY_KEY,
                new String[] {"pickdesk_code", "org_code"}));
    }
}
