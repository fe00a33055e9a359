/*
 * Collects the mes module's controller and model classes into one configuration object for the
 * shared bean-configuration framework. MesRun extends AbstractBeanConfig and reports the system
 * code "mes" through getSystemCode. Its constructor passes one MesBasic instance, then a BeanDto
 * wrapper for each controller and model class, to the inherited add method. The class holds no
 * state of its own: everything it builds goes to the base class, so what happens to these entries
 * is decided there.
 */
package com.renvevex.ims.mes.util;

import com.renvevex.ims.fa.core.util.BeanDto;
import com.renvevex.ims.fa.web.util.AbstractBeanConfig;
import com.renvevex.ims.mes.controller.MesApiController;
import com.renvevex.ims.mes.controller.MesBorrowManageController;
import com.renvevex.ims.mes.controller.MesCommonWpManageController;
import com.renvevex.ims.mes.controller.MesController;
import com.renvevex.ims.mes.controller.MesDashBoardManageController;
import com.renvevex.ims.mes.controller.MesFeedingManageController;
import com.renvevex.ims.mes.controller.MesLbManageController;
import com.renvevex.ims.mes.controller.MesMtoolManageController;
import com.renvevex.ims.mes.controller.MesOnlineLpnManageController;
import com.renvevex.ims.mes.controller.MesOtherManageController;
import com.renvevex.ims.mes.controller.MesPostManageController;
import com.renvevex.ims.mes.controller.MesProductionManageController;
import com.renvevex.ims.mes.controller.MesSpecialMtrlManageController;
import com.renvevex.ims.mes.controller.MesTestController;
import com.renvevex.ims.mes.controller.MesWpOutManageController;
import com.renvevex.ims.mes.controller.MesWpclManageController;
import com.renvevex.ims.mes.model.MesBatchCheckModel;
import com.renvevex.ims.mes.model.MesBlRetrospectQueryModel;
import com.renvevex.ims.mes.model.MesBoxPpidQueryModel;
import com.renvevex.ims.mes.model.MesDailyReportQueryModel;
import com.renvevex.ims.mes.model.MesDailyReportSummaryQueryModel;
import com.renvevex.ims.mes.model.MesEmpExamModel;
import com.renvevex.ims.mes.model.MesEmpProLevelAlertBoardModel;
import com.renvevex.ims.mes.model.MesMnMtoolLogQueryModel;
import com.renvevex.ims.mes.model.MesMoBoxLbPrintQueryModel;
import com.renvevex.ims.mes.model.MesMoLbModel;
import com.renvevex.ims.mes.model.MesMoLbRpQueryModel;
import com.renvevex.ims.mes.model.MesMoLbSplitQueryModel;
import com.renvevex.ims.mes.model.MesMoLbTimeWarnBoardModel;
import com.renvevex.ims.mes.model.MesMoLbWpQueryModel;
import com.renvevex.ims.mes.model.MesMoLbclQueryModel;
import com.renvevex.ims.mes.model.MesMoLbwpModel;
import com.renvevex.ims.mes.model.MesMoLbwpRpQueryModel;
import com.renvevex.ims.mes.model.MesMoMtrlTranModel;
import com.renvevex.ims.mes.model.MesMoMtrllocAdjModel;
import com.renvevex.ims.mes.model.MesMoMtrllocAdjQueryModel;
import com.renvevex.ims.mes.model.MesMoOnRphoModel;
import com.renvevex.ims.mes.model.MesMoOvenReportModel;
import com.renvevex.ims.mes.model.MesMoOverModel;
import com.renvevex.ims.mes.model.MesMoProdLbQueryModel;
import com.renvevex.ims.mes.model.MesMoRndBoardModel;
import com.renvevex.ims.mes.model.MesMoRndQueryModel;
import com.renvevex.ims.mes.model.MesMoRphoOnPlModel;
import com.renvevex.ims.mes.model.MesMoRphoToPlModel;
import com.renvevex.ims.mes.model.MesMoSdTranModel;
import com.renvevex.ims.mes.model.MesMoSinLbModel;
import com.renvevex.ims.mes.model.MesMoSinModel;
import com.renvevex.ims.mes.model.MesMoTfQueryModel;
import com.renvevex.ims.mes.model.MesMoToRphoModel;
import com.renvevex.ims.mes.model.MesMoTpModel;
import com.renvevex.ims.mes.model.MesMoTraceWpsYntheticQueryModel;
import com.renvevex.ims.mes.model.MesMoWpChangeWuModel;
import com.renvevex.ims.mes.model.MesMoWpInfoQueryModel;
import com.renvevex.ims.mes.model.MesMonthReportByDayQueryModel;
import com.renvevex.ims.mes.model.MesMonthReportByWeekQueryModel;
import com.renvevex.ims.mes.model.MesMtrlRetrospectQueryModel;
import com.renvevex.ims.mes.model.MesNthdMtrlModel;
import com.renvevex.ims.mes.model.MesOnlineMtrlQueryModel;
import com.renvevex.ims.mes.model.MesOnlineSwhQueueQueryModel;
import com.renvevex.ims.mes.model.MesPgmGrpHdModel;
import com.renvevex.ims.mes.model.MesPreTranModel;
import com.renvevex.ims.mes.model.MesProdSampleModel;
import com.renvevex.ims.mes.model.MesPstldQueryModel;
import com.renvevex.ims.mes.model.MesQualityQueryModel;
import com.renvevex.ims.mes.model.MesSampleModel;
import com.renvevex.ims.mes.model.MesSmartTranModel;
import com.renvevex.ims.mes.model.MesSnRedSignModel;
import com.renvevex.ims.mes.model.MesSnRedSignQueryModel;
import com.renvevex.ims.mes.model.MesSolderGlueOpenTimeWarnBoardModel;
import com.renvevex.ims.mes.model.MesWeekReportQueryModel;
import com.renvevex.ims.mes.model.MesWpDailyRpQueryModel;
import com.renvevex.ims.mes.model.MesWpInvestModel;
import com.renvevex.ims.mes.model.MesWpOutModel;
import com.renvevex.ims.mes.model.MesWpTfModel;
import com.renvevex.ims.mes.model.MesYearReportQueryModel;

/**
 * The only behaviour here is the system code override and the list built in the constructor. A new
 * controller or model for this module needs one more add call below; otherwise this configuration
 * never passes it to the base class.
 */
public class MesRun extends AbstractBeanConfig{

    /**
     * Returns the same literal on every call and reads no instance state, so the result is
     * identical whether it is called before or after the constructor has finished adding entries.
     */
    @Override
    public String getSystemCode() {
        return "mes";
    }

    /**
     * Builds the whole entry list eagerly, with 76 add calls run in source order: one MesBasic,
     * then 16 controller wrappers, then 59 model wrappers. Each BeanDto is made from a Class
     * literal rather than from an instance of that class.
     */
    public MesRun() {
        // Java runs the AbstractBeanConfig constructor before any add call below, so whatever the
        // base class sets up is in place before the first entry arrives.
        super();
        // MesBasic is the only entry passed as an object of its own type rather than wrapped in a
        // BeanDto, and it is added ahead of every controller and model.
        add(new MesBasic());
        // Start of the controller block: each of the next sixteen calls wraps a class from the
        // mes.controller package, ending with MesWpOutManageController.
        add(new BeanDto(MesController.class));
        add(new BeanDto(MesTestController.class));
        add(new BeanDto(MesApiController.class));
        add(new BeanDto(MesMtoolManageController.class));
        add(new BeanDto(MesOtherManageController.class));
        add(new BeanDto(MesOnlineLpnManageController.class));
        add(new BeanDto(MesFeedingManageController.class));
        add(new BeanDto(MesBorrowManageController.class));
        add(new BeanDto(MesProductionManageController.class));
        add(new BeanDto(MesLbManageController.class));
        add(new BeanDto(MesPostManageController.class));
        add(new BeanDto(MesCommonWpManageController.class));
        add(new BeanDto(MesSpecialMtrlManageController.class));
        add(new BeanDto(MesDashBoardManageController.class));
        add(new BeanDto(MesWpclManageController.class));
        add(new BeanDto(MesWpOutManageController.class));
        // Start of the model block: from here to the end of the constructor, every call wraps a
        // class from the mes.model package, 59 in all.
        add(new BeanDto(MesMoLbModel.class));
        add(new BeanDto(MesMoOnRphoModel.class));
        add(new BeanDto(MesMoToRphoModel.class));
        add(new BeanDto(MesMoRphoToPlModel.class));
        add(new BeanDto(MesMoRphoOnPlModel.class));
        add(new BeanDto(MesMoLbwpModel.class));
        add(new BeanDto(MesMoSinLbModel.class));
        add(new BeanDto(MesMoSinModel.class));
        add(new BeanDto(MesMoWpChangeWuModel.class));
        add(new BeanDto(MesMoOverModel.class));
        add(new BeanDto(MesPreTranModel.class));
        add(new BeanDto(MesPgmGrpHdModel.class));
        add(new BeanDto(MesNthdMtrlModel.class));
        add(new BeanDto(MesMoLbTimeWarnBoardModel.class));
        add(new BeanDto(MesSolderGlueOpenTimeWarnBoardModel.class));
        add(new BeanDto(MesEmpProLevelAlertBoardModel.class));
        add(new BeanDto(MesMoRndBoardModel.class));
        add(new BeanDto(MesMoTpModel.class));
        add(new BeanDto(MesSmartTranModel.class));
        add(new BeanDto(MesSampleModel.class));
        add(new BeanDto(MesProdSampleModel.class));
        add(new BeanDto(MesMoMtrlTranModel.class));
        add(new BeanDto(MesMoSdTranModel.class));
        add(new BeanDto(MesMoMtrllocAdjModel.class));
        // From here on, most entries (28 of the remaining 35) are classes whose names end in
        // QueryModel. Seven other models, such as MesBatchCheckModel, MesSnRedSignModel and
        // MesWpOutModel, are mixed in among them, so the list is not grouped strictly by that
        // suffix.
        add(new BeanDto(MesPstldQueryModel.class));
        add(new BeanDto(MesMoProdLbQueryModel.class));
        add(new BeanDto(MesMoTraceWpsYntheticQueryModel.class));
        add(new BeanDto(MesMoLbclQueryModel.class));
        add(new BeanDto(MesMoBoxLbPrintQueryModel.class));
        add(new BeanDto(MesMoLbWpQueryModel.class));
        add(new BeanDto(MesBlRetrospectQueryModel.class));
        add(new BeanDto(MesMtrlRetrospectQueryModel.class));
        add(new BeanDto(MesMoWpInfoQueryModel.class));
        add(new BeanDto(MesMoTfQueryModel.class));
        add(new BeanDto(MesMoLbRpQueryModel.class));
        add(new BeanDto(MesMoLbSplitQueryModel.class));
        add(new BeanDto(MesQualityQueryModel.class));
        add(new BeanDto(MesDailyReportQueryModel.class));
        add(new BeanDto(MesDailyReportSummaryQueryModel.class));
        add(new BeanDto(MesMnMtoolLogQueryModel.class));
        add(new BeanDto(MesWeekReportQueryModel.class));
        add(new BeanDto(MesMonthReportByWeekQueryModel.class));
        add(new BeanDto(MesMonthReportByDayQueryModel.class));
        add(new BeanDto(MesYearReportQueryModel.class));
        add(new BeanDto(MesMoMtrllocAdjQueryModel.class));
        add(new BeanDto(MesBoxPpidQueryModel.class));
        add(new BeanDto(MesBatchCheckModel.class));
        add(new BeanDto(MesMoRndQueryModel.class));
        add(new BeanDto(MesOnlineMtrlQueryModel.class));
        // The query class and the model class of a pair are separate types, and each needs its own
        // entry. Adding only one of them leaves the other out of this configuration.
        add(new BeanDto(MesSnRedSignQueryModel.class));
        add(new BeanDto(MesSnRedSignModel.class));
        add(new BeanDto(MesMoLbwpRpQueryModel.class));
        add(new BeanDto(MesWpInvestModel.class));
        add(new BeanDto(MesWpTfModel.class));
        add(new BeanDto(MesEmpExamModel.class));
        add(new BeanDto(MesWpDailyRpQueryModel.class));
        add(new BeanDto(MesMoOvenReportModel.class));
        add(new BeanDto(MesOnlineSwhQueueQueryModel.class));
        // Last entry of the list. Each class appears only once above, so a newly added model
        // should be checked against the existing entries so the same class is not passed twice.
        add(new BeanDto(MesWpOutModel.class));
    }

}
