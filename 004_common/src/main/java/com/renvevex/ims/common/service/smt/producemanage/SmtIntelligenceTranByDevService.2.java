package com.renvevex.ims.common.service.smt.producemanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Writes end-of-work-order traceback rows into mes_mo_wp_et, one per load record of a device. If a
 * row already exists for a load it is updated, so it is not inserted twice.
 */
public class SmtIntelligenceTranByDevService extends BaseService {

    /**
     * Fills up material traceback records when a work order is completed.
     */
    public void fillUpMtrlTraceBackDataWhenComplete(DataRow params) {
        // All five keys are required before anything is read. pl_code is read again from each load
        // row further down.
        checkHelper.checkParams(params, new String[]{"org_code", "pl_code", "mo_code", "dev_code", "tf_mo_stat"}, 5L);
        String orgCode = params.getString("org_code");
        params.getString("pl_code");
        String moCode = params.getString("mo_code");
        String devCode = params.getString("dev_code");
        int tfMoStat = params.getInt("tf_mo_stat");
        // Only status 1 does any work. Any other status returns without touching the database.
        if (tfMoStat == 1) {//work order complete
            //include feeder, hx ,rein
            String sql = "select a.mo_code ,a.dev_code ,a.sub_code , \n" +
                    " case when b.pos_type =2 then a.main_code else a.pos_code end pos_code, \n" +
                    " a.lpn_id ,a.lpn, case when b.pos_type=2 or b.is_mixed='y' or (b.top_dosage>0 and b.bot_dosage>0) then 2 else a.pos_type end pos_type, b.dosage ,b.top_dosage ,b.bot_dosage ,a.ld_qty ,a.used_qty ,a.mtrl_code ,a.main_code , \n" +
                    " case when b.pos_type=2 or b.is_mixed ='y' or (b.top_dosage>0 and b.bot_dosage>0) then 'y' else 'n' end is_hx, \n" +
                    " a.ld_inc ,max(a.ld_inc)over (partition by a.mo_code,a.dev_code,a.sub_code,a.main_code,case when b.pos_type=2 then a.main_code else a.pos_code end ) ld_inc_max, \n" +
                    " a.ld_date ,a.ld_by ,a.wp_code ,b.pl_code ,b.track_num \n" +
                    " from mes_mo_mtrl_ld a \n" +
                    " inner join bs_mo_mtrlloc b on a.org_code=b.org_code and a.mo_code =b.mo_code \n" +
                    " and a.wp_code =b.wp_code and a.dev_code =b.dev_code \n" +
                    " and a.pos_code =b.pos_code and a.main_code =b.main_code \n" +
                    " inner join bs_mtrl c on a.org_code =c.org_code  and a.mtrl_code =c.mtrl_code \n" +
                    " where 1=1 \n" +
                    " and a.org_code =:org_code \n" +
                    " and a.mo_code =:mo_code \n" +
                    " and a.dev_code=:dev_code \n" +
                    " and a.ld_stat =1 \n" +
                    " and c.mtrl_spcl in (1,4,5) and b.is_main='y' \n" +
                    " and a.ld_date between :ld_date1 and :ld_date2 \n" +
                    " order by a.mo_code ,a.dev_code ,a.sub_code ,a.main_code , \n" +
                    " case when b.pos_type=2 then a.main_code else a.pos_code end, a.ld_inc ";
            DataRow sqlParams = DataRowImpl.create();
            sqlParams.setObject("org_code", orgCode);
            sqlParams.setObject("mo_code", moCode);
            sqlParams.setObject("dev_code", devCode);
            // The load date window is taken from server time, not the caller's clock, with offsets
            // of 180 and 1 passed to the CoreUtils helpers.
            sqlParams.setObject("ld_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
            sqlParams.setObject("ld_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
            DataTable adsLdTable = masterDaoHelper.select(sql, sqlParams);

            // When no load matches, nothing is written.
            if (adsLdTable.isEmpty()) {
                debug("Collection ADsLd is null or size=0,return.");
                return;
            }
            // Unchecked cast. Every row returned by the select is expected to be a DataRow.
            for (DataRow row : (List<DataRow>) (List) adsLdTable.getRows()) {
                long ldInc = row.getLong("ld_inc");
                long ldIncMax = row.getLong("ld_inc_max");
                BigDecimal ldQty = row.getNumeric("ld_qty");
                BigDecimal usedQty = row.getNumeric("used_qty");
                int posType = row.getInt("pos_type");
                String isHx = row.getString("is_hx");
                BigDecimal topDosage = row.getNumeric("top_dosage");
                BigDecimal botDosage = row.getNumeric("bot_dosage");
                BigDecimal dosage = row.getNumeric("dosage");
                // Any existing mes_mo_wp_et rows for this load decide the path: update them if
                // there are some, insert a new row if there are none.
                DataTable mesMoWpEtTable = getMesMoWpEtByLdInc(orgCode, ldInc);
                //feeder rein hx
                if (ldInc == ldIncMax) {
                    if (posType == 0 || posType == 2 || posType == 4) {
                        if (mesMoWpEtTable.isNotEmpty()) {
                            // The same constant is used as t_qty in the insert branch below, so
                            // the update and insert paths record the same amount.
                            BigDecimal append = new BigDecimal("10000000");
                            String remark = messageHelper.getAsFormat("smt.msg.0744", append);
                            this.batchUpdateMesMoWpEt(mesMoWpEtTable, append, remark);
                        } else {
                            DataRow updateP = DataRowImpl.create();
                            // Each inserted row takes a new value from the wpet_inc sequence.
                            updateP.setObject("wpet_inc", masterDaoHelper.getSequenceValue("wpet_inc"));
                            updateP.setObject("org_code", orgCode);
                            updateP.addAll(row, "mo_code", "wp_code", "pl_code", "dev_code", "sub_code", "pos_code",
                                    "track_num", "lpn_id", "lpn", "pos_type", "ld_inc", "mtrl_code");
                            updateP.setObject("et_side", 0);
                            updateP.setObject("t_qty", new BigDecimal("10000000"));
                            // -1 is written for suck_qty and used_qty on this path instead of a
                            // counted value.
                            updateP.setObject("suck_qty", BigDecimal.ONE.negate()); //-1
                            updateP.setObject("used_qty", BigDecimal.ONE.negate()); //-1
                            updateP.setObject("dosage", BigDecimal.ZERO);
                            updateP.setObject("et_flag", 1);
                            String remark = messageHelper.getAsFormat("smt.msg.0745");
                            updateP.setObject("remark", remark);
                            masterDaoHelper.insertTable("mes_mo_wp_et", updateP);
                        }
                    } else {
                        // Only reached when pos_type is not 0, 2 or 4. pos_type is then
                        // overwritten with 2 on insert instead of being copied from the row.
                        if (StringUtils.equals(isHx, "y")) {
                            if (mesMoWpEtTable.isNotEmpty()) {
                                BigDecimal append = new BigDecimal("10000000");
                                String remark = messageHelper.getAsFormat("smt.msg.0744", append);
                                this.batchUpdateMesMoWpEt(mesMoWpEtTable, append, remark);
                            } else {
                                DataRow updateP = DataRowImpl.create();
                                updateP.setObject("wpet_inc", masterDaoHelper.getSequenceValue("wpet_inc"));
                                updateP.setObject("org_code", orgCode);
                                updateP.addAll(row, "mo_code", "wp_code", "pl_code", "dev_code", "sub_code", "pos_code",
                                        "track_num", "lpn_id", "lpn", "ld_inc", "mtrl_code");
                                updateP.setObject("pos_type", 2);
                                updateP.setObject("et_side", 0);
                                updateP.setObject("t_qty", new BigDecimal("10000000"));
                                updateP.setObject("suck_qty", BigDecimal.ONE.negate());
                                updateP.setObject("used_qty", BigDecimal.ONE.negate());
                                updateP.setObject("dosage", BigDecimal.ZERO);
                                updateP.setObject("et_flag", 1);
                                String remark = messageHelper.getAsFormat("smt.msg.0745");
                                updateP.setObject("remark", remark);
                                masterDaoHelper.insertTable("mes_mo_wp_et", updateP);
                            }
                        } else {
                            // Non-hx loads with a dosage of zero or less on their last load are
                            // skipped, so no traceback row is written for them.
                            if (NumberUtils.greater(dosage, BigDecimal.ZERO)) {
                                // Side is 1 when only the top has dosage and 2 when only the
                                // bottom has it. It stays 0 when both sides or neither side have
                                // dosage.
                                int abomSide = 0;
                                if (NumberUtils.greater(topDosage, BigDecimal.ZERO) && NumberUtils.equal(botDosage, BigDecimal.ZERO)) {
                                    abomSide = 1;
                                } else if (NumberUtils.equal(topDosage, BigDecimal.ZERO) && NumberUtils.greater(botDosage, BigDecimal.ZERO)) {
                                    abomSide = 2;
                                } else {
                                    abomSide = 0;
                                }
                                if (mesMoWpEtTable.isNotEmpty()) {
                                    BigDecimal append = new BigDecimal("10000000");
                                    String remark = messageHelper.getAsFormat("smt.msg.0744", append);
                                    this.batchUpdateMesMoWpEt(mesMoWpEtTable, append, remark);
                                } else {
                                    DataRow updateP = DataRowImpl.create();
                                    updateP.setObject("wpet_inc", masterDaoHelper.getSequenceValue("wpet_inc"));
                                    updateP.setObject("org_code", orgCode);
                                    updateP.addAll(row, "mo_code", "wp_code", "pl_code", "dev_code", "sub_code", "pos_code",
                                            "track_num", "lpn_id", "lpn", "pos_type", "ld_inc", "mtrl_code", "dosage");
                                    updateP.setObject("et_side", abomSide);
                                    updateP.setObject("t_qty", new BigDecimal("10000000"));
                                    updateP.setObject("suck_qty", BigDecimal.ONE.negate());
                                    updateP.setObject("used_qty", BigDecimal.ONE.negate());
                                    updateP.setObject("et_flag", 1);
                                    String remark = messageHelper.getAsFormat("smt.msg.0745");
                                    updateP.setObject("remark", remark);
                                    masterDaoHelper.insertTable("mes_mo_wp_et", updateP);
                                }
                            }
                        }
                    }
                } else {
                    //不是物料的结束
                    BigDecimal asuckQty = NumberUtils.subtract(ldQty, usedQty);
                    // A positive remainder is recorded as t_qty. et_flag stays 0 and et_side stays
                    // 0 whatever the dosage sides are.
                    if (NumberUtils.greater(asuckQty, BigDecimal.ZERO)) {
                        if (mesMoWpEtTable.isNotEmpty()) {
                            BigDecimal append = asuckQty;
                            String remark = messageHelper.getAsFormat("smt.msg.0744", append);
                            this.batchUpdateMesMoWpEt(mesMoWpEtTable, append, remark);
                        } else {
                            DataRow updateP = DataRowImpl.create();
                            updateP.setObject("wpet_inc", masterDaoHelper.getSequenceValue("wpet_inc"));
                            updateP.setObject("org_code", orgCode);
                            updateP.addAll(row, "mo_code", "wp_code", "pl_code", "dev_code", "sub_code", "pos_code",
                                    "track_num", "lpn_id", "lpn", "pos_type", "ld_inc", "mtrl_code");
                            updateP.setObject("et_side", 0);
                            updateP.setObject("t_qty", asuckQty);
                            updateP.setObject("suck_qty", BigDecimal.ONE.negate());
                            updateP.setObject("used_qty", BigDecimal.ONE.negate());
                            updateP.setObject("dosage", BigDecimal.ZERO);
                            updateP.setObject("et_flag", 0);
                            String remark = messageHelper.getAsFormat("smt.msg.0745");
                            updateP.setObject("remark", remark);
                            masterDaoHelper.insertTable("mes_mo_wp_et", updateP);
                        }
                    } else {
                        //不是最后一个物料
                        if (StringUtils.equals(isHx, "y")) {
                            if (mesMoWpEtTable.isNotEmpty()) {
                                BigDecimal append = asuckQty;
                                String remark = messageHelper.getAsFormat("smt.msg.0744", append);
                                this.batchUpdateMesMoWpEt(mesMoWpEtTable, append, remark);
                            } else {
                                DataRow updateP = DataRowImpl.create();
                                updateP.setObject("wpet_inc", masterDaoHelper.getSequenceValue("wpet_inc"));
                                updateP.setObject("org_code", orgCode);
                                updateP.addAll(row, "mo_code", "wp_code", "pl_code", "dev_code", "sub_code", "pos_code",
                                        "track_num", "lpn_id", "lpn", "ld_inc", "mtrl_code");
                                updateP.setObject("pos_type", 2);
                                updateP.setObject("et_side", 0);
                                updateP.setObject("t_qty", asuckQty);
                                updateP.setObject("suck_qty", BigDecimal.ONE.negate());
                                updateP.setObject("used_qty", BigDecimal.ONE.negate());
                                updateP.setObject("dosage", BigDecimal.ZERO);
                                updateP.setObject("et_flag", 0);
                                String remark = messageHelper.getAsFormat("smt.msg.0745");
                                updateP.setObject("remark", remark);
                                masterDaoHelper.insertTable("mes_mo_wp_et", updateP);
                            }
                        } else {
                            if (NumberUtils.greater(dosage, BigDecimal.ZERO)) {
                                // Remainder per dosage unit. For example, -20 with dosage 2 gives
                                // -10. The dosage > 0 check above keeps this from dividing by
                                // zero.
                                BigDecimal atqty = NumberUtils.divide(asuckQty, dosage);
                                int abomSide = 0;
                                if (NumberUtils.greater(topDosage, BigDecimal.ZERO) && NumberUtils.equal(botDosage, BigDecimal.ZERO)) {
                                    abomSide = 1;
                                } else if (NumberUtils.equal(topDosage, BigDecimal.ZERO) && NumberUtils.greater(botDosage, BigDecimal.ZERO)) {
                                    abomSide = 2;
                                } else {
                                    abomSide = 0;
                                }
                                if (mesMoWpEtTable.isNotEmpty()) {
                                    BigDecimal append = asuckQty;
                                    String remark = messageHelper.getAsFormat("smt.msg.0744", append);
                                    this.batchUpdateMesMoWpEt(mesMoWpEtTable, append, remark);
                                } else {
                                    DataRow updateP = DataRowImpl.create();
                                    updateP.setObject("wpet_inc", masterDaoHelper.getSequenceValue("wpet_inc"));
                                    updateP.setObject("org_code", orgCode);
                                    updateP.addAll(row, "mo_code", "wp_code", "pl_code", "dev_code", "sub_code", "pos_code",
                                            "track_num", "lpn_id", "lpn", "pos_type", "ld_inc", "mtrl_code", "dosage");
                                    updateP.setObject("et_side", abomSide);
                                    updateP.setObject("t_qty", atqty);
                                    // Unlike the other paths, the remainder itself is stored in
                                    // suck_qty and used_qty, not -1.
                                    updateP.setObject("suck_qty", asuckQty);
                                    updateP.setObject("used_qty", asuckQty);
                                    updateP.setObject("et_flag", 0);
                                    String remark = messageHelper.getAsFormat("smt.msg.0745");
                                    updateP.setObject("remark", remark);
                                    masterDaoHelper.insertTable("mes_mo_wp_et", updateP);
                                }
                            }
                        }
                    }
                }
            }
        }

    }

}
