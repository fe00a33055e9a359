/*
 * Exposes the equipment bill operations as POST endpoints under eam/eamBillManage:
 * storage-location binding, allocation, scrap, external repair, external and internal calibration,
 * scene repair, pre-receipt inspection and return. Each handler binds the JSON body to Params, and
 * Spring serializes the returned DataRow as the response. Action endpoints create an empty DataRow
 * with DataRowImpl.create(), hand it with the params to a pdaview service and return whatever that
 * service returns. Query endpoints pass only the params to a common billmanage service and return
 * its row unchanged. The controller keeps no state between requests beyond its injected services.
 */
package com.renvevex.ims.eam.controller;

import com.renvevex.ims.common.service.eam.billmanage.EamAllocationBillByIdService;
import com.renvevex.ims.common.service.eam.billmanage.EamAllocationByQtyService;
import com.renvevex.ims.common.service.eam.billmanage.EamExternalRepairService;
import com.renvevex.ims.common.service.eam.billmanage.EamMnHdReturnByIdService;
import com.renvevex.ims.common.service.eam.billmanage.EamMnHdReturnByQtyService;
import com.renvevex.ims.common.service.eam.billmanage.EamScrapBillByQtyService;
import com.renvevex.ims.common.service.eam.billmanage.EamScrapBillService;
import com.renvevex.ims.common.service.eam.billmanage.EamStorelocBindService;
import com.renvevex.ims.eam.service.pdaview.EamPdaAllocationByIdVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaAllocationByQtyVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaExtCalibVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaExternalRepairVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaInnerCalibVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaInspBeforeReceByIdVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaMnHdReturnByIdVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaMnHdReturnByQtyVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaSceneRepairVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaScrapBillByIdVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaScrapBillByQtyVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaStorelocBindByIdVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaStorelocBindByQtyVoService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.util.BaseController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * @category 设备管理单据管理
 */
@RestController
@RequestMapping(value = "eam/eamBillManage")
public class EamBillManageController extends BaseController {

    /**
     * Each service from the pdaview package backs an action endpoint and is always called with a
     * newly created result row. Each service from the common billmanage package backs one or two
     * query endpoints and is called with the params alone.
     */
    @Autowired
    private EamPdaStorelocBindByIdVoService eamPdaStorelocBindByIdVoService;

    @Autowired
    private EamPdaStorelocBindByQtyVoService eamPdaStorelocBindByQtyVoService;

    /**
     * Used only by queryNotBindSpareNidStock and never by an action endpoint.
     */
    @Autowired
    private EamStorelocBindService eamStorelocBindService;


    @Autowired
    private EamPdaAllocationByIdVoService eamPdaAllocationByIdVoService;

    @Autowired
    private EamPdaMnHdReturnByIdVoService eamPdaMnHdReturnByIdVoService;

    @Autowired
    private EamPdaMnHdReturnByQtyVoService eamPdaMnHdReturnByQtyVoService;

    /**
     * Used only by the by-ID return detail query, getEamMnMdReturnDtList.
     */
    @Autowired
    private EamMnHdReturnByIdService eamMnHdReturnByIdService;

    /**
     * Backs two queries, the by-quantity return bill details and the spare NID stock for returns.
     */
    @Autowired
    private EamMnHdReturnByQtyService eamMnHdReturnByQtyService;

    @Autowired
    private EamAllocationBillByIdService eamAllocationBillByIdService;

    @Autowired
    private EamPdaAllocationByQtyVoService eamPdaAllocationByQtyVoService;

    /**
     * Backs two queries, getEamMnMdDtByQtyList and getSpareNidStockList.
     */
    @Autowired
    private EamAllocationByQtyService eamAllocationByQtyService;

    @Autowired
    private EamPdaScrapBillByIdVoService eamPdaScrapBillByIdVoService;

    @Autowired
    private EamScrapBillService eamScrapBillService;

    /**
     * Backs two queries, the by-quantity scrap bill details and the spare NID stock for scrapping.
     */
    @Autowired
    private EamScrapBillByQtyService eamScrapBillByQtyService;

    @Autowired
    private EamPdaScrapBillByQtyVoService eamPdaScrapBillByQtyVoService;

    @Autowired
    private EamPdaExternalRepairVoService eamPdaExternalRepairVoService;

    @Autowired
    private EamExternalRepairService eamExternalRepairService;

    /**
     * Uses the generic execute(params, result) entry point, as do the external repair, scene
     * repair, inner calibration and inspection services.
     */
    @Autowired
    private EamPdaExtCalibVoService eamPdaExtCalibVoService;

    @Autowired
    private EamPdaSceneRepairVoService eamPdaSceneRepairVoService;

    @Autowired
    private EamPdaInspBeforeReceByIdVoService eamPdaInspBeforeReceByIdVoService;

    @Autowired
    private EamPdaInnerCalibVoService eamPdaInnerCalibVoService;

    /**
     * 按ID绑定仓位 /eamBillManage/storelocBindById
     *
     * @param params
     */
    @PostMapping("/storelocBindById")
    public DataRow storelocBindById(@RequestBody final Params params) {
        // Each request gets a new empty row, so nothing carries over between calls. The response
        // is the service's return value, which need not be this same row.
        DataRow result = DataRowImpl.create();
        return eamPdaStorelocBindByIdVoService.storelocBindById(params, result);
    }

    /**
     * 按数量绑定仓位 /eamBillManage/storelocBindByQty
     *
     * @param params
     */
    @PostMapping("/storelocBindByQty")
    public DataRow storelocBindByQty(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return eamPdaStorelocBindByQtyVoService.storelocBindByQty(params, result);
    }

    /**
     * 查询未绑定仓位的备件存量 /eamBillManage/queryNotBindSpareNidStock
     *
     * @param params
     */
    @PostMapping("/queryNotBindSpareNidStock")
    public DataRow queryNotBindSpareNidStock(@RequestBody final Params params) {
        // No result row is created here: the query service builds the row it returns.
        DataRow result = eamStorelocBindService.queryNotBindSpareNidStock(params);
        return result;
    }

    /**
     * 按ID调拨 /eamBillManage/eamPdaAllocationBillById
     *
     * @param params
     */
    @PostMapping("/eamPdaAllocationBillById")
    public DataRow eamPdaAllocationBillById(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        // The same method name, getPdaHtmlVoByStepId, is called on the return-by-ID service in
        // eamPdaMnHdReturnById, with the same fresh-row pattern.
        return eamPdaAllocationByIdVoService.getPdaHtmlVoByStepId(params, result);
    }

    /**
     * 按ID调拨 查询单据详情列表
     *
     * @param params
     * @return
     */
    @PostMapping("/getEamMnMdDtList")
    @IgnoreAuthorityCheck
    public DataRow getEamMnMdDtList(@RequestBody final Params params) {
        // Carries IgnoreAuthorityCheck, as do getEamMnMdDtByQtyList, getSpareNidStockList and
        // getPdaExternalRepairDetailList. The scrap and return detail queries do not carry it.
        return eamAllocationBillByIdService.getEamMnMdDtList(params);
    }

    /**
     * 按数量调拨 /eamBillManage/eamPdaAllocationBillByQty
     *
     * @param params
     */
    @PostMapping("/eamPdaAllocationBillByQty")
    public DataRow eamPdaAllocationBillByQty(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        // The by-quantity variant uses getPdaHtmlVoByStepQty on its own service rather than the
        // by-ID method.
        return eamPdaAllocationByQtyVoService.getPdaHtmlVoByStepQty(params, result);
    }

    /**
     * 按数量调拨 查询单据详情列表
     *
     * @param params
     * @return
     */
    @PostMapping("/getEamMnMdDtByQtyList")
    @IgnoreAuthorityCheck
    public DataRow getEamMnMdDtByQtyList(@RequestBody final Params params) {
        // Reads through the same by-quantity allocation service as getSpareNidStockList below.
        return eamAllocationByQtyService.getEamMnMdDtByQtyList(params);
    }

    /**
     * Spare NID stock list for allocation by quantity. Scrapping and returning read their stock
     * lists through their own services instead (querySpareNidStockScrapByQty,
     * querySpareNidStockReturnByQty).
     */
    @IgnoreAuthorityCheck
    @PostMapping("/getSpareNidStockList")
    public DataRow getSpareNidStockList(@RequestBody final Params params) {
        DataRow result = eamAllocationByQtyService.getSpareNidStockList(params);
        return result;
    }

    /**
     * 按ID报废 /eamBillManage/eamPdaScrapBillById
     *
     * @param params
     */
    @PostMapping("/eamPdaScrapBillById")
    public DataRow eamPdaScrapBillById(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        // Delegates to scrapById, passing the fresh row, and returns the service's result.
        return eamPdaScrapBillByIdVoService.scrapById(params, result);
    }

    /**
     * 查询报废单据详情列表
     *
     * @param params
     * @return
     */
    @PostMapping("/queryMnMdDtScrapById")
    public DataRow queryMnMdDtScrapById(@RequestBody final Params params) {
        // Detail list for the by-ID scrap bill, from EamScrapBillService. The by-quantity scrap
        // queries use a separate service.
        DataRow result = eamScrapBillService.queryMnMdDtScrapById(params);
        return result;
    }

    /**
     * 按数量报废 /eamBillManage/eamPdaScrapBillByQty
     *
     * @param params
     */
    @PostMapping("/eamPdaScrapBillByQty")
    public DataRow eamPdaScrapBillByQty(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        // Delegates to scrapByQty, passing the fresh row, and returns the service's result.
        return eamPdaScrapBillByQtyVoService.scrapByQty(params, result);
    }

    /**
     * 查询报废单据
     *
     * @param params
     * @return
     */
    @PostMapping("/queryMnMdDtScrapByQty")
    public DataRow queryMnMdDtScrapByQty(@RequestBody final Params params) {
        // Detail list for the by-quantity scrap bill.
        DataRow result = eamScrapBillByQtyService.queryMnMdDtScrapByQty(params);
        return result;
    }

    /**
     * 查询Nid 存量表
     *
     * @param params
     * @return
     */
    @PostMapping("/querySpareNidStockScrapByQty")
    public DataRow querySpareNidStockScrapByQty(@RequestBody final Params params) {
        // Stock query for scrapping by quantity, served by the same service as
        // queryMnMdDtScrapByQty.
        DataRow result = eamScrapBillByQtyService.querySpareNidStockScrapByQty(params);
        return result;
    }

    /**
     * 外部维修 /eamBillManage/eamPdaExternalRepair
     *
     * @param params
     */
    @PostMapping("/eamPdaExternalRepair")
    public DataRow eamPdaExternalRepair(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        // Returns the value of execute, unlike eamPdaInspBeforeReceById, which discards it.
        return eamPdaExternalRepairVoService.execute(params, result);
    }

    /**
     * 查询外部维修单据详情列表
     * @param params
     * @return
     */
    @PostMapping("/getPdaExternalRepairDetailList")
    @IgnoreAuthorityCheck
    public DataRow getPdaExternalRepairDetailList(@RequestBody final Params params){
        // Detail list for external repair, read from the common service rather than the pdaview
        // service.
        return eamExternalRepairService.getPdaExternalRepairDetailList(params);
    }

    /**
     * 外部校准 /eamBillManage/eamPdaExtCalib
     *
     * @param params
     */
    @PostMapping("/eamPdaExtCalib")
    public DataRow eamPdaExtCalib(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        // Same fresh-row delegation as external repair, through the external calibration view
        // service.
        return eamPdaExtCalibVoService.execute(params, result);
    }

    /**
     * 现场维修 /eamBillManage/eamPdaSceneRepair
     *
     * @param params
     */
    @PostMapping("/eamPdaSceneRepair")
    public DataRow eamPdaSceneRepair(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        // Same fresh-row delegation, through the scene repair view service.
        return eamPdaSceneRepairVoService.execute(params, result);
    }

    /**
     * 采购收货前检查
     *
     * @param params
     * @return
     */
    @PostMapping("/eamPdaInspBeforeReceById")
    public DataRow eamPdaInspBeforeReceById(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        // The return value of execute is not used and the row created above is returned. Anything
        // the response carries therefore has to be written into that row by execute.
        eamPdaInspBeforeReceByIdVoService.execute(params, result);
        return result;
    }

    /**
     * Return by ID. Uses the same fresh-row delegation as allocation by ID, calling
     * getPdaHtmlVoByStepId on the return-by-ID view service.
     */
    @PostMapping("/eamPdaMnHdReturnById")
    public DataRow eamPdaMnHdReturnById(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return eamPdaMnHdReturnByIdVoService.getPdaHtmlVoByStepId(params, result);
    }

    /**
     * 按ID归还 查询单据详情列表 /eamBillManage/getEamMnMdReturnDtList
     * @param params
     */
    @PostMapping("/getEamMnMdReturnDtList")
    public DataRow getEamMnMdReturnDtList(@RequestBody final Params params){
        // Unlike the allocation detail lists, this return detail list carries no
        // IgnoreAuthorityCheck.
        return eamMnHdReturnByIdService.getEamMnMdReturnDtList(params);
    }

    /**
     * 按数量归还 /eamBillManage/eamPdaMnHdReturnByQty
     *
     * @param params
     */
    @PostMapping("/eamPdaMnHdReturnByQty")
    public DataRow eamPdaMnHdReturnByQty(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        // Delegates to returnByQty, passing the fresh row, and returns the service's result.
        return eamPdaMnHdReturnByQtyVoService.returnByQty(params, result);
    }

    /**
     * 查询按数量归还单据详情列表
     *
     * @param params
     * @return
     */
    @PostMapping("/queryMnMdDtReturnByQty")
    public DataRow queryMnMdDtReturnByQty(@RequestBody final Params params) {
        // Detail list for the by-quantity return bill, from the same service as
        // querySpareNidStockReturnByQty.
        DataRow result = eamMnHdReturnByQtyService.queryMnMdDtReturnByQty(params);
        return result;
    }

    /**
     * 查询Nid存量表数据
     *
     * @param params
     * @return
     */
    @PostMapping("/querySpareNidStockReturnByQty")
    public DataRow querySpareNidStockReturnByQty(@RequestBody final Params params) {
        // Stock query used by return by quantity.
        DataRow result = eamMnHdReturnByQtyService.querySpareNidStockReturnByQty(params);
        return result;
    }

    /**
     * 内部校准 /eamBillManage/eamPdaInnerCalib
     *
     * @param params
     */
    @PostMapping("/eamPdaInnerCalib")
    public DataRow eamPdaInnerCalib(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        // Same fresh-row delegation as external calibration, through the inner calibration view
        // service.
        return eamPdaInnerCalibVoService.execute(params, result);
    }

}
