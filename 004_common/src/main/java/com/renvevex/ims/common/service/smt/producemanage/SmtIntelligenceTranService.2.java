package com.renvevex.ims.common.service.smt.producemanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Fills trace-back rows in mes_mo_wp_et for a work order's material loads at completion. For each
 * load it either adds a quantity to the rows that already exist for its ld_inc or inserts one new
 * row.
 */
public class SmtIntelligenceTranService extends BaseService {

    /**
     * MO完工时填原材料追料数据
     */
    public void fillUpMtrlTraceBackDataWhenComplete(DataRow params) {

        // All four keys must be present. pl_code is read, but the inserted rows take pl_code from
        // bs_mo_mtrlloc on each load row.
        this.checkHelper.checkParams(params, new String[]{"org_code", "pl_code", "mo_code", "tf_mo_stat"}, 5L);
        final String orgCode = params.getString("org_code");
        params.getString("pl_code");
        final String moCode = params.getString("mo_code");
        final int tfMoStat = params.getInt("tf_mo_stat");

        // Only tf_mo_stat 1 does any work; any other value returns without reading or writing.
        if (tfMoStat == 1) {

            //查询所有投料
            final String sql =
                "select a.mo_code ,a.dev_code ,a.sub_code , \n"
                    + " case when b.pos_type =2 then a.main_code else a.pos_code end pos_code, \n"
                    + " a.lpn_id ,a.lpn, case when b.pos_type=2 or b.is_mixed='y' or (b.top_dosage>0 and b.bot_dosage>0) then 2 else a.pos_type end pos_type, b.dosage ,b.top_dosage ,b.bot_dosage ,a.ld_qty ,a.used_qty ,a.mtrl_code ,a.main_code , \n"
                    + " case when b.pos_type=2 or b.is_mixed ='y' or (b.top_dosage>0 and b.bot_dosage>0) then 'y' else 'n' end is_hx, \n"
                    + " a.ld_inc ,max(a.ld_inc)over (partition by a.mo_code,a.dev_code,a.sub_code,a.main_code,case when b.pos_type=2 then a.main_code else a.pos_code end ) ld_inc_max, \n"
                    + " a.ld_date ,a.ld_by ,a.wp_code ,b.pl_code ,b.track_num \n"
                    + " from mes_mo_mtrl_ld a \n" + " inner join bs_mo_mtrlloc b on a.org_code=b.org_code and a.mo_code =b.mo_code \n"
                    + " and a.wp_code =b.wp_code and a.dev_code =b.dev_code \n" + " and a.pos_code =b.pos_code and a.main_code =b.main_code \n"
                    + " inner join bs_mtrl c on a.org_code =c.org_code  and a.mtrl_code =c.mtrl_code \n" + " where 1=1 \n"
                    + " and a.org_code =:org_code \n" + " and a.mo_code =:mo_code \n" + " and a.ld_stat =1 \n"
                    + " and c.mtrl_spcl in (1,4,5) and b.is_main='y' \n"
                    + " and a.ld_date between :ld_date1 and :ld_date2 \n"
                    + " order by a.mo_code ,a.dev_code ,a.sub_code ,a.main_code , \n"
                    + " case when b.pos_type=2 then a.main_code else a.pos_code end, a.ld_inc ";

            DataRow p = DataRowImpl.create();
            p.setObject("org_code", orgCode);
            p.setObject("mo_code", moCode);
            // Only loads dated from 180 days before to 1 day after the server time are picked up,
            // so older loads of this order get no trace-back rows.
            p.setObject("ld_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
            p.setObject("ld_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));

            // In the query, pos_type becomes 2 and is_hx becomes 'y' under the same condition:
            // pos_type 2, mixed, or dosage on both sides. Type-2 positions are grouped by
            // main_code instead of pos_code. ld_inc_max is the highest ld_inc in that group among
            // the rows that pass the filter.
            DataTable adsLdTable = masterDaoHelper.select(sql, p);
            // No matching loads means nothing is written.
            if (adsLdTable.isEmpty()) {
                this.debug("Collection ADsLd is null or size=0,return.");
                return;
            }

            // Which load counts as last comes from ld_inc_max, not from row order, so changing the
            // ORDER BY does not change which branch a row takes.
            for (DataRow dr : (List<DataRow>) (List) adsLdTable.getRows()) {

                long ldInc = dr.getLong("ld_inc");

                long ldIncMax = dr.getLong("ld_inc_max");

                BigDecimal ldQty = dr.getNumeric("ld_qty");
                BigDecimal usedQty = dr.getNumeric("used_qty");
                int posType = dr.getInt("pos_type");
                String isHx = dr.getString("is_hx");
                BigDecimal topDosage = dr.getNumeric("top_dosage");
                BigDecimal botDosage = dr.getNumeric("bot_dosage");
                BigDecimal dosage = dr.getNumeric("dosage");

                // Whether this returns rows decides, in every branch below, between updating the
                // existing rows and inserting a new one.
                DataTable mesMoWpEtTable = getMesMoWpEtByLdInc(orgCode, ldInc);

                // 1.最后一笔投料记录，追料总qty+10000000
                // 2.其它投料记录，按剩余量 ld_qty-used_qty 追料
                if (ldInc == ldIncMax) {// 1.最后一笔投料记录
                    // Types 0, 2 and 4 skip the dosage check and side logic and always store side
                    // 0 and dosage 0. Because of the query, every is_hx 'y' row carries pos_type 2
                    // and takes this else branch.
                    if (posType != 0 && posType != 2 && posType != 4) {

                        if (StringUtils.equals(isHx, "y")) {
                            // 如果已有追料数据，update一笔总qty+10000000
                            if (mesMoWpEtTable.isNotEmpty()) {
                                // The last load in each group gets a fixed 10,000,000 (1000_0000)
                                // rather than ld_qty - used_qty.
                                final BigDecimal append = new BigDecimal(1000_0000);
                                final String remark = messageHelper.getAsFormat("smt.msg.0744", append);
                                this.batchUpdateMesMoWpEt(mesMoWpEtTable, append, remark);
                            }
                            // 如果没有追料数据，insert一笔，used_qty=-1
                            else {

                                DataRow updateP = DataRowImpl.create();
                                // Each inserted row takes a new wpet_inc from the sequence.
                                updateP.setObject("wpet_inc", masterDaoHelper.getSequenceValue("wpet_inc"));
                                updateP.setObject("org_code", orgCode);
                                updateP.addAll(dr, new String[]{"mo_code", "wp_code", "pl_code", "dev_code", "sub_code", "pos_code",
                                    "track_num", "lpn_id", "lpn", "ld_inc", "mtrl_code"});
                                updateP.setObject("pos_type", 2);
                                updateP.setObject("et_side", 0);
                                updateP.setObject("t_qty", new BigDecimal(1000_0000));
                                // A -1 in suck_qty and used_qty marks a row not filled from a
                                // remainder. Only the dosage branch for a non-last load stores
                                // real quantities there.
                                updateP.setObject("suck_qty", BigDecimal.ONE.negate());
                                updateP.setObject("used_qty", BigDecimal.ONE.negate());
                                updateP.setObject("dosage", BigDecimal.ZERO);
                                // et_flag 1 marks rows written for the last load; rows written
                                // from a remainder use 0.
                                updateP.setObject("et_flag", 1);

                                String remark = messageHelper.getAsFormat("smt.msg.0745");
                                updateP.setObject("remark", remark);

                                masterDaoHelper.insertTable("mes_mo_wp_et", updateP);
                            }
                        } else if (NumberUtils.greater(dosage, BigDecimal.ZERO)) {

                            // Top-only dosage gives side 1, bottom-only gives 2, and anything else
                            // gives 0. For example, top 2 and bot 0 gives 1.
                            final int abomSide;
                            // 如果top_dosage>0且bot_dosage=0,则acbom_side为1（表面）
                            if (NumberUtils.greater(topDosage, BigDecimal.ZERO) && NumberUtils.equal(botDosage, BigDecimal.ZERO)) {
                                abomSide = 1;
                            }
                            // 如果top_dosage=0且bot_dosage>0,则acbom_side为2（背面）
                            else if (NumberUtils.equal(topDosage, BigDecimal.ZERO) && NumberUtils.greater(botDosage, BigDecimal.ZERO)) {
                                abomSide = 2;
                            }
                            // 制程PcbPos无面信息
                            else {
                                abomSide = 0;
                            }

                            // 如果已有追料数据，update一笔总qty+10000000
                            if (mesMoWpEtTable.isNotEmpty()) {
                                final BigDecimal append = new BigDecimal(1000_0000);
                                final String remark = messageHelper.getAsFormat("smt.msg.0744", append);
                                this.batchUpdateMesMoWpEt(mesMoWpEtTable, append, remark);
                            }
                            // 如果没有追料数据，insert一笔，used_qty=-1
                            else {

                                DataRow updateP = DataRowImpl.create();
                                updateP.setObject("wpet_inc", masterDaoHelper.getSequenceValue("wpet_inc"));
                                updateP.setObject("org_code", orgCode);
                                // This branch copies pos_type and dosage from the load row; the
                                // other inserts set dosage to 0 or force pos_type to 2.
                                updateP.addAll(dr, new String[]{"mo_code", "wp_code", "pl_code", "dev_code", "sub_code", "pos_code",
                                    "track_num", "lpn_id", "lpn", "pos_type", "ld_inc", "mtrl_code", "dosage"});
                                updateP.setObject("et_side", abomSide);
                                updateP.setObject("t_qty", new BigDecimal(1000_0000));
                                updateP.setObject("suck_qty", BigDecimal.ONE.negate());
                                updateP.setObject("used_qty", BigDecimal.ONE.negate());
                                updateP.setObject("et_flag", 1);

                                String remark = messageHelper.getAsFormat("smt.msg.0745");
                                updateP.setObject("remark", remark);

                                masterDaoHelper.insertTable("mes_mo_wp_et", updateP);
                            }
                        }

                    } else {
                        // 如果已有追料数据，update一笔总qty+10000000
                        if (mesMoWpEtTable.isNotEmpty()) {
                            final BigDecimal append = new BigDecimal(1000_0000);
                            final String remark = messageHelper.getAsFormat("smt.msg.0744", append);
                            this.batchUpdateMesMoWpEt(mesMoWpEtTable, append, remark);
                        }
                        // 如果没有追料数据，insert一笔，used_qty=-1
                        else {

                            DataRow updateP = DataRowImpl.create();
                            updateP.setObject("wpet_inc", masterDaoHelper.getSequenceValue("wpet_inc"));
                            updateP.setObject("org_code", orgCode);
                            updateP.addAll(dr, new String[]{"mo_code", "wp_code", "pl_code", "dev_code", "sub_code", "pos_code",
                                "track_num", "lpn_id", "lpn", "pos_type", "ld_inc", "mtrl_code"});
                            updateP.setObject("et_side", 0);
                            updateP.setObject("t_qty", new BigDecimal(1000_0000));
                            updateP.setObject("suck_qty", BigDecimal.ONE.negate());
                            updateP.setObject("used_qty", BigDecimal.ONE.negate());
                            updateP.setObject("dosage", BigDecimal.ZERO);
                            updateP.setObject("et_flag", 1);

                            String remark = messageHelper.getAsFormat("smt.msg.0745");
                            updateP.setObject("remark", remark);

                            masterDaoHelper.insertTable("mes_mo_wp_et", updateP);
                        }
                    }

                } else { // 2.其它投料记录
                    // 剩余量=投料数量ld_qty-已用数量used_qty
                    BigDecimal asuckQty = NumberUtils.subtract(ldQty, usedQty);

                    // A remainder of zero or less (fully used or over-used) writes nothing for
                    // this load.
                    if (NumberUtils.greater(asuckQty, BigDecimal.ZERO)) {// 如果剩余量>0,则进行判断并追料

                        if (posType != 0 && posType != 2 && posType != 4) {

                            if (StringUtils.equals(isHx, "y")) {
                                // 如果已有追料数据，update一笔总qty+剩余量
                                if (mesMoWpEtTable.isNotEmpty()) {
                                    // The update adds the untruncated remainder, while the insert
                                    // below truncates t_qty to two places.
                                    final BigDecimal append = asuckQty;
                                    final String remark = messageHelper.getAsFormat("smt.msg.0744", append);
                                    this.batchUpdateMesMoWpEt(mesMoWpEtTable, append, remark);
                                }
                                // 如果没有追料数据，insert一笔，used_qty=-1
                                else {

                                    DataRow updateP = DataRowImpl.create();
                                    updateP.setObject("wpet_inc", masterDaoHelper.getSequenceValue("wpet_inc"));
                                    updateP.setObject("org_code", orgCode);
                                    updateP.addAll(dr, new String[]{"mo_code", "wp_code", "pl_code", "dev_code", "sub_code", "pos_code",
                                        "track_num", "lpn_id", "lpn", "ld_inc", "mtrl_code"});
                                    updateP.setObject("pos_type", 2);
                                    updateP.setObject("et_side", 0);
                                    // RoundingMode.DOWN truncates, so 12.349 becomes 12.34.
                                    updateP.setObject("t_qty", asuckQty.setScale(2, RoundingMode.DOWN));
                                    updateP.setObject("suck_qty", BigDecimal.ONE.negate());
                                    updateP.setObject("used_qty", BigDecimal.ONE.negate());
                                    updateP.setObject("dosage", BigDecimal.ZERO);
                                    updateP.setObject("et_flag", 0);

                                    String remark = messageHelper.getAsFormat("smt.msg.0745");
                                    updateP.setObject("remark", remark);

                                    masterDaoHelper.insertTable("mes_mo_wp_et", updateP);
                                }
                            } else if (NumberUtils.greater(dosage, BigDecimal.ZERO)) {

                                // dosage > 0 is checked above, so the divisor is never zero. A
                                // remainder of 500 with dosage 4 gives t_qty 125.
                                final BigDecimal atqty = NumberUtils.divide(asuckQty, dosage);

                                final int abomSide;
                                // 如果top_dosage>0且bot_dosage=0,则acbom_side为1（表面）
                                if (NumberUtils.greater(topDosage, BigDecimal.ZERO) && NumberUtils.equal(botDosage, BigDecimal.ZERO)) {
                                    abomSide = 1;
                                }
                                // 如果top_dosage=0且bot_dosage>0,则acbom_side为2（背面）
                                else if (NumberUtils.equal(topDosage, BigDecimal.ZERO) && NumberUtils.greater(botDosage, BigDecimal.ZERO)) {
                                    abomSide = 2;
                                }
                                // 制程PcbPos无面信息
                                else {
                                    abomSide = 0;
                                }

                                // 如果已有追料数据，update一笔总qty+剩余量
                                if (mesMoWpEtTable.isNotEmpty()) {
                                    // Existing rows get the remainder itself, not the remainder
                                    // divided by dosage that the insert below stores as t_qty.
                                    final BigDecimal append = asuckQty;
                                    final String remark = messageHelper.getAsFormat("smt.msg.0744", append);
                                    this.batchUpdateMesMoWpEt(mesMoWpEtTable, append, remark);
                                }
                                // 如果没有追料数据，insert一笔
                                else {

                                    DataRow updateP = DataRowImpl.create();
                                    updateP.setObject("wpet_inc", masterDaoHelper.getSequenceValue("wpet_inc"));
                                    updateP.setObject("org_code", orgCode);
                                    updateP.addAll(dr, new String[]{"mo_code", "wp_code", "pl_code", "dev_code", "sub_code", "pos_code",
                                        "track_num", "lpn_id", "lpn", "pos_type", "ld_inc", "mtrl_code", "dosage"});
                                    updateP.setObject("et_side", abomSide);
                                    updateP.setObject("t_qty", atqty.setScale(2, RoundingMode.DOWN));
                                    // Here suck_qty and used_qty hold the remainder, unlike the -1
                                    // stored by every other insert.
                                    updateP.setObject("suck_qty", asuckQty);
                                    updateP.setObject("used_qty", asuckQty);
                                    updateP.setObject("et_flag", 0);

                                    String remark = messageHelper.getAsFormat("smt.msg.0745");
                                    updateP.setObject("remark", remark);

                                    masterDaoHelper.insertTable("mes_mo_wp_et", updateP);
                                }
                            }

                        } else {
                            // 如果已有追料数据，update一笔总qty+剩余量
                            if (mesMoWpEtTable.isNotEmpty()) {
                                final BigDecimal append = asuckQty;
                                final String remark = messageHelper.getAsFormat("smt.msg.0744", append);
                                this.batchUpdateMesMoWpEt(mesMoWpEtTable, append, remark);
                            }
                            // 如果没有追料数据，insert一笔，used_qty=-1
                            else {

                                DataRow updateP = DataRowImpl.create();
                                updateP.setObject("wpet_inc", masterDaoHelper.getSequenceValue("wpet_inc"));
                                updateP.setObject("org_code", orgCode);
                                updateP.addAll(dr, new String[]{"mo_code", "wp_code", "pl_code", "dev_code", "sub_code", "pos_code",
                                    "track_num", "lpn_id", "lpn", "pos_type", "ld_inc", "mtrl_code"});
                                updateP.setObject("et_side", 0);
                                updateP.setObject("t_qty", asuckQty.setScale(2, RoundingMode.DOWN));
                                updateP.setObject("suck_qty", BigDecimal.ONE.negate());
                                updateP.setObject("used_qty", BigDecimal.ONE.negate());
                                updateP.setObject("dosage", BigDecimal.ZERO);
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
