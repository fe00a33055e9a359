/*
 * Declares table sup_asn_mtrl_dt, the material lines keyed by asn_code, seq and org_code. Each
 * line names a material by mtrl_code and sup_mtrl_code and carries an m_qty. It may point to a
 * purchase order line through po_code and po_seq, both added without the false argument.
 */
package com.renvevex.ims.sup.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.sup.util.SupColumnDescDef;

/**
 * 供应商发货单明细表
 */
@DbMetaData
public class SupAsnMtrlDtTable extends Table{

	public SupAsnMtrlDtTable() {
		
		super("sup_asn_mtrl_dt", "供应商发货物料明细表");
		setSystemCode("sup");
		this.addColumn(new Column("org_code", SupColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("asn_code", SupColumnDescDef.ASN_CODE, false));
		this.addColumn(new Column("seq", SupColumnDescDef.SEQ, false));
		this.addColumn(new Column("po_code", SupColumnDescDef.PO_CODE));
		this.addColumn(new Column("po_seq", SupColumnDescDef.PO_SEQ));
		this.addColumn(new Column("mtrl_code", SupColumnDescDef.MTRL_CODE, false));
		this.addColumn(new Column("sup_mtrl_code", SupColumnDescDef.SUP_MTRL_CODE, false));
		this.addColumn(new Column("m_qty", SupColumnDescDef.M_QTY, false));
		// packing_qtys, total_packing_box and sup_lpn_qtys are the only columns in this table
		// flagged setStore(false); remark, added after them, is not.
		this.addColumn(new Column("packing_qtys", SupColumnDescDef.PACKING_QTYS)).setStore(false);
		this.addColumn(new Column("total_packing_box", SupColumnDescDef.TOTAL_PACKING_BOX)).setStore(false);
		this.addColumn(new Column("sup_lpn_qtys", SupColumnDescDef.SUP_LPN_QTYS)).setStore(false);
		this.addColumn(new Column("remark", SupColumnDescDef.REMARK));

		
		// Only the primary key is declared here; this constructor adds no separate index on
		// po_code or mtrl_code.
		this.addIndex(new Index("pk_sm_asn_mtrl_dt", IndexType.PRIMARY_KEY, "asn_code", "seq", "org_code"));
	}
	
}
