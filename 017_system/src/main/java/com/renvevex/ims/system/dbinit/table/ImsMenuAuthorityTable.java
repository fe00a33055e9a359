/*
 * Declares the ims_menu_authority table, whose primary key spans menu_code, authority_code and
 * service_url, so there is one row for each distinct triple.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/** 
 * 菜单权限表定义
 */

@DbMetaData
public class ImsMenuAuthorityTable extends Table {

	public ImsMenuAuthorityTable() {
		super("ims_menu_authority", "\u83dc\u5355\u6743\u9650\u8868");
		this.setSystemCode("system");
		this.addColumn(new Column("menu_code", CoreColumnDescDef.MENU_CODE, false));
		this.addColumn(new Column("authority_code", CoreColumnDescDef.AUTHORITY_CODE, false));
		this.addColumn(new Column("service_url", CoreColumnDescDef.SERVICE_URL, false));
		// is_preset here has no default and uses the two-argument form, unlike the is_preset
		// columns in ims_job, ims_locale and ims_message.
		this.addColumn(new Column("is_preset", CoreColumnDescDef.IS_PRESET));
		this.addColumn(new Column("remark", CoreColumnDescDef.REMARK));

		// The key order is menu_code, authority_code, service_url, and renaming any of these
		// column codes above requires the same change in this array.
		this.addIndex(new Index("pk_ims_menu_authority", IndexType.PRIMARY_KEY, new String[] { "menu_code", "authority_code", "service_url" }));
	}

}
