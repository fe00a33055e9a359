/*
 * Declares bs_wecom_user, which binds wecom_user_id values to user_code values within each
 * app_key. The binding is enforced by a primary key plus a unique index.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 企业微信用户绑定表
 */
@DbMetaData
public class BsWecomUserTable extends Table {
	/**
	 * 构造函数
	 */
	public BsWecomUserTable() {
		super("bs_wecom_user", "企业微信用户绑定表");
		setSystemCode("bs");

		addColumn(new Column("app_key", BsColumnDescDef.APP_KEY, false));
		addColumn(new Column("wecom_user_id", BsColumnDescDef.WECOM_USER_ID, false));
		addColumn(new Column("user_code", BsColumnDescDef.USER_CODE, false));
		addColumn(new Column("remark", BsColumnDescDef.REMARK));
				
//		INDEX pk_bs_wecom_user			(app_key, wecom_user_id)
//		INDEX uk_bs_wecom_user			UNIQUE(app_key, user_code)
		addIndex(new Index("pk_bs_wecom_user", IndexType.PRIMARY_KEY, new String[] { "app_key", "wecom_user_id" }));
		// Together with the primary key (app_key, wecom_user_id), this unique (app_key, user_code)
		// index makes binding one-to-one per app_key. Under key K, wecom_user_id w1 maps to one
		// user_code, and user_code u1 maps to one wecom_user_id. The same u1 may reappear under a
		// different app_key.
		addIndex(new Index("uk_bs_wecom_user", IndexType.UNIQUE, new String[] { "app_key", "user_code" }));
	}
}
