/*
 * Declares wms_ts_mtrl_dt, the per-material detail of a stock-count sheet, with one row per
 * sequence number within a sheet and organization. It stores the system quantity, counted
 * quantity, difference and reason, a balanced flag defaulting to "n", and opening and closing
 * balances, with every quantity defaulting to BigDecimal.ZERO. Six aggregate columns for item
 * counts and sums follow endTable under setStore(false). Non-unique indexes on mtrl_code and
 * store_code serve lookups that do not start from the sheet.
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
 * 盘点单物料明细表
 */
@DbMetaData
public class WmsTsMtrlDtTable extends Table {
    public WmsTsMtrlDtTable() {
        super("wms_ts_mtrl_dt", "盘点单物料明细表");
        // Because the key is (ts_code, seq, org_code) and leaves out mtrl_code, the same material
        // and warehouse may appear on several rows of one sheet; seq 1 and seq 2 can both hold the
        // same mtrl_code. Every column except diff_cause and remark carries the false flag.
        this.setSystemCode("wms");
        //startTable
        //组织编码
        addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE,false));
        //盘点单编码
        addColumn(new Column("ts_code", WmsColumnDescDef.TS_CODE,false));
        //序号
        addColumn(new Column("seq", WmsColumnDescDef.SEQ,false));
        //物料编码
        addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE,false));
        //仓库编码
        addColumn(new Column("store_code", WmsColumnDescDef.STORE_CODE,false));
        //ERP系统数量
        addColumn(new Column("sys_qty", WmsColumnDescDef.SYS_QTY,false)).setDefValue(BigDecimal.ZERO);
        //盘点数量
        addColumn(new Column("ts_fact_qty", WmsColumnDescDef.TS_FACT_QTY,false)).setDefValue(BigDecimal.ZERO);
        //差异数量
        addColumn(new Column("diff_qty", WmsColumnDescDef.DIFF_QTY,false)).setDefValue(BigDecimal.ZERO);
        //差异原因
        addColumn(new Column("diff_cause", WmsColumnDescDef.DIFF_CAUSE));
        //是否平账
        addColumn(new Column("is_bts", WmsColumnDescDef.IS_BTS,false)).setDefValue("n");
        //期初结存数
        addColumn(new Column("bof_num", WmsColumnDescDef.BOF_NUM,false)).setDefValue(BigDecimal.ZERO);
        //期末结存数
        addColumn(new Column("eof_num", WmsColumnDescDef.EOF_NUM,false)).setDefValue(BigDecimal.ZERO);
        //描述
        addColumn(new Column("remark", WmsColumnDescDef.REMARK));
        //endTable
        //物料总件数
        addColumn(new Column("ts_all_item",WmsColumnDescDef.TS_ALL_ITEM)).setStore(false);
        //已点件数
        addColumn(new Column("ts_be_item",WmsColumnDescDef.TS_BE_ITEM)).setStore(false);
        //未点件数
        addColumn(new Column("ts_un_item",WmsColumnDescDef.TS_UN_ITEM)).setStore(false);
        //总点数量
        addColumn(new Column("ts_all_sum",WmsColumnDescDef.TS_ALL_SUM)).setStore(false);
        //已点数量
        addColumn(new Column("ts_be_sum",WmsColumnDescDef.TS_BE_SUM)).setStore(false);
        //已点差异数
        addColumn(new Column("diff_qty_sum",WmsColumnDescDef.DIFF_QTY_SUM)).setStore(false);
        //数组主键字段集合
        addIndex(new Index("pk_wms_ts_mtrl_dt",IndexType.PRIMARY_KEY,new String []{"ts_code","seq","org_code"}));
        //数组字段集合
        addIndex(new Index("ix_wms_ts_mtrl_dt_1",IndexType.NON_UNIQUE,new String []{"mtrl_code"}));
        //数组字段集合
        addIndex(new Index("ix_wms_ts_mtrl_dt_2",IndexType.NON_UNIQUE,new String []{"store_code"}));
    }
}
