/*
 * Defines ims_auth_data, keyed by auth_code, holding an authorisation date, its data, a type, a
 * validity flag and a remark.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/**
 * 授权表。
 */
@DbMetaData
public class ImsAuthDataTable extends Table {

	/**
	 * 构造函数。
	 */
	public ImsAuthDataTable() {
		super("ims_auth_data", "授权表");
		this.setSystemCode("system");

		this.addColumn(new Column("auth_code", CoreColumnDescDef.AUTH_CODE, false));
		this.addColumn(new Column("auth_date", CoreColumnDescDef.AUTH_DATE, false));
		// auth_data and remark are the only columns built without the false flag.
		this.addColumn(new Column("auth_data", CoreColumnDescDef.AUTH_DATA));
		// auth_type is flagged with setStore(false), and it is the only column in this table
		// treated that way.
		this.addColumn(new Column("auth_type", CoreColumnDescDef.AUTH_TYPE)).setStore(false);
		// Rows inserted without is_valid get y.
		this.addColumn(new Column("is_valid", CoreColumnDescDef.IS_VALID, false)).setDefValue("y");
		this.addColumn(new Column("remark", CoreColumnDescDef.REMARK));
		// index
		this.addIndex(new Index("pk_ims_auth_data", IndexType.PRIMARY_KEY, new String[] { "auth_code" }));
	}
}
