/*
 * Declares bs_wecom, one row per app_key with the name, app_secret, agent_id, app_token, aes_key,
 * validity flag and remark. The table is keyed on app_key alone.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 企业微信表
 */
@DbMetaData
public class BsWecomTable extends Table {
	/**
	 * 构造函数
	 */
	public BsWecomTable() {
		super("bs_wecom", "企业微信表");
		setSystemCode("bs");

		// app_key takes the place that app_id has in the bs_wechat tables. bs_wecom_token and
		// bs_wecom_user also lead their primary keys with it.
		addColumn(new Column("app_key", BsColumnDescDef.APP_KEY, false));
		addColumn(new Column("wecom_name", BsColumnDescDef.WECOM_NAME, false));
		addColumn(new Column("app_secret", BsColumnDescDef.APP_SECRET, false));
		addColumn(new Column("agent_id", BsColumnDescDef.AGENT_ID, false));
		addColumn(new Column("app_token", BsColumnDescDef.APP_TOKEN, false));
		addColumn(new Column("aes_key", BsColumnDescDef.AES_KEY, false));
		// is_valid defaults to the string "y", matching bs_wechat and bs_wechat_template.
		addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
		addColumn(new Column("remark", BsColumnDescDef.REMARK));
				
//		INDEX pk_bs_wecom				(APP_KEY)
		addIndex(new Index("pk_bs_wecom", IndexType.PRIMARY_KEY, new String[] { "app_key" }));
	}
}
