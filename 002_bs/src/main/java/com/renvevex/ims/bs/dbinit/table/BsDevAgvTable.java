/*
 * Describes the bs_dev_agv table, system code bs: five columns and a primary key on dev_code plus
 * org_code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 设备智能物流机器人属性表
 * 
 */
@DbMetaData
public class BsDevAgvTable extends Table {

    public BsDevAgvTable() {
        super("bs_dev_agv", "设备智能物流机器人属性表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("dev_code", BsColumnDescDef.DEV_CODE, false));
        addColumn(new Column("agv_md_code", BsColumnDescDef.AGV_MD_CODE, false));
        // agv_robot_code is the only column in this table with setStore(false) chained on it, and
        // unlike the three columns before it, it is added without the false flag.
        addColumn(new Column("agv_robot_code", BsColumnDescDef.AGV_ROBOT_CODE)).setStore(false);
        addColumn(new Column("remark", BsColumnDescDef.REMARK));
        addIndex(new Index("pk_bs_dev_agv", IndexType.PRIMARY_KEY, new String[] { "dev_code", "org_code" }));
    }
}
