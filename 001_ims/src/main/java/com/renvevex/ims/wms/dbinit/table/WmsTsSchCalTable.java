/*
 * Declares wms_ts_sch_cal, the header of cycle-count calendars per organization. Each holds a code
 * and name, a start and end date for the cycle, and a mode and a non-cycling creation mode, both
 * defaulting to 1. The key (schcal_code, org_code) is the prefix that wms_ts_sch_cal_dt extends to
 * attach warehouses.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

/**
 * 循环盘点工厂日历表
 */
@DbMetaData
public class WmsTsSchCalTable extends Table {
    public WmsTsSchCalTable() {
        super("wms_ts_sch_cal", " 循环盘点工厂日历表");
        // Every column except remark carries the false flag, including bof_cdate and eof_cdate.
        this.setSystemCode("wms");
        //startTable
        //组织编码
        addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE,false));
        //循环盘点日历编码
        addColumn(new Column("schcal_code", WmsColumnDescDef.SCHCAL_CODE,false));
        //循环盘点日历
        addColumn(new Column("schcal_name", WmsColumnDescDef.SCHCAL_NAME,false));
        //开始循环日期
        addColumn(new Column("bof_cdate", WmsColumnDescDef.BOF_CDATE,false));
        //结束循环日期
        addColumn(new Column("eof_cdate", WmsColumnDescDef.EOF_CDATE,false));
        //模式
        addColumn(new Column("schcal_type", WmsColumnDescDef.SCHCAL_TYPE,false)).setDefValue(1);
        //不循环创建日历模式
        addColumn(new Column("ts_rejob_model", WmsColumnDescDef.TS_REJOB_MODEL,false)).setDefValue(1);
        //描述
        addColumn(new Column("remark", WmsColumnDescDef.REMARK));
        //endTable
        //数组主键字段集合
        addIndex(new Index("pk_wms_ts_sch_cal",IndexType.PRIMARY_KEY,new String []{"schcal_code","org_code"}));
    }
}
