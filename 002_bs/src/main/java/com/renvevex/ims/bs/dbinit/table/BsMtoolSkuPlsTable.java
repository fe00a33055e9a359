/*
 * Declares bs_mtool_sku_pls, which maps each cavity of a tool to an SKU type code and value. The
 * constructor registers the columns and a three-column key made from tool, cavity and org_code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsMtoolSkuPlsTable extends Table {
	
	public BsMtoolSkuPlsTable(){
		super("bs_mtool_sku_pls","工装模穴SKU表");
		
		setSystemCode("bs");
		
		addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("mtool_code", BsColumnDescDef.MTOOL_CODE, false));
		addColumn(new Column("cavity_code",BsColumnDescDef.CAVITY_CODE, false));
		addColumn(new Column("sku_type_code", BsColumnDescDef.SKU_TYPE_CODE, false));
		// Both sku_type_code and sku_type_value pass false, so a cavity row records a type and its
		// value together.
		addColumn(new Column("sku_type_value",BsColumnDescDef.SKU_TYPE_VALUE, false));
		addColumn(new Column("remark",BsColumnDescDef.REMARK));
		// Because cavity_code is in the key, one mtool_code can have many rows, one per cavity,
		// but only one row for each cavity in each org_code.
		addIndex(new Index("pk_bs_mtool_sku_pls",IndexType.PRIMARY_KEY,
				  new String[]{"mtool_code","cavity_code","org_code"}));
		
	}

}
