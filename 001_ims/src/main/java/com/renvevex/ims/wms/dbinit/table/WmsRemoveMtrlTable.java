/*
 * Describes table wms_remove_mtrl under "wms": a per-org list of material codes, with each row
 * keyed by a separate remove_id.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

/**
 * 不参与齐套分析物料表
 */

@DbMetaData
public class WmsRemoveMtrlTable extends Table {
    /**
     * 构造函数
     */
    public WmsRemoveMtrlTable() {
        super("wms_remove_mtrl", "不参与齐套分析物料表");
        setSystemCode("wms");
        addColumn(new Column("remove_id",WmsColumnDescDef.REMOVE_ID,false));
        addColumn(new Column("org_code",WmsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("mtrl_code",WmsColumnDescDef.MTRL_CODE,false));
        addColumn(new Column("remark", WmsColumnDescDef.REMARK));
        addIndex(new Index("pk_wms_remove_mtrl", IndexType.PRIMARY_KEY, new String[]{"remove_id"}));
        // This unique index allows a material only once per org even though the primary key is a
        // separate id. For example, adding material A for org X a second time fails on that
        // insert.
        addIndex(new Index("uk_wms_remove_mtrl", IndexType.UNIQUE, new String[]{"mtrl_code","org_code"}));
    }
}
