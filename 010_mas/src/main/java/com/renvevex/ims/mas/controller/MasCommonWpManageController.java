/*
 * Serves shared work-process endpoints under mas/masCommonWpManage: carry-over and delivery
 * submissions, local parameter storage, a multiplexed query endpoint and material investment. Most
 * endpoints branch on the integer type field and call one or more services in sequence on the same
 * Params object. Services read from and write into that object, and the endpoint then returns it,
 * or a sub-row stored in it. Submissions first merge the first row of the current_data table into
 * the top-level params, so that fields such as org_code can be read directly.
 */
package com.renvevex.ims.mas.controller;

import com.renvevex.ims.common.service.mas.prodmanage.MasInvestNoMtrlLocService;
import com.renvevex.ims.common.service.mas.prodmanage.MasInvestService;
import com.renvevex.ims.common.service.mas.prodmanage.MasPreTranService;
import com.renvevex.ims.common.service.mas.prodmanage.MasSmartTranCommonService;
import com.renvevex.ims.common.service.mas.prodmanage.MasSmartTranService;
import com.renvevex.ims.common.service.mas.wpmanage.MasLbScanCommonService;
import com.renvevex.ims.common.service.mes.wpmanage.MesLbScanCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.cache.AuthorityHelper;
import com.renvevex.ims.fa.web.util.BaseController;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "mas/masCommonWpManage")
public class MasCommonWpManageController extends BaseController {

    @Autowired
    private MasLbScanCommonService masLbScanCommonService;
    @Autowired
    private MesLbScanCommonService mesLbScanCommonService;
    @Autowired
    private MasSmartTranService masSmartTranService;
    @Autowired
    private MasSmartTranCommonService masSmartTranCommonService;
    @Autowired
    private MasPreTranService masPreTranService;
    @Autowired
    private AuthorityHelper authorityHelper;
    @Autowired
    private MasInvestService masInvestService;
    @Autowired
    private MasInvestNoMtrlLocService masInvestNoMtrlLocService;


    @ResponseBody
    @PostMapping("/disTf")
    public DataRow disTf(@RequestBody final Params params) {
        // Type 1 runs the carry-over and type 2 the delivery batch; any other value does nothing
        // here, and params comes back as sent. Both helpers change params in place, so their
        // return values are not needed.
        int type = params.getInt("type");
        switch (type) {
            case 1:
                //1、结转
                upMoTf(params);
                break;
            case 2:
                //2、配送
                qdBatch(params);
                break;

        }

        return params;
    }


    /**
     * Validates and then submits a carry-over. The inherited checkHelper checks current_data
     * before its first row is merged into params. The submit permission is then checked against
     * that row's org_code, and checkSmartTranTf runs before the transfer itself.
     */
    private DataRow upMoTf(DataRow params) {

        checkHelper.checkDataRow(params, new String[]{"current_data"}, 5L);
        DataTable currentData = params.getObject("current_data", DataTable.class);
        params.addAll(currentData.get(0));
        authorityHelper.checkUrl("submit", params.getString("org_code"));
        masSmartTranService.checkSmartTranTf(params);
        // Because lastTranTfMoLog sits in the finally block, it runs whether disSmartTranTf
        // completes or throws; any exception then reaches the caller unchanged.
        try {
            masSmartTranCommonService.disSmartTranTf(params);
        } catch (Exception ex) {
            throw ex;
        } finally {
            masSmartTranService.lastTranTfMoLog(params);
        }
        return params;
    }

    /**
     * Delivery path: merges the first current_data row into params and stamps s_time with the
     * current server time before disTranMtrlQdBatch runs. Unlike upMoTf, it runs no checkDataRow
     * or submit permission check here.
     */
    private DataRow qdBatch(DataRow params) {
        DataTable currentData = params.getObject("current_data", DataTable.class);
        params.addAll(currentData.get(0));
        params.setDate("s_time", new Date());
        masSmartTranCommonService.disTranMtrlQdBatch(params);
        return params;
    }

    @ResponseBody
    @RequestMapping(value = "/upLocalPrm", method = RequestMethod.POST)
    public DataRow upLocalPrm(@RequestBody final Params params) {
        // The menu message is built from message key mes.msg.1754. It is filled with the localized
        // menu name, looked up under menu_name_key plus the current menu code.
        params.setString("ims_menu_msg", messageHelper.getAsFormat("mes.msg.1754", messageHelper.get("menu_name_key." + requestHelper.getMenuCode())));
        // The suffix _ex_1 matches the one querySumDatas sets for type 61, so stored and read-back
        // local parameters use the same key.
        params.setString("key_ex", "_ex_1");
        masPreTranService.upLocalPrm(params);
        return params;
    }

    /**
     * Query dispatcher excluded from the framework authority check; only case 33 checks a URL
     * permission itself.
     */
    @IgnoreAuthorityCheck
    @ResponseBody
    @PostMapping("/querySumDatas")
    public DataRow querySumDatas(@RequestBody final Params params) {
        int type = params.getInt("type");
        switch (type) {
            case 1:
                masLbScanCommonService.guideJob(params);
                break;
            case 2:
                mesLbScanCommonService.checkMoWpIsWu(params);
                break;
            case 3:
                mesLbScanCommonService.checkMoWpIsClearWu(params);
                break;
            case 31:
                masLbScanCommonService.getTpwpData(params);
                break;
            case 32:
                masLbScanCommonService.mesCheckBtUpMoTf(params);
                // If the check leaves a tips_msg in params, params is returned at once and carries
                // that message to the client.
                if (params.exists("tips_msg")) {
                    return params;
                }
                break;
            case 33:
                // Runs the same validation steps as upMoTf (current_data check, row merge, submit
                // permission, checkSmartTranTf) without performing the transfer.
                checkHelper.checkDataRow(params, new String[]{"current_data"}, 5L);
                DataTable currentData = params.getObject("current_data", DataTable.class);
                params.addAll(currentData.get(0));
                authorityHelper.checkUrl("submit", params.getString("org_code"));
                masSmartTranService.checkSmartTranTf(params);
                break;
            case 34:
                // Types 34 and 37 answer with the result row that the service stores in params,
                // and type 35 with its row entry, rather than with the whole params.
                masPreTranService.queryStatementEts(params);
                return params.getObject("result", DataRow.class);
            case 35:
                masPreTranService.cfWpQty(params);
                return params.getObject("row", DataRow.class);
            case 36:
                masLbScanCommonService.mesCheckBtUpMoTfSd(params);
                if (params.exists("tips_msg")) {
                    return params;
                }
                break;
            case 37:
                masPreTranService.queryStatements(params);
                return params.getObject("result", DataRow.class);
            case 61:
                //1、获取本地参数
                params.setString("key_ex", "_ex_1");
                masPreTranService.queryLocalPrm(params);
                break;

        }

        return params;
    }

    @IgnoreAuthorityCheck
    @ResponseBody
    @PostMapping("/moInvest")
    public DataRow moInvest(@RequestBody final Params params) {
        // The method is excluded from the framework check, so the modify permission is checked
        // here against org_code on every request, before type is read.
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        int type = params.getInt("type");
        // Type 1 invests through MasInvestService and type 2 through MasInvestNoMtrlLocService.
        // Both check, then save, then run the shared work order recalculation. An unknown type
        // does nothing after the permission check.
        switch (type) {
            case 1:
                //1、投料入参检查
                masInvestService.checkInvest(params);
                //2、投料保存
                masInvestService.saveInvest(params);
                //3、工单变动重算
                masInvestService.invokeMoChangeOlPl(params);
                break;
            case 2:
                //1、投料入参检查
                masInvestNoMtrlLocService.checkInvestMo(params);
                //2、投料保存
                masInvestNoMtrlLocService.saveInvest(params);
                //3、工单变动重算
                masInvestService.invokeMoChangeOlPl(params);
                break;

        }
        return params;
    }

}
