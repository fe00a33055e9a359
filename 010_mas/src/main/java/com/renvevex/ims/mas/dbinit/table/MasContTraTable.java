/*
 * Defines the container-transfer header table. Organisation and transfer code form the key, source
 * and target store codes carry their own indexes, and status, audit and close columns record the
 * order's progress. After the coded columns, four name columns are appended and flagged with
 * setStore(false). The Table base receives columns in the order they are written here.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

/**
 * 盛具转运表
 *
 */
@DbMetaData
public class MasContTraTable extends Table {

	public MasContTraTable() {
		super("mas_cont_tra", "盛具转运表");
		this.setSystemCode("mas");

		this.addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("cont_tra_code", MasColumnDescDef.CONT_TRA_CODE, false));//盛具转运编码
		this.addColumn(new Column("src_store_code", MasColumnDescDef.SRC_STORE_CODE, false));//源仓库编码
		this.addColumn(new Column("to_store_code", MasColumnDescDef.TO_STORE_CODE, false));//目标仓库编码
		// Both department codes are added without the false argument, unlike the store codes
		// beside them.
		this.addColumn(new Column("in_dept_code", MasColumnDescDef.IN_DEPT_CODE));//所属部门编码_使用(目标)
		this.addColumn(new Column("out_dept_code", MasColumnDescDef.OUT_DEPT_CODE));//所属部门编码_归还(源)
		this.addColumn(new Column("cont_tra_audit_stat", MasColumnDescDef.CONT_TRA_AUDIT_STAT, false));//盛具转运单审核状态
		this.addColumn(new Column("cont_tra_stat", MasColumnDescDef.CONT_TRA_STAT, false));//盛具转运单状态
		this.addColumn(new Column("audit_by", MasColumnDescDef.AUDIT_BY));//审核人
		this.addColumn(new Column("audit_date", MasColumnDescDef.AUDIT_DATE));//审核时间
		this.addColumn(new Column("close_by", MasColumnDescDef.CLOSE_BY));//关闭人
		this.addColumn(new Column("close_date", MasColumnDescDef.CLOSE_DATE));//关闭时间
		this.addColumn(new Column("remark", MasColumnDescDef.REMARK));

		//临时字段区域：========================================================

		this.addColumn(new Column("in_dept_name", MasColumnDescDef.IN_DEPT_NAME)).setStore(false);
		this.addColumn(new Column("out_dept_name", MasColumnDescDef.OUT_DEPT_NAME)).setStore(false);
		this.addColumn(new Column("src_store_name", MasColumnDescDef.SRC_STORE_NAME)).setStore(false);
		this.addColumn(new Column("to_store_name", MasColumnDescDef.TO_STORE_NAME)).setStore(false);

		// The transfer code leads the key ahead of org_code, the same leading column the detail
		// table's key starts with.
		this.addIndex(new Index("pk_mas_cont_tra", IndexType.PRIMARY_KEY, new String[] { "cont_tra_code", "org_code" }));
		this.addIndex(new Index("ix_mas_cont_tra_1", IndexType.NON_UNIQUE, new String[] { "src_store_code" }));
		this.addIndex(new Index("ix_mas_cont_tra_2", IndexType.NON_UNIQUE, new String[] { "to_store_code" }));
	}

}
