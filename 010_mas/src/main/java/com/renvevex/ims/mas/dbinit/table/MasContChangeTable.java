/*
 * Declares the mas_cont_change table for the framework's database initialisation. The constructor
 * names the table, registers it under system code mas and adds its columns in order, with
 * descriptions from MasColumnDescDef. It ends with a composite primary key.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

/**
 * 盛具调整表
 *
 */
@DbMetaData
public class MasContChangeTable extends Table {

	public MasContChangeTable() {
		super("mas_cont_change", "盛具调整表");
		this.setSystemCode("mas");

		this.addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("cont_change_code", MasColumnDescDef.CONT_CHANGE_CODE, false));//盛具调整编码
		this.addColumn(new Column("store_code", MasColumnDescDef.STORE_CODE, false));//仓库编码
		this.addColumn(new Column("dept_code", MasColumnDescDef.DEPT_CODE));//部门编码
		this.addColumn(new Column("cont_change_type", MasColumnDescDef.CONT_CHANGE_TYPE, false));//调整类型
		// setDefValue is applied to the column that addColumn hands back, so both status columns
		// get 1 as their default value.
		this.addColumn(new Column("cont_change_audit_stat", MasColumnDescDef.CONT_CHANGE_AUDIT_STAT, false)).setDefValue(1);//单据状态
		this.addColumn(new Column("cont_change_stat", MasColumnDescDef.CONT_CHANGE_STAT, false)).setDefValue(1);//调整状态
		this.addColumn(new Column("cont_change_reason", MasColumnDescDef.CONT_CHANGE_REASON));//调整原因
		this.addColumn(new Column("audit_by", MasColumnDescDef.AUDIT_BY));//审核人
		this.addColumn(new Column("audit_date", MasColumnDescDef.AUDIT_DATE));//审核时间
		this.addColumn(new Column("close_by", MasColumnDescDef.CLOSE_BY));//关闭人
		this.addColumn(new Column("close_date", MasColumnDescDef.CLOSE_DATE));//关闭时间
		this.addColumn(new Column("remark", MasColumnDescDef.REMARK));

		// The key is cont_change_code followed by org_code, so the same change code may repeat
		// across organisations but not within one.
		this.addIndex(new Index("pk_mas_cont_change", IndexType.PRIMARY_KEY, new String[] { "cont_change_code", "org_code" }));
	}

}
