/*
 * Reports one material box through several consecutive process steps of its production order in a
 * single pass, using three public calls that share keys in one parameter row. checkLb validates
 * the scanned box and its order and collects the follow-on steps the box may move through. It
 * returns them with default quantities, unit, work center and team. saveDataCheck checks the
 * operator's selection against that list and stores the matched candidates under
 * one_lb_more_wp_detail_real, and reportWorkSaveData submits each of them in turn through the
 * common report-work service. Candidates come from getNextList, which walks forward from the box's
 * current step along either the normal route or the rp_code route, keeps only steps that pass
 * checkWp, and stops at the masp0019 count or, on the normal route, at a step with a
 * bs_mo_tpwp_qctp record.
 */
package com.renvevex.ims.common.service.mas.reportworkmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.common.service.mas.MasCommonService;
import com.renvevex.ims.common.service.mes.wpmanage.MesLbScanCheckService;
import com.renvevex.ims.common.service.mes.wpmanage.MesLbScanCommonService;
import com.renvevex.ims.common.service.mes.wpmanage.MesWpInvestService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 一箱多工序报工作业
 */
public class MasOneLbMoreWpReportWorkService extends BaseService {
    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private MesWpInvestService mesWpInvestService;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private MesLbScanCheckService mesLbScanCheckService;
    @Autowired
    private MesLbScanCommonService mesLbScanCommonService;
    @Autowired
    private MasReportWorkCommonService masReportWorkCommonService;
    @Autowired
    private MasReportWorkPublicFunService masReportWorkPublicFunService;
    @Autowired
    private MasCommonService masCommonService;
    /**
     * Keyed by the runtime class, so a subclass logs under its own name rather than this one.
     */
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());
    /***
     * 校验料箱带出制令信息
     */
    public DataRow checkLb(DataRow contextPrams) {
        // Only the first row of cur_lbs is read. Its box code is copied into the context because
        // checkScanLb and checkLbMo both read lb_code from there.
        DataTable curLbsTable = contextPrams.getObject("cur_lbs", DataTable.class);
        contextPrams.setString("lb_code", curLbsTable.get(0).getString("lb_code"));
        // When the caller names an order, it is validated before the box is looked at. For mo_type
        // 1 or 2, the order's first-step data merged with the whole context goes to masMoRttAdd,
        // and this happens even if the box later turns out to belong to a different order.
        if (contextPrams.existsAndNotEmpty("mo_code")) {
            //检查制令单
            DataRow moTypeRow = checkHelper.checkData("bs_mo", contextPrams, 1L);
            if (1 == moTypeRow.getInt("mo_type") || 2 == moTypeRow.getInt("mo_type")) {
                DataRow firstInfo = this.masCommonService.getMoFirstWp(moTypeRow);
                firstInfo.addAll(contextPrams);
                this.masReportWorkPublicFunService.masMoRttAdd(firstInfo);
            }
        }
        // Order matters: checkScanLb only proves a box row exists for this org. checkLbMo then
        // resolves the order from that row and overwrites mo_code in the context with the box's
        // own order.
        this.checkScanLb(contextPrams);
        DataRow moRow = this.checkLbMo(contextPrams);
        DataRow lbInfoParams = new DataRowImpl();
        lbInfoParams.setString("org_code", contextPrams.getString("org_code"));
        lbInfoParams.setString("mo_code", moRow.getString("mo_code"));
        lbInfoParams.setString("lb_code", curLbsTable.get(0).getString("lb_code"));
        // The full box row becomes lb_info in the context. getNextList reads it from there, and
        // saveDataCheck and reportWorkSaveData read it back from their parameter row.
        DataRow lbInfo = this.checkHelper.checkData("mes_mo_lb", lbInfoParams, 262145L);
        contextPrams.setObject("lb_info",lbInfo);
        //料箱品检检查
        this.masReportWorkPublicFunService.checkLbQc(lbInfo);
        // Each of these guards has its own message: the box is already out, its steps are complete
        // (is_wp_cmp), its lb_stat is 1, or its wp_rs is 0.
        if("y".equals(lbInfo.getString("lb_is_out"))){
            throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0038", lbInfo.getString("lb_code")));
        }
        if("y".equals(lbInfo.getString("is_wp_cmp"))){
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0306", lbInfo.getString("lb_code")));
        }
        if(lbInfo.getInt("lb_stat")==1){
            throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(lbInfo, "lb_code", "lb_stat"));
        }
        if(lbInfo.getInt("wp_rs") == 0){
            throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(lbInfo, "lb_code", "wp_rs"));
        }
        // Together with the next test this refuses any box with a current step (mo_tpwp_id) and
        // positive wp_flow_qty whose lb_qty is at least wp_pass_qty. With lb_qty 100, wp_pass_qty
        // 100 gives 0724, 80 gives 0725, and 120 passes both tests.
        if(NumberUtils.greater(lbInfo.getNumeric("wp_flow_qty"), BigDecimal.ZERO)
                &&NumberUtils.equal(lbInfo.getNumeric("lb_qty"), lbInfo.getNumeric("wp_pass_qty")) && lbInfo.existsAndNotEmpty("mo_tpwp_id")){
            //需要投放工序的费制令工序检查 是否已经报完成
            String sql = "select bs_mo_tpwp.wp_code from bs_mo_tpwp where bs_mo_tpwp.mo_tpwp_id =:mo_tpwp_id ";
            // selectOne is bound with the box row itself, so mo_tpwp_id comes from the box and the
            // message names the step the box is currently on.
            DataRow moTpwpRow = this.masterDaoHelper.selectOne(sql, lbInfo);
            String msg = this.messageHelper.getAsFormat("mas.msg.0724",
                    lbInfo.getString("lb_code"), moTpwpRow.getString("wp_code"));
            throw new BusinessException(msg);
        }
        if(NumberUtils.greater(lbInfo.getNumeric("wp_flow_qty"), BigDecimal.ZERO)&&NumberUtils.greater(lbInfo.getNumeric("lb_qty"), lbInfo.getNumeric("wp_pass_qty")) && lbInfo.existsAndNotEmpty("mo_tpwp_id")){
            //需要投放工序的费制令工序检查 是否已经报完成
            String sql = "select bs_mo_tpwp.wp_code from bs_mo_tpwp where bs_mo_tpwp.mo_tpwp_id =:mo_tpwp_id ";
            DataRow moTpwpRow = this.masterDaoHelper.selectOne(sql, lbInfo);
            String msg = this.messageHelper.getAsFormat("mas.msg.0725",
                    lbInfo.getString("lb_code"), moTpwpRow.getString("wp_code"));
            throw new BusinessException(msg);
        }
        if("y".equals(lbInfo.getString("is_tf_lb"))){
            String msg = this.messageHelper.getAsFormat("mas.msg.0715", lbInfo.getString("lb_code"));
            throw new BusinessException(msg);
        }
        DataRow moParams = new DataRowImpl();
        moParams.setString("org_code", lbInfo.getString("org_code"));
        moParams.setString("mo_code", lbInfo.getString("mo_code"));
        // The order is checked twice with the same key: first with flag 6145L, then re-read with
        // the GET_MO_MAS_DATA check type, whose row becomes mo_info.
        this.checkHelper.checkData("bs_mo", moParams, 6145L);
        DataRow moInfo = this.checkHelper.checkData("bs_mo", moParams, BsCheckType.BsMo.GET_MO_MAS_DATA);
        // Sums the target quantity of all progress rows of the order and takes the earliest
        // tb_date and fw_bdate and the highest seq. An aggregate without GROUP BY yields one row
        // even with no progress rows, so the copied fields may simply be null.
        String sqlMoProg = "select sum(t_qty) t_qty, min(tb_date) tb_date, min(fw_bdate) fw_bdate, max(seq) seq\n"
                + " from bs_mo_prog\n"
                + "   where org_code =:org_code and mo_code =:mo_code";
        DataRow bsMoProgDataRow = this.masterDaoHelper.selectOne(sqlMoProg, moInfo);
        if (null != bsMoProgDataRow) {
            moInfo.setNumeric("total_tqty", bsMoProgDataRow.getNumeric("t_qty"));
            moInfo.setDate("tb_date", bsMoProgDataRow.getDate("tb_date"));
            moInfo.setDate("fw_bdate", bsMoProgDataRow.getDate("fw_bdate"));
            moInfo.setLong("max_seq", bsMoProgDataRow.getLong("seq"));
        }
        contextPrams.setObject("mo_info", moInfo);
        // use_job 'y' orders are refused here. saveDataCheck repeats the test on the mo_info it
        // receives.
        if("y".equals(moInfo.getString("use_job"))){
            throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0710", moInfo.getObject("mo_code")));
        }
        // phase_type must pass checkStat against 5. mesP0124 then feeds the next test: an order in
        // mo_stat 4 refuses a box with no current step only when that phase parameter equals 1.
        this.checkHelper.checkStat(moInfo, "mo_code", "phase_type", 5);
        Integer mesP0124 = bsPhasePrmService.getInt(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0124", false);
        //判断制令状态及阶段设置
        if (moInfo.getInt("mo_stat") == 4 && lbInfo.existsAndIsEmpty("mo_tpwp_id") && (1 == mesP0124)) {
            throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0917", moInfo.getString("mo_code"), this.columnMapHelper.getColumnValueName("mo_stat", moInfo.getInt("mo_stat")), lbInfo.getString("lb_code")));
        }
        // Finds a mas_tra_task for the same order and step as the box's current step, linked to
        // the box through mas_tra_lb. The link must have tra_lb_status 1 or 2, and the task must
        // have status 1 or 2 and mas_audit_stat 1 or 2. Any hit blocks the box, and the message
        // names the task and its status.
        String traSql = "select mtt.tra_task_code,mtt.tra_task_status from mes_mo_lb lb \n"
                + "join bs_mo_tpwp tp on tp.mo_tpwp_id =lb.mo_tpwp_id \n"
                + "join mas_tra_lb tlb on tlb.lb_code =lb.lb_code and tlb.org_code =lb.org_code \n"
                + "join mas_tra_task mtt on mtt.mo_code =tp.mo_code and mtt.wp_code =tp.wp_code and mtt.org_code =tp.org_code and tlb.tra_task_code =mtt.tra_task_code \n"
                + "where lb.lb_code =:lb_code \n"
                + "and lb.mo_code =:mo_code \n"
                + "and lb.org_code =:org_code \n"
                + "and tlb.tra_lb_status in (1,2)\n"
                + "and mtt.tra_task_status in (1,2)\n"
                + "and mtt.mas_audit_stat in (1,2)";
        DataRow traData = this.masterDaoHelper.selectOne(traSql, lbInfo);
        if (traData != null){
            throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0754",
                    lbInfo.getString("lb_code"), traData.getString("tra_task_code"), this.columnMapHelper.getColumnValueName("tra_task_status", traData.getString("tra_task_status"))));
        }
        // getNextList reads lb_info from the context and leaves the candidate steps in
        // post_wp_list. It throws on its own when no first-level step passes checkWp.
        this.getNextList(contextPrams);
        List<DataRow> nextWpListTwo = new ArrayList<>();
        if (contextPrams.notExistsOrIsNull("post_wp_list")) {
            String msg = this.messageHelper.getAsFormat("mas.msg.0615",lbInfo.getString("lb_code"));
            throw new BusinessException(msg);
        } else {
            List<DataRow> postWpList = (List<DataRow>)contextPrams.getObject("post_wp_list");
            // A present but empty post_wp_list gets the same 0615 message as a missing one.
            if (postWpList.isEmpty() || postWpList.size() == 0){
                String msg = this.messageHelper.getAsFormat("mas.msg.0615",lbInfo.getString("lb_code"));
                throw new BusinessException(msg);
            }
            // A box not flagged isrp_tpwp 'y' has its candidates deduplicated, ordered and dry-run
            // checked. A flagged box uses the list exactly as searchRpLbWpList built it.
            if(!lbInfo.existsAndNotEmpty("isrp_tpwp") || !"y".equals(lbInfo.getString("isrp_tpwp"))){
                //按工序号去重
                ArrayList<DataRow> nextWps = postWpList.stream().collect(Collectors.collectingAndThen(Collectors.toCollection(
                        () -> new TreeSet<>(Comparator.comparing(dataRow -> dataRow.getString("wp_code")))), ArrayList::new));
                List<DataRow> nextWpList = nextWps.stream().sorted(Comparator.comparing(nextWp -> nextWp.getInt("tp_seq"))).collect(Collectors.toList());
                for(int i=0;i<nextWpList.size();i++){
                    StringBuilder sBuilder = new StringBuilder();
                    DataRow wpRow = nextWpList.get(i);
                    // Each step is run through the common post check as a dry run (is_submit n,
                    // lb_work_type 1). Any exception is caught here so the stop rule below can
                    // decide what it means.
                    try {
                            //取排产工序的单元
                            String wpSchedSql = "select bs_mo_sched_wp.* from bs_mo_sched_wp \n"
                                    + "where bs_mo_sched_wp.org_code =:org_code \n"
                                    + "and bs_mo_sched_wp.mo_code =:mo_code \n"
                                    + "and bs_mo_sched_wp.mo_tpwp_id =:mo_tpwp_id\n"
                                    + "order by bs_mo_sched_wp.seq\n";
                            DataRow wpSchedP = new DataRowImpl();
                            wpSchedP.setString("org_code", moInfo.getString("org_code"));
                            wpSchedP.setString("mo_code", moInfo.getString("mo_code"));
                            wpSchedP.setString("mo_tpwp_id", wpRow.getString("mo_tpwp_id"));
                            DataRow wpSchedOne = masterDaoHelper.selectOne(wpSchedSql, wpSchedP);
                            DataRow lbReportP = new DataRowImpl();
                            // wc_code, team_code and dev_code are blank, so the dry run checks the
                            // step without a work center, team or device.
                            lbReportP.setObject("wc_code", "");
                            lbReportP.setObject("team_code", "");
                            // 当填写了单元的时候, 才查单元信息, 为了适应制令模型没有维护单元
                            if(wpSchedOne != null && wpSchedOne.existsAndNotEmpty("wu_code")
                                    && !"-".equals(wpSchedOne.getString("wu_code"))){
                                lbReportP.setString("wu_code", wpSchedOne.getString("wu_code"));
                                DataRow wuP = new DataRowImpl();
                                wuP.setString("org_code", wpRow.getString("org_code"));
                                wuP.setString("wu_code", lbReportP.getString("wu_code"));
                                DataRow bsWu = checkHelper.checkData("bs_wu", wuP, 1L);
                                contextPrams.setObject("wu_info", bsWu);
                            }else{
                                lbReportP.setString("wu_code", "");
                                contextPrams.setObject("wu_info",null);
                            }
                            lbReportP.setObject("dev_code", "");
                            contextPrams.setObject("dev_info",null);
                            DataRow moWpProgP = new DataRowImpl();
                            moWpProgP.setString("org_code", wpRow.getString("org_code"));
                            moWpProgP.setString("mo_code", wpRow.getString("mo_code"));
                            moWpProgP.setString("wp_code", wpRow.getString("wp_code"));
                            moWpProgP.setString("wu_code", lbReportP.getString("wu_code"));
                            // The step's target quantity for this unit is stored on the candidate
                            // row itself, which is the same row object later returned to the
                            // caller.
                            DataRow bsMoProgWp = mesLbScanCommonService.getBsMoProgWp(moWpProgP);
                            wpRow.setNumeric("wp_tqty", bsMoProgWp.getNumeric("wp_tqty"));
                            DataRow wpInfo = new DataRowImpl();
                            // wpInfo is a separate row filled from the candidate and goes to
                            // getWpProg and checkOtherPostInfo. lbReportPrams still carries the
                            // candidate row itself as wp_info.
                            wpInfo.addAll(wpRow);
                            DataRow wpProg = mesLbScanCheckService.getWpProg(moInfo, wpInfo, lbReportP.getString("wu_code"));
                            DataRow lbReportPrams = new DataRowImpl();
                            lbReportPrams.setString("skip_fifo", "n");
                            lbReportPrams.setObject("wp_prog_info", wpProg);
                            lbReportPrams.setObject("wc_code", lbReportP.getString("wc_code"));
                            lbReportPrams.setObject("team_code", lbReportP.getString("team_code"));
                            lbReportPrams.setObject("wu_code", lbReportP.getString("wu_code"));
                            lbReportPrams.setObject("dev_code", lbReportP.getString("dev_code"));
                            lbReportPrams.setObject("lb_work_type", 1);
                            lbReportPrams.setObject("mo_info", moInfo);
                            lbReportPrams.setObject("wp_info", wpRow);
                            lbReportPrams.setObject("wu_info", contextPrams.getObject("wu_info"));
                            lbReportPrams.setObject("report_work_type",9);
                            lbReportPrams.setObject("is_submit", "n");
                            masReportWorkCommonService.checkOtherPostInfo(moInfo, lbInfo, wpInfo, lbReportPrams);

                    } catch (Exception ex) {
                        // Collecting the message instead of rethrowing lets the loop choose. A
                        // failure on the first step aborts checkLb with that message; a failure on
                        // a later step only cuts the chain there.
                        ex.printStackTrace();
                        this.logger.error(ex.getMessage(), ex);
                        sBuilder.append(ex.getMessage());
                    }
                    if(sBuilder.length()>0) {
                        // With steps A, B and C, a failure at C returns A and B, while a failure
                        // at A throws. Steps after a failing one are never checked, so the chain
                        // returned has no gaps.
                        if(i == 0) {
                            throw new BusinessException(sBuilder.toString());
                        } else {
                            break;
                        }
                    }
                    nextWpListTwo.add(wpRow);
                }
            } else {
                // On the isrp_tpwp route there is no deduplication and no dry run; the list is
                // only reordered by the tp_seq sort further down.
                nextWpListTwo = postWpList;
            }
            // The dry-run path can only end empty if its first step fails, and that case has
            // already thrown. This check therefore mainly guards the rework path.
            if (nextWpListTwo.isEmpty() || nextWpListTwo.size() == 0){
                String msg = this.messageHelper.getAsFormat("mas.msg.0615",lbInfo.getString("lb_code"));
                throw new BusinessException(msg);
            }
        }

        // Defaults for the screen are set here. Start and end come from two separate server-clock
        // reads. The whole box quantity is marked as passed and every other quantity is zero, so
        // the rows already satisfy the quantity chain that saveDataCheck enforces.
        for (DataRow wpRow : nextWpListTwo) {
            wpRow.setDate("lbwp_pbdate", this.masterDaoHelper.getServerDateTime());
            wpRow.setDate("lbwp_pedate", this.masterDaoHelper.getServerDateTime());
            wpRow.setNumeric("lbwp_pass_qty", lbInfo.getNumeric("lb_qty"));
            wpRow.setNumeric("lbwp_iw_qty", BigDecimal.ZERO);
            wpRow.setNumeric("lbwp_pw_qty", BigDecimal.ZERO);
            wpRow.setNumeric("lbwp_bad_qty", BigDecimal.ZERO);
            wpRow.setNumeric("lack_qty", BigDecimal.ZERO);
            wpRow.setNumeric("lb_qty", lbInfo.getNumeric("lb_qty"));
            // Work center and team are cleared first so no row keeps values from an earlier pass.
            // Team is refilled from the step's mas record only when that record names one.
            wpRow.setString("wc_code", null);
            wpRow.setString("wc_name", null);
            wpRow.setString("team_code", null);
            wpRow.setString("team_name", null);
            // Left joins keep the step row even when it has no mas record, work center or team.
            // Only wp_name and the team fields are taken from the result; the work center is
            // cleared again below and taken from the scheduled unit instead.
            String sql = "select bs_mo_tpwp.*,bs_wp.wp_name ,bs_mo_tpwp_mas.wc_code ,bs_mo_tpwp_mas.team_code ,bs_wc.wc_name ,bs_team.team_name \n"
                    + "from bs_mo_tpwp\n"
                    + "left join bs_mo_tpwp_mas on bs_mo_tpwp.mo_tpwp_id =bs_mo_tpwp_mas.mo_tpwp_id\n"
                    + "left join bs_wp on bs_mo_tpwp.org_code =bs_wp.org_code and bs_mo_tpwp.wp_code =bs_wp.wp_code \n"
                    + "left join bs_wc on bs_mo_tpwp_mas.org_code =bs_wc.org_code and bs_mo_tpwp_mas.wc_code =bs_wc.wc_code \n"
                    + "left join bs_team on bs_mo_tpwp_mas.org_code =bs_team.org_code and bs_mo_tpwp_mas.team_code =bs_team.team_code \n"
                    + "where bs_mo_tpwp.mo_tpwp_id =:mo_tpwp_id \n";
            if (wpRow.existsAndNotEmpty("mo_tpwp_id")){
                DataRow tpwpMasRow = masterDaoHelper.selectOne(sql, wpRow);
                if (tpwpMasRow != null){
                    wpRow.setString("wp_name", tpwpMasRow.getString("wp_name"));
                    //找不到默认的班组取工序相关班组
                    if(tpwpMasRow.existsAndNotEmpty("team_code")){
                        wpRow.setString("team_code", tpwpMasRow.getString("team_code"));
                        wpRow.setString("team_name", tpwpMasRow.getString("team_name"));
                    }
                }
            }
            // Unit and work center come from the latest non-cancelled scheduling progress of the
            // step. When selSchedWu returns an empty row they stay null.
            wpRow.setString("wu_code", null);
            wpRow.setString("wu_name", null);
            wpRow.setString("wc_code", null);
            wpRow.setString("wc_name", null);
            //取排产数据默认单元
            DataRow schedWu = this.selSchedWu(moInfo, wpRow);
            if(!schedWu.isEmpty()){
                wpRow.setString("wu_code", schedWu.getString("wu_code"));
                wpRow.setString("wu_name", schedWu.getString("wu_name"));
                // The unit's mas record supplies is_bp and, when set, the work center whose code
                // and name are copied onto the row.
                DataRow wuMasRow = this.checkHelper.checkData("bs_wu_mas", schedWu, 1L);
                wpRow.setString("is_bp",wuMasRow.getString("is_bp"));
                if(wuMasRow.existsAndNotEmpty("wc_code")){
                    DataRow wcRow = this.checkHelper.checkData("bs_wc", wuMasRow, 1L);
                    wpRow.setString("wc_code", wcRow.getString("wc_code"));
                    wpRow.setString("wc_name", wcRow.getString("wc_name"));
                }
            }
            // No device is preset. p_qty is the order's plan quantity, the same on every row.
            wpRow.setString("dev_code", null);
            wpRow.setString("dev_name", null);
            wpRow.setNumeric("p_qty", moInfo.getNumeric("p_qty"));
        }
        // Final order is by tp_seq. A row carrying lb_tpwp_id has its mo_tpwp_id replaced by it,
        // and this replaced value is what saveDataCheck matches submitted rows against.
        List<DataRow> oneLbMoreWpDetail = nextWpListTwo.stream().sorted(Comparator.comparing(nextWp -> nextWp.getInt("tp_seq"))).collect(Collectors.toList());
        for(DataRow wpDetail : oneLbMoreWpDetail){
            if(wpDetail.existsAndNotEmpty("lb_tpwp_id")){
                wpDetail.setString("mo_tpwp_id", wpDetail.getString("lb_tpwp_id"));
            }
        }
        DataRow result = new DataRowImpl();
        result.setObject("lb_info", lbInfo);
        result.setObject("one_lb_more_wp_detail", oneLbMoreWpDetail);
        return result;
    }

    private void checkOtherPostInfo(DataRow contextPrams) {
        // Final per-step post check with is_submit 'y'. Unlike the dry run in checkLb, it uses the
        // unit, work center, team and device merged in from the screen.
        DataRow moInfo = contextPrams.getObject("mo_info", DataRow.class);
        List<DataRowImpl> oneLbMoreWpDetailReal = (List<DataRowImpl>) contextPrams.getObject("one_lb_more_wp_detail_real");
        for(DataRowImpl wpRow : oneLbMoreWpDetailReal) {
            // lbInfo is the single shared box row. is_lb_cl is rewritten on every pass, so each
            // common check sees whether mes_mo_lbcl_dt holds a record for this box and this
            // particular step.
            DataRow lbInfo = contextPrams.getObject("lb_info", DataRow.class);
            DataRow in = DataRowImpl.create();
            in.setObject("lb_code", lbInfo.getString("lb_code"));
            in.setString("cl_mo_tpwp_id", wpRow.getString("mo_tpwp_id"));
            String clDtSql = "select 1 from mes_mo_lbcl_dt mmld\n"
                    + " where mmld.lb_code =:lb_code and mmld.cl_mo_tpwp_id =:cl_mo_tpwp_id";
            DataRow lbClRow = this.masterDaoHelper.selectOne(clDtSql, in);
            lbInfo.setString("is_lb_cl", lbClRow != null ? "y" : "n");
            DataRow moWpProgP = new DataRowImpl();
            moWpProgP.setString("org_code", moInfo.getString("org_code"));
            moWpProgP.setString("mo_code", moInfo.getString("mo_code"));
            moWpProgP.setString("wp_code", wpRow.getString("wp_code"));
            moWpProgP.setObject("wu_code", wpRow.getObject("wu_code"));
            // The target quantity for the chosen unit is stored on the accepted row before wpInfo
            // is filled from it, so both carry the fresh value.
            DataRow bsMoProgWp = mesLbScanCommonService.getBsMoProgWp(moWpProgP);
            wpRow.setNumeric("wp_tqty", bsMoProgWp.getNumeric("wp_tqty"));
            DataRow wpInfo = new DataRowImpl();
            wpInfo.addAll(wpRow);
            DataRow wpProg = this.mesLbScanCheckService.getWpProg(moInfo, wpInfo,
                    wpRow.existsAndNotEmpty("wu_code") ? wpRow.getString("wu_code") : null);
            DataRow lbReportPrams = new DataRowImpl();
            lbReportPrams.setString("skip_fifo", "n");
            lbReportPrams.setObject("wp_prog_info", wpProg);
            lbReportPrams.setObject("wc_code", wpRow.existsAndNotEmpty("wc_code") ? wpRow.getString("wc_code") : null);
            lbReportPrams.setObject("team_code", wpRow.existsAndNotEmpty("team_code") ? wpRow.getString("team_code") : null);
            lbReportPrams.setObject("wu_code", wpRow.existsAndNotEmpty("wu_code") ? wpRow.getString("wu_code") : null);
            lbReportPrams.setObject("dev_code", wpRow.existsAndNotEmpty("dev_code") ? wpRow.getString("dev_code") : null);
            lbReportPrams.setObject("lb_work_type", 1);
            lbReportPrams.setObject("mo_info", moInfo);
            lbReportPrams.setObject("wp_info", wpInfo);
            if(wpRow.existsAndNotEmpty("wu_code")){
                // The unit record is checked with flag 9L and looked up with the accepted row as
                // parameters. Without a unit, wu_info is null.
                DataRow bsWu = checkHelper.checkData("bs_wu", wpRow, 9L);
                lbReportPrams.setObject("wu_info", bsWu);
            }else{
                lbReportPrams.setObject("wu_info",null);
            }
            lbReportPrams.setObject("report_work_type",9);
            lbReportPrams.setObject("is_submit", "y");
            masReportWorkCommonService.checkOtherPostInfo(moInfo, lbInfo, wpInfo, lbReportPrams);
        }
    }

    /**
     * 查询排产信息
     * */
    private DataRow selSchedWu(DataRow moInfo, DataRow wpInfo) {
        // An empty row, not null, is returned when the step has no mo_tpwp_id or no usable unit,
        // which is why callers test isEmpty().
        DataRow bsWu = new DataRowImpl();
        if(wpInfo.notExistsOrIsEmpty("mo_tpwp_id")){
            return bsWu;
        }
        DataRow params = new DataRowImpl();
        params.setString("org_code",moInfo.getString("org_code"));
        params.setString("mo_code",moInfo.getString("mo_code"));
        params.setString("mo_tpwp_id",wpInfo.getString("mo_tpwp_id"));
        // Picks the bs_mo_prog_wp row whose seq is the highest among rows not marked is_cancel
        // 'y', and adds p_qty from the schedule. The left join keeps the progress row with a null
        // p_qty when no schedule row exists.
        String sql = "select\n"
                + "bmpw.*,\n"
                + "bmsw.p_qty\n"
                + "from\n"
                + "bs_mo_prog_wp bmpw\n"
                + "left join bs_mo_sched_wp bmsw on\n"
                + "bmpw.org_code = bmsw.org_code\n"
                + "and bmpw.mo_code = bmsw.mo_code\n"
                + "and bmpw.mo_tpwp_id = bmsw.mo_tpwp_id\n"
                + "where\n"
                + "bmpw.org_code =:org_code\n"
                + "and bmpw.mo_code =:mo_code\n"
                + "and bmpw.mo_tpwp_id =:mo_tpwp_id\n"
                + "and bmpw.seq = (\n"
                + "select\n"
                + "max(bmpw1.seq)\n"
                + "from\n"
                + "bs_mo_prog_wp bmpw1\n"
                + "where\n"
                + "bmpw1.org_code =:org_code\n"
                + "and bmpw1.mo_code =:mo_code\n"
                + "and bmpw1.mo_tpwp_id =:mo_tpwp_id and bmpw1.is_cancel !='y')\n";
        DataRow wuRow = this.masterDaoHelper.selectOne(sql, params);
        // No row, a blank wu_code and '-' all mean the step has no scheduled unit.
        if(wuRow == null || !wuRow.existsAndNotEmpty("wu_code")
                || "-".equals(wuRow.getString("wu_code"))){
            return bsWu;
        }else{
            // The unit must exist. checkData is bound with the progress row, which carries the
            // org_code and wu_code used in the query.
            bsWu = this.checkHelper.checkData("bs_wu", wuRow, 9L);
        }
        return bsWu;
    }

    /**
     * save 之前的检查
     * @param contextPrams  前台传递的参数
     * @param lbResult 用于校验的参数集合
     */
    public void saveDataCheck(DataRow contextPrams, DataRow lbResult) {
        // Works in three stages: the quantity chain over the submitted rows, membership of every
        // submitted step among the candidates in lbResult, and contiguity over
        // one_lb_more_wp_detail_all. The matched candidates are then stored for
        // reportWorkSaveData.
        DataTable wpListFromFront = new DataTable();
        DataTable wpListFromFrontParam = contextPrams.getObject("one_lb_more_wp_detail", DataTable.class);
        // seq is compared as a number, so "9" sorts before "10". The quantity chain below follows
        // this order.
        List<DataRowImpl> wpListFromFronts = wpListFromFrontParam.stream().sorted(Comparator.comparing(item -> item.getInt("seq"))).collect(Collectors.toList());
        for(DataRowImpl wp : wpListFromFronts) {
            wpListFromFront.add(wp);
        }
        DataTable wpListFromFrontAll = contextPrams.getObject("one_lb_more_wp_detail_all", DataTable.class);
        // Each step must receive exactly what the step before it passed. The next row's pass, iw,
        // pw, bad and lack must add up to this row's pass. If A passes 100, B with pass 95, bad 3
        // and lack 2 totals 100 and is accepted, while B with pass 95 alone totals 95 and raises
        // 0644.
        for(int i=0; i<wpListFromFront.size(); i++) {
            DataRow dataRow = wpListFromFront.get(i);
            BigDecimal prePassQty = dataRow.getNumeric("lbwp_pass_qty");
            if(i + 1 < wpListFromFront.size()) {
                DataRow nextRow = wpListFromFront.get(i + 1);
                BigDecimal nextTotalQty = NumberUtils.add(nextRow.getNumeric("lbwp_pass_qty"), nextRow.getNumeric("lbwp_iw_qty")).add(nextRow.getNumeric("lbwp_pw_qty")).add(nextRow.getNumeric("lbwp_bad_qty")).add(nextRow.getNumeric("lack_qty"));
                if(!NumberUtils.equal(nextTotalQty, prePassQty)) {
                    throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0644", nextRow.getString("wp_code"), nextTotalQty, dataRow.getString("wp_code"), prePassQty));
                }
            }
        }
        DataTable wpListFromBack = new DataTable();
        // The candidates are cast to DataRowImpl, so lbResult's one_lb_more_wp_detail list must
        // hold that implementation.
        List<DataRow> wpListFromB = (List<DataRow>)lbResult.getObject("one_lb_more_wp_detail");
        for(DataRow dataRow : wpListFromB) {
            wpListFromBack.add((DataRowImpl)dataRow);
        }
        DataRow moInfo = contextPrams.getObject("mo_info", DataRow.class);
        DataRow lbInfo = contextPrams.getObject("lb_info", DataRow.class);
        // use_job is tested again because mo_info here comes from the parameter row rather than a
        // fresh read.
        if("y".equals(moInfo.getString("use_job"))){
            throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(moInfo,"mo_code","use_job"));
        }
        // 第一步判断 选择的工序是否 都在后续工序里面
        Set<String> moTpwpIds = wpListFromBack.stream().map(e -> e.getString("mo_tpwp_id")).collect(Collectors.toSet());
        List<DataRowImpl> dataRows = wpListFromFront.stream().filter(e -> !moTpwpIds.contains(e.getString("mo_tpwp_id"))).collect(Collectors.toList());
        if(!dataRows.isEmpty()) {
            throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0642", lbInfo.getString("lb_code")));
        }
        // 找出选择的工序
        Set<String> moTpwpIdss = wpListFromFront.stream().map(e -> e.getString("mo_tpwp_id")).collect(Collectors.toSet());
        // 选择的工序集
        List<DataRowImpl> dataRowss =  wpListFromBack.stream().filter(e -> moTpwpIdss.contains(e.getString("mo_tpwp_id"))).collect(Collectors.toList());
        // 给前面返回的小工序赋值
        for(DataRowImpl rowss : dataRowss) {
            // dataRowss keeps the candidate order, not the seq order of the submission. Each
            // candidate gets the fields of the first submitted row with the same mo_tpwp_id merged
            // in, which is how quantities and chosen codes reach the save.
            for(int i=0; i<wpListFromFront.size(); i++) {
                DataRow frontRow = wpListFromFront.get(i);
                if(frontRow.getString("mo_tpwp_id").equals(rowss.getString("mo_tpwp_id"))) {
                    rowss.addAll(frontRow);
                    break;
                }
            }
        }

        // 校验所选工序是否连续, 可选分组内至多选一个
        boolean preState = true;
        // preState stays true while each plain step seen so far is selected and turns false at the
        // first unselected one. A later selected plain step then raises 0752. So A and B selected
        // without C passes, while A and C selected without B fails at C, and B alone also fails
        // because A was skipped.
        boolean grpIsFirst = true;
        // Rows are walked in the order of one_lb_more_wp_detail_all as received; this list is not
        // re-sorted.
        for(DataRowImpl row : wpListFromFrontAll.getRows()) {
            if(row.existsAndNotEmpty("par_wp_grp")){
                // Reaching a grouped row after a gap is an error only while no type-1 group has
                // been processed, that is while grpIsFirst is still true.
                if (!preState && grpIsFirst) {
                    throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0752", lbInfo.getString("lb_code")));
                }
                // 可选分组的处理
                List<DataRowImpl> grpWps = wpListFromFrontAll.getRows().stream().filter(e -> row.getString("par_wp_grp").equals(e.getString("par_wp_grp"))).collect(Collectors.toList());
                int parWpGrpType = grpWps.get(0).getInt("par_wp_grp_type");
                // In a type-1 group, any unselected member sets preState to false, which makes a
                // selected plain step after it an error.
                if (parWpGrpType == 1){
                    grpIsFirst = false;
                    for(DataRowImpl grpWp : grpWps) {
                        boolean isChoose=isChoose(dataRowss, grpWp.getString("wp_code"));
                        if(!isChoose){
                            preState = false;
                        }
                    }
                } else {
                    // For other group types, at most one selected candidate may carry this
                    // par_wp_grp; two or more raise 0752.
                    long count = dataRowss.stream().filter(e -> row.getString("par_wp_grp").equals(e.getString("par_wp_grp"))).count();
                    if(count>1){
                        throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0752", lbInfo.getString("lb_code")));
                    }
                }

            } else {
                // isChoose matches on wp_code, not on mo_tpwp_id, so any selected candidate with
                // this step code counts.
                boolean isChoose=isChoose(dataRowss, row.getString("wp_code"));
                if(isChoose){
                    if (!preState) {
                        throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0752", lbInfo.getString("lb_code")));
                    }else{
                        preState = true;
                    }
                } else {
                    preState = false;
                }
            }
        }
        // The matched list is stored before the early return, so reportWorkSaveData finds it on
        // both paths. A box with isrp_tpwp 'y' skips the per-step common check; any other box goes
        // through checkOtherPostInfo on this list.
        contextPrams.setObject("one_lb_more_wp_detail_real", dataRowss);
        // 判断是否需要 报单序的公共方法
        if (!lbInfo.notExists("isrp_tpwp") && "y".equals(lbInfo.getString("isrp_tpwp"))){
            return;
        } else {
            this.checkOtherPostInfo(contextPrams);
        }
    }
    private Boolean isChoose(List<DataRowImpl> chooseRows, String wpCode) {
        // True when at least one row carries the given step code.
        List<DataRowImpl> wpRows = chooseRows.stream().filter(e -> wpCode.equals(e.getString("wp_code"))).collect(Collectors.toList());
        if(wpRows.size() > 0){
            return true;
        } else {
            return false;
        }
    }
    /***
     * 保存
     */
    @MasterTransactional
    public DataRow reportWorkSaveData(DataRow contextPrams) {
        // Steps are submitted one after another in the order of one_lb_more_wp_detail_real. An
        // exception on any step ends the loop and leaves the method inside the master transaction.
        DataTable wpListFromFront = contextPrams.getObject("one_lb_more_wp_detail", DataTable.class);
        List<DataRowImpl> oneLbMoreWpDetailReal = (List<DataRowImpl>)contextPrams.getObject("one_lb_more_wp_detail_real");
        DataRow moInfo = contextPrams.getObject("mo_info", DataRow.class);
        DataRow lbInfo = contextPrams.getObject("lb_info", DataRow.class);
        List<DataRowImpl> oneLbMoreWpDetail = new ArrayList<>();
        List<DataRowImpl> printLists = new ArrayList<>();
        for(int i = 0; i < oneLbMoreWpDetailReal.size(); i++) {
            DataRow lbWp = oneLbMoreWpDetailReal.get(i);
            // searchWpFlag runs on each accepted row first, before the row is handed over as
            // wp_info.
            masReportWorkPublicFunService.searchWpFlag(lbInfo, lbWp);
            DataRow lbReportPrams = new DataRowImpl();
            lbReportPrams.setString("org_code",moInfo.getString("org_code"));
            lbReportPrams.setString("mo_code",moInfo.getString("mo_code"));
            lbReportPrams.setString("wp_code",lbWp.getString("wp_code"));
            lbReportPrams.setObject("mo_info", moInfo);
            lbReportPrams.setObject("wp_info", lbWp);
            // The box row is read again for every step and overlaid with the step's fields, so
            // each submit starts from a freshly read box rather than the row altered on the
            // previous pass.
            DataRow moLb = this.checkHelper.checkData("mes_mo_lb", lbInfo, 262145L);
            moLb.addAll(lbWp);
            lbReportPrams.setObject("lb_info", moLb);
            List<DataRow> lbs = new ArrayList<>();
            // lb_list holds the shared lbInfo from the context, not the freshly read box row.
            lbs.add(lbInfo);
            lbReportPrams.setObject("lb_list", lbs);
            // An empty string, not null, stands for no unit in this progress lookup.
            DataRow wpProg = this.mesLbScanCheckService.getWpProg(moInfo, lbWp, lbWp.existsAndNotEmpty("wu_code") ? lbWp.getString("wu_code") : "");
            // Missing progress is an error only when isrp_tpwp is exactly 'n'. A box with the
            // field absent or 'y' goes on with a null wp_prog_info. The message names the step
            // and, unless it is blank or '-', the unit.
            if (wpProg == null && "n".equals(lbInfo.getString("isrp_tpwp"))){
                String msgTemp = this.messageHelper.getColumn("wp_code")+this.messageHelper.get
                        ("common.colon")+lbWp.getString("wp_code");
                if(lbWp.existsAndNotEmpty("wu_code") && !"-".equals(lbWp.getString("wu_code"))){
                    msgTemp = msgTemp + this.messageHelper.getColumn("wu_code")+this.messageHelper.get
                            ("common.colon")+lbWp.getString("wu_code");
                }
                String msg = this.messageHelper.getAsFormat("mes.msg.0966"
                        , this.messageHelper.getColumn("mo_code"), moInfo.getString("mo_code")
                        , msgTemp);
                throw new BusinessException(msg);
            }
            // This is the real submit: FIFO is skipped and lb_work_type is 2, against 1 in both
            // checks. The five quantities are the merged screen values that passed the chain rule.
            lbReportPrams.setString("skip_fifo", "y");
            lbReportPrams.setObject("wp_prog_info", wpProg);
            lbReportPrams.setInt("lb_work_type",2);
            lbReportPrams.setNumeric("lbwp_pass_qty",lbWp.getNumeric("lbwp_pass_qty"));
            lbReportPrams.setNumeric("lbwp_iw_qty",lbWp.getNumeric("lbwp_iw_qty"));
            lbReportPrams.setNumeric("lbwp_pw_qty",lbWp.getNumeric("lbwp_pw_qty"));
            lbReportPrams.setNumeric("lbwp_bad_qty",lbWp.getNumeric("lbwp_bad_qty"));
            lbReportPrams.setNumeric("lack_qty",lbWp.getNumeric("lack_qty"));
            // Each chosen code is verified with check flag 9L and passed on as its full record. An
            // absent code passes null instead.
            if (lbWp.existsAndNotEmpty("wc_code")){
                DataRow wcParam = new DataRowImpl();
                wcParam.setString("org_code",moInfo.getString("org_code"));
                wcParam.setString("wc_code",lbWp.getString("wc_code"));
                DataRow bsWc = this.checkHelper.checkData("bs_wc",wcParam, 9L);
                lbReportPrams.setObject("wc_info",bsWc);
            }else {
                lbReportPrams.setObject("wc_info",null);
            }
            if (lbWp.existsAndNotEmpty("team_code")){
                DataRow teamParam = new DataRowImpl();
                teamParam.setString("org_code",moInfo.getString("org_code"));
                teamParam.setString("team_code",lbWp.getString("team_code"));
                DataRow bsTeam = this.checkHelper.checkData("bs_team",teamParam, 9L);
                lbReportPrams.setObject("team_info",bsTeam);
            }else {
                lbReportPrams.setObject("team_info",null);
            }
            if (lbWp.existsAndNotEmpty("wu_code")){
                DataRow wuParam = new DataRowImpl();
                wuParam.setString("org_code",moInfo.getString("org_code"));
                wuParam.setString("wu_code",lbWp.getString("wu_code"));
                DataRow bsWu = this.checkHelper.checkData("bs_wu",wuParam, 9L);
                lbReportPrams.setObject("wu_info",bsWu);
            }else {
                lbReportPrams.setObject("wu_info",null);
            }
            if (lbWp.existsAndNotEmpty("dev_code")){
                DataRow devParam = new DataRowImpl();
                devParam.setString("org_code",moInfo.getString("org_code"));
                devParam.setString("dev_code",lbWp.getString("dev_code"));
                DataRow bsDev = this.checkHelper.checkData("bs_dev", devParam, 9L);
                lbReportPrams.setObject("dev_info",bsDev);
            }else {
                lbReportPrams.setObject("dev_info",null);
            }

            // Only the defect items whose wp_code equals this step's go with it. The full
            // ng_item_list is filtered again on every pass.
            DataTable ngItemList = contextPrams.getObject("ng_item_list", DataTable.class);
            List<DataRowImpl> ngList = ngItemList.stream().filter(e -> e.getString("wp_code").equals(lbWp.getString("wp_code"))).collect(Collectors.toList());
            DataTable ngTable = new DataTable();
            for(DataRowImpl dataRow : ngList) {
                ngTable.add(dataRow);
            }
            lbReportPrams.setObject("ng_item_list", ngTable);
            lbReportPrams.setInt("report_work_type", 9);
            lbReportPrams.setString("print_old", contextPrams.getString("print_old"));
            lbReportPrams.setString("print_bad", contextPrams.getString("print_bad"));
            //公共服务序列 保存
            masReportWorkCommonService.lbCommonSubmit(lbReportPrams);
            // lbCommonSubmit leaves mo_lbwp_list, and optionally print_list, in the parameter row.
            // The lbwp rows of all steps are gathered into one result list.
            DataTable moLbwpList = lbReportPrams.getObject("mo_lbwp_list", DataTable.class);
            // 放到一个中去
            for(DataRowImpl moLbwp : moLbwpList.getRows()) {
                oneLbMoreWpDetail.add(moLbwp);
            }
            // 把打印好的 集合 组成一个
            if(lbReportPrams.existsAndNotNull("print_list")) {
                // Print rows are kept one per lb_code across all steps. The first step that yields
                // a row for a box wins, and later rows for it are dropped.
                DataTable printList = lbReportPrams.getObject("print_list", DataTable.class);
                for(DataRowImpl printRow : printList.getRows()) {
                    // 根据料箱编号筛选
                    long count = printLists.stream().filter(e -> e.getString("lb_code").equals(printRow.getString("lb_code"))).count();
                    // 料箱编号不一样就累加
                    if (count == 0L) {
                        printLists.add(printRow);
                    }
                }
            }
            // After its submit, the accepted row is stamped with order, box, box quantity and
            // lb_work_type 2. These rows are not part of the result.
            lbWp.setString("mo_code", moInfo.getString("mo_code"));
            lbWp.setString("lb_code", moLb.getString("lb_code"));
            lbWp.setNumeric("lb_qty", moLb.getNumeric("lb_qty"));
            lbWp.setInt("lb_work_type", 2);
        }
        DataRow result = new DataRowImpl();
        result.setObject("mo_lbwp_list", oneLbMoreWpDetail);
        result.setObject("print_list", printLists);
        return result;
    }

    /**
     * 查找制令对象
     */
    private DataRow checkLbMo(DataRow param) {
        // Loads the box by org and box code, refuses a caller-given mo_code that differs from the
        // box's order, then validates the box's order and writes its mo_code back into param.
        // checkLb runs checkScanLb first so the row is present.
        String sql = "select mes_mo_lb.* from mes_mo_lb where org_code=:org_code and lb_code=:lb_code ";
        DataRow lbParams = new DataRowImpl();
        lbParams.setString("org_code", param.getString("org_code"));
        lbParams.setString("lb_code", param.getString("lb_code"));
        DataRow lbRow = this.masterDaoHelper.selectOne(sql, lbParams);
        // 如果传递的制令编号和料箱的制令不对应就抛出异常
        if (lbRow != null && param.existsAndNotEmpty("mo_code") && !param.getString("mo_code").equals(lbRow.getString("mo_code"))){
            throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0716", lbRow.getString("lb_code"), param.getString("mo_code")));
        }
        DataRow moRow = this.checkHelper.checkData("bs_mo", lbRow, 1L);
        param.setString("mo_code", moRow.getString("mo_code"));
        return moRow;
    }

    private void getNextList(DataRow contextPrams) {
        // For a box already on a step, two guards apply before the search: lb_stat 1, and a
        // mes_mo_lbwp_sub row with check_stat 2 that carries a cl_code.
        DataRow lbInfo = contextPrams.getObject("lb_info", DataRow.class);
        if(lbInfo.existsAndNotEmpty("mo_tpwp_id")){
            if(lbInfo.getInt("lb_stat") == 1){
                throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(lbInfo, "lb_code", "lb_stat"));
            }
            String lbwpListSql = "select lw.* from mes_mo_lbwp_sub lw \n"
                    + "where lw.lb_code =:lb_code\n"
                    + "and lw.mo_tpwp_id =:mo_tpwp_id\n"
                    + "and lw.check_stat=2\n";
            DataRow lbwpSubRow = this.masterDaoHelper.selectOne(lbwpListSql, lbInfo);
            if (lbwpSubRow != null && lbwpSubRow.existsAndNotEmpty("cl_code")){
                throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0726", lbInfo.getString("lb_code"), lbwpSubRow.getString("cl_code")));
            }
            // A box with rp_code must also have isrp_tpwp 'y', else 0250. Its mas_rp_hd record is
            // kept as rp_hd_info for the rework search and checkWp. Without rp_code, or without a
            // current step, the normal route is searched.
            if (lbInfo.existsAndNotEmpty("rp_code")){
                DataRow rpHdParam = new DataRowImpl();
                rpHdParam.setString("org_code", lbInfo.getString("org_code"));
                rpHdParam.setString("rp_code", lbInfo.getString("rp_code"));
                DataRow rpHdInfo = this.checkHelper.checkData("mas_rp_hd", rpHdParam, 1L);
                contextPrams.setObject("rp_hd_info", rpHdInfo);
                if(!lbInfo.existsAndNotEmpty("isrp_tpwp") || !"y".equals(lbInfo.getString("isrp_tpwp"))){
                    throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0250", lbInfo.getString("lb_code")));
                }else {
                    this.searchRpLbWpList(contextPrams);
                }
            } else {
                this.searchWpList(contextPrams);
            }
        } else {
            this.searchWpList(contextPrams);
        }
    }

    public void searchRpLbWpList(DataRow contextPrams){
        // First-level rework candidates from searchRpLbWpInfo are filtered through checkWp with
        // the rework header. Deeper levels are then added by getRpPostWpList.
        DataRow lbInfo = contextPrams.getObject("lb_info", DataRow.class);
        DataRow rpHdInfo = contextPrams.getObject("rp_hd_info", DataRow.class);
        List<DataRow> postWpList = new ArrayList<>();
        List<DataRow> nextClWpList = masReportWorkPublicFunService.searchRpLbWpInfo(lbInfo);
        List<DataRow> nextWpList = new ArrayList<>();
        // Failures are logged and skipped. Only the first candidate's message is kept, and it is
        // thrown when no candidate passes; if the first passes, later failures raise nothing.
        String firstErrMsg = "";
        for(int i = 0; i < nextClWpList.size(); i++){
            DataRow wpInfo = nextClWpList.get(i);
            try{
                this.checkWp(wpInfo, lbInfo, rpHdInfo);
                nextWpList.add(wpInfo);
            }catch(Exception e){
                logger.error(e.getMessage(), e);
                if(i == 0){
                    firstErrMsg = firstErrMsg + e.getMessage();
                }
            }
        }
        if(nextWpList.size() == 0){
            throw new BusinessException(firstErrMsg);
        }
        for (DataRow dataRow : nextWpList) {
            postWpList.add(dataRow);
        }
        DataRow bsMo = this.checkHelper.checkData("bs_mo", lbInfo, 1L);
        // masp0019 caps how many steps are collected. The cap is compared only after a whole level
        // is appended, so the list can exceed it: with cap 3, two first-level steps plus two
        // next-level steps give 4.
        int mesp0019 = this.bsPhasePrmService.getInt(bsMo.getString("org_code"), bsMo.getString("phase_code"), "masp0019", true);
        DataRow nextWpListOne = nextWpList.get(0);
        // When the first level already reaches the cap, the list is returned without searchWpFlag
        // being run on its rows.
        if(postWpList.size() >= mesp0019){
            contextPrams.setObject("post_wp_list", postWpList);
            return;
        }
        getRpPostWpList(postWpList, lbInfo,  rpHdInfo, nextWpListOne);
        for (DataRow dataRow : postWpList) {
            this.masReportWorkCommonService.searchWpFlag(lbInfo, dataRow);
        }
        contextPrams.setObject("post_wp_list", postWpList);
    }

    private void getRpPostWpList(List<DataRow> postWpList, DataRow lbInfo, DataRow rpHdInfo, DataRow wpInfo) {
        // The cap is re-read on every level. An exception from getRpNextClWp ends the walk
        // quietly, and steps failing checkWp are dropped. The walk continues only from the first
        // passing step, so other branches are not followed.
        DataRow bsMo = this.checkHelper.checkData("bs_mo", lbInfo, 1L);
        int mesp0019 = this.bsPhasePrmService.getInt(bsMo.getString("org_code"), bsMo.getString("phase_code"), "masp0019", true);
        DataTable nextClWpList = new DataTable();
        try {
            masReportWorkPublicFunService.getRpNextClWp(lbInfo, wpInfo, nextClWpList);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return;
        }
        List<DataRow> nextWpList = new ArrayList<>();
        for(int i=0;i < nextClWpList.size();i++){
            DataRow wpRow = nextClWpList.get(i);
            try {
                this.checkWp(wpRow, lbInfo, rpHdInfo);
                nextWpList.add(wpRow);
            }catch(Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
        if (nextWpList== null || nextWpList.size() == 0){
            return;
        }
        for (DataRow dataRow : nextWpList) {
            postWpList.add(dataRow);
        }
        DataRow nextWpInfo = nextWpList.get(0);
        // Recursion stops once the cap is reached or when a level yields no passing step.
        if (postWpList.size() < mesp0019){
            getRpPostWpList(postWpList, lbInfo, rpHdInfo, nextWpInfo);
        }
    }

    public void searchWpList(DataRow contextPrams) {
        // Normal-route candidate search. It uses the same first-level filtering and error rule as
        // searchRpLbWpList, except that checkWp gets no rework header.
        DataRow lbInfo = contextPrams.getObject("lb_info", DataRow.class);
        List<DataRow> postWpList = new ArrayList<>();
        List<DataRow> nextClWpList = masReportWorkPublicFunService.searchWpInfo(lbInfo, "");
        List<DataRow> nextWpList = new ArrayList<>();
        String firstErrMsg = "";
        for(int i = 0; i < nextClWpList.size(); i++){
            DataRow wpInfo = nextClWpList.get(i);
            try{
                this.checkWp(wpInfo, lbInfo, null);
                nextWpList.add(wpInfo);
            }catch(Exception e){
                logger.error(e.getMessage(), e);
                if(i == 0){
                    firstErrMsg = firstErrMsg + e.getMessage();
                }
            }
        }
        if(nextWpList.size() == 0){
            throw new BusinessException(firstErrMsg);
        }
        for (DataRow dataRow : nextWpList) {
            postWpList.add(dataRow);
        }
        DataRow nextWpListOne = nextWpList.get(0);
        // If any passing first-level step has a bs_mo_tpwp_qctp record, the chain ends at this
        // level whatever masp0019 says. The whole id list is bound to the IN clause through
        // mo_tpwp_id_s.
        List<String> moTpwpIds = nextWpList.stream().map(item -> item.getString("mo_tpwp_id")).collect(Collectors.toList());
        String sql = "select 1 from bs_mo_tpwp_qctp where org_code=:org_code and mo_code=:mo_code and mo_tpwp_id in (:mo_tpwp_id_s) ";
        DataRow param = new DataRowImpl();
        param.setString("org_code", lbInfo.getString("org_code"));
        param.setString("mo_code", lbInfo.getString("mo_code"));
        param.setObject("mo_tpwp_id_s", moTpwpIds);
        if (this.masterDaoHelper.hasData(sql, param)){
            contextPrams.setObject("post_wp_list", postWpList);
            return;
        }
        DataRow bsMo = this.checkHelper.checkData("bs_mo", lbInfo, 1L);
        int mesp0019 = this.bsPhasePrmService.getInt(bsMo.getString("org_code"), bsMo.getString("phase_code"), "masp0019", true);
        if(postWpList.size() >= mesp0019){
            contextPrams.setObject("post_wp_list", postWpList);
            return;
        }
        getPostWpList(postWpList, lbInfo, nextWpListOne);
        for (DataRow dataRow : postWpList) {
            this.masReportWorkCommonService.searchWpFlag(lbInfo, dataRow);
        }
        contextPrams.setObject("post_wp_list", postWpList);
    }

    //递归查找后续工序
    private void getPostWpList(List<DataRow> postWpList, DataRow lbInfo, DataRow wpInfo) {
        // Unlike the rework variant, an exception from getNextClWp is not caught here and
        // propagates out of checkLb. Passing steps are appended before the QC test, so a step with
        // a qctp record is included but nothing after it.
        DataRow bsMo = this.checkHelper.checkData("bs_mo", lbInfo, 1L);
        int mesp0019 = this.bsPhasePrmService.getInt(bsMo.getString("org_code"), bsMo.getString("phase_code"), "masp0019", true);
        DataTable nextClWpList = new DataTable();
        masReportWorkPublicFunService.getNextClWp(lbInfo, wpInfo, nextClWpList);
        if(nextClWpList == null || nextClWpList.size() == 0){
            return;
        }
        List<DataRow> nextWpList = new ArrayList<>();
        for(int i=0;i < nextClWpList.size();i++){
            DataRow wpRow = nextClWpList.get(i);
            try {
                this.checkWp(wpRow,lbInfo,null);
                nextWpList.add(wpRow);
            }catch(Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
        if(nextWpList == null || nextWpList.size() == 0){
            return;
        }
        for (DataRow dataRow : nextWpList) {
            postWpList.add(dataRow);
        }
        List<String> moTpwpIds = nextWpList.stream().map(item -> item.getString("mo_tpwp_id")).collect(Collectors.toList());
        String sql = "select 1 from bs_mo_tpwp_qctp where org_code=:org_code and mo_code=:mo_code and mo_tpwp_id in(:mo_tpwp_id_s) ";
        DataRow param = new DataRowImpl();
        param.setString("org_code", lbInfo.getString("org_code"));
        param.setString("mo_code", lbInfo.getString("mo_code"));
        param.setObject("mo_tpwp_id_s", moTpwpIds);
        if (this.masterDaoHelper.hasData(sql, param)){

            return;
        }
        // The walk continues from the first passing step of this level while the list is still
        // below the cap.
        DataRow nextWpInfo = nextWpList.get(0);
        if(postWpList.size() < mesp0019){
            getPostWpList(postWpList, lbInfo, nextWpInfo);
        }
    }

    private void checkScanLb(DataRow dataRow) {
        // lb_code and org_code must be present (check flag 9L), and the box must exist for that
        // org. A missing box gets the undefined-column message naming both keys.
        this.checkHelper.checkParams(dataRow, new String[]{"lb_code", "org_code"}, 9L);
        String sql = "select 1 from mes_mo_lb where lb_code=:lb_code and org_code=:org_code ";
        DataRow lbInfo = this.masterDaoHelper.selectOne(sql, dataRow);
        if (lbInfo == null) {
            throw new BusinessException(this.checkHelper.getColumnUndefinedMsg(dataRow, new String[]{"lb_code"
                    , "org_code"}));
        }
    }

    private void checkWp(DataRow wpInfo, DataRow lbInfo, DataRow rpHdInfo) {
        // Validates one candidate and enriches it in place: wp_dt_type, wp_kind and wp_name are
        // written onto wpInfo even when a later rule rejects it. Callers catch the exception and
        // drop the step.
        DataRow wpMasParam = new DataRowImpl();
        wpMasParam.setString("org_code", lbInfo.getString("org_code"));
        wpMasParam.setString("wp_code", wpInfo.getString("wp_code"));
        DataRow bsWpMas = this.checkHelper.checkData("bs_wp_mas", wpMasParam, 1L);
        wpInfo.setInt("wp_dt_type", bsWpMas.getInt("wp_dt_type"));
        wpInfo.setInt("wp_kind", bsWpMas.getInt("wp_kind"));
        DataRow bsWp = this.checkHelper.checkData("bs_wp", wpMasParam, 1L);
        wpInfo.setString("wp_name", bsWp.getString("wp_name"));
        // Rejection rules in order: wp_kind 2, any par_wp_grp, is_tf_lb 'y', is_rnd_wp_type 2, and
        // any wrule_code.
        if(wpInfo.getInt("wp_kind") == 2){
            throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0742", lbInfo.getString("lb_code") ,wpInfo.getString("wp_code"), this.columnMapHelper.getColumnValueName("wp_kind", wpInfo.getInt("wp_kind"))));
        }
        if(wpInfo.existsAndNotEmpty("par_wp_grp")){
            throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0759", lbInfo.getString("lb_code") ,wpInfo.getString("wp_code")));
        }
        if("y".equals(wpInfo.getString("is_tf_lb"))){
            throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0743", lbInfo.getString("lb_code") ,wpInfo.getString("wp_code")));
        }
        if(wpInfo.getInt("is_rnd_wp_type") == 2){
            throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0833", lbInfo.getString("lb_code") ,wpInfo.getString("wp_code")));
        }
        if(wpInfo.existsAndNotEmpty("wrule_code")){
            throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0906", lbInfo.getString("lb_code") ,wpInfo.getString("wp_code")));
        }
        // For an isrp_tpwp box, a step equal to the header's merge_wp_code is refused, and
        // rpHdInfo is read only on this branch. For any other box, rows returned by
        // selectByMoAndWpBySplit for this order and step refuse it with 0734.
        if(lbInfo.existsAndNotEmpty("isrp_tpwp") && "y".equals(lbInfo.getString("isrp_tpwp"))) {
            if(rpHdInfo.existsAndNotEmpty("merge_wp_code") && rpHdInfo.getString("merge_wp_code").equals(wpInfo.getString("wp_code"))){
                throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0744", lbInfo.getString("lb_code"), wpInfo.getString("wp_code")));
            }
        } else {
            List<DataRow> accLbs = masReportWorkCommonService.selectByMoAndWpBySplit(lbInfo.getString("org_code"), lbInfo.getString("mo_code"), wpInfo.getString("mo_tpwp_id"));
            if(accLbs != null && accLbs.size() > 0){
                throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0734", wpInfo.getString("wp_code")));
            }
        }
        // wp_work_type is tested against 1 only when present. A step flagged is_bat_qc 'y' is
        // refused last.
        if (wpInfo.existsAndNotEmpty("wp_work_type")) {
            this.checkHelper.checkStat(wpInfo, "wp_code", "wp_work_type", 1);
        }
        if ("y".equals(wpInfo.getString("is_bat_qc"))){
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0947", wpInfo.getString("wp_code")));
        }
    }
}
