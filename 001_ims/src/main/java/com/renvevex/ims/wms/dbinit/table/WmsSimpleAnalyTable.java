/*
 * Declares the schema of wms_simple_analy, marked @DbMetaData. The constructor adds eleven columns
 * in order, then one composite primary key.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

/**
* 物料库存简易分析单据表表字典
*/
@DbMetaData
public class WmsSimpleAnalyTable extends Table {
	public WmsSimpleAnalyTable() {
		super("wms_simple_analy", "物料库存简易分析单据表");
		// The system code is "bs", whereas the sibling table dictionaries here register under
		// "wms".
		this.setSystemCode("bs");
		this.addColumn(new Column("simple_analy_id", WmsColumnDescDef.SIMPLE_ANALY_ID, false));
		this.addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE,false));
		this.addColumn(new Column("doc_code", WmsColumnDescDef.DOC_CODE,false));
		this.addColumn(new Column("wave_ref_type", WmsColumnDescDef.WAVE_REF_TYPE,false));
		this.addColumn(new Column("phase_code", WmsColumnDescDef.PHASE_CODE));
		this.addColumn(new Column("wplan_code", WmsColumnDescDef.WPLAN_CODE));
		this.addColumn(new Column("prod_code", WmsColumnDescDef.PROD_CODE));
		// bom_side and skip_mtrl_spcl default to the integer 0, not BigDecimal.ZERO. addColumn
		// returns the added Column, which lets the default be chained onto the same call.
		this.addColumn(new Column("bom_side", WmsColumnDescDef.BOM_SIDE,false)).setDefValue(0);
		this.addColumn(new Column("skip_mtrl_spcl", WmsColumnDescDef.SKIP_MTRL_SPCL,false)).setDefValue(0);
		this.addColumn(new Column("pbdate", WmsColumnDescDef.PBDATE,false));
		this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
		// A row is unique per combination of simple_analy_id, org_code and doc_code. Each of the
		// three key columns is built with the trailing false flag.
		this.addIndex(new Index("pk_wms_simple_analy", IndexType.PRIMARY_KEY, new String[]{"simple_analy_id","org_code","doc_code"}));
	}
}
