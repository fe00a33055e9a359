package com.renvevex.ims.common.service.mas.reportworkmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Updates process progress for a work order from QC-returned lots.
 */
public class MasQcReturnService extends BaseService {
    @Autowired
    private MasReportWorkPublicFunService masReportWorkPublicFunService;
    /**
     * 按批次列表更新工单工序进度
     */
    private void updateWpProgByLb( DataRow mesWpContext, DataRow updateWpInfo) {
        // Key of the progress row being updated, also reused as the parameter row for the later
        // queries.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", updateWpInfo.getString("org_code"));
        dataRow.setString("mo_code", updateWpInfo.getString("mo_code"));
        dataRow.setString("mo_tpwp_id", updateWpInfo.getString("mo_tpwp_id"));
        String sql = "select * from bs_mo_prog_wp\n" +
                " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id";
        DataRow bsMoProgWpDataRow = masterDaoHelper.selectOne(sql, mesWpContext);
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        BigDecimal pQty = moInfo.getNumeric("p_qty");
        List<DataRow> finalLbList = new ArrayList<DataRow>(16);
        DataTable listTable = mesWpContext.getObject("lb_list", DataTable.class);
        for (int i = 0; i < listTable.size(); i++) {
            DataRow lbRow = listTable.get(i);
            DataRow checkRow = new DataRowImpl();
            String lbSql ="select a.*,b.heat_code,b.heat_lotno,b.wp_pass_qty,b.lb_is_out,b.scrap_type,b.isrp_tpwp \n" +
                    ",b.rp_code,b.lb_stat,b.wp_flow_stat \n" +
                    "from mes_mo_lb a left join mes_mo_lb_mas b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" +
                    " and a.lb_code = b.lb_code  where a.lb_code =:lb_code and a.org_code =:org_code and a.mo_code =:mo_code";
            checkRow.setString("lb_code", lbRow.getString("lb_code"));
            checkRow.setString("org_code", moInfo.getString("org_code"));
            checkRow.setString("mo_code", moInfo.getString("mo_code"));
            DataRow lbData = masterDaoHelper.selectOne(lbSql, checkRow);
            // One unknown lot aborts the whole batch before any totals are written.
            if (null == lbData) {
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(checkRow,
                        new String[] { "lb_code", "org_code" }));
            }
            // Copy the lot's judge type under the lbwp_ key so the check at the judging step sees
            // it.
            lbData.setInt("lbwp_ng_judge_type", lbData.getInt("ng_judge_type"));
            finalLbList.add(lbData);
        }
        // An empty lb_list leaves the progress row untouched, and no dates are stamped.
        if (finalLbList.size() < 1) {
            return;
        }
        //不良批次
        List<DataRow> ngLbs = finalLbList.stream().filter(l -> l.getInt("wp_rs") == 0).collect(Collectors.toList());

        //一起生产批次
        BigDecimal togetherProductQtys = BigDecimal.ZERO;
        //初次加工合格量
        BigDecimal firstPassQty = BigDecimal.ZERO;
        BigDecimal passQty = BigDecimal.ZERO;
        BigDecimal ngQty = BigDecimal.ZERO;
        BigDecimal wpRpQty = BigDecimal.ZERO;
        BigDecimal wpMjQty = BigDecimal.ZERO;
        BigDecimal wpSpQty = BigDecimal.ZERO;
        BigDecimal wpRwQty = BigDecimal.ZERO;
        BigDecimal lbClLbQtys = BigDecimal.ZERO;
        // The collected lot codes are bound to the IN clause of the parallel-lot query.
        List<String> lbCodeList = finalLbList.stream().map(obj -> obj.getString("lb_code")).collect(Collectors.toList());
        dataRow.setObject("lb_code", lbCodeList);
        // 查询并联批次
        sql = "select * from mes_mo_lbcl_dt mmld\n" +
                " left join mes_mo_lbcl mml on mml.lbcl_id = mmld.lbcl_id\n" +
                " where mml.org_code =:org_code and mml.mo_code =:mo_code and mml.lb_code in (:lb_code) " +
                "and cl_mo_tpwp_id =:mo_tpwp_id";
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        List<DataRowImpl> mesMoLbclDtDtos = dataTable.getRows();
        for (DataRow finalLb : finalLbList) {
            if (finalLb.existsAndNotEmpty("trans_qty")) {
                // Net each lot of its transferred quantity first, in place in finalLbList, so
                // every later total uses it. For example, lb_qty 100 with trans_qty 30 is counted
                // as 70.
                finalLb.setNumeric("lb_qty", NumberUtils.subtract(finalLb.getNumeric("lb_qty"),
                        finalLb.getNumeric("trans_qty")));
            }
            togetherProductQtys = NumberUtils.add(togetherProductQtys, finalLb.getNumeric("lb_qty"));
            // When the process being updated is not the current one, every lot counts as passed
            // and first-pass, whatever its wp_rs.
            if (!wpInfo.getString("mo_tpwp_id").equals(updateWpInfo.getString("mo_tpwp_id"))) {
                //更新的不是当前工序
                passQty = NumberUtils.add(passQty, finalLb.getNumeric("lb_qty"));
                firstPassQty = NumberUtils.add(firstPassQty, finalLb.getNumeric("lb_qty"));
            } else {
                //更新的是当前工序
                if (finalLb.getInt("wp_rs") == 1) {
                    passQty = NumberUtils.add(passQty, finalLb.getNumeric("lb_qty"));
                    firstPassQty = NumberUtils.add(firstPassQty, finalLb.getNumeric("lb_qty"));
                } else if (finalLb.getInt("wp_rs") == 0) { //工序结果不合格
                    ngQty = NumberUtils.add(ngQty, finalLb.getNumeric("lb_qty"));
                }
            }
            // Lots that appear in a parallel-lot record for this process are counted into
            // lbClLbQtys, which is later taken off wp_clqty.
            List<DataRow> temp = mesMoLbclDtDtos.stream().filter(m -> m.getString("lb_code").equals(finalLb.getString("lb_code"))).collect(Collectors.toList());
            //工序中并联批次处理
            if (temp.size() > 0) {
                lbClLbQtys = NumberUtils.add(lbClLbQtys, finalLb.getNumeric("lb_qty"));
                if (finalLb.getInt("wp_rs") == 1) {
                    // A passed parallel lot was added to firstPassQty above and is removed again
                    // here. Passing lots of 70 and 30 where the 30 is parallel give first-pass 70
                    // but pass 100.
                    firstPassQty = NumberUtils.subtract(firstPassQty, finalLb.getNumeric("lb_qty"));
                }
            }
            if (finalLb.existsAndNotEmpty("lbwp_ng_judge_type")) {

                // The judged quantity falls back to the lot's whole quantity when no
                // lbwp_ng_judge_qty is set.
                BigDecimal lbwpNgJudgeQty = finalLb.existsAndNotEmpty("lbwp_ng_judge_qty") ? finalLb.getNumeric("lbwp_ng_judge_qty") : finalLb.getNumeric("lb_qty");
                if (finalLb.getInt("lbwp_ng_judge_type") == 1) {
                    wpRpQty = NumberUtils.add(wpRpQty, lbwpNgJudgeQty);
                } else if (finalLb.getInt("lbwp_ng_judge_type") == 2) {
                    wpMjQty = NumberUtils.add(wpMjQty, lbwpNgJudgeQty);
                } else if (finalLb.getInt("lbwp_ng_judge_type") == 3) {
                    // Type 3 adds the judged quantity to wp_scqty. For a lot with wp_rs 1 it also
                    // takes that quantity back out of pass, and out of first-pass when the lot is
                    // parallel.
                    wpSpQty = NumberUtils.add(wpSpQty, lbwpNgJudgeQty);
                    if (finalLb.getInt("wp_rs") == 1) {
                        passQty = NumberUtils.subtract(passQty, lbwpNgJudgeQty);
                        if (temp.size() > 0) {
                            firstPassQty = NumberUtils.subtract(firstPassQty, lbwpNgJudgeQty);
                        }
                    }
                } else if (finalLb.getInt("lbwp_ng_judge_type") == 4) {
                    wpRwQty = NumberUtils.add(wpRwQty, lbwpNgJudgeQty);
                }
            }
        }
        BigDecimal wpFlqty = bsMoProgWpDataRow.getNumeric("wp_flqty");
        BigDecimal wpTqty = bsMoProgWpDataRow.getNumeric("wp_tqty");
        BigDecimal oldWpMjQty = bsMoProgWpDataRow.getNumeric("wp_mjqty");
        BigDecimal oldWpScQty = bsMoProgWpDataRow.getNumeric("wp_scqty");
        BigDecimal oldWpRwQty = bsMoProgWpDataRow.getNumeric("wp_rwqty");
        DataRow updateMoProgWp = DataRowImpl.create();
        // The old_ keys carry the values read from the progress row alongside the new ones passed
        // to updateTable.
        updateMoProgWp.setObject("old_org_code", bsMoProgWpDataRow.getObject("org_code"));
        updateMoProgWp.setObject("old_mo_code", bsMoProgWpDataRow.getObject("mo_code"));
        updateMoProgWp.setObject("old_seq", bsMoProgWpDataRow.getObject("seq"));
        // 第一次进入当前工序
        if(bsMoProgWpDataRow.existsAndIsEmpty("wp_tbdate")) {
            updateMoProgWp.setDate("wp_tbdate", masterDaoHelper.getServerDateTime());
        }
        updateMoProgWp.setDate("wp_tedate", masterDaoHelper.getServerDateTime());
        updateMoProgWp.setObject("old_wp_flqty", bsMoProgWpDataRow.getObject("wp_flqty"));
        updateMoProgWp.setNumeric("wp_flqty", NumberUtils.add(wpFlqty, togetherProductQtys));
        updateMoProgWp.setObject("old_wp_tqty", bsMoProgWpDataRow.getObject("wp_tqty"));
        updateMoProgWp.setNumeric("wp_tqty", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_tqty"), togetherProductQtys));
        updateMoProgWp.setObject("old_wp_fpsqty", bsMoProgWpDataRow.getObject("wp_fpsqty"));
        updateMoProgWp.setNumeric("wp_fpsqty", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_fpsqty"), firstPassQty));
        updateMoProgWp.setObject("old_wp_clqty", bsMoProgWpDataRow.getObject("wp_clqty"));
        updateMoProgWp.setNumeric("wp_clqty", NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_clqty"), lbClLbQtys));
        updateMoProgWp.setObject("old_wp_psqty", bsMoProgWpDataRow.getObject("wp_psqty"));
        updateMoProgWp.setNumeric("wp_psqty", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_psqty"), passQty));
        updateMoProgWp.setObject("old_wp_ngqty", bsMoProgWpDataRow.getObject("wp_ngqty"));
        updateMoProgWp.setNumeric("wp_ngqty", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_ngqty"), ngQty));
        updateMoProgWp.setObject("old_wp_ngqty_seq", bsMoProgWpDataRow.getObject("wp_ngqty_seq"));
        // wp_ngqty_seq goes up by one when any lot failed, and is reset to zero when none did.
        if (ngLbs.size() > 0) {
            updateMoProgWp.setNumeric("wp_ngqty_seq", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_ngqty_seq"), BigDecimal.ONE));
        }else{
            updateMoProgWp.setNumeric("wp_ngqty_seq",  BigDecimal.ZERO);
        }
        //工序进度状态
        if ( ( "y".equals(wpInfo.getString("is_ngdeal_wp")) || "y".equals(wpInfo.getString("is_bat_qc")) ) &&
                (bsMoProgWpDataRow.getInt("wp_stat") == 1 || bsMoProgWpDataRow.getInt("wp_stat") == 5)) {
            updateMoProgWp.setObject("old_wp_stat", bsMoProgWpDataRow.getObject("wp_stat"));
            updateMoProgWp.setInt("wp_stat", 2);
            updateMoProgWp.setObject("old_tb_user", bsMoProgWpDataRow.getObject("tb_user"));
            updateMoProgWp.setString("tb_user", requestHelper.getUser().getUserCode());
            updateMoProgWp.setDate("tb_date", masterDaoHelper.getServerDateTime());
        }
        // This check runs after the status-2 step and can override it with 4. It compares the new
        // wp_tqty total against the order's p_qty, and only when cal_res_type is 1.
        if (NumberUtils.greaterEqual(updateMoProgWp.getNumeric("wp_tqty"), pQty)&& moInfo.getInt("cal_res_type")==1) {
            updateMoProgWp.setObject("old_wp_stat", bsMoProgWpDataRow.getObject("wp_stat"));
            updateMoProgWp.setInt("wp_stat", 4);
        }
        updateMoProgWp.setObject("old_wp_mjqty", bsMoProgWpDataRow.getObject("wp_mjqty"));
        updateMoProgWp.setNumeric("wp_mjqty", NumberUtils.add(oldWpMjQty, wpMjQty));
        updateMoProgWp.setObject("old_wp_scqty", bsMoProgWpDataRow.getObject("wp_scqty"));
        updateMoProgWp.setNumeric("wp_scqty", NumberUtils.add(oldWpScQty, wpSpQty));
        updateMoProgWp.setObject("old_wp_rwqty", bsMoProgWpDataRow.getObject("wp_rwqty"));
        updateMoProgWp.setNumeric("wp_rwqty", NumberUtils.add(oldWpRwQty, wpRwQty));

        // The production ceiling is checked only for processes that are not NG-handling. The
        // exception is thrown before updateTable, so an over-limit report writes nothing.
        if ("n".equals(wpInfo.getString("is_ngdeal_wp"))) {
            // For cal_res_type 2, the planned quantity comes from the uncancelled schedule row
            // when one exists, and from the order otherwise.
            if(2==moInfo.getInt("cal_res_type")){
                sql="select bmsw.p_qty from bs_mo_sched_wp bmsw where bmsw.org_code =:org_code and bmsw.mo_code =:mo_code " +
                        "and bmsw.mo_tpwp_id =:mo_tpwp_id and bmsw.is_cancel = 'n'";
                DataRow bsMoSchedWp = masterDaoHelper.selectOne(sql, bsMoProgWpDataRow);
                if(null!=bsMoSchedWp){
                    pQty=bsMoSchedWp.getNumeric("p_qty");
                }
            }
            DataRow temp=getBsMoProgWpTotal(dataRow);
            DataRow param=DataRowImpl.create();
            param.setString("org_code",moInfo.getString("org_code"));
            param.setString("phase_code",moInfo.getString("phase_code"));
            param.setNumeric("p_qty",pQty);
            BigDecimal totalProdHightLimit= masReportWorkPublicFunService.getMaxPqty(param);
            BigDecimal allWpTqty=temp.getNumeric("wp_tqty");
            // A null ceiling skips the check. A report is rejected when the total so far plus this
            // batch exceeds the ceiling.
            if(null!=totalProdHightLimit&&NumberUtils.greater(NumberUtils.add(allWpTqty,togetherProductQtys),totalProdHightLimit)){
                if(Objects.equals(moInfo.getInt("cal_res_type"),2)){
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0863",NumberUtils.add(allWpTqty,togetherProductQtys),totalProdHightLimit));
                }else{
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0864",NumberUtils.add(allWpTqty,togetherProductQtys),totalProdHightLimit));
                }
            }
        }
        masterDaoHelper.updateTable("bs_mo_prog_wp", updateMoProgWp);
    }
}
