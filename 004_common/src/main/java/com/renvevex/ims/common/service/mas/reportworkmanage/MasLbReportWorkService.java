/*
 * Validates and records batch (lot) work reporting on the shop floor, and serves the lookups and
 * feeding actions used around it. Starting work checks the request in checkLb, then
 * startWorkSaveData writes one start record per lot into mes_mo_lbwp, its mas extension and its
 * sub table, updates the lot rows and the order progress, all under @MasterTransactional. Pause
 * and finish reporting call reportWorkCheck before reportWorkSaveData: the check first enforces
 * operation-parameter results, then stores last_current_lb_log and old_lb_info on the same
 * parameter row that is then handed to the shared submit. The remaining methods query operation,
 * parameter, posting, material and send-check data, or pass post, tool, feeding and merge actions
 * to the feeding, post, tool and common report-work services.
 */
package com.renvevex.ims.common.service.mas.reportworkmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mas.feedingmanage.MasMaterialCommonService;
import com.renvevex.ims.common.service.mas.feedingmanage.MasUpperFeedByLpnService;
import com.renvevex.ims.common.service.mas.feedingmanage.MasUpperFeedByMtrlService;
import com.renvevex.ims.common.service.mas.mtoolmanage.MasMtoolCommonService;
import com.renvevex.ims.common.service.mes.mtoolmanage.MesMtoolCommonService;
import com.renvevex.ims.common.service.mes.mtoolmanage.MesMtoolUpService;
import com.renvevex.ims.common.service.mes.postmanage.MesPostCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 功能：批次报工公共Service
 */
public class MasLbReportWorkService extends BaseService {

    /**
     * Used only by getWaitFeedList, to log the exceptions it absorbs.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Holds the shared lot check, submit, merge, start-record lookup and progress-update logic
     * that this class delegates to.
     */
    @Autowired
    private MasReportWorkCommonService masReportWorkCommonService;
    /**
     * Supplies phase parameter masp0002, which chooses how strictly checkLbTpAttr enforces
     * operation-parameter results.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private MesPostCommonService mesPostCommonService;
    @Autowired
    private MesMtoolUpService mesMtoolService;
    @Autowired
    private MasUpperFeedByMtrlService masUpperFeedByMtrlService;
    @Autowired
    protected MasUpperFeedByLpnService masUpperFeedByLpnService;
    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private BsService bsService;
    @Autowired
    private MasMaterialCommonService masMaterialCommonService;
    /**
     * Provides the merge lookup for getRpHdInfo and the send-check validation and save for
     * lbSendCheck.
     */
    @Autowired
    private MasReportWorkPublicFunService masReportWorkPublicFunService;
    @Autowired
    private MasMtoolCommonService masMtoolCommonService;
    @Autowired
    private MesMtoolCommonService mesMtoolCommonService;

    /**
     * 名称: 开始工作->批量操作->报工校验
     *
     * @param lbReportPrams
     */
    public DataRow checkLb(DataRow lbReportPrams) {
        // All three keys must be present; cur_lbs is then read as a DataTable.
        checkHelper.checkParams(lbReportPrams, new String[]{"org_code", "cur_lbs", "lb_work_type"}, 3);
        DataTable curLbsTable = lbReportPrams.getObject("cur_lbs", DataTable.class);
        // Only the first row of cur_lbs is read, and its size is not checked, so only the first
        // lot's code becomes lb_code.
        lbReportPrams.setString("lb_code", curLbsTable.get(0).getString("lb_code"));
        // report_work_type defaults to 1 when it is missing or empty, and this happens before the
        // common check runs.
        if (lbReportPrams.notExistsOrIsEmpty("report_work_type")) lbReportPrams.setInt("report_work_type", 1);
        //判断是否需要填写不良数据信息
        if (
                (lbReportPrams.existsAndNotEmpty("lbwp_bad_qty") && NumberUtils.greater(lbReportPrams.getNumeric("lbwp_bad_qty"), BigDecimal.ZERO))||
                        (lbReportPrams.existsAndNotNull("mas_wp_rs") && lbReportPrams.getInt("mas_wp_rs") == 2)
                ) {
            // Defect items are required when a positive bad quantity is reported or when mas_wp_rs
            // equals 2. For example, lbwp_bad_qty 3 with an empty ng_item_list throws, while bad
            // quantity 0 with mas_wp_rs 1 skips the check.
            DataTable ngItemList = lbReportPrams.getObject("ng_item_list", DataTable.class);
            if (ngItemList.isEmpty()) {
                throw new BusinessException(messageHelper.get("mas.msg.2140"));
            }
        }
        //报工公共检查
        masReportWorkCommonService.lbCommonCheck(lbReportPrams);
        // Returns the same row it was given, now also carrying lb_code and, if it was absent,
        // report_work_type.
        return lbReportPrams;
    }

    /**
     * 名称: 开始工作->批量操作->保存数据
     * 相关表:
     * 1、mes_mo_lbwp
     *
     * @param lbReportPrams
     */
    @MasterTransactional
    public DataRow startWorkSaveData(DataRow lbReportPrams) {
        // wp_info and mo_info are used without null checks for every lot. wu_info, dev_info,
        // wc_info and team_info may be null, and their codes are then left empty.
        DataRow wpInfo = lbReportPrams.getObject("wp_info", DataRow.class);//工序信息(原)
        DataRow wuInfo = lbReportPrams.getObject("wu_info", DataRow.class);//工单工步信息(原)
        DataRow devInfo = lbReportPrams.getObject("dev_info", DataRow.class);//设备信息(原)
        DataRow moInfo = lbReportPrams.getObject("mo_info", DataRow.class);//微订单信息(原)
        DataRow wcInfo = lbReportPrams.existsAndNotNull("wc_info") ? lbReportPrams.getObject("wc_info", DataRow.class) : null;//工作中心信息
        DataRow teamInfo = lbReportPrams.existsAndNotNull("team_info") ? lbReportPrams.getObject("team_info", DataRow.class) : null;//班组信息(原)
        // Each lot in lb_list gets its own start record and ids. An empty list writes nothing and
        // returns the row unchanged.
        List<DataRow> lbList = lbReportPrams.getObject("lb_list", List.class);
        for (DataRow lbInfo : lbList) {
            //插入开工记录表
            DataRow moLbwpP = new DataRowImpl();
            moLbwpP.setObject("org_code", lbInfo.getObject("org_code"));
            moLbwpP.setObject("mo_code", lbInfo.getObject("mo_code"));
            moLbwpP.setObject("init_lb_qty", lbInfo.getNumeric("init_lb_qty"));
            moLbwpP.setObject("lbtype_code", lbInfo.getObject("lbtype_code"));
            moLbwpP.setObject("lb_qty", lbInfo.getNumeric("lb_qty"));
            moLbwpP.setObject("lb_code", lbInfo.getObject("lb_code"));
            // The start time comes from the server clock, and the end time is cleared because the
            // lot is only now starting.
            moLbwpP.setObject("lbwp_pbdate", masterDaoHelper.getServerDateTime());
            moLbwpP.setObject("lbwp_pedate", null);
            moLbwpP.setObject("mo_tpwp_id", wpInfo.getObject("mo_tpwp_id"));//工序id
            moLbwpP.setObject("wp_code", wpInfo.getObject("wp_code"));//工序编码
            // Step, device, work-centre and team codes are copied from their info rows only when
            // the matching code key is present in the request. Otherwise the column is null, even
            // if the info row exists.
            moLbwpP.setObject("wu_code", lbReportPrams.existsAndNotEmpty("wu_code") ? (wuInfo != null ? wuInfo.getObject("wu_code") : null) : null);//工单工步
            moLbwpP.setObject("dev_code", lbReportPrams.existsAndNotEmpty("dev_code") ? (devInfo != null ? devInfo.getObject("dev_code") : null) : null);//设备
            moLbwpP.setObject("wc_code", lbReportPrams.existsAndNotEmpty("wc_code") ? (wcInfo != null ? wcInfo.getString("wc_code") : null) : null);//工作中心
            moLbwpP.setObject("team_code", lbReportPrams.existsAndNotEmpty("team_code") ? (teamInfo != null ? teamInfo.getString("team_code") : null) : null);//班组
            // Every new start record begins with result 99, work type 1, flow state 0 and zero
            // pass, in-work, pending, defect and bad quantities.
            moLbwpP.setInt("wp_rs", 99);
            moLbwpP.setInt("lb_work_type", 1);//工作类型
            moLbwpP.setInt("wp_flow_stat", 0);//工序流程状态
            moLbwpP.setObject("wp_pass_qty", BigDecimal.ZERO);
            moLbwpP.setObject("wp_iw_qty", BigDecimal.ZERO);
            moLbwpP.setObject("wp_pw_qty", BigDecimal.ZERO);
            moLbwpP.setObject("wp_ng_qty", BigDecimal.ZERO);
            moLbwpP.setObject("lbwp_bad_qty", BigDecimal.ZERO);
            // One generated id serves as both lbwp_id and bat_lbwp_id, and the sub record gets a
            // second generated id. The same row object is then inserted into all three tables.
            String lbwpId = uuidHelper.next();
            moLbwpP.setObject("lbwp_id", lbwpId);
            moLbwpP.setObject("lbwp_sub_id", uuidHelper.next());
            moLbwpP.setString("bat_lbwp_id", lbwpId);
            moLbwpP.setObject("is_wp_cmp", "n");
            moLbwpP.setObject("rp_code", lbInfo.existsAndNotEmpty("rp_code") ? lbInfo.getString("rp_code") : null);//报工返工
            //修改mes_mo_lbwp_mas新增的字段
            moLbwpP.setObject("wp_code", wpInfo.getString("wp_code"));
            // wp_name, check_stat 1 and the order's pl_code are the columns added for the mas
            // extension table. wp_code is written again here from wp_info.
            moLbwpP.setObject("wp_name", wpInfo.getString("wp_name"));
            moLbwpP.setObject("check_stat", 1);
            moLbwpP.setObject("pl_code", moInfo.getString("pl_code"));
            //批量报工时的批次组
            moLbwpP.setObject("lb_grp", lbReportPrams.existsAndNotEmpty("is_bat_exec") && "y".equals(lbReportPrams.getString("is_bat_exec")) && lbInfo.existsAndNotEmpty("lb_grp") ? lbInfo.getString("lb_grp") : null);
            //插入批次开工记录表
            masterDaoHelper.insertTable("mes_mo_lbwp", moLbwpP);
            //插入批次开工拓展表
            masterDaoHelper.insertTable("mes_mo_lbwp_mas", moLbwpP);
            //插入批次报工子表
            masterDaoHelper.insertTable("mes_mo_lbwp_sub", moLbwpP);
            //查询批次开工记录
            DataRow lbWpRecord = masReportWorkCommonService.selLbWpRecord(moLbwpP.getString("lbwp_id"));
            // mo_lb_wp_info is overwritten for each lot, so after the loop it holds the last lot's
            // record. mo_lbwp_list collects the record of every lot.
            lbReportPrams.setObject("mo_lb_wp_info", lbWpRecord);
            // An mo_lbwp_list already supplied by the caller is appended to rather than replaced.
            // Otherwise it is created on the first lot.
            if (lbReportPrams.existsAndNotNull("mo_lbwp_list")) {
                DataTable moLbwpList = lbReportPrams.getObject("mo_lbwp_list", DataTable.class);
                moLbwpList.add((DataRowImpl) lbWpRecord);
            } else {
                DataTable moLbwpList = new DataTable();
                moLbwpList.add((DataRowImpl) lbWpRecord);
                lbReportPrams.setObject("mo_lbwp_list", moLbwpList);
            }
            //更新批次信息表
            DataRow param = DataRowImpl.create();
            // Links the lot row to the new start record through lbwp_id, sets result 99, marks the
            // operation not complete and restamps the start time.
            param.setObject("lbwp_id", lbwpId);
            param.setObject("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));//工序id
            param.setObject("wp_rs", 99);
            param.setObject("is_wp_cmp", "n");//工序是否完成
            param.setObject("lbwp_pbdate", masterDaoHelper.getServerDateTime());
            param.setObject("lbwp_pedate", null);
            // wu_code is written to the lot only when step info exists, so a lot started without a
            // step keeps its previous step code.
            if (wuInfo != null) {
                param.setObject("wu_code", wuInfo.getString("wu_code"));//工单工步id
            }
            // Adds the listed columns of lbInfo to param under the helper's old-value convention
            // before the update of mes_mo_lb.
            BsUtils.setOldColumnCodeAndValueFromRow(param, lbInfo, new String[]{"org_code", "mo_code", "lb_code", "lbwp_id", "mo_tpwp_id", "wp_rs", "is_wp_cmp", "lbwp_pbdate", "lbwp_pedate", "wu_code"});
            masterDaoHelper.updateTable("mes_mo_lb", param);
            //更新主表 状态为暂停，工序状态为工作中
            DataRow masParam = DataRowImpl.create();
            // The master lot row moves to stat 1 with flow state 0, as in the start record itself.
            masParam.setObject("lb_stat", 1);//状态为暂停
            masParam.setObject("wp_flow_stat", 0);//工序为工作中
            BsUtils.setOldColumnCodeAndValueFromRow(masParam, lbInfo, new String[]{"org_code", "mo_code", "lb_code", "lb_stat", "wp_flow_stat"});
            masterDaoHelper.updateTable("mes_mo_lb_mas", masParam);
            //根据微订单工序id更新微订单工序进度表
            masReportWorkCommonService.updateMoWpProgWhenStartWork(lbInfo, moInfo, wpInfo, wuInfo != null ? wuInfo.getString("wu_code") : null);
        }
        // The row is returned with mo_lb_wp_info and mo_lbwp_list filled in for the caller.
        return lbReportPrams;
    }


    /**
     * 名称: 报工->暂停,结束->报工校验
     *
     * @param lbReportPrams
     */
    public void reportWorkCheck(DataRow lbReportPrams) {
        // Parameter results are checked first, so a failing check throws before the last log is
        // loaded or the lot snapshot is taken.
        checkLbTpAttr(lbReportPrams);//检查批次报工参数
        //给上一次批次工序记录赋值
        getLastLbWpLog(lbReportPrams);
        //复制批次信息对象
        if (lbReportPrams.existsAndNotEmpty("lb_info")) {
            // A new row holding lb_info's entries is stored as old_lb_info. Later changes to
            // lb_info itself therefore do not alter the values captured at check time.
            DataRow lbInfo = new DataRowImpl();
            lbInfo.addAll(lbReportPrams.getObject("lb_info", DataRowImpl.class));
            lbReportPrams.setObject("old_lb_info", lbInfo);
        }

    }

    /**
     * 名称: 报工->暂停,结束->提交数据
     *
     * @param lbReportPrams
     */
    public DataRow reportWorkSaveData(DataRow lbReportPrams) {
        //报工逻辑提交方法
        masReportWorkCommonService.lbCommonSubmit(lbReportPrams);
        // Everything is saved inside lbCommonSubmit, and the same row is returned.
        return lbReportPrams;
    }

    /**
     * 名称：上岗实际值
     *
     * @param params
     */
    public void empPost(DataRow params) {
        // All five a-prefixed keys are required before anything is looked up.
        checkHelper.checkParams(params, new String[]{"aorg_code", "amo_code", "awp_code", "aps_code", "aem_code"}, 3);
        //检查生产上岗实际值
        if (params.existsAndNotEmpty("aem_code")) {
            // The a-prefixed request keys are mapped to plain column names for the bs_emp check.
            DataRow emParams = new DataRowImpl();
            emParams.setString("org_code", params.getString("aorg_code"));
            emParams.setString("mo_code", params.getString("amo_code"));
            emParams.setString("wp_code", params.getString("awp_code"));
            emParams.setString("ps_code", params.getString("aps_code"));
            emParams.setString("em_code", params.getString("aem_code"));
            DataRow bsEmp = checkHelper.checkData("bs_emp", emParams, 58724873L);
            // When the employee row reports emlev_grater_or_equ_molev as 'n' and no leaving
            // employee (aold_em_code) is given, posting is refused with an empty-column message
            // naming old_em_code.
            if (params.notExistsOrIsEmpty("aold_em_code") && bsEmp.existsAndNotEmpty("emlev_grater_or_equ_molev") && "n".equals(bsEmp.getString("emlev_grater_or_equ_molev"))) {
                throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.empty", messageHelper.getColumn("old_em_code")));
            }

        }
        //检查生产下岗实际值
        if (params.existsAndNotEmpty("aold_em_code")) {
            // The same bs_emp check runs for the leaving employee, with is_old set to 'y' in its
            // parameters.
            DataRow oldParams = new DataRowImpl();
            oldParams.setString("org_code", params.getString("aorg_code"));
            oldParams.setString("mo_code", params.getString("amo_code"));
            oldParams.setString("wp_code", params.getString("awp_code"));
            oldParams.setString("ps_code", params.getString("aps_code"));
            oldParams.setString("em_code", params.getString("aold_em_code"));
            oldParams.setString("is_old", "y");
            checkHelper.checkData("bs_emp", oldParams, 58724873L);
        }
        //排程信息
        DataRow moSchedParam = new DataRowImpl();
        moSchedParam.setString("org_code", params.getString("aorg_code"));
        moSchedParam.setString("mo_code", params.getString("amo_code"));
        // The order's schedule row must exist, and its pl_code is passed on as apl_code when the
        // post record is written.
        DataRow bsMoSched = checkHelper.checkData("bs_mo_sched", moSchedParam, 1L);
        params.setString("apl_code", bsMoSched.getString("pl_code"));
        //插入上岗/下岗实际值
        mesPostCommonService.mesPostOnLine(params);

    }

    /**
     * 名称：上架治具实际值
     *
     * @param params
     */
    public void mtoolOnline(DataRow params) {
        //工具类治具上岗限制模式===4
        try {
            // ammd_type 4 routes to the MAS tool service, and every other value routes to the MES
            // tool service.
            if (4 == params.getInt("ammd_type")) {
                masMtoolCommonService.masMtoolOnLine(params);
            } else {
                //保存Mes治具数据
                mesMtoolCommonService.mesMtoolOnLine(params);
            }
        } catch (ClientConfirmException e) {
            // A ClientConfirmException from either service does not propagate. Its message is put
            // on params as msg, and mtool_up_2 is set to 'n' for the caller to act on.
            params.setObject("msg", e.getMessage());
            params.setString("mtool_up_2", "n");
        }
    }

    /**
     * 名称：批量投入LPN
     * @param params
     */
    public void wpLdByLpn(DataRow params) {
        //校验LPN
        checkLpn(params);
        //检查微订单信息
        DataRow moInfo = this.checkHelper.checkData("bs_mo", params, 14337);
        //组织数据并校验
        DataRow feedParams = new DataRowImpl();
        // checkLpn runs first. The order row must exist and supplies the org, order and phase
        // codes for the feed.
        feedParams.setString("org_code",moInfo.getString("org_code"));
        feedParams.setString("mo_code",moInfo.getString("mo_code"));
        feedParams.setString("wp_code",params.getString("wp_code"));
        // A missing step code is sent as '-' rather than null.
        feedParams.setString("wu_code",params.existsAndNotEmpty("wu_code") ? params.getString("wu_code") : "-");
        feedParams.setString("phase_code",moInfo.getString("phase_code"));
        // The request's ld_qty becomes inventory_qty for the LPN feed.
        feedParams.setNumeric("inventory_qty",params.getNumeric("ld_qty"));
        feedParams.setObject("bs_mo_row",moInfo);
        feedParams.setString("lpn_qrcode",params.getString("lpn"));
        feedParams.setObject("main_code",params.getObject("main_code"));
        masMaterialCommonService.masUpperFeedByLpnCheck(feedParams);
        // The save runs only if the check on the same feedParams returns without throwing.
        masMaterialCommonService.masUpperFeedByLpnSave(feedParams);
    }

    /**
     * Decides whether the caller must pick a work step, by counting the order operation's
     * candidate progress rows.
     */
    public DataRow checkWu(DataRow params){
        DataRow result = new DataRowImpl();
        // Candidates are progress rows for the operation that are not cancelled, have wp_ld_stat 0
        // or 2, and have wp_stat other than 4.
        String sql = "select wu.wu_code,wu.wu_name  from bs_mo_prog_wp pw \n" +
                     "inner join bs_mo_tpwp bm on bm.mo_tpwp_id =pw.mo_tpwp_id \n" +
                     "inner join bs_wu wu on wu.org_code =pw.org_code and wu.wu_code =pw.wu_code\n" +
                     "where pw.org_code =:org_code\n" +
                     "and pw.mo_code=:mo_code and bm.wp_code =:wp_code \n" +
                     "and pw.wp_ld_stat in (0,2)  and pw.wp_stat <> 4 \n" +
                     "and pw.is_cancel='n'\n";
        DataTable dataTable = masterDaoHelper.select(sql,params);
        // Two or more rows make a step required. Exactly one row returns its wu_code with no step
        // required. No rows also means not required, with wu_code left unset. For example, rows
        // for steps A and B give wu_is_require 'y' and no wu_code.
        if(dataTable.getRows().size() > 1){
            result.setString("wu_is_require","y");
        }else if(dataTable.getRows().size() == 1){
            result.setString("wu_is_require","n");
            result.setString("wu_code",dataTable.get(0).getString("wu_code"));
        }else{
            result.setString("wu_is_require","n");
        }
        return result;
    }
    public DataRow checkLpn(DataRow params){
        DataRow res = new DataRowImpl();
        // After checkLpn returns, the response is built from the row it left in params under m3.
        masUpperFeedByLpnService.checkLpn(params);
        res.addAll(params.getObject("m3",DataRow.class));
        // is_select_main is echoed from the request and defaults to 'n'.
        if(params.existsAndNotEmpty("is_select_main")){
            res.setString("is_select_main",params.getString("is_select_main"));
        }else{
            res.setString("is_select_main", "n");
        }
        return res;
    }
    public DataRow getWaitFeedList(DataRow params){
        DataRow result = new DataRowImpl();
        DataTable waitFeedList = new DataTable();
        // Any exception from the material check or the list lookup is logged and swallowed, so the
        // caller gets an empty list instead of an error.
        try {
            masUpperFeedByMtrlService.checkMtrlCode(params);
            Params p = new Params();
            // The lookup receives a Params object holding the request's entries.
            p.addAll(params);
            result = masUpperFeedByMtrlService.getWaitFeedList(p);
            waitFeedList = result.getObject("wait_feed_list",DataTable.class);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        // Set again so the key is present even after a failure, when result is still the empty
        // row.
        result.setObject("wait_feed_list",waitFeedList);
        // is_select_main is echoed from the request and defaults to 'n', as in checkLpn.
        if(params.existsAndNotEmpty("is_select_main")){
            result.setString("is_select_main",params.getString("is_select_main"));
        }else{
            result.setString("is_select_main", "n");
        }
        return result;
    }
    public void wpLdByMtrl(DataRow params){
        //检查微订单信息
        DataRow moInfo = this.checkHelper.checkData("bs_mo", params, 14337);
        //组织数据并校验
        DataRow feedParams = new DataRowImpl();
        feedParams.setString("mo_code",moInfo.getString("mo_code"));
        feedParams.setString("org_code",moInfo.getString("org_code"));
        feedParams.setString("phase_code",moInfo.getString("phase_code"));
        feedParams.setString("wp_code",params.getString("wp_code"));
        // wu_code is copied as given and may be null.
        feedParams.setObject("wu_code",params.getObject("wu_code"));
        feedParams.setObject("bs_mo_row",moInfo);
        DataTable waitFeedList = params.getObject("wait_feed_list",DataTable.class);
        // Each wait-feed row is fed on its own: a one-row wait_feed_list is built, checked and
        // saved before the next row. A failure on one row stops the loop there, after earlier rows
        // have been processed.
        for(DataRowImpl waitFeedRow : waitFeedList.getRows()){
            masUpperFeedByMtrlService.checkMtrlCode(params);
            // A main_code in the request overrides each row's own main_code for every row.
            if(params.existsAndNotEmpty("main_code")){
                feedParams.setString("main_code", params.getString("main_code"));
            }else{
                feedParams.setString("main_code", waitFeedRow.getString("main_code"));
            }
            DataTable waitFeedListOne = new DataTable();
            waitFeedListOne.add(waitFeedRow);
            feedParams.setObject("wait_feed_list",waitFeedListOne);
            feedParams.setString("mtrl_code",params.getString("mtrl_code"));
            // Each row's whole remain_qty is fed, used as both ld_qty and inventory_qty. For
            // example, a row with remain_qty 12 feeds 12.
            feedParams.setNumeric("ld_qty",waitFeedRow.getNumeric("remain_qty"));
            feedParams.setNumeric("inventory_qty",waitFeedRow.getNumeric("remain_qty"));
            masMaterialCommonService.masUpperFeedByMtrlCheck(feedParams);
            masMaterialCommonService.masUpperFeedByMtrlSave(feedParams);
        }
    }

    /**
     * 名称：工业规范
     *
     * @param params
     */
    public DataRow getProdDrawDetail(DataRow params){
        // The organisation and the order must both exist, and the organisation name is copied onto
        // the order row for the response.
        DataRow orgInfo = this.checkHelper.checkData("ims_org", params, 1);
        DataRow moInfo = this.checkHelper.checkData("bs_mo", params, 1);
        moInfo.setString("org_name", orgInfo.getString("org_name"));
        DataRow wpInfo = null;

        // wp_info stays null when no operation code is given.
        if (params.existsAndNotEmpty("wp_code")) {
            wpInfo = this.checkHelper.checkData("bs_wp", params, 0);
        }

        // tp_code and prod_code are taken from the order and written into params so the drawing
        // query can bind them.
        params.setString("tp_code", moInfo.getString("tp_code"));
        params.setString("prod_code", moInfo.getString("prod_code"));
        // Only drawing details whose header is valid are returned. Details are matched by org,
        // product and tp code.
        String sql = "select mas_wp_draw_dt.*,bs_wp.wp_name,mas_wp_draw_hd.draw_type,bs_dev.dev_name \n" +
                "from mas_wp_draw_dt\n" +
                "left join ims_org on mas_wp_draw_dt.org_code = ims_org.org_code\n" +
                "left join vi_created_name on mas_wp_draw_dt.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on mas_wp_draw_dt.updated_by=vi_updated_name.user_code\n" +
                "left join bs_dev on mas_wp_draw_dt.org_code = bs_dev.org_code and mas_wp_draw_dt.dev_code = bs_dev.dev_code \n"+
                "left join bs_wp on mas_wp_draw_dt.org_code =bs_wp.org_code and mas_wp_draw_dt.wp_code =bs_wp.wp_code \n"+
                "left join mas_wp_draw_hd on mas_wp_draw_dt.org_code =mas_wp_draw_hd.org_code and mas_wp_draw_dt.prod_code=mas_wp_draw_hd.prod_code and mas_wp_draw_dt.tp_code =mas_wp_draw_hd.tp_code \n" +
                "where mas_wp_draw_dt.org_code = :org_code and mas_wp_draw_dt.prod_code=:prod_code \n" +
                "and mas_wp_draw_dt.tp_code=:tp_code and mas_wp_draw_hd.is_valid='y'\n";
        if (params.existsAndNotEmpty("wp_code")) {
            // With an operation code, results are further limited to that operation and to a valid
            // operation record.
            sql += " and mas_wp_draw_dt.wp_code=:wp_code and bs_wp.is_valid='y'\n";
        }
        //附件表的内容
        String attsSql = "select ims_atts.*,vi_created_name.created_name,vi_updated_name.updated_name\n" +
                "from ims_atts\n" +
                "left join vi_created_name on ims_atts.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on ims_atts.updated_by=vi_updated_name.user_code\n" +
                "where ims_atts.att_ref_id=:global_id";
        // One attachment query runs for each drawing row, keyed by that row's global_id, and its
        // rows are attached to the drawing as ims_atts.
        DataTable dataTable = masterDaoHelper.select(sql, params);
        for (DataRow drawRow : dataTable.getRows()) {
            DataRow p = new DataRowImpl();
            p.setString("global_id", drawRow.getString("global_id"));
            DataTable attsTable = masterDaoHelper.select(attsSql, p);
            drawRow.setObject("ims_atts", attsTable);
        }
        // The response reuses params, which now also carries tp_code and prod_code alongside
        // mo_info, wp_info and draw_list.
        params.setObject("mo_info", moInfo);
        params.setObject("wp_info", wpInfo);
        params.setObject("draw_list", dataTable);
        return params;
    }


    /**
     * 名称：获取驻场报工的工序对象
     *
     * @param dataRow
     * @return
     */
    public DataRow getMoTpwpInfo(DataRow dataRow) {
        // Returns null when the order has no operation row for wp_code. Otherwise it returns that
        // row with the work-centre and team codes from its mas extension.
        this.checkHelper.checkDataRow(dataRow, new String[]{"org_code", "mo_code", "wp_code"}, 3);
        String sql = "select bs_mo_tpwp.*,bs_mo_tpwp_mas.wc_code ,bs_mo_tpwp_mas.team_code  from bs_mo_tpwp \n" +
                "inner join bs_mo_tpwp_mas on bs_mo_tpwp.mo_tpwp_id = bs_mo_tpwp_mas.mo_tpwp_id\n" +
                "left join  bs_wc on bs_wc.org_code = bs_mo_tpwp_mas.org_code and bs_wc.wc_code =bs_mo_tpwp_mas.wc_code\n" +
                "left join  bs_team on bs_team.org_code = bs_mo_tpwp_mas.org_code and bs_team.team_code =bs_mo_tpwp_mas.team_code\n" +
                "where bs_mo_tpwp.org_code =:org_code and bs_mo_tpwp.mo_code =:mo_code and bs_mo_tpwp.wp_code =:wp_code";
        DataRow bsMoTpwpDataRow = this.masterDaoHelper.selectOne(sql, dataRow);
        if(bsMoTpwpDataRow == null){
            return null;
        }
        // A team or work-centre code whose record is missing or marked invalid is cleared to null
        // on the returned row.
        if(bsMoTpwpDataRow.existsAndNotEmpty("team_code")){
            DataRow bsTeam = this.checkHelper.checkData("bs_team", bsMoTpwpDataRow,0);
            if(bsTeam == null || bsTeam.getString("is_valid").equals("n")){
                bsMoTpwpDataRow.setString("team_code", null);
            }
        }
        if(bsMoTpwpDataRow.existsAndNotEmpty("wc_code")){
            DataRow bsWc = this.checkHelper.checkData("bs_wc", bsMoTpwpDataRow,0);
            if(bsWc == null || bsWc.getString("is_valid").equals("n")){
                bsMoTpwpDataRow.setString("wc_code", null);
            }
        }
        //增加返回工序的工步编码，添加查询微订单工序进度表最大的工步行
        String wuSql="select bmpw.* from bs_mo_prog_wp bmpw\n" +
                "left join bs_mo_sched_wp bmsw on bmpw.org_code = bmsw.org_code and bmpw.mo_code = bmsw.mo_code and bmpw.mo_tpwp_id = bmsw.mo_tpwp_id\n" +
                "where bmpw.org_code =:org_code and bmpw.mo_code =:mo_code and bmpw.mo_tpwp_id =:mo_tpwp_id\n" +
                "and bmpw.seq = (\n" +
                "\tselect max(bmpw1.seq) from bs_mo_prog_wp bmpw1\n" +
                "\twhere bmpw1.org_code =:org_code and bmpw1.mo_code =:mo_code and bmpw1.mo_tpwp_id =:mo_tpwp_id)";
        // The step comes from the progress row with the highest seq for this operation. For
        // example, with progress rows at seq 1 and 3, the step of seq 3 is used.
        DataRow wpProgDataRow = this.masterDaoHelper.selectOne(wuSql, bsMoTpwpDataRow);
        // wu_code is added only when that step exists and is valid. Otherwise the row has no
        // wu_code from this lookup.
        if(wpProgDataRow != null && wpProgDataRow.existsAndNotEmpty("wu_code")){
           DataRow bsWu = this.checkHelper.checkData("bs_wu", wpProgDataRow,0);
            if(bsWu != null && bsWu.getString("is_valid").equals("y")){
                bsMoTpwpDataRow.setString("wu_code", bsWu.getString("wu_code"));
            }
        }
        return bsMoTpwpDataRow;
    }

    /**
     * 工序并单
     * @return
     */
    public DataRow lbCombinCards(DataRow param){
        // All five keys are required. The merge is then checked and saved on the same row, and the
        // save's result is returned.
        checkHelper.checkParams(param,new String[]{"org_code","mo_code","lb_code","wp_code","rp_list"},3);
        //检查并单数据
        masReportWorkCommonService.mergeLb(param);
        //保存并单数据
        return masReportWorkCommonService.mergeLbSaveData(param);
    }

    /**
     * 返工并单
     */
    public void rpCombinCards(DataRow param){
        // Follows the same check-then-save order as lbCombinCards, but lb_code is not required and
        // nothing is returned.
        checkHelper.checkParams(param,new String[]{"org_code","mo_code","wp_code","rp_list"},3);
        //检查并单数据
        masReportWorkCommonService.mergeRp(param);
        //返工并单保存
        masReportWorkCommonService.mergeRpSaveData(param);
    }


    /**
     * 名称：批次报工--检查批次参数设置
     *
     * @param lbReportPrams
     */
    private void checkLbTpAttr(DataRow lbReportPrams) {
        DataTable mesMoLbTpAttrList = lbReportPrams.getObject("mes_mo_lb_tp_attr_list", DataTable.class);
        // An empty attribute table means there is nothing to enforce.
        if (mesMoLbTpAttrList.isEmpty()) return;
        String phaseCode = "";
        // The phase code comes from the request when present, and otherwise from mo_info.
        if (lbReportPrams.existsAndNotEmpty("phase_code")) {
            phaseCode = lbReportPrams.getString("phase_code");
        } else {
            DataRow moInfo = lbReportPrams.getObject("mo_info", DataRow.class);
            phaseCode = moInfo.getString("phase_code");
        }
        // Phase parameter masp0002 picks the mode. Mode 1 skips the check. Mode 2 rejects any
        // attribute with tp_attr_rs 0. Mode 3 rejects them only when lbwp_pass_qty is above zero.
        // Other values also skip.
        int phasePrmValue = bsPhasePrmService.getInt(lbReportPrams.getString("org_code"), phaseCode, "masp0002", true);
        if (phasePrmValue == 1) {
            return;
        }
        //2：根据工序参数进行判断：强制容差检查、强制等于检查
        else if (phasePrmValue == 2) {
            // Only the first failing attribute's code is named in the error.
            List<DataRowImpl> tpAttrRs = mesMoLbTpAttrList.stream().filter(e -> e.getInt("tp_attr_rs") == 0).collect(Collectors.toList());
            if (tpAttrRs.size() > 0) {
                String msg = messageHelper.getAsFormat("mas.msg.0619", new Object[]{tpAttrRs.get(0).getString("tp_attr_code")});
                throw new BusinessException(msg);
            }

            //3：根据报工数量和工序参数进行判断：数量为0不检查、强制容差检查 强制等于检查
        } else if (phasePrmValue == 3) {
            //通过数量>0的时候检查
            if (NumberUtils.greater(lbReportPrams.getNumeric("lbwp_pass_qty"), BigDecimal.ZERO)) {
                // For example, in mode 3 a failed attribute is accepted with pass quantity 0 but
                // rejected with pass quantity 5.
                List<DataRowImpl> tpAttrRs = mesMoLbTpAttrList.stream().filter(e -> e.getInt("tp_attr_rs") == 0).collect(Collectors.toList());
                if (tpAttrRs.size() > 0) {
                    String msg = messageHelper.getAsFormat("mas.msg.0620", new Object[]{tpAttrRs.get(0).getString("tp_attr_code")});
                    throw new BusinessException(msg);
                }
            }
        }
    }

    /**
     * 名称:批次报工获取微订单工序的工序参数设置信息
     *
     * @param dataRow
     * @return
     */
    private DataTable getMoTpwpAttr(DataRow dataRow) {
        this.checkHelper.checkDataRow(dataRow, new String[]{"mo_tpwp_id"}, 3);
        String sql = "select bs_mo_tpwp_attr.*,bs_wp.wp_name \n" +
                "from bs_mo_tpwp_attr\n" +
                "left join bs_mo_tpwp on bs_mo_tpwp_attr.mo_tpwp_id= bs_mo_tpwp.mo_tpwp_id \n" +
                "left join bs_wp on bs_wp.wp_code = bs_mo_tpwp.wp_code and bs_wp.org_code =bs_mo_tpwp.org_code \n" +
                "where bs_mo_tpwp_attr.mo_tpwp_id =:mo_tpwp_id and (bs_mo_tpwp_attr.attr_src=0 or bs_mo_tpwp_attr.attr_src is null)\n";
        // Loads the operation's attributes whose attr_src is 0 or null, together with the
        // operation name.
        DataTable dataTable = this.masterDaoHelper.select(sql, dataRow);
        for (DataRowImpl row : dataTable.getRows()) {
            // The default value is used as the attribute value. Each row then gets a result: 1 for
            // accepted, 0 for out of range, or 99 for no value.
            row.setString("tp_attr_value", row.getString("defaut_value"));
            //批次参数值为数据
            if (row.getInt("tp_attr_type") == 1) {
                //参数值为空时判定为未检查
                if (row.notExistsOrIsEmpty("tp_attr_value")) {
                    row.setInt("tp_attr_rs", 99);
                    continue;
                }
                // Numeric attributes are compared with their tp_attr_std through
                // valueWithInStdRange. iscomppass 'y' gives 1, and anything else gives 0.
                DataRowImpl comParam = new DataRowImpl();
                comParam.setString("astdvalue", row.getString("tp_attr_std"));//参数标准值
                // The value is parsed as a BigDecimal, so a non-numeric default value throws here.
                comParam.setNumeric("acompvalue", new BigDecimal(row.getString("tp_attr_value")));//参数值
                DataRow result = this.bsService.valueWithInStdRange(comParam);
                if ("y".equals(result.getString("iscomppass"))) {
                    row.setInt("tp_attr_rs", 1);
                } else {
                    row.setInt("tp_attr_rs", 0);
                }
            } else {
                //下拉选项判断,批次参数值为选项
                if ((row.getInt("tp_attr_type") == 2)&&("y".equals(row.getString("tp_attr_required")))){
                    if( row.notExistsOrIsEmpty("tp_attr_value")){
                        row.setInt("tp_attr_rs", 99);
                    }else{
                        row.setInt("tp_attr_rs", 1);
                    }
                }else{
                    row.setInt("tp_attr_rs", 1);
                }
            }
        }
        return dataTable;
    }


    /**
     * 名称:批次报工获取微订单工序的工序参数设置信息
     *
     * @param dataRow
     * @return
     */
    public DataTable getMoTpwpAttrInfo(DataRow dataRow) {
        DataTable dataTable = new DataTable();
        // All three keys are required before the operation is looked up.
        this.checkHelper.checkDataRow(dataRow, new String[]{"org_code", "mo_code", "wp_code"}, 3);
        DataRow moTpwpInfo = getMoTpwpInfo(dataRow);
        // Returns an empty table when no operation row matches. Otherwise it returns that
        // operation's evaluated attributes.
        if (moTpwpInfo == null) return dataTable;
        dataTable = getMoTpwpAttr(moTpwpInfo);
        return dataTable;
    }


    /**
     * 名称：批次报工 获取该微订单工序并单信息
     *
     * @return
     */
    public DataTable getRpHdInfo(DataRow dataRow) {
        this.checkHelper.checkDataRow(dataRow, new String[]{"mo_code", "wp_code"}, 3);
        // Only org_code, mo_code and wp_code are forwarded to the merge lookup, whose table is
        // returned as is.
        DataRow rpGet = new DataRowImpl();
        rpGet.setString("org_code", dataRow.getString("org_code"));
        rpGet.setString("mo_code", dataRow.getString("mo_code"));
        rpGet.setString("wp_code", dataRow.getString("wp_code"));
        return this.masReportWorkPublicFunService.getRpMergeInfo(rpGet);
    }

    /**
     * 获取微订单工序当前在制工单的设备明细和人员明细
     *
     * @param lbReportPrams
     * @return
     */
    public DataTable getMoPostDdInfo(DataRow lbReportPrams) {
        this.checkHelper.checkDataRow(lbReportPrams, new String[]{"mo_code", "wp_code"}, 3);
        // Lists postings for the order operation with pstld_stat 1, together with employee, post,
        // group, operation and step names.
        String sql = "select a.*,i.em_name as pstld_name,b.ps_name,\n" +
                "c.gop_name,c.gop_level,e.wp_name,f.wu_name \n" +
                "from mes_mo_post_ld a\n" +
                "left join bs_emp i on i.org_code = a.org_code and i.em_code = a.pstld_user \n" +
                "left join bs_post b on b.org_code = a.org_code  and a.ps_code = b.ps_code \n" +
                "left join bs_gop c on c.org_code = a.org_code and a.gop_code = c.gop_code\n" +
                "left join bs_wp e on a.org_code =e.org_code and a.wp_code =e.wp_code \n" +
                "left join bs_wu f on a.org_code =f.org_code and a.wu_code =f.wu_code \n" +
                "where a.org_code =:org_code\n" +
                "and a.mo_code =:mo_code\n" +
                "and a.wp_code =:wp_code\n" +
                "and a.pstld_stat = 1\n";
        DataRow params = new DataRowImpl();
        params.setString("org_code", lbReportPrams.getString("org_code"));
        params.setString("mo_code", lbReportPrams.getString("mo_code"));
        params.setString("wp_code", lbReportPrams.getString("wp_code"));
        // When wu_code is given, the list is narrowed to that step. Otherwise postings from all
        // steps of the operation are returned.
        if (lbReportPrams.existsAndNotEmpty("wu_code")) {
            sql += "and a.wu_code =:wu_code \n";
            params.setString("wu_code", lbReportPrams.getString("wu_code"));
        }
        DataTable dataTable = this.masterDaoHelper.select(sql, params);
        return dataTable;
    }

    /**
     * 名称：批次报工->获取线边仓信息
     */
    public DataTable getMoMtrlLdInfo(DataRow lbReportPrams) {
        // Only loads with ld_stat 1 and a remaining quantity above zero are listed, ordered by
        // ld_inc.
        String sql = "select ld.* ,m.mtrl_name ,m.mtrl_desc,wp.wp_name ,wu.wu_name ,dev.dev_name  \n" +
                "from mes_mo_mtrl_ld ld \n" +
                "inner join bs_mtrl m on m.mtrl_code =ld.mtrl_code and ld.org_code =m.org_code \n" +
                "left join bs_wp wp on ld.org_code =wp.org_code and ld.wp_code =wp.wp_code \n" +
                "left join bs_wu wu on ld.org_code =wu.org_code and ld.wu_code =wu.wu_code \n" +
                "left join bs_dev dev on ld.org_code =dev.org_code and ld.dev_code =dev.dev_code \n" +
                "where ld.org_code =:org_code and ld.mo_code =:mo_code \n" +
                "and ld.wp_code =:wp_code \n" +
                "and ld.ld_stat =1\n" +
                "and ld.remain_qty >0\n" +
                "order  by ld.ld_inc\n";
        DataRow params = new DataRowImpl();
        params.setString("org_code", lbReportPrams.getString("org_code"));
        params.setString("mo_code", lbReportPrams.getString("mo_code"));
        params.setString("wp_code", lbReportPrams.getString("wp_code"));
        DataTable dataTable = this.masterDaoHelper.select(sql, params);
        return dataTable;
    }

    /**
     * 名称：批次报工->获取送检批次详细
     * 要求要能过送检的批次，之后进行报工，需要将明细返回给前端
     *
     * @param lbReportPrams
     * @return
     */
    public DataTable getSendCheckLbDetail(DataRow lbReportPrams) {
        // Returns the sub records with check_stat 4 for the order operation. lbSendCheck calls
        // this after saving to report the current list.
        String sql = "select s.lbwp_sub_id ,s.lbwp_id ,s.lb_code ,s.lbwp_pass_qty ,s.mo_code ,s.wp_code ,wp.wp_name,s.created_date \n" +
                "from mes_mo_lbwp_sub s\n" +
                "left join bs_wp wp on s.org_code =wp.org_code and s.wp_code =wp.wp_code \n" +
                "where s.check_stat =4 and s.org_code =:org_code \n" +
                "and s.mo_code =:mo_code and s.wp_code=:wp_code\n";
        DataRow params = new DataRowImpl();
        params.setString("org_code", lbReportPrams.getString("org_code"));
        params.setString("mo_code", lbReportPrams.getString("mo_code"));
        params.setString("wp_code", lbReportPrams.getString("wp_code"));

        DataTable dataTable = this.masterDaoHelper.select(sql, params);
        return dataTable;
    }

    /**
     * 名称：批次报工->送检
     */
    @MasterTransactional
    public DataRow lbSendCheck(DataRow params) {
        // All four a-prefixed keys are required. The check must pass before the save, and both run
        // under @MasterTransactional.
        checkHelper.checkParams(params, new String[]{"aorg_code", "amo_code", "awp_code", "amo_lb_list"}, 3);
        DataRow res = new DataRowImpl();
        //检查批次送检数据是否正确
        masReportWorkPublicFunService.checkLbSendCheck(params);
        //保存批次送检数据
        masReportWorkPublicFunService.saveLbSendCheck(params);
        //查询送检批次数据
        DataRow p = new DataRowImpl();
        // The a-prefixed keys are mapped to plain names for the detail query.
        p.setString("org_code", params.getString("aorg_code"));
        p.setString("mo_code", params.getString("amo_code"));
        p.setString("wp_code", params.getString("awp_code"));
        DataTable sendCheckLbList = this.getSendCheckLbDetail(p);

        // The response holds only the refreshed send-check list, not the saved input.
        res.setObject("send_check_lb_list", sendCheckLbList);
        return res;
    }

    private void getLastLbWpLog(DataRow params) {
        // Without lb_info nothing is stored, so last_current_lb_log is then absent from params.
        if (params.notExistsOrIsEmpty("lb_info")) return;
        DataRow lbInfo = params.getObject("lb_info", DataRow.class);
        DataRow t = new DataRowImpl();
        t.setObject("org_code", lbInfo.getObject("org_code"));
        t.setObject("lbwp_id", lbInfo.getObject("lbwp_id"));
        // Selects the sub records of the lot's current start record that have lb_work_type 1, with
        // their start_job_qty.
        String sql = "  select lb_work_type,a.start_job_qty from mes_mo_lbwp_sub a \n" +
                "  where a.org_code =:org_code and a.lbwp_id  =:lbwp_id  \n" +
                "  and a.lb_work_type = 1 ";
        DataTable dts = this.masterDaoHelper.select(sql, t);
        // The whole table is stored, even when empty, as last_current_lb_log on the same parameter
        // row.
        params.setObject("last_current_lb_log", dts);
    }
}
