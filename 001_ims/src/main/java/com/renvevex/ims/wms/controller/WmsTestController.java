/*
 * Exposes assorted warehouse service operations as POST endpoints under wms/wmsTest. Each binds
 * the JSON body and hands it straight to one injected service: MSD records, stock-count locks, mo
 * stats, receiving, allotment, returns, ro data or sg checks. Every endpoint carries
 * @IgnoreAuthorityCheck, and the third-party allot callback also carries @IgnoreAuthentication.
 * Void handlers send no body, so anything their service computes stays on the server. Where a
 * handler calls a check and then a save, the save runs only if the check returns normally, and in
 * the allot flows the save receives the check's output rather than the raw request.
 */
package com.renvevex.ims.wms.controller;

import com.renvevex.ims.common.service.wms.allotmanage.WmsAllotByLpnService;
import com.renvevex.ims.common.service.wms.allotmanage.WmsAllotForRntService;
import com.renvevex.ims.common.service.wms.backmanage.WmsBackCommonService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoCommonService;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.common.service.wms.rcvmanage.WmsRcvByLpnService;
import com.renvevex.ims.common.service.wms.romanage.WmsSaveRoDataForThirdService;
import com.renvevex.ims.common.service.wms.solderandgluemanage.WmsSgCommonService;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthentication;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.util.BaseController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("wms/wmsTest")
public class WmsTestController extends BaseController {

    /**
     * Used by the three MSD endpoints: the overdue check, the split copy and the overdue data set.
     */
    @Autowired
    private WmsMsdManageService         wmsMsdManageService;

    /**
     * Backs the four lock-related endpoints, which read LPN and material lock info and release
     * dynamic stock-count LPNs.
     */
    @Autowired
    private WmsTsHdCustomService        wmsTsHdCustomService;

    @Autowired
    private WmsMoCommonService          wmsMoCommonService;

    @Autowired
    private WmsRcvByLpnService          wmsRcvByLpnService;

    @Autowired
    private WmsAllotByLpnService        wmsAllotByLpnService;

    @Autowired
    private WmsAllotForRntService       wmsAllotForRntService;

    /**
     * Shared by the return-quantity check, the return SN check and the return quality update.
     */
    @Autowired
    private WmsBackCommonService        wmsBackCommonService;

    @Autowired
    private WmsSaveRoDataForThirdService wmsSaveRoDataForThirdService;

    @Autowired
    private WmsSgCommonService wmsSgCommonService;

    /**
     * The handler is void, so the client gets no result data, only whether the request completed.
     */
    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/wmsCheckLpnIsMsdOverDue", method = RequestMethod.POST)
    public void wmsCheckLpnIsMsdOverDue(@RequestBody Params params) {
        wmsMsdManageService.wmsCheckLpnIsMsdOverDue(params);
    }

    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/wmsCopMsdRecordForSplit", method = RequestMethod.POST)
    public void wmsCopMsdRecordForSplit(@RequestBody Params params) {
        // The check runs first on the same params object that the copy then receives. If the check
        // throws, the copy never runs, and any values the check writes into params are seen by the
        // copy.
        wmsMsdManageService.checkWmsCopMsdRecordForSplit(params);
        wmsMsdManageService.wmsCopMsdRecordForSplit(params);
    }

    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/wmsGetMsdOverDueLpnDataSet", method = RequestMethod.POST)
    public DataTable wmsGetMsdOverDueLpnDataSet(@RequestBody Params params) {
        // The only endpoint here that returns a DataTable of rows rather than a single DataRow or
        // nothing.
        return wmsMsdManageService.wmsGetMsdOverDueLpnDataSet(params);
    }

    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/getLpnLockInfo", method = RequestMethod.POST)
    public DataRow getLpnLockInfo(@RequestBody Params params) {
        return wmsTsHdCustomService.getLpnLockInfo(params);
    }

    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/getMtrlLockInfoForRo", method = RequestMethod.POST)
    public DataRow getMtrlLockInfoForRo(@RequestBody Params params) {
        return wmsTsHdCustomService.getMtrlLockInfoForRo(params);
    }

    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/releaseDynamicTsLpn", method = RequestMethod.POST)
    public void releaseDynamicTsLpn(@RequestBody Params params) {
        // Void like the other mutating endpoints, so the caller gets no row back describing what
        // was released.
        wmsTsHdCustomService.releaseDynamicTsLpn(params);
    }

    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/getLpnLockDataSetForBl", method = RequestMethod.POST)
    public DataTable getLpnLockDataSetForBl(@RequestBody Params inParams) {
        return wmsTsHdCustomService.getLpnLockDataSetForBl(inParams);
    }

    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/bsGetMtrlMpStat", method = RequestMethod.POST)
    public DataRow bsGetMtrlMpStat(@RequestBody Params inParams) {
        return wmsMoCommonService.bsGetMtrlMpStat(inParams);
    }

    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/wmsCheckSkuForSmtMo", method = RequestMethod.POST)
    public void wmsCheckSkuForSmtMo(@RequestBody Params inParams) {
        wmsMoCommonService.wmsCheckSkuForSmtMo(inParams);
    }

    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/wmsOutRcvCheckByMnDr", method = RequestMethod.POST)
    public void wmsOutRcvCheckByMnDr(@RequestBody Params inParams) {
        // The check and the save for receiving by MnDr are separate endpoints, so nothing here
        // makes a caller run the check before wmsOutRcvSaveByMnDr. That differs from the allot
        // endpoints, which chain their check and save in one request.
        wmsRcvByLpnService.wmsOutRcvCheckByMnDr(inParams);
    }

    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/wmsOutRcvSaveByMnDr", method = RequestMethod.POST)
    public void wmsOutRcvSaveByMnDr(@RequestBody Params inParams) {
        wmsRcvByLpnService.wmsOutRcvSaveByMnDr(inParams);
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/wmsAllotThirdCallBack",method = RequestMethod.POST)
    public void wmsAllotThirdCallBack(@RequestBody Object inParams) {
        // Converts the generically bound body into a DataRowImpl by serialising it to JSON text
        // and parsing it back, because the allot services take a DataRow.
        String jsonTxt = CoreUtils.objectToJson(inParams);
        DataRow params = (DataRow) CoreUtils.jsonToObject(jsonTxt,DataRowImpl.class);
        // The save receives the row returned by the check, not the converted request. Fields the
        // save needs must therefore be carried through by thirdCallBackCheck.
        DataRow allotCheckParams = wmsAllotByLpnService.thirdCallBackCheck(params);
        wmsAllotByLpnService.thirdCallBackSave(allotCheckParams);
    }

    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/wmsAllotForRnt", method = RequestMethod.POST)
    public void wmsAllotForRnt(@RequestBody final Params params) {
        // Same check-then-save chain as the callback: wmsAllotForRntSave works only on what
        // wmsAllotForRntBefCheck returns and is skipped if the check throws.
        DataRow allotCheckParams = wmsAllotForRntService.wmsAllotForRntBefCheck(params);
        wmsAllotForRntService.wmsAllotForRntSave(allotCheckParams);
    }

    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/wmsCheckRtnQty", method = RequestMethod.POST)
    public DataRow wmsCheckRtnQty(@RequestBody Params inParams) {
        return wmsBackCommonService.wmsCheckRtnQty(inParams);
    }

    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/wmsWriteDataForRo", method = RequestMethod.POST)
    public DataRow wmsWriteDataForRo(@RequestBody Params inParams) {
        // Returns the service's row directly. The request params are not echoed back, unlike the
        // light-off endpoint of the stock-count controller.
        return wmsSaveRoDataForThirdService.wmsWriteDataForRo(inParams);
    }

    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/wmsGetMoMpStatForSmt", method = RequestMethod.POST)
    public DataRow wmsGetMoMpStatForSmt(@RequestBody Params inParams) {
        return wmsMoCommonService.wmsGetMoMpStatForSmt(inParams);
    }

    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/wmsCheckSrJy", method = RequestMethod.POST)
    public void wmsCheckSrJy(@RequestBody Params inParams) {
        // Void, so the outcome of the sg check is not returned in a response body.
        wmsSgCommonService.wmsCheckSrJy(inParams);
    }

    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/wmsCheckSnForRtn", method = RequestMethod.POST)
    public void wmsCheckSnForRtn(@RequestBody Params inParams) {
        wmsBackCommonService.wmsCheckSnForRtn(inParams);
    }

    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/wmsUpdateQltyForRtn", method = RequestMethod.POST)
    public DataRow wmsUpdateQltyForRtn(@RequestBody Params inParams) {
        // Unlike the two void return checks above it, this endpoint sends back the service's
        // DataRow after the quality update.
        return wmsBackCommonService.wmsUpdateQltyForRtn(inParams);
    }
}
