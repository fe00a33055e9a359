/*
 * Defines bs_agv_lpn_storeloc, which binds a container to a store code and a storage location code
 * within an org, with an optional container model code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsAgvLpnStorelocTable extends Table {

    public BsAgvLpnStorelocTable() {
        super("bs_agv_lpn_storeloc", "容器储位绑定表");
        setSystemCode("bs");

        addColumn(new Column("lpn", BsColumnDescDef.LPN, false));
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("store_code", BsColumnDescDef.STORE_CODE, false));
        addColumn(new Column("storeloc_code", BsColumnDescDef.STORELOC_CODE, false));
        // lpn_md_code here uses the two-argument Column form, whereas bs_agv_lpn_point builds it
        // with the false flag.
        addColumn(new Column("lpn_md_code", BsColumnDescDef.LPN_MD_CODE));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // lpn alone is the key, so each container has at most one storage binding; store_code and
        // storeloc_code get separate single-column indexes so either can be searched on its own.
        addIndex(new Index("pk_bs_agv_lpn_storeloc", IndexType.PRIMARY_KEY, new String[]{"lpn"}));
        addIndex(new Index("ix_bs_agv_lpn_storeloc_1", IndexType.NON_UNIQUE, new String[]{"store_code"}));
        addIndex(new Index("ix_bs_agv_lpn_storeloc_2", IndexType.NON_UNIQUE, new String[]{"storeloc_code"}));
    }
}
