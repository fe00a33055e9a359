/*
 * Declares wms_ts_lpn_dt, the per-LPN detail of a stock-count sheet. For each container it holds
 * location, lot and SKU fields, the system quantity, first and second count quantities with who
 * and when, a difference quantity and reason, status, mode, a posted flag and balancing details.
 * Quantities default to BigDecimal.ZERO, status and mode to 0 and is_post to "n". Six columns
 * follow endTable under setStore(false), then partition settings and indexes; the key (ts_code,
 * lpn_id, org_code) allows one row per LPN per sheet.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

import java.math.BigDecimal;

/**
 * 盘点单LPN明细表
 */
@DbMetaData
public class WmsTsLpnDtTable extends Table {
    public WmsTsLpnDtTable() {
        super("wms_ts_lpn_dt", "盘点单LPN明细表");
        // org_code, ts_code, lpn_id, seq, mtrl_code, store_code, the four quantities and the
        // status, mode and posting columns carry the false flag; lpn and every location, lot, SKU,
        // who, when, reason and balancing column do not.
        this.setSystemCode("wms");
        //startTable
        //组织编码
        addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE,false));
        //盘点单编码
        addColumn(new Column("ts_code", WmsColumnDescDef.TS_CODE,false));
        //LPNID
        addColumn(new Column("lpn_id", WmsColumnDescDef.LPN_ID,false));
        //序号
        addColumn(new Column("seq", WmsColumnDescDef.SEQ,false));
        //容器规则编码
        addColumn(new Column("lpn", WmsColumnDescDef.LPN));
        //物料编码
        addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE,false));
        //仓库编码
        addColumn(new Column("store_code", WmsColumnDescDef.STORE_CODE,false));
        //子库编码
        addColumn(new Column("storesub_code", WmsColumnDescDef.STORESUB_CODE));
        //货架编码
        addColumn(new Column("storerack_code", WmsColumnDescDef.STORERACK_CODE));
        //货位编码
        addColumn(new Column("storeloc_code", WmsColumnDescDef.STORELOC_CODE));
        //物料批号
        addColumn(new Column("erp_lotno", WmsColumnDescDef.ERP_LOTNO));
        //SKU编码
        addColumn(new Column("sku_code", WmsColumnDescDef.SKU_CODE));
        //ERP系统数量
        addColumn(new Column("sys_qty", WmsColumnDescDef.SYS_QTY,false)).setDefValue(BigDecimal.ZERO);
        //盘点数量
        addColumn(new Column("fact_qty", WmsColumnDescDef.FACT_QTY,false)).setDefValue(BigDecimal.ZERO);
        //盘点由
        addColumn(new Column("fact_by", WmsColumnDescDef.FACT_BY));
        //盘点时间
        addColumn(new Column("fact_date", WmsColumnDescDef.FACT_DATE));
        //复盘数量
        addColumn(new Column("snd_fact_qty", WmsColumnDescDef.SND_FACT_QTY,false)).setDefValue(BigDecimal.ZERO);
        //复盘由
        addColumn(new Column("snd_fact_by", WmsColumnDescDef.SND_FACT_BY));
        //复盘时间
        addColumn(new Column("snd_fact_date", WmsColumnDescDef.SND_FACT_DATE));
        //差异数量
        addColumn(new Column("diff_qty", WmsColumnDescDef.DIFF_QTY,false)).setDefValue(BigDecimal.ZERO);
        //差异原因
        addColumn(new Column("diff_cause", WmsColumnDescDef.DIFF_CAUSE));
        //盘点状态
        addColumn(new Column("ts_lpn_stat", WmsColumnDescDef.TS_LPN_STAT,false)).setDefValue(0);
        //盘点模式
        addColumn(new Column("ts_lpn_model", WmsColumnDescDef.TS_LPN_MODEL,false)).setDefValue(0);
        //是否过账
        addColumn(new Column("is_post", WmsColumnDescDef.IS_POST,false)).setDefValue("n");
        //平账由
        addColumn(new Column("balanced_by", WmsColumnDescDef.BALANCED_BY));
        //平账时间
        addColumn(new Column("balanced_date", WmsColumnDescDef.BALANCED_DATE));
        //描述
        addColumn(new Column("remark", WmsColumnDescDef.REMARK));
        //endTable
        addColumn(new Column("fact_by_name",WmsColumnDescDef.FACT_BY_NAME)).setStore(false);
        // snd_fact_by_name pairs with snd_fact_by as fact_by_name does with fact_by; both, like
        // the four columns after them, are flagged setStore(false).
        addColumn(new Column("snd_fact_by_name",WmsColumnDescDef.SND_FACT_BY_NAME)).setStore(false);
        // wms_diff_type and the three wms_lev_a, wms_lev_b and wms_lev_c columns carry neither a
        // default nor the false flag.
        addColumn(new Column("wms_diff_type",WmsColumnDescDef.WMS_DIFF_TYPE)).setStore(false);
        addColumn(new Column("wms_lev_a",WmsColumnDescDef.WMS_LEV_A)).setStore(false);
        addColumn(new Column("wms_lev_b",WmsColumnDescDef.WMS_LEV_B)).setStore(false);
        addColumn(new Column("wms_lev_c",WmsColumnDescDef.WMS_LEV_C)).setStore(false);
        //按创建时间分区，周期为6个月
        setPartitionColumnCode("created_date");
        // MONTH is the unit and the next call supplies the count, so changing either one alone
        // changes the partition span.
        setPartitionCycleType(PartitionCycleType.MONTH);
        // Among the indexes added next, ix_1 covers lpn_id, which the primary key holds only as
        // its second column, so lookups by LPN alone get an index of their own; ix_2 to ix_8 index
        // lpn, the material, warehouse and location codes, and seq singly.
        setCycleValue(6);

        //数组主键字段集合
        addIndex(new Index("pk_wms_ts_lpn_dt",IndexType.PRIMARY_KEY,new String []{"ts_code","lpn_id","org_code"}));
        //数组字段集合
        addIndex(new Index("ix_wms_ts_lpn_dt_1",IndexType.NON_UNIQUE,new String []{"lpn_id"}));
        //数组字段集合
        addIndex(new Index("ix_wms_ts_lpn_dt_2",IndexType.NON_UNIQUE,new String []{"lpn"}));
        //数组字段集合
        addIndex(new Index("ix_wms_ts_lpn_dt_3",IndexType.NON_UNIQUE,new String []{"mtrl_code"}));
        //数组字段集合
        addIndex(new Index("ix_wms_ts_lpn_dt_4",IndexType.NON_UNIQUE,new String []{"store_code"}));
        //数组字段集合
        addIndex(new Index("ix_wms_ts_lpn_dt_5",IndexType.NON_UNIQUE,new String []{"storesub_code"}));
        //数组字段集合
        addIndex(new Index("ix_wms_ts_lpn_dt_6",IndexType.NON_UNIQUE,new String []{"storerack_code"}));
        //数组字段集合
        addIndex(new Index("ix_wms_ts_lpn_dt_7",IndexType.NON_UNIQUE,new String []{"storeloc_code"}));
        //数组字段集合
        addIndex(new Index("ix_wms_ts_lpn_dt_8",IndexType.NON_UNIQUE,new String []{"seq"}));
    }
}
