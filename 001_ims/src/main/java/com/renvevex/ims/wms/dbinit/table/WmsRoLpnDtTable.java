/*
 * Declares wms_ro_lpn_dt, the LPN-level detail of a receipt. Each row carries one lpn with its
 * material, quantity, lot and origin fields, plus receipt and inspection stamps. Rows are keyed by
 * ro_code and org_code as in wms_ro_hd, by seq as in wms_ro_mtrl_dt, and by sub_seq, which goes
 * one level below seq. The constructor adds columns, then partition settings, then indexes, all
 * into the inherited Table state.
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
 * 收料单LPN明细表
 *
 */
@DbMetaData
public class WmsRoLpnDtTable extends Table {

    /**
     * 无参构造方法
     */
    public WmsRoLpnDtTable() {
        super("wms_ro_lpn_dt", "收料单LPN明细表");
        this.setSystemCode("wms");
        this.addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("ro_code", WmsColumnDescDef.RO_CODE, false));
        this.addColumn(new Column("seq", WmsColumnDescDef.SEQ, false));
        this.addColumn(new Column("sub_seq", WmsColumnDescDef.SUB_SEQ, false));
        this.addColumn(new Column("lpn", WmsColumnDescDef.LPN));
        this.addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE, false));
        this.addColumn(new Column("ext_lpn", WmsColumnDescDef.EXT_LPN));
        // lpn_qty defaults to BigDecimal.ZERO, a decimal value. The status and mode defaults below
        // are plain ints: ro_lpn_stat is 0 and scan_mode is 1.
        this.addColumn(new Column("lpn_qty", WmsColumnDescDef.LPN_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("po_code", WmsColumnDescDef.PO_CODE));
        this.addColumn(new Column("lotno", WmsColumnDescDef.LOTNO));
        this.addColumn(new Column("erp_lotno", WmsColumnDescDef.ERP_LOTNO));
        this.addColumn(new Column("dc", WmsColumnDescDef.DC));
        this.addColumn(new Column("mf_code", WmsColumnDescDef.MF_CODE));
        this.addColumn(new Column("mf_mtrl_code", WmsColumnDescDef.MF_MTRL_CODE));
        // mf_date passes false as its third argument, like the key columns. The other origin
        // fields around it, such as dc and mf_code, use the two-argument form.
        this.addColumn(new Column("mf_date", WmsColumnDescDef.MF_DATE, false));
        this.addColumn(new Column("cust_code", WmsColumnDescDef.CUST_CODE));
        this.addColumn(new Column("cust_mtrl_code", WmsColumnDescDef.CUST_MTRL_CODE));
        this.addColumn(new Column("sup_code", WmsColumnDescDef.SUP_CODE));
        this.addColumn(new Column("sup_mtrl_code", WmsColumnDescDef.SUP_MTRL_CODE));
        this.addColumn(new Column("sku_code", WmsColumnDescDef.SKU_CODE));
        this.addColumn(new Column("rma_code", WmsColumnDescDef.RMA_CODE));
        this.addColumn(new Column("country_code", WmsColumnDescDef.COUNTRY_CODE));
        this.addColumn(new Column("ro_lpn_stat", WmsColumnDescDef.RO_LPN_STAT, false)).setDefValue(0);
        this.addColumn(new Column("ro_date", WmsColumnDescDef.RO_DATE));
        this.addColumn(new Column("ro_user", WmsColumnDescDef.RO_USER));
        this.addColumn(new Column("srqc_by", WmsColumnDescDef.SRQC_BY));
        this.addColumn(new Column("srqc_date", WmsColumnDescDef.SRQC_DATE));
        this.addColumn(new Column("scan_mode", WmsColumnDescDef.SCAN_MODE, false)).setDefValue(1);
        this.addColumn(new Column("du_code", WmsColumnDescDef.DU_CODE));
        this.addColumn(new Column("prt_md_code", WmsColumnDescDef.PRT_MD_CODE));
        this.addColumn(new Column("mo_code", WmsColumnDescDef.MO_CODE));
        this.addColumn(new Column("in_store_code", WmsColumnDescDef.IN_STORE_CODE));

        // The table is partitioned on created_date with the MONTH cycle type and a cycle value of
        // 6. wms_ro_lpn_dt_mas repeats these three settings, so changing only one table leaves the
        // two partitioned differently.
        this.setPartitionColumnCode("created_date");
        this.setPartitionCycleType(PartitionCycleType.MONTH);
        this.setCycleValue(6);

        // Four-part key: several LPN rows can share ro_code and seq within one org_code and are
        // told apart by sub_seq.
        this.addIndex(new Index("pk_wms_ro_lpn_dt", IndexType.PRIMARY_KEY, "ro_code", "seq", "sub_seq", "org_code"));
        // The secondary indexes are NON_UNIQUE, so one mtrl_code, lpn, ext_lpn or du_code value
        // may appear in many rows. Each index names its column by the exact string passed to
        // Column above.
        this.addIndex(new Index("ix_wms_ro_lpn_dt_1", IndexType.NON_UNIQUE, "mtrl_code"));
        this.addIndex(new Index("ix_wms_ro_lpn_dt_2", IndexType.NON_UNIQUE, "lpn"));
        this.addIndex(new Index("ix_wms_ro_lpn_dt_3", IndexType.NON_UNIQUE, "ext_lpn"));
        this.addIndex(new Index("ix_wms_ro_lpn_dt_4", IndexType.NON_UNIQUE, "du_code"));
    }
}
