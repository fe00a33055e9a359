package com.renvevex.ims.common.service.smt.producemanage;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Steps applied to SMT work orders around stop work, successful production and work order
 * transfer. Each writes bs_ tables through masterDaoHelper, and some also write the document log.
 */
public class SmtIntelligenceTranService extends BaseService {

    @Autowired
    private BsService bsService;
    @Autowired
    private SmtEquipCommonService smtEquipCommonService;

    /**
     * 插入工单转移物料记录表bs_mo_tf_mtrl
     */
    private void insertBsMoTfMtrl(String orgCode, String tfCode, DataRow bsMoRow, DataRow tbResultRow, DataTable tbUseQtyTable) {
        DataRow p = DataRowImpl.create();

        long mnInc = tbResultRow.getLong("mn_inc");
        int tfMmStat = tbResultRow.getInt("tf_m_stat");
        // 依据tf_m_stat确定lpn_mp_stat
        int lpnMpStat = 0;
        if (tfMmStat==1) {
            lpnMpStat = 4;
        }
        if (tfMmStat==2) {
            lpnMpStat = 1;
        }
        if (tfMmStat==3) {
            lpnMpStat = 6;
        }
        if (tfMmStat==5) {
            lpnMpStat = 3;
        }
        
        BigDecimal remainQty = tbResultRow.getNumeric("remain_qty");
        // A matching mn_inc in tbUseQtyTable replaces remain_qty. The first match wins; with no
        // match the value from tbResultRow is kept.
        Optional<DataRowImpl> findFirst = tbUseQtyTable.stream().filter(x -> x.getLong("mn_inc")==mnInc).findFirst();
        if (findFirst.isPresent()) {
            remainQty = findFirst.get().getNumeric("remain_qty");
        }

        p.setObject("bs_mo_tf_mtrl_id", uuidHelper.next()); // uuid
        p.setObject("org_code", orgCode);
        p.addAll(tbResultRow, new String[] {
            "mo_code","mn_inc","wp_code","pl_code","dev_code","sub_code","pos_code",
            "pos_type","lpn_id","lpn","mtrl_code","is_main","main_code","tf_m_stat",
            "used_qty","loss_qty","mo_code_t","wp_code_t","pl_code_t","dev_code_t",
            "sub_code_t","pos_code_t","mp_stat_t","is_auto_bind","is_check_qty","check_cause",
        });
        // prod_code comes from the source work order, not from the target in mo_code_t.
        p.setObject("prod_code", bsMoRow.getObject("prod_code"));
        p.setObject("lpn_mp_stat", lpnMpStat);
        p.setObject("tf_code", tfCode);
        // remain_qty is not in the copied column list, so this value is the only one stored.
        p.setObject("remain_qty", remainQty);

        masterDaoHelper.insertTable("bs_mo_tf_mtrl", p); // bs_mo_tf_mtrl.
    }

    /**
     * 根据tbResultDbTable插入工单转移物料记录表bs_mo_tf_mtrl
     */
    private void insertBsMoTfMtrlByTbResultDb(String orgCode, String tfCode, DataRow bsMoPreTranDataRow, DataTable tbResultDbTable) {
        // prodCodeT stays null when the preparation row has no target work order.
        String prodCodeT = null;
        String moCodeT = bsMoPreTranDataRow.getString("mo_code_t");
        if (StringUtils.isNotEmpty(moCodeT)) {
            DataRow p = DataRowImpl.create();
            p.setObject("org_code", orgCode);
            p.setObject("mo_code", moCodeT);
            DataRow bsMoTrow = checkHelper.checkData("bs_mo", p, 5L);
            prodCodeT = bsMoTrow.getString("prod_code");
        }

        for (DataRow tbResultDbRow : tbResultDbTable.getRows()) {
            DataRow p = DataRowImpl.create();
            p.setObject("bs_mo_tf_mtrl_id", uuidHelper.next()); // uuid
            p.setObject("org_code", orgCode);
            p.setObject("mn_inc", 0L);
            // prod_code here is the target work order's product, unlike insertBsMoTfMtrl.
            p.setObject("prod_code", prodCodeT);
            // lpn_mp_stat 0 with tf_m_stat 4 matches what insertBsMoTfMtrl derives for tf_m_stat
            // 4.
            p.setObject("lpn_mp_stat", 0);
            p.addAll(tbResultDbRow, new String[] {
                "mo_code","wp_code","pl_code","dev_code","sub_code","pos_code",
                "pos_type","mtrl_code","is_main","main_code",
            });
            p.setObject("tf_code", tfCode);
            p.setObject("tf_m_stat", 4);
            // These rows have no real LPN, so "-" fills lpn_id and lpn and all quantities are
            // zero.
            p.setObject("lpn_id", "-");
            p.setObject("lpn", "-");
            p.setObject("used_qty", BigDecimal.ZERO);
            p.setObject("loss_qty", BigDecimal.ZERO);
            p.setObject("remain_qty", BigDecimal.ZERO);
            p.setObject("mp_stat_t", 0);
            p.setObject("is_auto_bind", "n");
            p.setObject("is_check_qty", "n");

            masterDaoHelper.insertTable("bs_mo_tf_mtrl", p); // bs_mo_tf_mtrl.
        }
    }

    /**
     * update bs_mn_lpn
     * 如果bs_mn_lpn的tf_code为空时,更新为当前的tf_code
     */
    private void updateBsMnLpnTfCode(String orgCode, String tfCode, String moCode) {
        // Rows that already carry a tf_code keep it. Calling again with another tfCode changes
        // nothing on rows filled earlier.
        String sql = "update bs_mn_lpn \n"
                + " set tf_code=:tf_code \n "
                + "where org_code=:org_code and mn_code=:mo_code \n"
                + " and (tf_code is null or tf_code='')";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("tf_code", tfCode);
        masterDaoHelper.update(sql, p);
    }

    /**
     * 停步成功修改工单的物料到位状态
     * 记录日志
     */
    private void updateBsMoMoMpStatWhenStopWork(int newMoMpStat, DataRow bsMoRow) {
        String orgCode = bsMoRow.getString("org_code");
        String moCode = bsMoRow.getString("mo_code");

        int moMpStat = bsMoRow.getInt("mo_mp_stat");
        // When the status is unchanged, neither bs_mo nor the document log is touched.
        if (newMoMpStat==moMpStat) return;

        // update bs_mo
        DataRow p = DataRowImpl.create();
        p.setObject("mo_mp_stat", newMoMpStat);
        p.setObject("old_mo_mp_stat", moMpStat);
        // For status 2, the existing arrival date and department are left as they are.
        if (newMoMpStat!=2) {
            p.setNull(new String[] {"mo_mp_edate", "pm_dpart"}); // 状态不为2时,到位时间和到位部门均置为空
            p.setObject("old_mo_mp_edate", bsMoRow.getObject("mo_mp_edate"));
            p.setObject("old_pm_dpart", bsMoRow.getObject("pm_dpart"));
        }
        p.setObject("old_org_code", bsMoRow.getObject("org_code"));
        p.setObject("old_mo_code", bsMoRow.getObject("mo_code"));
        masterDaoHelper.updateTable("bs_mo", p);

        // 记录日志
        BsLogDto docLog = new BsLogDto();

        DataRow body = docLog.getBody();
        body.setObject("org_code", orgCode);
        body.setObject("evt_code", "EVT_MES00014"); // 停步成功
        body.setObject("doc_code", moCode);
        body.setObject("doc_src_type", 3);

        // The log body reuses p, so it records both the new values and the old_ values.
        docLog.add("bs_mo").addAll(p);

        bsService.insertBsDocLog(docLog);
    }

    /**
     * 停步成功时生成新计划记录
     */
    private DataRow insertBsMoProgWhenStopWork(DataRow bsMoRow, DataRow bsMoSmtRow,
            DataRow bsMoSchedRow) {
        String orgCode = bsMoRow.getString("org_code");
        String moCode = bsMoRow.getString("mo_code");
        int bomSide = bsMoSmtRow.getInt("bom_side");

        DataRow lastMoProgRow = getLastMoProg(orgCode, moCode);

        // 最近的工单计划编号,新编号为seq+1
        BigDecimal seq = lastMoProgRow.getNumeric("seq");
        // The new plan number follows the latest one. A last seq of 3 gives 4.
        BigDecimal newSeq = NumberUtils.add(seq, 1);

        BigDecimal stdCy = bsMoSchedRow.getNumeric("std_cy");

        // 如果订制产能不为空,以定制产能为准
        String prodCode = bsMoRow.getString("prod_code");
        String plCode = bsMoSchedRow.getString("pl_code");
        String phaseCode = bsMoRow.getString("phase_code");
        DataTable tmpTable = invokeBsGetStdCyDataSet(orgCode, prodCode, bomSide, plCode, phaseCode);
        // The first custom capacity row overrides the std_cy from the schedule.
        if (tmpTable.isNotEmpty()) {
            stdCy = tmpTable.get(0).getNumeric("std_cy");
        }

        // 新插入一条工单计划
        DataRow p = DataRowImpl.create();
        p.clear();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("seq", newSeq);
        p.setObject("pl_code", bsMoSchedRow.getObject("pl_code"));
        p.setObject("std_cy", stdCy);
        p.setObject("moprewk_stat", 0);
        p.setObject("t_qty", BigDecimal.ZERO);
        p.setObject("top_t_qty", BigDecimal.ZERO);
        p.setObject("bot_t_qty", BigDecimal.ZERO);
        p.setObject("one_t_qty", BigDecimal.ZERO);
        p.setObject("two_t_qty", BigDecimal.ZERO);
        p.setObject("scrap_qty", BigDecimal.ZERO);
        p.setObject("ld_dpart", BigDecimal.ZERO);
        p.setObject("od_t_qty", BigDecimal.ZERO);
        p.setObject("od_top_t_qty", BigDecimal.ZERO);
        p.setObject("od_bot_t_qty", BigDecimal.ZERO);
        p.setObject("od_one_t_qty", BigDecimal.ZERO);
        p.setObject("od_two_t_qty", BigDecimal.ZERO);
        masterDaoHelper.insertTable("bs_mo_prog", p);

        // The returned row carries the new seq, which invokeBsCrtMoPrewk reads as aseq.
        return p;
    }

    /**
     * 调用bsService.bsCrtMoPrewk
     */
    private void invokeBsCrtMoPrewk(String orgCode, DataRow bsMoRow, DataRow bsMoSmtRow,
            DataRow bsMoProgRow) {

        DataRow p = DataRowImpl.create();
        // bsCrtMoPrewk takes its arguments under names prefixed with "a".
        p.setObject("aorg_code", orgCode);
        p.setObject("amo_code", bsMoRow.getObject("mo_code"));
        p.setObject("aseq", bsMoProgRow.getObject("seq"));
        p.setObject("abom_side", bsMoSmtRow.getObject("bom_side"));

        bsService.bsCrtMoPrewk(p);
    }

    /**
     * 停步成功时,依据bs_mo_prog_wp重新插入第N+1个工序信息
     */
    private void updateAndInsertBsMoProgWpWhenStopWork(DataTable waittingUpdateBsMoProgWpTable) {
        // An empty table inserts nothing and queries nothing.
        if (waittingUpdateBsMoProgWpTable.isNotEmpty()) {
            // The Set removes duplicate seq values, so each source step is copied once however
            // many rows name it.
            Set<Integer> seqSet = waittingUpdateBsMoProgWpTable.stream().map(x -> x.getInt("seq")).collect(Collectors.toSet());
            // org_code and mo_code come from the first row only, so every row in the table must
            // belong to the same work order.
            DataRow anyRow = waittingUpdateBsMoProgWpTable.get(0);
            String orgCode = anyRow.getString("org_code");
            String moCode = anyRow.getString("mo_code");

            // get max_seq
            DataRow p = DataRowImpl.create();
            String sql = "select max(seq) max_seq from bs_mo_prog_wp \n "
                    + "where org_code=:org_code and mo_code=:mo_code";
            p.clear();
            p.setObject("org_code", orgCode);
            p.setObject("mo_code", moCode);
            DataRow maxRow = masterDaoHelper.selectOne(sql, p);
            int maxSeq = maxRow.getInt("max_seq");

            // 获取待处理序号的工序数据
            sql = "select \n"
                    + " org_code ,mo_code ,seq ,mo_tpwp_id ,wu_code ,wp_ld_stat ,wp_mtld_stat ,wp_pstld_stat ,wp_stat ,\n"
                    + " is_cancel  ,std_cy ,wp_tbdate ,wp_tedate ,wp_tqty ,wp_psqty ,wp_fpsqty ,wp_ngqty ,wp_ngqty_seq ,wp_scqty ,\n"
                    + " wp_rwqty ,wp_mjqty ,wp_flqty ,wp_clqty ,tb_date ,tb_user ,tf_date ,tf_user ,tf_code ,pspl_fst_rs \n"
                    + " from bs_mo_prog_wp \n "
                    + "where org_code=:org_code and mo_code=:mo_code \n"
                    + " and seq in (:seq_list)";
            p.clear();
            p.setObject("org_code", orgCode);
            p.setObject("mo_code", moCode);
            p.setObject("seq_list", new ArrayList<>(seqSet));
            DataTable bsMoProgWpTable = masterDaoHelper.select(sql, p);

            List<DataRow> updateRowList = new ArrayList<>();
            for (DataRow x : bsMoProgWpTable.getRows()) {
                // New seq numbers continue after the current maximum. With max_seq 7 and two
                // selected rows, the copies get 8 and 9, in the order the select returns them.
                maxSeq++;

                // 复制工序信息
                DataRow tmpRow = DataRowImpl.create();
                tmpRow.addAll(x, new String[] {
                    "org_code","mo_code","mo_tpwp_id","wu_code","std_cy","wp_mtld_stat",
                    "wp_pstld_stat",
                });
                tmpRow.setNull(new String[] {
                   "wp_tbdate","wp_tedate","tf_date","tf_user",
                   "tf_code",
                });
                tmpRow.setObject("seq", maxSeq); // 序号+1

                int wpLdStat = x.getInt("wp_ld_stat");
                // Only wp_ld_stat 10 carries over to the copy; every other value restarts at 0.
                if (wpLdStat==10) {
                    tmpRow.setObject("wp_ld_stat", 10);
                } else {
                    tmpRow.setObject("wp_ld_stat", 0);
                }
                tmpRow.setObject("is_cancel", "n");
                tmpRow.setObject("wp_stat", 5);
                tmpRow.setObject("wp_tqty", BigDecimal.ZERO);
                tmpRow.setObject("wp_psqty", BigDecimal.ZERO);
                tmpRow.setObject("wp_fpsqty", BigDecimal.ZERO);
                tmpRow.setObject("wp_ngqty", BigDecimal.ZERO);
                tmpRow.setObject("wp_ngqty_seq", BigDecimal.ZERO);
                tmpRow.setObject("wp_scqty", BigDecimal.ZERO);
                tmpRow.setObject("wp_rwqty", BigDecimal.ZERO);
                tmpRow.setObject("wp_mjqty", BigDecimal.ZERO);
                tmpRow.setObject("wp_flqty", BigDecimal.ZERO);
                tmpRow.setObject("wp_clqty", BigDecimal.ZERO);

                updateRowList.add(tmpRow);
            }

            // All copies go in as one batch. The source rows in bs_mo_prog_wp are not modified.
            masterDaoHelper.insertTable("bs_mo_prog_wp", updateRowList); // bs_mo_prog_wp.
        }
    }

    /**
     * 停步成功时,按产线其它计划修改本工单计划时间
     */
    private void upBsMoSchedWhenStopWork(DataRow bsMoRow, DataRow bsMoSmtRow, DataRow bsMoSchedRow) {

        String orgCode = bsMoRow.getString("org_code");
        String moCode = bsMoRow.getString("mo_code");
        String plCode = bsMoSchedRow.getString("pl_code");

        // 如果产线上没有其它计划不处理
        String sql = "select max(b.pedate) max_pedate \n"
                + " from bs_mo a \n"
                + " inner join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code \n"
                + " where a.org_code=:org_code \n"
                + " and a.mo_code<>:mo_code \n"
                + " and b.pl_code=:pl_code \n"
                + " and a.mo_stat in (1,5)";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("pl_code", plCode);
        DataRow tmpRow = masterDaoHelper.selectOne(sql, p);
        // Only other work orders on the same line with mo_stat 1 or 5 count. With none, the
        // schedule and the log are both left unchanged.
        if (!tmpRow.existsAndNotEmpty("max_pedate")) return;
        Date maxPedate = tmpRow.getDate("max_pedate");
        p.clear();

        // 如果订制产能不为空,以定制产能为准
        String prodCode = bsMoRow.getString("prod_code");
        int bomSide = bsMoSmtRow.getInt("bom_side");
        String phaseCode = bsMoRow.getString("phase_code");
        DataTable tmpTable = invokeBsGetStdCyDataSet(orgCode, prodCode, bomSide, plCode, phaseCode);
        // Without a custom capacity row, stdCy stays zero and is not taken from bsMoSchedRow. The
        // divisor then becomes 1, so 600 remaining units give 36000 minutes.
        BigDecimal stdCy = BigDecimal.ZERO;
        if (tmpTable.isNotEmpty()) {
            stdCy = tmpTable.get(0).getNumeric("std_cy");
        }

        // 已生产数量合计
        sql = "select sum(t_qty) t_qtys from bs_mo_prog \n "
                + "where org_code =:org_code \n "
                + "and mo_code =:mo_code ";
        p.clear();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        DataRow tmpResultRow = masterDaoHelper.selectOne(sql, p);
        BigDecimal tQtys = tmpResultRow.getNumeric("t_qtys");

        BigDecimal pQty = bsMoRow.getNumeric("p_qty"); // 获取工单生产数量
        BigDecimal remainProdQty = NumberUtils.subtract(pQty, tQtys); // 剩余数量

        // The rescheduled plan starts 10 minutes after the latest end of the other plans on the
        // line.
        Date maxPedateAfter10 = DateTimeUtils.addMinutes(maxPedate, 10); // maxPedate后10分钟安排计划
        BigDecimal tmpStdCy = NumberUtils.equal(stdCy, BigDecimal.ZERO)? BigDecimal.ONE : stdCy; // 除数不能为0
        // Minutes needed for the remaining quantity at std_cy units per hour. Example: p_qty 1000,
        // t_qtys 400, std_cy 300 gives 600 × 60 / 300 = 120 minutes.
        BigDecimal tmpMin = NumberUtils.divide(NumberUtils.multiply(remainProdQty, 60), tmpStdCy);
        // intValue drops any fractional minute, so 120.9 minutes adds 120.
        Date pedate = DateTimeUtils.addMinutes(maxPedateAfter10, tmpMin.intValue()); // 依据剩余数量和产能计算计划结束时间

        // 更新计划开始时间和计划结束时间
        p.clear();
        // std_cy is written only when a custom capacity row exists; otherwise the stored std_cy is
        // kept.
        if (tmpTable.isNotEmpty()) {
            p.setObject("std_cy", stdCy);
            p.setObject("old_std_cy", bsMoSchedRow.getObject("std_cy"));
        }
        p.setObject("pbdate", maxPedateAfter10);
        p.setObject("old_pbdate", bsMoSchedRow.getObject("pbdate"));
        p.setObject("pedate", pedate);
        p.setObject("old_pedate", bsMoSchedRow.getObject("pedate"));
        p.setObject("old_org_code", bsMoSchedRow.getObject("org_code"));
        p.setObject("old_mo_code", bsMoSchedRow.getObject("mo_code"));
        masterDaoHelper.updateTable("bs_mo_sched", p);

        // 记录日志
        BsLogDto docLogDto = new BsLogDto();

        DataRow body = docLogDto.getBody();
        body.setObject("org_code", orgCode);
        body.setObject("evt_code", "EVT_MES00014"); // 停步成功
        body.setObject("doc_code", moCode);
        body.setObject("doc_src_type", 3);

        // The log records the same p, with both new and old_ values.
        docLogDto.add("bs_mo_sched").addAll(p);

        bsService.insertBsDocLog(docLogDto);
    }

    /**
     * 取消关联扫描状态
     */
    private void updateMesMoSubScan(String orgCode, String moCode) {
        String sql = "update mes_mo_sub_scan \n"
                + " set is_prod_scan='n', \n"
                + " updated_by=:updated_by, updated_date=:updated_date \n"
                + " where org_code=:org_code and mo_code=:mo_code and is_prod_scan='y' ";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("updated_by", requestHelper.getUser().getUserCode());
        p.setObject("updated_date", masterDaoHelper.getServerDateTime());

        masterDaoHelper.update(sql, p);
    }

    /**
     * SMT生产成功时更新工单计划: bs_mo_sched.pedate=当前时间
     */
    private void updateBsMoSchedWhenSuccessWork(DataRow bsMoSchedRow) {
        // 完成工单,执行更新工单计划
        DataRow updateP = DataRowImpl.create();
        // Only the plan end moves to the server time; pbdate keeps its value.
        updateP.setObject("pedate", masterDaoHelper.getServerDateTime());

        updateP.setObject("old_org_code", bsMoSchedRow.getObject("org_code"));
        updateP.setObject("old_mo_code", bsMoSchedRow.getObject("mo_code"));
        updateP.setObject("old_pedate", bsMoSchedRow.getObject("pedate"));
        masterDaoHelper.updateTable("bs_mo_sched", updateP);
    }

    /**
     * 修改工单转移单为已转移状态
     */
    private void updateBsMoTfToAlready(DataRow custTfParam, DataRow bsMoTfRow) {
        DataRow p = DataRowImpl.create();
        // tf_stat 2 marks the transfer as done. The tool and post transfer types come from
        // custTfParam, while the old_ values come from the stored row.
        p.setObject("tf_stat", 2);
        p.setObject("tf_user", requestHelper.getUser().getUserCode());
        p.setObject("tf_date", masterDaoHelper.getServerDateTime());
        p.setObject("mtool_tf_type", custTfParam.getObject("mtool_tf_type"));
        p.setObject("post_tf_type", custTfParam.getObject("post_tf_type"));
        p.setObject("old_tf_code", bsMoTfRow.getObject("tf_code"));
        p.setObject("old_tf_stat", bsMoTfRow.getObject("tf_stat"));
        p.setObject("old_tf_user", bsMoTfRow.getObject("tf_user"));
        p.setObject("old_tf_date", bsMoTfRow.getObject("tf_date"));
        p.setObject("old_mtool_tf_type", bsMoTfRow.getObject("mtool_tf_type"));
        p.setObject("old_post_tf_type", bsMoTfRow.getObject("post_tf_type"));
        masterDaoHelper.updateTable("bs_mo_tf", p);
    }

    /**
     * 对工单关联的刮刀和钢网(mmd_type为2、3)执行脱机操作
     */
    private void scraperAndMeshOffLine(String orgCode, String moCode, String tfCode) {
        // Only tools from mes_mo_eam with eam_src 2 that are still linked to this work order
        // (is_rel_mo 'y') are taken offline.
        String sql = "select c.*, a.mtool_code, b.mmd_type \n "
                + "from bs_mtool a \n"
                + " inner join bs_mtool_md b on a.org_code=b.org_code and a.mmd_code=b.mmd_code \n"
                + " inner join mes_mo_eam c on a.org_code=c.org_code and c.eam_code=a.mtool_code and c.eam_src=2 \n "
                + "where b.mmd_type in(2,3) \n"
                + " and c.org_code=:org_code and c.mo_code=:mo_code \n"
                + " and c.is_rel_mo='y'";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        DataTable tmpTable = masterDaoHelper.select(sql, p);
        tmpTable.forEach(x -> {
            // p is shared across iterations and cleared first, so no key from a previous tool is
            // passed on.
            p.clear();

            int mmdType = x.getInt("mmd_type");
            // The query admits only mmd_type 2 and 3, so the else branch handles type 3.
            if (mmdType==2) {
                // 刮刀处理
                p.setObject("aorg_code", orgCode);
                p.setObject("agw_code", x.getString("mtool_code"));
                p.setObject("atf_code", tfCode);
                // dseam passes the whole joined row, including all mes_mo_eam columns.
                p.setObject("dseam", x);
                smtEquipCommonService.smtGwOffLineById(p);
            } else {
                // 丝网处理
                p.setObject("aorg_code", orgCode);
                p.setObject("agd_code", x.getString("mtool_code"));
                p.setObject("atf_code", tfCode);
                p.setObject("dseam", x);
                smtEquipCommonService.smtGdOffLineById(p);
            }
        });
    }

}
