/*
 * Declares the schema of the wms_three_mtrl table, which holds one third-party stock quantity per
 * material, warehouse and organization. The constructor names the table, tags it with the wms
 * system code and adds six columns. It then adds a primary key on the surrogate three_id and a
 * unique index over mtrl_code, store_code and org_code, so a second row for the same triple would
 * violate that index.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

import java.math.BigDecimal;

/**
 * 第三方系统库存物料表
 */
@DbMetaData
public class WmsThreeMtrlTable extends Table {
    public WmsThreeMtrlTable() {
        // Java requires the super call first; the pk_ and uk_ index names below repeat this table
        // name, so a rename should keep them in step.
        super("wms_three_mtrl", "第三方系统库存物料表");
        // Every column except remark carries the false flag, and three_qty also defaults to
        // BigDecimal.ZERO.
        this.setSystemCode("wms");
        //startTable
        //第三方管理主键
        addColumn(new Column("three_id", WmsColumnDescDef.THREE_ID,false));
        //组织编码
        addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE,false));
        //物料编码
        addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE,false));
        //仓库编码
        addColumn(new Column("store_code", WmsColumnDescDef.STORE_CODE,false));
        //第三方库存数量
        addColumn(new Column("three_qty", WmsColumnDescDef.THREE_QTY,false)).setDefValue(BigDecimal.ZERO);
        //描述
        addColumn(new Column("remark", WmsColumnDescDef.REMARK));
        //endTable
        //数组主键字段集合
        addIndex(new Index("pk_wms_three_mtrl",IndexType.PRIMARY_KEY,new String []{"three_id"}));
        //数组唯一字段集合
        addIndex(new Index("uk_wms_three_mtrl",IndexType.UNIQUE,new String []{"mtrl_code","store_code","org_code"}));
    }
}
