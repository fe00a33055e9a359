/*
 * Defines bs_agv_lpn_point, which binds a container (lpn) to an AGV point code, together with its
 * container model, AGV type, bind_way and an optional RCS task code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsAgvLpnPointTable extends Table {

    public BsAgvLpnPointTable() {
        super("bs_agv_lpn_point", "容器地标绑定表");
        setSystemCode("bs");

        addColumn(new Column("lpn", BsColumnDescDef.LPN, false));
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("lpn_md_code", BsColumnDescDef.LPN_MD_CODE, false));
        addColumn(new Column("agv_point_code", BsColumnDescDef.AGV_POINT_CODE, false));
        addColumn(new Column("agv_type", BsColumnDescDef.AGV_TYPE, false));
        addColumn(new Column("bind_way", BsColumnDescDef.BIND_WAY, false));
        addColumn(new Column("rcs_task_code", BsColumnDescDef.RCS_TASK_CODE));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // pack_lpn is the only column in these tables set with setStore(false), and it is added
        // after all the other columns.
        addColumn(new Column("pack_lpn", BsColumnDescDef.PACK_LPN)).setStore(false);

        // Keying by lpn alone means a container binds to at most one point; agv_point_code has a
        // non-unique index, so several containers may share one point.
        addIndex(new Index("pk_bs_agv_lpn_point", IndexType.PRIMARY_KEY, new String[]{"lpn"}));
        addIndex(new Index("ix_bs_agv_lpn_point_1", IndexType.NON_UNIQUE, new String[]{"agv_point_code"}));
    }
}
