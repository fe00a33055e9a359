/*
 * Exposes POST endpoints under mes/api that bind the JSON body to Params and hand it to the check,
 * submit and MO/LB services. The two wp endpoints tag each request with lbwp_src_type 3 and run
 * the same check first. wpCheck returns the request Params with whatever the services wrote into
 * it. wpSubmit can run production, reload the MO, reset production_confirm and check again before
 * it submits. The meslb endpoints are pass-throughs, except that getMoLb and updateMoLbForPrint
 * call a check method before the matching save.
 */
package com.renvevex.ims.mes.controller;

import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbService;
import com.renvevex.ims.common.service.mes.wpmanage.MesLbScanCheckService;
import com.renvevex.ims.common.service.mes.wpmanage.MesLbScanSubmitService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthentication;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.util.BaseController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * mesApi工单晶圆投入
 * 
 */
@RestController
@RequestMapping("mes/api")
public class MesApiController extends BaseController {

    @Autowired
    private MesLbScanCheckService mesLbScanCheckService;

    @Autowired
    private MesLbScanSubmitService mesLbScanSubmitService;
    
    @Autowired
    private MesMoLbService mesMoLbService;

    /**
     * 工单晶圆投入校验
     * 
     * @param params
     *            参数
     * @return DataRow
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/wp/wpCheck", method = RequestMethod.POST)
    public DataRow wpCheck(@RequestBody final Params params) {
        // Set before the first check, so the check and production services always see source type
        // 3 for this endpoint; wpSubmit sets the same value.
        params.setInt("lbwp_src_type", 3);
        this.mesLbScanCheckService.check(params);
        // The production check runs only when production_confirm is present, non-empty and exactly
        // lowercase "y"; "Y" or any other value skips it.
        if (params.existsAndNotEmpty("production_confirm") && "y".equals(params.getString("production_confirm"))) {
            // 检查工单信息
            this.mesLbScanCheckService.moWpProductionCheck(params);
        }
        // The response is the request Params object itself, so fields added by the check services
        // go back to the caller.
        return params;
    }

    /**
     * 工单晶圆投入提交
     * 
     * @param params
     *            参数
     * @return DataRow
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/wp/wpSubmit", method = RequestMethod.POST)
    public DataRow wpSubmit(@RequestBody final Params params) {
        params.setInt("lbwp_src_type", 3);
        this.mesLbScanCheckService.check(params);
        if (params.existsAndNotEmpty("production_confirm") && "y".equals(params.getString("production_confirm"))) {
            // 投料
            this.mesLbScanSubmitService.moWpProduction(params);
            // 重新读取最新工单信息
            if (params.existsAndNotEmpty("mo_info")) {
                // mo_info is read back as a DataRow, and only its org_code and mo_code are used to
                // fetch a fresh MO record after production.
                DataRow moInfo = params.getObject("mo_info", DataRow.class);
                moInfo = this.mesLbScanCheckService.getMoInfo(moInfo.getString("org_code"), moInfo.getString("mo_code"));
                // If the lookup returns null, the old mo_info stays in params unchanged.
                if (null != moInfo) {
                    moInfo.setString("production_confirm", "n");
                    params.setObject("mo_info", moInfo);
                }
            }
            // The second check below therefore sees the reloaded MO data with production_confirm
            // set to "n" rather than "y".
            params.setString("production_confirm", "n");
            this.mesLbScanCheckService.check(params);
        }
        // Submit runs whether or not the production branch ran, and its return value, not params,
        // is the response.
        return this.mesLbScanSubmitService.submit(params);
    }
    
    /**
     * 校验那那地方也没有MO
     * @param params
     * @return
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/meslb/checkMo", method = RequestMethod.POST)
    public DataRow checkMo(@RequestBody final Params params) {
        return this.mesMoLbService.checkMoApi(params);
    }
    
    /**
     * 校验MO是否投产
     * @param params
     * @return
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/meslb/checkMoProd", method = RequestMethod.POST)
    public DataRow checkMoProd(@RequestBody final Params params) {
        return this.mesMoLbService.checkMoProd(params);
    }
    
    /**
     * 保存MO和LOT
     * @param params
     * @return
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/meslb/getMoLb", method = RequestMethod.POST)
    public DataTable getMoLb(@RequestBody final Params params) {
        // The table from checkMoLb is taken before saveMoLb is called, and that table is what the
        // caller receives.
        DataTable dsMoLb = this.mesMoLbService.checkMoLb(params);
        this.mesMoLbService.saveMoLb(params);
        return dsMoLb;
    }
    
    /**
     * 修改打印数量
     * @param params
     * @return
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/meslb/updateMoLbForPrint", method = RequestMethod.POST)
    public DataRow updateMoLbForPrint(@RequestBody final Params params) {
        this.mesMoLbService.checkMoLbForPrint(params);
        this.mesMoLbService.saveMoLbForPrint(params);
        // Returns a new empty row, so the caller gets no data back, only a normal completion.
        return new DataRowImpl();
    }

}
