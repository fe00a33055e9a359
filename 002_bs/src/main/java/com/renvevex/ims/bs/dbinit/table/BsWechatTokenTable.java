/*
 * Declares bs_wechat_token, which keeps one access_token and its expire_date per app_id. Because
 * app_id alone is the primary key, a second token for the same app_id must overwrite the existing
 * row rather than add a new one.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 微信公众号TOKEN表
 */
@DbMetaData
public class BsWechatTokenTable extends Table {
	/**
	 * 构造函数
	 */
	public BsWechatTokenTable() {
		super("bs_wechat_token", "微信公众号TOKEN表");
		setSystemCode("bs");

		addColumn(new Column("app_id", BsColumnDescDef.APP_ID, false));
		addColumn(new Column("access_token", BsColumnDescDef.ACCESS_TOKEN, false));
		// Here expire_date gets the false argument, while bs_wechat declares the same column with
		// setStore(false).
		addColumn(new Column("expire_date", BsColumnDescDef.EXPIRE_DATE, false));
		addColumn(new Column("remark", BsColumnDescDef.REMARK));
				
//		INDEX pk_bs_wechat_token		(APP_ID)
		addIndex(new Index("pk_bs_wechat_token", IndexType.PRIMARY_KEY, new String[] { "app_id" }));
	}
}
