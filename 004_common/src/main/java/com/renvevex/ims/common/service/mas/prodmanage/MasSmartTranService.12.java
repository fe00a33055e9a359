package com.renvevex.ims.common.service.mas.prodmanage;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 智能推进
 */
public class MasSmartTranService extends BaseService {

    /**
     * 逐条上岗记录判定处理方式（1 不转移，2 转移）
     *
     * @param params
     * @param row
     */
    private void checkPdTfNotDsPostMn(DataRow params, DataRow row) {
        // Type 1 already decided at row level means no transfer for any record, so per-record
        // matching is skipped.
        if (row.exists("t_post_deal_type") && row.getInt("t_post_deal_type") == 1) {
            return;
        }
        DataTable dsPostMn = (DataTable) row.getObject("ds_post_mn", DataTable.class);
        // With no quotas in the target order, nothing can be matched.
        if (dsPostMn.isEmpty()) {
            row.setInt("t_post_deal_type", 1);
            return;
        }
        DataTable dsPostLd = (DataTable) row.getObject("ds_post_ld", DataTable.class);
        //按 岗位+工序+工作单元 缓存已上岗人数
        Map<String, Long> aList = new HashMap<>(dsPostLd.size());
        row.setObject("a_list", aList);
        dsPostLd.forEach(postLd -> {
            checkPdTfNotDsPostMnDsCk(params, row, postLd);
            DataTable dsCheckPost = (DataTable) row.getObject("ds_check_post", DataTable.class);
            // The return only skips this record. The row-level type set here makes
            // checkPostDownTfTpdt1 force every record to no transfer.
            if (dsCheckPost.isEmpty()) {
                row.setInt("t_post_deal_type", 1);
                return;
            }
            // mo_gop_level must be set here, before checkPdTfNotDsPostMnFor compares quota levels
            // against it.
            checkPdTfNotDsPostMnMgl(params, row);
            boolean isTf = false;
            // is_tf is reset for each record before matching. ckPdTfNotDpmDmswmNotIsTf unboxes it,
            // so it must be set before that call.
            row.setObject("is_tf", isTf);
            // Gives each record fresh empty match tables, so quotas and schedules matched for a
            // previous record do not leak into this one.
            checkPdTfDsPostLdIsEmDs(params, row);
            checkPdTfNotDsPostMnFor(params, row, postLd);
            checkPdTfNotDpmDmswmNot(params, row, postLd);
        });
    }

    /**
     * 目标工单岗位在岗人数未满标准人数时可转移
     *
     * @param params
     * @param row
     * @param postLd
     */
    private void checkPdTfNotDpmDmswmNot(DataRow params, DataRow row, DataRowImpl postLd) {
        Map<String, Long> aList = (Map) row.getObject("a_list", Map.class);
        DataTable dsMoSchedWpMatch = (DataTable) row.getObject("ds_mo_sched_wp_match", DataTable.class);
        // With no matching schedule row, is_tf stays false and the record is marked no transfer.
        if (dsMoSchedWpMatch.isEmpty()) {
            ckPdTfNotDpmDmswmNotIsTf(params, row, postLd);
            return;
        }
        String psCode = postLd.getString("ps_code");
        String wpCode = postLd.getString("wp_code");
        String wuCode = postLd.getString("wu_code");
        // The cache key joins post, process and work unit codes with no separator. The database
        // count below filters by work unit only when the request carries wu_code, and uses the
        // request's code rather than the record's.
        String pww = psCode + wpCode + wuCode;
        boolean key = aList.containsKey(pww);
        long onlineqty = 0L;
        // The first lookup for a key counts records currently on post (pstld_stat 1) in the target
        // order. Later lookups reuse the cached count, which includes transfers granted earlier in
        // this pass.
        if (!key) {
            DataRow temp = new DataRowImpl();
            temp.setObject("org_code", params.getObject("org_code"));
            temp.setObject("mo_code_t", params.getObject("mo_code_t"));
            temp.setObject("wp_code", wpCode);
            temp.setObject("ps_code", psCode);
            String sql = "select count(1) onlineqty  \nfrom mes_mo_post_ld \nwhere org_code=:org_code \nand mo_code=:mo_code_t  and wp_code=:wp_code \nand ps_code=:ps_code and pstld_stat=1";
            if (params.existsAndNotEmpty("wu_code")) {
                sql = sql + " and wu_code=:wu_code ";
                temp.setObject("wu_code", params.getObject("wu_code"));
            }
            DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
            aList.put(pww, dataRow.getLong("onlineqty"));
            onlineqty = dataRow.getLong("onlineqty");
        } else {
            onlineqty = aList.get(pww).longValue();
        }
        DataTable dsPostMnMatchs = (DataTable) row.getObject("ds_post_mn_match", DataTable.class);
        // Uses the quota most recently added for this record. The match table is recreated per
        // record, so earlier records never supply it.
        DataRow dsPostMnMatch = dsPostMnMatchs.get(dsPostMnMatchs.size() - 1);
        long stdPunm = dsPostMnMatch.getLong("std_pnum");
        // The matched count is written back to the cache, so later records with the same key see
        // the slot as taken. For example, with std_pnum 3 and 2 people on post, the first record
        // transfers and raises the count to 3, and the next record with the same key stays.
        if (onlineqty < stdPunm) {
            onlineqty += 1L;
            aList.put(pww, onlineqty);
            row.setObject("is_tf", true);
        }
        ckPdTfNotDpmDmswmNotIsTf(params, row, postLd);
    }

    private void ckPdTfNotDpmDmswmNotIsTf(DataRow params, DataRow row, DataRowImpl postLd) {
        Boolean isTf = (Boolean) row.getObject("is_tf", Boolean.class);
        if (isTf) {
            postLd.setInt("post_deal_type", 2);
        } else {
            postLd.setInt("post_deal_type", 1);
        }
        postLd.setObject("tf_code", params.getObject("tf_code"));
    }

    /**
     * 匹配目标工单同岗位同工序的岗位定员（等级不低于上岗人员所需等级）
     *
     * @param params
     * @param row
     * @param postLd
     */
    private void checkPdTfNotDsPostMnFor(DataRow params, DataRow row, DataRowImpl postLd) {
        DataTable dsPostMn = (DataTable) row.getObject("ds_post_mn", DataTable.class);
        String psCode = postLd.getString("ps_code");
        String wpCode = postLd.getString("wp_code");
        dsPostMn.forEach(postMn -> {
            String psCodek = postMn.getString("ps_code");
            String wpCodek = postMn.getString("wp_code");
            if (!(psCode + wpCode).equals(psCodek + wpCodek)) {
                return;
            }
            // A quota without gop_code accepts any level.
            if (postMn.existsAndNotEmpty("gop_code")) {
                checkPdTfNotDsPostMnMglm(params, row, postMn);
                DataRow moGopLevelMn = (DataRow) row.getObject("mo_gop_level_mn", DataRow.class);
                DataRow moGopLevel = (DataRow) row.getObject("mo_gop_level", DataRow.class);
                // A quota needing a higher level than the employee's is skipped. An equal level is
                // accepted.
                if (moGopLevelMn.getInt("gop_level") > moGopLevel.getInt("gop_level")) {
                    return;
                }
            }
            DataTable dsPostMnMatch = (DataTable) row.getObject("ds_post_mn_match", DataTable.class);
            dsPostMnMatch.add(postMn);
            // Each accepted quota reloads the schedule rows for its own process, overwriting
            // ds_mo_sched_wp, then appends the first one matching the record's work unit.
            checkPdTfNotDsPostMnDmsw(params, row, postMn);
            checkPdTfNotDsPostMnDmswFor(params, row, postLd, postMn);
        });
    }

    private void checkPdTfNotDsPostMnDmswFor(DataRow params, DataRow row, DataRowImpl postLd, DataRowImpl postMn) {
        DataTable dsMoSchedWp = (DataTable) row.getObject("ds_mo_sched_wp", DataTable.class);
        DataTable dsMoSchedWpMatch = (DataTable) row.getObject("ds_mo_sched_wp_match", DataTable.class);
        for (int i = 0; i < dsMoSchedWp.size(); i++) {
            DataRow dataRow = dsMoSchedWp.get(i);
            // The schedule row is copied so the match table does not hold the queried row itself.
            DataRowImpl temp = new DataRowImpl();
            temp.addAll(dataRow);
            // A blank work unit on both sides counts as a match. Otherwise both must be present
            // and equal. Only the first matching schedule row is taken for each quota.
            if (postLd.notExistsOrIsEmpty("wu_code") && dataRow.notExistsOrIsEmpty("wu_code")) {
                dsMoSchedWpMatch.add(temp);
                break;
            }
            if (dataRow.existsAndNotEmpty("wu_code") && postLd.existsAndNotEmpty("wu_code")
                    && StringUtils.equals(dataRow.getString("wu_code"), postLd.getString("wu_code"))) {
                dsMoSchedWpMatch.add(temp);
                break;
            }
        }
    }

    private void checkPdTfNotDsPostMnDmsw(DataRow params, DataRow row, DataRowImpl postMn) {
        String sql = "select a.global_id, a.org_code, a.mo_code, a.seq, a.mo_tpwp_id, a.wu_code, a.p_qty, a.wp_pbdate, a.wp_pedate, a.std_cy, a.person_num, a.is_cancel from bs_mo_sched_wp a \nleft join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id  \nwhere a.org_code=:org_code and a.mo_code=:mo_code \nand b.wp_code=:wp_code and a.is_cancel ='n' ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code_t"));
        temp.setObject("wp_code", postMn.getObject("wp_code"));
        DataTable dts = masterDaoHelper.select(sql, temp);
        row.setObject("ds_mo_sched_wp", dts);
    }

    private void checkPdTfNotDsPostMnMglm(DataRow params, DataRow row, DataRowImpl postMn) {
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_gop");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("gop_code", postMn.getObject("gop_code"));
        in.setLong("check_type", 1L);
        DataRow dataRow = checkHelper.checkData(in);
        row.setObject("mo_gop_level_mn", dataRow);
    }

    private void checkPdTfNotDsPostMnMgl(DataRow params, DataRow row) {
        DataTable dsCheckPost = (DataTable) row.getObject("ds_check_post", DataTable.class);
        // The caller has already returned when this table is empty, so row 0 exists. An employee
        // post without gop_code gets level 0, which fails any quota with a higher level.
        DataRow tempData = dsCheckPost.get(0);
        if (tempData.notExistsOrIsEmpty("gop_code")) {
            DataRow temp = new DataRowImpl();
            temp.setInt("gop_level", 0);
            row.setObject("mo_gop_level", temp);
            return;
        }
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_gop");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("gop_code", dsCheckPost.get(0).getObject("gop_code"));
        in.setLong("check_type", 1L);
        DataRow dataRow = checkHelper.checkData(in);
        row.setObject("mo_gop_level", dataRow);
    }

    private void checkPdTfNotDsPostMnDsCk(DataRow params, DataRow row, DataRowImpl postLd) {
        DataRow temp = new DataRowImpl();
        temp.setObject("pstld_user", postLd.getObject("pstld_user"));
        temp.setObject("ps_code", postLd.getObject("ps_code"));
        String sql = "select gop_code from bs_emp_post where em_code =:pstld_user and ps_code =:ps_code ";
        DataTable dts = masterDaoHelper.select(sql, temp);
        row.setObject("ds_check_post", dts);
    }

    private void checkPostDownTfTpdt1(DataRow params, DataRow row) {
        DataTable dsPostLd = (DataTable) row.getObject("ds_post_ld", DataTable.class);
        int tPostDealType = row.getInt("t_post_deal_type");
        // Only a row-level type 1 overrides the records. Otherwise each record keeps the type set
        // during matching, or the post_deal_type it was loaded with.
        if (1 == tPostDealType) {
            dsPostLd.forEach(postLd -> {
                postLd.setObject("post_deal_type", tPostDealType);
                postLd.setObject("tf_code", params.getObject("tf_code"));
            });
        }
        DataTable postTfList = new DataTable();
        row.setObject("post_tf_list", postTfList);
        dsPostLd.forEach(postLd -> {
            if (postLd.getInt("post_deal_type") == 2) {
                postTfList.add(postLd);
            }
        });
    }

    private void checkPdTfDsPostLdIsEm(DataRow params, DataRow row) {
        // 0 means undecided. A post_tf_type other than 1 or 2 leaves it at 0.
        row.setInt("t_post_deal_type", 0);
        if (params.getInt("post_tf_type") == 1) {
            row.setInt("t_post_deal_type", 1);
            return;
        }
        // Transfer is considered only when a target order is given and its process and work unit
        // are not at progress state 4.
        if (params.getInt("post_tf_type") == 2) {
            if (params.notExistsOrIsEmpty("mo_code_t")) {
                row.setInt("t_post_deal_type", 1);
                return;
            }
            if (checkMoProgWpStat(params, row)) {
                row.setInt("t_post_deal_type", 1);
                return;
            }
            checkPdTfDsPostLdIsEmWpList(params, row);
            checkPdTfDsPostLdIsEmDsPostMn(params, row);
            checkPdTfDsPostLdIsEmDs(params, row);
        }
    }

    /**
     * 目标工单按工作单元计算资源时，工序+工作单元进度状态是否为 4
     *
     * @param params
     * @param row
     */
    private boolean checkMoProgWpStat(DataRow params, DataRow row) {
        if (params.notExistsOrIsEmpty("mo_code_t")) {
            return false;
        }
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mo");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code_t"));
        in.setLong("check_type", 1L);
        DataRow motHd = checkHelper.checkData(in);
        // The state check applies only when the target order computes resources by work unit
        // (cal_res_type 2) and both wp_code and wu_code are given. Otherwise it returns false.
        if (2 == motHd.getInt("cal_res_type")) {
            if (params.notExistsOrIsEmpty("wp_code") || params.notExistsOrIsEmpty("wu_code")) {
                return false;
            }
            String sql = "select 1  from bs_mo_prog_wp a\nleft join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id \nwhere a.org_code = :org_code and a.mo_code =:mo_code and a.is_cancel ='n' \nand b.wp_code =:wp_code and a.wu_code = :wu_code and a.wp_stat = 4 ";
            DataRow queryParams = new DataRowImpl();
            queryParams.addAll(params, new String[]{"org_code", "wp_code", "wu_code"});
            queryParams.setObject("mo_code", params.getObject("mo_code_t"));
            if (masterDaoHelper.hasData(sql, queryParams)) {
                return true;
            }
        }
        return false;
    }

    private void checkPdTfDsPostLdIsEmDs(DataRow params, DataRow row) {
        DataTable dsPostMnMatch = new DataTable();
        DataTable dsMoSchedWpMatch = new DataTable();
        row.setObject("ds_post_mn_match", dsPostMnMatch);
        row.setObject("ds_mo_sched_wp_match", dsMoSchedWpMatch);
    }

    private void checkPdTfDsPostLdIsEmDsPostMn(DataRow params, DataRow row) {
        List wpList = (List) row.getObject("wp_list", List.class);
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code_t", params.getObject("mo_code_t"));
        temp.setObject("wp_list", wpList);
        // Quotas of the target order for processes held by the records, excluding processes with
        // an uncancelled, untransferred progress row at wp_pstld_stat 10.
        String sql = "select a.global_id, a.org_code, a.mo_code, a.seq, a.wp_code, a.ps_code, a.gop_code, a.std_pnum from bs_mo_mn_post a where a.org_code=:org_code and a.mo_code=:mo_code_t and a.wp_code in (:wp_list)\nand not exists  (select 1 from bs_mo_prog_wp x \n  inner join bs_mo_tpwp y on x.org_code=y.org_code and x.mo_code=y.mo_code and x.mo_tpwp_id=y.mo_tpwp_id \n  where x.org_code=a.org_code and x.mo_code=a.mo_code and y.wp_code=a.wp_code and x.wp_pstld_stat=10 \n  and x.org_code=:org_code and x.mo_code=:mo_code_t and x.is_cancel='n' and x.tf_code is null)";
        DataTable dts = masterDaoHelper.select(sql, temp);
        row.setObject("ds_post_mn", dts);
    }

    private void checkPdTfDsPostLdIsEmWpList(DataRow params, DataRow row) {
        DataTable dsPostLd = (DataTable) row.getObject("ds_post_ld", DataTable.class);
        // The map keeps one entry per process code. Its key order, not the record order, fixes
        // wp_list.
        Map<String, Object> wpMap = new HashMap<>(dsPostLd.size());
        dsPostLd.forEach(postLd -> wpMap.put(postLd.getString("wp_code"), postLd));
        List<String> wpList = new ArrayList<>(dsPostLd.size());
        row.setObject("wp_list", wpList);
        Iterator<String> iterator = wpMap.keySet().iterator();
        while (iterator.hasNext()) {
            wpList.add(iterator.next());
        }
    }

    private void checkPdTfDsPostLd(DataRow params, DataRow row) {
        DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
        int calResType = moHd.getInt("cal_res_type");
        String sql = "select post_ld_id, org_code, mo_code, wp_code, pl_code,\ndev_code, wu_code, pstld_stat, pstld_date, pstld_user,\nps_code, gop_code, this_op_times, tot_op_times, aup_op_times,\nskd_pstld_user, ptud_date, tf_code, post_deal_type\nfrom mes_mo_post_ld where org_code=:org_code and mo_code=:mo_code \nand pstld_stat=1 ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        // Process and work unit filters apply only when the order computes resources by work unit.
        if (2 == calResType) {
            if (params.existsAndNotEmpty("wp_code")) {
                sql = sql + " and wp_code=:wp_code ";
                temp.setObject("wp_code", params.getObject("wp_code"));
            }
            if (params.existsAndNotEmpty("wu_code")) {
                sql = sql + " and wu_code=:wu_code ";
                temp.setObject("wu_code", params.getObject("wu_code"));
            }
        }
        DataTable dts = masterDaoHelper.select(sql, temp);
        // No one on post sets end=y and leaves ds_post_ld unset.
        if (dts.isEmpty()) {
            params.setObject("end", "y");
            return;
        }
        row.setObject("ds_post_ld", dts);
    }

    private void ckPostDownTfParams(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "post_tf_type", "tf_code"}, 3L);
        // Clears an end flag left by an earlier step so it cannot stop this run.
        if (params.exists("end")) {
            params.remove("end");
        }
        // row and mo_hd are built only once. A row already on params is reused as is.
        if (params.notExists("row")) {
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
            DataRow in = new DataRowImpl();
            in.setString("model_code", "bs_mo");
            in.setObject("org_code", params.getObject("org_code"));
            in.setObject("mo_code", params.getObject("mo_code"));
            in.setLong("check_type", 1L);
            DataRow dataRow = checkHelper.checkData(in);
            row.setObject("mo_hd", dataRow);
        }
    }

    private void checkPostDownTr(DataRow params) {
        ckPostDownTrParams(params);
        DataRow row = (DataRow) params.getObject("row", DataRow.class);
        // tf_code on params is replaced by the one on row.
        params.setObject("tf_code", row.getObject("tf_code"));
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mo_tf");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("tf_code", params.getObject("tf_code"));
        in.setLong("check_type", 1L);
        DataRow dataRow = checkHelper.checkData(in);
        // mo_code_t is set only when the transfer record carries one. Any earlier value on params
        // stays otherwise.
        if (dataRow.existsAndNotEmpty("mo_code_t")) {
            params.setObject("mo_code_t", dataRow.getObject("mo_code_t"));
        }
    }

    private void ckPostDownTrParams(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "post_tf_type", "row"}, 3L);
    }

    /**
     * 将工单未处理的异常记录置为已处理
     *
     * @param params
     * @param row
     */
    private void upExceData(DataRow params, DataRow row) {
        // One server time stamps every updated record.
        Date startTime = masterDaoHelper.getServerDateTime();
        DataTable bsExceHandles = (DataTable) row.getObject("bs_exce_handles", DataTable.class);
        if (bsExceHandles.isEmpty()) {
            return;
        }
        DataTable ups = new DataTable();
        bsExceHandles.forEach(exceHandle -> {
            DataRowImpl up = new DataRowImpl();
            ups.add(up);
            up.setObject("old_org_code", params.getObject("org_code"));
            up.setObject("old_mo_code", params.getObject("mo_code"));
            // The old_ fields carry the values as read, alongside the new status, user and method.
            up.setObject("old_exce_hand_inc", exceHandle.getObject("exce_hand_inc"));
            up.setObject("old_exce_hand_stat", exceHandle.getObject("exce_hand_stat"));
            up.setObject("exce_hand_stat", 1);
            up.setObject("exce_hand_cmp_date", startTime);
            up.setObject("old_exce_hand_user", exceHandle.getObject("exce_hand_user"));
            up.setObject("exce_hand_user", requestHelper.getUser().getUserCode());
            up.setObject("old_exce_hand_method", exceHandle.getObject("exce_hand_method"));
            up.setObject("exce_hand_method",
                    messageHelper.getAsFormat("smt.msg.0894", new Object[]{params.getObject("tf_code")}));
        });
        if (ups.isNotEmpty()) {
            masterDaoHelper.updateTable("bs_exce_handle", ups.getRows());
        }
    }

    private void upExceHandleGetData(DataRow params, DataRow row) {
        // Only pending records (status 0) whose doc_code is the order.
        String sql = "select exce_hand_inc,exce_hand_stat,exce_hand_user,exce_hand_method\nfrom bs_exce_handle\nwhere org_code=:org_code and doc_code=:mo_code and exce_hand_stat = 0";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        DataTable dts = masterDaoHelper.select(sql, temp);
        row.setObject("bs_exce_handles", dts);
    }

    private void upExceHandleParams(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "tf_code", "row"}, 3L);
    }

    private void sdMoTfWuWpsPar(DataRow params) {
        checkHelper.checkParams(params,
                new String[]{"org_code", "mo_code", "tf_mo_stat", "mtrl_tf_type", "mtool_tf_type", "post_tf_type",
                "row"}, 3L);
        // The new line defaults to the current line when not given.
        if (params.notExistsOrIsEmpty("new_pl_code")) {
            params.setObject("new_pl_code", params.getObject("pl_code"));
        }
    }

    private void cfQtyDsWpTqtys(DataRow params) {
        // tf_code '-' and null both count as not transferred.
        String sql = "select count(1) cn \nfrom bs_mo_prog_wp\nwhere org_code=:org_code and mo_code=:mo_code and (tf_code='-' or tf_code is null) and wp_tqty>0";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
        params.setObject("ds_wp_tqtys", dataRow);
    }

    private void cfQtyDsTqtys(DataRow params) {
        // Sums are split by whether the progress row has a tf_code. The left join still returns
        // one row for an order with no progress rows.
        String sql = "select a.p_qty,sum(case when b.tf_code is not null then b.t_qty else 0 end) t_qty,\n sum(case when b.tf_code is not null then b.scrap_qty else 0 end) scrap_qty,\n sum(case when b.tf_code is null then b.t_qty else 0 end) this_tqty,\n sum(case when b.tf_code is null then b.scrap_qty else 0 end) this_scrapqty\n from bs_mo a left join bs_mo_prog b on a.org_code=b.org_code and a.mo_code=b.mo_code \n where a.org_code=:org_code and a.mo_code=:mo_code\n group by a.p_qty ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
        params.setObject("ds_tqtys", dataRow);
    }

    private void cfQtyParams(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3L);
    }

    private void checkUserPass(DataRow dataRow) {
    }

    /**
     * 校验用户名密码参数
     */
    private void checkUserParams(DataRow dataRow) {
        checkHelper.checkParams(dataRow, new String[]{"user_code", "pass"}, 3L);
    }
}
