/*
 * Runs as a scheduled job that creates test records for PCB process checks whose sample time has
 * come due. It reads every valid check definition with sample type 1, 2 or 3. For each one it
 * builds today's sample time from the current year, month and day plus the stored time text. It
 * acts only when the current time falls within the ten minutes that start at that time. For a due
 * check of check type 2, it loads the check head and its project rows, finds product cycles that
 * have work orders in status 1 or 2 and no record yet for this check, and passes the head and
 * project rows to PcbPhyHdService.pcbSavePhy once per cycle. Errors are logged and collected per
 * check row in the returned job result.
 */
package com.renvevex.ims.common.service.pcb.jobmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.pcb.qcothermanage.PcbPhyHdService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.Job;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 描述：批量处理制程定期送测 <br>
 */
public class PcbPhyForDateJobService extends BaseService implements Job {

    @Autowired
    private BsService bsService;
    /**
     * Receives one head-plus-projects map per matching product cycle and saves it.
     */
    @Autowired
    private PcbPhyHdService pcbPhyHdService;
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * The returned DataRow starts empty. It comes back unchanged when no definition matches, and
     * otherwise also holds any exception recorded for a failed check row.
     */
    @Override
    public DataRow execute() {

        DataRow jobResult = DataRowImpl.create();
        // Read once, so every check row is measured against the same instant even if the loop
        // takes time.
        Date aCurDate = masterDaoHelper.getServerDateTime();
        // 送测调查HEAD信息
        String phyCheckSql = "select global_id, org_code, check_code, exam_name, phy_check_type, wp_code, phy_sample_type,\n"
                + "week_day, phy_sample_time, is_valid, remark, created_by, created_date, updated_by, updated_date\n"
                + "from pcb_phy_check\n"
                + "where check_code = :check_code  and org_code  = :org_code ";
        // 送测调查项目信息
        String phyPrjSql = "select global_id, org_code, check_code, seq, spl_prj_code, spl_sch_code, \n"
                + "val_src_type, spl_std, unit, check_desc, is_ncn, is_hold, remark, created_by, created_date, updated_by, updated_date\n"
                + "from pcb_phy_check_prj\n"
                + "where check_code = :check_code  and org_code  = :org_code ";
        // 送测调查信息
        String phyChkSql = "select org_code,check_code,phy_check_type,wp_code,phy_sample_type,week_day,phy_sample_time \n"
                + "from pcb_phy_check \n"
                + "where phy_sample_type in (1,2,3) and is_valid = 'y'";
        // Has no parameters, so it returns definitions for every org. Each row's own org_code is
        // used for its later queries.
        DataTable phyChkDatas = masterDaoHelper.select(phyChkSql);
        if (phyChkDatas.isEmpty()) {
            return jobResult;
        }
        // "%2s" pads on the left with a space, which is then turned into '0'. Day 5 becomes " 5"
        // and then "05", while day 17 stays "17".
        String aCurDay = String.format("%2s", Integer.toString(DateTimeUtils.getDay(aCurDate)))
                .replace(' ', '0');
        String aCurYear = Integer.toString(DateTimeUtils.getYear(aCurDate));
        // Adds 1 to getMonth's value before the same padding, so a value of 2 yields "03".
        String aCurMonth = String
                .format("%2s", Integer.toString(DateTimeUtils.getMonth(aCurDate) + 1))
                .replace(' ', '0');
        // Compared only with week_day in the sample type 2 branch.
        long aCurWeek = BsUtils.dateToWeek(aCurDate);
        // Every built sample time string must fit this pattern, or the branch throws a
        // BusinessException.
        SimpleDateFormat sp = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // 查询已下工单
        String prodMoSql = "select a.mo_code,a.pcs_qty,c.wp_code \n"
                + "from bs_mo_pcb a \n"
                + "inner join bs_mo b on b.org_code = a.org_code and b.mo_code = a.mo_code \n"
                + "inner join bs_mo_tpwp c on c.mo_tpwp_id =a.ble_mo_tpwp_id \n"
                + "where a.org_code =:org_code and b.mo_stat in (1,2) AND c.wp_code =:wp_code \n"
                + "and not exists (select 1 from pcb_phy_hd p where p.org_code = a.org_code and p.mo_code = a.mo_code and p.check_code =:check_code)";
        // Each check row sets its own org_code in the loop below before its queries run.
        DataRow params = new DataRowImpl();
        // 查询已下工单对应的产品周期
        String prodCycleSql = "select a.prod_code,a.prod_ver,a.cycle_code \n"
                + "from pcb_cycle a \n"
                + "where a.org_code =:org_code \n"
                + "and exists (select 1 from bs_mo_pcb b inner join bs_mo c on b.org_code = c.org_code and b.mo_code = c.mo_code where c.mo_stat in (1,2) and a.prod_code = c.prod_code and a.prod_ver = c.bom_ver and a.cycle_code = b.cycle_code) \n"
                + "and not exists (select 1 from pcb_phy_hd p where p.org_code = a.org_code and p.prod_code = a.prod_code and p.prod_ver = a.prod_ver and p.cycle_code = a.cycle_code and p.check_code =:check_code)";
        // Same org_code rule as params. Both org_code and check_code change per row.
        DataRow phyPrjParams = new DataRowImpl();
        // The try sits inside the lambda, so a failing check row is recorded and the loop goes on
        // to the next row.
        phyChkDatas.forEach(row -> {
            try {
                params.setObject("org_code", row.getObject("org_code"));
                phyPrjParams.setObject("org_code", row.getObject("org_code"));
                // Sample type 1 takes only year and month from now, so phy_sample_time must supply
                // the "dd HH:mm" part. A stored "05 08:30" gives the current year and month, day
                // 05, at 08:30.
                if (row.getInt("phy_sample_type") == 1) {
                    String phySampleTimeString = aCurYear + "-" + aCurMonth + "-" + row.getString("phy_sample_time");
                    // Localized column label, used only to fill the parse error message.
                    String phySampleTimeColumn = messageHelper
                            .get("column.phy_sample_time");
                    // This placeholder is always replaced by the parse result or discarded when
                    // the parse throws.
                    Date phySampleTime = new Date();
                    try {
                        phySampleTime = sp.parse(phySampleTimeString);
                    } catch (Exception e) {
                        // Keeps the parse exception as the cause, unlike the other two branches.
                        throw new BusinessException(messageHelper
                                .getAsFormat("pcb.msg.0014", new Object[]{phySampleTimeColumn}), e);
                    }
                    // 送测时间后推十分钟
                    Date afterTenMinTime = DateTimeUtils.addMinutes(phySampleTime, 10);
                    // 当前系统时间大于等于送测批量时间 且 送测时间后推十分钟大于当前系统时间
                    if (DateTimeUtils.greaterEqual(aCurDate, phySampleTime) && DateTimeUtils.greater(afterTenMinTime, aCurDate)) {
                        // Example: a sample time of 08:30 is due for runs from 08:30 through 08:39
                        // and not at 08:40. A due time is only acted on if the job runs inside
                        // that ten-minute window.
                        phyPrjParams.setObject("check_code", row.getObject("check_code"));
                        // Returns a table, and the code below reads its first row with get(0). If
                        // no head row exists, that call throws and the outer catch records the
                        // error.
                        DataTable phyHdDatas = masterDaoHelper.select(phyCheckSql, phyPrjParams);
                        DataTable phyPrjDatas = masterDaoHelper.select(phyPrjSql, phyPrjParams);
                        // check_code feeds the not-exists filters of both prodMoSql and
                        // prodCycleSql.
                        params.setObject("check_code", row.getObject("check_code"));
                        if (row.getInt("phy_check_type") == 1) {
                            // params is shared across rows, so this wp_code stays set for later
                            // rows until another row sets it again.
                            params.setObject("wp_code", row.getObject("wp_code"));
                            masterDaoHelper.select(prodMoSql, params);
                        } else if (row.getInt("phy_check_type") == 2) {
                            // Yields cycles of this org that match a work order in status 1 or 2
                            // on prod_code, bom_ver and cycle_code. Cycles that already have a
                            // pcb_phy_hd row for this check_code are left out.
                            DataTable prodCycleDatas = masterDaoHelper.select(prodCycleSql, params);
                            if (prodCycleDatas.isNotEmpty()) {
                                // The same head row object is changed for every cycle row. A
                                // column that is missing from a later cycle row keeps the value
                                // set by an earlier one.
                                prodCycleDatas.forEach(prodCycleRow -> {
                                    if (prodCycleRow.exists("mo_code")) {
                                        phyHdDatas.get(0).setObject("mo_code", prodCycleRow.getObject("mo_code"));
                                    }
                                    if (prodCycleRow.exists("pcs_qty")) {
                                        phyHdDatas.get(0).setObject("pcs_qty", prodCycleRow.getObject("pcs_qty"));
                                    }
                                    if (prodCycleRow.exists("prod_code")) {
                                        phyHdDatas.get(0).setObject("prod_code", prodCycleRow.getObject("prod_code"));
                                    }
                                    if (prodCycleRow.exists("prod_ver")) {
                                        phyHdDatas.get(0).setObject("prod_ver", prodCycleRow.getObject("prod_ver"));
                                    }
                                    if (prodCycleRow.exists("cycle_code")) {
                                        phyHdDatas.get(0).setObject("cycle_code", prodCycleRow.getObject("cycle_code"));
                                    }
                                    // pcbSavePhy reads the head under "apcb_phy_check" and the
                                    // project rows under "apcb_phy_check_dt". The same project
                                    // table is passed for every cycle.
                                    DataRow monthParams1 = new DataRowImpl();
                                    monthParams1.setObject("apcb_phy_check", phyHdDatas.getRows().get(0));
                                    monthParams1.setObject("apcb_phy_check_dt", phyPrjDatas);
                                    // Called once per cycle row, so a check with three matching
                                    // cycles causes three saves.
                                    pcbPhyHdService.pcbSavePhy(monthParams1);
                                });
                            }
                        }
                    }
                } else if (row.getInt("phy_sample_type") == 2 && aCurWeek == row.getInt("week_day")) {
                    String phySampleTimeString = aCurYear + "-" + aCurMonth + "-" + aCurDay + " " + row.getString("phy_sample_time");

                    String phySampleTimeColumn = messageHelper.get("column.phy_sample_time");
                    Date phySampleTime = new Date();
                    try {
                        phySampleTime = sp.parse(phySampleTimeString);
                    } catch (Exception e) {
                        // Uses a different message key from the type 1 branch and does not attach
                        // the parse exception as the cause.
                        throw new BusinessException(messageHelper
                                .getAsFormat("bs.msg.0713", new Object[]{phySampleTimeColumn}));
                    }
                    //送测时间后推十分钟
                    Date afterTenMinTime = DateTimeUtils.addMinutes(phySampleTime, 10);
                    //当前系统时间大于等于送测批量时间 且 送测时间后推十分钟大于当前系统时间
                    if (DateTimeUtils.greaterEqual(aCurDate, phySampleTime) && DateTimeUtils.greater(afterTenMinTime, aCurDate)) {
                        phyPrjParams.setObject("check_code", row.getObject("check_code"));
                        // selectOne returns the head as a single DataRow, so the cycle loop below
                        // updates it directly.
                        DataRow phyHdDatas = masterDaoHelper.selectOne(phyCheckSql, phyPrjParams);
                        DataTable phyPrjDatas = masterDaoHelper.select(phyPrjSql, phyPrjParams);
                        params.setObject("check_code", row.getObject("check_code"));
                        if (row.getInt("phy_check_type") == 1) {
                            params.setObject("wp_code", row.getObject("wp_code"));
                            DataTable prodMoDatas = masterDaoHelper.select(prodMoSql, params);
                            if (prodMoDatas.isNotEmpty()) {
                            }
                        } else if (row.getInt("phy_check_type") == 2) {
                            // Same cycle lookup and save flow as in sample type 1, but with the
                            // single head row.
                            DataTable prodCycleDatas = masterDaoHelper.select(prodCycleSql, params);
                            if (prodCycleDatas.isNotEmpty()) {
                                prodCycleDatas.forEach(prodCycleRow -> {
                                    if (prodCycleRow.exists("mo_code")) {
                                        phyHdDatas.setObject("mo_code", prodCycleRow.getObject("mo_code"));
                                    }
                                    if (prodCycleRow.exists("pcs_qty")) {
                                        phyHdDatas.setObject("pcs_qty", prodCycleRow.getObject("pcs_qty"));
                                    }
                                    if (prodCycleRow.exists("prod_code")) {
                                        phyHdDatas.setObject("prod_code", prodCycleRow.getObject("prod_code"));
                                    }
                                    if (prodCycleRow.exists("prod_ver")) {
                                        phyHdDatas.setObject("prod_ver", prodCycleRow.getObject("prod_ver"));
                                    }
                                    if (prodCycleRow.exists("cycle_code")) {
                                        phyHdDatas.setObject("cycle_code", prodCycleRow.getObject("cycle_code"));
                                    }
                                    // Builds a fresh map per cycle, while the head row inside it
                                    // is the same object each time.
                                    DataRow monthParams1 = new DataRowImpl();
                                    monthParams1.setObject("apcb_phy_check", phyHdDatas);
                                    monthParams1.setObject("apcb_phy_check_dt", phyPrjDatas);
                                    pcbPhyHdService.pcbSavePhy(monthParams1);
                                });
                            }
                        }
                    }
                } else if (row.getInt("phy_sample_type") == 3) {
                    String phySampleTimeString = aCurYear + "-" + aCurMonth + "-" + aCurDay + " " + row.getString("phy_sample_time");
                    String phySampleTimeColumn = messageHelper.get("column.phy_sample_time");
                    Date phySampleTime = new Date();
                    try {
                        phySampleTime = sp.parse(phySampleTimeString);
                    } catch (Exception e) {
                        throw new BusinessException(messageHelper
                                .getAsFormat("bs.msg.0713", new Object[]{phySampleTimeColumn}));
                    }
                    // 送测时间后推十分钟
                    Date afterTenMinTime = DateTimeUtils.addMinutes(phySampleTime, 10);
                    // 当前系统时间大于等于送测批量时间 且 送测时间后推十分钟大于当前系统时间
                    if (DateTimeUtils.greaterEqual(aCurDate, phySampleTime) && DateTimeUtils.greater(afterTenMinTime, aCurDate)) {
                        phyPrjParams.setObject("check_code", row.getObject("check_code"));
                        // As in sample type 2, the head is read once per due row and then reused
                        // for every cycle.
                        DataRow phyHdDatas = masterDaoHelper.selectOne(phyCheckSql, phyPrjParams);
                        DataTable phyPrjDatas = masterDaoHelper.select(phyPrjSql, phyPrjParams);
                        params.setObject("check_code", row.getObject("check_code"));
                        if (row.getInt("phy_check_type") == 1) {
                            params.setObject("wp_code", row.getObject("wp_code"));
                            masterDaoHelper.select(prodMoSql, params);
                        } else if (row.getInt("phy_check_type") == 2) {
                            // Uses the same org_code and check_code parameters and the same
                            // not-exists filter as the other branches.
                            DataTable prodCycleDatas = masterDaoHelper.select(prodCycleSql, params);
                            if (prodCycleDatas.isNotEmpty()) {
                                prodCycleDatas.forEach(prodCycleRow -> {
                                    if (prodCycleRow.exists("mo_code")) {
                                        phyHdDatas.setObject("mo_code", prodCycleRow.getObject("mo_code"));
                                    }
                                    if (prodCycleRow.exists("pcs_qty")) {
                                        phyHdDatas.setObject("pcs_qty", prodCycleRow.getObject("pcs_qty"));
                                    }
                                    if (prodCycleRow.exists("prod_code")) {
                                        phyHdDatas.setObject("prod_code", prodCycleRow.getObject("prod_code"));
                                    }
                                    if (prodCycleRow.exists("prod_ver")) {
                                        phyHdDatas.setObject("prod_ver", prodCycleRow.getObject("prod_ver"));
                                    }
                                    if (prodCycleRow.exists("cycle_code")) {
                                        phyHdDatas.setObject("cycle_code", prodCycleRow.getObject("cycle_code"));
                                    }
                                    // Same payload keys as the other branches, for pcbSavePhy.
                                    DataRow monthParams1 = new DataRowImpl();
                                    monthParams1.setObject("apcb_phy_check", phyHdDatas);
                                    monthParams1.setObject("apcb_phy_check_dt", phyPrjDatas);
                                    pcbPhyHdService.pcbSavePhy(monthParams1);
                                });
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Logs the failure and adds it to jobResult, so the caller sees every failed row
                // instead of only the first.
                logger.error(e.getMessage(), e);
                checkHelper.addJobException(jobResult, e);
            }
        });
        // Holds the exceptions recorded by the loop, if there were any.
        return jobResult;
    }
}
