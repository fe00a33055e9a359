/*
 * Defines ims_authority, keyed by authority_code. Each row carries a message key for its name, a
 * seq number, an organisation-support flag defaulting to y, a validity flag and a remark.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/**
 * 标准权限表。
 */
@DbMetaData
public class ImsAuthorityTable extends Table {

	/**
	 * 构造函数。
	 */
	public ImsAuthorityTable() {
		super("ims_authority", "标准权限表");
		this.setSystemCode("system");

		this.addColumn(new Column("authority_code", CoreColumnDescDef.AUTHORITY_CODE, false));
		// seq is a plain column beside the key, so two rows can never share an authority_code,
		// whatever their seq values.
		this.addColumn(new Column("seq", CoreColumnDescDef.SEQ, false));
		this.addColumn(new Column("authority_name_key", CoreColumnDescDef.MESSAGE_KEY, false));
		// authority_name is flagged with setStore(false), while authority_name_key above uses the
		// shared message-key descriptor and has no such flag.
		this.addColumn(new Column("authority_name", CoreColumnDescDef.AUTHORITY_NAME, false)).setStore(false);
		this.addColumn(new Column("support_org", CoreColumnDescDef.SUPPORT_ORG, false)).setDefValue("y");
		this.addColumn(new Column("is_valid", CoreColumnDescDef.IS_VALID, false)).setDefValue("y");
		this.addColumn(new Column("remark", CoreColumnDescDef.REMARK));
		// index
		this.addIndex(new Index("pk_ims_authority", IndexType.PRIMARY_KEY, new String[] { "authority_code" }));
	}
}
