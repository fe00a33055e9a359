/*
 * Declares wms_ts_hd, the header table of stock-count sheets. Besides the code, name and scope
 * type, it records who opened, closed and balanced each count and when, a status defaulting to 1
 * and a rule for uncounted items also defaulting to 1. Three *_by_name columns follow the endTable
 * marker under setStore(false). The key (ts_code, org_code) is the prefix that the LPN and
 * material detail tables extend with lpn_id or seq.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

/**
 * 盘点单主表
 */
@DbMetaData
public class WmsTsHdTable extends Table {
    public WmsTsHdTable() {
        super("wms_ts_hd", "盘点单主表");
        this.setSystemCode("wms");
        //startTable
        //组织编码
        addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE,false));
        //盘点单编码
        addColumn(new Column("ts_code", WmsColumnDescDef.TS_CODE,false));
        //盘点单描述
        addColumn(new Column("ts_name", WmsColumnDescDef.TS_NAME,false));
        //盘点单头点编码
        addColumn(new Column("tss_code", WmsColumnDescDef.TSS_CODE));
        //盘点范围类型
        addColumn(new Column("ts_type", WmsColumnDescDef.TS_TYPE,false));
        //状态
        addColumn(new Column("ts_stat", WmsColumnDescDef.TS_STAT,false)).setDefValue(1);
        //盘点期初由
        addColumn(new Column("bof_by", WmsColumnDescDef.BOF_BY));
        //盘点期初时间
        addColumn(new Column("bof_tdate", WmsColumnDescDef.BOF_TDATE));
        //盘点期末由
        addColumn(new Column("eof_by", WmsColumnDescDef.EOF_BY));
        //盘点期末时间
        addColumn(new Column("eof_tdate", WmsColumnDescDef.EOF_TDATE));
        //盘点平账由
        addColumn(new Column("balanced_by", WmsColumnDescDef.BALANCED_BY));
        //盘点平账时间
        addColumn(new Column("balanced_date", WmsColumnDescDef.BALANCED_DATE));
        //期初未盘点规则
        addColumn(new Column("un_ts_type", WmsColumnDescDef.UN_TS_TYPE,false)).setDefValue(1);
        //描述
        addColumn(new Column("remark", WmsColumnDescDef.REMARK));
        //endTable
        addColumn(new Column("bof_by_name",WmsColumnDescDef.BOF_BY_NAME)).setStore(false);
        // Like bof_by_name above, each *_by_name column pairs with a *_by column (bof_by, eof_by,
        // balanced_by); unlike every column before endTable, these are flagged setStore(false).
        addColumn(new Column("eof_by_name",WmsColumnDescDef.EOF_BY_NAME)).setStore(false);
        addColumn(new Column("balanced_by_name",WmsColumnDescDef.BALANCED_BY_NAME)).setStore(false);
        //数组主键字段集合
        addIndex(new Index("pk_wms_ts_hd",IndexType.PRIMARY_KEY,new String []{"ts_code","org_code"}));
        // A non-unique index on updated_date, separate from the key, serves queries filtered or
        // sorted by last change time.
        addIndex(new Index("ix_wms_ts_hd_fixed",IndexType.NON_UNIQUE,new String []{"updated_date"}));
    }
}
