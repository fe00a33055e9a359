package com.renvevex.ims.common.service.mas.wpmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Submits scanned batch revokes (scrapping), rolling back process progress and results for the
 * processes being revoked.
 */
@Service
public class MasLbScanSubmitService extends BaseService {

    @Autowired
    private MasLbScanCheckService masLbScanCheckService;

    /**
     * @Param lbInfo ,mes_mo_lb
     * @Param revokeWpInfo ,bs_mo_tpwp
     * @Param mesMoLbclDataRow 实绩记录
     * @Param lastClctWps 本次报废后结批的前导工序
     * @return void
     * @description 批次报废
     */
    private void lbRevokeByWps(DataRow moInfo, DataRow lbInfo, List<DataRowImpl> lbwpDataRows, DataRow revokeWpInfo, DataRow lbTrackWpInfo, DataRow spareLbTrackWpInfo, List<DataRow> lastClctWps, DataRow mesMoLbclDataRow, List<DataRowImpl> wpList, List<DataRowImpl> tpstruList) {

        // 报废批次工序作业单位信息
        List<DataRowImpl> mesMoLbwpDataRows = lbwpDataRows.stream().filter(l -> l.getString("mo_code").equals(moInfo.getString("mo_code")) && l.getString("lb_code").equals(lbInfo.getString("lb_code"))).collect(Collectors.toList());
        // A batch with no process rows for this order cannot be revoked. The message carries the
        // batch code and the revoke process code.
        if (mesMoLbwpDataRows.size() == 0) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514", lbInfo.getString("lb_code"), revokeWpInfo.getString("wp_code")));
        }

        // Threaded through every revokeWpProg and revokeWpProgMas call, so each call sees the
        // value returned by the one before.
        String isWpCmp = lbInfo.getString("is_wp_cmp");

        // 本次被报废掉的工序集合
        List<DataRow> revokedWpList = new ArrayList<DataRow>();
        for (DataRow mesMoLbwpDataRow : mesMoLbwpDataRows) {

            List<DataRowImpl> findByMoTpwpId = wpList.stream().filter(b -> b.getString("mo_tpwp_id").equals(mesMoLbwpDataRow.getString("mo_tpwp_id"))).collect(Collectors.toList());
            DataRow bsMoTpwpDataRow = null;
            if (findByMoTpwpId.size() == 0) {

                // A process missing from wpList is looked up among alteration rows with alter_type
                // 2. If none exists, the row stays empty.
                bsMoTpwpDataRow = DataRowImpl.create();
                String sql = "select * from bs_mo_tpwp_alter where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and alter_type = 2";
                DataTable dataTable = masterDaoHelper.select(sql, mesMoLbwpDataRow);
                if (dataTable.isNotEmpty()) {

                    DataRow bsMoTpwpAlterDataRow = dataTable.get(0);
                    bsMoTpwpDataRow.addAll(bsMoTpwpAlterDataRow);
                }
            } else {
                bsMoTpwpDataRow = findByMoTpwpId.get(0);
            }

            if (null == bsMoTpwpDataRow) {
                // 无工序信息，跳过
            }
            // 不允许报废
            else if ("y".equals(bsMoTpwpDataRow.getString("is_ngdeal_wp"))) {
                // 跳过
            }
            // 是指定报废工序且指定地点前工序
            else if (revokedWpList.size() > 0 && revokedWpList.get(revokedWpList.size() - 1).getString("mo_tpwp_id").equals(revokeWpInfo.getString("mo_tpwp_id")) && !bsMoTpwpDataRow.getString("mo_tpwp_id").equals(revokeWpInfo.getString("mo_tpwp_id"))) {
                // Stops at the first process after the target revoke process has been handled, so
                // processes past it in this batch's list stay untouched. This depends on the order
                // of the rows in mesMoLbwpDataRows.
                break;
            }

            // 报废工序，并且不为不允许报废的工序
            else {
                String wuCode = null;
                if (mesMoLbwpDataRow.existsAndNotEmpty("wu_code")) {
                    wuCode = mesMoLbwpDataRow.getString("wu_code");
                }

                // Only the first row for a given mo_tpwp_id does the revoke. Later rows for the
                // same process, as in a split batch, fall to the else branch below.
                List<DataRow> findRevokedByMoTpwpId = revokedWpList.stream().filter(b -> b.getString("mo_tpwp_id").equals(mesMoLbwpDataRow.getString("mo_tpwp_id"))).collect(Collectors.toList());
                // 拆分批当前工序无需返回数量
                if (findRevokedByMoTpwpId.size() == 0) {
                    revokedWpList.add(bsMoTpwpDataRow);
                    // Reset for every revoked process. It is set to "y" when the process is the
                    // rp_info process. For a cpx pack from another order, it is also set when the
                    // process appears in rp_info's wp_id_list.
                    lbInfo.setString("not_update_ng_qty", "n");

                    if (revokeWpInfo.existsAndNotEmpty("rp_info")) {

                        DataRow rpInfo = (DataRow) revokeWpInfo.getObject("rp_info", DataRow.class);
                        if (bsMoTpwpDataRow.getString("mo_tpwp_id").equals(rpInfo.getString("mo_tpwp_id"))) {
                            lbInfo.setString("not_update_ng_qty", "y");
                        }

                        if (lbInfo.getString("is_cpx_pack").equals("y") && !lbInfo.getString("mo_code").equals(rpInfo.getString("mo_code"))) {

                            if (rpInfo.existsAndNotEmpty("wp_id_list")) {
                                DataTable wpTable = (DataTable) rpInfo.getObject("wp_id_list", DataTable.class);
                                for (DataRow row1 : wpTable.getRows()) {
                                    if (bsMoTpwpDataRow.getString("mo_tpwp_id").equals(row1.getString("mo_tpwp_id"))) {
                                        lbInfo.setString("not_update_ng_qty", "y");
                                    }
                                }
                            }
                        }
                    }

                    // Stays null unless the process is a transfer process.
                    List<DataRowImpl> mesMoTflbDataRows = null;
                    // 做组合且无需报废当前工序
                    if ("y".equals(bsMoTpwpDataRow.getString("is_tf_lb"))) {

                        DataRow dataRow = DataRowImpl.create();
                        dataRow.setString("org_code", lbInfo.getString("org_code"));
                        dataRow.setString("mo_code", lbInfo.getString("mo_code"));
                        dataRow.setString("mo_tpwp_id", bsMoTpwpDataRow.getString("mo_tpwp_id"));
                        String sql = null;
                        // When the batch type equals the process's new batch type, this batch was
                        // produced by the transfer, so it is matched as new_lb_code. Otherwise it
                        // is matched as the source lb_code.
                        if (lbInfo.getString("lbtype_code").equals(bsMoTpwpDataRow.getString("new_lbtype_code"))) {

                            dataRow.setString("new_lb_code", lbInfo.getString("lb_code"));
                            sql = "select * from mes_mo_tflb\n" +
                                    " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and new_lb_code =:new_lb_code";
                        } else {
                            dataRow.setString("lb_code", lbInfo.getString("lb_code"));
                            sql = "select * from mes_mo_tflb\n" +
                                    " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code =:lb_code";
                        }

                        mesMoTflbDataRows = masterDaoHelper.select(sql, dataRow).getRows();


                        // No transfer record is an error only when the batch itself is flagged
                        // is_tf_lb. Otherwise the revoke continues with an empty list.
                        if (mesMoTflbDataRows.size() == 0 && "y".equals(lbInfo.getString("is_tf_lb"))) {
                            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1091", lbInfo.getString("lb_code")));
                        }

                    }

                    String sql = "select a.rp_code,a.org_code,a.lb_code,b.is_tf_lb,b.tp_seq,(select tp_code from mas_lb_tp where rp_code = a.rp_code \n" +
                            "  and org_code = a.org_code ) tp_code,a.mo_tpwp_id,b.wp_code from mas_mo_lbrp_merge a\n" +
                            "  left join bs_mo_tpwp b on a.mo_code = b.mo_code and a.org_code=b.org_code \n" +
                            "  and a.mo_tpwp_id = b.mo_tpwp_id \n" +
                            "  where a.lb_code =:lb_code and a.org_code=:org_code \n  order by a.created_date desc";
                    // Newest merge record first by created_date. The copy branch below is taken
                    // only if that record is a transfer process at or after the revoke tp_seq, has
                    // a tp_code and matches this process.
                    DataRow mesRow = masterDaoHelper.selectOne(sql, lbInfo);

                    // 有调箱号
                    if (null != mesRow && "y".equals(mesRow.getString("is_tf_lb")) && revokeWpInfo.getLong("tp_seq") <= mesRow.getLong("tp_seq") && mesRow.existsAndNotEmpty("tp_code") && mesMoLbwpDataRow.getString("mo_tpwp_id").equals(mesRow.getString("mo_tpwp_id"))) {

                        // Works on copies, so the caller's revokeWpInfo and mesMoLbclDataRow keep
                        // their process fields. Only cl_tpwp_seq is copied back afterwards.
                        DataRow wpRow = new DataRowImpl();
                        wpRow.addAll(revokeWpInfo);
                        wpRow.setString("wp_code", mesRow.getString("wp_code"));
                        wpRow.setString("mo_tpwp_id", mesRow.getString("mo_tpwp_id"));

                        DataRow lbcl = new DataRowImpl();
                        lbcl.addAll(mesMoLbclDataRow);
                        lbcl.setString("cle_mo_tpwp_id", mesRow.getString("mo_tpwp_id"));

                        // 批次报废
                        revokeWpLb(moInfo, lbInfo, lbwpDataRows, wpRow, lbTrackWpInfo, spareLbTrackWpInfo, lastClctWps, lbcl, wpList, tpstruList, bsMoTpwpDataRow, mesMoTflbDataRows);

                        mesMoLbclDataRow.setLong("cl_tpwp_seq", lbcl.getLong("cl_tpwp_seq"));

                    } else {

                        // 批次报废
                        revokeWpLb(moInfo, lbInfo, lbwpDataRows, revokeWpInfo, lbTrackWpInfo, spareLbTrackWpInfo, lastClctWps, mesMoLbclDataRow, wpList, tpstruList, bsMoTpwpDataRow, mesMoTflbDataRows);
                    }

                    // Progress is rolled back only when the batch has result records, this process
                    // is in flow (wp_flow_stat 1) and it is neither the tracking process nor the
                    // spare tracking process.
                    if (hasLbCl(lbInfo, mesMoLbwpDataRow) && mesMoLbwpDataRow.existsAndNotEmpty("wp_flow_stat") && mesMoLbwpDataRow.getInt("wp_flow_stat") == 1 && (
                            (null == lbTrackWpInfo || !bsMoTpwpDataRow.getString("mo_tpwp_id").equals(lbTrackWpInfo.getString("mo_tpwp_id")))
                                    && (null == spareLbTrackWpInfo || !bsMoTpwpDataRow.getString("mo_tpwp_id").equals(spareLbTrackWpInfo.getString("mo_tpwp_id")))
                    )) {

                        // 倒工序
                        if (mesMoLbwpDataRow.notExistsOrIsEmpty("lb_stat") || 1 != mesMoLbwpDataRow.getInt("lb_stat")) {
                            // Rows without rp_code use revokeWpProg, and rows with rp_code use
                            // revokeWpProgMas.
                            if (mesMoLbwpDataRow.notExistsOrIsEmpty("rp_code")) {
                                isWpCmp = revokeWpProg(moInfo, bsMoTpwpDataRow, lastClctWps, wuCode, mesMoLbwpDataRow, lbInfo, isWpCmp);
                            } else {
                                isWpCmp = revokeWpProgMas(moInfo, bsMoTpwpDataRow, lastClctWps, wuCode, mesMoLbwpDataRow, lbInfo, isWpCmp);
                            }
                        }


                        // 回退待结批前导工序实绩信息
                        List<DataRowImpl> revokeNotClctWpList = new ArrayList<DataRowImpl>();
                        List<DataRowImpl> prevNotClctWps = null;
                        // A BusinessException from the leading-process lookup is printed and not
                        // rethrown. prevNotClctWps then stays null, and only the following
                        // processes, if any, are rolled back.
                        try {
                            if (bsMoTpwpDataRow.existsAndNotEmpty("par_wp_grp")) {
                                String parWpGrp = bsMoTpwpDataRow.getString("par_wp_grp");
                                List<DataRow> parWpGrps = wpList.stream().filter(b -> b.getString("par_wp_grp").equals(parWpGrp)).collect(Collectors.toList());
                                // For ordered parallel groups (type 2), the lookup starts from the
                                // group member with the lowest seq, not from this process.
                                DataRow firstParWp = parWpGrps.stream().min(Comparator.comparing(o -> o.getLong("seq"))).get();
                                // 并行且按序排列
                                if (bsMoTpwpDataRow.getInt("par_wp_grp_type") == 2) {
                                    prevNotClctWps = masLbScanCheckService.getPrevNotClctWps(0, moInfo.getString("mo_code"), firstParWp.getString("wp_code"), "y", tpstruList);
                                } else {
                                    prevNotClctWps = masLbScanCheckService.getPrevNotClctWps(0, moInfo.getString("mo_code"), bsMoTpwpDataRow.getString("wp_code"), "y", tpstruList);
                                }
                            } else {
                                prevNotClctWps = masLbScanCheckService.getPrevNotClctWps(0, moInfo.getString("mo_code"), bsMoTpwpDataRow.getString("wp_code"), "y", tpstruList);
                            }
                        } catch (BusinessException e) {
                            e.printStackTrace();
                        }
                        if (null != prevNotClctWps && prevNotClctWps.size() > 0) {
                            revokeNotClctWpList.addAll(prevNotClctWps);
                        }
                        if (bsMoTpwpDataRow.existsAndNotEmpty("is_last_wp") && "y".equals(bsMoTpwpDataRow.getString("is_last_wp"))) {
                            List<DataRowImpl> nextNotClctWps = masLbScanCheckService.getNextNotClctWps(0, moInfo.getString("mo_code"), bsMoTpwpDataRow.getString("wp_code"), "y", tpstruList);
                            if (null != nextNotClctWps && nextNotClctWps.size() > 0) {
                                revokeNotClctWpList.addAll(nextNotClctWps);
                            }
                        }

                        //回退可能存在的待结批工序 包过后续
                        if (revokeNotClctWpList.size() > 0) {
                            for (DataRow revokeNotClctWp : revokeNotClctWpList) {
                                // 如果是追加批，并且本身工序没有实绩
                                if ((null != lbTrackWpInfo && revokeNotClctWp.getString("mo_tpwp_id").equals(lbTrackWpInfo.getString("mo_tpwp_id"))) || (null != spareLbTrackWpInfo && revokeNotClctWp.getString("mo_tpwp_id").equals(spareLbTrackWpInfo.getString("mo_tpwp_id")))) {

                                } else {
                                    // Uses a synthetic process row with wp_rs 1 and no work unit.
                                    // The tracking and spare tracking processes are skipped above
                                    // because they have no results of their own.
                                    DataRow lbwpDataRow = DataRowImpl.create();
                                    lbwpDataRow.setInt("wp_rs", 1);
                                    isWpCmp = revokeWpProg(moInfo, revokeNotClctWp, lastClctWps, null, lbwpDataRow, lbInfo, isWpCmp);
                                }
                            }
                        }
                    }
                }
                // 不是批次的当前工序
                else {
                    // A repeat row for a process that is not in flow (wp_flow_stat 0) and uses
                    // dispatch type 1 gets a fresh detail record with cl_tpwp_seq 1 instead of a
                    // revoke.
                    if (bsMoTpwpDataRow.getInt("lbwp_dpart_type") == 1 && mesMoLbwpDataRow.getInt("wp_flow_stat") == 0) {

                        DataRow mesMoLbClDtAdd = DataRowImpl.create();
                        mesMoLbClDtAdd.setString("lbcl_id", uuidHelper.next());
                        mesMoLbClDtAdd.setString("lb_code", mesMoLbwpDataRow.getString("lb_code"));
                        mesMoLbClDtAdd.setLong("cl_tpwp_seq", 1l);
                        mesMoLbClDtAdd.setString("cl_mo_tpwp_id", mesMoLbwpDataRow.getString("mo_tpwp_id"));
                        mesMoLbClDtAdd.setString("cl_dev_code", mesMoLbwpDataRow.getString("dev_code"));
                        mesMoLbClDtAdd.setString("cl_wu_code", mesMoLbwpDataRow.getString("wu_code"));
                        mesMoLbClDtAdd.setString("lbwp_id", mesMoLbwpDataRow.getString("lbwp_id"));
                        masterDaoHelper.insertTable("mes_mo_lbcl_dt", mesMoLbClDtAdd);

                    }
                }
            }

        }

        // 如果有多品号
        if (lbInfo.existsAndNotEmpty("mo_tpwp_id") && lbInfo.existsAndNotEmpty("src_lb_code") && lbInfo.getString("src_lb_code").indexOf(",") > 0) {

            // A comma after the first character marks several source batches: "A1,A2" gives
            // indexOf 2. In that case the batch is moved to the process of the first transfer
            // record where it is the new batch, with wp_rs reset to 1.
            String sql = "select * from mes_mo_tflb\n" +
                    " where org_code =:org_code and mo_code =:mo_code and new_lb_code =:lb_code";
            DataTable dataTable = masterDaoHelper.select(sql, lbInfo);
            if (dataTable.isNotEmpty()) {

                DataRow mesMoTfLbDataRow = dataTable.get(0);
                DataRow updateMesMoLb = DataRowImpl.create();
                // The old_* values select the mes_mo_lb row to update, and the other values are
                // written into it.
                updateMesMoLb.setObject("old_org_code", lbInfo.getObject("org_code"));
                updateMesMoLb.setObject("old_mo_code", lbInfo.getObject("mo_code"));
                updateMesMoLb.setObject("old_lb_code", lbInfo.getObject("lb_code"));
                updateMesMoLb.setObject("old_mo_tpwp_id", lbInfo.getObject("mo_tpwp_id"));
                updateMesMoLb.setObject("old_wp_rs", lbInfo.getObject("old_wp_rs"));
                updateMesMoLb.setObject("mo_tpwp_id", mesMoTfLbDataRow.getObject("mo_tpwp_id"));
                updateMesMoLb.setObject("wp_rs", 1);
                masterDaoHelper.updateTable("mes_mo_lb", updateMesMoLb);
            }
        }
    }

    /**
     * @return void
     * @Param mesMoLbclDataRow 实绩记录
     * @Param mesMoLbDataRow ,mes_mo_lb
     * @Param revokeBsMoTpwpDataRow 报废工序
     * @description 批次报废
     */
    @MasterTransactional
    public void lbRevokeByGrps(DataRow mesMoLbclDataRow, DataRow moInfo, DataRow mesMoLbDataRow, DataRow revokeBsMoTpwpDataRow) {

        // The main batch is revoked first, then each grouped batch. All of them use the same
        // moInfo, revoke process and result row, so changes one call makes to mesMoLbclDataRow are
        // seen by the next.
        lbRevoke(mesMoLbclDataRow, moInfo, mesMoLbDataRow, revokeBsMoTpwpDataRow);
        // 多品号
        if (mesMoLbDataRow.existsAndNotEmpty("grp_other_lbs")) {
            // The grp_other_lbs list is cast without a check, so its elements must be DataRow.
            List<DataRow> lbsGrp = (List<DataRow>) mesMoLbDataRow.getObject("grp_other_lbs", List.class);
            for (DataRow lbGrp : lbsGrp) {
                lbRevoke(mesMoLbclDataRow, moInfo, lbGrp, revokeBsMoTpwpDataRow);
            }
        }
    }
}
