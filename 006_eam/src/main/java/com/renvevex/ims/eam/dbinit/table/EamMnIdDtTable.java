/*
 * Declares eam_mn_id_dt, the barcode detail rows of the outbound approval form, under the same
 * eam_mn_code and org_code as the header eam_mn_hd. One model line seq can hold several barcode
 * rows, numbered by sub_seq. Each row carries a ref_code, a quantity and a scan flag.
 */
package com.renvevex.ims.eam.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.eam.util.EamColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class EamMnIdDtTable extends Table{
	public EamMnIdDtTable(){
		super("eam_mn_id_dt", "出库审批单条码明细表");
		this.setSystemCode("eam");
		addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("eam_mn_code", EamColumnDescDef.EAM_MN_CODE, false));
		// seq ties the row to a model line and sub_seq numbers the rows within it; both are part
		// of the primary key below.
		addColumn(new Column("seq", BsColumnDescDef.SEQ, false));
	 	addColumn(new Column("sub_seq", BsColumnDescDef.SUB_SEQ, false));
	 	addColumn(new Column("ref_code", EamColumnDescDef.REF_CODE, false));
	 	addColumn(new Column("eam_model_code", EamColumnDescDef.EAM_MODEL_CODE, false));
		addColumn(new Column("qty", BsColumnDescDef.QTY, false));
		addColumn(new Column("src_store_code", EamColumnDescDef.SRC_STORE_CODE));
		addColumn(new Column("to_store_code", EamColumnDescDef.TO_STORE_CODE));
		addColumn(new Column("devid_rs", EamColumnDescDef.DEVID_RS, false)).setDefValue(1);
		addColumn(new Column("cmprp_date", EamColumnDescDef.CMPRP_DATE));
		addColumn(new Column("cmpadj_date", EamColumnDescDef.CMPADJ_DATE));
		// is_scan defaults to "n", while scan_date has no default.
		addColumn(new Column("is_scan", EamColumnDescDef.IS_SCAN, false)).setDefValue("n");
		addColumn(new Column("scan_date", EamColumnDescDef.SCAN_DATE));
		addColumn(new Column("remark", BsColumnDescDef.REMARK));
		// Because the key has four parts, a pair such as seq 1 and sub_seq 3 is unique only within
		// one form and organisation. ref_code gets its own index for lookups by code.
		addIndex(new Index("pk_eam_mn_id_dt", IndexType.PRIMARY_KEY, new String[]{"eam_mn_code", "seq", "sub_seq", "org_code"}));
	 	addIndex(new Index("ix_eam_mn_id_dt_1", IndexType.NON_UNIQUE, new String[]{"ref_code"}));
	}
}
