/*
 * Declares the bs_bom header table, one row per bom_id, which the material and point detail tables
 * reference through their own bom_id columns.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * BOM主表
 */
@DbMetaData
public class BsBomTable extends Table {

	/**
	 * setDefValue gives is_def "n" and is_valid "y", so a row inserted without either is valid but
	 * not the default BOM.
	 */
	public BsBomTable() {
		// 1.表名,2.功能描述
		super("bs_bom", "BOM主表");
		// 3.子系统编码
		this.setSystemCode("bs");
		// 4.定义字段
		// BOMID	
		this.addColumn(new Column("bom_id",BsColumnDescDef.BOM_ID,false));
		// 组织	
		this.addColumn(new Column("org_code",BsColumnDescDef.ORG_CODE,false));
		// 产品代码	
		this.addColumn(new Column("prod_code",BsColumnDescDef.PROD_CODE,false));
		// BOM版本	
		this.addColumn(new Column("bom_ver",BsColumnDescDef.BOM_VER));
		// 是否默认	
		this.addColumn(new Column("is_def",BsColumnDescDef.IS_DEF,false)).setDefValue("n");
		// 是否有效	
		this.addColumn(new Column("is_valid",BsColumnDescDef.IS_VALID,false)).setDefValue("y");
		// 备注	
		this.addColumn(new Column("remark",BsColumnDescDef.REMARK));
		// 5.定义索引
		this.addIndex(new Index("pk_bs_bom",IndexType.PRIMARY_KEY,new String[]{"bom_id"}));
		// Apart from the bom_id key, product, version and organisation must be unique together.
		// For example, product P with version V1 may appear only once per org_code.
		this.addIndex(new Index("uk_bs_bom",IndexType.UNIQUE,new String[]{"prod_code","bom_ver","org_code"}));
		// This index is on updated_date and uses the suffix "fixed" rather than a number like the
		// other secondary indexes.
		this.addIndex(new Index("ix_bs_bom_fixed",IndexType.NON_UNIQUE,new String[]{"updated_date"}));
	}

}
