/*
 * Declares the ims_menu_context table, which links a menu_code to a ct_menu_code and uses that
 * pair as the primary key.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/** 
 * 关联菜单表定义
 */

@DbMetaData
public class ImsMenuContextTable extends Table {

	public ImsMenuContextTable() {
		super("ims_menu_context", "\u5173\u8054\u83dc\u5355\u8868");
		this.setSystemCode("system");
		this.addColumn(new Column("menu_code", CoreColumnDescDef.MENU_CODE, false));
		// ct_menu_code uses its own description constant, CT_MENU_CODE, rather than MENU_CODE,
		// although it sits beside menu_code in the key.
		this.addColumn(new Column("ct_menu_code", CoreColumnDescDef.CT_MENU_CODE, false));
		// is_preset defaults to "n" and is_valid to "y", the same defaults these flags get in
		// ims_menu and ims_message.
		this.addColumn(new Column("is_preset", CoreColumnDescDef.IS_PRESET)).setDefValue("n");
		this.addColumn(new Column("is_valid", CoreColumnDescDef.IS_VALID, false)).setDefValue("y");
		this.addColumn(new Column("remark", CoreColumnDescDef.REMARK));

		// The pairs (A, B) and (B, A) are distinct keys, so a row stored in one direction does not
		// create the reverse row.
		this.addIndex(new Index("pk_ims_menu_context", IndexType.PRIMARY_KEY, new String[] { "menu_code", "ct_menu_code" }));
	}

}
