/*
 * Defines the wms_mn table of 44 columns, whose description calls it the outbound document header.
 * Rows are identified by pmn_code within org_code. The constructor adds the columns first, then
 * one primary key and three non-unique single-column indexes. Most status and type columns default
 * to 0, while fl_rule, pmn_io_type and pmn_src_type default to 1. Only sts_trx_data takes its
 * descriptor from BsColumnDescDef.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

import java.math.BigDecimal;

@DbMetaData
public class WmsMnTable extends Table {

    public WmsMnTable() {
        super("wms_mn", "出库单主表");
        this.setSystemCode("wms");
        this.addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
        // pmn_code and org_code form the key. pmn_type passes false but, unlike the flag and state
        // columns further down, gets no default value.
        this.addColumn(new Column("pmn_code", WmsColumnDescDef.PMN_CODE, false));
        this.addColumn(new Column("pmn_type", WmsColumnDescDef.PMN_TYPE, false));
        this.addColumn(new Column("pro_code", WmsColumnDescDef.PRO_CODE));
        // ref_pmn_code is indexed by ix_wms_mn_1 below, so rows can be looked up by it as well as
        // by the primary key.
        this.addColumn(new Column("ref_pmn_code", WmsColumnDescDef.REF_PMN_CODE));
        this.addColumn(new Column("ref_pmn_date", WmsColumnDescDef.REF_PMN_DATE));
        this.addColumn(new Column("phase_code", WmsColumnDescDef.PHASE_CODE));
        this.addColumn(new Column("prod_code", WmsColumnDescDef.PROD_CODE));
        this.addColumn(new Column("cust_code", WmsColumnDescDef.CUST_CODE));
        // Both quantity columns default to new BigDecimal(0), the same value as the
        // BigDecimal.ZERO used in other tables.
        this.addColumn(new Column("pmn_plan_qty", WmsColumnDescDef.PMN_PLAN_QTY, false)).setDefValue(new BigDecimal(0));
        this.addColumn(new Column("pmn_tb_qty", WmsColumnDescDef.PMN_TB_QTY, false)).setDefValue(new BigDecimal(0));
        // The pmn_mp trio pairs an integer state defaulting to 0 with begin and end date columns
        // that have no default.
        this.addColumn(new Column("pmn_mp_stat", WmsColumnDescDef.PMN_MP_STAT, false)).setDefValue(0);
        this.addColumn(new Column("pmn_mp_bdate", WmsColumnDescDef.PMN_MP_BDATE));
        this.addColumn(new Column("pmn_mp_edate", WmsColumnDescDef.PMN_MP_EDATE));
        this.addColumn(new Column("ptm_oppt", WmsColumnDescDef.PTM_OPPT, false)).setDefValue(0);
        // fl_rule defaults to 1, not 0 like the neighbouring integer columns. Changing either
        // default alters every row inserted without that column.
        this.addColumn(new Column("fl_rule", WmsColumnDescDef.FL_RULE, false)).setDefValue(1);
        // The yes/no flags in this table, is_bonded and is_out_qc, default to lowercase "n",
        // matching the flag columns of the other tables.
        this.addColumn(new Column("is_bonded", WmsColumnDescDef.IS_BONDED, false)).setDefValue("n");
        this.addColumn(new Column("vm_store_code", WmsColumnDescDef.VM_STORE_CODE));
        // The audit and receive states all default to 0, while rcv_bdate and rcv_edate are left
        // without defaults.
        this.addColumn(new Column("pmn_audit_stat", WmsColumnDescDef.PMN_AUDIT_STAT, false)).setDefValue(0);
        this.addColumn(new Column("rcv_type", WmsColumnDescDef.RCV_TYPE, false)).setDefValue(0);
        this.addColumn(new Column("rcv_stat", WmsColumnDescDef.RCV_STAT, false)).setDefValue(0);
        this.addColumn(new Column("rcv_bdate", WmsColumnDescDef.RCV_BDATE));
        this.addColumn(new Column("rcv_edate", WmsColumnDescDef.RCV_EDATE));
        this.addColumn(new Column("mo_omtrl_type", WmsColumnDescDef.MO_OMTRL_TYPE, false)).setDefValue(0);
        this.addColumn(new Column("dept_code", WmsColumnDescDef.DEPT_CODE));
        this.addColumn(new Column("sup_code", WmsColumnDescDef.SUP_CODE));
        // pmn_io_type defaults to 1, as does pmn_src_type further down.
        this.addColumn(new Column("pmn_io_type", WmsColumnDescDef.PMN_IO_TYPE, false)).setDefValue(1);
        this.addColumn(new Column("inc_store_code", WmsColumnDescDef.INC_STORE_CODE));
        this.addColumn(new Column("tran_cls_code", WmsColumnDescDef.TRAN_CLS_CODE));
        this.addColumn(new Column("pmn_reason", WmsColumnDescDef.PMN_REASON));
        this.addColumn(new Column("is_out_qc", WmsColumnDescDef.IS_OUT_QC, false)).setDefValue("n");
        this.addColumn(new Column("ship_date", WmsColumnDescDef.SHIP_DATE));
        this.addColumn(new Column("ship_addr", WmsColumnDescDef.SHIP_ADDR));
        this.addColumn(new Column("finace_name", WmsColumnDescDef.FINACE_NAME));
        this.addColumn(new Column("erp_doc_type_code", WmsColumnDescDef.ERP_DOC_TYPE_CODE));
        // The post, audit and close groups each pair a user column with a date column, and none of
        // the six has a default or a third argument.
        this.addColumn(new Column("post_by", WmsColumnDescDef.POST_BY));
        this.addColumn(new Column("post_date", WmsColumnDescDef.POST_DATE));
        this.addColumn(new Column("audit_by", WmsColumnDescDef.AUDIT_BY));
        this.addColumn(new Column("audit_date", WmsColumnDescDef.AUDIT_DATE));
        this.addColumn(new Column("close_by", WmsColumnDescDef.CLOSE_BY));
        this.addColumn(new Column("close_date", WmsColumnDescDef.CLOSE_DATE));
        this.addColumn(new Column("pmn_src_type", WmsColumnDescDef.PMN_SRC_TYPE, false)).setDefValue(1);
        // sts_trx_data is the one column in this table whose descriptor comes from BsColumnDescDef
        // rather than WmsColumnDescDef.
        this.addColumn(new Column("sts_trx_data", BsColumnDescDef.STS_TRX_DATA));
        this.addColumn(new Column("remark", WmsColumnDescDef.REMARK));
        // The primary key lists pmn_code before org_code, the reverse of the column order.
        this.addIndex(new Index("pk_wms_mn", IndexType.PRIMARY_KEY, new String[]{"pmn_code", "org_code"}));
        this.addIndex(new Index("ix_wms_mn_1", IndexType.NON_UNIQUE, new String[]{"ref_pmn_code"}));
        this.addIndex(new Index("ix_wms_mn_2", IndexType.NON_UNIQUE, new String[]{"prod_code"}));
        // ix_wms_mn_fixed covers updated_date alone, letting rows be selected by their update time
        // through an index.
        this.addIndex(new Index("ix_wms_mn_fixed", IndexType.NON_UNIQUE, new String[]{"updated_date"}));
    }

}
