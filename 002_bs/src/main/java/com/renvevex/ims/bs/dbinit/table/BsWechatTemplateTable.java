/*
 * Declares bs_wechat_template, the message templates of each account. Each row pairs an app_id
 * with a wechat_template_id, a theme and optional content. The composite primary key lets one
 * app_id hold many templates, but each wechat_template_id appears only once under that app_id.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 微信公众号消息模板表
 */
@DbMetaData
public class BsWechatTemplateTable extends Table {
	/**
	 * 构造函数
	 */
	public BsWechatTemplateTable() {
		super("bs_wechat_template", "微信公众号消息模板表");
		setSystemCode("bs");

		addColumn(new Column("app_id", BsColumnDescDef.APP_ID, false));
		addColumn(new Column("wechat_template_id", BsColumnDescDef.WECHAT_TEMPLATE_ID, false));
		addColumn(new Column("template_theme", BsColumnDescDef.TEMPLATE_THEME, false));
		// template_context and remark are the only two columns here declared without the third
		// false argument.
		addColumn(new Column("template_context", BsColumnDescDef.TEMPLATE_CONTEXT));
		// As in bs_wechat, is_valid defaults to the string "y".
		addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
		addColumn(new Column("remark", BsColumnDescDef.REMARK));
		
//		INDEX pk_bs_wechat_template		(APP_ID, WECHAT_TEMPLATE_ID)
		addIndex(new Index("pk_bs_wechat_template", IndexType.PRIMARY_KEY, new String[] { "app_id", "wechat_template_id" }));
	}
}
