/*
 * Defines mas_cont_md, the container model table keyed on cont_md_code then org_code. The detail,
 * LPN, total, stock and container tables all carry this code in their cont_md_code column. Its
 * constructor adds thirteen columns, including default store and storage location codes, a price
 * with currency_code, and an is_valid flag. No secondary index is registered.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

import java.math.BigDecimal;

/**
 * 盛具型号表
 */
@DbMetaData
public class MasContMdTable extends Table{
	
	public MasContMdTable() {
		super("mas_cont_md", "盛具型号表");
		this.setSystemCode("mas");

		this.addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("cont_md_code", BsColumnDescDef.CONT_MD_CODE, false));
		this.addColumn(new Column("cont_md_name", MasColumnDescDef.CONT_MD_NAME, false));
		this.addColumn(new Column("cont_mtype_code", MasColumnDescDef.CONT_MTYPE_CODE));
		// cont_md_type and cont_mg_type both default to the integer 1, set on the value addColumn
		// returns.
		this.addColumn(new Column("cont_md_type", MasColumnDescDef.CONT_MD_TYPE, false)).setDefValue(1);
		this.addColumn(new Column("cont_mg_type", MasColumnDescDef.CONT_MG_TYPE, false)).setDefValue(1);
		this.addColumn(new Column("munit", MasColumnDescDef.MUNIT));
		this.addColumn(new Column("currency_code", MasColumnDescDef.CURRENCY_CODE));
		// price defaults to BigDecimal.ZERO, while currency_code above it has no default.
		this.addColumn(new Column("price", MasColumnDescDef.PRICE, false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("def_store_code", MasColumnDescDef.DEF_STORE_CODE));
		this.addColumn(new Column("def_storeloc_code", MasColumnDescDef.DEF_STORELOC_CODE));
		// is_valid defaults to the string "y", the same default MasContTable gives its own
		// is_valid column.
		this.addColumn(new Column("is_valid", MasColumnDescDef.IS_VALID, false)).setDefValue("y");
		this.addColumn(new Column("remark", MasColumnDescDef.REMARK));
		
		// Only the primary key is registered here. Since cont_md_code leads it, a query by model
		// code alone can still use it.
		Index primary_key_index = new Index("pk_mas_cont_md", IndexType.PRIMARY_KEY,
				new String[] { "cont_md_code", "org_code" });
		this.addIndex(primary_key_index);
		
	}
}
