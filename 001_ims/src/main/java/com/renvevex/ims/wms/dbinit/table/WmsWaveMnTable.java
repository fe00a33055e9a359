/*
 * Declares wms_wave_mn, which links each wave_code to ref_code values and records a wave_ref_type
 * for each link. The constructor adds five columns, a composite primary key and one index.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

/**
 * 波次单据表
 *
 */
@DbMetaData
public class WmsWaveMnTable extends Table{

	public WmsWaveMnTable() {//ORG_CODE WAVE_CODE REF_CODE WAVE_REF_TYPE REMARK 
		super("wms_wave_mn","波次单据表");
		this.setSystemCode("wms");
		
		this.addColumn(new Column("org_code",WmsColumnDescDef.ORG_CODE,false));
		this.addColumn(new Column("wave_code",WmsColumnDescDef.WAVE_CODE,false));
		this.addColumn(new Column("ref_code",WmsColumnDescDef.REF_CODE,false));
		this.addColumn(new Column("wave_ref_type",WmsColumnDescDef.WAVE_REF_TYPE,false));
		this.addColumn(new Column("remark",WmsColumnDescDef.REMARK));
		
		// The key allows one row per combination of wave_code, ref_code and org_code, so the same
		// ref_code can appear under several waves.
		this.addIndex(new Index("pk_wms_wave_mn",IndexType.PRIMARY_KEY,new String[] {"wave_code","ref_code","org_code"}));
		// ref_code is second in the key, so this index is what lets a lookup by ref_code alone
		// avoid starting from wave_code.
		this.addIndex(new Index("ix_wms_wave_mn_1",IndexType.NON_UNIQUE,new String[] {"ref_code"}));
		
	}

}
