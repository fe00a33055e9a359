package com.renvevex.ims.common.service.mas.wpmanage;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Label scan checks: finding the last collected work point, walking next and previous
 * work points, and loading work-point and progress records for a manufacturing order.
 */
@Service
public class MasLbScanCheckService extends BaseService {
    /**
     * 获取最后扫码工序
     * @param tpstruList
     * @param tpwpList
     * @return
     */
    public List<DataRow> getLastClctWp(List<DataRowImpl> tpstruList, List<DataRowImpl> tpwpList) {
        List<DataRow> nextWpList = new ArrayList<>();
        // 没有工艺路线
        if (tpstruList.size() == 0) {
            // Without a route structure the first work point is used, so tpwpList must then hold
            // at least one row.
            nextWpList.add(tpwpList.get(0));
        } else if (tpstruList.size() == 1) {
            DataRow tpstruDataRow = tpstruList.get(0);
            DataRow bsMoTpwpDataRow = tpstruDataRow.getObject("bs_mo_tpwp", DataRow.class);
            DataRow prevBsMoTpwpDataRow = tpstruDataRow.getObject("prev_bs_mo_tpwp", DataRow.class);

            // A single structure row yields its own work point if it is collected. Otherwise it
            // yields its previous work point if that one is collected, and otherwise the list
            // stays empty.
            if (bsMoTpwpDataRow.getString("is_clct_wp").equals("y")) {
                nextWpList.add(bsMoTpwpDataRow);
            } else {
                if (prevBsMoTpwpDataRow.getString("is_clct_wp").equals("y")) {
                    nextWpList.add(prevBsMoTpwpDataRow);
                }
            }
        } else {
            // With several structure rows, NG-deal work points are dropped first. The end of the
            // route is the first kept row whose wp_code no other kept row names as pre_wp_code.
            // Rows without pre_wp_code never count as successors.
            List<DataRow> curTpstrus = tpstruList.stream().filter(t->((DataRow)t.getObject("bs_mo_tpwp",DataRow.class)).getString("is_ngdeal_wp").equals("n")).collect(Collectors.toList());
            for (DataRow bsMoTpstruDataRow : curTpstrus) {
                List<DataRow> bsMoTpstruForms = curTpstrus.stream()
                        .filter(t -> t.existsAndNotEmpty("pre_wp_code") && t.getString("pre_wp_code").equals(bsMoTpstruDataRow.getString("wp_code")))
                        .collect(Collectors.toList());
                if (bsMoTpstruForms == null || bsMoTpstruForms.size() < 1) {
                    nextWpList.add(bsMoTpstruDataRow.getObject("bs_mo_tpwp", DataRow.class));
                    break;
                }
            }
        }

        /** 分板工序组的处理 */
        if (nextWpList != null && nextWpList.size() > 0) {
            // Only the first entry drives the group handling and the backward walk below.
            DataRow lastWp = nextWpList.get(0);
            if (lastWp.existsAndNotEmpty("par_wp_grp")) {
                String parWpGrp = lastWp.getString("par_wp_grp");
                String wpCode = lastWp.getString("wp_code");
                // Other members of the same par_wp_grp, except rows with the candidate's own
                // wp_code, are appended after it.
                List<DataRowImpl> parWpGrpList = tpwpList.stream()
                        .filter(bsMoTpwp -> (bsMoTpwp.existsAndNotEmpty("par_wp_grp")
                                && parWpGrp.equals(bsMoTpwp.getString("par_wp_grp")))
                                && !bsMoTpwp.getString("wp_code").equals(wpCode))
                        .collect(Collectors.toList());
                if (parWpGrpList.size() > 0) {
                    nextWpList.addAll(parWpGrpList);
                }
            }

            /** 不扫码工序的处理 反推获取最后扫码工序 **/
            if (lastWp.getString("is_clct_wp").equals("n") || lastWp.getInt("is_rnd_wp_type") == 2) {
                /** 支持跳站站过账的工序也不扫码 已反推到其上一站需要扫码的工序 **/
                List<DataRowImpl> prevClctNotRndWps = getPrevClctNotRndWps(0,
                        lastWp.getString("mo_code"),
                        lastWp.getString("wp_code"),
                        "y",
                        tpstruList);
                // When no earlier collected work point exists, null is returned rather than an
                // empty list, so callers must check for null as well as empty.
                if (prevClctNotRndWps == null || prevClctNotRndWps.size() <= 0) {
                    return null;
                }

                // The first row found replaces lastWp, but the rows already in nextWpList stay
                // where they are. Index 0 therefore still holds the work point that needs no scan,
                // and the scanned one is appended after its group siblings.
                lastWp = prevClctNotRndWps.get(0);
                /** 分板工序组的处理 */
                if (lastWp.existsAndNotEmpty("par_wp_grp")) {
                    String parWpGrp = lastWp.getString("par_wp_grp");
                    String moTpwpId = lastWp.getString("mo_tpwp_id");
                    // Siblings here are excluded by mo_tpwp_id rather than wp_code, so a sibling
                    // that shares the wp_code but has another id is still added.
                    List<DataRowImpl> parWpGrpList = tpwpList.stream()
                            .filter(bsMoTpwp -> (bsMoTpwp.existsAndNotEmpty("par_wp_grp")
                                    && parWpGrp.equals(bsMoTpwp.getString("par_wp_grp")))
                                    && !bsMoTpwp.getString("mo_tpwp_id").equals(moTpwpId))
                            .collect(Collectors.toList());
                    if (parWpGrpList.size() > 0) {
                        nextWpList.addAll(parWpGrpList);
                    }
                }
                nextWpList.add(lastWp);
            }
        }

        return nextWpList;
    }

    /**
     * 获取下一需要扫码的工序
     * @param i
     * @param moCode
     * @param wpCode
     * @param isPass
     * @param tpstruList
     * @return
     */
    public List<DataRowImpl> getNextClctWp(int i, String moCode, String wpCode, String isPass, List<DataRowImpl> tpstruList) {
        // i counts nesting depth, not total calls, and is a local copy, so sibling branches at one
        // level share the same depth. From the third level on, a depth above the square of the
        // structure row count is taken as a cyclic route and throws mes.msg.0842. With 3 rows the
        // limit is 9, so the tenth level throws.
        i++;
        // 递归层数过多时视为工艺路线成环
        if (i > 2) {
            if (i > tpstruList.size() * tpstruList.size()) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0842", new Object[] { moCode }));
            }
        }

        List<DataRowImpl> nextWps = getNextWps(wpCode, isPass, tpstruList);
        List<DataRowImpl> nextClctWps = new ArrayList<>();
        if (nextWps != null && nextWps.size() > 0) {
            for (DataRowImpl nextWp : nextWps) {
                if (nextWp.getString("is_clct_wp").equals("y")) { // 遇到是扫码工序 直接跳出递归 返回扫码工序
                    nextClctWps.add(nextWp);
                } else { // 如果工序不需要扫码 继续递归查找 下一工序
                    // The recursion always passes "y" as isPass, whatever the caller passed.
                    // Branches that meet at the same collected work point add it once per branch,
                    // and duplicates are not removed.
                    List<DataRowImpl> curNextClctWps = getNextClctWp(i, moCode, nextWp.getString("wp_code"), "y", tpstruList);
                    if (curNextClctWps != null && curNextClctWps.size() > 0) {
                        nextClctWps.addAll(curNextClctWps);
                    }
                }
            }
        }
        return nextClctWps;
    }

    /**
     * 获取上一不需要扫码的工序
     * @param i
     * @param moCode
     * @param wpCode
     * @param isPass
     * @param tpstruList
     * @return
     */
    public List<DataRowImpl> getPrevNotClctWps(int i, String moCode, String wpCode, String isPass, List<DataRowImpl> tpstruList) {
        i++;
        if (i > 2) {
            if (i > tpstruList.size() * tpstruList.size()) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0842", new Object[] { moCode }));
            }
        }
        List<DataRowImpl> prevWpList = getPrevWps(wpCode, isPass, tpstruList);
        List<DataRowImpl> prevNotClctWps = new ArrayList<>();
        if (prevWpList != null && prevWpList.size() > 0) {
            for (DataRowImpl prevWp : prevWpList) {
                if (prevWp.getString("is_clct_wp").equals("n")) {
                    prevNotClctWps.add(prevWp);
                    // Only work points that need no scan are added and walked further. A collected
                    // predecessor ends that branch and is not included. Each row comes before its
                    // own predecessors in the result.
                    List<DataRowImpl> curPrevNotClctWps = getPrevNotClctWps(i, moCode, prevWp.getString("wp_code"), "y", tpstruList);
                    if (curPrevNotClctWps != null && curPrevNotClctWps.size() > 0) {
                        prevNotClctWps.addAll(curPrevNotClctWps);
                    }
                }
            }
        }
        return prevNotClctWps;
    }

    /**
     * 获取上一需要扫码的工序
     * @param i
     * @param moCode
     * @param wpCode
     * @param isPass
     * @param tpstruList
     * @return
     */
    public List<DataRowImpl> getPrevClctWps(int i, String moCode, String wpCode, String isPass, List<DataRowImpl> tpstruList) {
        i++;
        if (i > 2) {
            if (i > tpstruList.size() * tpstruList.size()) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0842", new Object[] { moCode }));
            }
        }
        List<DataRowImpl> prevWpList = getPrevWps(wpCode, isPass, tpstruList);
        List<DataRowImpl> prevClctWps = new ArrayList<>();
        if (prevWpList != null && prevWpList.size() > 0) {
            for (DataRowImpl prevWp : prevWpList) {
                if (prevWp.getString("is_clct_wp").equals("y") && prevWp.getString("is_ngdeal_wp").equals("n")) {
                    prevClctWps.add(prevWp);
                    // A collected predecessor is followed by the uncollected work points before
                    // it, found through getPrevNotClctWps. Collected work points further back are
                    // not reached, so each collected row is followed only by its own uncollected
                    // predecessors.
                    List<DataRowImpl> curPrevClctWps = getPrevNotClctWps(i, moCode, prevWp.getString("wp_code"), "y", tpstruList);
                    if (curPrevClctWps != null && curPrevClctWps.size() > 0) {
                        prevClctWps.addAll(curPrevClctWps);
                    }
                }
            }
        }
        return prevClctWps;
    }

    /**
     * 获取下一不需要扫码的工序
     * @param i
     * @param moCode
     * @param wpCode
     * @param isPass
     * @param tpstruList
     * @return
     */
    public List<DataRowImpl> getNextNotClctWps(int i, String moCode, String wpCode, String isPass, List<DataRowImpl> tpstruList) {
        i++;
        if (i > 2) {
            if (i > tpstruList.size() * tpstruList.size()) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0842", new Object[] { moCode }));
            }
        }

        List<DataRowImpl> nextWps = getNextWps(wpCode, isPass, tpstruList);
        // NG-deal successors are removed first, and rows whose is_ngdeal_wp is null are removed
        // too. getNextWps must return a non-null list here, because the stream runs before the
        // null check below.
        nextWps = nextWps.stream().filter(nextWp -> "n".equals(nextWp.getString("is_ngdeal_wp"))).collect(Collectors.toList());
        List<DataRowImpl> nextNotClctWps = new ArrayList<>();
        if (nextWps != null && nextWps.size() > 0) {
            for (DataRowImpl nextWp : nextWps) {
                if (nextWp.getString("is_clct_wp").equals("n")) {
                    nextNotClctWps.add(nextWp);
                    // 继续递归查找下一站 到找到需要扫码的站 退出递归
                    List<DataRowImpl> curNextNotClctWps = getNextNotClctWps(i, moCode, nextWp.getString("wp_code"), "y", tpstruList);
                    if (curNextNotClctWps != null && curNextNotClctWps.size() > 0) {
                        nextNotClctWps.addAll(curNextNotClctWps);
                    }
                }
            }
        }
        return nextNotClctWps;
    }

    /**
     * 根据工单号 获取当前工单对应的工序
     * @param orgCode
     * @param moCode
     * @return
     */
    public List<DataRowImpl> getWpList(String orgCode, String moCode) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mo_code", moCode);
        String sql = "select b.global_id,b.mo_tpwp_id,b.org_code,b.mo_code,b.tp_code,b.tp_seq,\n" +
                " b.wp_code,b.seq,b.is_clct_wp,b.is_ngdeal_wp,b.is_bat_exec,b.is_rex_bat,\n" +
                " b.is_tf_lb,b.is_bat_qc,b.cl_lev_type,b.lbwp_dpart_type,b.is_retest,\n" +
                " b.is_rnd_wp_type,b.rnd_wp_type,b.rnd_wp_nu,b.rnd_wp_de,b.rnd_ctl_type,\n" +
                " b.is_auto_rp,b.bat_qc_rnd_type,b.wrule_code,b.rework_tp_code,b.par_wp_grp,\n" +
                " b.par_wp_grp_type,b.lbcre_type,b.new_lbtype_code,b.lb_stdqty,b.lbrule_code,\n" +
                " b.olbrule_code,b.label_temp_code,b.is_pspl_fst,b.remark,b.created_by,\n" +
                " b.created_date,b.updated_by,b.updated_date,b.wp_work_type,b.is_auto_scrap,\n" +
                " b.rp_scrap_times,b.data_trans_type,b.smt_subqty_type,b.lbwp_dpart_dtsrc\n" +
                " , w.wp_name, bwl.after_wp_code, bwl.lb_min_dpart,\n" +
                " bwl.lb_max_dpart, bw.lbwp_max_dpart, bw.lbwp_min_dpart, fst.pspl_fst_pqty,\n" +
                " fst.pspl_fst_rate, fst.pspl_fst_times \n" +
                " from bs_mo_tpwp b\n" +
                "  left join bs_wp w on w.org_code = b.org_code and w.wp_code = b.wp_code\n" +
                "  left join bs_mo m on m.org_code = b.org_code and m.mo_code = b.mo_code\n" +
                "  left join bs_mo_fst fst on fst.org_code = b.org_code and fst.mo_code = b.mo_code and fst.ref_code = b.mo_tpwp_id\n" +
                "  left join bs_wpparm bw on m.org_code = bw.org_code and m.prod_code = bw.prod_code and bw.tp_code = b.tp_code and bw.wp_code = b.wp_code\n" +
                "  left join bs_wpparm_lbtime bwl on bw.prod_wpparm_code = bwl.prod_wpparm_code\n" +
                " where b.org_code =:org_code and b.mo_code =:mo_code order by b.seq asc, w.wp_code asc";
        // If several bs_wpparm_lbtime rows match one work point, the left joins return that work
        // point once per match. Rows come back ordered by seq, then wp_code.
        DataTable dataTable = this.masterDaoHelper.select(sql, dataRow);
        return dataTable.getRows();
    }

    /**
     * 根据工单信息 获取当前工单对应的工序
     * @param moInfo
     * @return
     */
    private List<DataRowImpl> getWpList(DataRow moInfo) {
        // moInfo must carry org_code and mo_code for this query, and tp_code, prod_code and
        // created_date for the steps below.
        String sql = "select b.global_id, b.mo_tpwp_id, b.org_code, b.mo_code, b.tp_code, b.tp_seq, b.wp_code, b.seq, b.is_clct_wp, b.is_ngdeal_wp, b.is_bat_exec, b.is_rex_bat, b.is_tf_lb, b.is_bat_qc, b.cl_lev_type, b.lbwp_dpart_type, b.is_retest, b.is_rnd_wp_type, b.rnd_wp_type, b.rnd_wp_nu, b.rnd_wp_de, b.rnd_ctl_type, b.is_auto_rp, b.bat_qc_rnd_type, b.wrule_code, b.rework_tp_code, b.par_wp_grp, b.par_wp_grp_type, b.lbcre_type, b.new_lbtype_code, b.lb_stdqty, b.lbrule_code, b.olbrule_code, b.label_temp_code, b.is_pspl_fst, b.remark, b.wp_work_type, b.is_auto_scrap, b.rp_scrap_times, b.data_trans_type, b.smt_subqty_type, b.lbwp_dpart_dtsrc, b.lbwp_max_dpart, b.lbwp_min_dpart\n" +
                " from bs_mo_tpwp b\n" +
                " where b.org_code =:org_code and b.mo_code =:mo_code order by b.seq asc, b.wp_code asc";
        DataTable dataTable = masterDaoHelper.select(sql, moInfo);
        if (dataTable.isNotEmpty()) {
            List<String> wpCodeList = dataTable.stream().map(bsMoTpwp -> bsMoTpwp.getString("wp_code")).collect(Collectors.toList());
            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("org_code", moInfo.getString("org_code"));
            dataRow.setObject("wp_code", wpCodeList);

            sql = "select org_code, wp_code, wp_name, ctn_ng_qty from bs_wp where org_code =:org_code and wp_code in (:wp_code)";
            DataTable bsWpDataTable = masterDaoHelper.select(sql, dataRow);
            if (bsWpDataTable.isNotEmpty()) {
                for (DataRow bsMoTpwp : dataTable.getRows()) {
                    for (DataRow bsWp : bsWpDataTable.getRows()) {
                        // The name and ctn_ng_qty are copied by matching wp_code. A work point
                        // missing from bs_wp gets neither field.
                        if (bsMoTpwp.getString("wp_code").equals(bsWp.getString("wp_code"))) {
                            bsMoTpwp.setString("wp_name", bsWp.getString("wp_name"));
                            bsMoTpwp.setNumeric("ctn_ng_qty", bsWp.getNumeric("ctn_ng_qty"));
                            break;
                        }
                    }
                }
            }

            // Only rows with lbwp_dpart_type 1 take part. dataRow is reused, so its wp_code
            // parameter is narrowed to these rows.
            List<DataRowImpl> temp = (List) dataTable.stream().filter(bsMoTpwp -> bsMoTpwp.getInt("lbwp_dpart_type") == 1).collect(Collectors.toList());
            if (temp.size() > 0) {
                wpCodeList = temp.stream().map(bsMoTpwp -> bsMoTpwp.getString("wp_code")).collect(Collectors.toList());
                dataRow.setString("tp_code", moInfo.getString("tp_code"));
                dataRow.setString("prod_code", moInfo.getString("prod_code"));
                dataRow.setObject("wp_code", wpCodeList);
                sql = "select org_code, wp_code, lbwp_max_dpart, lbwp_min_dpart from bs_wpparm where org_code =:org_code and prod_code =:prod_code and tp_code =:tp_code and wp_code in (:wp_code)";
                DataTable bsWpparamDataTable = masterDaoHelper.select(sql,dataRow);
                if (bsWpparamDataTable.isNotEmpty()) {
                    for (DataRow bsMoTpwp : temp) {
                        // Rows with an lbwp_dpart_dtsrc other than 0 keep their own bs_mo_tpwp
                        // limits. Rows with 0 take the product's bs_wpparm limits, or null when no
                        // parameter row matches.
                        if (bsMoTpwp.getInt("lbwp_dpart_dtsrc") != 0) continue;
                        boolean find = false;
                        for (DataRow bsWpparam : bsWpparamDataTable.getRows()) {
                            if (bsMoTpwp.getString("wp_code").equals(bsWpparam.getString("wp_code"))) {
                                bsMoTpwp.setNumeric("lbwp_max_dpart", bsWpparam.getNumeric("lbwp_max_dpart"));
                                bsMoTpwp.setNumeric("lbwp_min_dpart", bsWpparam.getNumeric("lbwp_min_dpart"));
                                find = true;
                                break;
                            }
                        }
                        if (!find) {
                            bsMoTpwp.setNumeric("lbwp_max_dpart", null);
                            bsMoTpwp.setNumeric("lbwp_min_dpart", null);
                        }
                    }
                } else {
                    for (DataRow bsMoTpwp : temp) {
                        if (bsMoTpwp.getInt("lbwp_dpart_dtsrc") == 0) {
                            bsMoTpwp.setNumeric("lbwp_max_dpart", null);
                            bsMoTpwp.setNumeric("lbwp_min_dpart", null);
                        }
                    }
                }
            }
        }
        // This runs even when no work point is found. before_date is the order's created_date, and
        // after_date is server time plus one day, so a call at 10:00 gives 10:00 the next day.
        for (DataRow wpInfo : dataTable.getRows()) {
            wpInfo.setDate("before_date", moInfo.getDate("created_date"));
            wpInfo.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        }
        return dataTable.getRows();
    }

    /**
     * 总成生产进度查询
     * @param moInfo
     * @param wpInfo
     * @param wuCode
     * @return
     */
    public DataRow getWpProg(DataRow moInfo, DataRow wpInfo, String wuCode) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        DataRow bsMoProgWpDataRow = null;

        if (moInfo.getInt("cal_res_type") == 2) {
            // A blank work unit is queried as "-".
            dataRow.setString("wu_code", StringUtils.isBlank(wuCode) ? "-" : wuCode);
            // 按机台取当前工序 seq 最大的进度记录
            String sql = "select bmpw.org_code, bmpw.mo_code, bmpw.seq, bmpw.mo_tpwp_id, bmpw.wu_code, bmpw.wp_ld_stat, bmpw.wp_mtld_stat, bmpw.wp_pstld_stat, bmpw.wp_stat, bmpw.is_cancel, bmpw.std_cy, bmpw.wp_tbdate, bmpw.wp_tedate, bmpw.wp_tqty, bmpw.wp_psqty, bmpw.wp_fpsqty, bmpw.wp_ngqty, bmpw.wp_ngqty_seq, bmpw.wp_scqty, bmpw.wp_rwqty, bmpw.wp_mjqty, bmpw.wp_flqty, bmpw.wp_clqty, bmpw.tb_date, bmpw.tb_user, bmpw.tf_date, bmpw.tf_user, bmpw.tf_code, bmpw.pspl_fst_rs, bmsw.p_qty\n" +
                    " from bs_mo_prog_wp bmpw\n" +
                    " left join bs_mo_sched_wp bmsw on bmpw.org_code = bmsw.org_code and bmpw.mo_code = bmsw.mo_code and bmpw.mo_tpwp_id = bmsw.mo_tpwp_id and bmpw.wu_code = bmsw.wu_code\n" +
                    " where bmpw.org_code =:org_code and bmpw.mo_code =:mo_code and bmpw.mo_tpwp_id =:mo_tpwp_id and bmpw.wu_code =:wu_code and bmpw.seq = (select max(bmpw1.seq) from bs_mo_prog_wp bmpw1\n" +
                    " where bmpw1.org_code =:org_code and bmpw1.mo_code =:mo_code and bmpw1.mo_tpwp_id =:mo_tpwp_id and bmpw1.wu_code =:wu_code)";
            // NG-deal work points skip the schedule join, and their p_qty is taken from moInfo
            // below. Other work points get p_qty from the schedule row of the same unit, or null
            // when there is none.
            if ("y".equals(wpInfo.getString("is_ngdeal_wp"))) {
                sql = "select bmpw.org_code, bmpw.mo_code, bmpw.seq, bmpw.mo_tpwp_id, bmpw.wu_code, bmpw.wp_ld_stat, bmpw.wp_mtld_stat, bmpw.wp_pstld_stat, bmpw.wp_stat, bmpw.is_cancel, bmpw.std_cy, bmpw.wp_tbdate, bmpw.wp_tedate, bmpw.wp_tqty, bmpw.wp_psqty, bmpw.wp_fpsqty, bmpw.wp_ngqty, bmpw.wp_ngqty_seq, bmpw.wp_scqty, bmpw.wp_rwqty, bmpw.wp_mjqty, bmpw.wp_flqty, bmpw.wp_clqty, bmpw.tb_date, bmpw.tb_user, bmpw.tf_date, bmpw.tf_user, bmpw.tf_code, bmpw.pspl_fst_rs\n" +
                        " from bs_mo_prog_wp bmpw\n" +
                        " where bmpw.org_code =:org_code and bmpw.mo_code =:mo_code and bmpw.mo_tpwp_id =:mo_tpwp_id and bmpw.wu_code =:wu_code and bmpw.seq = (select max(bmpw1.seq) from bs_mo_prog_wp bmpw1\n" +
                        " where bmpw1.org_code =:org_code and bmpw1.mo_code =:mo_code and bmpw1.mo_tpwp_id =:mo_tpwp_id and bmpw1.wu_code =:wu_code)";
            }

            bsMoProgWpDataRow = masterDaoHelper.selectOne(sql, dataRow);
            if ("y".equals(wpInfo.getString("is_ngdeal_wp")) && null != bsMoProgWpDataRow) {
                bsMoProgWpDataRow.setNumeric("p_qty", moInfo.getNumeric("p_qty"));
            }

        } else if (moInfo.getInt("cal_res_type") == 1) {
            // Both the given unit and "-" are searched, and "-" is never added twice. A capacity
            // of 2 covers the most entries this list can hold.
            List<String> wuList = new ArrayList<>(2);
            if (StringUtils.isBlank(wuCode)) {
                wuList.add("-");
            } else {
                wuList.add(wuCode);
                if (!"-".equals(wuCode)) {
                    wuList.add("-");
                }
            }
            dataRow.setObject("wu_code", wuList);
            // 当前机台和"-"机台中取当前工序 seq 最大的进度记录
            String sql = "select org_code, mo_code, seq, mo_tpwp_id, wu_code, wp_ld_stat, wp_mtld_stat, wp_pstld_stat, wp_stat, is_cancel, std_cy, wp_tbdate, wp_tedate, wp_tqty, wp_psqty, wp_fpsqty, wp_ngqty, wp_ngqty_seq, wp_scqty, wp_rwqty, wp_mjqty, wp_flqty, wp_clqty, tb_date, tb_user, tf_date, tf_user, tf_code, pspl_fst_rs\n" +
                    " from \n" +
                    "bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and seq = (select max(bmpw.seq) from bs_mo_prog_wp bmpw where bmpw.org_code =:org_code and bmpw.mo_code =:mo_code and bmpw.mo_tpwp_id =:mo_tpwp_id and wu_code in (:wu_code))";
            // The highest seq is taken across the listed units, and the outer select then matches
            // that seq without a unit filter. p_qty is overwritten from moInfo.
            bsMoProgWpDataRow = masterDaoHelper.selectOne(sql, dataRow);
            if (null != bsMoProgWpDataRow) {
                bsMoProgWpDataRow.setNumeric("p_qty", moInfo.getNumeric("p_qty"));
            }
        }

        // This is set even when no record was found or cal_res_type is neither 1 nor 2. In that
        // case any earlier bs_mo_prog_wp value on wpInfo is replaced with null.
        wpInfo.setObject("bs_mo_prog_wp", bsMoProgWpDataRow);

        return bsMoProgWpDataRow;
    }
}
