/*
 * Defines the bs_agv_point table, described as the AGV landmark table, as a Table whose
 * constructor adds columns for a point's name, org, RCS, map, area, type, AGV type and range. It
 * then adds a primary key and three lookup indexes. Numeric columns default to 0 or 1, and the
 * flag columns default to "y".
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsAgvPointTable extends Table {

    public BsAgvPointTable() {
        super("bs_agv_point", "AGV地标表");
        setSystemCode("bs");

        // agv_point_code alone forms the primary key, so a point code is unique across every org,
        // not just within one.
        addColumn(new Column("agv_point_code", BsColumnDescDef.AGV_POINT_CODE,
                false));

        addColumn(new Column("agv_point_name", BsColumnDescDef.AGV_POINT_NAME));

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE,
                false));

        addColumn(new Column("agv_rcs_code", BsColumnDescDef.AGV_RCS_CODE,
                false));

        addColumn(new Column("agv_map_code", BsColumnDescDef.AGV_MAP_CODE,
                false));

        addColumn(new Column("agv_area_code", BsColumnDescDef.AGV_AREA_CODE));

        addColumn(new Column("agv_point_type", BsColumnDescDef.AGV_POINT_TYPE,
                false)).setDefValue(0);

        // is_assign_agv_type defaults to "y", paired with agv_type defaulting to 1 on the next
        // column.
        addColumn(new Column("is_assign_agv_type", BsColumnDescDef.IS_ASSIGN_AGV_TYPE,
                false)).setDefValue("y");

        addColumn(new Column("agv_type", BsColumnDescDef.AGV_TYPE,
                false)).setDefValue(1);

        // agv_point_range defaults to 0.
        addColumn(new Column("agv_point_range", BsColumnDescDef.AGV_POINT_RANGE,
                false)).setDefValue(0);

        addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID,
                false)).setDefValue("y");

        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        addIndex(new Index("pk_bs_agv_point", IndexType.PRIMARY_KEY,
                new String[] {"agv_point_code"}));

        // Non-unique indexes on the map, area and RCS codes let points be listed by any one of
        // them. agv_area_code is indexed even though it is built with the two-argument form.
        addIndex(new Index("ix_bs_agv_point_1", IndexType.NON_UNIQUE,
                new String[] {"agv_map_code"}));

        addIndex(new Index("ix_bs_agv_point_2", IndexType.NON_UNIQUE,
                new String[] {"agv_area_code"}));

        addIndex(new Index("ix_bs_agv_point_3", IndexType.NON_UNIQUE,
                new String[] {"agv_rcs_code"}));
    }
}
