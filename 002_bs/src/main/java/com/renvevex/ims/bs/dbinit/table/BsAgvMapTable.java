/*
 * Defines bs_agv_map, which describes each AGV map within an org: its name, the agv_rcs_code it
 * belongs to, an optional rcs_map_alias, its building and floor, and a validity flag.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsAgvMapTable extends Table {

    public BsAgvMapTable() {
        super("bs_agv_map", "AGV地图表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("agv_map_code", BsColumnDescDef.AGV_MAP_CODE, false));
        addColumn(new Column("agv_map_name", BsColumnDescDef.AGV_MAP_NAME, false));
        addColumn(new Column("agv_rcs_code", BsColumnDescDef.AGV_RCS_CODE, false));
        addColumn(new Column("rcs_map_alias", BsColumnDescDef.RCS_MAP_ALIAS));
        addColumn(new Column("building", BsColumnDescDef.BUILDING, false));
        addColumn(new Column("floor", BsColumnDescDef.FLOOR, false));
        // is_valid defaults to "y", matching bs_agv_area and bs_agv_lpn_md.
        addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // Map codes are unique per org_code, the same key shape as bs_agv_area; building gets a
        // non-unique index, while floor has none.
        addIndex(new Index("pk_bs_agv_map", IndexType.PRIMARY_KEY, new String[]{"agv_map_code", "org_code"}));
        addIndex(new Index("ix_bs_agv_map_1", IndexType.NON_UNIQUE, new String[]{"building"}));
    }
}
