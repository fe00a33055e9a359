/*
 * Declares the bs_lpn_tree table through the Table base class. It adds seven columns plainly and
 * parent_tree_node with setStore(false), then a tree_node primary key and a unique index over lpn
 * and org_code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
  * LPN树形表
 */
@DbMetaData
public class BsLpnTreeTable extends Table {

    public BsLpnTreeTable() {
        super("bs_lpn_tree", "LPN树形表");
        //子系统代码
        setSystemCode("bs");

        addColumn(new Column("tree_node", BsColumnDescDef.TREE_NODE, false));
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("lpn", BsColumnDescDef.LPN, false));
        addColumn(new Column("ext_lpn", BsColumnDescDef.EXT_LPN));
        addColumn(new Column("node_path", BsColumnDescDef.NODE_PATH, false));
        addColumn(new Column("node_level", BsColumnDescDef.NODE_LEVEL, false));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));
        // Here setStore(false) is called on the new Column before addColumn, not on its result as
        // elsewhere. This compiles only because setStore returns a value that addColumn accepts.
        addColumn(new Column("parent_tree_node", BsColumnDescDef.PARENT_TREE_NODE).setStore(false));

        addIndex(new Index("pk_bs_lpn_tree", IndexType.PRIMARY_KEY, new String[] { "tree_node" }));
        // Because lpn and org_code are unique together, one lpn can occur under two org_code
        // values, but a second row repeating an existing lpn and org_code pair is rejected.
        addIndex(new Index("ux_bs_lpn_tree", IndexType.UNIQUE, new String[] { "lpn", "org_code" }));
    }
}
