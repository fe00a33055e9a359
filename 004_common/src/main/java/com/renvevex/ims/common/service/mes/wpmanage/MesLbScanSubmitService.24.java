package com.renvevex.ims.common.service.mes.wpmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MesLbScanSubmitService extends BaseService {

    @Autowired
    private MesLbScanCheckService mesLbScanCheckService;
    @Autowired
    private MesServiceIntercept mesServiceIntercept;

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
                lbTrackWpInfo = (DataRow) moInfo.getObject("lb_track_wp_info", DataRow.class);
            }
            if (moInfo.existsAndNotEmpty("spare_lbtrack_lb_info")) {
                spareLbTrackWpInfo = (DataRow) moInfo.getObject("spare_lbtrack_lb_info", DataRow.class);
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
                        }
                        //无信访单或信访单未抽出时,删除扣留通知单子单并更新扣留数量
                        if (null == qcCl || qcCl.getInt("cl_stat") != 3) {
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
}
