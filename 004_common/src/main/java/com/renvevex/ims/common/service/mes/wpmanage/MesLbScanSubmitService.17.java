package com.renvevex.ims.common.service.mes.wpmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MesLbScanSubmitService extends BaseService {
    @Autowired
    private MesLbScanCheckService mesLbScanCheckService;

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * Adds this batch's label quantities to the bs_mo_prog_wp row identified by updateWpInfo's
     * bs_mo_prog_wp, checks the output ceiling for processes that are not NG-deal processes, and
     * writes the row. It also leaves cur_smt_subqty and old_wp_tqty on updateWpInfo for the
     * caller.
     */
    private void updateWpProgByLb(DataRow mesWpContext,DataRow updateWpInfo){
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code",updateWpInfo.getString("org_code"));
        dataRow.setString("mo_code",updateWpInfo.getString("mo_code"));
        dataRow.setString("mo_tpwp_id",updateWpInfo.getString("mo_tpwp_id"));
        DataRow oldBsMoProgWpDataRow = (DataRow)updateWpInfo.getObject("bs_mo_prog_wp",DataRow.class);
        if(oldBsMoProgWpDataRow.existsAndNotEmpty("wu_code")
                && !"-".equals(oldBsMoProgWpDataRow.getString("wu_code"))){
            dataRow.setString("wu_code",oldBsMoProgWpDataRow.getString("wu_code"));
        }
        String sql = "select org_code, mo_code, seq, mo_tpwp_id, wu_code, wp_ld_stat, wp_mtld_stat, wp_pstld_stat, wp_stat, " +
                "is_cancel, std_cy, wp_tbdate, wp_tedate, wp_tqty, wp_psqty, wp_fpsqty, wp_ngqty, wp_ngqty_seq, wp_scqty, wp_rwqty, wp_mjqty, " +
                "wp_flqty, wp_clqty, tb_date, tb_user, tf_date, tf_user, tf_code, pspl_fst_rs\n" +
                " from bs_mo_prog_wp\n" +
                " where org_code =:org_code and mo_code =:mo_code and seq =:seq";
        // The row is looked up by org_code, mo_code and seq from the old row, not by the
        // parameters in dataRow.
        DataRow bsMoProgWpDataRow = masterDaoHelper.selectOne(sql, oldBsMoProgWpDataRow);

        DataRow moInfo = (DataRow) mesWpContext.getObject("mo_info", DataRow.class);
        DataRow wpInfo = (DataRow) mesWpContext.getObject("wp_info", DataRow.class);
        BigDecimal pQty = moInfo.getNumeric("p_qty");
        List<DataRow> finalLbList = (List<DataRow>) mesWpContext.getObject("final_lb_list", List.class);
        // With no final labels the method returns before any write, so neither the progress row
        // nor updateWpInfo changes.
        if(finalLbList.size() < 1){
            return;
        }
        // ngLbs only decides whether wp_ngqty_seq is incremented or reset to zero.
        List<DataRow> ngLbs = finalLbList.stream().filter(l->l.getInt("final_rs") == 0).collect(Collectors.toList());
        BigDecimal togetherProductQtys = BigDecimal.ZERO;
        BigDecimal firstPassQty = BigDecimal.ZERO;
        BigDecimal passQty = BigDecimal.ZERO;
        BigDecimal ngQty = BigDecimal.ZERO;
        BigDecimal wpRpQty = BigDecimal.ZERO ;
        BigDecimal wpMjQty = BigDecimal.ZERO ;
        BigDecimal wpSpQty = BigDecimal.ZERO ;
        BigDecimal wpRwQty = BigDecimal.ZERO ;
        BigDecimal lbClLbQtys = BigDecimal.ZERO ;
        BigDecimal smtSubQty = BigDecimal.ZERO ;
        List<String> lbCodeList = finalLbList.stream().map(obj -> obj.getString("lb_code")).collect(Collectors.toList());
        List<DataRowImpl> mesMoLbclDtDtos=new ArrayList<>(lbCodeList.size());
        // Lookups go in chunks of 500 codes so each IN list stays bounded.
        List<List<String>> grpList= BsUtils.splitList(lbCodeList,500);
        dataRow.setDate("before_date",moInfo.getDate("created_date"));
        // The created_date window runs from the MO's creation date to one day past the current
        // server time.
        dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(),1));
        for(List<String> grp:grpList){
            dataRow.setObject("lb_code",grp);
            sql="select lb_code from mes_mo_lbcl_dt mmld\n" +
                    " where mmld.lb_code in (:lb_code) and mmld.cl_mo_tpwp_id =:mo_tpwp_id and mmld.created_date between :before_date and :after_date";
            DataTable dataTable = masterDaoHelper.select(sql, dataRow);
            mesMoLbclDtDtos.addAll(dataTable.getRows());
        }
        // Only contains() is used on this list, so duplicate codes do not change any total.
        List<String> lbClCodeList = mesMoLbclDtDtos.stream().map(mesMoLbclDt->mesMoLbclDt.getString("lb_code")).collect(Collectors.toList());

        for(DataRow finalLb : finalLbList){
            // lbQty is lb_qty minus trans_qty, plus lbwp_cl_scrap_qty when the context has a
            // cl_code, plus ng_judge_qty for judge type 3. Example: lb_qty 10, trans_qty 2, scrap
            // 1 gives 9 into the total.
            BigDecimal lbQty = finalLb.getNumeric("lb_qty");
            if(finalLb.existsAndNotEmpty("trans_qty")){
                lbQty = NumberUtils.subtract(lbQty,finalLb.getNumeric("trans_qty"));
            }
            if(mesWpContext.existsAndNotEmpty("cl_code") && finalLb.existsAndNotEmpty("lbwp_cl_scrap_qty")){
                lbQty = NumberUtils.add(lbQty,finalLb.getNumeric("lbwp_cl_scrap_qty"));
            }
            if(finalLb.existsAndNotEmpty("lbwp_ng_judge_type") && finalLb.getInt("lbwp_ng_judge_type") == 3){
                lbQty = NumberUtils.add(lbQty,finalLb.getNumeric("ng_judge_qty"));
            }
            //累加总加工数
            togetherProductQtys = NumberUtils.add(togetherProductQtys, lbQty);
            //当前工序加工数量
            if (wpInfo.getString("mo_tpwp_id").equals(updateWpInfo.getString("mo_tpwp_id"))) {
                //通过数量
                if (finalLb.getInt("final_rs") == 1) {
                    passQty = NumberUtils.add(passQty, lbQty); //通过
                    firstPassQty = NumberUtils.add(firstPassQty, lbQty); //一次投入
                } else if (finalLb.getInt("final_rs") == 0) {
                    ngQty = NumberUtils.add(ngQty, lbQty); //不良数量
                }
                //存在重测/维修记录的条码不计入一次通过数量
                if (lbClCodeList.contains(finalLb.getString("lb_code")) && finalLb.getInt("final_rs") == 1) {
                    // This cancels the amount added at 97, so a label with a retest/repair record
                    // adds nothing to first pass.
                    firstPassQty = NumberUtils.subtract(firstPassQty, lbQty);
                }
                //报废数量
                if (mesWpContext.existsAndNotEmpty("cl_code") && finalLb.existsAndNotEmpty("lbwp_cl_scrap_qty")) {
                    wpSpQty = NumberUtils.add(wpSpQty, finalLb.getNumeric("lbwp_cl_scrap_qty"));
                    //若条码结论已完结 则折算的报废数量需要从通过数量回避掉
                    if (finalLb.getInt("final_rs") == 1) {
                        // The scrap was already added into lbQty, so a passed label gives it back.
                        // With lb_qty 10, trans_qty 2 and scrap 1, pass gets 9 - 1 = 8 and scrap
                        // gets 1, while the total still gets 9.
                        passQty = NumberUtils.subtract(passQty, finalLb.getNumeric("lbwp_cl_scrap_qty"));
                        if (lbClCodeList.contains(finalLb.getString("lb_code"))) {
                            firstPassQty = NumberUtils.subtract(firstPassQty, finalLb.getNumeric("lbwp_cl_scrap_qty"));
                        }
                    }
                }
                //不良判定数量按 ng_judge_type 分别累加
                if (finalLb.existsAndNotEmpty("lbwp_ng_judge_type")) {
                    BigDecimal ngJudgeQty = finalLb.getNumeric("ng_judge_qty");
                    if (finalLb.getInt("ng_judge_type") == 1) {
                        wpRpQty = NumberUtils.add(wpRpQty, ngJudgeQty);
                    } else if (finalLb.getInt("ng_judge_type") == 2) {
                        wpMjQty = NumberUtils.add(wpMjQty, ngJudgeQty);
                    } else if (finalLb.getInt("ng_judge_type") == 3) {
                        wpSpQty = NumberUtils.add(wpSpQty, ngJudgeQty);
                        if (finalLb.getInt("final_rs") == 1) {
                            // Same give-back for judge type 3, whose ng_judge_qty was added into
                            // lbQty at 88.
                            passQty = NumberUtils.subtract(passQty, ngJudgeQty);
                            if (lbClCodeList.contains(finalLb.getString("lb_code"))) {
                                firstPassQty = NumberUtils.subtract(firstPassQty, ngJudgeQty);
                            }
                        }
                    } else if (finalLb.getInt("ng_judge_type") == 4) {
                        wpRwQty = NumberUtils.add(wpRwQty, ngJudgeQty);
                    }
                }
                //不存在于重测/维修记录中的条码计入SMT未生产直接下线数量
                if (!lbClCodeList.contains(finalLb.getString("lb_code"))) {
                    // This uses the full lbQty, including the scrap and judge-type-3 amounts added
                    // above.
                    smtSubQty = NumberUtils.add(smtSubQty, lbQty);
                }
            }else{
                //累加通过数量
                passQty=NumberUtils.add(passQty,lbQty);
                //累加一次投入(都是一次投入)
                firstPassQty=NumberUtils.add(firstPassQty,lbQty);
            }
        }
        /* 更新工序进度 */
        BigDecimal wpFlqty = bsMoProgWpDataRow.getNumeric("wp_flqty");
        BigDecimal oldWpMjQty = bsMoProgWpDataRow.getNumeric("wp_mjqty");
        BigDecimal oldWpScQty = bsMoProgWpDataRow.getNumeric("wp_scqty");
        BigDecimal oldWpRwQty = bsMoProgWpDataRow.getNumeric("wp_rwqty");

        DataRow updateMoProgWp = DataRowImpl.create();
        updateMoProgWp.setObject("old_org_code", bsMoProgWpDataRow.getObject("org_code"));
        updateMoProgWp.setObject("old_mo_code", bsMoProgWpDataRow.getObject("mo_code"));
        updateMoProgWp.setObject("old_seq", bsMoProgWpDataRow.getObject("seq"));
        // The start date is written only on the first scan, when the row has none.
        if (bsMoProgWpDataRow.existsAndIsEmpty("wp_tbdate")) {
            updateMoProgWp.setDate("wp_tbdate", masterDaoHelper.getServerDateTime());
        }
        updateMoProgWp.setDate("wp_tedate", masterDaoHelper.getServerDateTime());
        updateMoProgWp.setObject("old_wp_flqty", bsMoProgWpDataRow.getObject("wp_flqty"));
        // Every new total is the value read at 45 plus this batch's amount.
        updateMoProgWp.setNumeric("wp_flqty", NumberUtils.add(wpFlqty, togetherProductQtys));
        updateMoProgWp.setObject("old_wp_tqty", bsMoProgWpDataRow.getObject("wp_tqty"));
        updateMoProgWp.setNumeric("wp_tqty", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_tqty"), togetherProductQtys));
        //更新一次投入数量
        updateMoProgWp.setObject("old_wp_fpsqty", bsMoProgWpDataRow.getObject("wp_fpsqty"));
        updateMoProgWp.setNumeric("wp_fpsqty", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_fpsqty"), firstPassQty));
        updateMoProgWp.setObject("old_wp_clqty", bsMoProgWpDataRow.getObject("wp_clqty"));
        updateMoProgWp.setNumeric("wp_clqty", NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_clqty"), lbClLbQtys));

        updateMoProgWp.setObject("old_wp_psqty", bsMoProgWpDataRow.getObject("wp_psqty"));
        updateMoProgWp.setNumeric("wp_psqty", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_psqty"), passQty));
        updateMoProgWp.setObject("old_wp_ngqty", bsMoProgWpDataRow.getObject("wp_ngqty"));
        updateMoProgWp.setNumeric("wp_ngqty", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_ngqty"), ngQty));
        if (wpInfo.getString("mo_tpwp_id").equals(updateWpInfo.getString("mo_tpwp_id"))) {
            updateMoProgWp.setObject("old_wp_ngqty_seq", bsMoProgWpDataRow.getObject("wp_ngqty_seq"));
            // Any NG label at the current process raises the counter by one, and a batch with none
            // resets it to zero, so it counts consecutive NG batches. Other processes leave it
            // untouched.
            if (ngLbs.size() > 0) {
                updateMoProgWp.setNumeric("wp_ngqty_seq", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_ngqty_seq"), BigDecimal.ONE));
            } else {
                updateMoProgWp.setNumeric("wp_ngqty_seq", BigDecimal.ZERO);
            }

        }
        updateMoProgWp.setObject("old_wp_mjqty", bsMoProgWpDataRow.getObject("wp_mjqty"));
        updateMoProgWp.setNumeric("wp_mjqty", NumberUtils.add(oldWpMjQty, wpMjQty));
        updateMoProgWp.setObject("old_wp_scqty", bsMoProgWpDataRow.getObject("wp_scqty"));
        updateMoProgWp.setNumeric("wp_scqty", NumberUtils.add(oldWpScQty, wpSpQty));
        updateMoProgWp.setObject("old_wp_rwqty", bsMoProgWpDataRow.getObject("wp_rwqty"));
        updateMoProgWp.setNumeric("wp_rwqty", NumberUtils.add(oldWpRwQty, wpRwQty));
        // The ceiling check applies only to processes that are not NG-deal processes. It runs
        // before the write at 224, so an exceeded ceiling throws and nothing is written.
        if ("n".equals(wpInfo.getString("is_ngdeal_wp"))) {
            // With cal_res_type 2 the scheduled p_qty of the highest seq for this process and work
            // unit replaces the MO's p_qty. When no row is found, the MO value stays.
            if (2 == moInfo.getInt("cal_res_type")) {
                sql="select bmpw.org_code, bmpw.mo_code, bmpw.seq, bmpw.mo_tpwp_id, bmpw.wu_code, bmpw.wp_ld_stat, bmpw.wp_mtld_stat, bmpw.wp_pstld_stat, bmpw.wp_stat, " +
                        "bmpw.is_cancel, bmpw.std_cy, bmpw.wp_tbdate, bmpw.wp_tedate, bmpw.wp_tqty, bmpw.wp_psqty, bmpw.wp_fpsqty, bmpw.wp_ngqty, bmpw.wp_ngqty_seq, " +
                        "bmpw.wp_scqty, bmpw.wp_rwqty, bmpw.wp_mjqty, bmpw.wp_flqty, bmpw.wp_clqty, bmpw.tb_date, bmpw.tb_user, bmpw.tf_date, " +
                        "bmpw.tf_user, bmpw.tf_code, bmpw.pspl_fst_rs, bmsw.p_qty\n" +
                        " from bs_mo_prog_wp bmpw\n" +
                        " left join bs_mo_sched_wp bmsw on bmpw.org_code = bmsw.org_code and bmpw.mo_code = bmsw.mo_code and bmpw.mo_tpwp_id = bmsw.mo_tpwp_id and bmpw.wu_code = bmsw.wu_code\n" +
                        " where bmpw.org_code =:org_code and bmpw.mo_code =:mo_code and bmpw.mo_tpwp_id =:mo_tpwp_id and bmpw.wu_code =:wu_code and bmpw.seq = (select max(bmpw1.seq) from bs_mo_prog_wp bmpw1 where bmpw1.org_code =:org_code and bmpw1.mo_code =:mo_code and bmpw1.mo_tpwp_id =:mo_tpwp_id and bmpw1.wu_code =:wu_code)";
                DataRow bsMoSchedWp = masterDaoHelper.selectOne(sql, bsMoProgWpDataRow);
                if (null != bsMoSchedWp) {
                    pQty = bsMoSchedWp.getNumeric("p_qty");
                }
            }
            //校验当前已生成的总数是否超过最大允许产出总量
            DataRow temp = mesLbScanCheckService.getBsMoProgWpTotal(bsMoProgWpDataRow);
            DataRow param = DataRowImpl.create();
            param.setString("org_code",moInfo.getString("org_code"));
            param.setString("phase_code",moInfo.getString("phase_code"));
            param.setNumeric("p_qty",pQty);
            BigDecimal totalProdHightLimit = getMaxPqty(param);
            BigDecimal allWpTqty = temp.getNumeric("wp_tqty");
            // When mesp0114 is 2, scrapped quantity is left out of the accumulated total before
            // comparing.
            int mesp0114 = bsPhasePrmService.getInt(param.getString("org_code"),param.getString("phase_code"),"mesp0114",true);
            if(2 == mesp0114){
                allWpTqty = NumberUtils.subtract(allWpTqty,temp.getNumeric("wp_scqty"));
            }
            // A null limit means no ceiling. Example: limit 1050, accumulated 1000, batch 60 gives
            // 1060, which throws.
            if (null != totalProdHightLimit && NumberUtils.greater(NumberUtils.add(allWpTqty, togetherProductQtys), totalProdHightLimit)) {
                if (Objects.equals(moInfo.getInt("cal_res_type"), 2)) {
                    // Message 0863 names the process code, while 0864 gives only the quantities.
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0863", new Object[]{updateWpInfo.getString("wp_code"), NumberUtils.add(allWpTqty, togetherProductQtys), totalProdHightLimit}));
                } else {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0864", new Object[]{NumberUtils.add(allWpTqty, togetherProductQtys), totalProdHightLimit}));
                }
            }
        }

        masterDaoHelper.updateTable("bs_mo_prog_wp", updateMoProgWp);

        /* 不良处理或批量质检工序: 将未完成的进度记录状态更新为2 */
        if (("y".equals(wpInfo.getString("is_ngdeal_wp")) || "y".equals(wpInfo.getString("is_bat_qc"))) && (bsMoProgWpDataRow.getInt("wp_stat") == 1 || bsMoProgWpDataRow.getInt("wp_stat") == 5)) {
            sql = "select org_code, mo_code, seq, wp_stat, tb_user\n" +
                    " from bs_mo_prog_wp\n" +
                    " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and (wp_stat = 1 or wp_stat = 5) and tf_code is null ";
            // The parameters come from wpInfo, so every open row of this process in the MO without
            // a tf_code is set to 2, not just the row updated above.
            DataTable dataTable = masterDaoHelper.select(sql, wpInfo);
            if (dataTable.isNotEmpty()) {
                for (DataRow bsMoProgWp : dataTable.getRows()) {
                    DataRow updateBsMoProgWp = DataRowImpl.create();
                    updateBsMoProgWp.setObject("old_org_code", bsMoProgWp.getObject("org_code"));
                    updateBsMoProgWp.setObject("old_mo_code", bsMoProgWp.getObject("mo_code"));
                    updateBsMoProgWp.setObject("old_seq", bsMoProgWp.getObject("seq"));
                    updateBsMoProgWp.setObject("old_wp_stat", bsMoProgWp.getObject("wp_stat"));
                    updateBsMoProgWp.setInt("wp_stat", 2);
                    // tb_user and tb_date are replaced only when the row read at 45 was in status
                    // 1.
                    if (bsMoProgWpDataRow.getInt("wp_stat") == 1) {
                        updateBsMoProgWp.setObject("old_tb_user", bsMoProgWp.getObject("tb_user"));
                        updateBsMoProgWp.setString("tb_user", requestHelper.getUser().getUserCode());
                        updateBsMoProgWp.setDate("tb_date", masterDaoHelper.getServerDateTime());
                    }
                    masterDaoHelper.updateTable("bs_mo_prog_wp", updateBsMoProgWp);
                }
            }
        }
        //处理SMT未生产直接下线数量
        updateWpInfo.setNumeric("cur_smt_subqty",smtSubQty);
        // This is the wp_tqty from before this update.
        updateWpInfo.setNumeric("old_wp_tqty", bsMoProgWpDataRow.getNumeric("wp_tqty"));
    }
    /**
     * 获取最大允许产出数量
     */
    public BigDecimal getMaxPqty(DataRow dataRow) {
        checkHelper.checkDataRow(dataRow, "org_code", 5L);
        checkHelper.checkDataRow(dataRow, "p_qty", 5L);
        BigDecimal pQty = dataRow.getNumeric("p_qty");
        String orgCode = dataRow.getString("org_code");
        String phaseCode = dataRow.getString("phase_code");
        int mes97 = bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0097", true);
        //无限制
        if (0 == mes97) {
            return null;
        }
        BigDecimal mes98 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0098", true);
        BigDecimal mes99 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0099", true);
        // mesp0099 is a whole-number percent, so 3 becomes 0.03.
        mes99 = NumberUtils.divide(mes99, 100);
        if (1 == mes97) {
            return pQty;
        } else if (2 == mes97) {// 数量
            return NumberUtils.add(mes98, pQty);
        } else if (3 == mes97) {// 百分比
            return NumberUtils.add(pQty, NumberUtils.multiply(pQty, mes99));

        } else if (4 == mes97) {// 数量与百分比取较大值
            return NumberUtils.greater(NumberUtils.add(pQty, mes98), NumberUtils.add(pQty, NumberUtils.multiply(pQty, mes99))) ?
                    NumberUtils.add(pQty, mes98) : NumberUtils.add(pQty, NumberUtils.multiply(pQty, mes99));
        } else {
            return pQty;
        }

    }
}
