/*
 * Declares the schema of table sup_asn_box, whose rows are keyed by asn_code, seq and org_code and
 * each carry one box_code. The constructor names the table, tags it with system code sup, and adds
 * five columns described by SupColumnDescDef before adding a primary key and one lookup index.
 */
package com.renvevex.ims.sup.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.sup.util.SupColumnDescDef;

/**
 * 供应商发货单箱号表
 */
@DbMetaData
public class SupAsnBoxTable extends Table{

	public SupAsnBoxTable() {
		super("sup_asn_box", "供应商发货单箱号表");
		setSystemCode("sup");
		this.addColumn(new Column("org_code", SupColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("asn_code", SupColumnDescDef.ASN_CODE, false));
		this.addColumn(new Column("seq", SupColumnDescDef.SEQ, false));
		this.addColumn(new Column("box_code", SupColumnDescDef.BOX_CODE, false));
		this.addColumn(new Column("remark", SupColumnDescDef.REMARK));
		
		
		// The key lists asn_code first, then seq, then org_code, so one asn_code can hold many seq
		// rows. box_code is not part of the key and gets only the non-unique index below, so the
		// same box_code may appear on several rows.
		this.addIndex(new Index("pk_sup_asn_box", IndexType.PRIMARY_KEY, "asn_code", "seq", "org_code"));
		this.addIndex(new Index("ix_sup_asn_box_1", IndexType.NON_UNIQUE, "box_code"));

	}
	
}
