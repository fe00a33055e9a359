/*
 * Checks and performs putting an SMT work order of a plan into production where no material
 * stations are involved. checkInvestPl validates a plan and returns one of two things. If orders
 * are already in status 2 or 3, it returns them as result_smt. Otherwise it returns the plan
 * header merged with the unadapted candidate order that has the earliest planned start.
 * checkInvestMo validates one order against its header, schedule, phase, rework state, plan orders
 * and shift calendar, then runs checkInvestPl again and compares the answer. Both store their
 * lookups in a nested "row" DataRow inside params, and saveInvest reads mo_hd, smt_hd and
 * mo_prog_dts from it, so checkInvestMo must run on the same params before saveInvest.
 */
package com.renvevex.ims.common.service.smt.producemanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 无料站位工单投产的校验与保存
 */
public class SmtInvestNoMtrlLocService extends BaseService {
    /**
     * Used only to turn a moprewk_stat code into its display name for the rework error message.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Supplies the organisation parameter bsp152, which decides how the shift calendar is checked.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    /**
     * Used for the plan calendar lookup, the standard cycle lookup when a process row is added,
     * and the document log insert.
     */
    @Autowired
    private BsService bsService;
    /**
     * Provides the three custom hooks: before the order checks, after them, and after saving.
     */
    @Autowired
    private SmtServiceIntercept smtServiceIntercept;

    public DataRow checkInvestPl(DataRow params) {
        // Creates params.row when it is absent, so every later step can store into it.
        this.checkInvestPlParams(params);
        // Loads the plan with check type 266249 and stores it as row.pl_hd; getInvestPlSort later
        // merges it into the result.
        this.checkInvestPlData(params);

        // Orders of the plan already in status 2 or 3 end the check here: if any of them has
        // include_pos 1 this throws, otherwise they are left in params.result_smt.
        this.checkInvestPlMoPos(params);
        if (params.existsAndNotEmpty("result_smt")) {
            // The early result carries the result_smt table plus the fields of one of its rows,
            // picked by setPlResultSmtTbDate; pl_hd is not merged in this branch.
            DataRow result = new DataRowImpl();
            result.setObject("result_smt", params.getObject("result_smt"));

            setPlResultSmtTbDate(result);
            return result;
        } else {
            // Reached only when no order is in status 2 or 3; it loads the candidate SMT orders
            // into row.smt_dts and throws when there are none.
            this.checkInvestPlMoStat(params);
        }

        // getInvestPlSort then takes the first row with include_pos 0, so the candidates must
        // contain at least one such row.
        this.checkInvestPlMoStatPos(params);

        return this.getInvestPlSort(params);
    }

    public void checkInvestMo(DataRow params) {
        // The before-check hook runs ahead of every built-in check, on the raw params.
        checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtNoLocMoPutBeforeCheckForApi(params));

        // Requires org_code, pl_code, mo_code, pbdate and phase_code, and creates params.row when
        // it is absent.
        this.checkInvestMoParams(params);
        // Fills row.mo_hd, row.smt_hd, row.pl_hd, row.phase_hd and row.sched_hd; ckMoprewkStat
        // reads mo_hd, so it must stay after this call.
        this.checkInvestData(params);

        this.ckMoprewkStat(params);//最新工序的moprewk_stat不能为1、2

        // Throws when any order of the plan is in status 2 or 3, so with unchanged data the nested
        // checkInvestPl call in checkInvestMoDate takes its candidate branch.
        this.checkInvestMoStat(params);
        // Depending on bsp152, this either throws or only adds a message to msg_list and sets
        // continue_to_next.
        this.checkInvestMoTactics(params);


        // Loads every process row of the order into row.mo_prog_dts; saveInvestProg decides from
        // it whether to update or insert.
        this.getInvestMoProgDts(params);
        // Runs checkInvestPl again, which also overwrites row.pl_hd with the plan loaded by check
        // type 266249.
        this.checkInvestMoDate(params); //与计划返回的工单核对
        // The put-check hook runs last, after all built-in checks have passed.
        checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtNoLocMoPutCheckForApi(params));
    }




    @MasterTransactional
    public void saveInvest(DataRow params) {
        // The order is fixed: saveInvestMo creates row.mo_log and starts row.log_hd, and the two
        // process steps add tb_user, tb_date and sometimes std_cy to log_hd. Only after that do
        // the two log methods read them.
        this.saveInvestMo(params);
        this.saveInvestProg(params);
        this.saveInvestProgWp(params);
        this.saveInvestLog(params);
        this.saveInvestImsLog(params);

        // The save hook runs after all writes of this method.
        checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtNoLocMoPutSaveForApi(params));
    }

    private void ckMoprewkStat(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);

        // Only the first row counts: ordering by seq descending makes it the order's latest
        // process.
        String sql =
                "select moprewk_stat from bs_mo_prog where org_code =:org_code and \n" +
                        "mo_code =:mo_code order by seq desc ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", moHd.getObject("org_code"));
        temp.setObject("mo_code", moHd.getObject("mo_code"));

        DataTable dts = masterDaoHelper.select(sql, temp);
        // An order with no process rows passes this check.
        if (dts.isNotEmpty()) {
            DataRow dataRow = dts.get(0);


            // A latest moprewk_stat of 1 or 2 blocks the put; for example, a value of 2 throws
            // bs.msg.3106 with the mo_code and the display name of 2.
            if (1 == dataRow.getInt("moprewk_stat") || 2 == dataRow.getInt("moprewk_stat")) {

                String value = columnMapHelper.getColumnValueName("moprewk_stat", dataRow.getInt("moprewk_stat"));
                String msg = messageHelper.getAsFormat("bs.msg.3106", moHd.getString("mo_code"), value);
                throw new BusinessException(msg);
            }
        }

    }

    /**
     * 投产工单与计划返回的工单不同时，返回工单的状态须为2或3，否则不允许投产
     */
    private void checkInvestMoDate(DataRow params) {

        // Runs the whole plan check again on the same params; it also sets row.pl_hd,
        // row.sched_dts and row.smt_dts again.
        DataRow dataRow = checkInvestPl(params);

        // If either side lacks a mo_code, the comparison is skipped.
        if (params.notExistsOrIsEmpty("mo_code") ||
                dataRow.notExistsOrIsEmpty("mo_code")) {
            return;
        }

        // If the nested check returned an order already in status 2 or 3, any mo_code passes. A
        // candidate from getInvestPlSort has mo_stat 1 or 5 by its query, so a different mo_code
        // throws bs.msg.2577.
        if (!params.getString("mo_code").equals(dataRow.getString("mo_code"))) {
            if (!(2 == dataRow.getInt("mo_stat") || 3 == dataRow.getInt("mo_stat"))) {
                String msg = messageHelper.getAsFormat("bs.msg.2577", params.getString("mo_code"), dataRow.getString("mo_code"));
                throw new BusinessException(msg);
            }

        }
    }

    /**
     * 取计划下未适配工单中计划开工日期最早的一笔，合并计划信息返回
     */
    private DataRow getInvestPlSort(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow plHd = row.getObject("pl_hd", DataRow.class);

        DataTable smtDts = row.getObject("smt_dts", DataTable.class);

        // 未适配的SMT工单中计划日期最早的工单
        List<DataRowImpl> notPos = smtDts.stream().filter(b -> 0 == b.getInt("include_pos")).collect(Collectors.toList());
        // Sorts by pbdate ascending; rows with an equal pbdate keep their query order because
        // sorting an ordered stream is stable.
        List<DataRowImpl> pbdates = notPos.stream().sorted(Comparator.comparing(j -> j.getDate("pbdate"), Comparator.naturalOrder())).collect(Collectors.toList());

        // get(0) relies on at least one row with include_pos 0 being present.
        DataRowImpl dataRow = pbdates.get(0);


        DataRow result = new DataRowImpl();
        // The plan header fields are added first and the chosen order's fields second, for example
        // its mo_code, mo_stat and pbdate.
        result.addAll(plHd);
        result.addAll(dataRow);

        return result;
    }

    /**
     * 工单的include_pos全部为1时不允许投产
     */
    private void checkInvestPlMoStatPos(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataTable smtDts = row.getObject("smt_dts", DataTable.class);
        List<DataRowImpl> pos = smtDts.stream().filter(b -> 1 == b.getInt("include_pos")).collect(Collectors.toList());
        // Equal counts mean every candidate has include_pos 1; for example, three rows all set to
        // 1 give 3 == 3 and throw smt.msg.0921.
        if (pos.size() == smtDts.size()) {
            String msg = messageHelper.getAsFormat("smt.msg.0921", params.getString("pl_code"));
            throw new BusinessException(msg);
        }
    }

    /**
     * 计划下没有可投产的SMT工单时报错
     */
    private void checkInvestPlMoStat(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        // Must run before smt_dts is read, since it is what stores the table in row.
        this.getInvestPlMoSmtDts(params);

        DataTable smtDts = row.getObject("smt_dts", DataTable.class);
        if (smtDts.isEmpty()) {
            String msg = messageHelper.getAsFormat("mes.msg.0254", params.getString("pl_code"));
            throw new BusinessException(msg);
        }
    }

    /**
     * 获取计划对应的工单
     */
    private void getInvestPlMoSmtDts(DataRow params) {
        // Candidates are orders of this plan that are not over, not cancelled, in status 1 or 5
        // and in a phase whose phase_type is 2, the same type checkInvestDataPhase demands. The
        // inner joins drop orders without a schedule row or a phase row.
        String sql = "select a.phase_code,a.mo_code,a.org_code,a.include_pos,a.erp_mo,a.prod_code,vp.prod_name,vp.prod_desc,\n" +
                "a.cust_code,d.cust_name,a.p_qty,smt.bom_side,b.pbdate,b.pedate,a.mo_stat,a.mo_type \n" +
                "from bs_mo a \n" +
                " inner join bs_mo_sched b on a.org_code =b.org_code and a.mo_code =b.mo_code \n" +
                " inner join bs_phase c on a.org_code =c.org_code and a.phase_code =c.phase_code \n" +
                " left join bs_cust d on a.cust_code =d.cust_code \n" +
                " left join vi_bs_prod vp on vp.org_code = a.org_code and vp.prod_code = a.prod_code\n" +
                " left join bs_mo_smt smt on smt.org_code=a.org_code and smt.mo_code = a.mo_code \n" +
                " where a.org_code =:org_code \n" +
                " and b.pl_code =:pl_code and a.is_over = 'n'\n" +
                " and a.mo_stat in(1,5) and a.is_cancel = 'n' and c.phase_type =2 ";
        DataRow temp = DataRowImpl.create();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("pl_code", params.getObject("pl_code"));

        DataTable dts = masterDaoHelper.select(sql, temp);
        // Overwrites any earlier row.smt_dts.
        params.getObject("row", DataRow.class).setObject("smt_dts", dts);

    }

    /**
     * 状态为2、3的工单中有include_pos为1的则报错，否则放入 result_smt
     */
    private void checkInvestPlMoPos(DataRow params) {
        // Refreshes row.sched_dts with every order scheduled under the plan.
        this.getPlMoSchedDts(params);
        DataRow row = params.getObject("row", DataRow.class);
        DataTable schedDts = row.getObject("sched_dts", DataTable.class);

        // A plan with no scheduled orders passes, and result_smt stays unset.
        if (schedDts.isEmpty()) {
            return;
        }

        DataTable result = new DataTable();
        // Example: order A has mo_stat 2 and include_pos 0, and order B has mo_stat 1, so
        // result_smt becomes [A]. If A had include_pos 1, smt.msg.0920 would name A.
        schedDts.forEach(b -> {
            int moStat = b.getInt("mo_stat");
            if (2 == moStat || 3 == moStat) {
                result.add(b);
            }
        });
        if (result.isNotEmpty()) {
            List<DataRowImpl> pos = result.stream().filter(b -> 1 == b.getInt("include_pos")).collect(Collectors.toList());
            if (!pos.isEmpty()) {
                String msg = messageHelper.getAsFormat("smt.msg.0920", pos.get(0).getString("mo_code"));
                throw new BusinessException(msg);
            }

            // result_smt is set on params itself, not in row; checkInvestPl uses its presence to
            // return early.
            params.setObject("result_smt", result);
        }

    }

    /**
     * 获取计划对应的所有工单信息
     */
    private void getPlMoSchedDts(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        // The where clause on bs_mo_sched columns keeps only orders with a schedule row under this
        // plan, whatever their status or cancel flag.
        String sql = "select bs_mo.include_pos,bs_mo.org_code,bs_mo.global_id,bs_mo.mo_code,\n" +
                "bs_mo.mo_stat,bs_mo_sched.pl_code,bs_mo.init_pbdate,ims_org.org_name,\n" +
                "bs_mo.erp_mo,bs_mo.prod_code,bs_mtrl.mtrl_name as prod_name,bs_mo.cust_code,bs_mtrl.mtrl_desc as prod_desc,\n" +
                "bs_cust.cust_name,bs_mo.p_qty,bs_mo.init_pedate,bs_mo.mo_type,bs_mo.phase_code \n" +
                "from bs_mo\n" +
                "left join bs_mo_sched on bs_mo_sched.org_code = bs_mo.org_code and bs_mo_sched.mo_code = bs_mo.mo_code \n" +
                "left join ims_org on ims_org.org_code = bs_mo.org_code \n" +
                "left join bs_mtrl on bs_mtrl.org_code = bs_mo.org_code and bs_mtrl.mtrl_code = bs_mo.prod_code \n" +
                "left join bs_cust on  bs_cust.cust_code = bs_mo.cust_code \n" +
                "where bs_mo_sched.org_code =:org_code and  bs_mo_sched.pl_code = :pl_code";

        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("pl_code", params.getObject("pl_code"));

        DataTable dts = masterDaoHelper.select(sql, in);

        // Shared by checkInvestPlMoPos and checkInvestMoStat, and each of them calls it again, so
        // the table reflects the latest query.
        row.setObject("sched_dts", dts);
    }

    private void checkInvestPlData(DataRow params) {
        DataRow in, dataRow;

        in = new DataRowImpl();
        in.setString("model_code", "bs_pl");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("pl_code", params.getObject("pl_code"));
        in.setLong("check_type", 266249L);
        dataRow = checkHelper.checkData(in);

        DataRow row = params.getObject("row", DataRow.class);
        // Replaces any row.pl_hd stored earlier by checkInvestDataPl.
        row.setObject("pl_hd", dataRow);
    }

    private void checkInvestPlParams(DataRow params) {
        // Requires org_code and pl_code; row is created only when absent, so a row already filled
        // by checkInvestMo is kept.
        checkHelper.checkParams(params, new String[]{"org_code", "pl_code"}, 3L);
        if (params.notExists("row")) {
            params.setObject("row", new DataRowImpl());
        }
    }

    /**
     * 获取工单工序
     */
    private void getInvestMoProgDts(DataRow params) {
        DataRow temp = new DataRowImpl();
        // Copies only org_code and mo_code from params as query binds.
        temp.addAll(params, new String[]{"org_code", "mo_code"});

        String sql = "select * from bs_mo_prog where org_code =:org_code and mo_code=:mo_code";
        DataTable dts = masterDaoHelper.select(sql, temp);

        // Process rows are loaded as stored, including those that already have a tf_code.
        params.getObject("row", DataRow.class).setObject("mo_prog_dts", dts);
    }

    /**
     * 按参数bsp152校验计划当前的班制
     */
    private void checkInvestMoTactics(DataRow params) {
        String orgCode = params.getString("org_code");
        String plCode = params.getString("pl_code");
        // bsp152 = 1 turns the check off, 3 makes a bad shift an error, and 2 only records a
        // warning; any other value reads the calendar but acts on nothing.
        int bsp152 = bsOrgPrmService.getInt(orgCode, "bsp152", true);
        if (bsp152 == 1) {
            return;
        }

        DataRow calDataParam = DataRowImpl.create();
        calDataParam.setInt("obj_type", 2);
        calDataParam.setString("org_code", orgCode);
        calDataParam.setString("obj_code", plCode);
        // The calendar is read for a window from now to three minutes ahead, and getServerDateTime
        // is called separately for each end.
        calDataParam.setDate("b_ofdate", masterDaoHelper.getServerDateTime());
        calDataParam.setDate("e_ofdate", DateTimeUtils.addMinutes(masterDaoHelper.getServerDateTime(), 3));
        DataTable calDetailDataSet = bsService.bsGetObjCalDataSet(calDataParam);
        // If the calendar has no entry in that window, the check passes.
        if (calDetailDataSet.isEmpty()) {
            return;
        }
        // The entry with the earliest b_ofdate decides, through its time_type.
        List<DataRowImpl> list = calDetailDataSet.stream()
                .sorted(Comparator.comparing(dataRow1 -> dataRow1.getDate("b_ofdate")))
                .collect(Collectors.toList());

        DataRowImpl dataRow = list.get(0);

        if (bsp152 == 3) {
            String msg = "";
            // time_type 0 is rejected with bs.msg.3103, 1 and 3 pass, and any other value is
            // rejected with bs.msg.2506.
            if (0 == dataRow.getInt("time_type")) {
                msg = messageHelper.get("bs.msg.3103");
                throw new BusinessException(msg);
            } else if (1 == dataRow.getInt("time_type") || 3 == dataRow.getInt("time_type")) {

            } else {
                msg = messageHelper.get("bs.msg.2506");
                throw new BusinessException(msg);
            }
        }
        if (bsp152 == 2) {
            String msg = "";
            // This is the same split as above, but nothing is thrown. time_type 0 gives warning
            // bs.msg.3104 and any value other than 1 or 3 gives bs.msg.3105, each appended to
            // msg_list with continue_to_next set to y.
            if (0 == dataRow.getInt("time_type")) {
                msg = messageHelper.get("bs.msg.3104");
                this.addInvestMsg(params, msg);
                params.setObject("continue_to_next", "y");
                return;
            } else if (1 == dataRow.getInt("time_type") || 3 == dataRow.getInt("time_type")) {
            } else {
                msg = messageHelper.get("bs.msg.3105");
                this.addInvestMsg(params, msg);
                params.setObject("continue_to_next", "y");
            }
        }
    }


    private void addInvestMsg(DataRow params, String msg) {
        // An existing msg_list is appended to in place, so it must hold a mutable list.
        if (params.exists("msg_list")) {
            List<String> msgList = params.getObject("msg_list", List.class);
            msgList.add(msg);
            params.setObject("msg_list", msgList);
        } else {
            List<String> msgList = new ArrayList<>();
            msgList.add(msg);
            params.setObject("msg_list", msgList);
        }
    }

    /**
     * 计划下存在状态为2或3的工单时不允许投产
     */
    private void checkInvestMoStat(DataRow params) {
        // Re-reads row.sched_dts and keeps the orders in status 2 or 3 in row.result; the first of
        // them is named in smt.msg.0791.
        this.getPlMoSchedDts(params);
        DataRow row = params.getObject("row", DataRow.class);
        DataTable schedDts = row.getObject("sched_dts", DataTable.class);
        DataTable result = new DataTable();
        row.setObject("result", result);
        schedDts.forEach(b -> {
            int moStat = b.getInt("mo_stat");
            if (2 == moStat || 3 == moStat) {
                result.add(b);
            }
        });
        if (result.isNotEmpty()) {
            String msg = messageHelper.getAsFormat("smt.msg.0791", params.getString("pl_code"), result.get(0).getString("mo_code"));
            throw new BusinessException(msg);
        }
    }

    /**
     * 校验是否需要投产
     */
    private void checkInvestData(DataRow params) {
        // The order of calls matters: checkInvestDataMo stores row.mo_hd, which
        // checkInvestDataPhase reads for the phase_code.
        this.checkInvestDataMo(params);

        this.checkInvestDataPl(params);

        this.checkInvestDataPhase(params);

        this.checkInvestDataSched(params);
    }

    /**
     * 核对工单排程的计划日期与计划
     */
    private void checkInvestDataSched(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);

        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo_sched");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 9L);
        DataRow dataRow = checkHelper.checkData(in);
        // Any difference between the schedule's pbdate, after truncateMillisecond, and the
        // parameter throws bs.msg.2501 naming the pbdate column.
        if (CoreUtils.truncateMillisecond(dataRow.getDate("pbdate")).compareTo(params.getDate("pbdate")) != 0) {//--pbdate不同
            String msg = messageHelper.getAsFormat("bs.msg.2501", params.getString("mo_code"), messageHelper.getColumn("pbdate"));
            throw new BusinessException(msg);
        }

        if (!StringUtils.equals(params.getString("pl_code"), dataRow.getString("pl_code"))) {//--pl_code不相同
            String msg = messageHelper.getAsFormat("bs.msg.2501", params.getString("mo_code"), messageHelper.getColumn("pl_code"));
            throw new BusinessException(msg);
        }
        // The schedule row is kept as row.sched_hd.
        row.setObject("sched_hd", dataRow);
    }

    /**
     * 校验工单阶段的阶段类型
     */
    private void checkInvestDataPhase(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);

        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_phase");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("phase_code", moHd.getObject("phase_code"));
        in.setLong("check_type", 9L);
        DataRow dataRow = checkHelper.checkData(in);
        // Only phase_type 2 passes; the same value filters the candidates in getInvestPlMoSmtDts.
        if (2 != dataRow.getInt("phase_type")) {//--phase_type 不相同
            String msg = messageHelper.getAsFormat("bs.msg.2501", params.getString("mo_code"), messageHelper.getColumn("phase_type"));
            throw new BusinessException(msg);
        }
        row.setObject("phase_hd", dataRow);
    }

    /**
     * 计划的预处理
     */
    private void checkInvestDataPl(DataRow params) {
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_pl");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("pl_code", params.getObject("pl_code"));
        in.setLong("check_type", 4105L);
        DataRow dataRow = checkHelper.checkData(in);

        // Stores the plan found with check type 4105 as row.pl_hd.
        params.getObject("row", DataRow.class).setObject("pl_hd", dataRow);
    }

    /**
     * 工单主表的预处理
     */
    private void checkInvestDataMo(DataRow params) {
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        // The check flags combine 2049 with NOTNEED_INCLUDE_POS through CoreUtils.bitOr;
        // include_pos is then tested below.
        DataRow dataRow = checkHelper.checkData("bs_mo", in, CoreUtils.bitOr(2049L, BsCheckType.BsMo.NOTNEED_INCLUDE_POS));
        if ("y".equals(dataRow.getString("is_cancel"))) {//--is_cancel 不相同--是否取消
            String msg = messageHelper.getAsFormat("bs.msg.2501", params.getString("mo_code"), messageHelper.getColumn("is_cancel"));
            throw new BusinessException(msg);
        }
        if (1 == dataRow.getInt("include_pos")) {//--include_pos 不相同
            String msg = messageHelper.getAsFormat("bs.msg.2501", params.getString("mo_code"), messageHelper.getColumn("include_pos"));
            throw new BusinessException(msg);
        }


        // The phase_code from params must equal the order's own, compared null-safely by
        // StringUtils.equals.
        if (!StringUtils.equals(params.getString("phase_code"), dataRow.getString("phase_code"))) {//---phase_code不相同
            String msg = messageHelper.getAsFormat("bs.msg.2501", params.getString("mo_code"), messageHelper.getColumn("phase_code"));
            throw new BusinessException(msg);
        }


        // in is cleared and reused for the schedule lookup, keyed by the same org_code and
        // mo_code.
        in.clear();
        in.setString("model_code", "bs_mo_sched");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 1L);
        DataRow dataRow2 = checkHelper.checkData(in);

        if (!StringUtils.equals(params.getString("pl_code"), dataRow2.getString("pl_code"))) {//--pl_code 不相同
            String msg = messageHelper.getAsFormat("bs.msg.2501", params.getString("mo_code"), messageHelper.getColumn("pl_code"));
            throw new BusinessException(msg);
        }

        // pbdate is compared with the stored value truncated to the second, and only when both
        // sides have a value. checkInvestDataSched later compares it unconditionally.
        if (params.existsAndNotEmpty("pbdate") && dataRow2.existsAndNotEmpty("pbdate")
                && params.getDate("pbdate").getTime() != CoreUtils.truncateMillisecond(dataRow2.getDate("pbdate")).getTime()) {//--pbdate 不相同
            String msg = messageHelper.getAsFormat("bs.msg.2501", params.getString("mo_code"), messageHelper.getColumn("pbdate"));
            throw new BusinessException(msg);
        }

        in.clear();
        in.setString("model_code", "bs_mo_smt");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 1L);
        // The order's SMT row supplies bom_side, which saveInvestProgAdd uses for the standard
        // cycle lookup.
        DataRow smt = checkHelper.checkData(in);

        // mo_hd is stored only after all order checks have passed, and saveInvestMo,
        // saveInvestProgAdd and saveInvestLog read it.
        params.getObject("row", DataRow.class).setObject("mo_hd", dataRow);

        params.getObject("row", DataRow.class).setObject("smt_hd", smt);
    }

    /**
     * 检查入参是否有异常
     */
    private void checkInvestMoParams(DataRow params) {
        // Requires org_code, pl_code, mo_code, pbdate and phase_code; row is created only when
        // absent.
        checkHelper.checkParams(params, new String[]{"org_code", "pl_code", "mo_code", "pbdate", "phase_code"}, 3L);
        if (params.notExists("row")) {
            params.setObject("row", new DataRowImpl());
        }
    }

    private void saveInvestImsLog(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        // mo_log is the update row written by saveInvestMo, so this method must run after it.
        DataRow moLog = row.getObject("mo_log", DataRow.class);
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", moLog);
        logParams.setObject("doc_code", params.getObject("mo_code"));

        masterDaoHelper.insertImsLog(logParams);

    }

    /**
     * 添加日志
     */
    private void saveInvestLog(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);

        // The log header names event EVT_MES00013, the organisation and the order, with
        // doc_src_type 3.
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", params.getObject("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00013");
        bsLogDto.getBody().setObject("doc_code", moHd.getObject("mo_code"));
        bsLogDto.getBody().setInt("doc_src_type", 3);
        // Without log_hd, the log is inserted with header fields only.
        if (row.exists("log_hd")) {
            DataRow logHd = row.getObject("log_hd", DataRow.class);

            // The bs_mo and bs_mo_prog sections are added whenever log_hd exists, even if none of
            // their fields is present.
            DataRow otherRowBsMo = bsLogDto.add("bs_mo");
            if (logHd.existsAndNotEmpty("mo_stat")) {
                otherRowBsMo.addAll(logHd, new String[]{"mo_stat", "old_mo_stat"});
            }

            DataRow otherRowBsMoProg = bsLogDto.add("bs_mo_prog");
            if (logHd.existsAndNotEmpty("tb_date")) {
                otherRowBsMoProg.addAll(logHd, new String[]{"tb_date"});
            }

            if (logHd.existsAndNotEmpty("tb_user")) {
                otherRowBsMoProg.addAll(logHd, new String[]{"tb_user"});
            }

            if (logHd.existsAndNotEmpty("old_tb_user")) {
                otherRowBsMoProg.addAll(logHd, new String[]{"old_tb_user"});
            }

            if (logHd.existsAndNotEmpty("std_cy")) {
                otherRowBsMoProg.addAll(logHd, new String[]{"std_cy"});
            }

            if (logHd.existsAndNotEmpty("old_std_cy")) {
                otherRowBsMoProg.addAll(logHd, new String[]{"old_std_cy"});
            }

        }
        bsService.insertBsDocLog(bsLogDto);
    }


    /**
     * 投产时将工单未取消、无tf_code且状态为1或5的工序报工状态更新为2
     */
    private void saveInvestProgWp(DataRow params) {

        // Only work process rows with no tf_code, not cancelled and in wp_stat 1 or 5 move to 2;
        // rows in other states are left as they are.
        String sql =
                "update bs_mo_prog_wp set wp_stat=:wp_stat,updated_by =:updated_by,updated_date=:updated_date,\n" +
                        "tb_date=:tb_date,tb_user=:tb_user\n" +
                        " where org_code=:org_code and mo_code=:mo_code and \n" +
                        " tf_code is null and is_cancel=:is_cancel and \n" +
                        " wp_stat in (1,5)";
        DataRow up = new DataRowImpl();
        up.setObject("wp_stat", 2);
        // The user code is read twice and the server time is fetched twice, once each for the
        // updated_ fields and the tb_ fields.
        up.setObject("updated_by", requestHelper.getUser().getUserCode());
        up.setObject("updated_date", masterDaoHelper.getServerDateTime());
        up.setObject("tb_user", requestHelper.getUser().getUserCode());
        up.setObject("tb_date", masterDaoHelper.getServerDateTime());
        up.setObject("org_code", params.getObject("org_code"));
        up.setObject("mo_code", params.getObject("mo_code"));
        up.setObject("is_cancel", "n");

        masterDaoHelper.update(sql, up);
    }

    /**
     * 更改工单工序信息：
     * 所有工序均有tf_code时新增一道工序，否则更新tf_code为空的工序
     */
    private void saveInvestProg(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataTable moProgDts = row.getObject("mo_prog_dts", DataTable.class);
        // An order without process rows cannot be put and throws bs.msg.2502.
        if (moProgDts.isEmpty()) {
            String msg = messageHelper.getAsFormat("bs.msg.2502", params.getString("mo_code"));
            throw new BusinessException(msg);
        }
        // Example: if all three rows have a tf_code, a fourth row is added; if one of three lacks
        // it, only that row is updated.
        List<DataRowImpl> tfs = moProgDts.stream().filter(b -> b.existsAndNotEmpty("tf_code")).collect(Collectors.toList());
        if (tfs.size() == moProgDts.size()) {
            this.saveInvestProgAdd(params);
        } else {
            this.saveInvestProgUp(params);
        }

    }

    /**
     * 修改tf_code为空的工序：记录旧的tb_user，设置投产人与投产时间
     */
    private void saveInvestProgUp(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataTable moProgDts = row.getObject("mo_prog_dts", DataTable.class);
        // The rows with a missing or empty tf_code are the ones updated.
        List<DataRowImpl> tfs = moProgDts.stream().filter(b -> b.notExistsOrIsEmpty("tf_code")).collect(Collectors.toList());
        if (tfs.isEmpty()) {
            return;
        }
        DataTable ups = new DataTable();
        // Each update row keys on org_code, mo_code and seq through old_-prefixed entries and
        // records the previous tb_user as old_tb_user.
        for (DataRowImpl tf : tfs) {
            DataRowImpl up = new DataRowImpl();
            ups.add(up);
            up.setObject("old_org_code", tf.getObject("org_code"));
            up.setObject("old_mo_code", tf.getObject("mo_code"));
            up.setObject("old_seq", tf.getObject("seq"));
            up.setObject("old_tb_user", tf.getObject("tb_user"));
            up.setObject("tb_user", requestHelper.getUser().getUserCode());
            // Server time is read per row, so the rows may get slightly different tb_date values.
            up.setObject("tb_date", masterDaoHelper.getServerDateTime());
        }
        if (ups.isNotEmpty()) {
            masterDaoHelper.updateTable("bs_mo_prog", ups.getRows());

            DataRow logHd = null;
            if (row.exists("log_hd")) {
                logHd = row.getObject("log_hd", DataRow.class);
            } else {
                logHd = new DataRowImpl();
            }

            // Only the first updated row's tb_user and tb_date go into log_hd.
            logHd.addAll(ups.get(0), new String[]{"tb_user", "tb_date"});
            row.setObject("log_hd", logHd);
        }
    }

    /**
     * 添加工序信息：
     * pl_code取最大seq工序的pl_code，seq=最大seq+1，std_cy优先取标准周期，否则沿用最大seq工序的std_cy，各数量置0
     */
    private void saveInvestProgAdd(DataRow params) {

        DataRow row = params.getObject("row", DataRow.class);

        DataRow moHd = row.getObject("mo_hd", DataRow.class);

        DataRow smtHd = row.getObject("smt_hd", DataRow.class);
        DataTable moProgDts = row.getObject("mo_prog_dts", DataTable.class);
        // Sorting by seq descending puts the highest seq first; for example, seqs 1, 2 and 3 give
        // a new seq of 4 and take the plan code of seq 3.
        List<DataRowImpl> datas = moProgDts.stream().sorted(Comparator.comparing(j -> j.getLong("seq"), Comparator.reverseOrder())).collect(Collectors.toList());
        DataRowImpl dataRow = datas.get(0);
        //最大seq的pl_code
        String plCode = dataRow.getString("pl_code");
        long seq = dataRow.getLong("seq") + 1;


        DataRow temp = new DataRowImpl();
        temp.setObject("aorg_code", moHd.getObject("org_code"));
        temp.setObject("amo_code", moHd.getObject("mo_code"));
        temp.setObject("aprod_code", moHd.getObject("prod_code"));
        temp.setObject("aphase_code", moHd.getObject("phase_code"));
        temp.setInt("abom_side", smtHd.getInt("bom_side"));      //-- 程式面
        temp.setObject("apl_code", plCode);                    //-- 计划编号


        // Looks up the standard cycle for the order's org, code, product, phase, bom_side and that
        // plan code.
        DataTable stdCyDataTable = bsService.bsGetStdCyDataSet(temp);

        // The previous row's std_cy is the fallback when the lookup returns nothing; otherwise the
        // first returned row wins.
        BigDecimal stdCy = dataRow.getNumeric("std_cy");
        if (stdCyDataTable.isNotEmpty()) {
            stdCy = stdCyDataTable.get(0).getNumeric("std_cy");
        }


        DataRow in = new DataRowImpl();
        in.setObject("org_code", moHd.getObject("org_code"));
        in.setObject("mo_code", moHd.getObject("mo_code"));
        in.setObject("seq", seq);
        in.setObject("pl_code", plCode);
        in.setObject("tb_date", masterDaoHelper.getServerDateTime());
        in.setObject("tb_user", requestHelper.getUser().getUserCode());
        in.setObject("std_cy", stdCy);
        // All quantity counters of the new row start at zero.
        in.setObject("t_qty", BigDecimal.ZERO);
        in.setObject("top_t_qty", BigDecimal.ZERO);
        in.setObject("bot_t_qty", BigDecimal.ZERO);
        in.setObject("one_t_qty", BigDecimal.ZERO);
        in.setObject("two_t_qty", BigDecimal.ZERO);
        in.setObject("scrap_qty", BigDecimal.ZERO);
        in.setObject("ld_dpart", BigDecimal.ZERO);
        in.setObject("od_t_qty", BigDecimal.ZERO);
        in.setObject("od_top_t_qty", BigDecimal.ZERO);
        in.setObject("od_bot_t_qty", BigDecimal.ZERO);
        in.setObject("od_one_t_qty", BigDecimal.ZERO);
        in.setObject("od_two_t_qty", BigDecimal.ZERO);
        masterDaoHelper.insertTable("bs_mo_prog", in);
        DataRow logHd = null;
        if (row.exists("log_hd")) {
            logHd = row.getObject("log_hd", DataRow.class);
        } else {
            logHd = new DataRowImpl();
        }

        // The new row's tb_date, tb_user and std_cy go to log_hd for saveInvestLog.
        logHd.addAll(in, new String[]{"tb_date", "tb_user", "std_cy"});
        row.setObject("log_hd", logHd);

    }

    /**
     * 保存工单主表信息：工单状态更新为2，并记录日志数据
     */
    private void saveInvestMo(DataRow params) {

        DataRow row = params.getObject("row", DataRow.class);

        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        DataRow up = new DataRowImpl();

        // The old_ entries hold the key and the current status, and mo_stat 2 is the value
        // written.
        up.setObject("old_org_code", moHd.getObject("org_code"));
        up.setObject("old_mo_code", moHd.getObject("mo_code"));
        up.setObject("old_mo_stat", moHd.getObject("mo_stat"));
        up.setObject("mo_stat", 2);

        masterDaoHelper.updateTable("bs_mo", up);

        // The same row is kept as row.mo_log for saveInvestImsLog.
        row.setObject("mo_log", up);

        DataRow logHd = null;
        if (row.exists("log_hd")) {
            logHd = row.getObject("log_hd", DataRow.class);
        } else {
            logHd = new DataRowImpl();
        }

        // Creates log_hd if needed and records the status change for saveInvestLog.
        logHd.addAll(up, new String[]{"old_mo_stat", "mo_stat"});
        row.setObject("log_hd", logHd);

    }

    private void setPlResultSmtTbDate(DataRow result) {
        // A missing or empty result_smt leaves the result unchanged.
        if (result.notExistsOrIsEmpty("result_smt")) {
            return;
        }
        DataTable resultMes = result.getObject("result_smt", DataTable.class);
        if (resultMes.isEmpty()) {
            return;
        }
        // Only rows with a tb_date compete; if there are none, the first row's fields are merged
        // in.
        List<DataRowImpl> mos = resultMes.stream().filter(j -> j.existsAndNotEmpty("tb_date")).collect(Collectors.toList());
        if (mos.isEmpty()) {
            result.addAll(resultMes.get(0));
            return;
        }
        // Sorts descending so that the row with the latest tb_date is the one merged in.
        List<DataRowImpl> datas = mos.stream().sorted(Comparator.comparing(j -> j.getDate("tb_date"), Comparator.reverseOrder())).collect(Collectors.toList());

        result.addAll(datas.get(0));
    }
}
