/*
 * Exposes the dispatch and job-reporting POST endpoints under mas/masReportWorkManage as thin
 * handlers that pass a JSON-bound Params row to injected services in a fixed check-then-save
 * order. One Params instance flows through every call in a request, so keys one service writes can
 * be read by later steps and returned to the client. Several handlers read tips_msg, result or row
 * back from params after a call for this reason. The start-work handlers branch on lb_work_type,
 * on whether mo_code and wp_code are both present, and on lb_work_type_is_diff. The heat and job
 * variants may then chain an automatic report step. The controller keeps no state between requests
 * beyond its injected services.
 */
package com.renvevex.ims.mas.controller;

import com.renvevex.ims.bs.service.BsMoLbRpService;
import com.renvevex.ims.common.service.mas.reportworkmanage.MasAccWpReportWorkService;
import com.renvevex.ims.common.service.mas.reportworkmanage.MasHeatReportWorkByFcService;
import com.renvevex.ims.common.service.mas.reportworkmanage.MasHeatReportWorkByLbService;
import com.renvevex.ims.common.service.mas.reportworkmanage.MasLbReportWorkService;
import com.renvevex.ims.common.service.mas.reportworkmanage.MasMoJobBookingService;
import com.renvevex.ims.common.service.mas.reportworkmanage.MasOneLbMoreWpReportWorkService;
import com.renvevex.ims.common.service.mas.reportworkmanage.MasReportWorkCommonService;
import com.renvevex.ims.common.service.mas.reportworkmanage.RpMergeService;
import com.renvevex.ims.common.service.mas.wpmanage.MasAccWpScanService;
import com.renvevex.ims.common.service.mas.wpmanage.MasBatQcWpScanService;
import com.renvevex.ims.common.service.mas.wpmanage.MasLbScanCheckService;
import com.renvevex.ims.common.service.mas.wpmanage.MasLbScanCommonService;
import com.renvevex.ims.common.service.mas.wpmanage.MasPackWpScanService;
import com.renvevex.ims.common.service.mas.wpmanage.MasRevokeWpScanService;
import com.renvevex.ims.common.service.mas.wpmanage.MasTfWpScanService;
import com.renvevex.ims.common.service.mas.wpmanage.MasWpInvestService;
import com.renvevex.ims.common.service.mes.prodmanage.MesPreTranService;
import com.renvevex.ims.common.service.mes.prodmanage.MesSmartTranCommonService;
import com.renvevex.ims.common.service.mes.prodmanage.MesSmartTranService;
import com.renvevex.ims.common.service.mes.wpmanage.MesAccWpScanService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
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

/**
 * @description 派工报工
 */
@RestController
@RequestMapping("mas/masReportWorkManage")
public class MasReportWorkManageController extends BaseController {
    /**
     * Spring injects all of these fields, and the controller declares no other fields. The
     * checkHelper used further down comes from BaseController.
     */
    @Autowired
    private MasLbReportWorkService masLbReportWorkService;
    @Autowired
    private MasOneLbMoreWpReportWorkService masOneCardMoreWpReportWorkService;
    @Autowired
    private MasMoJobBookingService masMoJobBookingService;
    @Autowired
    protected BsMoLbRpService bsMoLbRpService;
    @Autowired
    private MasTfWpScanService masTfWpScanService;
    @Autowired
    private MasLbScanCommonService masLbScanCommonService;
    @Autowired
    private MasWpInvestService masWpInvestService;
    @Autowired
    private AuthorityHelper authorityHelper;
    @Autowired
    private MasAccWpScanService masAccWpScanService;
    @Autowired
    private MesSmartTranService mesSmartTranService;
    @Autowired
    private MesSmartTranCommonService mesSmartTranCommonService;
    @Autowired
    private MesPreTranService mesPreTranService;
    @Autowired
    private MasHeatReportWorkByFcService masHeatReportWorkByFcService;
    @Autowired
    private MasHeatReportWorkByLbService masHeatReportWorkByLbService;
    @Autowired
    private MasPackWpScanService masPackWpScanService;
    @Autowired
    private MasAccWpReportWorkService masAccWpReportWorkService;
    @Autowired
    private MesAccWpScanService mesAccWpScanService;
    @Autowired
    private MasRevokeWpScanService masRevokeWpScanService;
    @Autowired
    private MasBatQcWpScanService masBatQcWpScanService;
    @Autowired
    private RpMergeService rpMergeService;
    @Autowired
    private MasLbScanCheckService masLbScanCheckService;
    @Autowired
    private MasReportWorkCommonService masReportWorkCommonService;
    /***
     * @description 按卡报工-扫卡复卡业务
     * @param params
     * lb_work_type =1 草稿卡扫卡复卡
     * @return
     */
    @RequestMapping(value="/masLbReportWork/startWork",method = RequestMethod.POST)
    public DataRow startWork(@RequestBody final Params params) {
        // checkLb runs in all three branches, so it is the one service call every startWork
        // request makes. Only lb_work_type 1 can reach a save. Any other value checks the card and
        // returns.
        if (params.getInt("lb_work_type") == 1) {
            // With lb_work_type 1 but mo_code or wp_code missing or empty, the card is checked and
            // nothing is saved.
            if(params.notExistsOrIsEmpty("mo_code")||params.notExistsOrIsEmpty("wp_code")){
                masLbReportWorkService.checkLb(params);
            }else{
                masLbReportWorkService.checkLb(params);
                // The save is skipped only when lb_work_type_is_diff exists and equals "y"
                // exactly, so a missing key, "n" or "Y" all save. Example: lb_work_type=1,
                // mo_code=M1, wp_code=W1 and no lb_work_type_is_diff gives checkLb, then
                // startWorkSaveData.
                if(params.notExists("lb_work_type_is_diff")|| !"y".equals(params.getString("lb_work_type_is_diff"))) {
                    masLbReportWorkService.startWorkSaveData(params);
                }
            }
        } else {
            masLbReportWorkService.checkLb(params);
        }
        // The reply is a new row holding every key in params as they stand after the service
        // calls, not a service result object.
        DataRow data = new DataRowImpl();
        data.addAll(params);
        return data;
    }

    /***
     * @description 按卡报工
     * @param params
     * @return
     */
    @RequestMapping(value="/masLbReportWork/reportWork",method = RequestMethod.POST)
    public DataRow reportWork(@RequestBody final Params params) {
        // The order is checkLb, then reportWorkCheck, then the save. An exception from either
        // check leaves reportWorkSaveData unreached, and the save's own row becomes the response.
        masLbReportWorkService.checkLb(params);
        masLbReportWorkService.reportWorkCheck(params);
        return masLbReportWorkService.reportWorkSaveData(params);
    }

    /***
     * @description 卡合并
     * @param params
     * @return
     */
    @MasterTransactional
    @RequestMapping(value="/lbCombinCards",method = RequestMethod.POST)
    public DataRow combinCards(@RequestBody final Params params) {
        //判断合并卡是否可以合并和变更合并应卡份数量 附数判断等
        masReportWorkCommonService.mergeLb(params);
        //翻译卡冲销数据
        masRevokeWpScanService.rpMergeLb(params);
        //合并卡更改     和卡上履历记录
        DataRow row = masReportWorkCommonService.mergeLbSaveData(params);
        return row;
    }
    /***
     * @description 批号合卡
     * @param params
     * @return
     */
    @MasterTransactional
    @RequestMapping(value="/rpCombinCards",method = RequestMethod.POST)
    public DataRow rpCombinCards(@RequestBody final Params params) {
        // Same three-step shape as combinCards: check the lot merge, run the shared rpMergeLb
        // step, then save through rpMergeService. The revoke step sits between check and save in
        // both merge endpoints.
        rpMergeService.mergeRpCheck(params);
        masRevokeWpScanService.rpMergeLb(params);
        DataRow row = rpMergeService.mergeRp(params);
        return row;
    }
    /**
     * @description 获取批号头数据
     * @param params
     * @return
     */
    @RequestMapping(value="/getRpHdInfo",method = RequestMethod.POST)
    public DataTable getRpHdInfo(@RequestBody final Params params){
        // getWpInfo with get_rp_list=y reaches this same service method, but with mo_tpwp_id added
        // when the process row is found.
        return masLbReportWorkService.getRpHdInfo(params);
    }

    /**
     * @description 获取子卡数据
     */
    @RequestMapping(value="/getSendCheckLbList",method = RequestMethod.POST)
    public DataTable getSendCheckLbList(@RequestBody final Params params){
        // getWpInfo with get_send_check_lb_list=y calls this same method with a row built from the
        // request.
        return masLbReportWorkService.getSendCheckLbDetail(params);
    }

    /**
     * @description 获取子卡数据
     */
    @RequestMapping(value="/getSendCheckLbListByHeat",method = RequestMethod.POST)
    public DataTable getSendCheckLbListByHeat(@RequestBody final Params params){
        // Same lookup as getSendCheckLbList, but answered by the heat service. getWpInfo reaches
        // it through get_send_check_lb_by_heat_list.
        return masHeatReportWorkByFcService.getSendCheckLbDetail(params);
    }

    /**
     * @description 送检校验
     */
    @MasterTransactional
    @RequestMapping(value="/lbSendCheck",method = RequestMethod.POST)
    public DataRow lbSendCheck(@RequestBody final Params params){
        DataRow dataRow=  masLbReportWorkService.lbSendCheck(params);
        return  dataRow;
    }

    /**
     * @description 送检校验 (走破坏性热处理流程 无程式卡号值)
     */
    @MasterTransactional
    @RequestMapping(value="/lbSendCheckByHeat",method = RequestMethod.POST)
    public DataRow lbSendCheckByHeat(@RequestBody final Params params){
        // Same send-check entry as lbSendCheck, but handled by the heat service that also backs
        // getSendCheckLbListByHeat.
        DataRow dataRow=  masHeatReportWorkByFcService.lbSendCheck(params);
        return  dataRow;
    }


    /***
     * @description 按卡多工序报工 - 扫卡
     * @param params
     * @return
     */
    @RequestMapping(value = "/masOneLbMoreWpReportWork/scanLb", method = RequestMethod.POST)
    public DataRow scanLbByOneLbMoreWp(@RequestBody final Params params) {
        // reportWorkByOneLbMoreWp calls this same checkLb again before saving, so scanning and
        // then reporting checks the card twice.
        return masOneCardMoreWpReportWorkService.checkLb(params);
    }

    /**
     * @方法说明 - 多工序报工
     * @param params
     * @return
     */
    @RequestMapping(value = "/masOneLbMoreWpReportWork/reportWork", method = RequestMethod.POST)
    public DataRow reportWorkByOneLbMoreWp(@RequestBody final Params params) {
        // The row returned by checkLb is handed to saveDataCheck, so the save check works on the
        // same scan result this request just produced. If either call throws, reportWorkSaveData
        // is never reached.
        DataRow result = masOneCardMoreWpReportWorkService.checkLb(params);
        masOneCardMoreWpReportWorkService.saveDataCheck(params, result);
        return masOneCardMoreWpReportWorkService.reportWorkSaveData(params);
    }


    /**
     * 热处理 uprackCheck
     */
    @RequestMapping(value = "/masHeatReportWorkByFc/uprackCheck",method = RequestMethod.POST)
    public DataRow heatReportWorkByFcUprackCheck(@RequestBody final Params params){
        // This is also the first step of heatReportWorkByFcSubmit, so a submit repeats this check
        // on its own params.
        return masHeatReportWorkByFcService.uprackCheck(params);
    }

    /**
     * 热处理 提交
     */
    @RequestMapping(value = "/masHeatReportWorkByFc/submit",method = RequestMethod.POST)
    public DataRow heatReportWorkByFcSubmit(@RequestBody final Params params){
        // 检查校验
        masHeatReportWorkByFcService.uprackCheck(params);
        // Submit reruns uprackCheck before the attribute and pre-submit checks, so the checks
        // apply even if the client never called the uprackCheck endpoint. submit runs only if all
        // three return without throwing.
        masHeatReportWorkByFcService.checkLbTpAttr(params);
        masHeatReportWorkByFcService.checkBeforeSubmit(params);
        return masHeatReportWorkByFcService.submit(params);

    }

    /***
     * @description 按热处理卡复卡
     * @param params
     * lb_work_type =1 草稿卡扫卡复卡
     * @return
     */
    @RequestMapping(value="/masLbReportWork/heatLbStartWork",method = RequestMethod.POST)
    public DataRow heatLbStartWork(@RequestBody final Params params) {
        // f1 is true when mo_code or wp_code is missing or empty, and b is true when lb_work_type
        // is 1. Both are fixed here and not re-read after the services have received params.
        boolean f1 = params.notExistsOrIsEmpty("mo_code") || params.notExistsOrIsEmpty("wp_code");
        boolean b = 1 == params.getInt("lb_work_type") ;
        if (b) {
            if(f1){
                masHeatReportWorkByLbService.checkHeatLbStartWork(params);
            }else{
                // With lb_work_type 1 and both codes present, the check is followed by
                // saveStartHeatLb and then reStartSaveJobStartWork. Both are skipped when
                // lb_work_type_is_diff is "y".
                masHeatReportWorkByLbService.checkHeatLbStartWork(params);
                boolean b1 = params.notExists("lb_work_type_is_diff") || !"y".equals(params.getString("lb_work_type_is_diff"));
                if(b1) {
                    if(b) {
                        masHeatReportWorkByLbService.saveStartHeatLb(params);
                        masHeatReportWorkByLbService.reStartSaveJobStartWork(params);
                    }
                }
            }
        } else {
            masHeatReportWorkByLbService.checkHeatLbStartWork(params);
        }
        // The automatic report path needs both codes present, lb_work_type not 1, and is_mas_wp_rs
        // exactly "y". Example: lb_work_type=2 with codes set, is_mas_wp_rs="y", is_skip="n" and
        // no lb_work_type_is_diff runs autoHeatLbReportWork, checkHeatLbStartWork again,
        // reportWorkCheck, saveReportWorkEx and reStartSaveJobStartWork, then sets
        // is_auto_skip="y".
        if(!f1 && !b) {
            if(params.existsAndNotEmpty("is_mas_wp_rs") && "y".equals(params.getString("is_mas_wp_rs"))) {
                //调用自动报工
                masHeatReportWorkByLbService.autoHeatLbReportWork(params);
                //用户选择跳过补卡 且跳过的时候需要派工
                boolean isSkip = params.existsAndNotEmpty("is_skip") && "n".equals(params.getString("is_skip"));
                // isSkip is true only when is_skip is exactly "n". Any other value, or no key,
                // ends the request right after autoHeatLbReportWork. The start check reruns here
                // on params the automatic step has already seen.
                if(isSkip){
                    //检查派工
                    masHeatReportWorkByLbService.checkHeatLbStartWork(params);
                    //检查报工
                    masLbReportWorkService.reportWorkCheck(params);
                    boolean b1 = params.notExists("lb_work_type_is_diff") || !"y".equals(params.getString("lb_work_type_is_diff"));
                    if(b1) {
                        //保存报工数据
                        masHeatReportWorkByLbService.saveReportWorkEx(params);
                        masHeatReportWorkByLbService.reStartSaveJobStartWork(params);
                        // is_auto_skip is set only here, after both saves. It marks in the
                        // returned params that this chain ran to the end.
                        params.setString("is_auto_skip","y");
                    }
                }
            }
        }
        // params itself is returned, not a new row as in startWork, so any key the services added
        // goes back to the client.
        return params;
    }

    /***
     * @description 按热处理卡报工
     * @param params
     * @return
     */
    @RequestMapping(value="/masLbReportWork/heatLbReportWork",method = RequestMethod.POST)
    public DataRow heatLbReportWork(@RequestBody final Params params) {
        // Same chain as the skip branch of heatLbStartWork, without the automatic step: start
        // check, the card service's reportWorkCheck, then the two saves unless
        // lb_work_type_is_diff is "y".
        masHeatReportWorkByLbService.checkHeatLbStartWork(params);
        //检查报工
        masLbReportWorkService.reportWorkCheck(params);
        //保存数据
        boolean b1 = params.notExists("lb_work_type_is_diff") || !"y".equals(params.getString("lb_work_type_is_diff"));
        if(b1){
            //保存报工数据
            masHeatReportWorkByLbService.saveReportWorkEx(params);
            masHeatReportWorkByLbService.reStartSaveJobStartWork(params);
        }
        return params;
    }

    /***
     * @description 工单预订派工（按卡派工）
     * @param params
     * @return
     */
    @RequestMapping(value="/masLbReportWork/jobStartWork",method = RequestMethod.POST)
    public DataRow jobStavrtWork(@RequestBody final Params params) {
        // Mirrors heatLbStartWork, with the order booking service in place of the heat service. f1
        // and b are computed the same way and stay fixed for the whole request.
        boolean f1 = params.notExistsOrIsEmpty("mo_code") || params.notExistsOrIsEmpty("wp_code");
        boolean b = 1 == params.getInt("lb_work_type") ;
        if (b) {
            if(f1){
                masMoJobBookingService.checkJobStartWork(params);
            }else{
                masMoJobBookingService.checkJobStartWork(params);
                boolean b1 = params.notExists("lb_work_type_is_diff") || !"y".equals(params.getString("lb_work_type_is_diff"));
                if(b1) {
                    if(b) {
                        masMoJobBookingService.startSaveJobStartWork(params);
                        masMoJobBookingService.reStartSaveJobStartWork(params);
                    }
                }
            }
        } else {
            masMoJobBookingService.checkJobStartWork(params);
        }
        //判断是否需要推出
        if(!f1 && !b) {
            // Any non-empty is_return_page ends the request here with params as they stand, before
            // the automatic report step. This check applies only when both codes are present and
            // lb_work_type is not 1.
            if(params.existsAndNotEmpty("is_return_page")){
                return params;
            }
            if(params.existsAndNotEmpty("is_mas_wp_rs") && "y".equals(params.getString("is_mas_wp_rs"))) {
                //调用自动报工
                masMoJobBookingService.autoJobStavrtWork(params);
                //用户选择跳过补卡 且跳过的时候需要派工
                boolean isSkip = params.existsAndNotEmpty("is_skip") && "n".equals(params.getString("is_skip"));
                if(isSkip){
                    //检查派工
                    masMoJobBookingService.checkJobStartWork(params);
                    //检查报工
                    masLbReportWorkService.reportWorkCheck(params);
                    boolean b1 = params.notExists("lb_work_type_is_diff") || !"y".equals(params.getString("lb_work_type_is_diff"));
                    if(b1) {
                        //保存报工数据
                        masMoJobBookingService.jobReportWorkEx(params);
                        // The report save above goes through masMoJobBookingService, while the
                        // restart save goes through masHeatReportWorkByLbService. jobReportWork
                        // uses the same pair in the same order.
                        masHeatReportWorkByLbService.reStartSaveJobStartWork(params);
                        params.setString("is_auto_skip","y");
                    }
                }
            }
        }
        return params;
    }

    /***
     * @description 工单预订报工
     * @param params
     * @return
     */
    @RequestMapping(value="/masLbReportWork/jobReportWork",method = RequestMethod.POST)
    public DataRow jobReportWork(@RequestBody final Params params) {
        // Same order as heatLbReportWork, but the start check and report save come from the order
        // booking service.
        masMoJobBookingService.checkJobStartWork(params);
        //检查报工
        masLbReportWorkService.reportWorkCheck(params);
        //保存数据
        boolean b1 = params.notExists("lb_work_type_is_diff") || !"y".equals(params.getString("lb_work_type_is_diff"));
        if(b1){
            //保存报工数据
            masMoJobBookingService.jobReportWorkEx(params);
            masHeatReportWorkByLbService.reStartSaveJobStartWork(params);
        }
        return params;
    }


    /**
     * @description 按卡获取包含选定工序的载具数据
     */
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/masLbReportWork/getWpInfo", method = RequestMethod.POST)
    public DataRow getWpInfo(@RequestBody final Params params) {
        // mo_code, org_code and wp_code are required before any lookup. wpInfo may be null, so
        // each branch that copies mo_tpwp_id tests it first and otherwise queries without that
        // key.
        checkHelper.checkDataRow(params, new String[]{"mo_code", "org_code", "wp_code"}, 3L);
        DataRow wpInfo = checkHelper.checkData("bs_mo_tpwp_mas", params, 0L); //工序信息
        DataRow qryRow = new DataRowImpl();
        // Each get_* flag runs its lookup only when present and exactly "y". The flags are
        // independent, so one request may ask for several lists at once.
        if (params.existsAndNotEmpty("get_lbwp_list")
                && "y".equals(params.getString("get_lbwp_list"))) {
            // qryRow is cleared and refilled from params in each later branch, and params gains
            // each result as it goes, so later query rows also carry earlier results. Example:
            // get_lbwp_list=y and get_pro_wp=y gives a pro_wp query row that already holds
            // lbwp_list.
            qryRow.addAll(params);
            if(null != wpInfo){
                qryRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
            }
            //查询卡上工序数据
            DataTable lbWpInfo = masLbScanCommonService.getMesMoLbwpData(qryRow);
            params.setObject("lbwp_list", lbWpInfo);
        }
        if (params.existsAndNotEmpty("get_pro_wp")
                && "y".equals(params.getString("get_pro_wp"))) {
            //获取半成品工序信息
            qryRow.clear();
            qryRow.addAll(params);
            if(null != wpInfo){
                qryRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
            }
            DataRow pWp = masLbScanCommonService.getBsMoProgWp(qryRow);
            params.setObject("pro_wp", pWp);
        }
        if (params.existsAndNotEmpty("get_attr_list")
                && "y".equals(params.getString("get_attr_list"))) {
            //获取工序属性
            qryRow.clear();
            qryRow.addAll(params);
            if(null != wpInfo){
                qryRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
            }
            DataTable tpAttrData = masLbReportWorkService.getMoTpwpAttrInfo(qryRow);
            params.setObject("attr_list",tpAttrData);
        }
        if (params.existsAndNotEmpty("get_rp_list")
                && "y".equals(params.getString("get_rp_list"))) {
            qryRow.clear();
            qryRow.addAll(params);
            if(null != wpInfo){
                qryRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
            }
            //根据工序id查询批号头
            DataTable rs_t = masLbReportWorkService.getRpHdInfo(qryRow);
            params.setObject("rp_list",rs_t);
        }
        if (params.existsAndNotEmpty("get_post_db_list")
                && "y".equals(params.getString("get_post_db_list"))) {
            qryRow.clear();
            qryRow.addAll(params);
            if(null != wpInfo){
                qryRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
            }
            //根据工序id查询分类查检项目定义
            DataTable postDdInfo = masLbReportWorkService.getMoPostDdInfo(qryRow);
            params.setObject("post_db_list",postDdInfo);
        }
        if (params.existsAndNotEmpty("get_mtrl_ld_list")
                && "y".equals(params.getString("get_mtrl_ld_list"))) {
            qryRow.clear();
            qryRow.addAll(params);
            if(null != wpInfo){
                qryRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
            }
            //根据工序id查询设备加载数据
            DataTable mtrlLd = masLbReportWorkService.getMoMtrlLdInfo(qryRow);
            params.setObject("mtrl_ld_list",mtrlLd);
        }
        if (params.existsAndNotEmpty("get_bs_mo_tpwp")
                && "y".equals(params.getString("get_bs_mo_tpwp"))) {
            qryRow.clear();
            qryRow.addAll(params);
            if(null != wpInfo){
                // bs_mo_tpwp is set only when the process lookup found a row. Otherwise the key is
                // left out of the reply.
                params.setObject("bs_mo_tpwp",wpInfo);
            }
        }
        if (params.existsAndNotEmpty("get_send_check_lb_list")
                && "y".equals(params.getString("get_send_check_lb_list"))) {
            // Neither send-check branch copies mo_tpwp_id, so those queries see only what the
            // request itself, plus any earlier results, supplied.
            qryRow.clear();
            qryRow.addAll(params);
            //根据工序id获取可以送检的卡号
            DataTable sendCheckLb = masLbReportWorkService.getSendCheckLbDetail(qryRow);
            params.setObject("send_check_lb_list",sendCheckLb);
        }
        // 获取可以送检卡列表 热处理无程序
        if (params.existsAndNotEmpty("get_send_check_lb_by_heat_list")
                && "y".equals(params.getString("get_send_check_lb_by_heat_list"))) {
            qryRow.clear();
            qryRow.addAll(params);
            DataTable sendCheckLb = masHeatReportWorkByFcService.getSendCheckLbDetail(qryRow);
            params.setObject("send_check_lb_by_heat_list",sendCheckLb);
        }

        // As in startWork, the reply is a new row holding the request keys plus every list or row
        // added above.
        DataRow row = new DataRowImpl();
        row.addAll(params);
        return row;
    }
    /**
     * @方法说明 - 扫载具
     * @param params
     * @return
     */
    @RequestMapping(value = "/tfWpScan/check", method = RequestMethod.POST)
    public DataRow tfWpLbScanCheck(@RequestBody final Params params) {
        // convert_lb is forced to "y" before the scan, replacing any client value. tfWpScanSubmit
        // sets it the same way.
        params.setString("convert_lb","y");
        return masTfWpScanService.scanLb(params);
    }
    /**
     * @方法说明 - 扫载具，获取工单工序信息
     * @param params
     * @return
     */
    @RequestMapping(value = "/tfWpScan/submit", method = RequestMethod.POST)
    public DataRow tfWpScanSubmit(@RequestBody final Params params) {
        params.setString("convert_lb","y");
        // Without both wp_code and mo_code, the submit falls back to checkLb. submitLb runs only
        // when both are non-empty.
        if (params.notExistsOrIsEmpty("wp_code") || params.notExistsOrIsEmpty("mo_code")) {
            return masTfWpScanService.checkLb(params);
        } else {
            return masTfWpScanService.submitLb(params);
        }
    }
    /**
     * @方法说明 - 获取工序信息
     * @param params
     * @return
     */
    @RequestMapping(value = "/getWpProg", method = RequestMethod.POST)
    public DataRow getWpProg(@RequestBody final Params params) {
        // Same lookup that getWpInfo runs for get_pro_wp, but on the raw request without an added
        // mo_tpwp_id.
        return masLbScanCommonService.getBsMoProgWp(params);
    }

    /**
     * @方法说明 -获取下一制程批号
     * @param params
     * @return
     */
    @RequestMapping(value = "/nextBatQc", method = RequestMethod.POST)
    public DataRow nextBatQc(@RequestBody final Params params) {
        return masLbScanCommonService.nextBatQc(params);
    }
    /**
     * @方法说明 - 分批报检，获取指定批次下的卡上信息
     * @param params
     * @return
     */
    @RequestMapping(value = "/batQcLb", method = RequestMethod.POST)
    public DataTable batQcLb(@RequestBody final Params params) {
        return masLbScanCommonService.batQcLb(params);
    }


    @IgnoreAuthorityCheck
    @ResponseBody
    @PostMapping("/wpInvest")
    public DataRow accWpInvest(@RequestBody final Params params) {
        // The method is marked IgnoreAuthorityCheck, yet it checks the confirm right itself
        // against aorg_code, not org_code, before any service call.
        authorityHelper.checkUrl("confirm", params.getString("aorg_code"));
        masWpInvestService.mesCheckBtWpInvest(params);
        // If the pre-check put tips_msg into params, the request returns there, before the
        // production check and save. Key presence alone decides this, whatever the value.
        if (params.exists("tips_msg")) {
            return params;
        }
        masWpInvestService.mesWpProductionCheck(params);
        masWpInvestService.mesWpProduction(params);
        return params;
    }

    /**
     * @description 获取流程卡关联的扫描流程卡码
     */
    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/getTpwpWuData", method = RequestMethod.POST)
    public DataRow accGetTpWpWuData(@RequestBody final Params params) {
        DataRow result = new DataRowImpl();
        // The service result is wrapped under tpwp_wu_data in a new row, and the request keys are
        // not echoed back.
        result.setObject("tpwp_wu_data", masAccWpScanService.getTpwpWuData(params));
        return result;
    }
    @ResponseBody
    @PostMapping("/getTpwpData")
    public DataRow getTpwpData(@RequestBody final Params params) {
        // Nothing is taken from the call's return value. The reply is params as the service left
        // them.
        masLbScanCommonService.getTpwpData(params);
        return params;
    }

    @ResponseBody
    @PostMapping("/upMoTf")
    public DataRow upMoTf(@RequestBody final Params params) {
        // current_data must be present, and the first row of that table is then merged into
        // params. Its keys overwrite request keys of the same name, so the org_code used for the
        // submit check may come from that row.
        checkHelper.checkDataRow(params, new String[]{"current_data"}, 5L);
        DataTable currentData = params.getObject("current_data", DataTable.class);
        params.addAll(currentData.get(0));
        authorityHelper.checkUrl("submit", params.getString("org_code"));
        mesSmartTranService.checkSmartTranTf(params);
        // lastTranTfMoLog sits in finally, so it runs after disSmartTranTf whether that call
        // returns or throws. The exception is then rethrown unchanged.
        try {
            mesSmartTranCommonService.disSmartTranTf(params);
        } catch (Exception e) {
            throw e;
        } finally {
            mesSmartTranService.lastTranTfMoLog(params);
        }
        return params;
    }
    /**
     * @方法说明 - 校验检验单，（送检接索通）
     * @param params
     * @return
     */
    @ResponseBody
    @PostMapping("/checkTfWpData")
    public DataRow checkTfWpData(@RequestBody final Params params) {
        // Whether or not the check sets tips_msg, params is returned as the service left them.
        masLbScanCommonService.mesCheckBtUpMoTf(params);
        if (params.exists("tips_msg")) {
            return params;
        }
        return params;
    }
    /**
     * @方法说明 - 预览数据
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/queryStatements", method = RequestMethod.POST)
    public DataRow queryStatements(@RequestBody final Params params) {
        // The reply is the row found under result in params after the call, not params itself.
        mesPreTranService.queryStatementEts(params);
        return params.getObject("result", DataRow.class);
    }


    /**
     * @方法说明 - 首点查量
     * @param params
     * @return
     */
    @RequestMapping(value = "/sdcl", method = RequestMethod.POST)
    public DataRow sdcl(@RequestBody final Params params) {
        // org_code is required and is then used for the modify authority check before the service
        // runs.
        checkHelper.checkParams(params, new String[]{"org_code"}, 3L);
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        return masLbScanCommonService.sdcl(params);
    }

    /**
     * @description 分批预览查询
     */
    @ResponseBody
    @RequestMapping(value = "/tfWpScan/queryTfWpScanDatas", method = RequestMethod.POST)
    public DataRow queryTfWpScanDatas(@RequestBody final Params params) {
        return masTfWpScanService.queryTfWpScanDatas(params);
    }

    @ResponseBody
    @PostMapping("/tfWpScan/updatePrintData")
    public DataRow tfWpScanUpdatePrintData(@RequestBody final Params params) {
        // As in queryStatements, the reply is the row under result after the service call.
        masTfWpScanService.updatePrintData(params);
        return params.getObject("result", DataRow.class);
    }

    /**
     * @方法说明 - 根据工单和工序查询分批的批次明细
     * @param params
     * @return
     */
    @RequestMapping(value = "/getMesMoLbwp", method = RequestMethod.POST)
    public DataTable getMesMoLbwp(@RequestBody final Params params) {
        // Same lookup as the get_lbwp_list branch of getWpInfo, but using the request as it
        // arrives.
        return masLbScanCommonService.getMesMoLbwpData(params);
    }


    /**
     * @description 装箱,修改数量
     */
    @ResponseBody
    @PostMapping("/packWpScan/upMoTpwpQty")
    public DataRow upMoTpwpQty(@RequestBody final Params params) {
        masPackWpScanService.upMoTpwpQty(params);
        return params;
    }
    /**
     * @description 检查棧板并重新绑定新棧板
     * @param params
     * @return
     */
    @RequestMapping(value = "/packWpScan/reBindPallet", method = RequestMethod.POST)
    public DataRow reBindPallet(@RequestBody final Params params) {
        return masPackWpScanService.reBindPallet(params);
    }
    @ResponseBody
    @PostMapping("/packWpScan/queryNewTrLb")
    public DataRow queryNewTrLb(@RequestBody final Params params) {
        masPackWpScanService.queryNewTrLb(params);
        return params;
    }
    /**
     * @方法说明 - 装箱,扫棧板
     * @param params
     * @return
     */
    @RequestMapping(value = "/packWpScan/checkLpn", method = RequestMethod.POST)
    public DataRow packWpScanCheckLpn(@RequestBody final Params params) {
        return masPackWpScanService.checkLpn(params);
    }

    /**
     * @方法说明 - 装箱
     * @param params
     * @return
     */

    @RequestMapping(value = "/packWpScan/submit", method = RequestMethod.POST)
    public DataRow packWpScanSubmit(@RequestBody final Params params) {
        // box_lb is forced to "y" for the submit, as packWpScanCheck does for the scan.
        params.setString("box_lb","y");
        return masPackWpScanService.scanSubmit(params);
    }

    /**
     * @description 获取打印信息
     */
    @RequestMapping(value = "/getPrintData", method = RequestMethod.POST)
    public DataRow getPrintData(@RequestBody final Params params) {
        DataRow result = masLbScanCommonService.getPrintData(params);
        return result;
    }

    @ResponseBody
    @PostMapping("/packWpScan/updatePrintData")
    public DataRow packUpdatePrintData(@RequestBody final Params params) {
        masPackWpScanService.updatePrintData(params);
        // The reply is the row the service left under result, the same pattern as the other
        // print-data updates.
        return params.getObject("result", DataRow.class);
    }
    @IgnoreAuthorityCheck
    @ResponseBody
    @PostMapping("/packWpScan/upPallet")
    public DataRow upPalletPack(@RequestBody final Params params) {
        // IgnoreAuthorityCheck is paired with an explicit modify check on org_code, which must be
        // present first.
        checkHelper.checkParams(params, new String[]{"org_code"}, 3L);
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        return masPackWpScanService.upPallet(params);
    }

    /**
     * @方法说明 - 扫棧板和卡，获取分批卡号和箱号
     * @param params
     * @return
     */
    @RequestMapping(value = "/packWpScan/check", method = RequestMethod.POST)
    public DataRow packWpScanCheck(@RequestBody final Params params) {
        params.setString("box_lb","y");
        // The scan outcome is returned through params, not through the call's return value.
        masPackWpScanService.scanLb(params);
        return params;
    }
    /**
     * @description 复卡扫描
     */
    @RequestMapping(value = "/masAccWpReportWork/scanLb", method = RequestMethod.POST)
    public DataRow masAccWpReportWorkScanLb(@RequestBody final Params params) {
        return masAccWpReportWorkService.scanLb(params);
    }

    /**
     * @description 复卡绑定
     */
    @RequestMapping(value = "/accWpScan/bindAcc", method = RequestMethod.POST)
    public DataRow accWpScanBindAcc(@RequestBody final Params params) {
        DataRow result = new DataRowImpl();
        // The bindAcc result is wrapped under bind_accs in a new row.
        result.setObject("bind_accs", masAccWpReportWorkService.bindAcc(params));
        return result;
    }

    @ResponseBody
    @PostMapping("/masAccWpReportWork/updatePrintData")
    public DataRow accWpScanUpdatePrintData(@RequestBody final Params params) {
        // getAccPrintData runs before updatePrintData on the same params, so the update sees
        // whatever the first call put there. The reply is the row under result.
        mesAccWpScanService.getAccPrintData(params);
        mesAccWpScanService.updatePrintData(params);
        return params.getObject("result", DataRow.class);
    }

    /**
     * @description 员工上下料
     */
    @RequestMapping(value = "/empPost", method = RequestMethod.POST)
    public void empPost(@RequestBody final Params params) {
        // The method returns void, so the client gets no body unless the service throws. wpLdByLpn
        // and wpLdByMtrl behave the same way.
        masLbReportWorkService.empPost(params);
    }

    /**
     * @description 模具上下线
     */
    @RequestMapping(value = "/mtoolOnline", method = RequestMethod.POST)
    public DataRow mtoolOnline(@RequestBody final Params params) {

        // Replies with params as mtoolOnline left them.
        masLbReportWorkService.mtoolOnline(params);
        return params;
    }

    /**
     * @description 棧板栽入工序
     */
    @RequestMapping(value = "/wpLdByLpn", method = RequestMethod.POST)
    public void wpLdByLpn(@RequestBody final Params params) {
        masLbReportWorkService.wpLdByLpn(params);
    }

    /**
     * @description 校验物控码
     */
    @RequestMapping(value = "/checkWu", method = RequestMethod.POST)
    public DataRow checkWu(@RequestBody final Params params) {
        return masLbReportWorkService.checkWu(params);
    }

    /**
     * @description 校验栈板码
     */
    @RequestMapping(value = "/checkLpn", method = RequestMethod.POST)
    public DataRow checkLpn(@RequestBody final Params params) {
        return masLbReportWorkService.checkLpn(params);
    }

    /**
     * @description 材料上下模
     */
    @RequestMapping(value = "/wpLdByMtrl", method = RequestMethod.POST)
    public void wpLdByMtrl(@RequestBody final Params params) {
        masLbReportWorkService.wpLdByMtrl(params);
    }

    /**
     * @description 关联生产图纸
     */
    @RequestMapping(value = "/getProdDrawDetail", method = RequestMethod.POST)
    public DataRow getProdDrawDetail(@RequestBody final Params params) {
        return masLbReportWorkService.getProdDrawDetail(params);
    }

    /**
     * 获取待送货单
     */
    @RequestMapping(value = "/getWaitFeedList", method = RequestMethod.POST)
    public DataRow getWaitFeedList(@RequestBody final Params params) {
        return masLbReportWorkService.getWaitFeedList(params);
    }

    /**
     * 冲销服务
     */
    /**
     * @方法说明 - 扫卡
     * @param params
     * @return
     */
    @RequestMapping(value = "/revokeWpScan/check", method = RequestMethod.POST)
    public DataRow revokeWpScanCheck(@RequestBody final Params params) {
        return masRevokeWpScanService.scanLb(params);
    }
    /**
     * @方法说明 - 冲销工序
     * @param params
     * @return
     */
    @RequestMapping(value = "/revokeWpScan/submit", method = RequestMethod.POST)
    public DataRow revokeWpScanSubmit(@RequestBody final Params params) {
        // This endpoint does not call scanLb first. revokeWpScan/check and this submit are
        // separate requests that share no state in the controller.
        return masRevokeWpScanService.submitLb(params);
    }
    /**
     * @方法说明 - 获取表格数据
     * @param params
     * @return
     */
    @RequestMapping(value = "/revokeWpScan/getRevokeData", method = RequestMethod.POST)
    public DataRow getRevokeData(@RequestBody final Params params) {
        return masRevokeWpScanService.getRevokeData(params);
    }

    /**
     * 扫码 sumPda
     */
    @Deprecated
    @ResponseBody
    @PostMapping("/querySumDatas")
    public DataRow querySumDatas(@RequestBody final Params params) {
        // type selects one step of the scan flow, and any type without a case returns params as
        // received.
        int type = params.getInt("type");
        switch (type) {
            case 1:
                masLbScanCommonService.guideJob(params);
                break;
            case 31:
                masLbScanCommonService.getTpwpData(params);
                break;
            case 32:
                masLbScanCommonService.mesCheckBtUpMoTf(params);
                // Key presence alone ends the case early. Either way params goes back to the
                // client.
                if (params.exists("tips_msg")) {
                    return params;
                }
                break;
            case 33:
                // Case 33 repeats the first half of upMoTf: required current_data, first row
                // merged, submit authority check, checkSmartTranTf. It stops there, without
                // disSmartTranTf or the log call.
                checkHelper.checkDataRow(params, new String[]{"current_data"}, 5L);
                DataTable currentData = params.getObject("current_data", DataTable.class);
                params.addAll(currentData.get(0));
                authorityHelper.checkUrl("submit", params.getString("org_code"));
                mesSmartTranService.checkSmartTranTf(params);
                break;
            case 34:
                // Case 34 matches queryStatements. Case 35 instead returns the row the service
                // left under row.
                mesPreTranService.queryStatementEts(params);
                return params.getObject("result", DataRow.class);
            case 35:
                mesPreTranService.cfWpQty(params);
                DataRow row = params.getObject("row", DataRow.class);
                return row;
            case 36:
                // Same early-return pattern as case 32, but using the mesCheckBtUpMoTfSd check.
                masLbScanCommonService.mesCheckBtUpMoTfSd(params);
                if (params.exists("tips_msg")) {
                    return params;
                }
                break;
            case 61:
                // key_ex is set to the literal "_ex_1" before queryLocalPrm, replacing any client
                // value.
                params.setString("key_ex", "_ex_1");
                mesPreTranService.queryLocalPrm(params);
                break;
           default:
                break;
        }

        return params;
    }

    @ResponseBody
    @PostMapping("/disTf")
    public DataRow disTf(@RequestBody final Params params) {
        // Type 1 runs the full upMoTf path, including its authority check and log call. Type 2
        // runs qdBatch. Both change params in place, so their return values are not needed, and
        // other types return params untouched.
        int type = params.getInt("type");
        switch (type) {
            case 1:
                upMoTf(params);
                break;
            case 2:
                qdBatch(params);
                break;
            default:
                break;
        }

        return params;
    }

    private DataRow qdBatch(DataRow params) {
        // Unlike upMoTf, there is no required-field or authority check here. The first row of
        // current_data is merged into params and s_time is stamped with the server's current time
        // before the batch call.
        DataTable currentData = params.getObject("current_data", DataTable.class);
        params.addAll(currentData.get(0));
        params.setDate("s_time", new Date());
        mesSmartTranCommonService.disTranMtrlQdBatch(params);
        return params;
    }
    /**
     * @方法说明 - 批挂检-批挂检-扫卡
     * @param params
     * @return
     */
    @RequestMapping(value = "/batQcWpScan/check", method = RequestMethod.POST)
    public DataRow batQcWpScanCheck(@RequestBody final Params params) {
        // Single-step scan for batch inspection. The service result is returned as it is.
        return masBatQcWpScanService.checkLb(params);
    }
}
