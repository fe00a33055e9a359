/*
 * Builds the bean configuration for the "smt" system. The constructor fills it through the
 * inherited add method, and getSystemCode reports the system code. An SmtBasic instance is added
 * first. After it come the controller classes, then the model classes, each passed as its Class
 * object wrapped in a BeanDto, so no controller or model is instantiated here. A controller or
 * model in this module becomes part of this configuration only once the constructor has a matching
 * add line.
 */
package com.renvevex.ims.smt.util;

import com.renvevex.ims.fa.core.util.BeanDto;
import com.renvevex.ims.fa.web.util.AbstractBeanConfig;
import com.renvevex.ims.smt.controller.SmtAdhesiveManageController;
import com.renvevex.ims.smt.controller.SmtBasicDataManageController;
import com.renvevex.ims.smt.controller.SmtController;
import com.renvevex.ims.smt.controller.SmtDashBoardManageController;
import com.renvevex.ims.smt.controller.SmtEquipManageController;
import com.renvevex.ims.smt.controller.SmtMaterialManageController;
import com.renvevex.ims.smt.controller.SmtOtherManageController;
import com.renvevex.ims.smt.controller.SmtPgmManageController;
import com.renvevex.ims.smt.controller.SmtProduceManageController;
import com.renvevex.ims.smt.controller.SmtTestController;
import com.renvevex.ims.smt.model.SmtChaLineQueryModel;
import com.renvevex.ims.smt.model.SmtDevActivationQueryModel;
import com.renvevex.ims.smt.model.SmtDevOeeQueryModel;
import com.renvevex.ims.smt.model.SmtDevPgmEqQueryModel;
import com.renvevex.ims.smt.model.SmtDevQueueQueryModel;
import com.renvevex.ims.smt.model.SmtDevTfQueryModel;
import com.renvevex.ims.smt.model.SmtDevstateModel;
import com.renvevex.ims.smt.model.SmtFeederBindingProgBoardModel;
import com.renvevex.ims.smt.model.SmtFrockLogQueryModel;
import com.renvevex.ims.smt.model.SmtIntelligenceTranByDevModel;
import com.renvevex.ims.smt.model.SmtIntelligenceTranModel;
import com.renvevex.ims.smt.model.SmtLossRateQueryModel;
import com.renvevex.ims.smt.model.SmtMoMtrlLossRateQueryModel;
import com.renvevex.ims.smt.model.SmtMoMtrlTranModel;
import com.renvevex.ims.smt.model.SmtMoMttQueryModel;
import com.renvevex.ims.smt.model.SmtMoSdTranModel;
import com.renvevex.ims.smt.model.SmtPgmAnalysisModel;
import com.renvevex.ims.smt.model.SmtPgmHdModel;
import com.renvevex.ims.smt.model.SmtPgmValidateModel;
import com.renvevex.ims.smt.model.SmtPlEfficiencyQueryModel;
import com.renvevex.ims.smt.model.SmtPlStdQueryModel;
import com.renvevex.ims.smt.model.SmtPreTranModel;
import com.renvevex.ims.smt.model.SmtSpareFeederLossRateQueryModel;
import com.renvevex.ims.smt.model.SmtSpareFeederQualityQueryModel;
import com.renvevex.ims.smt.model.SmtStdCyQueryModel;
import com.renvevex.ims.smt.model.SmtSysplModel;

/**
 * 应用加载配置类
 */
public class SmtRun extends AbstractBeanConfig {
	/**
	 * The explicit super() matches what Java would insert anyway, so the base constructor always
	 * finishes before any add call. SmtBasic is the one entry passed as an object. Every later
	 * entry is a BeanDto built from a class literal.
	 */
	public SmtRun() {
		super();
		add(new SmtBasic());
		// ***************************************** 表现层：controller *****************************************
		add(new BeanDto(SmtController.class));
		// Together with SmtController just above, this block adds ten controller classes, each
		// exactly once.
		add(new BeanDto(SmtTestController.class));
		add(new BeanDto(SmtEquipManageController.class));
		add(new BeanDto(SmtOtherManageController.class));
		add(new BeanDto(SmtMaterialManageController.class));
		add(new BeanDto(SmtAdhesiveManageController.class));
		add(new BeanDto(SmtBasicDataManageController.class));
		add(new BeanDto(SmtDashBoardManageController.class));
		add(new BeanDto(SmtPgmManageController.class));
		add(new BeanDto(SmtProduceManageController.class));
		// ***************************************** 业务层：service *****************************************
		add(new BeanDto(SmtDevstateModel.class));
		// Together with SmtDevstateModel just above, this block adds twenty-six model classes
		// under the service-layer heading, each exactly once.
		add(new BeanDto(SmtSysplModel.class));
		add(new BeanDto(SmtPreTranModel.class));
		add(new BeanDto(SmtIntelligenceTranModel.class));
		add(new BeanDto(SmtIntelligenceTranByDevModel.class));
		add(new BeanDto(SmtMoMtrlTranModel.class));
		add(new BeanDto(SmtPgmHdModel.class));
		add(new BeanDto(SmtPgmValidateModel.class));
		add(new BeanDto(SmtPgmAnalysisModel.class));
		add(new BeanDto(SmtDevPgmEqQueryModel.class));
		add(new BeanDto(SmtMoSdTranModel.class));
		add(new BeanDto(SmtDevActivationQueryModel.class));
		add(new BeanDto(SmtMoMttQueryModel.class));
		add(new BeanDto(SmtDevOeeQueryModel.class));
		add(new BeanDto(SmtPlEfficiencyQueryModel.class));
		add(new BeanDto(SmtFeederBindingProgBoardModel.class));
		add(new BeanDto(SmtLossRateQueryModel.class));
		add(new BeanDto(SmtStdCyQueryModel.class));
		add(new BeanDto(SmtPlStdQueryModel.class));
		add(new BeanDto(SmtMoMtrlLossRateQueryModel.class));
		add(new BeanDto(SmtSpareFeederLossRateQueryModel.class));
		add(new BeanDto(SmtSpareFeederQualityQueryModel.class));
		add(new BeanDto(SmtChaLineQueryModel.class));
		add(new BeanDto(SmtDevTfQueryModel.class));
		add(new BeanDto(SmtDevQueueQueryModel.class));
		add(new BeanDto(SmtFrockLogQueryModel.class));
    }

	@Override
    public String getSystemCode() {
	    // Returns the fixed code "smt", the same segment that appears in this module's package
	    // name.
	    return "smt";
    }
}
