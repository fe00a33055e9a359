/*
 * Exposes HTTP POST endpoints under bs/bsAgvManage for PDA AGV operations: binding a pallet to a
 * vehicle point, unbinding it, common transport, receipt confirmation, and checking workstation
 * and area codes. The four operation endpoints each create an empty result row and hand it, with
 * the request body, to a dedicated view service, which fills the row and returns it. checkData
 * instead reads a check-type bitmask from the request. For each set bit it runs one check per
 * comma-separated code and collects one row per code into a table.
 */
package com.renvevex.ims.bs.controller;

import com.renvevex.ims.bs.service.BsAgvCommonService;
import com.renvevex.ims.bs.service.BsAgvTransportService;
import com.renvevex.ims.bs.service.pdaview.BsPdaAgvCommonTransportVoService;
import com.renvevex.ims.bs.service.pdaview.BsPdaAgvLpnPointBindVoService;
import com.renvevex.ims.bs.service.pdaview.BsPdaAgvLpnPointUnbindVoService;
import com.renvevex.ims.bs.service.pdaview.BsPdaAgvReceiptConfirmVoService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseController;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("bs/bsAgvManage")
public class BsAgvManageController extends BaseController {
    @Autowired
    private BsPdaAgvLpnPointBindVoService bsPdaAgvLpnPointBindVoService;

    @Autowired
    private BsPdaAgvLpnPointUnbindVoService bsPdaAgvLpnPointUnbindVoService;

    @Autowired
    private BsPdaAgvCommonTransportVoService bsPdaAgvTransportVoService;

    @Autowired
    private BsAgvTransportService bsAgvTransportService;

    @Autowired
    private BsAgvCommonService bsAgvCommonService;

    @Autowired
    private BsPdaAgvReceiptConfirmVoService bsPdaAgvReceiptConfirmVoService;

    /**
     * pda 托盘绑定车体
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaAgvLpnPoint/bind", method = RequestMethod.POST)
    public DataRow agvLpnPointBind(@RequestBody final Params params) {
        // The service gets this fresh row and returns the row that is sent back; the controller
        // adds nothing to it. The three endpoints below follow the same pattern.
        DataRow result = DataRowImpl.create();
        return bsPdaAgvLpnPointBindVoService.agvLpnPointBind(params, result);
    }

    /**
     * pda 托盘车体解绑
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaAgvLpnPoint/unbind", method = RequestMethod.POST)
    public DataRow agvLpnPointUnbind(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return bsPdaAgvLpnPointUnbindVoService.agvLpnPointUnbind(params, result);
    }

    /**
     * pda agv公共搬运
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaAgvCommonTransport/transport", method = RequestMethod.POST)
    public DataRow agvCommonTransport(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return bsPdaAgvTransportVoService.agvCommonTransport(params, result);
    }


    /**
     * 入库上架
     *
     * @param
     * @return
     */
    @RequestMapping(value = "pdaAgvReceiptConfirm/receiptConfirm", method = RequestMethod.POST)
    public DataRow agvReceiptConfirm(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return bsPdaAgvReceiptConfirmVoService.agvReceiptConfirm(params, result);
    }

    /**
     * 校验账套库区 工站
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaAgvCommonTransport/checkData", method = RequestMethod.POST)
    public DataTable checkData(@RequestBody final Params params) {
        // Holds one row per checked code; if neither check bit is set, the table comes back empty.
        DataTable resultTable = new DataTable();
        DataRow result = new DataRowImpl();
        // Both checks can run in one call. With both 0x0200 and 0x0400 set, site_point_code
        // "P1,P2" and site_area_code "A1", the table holds three rows in the order P1, P2, A1.
        BigInteger checkType = CoreUtils.getCheckType(params);
        //校验工站
        if (CoreUtils.bitIsSet(checkType, 0x0200L)) {
            //兼容多工站
            if (params.existsAndNotEmpty("site_point_code") && params.getString("site_point_code").contains(",")) {
                // Only a value that contains a comma is split. String.split drops trailing empty
                // parts, so "P1,P2," still gives two codes, while "P1,,P2" gives an empty middle
                // code.
                String[] sitePointCode = params.getString("site_point_code").split(",");
                for (String site : sitePointCode) {
                    // The service takes the code from params, so each part is written back before
                    // its call; after the loop, params keeps the last part.
                    params.setString("site_point_code", site);
                    result = bsAgvCommonService.checkSitePointCode(params);
                    // The table takes DataRowImpl, so the row from the service is expected to be
                    // that implementation.
                    resultTable.add((DataRowImpl) result);
                }
            } else {
                result = bsAgvCommonService.checkSitePointCode(params);
                resultTable.add((DataRowImpl) result);
            }
        }
        //校验库区code 是否为车间
        if (CoreUtils.bitIsSet(checkType, 0x0400L)) {
            if (params.existsAndNotEmpty("site_area_code") && params.getString("site_area_code").contains(",")){
                String[] sitePointCode = params.getString("site_area_code").split(",");
                for (String site : sitePointCode) {
                    // Same per-code overwrite as the workstation check, passing each area code in
                    // turn to the transport service.
                    params.setString("site_area_code", site);
                    result = bsAgvTransportService.checkSiteAreaCode(params);
                    resultTable.add((DataRowImpl) result);
                }
            } else {
                result = bsAgvTransportService.checkSiteAreaCode(params);
                resultTable.add((DataRowImpl) result);
            }
        }
        return resultTable;
    }
}
