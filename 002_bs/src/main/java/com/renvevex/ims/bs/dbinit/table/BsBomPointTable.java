/*
 * Declares the bs_bom_point table of placement points per BOM, keyed the same way as the material
 * lines: bom_id plus seq.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * BOM点位明细表
 */
@DbMetaData
public class BsBomPointTable extends Table {

	/**
	 * Every column except remark is built with false as the third Column argument. main_code is
	 * the column shared with bs_bom_mtrl, where it is also indexed.
	 */
	public BsBomPointTable() {
		// 1.表名,2.功能描述
		super("bs_bom_point", "BOM点位明细表");
		// 3.子系统编码
		this.setSystemCode("bs");
		// 4.定义字段
		// BOMID	
		this.addColumn(new Column("bom_id",BsColumnDescDef.BOM_ID,false));
		// 序号	
		this.addColumn(new Column("seq",BsColumnDescDef.SEQ,false));
		// 主机	
		this.addColumn(new Column("main_code",BsColumnDescDef.MAIN_CODE,false));
		// 点位	
		this.addColumn(new Column("point_loc",BsColumnDescDef.POINT_LOC,false));
		// 备注
		this.addColumn(new Column("remark",BsColumnDescDef.REMARK));
		// 5.定义索引
		this.addIndex(new Index("pk_bs_bom_point",IndexType.PRIMARY_KEY,new String[]{"bom_id","seq"}));
		// Non-unique, so any number of point rows may share a main code.
		this.addIndex(new Index("ix_bs_bom_point_1",IndexType.NON_UNIQUE,new String[]{"main_code"}));
	}

}
