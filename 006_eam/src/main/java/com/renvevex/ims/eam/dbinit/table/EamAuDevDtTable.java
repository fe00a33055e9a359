/*
 * Declares the eam_au_dev_dt table, which holds one row per individual device (dev_code) of a
 * device model (dmd_code) on an approval document. The constructor passes the table name and
 * description to Table, sets the system code "eam", adds the columns in order, and then adds the
 * indexes. The indexes name their columns by string, so renaming a column means editing the
 * matching index arrays as well.
 */
package com.renvevex.ims.eam.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.eam.util.EamColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class EamAuDevDtTable extends Table{

	public EamAuDevDtTable() {
		super("eam_au_dev_dt","设备审批条码明细表");
		setSystemCode("eam");
		
		addColumn(new Column("org_code",BsColumnDescDef.ORG_CODE,false));//组织编码	
		addColumn(new Column("audit_code",EamColumnDescDef.AUDIT_CODE,false));//审批单编码
		addColumn(new Column("seq",BsColumnDescDef.SEQ,false));//序号
		addColumn(new Column("sub_seq",BsColumnDescDef.SUB_SEQ,false));//子序号
		addColumn(new Column("dmd_code",BsColumnDescDef.DMD_CODE,false));//设备型号编码
		addColumn(new Column("dev_code",BsColumnDescDef.DEV_CODE,false));//设备编码
		addColumn(new Column("store_code",BsColumnDescDef.STORE_CODE));//仓储区编码
		addColumn(new Column("storeloc_code",BsColumnDescDef.STORELOC_CODE));//仓位编码
		addColumn(new Column("qty",BsColumnDescDef.QTY,false));//数量
		// The received and returned flags both start as the string "n". The person and date
		// columns beside each flag get no default and no third Column argument.
		addColumn(new Column("is_eam_rcv",EamColumnDescDef.IS_EAM_RCV,false)).setDefValue("n");//是否已SRM领用
		addColumn(new Column("eam_rcv_by",EamColumnDescDef.EAM_RCV_BY));//  SRM领用人
		addColumn(new Column("eam_rcv_date",EamColumnDescDef.EAM_RCV_DATE));//SRM领用日期
		addColumn(new Column("is_eam_rtn",EamColumnDescDef.IS_EAM_RTN,false)).setDefValue("n");//是否已SRM退库
		addColumn(new Column("eam_rtn_by",EamColumnDescDef.EAM_RTN_BY));//  SRM退库人
		addColumn(new Column("eam_rtn_date",EamColumnDescDef.EAM_RTN_DATE));//SRM退库日期
		// qlty_stat starts at the integer 1 and au_qc_stat at 0. These are numeric defaults,
		// unlike the string "n" used by the flag columns.
		addColumn(new Column("qlty_stat",BsColumnDescDef.QLTY_STAT)).setDefValue(1);	//   质量状态
		addColumn(new Column("au_qc_stat",EamColumnDescDef.AU_QC_STAT)).setDefValue(0);//     审批质检状态
		addColumn(new Column("cl_code",EamColumnDescDef.CL_CODE));//   质检编号
		addColumn(new Column("srqc_by",EamColumnDescDef.SRQC_BY));//     售后质检人
		addColumn(new Column("srqc_date",EamColumnDescDef.SRQC_DATE));//     售后质检日期
		addColumn(new Column("is_store_cfm",EamColumnDescDef.IS_STORE_CFM)).setDefValue("n");//     库管是否确认
		addColumn(new Column("remark",BsColumnDescDef.REMARK));//备注	
		
		// A row is identified by four columns. sub_seq lets one seq hold several device rows: seq
		// 1 can carry sub_seq 1, 2 and 3 under the same audit_code and org_code.
		addIndex(new Index("pk_eam_au_dev_dt",IndexType.PRIMARY_KEY,new String[]{"audit_code","seq","sub_seq","org_code"}));//索引名称、索引类型（主键约束、非唯一性）、索引字段（联合索引）
		// These non-unique indexes support lookups by model, by device and by cl_code, none of
		// which is part of the key.
		addIndex(new Index("ix_eam_au_dev_dt_1",IndexType.NON_UNIQUE,new String[]{"dmd_code"})); 		
		addIndex(new Index("ix_eam_au_dev_dt_2",IndexType.NON_UNIQUE,new String[]{"dev_code"}));
		addIndex(new Index("ix_eam_au_dev_dt_3",IndexType.NON_UNIQUE,new String[]{"cl_code"}));		
	}
}
