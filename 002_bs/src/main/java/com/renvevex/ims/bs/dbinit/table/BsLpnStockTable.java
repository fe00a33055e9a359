/*
 * Declares the bs_lpn_stock table for the Table base class. One constructor sets the name,
 * description and bs system code, adds the columns in order, then the primary key and nine
 * secondary indexes. addColumn returns a Column, so defaults and setStore flags can be chained
 * onto each call. Twenty of the columns are flagged setStore(false) and the rest are not.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

/**
  * LPN库存表
 */
@DbMetaData
public class BsLpnStockTable extends Table {

    public BsLpnStockTable() {
        super("bs_lpn_stock", "LPN库存表");
        //子系统代码
        setSystemCode("bs");

        // lpn_id is the whole primary key. lpn is added next without the false argument given to
        // lpn_id and org_code, and it has only a non-unique index, so several rows may share one
        // lpn value.
        addColumn(new Column("lpn_id", BsColumnDescDef.LPN_ID, false));
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("lpn", BsColumnDescDef.LPN));
        // Keeping the returned Column in a variable works the same as chaining setDefValue, as
        // later lines do. The default is the integer 0, not the string form used by the flag
        // columns below.
        Column lpnTypeColumn = addColumn(new Column("lpn_type", BsColumnDescDef.LPN_TYPE, false));
        lpnTypeColumn.setDefValue(0);
        addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE, false));
        addColumn(new Column("init_lqty", BsColumnDescDef.INIT_LQTY, false));
        addColumn(new Column("lpn_qty", BsColumnDescDef.LPN_QTY, false));
        addColumn(new Column("loc_stat", BsColumnDescDef.LOC_STAT, false));
        addColumn(new Column("qlty_stat", BsColumnDescDef.QLTY_STAT, false));
        addColumn(new Column("store_code", BsColumnDescDef.STORE_CODE, false));
        // These four quantity columns are flagged setStore(false) on the returned Column, like
        // those from wms_last_indate on, yet they still join the table's column list through
        // addColumn.
        addColumn(new Column("bs_lpn_stock_lpn_ok_qty", BsColumnDescDef.BS_LPN_STOCK_LPN_OK_QTY)).setStore(false);
        addColumn(new Column("bs_lpn_stock_lpn_ng_qty", BsColumnDescDef.BS_LPN_STOCK_LPN_NG_QTY)).setStore(false);
        addColumn(new Column("bs_lpn_stock_lpn_undefind_qty", BsColumnDescDef.BS_LPN_STOCK_LPN_UNDEFIND_QTY)).setStore(false);
        addColumn(new Column("bad_stock_qty", BsColumnDescDef.BAD_STOCK_QTY)).setStore(false);
        addColumn(new Column("po_code", BsColumnDescDef.PO_CODE));
        addColumn(new Column("asn", BsColumnDescDef.ASN));
        addColumn(new Column("storeloc_code", BsColumnDescDef.STORELOC_CODE));
        addColumn(new Column("sup_code", BsColumnDescDef.SUP_CODE));
        addColumn(new Column("sup_mtrl_code", BsColumnDescDef.SUP_MTRL_CODE));
        addColumn(new Column("lotno", BsColumnDescDef.LOTNO));
        addColumn(new Column("erp_lotno", BsColumnDescDef.ERP_LOTNO));
        addColumn(new Column("dc", BsColumnDescDef.DC));
        addColumn(new Column("mf_date", BsColumnDescDef.MF_DATE));
        addColumn(new Column("mf_code", BsColumnDescDef.MF_CODE));
        addColumn(new Column("mf_mtrl_code", BsColumnDescDef.MF_MTRL_CODE));
        // Of mf_date, fifo_date, exp_date and ro_date, only fifo_date is passed the false
        // argument.
        addColumn(new Column("fifo_date", BsColumnDescDef.FIFO_DATE, false));
        addColumn(new Column("exp_date", BsColumnDescDef.EXP_DATE));
        addColumn(new Column("ro_date", BsColumnDescDef.RO_DATE));
        addColumn(new Column("cust_code", BsColumnDescDef.CUST_CODE));
        addColumn(new Column("cust_mtrl_code", BsColumnDescDef.CUST_MTRL_CODE));
        // is_scrap, is_return, is_useup and later is_rc default to the string "n", not a boolean,
        // so code that writes them should use the same string form.
        addColumn(new Column("is_scrap", BsColumnDescDef.IS_SCRAP, false)).setDefValue("n");
        addColumn(new Column("is_return", BsColumnDescDef.IS_RETURN, false)).setDefValue("n");
        addColumn(new Column("is_useup", BsColumnDescDef.IS_USEUP, false)).setDefValue("n");
        // msd_stat, sp_stat and lpn_lock_type default to the integer 0, matching lpn_type.
        addColumn(new Column("msd_stat", BsColumnDescDef.MSD_STAT, false)).setDefValue(0);
        addColumn(new Column("sp_stat", BsColumnDescDef.SP_STAT, false)).setDefValue(0);
        addColumn(new Column("scfm_code", BsColumnDescDef.SCFM_CODE));
        addColumn(new Column("ext_lpn", BsColumnDescDef.EXT_LPN));
        // review_times gets BigDecimal.ZERO as its default even though it uses the two-argument
        // constructor. That default's type differs from the integer 0 used on the status columns.
        addColumn(new Column("review_times", BsColumnDescDef.REVIEW_TIMES)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("is_rc", BsColumnDescDef.IS_RC, false)).setDefValue("n");
        addColumn(new Column("lpn_lock_type", BsColumnDescDef.LPN_LOCK_TYPE, false)).setDefValue(0);
        addColumn(new Column("ref_lock_code", BsColumnDescDef.REF_LOCK_CODE));
        addColumn(new Column("sku_code", BsColumnDescDef.SKU_CODE));
        addColumn(new Column("country_code", BsColumnDescDef.COUNTRY_CODE));
        addColumn(new Column("last_rt_date", BsColumnDescDef.LAST_RT_DATE));
        // From here to wms_exp_days, every column except remark is flagged setStore(false),
        // sixteen columns in all.
        addColumn(new Column("wms_last_indate", BsColumnDescDef.WMS_LAST_INDATE)).setStore(false);
        addColumn(new Column("remark", BsColumnDescDef.REMARK));
        addColumn(new Column("wms_rt_days", BsColumnDescDef.WMS_RT_DAYS)).setStore(false);
        addColumn(new Column("a_rt_days", BsColumnDescDef.A_RT_DAYS)).setStore(false);
        addColumn(new Column("b_rt_days", BsColumnDescDef.B_RT_DAYS)).setStore(false);
        addColumn(new Column("c_rt_days", BsColumnDescDef.C_RT_DAYS)).setStore(false);
        addColumn(new Column("qc_exceed_stat", BsColumnDescDef.QC_EXCEED_STAT)).setStore(false);
        addColumn(new Column("compare_fields", BsColumnDescDef.COMPARE_FIELDS)).setStore(false);
        addColumn(new Column("wms_ims_qty", BsColumnDescDef.WMS_IMS_QTY)).setStore(false);
        addColumn(new Column("wms_queue_qty", BsColumnDescDef.WMS_QUEUE_QTY)).setStore(false);
        addColumn(new Column("wms_third_qty", BsColumnDescDef.WMS_THIRD_QTY)).setStore(false);
        addColumn(new Column("wms_diff_qty", BsColumnDescDef.WMS_DIFF_QTY)).setStore(false);
        addColumn(new Column("wms_store_age", BsColumnDescDef.WMS_STORE_AGE)).setStore(false);
        addColumn(new Column("wms_store_comparison", BsColumnDescDef.WMS_STORE_COMPARISON)).setStore(false);
        addColumn(new Column("is_store_info", BsColumnDescDef.IS_STORE_INFO)).setStore(false);
        addColumn(new Column("wms_is_expired", BsColumnDescDef.WMS_IS_EXPIRED)).setStore(false);
        addColumn(new Column("wms_exp_days", BsColumnDescDef.WMS_EXP_DAYS)).setStore(false);

        // Each of the nine secondary indexes covers one column and none is unique, so none of them
        // stops duplicate values in lpn, mtrl_code, ext_lpn or the other indexed columns.
        addIndex(new Index("pk_bs_lpn_stock", IndexType.PRIMARY_KEY, new String[] { "lpn_id" }));
        addIndex(new Index("ix_bs_lpn_stock_1", IndexType.NON_UNIQUE, new String[] { "lpn" }));
        addIndex(new Index("ix_bs_lpn_stock_2", IndexType.NON_UNIQUE, new String[] { "mtrl_code" }));
        addIndex(new Index("ix_bs_lpn_stock_3", IndexType.NON_UNIQUE, new String[] { "store_code" }));
        addIndex(new Index("ix_bs_lpn_stock_4", IndexType.NON_UNIQUE, new String[] { "storeloc_code" }));
        addIndex(new Index("ix_bs_lpn_stock_5", IndexType.NON_UNIQUE, new String[] { "mf_code" }));
        addIndex(new Index("ix_bs_lpn_stock_6", IndexType.NON_UNIQUE, new String[] { "sup_code" }));
        addIndex(new Index("ix_bs_lpn_stock_7", IndexType.NON_UNIQUE, new String[] { "cust_code" }));
        addIndex(new Index("ix_bs_lpn_stock_8", IndexType.NON_UNIQUE, new String[] { "ext_lpn" }));
        // updated_date is not among the columns this constructor adds, so that column must exist
        // on the table for this index to be valid.
        addIndex(new Index("ix_bs_lpn_stock_fixed", IndexType.NON_UNIQUE, new String[] { "updated_date" }));
    }
}
