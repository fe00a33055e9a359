/*
 * Declares wms_ro_mtrl_dt, the per-material line of a receipt, keyed by ro_code, seq and org_code.
 * Beside the line identity it holds a set of quantity columns and status codes with defaults.
 * Three columns are flagged with setStore(false). The constructor fills the inherited Table in one
 * pass: name, system code, columns, then indexes.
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
 * 收料单物料明细表
 *
 */
@DbMetaData
public class WmsRoMtrlDtTable extends Table {

    /**
     * 无参构造方法
     */
    public WmsRoMtrlDtTable() {
        super("wms_ro_mtrl_dt", "收料单物料明细表");
        this.setSystemCode("wms");
        this.addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("ro_code", WmsColumnDescDef.RO_CODE, false));
        this.addColumn(new Column("seq", WmsColumnDescDef.SEQ, false));
        // mtrl_code and store_code both pass false as the third argument. mtrl_code also gets its
        // own index below.
        this.addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE, false));
        this.addColumn(new Column("store_code", WmsColumnDescDef.STORE_CODE, false));
        this.addColumn(new Column("po_code", WmsColumnDescDef.PO_CODE));
        this.addColumn(new Column("sku_code", WmsColumnDescDef.SKU_CODE));
        // Each quantity column here defaults to BigDecimal.ZERO, so m_qty, g_qty, ac_qty,
        // smqc_qty, scfm_qty, g_scfm_qty, smqc_ok_qty and smqc_ng_qty all start at zero when no
        // value is given.
        this.addColumn(new Column("m_qty", WmsColumnDescDef.M_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("g_qty", WmsColumnDescDef.G_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("ac_qty", WmsColumnDescDef.AC_QTY, false)).setDefValue(BigDecimal.ZERO);
        // mtrl_ro_stat and smqc_stat default to the int 1. is_urgent defaults to the string "n",
        // the same default as on wms_ro_hd.
        this.addColumn(new Column("mtrl_ro_stat", WmsColumnDescDef.MTRL_RO_STAT, false)).setDefValue(1);
        this.addColumn(new Column("smqc_qty", WmsColumnDescDef.SMQC_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("smqc_stat", WmsColumnDescDef.SMQC_STAT, false)).setDefValue(1);
        this.addColumn(new Column("is_urgent", WmsColumnDescDef.IS_URGENT, false)).setDefValue("n");
        this.addColumn(new Column("inspect_loc_code", WmsColumnDescDef.INSPECT_LOC_CODE));
        this.addColumn(new Column("scfm_qty", WmsColumnDescDef.SCFM_QTY, false)).setDefValue(BigDecimal.ZERO);
        // g_scfm_qty is the only quantity column added without the false argument, though it still
        // defaults to zero.
        this.addColumn(new Column("g_scfm_qty", WmsColumnDescDef.G_SCFM_QTY)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("smqc_ok_qty", WmsColumnDescDef.SMQC_OK_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("smqc_ng_qty", WmsColumnDescDef.SMQC_NG_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("cl_code", WmsColumnDescDef.CL_CODE));
        this.addColumn(new Column("srqc_by", WmsColumnDescDef.SRQC_BY));
        this.addColumn(new Column("srqc_date", WmsColumnDescDef.SRQC_DATE));
        this.addColumn(new Column("ref_mn_code", WmsColumnDescDef.REF_MN_CODE));
        this.addColumn(new Column("third_rwn", WmsColumnDescDef.THIRD_RWN));
        this.addColumn(new Column("mo_code", WmsColumnDescDef.MO_CODE));
        this.addColumn(new Column("sts_trx_data", WmsColumnDescDef.STS_TRX_DATA));
        this.addColumn(new Column("remark", WmsColumnDescDef.REMARK));
        // smqced_qtys, ac_qtys and wms_bs_mtrl_is_bonded are the only columns here set with
        // setStore(false). They are still added to the column list, and none of them has a
        // default.
        this.addColumn(new Column("smqced_qtys", WmsColumnDescDef.SMQCED_QTYS)).setStore(false);
        this.addColumn(new Column("ac_qtys", WmsColumnDescDef.AC_QTYS)).setStore(false);
        this.addColumn(new Column("wms_bs_mtrl_is_bonded", WmsColumnDescDef.WMS_BS_MTRL_IS_BONDED)).setStore(false);

        // The key adds seq to the header pair ro_code and org_code, giving one row per line number
        // per receipt.
        this.addIndex(new Index("pk_wms_ro_mtrl_dt", IndexType.PRIMARY_KEY, "ro_code", "seq", "org_code"));
        this.addIndex(new Index("ix_wms_ro_mtrl_dt_1", IndexType.NON_UNIQUE, "mtrl_code"));
    }
}
