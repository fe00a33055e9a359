/*
 * Builds training-exam results from how far each user has worked through a fixed list of system
 * operations, either for one user or as a ranking of the latest exam batches. getCollExamSql
 * unions one query per step from getExamSqlMap, so each user gets one point per step with matching
 * rows, then turns the sum into a percentage score. getAssessmentScore runs that query in chunks,
 * grades each row with setLevel, and tallies per-batch pass counts and level totals. For users in
 * the current batch it also runs every getExamInfoSqlMap query to time their first 115 points. The
 * two SQL maps share their labels, and each is filled by its matching add* helpers.
 */
package com.renvevex.ims.bs.service;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class BsStudyTrainingService extends BaseService {


    private static final String USER_LOTNO_FLAG = "第%批次";
    //及格分数
    private static final int GOOD_SCORE = 90;

    /**
     * Returns either a "current_user" row with per-step details, when params carries a user_code
     * that matches a score row in its batch, or "current_data" plus "history_data" for the ranking
     * view. It returns early with "_error_message_" set when no batch or exam user is found.
     * Batch, level and pass values are computed in one pass over allScoreData and summarised per
     * batch afterwards.
     */
    public DataRow getAssessmentScore(DataRow params) {
        DataRow result = DataRowImpl.create();
        DataRow queryParams = DataRowImpl.create();
        //考试人员信息
        DataTable examUser = new DataTable();
        // A non-empty user_code means single-user mode: only that user's row is scored, so the
        // batch statistics reflect that user alone.
        if (params.existsAndNotEmpty("user_code")) {
            // The checked ims_user row is copied into a fresh row so it can sit in examUser like a
            // queried row, carrying the remark and created_date used below.
            DataRow imsUserRow = checkHelper.checkData("ims_user", params, 1L);
            if (imsUserRow != null) {
                //查询当前用户考试成绩
                DataRowImpl userRow = new DataRowImpl();
                userRow.addAll(imsUserRow);
                examUser.add(userRow);
            }
        } else {
            //未传用户编码 -> 排行榜
            //查询最新参评的最近10批次考试人员
            String topSql = "select remark from ims_user where remark like '第%批次' group by remark  order by length(remark) desc, remark desc ";
            // Keeps at most 10 distinct remarks through selectTop, which are the newest batches
            // under the ordering above.
            DataTable topData = masterDaoHelper.selectTop(topSql, 10);
            if (topData.isEmpty()) {
                result.setString("_error_message_", messageHelper.get("common.no.match.condition.data"));
                return result;
            }
            List<String> topLotno = topData.stream().map(row -> {
                return row.getString("remark");
            }).collect(Collectors.toList());
            // The list of remarks is bound to the :remark IN parameter of the next query.
            queryParams.setObject("remark", topLotno);
            //最近10批次考试人员
            String sql = "select user_code,user_name,remark,created_date from ims_user where remark in (:remark) order by length(remark) desc, remark desc";
            examUser = masterDaoHelper.select(sql, queryParams);
        }
        if (examUser.isEmpty()) {
            result.setString("_error_message_", messageHelper.get("common.no.match.condition.data"));
            return result;
        }

        //参加考试的考生信息 (key:user_code)
        DataRow examUserRow = CaseSensitiveDataRowImpl.create();
        examUser.forEach(row -> {
            examUserRow.setObject(row.getString("user_code"), row);
        });
        //最新考试批次
        String currentLotno = examUser.get(0).getString("remark");
        //查询所有考试成绩
        DataTable allScoreData = new DataTable();
        // The aggregate SQL is built once and reused for every chunk of user codes.
        String querySql = getCollExamSql();
        // User codes go to the IN clause in groups made by BsUtils.splitList with 50 as the size.
        // Each group's result is merged into allScoreData, so the per-user score rows end up in
        // one table.
        for (Iterator iterator = BsUtils.splitList(new ArrayList<>(examUserRow.keySet()), 50).iterator(); iterator.hasNext();) {
            List<String> userCode = (List<String>) iterator.next();
            DataRow queryScoreParams = new DataRowImpl();
            queryScoreParams.setObject("user_code", userCode);
            DataTable scoreData = masterDaoHelper.select(querySql, queryScoreParams);
            allScoreData.mergeDataTable(scoreData);
        }

        //当前批次的成绩明细
        DataTable currentScoreData = new DataTable();
        //当前用户的成绩明细
        DataRow currentUserRow = DataRowImpl.create();
        //统计各批次个人平均水平 (key:批次 value:total_level/考试人数)
        Map<String, Integer> lotnoLevel = new HashMap<>();
        //统计各批次个人考试一次通过人数 (key:批次 value:及格人数)
        Map<String, Integer> passUser = new HashMap<>();
        //1. set lotno
        //2. set user_level
        //3. 计算每个批次统计值
        //4. 计算当前用户考试详细成绩
        LinkedHashMap<String, String> examSqlInfo = getExamInfoSqlMap();
        // Each score row is one user. The loop sets its level, then its batch and start time, adds
        // to the per-batch tallies, and, for the current batch only, gathers detailed timing.
        allScoreData.forEach(scoreRow -> {
            String scoreUserCode = scoreRow.getString("user_code");
            //user_level
            setLevel(scoreRow);
            //lotno
            if (examUserRow.existsAndNotEmpty(scoreUserCode)) {
                DataRow examRow = examUserRow.getObject(scoreUserCode, DataRow.class);
                scoreRow.setString("lotno", examRow.getString("remark"));
                //考试时间
                scoreRow.setObject("created_date", examRow.getObject("created_date"));
            }
            String lotno = DataRowUtils.getStringOrDef(scoreRow, "lotno", "");
            // Sums user_level per batch. history_data later divides this sum by the number of
            // score rows in the batch.
            if (lotnoLevel.containsKey(lotno)) {
                lotnoLevel.put(lotno, lotnoLevel.get(lotno) + scoreRow.getInt("user_level"));
            } else {
                lotnoLevel.put(lotno, scoreRow.getInt("user_level"));
            }

            // score is the percentage from getCollExamSql. With the divisor 127 there, a sum_score
            // of 115 gives round(11500/127, 3) = 90.551 and passes, while 114 gives 89.764 and
            // does not.
            if (NumberUtils.greaterEqual(scoreRow.getNumeric("score"), BigDecimal.valueOf(GOOD_SCORE))) {
                if (passUser.containsKey(lotno)) {
                    passUser.put(lotno, passUser.get(lotno) + 1);
                } else {
                    passUser.put(lotno, 1);
                }
            }

            // Only current-batch rows get detail queries, one selectOne per getExamInfoSqlMap
            // entry per user, so the cost grows with batch size times the number of steps.
            if (StringUtils.equals(lotno, currentLotno)) {
                //查询考试的考试数据
                DataRow queryInfoParams = DataRowImpl.create().addAll(scoreRow);
                DataTable infoData = new DataTable();
                examSqlInfo.forEach((desc, infoSql) -> {
                    DataRow res = masterDaoHelper.selectOne(infoSql, queryInfoParams);
                    DataRowImpl addRow = new DataRowImpl();
                    // Each step starts as a row with null created_date and score 0, so a step the
                    // user never did still shows up under its label.
                    addRow.setNull("created_date");
                    addRow.setString("score_desc", desc);
                    addRow.setNumeric("score", BigDecimal.ZERO);
                    // An aggregate min() query returns a row even when nothing matches, with a
                    // null created_date. That is why the check is on created_date rather than on
                    // res being null; only a dated result overwrites the zero score with the
                    // query's 1.
                    if (res != null && res.existsAndNotEmpty("created_date")) {
                        addRow.addAll(res);
                    }
                    infoData.add(addRow);
                });
                //计算考试用时 累计得分达到115分时截止
                BigDecimal tempScore = BigDecimal.ZERO;
                // Server time is the end point when no step has a date, so an idle user's time
                // runs up to "now".
                Date tempDate = masterDaoHelper.getServerDateTime();
                for (DataRow info : infoData.getRows()) {
                    if (info.existsAndNotNull("created_date") && NumberUtils.less(tempScore, BigDecimal.valueOf(115))) {
                        tempDate = info.getDate("created_date");
                        tempScore = NumberUtils.add(tempScore, info.getNumeric("score"));
                    }
                }
                // Elapsed seconds run from the exam user's created_date to tempDate and are
                // clamped at 0 when tempDate is earlier. Example: start 09:00:00 and end 10:30:15
                // give 5415 seconds.
                long second = Math.max(0, DateTimeUtils.betweenSecond(scoreRow.getDate("created_date"), tempDate));
                String useTime = BsUtils.convertToHourMinutesSecond(second);
                // use_time is the formatted form for display. second keeps the raw count that the
                // ranking sort uses as a tiebreak.
                scoreRow.setString("use_time", useTime);
                scoreRow.setLong("second", second);
                // Only the user named in params gets the per-step details attached. Every
                // current-batch row still goes into currentScoreData.
                if (BsUtils.checkColumnEquals(params, "user_code", scoreUserCode)) {
                    //当前考试成绩的明细
                    currentUserRow.addAll(scoreRow).setObject("score_info", infoData);
                }
                currentScoreData.add(scoreRow);
            }
        });
// 计算历史批次统计数据
        DataTable historyScoreData = new DataTable();
        // Groups the score rows by lotno through BsUtils.dataTableConvertDataRow. Each value is
        // then treated as the list of rows for one batch.
        DataRow userGroup = BsUtils.dataTableConvertDataRow(allScoreData, new String[]{"lotno"});
        userGroup.forEach((groupKey, list) -> {
            // The group key has '-' removed before it is used to look up passUser and lotnoLevel,
            // which are keyed by the raw lotno.
            String lotno = groupKey.replace("-", "");
            List<DataRow> lotnoRows = (List<DataRow>) list;
            DataRowImpl lotnoInfoRow = new DataRowImpl();
            lotnoInfoRow.setString("lotno", lotno);
            //一次过关 个人及格数/总人数
            if (passUser.containsKey(lotno)) {
                // The pass ratio is truncated to 4 decimals. Example: 7 passes out of 9 score rows
                // gives 0.7777, which becomes 77.77 after the ×100 step with 2 decimals; the min
                // caps the result at 100.
                BigDecimal fpy = NumberUtils.divide(BigDecimal.valueOf(passUser.get(lotno)), lotnoRows.size(),4, RoundingMode.DOWN);
                //百分比 保留两位小数 最大100
                BigDecimal fpyPrecent = NumberUtils.multiply(fpy, 100,2,RoundingMode.DOWN).min(BigDecimal.valueOf(100));
                lotnoInfoRow.setNumeric("fpy", fpyPrecent);
            } else {
                // A batch with no passing row never gets a passUser entry, so its rate is reported
                // as 0.
                lotnoInfoRow.setNumeric("fpy", BigDecimal.ZERO);
            }
            //平均水平 total_level/人数
            if (lotnoLevel.containsKey(lotno)) {
                // Average level is truncated to 2 decimals. Example: a level total of 31 over 9
                // rows gives 3.44.
                BigDecimal avgLevel = NumberUtils.divide(BigDecimal.valueOf(lotnoLevel.get(lotno)), lotnoRows.size(),2, RoundingMode.DOWN);
                lotnoInfoRow.setNumeric("avg_level", avgLevel);
            }else {
                // A missing level tally falls back to 1, the same value getCollExamSql gives every
                // row.
                lotnoInfoRow.setNumeric("avg_level",BigDecimal.ONE);
            }
            historyScoreData.add(lotnoInfoRow);
        });


        // currentUserRow is filled only when the params user matches a current-batch row.
        // Otherwise, including a single user with no score row, the ranking view is returned.
        if (!currentUserRow.isEmpty()) {
            result.setObject("current_user", currentUserRow);
        } else {
            //按照排名排序 成绩分优先 其次考试用时较少
            Comparator<DataRow> byScore = Comparator.comparing(dataRow -> dataRow.getNumeric("score"), Comparator.reverseOrder());
            Comparator<DataRow> bySecond = Comparator.comparing(dataRow -> dataRow.getNumeric("second"), Comparator.naturalOrder());
            currentScoreData.getRows().sort(byScore.thenComparing(bySecond));
            result.setObject("current_data", currentScoreData);
            //历史批次按照批次排序
            Comparator<DataRow> byLotno = Comparator.comparing((DataRow dataRow) -> dataRow.getString("lotno").length())
                    .thenComparing(dataRow -> dataRow.getString("lotno"));
            // 批次号位数少的在前, 位数相同按字符串升序
            historyScoreData.getRows().sort(byLotno);
            result.setObject("history_data", historyScoreData);
        }

        return result;
    }


    /**
     * Maps the percentage score onto level bands 2 to 5 using upper bounds 40, 60 and 80, with 80
     * and above as 5. Example: 55 gives 3. Below 20 the row keeps its incoming user_level, which
     * is 1 from the aggregate query.
     */
    private void setLevel(DataRow row) {
        BigDecimal score = row.getNumeric("score");
        if (NumberUtils.less(score, BigDecimal.valueOf(20))) {
            return;
        }
        if (NumberUtils.less(score, BigDecimal.valueOf(40))) {
            row.setInt("user_level", 2);
            return;
        }
        if (NumberUtils.less(score, BigDecimal.valueOf(60))) {
            row.setInt("user_level", 3);
            return;
        }
        if (NumberUtils.less(score, BigDecimal.valueOf(80))) {
            row.setInt("user_level", 4);
            return;
        }
        if (NumberUtils.greaterEqual(score, BigDecimal.valueOf(80))) {
            row.setInt("user_level", 5);
        }
    }

    /**
     * Wraps every getExamSqlMap query in one UNION ALL subquery, then groups it by user. sum_score
     * counts the steps a user has rows for, and score is that sum scaled by 100/127 and rounded to
     * 3 decimals. The result has one row per user_code in the bound :user_code list.
     */
    private String getCollExamSql() {
        Map<String, String> sqlMap = getExamSqlMap();
        StringBuilder sql = new StringBuilder("select n.user_code,user_name,127 total_score ,1 user_level,sum(score) sum_score ,\n");
        sql.append("round (sum(score)*100.0/127.0,3) score from ( \n");
        // The first union member selects user_code and the others select created_by. UNION ALL
        // takes column names from the first member, so n.user_code holds created_by values from
        // the other steps as well.
        sqlMap.forEach((desc, tableSql) -> {
            sql.append(tableSql).append("\n");
            // The subquery is closed after the entry with this label and every other entry is
            // followed by "union all". This label therefore has to stay the last key in
            // getExamSqlMap, or the generated SQL stops being well formed.
            if (StringUtils.equals(desc, "wms日志记录（湿敏元器件暴露时间清零）")) {
                sql.append(") n \n");
            } else {
                sql.append("union all \n");
            }
        });
        // The join to ims_user supplies user_name and limits the results to users that exist
        // there.
        sql.append("inner join ims_user on n.user_code=ims_user.user_code \n");
        sql.append(" where  1 = 1 \n");
        sql.append(" and n.user_code in (:user_code)");
        sql.append(" group by n.user_code,user_name \n");
        sql.append(" order by score desc \n");
        return sql.toString();
    }

    /**
     * Per-user counterpart of getExamSqlMap, using the same labels, where each query returns the
     * user's earliest created_date for a step with a fixed score of 1. Iteration order matters
     * because the timing loop in getAssessmentScore stops counting at 115 points in this order.
     */
    private LinkedHashMap<String, String> getExamInfoSqlMap() {
        LinkedHashMap<String, String> sqlMap = new LinkedHashMap<>();
        //用户信息维护
        sqlMap.put("用户维护", "select distinct(created_date) created_date,1 score ,'用户维护' score_desc  from ims_user where user_code =:user_code");
        //组织信息维护
        addInfoSql("组织维护", "ims_org", sqlMap);
        //仓库管理维护
        addInfoSql("仓库维护", "bs_store", sqlMap);
        //仓位&容量
        addInfoSql("储位维护", "bs_storeloc", sqlMap);
        //SI尺寸
        addInfoSql("湿敏元件尺寸", "bs_msd_si", sqlMap);
        //湿敏等级
        addInfoSql("湿敏元件级别", "bs_msd_lv", sqlMap);
        //保质期方案维护
        addInfoSql("保质期方案维护", "bs_sl", sqlMap);
        //物料信息维护
        addInfoSql("物料信息维护", "bs_mtrl", sqlMap);
        //SKU类型维护
        addInfoSql("SKU类型维护", "bs_sku_type_hd", sqlMap);
        //物料SKU维护
        addInfoSql("物料SKU维护", "bs_mtrl_sku_hd", sqlMap);
        //工艺段策略维护
        addInfoSql("工艺段策略", "bs_phase_prm", sqlMap);
        //收料类型维护
        addInfoSql("收料类型维护", "wms_ro_type", sqlMap);
        //收料策略维护
        addInfoSql("收料策略维护", "wms_ro_type_prm", sqlMap);
        //标签规则维护
        addInfoSql("标签规则维护", "bs_label_rule_hd", sqlMap);
        //标签二维码规则维护
        addInfoSql("标签二维码规则维护", "bs_id_qrcode", sqlMap);
        //标签打印模板维护
        addInfoSql("标签打印模板维护", "bs_label_temp", sqlMap);
        //组织策略
        addInfoSql("组织策略", "bs_org_prm", sqlMap);
        //标签编码规则维护
        addInfoSql("标签编码规则维护", "bs_lbrule", sqlMap);
        //开箱方式维护
        addInfoSql("开箱方式维护", "qc_tspl_type", sqlMap);
        //抽样方案维护
        addInfoSql("抽样方案维护", "qc_spl_sch", sqlMap);
        //检验加严放宽维护
        addInfoSql("检验加严放宽维护", "qc_spl_rule", sqlMap);
        //基础选项维护（检验工具）
        addInfoSql("基础选项维护（检验工具）", "bs_item", "where item_type = 2", sqlMap);
        //检验项目维护
        addInfoSql("检验项目维护", "bs_spl_prj", sqlMap);
        //物料检验基础维护
        addInfoSql("物料检验基础维护", "qc_mtrl_prj", sqlMap);
        //收料单维护
        addInfoSql("收料单维护", "wms_ro_hd", "where ro_stat = 2", sqlMap);
        //收料单LPN明细
        addInfoSql("收料单LPN明细", "wms_ro_lpn_dt", "where ro_lpn_stat > 0", sqlMap);
        //收料单物料明细
        addInfoSql("收料单物料明细", "wms_ro_mtrl_dt", "where mtrl_ro_stat = 2", sqlMap);
        //收料单送检
        addInfoSql("收料单送检", "wms_ro_hd", "left join qc_cl qc on x.ro_code =qc.sd_trx_code where qc.cl_stat = 2 ", sqlMap);
        //检验抽样
        addInfoSql("检验抽样", "qc_cl_lpn", sqlMap);
        //IQC来料检验
        addInfoSql("IQC来料检验", "qc_cl", " where lau_type = 1 and is_audit ='y'", sqlMap);
        //IQC来料检验MRB评审
        addInfoSql("IQC来料检验MRB评审", "qc_mrb", "inner join qc_cl b on x.cl_code = b.cl_code where b.lau_type =1 and x.is_audit ='y' ", sqlMap);
        //入库确认(实际上记录是入库确认生成的入库单) wms_store_cfm_dt
        // TODO: 绿区确认 其它区确认入库单表
        addInfoSql("入库确认", "wms_store_cfm_dt", "where qlty_stat <> 3 ", sqlMap);
//        不良品入库确认单
        addInfoSql("不良品入库确认", "wms_store_cfm_dt", "where qlty_stat = 3 ", sqlMap);
        //TODO: 初始化收料 目前的业务流程 感觉没有 在收料单表明细里面
        addInfoSql("仓库初始化收料-按LPN", "wms_ro_hd", "where rosrc_type = 5", sqlMap);
        // BS模块日志(收料入库、储位绑定、储位调整)
        addBsLogInfoSql("wms日志记录（收料入库）", "EVT_BS00001", sqlMap);
        addBsLogInfoSql("wms日志记录（储位绑定）", "EVT_BS00002", sqlMap);
        addBsLogInfoSql("wms日志记录（储位调整）", "EVT_BS00006", sqlMap);
        addBsLogInfoSql("wms日志记录（储位下架/解绑）", "EVT_WMS00051", sqlMap);
        //调拨单维护
        addInfoSql("调拨单维护", "wms_allot", "where allot_audit_stat = 3 ", sqlMap);
        //调拨领料
        addInfoSql("调拨领料", "wms_allot", "where rcv_stat = 2 ", sqlMap);
        addBsLogInfoSql("wms日志记录（调拨领料）", "EVT_WMS00027", sqlMap);
        addBsLogInfoSql("wms日志记录（良品调拨单）", "EVT_BS00004", sqlMap);
        //感应货架调拨 wms_swh_queue where swh_dmd_type=swh_op_type 感应货架数据类型
        addInfoSql("感应货架调拨", "wms_swh_queue", "where swh_dmd_type=4 and swh_op_type=2 and swhsrc_type =5 ", sqlMap);
        // 盘点
        addInfoSql("自定义盘点方案", "wms_ts_sch", "where tss_type = 2 ", sqlMap);
        // The parentheses keep the OR together, because addInfoSql appends " and x.created_by
        // =:user_code" after this clause.
        addInfoSql("自定义盘点单/平账单", "wms_ts_hd", "where (ts_stat=3 or ts_stat = 4) ", sqlMap);
        addBsLogInfoSql("wms日志记录（盘点）", "EVT_BS00003", sqlMap);
        addInfoSql("感应货架盘点", "wms_swh_queue", "where swh_dmd_type=4 and swh_op_type=2 and swhsrc_type =3 ", sqlMap);
        //TODO: 盘点复盘
        addInfoSql("复盘", "wms_ts_lpn_dt", "where snd_fact_date is not null ", sqlMap);
        //出库管理
        //生产出库单
        addInfoSql("生产出库单", "wms_mn", "where pmn_type = 1", sqlMap);
        addBsLogInfoSql("wms日志记录（生产出库）", "EVT_WMS00016", sqlMap);
        //其它出库单
        addInfoSql("其它出库单", "wms_mn", "where pmn_type = 2", sqlMap);
        addBsLogInfoSql("wms日志记录（其它出库）", "EVT_WMS00017", sqlMap);
        //不良品出库单
        addInfoSql("不良品出库单", "wms_mn", "where pmn_type = 3", sqlMap);
        addBsLogInfoSql("wms日志记录（不良品出库）", "EVT_WMS00018", sqlMap);
        //交易类别维护 TODO: 问题 维护的是 哪几个交易类别
        addInfoSql("交易类别维护", "wms_tran_cls", sqlMap);
        //自定义出库单
        addInfoSql("自定义出库单", "wms_mn", "where pmn_type = 6", sqlMap);
        addBsLogInfoSql("wms日志记录（自定义出库单）", "EVT_WMS00046", sqlMap);
        //领料
        addInfoSql("wms日志记录（领料）", "bs_log", "where evt_code in ('EVT_WMS00044','EVT_WMS00035')", sqlMap);
        //供应商退货单
        addInfoSql("供应商退货单", "wms_mn", "where pmn_type = 4", sqlMap);
        addBsLogInfoSql("wms日志记录（供应商退货单）", "EVT_WMS00019", sqlMap);
        //报废单
        addInfoSql("报废单", "wms_mn", "where pmn_type = 5", sqlMap);
        addBsLogInfoSql("wms日志记录（报废出库）", "EVT_WMS00020", sqlMap);
        //产品出货单
        addInfoSql("产品出货单", "wms_mn", "where pmn_type = 11", sqlMap);
        addBsLogInfoSql("wms日志记录（产品出货单）", "EVT_WMS00037", sqlMap);
        //供应商退货单
        addInfoSql("供应商退货单", "wms_mn", "where pmn_type = 4", sqlMap);
        //产品出库OQC检验 【完成产品出库并OQC检验】
        //只判定了关联单据上有 OQC检验单吗？ 判断 售后or客户退货单 流程 TODO

        addInfoSql("产品出库OQC检验(完成产品出库并OQC检验)", "wms_mn", "left join  qc_cl c on x.pmn_code=c.sd_trx_code where x.pmn_audit_stat=3 and x.pmn_type=11 and c.lau_type=8", sqlMap);
        //无关联ERP出库
        addBsLogInfoSql("wms日志记录（无关联ERP出库）", "EVT_WMS00050", sqlMap);
        //出库取消
        addBsLogInfoSql("wms日志记录（出库取消）", "EVT_WMS00024", sqlMap);
        //单据退料入库
        addBsLogInfoSql("wms日志记录（单据类退料入库）", "EVT_WMS00025", sqlMap);
        //工单退料入库
        addBsLogInfoSql("wms日志记录（工单退料入库）", "EVT_WMS00049", sqlMap);
        //生产退料确认
        addBsLogInfoSql("wms日志记录（生产退料确认）", "EVT_MES00035", sqlMap);
        //退料品质确认
        addBsLogInfoSql("wms日志记录（退料品质确认）", "EVT_WMS00047", sqlMap);
        //备料取消
        addBsLogInfoSql("wms日志记录（备料取消）", "EVT_WMS00052", sqlMap);
        //不良品退料单
        addInfoSql("不良品退料单", "wms_aux", "where aux_type = 1", sqlMap);
        addInfoSql("wms日志记录（不良品退料）", "bs_log", "where evt_code in ('EVT_WMS00026','EVT_WMS00060')", sqlMap);
        //波次维护（自定义生成波次策略）
        addInfoSql("波次维护（出库分析维护生成波次）", "wms_wave", sqlMap);
        addInfoSql("生成拣货任务", "wms_wave", "where wave_stat=1", sqlMap);
        addBsLogInfoSql("wms日志记录（出库拣选）", "EVT_WMS00058", sqlMap);
        //先拣后分是否合适三种选项 (基于wms_mn_lpn_link) TODO: 哪张日志表
        addBsLogInfoSql("wms日志记录（波次拣货-先拣后分）", "EVT_WMS00022", sqlMap);

        //首套料备料 满足什么条件的首套料
        addBsLogInfoSql("wms日志记录（首套料备料）", "EVT_WMS00028", sqlMap);
        //整工单备料
        addBsLogInfoSql("wms日志记录（整工单备料）", "EVT_WMS00031", sqlMap);
        //低位预警备料 以符合条件的（序列） 低位预警的日志表
        addBsLogInfoSql("wms日志记录（低位预警备料）", "EVT_WMS00029", sqlMap);
        //其它 异备 不太清楚
        addBsLogInfoSql("wms日志记录（异备）", "EVT_WMS00030", sqlMap);
        //非IMS类 不太清楚
        addBsLogInfoSql("wms日志记录（非IMS类备料）", "EVT_WMS00032", sqlMap);
        //返工类  不太清楚
        addBsLogInfoSql("wms日志记录（返工类备料）", "EVT_WMS00033", sqlMap);
        //感应货架 wms_swh_queue where swh_dmd_type=swh_op_type=2 出库数据 感应货架类型 swhsrc_type 1.办公室申请单翻栏从之前的业务看只统计领料申请单
        addInfoSql("感应货架备料（工单、出库单、申请单）", "wms_swh_queue", "where swh_dmd_type=4 and swh_op_type=2 and swhsrc_type in (1,2,4)", sqlMap);
        addInfoSql("补料单维护", "wms_aux", "where aux_type=3", sqlMap);
        addBsLogInfoSql("wms日志记录（生产补料）", "EVT_WMS00036", sqlMap);

        //出库品质确认
        addInfoSql("wms日志记录（出库品质确认）", "bs_log", "where evt_code in ('EVT_WMS00023','EVT_QCS000029')", sqlMap);
        //出库单备料出库
        addInfoSql("出库单备料出库", "bs_mn_lpn", "where mn_src_type=1", sqlMap);
        addInfoSql("工单备料出库", "bs_mn_lpn", "where mn_src_type=2 and mn_out_way=1", sqlMap);
        //打包 m拆/包 控温
        //湿敏元件流程
        //封包
        addInfoSql("湿敏物料管理（封包）", "wms_msd_pd", "where msd_opt_type = 2", sqlMap);
        //拿出封包
        addInfoSql("湿敏物料管理（拿出封包）", "wms_msd_pd", "where msd_opt_type = 8", sqlMap);
        addBsLogInfoSql("wms日志记录（在库分拆）", "EVT_BS00008", sqlMap);
        addInfoSql("在库序列LPN合并方案", "wms_lpn_merge_rule", sqlMap);
        addBsLogInfoSql("wms日志记录（在库序列LPN合并）", "EVT_WMS00053", sqlMap);
        addBsLogInfoSql("wms日志记录（包装）", "EVT_WMS00038", sqlMap);
        addBsLogInfoSql("wms日志记录（拆包）", "EVT_WMS00039", sqlMap);
        addBsLogInfoSql("wms日志记录（库存锁定）", "EVT_WMS00041", sqlMap);
        addBsLogInfoSql("wms日志记录（库存解锁）", "EVT_WMS00042", sqlMap);
        addBsLogInfoSql("wms日志记录（SKU变更）", "EVT_WMS00045", sqlMap);
        addBsLogInfoSql("wms日志记录（更改FIFO）", "EVT_WMS00040", sqlMap);
        //来料序列lpn补打申请 TODO: 表对应一致吗？
        addInfoSql("来料序列lpn补打申请", "wms_ro_reprint", sqlMap);

        //超期物料送检(检验阶段)  --> 超期复检
        addBsLogInfoSql("wms日志记录（超期物料送检）", "EVT_QCS000002", sqlMap);
        addBsLogInfoSql("wms日志记录（超期复检）", "EVT_BS00007", sqlMap);
        //在库检验送检
        addBsLogInfoSql("wms日志记录（在库检验送检）", "EVT_QCS000001", sqlMap);
        addInfoSql("在库检验", "qc_cl_proc", sqlMap);

        //开始回温
        addBsLogInfoSql("wms日志记录（开始回温）", "EVT_WMS00001", sqlMap);
        //开始搅拌
        addBsLogInfoSql("wms日志记录（开始搅拌）", "EVT_WMS00003", sqlMap);
        //粘力测试
        addBsLogInfoSql("wms日志记录（粘力测试）", "EVT_WMS00005", sqlMap);
        //锡膏/胶水领用
        addBsLogInfoSql("wms日志记录（锡膏/胶水领用）", "EVT_WMS00006", sqlMap);
        //锡膏校验
        addBsLogInfoSql("wms日志记录（锡膏校验）", "EVT_MES00015", sqlMap);
        //锡膏归还
        addBsLogInfoSql("wms日志记录（锡膏/胶水归还）", "EVT_WMS00008", sqlMap);
        //锡膏/胶水冷冻
        addBsLogInfoSql("wms日志记录（锡膏/胶水冷冻）", "EVT_WMS00009", sqlMap);
        //锡膏用毕
        addBsLogInfoSql("wms日志记录（锡膏/胶水用毕）", "EVT_WMS00007", sqlMap);
        //湿敏元器件拆封
        addBsLogInfoSql("wms日志记录（湿敏元器件拆封）", "EVT_WMS00010", sqlMap);
        //拆封
        addInfoSql("湿敏物料管理（拆封）", "wms_msd_pd", "where msd_opt_type = 1", sqlMap);
        //封包
        addBsLogInfoSql("wms日志记录（湿敏元器件封包）", "EVT_WMS00011", sqlMap);
        addInfoSql("湿敏物料管理（放入恒温恒湿箱）", "wms_msd_pd", "where msd_opt_type = 3", sqlMap);
        addBsLogInfoSql("wms日志记录（湿敏元器件放入恒温恒湿箱）", "EVT_WMS00012", sqlMap);
        //湿敏物料管理（拿出恒温恒湿箱） msd_opt_type=4 -》 wms日志记录（湿敏元器件拿出恒温恒湿箱）
        addInfoSql("湿敏物料管理（拿出恒温恒湿箱）", "wms_msd_pd", "where msd_opt_type = 4", sqlMap);
        addBsLogInfoSql("wms日志记录（湿敏元器件拿出恒温恒湿箱）", "EVT_WMS00013", sqlMap);
        //湿敏物料管理（放入烤箱） 1.放入恒温恒湿箱->wms日志记录（湿敏元器件烘烤）2.放入烤箱->湿敏物料管理（放入烤箱）
        addInfoSql("湿敏物料管理（放入烤箱）", "wms_msd_pd", "where msd_opt_type = 6", sqlMap);
        addBsLogInfoSql("wms日志记录（湿敏元器件烘烤）", "EVT_WMS00014", sqlMap);
        //湿敏物料管理（取消烘烤/烘焙）
        addInfoSql("湿敏物料管理（取消烘烤）", "wms_msd_pd", "where msd_opt_type = 9", sqlMap);
        //没有日志 品质确认 从业务流程 也可以走品质确认
        addInfoSql("湿敏物料管理（品质确认）", "wms_msd_pd", "where msd_opt_type = 7", sqlMap);
        // Each label here must match its counterpart in getExamSqlMap so that score_desc lines up
        // across the summary and detail views.
        addInfoSql("湿敏物料管理（暴露时间清零）", "wms_msd_pd", "where msd_opt_type = 5", sqlMap);
        addBsLogInfoSql("wms日志记录（湿敏元器件暴露时间清零）", "EVT_WMS00015", sqlMap);
        return sqlMap;
    }

    /**
     * Each entry yields one row per distinct user who has data for that step, with score 1 and the
     * label as score_desc. getCollExamSql joins them in this insertion order.
     */
    private LinkedHashMap<String, String> getExamSqlMap() {
        LinkedHashMap<String, String> sqlMap = new LinkedHashMap<>();
        //用户信息维护
        sqlMap.put("用户维护", "select distinct user_code,1 score ,'用户维护' score_desc  from ims_user");
        //组织信息维护
        addTabelSql("组织维护", "ims_org", sqlMap);
        //仓库管理维护
        addTabelSql("仓库维护", "bs_store", sqlMap);
        //仓位&容量
        addTabelSql("储位维护", "bs_storeloc", sqlMap);
        //SI尺寸
        addTabelSql("湿敏元件尺寸", "bs_msd_si", sqlMap);
        //湿敏等级
        addTabelSql("湿敏元件级别", "bs_msd_lv", sqlMap);
        //保质期方案维护
        addTabelSql("保质期方案维护", "bs_sl", sqlMap);
        //物料信息维护
        addTabelSql("物料信息维护", "bs_mtrl", sqlMap);
        //SKU类型维护
        addTabelSql("SKU类型维护", "bs_sku_type_hd", sqlMap);
        //物料SKU维护
        addTabelSql("物料SKU维护", "bs_mtrl_sku_hd", sqlMap);
        //工艺段策略维护
        addTabelSql("工艺段策略", "bs_phase_prm", sqlMap);
        //收料类型维护
        addTabelSql("收料类型维护", "wms_ro_type", sqlMap);
        //收料策略维护
        addTabelSql("收料策略维护", "wms_ro_type_prm", sqlMap);
        //标签规则维护
        addTabelSql("标签规则维护", "bs_label_rule_hd", sqlMap);
        //标签二维码规则维护
        addTabelSql("标签二维码规则维护", "bs_id_qrcode", sqlMap);
        //标签打印模板维护
        addTabelSql("标签打印模板维护", "bs_label_temp", sqlMap);
        //组织策略
        addTabelSql("组织策略", "bs_org_prm", sqlMap);
        //标签编码规则维护
        addTabelSql("标签编码规则维护", "bs_lbrule", sqlMap);
        //开箱方式维护
        addTabelSql("开箱方式维护", "qc_tspl_type", sqlMap);
        //抽样方案维护
        addTabelSql("抽样方案维护", "qc_spl_sch", sqlMap);
        //检验加严放宽维护
        addTabelSql("检验加严放宽维护", "qc_spl_rule", sqlMap);
        //基础选项维护（检验工具）
        addTabelSql("基础选项维护（检验工具）", "bs_item", "where item_type = 2", sqlMap);
        //检验项目维护
        addTabelSql("检验项目维护", "bs_spl_prj", sqlMap);
        //物料检验基础维护
        addTabelSql("物料检验基础维护", "qc_mtrl_prj", sqlMap);
        //收料单维护
        addTabelSql("收料单维护", "wms_ro_hd", "where ro_stat = 2", sqlMap);
        //收料单LPN明细
        addTabelSql("收料单LPN明细", "wms_ro_lpn_dt", "where ro_lpn_stat > 0", sqlMap);
        //收料单物料明细
        addTabelSql("收料单物料明细", "wms_ro_mtrl_dt", "where mtrl_ro_stat = 2", sqlMap);
        //收料单送检
        addTabelSql("收料单送检", "wms_ro_hd", "left join qc_cl qc on x.ro_code =qc.sd_trx_code where qc.cl_stat = 2 ", sqlMap);
        //检验抽样
        addTabelSql("检验抽样", "qc_cl_lpn", sqlMap);
        //IQC来料检验
        addTabelSql("IQC来料检验", "qc_cl", " where lau_type = 1 and is_audit ='y'", sqlMap);
        //IQC来料检验MRB评审
        addTabelSql("IQC来料检验MRB评审", "qc_mrb", "inner join qc_cl b on x.cl_code = b.cl_code where b.lau_type =1 and x.is_audit ='y' ", sqlMap);


        //入库确认(实际上记录是入库确认生成的入库单) wms_store_cfm_dt
        // TODO: 绿区确认 其它区确认入库单表
        addTabelSql("入库确认", "wms_store_cfm_dt", "where qlty_stat <> 3 ", sqlMap);
//        不良品入库确认单
        addTabelSql("不良品入库确认", "wms_store_cfm_dt", "where qlty_stat = 3 ", sqlMap);
        //TODO: 初始化收料 目前的业务流程 感觉没有 在收料单表明细里面
        addTabelSql("仓库初始化收料-按LPN", "wms_ro_hd", "where rosrc_type = 5", sqlMap);
        // BS模块日志(收料入库、储位绑定、储位调整)
        addBsLogSql("wms日志记录（收料入库）", "EVT_BS00001", sqlMap);
        addBsLogSql("wms日志记录（储位绑定）", "EVT_BS00002", sqlMap);
        addBsLogSql("wms日志记录（储位调整）", "EVT_BS00006", sqlMap);
        addBsLogSql("wms日志记录（储位下架/解绑）", "EVT_WMS00051", sqlMap);
        //调拨单维护
        addTabelSql("调拨单维护", "wms_allot", "where allot_audit_stat = 3", sqlMap);
        //调拨领料
        addTabelSql("调拨领料", "wms_allot", "where rcv_stat = 2", sqlMap);
        addBsLogSql("wms日志记录（调拨领料）", "EVT_WMS00027", sqlMap);
        addBsLogSql("wms日志记录（良品调拨单）", "EVT_BS00004", sqlMap);
        //感应货架调拨 wms_swh_queue where swh_dmd_type=swh_op_type 感应货架数据类型
        addTabelSql("感应货架调拨", "wms_swh_queue", "where swh_dmd_type=4 and swh_op_type=2 and swhsrc_type =5", sqlMap);
        // 盘点
        addTabelSql("自定义盘点方案", "wms_ts_sch", "where tss_type = 2", sqlMap);
        // No parentheses are needed here, because addTabelSql appends nothing after the condition.
        addTabelSql("自定义盘点单/平账单", "wms_ts_hd", "where ts_stat=3 or ts_stat = 4", sqlMap);
        addBsLogSql("wms日志记录（盘点）", "EVT_BS00003", sqlMap);
        addTabelSql("感应货架盘点", "wms_swh_queue", "where swh_dmd_type=4 and swh_op_type=2 and swhsrc_type =3", sqlMap);
        //TODO: 盘点复盘
        addTabelSql("复盘", "wms_ts_lpn_dt", "where snd_fact_date is not null", sqlMap);
        //出库管理
        //生产出库单
        addTabelSql("生产出库单", "wms_mn", "where pmn_type = 1", sqlMap);
        addBsLogSql("wms日志记录（生产出库）", "EVT_WMS00016", sqlMap);
        //其它出库单
        addTabelSql("其它出库单", "wms_mn", "where pmn_type = 2", sqlMap);
        addBsLogSql("wms日志记录（其它出库）", "EVT_WMS00017", sqlMap);
        //不良品出库单
        addTabelSql("不良品出库单", "wms_mn", "where pmn_type = 3", sqlMap);
        addBsLogSql("wms日志记录（不良品出库）", "EVT_WMS00018", sqlMap);
        //交易类别维护 TODO: 问题 维护的是 哪几个交易类别
        addTabelSql("交易类别维护", "wms_tran_cls", sqlMap);
        //自定义出库单
        addTabelSql("自定义出库单", "wms_mn", "where pmn_type = 6", sqlMap);
        addBsLogSql("wms日志记录（自定义出库单）", "EVT_WMS00046", sqlMap);
        //领料
        addTabelSql("wms日志记录（领料）", "bs_log", "where evt_code in ('EVT_WMS00044','EVT_WMS00035')", sqlMap);
        //供应商退货单
        addTabelSql("供应商退货单", "wms_mn", "where pmn_type = 4", sqlMap);
        addBsLogSql("wms日志记录（供应商退货单）", "EVT_WMS00019", sqlMap);
        //报废单
        addTabelSql("报废单", "wms_mn", "where pmn_type = 5", sqlMap);
        addBsLogSql("wms日志记录（报废出库）", "EVT_WMS00020", sqlMap);
        //产品出货单
        addTabelSql("产品出货单", "wms_mn", "where pmn_type = 11", sqlMap);
        addBsLogSql("wms日志记录（产品出货单）", "EVT_WMS00037", sqlMap);
        //供应商退货单
        addTabelSql("供应商退货单", "wms_mn", "where pmn_type = 4", sqlMap);
        //产品出库OQC检验 【完成产品出库并OQC检验】
        //只判定了关联单据上有 OQC检验单吗？ 判断 售后or客户退货单 流程 TODO

        addTabelSql("产品出库OQC检验(完成产品出库并OQC检验)", "wms_mn", "left join  qc_cl c on x.pmn_code=c.sd_trx_code where x.pmn_audit_stat=3 and x.pmn_type=11 and c.lau_type=8", sqlMap);
        //无关联ERP出库
        addBsLogSql("wms日志记录（无关联ERP出库）", "EVT_WMS00050", sqlMap);
        //出库取消
        addBsLogSql("wms日志记录（出库取消）", "EVT_WMS00024", sqlMap);
        //单据退料入库
        addBsLogSql("wms日志记录（单据类退料入库）", "EVT_WMS00025", sqlMap);
        //工单退料入库
        addBsLogSql("wms日志记录（工单退料入库）", "EVT_WMS00049", sqlMap);
        //生产退料确认
        addBsLogSql("wms日志记录（生产退料确认）", "EVT_MES00035", sqlMap);
        //退料品质确认
        addBsLogSql("wms日志记录（退料品质确认）", "EVT_WMS00047", sqlMap);
        //备料取消
        addBsLogSql("wms日志记录（备料取消）", "EVT_WMS00052", sqlMap);
        //不良品退料单
        addTabelSql("不良品退料单", "wms_aux", "where aux_type = 1", sqlMap);
        addTabelSql("wms日志记录（不良品退料）", "bs_log", "where evt_code in ('EVT_WMS00026','EVT_WMS00060')", sqlMap);
        //波次维护（自定义生成波次策略）
        addTabelSql("波次维护（出库分析维护生成波次）", "wms_wave", sqlMap);
        addTabelSql("生成拣货任务", "wms_wave", "where wave_stat=1", sqlMap);
        addBsLogSql("wms日志记录（出库拣选）", "EVT_WMS00058", sqlMap);
        //先拣后分是否合适三种选项 (基于wms_mn_lpn_link) TODO: 哪张日志表
        addBsLogSql("wms日志记录（波次拣货-先拣后分）", "EVT_WMS00022", sqlMap);

        //首套料备料 满足什么条件的首套料
        addBsLogSql("wms日志记录（首套料备料）", "EVT_WMS00028", sqlMap);
        //整工单备料
        addBsLogSql("wms日志记录（整工单备料）", "EVT_WMS00031", sqlMap);
        //低位预警备料 以符合条件的（序列） 低位预警的日志表
        addBsLogSql("wms日志记录（低位预警备料）", "EVT_WMS00029", sqlMap);
        //其它 异备 不太清楚
        addBsLogSql("wms日志记录（异备）", "EVT_WMS00030", sqlMap);
        //非IMS类 不太清楚
        addBsLogSql("wms日志记录（非IMS类备料）", "EVT_WMS00032", sqlMap);
        //返工类  不太清楚
        addBsLogSql("wms日志记录（返工类备料）", "EVT_WMS00033", sqlMap);
        //感应货架 wms_swh_queue where swh_dmd_type=swh_op_type=2 出库数据 感应货架类型 swhsrc_type 1.办公室申请单翻栏从之前的业务看只统计领料申请单
        addTabelSql("感应货架备料（工单、出库单、申请单）", "wms_swh_queue", "where swh_dmd_type=4 and swh_op_type=2 and swhsrc_type in (1,2,4)", sqlMap);
        addTabelSql("补料单维护", "wms_aux", "where aux_type=3", sqlMap);
        addBsLogSql("wms日志记录（生产补料）", "EVT_WMS00036", sqlMap);

        //出库品质确认
        addTabelSql("wms日志记录（出库品质确认）", "bs_log", "where evt_code in ('EVT_WMS00023','EVT_QCS000029')", sqlMap);
        //出库单备料出库
        addTabelSql("出库单备料出库", "bs_mn_lpn", "where mn_src_type=1", sqlMap);
        addTabelSql("工单备料出库", "bs_mn_lpn", "where mn_src_type=2 and mn_out_way=1", sqlMap);
        //打包 m拆/包 控温
        //湿敏元件流程
        //封包
        addTabelSql("湿敏物料管理（封包）", "wms_msd_pd", "where msd_opt_type = 2", sqlMap);
        //拿出封包
        addTabelSql("湿敏物料管理（拿出封包）", "wms_msd_pd", "where msd_opt_type = 8", sqlMap);
        addBsLogSql("wms日志记录（在库分拆）", "EVT_BS00008", sqlMap);
        addTabelSql("在库序列LPN合并方案", "wms_lpn_merge_rule", sqlMap);
        addBsLogSql("wms日志记录（在库序列LPN合并）", "EVT_WMS00053", sqlMap);
        addBsLogSql("wms日志记录（包装）", "EVT_WMS00038", sqlMap);
        addBsLogSql("wms日志记录（拆包）", "EVT_WMS00039", sqlMap);
        addBsLogSql("wms日志记录（库存锁定）", "EVT_WMS00041", sqlMap);
        addBsLogSql("wms日志记录（库存解锁）", "EVT_WMS00042", sqlMap);
        addBsLogSql("wms日志记录（SKU变更）", "EVT_WMS00045", sqlMap);
        addBsLogSql("wms日志记录（更改FIFO）", "EVT_WMS00040", sqlMap);
        //来料序列lpn补打申请 TODO: 表对应一致吗？
        addTabelSql("来料序列lpn补打申请", "wms_ro_reprint", sqlMap);

        //超期物料送检(检验阶段)  --> 超期复检
        addBsLogSql("wms日志记录（超期物料送检）", "EVT_QCS000002", sqlMap);
        addBsLogSql("wms日志记录（超期复检）", "EVT_BS00007", sqlMap);
        //在库检验送检
        addBsLogSql("wms日志记录（在库检验送检）", "EVT_QCS000001", sqlMap);
        addTabelSql("在库检验", "qc_cl_proc", sqlMap);

        //开始回温
        addBsLogSql("wms日志记录（开始回温）", "EVT_WMS00001", sqlMap);
        //开始搅拌
        addBsLogSql("wms日志记录（开始搅拌）", "EVT_WMS00003", sqlMap);
        //粘力测试
        addBsLogSql("wms日志记录（粘力测试）", "EVT_WMS00005", sqlMap);
        //锡膏/胶水领用
        addBsLogSql("wms日志记录（锡膏/胶水领用）", "EVT_WMS00006", sqlMap);
        //锡膏校验
        addBsLogSql("wms日志记录（锡膏校验）", "EVT_MES00015", sqlMap);
        //锡膏归还
        addBsLogSql("wms日志记录（锡膏/胶水归还）", "EVT_WMS00008", sqlMap);
        //锡膏/胶水冷冻
        addBsLogSql("wms日志记录（锡膏/胶水冷冻）", "EVT_WMS00009", sqlMap);
        //锡膏用毕
        addBsLogSql("wms日志记录（锡膏/胶水用毕）", "EVT_WMS00007", sqlMap);
        //湿敏元器件拆封
        addBsLogSql("wms日志记录（湿敏元器件拆封）", "EVT_WMS00010", sqlMap);
        //拆封
        addTabelSql("湿敏物料管理（拆封）", "wms_msd_pd", "where msd_opt_type = 1", sqlMap);
        //封包
        addBsLogSql("wms日志记录（湿敏元器件封包）", "EVT_WMS00011", sqlMap);
        addTabelSql("湿敏物料管理（放入恒温恒湿箱）", "wms_msd_pd", "where msd_opt_type = 3", sqlMap);
        addBsLogSql("wms日志记录（湿敏元器件放入恒温恒湿箱）", "EVT_WMS00012", sqlMap);
        //湿敏物料管理（拿出恒温恒湿箱） msd_opt_type=4 -》 wms日志记录（湿敏元器件拿出恒温恒湿箱）
        addTabelSql("湿敏物料管理（拿出恒温恒湿箱）", "wms_msd_pd", "where msd_opt_type = 4", sqlMap);
        addBsLogSql("wms日志记录（湿敏元器件拿出恒温恒湿箱）", "EVT_WMS00013", sqlMap);
        //湿敏物料管理（放入烤箱） 1.放入恒温恒湿箱->wms日志记录（湿敏元器件烘烤）2.放入烤箱->湿敏物料管理（放入烤箱）
        addTabelSql("湿敏物料管理（放入烤箱）", "wms_msd_pd", "where msd_opt_type = 6", sqlMap);
        addBsLogSql("wms日志记录（湿敏元器件烘烤）", "EVT_WMS00014", sqlMap);
        //湿敏物料管理（取消烘烤/烘焙）
        addTabelSql("湿敏物料管理（取消烘烤）", "wms_msd_pd", "where msd_opt_type = 9", sqlMap);
        //没有日志 品质确认 从业务流程 也可以走品质确认
        addTabelSql("湿敏物料管理（品质确认）", "wms_msd_pd", "where msd_opt_type = 7", sqlMap);
        addTabelSql("湿敏物料管理（暴露时间清零）", "wms_msd_pd", "where msd_opt_type = 5", sqlMap);
        // This must remain the final entry, since getCollExamSql closes the union subquery after
        // this label.
        addBsLogSql("wms日志记录（湿敏元器件暴露时间清零）", "EVT_WMS00015", sqlMap);
        return sqlMap;
    }

    /**
     * The label is inlined as a quoted SQL literal, so a label containing a single quote would
     * break the statement. Every created_by with at least one row counts once for this step.
     */
    private void addTabelSql(String desc, String tableName, Map<String, String> sqlMap) {
        sqlMap.put(desc, String.format("select distinct created_by,1 score ,%s score_desc  from %s", "'" + desc + "'", tableName));
    }

    /**
     * The table is aliased x so the appended condition can qualify columns and joins. distinct
     * x.created_by stops several matching rows from counting more than once per user.
     */
    private void addTabelSql(String desc, String tableName, String whereSql, Map<String, String> sqlMap) {
        String sql = String.format("select distinct x.created_by,1 score ,%s score_desc  from %s x", "'" + desc + "'", tableName) + "\n" + whereSql;
        sqlMap.put(desc, sql);
    }

    /**
     * Counts users who logged the given event code in bs_log. The event code is appended as a
     * quoted literal after the formatted prefix.
     */
    private void addBsLogSql(String desc, String evtCode, Map<String, String> sqlMap) {
        String sql = String.format("select distinct created_by,1 score ,%s score_desc  from bs_log where evt_code = ", "'" + desc + "'");
        sqlMap.put(desc, sql + "'" + evtCode + "'");
    }

    /**
     * Returns the earliest created_date of the user's rows in the table. With no rows, the
     * aggregate still yields one row with a null date and score 1, which getAssessmentScore treats
     * as not done.
     */
    private void addInfoSql(String desc, String tableName, Map<String, String> sqlMap) {
        String sql = String.format("select min(created_date) created_date,1 score ,%s score_desc  from %s", "'" + desc + "'", tableName);
        sqlMap.put(desc, sql + " where created_by =:user_code ");
    }

    /**
     * The condition must already contain a where clause, because the user filter is appended with
     * " and". A top-level OR in it needs parentheses to keep the user filter applied to every
     * branch.
     */
    private void addInfoSql(String desc, String tableName, String whereSql, Map<String, String> sqlMap) {
        String sql = String.format("select min(x.created_date) created_date,1 score ,%s score_desc  from %s x", "'" + desc + "'", tableName) + "\n" + whereSql;
        sqlMap.put(desc, sql + " and x.created_by =:user_code ");
    }

    /**
     * Earliest bs_log entry for the event code by the bound user, with the code and the user
     * filter appended after the formatted prefix.
     */
    private void addBsLogInfoSql(String desc, String evtCode, Map<String, String> sqlMap) {
        String sql = String.format("select min(created_date) created_date,1 score ,%s score_desc  from bs_log where evt_code = ", "'" + desc + "'");
        sqlMap.put(desc, sql + "'" + evtCode + "'and created_by =:user_code ");
    }

}
