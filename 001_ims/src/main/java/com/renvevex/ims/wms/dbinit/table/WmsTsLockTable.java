/*
 * Declares wms_ts_lock, which records the scope a stock-count sheet locks: each row ties a ts_code
 * to any mix of material, warehouse, sub-warehouse, rack, location, customer, SKU and LPN. Only
 * ts_lock_id, org_code and ts_code carry the false flag; the eight scope columns are declared
 * without it. The surrogate key ts_lock_id lets one sheet own several lock rows. A single-column
 * non-unique index on ts_code and on each scope column lets a lookup by any one of those fields
 * use an index.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

/**
 * 盘点锁定表
 */
@DbMetaData
public class WmsTsLockTable extends Table {
    public WmsTsLockTable() {
        super("wms_ts_lock", "盘点锁定表");
        // Because the key is only ts_lock_id, a sheet may own any number of lock rows. The nine
        // indexes run ix_1 on ts_code, then ix_2 to ix_9 on the scope columns in an order that
        // differs from the column order: lpn_id is ix_8 and sku_code ix_9.
        this.setSystemCode("wms");
        //startTable
        //盘点锁定ID
        addColumn(new Column("ts_lock_id", WmsColumnDescDef.TS_LOCK_ID,false));
        //组织编码
        addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE,false));
        //盘点单编码
        addColumn(new Column("ts_code", WmsColumnDescDef.TS_CODE,false));
        //物料编码
        addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE));
        //仓库编码
        addColumn(new Column("store_code", WmsColumnDescDef.STORE_CODE));
        //子库编码
        addColumn(new Column("storesub_code", WmsColumnDescDef.STORESUB_CODE));
        //货架编码
        addColumn(new Column("storerack_code", WmsColumnDescDef.STORERACK_CODE));
        //货位编码
        addColumn(new Column("storeloc_code", WmsColumnDescDef.STORELOC_CODE));
        //客户编码
        addColumn(new Column("cust_code", WmsColumnDescDef.CUST_CODE));
        //SKU编码
        addColumn(new Column("sku_code", WmsColumnDescDef.SKU_CODE));
        //LPNID
        addColumn(new Column("lpn_id", WmsColumnDescDef.LPN_ID));
        //描述
        addColumn(new Column("remark", WmsColumnDescDef.REMARK));
        //endTable
        //数组主键字段集合
        addIndex(new Index("pk_wms_ts_lock",IndexType.PRIMARY_KEY,new String []{"ts_lock_id"}));
        //数组字段集合
        addIndex(new Index("ix_wms_ts_lock_1",IndexType.NON_UNIQUE,new String []{"ts_code"}));
        //数组字段集合
        addIndex(new Index("ix_wms_ts_lock_2",IndexType.NON_UNIQUE,new String []{"mtrl_code"}));
        //数组字段集合
        addIndex(new Index("ix_wms_ts_lock_3",IndexType.NON_UNIQUE,new String []{"store_code"}));
        //数组字段集合
        addIndex(new Index("ix_wms_ts_lock_4",IndexType.NON_UNIQUE,new String []{"storesub_code"}));
        //数组字段集合
        addIndex(new Index("ix_wms_ts_lock_5",IndexType.NON_UNIQUE,new String []{"storerack_code"}));
        //数组字段集合
        addIndex(new Index("ix_wms_ts_lock_6",IndexType.NON_UNIQUE,new String []{"storeloc_code"}));
        //数组字段集合
        addIndex(new Index("ix_wms_ts_lock_7",IndexType.NON_UNIQUE,new String []{"cust_code"}));
        //数组字段集合
        addIndex(new Index("ix_wms_ts_lock_8",IndexType.NON_UNIQUE,new String []{"lpn_id"}));
        //数组字段集合
        addIndex(new Index("ix_wms_ts_lock_9",IndexType.NON_UNIQUE,new String []{"sku_code"}));
    }
}
