/*
 * Defines the bs_phase table, keyed by phase_code within org_code. Its rows carry a name,
 * phase_type, cal_res_type, an lbtype_code, a validity flag and a remark.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/** 
 * 工艺段表
 */
@DbMetaData
public class BsPhaseTable extends Table {

	public BsPhaseTable() {
		super("bs_phase", "工艺段表");
		setSystemCode("bs");
		addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("phase_code", BsColumnDescDef.PHASE_CODE, false));
		addColumn(new Column("phase_name", BsColumnDescDef.PHASE_NAME, false));
		addColumn(new Column("phase_type", BsColumnDescDef.PHASE_TYPE, false));
		addColumn(new Column("cal_res_type", BsColumnDescDef.CAL_RES_TYPE, false));
		addColumn(new Column("lbtype_code", BsColumnDescDef.LBTYPE_CODE));
		// is_valid has no setDefValue call here, unlike most of the tables in this package.
		addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false));
		// default_lbtype_code is the only column across these tables marked with setStore(false);
		// every other column keeps whatever setting Column gives it.
		addColumn(new Column("default_lbtype_code", BsColumnDescDef.DEFAULT_LBTYPE_CODE)).setStore(false);
		addColumn(new Column("remark", BsColumnDescDef.REMARK));

		// 主键
		addIndex(new Index("pk_bs_phase", IndexType.PRIMARY_KEY, new String[]{"phase_code", "org_code"}));
	}

}
