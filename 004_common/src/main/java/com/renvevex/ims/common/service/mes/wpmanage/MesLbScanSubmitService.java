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

@Service
public class MesLbScanSubmitService extends BaseService {
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());
    @Autowired
    private BsRcService bsRcService;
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
}
