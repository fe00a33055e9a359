/*
 * Works out which process steps a lot's scrap-report (rp) collection may be merged into within a
 * manufacturing order (MO), and writes the findings back into the caller's params row.
 * getRpMergeInfo is the entry point. It first calls isAllBad and checkMsLbTf. It can then parse a
 * temporary route JSON through analysisTpstruInfo, which builds step and connector rows via
 * postTpwpData, postTpstruData, orderTpSeq and setReWpData. Next it queries the lot's last and
 * next tf and standard steps to bound a merge window, and when phase parameter masp0016 is 0 it
 * calls getFirstRpWPInfo. Results such as wp_list, wp_rp_list, must_merge_wp and rp_wp_info go
 * back on params, and rule violations raise BusinessException with message keys.
 */
package com.renvevex.ims.bs.service;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Besides bsPhasePrmService the class declares no fields, so per-call results are written into the
 * DataRow the caller passes in.
 */
public class BsMoLbRpService extends BaseService {

    /**
     * Supplies phase-level parameters; here only masp0016 is read, to decide whether the
     * first-step check at the end of getRpMergeInfo runs.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * 是否废品批次全废
     *
     * @param params
     * @return
     */
    public Boolean isAllBad(DataRow params) {
        // Only lbwp_id is checked as required, yet lb_rp_qty is also read. The lot row with wp_rs
        // 0 counts as all bad only when its lb_qty equals lb_rp_qty, e.g. 50 and 50 gives true and
        // 50 and 20 gives false; no matching row gives false.
        checkHelper.checkParams(params, new String[]{"lbwp_id"}, 3L);
        String rpSql = "select wp_rs,lb_qty from mes_mo_lb \n" +
                "where lbwp_id=:lbwp_id and wp_rs = 0 ";
        DataRow rpData = masterDaoHelper.selectOne(rpSql, params);
        if (rpData != null && NumberUtils.equal(rpData.getNumeric("lb_qty"), params.getNumeric("lb_rp_qty"))) {
            return true;
        }
        return false;
    }

    public boolean checkMsLbTf(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "lb_code"}, 3L);
        // Matches the MO route step whose new_lbtype_code equals the lot type of lb_code. A match
        // means the lot came out of that tf step, and its wp_code is stored as lb_tf_wp_code for
        // getRpMergeInfo to use in wp_list and in the merge checks.
        String sql = " select a.wp_code  from bs_mo_tpwp a\n" +
                "where a.org_code =:org_code and a.mo_code = :mo_code \n" +
                "and a.new_lbtype_code = (\n" +
                "select b.lbtype_code  from mes_mo_lb b where\n" +
                "b.org_code =:org_code and b.mo_code = :mo_code and b.lb_code=:lb_code) ";
        DataRow dataRow = masterDaoHelper.selectOne(sql, params);
        if (null != dataRow) {
            params.setString("lb_tf_wp_code", dataRow.getString("wp_code"));
            return true;
        }
        return false;
    }

    /**
     * 获取可合并工序
     *
     * @param params
     */
    public void getRpMergeInfo(DataRow params) {
        // An empty string means no merge step was requested; all later checks test against ""
        // rather than null.
        String mergeWpCode = "";
        if (params.existsAndNotEmpty("check_merge_wp_code")) {
            mergeWpCode = params.getString("check_merge_wp_code");
        }
        //判断是否全废
        boolean badAll = isAllBad(params);
        // isTf decides the size of wp_list in the no-route branch and which merge rules apply;
        // checkMsLbTf also sets lb_tf_wp_code on params as a side effect.
        boolean isTf = checkMsLbTf(params);
        //获取拆分的临时工艺路线
        DataRow row = null;
        DataRow[] tempTpwp = null;
        // Defaults to "n" and is overwritten only when the parsed route reports a collected tf
        // step; it is later compared with equals, so it must not be left null.
        params.setString("exists_tf_lb", "n");

        //获取MO中存在的标准工序
        String stdCur = "select * from bs_mo_tpwp where mo_code =:mo_code and org_code =:org_code \n" +
                "and exists (select 1 from bs_mo_lb_stdacc a where a.mo_code =:mo_code and \n" +
                " a.org_code=:org_code and a.mo_tpwp_id=bs_mo_tpwp.mo_tpwp_id) \n" +
                "order by tp_seq ";
        // All MO route steps that have a standard-collection record, in tp_seq order; used to stop
        // the wp_list walk at the first standard step.
        DataTable stdTable = masterDaoHelper.select(stdCur, params);

        //如果传入临时工序结构
        if (params.existsAndNotEmpty("tpstru_info")) {
            //获取拆分的临时工艺路线
            row = analysisTpstruInfo("1", params.getString("tpstru_info"));
            // temp_tpwp holds the route's steps, already sorted by tp_seq inside
            // analysisTpstruInfo.
            tempTpwp = (DataRow[]) row.getObject("temp_tpwp");
            if (row != null && row.existsAndNotEmpty("exists_tf_lb")) {
                params.setString("exists_tf_lb", row.getString("exists_tf_lb"));
                params.setString("exists_tf_wp_code", row.getString("exists_tf_wp_code"));
            }

            // The parser's wp_list stands when the MO has no standard steps; otherwise it is
            // rebuilt below.
            String[] wpTable = (String[]) row.getObject("wp_list");
            params.setObject("wp_list", wpTable);

            //如果存在标准工序
            if (!stdTable.isEmpty()) {
                List<String> wpArray = new ArrayList<>();
                // Rebuilds wp_list in tp_seq order. Collected steps outside any parallel group are
                // added, and the walk stops at a collected tf step (which is added), at a
                // collected standard step, or at the first collected step when the lot came from a
                // tf step. Example: A collected and B collected and standard give [A, B], stopping
                // at B.
                for (int i = 0; i < tempTpwp.length; i++) {
                    DataRow tpwp = tempTpwp[i];

                    //如果是收集工序且不是并工器计算（并工器往下的不能算）
                    if ("y".equals(tpwp.getString("is_clct_wp")) && tpwp.notExistsOrIsEmpty("par_wp_grp")) {
                        wpArray.add(tpwp.getString("wp_code"));
                    }

                    //如果是收集工序
                    if ("y".equals(tpwp.getString("is_clct_wp"))) {
                        //如果是投废工序 退出循环
                        if ("y".equals(tpwp.getString("is_tf_lb"))) {
                            //退出循环
                            wpArray.add(tpwp.getString("wp_code"));
                            break;
                        }

                        //判断是否是标准工序
                        List<DataRow> list = stdTable.stream().filter(res -> res.getString("wp_code")
                                .equals(tpwp.getString("wp_code"))).collect(Collectors.toList());
                        //如果是标准工序或存在投废 退出循环
                        if (!list.isEmpty() || isTf) {
                            break;
                        }
                    }
                }

                // Later code casts wp_list to String[], so the list is copied into an array.
                String[] wpList = new String[wpArray.size()];
                for (int h = 0; h < wpArray.size(); h++) {
                    wpList[h] = wpArray.get(h);
                }
                params.setObject("wp_list", wpList);

            }
        } else {
            // With no route, wp_list is just the reported step, plus the tf origin step when isTf:
            // rp_wp_code W10 and lb_tf_wp_code W20 give [W10, W20].
            int num = 1;
            if (isTf) {
                num = 2;
            }
            String[] wpList = new String[num];
            wpList[0] = params.getString("rp_wp_code");
            if (isTf) {
                wpList[1] = params.getString("lb_tf_wp_code");
            }
            params.setObject("wp_list", wpList);
        }

        //获取合并工序数组
        //如果临时工艺路线为空 对合并工序进行判断
        if (null == row && !"".equals(mergeWpCode)) {
            //如果存在投废 合并工序必须是上一个工序或下一个工序
            if (isTf) {
                // With a tf origin and no route, the merge step must equal either lb_tf_wp_code or
                // rp_wp_code; otherwise bs.msg.3322 names both allowed steps.
                if (!params.getString("lb_tf_wp_code").equals(mergeWpCode) &&
                        !params.getString("rp_wp_code").equals(mergeWpCode)) {
                    throw new BusinessException(messageHelper
                            .getAsFormat("bs.msg.3322", new Object[]{
                                    params.getString("rp_wp_code"), params.getString("lb_tf_wp_code")}));
                }
            } else {
                // Without a tf origin, only the reported step itself can be the merge step.
                if (!params.getString("rp_wp_code").equals(mergeWpCode)) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.3313", new Object[]{params.getString("rp_wp_code")}));
                }
            }
        }

        // With a temporary route, the merge step is checked against the route's steps and against
        // the wp_list built above.
        if (null != row && !"".equals(mergeWpCode)) {
            boolean isExists = false;
            //如果存在投废
            if (isTf) {
                // When the lot came from a tf step, the merge step must be the first step of the
                // sorted route.
                if (!tempTpwp[0].getString("wp_code").equals(mergeWpCode)) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.3318",
                            new Object[]{params.getString("lb_code"), mergeWpCode}));
                }
            }
            String[] wpList = (String[]) params.getObject("wp_list");

            // curMess explains why wp_list ended where it did. It is filled only when the last
            // wp_list entry is a tf or standard step, and it is passed into bs.msg.3321.
            String curMess = "";
            //判断合并工序是否是可合并工序
            for (int i = 0; i < tempTpwp.length; i++) {
                DataRow tpwp = tempTpwp[i];

                //如果工序是wp数组的最后一个 则需要校验最后一个工序的收集性质
                if (tpwp.getString("wp_code").equals(wpList[wpList.length - 1])) {
                    //如果是投废工序
                    if ("y".equals(tpwp.getString("is_tf_lb"))) {
                        curMess = messageHelper.get("bs.msg.3311");
                    }

                    //判断是否是标准工序
                    List<DataRow> list = stdTable.stream().filter(res -> res.getString("wp_code").
                            equals(tpwp.getString("wp_code"))).collect(Collectors.toList());
                    //如果是标准工序
                    if (!list.isEmpty()) {
                        // If the last step is both tf and standard, the standard message wins
                        // because it is set second.
                        curMess = messageHelper.get("bs.msg.3312");
                    }
                }
            }

            for (int i = 0; i < tempTpwp.length; i++) {
                DataRow cur = tempTpwp[i];

                // The first route step with the merge code must be outside parallel groups, must
                // be collected, and must appear in wp_list; each failure has its own message key.
                if (cur.getString("wp_code").equals(mergeWpCode)) {
                    isExists = true;

                    if (cur.existsAndNotEmpty("par_wp_grp")) {
                        //自定义异常，工序在并工器下，不能被合并
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.3315", new Object[]{mergeWpCode}));
                    }

                    if (!cur.getString("is_clct_wp").equals("y")) {
                        //自定义异常，工序为不可收集工序
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.3316", new Object[]{mergeWpCode}));
                    }

                    boolean isExis = false;

                    for (int j = 0; j < wpList.length; j++) {
                        if (wpList[j].equals(mergeWpCode)) {
                            isExis = true;
                            break;
                        }
                    }

                    //不在wp列表里
                    if (!isExis) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.3321",
                                new Object[]{mergeWpCode, curMess, wpList[wpList.length - 1]}));
                    }

                    // Only the first route step with that code is checked.
                    break;
                }
            }

            // No route step carried the merge code.
            if (!isExists) {
                //自定义异常，工序不存在
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.3317", new Object[]{mergeWpCode}));
            }
        }

        //获取该MO中是否存在投废工序
        String moExistsTf = "n";
        // The tp_seq order matters: zhList indexes are later compared as positions when picking
        // the earliest matching route step.
        String rpSql = "select * from bs_mo_tpwp where mo_code =:mo_code and org_code =:org_code and is_tf_lb ='y' order by tp_seq";
        DataTable zhList = masterDaoHelper.select(rpSql, params);

        //如果存在投废工序
        if (!zhList.isEmpty()) {
            moExistsTf = "y";
        }

        //如果临时工艺存在投废工序但MO不存在投废工序
        if (params.getString("exists_tf_lb").equals("y")
                && "n".equals(moExistsTf)) {
            // A route containing a collected tf step is rejected when the MO route has no tf step
            // at all.
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2045",
                    new Object[]{params.getObject("mo_code")}));
        }

        //获取当前最大时间戳
        Date endDate = masterDaoHelper.getServerDateTime();

        //判断是否成品入库单
        DataRow rpInfo = checkHelper.checkData("mas_rp_hd", params, 0L);
        // When checkData returns a mas_rp_hd row, its creation time becomes the cut-off, so
        // standard-collection records created after it are ignored by the created_date filter
        // below.
        if (null != rpInfo) {
            endDate = rpInfo.getDate("created_date");
        }

        // lbCheck carries the keys shared by the tf and standard lookups; created_date is used
        // only by the standard-history query.
        DataRow lbCheck = new DataRowImpl();
        lbCheck.setString("org_code", params.getString("org_code"));
        lbCheck.setString("mo_code", params.getString("mo_code"));
        lbCheck.setString("lb_code", params.getString("lb_code"));
        lbCheck.setDate("created_date", endDate);

        //获取MO信息
        DataRow moInfo = checkHelper.checkData("bs_mo", params, 1L);

        //获取最后投废工序
        String lbTpWpId = "";
        String lbTpWpCode = "";
        // -1 means no tf step was passed. When it is used as first_tp_seq, tp_seq > -1 keeps every
        // step with a non-negative tp_seq.
        long lbTpWpSeq = -1;

        //获取下一个最近投废工序
        String nextLbWpId = "";
        String nextLbWpCode = "";
        // Stays -1 when there is no further tf step; the window comparisons below treat -1 as
        // absent.
        long nextLbWpSeq = -1;

        //当前批次是否执行过投废
        params.setString("lb_exists_tf", "n");
        //存在投废
        if ("y".equals(moExistsTf)) {
            // The newest tf record with tf_src_type 1 that produced this lot gives the tf step the
            // lot last passed.
            String tfSql = "select a.mo_tpwp_id,a.new_lb_code,a.mo_code,b.wp_code,b.tp_seq from mes_mo_tflb a\n" +
                    "left join bs_mo_tpwp b on a.mo_code = b.mo_code and a.org_code = b.org_code and a.mo_tpwp_id =b.mo_tpwp_id \n" +
                    "where a.mo_code =:mo_code and a.new_lb_code =:lb_code \n" +
                    " and a.org_code =:org_code and a.tf_src_type = 1 \n" +
                    " order by a.created_date desc ";
            //获取批次最后执行的是那个投废工序
            DataRow lbRow = masterDaoHelper.selectOne(tfSql, lbCheck);
            if (null != lbRow) {
                lbTpWpId = lbRow.getString("mo_tpwp_id");
                lbTpWpCode = lbRow.getString("wp_code");
                lbTpWpSeq = lbRow.getLong("tp_seq");
                params.setString("lb_exists_tf", "y");
            }


            // With no tf history, the next tf step is the MO's first tf step by tp_seq. Otherwise
            // it is the first tf step after the last one, e.g. tf steps at 20 and 40 with the lot
            // last at 20 give 40.
            if ("".equals(lbTpWpId)) {
                String sql = "select mo_tpwp_id,wp_code,tp_seq from bs_mo_tpwp where mo_code =:mo_code and org_code =:org_code \n" +
                        "and is_tf_lb ='y' order by tp_seq ";
                //获取最近的投废工序
                DataRow lb = masterDaoHelper.selectOne(sql, lbCheck);
                if (null != lb) {
                    nextLbWpId = lb.getString("mo_tpwp_id");
                    nextLbWpCode = lb.getString("wp_code");
                    nextLbWpSeq = lb.getLong("tp_seq");
                }
            } else {
                //存在投废记录获取 下一个投废工序
                DataRow cur = new DataRowImpl();
                // A separate row is built so that mo_tpwp_id is added without putting it on
                // lbCheck.
                cur.addAll(lbCheck);
                cur.setString("mo_tpwp_id", lbTpWpId);
                String sql = "select mo_tpwp_id,wp_code,tp_seq from bs_mo_tpwp where mo_code =:mo_code and org_code =:org_code \n" +
                        "and is_tf_lb ='y' and tp_seq > (select tp_seq from bs_mo_tpwp where mo_code =:mo_code and org_code =:org_code \n" +
                        "and mo_tpwp_id =:mo_tpwp_id) order by tp_seq ";
                // 遍历获取下一个最近投废工序
                DataRow lb = masterDaoHelper.selectOne(sql, cur);
                if (null != lb) {
                    nextLbWpId = lb.getString("mo_tpwp_id");
                    nextLbWpCode = lb.getString("wp_code");
                    nextLbWpSeq = lb.getLong("tp_seq");
                }
            }
        }

        //设置 最后一个投废工序的序号 作为最后工序序号
        lbCheck.setLong("first_tp_seq", lbTpWpSeq);

        //获取该MO中是否存在标准工序
        String moExistsStd = "n";
        //标准工序
        String stdSql = "select * from bs_mo_tpwp where mo_code =:mo_code and org_code =:org_code \n" +
                "and exists (select 1 from bs_mo_lb_stdacc a where a.mo_code =:mo_code and \n" +
                " a.org_code=:org_code and a.mo_tpwp_id=bs_mo_tpwp.mo_tpwp_id) and tp_seq > :first_tp_seq \n" +
                "order by tp_seq ";
        // Standard steps are only considered after the last tf step the lot passed, e.g. a last tf
        // at tp_seq 20 means a standard step at 10 is ignored.
        DataTable stdList = masterDaoHelper.select(stdSql, lbCheck);

        //如果存在标准工序
        if (!stdList.isEmpty()) {
            moExistsStd = "y";
        }

        //获取最后标准工序
        String lbStdTpWpId = "";
        String lbStdTpWpCode = "";
        // -1 means no standard step was passed; the lower-bound check on tpSeq then never fires
        // for a non-negative tp_seq.
        long lbStdTpWpSeq = -1;

        //获取下一个最近标准工序
        String nextStdLbWpId = "";
        String nextStdLbWpCode = "";
        long nextStdLbWpSeq = -1;

        //当前批次是否执行过标准工序
        params.setString("lb_exists_std", "n");
        //存在标准工序
        if ("y".equals(moExistsStd)) {
            // Finds the newest standard-collection record for this lot up to the cut-off date,
            // limited to steps after the last tf step.
            String tfSql = "select a.mo_tpwp_id,b.tp_seq,b.wp_code from mes_mo_lb_acclb a \n" +
                    "left join bs_mo_tpwp b on a.mo_tpwp_id = b.mo_tpwp_id and a.org_code = b.org_code \n" +
                    "where a.mo_code =:mo_code and a.org_code =:org_code and a.lb_code =:lb_code\n" +
                    " and a.created_date <=:created_date and b.tp_seq > :first_tp_seq \n" +
                    "order by a.created_date desc ";
            //获取批次最后执行的是那个标准工序
            DataRow lbRow = masterDaoHelper.selectOne(tfSql, lbCheck);
            if (null != lbRow) {
                lbStdTpWpId = lbRow.getString("mo_tpwp_id");
                lbStdTpWpCode = lbRow.getString("wp_code");
                lbStdTpWpSeq = lbRow.getLong("tp_seq");
                params.setString("lb_exists_std", "y");
            }

            // Uses the same next-step rule as for tf steps, applied to standard steps and also
            // bounded below by first_tp_seq.
            if ("".equals(lbStdTpWpId)) {
                String sql = "select mo_tpwp_id,wp_code,tp_seq from bs_mo_tpwp where mo_code =:mo_code and org_code =:org_code \n" +
                        "and exists (select 1 from bs_mo_lb_stdacc where mo_code =:mo_code and \n" +
                        " org_code=:org_code and mo_tpwp_id=bs_mo_tpwp.mo_tpwp_id) and tp_seq > :first_tp_seq \n" +
                        "order by tp_seq ";
                //获取最近的标准工序
                DataRow lb = masterDaoHelper.selectOne(sql, lbCheck);
                if (null != lb) {
                    nextStdLbWpId = lb.getString("mo_tpwp_id");
                    nextStdLbWpCode = lb.getString("wp_code");
                    nextStdLbWpSeq = lb.getLong("tp_seq");
                }
            } else {
                //存在标准工序记录获取 下一个标准工序
                DataRow std = new DataRowImpl();
                std.addAll(lbCheck);
                std.setString("mo_tpwp_id", lbStdTpWpId);
                String sql = "select mo_tpwp_id,wp_code,tp_seq from bs_mo_tpwp where mo_code =:mo_code and org_code =:org_code \n" +
                        "and exists (select 1 from bs_mo_lb_stdacc where mo_code =:mo_code \n" +
                        " and org_code=:org_code and mo_tpwp_id=bs_mo_tpwp.mo_tpwp_id)\n" +
                        " and tp_seq > (select tp_seq from bs_mo_tpwp where mo_code =:mo_code and org_code =:org_code \n" +
                        "and mo_tpwp_id =:mo_tpwp_id) and tp_seq > :first_tp_seq order by tp_seq ";
                // 遍历获取下一个最近标准工序
                DataRow lb = masterDaoHelper.selectOne(sql, std);
                if (null != lb) {
                    nextStdLbWpId = lb.getString("mo_tpwp_id");
                    nextStdLbWpCode = lb.getString("wp_code");
                    nextStdLbWpSeq = lb.getLong("tp_seq");
                }
            }
        }

        //如果是存在投废 但是下一个投废工序为空
        if (params.getString("exists_tf_lb").equals("y")
                && "".equals(nextLbWpId)) {
            // A route with a collected tf step needs a next tf step on the MO for this lot; if
            // none is found, mas.msg.0305 is raised.
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0305", new Object[]{
                    params.getObject("lb_code"), params.getObject("mo_code")}));
        }


        // first is the earliest route step that matches an MO tf step or an in-window standard
        // step. max is its index in zhList or stdList, and lbType is 1 for tf, 2 for standard and
        // 0 for none.
        DataRow first = null;
        int max = -1;
        int lbType = 0;
        if (null != tempTpwp) {
            /**
             * 循环所有临时工序 获取
             * 1.投废工序（判断是否在标准工序之前 在则则为批次下一个工序，不在则获取临时工序下一个投废工序）
             * 2.标准工序（判断是否在投废工序之前 在则则为批次下一个工序，不在则获取临时工序下一个标准工序）
             */
            for (int i = 0; i < tempTpwp.length; i++) {
                // Route steps are walked in tp_seq order, and the walk stops at the first step
                // that matches either list. max therefore only compares the two matches of that
                // one step, since it is -1 until a match is found.
                DataRow cur = tempTpwp[i];

                //判断当前工序是否是投废工序
                for (int j = 0; j < zhList.size(); j++) {
                    //如果找到工序 且 最近投废工序在MO层投废工序之前 则取当前工序
                    if (zhList.get(j).getString("wp_code").equals(cur.getString("wp_code"))
                            && (max > j || -1 == max)) {
                        //记录当前工序
                        first = cur;
                        //记录投废工序序号
                        max = j;
                        //工序类型改变为 投废工序
                        lbType = 1;
                        break;
                    }
                }

                //判断当前工序是否是标准工序
                for (int k = 0; k < stdList.size(); k++) {
                    //如果找到工序 且 最近标准工序在MO层标准工序之前 则取当前工序
                    if (stdList.get(k).getString("wp_code").equals(cur.getString("wp_code"))) {
                        // For a step found in both lists, e.g. zhList index 2 and stdList index 0,
                        // the standard match replaces the tf match because 2 > 0.
                        if (max > k || -1 == max) {
                            //记录当前工序
                            first = cur;
                            //记录标准工序序号
                            max = k;
                            //工序类型改变为 标准工序
                            lbType = 2;
                        }
                        break;
                    }
                }

                //临时投废工序之前未找到MO层的投废或标准工序 则异常
                if ("y".equals(cur.getString("is_tf_lb")) && null == first) {
                    // A route tf step that neither matches nor follows a route step matching the
                    // MO lists raises mas.msg.0335.
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0335"
                            , new Object[]{cur.getString("wp_code")}));
                }

                //找到工序 则退出循环
                if (null != first) {
                    break;
                }
            }
        }

        //如果全废 跳过合并工序校验
        if (null != first && !badAll) {
            // Skipped when the lot is all bad; str names the kind of step that was found, for the
            // message.
            String str = "";
            //投废工序
            if (1 == lbType) {
                str = messageHelper.get("bs.msg.3311");
            } else {
                str = messageHelper.get("bs.msg.3312");
            }

            //下一个标准工序在下一个投废工序之前
            if ((nextLbWpSeq > nextStdLbWpSeq && nextStdLbWpSeq >= 0) ||
                    (-1 == nextLbWpSeq && nextStdLbWpSeq >= 0)) {
                // When the next standard step comes before the next tf step, or there is no next
                // tf step but there is a next standard step, the found route step must be that
                // standard step. For example, next tf at 40 and next standard at 30 require the
                // standard code.
                if (!first.getString("wp_code").equals(nextStdLbWpCode)) {
                    //如果临时工序不等于下一个标准工序 提示
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.3319",
                            new Object[]{params.getString("lb_code"), str, first.getString("wp_code")}));
                }
            } else if ((nextLbWpSeq < nextStdLbWpSeq && nextLbWpSeq >= 0) || nextLbWpSeq >= 0) {
                // This condition reduces to nextLbWpSeq >= 0: whenever a next tf step exists and
                // the standard branch did not apply, the found step must be it. With neither next
                // step, no check runs.
                if (!first.getString("wp_code").equals(nextLbWpCode)) {
                    //如果临时工序不等于下一个投废工序 提示
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.3319",
                            new Object[]{params.getString("lb_code"), str, first.getString("wp_code")}));
                }
            }
        }

        if (!"".equals(mergeWpCode)) {
            //获取合并工序的序号
            DataRow wpRow = params.getObject("wp_data", DataRow.class);
            // wp_data is expected to hold the merge step's route row. Its tpSeq is checked against
            // the next-step upper bounds (unless the lot is all bad) and against the last tf and
            // standard lower bounds below.
            long tpSeq = wpRow.getLong("tp_seq");

            //如果不是全废 不能超过下一个投废工序或标准工序序号
            if (!badAll) {
                //下一个标准工序在下一个投废工序之前
                if ((nextLbWpSeq > nextStdLbWpSeq && nextStdLbWpSeq >= 0) ||
                        (-1 == nextLbWpSeq && nextStdLbWpSeq >= 0)) {
                    // Uses the same branching as above. A next standard step at 30 rejects a merge
                    // step at 35, while 30 itself is allowed.
                    if (tpSeq > nextStdLbWpSeq) {
                        //自定义异常,合并工序不能超过下一个标准工序
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.3304", new Object[]{params.getString("lb_code"), nextStdLbWpCode}));
                    }
                } else if ((nextLbWpSeq < nextStdLbWpSeq && nextLbWpSeq >= 0) || nextLbWpSeq >= 0) {
                    // With a next tf step at 40, a merge step at 41 is rejected.
                    if (tpSeq > nextLbWpSeq) {
                        //自定义异常,合并工序不能超过下一个投废工序
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.3303", new Object[]{params.getString("lb_code"), nextLbWpCode}));
                    }
                }
            }

            //当前合并工序必须比当前批次最后次投废工序必须大
            if (tpSeq <= lbTpWpSeq && !badAll && !isTf) {
                //自定义异常,当前收集工序不能比批次临时投废收集的上一个工序小
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.3305", new Object[]{params.getString("lb_code"), lbTpWpCode}));
            } else if (tpSeq < lbTpWpSeq && isTf) {
                //自定义异常,当前收集工序不能比批次临时投废收集的上一个工序小
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.3305", new Object[]{params.getString("lb_code"), lbTpWpCode}));
            }

            //当前合并工序必须比当前批次最后次标准工序必须大
            if (tpSeq <= lbStdTpWpSeq && (!badAll || isTf)) {
                //自定义异常,当前收集工序不能比批次标准收集的上一个工序小
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.3306", new Object[]{params.getString("lb_code"), lbStdTpWpCode}));
            }
        }


        /**
         * 以批次当前工序 下一个投废工序 批次当前工序
         * 下一个标准工序 最大工序序号为条件 获取可合并工序
         */
        String merSql = "select * from bs_mo_tpwp where mo_code =:mo_code and org_code =:org_code \n" +
                " and is_clct_wp ='y' and wp_work_type = 1 and par_wp_grp is null \n";

        //当前工序序号不小于批次临时投废工序序号
        if (!"".equals(lbTpWpId) && (!badAll || isTf)) {
            // The lower bound from the last tf step is inclusive (>=), while the standard one
            // further down is exclusive (>). Both are left out when the lot is all bad and did not
            // come from a tf step.
            merSql += " and tp_seq >= (select tp_seq from bs_mo_tpwp where mo_code =:mo_code and org_code =:org_code \n" +
                    "and mo_tpwp_id =:mo_tpwp_id) ";
        }

        //不大于批次的下次投废工序序号
        if (!"".equals(nextLbWpId)) {
            // Upper bounds are inclusive, so the next tf or standard step itself can be chosen; a
            // last tf at 20 and a next tf at 40 leave collected, non-grouped, work-type-1 steps
            // from 20 to 40.
            merSql += " and tp_seq <= (select tp_seq from bs_mo_tpwp where mo_code =:mo_code and org_code =:org_code \n" +
                    "and mo_tpwp_id =:next_mo_tpwp_id) ";
        }

        //当前工序序号大于批次临时标准工序序号
        if (!"".equals(lbStdTpWpId) && (!badAll || isTf)) {
            // Excludes the last standard step and everything before it.
            merSql += " and tp_seq > (select tp_seq from bs_mo_tpwp where mo_code =:mo_code and org_code =:org_code \n" +
                    "and mo_tpwp_id =:std_mo_tpwp_id) ";
        }

        //不大于批次的下次标准工序序号
        if (!"".equals(nextStdLbWpId)) {
            // Caps the window at the next standard step.
            merSql += " and tp_seq <= (select tp_seq from bs_mo_tpwp where mo_code =:mo_code and org_code =:org_code \n" +
                    "and mo_tpwp_id =:next_std_mo_tpwp_id) ";
        }

        // All four ids are bound whether or not their clause was appended; only the appended
        // clauses reference them.
        DataRow merWp = new DataRowImpl();
        merWp.addAll(lbCheck);
        merWp.setString("mo_tpwp_id", lbTpWpId);
        merWp.setString("next_mo_tpwp_id", nextLbWpId);
        merWp.setString("std_mo_tpwp_id", lbStdTpWpId);
        merWp.setString("next_std_mo_tpwp_id", nextStdLbWpId);

        DataTable wpRpList = masterDaoHelper.select(merSql, merWp);
        if (wpRpList.isEmpty()) {
            //判断是否MO存在工序
            String tpWpSql = "select 1 from bs_mo_tpwp where mo_code =:mo_code and org_code =:org_code\n";
            // An empty window is an error only when the MO has no route steps at all; otherwise
            // processing goes on with an empty candidate list.
            if (!masterDaoHelper.hasData(tpWpSql, merWp)) {
                //报不存在错误
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.3320", new Object[]{mergeWpCode}));
            }
        }

        //查询当前批次工序表
        String wpSql = "select * from bs_mo_tpwp where mo_code =:mo_code and org_code =:org_code and wp_code =:rp_wp_code ";
        // The reported step's MO route row; it is null when rp_wp_code is not an MO route step,
        // which forces must_merge_wp to y below.
        DataRow cur = masterDaoHelper.selectOne(wpSql, params);
        params.setObject("rp_wp_info", cur);

        // must_merge_wp becomes y when a next tf step exists, when the reported step has
        // wp_work_type 2, when a next standard step exists, or when the reported step is not on
        // the MO route.
        params.setObject("wp_rp_list", wpRpList);
        //默认可以不用合并工序
        params.setObject("must_merge_wp", "n");
        //存在投废，且下次工序不为空 只能合并
        if (!"".equals(nextLbWpId)) {
            params.setObject("must_merge_wp", "y");
        }

        if (null != cur) {
            //判断是否是并工器
            if (2 == cur.getInt("wp_work_type")) {
                params.setObject("must_merge_wp", "y");
            }
        }

        //当前工序在批次的标准工序之前
        if (!"".equals(nextStdLbWpId)) {
            params.setObject("must_merge_wp", "y");
        }

        if (null == cur) {
            params.setObject("must_merge_wp", "y");
        } else {
            // When the reported step is on the MO route, it is also added to the candidate list.
            wpRpList.add((DataRowImpl) cur);
        }

        //如果传入数组
        if (!"".equals(mergeWpCode) && null != row) {
            // With a route, the merge step must be in the parser's wp_list (bs.msg.3308) and among
            // the candidate steps (bs.msg.3309). The parser's list here is not cut at standard
            // steps, unlike the one rebuilt on params.
            String[] wpList = (String[]) row.getObject("wp_list");
            boolean exists = false;
            for (int i = 0; i < wpList.length; i++) {
                if (wpList[i].equals(mergeWpCode)) {
                    exists = true;
                }
            }
            if (!exists) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.3308", new Object[]{mergeWpCode}));
            }

            DataTable table = params.getObject("wp_rp_list", DataTable.class);
            exists = false;
            for (int i = 0; i < table.size(); i++) {
                if (table.get(i).getString("wp_code").equals(mergeWpCode)) {
                    exists = true;
                }
            }
            if (!exists) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.3309", new Object[]{mergeWpCode}));
            }
        }

        //获取参数 masp0016 成品导入收集不卡站点序号 0 批次第一站为起点就卡控 1 批次当前站不为结尾就卡控
        int masp0016 = bsPhasePrmService.getInt(params.getString("org_code"), moInfo.getString("phase_code"), "masp0016", true);
        // 0 enables the check that the merge step does not come before the start step resolved by
        // getFirstRpWPInfo.
        if (0 == masp0016) {
            //获取残批的第一个工序
            DataRow endWp = getFirstRpWPInfo(params);
            params.setObject("first_rp_wp", endWp);

            // Runs only when a merge step was given and a start step was resolved. A start step at
            // tp_seq 30 and a merge step at 20 raise mas.msg.0322.
            if (!"".equals(mergeWpCode) && null != endWp) {
                DataRow che = new DataRowImpl();
                che.addAll(params);
                che.setString("wp_code", mergeWpCode);

                if (0 == masp0016) {
                    //获取传入的合并工序信息
                    DataRow mergeWp = params.getObject("wp_data", DataRow.class);
                    //获取第一个
                    DataRow endMo = checkHelper.checkData("bs_mo_tpwp", endWp, 0L);
                    // The comparison runs only when checkData finds the start step's row in
                    // bs_mo_tpwp.
                    if (null != endMo) {
                        if (mergeWp.getLong("tp_seq") < endWp.getLong("tp_seq")) {
                            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0322",
                                    new Object[]{mergeWpCode, endWp.getString("wp_code")}));
                        }
                    }
                }
            }
        }
    }


    /**
     * Resolves the route step a lot's report chain starts from. It tries, in order, the MO route
     * step for params' mo_tpwp_id, then the newest alter record for it, then a walk along
     * mes_mo_lbwp_sub links from lbwp_id through mas_rp_hd rows. The found row carries the report
     * data it came from under rp_info.
     */
    public DataRow getFirstRpWPInfo(DataRow params) {
        //根据RP的UUID 获取子单阶层明细
        String lbwpId = params.getString("lbwp_id");

        //先查询MO工序
        String wpSql = "select * from bs_mo_tpwp where mo_code =:mo_code and org_code =:org_code and mo_tpwp_id =:mo_tpwp_id ";
        DataRow cur = masterDaoHelper.selectOne(wpSql, params);
        if (null != cur) {
            DataRow row = new DataRowImpl();
            // The MO branch wraps params in a new row under rp_info, whereas the alter branch
            // below stores params itself.
            row.addAll(params);
            cur.setObject("rp_info", row);
            return cur;
        }

        //查询AlterCur
        String alterCurSql = "select * from bs_mo_tpwp_alter  where mo_code =:mo_code \n" +
                "and mo_tpwp_id =:mo_tpwp_id and org_code=:org_code order by created_date desc ";

        //查询AlterCur
        DataRow alterCur = masterDaoHelper.selectOne(alterCurSql, params);

        //如果存在 则返回参数
        if (null != alterCur) {
            alterCur.setObject("rp_info", params);
            return alterCur;
        }

        //是否结束
        boolean isEnd = false;

        //卡控临时工单记录
        Map<String, String> map;
        // Records the lbwpId values already visited; a repeated id ends the walk, so a cyclic sub
        // chain cannot loop forever.
        map = new HashMap<>(16);
        map.put(lbwpId, "y");

        DataRow curRow = null;
        // Each pass follows one sub link. A missing link ends the walk with the last step found, a
        // missing report returns it at once, and an MO route step ends the walk. After an alter
        // hit lbwpId is not advanced, so the visited check ends the walk on that same pass.
        while (!isEnd) {
            DataRow subCheck = new DataRowImpl();
            //获取阶层UUID
            subCheck.setString("lbwp_id", lbwpId);

            //获取下一个子层为UUID
            String subSql = "select org_code,rp_code from mes_mo_lbwp_sub where lbwp_id =:lbwp_id ";
            //获取子层工单
            DataRow sub = masterDaoHelper.selectOne(subSql, subCheck);

            //如果存在子层
            if (null != sub) {
                //获取订单层UUID
                subCheck.setString("rp_code", sub.getString("rp_code"));
                subCheck.setString("org_code", sub.getString("org_code"));

                //获取订单信息
                String rpSql = "select a.lbwp_id,a.rp_code,a.mo_code,b.wp_code mo_wp_code,d.wp_code sub_wp_code,a.mo_tpwp_id,a.org_code  from mas_rp_hd a \n" +
                        "left join bs_mo_tpwp b on a.mo_code = b.mo_code and a.org_code = b.org_code \n" +
                        "and a.mo_tpwp_id = b.mo_tpwp_id \n" +
                        "left join mas_lb_tpwp d on a.mo_tpwp_id  = d.lb_tpwp_id \n" +
                        "where a.rp_code  =:rp_code and a.org_code =:org_code ";
                DataRow rp = masterDaoHelper.selectOne(rpSql, subCheck);

                //不存在订单返回上一级订单或MO
                if (null == rp) {
                    // Returns the step found on an earlier pass, or null on the first pass.
                    return curRow;
                }

                //存在MO工序id 则获取MO信息 退出
                if (rp.existsAndNotEmpty("mo_wp_code")) {
                    String reSql = "select * from bs_mo_tpwp where mo_code =:mo_code and org_code =:org_code and mo_tpwp_id =:mo_tpwp_id ";
                    //获取MO中的工序
                    curRow = masterDaoHelper.selectOne(reSql, rp);
                    curRow.setObject("rp_info", rp);
                    isEnd = true;
                } else {
                    //查询AlterCur
                    String alterSql = "select * from bs_mo_tpwp_alter  where mo_code =:mo_code \n" +
                            "and mo_tpwp_id =:mo_tpwp_id and org_code=:org_code order by created_date desc ";

                    //查询AlterCur
                    DataRow alter = masterDaoHelper.selectOne(alterSql, rp);

                    if (null != alter) {
                        curRow = alter;
                        curRow.setObject("rp_info", rp);
                    } else {
                        //子工单ID 赋值
                        lbwpId = rp.getString("lbwp_id");
                    }
                }
            } else {
                isEnd = true;
            }

            //卡控死循环
            if (!isEnd) {
                //存在 表示陷入死循环 直接退出
                if (map.containsKey(lbwpId)) {
                    // Reached on a revisit, including right after an alter hit, since lbwpId
                    // stayed the same.
                    isEnd = true;
                } else {
                    map.put(lbwpId, "y");
                }
            }
        }

        return curRow;
    }

    /**
     * 解析tp_stru信息
     *
     * @param lbTpId     拆分唯一标识
     * @param tpstruInfo
     * @return
     */
    public DataRow analysisTpstruInfo(String lbTpId, String tpstruInfo) {
        // Expects JSON with shapes (steps) and connectors (links), each holding customData; lbTpId
        // is stamped on every resulting step and connector.
        Map map = CoreUtils.jsonToObject(tpstruInfo, Map.class);
        DataRow result = new DataRowImpl();
        int i = 0;
        // Arrays are sized to the raw counts. Shapes without wp_code are skipped and leave
        // trailing nulls in rowsTpwp, because i advances only on kept shapes.
        DataRow[] rowsTpstru = new DataRow[((ArrayList) map.get("connectors")).size()];
        DataRow[] rowsTpwp = new DataRow[((ArrayList) map.get("shapes")).size()];
        for (Object shapes : (ArrayList) map.get("shapes")) {
            DataRow rowTpwp = new DataRowImpl();
            LinkedHashMap customData = (LinkedHashMap) ((LinkedHashMap) shapes).get("customData");
            if (!customData.containsKey("wp_code")) {
                continue;
            }
            rowsTpwp[i] = rowTpwp;
            this.postTpwpData(customData, rowTpwp);
            i++;
        }

        int j = 0;
        for (Object shapes : (ArrayList) map.get("connectors")) {
            DataRow rowTpstru = new DataRowImpl();
            LinkedHashMap customData = (LinkedHashMap) ((LinkedHashMap) shapes).get("customData");
            rowsTpstru[j] = rowTpstru;
            this.postTpstruData(customData, rowTpstru);
            j++;
        }

        //工序结构
        DataRow[] tempTpstru = new DataRow[j];
        // Every connector is kept, so j equals rowsTpstru.length and this copy is one-to-one.
        for (int i1 = 0; i1 < rowsTpstru.length; i1++) {
            if (null != rowsTpstru[i1]) {
                tempTpstru[i1] = rowsTpstru[i1];
            }
        }
        //工序
        DataRow[] tempTpwp = new DataRow[i];
        // Kept shapes sit at indexes 0 to i-1, so copying by index into a length-i array drops the
        // trailing nulls; for example, 5 shapes with 1 lacking wp_code give 4 entries.
        for (int i1 = 0; i1 < rowsTpwp.length; i1++) {
            if (null != rowsTpwp[i1]) {
                tempTpwp[i1] = rowsTpwp[i1];
            }
        }

        List<String> wpArray = new ArrayList<>();
        for (DataRow tpwp : tempTpwp) {
            tpwp.setString("lb_tp_id", lbTpId);
        }
        // Sorting first makes the wp_list walk below follow tp_seq order.
        this.orderTpSeq(tempTpwp);

        //生成wp_list，遇到收集的投废工序时记录并停止
        for (DataRow tpwp : tempTpwp) {
            // Collected steps outside parallel groups are added. The walk stops after the first
            // collected tf step, which is added even inside a group and flagged as exists_tf_lb;
            // for example, A collected, B grouped and C collected tf give [A, C].
            if ("y".equals(tpwp.getString("is_clct_wp")) && "y".equals(tpwp.getString("is_tf_lb"))) {
                result.setString("exists_tf_lb", "y");
                result.setString("exists_tf_wp_code", tpwp.getString("wp_code"));
                wpArray.add(tpwp.getString("wp_code"));
                break;
            } else if (tpwp.notExistsOrIsEmpty("par_wp_grp")) {
                if ("y".equals(tpwp.getString("is_clct_wp"))) {
                    wpArray.add(tpwp.getString("wp_code"));
                }
            }
        }
        String[] wpList = new String[wpArray.size()];
        for (int h = 0; h < wpArray.size(); h++) {
            wpList[h] = wpArray.get(h);
        }

        for (DataRow tpstru : tempTpstru) {
            tpstru.setString("lb_tp_id", lbTpId);
        }

        //设置pre_wp_code
        this.setReWpData(tempTpwp, tempTpstru);
        // temp_tpwp is returned sorted by tp_seq; exists_tf_lb and exists_tf_wp_code are set only
        // when a tf step ended the walk.
        result.setObject("temp_tpstru", tempTpstru);
        result.setObject("temp_tpwp", tempTpwp);
        result.setObject("wp_list", wpList);
        return result;
    }

    /**
     * In-place ascending exchange sort on tp_seq, e.g. 30, 10, 20 becomes 10, 20, 30; equal tp_seq
     * values may change order.
     */
    private void orderTpSeq(DataRow[] data) {
        for (int i = 0; i < data.length; i++) {
            for (int j = i + 1; j < data.length; j++) {
                if (data[i].getInt("tp_seq") > data[j].getInt("tp_seq")) {
                    DataRow temp = data[i];
                    data[i] = data[j];
                    data[j] = temp;
                }
            }
        }
    }

    private void checkCustomData(LinkedHashMap customData, String[] datas) {
        if (null == customData || datas.length == 0) {
            return;
        }

        for (String key : datas) {
            // A key fails when it is absent, null or blank as text. A null value renders as "null"
            // when concatenated, so the separate null test is what catches it.
            if (!customData.containsKey(key) || StringUtils.isBlank(customData.get(key) + "") || null == customData.get(key)) {
                String msg = messageHelper.getAsFormat("common.detail.not.empty",
                        new Object[]{messageHelper.getColumn(key)});
                throw new BusinessException(msg);
            }
        }
    }

    private void postTpwpData(LinkedHashMap customData, DataRow row) {
        // Each parsed step gets a fresh id. par_wp_grp_type defaults to 0 when missing or null,
        // before the required fields are checked.
        row.setObject("lb_tpwp_id", uuidHelper.next());

        if (!customData.containsKey("par_wp_grp_type") || null == customData.get("par_wp_grp_type")) {
            customData.put("par_wp_grp_type", 0);
        }

        //校验不能为空的字段值
        checkCustomData(customData, new String[]{"tp_seq", "wp_code", "is_clct_wp", "seq"});

        // Only wp_code, tp_seq, seq, is_clct_wp, is_tf_lb and the group fields come from the JSON;
        // the remaining fields are fixed defaults.
        row.setObject("wp_code", customData.get("wp_code"));
        row.setObject("tp_seq", customData.get("tp_seq"));
        row.setObject("seq", customData.get("seq"));
        row.setObject("is_clct_wp", customData.get("is_clct_wp"));
        row.setObject("is_ngdeal_wp", "n");
        row.setObject("is_bat_exec", "n");
        row.setObject("is_rex_bat", "n");
        row.setObject("is_tf_lb", customData.get("is_tf_lb"));
        row.setObject("is_bat_qc", "n");
        row.setObject("cl_lev_type", 0);
        row.setObject("lbwp_dpart_type", 0);
        row.setObject("is_retest", "n");
        row.setObject("rnd_wp_type", 100);
        row.setObject("is_rnd_wp_type", 1);
        row.setObject("rnd_wp_nu", 0);
        row.setObject("rnd_wp_de", 0);
        row.setObject("rnd_ctl_type", 0);
        row.setObject("is_auto_rp", "n");
        row.setObject("bat_qc_rnd_type", 1);
        row.setObject("wrule_code", null);
        row.setObject("par_wp_grp_type", customData.get("par_wp_grp_type"));
        // par_wp_grp is stored as text only when the key holds a value. An absent or null key leaves
        // the step outside any group.
        if (customData.containsKey("par_wp_grp") && null != customData.get("par_wp_grp")) {
            row.setObject("par_wp_grp", customData.get("par_wp_grp") + "");
        }
    }

    private void postTpstruData(LinkedHashMap customData, DataRow row) {
        // tp_seq is required. The pre and pre-collect links default to 0 with pass flag y when
        // their keys are absent, and their wp codes are left for setReWpData.
        row.setObject("lb_tpstru_id", uuidHelper.next());

        if (null == customData.get("tp_seq")) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null",
                    new Object[]{messageHelper.get("column.tp_seq")}));
        }
        row.setObject("tp_seq", customData.get("tp_seq"));
        row.setObject("wp_code", customData.get("wp_code"));
        if (customData.containsKey("pre_tp_seq")) {
            row.setObject("pre_tp_seq", customData.get("pre_tp_seq"));
            row.setObject("pre_wp_code", customData.get("pre_wp_code"));
            row.setObject("is_pre_pass", customData.get("is_pre_pass"));
        } else {
            row.setObject("pre_tp_seq", 0);
            row.setObject("is_pre_pass", "y");
        }
        if (customData.containsKey("pre_tp_clct_seq")) {
            row.setObject("pre_tp_clct_seq", customData.get("pre_tp_clct_seq"));
            row.setObject("pre_clct_wp_code", customData.get("pre_clct_wp_code"));
            row.setObject("is_pre_clct_pass", customData.get("is_pre_clct_pass"));
        } else {
            row.setObject("pre_tp_clct_seq", 0);
            row.setObject("is_pre_clct_pass", "y");
        }
    }

    private void setReWpData(DataRow[] tempTpwp, DataRow[] tempTpstru) {
        // Fills pre_clct_wp_code and pre_wp_code on each connector from the step whose tp_seq
        // matches, e.g. pre_tp_seq 20 takes the wp_code of the step at 20.
        if (tempTpwp.length == 0 || tempTpstru.length == 0) {
            return;
        }

        for (DataRow dataRow : tempTpstru) {
            if (dataRow.existsAndNotEmpty("pre_tp_clct_seq")) {
                long preTpClctSeq = dataRow.getLong("pre_tp_clct_seq");
                List<DataRow> list = Arrays.stream(tempTpwp).filter(b -> preTpClctSeq == b.getLong("tp_seq"))
                        .collect(Collectors.toList());
                // An unmatched pre_tp_clct_seq skips the rest of this connector, including the
                // pre_tp_seq lookup.
                if (list.isEmpty()) {
                    continue;
                }
                dataRow.setObject("pre_clct_wp_code", list.get(0).getObject("wp_code"));
            }
            if (dataRow.existsAndNotEmpty("pre_tp_seq")) {
                long preTpSeq = dataRow.getLong("pre_tp_seq");
                List<DataRow> list = Arrays.stream(tempTpwp).filter(b -> preTpSeq == b.getLong("tp_seq"))
                        .collect(Collectors.toList());
                if (list.isEmpty()) {
                    continue;
                }
                dataRow.setObject("pre_wp_code", list.get(0).getObject("wp_code"));
            }
        }
    }
}
