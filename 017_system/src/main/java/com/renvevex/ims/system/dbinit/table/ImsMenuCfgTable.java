/*
 * Declares the ims_menu_cfg table, which stores one cfg_data value for each menu_code and
 * user_code pair through a composite primary key.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/** 
 * 界面配置表定义
 */

@DbMetaData
public class ImsMenuCfgTable extends Table {

	public ImsMenuCfgTable() {
		super("ims_menu_cfg", "\u754c\u9762\u914d\u7f6e\u8868");
		this.setSystemCode("system");
		this.addColumn(new Column("menu_code", CoreColumnDescDef.MENU_CODE, false));
		this.addColumn(new Column("user_code", CoreColumnDescDef.USER_CODE, false));
		// cfg_data is the only column apart from remark that is added with the two-argument form.
		this.addColumn(new Column("cfg_data", CoreColumnDescDef.CFG_DATA));
		this.addColumn(new Column("is_valid", CoreColumnDescDef.IS_VALID, false)).setDefValue("y");
		this.addColumn(new Column("remark", CoreColumnDescDef.REMARK));

		// The primary key rejects a second row for the same menu and user pair, so callers must
		// update the existing row rather than insert again.
		this.addIndex(new Index("pk_ims_menu_cfg", IndexType.PRIMARY_KEY, new String[] { "menu_code", "user_code" }));
	}

}
