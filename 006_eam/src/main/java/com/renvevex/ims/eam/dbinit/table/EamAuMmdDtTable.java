/*
 * Declares eam_au_mmd_dt, the tooling counterpart of the device model line table, keyed by
 * mmd_code in place of dmd_code. Each row is one model line of an approval document and carries an
 * optional purchase order link, quantity counters, and enable flags with status columns for
 * quality check, SRM receive and SRM return. The constructor sets the name, description and system
 * code "eam", then the columns, then the key and three indexes.
 */
package com.renvevex.ims.eam.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.eam.util.EamColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

@DbMetaData
public class EamAuMmdDtTable extends Table{

	public EamAuMmdDtTable() {
		super("eam_au_mmd_dt","工装审批型号明细表");
		setSystemCode("eam");
		
		addColumn(new Column("org_code",BsColumnDescDef.ORG_CODE,false));//组织编码	
		addColumn(new Column("audit_code",EamColumnDescDef.AUDIT_CODE,false));//审批单编码
		addColumn(new Column("seq",BsColumnDescDef.SEQ,false));//序号
		// po_code and po_seq get no third Column argument, unlike mmd_code and the key columns,
		// which pass false.
		addColumn(new Column("po_code",BsColumnDescDef.PO_CODE));//采购单编码
		addColumn(new Column("po_seq",BsColumnDescDef.PO_SEQ));//采购单序号
		addColumn(new Column("mmd_code",BsColumnDescDef.MMD_CODE,false));//工装型号编码
		addColumn(new Column("store_code",BsColumnDescDef.STORE_CODE));//仓储区编码

		// All five quantity columns default to BigDecimal.ZERO. A row inserted with only its key
		// and mmd_code therefore reads qty 0, good_qty 0, cmp_qty 0, bad_qty 0 and au_fm_qty 0.
		addColumn(new Column("qty",BsColumnDescDef.QTY,false)).setDefValue(BigDecimal.ZERO);//数量
		addColumn(new Column("good_qty",EamColumnDescDef.GOOD_QTY,false)).setDefValue(BigDecimal.ZERO);//良品数量
		addColumn(new Column("cmp_qty",EamColumnDescDef.CMP_QTY,false)).setDefValue(BigDecimal.ZERO);//比较数量
		addColumn(new Column("bad_qty",EamColumnDescDef.BAD_QTY,false)).setDefValue(BigDecimal.ZERO);//不良品数量

		addColumn(new Column("au_fm_qty",EamColumnDescDef.AU_FM_QTY,false)).setDefValue(BigDecimal.ZERO);//审批自定义数量
		
		// The three enable flags start as "n". smqc_stat starts at 1, while eam_rcv_stat and
		// eam_rtn_stat start at 0.
		addColumn(new Column("enable_eam_qc",EamColumnDescDef.ENABLE_EAM_QC,false)).setDefValue("n");//启用质检
		addColumn(new Column("smqc_qty",EamColumnDescDef.SMQC_QTY,false)).setDefValue(BigDecimal.ZERO);//抽检数量	
		addColumn(new Column("smqc_stat",EamColumnDescDef.SMQC_STAT,false)).setDefValue(1);//抽检状态
		addColumn(new Column("enable_eam_rcv",EamColumnDescDef.ENABLE_EAM_RCV,false)).setDefValue("n");//启用SRM领用
		addColumn(new Column("eam_rcv_stat",EamColumnDescDef.EAM_RCV_STAT,false)).setDefValue(0);//SRM领用状态
		addColumn(new Column("enable_eam_rtn",EamColumnDescDef.ENABLE_EAM_RTN,false)).setDefValue("n");//启用SRM退库
		addColumn(new Column("eam_rtn_stat",EamColumnDescDef.EAM_RTN_STAT,false)).setDefValue(0);//SRM退库状态
		
		addColumn(new Column("remark",BsColumnDescDef.REMARK));//备注	
		
		// The key is audit_code, seq and org_code. The barcode rows in eam_au_mtool_dt repeat
		// these columns and add sub_seq beneath each seq.
		addIndex(new Index("pk_eam_au_mmt_dt",IndexType.PRIMARY_KEY,new String[]{"audit_code","seq","org_code"}));//索引名称、索引类型（主键约束、非唯一性）、索引字段（联合索引）
		addIndex(new Index("ix_eam_au_mmd_dt_1",IndexType.NON_UNIQUE,new String[]{"mmd_code"})); 		
		addIndex(new Index("ix_eam_au_mmd_dt_2",IndexType.NON_UNIQUE,new String[]{"po_code"}));
		addIndex(new Index("ix_eam_au_mmd_dt_3",IndexType.NON_UNIQUE,new String[]{"store_code"}));

		
	}
}
