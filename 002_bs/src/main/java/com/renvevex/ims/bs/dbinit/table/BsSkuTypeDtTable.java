/*
 * Declares bs_sku_type_dt, the list of allowed values for each SKU type code per org, registered
 * under system code "bs".
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
* 类型名称	: SKU类型选项表
* 表 名	: bs_sku_type_dt
*/
@DbMetaData
public class BsSkuTypeDtTable extends Table{
	
	public BsSkuTypeDtTable() {
		super("bs_sku_type_dt","SKU类型选项表");
		this.setSystemCode("bs");
		this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE,false));
		this.addColumn(new Column("sku_type_code", BsColumnDescDef.SKU_TYPE_CODE,false));
		this.addColumn(new Column("sku_type_value", BsColumnDescDef.SKU_TYPE_VALUE,false));
		// is_valid is required and defaults to "y", the same default bs_shift uses.
		this.addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID,false)).setDefValue("y");
		this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

		// The key is sku_type_code, sku_type_value and org_code, so a type holds any number of
		// distinct values but repeating one value under the same type and org collides.
		this.addIndex(new Index("pk_bs_sku_type_dt",IndexType.PRIMARY_KEY,new String[]{"sku_type_code","sku_type_value","org_code"}));
	}
}
