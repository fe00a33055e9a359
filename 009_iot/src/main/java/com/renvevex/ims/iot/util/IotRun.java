/*
 * Top-level bean configuration for system code "iot". It registers IotBasic first, so the version
 * marker and common module are added before anything else. It then wraps two controllers and
 * twelve model classes each in a BeanDto.
 */
package com.renvevex.ims.iot.util;

import com.renvevex.ims.fa.core.util.BeanDto;
import com.renvevex.ims.fa.web.util.AbstractBeanConfig;
import com.renvevex.ims.iot.controller.IotController;
import com.renvevex.ims.iot.controller.IotTestController;
import com.renvevex.ims.iot.model.IotAnalyzeDriverModel;
import com.renvevex.ims.iot.model.IotCollectModel;
import com.renvevex.ims.iot.model.IotDevBrandModel;
import com.renvevex.ims.iot.model.IotDevCmdTempModel;
import com.renvevex.ims.iot.model.IotDevCmdTestModel;
import com.renvevex.ims.iot.model.IotDevDriverModel;
import com.renvevex.ims.iot.model.IotDevModel;
import com.renvevex.ims.iot.model.IotDevModelModel;
import com.renvevex.ims.iot.model.IotDevTypeModel;
import com.renvevex.ims.iot.model.IotIndustryModel;
import com.renvevex.ims.iot.model.IotMessageModel;
import com.renvevex.ims.iot.model.IotParamModel;

public class IotRun extends AbstractBeanConfig {

	public IotRun() {
		// 基础模块
		add(new IotBasic());
		
		// 控制器
		add(new BeanDto(IotController.class));
		// The test controller is registered next to the main controller with no condition, so both
		// are always part of this configuration.
		add(new BeanDto(IotTestController.class));
		
		// 业务类
		add(new BeanDto(IotIndustryModel.class));
		add(new BeanDto(IotDevBrandModel.class));
		add(new BeanDto(IotDevDriverModel.class));
		add(new BeanDto(IotDevModelModel.class));
		add(new BeanDto(IotDevTypeModel.class));
		add(new BeanDto(IotAnalyzeDriverModel.class));
		add(new BeanDto(IotDevModel.class));
		add(new BeanDto(IotCollectModel.class));
		add(new BeanDto(IotParamModel.class));
		add(new BeanDto(IotMessageModel.class));
		add(new BeanDto(IotDevCmdTempModel.class));
		add(new BeanDto(IotDevCmdTestModel.class));
	}

	@Override
	public String getSystemCode() {
		// Identifies the system these beans belong to.
		return "iot";
	}

}
