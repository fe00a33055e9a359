/*
 * Declares the ims_message table, which holds one msg_value for each msg_key and locale_code pair
 * and has a non-unique index on msg_type. Four flag-like columns get defaults: msg_type "v",
 * is_preset "n", is_modified "y" and is_valid "y".
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/** 
 * 国际化翻译表定义
 */

@DbMetaData
public class ImsMessageTable extends Table {

	public ImsMessageTable() {
		super("ims_message", "\u56fd\u9645\u5316\u7ffb\u8bd1\u8868");
		this.setSystemCode("system");
		this.addColumn(new Column("msg_key", CoreColumnDescDef.MSG_KEY, false));
		this.addColumn(new Column("locale_code", CoreColumnDescDef.LOCALE_CODE, false));
		// msg_value is the only column apart from remark that is added with the two-argument form.
		this.addColumn(new Column("msg_value", CoreColumnDescDef.MSG_VALUE));
		this.addColumn(new Column("msg_type", CoreColumnDescDef.MSG_TYPE, false)).setDefValue("v");
		this.addColumn(new Column("is_preset", CoreColumnDescDef.IS_PRESET, false)).setDefValue("n");
		this.addColumn(new Column("is_modified", CoreColumnDescDef.IS_MODIFIED, false)).setDefValue("y");
		this.addColumn(new Column("is_valid", CoreColumnDescDef.IS_VALID, false)).setDefValue("y");
		this.addColumn(new Column("remark", CoreColumnDescDef.REMARK));

		// A key is complete only with a locale, so the same msg_key appears once per locale_code,
		// for example once for each of two locales.
		this.addIndex(new Index("pk_ims_message", IndexType.PRIMARY_KEY, new String[] { "msg_key", "locale_code" }));
		// msg_type is indexed on its own, separate from the composite primary key.
		this.addIndex(new Index("ix_ims_messsage_msg_type", IndexType.NON_UNIQUE, new String[] { "msg_type" }));
	}

}
