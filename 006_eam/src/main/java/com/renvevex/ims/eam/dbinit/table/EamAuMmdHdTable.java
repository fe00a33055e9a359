/*
 * Declares eam_au_mmd_hd, the header table for tooling approval documents, laid out column for
 * column like the device header. The constructor sets the name, description and system code "eam",
 * then the columns, the key and an index on audit_type.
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
public class EamAuMmdHdTable extends Table{

	public EamAuMmdHdTable() {
		super("eam_au_mmd_hd","工装审批单主表");
		setSystemCode("eam");
		
		addColumn(new Column("org_code",BsColumnDescDef.ORG_CODE,false));//组织编码	
		addColumn(new Column("audit_code",EamColumnDescDef.AUDIT_CODE,false));//审批单编码
		addColumn(new Column("audit_type",EamColumnDescDef.AUDIT_TYPE,false));//审批单类型(参考)
		// A new header starts with audit_stat 0, smqc_stat 1 and audit_src_type 1. The entry and
		// approval person and date columns start empty.
		addColumn(new Column("audit_stat",EamColumnDescDef.AUDIT_STAT,false)).setDefValue(0);//审批单状态
		addColumn(new Column("post_by",BsColumnDescDef.POST_BY));//录入人
		addColumn(new Column("post_date",BsColumnDescDef.POST_DATE));//单据录入日期
		addColumn(new Column("audit_by",BsColumnDescDef.AUDIT_BY));//审批人
		addColumn(new Column("audit_date",BsColumnDescDef.AUDIT_DATE));//单据审批日期
		addColumn(new Column("smqc_stat",EamColumnDescDef.SMQC_STAT)).setDefValue(1);	//抽检状态	
		addColumn(new Column("ref_code",BsColumnDescDef.REF_CODE));//参考编码	
		addColumn(new Column("audit_src_type",EamColumnDescDef.AUDIT_SRC_TYPE,false)).setDefValue(1);//审批来源单据类型
		addColumn(new Column("remark",BsColumnDescDef.REMARK));//备注
			
		// The key is audit_code and org_code, so the same audit_code can appear once per
		// organization.
		addIndex(new Index("pk_eam_au_mmd_hd",IndexType.PRIMARY_KEY,new String[]{"audit_code","org_code"}));//索引名称、索引类型（主键约束、非唯一性）、索引字段（联合索引）
		addIndex(new Index("ix_eam_au_mmd_hd_1",IndexType.NON_UNIQUE,new String[]{"audit_type"})); 		
	}
}
