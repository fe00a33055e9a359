/*
 * Declares wms_wave_lpn with five columns, system code wms, a three-column primary key and one
 * secondary index.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

/**
 * 波次待拣选LPN表
 *
 */
@DbMetaData
public class WmsWaveLpnTable extends Table{

	public WmsWaveLpnTable() {//ORG_CODE WAVE_CODE LPN_ID LPN MTRL_CODE 
		super("wms_wave_lpn","波次待拣选LPN表");
		this.setSystemCode("wms");
		
		this.addColumn(new Column("org_code",WmsColumnDescDef.ORG_CODE,false));
		this.addColumn(new Column("wave_code",WmsColumnDescDef.WAVE_CODE,false));
		this.addColumn(new Column("lpn_id",WmsColumnDescDef.LPN_ID,false));
		// lpn is the only column here added without false as the third argument, and it is lpn_id,
		// not lpn, that is part of the key.
		this.addColumn(new Column("lpn",WmsColumnDescDef.LPN));
		this.addColumn(new Column("mtrl_code",WmsColumnDescDef.MTRL_CODE,false));
		
		// wave_code leads the key, so the rows of one wave sit together in key order, while the
		// separate mtrl_code index serves lookups by mtrl_code across waves.
		this.addIndex(new Index("pk_wms_wave_lpn",IndexType.PRIMARY_KEY,new String[] {"wave_code","lpn_id","org_code"}));
		this.addIndex(new Index("ix_wms_wave_lpn_1",IndexType.NON_UNIQUE,new String[] {"mtrl_code"}));
		
	}

}
