/*
 * Declares the ims_locale table with seven columns keyed by locale_code; is_preset defaults to "n"
 * and is_valid to "y". It sets no secondary index and no partitioning.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/** 
 * 语言表定义
 */

@DbMetaData
public class ImsLocaleTable extends Table {

	public ImsLocaleTable() {
		super("ims_locale", "\u8bed\u8a00\u8868");
		this.setSystemCode("system");
		// locale_code is the single primary-key column here, and ims_message also carries
		// locale_code as part of its own composite key.
		this.addColumn(new Column("locale_code", CoreColumnDescDef.LOCALE_CODE, false));
		this.addColumn(new Column("locale_name", CoreColumnDescDef.LOCALE_NAME, false));
		// date_format and time_format use the two-argument Column form, unlike the code and name
		// columns.
		this.addColumn(new Column("date_format", CoreColumnDescDef.DATE_FORMAT));
		this.addColumn(new Column("time_format", CoreColumnDescDef.TIME_FORMAT));
		this.addColumn(new Column("is_preset", CoreColumnDescDef.IS_PRESET, false)).setDefValue("n");
		this.addColumn(new Column("is_valid", CoreColumnDescDef.IS_VALID, false)).setDefValue("y");
		this.addColumn(new Column("remark", CoreColumnDescDef.REMARK));

		this.addIndex(new Index("pk_ims_locale", IndexType.PRIMARY_KEY, new String[] { "locale_code" }));
	}

}
