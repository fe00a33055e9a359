/*
 * Maps POST requests under wms/wmsStockManageAttr onto stock operations in injected services, one
 * handler per operation, with no logic of its own. Each handler binds the request body into a
 * Params object and passes it to a service. The handler then returns a DataRow, which Spring
 * writes as the response body. Most save-style handlers create an empty DataRow, pass it in, and
 * return whatever row the service returns. The execute and borrow-save handlers instead ignore the
 * service's return and send back the row they passed in. Every borrow and return handler first
 * forces one flag into Params before delegating.
 */
package com.renvevex.ims.wms.controller;

import com.renvevex.ims.common.service.wms.stockmanageattr.WmsBatchInStorePartService;
import com.renvevex.ims.common.service.wms.stockmanageattr.WmsInSkuChangeByLpnService;
import com.renvevex.ims.common.service.wms.stockmanageattr.WmsInSkuChangeByMtrlService;
import com.renvevex.ims.common.service.wms.stockmanageattr.WmsMtrlChangeByLpnService;
import com.renvevex.ims.common.service.wms.stockmanageattr.WmsMtrlChangeByMtrlService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseController;
import com.renvevex.ims.wms.service.pdaview.WmsCustLbBindByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsCustLbUnBindByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaCbMtrlSplitVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaChangeFifoByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaChangeFifoByMtrlVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaChangeFifoByPackVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaDisassyByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaDisassyByMtrlVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaInSkuChangeByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaInSkuChangeByMtrlVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaInStorePartByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaLibraryLpnMergingVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaMtrlBrwInByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaMtrlBrwOutByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaMtrlChangeByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaMtrlChangeByMtrlVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaStockLockLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaStockPackVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaStockQueryByMtrlVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaStockQueryByStorelocVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaStockUnLockByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaStockUnPackVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * As a REST controller, each handler's DataRow is serialized as the response body and not resolved
 * as a view. The class path is prefixed to each method path, so "/pdaChangeFifo/saveByLpn" is
 * served at wms/wmsStockManageAttr/pdaChangeFifo/saveByLpn.
 */
@RestController
@RequestMapping("wms/wmsStockManageAttr")
public class WmsStockManageAttrController extends BaseController {

    /**
     * The services are field-injected, so the controller keeps no per-request state, and
     * concurrent requests reach the same service references.
     */
    @Autowired
    private WmsPdaInStorePartByLpnVoService wmsPdaInStorePartByLpnVoService;
    @Autowired
    private WmsPdaChangeFifoByLpnVoService wmsPdaChangeFifoByLpnVoService;
    @Autowired
    private WmsPdaChangeFifoByMtrlVoService wmsPdaChangeFifoByMtrlVoService;
    @Autowired
    private WmsPdaChangeFifoByPackVoService wmsPdaChangeFifoByPackVoService;
    /**
     * Despite its shorter name, this field holds the WmsPdaStockLockLpnVoService type. Only
     * stockLockLpn uses it, calling disposeByLpnLock rather than a save method.
     */
    @Autowired
    private WmsPdaStockLockLpnVoService wmsStockLockLpnService;
    @Autowired
    private WmsPdaLibraryLpnMergingVoService wmsPdaLibraryLpnMergingVoService;
    @Autowired
    private WmsPdaStockUnLockByLpnVoService wmsPdaStockUnLockByLpnVoService;
    @Autowired
    private WmsPdaStockPackVoService wmsPdaStockPackVoService;
    @Autowired
    private WmsPdaStockQueryByMtrlVoService wmsPdaStockQueryByMtrlVoService;
    @Autowired
    private WmsPdaStockQueryByStorelocVoService wmsPdaStockQueryByStorelocVoService;
    @Autowired
    private WmsPdaStockUnPackVoService wmsPdaStockUnPackVoService;
    @Autowired
    private WmsPdaInSkuChangeByLpnVoService wmsPdaInSkuChangeByLpnVoService;
    /**
     * This non-Vo service backs only the two lookups under /pdaInSkuChange/byLpn, selectDetail and
     * scanLpnFindMtrl. The save itself runs through the Vo service's execute.
     */
    @Autowired
    private WmsInSkuChangeByLpnService wmsInSkuChangeByLpnService;


    @Autowired
    private WmsPdaInSkuChangeByMtrlVoService wmsPdaInSkuChangeByMtrlVoService;
    @Autowired
    private WmsInSkuChangeByMtrlService wmsInSkuChangeByMtrlService;
    @Autowired
    private WmsPdaCbMtrlSplitVoService wmsPdaCbMtrlSplitVoService;
    @Autowired
    private WmsBatchInStorePartService wmsBatchInStorePartService;

    @Autowired
    private WmsPdaMtrlBrwInByLpnVoService wmsPdaMtrlBrwInByLpnVoService;
    /**
     * Despite its Borrow name, this field holds the BrwOut service, which serves the three
     * /pdaBorrow endpoints. The four /pdaReturn endpoints go to the BrwIn service above.
     */
    @Autowired
    private WmsPdaMtrlBrwOutByLpnVoService wmsPdaMtrlBorrowByLpnVoService;

    @Autowired
    private WmsPdaMtrlChangeByLpnVoService wmsPdaMtrlChangeByLpnVoService;
    @Autowired
    private WmsPdaMtrlChangeByMtrlVoService wmsPdaMtrlChangeByMtrlVoService;

    /**
     * These two services back only the list lookups getPdaMtrlBeList and getPdaMtrlBeByMtrlList.
     * The step-driven MtrlChange endpoints go to the Vo services above.
     */
    @Autowired
    private WmsMtrlChangeByLpnService wmsMtrlChangeByLpnService;
    @Autowired
    private WmsMtrlChangeByMtrlService wmsMtrlChangeByMtrlService;

    @Autowired
    private WmsPdaDisassyByLpnVoService wmsPdaDisassyByLpnVoService;
    @Autowired
    private WmsPdaDisassyByMtrlVoService wmsPdaDisassyByMtrlVoService;

    @Autowired
    private WmsCustLbBindByLpnVoService wmsCustLbBindByLpnVoService;
    @Autowired
    private WmsCustLbUnBindByLpnVoService wmsCustLbUnBindByLpnVoService;

    @RequestMapping(value = "/pdaInStorePart/saveByLpn", method = RequestMethod.POST)
    public DataRow savePdaInStorePartByLpn(@RequestBody final Params params) {
        // The empty row goes to the service, and the response is whatever DataRow saveByLpn
        // returns. That row need not be this instance.
        DataRow result = DataRowImpl.create();
        return wmsPdaInStorePartByLpnVoService.saveByLpn(params, result);
    }

    @RequestMapping(value = "/pdaInStorePart/saveBsLocalPrmForPrintType", method = RequestMethod.POST)
    public DataRow saveBsLocalPrmForPrintType(@RequestBody final Params params) {
        // No row is created here, so the service builds the response from the params alone.
        return wmsPdaInStorePartByLpnVoService.saveBsLocalPrmForPrintType(params);
    }

    @RequestMapping(value = "/pdaInStorePart/printBySplitLpn", method = RequestMethod.POST)
    public DataRow printBySplitLpn(@RequestBody final Params params) {
        // This handler uses the same service instance as saveByLpn, so both calls work through one
        // bean.
        return wmsPdaInStorePartByLpnVoService.printBySplitLpn(params);
    }

    @RequestMapping(value = "/pdaChangeFifo/saveByLpn", method = RequestMethod.POST)
    public DataRow savePdaChangeFifoByLpn(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return wmsPdaChangeFifoByLpnVoService.saveByLpn(params, result);
    }

    @RequestMapping(value = "/pdaChangeFifo/saveByMtrl", method = RequestMethod.POST)
    public DataRow savePdaChangeFifoByMtrl(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        // Each FIFO variant has its own service: Lpn, Mtrl and Pack. Each save follows the
        // empty-row-in, row-out convention.
        return wmsPdaChangeFifoByMtrlVoService.saveByMtrl(params, result);
    }

    /**
     * This lookup is served by the same service as saveByMtrl, so the Mtrl lookup and save share
     * one bean.
     */
    @RequestMapping(value = "/pdaChangeFifo/getByMtrlLpnStockDt", method = RequestMethod.POST)
    public DataRow getByMtrlLpnStockDt(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return wmsPdaChangeFifoByMtrlVoService.getByMtrlLpnStockDt(params);

    }

    @RequestMapping(value = "/pdaChangeFifo/saveByPack", method = RequestMethod.POST)
    public DataRow savePdaChangeFifoByPack(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return wmsPdaChangeFifoByPackVoService.saveByPack(params, result);
    }

    /**
     * This lookup pairs with saveByPack on the Pack service in the same way getByMtrlLpnStockDt
     * pairs with saveByMtrl.
     */
    @RequestMapping(value = "/pdaChangeFifo/getByPackLpnStockDt", method = RequestMethod.POST)
    public DataRow getByPackLpnStockDt(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return wmsPdaChangeFifoByPackVoService.getByPackLpnStockDt(params);
    }

    @RequestMapping(value = "/pdaStockLockLpn/saveByLpn", method = RequestMethod.POST)
    public DataRow stockLockLpn(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        // Locking goes through disposeByLpnLock. Unlocking sits under a different prefix,
        // /pdaStockUnLock, and uses a separate service, so lock and unlock are not paired by URL.
        return wmsStockLockLpnService.disposeByLpnLock(params, result);
    }

    @RequestMapping(value = "/pdaStockUnLock/saveStockUnLockByLpn", method = RequestMethod.POST)
    public DataRow saveStockUnLockByLpn(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return wmsPdaStockUnLockByLpnVoService.saveStockUnLockByLpn(params, result);
    }

    @RequestMapping(value = "/pdaStockPack/savePack", method = RequestMethod.POST)
    public DataRow savePack(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return wmsPdaStockPackVoService.savePack(params, result);
    }

    /**
     * The same sub-path, showLabelPrintTemp, also exists under /pdaStockUnPack, where the unpack
     * service serves it. The distinct prefixes keep the two mappings apart.
     */
    @RequestMapping(value = "/pdaStockPack/showLabelPrintTemp", method = RequestMethod.POST)
    public DataRow showPackLabelPrintTemp(@RequestBody final Params params) {
        return wmsPdaStockPackVoService.showPrintLabelTempTable(params);
    }

    @RequestMapping(value = "/pdaStockUnPack/saveUnPack", method = RequestMethod.POST)
    public DataRow saveUnPack(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return wmsPdaStockUnPackVoService.saveUnPack(params, result);
    }

    /**
     * The SN-tree and LPN-tree views both come from the unpack service and take only the params,
     * with no result row passed in.
     */
    @RequestMapping(value = "/pdaStockUnPack/showSnTree", method = RequestMethod.POST)
    public DataRow showSnTreeTable(@RequestBody final Params params) {
        return wmsPdaStockUnPackVoService.showSnTreeTable(params);
    }

    @RequestMapping(value = "/pdaStockUnPack/showLpnTree", method = RequestMethod.POST)
    public DataRow showLpnTreeTable(@RequestBody final Params params) {
        return wmsPdaStockUnPackVoService.showLpnTreeTable(params);
    }

    @RequestMapping(value = "/pdaStockUnPack/showLabelPrintTemp", method = RequestMethod.POST)
    public DataRow showUnPackLabelPrintTemp(@RequestBody final Params params) {
        return wmsPdaStockUnPackVoService.showPrintLabelTempTable(params);
    }

    @RequestMapping(value = "/stockQuery/stockQueryByMtrl", method = RequestMethod.POST)
    public DataRow stockQueryByMtrl(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        // The by-Mtrl and by-Storeloc queries use separate services, but both fill the fresh row
        // handed to them.
        return wmsPdaStockQueryByMtrlVoService.stockQueryByMtrl(params, result);
    }

    @RequestMapping(value = "/stockQuery/stockQueryByStoreloc", method = RequestMethod.POST)
    public DataRow stockQueryByStoreloc(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return wmsPdaStockQueryByStorelocVoService.stockQueryByStoreloc(params, result);
    }


    @RequestMapping(value = "/pdaLibraryMerging/pdaLibraryLpnMerging", method = RequestMethod.POST)
    public DataRow wmsPdaLibraryLpnMerging(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        // Merging uses libraryLpnMerging with the empty-row convention, while checkLpn below uses
        // the same service without a row.
        return wmsPdaLibraryLpnMergingVoService.libraryLpnMerging(params, result);
    }

    /**
     * The handler returns void, so the client learns the check's outcome only from whether
     * checkLpn completes or throws. No response row is produced.
     */
    @RequestMapping(value = "/pdaLibraryMerging/checkLpn", method = RequestMethod.POST)
    public void wmsPdaLibraryLpnMergingCheckLpn(@RequestBody final Params params) {
        wmsPdaLibraryLpnMergingVoService.checkLpn(params);
    }


    @PostMapping(value = "/pdaInSkuChange/byLpn")
    public DataRow wmsPdaInSkuChangeByLpn(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        // The value execute returns is not used. The response is the same row passed in, so
        // execute must write its output into result, and any other row it returns is lost.
        wmsPdaInSkuChangeByLpnVoService.execute(params, result);
        return result;
    }

    /**
     * 按LPN单个明细行查询
     */
    @PostMapping(value = "/pdaInSkuChange/byLpn/selectDetail")
    public DataRow inSkuChangeByLpnSelectDetail(@RequestBody final Params params) {
        // This returns selectDetail's own row unchanged, so the response is whatever the service
        // builds from the params.
        return wmsInSkuChangeByLpnService.selectDetail(params);
    }

    /**
     * 按LPN扫码查询的物料
     */
    @PostMapping(value = "/pdaInSkuChange/byLpn/scanLpnFindMtrl")
    public DataRow scanLpnFindMtrl(@RequestBody final Params params) {
        return wmsInSkuChangeByLpnService.scanLpnFindMtrl(params);
    }


    @PostMapping(value = "/pdaInSkuChange/byMtrl")
    public DataRow wmsPdaInSkuChangeByMtrl(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        // As in the byLpn variant, the response is whatever execute writes into result.
        wmsPdaInSkuChangeByMtrlVoService.execute(params, result);
        return result;
    }

    /**
     * 按物料单个明细行查询
     */
    @PostMapping(value = "/pdaInSkuChange/byMtrl/selectDetail")
    public DataRow inSkuChangeByMtrlSelectDetail(@RequestBody final Params params) {
        // This goes to the non-Vo byMtrl service, while the matching save uses
        // wmsPdaInSkuChangeByMtrlVoService.execute.
        return wmsInSkuChangeByMtrlService.selectDetail(params);
    }

    @PostMapping(value = "/wmsPdaCbMtrlSplit")
    public DataRow wmsPdaCbMtrlSplit(@RequestBody final Params params) {
        // The empty row is created inline and passed straight in. The response is cbMtrlSplit's
        // return value.
        return wmsPdaCbMtrlSplitVoService.cbMtrlSplit(params, DataRowImpl.create());
    }

    @PostMapping(value = "/wmsPdaCbMtrlSplit/updateBsLocalPrm")
    public DataRow cbMtrlUpdateBsLocalPrm(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        // The response is always the empty row created above, whatever insertOrUpdateBsLocalPrm
        // does. Success is signaled only by the call not throwing.
        wmsPdaCbMtrlSplitVoService.insertOrUpdateBsLocalPrm(params);
        return result;
    }

    @RequestMapping(value = "/wmsBatchInStorePart/scanOldLpn", method = RequestMethod.POST)
    public DataRow scanOldLpn(@RequestBody final Params params) {
        // Both batch endpoints, scanOldLpn and save, pass only the params, and the service builds
        // each response.
        return wmsBatchInStorePartService.scanOldLpn(params);
    }

    @RequestMapping(value = "/wmsBatchInStorePart/save", method = RequestMethod.POST)
    public DataRow saveByBatchLpnPart(@RequestBody final Params params) {
        return wmsBatchInStorePartService.saveByBatchLpnPart(params);
    }

    @PostMapping(value = "/pdaBorrow/saveByLpn")
    public DataRow borrowSaveByLpn(@RequestBody final Params params) {
        // The flag is set to "y" on the request's own Params before delegating, overwriting any
        // value the client sent. Each borrow and return call therefore runs with it set, whatever
        // the input.
        params.setString("is_check_user_mtrl_power_for_brw", "y");
        DataRow result = DataRowImpl.create();
        // The return value of saveByLpn is discarded, and only what it writes into result reaches
        // the client.
        wmsPdaMtrlBorrowByLpnVoService.saveByLpn(params, result);
        return result;
    }

    @PostMapping(value = "/pdaBorrow/getBrwMtrlData")
    public DataRow getBorrowMtrlData(@RequestBody final Params params) {
        params.setString("is_check_user_mtrl_power_for_brw", "y");
        return wmsPdaMtrlBorrowByLpnVoService.getBorrowMtrlData(params);
    }

    @RequestMapping(value = "/pdaBorrow/getWmsBrwBsLpnStockDt", method = RequestMethod.POST)
    public DataRow getWmsMnOtherBsLpnStockDt(@RequestBody final Params params) {
        // The same forced flag applies to this stock-detail lookup, so the borrow lookups and the
        // borrow save see identical settings.
        params.setString("is_check_user_mtrl_power_for_brw", "y");
        return wmsPdaMtrlBorrowByLpnVoService.getWmsBrwBsLpnStockDt(params);
    }


    @PostMapping(value = "/pdaReturn/saveByLpn")
    public DataRow returnSaveByLpn(@RequestBody final Params params) {
        // The same flag is forced for returns, just as for borrows, before the BrwIn service sees
        // the params.
        params.setString("is_check_user_mtrl_power_for_brw", "y");
        DataRow result = DataRowImpl.create();
        // Unlike the borrow save, this returns the service's own row rather than the row passed
        // in.
        return wmsPdaMtrlBrwInByLpnVoService.saveByLpn(params, result);
    }

    @PostMapping(value = "/pdaReturn/scanLpnFindBrw")
    public DataRow scanLpnFindBrw(@RequestBody final Params params) {
        params.setString("is_check_user_mtrl_power_for_brw", "y");
        return wmsPdaMtrlBrwInByLpnVoService.scanLpnFindBrw(params);
    }

    @PostMapping(value = "/pdaReturn/getBackMtrlData")
    public DataRow getReturnMtrlData(@RequestBody final Params params) {
        params.setString("is_check_user_mtrl_power_for_brw", "y");
        return wmsPdaMtrlBrwInByLpnVoService.getBackMtrlData(params);
    }

    @PostMapping(value = "/pdaReturn/getBackMtrlStockData")
    public DataRow getBackMtrlStockData(@RequestBody final Params params) {
        params.setString("is_check_user_mtrl_power_for_brw", "y");
        // Each of the four /pdaReturn handlers sets the flag before its call. A new return
        // endpoint that skips it would run without the setting.
        return wmsPdaMtrlBrwInByLpnVoService.getBackMtrlStockData(params);
    }

    @RequestMapping(value = "/pdaCustLbBindByLpn", method = RequestMethod.POST)
    public DataRow pdaCustLbBindByLpn(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        // Bind and unbind each have their own service, and both use saveByLpn with the empty-row
        // convention.
        return wmsCustLbBindByLpnVoService.saveByLpn(params, result);
    }

    @RequestMapping(value = "/pdaCustLbUnBindByLpn", method = RequestMethod.POST)
    public DataRow pdaCustLbUnBindByLpn(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return wmsCustLbUnBindByLpnVoService.saveByLpn(params, result);
    }

    @RequestMapping(value = "/wmsPdaMtrlChangeByLpn", method = RequestMethod.POST)
    public DataRow wmsPdaMtrlChangeByLpn(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        // The Lpn variant runs through the Vo service's getPdaHtmlVoByStepByLpn, while its list
        // lookup below uses the non-Vo WmsMtrlChangeByLpnService.
        return wmsPdaMtrlChangeByLpnVoService.getPdaHtmlVoByStepByLpn(params, result);

    }

    @PostMapping(value = "/getPdaMtrlBeList")
    public DataRow getPdaMtrlBeList(@RequestBody final Params params) {
        // The service's row is returned as is, with no result row created here.
        DataRow result = wmsMtrlChangeByLpnService.getPdaMtrlBeList(params);
        return result;
    }

    @RequestMapping(value = "/wmsPdaMtrlChangeByMtrl", method = RequestMethod.POST)
    public DataRow wmsPdaMtrlChangeByMtrl(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        // This mirrors the Lpn variant, with getPdaHtmlVoByStepByMtrl on the Mtrl Vo service and
        // the list lookup on WmsMtrlChangeByMtrlService.
        return wmsPdaMtrlChangeByMtrlVoService.getPdaHtmlVoByStepByMtrl(params, result);
    }

    @PostMapping(value = "/getPdaMtrlBeByMtrlList")
    public DataRow getPdaMtrlBeByMtrlList(@RequestBody final Params params) {
        DataRow result = wmsMtrlChangeByMtrlService.getPdaMtrlBeByMtrlList(params);
        return result;
    }

    @RequestMapping(value = "/pdaDisassyByLpn", method = RequestMethod.POST)
    public DataRow pdaDisassyByLpn(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        // The two Disassy endpoints use separate Lpn and Mtrl services, and both follow the
        // empty-row-in, row-out convention.
        return wmsPdaDisassyByLpnVoService.disassyByLpn(params, result);
    }

    @RequestMapping(value = "/pdaDisassyByMtrl", method = RequestMethod.POST)
    public DataRow pdaDisassyByMtrl(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return wmsPdaDisassyByMtrlVoService.disassyByMtrl(params, result);
    }
}
