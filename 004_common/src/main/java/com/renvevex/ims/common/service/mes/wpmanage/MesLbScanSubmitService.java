package com.renvevex.ims.common.service.mes.wpmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.iot.IotCommonService;
import com.renvevex.ims.common.service.mes.prodmanage.MesInvestNoMtrlLocService;
import com.renvevex.ims.common.service.mes.prodmanage.MesInvestService;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.CustomInterfaceException;
import com.renvevex.ims.fa.core.iot.message.BaseMessage;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.AttHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import com.renvevex.ims.fa.core.util.CoreUtils;
import java.util.stream.Collectors;
import java.util.Comparator;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.bs.util.BsLogDto;
import java.util.Iterator;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import org.apache.commons.lang3.StringUtils;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.HashSet;
import java.util.Optional;
import org.apache.commons.compress.utils.Lists;
import java.util.Objects;

@Service
public class MesLbScanSubmitService extends BaseService {
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());
    @Autowired
    private BsRcService bsRcService;
    /**
     * 基础服务
     */
    @Autowired
    private BsService bsService;
    @Autowired
    private MesLbScanCheckService mesLbScanCheckService;
    @Autowired
    private MesLbScanRpSubmitService mesLbScanRpSubmitService;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private MesServiceIntercept mesServiceIntercept;
    @Autowired
    private WmsMsdManageService wmsMsdManageService;
    @Autowired
    private MesWpInvestService mesWpInvestService;
    @Autowired
    private MesInvestService mesInvestService;
    @Autowired
    private MesInvestNoMtrlLocService mesInvestNoMtrlLocService;
    @Autowired
    private AttHelper attHelper;
    @Autowired
    private IotCommonService iotCommonService;

    // 将上下文中的DataTable转为行列表，DataRow转为普通行
    private void wpclInvokeMesMethodBefore(DataRow mesWpContext) {
        if(mesWpContext.existsAndNotEmpty("mo_tpwps")) {
            DataTable dataTable = mesWpContext.getObject("mo_tpwps", DataTable.class);
            mesWpContext.setObject("mo_tpwps", dataTable.getRows());
        }
        if(mesWpContext.existsAndNotEmpty("mo_tpstrus")) {
            DataTable dataTable = mesWpContext.getObject("mo_tpstrus", DataTable.class);
            for (DataRow dataRow : dataTable.getRows()) {
                DataRow tpwpRow = DataRowImpl.create();
                tpwpRow.addAll(dataRow.getObject("bs_mo_tpwp", DataRow.class));
                dataRow.setObject("bs_mo_tpwp", tpwpRow);
                DataRow prevTpwpRow = DataRowImpl.create();
                prevTpwpRow.addAll(dataRow.getObject("prev_bs_mo_tpwp", DataRow.class));
                dataRow.setObject("prev_bs_mo_tpwp", prevTpwpRow);
            }
            mesWpContext.setObject("mo_tpstrus", dataTable.getRows());
        }
        if(mesWpContext.existsAndNotEmpty("mo_info")) {
            DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
            DataRow dataRow = DataRowImpl.create();
            dataRow.addAll(moInfo);
            mesWpContext.setObject("mo_info", dataRow);
        }
        if(mesWpContext.existsAndNotEmpty("mes_mo_lbtimes")) {
            DataTable dataTable = mesWpContext.getObject("mes_mo_lbtimes", DataTable.class);
            mesWpContext.setObject("mes_mo_lbtimes", dataTable.getRows());
        }

        if (mesWpContext.existsAndNotEmpty("cur_lbs")) {
            DataTable curLbsTable = mesWpContext.getObject("cur_lbs", DataTable.class);
            for (DataRow curRow : curLbsTable.getRows()) {
                if (curRow.existsAndNotEmpty("grp_other_lbs")) {
                    DataTable dataTable = curRow.getObject("grp_other_lbs", DataTable.class);
                    curRow.setObject("grp_other_lbs", dataTable.getRows());
                }
            }

        }

    }

    /**
     * Restores wp_info, mo_info and lb_info as Params, and mo_tpwps and mo_tpstrus as DataTables.
     * submit removes mo_tpwps, mo_tpstrus and mes_mo_lbtimes before returning, so those branches
     * only apply when it returned early. mes_mo_lbtimes and grp_other_lbs are not converted back.
     */
    private void wpclInvokeMesMethodAfter(DataRow mesWpContext) {
        if(mesWpContext.existsAndNotEmpty("mo_info")) {
            mesWpContext.setObject("mo_info", new Params(mesWpContext.getObject("mo_info", DataRow.class)));
        }
        if(mesWpContext.existsAndNotEmpty("wp_info")) {
            mesWpContext.setObject("wp_info", new Params(mesWpContext.getObject("wp_info", DataRow.class)));
        }
        if(mesWpContext.existsAndNotEmpty("lb_info")) {
            mesWpContext.setObject("lb_info", new Params(mesWpContext.getObject("lb_info", DataRow.class)));
        }
        if(mesWpContext.existsAndNotEmpty("mo_tpwps")) {
            List<DataRowImpl> moTpwps = mesWpContext.getObject("mo_tpwps", List.class);
            DataTable dataTable = new DataTable();
            dataTable.addRows(moTpwps);
            mesWpContext.setObject("mo_tpwps", dataTable);
        }
        if(mesWpContext.existsAndNotEmpty("mo_tpstrus")) {

            List<DataRowImpl> moTpstrus = mesWpContext.getObject("mo_tpstrus", List.class);
            for (DataRowImpl bsMoTpstru : moTpstrus) {
                bsMoTpstru.setObject("bs_mo_tpwp", new Params(bsMoTpstru.getObject("bs_mo_tpwp", DataRow.class)));
                bsMoTpstru.setObject("prev_bs_mo_tpwp", new Params(bsMoTpstru.getObject("prev_bs_mo_tpwp", DataRow.class)));
            }

            DataTable dataTable = new DataTable();
            dataTable.addRows(moTpstrus);
            mesWpContext.setObject("mo_tpstrus", dataTable);
        }
    }

    public void submitForWpcl(DataRow mesWpContext) {
        // submit reads wp_info.acc_lbs as a List. The DataTable is therefore flattened to its rows
        // before submit runs, and wp_info is replaced by a DataRowImpl copy.
        if(mesWpContext.existsAndNotEmpty("wp_info")) {
            DataRow moInfo = mesWpContext.getObject("wp_info", DataRow.class);
            DataRow dataRow = DataRowImpl.create();
            // 将acc_lbs转为行列表
            if(moInfo.existsAndNotEmpty("acc_lbs")) {
                DataTable dataTable = moInfo.getObject("acc_lbs", DataTable.class);
                moInfo.setObject("acc_lbs", dataTable.getRows());
            }
            dataRow.addAll(moInfo);
            mesWpContext.setObject("wp_info", dataRow);
        }
        wpclInvokeMesMethodBefore(mesWpContext);
        submit(mesWpContext);
        // The SMT quantity message is sent only after submit has returned. A
        // CustomInterfaceException is rethrown to the caller. Any other failure is only logged, so
        // the submitted work report still stands and the context is still converted back below.
        try {
            lbwpForSmtSubQtyType(mesWpContext);
        } catch (Exception e) {
            if (e instanceof CustomInterfaceException) {
                throw new CustomInterfaceException(e.getMessage(), e.getCause());
            }
            logger.error(e.getMessage());
            e.printStackTrace();
        }
        wpclInvokeMesMethodAfter(mesWpContext);
    }

    /**
     * 报工提交
     */
    @MasterTransactional
    public DataRow submit(final DataRow mesWpContext) {
        // The elapsed time in milliseconds is logged at the end of a full submission. The early
        // returns above skip this log.
        long start = System.currentTimeMillis();
        // The before hook runs ahead of the parameter check, so it can still fill in org_code,
        // mo_code or wp_code.
        checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.submitBefore(mesWpContext));
        // 检查必要的参数
        checkHelper.checkParams(mesWpContext, new String[]{"org_code", "mo_code", "wp_code"}, 3L);
        // 检查提交数据
        if(mesWpContext.notExistsOrIsEmpty("wp_info")) {
            // The check runs only when wp_info is absent. The wpcl path arrives with wp_info
            // prepared, so it skips this check.
            mesLbScanCheckService.check(mesWpContext);
        }
        // A production confirmation or a sample request returns right after the checks, and
        // nothing is written.
        if(mesWpContext.existsAndNotEmpty("production_confirm") && "y".equals(mesWpContext.getString("production_confirm"))) {
            return mesWpContext;
        }
        if(mesWpContext.existsAndNotEmpty("mes_sample")) {
            return mesWpContext;
        }
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);

        // 站别有acc_lbs而提交时未传入时报错
        if(wpInfo.existsAndNotEmpty("acc_lbs")) {
            List<DataRow> accLbs = wpInfo.getObject("acc_lbs", List.class);
            // Once a station defines acc_lbs, a passing result (wp_rs 1) must supply acc_lbs.
            if(accLbs.size() > 0 && mesWpContext.getInt("wp_rs") == 1 && mesWpContext.notExistsOrIsEmpty("acc_lbs")){
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0872"));
            }
        }

        // 返工处理,由返工提交服务完成,不走后面的流程
        if(mesWpContext.existsAndNotEmpty("is_rework") && "y".equals(mesWpContext.getString("is_rework"))) {
            // The rework service takes over the whole submission, and its result is returned
            // unchanged.
            return mesLbScanRpSubmitService.submit(mesWpContext);
        }
        // 重测处理
        if("y".equals(mesWpContext.getString("is_retest_wp"))) {
            DataRow lbInfo = mesWpContext.getObject("lb_info", DataRow.class);
            // A retest whose final result is 0 reloads every label of the group, or only the label
            // when not reporting by group. Each reloaded label has cur_rs and final_rs reset to 0
            // and becomes cur_lbs. is_retest_wp is then set to "n", so the remaining steps and
            // lbwpForSmtSubQtyType treat it as a normal report. Any other final_rs keeps "y", and
            // the SMT message is skipped.
            if(lbInfo.getInt("final_rs") == 0) {
                checkLbRevoke(mesWpContext, wpInfo);
                String sql = "select org_code, mo_code, lb_code, lb_qty, init_lb_qty, lbtype_code, lb_grp, tmp_lb_grp, mo_tpwp_id, dev_code, wu_code, lbwp_pbdate, lbwp_pedate, wp_rs, ng_judge_type, next_mo_tpwp_id, next_wp_code, is_tf_lb, new_lbtype_code, new_lb_code, src_lb_code, src_mo_code, src_lb_type, is_split_lb, wp_rp_qty, wp_mj_qty, wp_sp_qty, wp_rw_qty, wp_pt_qty, cur_wvalue, et_side, track_num, lbwp_id, bat_lbwp_id, rma_code, is_wp_cmp, is_chg_lb, chg_mo_code, chglb_user, is_print, print_user, print_times, is_sdcl, sd_cl_user, is_cpx_pack, pallet_code, rework_tp_code, org_lb_code\n" +
                        " from mes_mo_lb\n" +
                        " where org_code =:org_code and mo_code =:mo_code";
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", mesWpContext.getString("org_code"));
                dataRow.setString("mo_code", mesWpContext.getString("mo_code"));

                // 按分组报工
                if("y".equals(mesWpContext.getString("is_lbwp_by_grp"))) {
                    dataRow.setString("lb_grp", lbInfo.getString("lb_grp"));
                    sql += " and lb_grp =:lb_grp";
                } else {
                    dataRow.setString("lb_code", lbInfo.getString("lb_code"));
                    sql += " and lb_code =:lb_code";
                }
                DataTable dataTable = masterDaoHelper.select(sql, dataRow);
                // When reporting by group finds no rows, the query is retried by lb_code alone.
                // This fallback query also returns lb_grp_user and lb_grp_date.
                if(dataTable.isEmpty()) {
                    if("y".equals(mesWpContext.getString("is_lbwp_by_grp"))) {
                        // 按分组查不到时按条码查询
                        sql = "select org_code, mo_code, lb_code, lb_qty, init_lb_qty, lbtype_code, lb_grp, tmp_lb_grp, mo_tpwp_id, dev_code, wu_code, lbwp_pbdate, lbwp_pedate, wp_rs, ng_judge_type, next_mo_tpwp_id, next_wp_code, is_tf_lb, new_lbtype_code, new_lb_code, src_lb_code, src_mo_code, src_lb_type, is_split_lb, wp_rp_qty, wp_mj_qty, wp_sp_qty, wp_rw_qty, wp_pt_qty, cur_wvalue, et_side, track_num, lb_grp_user, lb_grp_date, lbwp_id, bat_lbwp_id, rma_code, is_wp_cmp, is_chg_lb, chg_mo_code, chglb_user, is_print, print_user, print_times, is_sdcl, sd_cl_user, is_cpx_pack, pallet_code, rework_tp_code, org_lb_code\n" +
                                " from mes_mo_lb\n" +
                                " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";
                        dataRow.setString("lb_code", lbInfo.getString("lb_code"));
                        dataTable = masterDaoHelper.select(sql, dataRow);
                    }
                }
                for (DataRow mesMoLb : dataTable.getRows()) {
                    mesMoLb.setInt("cur_rs", 0);
                    mesMoLb.setInt("final_rs", 0);
                    // 保留原报工开始时间
                    if(wpInfo.getInt("lbwp_dpart_type") == 1 && lbInfo.existsAndNotEmpty("old_lbwp_pbdate")) {
                        mesMoLb.setDate("old_lbwp_pbdate", lbInfo.getDate("old_lbwp_pbdate"));
                    }
                }
                mesWpContext.setObject("cur_lbs", dataTable);
                mesWpContext.setString("is_retest_wp", "n");
            }
            // In both retest cases, relation_wps holds only the current station.
            List<DataRow> relationWpList = new ArrayList();
            relationWpList.add(wpInfo);
            mesWpContext.setObject("relation_wps", relationWpList);
        }

        // 检测工单时间控制问题
        mesLbScanCheckService.wpTimeControll(mesWpContext, true);
        // These updates run in this order after the time control check. The material check sits
        // between the list update and the related-table update.
        updateList(mesWpContext);
        // 发料检查
        checkMoMtrl(mesWpContext);
        updatedRelationTableData(mesWpContext);
        addLbTrack(mesWpContext);
        // 新增NG处理
        if(wpInfo.getString("is_ngdeal_wp").equals("y")) {
            addlbwpRp(mesWpContext);
            if (mesWpContext.existsAndNotEmpty("next_wp_info")) {
                // 检查下一站是否需要回退
                DataRow nextWpInfo = mesWpContext.getObject("next_wp_info", DataRow.class);
                if (nextWpInfo.getString("is_ngdeal_wp").equals("n")) {
                    checkLbRevoke(mesWpContext, nextWpInfo);
                }
            }
        }

        // 自动返修
        if(wpInfo.getString("is_auto_rp").equals("y")) {
            autoRp(mesWpContext);
        }
        monitorNg(mesWpContext);
        checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.submitAfter(mesWpContext));

        // 返回给外部前，清空一些不必要的数据
        mesWpContext.remove("mo_tpwps", "mo_tpstrus", "mes_mo_lbtimes", "lbs_grp", "lbs_by_grp", "next_lb_track_wp_info", "lb_track_wp_info", "spare_lbtrack_lb_info", "next_spare_lbtrack_lb_info", "prev_lb_track_wp_info", "prev_spare_lbtrack_lb_info", "final_lb_list");

        if(mesWpContext.existsAndNotEmpty("cur_lbs")) {
            DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
            for (DataRow curLb : curLbDataTable.getRows()) {
                curLb.remove("old_value", "mes_mo_lbwp", "lbwp_info");
                if(curLb.existsAndNotEmpty("grp_other_lbs")) {
                    List<DataRow> lbsGrpList = curLb.getObject("grp_other_lbs", List.class);
                    for (DataRow curLbGrp : lbsGrpList) {
                        curLbGrp.remove("old_value", "mes_mo_lbwp", "lbwp_info");
                    }
                }
            }
        }
        if(mesWpContext.existsAndNotEmpty("new_lbs")) {
            DataTable newLbDataTable = mesWpContext.getObject("new_lbs", DataTable.class);
            for (DataRow newLb : newLbDataTable.getRows()) {
                newLb.remove("old_value", "mes_mo_lbwp", "lbwp_info");
            }
        }

        long end = System.currentTimeMillis();
        logger.info("---------------submit-------------" + (end - start));
        return mesWpContext;
    }

    /**
     * 发送smt吸取数量
     */
    public void lbwpForSmtSubQtyType(DataRow smtSub) {
        // mo_info, wp_info and is_retest_wp must be present before anything is sent.
        checkHelper.checkParams(smtSub, new String[]{"mo_info", "wp_info",  "is_retest_wp"}, 3L);
        DataRow moInfo = smtSub.getObject("mo_info", DataRow.class);
        // 根据工单的phase_type判断是否为SMT
        if(2 != moInfo.getInt("phase_type")){
            return;
        }
        if("y".equals(smtSub.getString("is_retest_wp"))) {
            return;
        }
        if(smtSub.existsAndNotEmpty("production_confirm") && "y".equals(smtSub.getString("production_confirm"))) {
            return;
        }
        DataRow wpInfo = smtSub.getObject("wp_info", DataRow.class);
        // Only smt_subqty_type 2 sends. It also needs a smt_subqty_wp_seq that matches this
        // station's seq.
        if(wpInfo.getInt("smt_subqty_type")!=2){
            return;
        }
        if(smtSub.notExistsOrIsEmpty("smt_subqty_wp_seq")) {
            return;
        }
        if(smtSub.getLong("smt_subqty_wp_seq") != wpInfo.getLong("seq")) {
            return;
        }
        BigDecimal curWpTqty = BigDecimal.ZERO;
        if(wpInfo.existsAndNotEmpty("cur_smt_subqty")) {
            curWpTqty = wpInfo.getNumeric("cur_smt_subqty");
        }
        // A zero, negative or missing cur_smt_subqty sends nothing. So does a board count that
        // rounds down to zero below.
        if(NumberUtils.lessEqual(curWpTqty, BigDecimal.ZERO)) {
            return;
        }
        BigDecimal oldWpTqty = wpInfo.getNumeric("old_wp_tqty");
        BigDecimal devQty = curWpTqty;
        // For lbstat_type 2 the quantity is turned from pieces into boards. Whole boards are
        // floor(cur/joined_board). The leftover pieces count as one more board only when they
        // complete a board together with old_wp_tqty. Example with joined_board 4 and cur 10: qty1
        // is 2 and mod is 2. With old 2, (2+2) divides by 4, so devQty is 3. With old 1, 3 leaves
        // a remainder, so devQty stays 2. joined_board is a divisor here, so it must be above
        // zero.
        if(moInfo.getInt("lbstat_type") == 2){
            BigDecimal joinedBoard = moInfo.getNumeric("joined_board");
            BigDecimal qty1 = NumberUtils.divide(devQty, joinedBoard, 0, RoundingMode.DOWN);
            BigDecimal mod = devQty.remainder(joinedBoard);
            BigDecimal[] result = NumberUtils.add(oldWpTqty, mod).divideAndRemainder(joinedBoard);
            if(NumberUtils.greater(mod, BigDecimal.ZERO) && result[1].compareTo(BigDecimal.ZERO) == 0) {
                devQty = NumberUtils.add(qty1, BigDecimal.ONE);
            } else {
                devQty = qty1;
            }
        }
        if(NumberUtils.lessEqual(devQty, BigDecimal.ZERO)) {
            return;
        }
        //查询对应SMT设备
        String sql = "select distinct(b.iot_dev_code) iot_dev_code from bs_mo_mtrlloc a\n" +
                " inner join bs_dev b on a.org_code = b.org_code and a.dev_code = b.dev_code\n" +
                " where a.org_code =:org_code and a.mo_code =:mo_code and a.is_main = 'y' and a.pos_type in (1, 3) and b.iot_dev_code is not null";
        DataTable dataTable = masterDaoHelper.select(sql, moInfo);
        if(dataTable.isNotEmpty()) {
            for (DataRow iotDev : dataTable.getRows()) {
                BaseMessage baseMessage = new BaseMessage();
                baseMessage.setOrgCode(moInfo.getString("org_code"));
                baseMessage.setIotDevCode(iotDev.getString("iot_dev_code"));
                baseMessage.setDeviceType("SMT");
                // Every counter except pcbQty is zero, and the OEE times are zero. The message
                // carries only the quantity, tagged with iot_data_src "wpresuck".
                Map<String, Object> body = new HashMap<>();
                body.put("backOffModel", 1);
                body.put("subType", "std");
                body.put("recipeName", wpInfo.getString("mo_tpwp_id"));
                body.put("productId", moInfo.getString("prod_code"));
                body.put("iot_data_src", "wpresuck");
                Map<String, Object> map = new HashMap<>();
                map.put("panelQty", BigDecimal.ZERO);
                if(moInfo.getInt("lbstat_type") == 1) {
                    map.put("pcbQty", devQty);
                } else {
                    // devQty is in boards for lbstat_type 2, so it is scaled back to pieces. For
                    // example 3 boards × 4 gives pcbQty 12. For lbstat_type 1, devQty is already
                    // the raw cur_smt_subqty.
                    map.put("pcbQty", devQty.multiply(moInfo.getNumeric("joined_board")));
                }
                map.put("firstTrackPanelQty", BigDecimal.ZERO);
                map.put("firstTrackPcbQty", BigDecimal.ZERO);
                map.put("secondTrackPanelQty", BigDecimal.ZERO);
                map.put("secondTrackPcbQty", BigDecimal.ZERO);
                map.put("totalpanelQty", BigDecimal.ZERO);
                map.put("totalpcbQty", BigDecimal.ZERO);
                map.put("totalfirstTrackPanelQty", BigDecimal.ZERO);
                map.put("totalfirstTrackPcbQty", BigDecimal.ZERO);
                map.put("totalsecondTrackPanelQty", BigDecimal.ZERO);
                map.put("totalsecondTrackPcbQty", BigDecimal.ZERO);
                body.put("prodQty", map);
                body.put("stageId", BigDecimal.ONE.toString());
                Map<String, Object> oee = new HashMap<>();
                oee.put("runTime", 0);
                oee.put("stopTime", 0);
                oee.put("waitTime", 0);
                oee.put("otherTime", 0);
                oee.put("totalRunTime", 0);
                oee.put("totalStopTime", 0);
                oee.put("totalWaitTime", 0);
                oee.put("totalOtherTime", 0);
                oee.put("extendData", null);
                body.put("oee", oee);
                body.put("feeders", new ArrayList<>());
                body.put("nozzles", new ArrayList<>());
                body.put("pcbInfo", null);
                baseMessage.setBody(body);
                // The interceptor receives the message before upload and can alter it in place.
                checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.getLbwpSmtSubQtyMessageForApi(baseMessage));
                DataRow msg = DataRowImpl.create();
                msg.setObject("message_object", baseMessage);
                msg.setObject("iot_data_src", "wpresuck");
                iotCommonService.uploadMessage(msg);
            }
        }
    }

    /**
     * 工单产出并检查
     *
     * @param mesWpContext
     */
    public void moWpProduction(DataRow mesWpContext) {
        // mo_info is mandatory; its org_code and phase_code select the phase parameter mesp0075.
        checkHelper.checkParams(mesWpContext, new String[]{"mo_info"}, 3L);
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        Integer mesP0075 = bsPhasePrmService.getInt(moInfo.getString("org_code"), moInfo.getString("phase_code"),
                "mesp0075", false);
        // mesp0075 picks the mode: 0 or 1 checks only, 2 reports and consumes material; any other
        // value does nothing.
        if (mesP0075 == 0 || mesP0075 == 1) {
            // 参数为 0 或 1 时只做产出检查
            mesLbScanCheckService.moWpProductionCheck(mesWpContext);
        } else if (mesP0075 == 2) {
            // cal_res_type 1 consumes per order by BOM, 2 per work center at this process; other
            // values do nothing.
            if (1 == moInfo.getInt("cal_res_type")) {
                DataRow params = DataRowImpl.create();
                params.setString("org_code", moInfo.getString("org_code"));
                params.setString("mo_code", moInfo.getString("mo_code"));
                params.setString("pl_code", moInfo.getString("pl_code"));
                params.setDate("pbdate", moInfo.getDate("init_pbdate"));
                params.setString("phase_code", moInfo.getString("phase_code"));
                // Only include_pos 0 or 1 acts. In both branches the check runs before the save,
                // so nothing is saved when the check throws.
                if (moInfo.getInt("include_pos") == 0) {
                    // 产线按BOM消耗组件且不检查齐套
                    mesInvestNoMtrlLocService.checkInvestMo(params);
                    mesInvestNoMtrlLocService.saveInvest(params);
                    mesInvestService.invokeMoChangeOlPl(params);
                } else if (moInfo.getInt("include_pos") == 1) {
                    // 产线按BOM消耗组件且检查齐套
                    mesInvestService.checkInvest(params);
                    mesInvestService.saveInvest(params);
                    mesInvestService.invokeMoChangeOlPl(params);
                }
            } else if (2 == moInfo.getInt("cal_res_type")) {
                checkHelper.checkParams(mesWpContext, new String[]{"wp_info"}, 3L);
                DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
                // Without a bs_mo_prog_wp row for the process, nothing is checked, reported or
                // consumed.
                if (wpInfo.existsAndNotEmpty("bs_mo_prog_wp")) {
                    DataRow bsMoProgWpDataRow = wpInfo.getObject("bs_mo_prog_wp", DataRow.class);
                    // 工作中心
                    DataRow params = DataRowImpl.create();
                    // The work-center services take keys with an a prefix.
                    params.setString("aorg_code", moInfo.getString("org_code"));
                    params.setString("amo_code", moInfo.getString("mo_code"));
                    params.setString("amo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
                    params.setString("awp_code", wpInfo.getString("wp_code"));
                    params.setString("awu_code", bsMoProgWpDataRow.getString("wu_code"));
                    params.setString("awu_code", bsMoProgWpDataRow.getString("wu_code"));
                    params.setString("tips_msg", "y");
                    // 发料检查
                    mesWpInvestService.mesCheckBtWpInvest(params);
                    // 报工并领料
                    mesWpInvestService.mesWpProductionCheck(params);
                    // The production check runs before production, so a check that throws leaves
                    // no report.
                    mesWpInvestService.mesWpProduction(params);
                }
            }
        }
    }

    @MasterTransactional
    public void saveQueue(final DataRow mesWpContextQueue, int lbwpQueueStat, String lbwpQueueMsg) {
        DataTable curLbs = mesWpContextQueue.getObject("cur_lbs", DataTable.class);
        // cur_lbs must hold at least one row even when new_lbs is present, since its first row is
        // read before new_lbs is checked.
        String lbCode = curLbs.get(0).getString("lb_code");
        // The first new batch, when there is one, takes precedence over the current batch as the
        // entry's lb_code.
        if (mesWpContextQueue.existsAndNotEmpty("new_lbs")) {
            DataTable newLbs = mesWpContextQueue.getObject("new_lbs", DataTable.class);
            lbCode = newLbs.get(0).getString("lb_code");
        }
        // One id joins the JSON snapshot row in mes_lbwp_queue_data to its header row in
        // mes_lbwp_queue.
        String lbwpQueueId = uuidHelper.next();
        DataRow mesLbwpQueueData = DataRowImpl.create();
        mesLbwpQueueData.setString("lbwp_queue_id", lbwpQueueId);
        mesLbwpQueueData.setString("lbwp_queue_data", CoreUtils.objectToJson(mesWpContextQueue));

        DataRow mesLbwpQueue = DataRowImpl.create();
        mesLbwpQueue.setString("lbwp_queue_id", lbwpQueueId);
        mesLbwpQueue.setString("org_code", mesWpContextQueue.getString("org_code"));
        mesLbwpQueue.setString("mo_code", mesWpContextQueue.getString("mo_code"));
        mesLbwpQueue.setString("lb_code", lbCode);
        mesLbwpQueue.setString("wp_code", mesWpContextQueue.getString("wp_code"));
        if (mesWpContextQueue.existsAndNotEmpty("wu_code"))
            mesLbwpQueue.setString("wu_code", mesWpContextQueue.getString("wu_code"));
        if (mesWpContextQueue.existsAndNotEmpty("dev_code"))
            mesLbwpQueue.setString("dev_code", mesWpContextQueue.getString("dev_code"));
        if (mesWpContextQueue.existsAndNotEmpty("et_side"))
            mesLbwpQueue.setInt("et_side", mesWpContextQueue.getInt("et_side"));
        if (mesWpContextQueue.existsAndNotEmpty("track_num"))
            mesLbwpQueue.setInt("track_num", mesWpContextQueue.getInt("track_num"));
        // 单机多件处理重推
        if (mesWpContextQueue.existsAndNotEmpty("wp_rs"))
            mesLbwpQueue.setInt("wp_rs", mesWpContextQueue.getInt("wp_rs"));
        else
            mesLbwpQueue.setInt("wp_rs", 1);

        // Links this entry to the queue entry the context came from; the context is not changed
        // here, so the stored JSON keeps that earlier id.
        mesLbwpQueue.setString("ref_queue_id", mesWpContextQueue.getString("lbwp_queue_id"));
        mesLbwpQueue.setInt("data_trans_type", mesWpContextQueue.getInt("data_trans_type"));
        mesLbwpQueue.setInt("lbwp_queue_stat", lbwpQueueStat);
        mesLbwpQueue.setString("lbwp_queue_msg", lbwpQueueMsg);

        masterDaoHelper.insertTable("mes_lbwp_queue_data", mesLbwpQueueData);
        masterDaoHelper.insertTable("mes_lbwp_queue", mesLbwpQueue);
    }

    @MasterTransactional
    public void saveQueue(final DataRow mesWpContextQueue) {
        String lbwpQueueId = uuidHelper.next();
        // The new id is written into the context before it is serialized, so the stored JSON
        // carries its own queue id; when that context later reaches the three-argument saveQueue,
        // this id becomes ref_queue_id of the new entry.
        mesWpContextQueue.setString("lbwp_queue_id", lbwpQueueId);
        DataRow mesLbwpQueueData = DataRowImpl.create();
        mesLbwpQueueData.setString("lbwp_queue_id", lbwpQueueId);
        mesLbwpQueueData.setString("lbwp_queue_data", CoreUtils.objectToJson(mesWpContextQueue));
        DataRow mesLbwpQueue = DataRowImpl.create();
        mesLbwpQueue.setString("lbwp_queue_id", lbwpQueueId);
        mesLbwpQueue.setString("org_code", mesWpContextQueue.getString("org_code"));
        if (mesWpContextQueue.existsAndNotEmpty("mo_code"))
            mesLbwpQueue.setString("mo_code", mesWpContextQueue.getString("mo_code"));
        DataTable curLbs = mesWpContextQueue.getObject("cur_lbs", DataTable.class);
        mesLbwpQueue.setString("lb_code", curLbs.get(0).getString("lb_code"));
        mesLbwpQueue.setString("wp_code", mesWpContextQueue.getString("wp_code"));
        if (mesWpContextQueue.existsAndNotEmpty("wu_code"))
            mesLbwpQueue.setString("wu_code", mesWpContextQueue.getString("wu_code"));
        if (mesWpContextQueue.existsAndNotEmpty("dev_code"))
            mesLbwpQueue.setString("dev_code", mesWpContextQueue.getString("dev_code"));
        // et_side and track_num are set to 0 only when the key is absent.
        if (mesWpContextQueue.notExists("et_side"))
            mesLbwpQueue.setInt("et_side", 0);
        if (mesWpContextQueue.notExists("track_num"))
            mesLbwpQueue.setInt("track_num", 0);
        if (mesWpContextQueue.notExistsOrIsEmpty("wp_rs"))
            mesLbwpQueue.setInt("wp_rs", 1);
        else
            // 单机多件处理重推
            mesLbwpQueue.setInt("wp_rs", mesWpContextQueue.getInt("wp_rs"));
        mesLbwpQueue.setInt("data_trans_type", mesWpContextQueue.getInt("data_trans_type"));
        // New entries start with status 0; the three-argument overload takes status and message
        // from the caller.
        mesLbwpQueue.setInt("lbwp_queue_stat", 0);
        masterDaoHelper.insertTable("mes_lbwp_queue_data", mesLbwpQueueData);
        masterDaoHelper.insertTable("mes_lbwp_queue", mesLbwpQueue);
    }

    @MasterTransactional
    public DataRow packSubmitLb(DataRow mesWpContext) {
        DataTable curLbs = mesWpContext.getObject("cur_lbs", DataTable.class);
        DataRow temp = mesWpContext.getObject("page_lbs", DataRow.class);
        if (mesWpContext.existsAndNotEmpty("cpx_context")) {
            // 合包
            // 源批次设置为 合包转入
            DataTable newLbs = mesWpContext.getObject("new_lbs", DataTable.class);
            DataRow newLb = newLbs.get(0);
            // 合包批次设置为 合包转出
            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("org_code", mesWpContext.getString("org_code"));
            dataRow.setString("lb_code", newLb.getString("lb_code"));
            String sql = "select org_code, mo_code, lb_code, is_cpx_pack from mes_mo_lb m\n" +
                    " where m.org_code =:org_code and m.lb_code =:lb_code order by m.created_date desc, m.global_id desc";
            newLb = masterDaoHelper.selectOne(sql, dataRow);
            // Transfer batches are flagged only when the newest record of the target batch is not
            // yet a merge pack and belongs to another order; otherwise nothing is updated here.
            if (null != newLb && "n".equals(newLb.getString("is_cpx_pack"))
                    && !mesWpContext.getString("mo_code").equals(newLb.getString("mo_code"))) {
                List<DataRow> updateList = new ArrayList<>();
                sql = "select org_code, mo_code, lb_code, is_cpx_pack from mes_mo_lb m\n" +
                        " where m.org_code =:org_code and m.mo_code =:mo_code and m.new_lb_code =:lb_code and is_tf_lb = 'y'";
                DataTable dataTable = masterDaoHelper.select(sql, newLb);
                if (dataTable.isNotEmpty()) {
                    for (DataRow tfLb : dataTable.getRows()) {
                        // 转入批次
                        if ("n".equals(tfLb.getString("is_cpx_pack"))) {
                            DataRow updateTfLb = DataRowImpl.create();
                            // The old_ keys hold the current values that locate the row;
                            // is_cpx_pack is the only column changed.
                            updateTfLb.setObject("old_org_code", tfLb.getObject("org_code"));
                            updateTfLb.setObject("old_mo_code", tfLb.getObject("mo_code"));
                            updateTfLb.setObject("old_lb_code", tfLb.getObject("lb_code"));
                            updateTfLb.setObject("old_is_cpx_pack", tfLb.getObject("is_cpx_pack"));
                            updateTfLb.setString("is_cpx_pack", "y");
                            updateList.add(updateTfLb);
                        }
                    }
                }
                masterDaoHelper.updateTable("mes_mo_lb", updateList);
            }
            // 合包时 is_exists 必须为 y，否则不能合包
            if (!mesWpContext.existsAndNotEmpty("is_exists") || !"y".equals(mesWpContext.getString("is_exists"))) {
                throw new BusinessException(
                        messageHelper.getAsFormat("mes.msg.1183", new Object[]{mesWpContext.getString("mo_code")}));
            }
            // 源批次部分
            mesWpContext.setString("is_cpx_pack", "y");
            curLbs = mesWpContext.getObject("cur_lbs", DataTable.class);
            if (curLbs.isNotEmpty()) {
                for (DataRow mesMoLb : curLbs.getRows()) {
                    // page_lbs is keyed by lb_code and must be present whenever cur_lbs has rows.
                    mesMoLb.setDate("old_lbwp_pbdate", temp.getDate(mesMoLb.getString("lb_code")));
                    if (mesMoLb.existsAndNotEmpty("grp_other_lbs")) {
                        List<DataRow> lbsGrpList = mesMoLb.getObject("grp_other_lbs", List.class);
                        for (DataRow grp : lbsGrpList) {
                            if (temp.existsAndNotEmpty(mesMoLb.getString("lb_code"))) {
                                grp.setDate("old_lbwp_pbdate", temp.getDate(mesMoLb.getString("lb_code")));
                            } else {
                                // Grouped batches take the same date as their lead batch: the page
                                // value when present, else the value just set on the lead batch.
                                grp.setDate("old_lbwp_pbdate", mesMoLb.getDate("old_lbwp_pbdate"));
                            }
                        }
                    }
                }
            }
            // The target order is submitted first, then each source order in cpx_context; every
            // source context is marked is_cpx_pack y before its own submit.
            submit(mesWpContext);
            // 合包 FROM 部分
            DataRow cpxContext = mesWpContext.getObject("cpx_context", DataRow.class);
            // cpx_context maps each source mo_code to a full context of its own, with its own
            // cur_lbs and new_lbs.
            for (String moCode : cpxContext.keySet()) {
                DataRow newContext = cpxContext.getObject(moCode, DataRow.class);
                newContext.setString("is_cpx_pack", "y");
                curLbs = newContext.getObject("cur_lbs", DataTable.class);
                if (curLbs.isNotEmpty()) {
                    for (DataRow mesMoLb : curLbs.getRows()) {
                        mesMoLb.setDate("old_lbwp_pbdate", temp.getDate(mesMoLb.getString("lb_code")));
                        if (mesMoLb.existsAndNotEmpty("grp_other_lbs")) {
                            List<DataRow> lbsGrpList = mesMoLb.getObject("grp_other_lbs", List.class);
                            for (DataRow grp : lbsGrpList) {
                                if (temp.existsAndNotEmpty(mesMoLb.getString("lb_code"))) {
                                    grp.setDate("old_lbwp_pbdate", temp.getDate(mesMoLb.getString("lb_code")));
                                } else {
                                    grp.setDate("old_lbwp_pbdate", mesMoLb.getDate("old_lbwp_pbdate"));
                                }
                            }
                        }
                    }
                }
                newLbs = newContext.getObject("new_lbs", DataTable.class);
                for (DataRow cpxNewLb : newLbs.getRows()) {
                    if (cpxNewLb.existsAndNotEmpty("bs_lb_unichk")) {
                        // Only the target context's new batches keep bs_lb_unichk into submit; the
                        // source contexts drop it.
                        cpxNewLb.remove("bs_lb_unichk");
                    }
                }
                submit(newContext);
            }
        } else {
            curLbs = mesWpContext.getObject("cur_lbs", DataTable.class);
            if (curLbs.isNotEmpty()) {
                for (DataRow mesMoLb : curLbs.getRows()) {
                    mesMoLb.setDate("old_lbwp_pbdate", temp.getDate(mesMoLb.getString("lb_code")));
                    if (mesMoLb.existsAndNotEmpty("grp_other_lbs")) {
                        List<DataRow> lbsGrpList = mesMoLb.getObject("grp_other_lbs", List.class);
                        for (DataRow grp : lbsGrpList) {
                            if (temp.existsAndNotEmpty(mesMoLb.getString("lb_code"))) {
                                grp.setDate("old_lbwp_pbdate", temp.getDate(mesMoLb.getString("lb_code")));
                            } else {
                                grp.setDate("old_lbwp_pbdate", mesMoLb.getDate("old_lbwp_pbdate"));
                            }
                        }
                    }
                }
            }
            submit(mesWpContext);
        }
        // Runs only after submit returns, so a submit that throws leaves the pallet unclaimed.
        if (mesWpContext.existsAndNotEmpty("pallet_code")) {
            // 合包成功后修改绑定成功的棧板为已使用
            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("org_code", mesWpContext.getString("org_code"));
            dataRow.setString("lpn", mesWpContext.getString("pallet_code"));
            dataRow.setString("is_lpn_used", "n");
            String sql = "select org_code, lpn, is_lpn_used, used_by from bs_lpn_reg\n" +
                    " where org_code =:org_code and is_lpn_used =:is_lpn_used and lpn =:lpn";
            DataRow bsLpnRegDataRow = masterDaoHelper.selectOne(sql, dataRow);
            // Only a registered pallet still marked unused is claimed; an unknown or already used
            // pallet is left as it is without error.
            if (null != bsLpnRegDataRow) {
                DataRow update = DataRowImpl.create();
                update.setObject("old_org_code", bsLpnRegDataRow.getObject("org_code"));
                update.setObject("old_lpn", bsLpnRegDataRow.getObject("lpn"));
                update.setObject("old_is_lpn_used", bsLpnRegDataRow.getObject("is_lpn_used"));
                update.setObject("old_used_by", bsLpnRegDataRow.getObject("used_by"));
                update.setString("is_lpn_used", "y");
                // The claim records the current user and the database server time.
                update.setString("used_by", requestHelper.getUser().getUserCode());
                update.setDate("used_date", masterDaoHelper.getServerDateTime());
                masterDaoHelper.updateTable("bs_lpn_reg", update);
            }
        }
        return mesWpContext;
    }

    /**
     * 批次工序生产报告
     *
     * @param mesWpContext 批次上下文
     */
    public void addlbwpRp(DataRow mesWpContext) {
        // Nothing is written when lbwp_rps is absent or empty.
        if (mesWpContext.notExistsOrIsEmpty("lbwp_rps")) {
            return;
        }
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        DataRow lbInfo = mesWpContext.getObject("lb_info", DataRow.class);
        DataTable lbwpRpDataTable = mesWpContext.getObject("lbwp_rps", DataTable.class);
        // Each report row is repeated once for every batch in this list.
        List<DataRowImpl> allLbs = getFinalLbList(mesWpContext, true);
        List<DataRow> mesMoLbwpRps = new ArrayList<>();
        long seq = 1L;
        // 记录修改转出替代批次
        for (DataRow lbwpRpDataRow : lbwpRpDataTable.getRows()) {
            lbwpRpDataRow.setString("org_code", mesWpContext.getString("org_code"));
            lbwpRpDataRow.setString("mo_code", mesWpContext.getString("mo_code"));
            // 替代更改判断nacclb_code，oacclb_code存在才允许进入修改
            if (lbwpRpDataRow.existsAndNotEmpty("is_chg_part") && "y".equals(lbwpRpDataRow.getString("is_chg_part"))
                    && lbwpRpDataRow.existsAndNotEmpty("nacclb_code") && lbwpRpDataRow.existsAndNotEmpty("oacclb_code")
                    && !"undefined".equals(lbwpRpDataRow.getString("nacclb_code"))
                    && !"undefined".equals(lbwpRpDataRow.getString("oacclb_code"))) {
                // accLbCheck receives the context's batch from lb_info, and the lbwp_id of lb_info
                // identifies the batch for acclbUpdated.
                lbwpRpDataRow.setString("lb_code", lbInfo.getString("lb_code"));
                DataRow returnRow = accLbCheck(lbwpRpDataRow);
                DataTable dataTable = returnRow.getObject("mes_mo_lb_acclb", DataTable.class);
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", mesWpContext.getString("org_code"));
                dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
                dataRow.setString("lbwp_id", lbInfo.getString("lbwp_id"));
                dataRow.setString("nacclb_code", lbwpRpDataRow.getString("nacclb_code"));
                acclbUpdated(dataRow, dataTable);
            }
            // 单条报工记录关联所有批次
            for (DataRow mesMoLbDataRow : allLbs) {
                DataRow mesMoLbwpRpDataRow = DataRowImpl.create();
                // All report fields are copied first and the fields below override them, so
                // org_code, mo_code, lb_code and lbwp_id always come from the context and the
                // batch.
                mesMoLbwpRpDataRow.addAll(lbwpRpDataRow);
                mesMoLbwpRpDataRow.setString("org_code", mesWpContext.getString("org_code"));
                mesMoLbwpRpDataRow.setString("mo_code", mesWpContext.getString("mo_code"));
                mesMoLbwpRpDataRow.setString("lb_code", mesMoLbDataRow.getString("lb_code"));
                mesMoLbwpRpDataRow.setString("lbwp_id", mesMoLbDataRow.getString("lbwp_id"));
                // seq counts report rows, not batches, so every copy of one report row shares a
                // seq. Two report rows over three batches give six rows with seq 1,1,1,2,2,2.
                mesMoLbwpRpDataRow.setLong("seq", seq);
                mesMoLbwpRpDataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
                mesMoLbwpRps.add(mesMoLbwpRpDataRow);
            }
            seq++;
        }
        // No insert happens when the batch list was empty, even if report rows exist.
        if (mesMoLbwpRps.size() > 0) {
            masterDaoHelper.insertTable("mes_mo_lbwp_rp", mesMoLbwpRps);
        }
    }

    /**
     * 科目码检验
     */
    public DataRow accLbCheck(DataRow params) {
        //参数检验
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code",
                "oacclb_code", "nacclb_code", "lb_code"}, 3L);

        // Finds the rows currently holding the old code for this label. If there are none, there
        // is nothing to replace and the scan is rejected.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", params.getString("org_code"));
        dataRow.setString("mo_code", params.getString("mo_code"));
        dataRow.setString("lb_code", params.getString("lb_code"));
        dataRow.setString("acclb_code", params.getString("oacclb_code"));
        String acclbSql = "select mo_acclb_id, org_code, mo_code, acclb_code, bs_mo_lb_stdacc_id, lb_code, mo_tpwp_id, is_use, is_print, print_user, print_date, print_times, lb_grp, lb_grp_user, lb_grp_date\n" +
                " from mes_mo_lb_acclb\n" +
                "  where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and acclb_code =:acclb_code";
        DataTable dataTable = masterDaoHelper.select(acclbSql, dataRow);
        if( dataTable.isEmpty() ){
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(dataRow,
                    new String[]{"org_code", "mo_code", "acclb_code"}));
        }
        // Every row holding the old code is checked. A failure on any one of them aborts the whole
        // scan.
        for (DataRow mesMoLbAcclbDataRow : dataTable.getRows() ) {
            DataRow accLb = DataRowImpl.create();
            accLb.setString("org_code", params.getString("org_code"));
            accLb.setString("acclb_code", params.getString("nacclb_code"));
            accLb.setString("bs_mo_lb_stdacc_id", mesMoLbAcclbDataRow.getString("bs_mo_lb_stdacc_id"));
            String sql = "select blt.label_temp_name, blt.prt_tool_type, wp.wp_code chk_wp_code, wp.wp_name chk_wp_name, o.olbrule_name, l.lbtype_name sub_lbtype_name, l.lb_crt_type, r.lbrule_name sub_lbrule_name, c.mtrl_name, b.bs_mo_lb_stdacc_id, b.org_code, b.mo_code, b.mo_tpwp_id, b.sub_lbtype_code, b.sub_lbrule_code, b.olbrule_code, b.lb_cnt, b.label_temp_code, b.is_chk_ootime, b.is_inside_lb, b.is_chk_tfcmp, b.cust_code, b.mtrl_code\n" +
                    " from bs_mo_lb_stdacc b\n" +
                    " left join bs_lbtype l on l.org_code = b.org_code and l.lbtype_code = b.sub_lbtype_code\n" +
                    " left join bs_lbrule r on r.org_code = b.org_code and r.lbrule_code = b.sub_lbrule_code\n" +
                    " left join bs_mtrl c on c.org_code = b.org_code and c.mtrl_code = b.mtrl_code\n" +
                    " left join bs_olbrule o on o.org_code = b.org_code and o.olbrule_code = b.olbrule_code\n" +
                    " left join bs_label_temp blt on blt.label_temp_code = b.label_temp_code\n" +
                    " left join bs_mo_tpwp bmt on bmt.mo_tpwp_id = b.mo_tpwp_id\n" +
                    " left join bs_wp wp on bmt.org_code = wp.org_code and bmt.wp_code = wp.wp_code\n" +
                    "where b.org_code =:org_code and b.mo_code =:mo_code and b.mo_tpwp_id =:mo_tpwp_id and bs_mo_lb_stdacc_id =:bs_mo_lb_stdacc_id";
            // The parameters come from the existing acclb row, so mo_code, mo_tpwp_id and
            // bs_mo_lb_stdacc_id are the old code's values, not the new code's.
            DataTable bsMoLbStdaccDataTable = masterDaoHelper.select(sql, mesMoLbAcclbDataRow);
            if( bsMoLbStdaccDataTable.isEmpty() ){
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1117", new Object[]{params.getString("nacclb_code")}));
            }
            if( bsMoLbStdaccDataTable.isNotEmpty() ){
                // Each configuration row gets the order's phase_code because the single-row check
                // reads it to look up the mesp0125 phase parameter.
                DataRow moInfo = checkHelper.checkData("bs_mo", params, 1L);
                for (DataRow bsMoLbStdAcclb : bsMoLbStdaccDataTable.getRows() ) {
                    bsMoLbStdAcclb.setString("phase_code", moInfo.getString("phase_code"));
                }

                List<String> errorMsgs = new ArrayList<>();
                List<DataRowImpl> bsMoLbStdaccDataRows = checkBsMoLbStdacc(bsMoLbStdaccDataTable.getRows(), accLb, errorMsgs);
                // Fails only when no configuration row accepted the new code. The first collected
                // message is thrown, and if any row passed, the other rows' errors are dropped.
                if( bsMoLbStdaccDataRows.size() == 0 && errorMsgs.size() > 0 ){
                    throw new BusinessException(errorMsgs.get(0));
                }
            }
        }

        DataRow returnRow = DataRowImpl.create();
        // The result is the old code's rows as read, not the filtered configuration rows.
        returnRow.setObject("mes_mo_lb_acclb", dataTable);
        return returnRow;
    }

    /**
     * Returns the configuration rows that accept the code in accLb. Failure messages are appended
     * to errorMsgs only in the multi-row case.
     */
    public List<DataRowImpl> checkBsMoLbStdacc(List<DataRowImpl> bsMoLbStdaccDataRows, DataRow accLb, List<String> errorMsgs) {
        List<DataRowImpl> bsMoLbStdaccFormList = new ArrayList<>();
        // With exactly one configuration row, its check runs uncaught, so the row's own error
        // reaches the caller and errorMsgs stays empty. With several rows, each failure is
        // collected and only the passing rows are returned.
        if( bsMoLbStdaccDataRows.size() == 1 ){
            DataRow bsMoLbStdaccForm = bsMoLbStdaccDataRows.get(0);
            checkBsMoLbStdacc(bsMoLbStdaccForm, accLb);
            return bsMoLbStdaccDataRows;
        }
        for (DataRowImpl bsMoLbStdaccDataRow : bsMoLbStdaccDataRows ) {
            boolean check = true;
            try{
                checkBsMoLbStdacc(bsMoLbStdaccDataRow, accLb);
            }catch (Exception e){
                check = false;
                errorMsgs.add(e.getMessage());
            }
            if( check ){
                bsMoLbStdaccFormList.add(bsMoLbStdaccDataRow);
            }
        }
        return bsMoLbStdaccFormList;
    }

    /**
     * Validates one scanned code against one configuration row and throws on the first failed
     * rule. It also fills mtrl_code and mtrl_name on accLb when a product or material is found.
     */
    private void checkBsMoLbStdacc(DataRow bsMoLbStdaccDataRow, DataRow accLb) {
        // accLb is shared by every configuration row in the caller's loop. Its org_code and
        // mo_code are overwritten here and feed the query at 155, and the mtrl fields set further
        // down carry over to the next row.
        accLb.setString("org_code", bsMoLbStdaccDataRow.getString("org_code"));
        accLb.setString("mo_code", bsMoLbStdaccDataRow.getString("mo_code"));
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", bsMoLbStdaccDataRow.getString("org_code"));
        dataRow.setString("lb_code", accLb.getString("acclb_code"));
        // Sorted newest first, so get(0) below is the latest label record for the scanned code.
        String sql = "select m.org_code, m.mo_code, m.lb_code, b.prod_code, t.prod_name, m.new_lb_code, m.is_wp_cmp " +
                " from mes_mo_lb m\n" +
                " left join bs_mo b on m.org_code = b.org_code and m.mo_code = b.mo_code\n" +
                " left join vi_bs_prod t on b.prod_code = t.prod_code and b.org_code = t.org_code\n" +
                " where m.org_code =:org_code and m.lb_code =:lb_code order by m.created_date desc, m.global_id desc";
        DataTable dataTable =  masterDaoHelper.select(sql, dataRow);
        String isInsideLb = bsMoLbStdaccDataRow.getString("is_inside_lb");
        // An inside label with lb_crt_type 3 must already exist as a label record in this
        // organization.
        if( "y".equals(isInsideLb) && bsMoLbStdaccDataRow.getInt("lb_crt_type") == 3 && dataTable.isEmpty() ){
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(dataRow, new String[]{"org_code", "lb_code"}));
        }
        //是否检查拖放完毕
        String isChkTfcmp = bsMoLbStdaccDataRow.getString("is_chk_tfcmp");
        // A transfer-complete check needs the latest label record to exist, not be marked
        // is_wp_cmp 'n', and not have been replaced by a new_lb_code. If the configuration names a
        // material, that record's product must equal it.
        if( "y".equals(isChkTfcmp) ){
            if( !dataTable.isNotEmpty() ){
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1072", new Object[]{accLb.getString("acclb_code")}));
            }
            DataRow existAccLbForm = dataTable.get(0);
            if( "n".equals(existAccLbForm.getString("is_wp_cmp")) ){
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0876", new Object[]{existAccLbForm.getString("lb_code")}));
            }
            if( existAccLbForm.existsAndNotEmpty("new_lb_code") ){
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0877", new Object[]{existAccLbForm.getString("lb_code")}));
            }
            if( bsMoLbStdaccDataRow.existsAndNotEmpty("mtrl_code") ){
                if( !existAccLbForm.getString("prod_code").equals( bsMoLbStdaccDataRow.getString("mtrl_code") ) ){
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0878", new Object[]{existAccLbForm.getString("lb_code")}));
                }
            }
        }
        // Type 3 codes are checked only against the outer label rule, and only when one is
        // configured. Every other type must already be an acclb of this order.
        if( bsMoLbStdaccDataRow.getInt("lb_crt_type") == 3 ){
            if( bsMoLbStdaccDataRow.existsAndNotEmpty("olbrule_code") ){
                dataRow = DataRowImpl.create();
                dataRow.setString("aorg_code", bsMoLbStdaccDataRow.getString("org_code") );
                dataRow.setString("aolbrule_code", bsMoLbStdaccDataRow.getString("olbrule_code"));
                dataRow.setString("alabel_id", accLb.getString("acclb_code"));
                bsService.bsCheckOllabel(dataRow);
            }
        }else{
            //检查科目码
            String acclbSql = "select m.*, b.sub_lbtype_code, b.mo_tpwp_id acc_mo_tpwp_id from mes_mo_lb_acclb m\n" +
                    "left join bs_mo_lb_stdacc b on m.bs_mo_lb_stdacc_id = b.bs_mo_lb_stdacc_id\n" +
                    " where m.org_code =:org_code and m.mo_code =:mo_code and m.acclb_code =:acclb_code";
            DataRow mesMoLbAcclbDataRow  = masterDaoHelper.selectOne(acclbSql, accLb);
            if( null == mesMoLbAcclbDataRow ){
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(accLb, new String[]{"org_code", "mo_code", "acclb_code"}));
            }
            //生成主标签类型改正相等
            if( !mesMoLbAcclbDataRow.getString("sub_lbtype_code").equals(bsMoLbStdaccDataRow.getString("sub_lbtype_code") ) ){
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0879",
                        new Object[]{mesMoLbAcclbDataRow.getString("acclb_code"), mesMoLbAcclbDataRow.getString("sub_lbtype_code")}));
            }

            int mesp0125 = bsPhasePrmService.getInt(bsMoLbStdaccDataRow.getString("org_code"), bsMoLbStdaccDataRow.getString("phase_code"), "mesp0125", false);
            // With phase parameter 2, the code must also belong to the same work procedure and the
            // same configuration row.
            if( mesp0125 == 2 ){
                if( !bsMoLbStdaccDataRow.getString("mo_tpwp_id").equals(mesMoLbAcclbDataRow.getString("acc_mo_tpwp_id")) ){
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1210",  new Object[]{mesMoLbAcclbDataRow.getString("acclb_code"), bsMoLbStdaccDataRow.getString("chk_wp_code")}));
                }
                if( !mesMoLbAcclbDataRow.getString("bs_mo_lb_stdacc_id").equals(bsMoLbStdaccDataRow.getString("bs_mo_lb_stdacc_id")) ){
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1129",  new Object[]{mesMoLbAcclbDataRow.getString("acclb_code")}));
                }
            }
        }

        //检查拖放异常
        String isChkOotime = bsMoLbStdaccDataRow.getString("is_chk_ootime");
        // The new code is looked up across all orders in the organization. If any copy is already
        // bound to a label, the code is rejected and the first bound label is reported.
        if( "y".equals(isChkOotime) ){
            DataTable mesMoLbAcclbDataTable = getAcclbInfo(
                    bsMoLbStdaccDataRow.getString("org_code"),
                    accLb.getString("acclb_code")
            );
            // Finding no acclb record is allowed only for lb_crt_type 3, which passes the earlier
            // branch without such a record.
            if( mesMoLbAcclbDataTable.isEmpty() && bsMoLbStdaccDataRow.getInt("lb_crt_type") != 3 ){
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(accLb, new String[]{"org_code", "acclb_code"}));
            }

            if( mesMoLbAcclbDataTable.isNotEmpty() ){
                List<String> lbCodeList = mesMoLbAcclbDataTable.stream().filter(mesMoLbAcclb -> mesMoLbAcclb.existsAndNotEmpty("lb_code")).map(
                        mesMoLbAcclb -> mesMoLbAcclb.getString("lb_code")
                ).collect(Collectors.toList());
                if( lbCodeList.size() > 0 ){
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1237",  new Object[]{accLb.getString("acclb_code"), lbCodeList.get(0)}));
                }
            }
        }

        // The material is matched in order: the product on any label record for the code, then the
        // LPN stock record, then the parent/child tree. The first match stops the search.
        if( "y".equals(isInsideLb) ){
            if( bsMoLbStdaccDataRow.existsAndNotEmpty("mtrl_code") ){
                boolean checkMtrl = false;
                List<DataRowImpl> list = dataTable.stream().filter(data -> data.getString("prod_code").equals(bsMoLbStdaccDataRow.getString("mtrl_code"))).collect(Collectors.toList());
                if( list.size() > 0 ){
                    checkMtrl = true;
                }else{
                    dataRow = DataRowImpl.create();
                    dataRow.setString("org_code", bsMoLbStdaccDataRow.getString("org_code"));
                    dataRow.setString("lpn", accLb.getString("acclb_code"));
                    // A missing stock record comes back as null here and is treated as no match,
                    // which falls through to the tree lookup.
                    DataRow bsLpnStockDataRow = checkHelper.checkData("bs_lpn_stock", dataRow, 0L);
                    if( null != bsLpnStockDataRow
                            && bsLpnStockDataRow.getString("mtrl_code").equals(bsMoLbStdaccDataRow.getString("mtrl_code")) ){
                        checkMtrl = true;
                    }else{
                        //查看是否是父母件
                        sql = "select b.mtrl_code from bs_mn_sn_tree a\n" +
                                " left join bs_mn_lpn b on a.mn_inc = b.mn_inc" +
                                " where a.lpn =:lpn and b.org_code =:org_code";
                        // This replaces dataTable, so the fill at 231 reads these tree rows
                        // whenever this lookup ran.
                        dataTable = masterDaoHelper.select(sql, dataRow);
                        if( dataTable.isNotEmpty() ){
                            boolean anyMatch = dataTable.stream().anyMatch(obj -> obj.getString("mtrl_code").equals(bsMoLbStdaccDataRow.getString("mtrl_code")));
                            if( anyMatch ){
                                checkMtrl = true;
                            }
                        }
                    }
                }
                if( !checkMtrl ){
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0881",  new Object[]{accLb.getString("acclb_code"), bsMoLbStdaccDataRow.getString("mtrl_code")}));
                }
            }
        }

        // dataTable is the latest label query result, or the tree query result if the lookup at
        // 216 ran. Its first row supplies the product shown for the code.
        if( dataTable.isNotEmpty() ){
            DataRow existAccLbForm = dataTable.get(0);
            if( null != existAccLbForm ){
                accLb.setString("mtrl_code", existAccLbForm.getString("prod_code"));
                accLb.setString("mtrl_name", existAccLbForm.getString("prod_name"));
            }
        }

        if( accLb.notExistsOrIsEmpty("prod_code") && accLb.notExistsOrIsEmpty("prod_name") ){
            if( bsMoLbStdaccDataRow.existsAndNotEmpty("mtrl_code") ){
                DataRow bsMtrlDataRow = checkHelper.checkData("bs_mtrl", bsMoLbStdaccDataRow, 1L);
                accLb.setString("mtrl_code", bsMtrlDataRow.getString("mtrl_code"));
                accLb.setString("mtrl_name", bsMtrlDataRow.getString("mtrl_name"));
            }
        }
    }

    /**
     * Unlike the lookup in accLbCheck, this has no order filter, so rows from every order in the
     * organization are returned.
     */
    private DataTable getAcclbInfo( String orgCode, String acclbCode ){
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("acclb_code", acclbCode);
        String acclbSql = "select mo_acclb_id, org_code, mo_code, acclb_code, bs_mo_lb_stdacc_id, lb_code, mo_tpwp_id, is_use, is_print, print_user, print_date, print_times, lb_grp, lb_grp_user, lb_grp_date\n" +
                " from mes_mo_lb_acclb\n" +
                "  where org_code =:org_code and acclb_code =:acclb_code";
        return masterDaoHelper.select(acclbSql, dataRow);
    }

    private void acclbUpdated(DataRow params, DataTable mesMoLbAcclbDataTable) {
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        String lbwpId = params.getString("lbwp_id");
        String nacclbCode = params.getString("nacclb_code");
        List<DataRow> mesMoLbwpAcclbList = new ArrayList<>();
        //历史科目改成空
        long seq = 0;
        for (DataRow mesMoLbAcclbDataRow : mesMoLbAcclbDataTable.getRows() ) {
            seq ++;
            DataRow mesMoLbwpAcclb = DataRowImpl.create();
            mesMoLbwpAcclb.addAll(mesMoLbAcclbDataRow);
            mesMoLbwpAcclb.setString("lbwp_id", lbwpId);
            mesMoLbwpAcclb.setLong("seq", seq);
            mesMoLbwpAcclb.setString("acclb_code", nacclbCode);
            mesMoLbwpAcclbList.add( mesMoLbwpAcclb );

            String sql = "select mo_acclb_id, org_code, mo_code, acclb_code, bs_mo_lb_stdacc_id, lb_code, mo_tpwp_id, is_use, is_print, print_user, print_date, print_times, lb_grp, lb_grp_user, lb_grp_date, remark\n" +
                    " from mes_mo_lb_acclb\n" +
                    " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code =:lb_code and acclb_code <>:acclb_code ";
            DataTable dataTable = masterDaoHelper.select(sql, mesMoLbAcclbDataRow);
            if (dataTable.isNotEmpty()) {
                for (DataRow otherMesMoLbwpAcclb : dataTable.getRows()) {
                    seq ++;
                    DataRow addMesMoLbwpAcclb = DataRowImpl.create();
                    addMesMoLbwpAcclb.addAll(otherMesMoLbwpAcclb);
                    addMesMoLbwpAcclb.setString("lbwp_id", lbwpId);
                    addMesMoLbwpAcclb.setLong("seq", seq);
                    mesMoLbwpAcclbList.add( addMesMoLbwpAcclb );
                }
            }
            DataRow update = DataRowImpl.create();
            update.setObject("old_mo_acclb_id", mesMoLbAcclbDataRow.getObject("mo_acclb_id"));
            update.setObject("old_lb_code", mesMoLbAcclbDataRow.getObject("lb_code"));
            update.setObject("old_mo_tpwp_id", mesMoLbAcclbDataRow.getObject("mo_tpwp_id"));
            update.setObject("old_is_use", mesMoLbAcclbDataRow.getObject("is_use"));
            update.setString("lb_code", null);
            update.setString("mo_tpwp_id", null);
            update.setString("is_use", "n");
            masterDaoHelper.updateTable("mes_mo_lb_acclb", update);
        }

        //新的科目改成原来
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mo_code", moCode);
        dataRow.setString("acclb_code", nacclbCode);
        String acclbSql = "select mo_acclb_id, org_code, mo_code, acclb_code, bs_mo_lb_stdacc_id, lb_code, mo_tpwp_id, is_use, is_print, print_user, print_date, print_times, lb_grp, lb_grp_user, lb_grp_date, remark\n" +
                " from mes_mo_lb_acclb \n" +
                "  where org_code =:org_code and mo_code =:mo_code and acclb_code =:acclb_code and lb_code is null and is_use = 'n'";
        DataTable dataTable = masterDaoHelper.select(acclbSql, dataRow);
        for (DataRow mesMoLbAcclbDataRow : mesMoLbAcclbDataTable.getRows() ) {
            if (dataTable.isNotEmpty()) {
                DataRow newMesMoLbAcclb = dataTable.remove(0);
                DataRow update = DataRowImpl.create();
                update.setObject("old_mo_acclb_id", newMesMoLbAcclb.getObject("mo_acclb_id"));
                update.setObject("old_lb_code", newMesMoLbAcclb.getObject("lb_code"));
                update.setObject("old_mo_tpwp_id", newMesMoLbAcclb.getObject("mo_tpwp_id"));
                update.setObject("old_is_use", newMesMoLbAcclb.getObject("is_use"));
                update.setString("lb_code", mesMoLbAcclbDataRow.getString("lb_code"));
                update.setString("mo_tpwp_id", mesMoLbAcclbDataRow.getString("mo_tpwp_id"));
                update.setString("is_use", "y");
                masterDaoHelper.updateTable("mes_mo_lb_acclb", update);
            } else {
                //需要新增
                DataRow add = DataRowImpl.create();
                add.setString("mo_acclb_id", uuidHelper.next());
                add.setString("org_code", mesMoLbAcclbDataRow.getString("org_code"));
                add.setString("mo_code", mesMoLbAcclbDataRow.getString("mo_code"));
                add.setString("acclb_code", nacclbCode);
                add.setString("bs_mo_lb_stdacc_id", mesMoLbAcclbDataRow.getString("bs_mo_lb_stdacc_id") );
                add.setString("lb_code", mesMoLbAcclbDataRow.getString("lb_code"));
                add.setString("mo_tpwp_id", mesMoLbAcclbDataRow.getString("mo_tpwp_id"));
                add.setString("is_use", "y");
                add.setString("is_print", "n");
                masterDaoHelper.insertTable("mes_mo_lb_acclb", add);
            }
        }
        if( mesMoLbwpAcclbList.size() > 0 ){
            masterDaoHelper.insertTable("mes_mo_lbwp_acclb", mesMoLbwpAcclbList);
        }
    }

    /**
     * Raises one open exce_025 exception record when the NG count of this work process reaches its
     * limit. The limit is ctn_ng_qty if positive, else parameter mesp0110: ctn_ng_qty 3 and
     * mesp0110 5 give 3; ctn_ng_qty 0 and mesp0110 5 give 5.
     */
    private void monitorNg(DataRow mesWpContext) {
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        BigDecimal mesP0110 = bsPhasePrmService.getNumeric(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0110", false);

        if (NumberUtils.greater(mesP0110, BigDecimal.ZERO) ||
                NumberUtils.greater(wpInfo.getNumeric("ctn_ng_qty"), BigDecimal.ZERO)) {
            DataRow oldBsMoProgWpDataRow = wpInfo.getObject("bs_mo_prog_wp", DataRow.class);
            String sql = "select wp_ngqty_seq from bs_mo_prog_wp\n" +
                    " where org_code =:org_code and mo_code =:mo_code and seq =:seq";

            // Reads wp_ngqty_seq again from the table, so the comparison uses the stored count
            // rather than the copy held in wp_info.
            DataRow bsMoProgWpDataRow = this.masterDaoHelper.selectOne(sql, oldBsMoProgWpDataRow);

            BigDecimal maxCount = BigDecimal.ZERO;
            if (NumberUtils.greater(wpInfo.getNumeric("ctn_ng_qty"), BigDecimal.ZERO)) {
                maxCount = wpInfo.getNumeric("ctn_ng_qty");
            } else {
                maxCount = mesP0110;
            }

            if (NumberUtils.greaterEqual(bsMoProgWpDataRow.getNumeric("wp_ngqty_seq"), maxCount)) {
                DataRow condArgs = DataRowImpl.create();
                condArgs.setString("org_code", mesWpContext.getString("org_code"));
                condArgs.setString("exce_code", "exce_025");
                sql = "select 1 from bs_exce where org_code =:org_code and exce_code =:exce_code";
                // Without an exce_025 definition for the org, nothing is recorded.
                if (!masterDaoHelper.hasData(sql, condArgs)) {
                    return;
                }

                condArgs.setString("doc_code", moInfo.getString("mo_code"));
                condArgs.setString("wp_code", wpInfo.getString("wp_code"));
                condArgs.setInt("exce_hand_stat", 0);
                sql = "select 1 from bs_exce_handle\n" +
                        " where org_code =:org_code and doc_code =:doc_code and wp_code =:wp_code and exce_code =:exce_code and exce_hand_stat =:exce_hand_stat";

                // At most one unhandled (stat 0) record per order, work process and exception
                // code, so repeated scans past the limit add no duplicates.
                if (masterDaoHelper.hasData(sql, condArgs)) {
                    return;
                }
                DataRow bsExceHandleDto = DataRowImpl.create();
                bsExceHandleDto.setLong("exce_hand_inc", masterDaoHelper.getSequenceValue("exce_hand_inc"));
                bsExceHandleDto.setString("org_code", mesWpContext.getString("org_code"));
                bsExceHandleDto.setString("doc_code", moInfo.getString("mo_code"));
                bsExceHandleDto.setString("exce_code", "exce_025");
                bsExceHandleDto.setString("wp_code", wpInfo.getString("wp_code"));
                bsExceHandleDto.setString("pl_code", moInfo.getString("pl_code"));
                bsExceHandleDto.setString("wu_code", mesWpContext.getString("wu_code"));
                bsExceHandleDto.setString("dev_code", mesWpContext.getString("dev_code"));
                bsExceHandleDto.setInt("exce_hand_stat", 0);
                // Records the count that hit the limit, which may be above it.
                bsExceHandleDto.setNumeric("exce_hand_value", bsMoProgWpDataRow.getNumeric("wp_ngqty_seq"));
                bsExceHandleDto.setString("mtrl_code", moInfo.getString("prod_code"));
                bsExceHandleDto.setInt("exce_src", 0);
                bsExceHandleDto.setString("exce_info", messageHelper.getAsFormat("mes.msg.1107", new Object[]{maxCount}));

                this.masterDaoHelper.insertTable("bs_exce_handle", bsExceHandleDto);
            }
        }
    }

    /**
     * NG批次自动提交到维修工位
     */
    @SuppressWarnings("unchecked")
    private void autoRp(DataRow mesWpContext) {
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        // NG-handling and auto-scrap work processes never forward labels to repair.
        if ("y".equals(wpInfo.getString("is_ngdeal_wp"))) {
            return;
        }
        if ("y".equals(wpInfo.getString("is_auto_scrap"))) {
            return;
        }

        List<DataRow> finalLbList = mesWpContext.getObject("final_lb_list", List.class);

        // Only labels judged NG (final_rs 0) that are not yet complete here, have a positive
        // quantity and are not auto-scrapped are sent on.
        List<DataRow> ngLbs = finalLbList.stream()
                .filter(l -> l.getInt("final_rs") == 0
                        && "n".equals(l.getString("is_wp_cmp"))
                        && NumberUtils.greater(l.getNumeric("lb_qty"), BigDecimal.ZERO)
                        && "n".equals(l.getString("ng_is_auto_scrap")))
                .collect(Collectors.toList());
        if (ngLbs.size() < 1) {
            return;
        }

        List<DataRowImpl> bsMoTpwps = mesLbScanCheckService.getNextLbwps(0, wpInfo.getString("wp_code"), "n", mesWpContext);
        if (bsMoTpwps == null || bsMoTpwps.size() < 1) {
            // A missing NG work process is an error and names the first NG label.
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0862", new Object[]{ngLbs.get(0).getString("lb_code")}));
        }
        DataRow ngWp = bsMoTpwps.get(0);
        long tpSeq = wpInfo.getLong("tp_seq");
        // Inside a parallel group, routing starts from the tp_seq of the member with the lowest
        // seq, so all members resolve to the same successor.
        if (wpInfo.existsAndNotEmpty("par_wp_grp")) {
            String parWpGrp = wpInfo.getString("par_wp_grp");
            List<DataRowImpl> moTpwpList = mesWpContext.getObject("mo_tpwps", List.class);

            List<DataRow> parWpGrps = moTpwpList.stream().filter(b -> b.getString("par_wp_grp").equals(parWpGrp)).collect(Collectors.toList());
            DataRow firstParWp = parWpGrps.stream().min(Comparator.comparing(o -> o.getLong("seq"))).get();
            tpSeq = firstParWp.getLong("tp_seq");
        }
        // Bound as :pre_tp_seq; the row also supplies org_code, mo_code, wp_code and tp_seq for
        // the query below.
        ngWp.setLong("pre_tp_seq", tpSeq);
        // 后续工位列表
        String sql = "select a.wp_code, b.wp_name, 0 rw from bs_mo_tpstru a\n" +
                " left join bs_wp b on a.org_code = b.org_code and a.wp_code = b.wp_code\n" +
                " where a.org_code =:org_code and a.mo_code =:mo_code and a.pre_wp_code =:wp_code and a.pre_tp_seq =:tp_seq and a.tp_seq <=:pre_tp_seq and a.is_pre_pass = 'y'\n" +
                "union all \n" +
                "select wp_code, wp_name, rw from (\n" +
                "select a.wp_code, b.wp_name, row_number() over (order by pre_tp_seq) rw from bs_mo_tpstru a\n" +
                "  left join bs_wp b on a.org_code = b.org_code and a.wp_code = b.wp_code\n" +
                " where a.org_code =:org_code and a.mo_code =:mo_code and a.pre_wp_code =:wp_code and a.pre_tp_seq =:tp_seq and a.tp_seq >:pre_tp_seq and a.tp_seq = (select bmt1.tp_seq from bs_mo_tpstru bmt1\n" +
                " left join bs_mo_tpwp bmt2 on bmt1.org_code = bmt2.org_code and bmt1.mo_code = bmt2.mo_code and bmt1.tp_code = bmt2.tp_code and bmt1.wp_code = bmt2.wp_code\n" +
                " where bmt1.org_code =:org_code and bmt1.mo_code =:mo_code and bmt1.pre_tp_clct_seq =:pre_tp_seq and bmt1.is_pre_pass = 'y' and bmt2.is_clct_wp = 'y')\n" +
                ") x where rw = 1";
        DataTable nextWpDataTable = this.masterDaoHelper.select(sql, ngWp);
        bsMoTpwps = nextWpDataTable.getRows();
        // When several successors are found, only the current work process is kept, so the label
        // returns where it failed.
        if (bsMoTpwps.size() > 1) {
            bsMoTpwps = nextWpDataTable.stream().filter(bsMoTpwp -> wpInfo.getString("wp_code").equals(bsMoTpwp.getString("wp_code"))).collect(Collectors.toList());
        }
        // Anything other than exactly one successor ends quietly, without submitting.
        if (bsMoTpwps == null || bsMoTpwps.size() != 1) {
            return;
        }
        DataRow ngNextWp = bsMoTpwps.get(0);

        DataRow rpContext = DataRowImpl.create();
        rpContext.setString("org_code", mesWpContext.getString("org_code"));
        rpContext.setString("mo_code", mesWpContext.getString("mo_code"));
        rpContext.setString("is_lbwp_by_grp", mesWpContext.getString("is_lbwp_by_grp"));

        // The labels are submitted again as a pass (1) at the NG work process, with the successor
        // as next step.
        rpContext.setInt("wp_rs", 1);
        rpContext.setString("wp_code", ngWp.getString("wp_code"));
        rpContext.setString("next_tpwp_code", ngNextWp.getString("wp_code"));
        if (mesWpContext.existsAndNotEmpty("cl_code")) {
            rpContext.setString("cl_code", mesWpContext.getString("cl_code"));
        }

        DataTable dataTable = new DataTable();
        for (DataRow curLb : ngLbs) {
            if (curLb.getInt("final_rs") == 0) {
                // Results are set on a new row, not on the scanned label.
                DataRowImpl rpLb = new DataRowImpl();
                rpLb.addAll(curLb);
                rpLb.setInt("cur_rs", rpContext.getInt("wp_rs"));
                rpLb.setInt("final_rs", rpContext.getInt("wp_rs"));
                if (curLb.existsAndNotEmpty("lbwp_ng_judge_type")) {
                    rpLb.setInt("lbwp_ng_judge_type", curLb.getInt("lbwp_ng_judge_type"));
                } else {
                    // With no judge type given, 1 is used, and the judged quantity is the whole
                    // label quantity.
                    rpLb.setInt("lbwp_ng_judge_type", 1);
                }
                rpLb.setNumeric("lbwp_ng_judge_qty", curLb.getNumeric("lb_qty"));
                dataTable.add(rpLb);
            }
        }
        rpContext.setObject("cur_lbs", dataTable);
        if (mesWpContext.existsAndNotEmpty("lbwp_qcs")) {
            // QC records of the scan go along as the repair records.
            rpContext.setObject("lbwp_rps", mesWpContext.getObject("lbwp_qcs"));
        }

        this.submit(rpContext);
    }

	/**
	 * 前处理，记录批次追溯
	 */
	private void addLbTrack(DataRow mesWpContext) {
		// Retest steps record no lot tracking.
		if("y".equals(mesWpContext.getString("is_retest_wp"))) return;
		var moInfo = mesWpContext.getObject("mo_info", DataRow.class);
		var wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
		// Only phase_type 2 continues, so the phase test further down always holds.
		if(moInfo.getInt("phase_type") != 2) return;

		//最终批次列表，排除未知批次
		List<DataRowImpl> lbList = getFinalLbList(mesWpContext, true);
		// With no final lots there is nothing to track and no lookups run.
		if(lbList.size() < 1) return;
		DataRow bsMoSmtDataRow = null;
		DataRow bsPlSmtDataRow = null;
		DataRow smtSysPlDataRow = null;

		if(moInfo.getInt("phase_type") == 2) {
			var in = DataRowImpl.create();
			in.setString("org_code", moInfo.getString("org_code"));
			in.setString("mo_code", moInfo.getString("mo_code"));
			// Both tracking branches below read twoway_whole_type and t_qty_type from this row.
			bsMoSmtDataRow = checkHelper.checkData("bs_mo_smt", in, 1L);

			if(moInfo.existsAndNotEmpty("pl_code")) {
				// pl_code is added to the same parameter row. The bs_pl_smt lookup therefore also
				// carries org_code and mo_code.
				in.setString("pl_code", moInfo.getString("pl_code"));
				bsPlSmtDataRow = checkHelper.checkData("bs_pl_smt", in, 0L);

				var sql = "select * from smt_syspl where org_code =:org_code and pl_code =:pl_code";
				smtSysPlDataRow = masterDaoHelper.selectOne(sql, in);
			}
		}


		DataRow lbTrackWpInfo = null;
		if(mesWpContext.existsAndNotEmpty("lb_track_wp_info")) {
			lbTrackWpInfo = mesWpContext.getObject("lb_track_wp_info", DataRow.class);
		}

		DataRow spareLbTrackWpInfo = null;
		if(mesWpContext.existsAndNotEmpty("spare_lbtrack_lb_info")) {
			spareLbTrackWpInfo = mesWpContext.getObject("spare_lbtrack_lb_info", DataRow.class);
		}

		// The spare-tracking block and the regular block run independently. Each may insert its
		// own rows in one call.
		if(null != spareLbTrackWpInfo) {
			List<DataRow> mesMoLbTrackDtos = new ArrayList<>();
			var sql = "select lb_code from mes_mo_lb_track\n" +
					" where org_code =:org_code and mo_code =:mo_code and lb_code in (:lb_code) and created_date between :before_date and :after_date";
			// The filter and its parameter must be chosen by the same twoway_whole_type test. Type
			// 0 narrows by et_side, type 1 by track_num, and any other value uses neither.
			if(0 == bsMoSmtDataRow.getInt("twoway_whole_type")) {
				sql += " and et_side =:et_side";
			} else if(1 == bsMoSmtDataRow.getInt("twoway_whole_type")) {
				sql += " and track_num =:track_num";
			}

			DataRow param = DataRowImpl.create();
			param.setString("org_code", moInfo.getString("org_code"));
			param.setString("mo_code", moInfo.getString("mo_code"));
			// The search window runs from the MO's creation up to one day past the current server
			// time. This lets rows written today still match.
			param.setDate("before_date", moInfo.getDate("created_date"));
			param.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

			if(0 == bsMoSmtDataRow.getInt("twoway_whole_type")) {
				param.setInt("et_side", mesWpContext.getInt("et_side"));
			} else if(1 == bsMoSmtDataRow.getInt("twoway_whole_type")) {
				param.setInt("track_num", mesWpContext.getInt("track_num"));
			}

			List<String> lbCodeList = lbList.stream().map(obj -> obj.getString("lb_code")).collect(Collectors.toList());
			// Lot codes go into IN lists in groups of 200 to bound each list. The same groups are
			// reused for the mes_mo_lbwp_uno queries further down.
			List<List<String>> grpList = BsUtils.splitList(lbCodeList,200);
			List<DataRow> mesMoLbTrackList = new ArrayList<>();
			for(var grp : grpList) {
				param.setObject("lb_code", grp);
				var dataTable = masterDaoHelper.select(sql, param);
				mesMoLbTrackList.addAll(dataTable.getRows());
			}

			// Lots already tracked for this MO, side or track are skipped below, so the same lot
			// is not inserted twice.
			List<String> existsLbCodeList = mesMoLbTrackList.stream().map(mesMoLbTrack -> mesMoLbTrack.getString("lb_code")).collect(Collectors.toList());
			DataRow nextSpareLbTrackWpInfo = null;
			if(mesWpContext.existsAndNotEmpty("next_spare_lbtrack_lb_info")) {
				nextSpareLbTrackWpInfo = mesWpContext.getObject("next_spare_lbtrack_lb_info", DataRow.class);
			}

			List<DataRow> addLbTrackList = new ArrayList<>(lbList.size());
			if(null != nextSpareLbTrackWpInfo) { // 下一工序不为空
				for(var lbInfo : lbList) {
					if(lbInfo.getInt("final_rs") != 1) continue;
					if(existsLbCodeList.contains(lbInfo.getString("lb_code"))) continue;
					if(nextSpareLbTrackWpInfo.existsAndNotEmpty("par_wp_grp")) {
						// When the next step belongs to a parallel group, the current step must be
						// in that same group. Otherwise the step ids must be equal.
						if(wpInfo.existsAndIsEmpty("par_wp_grp") || !nextSpareLbTrackWpInfo.getString("par_wp_grp").equals(wpInfo.getString("par_wp_grp"))) continue;
					} else {
						if(!nextSpareLbTrackWpInfo.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id"))) continue;
					}
					addLbTrackList.add(lbInfo);
				}
			}


			DataRow prevSpareLbTrackWpInfo = null;
			if(mesWpContext.existsAndNotEmpty("prev_spare_lbtrack_lb_info")) {
				prevSpareLbTrackWpInfo = mesWpContext.getObject("prev_spare_lbtrack_lb_info", DataRow.class);
			}

			if(null != prevSpareLbTrackWpInfo) {
				List<DataRowImpl> mesMoLbwpUnoDtoList = new ArrayList<>();
				List<String> parWpGrpList = new ArrayList<>();
				Map<String, List<DataRowImpl>> mesMoLbWpUnoByLbCodeMap = new HashMap<>();
				if(prevSpareLbTrackWpInfo.existsAndNotEmpty("par_wp_grp")) {
					var parWpGrp = prevSpareLbTrackWpInfo.getString("par_wp_grp");
					var bsMoTpwpForms = (List<DataRow>) mesWpContext.getObject("mo_tpwps", List.class);
					if(null != bsMoTpwpForms) {
						// This collects the mo_tpwp_id of every step in the previous step's
						// parallel group. Its size is the pass count a lot needs below.
						parWpGrpList = bsMoTpwpForms.stream().filter(m -> m.existsAndNotEmpty("par_wp_grp") &&
								m.getString("par_wp_grp").equals(parWpGrp)).map(m -> m.getString("mo_tpwp_id")).collect(Collectors.toList());
						var dataRow = DataRowImpl.create();
						dataRow.setString("org_code", mesWpContext.getString("org_code"));
						dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
						dataRow.setString("par_wp_grp", prevSpareLbTrackWpInfo.getString("par_wp_grp"));
						dataRow.setInt("wp_rs", 1);
						dataRow.setObject("mo_tpwp_id", parWpGrpList);
						sql = "select lb_code from mes_mo_lbwp_uno\n" +
								" where org_code =:org_code and mo_code =:mo_code and par_wp_grp =:par_wp_grp and lb_code in (:lb_code) and wp_rs =:wp_rs and mo_tpwp_id in (:mo_tpwp_id) ";
						for(var grp : grpList) {
							dataRow.setObject("lb_code", grp);
							var dataTable = masterDaoHelper.select(sql, dataRow);
							mesMoLbwpUnoDtoList.addAll(dataTable.getRows());
						}
						mesMoLbWpUnoByLbCodeMap = mesMoLbwpUnoDtoList.stream().collect(Collectors.groupingBy(mesMoLbwpUno -> mesMoLbwpUno.getString("lb_code")));
					}
				}

				for(var lbInfo : lbList) {
					if(lbInfo.getInt("final_rs") != 1) continue;
					if(existsLbCodeList.contains(lbInfo.getString("lb_code"))) continue;
					if(prevSpareLbTrackWpInfo.existsAndNotEmpty("par_wp_grp")) {
						List<DataRowImpl> temp = mesMoLbWpUnoByLbCodeMap.get(lbInfo.getString("lb_code"));
						// A lot enters the list only when its passed (wp_rs 1) mes_mo_lbwp_uno row
						// count equals the number of steps in the parallel group. For example,
						// with 3 steps in the group and 2 rows for the lot, the lot is skipped.
						// Other par_wp_grp_type values add the lot without this count. If mo_tpwps
						// was null, both the count and the size are 0, so the lot passes.
						if(prevSpareLbTrackWpInfo.getInt("par_wp_grp_type") == 1 && (temp == null ? 0 : temp.size()) != parWpGrpList.size()) continue;
					} else {
						if(!prevSpareLbTrackWpInfo.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id"))) continue;
					}
					addLbTrackList.add(lbInfo);
				}
			}

			if(addLbTrackList.size() > 0) {
				for(var lbInfo : addLbTrackList) {
					var mesMoLbTrackDto = DataRowImpl.create();
					// Each row takes its own sequence value.
					mesMoLbTrackDto.setLong("lbtrack_inc", masterDaoHelper.getSequenceValue("lbtrack_inc"));
					mesMoLbTrackDto.setString("org_code", moInfo.getString("org_code"));
					mesMoLbTrackDto.setString("mo_code", moInfo.getString("mo_code"));
					mesMoLbTrackDto.setString("lb_code", lbInfo.getString("lb_code"));
					// lb_qty stays 0 unless the MO's lbstat_type is 2, in which case the lot's
					// quantity is copied.
					mesMoLbTrackDto.setNumeric("lb_qty", BigDecimal.ZERO);
					if(moInfo.getInt("lbstat_type") == 2) {
						mesMoLbTrackDto.setNumeric("lb_qty", lbInfo.getNumeric("lb_qty"));
					}

					mesMoLbTrackDto.setString("pl_code", moInfo.getString("pl_code"));
					// The row is stamped with the tracking step's id, not the current step's.
					mesMoLbTrackDto.setString("mo_tpwp_id", spareLbTrackWpInfo.getString("mo_tpwp_id"));
					var etSide = 0;
					if(mesWpContext.existsAndNotEmpty("et_side")) etSide = mesWpContext.getInt("et_side");
					var trackNum = 0;
					if(mesWpContext.existsAndNotEmpty("track_num")) trackNum = mesWpContext.getInt("track_num");

					// An unset or zero side falls back to the MO's bom_side. A two-way MO with
					// t_qty_type 4 always uses bom_side, even when the context gives a side.
					if(etSide == 0) etSide = moInfo.getInt("bom_side");
					if("y".equals(moInfo.getString("is_twoway")) && bsMoSmtDataRow.getInt("t_qty_type") == 4) {
						etSide = moInfo.getInt("bom_side");
					}
					mesMoLbTrackDto.setInt("lbsrc_type", 0); //默认异材料仓
					// The source is 1 when the line's smt_mtrlloc_src is 1, or when any smt_syspl
					// row exists for the line. Both rows stay null when the MO has no pl_code.
					if((null != bsPlSmtDataRow && bsPlSmtDataRow.getInt("smt_mtrlloc_src") == 1) || null != smtSysPlDataRow) { //同材料仓
						mesMoLbTrackDto.setInt("lbsrc_type", 1);
					}
					mesMoLbTrackDto.setInt("et_side", etSide);
					mesMoLbTrackDto.setInt("track_num", trackNum);
					mesMoLbTrackDto.setString("is_post", "n");
					mesMoLbTrackDtos.add(mesMoLbTrackDto);
				}

				// All rows are written in one insert, after every row has been built.
				masterDaoHelper.insertTable("mes_mo_lb_track", mesMoLbTrackDtos);
			}

		}

		// This mirrors the spare block above. It reads lb_track_wp_info and the
		// next_/prev_lb_track_wp_info keys instead.
		if(null != lbTrackWpInfo) {
			List<DataRow> mesMoLbTrackDtos = new ArrayList<>();
			var sql = "select lb_code from mes_mo_lb_track\n" +
					" where org_code =:org_code and mo_code =:mo_code and lb_code in (:lb_code) and created_date between :before_date and :after_date";
			if(0 == bsMoSmtDataRow.getInt("twoway_whole_type")) {
				sql += " and et_side =:et_side";
			} else if(1 == bsMoSmtDataRow.getInt("twoway_whole_type")) {
				sql += " and track_num =:track_num";
			}

			DataRow param = DataRowImpl.create();
			param.setString("org_code", moInfo.getString("org_code"));
			param.setString("mo_code", moInfo.getString("mo_code"));
			param.setDate("before_date", moInfo.getDate("created_date"));
			param.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

			if(0 == bsMoSmtDataRow.getInt("twoway_whole_type")) {
				param.setInt("et_side", mesWpContext.getInt("et_side"));
			} else if(1 == bsMoSmtDataRow.getInt("twoway_whole_type")) {
				param.setInt("track_num", mesWpContext.getInt("track_num"));
			}

			List<String> lbCodeList = lbList.stream().map(obj -> obj.getString("lb_code")).collect(Collectors.toList());
			List<List<String>> grpList = BsUtils.splitList(lbCodeList,200);
			List<DataRow> mesMoLbTrackList = new ArrayList<>();
			for(var grp : grpList) {
				param.setObject("lb_code", grp);
				var dataTable = masterDaoHelper.select(sql, param);
				mesMoLbTrackList.addAll(dataTable.getRows());
			}

			List<String> existsLbCodeList = mesMoLbTrackList.stream().map(mesMoLbTrack -> mesMoLbTrack.getString("lb_code")).collect(Collectors.toList());
			DataRow nextLbTrackWpInfo = null;
			if(mesWpContext.existsAndNotEmpty("next_lb_track_wp_info")) {
				nextLbTrackWpInfo = mesWpContext.getObject("next_lb_track_wp_info", DataRow.class);
			}

			List<DataRow> addLbTrackList = new ArrayList<>(lbList.size());
			if(null != nextLbTrackWpInfo) { // 下一工序不为空
				for(var lbInfo : lbList) {
					if(lbInfo.getInt("final_rs") != 1) continue;
					if(existsLbCodeList.contains(lbInfo.getString("lb_code"))) continue;
					if(nextLbTrackWpInfo.existsAndNotEmpty("par_wp_grp")) {
						if(wpInfo.existsAndIsEmpty("par_wp_grp") || !nextLbTrackWpInfo.getString("par_wp_grp").equals(wpInfo.getString("par_wp_grp"))) continue;
					} else {
						if(!nextLbTrackWpInfo.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id"))) continue;
					}
					addLbTrackList.add(lbInfo);
				}
			}

			DataRow prevLbTrackWpInfo = null;
			if(mesWpContext.existsAndNotEmpty("prev_lb_track_wp_info")) {
				prevLbTrackWpInfo = mesWpContext.getObject("prev_lb_track_wp_info", DataRow.class);
			}

			if(null != prevLbTrackWpInfo) {
				List<DataRowImpl> mesMoLbwpUnoDtoList = new ArrayList<>();
				List<String> parWpGrpList = new ArrayList<>();
				Map<String, List<DataRowImpl>> mesMoLbWpUnoByLbCodeMap = new HashMap<>();
				if(prevLbTrackWpInfo.existsAndNotEmpty("par_wp_grp")) {
					var parWpGrp = prevLbTrackWpInfo.getString("par_wp_grp");
					var bsMoTpwpForms = (List<DataRow>) mesWpContext.getObject("mo_tpwps", List.class);
					if(null != bsMoTpwpForms) {
						parWpGrpList = bsMoTpwpForms.stream().filter(m -> m.existsAndNotEmpty("par_wp_grp") &&
								m.getString("par_wp_grp").equals(parWpGrp)).map(m -> m.getString("mo_tpwp_id")).collect(Collectors.toList());
						sql = "select lb_code from mes_mo_lbwp_uno\n" +
								" where org_code =:org_code and mo_code =:mo_code and par_wp_grp =:par_wp_grp and lb_code in (:lb_code) and wp_rs =:wp_rs and mo_tpwp_id in (:mo_tpwp_id) ";
						var dataRow = DataRowImpl.create();
						dataRow.setString("org_code", mesWpContext.getString("org_code"));
						dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
						dataRow.setString("par_wp_grp", prevLbTrackWpInfo.getString("par_wp_grp"));
						dataRow.setInt("wp_rs", 1);
						dataRow.setObject("mo_tpwp_id", parWpGrpList);
						for(var grp : grpList) {
							dataRow.setObject("lb_code", grp);
							var dataTable = masterDaoHelper.select(sql, dataRow);
							mesMoLbwpUnoDtoList.addAll(dataTable.getRows());
						}
						mesMoLbWpUnoByLbCodeMap = mesMoLbwpUnoDtoList.stream().collect(Collectors.groupingBy(mesMoLbwpUno -> mesMoLbwpUno.getString("lb_code")));
					}
				}

				for(var lbInfo : lbList) {
					if(lbInfo.getInt("final_rs") != 1) continue;
					if(existsLbCodeList.contains(lbInfo.getString("lb_code"))) continue;
					if(prevLbTrackWpInfo.existsAndNotEmpty("par_wp_grp")) {
						List<DataRowImpl> temp = mesMoLbWpUnoByLbCodeMap.get(lbInfo.getString("lb_code"));
						if(prevLbTrackWpInfo.getInt("par_wp_grp_type") == 1 && (temp == null ? 0 : temp.size()) != parWpGrpList.size()) continue;
					} else {
						if(!prevLbTrackWpInfo.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id"))) continue;
					}
					addLbTrackList.add(lbInfo);
				}
			}

			if(addLbTrackList.size() > 0) {
				for(var lbInfo : addLbTrackList) {
					var mesMoLbTrackDto = DataRowImpl.create();
					mesMoLbTrackDto.setLong("lbtrack_inc", masterDaoHelper.getSequenceValue("lbtrack_inc"));
					mesMoLbTrackDto.setString("org_code", moInfo.getString("org_code"));
					mesMoLbTrackDto.setString("mo_code", moInfo.getString("mo_code"));
					mesMoLbTrackDto.setString("lb_code", lbInfo.getString("lb_code"));
					mesMoLbTrackDto.setNumeric("lb_qty", BigDecimal.ZERO);
					if(moInfo.getInt("lbstat_type") == 2) {
						mesMoLbTrackDto.setNumeric("lb_qty", lbInfo.getNumeric("lb_qty"));
					}
					mesMoLbTrackDto.setString("pl_code", moInfo.getString("pl_code"));
					mesMoLbTrackDto.setString("mo_tpwp_id", lbTrackWpInfo.getString("mo_tpwp_id"));
					var etSide = 0;
					if(mesWpContext.existsAndNotEmpty("et_side")) etSide = mesWpContext.getInt("et_side");
					var trackNum = 0;
					if(mesWpContext.existsAndNotEmpty("track_num")) trackNum = mesWpContext.getInt("track_num");

					if(etSide == 0) etSide = moInfo.getInt("bom_side");
					if("y".equals(moInfo.getString("is_twoway")) && bsMoSmtDataRow.getInt("t_qty_type") == 4) {
						etSide = moInfo.getInt("bom_side");
					}
					mesMoLbTrackDto.setInt("lbsrc_type", 0); //默认异材料仓
					if((null != bsPlSmtDataRow && bsPlSmtDataRow.getInt("smt_mtrlloc_src") == 1) || null != smtSysPlDataRow) { //同材料仓
						mesMoLbTrackDto.setInt("lbsrc_type", 1);
					}
					mesMoLbTrackDto.setInt("et_side", etSide);
					mesMoLbTrackDto.setInt("track_num", trackNum);
					mesMoLbTrackDto.setString("is_post", "n");
					mesMoLbTrackDtos.add(mesMoLbTrackDto);
				}
				masterDaoHelper.insertTable("mes_mo_lb_track", mesMoLbTrackDtos);
			}

		}

	}

	/**
	 * 校验是否需要撤消批次
	 * @param revokeWp 撤消工序
	 */
	private void checkLbRevoke(DataRow mesWpContext, DataRow revokeWp){
		// Routes the revoke by lot count. More than one lot goes to lbRevoke; otherwise the first
		// lot goes to lbRevokeByGrps.
		var moInfo = mesWpContext.getObject("mo_info", DataRow.class);
		var mesMoLbclDataRow = DataRowImpl.create();
		mesMoLbclDataRow.setInt("cl_lau_type",1);

		//获取所有结果的批次数据
		List<DataRowImpl> allLbs = getFinalLbList(mesWpContext, true);
		if(allLbs.size() > 1){
			//多批次撤消
			moInfo.setObject("mo_tpwps", mesWpContext.getObject("mo_tpwps"));
			moInfo.setObject("mo_tpstrus", mesWpContext.getObject("mo_tpstrus"));

			if(mesWpContext.existsAndNotEmpty("lb_track_wp_info")) {
				moInfo.setObject("lb_track_wp_info", mesWpContext.getObject("lb_track_wp_info", DataRow.class));
			}

			if(mesWpContext.existsAndNotEmpty("spare_lbtrack_lb_info")) {
				moInfo.setObject("spare_lbtrack_lb_info", mesWpContext.getObject("spare_lbtrack_lb_info", DataRow.class));
			}

			lbRevoke(mesMoLbclDataRow,moInfo,allLbs, revokeWp);
		}else{
			// With an empty lot list, get(0) throws IndexOutOfBoundsException.
			lbRevokeByGrps(mesMoLbclDataRow,moInfo,allLbs.get(0), revokeWp);
		}
	}

	/**
	 * Takes the rows from new_lbs when present. Otherwise it takes each cur_lbs row followed by
	 * its grp_other_lbs rows. When excludeLbUnknown is true, rows with final_rs 99 are dropped.
	 */
	private List<DataRowImpl> getFinalLbList(DataRow mesWpContext, boolean excludeLbUnknown)
	{
		List<DataRowImpl> finalLbList = new ArrayList<>();
		if (mesWpContext.existsAndNotEmpty("new_lbs"))
		{
			DataTable newLbDataTable = mesWpContext.getObject("new_lbs", DataTable.class);
			for (DataRowImpl newLb : newLbDataTable.getRows())
			{
				finalLbList.add(newLb);
			}
		}
		else
		{
			DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
			for (DataRowImpl curLb : curLbDataTable.getRows())
			{
				if (curLb.getInt("final_rs") != 99 || !excludeLbUnknown)
				{
					finalLbList.add(curLb);
				}

				// Group rows are still visited when their parent was dropped, and each one is
				// filtered on its own final_rs.
				if (curLb.existsAndNotEmpty("grp_other_lbs"))
				{
					List<DataRowImpl> lbsGrpList = (List<DataRowImpl>)curLb.getObject("grp_other_lbs", List.class);
					for (DataRowImpl curLbGrp : lbsGrpList)
					{
						if (curLbGrp.getInt("final_rs") == 99 && excludeLbUnknown)
						{
							continue;
						}

						finalLbList.add(curLbGrp);
					}
				}
			}
		}

		return finalLbList;
	}

	/**
	 * Changes from every related procedure are collected first and written once after the loop,
	 * one batch per table. The method returns early for a retest, an empty label list, or
	 * phase_type 2 when checkSmtDevBjoint is false.
	 */
	private void checkMoMtrl(DataRow mesWpContext) {
		if ("y".equals(mesWpContext.getString("is_retest_wp"))) {
			return;
		}

		List<DataRow> useMtrlList = (List<DataRow>) mesWpContext.getObject("final_lb_list", List.class);
		//使用的标签，如果标签小于1则返回
		if (useMtrlList.size() < 1) {
			return;
		}

		DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
		DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
		if (moInfo.getInt("phase_type") == 2) {
			if (!checkSmtDevBjoint(moInfo)) {
				return;
			}
		}

		// Without relation_wps the loop does not run and nothing is written.
		List<DataRow> tpwpDbList = new ArrayList<>();
		if (mesWpContext.existsAndNotEmpty("relation_wps")) {
			tpwpDbList = (List<DataRow>) mesWpContext.getObject("relation_wps", List.class);
		}

		List<DataRowImpl> bsMoMtrllocList = this.getMoMtrllocsByMo(moInfo);  //获取生产用材料列表
		List<DataRow> mesMoMtrlLdParams = new ArrayList<>();
		List<DataRow> bsLpnStockParams = new ArrayList<>();
		List<DataRow> bsMnLpnParams = new ArrayList<>();
		List<DataRow> msdParams = new ArrayList<>();
		List<BsLogDto> bsLogList = new ArrayList<>();
		List<DataRow> mesMoTraceMtrlList = new ArrayList<>();

		for (int i = 0; i < tpwpDbList.size(); i++) {
			DataRow bsMoTpwpDataRow = tpwpDbList.get(i);  //当前工序或相关工序
			DataRow bsMoProgWpDataRow = wpInfo.getObject("bs_mo_prog_wp", DataRow.class);

			// 检查生产单是否已完成
			boolean flag = false;
			// With cal_res_type 1 the order status is checked, and with 2 the progress row status.
			// A value of 4 skips the procedure. Any other cal_res_type never skips.
			if (moInfo.getInt("cal_res_type") == 1) {
				if (moInfo.getInt("mo_stat") == 4) {
					flag = true;
				}
			} else if (moInfo.getInt("cal_res_type") == 2) {
				if (null != bsMoProgWpDataRow) {
					if (bsMoProgWpDataRow.getInt("wp_stat") == 4) {
						flag = true;
					}
				}
			}

			if (flag) {
				continue;
			}

			// wu_code narrows the lookup only for the current procedure. Related procedures are
			// matched without it.
			String wuCode = bsMoProgWpDataRow.getString("wu_code");
			if (!bsMoTpwpDataRow.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id"))) {
				wuCode = null;
			}

			// mes_mo_mtrl_ld
			List<DataRowImpl> mesMoMtrlLdList = mesLbScanCheckService.getMoMtrlLdsByMo(moInfo, bsMoTpwpDataRow, wuCode);
			if (mesMoMtrlLdList.size() == 0) {
				continue;
			}

			if (mesMoMtrlLdList != null && mesMoMtrlLdList.size() > 0) {
				Iterator<DataRowImpl> iterator = mesMoMtrlLdList.iterator();
				while (iterator.hasNext()) {
					DataRow mesMoMtrlLdDataRow = iterator.next();
					String isLdQc = mesMoMtrlLdDataRow.getString("is_ld_qc");
					int ldQcQlty = mesMoMtrlLdDataRow.getInt("ld_qc_qlty");
					// Rows that need loading inspection and have a result of 0 are left out of
					// deduction.
					if (isLdQc.equals("y") && ldQcQlty == 0) { //移除需上料检验且检验结果为0的记录
						iterator.remove();
					}
				}
			}
			List<String> lbCodeList = useMtrlList.stream().map(obj -> obj.getString("lb_code")).collect(Collectors.toList());  //使用标签
			// When is_tf_lb is y and exactly one label is used, the lookup checks all current
			// labels instead of the used one.
			if ("y".equals(bsMoTpwpDataRow.getString("is_tf_lb")) && useMtrlList.size() == 1) {
				lbCodeList.clear();
				DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
				List<String> tfLbCodeList = curLbDataTable.stream().map(curLb -> curLb.getString("lb_code")).collect(Collectors.toList()); //当前标签
				lbCodeList.addAll(tfLbCodeList);  
			}

			// Labels are queried in chunks of 200 to keep each IN list bounded. For example, 450
			// labels give three queries of 200, 200 and 50, and their rows are merged into one
			// table.
			List<List<String>> grpList = BsUtils.splitList(lbCodeList, 200);  //按200个一组拆分标签
			DataTable dataTable = new DataTable();
			for (List<String> grp : grpList) {
				DataRow dataRow = DataRowImpl.create();
				dataRow.setString("org_code", wpInfo.getString("org_code")); //机构号
				dataRow.setString("mo_code", wpInfo.getString("mo_code"));  //生产单
				dataRow.setString("cl_mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));  //当前工序
				dataRow.setObject("lb_code", grp);
				dataRow.setDate("before_date", moInfo.getDate("created_date"));  //生产单创建日期
				// The search window runs from the order's creation date to one day after the
				// server time.
				dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));  //服务器时间加一天
				String sql = "select lb_code from mes_mo_lbcl_dt mmld\n" +
						" where mmld.lb_code in (:lb_code) and mmld.cl_mo_tpwp_id =:cl_mo_tpwp_id and mmld.created_date between :before_date and :after_date";
				DataTable grpDataTable = masterDaoHelper.select(sql, dataRow);
				dataTable.addRows(grpDataTable.getRows());
			}

			BigDecimal revokeQty = BigDecimal.ZERO;
			// revokeQty is the total lb_qty of the current labels that are already recorded. It
			// stays zero unless the is_tf_lb single-label case applies and records were found.
			if ("y".equals(bsMoTpwpDataRow.getString("is_tf_lb")) && useMtrlList.size() == 1 && dataTable.isNotEmpty()) {
				//如果工序 is_tf_lb 为 y，且当前使用标签仅为一个时
				lbCodeList = dataTable.stream().map(m -> m.getString("lb_code")).collect(Collectors.toList());
				DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class); //当前标签
				List<String> finalLbCodeList = lbCodeList;
				List<DataRow> temp = curLbDataTable.stream().filter(mesMoLb -> finalLbCodeList.contains(mesMoLb.getString("lb_code"))).collect(Collectors.toList()); //已有记录的当前标签
				if (temp.size() > 0) { //当前标签至少一个
					for (DataRow curLb : temp) {
						revokeQty = NumberUtils.add(revokeQty, curLb.getNumeric("lb_qty"));//当前标签数量累加
					}
				}
			}

			if (mesWpContext.existsAndNotEmpty("cl_code")) {
				bsMoTpwpDataRow.setString("cl_code", mesWpContext.getString("cl_code"));
			}

			if (dataTable.isNotEmpty())
			{
				// Only used labels with no mes_mo_lbcl_dt record for the current procedure go on
				// to deduction. If every used label already has one, this procedure is skipped.
				lbCodeList = dataTable.stream().map(m -> m.getString("lb_code")).collect(Collectors.toList());
				List<String> finalLbCodeList = lbCodeList;

				List<DataRow> temp = useMtrlList.stream().filter(mesMoLb -> !finalLbCodeList.contains(mesMoLb.getString("lb_code"))).collect(Collectors.toList()); //尚无记录的使用标签
				if (temp.size() < 1) {
					continue;
				}

				produceDedCutMtrlLd(moInfo, temp, revokeQty, bsMoTpwpDataRow, bsMoMtrllocList, mesMoMtrlLdList,
						mesMoMtrlLdParams, bsLpnStockParams, bsMnLpnParams, bsLogList, mesMoTraceMtrlList, msdParams);

			} else {
				produceDedCutMtrlLd(moInfo, useMtrlList, revokeQty, bsMoTpwpDataRow, bsMoMtrllocList, mesMoMtrlLdList,
						mesMoMtrlLdParams, bsLpnStockParams, bsMnLpnParams, bsLogList, mesMoTraceMtrlList, msdParams);
			}
		}

		if (mesMoMtrlLdParams.size() > 0) {
			masterDaoHelper.updateTable("mes_mo_mtrl_ld", mesMoMtrlLdParams);
		}

		if (bsLpnStockParams.size() > 0) {
			masterDaoHelper.updateTable("bs_lpn_stock", bsLpnStockParams);
		}

		if (bsMnLpnParams.size() > 0) {
			masterDaoHelper.updateTable("bs_mn_lpn", bsMnLpnParams);
		}

		if (bsLogList.size() > 0) {
			bsService.insertBsLog(bsLogList);
		}

		
		if (mesMoTraceMtrlList.size() > 0) {
			masterDaoHelper.insertTable("mes_mo_trace_mtrl", mesMoTraceMtrlList);
		}

		if (msdParams.size() > 0) {
			for (DataRow msdDataRow : msdParams) {
				wmsMsdManageService.disposeCheckPacketLpn(msdDataRow);
				wmsMsdManageService.disposeSaveLpnPacket(msdDataRow);
			}
		}
	}

    /**
     * 生产投料, 对标 生产投料作业
     *
     * @param moInfo
     * @param useMtrlLbList 使用的物料批次
     * @param revokeQty 撤销的物料数量
     * @param bsMoTpwpDataRow 对应的模板工艺工序信息
     * @param bsMoMtrllocDataRowList 对应的物料投点信息
     * @param mesMoMtrlLdDataRowList 币补的物料批次
     * @param updateMesMoMtrlLdList 要扣料的批次
     * @param updateBsLpnStockList 要更新库存LPN数据
     * @param updateBsMnLpnList 要更新MN_LPN数据
     * @param bsLogList 需要添加的日志
     * @param mesMoTraceMtrlDataRowList 需要添加的批次追溯数据
     * @param updateMsdList 要更新的全自动仓库
     */
    private void produceDedCutMtrlLd(DataRow moInfo, List<DataRow> useMtrlLbList, BigDecimal revokeQty,
                                    DataRow bsMoTpwpDataRow, List<DataRowImpl> bsMoMtrllocDataRowList,
                                    List<DataRowImpl> mesMoMtrlLdDataRowList, List<DataRow> updateMesMoMtrlLdList,
                                    List<DataRow> updateBsLpnStockList, List<DataRow> updateBsMnLpnList,
                                    List<BsLogDto> bsLogList, List<DataRow> mesMoTraceMtrlDataRowList,
                                     List<DataRow> updateMsdList)
    {
        String orgCode = moInfo.getString("org_code");
        String moCode = moInfo.getString("mo_code");

        //获取对应的物料投点信息
        String wpCode = bsMoTpwpDataRow.getString("wp_code");
        List<DataRowImpl> bsMoMtrllocFormsByWp = getMoMtrllocsByWp(wpCode, bsMoMtrllocDataRowList);
        // A step with no material points makes no changes at all.
        if (bsMoMtrllocFormsByWp == null || bsMoMtrllocFormsByWp.size() <= 0) {
            return;
        }

        //计算要消耗的批次数量
        BigDecimal totalLbQty = BigDecimal.ZERO;
        for (DataRow mesMoLb : useMtrlLbList) {
            BigDecimal lbQty = BigDecimal.ZERO;
            //判断工序是否有转批
            if ("y".equals(bsMoTpwpDataRow.getString("is_tf_lb"))) {
                // On transfer-batch steps, the consumed quantity is lb_qty minus trans_qty minus
                // revokeQty. This value is not capped by init_lb_qty and can be negative.
                lbQty = NumberUtils.subtract(mesMoLb.getNumeric("lb_qty"), mesMoLb.getNumeric("trans_qty"))
                        .subtract(revokeQty);
            } else {
                lbQty = mesMoLb.getNumeric("lb_qty");
                //判断是否启动了NG判定类型
                if (mesMoLb.existsAndNotEmpty("ng_judge_type") && mesMoLb.getInt("ng_judge_type") == 3) {
                    // NG judge type 3 adds ng_judge_qty to the consumed quantity.
                    lbQty = NumberUtils.add(lbQty, mesMoLb.getNumeric("ng_judge_qty"));
                }
                if (bsMoTpwpDataRow.existsAndNotEmpty("cl_code") && mesMoLb.existsAndNotEmpty("lbwp_cl_scrap_qty")) {
                    lbQty = NumberUtils.add(lbQty, mesMoLb.getNumeric("lbwp_cl_scrap_qty"));
                }
                //判断消耗的数量是否大于初始数量
                lbQty = NumberUtils.greaterEqual(lbQty, mesMoLb.getNumeric("init_lb_qty")) ? mesMoLb.getNumeric("init_lb_qty") : lbQty;
            }
            totalLbQty = NumberUtils.add(totalLbQty, lbQty);
        }

        //判断总消耗的数量是否小于等于0
        if (NumberUtils.lessEqual(totalLbQty, BigDecimal.ZERO)) {
            return;
        }

        //遍历所有点, 生产投料
        for (DataRow bsMoMtrllocDataRow : bsMoMtrllocFormsByWp) {
            //如果不是主物料就跳过
            if ("n".equals(bsMoMtrllocDataRow.getString("is_main"))) {
                continue;
            }

            //获取一个物料对应的所有LPN(Material_id)
            List<DataRowImpl> mesMoMtrlLdFormsByLoc = mesLbScanCheckService.getMoMtrlLdsByLoc(bsMoMtrllocDataRow,
                    mesMoMtrlLdDataRowList);
            String nctlLd = bsMoMtrllocDataRow.getString("nctl_ld");
            if (mesMoMtrlLdFormsByLoc == null || mesMoMtrlLdFormsByLoc.size() < 1) {
                // A main point with no loads is an error, unless nctl_ld is "y" or mo_type is 3.
                // In those cases the point is passed over silently.
                if (!"y".equals(nctlLd) && moInfo.getInt("mo_type") != 3) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0866", new Object[] { bsMoMtrllocDataRow.getString("main_code")}));
                }
            } else {
                /*
                 * Filters and sorts mesMoMtrlLdFormsByLoc based on the given logic.
                 *
                 * The filtering `.filter(mesMoMtrlLd -> DateTimeUtils.greater(mesMoMtrlLd.getDate("ld_date"),
                 * moInfo.getDate("tb_date")))` keeps only records where the `ld_date` of the material load is greater
                 * than the `tb_date` of the mo.
                 *
                 * The sorting `.sorted(Comparator.comparing(j -> j.getLong("ld_inc"), Comparator.reverseOrder()))`
                 * orders the filtered results in descending order based on the `ld_inc` value.
                 *
                 * The `.collect(Collectors.toList())` collects the processed results into a new list, `filterList`.
                 */
                List<DataRowImpl> filterList = mesMoMtrlLdFormsByLoc.stream().filter(mesMoMtrlLd
                                -> DateTimeUtils.greater(mesMoMtrlLd.getDate("ld_date"), moInfo.getDate("tb_date")))
                        .sorted(Comparator.comparing(j -> j.getLong("ld_inc"), Comparator.reverseOrder()))
                        .collect(Collectors.toList());
                // The filtered loads are sorted by ld_inc in descending order, so the first one is
                // the load with the highest ld_inc whose ld_date is after the order's tb_date. If
                // that load has mtrlld_src 1, this point is not deducted and only gets trace rows.
                // If no load passes the filter, deduction goes ahead as normal.
                if (filterList.size() > 0) {
                    DataRow lastMesMoMtrlLd = filterList.get(0);
                    //判断最后一个物料是否是币补的
                    if (lastMesMoMtrlLd.getInt("mtrlld_src") == 1) {
                        //是币补, 不需要进行扣料, 直接存追溯数据
                        //遍历所有使用批次，生成追溯数据
                        for (DataRow mesMoLb : useMtrlLbList) {
                            // Rows without an lpn get "-" in the trace, and et_side is always 0.
                            DataRow mesMoTraceMtrlDataRow = DataRowImpl.create();
                            mesMoTraceMtrlDataRow.setString("mtrl_trace_id", uuidHelper.next());
                            mesMoTraceMtrlDataRow.setString("org_code", orgCode);
                            mesMoTraceMtrlDataRow.setLong("ld_inc", lastMesMoMtrlLd.getLong("ld_inc"));
                            mesMoTraceMtrlDataRow.setString("mo_code", moCode);
                            mesMoTraceMtrlDataRow.setString("mtrl_code", lastMesMoMtrlLd.getString("mtrl_code"));
                            mesMoTraceMtrlDataRow.setString("lpn_id", lastMesMoMtrlLd.getString("lpn_id"));
                            if (lastMesMoMtrlLd.existsAndNotEmpty("lpn")) {
                                mesMoTraceMtrlDataRow.setString("lpn", lastMesMoMtrlLd.getString("lpn"));
                            } else {
                                mesMoTraceMtrlDataRow.setString("lpn", "-");
                            }
                            mesMoTraceMtrlDataRow.setString("lb_code", mesMoLb.getString("lb_code"));
                            mesMoTraceMtrlDataRow.setInt("et_side", 0);
                            mesMoTraceMtrlDataRowList.add(mesMoTraceMtrlDataRow);
                        }
                        // This skips the stock check and the deduction for this point. Each used
                        // batch still gets exactly one trace row, pointing at that latest load.
                        continue;
                    }
                }

                //计算本次消耗的数量
                BigDecimal prodDosage = bsMoMtrllocDataRow.getNumeric("prod_dosage");
                // A zero prod_dosage is treated as 1 so the division below cannot fail. The
                // quantity to deduct is totalLbQty / prodDosage rounded half-up to 2 places, then
                // times dosage. For example, 10 / 3 gives 3.33, and 3.33 times 2 gives 6.66.
                if (NumberUtils.equal(prodDosage, BigDecimal.ZERO)) {
                    prodDosage = BigDecimal.ONE;
                }
                /*
                 * This code performs arithmetic operations on BigDecimal values with rounding and scaling.
                 *
                 * 1. `NumberUtils.divide(totalLbQty, prodDosage)`:
                 *    - Divides the `totalLbQty` variable by the `prodDosage` variable.
                 *
                 * 2. `.setScale(2, RoundingMode.HALF_UP)`:
                 *    - Rounds the result of the division to 2 decimal places.
                 *    - `RoundingMode.HALF_UP` indicates that the number will be rounded to the nearest value,
                 *      and if there is a tie (exactly halfway), it will be rounded up.
                 *
                 * 3. `NumberUtils.multiply(..., bsMoMtrllocDataRow.getNumeric("dosage"))`:
                 *    - Multiplies the rounded division result by the dosage value fetched from `bsMoMtrllocDataRow`.
                 *
                 * The final result is assigned to `useQty`, the quantity to deduct.
                 */
                BigDecimal useQty = NumberUtils.multiply(NumberUtils.divide(totalLbQty, prodDosage)
                                .setScale(2, RoundingMode.HALF_UP),
                        bsMoMtrllocDataRow.getNumeric("dosage"));

                //计算库存里面的数量
                if (mesMoMtrlLdFormsByLoc.size() > 0) {
                    // Only positive remain_qty values count towards the available stock. Negative
                    // balances do not reduce it.
                    List<BigDecimal> list = mesMoMtrlLdFormsByLoc.stream().filter(mesMoMtrlLd
                                    -> NumberUtils.greater(mesMoMtrlLd.getNumeric("remain_qty"), BigDecimal.ZERO))
                            .map(mesMoMtrlLd -> mesMoMtrlLd.getNumeric("remain_qty")).collect(Collectors.toList());
                    BigDecimal totalRemainQty = BigDecimal.ZERO;
                    for (BigDecimal remainQty : list) {
                        totalRemainQty = NumberUtils.add(totalRemainQty, remainQty);
                    }

                    // The shortage check only applies when nctl_ld is exactly "n". With any other
                    // value the deduction may exceed the total positive remain_qty, and the excess
                    // is then booked on the last load row.
                    if ("n".equals(nctlLd) && NumberUtils.greater(useQty, totalRemainQty)) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0866",
                                new Object[]{bsMoMtrllocDataRow.getString("mtrl_code")}));
                    }
                }

                //生产投料
                /*
                 * This code snippet performs a series of operations on a list of data rows.
                 *
                 * 1. Creates a new `ArrayList` named `reverseList` with an initial capacity equal to
                 *    the size of `mesMoMtrlLdFormsByLoc`. This avoids unnecessary resizing of the list.
                 *
                 * 2. Adds all elements from `mesMoMtrlLdFormsByLoc` to `reverseList`.
                 *
                 * 3. Reverses the order of the elements in the `reverseList` using `Collections.reverse()`.
                 *
                 * 4. Retrieves the first element from the reversed list and assigns it to the variable
                 *    `lastMesMoMtrlLdDataRow`, which now represents the last element in the original list.
                 */
                List<DataRowImpl> reverseList = new ArrayList<>(mesMoMtrlLdFormsByLoc.size());
                reverseList.addAll(mesMoMtrlLdFormsByLoc);
                Collections.reverse(reverseList);
                // This is the last row in the original list order. Rows are consumed front to
                // back. Every row except the last is zeroed when it cannot cover what is left, but
                // the last row takes the whole remainder, so its remain_qty can go negative.
                DataRowImpl lastMesMoMtrlLdDataRow = reverseList.get(0);
                for (DataRow mesMoMtrlLdDataRow : mesMoMtrlLdFormsByLoc) {
                    // The loop stops once the quantity is fully covered. Later loads get no update
                    // row and no trace rows.
                    if (NumberUtils.equal(useQty, BigDecimal.ZERO)) {
                        break;
                    }

                    DataRow mesMoMtrlLdUpdate = DataRowImpl.create();
                    // The old_ fields keep the values read before this change, next to the new
                    // values.
                    mesMoMtrlLdUpdate.setObject("old_ld_inc", mesMoMtrlLdDataRow.getObject("ld_inc"));
                    mesMoMtrlLdUpdate.setObject("old_remain_qty", mesMoMtrlLdDataRow.getObject("remain_qty"));
                    mesMoMtrlLdUpdate.setObject("old_used_qty", mesMoMtrlLdDataRow.getObject("used_qty"));
                    if (NumberUtils.greaterEqual(mesMoMtrlLdDataRow.getNumeric("remain_qty"), useQty)) {
                        mesMoMtrlLdUpdate.setNumeric("remain_qty", NumberUtils.subtract(mesMoMtrlLdDataRow.getNumeric("remain_qty"), useQty));
                        // A load that is used up exactly is closed with ld_stat 2. A partial use
                        // leaves ld_stat unchanged.
                        if (NumberUtils.lessEqual(mesMoMtrlLdUpdate.getNumeric("remain_qty"), BigDecimal.ZERO)) {
                            mesMoMtrlLdUpdate.setObject("old_ld_stat", mesMoMtrlLdDataRow.getObject("ld_stat"));
                            mesMoMtrlLdUpdate.setInt("ld_stat", 2);
                        }
                        useQty = BigDecimal.ZERO;
                    } else {
                        if (mesMoMtrlLdDataRow == lastMesMoMtrlLdDataRow) {
                            mesMoMtrlLdUpdate.setNumeric("remain_qty", NumberUtils.subtract(mesMoMtrlLdDataRow.getNumeric("remain_qty"), useQty));
                        } else {
                            mesMoMtrlLdUpdate.setNumeric("remain_qty", BigDecimal.ZERO);
                        }
                        // The row's full remaining quantity is subtracted, even for the last row,
                        // where the remainder was written as negative instead.
                        useQty = NumberUtils.subtract(useQty, mesMoMtrlLdDataRow.getNumeric("remain_qty"));

                        mesMoMtrlLdUpdate.setObject("old_ld_stat", mesMoMtrlLdDataRow.getObject("ld_stat"));
                        mesMoMtrlLdUpdate.setInt("ld_stat", 2);
                    }
                    // used_qty is always recomputed as ld_qty minus the new remain_qty. For
                    // example, ld_qty 50 with a new remain_qty of 0 gives 50.
                    mesMoMtrlLdUpdate.setNumeric("used_qty", NumberUtils.subtract(mesMoMtrlLdDataRow.getNumeric("ld_qty"), mesMoMtrlLdUpdate.getNumeric("remain_qty")));
                    updateMesMoMtrlLdList.add(mesMoMtrlLdUpdate);

                    //如果是领完，则将bs_lpn_stock和bs_mn_lpn领空
                    if (mesMoMtrlLdUpdate.existsAndNotEmpty("ld_stat") && mesMoMtrlLdUpdate.getInt("ld_stat") == 2) {
                        DataRow bsLpnStockUpdate = DataRowImpl.create();
                        DataRow bsLpnStockDataRow = checkHelper.checkData("bs_lpn_stock", mesMoMtrlLdDataRow, 1l);
                        bsLpnStockUpdate.setObject("old_lpn_id", bsLpnStockDataRow.getObject("lpn_id"));
                        bsLpnStockUpdate.setObject("old_is_useup", bsLpnStockDataRow.getObject("is_useup"));
                        bsLpnStockUpdate.setString("is_useup", "y");
                        updateBsLpnStockList.add(bsLpnStockUpdate);

                        DataRow bsMnLpnUpdate = DataRowImpl.create();
                        String sql = "select mn_inc, lpn_mp_stat, is_bind, remain_qty, ud_by\n" +
                                " from bs_mn_lpn where org_code =:org_code and mn_inc =:mn_inc";
                        // The bs_mn_lpn row is looked up by the load's own org_code and mn_inc.
                        DataRow bsMnLpn = masterDaoHelper.selectOne(sql, mesMoMtrlLdDataRow);

                        bsMnLpnUpdate.setObject("old_mn_inc", bsMnLpn.getObject("mn_inc"));
                        bsMnLpnUpdate.setObject("old_lpn_mp_stat", bsMnLpn.getObject("lpn_mp_stat"));
                        bsMnLpnUpdate.setObject("old_is_bind", bsMnLpn.getObject("is_bind"));
                        bsMnLpnUpdate.setObject("old_remain_qty", bsMnLpn.getObject("remain_qty"));
                        bsMnLpnUpdate.setObject("old_ud_by", bsMnLpn.getObject("ud_by"));
                        bsMnLpnUpdate.setInt("lpn_mp_stat", 3);
                        bsMnLpnUpdate.setString("is_bind", "n");
                        bsMnLpnUpdate.setNumeric("remain_qty", BigDecimal.ZERO);
                        bsMnLpnUpdate.setString("ud_by", requestHelper.getUser().getUserCode());
                        bsMnLpnUpdate.setDate("ud_date", masterDaoHelper.getServerDateTime());
                        updateBsMnLpnList.add(bsMnLpnUpdate);

                        //将出库标识改为可转出
                        if (bsLpnStockDataRow.getInt("msd_stat") == 1) {
                            DataRow wmsDataRow = DataRowImpl.create();
                            wmsDataRow.setString("org_code", bsLpnStockDataRow.getString("org_code"));
                            wmsDataRow.setString("lpn_id", bsLpnStockDataRow.getString("lpn_id"));
                            updateMsdList.add(wmsDataRow);
                        }

                        //记录日志
                        BsLogDto logDto = new BsLogDto();
                        DataRow body = logDto.getBody();
                        body.setString("org_code", orgCode);
                        body.setString("evt_code", "EVT_MES00006");
                        body.setString("evt_by", requestHelper.getUser().getUserCode());
                        body.setDate("evt_date", masterDaoHelper.getServerDateTime());
                        body.setString("lpn_id", mesMoMtrlLdDataRow.getString("lpn_id"));
                        body.setString("lpn", mesMoMtrlLdDataRow.getString("lpn"));
                        body.setString("mtrl_code", mesMoMtrlLdDataRow.getString("mtrl_code"));
                        body.setString("pl_code", bsMoMtrllocDataRow.getString("pl_code"));
                        body.setString("mo_code", bsMoMtrllocDataRow.getString("mo_code"));
                        body.setString("wp_code", bsMoMtrllocDataRow.getString("wp_code"));
                        body.setString("dev_code", bsMoMtrllocDataRow.getString("dev_code"));
                        body.setString("sub_code", bsMoMtrllocDataRow.getString("sub_code"));
                        body.setString("pos_code", bsMoMtrllocDataRow.getString("pos_code"));
                        bsLogList.add(logDto);
                    }

                    //生成批次追溯数据
                    // 遍历所有使用批次，生成追溯数据
                    for (DataRow mesMoLb : useMtrlLbList) {
                        DataRow mesMoTraceMtrlDataRow = DataRowImpl.create();
                        mesMoTraceMtrlDataRow.setString("mtrl_trace_id", uuidHelper.next());
                        mesMoTraceMtrlDataRow.setString("org_code", orgCode);
                        mesMoTraceMtrlDataRow.setLong("ld_inc", mesMoMtrlLdDataRow.getLong("ld_inc"));
                        mesMoTraceMtrlDataRow.setString("mo_code", moCode);
                        mesMoTraceMtrlDataRow.setString("mtrl_code", mesMoMtrlLdDataRow.getString("mtrl_code"));
                        mesMoTraceMtrlDataRow.setString("lpn_id", mesMoMtrlLdDataRow.getString("lpn_id"));
                        if (mesMoMtrlLdDataRow.existsAndNotEmpty("lpn")) {
                            mesMoTraceMtrlDataRow.setString("lpn", mesMoMtrlLdDataRow.getString("lpn"));
                        } else {
                            mesMoTraceMtrlDataRow.setString("lpn", "-");
                        }
                        mesMoTraceMtrlDataRow.setString("lb_code", mesMoLb.getString("lb_code"));
                        mesMoTraceMtrlDataRow.setInt("et_side", 0);
                        mesMoTraceMtrlDataRowList.add(mesMoTraceMtrlDataRow);
                    }
                }
            }
        }
    }

    /**
     * 根据制令单获取物料投点信息
     *
     * @param moInfo
     * @return
     */
    private List<DataRowImpl> getMoMtrllocsByMo(DataRow moInfo) {
        // before_date and after_date are written onto moInfo itself, so the caller's row is
        // changed. The window runs from the order's created_date to one day after the current
        // server time.
        moInfo.setDate("before_date", moInfo.getDate("created_date"));
        moInfo.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        String sql = "select mtrlloc_id, org_code, mo_code, wp_code, pl_code, dev_code, sub_code, pos_code, mtrl_code," +
                " is_main, main_code, dosage, point_str, sku_code, pos_type, fed_desc, top_dosage, bot_dosage, fbl_cmp, nctl_ld," +
                " verb_code, pole_value, track_num, is_mixed, locgrp_flag, prod_dosage from bs_mo_mtrlloc" +
                " where org_code =:org_code and mo_code =:mo_code" +
                " and created_date between :before_date and :after_date";
        DataTable dataTable = masterDaoHelper.select(sql, moInfo);
        return dataTable.getRows();
    }

    /**
     * 按工序筛选物料投点信息
     *
     * @param wpCode
     * @param bsMoMtrllocList
     * @return
     */
    private List<DataRowImpl> getMoMtrllocsByWp(String wpCode, List<DataRowImpl> bsMoMtrllocList) {
        // A null or empty list is returned as it is, so a null input stays null. The caller above
        // treats both cases as "no points".
        if (bsMoMtrllocList == null || bsMoMtrllocList.size() < 1) {
            return bsMoMtrllocList;
        }

        // Rows are kept only when their wp_code is equal to wpCode.
        return bsMoMtrllocList.stream()
                .filter(b -> b.getString("wp_code").equals(wpCode))
                .collect(Collectors.toList());
    }

    /**
     * 检查转批数据
     *
     * @param mesWpContext
     */
    private void checkTransLbs(DataRow mesWpContext) {
        //获取模板工艺工序信息
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        //判断是否有转批
        if (!wpInfo.getString("is_tf_lb").equals("y") || mesWpContext.getInt("wp_rs") != 1) {
            // The check only runs on transfer-batch steps where wp_rs is 1. Otherwise nothing is
            // checked or changed.
            return;
        }

        // new_lbs must be present before the new batches are read.
        checkHelper.checkParams(mesWpContext, new String[] { "new_lbs" }, 3L);

        //取出当前批次数量
        BigDecimal curLbQtys = BigDecimal.ZERO;
        DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
        for (DataRow curLb : curLbDataTable.getRows()) {
            // Each current batch contributes lb_qty plus lb_grp_capacity to the quantity that is
            // available for transfer.
            curLbQtys = NumberUtils.add(curLbQtys, curLb.getNumeric("lb_qty")).add(curLb.getNumeric("lb_grp_capacity"));
        }

        //新工序所需数量总和
        BigDecimal totalTransQtys = BigDecimal.ZERO;
        DataTable newLbDataTable = mesWpContext.getObject("new_lbs", DataTable.class);
        for (DataRow newLb : newLbDataTable.getRows()) {
            //判断批次类型是否符合
            if (!newLb.getString("lbtype_code").equals(wpInfo.getString("new_lbtype_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0846",
                        new Object[]{ newLb.getString("lb_code")}));
            }
            //判断工件规划条码是否存在或工件规划是否符合
            if (newLb.existsAndNotEmpty("mo_tpwp_id")
                    && !newLb.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id"))) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0847",
                        new Object[]{newLb.getString("lb_code")}));
            }
            //判断批次数是否超过批次上限
            BigDecimal newLbQty = newLb.getNumeric("lb_qty");
            // A new batch must still be below its init_lb_qty. A batch that is already full cannot
            // receive anything.
            if (NumberUtils.greaterEqual(newLbQty, newLb.getNumeric("init_lb_qty"))) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0848",
                        new Object[]{newLb.getString("lb_code")}));
            }
            //计算出需要领用的数量
            BigDecimal transQty = NumberUtils.subtract(newLb.getNumeric("init_lb_qty"), newLbQty);
            totalTransQtys = NumberUtils.add(totalTransQtys, transQty);
            //判断扩批批次情况
            if (NumberUtils.greater(totalTransQtys, curLbQtys) && mesWpContext.existsAndNotEmpty("wp_type")
                    && 4 == mesWpContext.getInt("wp_type")) {
                //计算出超出的部分
                BigDecimal overQty = NumberUtils.subtract(totalTransQtys, curLbQtys);
                transQty = NumberUtils.subtract(transQty, overQty);
                totalTransQtys = NumberUtils.subtract(totalTransQtys, overQty);
            }
            // The batch is topped up, and trans_qty stores its quantity from before the transfer.
            // New batches are changed in place even if a later check throws.
            newLb.setNumeric("lb_qty", NumberUtils.add(newLbQty, transQty));
            newLb.setNumeric("trans_qty", newLbQty);
        }
        //判断转批新工序总数是否大于当前工序总数
        if (NumberUtils.greater(totalTransQtys, curLbQtys)) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0857", new Object[]{ }));
        }
        //判断转批新工序总数是否小于当前工序总数
        if (NumberUtils.less(totalTransQtys, curLbQtys)) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0858", new Object[]{ }));
        }
    }

	/**
	 * This sets fields on lbForm for one lot submit and adds each changed column name to
	 * updateFieldList. It appends one lbwp row to mesMoLbwpDtoList, and an uno row for parallel
	 * steps. For unbinding and rework it also writes to the database directly.
	 */
	private void updateMesMoLb(DataRow mesWpContext, DataRow lbForm, boolean isFinalLb,
			DataRow wpInfo, List<DataRow> mesMoLbwpDtoList, List<DataRow> mesMoLbwpUnoDtos,
			Set<String> updateFieldList){
		// The end time is read separately and can be a little later than the start time.
		Date lbwpPbdate = masterDaoHelper.getServerDateTime();
		Date lbwpPedate = masterDaoHelper.getServerDateTime();
		String moTpwpId = wpInfo.getString("mo_tpwp_id");
		String wuCode = null;
		if (mesWpContext.existsAndNotEmpty("wu_code")) {
			wuCode = mesWpContext.getString("wu_code");
		} else {
			wuCode = "-";
		}
		String devCode = null;
		if (mesWpContext.existsAndNotEmpty("dev_code")) {
			devCode = mesWpContext.getString("dev_code");
		}
		int finalRs = lbForm.getInt("final_rs");
		if (wpInfo.getString("is_tf_lb").equals("y")) {
			//是批次转换，如果转换前后料种类型一致，采用最早转换数据的时间；否则，采用原【工序开始生产时间】
			if (lbForm.existsAndNotEmpty("lbtype_code") && wpInfo.existsAndNotEmpty("new_lbtype_code")
					&& lbForm.getString("lbtype_code").equals(wpInfo.getString("new_lbtype_code"))) {
				Date wpPbdate = getFirstTfLbData(mesWpContext);
				if (wpPbdate != null) {
					lbwpPbdate = wpPbdate;
				}
			} else if (lbForm.existsAndNotEmpty("old_lbwp_pbdate")) {
				lbwpPbdate = lbForm.getDate("old_lbwp_pbdate");
			}
		}
		// Type 1 splits a step into a start scan and a submit scan. Other types stamp start and
		// end together.
		boolean checkWpTime = wpInfo.getInt("lbwp_dpart_type") == 1;
		if (checkWpTime) {
			if (mesWpContext.existsAndNotEmpty("is_start_lbwp") && "y".equals(mesWpContext.getString("is_start_lbwp"))) {
				lbForm.setDate("lbwp_pbdate", lbwpPbdate);
				lbForm.setDate("lbwp_pedate", null);
				updateFieldList.add("lbwp_pbdate");
				updateFieldList.add("lbwp_pedate");
				if (mesWpContext.existsAndNotEmpty("tmp_lb_grp")) {
					lbForm.setString("tmp_lb_grp", mesWpContext.getString("tmp_lb_grp"));
					updateFieldList.add("tmp_lb_grp");
				}
			} else {
				//提交时，清空【临时批组号】
				lbForm.setString("tmp_lb_grp", null);
				updateFieldList.add("tmp_lb_grp");
				boolean flag = wpInfo.getObject("flag", Boolean.class);
				if (flag || finalRs == 0) {
					lbForm.setDate("lbwp_pedate", lbwpPedate);
					updateFieldList.add("lbwp_pedate");
					//【工序开始生产时间】为空时，取原【工序开始生产时间】
					if (lbForm.existsAndIsEmpty("lbwp_pbdate") && lbForm.existsAndNotEmpty("old_lbwp_pbdate")) {
						lbForm.setDate("lbwp_pbdate", lbForm.getDate("old_lbwp_pbdate"));
						updateFieldList.add("lbwp_pbdate");
					}
					if (flag) {
						lbForm.setInt("wp_rs", 1);
					} else if (finalRs == 0) {
						//将最终结果更新为0:不良
						lbForm.setInt("wp_rs", 0);
					}
					updateFieldList.add("wp_rs");
				}
			}
		} else {
			//更新【工序开始生产时间】
			lbForm.setDate("lbwp_pbdate", lbwpPbdate);
			updateFieldList.add("lbwp_pbdate");
			//更新【工序结束生产时间】
			lbForm.setDate("lbwp_pedate", lbwpPedate);
			updateFieldList.add("lbwp_pedate");
		}
		if (!isFinalLb) {
			//非最终料批，转换标志改为y
			lbForm.setString("is_tf_lb", "y");
			updateFieldList.add("is_tf_lb");
			//【下工序】为空
			lbForm.setString("next_wp_code", null);
			updateFieldList.add("next_wp_code");
		}
		if ("n".equals(mesWpContext.getString("is_retest_wp"))) {
			//不是测试站，更新【工单-工序】ID
			lbForm.setString("mo_tpwp_id", moTpwpId);
			updateFieldList.add("mo_tpwp_id");
		}
		//更新最终结果
		lbForm.setInt("wp_rs", finalRs);
		updateFieldList.add("wp_rs");
		// Every submit gets a fresh lbwp_id. Outside a batch, bat_lbwp_id falls back to it.
		lbForm.setString("lbwp_id", uuidHelper.next());
		updateFieldList.add("lbwp_id");
		//批量报工ID
		if (mesWpContext.existsAndNotEmpty("bat_lbwp_id")) {
			lbForm.setString("bat_lbwp_id", mesWpContext.getString("bat_lbwp_id"));
		} else {
			lbForm.setString("bat_lbwp_id", lbForm.getString("lbwp_id"));
		}
		updateFieldList.add("bat_lbwp_id");
		// lbQty is a working copy. It is written back to lb_qty only for a final lot whose
		// final_rs is not 99. For example, lb_qty 100 with a batch-collection scrap of 5 and judge
		// type 3 with no judge quantity gives tmpQty 95, wp_sp_qty grows by 95, and lbQty ends at
		// 0.
		BigDecimal lbQty = lbForm.getNumeric("lb_qty");//料数量
		//存在cl_code，且有批数据采集的报废数量，按其结果更新
		if (mesWpContext.existsAndNotEmpty("cl_code") && lbForm.existsAndNotEmpty("lbwp_cl_scrap_qty")) {
			//批数据采集的【报废数量】
			BigDecimal clScrapQty = lbForm.getNumeric("lbwp_cl_scrap_qty");
			//更新料数量=原料数量 - 报废数量
			lbQty = NumberUtils.subtract(lbQty, clScrapQty);
			//更新【报废数量】=原【报废数量】+批数据采集报废数量
			lbForm.setNumeric("wp_sp_qty", NumberUtils.add(lbForm.getNumeric("wp_sp_qty"), clScrapQty));
			updateFieldList.add("wp_sp_qty");
		}
		//最终结果为不良，且工序自动报废，处置方式为报废
		if (0 == finalRs && "y".equals(wpInfo.getString("is_auto_scrap"))) {
			lbForm.setInt("lbwp_ng_judge_type", 3);
		//最终结果为不良，且【不良处置自动报废标志】为y
		} else if (0 == finalRs && "y".equals(lbForm.getString("ng_is_auto_scrap"))) {
			lbForm.setInt("lbwp_ng_judge_type", 3);
		}
		//退回/报废/免检/返修数量相关
		if (lbForm.existsAndNotEmpty("lbwp_ng_judge_type")) {
			// With no explicit judge quantity, the whole remaining lbQty is treated as judged.
			BigDecimal tmpQty = lbForm.existsAndNotEmpty("lbwp_ng_judge_qty") ? lbForm.getNumeric("lbwp_ng_judge_qty") : lbQty;
			//退回
			if (lbForm.getInt("lbwp_ng_judge_type") == 1) {
				lbForm.setNumeric("wp_rp_qty", tmpQty);
				updateFieldList.add("wp_rp_qty");
			//免检
			} else if (lbForm.getInt("lbwp_ng_judge_type") == 2) {
				lbForm.setNumeric("wp_mj_qty", tmpQty);
				updateFieldList.add("wp_mj_qty");
			//报废
			} else if (lbForm.getInt("lbwp_ng_judge_type") == 3) {
				//更新wp_sp_qty，报废数量 = 报废数量(mo_lb) + 处置数量
				lbForm.setNumeric("wp_sp_qty", NumberUtils.add(lbForm.getNumeric("wp_sp_qty"), tmpQty));
				updateFieldList.add("wp_sp_qty");
				//料数量扣减【不良处置数量】，不小于0
				lbQty = NumberUtils.subtract(lbQty, tmpQty);//更新后的料数
				// Scrap can exceed the quantity left. For example, 10 minus 12 is held at 0 rather
				// than going negative.
				lbQty = NumberUtils.greaterEqual(lbQty, BigDecimal.ZERO) ? lbQty : BigDecimal.ZERO;
			//返修
			} else if (lbForm.getInt("lbwp_ng_judge_type") == 4) {
				lbForm.setNumeric("wp_rw_qty", tmpQty);
				updateFieldList.add("wp_rw_qty");
			}
			//更新处置方式，即【mes_mo_lbwp.lbwp_ng_judge_type】
			lbForm.setInt("ng_judge_type", lbForm.getInt("lbwp_ng_judge_type"));
			updateFieldList.add("ng_judge_type");
			//更新【不良处置数量】
			lbForm.setNumeric("ng_judge_qty", tmpQty);
			updateFieldList.add("ng_judge_qty");
		} else if (lbForm.getInt("ng_judge_type") != 0){
			//清零【不良处置方式】
			lbForm.setInt("ng_judge_type", 0);
			updateFieldList.add("ng_judge_type");
		}
		//最终结果是不良，并且【不良处置方式】为【返修】，既【是否完成工序】为y
		if (lbForm.getInt("wp_rs")==0 && lbForm.getInt("ng_judge_type")==4) {
			lbForm.setString("is_wp_cmp", "y");
			updateFieldList.add("is_wp_cmp");
		}
		//更新最新工序的【机台】，与原【机台】值不相同
		String oldWuCode = null;
		if (lbForm.existsAndNotEmpty("wu_code")) {
			oldWuCode = lbForm.getString("wu_code");
		}
		// wuCode is never null here because it defaults to "-". A lot with no wu_code therefore
		// always gets one written.
		if (!wuCode.equals(oldWuCode)) {
			lbForm.setString("wu_code", wuCode);
			updateFieldList.add("wu_code");
		}
		//更新最新工序的【最新设备】，与原【最新设备】值不相同
		String oldDevCode = null;
		if (lbForm.existsAndNotEmpty("dev_code")) {
			oldDevCode = lbForm.getString("dev_code");
		}
		// dev_code is rewritten when it goes from none to a non-blank value, from a value to none,
		// or to a different value. A blank new value over none is ignored.
		if ((null == oldDevCode && StringUtils.isNotBlank(devCode)) || null != oldDevCode && null == devCode
				|| (null != oldDevCode && null != devCode && !oldDevCode.equals(devCode))) {
			lbForm.setString("dev_code", devCode);
			updateFieldList.add("dev_code");
		}
		//【工序当前参数值】不为空，更新当前参数值【cur_wvalue】
		if (lbForm.existsAndNotEmpty("lbwp_cur_wvalue")) {
			lbForm.setString("cur_wvalue", lbForm.getString("lbwp_cur_wvalue"));
			updateFieldList.add("cur_wvalue");
		}
		//解绑料批次，删除mes_mo_tflb并更新目标料批次
		if (lbForm.existsAndNotEmpty("is_unbind_lbwp") && "y".equals(lbForm.getString("is_unbind_lbwp"))) {
			// outer_lb_info must be present. Without it the error names the target lot, because
			// lb_code is set to new_lb_code first.
			DataRow newLb = lbForm.getObject("outer_lb_info", DataRow.class);
			if (newLb == null) {
				mesWpContext.setString("lb_code", lbForm.getString("new_lb_code"));
				throw new BusinessException(checkHelper.getColumnUndefinedMsg(mesWpContext, new String[]{"org_code", "mo_code", "lb_code"}));
			}
			//删除mes_mo_tflb资料
			DataRow dataRow = DataRowImpl.create();
			dataRow.setString("org_code", mesWpContext.getString("org_code"));
			dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
			dataRow.setString("lb_code", lbForm.getString("lb_code"));
			dataRow.setString("new_lb_code", lbForm.getString("new_lb_code"));
			String sql = "delete from mes_mo_tflb\n" 
					+ " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and new_lb_code =:new_lb_code";
			masterDaoHelper.update(sql, dataRow);
			//按目标料批次查询mes_mo_lb
			sql = "select org_code, mo_code, lb_code, lb_qty, wp_rw_qty, wp_sp_qty, src_lb_code, mo_tpwp_id, is_wp_cmp, is_cpx_pack"
					+ " from mes_mo_lb where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";
			newLb = masterDaoHelper.selectOne(sql, newLb);
			DataRow updateOuterLb = DataRowImpl.create();
			// The old_ keys carry the target row's current values next to the new ones handed to
			// updateTable and deleteTable.
			updateOuterLb.setObject("old_org_code", newLb.getObject("org_code"));
			updateOuterLb.setObject("old_mo_code", newLb.getObject("mo_code"));
			updateOuterLb.setObject("old_lb_code", newLb.getObject("lb_code"));
			updateOuterLb.setObject("old_lb_qty", newLb.getObject("lb_qty"));
			// This takes the unadjusted lb_qty of this lot off the target lot. For example, target
			// 50 and this lot 20 gives 30. At 0 the target row is deleted when it is a complex
			// assembly, otherwise its mo_tpwp_id is cleared.
			updateOuterLb.setNumeric("lb_qty", NumberUtils.subtract(newLb.getNumeric("lb_qty"), lbForm.getNumeric("lb_qty")));
			if (lbForm.existsAndNotEmpty("lbwp_ng_judge_type")) {
				// Here the whole lb_qty is moved to scrap or rework on the target, not
				// lbwp_ng_judge_qty.
				BigDecimal tmpQty = lbForm.getNumeric("lb_qty");
				if (lbForm.getInt("lbwp_ng_judge_type") == 3) {//报废
					updateOuterLb.setObject("old_wp_sp_qty", newLb.getObject("wp_sp_qty"));
					updateOuterLb.setNumeric("wp_sp_qty", NumberUtils.add(newLb.getNumeric("wp_sp_qty"), tmpQty));
				} else if (lbForm.getInt("lbwp_ng_judge_type") == 4) {//返修
					updateOuterLb.setObject("old_wp_rw_qty", newLb.getObject("wp_rw_qty"));
					updateOuterLb.setNumeric("wp_rw_qty", NumberUtils.add(newLb.getNumeric("wp_rw_qty"), tmpQty));
				}
			}
			if (newLb.getString("src_lb_code").equals(lbForm.getString("lb_code"))) {
				updateOuterLb.setObject("old_src_lb_code", newLb.getObject("src_lb_code"));
				updateOuterLb.setString("src_lb_code", null);
			}
			if (NumberUtils.equal(updateOuterLb.getNumeric("lb_qty"), BigDecimal.ZERO)) {
				if ("y".equals(newLb.getString("is_cpx_pack"))) {
					//删除复杂组装品记录
					DataRow delLb = DataRowImpl.create();
					delLb.setObject("old_org_code", newLb.getString("org_code"));
					delLb.setObject("old_mo_code", newLb.getString("mo_code"));
					delLb.setObject("old_lb_code", newLb.getString("lb_code"));
					masterDaoHelper.deleteTable("mes_mo_lb", delLb);
				} else {
					//清空【工单-工序】
					updateOuterLb.setObject("old_mo_tpwp_id", newLb.getObject("mo_tpwp_id"));
					updateOuterLb.setString("mo_tpwp_id", null);
					masterDaoHelper.updateTable("mes_mo_lb", updateOuterLb);
				}
			} else {
				masterDaoHelper.updateTable("mes_mo_lb", updateOuterLb);
			}
			//目标料批次、复杂组装品都已完工，对工单结算数量进行处理
			if ("y".equals(lbForm.getString("is_wp_cmp")) && "y".equals(newLb.getString("is_wp_cmp"))
					&& "y".equals(wpInfo.getString("is_last_wp")) //是最末道工序
					&& wpInfo.getInt("is_rnd_wp_type") == 2) {
				DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
				updateMoTqtyByWpCmp(moInfo, lbForm.getNumeric("lb_qty"), 0);
			}
			//清空新料批【mes_mo_lb】资料
			lbForm.setString("new_lb_code", null);
			lbForm.setString("new_lbtype_code", null);
			lbForm.setString("is_tf_lb", "n");
			lbForm.setString("is_wp_cmp", "n");
			updateFieldList.add("new_lb_code");
			updateFieldList.add("new_lbtype_code");
			updateFieldList.add("is_tf_lb");
			updateFieldList.add("is_wp_cmp");
			if ("y".equals(lbForm.getString("is_cpx_pack"))) {
				lbForm.setString("is_cpx_pack", "n");
				updateFieldList.add("is_cpx_pack");
			}
		}
		//更新mes_mo_lb资料
		if (isFinalLb && lbForm.getInt("final_rs") != 99) {
			//找到最新的下工序小类
			if (mesWpContext.existsAndNotEmpty("next_tpwp_code")) {
				DataRow nextWpInfo = mesWpContext.getObject("next_wp_info", DataRow.class);
				lbForm.setString("next_mo_tpwp_id", nextWpInfo.getString("mo_tpwp_id"));
				lbForm.setString("next_wp_code", nextWpInfo.getString("wp_code"));
				updateFieldList.add("next_mo_tpwp_id");
				updateFieldList.add("next_wp_code");
			} else {
				lbForm.setString("next_mo_tpwp_id", null);
				updateFieldList.add("next_mo_tpwp_id");
				//不是测试站，按工序的下工序更新mes_mo_lb记录
				if ("n".equals(mesWpContext.getString("is_retest_wp"))) {
					lbForm.setString("next_wp_code", null);
					if (wpInfo.existsAndNotEmpty("next_wp")) {
						DataRow nextWp = wpInfo.getObject("next_wp", DataRow.class);
						lbForm.setString("next_wp_code", nextWp.getString("wp_code"));
					}
					updateFieldList.add("next_wp_code");
				}
			}
			//清除【批组号】
			if (mesWpContext.existsAndNotEmpty("is_clear_lb_grp") && mesWpContext.getString("is_clear_lb_grp").equals("y") 
					&& lbForm.existsAndNotEmpty("lb_grp")) {
				lbForm.setString("lb_grp", null);
				updateFieldList.add("lb_grp");
			}
			//清空【批组号】
			if ("y".equals(wpInfo.getString("is_rex_bat"))) {
				lbForm.setString("lb_grp", null);
				updateFieldList.add("lb_grp");
			}
			//当前参数值为空
			lbForm.setString("cur_wvalue", null);
			updateFieldList.add("cur_wvalue");
			lbForm.setNumeric("lb_qty", lbQty);
			updateFieldList.add("lb_qty");
		}
		if (!isFinalLb && lbForm.existsAndNotEmpty("next_mo_tpwp_id")) {
			//有下工序ID，更新为null
			lbForm.setString("next_mo_tpwp_id", null);
			updateFieldList.add("next_mo_tpwp_id");
		}
		//复杂组装品标志
		if (mesWpContext.existsAndNotEmpty("is_cpx_pack")) {
			lbForm.setString("is_cpx_pack", mesWpContext.getString("is_cpx_pack"));
			updateFieldList.add("is_cpx_pack");
		}
		//存在cl_code且为批数据采集工序，清除【临时批组号】
		if (mesWpContext.existsAndNotEmpty("cl_code") && "y".equals(wpInfo.getString("is_bat_qc"))
				&& lbForm.existsAndNotEmpty("tmp_lb_grp")) {
			// With mesp0115 set to 1 the temporary group survives a failed result. Any other value
			// clears it regardless of result.
			int mesp0115 = wpInfo.getInt("mesp0115");
			if (mesp0115 == 1) {
				// 合格时才清除
				if (lbForm.getInt("wp_rs")==1) {
					lbForm.setString("tmp_lb_grp", null);
					updateFieldList.add("tmp_lb_grp");
				}
			} else {
				lbForm.setString("tmp_lb_grp", null);
				updateFieldList.add("tmp_lb_grp");
			}
		} 
		//不合格品处理工序合格时，清空【临时批组号】
		if ("y".equals(wpInfo.getString("is_ngdeal_wp")) && lbForm.existsAndNotEmpty("tmp_lb_grp") 
				&& lbForm.getInt("wp_rs")==1) {
			lbForm.setString("tmp_lb_grp", null);
			updateFieldList.add("tmp_lb_grp");
		}
		// The lbwp row copies lbForm only after every lbForm change above. A field set on lbForm
		// later, like rework_tp_code, must also be set on mesMoLbwpForm by hand.
		DataRow mesMoLbwpForm = DataRowImpl.create();
		mesMoLbwpForm.addAll(lbForm);
		//更新【工单-工序】ID
		mesMoLbwpForm.setString("mo_tpwp_id", moTpwpId);
		//更新工序小类编码，工序结果取当前结果
		mesMoLbwpForm.setString("wp_code", wpInfo.getString("wp_code"));
		// The lbwp history row records cur_rs, while the mes_mo_lb row keeps final_rs.
		mesMoLbwpForm.setInt("wp_rs", lbForm.getInt("cur_rs"));
		mesMoLbwpForm.setInt("wp_flow_stat", 1);
		//生产线代码
		mesMoLbwpForm.setString("pl_code", mesWpContext.getString("pl_code"));
		//0-非测试站；1-测试站
		mesMoLbwpForm.setInt("retest_stat", "y".equals(mesWpContext.getString("is_retest_wp"))?1:0);
		//属于料批次复制
		mesMoLbwpForm.setString("is_lbwp_copy", "n");
		//清空上工序
		mesMoLbwpForm.setString("pre_mo_tpwp_id", null);
		mesMoLbwpForm.setString("pre_wp_code", null);
		//撤销工序，改变工序流程状态
		if (lbForm.getInt("wp_rs") == 99) {
			mesMoLbwpForm.setInt("wp_flow_stat", 0);
		}
		//无下工序时，按工序的下工序更新
		if (mesMoLbwpForm.notExistsOrIsEmpty("next_mo_tpwp_id") && mesMoLbwpForm.notExistsOrIsEmpty("next_wp_code") 
				&& wpInfo.existsAndNotEmpty("next_wp") && "n".equals(mesWpContext.getString("is_retest_wp"))) {
			DataRow nextWp = wpInfo.getObject("next_wp", DataRow.class);
			mesMoLbwpForm.setString("next_mo_tpwp_id", nextWp.getString("mo_tpwp_id"));
			mesMoLbwpForm.setString("next_wp_code", nextWp.getString("wp_code"));
		}
		if ("n".equals(mesWpContext.getString("is_retest_wp"))) {
			//更新上工序编码：更换为当前工序
			if (lbForm.existsAndNotEmpty("cur_mo_tpwp_id")) {
				mesMoLbwpForm.setString("pre_mo_tpwp_id", lbForm.getString("cur_mo_tpwp_id"));
			}
			//更新上工序小类
			if (lbForm.existsAndNotEmpty("cur_wp_code")) {
				mesMoLbwpForm.setString("pre_wp_code", lbForm.getString("cur_wp_code"));
			}
			//有规则组且上工序为本工序时，取此前被取消记录的上工序
			if (wpInfo.existsAndNotEmpty("wrule_code") && mesMoLbwpForm.getString("mo_tpwp_id").equals(mesMoLbwpForm.getString("pre_mo_tpwp_id"))) {
				DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
				DataRow dataRow = DataRowImpl.create();
				dataRow.setString("org_code", moInfo.getString("org_code"));
				dataRow.setString("mo_code", moInfo.getString("mo_code"));
				dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
				dataRow.setString("lb_code", lbForm.getString("lb_code"));
				dataRow.setDate("before_date", moInfo.getDate("created_date"));
				dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
				String sql = "select m.pre_mo_tpwp_id, m.pre_wp_code\n"
						+ " from mes_mo_lbwp m\n"
						+ " where m.org_code =:org_code and m.mo_code =:mo_code and m.mo_tpwp_id =:mo_tpwp_id"
						+ " and m.lb_code =:lb_code and m.created_date between :before_date and :after_date"
						+ " and m.wp_flow_stat = 0 and m.retest_stat = 0 order by m.created_date, m.global_id";
				DataTable dataTable = masterDaoHelper.select(sql, dataRow);
				if (dataTable.isNotEmpty()) {
					DataRow mesMoLbwp = dataTable.get(0);
					mesMoLbwpForm.setString("pre_mo_tpwp_id", mesMoLbwp.getString("pre_mo_tpwp_id"));
					mesMoLbwpForm.setString("pre_wp_code", mesMoLbwp.getString("pre_wp_code"));
				}
			}
		} else {
			//是测试站，不记录下一个工序
			mesMoLbwpForm.setString("next_mo_tpwp_id", null);
			mesMoLbwpForm.setString("next_wp_code", null);
		}
		// For phase type 2, et_side and track_num default to 0 when the context has none.
		if (mesWpContext.getInt("phase_type") == 2) {
			Integer etSide = 0;
			if (mesWpContext.existsAndNotEmpty("et_side")) {
				etSide = mesWpContext.getInt("et_side");
			}
			mesMoLbwpForm.setInt("et_side", etSide);
			Integer trackNum = 0;
			if (mesWpContext.existsAndNotEmpty("track_num")) {
				trackNum = mesWpContext.getInt("track_num");
			}
			mesMoLbwpForm.setInt("track_num", trackNum);
		}
		//【工序备注】不为空
		if (lbForm.existsAndNotEmpty("lbwp_remark")) {
			mesMoLbwpForm.setString("remark", lbForm.getString("lbwp_remark"));
		}
		//更新mes_mo_lbwp_uno资料
		if (wpInfo.existsAndNotEmpty("par_wp_grp") && mesMoLbwpForm.getInt("wp_flow_stat") == 1) { //判断此工序是否并联工序
			DataRow mesMoLbwpUnoDto = DataRowImpl.create();
			mesMoLbwpUnoDto.setString("lbwp_uno_id", uuidHelper.next());
			mesMoLbwpUnoDto.setString("org_code", mesWpContext.getString("org_code"));
			mesMoLbwpUnoDto.setString("mo_code", lbForm.getString("mo_code"));
			mesMoLbwpUnoDto.setString("lb_code", lbForm.getString("lb_code"));
			mesMoLbwpUnoDto.setString("lbtype_code", lbForm.getString("lbtype_code"));
			mesMoLbwpUnoDto.setString("mo_tpwp_id", moTpwpId);
			mesMoLbwpUnoDto.setString("par_wp_grp", wpInfo.getString("par_wp_grp"));
			mesMoLbwpUnoDto.setInt("wp_rs", finalRs);
			mesMoLbwpUnoDto.setString("lbwp_id", mesMoLbwpForm.getString("lbwp_id"));
			mesMoLbwpUnoDtos.add(mesMoLbwpUnoDto);
		}
		//属于料批次复制，都设置为否
		mesMoLbwpForm.setString("is_lbwp_copy", "n");
		mesMoLbwpDtoList.add(mesMoLbwpForm);
		// lbForm holds the same row object that went into the list, so later changes to
		// mesMoLbwpForm show in both.
		lbForm.setObject("mes_mo_lbwp", mesMoLbwpForm);
		//不合格品处理工序，处置方式为5且有工艺结构信息时，生成【料批次返工库】与mes_lb_tp
		if (lbForm.getInt("final_rs") == 1 && wpInfo.getString("is_ngdeal_wp").equals("y") 
				&& lbForm.existsAndNotEmpty("lbwp_ng_judge_type") && lbForm.getInt("lbwp_ng_judge_type") == 5
				&& mesWpContext.existsAndNotEmpty("tpstru_info")) {
			lbForm.setString("rework_tp_code", mesWpContext.getString("rework_tp_code"));
			updateFieldList.add("rework_tp_code");
			mesMoLbwpForm.setString("rework_tp_code", mesWpContext.getString("rework_tp_code"));
			DataRow mesMoLbRpDto = DataRowImpl.create();
			mesMoLbRpDto.setString("org_code", lbForm.getString("org_code"));
			mesMoLbRpDto.setString("mo_code", lbForm.getString("mo_code"));
			mesMoLbRpDto.setString("lb_code", lbForm.getString("lb_code"));
			mesMoLbRpDto.setNumeric("lb_qty", lbForm.getNumeric("lb_qty"));
			// init_lb_qty starts equal to lb_qty, which by now holds the reduced quantity for a
			// final lot.
			mesMoLbRpDto.setNumeric("init_lb_qty", lbForm.getNumeric("lb_qty"));
			mesMoLbRpDto.setString("lbtype_code", lbForm.getString("lbtype_code"));
			// The new rework-pool row starts with wp_rs 99, no judge type and the step not
			// complete.
			mesMoLbRpDto.setInt("wp_rs", 99);
			mesMoLbRpDto.setInt("ng_judge_type", 0);
			mesMoLbRpDto.setString("is_wp_cmp", "n");
			mesMoLbRpDto.setString("is_sdcl", "n");
			masterDaoHelper.insertTable("mes_mo_lb_rp", mesMoLbRpDto);
			String tpStruInfo = mesWpContext.getString("tpstru_info");
			DataRow mesLbTp = DataRowImpl.create();
			mesLbTp.setString("lb_tp_id", uuidHelper.next());
			mesLbTp.setString("org_code", lbForm.getString("org_code"));
			mesLbTp.setString("mo_code", lbForm.getString("mo_code"));
			mesLbTp.setString("lb_code", lbForm.getString("lb_code"));
			mesLbTp.setString("lbwp_id", lbForm.getString("lbwp_id"));
			mesLbTp.setString("tp_code", mesWpContext.getString("rework_tp_code"));
			mesLbTp.setString("tpstru_info", tpStruInfo);
			mesLbTp.setString("is_valid", "y");
			masterDaoHelper.insertTable("mes_lb_tp", mesLbTp);
			// This runs after the mes_lb_tp insert and passes the new lb_tp_id.
			analysisTpstruInfo(lbForm.getString("org_code"), mesLbTp.getString("lb_tp_id"), tpStruInfo);
		}
	}

    /**
     * Parses the diagram JSON, whose "shapes" are work points and whose "connectors" are links,
     * and inserts both sets of rows under lbTpId and orgCode. Both lists must be present in the
     * JSON.
     */
    private void analysisTpstruInfo(String orgCode, String lbTpId, String tpstruInfo) {
        Map map = CoreUtils.jsonToObject(tpstruInfo, Map.class);
        int i = 0;
        int j = 0;
        DataRow[] rowsTpstru = new DataRow[((ArrayList) map.get("connectors")).size()];
        DataRow[] rowsTpwp = new DataRow[((ArrayList) map.get("shapes")).size()];
        for (Object shapes : (ArrayList) map.get("shapes")) {
            DataRow rowTpwp = new DataRowImpl();
            LinkedHashMap customData = (LinkedHashMap) ((LinkedHashMap) shapes).get("customData");
            if (!customData.containsKey("wp_code")){
                continue;
            }
            rowsTpwp[i] = rowTpwp;
            postTpwpData(customData, rowTpwp);
            i++;
        }
        for (Object shapes : (ArrayList) map.get("connectors")) {
            DataRow rowTpstru = new DataRowImpl();
            LinkedHashMap customData = (LinkedHashMap) ((LinkedHashMap) shapes).get("customData");
            rowsTpstru[j] = rowTpstru;
            postTpstruData(customData, rowTpstru);
            j++;
        }
        DataRow[] tempTpstru = new DataRow[j];
        for (int i1 = 0; i1 < rowsTpstru.length; i1++) {
            if (null != rowsTpstru[i1]) {
                tempTpstru[i1] = rowsTpstru[i1];
            }
        }
        // Kept shapes fill rowsTpwp from index 0 without gaps, so any nulls are at the tail and
        // the copy fits in length i.
        DataRow[] tempTpwp = new DataRow[i];
        for (int i1 = 0; i1 < rowsTpwp.length; i1++) {
            if (null != rowsTpwp[i1]) {
                tempTpwp[i1] = rowsTpwp[i1];
            }
        }
        // 设置前置相关依赖
        setReWpData(tempTpwp,tempTpstru);

        // 将构造的数据转换成DataRow数组进行增加处理
        //  如果前一个作业点是不合格处理的，然后当前作业点有拆分分组，然后新增一条连接线，连接线的出口出点是前一个作业点，进入点是对应的拆分多作业点流程
        //  开始进行拆分判断
        // parWPgrp分组
        Map<String,List<DataRow>> wpByGrp = Arrays.asList(tempTpwp).stream().filter(bsMoTpwp -> bsMoTpwp.existsAndNotEmpty("par_wp_grp")).collect(Collectors.groupingBy(bsMoTpwp -> bsMoTpwp.getString("par_wp_grp")));
        Map<Long,List<DataRow>> wpByTpseq = Arrays.asList(tempTpwp).stream().collect(Collectors.groupingBy(bsMoTpwp -> bsMoTpwp.getLong("tp_seq")));

        List<DataRow> otherAddList = new ArrayList<>();
        for(DataRow newBsTpstru:tempTpstru){
            // Each connector's tp_seq must match some shape's tp_seq; a connector whose pre_tp_seq
            // matches no shape is skipped. Only the first shape with that seq is used.
            DataRow curWpInfo =   wpByTpseq.get(newBsTpstru.getLong("tp_seq")).get(0);
            List<DataRow> preWpList = wpByTpseq.get(newBsTpstru.getLong("pre_tp_seq"));
            if(null == preWpList){
                continue;
            }
            DataRow preWpInfo =   preWpList.get(0);
            // A connector coming out of an NG-deal point into a member of a parallel group gets a
            // copy for every other member of that group. For example, with group g = A(tp_seq 3),
            // B(4), C(5), a connector from NG point 2 into A adds copies for B and C.
            if(curWpInfo.existsAndNotEmpty("par_wp_grp") && "y".equals( preWpInfo.getString("is_ngdeal_wp")) ){
                String parWpGrp = curWpInfo.getString("par_wp_grp");
                if(wpByGrp.containsKey(parWpGrp)){
                    List<DataRow> wpList = wpByGrp.get(parWpGrp);
                    for (DataRow bsMoTpwp : wpList) {
                        if(bsMoTpwp.getString("wp_code").equals(curWpInfo.getString("wp_code"))){
                            continue;
                        }
                        DataRowImpl add = new DataRowImpl();
                        // The copy keeps all fields, including pre_tp_seq and pre_wp_code. It gets
                        // a new id and the sibling's tp_seq and wp_code.
                        add.addAll(newBsTpstru);
                        add.setString("lb_tpstru_id",uuidHelper.next());
                        add.setLong("tp_seq",bsMoTpwp.getLong("tp_seq"));
                        add.setString("wp_code",bsMoTpwp.getString("wp_code"));
                        otherAddList.add(add);
                    }
                }
            }
        }
        // Added copies go before the original connectors in the insert array.
        if(otherAddList.size() > 0 ){
            List<DataRow> bsTpStruList = new ArrayList<>();
            bsTpStruList.addAll(otherAddList);
            bsTpStruList.addAll(Arrays.asList(tempTpstru));
            tempTpstru = bsTpStruList.toArray(new DataRow[0]);
        }

        // Stamping runs after the copies are made, so the copies get lb_tp_id and org_code too.
        for (DataRow tpwp : tempTpwp) {
            tpwp.setString("lb_tp_id", lbTpId);
            tpwp.setString("org_code", orgCode);
        }
        for (DataRow tpstru : tempTpstru) {
            tpstru.setString("lb_tp_id", lbTpId);
            tpstru.setString("org_code", orgCode);
        }
        addMesLbTpstru(tempTpstru);
        addMesLbTpwp(tempTpwp);
    }

    /**
     * Overwrites pre_clct_wp_code and pre_wp_code with the wp_code of the shape whose tp_seq
     * matches, replacing the values sent in the connector.
     */
    private void setReWpData(DataRow[] tempTpwp, DataRow[] tempTpstru) {
        if(tempTpwp.length == 0 || tempTpstru.length == 0){
            return ;
        }
        for(DataRow dataRow : tempTpstru){
            if(dataRow.existsAndNotEmpty("pre_tp_clct_seq")){
                long preTpClctSeq = dataRow.getLong("pre_tp_clct_seq");
                List<DataRow> list = Arrays.stream(tempTpwp).filter(b -> preTpClctSeq == b.getLong("tp_seq")).collect(Collectors.toList());
                if(list.isEmpty()){
                    // When the collect seq matches no shape, this also skips the pre_tp_seq lookup
                    // for this connector.
                    continue;
                }
                dataRow.setObject("pre_clct_wp_code",list.get(0).getObject("wp_code"));
            }
            if(dataRow.existsAndNotEmpty("pre_tp_seq")){
                long preTpSeq = dataRow.getLong("pre_tp_seq");
                List<DataRow> list = Arrays.stream(tempTpwp).filter(b -> preTpSeq == b.getLong("tp_seq")).collect(Collectors.toList());
                if(list.isEmpty()){
                    continue;
                }
                dataRow.setObject("pre_wp_code",list.get(0).getObject("wp_code"));
            }
        }
    }

    private void postTpwpData(LinkedHashMap customData, DataRow row) {
        row.setObject("lb_tpwp_id",uuidHelper.next());
        // Defaults the group type to 0 so the required-field check below accepts an absent value.
        if(!customData.containsKey("par_wp_grp_type") || null == customData.get("par_wp_grp_type")){
            customData.put("par_wp_grp_type",0);
        }
        checkCustomData(customData, new String[]{"tp_seq", "wp_code", "is_clct_wp", "is_ngdeal_wp", "is_bat_exec", "is_rex_bat", "is_tf_lb","rnd_wp_nu",
                "rnd_wp_de", "rnd_ctl_type","is_auto_rp","bat_qc_rnd_type","rnd_wp_type","par_wp_grp_type",
                "cl_lev_type", "lbwp_dpart_type", "is_retest","is_rnd_wp_type","seq"});
        row.setObject("wp_code", customData.get("wp_code"));
        row.setObject("tp_seq", customData.get("tp_seq"));
        row.setObject("seq", customData.get("seq"));
        row.setObject("is_clct_wp", customData.get("is_clct_wp"));
        row.setObject("is_ngdeal_wp", customData.get("is_ngdeal_wp"));
        row.setObject("is_bat_exec", customData.get("is_bat_exec"));
        row.setObject("is_rex_bat", customData.get("is_rex_bat"));
        row.setObject("is_tf_lb", customData.get("is_tf_lb"));
        row.setObject("is_bat_qc", customData.get("is_bat_qc"));
        row.setObject("cl_lev_type", customData.get("cl_lev_type"));
        row.setObject("lbwp_dpart_type", customData.get("lbwp_dpart_type"));
        row.setObject("is_retest", customData.get("is_retest"));
        row.setObject("rnd_wp_type", customData.get("rnd_wp_type"));
        row.setObject("is_rnd_wp_type", customData.get("is_rnd_wp_type"));
        row.setObject("rnd_wp_nu", customData.get("rnd_wp_nu"));
        row.setObject("rnd_wp_de", customData.get("rnd_wp_de"));
        row.setObject("rnd_ctl_type", customData.get("rnd_ctl_type"));
        row.setObject("is_auto_rp", customData.get("is_auto_rp"));
        row.setObject("bat_qc_rnd_type", customData.get("bat_qc_rnd_type"));
        row.setObject("wrule_code", customData.get("wrule_code"));
        row.setObject("par_wp_grp_type", customData.get("par_wp_grp_type"));

        if(customData.containsKey("par_wp_grp") && null != customData.get("par_wp_grp")){
            // Stored as a string so numeric and text group ids collapse to the same grouping key.
            row.setObject("par_wp_grp", customData.get("par_wp_grp")+"");
        }
    }

    private void checkCustomData(LinkedHashMap customData, String[] datas) {
        if(null == customData || datas.length == 0){
            return;
        }
        for (String key : datas) {
            // A null value becomes "null" after concatenation, which is not blank, so null is
            // checked separately.
            if (!customData.containsKey(key) || StringUtils.isBlank(customData.get(key)+"") || null == customData.get(key)) {
                String msg = messageHelper.getAsFormat("common.detail.not.empty", new Object[]{messageHelper.getColumn(key)});
                throw new BusinessException(msg);
            }
        }
    }

    private void postTpstruData(LinkedHashMap customData, DataRow row) {
        row.setObject("lb_tpstru_id", uuidHelper.next());
        // Rejects a connector without tp_seq before any row is inserted.
        if(null == customData.get("tp_seq")){
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null",new Object[]{messageHelper.get("column.tp_seq")}));
        }
        row.setObject("tp_seq", customData.get("tp_seq"));
        row.setObject("wp_code", customData.get("wp_code"));
        if (customData.containsKey("pre_tp_seq")) {
            row.setObject("pre_tp_seq", customData.get("pre_tp_seq"));
            row.setObject("pre_wp_code", customData.get("pre_wp_code"));
            row.setObject("is_pre_pass", customData.get("is_pre_pass"));
        } else {
            // A connector with no predecessor is treated as coming from seq 0 with the predecessor
            // already passed.
            row.setObject("pre_tp_seq", 0);
            row.setObject("is_pre_pass", "y");
        }
        if (customData.containsKey("pre_tp_clct_seq")) {
            row.setObject("pre_tp_clct_seq", customData.get("pre_tp_clct_seq"));
            row.setObject("pre_clct_wp_code", customData.get("pre_clct_wp_code"));
            row.setObject("is_pre_clct_pass", customData.get("is_pre_clct_pass"));
        } else {
            row.setObject("pre_tp_clct_seq", 0);
            row.setObject("is_pre_clct_pass", "y");
        }
    }

    private void addMesLbTpwp(DataRow[] rowsTpwp) {
        masterDaoHelper.insertTable("mes_lb_tpwp", rowsTpwp);
    }

    private void addMesLbTpstru(DataRow[] rows) {
        masterDaoHelper.insertTable("mes_lb_tpstru", rows);
    }

    /**
     * Fills in and writes back every label touched by one scan: the current labels, their group
     * members, labels created by a merge and scrap-across labels. It also writes the flow,
     * transfer, QC, attribute, attachment and log rows for them.
     */
    private void updateList(DataRow mesWpContext) {
        // 补充LB信息至List
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        mesWpContext.setInt("phase_type", moInfo.getInt("phase_type"));
        DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
        List<DataRow> allMesMoLbs = new ArrayList<>();
        for (DataRow curLb : curLbDataTable.getRows()
        ) {
            allMesMoLbs.add(curLb);
            // The old-value snapshot is taken before any field on the label is changed here. The
            // update rows below read their old_ keys from it, so moving this after the field
            // changes would record post-scan values.
            DataRow oldDataRow = addOldValue(curLb, wpInfo);
            if (null != oldDataRow) {
                curLb.setObject("old_value", oldDataRow);
            }
            if (curLb.existsAndNotEmpty("grp_other_lbs")) {
                List<DataRow> lbsGrpList = (List<DataRow>) curLb.getObject("grp_other_lbs", List.class);
                for (DataRow lbGrp : lbsGrpList
                ) {
                    allMesMoLbs.add(lbGrp);
                    DataRow grpOldDataRow = addOldValue(lbGrp, wpInfo);
                    if (null != grpOldDataRow) {
                        lbGrp.setObject("old_value", grpOldDataRow);
                    }
                }
            }
        }
        // 默认不需要进行一个强制报废
        for (DataRow curLb : allMesMoLbs
        ) {
            // Every label starts at "n", so the check below only has to flip matching labels to
            // "y".
            curLb.setString("ng_is_auto_scrap", "n");
        }
        // At this point the list holds only the current labels and their group members. New labels
        // and scrap-across labels are added later and never get ng_is_auto_scrap set. The check
        // runs only when rp_scrap_times is above zero and final_rs is 0.
        if (NumberUtils.greater(wpInfo.getNumeric("rp_scrap_times"), BigDecimal.ZERO) && mesWpContext.getInt("final_rs") == 0) {
            List<String> lbCodeList = allMesMoLbs.stream().map(curLb -> curLb.getString("lb_code")).collect(Collectors.toList());
            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("org_code", moInfo.getString("org_code"));
            dataRow.setString("mo_code", moInfo.getString("mo_code"));
            dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
            dataRow.setDate("before_date", moInfo.getDate("created_date"));
            dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
            // 流转记录的创建时间限定在工单创建时间与当前时间+1天之间
            String sql = "select lb_code from mes_mo_lbwp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code in (:lb_code) and wp_rs = 0 and wp_flow_stat = 1 and retest_stat = 0 and created_date between :before_date and :after_date";
            // Codes are queried in chunks of 500 to keep the IN list bounded, so 1200 codes run
            // three queries of 500, 500 and 200. The same parameter row is reused, and its lb_code
            // is overwritten on each pass.
            List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
            List<DataRowImpl> list = new ArrayList<>();
            for (List<String> grp: grpList
                 ) {
                dataRow.setObject("lb_code", grp);
                DataTable dataTable = masterDaoHelper.select(sql, dataRow);
                list.addAll(dataTable.getRows());
            }
            // The size of each label's group is how many matching flow records it has. A label is
            // force-scrapped when that count reaches rp_scrap_times. With rp_scrap_times 3, a
            // label with 3 records gets "y" and one with 2 stays "n". Labels with no record stay
            // "n".
            Map<String, List<DataRowImpl>> moMesLbwpGrp = list.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("lb_code")));
            for (DataRow curLb : allMesMoLbs
            ) {
                if (moMesLbwpGrp.containsKey(curLb.getString("lb_code")) &&
                        NumberUtils.lessEqual(wpInfo.getNumeric("rp_scrap_times"),
                                moMesLbwpGrp.get(curLb.getString("lb_code")).size())) {
                    // 满足条件则强制报废
                    curLb.setString("ng_is_auto_scrap", "y");
                }
            }
        }
        if (mesWpContext.existsAndNotEmpty("new_lbs")) {
            // 合批新增
            DataTable newLbDataTable = mesWpContext.getObject("new_lbs", DataTable.class);
            for (DataRow newLb : newLbDataTable.getRows()
            ) {
                allMesMoLbs.add(newLb);
                DataRow oldDataRow = addOldValue(newLb, wpInfo);
                if (null != oldDataRow) {
                    newLb.setObject("old_value", oldDataRow);
                }
            }
        }
        if (mesWpContext.existsAndNotEmpty("scrap_lb_across")) {
            // 报废合批批次新增
            List<DataRow> scrapLbAcrossList = (List<DataRow>) mesWpContext.getObject("scrap_lb_across", List.class);
            for (DataRow scrapLb : scrapLbAcrossList
            ) {
                allMesMoLbs.add(scrapLb);
                DataRow scrapOldDataRow = addOldValue(scrapLb, wpInfo);
                if (null != scrapOldDataRow) {
                    scrapLb.setObject("old_value", scrapOldDataRow);
                }
            }
        }
        // A batch id is created only when more than one label is involved in total and the context
        // has none yet. A single-label scan leaves bat_lbwp_id unset, and an id already in the
        // context is kept.
        if (allMesMoLbs.size() > 1 && mesWpContext.notExistsOrIsEmpty("bat_lbwp_id")) {
            String batId = uuidHelper.next();
            mesWpContext.setString("bat_lbwp_id", batId);
        }
        checkTransLbs(mesWpContext);
        // 统一填充新标签号和标签类型ID
        String newLbCode = "";
        String newLbtypeCode = "";
        String srcLbCode = "";
        String srcMoCode = "";
        boolean isFinalLb = true;
        if (mesWpContext.existsAndNotEmpty("new_lbs")) {
            DataTable newLbDataTable = mesWpContext.getObject("new_lbs", DataTable.class);
            if (newLbDataTable.size() == 1) {
                newLbCode = newLbDataTable.get(0).getString("lb_code");
                newLbtypeCode = newLbDataTable.get(0).getString("lbtype_code");
            } else {
                newLbCode = "-";
                newLbtypeCode = "-";
            }
            isFinalLb = false;
            if (curLbDataTable.size() == 1) {
                srcLbCode = curLbDataTable.get(0).getString("lb_code");
                srcMoCode = moInfo.getString("mo_code");
            } else {
                // 合批或者拆批
                srcLbCode = "-";
                srcMoCode = moInfo.getString("mo_code");
            }
        }
        String palletCode = null;
        if (mesWpContext.existsAndNotEmpty("pallet_code")) {
            palletCode = mesWpContext.getString("pallet_code");
        }
        List<DataRow> mesMoLbwpQcList = new ArrayList<>();
        List<DataRow> mesMoLbwpTflbList = new ArrayList<>();
        List<DataRow> mesMoTflbList = new ArrayList<>();
        List<DataRow> mesMoLbwpList = new ArrayList<>();
        List<DataRow> mesMoLbwpUnoList = new ArrayList<>();
        List<BsLogDto> bsLogList = new ArrayList<>();
        List<DataRow> mesMoLbTpAttrList = new ArrayList<>();
        // mesp0115 is set on wpInfo only when a cl_code exists and the process does batch QC.
        // Otherwise wpInfo keeps whatever it already held.
        if (mesWpContext.existsAndNotEmpty("cl_code") && "y".equals(wpInfo.getString("is_bat_qc"))) {
            int mesp0115 = bsPhasePrmService.getInt(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0115", true);
            wpInfo.setInt("mesp0115", mesp0115);
        }
        // 工序ID对应的工序代码
        List<DataRow> wpList = (List<DataRow>) mesWpContext.getObject("mo_tpwps", List.class);
        // If two process rows share an id, the later row's code wins.
        Map<String, String> map = new HashMap<>(wpList.size());
        for (DataRow bsMoTpwp : wpList) {
            map.put(bsMoTpwp.getString("mo_tpwp_id"), bsMoTpwp.getString("wp_code"));
        }
        // 寻找下一工序
        if ("n".equals(wpInfo.getString("is_ngdeal_wp")) && "n".equals(mesWpContext.getString("is_retest_wp"))) {
            List<DataRowImpl> moTpstruList = (List<DataRowImpl>) mesWpContext.getObject("mo_tpstrus", List.class);
            // 寻找下一工序
            String wpCode = wpInfo.getString("wp_code");
            // Inside a parallel group, the search starts from the member with the smallest seq.
            if (wpInfo.existsAndNotEmpty("par_wp_grp")) {
                List<DataRow> randomWpGrpList = wpList.stream().filter(b -> b.getString("par_wp_grp").equals(wpInfo.getString("par_wp_grp"))).collect(Collectors.toList());
                DataRow firstWp = randomWpGrpList.stream().min(Comparator.comparing(o -> o.getLong("seq"))).get();
                wpCode = firstWp.getString("wp_code");
            }
            List<DataRowImpl> nextWpList = mesLbScanCheckService.getNextWps(wpCode, "y", moTpstruList);
            // next_wp is set only when there is exactly one successor and it belongs to no group.
            // Otherwise it is left as it was.
            if (null != nextWpList && nextWpList.size() == 1) {
                // 非组工序才能作为下一工序
                if (nextWpList.get(0).existsAndIsEmpty("par_wp_grp")) {
                    wpInfo.setObject("next_wp", nextWpList.get(0));
                }
            }
        }
        // 需更新的字段
        Set<String> updateFieldList = new HashSet<>();
        // 处理当前标签及其组内标签
        for (DataRow curLb : curLbDataTable.getRows()) {
            if (StringUtils.isNotBlank(palletCode)) {
                curLb.setString("pallet_code", palletCode);
                updateFieldList.add("pallet_code");
            }
            // Transfer fields are filled only for a transfer-label process that passed (wp_rs 1).
            if (wpInfo.getString("is_tf_lb").contentEquals("y") && mesWpContext.getInt("wp_rs") == 1) {
                curLb.setString("new_lb_code", newLbCode);
                curLb.setString("new_lbtype_code", newLbtypeCode);
                updateFieldList.add("new_lb_code");
                updateFieldList.add("new_lbtype_code");
                // "-" is not empty, so is_wp_cmp becomes "y" for a merge into several new labels
                // too.
                if (!StringUtils.isEmpty(newLbCode)) {
                    curLb.setString("is_wp_cmp", "y");
                    updateFieldList.add("is_wp_cmp");
                }
            }
            if (curLb.existsAndNotEmpty("mo_tpwp_id") && map.containsKey(curLb.getString("mo_tpwp_id"))) {
                // 记录当前工序ID和工序代码
                curLb.setString("cur_mo_tpwp_id", curLb.getString("mo_tpwp_id"));
                curLb.setString("cur_wp_code",map.get(curLb.getString("mo_tpwp_id")));
            }

            updateMesMoLb(mesWpContext, curLb, isFinalLb, wpInfo, mesMoLbwpList, mesMoLbwpUnoList, updateFieldList);
            if (curLb.existsAndNotEmpty("grp_other_lbs")) {
                List<DataRow> lbsGrpList = (List<DataRow>) curLb.getObject("grp_other_lbs", List.class);
                for (DataRow curLbGrp : lbsGrpList) {
                    if (wpInfo.getString("is_tf_lb").equals("y") && mesWpContext.getInt("wp_rs") == 1) {
                        curLbGrp.setString("new_lb_code", newLbCode);
                        curLbGrp.setString("new_lbtype_code", newLbtypeCode);
                        updateFieldList.add("new_lb_code");
                        updateFieldList.add("new_lbtype_code");
                        if (!StringUtils.isEmpty(newLbCode)) {
                            curLbGrp.setString("is_wp_cmp", "y");
                            updateFieldList.add("is_wp_cmp");
                        }
                    }
                    if (curLbGrp.existsAndNotEmpty("mo_tpwp_id") && map.containsKey(curLbGrp.getString("mo_tpwp_id"))) {
                        // 记录当前工序ID和工序代码
                        curLbGrp.setString("cur_mo_tpwp_id", curLbGrp.getString("mo_tpwp_id"));
                        curLbGrp.setString("cur_wp_code",map.get(curLbGrp.getString("mo_tpwp_id")));
                    }
                    updateMesMoLb(mesWpContext, curLbGrp, isFinalLb, wpInfo, mesMoLbwpList, mesMoLbwpUnoList, updateFieldList);
                }
            }
        }
        if (mesWpContext.existsAndNotEmpty("new_lbs")) {
            // 新标签
            DataTable newLbDataTable = mesWpContext.getObject("new_lbs", DataTable.class);
            // seq runs across every new label and every source label without resetting. Two new
            // labels made from three source labels number their transfer rows 1 to 6.
            long seq = 0;
            String rmaCode = null;
            // For mo_type 2, all current labels must share one rma_code or the scan fails. The
            // shared value is then copied onto each new label.
            if (moInfo.getInt("mo_type") == 2) {
                if (curLbDataTable.size() > 1) {
                    List<String> rmaCodes = curLbDataTable.stream().map(lb -> lb.getString("rma_code")).collect(Collectors.toList());
                    rmaCodes = rmaCodes.stream().distinct().collect(Collectors.toList());
                    if (rmaCodes.size() > 1) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0861", new Object[0]));
                    } else {
                        rmaCode = rmaCodes.get(0);
                    }
                } else {
                    rmaCode = curLbDataTable.get(0).getString("rma_code");
                }
            }
            for (DataRow newLb : newLbDataTable.getRows()) {
                // New labels start with both cur_rs and final_rs at 1.
                newLb.setInt("cur_rs", 1);
                newLb.setInt("final_rs", 1);
                newLb.setString("src_lb_code", srcLbCode);
                newLb.setString("src_mo_code", srcMoCode);
                // 过站新增的批次src_lb_type都为0
                newLb.setInt("src_lb_type", 0);
                updateFieldList.add("src_lb_code");
                updateFieldList.add("src_mo_code");
                updateFieldList.add("src_lb_type");
                // A log entry is made per new label, and only when a pallet code is given.
                if (StringUtils.isNotBlank(palletCode)) {
                    newLb.setString("pallet_code", palletCode);
                    updateFieldList.add("pallet_code");
                    // 新增批次时，打儿童券
                    BsLogDto bsLogDto = new BsLogDto();
                    bsLogDto.getBody().setString("org_code", mesWpContext.getString("org_code"));
                    bsLogDto.getBody().setString("mo_code", mesWpContext.getString("mo_code"));
                    bsLogDto.getBody().setString("evt_code", "EVT_MES00036");
                    bsLogDto.getBody().setString("evt_by", requestHelper.getUser().getUserCode());
                    bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
                    bsLogDto.getBody().setString("lpn", newLb.getString("lb_code"));
                    bsLogDto.getBody().setString("mtrl_code", moInfo.getString("prod_code"));
                    bsLogDto.getBody().setNumeric("lpn_qty", newLb.getNumeric("lb_qty"));
                    bsLogDto.getBody().setString("ext_lpn", palletCode);
                    bsLogList.add(bsLogDto);
                }
                if (StringUtils.isNotBlank(rmaCode)) {
                    newLb.setString("rma_code", rmaCode);
                    updateFieldList.add("rma_code");
                }
                // 更新新标签
                updateMesMoLb(mesWpContext, newLb, true, wpInfo, mesMoLbwpList, mesMoLbwpUnoList, updateFieldList);
                for (DataRow curLb : curLbDataTable.getRows()) {
                    seq += 1;
                    mesMoLbwpTflbList.add(addMesMoLbwpTflbDto(wpInfo, curLb, newLb, seq));
                    mesMoTflbList.add(addMesMoTflbDto(wpInfo, curLb, newLb));
                    if (curLb.existsAndNotEmpty("grp_other_lbs")) {
                        List<DataRow> lbsGrpList = (List<DataRow>) curLb.getObject("grp_other_lbs", List.class);
                        for (DataRow lbGrp : lbsGrpList
                        ) {
                            seq += 1;
                            mesMoLbwpTflbList.add(addMesMoLbwpTflbDto(wpInfo, lbGrp, newLb, seq));
                            mesMoTflbList.add(addMesMoTflbDto(wpInfo, lbGrp, newLb));
                        }
                    }
                }
            }
        }
        if (mesWpContext.existsAndNotEmpty("scrap_lb_across")) {
            List<DataRow> scrapLbAcrossList = (List<DataRow>) mesWpContext.getObject("scrap_lb_across", List.class);
            for (DataRow scrapLb : scrapLbAcrossList) {
                // Scrap-across labels are closed out: both results are set to 0 and they are
                // judged with type 3.
                scrapLb.setInt("final_rs", 0);
                scrapLb.setInt("cur_rs", 0);
                scrapLb.setInt("lbwp_ng_judge_type", 3);
                // 更新报废批次
                updateMesMoLb(mesWpContext, scrapLb, true, wpInfo, mesMoLbwpList, mesMoLbwpUnoList, updateFieldList);
            }
        }
        // 取最终批次并刷新工序数据
        List<DataRowImpl> finalLbList = getFinalLbList(mesWpContext, true);
        mesWpContext.setObject("final_lb_list", finalLbList);
        updateWpRndData(mesWpContext);
        lbIsWpCmpCheck(mesWpContext, finalLbList);
        // 结单标记
        updateFieldList.add("is_wp_cmp");
        // 收集QC信息
        if (mesWpContext.existsAndNotEmpty("lbwp_qcs")) {
            DataTable dataTable = mesWpContext.getObject("lbwp_qcs", DataTable.class);
            if (dataTable.isNotEmpty()) {
				// One QC row is made per label per QC item, so 3 labels and 2 items insert 6 rows,
				// with seq 1 and 2 under each label. Unlike the auto-scrap check, this list now
				// also holds new and scrap-across labels.
				for (DataRow mesMoLb : allMesMoLbs)
				{
					for (int i = 0; i < dataTable.size(); ++i) {
						DataRow mesMoLbwpQcDataRow = DataRowImpl.create();
						mesMoLbwpQcDataRow.addAll(dataTable.get(i));
						mesMoLbwpQcDataRow.setString("lbwp_id", mesMoLb.getString("lbwp_id"));
						mesMoLbwpQcDataRow.setString("lb_code", mesMoLb.getString("lb_code"));
						mesMoLbwpQcDataRow.setString("org_code", mesMoLb.getString("org_code"));
						mesMoLbwpQcDataRow.setString("mo_code", mesMoLb.getString("mo_code"));
						mesMoLbwpQcDataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
						mesMoLbwpQcDataRow.setLong("seq", (long) (i + 1));
						// 未填写抽检项目结果时默认合格（2）
						if (mesMoLbwpQcDataRow.notExistsOrIsEmpty("spl_item_rs"))
						{
							mesMoLbwpQcDataRow.setInt("spl_item_rs", 2);
						}
						mesMoLbwpQcList.add(mesMoLbwpQcDataRow);
					}
				}
            }
        }
        // 收集LB_TP_ATTR信息
        if (mesWpContext.existsAndNotEmpty("mes_mo_lb_tp_attr")) {
            DataTable dataTable = mesWpContext.getObject("mes_mo_lb_tp_attr", DataTable.class);
            if (dataTable.isNotEmpty()) {
                for (DataRow mesMoLb : allMesMoLbs)
                {
                    // Each copy gets its own lb_tp_attr_id, so an attribute row repeated for
                    // several labels does not share a key.
                    for (int i = 0; i < dataTable.size(); ++i) {
                        DataRow mesMoLbTpAttrDataRow = DataRowImpl.create();
                        mesMoLbTpAttrDataRow.addAll(dataTable.get(i));
                        mesMoLbTpAttrDataRow.setString("lb_tp_attr_id", uuidHelper.next());
                        mesMoLbTpAttrDataRow.setString("lbwp_id", mesMoLb.getString("lbwp_id"));
                        mesMoLbTpAttrDataRow.setString("lb_code", mesMoLb.getString("lb_code"));
                        mesMoLbTpAttrDataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
                        mesMoLbTpAttrList.add(mesMoLbTpAttrDataRow);
                    }
                }

            }
        }
        // UPDATE INSERT 标签和标签流转信息TP
        if (allMesMoLbs.size() > 0) {
            List<DataRow> updateList = new ArrayList<>(allMesMoLbs.size());
            List<DataRow> addList = new ArrayList<>();
            for (DataRow form : allMesMoLbs) {
                // 如果不是新标签，则顺便更新流转批次的数据
                if ("n".equals(form.getString("is_tf_lb"))) {
                    DataRow mesMoLbwp = form.getObject("mes_mo_lbwp", DataRow.class);
                    mesMoLbwp.setString("is_wp_cmp", form.getString("is_wp_cmp"));
                }
                // Only labels marked is_exist "n" are inserted. Any other label, including one
                // without the flag, takes the update path and needs the old_value set by
                // addOldValue.
                if (form.existsAndNotEmpty("is_exist") && "n".equals(form.getString("is_exist"))) {
                    // 新插入同时插入 bs_lb_unichk
                    if (form.existsAndNotEmpty("bs_lb_unichk")) {
                        DataRow dataRow = form.getObject("bs_lb_unichk", DataRow.class);
                        // These rows are inserted one at a time right away, ahead of the batched
                        // mes_mo_lb inserts.
                        masterDaoHelper.insertTable("bs_lb_unichk", dataRow);
                    }
                    addList.add(form);
                } else {
                    DataRow oldMesMoLb = form.getObject("old_value", DataRow.class);
                    // The update carries the old_ keys for org, mo and label code, plus every
                    // field named in updateFieldList. The begin and end dates are always written.
                    DataRow update = DataRowImpl.create();
                    update.setObject("old_org_code", oldMesMoLb.getObject("old_org_code"));
                    update.setObject("old_mo_code", oldMesMoLb.getObject("old_mo_code"));
                    update.setObject("old_lb_code", oldMesMoLb.getObject("old_lb_code"));
                    update.setDate("lbwp_pbdate", form.getDate("lbwp_pbdate"));
                    update.setDate("lbwp_pedate", form.getDate("lbwp_pedate"));
                    if (updateFieldList.contains("lb_qty")) {
                        update.setObject("old_lb_qty", oldMesMoLb.getObject("old_lb_qty"));
                        update.setNumeric("lb_qty", form.getNumeric("lb_qty"));
                    }
                    if (updateFieldList.contains("mo_tpwp_id")) {
                        update.setObject("old_mo_tpwp_id", oldMesMoLb.getObject("old_mo_tpwp_id"));
                        update.setString("mo_tpwp_id", form.getString("mo_tpwp_id"));
                    }
                    if (updateFieldList.contains("src_lb_code")) {
                        update.setObject("old_src_lb_code", oldMesMoLb.getObject("old_src_lb_code"));
                        update.setString("src_lb_code", form.getString("src_lb_code"));
                    }
                    if (updateFieldList.contains("src_mo_code")) {
                        update.setObject("old_src_mo_code", oldMesMoLb.getObject("old_src_mo_code"));
                        update.setString("src_mo_code", form.getString("src_mo_code"));
                    }
                    if (updateFieldList.contains("src_lb_type")) {
                        update.setObject("old_src_lb_type", oldMesMoLb.getObject("old_src_lb_type"));
                        update.setInt("src_lb_type", form.getInt("src_lb_type"));
                    }
                    if (updateFieldList.contains("is_tf_lb")) {
                        update.setObject("old_is_tf_lb", oldMesMoLb.getObject("old_is_tf_lb"));
                        update.setString("is_tf_lb", form.getString("is_tf_lb"));
                    }
                    if (updateFieldList.contains("new_lb_code")) {
                        update.setObject("old_new_lb_code", oldMesMoLb.getObject("old_new_lb_code"));
                        update.setString("new_lb_code", form.getString("new_lb_code"));
                    }
                    if (updateFieldList.contains("new_lbtype_code")) {
                        update.setObject("old_new_lbtype_code", oldMesMoLb.getObject("old_new_lbtype_code"));
                        update.setString("new_lbtype_code", form.getString("new_lbtype_code"));
                    }
                    if (updateFieldList.contains("pallet_code")) {
                        update.setObject("old_pallet_code", oldMesMoLb.getObject("old_pallet_code"));
                        update.setString("pallet_code", form.getString("pallet_code"));
                    }
                    if (updateFieldList.contains("is_cpx_pack")) {
                        update.setObject("old_is_cpx_pack", oldMesMoLb.getObject("old_is_cpx_pack"));
                        update.setString("is_cpx_pack", form.getString("is_cpx_pack"));
                    }
                    if (updateFieldList.contains("is_wp_cmp")) {
                        update.setObject("old_is_wp_cmp", oldMesMoLb.getObject("old_is_wp_cmp"));
                        update.setString("is_wp_cmp", form.getString("is_wp_cmp"));
                    }
                    if (updateFieldList.contains("wp_rs")) {
                        update.setObject("old_wp_rs", oldMesMoLb.getObject("old_wp_rs"));
                        update.setInt("wp_rs", form.getInt("wp_rs"));
                    }
                    if (updateFieldList.contains("lb_grp")) {
                        update.setObject("old_lb_grp", oldMesMoLb.getObject("old_lb_grp"));
                        update.setString("lb_grp", form.getString("lb_grp"));
                    }
                    if (updateFieldList.contains("cur_wvalue")) {
                        update.setObject("old_cur_wvalue", oldMesMoLb.getObject("old_cur_wvalue"));
                        update.setString("cur_wvalue", form.getString("cur_wvalue"));
                    }
                    if (updateFieldList.contains("tmp_lb_grp")) {
                        update.setObject("old_tmp_lb_grp", oldMesMoLb.getObject("old_tmp_lb_grp"));
                        update.setString("tmp_lb_grp", form.getString("tmp_lb_grp"));
                    }
                    if (updateFieldList.contains("lbwp_id")) {
                        update.setObject("old_lbwp_id", oldMesMoLb.getObject("old_lbwp_id"));
                        update.setString("lbwp_id", form.getString("lbwp_id"));
                    }
                    if (updateFieldList.contains("bat_lbwp_id")) {
                        update.setObject("old_bat_lbwp_id", oldMesMoLb.getObject("old_bat_lbwp_id"));
                        update.setString("bat_lbwp_id", form.getString("bat_lbwp_id"));
                    }
                    if (updateFieldList.contains("next_mo_tpwp_id")) {
                        update.setObject("old_next_mo_tpwp_id", oldMesMoLb.getObject("old_next_mo_tpwp_id"));
                        update.setString("next_mo_tpwp_id", form.getString("next_mo_tpwp_id"));
                    }
                    if (updateFieldList.contains("next_wp_code")) {
                        update.setObject("old_next_wp_code", oldMesMoLb.getObject("old_next_wp_code"));
                        update.setString("next_wp_code", form.getString("next_wp_code"));
                    }
                    if (updateFieldList.contains("rework_tp_code")) {
                        update.setObject("old_rework_tp_code", oldMesMoLb.getObject("old_rework_tp_code"));
                        update.setString("rework_tp_code", form.getString("rework_tp_code"));
                    }
                    if (updateFieldList.contains("wp_rp_qty")) {
                        update.setObject("old_wp_rp_qty", oldMesMoLb.getObject("old_wp_rp_qty"));
                        update.setNumeric("wp_rp_qty", form.getNumeric("wp_rp_qty"));
                    }
                    if (updateFieldList.contains("wp_mj_qty")) {
                        update.setObject("old_wp_mj_qty", oldMesMoLb.getObject("old_wp_mj_qty"));
                        update.setNumeric("wp_mj_qty", form.getNumeric("wp_mj_qty"));
                    }
                    if (updateFieldList.contains("wp_sp_qty")) {
                        update.setObject("old_wp_sp_qty", oldMesMoLb.getObject("old_wp_sp_qty"));
                        update.setNumeric("wp_sp_qty", form.getNumeric("wp_sp_qty"));
                    }
                    if (updateFieldList.contains("wp_rw_qty")) {
                        update.setObject("old_wp_rw_qty", oldMesMoLb.getObject("old_wp_rw_qty"));
                        update.setNumeric("wp_rw_qty", form.getNumeric("wp_rw_qty"));
                    }
                    if (updateFieldList.contains("ng_judge_type")) {
                        update.setObject("old_ng_judge_type", oldMesMoLb.getObject("old_ng_judge_type"));
                        update.setInt("ng_judge_type", form.getInt("ng_judge_type"));
                    }
                    if (updateFieldList.contains("wu_code")) {
                        update.setObject("old_wu_code", oldMesMoLb.getObject("old_wu_code"));
                        update.setString("wu_code", form.getString("wu_code"));
                    }
                    if (updateFieldList.contains("dev_code")) {
                        update.setObject("old_dev_code", oldMesMoLb.getObject("old_dev_code"));
                        update.setString("dev_code", form.getString("dev_code"));
                    }
                    if (updateFieldList.contains("rma_code")) {
                        update.setObject("old_rma_code", oldMesMoLb.getObject("old_rma_code"));
                        update.setString("rma_code", form.getString("rma_code"));
                    }
                    updateList.add(update);
                }
            }
            // Existing labels are updated before new ones are inserted, and across_lb_source rows
            // are updated after both.
            masterDaoHelper.updateTable("mes_mo_lb", updateList);
            masterDaoHelper.insertTable("mes_mo_lb", addList);
        }
        // 更新源批次
        if (mesWpContext.existsAndNotEmpty("across_lb_source")) {
            List<DataRow> acrossLbSource = (List<DataRow>) mesWpContext.getObject("across_lb_source", List.class);
            masterDaoHelper.updateTable("mes_mo_lb", acrossLbSource);
        }
        if (mesMoLbwpQcList.size() > 0) {
            masterDaoHelper.insertTable("mes_mo_lbwp_qc", mesMoLbwpQcList);
        }
        if (mesMoLbwpTflbList.size() > 0) {
            masterDaoHelper.insertTable("mes_mo_lbwp_tflb", mesMoLbwpTflbList);
        }
        if (mesMoTflbList.size() > 0) {
            masterDaoHelper.insertTable("mes_mo_tflb", mesMoTflbList);
        }
        if (mesMoLbwpList.size() > 0) {
            masterDaoHelper.insertTable("mes_mo_lbwp", mesMoLbwpList);
            if (mesWpContext.existsAndNotEmpty("ims_mes_atts")) {
                // All attachments get one reference id. If the lbwp rows carry more than one
                // bat_lbwp_id, which one is used depends on HashSet iteration order.
                Optional<String> batLbwpId = mesMoLbwpList.stream().map(mesMoLbwp -> mesMoLbwp.getString("bat_lbwp_id")).collect(Collectors.toSet()).stream().findFirst();
                DataTable dataTable = mesWpContext.getObject("ims_mes_atts", DataTable.class);
                for(DataRowImpl att: dataTable.getRows()){
                    att.setString("att_table_name", "ims_mes");
                }
                List<DataRow> imsMesAtts = new ArrayList<>();
                for(DataRow imsAtt: dataTable.getRows()){
                    imsAtt.setString("att_ref_id",batLbwpId.get());
                    imsMesAtts.add(imsAtt);
                }
                masterDaoHelper.insertTable("ims_mes_atts", imsMesAtts);
                // Each attachment is committed only after its row has been inserted.
                for(DataRow imsAtt:imsMesAtts){
                    attHelper.commit(imsAtt);
                }
            }

            if (mesWpContext.existsAndNotEmpty("ims_mes_ng_atts")) {
                // NG attachments are linked to global_id instead of the batch id, using the same
                // pick-one rule.
                Optional<String> globalId = mesMoLbwpList.stream().map(mesMoLbwp -> mesMoLbwp.getString("global_id")).collect(Collectors.toSet()).stream().findFirst();
                DataTable dataTable = mesWpContext.getObject("ims_mes_ng_atts", DataTable.class);

                for(DataRowImpl att: dataTable.getRows()){
                    att.setString("att_table_name", "ims_mes");
                }
                List<DataRow> imsMesAtts = new ArrayList<>();

                for(DataRow imsAtt: dataTable.getRows()){
                    imsAtt.setString("att_ref_id",globalId.get());
                    imsMesAtts.add(imsAtt);
                }

                masterDaoHelper.insertTable("ims_mes_atts", imsMesAtts);
                for(DataRow imsAtt:imsMesAtts){
                    attHelper.commit(imsAtt);
                }
            }
        }
        if (mesMoLbwpUnoList.size() > 0) {
            masterDaoHelper.insertTable("mes_mo_lbwp_uno", mesMoLbwpUnoList);
        }
        // 更新LB_TP_ATTR信息
        if (mesMoLbTpAttrList.size() > 0) {
            masterDaoHelper.insertTable("mes_mo_lb_tp_attr", mesMoLbTpAttrList);
        }
        // 记录儿童券的日志
        if (bsLogList.size() > 0) {
            bsService.insertBsLog(bsLogList);
        }
        // Accessory labels are handled last. This runs only when both the context and the process
        // define acc_lbs and wp_rs is not 0.
        if (mesWpContext.existsAndNotEmpty("acc_lbs")
                && wpInfo.existsAndNotEmpty("acc_lbs")
                && mesWpContext.getInt("wp_rs") != 0) {
            addAcclbData(mesWpContext);
        }
    }

	/** 添加acclb数据 */
	private void addAcclbData(DataRow mesWpContext) {
		DataRow lbDataRow = mesWpContext.getObject("lb_info", DataRow.class);
		DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
		DataTable accLbDataRows = mesWpContext.getObject("acc_lbs", DataTable.class);
		// seq numbers the lbwp rows 1, 2, 3 in acc_lbs order, and restarts for each call.
		long seq = 0;

		List<DataRow> mesMoLbwpAcclbAddList = new ArrayList<>();
		List<DataRow> mesMoLbAcclbAddList = new ArrayList<>();
		List<DataRow> mesMoLbAcclbUpdateList = new ArrayList<>();
		List<String> accLbCodes = accLbDataRows.stream().map(accLb -> accLb.getString("acclb_code"))
				.collect(Collectors.toList());

		DataRow dataRow = DataRowImpl.create();
		dataRow.setString("org_code", mesWpContext.getString("org_code"));
		dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
		dataRow.setString("lb_code", lbDataRow.getString("lb_code"));
		dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
		dataRow.setObject("acclb_code", accLbCodes);
		String sql = "select mo_acclb_id, org_code, mo_code, acclb_code, bs_mo_lb_stdacc_id, lb_code, mo_tpwp_id, is_use, is_print, print_user, print_date, print_times, lb_grp, lb_grp_user, lb_grp_date from mes_mo_lb_acclb\n"
				+ " where org_code =:org_code and mo_code =:mo_code and acclb_code in (:acclb_code)";

		// When the phase parameter is 1, matches are limited to rows for the current mo_tpwp_id or
		// with none; otherwise rows of any mo_tpwp_id count.
		int mesp0125 = bsPhasePrmService.getInt(mesWpContext.getString("org_code"), mesWpContext.getString("phase_code"), "mesp0125", false);
		if (mesp0125 == 1) {
			sql += " and (mo_tpwp_id =:mo_tpwp_id or mo_tpwp_id is null)";
		}

		DataTable dataTable = masterDaoHelper.select(sql, dataRow);

        List<String> updateAcclbCodeList=new ArrayList<>();
		for (DataRow accLb : accLbDataRows.getRows()) {
			seq++;
			// Rows already taken for update earlier in this loop are filtered out, so a repeated
			// acclb_code in acc_lbs cannot claim the same stored row twice. The repeat gets a
			// fresh id and an insert instead.
			List<DataRow> existList = dataTable.stream().filter(mesMoLbAcclb -> mesMoLbAcclb.getString("acclb_code")
					.equals(accLb.getString("acclb_code")) && !updateAcclbCodeList.contains(accLb.getString("acclb_code"))).collect(Collectors.toList());
			if (existList.size() == 0) {
				accLb.setString("mo_acclb_id", uuidHelper.next());
			} else { /* 查询到已存在mo_code和acclb_code */
				/* 查询mo_code和acclb_code存在lb_code不为空且等于当前lb_code的记录,如果存在报异常提示_1104 */
				List<DataRow> temp = existList.stream()
						.filter(mesMoAcclb -> mesMoAcclb.existsAndNotEmpty("lb_code")
								&& mesMoAcclb.getString("lb_code").equals(lbDataRow.getString("lb_code")))
						.collect(Collectors.toList());
				// Throws when this acclb_code is already bound to the current lb_code. All writes
				// happen after the loop, so this method has written nothing yet when it throws.
				if (temp.size() > 0) {
					throw new BusinessException(messageHelper.getAsFormat("mes.msg.1104",
							existList.get(0).getString("acclb_code"), lbDataRow.getString("lb_code")));
				}

				/* 查询mo_code和acclb_code存在lb_code为空的一行记录 */
				existList = existList.stream().filter(mesMoAcclb -> mesMoAcclb.existsAndIsEmpty("lb_code"))
						.collect(Collectors.toList());
				// Every match is bound to some other lb_code, so none can be reused and a new id
				// is generated.
				if (existList.size() == 0) {
					accLb.setString("mo_acclb_id", uuidHelper.next());
				} else { /* 设置该行mo_acclb_id=查询到mo_acclb_id */
					// Reuses the first unbound row in query order; the select has no ORDER BY, so
					// which one is taken is not fixed when several match.
					accLb.setString("mo_acclb_id", existList.get(0).getString("mo_acclb_id"));
				}

			}

			DataRow mesMoLbwpAcclb = DataRowImpl.create();
			mesMoLbwpAcclb.setString("lbwp_id", lbDataRow.getString("lbwp_id"));
			mesMoLbwpAcclb.setLong("seq", seq);
			mesMoLbwpAcclb.setString("bs_mo_lb_stdacc_id", accLb.getString("bs_mo_lb_stdacc_id"));
			mesMoLbwpAcclb.setString("mo_acclb_id", accLb.getString("mo_acclb_id"));
			mesMoLbwpAcclb.setString("acclb_code", accLb.getString("acclb_code"));
			mesMoLbwpAcclb.setString("mtrl_code", accLb.getString("mtrl_code"));
			mesMoLbwpAcclb.setString("org_code", lbDataRow.getString("org_code"));
			mesMoLbwpAcclb.setString("mo_code", lbDataRow.getString("mo_code"));
			mesMoLbwpAcclb.setString("lb_code", lbDataRow.getString("lb_code"));
			mesMoLbwpAcclb.setString("mo_tpwp_id", lbDataRow.getString("mo_tpwp_id"));
			mesMoLbwpAcclbAddList.add(mesMoLbwpAcclb);

			// existList here holds only stored rows with an empty lb_code, or nothing if no stored
			// row matched. Empty means the label is new, so a row is inserted.
			if (existList.size() == 0) { /* mes_mo_lb_acclb新增行 */
				DataRow mesMoLbAcclb = DataRowImpl.create();
				mesMoLbAcclb.setString("mo_acclb_id", accLb.getString("mo_acclb_id"));
				mesMoLbAcclb.setString("org_code", lbDataRow.getString("org_code"));
				mesMoLbAcclb.setString("mo_code", lbDataRow.getString("mo_code"));
				mesMoLbAcclb.setString("acclb_code", accLb.getString("acclb_code"));
				mesMoLbAcclb.setString("bs_mo_lb_stdacc_id", accLb.getString("bs_mo_lb_stdacc_id"));
				mesMoLbAcclb.setString("lb_code", lbDataRow.getString("lb_code"));
				mesMoLbAcclb.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
				mesMoLbAcclb.setString("is_use", "y");
				mesMoLbAcclb.setString("is_print", "n");
				mesMoLbAcclbAddList.add(mesMoLbAcclb);
			} else { /* 修改mes_mo_lb_acclb行 */
				DataRow mesMoLbAcclbUpdate = DataRowImpl.create();
				// The old_ fields hold the values of the same row whose id was reused above, as
				// they were when read.
				mesMoLbAcclbUpdate.setObject("old_mo_acclb_id", existList.get(0).getObject("mo_acclb_id"));
				mesMoLbAcclbUpdate.setObject("old_lb_code", existList.get(0).getObject("lb_code"));
				mesMoLbAcclbUpdate.setObject("old_mo_tpwp_id", existList.get(0).getObject("mo_tpwp_id"));
				mesMoLbAcclbUpdate.setObject("old_is_use", existList.get(0).getObject("is_use"));
				mesMoLbAcclbUpdate.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
				mesMoLbAcclbUpdate.setString("lb_code", lbDataRow.getString("lb_code"));
				mesMoLbAcclbUpdate.setString("is_use", "y");
				mesMoLbAcclbUpdateList.add(mesMoLbAcclbUpdate);
                // Records the code so later entries in this loop skip the row now claimed.
                updateAcclbCodeList.add(existList.get(0).getString("acclb_code"));
			}

		}
		// Inserts and updates are each sent as one batch, only when non-empty.
		if (mesMoLbwpAcclbAddList.size() > 0) {
			masterDaoHelper.insertTable("mes_mo_lbwp_acclb", mesMoLbwpAcclbAddList);
		}
		if (mesMoLbAcclbAddList.size() > 0) {
			masterDaoHelper.insertTable("mes_mo_lb_acclb", mesMoLbAcclbAddList);
		}
		if (mesMoLbAcclbUpdateList.size() > 0) {
			masterDaoHelper.updateTable("mes_mo_lb_acclb", mesMoLbAcclbUpdateList);
		}
	}

    /** 构建旧值行, is_exist为n时返回null */
    private DataRow addOldValue (DataRow source, DataRow wpInfo) {
        DataRow dataRow = DataRowImpl.create();
        // Only an explicit "n" gives null; an absent or empty is_exist, or any other value, builds
        // the row.
        if (source.existsAndNotEmpty("is_exist") && "n".equals(source.getString("is_exist"))) {
            return null;
        }

        dataRow.setObject("old_org_code", source.getObject("org_code"));
        dataRow.setObject("old_mo_code", source.getObject("mo_code"));
        dataRow.setObject("old_lb_code", source.getObject("lb_code"));
        dataRow.setObject("old_lb_qty", source.getObject("lb_qty"));

        dataRow.setObject("old_mo_tpwp_id", source.getObject("mo_tpwp_id"));
        dataRow.setObject("old_src_lb_code", source.getObject("src_lb_code"));
        dataRow.setObject("old_src_mo_code", source.getObject("src_mo_code"));
        dataRow.setObject("old_src_lb_type", source.getObject("src_lb_type"));
        dataRow.setObject("old_is_tf_lb", source.getObject("is_tf_lb"));
        dataRow.setObject("old_new_lb_code", source.getObject("new_lb_code"));
        dataRow.setObject("old_new_lbtype_code", source.getObject("new_lbtype_code"));
        // old_pallet_code is set only when the work process has is_tf_lb "y"; otherwise the key is
        // left out entirely.
        if ("y".equals(wpInfo.getString("is_tf_lb"))) {
            dataRow.setObject("old_pallet_code", source.getObject("pallet_code"));
        }

        dataRow.setObject("old_is_wp_cmp", source.getObject("is_wp_cmp"));
        dataRow.setObject("old_wp_rs", source.getObject("wp_rs"));
        dataRow.setObject("old_lb_grp", source.getObject("lb_grp"));
        dataRow.setObject("old_cur_wvalue", source.getObject("cur_wvalue"));
        dataRow.setObject("old_tmp_lb_grp", source.getObject("tmp_lb_grp"));
        dataRow.setObject("old_lbwp_id", source.getObject("lbwp_id"));
        dataRow.setObject("old_bat_lbwp_id", source.getObject("bat_lbwp_id"));
        dataRow.setObject("old_next_mo_tpwp_id", source.getObject("next_mo_tpwp_id"));
        // old_rework_tp_code is likewise set only when is_ngdeal_wp is "y".
        if ("y".equals(wpInfo.getString("is_ngdeal_wp"))) {
            dataRow.setObject("old_rework_tp_code", source.getObject("rework_tp_code"));
        }
        dataRow.setObject("old_wp_rp_qty", source.getObject("wp_rp_qty"));
        dataRow.setObject("old_wp_mj_qty", source.getObject("wp_mj_qty"));
        dataRow.setObject("old_wp_sp_qty", source.getObject("wp_sp_qty"));
        dataRow.setObject("old_wp_rw_qty", source.getObject("wp_rw_qty"));
        dataRow.setObject("old_ng_judge_type", source.getObject("ng_judge_type"));
        dataRow.setObject("old_wu_code", source.getObject("wu_code"));
        dataRow.setObject("old_dev_code", source.getObject("dev_code"));
        dataRow.setObject("old_rma_code", source.getObject("rma_code"));
        dataRow.setObject("old_is_cpx_pack", source.getObject("is_cpx_pack"));
        dataRow.setObject("old_next_wp_code", source.getObject("next_wp_code"));

        return dataRow;
    }

    /**
     * 判断工艺步骤是否做完 is_wp_cmp
     */
    public void lbIsWpCmpCheck(DataRow mesWpContext, List<DataRowImpl> allMesMoLbs) {
        // 步骤标识
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        //MO信息
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        // 取工单工艺步骤
        List<DataRowImpl> moTpwpList = mesWpContext.getObject("mo_tpwps", List.class);
        //取工单工艺结构，用于取前一非随机步骤
        List<DataRowImpl> moTpstruList = mesWpContext.getObject("mo_tpstrus", List.class);

        // This is set only when the current step is last, is not itself Blend, and the first next
        // collected step is Blend (is_rnd_wp_type 2).
        DataRow nextRndWpWp = null;

        // "y" only when the previous non-random collected step is last, this step is batch QC
        // (is_bat_qc "y") and this step is Blend.
        String isBatQcAndRndWpAndPrevWpLast = "n";
        // "y" only when this is a non-batch QC collect step with an NG-deal follower and the
        // previous non-random collected step is last, and this step is Blend.
        String isQcAndRndWpAndPrevWpLast = "n";

        //处理随机流程
        DataTable mesUnoLbDataTable = new DataTable();
        // This row is reused as a query parameter for every lb: lb_code and rnd_grp are
        // overwritten per lb and keep the last value between iterations. mo_tpwp_id is the current
        // step's, which limits the random-group queries below to rows at this step.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code",mesWpContext.getString("org_code"));
        dataRow.setString("mo_code",wpInfo.getString("mo_code"));
        dataRow.setString("mo_tpwp_id",wpInfo.getString("mo_tpwp_id"));
        //最后一个步骤，并且不是Blend
        if("y".equals(wpInfo.getString("is_last_wp")) && wpInfo.getInt("is_rnd_wp_type") != 2){
            DataRow curWpInfo = wpInfo;
            if(wpInfo.existsAndNotEmpty("par_wp_grp")){
                //处理并联步骤，取其中seq最小的一个去获取下个步骤
                List<DataRow> randomWpGrpList = moTpwpList.stream().filter(b -> wpInfo.getString("par_wp_grp")
                        .equals(b.getString("par_wp_grp"))).collect(Collectors.toList());
                // This takes the lowest-seq member of the parallel group. get() throws if no row
                // in mo_tpwps shares par_wp_grp.
                curWpInfo = randomWpGrpList.stream().min(Comparator.comparing(o -> o.getLong("seq"))).get();
            }
            List<DataRowImpl> nextClctWp = mesLbScanCheckService.getNextClctWp(0, mesWpContext.getString("mo_code"),
                    curWpInfo.getString("wp_code"),"y",moTpstruList);
            //存在Blend步骤
            if(nextClctWp.size() > 0 && nextClctWp.get(0).getInt("is_rnd_wp_type") == 2){
                nextRndWpWp = nextClctWp.get(0);
                //如果是并联步骤
                if(wpInfo.existsAndNotEmpty("par_wp_grp") && wpInfo.getInt("par_wp_grp_type") == 1){
                    List<DataRowImpl> parWpGrpList = moTpwpList.stream()
                            .filter(bsMoTpwp -> bsMoTpwp.existsAndNotEmpty("par_wp_grp") && wpInfo.getString("par_wp_grp").equals(bsMoTpwp.getString("par_wp_grp")))
                            .collect(Collectors.toList());
                    List<String> lbCodeList = allMesMoLbs.stream().map(mesMoLb -> mesMoLb.getString("lb_code")).collect(Collectors.toList());
                    // lb codes are queried in groups from BsUtils.splitList with size 500, so the
                    // IN list stays bounded. Rows from all groups accumulate in mesUnoLbDataTable,
                    // which the loop below reads per lb.
                    List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
                    DataRow parWpGrpParam = DataRowImpl.create();
                    parWpGrpParam.setString("org_code",mesWpContext.getString("org_code"));
                    parWpGrpParam.setString("mo_code",mesWpContext.getString("mo_code"));
                    parWpGrpParam.setString("par_wp_grp",wpInfo.getString("par_wp_grp"));
                    parWpGrpParam.setObject("mo_tpwp_id",parWpGrpList.stream().map(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id")).collect(Collectors.toList()));
                    parWpGrpParam.setDate("before_date",moInfo.getDate("created_date"));
                    // The window runs from MO creation to one day past the database server time.
                    parWpGrpParam.setDate("after_date",DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(),1));
                    String sql = "select m.lb_code, m.mo_tpwp_id, m.par_wp_grp\n" +
                            " from mes_mo_lbwp_uno m\n" +
                            " where m.org_code =:org_code and m.mo_code =:mo_code and m.lb_code in (:lb_code) and m.mo_tpwp_id in (:mo_tpwp_id) and m.par_wp_grp =:par_wp_grp and m.created_date between :before_date and :after_date ";



                    for (List<String> grp : grpList) {
                        parWpGrpParam.setObject("lb_code",grp);
                        DataTable dataTable = masterDaoHelper.select(sql, parWpGrpParam);
                        mesUnoLbDataTable.addRows(dataTable.getRows());
                    }
                }
            }
        }else{
            String isQcWp = "n";
            List<DataRowImpl> prevClctNotRndWps = mesLbScanCheckService.getPrevClctNotRndWps(0,
                    mesWpContext.getString("mo_code"),wpInfo.getString("wp_code"), "y", moTpstruList);
            if(prevClctNotRndWps.size() > 0 && prevClctNotRndWps.get(0).existsAndNotEmpty("is_last_wp")
                    && prevClctNotRndWps.get(0).getString("is_last_wp").equals("y")
                    && wpInfo.getString("is_bat_qc").equals("y") && wpInfo.getInt("is_rnd_wp_type") == 2){
                isBatQcAndRndWpAndPrevWpLast = "y";
            }
            // These are the same context entries as moTpstruList and moTpwpList.
            List<DataRowImpl> bsMoTpstruList = mesWpContext.getObject("mo_tpstrus", List.class);
            List<DataRowImpl> bsMoTpwpList = mesWpContext.getObject("mo_tpwps", List.class);
            List<String> wpCodeList = bsMoTpstruList.stream().filter(bsMoTpstru -> wpInfo.getString("wp_code").equals(bsMoTpstru.getString("pre_wp_code"))
                            && "n".equals(bsMoTpstru.getString("is_pre_pass")))
                    .map(bsMoTpstru -> bsMoTpstru.getString("wp_code"))
                    .collect(Collectors.toList());
            // Follower steps of the current step (pre_wp_code equal to its wp_code, is_pre_pass
            // "n") that are NG-deal steps.
            List<DataRowImpl> ngWpList = bsMoTpwpList.stream().filter(bsMoTpwp -> "y".equals(bsMoTpwp.getString("is_ngdeal_wp")) && wpCodeList.contains(bsMoTpwp.getString("wp_code")))
                    .collect(Collectors.toList());

            // A QC step here means a collect step that is not NG-deal, not tf_lb, has
            // lbwp_dpart_type 0, is not batch QC, and has at least one NG-deal follower.
            if("y".equals(wpInfo.getString("is_clct_wp")) && "n".equals(wpInfo.getString("is_ngdeal_wp")) &&
                    "n".equals(wpInfo.getString("is_tf_lb")) && 0 == wpInfo.getInt("lbwp_dpart_type") &&
                    "n".equals(wpInfo.getString("is_bat_qc")) && ngWpList.size() > 0){
                isQcWp = "y";
            }
            // This flag and isBatQcAndRndWpAndPrevWpLast never both become "y": the batch flag
            // needs is_bat_qc "y", while isQcWp needs is_bat_qc "n".
            if(prevClctNotRndWps.size() > 0 && prevClctNotRndWps.get(0).existsAndNotEmpty("is_last_wp")
                    && "y".equals(prevClctNotRndWps.get(0).getString("is_last_wp")) && isQcWp.equals("y")
                    && wpInfo.getInt("is_rnd_wp_type") == 2){
                isQcAndRndWpAndPrevWpLast = "y";
            }
        }

        // This is assigned only on the bat_qc_rnd_type 2 path, before it is iterated.
        List<DataRowImpl> lbList = null;

        List<DataRow> mesMoLbclList = new ArrayList<>();
        List<DataRow> mesMoLbclDtList = new ArrayList<>();

        // This builds a new list, so reassigning it does not touch the caller's list. The rows are
        // the same objects, so is_wp_cmp written on them is visible to the caller.
        allMesMoLbs = allMesMoLbs.stream().collect(Collectors.toList());

        for (final DataRow lbForm : allMesMoLbs) {
            //不是Blend步骤（下步骤不是Blend）并且不存在 步骤后为非随机的Qc步骤 并且 步骤后为非随机的Qc步骤（是Qc并且Clct），放行处理
            if(null == nextRndWpWp && !"y".equals(isBatQcAndRndWpAndPrevWpLast) && !"y".equals(isQcAndRndWpAndPrevWpLast)){
                // A passed lb at the last step completes at once unless the step belongs to a
                // type-1 parallel group.
                if ("y".equals(wpInfo.getString("is_last_wp")) && lbForm.getInt("final_rs") == 1) {
                    if(!wpInfo.existsAndNotEmpty("par_wp_grp") || 1 != wpInfo.getInt("par_wp_grp_type")){
                        lbForm.setString("is_wp_cmp", "y");
                        continue;
                    }
                    String parWpGrp = wpInfo.getString("par_wp_grp");
                    List<DataRowImpl> parWpGrpList = moTpwpList.stream()
                            .filter(bsMoTpwp -> bsMoTpwp.existsAndNotEmpty("par_wp_grp") && parWpGrp.equals(bsMoTpwp.getString("par_wp_grp")))
                            .collect(Collectors.toList());
                    // A group holding only this step needs no check of other members.
                    if(parWpGrpList.size() == 1 && parWpGrpList.get(0).getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id"))){
                        lbForm.setString("is_wp_cmp", "y");
                        continue;
                    }
                    parWpGrpList = parWpGrpList.stream().filter(bsMoTpwp -> !bsMoTpwp.getString("mo_tpwp_id")
                            .equals(wpInfo.getString("mo_tpwp_id"))).collect(Collectors.toList());
                    DataRow parWpGrpParam = DataRowImpl.create();
                    parWpGrpParam.setString("org_code",mesWpContext.getString("org_code"));
                    parWpGrpParam.setString("mo_code",mesWpContext.getString("mo_code"));
                    parWpGrpParam.setString("lb_code",lbForm.getString("lb_code"));
                    parWpGrpParam.setString("par_wp_grp",parWpGrp);
                    parWpGrpParam.setObject("mo_tpwp_id",parWpGrpList.stream().map(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id")).collect(Collectors.toList()));
                    String sql = "select m.global_id from mes_mo_lbwp_uno m\n" +
                            " where m.org_code =:org_code and m.mo_code =:mo_code and m.lb_code =:lb_code and m.mo_tpwp_id in (:mo_tpwp_id) and m.par_wp_grp =:par_wp_grp and not exists (select mmld.lbwp_id from mes_mo_lbcl_dt mmld where mmld.lbwp_id = m.lbwp_id)";
                    DataTable dataTable = masterDaoHelper.select(sql, parWpGrpParam);
                    // The lb completes only when every other step in the group has a
                    // mes_mo_lbwp_uno row for it that has no mes_mo_lbcl_dt detail. With 3 steps,
                    // 2 rows are needed. isNotEmpty stops an empty other-step list from matching 0
                    // == 0.
                    if(dataTable.isNotEmpty() && dataTable.size() == parWpGrpList.size()){
                        lbForm.setString("is_wp_cmp", "y");
                        continue;
                    }
                }

                // A failed lb at a step with cl_code and nglb_flow_to 2 completes.
                if(mesWpContext.existsAndNotEmpty("cl_code") && mesWpContext.existsAndNotEmpty("nglb_flow_to") &&
                        lbForm.getInt("final_rs") == 0 && 2 == mesWpContext.getInt("nglb_flow_to")){
                    lbForm.setString("is_wp_cmp", "y");
                }
                //不是需要处理ng步骤，优化，质检步骤最后一步骤判完，增加判断前接非随机步骤为空，才判完
                if("n".equals(wpInfo.getString("is_ngdeal_wp")) && wpInfo.existsAndIsEmpty("par_wp_grp")){
                    List<DataRowImpl> prevClctNotRndWps = mesLbScanCheckService.getPrevClctNotRndWps(0,
                            mesWpContext.getString("mo_code"),wpInfo.getString("wp_code"), "y", moTpstruList);
                    // This runs only for a passed lb with no preceding non-random collected step
                    // at a step that is neither first nor last.
                    if (prevClctNotRndWps.size() == 0 && lbForm.getInt("final_rs")== 1 && "n".equals(wpInfo.getString("is_first_wp")) && "n".equals(wpInfo.getString("is_last_wp"))) {
                        // This writes into the shared wpInfo. Later lbs in this loop therefore see
                        // the step as last and take the last-step checks at the top, and this
                        // block cannot fire again because it requires is_last_wp "n".
                        wpInfo.setString("is_last_wp", "y");
                        lbForm.setString("is_wp_cmp", "y");
                    }
                }
            }else{
                //存在下步骤是随机
                if (null != nextRndWpWp) {
                    //并联步骤数据不全，跳过
                    if(wpInfo.existsAndNotEmpty("par_wp_grp") && wpInfo.getInt("par_wp_grp_type") == 1){
                        List<DataRowImpl> parWpGrpList = moTpwpList.stream().filter(bsMoTpwp -> bsMoTpwp.existsAndNotEmpty("par_wp_grp") && wpInfo.getString("par_wp_grp").equals(bsMoTpwp.getString("par_wp_grp")))
                                .collect(Collectors.toList());
                        // Bound rows of the parallel group, keyed by lb_code. The query included
                        // every mo_tpwp_id of the group.
                        Map<String, List<DataRow>> lbUnosByGrp = (Map) mesUnoLbDataTable.stream().collect(Collectors.groupingBy(unoLb -> unoLb.getString("lb_code")));

                        // With no bound rows and a single-member group, control falls through to
                        // the size check, where 0 + 1 == 1 passes.
                        if(!lbUnosByGrp.containsKey(lbForm.getString("lb_code")) && parWpGrpList.size() > 1){
                            //没有并联步骤绑定数据，则跳过
                            continue;
                        }
                        List<DataRow> unoList = lbUnosByGrp.get(lbForm.getString("lb_code"));
                        int unoSize = unoList == null ? 0 : unoList.size();
                        // The current step counts as the +1, so each other member of the parallel
                        // group must have exactly one bound row for this lb. In a 3-step group, 2
                        // rows are needed; any other count leaves is_wp_cmp unchanged.
                        if(unoSize + 1 != parWpGrpList.size()){
                            //如果没有绑定完，则跳过
                            continue;
                        }
                    }


                    // With bat_qc_rnd_type 2, the lb completes only when its random group is
                    // marked done and bs_rc has no active (rc_stat 1) row for the product named
                    // after that group. Otherwise it is left unchanged.
                    if(nextRndWpWp.getInt("bat_qc_rnd_type") == 2){
                        //随机物料没有回写，则跳过
                        DataRow temp = DataRowImpl.create();
                        temp.setString("org_code",nextRndWpWp.getString("org_code"));
                        temp.setString("mo_code",nextRndWpWp.getString("mo_code"));
                        temp.setString("mo_tpwp_id",nextRndWpWp.getString("mo_tpwp_id"));
                        temp.setString("lb_code",lbForm.getString("lb_code"));
                        String sql = "select rnd_grp from mes_mo_rndlb\n" +
                                " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code =:lb_code and is_rndgrp_cmp = 'y'";

                        DataRow rndDataRow = masterDaoHelper.selectOne(sql,temp);
                        if (null != rndDataRow) {
                            DataRow rcDataRow = new DataRowImpl();
                            rcDataRow.setString("org_code",mesWpContext.getString("org_code"));
                            rcDataRow.setString("mtrl_code",mesWpContext.getString("prod_code"));
                            rcDataRow.setInt("rc_stat",1);
                            rcDataRow.setString("rc_name",rndDataRow.getString("rnd_grp"));
                            sql = "select 1 from bs_rc\n" +
                                    " where org_code =:org_code and mtrl_code =:mtrl_code and rc_stat =:rc_stat and rc_name =:rc_name";
                            if(!masterDaoHelper.hasData(sql,rcDataRow)){
                                lbForm.setString("is_wp_cmp", "y");
                            }
                        }
                    }else{
                        if ("y".equals(wpInfo.getString("is_last_wp")) &&
                                lbForm.getInt("final_rs") == 1) {

                            // Only types 1 and 2 use the quota calculation; any other type
                            // completes at once.
                            if(nextRndWpWp.getInt("rnd_wp_type") == 1 || nextRndWpWp.getInt("rnd_wp_type") == 2){
                                DataRow rndDataRow = DataRowImpl.create();
                                rndDataRow.setString("org_code",mesWpContext.getString("org_code"));
                                rndDataRow.setString("mo_code",wpInfo.getString("mo_code"));
                                rndDataRow.setString("mo_tpwp_id",nextRndWpWp.getString("mo_tpwp_id"));
                                rndDataRow.setString("lb_code",lbForm.getString("lb_code"));
                                String sql = "select rndlb_id, org_code, mo_code, lb_code, lb_qty, mo_tpwp_id, is_rnd_cmp, rnd_grp, is_skip_rnd, is_rndgrp_cmp\n" +
                                        " from mes_mo_rndlb\n" +
                                        " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code =:lb_code";
                                DataRow mesMoRndlbDataRow = masterDaoHelper.selectOne(sql,rndDataRow);

                                //随机物料没有回写，则放行
                                if(null == mesMoRndlbDataRow){
                                    // With no random record for the next step, the lb completes.
                                    lbForm.setString("is_wp_cmp", "y");
                                    continue;
                                }
                                //随机组已判完，则放行
                                if("y".equals(mesMoRndlbDataRow.getString("is_rndgrp_cmp"))){
                                    lbForm.setString("is_wp_cmp", "y");
                                    continue;
                                }
                                // These are summed over the whole random group. batchQty is all
                                // lb_qty, jumpQty is rows whose mes_mo_lb is already complete (a
                                // missing mes_mo_lb row does not count), and curLbRndQty is rows
                                // already bound with is_rnd_cmp "y".
                                BigDecimal batchQty = BigDecimal.ZERO;
                                BigDecimal curLbRndQty = BigDecimal.ZERO;
                                BigDecimal jumpQty = BigDecimal.ZERO;
                                dataRow.setString("rnd_grp",mesMoRndlbDataRow.getString("rnd_grp"));
                                //获取随机组的数量信息
                                sql = "select m.rndlb_id, m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.mo_tpwp_id, m.is_rnd_cmp, m.rnd_grp, m.is_skip_rnd, m.is_rndgrp_cmp, mml.is_wp_cmp\n" +
                                        " from mes_mo_rndlb m left join mes_mo_lb mml on m.org_code = mml.org_code and m.mo_code = mml.mo_code and m.lb_code = mml.lb_code \n" +
                                        " where m.org_code =:org_code and m.mo_code =:mo_code and m.rnd_grp =:rnd_grp";
                                DataTable dataTable = masterDaoHelper.select(sql,dataRow);
                                for (DataRow rndlbDataRow : dataTable.getRows()) {
                                    batchQty = NumberUtils.add(batchQty,rndlbDataRow.getNumeric("lb_qty"));
                                    if("y".equals(rndlbDataRow.getString("is_wp_cmp"))){
                                        jumpQty = NumberUtils.add(jumpQty,rndlbDataRow.getNumeric("lb_qty"));
                                    }
                                    if("y".equals(rndlbDataRow.getString("is_rnd_cmp"))){
                                        //已经绑定的随机的小批量数据
                                        curLbRndQty = NumberUtils.add(curLbRndQty,rndlbDataRow.getNumeric("lb_qty"));
                                    }
                                }

                                //随机分子
                                BigDecimal rndWpNu = nextRndWpWp.getNumeric("rnd_wp_nu");
                                //随机分母
                                BigDecimal rndWpDe = nextRndWpWp.getNumeric("rnd_wp_de");

                                //如果随机类型为随机下标，则批量为工单总数量
                                if(nextRndWpWp.getInt("rnd_wp_type") == 2){
                                    // Type 2 replaces the group total with the MO's p_qty.
                                    batchQty = moInfo.getNumeric("p_qty");
                                }

                                //如果批量小于等于分母，则用分母作为批量
                                if (NumberUtils.lessEqual(batchQty, rndWpDe)) {
                                    // A batch below the denominator is lifted to it. For example,
                                    // batch 5 with de 10 is treated as 10, so shouldRndQty is at
                                    // least nu.
                                    batchQty = rndWpDe;
                                }

                                //应该随机的数量（四舍五入）
                                BigDecimal shouldRndQty = NumberUtils.multiply(batchQty, NumberUtils.divide(rndWpNu, rndWpDe, 4, RoundingMode.HALF_UP),0,RoundingMode.HALF_UP);

                                //当前小批量数量
                                BigDecimal curSkipQty = lbForm.getNumeric("lb_qty");

                                //剩余未随机的小批量数量(大批量数量-已判完的数量-当前小批量-已经随机的小批量)
                                BigDecimal surplusQty = NumberUtils.subtract(batchQty,jumpQty).subtract(curSkipQty).subtract(curLbRndQty);

                                //如果剩余的小批量 大于等于  应该随机的小批量 - 已经随机的小批量
                                if(NumberUtils.greaterEqual(surplusQty,NumberUtils.subtract(shouldRndQty,curLbRndQty))){
                                    // The lb completes when enough unsampled quantity is left to
                                    // meet the remaining random quota without it. Example: nu 1,
                                    // de 3 gives ratio 0.3333 (four places), batch 30 gives 9.999,
                                    // and rounding to scale 0 gives shouldRndQty 10. With jumpQty
                                    // 8, this lb 2 and curLbRndQty 4, surplus is 30-8-2-4 = 16,
                                    // and 16 >= 10-4 = 6, so it completes. If surplus is below the
                                    // remaining quota, is_wp_cmp is left unchanged.
                                    lbForm.setString("is_wp_cmp", "y");
                                }
                            }else{
                                //随机类型不是随机下标和随机比例
                                lbForm.setString("is_wp_cmp", "y");
                            }

                        }
                        //质检步骤写入报废的步骤自动判完
                        if(mesWpContext.existsAndNotEmpty("cl_code") && mesWpContext.existsAndNotEmpty("ng_lb_flow_to") &&
                                2 == mesWpContext.getInt("cl_rs") && 2 == mesWpContext.getInt("ng_lb_flow_to")){
                            lbForm.setString("is_wp_cmp", "y");
                        }
                    }
                }

                //存在并联步骤，前一步骤没有做完，后面步骤做完，则前一步骤判完
                if(!"y".equals(isBatQcAndRndWpAndPrevWpLast) && !"y".equals(isQcAndRndWpAndPrevWpLast)){
                    // Both QC flags are set only in the else branch at the top, and nextRndWpWp
                    // only in the if branch, so they never coexist. Whenever nextRndWpWp is
                    // non-null this always continues, and everything below runs only with
                    // nextRndWpWp null and exactly one QC flag at "y".
                    continue;
                }
                //批量QC步骤为盲混，前一步做完是否随机步骤为最后步骤，按CL逻辑处理is_wp_cmp判完；
                //批量QC步骤为随机，前一步做完是质检步骤且最后一步，按CL逻辑处理is_wp_cmp判完+随机逻辑参考开始放行

                if(wpInfo.getInt("bat_qc_rnd_type") == 2){
                    if("y".equals(isBatQcAndRndWpAndPrevWpLast)){
                        lbList = getLbListByClCode(mesWpContext.getString("org_code"),mesWpContext.getString("cl_code"),
                                wpInfo.getInt("cl_lev_type"),wpInfo.getString("mo_code"),wpInfo.getString("mo_tpwp_id"),lbForm.getString("lb_code"));
                    } else if ("y".equals(isQcAndRndWpAndPrevWpLast)){
                        // These are other lbs in the same rnd_grp at this step, excluding any lb
                        // listed in a mes_mo_sin of this MO.
                        dataRow.setString("lb_code",lbForm.getString("lb_code"));
                        String sql = "select mml.org_code, mml.mo_code," +
                                " mml.lbtype_code, mml.lb_code, mml.mo_tpwp_id, mml.lb_qty," +
                                " mml.wp_rs, mml.is_wp_cmp, mml.is_sdcl, mmr2.rnd_grp from mes_mo_rndlb mmr\n" +
                                "left join mes_mo_rndlb mmr2 on mmr2.rnd_grp = mmr.rnd_grp and mmr2.mo_code = mmr.mo_code and mmr2.org_code = mmr.org_code and mmr2.mo_tpwp_id = mmr.mo_tpwp_id and mmr2.lb_code != mmr.lb_code\n" +
                                " left join mes_mo_lb mml on mmr2.lb_code = mml.lb_code and mmr.mo_code = mml.mo_code and mmr.org_code = mml.org_code\n" +
                                " where mmr.org_code =:org_code and mmr.mo_code =:mo_code and mmr.mo_tpwp_id =:mo_tpwp_id and mmr.lb_code =:lb_code " +
                                "and not exists (select mmsl2.lb_code from mes_mo_sin mms2 left join mes_mo_sin_lb mmsl2 on mmsl2.org_code = mms2.org_code and mmsl2.sin_code = mms2.sin_code where mmr.org_code = mms2.org_code and mmr.mo_code = mms2.mo_code and mmsl2.lb_code = mml.lb_code)";
                        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
                        lbList = dataTable.getRows();
                    }

                    //tQty工单需要维护的数量
                    BigDecimal tQty = BigDecimal.ZERO;
                    // When there is no mes_mo_rndlb row, the group is treated as complete on this
                    // path. The bat_qc_rnd_type != 2 paths below default to "n" instead.
                    String isRndgrpCmp = "y";
                    String sql = "select is_rndgrp_cmp from mes_mo_rndlb\n" +
                            " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code =:lb_code";
                    // lbForm itself is the parameter row, so it must carry org_code, mo_code,
                    // mo_tpwp_id and lb_code. The match is on the lb's own mo_tpwp_id.
                    DataRow mesMoRndlbDto = masterDaoHelper.selectOne(sql,lbForm);
                    if(null != mesMoRndlbDto){
                        isRndgrpCmp = mesMoRndlbDto.getString("is_rndgrp_cmp");
                    }
                    if ("y".equals(isBatQcAndRndWpAndPrevWpLast)) {
                        // cl_rs 1 releases the whole group, and cl_rs 2 below reverts group
                        // members that were complete. tQty sums the lb_qty of every row whose
                        // is_wp_cmp changes here.
                        if (mesWpContext.getInt("cl_rs") == 1) {
                            //质检如果是随机步骤，则随机中所有的小批量的下个步骤也要放行
                            if("y".equals(isRndgrpCmp)){
                                if ("n".equals(lbForm.getString("is_wp_cmp"))) {
                                    lbForm.setString("is_wp_cmp", "y");
                                    //列表放行数量
                                    tQty = NumberUtils.add(tQty, lbForm.getNumeric("lb_qty"));
                                }
                                for (DataRow mesMoLbForm : lbList) {
                                    //如果已经放行，允许放行运行，则退出本次循环
                                    if (mesMoLbForm.getString("is_wp_cmp").equals("y") || mesMoLbForm.getInt("wp_rs") == 0 || mesMoLbForm.getString("is_sdcl").equals("y")) {
                                        continue;
                                    }
                                    //列表放行数量
                                    tQty = NumberUtils.add(tQty, mesMoLbForm.getNumeric("lb_qty"));
                                    DataRow newMesMoLbForm = DataRowImpl.create();
                                    newMesMoLbForm.setObject("old_org_code", mesMoLbForm.getObject("org_code"));
                                    newMesMoLbForm.setObject("old_mo_code", mesMoLbForm.getObject("mo_code"));
                                    newMesMoLbForm.setObject("old_lb_code", mesMoLbForm.getObject("lb_code"));
                                    newMesMoLbForm.setObject("old_is_wp_cmp", mesMoLbForm.getObject("is_wp_cmp"));
                                    newMesMoLbForm.setString("is_wp_cmp", "y");
                                    // The old_ values carry the row's current keys and flag; only
                                    // is_wp_cmp gets a new value.
                                    masterDaoHelper.updateTable("mes_mo_lb", newMesMoLbForm);
                                }
                            }
                        } else if(mesWpContext.getInt("cl_rs") == 2){
                            for (DataRow mesMoLbForm : lbList) {
                                //未放行的小批量，则跳过
                                if(!"y".equals(mesMoLbForm.getString("is_wp_cmp"))){
                                    continue;
                                }
                                DataRow newMesMoLbForm = DataRowImpl.create();
                                newMesMoLbForm.setObject("old_org_code", mesMoLbForm.getObject("org_code"));
                                newMesMoLbForm.setObject("old_mo_code", mesMoLbForm.getObject("mo_code"));
                                newMesMoLbForm.setObject("old_lb_code", mesMoLbForm.getObject("lb_code"));
                                newMesMoLbForm.setObject("old_is_wp_cmp", mesMoLbForm.getObject("is_wp_cmp"));
                                newMesMoLbForm.setString("is_wp_cmp", "n");
                                masterDaoHelper.updateTable("mes_mo_lb", newMesMoLbForm);
                                tQty = NumberUtils.add(tQty, mesMoLbForm.getNumeric("lb_qty"));
                            }
                        }
                    }else if ("y".equals(isQcAndRndWpAndPrevWpLast)) {
                        if(lbForm.getInt("final_rs") == 1){
                            //小批量数据执行放行逻辑
                            lbForm.setString("is_wp_cmp","n");
                            //质检如果是随机步骤，则随机中所有的小批量的下个步骤也要放行
                            if("y".equals(isRndgrpCmp)){
                                if ("n".equals(lbForm.getString("is_wp_cmp"))) {
                                    lbForm.setString("is_wp_cmp", "y");
                                    //列表放行数量
                                    tQty = NumberUtils.add(tQty, lbForm.getNumeric("lb_qty"));
                                }
                                for (DataRow mesMoLbForm : lbList) {
                                    //如果已经放行，允许放行运行，则退出本次循环
                                    if (mesMoLbForm.getString("is_wp_cmp").equals("y") || mesMoLbForm.getInt("wp_rs") == 0) {
                                        continue;
                                    }
                                    //列表放行数量
                                    tQty = NumberUtils.add(tQty, mesMoLbForm.getNumeric("lb_qty"));
                                    DataRow newMesMoLbForm = DataRowImpl.create();
                                    newMesMoLbForm.setObject("old_org_code", mesMoLbForm.getObject("org_code"));
                                    newMesMoLbForm.setObject("old_mo_code", mesMoLbForm.getObject("mo_code"));
                                    newMesMoLbForm.setObject("old_lb_code", mesMoLbForm.getObject("lb_code"));
                                    newMesMoLbForm.setObject("old_is_wp_cmp", mesMoLbForm.getObject("is_wp_cmp"));
                                    newMesMoLbForm.setString("is_wp_cmp", "y");
                                    masterDaoHelper.updateTable("mes_mo_lb", newMesMoLbForm);
                                }
                            }
                        }else if(lbForm.getInt("final_rs") == 0){
                            // The failed lb is reset to "n"; only group members that were complete
                            // are reverted and counted.
                            lbForm.setString("is_wp_cmp", "n");
                            for (DataRow mesMoLbForm : lbList) {
                                //未放行的小批量，则跳过
                                if(!"y".equals(mesMoLbForm.getString("is_wp_cmp"))){
                                    continue;
                                }
                                DataRow newMesMoLbForm = DataRowImpl.create();
                                newMesMoLbForm.setObject("old_org_code", mesMoLbForm.getObject("org_code"));
                                newMesMoLbForm.setObject("old_mo_code", mesMoLbForm.getObject("mo_code"));
                                newMesMoLbForm.setObject("old_lb_code", mesMoLbForm.getObject("lb_code"));
                                newMesMoLbForm.setObject("old_is_wp_cmp", mesMoLbForm.getObject("is_wp_cmp"));
                                newMesMoLbForm.setString("is_wp_cmp", "n");
                                masterDaoHelper.updateTable("mes_mo_lb", newMesMoLbForm);
                                tQty = NumberUtils.add(tQty, mesMoLbForm.getNumeric("lb_qty"));
                            }
                        }
                    }
                    // The MO quantity is updated once per lb, and only when something changed. The
                    // lb's final_rs is passed along.
                    if(NumberUtils.notEqual(tQty,BigDecimal.ZERO)){
                        updateMoTqtyByWpCmp(wpInfo,tQty,lbForm.getInt("final_rs"));
                    }
                }else {
                    if (lbForm.getInt("final_rs") == 1) {
                        // Past the continue above, one flag is always "y", so pass reduces to the
                        // lb's is_wp_cmp being "n". Its quantity is reported only when it actually
                        // flips.
                        boolean pass = ("y".equals(isBatQcAndRndWpAndPrevWpLast) ||
                                "y".equals(isQcAndRndWpAndPrevWpLast)) && "n".equals(lbForm.getString("is_wp_cmp"));
                        if(pass){
                            lbForm.setString("is_wp_cmp","y");
                            updateMoTqtyByWpCmp(wpInfo,lbForm.getNumeric("lb_qty"),lbForm.getInt("final_rs"));
                        }

                        String isRndgrpCmp = "n";
                        String sql = "select is_rndgrp_cmp from mes_mo_rndlb\n" +
                                " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code =:lb_code";
                        DataRow mesMoRndlbDto = masterDaoHelper.selectOne(sql,lbForm);
                        if(null != mesMoRndlbDto){
                            isRndgrpCmp = mesMoRndlbDto.getString("is_rndgrp_cmp");
                        }
                        if("y".equals(isRndgrpCmp)){
                            dataRow.setString("lb_code",lbForm.getString("lb_code"));
                            //取随机组内未判完（is_wp_cmp = n）的其他小批量
                            sql = "select mml.org_code, mml.mo_code," +
                                    " mml.lbtype_code, mml.lb_code, mml.mo_tpwp_id, mml.lb_qty," +
                                    " mml.wp_rs, mml.is_wp_cmp, mml.is_sdcl, mmr2.rnd_grp from mes_mo_rndlb mmr\n" +
                                    "left join mes_mo_rndlb mmr2 on mmr2.rnd_grp = mmr.rnd_grp and mmr2.mo_code = mmr.mo_code and mmr2.org_code = mmr.org_code and mmr2.mo_tpwp_id = mmr.mo_tpwp_id and mmr2.lb_code != mmr.lb_code\n" +
                                    " left join mes_mo_lb mml on mmr2.lb_code = mml.lb_code and mmr.mo_code = mml.mo_code and mmr.org_code = mml.org_code\n" +
                                    " where mmr.org_code =:org_code and mmr.mo_code =:mo_code and mmr.mo_tpwp_id =:mo_tpwp_id and mmr.lb_code =:lb_code and mml.is_wp_cmp = 'n' and mml.wp_rs = 1 " +
                                    "and not exists (select mmsl2.lb_code from mes_mo_sin mms2 left join mes_mo_sin_lb " +
                                    "mmsl2 on mmsl2.org_code = mms2.org_code and mmsl2.sin_code = mms2.sin_code where mmr.org_code = mms2.org_code and mmr.mo_code = mms2.mo_code and mmsl2.lb_code = mml.lb_code)";
                            DataTable dataTable = masterDaoHelper.select(sql, dataRow);
                            if(dataTable.isNotEmpty()){
                                List<DataRow> updateList = new ArrayList<>(dataTable.size());
                                //小批量数量
                                BigDecimal lbQty = BigDecimal.ZERO;
                                for (DataRowImpl mesMoLb : dataTable.getRows()) {
                                    DataRow update = DataRowImpl.create();
                                    update.setObject("old_org_code", mesMoLb.getObject("org_code"));
                                    update.setObject("old_mo_code", mesMoLb.getObject("mo_code"));
                                    update.setObject("old_lb_code", mesMoLb.getObject("lb_code"));
                                    update.setObject("old_is_wp_cmp", mesMoLb.getObject("is_wp_cmp"));
                                    update.setString("is_wp_cmp", "y");
                                    updateList.add(update);
                                    lbQty = NumberUtils.add(lbQty, mesMoLb.getNumeric("lb_qty"));
                                }
                                masterDaoHelper.updateTable("mes_mo_lb",updateList);
                                // Released group members are always reported with final_rs 1.
                                updateMoTqtyByWpCmp(wpInfo,lbQty,1);
                            }
                        }
                    } else if (lbForm.getInt("final_rs") == 0) {
                        // As above, pass reduces to the lb currently being complete. It stays
                        // complete under the scrap flow; otherwise it is reverted and its quantity
                        // is reported with final_rs 0.
                        boolean pass = ("y".equals(isBatQcAndRndWpAndPrevWpLast) ||
                                "y".equals(isQcAndRndWpAndPrevWpLast)) && "y".equals(lbForm.getString("is_wp_cmp"));
                        if(pass){
                            if(mesWpContext.existsAndNotEmpty("cl_code") && mesWpContext.existsAndNotEmpty("nglb_flow_to") &&
                                    2 == mesWpContext.getInt("cl_rs") && 2 == mesWpContext.getInt("nglb_flow_to")){
                                lbForm.setString("is_wp_cmp","y");
                            }else{
                                lbForm.setString("is_wp_cmp","n");
                                updateMoTqtyByWpCmp(wpInfo,lbForm.getNumeric("lb_qty"),lbForm.getInt("final_rs"));
                            }
                        }
                        BigDecimal lbQty = BigDecimal.ZERO;
                        //质检步骤写入报废的步骤自动判完
                        if(mesWpContext.existsAndNotEmpty("cl_code") && mesWpContext.existsAndNotEmpty("nglb_flow_to") &&
                                2 == mesWpContext.getInt("cl_rs") && 2 == mesWpContext.getInt("nglb_flow_to")){
                            lbForm.setString("is_wp_cmp", "y");
                            lbQty = NumberUtils.add(lbQty, lbForm.getNumeric("lb_qty"));
                        }

                        String isRndgrpCmp = "n";
                        String sql = "select is_rndgrp_cmp from mes_mo_rndlb\n" +
                                " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code =:lb_code";
                        DataRow mesMoRndlbDto = masterDaoHelper.selectOne(sql,lbForm);
                        if(null != mesMoRndlbDto){
                            isRndgrpCmp = mesMoRndlbDto.getString("is_rndgrp_cmp");
                        }
                        if("y".equals(isRndgrpCmp)){
                            dataRow.setString("lb_code",lbForm.getString("lb_code"));
                            //取随机组内未判完（is_wp_cmp = n）的其他小批量
                            sql = "select mml.org_code, mml.mo_code," +
                                    " mml.lbtype_code, mml.lb_code, mml.mo_tpwp_id, mml.lb_qty," +
                                    " mml.wp_rs, mml.is_wp_cmp, mml.is_sdcl, mmr2.rnd_grp from mes_mo_rndlb mmr\n" +
                                    "left join mes_mo_rndlb mmr2 on mmr2.rnd_grp = mmr.rnd_grp and mmr2.mo_code = mmr.mo_code and mmr2.org_code = mmr.org_code and mmr2.mo_tpwp_id = mmr.mo_tpwp_id and mmr2.lb_code != mmr.lb_code\n" +
                                    " left join mes_mo_lb mml on mmr2.lb_code = mml.lb_code and mmr.mo_code = mml.mo_code and mmr.org_code = mml.org_code\n" +
                                    " where mmr.org_code =:org_code and mmr.mo_code =:mo_code and mmr.mo_tpwp_id =:mo_tpwp_id and mmr.lb_code =:lb_code and mml.is_wp_cmp = 'n' and mml.wp_rs = 1 " +
                                    "and not exists (select mmsl2.lb_code from mes_mo_sin mms2 left join mes_mo_sin_lb " +
                                    "mmsl2 on mmsl2.org_code = mms2.org_code and mmsl2.sin_code = mms2.sin_code where mmr.org_code = mms2.org_code and mmr.mo_code = mms2.mo_code and mmsl2.lb_code = mml.lb_code)";
                            DataTable dataTable = masterDaoHelper.select(sql, dataRow);
                            if(dataTable.isNotEmpty()){
                                List<DataRow> updateList = new ArrayList<>(dataTable.size());
                                for (DataRowImpl mesMoLb : dataTable.getRows()) {
                                    DataRow update = DataRowImpl.create();
                                    update.setObject("old_org_code", mesMoLb.getObject("org_code"));
                                    update.setObject("old_mo_code", mesMoLb.getObject("mo_code"));
                                    update.setObject("old_lb_code", mesMoLb.getObject("lb_code"));
                                    update.setObject("old_is_wp_cmp", mesMoLb.getObject("is_wp_cmp"));
                                    update.setString("is_wp_cmp", "y");
                                    updateList.add(update);
                                    lbQty = NumberUtils.add(lbQty, mesMoLb.getNumeric("lb_qty"));
                                }
                                masterDaoHelper.updateTable("mes_mo_lb",updateList);
                            }
                        }
                        // The MO quantity is updated only when some lb actually became complete in
                        // this block.
                        if(NumberUtils.greater(lbQty,BigDecimal.ZERO)){
                            updateMoTqtyByWpCmp(wpInfo,lbQty,1);
                        }
                    }
                }
            }

        }
        if (mesMoLbclList != null && mesMoLbclList.size() > 0){
            masterDaoHelper.insertTable("mes_mo_lbcl",mesMoLbclList);
            masterDaoHelper.insertTable("mes_mo_lbcl_dt",mesMoLbclDtList);
        }
    }

    /**
     * @Title:updateMoTqtyByWpCmp
     * @Description:维护MO进度的t_qty数量
     * @param moInfo 当前MO信息
     * @param tQty 变更数量
     * @param finalRs 1 增加 / 0 扣减
     */
    private void updateMoTqtyByWpCmp(DataRow moInfo, BigDecimal tQty, Integer finalRs) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));

        String sql = "select org_code, mo_code, seq, t_qty  from bs_mo_prog\n" +
                " where org_code =:org_code and mo_code =:mo_code and tf_code is null";
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        // Only the first row with a null tf_code is updated. If the MO has no such row, nothing is
        // written.
        if (dataTable.isNotEmpty()) {
            List<DataRowImpl> bsMoProgDtoList = dataTable.getRows();
            DataRow updateRecord = DataRowImpl.create();
            // The old_ fields carry the row exactly as it was read, including its t_qty before the
            // change.
            updateRecord.setObject("old_org_code", bsMoProgDtoList.get(0).getObject("org_code"));
            updateRecord.setObject("old_mo_code", bsMoProgDtoList.get(0).getObject("mo_code"));
            updateRecord.setObject("old_seq", bsMoProgDtoList.get(0).getObject("seq"));
            updateRecord.setObject("old_t_qty", bsMoProgDtoList.get(0).getObject("t_qty"));

            // Only 1 adds and 0 subtracts. finalRs is unboxed here, so a null value throws. For
            // example, t_qty 10 and tQty 3 give 13 for 1 and 7 for 0.
            if (finalRs == 1) {
                updateRecord.setNumeric("t_qty", NumberUtils.add(bsMoProgDtoList.get(0).getNumeric("t_qty"), tQty));
            } else if (finalRs == 0) {
                updateRecord.setNumeric("t_qty", NumberUtils.subtract(bsMoProgDtoList.get(0).getNumeric("t_qty"), tQty));
            }
            masterDaoHelper.updateTable("bs_mo_prog", updateRecord);
        }
    }

    /**
     * @Title:addMesMoLbwpTflbDto
     * @Description:设置工单操作历史
     */
    private DataRow addMesMoLbwpTflbDto(DataRow wpInfo, DataRow sourceLb, DataRow targetLb, long seq) {
        // 根据对象属性映射关系设置属性值到对应的字段列
        DataRow mesMoLbwpTflbDataRow = DataRowImpl.create();
        mesMoLbwpTflbDataRow.setString("bat_lbwp_id", sourceLb.getString("bat_lbwp_id"));
        mesMoLbwpTflbDataRow.setLong("seq", seq);
        mesMoLbwpTflbDataRow.setString("org_code", wpInfo.getString("org_code"));
        mesMoLbwpTflbDataRow.setString("mo_code", wpInfo.getString("mo_code"));
        mesMoLbwpTflbDataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        mesMoLbwpTflbDataRow.setString("lb_code", sourceLb.getString("lb_code"));
        mesMoLbwpTflbDataRow.setString("lbtype_code", sourceLb.getString("lbtype_code"));
        mesMoLbwpTflbDataRow.setNumeric("lb_qty", sourceLb.getNumeric("lb_qty"));

        // 新物料标签信息
        mesMoLbwpTflbDataRow.setString("new_lb_code", targetLb.getString("lb_code"));
        mesMoLbwpTflbDataRow.setString("new_lbtype_code", targetLb.getString("lbtype_code"));
        mesMoLbwpTflbDataRow.setNumeric("new_lb_qty", targetLb.getNumeric("lb_qty"));

        //栈板编码
        if (targetLb.existsAndNotEmpty("pallet_code")) {
            mesMoLbwpTflbDataRow.setString("pallet_code", targetLb.getString("pallet_code"));
        }

        return mesMoLbwpTflbDataRow;
    }

    /**
     * @Title:addMesMoTflbDto
     * @Description:设置mo操作历史
     */
    private DataRow addMesMoTflbDto(DataRow wpInfo, DataRow sourceLb, DataRow targetLb) {
        // 根据对象属性映射关系设置属性值到对应的字段列
        DataRow mesMoTflbDto = DataRowImpl.create();
        mesMoTflbDto.setString("org_code", wpInfo.getString("org_code"));
        mesMoTflbDto.setString("mo_code", wpInfo.getString("mo_code"));
        mesMoTflbDto.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        mesMoTflbDto.setString("bat_lbwp_id", sourceLb.getString("bat_lbwp_id"));
        mesMoTflbDto.setString("lb_code", sourceLb.getString("lb_code"));
        mesMoTflbDto.setString("lbtype_code", sourceLb.getString("lbtype_code"));
        mesMoTflbDto.setNumeric("lb_qty", sourceLb.getNumeric("lb_qty"));

        // 新物料标签信息
        mesMoTflbDto.setString("new_lb_code", targetLb.getString("lb_code"));
        mesMoTflbDto.setString("new_lbtype_code", targetLb.getString("lbtype_code"));
        mesMoTflbDto.setNumeric("new_lb_qty", targetLb.getNumeric("lb_qty"));

        // This builder always sets tf_src_type to 1.
        mesMoTflbDto.setInt("tf_src_type", 1);

        return mesMoTflbDto;
    }

    /**
     * @Title:updatedRelationTableData
     * @Description:更新关联工单数据
     */
    private void updatedRelationTableData(DataRow mesWpContext) {
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class); // 当前报工工单信息
        List<DataRow> tpwpDbList = (List<DataRow>) mesWpContext.getObject("relation_wps", List.class); // 关联工单集合
        for (DataRow bsMoTpwpDataRow : tpwpDbList) {
            DataRow bsMoProgWpDataRow = bsMoTpwpDataRow.getObject("bs_mo_prog_wp", DataRow.class);

            // 非复判工单才更新工单进度
            if ("n".equals(mesWpContext.getString("is_retest_wp"))) {
                // 更新关联工单进度
                updateWpProgByLb(mesWpContext, bsMoTpwpDataRow);
                // 若当前工单则进行赋值
                if (wpInfo.getString("mo_tpwp_id").equals(bsMoTpwpDataRow.getString("mo_tpwp_id"))) {
                    // Missing or empty quantities are stored as zero, so later arithmetic never
                    // sees null.
                    wpInfo.setNumeric("cur_smt_subqty", bsMoTpwpDataRow.existsAndNotEmpty("cur_smt_subqty") ? bsMoTpwpDataRow.getNumeric("cur_smt_subqty") : BigDecimal.ZERO);
                    wpInfo.setNumeric("old_wp_tqty", bsMoTpwpDataRow.existsAndNotEmpty("old_wp_tqty") ? bsMoTpwpDataRow.getNumeric("old_wp_tqty") : BigDecimal.ZERO);
                }

            }

            // Only the work order being reported passes its own wu_code. Every related work order
            // is updated with a null work-unit code.
            String wuCode = bsMoProgWpDataRow.getString("wu_code");
            if (!bsMoTpwpDataRow.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id"))) {
                wuCode = null;
            }
            updateOperatingNumber(mesWpContext, bsMoTpwpDataRow, wuCode);
        }

        // MO progress is updated once, after every related work order has been processed, and only
        // for a non-retest work order.
        if ("n".equals(mesWpContext.getString("is_retest_wp"))) {
            // 更新MO进度
            updateMoProgByLb(mesWpContext, wpInfo);
        }
    }

    /**
     * Records process-to-process time rows and sampling rows when lots finish this process. It
     * returns early for a retest process, for a scrap-handling process, and for an empty
     * final_lb_list unless lbwp_dpart_type is 1. Steps run in order: time rows, sampling check,
     * next sampling processes, then earlier sampling processes marked as skipped.
     */
    private void updateWpRndData(DataRow mesWpContext) {
        if("y".equals(mesWpContext.getString("is_retest_wp"))) {
            return;
        }
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        // 报废工序结束获取不更新记录
        if(wpInfo.getString("is_ngdeal_wp").equals("y")) {
            return;
        }

        // Later loops read final_lb_list from the context again. This local variable feeds only
        // checkWpRnd and the default skip list lbCodeList.
        List<DataRowImpl> finalLbList = (List<DataRowImpl>) mesWpContext.getObject("final_lb_list", List.class);
        if(finalLbList.size() < 1) {
            if(wpInfo.getInt("lbwp_dpart_type") != 1) {
                return;
            }
            // Only lbwp_dpart_type 1 rebuilds the lot list when the context list is empty. Any
            // other type, or a rebuild that comes back empty, ends the method with nothing
            // written.
            finalLbList = getFinalLbList(mesWpContext, false);
            if(finalLbList.size() < 1) {
                return;
            }
        }
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        List<DataRow> moTpwpList = (List<DataRow>) mesWpContext.getObject("mo_tpwps", List.class);
        List<DataRowImpl> moTpstruList = (List<DataRowImpl>) mesWpContext.getObject("mo_tpstrus", List.class);

        /*
        更新流转点间时间
         */
        DataTable dataTable = new DataTable();
        // 从BS_WPPARM表里取
        if(wpInfo.getInt("lbwp_dpart_dtsrc") == 0) {
            DataRow bsWpParmDataRow = DataRowImpl.create();
            bsWpParmDataRow.setString("org_code", mesWpContext.getString("org_code"));
            bsWpParmDataRow.setString("prod_code", mesWpContext.getString("prod_code"));
            bsWpParmDataRow.setString("tp_code", wpInfo.getString("tp_code"));
            bsWpParmDataRow.setString("wp_code", mesWpContext.getString("wp_code"));

            String sql = "select bwl.after_wp_code from bs_wpparm bw\n" +
                    " left join bs_wpparm_lbtime bwl on bw.prod_wpparm_code = bwl.prod_wpparm_code\n" +
                    " where org_code =:org_code and prod_code =:prod_code and tp_code =:tp_code and wp_code =:wp_code";
            dataTable = masterDaoHelper.select(sql, bsWpParmDataRow);
            // 从产品工序参数设置表里面取
            if(dataTable.isEmpty()) {
                // The route-specific row (tp_code matched) wins. Rows with a null tp_code are read
                // only when the specific query returns nothing.
                sql = "select bwl.after_wp_code from bs_wpparm bw\n" +
                        " left join bs_wpparm_lbtime bwl on bw.prod_wpparm_code = bwl.prod_wpparm_code\n" +
                        " where org_code =:org_code and prod_code =:prod_code and wp_code =:wp_code and tp_code is null";
                dataTable = masterDaoHelper.select(sql, bsWpParmDataRow);
            }
        }
        // 从制令工序里面取
        else if(wpInfo.getInt("lbwp_dpart_dtsrc") == 2) {
            String sql = "select bmtl.after_wp_code from bs_mo_tpwp_lbtime bmtl\n" +
                    " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id";
            // wpInfo is the bind row here, so it must carry org_code, mo_code and mo_tpwp_id.
            dataTable = masterDaoHelper.select(sql, wpInfo);
        }

        if(dataTable.isNotEmpty()) {
            List<DataRowImpl> bsWpparmList = dataTable.getRows();
            List<DataRow> mesMoLbtimeList = new ArrayList<>();
            for(DataRowImpl bsWpparmDataRow : bsWpparmList) {
                // The left join yields a null after_wp_code when a parameter row has no time
                // setting. Such rows are skipped.
                if(StringUtils.isEmpty(bsWpparmDataRow.getString("after_wp_code"))) {
                    continue;
                }
                // Only the first order process with that wp_code is used. With no match,
                // ctrl_mo_tpwp_id is "-" and the raw ctrl_wp_code is stored in its place.
                List<DataRow> afterBsMoTpWpList = moTpwpList.stream()
                        .filter(obj -> obj.getString("wp_code")
                                .equals(bsWpparmDataRow.getString("after_wp_code"))).collect(Collectors.toList());

                List<DataRow> mesMoLbList = (List<DataRow>) mesWpContext.getObject("final_lb_list", List.class);
                // One row is written per lot per target process. For example, 2 after_wp_code rows
                // and 3 lots give 6 mes_mo_lbtime rows in one insert.
                for(DataRow mesMoLbDataRow : mesMoLbList) {
                    DataRow mesMoLbtimeDataRow = DataRowImpl.create();
                    mesMoLbtimeDataRow.setString("lbtime_id", uuidHelper.next());
                    mesMoLbtimeDataRow.setString("org_code", mesWpContext.getString("org_code"));
                    mesMoLbtimeDataRow.setString("mo_code", mesWpContext.getString("mo_code"));
                    mesMoLbtimeDataRow.setString("lb_code", mesMoLbDataRow.getString("lb_code"));
                    mesMoLbtimeDataRow.setString("pre_mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
                    mesMoLbtimeDataRow.setString("pre_lbwp_id", mesMoLbDataRow.getString("lbwp_id"));
                    mesMoLbtimeDataRow.setDate("pre_wp_pbdate", this.masterDaoHelper.getServerDateTime());
                    mesMoLbtimeDataRow.setDate("pre_wp_pedate", this.masterDaoHelper.getServerDateTime());
                    mesMoLbtimeDataRow.setString("lbwp_id", mesMoLbDataRow.getString("lbwp_id"));

                    // bs_wpparm 和 bs_mo_tpwp_lbtime 都配置了到下一工序（控制时间）
                    if(afterBsMoTpWpList.size() > 0) {
                        mesMoLbtimeDataRow.setString("ctrl_mo_tpwp_id", afterBsMoTpWpList.get(0).getString("mo_tpwp_id"));
                    } else {
                        mesMoLbtimeDataRow.setString("ctrl_mo_tpwp_id", "-");
                        mesMoLbtimeDataRow.setString("ctrl_wp_code", bsWpparmDataRow.getString("after_wp_code"));
                    }
                    mesMoLbtimeList.add(mesMoLbtimeDataRow);
                }
            }
            if(mesMoLbtimeList.size() > 0) {
                this.masterDaoHelper.insertTable("mes_mo_lbtime", mesMoLbtimeList);
            }
        }

        // existsAndNotEmpty guards getInt on rnd_wp_type. Only types 1 and 2 run the check.
        boolean pass = wpInfo.getInt("is_rnd_wp_type") == 2
                && wpInfo.existsAndNotEmpty("rnd_wp_type")
                && (wpInfo.getInt("rnd_wp_type") == 1
                || wpInfo.getInt("rnd_wp_type") == 2);
        if(pass) {
            // rndGrpSet is shared across all lots of this call, not reset per lot.
            Set<String> rndGrpSet = new HashSet<>();
            for(DataRow curLb : finalLbList) {
                // 检查数量、组内所有批是否完工
                this.checkWpRnd(moInfo, wpInfo, curLb, rndGrpSet);
            }
        }

        // 找出随机工序组中序号最前的工序
        DataRow currentWp = wpInfo;
        // In a random group (par_wp_grp_type 2), the member with the lowest seq becomes the anchor
        // for both the next and the previous sampling lookups.
        if(wpInfo.existsAndNotEmpty("par_wp_grp") && wpInfo.getInt("par_wp_grp_type") == 2) {
            List<DataRow> randomWpGrpList = moTpwpList.stream()
                    .filter(b -> b.getString("par_wp_grp")
                            .equals(wpInfo.getString("par_wp_grp"))).collect(Collectors.toList());
            currentWp = randomWpGrpList.stream().min(Comparator.comparing(o -> o.getLong("seq"))).get();
        }

        List<DataRowImpl> nextRndWps = this.mesLbScanCheckService
                .getNextRndWps(0, moInfo.getString("mo_code"), currentWp.getString("wp_code"), "y", moTpstruList);
        for(DataRow nextRndWp : nextRndWps) {
            // Only type 1 (by quantity) and type 2 (one group per order and process) are handled.
            if(nextRndWp.getInt("rnd_wp_type") != 1
                    && nextRndWp.getInt("rnd_wp_type") != 2) {
                continue;
            }

            List<DataRow> mesMoLbList = (List<DataRow>) mesWpContext.getObject("final_lb_list", List.class);
            List<DataRowImpl> mesMoRndlbDtoList = new ArrayList<>(); // 本次需要处理的DTO
            BigDecimal rndGrpQtys = BigDecimal.ZERO;
            for (DataRow mesMoLb : mesMoLbList) {
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", mesWpContext.getString("org_code"));
                dataRow.setString("mo_code", moInfo.getString("mo_code"));
                dataRow.setString("lb_code", mesMoLb.getString("lb_code"));
                dataRow.setString("mo_tpwp_id", nextRndWp.getString("mo_tpwp_id"));
                dataRow.setString("rnd_grp", nextRndWp.getString("wp_code"));
                // These are LIKE patterns. One matches groups ending in a space plus the process
                // code, the other matches the code anywhere, such as "A%W%<ms>".
                dataRow.setString("rnd_grp_suffix", "% " + nextRndWp.getString("wp_code"));
                dataRow.setString("rnd_grp_infix", "%" + nextRndWp.getString("wp_code") + "%");
                dataRow.setDate("before_date", moInfo.getDate("created_date"));
                // The search window runs from the order's creation date to one day past server
                // time.
                dataRow.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));

                // 判断下一工序抽样是否存在
                // 存在，下次不抽了就不跳过完工了
                String sql = "select rndlb_id, is_rnd_cmp, is_skip_rnd, is_rndgrp_cmp from mes_mo_rndlb\n" +
                        " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and mo_tpwp_id =:mo_tpwp_id" +
                        " and (rnd_grp like :rnd_grp_suffix or rnd_grp like :rnd_grp_infix)" +
                        " and created_date between :before_date and :after_date";
                dataTable = this.masterDaoHelper.select(sql, dataRow);
                // A lot that already has a row for this process has only its first such row reset
                // to "n" on all three flags. The lot gets no new row and adds nothing to
                // rndGrpQtys.
                if (dataTable.isNotEmpty()) {
                    List<DataRowImpl> rndlbList = dataTable.getRows();
                    DataRow mesMoRndlbDto = rndlbList.get(0);
                    DataRow updateDto = DataRowImpl.create();
                    updateDto.setObject("old_rndlb_id", mesMoRndlbDto.getObject("rndlb_id"));
                    updateDto.setObject("old_is_rnd_cmp", mesMoRndlbDto.getObject("is_rnd_cmp"));
                    updateDto.setObject("old_is_skip_rnd", mesMoRndlbDto.getObject("is_skip_rnd"));
                    updateDto.setObject("old_is_rndgrp_cmp", mesMoRndlbDto.getObject("is_rndgrp_cmp"));
                    updateDto.setString("is_rnd_cmp", "n");
                    updateDto.setString("is_skip_rnd", "n");
                    updateDto.setString("is_rndgrp_cmp", "n");
                    this.masterDaoHelper.updateTable("mes_mo_rndlb", updateDto);
                    continue;
                }

                // 组 = 批号 + 工序 + 时间戳
                String rndGrp = mesMoLb.getString("lb_code") + "%"
                        + nextRndWp.getString("wp_code") + "%" + System.currentTimeMillis();
                if(mesMoRndlbDtoList.size() > 0) {
                    rndGrp = mesMoRndlbDtoList.get(0).getString("rnd_grp");
                }
                BigDecimal lastRndGrpQty = BigDecimal.ZERO; // 组当前数量
                String lastIsRndGrpCmp = "n"; // 组完工检验标识
                // Type 2 always uses mo_code%wp_code, so all lots of the order share one group.
                // is_rndgrp_cmp comes from the first returned group, with no order applied.
                if(nextRndWp.getInt("rnd_wp_type") == 2) {
                    rndGrp = moInfo.getString("mo_code") + "%"
                            + nextRndWp.getString("wp_code");
                    dataRow.setString("mo_tpwp_id", nextRndWp.getString("mo_tpwp_id"));
                    sql = "select max(is_rndgrp_cmp) is_rndgrp_cmp from mes_mo_rndlb m\n" +
                            " where m.org_code =:org_code and m.mo_code =:mo_code and m.mo_tpwp_id =:mo_tpwp_id" +
                            " and m.created_date between :before_date and :after_date group by m.rnd_grp";
                    dataTable = this.masterDaoHelper.select(sql, dataRow);
                    if(dataTable.isNotEmpty()) {
                        lastIsRndGrpCmp = dataTable.get(0).getString("is_rndgrp_cmp");
                    }
                } else {
                    dataRow.setString("mo_tpwp_id", nextRndWp.getString("mo_tpwp_id"));
                    // Groups are sorted by summed lb_qty ascending, so only the smallest is
                    // tested. If its total is below rnd_wp_de, the lot joins it and inherits its
                    // quantity. Otherwise a new group is used.
                    sql = "select m.rnd_grp, sum(m.lb_qty) rnd_grp_count, max(is_rndgrp_cmp) is_rndgrp_cmp from mes_mo_rndlb m\n" +
                            " where m.org_code =:org_code and m.mo_code =:mo_code and m.mo_tpwp_id =:mo_tpwp_id" +
                            " and m.created_date between :before_date and :after_date group by m.rnd_grp order by rnd_grp_count asc";
                    dataTable = this.masterDaoHelper.select(sql, dataRow);

                    // For example, with rnd_wp_de 100 and groups summing 40 and 90, the lot joins
                    // the 40 group and lastRndGrpQty becomes 40.
                    BigDecimal rndWpDe = nextRndWp.getNumeric("rnd_wp_de");
                    // 存在满足条件下次随机组
                    if(dataTable.isNotEmpty() && NumberUtils.less(dataTable.get(0).getNumeric("rnd_grp_count"), rndWpDe)) {
                        rndGrp = dataTable.get(0).getString("rnd_grp");
                        lastRndGrpQty = dataTable.get(0).getNumeric("rnd_grp_count");
                        lastIsRndGrpCmp = dataTable.get(0).getString("is_rndgrp_cmp");
                    }
                }

                // 下一个工序抽样不存在
                DataRowImpl mesMoRndlb = new DataRowImpl();
                mesMoRndlb.setString("rndlb_id", this.uuidHelper.next());
                mesMoRndlb.setString("org_code", mesWpContext.getString("org_code"));
                mesMoRndlb.setString("mo_code", moInfo.getString("mo_code"));
                mesMoRndlb.setString("mo_tpwp_id", nextRndWp.getString("mo_tpwp_id"));
                mesMoRndlb.setString("rnd_grp", rndGrp);
                mesMoRndlb.setString("lb_code", mesMoLb.getString("lb_code"));
                mesMoRndlb.setNumeric("lb_qty", mesMoLb.getNumeric("lb_qty"));
                mesMoRndlb.setString("is_rnd_cmp", "n");
                mesMoRndlb.setString("is_skip_rnd", "n"); // 本次抽样完工不跳过下次抽样
                mesMoRndlb.setString("is_rndgrp_cmp", lastIsRndGrpCmp); // 本次批同组抽样完工检验标识
                // Pending rows are not in the table until flushed, so the per-lot query cannot
                // count them. rndGrpQtys carries their quantity instead.
                rndGrpQtys = NumberUtils.add(rndGrpQtys, mesMoLb.getNumeric("lb_qty"));
                mesMoRndlbDtoList.add(mesMoRndlb);

                // 按数量抽样的判断是否需要插入表
                if(nextRndWp.getInt("rnd_wp_type") == 1) {
                    // The flush happens when the pending quantity plus the group's stored quantity
                    // reaches rnd_wp_de. For example, with a limit of 100, a stored 40, and lots
                    // of 30 and 35: 70 does not flush, 105 inserts both rows and resets the count.
                    if(NumberUtils.greaterEqual(NumberUtils.add(rndGrpQtys, lastRndGrpQty), nextRndWp.getNumeric("rnd_wp_de"))) {
                        rndGrpQtys = BigDecimal.ZERO;
                        // 补充 RC_LPN
                        this.addRcLpn(moInfo.getString("org_code"), moInfo.getString("prod_code"), mesMoRndlbDtoList);
                        this.masterDaoHelper.insertTable("mes_mo_rndlb", mesMoRndlbDtoList);
                        // A new list is needed after a flush, so the next lot starts a fresh group
                        // instead of reusing the first row's group.
                        mesMoRndlbDtoList = Lists.newArrayList();
                    }
                }
            }

            // Leftover rows are inserted even below rnd_wp_de. Type 2 rows are always written
            // here, in one insert per process.
            if(mesMoRndlbDtoList.size() > 0) {
                // 补充 RC_LPN
                this.addRcLpn(moInfo.getString("org_code"), moInfo.getString("prod_code"), mesMoRndlbDtoList);
                this.masterDaoHelper.insertTable("mes_mo_rndlb", mesMoRndlbDtoList);
                mesMoRndlbDtoList.clear();
            }
        }

        // 跳过前置的随机抽样
        List<DataRow> prevRndWps = new ArrayList<>();
        // With lbwp_info, earlier sampling processes are looked up from that lot process.
        // Otherwise the anchor process is used as both arguments.
        if(mesWpContext.existsAndNotEmpty("lbwp_info")) {
            prevRndWps = this.mesLbScanCheckService
                    .getPrevRndWps(mesWpContext.getObject("lbwp_info", DataRow.class), currentWp, "y",
                            mesWpContext.getObject("mo_tpstrus", List.class));
        } else {
            prevRndWps = this.mesLbScanCheckService
                    .getPrevRndWps(currentWp, currentWp, "y",
                            mesWpContext.getObject("mo_tpstrus", List.class));
        }

        List<String> lbCodeList = finalLbList.stream()
                .map(mesMoLb -> mesMoLb.getString("lb_code")).collect(Collectors.toList());
        // 伴拆批一起跳过前置的随机抽样工序
        if ("y".equals(currentWp.getString("is_tf_lb"))) {
            lbCodeList = new ArrayList<>();
            DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
            for (DataRowImpl curLb : curLbDataTable.getRows()) {
                if (curLb.getInt("final_rs") != 99) {
                    lbCodeList.add(curLb.getString("lb_code"));
                }
                if (curLb.existsAndNotEmpty("grp_other_lbs")) {
                    List<DataRowImpl> lbsGrpList = (List<DataRowImpl>) curLb.getObject("grp_other_lbs", List.class);
                    for (DataRowImpl curLbGrp : lbsGrpList) {
                        if (curLbGrp.getInt("final_rs") != 99) {
                            lbCodeList.add(curLbGrp.getString("lb_code"));
                        }
                    }
                }
            }
        }
        for(DataRow prevRndWp : prevRndWps) {
            if(prevRndWp.getInt("rnd_wp_type") != 1
                    && prevRndWp.getInt("rnd_wp_type") != 2) {
                continue;
            }
            // With lbwp_info, existing pending rows (not skipped, not complete) are flipped to
            // is_skip_rnd "y". No new rows are inserted in this branch.
            if(mesWpContext.existsAndNotEmpty("lbwp_info")) {
                // Each IN list is capped at 500 codes, and the results are merged into one table.
                List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
                DataTable rndDataTable = new DataTable();
                for(List<String> grp : grpList) {
                    DataRow dataRow = DataRowImpl.create();
                    dataRow.setString("org_code", moInfo.getString("org_code"));
                    dataRow.setString("mo_code", moInfo.getString("mo_code"));
                    dataRow.setString("mo_tpwp_id", prevRndWp.getString("mo_tpwp_id"));
                    dataRow.setObject("lb_code", grp);
                    String sql = "select rndlb_id, rnd_grp from mes_mo_rndlb \n" +
                            "where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code in (:lb_code) " +
                            "and is_skip_rnd = 'n' and is_rnd_cmp = 'n'";
                    DataTable grpDataTable = this.masterDaoHelper.select(sql, dataRow);
                    rndDataTable.addRows(grpDataTable.getRows());
                }
                List<String> curLbCodeList = new ArrayList<>(lbCodeList);
                curLbCodeList.addAll(lbCodeList);
                if(rndDataTable.isNotEmpty()) {
                    List<DataRow> updateList = new ArrayList<>(rndDataTable.size());
                    for(DataRow rndLb : rndDataTable.getRows()) {
                        DataRow updateMesMoRndlb = DataRowImpl.create();
                        updateMesMoRndlb.setObject("old_rndlb_id", rndLb.getObject("rndlb_id"));
                        // old_is_skip_rnd is set to "n", matching the filter used to select these
                        // rows.
                        updateMesMoRndlb.setString("old_is_skip_rnd", "n");
                        updateMesMoRndlb.setString("is_skip_rnd", "y");
                        updateList.add(updateMesMoRndlb);
                    }
                    if(updateList.size() > 0) {
                        this.masterDaoHelper.updateTable("mes_mo_rndlb", updateList);
                    }
                }
                continue;
            }

            // 前置抽样跳过，重新查询数据表获取抽样分组情况
            List<DataRow> mesMoLbList = (List<DataRow>) mesWpContext.getObject("final_lb_list", List.class);
            List<DataRowImpl> mesMoRndlbDtoList = new ArrayList<>(); // 本次需要处理的DTO
            BigDecimal rndGrpQtys = BigDecimal.ZERO;

            // One bind row is reused for all lots. mo_tpwp_id is set again inside the loop before
            // each query.
            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("org_code", mesWpContext.getString("org_code"));
            dataRow.setString("mo_code", moInfo.getString("mo_code"));
            dataRow.setDate("before_date", moInfo.getDate("created_date"));
            dataRow.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
            for (DataRow mesMoLb : mesMoLbList) {
                // 分组：批号 + 工序 + 时间戳（跳过的时候用不到，可以不生成）
                String rndGrp = mesMoLb.getString("lb_code") + "%"
                        + prevRndWp.getString("wp_code") + "%" + System.currentTimeMillis();
                if(mesMoRndlbDtoList.size() > 0) {
                    rndGrp = mesMoRndlbDtoList.get(0).getString("rnd_grp");
                }
                BigDecimal lastRndGrpQty = BigDecimal.ZERO; // 组当前数量
                String lastIsRndGrpCmp = "n"; // 组完工检验标识
                // Grouping follows the same rules as the next-process loop, so skipped rows land
                // in the same groups that later lots would join.
                if(prevRndWp.getInt("rnd_wp_type") == 2) {
                    rndGrp = moInfo.getString("mo_code") + "%"
                            + prevRndWp.getString("wp_code");
                    dataRow.setString("mo_tpwp_id", prevRndWp.getString("mo_tpwp_id"));
                    String sql = "select max(is_rndgrp_cmp) is_rndgrp_cmp from mes_mo_rndlb m\n" +
                            " where m.org_code =:org_code and m.mo_code =:mo_code and m.mo_tpwp_id =:mo_tpwp_id" +
                            " and m.created_date between :before_date and :after_date group by m.rnd_grp";
                    dataTable = this.masterDaoHelper.select(sql, dataRow);
                    if(dataTable.isNotEmpty()) {
                        lastIsRndGrpCmp = dataTable.get(0).getString("is_rndgrp_cmp");
                    }
                } else {
                    dataRow.setString("mo_tpwp_id", prevRndWp.getString("mo_tpwp_id"));
                    String sql = "select m.rnd_grp, sum(m.lb_qty) rnd_grp_count, max(is_rndgrp_cmp) is_rndgrp_cmp from mes_mo_rndlb m\n" +
                            " where m.org_code =:org_code and m.mo_code =:mo_code and m.mo_tpwp_id =:mo_tpwp_id" +
                            " and m.created_date between :before_date and :after_date group by m.rnd_grp order by rnd_grp_count asc";
                    dataTable = this.masterDaoHelper.select(sql, dataRow);

                    BigDecimal rndWpDe = prevRndWp.getNumeric("rnd_wp_de");
                    // 存在满足条件下次随机组
                    if(dataTable.isNotEmpty() && NumberUtils.less(dataTable.get(0).getNumeric("rnd_grp_count"), rndWpDe)) {
                        rndGrp = dataTable.get(0).getString("rnd_grp");
                        lastRndGrpQty = dataTable.get(0).getNumeric("rnd_grp_count");
                        lastIsRndGrpCmp = dataTable.get(0).getString("is_rndgrp_cmp");
                    }
                }

                DataRowImpl mesMoRndlb = new DataRowImpl();
                mesMoRndlb.setString("rndlb_id", this.uuidHelper.next());
                mesMoRndlb.setString("org_code", mesWpContext.getString("org_code"));
                mesMoRndlb.setString("mo_code", moInfo.getString("mo_code"));
                mesMoRndlb.setString("mo_tpwp_id", prevRndWp.getString("mo_tpwp_id"));
                mesMoRndlb.setString("rnd_grp", rndGrp);
                mesMoRndlb.setString("lb_code", mesMoLb.getString("lb_code"));
                mesMoRndlb.setNumeric("lb_qty", mesMoLb.getNumeric("lb_qty"));
                mesMoRndlb.setString("is_rnd_cmp", "n");
                mesMoRndlb.setString("is_skip_rnd", "y"); // 跳过
                mesMoRndlb.setString("is_rndgrp_cmp", lastIsRndGrpCmp); // 本次批同组抽样完工检验标识
                rndGrpQtys = NumberUtils.add(rndGrpQtys, mesMoLb.getNumeric("lb_qty"));
                mesMoRndlbDtoList.add(mesMoRndlb);

                // 按数量抽样的判断是否需要插入表
                if(prevRndWp.getInt("rnd_wp_type") == 1) {
                    // The same quantity flush applies as above. Skipped rows still count toward
                    // the group's size.
                    if(NumberUtils.greaterEqual(NumberUtils.add(rndGrpQtys, lastRndGrpQty), prevRndWp.getNumeric("rnd_wp_de"))) {
                        rndGrpQtys = BigDecimal.ZERO;
                        // 补充 RC_LPN
                        this.addRcLpn(moInfo.getString("org_code"), moInfo.getString("prod_code"), mesMoRndlbDtoList);
                        this.masterDaoHelper.insertTable("mes_mo_rndlb", mesMoRndlbDtoList);
                        mesMoRndlbDtoList = Lists.newArrayList();
                    }
                }
            }

            if(mesMoRndlbDtoList.size() > 0) {
                // 补充 RC_LPN
                this.addRcLpn(moInfo.getString("org_code"), moInfo.getString("prod_code"), mesMoRndlbDtoList);
                this.masterDaoHelper.insertTable("mes_mo_rndlb", mesMoRndlbDtoList);
                mesMoRndlbDtoList.clear();
            }
        }
    }

    /**
     * Groups the labels by rnd_grp; a null rnd_grp makes groupingBy throw NullPointerException.
     * For each group with an active bs_rc (rc_stat 1) of that name and product, it adds one
     * bs_rc_rule (item 5) and one bs_rc_lpn with mn_inc 0 per label. Groups without such a record
     * are skipped, and an empty list does nothing.
     */
    public void addRcLpn(String orgCode, String prodCode, List<DataRowImpl> mesMoRndlbDtoList) {
        Map<String, List<DataRowImpl>> rndGrpMap = mesMoRndlbDtoList.stream().collect(Collectors.groupingBy(rnd -> rnd
                .getString("rnd_grp")));
        if (rndGrpMap.size() > 0) {

            for (Map.Entry<String, List<DataRowImpl>> entry : rndGrpMap.entrySet()) {
                String rndGrp = entry.getKey();
                DataRow dataRow = new DataRowImpl();
                dataRow.setString("org_code", orgCode);
                dataRow.setString("mtrl_code", prodCode);
                dataRow.setInt("rc_stat", 1);
                dataRow.setString("rc_name", rndGrp);
                String sql = "select rc_code from bs_rc\n" +
                        " where org_code =:org_code and mtrl_code =:mtrl_code and rc_stat =:rc_stat and rc_name =:rc_name";
                DataRow bsRcDataRow = masterDaoHelper.selectOne(sql, dataRow);

                if (null != bsRcDataRow) {

                    List<DataRow> bsRcRuleList = new ArrayList<>();
                    List<DataRow> bsRcLpnList = new ArrayList<>();
                    for (DataRow rndLb : entry.getValue()) {

                        DataRow bsRcRuleDataRow = DataRowImpl.create();
                        bsRcRuleDataRow.setString("org_code", orgCode);
                        bsRcRuleDataRow.setString("rc_code", bsRcDataRow.getString("rc_code"));
                        bsRcRuleDataRow.setInt("rc_rule_item", 5);
                        bsRcRuleDataRow.setString("rc_rule_value", rndLb.getString("lb_code"));
                        bsRcRuleList.add(bsRcRuleDataRow);

                        DataRow bsRcLpnDataRow = DataRowImpl.create();
                        bsRcLpnDataRow.setString("org_code", orgCode);
                        bsRcLpnDataRow.setString("rc_code", bsRcDataRow.getString("rc_code"));
                        bsRcLpnDataRow.setString("rc_lpn_id", uuidHelper.next());
                        bsRcLpnDataRow.setString("lpn", rndLb.getString("lb_code"));
                        bsRcLpnDataRow.setLong("mn_inc", 0L);

                        bsRcLpnList.add(bsRcLpnDataRow);

                    }

                    masterDaoHelper.insertTable("bs_rc_rule", bsRcRuleList);
                    masterDaoHelper.insertTable("bs_rc_lpn", bsRcLpnList);

                }


            }

        }

    }

    /**
     * Records the current label as completed for its group at this wp. When the completed quantity
     * reaches the group's target, it marks the whole group complete.
     */
    private void checkWpRnd(DataRow moInfo, DataRow wpInfo, DataRow curLb, Set<String> rndGrpSet) {

        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        dataRow.setString("lb_code", curLb.getString("lb_code"));
        // The window runs from the MO's creation to one day past server time, so rows written
        // moments ago still fall inside it.
        dataRow.setDate("before_date", moInfo.getDate("created_date"));
        dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

        String sql = "select m.rndlb_id, m.rnd_grp, m.is_rnd_cmp, m.is_skip_rnd, m.is_rndgrp_cmp\n" +
                " from mes_mo_rndlb m\n" +
                " where m.org_code =:org_code and m.mo_code =:mo_code and m.mo_tpwp_id =:mo_tpwp_id and m.lb_code =:lb_code and m.created_date between :before_date and :after_date";
        DataRow mesMoRndlbDataRow =
                masterDaoHelper.selectOne(sql, dataRow);

        // No row for this label: a wp that is not the first has nothing to check and returns
        // quietly. The first wp assigns the label to a group.
        if (null == mesMoRndlbDataRow) {

            if (!"y".equals(wpInfo.getString("is_first_wp"))) {

                return;

            } else {

                List<DataRowImpl> mesMoRndlbDtoList = new ArrayList<>();

                BigDecimal qtys = BigDecimal.ZERO;

                List<DataRow> mesMoLbList = new ArrayList<>();

                mesMoLbList.add(curLb);

                for (DataRow mesMoLb : mesMoLbList) {


                    // 随机号 给默认值 防止非随机生成号
                    String rndGrp = mesMoLb.getString("lb_code") + "%" +
                            wpInfo.getString("wp_code") + "%" +
                            System.currentTimeMillis();

                    if (mesMoRndlbDtoList.size() > 0) {
                        rndGrp = mesMoRndlbDtoList.get(0).getString("rnd_grp");
                    }
                    BigDecimal lastQty = BigDecimal.ZERO;
                    String lastIsRndGcmp = "n";
                    // rnd_wp_type 2 puts every label of the MO at this wp into one group named
                    // mo_code%wp_code. It inherits the is_rndgrp_cmp of the first group row
                    // returned.
                    if (wpInfo.getInt("rnd_wp_type") == 2) {

                        rndGrp = moInfo.getString("mo_code") + "%" + wpInfo.getString("wp_code");

                        dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));

                        sql = "select max(is_rndgrp_cmp) is_rndgrp_cmp from mes_mo_rndlb m\n" +
                                " where m.org_code =:org_code and m.mo_code =:mo_code and m.mo_tpwp_id =:mo_tpwp_id and m.created_date between :before_date and :after_date group by m.rnd_grp";
                        DataTable dataTable =
                                masterDaoHelper.select(sql, dataRow);
                        if (dataTable.isNotEmpty()) {
                            lastIsRndGcmp = dataTable.get(0).getString("is_rndgrp_cmp");


                        }


                    } else {


                        dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));


                        // Other types join the group with the smallest summed lb_qty while that
                        // sum is below rnd_wp_de. Otherwise the label keeps the default group
                        // name. The joined group's sum becomes lastQty.
                        sql = "select m.rnd_grp, sum(m.lb_qty) rnd_grp_count, max(is_rndgrp_cmp) is_rndgrp_cmp from mes_mo_rndlb m\n" +
                                " where m.org_code =:org_code and m.mo_code =:mo_code and m.mo_tpwp_id =:mo_tpwp_id and m.created_date between :before_date and :after_date group by m.rnd_grp order by rnd_grp_count asc";
                        DataTable dataTable =
                                masterDaoHelper.select(sql, dataRow);


                        BigDecimal rndWpDe = wpInfo.getNumeric("rnd_wp_de");


                        if (dataTable.isNotEmpty()) {
                            if (NumberUtils.less(dataTable.get(0).getNumeric("rnd_grp_count"), rndWpDe)) {
                                rndGrp = dataTable.get(0).getString("rnd_grp");
                                lastQty = dataTable.get(0).getNumeric("rnd_grp_count");
                                lastIsRndGcmp = dataTable.get(0).getString("is_rndgrp_cmp");
                            }
                        }

                    }

                    DataRowImpl mesMoRndlb = new DataRowImpl();
                    mesMoRndlb.setString("rndlb_id", uuidHelper.next());
                    mesMoRndlb.setString("org_code", wpInfo.getString("org_code"));
                    mesMoRndlb.setString("mo_code", moInfo.getString("mo_code"));
                    mesMoRndlb.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
                    mesMoRndlb.setString("rnd_grp", rndGrp);
                    mesMoRndlb.setString("lb_code", mesMoLb.getString("lb_code"));
                    mesMoRndlb.setNumeric("lb_qty", mesMoLb.getNumeric("lb_qty"));

                    mesMoRndlb.setString("is_rnd_cmp", "n");
                    mesMoRndlb.setString("is_skip_rnd", "n");
                    mesMoRndlb.setString("is_rndgrp_cmp", lastIsRndGcmp);
                    mesMoRndlbDataRow = mesMoRndlb;
                    qtys = NumberUtils.add(qtys, mesMoLb.getNumeric("lb_qty"));
                    mesMoRndlbDtoList.add(mesMoRndlb);


                    // Type 1 writes the rows as soon as this label plus the joined group's sum
                    // reaches rnd_wp_de. For example, de 100, group 80 and label 30 give 110.
                    // Either way the rows are inserted once, here or after the loop.
                    if (wpInfo.getInt("rnd_wp_type") == 1 && NumberUtils.greaterEqual(NumberUtils.add(qtys,
                            lastQty), wpInfo.getNumeric("rnd_wp_de"))) {

                        qtys = BigDecimal.ZERO;
                        // addRcLpn runs before the mes_mo_rndlb insert. It attaches labels only
                        // when an active bs_rc named after the group already exists.
                        addRcLpn(moInfo.getString("org_code"),
                                moInfo.getString("prod_code"),
                                mesMoRndlbDtoList);
                        masterDaoHelper.insertTable("mes_mo_rndlb", mesMoRndlbDtoList);
                        mesMoRndlbDtoList = Lists.newArrayList();

                    }


                }

                if (mesMoRndlbDtoList.size() > 0) {

                    addRcLpn(moInfo.getString("org_code"),
                            moInfo.getString("prod_code"),
                            mesMoRndlbDtoList);

                    masterDaoHelper.insertTable("mes_mo_rndlb", mesMoRndlbDtoList);

                    mesMoRndlbDtoList.clear();
                }

            }

        }


        // Only a row for this label reaches this point: either the lookup found it or the first-wp
        // branch just created it. Every other path has returned.
        dataRow.setString("rnd_grp", mesMoRndlbDataRow.getString("rnd_grp"));

        sql = "select m.rndlb_id, m.lb_code, m.lb_qty, m.is_rnd_cmp, m.is_rndgrp_cmp\n" +
                " from mes_mo_rndlb m\n" +
                " where m.org_code =:org_code and m.mo_code = :mo_code and m.mo_tpwp_id =:mo_tpwp_id and m.rnd_grp =:rnd_grp and m.created_date between :before_date and :after_date";
        List<DataRowImpl> mesMoRndlbList = masterDaoHelper
                .select(sql, dataRow).getRows();

        BigDecimal batchQty = BigDecimal.ZERO;
        BigDecimal rndCmpQty = BigDecimal.ZERO;
        for (DataRow rndLb : mesMoRndlbList) {

            batchQty = NumberUtils.add(batchQty, rndLb.getNumeric("lb_qty"));
            if ("y".equals(rndLb.getString("is_rnd_cmp"))) {
                rndCmpQty = NumberUtils.add(rndCmpQty, rndLb.getNumeric("lb_qty"));
            }


        }


        // For type 2 the target is based on the MO's p_qty instead of the quantities scanned so
        // far.
        if (wpInfo.getInt("rnd_wp_type") == 2) {
            batchQty = moInfo.getNumeric("p_qty");
        }

        BigDecimal rndWpNu = wpInfo.getNumeric("rnd_wp_nu");
        BigDecimal rndWpDe = wpInfo.getNumeric("rnd_wp_de");

        // The batch is never taken below rnd_wp_de, so a small group still needs its share. For
        // example, batchQty 10, nu 1 and de 20 give 20 × 0.05 = 1.
        if (NumberUtils.less(batchQty, rndWpDe)) {
            batchQty = rndWpDe;
        }
        // Target count of completed labels for the group: batchQty times rnd_wp_nu/rnd_wp_de, with
        // the ratio rounded to 4 places and the product to a whole number, half-up. For example,
        // nu 1, de 3 and batchQty 100 give 0.3333 × 100 = 33.33, so 33.
        BigDecimal shouldRndQty = NumberUtils.multiply(batchQty,
                NumberUtils.divide(rndWpNu, rndWpDe, 4, RoundingMode.HALF_UP),
                0,
                RoundingMode.HALF_UP);

        // The group rows were read before the update below, so the current label's quantity is
        // added here to count it as completed.
        rndCmpQty = NumberUtils.add(rndCmpQty, curLb.getNumeric("lb_qty"));

        DataRow updateRecord = DataRowImpl.create();
        updateRecord.setObject("old_rndlb_id", mesMoRndlbDataRow.getObject("rndlb_id"));
        updateRecord.setObject("old_is_rnd_cmp", mesMoRndlbDataRow.getObject("is_rnd_cmp"));
        updateRecord.setObject("old_is_skip_rnd", mesMoRndlbDataRow.getObject("is_skip_rnd"));
        updateRecord.setString("is_rnd_cmp", "y");
        updateRecord.setString("is_skip_rnd", "n");
        masterDaoHelper.updateTable("mes_mo_rndlb", updateRecord);


        // rndGrpSet comes from the caller, so the group-complete flag is written once per group
        // even when several labels pass the threshold in one run. The group is put in the set
        // before its rows are updated.
        if (NumberUtils.greaterEqual(rndCmpQty, shouldRndQty) && !rndGrpSet.contains(mesMoRndlbDataRow.getString(
                "rnd_grp"))) {

            rndGrpSet.add(mesMoRndlbDataRow.getString("rnd_grp"));

            mesMoRndlbList.forEach(
                    mesMoRndLb -> {

                        DataRow update = DataRowImpl.create();
                        update.setObject("old_rndlb_id", mesMoRndLb.getObject("rndlb_id"));
                        update.setObject("old_is_rndgrp_cmp", mesMoRndLb.getObject("is_rndgrp_cmp"));
                        update.setString("is_rndgrp_cmp", "y");
                        masterDaoHelper.updateTable("mes_mo_rndlb", update);
                    }
            );

        }
        // A bs_rc is made for the group only with wp_rs 0 and rnd_ctl_type 1. When is_auto_rp is
        // "y" the scan is then rejected with mes.msg.1130, which names the label and that rc_code.
        // This happens after the updates above have been issued.
        if (curLb.getInt("wp_rs") == 0 && 1 == wpInfo.getInt("rnd_ctl_type")) {
            String rcCode = addRc(moInfo.getString("org_code"),
                    moInfo.getString("mo_code"),
                    moInfo.getString("prod_code"),
                    mesMoRndlbDataRow.getString("rnd_grp"),
                    mesMoRndlbList);

            if (wpInfo.getString("is_auto_rp").equals("y")) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1130",
                        new Object[]{curLb.getString(
                                "lb_code"), rcCode}));
            }
        }


    }

    /**
     * Returns the rc_code of the active bs_rc named rndGrp for the product. If there is none, it
     * creates one with a rule for every group label (item 5) and the MO as its range (item 3).
     */
    public String addRc(String orgCode, String moCode, String prodCode, String rndGrp,
                      List<DataRowImpl> mesMoRndlbList) {


        DataRow dataRow = new DataRowImpl();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("dn_rule_code", "BS_RC_CODE");
        dataRow.setString("mtrl_code", prodCode);
        dataRow.setInt("rc_stat", 1);
        dataRow.setString("rc_name", rndGrp);
        String sql = "select rc_code from bs_rc\n" +
                " where org_code =:org_code and mtrl_code =:mtrl_code and rc_stat =:rc_stat and rc_name =:rc_name";
        DataRow rcDataRow = masterDaoHelper.selectOne(sql, dataRow);
        if (null != rcDataRow) {
            return rcDataRow.getString("rc_code");
        }

        rcDataRow = DataRowImpl.create();
        rcDataRow.setString("org_code", orgCode);
        // dataRow still carries the lookup fields plus dn_rule_code BS_RC_CODE for code
        // generation.
        rcDataRow.setString("rc_code",
                bsService.createCode(dataRow));
        rcDataRow.setString("rc_name", rndGrp);
        rcDataRow.setString("mtrl_code", prodCode);
        rcDataRow.setInt("rc_type", 1);
        // Inserted with rc_stat 0, which the lookup above does not match.
        rcDataRow.setInt("rc_stat", 0);

        List<DataRow> bsRcRuleList = new ArrayList<>(mesMoRndlbList.size());

        for (DataRow rndlbDataRow : mesMoRndlbList) {
            DataRow bsRcRuleDataRow = DataRowImpl.create();
            bsRcRuleDataRow.setString("org_code", orgCode);
            bsRcRuleDataRow.setString("rc_code", rcDataRow.getString("rc_code"));
            bsRcRuleDataRow.setInt("rc_rule_item", 5);
            bsRcRuleDataRow.setString("rc_rule_value", rndlbDataRow.getString("lb_code"));

            bsRcRuleList.add(bsRcRuleDataRow);

        }

        DataRow bsRcRangeDataRow = DataRowImpl.create();
        bsRcRangeDataRow.setString("org_code", orgCode);
        bsRcRangeDataRow.setString("rc_code", rcDataRow.getString("rc_code"));
        bsRcRangeDataRow.setInt("rc_range_item", 3);
        bsRcRangeDataRow.setString("rc_range_value", moCode);

        masterDaoHelper.insertTable("bs_rc", rcDataRow);
        masterDaoHelper.insertTable("bs_rc_rule", bsRcRuleList);
        masterDaoHelper.insertTable("bs_rc_range", bsRcRangeDataRow);


        dataRow = DataRowImpl.create();
        dataRow.setString("aorg_code", rcDataRow.getString("org_code"));
        dataRow.setString("arc_code", rcDataRow.getString("rc_code"));

        // rcOpen is called only after the record, its rules and its range are inserted.
        bsRcService.rcOpen(dataRow);


        return rcDataRow.getString("rc_code");

    }

    /**
     * Adds this submission's quantity to the active post-load rows (pstld_stat 1) and to the used
     * times of the linked moulds of the order and work process. It then records one link row per
     * label for each row it updated. An empty final_lb_list writes nothing.
     */
    private void updateOperatingNumber(DataRow mesWpContext, DataRow wpInfo, String wuCode) {
        List<DataRow> finalLbList = mesWpContext.getObject("final_lb_list", List.class);
        if (finalLbList.size() == 0) return;

        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);

        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setString("wp_code", wpInfo.getString("wp_code"));
        dataRow.setDate("before_date", moInfo.getDate("created_date"));
        // Rows are searched from the order's creation date to one day past server time. The extra
        // day keeps rows stamped up to now inside the closed between range.
        dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        String sql = "select l.post_ld_id, l.wu_code, l.this_op_times from mes_mo_post_ld l\n" +
                " where l.org_code =:org_code and l.mo_code =:mo_code and l.wp_code =:wp_code and l.pstld_stat = 1 and l.created_date between :before_date and :after_date ";
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        List<DataRowImpl> mesMoPostLdDataRows = dataTable.getRows();
        // keep only the rows of the given work unit
        if (dataTable.isNotEmpty() && StringUtils.isNotBlank(wuCode) && !"-".equals(wuCode)) {
            mesMoPostLdDataRows = mesMoPostLdDataRows.stream().filter(m -> !StringUtils.isEmpty(m.getString("wu_code")) && m.getString("wu_code").equals(wuCode)).collect(Collectors.toList());
        }

        BigDecimal togetherProductQtys = BigDecimal.ZERO;
        for (DataRow finalLb : finalLbList) {
            // Each label counts as lb_qty minus trans_qty, plus the cl scrap (only when the
            // context has cl_code), plus ng_judge_qty when the judge type is 3. For example, 100 -
            // 10 + 2 + 3 = 95.
            BigDecimal lbQty = finalLb.getNumeric("lb_qty");
            if (finalLb.existsAndNotEmpty("trans_qty")) {
                lbQty = NumberUtils.subtract(lbQty, finalLb.getNumeric("trans_qty"));
            }
            if (mesWpContext.existsAndNotEmpty("cl_code") && finalLb.existsAndNotEmpty("lbwp_cl_scrap_qty")) {
                lbQty = NumberUtils.add(lbQty, finalLb.getNumeric("lbwp_cl_scrap_qty"));
            }
            if (finalLb.existsAndNotEmpty("lbwp_ng_judge_type") && finalLb.getInt("lbwp_ng_judge_type") == 3) {
                lbQty = NumberUtils.add(lbQty, finalLb.getNumeric("ng_judge_qty"));
            }

            togetherProductQtys = NumberUtils.add(togetherProductQtys, lbQty);
        }

        if (mesMoPostLdDataRows.size() > 0) {
            List<DataRow> updateRecord = new ArrayList<>();
            for (DataRow mesMoPostLdDataRow : mesMoPostLdDataRows) {
                BigDecimal number = mesMoPostLdDataRow.getNumeric("this_op_times");
                DataRow mesMoPostLdUpdate = DataRowImpl.create();
                mesMoPostLdUpdate.setObject("old_post_ld_id", mesMoPostLdDataRow.getObject("post_ld_id"));
                mesMoPostLdUpdate.setObject("old_this_op_times", mesMoPostLdDataRow.getObject("this_op_times"));
                // Every matched row gets the same total added. longValue drops any fraction, so
                // 120 + 95.5 is stored as 215.
                mesMoPostLdUpdate.setLong("this_op_times", NumberUtils.add(number, togetherProductQtys).longValue());
                updateRecord.add(mesMoPostLdUpdate);
            }

            if (updateRecord.size() > 0) {
                masterDaoHelper.updateTable("mes_mo_post_ld", updateRecord);
            }

            List<DataRow> mesLbwpPostList = new ArrayList<>(finalLbList.size());
            for (DataRow finalLb : finalLbList) {
                // All link rows of one label share this id, and seq numbers them 1..n per label. A
                // submission inserts labels × matched rows records.
                String lbwpPostId = uuidHelper.next();
                long seq = 0;
                for (DataRow mesMoPostLdDataRow : mesMoPostLdDataRows) {
                    seq += 1;
                    DataRow mesLbwpPostDataRow = DataRowImpl.create();
                    mesLbwpPostDataRow.setString("lbwp_post_id", lbwpPostId);
                    mesLbwpPostDataRow.setLong("seq", seq);
                    mesLbwpPostDataRow.setString("org_code", wpInfo.getString("org_code"));
                    mesLbwpPostDataRow.setString("mo_code", wpInfo.getString("mo_code"));
                    mesLbwpPostDataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
                    mesLbwpPostDataRow.setString("wp_code", wpInfo.getString("wp_code"));
                    mesLbwpPostDataRow.setString("lb_code", finalLb.getString("lb_code"));
                    // lbwp_id is kept only for a collect work process; otherwise it stays unset.
                    if ("y".equals(wpInfo.getString("is_clct_wp"))) {
                        mesLbwpPostDataRow.setString("lbwp_id", finalLb.getString("lbwp_id"));
                    }
                    mesLbwpPostDataRow.setString("post_ld_id", mesMoPostLdDataRow.getString("post_ld_id"));
                    mesLbwpPostList.add(mesLbwpPostDataRow);
                }

            }

            if (mesLbwpPostList.size() > 0) {
                masterDaoHelper.insertTable("mes_lbwp_post", mesLbwpPostList);
            }
        }

        //模具校验实启用次数
        sql = "select l.moeam_inc, l.eam_code, l.wu_code, l.this_used_times\n" +
                " from mes_mo_eam l\n" +
                " where l.org_code =:org_code and l.mo_code =:mo_code and l.wp_code =:wp_code and l.is_rel_mo = 'y' and eam_src = 2 and l.created_date between :before_date and :after_date";
        // Reuses the parameters of the post-load query. The mould update runs even when no
        // post-load row matched.
        dataTable = masterDaoHelper.select(sql, dataRow);
        List<DataRowImpl> mesMoEamDataRows = dataTable.getRows();
        // keep only the rows of the given work unit
        if (mesMoEamDataRows.size() > 0 && StringUtils.isNotBlank(wuCode) && !"-".equals(wuCode)) {
            mesMoEamDataRows = mesMoEamDataRows.stream().filter(m -> !StringUtils.isEmpty(m.getString("wu_code")) && m.getString("wu_code").equals(wuCode)).collect(Collectors.toList());
        }
        if (mesMoEamDataRows.size() > 0) {
            // 仅累加本次使用的模具（按 mtool_list 过滤，避免加到所有模具上）
            if (mesWpContext.existsAndNotEmpty("mtool_list") && wpInfo.getString("wp_code").equals(mesWpContext.getString("wp_code"))) {
                String mtoolCodes = mesWpContext.getString("mtool_list");
                List<String> mtoolCodeList = Arrays.asList(mtoolCodes.split(","));
                if (mtoolCodeList.size() > 0) {
                    mesMoEamDataRows = mesMoEamDataRows.stream()
                            .filter(mesMoEam -> mtoolCodeList.contains(mesMoEam.getString("eam_code")))
                            .collect(Collectors.toList());
                }
            }
            List<DataRow> updateRecord = new ArrayList<>();
            for (DataRow mesMoEamDataRow : mesMoEamDataRows) {
                BigDecimal number = mesMoEamDataRow.getNumeric("this_used_times");
                DataRow mesMoEamUpdate = DataRowImpl.create();
                mesMoEamUpdate.setObject("old_moeam_inc", mesMoEamDataRow.getObject("moeam_inc"));
                mesMoEamUpdate.setObject("old_this_used_times", mesMoEamDataRow.getObject("this_used_times"));
                mesMoEamUpdate.setLong("this_used_times", NumberUtils.add(number, togetherProductQtys).longValue());
                updateRecord.add(mesMoEamUpdate);
            }

            if (updateRecord.size() > 0) {
                masterDaoHelper.updateTable("mes_mo_eam", updateRecord);
            }

            //模具累计实启用次数
            List<DataRow> mesLbwpMtoolList = new ArrayList<>(finalLbList.size());
            for (DataRow finalLb : finalLbList) {
                String lbwpMtoolId = uuidHelper.next();
                long seq = 0;
                for (DataRow mesMoEamDataRow : mesMoEamDataRows) {
                    seq += 1;
                    DataRow mesLbwpMtoolDataRow = DataRowImpl.create();
                    mesLbwpMtoolDataRow.setString("lbwp_mtool_id", lbwpMtoolId);
                    mesLbwpMtoolDataRow.setLong("seq", seq);
                    mesLbwpMtoolDataRow.setString("org_code", wpInfo.getString("org_code"));
                    mesLbwpMtoolDataRow.setString("mo_code", wpInfo.getString("mo_code"));
                    mesLbwpMtoolDataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
                    mesLbwpMtoolDataRow.setString("wp_code", wpInfo.getString("wp_code"));
                    mesLbwpMtoolDataRow.setString("lb_code", finalLb.getString("lb_code"));
                    if ("y".equals(wpInfo.getString("is_clct_wp"))) {
                        mesLbwpMtoolDataRow.setString("lbwp_id", finalLb.getString("lbwp_id"));
                    }
                    mesLbwpMtoolDataRow.setLong("moeam_inc", mesMoEamDataRow.getLong("moeam_inc"));
                    mesLbwpMtoolList.add(mesLbwpMtoolDataRow);
                }
            }
            if (mesLbwpMtoolList.size() > 0) {
                masterDaoHelper.insertTable("mes_lbwp_mtool", mesLbwpMtoolList);
            }
        }
    }

    /**
     * 更新bs_mo_prog表，逐批次量区分
     */
    private void updateMoProgByLb(DataRow mesWpContext, DataRow wpInfo) {
        // A last work process with is_rnd_wp_type 2 leaves bs_mo_prog untouched.
        if ("y".equals(wpInfo.getString("is_last_wp")) && wpInfo.getInt("is_rnd_wp_type") == 2) {
            return;
        }

        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        List<DataRow> finalLbList = mesWpContext.getObject("final_lb_list", List.class);
        if (finalLbList.size() < 1) return;

        BigDecimal wpSpQty = BigDecimal.ZERO;
        BigDecimal wpRwQty = BigDecimal.ZERO;
        BigDecimal togetherProductQtys = BigDecimal.ZERO;
        for (DataRow finalLb : finalLbList) {
            // Only labels whose work process is complete count toward t_qty. Scrap below is summed
            // over all labels.
            if (finalLb.getString("is_wp_cmp").equals("y")) {
                BigDecimal lbQty = finalLb.getNumeric("lb_qty");
                if (finalLb.existsAndNotEmpty("trans_qty")) {
                    lbQty = NumberUtils.subtract(lbQty, finalLb.getNumeric("trans_qty"));
                }
                togetherProductQtys = NumberUtils.add(togetherProductQtys, lbQty);
            }

            if (finalLb.existsAndNotEmpty("lbwp_ng_judge_type")) {
                BigDecimal ngJudgeQty = finalLb.getNumeric("ng_judge_qty");
                // Judge type 3 counts as scrap and 4 as rework.
                if (finalLb.getInt("ng_judge_type") == 3) {
                    wpSpQty = NumberUtils.add(wpSpQty, ngJudgeQty);
                } else if(finalLb.getInt("ng_judge_type") == 4) {
                    wpRwQty = NumberUtils.add(wpRwQty, ngJudgeQty);
                }
            }

            // Cl scrap adds to the scrap total only when the context carries cl_code.
            if (mesWpContext.existsAndNotEmpty("cl_code") && finalLb.existsAndNotEmpty("lbwp_cl_scrap_qty")) {
                wpSpQty = NumberUtils.add(wpSpQty, finalLb.getNumeric("lbwp_cl_scrap_qty"));
            }
        }

        String sql = "select org_code, mo_code, seq, fw_bdate, lw_bdate, t_qty, scrap_qty\n" +
                " from bs_mo_prog\n" +
                " where org_code =:org_code and mo_code =:mo_code and seq =:max_seq";
        // moInfo supplies org_code, mo_code and max_seq, so only the progress row with that seq is
        // read and updated.
        DataRow bsMoProgDb = masterDaoHelper.selectOne(sql, moInfo);
        DataRow updateMoProg = DataRowImpl.create();
        updateMoProg.setObject("old_org_code", bsMoProgDb.getObject("org_code"));
        updateMoProg.setObject("old_mo_code", bsMoProgDb.getObject("mo_code"));
        updateMoProg.setObject("old_seq", bsMoProgDb.getObject("seq"));
        boolean update = false;
        if ("y".equals(wpInfo.getString("is_first_wp"))) {
            // Begin dates are set once, while still empty. End dates move forward on every
            // submission.
            if (bsMoProgDb.existsAndIsEmpty("fw_bdate")) {
                updateMoProg.setDate("fw_bdate", masterDaoHelper.getServerDateTime());
            }
            updateMoProg.setDate("fw_edate", masterDaoHelper.getServerDateTime());
            update = true;
        }
        if ("y".equals(wpInfo.getString("is_last_wp"))) {
            if (bsMoProgDb.existsAndIsEmpty("lw_bdate")) {
                updateMoProg.setDate("lw_bdate", masterDaoHelper.getServerDateTime());
            }
            updateMoProg.setDate("lw_edate", masterDaoHelper.getServerDateTime());

            // Orders of phase_type 2 get t_qty from the SMT logic below instead, so the two paths
            // never both apply.
            if (moInfo.getInt("phase_type") != 2) {
                BigDecimal curTqty = bsMoProgDb.getNumeric("t_qty");
                curTqty = NumberUtils.add(togetherProductQtys, curTqty);
                updateMoProg.setObject("old_t_qty", bsMoProgDb.getObject("t_qty"));
                updateMoProg.setNumeric("t_qty", curTqty);
            }

            update = true;
        }
        if (moInfo.getInt("phase_type") == 2) {
            List<DataRowImpl> moTpwpList = mesWpContext.getObject("mo_tpwps", List.class);
            // Keeps the work processes that have an SMT sub-quantity type, highest seq first. The
            // first one is stored in the context as smt_subqty_wp_seq.
            List<DataRowImpl> dsSubQtyWp = moTpwpList.stream().filter(bsMoTpwp -> bsMoTpwp.getInt("smt_subqty_type") != 0).
                    sorted(Comparator.comparing(j -> j.getLong("seq"), Comparator.reverseOrder())).collect(Collectors.toList());
            if (dsSubQtyWp.size() > 0) {
                mesWpContext.setLong("smt_subqty_wp_seq", dsSubQtyWp.get(0).getLong("seq"));
            }

            // SMT数量计划关联
            if (wpInfo.getInt("smt_subqty_type") == 1 && dsSubQtyWp.size() > 0 && dsSubQtyWp.get(0).getLong("seq") == wpInfo.getLong("seq")) {
                if (NumberUtils.greater(wpInfo.getNumeric("cur_smt_subqty"), BigDecimal.ZERO)) {
                    BigDecimal curTqty = bsMoProgDb.getNumeric("t_qty");
                    curTqty = NumberUtils.add(wpInfo.getNumeric("cur_smt_subqty"), curTqty);
                    updateMoProg.setObject("old_t_qty", bsMoProgDb.getObject("t_qty"));
                    updateMoProg.setNumeric("t_qty", curTqty);
                    update = true;
                }
            } else if ("y".equals(wpInfo.getString("is_last_wp"))) {
                List<Integer> moStats = new ArrayList<>(2);
                moStats.add(4);
                moStats.add(5);
                if (dsSubQtyWp.size() == 0 && (checkSmtDevBjoint(moInfo) || moInfo.getInt("include_pos") == 0)
                        && !moStats.contains(moInfo.getInt("mo_stat"))) {
                    BigDecimal curTqty = bsMoProgDb.getNumeric("t_qty");

                    curTqty = NumberUtils.add(togetherProductQtys, curTqty);
                    updateMoProg.setObject("old_t_qty", bsMoProgDb.getObject("t_qty"));
                    updateMoProg.setNumeric("t_qty", curTqty);

                    update = true;
                }
            }
        }

        // Scrap is written only when the summed scrap is non-zero.
        if (NumberUtils.notEqual(wpSpQty, BigDecimal.ZERO)) {
            BigDecimal scrapQty = bsMoProgDb.getNumeric("scrap_qty");
            updateMoProg.setObject("old_scrap_qty", bsMoProgDb.getObject("scrap_qty"));
            updateMoProg.setNumeric("scrap_qty", NumberUtils.add(scrapQty, wpSpQty));
            update = true;
        }

        // A single update carries every change above. Nothing is written when the work process is
        // neither first nor last, no t_qty rule applied, and the scrap total is zero.
        if (update) {
            masterDaoHelper.updateTable("bs_mo_prog", updateMoProg);
        }
    }

    /**
     * Adds this batch's label quantities to the bs_mo_prog_wp row identified by updateWpInfo's
     * bs_mo_prog_wp, checks the output ceiling for processes that are not NG-deal processes, and
     * writes the row. It also leaves cur_smt_subqty and old_wp_tqty on updateWpInfo for the
     * caller.
     */
    private void updateWpProgByLb(DataRow mesWpContext,DataRow updateWpInfo){
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code",updateWpInfo.getString("org_code"));
        dataRow.setString("mo_code",updateWpInfo.getString("mo_code"));
        dataRow.setString("mo_tpwp_id",updateWpInfo.getString("mo_tpwp_id"));
        DataRow oldBsMoProgWpDataRow = updateWpInfo.getObject("bs_mo_prog_wp",DataRow.class);
        if(oldBsMoProgWpDataRow.existsAndNotEmpty("wu_code")
                && !"-".equals(oldBsMoProgWpDataRow.getString("wu_code"))){
            dataRow.setString("wu_code",oldBsMoProgWpDataRow.getString("wu_code"));
        }
        String sql = "select org_code, mo_code, seq, mo_tpwp_id, wu_code, wp_ld_stat, wp_mtld_stat, wp_pstld_stat, wp_stat, " +
                "is_cancel, std_cy, wp_tbdate, wp_tedate, wp_tqty, wp_psqty, wp_fpsqty, wp_ngqty, wp_ngqty_seq, wp_scqty, wp_rwqty, wp_mjqty, " +
                "wp_flqty, wp_clqty, tb_date, tb_user, tf_date, tf_user, tf_code, pspl_fst_rs\n" +
                " from bs_mo_prog_wp\n" +
                " where org_code =:org_code and mo_code =:mo_code and seq =:seq";
        // The row is looked up by org_code, mo_code and seq from the old row, not by the
        // parameters in dataRow.
        DataRow bsMoProgWpDataRow = masterDaoHelper.selectOne(sql, oldBsMoProgWpDataRow);

        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        BigDecimal pQty = moInfo.getNumeric("p_qty");
        List<DataRow> finalLbList = (List<DataRow>) mesWpContext.getObject("final_lb_list", List.class);
        // With no final labels the method returns before any write, so neither the progress row
        // nor updateWpInfo changes.
        if(finalLbList.size() < 1){
            return;
        }
        // ngLbs only decides whether wp_ngqty_seq is incremented or reset to zero.
        List<DataRow> ngLbs = finalLbList.stream().filter(l->l.getInt("final_rs") == 0).collect(Collectors.toList());
        BigDecimal togetherProductQtys = BigDecimal.ZERO;
        BigDecimal firstPassQty = BigDecimal.ZERO;
        BigDecimal passQty = BigDecimal.ZERO;
        BigDecimal ngQty = BigDecimal.ZERO;
        BigDecimal wpRpQty = BigDecimal.ZERO ;
        BigDecimal wpMjQty = BigDecimal.ZERO ;
        BigDecimal wpSpQty = BigDecimal.ZERO ;
        BigDecimal wpRwQty = BigDecimal.ZERO ;
        BigDecimal lbClLbQtys = BigDecimal.ZERO ;
        BigDecimal smtSubQty = BigDecimal.ZERO ;
        List<String> lbCodeList = finalLbList.stream().map(obj -> obj.getString("lb_code")).collect(Collectors.toList());
        List<DataRowImpl> mesMoLbclDtDtos=new ArrayList<>(lbCodeList.size());
        // Lookups go in chunks of 500 codes so each IN list stays bounded.
        List<List<String>> grpList= BsUtils.splitList(lbCodeList,500);
        dataRow.setDate("before_date",moInfo.getDate("created_date"));
        // The created_date window runs from the MO's creation date to one day past the current
        // server time.
        dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(),1));
        for(List<String> grp:grpList){
            dataRow.setObject("lb_code",grp);
            sql="select lb_code from mes_mo_lbcl_dt mmld\n" +
                    " where mmld.lb_code in (:lb_code) and mmld.cl_mo_tpwp_id =:mo_tpwp_id and mmld.created_date between :before_date and :after_date";
            DataTable dataTable = masterDaoHelper.select(sql, dataRow);
            mesMoLbclDtDtos.addAll(dataTable.getRows());
        }
        // Only contains() is used on this list, so duplicate codes do not change any total.
        List<String> lbClCodeList = mesMoLbclDtDtos.stream().map(mesMoLbclDt->mesMoLbclDt.getString("lb_code")).collect(Collectors.toList());

        for(DataRow finalLb : finalLbList){
            // lbQty is lb_qty minus trans_qty, plus lbwp_cl_scrap_qty when the context has a
            // cl_code, plus ng_judge_qty for judge type 3. Example: lb_qty 10, trans_qty 2, scrap
            // 1 gives 9 into the total.
            BigDecimal lbQty = finalLb.getNumeric("lb_qty");
            if(finalLb.existsAndNotEmpty("trans_qty")){
                lbQty = NumberUtils.subtract(lbQty,finalLb.getNumeric("trans_qty"));
            }
            if(mesWpContext.existsAndNotEmpty("cl_code") && finalLb.existsAndNotEmpty("lbwp_cl_scrap_qty")){
                lbQty = NumberUtils.add(lbQty,finalLb.getNumeric("lbwp_cl_scrap_qty"));
            }
            if(finalLb.existsAndNotEmpty("lbwp_ng_judge_type") && finalLb.getInt("lbwp_ng_judge_type") == 3){
                lbQty = NumberUtils.add(lbQty,finalLb.getNumeric("ng_judge_qty"));
            }
            //累加总加工数
            togetherProductQtys = NumberUtils.add(togetherProductQtys, lbQty);
            //当前工序加工数量
            if (wpInfo.getString("mo_tpwp_id").equals(updateWpInfo.getString("mo_tpwp_id"))) {
                //通过数量
                if (finalLb.getInt("final_rs") == 1) {
                    passQty = NumberUtils.add(passQty, lbQty); //通过
                    firstPassQty = NumberUtils.add(firstPassQty, lbQty); //一次投入
                } else if (finalLb.getInt("final_rs") == 0) {
                    ngQty = NumberUtils.add(ngQty, lbQty); //不良数量
                }
                //存在重测/维修记录的条码不计入一次通过数量
                if (lbClCodeList.contains(finalLb.getString("lb_code")) && finalLb.getInt("final_rs") == 1) {
                    // This cancels the amount added at 97, so a label with a retest/repair record
                    // adds nothing to first pass.
                    firstPassQty = NumberUtils.subtract(firstPassQty, lbQty);
                }
                //报废数量
                if (mesWpContext.existsAndNotEmpty("cl_code") && finalLb.existsAndNotEmpty("lbwp_cl_scrap_qty")) {
                    wpSpQty = NumberUtils.add(wpSpQty, finalLb.getNumeric("lbwp_cl_scrap_qty"));
                    //若条码结论已完结 则折算的报废数量需要从通过数量回避掉
                    if (finalLb.getInt("final_rs") == 1) {
                        // The scrap was already added into lbQty, so a passed label gives it back.
                        // With lb_qty 10, trans_qty 2 and scrap 1, pass gets 9 - 1 = 8 and scrap
                        // gets 1, while the total still gets 9.
                        passQty = NumberUtils.subtract(passQty, finalLb.getNumeric("lbwp_cl_scrap_qty"));
                        if (lbClCodeList.contains(finalLb.getString("lb_code"))) {
                            firstPassQty = NumberUtils.subtract(firstPassQty, finalLb.getNumeric("lbwp_cl_scrap_qty"));
                        }
                    }
                }
                //不良判定数量按 ng_judge_type 分别累加
                if (finalLb.existsAndNotEmpty("lbwp_ng_judge_type")) {
                    BigDecimal ngJudgeQty = finalLb.getNumeric("ng_judge_qty");
                    if (finalLb.getInt("ng_judge_type") == 1) {
                        wpRpQty = NumberUtils.add(wpRpQty, ngJudgeQty);
                    } else if (finalLb.getInt("ng_judge_type") == 2) {
                        wpMjQty = NumberUtils.add(wpMjQty, ngJudgeQty);
                    } else if (finalLb.getInt("ng_judge_type") == 3) {
                        wpSpQty = NumberUtils.add(wpSpQty, ngJudgeQty);
                        if (finalLb.getInt("final_rs") == 1) {
                            // Same give-back for judge type 3, whose ng_judge_qty was added into
                            // lbQty at 88.
                            passQty = NumberUtils.subtract(passQty, ngJudgeQty);
                            if (lbClCodeList.contains(finalLb.getString("lb_code"))) {
                                firstPassQty = NumberUtils.subtract(firstPassQty, ngJudgeQty);
                            }
                        }
                    } else if (finalLb.getInt("ng_judge_type") == 4) {
                        wpRwQty = NumberUtils.add(wpRwQty, ngJudgeQty);
                    }
                }
                //不存在于重测/维修记录中的条码计入SMT未生产直接下线数量
                if (!lbClCodeList.contains(finalLb.getString("lb_code"))) {
                    // This uses the full lbQty, including the scrap and judge-type-3 amounts added
                    // above.
                    smtSubQty = NumberUtils.add(smtSubQty, lbQty);
                }
            }else{
                //累加通过数量
                passQty=NumberUtils.add(passQty,lbQty);
                //累加一次投入(都是一次投入)
                firstPassQty=NumberUtils.add(firstPassQty,lbQty);
            }
        }
        /* 更新工序进度 */
        BigDecimal wpFlqty = bsMoProgWpDataRow.getNumeric("wp_flqty");
        BigDecimal oldWpMjQty = bsMoProgWpDataRow.getNumeric("wp_mjqty");
        BigDecimal oldWpScQty = bsMoProgWpDataRow.getNumeric("wp_scqty");
        BigDecimal oldWpRwQty = bsMoProgWpDataRow.getNumeric("wp_rwqty");

        DataRow updateMoProgWp = DataRowImpl.create();
        updateMoProgWp.setObject("old_org_code", bsMoProgWpDataRow.getObject("org_code"));
        updateMoProgWp.setObject("old_mo_code", bsMoProgWpDataRow.getObject("mo_code"));
        updateMoProgWp.setObject("old_seq", bsMoProgWpDataRow.getObject("seq"));
        // The start date is written only on the first scan, when the row has none.
        if (bsMoProgWpDataRow.existsAndIsEmpty("wp_tbdate")) {
            updateMoProgWp.setDate("wp_tbdate", masterDaoHelper.getServerDateTime());
        }
        updateMoProgWp.setDate("wp_tedate", masterDaoHelper.getServerDateTime());
        updateMoProgWp.setObject("old_wp_flqty", bsMoProgWpDataRow.getObject("wp_flqty"));
        // Every new total is the value read at 45 plus this batch's amount.
        updateMoProgWp.setNumeric("wp_flqty", NumberUtils.add(wpFlqty, togetherProductQtys));
        updateMoProgWp.setObject("old_wp_tqty", bsMoProgWpDataRow.getObject("wp_tqty"));
        updateMoProgWp.setNumeric("wp_tqty", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_tqty"), togetherProductQtys));
        //更新一次投入数量
        updateMoProgWp.setObject("old_wp_fpsqty", bsMoProgWpDataRow.getObject("wp_fpsqty"));
        updateMoProgWp.setNumeric("wp_fpsqty", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_fpsqty"), firstPassQty));
        updateMoProgWp.setObject("old_wp_clqty", bsMoProgWpDataRow.getObject("wp_clqty"));
        updateMoProgWp.setNumeric("wp_clqty", NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_clqty"), lbClLbQtys));

        updateMoProgWp.setObject("old_wp_psqty", bsMoProgWpDataRow.getObject("wp_psqty"));
        updateMoProgWp.setNumeric("wp_psqty", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_psqty"), passQty));
        updateMoProgWp.setObject("old_wp_ngqty", bsMoProgWpDataRow.getObject("wp_ngqty"));
        updateMoProgWp.setNumeric("wp_ngqty", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_ngqty"), ngQty));
        if (wpInfo.getString("mo_tpwp_id").equals(updateWpInfo.getString("mo_tpwp_id"))) {
            updateMoProgWp.setObject("old_wp_ngqty_seq", bsMoProgWpDataRow.getObject("wp_ngqty_seq"));
            // Any NG label at the current process raises the counter by one, and a batch with none
            // resets it to zero, so it counts consecutive NG batches. Other processes leave it
            // untouched.
            if (ngLbs.size() > 0) {
                updateMoProgWp.setNumeric("wp_ngqty_seq", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_ngqty_seq"), BigDecimal.ONE));
            } else {
                updateMoProgWp.setNumeric("wp_ngqty_seq", BigDecimal.ZERO);
            }

        }
        updateMoProgWp.setObject("old_wp_mjqty", bsMoProgWpDataRow.getObject("wp_mjqty"));
        updateMoProgWp.setNumeric("wp_mjqty", NumberUtils.add(oldWpMjQty, wpMjQty));
        updateMoProgWp.setObject("old_wp_scqty", bsMoProgWpDataRow.getObject("wp_scqty"));
        updateMoProgWp.setNumeric("wp_scqty", NumberUtils.add(oldWpScQty, wpSpQty));
        updateMoProgWp.setObject("old_wp_rwqty", bsMoProgWpDataRow.getObject("wp_rwqty"));
        updateMoProgWp.setNumeric("wp_rwqty", NumberUtils.add(oldWpRwQty, wpRwQty));
        // The ceiling check applies only to processes that are not NG-deal processes. It runs
        // before the write at 224, so an exceeded ceiling throws and nothing is written.
        if ("n".equals(wpInfo.getString("is_ngdeal_wp"))) {
            // With cal_res_type 2 the scheduled p_qty of the highest seq for this process and work
            // unit replaces the MO's p_qty. When no row is found, the MO value stays.
            if (2 == moInfo.getInt("cal_res_type")) {
                sql="select bmpw.org_code, bmpw.mo_code, bmpw.seq, bmpw.mo_tpwp_id, bmpw.wu_code, bmpw.wp_ld_stat, bmpw.wp_mtld_stat, bmpw.wp_pstld_stat, bmpw.wp_stat, " +
                        "bmpw.is_cancel, bmpw.std_cy, bmpw.wp_tbdate, bmpw.wp_tedate, bmpw.wp_tqty, bmpw.wp_psqty, bmpw.wp_fpsqty, bmpw.wp_ngqty, bmpw.wp_ngqty_seq, " +
                        "bmpw.wp_scqty, bmpw.wp_rwqty, bmpw.wp_mjqty, bmpw.wp_flqty, bmpw.wp_clqty, bmpw.tb_date, bmpw.tb_user, bmpw.tf_date, " +
                        "bmpw.tf_user, bmpw.tf_code, bmpw.pspl_fst_rs, bmsw.p_qty\n" +
                        " from bs_mo_prog_wp bmpw\n" +
                        " left join bs_mo_sched_wp bmsw on bmpw.org_code = bmsw.org_code and bmpw.mo_code = bmsw.mo_code and bmpw.mo_tpwp_id = bmsw.mo_tpwp_id and bmpw.wu_code = bmsw.wu_code\n" +
                        " where bmpw.org_code =:org_code and bmpw.mo_code =:mo_code and bmpw.mo_tpwp_id =:mo_tpwp_id and bmpw.wu_code =:wu_code and bmpw.seq = (select max(bmpw1.seq) from bs_mo_prog_wp bmpw1 where bmpw1.org_code =:org_code and bmpw1.mo_code =:mo_code and bmpw1.mo_tpwp_id =:mo_tpwp_id and bmpw1.wu_code =:wu_code)";
                DataRow bsMoSchedWp = masterDaoHelper.selectOne(sql, bsMoProgWpDataRow);
                if (null != bsMoSchedWp) {
                    pQty = bsMoSchedWp.getNumeric("p_qty");
                }
            }
            //校验当前已生成的总数是否超过最大允许产出总量
            DataRow temp = mesLbScanCheckService.getBsMoProgWpTotal(bsMoProgWpDataRow);
            DataRow param = DataRowImpl.create();
            param.setString("org_code",moInfo.getString("org_code"));
            param.setString("phase_code",moInfo.getString("phase_code"));
            param.setNumeric("p_qty",pQty);
            BigDecimal totalProdHightLimit = getMaxPqty(param);
            BigDecimal allWpTqty = temp.getNumeric("wp_tqty");
            // When mesp0114 is 2, scrapped quantity is left out of the accumulated total before
            // comparing.
            int mesp0114 = bsPhasePrmService.getInt(param.getString("org_code"),param.getString("phase_code"),"mesp0114",true);
            if(2 == mesp0114){
                allWpTqty = NumberUtils.subtract(allWpTqty,temp.getNumeric("wp_scqty"));
            }
            // A null limit means no ceiling. Example: limit 1050, accumulated 1000, batch 60 gives
            // 1060, which throws.
            if (null != totalProdHightLimit && NumberUtils.greater(NumberUtils.add(allWpTqty, togetherProductQtys), totalProdHightLimit)) {
                if (Objects.equals(moInfo.getInt("cal_res_type"), 2)) {
                    // Message 0863 names the process code, while 0864 gives only the quantities.
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0863", new Object[]{updateWpInfo.getString("wp_code"), NumberUtils.add(allWpTqty, togetherProductQtys), totalProdHightLimit}));
                } else {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0864", new Object[]{NumberUtils.add(allWpTqty, togetherProductQtys), totalProdHightLimit}));
                }
            }
        }

        masterDaoHelper.updateTable("bs_mo_prog_wp", updateMoProgWp);

        /* 不良处理或批量质检工序: 将未完成的进度记录状态更新为2 */
        if (("y".equals(wpInfo.getString("is_ngdeal_wp")) || "y".equals(wpInfo.getString("is_bat_qc"))) && (bsMoProgWpDataRow.getInt("wp_stat") == 1 || bsMoProgWpDataRow.getInt("wp_stat") == 5)) {
            sql = "select org_code, mo_code, seq, wp_stat, tb_user\n" +
                    " from bs_mo_prog_wp\n" +
                    " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and (wp_stat = 1 or wp_stat = 5) and tf_code is null ";
            // The parameters come from wpInfo, so every open row of this process in the MO without
            // a tf_code is set to 2, not just the row updated above.
            DataTable dataTable = masterDaoHelper.select(sql, wpInfo);
            if (dataTable.isNotEmpty()) {
                for (DataRow bsMoProgWp : dataTable.getRows()) {
                    DataRow updateBsMoProgWp = DataRowImpl.create();
                    updateBsMoProgWp.setObject("old_org_code", bsMoProgWp.getObject("org_code"));
                    updateBsMoProgWp.setObject("old_mo_code", bsMoProgWp.getObject("mo_code"));
                    updateBsMoProgWp.setObject("old_seq", bsMoProgWp.getObject("seq"));
                    updateBsMoProgWp.setObject("old_wp_stat", bsMoProgWp.getObject("wp_stat"));
                    updateBsMoProgWp.setInt("wp_stat", 2);
                    // tb_user and tb_date are replaced only when the row read at 45 was in status
                    // 1.
                    if (bsMoProgWpDataRow.getInt("wp_stat") == 1) {
                        updateBsMoProgWp.setObject("old_tb_user", bsMoProgWp.getObject("tb_user"));
                        updateBsMoProgWp.setString("tb_user", requestHelper.getUser().getUserCode());
                        updateBsMoProgWp.setDate("tb_date", masterDaoHelper.getServerDateTime());
                    }
                    masterDaoHelper.updateTable("bs_mo_prog_wp", updateBsMoProgWp);
                }
            }
        }
        //处理SMT未生产直接下线数量
        updateWpInfo.setNumeric("cur_smt_subqty",smtSubQty);
        // This is the wp_tqty from before this update.
        updateWpInfo.setNumeric("old_wp_tqty", bsMoProgWpDataRow.getNumeric("wp_tqty"));
    }

    /**
     * 获取最大允许产出数量
     */
    public BigDecimal getMaxPqty(DataRow dataRow) {
        checkHelper.checkDataRow(dataRow, "org_code", 5L);
        checkHelper.checkDataRow(dataRow, "p_qty", 5L);
        BigDecimal pQty = dataRow.getNumeric("p_qty");
        String orgCode = dataRow.getString("org_code");
        String phaseCode = dataRow.getString("phase_code");
        int mes97 = bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0097", true);
        //无限制
        if (0 == mes97) {
            return null;
        }
        BigDecimal mes98 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0098", true);
        BigDecimal mes99 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0099", true);
        // mesp0099 is a whole-number percent, so 3 becomes 0.03.
        mes99 = NumberUtils.divide(mes99, 100);
        if (1 == mes97) {
            return pQty;
        } else if (2 == mes97) {// 数量
            return NumberUtils.add(mes98, pQty);
        } else if (3 == mes97) {// 百分比
            return NumberUtils.add(pQty, NumberUtils.multiply(pQty, mes99));

        } else if (4 == mes97) {// 数量与百分比取较大值
            return NumberUtils.greater(NumberUtils.add(pQty, mes98), NumberUtils.add(pQty, NumberUtils.multiply(pQty, mes99))) ?
                    NumberUtils.add(pQty, mes98) : NumberUtils.add(pQty, NumberUtils.multiply(pQty, mes99));
        } else {
            return pQty;
        }

    }

    /**
     * Undoes what lb_code gained at this wp for the mo: acclb binding, lbwp_uno and rndlb rows,
     * lbtime control, and the mes_mo_lb flags. Each query is limited to rows created between
     * lbInfo's before_date and after_date.
     */
    private void lbRecover(DataRow lbInfo, DataRow wpInfo, DataRow mesMoLbclDataRow, List<DataRowImpl> moTpwpList,
                           List<DataRowImpl> moTpstruList, List<DataRowImpl> lbwpDataRows){
        // Shared named parameters for the queries below. The date window comes from lbInfo, not
        // wpInfo.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code",wpInfo.getString("org_code"));
        dataRow.setString("mo_code",wpInfo.getString("mo_code"));
        dataRow.setString("mo_tpwp_id",wpInfo.getString("mo_tpwp_id"));
        dataRow.setDate("before_date",lbInfo.getDate("before_date"));
        dataRow.setDate("after_date",lbInfo.getDate("after_date"));
        dataRow.setString("lb_code",lbInfo.getString("lb_code"));

        String sql = "select mo_acclb_id, lb_code, mo_tpwp_id, is_use from mes_mo_lb_acclb where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code =:lb_code and created_date between :before_date and :after_date";
        DataTable dataTable = masterDaoHelper.select(sql,dataRow);
        if(dataTable.isNotEmpty()){
            for(DataRow mesMoLbAcclbDataRow:dataTable.getRows()){
                DataRow updateMesMoLbAcclb = DataRowImpl.create();
                // Each update row pairs old_ keys carrying the values just read with plain keys
                // carrying the values to write.
                updateMesMoLbAcclb.setObject("old_mo_acclb_id",mesMoLbAcclbDataRow.getObject("mo_acclb_id"));
                updateMesMoLbAcclb.setObject("old_lb_code",mesMoLbAcclbDataRow.getObject("lb_code"));
                updateMesMoLbAcclb.setObject("old_mo_tpwp_id",mesMoLbAcclbDataRow.getObject("mo_tpwp_id"));
                updateMesMoLbAcclb.setObject("old_is_use",mesMoLbAcclbDataRow.getObject("is_use"));
                updateMesMoLbAcclb.setString("lb_code",null);
                updateMesMoLbAcclb.setString("mo_tpwp_id",null);
                updateMesMoLbAcclb.setString("is_use","n");
                masterDaoHelper.updateTable("mes_mo_lb_acclb",updateMesMoLbAcclb);
            }
        }
        if(wpInfo.existsAndNotEmpty("par_wp_grp")){
            sql= "select lbwp_uno_id from mes_mo_lbwp_uno\n" +
                    " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and mo_tpwp_id =:mo_tpwp_id and created_date between :before_date and :after_date";
            // These three keys are written into the caller's wpInfo row. The bs_mo_tpwp query
            // further down runs on wpInfo and needs before_date and after_date from here. Both
            // blocks test par_wp_grp, so removing this block breaks that query.
            wpInfo.setString("lb_code",lbInfo.getString("lb_code"));
            wpInfo.setDate("before_date",lbInfo.getDate("before_date"));
            wpInfo.setDate("after_date",lbInfo.getDate("after_date"));
            DataTable mesMoLbwpUnoDataTable = masterDaoHelper.select(sql,wpInfo);
            if(mesMoLbwpUnoDataTable.isNotEmpty()){
                List<DataRow> delList = new ArrayList<DataRow>(mesMoLbwpUnoDataTable.size());
                for(DataRow mesMoLbwpUno:mesMoLbwpUnoDataTable.getRows()){
                    DataRow delDataRow = DataRowImpl.create();
                    delDataRow.setObject("old_lbwp_uno_id",mesMoLbwpUno.getObject("lbwp_uno_id"));
                    delList.add(delDataRow);
                }
                masterDaoHelper.deleteTable("mes_mo_lbwp_uno",delList);
            }
        }
        // Completion flags are reset only when is_rnd_wp_type is 2 and rnd_wp_type is 1 or 2. A
        // flag that is not "y" gets no old_ key and is left unchanged.
        if(wpInfo.getInt("is_rnd_wp_type")==2 && (wpInfo.getInt("rnd_wp_type")==1 || wpInfo.getInt("rnd_wp_type")==2)){
            sql = "select rndlb_id, is_rndgrp_cmp, is_rnd_cmp, is_skip_rnd from mes_mo_rndlb\n" +
                    " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and mo_tpwp_id =:mo_tpwp_id and created_date between :before_date and :after_date";
            DataRow mesMoRndlbDataRow = masterDaoHelper.selectOne(sql,dataRow);
            if(null!=mesMoRndlbDataRow && ("y".equals(mesMoRndlbDataRow.getString("is_rnd_cmp")) || "y".equals(mesMoRndlbDataRow.getString("is_skip_rnd")))){
                DataRow updateDataRow = DataRowImpl.create();
                updateDataRow.setObject("old_rndlb_id",mesMoRndlbDataRow.getObject("rndlb_id"));
                if("y".equals(mesMoRndlbDataRow.getString("is_rnd_cmp"))){
                    updateDataRow.setObject("old_is_rnd_cmp",mesMoRndlbDataRow.getObject("is_rnd_cmp"));
                    updateDataRow.setObject("is_rnd_cmp","n");
                }
                if("y".equals(mesMoRndlbDataRow.getString("is_skip_rnd"))){
                    updateDataRow.setObject("old_is_skip_rnd",mesMoRndlbDataRow.getObject("is_skip_rnd"));
                    updateDataRow.setObject("is_skip_rnd","n");
                }
                masterDaoHelper.updateTable("mes_mo_rndlb",updateDataRow);
            }
        }
        String wpCode = wpInfo.getString("wp_code");
        if(wpInfo.existsAndNotEmpty("par_wp_grp")){
            sql = "select org_code, mo_code, seq, wp_code from bs_mo_tpwp\n" +
                    " where org_code =:org_code and mo_code =:mo_code and par_wp_grp =:par_wp_grp and created_date between :before_date and :after_date";
            DataTable bsMoTpwpDataTable = masterDaoHelper.select(sql,wpInfo);
            // This picks the lowest seq in the wp's par_wp_grp. For a group at seq 30 and 40, the
            // search starts from the seq 30 wp_code. With no rows in the window, get() throws
            // NoSuchElementException.
            DataRow firstParWp = bsMoTpwpDataTable.stream().min(Comparator.comparing(o -> o.getLong("seq"))).get();
            wpCode = firstParWp.getString("wp_code");
        }
        // Random wps are looked up from the first wp of the parallel group rather than the wp
        // passed in, so every group member finds the same following wps.
        List<DataRowImpl> nextRndWpList = mesLbScanCheckService.getNextRndWps(0,wpInfo.getString("mo_code"),wpCode,"y",moTpstruList);
        if(nextRndWpList.size()>0){
            for(DataRow rndWp:nextRndWpList){
                if(rndWp.getInt("rnd_wp_type")==1 || rndWp.getInt("rnd_wp_type")==2){
                    // Rows from getNextRndWps are changed in place and must already hold org_code,
                    // mo_code and mo_tpwp_id for this query.
                    rndWp.setDate("before_date",lbInfo.getDate("before_date"));
                    rndWp.setDate("after_date",lbInfo.getDate("after_date"));
                    rndWp.setString("lb_code",lbInfo.getString("lb_code"));
                    sql = "select rndlb_id from mes_mo_rndlb\n" +
                            " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and mo_tpwp_id =:mo_tpwp_id and created_date between :before_date and :after_date";
                    DataRow mesMoRndLbDataRow = masterDaoHelper.selectOne(sql,rndWp);
                    if(null!=mesMoRndLbDataRow){
                        DataRow del = DataRowImpl.create();
                        del.setObject("old_rndlb_id",mesMoRndLbDataRow.getObject("rndlb_id"));
                        masterDaoHelper.deleteTable("mes_mo_rndlb",del);
                    }
                }
            }
        }
        // Only control rows this wp actually set (ctrl_wp_rs not 0 and ctrl_lbwp_id present) are
        // reset to 0 with their dates cleared.
        sql = "select lbtime_id, ctrl_wp_rs, ctrl_lbwp_id\n" +
                " from mes_mo_lbtime\n" +
                " where org_code =:org_code and mo_code =:mo_code and ctrl_mo_tpwp_id =:mo_tpwp_id and lb_code =:lb_code and ctrl_wp_rs <> 0 and ctrl_lbwp_id is not null and created_date between :before_date and :after_date";
        dataTable = masterDaoHelper.select(sql,dataRow);
        if(dataTable.isNotEmpty()){
            List<DataRow> updateList = new ArrayList<DataRow>();
            for(DataRow mesMoLbTimeDataRow:dataTable.getRows()){
                DataRow update = DataRowImpl.create();
                update.setObject("old_lbtime_id",mesMoLbTimeDataRow.getObject("lbtime_id"));
                update.setObject("old_ctrl_wp_rs",mesMoLbTimeDataRow.getObject("ctrl_wp_rs"));
                update.setObject("old_ctrl_lbwp_id",mesMoLbTimeDataRow.getObject("ctrl_lbwp_id"));
                update.setDate("ctrl_wp_pbdate",null);
                update.setDate("ctrl_wp_pedate",null);
                update.setInt("ctrl_wp_rs",0);
                update.setString("ctrl_lbwp_id",null);
                updateList.add(update);
            }
            masterDaoHelper.updateTable("mes_mo_lbtime",updateList);
        }

        // lbtime rows that name this wp as the previous wp are deleted, not reset.
        sql = "select lbtime_id from mes_mo_lbtime\n" +
                " where org_code =:org_code and mo_code =:mo_code and pre_mo_tpwp_id =:mo_tpwp_id and lb_code =:lb_code and created_date between :before_date and :after_date";
        dataTable = masterDaoHelper.select(sql,dataRow);
        if(dataTable.isNotEmpty()){
            List<DataRow> deleteList = new ArrayList<DataRow>();
            for(DataRow mesMoLbTimeDataRow:dataTable.getRows()){
                DataRow delete = DataRowImpl.create();
                delete.setObject("old_lbtime_id",mesMoLbTimeDataRow.getObject("lbtime_id"));
                deleteList.add(delete);
            }
            masterDaoHelper.deleteTable("mes_mo_lbtime",deleteList);
        }
        // The mes_mo_lb row is matched on org_code, mo_code and lb_code taken from lbInfo.
        DataRow updateMesMoLb = DataRowImpl.create();
        updateMesMoLb.setObject("old_org_code",lbInfo.getObject("org_code"));
        updateMesMoLb.setObject("old_mo_code",lbInfo.getObject("mo_code"));
        updateMesMoLb.setObject("old_lb_code",lbInfo.getObject("lb_code"));
        if("y".equals(lbInfo.getString("is_sdcl"))){
            updateMesMoLb.setObject("old_is_sdcl",lbInfo.getObject("is_sdcl"));
            updateMesMoLb.setObject("old_sd_cl_user",lbInfo.getObject("sd_cl_user"));
            updateMesMoLb.setString("is_sdcl","n");
            updateMesMoLb.setString("sd_cl_user",null);
            updateMesMoLb.setDate("sd_cl_date",null);
        }

        // This flag is kept on lbInfo so that mes_mo_lb_rp and the mes_lb_tp tree are deleted at
        // most once per lbInfo. Once the flag is set to "y", later calls still clear
        // rework_tp_code but skip the deletes.
        if(lbInfo.notExists("clear_rework_tp_code")){
            lbInfo.setString("clear_rework_tp_code","n");
        }
        if(mesMoLbclDataRow.getInt("cl_lau_type")==2 && lbInfo.existsAndNotEmpty("rework_tp_code")){
            updateMesMoLb.setObject("old_rework_tp_code",lbInfo.getObject("rework_tp_code"));
            updateMesMoLb.setString("rework_tp_code",null);
            if("n".equals(lbInfo.getString("clear_rework_tp_code"))){
                DataRow delDataRow = DataRowImpl.create();
                delDataRow.setObject("old_org_code",lbInfo.getObject("org_code"));
                delDataRow.setObject("old_mo_code",lbInfo.getObject("mo_code"));
                delDataRow.setObject("old_lb_code",lbInfo.getObject("lb_code"));
                masterDaoHelper.deleteTable("mes_mo_lb_rp",delDataRow);

                // Only a valid mes_lb_tp row in the window is removed. Its mes_lb_tpstru and
                // mes_lb_tpwp children are then found through the lb_tp_id of that selected row.
                sql = "select lb_tp_id from mes_lb_tp\n" +
                        " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and is_valid = 'y' and created_date between :before_date and :after_date";
                DataRow mesLbTpDataRow = masterDaoHelper.selectOne(sql,dataRow);
                if(null!=mesLbTpDataRow){
                    delDataRow = DataRowImpl.create();
                    delDataRow.setObject("old_lb_tp_id",mesLbTpDataRow.getObject("lb_tp_id"));
                    masterDaoHelper.deleteTable("mes_lb_tp",delDataRow);

                    sql = "select lb_tpstru_id from mes_lb_tpstru where lb_tp_id =:lb_tp_id";
                    DataTable mesLbTpstruDataTable = masterDaoHelper.select(sql,mesLbTpDataRow);
                    if(mesLbTpstruDataTable.isNotEmpty()){
                        List<DataRowImpl> delList = new ArrayList<DataRowImpl>(mesLbTpstruDataTable.size());
                        for(DataRow mesLbTpstru:mesLbTpstruDataTable.getRows()){
                            DataRowImpl del = new DataRowImpl();
                            del.setObject("old_lb_tpstru_id",mesLbTpstru.getObject("lb_tpstru_id"));
                            delList.add(del);
                        }
                        masterDaoHelper.deleteTable("mes_lb_tpstru",delList);
                    }
                    sql = "select lb_tpwp_id from mes_lb_tpwp where lb_tp_id =:lb_tp_id";
                    DataTable mesLbTpwpDataTable = masterDaoHelper.select(sql,mesLbTpDataRow);
                    if(mesLbTpwpDataTable.isNotEmpty()){
                        List<DataRowImpl> delList = new ArrayList<DataRowImpl>(mesLbTpwpDataTable.size());
                        for(DataRow mesLbTpwp:mesLbTpwpDataTable.getRows()){
                            DataRowImpl del = new DataRowImpl();
                            del.setObject("old_lb_tpwp_id",mesLbTpwp.getObject("lb_tpwp_id"));
                            delList.add(del);
                        }
                        masterDaoHelper.deleteTable("mes_lb_tpwp",delList);
                    }
                }
                lbInfo.setString("clear_rework_tp_code","y");
            }
        }
        if("y".equals(lbInfo.getString("is_wp_cmp"))){
            updateMesMoLb.setObject("old_is_wp_cmp",lbInfo.getObject("is_wp_cmp"));
            updateMesMoLb.setString("is_wp_cmp","n");
        }

        if("y".equals(lbInfo.getString("is_tf_lb"))){
            updateMesMoLb.setObject("old_is_tf_lb",lbInfo.getObject("is_tf_lb"));
            updateMesMoLb.setString("is_tf_lb","n");
            if(lbInfo.existsAndNotEmpty("pallet_code")){
                updateMesMoLb.setObject("old_pallet_code",lbInfo.getObject("pallet_code"));
                updateMesMoLb.setString("pallet_code",null);
            }
            if("y".equals(lbInfo.getString("is_cpx_pack"))){
                updateMesMoLb.setObject("old_is_cpx_pack",lbInfo.getObject("is_cpx_pack"));
                updateMesMoLb.setString("is_cpx_pack","n");
            }
        }
        if(mesMoLbclDataRow.getInt("cl_lau_type")==2 && lbInfo.existsAndNotEmpty("next_mo_tpwp_id")){
            updateMesMoLb.setObject("old_next_mo_tpwp_id",lbInfo.getObject("next_mo_tpwp_id"));
            updateMesMoLb.setString("next_mo_tpwp_id",null);
        }
        if(mesMoLbclDataRow.getInt("cl_lau_type")==2 && lbInfo.existsAndNotEmpty("next_wp_code")){
            updateMesMoLb.setObject("old_next_wp_code",lbInfo.getObject("next_wp_code"));
            updateMesMoLb.setString("next_wp_code",null);
        }

        if(lbInfo.existsAndNotEmpty("cur_wvalue")){
            updateMesMoLb.setObject("old_cur_wvalue",lbInfo.getObject("cur_wvalue"));
            updateMesMoLb.setString("cur_wvalue",null);
        }

        boolean update = false;
        // Full restore happens only when this wp is the cle_mo_tpwp_id of mesMoLbclDataRow.
        // Otherwise only the changed-lbtype case at the end applies.
        if(wpInfo.getString("mo_tpwp_id").equals(mesMoLbclDataRow.getString("cle_mo_tpwp_id"))) {
            List<DataRowImpl> mesMoLbwpDataRows = lbwpDataRows.stream().filter(l -> l.getString("mo_code").equals(wpInfo.getString("mo_code")) && l.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id")) && l.getString("lb_code").equals(lbInfo.getString("lb_code"))).collect(Collectors.toList());
            if(mesMoLbwpDataRows.size()==0){
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514",new Object[]{lbInfo.getString("lb_code"),wpInfo.getString("wp_code")}));
            }
            if("y".equals(wpInfo.getString("is_tf_lb"))){
                // The lbtype already equals new_lbtype_code, so the type change made at this wp is
                // reverted instead of restoring from a previous wp.
                if(wpInfo.getString("new_lbtype_code").equals(lbInfo.getString("lbtype_code"))){
                    tflbRecover(updateMesMoLb,lbInfo);
                    commonlbRecover(updateMesMoLb,lbInfo);
                    update = true;
                }else{
                    DataRow mesMoLbwpDataRow = mesMoLbwpDataRows.get(0);
                    // When lbwp_dpart_type is 1 and exactly two lbwp rows exist, the second one is
                    // used; in every other case the first.
                    if(1 == wpInfo.getInt("lbwp_dpart_type") && mesMoLbwpDataRows.size()==2){
                        mesMoLbwpDataRow = mesMoLbwpDataRows.get(1);
                    }
                    // A previous wp present means the lb's state is restored from that wp's lbwp
                    // row. A missing previous lbwp row raises mes.msg.0514.
                    if(mesMoLbwpDataRow.existsAndNotEmpty("pre_mo_tpwp_id")){
                        String preMoTpwpId = mesMoLbwpDataRow.getString("pre_mo_tpwp_id");
                        List<DataRowImpl> preMesMoLbwpDataRows = lbwpDataRows.stream().filter(l -> l.getString("mo_code").equals(wpInfo.getString("mo_code")) && l.getString("mo_tpwp_id").equals(preMoTpwpId) && l.getString("lb_code").equals(lbInfo.getString("lb_code"))).collect(Collectors.toList());
                        if(preMesMoLbwpDataRows.size()==0){
                            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514",new Object[]{lbInfo.getString("lb_code"),wpInfo.getString("wp_code")}));
                        }
                        DataRow preMesMoLbwpDataRow = preMesMoLbwpDataRows.get(0);
                        updateByMesMoLbwp(updateMesMoLb,lbInfo,preMesMoLbwpDataRow);
                        if(mesMoLbclDataRow.getInt("cl_lau_type")==2){
                            String prevBsMoTpwpId = preMesMoLbwpDataRow.getString("mo_tpwp_id");
                            List<DataRowImpl> preBsMoTpwpList = moTpwpList.stream().filter(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id").equals(prevBsMoTpwpId)).collect(Collectors.toList());
                            if(preBsMoTpwpList.size()>0){
                                DataRow prevBsMoTpwp = preBsMoTpwpList.get(0);
                                if(prevBsMoTpwp.existsAndNotEmpty("par_wp_grp")){
                                    String parWpGrp = prevBsMoTpwp.getString("par_wp_grp");
                                    // If the previous wp belongs to a parallel group, next wps are
                                    // computed from the group's lowest-seq member.
                                    List<DataRow> randomWpGrpList = moTpwpList.stream().filter(b -> b.getString("par_wp_grp").equals(parWpGrp)).collect(Collectors.toList());
                                    prevBsMoTpwp = randomWpGrpList.stream().min(Comparator.comparing(o -> o.getLong("seq"))).get();
                                }
                                List<DataRowImpl> nextWpList = mesLbScanCheckService.getNextWps(prevBsMoTpwp.getString("wp_code"),"y",moTpstruList);
                                updateMesMoLb.setObject("old_next_wp_code",lbInfo.getObject("next_wp_code"));
                                // next_wp_code is set only when exactly one next wp exists and it
                                // has an empty par_wp_grp. Several next wps or a parallel group
                                // leave it null.
                                if(nextWpList.size()==1 && nextWpList.get(0).existsAndIsEmpty("par_wp_grp")){
                                    updateMesMoLb.setString("next_wp_code",nextWpList.get(0).getString("wp_code"));
                                }else{
                                    updateMesMoLb.setString("next_wp_code",null);
                                }
                            }
                        }
                        update = true;
                    }
                    else
                    {
                        // With no previous wp, recovery is only allowed at the first wp; anywhere
                        // else raises mes.msg.0514.
                        if(!"y".equals(wpInfo.getString("is_first_wp"))){
                            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514",new Object[]{lbInfo.getString("lb_code"),wpInfo.getString("wp_code")}));
                        }
                        initlbRecover(updateMesMoLb,lbInfo);
                        commonlbRecover(updateMesMoLb,lbInfo);
                        update = true;
                    }
                }
            }else{
                DataRow mesMoLbwpDataRow = mesMoLbwpDataRows.get(0);
                if(1 == wpInfo.getInt("lbwp_dpart_type") && mesMoLbwpDataRows.size()==2){
                    mesMoLbwpDataRow = mesMoLbwpDataRows.get(1);
                }
                if(mesMoLbwpDataRow.existsAndNotEmpty("pre_mo_tpwp_id")){
                    String preMoTpwpId = mesMoLbwpDataRow.getString("pre_mo_tpwp_id");
                    List<DataRowImpl> preMesMoLbwpDataRows = lbwpDataRows.stream().filter(l -> l.getString("mo_code").equals(wpInfo.getString("mo_code")) && l.getString("mo_tpwp_id").equals(preMoTpwpId) && l.getString("lb_code").equals(lbInfo.getString("lb_code"))).collect(Collectors.toList());
                    if(preMesMoLbwpDataRows.size()==0){
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514",new Object[]{lbInfo.getString("lb_code"),wpInfo.getString("wp_code")}));
                    }
                    DataRow preMesMoLbwpDataRow = preMesMoLbwpDataRows.get(0);
                    updateByMesMoLbwp(updateMesMoLb,lbInfo,preMesMoLbwpDataRow);
                    if(mesMoLbclDataRow.getInt("cl_lau_type")==2){
                        String prevBsMoTpwpId = preMesMoLbwpDataRow.getString("mo_tpwp_id");
                        List<DataRowImpl> preBsMoTpwpList = moTpwpList.stream().filter(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id").equals(prevBsMoTpwpId)).collect(Collectors.toList());
                        if(preBsMoTpwpList.size()>0){
                            DataRow prevBsMoTpwp = preBsMoTpwpList.get(0);
                            if(prevBsMoTpwp.existsAndNotEmpty("par_wp_grp")){
                                String parWpGrp = prevBsMoTpwp.getString("par_wp_grp");
                                List<DataRow> randomWpGrpList = moTpwpList.stream().filter(b -> b.getString("par_wp_grp").equals(parWpGrp)).collect(Collectors.toList());
                                prevBsMoTpwp = randomWpGrpList.stream().min(Comparator.comparing(o -> o.getLong("seq"))).get();
                            }
                            List<DataRowImpl> nextWpList = mesLbScanCheckService.getNextWps(prevBsMoTpwp.getString("wp_code"),"y",moTpstruList);
                            updateMesMoLb.setObject("old_next_wp_code",lbInfo.getObject("next_wp_code"));
                            if(nextWpList.size()==1 && nextWpList.get(0).existsAndIsEmpty("par_wp_grp")){
                                updateMesMoLb.setString("next_wp_code",nextWpList.get(0).getString("wp_code"));
                            }else{
                                updateMesMoLb.setString("next_wp_code",null);
                            }
                        }
                    }
                    update = true;
                }
                else
                {
                    if(!"y".equals(wpInfo.getString("is_first_wp"))){
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514",new Object[]{lbInfo.getString("lb_code"),wpInfo.getString("wp_code")}));
                    }
                    initlbRecover(updateMesMoLb,lbInfo);
                    commonlbRecover(updateMesMoLb,lbInfo);
                    update = true;
                }
            }
        } else if("y".equals(wpInfo.getString("is_tf_lb")) && wpInfo.getString("new_lbtype_code").equals(lbInfo.getString("lbtype_code"))){
            tflbRecover(updateMesMoLb,lbInfo);
            commonlbRecover(updateMesMoLb,lbInfo);
            update = true;
        }
        // Only this call writes mes_mo_lb. Every change staged in updateMesMoLb above (is_sdcl,
        // rework_tp_code, is_wp_cmp, is_tf_lb, pallet_code, next_*, cur_wvalue) is dropped unless
        // a branch below sets update to true.
        if(update){
            masterDaoHelper.updateTable("mes_mo_lb",updateMesMoLb);
        }

        // Callers must pass at least one lbwp row for this mo_code, mo_tpwp_id and lb_code. get(0)
        // below relies on it, and only the cle_mo_tpwp_id branch checks it first.
        List<DataRowImpl> mesMoLbwpDataRows = lbwpDataRows.stream().filter(l -> l.getString("mo_code").equals(wpInfo.getString("mo_code")) && l.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id")) && l.getString("lb_code").equals(lbInfo.getString("lb_code"))).collect(Collectors.toList());
        DataRow mesMoLbclDtDataRow = DataRowImpl.create();
        mesMoLbclDtDataRow.setString("lbcl_id",mesMoLbclDataRow.getString("lbcl_id"));
        mesMoLbclDtDataRow.setString("lb_code",lbInfo.getString("lb_code"));
        // This continues the sequence kept on mesMoLbclDataRow: a missing cl_tpwp_seq gives 1, and
        // 3 gives 4. The value is written back below, so three calls on the same row yield 1, 2
        // and 3.
        long clTpwpSeq = mesMoLbclDataRow.existsAndNotEmpty("cl_tpwp_seq") ? mesMoLbclDataRow.getLong("cl_tpwp_seq")+1:1;
        mesMoLbclDtDataRow.setLong("cl_tpwp_seq",clTpwpSeq);
        mesMoLbclDtDataRow.setString("cl_mo_tpwp_id",wpInfo.getString("mo_tpwp_id"));
        mesMoLbclDtDataRow.setString("cl_dev_code",mesMoLbwpDataRows.get(0).getString("dev_code"));
        mesMoLbclDtDataRow.setString("cl_wu_code",mesMoLbwpDataRows.get(0).getString("wu_code"));
        mesMoLbclDtDataRow.setString("lbwp_id",mesMoLbwpDataRows.get(0).getString("lbwp_id"));

        // The mes_mo_lbcl_dts list must already be on mesMoLbclDataRow. The detail row is only
        // collected here, not written to the database.
        List<DataRow> mesMoLbclDtList = mesMoLbclDataRow.getObject("mes_mo_lbcl_dts",List.class);
        mesMoLbclDtList.add(mesMoLbclDtDataRow);

        // The incremented seq is stored back so the next detail row for this mesMoLbclDataRow
        // continues from it.
        mesMoLbclDataRow.setLong("cl_tpwp_seq",clTpwpSeq);
    }

	/**
	 * Restore LOT parts for this step
	 *
	 * @param allRevokeLbList Revoke LOT list
	 * @param mesMoDataRow MES工單
	 * @param bsMoTpwpDataRow 步骤节点
	 * @param mesMoLbclList LOT类型
	 * @param bsMoTpwpList 步骤节点
	 * @param bsMoTpstruList 步骤关联
	 * @param mesMoLbwpByLbcodeMap LOT节点步骤
	 */
	private void lbRecoverByGrp(List<DataRowImpl> allRevokeLbList, DataRow mesMoDataRow, DataRow bsMoTpwpDataRow, Map<String, DataRow> mesMoLbclList, List<DataRowImpl> bsMoTpwpList, List<DataRowImpl> bsMoTpstruList, Map<String, List<DataRowImpl>> mesMoLbwpByLbcodeMap) {
		//Retrieve the code list of the LOT to be recovered
		List<String> lbCodeList = allRevokeLbList.stream().map(mesMoLb -> mesMoLb.getString("lb_code")).collect(Collectors.toList());
		//split into batches
		int batchSize = 1000;
		// Keeps each "lb_code in (:lb_code)" list to at most 1000 codes. For example, 2500 codes
		// give batches of 1000, 1000 and 500. An empty revoke list gives no batches, so every
		// per-batch select is skipped.
		List<List<String>> grpList = BsUtils.splitList(lbCodeList, batchSize);
		DataRow dataRow = DataRowImpl.create();
		dataRow.setString("org_code", bsMoTpwpDataRow.getString("org_code"));
		dataRow.setString("mo_code", bsMoTpwpDataRow.getString("mo_code"));
		dataRow.setString("mo_tpwp_id", bsMoTpwpDataRow.getString("mo_tpwp_id"));
		// Every query below limits rows to created_date between the order's creation and one day
		// past the current server time. This window must be bound on each row passed as query
		// parameters, or the named parameters are missing.
		dataRow.setDate("before_date", mesMoDataRow.getDate("created_date"));
		dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
		// The same window is copied onto bsMoTpwpDataRow because the parallel-group query further
		// down binds its parameters from that row, not from dataRow.
		bsMoTpwpDataRow.setDate("before_date", mesMoDataRow.getDate("created_date"));
		bsMoTpwpDataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
		// Only when standard accumulation settings exist for this step
		String sql = "select 1 from bs_mo_lb_stdacc\n" + " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id";
		// Per-batch queries run only if this step has any standard accumulation setting.
		if (masterDaoHelper.hasData(sql, dataRow)) {
			sql = "select mo_acclb_id, lb_code, mo_tpwp_id, is_use from mes_mo_lb_acclb\n" + " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code in (:lb_code) and created_date between :before_date and :after_date";

			List<DataRow> updateList = new ArrayList<>();
			for (List<String> grp : grpList) {
				dataRow.setObject("lb_code", grp);
				DataTable dataTable = masterDaoHelper.select(sql, dataRow);
				if (dataTable.isNotEmpty()) {
					for (DataRow mesMoLbAcclbDataRow : dataTable.getRows()) {
						DataRow updateMesMoLbAcclb = DataRowImpl.create();
						updateMesMoLbAcclb.setObject("old_mo_acclb_id", mesMoLbAcclbDataRow.getObject("mo_acclb_id"));
						updateMesMoLbAcclb.setObject("old_lb_code", mesMoLbAcclbDataRow.getObject("lb_code"));
						updateMesMoLbAcclb.setObject("old_mo_tpwp_id", mesMoLbAcclbDataRow.getObject("mo_tpwp_id"));
						updateMesMoLbAcclb.setObject("old_is_use", mesMoLbAcclbDataRow.getObject("is_use"));

						// This detaches the accumulation row from the LOT and step and marks it
						// unused. The old_ keys hold the values read from the row, and the others
						// are the new values.
						updateMesMoLbAcclb.setString("lb_code", null);
						updateMesMoLbAcclb.setString("mo_tpwp_id", null);
						updateMesMoLbAcclb.setString("is_use", "n");

						updateList.add(updateMesMoLbAcclb);
					}
				}
			}
			masterDaoHelper.updateTable("mes_mo_lb_acclb", updateList);
		}
		// delete
		if (bsMoTpwpDataRow.existsAndNotEmpty("par_wp_grp")) {
			// mes_mo_lbwp_uno rows are removed only for steps in a parallel group.
			sql = "select lbwp_uno_id from mes_mo_lbwp_uno\n" + " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code in (:lb_code) and created_date between :before_date and :after_date";
			List<DataRow> delList = new ArrayList<>();
			for (List<String> grp : grpList) {
				dataRow.setObject("lb_code", grp);
				DataTable mesMoLbwpUnoDataTable = masterDaoHelper.select(sql, dataRow);
				if (mesMoLbwpUnoDataTable.isNotEmpty()) {
					for (DataRow mesMoLbwpUno : mesMoLbwpUnoDataTable.getRows()) {
						DataRow delDataRow = DataRowImpl.create();
						delDataRow.setObject("old_lbwp_uno_id", mesMoLbwpUno.getObject("lbwp_uno_id"));
						delList.add(delDataRow);
					}
				}
			}
			masterDaoHelper.deleteTable("mes_mo_lbwp_uno", delList);
		}
		// Reset random check flags of a random grouping step
		if (bsMoTpwpDataRow.getInt("is_rnd_wp_type") == 2 && (bsMoTpwpDataRow.getInt("rnd_wp_type") == 1 || bsMoTpwpDataRow.getInt("rnd_wp_type") == 2)) {
			sql = "select rndlb_id, is_rndgrp_cmp, is_rnd_cmp, is_skip_rnd from mes_mo_rndlb\n" + " where org_code =:org_code and mo_code =:mo_code and lb_code in (:lb_code) and mo_tpwp_id =:mo_tpwp_id and created_date between :before_date and :after_date";
			List<DataRow> updateList = new ArrayList<>();
			for (List<String> grp : grpList) {
				dataRow.setObject("lb_code", grp);
				DataTable mesMoRndlbDataTable = masterDaoHelper.select(sql, dataRow);
				if (mesMoRndlbDataTable.isNotEmpty()) {
					for (DataRow mesMoRndlbDataRow : mesMoRndlbDataTable.getRows()) {
						if ("y".equals(mesMoRndlbDataRow.getString("is_rnd_cmp")) || "y".equals(mesMoRndlbDataRow.getString("is_skip_rnd"))) {
							DataRow updateDataRow = DataRowImpl.create();
							updateDataRow.setObject("old_rndlb_id", mesMoRndlbDataRow.getObject("rndlb_id"));
							if ("y".equals(mesMoRndlbDataRow.getString("is_rnd_cmp"))) {
								updateDataRow.setObject("old_is_rnd_cmp", mesMoRndlbDataRow.getObject("is_rnd_cmp"));    // old LOT status
								updateDataRow.setObject("is_rnd_cmp", "n");    // new LOT status
							}
							if ("y".equals(mesMoRndlbDataRow.getString("is_skip_rnd"))) {
								updateDataRow.setObject("old_is_skip_rnd", mesMoRndlbDataRow.getObject("is_skip_rnd"));    //旧LOT state
								updateDataRow.setObject("is_skip_rnd", "n");    //新LOT状态
							}
							updateList.add(updateDataRow);
						}
					}
				}
			}
			masterDaoHelper.updateTable("mes_mo_rndlb", updateList);
		}
		// For a parallel group, search the following random steps from its first step
		String wpCode = bsMoTpwpDataRow.getString("wp_code");
		// For a parallel group, the following random steps are searched from the group's
		// lowest-seq step. get() throws if the query returns no row.
		if (bsMoTpwpDataRow.existsAndNotEmpty("par_wp_grp")) {
			sql = "select org_code, mo_code, seq, wp_code from bs_mo_tpwp\n" + " where org_code =:org_code and mo_code =:mo_code and par_wp_grp =:par_wp_grp and created_date between :before_date and :after_date";
			DataTable bsMoTpwpDataTable = masterDaoHelper.select(sql, bsMoTpwpDataRow);
			DataRow firstParWp = bsMoTpwpDataTable.stream()
					.min(Comparator.comparing(o -> o.getLong("seq")))
					.get();

			wpCode = firstParWp.getString("wp_code");
		}
		List<DataRowImpl> nextRndWpList = mesLbScanCheckService.getNextRndWps(0, bsMoTpwpDataRow.getString("mo_code"), wpCode, "y", bsMoTpstruList);
		if (nextRndWpList.size() > 0) {
			// Delete random check records of the following random steps
			for (DataRow rndWp : nextRndWpList) {
				// Only random steps of type 1 or 2 have their records deleted. rndWp is the
				// parameter row here, so it receives the date window and each lb_code batch.
				if (rndWp.getInt("rnd_wp_type") != 1 && rndWp.getInt("rnd_wp_type") != 2)
					continue;
				rndWp.setDate("before_date", mesMoDataRow.getDate("created_date"));
				rndWp.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

				sql = "select rndlb_id from mes_mo_rndlb\n" + " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code in (:lb_code) and created_date between :before_date and :after_date";
				List<DataRow> rndDelList = new ArrayList<>();
				for (List<String> grp : grpList) {
					rndWp.setObject("lb_code", grp);
					DataTable dataTable = masterDaoHelper.select(sql, rndWp);
					if (dataTable.isNotEmpty()) {
						for (DataRow mesMoRndLbDataRow : dataTable.getRows()) {
							DataRow del = DataRowImpl.create();
							del.setObject("old_rndlb_id", mesMoRndLbDataRow.getObject("rndlb_id"));
							rndDelList.add(del);
						}
					}
				}
				masterDaoHelper.deleteTable("mes_mo_rndlb", rndDelList);
			}
		}
		// Clear LOT time records
		sql = "select 1 from mes_mo_lbtime\n" + " where org_code =:org_code and mo_code =:mo_code and ctrl_mo_tpwp_id =:mo_tpwp_id and created_date between :before_date and :after_date";
		if (masterDaoHelper.hasData(sql, dataRow)) {
			sql = "select lbtime_id, ctrl_wp_rs, ctrl_lbwp_id from mes_mo_lbtime\n" + " where org_code =:org_code and mo_code =:mo_code and ctrl_mo_tpwp_id =:mo_tpwp_id and lb_code in (:lb_code) and ctrl_wp_rs <> 0 and ctrl_lbwp_id is not null and created_date between :before_date and :after_date";
			List<DataRow> updateList = new ArrayList<>();
			for (List<String> grp : grpList) {
				dataRow.setObject("lb_code", grp);
				DataTable dataTable = masterDaoHelper.select(sql, dataRow);
				if (dataTable.isNotEmpty()) {
					for (DataRow mesMoLbTimeDataRow : dataTable.getRows()) {
						DataRow update = DataRowImpl.create();
						update.setObject("old_lbtime_id", mesMoLbTimeDataRow.getObject("lbtime_id"));
						update.setObject("old_ctrl_wp_rs", mesMoLbTimeDataRow.getObject("ctrl_wp_rs"));
						update.setObject("old_ctrl_lbwp_id", mesMoLbTimeDataRow.getObject("ctrl_lbwp_id"));

						update.setDate("ctrl_wp_pbdate", null);
						update.setDate("ctrl_wp_pedate", null);
						update.setInt("ctrl_wp_rs", 0);
						update.setString("ctrl_lbwp_id", null);

						updateList.add(update);
					}
				}
			}
			masterDaoHelper.updateTable("mes_mo_lbtime", updateList);
		}
		// Time records where this step is the previous step are deleted outright rather than
		// reset.
		sql = "select 1 from mes_mo_lbtime\n" + " where org_code =:org_code and mo_code =:mo_code and pre_mo_tpwp_id =:mo_tpwp_id and created_date between :before_date and :after_date";
		if (masterDaoHelper.hasData(sql, dataRow)) {
			sql = "select lbtime_id from mes_mo_lbtime\n" + " where org_code =:org_code and mo_code =:mo_code and pre_mo_tpwp_id =:mo_tpwp_id and lb_code in (:lb_code) and created_date between :before_date and :after_date";
			List<DataRow> deleteList = new ArrayList<>();
			for (List<String> grp : grpList) {
				dataRow.setObject("lb_code", grp);
				DataTable dataTable = masterDaoHelper.select(sql, dataRow);
				if (dataTable.isNotEmpty()) {
					for (DataRow mesMoLbTimeDataRow : dataTable.getRows()) {
						DataRow delete = DataRowImpl.create();
						delete.setObject("old_lbtime_id", mesMoLbTimeDataRow.getObject("lbtime_id"));
						deleteList.add(delete);
					}
				}
			}
			masterDaoHelper.deleteTable("mes_mo_lbtime", deleteList);
		}
		// Build the LOT updates and the rework records to delete
		List<DataRow> delMesMoLbRpList = new ArrayList<>();
		List<DataRow> updateMesMoLbList = new ArrayList<>();
		for (DataRow lbInfo : allRevokeLbList) {
			// Every revoked lb_code must have an entry in mesMoLbclList. A missing one fails with
			// a NullPointerException at the first cl_lau_type read.
			DataRow mesMoLbclDataRow = mesMoLbclList.get(lbInfo.getString("lb_code"));
			DataRow updateMesMoLb = DataRowImpl.create();
			updateMesMoLb.setObject("old_org_code", lbInfo.getObject("org_code"));
			updateMesMoLb.setObject("old_mo_code", lbInfo.getObject("mo_code"));
			updateMesMoLb.setObject("old_lb_code", lbInfo.getObject("lb_code"));

			if ("y".equals(lbInfo.getString("is_sdcl"))) {
				updateMesMoLb.setObject("old_is_sdcl", lbInfo.getObject("is_sdcl"));
				updateMesMoLb.setObject("old_sd_cl_user", lbInfo.getObject("sd_cl_user"));

				updateMesMoLb.setString("is_sdcl", "n");
				updateMesMoLb.setString("sd_cl_user", null);
				updateMesMoLb.setDate("sd_cl_date", null);
			}
			// The flag is written back onto lbInfo, so the same row object queues its rework
			// record for deletion at most once, even if it appears twice in allRevokeLbList.
			if (lbInfo.notExists("clear_rework_tp_code")) {
				lbInfo.setString("clear_rework_tp_code", "n");
			}
			// With cl_lau_type 2, rework_tp_code, next_mo_tpwp_id and next_wp_code are cleared.
			if (mesMoLbclDataRow.getInt("cl_lau_type") == 2 && lbInfo.existsAndNotEmpty("rework_tp_code")) {
				updateMesMoLb.setObject("old_rework_tp_code", lbInfo.getObject("rework_tp_code"));
				updateMesMoLb.setString("rework_tp_code", null);
				if ("n".equals(lbInfo.getString("clear_rework_tp_code"))) {
					DataRow delDataRow = DataRowImpl.create();
					delDataRow.setObject("old_org_code", lbInfo.getObject("org_code"));
					delDataRow.setObject("old_mo_code", lbInfo.getObject("mo_code"));
					delDataRow.setObject("old_lb_code", lbInfo.getObject("lb_code"));
					delMesMoLbRpList.add(delDataRow);
					lbInfo.setString("clear_rework_tp_code", "y");
				}
			}
			if ("y".equals(lbInfo.getString("is_wp_cmp"))) {
				updateMesMoLb.setObject("old_is_wp_cmp", lbInfo.getObject("is_wp_cmp"));
				updateMesMoLb.setString("is_wp_cmp", "n");
			}
			if ("y".equals(lbInfo.getString("is_tf_lb"))) {
				updateMesMoLb.setObject("old_is_tf_lb", lbInfo.getObject("is_tf_lb"));
				updateMesMoLb.setString("is_tf_lb", "n");
				if (lbInfo.existsAndNotEmpty("pallet_code")) {
					updateMesMoLb.setObject("old_pallet_code", lbInfo.getObject("pallet_code"));
					updateMesMoLb.setString("pallet_code", null);
				}
				if ("y".equals(lbInfo.getString("is_cpx_pack"))) {
					updateMesMoLb.setObject("old_is_cpx_pack", lbInfo.getObject("is_cpx_pack"));
					updateMesMoLb.setString("is_cpx_pack", "n");
				}
			}
			if (mesMoLbclDataRow.getInt("cl_lau_type") == 2 && lbInfo.existsAndNotEmpty("next_mo_tpwp_id")) {
				updateMesMoLb.setObject("old_next_mo_tpwp_id", lbInfo.getObject("next_mo_tpwp_id"));
				updateMesMoLb.setString("next_mo_tpwp_id", null);
			}
			if (mesMoLbclDataRow.getInt("cl_lau_type") == 2 && lbInfo.existsAndNotEmpty("next_wp_code")) {
				updateMesMoLb.setObject("old_next_wp_code", lbInfo.getObject("next_wp_code"));
				updateMesMoLb.setString("next_wp_code", null);
			}
			if (lbInfo.existsAndNotEmpty("cur_wvalue")) {
				updateMesMoLb.setObject("old_cur_wvalue", lbInfo.getObject("cur_wvalue"));
				updateMesMoLb.setString("cur_wvalue", null);
			}
			List<DataRowImpl> lbwpDataRows = mesMoLbwpByLbcodeMap.get(lbInfo.getString("lb_code"));
			boolean update = false;
			// If the LOT has flowed to the current step
			if (bsMoTpwpDataRow.getString("mo_tpwp_id").equals(mesMoLbclDataRow.getString("cle_mo_tpwp_id"))) {
				List<DataRowImpl> mesMoLbwpDataRows = lbwpDataRows.stream()
						.filter(l -> l.getString("mo_code").equals(bsMoTpwpDataRow.getString("mo_code"))
								&& l.getString("mo_tpwp_id").equals(bsMoTpwpDataRow.getString("mo_tpwp_id"))
								&& l.getString("lb_code").equals(lbInfo.getString("lb_code"))
						)
						.collect(Collectors.toList());
				if (mesMoLbwpDataRows.size() == 0) {
					throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514", new Object[]{lbInfo.getString("lb_code"), bsMoTpwpDataRow.getString("wp_code")}));
				}
				if ("y".equals(bsMoTpwpDataRow.getString("is_tf_lb"))) {
					// The transfer is undone directly only when the LOT already carries the step's
					// new lbtype_code. Otherwise the LOT is rolled back from its lbwp history like
					// a normal step.
					if (bsMoTpwpDataRow.getString("new_lbtype_code").equals(lbInfo.getString("lbtype_code"))) {
						//如果转出的lbtype_code 等于lbScanData的 new_lbtype_code，则只恢复new_lbtype_code情况
						tflbRecover(updateMesMoLb, lbInfo);
						commonlbRecover(updateMesMoLb, lbInfo);
						update = true;
					} else {
						DataRow mesMoLbwpDataRow = mesMoLbwpDataRows.get(0);
						// For lbwp_dpart_type 1 with exactly two rows, the second row is used.
						// Which row is second depends on the order of the lists in
						// mesMoLbwpByLbcodeMap.
						if (1 == bsMoTpwpDataRow.getInt("lbwp_dpart_type") && mesMoLbwpDataRows.size() == 2) {
							mesMoLbwpDataRow = mesMoLbwpDataRows.get(1);
						}
						// The LOT is restored from its lbwp row at the previous step. Without a
						// previous step, only a first step may fall back to the initial state, and
						// any other step is rejected with mes.msg.0514.
						if (mesMoLbwpDataRow.existsAndNotEmpty("pre_mo_tpwp_id")) {
							String preMoTpwpId = mesMoLbwpDataRow.getString("pre_mo_tpwp_id");
							//Query the mesMoLbwp rows of the previous step
							List<DataRowImpl> preMesMoLbwpDataRows = lbwpDataRows.stream()
									.filter(l -> l.getString("mo_code").equals(bsMoTpwpDataRow.getString("mo_code"))
											&& l.getString("mo_tpwp_id").equals(preMoTpwpId)
											&& l.getString("lb_code").equals(lbInfo.getString("lb_code"))
									)
									.collect(Collectors.toList());
							if (preMesMoLbwpDataRows.size() == 0) {
								throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514", new Object[]{lbInfo.getString("lb_code"), bsMoTpwpDataRow.getString("wp_code")}));
							}
							DataRow preMesMoLbwpDataRow = preMesMoLbwpDataRows.get(0);
							updateByMesMoLbwp(updateMesMoLb, lbInfo, preMesMoLbwpDataRow);
							if (mesMoLbclDataRow.getInt("cl_lau_type") == 2) {
								String prevBsMoTpwpId = preMesMoLbwpDataRow.getString("mo_tpwp_id");
								List<DataRowImpl> preBsMoTpwpList = bsMoTpwpList
										.stream().filter(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id").equals(prevBsMoTpwpId))
										.collect(Collectors.toList());
								if (preBsMoTpwpList.size() > 0) {
									DataRow prevBsMoTpwp = preBsMoTpwpList.get(0);
									//Determine whether it is a random step, if so, convert it to the first step of the random step
									if (prevBsMoTpwp.existsAndNotEmpty("par_wp_grp")) {
										String parWpGrp = prevBsMoTpwp.getString("par_wp_grp");
										List<DataRow> randomWpGrpList = bsMoTpwpList.stream().filter(b -> b.getString("par_wp_grp").equals(parWpGrp)).collect(Collectors.toList());
										prevBsMoTpwp = randomWpGrpList.stream().min(Comparator.comparing(o -> o.getLong("seq"))).get();
									}
									List<DataRowImpl> nextWpList = mesLbScanCheckService.getNextWps(prevBsMoTpwp.getString("wp_code"), "y", bsMoTpstruList);
									updateMesMoLb.setObject("old_next_wp_code", lbInfo.getObject("next_wp_code"));
									// next_wp_code is fixed only when there is exactly one
									// following step and it is outside a parallel group. Otherwise
									// it is cleared.
									if (nextWpList.size() == 1 && nextWpList.get(0).existsAndIsEmpty("par_wp_grp")) {
										updateMesMoLb.setString("next_wp_code", nextWpList.get(0).getString("wp_code"));
									} else {
										updateMesMoLb.setString("next_wp_code", null);
									}
								}
							}
							update = true;

						} else if ("y".equals(bsMoTpwpDataRow.getString("is_first_wp"))) {
							initlbRecover(updateMesMoLb, lbInfo);
							commonlbRecover(updateMesMoLb, lbInfo);
							update = true;
						} else {
							throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514", new Object[]{lbInfo.getString("lb_code"), bsMoTpwpDataRow.getString("wp_code")}));
						}
					}
				} else {
					DataRow mesMoLbwpDataRow = mesMoLbwpDataRows.get(0);
					if (1 == bsMoTpwpDataRow.getInt("lbwp_dpart_type") && mesMoLbwpDataRows.size() == 2) {
						mesMoLbwpDataRow = mesMoLbwpDataRows.get(1);
					}
					if (mesMoLbwpDataRow.existsAndNotEmpty("pre_mo_tpwp_id")) {
						//如果pre_mo_tpwp_id有值
						String preMoTpwpId = mesMoLbwpDataRow.getString("pre_mo_tpwp_id");
						List<DataRowImpl> preMesMoLbwpDataRows = lbwpDataRows.stream()
								.filter(l -> l.getString("mo_code").equals(bsMoTpwpDataRow.getString("mo_code"))
										&& l.getString("mo_tpwp_id").equals(preMoTpwpId)
										&& l.getString("lb_code").equals(lbInfo.getString("lb_code"))
								)
								.collect(Collectors.toList());
						if (preMesMoLbwpDataRows.size() == 0) {
							throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514", new Object[]{lbInfo.getString("lb_code"), bsMoTpwpDataRow.getString("wp_code")}));
						}
						DataRow preMesMoLbwpDataRow = preMesMoLbwpDataRows.get(0);
						updateByMesMoLbwp(updateMesMoLb, lbInfo, preMesMoLbwpDataRow);
						if (mesMoLbclDataRow.getInt("cl_lau_type") == 2) {
							String prevBsMoTpwpId = preMesMoLbwpDataRow.getString("mo_tpwp_id");
							List<DataRowImpl> preBsMoTpwpList = bsMoTpwpList
									.stream().filter(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id").equals(prevBsMoTpwpId))
									.collect(Collectors.toList());
							if (preBsMoTpwpList.size() > 0) {
								DataRow prevBsMoTpwp = preBsMoTpwpList.get(0);
								//Determine whether it is a random step, if so, convert it to the first step of the random step
								if (prevBsMoTpwp.existsAndNotEmpty("par_wp_grp")) {
									String parWpGrp = prevBsMoTpwp.getString("par_wp_grp");
									List<DataRow> randomWpGrpList = bsMoTpwpList.stream().filter(b -> b.getString("par_wp_grp").equals(parWpGrp)).collect(Collectors.toList());
									prevBsMoTpwp = randomWpGrpList.stream().min(Comparator.comparing(o -> o.getLong("seq"))).get();
								}
								List<DataRowImpl> nextWpList = mesLbScanCheckService.getNextWps(prevBsMoTpwp.getString("wp_code"), "y", bsMoTpstruList);
								updateMesMoLb.setObject("old_next_wp_code", lbInfo.getObject("next_wp_code"));
								if (nextWpList.size() == 1 && nextWpList.get(0).existsAndIsEmpty("par_wp_grp")) {
									updateMesMoLb.setString("next_wp_code", nextWpList.get(0).getString("wp_code"));
								} else {
									updateMesMoLb.setString("next_wp_code", null);
								}
							}
						}
						update = true;
					} else if ("y".equals(bsMoTpwpDataRow.getString("is_first_wp"))) {
						initlbRecover(updateMesMoLb, lbInfo);
						commonlbRecover(updateMesMoLb, lbInfo);
						update = true;
					} else {
						throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514", new Object[]{lbInfo.getString("lb_code"), bsMoTpwpDataRow.getString("wp_code")}));
					}
				}
			} else {
				if ("y".equals(bsMoTpwpDataRow.getString("is_tf_lb"))) {
					if (bsMoTpwpDataRow.getString("new_lbtype_code").equals(lbInfo.getString("lbtype_code"))) {
						tflbRecover(updateMesMoLb, lbInfo);
						commonlbRecover(updateMesMoLb, lbInfo);
						update = true;
					}
				}
			}
			// The resets collected above for is_sdcl, rework_tp_code, is_wp_cmp, is_tf_lb, next
			// step and cur_wvalue are written only when update is true. Otherwise they are dropped
			// for this LOT.
			if (update) {
				updateMesMoLbList.add(updateMesMoLb);
			}

			// This recomputes this step's lbwp rows for the flow record. get(0) below throws if
			// the LOT has none for this step, which the branch for LOTs at other steps does not
			// check.
			List<DataRowImpl> mesMoLbwpDataRows = lbwpDataRows.stream()
					.filter(l -> l.getString("mo_code").equals(bsMoTpwpDataRow.getString("mo_code"))
							&& l.getString("mo_tpwp_id").equals(bsMoTpwpDataRow.getString("mo_tpwp_id"))
							&& l.getString("lb_code").equals(lbInfo.getString("lb_code"))
					)
					.collect(Collectors.toList());


			// For lbwp_dpart_type 1 with several rows, only rows with wp_flow_stat 0 are kept as
			// the source for device, work unit and lbwp_id.
			if (mesMoLbwpDataRows.size() > 1 && bsMoTpwpDataRow.getInt("lbwp_dpart_type") == 1) {
				mesMoLbwpDataRows = mesMoLbwpDataRows
						.stream().filter(mesMoLbwp -> mesMoLbwp.getInt("wp_flow_stat") == 0)
						.collect(Collectors.toList());
			}
			//Add LOT flow data
			DataRow mesMoLbclDtDataRow = DataRowImpl.create();
			mesMoLbclDtDataRow.setString("lbcl_id", mesMoLbclDataRow.getString("lbcl_id"));
			mesMoLbclDtDataRow.setString("lb_code", lbInfo.getString("lb_code"));

			// The flow sequence goes up by one per step. A stored 4 gives 5, and a missing value
			// gives 1. The new value is written back at the end of the loop, so a repeated lb_code
			// gets 5 and then 6.
			long clTpwpSeq = mesMoLbclDataRow.existsAndNotEmpty("cl_tpwp_seq") ? mesMoLbclDataRow.getLong("cl_tpwp_seq") + 1 : 1;
			mesMoLbclDtDataRow.setLong("cl_tpwp_seq", clTpwpSeq);
			mesMoLbclDtDataRow.setString("cl_mo_tpwp_id", bsMoTpwpDataRow.getString("mo_tpwp_id"));
			mesMoLbclDtDataRow.setString("cl_dev_code", mesMoLbwpDataRows.get(0).getString("dev_code"));
			mesMoLbclDtDataRow.setString("cl_wu_code", mesMoLbwpDataRows.get(0).getString("wu_code"));
			mesMoLbclDtDataRow.setString("lbwp_id", mesMoLbwpDataRows.get(0).getString("lbwp_id"));

			// The list must already be present in the lbcl row. The flow record is only added in
			// memory here and is not written to the database by this method.
			List<DataRow> mesMoLbclDtList = (List<DataRow>) mesMoLbclDataRow.getObject("mes_mo_lbcl_dts", List.class);
			mesMoLbclDtList.add(mesMoLbclDtDataRow);
			mesMoLbclDataRow.setLong("cl_tpwp_seq", clTpwpSeq);
		}
		// Rework cleanup runs in this order: valid mes_lb_tp rows, their mes_lb_tpstru and
		// mes_lb_tpwp children by lb_tp_id, then mes_mo_lb_rp. The child rows are found by id, so
		// deleting the parent rows first does not hide them.
		if (delMesMoLbRpList.size() > 0) {
			List<String> delLbCodeList = delMesMoLbRpList.stream().map(delMesMoLbRp -> delMesMoLbRp.getString("old_lb_code")).collect(Collectors.toList());
			dataRow.setObject("lb_code", delLbCodeList);

			sql = "select lb_tp_id from mes_lb_tp\n"
					+ " where org_code =:org_code and mo_code =:mo_code and lb_code in (:lb_code) and is_valid = 'y' and created_date between :before_date and :after_date";

			DataTable mesLbTpDataTable = masterDaoHelper.select(sql, dataRow);

			if(mesLbTpDataTable.isNotEmpty()) {
				//2.刪除所有符合條件的 mes_lb_tp
				List<String> lbTpIdList = mesLbTpDataTable.stream()
						.map(mesLbTp -> mesLbTp.getString("lb_tp_id"))
						.collect(Collectors.toList());

				List<DataRowImpl> delMesLbTpList = new ArrayList<>(mesLbTpDataTable.size());
				for (String lbTpId : lbTpIdList) {
					DataRowImpl delDataRow = new DataRowImpl();
					delDataRow.setObject("old_lb_tp_id", lbTpId);
					delMesLbTpList.add(delDataRow);
				}
				masterDaoHelper.deleteTable("mes_lb_tp", delMesLbTpList);

				//3.查出所有符合條件的 mes_lb_tpstru，刪除
				dataRow.setObject("lb_tp_id", lbTpIdList);
				sql = "select lb_tpstru_id from mes_lb_tpstru where lb_tp_id in (:lb_tp_id)";

				DataTable mesLbTpstruDataTable = masterDaoHelper.select(sql, dataRow);
				if (mesLbTpstruDataTable.isNotEmpty()) {
					List<DataRowImpl> delList = new ArrayList<>(mesLbTpstruDataTable.size());
					for (DataRow mesLbTpstru : mesLbTpstruDataTable.getRows()) {
						DataRowImpl del = new DataRowImpl();
						del.setObject("old_lb_tpstru_id", mesLbTpstru.getObject("lb_tpstru_id"));
						delList.add(del);
					}
					masterDaoHelper.deleteTable("mes_lb_tpstru", delList);
				}

				//4.查出所有符合條件的 mes_lb_tpwp，刪除
				sql = "select lb_tpwp_id from mes_lb_tpwp where lb_tp_id in (:lb_tp_id)";

				DataTable mesLbTpwpDataTable = masterDaoHelper.select(sql, dataRow);
				if (mesLbTpwpDataTable.isNotEmpty()) {
					List<DataRowImpl> delList = new ArrayList<>(mesLbTpwpDataTable.size());
					for (DataRow mesLbTpwp : mesLbTpwpDataTable.getRows()) {
						DataRowImpl del = new DataRowImpl();
						del.setObject("old_lb_tpwp_id", mesLbTpwp.getObject("lb_tpwp_id"));
						delList.add(del);
					}
					masterDaoHelper.deleteTable("mes_lb_tpwp", delList);
				}

			}
			masterDaoHelper.deleteTable("mes_mo_lb_rp", delMesMoLbRpList);
		}
		// The LOT rows are updated last, after all dependent records for the batches have been
		// changed.
		if (updateMesMoLbList.size() > 0) {
			masterDaoHelper.updateTable("mes_mo_lb", updateMesMoLbList);
		}
	}

    /**
     * Moves the label onto the step in mesMoLbwpDataRow. Each replaced value is recorded in its
     * old_ field, and the conversion target codes are cleared.
     */
    private void updateByMesMoLbwp(DataRow updateMesMoLb, DataRow lbInfo, DataRow mesMoLbwpDataRow) {
        updateMesMoLb.setObject("old_mo_tpwp_id", lbInfo.getObject("mo_tpwp_id"));
        updateMesMoLb.setObject("old_lbwp_id", lbInfo.getObject("lbwp_id"));
        updateMesMoLb.setObject("old_bat_lbwp_id", lbInfo.getObject("bat_lbwp_id"));
        updateMesMoLb.setObject("old_wu_code", lbInfo.getObject("wu_code"));
        updateMesMoLb.setObject("old_dev_code", lbInfo.getObject("dev_code"));
        updateMesMoLb.setObject("old_new_lbtype_code", lbInfo.getObject("new_lbtype_code"));
        updateMesMoLb.setObject("old_new_lb_code", lbInfo.getObject("new_lb_code"));

        updateMesMoLb.setString("mo_tpwp_id", mesMoLbwpDataRow.getString("mo_tpwp_id"));
        updateMesMoLb.setString("lbwp_id", mesMoLbwpDataRow.getString("lbwp_id"));
        updateMesMoLb.setString("bat_lbwp_id", mesMoLbwpDataRow.getString("bat_lbwp_id"));
        updateMesMoLb.setDate("lbwp_pbdate", mesMoLbwpDataRow.getDate("lbwp_pbdate"));
        updateMesMoLb.setDate("lbwp_pedate", mesMoLbwpDataRow.getDate("lbwp_pedate"));
        updateMesMoLb.setString("wu_code", mesMoLbwpDataRow.getString("wu_code"));
        updateMesMoLb.setString("dev_code", mesMoLbwpDataRow.getString("dev_code"));
        updateMesMoLb.setString("new_lbtype_code", null);
        updateMesMoLb.setString("new_lb_code", null);
        // A label left at wp_rs 99 by a recover method is set back to 1. Other results are left as
        // they are.
        if (lbInfo.getInt("wp_rs") == 99) {
            updateMesMoLb.setObject("old_wp_rs", lbInfo.getObject("wp_rs"));
            updateMesMoLb.setInt("wp_rs", 1);
        }
        // The next step is copied only when the step row names one and its ng_judge_type is
        // nonzero.
        if (mesMoLbwpDataRow.existsAndNotEmpty("next_mo_tpwp_id")
                && mesMoLbwpDataRow.getInt("ng_judge_type") != 0) {
            updateMesMoLb.setObject("old_next_mo_tpwp_id", lbInfo.getObject("next_mo_tpwp_id"));
            updateMesMoLb.setString("next_mo_tpwp_id", mesMoLbwpDataRow.getString("next_mo_tpwp_id"));
        }
    }

    /**
     * 转换条码还原：记录旧值并清空数量、段位及判定信息
     */
    private void tflbRecover(DataRow targetDataRow, DataRow sourceDataRow) {
        // Unlike initlbRecover, this also zeroes lb_qty.
        targetDataRow.setObject("old_lb_qty", sourceDataRow.getObject("lb_qty"));
        targetDataRow.setObject("old_wp_rs", sourceDataRow.getObject("wp_rs"));
        targetDataRow.setObject("old_mo_tpwp_id", sourceDataRow.getObject("mo_tpwp_id"));
        targetDataRow.setObject("old_lbwp_id", sourceDataRow.getObject("lbwp_id"));
        targetDataRow.setObject("old_bat_lbwp_id", sourceDataRow.getObject("bat_lbwp_id"));

        targetDataRow.setNumeric("lb_qty", BigDecimal.ZERO);
        targetDataRow.setString("mo_tpwp_id", null);
        targetDataRow.setDate("lbwp_pbdate", null);
        targetDataRow.setDate("lbwp_pedate", null);
        // 99 is the state that updateByMesMoLbwp turns back into 1.
        targetDataRow.setInt("wp_rs", 99);
        targetDataRow.setObject("old_ng_judge_type", sourceDataRow.getObject("ng_judge_type"));
        targetDataRow.setObject("old_wp_rp_qty", sourceDataRow.getObject("wp_rp_qty"));
        targetDataRow.setObject("old_wp_mj_qty", sourceDataRow.getObject("wp_mj_qty"));
        targetDataRow.setObject("old_wp_rw_qty", sourceDataRow.getObject("wp_rw_qty"));

        targetDataRow.setInt("ng_judge_type", 0);
        targetDataRow.setInt("wp_rp_qty", 0);
        targetDataRow.setInt("wp_mj_qty", 0);
        targetDataRow.setInt("wp_rw_qty", 0);
        targetDataRow.setString("lbwp_id", null);
        targetDataRow.setString("bat_lbwp_id", null);
    }

    /**
     * 初始条码还原：记录旧值并清空段位及判定信息
     */
    private void initlbRecover(DataRow targetDataRow, DataRow sourceDataRow) {
        // The label quantity is kept; only step, result and judgement fields are reset.
        targetDataRow.setObject("old_mo_tpwp_id", sourceDataRow.getObject("mo_tpwp_id"));
        targetDataRow.setString("mo_tpwp_id", null);
        targetDataRow.setObject("old_lbwp_id", sourceDataRow.getObject("lbwp_id"));
        targetDataRow.setString("lbwp_id", null);
        targetDataRow.setObject("old_bat_lbwp_id", sourceDataRow.getObject("bat_lbwp_id"));
        targetDataRow.setString("bat_lbwp_id", null);
        targetDataRow.setObject("old_wp_rs", sourceDataRow.getObject("wp_rs"));
        targetDataRow.setInt("wp_rs", 99);
        targetDataRow.setObject("old_wp_rs", sourceDataRow.getObject("wp_rs"));
        targetDataRow.setObject("old_ng_judge_type", sourceDataRow.getObject("ng_judge_type"));
        targetDataRow.setObject("old_wp_rp_qty", sourceDataRow.getObject("wp_rp_qty"));
        targetDataRow.setObject("old_wp_mj_qty", sourceDataRow.getObject("wp_mj_qty"));
        targetDataRow.setObject("old_wp_rw_qty", sourceDataRow.getObject("wp_rw_qty"));
        targetDataRow.setInt("ng_judge_type", 0);
        targetDataRow.setInt("wp_rp_qty", 0);
        targetDataRow.setInt("wp_mj_qty", 0);
        targetDataRow.setInt("wp_rw_qty", 0);
        targetDataRow.setDate("lbwp_pbdate", null);
        targetDataRow.setDate("lbwp_pedate", null);
    }

    /**
     * 通用还原：清空转换/来源条码、栈板、包装、作业单元及设备信息
     */
    private void commonlbRecover(DataRow targetDataRow, DataRow sourceDataRow) {
        // Only one branch is cleared, chosen by is_tf_lb. Any value other than "y", including
        // null, clears the source label fields and resets src_lb_type to 99.
        if ("y".equals(sourceDataRow.getString("is_tf_lb"))) {
            targetDataRow.setObject("old_new_lbtype_code", sourceDataRow.getObject("new_lbtype_code"));
            targetDataRow.setObject("old_new_lb_code", sourceDataRow.getObject("new_lb_code"));
            targetDataRow.setString("new_lbtype_code", null);
            targetDataRow.setString("new_lb_code", null);
        } else {
            targetDataRow.setObject("old_src_lb_code", sourceDataRow.getObject("src_lb_code"));
            targetDataRow.setObject("old_src_mo_code", sourceDataRow.getObject("src_mo_code"));
            targetDataRow.setObject("old_src_lb_type", sourceDataRow.getObject("src_lb_type"));
            targetDataRow.setString("src_lb_code", null);
            targetDataRow.setString("src_mo_code", null);
            targetDataRow.setInt("src_lb_type", 99);
        }
        targetDataRow.setObject("old_pallet_code", sourceDataRow.getObject("pallet_code"));
        targetDataRow.setString("pallet_code", null);
        // is_cpx_pack is changed only when it is "y"; other values are left untouched.
        if ("y".equals(sourceDataRow.getString("is_cpx_pack"))) {
            targetDataRow.setObject("old_is_cpx_pack", sourceDataRow.getObject("is_cpx_pack"));
            targetDataRow.setString("is_cpx_pack", "n");
        }
        targetDataRow.setObject("old_wu_code", sourceDataRow.getObject("wu_code"));
        targetDataRow.setString("wu_code", null);
        targetDataRow.setObject("old_dev_code", sourceDataRow.getObject("dev_code"));
        targetDataRow.setString("dev_code", null);
    }

    /**
     * 查询条码前续条码（可追溯前续）
     *
     * @param moInfo
     * @param lbCodeList 从该条码找前续所有条码
     * @param lbCodes    最终结果集
     * @param tfMap      key: 当前转换条码 value: 上一个转换条码列表
     */
    private void getTfLbsPrev(DataRow moInfo, List<String> lbCodeList, Set<String> lbCodes, Map<String, List<String>> tfMap) {
        // The current level is added before querying, so each recursion adds one more generation
        // of predecessor labels. The set collapses duplicates.
        lbCodes.addAll(lbCodeList);
        String sql = "select lb_code, new_lb_code from mes_mo_tflb\n" +
                " where org_code =:org_code and mo_code =:mo_code and new_lb_code in (:new_lb_code) and created_date between :before_date and :after_date and lbtype_code <> new_lbtype_code";
        // Batches of 500 keep the IN list bounded.
        List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
        for (List<String> grp : grpList) {
            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("org_code", moInfo.getString("org_code"));
            dataRow.setString("mo_code", moInfo.getString("mo_code"));
            dataRow.setObject("new_lb_code", grp);
            // Conversions are searched from the order's creation date to one day past the server
            // time.
            dataRow.setDate("before_date", moInfo.getDate("created_date"));
            dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
            DataTable dataTable = masterDaoHelper.select(sql, dataRow);
            if (dataTable.isNotEmpty()) {
                // Map<new_lb_code, List<mes_mo_tflb>>
                Map<String, List<DataRowImpl>> temp = dataTable.stream().collect(Collectors.groupingBy(mesMoTfLb -> mesMoTfLb.getString("new_lb_code")));
                if (temp.size() > 0) {
                    for (Map.Entry<String, List<DataRowImpl>> entry : temp.entrySet()) {
                        // put replaces any earlier list stored for the same new label.
                        tfMap.put(entry.getKey(), entry.getValue().stream().map(mesMoTfLb -> mesMoTfLb.getString("lb_code")).collect(Collectors.toList()));
                    }
                }
                List<String> tfLbCodeList = dataTable.stream().map(lb -> lb.getString("lb_code")).collect(Collectors.toList());
                // Recursion ends when a batch returns no conversion rows.
                getTfLbsPrev(moInfo, tfLbCodeList, lbCodes, tfMap);
            }
        }
    }

    /**
     * 检查条码撤销的lbwp，该lbwp是否满足开始lbwp到结束lbwp  (撤销的lbwp必须和条码的lbwp是连续的)
     *
     * @param mesMoLbwpDataRows
     * @param startWp
     * @param endWp
     * @return
     */
    private boolean checkLbRevokeLbwp(List<DataRowImpl> mesMoLbwpDataRows, DataRow startWp, DataRow endWp) {
        // Returns true only when endWp's step occurs in the list at or before startWp's step,
        // taking the list order as given. A null or empty list returns false.
        boolean flag = false;
        if (mesMoLbwpDataRows == null || mesMoLbwpDataRows.size() < 1) {
            return flag;
        }
        int endIndex = -1;
        for (int i = 0; i < mesMoLbwpDataRows.size(); i++) {
            // 先匹配endWp
            if (mesMoLbwpDataRows.get(i).getString("mo_tpwp_id").equals(endWp.getString("mo_tpwp_id"))) {
                endIndex = i;
                // endWp和startWp相同的情况 endWp和startWp的待撤销位置相同
                if (endWp.getString("mo_tpwp_id").equals(startWp.getString("mo_tpwp_id"))) {
                    flag = true;
                    break;
                }
            }
            // 匹配startWp
            boolean pass = endIndex != -1 && mesMoLbwpDataRows.get(i).getString("mo_tpwp_id").equals(startWp.getString("mo_tpwp_id"));
            if (pass) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Reverses one step's progress for a label. It returns "n" when the step is one of the last
     * collection steps and the flag arrived as "y"; otherwise it returns the flag unchanged.
     */
    private String revokeWpProg(DataRow moInfo, DataRow bsMoTpwpDataRow, List<DataRow> lastClctWps, String wuCode, DataRow lbwpDataRow, DataRow lbInfo, String isWpCmp) {
        // 还原段位进度
        BigDecimal wpClqty = BigDecimal.ZERO;
        DataRow bsMoProgWpDataRow = mesLbScanCheckService.getWpProg(moInfo, bsMoTpwpDataRow, wuCode);
        if (null != bsMoProgWpDataRow) {
            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("lb_code", lbInfo.getString("lb_code"));
            dataRow.setString("cl_mo_tpwp_id", bsMoTpwpDataRow.getString("mo_tpwp_id"));
            String sql = "select m.lbcl_id, m.cl_tpwp_seq from mes_mo_lbcl_dt m\n" +
                    " where m.lb_code =:lb_code and m.cl_mo_tpwp_id =:cl_mo_tpwp_id";
            DataRow mesMoLbclDtDataRow = masterDaoHelper.selectOne(sql, dataRow);
            DataRow updateBsMoProgWp = DataRowImpl.create();
            updateBsMoProgWp.setObject("old_org_code", bsMoProgWpDataRow.getObject("org_code"));
            updateBsMoProgWp.setObject("old_mo_code", bsMoProgWpDataRow.getObject("mo_code"));
            updateBsMoProgWp.setObject("old_seq", bsMoProgWpDataRow.getObject("seq"));
            // The label quantity moves from transferred to cancelled. With wp_tqty 100, wp_clqty 2
            // and lb_qty 5, the update writes wp_tqty 95 and wp_clqty 7.
            wpClqty = lbInfo.getNumeric("lb_qty");
            BigDecimal oldWpClQty = bsMoProgWpDataRow.getNumeric("wp_clqty");
            BigDecimal wpTqty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_tqty"), wpClqty);

            updateBsMoProgWp.setObject("old_wp_tqty", bsMoProgWpDataRow.getObject("wp_tqty"));
            updateBsMoProgWp.setNumeric("wp_tqty", wpTqty);

            if (lbwpDataRow.existsAndNotEmpty("wp_rs") && lbwpDataRow.getInt("wp_rs") == 1) {
                // The first-pass quantity is reduced only when no mes_mo_lbcl_dt row links this
                // label to this step.
                if (null == mesMoLbclDtDataRow) {
                    BigDecimal wpFpsqty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_fpsqty"), wpClqty);
                    updateBsMoProgWp.setObject("old_wp_fpsqty", bsMoProgWpDataRow.getObject("wp_fpsqty"));
                    updateBsMoProgWp.setNumeric("wp_fpsqty", wpFpsqty);
                }
                // 产出OK数量
                BigDecimal wpPsqty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_psqty"), wpClqty);
                updateBsMoProgWp.setObject("old_wp_psqty", bsMoProgWpDataRow.getObject("wp_psqty"));
                updateBsMoProgWp.setNumeric("wp_psqty", wpPsqty);
            } else if (lbwpDataRow.existsAndNotEmpty("wp_rs") && lbwpDataRow.getInt("wp_rs") == 0) {
                // 产出NG数量
                BigDecimal wpNgqty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_ngqty"), wpClqty);
                updateBsMoProgWp.setObject("old_wp_ngqty", bsMoProgWpDataRow.getObject("wp_ngqty"));
                updateBsMoProgWp.setNumeric("wp_ngqty", wpNgqty);
            }
            // Only the first of wp_spqty, wp_rwqty and wp_mjqty found on the step row is reversed.
            // The result is floored at zero, so 3 minus 5 is written as 0.
            if (lbwpDataRow.existsAndNotEmpty("wp_spqty")) {
                BigDecimal wpScqty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_spqty"), lbwpDataRow.getNumeric("wp_spqty"));
                if (NumberUtils.lessEqual(wpScqty, BigDecimal.ZERO)) {
                    wpScqty = BigDecimal.ZERO;
                }
                updateBsMoProgWp.setObject("old_wp_scqty", bsMoProgWpDataRow.getObject("wp_scqty"));
                updateBsMoProgWp.setNumeric("wp_scqty", wpScqty);
            } else if (lbwpDataRow.existsAndNotEmpty("wp_rwqty")) {
                BigDecimal wpRwqty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_rwqty"), lbwpDataRow.getNumeric("wp_rwqty"));
                if (NumberUtils.lessEqual(wpRwqty, BigDecimal.ZERO)) {
                    wpRwqty = BigDecimal.ZERO;
                }
                updateBsMoProgWp.setObject("old_wp_rwqty", bsMoProgWpDataRow.getObject("wp_rwqty"));
                updateBsMoProgWp.setNumeric("wp_rwqty", wpRwqty);
            } else if (lbwpDataRow.existsAndNotEmpty("wp_mjqty")) {
                BigDecimal wpMjqty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_mjqty"), lbwpDataRow.getNumeric("wp_mjqty"));
                if (NumberUtils.lessEqual(wpMjqty, BigDecimal.ZERO)) {
                    wpMjqty = BigDecimal.ZERO;
                }
                updateBsMoProgWp.setObject("old_wp_mjqty", bsMoProgWpDataRow.getObject("wp_mjqty"));
                updateBsMoProgWp.setNumeric("wp_mjqty", wpMjqty);
            }
            updateBsMoProgWp.setObject("old_wp_clqty", oldWpClQty);
            updateBsMoProgWp.setNumeric("wp_clqty", NumberUtils.add(oldWpClQty, wpClqty));
            masterDaoHelper.updateTable("bs_mo_prog_wp", updateBsMoProgWp);

        }

        // 还原工单进度已完成
        List<String> lastWpList = new ArrayList<>(lastClctWps.size());
        for (DataRow lastWpDataRow : lastClctWps) {
            lastWpList.add(lastWpDataRow.getString("mo_tpwp_id"));
        }
        if (lastClctWps != null
                && lastWpList
                .contains(bsMoTpwpDataRow.getString("mo_tpwp_id"))
                && "y".equals(isWpCmp)) {
            // 最后一个采集段位，重置is_wp_cmp
            String newLbBsMoTpwpSql = "select a.mo_tpwp_id, a.org_code, a.mo_code, a.tp_code, a.tp_seq, a.wp_code, a.seq, a.is_clct_wp, a.is_ngdeal_wp, a.is_bat_exec, a.is_rex_bat, a.is_tf_lb, a.is_bat_qc, a.cl_lev_type, a.lbwp_dpart_type, a.is_retest, a.is_rnd_wp_type, a.rnd_wp_type, a.rnd_wp_nu, a.rnd_wp_de, a.rnd_ctl_type, a.is_auto_rp, a.bat_qc_rnd_type, a.wrule_code, a.rework_tp_code, a.par_wp_grp, a.par_wp_grp_type, a.lbcre_type, a.new_lbtype_code, a.lb_stdqty, a.lbrule_code, a.olbrule_code, a.label_temp_code, a.is_pspl_fst, a.remark, a.wp_work_type, a.is_auto_scrap, a.rp_scrap_times\n" +
                    " from bs_mo_tpwp a \n" +
                    "left join mes_mo_lb b on a.mo_tpwp_id = b.mo_tpwp_id and a.org_code = b.org_code \n" +
                    "where b.org_code =:org_code and b.mo_code =:mo_code and b.lb_code =:lb_code and b.new_lb_code is not null";
            // Parameters are bound from lbInfo. A row comes back only when the label's mes_mo_lb
            // record has a non-null new_lb_code.
            DataRow newLbBsMoTpwpDataRow = masterDaoHelper.selectOne(newLbBsMoTpwpSql, lbInfo);
            // 设备贴片关联且条码无转换段位时，扣减工单最新进度的数量
            if (checkSmtDevBjoint(moInfo) && null == newLbBsMoTpwpDataRow) {
                String sql = "select org_code, mo_code, seq, pl_code, t_qty, top_t_qty, bot_t_qty, one_t_qty, two_t_qty, scrap_qty, tb_date, tb_user, ld_edate, ld_dpart, tse_date, tse_user, tf_date, tf_user, tf_code, fw_bdate, fw_edate, lw_bdate, lw_edate, std_cy, od_t_qty, od_top_t_qty, od_bot_t_qty, od_one_t_qty, od_two_t_qty, pspl_fst_rs\n" +
                        " from \n" +
                        "bs_mo_prog where org_code =:org_code and mo_code =:mo_code and seq = (select max(bmp.seq) from bs_mo_prog bmp where bmp.org_code =:org_code and bmp.mo_code =:mo_code)";
                // Reads the order progress row with the highest seq for lbInfo's org_code and
                // mo_code.
                DataRow bsMoProgDataRow = masterDaoHelper.selectOne(sql, lbInfo);
                DataRow updateBsMoProg = DataRowImpl.create();
                updateBsMoProg.setObject("old_org_code", bsMoProgDataRow.getObject("org_code"));
                updateBsMoProg.setObject("old_mo_code", bsMoProgDataRow.getObject("mo_code"));
                updateBsMoProg.setObject("old_seq", bsMoProgDataRow.getObject("seq"));
                updateBsMoProg.setObject("old_t_qty", bsMoProgDataRow.getObject("t_qty"));
                updateBsMoProg.setNumeric("t_qty", NumberUtils.subtract(bsMoProgDataRow.getNumeric("t_qty"), wpClqty));
                masterDaoHelper.updateTable("bs_mo_prog", updateBsMoProg);
            }
            isWpCmp = "n";
        }
        return isWpCmp;
    }

  /**
   * 回撤时更新工序进度,最后一道工序时更新工单进度
   */
  private String revokeWpProgByGrp(DataRow moInfo, DataRow bsMoTpwpDataRow, List<DataRow> lastClctWps, List<DataRowImpl> lbwpDataRowList, String isWpCmp) {
    // This total runs across every wu_code group and is never reset. The order-progress step below
    // subtracts the whole sum from t_qty once.
    BigDecimal wpClqty = BigDecimal.ZERO;

    // 根据工单+组别+工序批次 更新 工序进度
    Map<String, List<DataRowImpl>> mesMoLbwpMap = lbwpDataRowList.stream().collect(Collectors.groupingBy(
      lbwpData -> lbwpData.getString("wu_code")));

    // 遍历工序分组
    for (Map.Entry<String, List<DataRowImpl>> entry : mesMoLbwpMap.entrySet()) {
      String wuCode = entry.getKey();
      // 线条码根据工序实例回退列表
      List<DataRowImpl> mesMoLbwpListByWu = entry.getValue();
      // 获取进度工序
      DataRow bsMoProgWpDataRow = mesLbScanCheckService.getWpProg(moInfo, bsMoTpwpDataRow, wuCode);

      List<String> lbCodeList =
        mesMoLbwpListByWu.stream().map(mesMoLbwp -> mesMoLbwp.getString("lb_code")).collect(Collectors.toList());
      DataRow dataRow = DataRowImpl.create();
      dataRow.setObject("lb_code", lbCodeList);
      dataRow.setString("cl_mo_tpwp_id", bsMoTpwpDataRow.getString("mo_tpwp_id"));
      dataRow.setDate("before_date", moInfo.getDate("created_date"));
      // The created_date window runs from order creation to one day past server time. It bounds
      // the lookup without excluding rows written today.
      dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

      // 查询线条码产出工序表
      long startTime = System.currentTimeMillis();
      String sql = "select m.lb_code from mes_mo_lbcl_dt m\n" +
        " where m.cl_mo_tpwp_id =:cl_mo_tpwp_id and m.lb_code in (:lb_code)" +
        " and m.created_date between :before_date and :after_date";
      DataTable mesMoLbclDtDataTable = masterDaoHelper.select(sql, dataRow);
      long endTime = System.currentTimeMillis();
      logger.info("---------------回撤 查询回撤日志 -------------" + (endTime - startTime));
      //设置最新的工序值
      DataRow updateBsMoProgWp = DataRowImpl.create();
      // The old_ fields pass the row's key and read values to updateTable next to the new values.
      updateBsMoProgWp.setObject("old_org_code", bsMoProgWpDataRow.getObject("org_code"));
      updateBsMoProgWp.setObject("old_mo_code", bsMoProgWpDataRow.getObject("mo_code"));
      updateBsMoProgWp.setObject("old_seq", bsMoProgWpDataRow.getObject("seq"));

      BigDecimal wuWpClqty = BigDecimal.ZERO, wuWpFpsqty = BigDecimal.ZERO,
        wuWpPsqty = BigDecimal.ZERO, wuWpNgqty = BigDecimal.ZERO, wuWpSpqty = BigDecimal.ZERO,
        wuWpRwqty = BigDecimal.ZERO, wuWpMjqty = BigDecimal.ZERO;
      for (DataRow lbwpDataRow : mesMoLbwpListByWu) {
        wpClqty = NumberUtils.add(wpClqty, lbwpDataRow.getNumeric("lb_qty"));
        wuWpClqty = NumberUtils.add(wuWpClqty, lbwpDataRow.getNumeric("lb_qty"));

        // 当前工序实例在产出工序表中的数据
        List<DataRowImpl> curLbMesMoLbCldtList = mesMoLbclDtDataTable.stream().filter(mesMoLbclDt -> mesMoLbclDt.getString("lb_code")
          .equals(lbwpDataRow.getString("lb_code"))).collect(Collectors.toList());

        // wp_rs 1 counts as good and 0 as bad. Any other value still adds to the rolled-back total
        // but to neither of these.
        if (lbwpDataRow.getInt("wp_rs") == 1) {
          // Good quantity counts as first pass only when this code has no output row for the
          // process in mes_mo_lbcl_dt.
          if (curLbMesMoLbCldtList.size() == 0) {
            wuWpFpsqty = NumberUtils.add(wuWpFpsqty, lbwpDataRow.getNumeric("lb_qty"));
          }
          wuWpPsqty = NumberUtils.add(wuWpPsqty, lbwpDataRow.getNumeric("lb_qty"));
        } else if (lbwpDataRow.getInt("wp_rs") == 0) {
          wuWpNgqty = NumberUtils.add(wuWpNgqty, lbwpDataRow.getNumeric("lb_qty"));
        }

        // The else-if chain counts one of spare, rework or scrap per row, in that order of
        // precedence. A row holding both wp_spqty and wp_rwqty adds only to spare.
        if (lbwpDataRow.existsAndNotEmpty("wp_spqty")) {
          wuWpSpqty = NumberUtils.add(wuWpSpqty, lbwpDataRow.getNumeric("wp_spqty"));
        } else if (lbwpDataRow.existsAndNotEmpty("wp_rwqty")) {
          wuWpRwqty = NumberUtils.add(wuWpRwqty, lbwpDataRow.getNumeric("wp_rwqty"));
        } else if (lbwpDataRow.existsAndNotEmpty("wp_mjqty")) {
          wuWpMjqty = NumberUtils.add(wuWpMjqty, lbwpDataRow.getNumeric("wp_mjqty"));
        }

      }

      // 工序实例各数量扣除
      // 完成数量-->取这笔线条码的组别之和
      BigDecimal wpTqty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_tqty"), wuWpClqty);
      updateBsMoProgWp.setObject("old_wp_tqty", bsMoProgWpDataRow.getObject("wp_tqty"));
      updateBsMoProgWp.setNumeric("wp_tqty", (wpTqty));

      // 一次良率数量-->取这笔线条码中的rs字段为1且无产出工序数据的计数
      BigDecimal wpFpsqty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_fpsqty"), wuWpFpsqty);
      updateBsMoProgWp.setObject("old_wp_fpsqty", bsMoProgWpDataRow.getObject("wp_fpsqty"));
      updateBsMoProgWp.setNumeric("wp_fpsqty", wpFpsqty);

      // 成品数量-->取这笔线条码中的rs字段为1的计数
      BigDecimal wpPsqty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_psqty"), wuWpPsqty);
      updateBsMoProgWp.setObject("old_wp_psqty", bsMoProgWpDataRow.getObject("wp_psqty"));
      updateBsMoProgWp.setNumeric("wp_psqty", wpPsqty);

      // 不良数量-->取这笔线条码中的rs字段为0的计数
      BigDecimal wpNgqty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_ngqty"), wuWpNgqty);
      updateBsMoProgWp.setObject("old_wp_ngqty", bsMoProgWpDataRow.getObject("wp_ngqty"));
      updateBsMoProgWp.setNumeric("wp_ngqty", wpNgqty);

      // 按报废数量扣减,不小于0
      BigDecimal wpScqty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_scqty"), wuWpSpqty);
      // Scrap, rework and misjudged are floored at zero, but total, first-pass, good and bad are
      // not and can go negative. Example: wp_scqty 3 minus 5 scrap gives -2, stored as 0.
      if (NumberUtils.lessEqual(wpScqty, BigDecimal.ZERO)) {
        wpScqty = BigDecimal.ZERO;
      }
      updateBsMoProgWp.setObject("old_wp_scqty", bsMoProgWpDataRow.getObject("wp_scqty"));
      updateBsMoProgWp.setNumeric("wp_scqty", wpScqty);

      // 重工数量
      BigDecimal wpRwqty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_rwqty"), wuWpRwqty);
      if (NumberUtils.lessEqual(wpRwqty, BigDecimal.ZERO)) {
        wpRwqty = BigDecimal.ZERO;
      }
      updateBsMoProgWp.setObject("old_wp_rwqty", bsMoProgWpDataRow.getObject("wp_rwqty"));
      updateBsMoProgWp.setNumeric("wp_rwqty", wpRwqty);

      // 报废数量
      BigDecimal wpMjqty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_mjqty"), wuWpMjqty);
      if (NumberUtils.lessEqual(wpMjqty, BigDecimal.ZERO)) {
        wpMjqty = BigDecimal.ZERO;
      }
      updateBsMoProgWp.setObject("old_wp_mjqty", bsMoProgWpDataRow.getObject("wp_mjqty"));
      updateBsMoProgWp.setNumeric("wp_mjqty", wpMjqty);

      // 回撤数量累加
      updateBsMoProgWp.setObject("old_wp_clqty", bsMoProgWpDataRow.getNumeric("wp_clqty"));
      // The amount taken off wp_tqty is added to wp_clqty. Example: wp_tqty 10, wp_clqty 2 and a
      // group of 3 give 7 and 5.
      updateBsMoProgWp.setNumeric("wp_clqty", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_clqty"), wuWpClqty));

      startTime = System.currentTimeMillis();
      masterDaoHelper.updateTable("bs_mo_prog_wp", updateBsMoProgWp);
      endTime = System.currentTimeMillis();
      logger.info("---------------回撤 更新工序进度 -------------" + (endTime - startTime));
    }


    List<String> lastWpList = new ArrayList<>();
    if (lastClctWps != null) {
      for (DataRow lastWpDataRow : lastClctWps) {
        lastWpList.add(lastWpDataRow.getString("mo_tpwp_id"));
      }
    }

    // 判断是否是最后一道工序
    if (lastClctWps != null && lastWpList.contains(bsMoTpwpDataRow.getString("mo_tpwp_id")) && "y".equals(isWpCmp)) {
      DataRow dataRow = DataRowImpl.create();
      dataRow.setString("org_code", moInfo.getString("org_code"));
      dataRow.setString("mo_code", moInfo.getString("mo_code"));

      // 工单最后一道工序，按工单阶段、设备及工单状态判断是否扣减工单进度
      List<Integer> moStats = new ArrayList<>(2);
      moStats.add(4);
      moStats.add(5);
      // && binds tighter than ||, so a phase_type other than 2 always reduces the order progress.
      // For phase 2 it needs no bonded SMT device or include_pos 0, and also mo_stat not 4 or 5.
      if (moInfo.getInt("phase_type") != 2 || (this.checkSmtDevBjoint(moInfo) || moInfo.getInt("include_pos") == 0)
        && !moStats.contains(moInfo.getInt("mo_stat"))) {
        long startTime = System.currentTimeMillis();
        //更新工单进度
        String sql = "select org_code, mo_code, seq, t_qty\n from \n" +
          "bs_mo_prog where org_code =:org_code and mo_code =:mo_code and seq = (select max(bmp.seq) from bs_mo_prog bmp where bmp.org_code =:org_code and bmp.mo_code =:mo_code)";
        DataRow bsMoProgDataRow = masterDaoHelper.selectOne(sql, dataRow);

        DataRow updateBsMoProg = DataRowImpl.create();
        updateBsMoProg.setObject("old_org_code", bsMoProgDataRow.getObject("org_code"));
        updateBsMoProg.setObject("old_mo_code", bsMoProgDataRow.getObject("mo_code"));
        updateBsMoProg.setObject("old_seq", bsMoProgDataRow.getObject("seq"));
        updateBsMoProg.setObject("old_t_qty", bsMoProgDataRow.getObject("t_qty"));
        updateBsMoProg.setNumeric("t_qty", NumberUtils.subtract(bsMoProgDataRow.getNumeric("t_qty"), wpClqty));
        masterDaoHelper.updateTable("bs_mo_prog", updateBsMoProg);
        long endTime = System.currentTimeMillis();
        logger.info("---------------回撤 更新工单进度 -------------" + (endTime - startTime));
      }

      // This is set to "n" whenever the last-process branch runs, even when the mo_stat check left
      // bs_mo_prog unchanged. Otherwise the input flag is returned as given.
      isWpCmp = "n";
    }

    return isWpCmp;
  }

  /**
   * Returns true for any phase other than 2. For phase 2 it returns true only when no device on
   * the order's scheduled lines has dmd_type 2 and is_bjoint 'y'. moInfo supplies org_code and
   * mo_code as query parameters.
   */
  private boolean checkSmtDevBjoint(DataRow moInfo) {
    if (moInfo.getInt("phase_type") != 2) {
      return true;
    } else {
      String sql = "select b.global_id from bs_mo_sched s\n" +
        "left join bs_pl_dev a on s.org_code = a.org_code and s.pl_code = a.pl_code\n" +
        "left join bs_dev b on a.org_code = b.org_code and a.dev_code = b.dev_code\n" +
        "left join bs_dev_md c on b.org_code = c.org_code and b.dmd_code = c.dmd_code\n" +
        "WHERE s.org_code =:org_code and s.mo_code =:mo_code and c.dmd_type = 2 and b.is_bjoint = 'y'";
      DataTable dataTable = this.masterDaoHelper.select(sql, moInfo);
      return dataTable.isEmpty();
    }
  }

  /**
   * 非转出工序,或线条码没有新线条码时返回 true
   *
   * @param lbInfo                          线条码
   * @param mesMoLbwpDataRow                被回撤的这笔工序实例
   * @return boolean
   */
  private boolean hasLbCl(DataRow lbInfo, DataRow mesMoLbwpDataRow) {
    // A process with is_tf_lb "n" is always true. Otherwise the result is true only when
    // new_lb_code is present and empty.
    boolean hasLbCl = false;
    if ("n".equals(mesMoLbwpDataRow.getString("is_tf_lb"))) {
      hasLbCl = true;
    }
    if (!hasLbCl) {
      hasLbCl = lbInfo.existsAndIsEmpty("new_lb_code");
    }

    return hasLbCl;
  }

  /**
   * 回撤线条码
   *
   * @param moInfo             工单
   * @param lbInfo             线条码信息
   * @param lbwpByLbCode       线条码工序实例
   * @param lbTrackWpInfo      线条码基于工序实例的追溯信息
   * @param spareLbTrackWpInfo 线条码基于工序下的追溯信息
   * @param lastClctWps        最后一道工序
   * @param mesMoTflbDataRows        转出或育成的子线条码
   */
  private void revokeWpLb(DataRow moInfo, DataRow lbInfo, Map<String, List<DataRowImpl>> lbwpByLbCode,
                          DataRow revokeWpInfo, DataRow lbTrackWpInfo, DataRow spareLbTrackWpInfo,
                          List<DataRow> lastClctWps, DataRow mesMoLbclDataRow,
                          List<DataRowImpl> moTpwpList, List<DataRowImpl> tpstruList,
                          DataRow bsMoTpwpDataRow, List<DataRowImpl> mesMoTflbDataRows,
                          Map<String, List<String>> tfMap) {

    List<DataRowImpl> lbwpDataRows = lbwpByLbCode.get(lbInfo.getString("lb_code"));
    if ("y".equals(bsMoTpwpDataRow.getString("is_tf_lb"))
      && null != mesMoTflbDataRows && mesMoTflbDataRows.size() > 0) {
      //回撤的转出线条码或者育成线条号
      if (mesMoTflbDataRows.size() == 1) {
        // With exactly one transferred child, a child lb_qty greater than its new_lb_qty stops the
        // revoke.
        if (NumberUtils.greater(mesMoTflbDataRows.get(0).getNumeric("lb_qty"),
          mesMoTflbDataRows.get(0).getNumeric("new_lb_qty"))) {
          throw new BusinessException(messageHelper.getAsFormat("mes.msg.0516",
            new Object[]{bsMoTpwpDataRow.getString("wp_code")}));

        }
      }
      // Children are revoked only when this code's type equals the process's new_lbtype_code. Any
      // other type gets a plain recover.
      if (bsMoTpwpDataRow.getString("new_lbtype_code").equals(lbInfo.getString("lbtype_code"))) {
        //线条码回撤 还原
        lbRecover(lbInfo, bsMoTpwpDataRow, mesMoLbclDataRow, moTpwpList, tpstruList, lbwpDataRows);

        for (DataRow mesMoTflbDataRow : mesMoTflbDataRows) {
          // The same creation-to-tomorrow window bounds each child's mes_mo_lb lookup.
          mesMoTflbDataRow.setDate("before_date", moInfo.getDate("created_date"));
          mesMoTflbDataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
          String sql = "select org_code, mo_code, lb_code, lb_qty, init_lb_qty,lbtype_code, lb_grp, tmp_lb_grp, mo_tpwp_id, dev_code, wu_code, lbwp_pbdate, lbwp_pedate, wp_rs, ng_judge_type, next_mo_tpwp_id, next_wp_code, is_tf_lb, new_lbtype_code, new_lb_code, src_lb_code, src_mo_code, src_lb_type, is_split_lb, wp_rp_qty, wp_mj_qty, wp_sp_qty, wp_rw_qty, wp_pt_qty, cur_wvalue, et_side, track_num, lbwp_id, bat_lbwp_id, rma_code, is_wp_cmp, is_chg_lb, chg_mo_code, chglb_user, is_sdcl, sd_cl_user, is_cpx_pack, pallet_code, rework_tp_code, org_lb_code\n" +
            " from mes_mo_lb\n" +
            " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and created_date between :before_date and :after_date ";
          DataRow oldMesMoLbDataRow = this.masterDaoHelper.selectOne(sql, mesMoTflbDataRow);
          DataRow lbwpInfo = null;
          List<DataRow> findByMoTpwpId =
            moTpwpList.stream().filter(w -> w.getString("mo_tpwp_id").equals(oldMesMoLbDataRow.getString("mo_tpwp_id"))).collect(Collectors.toList());
          if (findByMoTpwpId.size() > 0) {
            lbwpInfo = findByMoTpwpId.get(0);
          }
          List<DataRowImpl> allMesMoLbwpList = new ArrayList<>();
          // The child's own process rows come first, then getAllMesMoLbwp adds rows reached
          // through tfMap.
          allMesMoLbwpList.addAll(lbwpByLbCode.get(oldMesMoLbDataRow.getString("lb_code")));
          this.getAllMesMoLbwp(oldMesMoLbDataRow.getString("lb_code"), lbwpByLbCode, tfMap, allMesMoLbwpList);
          boolean flag = this.checkLbRevokeLbwp(allMesMoLbwpList, revokeWpInfo, lbwpInfo);
          if (!flag && "n".equals(lbwpInfo.getString("is_ngdeal_wp"))) {
            List<DataRow> revokeWpList = new ArrayList<>();
            for (DataRow bsMoTpwp : moTpwpList) {
              if ("y".equals(bsMoTpwp.getString("is_ngdeal_wp"))) {
                continue;
              }
              // The range runs inclusively from the revoked process's seq to the child's current
              // process seq, skipping NG-handling processes.
              if (bsMoTpwp.getLong("seq") >= revokeWpInfo.getLong("seq")
                && bsMoTpwp.getLong("seq") <= lbwpInfo.getLong("seq")) {
                revokeWpList.add(bsMoTpwp);
              }
            }
            // These ids come from the parent code's process rows, not the child's.
            List<String> list =
              lbwpDataRows.stream().map(mesMoLbwp -> mesMoLbwp.getString("mo_tpwp_id")).collect(Collectors.toList());

            List<DataRow> noFindWpList =
              revokeWpList.stream().filter(revokeWp -> !list.contains(revokeWp.getString("mo_tpwp_id"))).collect(Collectors.toList());
            // Message 1092 is raised when a process in the range is missing from those rows.
            // Otherwise the failed check raises 0514.
            if (noFindWpList.size() > 0) {
              //回撤工序为线条码的不标准工序，无法回撤
              throw new BusinessException(messageHelper.getAsFormat("mes.msg.1092",
                new Object[]{oldMesMoLbDataRow.getString("lb_code"), noFindWpList.get(0).getString("wp_code")}));
            }
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514", new Object[]{lbInfo.getString("lb_code"), revokeWpInfo.getString("wp_code")}));

          }
          //根据子线条码回撤按原有逻辑回撤
          this.lbRevokeByWps(moInfo, oldMesMoLbDataRow, lbwpByLbCode,
            revokeWpInfo, lbTrackWpInfo, spareLbTrackWpInfo,
            lastClctWps, mesMoLbclDataRow, moTpwpList, tpstruList, tfMap);
          //移除数据
          DataRow deleteMesMoTflb = DataRowImpl.create();
          deleteMesMoTflb.setObject("old_org_code", mesMoTflbDataRow.getObject("org_code"));
          deleteMesMoTflb.setObject("old_mo_code", mesMoTflbDataRow.getObject("mo_code"));
          deleteMesMoTflb.setObject("old_lb_code", mesMoTflbDataRow.getObject("lb_code"));
          deleteMesMoTflb.setObject("old_new_lb_code", mesMoTflbDataRow.getObject("new_lb_code"));
          this.masterDaoHelper.deleteTable("mes_mo_tflb", deleteMesMoTflb);

        }
      } else {
        //线条码回撤
        lbRecover(lbInfo, bsMoTpwpDataRow, mesMoLbclDataRow, moTpwpList, tpstruList, lbwpDataRows);
      }
    } else {
      //线条码回撤
      lbRecover(lbInfo, bsMoTpwpDataRow, mesMoLbclDataRow, moTpwpList, tpstruList, lbwpDataRows);
    }
  }

	/**
	 * 按组回退批次与工序
	 * 
	 * @param moInfo
	 * @param allRevokeLbList
	 * @param lbwpByLbcode
	 * @param revokeWpInfo
	 * @param lbTrackWpInfo
	 * @param spareLbTrackWpInfo
	 * @param lastClctWps
	 * @param clMap
	 * @param moTpwpList
	 * @param tpstruList
	 * @param bsMoTpwpDataRow
	 * @param mesMoTflbDataRows
	 * @param tfMap
	 */
	private void revokeWpLbByGrp(DataRow moInfo, List<DataRowImpl> allRevokeLbList,
			Map<String, List<DataRowImpl>> lbwpByLbcode, DataRow revokeWpInfo, DataRow lbTrackWpInfo,
			DataRow spareLbTrackWpInfo, List<DataRow> lastClctWps, Map<String, DataRow> clMap,
			List<DataRowImpl> moTpwpList, List<DataRowImpl> tpstruList, DataRow bsMoTpwpDataRow,
			List<DataRowImpl> mesMoTflbDataRows, Map<String, List<String>> tfMap)
	{
		// No transfer step, or no transfer rows: the group is restored as-is.
		if (!("y".equals(bsMoTpwpDataRow.getString("is_tf_lb"))) || null == mesMoTflbDataRows || mesMoTflbDataRows.size() <= 0)
		{
			// 组内批次和批次在此工序上再次投入相同状况
			// 1、该工序没有关联转样信息
			// 2、该工序有关联转样信息，但是因为批次为拆分批，所以该批次在转样后生成了新批次，然后被再次投入进工序
			lbRecoverByGrp(allRevokeLbList, moInfo, bsMoTpwpDataRow, clMap, moTpwpList, tpstruList, lbwpByLbcode);
		}
		else
		{
			// 存在转样信息，则去掉取组内批次的那个批次再回退工序
			if (NumberUtils.greater(mesMoTflbDataRows.get(0).getNumeric("lb_qty"), mesMoTflbDataRows.get(0).getNumeric("new_lb_qty")))
			{
				// 转样时批次数量有多余，不能回退
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.0516", new Object[]
				{ bsMoTpwpDataRow.getString("wp_code") }));
			}
			// The whole group is judged by its first batch's type, so allRevokeLbList must not be
			// empty.
			DataRow lbInfo = allRevokeLbList.get(0);
			// The same type as new_lbtype_code means the transferred batch is the one that was fed
			// in.
			if (bsMoTpwpDataRow.getString("new_lbtype_code").equals(lbInfo.getString("lbtype_code")))
			{
				// 转样以后的批次与投入的批次类型一致，表明转样的批次已被投入
				// 执行到这里是因为投入过转样批次，所以需要做拆分批次的回退
				lbRecoverByGrp(allRevokeLbList, moInfo, bsMoTpwpDataRow, clMap, moTpwpList, tpstruList, lbwpByLbcode);
				// 判断后续在转样批次上经过的工序，在原批次上有没有作业，如果有则没投入原批次上，不可回退
				List<String> lbCodeList = mesMoTflbDataRows.stream().map(mesMoTflb -> mesMoTflb.getString("lb_code")).collect(Collectors.toList());
				// 获取拆分前的源批次的过站数据
				String sql = "select org_code, mo_code, lb_code, lb_qty, init_lb_qty, lbtype_code, lb_grp, tmp_lb_grp, mo_tpwp_id, dev_code, wu_code, lbwp_pbdate, lbwp_pedate, wp_rs, ng_judge_type, next_mo_tpwp_id, next_wp_code, is_tf_lb, new_lbtype_code, new_lb_code, src_lb_code, src_mo_code, src_lb_type, is_split_lb, wp_rp_qty, wp_mj_qty, wp_sp_qty, wp_rw_qty, wp_pt_qty, cur_wvalue, et_side, track_num, lbwp_id, bat_lbwp_id, rma_code, is_wp_cmp, is_chg_lb, chg_mo_code, chglb_user, is_sdcl, sd_cl_user, is_cpx_pack, pallet_code, rework_tp_code, org_lb_code\n"
						+ " from mes_mo_lb\n" + " where org_code =:org_code and mo_code =:mo_code and lb_code in (:lb_code) and created_date between :before_date and :after_date";
				DataRow dataRow = DataRowImpl.create();
				dataRow.setString("org_code", lbInfo.getString("org_code"));
				dataRow.setString("mo_code", lbInfo.getString("mo_code"));
				// Source records are taken from the order's creation date up to one day past
				// server time. Both ends are inclusive.
				dataRow.setDate("before_date", moInfo.getDate("created_date"));
				dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
				DataTable dataTable = new DataTable();
				// The lb_code IN list is sent in chunks of 500 and the results are gathered in one
				// table. For example, 1200 codes give three queries of 500, 500 and 200.
				List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
				for (List<String> grp : grpList)
				{
					// The same parameter row is reused, so lb_code is overwritten on each pass.
					dataRow.setObject("lb_code", grp);
					dataTable.addRows(masterDaoHelper.select(sql, dataRow).getRows());
				}
				if (dataTable.isNotEmpty())
				{
					// 有做作业数据，则自动回退
					// 先做待回退数据校验
					Set<String> allBsMoTpwpIdList = new HashSet<String>();
					// Collects every step that the transfer's source batches have records on.
					for (Map.Entry<String, List<DataRowImpl>> entry : lbwpByLbcode.entrySet())
					{
						if (lbCodeList.contains(entry.getKey()))
						{
							List<DataRowImpl> value = entry.getValue();
							// 过滤出转样批次组内批次回退的工序
							// 分组工序转样批次组批次被回退
							Set<String> set = value.stream().map(mesMoLbwp -> mesMoLbwp.getString("mo_tpwp_id")).collect(Collectors.toSet());
							allBsMoTpwpIdList.addAll(set);
						}
					}
					// 此工序及转样批次在此工序之后提交过的工序
					List<DataRowImpl> allBsMoTpwpList = moTpwpList.stream().filter(bsMoTpwp -> allBsMoTpwpIdList.contains(bsMoTpwp.getString("mo_tpwp_id")))
							.sorted(Comparator.comparing(j -> j.getLong("seq"), Comparator.reverseOrder())).collect(Collectors.toList());
					
					for (DataRow oldMesMoLbDataRow : dataTable.getRows())
					{
						DataRow lbwpInfo = null;
						// The source batch's current step definition. It stays null if its step is
						// not in the route.
						List<DataRow> findByMoTpwpId = moTpwpList.stream()
								.filter(w -> w.getString("mo_tpwp_id").equals(oldMesMoLbDataRow.getString("mo_tpwp_id"))).collect(Collectors.toList());
						if (findByMoTpwpId.size() > 0)
						{
							lbwpInfo = findByMoTpwpId.get(0);
						}
						List<DataRowImpl> allMesMoLbwpList = new ArrayList<DataRowImpl>();
						// The list starts with the batch's own records before getAllMesMoLbwp adds
						// to it with tfMap.
						allMesMoLbwpList.addAll(lbwpByLbcode.get(oldMesMoLbDataRow.getString("lb_code")));
						getAllMesMoLbwp(oldMesMoLbDataRow.getString("lb_code"), lbwpByLbcode, tfMap, allMesMoLbwpList);
						boolean flag = checkLbRevokeLbwp(allMesMoLbwpList, revokeWpInfo, lbwpInfo);
						// A failed check is an error only when the batch's current step is not an
						// NG-deal step.
						if (!flag && "n".equals(lbwpInfo.getString("is_ngdeal_wp")))
						{
							// 抛出异常提示回退批次没有投过此工序
							List<DataRow> revokeWpList = new ArrayList<DataRow>();
							// 从所有工序中找出源批次回退的工序
							for (DataRow bsMoTpwp : moTpwpList)
							{
								if ("y".equals(bsMoTpwp.getString("is_ngdeal_wp")))
								{
									continue;
								}
								// Inclusive range from the revoke step to the batch's current
								// step, leaving out NG-deal steps. For example, with revoke seq 30
								// and current seq 60, steps with seq 30 to 60 are checked.
								if (bsMoTpwp.getLong("seq") >= revokeWpInfo.getLong("seq") && bsMoTpwp.getLong("seq") <= lbwpInfo.getLong("seq"))
								{
									revokeWpList.add(bsMoTpwp);
								}
							}
							List<String> list = allMesMoLbwpList.stream().map(mesMoLbwp -> mesMoLbwp.getString("mo_tpwp_id")).collect(Collectors.toList());
							List<DataRow> noFindWpList = revokeWpList.stream().filter(revokeWp -> !list.contains(revokeWp.getString("mo_tpwp_id")))
									.collect(Collectors.toList());
							// Names the first step in that range that has no record for the source
							// batch. Only when every step has a record does the general 0514
							// message follow.
							if(noFindWpList.size() > 0) {
								throw new BusinessException(messageHelper.getAsFormat("mes.msg.1092",
										new Object[]
												{ oldMesMoLbDataRow.getString("lb_code"), noFindWpList.get(0).getString("wp_code")}));
							}
							throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514",
									new Object[]
									{ lbInfo.getString("lb_code"), revokeWpInfo.getString("wp_code") }));
						}
					}
					// 进行原批次的注册信息修改
					// 拆分前的数据已经校验完，可以做批次信息的注册修改同步删除转样信息
					Map<String, List<DataRowImpl>> newLbCodeByGroup = (Map) dataTable.stream().collect(Collectors.groupingBy(mesMoTfLb -> mesMoTfLb.getString("new_lb_code")));
					if (newLbCodeByGroup.size() > 0)
					{
						for (Map.Entry<String, List<DataRowImpl>> entry : newLbCodeByGroup.entrySet())
						{
							String newLbCode = entry.getKey();
							List<DataRowImpl> lbList = entry.getValue();
							DataRow mesMoLbCl = clMap.get(newLbCode);
							if (null != mesMoLbCl)
							{
								for (DataRowImpl tfLb : lbList)
								{
									// Each source batch takes over the combined-batch record of
									// the new batch it was split into, so lbWpRevokeByGrp finds it
									// under the source code. This changes the caller's clMap.
									clMap.put(tfLb.getString("lb_code"), mesMoLbCl);
								}
							}
						}
					}
					lbWpRevokeByGrp(moInfo, dataTable.getRows(), allBsMoTpwpList, lbwpByLbcode, revokeWpInfo, lbTrackWpInfo, spareLbTrackWpInfo, lastClctWps, clMap, moTpwpList, tpstruList, tfMap);
				}
				// 删除转样信息
				List<DataRow> deleteMesMoTflbList = new ArrayList<DataRow>();
				// Transfer rows are deleted even when no source records were found. Each row
				// passes its four key columns under the old_ prefix.
				for (DataRow mesMoTflbDataRow : mesMoTflbDataRows)
				{
					DataRow deleteMesMoTflb = DataRowImpl.create();
					deleteMesMoTflb.setObject("old_org_code", mesMoTflbDataRow.getObject("org_code"));
					deleteMesMoTflb.setObject("old_mo_code", mesMoTflbDataRow.getObject("mo_code"));
					deleteMesMoTflb.setObject("old_lb_code", mesMoTflbDataRow.getObject("lb_code"));
					deleteMesMoTflb.setObject("old_new_lb_code", mesMoTflbDataRow.getObject("new_lb_code"));
					deleteMesMoTflbList.add(deleteMesMoTflb);
				}
				masterDaoHelper.deleteTable("mes_mo_tflb", deleteMesMoTflbList);
			}
			else
			{
				// 转样以后的批次与投入的批次类型不一致，按组回退批次
				lbRecoverByGrp(allRevokeLbList, moInfo, bsMoTpwpDataRow, clMap, moTpwpList, tpstruList, lbwpByLbcode);
			}
		}
	}

	/**
	 * 回退批次与工序
	 * 
	 * @param moInfo
	 * @param lbInfo
	 * @param lbwpByLbCode
	 * @param revokeWpInfo
	 * @param lbTrackWpInfo
	 * @param spareLbTrackWpInfo
	 * @param lastClctWps
	 * @param mesMoLbclDataRow
	 * @param wpList
	 * @param tpstruList
	 * @param tfMap
	 */
	private void lbRevokeByWps(DataRow moInfo, DataRow lbInfo, Map<String, List<DataRowImpl>> lbwpByLbCode, DataRow revokeWpInfo,
			DataRow lbTrackWpInfo, DataRow spareLbTrackWpInfo, List<DataRow> lastClctWps, DataRow mesMoLbclDataRow, List<DataRowImpl> wpList,
			List<DataRowImpl> tpstruList, Map<String, List<String>> tfMap)
	{
		/**
		 * 查询批次工序数据
		 */
		List<DataRowImpl> mesMoLbwpDataRows = lbwpByLbCode.get(lbInfo.getString("lb_code"));
		// A batch with no process records has never entered the step, so it cannot be revoked.
		if (mesMoLbwpDataRows.size() == 0)
		{
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514", new Object[]
			{ lbInfo.getString("lb_code"), revokeWpInfo.getString("wp_code") }));
		}
		/**
		 * 判断批次是否被转样，若转样则先回退转样批次
		 */
		// 查询转前和转后批次
		lbInfo.setDate("before_date", moInfo.getDate("created_date"));
		lbInfo.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
		// 查询要过站的批次 所有过站工序的数组信息
		String isWpCmp = lbInfo.getString("is_wp_cmp");
		// The stop check below compares the revoke step with the last entry here. Once that step
		// has been handled and a different step comes up, the loop ends.
		List<DataRow> revokedWpList = new ArrayList<DataRow>();
		for (DataRow mesMoLbwpDataRow : mesMoLbwpDataRows)
		{
			List<DataRowImpl> findByMoTpwpId = wpList.stream()
					.filter(b -> b.getString("mo_tpwp_id").equals(mesMoLbwpDataRow.getString("mo_tpwp_id"))).collect(Collectors.toList());
			DataRow bsMoTpwpDataRow = null;
			// The step is no longer in the route, so its definition is read from the alter table
			// (alter_type = 2). If no alter row exists, an empty row is used.
			if (findByMoTpwpId.size() == 0)
			{
				// 被移动，使用工序更改表数据
				bsMoTpwpDataRow = DataRowImpl.create();
				String sql = "select mo_tpwp_alter_id, alter_type, tp_code, tp_seq, mo_tpwp_id, org_code, mo_code, wp_code, seq, is_clct_wp, is_ngdeal_wp, is_bat_exec, is_rex_bat, is_tf_lb, is_bat_qc, cl_lev_type, lbwp_dpart_type, is_retest, is_rnd_wp_type, rnd_wp_type, rnd_wp_nu, rnd_wp_de, rnd_ctl_type, is_auto_rp, bat_qc_rnd_type, wrule_code, rework_tp_code, par_wp_grp, par_wp_grp_type, lbcre_type, new_lbtype_code, lb_stdqty, lbrule_code, olbrule_code, label_temp_code, is_pspl_fst\n"
						+ " from bs_mo_tpwp_alter where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and alter_type = 2";
				// The process record itself supplies org_code, mo_code and mo_tpwp_id.
				DataTable dataTable = masterDaoHelper.select(sql, mesMoLbwpDataRow);
				if (dataTable.isNotEmpty())
				{
					DataRow bsMoTpwpAlterDataRow = dataTable.get(0);
					// Only the first alter row is used.
					bsMoTpwpDataRow.addAll(bsMoTpwpAlterDataRow);
				}
			}
			else
			{
				bsMoTpwpDataRow = findByMoTpwpId.get(0);
			}
			if (null == bsMoTpwpDataRow || "y".equals(bsMoTpwpDataRow.getString("is_ngdeal_wp")))
			{
				// 报废工序不用回退
				continue;
			}
			//判断当前待回退的工序是否已经处理过了
			if (revokedWpList.size() > 0 && (revokedWpList.get(revokedWpList.size()-1).getString("mo_tpwp_id")). equals(revokeWpInfo.getString("mo_tpwp_id")) && !(bsMoTpwpDataRow.getString("mo_tpwp_id")).equals(revokeWpInfo.getString("mo_tpwp_id"))) {
				//如果待回退工序与当前循环相等，并且不是第一次循环时，表示已经全部回退完成
				break;
			}
			// The applied-for-retest rule applies only when the revoke step has is_rnd_wp_type 2.
			if(revokeWpInfo.getInt("is_rnd_wp_type") == 2) {//申请复判
				//先获取批次工序中除申请复判工序与后续工序范围内的都不会回退
				List<String> moTpwpIdList = mesMoLbwpDataRows.stream().map(mesMoLbwp -> mesMoLbwp.getString("mo_tpwp_id")).collect(Collectors.toList());
				// break ends the whole loop, so none of the remaining records are processed
				// either.
				if(!(moTpwpIdList.contains(revokeWpInfo.getString("mo_tpwp_id"))) && (bsMoTpwpDataRow.getLong("seq")) < (revokeWpInfo.getLong("seq"))) {//如果没有投入申请复判工序，则申请复判工序后的不回退
					break;
				}
			}
			String wuCode = null; // 记录已报工工作单元代码
			if (mesMoLbwpDataRow.existsAndNotEmpty("wu_code"))
			{
				wuCode = mesMoLbwpDataRow.getString("wu_code");
			}
			List<DataRow> findRevokedByMoTpwpId = revokedWpList.stream()
					.filter(b -> b.getString("mo_tpwp_id").equals(mesMoLbwpDataRow.getString("mo_tpwp_id"))).collect(Collectors.toList());
			// Each mo_tpwp_id is revoked only once. Further records for the same step go to the
			// else branch.
			if (findRevokedByMoTpwpId.size() == 0)
			{
				revokedWpList.add(bsMoTpwpDataRow);
				List<DataRowImpl> mesMoTflbDataRows = null;
				if ("y".equals(bsMoTpwpDataRow.getString("is_tf_lb"))) // 工序为转样工序
				{
					DataRow dataRow = DataRowImpl.create();
					dataRow.setString("org_code", lbInfo.getString("org_code"));
					dataRow.setString("mo_code", lbInfo.getString("mo_code"));
					dataRow.setString("mo_tpwp_id", bsMoTpwpDataRow.getString("mo_tpwp_id"));
					dataRow.setDate("before_date", moInfo.getDate("created_date"));
					dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
					String sql = null;
					// When the batch already has the post-transfer type, it is the new batch, so
					// the transfer row is looked up by new_lb_code. Otherwise it is looked up by
					// the source lb_code.
					if (lbInfo.getString("lbtype_code").equals(bsMoTpwpDataRow.getString("new_lbtype_code")))
					{
						// 转样批次与原批次的类型一致则说明是程批转样信息
						dataRow.setString("new_lb_code", lbInfo.getString("lb_code"));
						sql = "select org_code, mo_code, lb_code, new_lb_code, lbtype_code, lb_qty, new_lbtype_code, new_lb_qty, mo_tpwp_id\n"
								+ " from mes_mo_tflb\n"
								+ " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and new_lb_code =:new_lb_code and created_date between :before_date and :after_date  and lbtype_code <> new_lbtype_code";
					}
					else
					{
						// 拆分批次
						dataRow.setString("lb_code", lbInfo.getString("lb_code"));
						sql = "select org_code, mo_code, lb_code, new_lb_code, lbtype_code, lb_qty, new_lbtype_code, new_lb_qty, mo_tpwp_id\n"
								+ " from mes_mo_tflb\n"
								+ " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code =:lb_code and created_date between :before_date and :after_date and lbtype_code <> new_lbtype_code";
					}
					mesMoTflbDataRows = masterDaoHelper.select(sql, dataRow).getRows();
					// A batch flagged as transferred must have a transfer row. Otherwise the step
					// is revoked with an empty list.
					if (mesMoTflbDataRows.size() == 0 && "y".equals(lbInfo.getString("is_tf_lb")))
					{
						throw new BusinessException(messageHelper.getAsFormat("mes.msg.1091", new Object[]
						{ lbInfo.getString("lb_code") }));
					}
				}
				// 回退该工序上的批次
				revokeWpLb(moInfo, lbInfo, lbwpByLbCode, revokeWpInfo, lbTrackWpInfo, spareLbTrackWpInfo, lastClctWps,
						mesMoLbclDataRow, wpList, tpstruList, bsMoTpwpDataRow, mesMoTflbDataRows, tfMap);
				// 批次有组批且停留在该工序，并且该工序不是客户追打和少回卡工序
				if ((hasLbCl(lbInfo, mesMoLbwpDataRow)) && mesMoLbwpDataRow.existsAndNotEmpty("wp_flow_stat")
						&& mesMoLbwpDataRow.getInt("wp_flow_stat") == 1
						&& (null == lbTrackWpInfo
								|| !(bsMoTpwpDataRow.getString("mo_tpwp_id")).equals(lbTrackWpInfo.getString("mo_tpwp_id")))
						&& (null == spareLbTrackWpInfo
								|| !(bsMoTpwpDataRow.getString("mo_tpwp_id")).equals(spareLbTrackWpInfo.getString("mo_tpwp_id"))))
				{
					// Runs only when the batch has a combined-batch record, is still at this step
					// (wp_flow_stat 1), and the step is neither the track step nor the spare track
					// step. isWpCmp is carried through each call.
					isWpCmp = revokeWpProg(moInfo, bsMoTpwpDataRow, lastClctWps, wuCode, mesMoLbwpDataRow, lbInfo, isWpCmp);
					// 如果组内批作业的校验工序没有提交 则可能作业不完整 遗失部分回退 这时应该把没有提交的工序也进行回退
					List<DataRowImpl> revokeNotClctWpList = new ArrayList<DataRowImpl>();
					List<DataRowImpl> prevNotClctWps = null; // 校验上站过程信息
					// A BusinessException from the lookup is printed and dropped. prevNotClctWps
					// then stays null and no earlier unchecked steps are revoked. Other exceptions
					// still propagate.
					try
					{
						// 针对并且投工序和单投工序  并且投工序是按组批回退的 单投就是按照实体回退
						if (bsMoTpwpDataRow.existsAndNotEmpty("par_wp_grp")) // 如果工序设置有并投工序组
						{
							String parWpGrp = bsMoTpwpDataRow.getString("par_wp_grp");
							// 取出并投工序中序号最小的工序
							List<DataRow> parWpGrps = wpList.stream().filter(b -> b.getString("par_wp_grp").equals(parWpGrp))
									.collect(Collectors.toList());
							DataRow firstParWp = parWpGrps.stream().min(Comparator.comparing(o -> o.getLong("seq"))).get();
							// Type 2 (revoke group) checks unchecked steps from the group's
							// lowest-seq step. Any other type checks from the current step.
							if (bsMoTpwpDataRow.getInt("par_wp_grp_type") == 2) // 并投工序分组类型 = 回退分组
															// par_wp_grp_type -- 1,进入分组,2回退分组
							{
								// 将批次从最小工序的状态检查到当前提交的回退工序
								prevNotClctWps = mesLbScanCheckService.getPrevNotClctWps(0, moInfo.getString("mo_code"),
										firstParWp.getString("wp_code"), "y", tpstruList);
							}
							else
							{
								prevNotClctWps = mesLbScanCheckService.getPrevNotClctWps(0, moInfo.getString("mo_code"),
										bsMoTpwpDataRow.getString("wp_code"), "y", tpstruList);
							}
						}
						else
						{
							prevNotClctWps = mesLbScanCheckService.getPrevNotClctWps(0, moInfo.getString("mo_code"),
									bsMoTpwpDataRow.getString("wp_code"), "y", tpstruList);
						}
					}
					catch (BusinessException e)
					{
						e.printStackTrace();
					}
					if (null != prevNotClctWps && prevNotClctWps.size() > 0) // 有需要回退的未校验工序
					{
						revokeNotClctWpList.addAll(prevNotClctWps);
					}

					// 末工序时获取后续未校验工序信息
					if (bsMoTpwpDataRow.existsAndNotEmpty("is_last_wp") && "y".equals(bsMoTpwpDataRow.getString("is_last_wp"))) // 工序是否为末工序
					{
						// The last step also collects the unchecked steps after it.
						List<DataRowImpl> nextNotClctWps = mesLbScanCheckService.getNextNotClctWps(0, moInfo.getString("mo_code"),
								bsMoTpwpDataRow.getString("wp_code"), "y", tpstruList);
						if (null != nextNotClctWps && nextNotClctWps.size() > 0)
						{
							revokeNotClctWpList.addAll(nextNotClctWps);
						}
					}

					if (revokeNotClctWpList.size() > 0)
					{
						for (DataRow revokeNotClctWp : revokeNotClctWpList)
						{
							// 如果当前未校验工序是客户追货 || 当前未校验工序是少回卡工序
							if ((null != lbTrackWpInfo && revokeNotClctWp.getString("mo_tpwp_id").equals(lbTrackWpInfo.getString("mo_tpwp_id")))
									|| (null != spareLbTrackWpInfo && revokeNotClctWp.getString("mo_tpwp_id").equals(spareLbTrackWpInfo.getString("mo_tpwp_id"))))
							{
								// Track and spare track steps are never revoked here.
								continue;
							}
							// Synthetic process record with wp_rs 1 and no work unit, used for
							// steps the batch has no record on.
							DataRow lbwpDataRow = DataRowImpl.create();
							lbwpDataRow.setInt("wp_rs", 1);
							isWpCmp = revokeWpProg(moInfo, revokeNotClctWp, lastClctWps, null, lbwpDataRow, lbInfo, isWpCmp);
						}
					}
				}
			}
			else
			{
				// 用户扫描进入该工序时，拆分数量大于该工序进站批数量，被拆分后的批次按照拆分数量，分配到不同人员摆放，只更改摆放信息。
				if (bsMoTpwpDataRow.getInt("lbwp_dpart_type") == 1 && mesMoLbwpDataRow.getInt("wp_flow_stat") == 0)
				{
					// A repeat record on a split-placement step (lbwp_dpart_type 1, wp_flow_stat
					// 0) only adds a placement detail row with a new id and cl_tpwp_seq fixed at
					// 1.
					DataRow mesMoLbClDtAdd = DataRowImpl.create();
					mesMoLbClDtAdd.setString("lbcl_id", uuidHelper.next());
					mesMoLbClDtAdd.setString("lb_code", mesMoLbwpDataRow.getString("lb_code"));
					mesMoLbClDtAdd.setLong("cl_tpwp_seq", 1L);
					mesMoLbClDtAdd.setString("cl_mo_tpwp_id", mesMoLbwpDataRow.getString("mo_tpwp_id"));
					mesMoLbClDtAdd.setString("cl_dev_code", mesMoLbwpDataRow.getString("dev_code"));
					mesMoLbClDtAdd.setString("cl_wu_code", mesMoLbwpDataRow.getString("wu_code"));
					mesMoLbClDtAdd.setString("lbwp_id", mesMoLbwpDataRow.getString("lbwp_id"));
					masterDaoHelper.insertTable("mes_mo_lbcl_dt", mesMoLbClDtAdd);
				}
			}
		}
	}

    /**
     * Rolls back progress for a group of labels, one step of curBsMoTpwpList at a time and in list
     * order, until the step in revokeWpInfo has been handled. allRevokeLb must not be empty. The
     * is_wp_cmp of its first label is the starting value, and each progress revoke below passes
     * the value on to the next.
     */
    private void lbWpRevokeByGrp(DataRow moInfo, List<DataRowImpl> allRevokeLb,
                                 List<DataRowImpl> curBsMoTpwpList,
                                 Map<String, List<DataRowImpl>> lbwpByLbCode, DataRow revokeWpInfo, DataRow lbTrackWpInfo, DataRow spareLbTrackWpInfo
            , List<DataRow> lastClctWps, Map<String, DataRow> mesMoLbclMap, List<DataRowImpl> wpList, List<DataRowImpl> tpstruList, Map<String, List<String>> tfMap) {

        DataRow lbInfo = allRevokeLb.get(0);
        String isWpCmp = lbInfo.getString("is_wp_cmp");

        List<DataRow> revokedWpList = new ArrayList<>();

        for (DataRowImpl curBsMoTpwp : curBsMoTpwpList) {

            // Once the last revoked step is the revoke step, the first different step ends the
            // loop. Steps listed after the revoke step are never touched.
            if (revokedWpList.size() > 0 &&
                    revokedWpList.get(revokedWpList.size() - 1).getString("mo_tpwp_id").equals(revokeWpInfo.getString("mo_tpwp_id")) &&
                        !curBsMoTpwp.getString("mo_tpwp_id").equals(revokeWpInfo.getString("mo_tpwp_id"))) {
                break;
            }

            if (revokeWpInfo.getInt("is_rnd_wp_type") == 2) {
                List<String> moTpwpIdList = curBsMoTpwpList.stream().map(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id")).collect(Collectors.toList());
                // This is a return, not a break. When is_rnd_wp_type is 2 and the revoke step is
                // not in the list, reaching any step with a lower seq ends the whole method.
                if (!moTpwpIdList.contains(revokeWpInfo.getString("mo_tpwp_id")) && curBsMoTpwp.getLong("seq") < revokeWpInfo.getLong("seq")) {
                    return;
                }
            }


            // Each mo_tpwp_id is processed once, even if it appears several times in the list.
            List<DataRow> findRevokedByMoTpwpId = revokedWpList.stream().filter(b -> b.getString("mo_tpwp_id").equals(curBsMoTpwp.getString("mo_tpwp_id"))).collect(Collectors.toList());
            if (findRevokedByMoTpwpId.size() == 0) {
                //没撤销过

            } else {
                continue;
            }
            revokedWpList.add(curBsMoTpwp);


            List<String> lbCodeList = allRevokeLb.stream().map(mesMoLb -> mesMoLb.getString("lb_code")).collect(Collectors.toList());

            List<String> curLbCodeList = new ArrayList<>();
            List<DataRowImpl> curMesMoLbwpList = new ArrayList<>();
            List<DataRow> mesMoLbClDtList = new ArrayList<>(lbCodeList.size());

            for (Map.Entry<String, List<DataRowImpl>> entry : lbwpByLbCode.entrySet()) {
                String lbCode = entry.getKey();
                if (lbCodeList.contains(lbCode)) {
                    List<DataRowImpl> lbCodeMesMoLbwpList = entry.getValue();
                    List<DataRowImpl> temp = lbCodeMesMoLbwpList.stream().filter(mesMoLbwp -> mesMoLbwp.getString("mo_tpwp_id").equals(curBsMoTpwp.getString("mo_tpwp_id")))
                            .collect(Collectors.toList());
                    if (temp.size() > 0) {
                        curLbCodeList.add(lbCode);
                    }

                    // A label with more than one row on a step whose lbwp_dpart_type is 1 keeps
                    // only its rows with wp_flow_stat 1. The first of these becomes a
                    // mes_mo_lbcl_dt record with cl_tpwp_seq 1.
                    if (temp.size() > 1 && curBsMoTpwp.getInt("lbwp_dpart_type") == 1) {
                        temp = temp.stream().filter(mesMoLbwp -> mesMoLbwp.getInt("wp_flow_stat") == 1).collect(Collectors.toList());

                        DataRow curMesMoLbwpDataRow = temp.get(0);

                        DataRow mesMoLbClDtAdd = DataRowImpl.create();
                        mesMoLbClDtAdd.setString("lbcl_id", uuidHelper.next());
                        mesMoLbClDtAdd.setString("lb_code", curMesMoLbwpDataRow.getString("lb_code"));
                        mesMoLbClDtAdd.setLong("cl_tpwp_seq", 1L);
                        mesMoLbClDtAdd.setString("cl_mo_tpwp_id", curMesMoLbwpDataRow.getString("mo_tpwp_id"));
                        mesMoLbClDtAdd.setString("cl_dev_code", curMesMoLbwpDataRow.getString("dev_code"));
                        mesMoLbClDtAdd.setString("cl_wu_code", curMesMoLbwpDataRow.getString("wu_code"));
                        mesMoLbClDtAdd.setString("lbwp_id", curMesMoLbwpDataRow.getString("lbwp_id"));
                        mesMoLbClDtList.add(mesMoLbClDtAdd);
                    }

                    // A label with no row on this step adds nothing here.
                    curMesMoLbwpList.addAll(temp);
                }
            }

            if (mesMoLbClDtList.size() > 0) {
                masterDaoHelper.insertTable("mes_mo_lbcl_dt", mesMoLbClDtList);
            }

            List<DataRowImpl> curRevokeLbList = allRevokeLb.stream().filter(revokeLb -> curLbCodeList.contains(revokeLb.getString("lb_code"))).collect(Collectors.toList());
            // lbInfo now comes from the first label that has a row on the current step. It drives
            // the label type comparison and the hasLbCl check below. At least one revoked label is
            // expected to have such a row.
            lbInfo = curRevokeLbList.get(0);

            List<DataRowImpl> mesMoTflbDataRows = new ArrayList<>();
            // 查找转份数据
            if ("y".equals(curBsMoTpwp.getString("is_tf_lb"))) {
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", moInfo.getString("org_code"));
                dataRow.setString("mo_code", moInfo.getString("mo_code"));
                dataRow.setString("mo_tpwp_id", curBsMoTpwp.getString("mo_tpwp_id"));
                dataRow.setDate("before_date", moInfo.getDate("created_date"));
                // The window runs from the order's creation to one day past server time, so
                // transfer records created today fall inside it.
                dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
                String sql = null;
                // If the label type already equals the step's new type, the labels are the
                // products of the transfer and are matched on new_lb_code. Otherwise they are the
                // sources and are matched on lb_code.
                if (lbInfo.getString("lbtype_code").equals(curBsMoTpwp.getString("new_lbtype_code"))) {
                    // The IN list holds at most 500 codes per query. For example, 1200 codes run
                    // as 3 queries of 500, 500 and 200.
                    List<List<String>> grpList = BsUtils.splitList(curLbCodeList, 500);
                    sql = "select org_code, mo_code, lb_code, new_lb_code, lbtype_code, lb_qty, new_lbtype_code, new_lb_qty, mo_tpwp_id\n" +
                            " from mes_mo_tflb\n" +
                            " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and new_lb_code in (:new_lb_code) and created_date between :before_date and :after_date";
                    for (List<String> grp : grpList) {
                        dataRow.setObject("new_lb_code", grp);
                        mesMoTflbDataRows.addAll(masterDaoHelper.select(sql, dataRow).getRows());
                    }
                    Map<String, List<DataRowImpl>> curTfMap = mesMoTflbDataRows.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("new_lb_code")));
                    List<String> newLbCodeList = new ArrayList<>(curTfMap.keySet());
                    // Any code left over has no transfer record. The first one is reported and the
                    // whole revoke fails.
                    curLbCodeList.removeAll(newLbCodeList);
                    if (curLbCodeList.size() > 0) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.1091", curLbCodeList.get(0)));
                    }

                } else {
                    List<List<String>> grpList = BsUtils.splitList(curLbCodeList, 500);
                    sql = "select org_code, mo_code, lb_code, new_lb_code, lbtype_code, lb_qty, new_lbtype_code, new_lb_qty, mo_tpwp_id\n" +
                            " from mes_mo_tflb\n" +
                            " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code in (:lb_code) and created_date between :before_date and :after_date";
                    for (List<String> grp : grpList) {
                        dataRow.setObject("lb_code", grp);
                        mesMoTflbDataRows.addAll(masterDaoHelper.select(sql, dataRow).getRows());
                    }
                    Map<String, List<DataRowImpl>> curTfMap = mesMoTflbDataRows.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("lb_code")));
                    List<String> newLbCodeList = new ArrayList<>(curTfMap.keySet());
                    curLbCodeList.removeAll(newLbCodeList);
                    if (curLbCodeList.size() > 0) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.1091", curLbCodeList.get(0)));
                    }
                }
            }

            // mesMoTflbDataRows stays empty when the step is not a transfer step.
            revokeWpLbByGrp(moInfo, curRevokeLbList, lbwpByLbCode, revokeWpInfo, lbTrackWpInfo, spareLbTrackWpInfo, lastClctWps, mesMoLbclMap, wpList, tpstruList, curBsMoTpwp, mesMoTflbDataRows, tfMap);

            // The first progress row stands for the whole group in the circulation card check.
            DataRow mesMoLbwpDataRow = curMesMoLbwpList.get(0);

            if (hasLbCl(lbInfo, mesMoLbwpDataRow)) {
                // 有流转卡
                if (mesMoLbwpDataRow.getInt("wp_flow_stat") == 1 &&
                        (null == lbTrackWpInfo || !curBsMoTpwp.getString("mo_tpwp_id").equals(lbTrackWpInfo.getString("mo_tpwp_id"))) &&
                            (null == spareLbTrackWpInfo || !curBsMoTpwp.getString("mo_tpwp_id").equals(spareLbTrackWpInfo.getString("mo_tpwp_id")))) {
                    isWpCmp = revokeWpProgByGrp(moInfo, curBsMoTpwp, lastClctWps, curMesMoLbwpList, isWpCmp);

                    //找到该标签前后工序的进度
                    List<DataRowImpl> revokeNotClctWpList = new ArrayList<>();
                    List<DataRowImpl> prevNotClctWps = null;
                    // A BusinessException from the lookup is printed and dropped. prevNotClctWps
                    // then stays null, and no earlier steps are revoked.
                    try { // 前面工序没有汇报
                        if (curBsMoTpwp.existsAndNotEmpty("par_wp_grp")) {
                            String parWpGrp = curBsMoTpwp.getString("par_wp_grp");
                            List<DataRow> parWpGrps = wpList.stream().filter(b -> b.getString("par_wp_grp").equals(parWpGrp)).collect(Collectors.toList());
                            DataRow firstParWp = parWpGrps.stream().min(Comparator.comparing(o -> o.getLong("seq"))).get();
                            // With par_wp_grp_type 2, the lookup starts from the lowest-seq step
                            // of the parallel group. In every other case it starts from the
                            // current step.
                            if (curBsMoTpwp.getInt("par_wp_grp_type") == 2) {
                                prevNotClctWps = mesLbScanCheckService.getPrevNotClctWps(0, moInfo.getString("mo_code"), firstParWp.getString("wp_code"), "y", tpstruList);
                            } else {
                                prevNotClctWps = mesLbScanCheckService.getPrevNotClctWps(0, moInfo.getString("mo_code"), curBsMoTpwp.getString("wp_code"), "y", tpstruList);
                            }
                        } else {
                            prevNotClctWps = mesLbScanCheckService.getPrevNotClctWps(0, moInfo.getString("mo_code"), curBsMoTpwp.getString("wp_code"), "y", tpstruList);
                        }
                    } catch (BusinessException e) {
                        e.printStackTrace();
                    }
                    if (null != prevNotClctWps && prevNotClctWps.size() > 0) {
                        revokeNotClctWpList.addAll(prevNotClctWps);
                    }
                    //最后工序还要找后面未采集的工序
                    if ("y".equals(curBsMoTpwp.getString("is_last_wp"))) {

                        List<DataRowImpl> nextNotClctWps = mesLbScanCheckService.getNextNotClctWps(0, moInfo.getString("mo_code"), curBsMoTpwp.getString("wp_code"), "y", tpstruList);
                        if (null != nextNotClctWps && nextNotClctWps.size() > 0) {
                            revokeNotClctWpList.addAll(nextNotClctWps);
                        }
                    }

                    // 撤销前后未采集工序的进度
                    if (revokeNotClctWpList.size() > 0) {
                        for (DataRow revokeNotClctWp : revokeNotClctWpList) {
                            // Steps that are still to be collected keep their progress.
                            if (null != lbTrackWpInfo && revokeNotClctWp.getString("mo_tpwp_id").equals(lbTrackWpInfo.getString("mo_tpwp_id")) ||
                                    null != spareLbTrackWpInfo && revokeNotClctWp.getString("mo_tpwp_id").equals(spareLbTrackWpInfo.getString("mo_tpwp_id"))) {
                                //需要采集的工序
                                continue;
                            } else {
                                // These rows are changed in place. Every later revoke call in this
                                // method sees wp_rs 1 and an empty wu_code.
                                for (DataRow curLbwpDataRow : curMesMoLbwpList) {
                                    curLbwpDataRow.setInt("wp_rs", 1);
                                    curLbwpDataRow.setString("wu_code", null);
                                }
                                isWpCmp = revokeWpProgByGrp(moInfo, revokeNotClctWp, lastClctWps, curMesMoLbwpList, isWpCmp);
                            }
                        }
                    }
                }
            }
        }
    }

    @MasterTransactional
    public void lbRevokeByGrps(DataRow mesMoLbclDataRow, DataRow moInfo, DataRow mesMoLbDataRow, DataRow revokeBsMoTpwpDataRow) {
        // Rows in mes_mo_lb are deleted before the revoke, and only for a composite pack label
        // that carries a non-empty del_cpx_lb list.
        if ("y".equals(mesMoLbDataRow.getString("is_cpx_pack")) && mesMoLbDataRow.existsAndNotEmpty("del_cpx_lb")) {
            List<DataRow> delCpxLbList = mesMoLbDataRow.getObject("del_cpx_lb", List.class);
            masterDaoHelper.deleteTable("mes_mo_lb", delCpxLbList);
        }
        lbRevoke(mesMoLbclDataRow, moInfo, mesMoLbDataRow, revokeBsMoTpwpDataRow);
    }

    /**
     * Revokes the given lots back to the step in revokeBsMoTpwpDataRow. revokeLbList must not be
     * empty, because the first lot is read for is_wp_cmp, mo_tpwp_id and src_lb_type and stands
     * for the whole list. moInfo must carry mo_tpwps, mo_tpstrus, created_date and phase_type.
     */
    @MasterTransactional
    public void lbRevoke(DataRow mesMoLbclDataRow, DataRow moInfo, List<DataRowImpl> revokeLbList, DataRow revokeBsMoTpwpDataRow) {

        String orgCode = moInfo.getString("org_code");
        String moCode = moInfo.getString("mo_code");
        List<String> lbCodeList = revokeLbList.stream().map(revokeLb -> revokeLb.getString("lb_code")).collect(Collectors.toList());

        DataRow params = DataRowImpl.create();
        params.setString("org_code", orgCode);
        params.setString("mo_code", moCode);
        DataTable curLbs = new DataTable();
        curLbs.addRows(revokeLbList);
        params.setObject("cur_lbs", curLbs);
        params.setString("revoke_wp_code", revokeBsMoTpwpDataRow.getString("wp_code"));
        // The before-save hook sees the lots being revoked, before any check or write. The same
        // params row later gets the inserted records for the after-save hook.
        checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesWpRevokeBeforeSaveForApi(params));

        //已完工的批号若存在于mes_mo_sin_lb中,则不允许退回
        if ("y".equals(revokeLbList.get(0).getString("is_wp_cmp"))) {
            // The date window runs from the order's creation to one day past the server clock, so
            // rows created moments ago are still inside it. Matching on ext_lb_code as well as
            // lb_code catches lots recorded under either code.
            String sql = "select mmsl.lb_code, mmsl.sin_code  " +
                    "from mes_mo_sin_lb mmsl\n" +
                    " where mmsl.org_code =:org_code and mmsl.mo_code =:mo_code and mmsl.created_date between :before_date and :after_date and  (mmsl.lb_code in (:lb_code) or mmsl.ext_lb_code in (:lb_code))";
            // Keeps each IN list to at most 500 codes. For example, 1,200 codes run three queries
            // of 500, 500 and 200.
            List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("org_code", orgCode);
            dataRow.setString("mo_code", moCode);
            dataRow.setDate("before_date", moInfo.getDate("created_date"));
            dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
            for (List<String> grp : grpList) {
                dataRow.setObject("lb_code", grp);
                DataTable dataTable = masterDaoHelper.select(sql, dataRow);
                if (dataTable.isNotEmpty()) {
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0137",
                            dataTable.get(0).getString("lb_code"),
                            dataTable.get(0).getString("sin_code")));
                }
            }
        }

        //实际的工单工序
        List<DataRowImpl> wpList = (List<DataRowImpl>) moInfo.getObject("mo_tpwps", List.class);

        //实际工单工序收集位置
        List<DataRowImpl> tpstruList = (List<DataRowImpl>) moInfo.getObject("mo_tpstrus", List.class);

        //批号跟踪工序信息
        DataRow lbTrackWpInfo = null;
        //备用批号跟踪信息
        DataRow spareLbTrackWpInfo = null;
        // Tracking info is loaded only for phase_type 2. Otherwise both stay null when passed to
        // lbWpRevokeByGrp.
        if (moInfo.getInt("phase_type") == 2) {
            if (moInfo.existsAndNotEmpty("lb_track_wp_info")) {
                lbTrackWpInfo = moInfo.getObject("lb_track_wp_info", DataRow.class);
            }
            if (moInfo.existsAndNotEmpty("spare_lbtrack_lb_info")) {
                spareLbTrackWpInfo = moInfo.getObject("spare_lbtrack_lb_info", DataRow.class);
            }
        }
        //批号信息
        DataRow lbInfo = revokeLbList.get(0);
        //退回工序
        DataRow revokeWpInfo = null;

        //批号当前所在工序
        DataRow lbwpInfo = null;
        //查找退回工序
        List<DataRow> findByWpCode = wpList.stream().filter(b -> b.getString("mo_tpwp_id").equals(revokeBsMoTpwpDataRow.getString("mo_tpwp_id"))).collect(Collectors.toList());
        if (null != findByWpCode && findByWpCode.size() > 0) {
            revokeWpInfo = findByWpCode.get(0);

            //当前批号的最新上过的工序
            String moTpwpId = lbInfo.getString("mo_tpwp_id");
            List<DataRow> findByMoTpwpId = wpList.stream().filter(w -> w.getString("mo_tpwp_id").equals(moTpwpId)).collect(Collectors.toList());
            if (findByMoTpwpId.size() > 0) {
                lbwpInfo = findByMoTpwpId.get(0);
            }
            if (lbwpInfo == null) {
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0819", lbInfo.getString("lb_code")));
            }

            //获取组合批号信息
            Map<String, List<String>> tfMap = new HashMap<>(lbCodeList.size());
            Set<String> lbCodes = new HashSet<>();
            lbCodes.addAll(lbCodeList);
            // Lots with src_lb_type 2 skip the combined-lot lookup, so tfMap stays empty and
            // lbCodes holds only the requested codes.
            if (lbInfo.getInt("src_lb_type") != 2) {
                this.getTfLbsPrev(moInfo, lbCodeList, lbCodes, tfMap);
            }

            //批号上过的所有工序
            List<DataRowImpl> lbwpDataRows = mesLbScanCheckService.getLbwpsByLbs(moInfo, new ArrayList<>(lbCodes));
            if ("y".equals(lbwpInfo.getString("is_ngdeal_wp"))) {
                List<List<String>> grpList = BsUtils.splitList(new ArrayList<>(lbCodes), 500);
                String sql = "select m.lbwp_id, m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.mo_tpwp_id, m.wp_code, m.pl_code, m.dev_code, m.wu_code, m.wp_rs, m.ng_judge_type, m.next_mo_tpwp_id, m.is_tf_lb, m.wp_rp_qty, m.wp_mj_qty, m.wp_sp_qty, m.wp_rw_qty, m.wp_flow_stat, m.retest_stat, m.is_wp_cmp, m.pre_mo_tpwp_id, m.pre_wp_code\n" +
                        " from mes_mo_lbwp m\n" +
                        " where m.org_code =:org_code and m.mo_code =:mo_code and m.mo_tpwp_id =:mo_tpwp_id and m.lb_code in (:lb_code) and m.created_date between :before_date and :after_date and m.rework_tp_code is not null";
                DataRow dataRow = new DataRowImpl();
                dataRow.setString("org_code", orgCode);
                dataRow.setString("mo_code", moCode);
                dataRow.setString("mo_tpwp_id", lbwpInfo.getString("mo_tpwp_id"));
                dataRow.setDate("before_date", moInfo.getDate("created_date"));
                dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
                for (List<String> grp : grpList) {
                    dataRow.setObject("lb_code", grp);
                    DataTable dataTable = masterDaoHelper.select(sql, dataRow);
                    if (dataTable.isNotEmpty()) {
                        lbwpDataRows.addAll(dataTable.getRows());
                    }
                }
                //不良处理工序按lbwp_id倒序排序
                lbwpDataRows = lbwpDataRows.stream().sorted(Comparator.comparing(j -> j.getString("lbwp_id"), Comparator.reverseOrder())).collect(Collectors.toList());
            }

            //根据批号对工序分组
            Map<String, List<DataRowImpl>> lbwpByLbcode = lbwpDataRows.stream().collect(Collectors.groupingBy(mesMoLbwp -> mesMoLbwp.getString("lb_code")));
            for (Map.Entry<String, List<DataRowImpl>> entry : lbwpByLbcode.entrySet()) {
                if (entry.getValue().size() == 0) {
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0514", entry.getKey(), revokeWpInfo.getString("wp_code")));
                }
            }

            List<DataRow> noNeedRevokeLbList = new ArrayList<>();
            for (DataRow revokeLb : revokeLbList) {
                List<DataRowImpl> allMesMoLbwpList = new ArrayList<>();
                allMesMoLbwpList.addAll(lbwpByLbcode.get(revokeLb.getString("lb_code")));
                //加入组合批号的工序记录
                getAllMesMoLbwp(revokeLb.getString("lb_code"), lbwpByLbcode, tfMap, allMesMoLbwpList);
                boolean flag = checkLbRevokeLbwp(allMesMoLbwpList, revokeWpInfo, lbwpInfo);
                if (!flag) {
                    //当前工序不是不良处理工序
                    if ("n".equals(lbwpInfo.getString("is_ngdeal_wp"))) {
                        // For a lot at a normal step, this collects the non-NG steps from the
                        // revoke step to the current step, inclusive by seq. The first one the
                        // lot, including its combined lots, has no record for is named in
                        // mes.msg.1092. If there is none, mes.msg.0514 is raised instead.
                        List<DataRow> revokeWpList = new ArrayList<>();
                        for (DataRow bsMoTpwp : wpList) {
                            if ("y".equals(bsMoTpwp.getString("is_ngdeal_wp"))) {
                                continue;
                            }
                            // 退回工序与当前工序之间的工序
                            if ((bsMoTpwp.getLong("seq") >= revokeWpInfo.getLong("seq")) && (bsMoTpwp.getLong("seq") <= lbwpInfo.getLong("seq"))) {
                                revokeWpList.add(bsMoTpwp);
                            }
                        }
                        List<String> list = allMesMoLbwpList.stream().map(mesMoLbwp -> mesMoLbwp.getString("mo_tpwp_id")).collect(Collectors.toList());

                        //批号未上过的工序
                        List<DataRow> noFindWpList = revokeWpList.stream().filter(revokeWp -> !list.contains(revokeWp.getString("mo_tpwp_id"))).collect(Collectors.toList());
                        if (noFindWpList.size() > 0) {
                            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1092",
                                    revokeLb.getString("lb_code"),
                                    noFindWpList.get(0).getString("wp_code")));
                        } else {
                            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0514", revokeLb.getString("lb_code"), revokeWpInfo.getString("wp_code")));
                        }
                    } else {
                        //过滤掉当前工序的记录
                        String curBsMoTpwpId = lbwpInfo.getString("mo_tpwp_id");
                        // With the current NG-handling step's records removed, temp.get(0) is the
                        // first remaining record in the lbwp_id-descending order set above, and
                        // its step is compared with the revoke step. For example, if that step has
                        // seq 30, revoking to seq 20 is refused unless is_rnd_wp_type is 2, while
                        // revoking to seq 30 or 40 drops the lot as needing no revoke. If temp is
                        // empty or its step is not among the order's steps, the lot stays in the
                        // list unchecked.
                        List<DataRowImpl> temp = allMesMoLbwpList.stream().filter(mesMoLbwp -> !mesMoLbwp.getString("mo_tpwp_id").equals(curBsMoTpwpId)).collect(Collectors.toList());
                        //当前工序是不良处理工序，那么需要比较批号的所在工序和退回的工序
                        if (temp.size() > 0) {
                            List<DataRowImpl> curBsMoTpwpList = wpList.stream().filter(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id").equals(temp.get(0).getString("mo_tpwp_id"))).collect(Collectors.toList());
                            if (curBsMoTpwpList.size() > 0) {
                                if (revokeWpInfo.getLong("seq") < curBsMoTpwpList.get(0).getLong("seq")) {
                                    if (revokeWpInfo.getInt("is_rnd_wp_type") != 2) {
                                        throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0514", lbInfo.getString("lb_code"), revokeWpInfo.getString("wp_code")));
                                    }
                                } else {
                                    //该批次不需要退回
                                    noNeedRevokeLbList.add(revokeLb);
                                }
                            }
                        }
                    }
                }
            }
            //删除不需要退回的批号
            if (noNeedRevokeLbList.size() > 0) {
                // This removes rows from the caller's own list. Dropped lots get no record in
                // clMap and are skipped in the insert loop.
                revokeLbList.removeAll(noNeedRevokeLbList);
            }
            //如果全部不需要退回，直接返回
            if (revokeLbList.size() == 0) {
                // Returning here skips the disposal inserts and the after-save hook.
                return;
            }

            //批号所上过的工序
            Set<String> allBsMoTpwpIdList = new HashSet<>();
            // Only the requested lot codes contribute step ids here, not the combined codes added
            // to lbCodes.
            for (Map.Entry<String, List<DataRowImpl>> entry : lbwpByLbcode.entrySet()) {
                if (lbCodeList.contains(entry.getKey())) {
                    List<DataRowImpl> value = entry.getValue();
                    Set<String> set = value.stream().map(mesMoLbwp -> mesMoLbwp.getString("mo_tpwp_id")).collect(Collectors.toSet());
                    allBsMoTpwpIdList.addAll(set);
                }
            }

            //批号所上过的非不良处理工序,按seq倒序
            List<DataRowImpl> allBsMoTpwpList = wpList.stream().filter(bsMoTpwp -> allBsMoTpwpIdList.contains(bsMoTpwp.getString("mo_tpwp_id")) && "n".equals(bsMoTpwp.getString("is_ngdeal_wp"))).sorted(Comparator.comparing(j -> j.getLong("seq"), Comparator.reverseOrder())).collect(Collectors.toList());

            //获取批号所在的扣留关联批次
            List<DataRowImpl> sdclLbList = revokeLbList.stream().filter(revokeLb -> "y".equals(revokeLb.getString("is_sdcl"))).collect(Collectors.toList());
            if (sdclLbList.size() > 0) {
                List<String> sdclLbCodeList = sdclLbList.stream().map(sdclLb -> sdclLb.getString("lb_code")).collect(Collectors.toList());
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", orgCode);
                dataRow.setString("mo_code", moCode);
                dataRow.setDate("before_date", moInfo.getDate("created_date"));
                dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
                String sql = "select mmsl.org_code, mmsl.sdcl_code, mmsl.lb_code\n" +
                        " from mes_mo_sdcl mms\n" +
                        " left join mes_mo_sdcl_lb mmsl on mms.org_code = mmsl.org_code and mms.sdcl_code = mmsl.sdcl_code" +
                        " where mms.org_code =:org_code and mms.mo_code =:mo_code and mms.sdcl_stat != 3 and mms.created_date between :before_date and :after_date" +
                        " and (mmsl.lb_code in (:lb_code) or mmsl.ext_lb_code in (:lb_code))";

                DataTable dataTable = new DataTable();
                DataTable grpDataTable;
                // Queries in groups of 500 and gathers every group into one table.
                List<List<String>> grpList = BsUtils.splitList(sdclLbCodeList, 500);
                for (List<String> grp : grpList) {
                    dataRow.setObject("lb_code", grp);
                    grpDataTable = masterDaoHelper.select(sql, dataRow);
                    dataTable.addRows(grpDataTable.getRows());
                }
                if (dataTable.isNotEmpty()) {
                    Map<String, List<DataRowImpl>> sdclGrp = dataTable.getRows().stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("sdcl_code")));
                    for (Map.Entry<String, List<DataRowImpl>> entry : sdclGrp.entrySet()) {
                        //查询扣留单
                        DataRow mesMoSdcl = DataRowImpl.create();
                        mesMoSdcl.setString("org_code", orgCode);
                        mesMoSdcl.setString("sdcl_code", entry.getKey());
                        sql = "select org_code, sdcl_code, mo_code, sd_mo_tpwp_id, sd_cl_user, sd_cl_date, lb_qty, sdcl_stat, qc_mo_tpwp_id, cl_lev_type, cl_code, cl_rs, mrb_code, mrb_rs, ck_cl_user, ck_cl_date from mes_mo_sdcl\n" +
                                " where org_code =:org_code and sdcl_code =:sdcl_code";
                        // Rereads the hold order header. Status 3 is refused.
                        mesMoSdcl = masterDaoHelper.selectOne(sql, mesMoSdcl);
                        if (mesMoSdcl.getInt("sdcl_stat") == 3) {
                            throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(mesMoSdcl, "sdcl_code", "sdcl_stat"));
                        }
                        //若扣留单存在相关信访单也要从扣留通知单、信访单及其子对象抽出
                        DataRow qcCl = checkHelper.checkData("qc_cl", mesMoSdcl, 0L);
                        if (null != qcCl) {
                            //抽出情况的不用删除
                            if (qcCl.getInt("cl_stat") != 3) {
                                List<DataRowImpl> mesMoSdclLbList = entry.getValue();
                                List<DataRow> deleteQcLpnList = new ArrayList<>(mesMoSdclLbList.size());
                                List<DataRow> deleteMesMoSdclLbList = new ArrayList<>(mesMoSdclLbList.size());

                                sdclLbCodeList = mesMoSdclLbList.stream().map(mesMoSdclLb -> mesMoSdclLb.getString("lb_code")).collect(Collectors.toList());
                                dataRow = DataRowImpl.create();
                                dataRow.setString("org_code", orgCode);
                                dataRow.setString("cl_code", qcCl.getString("cl_code"));
                                dataTable = new DataTable();
                                sql = "select org_code, cl_code, lpn, seq, init_lqty from qc_cl_lpn\n" +
                                        " where org_code =:org_code and cl_code =:cl_code and lpn in (:lpn)";
                                // Looks up complaint lines by lot code in groups of 500, matched
                                // on lpn.
                                grpList = BsUtils.splitList(new ArrayList<>(sdclLbCodeList), 500);
                                for (List<String> grp : grpList) {
                                    dataRow.setObject("lpn", grp);
                                    grpDataTable = masterDaoHelper.select(sql, dataRow);
                                    dataTable.addRows(grpDataTable.getRows());
                                }
                                Map<String, DataRowImpl> map = new HashMap<>(dataTable.size());
                                dataTable.forEach(qcClLpn -> map.put(qcClLpn.getString("lpn"), qcClLpn));

                                for (DataRowImpl mesMoSdclLb : mesMoSdclLbList) {
                                    DataRow qcClLpn = map.get(mesMoSdclLb.getString("lb_code"));
                                    // The row added here is the query parameter row with the old_
                                    // keys set on it. A fresh row is created right after for the
                                    // hold line.
                                    if (null != qcClLpn) {
                                        //删除信访单子单
                                        dataRow.setObject("old_org_code", qcClLpn.getObject("org_code"));
                                        dataRow.setObject("old_cl_code", qcClLpn.getObject("cl_code"));
                                        dataRow.setObject("old_seq", qcClLpn.getObject("seq"));
                                        deleteQcLpnList.add(dataRow);
                                    }
                                    //删除子单
                                    dataRow = DataRowImpl.create();
                                    dataRow.setObject("old_org_code", mesMoSdclLb.getObject("org_code"));
                                    dataRow.setObject("old_sdcl_code", mesMoSdclLb.getObject("sdcl_code"));
                                    dataRow.setObject("old_lb_code", mesMoSdclLb.getObject("lb_code"));
                                    deleteMesMoSdclLbList.add(dataRow);
                                }

                                //删除信访单子单
                                masterDaoHelper.deleteTable("qc_cl_lpn", deleteQcLpnList);
                                //删除扣留单子单
                                masterDaoHelper.deleteTable("mes_mo_sdcl_lb", deleteMesMoSdclLbList);

                                sql = "select sum(lpn_qty) lpn_qty from qc_cl_lpn\n" +
                                        " where org_code =:org_code and cl_code =:cl_code";
                                // The sum is read after the deletes above, so it counts only the
                                // lots still on the complaint order. A zero total deletes the
                                // order instead of updating sd_mqty. qcCl supplies org_code and
                                // cl_code as the query parameters.
                                dataRow = masterDaoHelper.selectOne(sql, qcCl);
                                if (NumberUtils.greater(dataRow.getNumeric("lpn_qty"), BigDecimal.ZERO)) {
                                    DataRow updateQcCl = DataRowImpl.create();
                                    updateQcCl.setObject("old_org_code", qcCl.getObject("org_code"));
                                    updateQcCl.setObject("old_cl_code", qcCl.getObject("cl_code"));
                                    updateQcCl.setObject("old_sd_mqty", qcCl.getObject("sd_mqty"));
                                    updateQcCl.setNumeric("sd_mqty", dataRow.getNumeric("lpn_qty"));
                                    masterDaoHelper.updateTable("qc_cl", updateQcCl);
                                } else {
                                    //当源头信访单中不存在扣留批次时,删除信访单
                                    dataRow = DataRowImpl.create();
                                    dataRow.setObject("old_org_code", qcCl.getObject("org_code"));
                                    dataRow.setObject("old_cl_code", qcCl.getObject("cl_code"));
                                    masterDaoHelper.deleteTable("qc_cl", dataRow);
                                }

                                //删除扣留通知单子单后,更新扣留通知单的批号数量
                                sql = "select sum(lb_qty) lb_qty from mes_mo_sdcl_lb\n" +
                                        " where org_code =:org_code and sdcl_code =:sdcl_code";
                                // The same recomputation is done for the hold order: a positive
                                // lb_qty sum updates it, anything else deletes it.
                                dataRow = masterDaoHelper.selectOne(sql, mesMoSdcl);
                                if (NumberUtils.greater(dataRow.getNumeric("lb_qty"), BigDecimal.ZERO)) {
                                    DataRow updateMesMoSdcl = DataRowImpl.create();
                                    updateMesMoSdcl.setObject("old_org_code", mesMoSdcl.getObject("org_code"));
                                    updateMesMoSdcl.setObject("old_sdcl_code", mesMoSdcl.getObject("sdcl_code"));
                                    updateMesMoSdcl.setObject("old_lb_qty", mesMoSdcl.getObject("lb_qty"));
                                    updateMesMoSdcl.setNumeric("lb_qty", dataRow.getNumeric("lb_qty"));
                                    masterDaoHelper.updateTable("mes_mo_sdcl", updateMesMoSdcl);
                                } else {
                                    //扣留单中不存在扣留批号时,删除扣留单
                                    dataRow = DataRowImpl.create();
                                    dataRow.setObject("old_org_code", mesMoSdcl.getObject("org_code"));
                                    dataRow.setObject("old_sdcl_code", mesMoSdcl.getObject("sdcl_code"));
                                    masterDaoHelper.deleteTable("mes_mo_sdcl", dataRow);
                                }
                            } else {
                                //信访单已抽出且cl_lau_type为2时不允许操作
                                if (mesMoLbclDataRow.getInt("cl_lau_type") == 2) {
                                    throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(qcCl, "cl_code", "cl_stat"));
                                }
                            }
                        } else {
                            //无信访单时,删除扣留通知单子单并更新扣留数量
                            List<DataRowImpl> mesMoSdclLbList = entry.getValue();
                            List<DataRow> deleteMesMoSdclLbList = new ArrayList<>(mesMoSdclLbList.size());
                            //删除扣留通知单子单
                            for (DataRowImpl mesMoSdclLb : mesMoSdclLbList) {
                                dataRow = DataRowImpl.create();
                                dataRow.setObject("old_org_code", mesMoSdclLb.getObject("org_code"));
                                dataRow.setObject("old_sdcl_code", mesMoSdclLb.getObject("sdcl_code"));
                                dataRow.setObject("old_lb_code", mesMoSdclLb.getObject("lb_code"));
                                deleteMesMoSdclLbList.add(dataRow);
                            }
                            masterDaoHelper.deleteTable("mes_mo_sdcl_lb", deleteMesMoSdclLbList);

                            //删除扣留通知单子单后,更新扣留通知单的批号数量
                            sql = "select sum(lb_qty) lb_qty from mes_mo_sdcl_lb\n" +
                                    " where org_code =:org_code and sdcl_code =:sdcl_code";
                            dataRow = masterDaoHelper.selectOne(sql, mesMoSdcl);
                            if (NumberUtils.greater(dataRow.getNumeric("lb_qty"), BigDecimal.ZERO)) {
                                DataRow updateMesMoSdcl = DataRowImpl.create();
                                updateMesMoSdcl.setObject("old_org_code", mesMoSdcl.getObject("org_code"));
                                updateMesMoSdcl.setObject("old_sdcl_code", mesMoSdcl.getObject("sdcl_code"));
                                updateMesMoSdcl.setObject("old_lb_qty", mesMoSdcl.getObject("lb_qty"));
                                updateMesMoSdcl.setNumeric("lb_qty", dataRow.getNumeric("lb_qty"));
                                masterDaoHelper.updateTable("mes_mo_sdcl", updateMesMoSdcl);
                            } else {
                                //扣留单中不存在扣留批号时,删除扣留单
                                dataRow = DataRowImpl.create();
                                dataRow.setObject("old_org_code", mesMoSdcl.getObject("org_code"));
                                dataRow.setObject("old_sdcl_code", mesMoSdcl.getObject("sdcl_code"));
                                masterDaoHelper.deleteTable("mes_mo_sdcl", dataRow);
                            }
                        }
                    }
                }
            }
            //填写处置记录
            Map<String, DataRow> clMap = new HashMap<>(revokeLbList.size());
            for (DataRow revokeLb : revokeLbList) {
                // One disposal record per lot that is still to be revoked. It runs from the
                // current step (clb) to the revoke step (cle).
                DataRow mesMoLbcl = DataRowImpl.create();
                mesMoLbcl.setString("lbcl_id", uuidHelper.next());
                mesMoLbcl.setString("org_code", orgCode);
                mesMoLbcl.setString("mo_code", moCode);
                mesMoLbcl.setString("lb_code", revokeLb.getString("lb_code"));
                mesMoLbcl.setString("lbtype_code", revokeLb.getString("lbtype_code"));
                mesMoLbcl.setNumeric("lb_qty", revokeLb.getNumeric("lb_qty"));
                //退料前的工序
                mesMoLbcl.setString("clb_mo_tpwp_id", lbwpInfo.getString("mo_tpwp_id"));
                mesMoLbcl.setString("cle_mo_tpwp_id", revokeWpInfo.getString("mo_tpwp_id"));

                mesMoLbcl.setInt("cl_lau_type", mesMoLbclDataRow.getInt("cl_lau_type"));
                if (mesMoLbclDataRow.existsAndNotEmpty("cl_cause")) {
                    mesMoLbcl.setString("cl_cause", mesMoLbclDataRow.getString("cl_cause"));
                }
                // The record is written as already audited, with post and audit set to the same
                // user at server time.
                mesMoLbcl.setInt("lbcel_stat", 3);
                //申请人
                //申请日期
                mesMoLbcl.setString("post_by", requestHelper.getUser().getUserCode());
                mesMoLbcl.setDate("post_date", masterDaoHelper.getServerDateTime());
                //审核人
                //审核日期
                mesMoLbcl.setString("audit_by", requestHelper.getUser().getUserCode());
                mesMoLbcl.setDate("audit_date", masterDaoHelper.getServerDateTime());

                List<DataRow> mesMoLbclDtList = new ArrayList<>();
                // Starts empty. Detail rows are collected into this list before insert.
                mesMoLbcl.setObject("mes_mo_lbcl_dts", mesMoLbclDtList);
                clMap.put(revokeLb.getString("lb_code"), mesMoLbcl);
            }
            //最后的收集工序
            List<DataRow> lastClctWps = mesLbScanCheckService.getLastClctWp(tpstruList, wpList);
            this.lbWpRevokeByGrp(moInfo, revokeLbList, allBsMoTpwpList, lbwpByLbcode, revokeWpInfo, lbTrackWpInfo, spareLbTrackWpInfo, lastClctWps, clMap, wpList, tpstruList, tfMap);

            //批量插入处置记录以及处置记录明细
            List<DataRow> mesMoLbClList = new ArrayList<>(revokeLbList.size());
            List<DataRow> allMesLbClDtList = new ArrayList<>();
            // Iterates the codes captured before the drop step, so header rows are inserted in the
            // caller's original lot order.
            for (String lbCode : lbCodeList) {
                DataRow mesMoLbCl = clMap.get(lbCode);
                //不需要退回的批号没有处置记录
                if (mesMoLbCl == null) {
                    continue;
                }
                mesMoLbClList.add(mesMoLbCl);
                // This reads back the same list that was attached at 418, so rows added to it by
                // lbWpRevokeByGrp are inserted as detail rows.
                List<DataRow> mesMoLbclDtList = (List<DataRow>) mesMoLbCl.getObject("mes_mo_lbcl_dts", List.class);
                allMesLbClDtList.addAll(mesMoLbclDtList);
            }
            // Header rows are inserted before their detail rows.
            masterDaoHelper.insertTable("mes_mo_lbcl", mesMoLbClList);
            masterDaoHelper.insertTable("mes_mo_lbcl_dt", allMesLbClDtList);

            params.setObject("dsMesMoLbcl", mesMoLbClList);
            params.setObject("dsMesMoLbclDt", allMesLbClDtList);
            checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesWpRevokeAfterSaveForApi(params));
        } else {
            // Raised when the revoke step's mo_tpwp_id is not among the order's steps.
            throw new BusinessException(this.checkHelper.getColumnUndefinedMsg(revokeBsMoTpwpDataRow, "org_code", "mo_code", "wp_code"));
        }
    }

    //递归加入组合批号的工序记录
    private void getAllMesMoLbwp(String lbCode, Map<String, List<DataRowImpl>> lbwpByLbcode, Map<String, List<String>> tfMap, List<DataRowImpl> allMesMoLbwpList) {
        if (tfMap.containsKey(lbCode)) {
            List<String> tfLbCodeList = tfMap.get(lbCode);
            for (String tfLbCode : tfLbCodeList) {
                //加到原始批号的集合里面
                allMesMoLbwpList.addAll(lbwpByLbcode.get(tfLbCode));
                getAllMesMoLbwp(tfLbCode, lbwpByLbcode, tfMap, allMesMoLbwpList);
            }
        }
    }

	/**
	 * Moves the lot back from its current step to the step in revokeBsMoTpwpDataRow. In order it
	 * runs the custom before-save hook, the split and step checks, clears sample-check and QC
	 * rows, reverts step records, writes the lbcl rows and runs the after-save hook. Any failed
	 * check throws BusinessException.
	 */
	private void lbRevoke(DataRow mesMoLbclDataRow, DataRow moInfo, DataRow lbInfo,
						  DataRow revokeBsMoTpwpDataRow) {
		String orgCode = moInfo.getString("org_code");
		String moCode = moInfo.getString("mo_code");
		String lbCode = lbInfo.getString("lb_code");

		// 批次回退前自定义校验
		DataRow params = DataRowImpl.create();
		params.setString("org_code", orgCode);
		params.setString("mo_code", moCode);
		DataRowImpl curLb = new DataRowImpl();
		curLb.addAll(lbInfo);
		DataTable curLbs = new DataTable();
		curLbs.add(curLb);
		params.setObject("cur_lbs", curLbs);
		params.setString("revoke_wp_code", revokeBsMoTpwpDataRow.getString("wp_code"));

		// The custom hook runs before any reads or writes so it can reject the revoke early.
		// params is reused for the after-save hook.
		checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesWpRevokeBeforeSaveForApi(params));

		//批次是否在某个在制品执行完工后拆过批
		lbInfo.setDate("before_date", moInfo.getDate("created_date"));
		lbInfo.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
		// For a lot marked complete at a step, any split row matching lb_code or ext_lb_code
		// blocks the revoke.
		if ("y".equals(lbInfo.getString("is_wp_cmp"))) {
			String sql = "select mmsl.sin_code from mes_mo_sin_lb mmsl\n" +
					" where mmsl.org_code =:org_code and mmsl.mo_code =:mo_code and mmsl.created_date between :before_date and :after_date and (mmsl.lb_code =:lb_code or mmsl.ext_lb_code =:lb_code)";
			DataRow mesMoSinLbDataRow = masterDaoHelper.selectOne(sql, lbInfo);
			if (null != mesMoSinLbDataRow) {
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.0137", lbCode, mesMoSinLbDataRow.getString("sin_code")));
			}
		}

		List<DataRowImpl> wpList = mesLbScanCheckService.getWpList(orgCode, moCode);
		List<DataRowImpl> tpstruList = mesLbScanCheckService.getTpstruList(orgCode, moCode, wpList);
		List<DataRow> lastClctWps = mesLbScanCheckService.getLastClctWp(tpstruList, wpList);
		DataRow lbTrackWpInfo = null;
		DataRow spareLbTrackWpInfo = null;
		// Track-step info is filled only for phase_type 2. Otherwise both values stay null when
		// passed to lbRevokeByWps.
		if (moInfo.getInt("phase_type") == 2) {
			DataRow mesWpContext = DataRowImpl.create();
			mesWpContext.setObject("mo_tpwps", wpList);
			mesWpContext.setObject("mo_tpstrus", tpstruList);
			mesWpContext.setObject("mo_info", moInfo);

			mesLbScanCheckService.fillLbTrackWp(mesWpContext);
			mesLbScanCheckService.fillSpareLbTrackWp(mesWpContext);

            if (mesWpContext.existsAndNotEmpty("lb_track_wp_info")) {
                lbTrackWpInfo = mesWpContext.getObject("lb_track_wp_info", DataRow.class);
            }
            if (mesWpContext.existsAndNotEmpty("spare_lbtrack_lb_info")) {
                spareLbTrackWpInfo = mesWpContext.getObject("spare_lbtrack_lb_info", DataRow.class);
            }
		}
		//获取需要回退的在制品信息
		DataRow revokeWpInfo = null;
		DataRow lbwpInfo = null;
		// The target step must be in the order's step list, matched by mo_tpwp_id. The lot's
		// current step must be there too, or 0819 is thrown.
		List<DataRow> findByWpCode=wpList.stream().filter(b->b.getString("mo_tpwp_id").equals(revokeBsMoTpwpDataRow.getString("mo_tpwp_id"))).collect(Collectors.toList());
		if (findByWpCode!=null && findByWpCode.size() > 0) {
			revokeWpInfo = findByWpCode.get(0);
			List<DataRow> findByMoTpwpId=wpList.stream().filter(w -> w.getString("mo_tpwp_id").equals(lbInfo.getString("mo_tpwp_id"))).collect(Collectors.toList());
			if (findByMoTpwpId.size()>0){
				lbwpInfo = findByMoTpwpId.get(0);
			}
			if (lbwpInfo == null){
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.0819", lbCode));
			}
		} else {
			throw new BusinessException(checkHelper.getColumnUndefinedMsg(revokeBsMoTpwpDataRow, new String[]{"org_code", "mo_code", "wp_code"}));
		}
		List<String> lbCodeList = new ArrayList<>();
		lbCodeList.add(lbCode);

		Map<String, List<String>> tfMap = new HashMap<>();
		Set<String> lbCodes = new HashSet<>();
		lbCodes.add(lbCode);
		// For src_lb_type 2 no transfer lots are gathered. Otherwise getTfLbsPrev may add codes to
		// lbCodes and entries to tfMap.
		if (lbInfo.getInt("src_lb_type") != 2) {
			this.getTfLbsPrev(moInfo, lbCodeList, lbCodes, tfMap);
		}
		List<DataRowImpl> lbwpDataRows = mesLbScanCheckService.getLbwpsByLbs(moInfo, new ArrayList<>(lbCodes));
		boolean flag;
		if ("y".equals(lbwpInfo.getString("is_ngdeal_wp"))){
            //获取带回修流程的在制品记录
            DataRow dataRow = new DataRowImpl();
            dataRow.setString("org_code", orgCode);
            dataRow.setString("mo_code", moCode);
            dataRow.setString("mo_tpwp_id", lbwpInfo.getString("mo_tpwp_id"));
            // A set is bound here so the IN clause covers the lot and any transfer lots.
            dataRow.setObject("lb_code", lbCodes);
            dataRow.setDate("before_date", moInfo.getDate("created_date"));
            dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
			String sql = "select lbwp_id, org_code, mo_code, lb_code, lb_qty, lb_sku_code, lbtype_code, lb_grp, tmp_lb_grp, mo_tpwp_id, wp_code, pl_code, dev_code, wu_code, lbwp_pbdate, lbwp_pedate, wp_rs, ng_judge_type, next_mo_tpwp_id, is_tf_lb, new_lbtype_code, new_lb_code, src_lb_code, src_mo_code, src_lb_type, is_split_lb, wp_rp_qty, wp_mj_qty, wp_sp_qty, wp_rw_qty, cur_wvalue, wp_flow_stat, retest_stat, is_wp_cmp, bat_lbwp_id, et_side, track_num, sd_cl_user, sd_cl_date, pallet_code, rework_tp_code, is_lbwp_copy, pre_mo_tpwp_id, pre_wp_code\n" +
					" from mes_mo_lbwp\n" +
					" where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code in (:lb_code) and created_date between :before_date and :after_date and rework_tp_code is not null";
			DataTable dataTable = masterDaoHelper.select(sql,dataRow);
			if (dataTable.isNotEmpty()){
				lbwpDataRows.addAll(dataTable.getRows());
				// The resort happens only when rework rows were added. Otherwise the order from
				// getLbwpsByLbs is kept.
				lbwpDataRows=lbwpDataRows.stream().sorted(Comparator.comparing(j->j.getString("lbwp_id"),Comparator.reverseOrder())).collect(Collectors.toList());
			}
		}

        Map<String, List<DataRowImpl>> lbwpByLbcode = lbwpDataRows.stream().collect(Collectors.groupingBy(mesMoLbwp -> mesMoLbwp.getString("lb_code")));
        for (Map.Entry<String, List<DataRowImpl>> entry : lbwpByLbcode.entrySet()) {
            if (entry.getValue().size() == 0) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514", lbInfo.getString("lb_code"), revokeWpInfo.getString("wp_code")));
            }
        }
        //判断批次是否可退到当前在制品
		flag = this.checkLbRevokeLbwp(lbwpDataRows, revokeWpInfo, lbwpInfo);
		if (!flag) {
			// For a non-defect step a failed check always throws, whichever message applies.
			if ("n".equals(lbwpInfo.getString("is_ngdeal_wp"))){
				List<DataRow> revokeWpList = new ArrayList<>();
				//收集回退区间内的非不良处理工步
				for (DataRow bsMoTpwp : wpList) {
					// Bounds are inclusive. With the target at seq 20 and the lot at seq 50,
					// non-defect steps with seq 20, 30, 40 and 50 are collected. The first of
					// these without a step record is reported by 1092, otherwise 0514 is thrown.
					if (!"y".equals(bsMoTpwp.getString("is_ngdeal_wp"))
									&& !( bsMoTpwp.getLong("seq") < revokeWpInfo.getLong("seq") || bsMoTpwp.getLong("seq") > lbwpInfo.getLong("seq") ) ) {
						revokeWpList.add(bsMoTpwp);
					}					
				}
				List<String> list=lbwpDataRows.stream().map(mesMoLbwp -> mesMoLbwp.getString("mo_tpwp_id")).collect(Collectors.toList());
				List<DataRow> noFindWpList = revokeWpList.stream().filter(revokeWp-> !list.contains(revokeWp.getString("mo_tpwp_id"))).collect(Collectors.toList());
				if (noFindWpList.size()>0){
					throw new BusinessException(messageHelper.getAsFormat("mes.msg.1092", lbInfo.getString("lb_code"), noFindWpList.get(0).getString("wp_code")));
				} else {
					throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514", lbInfo.getString("lb_code"), revokeWpInfo.getString("wp_code")));
				}
			} else {
				// 取当前工步以外最新的在制品记录，比较回退工步与其所在工步的顺序
                String curBsMoTpwpId = lbwpInfo.getString("mo_tpwp_id");
                // temp.get(0) is taken as the latest record, which relies on lbwpDataRows being
                // sorted by lbwp_id descending in the rework branch above.
                List<DataRowImpl> temp=lbwpDataRows.stream().filter(mesMoLbwp -> !mesMoLbwp.getString("mo_tpwp_id").equals(curBsMoTpwpId)).collect(Collectors.toList());
                if (temp.size() > 0) {
                    List<DataRowImpl> curBsMoTpwpList=wpList.stream().filter(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id").equals(temp.get(0).getString("mo_tpwp_id"))).collect(Collectors.toList());
                    if (curBsMoTpwpList.size() > 0) {
						// Ends the revoke here when the target is at or after the latest other
						// step. Nothing after this point runs, so no rows are cleared or written
						// and the after-save hook is not called.
						if (revokeWpInfo.getLong("seq") >= curBsMoTpwpList.get(0).getLong("seq")) {
							return;
						}
						// Going back past the latest other step is allowed only for steps with
						// is_rnd_wp_type 2.
						if (revokeWpInfo.getInt("is_rnd_wp_type") != 2) {
							throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514", lbInfo.getString("lb_code"), revokeWpInfo.getString("wp_code")));
						}
						flag = true;
					}
				}
			}
		}
		// Also catches the defect-step branch when no other-step record or matching step was
		// found.
		if (!flag) {
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514", lbInfo.getString("lb_code"), revokeWpInfo.getString("wp_code")));
		}
		// The header records a revoke from the lot's current step (clb) to the target step (cle).
		// It is posted and audited by the same user at the same time.
		DataRow mesMoLbclDto = DataRowImpl.create();
		mesMoLbclDto.setString("lbcl_id", uuidHelper.next());
		mesMoLbclDto.setString("org_code", orgCode);
		mesMoLbclDto.setString("mo_code", moCode);
		mesMoLbclDto.setString("lb_code", lbCode);
		mesMoLbclDto.setString("lbtype_code", lbInfo.getString("lbtype_code"));
		mesMoLbclDto.setNumeric("lb_qty", lbInfo.getNumeric("lb_qty"));
		mesMoLbclDto.setString("clb_mo_tpwp_id", lbInfo.getString("mo_tpwp_id"));
		mesMoLbclDto.setString("cle_mo_tpwp_id", revokeWpInfo.getString("mo_tpwp_id"));
		mesMoLbclDto.setInt("cl_lau_type", mesMoLbclDataRow.getInt("cl_lau_type"));
		if ( mesMoLbclDataRow.existsAndNotEmpty("cl_cause")) {
			mesMoLbclDto.setString("cl_cause", mesMoLbclDataRow.getString("cl_cause"));
		}
		mesMoLbclDto.setInt("lbcel_stat", 3);
		mesMoLbclDto.setString("post_by", requestHelper.getUser().getUserCode());
		mesMoLbclDto.setDate("post_date", masterDaoHelper.getServerDateTime());
		mesMoLbclDto.setString("audit_by", requestHelper.getUser().getUserCode());
		mesMoLbclDto.setDate("audit_date", masterDaoHelper.getServerDateTime());

		List<DataRow> mesMoLbclDtList = new ArrayList<>();
		// The detail list is attached empty. lbRevokeByWps fills it, so the inserts must stay
		// after that call.
		mesMoLbclDto.setObject("mes_mo_lbcl_dts", mesMoLbclDtList);

		// 清除批次相关的抽检记录及QC判定记录
		if ("y".equals(lbInfo.getString("is_sdcl"))) {
			String sql = "select mmsl.org_code, mmsl.sdcl_code, mmsl.lb_code\n" +
					" from mes_mo_sdcl mms left join mes_mo_sdcl_lb mmsl on mms.org_code = mmsl.org_code and mms.sdcl_code = mmsl.sdcl_code" +
					" where mms.org_code =:org_code and mms.mo_code =:mo_code and mms.sdcl_stat != 3 and mms.created_date between :before_date and :after_date and mmsl.created_date between :before_date and :after_date and (mmsl.lb_code =:lb_code or mmsl.ext_lb_code = :lb_code)";
			DataTable dataTable = masterDaoHelper.select(sql, lbInfo);
			if (dataTable.isNotEmpty()) {
				Map<String, List<DataRowImpl>> sdclGrp = dataTable.getRows().stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("sdcl_code")));
				for (Map.Entry<String, List<DataRowImpl>> entry : sdclGrp.entrySet()) {
					DataRow mesMoSdcl = DataRowImpl.create();
					mesMoSdcl.setString("org_code", orgCode);
					mesMoSdcl.setString("sdcl_code", entry.getKey());
					mesMoSdcl.setDate("before_date", moInfo.getDate("created_date"));
					mesMoSdcl.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
					sql = "select org_code, sdcl_code, mo_code, sd_mo_tpwp_id, sd_cl_user, sd_cl_date, lb_qty, sdcl_stat, qc_mo_tpwp_id, cl_lev_type, cl_code, cl_rs, mrb_code, mrb_rs, ck_cl_user, ck_cl_date\n" +
							" from mes_mo_sdcl\n" +
							" where org_code =:org_code and sdcl_code =:sdcl_code and created_date between :before_date and :after_date";
					mesMoSdcl = masterDaoHelper.selectOne(sql, mesMoSdcl);

					if (mesMoSdcl.getInt("sdcl_stat") == 3) {
						throw new BusinessException(checkHelper.getColumnStatNotOptMsg(mesMoSdcl, "sdcl_code", "sdcl_stat"));
					}
					// When the QC record is not in stat 3, this lot's QC lines are deleted. Then
					// the header quantity is reset to the sum of the remaining lines, or the
					// header is deleted if that sum is not above zero.
					DataRow qcCl = checkHelper.checkData("qc_cl", mesMoSdcl, 0L);
					if (null != qcCl) {
						if (qcCl.getInt("cl_stat") != 3) {
							List<DataRowImpl> mesMoSdclLbList = entry.getValue();
							List<DataRow> deleteQcLpnList = new ArrayList<>(mesMoSdclLbList.size());

							List<String> sdclLbCodeList = mesMoSdclLbList.stream().map(mesMoSdclLb -> mesMoSdclLb.getString("lb_code")).collect(Collectors.toList());
							DataRow dataRow = DataRowImpl.create();
							dataRow.setString("org_code", orgCode);
							dataRow.setString("cl_code", qcCl.getString("cl_code"));
							dataRow.setDate("before_date", moInfo.getDate("created_date"));
							dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
							dataTable = new DataTable();
							sql = "select org_code, cl_code, lpn, seq, init_lqty from qc_cl_lpn\n" +
									" where org_code =:org_code and cl_code =:cl_code and lpn in (:lpn) and created_date between :before_date and :after_date";
							// Lot codes go to the IN clause in chunks of 500. For example, 1200
							// codes make three queries of 500, 500 and 200.
							List<List<String>> grpList = BsUtils.splitList(new ArrayList<>(sdclLbCodeList), 500);
							for (List<String> grp : grpList) {
								dataRow.setObject("lpn", grp);
								DataTable grpDataTable = masterDaoHelper.select(sql, dataRow);
								dataTable.addRows(grpDataTable.getRows());
							}
							Map<String, DataRowImpl> map = new HashMap<>(dataTable.size());
							dataTable.forEach(qcClLpn -> map.put(qcClLpn.getString("lpn"), qcClLpn));

							for (DataRowImpl mesMoSdclLb : mesMoSdclLbList) {
								DataRow qcClLpn = map.get(mesMoSdclLb.getString("lb_code"));
								if (null != qcClLpn) {
									DataRow deleteQcLpn = DataRowImpl.create();
									// Keys prefixed old_ select the row that deleteTable and
									// updateTable act on.
									deleteQcLpn.setObject("old_org_code", qcClLpn.getObject("org_code"));
									deleteQcLpn.setObject("old_cl_code", qcClLpn.getObject("cl_code"));
									deleteQcLpn.setObject("old_seq", qcClLpn.getObject("seq"));
									deleteQcLpnList.add(deleteQcLpn);
								}
							}
							masterDaoHelper.deleteTable("qc_cl_lpn", deleteQcLpnList);

							dataRow = DataRowImpl.create();
							dataRow.setString("org_code", orgCode);
							dataRow.setString("cl_code", qcCl.getString("cl_code"));
							dataRow.setDate("before_date", moInfo.getDate("created_date"));
							dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
							sql = "select sum(lpn_qty) lpn_qty from qc_cl_lpn\n" +
									" where org_code =:org_code and cl_code =:cl_code and  created_date between :before_date and :after_date";
							dataRow = masterDaoHelper.selectOne(sql, dataRow);
							if (NumberUtils.greater(dataRow.getNumeric("lpn_qty"), BigDecimal.ZERO)) {
								DataRow updateQcCl = DataRowImpl.create();
								updateQcCl.setObject("old_org_code", qcCl.getObject("org_code"));
								updateQcCl.setObject("old_cl_code", qcCl.getObject("cl_code"));
								updateQcCl.setObject("old_sd_mqty", qcCl.getObject("sd_mqty"));
								updateQcCl.setNumeric("sd_mqty", dataRow.getNumeric("lpn_qty"));
								masterDaoHelper.updateTable("qc_cl", updateQcCl);
							} else {
								dataRow = DataRowImpl.create();
								dataRow.setObject("old_org_code", qcCl.getObject("org_code"));
								dataRow.setObject("old_cl_code", qcCl.getObject("cl_code"));
								masterDaoHelper.deleteTable("qc_cl", dataRow);
							}
						} else if (mesMoLbclDataRow.getInt("cl_lau_type") == 2) {
							throw new BusinessException(checkHelper.getColumnStatNotOptMsg(qcCl, "cl_code", "cl_stat"));
						}
					}
					// When the QC record is in stat 3, the sample-check rows are kept and the next
					// group is processed.
					if (null != qcCl && (null == qcCl || qcCl.getInt("cl_stat") == 3)) {
						continue;
					}
					List<DataRowImpl> mesMoSdclLbList = entry.getValue();
					List<DataRow> deleteMesMoSdclLbList = new ArrayList<>(mesMoSdclLbList.size());
					for (DataRowImpl mesMoSdclLb : mesMoSdclLbList) {
						DataRow dataRow = DataRowImpl.create();
						dataRow.setObject("old_org_code", mesMoSdclLb.getObject("org_code"));
						dataRow.setObject("old_sdcl_code", mesMoSdclLb.getObject("sdcl_code"));
						dataRow.setObject("old_lb_code", mesMoSdclLb.getObject("lb_code"));
						deleteMesMoSdclLbList.add(dataRow);
					}
					// Lot links are deleted before the sum is taken, so lb_qty reflects only the
					// remaining lots. A sum not above zero deletes the header.
					masterDaoHelper.deleteTable("mes_mo_sdcl_lb", deleteMesMoSdclLbList);

					DataRow dataRow = DataRowImpl.create();
					dataRow.setString("org_code", orgCode);
					dataRow.setString("sdcl_code", mesMoSdcl.getString("sdcl_code"));
					dataRow.setDate("before_date", moInfo.getDate("created_date"));
					dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
					sql = "select sum(lb_qty) lb_qty from mes_mo_sdcl_lb\n" +
							" where org_code =:org_code and sdcl_code =:sdcl_code and created_date between :before_date and :after_date";
					dataRow = masterDaoHelper.selectOne(sql, dataRow);
					if (NumberUtils.greater(dataRow.getNumeric("lb_qty"), BigDecimal.ZERO)) {
						DataRow updateMesMoSdcl = DataRowImpl.create();
						updateMesMoSdcl.setObject("old_org_code", mesMoSdcl.getObject("org_code"));
						updateMesMoSdcl.setObject("old_sdcl_code", mesMoSdcl.getObject("sdcl_code"));
						updateMesMoSdcl.setObject("old_lb_qty", mesMoSdcl.getObject("lb_qty"));
						updateMesMoSdcl.setNumeric("lb_qty", dataRow.getNumeric("lb_qty"));
						masterDaoHelper.updateTable("mes_mo_sdcl", updateMesMoSdcl);
					} else {
						dataRow = DataRowImpl.create();
						dataRow.setObject("old_org_code", mesMoSdcl.getObject("org_code"));
						dataRow.setObject("old_sdcl_code", mesMoSdcl.getObject("sdcl_code"));
						masterDaoHelper.deleteTable("mes_mo_sdcl", dataRow);
					}
				}
			}
		}

		// Reverts the step records and adds detail rows to mesMoLbclDto.
		this.lbRevokeByWps(moInfo, lbInfo, lbwpByLbcode, revokeWpInfo, lbTrackWpInfo, spareLbTrackWpInfo, lastClctWps, mesMoLbclDto, wpList, tpstruList, tfMap);

		// 流程卡回退记录
		masterDaoHelper.insertTable("mes_mo_lbcl_dt", mesMoLbclDtList);
		masterDaoHelper.insertTable("mes_mo_lbcl", mesMoLbclDto);
		List<DataRow> mesMoLbclList = new ArrayList<>(1);
		mesMoLbclList.add(mesMoLbclDto);
		// The after-save hook receives the written header and details.
		params.setObject("dsMesMoLbcl", mesMoLbclList);
		params.setObject("dsMesMoLbclDt", mesMoLbclDtList);

		// 回退完毕接口
		checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesWpRevokeAfterSaveForApi(params));
	}

  /**
   * Lists the labels sharing a rnd_grp with lbCode for this order, work-point and cl_code, leaving
   * out lbCode itself and any label already in a mes_mo_sin_lb record of the same order; distinct
   * collapses repeats from the joins.
   */
  private List<DataRowImpl> getLbListByClCode(String orgCode, String clCode, Integer clLevType,
      String moCode, String moTpwpId, String lbCode) {
    DataRow dataRow = DataRowImpl.create();
    dataRow.setString("org_code", orgCode);
    dataRow.setString("mo_code", moCode);
    dataRow.setString("cl_code", clCode);
    dataRow.setString("mo_tpwp_id", moTpwpId);
    dataRow.setString("lb_code", lbCode);

    // 层级类型为 2 时按 ext_lb_code 匹配
    String lbName = "lb_code";
    // clLevType must not be null, since intValue() is called on it; any value other than 2 matches
    // on lb_code.
    if (2 == clLevType.intValue()) {
      lbName = "ext_lb_code";
    }
    String sql =
        "select distinct  mml.org_code, mml.mo_code, mml.lbtype_code, mml.lb_code, mml.mo_tpwp_id, mml.lb_qty, mml.wp_rs, mml.is_wp_cmp, mml.is_sdcl, mmr.rnd_grp " +
            "  from mes_mo_sdcl mms\n" +
            "  left join mes_mo_sdcl_lb mmsl on mmsl.org_code = mms.org_code and mmsl.sdcl_code = mms.sdcl_code\n"
            +
            "  left join mes_mo_rndlb mmr on mmr.lb_code = mmsl.${lb_code} and mmr.mo_code = mms.mo_code and mmr.org_code = mms.org_code\n"
            +
            " left join mes_mo_rndlb mmr2 on mmr2.rnd_grp = mmr.rnd_grp and mmr2.org_code = mms.org_code and mmr2.mo_code = mms.mo_code and mmr2.lb_code != mmsl.${lb_code}\n"
            +
            " left join mes_mo_lb mml on mml.lb_code = mmr2.lb_code and mml.mo_code = mmr2.mo_code and mml.org_code = mmr2.org_code\n"
            +
            " where mms.org_code =:org_code and mms.cl_code =:cl_code and mms.mo_code =:mo_code and mmr.mo_tpwp_id =:mo_tpwp_id and mmsl.${lb_code} =:lb_code "
            +
            " and not exists (select mmsl.lb_code from mes_mo_sin mms2 left join mes_mo_sin_lb mmsl2 on mmsl2.org_code = mms2.org_code and mmsl2.sin_code = mms2.sin_code where mms.org_code = mms2.org_code and mms.mo_code = mms2.mo_code and mmsl2.lb_code = mml.lb_code)  ";

    // A column name cannot be a bind parameter, so it goes into the SQL text; lbName is only ever
    // one of the two fixed names above.
    sql = sql.replace("${lb_code}", lbName);

    DataTable dataTable = masterDaoHelper.select(sql, dataRow);
    return dataTable.getRows();
  }

  /**
   * 获取 cur_lbs 中最早的 lbwp_pbdate 作为开始日期
   */
  private Date getFirstTfLbData(DataRow mesWpContext) {
    Date date = null;
    DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
    // Returns null when cur_lbs has no rows; on equal dates the first row seen is kept, since
    // after() is strict.
    for (DataRow mesMoLbDataRow : curLbDataTable.getRows()) {
      if (date == null) {
        date = mesMoLbDataRow.getDate("lbwp_pbdate");
      } else {
        if (date.after(mesMoLbDataRow.getDate("lbwp_pbdate"))) {
          date = mesMoLbDataRow.getDate("lbwp_pbdate");
        }
      }
    }
    return date;
  }
}
