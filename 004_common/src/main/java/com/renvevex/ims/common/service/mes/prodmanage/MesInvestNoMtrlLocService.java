/*
 * Puts a work order (mo) into production on a production line plan, in two stages that share one
 * params row. checkInvestPl looks at the plan's phase-type-1 orders. It returns either the orders
 * already started, when max_put_count is reached or nothing else can start, or the waiting order
 * with the earliest pbdate. checkInvestMo validates one order against that choice, its rework
 * status, the put count limit and the line calendar, and stores headers, progress rows and std_cy
 * under params.row. saveInvest must then run on the same params, because it reads those entries to
 * set mo_stat 2, add or update progress rows and write the logs, with custom interface hooks
 * before and after.
 */
package com.renvevex.ims.common.service.mes.prodmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.util.MesServiceIntercept;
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
 * 非物流投产相关逻辑
 */
public class MesInvestNoMtrlLocService extends BaseService {

    /**
     * Turns a moprewk_stat code into its display name for the error raised in ckMoprewkStat.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Reads organization parameter bsp152, which decides how checkInvestMoTactics treats the line
     * calendar.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    /**
     * Supplies calendar rows and standard capacity rows, and writes the document log in
     * saveInvestLog.
     */
    @Autowired
    private BsService bsService;
    /**
     * Hooks called through checkHelper.checkCustomInterfaceCall before and after the check, and
     * after the save.
     */
    @Autowired
    private MesServiceIntercept mesServiceIntercept;

    /**
     * 检查投产计划，返回应投产的工单信息
     *
     * @param params
     * @return 投产计划及选中工单的信息；已有投产工单时含 result_mes
     */
    public DataRow checkInvestPl(DataRow params) {
//      PAR. org_code,string,not null，非业务对象字段 【必传】
//      PAR. pl_code,string,not null，非业务对象字段 【必传】
        DataRow result = new DataRowImpl();
        //region 【A】入参校验，行级检查，确定数据
        checkInvestPlParams(params);
        //endregion

        //region 【A】单据检查
        checkInvestPlData(params);
        //endregion

        //region 【A】再次投产检查
        checkInvestPlMoPos(params);
        // result_mes is set at this point only when the count of distinct started orders (mo_stat
        // 2 or 3) has reached pl_hd.max_put_count. Those started orders are returned instead of a
        // new pick, and the one with the latest tb_date is copied to the top level of result.
        if (params.existsAndNotEmpty("result_mes")) {
            result.setObject("result_mes", params.getObject("result_mes"));
            this.setPlResultMesTbDate(result);
            return result;
        }
        //endregion


        //region 【A】工单是否可以投产检查,并获取排序结果
        checkInvestPlMoStat(params);
        // Here result_mes is set when no order has mo_stat 1 or 5, but some have 2 or 3 and not
        // all of those have include_pos 1. The caller then gets those started orders.
        if (params.existsAndNotEmpty("result_mes")) {
            result.setObject("result_mes", params.getObject("result_mes"));
            setPlResultMesTbDate(result);
            return result;
        }
        //endregion

        //region 【S】对工单进行排序，选取排序的第一个值
        this.getInvestPlSort(params, result);

        // Otherwise result is one flat row holding the plan header fields plus the chosen order's
        // fields, such as the mo_code that checkInvestMoDate compares with the requested order.
        return result;
        //endregion
    }

    /**
     * @功能 投产前检查
     */
    public void checkInvestMo(DataRow params) {
        // The before-check hook runs on the raw params, before any parameter validation.
        this.checkHelper.checkCustomInterfaceCall(() -> this.mesServiceIntercept.mesNoLocMoPutBeforeCheckForApi(params));

        // Order matters because each step reads what an earlier one stored under params.row. mo_hd
        // from checkInvestData feeds ckMoprewkStat and getInvestProgStdCy, sched_hd feeds
        // getInvestProgStdCy, and pl_hd feeds checkInvestMoStat. The first exception stops the
        // whole check.
        this.checkInvestMoParams(params);
        this.checkInvestData(params);
        this.ckMoprewkStat(params);
        this.checkInvestMoStat(params);
        this.checkInvestMoTactics(params);
        // mo_prog_dts and the std_cy stored next are what saveInvestProg and saveInvestProgAdd
        // read, so checkInvestMo must run on the same params before saveInvest.
        this.getInvestMoProgDts(params);
        this.getInvestProgStdCy(params);

        this.checkHelper.checkCustomInterfaceCall(() -> this.mesServiceIntercept.mesNoLocMoPutCheckForApi(params));
    }

    /**
     * @功能 执行 投产
     */
    @MasterTransactional
    public void saveInvest(DataRow params) {
        // saveInvestMo and the progress saves build row.mo_log and row.log_hd. saveInvestLog and
        // saveInvestImsLog read those entries, so the two log steps have to stay after them.
        this.saveInvestMo(params);
        this.saveInvestProg(params);
        this.saveInvestProgWp(params);
        this.saveInvestLog(params);
        this.saveInvestImsLog(params);

        // The after-save hook runs last, once the order, progress rows and both logs have been
        // written.
        this.checkHelper.checkCustomInterfaceCall(() -> this.mesServiceIntercept.mesNoLocMoPutSaveForApi(params));
    }

    /**
     * @功能 工单最新工序进度的 moprewk_stat 为1或2时不允许投产
     */
    private void ckMoprewkStat(DataRow params) {
        // Only the progress row with the highest seq is tested, so an earlier row with
        // moprewk_stat 1 or 2 does not block. When the order has no progress rows the check
        // passes.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        String sql =
                "select moprewk_stat from bs_mo_prog where org_code =:org_code and \n" +
                        "mo_code =:mo_code order by seq desc ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", moHd.getObject("org_code"));
        temp.setObject("mo_code", moHd.getObject("mo_code"));
        DataTable dts = this.masterDaoHelper.select(sql, temp);
        if (dts.isNotEmpty()) {
            DataRow dataRow = dts.get(0);
            if (1 == dataRow.getInt("moprewk_stat") || 2 == dataRow.getInt("moprewk_stat")) {
                // The display name of the status is put into message bs.msg.3106 together with the
                // order's mo_code.
                String value = this.columnMapHelper.getColumnValueName("moprewk_stat", dataRow.getInt("moprewk_stat"));
                String msg = this.messageHelper.getAsFormat("bs.msg.3106", moHd.getString("mo_code"), value);
                throw new BusinessException(msg);
            }
        }
    }

    private DataRow getInvestPlSort(DataRow params, DataRow result) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow plHd = row.getObject("pl_hd", DataRow.class);
        DataTable mesDts = row.getObject("mes_dts", DataTable.class);
        // Candidates are orders with mo_stat 1 or 5 and include_pos 0. checkInvestPlMoStat has
        // already thrown when every order with mo_stat 1 or 5 has include_pos 1.
        List<DataRowImpl> notPos = mesDts.stream().filter(b -> (1 == b.getInt("mo_stat") || 5 == b.getInt("mo_stat"))
                && 0 == b.getInt("include_pos")).collect(Collectors.toList());
        //按pbdate升序排列，取第一条
        List<DataRowImpl> pbdates = notPos.stream().sorted(Comparator.comparing(j -> j.getDate("pbdate"),
                Comparator.naturalOrder())).collect(Collectors.toList());
        // The earliest pbdate wins: with two candidates scheduled on consecutive days, the earlier
        // one is returned. Equal pbdates keep query order, because a stream sort on an ordered
        // list is stable.
        DataRowImpl dataRow = pbdates.get(0);
        // Plan header and order fields end up side by side in the same result row returned to the
        // caller.
        result.addAll(plHd);
        result.addAll(dataRow);
        return result;
    }

    private void checkInvestPlMoStat(DataRow params) {
        //region 【1】检查工单状态，是否可以投产
        DataRow row = params.getObject("row", DataRow.class);

        //region 【2】获取投产计划相关的工单的信息
        this.getInvestPlMoMesDts(params);
        //endregion

        //region 【3】检查工单状态
        DataTable mesDts = row.getObject("mes_dts", DataTable.class);
        // mes.msg.0254 with the pl_code is raised when the plan has no open, uncancelled
        // phase-type-1 order at all.
        if (mesDts.isEmpty()) {
            //获取失败，不执行投产
            String msg = this.messageHelper.getAsFormat("mes.msg.0254", params.getString("pl_code"));
            throw new BusinessException(msg);
        }
        //mo_stat 为1或5的工单
        List<DataRowImpl> listQueueStop = mesDts.stream().filter(b -> 1 == b.getInt("mo_stat") || 5 == b.getInt("mo_stat")).collect(Collectors.toList());
        //没有时，取 mo_stat 为2或3的工单
        if (listQueueStop.isEmpty()) {
            // Fallback when no order waits with mo_stat 1 or 5: orders with mo_stat 2 or 3 are
            // considered instead, and none at all again gives mes.msg.0254.
            List<DataRowImpl> list =
                    mesDts.stream().filter(b -> 2 == b.getInt("mo_stat") || 3 == b.getInt("mo_stat")).collect(Collectors.toList());
            if (list.isEmpty()) {
                //没有可投产的工单
                String msg = this.messageHelper.getAsFormat("mes.msg.0254", params.getString("pl_code"));
                throw new BusinessException(msg);
            }
            List<DataRowImpl> pos = list.stream().filter(b -> 1 == b.getInt("include_pos")).collect(Collectors.toList());
            // Fails only when every started order has include_pos 1. For example, with three
            // started orders of which one has include_pos 0, the list is returned rather than an
            // error.
            if (list.size() == pos.size()) {
                //所有工单有POS码
                String msg = this.messageHelper.getAsFormat("mes.msg.0944", params.getString("pl_code"));
                throw new BusinessException(msg);
            }
            // The started orders go back through params.result_mes and the method returns, so
            // checkInvestPl skips getInvestPlSort.
            DataTable resultMes = new DataTable();
            list.forEach(b -> resultMes.add(b));
            params.setObject("result_mes", resultMes);
            return;
        }
        //所有工单都有POS码，不允许继续进行投产
        List<DataRowImpl> pos = listQueueStop.stream().filter(b -> 1 == b.getInt("include_pos")).collect(Collectors.toList());
        // The same rule applies to waiting orders. As long as at least one order with mo_stat 1 or
        // 5 lacks include_pos 1, the method returns normally and getInvestPlSort picks among the
        // include_pos 0 rows.
        if (listQueueStop.size() == pos.size()) {
            //所有工单有POS码
            String msg = this.messageHelper.getAsFormat("mes.msg.0944", params.getString("pl_code"));
            throw new BusinessException(msg);
        }
        //endregion
        //endregion
    }

    private void getInvestPlMoMesDts(DataRow params) {

        //region 【1】获取投产计划下 phase_type=1 的未结案、未取消工单
        String sql =
                " select a.phase_code,a.mo_code,a.org_code,a.include_pos,a.erp_mo,a.prod_code,vp.prod_name,vp.prod_desc,\n" +
                        " a.cust_code,d.cust_name,a.p_qty,b.pbdate,b.pedate,a.mo_stat,a.mo_type \n" +
                        " from bs_mo a \n" +
                        " inner join bs_mo_sched b on a.org_code =b.org_code and a.mo_code =b.mo_code \n" +
                        " inner join bs_phase c on a.org_code =c.org_code and a.phase_code =c.phase_code \n" +
                        " left join bs_cust d on a.cust_code =d.cust_code \n" +
                        " left join vi_bs_prod vp on vp.org_code = a.org_code and vp.prod_code = a.prod_code\n" +

                        " where a.org_code =:org_code \n" +
                        " and b.pl_code =:pl_code and a.is_over = 'n'\n" +
                        " and a.is_cancel = 'n' and c.phase_type =1 ";
        DataRow temp = DataRowImpl.create();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("pl_code", params.getObject("pl_code"));
        // The inner joins drop orders without a bs_mo_sched row for this plan or without a
        // matching phase. is_over and is_cancel must both be 'n'. The table is stored as
        // row.mes_dts even when empty, and checkInvestPlMoStat checks for that.
        DataTable dts = this.masterDaoHelper.select(sql, temp); //获取投产计划，下的工单
        //endregion

        //region 【S】设置数据
        params.getObject("row", DataRow.class).setObject("mes_dts", dts);
        //endregion
    }

    /**
     * @功能 判断是否是再投产
     */
    private void checkInvestPlMoPos(DataRow params) {
        //条件投产计划工单查询
        //判断是否是再投产
        this.getPlMoSchedDts(params);
        DataRow row = params.getObject("row", DataRow.class);
        DataTable schedDts = row.getObject("sched_dts", DataTable.class);
        // With no scheduled orders, result_mes stays unset and checkInvestPl goes on to the status
        // check.
        if (schedDts.isEmpty()) {
            return;
        }
        List<String> tempMos = new ArrayList<>();
        DataTable temps = new DataTable();  //已投产的工单
        // The query can return several rows per mo_code, one for each open bs_mo_prog row. tempMos
        // keeps each started order once, and the first row seen for an order is the one kept in
        // temps.
        schedDts.forEach(b -> {
            //去重
            if (tempMos.contains(b.getString("mo_code"))) {
                return;
            }
            //判断工单是否已投产
            if ((2 == b.getInt("mo_stat") || 3 == b.getInt("mo_stat"))) {
                tempMos.add(b.getString("mo_code"));
                temps.add(b);
            }
        });
        //已投产工单的个数是否达到可投产单据的最大限制数
        if (tempMos.size() > 0) {
            DataRow plHd = row.getObject("pl_hd", DataRow.class);
            long maxPutCount = plHd.getLong("max_put_count");
            // Reached when the distinct started orders number at least max_put_count. For example,
            // with max_put_count 2 and orders A and B at mo_stat 2, result_mes becomes their two
            // rows.
            if (tempMos.size() >= maxPutCount) {
                //已达到最大投产数量，返回已投产的工单
                params.setObject("result_mes", temps);
            }
        }
    }

    /**
     * @功能 获取投产计划下的工单信息
     */
    private void getPlMoSchedDts(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        //region 【1】 通过org_code 和 pl_code 获取投产计划相关信息
        String sql =
                "select bs_mo.is_over,bs_mo_prog.tb_date,bs_mo.include_pos,bs_mo.org_code,bs_mo.global_id,bs_mo.mo_code,\n" +
                        "bs_mo.mo_stat,bs_mo_sched.pl_code,bs_mo.init_pbdate,ims_org.org_name,\n" +
                        "bs_mo.erp_mo,bs_mo.prod_code,bs_mtrl.mtrl_name as prod_name,bs_mtrl.mtrl_desc as prod_desc,bs_mo.cust_code,\n" +
                        "bs_cust.cust_name,bs_mo.p_qty,bs_mo.init_pedate,bs_mo.mo_type,bs_mo.phase_code \n" +
                        "from bs_mo\n" +
                        "left join bs_mo_prog on bs_mo.org_code = bs_mo_prog.org_code and bs_mo_prog.mo_code = bs_mo.mo_code and bs_mo_prog.tf_code is null \n" +
                        "left join bs_mo_sched on bs_mo_sched.org_code = bs_mo.org_code and bs_mo_sched.mo_code = bs_mo.mo_code \n" +
                        "left join ims_org on ims_org.org_code = bs_mo.org_code \n" +
                        "left join bs_mtrl on bs_mtrl.org_code = bs_mo.org_code and bs_mtrl.mtrl_code = bs_mo.prod_code \n" +
                        "left join bs_cust on  bs_cust.cust_code = bs_mo.cust_code  \n" +
                        "left join bs_phase on bs_mo.org_code = bs_phase.org_code and bs_mo.phase_code = bs_phase.phase_code\n" +
                        "where bs_mo_sched.org_code =:org_code and  bs_mo_sched.pl_code = :pl_code\n" +
                        "and bs_phase.phase_type = 1 and bs_phase.cal_res_type = 1";
        // The joins are written as left joins, but the where clause on bs_mo_sched and bs_phase
        // keeps only orders scheduled on this plan with phase_type 1 and cal_res_type 1. Unlike
        // getInvestPlMoMesDts, finished or cancelled orders are not filtered out. tb_date comes
        // from open progress rows and is what setPlResultMesTbDate sorts on.
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("pl_code", params.getObject("pl_code"));
        // Both checkInvestPlMoPos and checkInvestMoStat call this, and each call writes a fresh
        // query result to row.sched_dts.
        DataTable dts = this.masterDaoHelper.select(sql, in);
        //endregion

        //region 【S】设置数据
        row.setObject("sched_dts", dts);
        //endregion

    }

    private void checkInvestPlData(DataRow params) {
        //region 【1】通过org_code 和 pl_code 获取投产计划头相关信息
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_pl");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("pl_code", params.getObject("pl_code"));
        // checkHelper.checkData validates the plan with this fixed check type and returns its
        // header. Inside checkInvestMo this runs after checkInvestDataPl, which writes the same
        // row.pl_hd key.
        in.setLong("check_type", 71307273L);
        DataRow dataRow = this.checkHelper.checkData(in);
        DataRow row = params.getObject("row", DataRow.class);
        //endregion

        //region 【S】设置数据
        row.setObject("pl_hd", dataRow);
        //endregion


    }

    private void checkInvestPlParams(DataRow params) {
//      PAR. org_code,string,not null，非业务对象字段 【必传】
//      PAR. pl_code,string,not null，非业务对象字段 【必传】
        //region 【1】参数校验
        this.checkHelper.checkParams(params, new String[]{"org_code", "pl_code"}, 3);
        // row is created only when absent, so entries already stored by checkInvestMo stay in
        // place when checkInvestPl is called again from checkInvestMoDate.
        if (params.notExists("row")) {
            params.setObject("row", new DataRowImpl());
        }
        //endregion


    }

    /**
     * @功能 获取工单工序进度档
     */
    private void getInvestMoProgDts(DataRow params) {
        //region 【1】通过org_code 和 mo_code 获取多行工序数据
        DataRow temp = new DataRowImpl();
        // Only org_code and mo_code are copied from params. All progress rows are read, open and
        // closed, so saveInvestProg can choose between inserting and updating.
        temp.addAll(params, new String[]{"org_code", "mo_code"});
        String sql =
                "select org_code, mo_code, seq, pl_code, tb_date, tb_user, ld_edate, ld_dpart,\n" +
                        " tse_date, tse_user, tf_date, tf_user, tf_code, std_cy from bs_mo_prog where org_code =:org_code and mo_code=:mo_code";
        DataTable dts = this.masterDaoHelper.select(sql, temp);
        //endregion

        //region 【S】设置数据
        params.getObject("row", DataRow.class).setObject("mo_prog_dts", dts);
        //endregion


    }

    /**
     * @功能 按产线日历检查当前时段是否可以投产（组织参数 bsp152）
     */
    private void checkInvestMoTactics(DataRow params) {
        String orgCode = params.getString("org_code");
        String plCode = params.getString("pl_code");
        // bsp152 1 skips the calendar check, 3 blocks, and 2 only warns. Any other value loads the
        // calendar but matches neither branch below, so nothing happens.
        int bsp152 = this.bsOrgPrmService.getInt(orgCode, "bsp152", true);
        if (bsp152 == 1) {
            return;
        }
        // Reads the calendar of object type 2 for pl_code over the window from the current server
        // time to three minutes later.
        DataRow calDataParam = DataRowImpl.create();
        calDataParam.setInt("obj_type", 2);
        calDataParam.setString("org_code", orgCode);
        calDataParam.setString("obj_code", plCode);
        calDataParam.setDate("b_ofdate", this.masterDaoHelper.getServerDateTime());
        calDataParam.setDate("e_ofdate", DateTimeUtils.addMinutes(this.masterDaoHelper.getServerDateTime(), 3));
        DataTable calDetailDataSet = this.bsService.bsGetObjCalDataSet(calDataParam);
        // If no calendar entry falls in that window, the check passes without a message.
        if (calDetailDataSet.isEmpty()) {
            return;
        }

        //排序（按开始时间）
        List<DataRowImpl> list = calDetailDataSet.stream().sorted(Comparator.comparing(calRow -> calRow.getDate("b_ofdate"))).collect(Collectors.toList());

        // The entry with the earliest b_ofdate decides. time_type 1 or 3 allows putting the order
        // into production, while 0 and every other value lead to the messages below.
        DataRowImpl dataRow = list.get(0);


        //bsp152=3：报错；bsp152=2：仅提示，继续后续流程
        //根据time_type判断
        if (bsp152 == 3) {
            String msg = "";
            if (0 == dataRow.getInt("time_type")) {
                msg = this.messageHelper.get("bs.msg.3103");
                throw new BusinessException(msg);
            } else if (1 == dataRow.getInt("time_type") || 3 == dataRow.getInt("time_type")) {
                //time_type 为1或3时可以投产
            } else {
                msg = this.messageHelper.get("bs.msg.2506");
                throw new BusinessException(msg);
            }
        }

        // With bsp152 2, the same two cases only add bs.msg.3104 or bs.msg.3105 to msg_list and
        // set continue_to_next to "y". checkInvestMo then carries on with its next step.
        if (bsp152 == 2) {
            String msg = "";
            if (0 == dataRow.getInt("time_type")) {
                msg = this.messageHelper.get("bs.msg.3104");
                //记录提示信息，继续后续流程
                this.addInvestMsg(params, msg);
                params.setObject("continue_to_next", "y");
                return;
            } else if (1 == dataRow.getInt("time_type") || 3 == dataRow.getInt("time_type")) {
                //time_type 为1或3时可以投产
            } else {
                msg = this.messageHelper.get("bs.msg.3105");
                //记录提示信息，继续后续流程
                this.addInvestMsg(params, msg);
                params.setObject("continue_to_next", "y");
                return;
            }
        }

    }

    private void addInvestMsg(DataRow params, String msg) {
        // msg_list collects messages across calls on the same params, and the list is created on
        // first use.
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
     * @功能 工单状态，是否可以投产
     */
    private void checkInvestMoStat(DataRow params) {
        //获取投产计划相关的工单
        this.getPlMoSchedDts(params);
        //region 【2】区分已投产工单
        DataRow row = params.getObject("row", DataRow.class);
        DataRow plHd = row.getObject("pl_hd", DataRow.class);
        DataTable schedDts = row.getObject("sched_dts", DataTable.class);

        // row.result is filled with one row per distinct started order (mo_stat 2 or 3) on this
        // plan.
        DataTable result = new DataTable();
        row.setObject("result", result);

        // Each mo_code is counted once, with the same de-duplication as in checkInvestPlMoPos.
        List<String> tempMos = new ArrayList<>();
        schedDts.forEach(b -> {
            //判断工单是否已投产
            int moStat = b.getInt("mo_stat");
            if ((2 == moStat || 3 == moStat) && !tempMos.contains(b.getString("mo_code"))) {
                tempMos.add(b.getString("mo_code"));
                result.add(b);
            }
        });
        //endregion
        //本次投产的新工单加上已投产的工单的个数是否大于可投产单据的最大限制数
        long maxPutCount = plHd.getLong("max_put_count");
        // The new order counts as one more. With max_put_count 3, two started orders pass because
        // 3 is not greater than 3, and three fail with mes.msg.0258 giving pl_code, the current
        // count and the limit.
        if (result.size() + 1 > maxPutCount) {
            //投产数量大于最大投产数量，抛出异常，不能投产
            String msg = this.messageHelper.getAsFormat("mes.msg.0258", plHd.getString("pl_code"), result.size(),
                    maxPutCount);
            throw new BusinessException(msg);
        }
    }

    private void checkInvestData(DataRow params) {
        //region 【1】检验mo_code
        this.checkInvestDataMo(params);
        //endregion

        //region 【2】检验pl_code
        this.checkInvestDataPl(params);
        //endregion

        //region 【3】检验phase_code
        this.checkInvestDataPhase(params);
        //endregion

        //region 【4】检验pbdate、pl_code
        this.checkInvestDataSched(params);

        // Runs last because it rebuilds plan data through checkInvestPl, after mo_hd, pl_hd,
        // phase_hd and sched_hd are in place.
        this.checkInvestMoDate(params);
        //endregion


    }

    private void checkInvestMoDate(DataRow params) {
        // checkInvestPl runs on the same params, so it also writes pl_hd, sched_dts, mes_dts and
        // possibly result_mes into them. It can throw its own plan errors, such as mes.msg.0254 or
        // mes.msg.0944.
        DataRow dataRow = this.checkInvestPl(params);
        // Without a requested mo_code, or when the plan result carries none, no comparison is
        // made.
        if (params.notExistsOrIsEmpty("mo_code") || dataRow.notExistsOrIsEmpty("mo_code")) {
            return;
        }
        if (!(params.getString("mo_code").equals(dataRow.getString("mo_code")))) {
            // A requested order different from the plan's pick is allowed only when the pick has
            // mo_stat 2 or 3, that is, it came from a started-order list. For example, if the plan
            // picks waiting order B by earliest pbdate, a request for A fails with bs.msg.2577
            // naming A and B.
            if (!(2 == dataRow.getInt("mo_stat") || 3 == dataRow.getInt("mo_stat"))) {
                String msg = this.messageHelper.getAsFormat("bs.msg.2577", params.getString("mo_code"), dataRow.getString("mo_code"));
                throw new BusinessException(msg);
            }
        }

    }

    private void checkInvestDataSched(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo_sched");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 9L);
        // Check type 9 loads the order's schedule row. Its pbdate and pl_code are compared below,
        // and the row is later used for person_num and std_cy.
        DataRow dataRow = this.checkHelper.checkData(in);

        //region is_skip_data 为 y 时再次校验
        if (params.existsAndNotEmpty("is_skip_data") && "y".equals(params.getString("is_skip_data"))) {
            // The stored pbdate is truncated to whole seconds before the comparison, so a value
            // saved with milliseconds still equals a params pbdate given to the second.
            if (CoreUtils.truncateMillisecond(dataRow.getDate("pbdate")).compareTo(params.getDate("pbdate")) != 0) {
                String msg = this.messageHelper.getAsFormat("bs.msg.2501", params.getString("mo_code"),
                        this.messageHelper.getColumn("pbdate"));
                throw new BusinessException(msg);
            }
            if (!StringUtils.equals(params.getString("pl_code"), dataRow.getString("pl_code"))) {
                String msg = this.messageHelper.getAsFormat("bs.msg.2501", params.getString("mo_code"),
                        this.messageHelper.getColumn("pl_code"));
                throw new BusinessException(msg);
            }
        }
        //endregion

        //region 【S】设置数据
        row.setObject("sched_hd", dataRow);
        //endregion

    }

    private void checkInvestDataPhase(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);

        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_phase");
        in.setObject("org_code", params.getObject("org_code"));
        // The phase code comes from the stored order header, not from params.phase_code.
        in.setObject("phase_code", moHd.getObject("phase_code"));
        in.setLong("check_type", 9L);
        DataRow dataRow = this.checkHelper.checkData(in);
        //region phase_type 必须为1
        if (!(1 == dataRow.getInt("phase_type"))) {
            String msg = this.messageHelper.getAsFormat("bs.msg.2501", params.getString("mo_code"),
                    this.messageHelper.getColumn("phase_type"));
            throw new BusinessException(msg);
        }
        //endregion

        //region 【S】设置数据
        row.setObject("phase_hd", dataRow);
        //endregion
    }

    private void checkInvestDataPl(DataRow params) {
        //region 【1】检查pl_code
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_pl");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("pl_code", params.getObject("pl_code"));
        // The plan check uses this fixed check type. The returned header is stored as pl_hd until
        // checkInvestMoDate writes the key again.
        in.setLong("check_type", 4105L);
        DataRow dataRow = this.checkHelper.checkData(in);
        //endregion

        //region 【S】设置数据
        params.getObject("row", DataRow.class).setObject("pl_hd", dataRow);
        //endregion

    }

    private void checkInvestDataMo(DataRow params) {
        //region 【1】通过org_code 和 mo_code 获取工单信息
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        // The bs_mo check combines fixed flags with NOTNEED_INCLUDE_POS through CoreUtils.bitOr.
        // That is why, on the is_skip_data path, include_pos 1 is rejected separately below.
        DataRow dataRow = this.checkHelper.checkData("bs_mo", in,
                CoreUtils.bitOr(2049L, BsCheckType.BsMo.NOTNEED_INCLUDE_POS));
        //is_skip_data 为 y 时再次校验
        if (params.existsAndNotEmpty("is_skip_data") && "y".equals(params.getString("is_skip_data"))) {
            // Each mismatch on this path throws bs.msg.2501 with the mo_code and the label of the
            // column that differs: is_cancel, include_pos, phase_code, pl_code or pbdate.
            if ("y".equals(dataRow.getString("is_cancel"))) {
                String msg = this.messageHelper.getAsFormat("bs.msg.2501", params.getString("mo_code"),
                        this.messageHelper.getColumn("is_cancel"));
                throw new BusinessException(msg);
            }
            if (1 == dataRow.getInt("include_pos")) {
                String msg = this.messageHelper.getAsFormat("bs.msg.2501", params.getString("mo_code"),
                        this.messageHelper.getColumn("include_pos"));
                throw new BusinessException(msg);
            }
            if (!StringUtils.equals(params.getString("phase_code"), dataRow.getString("phase_code"))) {
                String msg = this.messageHelper.getAsFormat("bs.msg.2501", params.getString("mo_code"),
                        this.messageHelper.getColumn("phase_code"));
                throw new BusinessException(msg);
            }
            //endregion

            //region 获取工单排程信息
            in.clear();
            in.setString("model_code", "bs_mo_sched");
            in.setObject("org_code", params.getObject("org_code"));
            in.setObject("mo_code", params.getObject("mo_code"));
            in.setLong("check_type", 1L);
            DataRow schedRow = this.checkHelper.checkData(in);
            //endregion
            if (!StringUtils.equals(params.getString("pl_code"), schedRow.getString("pl_code"))) {
                String msg = this.messageHelper.getAsFormat("bs.msg.2501", params.getString("mo_code"),
                        this.messageHelper.getColumn("pl_code"));
                throw new BusinessException(msg);
            }
            //region 【2】检验pbdate
            if (params.existsAndNotEmpty("pbdate") && schedRow.existsAndNotEmpty("pbdate")) {
                // The stored date is truncated to the second, as in checkInvestDataSched. It is
                // skipped when either pbdate is missing or empty.
                if (!(params.getDate("pbdate").getTime() == CoreUtils.truncateMillisecond(schedRow.getDate("pbdate")).getTime())) {
                    String msg = this.messageHelper.getAsFormat("bs.msg.2501", params.getString("mo_code"),
                            this.messageHelper.getColumn("pbdate"));
                    throw new BusinessException(msg);
                }
            }
        }
        //endregion

        //region 【S】设置数据
        params.getObject("row", DataRow.class).setObject("mo_hd", dataRow);
        //endregion
    }

    private void checkInvestMoParams(DataRow params) {
//      PAR. org_code,string,not null，非业务对象字段 【必传】
//      PAR. pl_code,string,not null，非业务对象字段 【必传】
//      PAR. mo_code,string,not null，非业务对象字段 【必传】
//      PAR. pbdate,date，非业务对象字段
//      PAR. phase_code,string，非业务对象字段
        //region 【1】参数校验
        this.checkHelper.checkParams(params, new String[]{"org_code", "pl_code", "mo_code", "pbdate", "phase_code"}, 3);
        if (params.notExists("row")) {
            params.setObject("row", new DataRowImpl());
        }
        //endregion
    }


    private void saveInvestImsLog(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moLog = row.getObject("mo_log", DataRow.class);

        DataRow logParams = new DataRowImpl();
        // Writes mo_log, the bs_mo update row built by saveInvestMo, as a type "m" IMS log keyed
        // by params.mo_code. saveInvestMo must therefore have run first.
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", moLog);
        logParams.setObject("doc_code", params.getObject("mo_code"));
        this.masterDaoHelper.insertImsLog(logParams);
    }


    private void saveInvestLog(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        // The document log is for event EVT_MES00013 with doc_src_type 3, keyed by the order
        // header's mo_code.
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", params.getObject("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00013");
        bsLogDto.getBody().setObject("doc_code", moHd.getObject("mo_code"));
        bsLogDto.getBody().setInt("doc_src_type", 3);

        //region 【1】工单及工序进度日志【log_hd】
        if (row.exists("log_hd")) {
            DataRow logHd = row.getObject("log_hd", DataRow.class);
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
        //endregion

        //region 【2】保存
        this.bsService.insertBsDocLog(bsLogDto);
        //endregion
    }

    private void saveInvestProgWp(DataRow params) {
        //region 【1】更新未关闭记录的 wp_stat 为2
        String sql =
                "update bs_mo_prog_wp set wp_stat=:wp_stat,updated_by =:updated_by,updated_date=:updated_date,\n" +
                        "tb_date=:tb_date,tb_user=:tb_user\n" +

                        " where org_code=:org_code and mo_code=:mo_code and \n" +
                        " tf_code is null ";
        // Every open bs_mo_prog_wp row of the order (tf_code null) gets wp_stat 2 and the current
        // user and server time. If no row matches, that is not an error.
        DataRow up = new DataRowImpl();
        up.setObject("wp_stat", 2);
        up.setObject("updated_by", this.requestHelper.getUser().getUserCode());
        up.setObject("updated_date", this.masterDaoHelper.getServerDateTime());
        up.setObject("tb_user", this.requestHelper.getUser().getUserCode());
        up.setObject("tb_date", this.masterDaoHelper.getServerDateTime());
        up.setObject("org_code", params.getObject("org_code"));
        up.setObject("mo_code", params.getObject("mo_code"));


        this.masterDaoHelper.update(sql, up);

        //endregion
    }

    private void saveInvestProg(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataTable moProgDts = row.getObject("mo_prog_dts", DataTable.class);
        // An order with no progress rows at all throws bs.msg.2502, so the save stops before any
        // progress row is written.
        if (moProgDts.isEmpty()) {
            //获取失败，不执行投产
            String msg = this.messageHelper.getAsFormat("bs.msg.2502", params.getString("mo_code"));
            throw new BusinessException(msg);
        }
        //全部已有 tf_code 时新增一条工序进度，否则更新未关闭的记录
        List<DataRowImpl> tfs = moProgDts.stream().filter(b -> (b.existsAndNotEmpty("tf_code"))).collect(Collectors.toList());
        // A new progress row is added only when every row is closed. For example, three closed
        // rows lead to an insert with seq 4, while three rows with one open lead to updating that
        // open row only.
        if (tfs.size() == moProgDts.size()) {
            this.saveInvestProgAdd(params);
        } else {
            this.saveInvestProgUp(params);
        }
    }

    private void saveInvestProgUp(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataTable moProgDts = row.getObject("mo_prog_dts", DataTable.class);
        List<DataRowImpl> tfs = moProgDts.stream().filter(b -> (b.notExistsOrIsEmpty("tf_code"))).collect(Collectors.toList());
        // This guard covers the case where every row is closed; saveInvestProg sends that case to
        // saveInvestProgAdd instead.
        if (tfs.isEmpty()) {
            return;
        }
        DataTable ups = new DataTable();
        for (DataRowImpl tf : tfs) {
            DataRowImpl up = new DataRowImpl();
            ups.add(up);
            // The old_ fields carry the open row's current values and the unprefixed fields the
            // new ones, the same layout saveInvestMo uses for its bs_mo update.
            up.setObject("old_org_code", tf.getObject("org_code"));
            up.setObject("old_mo_code", tf.getObject("mo_code"));
            up.setObject("old_seq", tf.getObject("seq"));
            up.setObject("old_tb_user", tf.getObject("tb_user"));
            up.setObject("tb_user", this.requestHelper.getUser().getUserCode());
            up.setObject("tb_date", this.masterDaoHelper.getServerDateTime());
        }
        if (ups.isNotEmpty()) {
            this.masterDaoHelper.updateTable("bs_mo_prog", ups.getRows());
            DataRow logHd = null;
            if (row.exists("log_hd")) {
                logHd = row.getObject("log_hd", DataRow.class);
            } else {
                logHd = new DataRowImpl();
            }
            // Only the first updated row's tb_user and tb_date go into log_hd. With several open
            // rows, they all share the same user.
            logHd.addAll(ups.get(0), new String[]{"tb_user", "tb_date"});

            row.setObject("log_hd", logHd);
        }

    }

    private void saveInvestProgAdd(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        DataTable moProgDts = row.getObject("mo_prog_dts", DataTable.class);
        // The new seq is the highest seq plus 1: with seqs 1, 2 and 5 the new row gets 6. Its
        // pl_code is copied from that latest row, not from params.
        List<DataRowImpl> datas = moProgDts.stream().sorted(Comparator.comparing(j -> j.getLong("seq"), Comparator.reverseOrder())).collect(Collectors.toList());
        DataRowImpl dataRow = datas.get(0);
        String plCode = dataRow.getString("pl_code");  //最新工序进度的pl_code
        long seq = dataRow.getLong("seq") + 1;//最大值加1
        // std_cy is the value getInvestProgStdCy stored during checkInvestMo.
        BigDecimal stdCy = row.getNumeric("std_cy");
        DataRow in = new DataRowImpl();
        in.setObject("org_code", moHd.getObject("org_code"));
        in.setObject("mo_code", moHd.getObject("mo_code"));
        in.setObject("seq", seq);
        in.setObject("pl_code", plCode);
        in.setObject("tb_date", this.masterDaoHelper.getServerDateTime());
        in.setObject("tb_user",this.requestHelper.getUser().getUserCode());
        in.setObject("std_cy", stdCy);
        // The new progress row starts with every quantity counter and ld_dpart at zero.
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
        this.masterDaoHelper.insertTable("bs_mo_prog", in);

        DataRow logHd = null;
        if (row.exists("log_hd")) {
            logHd = row.getObject("log_hd", DataRow.class);
        } else {
            logHd = new DataRowImpl();
        }
        // tb_date, tb_user and std_cy of the inserted row go into log_hd, and saveInvestLog writes
        // them into the bs_mo_prog section.
        logHd.addAll(in, new String[]{"tb_date", "tb_user","std_cy"});

        row.setObject("log_hd", logHd);
    }

    /**
     * 获取标准产能，取不到时使用排程档的std_cy
     *
     * @param params
     */
    private void getInvestProgStdCy(DataRow params) {

        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        DataRow moSchedHd = row.getObject("sched_hd", DataRow.class);

        DataRow temp = new DataRowImpl();
        temp.setObject("aorg_code", moHd.getObject("org_code"));
        temp.setObject("aprod_code", moHd.getObject("prod_code"));
        temp.setObject("apl_code", params.getObject("pl_code"));
        temp.setObject("aphase_code", moHd.getObject("phase_code"));
        temp.setInt("abom_side", 0);
        temp.setObject("acy_num", moSchedHd.getObject("person_num"));
        temp.setObject("apl_code", moSchedHd.getObject("pl_code"));
        // The lookup uses the order's product and phase, bom side 0, and the schedule row's
        // person_num and pl_code, with keys prefixed "a".
        DataTable stdCyDataTable = this.bsService.bsGetStdCyDataSet(temp);

        BigDecimal stdCy = moSchedHd.getNumeric("std_cy");
        // A capacity row found by the lookup takes precedence, using the first row's std_cy. With
        // no rows, the schedule's std_cy stays, which may be null if the schedule has none.
        if (stdCyDataTable.isNotEmpty()) {
            stdCy = stdCyDataTable.get(0).getNumeric("std_cy");
        }
        row.setNumeric("std_cy", stdCy);


    }

    /**
     * @功能 修改工单工单状态
     */
    private void saveInvestMo(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        //region 【1】工单
        DataRow up = new DataRowImpl();
        up.setObject("old_org_code", moHd.getObject("org_code"));
        up.setObject("old_mo_code", moHd.getObject("mo_code"));
        up.setObject("old_mo_stat", moHd.getObject("mo_stat"));
        // mo_stat becomes 2 whatever the previous status was, and old_mo_stat keeps that previous
        // value for both logs.
        up.setObject("mo_stat", 2); //投产
        this.masterDaoHelper.updateTable("bs_mo", up);
        //endregion

        row.setObject("mo_log", up);
        DataRow logHd = null;
        if (row.exists("log_hd")) {
            logHd = row.getObject("log_hd", DataRow.class);
        } else {
            logHd = new DataRowImpl();
        }
        logHd.addAll(up, new String[]{"old_mo_stat", "mo_stat"});

        row.setObject("log_hd", logHd);

    }

    /**
     * 从 result_mes 中取 tb_date 最新的工单放入结果，没有 tb_date 时取第一条
     *
     * @param result
     */
    private void setPlResultMesTbDate(DataRow result) {
        if (result.notExistsOrIsEmpty("result_mes")) {
            return;
        }
        DataTable resultMes = result.getObject("result_mes", DataTable.class);
        if (resultMes.isEmpty()) {
            return;
        }
        List<DataRowImpl> mos = resultMes.stream().filter(j -> j.existsAndNotEmpty("tb_date")).collect(Collectors.toList());

        if (mos.isEmpty()) {
            //规则：默认取第一条
            result.addAll(resultMes.get(0));
        } else {
            // Sorted newest first: with rows whose tb_date fall on day 1 and day 3, the day 3 row
            // is copied into result, and rows without tb_date are ignored.
            List<DataRowImpl> datas = mos.stream().sorted(Comparator.comparing(j -> j.getDate("tb_date"), Comparator.reverseOrder())).collect(Collectors.toList());
            result.addAll(datas.get(0));
        }
    }


}
