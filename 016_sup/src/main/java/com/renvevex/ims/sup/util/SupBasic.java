/*
 * Shared setup for the supplier module: after the CoreUtils call it adds the common component
 * configuration and registers SupService.
 */
package com.renvevex.ims.sup.util;

import com.renvevex.ims.common.util.CommonBasic;
import com.renvevex.ims.fa.core.util.BeanDto;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.AbstractBeanConfig;
import com.renvevex.ims.sup.service.SupService;

public class SupBasic extends AbstractBeanConfig {

	public SupBasic() {
		CoreUtils.version6_5_0();
		// 组件
		add(new CommonBasic());

		// Service
		add(new BeanDto(SupService.class));

	}

}
