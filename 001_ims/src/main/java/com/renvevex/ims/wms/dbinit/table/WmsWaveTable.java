/*
 * Declares wms_wave, keyed by wave_code plus org_code; wms_wave_emp, wms_wave_lpn, wms_wave_mn and
 * wms_wave_mtrl also carry wave_code. The constructor adds sixteen columns, giving the three stat
 * columns a default of 0 and similar_rate a default of BigDecimal.ZERO. It then adds the key and
 * one secondary index.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

import java.math.BigDecimal;

/**
 * 波次主表
 *
 */
@DbMetaData
public class WmsWaveTable extends Table{

	public WmsWaveTable() {//ORG_CODE WAVE_CODE WAVE_STAT SIMILAR_RATE PICK_STAT PICK_BOF_BY PICK_BOF_DATE PICK_CMP_BY PICK_CMP_DATE OUT_PICK_STAT OUT_PICK_BOF_BY OUT_PICK_BOF_DATE OUT_PICK_CMP_BY OUT_PICK_CMP_DATE PICK_CLASS REMARK 
		super("wms_wave","波次主表");
		this.setSystemCode("wms");
		
		this.addColumn(new Column("org_code",WmsColumnDescDef.ORG_CODE,false));
		this.addColumn(new Column("wave_code",WmsColumnDescDef.WAVE_CODE,false));
		this.addColumn(new Column("wave_stat",WmsColumnDescDef.WAVE_STAT,false)).setDefValue(0);
		this.addColumn(new Column("similar_rate",WmsColumnDescDef.SIMILAR_RATE,false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("pick_stat",WmsColumnDescDef.PICK_STAT,false)).setDefValue(0);
		// For both pick and out_pick, the by and date columns come in matching begin and complete
		// pairs, with no default, unlike their stat columns.
		this.addColumn(new Column("pick_bof_by",WmsColumnDescDef.PICK_BOF_BY));
		this.addColumn(new Column("pick_bof_date",WmsColumnDescDef.PICK_BOF_DATE));
		this.addColumn(new Column("pick_cmp_by",WmsColumnDescDef.PICK_CMP_BY));
		this.addColumn(new Column("pick_cmp_date",WmsColumnDescDef.PICK_CMP_DATE));
		this.addColumn(new Column("out_pick_stat",WmsColumnDescDef.OUT_PICK_STAT,false)).setDefValue(0);
		this.addColumn(new Column("out_pick_bof_by",WmsColumnDescDef.OUT_PICK_BOF_BY));
		this.addColumn(new Column("out_pick_bof_date",WmsColumnDescDef.OUT_PICK_BOF_DATE));
		this.addColumn(new Column("out_pick_cmp_by",WmsColumnDescDef.OUT_PICK_CMP_BY));
		this.addColumn(new Column("out_pick_cmp_date",WmsColumnDescDef.OUT_PICK_CMP_DATE));
		// Apart from the two key columns, pick_class is the only column here with false as the
		// third argument and no default value.
		this.addColumn(new Column("pick_class",WmsColumnDescDef.PICK_CLASS,false));
		this.addColumn(new Column("remark",WmsColumnDescDef.REMARK));
		
		this.addIndex(new Index("pk_wms_wave",IndexType.PRIMARY_KEY,new String[] {"wave_code","org_code"}));
		// The secondary index covers updated_date rather than any wave column added above, which
		// serves queries filtered or ordered by update time.
		this.addIndex(new Index("ix_wms_wave_fixed",IndexType.NON_UNIQUE,new String[] {"updated_date"}));
		
	}

}
