/*
 * Defines mas_cont_flow_dt, the per-model detail of a flow record, with seven columns keyed on
 * cont_flow_code, cont_md_code and org_code. As a result, one flow in one org holds at most one
 * row per cont_md_code. Its three quantity columns each default to BigDecimal.ZERO.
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
 * 盛具流转明细表
 */
@DbMetaData
public class MasContFlowDtTable extends Table {

	public MasContFlowDtTable() {
		super("mas_cont_flow_dt", "盛具流转明细表");

		this.setSystemCode("mas");

		this.addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE,
				false));
		this.addColumn(new Column("cont_flow_code", MasColumnDescDef.CONT_FLOW_CODE,
				false));
		// The description for cont_md_code comes from BsColumnDescDef rather than
		// MasColumnDescDef, as it does in the flow LPN and flow total tables.
		this.addColumn(new Column("cont_md_code", BsColumnDescDef.CONT_MD_CODE,
				false));
		this.addColumn(new Column("qty", MasColumnDescDef.QTY,
				false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("uncmp_qty", MasColumnDescDef.UNCMP_QTY,
				false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("cmp_qty", MasColumnDescDef.CMP_QTY,
				false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("remark", MasColumnDescDef.REMARK));
		
		Index primary_key_index = new Index("pk_mas_cont_flow_dt",
				IndexType.PRIMARY_KEY, new String[] { "cont_flow_code", "cont_md_code", "org_code" });
		this.addIndex(primary_key_index);
	}

}
