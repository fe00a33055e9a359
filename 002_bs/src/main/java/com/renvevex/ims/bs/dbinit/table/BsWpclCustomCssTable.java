/*
 * Declares the bs_wpcl_custom_css table for the "bs" system: nine columns keyed by custom_css_code
 * alone.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 自定义样式表
 * 
 */
@DbMetaData
public class BsWpclCustomCssTable extends Table {

	public BsWpclCustomCssTable() {
		super("bs_wpcl_custom_css","自定义样式表");
		setSystemCode("bs");
		
		//表字段
		addColumn(new Column("custom_css_code",BsColumnDescDef.CUSTOM_CSS_CODE,false));
		addColumn(new Column("custom_css_name",BsColumnDescDef.CUSTOM_CSS_NAME,false));
		// The five *_css columns all default to numeric 1, and each is added with the false third
		// argument.
		addColumn(new Column("step_css",BsColumnDescDef.STEP_CSS,false)).setDefValue(1);
		addColumn(new Column("input_css",BsColumnDescDef.INPUT_CSS,false)).setDefValue(1);
		addColumn(new Column("return_msg_css",BsColumnDescDef.RETURN_MSG_CSS,false)).setDefValue(1);
		addColumn(new Column("handle_msg_css",BsColumnDescDef.HANDLE_MSG_CSS,false)).setDefValue(1);
		addColumn(new Column("custom_msg_css",BsColumnDescDef.CUSTOM_MSG_CSS,false)).setDefValue(1);
		addColumn(new Column("is_valid",BsColumnDescDef.IS_VALID,false)).setDefValue("y");
		addColumn(new Column("remark",BsColumnDescDef.REMARK));
		
		//表索引
		addIndex(new Index("pk_bs_wpcl_custom_css",IndexType.PRIMARY_KEY,new String[]{"custom_css_code"}));
	}
}
