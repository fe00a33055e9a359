/*
 * Describes qc_mrb_lpn_mas, a small table holding one scrap_type per MRB line. It uses the same
 * mrb_code, seq, org_code key as qc_mrb_lpn.
 */
package com.renvevex.ims.qc.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.qc.util.QcColumnDescDef;

@DbMetaData
public class QcMrbLpnMasTable extends Table {
	
	public QcMrbLpnMasTable() {
		super("qc_mrb_lpn_mas", "机加MRB单LPN明细表");
		setSystemCode("qc");
		addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));// 公司;
		addColumn(new Column("mrb_code", QcColumnDescDef.MRB_CODE, false));// MRB单号; 
		addColumn(new Column("seq", QcColumnDescDef.SEQ, false));// 项次;
		addColumn(new Column("scrap_type", QcColumnDescDef.SCRAP_TYPE));// 报废方式;
		
		addIndex(new Index("pk_qc_mrb_lpn_mas", IndexType.PRIMARY_KEY, "mrb_code", "seq", "org_code"));
		// ix_qc_mrb_lpn_mas_1 indexes seq alone. seq is the middle column of the primary key, so
		// the key's own column order cannot serve lookups by seq only.
		addIndex(new Index("ix_qc_mrb_lpn_mas_1", IndexType.NON_UNIQUE, "seq"));
	}
	
}
