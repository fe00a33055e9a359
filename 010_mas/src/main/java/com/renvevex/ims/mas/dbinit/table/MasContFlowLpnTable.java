/*
 * Defines mas_cont_flow_lpn, which keys each row on a single surrogate column, flow_lpn_id, rather
 * than a composite key. Its constructor adds eight columns and two non-unique indexes. One index
 * covers cont_flow_code and cont_md_code, the leading two columns of the flow detail key, and the
 * other covers cont_code.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

/**
 * 盛具流转LPN明细表
 */
@DbMetaData
public class MasContFlowLpnTable extends Table {

	public MasContFlowLpnTable() {
		super("mas_cont_flow_lpn", "盛具流转LPN明细表");

		this.setSystemCode("mas");
		
		this.addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE,
				false));
		this.addColumn(new Column("flow_lpn_id", MasColumnDescDef.FLOW_LPN_ID,
				false));
		this.addColumn(new Column("cont_flow_code", MasColumnDescDef.CONT_FLOW_CODE,
				false));
		this.addColumn(new Column("cont_md_code", BsColumnDescDef.CONT_MD_CODE,
				false));
		this.addColumn(new Column("cont_code", BsColumnDescDef.CONT_CODE));
		this.addColumn(new Column("storeloc_code", BsColumnDescDef.STORELOC_CODE));
		this.addColumn(new Column("cont_qty", MasColumnDescDef.CONT_QTY,
				false));
		this.addColumn(new Column("remark", MasColumnDescDef.REMARK));
		
		Index primary_key_index = new Index("pk_mas_cont_flow_lpn",
				IndexType.PRIMARY_KEY, new String[] { "flow_lpn_id" });
		this.addIndex(primary_key_index);

		// This index serves fetching the rows that belong to one flow detail row, whose key starts
		// with the same two columns.
		this.addIndex(new Index("ix_mas_cont_flow_lpn_1",
				IndexType.NON_UNIQUE, new String[] { "cont_flow_code", "cont_md_code" }));
		this.addIndex(new Index("ix_mas_cont_flow_lpn_2",
				IndexType.NON_UNIQUE, new String[] { "cont_code" }));
	}
	
}
