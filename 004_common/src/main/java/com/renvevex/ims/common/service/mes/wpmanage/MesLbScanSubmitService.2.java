package com.renvevex.ims.common.service.mes.wpmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.common.service.mes.prodmanage.MesInvestNoMtrlLocService;
import com.renvevex.ims.common.service.mes.prodmanage.MesInvestService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.ArrayList;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Submits batch scans at a process: order production by mode, queue entries that hold a JSON
 * snapshot of the context, merge-pack submission with pallet claiming, and process reports.
 */
@Service
public class MesLbScanSubmitService extends BaseService {

    @Autowired
    private MesLbScanCheckService mesLbScanCheckService;

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    @Autowired
    private MesWpInvestService mesWpInvestService;

    @Autowired
    private MesInvestService mesInvestService;

    @Autowired
    private MesInvestNoMtrlLocService mesInvestNoMtrlLocService;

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
}
