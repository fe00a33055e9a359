/*
 * Defines the header table mas_cont_au, whose two-column key (audit_code, then org_code) is the
 * prefix that the detail and LPN audit tables extend with seq and sub_seq. The constructor adds
 * twelve columns, including by/date pairs for posting, auditing and closing. It then adds the
 * primary key and a non-unique index on cont_audit_type.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

/**
 * 盛具审批表
 */
@DbMetaData
public class MasContAuTable extends Table {

	public MasContAuTable() {
		super("mas_cont_au", "盛具审批表");

		this.setSystemCode("mas");

		this.addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE,
				false));
		this.addColumn(new Column("audit_code", MasColumnDescDef.AUDIT_CODE,
				false));
		this.addColumn(new Column("cont_audit_type", MasColumnDescDef.CONT_AUDIT_TYPE,
				false));
		// audit_stat defaults to the integer 0, and audit_src_type below defaults to 1. Both
		// defaults are set on what addColumn returns.
		this.addColumn(new Column("audit_stat", MasColumnDescDef.AUDIT_STAT,
				false)).setDefValue(0);
		this.addColumn(new Column("post_by", MasColumnDescDef.POST_BY));
		this.addColumn(new Column("post_date", MasColumnDescDef.POST_DATE));
		this.addColumn(new Column("audit_by", MasColumnDescDef.AUDIT_BY));
		this.addColumn(new Column("audit_date", MasColumnDescDef.AUDIT_DATE));
		this.addColumn(new Column("close_by", MasColumnDescDef.CLOSE_BY));
		this.addColumn(new Column("close_date", MasColumnDescDef.CLOSE_DATE));
		this.addColumn(new Column("audit_src_type", MasColumnDescDef.AUDIT_SRC_TYPE,
				false)).setDefValue(1);
		this.addColumn(new Column("remark", MasColumnDescDef.REMARK));
		
		// Because audit_code leads the key, a lookup by audit code alone can use this index in
		// databases that serve the leading columns of a composite index.
		Index primary_key_index = new Index("pk_mas_cont_au",
				IndexType.PRIMARY_KEY, new String[] { "audit_code", "org_code" });
		this.addIndex(primary_key_index);
		
		this.addIndex(new Index("ix_mas_cont_au_1",
				IndexType.NON_UNIQUE, new String[] { "cont_audit_type" }));
	}

}
