/*
 * Defines bs_agv_md_lpn_md, a link table that assigns container model codes to AGV model codes
 * within an org.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsAgvMdLpnMdTable extends Table {

    public BsAgvMdLpnMdTable() {
        super("bs_agv_md_lpn_md", "AGV模型指定容器型号表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("agv_md_code", BsColumnDescDef.AGV_MD_CODE, false));
        addColumn(new Column("lpn_md_code", BsColumnDescDef.LPN_MD_CODE, false));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // One row per AGV model, container model and org; the key mirrors bs_agv_area_lpn_md, with
        // agv_md_code in place of agv_area_code.
        addIndex(new Index("pk_bs_agv_md_lpn_md", IndexType.PRIMARY_KEY, new String[]{"agv_md_code", "lpn_md_code", "org_code"}));
    }
}
