/*
 * Declares eam_po_dt, the purchase order detail lines, with one row per seq under a po_code and
 * organisation that match the header eam_po_hd. Each line holds a model code, ordered quantity,
 * currency, unit price and amount. It also holds planned and actual inbound quantities and an
 * inbound status ru_stat, which the header carries as well.
 */
package com.renvevex.ims.eam.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.eam.util.EamColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

@DbMetaData
public class EamPoDtTable extends Table {
	public EamPoDtTable() {
		super("eam_po_dt", "采购单明细表");
		this.setSystemCode("eam");
		addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("po_code", BsColumnDescDef.PO_CODE, false));
		// seq here takes its description from EamColumnDescDef.SEQ, while the approval detail
		// tables use BsColumnDescDef.SEQ.
		addColumn(new Column("seq", EamColumnDescDef.SEQ, false));
		addColumn(new Column("eam_model_code", EamColumnDescDef.EAM_MODEL_CODE, false));
		addColumn(new Column("po_qty", EamColumnDescDef.PO_QTY, false)).setDefValue(BigDecimal.ZERO);
		addColumn(new Column("currency_code", BsColumnDescDef.CURRENCY_CODE));
		// price and prices both default to BigDecimal.ZERO, but only prices is built with the
		// false argument.
		addColumn(new Column("price", BsColumnDescDef.PRICE)).setDefValue(BigDecimal.ZERO);
		addColumn(new Column("prices", EamColumnDescDef.PRICES, false)).setDefValue(BigDecimal.ZERO);
		addColumn(new Column("req_date", EamColumnDescDef.REQ_DATE));
		addColumn(new Column("purpose", EamColumnDescDef.PURPOSE));
		// eam_planin_qty and eam_factin_qty start at BigDecimal.ZERO, and ru_stat starts at 0.
		addColumn(new Column("eam_planin_qty", EamColumnDescDef.EAM_PLANIN_QTY, false)).setDefValue(BigDecimal.ZERO);
		addColumn(new Column("eam_factin_qty", EamColumnDescDef.EAM_FACTIN_QTY, false)).setDefValue(BigDecimal.ZERO);
		addColumn(new Column("ru_stat", EamColumnDescDef.RU_STAT, false)).setDefValue(0);
		addColumn(new Column("remark", BsColumnDescDef.REMARK));
		// The key po_code, seq, org_code is the line that eam_mn_md_dt points at through its
		// po_code and po_seq columns.
		addIndex(new Index("pk_eam_po_dt", IndexType.PRIMARY_KEY, new String[] { "po_code", "seq", "org_code" }));
		addIndex(new Index("ix_eam_po_dt_1", IndexType.NON_UNIQUE, new String[] { "eam_model_code" }));
	}
}
