/*
 * Declares bs_sn_tree under system code "bs". Each row is a node identified by sn_tree_node and
 * carries an lpn, its node_path and its node_level. Four indexes serve lookups by node id, by lpn
 * within an org, by ext_lpn and by path.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * SN树状表
 */
@DbMetaData
public class BsSnTreeTable extends Table {
    public BsSnTreeTable() {
        super("bs_sn_tree", "SN树状表");

        this.setSystemCode("bs");

        this.addColumn(new Column("sn_tree_node", BsColumnDescDef.SN_TREE_NODE, false));
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("lpn", BsColumnDescDef.LPN, false));
        this.addColumn(new Column("ext_lpn", BsColumnDescDef.EXT_LPN));
        this.addColumn(new Column("node_path", BsColumnDescDef.NODE_PATH, false));
        this.addColumn(new Column("node_level", BsColumnDescDef.NODE_LEVEL, false));
        this.addColumn(new Column("mo_code", BsColumnDescDef.MO_CODE));
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
        // sn is the only column in these tables passed to setStore(false). Its flag is set through
        // the column that addColumn returns.
        this.addColumn(new Column("sn", BsColumnDescDef.SN)).setStore(false);

        this.addIndex(new Index("pk_bs_sn_tree", IndexType.PRIMARY_KEY, new String[]{"sn_tree_node"}));
        // Within one org_code an lpn may appear only once, while the same lpn may repeat across
        // different orgs.
        this.addIndex(new Index("ux_bs_sn_tree", IndexType.UNIQUE, new String[]{"lpn", "org_code"}));
        this.addIndex(new Index("ix_bs_sn_tree_1", IndexType.NON_UNIQUE, new String[]{"ext_lpn"}));
        this.addIndex(new Index("ix_bs_sn_tree_2", IndexType.NON_UNIQUE, new String[]{"node_path"}));
    }
}
