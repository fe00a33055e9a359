/*
 * Declares the qc_sl_dl_lpn table for the qc system, with one row per sldl_code, lpn_id and
 * org_code. sldl_code is also the leading key column of qc_sl_dl. Each row also holds material,
 * lot, SKU, store and location codes and the required oexp_date and nexp_date columns.
 */
package com.renvevex.ims.qc.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.qc.util.QcColumnDescDef;

/**
 * @desc ：延长保质期LPN明细表 
 */
@DbMetaData
public class QcSlDlLpnTable extends Table {

	public QcSlDlLpnTable() {
		super("qc_sl_dl_lpn", "延长保质期LPN明细表");
		setSystemCode("qc");
		addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));
		addColumn(new Column("sldl_code", QcColumnDescDef.SLDL_CODE, false));
		addColumn(new Column("lpn_id", QcColumnDescDef.LPN_ID, false));
		// lpn, lpn_qty, lotno and sku_code pass true as the third argument, whereas lpn_id,
		// mtrl_code and both date columns pass false.
		addColumn(new Column("lpn", QcColumnDescDef.LPN, true));
		addColumn(new Column("lpn_qty", QcColumnDescDef.LPN_QTY, true));
		addColumn(new Column("mtrl_code", QcColumnDescDef.MTRL_CODE, false));
		addColumn(new Column("lotno", QcColumnDescDef.LOTNO, true));
		addColumn(new Column("sku_code", QcColumnDescDef.SKU_CODE, true));
		addColumn(new Column("oexp_date", QcColumnDescDef.OEXP_DATE, false));
		addColumn(new Column("nexp_date", QcColumnDescDef.NEXP_DATE, false));
		addColumn(new Column("store_code", QcColumnDescDef.STORE_CODE, false));
		addColumn(new Column("storeloc_code", QcColumnDescDef.STORELOC_CODE));
		addColumn(new Column("scanlb_code", QcColumnDescDef.SCANLB_CODE));
		addColumn(new Column("remark", QcColumnDescDef.REMARK));
		addIndex(new Index("pk_qc_sl_dl_lpn", IndexType.PRIMARY_KEY, new String[]{"sldl_code","lpn_id","org_code"}));
		// This index repeats the first two key columns without org_code; ix_qc_sl_dl_lpn_2 serves
		// searches by lpn, which is not part of the key.
		addIndex(new Index("ix_qc_sl_dl_lpn_1", IndexType.NON_UNIQUE, new String[]{"sldl_code","lpn_id"}));
		addIndex(new Index("ix_qc_sl_dl_lpn_2", IndexType.NON_UNIQUE, new String[]{"lpn"}));
	}
}
