/*
 * Declares bs_wechat_user, which binds open_id values to user_code values within each app_id. It
 * enforces the binding through a primary key and a unique index.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 微信公众号用户绑定表
 */
@DbMetaData
public class BsWechatUserTable extends Table {
	/**
	 * 构造函数
	 */
	public BsWechatUserTable() {
		super("bs_wechat_user", "微信公众号用户绑定表");
		setSystemCode("bs");

		addColumn(new Column("app_id", BsColumnDescDef.APP_ID, false));
		addColumn(new Column("open_id", BsColumnDescDef.OPEN_ID, false));
		addColumn(new Column("user_code", BsColumnDescDef.USER_CODE, false));
		addColumn(new Column("remark", BsColumnDescDef.REMARK));
				
//		INDEX pk_bs_wechat_user			(APP_ID, OPEN_ID)
//		INDEX uk_bs_wechat_user			UNIQUE(APP_ID, USER_CODE)
		addIndex(new Index("pk_bs_wechat_user", IndexType.PRIMARY_KEY, new String[] { "app_id", "open_id" }));
		// Together with the primary key (app_id, open_id), this unique (app_id, user_code) index
		// makes a binding one-to-one inside an app_id. For app A, open_id o1 can map to only one
		// user_code, and user_code u1 can be bound to only one open_id. The same u1 may still be
		// bound again under another app_id.
		addIndex(new Index("uk_bs_wechat_user", IndexType.UNIQUE, new String[] { "app_id", "user_code" }));
	}
}
