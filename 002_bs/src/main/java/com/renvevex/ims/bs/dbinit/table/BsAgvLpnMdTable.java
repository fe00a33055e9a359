/*
 * Defines bs_agv_lpn_md, the list of container models per org, each with a code, a name and a
 * validity flag.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsAgvLpnMdTable extends Table {

    public BsAgvLpnMdTable() {
        super("bs_agv_lpn_md", "容器型号表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("lpn_md_code", BsColumnDescDef.LPN_MD_CODE, false));
        addColumn(new Column("lpn_md_name", BsColumnDescDef.LPN_MD_NAME, false));
        // is_valid defaults to "y".
        addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // lpn_md_code is unique per org, and bs_agv_area_lpn_md and bs_agv_md_lpn_md both include
        // lpn_md_code and org_code in their keys.
        addIndex(new Index("pk_bs_agv_lpn_md", IndexType.PRIMARY_KEY, new String[]{"lpn_md_code", "org_code"}));
    }
}
