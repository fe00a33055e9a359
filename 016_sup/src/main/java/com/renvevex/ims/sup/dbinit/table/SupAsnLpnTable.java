/*
 * Declares table sup_asn_lpn, whose rows are keyed by asn_code, seq and org_code and each record
 * one lpn and optionally a box_code. Two non-unique indexes support lookups by either of those
 * values.
 */
package com.renvevex.ims.sup.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.sup.util.SupColumnDescDef;

/**
 * 供应商发货LPN 表
 */
@DbMetaData
public class SupAsnLpnTable extends Table {

	public SupAsnLpnTable() {
		super("sup_asn_lpn", "供应商发货单LPN表");
		setSystemCode("sup");
		this.addColumn(new Column("org_code",SupColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("asn_code",SupColumnDescDef.ASN_CODE, false));
		this.addColumn(new Column("seq",SupColumnDescDef.SEQ, false));
		this.addColumn(new Column("lpn",SupColumnDescDef.LPN, false));
		// Unlike in sup_asn_box, box_code here is added without the false argument that the other
		// key and lpn columns in this constructor carry.
		this.addColumn(new Column("box_code",SupColumnDescDef.BOX_CODE));
		this.addColumn(new Column("remark",SupColumnDescDef.REMARK));

		
		this.addIndex(new Index("pk_sup_asn_lpn", IndexType.PRIMARY_KEY, "asn_code", "seq", "org_code"));
		this.addIndex(new Index("ix_sup_asn_lpn_1", IndexType.NON_UNIQUE, "lpn"));
		this.addIndex(new Index("ix_sup_asn_lpn_2", IndexType.NON_UNIQUE, "box_code"));

	}
	
}
