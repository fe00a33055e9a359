package com.renvevex.ims.common.service.mas.wpmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MasLbScanSubmitService extends BaseService {

    @Autowired
    private MasLbScanCheckService masLbScanCheckService;


    /**
     * Rolls back a label's accessory-label links, work-point records, random-label records and
     * label state, and appends a cell detail row when the label's work-point record is not in state 1.
     */
    private void lbRecover(DataRow lbInfo, DataRow wpInfo, DataRow revokeWpInfo, DataRow mesMoLbclDataRow, List<DataRowImpl> tpstruList, List<DataRowImpl> lbwpDataRows) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", wpInfo.getString("org_code"));
        dataRow.setString("mo_code", wpInfo.getString("mo_code"));
        dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        dataRow.setString("lb_code", lbInfo.getString("lb_code"));
        String sql = "select * from mes_mo_lb_acclb where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code =:lb_code";
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        if (dataTable.isNotEmpty()) {
            for (DataRow mesMoLbAcclbDataRow : dataTable.getRows()) {
                DataRow updateMesMoLbAcclb = DataRowImpl.create();
                updateMesMoLbAcclb.setObject("old_mo_acclb_id", mesMoLbAcclbDataRow.getObject("mo_acclb_id"));
                updateMesMoLbAcclb.setObject("old_lb_code", mesMoLbAcclbDataRow.getObject("lb_code"));
                updateMesMoLbAcclb.setObject("old_mo_tpwp_id", mesMoLbAcclbDataRow.getObject("mo_tpwp_id"));
                updateMesMoLbAcclb.setObject("old_is_use", mesMoLbAcclbDataRow.getObject("is_use"));
                updateMesMoLbAcclb.setString("lb_code", null);
                updateMesMoLbAcclb.setString("mo_tpwp_id", null);
                updateMesMoLbAcclb.setString("is_use", "n");
                // Each changed field is set twice: old_<name> holds the value that was read and
                // <name> holds the value to write. The same pairing is used for every update and
                // delete in this method.
                masterDaoHelper.updateTable("mes_mo_lb_acclb", updateMesMoLbAcclb);
            }
        }

        // 处理mes_mo_lbwp_uno表
        sql = "select * from mes_mo_lbwp_uno\n" +
                " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and mo_tpwp_id =:mo_tpwp_id";
        // This writes lb_code into the caller's wpInfo, because the query below binds all its
        // parameters from wpInfo. The later bs_mo_tpwp queries also bind from wpInfo.
        wpInfo.setString("lb_code", lbInfo.getString("lb_code"));
        DataTable mesMoLbwpUnoDataTable = masterDaoHelper.select(sql, wpInfo);
        if (mesMoLbwpUnoDataTable.isNotEmpty()) {
            // All lbwp_uno rows of this label at this work point are removed in one batch call.
            List<DataRow> delList = new ArrayList<>(mesMoLbwpUnoDataTable.size());
            for (DataRow mesMoLbwpUno : mesMoLbwpUnoDataTable.getRows()) {
                DataRow delDataRow = DataRowImpl.create();
                delDataRow.setObject("old_lbwp_uno_id", mesMoLbwpUno.getObject("lbwp_uno_id"));
                delList.add(delDataRow);
            }
            masterDaoHelper.deleteTable("mes_mo_lbwp_uno", delList);
        }
        // Random-label records at the following random work points of types 1 and 2 are deleted
        // whether or not the label state is rewound below.
        List<DataRowImpl> nextRndWpList = masLbScanCheckService.getNextRndWps(0, wpInfo.getString("mo_code"), wpInfo.getString("wp_code"), "y", tpstruList);
        if (nextRndWpList.size() > 0) {
            for (DataRow rndWp : nextRndWpList) {
                if (rndWp.getInt("rnd_wp_type") == 1 || rndWp.getInt("rnd_wp_type") == 2) {
                    // This overwrites mo_tpwp_id in the shared dataRow, so from here on it no
                    // longer matches wpInfo's work point. The loop after the label update
                    // overwrites it again.
                    dataRow.setString("mo_tpwp_id", rndWp.getString("mo_tpwp_id"));
                    sql = "select * from mes_mo_rndlb\n" +
                            " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and mo_tpwp_id =:mo_tpwp_id";
                    DataRow mesMoRndLbDataRow = masterDaoHelper.selectOne(sql, dataRow);
                    if (null != mesMoRndLbDataRow) {
                        DataRow del = DataRowImpl.create();
                        del.setObject("old_rndlb_id", mesMoRndLbDataRow.getObject("rndlb_id"));
                        masterDaoHelper.deleteTable("mes_mo_rndlb", del);
                    }
                }
            }
        }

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
        // 返工类操作
        if (mesMoLbclDataRow.getInt("cl_lau_type") == 2 && lbInfo.existsAndNotEmpty("rework_tp_code")) {
            updateMesMoLb.setObject("old_rework_tp_code", lbInfo.getObject("rework_tp_code"));
            updateMesMoLb.setString("rework_tp_code", null);
            DataRow delDataRow = DataRowImpl.create();
            delDataRow.setObject("old_org_code", lbInfo.getObject("org_code"));
            delDataRow.setObject("old_mo_code", lbInfo.getObject("mo_code"));
            delDataRow.setObject("old_lb_code", lbInfo.getObject("lb_code"));
            masterDaoHelper.deleteTable("mes_mo_lb_rp", delDataRow);
        }
        if ("y".equals(lbInfo.getString("is_wp_cmp")) && lbInfo.getString("is_wp_cmp").equals("y")) {
            updateMesMoLb.setObject("old_is_wp_cmp", lbInfo.getObject("is_wp_cmp"));
            updateMesMoLb.setString("is_wp_cmp", "n");
        }
        if ("y".equals(lbInfo.getString("is_tf_lb")) && lbInfo.getString("is_tf_lb").equals("y")) {
            updateMesMoLb.setObject("old_is_tf_lb", lbInfo.getObject("is_tf_lb"));
            updateMesMoLb.setString("is_tf_lb", "n");
            // The pallet link is cleared only together with the transfer-label flag.
            if (lbInfo.existsAndNotEmpty("pallet_code")) {
                updateMesMoLb.setObject("old_pallet_code", lbInfo.getObject("pallet_code"));
                updateMesMoLb.setString("pallet_code", null);
            }
        }
        // The next work point pointer is cleared only for cell type 2.
        if (mesMoLbclDataRow.getInt("cl_lau_type") == 2 && lbInfo.existsAndNotEmpty("next_mo_tpwp_id")) {
            updateMesMoLb.setObject("old_next_mo_tpwp_id", lbInfo.getObject("next_mo_tpwp_id"));
            updateMesMoLb.setString("next_mo_tpwp_id", null);
        }
        if (lbInfo.existsAndNotEmpty("cur_wvalue")) {
            updateMesMoLb.setObject("old_cur_wvalue", lbInfo.getObject("cur_wvalue"));
            updateMesMoLb.setString("cur_wvalue", null);
        }

        // update decides whether updateMesMoLb is written. The mes_mo_lb_acclb, mes_mo_lbwp_uno,
        // mes_mo_rndlb and mes_mo_lb_rp changes above have already run either way.
        boolean update = false;
        // The label's position is rewound only when rolling back at the cell's cle_mo_tpwp_id work
        // point. At any other work point, only the transfer-label case below applies.
        if (wpInfo.getString("mo_tpwp_id").equals(mesMoLbclDataRow.getString("cle_mo_tpwp_id"))) {
            if ("y".equals(wpInfo.getString("is_tf_lb"))) {
                // The label already carries the type this work point assigns, so it is returned to
                // its pre-transfer state.
                if (wpInfo.getString("new_lbtype_code").equals(lbInfo.getString("lbtype_code"))) {
                    tflbRecover(updateMesMoLb, lbInfo);
                    commonlbRecover(updateMesMoLb, lbInfo);
                    update = true;
                } else {
                    List<DataRowImpl> prevClctWps = masLbScanCheckService.getPrevClctWps(0, wpInfo.getString("mo_code"), wpInfo.getString("wp_code"), "y", tpstruList);
                    if (prevClctWps.size() > 0) {
                        DataRow prevWpDataRow = prevClctWps.get(0);
                        if (prevWpDataRow.getInt("is_rnd_wp_type") == 2) {
                            updateByClctWp(updateMesMoLb, lbInfo, revokeWpInfo);
                        } else {
                            List<DataRowImpl> mesMoLbwpDataRows = lbwpDataRows.stream().filter(l -> l.getString("mo_code").equals(wpInfo.getString("mo_code")) && l.getString("mo_tpwp_id").equals(prevWpDataRow.getString("mo_tpwp_id")) && l.getString("lb_code").equals(lbInfo.getString("lb_code"))).collect(Collectors.toList());
                            // Restores from the label's record at the previous work point only
                            // when one exists with a non-zero wp_rs. Otherwise updateByMesMoLbNull
                            // rebuilds the state from the previous work point.
                            if ((mesMoLbwpDataRows.size() != 0 && 0 != mesMoLbwpDataRows.get(0).getInt("wp_rs"))) {
                                DataRow mesMoLbwpDataRow = mesMoLbwpDataRows.get(0);
                                updateByMesMoLbwp(updateMesMoLb, lbInfo, mesMoLbwpDataRow);
                            } else {
                                updateByMesMoLbNull(updateMesMoLb, lbInfo, prevWpDataRow, revokeWpInfo);
                            }
                        }
                        update = true;
                    } else {
                        // With no previous collect work point, only a first work point resets the
                        // label to its initial state. Otherwise update stays false.
                        if ("y".equals(wpInfo.getString("is_first_wp"))) {
                            initlbRecover(updateMesMoLb, lbInfo);
                            commonlbRecover(updateMesMoLb, lbInfo);
                            update = true;
                        }
                    }
                }
            } else {
                if (wpInfo.existsAndNotEmpty("par_wp_grp")) {
                    // Other members of the same parallel group, excluding the current work point.
                    sql = "select org_code, mo_code, mo_tpwp_id from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and par_wp_grp =:par_wp_grp and mo_tpwp_id !=:mo_tpwp_id";
                    DataTable parWpDataTable = masterDaoHelper.select(sql, wpInfo);
                    List<String> parWpGrpList = parWpDataTable.stream().map(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id")).collect(Collectors.toList());
                    if (wpInfo.getInt("par_wp_grp_type") == 1) {
                        // Effectively final copy for the lambda, because parWpGrpList is
                        // reassigned below.
                        List<String> finalParWpGrpList1 = parWpGrpList;
                        List<DataRowImpl> mesMoLbwpDataRows = lbwpDataRows.stream().filter(l -> l.getString("mo_code").equals(wpInfo.getString("mo_code")) && finalParWpGrpList1.contains(l.getString("mo_tpwp_id")) && l.getString("lb_code").equals(lbInfo.getString("lb_code"))).collect(Collectors.toList());
                        sql = "select org_code, mo_code, mo_tpwp_id from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and par_wp_grp =:par_wp_grp";
                        DataTable allWp = masterDaoHelper.select(sql, wpInfo);
                        // Walks the label's work-point records in list order and strikes from
                        // allWp each group member already passed, stopping once the revoked work
                        // point is reached. If every member was struck, none is left to restore
                        // from. Otherwise only records at the remaining members are kept. The
                        // order of lbwpDataRows therefore decides the result.
                        for(int i = 0; i < lbwpDataRows.size(); i++){
                            DataRow lbRow =lbwpDataRows.get(i);
                            for(int j = 0; j< allWp.size(); j++){
                                if(lbRow.getString("mo_tpwp_id").equals(allWp.get(j).getString("mo_tpwp_id"))) {
                                  allWp.remove(j);
                                  break;
                                }
                            }
                            if(lbRow.getString("mo_tpwp_id").equals(revokeWpInfo.getString("mo_tpwp_id"))) break;
                        }
                        if(allWp.isEmpty()) {
                            mesMoLbwpDataRows.clear();
                        } else {
                            parWpGrpList = allWp.stream().map(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id")).collect(Collectors.toList());
                            // Effectively final copy for the lambda, because parWpGrpList was just
                            // reassigned.
                            List<String> finalParWpGrpList = parWpGrpList;
                            mesMoLbwpDataRows = lbwpDataRows.stream().filter(l -> l.getString("mo_code").equals(wpInfo.getString("mo_code")) && finalParWpGrpList.contains(l.getString("mo_tpwp_id")) && l.getString("lb_code").equals(lbInfo.getString("lb_code"))).collect(Collectors.toList());
                        }
                        if (mesMoLbwpDataRows.size() > 0) {
                            updateByMesMoLbwp(updateMesMoLb, lbInfo, mesMoLbwpDataRows.get(0));
                            update = true;
                        } else {
                            if ("y".equals(wpInfo.getString("is_first_wp"))) {
                                initlbRecover(updateMesMoLb, lbInfo);
                                commonlbRecover(updateMesMoLb, lbInfo);
                                update = true;
                            } else {
                                sql = "select org_code, mo_code, seq, wp_code, mo_tpwp_id from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and par_wp_grp =:par_wp_grp order by seq";
                                parWpDataTable = masterDaoHelper.select(sql, wpInfo);
                                // The search for the previous collect work point starts from the
                                // group member with the lowest seq, not from wpInfo's own work
                                // point.
                                List<DataRowImpl> prevClctWps = masLbScanCheckService.getPrevClctWps(0, parWpDataTable.get(0).getString("mo_code"), parWpDataTable.get(0).getString("wp_code"), "y", tpstruList);
                                if (prevClctWps.size() > 0) {
                                    DataRow prevWpDataRow = prevClctWps.get(0);
                                    mesMoLbwpDataRows = lbwpDataRows.stream().filter(l -> l.getString("mo_code").equals(wpInfo.getString("mo_code")) && l.getString("mo_tpwp_id").equals(prevWpDataRow.getString("mo_tpwp_id")) && l.getString("lb_code").equals(lbInfo.getString("lb_code"))).collect(Collectors.toList());
                                    if (mesMoLbwpDataRows.size() == 0) {
                                        // A label with no record at the previous collect work
                                        // point cannot be rolled back. The message names the label
                                        // and that work point.
                                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514", lbInfo.getString("lb_code"), prevWpDataRow.getString("wp_code")));
                                    }
                                    if (prevWpDataRow.getInt("is_rnd_wp_type") == 2) {
                                        updateByClctWp(updateMesMoLb, lbInfo, parWpDataTable.get(0));
                                    } else {
                                        updateByMesMoLbwp(updateMesMoLb, lbInfo, mesMoLbwpDataRows.get(0));
                                    }
                                    update = true;
                                }
                            }
                        }
                    } else if (wpInfo.getInt("par_wp_grp_type") == 2) {
                        if ("y".equals(wpInfo.getString("is_first_wp"))) {
                            initlbRecover(updateMesMoLb, lbInfo);
                            commonlbRecover(updateMesMoLb, lbInfo);
                            update = true;
                        } else {
                            sql = "select org_code, mo_code, seq, wp_code, mo_tpwp_id from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and par_wp_grp =:par_wp_grp order by seq";
                            parWpDataTable = masterDaoHelper.select(sql, wpInfo);
                            List<DataRowImpl> prevClctWps = masLbScanCheckService.getPrevClctWps(0, parWpDataTable.get(0).getString("mo_code"), parWpDataTable.get(0).getString("wp_code"), "y", tpstruList);
                            if (prevClctWps.size() > 0) {
                                DataRow prevWpDataRow = prevClctWps.get(0);
                                if (prevWpDataRow.getInt("is_rnd_wp_type") == 2) {
                                    updateByClctWp(updateMesMoLb, lbInfo, parWpDataTable.get(0));
                                } else {
                                    List<DataRowImpl> mesMoLbwpDataRows = lbwpDataRows.stream().filter(l -> l.getString("mo_code").equals(wpInfo.getString("mo_code")) && l.getString("mo_tpwp_id").equals(prevWpDataRow.getString("mo_tpwp_id")) && l.getString("lb_code").equals(lbInfo.getString("lb_code"))).collect(Collectors.toList());
                                    if (mesMoLbwpDataRows.size() == 0) {
                                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514", lbInfo.getString("lb_code"), prevWpDataRow.getString("wp_code")));
                                    }
                                    updateByMesMoLbwp(updateMesMoLb, lbInfo, mesMoLbwpDataRows.get(0));
                                }
                                update = true;
                            }
                        }
                    }
                } else {
                    List<DataRowImpl> prevClctWps = masLbScanCheckService.getPrevClctWps(0, wpInfo.getString("mo_code"), wpInfo.getString("wp_code"), "y", tpstruList);
                    if (prevClctWps.size() > 0) {
                        DataRow prevWpDataRow = prevClctWps.get(0);
                        if (prevWpDataRow.getInt("is_rnd_wp_type") == 2) {
                            updateByClctWp(updateMesMoLb, lbInfo, revokeWpInfo);
                            update = true;
                        } else {
                            // When the previous collect work point is in a parallel group, it is
                            // swapped for the first group member found in the label's work-point
                            // records. This mutates prevWpDataRow's wp_code and mo_tpwp_id, which
                            // the filter below and the fallback at the end read.
                            if (prevWpDataRow.existsAndNotEmpty("par_wp_grp")) {
                                sql = "select * from bs_mo_tpwp where mo_code =:mo_code and org_code =:org_code";
                                DataTable mesMoRndLbDataRow = masterDaoHelper.select(sql, lbInfo);
                                for(int i = 0; i < lbwpDataRows.size(); i++){
                                    DataRow lbRow =lbwpDataRows.get(i);
                                    List<DataRow> cur = mesMoRndLbDataRow.stream().filter(res -> res.getString("mo_tpwp_id").equals(lbRow.getString("mo_tpwp_id"))).collect(Collectors.toList());
                                    if(!cur.isEmpty() && cur.get(0).getString("par_wp_grp").equals(prevWpDataRow.getString("par_wp_grp"))){
                                        prevWpDataRow.setString("wp_code", lbRow.getString("wp_code"));
                                        prevWpDataRow.setString("mo_tpwp_id", lbRow.getString("mo_tpwp_id"));
                                        break;
                                    }
                                }
                            }
                            DataRow finalPrevWpDataRow = prevWpDataRow;
                            List<DataRowImpl> mesMoLbwpDataRows = lbwpDataRows.stream().filter(l -> l.getString("mo_code").equals(wpInfo.getString("mo_code")) && l.getString("mo_tpwp_id").equals(finalPrevWpDataRow.getString("mo_tpwp_id")) && l.getString("lb_code").equals(lbInfo.getString("lb_code"))).collect(Collectors.toList());
                            if (mesMoLbwpDataRows.size() == 0) {
                                // Here the revoked work point is the current one. Any record at
                                // it, for any label of this mo, lets the label be restored from
                                // the revoked work point.
                                if (wpInfo.getString("mo_tpwp_id").equals(revokeWpInfo.getString("mo_tpwp_id"))) {
                                    List<DataRow> revokeMesMoLbwpList = lbwpDataRows.stream().filter(l -> l.getString("mo_code").equals(wpInfo.getString("mo_code")) && l.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id"))).collect(Collectors.toList());
                                    if (revokeMesMoLbwpList.size() > 0) {
                                        updateByClctWp(updateMesMoLb, lbInfo, revokeWpInfo);
                                        update = true;
                                    }
                                } else {
                                    // Only labels with src_lb_type 2 may lack their own record.
                                    // For them the lb_code condition is dropped and the first
                                    // record of any label at the previous work point is used.
                                    if (lbInfo.getInt("src_lb_type") != 2) {
                                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514", lbInfo.getString("lb_code"), revokeWpInfo.getString("wp_code")));
                                    }
                                    mesMoLbwpDataRows = lbwpDataRows.stream().filter(l -> l.getString("mo_code").equals(wpInfo.getString("mo_code")) && l.getString("mo_tpwp_id").equals(finalPrevWpDataRow.getString("mo_tpwp_id"))).collect(Collectors.toList());
                                }
                            }
                            if (mesMoLbwpDataRows.size() > 0) {
                                DataRow mesMoLbwpDataRow = mesMoLbwpDataRows.get(0);
                                updateByMesMoLbwp(updateMesMoLb, lbInfo, mesMoLbwpDataRow);
                                update = true;
                            } else {
                                // No record to restore from: the label is pointed back at the
                                // previous work point, and its lbwp links and new-label fields are
                                // cleared. A wp_rs of 99 is reset to 1, and any other wp_rs is
                                // left unchanged.
                                updateMesMoLb.setObject("old_mo_tpwp_id", lbInfo.getObject("mo_tpwp_id"));
                                updateMesMoLb.setString("mo_tpwp_id", prevWpDataRow.getString("mo_tpwp_id"));
                                updateMesMoLb.setObject("old_lbwp_id", lbInfo.getObject("lbwp_id"));
                                updateMesMoLb.setObject("old_bat_lbwp_id", lbInfo.getObject("bat_lbwp_id"));
                                updateMesMoLb.setString("lbwp_id", null);
                                updateMesMoLb.setString("bat_lbwp_id", null);
                                updateMesMoLb.setObject("old_new_lbtype_code", lbInfo.getObject("new_lbtype_code"));
                                updateMesMoLb.setObject("old_new_lb_code", lbInfo.getObject("new_lb_code"));
                                updateMesMoLb.setString("new_lbtype_code", null);
                                updateMesMoLb.setString("new_lb_code", null);
                                if (lbInfo.getInt("wp_rs") == 99) {
                                    updateMesMoLb.setObject("old_wp_rs", lbInfo.getObject("wp_rs"));
                                    updateMesMoLb.setInt("wp_rs", 1);
                                }
                                update = true;
                            }
                        }
                    } else {
                        if ("y".equals(wpInfo.getString("is_first_wp"))) {
                            initlbRecover(updateMesMoLb, lbInfo);
                            commonlbRecover(updateMesMoLb, lbInfo);
                            update = true;
                        }
                    }
                }
            }
        } else {
            // Away from the cell start, only a transfer label whose type matches this work point's
            // new type is rewound.
            if ("y".equals(wpInfo.getString("is_tf_lb")) && wpInfo.getString("new_lbtype_code").equals(lbInfo.getString("lbtype_code"))) {
                tflbRecover(updateMesMoLb, lbInfo);
                commonlbRecover(updateMesMoLb, lbInfo);
                update = true;
            }
        }

        // After the label is rewound, random records at earlier random work points get is_skip_rnd
        // reset to n. This happens only while neither is_rndgrp_cmp nor is_rnd_cmp is y.
        if (update) {
            List<DataRow> prevRndWpList = masLbScanCheckService.getPrevRndWps(wpInfo, wpInfo, "y", tpstruList);
            if (prevRndWpList.size() > 0) {
                for (DataRow rndWp : prevRndWpList) {
                    if (rndWp.getInt("rnd_wp_type") == 1 || rndWp.getInt("rnd_wp_type") == 2) {
                        dataRow.setString("mo_tpwp_id", rndWp.getString("mo_tpwp_id"));
                        sql = "select * from mes_mo_rndlb\n" +
                                " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and mo_tpwp_id =:mo_tpwp_id";
                        DataRow mesMoRndLbDataRow = masterDaoHelper.selectOne(sql, dataRow);
                        if (null != mesMoRndLbDataRow && (!"y".equals(mesMoRndLbDataRow.getString("is_rndgrp_cmp")) && !"y".equals(mesMoRndLbDataRow.getString("is_rnd_cmp")))) {
                            if ("y".equals(mesMoRndLbDataRow.getString("is_skip_rnd"))) {
                                DataRow updateDataRow = DataRowImpl.create();
                                updateDataRow.setObject("old_rndlb_id", mesMoRndLbDataRow.getObject("rndlb_id"));
                                updateDataRow.setObject("old_is_skip_rnd", mesMoRndLbDataRow.getObject("is_skip_rnd"));
                                updateDataRow.setObject("is_skip_rnd", "n");
                                masterDaoHelper.updateTable("mes_mo_rndlb", updateDataRow);
                            }
                        }
                    }
                }
            }
            masterDaoHelper.updateTable("mes_mo_lb", updateMesMoLb);

            String masSql = "  select a.*,b.mo_tpwp_id from mes_mo_lb_mas a \n" +
                    " left join mes_mo_lb b on a.org_code = b.org_code and a.mo_code = b.mo_code and a.lb_code = b.lb_code " +
                    " where a.lb_code =:lb_code and a.org_code=:org_code and a.mo_code =:mo_code\n";

            masterDaoHelper.selectOne(masSql, lbInfo);
        }

        List<DataRowImpl> mesMoLbwpDataRows = lbwpDataRows.stream().filter(l -> l.getString("mo_code").equals(wpInfo.getString("mo_code")) && l.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id")) && l.getString("lb_code").equals(lbInfo.getString("lb_code"))).collect(Collectors.toList());
        // Precondition: lbwpDataRows must hold a record for this label at wpInfo's work point,
        // otherwise get(0) throws. A detail row is added only when that record's lb_stat is not 1.
        if(1 != mesMoLbwpDataRows.get(0).getInt("lb_stat")) {
            DataRow mesMoLbclDtDataRow = DataRowImpl.create();
            mesMoLbclDtDataRow.setString("lbcl_id", mesMoLbclDataRow.getString("lbcl_id"));
            mesMoLbclDtDataRow.setString("lb_code", lbInfo.getString("lb_code"));
            // Continues the cell detail sequence from the cell row. For example, an absent
            // cl_tpwp_seq gives 1, and 3 gives 4. The new value is written back at the end, so the
            // next label rolled back in the same cell gets 5.
            long clTpwpSeq = mesMoLbclDataRow.existsAndNotEmpty("cl_tpwp_seq") ? mesMoLbclDataRow.getLong("cl_tpwp_seq") + 1 : 1;
            mesMoLbclDtDataRow.setLong("cl_tpwp_seq", clTpwpSeq);
            mesMoLbclDtDataRow.setString("cl_mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
            mesMoLbclDtDataRow.setString("cl_dev_code", mesMoLbwpDataRows.get(0).getString("dev_code"));
            mesMoLbclDtDataRow.setString("cl_wu_code", mesMoLbwpDataRows.get(0).getString("wu_code"));
            mesMoLbclDtDataRow.setString("lbwp_id", mesMoLbwpDataRows.get(0).getString("lbwp_id"));

            // The cell row must already carry a mes_mo_lbcl_dts list. The detail row is only
            // appended to it in memory here.
            List<DataRow> mesMoLbclDtList = mesMoLbclDataRow.getObject("mes_mo_lbcl_dts", List.class);
            mesMoLbclDtList.add(mesMoLbclDtDataRow);
            mesMoLbclDataRow.setLong("cl_tpwp_seq", clTpwpSeq);
        }
    }
}
