/*
 * Defines mas_cont_flow_total, which keeps outgoing and incoming quantity columns per cont_md_code
 * alongside third_type, sup_code and cust_code. Rows are identified only by the surrogate
 * cont_flow_total_id, so none of its nine columns forms a composite key. The one secondary index
 * is on cont_md_code.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

import java.math.BigDecimal;

/**
 * 盛具流转统计表
 */
@DbMetaData
public class MasContFlowTotalTable extends Table {

	public MasContFlowTotalTable() {
		super("mas_cont_flow_total", "盛具流转统计表");
		
		this.setSystemCode("mas");
		
		this.addColumn(new Column("cont_flow_total_id", MasColumnDescDef.CONT_FLOW_TOTAL_ID,
				false));
		this.addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE,
				false));
		this.addColumn(new Column("third_type", MasColumnDescDef.THIRD_TYPE,
				false));
		this.addColumn(new Column("sup_code", MasColumnDescDef.SUP_CODE));
		this.addColumn(new Column("cust_code", MasColumnDescDef.CUST_CODE));
		this.addColumn(new Column("cont_md_code", BsColumnDescDef.CONT_MD_CODE,
				false));
		// setDefValue(BigDecimal.ZERO) is chained on the result of addColumn, here split across
		// two lines. flow_in_qty below follows the same form.
		this.addColumn(new Column("flow_out_qty", MasColumnDescDef.FLOW_OUT_QTY, false))
			.setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("flow_in_qty", MasColumnDescDef.FLOW_IN_QTY, false))
			.setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("remark", MasColumnDescDef.REMARK));
		
		// Because only cont_flow_total_id is unique, the primary key alone does not keep one row
		// per combination of org_code, third_type, sup_code or cust_code, and cont_md_code.
		Index primary_key_index = new Index("pk_mas_cont_flow_total",
				IndexType.PRIMARY_KEY, new String[] { "cont_flow_total_id" });
		this.addIndex(primary_key_index);
		
		this.addIndex(new Index("ix_mas_cont_flow_total_1",
				IndexType.NON_UNIQUE, new String[] { "cont_md_code" }));
	}
	
}
