/*
 * Builds the schema of bs_wp, the process table keyed by wp_code and org_code. The PCB, rights,
 * inspection-type, parameter and station tables in this package reuse the same two code columns.
 * Defaults are attached through setDefValue chained onto addColumn, and two name columns are
 * marked with setStore(false).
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
 * Description: 工序维护表
 *
 * @Table:         bs_wp
 * @Table_Name:    工序维护表
 */
@DbMetaData
public class BsWpTable extends Table {

    public BsWpTable() {
        super("bs_wp", "工序维护表");
        this.setSystemCode("bs");
        this.addColumn(new Column("org_code",      BsColumnDescDef.ORG_CODE, false));//组织编码
        this.addColumn(new Column("wp_code",       BsColumnDescDef.WP_CODE, false));//工序编码
        this.addColumn(new Column("wp_name",       BsColumnDescDef.WP_NAME, false));//工序名称
        this.addColumn(new Column("phase_code",    BsColumnDescDef.PHASE_CODE, false));//工程阶段
        this.addColumn(new Column("is_ngdeal_wp",  BsColumnDescDef.IS_NGDEAL_WP, false)).setDefValue("n");//ng处理工序
        // is_clct_wp and is_valid get no default here, unlike is_ngdeal_wp, is_tf_lb, is_bat_qc
        // and is_pspl_fst, which default to "n". This also differs from is_valid in bs_wp_power
        // and bs_wpcl_api, which defaults to "y".
        this.addColumn(new Column("is_clct_wp",    BsColumnDescDef.IS_CLCT_WP, false));//是否收集用工序
        this.addColumn(new Column("lbtype_code",   BsColumnDescDef.LBTYPE_CODE));//镭刀分类
        this.addColumn(new Column("is_tf_lb",      BsColumnDescDef.IS_TF_LB, false)).setDefValue("n");//是否可流转卷
        this.addColumn(new Column("new_lbtype_code", BsColumnDescDef.NEW_LBTYPE_CODE));//新镭刀分类
        this.addColumn(new Column("lbtf_type",     BsColumnDescDef.LBTF_TYPE, false)).setDefValue(0);//流转卷类型
        this.addColumn(new Column("is_bat_qc",     BsColumnDescDef.IS_BAT_QC, false)).setDefValue("n");//是否连续天检查
        this.addColumn(new Column("cl_lev_type",   BsColumnDescDef.CL_LEV_TYPE, false)).setDefValue(0);//收集层别类型
        this.addColumn(new Column("lbwp_dpart_type", BsColumnDescDef.LBWP_DPART_TYPE, false)).setDefValue(0);//是否同时镭切工序
        // is_pspl_fst uses the two-argument Column form, while the other flags in this table pass
        // false as the third argument.
        this.addColumn(new Column("is_pspl_fst",    BsColumnDescDef.IS_PSPL_FST)).setDefValue("n");//是否优先投料工序
        this.addColumn(new Column("is_valid",      BsColumnDescDef.IS_VALID, false));//是否有效
        this.addColumn(new Column("remark",        BsColumnDescDef.REMARK));//备注
        this.addColumn(new Column("wp_work_type",  BsColumnDescDef.WP_WORK_TYPE)).setDefValue(1);//工序作业类型
        // The default is BigDecimal.ZERO instead of the integer 0 used for lbtf_type and similar
        // columns. setDefValue is called in these tables with strings, integers and a BigDecimal.
        this.addColumn(new Column("ctn_ng_qty",    BsColumnDescDef.CTN_NG_QTY)).setDefValue(BigDecimal.ZERO);//连续NG片数上限
        this.addColumn(new Column("erp_wp_code",   BsColumnDescDef.ERP_WP_CODE));//对应ERP工站码
        this.addColumn(new Column("data_trans_type", BsColumnDescDef.DATA_TRANS_TYPE)).setDefValue(1);//数据传输类型
        // up_wp_name and dw_wp_name are both chained with setStore(false), like file_wp_name in
        // bs_wp_pcb and api_name in bs_wpcl_api.
        this.addColumn(new Column("up_wp_name",    BsColumnDescDef.UP_WP_NAME)).setStore(false);//上一工序名称
        this.addColumn(new Column("dw_wp_name",    BsColumnDescDef.DW_WP_NAME)).setStore(false);//下一工序名称
        this.addIndex(new Index("pk_bs_wp", IndexType.PRIMARY_KEY, new String[]{"wp_code", "org_code"}));
    }
}
