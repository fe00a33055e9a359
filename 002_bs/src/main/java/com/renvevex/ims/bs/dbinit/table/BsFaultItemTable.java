/*
 * Declares the bs_fault_item table for system code "bs", keyed by fault_item_code with org_code
 * and indexed on fault_type_code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsFaultItemTable extends Table {

	public BsFaultItemTable() {

		super("bs_fault_item", "故障项目表");

		setSystemCode("bs");

		addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("fault_item_code", BsColumnDescDef.FAULT_ITEM_CODE, false));
        addColumn(new Column("fault_item_desc", BsColumnDescDef.FAULT_ITEM_DESC, false));
        // fault_type_code passes false and receives no default value.
        addColumn(new Column("fault_type_code", BsColumnDescDef.FAULT_TYPE_CODE, false));
        addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
        addColumn(new Column("remark", BsColumnDescDef.REMARK));


		addIndex(new Index("pk_bs_fault_item", IndexType.PRIMARY_KEY, new String[]{"fault_item_code", "org_code"}));
		// The non-unique index lets many items share one fault_type_code.
		addIndex(new Index("ix_bs_fault_item_1", IndexType.NON_UNIQUE, new String[]{"fault_type_code"}));
	}

}
