/*
 * Seeds one dashboard record: the constructor fills an INSERT_OR_UPDATE ScriptParams with a code,
 * a name and a bi_meta_data value wrapping a .bi resource path, then passes it to the inherited
 * add.
 */
package com.renvevex.ims.bs.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.impl.TextResourceDelayLoaderImpl;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.web.util.BaseImsBiMetaDml;

/**
 * 看板
 *
 */
@DbMetaData
public class ImsBiMetaDml extends BaseImsBiMetaDml {
	
	public ImsBiMetaDml() {
		
		ScriptParams dataRow = null;

		//异常单待处理看板
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("bi_meta_code", "bs2399.001.1");
		dataRow.setString("bi_meta_name", "异常单待处理看板");
		// The file name repeats the bi_meta_code, so bs2399.001.1 maps to bi/bs2399.001.1.bi.
		dataRow.setObject("bi_meta_data", new TextResourceDelayLoaderImpl("com/renvevex/ims/bs/dbinit/resource/bi/bs2399.001.1.bi"));
		add(dataRow);
		
	}
	
}
