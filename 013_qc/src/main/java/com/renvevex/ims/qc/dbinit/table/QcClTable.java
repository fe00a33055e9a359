/*
 * Describes the qc_cl table, the header of an inspection order, as metadata and not as SQL. The
 * constructor first passes the table name and label to Table and tags the table with system code
 * qc. It then registers each column with a description constant from QcColumnDescDef, sometimes
 * chaining a default value. The indexes are added last, after every column they name has been
 * registered. No query runs here; the whole definition reaches the Table base through its add
 * methods.
 */
package com.renvevex.ims.qc.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.qc.util.QcColumnDescDef;

import java.math.BigDecimal;

/**
 * The class has no fields, and all of its setup happens in the no-argument constructor, so each
 * instance carries the complete qc_cl definition.
 */
@DbMetaData
public class QcClTable extends Table {
	
	public QcClTable() {
		// The table name qc_cl is also the prefix of every index name below, pk_qc_cl and
		// ix_qc_cl_n.
		super("qc_cl", "检验单主表");
		setSystemCode("qc");
		// Both key columns use the three-argument constructor with false. Every primary-key column
		// in these table classes is built this way.
		addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));// 公司;
		addColumn(new Column("cl_code", QcColumnDescDef.CL_CODE, false));// 检验单号;
		addColumn(new Column("mtrl_code", QcColumnDescDef.MTRL_CODE, false));// 物料代码;
		addColumn(new Column("mg_type", QcColumnDescDef.MG_TYPE, false));// 物料组类型;
		// From here on the columns use two forms: the three-argument constructor with false, or
		// the two-argument constructor, which passes no flag at all.
		addColumn(new Column("sd_mqty", QcColumnDescDef.SD_MQTY, false));// 抽检数量;
		addColumn(new Column("sup_code", QcColumnDescDef.SUP_CODE));// 来源供应商;
		addColumn(new Column("cust_code", QcColumnDescDef.CUST_CODE));// 来源客户;
		addColumn(new Column("inspect_loc_code", QcColumnDescDef.INSPECT_LOC_CODE));// 检验地点;
		// The yes/no columns here default to the String "n", while status and result columns
		// default to the integer 0. The Java type of a default therefore varies by column, so a
		// new default should match the type its neighbours use.
		addColumn(new Column("is_sts_qc", QcColumnDescDef.IS_STS_QC, false)).setDefValue("n");// 是否STS检验;
		addColumn(new Column("is_urgent", QcColumnDescDef.IS_URGENT, false)).setDefValue("n");// "是否为加急";
		addColumn(new Column("ro_date", QcColumnDescDef.RO_DATE));// 要求检验完成日期;
		addColumn(new Column("cl_stat", QcColumnDescDef.CL_STAT, false)).setDefValue(0);// 检验单状态;
		addColumn(new Column("cl_user", QcColumnDescDef.CL_USER));// 报检人;
		addColumn(new Column("cl_date", QcColumnDescDef.CL_DATE));// 报检日期;
		// cl_rs gets the integer default 0 even though it uses the two-argument form.
		addColumn(new Column("cl_rs", QcColumnDescDef.CL_RS)).setDefValue(0);// 检验结果;
		addColumn(new Column("is_mrb", QcColumnDescDef.IS_MRB, false));//是否MRB;
		addColumn(new Column("lau_type", QcColumnDescDef.LAU_TYPE, false));//运输方式;  
		addColumn(new Column("pack_cnt", QcColumnDescDef.PACK_CNT, false)).setDefValue(0);//包装数;
		addColumn(new Column("is_audit", QcColumnDescDef.IS_AUDIT)).setDefValue("n");// 是否审核;
		addColumn(new Column("audit_user", QcColumnDescDef.AUDIT_USER));// 审核人;
		addColumn(new Column("audit_date", QcColumnDescDef.AUDIT_DATE));// 审核日期;
		addColumn(new Column("sd_user", QcColumnDescDef.SD_USER));// 下架人;
		addColumn(new Column("sd_date", QcColumnDescDef.SD_DATE));// 下架时间;
		addColumn(new Column("unsd_user", QcColumnDescDef.UNSD_USER));// 上架人; 
		addColumn(new Column("unsd_date", QcColumnDescDef.UNSD_DATE));// 上架日期;
		addColumn(new Column("sd_trx_code", QcColumnDescDef.SD_TRX_CODE));// 源单号;
		addColumn(new Column("sd_trx_seq", QcColumnDescDef.SD_TRX_SEQ));// 源项次;
		addColumn(new Column("mo_code", QcColumnDescDef.MO_CODE));// 机加单号;
		addColumn(new Column("pl_code", QcColumnDescDef.PL_CODE));// 收货单号;
		addColumn(new Column("sd_wp_code", QcColumnDescDef.SD_WP_CODE));// 生产计划号;
		addColumn(new Column("qc_wp_code", QcColumnDescDef.QC_WP_CODE));// 检验工;
		addColumn(new Column("cl_lb_type", QcColumnDescDef.CL_LB_TYPE));// 收货类别;
		addColumn(new Column("wu_code", QcColumnDescDef.WU_CODE));// 检验工单;
		addColumn(new Column("ol_count", QcColumnDescDef.OL_COUNT));// 过期;
		addColumn(new Column("ol_hpart", QcColumnDescDef.OL_HPART));// 过期部件;
		addColumn(new Column("ol_qpart", QcColumnDescDef.OL_QPART));// 过期数量;
		addColumn(new Column("ipqc_type", QcColumnDescDef.IPQC_TYPE)).setDefValue(0);// IPQC检类型;
		addColumn(new Column("ipqc_dpart", QcColumnDescDef.IPQC_DPART));// IPQC检验部门;
		addColumn(new Column("ipqc_tqty", QcColumnDescDef.IPQC_TQTY));//IPQC检验数量;
		// The quantity defaults use BigDecimal.ZERO rather than the integer 0 that the status
		// columns use.
		addColumn(new Column("sscrap_qty", QcColumnDescDef.SSCRAP_QTY, false)).setDefValue(BigDecimal.ZERO);// 源报废量;
		addColumn(new Column("ssng_qty", QcColumnDescDef.SSNG_QTY, false)).setDefValue(BigDecimal.ZERO);//源不良品量;
		addColumn(new Column("bad_store_code", QcColumnDescDef.BAD_STORE_CODE));// 不良仓;
		addColumn(new Column("tspl_ctrl", QcColumnDescDef.TSPL_CTRL, false));//时间抽检方式;
		addColumn(new Column("tspl_type_code", QcColumnDescDef.TSPL_TYPE_CODE));//时间抽样类型;
		addColumn(new Column("tspl_stat", QcColumnDescDef.TSPL_STAT)).setDefValue(0);//1915 主单时间抽检结果;
		// The two level columns default to 1 and 7. These numbers are stored as given and nothing
		// here derives them.
		addColumn(new Column("qc_lev105e", QcColumnDescDef.QC_LEV105E)).setDefValue(1);// 105E 检验等级;  
		addColumn(new Column("qc_lev1916", QcColumnDescDef.QC_LEV1916)).setDefValue(7);// 1916 检验等级;
		addColumn(new Column("sku_code", QcColumnDescDef.SKU_CODE));// 物料条码/暂空;
		addColumn(new Column("lotno", QcColumnDescDef.LOTNO));// 批号;
		addColumn(new Column("is_qctrx",QcColumnDescDef.IS_QCTRX));//是否产生良率
		addColumn(new Column("shift_code",QcColumnDescDef.SHIFT_CODE)); //班别
		addColumn(new Column("shift_time",QcColumnDescDef.SHIFT_TIME)); //班次 日夜
		addColumn(new Column("remark",QcColumnDescDef.REMARK));//备注
		
		//非表字段
		addColumn(new Column("qc_lau_type", QcColumnDescDef.QC_LAU_TYPE)).setStore(false);//运输方式;
		
		// The primary key is the pair cl_code and org_code. The same cl_code can therefore appear
		// under different orgs, but only once within one org.
		addIndex(new Index("pk_qc_cl", IndexType.PRIMARY_KEY, "cl_code", "org_code"));
		// ix_qc_cl_1 indexes cl_code alone, which is also the leading column of the primary key.
		// ix_qc_cl_2 serves lookups by mtrl_code.
		addIndex(new Index("ix_qc_cl_1", IndexType.NON_UNIQUE, "cl_code"));
		addIndex(new Index("ix_qc_cl_2", IndexType.NON_UNIQUE, "mtrl_code"));
	}
	
}
