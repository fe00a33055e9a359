package com.renvevex.ims.common.service.mas.wpmanage;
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
public class MasLbScanSubmitService extends BaseService {

    @Autowired
    private MasLbScanCheckService masLbScanCheckService;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    //region private methods 私有方法

    private void updateWpProgByLb(DataRow mesWpContext, DataRow updateWpInfo) {

        String sql;
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", updateWpInfo.getString("org_code"));
        dataRow.setString("mo_code", updateWpInfo.getString("mo_code"));
        dataRow.setString("mo_tpwp_id", updateWpInfo.getString("mo_tpwp_id"));

        DataRow oldBsMoProgWpDataRow = updateWpInfo.getObject("bs_mo_prog_wp", DataRow.class);
        if (oldBsMoProgWpDataRow.existsAndNotEmpty("wu_code") && !"-".equals(oldBsMoProgWpDataRow.getString("wu_code"))) {
            dataRow.setString("wu_code", oldBsMoProgWpDataRow.getString("wu_code"));
        }

        sql = "select org_code, mo_code, seq, mo_tpwp_id, wu_code, wp_ld_stat, wp_mtld_stat, wp_pstld_stat, wp_stat, is_cancel, std_cy, wp_tbdate, wp_tedate, wp_tqty, wp_psqty, wp_fpsqty, wp_ngqty, wp_ngqty_seq, wp_scqty, wp_rwqty, wp_mjqty, wp_flqty, wp_clqty, tb_date, tb_user, tf_date, tf_user, tf_code, pspl_fst_rs\n" +
                " from bs_mo_prog_wp\n" +
                " where org_code =:org_code and mo_code =:mo_code and seq =:seq";
        // The row is read again by its key so the increments build on the stored counts, not on
        // the copy passed in.
        DataRow bsMoProgWpDataRow = masterDaoHelper.selectOne(sql, oldBsMoProgWpDataRow);

        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        BigDecimal pQty = moInfo.getNumeric("p_qty");


        List<DataRow> finalLbList = mesWpContext.getObject("final_lb_list", List.class);

        // 判断是否有批次
        if (finalLbList.size() < 1) {
            return;
        }

        List<DataRow> ngLbs = finalLbList.stream().filter(l -> l.getInt("final_rs") == 0).collect(Collectors.toList());

        BigDecimal togetherProductQtys = BigDecimal.ZERO;
        BigDecimal firstPassQty = BigDecimal.ZERO;
        BigDecimal passQty = BigDecimal.ZERO;
        BigDecimal ngQty = BigDecimal.ZERO;
        BigDecimal wpRpQty = BigDecimal.ZERO;
        BigDecimal wpMjQty = BigDecimal.ZERO;
        BigDecimal wpSpQty = BigDecimal.ZERO;
        BigDecimal wpRwQty = BigDecimal.ZERO;
        BigDecimal lbClLbQtys = BigDecimal.ZERO;
        BigDecimal smtSubQty = BigDecimal.ZERO;
        List<String> lbCodeList = finalLbList.stream().map(obj -> obj.getString("lb_code")).collect(Collectors.toList());
        List<DataRowImpl> mesMoLbclDtDtos = new ArrayList<>(lbCodeList.size());
        // The lot codes are queried in groups of 500 so each IN list stays bounded.
        List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
        // Only rework records created between the order's creation and one day past the server
        // time are counted.
        dataRow.setDate("before_date", moInfo.getDate("created_date"));
        dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        for (List<String> grp : grpList) {
            dataRow.setObject("lb_code", grp);
            sql = "select lb_code from mes_mo_lbcl_dt mmld\n" +
                    " where mmld.lb_code in (:lb_code) and mmld.cl_mo_tpwp_id =:mo_tpwp_id and mmld.created_date between :before_date and :after_date";
            DataTable dataTable = masterDaoHelper.select(sql, dataRow);
            mesMoLbclDtDtos.addAll(dataTable.getRows());
        }
        List<String> lbClCodeList = mesMoLbclDtDtos.stream().map(mesMoLbclDt -> mesMoLbclDt.getString("lb_code")).collect(Collectors.toList());

        // Each lot's lb_qty is rewritten in place on the shared context rows, so running this loop
        // twice over the same list would apply the adjustments twice. Example: lb_qty 100,
        // trans_qty 10 and scrap 5 gives 95.
        for (DataRow finalLb : finalLbList) {
            if (finalLb.existsAndNotEmpty("trans_qty")) {
                finalLb.setNumeric("lb_qty", NumberUtils.subtract(finalLb.getNumeric("lb_qty"), finalLb.getNumeric("trans_qty")));
            }

            if (mesWpContext.existsAndNotEmpty("cl_code") && finalLb.existsAndNotEmpty("lbwp_cl_scrap_qty")) {
                finalLb.setNumeric("lb_qty", NumberUtils.add(finalLb.getNumeric("lb_qty"), finalLb.getNumeric("lbwp_cl_scrap_qty")));
            }

            if (finalLb.existsAndNotEmpty("lbwp_ng_judge_type") && finalLb.getInt("lbwp_ng_judge_type") == 3) {
                finalLb.setNumeric("lb_qty", NumberUtils.add(finalLb.getNumeric("lb_qty"), finalLb.getNumeric("ng_judge_qty")));
            }

            //本次投产批次总数
            togetherProductQtys = NumberUtils.add(togetherProductQtys, finalLb.getNumeric("lb_qty"));
            //拆批的加到一次良品数去
            if (!wpInfo.getString("mo_tpwp_id").equals(updateWpInfo.getString("mo_tpwp_id"))) {
                passQty = NumberUtils.add(passQty, finalLb.getNumeric("lb_qty"));
                firstPassQty = NumberUtils.add(firstPassQty, finalLb.getNumeric("lb_qty"));
            } else if (finalLb.getInt("final_rs") == 1) {
                //工序良品数
                passQty = NumberUtils.add(passQty, finalLb.getNumeric("lb_qty"));
                firstPassQty = NumberUtils.add(firstPassQty, finalLb.getNumeric("lb_qty"));
            } else if (finalLb.getInt("final_rs") == 0) {
                //工序不良品数
                ngQty = NumberUtils.add(ngQty, finalLb.getNumeric("lb_qty"));
            }
            //重工批次不计入一次良品数
            if (lbClCodeList.contains(finalLb.getString("lb_code")) && finalLb.getInt("final_rs") == 1) {
                firstPassQty = NumberUtils.subtract(firstPassQty, finalLb.getNumeric("lb_qty"));
            }

            // Scrap recorded while the lot was in rework counts as process scrap. For a passed lot
            // it is taken back out of the pass count.
            if (mesWpContext.existsAndNotEmpty("cl_code") && finalLb.existsAndNotEmpty("lbwp_cl_scrap_qty")) {
                wpSpQty = NumberUtils.add(wpSpQty, finalLb.getNumeric("lbwp_cl_scrap_qty"));
                if (finalLb.getInt("final_rs") == 1) {
                    passQty = NumberUtils.subtract(passQty, finalLb.getNumeric("lbwp_cl_scrap_qty"));
                    if (lbClCodeList.contains(finalLb.getString("lb_code"))) {
                        firstPassQty = NumberUtils.subtract(firstPassQty, finalLb.getNumeric("lbwp_cl_scrap_qty"));
                    }
                }
            }

            // Judge types: 2 adds to wp_mjqty, 3 to scrap, and 4 to wp_rwqty. Type 3 is also taken
            // out of pass for a passed lot, just as scrap is above.
            if (finalLb.existsAndNotEmpty("lbwp_ng_judge_type")) {
                BigDecimal ngJudgeQty = finalLb.getNumeric("ng_judge_qty");
                if (finalLb.getInt("ng_judge_type") == 1) {
                    wpRpQty = NumberUtils.add(wpRpQty, ngJudgeQty);
                } else if (finalLb.getInt("ng_judge_type") == 2) {
                    wpMjQty = NumberUtils.add(wpMjQty, ngJudgeQty);
                } else if (finalLb.getInt("ng_judge_type") == 3) {

                    wpSpQty = NumberUtils.add(wpSpQty, ngJudgeQty);

                    if (finalLb.getInt("final_rs") == 1) {
                        passQty = NumberUtils.subtract(passQty, ngJudgeQty);
                        if (lbClCodeList.contains(finalLb.getString("lb_code"))) {
                            firstPassQty = NumberUtils.subtract(firstPassQty, ngJudgeQty);
                        }
                    }
                } else if (finalLb.getInt("ng_judge_type") == 4) {
                    wpRwQty = NumberUtils.add(wpRwQty, ngJudgeQty);
                }
            }
            //以下是判断是否前站重工的批次，如果不为重工则转出良品数
            if (!lbClCodeList.contains(finalLb.getString("lb_code"))) {
                smtSubQty = NumberUtils.add(smtSubQty, finalLb.getNumeric("lb_qty"));
            }
        }
        BigDecimal wpFlqty = bsMoProgWpDataRow.getNumeric("wp_flqty");
        BigDecimal oldWpMjQty = bsMoProgWpDataRow.getNumeric("wp_mjqty");
        BigDecimal oldWpScQty = bsMoProgWpDataRow.getNumeric("wp_scqty");
        BigDecimal oldWpRwQty = bsMoProgWpDataRow.getNumeric("wp_rwqty");
        DataRow updateMoProgWp = DataRowImpl.create();
        updateMoProgWp.setObject("old_org_code", bsMoProgWpDataRow.getObject("org_code"));
        updateMoProgWp.setObject("old_mo_code", bsMoProgWpDataRow.getObject("mo_code"));
        updateMoProgWp.setObject("old_seq", bsMoProgWpDataRow.getObject("seq"));
        // The start date is set only on the first submission. The end date moves forward on every
        // submission.
        if (bsMoProgWpDataRow.existsAndIsEmpty("wp_tbdate")) {
            updateMoProgWp.setDate("wp_tbdate", masterDaoHelper.getServerDateTime());
        }
        updateMoProgWp.setDate("wp_tedate", masterDaoHelper.getServerDateTime());
        updateMoProgWp.setObject("old_wp_flqty", bsMoProgWpDataRow.getObject("wp_flqty"));
        // Each stored count is written together with its value as read above, under the matching
        // old_ key.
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
        // wp_ngqty_seq grows by one for each submission that has any NG lot and drops to zero on
        // any submission without one. Example: 2 becomes 3, then 0.
        if (ngLbs.size() > 0) {
            updateMoProgWp.setNumeric("wp_ngqty_seq", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_ngqty_seq"), BigDecimal.ONE));
        } else {
            updateMoProgWp.setNumeric("wp_ngqty_seq", BigDecimal.ZERO);
        }

        updateMoProgWp.setObject("old_wp_mjqty", bsMoProgWpDataRow.getObject("wp_mjqty"));
        updateMoProgWp.setNumeric("wp_mjqty", NumberUtils.add(oldWpMjQty, wpMjQty));
        updateMoProgWp.setObject("old_wp_scqty", bsMoProgWpDataRow.getObject("wp_scqty"));
        updateMoProgWp.setNumeric("wp_scqty", NumberUtils.add(oldWpScQty, wpSpQty));

        updateMoProgWp.setObject("old_wp_rwqty", bsMoProgWpDataRow.getObject("wp_rwqty"));
        updateMoProgWp.setNumeric("wp_rwqty", NumberUtils.add(oldWpRwQty, wpRwQty));

        // The quantity cap is checked only for processes that are not NG-handling processes.
        if ("n".equals(wpInfo.getString("is_ngdeal_wp"))) {
            // With cal_res_type 2, the cap is based on the scheduled p_qty of the highest seq row
            // for this process and work unit. If no such row exists, the order's p_qty stays.
            if (2 == moInfo.getInt("cal_res_type")) {
                sql = "select bmpw.org_code, bmpw.mo_code, bmpw.seq, bmpw.mo_tpwp_id, bmpw.wu_code, bmpw.wp_ld_stat, bmpw.wp_mtld_stat, bmpw.wp_pstld_stat, bmpw.wp_stat, bmpw.is_cancel, bmpw.std_cy, bmpw.wp_tbdate, bmpw.wp_tedate, bmpw.wp_tqty, bmpw.wp_psqty, bmpw.wp_fpsqty, bmpw.wp_ngqty, bmpw.wp_ngqty_seq, bmpw.wp_scqty, bmpw.wp_rwqty, bmpw.wp_mjqty, bmpw.wp_flqty, bmpw.wp_clqty, bmpw.tb_date, bmpw.tb_user, bmpw.tf_date, bmpw.tf_user, bmpw.tf_code, bmpw.pspl_fst_rs, bmsw.p_qty\n" +
                        " from bs_mo_prog_wp bmpw\n" +
                        " left join bs_mo_sched_wp bmsw on bmpw.org_code = bmsw.org_code and bmpw.mo_code = bmsw.mo_code and bmpw.mo_tpwp_id = bmsw.mo_tpwp_id and bmpw.wu_code = bmsw.wu_code\n" +
                        " where bmpw.org_code =:org_code and bmpw.mo_code =:mo_code and bmpw.mo_tpwp_id =:mo_tpwp_id and bmpw.wu_code =:wu_code and bmpw.seq = (select max(bmpw1.seq) from bs_mo_prog_wp bmpw1 where bmpw1.org_code =:org_code and bmpw1.mo_code =:mo_code and bmpw1.mo_tpwp_id =:mo_tpwp_id and bmpw1.wu_code =:wu_code)";

                DataRow bsMoSchedWp = masterDaoHelper.selectOne(sql, bsMoProgWpDataRow);
                if (null != bsMoSchedWp) {
                    pQty = bsMoSchedWp.getNumeric("p_qty");
                }
            }

            DataRow temp = masLbScanCheckService.getBsMoProgWpTotal(bsMoProgWpDataRow);
            DataRow param = DataRowImpl.create();
            param.setString("org_code", moInfo.getString("org_code"));
            param.setString("phase_code", moInfo.getString("phase_code"));
            param.setNumeric("p_qty", pQty);
            BigDecimal totalProdHightLimit = getMaxPqty(param);
            BigDecimal allWpTqty = temp.getNumeric("wp_tqty");
            // When mesp0114 is 2, scrap already recorded is taken off the total input before the
            // cap is compared.
            int mesp0114 = bsPhasePrmService.getInt(param.getString("org_code"), param.getString("phase_code"), "mesp0114", true);
            if (2 == mesp0114) {
                allWpTqty = NumberUtils.subtract(allWpTqty, temp.getNumeric("wp_scqty"));
            }
            // A null limit means mesp0097 is 0, so there is no cap. The comparison is strict, so
            // reaching the limit exactly is allowed. Example: 950 already in, 60 now and a limit
            // of 1000 gives 1010, which throws. The throw comes before the update below, so this
            // row keeps its old counts.
            if (null != totalProdHightLimit && NumberUtils.greater(NumberUtils.add(allWpTqty, togetherProductQtys), totalProdHightLimit)) {
                if (Objects.equals(moInfo.getInt("cal_res_type"), 2)) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0863", new Object[]{updateWpInfo.getString("wp_code"), NumberUtils.add(allWpTqty, togetherProductQtys), totalProdHightLimit}));
                } else {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0864", new Object[]{NumberUtils.add(allWpTqty, togetherProductQtys), totalProdHightLimit}));
                }
            }

        }


        masterDaoHelper.updateTable("bs_mo_prog_wp", updateMoProgWp);
        // After the update, open rows for this process are moved to status 2. Open rows are those
        // with status 1 or 5 and no tf_code. The test uses the status read before this submission.
        if (("y".equals(wpInfo.getString("is_ngdeal_wp")) || "y".equals(wpInfo.getString("is_bat_qc"))) && (bsMoProgWpDataRow.getInt("wp_stat") == 1 || bsMoProgWpDataRow.getInt("wp_stat") == 5)) {
            sql = "select org_code, mo_code, seq, wp_stat, tb_user\n" +
                    " from bs_mo_prog_wp\n" +
                    " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and (wp_stat = 1 or wp_stat = 5) and tf_code is null ";
            DataTable dataTable = masterDaoHelper.select(sql, wpInfo);
            if (dataTable.isNotEmpty()) {
                for (DataRow bsMoProgWp : dataTable.getRows()) {
                    DataRow updateBsMoProgWp = DataRowImpl.create();
                    updateBsMoProgWp.setObject("old_org_code", bsMoProgWp.getObject("org_code"));
                    updateBsMoProgWp.setObject("old_mo_code", bsMoProgWp.getObject("mo_code"));
                    updateBsMoProgWp.setObject("old_seq", bsMoProgWp.getObject("seq"));
                    updateBsMoProgWp.setObject("old_wp_stat", bsMoProgWp.getObject("wp_stat"));
                    updateBsMoProgWp.setInt("wp_stat", 2);
                    //完工
                    if (bsMoProgWpDataRow.getInt("wp_stat") == 1) {
                        updateBsMoProgWp.setObject("old_tb_user", bsMoProgWp.getObject("tb_user"));
                        updateBsMoProgWp.setString("tb_user", requestHelper.getUser().getUserCode());
                        updateBsMoProgWp.setDate("tb_date", masterDaoHelper.getServerDateTime());
                    }

                    masterDaoHelper.updateTable("bs_mo_prog_wp", updateBsMoProgWp);
                }
            }
        }
    }

    //endregion


    /**
     * 获得制令单当前工序可生产最大数量
     */
    private BigDecimal getMaxPqty(DataRow dataRow) {
        checkHelper.checkDataRow(dataRow, "org_code", 5L);
        checkHelper.checkDataRow(dataRow, "p_qty", 5L);

        BigDecimal pQty = dataRow.getNumeric("p_qty");

        BigDecimal iRet;

        int mes97;
        BigDecimal mes98;
        BigDecimal mes99;

        String orgCode = dataRow.getString("org_code");
        String phaseCode = dataRow.getString("phase_code");

        mes97 = bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0097", true);
        if (0 == mes97) {
            return null;
        }

        mes98 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0098", true);

        mes99 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0099", true);
        // mesp0099 is stored as a percentage, so 10 becomes 0.1 here.
        mes99 = NumberUtils.divide(mes99, 100);

        if (1 == mes97) {
            //在数量
            iRet = pQty;
        } else if (2 == mes97) {
            //加固定数量
            iRet = NumberUtils.add(mes98, pQty);
        } else if (3 == mes97) {
            //在百分比
            iRet = NumberUtils.add(pQty, NumberUtils.multiply(pQty, mes99));
        } else if (4 == mes97) {
            //取最大
            //第一个值
            BigDecimal first = NumberUtils.add(pQty, mes98);
            //第二个值
            BigDecimal secode = NumberUtils.add(pQty, NumberUtils.multiply(pQty, mes99));
            // On a tie the percentage value is returned, which is the same number.
            iRet = NumberUtils.greater(first, secode) ? first : secode;
        } else {

            return pQty;
        }
        return iRet;
    }


}
