/*
 * Declares the ims_menu table with nineteen columns, a primary key on menu_code and non-unique
 * indexes on menu_name_key and system_code. Most flag columns get a "y" or "n" default through
 * setDefValue chained on addColumn. Columns marked setStore(false) sit next to the stored columns
 * they pair with by name.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/** 
 * 系统菜单表定义
 */

@DbMetaData
public class ImsMenuTable extends Table {

	public ImsMenuTable() {
		super("ims_menu", "\u7cfb\u7edf\u83dc\u5355\u8868");
		this.setSystemCode("system");
		this.addColumn(new Column("menu_code", CoreColumnDescDef.MENU_CODE, false));
		// menu_sort reuses the SEQ description constant, the same one ims_mes_atts_data uses for
		// its seq column.
		this.addColumn(new Column("menu_sort", CoreColumnDescDef.SEQ, false));
		this.addColumn(new Column("menu_name_key", CoreColumnDescDef.MESSAGE_KEY, false));
		// menu_name carries setStore(false) and so does parent_menu_name below, while
		// menu_name_key and parent_menu_code beside them do not.
		this.addColumn(new Column("menu_name", CoreColumnDescDef.MENU_NAME, false)).setStore(false);
		// menu_type defaults to "i".
		this.addColumn(new Column("menu_type", CoreColumnDescDef.MENU_TYPE, false)).setDefValue("i");
		this.addColumn(new Column("menu_url", CoreColumnDescDef.MENU_URL));
		this.addColumn(new Column("icon_code", CoreColumnDescDef.ICON_CODE));
		// Of the three client flags, only is_web defaults to "y"; is_pda and is_cs default to "n".
		this.addColumn(new Column("is_web", CoreColumnDescDef.IS_WEB, false)).setDefValue("y");
		this.addColumn(new Column("is_pda", CoreColumnDescDef.IS_PDA, false)).setDefValue("n");
		this.addColumn(new Column("is_cs", CoreColumnDescDef.IS_CS, false)).setDefValue("n");
		this.addColumn(new Column("support_org", CoreColumnDescDef.SUPPORT_ORG)).setDefValue("y");
		this.addColumn(new Column("system_code", CoreColumnDescDef.SYSTEM_CODE, false));
		// parent_menu_code is added with the two-argument form and has no index or key on it here.
		this.addColumn(new Column("parent_menu_code", CoreColumnDescDef.PARENT_MENU_CODE));
		this.addColumn(new Column("parent_menu_name", CoreColumnDescDef.PARENT_MENU_NAME)).setStore(false);
		this.addColumn(new Column("is_mcm", CoreColumnDescDef.IS_MCM)).setDefValue("n");
		this.addColumn(new Column("is_preset", CoreColumnDescDef.IS_PRESET)).setDefValue("n");
		this.addColumn(new Column("is_valid", CoreColumnDescDef.IS_VALID, false)).setDefValue("y");
		this.addColumn(new Column("is_auth", CoreColumnDescDef.IS_AUTH)).setDefValue("y");
		this.addColumn(new Column("remark", CoreColumnDescDef.REMARK));

		this.addIndex(new Index("pk_ims_menu", IndexType.PRIMARY_KEY, new String[] { "menu_code" }));
		this.addIndex(new Index("ix_ims_menu_name_key", IndexType.NON_UNIQUE, new String[] { "menu_name_key" }));
		this.addIndex(new Index("ix_ims_menu_system_code", IndexType.NON_UNIQUE, new String[] { "system_code" }));
	}

}
