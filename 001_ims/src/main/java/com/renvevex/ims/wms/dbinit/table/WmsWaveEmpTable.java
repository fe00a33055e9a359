/*
 * Declares wms_wave_emp, a detail table keyed by its own wms_wave_emp_id rather than by code
 * columns. The constructor sets system code wms, adds nine columns and builds three indexes.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

/**
 * 波次拣货人员明细表
 *
 */
@DbMetaData
public class WmsWaveEmpTable extends Table{

	public WmsWaveEmpTable() {//WMS_WAVE_EMP_ID ORG_CODE WAVE_CODE PTASK_BY STORE_CODE STORESUB_CODE CUST_CODE MTYPE_CODE REMARK 
		super("wms_wave_emp","波次拣货人员明细表");
		this.setSystemCode("wms");
		
		this.addColumn(new Column("wms_wave_emp_id",WmsColumnDescDef.WMS_WAVE_EMP_ID,false));
		this.addColumn(new Column("org_code",WmsColumnDescDef.ORG_CODE,false));
		this.addColumn(new Column("wave_code",WmsColumnDescDef.WAVE_CODE,false));
		this.addColumn(new Column("ptask_by",WmsColumnDescDef.PTASK_BY,false));
		this.addColumn(new Column("store_code",WmsColumnDescDef.STORE_CODE));
		this.addColumn(new Column("storesub_code",WmsColumnDescDef.STORESUB_CODE));
		this.addColumn(new Column("cust_code",WmsColumnDescDef.CUST_CODE));
		this.addColumn(new Column("mtype_code",WmsColumnDescDef.MTYPE_CODE));
		this.addColumn(new Column("remark",WmsColumnDescDef.REMARK));
		
		// org_code is outside the key here, so uniqueness rests on wms_wave_emp_id alone, and two
		// rows may hold the same wave_code and ptask_by.
		this.addIndex(new Index("pk_wms_wave_emp",IndexType.PRIMARY_KEY,new String[] {"wms_wave_emp_id"}));
		// wave_code and ptask_by each get a non-unique index, so the rows for one wave_code or for
		// one ptask_by value can be found without the key.
		this.addIndex(new Index("ix_wms_wave_emp_1",IndexType.NON_UNIQUE,new String[] {"wave_code"}));
		this.addIndex(new Index("ix_wms_wave_emp_2",IndexType.NON_UNIQUE,new String[] {"ptask_by"}));
		
	}

}
