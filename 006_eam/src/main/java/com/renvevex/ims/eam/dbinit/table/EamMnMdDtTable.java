/*
 * Declares eam_mn_md_dt, the model detail lines of the outbound approval form, with one row per
 * seq under a form code and organisation. Each line records a model code, three quantities that
 * default to BigDecimal.ZERO, and source and target store codes. It can also link to a purchase
 * order line through po_code and po_seq, which match the key columns of eam_po_dt.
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
public class EamMnMdDtTable extends Table {
	public EamMnMdDtTable(){
		super("eam_mn_md_dt", "出库审批单型号明细表");
		this.setSystemCode("eam");
		addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("eam_mn_code", EamColumnDescDef.EAM_MN_CODE, false));
		addColumn(new Column("seq", BsColumnDescDef.SEQ, false));
		addColumn(new Column("eam_model_code", EamColumnDescDef.EAM_MODEL_CODE, false));
		// audit_qty, audit_cmp_qty and audit_uncmp_qty all start at BigDecimal.ZERO, not the
		// integer 0 used for status codes in the header.
		addColumn(new Column("audit_qty", BsColumnDescDef.QTY, false)).setDefValue(BigDecimal.ZERO);
		addColumn(new Column("audit_cmp_qty", EamColumnDescDef.AUDIT_COM_QTY, false)).setDefValue(BigDecimal.ZERO);
	 	addColumn(new Column("audit_uncmp_qty", BsColumnDescDef.AUDIT_UNCMP_QTY, false)).setDefValue(BigDecimal.ZERO);
		addColumn(new Column("src_store_code", EamColumnDescDef.SRC_STORE_CODE));
		addColumn(new Column("to_store_code", EamColumnDescDef.TO_STORE_CODE));
		addColumn(new Column("po_code", EamColumnDescDef.PO_CODE));
		addColumn(new Column("po_seq", EamColumnDescDef.PO_SEQ));
		addColumn(new Column("remark", BsColumnDescDef.REMARK));
		// The key is eam_mn_code, seq and org_code; a separate non-unique index on eam_model_code
		// serves lookups by model.
		addIndex(new Index("pk_eam_mn_md_dt", IndexType.PRIMARY_KEY, new String[]{"eam_mn_code", "seq", "org_code"}));
	 	addIndex(new Index("ix_eam_mn_md_dt_1", IndexType.NON_UNIQUE, new String[]{"eam_model_code"}));
	}
}
