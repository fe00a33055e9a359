/*
 * Declares wms_ts_sch_cal_dt, which assigns warehouses to a cycle-count calendar. Its key
 * (schcal_code, store_code, org_code) extends the wms_ts_sch_cal key with store_code, so a
 * calendar lists each warehouse at most once, while one warehouse may belong to several calendars.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

/**
 * 循环盘点工厂日历仓库表
 */
@DbMetaData
public class WmsTsSchCalDtTable extends Table {
    public WmsTsSchCalDtTable() {
        super("wms_ts_sch_cal_dt", "循环盘点工厂日历仓库表");
        this.setSystemCode("wms");
        //startTable
        //组织编码
        addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE,false));
        //循环盘点日历编码
        addColumn(new Column("schcal_code", WmsColumnDescDef.SCHCAL_CODE,false));
        //仓库编码
        addColumn(new Column("store_code", WmsColumnDescDef.STORE_CODE,false));
        //描述
        addColumn(new Column("remark", WmsColumnDescDef.REMARK));
        //endTable
        //数组主键字段集合
        addIndex(new Index("pk_wms_ts_sch_cal_dt",IndexType.PRIMARY_KEY,new String []{"schcal_code","store_code","org_code"}));
    }
}
