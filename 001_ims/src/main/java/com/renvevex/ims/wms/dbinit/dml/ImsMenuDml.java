/*
 * Builds the warehouse module's menu tree together with the access entries of each page. The
 * constructor creates one MenuDto per node, passing an id, a number, a Chinese title, a kind ("m"
 * for folder nodes with an empty path, "i" for pages with a path), an icon, three flags, a module
 * code and a parent id. It then attaches the model classes or endpoint paths the page may reach,
 * and passes the node to the inherited add. Nodes refer to one another only through the parent-id
 * string. A single local variable is reused, so each node is fully set up and added before the
 * next assignment replaces it.
 */
package com.renvevex.ims.wms.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.web.util.BaseImsMenuDml;
import com.renvevex.ims.fa.web.util.MenuDto;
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

/**
 * Subclass of BaseImsMenuDml whose whole content is its constructor. It declares no fields or
 * methods, so its menu data reaches the base class only through the add calls made during
 * construction.
 */
@DbMetaData
public class ImsMenuDml extends BaseImsMenuDml {
    /**
     * Registers every node in source order. Every parent id that is defined in this constructor is
     * added before the children that name it. Ids such as bs1000, bs2399 and bs2400 are used as
     * parents but are never created here.
     */
    public ImsMenuDml() {
        // Starts as null and is overwritten by each new MenuDto. The constructor keeps no list of
        // its own, so a node that is not passed to add before the next assignment is no longer
        // reachable from this code.
        MenuDto menuDto = null;
        // Root folder: kind "m", empty path, number 20, module "wms", and an empty parent id,
        // unlike every other node here. Most groups below name "wms1000" as parent. The
        // humidity-sensitive folder and three board or query pages name bs ids instead.
        menuDto = new MenuDto("wms1000", 20, "仓库管理系统", "m", "", "pg-icon-cangkuguanli", true, true, true, "wms", "");
        // The root is added before any child that points to it by the string "wms1000".
        this.add(menuDto);
        // Folder for warehouse master data. Its number 4 is the lowest among the wms1000 folders
        // defined here, ahead of receiving (12), inbound (16) and storage locations (20). Like the
        // root and the receiving folder it passes true as the third flag; the later folders pass
        // false.
        menuDto = new MenuDto("wms1050", 4, "仓库基础资料维护", "m", "", "", true, true, true, "wms", "wms1000");
        this.add(menuDto);
        // First page node: kind "i", a path under "wms/", no icon and flags true,false,false. That
        // flag pattern is used here by pages whose access is declared through model classes or by
        // web-style paths. Inside a folder the numbers mostly follow (n−1)×4 with the first child
        // at 1: .002 gets 4, .003 gets 8 and .004 gets 12.
        menuDto = new MenuDto("wms1050.001", 1, "仓库物料属性维护", "i", "wms/wmsBsMtrl", "", true, false, false, "wms", "wms1050");
        // The one-argument form attaches the model class without naming any operation. Other
        // blocks use an operation array to narrow this, or call remove afterwards to trim it.
        menuDto.addAuthority(WmsBsMtrlModel.class);
        // Every block follows the same order: construct, attach authorities, then add.
        this.add(menuDto);
        // Second master-data page. Its number 4 = (2−1)×4 matches the spacing rule.
        menuDto = new MenuDto("wms1050.002", 4, "交易类别维护", "i", "wms/wmsTranCls", "", true, false, false, "wms", "wms1050");
        menuDto.addAuthority(WmsTranClsModel.class);
        this.add(menuDto);
        // Number 8 = (3−1)×4. The page is bound to WmsFinaceCtrModel as the only authority source.
        menuDto = new MenuDto("wms1050.003", 8, "财务时间控制维护", "i", "wms/wmsFinaceCtr", "", true, false, false, "wms", "wms1050");
        menuDto.addAuthority(WmsFinaceCtrModel.class);
        this.add(menuDto);
        // Number 12 = (4−1)×4. This is the last child of wms1050 defined here.
        menuDto = new MenuDto("wms1050.004", 12, "ERP单据类型维护", "i", "wms/wmsErpDocType", "", true, false, false, "wms", "wms1050");
        menuDto.addAuthority(WmsErpDocTypeModel.class);
        this.add(menuDto);


        // Receiving folder, number 12, with an icon and true as the third flag, the same as
        // wms1050. Its children mix model-bound web pages with scan pages that list endpoint
        // paths.
        menuDto = new MenuDto("wms1100", 12, "收料管理", "m", "", "pg-icon-lingliaoguanli", true, true, true, "wms", "wms1000");
        this.add(menuDto);
        // Number 1, the first child of wms1100.
        menuDto = new MenuDto("wms1100.001", 1, "收料类型维护", "i", "wms/wmsRoType", "", true, false, false, "wms", "wms1100");
        menuDto.addAuthority(WmsRoTypeModel.class);
        // Besides the model-wide grant, the "/initWmsRoPrm" suffix is tied to the add operation
        // name on the same model. The suffix starts with a slash and is given relative to the
        // model class, not as a full path.
        menuDto.addAuthority("add", WmsRoTypeModel.class, "/initWmsRoPrm");
        this.add(menuDto);
        // Number 36 = (10−1)×4. The spacing rule is kept even though the child ids jump from .006
        // to .009 and .010.
        menuDto = new MenuDto("wms1100.010", 36, "来料序列LPN补打申请单维护", "i", "wms/wmsRoReprint", "", true, false, false, "wms", "wms1100");
        menuDto.addAuthority(WmsRoReprintModel.class);
        // The existence check is filed under add, like updatePrintData below. getPrintData is
        // filed under select, so reading and writing print data sit under different operation
        // names.
        menuDto.addAuthority("add", WmsRoReprintModel.class, "/checkStockExistLpn");
        menuDto.addAuthority("select", WmsRoReprintModel.class,"/getPrintData");
        menuDto.addAuthority("add", WmsRoReprintModel.class,"/updatePrintData");
        this.add(menuDto);


        // Number 2 breaks the (n−1)×4 rule, which would give 40. It falls between .001 (1) and
        // .002 (4), so id order and number order differ for this page.
        menuDto = new MenuDto("wms1100.011", 2, "收料策略维护", "i", "wms/wmsRoTypePrm", "", true, false, false, "wms", "wms1100");
        menuDto.addAuthority(WmsRoTypePrmModel.class);
        // The three lookups are all filed under select on WmsRoTypePrmModel, next to the
        // model-wide grant above.
        menuDto.addAuthority("select", WmsRoTypePrmModel.class,"/getWmsRoTypePrmData");
        menuDto.addAuthority("select", WmsRoTypePrmModel.class,"/getTreeData");
        menuDto.addAuthority("select", WmsRoTypePrmModel.class,"/getSearchData");
        this.add(menuDto);

        // Number 4 for .002 follows the rule. It sits right after the strategy page (2) when the
        // numbers are compared.
        menuDto = new MenuDto("wms1100.002", 4, "收料单维护", "i", "wms/wmsRoHd", "", true, false, false, "wms", "wms1100");
        menuDto.addAuthority(WmsRoHdModel.class);
        // Three selects cover the inspection grid and two material checks. The confirmation call
        // is filed under modify, so it is kept apart from the read-only lookups.
        menuDto.addAuthority("select", WmsRoHdModel.class, "/getInspectGridData");
        menuDto.addAuthority("select", WmsRoHdModel.class, "/checkWmsRoMtrl");
        menuDto.addAuthority("select", WmsRoHdModel.class, "/checkWmsRoMtrlComplex");
        menuDto.addAuthority("modify", WmsRoHdModel.class, "/confirmInspectData");
        this.add(menuDto);
        // First scan-style page: flags false,true,false and authorities given as full endpoint
        // paths with no model class. The same shape repeats across the other scan pages. The paths
        // share the prefix wms/wmsRoManage/pdaRo/, and the receiving mode (by LPN, material, box
        // or ASN) is the part that varies.
        menuDto = new MenuDto("wms1100.003", 8, "收料-按LPN", "i", "wms/wmsPdaRoByLpn", "", false, true, false, "wms", "wms1100");
        // The save endpoint is filed under select like the lookups, so a single operation name
        // covers both saving and reading for this page.
        menuDto.addAuthority("select", "wms/wmsRoManage/pdaRo/saveByLpn");
        menuDto.addAuthority("select", "wms/wmsRoManage/pdaRo/scanLpnFindRo");
        menuDto.addAuthority("select", "wms/wmsRoManage/pdaRo/getWmsRoMtrlDt");
        menuDto.addAuthority("select", "wms/wmsRoManage/pdaRo/pullToCheck");
        this.add(menuDto);
        // Number 12 = (4−1)×4. The endpoints mirror the by-LPN page with a ByMtrl suffix on each
        // lookup and save.
        menuDto = new MenuDto("wms1100.004", 12, "收料-按物料", "i", "wms/wmsPdaRoByMtrl", "", false, true, false, "wms", "wms1100");
        menuDto.addAuthority("select", "wms/wmsRoManage/pdaRo/saveByMtrl");
        menuDto.addAuthority("select", "wms/wmsRoManage/pdaRo/scanMtrlFindRo");
        menuDto.addAuthority("select", "wms/wmsRoManage/pdaRo/getWmsRoMtrlDtByMtrl");
        menuDto.addAuthority("select", "wms/wmsRoManage/pdaRo/pullToCheckByMtrl");
        this.add(menuDto);
        // Number 16 = (5−1)×4. Box-based receiving uses the same prefix with "Box" in the endpoint
        // names.
        menuDto = new MenuDto("wms1100.005", 16, "收料-按箱号", "i", "wms/wmsPdaRoByBox", "", false, true, false, "wms", "wms1100");
        menuDto.addAuthority("select", "wms/wmsRoManage/pdaRo/saveByBox");
        menuDto.addAuthority("select", "wms/wmsRoManage/pdaRo/scanBoxFindRo");
        menuDto.addAuthority("select", "wms/wmsRoManage/pdaRo/getWmsRoMtrlDtByBox");
        menuDto.addAuthority("select", "wms/wmsRoManage/pdaRo/pullToCheckByBox");
        this.add(menuDto);
        // Number 20 = (6−1)×4. This page lists three endpoints, with no scan-to-find call like the
        // LPN and box pages have.
        menuDto = new MenuDto("wms1100.006", 20, "收料-按ASN", "i", "wms/wmsPdaRoByAsn", "", false, true, false, "wms", "wms1100");
        menuDto.addAuthority("select", "/wms/wmsRoManage/pdaRo/saveByAsn");
        menuDto.addAuthority("select", "/wms/wmsRoManage/pdaRo/getWmsRoMtrlDtByAsn");
        menuDto.addAuthority("select", "/wms/wmsRoManage/pdaRo/pullToCheckByAsn");
        this.add(menuDto);
        // Number 32 = (9−1)×4. The page has a single save endpoint for initial stock loading by
        // LPN.
        menuDto = new MenuDto("wms1100.009", 32, "仓库初始化收料-按LPN", "i", "wms/wmsPdaRoStoreInitByLpn", "", false, true, false, "wms", "wms1100");
        menuDto.addAuthority("select", "wms/wmsRoManage/pdaRo/saveStoreInitByLpn");
        this.add(menuDto);


        /***********************************入库管理**************************************************/
        menuDto = new MenuDto("wms1150", 16, "入库管理", "m", "", "pg-icon-rukuguanli", true, true, false, "wms", "wms1000");
        // Adds the inbound folder created on the line above: number 16, an icon, and false as the
        // third flag. Its children mix batch confirmation web pages with scan confirmation pages.
        this.add(menuDto);
        // Number 1. This page and .004 use the same operation list and the same four suffixes,
        // each bound to its own model class.
        menuDto = new MenuDto("wms1150.001", 1, "批量入库确认", "i", "wms/wmsBatchStorageManage", "", true, false, false, "wms", "wms1150");
        // The array form names the operations to grant on the model: export, select, show, modify
        // and confirm. add, delete and import are not listed. The suffix grants below extend
        // modify and select only.
        menuDto.addAuthority(WmsBatchStorageManageModel.class,new String[]{"export","select","show","modify","confirm"});
        // Three modify suffixes and one select suffix. Edits to this list are not mirrored in the
        // bad-product block below, which repeats them on WmsBadBatchStorageManageModel.
        menuDto.addAuthority("modify", WmsBatchStorageManageModel.class,"/updatePrintData");
        menuDto.addAuthority("modify", WmsBatchStorageManageModel.class,"/disposePartition");
        menuDto.addAuthority("modify", WmsBatchStorageManageModel.class,"/disposeSelects");
        menuDto.addAuthority("select", WmsBatchStorageManageModel.class,"/queryDatas");
        this.add(menuDto);
        // Scan-style LPN confirmation under wms/wmsStorageManage/. The two endpoints for the
        // ScfmFlType local parameter also appear on the by-material page, so both pages reach the
        // same parameter calls.
        menuDto = new MenuDto("wms1150.002", 4, "入库确认-按LPN", "i", "wms/wmsPdaStorageAffirmLpn", "", false, true, false, "wms", "wms1150");
        menuDto.addAuthority("select", "wms/wmsStorageManage/saveStorageAffirmLpn");
        menuDto.addAuthority("select", "wms/wmsStorageManage/queryStoreCfmLpnDts");
        menuDto.addAuthority("select", "wms/wmsStorageManage/saveBsLocalPrmForScfmFlType");
        menuDto.addAuthority("select", "wms/wmsStorageManage/getScfmFlTypeBsLocalPrm");
        this.add(menuDto);
        // Number 8. It repeats the two parameter endpoints from the LPN page and adds
        // checkStorelocByMtrl for the material flow.
        menuDto = new MenuDto("wms1150.003", 8, "入库确认-按物料", "i", "wms/wmsPdaStorageAffirmMtrl", "", false, true, false, "wms", "wms1150");
        menuDto.addAuthority("select", "wms/wmsStorageManage/saveStorageAffirmMtrl");
        menuDto.addAuthority("select", "wms/wmsStorageManage/queryStoreCfmMtrlDts");
        menuDto.addAuthority("select", "wms/wmsStorageManage/checkStorelocByMtrl");
        menuDto.addAuthority("select", "wms/wmsStorageManage/saveBsLocalPrmForScfmFlType");
        menuDto.addAuthority("select", "wms/wmsStorageManage/getScfmFlTypeBsLocalPrm");
        this.add(menuDto);

        // Number 12. The array and the four suffixes match wms1150.001 exactly, but they are bound
        // to WmsBadBatchStorageManageModel.
        menuDto = new MenuDto("wms1150.004", 12, "不良品批量入库确认", "i", "wms/wmsBadBatchStorageManage", "", true, false, false, "wms", "wms1150");
        menuDto.addAuthority(WmsBadBatchStorageManageModel.class,new String[]{"export","select","show","modify","confirm"});
        menuDto.addAuthority("modify", WmsBadBatchStorageManageModel.class,"/updatePrintData");
        menuDto.addAuthority("modify", WmsBadBatchStorageManageModel.class,"/disposePartition");
        menuDto.addAuthority("modify", WmsBadBatchStorageManageModel.class,"/disposeSelects");
        menuDto.addAuthority("select", WmsBadBatchStorageManageModel.class,"/queryDatas");
        this.add(menuDto);

        // Number 16. The array holds the same five operation names in a different order (confirm
        // before modify). There is a single extra select suffix, queryCfmStoreCode.
        menuDto = new MenuDto("wms1150.005", 16, "产品批量入库确认", "i", "wms/wmsProdBatchStorageManage", "", true, false, false, "wms", "wms1150");
        menuDto.addAuthority(WmsProdBatchStorageManageModel.class,new String[]{"export","select","show","confirm","modify"});
        menuDto.addAuthority("select", WmsProdBatchStorageManageModel.class,"/queryCfmStoreCode");
        this.add(menuDto);

        // Storage location folder, number 20, parent wms1000. All its children are scan-style
        // pages.
        menuDto = new MenuDto("wms1200", 20, "储位管理", "m", "", "pg-icon-shangjiaguanli", true, true, false, "wms", "wms1000");
        this.add(menuDto);
        // Number 1, with a single save endpoint under wms/wmsPutInManage/pdaStorelocBind/.
        menuDto = new MenuDto("wms1200.001", 1, "储位绑定-按LPN", "i", "wms/wmsPdaStorelocBindByLpn", "", false, true, false, "wms", "wms1200");
        menuDto.addAuthority("select", "wms/wmsPutInManage/pdaStorelocBind/saveByLpn");
        this.add(menuDto);
        // Number 4. Besides the save, it can query LPN stock by material before binding.
        menuDto = new MenuDto("wms1200.002", 4, "储位绑定-按物料", "i", "wms/wmsPdaStorelocBindByMtrl", "", false, true, false, "wms", "wms1200");
        menuDto.addAuthority("select", "wms/wmsPutInManage/pdaStorelocBind/saveByMtrl");
        menuDto.addAuthority("select", "wms/wmsPutInManage/pdaStorelocBind/queryLpnStockByMtrl");
        this.add(menuDto);
        // Number 8. Binding by inbound lot uses one save endpoint under the same prefix.
        menuDto = new MenuDto("wms1200.003", 8, "储位绑定-按入库批次", "i", "wms/wmsPdaStorelocBindByLotno", "", false, true, false, "wms", "wms1200");
        menuDto.addAuthority("select", "wms/wmsPutInManage/pdaStorelocBind/saveByLotno");
        this.add(menuDto);
        // Number 12. The smart-tower flow has its own prefix pdaSmartTowerStorelocBind with three
        // endpoints: save, an execution-info query and a cancel call.
        menuDto = new MenuDto("wms1200.004", 12, "智能料塔储位绑定-按LPN", "i", "wms/wmsPdaSmartTowerStorelocBindByLpn", "", false, true, false, "wms", "wms1200");
        menuDto.addAuthority("select", "wms/wmsPutInManage/pdaSmartTowerStorelocBind/saveByLpn");
        menuDto.addAuthority("select", "wms/wmsPutInManage/pdaSmartTowerStorelocBind/queryTowerExcuteInfo");
        menuDto.addAuthority("select", "wms/wmsPutInManage/pdaSmartTowerStorelocBind/cancelStorelocBind");
        this.add(menuDto);

        // Number 16, with CTU binding under pdaCtuStorelocBind. ctuPreSched is filed under select
        // like the save.
        menuDto = new MenuDto("wms1200.005", 16, "CTU储位绑定-按LPN", "i", "wms/wmsPdaCtuStorelocBindByLpn", "", false, true, false, "wms", "wms1200");
        menuDto.addAuthority("select", "wms/wmsPutInManage/pdaCtuStorelocBind/saveByLpn");
        menuDto.addAuthority("select", "wms/wmsPutInManage/pdaCtuStorelocBind/ctuPreSched");
        this.add(menuDto);

        // Number 20. Both light-control endpoints sit under select next to the save.
        menuDto = new MenuDto("wms1200.006", 20, "亮灯货架储位绑定-按LPN", "i", "wms/wmsPdaLightStorelocBindByLpn", "", false, true, false, "wms", "wms1200");
        menuDto.addAuthority("select", "wms/wmsPutInManage/pdaLightStorelocBind/saveByLpn");
        menuDto.addAuthority("select", "wms/wmsPutInManage/pdaLightStorelocBind/closeLightForStoreLoc");
        menuDto.addAuthority("select", "wms/wmsPutInManage/pdaLightStorelocBind/onLightForStoreLoc");
        this.add(menuDto);

        // Number 28 = (8−1)×4. The slot for .007 (24) is not used by any node here.
        menuDto = new MenuDto("wms1200.008", 28, "待检位置绑定-按LPN", "i", "wms/wmsPdaInspectLocBindByLpn", "", false, true, false, "wms", "wms1200");
        menuDto.addAuthority("select", "wms/wmsPutInManage/pdaInspectLocBind/saveByLpn");
        this.add(menuDto);

        // Number 32. The query for materials still to bind comes before the save in the list.
        menuDto = new MenuDto("wms1200.009", 32, "待检位置绑定-按物料", "i", "wms/wmsPdaInspectLocBindByMtrl", "", false, true, false, "wms", "wms1200");
        menuDto.addAuthority("select", "wms/wmsPutInManage/pdaInspectLocBind/queryStayBindMtrlDetail");
        menuDto.addAuthority("select", "wms/wmsPutInManage/pdaInspectLocBind/saveByMtrl");
        this.add(menuDto);

        // Number 36. Location change by LPN uses the pdaStorelocChange prefix with one save.
        menuDto = new MenuDto("wms1200.010", 36, "储位调整-按LPN", "i", "wms/wmsPdaStorelocChangeByLpn", "", false, true, false, "wms", "wms1200");
        menuDto.addAuthority("select", "wms/wmsPutInManage/pdaStorelocChange/saveByLpn");
        this.add(menuDto);


        // Number 40. It adds queryLpnStockByStoreloc so the page can list stock at a location.
        menuDto = new MenuDto("wms1200.011", 40, "储位调整-按物料", "i", "wms/wmsPdaStorelocChangeByMtrl", "", false, true, false, "wms", "wms1200");
        menuDto.addAuthority("select", "wms/wmsPutInManage/pdaStorelocChange/saveByMtrl");
        menuDto.addAuthority("select", "wms/wmsPutInManage/pdaStorelocChange/queryLpnStockByStoreloc");
        this.add(menuDto);


        // Number 44, with a single save for moving a whole location.
        menuDto = new MenuDto("wms1200.012", 44, "储位调整-按储位", "i", "wms/wmsPdaStorelocChangeByStoreloc", "", false, true, false, "wms", "wms1200");
        menuDto.addAuthority("select", "wms/wmsPutInManage/pdaStorelocChange/saveByStoreloc");
        this.add(menuDto);

        // Number 48. Empty containers use bindByLpn rather than the saveByLpn name of the other
        // binding pages.
        menuDto = new MenuDto("wms1200.013", 48, "空容器储位绑定", "i", "wms/wmsPdaEmptyLpnStorelocBind", "", false, true, false, "wms", "wms1200");
        menuDto.addAuthority("select", "wms/wmsPutInManage/pdaEmptyLpnStorelocBind/bindByLpn");
        this.add(menuDto);

        // Number 52, the unbind counterpart using unbindByLpn.
        menuDto = new MenuDto("wms1200.014", 52, "空容器储位解绑", "i", "wms/wmsPdaEmptyLpnStorelocUnbind", "", false, true, false, "wms", "wms1200");
        menuDto.addAuthority("select", "wms/wmsPutInManage/pdaEmptyLpnStorelocUnbind/unbindByLpn");
        this.add(menuDto);

        // Number 56. Its endpoint sits under wms/wmsPutOutManage/ rather than wmsPutInManage/,
        // although the page stays in the storage location folder.
        menuDto = new MenuDto("wms1200.015", 56, "下架-按LPN", "i", "wms/wmsPdaPutOutByLpn", "", false, true, false, "wms", "wms1200");
        menuDto.addAuthority("select", "wms/wmsPutOutManage/pdaPutOut/saveByLpn");
        this.add(menuDto);

        // Number 60, put-away removal by location under the same put-out prefix.
        menuDto = new MenuDto("wms1200.016", 60, "下架-按储位", "i", "wms/wmsPdaPutOutByStoreloc", "", false, true, false, "wms", "wms1200");
        menuDto.addAuthority("select", "wms/wmsPutOutManage/pdaPutOut/saveByStoreloc");
        this.add(menuDto);

        // Number 64, the highest number in this folder. Induction-shelf binding uses its own
        // pdaInductShelfStorelocBind prefix.
        menuDto = new MenuDto("wms1200.017", 64, "感应货架储位绑定-按LPN", "i", "wms/wmsPdaInductShelfStorelocBindByLpn", "", false, true, false, "wms", "wms1200");
        menuDto.addAuthority("select", "wms/wmsPutInManage/pdaInductShelfStorelocBind/saveByLpn");
        this.add(menuDto);


        /********************************************调拨管理***********************************************/
        menuDto = new MenuDto("wms1300", 28, "调拨管理", "m", "", "pg-icon-tiaoboguanli", true, true, false, "wms", "wms1000");
        // Adds the transfer folder built on the line above: number 28, an icon, and false as the
        // third flag.
        this.add(menuDto);
        // Number 1, the transfer document page bound to WmsAllotModel.
        menuDto = new MenuDto("wms1300.001", 1, "调拨单维护", "i", "wms/wmsAllot", "", true, false, false, "wms", "wms1300");
        menuDto.addAuthority(WmsAllotModel.class);
        this.add(menuDto);

        // Number 8 = (3−1)×4. getWmsAllotBsLpnStockDt is also granted to the no-document page
        // .009, so both pages reach the same stock detail call.
        menuDto = new MenuDto("wms1300.003", 8, "调拨-按LPN", "i", "wms/wmsPdaAllotByLpn", "", false, true, false, "wms", "wms1300");
        menuDto.addAuthority("select", "wms/wmsAllotManage/pdaAllot/saveByLpn");
        menuDto.addAuthority("select", "wms/wmsAllotManage/pdaAllot/scanLpnFindAllot");
        menuDto.addAuthority("select", "wms/wmsAllotManage/pdaAllot/getWmsAllotMtrlDt");
        menuDto.addAuthority("select", "wms/wmsAllotManage/pdaAllot/getWmsAllotBsLpnStockDt");
        menuDto.addAuthority("select", "wms/wmsAllotManage/pdaAllot/getAllotByLpnInfos");
        this.add(menuDto);

        // Number 12. The material-based transfer uses ByMtrl variants of the detail endpoints.
        menuDto = new MenuDto("wms1300.004", 12, "调拨-按物料", "i", "wms/wmsPdaAllotByMtrl", "", false, true, false, "wms", "wms1300");
        menuDto.addAuthority("select", "wms/wmsAllotManage/pdaAllot/saveByMtrl");
        menuDto.addAuthority("select", "wms/wmsAllotManage/pdaAllot/getWmsAllotMtrlDtByMtrl");
        this.add(menuDto);
        menuDto.addAuthority("select", "wms/wmsAllotManage/pdaAllot/getWmsAllotStockMtrlDtByMtrl");
        menuDto.addAuthority("select", "wms/wmsAllotManage/pdaAllot/getAllotByMtrlInfos");
        this.add(menuDto);


        // Number 32 = (9−1)×4. The no-document LPN transfer saves through saveNotAllotByLpn and
        // reuses the stock detail endpoint of .003.
        menuDto = new MenuDto("wms1300.009", 32, "无单据调拨-按LPN", "i", "wms/wmsPdaAllotNotByLpn", "", false, true, false, "wms", "wms1300");
        menuDto.addAuthority("select", "wms/wmsAllotManage/pdaAllot/saveNotAllotByLpn");
        menuDto.addAuthority("select", "wms/wmsAllotManage/pdaAllot/getWmsAllotBsLpnStockDt");
        menuDto.addAuthority("select", "wms/wmsAllotManage/pdaAllot/getAllotNotByLpnInfos");
        this.add(menuDto);

        // Number 36, with material-based transfer without a document and a separate stock lookup
        // name.
        menuDto = new MenuDto("wms1300.010", 36, "无单据调拨-按物料", "i", "wms/wmsPdaAllotNotByMtrl", "", false, true, false, "wms", "wms1300");
        menuDto.addAuthority("select", "wms/wmsAllotManage/pdaAllot/saveNotAllotByMtrl");
        menuDto.addAuthority("select", "wms/wmsAllotManage/pdaAllot/getWmsNotAllotStockMtrlDtByMtrl");
        this.add(menuDto);

        // Number 44 = (12−1)×4. Transfer picking uses ByPick variants of the scan and detail
        // calls.
        menuDto = new MenuDto("wms1300.012", 44, "调拨领料", "i", "wms/wmsPdaAllotPickMatter", "", false, true, false, "wms", "wms1300");
        menuDto.addAuthority("select", "wms/wmsAllotManage/pdaAllot/saveAllotPickMatter");
        menuDto.addAuthority("select", "wms/wmsAllotManage/pdaAllot/scanLpnFindAllotByPick");
        menuDto.addAuthority("select", "wms/wmsAllotManage/pdaAllot/getWmsAllotMtrlDtByPick");
        menuDto.addAuthority("select", "wms/wmsAllotManage/pdaAllot/getWmsAllotMtrlDsByPick");
        this.add(menuDto);
        menuDto.addAuthority("confirm", "wms/wmsAllotManage/pdaAllot/wholeNeck");
        this.add(menuDto);

        /******************************************盘点管理****************************************************************/
        menuDto = new MenuDto("wms1350", 32, "盘点管理", "m", "", "pg-icon-pandianguanli", true, true, false, "wms", "wms1000");
        // Adds the stocktake folder built on the line above with number 32.
        this.add(menuDto);

        // Number 1. The cycle-count factory calendar page is bound to WmsTsSchCalModel.
        menuDto = new MenuDto("wms1350.001", 1, "循环盘点工厂日历维护", "i", "wms/wmsTsSchCal", "", true, false, false, "wms", "wms1350");
        menuDto.addAuthority(WmsTsSchCalModel.class);
        this.add(menuDto);

        // Number 4. The model-wide grant is followed by two select suffixes, one checking overlap
        // by store code.
        menuDto = new MenuDto("wms1350.002", 4, "循环盘点方案维护", "i", "wms/wmsTsSch", "", true, false, false, "wms", "wms1350");
        menuDto.addAuthority(WmsTsSchModel.class);
        // Both extra calls are filed under select, so they add no operation names beyond those
        // tied to the model.
        menuDto.addAuthority("select", WmsTsSchModel.class, "/checkIntersectionByStoreCode");
        menuDto.addAuthority("select", WmsTsSchModel.class, "/getTsSchObRute");
        this.add(menuDto);

        // Number 8. Here the suffix grant is attached before the model-wide one, the reverse of
        // most blocks in this list.
        menuDto = new MenuDto("wms1350.003", 8, "自定义盘点方案维护", "i", "wms/wmsTsSchCustom", "", true, false, false, "wms", "wms1350");
        menuDto.addAuthority("select", WmsTsSchCustomModel.class, "/getHotMtrlDt");
        menuDto.addAuthority(WmsTsSchCustomModel.class);
        this.add(menuDto);

        // Number 12. Two model classes are attached to one page, so its authorities come from both
        // WmsTsHdModel and WmsTsLpnDtModel.
        menuDto = new MenuDto("wms1350.004", 12, "循环盘点单维护", "i", "wms/wmsTsHd", "", true, false, false, "wms", "wms1350");
        menuDto.addAuthority(WmsTsHdModel.class);
        menuDto.addAuthority(WmsTsLpnDtModel.class);
        this.add(menuDto);

        // Number 16. Two select suffixes come first, then the model-wide grant, then three
        // removals.
        menuDto = new MenuDto("wms1350.005", 16, "自定义盘点单维护", "i", "wms/wmsTsHdCustom", "", true, false, false, "wms", "wms1350");
        menuDto.addAuthority("select", WmsTsHdCustomModel.class,"/checkExistNotInventoryLpn");
        menuDto.addAuthority("select", WmsTsHdCustomModel.class,"/getWmsCustomLpnData");
        menuDto.addAuthority(WmsTsHdCustomModel.class);
        // These removals come after the model-wide grant, so they act on whatever that grant
        // registered under "add", "import" and "delete". The page keeps the other operations.
        menuDto.remove("add");
        menuDto.remove("import");
        menuDto.remove("delete");
        this.add(menuDto);


        // Number 20, initial count by LPN. sendLightOffApi sits under the shared pdaTs prefix and
        // is also granted to the recount-by-LPN page.
        menuDto = new MenuDto("wms1350.006", 20, "初盘-按LPN", "i", "wms/wmsPdaTsInitByLpn", "", false, true, false, "wms", "wms1350");
        menuDto.addAuthority("select", "wms/wmsTakeStockManage/pdaTsInit/queryTsMtrl");
        menuDto.addAuthority("select", "wms/wmsTakeStockManage/pdaTsInit/saveByLpn");
        menuDto.addAuthority("select", "wms/wmsTakeStockManage/pdaTsInit/refreshTsInfo");
        menuDto.addAuthority("select", "wms/wmsTakeStockManage/pdaTs/sendLightOffApi");
        this.add(menuDto);

        // Number 24. The pack-based count repeats queryTsMtrl and refreshTsInfo from the LPN page
        // and adds pack-specific query and save calls.
        menuDto = new MenuDto("wms1350.007", 24, "初盘-按容器", "i", "wms/wmsPdaTsInitByPack", "", false, true, false, "wms", "wms1350");
        menuDto.addAuthority("select", "wms/wmsTakeStockManage/pdaTsInit/queryTsMtrl");
        menuDto.addAuthority("select", "wms/wmsTakeStockManage/pdaTsInit/queryTsMtrlByPack");
        menuDto.addAuthority("select", "wms/wmsTakeStockManage/pdaTsInit/saveByPack");
        menuDto.addAuthority("select", "wms/wmsTakeStockManage/pdaTsInit/refreshTsInfo");
        this.add(menuDto);

        // Number 28. Counting by material and lot follows the same four-endpoint shape with
        // MtrlLot names.
        menuDto = new MenuDto("wms1350.008", 28, "初盘-按物料/批次", "i", "wms/wmsPdaTsInitByMtrlLot", "", false, true, false, "wms", "wms1350");
        menuDto.addAuthority("select", "wms/wmsTakeStockManage/pdaTsInit/queryTsMtrl");
        menuDto.addAuthority("select", "wms/wmsTakeStockManage/pdaTsInit/queryTsMtrlByMtrlLot");
        menuDto.addAuthority("select", "wms/wmsTakeStockManage/pdaTsInit/saveByMtrlLot");
        menuDto.addAuthority("select", "wms/wmsTakeStockManage/pdaTsInit/refreshTsInfo");
        this.add(menuDto);

        // Number 36 = (10−1)×4. The recount pages switch the prefix to pdaTsReplay and keep the
        // same endpoint names as the initial count.
        menuDto = new MenuDto("wms1350.010", 36, "复盘-按LPN", "i", "wms/wmsPdaTsReplayByLpn", "", false, true, false, "wms", "wms1350");
        menuDto.addAuthority("select", "wms/wmsTakeStockManage/pdaTsReplay/queryTsMtrl");
        menuDto.addAuthority("select", "wms/wmsTakeStockManage/pdaTsReplay/saveByLpn");
        menuDto.addAuthority("select", "wms/wmsTakeStockManage/pdaTsReplay/refreshTsInfo");
        menuDto.addAuthority("select", "wms/wmsTakeStockManage/pdaTs/sendLightOffApi");
        this.add(menuDto);

        // Number 40. This is the recount by pack, parallel to .007.
        menuDto = new MenuDto("wms1350.011", 40, "复盘-按容器", "i", "wms/wmsPdaTsReplayByPack", "", false, true, false, "wms", "wms1350");
        menuDto.addAuthority("select", "wms/wmsTakeStockManage/pdaTsReplay/queryTsMtrl");
        menuDto.addAuthority("select", "wms/wmsTakeStockManage/pdaTsReplay/queryTsMtrlByPack");
        menuDto.addAuthority("select", "wms/wmsTakeStockManage/pdaTsReplay/saveByPack");
        menuDto.addAuthority("select", "wms/wmsTakeStockManage/pdaTsReplay/refreshTsInfo");
        this.add(menuDto);

        // Number 44. This is the recount by material and lot, parallel to .008.
        menuDto = new MenuDto("wms1350.012", 44, "复盘-按物料/批次", "i", "wms/wmsPdaTsReplayByMtrlLot", "", false, true, false, "wms", "wms1350");
        menuDto.addAuthority("select", "wms/wmsTakeStockManage/pdaTsReplay/queryTsMtrl");
        menuDto.addAuthority("select", "wms/wmsTakeStockManage/pdaTsReplay/queryTsMtrlByMtrlLot");
        menuDto.addAuthority("select", "wms/wmsTakeStockManage/pdaTsReplay/saveByMtrlLot");
        menuDto.addAuthority("select", "wms/wmsTakeStockManage/pdaTsReplay/refreshTsInfo");
        this.add(menuDto);

        // Number 48. A single-LPN count with one endpoint under the pdaTs prefix.
        menuDto = new MenuDto("wms1350.013", 48, "单个序列盘点", "i", "wms/wmsPdaTsSingleLpn", "", false, true, false, "wms", "wms1350");
        menuDto.addAuthority("select", "wms/wmsTakeStockManage/pdaTs/wmsPdaTsSingleLpn");
        this.add(menuDto);
        // Number 52, the balancing page. It has a select suffix, a submit suffix, the model-wide
        // grant, then three removals.
        menuDto = new MenuDto("wms1350.014", 52, "盘点平账", "i", "wms/wmsTsHdBalance", "", true, false, false, "wms", "wms1350");
        menuDto.addAuthority("select", WmsTsHdBalanceModel.class,"/getWmsBalanceLpnData");
        menuDto.addAuthority("submit", WmsTsHdBalanceModel.class,"/takeBalanceInventoy");
        menuDto.addAuthority(WmsTsHdBalanceModel.class);
        // The removals follow the model-wide grant, so "add", "delete" and "import" are taken back
        // while the submit suffix above stays.
        menuDto.remove("add");
        menuDto.remove("delete");
        menuDto.remove("import");
        this.add(menuDto);

        /***************************************************工单备料管理****************************************************/
        menuDto = new MenuDto("wms1400", 36, "工单备料管理", "m", "", "pg-icon-beiliaoguanli", true, true, false, "wms", "wms1000");
        // Adds the work-order material prep folder built on the line above with number 36. Its
        // children use module codes "smt", "mes" or "wms".
        this.add(menuDto);

        // Number 1. This is the first page in this file with module "smt" instead of "wms". The
        // SMT prep pages here use "smt", the general pages "mes", and the non-IMS, rework, trial,
        // supply and repair pages "wms".
        menuDto = new MenuDto("wms1400.001", 1, "SMT类首套备料-按LPN", "i", "wms/wmsPdaMoMpForSmtFirstByLpn", "", false, true, false, "smt", "wms1400");
        // Every SMT and general prep page lists the same five endpoint kinds under its own prefix:
        // save, material detail, LPN stock detail, recommendation and info.
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForSmtFirst/saveByLpn");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForSmtFirst/getMpMnMtrlDt");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForSmtFirst/getMpLpnStockDt");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForSmtFirst/getRecommendDt");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForSmtFirst/getMpInfos");
        this.add(menuDto);

        // Number 8 = (3−1)×4, the SMT low-stock prep page under pdaMoMpForSmtLowWarn.
        menuDto = new MenuDto("wms1400.003", 8, "SMT类低位预警备料-按LPN", "i", "wms/wmsPdaMoMpForSmtLowWarnByLpn", "", false, true, false, "smt", "wms1400");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForSmtLowWarn/saveByLpn");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForSmtLowWarn/getMpMnMtrlDt");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForSmtLowWarn/getMpLpnStockDt");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForSmtLowWarn/getRecommendDt");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForSmtLowWarn/getMpInfos");
        this.add(menuDto);

        // Number 16 = (5−1)×4, the SMT whole work-order prep page.
        menuDto = new MenuDto("wms1400.005", 16, "SMT类整工单备料-按LPN", "i", "wms/wmsPdaMoMpForSmtWholeByLpn", "", false, true, false, "smt", "wms1400");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForSmtWhole/saveByLpn");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForSmtWhole/getMpMnMtrlDt");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForSmtWhole/getMpLpnStockDt");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForSmtWhole/getRecommendDt");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForSmtWhole/getMpInfos");
        this.add(menuDto);

        // Number 24 = (7−1)×4, the SMT exception prep page by LPN under pdaMoMpForSmtDiff.
        menuDto = new MenuDto("wms1400.007", 24, "SMT类异备-按LPN", "i", "wms/wmsPdaMoMpForSmtDiffByLpn", "", false, true, false, "smt", "wms1400");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForSmtDiff/saveByLpn");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForSmtDiff/getMpMnMtrlDt");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForSmtDiff/getMpLpnStockDtByMtrl");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForSmtDiff/getRecommendDt");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForSmtDiff/getMpInfos");
        this.add(menuDto);

        // Number 28. The by-material counterpart shares the pdaMoMpForSmtDiff prefix with the LPN
        // page.
        menuDto = new MenuDto("wms1400.008", 28, "SMT类异备-按物料", "i", "wms/wmsPdaMoMpForSmtDiffByMtrl", "", false, true, false, "smt", "wms1400");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForSmtDiff/saveByMtrl");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForSmtDiff/getMpMnMtrlDtByMtrl");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForSmtDiff/getMpLpnStockDt");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForSmtDiff/getRecommendDtByMtrl");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForSmtDiff/getMpInfosByMtrl");
        this.add(menuDto);

        // Number 32. This is a web-style page with module "smt" and a single select suffix on
        // WmsStoreLowForSmtWarnBoardModel, with no model-wide grant.
        menuDto = new MenuDto("wms1400.009", 32, "SMT类低位预警分析", "i", "wms/wmsStoreLowForSmtWarnAnaly", "", true, false, false, "smt", "wms1400");
        menuDto.addAuthority("select", WmsStoreLowForSmtWarnBoardModel.class,"/getLowWarnAnalysisResult");
        this.add(menuDto);

        // Number 36 = (10−1)×4, the first "mes" page: first-set prep for general work orders.
        menuDto = new MenuDto("wms1400.010", 36, "通用类首套备料-按LPN", "i", "wms/wmsPdaMoMpForUniversalFirstByLpn", "", false, true, false, "mes", "wms1400");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForUniversalFirst/saveByLpn");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForUniversalFirst/getMpMnMtrlDt");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForUniversalFirst/getMpLpnStockDt");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForUniversalFirst/getRecommendDt");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForUniversalFirst/getMpInfos");
        this.add(menuDto);

        // Number 40. The general first-set prep by material uses ByMtrl variants of all five
        // endpoints.
        menuDto = new MenuDto("wms1400.011", 40, "通用类首套备料-按物料", "i", "wms/wmsPdaMoMpForUniversalFirstByMtrl", "", false, true, false, "mes", "wms1400");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForUniversalFirst/saveByMtrl");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForUniversalFirst/getMpMnMtrlDtByMtrl");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForUniversalFirst/getMpLpnStockDtByMtrl");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForUniversalFirst/getRecommendDtByMtrl");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForUniversalFirst/getMpInfosByMtrl");
        this.add(menuDto);

        // Number 44, the general low-stock prep by LPN.
        menuDto = new MenuDto("wms1400.012", 44, "通用类低位预警备料-按LPN", "i", "wms/wmsPdaMoMpForUniversalLowWarnByLpn", "", false, true, false, "mes", "wms1400");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForUniversalLowWarn/saveByLpn");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForUniversalLowWarn/getMpMnMtrlDt");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForUniversalLowWarn/getMpLpnStockDt");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForUniversalLowWarn/getRecommendDt");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForUniversalLowWarn/getMpInfos");
        this.add(menuDto);

        // Number 48, the general low-stock prep by material.
        menuDto = new MenuDto("wms1400.013", 48, "通用类低位预警备料-按物料", "i", "wms/wmsPdaMoMpForUniversalLowWarnByMtrl", "", false, true, false, "mes", "wms1400");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForUniversalLowWarn/saveByMtrl");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForUniversalLowWarn/getMpMnMtrlDtByMtrl");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForUniversalLowWarn/getMpLpnStockDtByMtrl");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForUniversalLowWarn/getRecommendDtByMtrl");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForUniversalLowWarn/getMpInfosByMtrl");
        this.add(menuDto);

        // Number 52, the general whole work-order prep by LPN.
        menuDto = new MenuDto("wms1400.014", 52, "通用类整工单备料-按LPN", "i", "wms/wmsPdaMoMpForUniversalWholeByLpn", "", false, true, false, "mes", "wms1400");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForUniversalWhole/saveByLpn");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForUniversalWhole/getMpMnMtrlDt");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForUniversalWhole/getMpLpnStockDt");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForUniversalWhole/getRecommendDt");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForUniversalWhole/getMpInfos");
        this.add(menuDto);

        // Number 56, the general whole work-order prep by material.
        menuDto = new MenuDto("wms1400.015", 56, "通用类整工单备料-按物料", "i", "wms/wmsPdaMoMpForUniversalWholeByMtrl", "", false, true, false, "mes", "wms1400");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForUniversalWhole/saveByMtrl");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForUniversalWhole/getMpMnMtrlDtByMtrl");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForUniversalWhole/getMpLpnStockDtByMtrl");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForUniversalWhole/getRecommendDtByMtrl");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForUniversalWhole/getMpInfosByMtrl");
        this.add(menuDto);

        // Number 60, the general exception prep by LPN.
        menuDto = new MenuDto("wms1400.016", 60, "通用类异备-按LPN", "i", "wms/wmsPdaMoMpForUniversalDiffByLpn", "", false, true, false, "mes", "wms1400");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForUniversalDiff/saveByLpn");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForUniversalDiff/getMpMnMtrlDt");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForUniversalDiff/getMpLpnStockDt");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForUniversalDiff/getRecommendDt");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForUniversalDiff/getMpInfos");
        this.add(menuDto);

        // Number 64, the general exception prep by material, the last "mes" page in this folder.
        menuDto = new MenuDto("wms1400.017", 64, "通用类异备-按物料", "i", "wms/wmsPdaMoMpForUniversalDiffByMtrl", "", false, true, false, "mes", "wms1400");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForUniversalDiff/saveByMtrl");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForUniversalDiff/getMpMnMtrlDtByMtrl");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForUniversalDiff/getMpLpnStockDtByMtrl");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForUniversalDiff/getRecommendDtByMtrl");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForUniversalDiff/getMpInfosByMtrl");
        this.add(menuDto);

        // Number 68 = (18−1)×4. Non-IMS prep adds getMoGrpMoDt directly under wms/wmsMoMpManage/,
        // a path shared with the by-material page .019.
        menuDto = new MenuDto("wms1400.018", 68, "非IMS类工单备料-按LPN", "i", "wms/wmsPdaMoMpForNotImsByLpn", "", false, true, false, "wms", "wms1400");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForNotIms/saveByLpn");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForNotIms/getMpMnMtrlDt");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForNotIms/getMpLpnStockDt");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForNotIms/getRecommendDt");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForNotIms/getMpInfos");
        menuDto.addAuthority("select","wms/wmsMoMpManage/getMoGrpMoDt");
        this.add(menuDto);

        // Number 72, the non-IMS prep by material. It has the same shared getMoGrpMoDt grant as
        // .018.
        menuDto = new MenuDto("wms1400.019", 72, "非IMS类工单备料-按物料", "i", "wms/wmsPdaMoMpForNotImsByMtrl", "", false, true, false, "wms", "wms1400");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForNotIms/saveByMtrl");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForNotIms/getMpMnMtrlDtByMtrl");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForNotIms/getMpLpnStockDtByMtrl");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForNotIms/getRecommendDtByMtrl");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForNotIms/getMpInfosByMtrl");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/getMoGrpMoDt");
        this.add(menuDto);

        // Number 84 = (22−1)×4, rework prep by LPN under pdaMoMpForReturnBack.
        menuDto = new MenuDto("wms1400.022", 84, "返工类工单备料-按LPN", "i", "wms/wmsPdaMoMpForReturnBackByLpn", "", false, true, false, "wms", "wms1400");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForReturnBack/saveByLpn");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForReturnBack/getMpMnMtrlDt");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForReturnBack/getMpLpnStockDt");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForReturnBack/getRecommendDt");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForReturnBack/getMpInfos");
        this.add(menuDto);

        // Number 88, rework prep by material.
        menuDto = new MenuDto("wms1400.023", 88, "返工类工单备料-按物料", "i", "wms/wmsPdaMoMpForReturnBackByMtrl", "", false, true, false, "wms", "wms1400");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForReturnBack/saveByMtrl");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForReturnBack/getMpMnMtrlDtByMtrl");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForReturnBack/getMpLpnStockDtByMtrl");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForReturnBack/getRecommendDtByMtrl");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForReturnBack/getMpInfosByMtrl");
        this.add(menuDto);


        // Number 89 breaks the (n−1)×4 rule, which would give 116. It places trial-production prep
        // right after rework by material (88).
        menuDto = new MenuDto("wms1400.030", 89, "试产类工单备料-按LPN", "i", "wms/wmsPdaMoMpForTrialProduceByLpn", "", false, true, false, "wms", "wms1400");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForTrialProduce/saveByLpn");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForTrialProduce/getMpMnMtrlDt");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForTrialProduce/getMpLpnStockDt");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForTrialProduce/getRecommendDt");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForTrialProduce/getMpInfos");
        this.add(menuDto);

        // Number 90, still below .024 (92), so both trial-production pages come between the rework
        // pages and the supply pages.
        menuDto = new MenuDto("wms1400.031", 90, "试产类工单备料-按物料", "i", "wms/wmsPdaMoMpForTrialProduceByMtrl", "", false, true, false, "wms", "wms1400");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForTrialProduce/saveByMtrl");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForTrialProduce/getMpMnMtrlDtByMtrl");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForTrialProduce/getMpLpnStockDtByMtrl");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForTrialProduce/getRecommendDtByMtrl");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaMoMpForTrialProduce/getMpInfosByMtrl");
        this.add(menuDto);

        // Number 92. The supplement document page puts its select check before the model-wide
        // grant.
        menuDto = new MenuDto("wms1400.024", 92, "补料单维护", "i", "wms/wmsAuxSupply", "", true, false, false, "wms", "wms1400");
        menuDto.addAuthority("select", WmsAuxSupplyModel.class,"/checkWmsAuxSupply");
        menuDto.addAuthority(WmsAuxSupplyModel.class);
        this.add(menuDto);

        // Number 96. Supplement picking by LPN adds scanLpnFindAux on top of the five usual prep
        // endpoints.
        menuDto = new MenuDto("wms1400.025", 96, "补料-按LPN", "i", "wms/wmsPdaAuxSupplyByLpn", "", false, true, false, "wms", "wms1400");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaAuxSupply/saveByLpn");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaAuxSupply/getMpMnMtrlDt");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaAuxSupply/getMpInfos");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaAuxSupply/getMpLpnStockDt");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaAuxSupply/getRecommendDt");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaAuxSupply/scanLpnFindAux");
        this.add(menuDto);

        // Number 100, supplement picking by material, without the scan-to-find call.
        menuDto = new MenuDto("wms1400.026", 100, "补料-按物料", "i", "wms/wmsPdaAuxSupplyByMtrl", "", false, true, false, "wms", "wms1400");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaAuxSupply/saveByMtrl");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaAuxSupply/getMpMnMtrlDtByMtrl");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaAuxSupply/getMpInfosByMtrl");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaAuxSupply/getMpLpnStockDtByMtrl");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaAuxSupply/getRecommendDtByMtrl");
        this.add(menuDto);

        // Number 104. The repair pick document page is bound only to WmsAuxModel.
        menuDto = new MenuDto("wms1400.027", 104, "维修领料单维护", "i", "wms/wmsAux", "", true, false, false, "wms", "wms1400");
        menuDto.addAuthority(WmsAuxModel.class);
        this.add(menuDto);

        // Number 108. Repair picking by LPN under pdaAuxRcv, with the same six-endpoint shape as
        // supplement by LPN.
        menuDto = new MenuDto("wms1400.028", 108, "维修领料-按LPN", "i", "wms/wmsPdaAuxRcvByLpn", "", false, true, false, "wms", "wms1400");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaAuxRcv/saveByLpn");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaAuxRcv/getMpMnMtrlDt");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaAuxRcv/getMpInfos");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaAuxRcv/getMpLpnStockDt");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaAuxRcv/getRecommendDt");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaAuxRcv/scanLpnFindAux");
        this.add(menuDto);

        // Number 112, the last page of the prep folder.
        menuDto = new MenuDto("wms1400.029", 112, "维修领料-按物料", "i", "wms/wmsPdaAuxRcvByMtrl", "", false, true, false, "wms", "wms1400");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaAuxRcv/saveByMtrl");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaAuxRcv/getMpMnMtrlDtByMtrl");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaAuxRcv/getMpInfosByMtrl");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaAuxRcv/getMpLpnStockDtByMtrl");
        menuDto.addAuthority("select", "wms/wmsMoMpManage/pdaAuxRcv/getRecommendDtByMtrl");
        this.add(menuDto);


        /**************************************单据出库管理************************************************************************/

        menuDto = new MenuDto("wms1450", 40, "单据出库管理", "m", "", "pg-icon-danjuchukuguanli", true, true, false, "wms", "wms1000");
        // Adds the document outbound folder built on the line above with number 40. Its children
        // come in triples: a document page, then by-LPN and by-material scan pages.
        this.add(menuDto);

        // Number 1. The shipment document page adds two suffixes filed under submit, one for the
        // inspection query and one for the inspection call.
        menuDto = new MenuDto("wms1450.001", 1, "产品出货单维护", "i", "wms/wmsMnProdShip", "", true, false, false, "wms", "wms1450");
        menuDto.addAuthority(WmsMnProdShipModel.class);
        menuDto.addAuthority("submit", WmsMnProdShipModel.class, "/queryInspectData");
        menuDto.addAuthority("submit", WmsMnProdShipModel.class, "/inspect");
        this.add(menuDto);

        // Number 4. Shipment by LPN under wms/wmsBillMpManage/pdaMnProdShip/, including
        // autoInspect filed under select.
        menuDto = new MenuDto("wms1450.002", 4, "产品出货-按LPN", "i", "wms/wmsPdaMnProdShipByLpn", "", false, true, false, "wms", "wms1450");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnProdShip/saveByLpn");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnProdShip/scanLpnFindMn");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnProdShip/getWmsMnProdShipMtrlDt");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnProdShip/getWmsMnBsLpnStockDt");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnProdShip/getRecommendDt");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnProdShip/autoInspect");

        this.add(menuDto);

        // Number 8. Shipment by material repeats getRecommendDt and autoInspect from the LPN page.
        menuDto = new MenuDto("wms1450.003", 8, "产品出货-按物料", "i", "wms/wmsPdaMnProdShipByMtrl", "", false, true, false, "wms", "wms1450");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnProdShip/saveByMtrl");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnProdShip/getWmsMnProdShipMtrlDtByMtrl");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnProdShip/getWmsMnBsLpnStockDtByMtrl");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnProdShip/getRecommendDt");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnProdShip/autoInspect");
        this.add(menuDto);

        // Number 12. The production issue document page adds getStockQty under select and
        // reportRealAmount under confirm.
        menuDto = new MenuDto("wms1450.004", 12, "生产出库单维护", "i", "wms/wmsMnProd", "", true, false, false, "wms", "wms1450");
        menuDto.addAuthority(WmsMnProdModel.class);
        menuDto.addAuthority("select",WmsMnProdModel.class,"/getStockQty");
        menuDto.addAuthority("confirm",WmsMnProdModel.class,"/reportRealAmount");
        this.add(menuDto);

        // Number 16, production issue by LPN under pdaMnProd.
        menuDto = new MenuDto("wms1450.005", 16, "生产出库-按LPN", "i", "wms/wmsPdaMnProdByLpn", "", false, true, false, "wms", "wms1450");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnProd/saveByLpn");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnProd/scanLpnFindMn");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnProd/getWmsMnProdMtrlDt");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnProd/getWmsMnBsLpnStockDt");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnProd/getRecommendDt");
        this.add(menuDto);

        // Number 20, production issue by material.
        menuDto = new MenuDto("wms1450.006", 20, "生产出库-按物料", "i", "wms/wmsPdaMnProdByMtrl", "", false, true, false, "wms", "wms1450");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnProd/saveByMtrl");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnProd/getWmsMnProdMtrlDtByMtrl");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnProd/getWmsMnBsLpnStockDtByMtrl");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnProd/getRecommendDt");
        this.add(menuDto);
        // Number 24. The other-issue document page has only the model-wide grant.
        menuDto = new MenuDto("wms1450.007", 24, "其它出库单维护", "i", "wms/wmsMnOther", "", true, false, false, "wms", "wms1450");
        menuDto.addAuthority(WmsMnOtherModel.class);
        this.add(menuDto);

        // Number 28, other issue by LPN under pdaMnOther.
        menuDto = new MenuDto("wms1450.008", 28, "其它出库-按LPN", "i", "wms/wmsPdaMnOtherByLpn", "", false, true, false, "wms", "wms1450");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnOther/saveByLpn");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnOther/scanLpnFindMn");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnOther/getWmsMnOtherMtrlDt");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnOther/getWmsMnBsLpnStockDt");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnOther/getRecommendDt");
        this.add(menuDto);

        // Number 32, other issue by material.
        menuDto = new MenuDto("wms1450.009", 32, "其它出库-按物料", "i", "wms/wmsPdaMnOtherByMtrl", "", false, true, false, "wms", "wms1450");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnOther/saveByMtrl");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnOther/getWmsMnOtherMtrlDtByMtrl");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnOther/getWmsMnBsLpnStockDtByMtrl");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnOther/getRecommendDt");
        this.add(menuDto);


        // Number 36. Issue with no linked ERP document uses two endpoints under pdaMnProd and two
        // local-parameter calls under pdaMnNoErp.
        menuDto = new MenuDto("wms1450.010", 36, "无关联ERP出库-按LPN", "i", "wms/wmsPdaNoRepMnLpn", "", false, true, false, "wms", "wms1450");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnProd/noRepMnLpn");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnProd/getDsLpnTable");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnNoErp/getBsLocalPrmForSplitPrintOldLpn");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnNoErp/saveBsLocalPrmForSplitPrintOldLpn");
        this.add(menuDto);

        // Number 40, the by-material variant with two endpoints under pdaMnProd.
        menuDto = new MenuDto("wms1450.011", 40, "无关联ERP出库-按物料", "i", "wms/wmsPdaNoRepMnMtrl", "", false, true, false, "wms", "wms1450");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnProd/noRepMnMtrl");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnProd/getDsMtrlTable");
        this.add(menuDto);

        // Number 48 = (13−1)×4 would be expected, but .012 gets 48 here. From .010 (36) onward the
        // numbers step by 4 per node rather than by id.
        menuDto = new MenuDto("wms1450.012", 44, "供应商退货单维护", "i", "wms/wmsMnSupSr", "", true, false, false, "wms", "wms1450");
        menuDto.addAuthority(WmsMnSupSrModel.class);
        this.add(menuDto);

        // Number 48 is also used by .013, shared with the supplier return document page above.
        // Both are children of wms1450 with equal numbers.
        menuDto = new MenuDto("wms1450.013", 48, "供应商退货-按LPN", "i", "wms/wmsPdaMnSupSrByLpn", "", false, true, false, "wms", "wms1450");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnSupSr/saveByLpn");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnSupSr/scanLpnFindMn");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnSupSr/getWmsMnSupSrMtrlDt");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnSupSr/getWmsMnBsLpnStockDt");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnSupSr/getRecommendDt");
        this.add(menuDto);

        // Number 52, supplier return by material.
        menuDto = new MenuDto("wms1450.014", 52, "供应商退货-按物料", "i", "wms/wmsPdaMnSupSrByMtrl", "", false, true, false, "wms", "wms1450");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnSupSr/saveByMtrl");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnSupSr/getWmsMnSupSrMtrlDtByMtrl");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnSupSr/getWmsMnBsLpnStockDtByMtrl");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnSupSr/getRecommendDt");
        this.add(menuDto);

        // Number 56, the defective-goods issue document page with only the model-wide grant.
        menuDto = new MenuDto("wms1450.015", 56, "不良品出库单维护", "i", "wms/wmsMnBad", "", true, false, false, "wms", "wms1450");
        menuDto.addAuthority(WmsMnBadModel.class);
        this.add(menuDto);

        // Number 60, defective issue by LPN under pdaMnBad.
        menuDto = new MenuDto("wms1450.016", 60, "不良品出库-按LPN", "i", "wms/wmsPdaMnBadByLpn", "", false, true, false, "wms", "wms1450");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnBad/saveByLpn");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnBad/scanLpnFindMn");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnBad/getWmsMnBadMtrlDt");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnBad/getWmsMnBsLpnStockDt");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnBad/getRecommendDt");
        this.add(menuDto);

        // Number 64, defective issue by material.
        menuDto = new MenuDto("wms1450.017", 64, "不良品出库-按物料", "i", "wms/wmsPdaMnBadByMtrl", "", false, true, false, "wms", "wms1450");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnBad/saveByMtrl");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnBad/getWmsMnBadMtrlDtByMtrl");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnBad/getWmsMnBsLpnStockDtByMtrl");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnBad/getRecommendDt");
        this.add(menuDto);

        // Number 68, the scrap document page.
        menuDto = new MenuDto("wms1450.018", 68, "报废单维护", "i", "wms/wmsMnScrap", "", true, false, false, "wms", "wms1450");
        menuDto.addAuthority(WmsMnScrapModel.class);
        this.add(menuDto);

        // Number 72, scrap by LPN under pdaMnScrap.
        menuDto = new MenuDto("wms1450.019", 72, "报废-按LPN", "i", "wms/wmsPdaMnScrapByLpn", "", false, true, false, "wms", "wms1450");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnScrap/saveByLpn");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnScrap/scanLpnFindMn");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnScrap/getWmsMnScrapMtrlDt");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnScrap/getWmsMnBsLpnStockDt");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnScrap/getRecommendDt");
        this.add(menuDto);

        // Number 76, scrap by material.
        menuDto = new MenuDto("wms1450.020", 76, "报废-按物料", "i", "wms/wmsPdaMnScrapByMtrl", "", false, true, false, "wms", "wms1450");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnScrap/saveByMtrl");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnScrap/getWmsMnScrapMtrlDtByMtrl");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnScrap/getWmsMnBsLpnStockDtByMtrl");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnScrap/getRecommendDt");
        this.add(menuDto);

        // Number 80, the custom issue document page.
        menuDto = new MenuDto("wms1450.021", 80, "自定义出库单维护", "i", "wms/wmsMnCustom", "", true, false, false, "wms", "wms1450");
        menuDto.addAuthority(WmsMnCustomModel.class);
        this.add(menuDto);

        // Number 84, custom issue by LPN under pdaMnCustom.
        menuDto = new MenuDto("wms1450.022", 84, "自定义出库-按LPN", "i", "wms/wmsPdaMnCustomByLpn", "", false, true, false, "wms", "wms1450");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnCustom/saveByLpn");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnCustom/scanLpnFindMn");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnCustom/getWmsMnCustomMtrlDt");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnCustom/getWmsMnBsLpnStockDt");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnCustom/getRecommendDt");
        this.add(menuDto);

        // Number 88, custom issue by material, the last page of the outbound folder.
        menuDto = new MenuDto("wms1450.023", 88, "自定义出库-按物料", "i", "wms/wmsPdaMnCustomByMtrl", "", false, true, false, "wms", "wms1450");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnCustom/saveByMtrl");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnCustom/getWmsMnCustomMtrlDtByMtrl");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnCustom/getWmsMnBsLpnStockDtByMtrl");
        menuDto.addAuthority("select", "wms/wmsBillMpManage/pdaMnCustom/getRecommendDt");
        this.add(menuDto);


        /***********************************波次管理*****************************************************************************/
        menuDto = new MenuDto("wms1500", 44, "波次管理", "m", "", "pg-icon-bociguanli", true, true, false, "wms", "wms1000");
        // Adds the wave folder built on the line above with number 44.
        this.add(menuDto);

        // Number 1. The picker assignment page is bound to WmsPtaskEmpModel.
        menuDto = new MenuDto("wms1500.001", 1, "拣货人员分配维护", "i", "wms/wmsPtaskEmp", "", true, false, false, "wms", "wms1500");
        menuDto.addAuthority(WmsPtaskEmpModel.class);
        this.add(menuDto);

        // Number 4. This web-style page has flags true,false,false but lists full paths instead of
        // a model. saveWave is filed under add and the three lookups under select.
        menuDto = new MenuDto("wms1500.002", 4, "出库分析维护", "i", "wms/wmsWaveOsAnalyse", "", true, false, false, "wms", "wms1500");
        menuDto.addAuthority("select", "wms/wmsWaveManage/wmsWaveOsAnalyse/getStoreList");
        menuDto.addAuthority("select", "wms/wmsWaveManage/wmsWaveOsAnalyse/queryWaveMn");
        menuDto.addAuthority("select", "wms/wmsWaveManage/wmsWaveOsAnalyse/queryMnMtrlByMnCode");
        menuDto.addAuthority("add", "wms/wmsWaveManage/wmsWaveOsAnalyse/saveWave");
        this.add(menuDto);


        // Number 8. The wave page adds two select checks and files the pick-task generate and
        // cancel calls under confirm.
        menuDto = new MenuDto("wms1500.003", 8, "波次维护", "i", "wms/wmsWave", "", true, false, false, "wms", "wms1500");
        menuDto.addAuthority(WmsWaveModel.class);
        menuDto.addAuthority("select",WmsWaveModel.class,"/wmsWaveMnCheckData");
        menuDto.addAuthority("select",WmsWaveModel.class,"/queryMnMtrlByMnCode");
        menuDto.addAuthority("confirm",WmsWaveModel.class,"/generatePickTask");
        menuDto.addAuthority("confirm",WmsWaveModel.class,"/cancelPickTask");
        this.add(menuDto);

        // Number 12. Wave picking by LPN lists seven endpoints, starting with a scan that finds
        // the wave code from a document code.
        menuDto = new MenuDto("wms1500.004", 12, "集中拣货-按LPN", "i", "wms/wmsPdaWavePickByLpn", "", false, true, false, "wms", "wms1500");
        menuDto.addAuthority("select", "wms/wmsWaveManage/pdaWavePickByLpn/saveByLpn");
        menuDto.addAuthority("select", "wms/wmsWaveManage/pdaWavePickByLpn/scanDocCodeFindWaveCode");
        menuDto.addAuthority("select", "wms/wmsWaveManage/pdaWavePickByLpn/getWmsWaveMnDt");
        menuDto.addAuthority("select", "wms/wmsWaveManage/pdaWavePickByLpn/getWmsWaveMtrlDt");
        menuDto.addAuthority("select", "wms/wmsWaveManage/pdaWavePickByLpn/getWmsWaveLpnStockDt");
        menuDto.addAuthority("select", "wms/wmsWaveManage/pdaWavePickByLpn/getRecommendDt");
        menuDto.addAuthority("select", "wms/wmsWaveManage/pdaWavePickByLpn/getMpInfos");
        this.add(menuDto);

        // Number 16. Wave picking by material swaps the scan call for getStoreRangeByWave and
        // keeps the other detail calls.
        menuDto = new MenuDto("wms1500.005", 16, "集中拣货-按物料", "i", "wms/wmsPdaWavePickByMtrl", "", false, true, false, "wms", "wms1500");
        menuDto.addAuthority("select", "wms/wmsWaveManage/pdaWavePickByMtrl/saveByMtrl");
        menuDto.addAuthority("select", "wms/wmsWaveManage/pdaWavePickByMtrl/getStoreRangeByWave");
        menuDto.addAuthority("select", "wms/wmsWaveManage/pdaWavePickByMtrl/getWmsWaveMnDt");
        menuDto.addAuthority("select", "wms/wmsWaveManage/pdaWavePickByMtrl/getWmsWaveMtrlDt");
        menuDto.addAuthority("select", "wms/wmsWaveManage/pdaWavePickByMtrl/getWmsWaveLpnStockDt");
        menuDto.addAuthority("select", "wms/wmsWaveManage/pdaWavePickByMtrl/getRecommendDt");
        menuDto.addAuthority("select", "wms/wmsWaveManage/pdaWavePickByMtrl/getMpInfos");
        this.add(menuDto);

        // Number 20. Outbound pick confirmation, including showPickPmnMtrlMn under select.
        menuDto = new MenuDto("wms1500.006", 20, "出库拣选", "i", "wms/wmsPdaWaveMpPick", "", false, true, false, "wms", "wms1500");
        menuDto.addAuthority("select", "wms/wmsWaveManage/pdaWaveMpPick/saveMpPick");
        menuDto.addAuthority("select", "wms/wmsWaveManage/pdaWaveMpPick/scanLpnMtrlFindWaveCode");
        menuDto.addAuthority("select", "wms/wmsWaveManage/pdaWaveMpPick/getWmsWaveMtrlDt");
        menuDto.addAuthority("select", "wms/wmsWaveManage/pdaWaveMpPick/getWmsWaveLpnStockDt");
        menuDto.addAuthority("select", "wms/wmsWaveManage/pdaWaveMpPick/getMpInfos");
        menuDto.addAuthority("select", "wms/wmsWaveManage/pdaWaveMpPick/showPickPmnMtrlMn");
        this.add(menuDto);

        // Number 24. The data-building page lists checks and lookups under select and its two
        // writes under add.
        menuDto = new MenuDto("wms1500.007", 24, "出库数据构造", "i", "wms/wmsMockMpData", "", true, false, false, "wms", "wms1500");
        menuDto.addAuthority("select", "wms/wmsWaveManage/wmsMockMpData/checkStoreCode");
        menuDto.addAuthority("select", "wms/wmsWaveManage/wmsMockMpData/checkMtrlCode");
        menuDto.addAuthority("select", "wms/wmsWaveManage/wmsMockMpData/getStoreList");
        menuDto.addAuthority("select", "wms/wmsWaveManage/wmsMockMpData/queryWaveMn");
        menuDto.addAuthority("select", "wms/wmsWaveManage/wmsMockMpData/queryMnMtrlByMnCode");
        menuDto.addAuthority("add", "wms/wmsWaveManage/wmsMockMpData/generateLpnStock");
        menuDto.addAuthority("add", "wms/wmsWaveManage/wmsMockMpData/saveMockMp");
        // setValid(false) is applied before add, so this node is still registered with its
        // authorities but carries the invalid flag. The two demo nodes at the end are set up the
        // same way.
        menuDto.setValid(false);
        this.add(menuDto);

        /************************************出库品质管理*****************************************************/
        menuDto = new MenuDto("wms1550", 48, "出库品质管理", "m", "", "", true, true, false, "wms", "wms1000");
        // Adds the outbound quality folder built on the line above: number 48 and an empty icon
        // string.
        this.add(menuDto);

        // Number 1. The model grant is narrowed to select only. The batch confirmation call is
        // given as a full path under modify rather than as a model suffix.
        menuDto = new MenuDto("wms1550.001", 1, "出库品质确认", "i", "wms/wmsOutQcCfm", "", true, false, false, "wms", "wms1550");
        menuDto.addAuthority(WmsOutQcCfmModel.class, new String[]{"select"});
        menuDto.addAuthority("modify","wms/wmsOutQcCfm/batchQcCfm");
        this.add(menuDto);

        // Number 4. Same shape: select on WmsOutInspectModel, plus confirmInspect as a full path
        // under modify.
        menuDto = new MenuDto("wms1550.002", 4, "出库送检", "i", "wms/wmsOutInspect", "", true, false, false, "wms", "wms1550");
        menuDto.addAuthority(WmsOutInspectModel.class, new String[]{"select"});
        menuDto.addAuthority("modify","wms/wmsOutInspect/confirmInspect");
        this.add(menuDto);

        /*************************************领料管理******************************************************/
        menuDto = new MenuDto("wms1650", 52, "领料管理", "m", "", "pg-icon-lingliaoguanli", true, true, false, "wms", "wms1000");
        // Adds the picking folder built on the line above with number 52.
        this.add(menuDto);

        // Number 1. Picking by LPN: a save, a scan that finds the document code, and the material
        // detail query.
        menuDto = new MenuDto("wms1650.001", 1, "领料-按LPN", "i", "wms/wmsPdaRcvByLpn", "", false, true, false, "wms", "wms1650");
        menuDto.addAuthority("select", "wms/wmsRcvManage/pdaRcv/saveByLpn");
        menuDto.addAuthority("select", "wms/wmsRcvManage/pdaRcv/scanLpnFindMnCode");
        menuDto.addAuthority("select", "wms/wmsRcvManage/pdaRcv/getWmsRcvMtrlDt");
        this.add(menuDto);

        // Number 4. Picking by document shares getWmsRcvMtrlDt with the LPN page and scans either
        // an LPN or a material.
        menuDto = new MenuDto("wms1650.002", 4, "领料-按单据", "i", "wms/wmsPdaRcvByMn", "", false, true, false, "wms", "wms1650");
        menuDto.addAuthority("select", "wms/wmsRcvManage/pdaRcv/saveByMn");
        menuDto.addAuthority("select", "wms/wmsRcvManage/pdaRcv/scanLpnOrMtrlFindMnCode");
        menuDto.addAuthority("select", "wms/wmsRcvManage/pdaRcv/getWmsRcvMtrlDt");
        this.add(menuDto);

        /**************************************退料管理********************************************************/
        menuDto = new MenuDto("wms1700", 56, "退料管理", "m", "", "pg-icon-tuiliaoguanli", true, true, false, "wms", "wms1000");
        // Adds the material return folder built on the line above with number 56.
        this.add(menuDto);
        // Number 1. This web-style page declares its access as full paths: the query and LPN max
        // quantity under select, the save and batch confirm under modify.
        menuDto = new MenuDto("wms1700.001", 1, "生产退料交接", "i", "wms/wmsBackCfm", "", true, false, false, "wms", "wms1700");
        menuDto.addAuthority("select", "wms/wmsBackManage/wmsBackCfm/queryBackCfm");
        menuDto.addAuthority("modify", "wms/wmsBackManage/wmsBackCfm/saveBackCfm");
        menuDto.addAuthority("modify", "wms/wmsBackManage/wmsBackCfm/batchCfm");
        menuDto.addAuthority("select", "wms/wmsBackManage/wmsBackCfm/getLpnMtrlMaxQty");
        this.add(menuDto);

        // Number 4. The return quality confirmation splits its three calls into one select and two
        // modify.
        menuDto = new MenuDto("wms1700.002", 4, "退料品质确认", "i", "wms/wmsBackQcCfm", "", true, false, false, "wms", "wms1700");
        menuDto.addAuthority("select", "wms/wmsBackManage/wmsBackQcCfm/queryBackQcCfm");
        menuDto.addAuthority("modify", "wms/wmsBackManage/wmsBackQcCfm/saveBackQcCfm");
        menuDto.addAuthority("modify", "wms/wmsBackManage/wmsBackQcCfm/batchQcCfm");
        this.add(menuDto);

        // Number 8. Return inspection has a query under select and a confirm call under modify.
        menuDto = new MenuDto("wms1700.003", 8, "退料送检", "i", "wms/wmsBackInspect", "", true, false, false, "wms", "wms1700");
        menuDto.addAuthority("select", "wms/wmsBackManage/wmsBackInspect/queryBackInspect");
        menuDto.addAuthority("modify", "wms/wmsBackManage/wmsBackInspect/confirmInspect");
        this.add(menuDto);

        // Number 12. Cancelling an issue by LPN under pdaOutStoreCancel.
        menuDto = new MenuDto("wms1700.004", 12, "出库取消-按LPN", "i", "wms/wmsPdaOutStoreCancelByLpn", "", false, true, false, "wms", "wms1700");
        menuDto.addAuthority("select", "wms/wmsBackManage/pdaOutStoreCancel/saveByLpn");
        menuDto.addAuthority("select", "wms/wmsBackManage/pdaOutStoreCancel/queryOutStoreCancelMtrl");
        this.add(menuDto);

        // Number 16. wms/wmsBackManage/getBillType is granted here and on .006 and .008, so the
        // three pages share that lookup.
        menuDto = new MenuDto("wms1700.005", 16, "出库取消-按物料", "i", "wms/wmsPdaOutStoreCancelByMtrl", "", false, true, false, "wms", "wms1700");
        menuDto.addAuthority("select", "wms/wmsBackManage/pdaOutStoreCancel/saveByMtrl");
        menuDto.addAuthority("select", "wms/wmsBackManage/getBillType");
        menuDto.addAuthority("select", "wms/wmsBackManage/pdaOutStoreCancel/queryOutStoreCancelByMtrlDsMn");
        this.add(menuDto);

        // Number 20. Batch cancel repeats the shared getBillType grant.
        menuDto = new MenuDto("wms1700.006", 20, "出库批量取消", "i", "wms/wmsPdaOutStoreCancelByBatch", "", false, true, false, "wms", "wms1700");
        menuDto.addAuthority("select", "wms/wmsBackManage/pdaOutStoreCancel/saveByBatch");
        menuDto.addAuthority("select", "wms/wmsBackManage/getBillType");
        menuDto.addAuthority("select", "wms/wmsBackManage/pdaOutStoreCancel/queryCancelMtrl");
        this.add(menuDto);

        // Number 24. updateBsLocalPrmForReprint under pdaBack is also granted to .012, .016, .018
        // and .020, so five return pages reach the same reprint parameter call.
        menuDto = new MenuDto("wms1700.007", 24, "退料-按LPN", "i", "wms/wmsPdaBackByLpn", "", false, true, false, "wms", "wms1700");
        menuDto.addAuthority("select", "wms/wmsBackManage/pdaBack/queryBackMtrlDsLpn");
        menuDto.addAuthority("select", "wms/wmsBackManage/pdaBack/saveByLpn");
        menuDto.addAuthority("select", "wms/wmsBackManage/pdaBack/updateBsLocalPrmForReprint");
        this.add(menuDto);

        // Number 28. Return by material repeats the shared getBillType grant.
        menuDto = new MenuDto("wms1700.008", 28, "退料-按物料", "i", "wms/wmsPdaBackByMtrl", "", false, true, false, "wms", "wms1700");
        menuDto.addAuthority("select", "wms/wmsBackManage/pdaBack/saveByMtrl");
        menuDto.addAuthority("select", "wms/wmsBackManage/getBillType");
        menuDto.addAuthority("select", "wms/wmsBackManage/pdaBack/queryBackMtrlByMtrlDsMn");
        this.add(menuDto);


        // Number 36 = (10−1)×4. The batch return page files its query and three checks under
        // select and confirmBack under confirm.
        menuDto = new MenuDto("wms1700.010", 36, "批量退料", "i", "wms/wmsBackBatch", "", true, false, false, "wms", "wms1700");
        menuDto.addAuthority("select", "wms/wmsBackManage/wmsBackBatch/queryBackBatch");

        menuDto.addAuthority("confirm","wms/wmsBackManage/wmsBackBatch/confirmBack");
        menuDto.addAuthority("select", "wms/wmsBackManage/wmsBackBatch/sumOutStockQty");
        menuDto.addAuthority("select", "wms/wmsBackManage/wmsBackBatch/checkBackModifiedQty");
        menuDto.addAuthority("select", "wms/wmsBackManage/wmsBackBatch/checkLpn");
        menuDto.addAuthority("submit", ".");
        this.add(menuDto);

        // Number 44 = (12−1)×4. The non-IMS work-order return uses pdaBackNotIms and the shared
        // reprint parameter endpoint.
        menuDto = new MenuDto("wms1700.012", 44, "非IMS类工单退料-按LPN", "i", "wms/wmsPdaBackNotImsByLpn", "", false, true, false, "wms", "wms1700");
        menuDto.addAuthority("select", "wms/wmsBackManage/pdaBackNotIms/scanLpnFindMo");
        menuDto.addAuthority("select", "wms/wmsBackManage/pdaBackNotIms/queryPackLpnMtrlDt");
        menuDto.addAuthority("select", "wms/wmsBackManage/pdaBackNotIms/saveByLpn");
        menuDto.addAuthority("select", "wms/wmsBackManage/pdaBack/updateBsLocalPrmForReprint");
        this.add(menuDto);
        // Number 48. Non-IMS return by material has two endpoints.
        menuDto = new MenuDto("wms1700.013", 48, "非IMS类工单退料-按物料", "i", "wms/wmsPdaBackNotImsByMtrl", "", false, true, false, "wms", "wms1700");
        menuDto.addAuthority("select", "wms/wmsBackManage/pdaBackNotIms/queryMoBackMtrlDt");
        menuDto.addAuthority("select", "wms/wmsBackManage/pdaBackNotIms/saveByMtrl");
        this.add(menuDto);
        // Number 52. Cancelling non-IMS prep reuses scanLpnFindMo from .012.
        menuDto = new MenuDto("wms1700.014", 52, "非IMS类工单备料取消", "i", "wms/wmsPdaBackNotImsMoMpCancel", "", false, true, false, "wms", "wms1700");
        menuDto.addAuthority("select", "wms/wmsBackManage/pdaBackNotIms/scanLpnFindMo");
        menuDto.addAuthority("select", "wms/wmsBackManage/pdaBackNotIms/queryMoLpnMtrlDt");
        menuDto.addAuthority("select", "wms/wmsBackManage/pdaBackNotIms/saveByMoMpCancel");
        this.add(menuDto);

        // Number 56. The defective return document page adds the stock quantity suffix before the
        // model-wide grant.
        menuDto = new MenuDto("wms1700.015", 56, "不良品退料单维护", "i", "wms/wmsAuxBadBack", "", true, false, false, "wms", "wms1700");
        menuDto.addAuthority("select", WmsAuxBadBackModel.class,"/getMtrlStockQty");
        menuDto.addAuthority(WmsAuxBadBackModel.class);
        this.add(menuDto);

        // Number 60. Defective return by LPN under wms/wmsBadBackManage/pdaBadBack/, plus the
        // reprint parameter call shared with the return pages.
        menuDto = new MenuDto("wms1700.016", 60, "不良品退料-按LPN", "i", "wms/wmsPdaBadBackByLpn", "", false, true, false, "wms", "wms1700");
        menuDto.addAuthority("select", "wms/wmsBadBackManage/pdaBadBack/saveByLpn");
        menuDto.addAuthority("select", "wms/wmsBadBackManage/pdaBadBack/queryAuxMtrlDtByLpn");
        menuDto.addAuthority("select", "wms/wmsBadBackManage/pdaBadBack/queryPackMtrlDtByLpn");
        menuDto.addAuthority("select", "wms/wmsBackManage/pdaBack/updateBsLocalPrmForReprint");
        this.add(menuDto);

        // Number 64, defective return by material, including a lookup by material and lot.
        menuDto = new MenuDto("wms1700.017", 64, "不良品退料-按物料", "i", "wms/wmsPdaBadBackByMtrl", "", false, true, false, "wms", "wms1700");
        menuDto.addAuthority("select", "wms/wmsBadBackManage/pdaBadBack/saveByMtrl");
        menuDto.addAuthority("select", "wms/wmsBadBackManage/pdaBadBack/queryAuxMtrlDtByMtrl");
        menuDto.addAuthority("select", "wms/wmsBadBackManage/pdaBadBack/queryBackMtrlDtByMtrlLotno");
        this.add(menuDto);


        // Number 66 breaks the step of four. It falls between .017 (64) and .019 (68) rather than
        // taking 68 itself.
        menuDto = new MenuDto("wms1700.018", 66, "不良品退料确认-按LPN", "i", "wms/wmsPdaBadBackConfirmByLpn", "", false, true, false, "wms", "wms1700");
        menuDto.addAuthority("select", "wms/wmsBadBackManage/pdaBadBackConfirm/saveByLpn");
        menuDto.addAuthority("select", "wms/wmsBadBackManage/pdaBadBackConfirm/queryAuxMtrlDtByLpn");
        menuDto.addAuthority("select", "wms/wmsBadBackManage/pdaBadBackConfirm/queryPackMtrlDtByLpn");
        menuDto.addAuthority("select", "wms/wmsBadBackManage/pdaBadBackConfirm/scanLpnFindAux");
        menuDto.addAuthority("select", "wms/wmsBackManage/pdaBack/updateBsLocalPrmForReprint");
        this.add(menuDto);

        // Number 68, defective return confirmation by material.
        menuDto = new MenuDto("wms1700.019", 68, "不良品退料确认-按物料", "i", "wms/wmsPdaBadBackConfirmByMtrl", "", false, true, false, "wms", "wms1700");
        menuDto.addAuthority("select", "wms/wmsBadBackManage/pdaBadBackConfirm/saveByMtrl");
        menuDto.addAuthority("select", "wms/wmsBadBackManage/pdaBadBackConfirm/queryAuxMtrlDtByMtrl");
        menuDto.addAuthority("select", "wms/wmsBadBackManage/pdaBadBackConfirm/queryBackMtrlByMtrl");
        this.add(menuDto);

        // Number 72. Defective return without a document by LPN, again with the shared reprint
        // parameter call.
        menuDto = new MenuDto("wms1700.020", 72, "无单据不良品退料-按LPN", "i", "wms/wmsPdaBadBackNoBillByLpn", "", false, true, false, "wms", "wms1700");
        menuDto.addAuthority("select", "wms/wmsBadBackManage/pdaBadBackNoBill/queryBackMtrlDsLpn");
        menuDto.addAuthority("select", "wms/wmsBadBackManage/pdaBadBackNoBill/saveByLpn");
        menuDto.addAuthority("select", "wms/wmsBackManage/pdaBack/updateBsLocalPrmForReprint");
        this.add(menuDto);

        // Number 76. This getBillType sits under wms/wmsBadBackManage/, a different path from the
        // wms/wmsBackManage/getBillType used earlier.
        menuDto = new MenuDto("wms1700.021", 76, "无单据不良品退料-按物料", "i", "wms/wmsPdaBadBackNoBillByMtrl", "", false, true, false, "wms", "wms1700");
        menuDto.addAuthority("select", "wms/wmsBadBackManage/pdaBadBackNoBill/saveByMtrl");
        menuDto.addAuthority("select", "wms/wmsBadBackManage/getBillType");
        menuDto.addAuthority("select", "wms/wmsBadBackManage/pdaBadBackNoBill/queryBackMtrlByMtrl");
        this.add(menuDto);

        // The humidity-sensitive material folder has module "bs" and parent "bs1000", so it hangs
        // outside the wms1000 tree despite its wms id. Its number 800 is the same as the board
        // folder's, but the two have different parents.
        menuDto = new MenuDto("wms1800", 800, "湿敏物料管理", "m", "", "pg-icon-shiminwuliaoguanli", true, true, false, "bs", "bs1000");
        this.add(menuDto);

        // Number 1. Every child of wms1800 passes module "bs" and parent "wms1800". This one
        // grants a single unpack endpoint.
        menuDto = new MenuDto("wms1800.001", 1, "拆封", "i", "wms/wmsPdaMsdManageUnpack", "", false, true, false, "bs", "wms1800");
        menuDto.addAuthority("select", "wms/wmsMsdManage/unpack");
        this.add(menuDto);

        // Number 4, the seal endpoint.
        menuDto = new MenuDto("wms1800.002", 4, "封包", "i", "wms/wmsPdaMsdManagePacket", "", false, true, false, "bs", "wms1800");
        menuDto.addAuthority("select", "wms/wmsMsdManage/packet");
        this.add(menuDto);

        // Number 8, putting material into the climate chamber.
        menuDto = new MenuDto("wms1800.003", 8, "放入恒温恒湿箱", "i", "wms/wmsPdaMsdManageThc", "", false, true, false, "bs", "wms1800");
        menuDto.addAuthority("select", "wms/wmsMsdManage/temperatureHumidityChamber");
        this.add(menuDto);

        // Number 12, taking material out of the climate chamber.
        menuDto = new MenuDto("wms1800.004", 12, "拿出恒温恒湿箱", "i", "wms/wmsPdaMsdManageThcOut", "", false, true, false, "bs", "wms1800");
        menuDto.addAuthority("select", "wms/wmsMsdManage/temperatureHumidityChamberOut");
        this.add(menuDto);

        // Number 16. Putting material into the oven also grants the box display query
        // queryShowDsHkMsdBox.
        menuDto = new MenuDto("wms1800.005", 16, "放入烘烤箱", "i", "wms/wmsPdaMsdManageOvenPutIn", "", false, true, false, "bs", "wms1800");
        menuDto.addAuthority("select", "wms/wmsMsdManage/ovenPutIn");
        menuDto.addAuthority("select", "wms/wmsMsdManage/queryShowDsHkMsdBox");
        this.add(menuDto);

        // Number 20, quality confirmation with one endpoint.
        menuDto = new MenuDto("wms1800.006", 20, "品质确认", "i", "wms/wmsPdaMsdManageAffirmQuality", "", false, true, false, "bs", "wms1800");
        menuDto.addAuthority("select", "wms/wmsMsdManage/affirmQuality");
        this.add(menuDto);

        // Number 24, taking material out of the seal.
        menuDto = new MenuDto("wms1800.007", 24, "拿出封包", "i", "wms/wmsPdaMsdManagePacketOut", "", false, true, false, "bs", "wms1800");
        menuDto.addAuthority("select", "wms/wmsMsdManage/packetOut");
        this.add(menuDto);

        // Number 28, bake cancel.
        menuDto = new MenuDto("wms1800.008", 28, "取消烘烤", "i", "wms/wmsPdaMsdManageBakeCancel", "", false, true, false, "bs", "wms1800");
        menuDto.addAuthority("select", "wms/wmsMsdManage/bakeCancel");
        this.add(menuDto);

        // Number 32. The bake page narrows the model to select, show, modify and export, then adds
        // four modify suffixes. Their names match the scan endpoints ovenPutIn, packetOut,
        // bakeCancel and affirmQuality, but they are tied to the model rather than to
        // wms/wmsMsdManage/.
        menuDto = new MenuDto("wms1800.009", 32, "烘烤", "i", "wms/wmsMsdBakeManage", "", true, false, false, "bs", "wms1800");
        menuDto.addAuthority(WmsMsdBakeManageModel.class, new String[]{"select", "show", "modify", "export"});
        menuDto.addAuthority("modify",WmsMsdBakeManageModel.class, "/ovenPutIn");
        menuDto.addAuthority("modify",WmsMsdBakeManageModel.class, "/packetOut");
        menuDto.addAuthority("modify",WmsMsdBakeManageModel.class, "/bakeCancel");
        menuDto.addAuthority("modify",WmsMsdBakeManageModel.class, "/affirmQuality");
        this.add(menuDto);

        // Number 36, the exposure time reset, the last child of wms1800.
        menuDto = new MenuDto("wms1800.010", 36, "暴露时间清零", "i", "wms/wmsPdaMsdManageBtmClear", "", false, true, false, "bs", "wms1800");
        menuDto.addAuthority("select", "wms/wmsMsdManage/btmClear");
        this.add(menuDto);


        // The stock auxiliary folder, number 70, back under wms1000. The number jumps from the
        // return folder's 56.
        menuDto = new MenuDto("wms1900", 70, "库存管理附属功能", "m", "", "pg-icon-kucunguanli", true, true, false, "wms", "wms1000");
        this.add(menuDto);

        // Number 4 for id .002. In-store LPN split also grants the print-type parameter save.
        menuDto = new MenuDto("wms1900.002", 4, "LPN在库分拆", "i", "wms/wmsPdaInStorePartByLpn", "", false, true, false, "wms", "wms1900");
        menuDto.addAuthority("select", "wms/wmsStockManageAttr/pdaInStorePart/saveByLpn");
        menuDto.addAuthority("select", "wms/wmsStockManageAttr/pdaInStorePart/saveBsLocalPrmForPrintType");
        this.add(menuDto);

        // Number 5 sits right after .002 (4). It is the same number as .018 further down, so two
        // siblings share 5.
        menuDto = new MenuDto("wms1900.020", 5, "LPN在库批量分拆", "i", "wms/wmsBatchInStorePart", "", true, false, false, "wms", "wms1900");
        // The scan is filed under select and the save under modify, as with the other web-style
        // pages.
        menuDto.addAuthority("select", "wms/wmsStockManageAttr/wmsBatchInStorePart/scanOldLpn");
        menuDto.addAuthority("modify", "wms/wmsStockManageAttr/wmsBatchInStorePart/save");
        this.add(menuDto);

        // Number 8, SKU change by LPN. Two of its paths nest under byLpn/, the save path itself.
        menuDto = new MenuDto("wms1900.003", 8, "在库SKU变更-按LPN", "i", "wms/wmsPdaInSkuChangeByLpn", "", false, true, false, "wms", "wms1900");
        menuDto.addAuthority("select", "wms/wmsStockManageAttr/pdaInSkuChange/byLpn");
        menuDto.addAuthority("select", "wms/wmsStockManageAttr/pdaInSkuChange/byLpn/scanLpnFindMtrl");
        menuDto.addAuthority("select", "wms/wmsStockManageAttr/pdaInSkuChange/byLpn/selectDetail");
        this.add(menuDto);

        // Number 12, SKU change by material, with a detail path nested under byMtrl/.
        menuDto = new MenuDto("wms1900.004", 12, "在库SKU变更-按物料", "i", "wms/wmsPdaInSkuChangeByMtrl", "", false, true, false, "wms", "wms1900");
        menuDto.addAuthority("select", "wms/wmsStockManageAttr/pdaInSkuChange/byMtrl");
        menuDto.addAuthority("select", "wms/wmsStockManageAttr/pdaInSkuChange/byMtrl/selectDetail");
        this.add(menuDto);

        // Number 16, packing, with a label template preview endpoint.
        menuDto = new MenuDto("wms1900.005", 16, "包装", "i", "wms/wmsPdaStockPack", "", false, true, false, "wms", "wms1900");
        menuDto.addAuthority("select", "wms/wmsStockManageAttr/pdaStockPack/savePack");
        menuDto.addAuthority("select", "wms/wmsStockManageAttr/pdaStockPack/showLabelPrintTemp");
        this.add(menuDto);

        // Number 20. Unpacking grants two tree views (SN and LPN) besides the save and label
        // template.
        menuDto = new MenuDto("wms1900.006", 20, "拆包", "i", "wms/wmsPdaStockUnPack", "", false, true, false, "wms", "wms1900");
        menuDto.addAuthority("select", "wms/wmsStockManageAttr/pdaStockUnPack/saveUnPack");
        menuDto.addAuthority("select", "wms/wmsStockManageAttr/pdaStockUnPack/showSnTree");
        menuDto.addAuthority("select", "wms/wmsStockManageAttr/pdaStockUnPack/showLpnTree");
        menuDto.addAuthority("select", "wms/wmsStockManageAttr/pdaStockUnPack/showLabelPrintTemp");
        this.add(menuDto);

        // Number 24, stock lock by LPN.
        menuDto = new MenuDto("wms1900.007", 24, "库存锁定-按LPN", "i", "wms/wmsPdaStockLockLpn", "", false, true, false, "wms", "wms1900");
        menuDto.addAuthority("select", "wms/wmsStockManageAttr/pdaStockLockLpn/saveByLpn");
        this.add(menuDto);


        // Number 28, stock unlock by LPN.
        menuDto = new MenuDto("wms1900.008", 28, "库存解锁-按LPN", "i", "wms/wmsPdaStockUnLock", "", false, true, false, "wms", "wms1900");
        menuDto.addAuthority("select", "wms/wmsStockManageAttr/pdaStockUnLock/saveStockUnLockByLpn");
        this.add(menuDto);

        // Number 32. Batch lock narrows the model to select, show and modify and adds the lock
        // call as a modify suffix.
        menuDto = new MenuDto("wms1900.009", 32, "库存批量锁定", "i", "wms/wmsBsLpnStockLock", "", true, false, false, "wms", "wms1900");
        menuDto.addAuthority(WmsBsLpnStockLockModel.class, new String[]{"select", "show", "modify"});
        menuDto.addAuthority("modify",WmsBsLpnStockLockModel.class,"/lpnBatckLock");
        this.add(menuDto);

        // Number 36. Batch unlock has the same shape on WmsBsLpnStockUnLockModel with the unlock
        // suffix.
        menuDto = new MenuDto("wms1900.010", 36, "库存批量解锁", "i", "wms/wmsBsLpnStockUnLock", "", true, false, false, "wms", "wms1900");
        menuDto.addAuthority(WmsBsLpnStockUnLockModel.class,new String[]{"select","show","modify"});
        menuDto.addAuthority("modify",WmsBsLpnStockUnLockModel.class,"/lpnBatckUnLock");
        this.add(menuDto);

        // Number 48 = (13−1)×4, the LPN merge rule page.
        menuDto = new MenuDto("wms1900.013", 48, "在库序列LPN合并方案维护", "i", "wms/wmsLpnMergeRule", "", true, false, false, "wms", "wms1900");
        menuDto.addAuthority(WmsLpnMergeRuleModel.class);
        this.add(menuDto);

        // Number 52. LPN merging grants the merge call and an LPN check.
        menuDto = new MenuDto("wms1900.014", 52, "在库序列LPN合并", "i", "wms/wmsPdaLibraryLpnMerging", "", false, true, false, "wms", "wms1900");
        menuDto.addAuthority("select", "wms/wmsStockManageAttr/pdaLibraryMerging/pdaLibraryLpnMerging");
        menuDto.addAuthority("select", "wms/wmsStockManageAttr/pdaLibraryMerging/checkLpn");
        this.add(menuDto);

        // Number 56, FIFO date change by LPN.
        menuDto = new MenuDto("wms1900.015", 56, "更改FIFO日期-按LPN", "i", "wms/wmsPdaChangeFifoByLpn", "", false, true, false, "wms", "wms1900");
        menuDto.addAuthority("select", "wms/wmsStockManageAttr/pdaChangeFifo/saveByLpn");
        this.add(menuDto);

        // Number 60. The by-material FIFO change adds a stock detail lookup.
        menuDto = new MenuDto("wms1900.016", 60, "更改FIFO日期-按物料", "i", "wms/wmsPdaChangeFifoByMtrl", "", false, true, false, "wms", "wms1900");
        menuDto.addAuthority("select", "wms/wmsStockManageAttr/pdaChangeFifo/saveByMtrl");
        menuDto.addAuthority("select", "wms/wmsStockManageAttr/pdaChangeFifo/getByMtrlLpnStockDt");
        this.add(menuDto);

        // Number 64. The by-pack FIFO change adds its own stock detail lookup.
        menuDto = new MenuDto("wms1900.017", 64, "更改FIFO日期-按容器", "i", "wms/wmsPdaChangeFifoByPack", "", false, true, false, "wms", "wms1900");
        menuDto.addAuthority("select", "wms/wmsStockManageAttr/pdaChangeFifo/saveByPack");
        menuDto.addAuthority("select", "wms/wmsStockManageAttr/pdaChangeFifo/getByPackLpnStockDt");
        this.add(menuDto);

        // Number 5, equal to the batch split page's number. The base path is filed under select
        // and the parameter update under modify.
        menuDto = new MenuDto("wms1900.018", 5, "组合物料在库分拆", "i", "wms/wmsPdaCbMtrlSplit", "", false, true, false, "wms", "wms1900");
        menuDto.addAuthority("select", "wms/wmsStockManageAttr/wmsPdaCbMtrlSplit");
        menuDto.addAuthority("modify", "wms/wmsStockManageAttr/wmsPdaCbMtrlSplit/updateBsLocalPrm");
        this.add(menuDto);

        // Number 68, where (19−1)×4 would give 72. From here on the folder steps by four per node:
        // .021 gets 72, .022 gets 76, up to .031 at 112.
        menuDto = new MenuDto("wms1900.019", 68, "在库品质确认", "i", "wms/wmsStockQualityConfirm", "", true, false, false, "wms", "wms1900");
        // The array keeps select, show, modify and export, and the extra modify suffix is added
        // below it.
        menuDto.addAuthority(WmsStockQualityConfirmModel.class, new String[]{"select", "show", "modify", "export"});
        menuDto.addAuthority("modify",WmsStockQualityConfirmModel.class,"/wmsStockQualityConfirmModify");
        this.add(menuDto);

        // Number 72. The borrow page adds a suffix under the operation name "closedoc", which is
        // used nowhere else in this file.
        menuDto = new MenuDto("wms1900.021", 72, "物料借用单维护", "i", "wms/wmsBrwHd", "", true, false, false, "wms", "wms1900");
        menuDto.addAuthority(WmsBrwHdModel.class);
        menuDto.addAuthority("closedoc", WmsBrwHdModel.class, "/checkBeforeCloseData");
        this.add(menuDto);

        // Number 76, borrowing by LPN under pdaBorrow with four endpoints.
        menuDto = new MenuDto("wms1900.022", 76, "物料借用-按LPN", "i", "wms/wmsPdaMtrlBrwOutByLpn", "", false, true, false, "wms", "wms1900");
        menuDto.addAuthority("select", "wms/wmsStockManageAttr/pdaBorrow/saveByLpn");
        menuDto.addAuthority("select", "wms/wmsStockManageAttr/pdaBorrow/getWmsBrwBsLpnStockDt");
        menuDto.addAuthority("select", "wms/wmsStockManageAttr/pdaBorrow/getBrwMtrlData");
        menuDto.addAuthority("select", "wms/wmsStockManageAttr/pdaBorrow/getBrwMtrlInfos");
        this.add(menuDto);

        // Number 80, returning borrowed material by LPN under pdaReturn.
        menuDto = new MenuDto("wms1900.023", 80, "物料归还-按LPN", "i", "wms/wmsPdaMtrlBrwInByLpn", "", false, true, false, "wms", "wms1900");
        menuDto.addAuthority("select", "wms/wmsStockManageAttr/pdaReturn/saveByLpn");
        menuDto.addAuthority("select", "wms/wmsStockManageAttr/pdaReturn/scanLpnFindBrw");
        menuDto.addAuthority("select", "wms/wmsStockManageAttr/pdaReturn/getBackMtrlData");
        menuDto.addAuthority("select", "wms/wmsStockManageAttr/pdaReturn/getBackMtrlStockData");
        this.add(menuDto);

        // Number 84. The form change page lists four suffixes before the model-wide grant, with
        // reads under select and writes under modify.
        menuDto = new MenuDto("wms1900.024", 84, "形态转换申请单维护", "i", "wms/wmsMtrlChange", "", true, false, false, "wms", "wms1900");
        menuDto.addAuthority("select", WmsMtrlChangeModel.class,"/getPrintData");
        menuDto.addAuthority("modify", WmsMtrlChangeModel.class,"/updatePrintData");
        menuDto.addAuthority("select",WmsMtrlChangeModel.class,"/selectMtrlStock");
        menuDto.addAuthority("modify",WmsMtrlChangeModel.class,"/changeLpnDelete");
        menuDto.addAuthority(WmsMtrlChangeModel.class);
        this.add(menuDto);

        // Number 88. Form change by LPN grants the base path and a list lookup.
        menuDto = new MenuDto("wms1900.025", 88, "形态转换-按LPN", "i", "wms/wmsPdaMtrlChangeByLpn", "", false, true, false, "wms", "wms1900");
        menuDto.addAuthority("select", "wms/wmsStockManageAttr/wmsPdaMtrlChangeByLpn");
        menuDto.addAuthority("select", "wms/wmsStockManageAttr/getPdaMtrlBeList");
        this.add(menuDto);

        // Number 92, form change by material with one path.
        menuDto = new MenuDto("wms1900.026", 92, "形态转换-按物料", "i", "wms/wmsPdaMtrlChangeByMtrl", "", false, true, false, "wms", "wms1900");
        menuDto.addAuthority("select", "wms/wmsStockManageAttr/wmsPdaMtrlChangeByMtrl");
        this.add(menuDto);

        // Number 96. The disassembly page adds two create suffixes under add, two under modify,
        // and the print-data read/write pair under select and modify.
        menuDto = new MenuDto("wms1900.027", 96, "产品拆卸单维护", "i", "wms/wmsDisassy", "", true, false, false, "wms", "wms1900");
        menuDto.addAuthority(WmsDisassyModel.class);
        menuDto.addAuthority("add", WmsDisassyModel.class,"/createDisassyMtrl");
        menuDto.addAuthority("add", WmsDisassyModel.class,"/createDisassyLpn");
        menuDto.addAuthority("modify", WmsDisassyModel.class,"/batchSure");
        menuDto.addAuthority("modify", WmsDisassyModel.class,"/sendQc");
        menuDto.addAuthority("select", WmsDisassyModel.class,"/getPrintData");
        menuDto.addAuthority("modify", WmsDisassyModel.class,"/updatePrintData");
        this.add(menuDto);


        // Number 100, disassembly by LPN with one path.
        menuDto = new MenuDto("wms1900.028", 100, "产品拆卸-按LPN", "i", "wms/wmsPdaDisassyByLpn", "", false, true, false, "wms", "wms1900");
        menuDto.addAuthority("select", "wms/wmsStockManageAttr/pdaDisassyByLpn");
        this.add(menuDto);
        // Number 104, disassembly by material.
        menuDto = new MenuDto("wms1900.029", 104, "产品拆卸-按物料", "i", "wms/wmsPdaDisassyByMtrl", "", false, true, false, "wms", "wms1900");
        menuDto.addAuthority("select", "wms/wmsStockManageAttr/pdaDisassyByMtrl");
        this.add(menuDto);

        // Number 108, customer label binding.
        menuDto = new MenuDto("wms1900.030", 108, "客户标签绑定", "i", "wms/wmsCustLbBindByLpn", "", false, true, false, "wms", "wms1900");
        menuDto.addAuthority("select", "wms/wmsStockManageAttr/pdaCustLbBindByLpn");
        this.add(menuDto);

        // Number 112, customer label unbinding, the last child of wms1900.
        menuDto = new MenuDto("wms1900.031", 112, "客户标签解绑", "i", "wms/wmsCustLbUnBindByLpn", "", false, true, false, "wms", "wms1900");
        menuDto.addAuthority("select", "wms/wmsStockManageAttr/pdaCustLbUnBindByLpn");
        this.add(menuDto);


        //start智能仓储管理
        menuDto = new MenuDto("wms1950", 74, "智能仓储管理", "m", "", "pg-icon-cangchuguanli", true, true, false, "wms", "wms1000");
        // Adds the smart storage folder built on the line above with number 74.
        this.add(menuDto);
        // Number 1, smart storage unlock by LPN.
        menuDto = new MenuDto("wms1950.001", 1, "智能仓储解锁-按LPN", "i", "wms/wmsPdaSmartstoreUnLockByLpn", "", false, true, false, "wms", "wms1950");
        menuDto.addAuthority("select", "wms/wmsSmartstoreManage/pdaUnLock/saveByLpn");
        this.add(menuDto);
        // Number 4, unlock by storage location.
        menuDto = new MenuDto("wms1950.002", 4, "智能仓储解锁-按储位", "i", "wms/wmsPdaSmartstoreUnLockByStoreloc", "", false, true, false, "wms", "wms1950");
        menuDto.addAuthority("select", "wms/wmsSmartstoreManage/pdaUnLock/saveByStoreloc");
        this.add(menuDto);
        // Number 8. Unlock by document also grants the document detail lookup.
        menuDto = new MenuDto("wms1950.003", 8, "智能仓储解锁-按单据", "i", "wms/wmsPdaSmartstoreUnLockByDoc", "", false, true, false, "wms", "wms1950");
        menuDto.addAuthority("select", "wms/wmsSmartstoreManage/pdaUnLock/saveByDoc");
        menuDto.addAuthority("select", "wms/wmsSmartstoreManage/pdaUnLock/getUnLockDocDt");
        this.add(menuDto);
        // Number 12. The smart tower page lists four select suffixes and one modify suffix before
        // the model-wide grant.
        menuDto = new MenuDto("wms1950.004", 12, "智能料塔综合操作", "i", "wms/wmsSmartTowerSynthOperation", "", true, false, false, "wms", "wms1950");
        menuDto.addAuthority("select", WmsSmartTowerSynthOperationModel.class,"/getSwhDevlayerNo");
        menuDto.addAuthority("select", WmsSmartTowerSynthOperationModel.class,"/getStorelocData");
        menuDto.addAuthority("select", WmsSmartTowerSynthOperationModel.class,"/bsCheckSwhTask");
        menuDto.addAuthority("select", WmsSmartTowerSynthOperationModel.class,"/inMtrlCheckLpn");
        menuDto.addAuthority("modify", WmsSmartTowerSynthOperationModel.class,"/requestOpType");
        menuDto.addAuthority(WmsSmartTowerSynthOperationModel.class);
        this.add(menuDto);
        // Number 16, the light shelf test with one save.
        menuDto = new MenuDto("wms1950.005", 16, "亮灯货架测试", "i", "wms/wmsPdaLightShelfTest", "", false, true, false, "wms", "wms1950");
        menuDto.addAuthority("select", "wms/wmsSmartstoreManage/pdaLightShelfTest/save");
        this.add(menuDto);

        // Number 13 places this page between .004 (12) and .005 (16), ahead of the light test page
        // even though its id is higher.
        menuDto = new MenuDto("wms1950.006", 13, "感应货架综合操作", "i", "wms/wmsPdaInductShelfSynthOpera", "", false, true, false, "wms", "wms1950");
        menuDto.addAuthority("select", "wms/wmsSmartstoreManage/pdaInductShelfSynthOpera/save");
        menuDto.addAuthority("select", "wms/wmsSmartstoreManage/pdaInductShelfSynthOpera/queryExceptionStoreloc");
        menuDto.addAuthority("select", "wms/wmsSmartstoreManage/pdaInductShelfSynthOpera/queryCompareStoreloc");
        menuDto.addAuthority("select", "wms/wmsSmartstoreManage/pdaInductShelfSynthOpera/clearExceDtList");
        this.add(menuDto);
        //end智能仓储管理

        /*************************************齐套分析管理***************************************************************/
        menuDto = new MenuDto("wms2000", 78, "齐套分析管理", "m", "", "", true, true, false, "wms", "wms1000");
        // Adds the kitting analysis folder built on the line above: number 78 and an empty icon.
        this.add(menuDto);
        // Number 1, reserved stock material.
        menuDto = new MenuDto("wms2000.001", 1, "预留库存物料维护", "i", "wms/wmsHoldMtrl", "", true, false, false, "wms", "wms2000");
        menuDto.addAuthority(WmsHoldMtrlModel.class);
        this.add(menuDto);
        // Number 4, materials excluded from kitting analysis.
        menuDto = new MenuDto("wms2000.002", 4, "不参与齐套分析物料维护", "i", "wms/wmsRemoveMtrl", "", true, false, false, "wms", "wms2000");
        menuDto.addAuthority(WmsRemoveMtrlModel.class);
        this.add(menuDto);
        // Number 8, in-transit material.
        menuDto = new MenuDto("wms2000.003", 8, "在途物料维护", "i", "wms/wmsWayMtrl", "", true, false, false, "wms", "wms2000");
        menuDto.addAuthority(WmsWayMtrlModel.class);
        this.add(menuDto);
        // Number 12, third-party system stock material.
        menuDto = new MenuDto("wms2000.004", 12, "第三方系统库存物料维护", "i", "wms/wmsThreeMtrl", "", true, false, false, "wms", "wms2000");
        menuDto.addAuthority(WmsThreeMtrlModel.class);
        this.add(menuDto);
        // Number 16. Kitting analysis adds four select suffixes and files the save under add.
        menuDto = new MenuDto("wms2000.005", 16, "物料齐套分析", "i", "wms/wmsAnalyHd", "", true, false, false, "wms", "wms2000");
        menuDto.addAuthority(WmsAnalyHdModel.class);
        menuDto.addAuthority("select", WmsAnalyHdModel.class,"/checkStoreData");
        menuDto.addAuthority("select", WmsAnalyHdModel.class,"/queryWplanList");
        menuDto.addAuthority("select", WmsAnalyHdModel.class,"/queryWmsAnalyLog");
        menuDto.addAuthority("select", WmsAnalyHdModel.class,"/queryOweMtrlDt");
        menuDto.addAuthority("add", WmsAnalyHdModel.class,"/saveMtrlFullAnalyse");
        this.add(menuDto);
        // Number 20. Demand allocation has the same shape, with allocation-specific log and save
        // names.
        menuDto = new MenuDto("wms2000.006", 20, "物料需求分配", "i", "wms/wmsAllocHd", "", true, false, false, "wms", "wms2000");
        menuDto.addAuthority(WmsAllocHdModel.class);
        menuDto.addAuthority("select", WmsAllocHdModel.class,"/checkStoreData");
        menuDto.addAuthority("select", WmsAllocHdModel.class,"/queryWplanList");
        menuDto.addAuthority("select", WmsAllocHdModel.class,"/queryWmsAllocLog");
        menuDto.addAuthority("select", WmsAllocHdModel.class,"/queryWmsAllocCmpmn");
        menuDto.addAuthority("add", WmsAllocHdModel.class,"/saveMtrlRequireAlloc");
        this.add(menuDto);

        /*****************************************看板管理****************************************************/
        menuDto = new MenuDto("wms8000", 800, "看板管理", "m", "", "", true, true, false, "wms", "wms1000");
        // Adds the board folder built on the line above: number 800 under wms1000.
        this.add(menuDto);
        // Number 1. Boards narrow their model grant to select and export.
        menuDto = new MenuDto("wms8000.001", 1, "待入库看板", "i", "wms/wmsStoreCfmHdBoard", "", true, false, false, "wms", "wms8000");
        menuDto.addAuthority(WmsStoreCfmHdBoardModel.class, new String[]{"select", "export"});
        this.add(menuDto);
        // Number 4. The stock-data suffix is attached before the narrowed model grant.
        menuDto = new MenuDto("wms8000.002", 4, "物料待绑定储位看板", "i", "wms/wmsLpnNosTorelocBoard", "", true, false, false, "wms", "wms8000");
        menuDto.addAuthority("select", WmsLpnNosTorelocBoardModel.class, "/getStockData");
        menuDto.addAuthority(WmsLpnNosTorelocBoardModel.class, new String[]{"select", "export"});
        this.add(menuDto);
        // Number 8, module "smt". It has four select suffixes; the same four also appear on the
        // general board (.004) and the combined board (.010).
        menuDto = new MenuDto("wms8000.003", 8, "SMT类仓库低位预警看板", "i", "wms/wmsStoreLowForSmtWarnBoard", "", true, false, false, "smt", "wms8000");
        menuDto.addAuthority(WmsStoreLowForSmtWarnBoardModel.class, new String[]{"select", "export"});
        menuDto.addAuthority("select", WmsStoreLowForSmtWarnBoardModel.class, "/getBoardConfigParams");
        menuDto.addAuthority("select", WmsStoreLowForSmtWarnBoardModel.class, "/queryMtrlLowerWarnData");
        menuDto.addAuthority("select", WmsStoreLowForSmtWarnBoardModel.class, "/queryMoWarnData");
        menuDto.addAuthority("select", WmsStoreLowForSmtWarnBoardModel.class, "/queryBillWarnData");
        this.add(menuDto);
        // Number 12, module "mes". The same four suffixes are bound to
        // WmsStoreLowForMesWarnBoardModel.
        menuDto = new MenuDto("wms8000.004", 12, "通用类仓库低位预警看板", "i", "wms/wmsStoreLowForMesWarnBoard", "", true, false, false, "mes", "wms8000");
        menuDto.addAuthority(WmsStoreLowForMesWarnBoardModel.class, new String[]{"select", "export"});
        menuDto.addAuthority("select", WmsStoreLowForMesWarnBoardModel.class, "/getBoardConfigParams");
        menuDto.addAuthority("select", WmsStoreLowForMesWarnBoardModel.class, "/queryMtrlLowerWarnData");
        menuDto.addAuthority("select", WmsStoreLowForMesWarnBoardModel.class, "/queryMoWarnData");
        menuDto.addAuthority("select", WmsStoreLowForMesWarnBoardModel.class, "/queryBillWarnData");
        this.add(menuDto);
        // Number 16, the pre-processing prep board.
        menuDto = new MenuDto("wms8000.005", 16, "前加工备料看板", "i", "wms/wmsPreworkBoard", "", true, false, false, "wms", "wms8000");
        menuDto.addAuthority(WmsPreworkBoardModel.class, new String[]{"select", "export"});
        this.add(menuDto);
        // Number 20, the board for production orders not yet stored.
        menuDto = new MenuDto("wms8000.006", 20, "生产订单待入库预警看板", "i", "wms/wmsProdNotInstoreWarnBoard", "", true, false, false, "wms", "wms8000");
        menuDto.addAuthority(WmsProdNotInstoreWarnBoardModel.class, new String[]{"select", "export"});
        this.add(menuDto);
        // Number 24, the solder paste warm-up board.
        menuDto = new MenuDto("wms8000.007", 24, "锡膏回温看板", "i", "wms/wmsSruseBoard", "", true, false, false, "wms", "wms8000");
        menuDto.addAuthority(WmsSruseBoardModel.class, new String[]{"select", "export"});
        this.add(menuDto);
        // Its id is under wms8000 but its parent is "bs2399", so the last argument places it
        // outside the board folder. Its number is 4.
        menuDto=new MenuDto("wms8000.008", 4, "恒温恒湿箱物料预警看板", "i", "wms/wmsBsmsdDpBoxBoard", "", true, false, false, "bs", "bs2399");
        menuDto.addAuthority(WmsBsmsdDpBoxBoardModel.class, new String[]{"select", "export"});
        this.add(menuDto);
        // Also parented to "bs2399", with number 8, next to the climate chamber board.
        menuDto=new MenuDto("wms8000.009", 8, "湿敏物料暴露预警看板", "i", "wms/wmsMsdHkWarnBoard", "", true, false, false, "bs", "bs2399");
        menuDto.addAuthority(WmsMsdHkWarnBoardModel.class, new String[]{"select", "export"});
        this.add(menuDto);
        // Number 36. The combined board has the four warning suffixes plus two more queries, for
        // unchecked QC items and pending inbound documents.
        menuDto = new MenuDto("wms8000.010", 36, "仓库综合看板", "i", "wms/wmsStoreSynthBoard", "", true, false, false, "wms", "wms8000");
        menuDto.addAuthority(WmsStoreSynthBoardModel.class, new String[]{"select", "export"});
        menuDto.addAuthority("select", WmsStoreSynthBoardModel.class, "/getBoardConfigParams");
        menuDto.addAuthority("select", WmsStoreSynthBoardModel.class, "/queryMtrlLowerWarnData");
        menuDto.addAuthority("select", WmsStoreSynthBoardModel.class, "/queryMoWarnData");
        menuDto.addAuthority("select", WmsStoreSynthBoardModel.class, "/queryBillWarnData");
        menuDto.addAuthority("select", WmsStoreSynthBoardModel.class, "/queryQcUnCheckData");
        menuDto.addAuthority("select", WmsStoreSynthBoardModel.class, "/queryWmsStoreCfmHdData");
        this.add(menuDto);

        /**************************************************报表管理********************************************************/
        menuDto = new MenuDto("wms8050", 804, "报表管理", "m", "", "", true, true, false, "wms", "wms1000");
        // Adds the report folder built on the line above: number 804, the highest folder number
        // under wms1000 here.
        this.add(menuDto);
        // Number 1. The array grants select and export, while forceDelete is filed under delete
        // through a suffix.
        menuDto = new MenuDto("wms8050.001", 1, "仓储设备指令队列查询", "i", "wms/wmsSwhQueue", "", true, false, false, "wms", "wms8050");
        menuDto.addAuthority(WmsSwhQueueModel.class, new String[]{"select", "export"});
        menuDto.addAuthority("delete", WmsSwhQueueModel.class, "/forceDelete");
        menuDto.addAuthority("select", WmsSwhQueueModel.class, "/getSwhQueueData");
        this.add(menuDto);
        // Number 4, wave query with select and export.
        menuDto = new MenuDto("wms8050.002", 4, "波次查询", "i", "wms/wmsWaveQuery", "", true, false, false, "wms", "wms8050");
        menuDto.addAuthority(WmsWaveQueryModel.class, new String[]{"select", "export"});
        this.add(menuDto);

        // Number 36 = (10−1)×4. The balancing report adds a select suffix for material
        // differences.
        menuDto = new MenuDto("wms8050.010", 36, "平账单报表", "i", "wms/wmsTsHdBalanceQuery", "", true, false, false, "wms", "wms8050");
        menuDto.addAuthority(WmsTsHdBalanceQueryModel.class, new String[]{"select","export"});
        menuDto.addAuthority("select", WmsTsHdBalanceQueryModel.class,"/getMtrlDiff");
        this.add(menuDto);
        // Number 40, transfer document query.
        menuDto = new MenuDto("wms8050.011", 40, "调拨单查询", "i", "wms/wmsAllotQuery", "", true, false, false, "wms", "wms8050");
        menuDto.addAuthority(WmsAllotQueryModel.class, new String[]{"select","export"});
        this.add(menuDto);
        // Number 44. The receiving LPN query reuses the print-data pair: read under select, write
        // under add.
        menuDto = new MenuDto("wms8050.012", 44, "收料单LPN明细查询", "i", "wms/wmsRoHdLpnQuery", "", true, false, false, "wms", "wms8050");
        menuDto.addAuthority(WmsRoHdLpnQueryModel.class, new String[]{"select","export"});
        menuDto.addAuthority("select",WmsRoHdLpnQueryModel.class,"/getPrintData");
        menuDto.addAuthority("add",WmsRoHdLpnQueryModel.class,"/updatePrintData");
        this.add(menuDto);
        // Number 48. A query page with the scan-style flags false,true,false and one full path.
        menuDto = new MenuDto("wms8050.013", 48, "库存查询-按储位", "i", "wms/stockQueryByStoreloc", "", false, true, false, "wms", "wms8050");
        menuDto.addAuthority("select", "wms/wmsStockManageAttr/stockQuery/stockQueryByStoreloc");
        this.add(menuDto);
        // Number 50, where (14−1)×4 would give 52.
        menuDto = new MenuDto("wms8050.014", 50, "库存查询-按物料", "i", "wms/stockQueryByMtrl", "", false, true, false, "wms", "wms8050");
        menuDto.addAuthority("select", "wms/wmsStockManageAttr/stockQuery/stockQueryByMtrl");
        this.add(menuDto);
        // Number 60 = (16−1)×4, stock comparison query.
        menuDto = new MenuDto("wms8050.016", 60, "库存对比查询", "i", "wms/wmsStoreComparisonQuery", "", true, false, false, "wms", "wms8050");
        menuDto.addAuthority(WmsStoreComparisonQueryModel.class, new String[]{"select","export"});
        this.add(menuDto);
        // Number 64. Two model classes, each narrowed to select and export, back one page.
        menuDto = new MenuDto("wms8050.017", 64, "物料库龄查询", "i", "wms/wmsMtrlStoreAgeQuery", "", true, false, false, "wms", "wms8050");
        menuDto.addAuthority(WmsMtrlStoreAgeQueryModel.class, new String[]{"select","export"});
        menuDto.addAuthority(WmsStoreAgeQueryModel.class, new String[]{"select","export"});
        this.add(menuDto);
        // Number 68. It has no model-wide grant, only a select suffix and a modify suffix on
        // WmsStockSimpleAnalysisModel.
        menuDto = new MenuDto("wms8050.018", 68, "物料库存简易分析", "i", "wms/wmsStockSimpleAnalysis", "", true, false, false, "wms", "wms8050");
        menuDto.addAuthority("select", WmsStockSimpleAnalysisModel.class,"/stayAnalysisList");
        menuDto.addAuthority("modify", WmsStockSimpleAnalysisModel.class,"/analysisStock");
        this.add(menuDto);
        // Number 72. The shortage summary adds left and right table queries under select.
        menuDto = new MenuDto("wms8050.019", 72, "齐套分析欠料汇总查询", "i", "wms/wmsQtaMaterialShortageQuery", "", true, false, false, "wms", "wms8050");
        menuDto.addAuthority(WmsQtaMaterialShortageQueryModel.class, new String[]{"select","export"});
        menuDto.addAuthority("select",WmsQtaMaterialShortageQueryModel.class,"/getLeftDataTable");
        menuDto.addAuthority("select",WmsQtaMaterialShortageQueryModel.class,"/getRightDataTable");
        this.add(menuDto);

        // Number 76, form change summary query.
        menuDto = new MenuDto("wms8050.020", 76, "形态转换汇总查询", "i", "wms/wmsMtrlChangeQuery", "", true, false, false, "wms", "wms8050");
        menuDto.addAuthority(WmsMtrlChangeQueryModel.class, new String[]{"select","export"});
        this.add(menuDto);

        // Parent "bs2400" and number 138 place this query outside the report folder, like the two
        // bs2399 boards.
        menuDto=new MenuDto("wms8050.021",138,"湿敏物料剩余暴露时长查询","i","wms/wmsMsdRemainExposeTimeQuery", "", true,false,false,"bs","bs2400");
        menuDto.addAuthority(WmsMsdRemainExposeTimeQueryModel.class, new String[]{"select","export"});
        this.add(menuDto);


        // Demo folder, number 100 under wms1000, marked with setValid(false) before add.
        menuDto=new MenuDto("wms100000",100,"PDA DEMO", "m", "","",true,true,false,"wms","wms1000");
        menuDto.setValid(false);
        this.add(menuDto);
        // The demo page's path "wms1101" lacks the "wms/" prefix of the other pages. It grants no
        // authorities and is also marked with setValid(false).
        menuDto = new MenuDto("wms100000.wms001", 1, "PDA DEMO样例", "i", "wms1101", "", false, true, false, "wms", "wms100000");
        menuDto.setValid(false);
        this.add(menuDto);
    }
}
