/*
 * Defines bs_spc_smta, the master record of a measurement-type sample, which shares smta_code and
 * org_code with bs_spc_smta_sub and bs_spc_smta_sub_dt. The constructor adds twenty-nine columns.
 * These cover the sample's material, inspection item and subgroup settings, the whole-sample
 * totals, and averages and sums of the subgroup figures. They also cover the dept_code to wp_code
 * codes and two device-name columns, followed by a two-part primary key.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 功能说明：计量型样本主数据
 */
@DbMetaData
public class BsSpcSmtaTable extends Table {

    public BsSpcSmtaTable() {
        super("bs_spc_smta", "计量型样本主表");
        this.setSystemCode("bs");
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("smta_code", BsColumnDescDef.SMTA_CODE, false));
        this.addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE, false));
        // The mtrl_code and spl_prj_code pair is the same pair that, together with org_code, keys
        // bs_spc_std.
        this.addColumn(new Column("spl_prj_code", BsColumnDescDef.SPL_PRJ_CODE, false));
        this.addColumn(new Column("sub_cap", BsColumnDescDef.SUB_CAP, false));
        this.addColumn(new Column("spc_sub_count", BsColumnDescDef.SPC_SUB_COUNT, false));
        this.addColumn(new Column("samp_method", BsColumnDescDef.SAMP_METHOD, false)).setDefValue(1);
        this.addColumn(new Column("crt_cc_type", BsColumnDescDef.CRT_CC_TYPE));
        this.addColumn(new Column("samp_count", BsColumnDescDef.SAMP_COUNT, false));
        this.addColumn(new Column("samp_sum", BsColumnDescDef.SAMP_SUM, false));
        this.addColumn(new Column("samp_avg", BsColumnDescDef.SAMP_AVG, false));
        this.addColumn(new Column("samp_sd", BsColumnDescDef.SAMP_SD, false));
        // Each sub_*_avg and sub_*_sum pair matches by name one column of bs_spc_smta_sub: sub_r,
        // sub_sd, sub_med or sub_mr. The sub_sum and sub_avg columns of that table have no such
        // pair here.
        this.addColumn(new Column("sub_r_avg", BsColumnDescDef.SUB_R_AVG, false));
        this.addColumn(new Column("sub_r_sum", BsColumnDescDef.SUB_R_SUM, false));
        this.addColumn(new Column("sub_sd_avg", BsColumnDescDef.SUB_SD_AVG, false));
        this.addColumn(new Column("sub_sd_sum", BsColumnDescDef.SUB_SD_SUM, false));
        this.addColumn(new Column("sub_med_avg", BsColumnDescDef.SUB_MED_AVG, false));
        this.addColumn(new Column("sub_med_sum", BsColumnDescDef.SUB_MED_SUM, false));
        this.addColumn(new Column("sub_mr_avg", BsColumnDescDef.SUB_MR_AVG, false));
        this.addColumn(new Column("sub_mr_sum", BsColumnDescDef.SUB_MR_SUM, false));
        this.addColumn(new Column("dept_code", BsColumnDescDef.DEPT_CODE));
        this.addColumn(new Column("pt_code", BsColumnDescDef.PT_CODE));
        this.addColumn(new Column("pl_code", BsColumnDescDef.PL_CODE));
        this.addColumn(new Column("mf_dev_code", BsColumnDescDef.MF_DEV_CODE));
        this.addColumn(new Column("ck_dev_code", BsColumnDescDef.CK_DEV_CODE));
        // wp_code is built without false here, whereas bs_spc_scnt passes false for its wp_code.
        this.addColumn(new Column("wp_code", BsColumnDescDef.WP_CODE));
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // bs_mf_dev_name and bs_ck_dev_name are the only columns here given setStore(false); they
        // pair by name with mf_dev_code and ck_dev_code and are not part of the key.
        this.addColumn(new Column("bs_mf_dev_name", BsColumnDescDef.BS_MF_DEV_NAME)).setStore(false);
        this.addColumn(new Column("bs_ck_dev_name", BsColumnDescDef.BS_CK_DEV_NAME)).setStore(false);

        // One row per smta_code within each org_code, matching the pattern of the count-type
        // table.
        this.addIndex(new Index("pk_bs_spc_smta", IndexType.PRIMARY_KEY, new String[]{"smta_code", "org_code"}));
    }

}
