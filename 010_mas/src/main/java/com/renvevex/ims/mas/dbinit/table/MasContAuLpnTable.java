/*
 * Describes mas_cont_au_lpn, one level below mas_cont_au_dt. Its constructor adds ten columns and
 * keys each row on audit_code, org_code, seq and sub_seq, which is the detail table's key plus
 * sub_seq. Two non-unique indexes, on cont_md_code and on cont_code, follow the key.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

/**
 * 盛具审批LPN明细表
 */
@DbMetaData
public class MasContAuLpnTable extends Table {

	public MasContAuLpnTable() {
		super("mas_cont_au_lpn", "盛具审批LPN明细表");

		this.setSystemCode("mas");

		this.addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE,
				false));
		this.addColumn(new Column("audit_code", MasColumnDescDef.AUDIT_CODE,
				false));
		this.addColumn(new Column("seq", MasColumnDescDef.SEQ,
				false));
		this.addColumn(new Column("sub_seq", MasColumnDescDef.SUB_SEQ,
				false));
		this.addColumn(new Column("cont_md_code", MasColumnDescDef.CONT_MD_CODE,
				false));
		this.addColumn(new Column("cont_code", MasColumnDescDef.CONT_CODE));
		this.addColumn(new Column("storeloc_code", MasColumnDescDef.STORELOC_CODE));
		this.addColumn(new Column("cont_qty", MasColumnDescDef.CONT_QTY,
				false));
		// Unlike the detail table, setDefValue("n") is called on the value addColumn returns
		// rather than on the new Column itself.
		this.addColumn(new Column("is_store_cfm", MasColumnDescDef.IS_STORE_CFM,
				false)).setDefValue("n");
		this.addColumn(new Column("remark", MasColumnDescDef.REMARK));
		
		// Detail line (A, O, 1) can own LPN rows (A, O, 1, 1), (A, O, 1, 2) and so on. Repeating a
		// sub_seq under the same detail line collides with this primary key.
		Index primary_key_index = new Index("pk_mas_cont_au_lpn",
				IndexType.PRIMARY_KEY, new String[] { "audit_code", "org_code", "seq", "sub_seq" });
		this.addIndex(primary_key_index);
		
		this.addIndex(new Index("ix_mas_cont_au_lpn_1",
				IndexType.NON_UNIQUE, new String[] { "cont_md_code" }));
		this.addIndex(new Index("ix_mas_cont_au_lpn_2",
				IndexType.NON_UNIQUE, new String[] { "cont_code" }));
	}

}
