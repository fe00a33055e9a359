/*
 * Exposes the PDA-facing POST endpoints for scraper and steel mesh online and offline, binding and
 * unbinding of feeders, LPNs and third-party trays, and delivery checks. Each handler forwards the
 * request Params to one dedicated service. Most also create an empty DataRow and pass it in as the
 * result holder, then return whatever the service hands back. The single-order (/feederbind) and
 * multi-order (/moGrpfeederbind) binding flows expose matching sub-endpoints, each flow backed by
 * its own service instance. Unlike SmtController, none of these handlers is annotated to skip
 * authentication or authority checks.
 */
package com.renvevex.ims.smt.controller;

import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseController;
import com.renvevex.ims.smt.service.pdaview.SmtPdaDeliveryCheckVoService;
import com.renvevex.ims.smt.service.pdaview.SmtPdaFeederBindVoService;
import com.renvevex.ims.smt.service.pdaview.SmtPdaFeederUnbindingVoService;
import com.renvevex.ims.smt.service.pdaview.SmtPdaMoGrpFeederBindVoService;
import com.renvevex.ims.smt.service.pdaview.SmtPdaOneLpnUnbindVoService;
import com.renvevex.ims.smt.service.pdaview.SmtPdaScraperOfflineVoService;
import com.renvevex.ims.smt.service.pdaview.SmtPdaScraperOnlineVoService;
import com.renvevex.ims.smt.service.pdaview.SmtPdaSteelMeshOfflineVoService;
import com.renvevex.ims.smt.service.pdaview.SmtPdaSteelMeshOnlineVoService;
import com.renvevex.ims.smt.service.pdaview.SmtPdaThirdTrayBindVoService;
import com.renvevex.ims.smt.service.pdaview.SmtPdaThirdTrayUnbindVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 功能: PDA端激活及解绑
 *
 */
@RestController
@RequestMapping(value = "smt/smtEquipManage")
public class SmtEquipManageController extends BaseController {

    @Autowired
    private SmtPdaScraperOnlineVoService smtPdaScraperOnlineVoService;
    @Autowired
    private SmtPdaScraperOfflineVoService smtPdaScraperOfflineVoService;
    /**
     * The only non-PDA-view service here; it backs smtGwOffLineById.
     */
    @Autowired
    private SmtEquipCommonService smtEquipCommonService;

    @Autowired
    private SmtPdaSteelMeshOfflineVoService smtPdaSteelMeshOfflineVoService;
    @Autowired
    private SmtPdaSteelMeshOnlineVoService smtPdaSteelMeshOnlineVoService;
    @Autowired
    private SmtPdaFeederUnbindingVoService smtPdaFeederUnbindingVoService;
    @Autowired
    private SmtPdaDeliveryCheckVoService smtPdaDeliveryCheckVoService;
    @Autowired
    private SmtPdaOneLpnUnbindVoService smtPdaOneLpnUnbindVoService;
    @Autowired
    private SmtPdaFeederBindVoService smtPdaFeederBindVoService;
    @Autowired
    private SmtPdaMoGrpFeederBindVoService smtPdaMoGrpFeederBindVoService;
    @Autowired
    private SmtPdaThirdTrayBindVoService smtPdaThirdTrayBindVoService;

    @Autowired
    private SmtPdaThirdTrayUnbindVoService smtPdaThirdTrayUnbindVoService;
    @PostMapping(value = "/feederUnbinding")
    public DataRow feederUnbinding(@RequestBody final Params params) {
        // The new row is the service's result holder; the method returns the service's return
        // value, not this variable, so the two are the same row only if the service returns what
        // it was given.
        DataRow result = DataRowImpl.create();
        return smtPdaFeederUnbindingVoService.feederUnbinding(params, result);
    }

    @PostMapping(value = "/oneLpnUnbind")
    public DataRow oneLpnUnbind(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        // Same holder-and-return pattern as feederUnbinding, on a separate service for single-LPN
        // unbinding.
        return smtPdaOneLpnUnbindVoService.oneLpnUnbind(params, result);
    }

    /**
     * 功能 : PDA刮刀上线
     *
     */
    @PostMapping(value = "/scraperOnline")
    public DataRow scraperOnline(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        // Online and offline for the scraper run through two separate services, so a change to one
        // side does not carry over to the other.
        return smtPdaScraperOnlineVoService.scraperOnline(params, result);
    }

    /**
     * 功能 : PDA刮刀下线
     *
     */
    @PostMapping(value = "/scraperOffline")
    public DataRow scraperOffline(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return smtPdaScraperOfflineVoService.scraperOffline(params, result);
    }

    /**
     * 功能 : PDA钢网下线
     * 入参(org_code, users_code, Gw_code, queue_code)
     */
    @PostMapping(value = "/steelMeshOffline")
    public DataRow meshOffLine(@RequestBody final Params params) {
        // The result holder is created inline; otherwise this follows the same pattern as the
        // handlers above.
        return smtPdaSteelMeshOfflineVoService.steelMeshOffline(params, DataRowImpl.create());
    }

    /**
     * 功能 : 设备下线，供PDA、设备端调用
     * 入参(org_code, gw_id, reason)
     */
    @PostMapping(value = "/smtGwOffLineById")
    public DataRow smtGwOffLineById(@RequestBody final Params params) {
        // Calls the common equipment service directly with no result holder and returns the row it
        // builds; SmtController uses the same service for device-side feeder unbinding.
        return smtEquipCommonService.smtGwOffLineById(params);
    }

    /**
     * 功能 : PDA钢网上线
     * 入参(org_code, users_code, gw_id, queue_code)
     */
    @PostMapping(value = "/steelMeshOnline")
    public DataRow meshOnline(@RequestBody final Params params) {
        // Paired with steelMeshOffline, but on its own online service.
        return smtPdaSteelMeshOnlineVoService.steelMeshOnline(params, DataRowImpl.create());
    }

    /**
     * 功能 : 飞达提料检查
     *
     */
    @PostMapping(value = "/deliveryCheck")
    public DataRow deliveryCheck(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        // Goes through the same delivery-check service as the three lookup endpoints below.
        return smtPdaDeliveryCheckVoService.deliveryCheck(params, result);
    }

    /**
     * 功能 : pda提料检查，用于获取所有待物料信息
     *
     */
    @RequestMapping(value = "/getFeederCheckTableDt", method = RequestMethod.POST)
    public DataRow getFeederCheckTableDt(@RequestBody final Params params) {
        // @RequestMapping with method POST is equivalent to the @PostMapping used elsewhere; this
        // lookup and the next two take only the Params, with no result holder.
        return smtPdaDeliveryCheckVoService.getFeederCheckTableDt(params);
    }

    /**
     * 功能 : 用来接受扫描到的条码之后，根据条码信息查询条码对应的物料信息
     *
     */
    @RequestMapping(value = "/scanLpnFindSub", method = RequestMethod.POST)
    public DataRow scanLpnFindSub(@RequestBody final Params params) {
        return smtPdaDeliveryCheckVoService.scanLpnFindSub(params);
    }

    /**
     * 功能 : 供提料检查被下拉框使用，查询能给当前的飞达位置添加的物料
     *
     */
    @RequestMapping(value = "/selectSub", method = RequestMethod.POST)
    public DataTable selectSub(@RequestBody final Params params) {

        // Returns a DataTable rather than a row, so the client receives the candidate materials as
        // a list.
        return smtPdaDeliveryCheckVoService.selectSub(params);
    }

    /**
     * 功能 : 飞达绑定
     *
     */
    @PostMapping(value = "/feederbind")
    public DataRow feederBind(@RequestBody final Params params) {
        // Entry point of the /feederbind flow; every /feederbind sub-path below calls the same
        // smtPdaFeederBindVoService instance.
        return smtPdaFeederBindVoService.feederBind(params, DataRowImpl.create());
    }

    /**
     * 功能 : 给飞达绑定表格赋值 父表
     *
     */
    @PostMapping(value = "/feederbind/getDevSubCode")
    public DataTable getDevSubCode(@RequestBody final Params params) {
        // Returns a DataTable for the parent grid, unlike the DataRow returned by the other
        // /feederbind sub-paths.
        return smtPdaFeederBindVoService.getDevSubCode(params);
    }


    /**
     * 功能 : 飞达绑定界面,扫描单据，不用点击
     *
     */
    @PostMapping(value = "/feederbind/scanLpnToFindMo")
    public DataRow feederBindScanLpnToFindMo(@RequestBody final Params params) {
        // Among the /feederbind lookups, only this one passes a result holder to the service.
        return smtPdaFeederBindVoService.scanLpnToFindMo(params, DataRowImpl.create());
    }

    /**
     * 功能 : 飞达绑定界面，加载表格数据，表格数据来自网格
     *
     */
    @PostMapping(value = "/feederbind/getDetailsTable")
    public DataRow feederBindGetDetailsTable(@RequestBody final Params params) {
        // Takes only the Params; the service builds and returns its own row.
        return smtPdaFeederBindVoService.getDetailsTable(params);
    }

    /**
     * 功能 :飞达绑定界面，加载表格数据，扫描位号
     * 点击对应的行，来获取到对应的网格信息，并且暂时放到缓存区
     *
     */
    @PostMapping(value = "/feederbind/getRowInfo")
    public DataRow feederBindRowInfo(@RequestBody final Params params) {
        // Returns the service's row directly; the controller keeps nothing between this call and
        // later ones.
        return smtPdaFeederBindVoService.getRowInfo(params);
    }


    /**
     * 功能 : 飞达绑定界面，点击推荐按钮，查询真实库存
     *
     */
    @PostMapping(value = "/feederbind/getRecommendInfo")
    public DataRow feederBindRecommendInfo(@RequestBody final Params params) {
        // Forwards to getRecommendInfo with the request Params alone.
        return smtPdaFeederBindVoService.getRecommendInfo(params);
    }

    /**
     * 功能 : 飞达绑定界面，根据料号和用量，获取扫描到的批号，将批号信息保存到网格中
     *
     */
    @PostMapping(value = "/feederbind/getLpnDetailsTable")
    public DataRow feederBindGetLpnDetails(@RequestBody final Params params) {
        // Forwards to getLpnDetailsTable; the row the service returns is sent back unchanged.
        return smtPdaFeederBindVoService.getLpnDetailsTable(params);
    }

    /**
     * 功能 : 飞达绑定界面，提交时，保存网格信息到库存中，并且保存绑定表和历史表
     *
     */
    @PostMapping(value = "/feederbind/summaryBindInfo")
    public DataRow feederBindSummaryBindInfo(@RequestBody final Params params) {
        // Final /feederbind step; like feederBind, it passes a fresh result holder.
        return smtPdaFeederBindVoService.summaryBindInfo(params, DataRowImpl.create());
    }

    /**
     * 功能 : 多指令飞达绑定
     *
     */
    @PostMapping(value = "/moGrpfeederbind")
    public DataRow moGrpfeederbind(@RequestBody final Params params) {
        // Reuses the method names of the single-order flow but on smtPdaMoGrpFeederBindVoService,
        // so changes to one flow are not picked up by the other.
        return smtPdaMoGrpFeederBindVoService.feederBind(params, DataRowImpl.create());
    }

    /**
     * 功能 : 给多工单飞达绑定表格赋值 父表
     *
     */
    @PostMapping(value = "/moGrpfeederbind/getMoGrpDevSubCode")
    public DataTable getMoGrpDevSubCode(@RequestBody final Params params) {
        // Counterpart of feederbind/getDevSubCode and, like it, returns a DataTable.
        return smtPdaMoGrpFeederBindVoService.getDevSubCode(params);
    }

    /**
     * 功能 : 多工单飞达绑定界面_扫描单据,并查询获取到对应的主表和子表的数据
     *
     */
    @PostMapping(value = "/moGrpfeederbind/scanLpnToFindMoGrp")
    public DataRow scanLpnToFindMoGrp(@RequestBody final Params params) {
        // Counterpart of feederbind/scanLpnToFindMo, though here the service method is
        // scanLpnToFindMoGrp.
        return smtPdaMoGrpFeederBindVoService.scanLpnToFindMoGrp(params, DataRowImpl.create());
    }

    /**
     * 功能 : 多指令飞达绑定界面，加载表格数据，表格数据来自网格
     *
     */
    @PostMapping(value = "/moGrpfeederbind/getMoGrpDetailsTable")
    public DataRow getMoGrpDetailsTable(@RequestBody final Params params) {
        // Counterpart of feederbind/getDetailsTable on the multi-order service.
        return smtPdaMoGrpFeederBindVoService.getDetailsTable(params);
    }

    /**
     * 功能 : 多指令飞达绑定界面，点击行获取对应的位号和物料信息并备份
     *
     */
    @PostMapping(value = "/moGrpfeederbind/getRowInfo")
    public DataRow feederMoGrpBindRowInfo(@RequestBody final Params params) {
        // Counterpart of feederbind/getRowInfo.
        return smtPdaMoGrpFeederBindVoService.getRowInfo(params);
    }

    /**
     * 功能 : 多工单飞达绑定界面，点击推荐按钮，查询真实库存
     *
     */
    @PostMapping(value = "/moGrpfeederbind/getRecommendInfo")
    public DataRow feederMoGrpBindRecommendInfo(@RequestBody final Params params) {
        // Counterpart of feederbind/getRecommendInfo.
        return smtPdaMoGrpFeederBindVoService.getRecommendInfo(params);
    }

    /**
     * 功能 : 获取多指令的物料用量扫描到的批号，将批号信息保存到网格中
     *
     */
    @PostMapping(value = "/moGrpfeederbind/getMoGrpLpnDetailsTable")
    public DataRow getMoGrpLpnDetailsTable(@RequestBody final Params params) {
        // Counterpart of feederbind/getLpnDetailsTable.
        return smtPdaMoGrpFeederBindVoService.getLpnDetailsTable(params);
    }

    /**
     * 功能 : 多指令飞达绑定界面，提交时，保存网格信息到库存中，并且保存绑定表和历史表
     *
     */
    @PostMapping(value = "/moGrpfeederbind/moGrpSummaryBindInfo")
    public DataRow feederBindMoGrpSummaryBindInfo(@RequestBody final Params params) {
        // Counterpart of feederbind/summaryBindInfo, again with a fresh result holder.
        return smtPdaMoGrpFeederBindVoService.summaryBindInfo(params, DataRowImpl.create());
    }


    /**
     * 功能 : 第三方料盘绑定
     * 入参(org_code, users_code, lpn, queue_code,gw_code,dev_code,mo_group_code,config_sub_code,qty)
     */
    @PostMapping(value = "/thirdTrayBind")
    public DataRow thirdTrayBind(@RequestBody final Params params) {
        // Uses the same holder-and-return pattern as feederBind, on the third-tray service.
        return smtPdaThirdTrayBindVoService.thirdTrayBind(params, DataRowImpl.create());
    }

    /**
     * 功能 : 第三方料盘扫描单据获取到对应的单头
     * 入参(org_code, users_code, lpn, queue_code,gw_code,dev_code)
     */
    @RequestMapping(value = "/thirdTrayBind/scanLpnFindMo", method = RequestMethod.POST)
    public DataRow scanLpnFindMoOfThirdTrayBind(@RequestBody final Params params) {
        // The URL says scanLpnFindMo and the service method is scanTrayFeedingLpnFindMo; only the
        // Params are passed.
        return smtPdaThirdTrayBindVoService.scanTrayFeedingLpnFindMo(params);
    }

    /**
     * 功能 : 第三方盘解绑
     */
    @PostMapping(value = "/thirdTrayUnbind")
    public DataRow thirdTrayUnbind(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        // Unbinding uses a separate service from thirdTrayBind, following the same
        // holder-and-return pattern.
        return smtPdaThirdTrayUnbindVoService.trayUnbind(params, result);
    }
}
