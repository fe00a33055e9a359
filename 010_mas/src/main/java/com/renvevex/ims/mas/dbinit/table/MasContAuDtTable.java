/*
 * Declares the schema of the mas_cont_au_dt table from its constructor, using the inherited Table
 * setup calls. It names the table, tags it with system code "mas" and adds eleven columns in
 * order. It then registers one primary key and three non-unique indexes. Its key is the two-column
 * key of mas_cont_au with seq appended, so detail rows group under the header's audit_code and
 * org_code.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

import java.math.BigDecimal;

/**
 * 盛具审批明细表
 */
@DbMetaData
public class MasContAuDtTable extends Table {

	public MasContAuDtTable() {
		super("mas_cont_au_dt", "盛具审批明细表");

		this.setSystemCode("mas");

		this.addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE,
				false));
		this.addColumn(new Column("audit_code", MasColumnDescDef.AUDIT_CODE,
				false));
		this.addColumn(new Column("seq", MasColumnDescDef.SEQ,
				false));
		this.addColumn(new Column("po_code", MasColumnDescDef.PO_CODE));
		this.addColumn(new Column("po_seq", MasColumnDescDef.PO_SEQ));
		this.addColumn(new Column("cont_md_code", MasColumnDescDef.CONT_MD_CODE,
				false));
		this.addColumn(new Column("store_code", MasColumnDescDef.STORE_CODE,
				false));
		// Here setDefValue is called on the new Column before addColumn, so whatever setDefValue
		// returns is what gets added. The same pattern gives cmp_qty and au_fm_qty a
		// BigDecimal.ZERO default.
		this.addColumn(new Column("qty", MasColumnDescDef.QTY,
				false).setDefValue(BigDecimal.ZERO));
		this.addColumn(new Column("cmp_qty", MasColumnDescDef.CMP_QTY,
				false).setDefValue(BigDecimal.ZERO));
		this.addColumn(new Column("au_fm_qty", MasColumnDescDef.AU_FM_QTY,
				false).setDefValue(BigDecimal.ZERO));
		this.addColumn(new Column("remark", MasColumnDescDef.REMARK));
		
		Index primary_key_index = new Index("pk_mas_cont_au_dt",
				IndexType.PRIMARY_KEY, new String[] { "audit_code", "org_code", "seq" });
		this.addIndex(primary_key_index);
		
		this.addIndex(new Index("ix_mas_cont_au_dt_1",
				IndexType.NON_UNIQUE, new String[] { "cont_md_code" }));
		this.addIndex(new Index("ix_mas_cont_au_dt_2",
				IndexType.NON_UNIQUE, new String[] { "po_code" }));
		this.addIndex(new Index("ix_mas_cont_au_dt_3",
				IndexType.NON_UNIQUE, new String[] { "store_code" }));
	}

}
