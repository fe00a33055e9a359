/*
 * Base bean configuration for the IoT module: it sets the core version marker, then registers the
 * shared CommonBasic configuration.
 */
package com.renvevex.ims.iot.util;

import com.renvevex.ims.common.util.CommonBasic;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.AbstractBeanConfig;

public class IotBasic extends AbstractBeanConfig {

	public IotBasic() {
		// 设置版本
		CoreUtils.version6_5_0();
		// 公共模块
		add(new CommonBasic());
	}
	
}
