/*
 * Assembles the qc system's full bean configuration. Its constructor first adds a QcBasic
 * configuration, then registers four controller classes and a long run of model classes, each in a
 * BeanDto built from a class literal. getSystemCode returns one constant code for the whole
 * configuration. No controller or model instance is created here, since only Class objects are
 * passed.
 */
package com.renvevex.ims.qc.util;

import com.renvevex.ims.fa.core.util.BeanDto;
import com.renvevex.ims.fa.web.util.AbstractBeanConfig;
import com.renvevex.ims.qc.controller.QcController;
import com.renvevex.ims.qc.controller.QcIpqcController;
import com.renvevex.ims.qc.controller.QcOtherManagerController;
import com.renvevex.ims.qc.controller.QcTestController;
import com.renvevex.ims.qc.model.QcClBeCheckQueryModel;
import com.renvevex.ims.qc.model.QcClFqcModel;
import com.renvevex.ims.qc.model.QcClFqcQueryModel;
import com.renvevex.ims.qc.model.QcClFstQcCfmModel;
import com.renvevex.ims.qc.model.QcClFstQcModel;
import com.renvevex.ims.qc.model.QcClIqcModel;
import com.renvevex.ims.qc.model.QcClIqcQueryModel;
import com.renvevex.ims.qc.model.QcClIscModel;
import com.renvevex.ims.qc.model.QcClMasFqcModel;
import com.renvevex.ims.qc.model.QcClOlConfirmModel;
import com.renvevex.ims.qc.model.QcClOqcModel;
import com.renvevex.ims.qc.model.QcClOqcQueryModel;
import com.renvevex.ims.qc.model.QcClOutQcModel;
import com.renvevex.ims.qc.model.QcClOvcModel;
import com.renvevex.ims.qc.model.QcClPqcModel;
import com.renvevex.ims.qc.model.QcClQueryCounModel;
import com.renvevex.ims.qc.model.QcClQueryModel;
import com.renvevex.ims.qc.model.QcClReturnMtrlQcModel;
import com.renvevex.ims.qc.model.QcClWpQcModel;
import com.renvevex.ims.qc.model.QcEamHdModel;
import com.renvevex.ims.qc.model.QcEamItemModel;
import com.renvevex.ims.qc.model.QcExceedMtrlBoardModel;
import com.renvevex.ims.qc.model.QcExceedMtrlInspectModel;
import com.renvevex.ims.qc.model.QcFirstTestAlertReportBoardModel;
import com.renvevex.ims.qc.model.QcInMtrlInspectModel;
import com.renvevex.ims.qc.model.QcIpqcAlertReportBoardModel;
import com.renvevex.ims.qc.model.QcMoMtrlLdBoardModel;
import com.renvevex.ims.qc.model.QcMrbFqcModel;
import com.renvevex.ims.qc.model.QcMrbIqcModel;
import com.renvevex.ims.qc.model.QcMrbIscModel;
import com.renvevex.ims.qc.model.QcMrbMasFqcModel;
import com.renvevex.ims.qc.model.QcMrbOqcModel;
import com.renvevex.ims.qc.model.QcMrbOvcModel;
import com.renvevex.ims.qc.model.QcMrbPqcModel;
import com.renvevex.ims.qc.model.QcMrbQueryBoardModel;
import com.renvevex.ims.qc.model.QcMrbQueryModel;
import com.renvevex.ims.qc.model.QcMrbWpQcModel;
import com.renvevex.ims.qc.model.QcMtrlModel;
import com.renvevex.ims.qc.model.QcMtrlSampleModel;
import com.renvevex.ims.qc.model.QcOlChkLvModel;
import com.renvevex.ims.qc.model.QcOlChkTypeModel;
import com.renvevex.ims.qc.model.QcOlClsModel;
import com.renvevex.ims.qc.model.QcOlDocModel;
import com.renvevex.ims.qc.model.QcOlDocTypeModel;
import com.renvevex.ims.qc.model.QcOlFrqModel;
import com.renvevex.ims.qc.model.QcOlPlModel;
import com.renvevex.ims.qc.model.QcOlPlQfModel;
import com.renvevex.ims.qc.model.QcQctpTypeModel;
import com.renvevex.ims.qc.model.QcSlDlModel;
import com.renvevex.ims.qc.model.QcSplRuleModel;
import com.renvevex.ims.qc.model.QcSplSchCoModel;
import com.renvevex.ims.qc.model.QcSplSchModel;
import com.renvevex.ims.qc.model.QcSplTypeModel;
import com.renvevex.ims.qc.model.QcTsplTypeModel;
import com.renvevex.ims.qc.model.QcUnCheckBoardModel;

/**
 * 配置文件, 用于引用和配置系统内函数
 */
public class QcRun extends AbstractBeanConfig {
	/**
	 * The superclass no-argument constructor is called implicitly here, while QcBasic calls
	 * super() explicitly. Both reach the same AbstractBeanConfig constructor before any add.
	 */
	public QcRun(){
		// QcBasic is added first, so CoreUtils.version6_5_0 inside its constructor runs before
		// QcRun registers any controller or model.
		this.add ( new QcBasic () );
		// The four controller classes are registered before any model class.
		this.add(new BeanDto(QcController.class ));
		this.add(new BeanDto(QcOtherManagerController.class ));
		this.add(new BeanDto(QcIpqcController.class ));
		this.add(new BeanDto(QcTestController.class ));
		// The model list opens with sampling-related classes, but they are not consecutive:
		// QcMtrlModel sits between QcSplTypeModel and QcSplSchModel.
		this.add(new BeanDto(QcSplRuleModel.class ));
		this.add(new BeanDto(QcSplSchCoModel.class ));
		this.add(new BeanDto(QcTsplTypeModel.class ));
		this.add(new BeanDto(QcSplTypeModel.class ));
		this.add(new BeanDto(QcMtrlModel.class ));
		this.add(new BeanDto(QcSplSchModel.class ));
		this.add(new BeanDto(QcEamItemModel.class ));
		this.add(new BeanDto(QcEamHdModel.class ));
		// Three of the five Cl models in this run (Iqc, Oqc, Fqc) are followed at once by their
		// Mrb counterpart. The Mrb pairs of QcClOvcModel and QcClIscModel are added much later,
		// beside QcMrbWpQcModel.
		this.add(new BeanDto(QcClIqcModel.class ));
		this.add(new BeanDto(QcMrbIqcModel.class ));
		this.add(new BeanDto(QcClOvcModel.class ));
		this.add(new BeanDto(QcClIscModel.class ));
		this.add(new BeanDto(QcClOqcModel.class ));
		this.add(new BeanDto(QcMrbOqcModel.class ));
		this.add(new BeanDto(QcClFqcModel.class ));
		this.add(new BeanDto(QcMrbFqcModel.class ));
		this.add(new BeanDto(QcExceedMtrlInspectModel.class ));
		this.add(new BeanDto(QcInMtrlInspectModel.class ));
		// The QcOl models from here through QcOlPlModel form one block, with QcSlDlModel placed
		// between QcOlFrqModel and QcOlPlQfModel.
		this.add(new BeanDto(QcOlChkLvModel.class ));
		this.add(new BeanDto(QcOlChkTypeModel.class ));
		this.add(new BeanDto(QcOlClsModel.class ));
		this.add(new BeanDto(QcOlDocModel.class ));
		this.add(new BeanDto(QcOlDocTypeModel.class ));
		this.add(new BeanDto(QcOlFrqModel.class ));
		this.add(new BeanDto(QcSlDlModel.class));
		this.add(new BeanDto(QcOlPlQfModel.class));
		this.add(new BeanDto(QcOlPlModel.class));
		this.add(new BeanDto(QcUnCheckBoardModel.class));
		this.add(new BeanDto(QcMoMtrlLdBoardModel.class));
		this.add(new BeanDto(QcFirstTestAlertReportBoardModel.class));
		this.add(new BeanDto(QcExceedMtrlBoardModel.class));
		this.add(new BeanDto(QcMrbQueryBoardModel.class));
		this.add(new BeanDto(QcIpqcAlertReportBoardModel.class));
		this.add(new BeanDto(QcClOlConfirmModel.class));
		this.add(new BeanDto(QcClFstQcModel.class));
		this.add(new BeanDto(QcClFstQcCfmModel.class));
		this.add(new BeanDto(QcClOutQcModel.class));
		this.add(new BeanDto(QcClReturnMtrlQcModel.class));
		this.add(new BeanDto(QcClWpQcModel.class));
		this.add(new BeanDto(QcMrbWpQcModel.class));
		this.add(new BeanDto(QcMrbIscModel.class));
		this.add(new BeanDto(QcMrbOvcModel.class));
		this.add(new BeanDto(QcClMasFqcModel.class));
		this.add(new BeanDto(QcMrbMasFqcModel.class));
		this.add(new BeanDto(QcClPqcModel.class));
		this.add(new BeanDto(QcMrbPqcModel.class));
		this.add(new BeanDto(QcMrbQueryModel.class));
		this.add(new BeanDto(QcClQueryModel.class));
		this.add(new BeanDto(QcClBeCheckQueryModel.class));
		this.add(new BeanDto(QcClFqcQueryModel.class));
		this.add(new BeanDto(QcClOqcQueryModel.class));
		this.add(new BeanDto(QcClIqcQueryModel.class));
		this.add(new BeanDto(QcClQueryCounModel.class));
		// This model shares its name stem with QcQctpTypeCheckDataIntercept, which QcBasic
		// registers. The model and that intercept are added in separate configurations.
		this.add(new BeanDto(QcQctpTypeModel.class));
		// This is the last add. A new model needs both an import above and an add call in this
		// constructor to become part of the configuration.
		this.add(new BeanDto(QcMtrlSampleModel.class));
	}

	/**
	 * This is a fixed lowercase code that matches the last package segment, com.renvevex.ims.qc.
	 * Changing it changes the system identifier this whole configuration reports.
	 */
	@Override
    public String getSystemCode(){
	    // The value depends on no field or argument, so every QcRun instance reports the same code
	    // whatever beans were added.
	    return "qc";
    }
}
