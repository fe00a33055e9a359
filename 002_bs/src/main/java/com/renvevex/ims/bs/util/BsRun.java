/*
 * Builds the bs module's registration list for the framework configuration that BsRun inherits
 * from AbstractBeanConfig. All of the work happens in the no-argument constructor. It calls the
 * inherited add once per entry: first a BsBasic object, then a BeanDto built from a class literal
 * for each controller, each model and the one class imported from the service package. The calls
 * run top to bottom with no branches or conditions, so every BsRun instance registers the same
 * list in the same order, mock controllers included. getSystemCode is the only override and
 * returns a fixed string.
 */
package com.renvevex.ims.bs.util;

import com.renvevex.ims.bs.controller.BsAgvManageController;
import com.renvevex.ims.bs.controller.BsController;
import com.renvevex.ims.bs.controller.BsTestController;
import com.renvevex.ims.bs.model.BsAgvApiLogModel;
import com.renvevex.ims.bs.model.BsAgvAreaLpnMdModel;
import com.renvevex.ims.bs.model.BsAgvAreaModel;
import com.renvevex.ims.bs.model.BsAgvCtuApplyModel;
import com.renvevex.ims.bs.model.BsAgvLpnMdModel;
import com.renvevex.ims.bs.model.BsAgvLpnPointModel;
import com.renvevex.ims.bs.model.BsAgvLpnStorelocModel;
import com.renvevex.ims.bs.model.BsAgvMapModel;
import com.renvevex.ims.bs.model.BsAgvMdLpnMdModel;
import com.renvevex.ims.bs.model.BsAgvMdModel;
import com.renvevex.ims.bs.model.BsAgvPickdeskModel;
import com.renvevex.ims.bs.model.BsAgvPointModel;
import com.renvevex.ims.bs.model.BsAgvRcsModel;
import com.renvevex.ims.bs.model.BsAgvRcsTaskModel;
import com.renvevex.ims.bs.model.BsAgvSceneConfigModel;
import com.renvevex.ims.bs.model.BsAgvSceneModel;
import com.renvevex.ims.bs.model.BsAgvStorelocPrelockModel;
import com.renvevex.ims.bs.model.BsAgvTaskQueueModel;
import com.renvevex.ims.bs.model.BsApsPlSchedModel;
import com.renvevex.ims.bs.model.BsApsWpSchedModel;
import com.renvevex.ims.bs.model.BsBomCompareModel;
import com.renvevex.ims.bs.model.BsBomModel;
import com.renvevex.ims.bs.model.BsCadModel;
import com.renvevex.ims.bs.model.BsCalModel;
import com.renvevex.ims.bs.model.BsClientPrinterModel;
import com.renvevex.ims.bs.model.BsCltHdModel;
import com.renvevex.ims.bs.model.BsCodeHdModel;
import com.renvevex.ims.bs.model.BsComplexMtrlHdModel;
import com.renvevex.ims.bs.model.BsCountryModel;
import com.renvevex.ims.bs.model.BsCurrencyModel;
import com.renvevex.ims.bs.model.BsCustLbModel;
import com.renvevex.ims.bs.model.BsCustModel;
import com.renvevex.ims.bs.model.BsDevMdModel;
import com.renvevex.ims.bs.model.BsDevModel;
import com.renvevex.ims.bs.model.BsDevTypeModel;
import com.renvevex.ims.bs.model.BsDingModel;
import com.renvevex.ims.bs.model.BsDnLocModel;
import com.renvevex.ims.bs.model.BsDocLogModel;
import com.renvevex.ims.bs.model.BsDryBeModel;
import com.renvevex.ims.bs.model.BsDryLvModel;
import com.renvevex.ims.bs.model.BsEmpModel;
import com.renvevex.ims.bs.model.BsEmpShiftModel;
import com.renvevex.ims.bs.model.BsExceDocHandleModel;
import com.renvevex.ims.bs.model.BsExceDocModel;
import com.renvevex.ims.bs.model.BsExceDocQueryModel;
import com.renvevex.ims.bs.model.BsExceDocToBeProcessedBoardModel;
import com.renvevex.ims.bs.model.BsExceModel;
import com.renvevex.ims.bs.model.BsExceQueueNotifyQueryModel;
import com.renvevex.ims.bs.model.BsExceTemplateModel;
import com.renvevex.ims.bs.model.BsExceTypeModel;
import com.renvevex.ims.bs.model.BsFaultItemModel;
import com.renvevex.ims.bs.model.BsFaultTypeModel;
import com.renvevex.ims.bs.model.BsFileDirModel;
import com.renvevex.ims.bs.model.BsFileModel;
import com.renvevex.ims.bs.model.BsFixtpModel;
import com.renvevex.ims.bs.model.BsGlobalPrmModel;
import com.renvevex.ims.bs.model.BsGopModel;
import com.renvevex.ims.bs.model.BsIdQrcodeModel;
import com.renvevex.ims.bs.model.BsImgDirModel;
import com.renvevex.ims.bs.model.BsImgModel;
import com.renvevex.ims.bs.model.BsImpModel;
import com.renvevex.ims.bs.model.BsInspectLocModel;
import com.renvevex.ims.bs.model.BsItemModel;
import com.renvevex.ims.bs.model.BsLabelRuleHdModel;
import com.renvevex.ims.bs.model.BsLabelTempModel;
import com.renvevex.ims.bs.model.BsLbFieldRelHdModel;
import com.renvevex.ims.bs.model.BsLbeleModel;
import com.renvevex.ims.bs.model.BsLbeleRepModel;
import com.renvevex.ims.bs.model.BsLbpoolModel;
import com.renvevex.ims.bs.model.BsLbruleModel;
import com.renvevex.ims.bs.model.BsLbtypeModel;
import com.renvevex.ims.bs.model.BsLbtypeSpclModel;
import com.renvevex.ims.bs.model.BsLogModel;
import com.renvevex.ims.bs.model.BsLotnoRegModel;
import com.renvevex.ims.bs.model.BsLpnRegDetailsModel;
import com.renvevex.ims.bs.model.BsLpnRegPackModel;
import com.renvevex.ims.bs.model.BsLpnRegReturnModel;
import com.renvevex.ims.bs.model.BsLpnRegSimpleModel;
import com.renvevex.ims.bs.model.BsLpnStockModel;
import com.renvevex.ims.bs.model.BsMfModel;
import com.renvevex.ims.bs.model.BsMoGeneralModel;
import com.renvevex.ims.bs.model.BsMoLbtypeModel;
import com.renvevex.ims.bs.model.BsMoMasModel;
import com.renvevex.ims.bs.model.BsMoMnMtoolRequireChangeModel;
import com.renvevex.ims.bs.model.BsMoMnMtrlQueryModel;
import com.renvevex.ims.bs.model.BsMoMnPostRequireChangeModel;
import com.renvevex.ims.bs.model.BsMoMpQueryModel;
import com.renvevex.ims.bs.model.BsMoMtrlMergeQueryModel;
import com.renvevex.ims.bs.model.BsMoNotImsModel;
import com.renvevex.ims.bs.model.BsMoPqtyAdjustModel;
import com.renvevex.ims.bs.model.BsMoPrewkscfmModel;
import com.renvevex.ims.bs.model.BsMoRequireChangeModel;
import com.renvevex.ims.bs.model.BsMoSmtModel;
import com.renvevex.ims.bs.model.BsMpworkModel;
import com.renvevex.ims.bs.model.BsMpworkTypeModel;
import com.renvevex.ims.bs.model.BsMsdLvModel;
import com.renvevex.ims.bs.model.BsMsdSiModel;
import com.renvevex.ims.bs.model.BsMsdbeModel;
import com.renvevex.ims.bs.model.BsMtoolMdModel;
import com.renvevex.ims.bs.model.BsMtoolModel;
import com.renvevex.ims.bs.model.BsMtoolTypeModel;
import com.renvevex.ims.bs.model.BsMtrlLpnStockModel;
import com.renvevex.ims.bs.model.BsMtrlModel;
import com.renvevex.ims.bs.model.BsMtrlPreworkModel;
import com.renvevex.ims.bs.model.BsMtrlReplModel;
import com.renvevex.ims.bs.model.BsMtrlSkuHdModel;
import com.renvevex.ims.bs.model.BsMtrlStencilQueryModel;
import com.renvevex.ims.bs.model.BsMtrlTranInventedModel;
import com.renvevex.ims.bs.model.BsMtrlTranModel;
import com.renvevex.ims.bs.model.BsMtrlTypeModel;
import com.renvevex.ims.bs.model.BsNgAccModel;
import com.renvevex.ims.bs.model.BsNgItemModel;
import com.renvevex.ims.bs.model.BsNgTypeModel;
import com.renvevex.ims.bs.model.BsNomergeMtrlModel;
import com.renvevex.ims.bs.model.BsOlbruleModel;
import com.renvevex.ims.bs.model.BsOrgPrmModel;
import com.renvevex.ims.bs.model.BsOutMnQueryModel;
import com.renvevex.ims.bs.model.BsPhaseModel;
import com.renvevex.ims.bs.model.BsPhasePrmModel;
import com.renvevex.ims.bs.model.BsPlModel;
import com.renvevex.ims.bs.model.BsPostModel;
import com.renvevex.ims.bs.model.BsPrewkItemModel;
import com.renvevex.ims.bs.model.BsPrewkTypeModel;
import com.renvevex.ims.bs.model.BsProInfoModel;
import com.renvevex.ims.bs.model.BsProdLbModel;
import com.renvevex.ims.bs.model.BsProdSopModel;
import com.renvevex.ims.bs.model.BsPtModel;
import com.renvevex.ims.bs.model.BsQueueModel;
import com.renvevex.ims.bs.model.BsRcModel;
import com.renvevex.ims.bs.model.BsShiftModel;
import com.renvevex.ims.bs.model.BsSkuGrpModel;
import com.renvevex.ims.bs.model.BsSkuTypeHdModel;
import com.renvevex.ims.bs.model.BsSlModel;
import com.renvevex.ims.bs.model.BsSpareMdModel;
import com.renvevex.ims.bs.model.BsSpareModel;
import com.renvevex.ims.bs.model.BsSpareTypeModel;
import com.renvevex.ims.bs.model.BsSpcCcntModel;
import com.renvevex.ims.bs.model.BsSpcCmtaModel;
import com.renvevex.ims.bs.model.BsSpcCoefXmedModel;
import com.renvevex.ims.bs.model.BsSpcCoefXmrModel;
import com.renvevex.ims.bs.model.BsSpcCoefXrModel;
import com.renvevex.ims.bs.model.BsSpcCoefXsModel;
import com.renvevex.ims.bs.model.BsSpcExceModel;
import com.renvevex.ims.bs.model.BsSpcRuleModel;
import com.renvevex.ims.bs.model.BsSpcScntModel;
import com.renvevex.ims.bs.model.BsSpcSmtaModel;
import com.renvevex.ims.bs.model.BsSpcStdModel;
import com.renvevex.ims.bs.model.BsSpecsHdModel;
import com.renvevex.ims.bs.model.BsSplPrjModel;
import com.renvevex.ims.bs.model.BsStdCyModel;
import com.renvevex.ims.bs.model.BsStoreModel;
import com.renvevex.ims.bs.model.BsStorelocModel;
import com.renvevex.ims.bs.model.BsStorelocTranModel;
import com.renvevex.ims.bs.model.BsStorerackModel;
import com.renvevex.ims.bs.model.BsStoresubModel;
import com.renvevex.ims.bs.model.BsSupModel;
import com.renvevex.ims.bs.model.BsSwhColourModel;
import com.renvevex.ims.bs.model.BsSwhDevModel;
import com.renvevex.ims.bs.model.BsSwhDmdModel;
import com.renvevex.ims.bs.model.BsSwhRoadwayDevModel;
import com.renvevex.ims.bs.model.BsSwhRoadwayModel;
import com.renvevex.ims.bs.model.BsTcModel;
import com.renvevex.ims.bs.model.BsTeamModel;
import com.renvevex.ims.bs.model.BsTpAttrModel;
import com.renvevex.ims.bs.model.BsTpModel;
import com.renvevex.ims.bs.model.BsUrgentMtrlModel;
import com.renvevex.ims.bs.model.BsUserManageRangeModel;
import com.renvevex.ims.bs.model.BsVmStockModel;
import com.renvevex.ims.bs.model.BsWaitLocModel;
import com.renvevex.ims.bs.model.BsWcModel;
import com.renvevex.ims.bs.model.BsWechatModel;
import com.renvevex.ims.bs.model.BsWecomModel;
import com.renvevex.ims.bs.model.BsWorklvModel;
import com.renvevex.ims.bs.model.BsWorkotModel;
import com.renvevex.ims.bs.model.BsWpModel;
import com.renvevex.ims.bs.model.BsWpWuModel;
import com.renvevex.ims.bs.model.BsWpclApiModel;
import com.renvevex.ims.bs.model.BsWpclBehaviorModel;
import com.renvevex.ims.bs.model.BsWpclCustomCssModel;
import com.renvevex.ims.bs.model.BsWpclDevDataModel;
import com.renvevex.ims.bs.model.BsWpclInstructModel;
import com.renvevex.ims.bs.model.BsWpclJarModel;
import com.renvevex.ims.bs.model.BsWpclLocModel;
import com.renvevex.ims.bs.model.BsWpclLocdefBehaviorModel;
import com.renvevex.ims.bs.model.BsWpclLogModel;
import com.renvevex.ims.bs.model.BsWpclStepModel;
import com.renvevex.ims.bs.model.BsWplanGeneralModel;
import com.renvevex.ims.bs.model.BsWplanMasModel;
import com.renvevex.ims.bs.model.BsWplanModel;
import com.renvevex.ims.bs.model.BsWplanNotImsModel;
import com.renvevex.ims.bs.model.BsWplanPcbModel;
import com.renvevex.ims.bs.model.BsWplanSmtModel;
import com.renvevex.ims.bs.model.BsWpmtoolModel;
import com.renvevex.ims.bs.model.BsWpmtrlModel;
import com.renvevex.ims.bs.model.BsWpparmModel;
import com.renvevex.ims.bs.model.BsWppostModel;
import com.renvevex.ims.bs.model.BsWruleModel;
import com.renvevex.ims.bs.model.BsWuModel;
import com.renvevex.ims.bs.service.BsPrintCommonService;
import com.renvevex.ims.bs.wcs.agv.controller.AgvApiController;
import com.renvevex.ims.bs.wcs.agv.haikang.controller.HikRcsCallbackController;
import com.renvevex.ims.bs.wcs.agv.haikang.controller.HikRcsMockController;
import com.renvevex.ims.bs.wcs.inductshelf.controller.InductShelfApiController;
import com.renvevex.ims.bs.wcs.inductshelf.noc.controller.NocInductShelfCallbackController;
import com.renvevex.ims.bs.wcs.inductshelf.noc.controller.NocInductShelfMockController;
import com.renvevex.ims.bs.wcs.inductshelf.ruiwei.controller.RuiweiInductShelfCallbackController;
import com.renvevex.ims.bs.wcs.inductshelf.ruiwei.controller.RuiweiInductShelfMockController;
import com.renvevex.ims.bs.wcs.lightshelf.controller.LightShelfApiController;
import com.renvevex.ims.bs.wcs.lightshelf.hofon.controller.HofonLightShelfMockController;
import com.renvevex.ims.bs.wcs.smarttower.controller.SmartTowerApiController;
import com.renvevex.ims.bs.wcs.smarttower.zku.controller.ZkuSmartTowerCallbackController;
import com.renvevex.ims.bs.wcs.smarttower.zku.controller.ZkuSmartTowerMockController;
import com.renvevex.ims.bs.wcs.smartwarehouse.controller.SmartWarehouseApiController;
import com.renvevex.ims.bs.wcs.smartwarehouse.zku.controller.ZkuSmartWarehouseCallbackController;
import com.renvevex.ims.bs.wcs.smartwarehouse.zku.controller.ZkuSmartWarehouseMockController;
import com.renvevex.ims.fa.core.util.BeanDto;
import com.renvevex.ims.fa.web.util.AbstractBeanConfig;

/**
 * Declares no fields of its own. Whatever add collects is kept by AbstractBeanConfig, so the
 * registrations exist only once a BsRun has been constructed. Code that needs the bs entries
 * therefore has to create an instance; referring to the class alone does not run any of these add
 * calls.
 */
public class BsRun extends AbstractBeanConfig {
    /**
     * Every entry is a class literal, so renaming or moving a registered class breaks compilation
     * here rather than at run time, and the matching import above has to change with it. BsBasic
     * is built with its no-argument constructor and passed to add as an object, while every other
     * entry is wrapped in a BeanDto, so add accepts both forms. BsBasic has no import because it
     * is in this same package.
     */
    public BsRun() {
        // 通用基础
        this.add(new BsBasic());

        // 控制器
        this.add(new BeanDto(BsController.class));
        // The test controller is added next to the main controller with nothing around it, so it
        // is registered on every construction, exactly like BsController.
        this.add(new BeanDto(BsTestController.class));
        // This controller comes from the same controller package as the two above it. The
        // interface controllers that follow are imported from the wcs packages instead.
        this.add(new BeanDto(BsAgvManageController.class));
        // 代码仓、海康、AGV接口
        this.add(new BeanDto(AgvApiController.class));
        // AgvApiController is in wcs.agv.controller, while this callback controller and the mock
        // controller after it come from a subpackage of wcs.agv. Each device group below repeats
        // this shape: one API controller followed by controllers from a subpackage.
        this.add(new BeanDto(HikRcsCallbackController.class));
        this.add(new BeanDto(HikRcsMockController.class));
        // 代码仓灯架接口
        this.add(new BeanDto(LightShelfApiController.class));
        // The light-shelf group registers only its API controller and this mock controller. No
        // callback controller for it is imported, so unlike the AGV, tower and warehouse groups,
        // it adds just two entries.
        this.add(new BeanDto(HofonLightShelfMockController.class));
        // 代码仓智能货塔接口
        this.add(new BeanDto(SmartTowerApiController.class));
        // The order here is callback then mock, matching the AGV pair. Both classes come from the
        // same subpackage of wcs.smarttower.
        this.add(new BeanDto(ZkuSmartTowerCallbackController.class));
        this.add(new BeanDto(ZkuSmartTowerMockController.class));
        // 代码仓智能感应货架接口
        this.add(new BeanDto(InductShelfApiController.class));
        // In this group the mock is added before the callback, which reverses the order used by
        // the neighbouring groups. Registration order within a device group therefore follows no
        // single rule.
        this.add(new BeanDto(NocInductShelfMockController.class));
        this.add(new BeanDto(NocInductShelfCallbackController.class));
        //睿威智能感应货架接口
        this.add(new BeanDto(RuiweiInductShelfMockController.class));
        // This second callback and mock pair comes from a different subpackage of wcs.inductshelf
        // and has no API controller of its own. It sits under the same wcs.inductshelf package as
        // the InductShelfApiController registered above.
        this.add(new BeanDto(RuiweiInductShelfCallbackController.class));
        // 代码仓智能仓接口
        this.add(new BeanDto(SmartWarehouseApiController.class));
        // The smart-warehouse group closes the controller section with its API controller, then a
        // callback and a mock from one subpackage of wcs.smartwarehouse. Every add call after this
        // point registers a model class, except BsPrintCommonService inside the SPC block.
        this.add(new BeanDto(ZkuSmartWarehouseCallbackController.class));
        this.add(new BeanDto(ZkuSmartWarehouseMockController.class));
        // 基础数据
        this.add(new BeanDto(BsMtrlTypeModel.class));
        // From here on, each BeanDto is built from a model's Class object. What add does with that
        // class, and whether the order of these calls matters to it, is decided in
        // AbstractBeanConfig, not in this constructor.
        this.add(new BeanDto(BsMsdLvModel.class));
        this.add(new BeanDto(BsCodeHdModel.class));
        this.add(new BeanDto(BsCurrencyModel.class));
        this.add(new BeanDto(BsMsdSiModel.class));
        this.add(new BeanDto(BsMsdbeModel.class));
        this.add(new BeanDto(BsOrgPrmModel.class));
        this.add(new BeanDto(BsGlobalPrmModel.class));
        this.add(new BeanDto(BsStoreModel.class));
        this.add(new BeanDto(BsStoresubModel.class));
        this.add(new BeanDto(BsStorerackModel.class));
        this.add(new BeanDto(BsMfModel.class));
        this.add(new BeanDto(BsCltHdModel.class));
        this.add(new BeanDto(BsCountryModel.class));

        // 设备
        this.add(new BeanDto(BsDevTypeModel.class));
        // The device classes are added in the order type, md, then device. The tool group below
        // and the spare group further down use the same three-step order.
        this.add(new BeanDto(BsDevMdModel.class));
        this.add(new BeanDto(BsDevModel.class));

        // 工装夹具
        this.add(new BeanDto(BsMtoolTypeModel.class));
        this.add(new BeanDto(BsMtoolMdModel.class));
        this.add(new BeanDto(BsMtoolModel.class));

        // 其他基础数据
        this.add(new BeanDto(BsMtrlModel.class));
        this.add(new BeanDto(BsPtModel.class));
        this.add(new BeanDto(BsPlModel.class));
        this.add(new BeanDto(BsStdCyModel.class));
        this.add(new BeanDto(BsUserManageRangeModel.class));
        this.add(new BeanDto(BsSpareTypeModel.class));
        this.add(new BeanDto(BsSpareMdModel.class));
        this.add(new BeanDto(BsSpareModel.class));
        this.add(new BeanDto(BsPhaseModel.class));
        this.add(new BeanDto(BsTcModel.class));
        this.add(new BeanDto(BsCustModel.class));

        // These five entries have no heading and continue the base-data run above. Blank lines and
        // heading comments here only separate source lines; add receives a single flat sequence of
        // calls.
        this.add(new BeanDto(BsGopModel.class));
        this.add(new BeanDto(BsPostModel.class));
        this.add(new BeanDto(BsEmpModel.class));
        this.add(new BeanDto(BsEmpShiftModel.class));
        this.add(new BeanDto(BsSupModel.class));
        // 仓库需求及库存相关数据
        this.add(new BeanDto(BsSwhDmdModel.class));
        this.add(new BeanDto(BsStorelocModel.class));
        this.add(new BeanDto(BsCadModel.class));
        this.add(new BeanDto(BsImpModel.class));
        this.add(new BeanDto(BsSwhColourModel.class));

        // 料品编码相关信息
        this.add(new BeanDto(BsSkuTypeHdModel.class));
        this.add(new BeanDto(BsWuModel.class));
        this.add(new BeanDto(BsLabelRuleHdModel.class));
        this.add(new BeanDto(BsLbFieldRelHdModel.class));
        this.add(new BeanDto(BsShiftModel.class));
        this.add(new BeanDto(BsWpWuModel.class));
        this.add(new BeanDto(BsSwhDevModel.class));
        this.add(new BeanDto(BsWpModel.class));
        this.add(new BeanDto(BsBomModel.class));

        // 异常管理
        this.add(new BeanDto(BsSlModel.class));
        this.add(new BeanDto(BsExceTypeModel.class));
        this.add(new BeanDto(BsNgItemModel.class));

        // BsExceModel stands alone between blank lines inside the exception heading. Moving a line
        // from one commented group to another changes only its position in the call sequence,
        // nothing else.
        this.add(new BeanDto(BsExceModel.class));

        this.add(new BeanDto(BsIdQrcodeModel.class));
        this.add(new BeanDto(BsNgTypeModel.class));
        this.add(new BeanDto(BsNgAccModel.class));

        // 条码管理
        this.add(new BeanDto(BsLbeleModel.class));
        this.add(new BeanDto(BsWruleModel.class));
        this.add(new BeanDto(BsPhasePrmModel.class));
        this.add(new BeanDto(BsFixtpModel.class));

        //报表条码管理（条码报表模式2.0）
        this.add(new BeanDto(BsLbeleRepModel.class));

        //工单备料
        this.add(new BeanDto(BsWpmtoolModel.class));
        this.add(new BeanDto(BsItemModel.class));
        this.add(new BeanDto(BsMpworkTypeModel.class));
        this.add(new BeanDto(BsMpworkModel.class));

        //组套料
        this.add(new BeanDto(BsSkuGrpModel.class));

        // 复杂、不合并、紧急物料
        this.add(new BeanDto(BsComplexMtrlHdModel.class));
        this.add(new BeanDto(BsNomergeMtrlModel.class));
        this.add(new BeanDto(BsUrgentMtrlModel.class));

        this.add(new BeanDto(BsCalModel.class));
        this.add(new BeanDto(BsWorkotModel.class));
        this.add(new BeanDto(BsWorklvModel.class));

        // AGV
        this.add(new BeanDto(BsAgvRcsModel.class));
        // AGV models start here and continue, mixed with other classes such as BsSplPrjModel and
        // BsMtrlSkuHdModel, through the scene and LPN entries. A second run of BsAgv models
        // appears much later, in the conveyor block, so a search by prefix finds them in both
        // places.
        this.add(new BeanDto(BsAgvMdModel.class));
        this.add(new BeanDto(BsAgvAreaModel.class));
        this.add(new BeanDto(BsAgvMapModel.class));
        this.add(new BeanDto(BsSplPrjModel.class));
        this.add(new BeanDto(BsMtrlSkuHdModel.class));
        // 代码仓工位
        this.add(new BeanDto(BsWppostModel.class));
        this.add(new BeanDto(BsAgvSceneModel.class));
        this.add(new BeanDto(BsAgvSceneConfigModel.class));

        // BsLbpoolModel is placed among the LPN-related AGV models without a heading of its own.
        this.add(new BeanDto(BsLbpoolModel.class));
        this.add(new BeanDto(BsAgvLpnMdModel.class));
        this.add(new BeanDto(BsAgvAreaLpnMdModel.class));
        this.add(new BeanDto(BsAgvMdLpnMdModel.class));

        this.add(new BeanDto(BsWpmtrlModel.class));
        // 代码仓智能仓

        this.add(new BeanDto(BsAgvPointModel.class));

        // 代码仓灯架
        this.add(new BeanDto(BsCustLbModel.class));
        this.add(new BeanDto(BsTpModel.class));
        this.add(new BeanDto(BsWpparmModel.class));

        //报余条码
        this.add(new BeanDto(BsLbtypeModel.class));
        this.add(new BeanDto(BsFaultTypeModel.class));
        this.add(new BeanDto(BsOlbruleModel.class));
        this.add(new BeanDto(BsFaultItemModel.class));
        this.add(new BeanDto(BsLbtypeSpclModel.class));

        //产品条码规则（产品条码生成规则不平台化）
        this.add(new BeanDto(BsProdLbModel.class));
        this.add(new BeanDto(BsRcModel.class));

        // AGV存货点
        this.add(new BeanDto(BsAgvPickdeskModel.class));

        // 巷道画布
        this.add(new BeanDto(BsSwhRoadwayModel.class));
        this.add(new BeanDto(BsSwhRoadwayDevModel.class));
        //计划单
        this.add(new BeanDto(BsWplanModel.class));
        // The plan classes are added with the base class first and then its variants. The BsMo
        // block after the two blank lines repeats four of these suffixes, General, Mas, Smt and
        // NotIms, in the same order.
        this.add(new BeanDto(BsWplanPcbModel.class));
        this.add(new BeanDto(BsWplanGeneralModel.class));
        this.add(new BeanDto(BsWplanMasModel.class));
        this.add(new BeanDto(BsWplanSmtModel.class));
        this.add(new BeanDto(BsWplanNotImsModel.class));


        this.add(new BeanDto(BsMoGeneralModel.class));
        this.add(new BeanDto(BsMoMasModel.class));
        this.add(new BeanDto(BsMoSmtModel.class));
        this.add(new BeanDto(BsMoNotImsModel.class));
        this.add(new BeanDto(BsMoPqtyAdjustModel.class));
        this.add(new BeanDto(BsMoRequireChangeModel.class));
        this.add(new BeanDto(BsMoMnPostRequireChangeModel.class));
        this.add(new BeanDto(BsMoMnMtoolRequireChangeModel.class));
        // The two BsAps classes close the BsMo block and have no heading of their own.
        this.add(new BeanDto(BsApsPlSchedModel.class));
        this.add(new BeanDto(BsApsWpSchedModel.class));

        // 料箱编码规则
        this.add(new BeanDto(BsLbruleModel.class));

        // Three of the BsLpnReg classes follow the box code rule model here. BsLpnRegReturnModel
        // is added separately, after BsInspectLocModel, so a search for the whole family has to
        // look past this block.
        this.add(new BeanDto(BsLpnRegPackModel.class));
        this.add(new BeanDto(BsLpnRegDetailsModel.class));
        this.add(new BeanDto(BsLpnRegSimpleModel.class));

        this.add(new BeanDto(BsInspectLocModel.class));
        this.add(new BeanDto(BsLpnRegReturnModel.class));

        //单据日志表
        this.add(new BeanDto(BsDocLogModel.class));

        //业务交易记录
        this.add(new BeanDto(BsMtrlTranModel.class));
        // The three transaction-record models are registered one after another under a single
        // heading.
        this.add(new BeanDto(BsStorelocTranModel.class));
        this.add(new BeanDto(BsMtrlTranInventedModel.class));

        //通用队列
        this.add(new BeanDto(BsQueueModel.class));

        //库存
        this.add(new BeanDto(BsLpnStockModel.class));
        // The three stock models are grouped together, with the LPN stock model added first.
        this.add(new BeanDto(BsVmStockModel.class));
        this.add(new BeanDto(BsMtrlLpnStockModel.class));

        //到货
        this.add(new BeanDto(BsDnLocModel.class));
        this.add(new BeanDto(BsMtrlReplModel.class));

        //业务日志
        this.add(new BeanDto(BsLogModel.class));

        //访问日志
        this.add(new BeanDto(BsWpclLogModel.class));

        //预留量模块
        this.add(new BeanDto(BsMtrlPreworkModel.class));

        //文件管理
        this.add(new BeanDto(BsFileDirModel.class));
        // File and image models alternate between a directory class and an entry class.
        // BsLabelTempModel and BsMoLbtypeModel are added in this same block.
        this.add(new BeanDto(BsFileModel.class));
        this.add(new BeanDto(BsImgDirModel.class));
        this.add(new BeanDto(BsImgModel.class));
        this.add(new BeanDto(BsLabelTempModel.class));
        this.add(new BeanDto(BsMoLbtypeModel.class));

        //输送带项目
        this.add(new BeanDto(BsAgvTaskQueueModel.class));
        // The conveyor-project classes reuse the BsAgv prefix. This is the second run of AGV
        // models mentioned above, and it ends with the API log model.
        this.add(new BeanDto(BsAgvLpnPointModel.class));
        this.add(new BeanDto(BsAgvCtuApplyModel.class));
        this.add(new BeanDto(BsAgvRcsTaskModel.class));
        this.add(new BeanDto(BsAgvStorelocPrelockModel.class));
        this.add(new BeanDto(BsAgvLpnStorelocModel.class));
        this.add(new BeanDto(BsAgvApiLogModel.class));

        //combo
        this.add(new BeanDto(BsMoMpQueryModel.class));
        // These query models go through the same BeanDto form as the table models, so add sees no
        // difference between query and table classes.
        this.add(new BeanDto(BsMoMtrlMergeQueryModel.class));
        this.add(new BeanDto(BsOutMnQueryModel.class));

        //质量
        this.add(new BeanDto(BsExceDocModel.class));
        this.add(new BeanDto(BsWcModel.class));
        this.add(new BeanDto(BsProInfoModel.class));
        this.add(new BeanDto(BsExceDocHandleModel.class));
        this.add(new BeanDto(BsExceTemplateModel.class));
        this.add(new BeanDto(BsTeamModel.class));
        this.add(new BeanDto(BsTpAttrModel.class));

        //入库
        this.add(new BeanDto(BsLotnoRegModel.class));

        //bom比对
        this.add(new BeanDto(BsBomCompareModel.class));
        //寻址
        this.add(new BeanDto(BsWaitLocModel.class));


        // 通用查询
        this.add(new BeanDto(BsMoMnMtrlQueryModel.class));
        // Two more query models follow here. The board and exception-query models after them are
        // the last query entries before the prewk block.
        this.add(new BeanDto(BsMtrlStencilQueryModel.class));

        //质量问题单通知看板
        this.add(new BeanDto(BsExceDocToBeProcessedBoardModel.class));
        //异常查询
        this.add(new BeanDto(BsExceDocQueryModel.class));

        //备料清单
        this.add(new BeanDto(BsPrewkTypeModel.class));
        this.add(new BeanDto(BsPrewkItemModel.class));
        this.add(new BeanDto(BsMoPrewkscfmModel.class));

        // The BsWpcl block has no heading. BsWpclLogModel is not in it; that class is registered
        // earlier, under the access-log heading. BsProdSopModel sits between two of the BsWpcl
        // entries.
        this.add(new BeanDto(BsWpclApiModel.class));
        this.add(new BeanDto(BsWpclStepModel.class));
        this.add(new BeanDto(BsWpclInstructModel.class));
        this.add(new BeanDto(BsWpclLocModel.class));
        this.add(new BeanDto(BsWpclBehaviorModel.class));
        this.add(new BeanDto(BsWpclDevDataModel.class));
        this.add(new BeanDto(BsWpclCustomCssModel.class));
        this.add(new BeanDto(BsWpclJarModel.class));
        this.add(new BeanDto(BsProdSopModel.class));
        this.add(new BeanDto(BsWpclLocdefBehaviorModel.class));

        // BsWechatModel and BsDingModel share this untitled block with the notify query model.
        // BsWecomModel is registered separately as the very last entry.
        this.add(new BeanDto(BsExceQueueNotifyQueryModel.class));
        this.add(new BeanDto(BsWechatModel.class));
        this.add(new BeanDto(BsDingModel.class));


        // The SPC run starts with the rule model and the four BsSpcCoef models, then
        // BsSpcStdModel. It goes on, without headings, until BsSpecsHdModel.
        this.add(new BeanDto(BsSpcRuleModel.class));
        this.add(new BeanDto(BsSpcCoefXrModel.class));
        this.add(new BeanDto(BsSpcCoefXsModel.class));
        this.add(new BeanDto(BsSpcCoefXmedModel.class));
        this.add(new BeanDto(BsSpcCoefXmrModel.class));
        this.add(new BeanDto(BsSpcStdModel.class));

        this.add(new BeanDto(BsSpcSmtaModel.class));
        // This is the only class imported from the service package, yet it sits among the SPC
        // models and is wrapped in a BeanDto in exactly the same way as they are.
        this.add(new BeanDto(BsPrintCommonService.class));
        this.add(new BeanDto(BsSpcCmtaModel.class));

        this.add(new BeanDto(BsSpcScntModel.class));
        this.add(new BeanDto(BsSpcCcntModel.class));

        this.add(new BeanDto(BsSpcExceModel.class));

        // BsSpecsHdModel ends the SPC run without a heading, just before the client printer and
        // drying-device groups.
        this.add(new BeanDto(BsSpecsHdModel.class));
        // 客户打印机信息
        this.add(new BeanDto(BsClientPrinterModel.class));

        //除湿设备
        this.add(new BeanDto(BsDryLvModel.class));
        // New registrations appended after the final entry below still run in this constructor.
        // They are therefore added on every construction, after all the entries above them.
        this.add(new BeanDto(BsDryBeModel.class));

        //企业微信
        this.add(new BeanDto(BsWecomModel.class));
    }

    @Override
    public String getSystemCode() {
        // The code "bs" matches the package segment com.renvevex.ims.bs and the Bs prefix of every
        // registered class. Changing it changes the system code this config reports, without
        // renaming any of those classes.
        return "bs";
    }
}
