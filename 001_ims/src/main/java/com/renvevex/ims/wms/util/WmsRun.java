/*
 * Registers the WMS module's beans with AbstractBeanConfig. The constructor first adds WmsBasic,
 * then wraps each controller class and then each model class in a BeanDto and passes it to the
 * inherited add, in source order. getSystemCode supplies the fixed code "wms". All registration
 * happens in the constructor, so a controller or model is enabled by adding one add(new
 * BeanDto(...)) line here, and a class left out is not registered by this configuration.
 */
package com.renvevex.ims.wms.util;

import com.renvevex.ims.fa.core.util.BeanDto;
import com.renvevex.ims.fa.web.util.AbstractBeanConfig;
import com.renvevex.ims.pdademo.controller.PdaController;
import com.renvevex.ims.wms.controller.WmsAllotManageController;
import com.renvevex.ims.wms.controller.WmsBackManageController;
import com.renvevex.ims.wms.controller.WmsBadBackManageController;
import com.renvevex.ims.wms.controller.WmsBillMpManageController;
import com.renvevex.ims.wms.controller.WmsController;
import com.renvevex.ims.wms.controller.WmsMoMpManageController;
import com.renvevex.ims.wms.controller.WmsMsdManageController;
import com.renvevex.ims.wms.controller.WmsPutInManageController;
import com.renvevex.ims.wms.controller.WmsPutOutManageController;
import com.renvevex.ims.wms.controller.WmsRcvManageController;
import com.renvevex.ims.wms.controller.WmsRoManageController;
import com.renvevex.ims.wms.controller.WmsSmartstoreManageController;
import com.renvevex.ims.wms.controller.WmsSolderAndGlueManageController;
import com.renvevex.ims.wms.controller.WmsStockManageAttrController;
import com.renvevex.ims.wms.controller.WmsStorageManageController;
import com.renvevex.ims.wms.controller.WmsTakeStockManageController;
import com.renvevex.ims.wms.controller.WmsTestController;
import com.renvevex.ims.wms.controller.WmsWaveManageController;
import com.renvevex.ims.wms.model.WmsAllocHdModel;
import com.renvevex.ims.wms.model.WmsAllotModel;
import com.renvevex.ims.wms.model.WmsAllotQueryModel;
import com.renvevex.ims.wms.model.WmsAnalyHdModel;
import com.renvevex.ims.wms.model.WmsAuxBadBackModel;
import com.renvevex.ims.wms.model.WmsAuxModel;
import com.renvevex.ims.wms.model.WmsAuxSupplyModel;
import com.renvevex.ims.wms.model.WmsBadBatchStorageManageModel;
import com.renvevex.ims.wms.model.WmsBatchStorageManageModel;
import com.renvevex.ims.wms.model.WmsBrwHdModel;
import com.renvevex.ims.wms.model.WmsBsLpnStockLockModel;
import com.renvevex.ims.wms.model.WmsBsLpnStockUnLockModel;
import com.renvevex.ims.wms.model.WmsBsMtrlModel;
import com.renvevex.ims.wms.model.WmsBsmsdDpBoxBoardModel;
import com.renvevex.ims.wms.model.WmsDisassyModel;
import com.renvevex.ims.wms.model.WmsErpDocTypeModel;
import com.renvevex.ims.wms.model.WmsFinaceCtrModel;
import com.renvevex.ims.wms.model.WmsHoldMtrlModel;
import com.renvevex.ims.wms.model.WmsLpnMergeRuleModel;
import com.renvevex.ims.wms.model.WmsLpnNosTorelocBoardModel;
import com.renvevex.ims.wms.model.WmsMnBadModel;
import com.renvevex.ims.wms.model.WmsMnCustomModel;
import com.renvevex.ims.wms.model.WmsMnOtherModel;
import com.renvevex.ims.wms.model.WmsMnProdModel;
import com.renvevex.ims.wms.model.WmsMnProdShipModel;
import com.renvevex.ims.wms.model.WmsMnScrapModel;
import com.renvevex.ims.wms.model.WmsMnSupSrModel;
import com.renvevex.ims.wms.model.WmsMsdBakeManageModel;
import com.renvevex.ims.wms.model.WmsMsdHkWarnBoardModel;
import com.renvevex.ims.wms.model.WmsMsdRemainExposeTimeQueryModel;
import com.renvevex.ims.wms.model.WmsMtrlChangeModel;
import com.renvevex.ims.wms.model.WmsMtrlChangeQueryModel;
import com.renvevex.ims.wms.model.WmsMtrlStoreAgeQueryModel;
import com.renvevex.ims.wms.model.WmsOutInspectModel;
import com.renvevex.ims.wms.model.WmsOutQcCfmModel;
import com.renvevex.ims.wms.model.WmsPreworkBoardModel;
import com.renvevex.ims.wms.model.WmsProdBatchStorageManageModel;
import com.renvevex.ims.wms.model.WmsProdNotInstoreWarnBoardModel;
import com.renvevex.ims.wms.model.WmsPtaskEmpModel;
import com.renvevex.ims.wms.model.WmsQtaMaterialShortageQueryModel;
import com.renvevex.ims.wms.model.WmsRemoveMtrlModel;
import com.renvevex.ims.wms.model.WmsRoHdLpnQueryModel;
import com.renvevex.ims.wms.model.WmsRoHdModel;
import com.renvevex.ims.wms.model.WmsRoReprintModel;
import com.renvevex.ims.wms.model.WmsRoTypeModel;
import com.renvevex.ims.wms.model.WmsRoTypePrmModel;
import com.renvevex.ims.wms.model.WmsSmartTowerSynthOperationModel;
import com.renvevex.ims.wms.model.WmsSruseBoardModel;
import com.renvevex.ims.wms.model.WmsStockQualityConfirmModel;
import com.renvevex.ims.wms.model.WmsStockSimpleAnalysisModel;
import com.renvevex.ims.wms.model.WmsStoreAgeQueryModel;
import com.renvevex.ims.wms.model.WmsStoreCfmHdBoardModel;
import com.renvevex.ims.wms.model.WmsStoreComparisonQueryModel;
import com.renvevex.ims.wms.model.WmsStoreLowForMesWarnBoardModel;
import com.renvevex.ims.wms.model.WmsStoreLowForSmtWarnBoardModel;
import com.renvevex.ims.wms.model.WmsStoreSynthBoardModel;
import com.renvevex.ims.wms.model.WmsSwhQueueModel;
import com.renvevex.ims.wms.model.WmsThreeMtrlModel;
import com.renvevex.ims.wms.model.WmsTranClsModel;
import com.renvevex.ims.wms.model.WmsTsHdBalanceModel;
import com.renvevex.ims.wms.model.WmsTsHdBalanceQueryModel;
import com.renvevex.ims.wms.model.WmsTsHdCustomModel;
import com.renvevex.ims.wms.model.WmsTsHdModel;
import com.renvevex.ims.wms.model.WmsTsLpnDtModel;
import com.renvevex.ims.wms.model.WmsTsSchCalModel;
import com.renvevex.ims.wms.model.WmsTsSchCustomModel;
import com.renvevex.ims.wms.model.WmsTsSchModel;
import com.renvevex.ims.wms.model.WmsWaveModel;
import com.renvevex.ims.wms.model.WmsWaveQueryModel;
import com.renvevex.ims.wms.model.WmsWayMtrlModel;

public class WmsRun extends AbstractBeanConfig {
    /**
     * Every registration runs once, when the configuration object is constructed; nothing is added
     * later.
     */
    public WmsRun() {
        // WmsBasic is passed to add as an object, not wrapped in a BeanDto like every other entry,
        // and it is added before any controller.
        add(new WmsBasic());
        //controller begin
        add(new BeanDto(WmsController.class));
        add(new BeanDto(WmsTestController.class));
        add(new BeanDto(WmsRoManageController.class));
        add(new BeanDto(WmsRcvManageController.class));
        add(new BeanDto(WmsStockManageAttrController.class));
        add(new BeanDto(WmsStorageManageController.class));
        add(new BeanDto(WmsTakeStockManageController.class));
        add(new BeanDto(WmsMsdManageController.class));
        add(new BeanDto(WmsSolderAndGlueManageController.class));
        add(new BeanDto(WmsAllotManageController.class));
        add(new BeanDto(WmsWaveManageController.class));
        // PdaController comes from the pdademo package rather than wms.controller, yet it is
        // registered in the same controller block.
        add(new BeanDto(PdaController.class));
        add(new BeanDto(WmsBillMpManageController.class));
        add(new BeanDto(WmsMoMpManageController.class));
        add(new BeanDto(WmsBackManageController.class));
        add(new BeanDto(WmsBadBackManageController.class));
        add(new BeanDto(WmsPutInManageController.class));
        add(new BeanDto(WmsPutOutManageController.class));
        // Last controller; everything after this line registers model classes.
        add(new BeanDto(WmsSmartstoreManageController.class));
        //controller end

        // 仓库
        add(new BeanDto(WmsFinaceCtrModel.class));
        //作业单类型
        add(new BeanDto(WmsRoTypeModel.class));
        //作业单类型参数设置
        add(new BeanDto(WmsRoTypePrmModel.class));
        //物料基础
        add(new BeanDto(WmsBsMtrlModel.class));
        //事务处理类型
        add(new BeanDto(WmsTranClsModel.class));
        //库存作业单新增(入库 入境 一般 到货)
        add(new BeanDto(WmsRoHdModel.class));
        //生产接料
        add(new BeanDto(WmsMnProdModel.class));
        //良品退仓
        add(new BeanDto(WmsMnBadModel.class));
        //辅料入库
        add(new BeanDto(WmsAuxModel.class));
        //辅料归还
        add(new BeanDto(WmsAuxSupplyModel.class));
        // 原材料冻结
        add(new BeanDto(WmsBsLpnStockLockModel.class));
        // 原材料品质确认
        add(new BeanDto(WmsStockQualityConfirmModel.class));
        // 原材料解冻
        add(new BeanDto(WmsBsLpnStockUnLockModel.class));
        // LPN合并规则
        add(new BeanDto(WmsLpnMergeRuleModel.class));
        // 补打印标签
        add(new BeanDto(WmsRoReprintModel.class));
        // 批次来料收货
        add(new BeanDto(WmsBatchStorageManageModel.class));
        // 配送日历
        add(new BeanDto(WmsTsSchCalModel.class));
        // 配送计划
        add(new BeanDto(WmsTsSchModel.class));
        // 配送计划明细
        add(new BeanDto(WmsTsSchCustomModel.class));
        //批次退貨收貨
        add(new BeanDto(WmsBadBatchStorageManageModel.class));
        //批次生產上料
        add(new BeanDto(WmsProdBatchStorageManageModel.class));
        //批次配送入库(调拨单)
        add(new BeanDto(WmsTsHdModel.class));
        // Registered next to WmsTsHdModel and before WmsTsHdCustomModel, inside the batch delivery
        // group.
        add(new BeanDto(WmsTsLpnDtModel.class));
        //修改描述
        add(new BeanDto(WmsTsHdCustomModel.class));
        // Placed directly after WmsTsHdCustomModel, before the transfer-order entry.
        add(new BeanDto(WmsTsHdBalanceModel.class));
        // 调拨单
        add(new BeanDto(WmsAllotModel.class));
        // MSD基础
        add(new BeanDto(WmsMsdBakeManageModel.class));
        // 供应商退货
        add(new BeanDto(WmsMnSupSrModel.class));
        // 报废
        add(new BeanDto(WmsMnScrapModel.class));
        // 辅料备货
        add(new BeanDto(WmsHoldMtrlModel.class));
        // 生产其它
        add(new BeanDto(WmsMnOtherModel.class));
        // 客户退货
        add(new BeanDto(WmsMnCustomModel.class));
        // 生产完工
        add(new BeanDto(WmsMnProdShipModel.class));
        // 辅料撤离
        add(new BeanDto(WmsRemoveMtrlModel.class));
        // 三角车
        add(new BeanDto(WmsThreeMtrlModel.class));
        // 在途盘点
        add(new BeanDto(WmsWayMtrlModel.class));
        //人员离岗
        add(new BeanDto(WmsPtaskEmpModel.class));
        //波次主档
        add(new BeanDto(WmsWaveModel.class));
        // Registered right after the wave master model, together with WmsAllocHdModel.
        add(new BeanDto(WmsAnalyHdModel.class));
        // Second entry that follows the wave master model.
        add(new BeanDto(WmsAllocHdModel.class));
        //成品出货品质抽检
        add(new BeanDto(WmsOutQcCfmModel.class));
        //坏件返回
        add(new BeanDto(WmsAuxBadBackModel.class));
        //出货品质抽检
        add(new BeanDto(WmsOutInspectModel.class));
        //辅料MSD库存查询
        add(new BeanDto(WmsMtrlStoreAgeQueryModel.class));
        // Follows the auxiliary-material MSD stock query entry.
        add(new BeanDto(WmsStoreAgeQueryModel.class));
        //ERP单据查询
        add(new BeanDto(WmsErpDocTypeModel.class));
        // Registered between the ERP document query and the wave query.
        add(new BeanDto(WmsSwhQueueModel.class));
        //波次查询
        add(new BeanDto(WmsWaveQueryModel.class));
        // Placed after the wave query and before the material whole-pallet query.
        add(new BeanDto(WmsTsHdBalanceQueryModel.class));
        //物料整盘查询
        add(new BeanDto(WmsRoHdLpnQueryModel.class));
        //库存对比信息查询
        add(new BeanDto(WmsStoreComparisonQueryModel.class));
        //调拨差异查询
        add(new BeanDto(WmsAllotQueryModel.class));
        //提升机同步放货
        add(new BeanDto(WmsSmartTowerSynthOperationModel.class));
        //库存简单分析
        add(new BeanDto(WmsStockSimpleAnalysisModel.class));
        // Follows the simple stock analysis entry.
        add(new BeanDto(WmsBrwHdModel.class));
        //质量检验单号物料短缺查询
        add(new BeanDto(WmsQtaMaterialShortageQueryModel.class));
        //物料变更
        add(new BeanDto(WmsMtrlChangeModel.class));
        //物料拆解
        add(new BeanDto(WmsDisassyModel.class));
        //MSD物料时间查询
        add(new BeanDto(WmsMsdRemainExposeTimeQueryModel.class));
        // Placed after the MSD time query and before the board models.
        add(new BeanDto(WmsMtrlChangeQueryModel.class));
        //提升机库存不足看板
        add(new BeanDto(WmsStoreLowForSmtWarnBoardModel.class));
        //MES库存不足看板
        add(new BeanDto(WmsStoreLowForMesWarnBoardModel.class));
        //入库确认后待上架库存看板
        add(new BeanDto(WmsStoreCfmHdBoardModel.class));
        //待收货采购订单看板
        add(new BeanDto(WmsLpnNosTorelocBoardModel.class));
        //未入仓超时警告看板
        add(new BeanDto(WmsProdNotInstoreWarnBoardModel.class));
        //盘盈盘亏确认看板
        add(new BeanDto(WmsSruseBoardModel.class));
        //MSD物料控制看板
        add(new BeanDto(WmsBsmsdDpBoxBoardModel.class));
        //MSD待放入物料看板
        add(new BeanDto(WmsPreworkBoardModel.class));
        //MSD警告看板
        add(new BeanDto(WmsMsdHkWarnBoardModel.class));
        //入库汇总看板
        add(new BeanDto(WmsStoreSynthBoardModel.class));
    }

    /**
     * Returns the same literal "wms" on every call; it does not depend on any registered bean.
     */
    public String getSystemCode() {
        return "wms";
    }
}
