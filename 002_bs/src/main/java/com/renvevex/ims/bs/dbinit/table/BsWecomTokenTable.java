/*
 * Declares bs_wecom_token, holding one access_token and its expire_date per app_key. With app_key
 * as the whole primary key, a second token for the same app_key must overwrite that row rather
 * than add one.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 企业微信TOKEN表
 */
@DbMetaData
public class BsWecomTokenTable extends Table {
	/**
	 * 构造函数
	 */
	public BsWecomTokenTable() {
		super("bs_wecom_token", "企业微信TOKEN表");
		setSystemCode("bs");

		addColumn(new Column("app_key", BsColumnDescDef.APP_KEY, false));
		addColumn(new Column("access_token", BsColumnDescDef.ACCESS_TOKEN, false));
		// expire_date is passed the false argument here, as in bs_wechat_token, and unlike remark.
		addColumn(new Column("expire_date", BsColumnDescDef.EXPIRE_DATE, false));
		addColumn(new Column("remark", BsColumnDescDef.REMARK));

//		INDEX pk_bs_wecom_token				(APP_KEY)
		addIndex(new Index("pk_bs_wecom_token", IndexType.PRIMARY_KEY, new String[] { "app_key" }));
	}
}
