package com.renvevex.ims.common.service.mes.wpmanage;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MesLbScanSubmitService extends BaseService {

    @Autowired
    private MesLbScanCheckService mesLbScanCheckService;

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
}
