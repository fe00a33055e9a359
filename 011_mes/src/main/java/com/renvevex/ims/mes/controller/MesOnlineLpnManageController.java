/*
 * Routes PDA requests under mes/mesOnlineLpnManage for on-line LPN work: number change by LPN or
 * by material, stock counting, merging, splitting, returning production material, registration and
 * consumption. Every handler binds the JSON body to Params and hands it to exactly one injected
 * service, adding no checks of its own. Handlers follow two styles: either they create an empty
 * DataRow, let a service fill it and return that same row, or they return whatever the service
 * hands back. The controller keeps no state besides the injected services and imposes no order on
 * calls, so any step sequence is up to the client and the services.
 */
package com.renvevex.ims.mes.controller;

import com.renvevex.ims.common.service.mes.onlinelpnmanage.MesOnlineSkuChangeByLpnService;
import com.renvevex.ims.common.service.mes.onlinelpnmanage.MesOnlineSkuChangeByMtrlService;
import com.renvevex.ims.common.service.mes.onlinelpnmanage.MesOnlineSplitByMtrlService;
import com.renvevex.ims.common.service.mes.onlinelpnmanage.MesOnlineSplitService;
import com.renvevex.ims.common.service.mes.onlinelpnmanage.MesRegLpnForMoService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseController;
import com.renvevex.ims.mes.service.pdaview.MesPdaBackProdRawMtrlByLpnVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaBackProdRawMtrlByMtrlVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaOnlineInventoryByLpnVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaOnlineInventoryByMtrlVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaOnlineLpnMergeVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaOnlineSkuChangeByLpnVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaOnlineSkuChangeByMtrlVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaOnlineSplitByMtrlVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaOnlineSplitVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaOnlineStoreOperaVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaRegLpnForMoVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description MESLPN管理控制层接口
 */
@RestController
@RequestMapping("mes/mesOnlineLpnManage")
public class MesOnlineLpnManageController extends BaseController {
    // 在线LPN改号-根据LPN
    @Autowired
    private MesPdaOnlineSkuChangeByLpnVoService mesPdaOnlineSkuChangeByLpnVoService;
    /**
     * Companion to the view service above for the by-LPN number change; it serves only the scan
     * and detail queries, while onlineLpnChangeByLpn runs the main step through the view service.
     */
    @Autowired
    private MesOnlineSkuChangeByLpnService wmsInSkuChangeByLpnService;

    // 在线LPN改号-根据物料
    @Autowired
    private MesPdaOnlineSkuChangeByMtrlVoService mesPdaOnlineSkuChangeByMtrlVoService;
    /**
     * Used only by the by-material detail lookup; the main by-material step goes through the view
     * service above.
     */
    @Autowired
    private MesOnlineSkuChangeByMtrlService mesOnlineSkuChangeByMtrlService;

    // 在线LPN盘点-根据LPN
    @Autowired
    private MesPdaOnlineInventoryByLpnVoService mesPdaOnlineInventoryByLpnVoService;

    // 在线LPN盘点-根据物料
    @Autowired
    private MesPdaOnlineInventoryByMtrlVoService mesPdaOnlineInventoryByMtrlVoService;

    // 在线LPN合并
    @Autowired
    private MesPdaOnlineLpnMergeVoService mesPdaOnlineLpnMergeVoService;

    // 在线LPN拆分-根据处理后的LPN
    @Autowired
    private MesPdaOnlineSplitVoService mesPdaOnlineSplitVoService;
    /**
     * Serves the packaging-LPN submission and the saving of print-type parameters for the split
     * flow.
     */
    @Autowired
    private MesOnlineSplitService mesOnlineSplitService;

    // 在线LPN拆分-根据物料
    @Autowired
    private MesPdaOnlineSplitByMtrlVoService mesPdaOnlineSplitByMtrlVoService;
    /**
     * Serves the mid-split condition lookup and the bill-type parameters for split by material.
     */
    @Autowired
    private MesOnlineSplitByMtrlService mesOnlineSplitByMtrlService;
    // 生产退料-根据lpn
    @Autowired
    private MesPdaBackProdRawMtrlByLpnVoService mesPdaBackProdRawMtrlByLpnVoService;

    // 生产退料-根据物料
    @Autowired
    private MesPdaBackProdRawMtrlByMtrlVoService mesPdaBackProdRawMtrlByMtrlVoService;

    //在线LPN注册
    @Autowired
    private MesRegLpnForMoService mesRegLpnForMoService;
    /**
     * Serves saveRegLpn and customCheckData; the mesRegLpnForMo endpoint goes to the other
     * registration service instead.
     */
    @Autowired
    private MesPdaRegLpnForMoVoService mesPdaRegLpnForMoVoService;

    // 在线使用物料
    @Autowired
    private MesPdaOnlineStoreOperaVoService mesOnlineStoreOperaVoService;

    /**
     * 在线LPN改号-根据LPN
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/onlineLpnChange/byLpn", method = RequestMethod.POST)
    public DataRow onlineLpnChangeByLpn(@RequestBody final Params params) {
        // Empty row that the service writes into; execute's return value is ignored, so the
        // response holds only what the service put here.
        final DataRow result = DataRowImpl.create();
        mesPdaOnlineSkuChangeByLpnVoService.execute(params, result);
        // Same instance that was passed to execute, returned without copying or wrapping.
        return result;
    }

    /**
     * 在线LPN改号-根据LPN
     * 扫描LPN号，查询该LPN下的物料信息
     * @param params
     * @return
     */
    @PostMapping("/pdaOnlineSkuChange/byLpn/scanLpnFindMtrl")
    public DataRow scanLpnFindMtrl(@RequestBody final Params params) {
        // Scan step of the by-LPN flow; no row is created here, so the response is exactly what
        // scanLpnFindMtrl returns.
        return wmsInSkuChangeByLpnService.scanLpnFindMtrl(params);
    }

    /**
     * 在线LPN改号-根据LPN
     * 查询明细
     * @param params
     * @return
     */
    @PostMapping("/pdaOnlineSkuChange/byLpn/selectDetail")
    public DataRow onlineSkuChangeByLpnSelectDetail(@RequestBody final Params params) {
        // Detail query for the by-LPN change, a plain pass-through like the scan endpoint.
        return wmsInSkuChangeByLpnService.selectDetail(params);
    }

    /**
     * 在线LPN改号-根据物料
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/onlineLpnChange/byMtrl", method = RequestMethod.POST)
    public DataRow onlineLpnChangeByMtrl(@RequestBody final Params params) {
        // Same fill-in-place pattern as the by-LPN change: the service populates this row.
        final DataRow result = DataRowImpl.create();
        mesPdaOnlineSkuChangeByMtrlVoService.execute(params, result);
        // The response is the row that execute filled in.
        return result;
    }

    /**
     * 在线LPN改号-根据物料
     * 第一步选到更新列表之后，返回的是新老lpn对应的集合
     * @param params
     * @return
     */
    @PostMapping("/pdaOnlineSkuChange/byMtrl/selectDetail")
    public DataRow onlineSkuChangebyMtrlSelectDetail(@RequestBody final Params params) {
        // No row is created here; the response is whatever selectMnLpnByMtrlDetail returns for the
        // unchanged params.
        return mesOnlineSkuChangeByMtrlService.selectMnLpnByMtrlDetail(params);
    }

    /**
     * 在线LPN盘点-根据LPN
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/onlineInventory/byLpn", method = RequestMethod.POST)
    public DataRow onlineInventoryByLpn(@RequestBody final Params params) {
        // Unlike the number-change endpoints, the service's return value is what gets sent back,
        // so it may be this row or another object.
        final DataRow result = DataRowImpl.create();
        return mesPdaOnlineInventoryByLpnVoService.onlineInventoryByLpn(params, result);
    }

    /**
     * 在线LPN盘点-根据物料
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/onlineInventory/byMtrl", method = RequestMethod.POST)
    public DataRow onlineInventoryByMtrl(@RequestBody final Params params) {
        final DataRow result = DataRowImpl.create();
        // Same pattern as counting by LPN: the row goes in, and the service's return value is the
        // response.
        return mesPdaOnlineInventoryByMtrlVoService.onlineInventoryByMtrl(params, result);
    }

    /**
     * 在线LPN盘点查询暂存数据-根据LPN
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/onlineInventory/queryStayInventoryListByLpn", method = RequestMethod.POST)
    public DataRow queryStayInventoryListByLpn(@RequestBody final Params params) {
        // Reads staged counting data through the same view service as onlineInventoryByLpn,
        // without a pre-made row.
        return mesPdaOnlineInventoryByLpnVoService.queryStayInventoryDataList(params);
    }

    /**
     * 在线LPN盘点查询暂存数据-根据物料
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/onlineInventory/queryStayInventoryListByMtrl", method = RequestMethod.POST)
    public DataRow queryStayInventoryListByMtrl(@RequestBody final Params params) {
        // Material counterpart of the staged-data query, backed by the by-material counting
        // service.
        return mesPdaOnlineInventoryByMtrlVoService.queryStayInventoryDataList(params);
    }

    /**
     * MES在线LPN合并
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/onlineLpnMerge/lpnMerge", method = RequestMethod.POST)
    public DataRow mesPdaOnlineLpnMerge(@RequestBody final Params params) {
        final DataRow result = DataRowImpl.create();
        // Merge runs in place; the return of execute is dropped, so only writes into result reach
        // the client.
        mesPdaOnlineLpnMergeVoService.execute(params, result);
        return result;
    }

    /**
     * MES在线LPN拆分 -根据处理后的LPN
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/onlineLpnMerge/onlineSplit", method = RequestMethod.POST)
    public DataRow mesPdaOnlineSplit(@RequestBody final Params params) {
        final DataRow result = DataRowImpl.create();
        // The split is driven step by step through this call; its return is ignored, so the client
        // sees only what it wrote into result.
        mesPdaOnlineSplitVoService.getPdaHtmlVoByStepOnlineSplit(params, result);
        return result;
    }

    /**
     * MES在线LPN拆分 -包材管理，提交表单保存内码及注册LPN
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/onlineLpnMerge/packLpnList", method = RequestMethod.POST)
    public DataRow packLpnList(@RequestBody final Params params) {
        // The path sits under onlineLpnMerge, but the call reaches the split service.
        return mesOnlineSplitService.packLpnList(params);
    }

    /**
     * MES在线LPN拆分 -注册的参数保存至本地
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/onlineLpnMerge/saveBsLocalPrmForPrintType", method = RequestMethod.POST)
    public DataRow saveBsLocalPrmForPrintType(@RequestBody final Params params) {
        // Goes to the same split service as packLpnList; the params are passed on unchanged.
        return mesOnlineSplitService.saveBsLocalPrmForPrintType(params);
    }

    /**
     * MES在线LPN拆分-根据物料
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/onlineSplitByMtrl", method = RequestMethod.POST)
    public DataRow onlineSplitByMtrl(@RequestBody final Params params) {
        final DataRow result = DataRowImpl.create();
        // Same in-place pattern as the LPN split: the return is ignored and result is the
        // response.
        mesPdaOnlineSplitByMtrlVoService.getPdaHtmlVoByStepOnlineSplitByMtrl(params, result);
        return result;
    }

    /**
     * MES在线LPN拆分-根据物料，拆分过程中条件改变查询接口
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/getBsMnLpnList", method = RequestMethod.POST)
    public DataRow getBsMnLpnList(@RequestBody final Params params) {
        // Called again when the conditions change during a split by material; it returns the
        // service's row as is.
        return mesOnlineSplitByMtrlService.getBsMnLpnList(params);
    }

    /**
     * MES在线LPN拆分-根据物料，按组织获取单据类型参数
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/getBillType", method = RequestMethod.POST)
    public DataTable getBillType(@RequestBody final Params params) {
        // Only org_code is read from the body and everything else is ignored; the response is a
        // DataTable rather than a DataRow.
        return mesOnlineSplitByMtrlService.getOrgPrmCodeBsp145(params.getString("org_code"));
    }

    /**
     * 在线LPN管理-生产退料-根据LPN
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/backProdRawMtrl/byLpn", method = RequestMethod.POST)
    public DataRow backProdRawMtrlByLpn(@RequestBody final Params params) {
        final DataRow result = DataRowImpl.create();
        // The return of the service is the response, not necessarily the row created above.
        return mesPdaBackProdRawMtrlByLpnVoService.backProdRawMtrlByLpn(params, result);
    }

    /**
     * 在线LPN管理-生产退料-根据LPN  查询暂存数据
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/backProdRawMtrl/queryStayBackListByLpn", method = RequestMethod.POST)
    public DataRow queryStayBackListByLpn(@RequestBody final Params params) {
        // Staged return data by LPN, served by the same view service as backProdRawMtrlByLpn.
        return mesPdaBackProdRawMtrlByLpnVoService.queryStayBackListByLpn(params);
    }

    /**
     * 在线LPN管理-生产退料-根据物料
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/backProdRawMtrl/byMtrl", method = RequestMethod.POST)
    public DataRow backProdRawMtrlByMtrl(@RequestBody final Params params) {
        final DataRow result = DataRowImpl.create();
        // Same pattern as the return by LPN: the service receives a fresh row and its return value
        // is sent back.
        return mesPdaBackProdRawMtrlByMtrlVoService.backProdRawMtrlByMtrl(params, result);
    }

    /**
     * 在线LPN管理-生产退料-根据物料   查询暂存数据
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/backProdRawMtrl/queryStayBackListByMtrl", method = RequestMethod.POST)
    public DataRow queryStayBackListByMtrl(@RequestBody final Params params) {
        // Staged return data for the by-material flow, from the same view service as
        // backProdRawMtrlByMtrl.
        return mesPdaBackProdRawMtrlByMtrlVoService.queryStayBackListByMtrl(params);
    }

    /**
     * 在线LPN注册
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/mesPdaRegLpnForMo/saveRegLpn", method = RequestMethod.POST)
    public DataRow saveRegLpn(@RequestBody final Params params) {
        final DataRow result = DataRowImpl.create();
        // Saves the registration; the service's return, not necessarily this row, goes back to the
        // client.
        return mesPdaRegLpnForMoVoService.saveRegLpn(params, result);
    }

    /**
     * MES在线LPN注册自定义校验
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/mesPdaRegLpnForMo/customCheckData", method = RequestMethod.POST)
    public DataRow customCheckData(@RequestBody final Params params) {
        // Runs as its own request; saveRegLpn does not call it, so any check-before-save order is
        // up to the caller.
        return mesPdaRegLpnForMoVoService.customCheckData(params);
    }

    /**
     * 在线LPN注册 PDA注册在线lpn信息，所有参数入库
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/mesRegLpnForMo", method = RequestMethod.POST)
    public DataRow mesRegLpnForMo(@RequestBody final Params params) {
        // Passes every parameter in one call to MesRegLpnForMoService rather than the view service
        // used by saveRegLpn.
        return mesRegLpnForMoService.mesRegLpnForMo(params);
    }

    /**
     * 在线LPN消耗
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/onlineStoreOpera", method = RequestMethod.POST)
    public DataRow onlineStoreOpera(@RequestBody final Params params) {
        // The row is created inline and handed straight in; the service's return is the response.
        return mesOnlineStoreOperaVoService.onlineStoreOpera(params, DataRowImpl.create());
    }

    /**
     * 在线LPN消耗撤销
     *
     * @param params
     * @return
     */
    @RequestMapping("/onlineStoreOpera/cancelIn")
    public DataRow onlineStoreOperaCancelIn(@RequestBody final Params params) {
        // The mapping sets no method, so Spring matches any HTTP method here, unlike the POST-only
        // endpoints; a body is still required by @RequestBody.
        return mesOnlineStoreOperaVoService.cancelInWithNoExcep(params);
    }

    /**
     * 在线LPN消耗点击异常时获取异常列表
     * @param params
     * @return
     */
    @RequestMapping("/onlineStoreOpera/getExceDtList")
    public DataRow onlineStoreOperaGetExceDtList(@RequestBody final Params params) {
        // Also open to any HTTP method; returns the exception list for the consumption screen
        // straight from the service.
        return mesOnlineStoreOperaVoService.getExceDtList(params);
    }

    /**
     * 在线LPN消耗确认删除后，判断删除是否存在异常
     * @param params
     * @return
     */
    @RequestMapping("onlineStoreOpera/clearExceDtList")
    public DataRow onlineStoreOperaClearExceDtList(@RequestBody final Params params) {
        // The path has no leading slash; Spring still joins it under the class prefix. Any HTTP
        // method matches.
        return mesOnlineStoreOperaVoService.clearExceDtList(params);
    }

}
