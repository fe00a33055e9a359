/*
 * Handles station scans of production lots: it checks a scanned lot, binds accessory lots to the
 * station's configured slots, works out a lot's final result from a rule string, records sample
 * scans, and submits either at once or through a queue. Every method works on one mutable DataRow
 * context keyed by strings such as wp_info, lb_info, acc_lbs and wp_rs, which it reads, fills and
 * hands to the injected scan services. submitLb and submitAccLb go through checkLb first. If a
 * sample comes back they branch to saveSampleQC; otherwise they fill accessory slots and submit.
 * asynSubmitLb replays a queued context through submitLb and records the outcome.
 */
package com.renvevex.ims.common.service.mes.wpmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.CustomInterfaceException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MesQcWpScanService extends BaseService {
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Supplies checkSampleQC, whose non-null result marks the scan as a sample, and check, which
     * loads the lot data into the context.
     */
    @Autowired
    private MesLbScanCheckService mesLbScanCheckService;
    /**
     * Supplies submit, lbwpForSmtSubQtyType and saveQueue, which end every submit path here.
     */
    @Autowired
    private MesLbScanSubmitService mesLbScanSubmitService;
    /**
     * Supplies accLbCheck, checkBsMoLbStdacc and lbCreate for accessory lot validation and
     * generation.
     */
    @Autowired
    private MesAccWpScanService mesAccWpScanservice;
    /**
     * Source of the phase parameter mesp0112, read here as an int. When it equals 1, accessory
     * slots are filled one at a time and unmatched slots raise errors.
     */
    @Autowired
    protected BsPhasePrmService bsPhasePrmService;
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Formats the server time that goes into the queue status messages written by asynSubmitLb.
     */
    @Autowired
    private FormatHelper formatHelper;

    /**
     * 取得LB
     */
    public DataRow checkLb(DataRow mesWpContext) {
        // A non-null sample result returns the context untouched, so check is skipped. The callers
        // then look for a sample on their own.
        DataRow mesSampleDataRow = mesLbScanCheckService.checkSampleQC(mesWpContext);
        if (null != mesSampleDataRow) {
            return mesWpContext;
        }
        // A context already marked production_confirm = y also skips the check. Callers test the
        // same flag after this returns and stop there.
        if (mesWpContext.existsAndNotEmpty("production_confirm") && "y".equals(mesWpContext.getString("production_confirm"))) {
            return mesWpContext;
        }
        // Only the normal lot path reaches here. The context returned by check replaces the
        // caller's context.
        return mesLbScanCheckService.check(mesWpContext);
    }

    /**
     * 提交配件批次
     */
    public DataRow submitAccLb(DataRow mesWpContext) {
        // 后台取票
        mesWpContext = checkLb(mesWpContext);
        // checkLb, or the check it calls, can set this flag. Nothing is saved or submitted in that
        // case.
        if (mesWpContext.existsAndNotEmpty("production_confirm") && "y".equals(mesWpContext.getString("production_confirm"))) {
            return mesWpContext;
        }
        // 后台取票返回了抽样批次
        if (mesWpContext.existsAndNotEmpty("mes_sample")) {
            DataRow mesSampleDataRow = mesWpContext.getObject("mes_sample", DataRow.class);
            saveSampleQC(mesWpContext, mesSampleDataRow);
            return mesWpContext;
        }
        // moInfo and lbInfo are read without a null check. The lot check must have filled mo_info,
        // wp_info and lb_info before this point.
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        DataRow lbInfo = mesWpContext.getObject("lb_info", DataRow.class);
        // 工单配置是否指定acc_ok = 'n'，需要扫accLB配件批次
        mesWpContext.setString("acc_ok", "y");
        // Slots apply only when the work process lists acc_lbs and the station result wp_rs is
        // nonzero. A wp_rs of 0 skips all slot handling and submits at once.
        if (wpInfo.existsAndNotEmpty("acc_lbs") && mesWpContext.getInt("wp_rs") != 0) {//指定要扫配件
            // 在BsMoTpwp的配置
            List<DataRowImpl> wpAccList = (List<DataRowImpl>) wpInfo.getObject("acc_lbs", List.class);
            // The page must send an acc_lbs key, even as an empty table, whenever the station has
            // slots. Otherwise message mes.msg.0530 is raised with the wp_code.
            if (mesWpContext.notExists("acc_lbs")) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0530", wpInfo.getString("wp_code")));
            }
            DataTable pageAccList = mesWpContext.getObject("acc_lbs", DataTable.class);//页面传来的
            if (pageAccList.size() > 0) {
                // Page rows are validated by accLbCheck, and the returned context replaces the
                // current one before the rows are matched to slots.
                mesWpContext = this.mesAccWpScanservice.accLbCheck(mesWpContext);
                int index = 0;
                // Slots and page rows are paired by position. Page row i fills slot i only when
                // the row's bs_mo_lb_stdaccs list contains that slot's bs_mo_lb_stdacc_id. For
                // example, slot ids [A, B] and page rows listing [A] and [C] fill slot A only, and
                // slot B stays empty for the steps below. Extra page rows beyond the slot count
                // are ignored.
                for (DataRowImpl wpAccDataRow : wpAccList) {
                    // Every slot is stamped with the current main lot code, whether or not it gets
                    // an accessory code.
                    wpAccDataRow.setString("lb_code", lbInfo.getString("lb_code"));
                    if (index < pageAccList.size()) {
                        DataRow pageAccDataRow = pageAccList.get(index);
                        if (pageAccDataRow.existsAndNotEmpty("acclb_code")) {
                            List<DataRow> passList = (List<DataRow>) pageAccDataRow.getObject("bs_mo_lb_stdaccs", List.class);
                            List<String> ids = passList.stream().map(accInfo -> accInfo.getString("bs_mo_lb_stdacc_id")).collect(Collectors.toList());
                            if (ids.contains(wpAccDataRow.getString("bs_mo_lb_stdacc_id"))) {
                                wpAccDataRow.setString("acclb_code", pageAccDataRow.getString("acclb_code"));
                                wpAccDataRow.setString("op_user_code", pageAccDataRow.getString("op_user_code"));
                                wpAccDataRow.setString("op_user_name", pageAccDataRow.getString("op_user_name"));
                                wpAccDataRow.setDate("op_date", pageAccDataRow.getDate("op_date"));
                            }
                        }
                    }
                    index++;
                }
            }

            // Looks up the accessory lot code scanned in the context for this org and mo. Its
            // lb_grp decides whether one lot or a whole group of lots is bound.
            String sql = "select * from mes_mo_lb_acclb where org_code =:org_code and mo_code =:mo_code and acclb_code =:acclb_code";
            DataRow mesMoLbAcclb = this.masterDaoHelper.selectOne(sql, mesWpContext);
            // Single lot path, taken when the scanned code has no row or no group: the lot is
            // checked against the slots that are still empty.
            if (null == mesMoLbAcclb || !mesMoLbAcclb.existsAndNotEmpty("lb_grp")) {
                List<DataRowImpl> temp = wpAccList.stream().filter(wpAcc -> wpAcc.notExistsOrIsEmpty("acclb_code")).collect(Collectors.toList());
                DataRowImpl accLb = new DataRowImpl();
                accLb.setString("acclb_code", mesWpContext.getString("acclb_code"));
                accLb.setString("org_code", mesWpContext.getString("org_code"));
                List<String> errorMsgs = new ArrayList<>();
                // When mesp0112 is 1, only the first empty slot is offered to checkBsMoLbStdacc.
                // Any other value offers every empty slot.
                int mesp0112 = this.bsPhasePrmService.getInt(mesWpContext.getString("org_code"), mesWpContext.getString("phase_code"), "mesp0112", true);
                List<DataRowImpl> passList = new ArrayList<>();
                if (temp.isEmpty()) {
                    // Every slot is already filled, so there is no slot left to check.
                } else if (1 == mesp0112) {
                    List<DataRowImpl> list = new ArrayList<>(1);
                    list.add(temp.get(0));
                    for (DataRow bsMoLbStdAcclb : list) {
                        // Each offered slot takes the mo's phase_code before checkBsMoLbStdacc
                        // runs on it.
                        bsMoLbStdAcclb.setString("phase_code", moInfo.getString("phase_code"));
                    }
                    passList = this.mesAccWpScanservice.checkBsMoLbStdacc(list, accLb, errorMsgs);
                } else {
                    for (DataRow bsMoLbStdAcclb : temp) {
                        bsMoLbStdAcclb.setString("phase_code", moInfo.getString("phase_code"));
                    }
                    passList = this.mesAccWpScanservice.checkBsMoLbStdacc(temp, accLb, errorMsgs);
                }

                // No slot passed while some were offered. The first message that checkBsMoLbStdacc
                // added to errorMsgs is raised.
                if (passList.size() == 0 && !temp.isEmpty()) {
                    throw new BusinessException(errorMsgs.get(0));
                }
                // The scanned code goes into the first empty slot whose id passed, and the break
                // keeps it to that one slot. If the context has no acclb_code, no slot is filled
                // here.
                for (DataRowImpl wpAccDataRow : wpAccList) {
                    if (wpAccDataRow.notExistsOrIsEmpty("acclb_code") && mesWpContext.existsAndNotEmpty("acclb_code")) {
                        List<String> ids = passList.stream().map(accInfo -> accInfo.getString("bs_mo_lb_stdacc_id")).collect(Collectors.toList());
                        if (ids.contains(wpAccDataRow.getString("bs_mo_lb_stdacc_id"))) {
                            wpAccDataRow.setString("acclb_code", accLb.getString("acclb_code"));
                            // Codes bound on the server take the current user and the server time
                            // as operator data. Codes from the page keep their own operator data.
                            wpAccDataRow.setString("op_user_code", this.requestHelper.getUser().getUserCode());
                            wpAccDataRow.setString("op_user_name", this.requestHelper.getUser().getUserName());
                            wpAccDataRow.setDate("op_date", this.masterDaoHelper.getServerDateTime());
                            break;
                        }
                    }
                }
            } else {//如果有指定分组码的话，带出余下的分组码
                // Group path: every other lot in the scanned lot's lb_grp is fetched, and the
                // scanned lot's own row is added. The whole group is then bound in one scan.
                sql = "select * from mes_mo_lb_acclb where org_code =:org_code and mo_code =:mo_code "
                        + "and acclb_code <>:acclb_code and lb_grp =:lb_grp";
                DataTable dataTable = this.masterDaoHelper.select(sql, mesMoLbAcclb);
                DataRowImpl dataRow = new DataRowImpl();
                dataRow.addAll(mesMoLbAcclb);
                dataTable.add(dataRow);
                List<DataRowImpl> temp = wpAccList.stream().filter(wpAcc -> wpAcc.notExistsOrIsEmpty("acclb_code")).collect(Collectors.toList());
                // The group cannot be larger than the number of empty slots. For example, 3 group
                // lots and 2 empty slots raise mes.msg.1773 with the values 3 and 2.
                if (dataTable.size() > temp.size()) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1773", dataTable.size(), temp.size()));
                }

                int mesp0112 = this.bsPhasePrmService.getInt(mesWpContext.getString("org_code"), mesWpContext.getString("phase_code"), "mesp0112", true);
                for (DataRowImpl wpAccDataRow : wpAccList) {
                    if (wpAccDataRow.notExistsOrIsEmpty("acclb_code")) {
                        boolean find = false;
                        // Each empty slot takes the group lot with the same bs_mo_lb_stdacc_id.
                        // That lot is then removed from the pool, so no group lot fills two slots.
                        Iterator<DataRowImpl> iterator = dataTable.getRows().iterator();
                        while (iterator.hasNext()) {
                            DataRowImpl accGrp = iterator.next();
                            if (accGrp.getString("bs_mo_lb_stdacc_id").equals(wpAccDataRow.getString("bs_mo_lb_stdacc_id"))) {
                                wpAccDataRow.setString("acclb_code", accGrp.getString("acclb_code"));
                                wpAccDataRow.setString("op_user_code", this.requestHelper.getUser().getUserCode());
                                wpAccDataRow.setString("op_user_name", this.requestHelper.getUser().getUserName());
                                wpAccDataRow.setDate("op_date", this.masterDaoHelper.getServerDateTime());
                                find = true;
                                iterator.remove();
                                break;
                            }
                        }
                        // With mesp0112 = 1, an empty slot that finds no matching lot is an error
                        // while unmatched group lots remain. For example, slots [A, B] with group
                        // lots for A and C fill A, then fail at B because C is still in the pool.
                        if (!find && mesp0112 == 1 && dataTable.size() > 0) {
                            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1119", mesWpContext.getString("acclb_code")));
                        }
                    }
                }
            }

            // The slot list, now holding the bound codes, replaces the page's acc_lbs in the
            // context for the submit.
            DataTable dataTable = new DataTable();
            dataTable.addRows(wpAccList);
            mesWpContext.setObject("acc_lbs", dataTable);
            // 判断一个配件批次是否扫了相同的bsMoLbStdaccId
            List<String> accLbCodeList = wpAccList.stream().filter(wpAcc -> wpAcc.existsAndNotEmpty("acclb_code")).map(wpAcc -> wpAcc.getString("acclb_code")).collect(Collectors
                    .toMap(e -> e, e -> 1, Integer::sum)).entrySet().stream().filter(e -> e.getValue() > 1)
                    .map(Map.Entry::getKey).collect(Collectors.toList());
            if (accLbCodeList.size() > 0) {
                // lbs定义为超时控制，所以只需要取配置了超时控制的lbs
                sql = "select b.bs_mo_lb_stdacc_id from bs_mo_lb_stdacc b\n  where b.org_code =:org_code "
                        + "and b.mo_code =:mo_code and b.mo_tpwp_id =:mo_tpwp_id and is_chk_ootime = 'y'";
                DataTable accDataTable = this.masterDaoHelper.select(sql, wpInfo);
                if (accDataTable.size() > 0) {
                    List<String> ids = accDataTable.stream().map(bsMoLbStdacc ->
                            bsMoLbStdacc.getString("bs_mo_lb_stdacc_id")).collect(Collectors.toList());
                    // A code repeated across slots is an error if any of its slots has a
                    // timeout-checked id. A repeat across slots without timeout checks is allowed.
                    for (String accLbCode : accLbCodeList) {
                        Set<String> curIds = wpAccList.stream().filter(wpAcc ->
                                accLbCode.equals(wpAcc.getString("acclb_code")))
                                .map(wpAcc -> wpAcc.getString("bs_mo_lb_stdacc_id"))
                                .collect(Collectors.toSet());
                        for (String bsMoLbStdaccId : curIds) {
                            if (ids.contains(bsMoLbStdaccId)) {
                                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1700", messageHelper.getColumn("acclb_code"), accLbCode));
                            }
                        }
                    }
                }
            }
            // One empty slot is enough to stop before submit with acc_ok = n, so the caller must
            // scan more accessory lots first.
            for (DataRowImpl wpAccDataRow : wpAccList) {
                if (wpAccDataRow.notExistsOrIsEmpty("acclb_code")) {
                    mesWpContext.setString("acc_ok", "n");
                    return mesWpContext;
                }
            }
        }
        // Main submit. The follow-up call below runs only after it returns.
        mesWpContext = this.mesLbScanSubmitService.submit(mesWpContext);
        // The follow-up call never undoes the submit. A CustomInterfaceException is raised again
        // with the same message and cause so the client sees it. Any other failure is only logged.
        try {
            this.mesLbScanSubmitService.lbwpForSmtSubQtyType(mesWpContext);
        } catch (Exception e) {
            if (e instanceof CustomInterfaceException) {//同时抛给客户端的异常,抛出接口异常
                throw new CustomInterfaceException(e.getMessage(), e.getCause());
            }
            logger.error(e.getMessage());//只记录log
            e.printStackTrace();
        }
        return mesWpContext;
    }

    /**
     * 提交主批
     */
    public DataRow submitLb(DataRow mesWpContext) {
        // When the context requires is_wp_need = y, a missing wp_code fails here before anything
        // else runs.
        if (mesWpContext.existsAndNotEmpty("is_wp_need") && "y".equals(mesWpContext.getString("is_wp_need")) && mesWpContext.notExistsOrIsEmpty("wp_code")) {// 工单要求:必填
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.getColumn("wp_code")));
        }
        // Copies the context before any step below changes it. This copy is what the queue path
        // saves under modes 2 and 3.
        DataRow mesWpContextQueue = DataRowImpl.create();
        mesWpContextQueue.addAll(mesWpContext);

        int dataTransType = 1;// 数据传输方式，是否异步批量传输,1：非,2：是，3：当站数据暂存
        if (mesWpContext.existsAndNotEmpty("data_trans_type")) {
            dataTransType = mesWpContext.getInt("data_trans_type");
        }
        // Mode 3 only stores data. It still rejects an NG result (wp_rs 0) with the rule disabled
        // and no qc items, since in mode 3 the checks below do not run.
        if (dataTransType == 3 && mesWpContext.getInt("wp_rs") == 0 && "n".equals(mesWpContext.getString("enable_wrule"))
                && mesWpContext.notExistsOrIsEmpty("lbwp_qcs")) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1198"));
        }
        // Only modes 1 and 2 check the lot, bind accessories and decide final_rs. Mode 3 goes
        // straight to the queue save at the end.
        if (dataTransType == 1 || dataTransType == 2) {
            // 后台取票
            DataRow mesSampleDataRow = this.mesLbScanCheckService.checkSampleQC(mesWpContext);
            if (null != mesSampleDataRow) {
                // A sample scan with an NG result needs qc item rows in lbwp_qcs, because
                // saveSampleQC copies them into mes_mo_lbwp_qc.
                if (0 == mesWpContext.getInt("wp_rs") && mesWpContext.notExistsOrIsEmpty("lbwp_qcs")) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1198"));
                }
                // 后台取票返回了抽样批次
                saveSampleQC(mesWpContext, mesSampleDataRow);
                DataRow lbInfo = DataRowImpl.create();
                lbInfo.setString("lb_code", mesSampleDataRow.getString("sample_code"));
                lbInfo.setString("lb_grp", null);
                lbInfo.setNumeric("lb_qty", BigDecimal.ONE);
                mesWpContext.setObject("lb_info", lbInfo);
                mesWpContext.setString("is_rework", "n");
                return mesWpContext;
            }
            if (mesWpContext.existsAndNotEmpty("production_confirm") && "y".equals(mesWpContext.getString("production_confirm"))) {
                return mesWpContext;
            }
            // A sample can also come back from the lot check itself through mes_sample. It is
            // handled the same way but keeps the lb_info from the check.
            mesWpContext = checkLb(mesWpContext);
            if (mesWpContext.existsAndNotEmpty("mes_sample")) {
                // lb取票返回了抽样批次
                mesSampleDataRow = mesWpContext.getObject("mes_sample", DataRow.class);
                saveSampleQC(mesWpContext, mesSampleDataRow);
                return mesWpContext;
            }
            if (mesWpContext.existsAndNotEmpty("production_confirm") && "y".equals(mesWpContext.getString("production_confirm"))) {
                return mesWpContext;
            }
            DataRow lbInfo = mesWpContext.getObject("lb_info", DataRow.class);

            // passQc stamps cur_rs and final_rs on the main lot and on each grp_other_lbs row. It
            // returns the result of the last lot it evaluated.
            int finalRs = passQc(mesWpContext, lbInfo);
            // A final NG (0) needs qc items. A result of 99, which means sampling is still
            // running, or 1 does not.
            if (0 == finalRs && mesWpContext.notExistsOrIsEmpty("lbwp_qcs")) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1198"));
            }
            DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
            // 扫描完站点的批次,判断是否全部完成
            mesWpContext.setString("acc_ok", "y");// 默认
            if (wpInfo.existsAndNotEmpty("acc_lbs") && mesWpContext.getInt("wp_rs") != 0) {// 在BsMoTpwp的配置  有acc配件批次:必填  或者不要求
                List<DataRowImpl> wpAccList = (List<DataRowImpl>) wpInfo.getObject("acc_lbs", List.class);
                if (mesWpContext.notExists("acc_lbs")) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0530", wpInfo.getString("wp_code")));
                }
                DataTable pageAccList = mesWpContext.getObject("acc_lbs", DataTable.class);
                if (pageAccList.size() > 0) {
                    // Same positional matching of page rows to slots as in submitAccLb. Page row i
                    // fills slot i only when its bs_mo_lb_stdaccs include that slot's id.
                    mesWpContext = this.mesAccWpScanservice.accLbCheck(mesWpContext);
                    int index = 0;
                    for (DataRowImpl wpAccDataRow : wpAccList) {
                        wpAccDataRow.setString("lb_code", lbInfo.getString("lb_code"));
                        if (index < pageAccList.size()) {
                            DataRow pageAccDataRow = pageAccList.get(index);
                            if (pageAccDataRow.existsAndNotEmpty("acclb_code")) {
                                List<DataRow> passList = (List<DataRow>) pageAccDataRow.getObject("bs_mo_lb_stdaccs", List.class);
                                List<String> ids = passList.stream().map(accInfo -> accInfo.getString("bs_mo_lb_stdacc_id")).collect(Collectors.toList());
                                if (ids.contains(wpAccDataRow.getString("bs_mo_lb_stdacc_id"))) {
                                    wpAccDataRow.setString("acclb_code", pageAccDataRow.getString("acclb_code"));
                                    wpAccDataRow.setString("op_user_code", pageAccDataRow.getString("op_user_code"));
                                    wpAccDataRow.setString("op_user_name", pageAccDataRow.getString("op_user_name"));
                                    wpAccDataRow.setDate("op_date", pageAccDataRow.getDate("op_date"));
                                }
                            }
                        }
                        index++;
                    }
                }
                // With is_auto_generate_lb = y, empty slots of creation type 1 or 2 get a code
                // from lbCreate. Slots of type 3 are left for scanning.
                if ("y".equals(mesWpContext.getString("is_auto_generate_lb"))) {// 自动生成配件批次
                    int mesp0112 = this.bsPhasePrmService.getInt(mesWpContext.getString("org_code"), mesWpContext.getString("phase_code"), "mesp0112", true);
                    StringBuilder sb = new StringBuilder();
                    for (DataRowImpl wpAccDataRow : wpAccList) {
                        // existsAndIsEmpty is used here, so a slot must carry the acclb_code key,
                        // set to an empty value, to be generated.
                        if (wpAccDataRow.existsAndIsEmpty("acclb_code") && (1 == wpAccDataRow.getInt("lb_crt_type") || 2 == wpAccDataRow.getInt("lb_crt_type"))) {// 自动生成,条码已经存在不管
                            DataRow temp = new DataRowImpl();
                            // Each call builds a one-row request with org, mo and wp codes,
                            // diy_type 3 and a single slot. The first entry of new_acc_lbs in the
                            // result becomes the slot's code.
                            temp.addAll(mesWpContext, new String[]{"org_code", "mo_code", "wp_code"});
                            temp.setObject("diy_type", 3);
                            DataRowImpl dataRow = new DataRowImpl();
                            dataRow.setString("bs_mo_lb_stdacc_id", wpAccDataRow.getString("bs_mo_lb_stdacc_id"));
                            dataRow.setString("sub_lbtype_code", wpAccDataRow.getString("sub_lbtype_code"));
                            DataTable dataTable = new DataTable();
                            dataTable.add(dataRow);
                            temp.setObject("acc_lbs", dataTable);
                            DataRow result = this.mesAccWpScanservice.lbCreate(temp);
                            List<String> newAccLbs = (List<String>) result.getObject("new_acc_lbs", List.class);
                            wpAccDataRow.setString("acclb_code", newAccLbs.get(0));
                            wpAccDataRow.setString("op_user_code", this.requestHelper.getUser().getUserCode());
                            wpAccDataRow.setString("op_user_name", this.requestHelper.getUser().getUserName());
                            wpAccDataRow.setDate("op_date", this.masterDaoHelper.getServerDateTime());
                        }
                        // sb gains one character per slot in order: 0 for creation type 3, 1 for
                        // any other.
                        if (3 == wpAccDataRow.getInt("lb_crt_type")) {
                            sb.append("0");
                        } else {
                            sb.append("1");
                        }
                        // sb.matches("01") holds only when exactly two slots have been processed,
                        // the first of type 3 and the second not. So, under mesp0112 = 1,
                        // mes.msg.0872 is raised only when that second slot is still empty.
                        if (wpAccDataRow.existsAndIsEmpty("acclb_code") && 1 == mesp0112 && sb.toString().matches("01")) {
                            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0872"));
                        }
                    }
                }
                DataTable dataTable = new DataTable();
                dataTable.addRows(wpAccList);
                // The slot list with generated and matched codes replaces the page acc_lbs for the
                // submit.
                mesWpContext.setObject("acc_lbs", dataTable);
                // 判断一个配件批次是否扫了相同的bsMoLbStdaccId
                List<String> accLbCodeList = wpAccList.stream().filter(wpAcc -> wpAcc.existsAndNotEmpty("acclb_code")).map(wpAcc -> wpAcc.getString("acclb_code")).collect(Collectors
                        .toMap(e -> e, e -> 1, Integer::sum)).entrySet().stream().filter(e -> e.getValue() > 1)
                        .map(Map.Entry::getKey).collect(Collectors.toList());
                // Same duplicate check as in submitAccLb. A code bound to several slots fails with
                // mes.msg.1700 if any of those slots is timeout-checked.
                if (accLbCodeList.size() > 0) {
                    // lbs只需要取配置了超时控制的lbs
                    String sql = "select b.bs_mo_lb_stdacc_id from bs_mo_lb_stdacc b\n  where b.org_code =:org_code "
                            + "and b.mo_code =:mo_code and b.mo_tpwp_id =:mo_tpwp_id and is_chk_ootime = 'y'";
                    DataTable accDataTable = this.masterDaoHelper.select(sql, wpInfo);
                    if (accDataTable.size() > 0) {
                        List<String> ids = accDataTable.stream().map(bsMoLbStdacc ->
                                bsMoLbStdacc.getString("bs_mo_lb_stdacc_id")).collect(Collectors.toList());
                        for (String accLbCode : accLbCodeList) {
                            Set<String> curIds = wpAccList.stream().filter(wpAcc ->
                                    accLbCode.equals(wpAcc.getString("acclb_code")))
                                    .map(wpAcc -> wpAcc.getString("bs_mo_lb_stdacc_id"))
                                    .collect(Collectors.toSet());
                            for (String bsMoLbStdaccId : curIds) {
                                if (ids.contains(bsMoLbStdaccId)) {
                                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1700", messageHelper.getColumn("acclb_code"), accLbCode));
                                }
                            }
                        }
                    }
                }
                // One empty slot stops the method before final_rs is set and before the submit,
                // with acc_ok = n.
                for (DataRowImpl wpAccDataRow : wpAccList) {
                    if (wpAccDataRow.notExistsOrIsEmpty("acclb_code")) {
                        mesWpContext.setString("acc_ok", "n");
                        return mesWpContext;
                    }
                }
            }
            // final_rs is set only after every slot has a code, or when no slots apply.
            mesWpContext.setInt("final_rs", finalRs);
        }

        // Mode 1 submits now. The follow-up call keeps the same rule: a CustomInterfaceException
        // is raised again, and anything else is logged.
        if (dataTransType == 1) {
            mesWpContext = this.mesLbScanSubmitService.submit(mesWpContext);
            try {
                this.mesLbScanSubmitService.lbwpForSmtSubQtyType(mesWpContext);
            } catch (Exception e) {
                if (e instanceof CustomInterfaceException) {//同时抛给客户端的异常,抛出接口异常
                    throw new CustomInterfaceException(e.getMessage(), e.getCause());
                }
                logger.error(e.getMessage());//只记录log
                e.printStackTrace();
            }
        } else {
            // Modes 2 and 3 save the pre-check copy to the queue instead of submitting. The copy
            // is also returned to the caller under mes_lbwp_queue.
            this.mesLbScanSubmitService.saveQueue(mesWpContextQueue);
            mesWpContext.setObject("mes_lbwp_queue", mesWpContextQueue);
        }
        return mesWpContext;
    }

    public DataRow asynSubmitLb(DataRow mesWpContextQueue) {
        // The queue row must carry lbwp_queue_id, org_code and cur_lbs. The first cur_lbs row
        // gives the lot code used in the status messages.
        checkHelper.checkParams(mesWpContextQueue, new String[]{"lbwp_queue_id", "org_code", "cur_lbs"}, 3L);
        DataTable curLbs = mesWpContextQueue.getObject("cur_lbs", DataTable.class);
        String lbCode = curLbs.get(0).getString("lb_code");
        int dataTransType = mesWpContextQueue.getInt("data_trans_type");
        // With data_trans_type removed, submitLb falls back to mode 1 and submits directly instead
        // of queueing the row again. The value is put back before the queue status is saved.
        mesWpContextQueue.remove("data_trans_type");
        int lbwpQueueStat = 0;
        String lbwpQueueMsg = null;
        // Any exception from submitLb is caught. It marks the queue entry failed, status 2, and
        // its message goes into mes.msg.1162. Success sets status 1 with mes.msg.1161.
        try {
            this.submitLb(mesWpContextQueue);
            lbwpQueueStat = 1;//未处理0，成功1，失败2
            lbwpQueueMsg = messageHelper.getAsFormat("mes.msg.1161",
                    formatHelper.formatDateTime(masterDaoHelper.getServerDateTime()),
                    mesWpContextQueue.getString("wp_code"), lbCode, mesWpContextQueue.getString("mo_code"));
        } catch (Exception e) {
            lbwpQueueStat = 2;
            lbwpQueueMsg = messageHelper.getAsFormat("mes.msg.1162",
                    formatHelper.formatDateTime(masterDaoHelper.getServerDateTime()),
                    mesWpContextQueue.getString("wp_code"), lbCode, mesWpContextQueue.getString("mo_code"), e.getMessage());
        }
        mesWpContextQueue.setInt("data_trans_type", dataTransType);
        // The queue entry is always updated with the status and message, whether the replay
        // succeeded or not.
        this.mesLbScanSubmitService.saveQueue(mesWpContextQueue, lbwpQueueStat, lbwpQueueMsg);
        DataRow wpInfo = null;
        // wp_info is read from the queue row after submitLb has run on it, and it is used only to
        // decide whether to print.
        if (mesWpContextQueue.existsAndNotEmpty("wp_info")) {
            wpInfo = mesWpContextQueue.getObject("wp_info", DataRow.class);
        }
        DataRow dataRow = DataRowImpl.create();
        dataRow.setInt("queue_stat", lbwpQueueStat);
        // Print data is returned only on success, when the work process has a label_temp_code and
        // the row asks for is_prt_process_lb = y. Otherwise only is_auto_print_lb = n is set.
        if (lbwpQueueStat == 1 && null != wpInfo && wpInfo.existsAndNotEmpty("label_temp_code")
                && mesWpContextQueue.existsAndNotEmpty("is_prt_process_lb")
                && "y".equals(mesWpContextQueue.getString("is_prt_process_lb"))) {
            dataRow.setString("org_code", mesWpContextQueue.getString("org_code"));
            dataRow.setString("mo_code", mesWpContextQueue.getString("mo_code"));
            dataRow.setString("wp_code", mesWpContextQueue.getString("wp_code"));
            dataRow.setString("label_temp_code", wpInfo.getString("label_temp_code"));
            dataRow.setString("is_auto_print_lb", "y");
            List<DataRowImpl> printLbs = new ArrayList<>();
            DataTable dataTable = mesWpContextQueue.getObject("cur_lbs", DataTable.class);
            // Labels cover every cur_lbs row plus the grp_other_lbs of each. For example, one
            // current lot with two group lots gives three print entries.
            printLbs.addAll(dataTable.getRows());
            for (DataRow curLb : dataTable.getRows()) {
                if (curLb.existsAndNotEmpty("grp_other_lbs")) {
                    printLbs.addAll((Collection) curLb.getObject("grp_other_lbs", List.class));
                }
            }
            dataRow.setObject("print_lbs", printLbs);
            dataRow.setInt("type", 1);
        } else {
            dataRow.setString("is_auto_print_lb", "n");
        }
        // queue_stat and queue_msg are returned in every case, so the caller sees the outcome
        // without reading the queue.
        dataRow.setString("queue_msg", lbwpQueueMsg);
        return dataRow;
    }


    /**
     * 扫描抽样批次保存数据
     */
    @SuppressWarnings("unchecked")
    public void saveSampleQC(DataRow mesWpContext, DataRow mesSample) {
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        // Once the mo is production-confirmed, nothing is recorded. Only the flag is copied to the
        // context for the callers to test.
        if (moInfo.existsAndNotEmpty("production_confirm") && "y".equals(moInfo.getString("production_confirm"))) {
            mesWpContext.setString("production_confirm", "y");
            return;
        }
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);

        // 更新使用次数
        DataRow update = DataRowImpl.create();
        // The old_ keys carry the sample's current org, code and counts, and they are passed to
        // updateTable together with the new used_times.
        update.setObject("old_org_code", mesSample.getObject("org_code"));
        update.setObject("old_sample_code", mesSample.getObject("sample_code"));
        update.setObject("old_used_times", mesSample.getObject("used_times"));
        update.setLong("used_times", mesSample.getLong("used_times") + 1);
        // Reaching the use limit also sets used_stat to 2. For example, used_times 4 and
        // max_use_times 5 give 5, which is at least 5, so the sample is marked used.
        if (update.getLong("used_times") >= mesSample.getLong("max_use_times")) {
            update.setObject("old_used_stat", mesSample.getObject("used_stat"));
            update.setInt("used_stat", 2);//已使用
        }
        this.masterDaoHelper.updateTable("mes_sample", update);

        // 保存抽检记录
        DataRow add = DataRowImpl.create();
        add.setString("mo_sample_id", this.uuidHelper.next());
        add.setString("org_code", mesWpContext.getString("org_code"));
        add.setString("mo_code", mesWpContext.getString("mo_code"));
        add.setString("sample_code", mesSample.getString("sample_code"));
        add.setInt("sample_type", mesSample.getInt("sample_type"));
        add.setString("wp_code", mesWpContext.getString("wp_code"));
        if (mesWpContext.existsAndNotEmpty("wu_code")) {
            add.setString("wu_code", mesWpContext.getString("wu_code"));
        }
        if (mesWpContext.existsAndNotEmpty("dev_code")) {
            add.setString("dev_code", mesWpContext.getString("dev_code"));
        }
        int wpRs = mesWpContext.getInt("wp_rs");// wrule的结果
        // test_rs is set only for wp_rs 1 or 0. Any other station result leaves the column unset.
        if (wpRs == 1) {
            add.setInt("test_rs", 1);//测试结果（1-pass，2-not pass）
        } else if (wpRs == 0) {
            add.setInt("test_rs", 2);//测试结果（1-pass，2-not pass）
        }
        int sampleType = mesSample.getInt("sample_type");
        // check_rs is OK when the result matches the sample type: type 1 with result 0, or type 2
        // with result 1. Every other pairing, including other result values, is NG.
        if ((sampleType == 1 && wpRs == 0) || (sampleType == 2 && wpRs == 1)) {
            add.setInt("check_rs", 1); //结果判定（1-OK，2-NG）
        } else {
            add.setInt("check_rs", 2); //结果判定（1-OK，2-NG）
        }
        add.setString("is_valid", "y"); //有效性（y-Yes，n-No）
        this.masterDaoHelper.insertTable("mes_mo_sample_qc", add);

        // The sample is also written as a lot-at-station record with the sample code as lot code
        // and quantity 1. Start and end dates both take the server time.
        DataRow mesMoLbWpDataRow = DataRowImpl.create();
        mesMoLbWpDataRow.setString("lbwp_id", this.uuidHelper.next());
        mesMoLbWpDataRow.setString("org_code", mesWpContext.getString("org_code"));
        mesMoLbWpDataRow.setString("mo_code", mesWpContext.getString("mo_code"));
        mesMoLbWpDataRow.setString("lb_code", mesSample.getString("sample_code"));
        mesMoLbWpDataRow.setNumeric("lb_qty", BigDecimal.ONE);
        mesMoLbWpDataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        mesMoLbWpDataRow.setString("wp_code", wpInfo.getString("wp_code"));
        mesMoLbWpDataRow.setString("pl_code", moInfo.getString("pl_code"));
        if (mesWpContext.existsAndNotEmpty("wu_code")) {
            mesMoLbWpDataRow.setString("wu_code", mesWpContext.getString("wu_code"));
        }
        if (mesWpContext.existsAndNotEmpty("dev_code")) {
            mesMoLbWpDataRow.setString("dev_code", mesWpContext.getString("dev_code"));
        }
        mesMoLbWpDataRow.setDate("lbwp_pbdate", this.masterDaoHelper.getServerDateTime());
        mesMoLbWpDataRow.setDate("lbwp_pedate", this.masterDaoHelper.getServerDateTime());
        mesMoLbWpDataRow.setInt("wp_rs", mesWpContext.getInt("wp_rs"));
        // Only phase_type 2 records et_side and track_num. Each defaults to 0 when the context
        // does not carry it.
        if (moInfo.getInt("phase_type") == 2) {
            Integer etSide = 0;
            if (mesWpContext.existsAndNotEmpty("et_side")) {
                etSide = mesWpContext.getInt("et_side");
            }
            mesMoLbWpDataRow.setInt("et_side", etSide);
            Integer trackNum = 0;
            if (mesWpContext.existsAndNotEmpty("track_num")) {
                trackNum = mesWpContext.getInt("track_num");
            }
            mesMoLbWpDataRow.setInt("track_num", trackNum);
        }
        // The record is its own batch: bat_lbwp_id repeats the new lbwp_id.
        mesMoLbWpDataRow.setString("bat_lbwp_id", mesMoLbWpDataRow.getString("lbwp_id"));
        this.masterDaoHelper.insertTable("mes_mo_lbwp", mesMoLbWpDataRow);

        List<DataRow> mesMoLbwpQcDtolist = new ArrayList<>();
        if (mesWpContext.existsAndNotEmpty("lbwp_qcs")) {
            DataTable dataTable = mesWpContext.getObject("lbwp_qcs", DataTable.class);
            if (dataTable.isNotEmpty()) {
                // Each lbwp_qcs row is copied and tied to the new lbwp_id, lot, org, mo and work
                // process. seq counts from 1 in table order, and spl_item_rs is fixed at 2.
                for (int i = 0; i < dataTable.size(); i++) {
                    DataRow mesMoLbwpQcDataRow = DataRowImpl.create();
                    mesMoLbwpQcDataRow.addAll(dataTable.get(i));
                    mesMoLbwpQcDataRow.setString("lbwp_id", mesMoLbWpDataRow.getString("lbwp_id"));
                    mesMoLbwpQcDataRow.setString("lb_code", mesMoLbWpDataRow.getString("lb_code"));
                    mesMoLbwpQcDataRow.setString("org_code", mesMoLbWpDataRow.getString("org_code"));
                    mesMoLbwpQcDataRow.setString("mo_code", mesMoLbWpDataRow.getString("mo_code"));
                    mesMoLbwpQcDataRow.setString("mo_tpwp_id", mesMoLbWpDataRow.getString("mo_tpwp_id"));
                    mesMoLbwpQcDataRow.setLong("seq", i + 1);
                    mesMoLbwpQcDataRow.setInt("spl_item_rs", 2);
                    mesMoLbwpQcDtolist.add(mesMoLbwpQcDataRow);
                }
            }
        }
        // Called even when no qc rows were built, in which case the list passed is empty.
        this.masterDaoHelper.insertTable("mes_mo_lbwp_qc", mesMoLbwpQcDtolist);
        // The streak check runs only when the sample defines ng_times above 0.
        if (mesSample.getLong("ng_times") > 0) {
            String sql = "select * from mes_mo_sample_qc where org_code=:org_code and mo_code=:mo_code and wp_code=:wp_code order by created_date desc";
            // Rows come newest first. The loop counts NG results (check_rs not 1) until the first
            // OK, so ngTimes is the current run of NGs at this mo and work process, which can
            // include the record just inserted.
            DataTable dataTable = this.masterDaoHelper.select(sql, mesWpContext);
            if (dataTable.isNotEmpty()) {
                long ngTimes = 0;
                for (DataRow mesMoSampleQc : dataTable.getRows()) {
                    if (mesMoSampleQc.getInt("check_rs") == 1) break;
                    ngTimes++;
                }
                // For example, ng_times 3 with newest rows NG, NG, NG, OK gives ngTimes 3, which
                // reaches the limit and raises exception exce_083.
                if (ngTimes >= mesSample.getLong("ng_times")) {
                    sql = "select 1 from bs_exce_handle where org_code =:org_code and doc_code =:mo_code and wp_code =:wp_code \n"
                            + "and exce_code = 'exce_083' and exce_hand_stat = 0";
                    // An open exce_083 (exce_hand_stat 0) for the same mo and work process already
                    // exists, so no second one is added.
                    if (this.masterDaoHelper.hasData(sql, mesWpContext)) {
                        return;
                    }
                    DataRow bsExceHandleDto = DataRowImpl.create();
                    // The new exception's key comes from the exce_hand_inc sequence.
                    // exce_hand_value stores the NG run length, and exce_info formats the limit
                    // into mes.msg.1143.
                    bsExceHandleDto.setLong("exce_hand_inc",
                            this.masterDaoHelper
                                    .getSequenceValue("exce_hand_inc"));
                    bsExceHandleDto.setString("org_code",
                            mesWpContext.getString("org_code"));
                    bsExceHandleDto.setString("doc_code",
                            moInfo.getString("mo_code"));
                    bsExceHandleDto.setString("exce_code", "exce_083");
                    bsExceHandleDto.setString("wp_code",
                            wpInfo.getString("wp_code"));
                    bsExceHandleDto.setString("pl_code",
                            moInfo.getString("pl_code"));
                    if (mesWpContext.existsAndNotEmpty("wu_code")) {
                        bsExceHandleDto.setString("wu_code",
                                mesWpContext.getString("wu_code"));
                    }
                    if (mesWpContext.existsAndNotEmpty("dev_code")) {
                        bsExceHandleDto.setString("dev_code",
                                mesWpContext.getString("dev_code"));
                    }
                    bsExceHandleDto.setString("lpn",
                            mesSample.getString("sample_code"));
                    bsExceHandleDto.setInt("exce_hand_stat", 0);
                    bsExceHandleDto.setNumeric("exce_hand_value",
                            BigDecimal.valueOf(ngTimes));
                    bsExceHandleDto.setString("mtrl_code",
                            moInfo.getString("prod_code"));
                    bsExceHandleDto.setInt("exce_src", 0);
                    bsExceHandleDto.setString("exce_info",
                            messageHelper.getAsFormat("mes.msg.1143",
                                    mesWpContext.getString("mo_code"),
                                    mesWpContext.getString("wp_code"),
                                    mesSample.getLong("ng_times")));
                    this.masterDaoHelper.insertTable("bs_exce_handle", bsExceHandleDto);
                }
            }
        }
    }


    /**
     * 根据wrule判定批次终检结果
     */
    @SuppressWarnings("unchecked")
    public int passQc(DataRow mesWpContext, DataRow curLbInfo) {
        // 99 means sampling is not finished. 0 means NG and 1 means OK, the same coding as wp_rs.
        int finalRs = 99;
        int wpRs = mesWpContext.getInt("wp_rs");
        String enableWrule = mesWpContext.getString("enable_wrule");
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        // The rule applies only when the context enables it and the work process names a
        // wrule_code. Otherwise the station result is the final result.
        if ("y".equals(enableWrule) && wpInfo.existsAndNotEmpty("wrule_code")) {
            List<DataRowImpl> bsWruleDtForms = null;
            // The wrule_code must exist in bs_wrule. Then all its detail rows are loaded with the
            // rule's max_game_cnt joined onto each.
            this.checkHelper.checkData("bs_wrule", wpInfo, 1L);
            String sql = "select b.*, bw.max_game_cnt from bs_wrule_dt b\n left join bs_wrule bw "
                    + "on b.wrule_code = bw.wrule_code and b.org_code = bw.org_code\n "
                    + "where b.org_code =:org_code and b.wrule_code =:wrule_code";
            DataTable dataTable = this.masterDaoHelper.select(sql, wpInfo);
            if (dataTable.isNotEmpty()) {
                bsWruleDtForms = dataTable.getRows();
            }

            List<DataRow> allLbDataRowList = new ArrayList<>();
            // The main lot comes first and its group lots follow. Each lot is judged alone, and
            // the value returned is the last lot's result.
            allLbDataRowList.add(curLbInfo);  //add主批数据
            if (curLbInfo.existsAndNotEmpty("grp_other_lbs")) {
                List<DataRow> lbsGrpList = (List<DataRow>) curLbInfo.getObject("grp_other_lbs",
                        List.class);
                allLbDataRowList.addAll(lbsGrpList);  //add主批之外的数据
            }
            for (DataRow lbInfo : allLbDataRowList) {
                finalRs = 99;
                String curWvalue = "";
                // A lot's result history grows by appending the current result. For example,
                // cur_wvalue "1" and wp_rs 0 give "10".
                if (lbInfo.existsAndNotEmpty("cur_wvalue")) {//抽检计数
                    curWvalue = lbInfo.getString("cur_wvalue") + (wpRs);
                } else {
                    curWvalue = "" + (wpRs);
                }
                if (null != bsWruleDtForms && bsWruleDtForms.size() > 0) {
                    boolean matcherPrefix = false; //是否匹配前缀(以curWvalue开头的wValue)
                    for (DataRow bsWruleDtDataRow : bsWruleDtForms) {//循环当前wrule所有wvalue
                        // An exact match with a wrule_std ends sampling with the current result as
                        // final. A detail row that only starts with the history means more scans
                        // may still match.
                        if (bsWruleDtDataRow.getString("wrule_std").equals(curWvalue)) {
                            finalRs = (wpRs);//主批wrule结果(1:OK，0:NG)
                            break;
                        } else if (bsWruleDtDataRow.getString("wrule_std").startsWith(curWvalue)) {
                            matcherPrefix = true;
                        }
                    }
                    // With no exact match, the history is judged against max_game_cnt, read from
                    // the first detail row. For example, with max 3 and stds "11" and "101":
                    // history "10" has 2 characters, fewer than 3, and prefixes "101", so the
                    // result stays 99; history "100" reaches 3 and becomes NG.
                    if (finalRs == 99) {//当前wValue未匹配
                        long maxGameCnt = bsWruleDtForms.get(0).getLong("max_game_cnt");
                        if (curWvalue.length() >= maxGameCnt) {//抽检到最大次数：维持原结果-NG
                            finalRs = (0);
                        } else if (!matcherPrefix) {//不以curWvalue开头的wValue
                            finalRs = (0);//主批wrule结果(1:OK，0:NG)
                        } else {//未完成抽检计数
                            if (curWvalue.length() > maxGameCnt) {//超过最大抽检计数
                                throw new BusinessException(messageHelper.getAsFormat
                                        ("mes.msg.0873", lbInfo.getString("lb_code")));
                            } else {
                                finalRs = (99);
                            }
                        }
                    }
                } else {
                    finalRs = (wpRs);
                }
                // cur_rs and final_rs are written into each lot row. The callers read these rows
                // from the context later.
                lbInfo.setInt("cur_rs", wpRs);
                lbInfo.setInt("final_rs", finalRs);
                if (null != bsWruleDtForms && bsWruleDtForms.size() > 0) {
                    // The extended history is stored only when detail rows exist. A later scan can
                    // bring it back as cur_wvalue.
                    lbInfo.setString("lbwp_cur_wvalue", curWvalue);
                }
            }
        } else {
            finalRs = (wpRs);
        }
        return finalRs;
    }
}
