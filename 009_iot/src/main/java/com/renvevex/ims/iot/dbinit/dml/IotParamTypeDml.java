/*
 * Registers the two parameter type codes that IotParamDml assigns, currency and security, with the
 * numbers 10 and 20 and a display name each.
 */
package com.renvevex.ims.iot.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.iot.util.BaseIotParamTypeDml;

/**
 * IOT_PARAM_TYPE插入语句集合
 *
 */
@DbMetaData
public class IotParamTypeDml extends BaseIotParamTypeDml {

	public IotParamTypeDml() {
		this.add("currency", 10, "通用配置");

		this.add("security", 20, "安全配置");
	}

}
