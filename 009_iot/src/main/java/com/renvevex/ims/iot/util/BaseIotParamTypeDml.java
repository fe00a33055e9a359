/*
 * Builds insert rows for the iot_param_type table, keyed on iot_param_type_code, and moves each
 * row's display name into a separate message row. The name is swapped for a generated message key,
 * and the message row is created through the owned BaseImsMessageDml. getArrayDml exposes that
 * message Dml so it is handled together with this one.
 */
package com.renvevex.ims.iot.util;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.util.AdditionalDml;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.web.util.BaseImsMessageDml;

/**
 * 物联网参数分类定义
 */
public class BaseIotParamTypeDml  extends Dml implements AdditionalDml {
	public static final String PARAM_TYPE_NAME_KEY_PREFIX = "iot_param_type_name_key.";
	
	private BaseImsMessageDml messageDml = new BaseImsMessageDml();

	public BaseIotParamTypeDml() {
		super("iot_param_type");
		setKeyColumns(new String[] {"iot_param_type_code"});
	}

	@Override
	public ScriptParams add(final ScriptParams dataRow) {
		if(dataRow.existsAndNotEmpty("iot_param_type_name")) {
			// The key is the prefix plus the type code, so code "temp" gives
			// "iot_param_type_name_key.temp" for both the data row and the message row.
			dataRow.setString("iot_param_type_name_key", PARAM_TYPE_NAME_KEY_PREFIX + dataRow.getString("iot_param_type_code"));
			ScriptParams messageRow = messageDml.add(dataRow.getString("iot_param_type_name_key"), dataRow.getString("iot_param_type_name"));
			messageRow.setString("msg_type", "c");
		}
		// The name column is removed whether or not it was present, so iot_param_type only ever
		// gets the key.
		dataRow.remove("iot_param_type_name");
		return super.add(dataRow);
	}
	
	protected ScriptParams add(final String paramTypeCode, final int seq, final String paramTypeName) {
		ScriptParams dataRow = new ScriptParams(ScriptType.INSERT);
		dataRow.setString("iot_param_type_code", paramTypeCode);
		dataRow.setInt("seq", seq);
		// Rows built by this helper are marked valid.
		dataRow.setString("is_valid", "y");
		dataRow.setString("iot_param_type_name", paramTypeName);
		return add(dataRow);
	}

	@Override
	public Dml[] getArrayDml() {
		return new Dml[] {messageDml};
	}
	
}
