/*
 * Declares header table sup_po_hd, with one row per po_code and org_code pair, tying each order to
 * a sup_code and a date. po_src_type, sup_po_stat and po_de_stat default to 0, is_revoke defaults
 * to n, and sup_user is flagged setStore(false). A non-unique index supports lookups by sup_code.
 */
package com.renvevex.ims.sup.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.sup.util.SupColumnDescDef;

/**
 * 采购订单主表
 */
@DbMetaData
public class SupPoHdTable extends Table {

	public SupPoHdTable() {
		super("sup_po_hd", "采购订单主表");
		setSystemCode("sup");
		this.addColumn(new Column("org_code", SupColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("po_code", SupColumnDescDef.PO_CODE, false));
		this.addColumn(new Column("po_date", SupColumnDescDef.PO_DATE, false));
		this.addColumn(new Column("po_src_type", SupColumnDescDef.PO_SRC_TYPE, false)).setDefValue(0);
		this.addColumn(new Column("sup_code", SupColumnDescDef.SUP_CODE, false));
		this.addColumn(new Column("sup_po_stat", SupColumnDescDef.SUP_PO_STAT, false)).setDefValue(0);
		// Apart from remark and sup_user, po_re_msg is the only column in this table added without
		// the false argument.
		this.addColumn(new Column("po_re_msg", SupColumnDescDef.PO_RE_MSG));
		this.addColumn(new Column("po_de_stat", SupColumnDescDef.PO_DE_STAT, false)).setDefValue(0);
		this.addColumn(new Column("is_revoke", SupColumnDescDef.IS_REVOKE, false)).setDefValue("n");
		this.addColumn(new Column("remark", SupColumnDescDef.REMARK));
		
		this.addColumn(new Column("sup_user", SupColumnDescDef.SUP_USER)).setStore(false);
		
		// As in sup_asn_hd, po_code precedes org_code in the key. sup_asn_mtrl_dt carries matching
		// po_code and po_seq columns, though no foreign key is declared between the two tables.
		this.addIndex(new Index("pk_sup_po_hd", IndexType.PRIMARY_KEY, "po_code", "org_code"));
		this.addIndex(new Index("ix_sup_po_hd_1", IndexType.NON_UNIQUE, "sup_code"));

	}
	
}
