package com.renvevex.ims.common.service.mas.wpmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Lb-ID分批扫描校验类
 */
@Service
public class MasLbScanCheckService extends BaseService {

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * 获取批次主档数据，精简字段
     */
    private void getLbMasData(DataRow lbInfo) {
        // If any of org_code, mo_code or lb_code is missing or empty, lbInfo is left untouched. A
        // missing master row leaves it untouched as well.
        if (!lbInfo.existsAndNotEmpty("org_code") || !lbInfo.existsAndNotEmpty("mo_code")
                || !lbInfo.existsAndNotEmpty("lb_code")) {
            return;
        }
        String sql = "select heat_code,heat_lotno,wp_flow_qty,wp_pass_qty,lb_is_out,"
                + "scrap_type,isrp_tpwp,wp_flow_stat,lb_stat"
                + " from mes_mo_lb_mas where org_code=:org_code and mo_code=:mo_code and lb_code=:lb_code ";
        DataRow row = masterDaoHelper.selectOne(sql, lbInfo);
        if (row != null) {
            lbInfo.addAll(row);
        }
    }

    /**
     * Returns the MO info of another board side in the same work plan. This needs is_wp_cmp "y",
     * is_tf_lb "n", a step that is not a retest, and phase_type 2. Returns null otherwise,
     * including when the lot already exists under every other-side MO.
     */
    private DataRow checkLbIdIsSmtMoFrontAndBack(DataRow moInfo, DataRow curLbDb) {
        if (("y".equals(curLbDb.getString("is_wp_cmp"))) && ("n".equals(curLbDb.getString("is_tf_lb")))) {
            String sql = "select is_retest from bs_mo_tpwp where org_code =:org_code" +
                    " and mo_code =:mo_code" +
                    " and mo_tpwp_id =:mo_tpwp_id";
            DataRow bsMoTpwpDataRow = masterDaoHelper.selectOne(sql, curLbDb);
            if (bsMoTpwpDataRow != null && "y".equals(bsMoTpwpDataRow.getString("is_retest"))) {
                return null;
            }
            if (moInfo.getInt("phase_type") == 2) {
                //查找同一工作计划下另一面的mo
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", moInfo.getString("org_code"));
                dataRow.setString("wplan_code", moInfo.getString("wplan_code"));
                dataRow.setString("mo_code", moInfo.getString("mo_code"));
                dataRow.setInt("bom_side", moInfo.getInt("bom_side"));
                sql = "select a.org_code, a.wplan_code, a.mo_code, a.mo_type, b.bom_side from bs_mo a" +
                        "\n left join bs_mo_smt b on a.org_code = b.org_code and a.mo_code = b.mo_code" +
                        "\n where a.org_code =:org_code and a.wplan_code =:wplan_code and a.mo_code <> :mo_code and b.bom_side not in (0,:bom_side)";
                DataTable bsMoDataTable = masterDaoHelper.select(sql, dataRow);
                if (bsMoDataTable.isNotEmpty()) {
                    for (DataRow otherBsMoDataRow : bsMoDataTable.getRows()) {
                        dataRow = DataRowImpl.create();
                        dataRow.setString("org_code", moInfo.getString("org_code"));
                        dataRow.setString("mo_code", otherBsMoDataRow.getString("mo_code"));
                        dataRow.setString("lb_code", curLbDb.getString("lb_code"));
                        sql = "select global_id from mes_mo_lb" +
                                "\n where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";
                        DataTable mesMoLbDataTable = masterDaoHelper.select(sql, dataRow);
                        if (mesMoLbDataTable.isEmpty()) { //未产生另外一个面的mo投产 为正面
                            DataRow bsMoDataRow = bsMoDataTable.get(0);
                            moInfo = this.getMoInfo(bsMoDataRow.getString("org_code"), bsMoDataRow.getString("mo_code"));
                            return moInfo; //另外一面mo不为已投产的反面
                        }

                    }
                }

            }
        }
        return null;
    }

    /**
     * Loads the MO's structure rows and links each one to its step and predecessor step. It then
     * flags first, last and next-is-defect-handling on the steps. Throws mes.msg.0808 or
     * mes.msg.0892 when no first or last collection step is found.
     */
    public List<DataRowImpl> getTpstruList(String orgCode, String moCode, List<DataRowImpl> bsMoTpwps) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mo_code", moCode);
        String sql = " select b.* from bs_mo_tpstru b"
                + "\n where b.org_code =:org_code and b.mo_code =:mo_code";
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        if (dataTable.isNotEmpty()) {
            for (DataRow bsMoTpstruDataRow : dataTable.getRows()) {
                // A step matches on both wp_code and tp_seq; when several match, the first one
                // wins.
                List<DataRow> curBsMoTpwpForms = bsMoTpwps.stream().
                        filter(b -> b.getString("wp_code").equals(bsMoTpstruDataRow.getString("wp_code"))
                                && b.getLong("tp_seq") == bsMoTpstruDataRow.getLong("tp_seq")).collect(Collectors.toList());
                if (curBsMoTpwpForms.size() > 0) {
                    bsMoTpstruDataRow.setObject("bs_mo_tpwp", curBsMoTpwpForms.get(0));
                }
                if (bsMoTpstruDataRow.existsAndNotEmpty("pre_wp_code")) {
                    List<DataRow> prevBsMoTpwpForms = bsMoTpwps.stream().
                            filter(b -> b.getString("wp_code").equals(bsMoTpstruDataRow.getString("pre_wp_code"))
                                    && b.getLong("tp_seq") == bsMoTpstruDataRow.getLong("pre_tp_seq")).collect(Collectors.toList());
                    if (prevBsMoTpwpForms.size() > 0) {
                        bsMoTpstruDataRow.setObject("prev_bs_mo_tpwp", prevBsMoTpwpForms.get(0));
                    }
                }
            }
        }
        // The first and last searches read bs_mo_tpwp and prev_bs_mo_tpwp, so the linking above
        // must come before them.
        List<DataRowImpl> moTpstrus = dataTable.getRows();
        //首采点
        List<DataRowImpl> firstWps = this.getFirstClctWp(moCode, moTpstrus, bsMoTpwps);
        if (firstWps == null || firstWps.size() < 1) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0808", new Object[]{moCode}));
        }
        List<String> firstWpList = new ArrayList<>(firstWps.size());
        for (DataRow firstWpDataRow : firstWps) {
            firstWpList.add(firstWpDataRow.getString("mo_tpwp_id"));
        }
        for (int i = 0; i < bsMoTpwps.size(); i++) {
            DataRow bsMoTpwpDataRow = bsMoTpwps.get(i);
            // Every step gets an explicit "y" or "n", so flags left by an earlier call are
            // overwritten.
            if (firstWpList.contains(bsMoTpwpDataRow.getString("mo_tpwp_id"))) {
                bsMoTpwpDataRow.setString("is_first_wp", "y");
            } else {
                bsMoTpwpDataRow.setString("is_first_wp", "n");
            }
        }
        //末采点
        List<DataRow> lastWps = this.getLastClctWp(moTpstrus, bsMoTpwps);
        if (lastWps == null || lastWps.size() < 1) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0892", new Object[]{moCode}));
        }
        List<String> lastWpList = new ArrayList<>(lastWps.size());
        for (DataRow lastWpDataRow : lastWps) {
            lastWpList.add(lastWpDataRow.getString("mo_tpwp_id"));
        }
        for (int i = 0; i < bsMoTpwps.size(); i++) {
            DataRow bsMoTpwpDataRow = bsMoTpwps.get(i);
            if (lastWpList.contains(bsMoTpwpDataRow.getString("mo_tpwp_id"))) {
                bsMoTpwpDataRow.setString("is_last_wp", "y");
            } else {
                bsMoTpwpDataRow.setString("is_last_wp", "n");
            }
        }
        //填充下道工序是否为不良处理工序
        for (DataRow bsMoTpwp : bsMoTpwps) {
            if ("y".equals(bsMoTpwp.getString("is_ngdeal_wp"))) continue;
            // A step is flagged when some row has it as predecessor on a fail edge (is_pre_pass
            // "n"), and the tp_seq of the first such row is kept. Defect-handling steps get no
            // flag set here.
            List<DataRow> bsMoTpstruForms = moTpstrus.stream().
                    filter(b -> b.existsAndNotEmpty("prev_bs_mo_tpwp") && ((DataRow) b.getObject("prev_bs_mo_tpwp", DataRow.class)).getString("mo_tpwp_id").equals(bsMoTpwp.getString("mo_tpwp_id"))
                            && "n".equals(b.getString("is_pre_pass"))).collect(Collectors.toList());
            bsMoTpwp.setString("nextwp_is_ngdeal_wp", "n");
            if (bsMoTpstruForms.size() > 0) {
                bsMoTpwp.setString("nextwp_is_ngdeal_wp", "y");
                bsMoTpwp.setLong("nextwp_is_ngdeal_wp_tpseq", bsMoTpstruForms.get(0).getLong("tp_seq"));
            }
        }
        return moTpstrus;
    }

    /**
     * 获取前面最近的有效采集工序（采集点、非随机、非不良处理工序）
     */
    public List<DataRowImpl> getPrevClctNotRndWps(int i, String moCode, String wpCode, String isPass, List<DataRowImpl> tpstruList) {
        // The counter i is passed by value, so it measures depth along the current path, not total
        // calls. Past depth 2 it fails with mes.msg.0842 once it exceeds the square of the
        // structure row count, which stops recursion when the structure links loop back. With 4
        // rows, the call that raises i to 17 throws.
        if (++i > 2) {
            if (i > tpstruList.size() * tpstruList.size()) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0842", new Object[]{moCode}));
            }
        }
        List<DataRowImpl> prevWpList = this.getPrevWps(wpCode, isPass, tpstruList);
        List<DataRowImpl> prevClctNotRndWps = new ArrayList<>();
        if (prevWpList != null && prevWpList.size() > 0) {
            for (DataRowImpl prevWpDataRow : prevWpList) {
                if (prevWpDataRow.getString("is_clct_wp").equals("y")
                        && prevWpDataRow.getInt("is_rnd_wp_type") == 1
                        && "n".equals(prevWpDataRow.getString("is_ngdeal_wp"))) {
                    prevClctNotRndWps.add(prevWpDataRow);
                    // Returns at the first direct predecessor that qualifies. The list may already
                    // hold hits found by recursing through earlier predecessors, and callers read
                    // only element 0.
                    return prevClctNotRndWps;
                } else {
                    // A predecessor that does not qualify is searched further back, always along
                    // pass edges ("y"), whatever isPass was at the top level.
                    List<DataRowImpl> curPrevClctNotRndWps = this.getPrevClctNotRndWps(i, moCode, prevWpDataRow.getString("wp_code"), "y", tpstruList);
                    if (curPrevClctNotRndWps != null && curPrevClctNotRndWps.size() > 0) {
                        prevClctNotRndWps.addAll(curPrevClctNotRndWps);
                    }
                }
            }
        }
        return prevClctNotRndWps;
    }

    private List<DataRowImpl> getNextClctNotRndWps(int i, String moCode, String wpCode, String isPass, List<DataRowImpl> tpstruList) {
        // Same depth guard as getPrevClctNotRndWps: past depth 2, mes.msg.0842 is thrown once i
        // exceeds the row count squared.
        if (++i > 2) {
            if (i > tpstruList.size() * tpstruList.size()) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0842", new Object[]{moCode}));
            }
        }
        List<DataRowImpl> nextWpList = this.getNextWps(wpCode, isPass, tpstruList);
        // Defect-handling steps are dropped before the loop, so the forward search never walks
        // through them. The backward search recurses through them and only refuses to return one.
        nextWpList = nextWpList.stream().filter(nextWp -> "n".equals(nextWp.getString("is_ngdeal_wp"))).collect(Collectors.toList());
        List<DataRowImpl> nextClctNotRndWps = new ArrayList<>();
        if (nextWpList != null && nextWpList.size() > 0) {
            for (DataRowImpl nextWp : nextWpList) {
                if (nextWp.getString("is_clct_wp").equals("y")
                        && nextWp.getInt("is_rnd_wp_type") == 1
                ) {
                    nextClctNotRndWps.add(nextWp);
                    return nextClctNotRndWps;
                } else {
                    List<DataRowImpl> curNextClctNotRndWps = this.getNextClctNotRndWps(i, moCode, nextWp.getString("wp_code"), "y", tpstruList);
                    if (curNextClctNotRndWps != null && curNextClctNotRndWps.size() > 0) {
                        nextClctNotRndWps.addAll(curNextClctNotRndWps);
                    }
                }
            }
        }
        return nextClctNotRndWps;
    }

    public void fillLbTrackWp(DataRow mesWpContext) {
        // mo_info, mo_tpwps and mo_tpstrus must be present.
        checkHelper.checkParams(mesWpContext, new String[]{"mo_info", "mo_tpwps", "mo_tpstrus"}, 3L);
        DataRow moInfo = (DataRow) mesWpContext.getObject("mo_info", DataRow.class);
        List<DataRowImpl> tpstruList = (List<DataRowImpl>) mesWpContext.getObject("mo_tpstrus", List.class);
        List<DataRow> wpList = (List<DataRow>) mesWpContext.getObject("mo_tpwps", List.class);
        String mesp0010 = bsPhasePrmService.getString(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0010", false);
        // Phase parameter mesp0010 names the tracking step by wp_code. When it is empty, or no
        // step has that code, no lb_track_wp_info is set.
        if (StringUtils.isNotEmpty(mesp0010)) {
            List<DataRow> bsMoTpwpForms = wpList.stream().filter(w -> w.getString("wp_code").equals(mesp0010)).collect(Collectors.toList());
            if (bsMoTpwpForms.size() > 0) {
                mesWpContext.setObject("lb_track_wp_info", bsMoTpwpForms.get(0));
            } else {
                return;
            }
            // The nearest non-random collection steps after and before the tracking step are
            // found; only the first of each is stored.
            List<DataRowImpl> nextClctNotRndWps = this.getNextClctNotRndWps(1, moInfo.getString("mo_code"), bsMoTpwpForms.get(0).getString("wp_code"), "y", tpstruList);
            if (nextClctNotRndWps != null && nextClctNotRndWps.size() > 0) {
                mesWpContext.setObject("next_lb_track_wp_info", nextClctNotRndWps.get(0));
            }
            List<DataRowImpl> prevClctNotRndWps = this.getPrevClctNotRndWps(1, moInfo.getString("mo_code"), bsMoTpwpForms.get(0).getString("wp_code"), "y", tpstruList);
            if (prevClctNotRndWps != null && prevClctNotRndWps.size() > 0) {
                mesWpContext.setObject("prev_lb_track_wp_info", prevClctNotRndWps.get(0));
            }
        }
    }

    public void fillSpareLbTrackWp(DataRow mesWpContext) {
        DataRow moInfo = (DataRow) mesWpContext.getObject("mo_info", DataRow.class);
        List<DataRowImpl> tpstruList = (List<DataRowImpl>) mesWpContext.getObject("mo_tpstrus", List.class);
        List<DataRow> wpList = (List<DataRow>) mesWpContext.getObject("mo_tpwps", List.class);
        String mesp0010 = bsPhasePrmService.getString(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0010", false);

        // The spare tracking step named by mesp0079 is looked up only when mesp0010 is also set.
        // Here a whitespace-only value counts as unset.
        if (StringUtils.isNotBlank(mesp0010)) {
            String mesp0079 = bsPhasePrmService.getString(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0079", false);
            if (StringUtils.isNotBlank(mesp0079)) {
                List<DataRow> bsMoTpwpForms = wpList.stream().filter(w -> w.getString("wp_code").equals(mesp0079)).collect(Collectors.toList());
                if (bsMoTpwpForms.size() > 0) {
                    mesWpContext.setObject("spare_lbtrack_lb_info", bsMoTpwpForms.get(0));
                    List<DataRowImpl> prevClctNotRndWps = this.getPrevClctNotRndWps(1, moInfo.getString("mo_code"), bsMoTpwpForms.get(0).getString("wp_code"), "y", tpstruList);
                    if (prevClctNotRndWps != null && prevClctNotRndWps.size() > 0) {
                        mesWpContext.setObject("prev_spare_lbtrack_lb_info", prevClctNotRndWps.get(0));
                    }
                    List<DataRowImpl> nextClctNotRndWps = this.getNextClctNotRndWps(1, moInfo.getString("mo_code"), bsMoTpwpForms.get(0).getString("wp_code"), "y", tpstruList);
                    if (nextClctNotRndWps != null && nextClctNotRndWps.size() > 0) {
                        mesWpContext.setObject("next_spare_lbtrack_lb_info", nextClctNotRndWps.get(0));
                    }
                }
            }
        }
    }

    /**
     * 获取下道工序；未指定工序时获取首道工序
     */
    public List<DataRowImpl> getNextWps(String wpCode, String isPass, List<DataRowImpl> tpstruList) {
        List<DataRowImpl> nextWpList = new ArrayList<>();
        // With a wpCode, each row whose pre_wp_code equals it contributes its own linked step. An
        // empty isPass matches both pass and fail edges.
        if (StringUtils.isNotEmpty(wpCode)) {
            List<DataRow> bsMoTpstrus = null;
            if (StringUtils.isEmpty(isPass)) {
                bsMoTpstrus = tpstruList.stream().filter(t -> wpCode.equals(t.getString("pre_wp_code"))).collect(Collectors.toList());
            } else {
                bsMoTpstrus = tpstruList.stream().filter(t -> wpCode.equals(t.getString("pre_wp_code")) && t.getString("is_pre_pass").equals(isPass)).collect(Collectors.toList());
            }
            if (bsMoTpstrus != null && bsMoTpstrus.size() > 0) {
                for (DataRow bsMoTpstruForm : bsMoTpstrus) {
                    nextWpList.add((DataRowImpl) bsMoTpstruForm.getObject("bs_mo_tpwp", DataRowImpl.class));
                }
            }
        } else {
            //如果节点数为1，则获取首道工步
            if (tpstruList.size() == 1) {
                // With a single row, its linked predecessor is the first step; without one, the
                // row's own step is.
                if (tpstruList.get(0).existsAndNotEmpty("prev_bs_mo_tpwp")) {
                    nextWpList.add((DataRowImpl) tpstruList.get(0).getObject("prev_bs_mo_tpwp", DataRowImpl.class));
                } else {
                    nextWpList.add((DataRowImpl) tpstruList.get(0).getObject("bs_mo_tpwp", DataRowImpl.class));
                }
            } else {
                List<DataRow> prevTpstrus = new ArrayList<>();
                if (StringUtils.isEmpty(isPass)) {
                    // Only rows whose linked predecessor is not a defect-handling step are
                    // candidates for the first step.
                    prevTpstrus = tpstruList.stream().filter(t -> t.existsAndNotEmpty("prev_bs_mo_tpwp")
                            && ((DataRow) t.getObject("prev_bs_mo_tpwp", DataRow.class)).getString("is_ngdeal_wp").equals("n")).collect(Collectors.toList());
                } else {
                    prevTpstrus = tpstruList.stream().filter(t -> t.existsAndNotEmpty("prev_bs_mo_tpwp")
                            && ((DataRow) t.getObject("prev_bs_mo_tpwp", DataRow.class)).getString("is_ngdeal_wp").equals("n")
                            && t.getString("is_pre_pass").equals(isPass)).collect(Collectors.toList());
                }
                // A candidate predecessor is the start when no candidate row has it as its own
                // wp_code. Example: rows B (after A) and C (after B) give predecessors A and B; no
                // row lists A as wp_code, so A is returned. Only the first start found is kept,
                // and matching ignores tp_seq.
                for (DataRow bsMoTpstruDataRow : prevTpstrus) {
                    DataRowImpl prevWp = (DataRowImpl) bsMoTpstruDataRow.getObject("prev_bs_mo_tpwp", DataRowImpl.class);
                    List<DataRow> bsMoTpstrus = null;
                    if (StringUtils.isEmpty(isPass)) {
                        bsMoTpstrus = prevTpstrus.stream().filter(t -> t.getString("wp_code").equals(prevWp.getString("wp_code"))).collect(Collectors.toList());
                    } else {
                        bsMoTpstrus = prevTpstrus.stream().filter(t -> t.getString("wp_code").equals(prevWp.getString("wp_code"))
                                && t.getString("is_pre_pass").equals(isPass)).collect(Collectors.toList());
                    }
                    if (bsMoTpstrus == null || bsMoTpstrus.size() < 1) {
                        nextWpList.add(prevWp);
                        break;
                    }
                }
            }

        }
        return nextWpList;
    }

    public List<DataRowImpl> getPrevWps(String wpCode, String isPass, List<DataRowImpl> tpstruList) {
        List<DataRowImpl> prevWpList = new ArrayList<>();
        if (StringUtils.isNotEmpty(wpCode)) {
            // Only rows with a linked predecessor and the same is_pre_pass as isPass count. An
            // empty wpCode returns an empty list rather than a first step.
            List<DataRow> bsMoTpstruList = tpstruList.stream().filter(t -> t.existsAndNotEmpty("prev_bs_mo_tpwp")
                    && t.getString("wp_code").equals(wpCode) && t.getString("is_pre_pass").equals(isPass)).collect(Collectors.toList());
            if (bsMoTpstruList.size() > 0) {
                for (DataRow bsMoTpstruDataRow : bsMoTpstruList) {
                    prevWpList.add((DataRowImpl) bsMoTpstruDataRow.getObject("prev_bs_mo_tpwp", DataRowImpl.class));
                }
            }
        }
        return prevWpList;
    }

    public List<DataRowImpl> getFirstClctWp(String moCode, List<DataRowImpl> tpstruList, List<DataRowImpl> tpwpList) {
        // An empty structure makes every step a first collection step.
        if (tpstruList.size() == 0) {
            return tpwpList;
        } else {
            //只有一道有效采集工序时直接返回
            List<DataRowImpl> passBsMoTpwpList = tpwpList.stream()
                    .filter(bsMoTpwp -> "y".equals(bsMoTpwp.getString("is_clct_wp")) && "n".equals(bsMoTpwp.getString("is_ngdeal_wp")))
                    .collect(Collectors.toList());
            // Exactly one collection step that is not defect handling is taken as first without
            // walking the structure.
            if (passBsMoTpwpList.size() == 1) {
                return passBsMoTpwpList;
            } else {
                List<DataRowImpl> nextWpList = this.getNextClctWp(0, moCode, null, "y", tpstruList);
                nextWpList = nextWpList.stream().filter(nextWp -> "n".equals(nextWp.getString("is_ngdeal_wp"))).collect(Collectors.toList());
                if (nextWpList != null && nextWpList.size() > 0) {
                    DataRowImpl firstWp = nextWpList.get(0);
                    // Steps sharing par_wp_grp with the first step are appended after it, so the
                    // whole group counts as first collection steps.
                    if (firstWp.existsAndNotEmpty("par_wp_grp")) {
                        String parWpGrp = firstWp.getString("par_wp_grp");
                        String moTpwpId = firstWp.getString("mo_tpwp_id");
                        List<DataRowImpl> parWpGrpList = tpwpList.stream()
                                .filter(bsMoTpwp -> bsMoTpwp.existsAndNotEmpty("par_wp_grp")
                                        && parWpGrp.equals(bsMoTpwp.getString("par_wp_grp"))
                                        && !bsMoTpwp.getString("mo_tpwp_id").equals(moTpwpId))
                                .collect(Collectors.toList());
                        if (parWpGrpList.size() > 0) {
                            nextWpList.addAll(parWpGrpList);
                        }
                    }
                    //如果是随机件，则取后面最近的非随机采集点
                    if (firstWp.getInt("is_rnd_wp_type") == 2) {
                        // The counter starts at 0 here, so the depth check begins one level later
                        // than when called from fillLbTrackWp.
                        List<DataRowImpl> prevClctNotRndWps = this.getNextClctNotRndWps(0, firstWp.getString("mo_code"), firstWp.getString("wp_code"), "y", tpstruList);
                        // If no non-random step follows, the method returns null, which
                        // getTpstruList turns into mes.msg.0808.
                        if (prevClctNotRndWps != null && prevClctNotRndWps.size() > 0) {
                            firstWp = prevClctNotRndWps.get(0);
                            nextWpList.add(firstWp);
                            if (firstWp.existsAndNotEmpty("par_wp_grp")) {
                                String parWpGrp = firstWp.getString("par_wp_grp");
                                String moTpwpId = firstWp.getString("mo_tpwp_id");
                                List<DataRowImpl> parWpGrpList = tpwpList.stream()
                                        .filter(bsMoTpwp -> bsMoTpwp.existsAndNotEmpty("par_wp_grp")
                                                && parWpGrp.equals(bsMoTpwp.getString("par_wp_grp"))
                                                && !bsMoTpwp.getString("mo_tpwp_id").equals(moTpwpId))
                                        .collect(Collectors.toList());
                                if (parWpGrpList.size() > 0) {
                                    nextWpList.addAll(parWpGrpList);
                                }
                            }
                        } else {
                            //找不到非随机采集点则返回空
                            return null;
                        }

                    }
                }
                return nextWpList;
            }
        }
    }

}
