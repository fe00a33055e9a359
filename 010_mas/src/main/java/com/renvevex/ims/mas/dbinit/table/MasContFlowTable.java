/*
 * Defines the flow header table mas_cont_flow, keyed on cont_flow_code then org_code;
 * mas_cont_flow_dt and mas_cont_flow_lpn carry the same cont_flow_code. The constructor adds
 * fifteen columns, among them third_type with sup_code, cust_code and dept_code. It also adds the
 * store, two status columns, a flow type, and by/date pairs for auditing and closing.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

/**
 * 盛具流转表
 */
@DbMetaData
public class MasContFlowTable extends Table {

	public MasContFlowTable() {
		super("mas_cont_flow", "盛具流转表");
		
		this.setSystemCode("mas");
		
		this.addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("cont_flow_code", MasColumnDescDef.CONT_FLOW_CODE, false));
		this.addColumn(new Column("third_type", MasColumnDescDef.THIRD_TYPE, false));
		// Of these four columns, only third_type passes false as the third Column argument;
		// sup_code, cust_code and dept_code use the two-argument constructor.
		this.addColumn(new Column("sup_code", MasColumnDescDef.SUP_CODE));
		this.addColumn(new Column("cust_code", MasColumnDescDef.CUST_CODE));
		this.addColumn(new Column("dept_code", MasColumnDescDef.DEPT_CODE));
		this.addColumn(new Column("store_code", MasColumnDescDef.STORE_CODE, false));
		// flow_audit_stat and the next column, flow_stat, both default to 1, set through the value
		// addColumn returns. flow_type has no default.
		this.addColumn(new Column("flow_audit_stat", MasColumnDescDef.FLOW_AUDIT_STAT, false)).setDefValue(1);
		this.addColumn(new Column("flow_stat", MasColumnDescDef.FLOW_STAT, false)).setDefValue(1);
		this.addColumn(new Column("flow_type", MasColumnDescDef.FLOW_TYPE, false));
		this.addColumn(new Column("audit_by", MasColumnDescDef.AUDIT_BY));
		this.addColumn(new Column("audit_date", MasColumnDescDef.AUDIT_DATE));
		this.addColumn(new Column("close_by", MasColumnDescDef.CLOSE_BY));
		this.addColumn(new Column("close_date", MasColumnDescDef.CLOSE_DATE));
		this.addColumn(new Column("remark", MasColumnDescDef.REMARK));
		
		Index primary_key_index = new Index("pk_mas_cont_flow", IndexType.PRIMARY_KEY,
				new String[] {"cont_flow_code", "org_code"});
		this.addIndex(primary_key_index);
		
		// Besides the primary key, store_code is the only indexed column.
		this.addIndex(new Index("ix_mas_cont_flow_1",
				IndexType.NON_UNIQUE, new String[] { "store_code" }));
	}
	
}
