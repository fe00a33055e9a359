/*
 * Declares the bs_wechat table schema, with one row per app_id holding that account's name,
 * secret, validity flag and remark. The constructor adds the columns in order and then keys the
 * table on app_id, so any rename has to be made in both the Column and the Index string arrays.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 微信公众号信息表
 */
@DbMetaData
public class BsWechatTable extends Table {
	/**
	 * 构造函数
	 */
	public BsWechatTable() {
		super("bs_wechat", "微信公众号信息表");
		setSystemCode("bs");

		addColumn(new Column("app_id", BsColumnDescDef.APP_ID, false));
		addColumn(new Column("wechat_name", BsColumnDescDef.WECHAT_NAME, false));
		addColumn(new Column("app_secret", BsColumnDescDef.APP_SECRET, false));
		// is_valid gets the string default "y", so an insert that leaves it out gets that value.
		addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
		addColumn(new Column("remark", BsColumnDescDef.REMARK));

		// expire_date is the only column in this table marked with setStore(false), and it is
		// added after all the other columns.
		addColumn(new Column("expire_date", BsColumnDescDef.EXPIRE_DATE)).setStore(false);

//		INDEX pk_bs_wechat				(APP_ID)
		addIndex(new Index("pk_bs_wechat", IndexType.PRIMARY_KEY, new String[] { "app_id" }));
	}
}
