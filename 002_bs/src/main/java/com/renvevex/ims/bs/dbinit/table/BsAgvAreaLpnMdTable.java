/*
 * Defines bs_agv_area_lpn_md, a link table that assigns container model codes to AGV area codes
 * within an org, with three columns built with the false flag and an optional remark.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsAgvAreaLpnMdTable extends Table {

    public BsAgvAreaLpnMdTable() {
        super("bs_agv_area_lpn_md", "AGV区域指定容器型号表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("agv_area_code", BsColumnDescDef.AGV_AREA_CODE, false));
        addColumn(new Column("lpn_md_code", BsColumnDescDef.LPN_MD_CODE, false));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // The three-column key allows one row per area, container model and org, so the same area
        // and model pair can repeat only under a different org_code.
        addIndex(new Index("pk_bs_agv_area_lpn_md", IndexType.PRIMARY_KEY, new String[]{"agv_area_code", "lpn_md_code", "org_code"}));
    }
}
