/*
 * Declares wms_wave_mtrl with six columns, a four-column primary key and two secondary indexes.
 * After the indexes are in place, it sets how the table is partitioned.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

/**
 * 波次物料表
 *
 */
@DbMetaData
public class WmsWaveMtrlTable extends Table{

	public WmsWaveMtrlTable() {//ORG_CODE WAVE_CODE MN_CODE SEQ MTRL_CODE REMARK 
		super("wms_wave_mtrl","波次物料表");
		this.setSystemCode("wms");
		
		this.addColumn(new Column("org_code",WmsColumnDescDef.ORG_CODE,false));
		this.addColumn(new Column("wave_code",WmsColumnDescDef.WAVE_CODE,false));
		this.addColumn(new Column("mn_code",WmsColumnDescDef.MN_CODE,false));
		this.addColumn(new Column("seq",WmsColumnDescDef.SEQ,false));
		this.addColumn(new Column("mtrl_code",WmsColumnDescDef.MTRL_CODE,false));
		this.addColumn(new Column("remark",WmsColumnDescDef.REMARK));
		
		// The key allows several seq rows for each wave_code and mn_code pair within an org_code.
		this.addIndex(new Index("pk_wms_wave_mtrl",IndexType.PRIMARY_KEY,new String[] {"wave_code","mn_code","seq","org_code"}));
		// mn_code and mtrl_code do not lead the key, so each gets its own non-unique index.
		this.addIndex(new Index("ix_wms_wave_mtrl_1",IndexType.NON_UNIQUE,new String[] {"mn_code"}));
		this.addIndex(new Index("ix_wms_wave_mtrl_2",IndexType.NON_UNIQUE,new String[] {"mtrl_code"}));
		//根据CREATED_DATE时间来分区
		this.setPartitionColumnCode("created_date");
		//按月分区
		this.setPartitionCycleType(PartitionCycleType.MONTH);
		this.setCycleValue(6);
	}

}
