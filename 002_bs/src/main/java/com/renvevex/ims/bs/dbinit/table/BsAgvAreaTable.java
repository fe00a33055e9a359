/*
 * Defines the bs_agv_area table, which names each AGV area within an org and ties it to an
 * agv_rcs_code, with a validity flag and a remark.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsAgvAreaTable extends Table {

    public BsAgvAreaTable() {
        super("bs_agv_area", "AGV区域表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("agv_area_code", BsColumnDescDef.AGV_AREA_CODE, false));
        addColumn(new Column("agv_area_name", BsColumnDescDef.AGV_AREA_NAME, false));
        addColumn(new Column("agv_rcs_code", BsColumnDescDef.AGV_RCS_CODE, false));
        // is_valid defaults to "y", the same default used for is_valid in bs_agv_lpn_md and
        // bs_agv_map.
        addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // Area codes are unique only per org_code, so two orgs may reuse one agv_area_code;
        // bs_agv_area_lpn_md keys on the same pair plus lpn_md_code.
        addIndex(new Index("pk_bs_agv_area", IndexType.PRIMARY_KEY, new String[]{"agv_area_code", "org_code"}));
    }
}
