/*
 * Schedules flow-line work (calendar resource type 1) on production lines in three steps.
 * getApsPlSchedMoData lists candidate plans and marks each one with the reasons it cannot be
 * scheduled. apsPlSchedMoMoModify with check_type 1 merges the chosen plans with the pending
 * orders already on the requested lines, sorts them, times them through calcSchedDates and stores
 * the result under a new aps_pl_code; check_type 2 only retimes an adjusted list. saveData then
 * turns schedule rows into work orders or updates existing order schedules one row at a time,
 * guarded by the type 2 analysis flag kept by setAnayInfoStat.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsApsWpSchedHdService;
import com.renvevex.ims.bs.service.BsMoService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 产线计划排程：流水线(排产资源类型 1)工艺段的主计划与工单按产线日历排开工、完工时间。
 */
@DataModel("bs/bsApsPlSched")
public class BsApsPlSchedModel extends MasterDataModel {

    /**
     * Plan queries, checks, routing and capacity lookups, calendar timing, numbering and line
     * changes all go through bsService.
     */
    @Autowired
    private BsService bsService;

    /**
     * Used only in saveSchedRow, to create work orders for new plans.
     */
    @Autowired
    private BsMoService bsMoService;

    @Autowired
    private BsApsWpSchedHdService bsApsWpSchedHdService;

    /**
     * Registers the model code and the main table. The joined views add creator and updater names,
     * and `where 1 = 2` makes the base query match no rows, so it supplies only the column set.
     */
    public BsApsPlSchedModel() {
        this.setModelCode("bs_aps_pl_sched_main");
        this.setTableName("bs_aps_pl_sched");
        this.setBaseSelectSql("select bs_aps_pl_sched.* ,\n"
                + "vi_created_name.created_name, \n"
                + "vi_updated_name.updated_name \n"
                + "from bs_aps_pl_sched \n"
                + "left join ims_org on bs_aps_pl_sched.org_code = ims_org.org_code \n"
                + "left join vi_created_name on bs_aps_pl_sched.created_by=vi_created_name.user_code \n"
                + "left join vi_updated_name on bs_aps_pl_sched.updated_by=vi_updated_name.user_code \n"
                + "where 1 = 2");

        // Column layout for bs_aps_pl_sched rows. The literal '' columns add blank name fields,
        // and `where 1 = 2` again matches nothing.
        SubDataModel bsApsPlSchedModel = new SubDataModel("bs_aps_pl_sched");
        bsApsPlSchedModel.setBaseSelectSql("select bs_aps_pl_sched.*, \n"
                + "'' as pt_name, \n"
                + "'' as pl_name, \n"
                + "'' as prod_name, \n"
                + "'' as prod_desc, \n"
                + "'' as cust_name, \n"
                + "'' as tp_name \n"
                + "from bs_aps_pl_sched \n"
                + "where 1 = 2");
        this.add(bsApsPlSchedModel);

        // Column layout for the plan list, including bs_errmsg, which getApsPlSchedMoData fills.
        // Only org_code and org_name come from ims_org; every other column is a blank literal.
        SubDataModel bsWplanModel = new SubDataModel("bs_wplan");
        bsWplanModel.setBaseSelectSql("select ims_org.org_code, \n"
                + "'' as wplan_code, \n"
                + "ims_org.org_name, \n"
                + "'' as erp_mo, \n"
                + "'' as prod_code, \n"
                + "'' as prod_name, \n"
                + "'' as prod_desc, \n"
                + "'' as bs_errmsg, \n"
                + "'' as p_qty, \n"
                + "'' as phase_code, \n"
                + "'' as phase_name, \n"
                + "'' as pt_code, \n"
                + "'' as pl_code, \n"
                + "'' as delivery_date, \n"
                + "'' as pbdate, \n"
                + "'' as pedate, \n"
                + "'' as mo_type, \n"
                + "'' as wplan_code_par, \n"
                + "'' as cust_code, \n"
                + "'' as cust_name \n"
                + "from ims_org \n"
                + "where 1=1");
        this.add(bsWplanModel);
    }

    /**
     * 取待排程的主计划并逐条检查(交期、产品、车间、物料需求、工艺路线、标准产能)，有问题的写 bs_errmsg。
     * 没有问题的按父子计划排序在前，返回 ds_wplan。
     */
    @ResponseBody
    @RequestMapping(value = "/getApsPlSchedMoData", method = RequestMethod.POST)
    public DataRow getApsPlSchedMoData(@RequestBody Params params) {
        // Restricts the plan queries to flow-line resources (type 1) and line plans. These keys
        // are set on the caller's params, so every service call below sees them.
        params.setInt("cal_res_type", 1);
        params.setString("is_pl", "y");
        // All four lookups share the same params. A plan found in dsNotMn gets bs.msg.1178, dsCy
        // holds the standard-capacity rows found for dsWplan, and dsTp holds the routing rows that
        // hasTp is matched against.
        DataTable dsWplan = bsService.getDsWplan(params).getObject("ds_wplan", DataTable.class);
        DataTable dsNotMn = bsService.getNotMn(params).getObject("ds_not_mn", DataTable.class);
        DataTable dsCy = bsService.getCy(params, dsWplan).getObject("ds_cy", DataTable.class);
        DataTable dsTp = bsService.getTp(params).getObject("ds_tp", DataTable.class);
        // Each check appends its message plus a newline, so one row can collect several reasons.
        // An empty result means the plan passed every check.
        for (DataRow wplanRow : dsWplan) {
            StringBuilder errMsg = new StringBuilder();
            if (wplanRow.notExistsOrIsEmpty("delivery_date")) {
                errMsg.append(messageHelper.get("bs.msg.1175")).append("\n");
            }
            if (wplanRow.notExistsOrIsEmpty("prod_name")) {
                errMsg.append(messageHelper.get("bs.msg.1176")).append("\n");
            }
            // Plans are matched to dsNotMn by wplan_code.
            if (dsNotMn.stream().anyMatch(o -> wplanRow.getString("wplan_code").equals(o.getString("wplan_code")))) {
                errMsg.append(messageHelper.get("bs.msg.1178")).append("\n");
            }
            if (wplanRow.notExistsOrIsEmpty("pt_code")) {
                errMsg.append(messageHelper.get("bs.msg.2307")).append("\n");
            }
            // A routing matches when its prod_code equals the plan's, bom_side is 0, its bom_ver
            // is empty or equal to the plan's, and fix_mo_type is either 100 (accepts any mo_type)
            // or equal to the plan's mo_type. For example, a plan with mo_type 1 matches
            // fix_mo_type 1 or 100 but not 2.
            boolean hasTp = dsTp.stream().anyMatch(o -> wplanRow.getString("prod_code").equals(o.getString("prod_code"))
                    && 0 == o.getInt("bom_side")
                    && (o.notExistsOrIsEmpty("bom_ver") || o.getString("bom_ver").equals(wplanRow.getString("bom_ver")))
                    && (100 == o.getInt("fix_mo_type") || wplanRow.getInt("mo_type") == o.getInt("fix_mo_type")));
            if (!hasTp) {
                errMsg.append(messageHelper.get("bs.msg.2309")).append("\n");
            }
            // With no standard-capacity row for the plan, the message names the std_cy column and
            // shows the plan's prod_code and phase_code.
            if (dsCy.stream().noneMatch(o -> wplanRow.getString("wplan_code").equals(o.getString("wplan_code")))) {
                errMsg.append(messageHelper.getColumn("std_cy")).append(messageHelper.get("common.colon"))
                        .append(checkHelper.getColumnNameAndValue(wplanRow, "prod_code", "phase_code")).append("\n");
            }
            // Written on every row, even when empty, so the two filters below can split rows on
            // empty versus non-empty.
            wplanRow.setString("bs_errmsg", errMsg.toString());
        }
        DataTable dsSched = new DataTable();
        // Only problem-free plans are passed to wplanParent. Rows with messages are kept aside in
        // their original order and appended afterwards, so plans without messages always come
        // first.
        dsSched.addRows(dsWplan.stream().filter(o -> o.existsAndIsEmpty("bs_errmsg")).collect(Collectors.toList()));
        bsService.wplanParent(dsSched);
        List<DataRowImpl> errList = dsWplan.stream().filter(o -> o.existsAndNotEmpty("bs_errmsg")).collect(Collectors.toList());
        // dsWplan is emptied and refilled, so the same table object is returned in the new order.
        dsWplan.clear();
        dsWplan.addRows(dsSched.getRows());
        dsWplan.addRows(errList);
        // A fresh global_id is given to each row after reordering.
        dsWplan.forEach(row -> row.setString("global_id", uuidHelper.next()));
        DataRow result = DataRowImpl.create();
        result.setObject("ds_wplan", dsWplan);
        return result;
    }

    /**
     * check_type 1：排程。org_code、pl_codes(逗号分隔的产线)、bs_wplan_sched(选中的主计划，须带 pl_code)。
     * 产线上待产的流水线工单与选中的计划一起，按锁定、交期、建立时间顺序在各自产线日历上排开工、完工时间，
     * 写入新的产线排程(aps_pl_code)并返回。
     * check_type 2：排程调整。ds_aps_pl_sched(调整后的顺序、产线、人数)按顺序重新计算时间，只返回不写库。
     */
    @ResponseBody
    @RequestMapping(value = "/apsPlSchedMoMoModify", method = RequestMethod.POST)
    @MasterTransactional
    public DataRow apsPlSchedMoMoModify(@RequestBody Params params) {
        // check_type is validated first. Values other than 1 and 2 reach the invalid-operator
        // exception below, with the value in the message.
        checkHelper.checkParams(params, "check_type", 3L);
        int checkType = params.getInt("check_type");
        if (checkType == 1) {
            return plSched(params);
        } else if (checkType == 2) {
            // Adjustment mode retimes the client's rows in the order received, using their own
            // pl_code and std_cy, and returns them. Nothing is written.
            DataTable dsApsPlSched = params.getObject("ds_aps_pl_sched", DataTable.class);
            calcSchedDates(params.getString("org_code"), dsApsPlSched);
            DataRow result = DataRowImpl.create();
            result.setObject("ds_aps_pl_sched", dsApsPlSched);
            return result;
        }
        throw new BusinessException(messageHelper.getAsFormat("common.invalid.operator.type",
                new Object[]{params.getInt("check_type")}));
    }

    /**
     * Both sources end up in one table: query rows for orders already on the lines, and rows built
     * from the selected plans. They are sorted together before timing.
     */
    private DataRow plSched(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "pl_codes"}, 3L);
        String orgCode = params.getString("org_code");
        DataRow queryParams = DataRowImpl.create();
        queryParams.setString("org_code", orgCode);
        // pl_codes is split on commas as given, so each piece must match a pl_code exactly.
        queryParams.setObject("pl_code_list", Arrays.asList(params.getString("pl_codes").split(",")));
        // Selects pending orders on the chosen lines: status 1 or 5, not cancelled, not finished,
        // flow-line type. t_qty sums reported progress, od_pl_code keeps the order's current line,
        // slock_ord is 0 for locked schedules so they sort first, and is_thisnew 'n' marks them as
        // existing orders for saveSchedRow.
        DataTable dsSched = masterDaoHelper.select("select bm.org_code, bm.mo_code, bm.mo_stat, 'n' is_thisnew, bm.phase_code, \n"
                + "bm.wplan_code, bw.wplan_code_par, bm.erp_mo, bm.mo_type, bm.mo_mp_stat, bm.prod_code, bm.bom_ver, bm.cust_code, \n"
                + "bm.p_qty, bms.pbdate, bms.pedate, bm.delivery_date, bm.tp_code, bm.pt_code, bms.pl_code, bms.pl_code od_pl_code, \n"
                + "coalesce(smt.bom_side, 0) bom_side, bms.std_cy, bms.person_num, bm.vm_store_code, bm.is_prochk, \n"
                + "(select sum(t_qty) from bs_mo_prog x where x.org_code = bm.org_code and x.mo_code = bm.mo_code) t_qty, \n"
                + "case when bms.is_slock = 'y' then 0 else 1 end slock_ord, bm.created_date \n"
                + "from bs_mo bm \n"
                + "inner join bs_mo_sched bms on bm.org_code = bms.org_code and bm.mo_code = bms.mo_code \n"
                + "left join bs_wplan bw on bm.org_code = bw.org_code and bm.wplan_code = bw.wplan_code \n"
                + "left join bs_mo_smt smt on bm.org_code = smt.org_code and bm.mo_code = smt.mo_code \n"
                + "where bm.org_code = :org_code and bm.mo_stat in (1, 5) and bm.is_cancel = 'n' and bm.is_over = 'n' \n"
                + "and bm.cal_res_type = 1 and bms.pl_code in (:pl_code_list)", queryParams);
        // Without bs_wplan_sched, only existing orders are scheduled.
        DataTable dsWplanSched = params.existsAndNotNull("bs_wplan_sched") ? params.getObject("bs_wplan_sched", DataTable.class) : new DataTable();
        for (DataRow wplanRow : dsWplanSched) {
            // Each selected plan needs wplan_code and pl_code. It becomes a row shaped like the
            // query rows above, so both kinds can be sorted and timed together.
            checkHelper.checkDataRow(wplanRow, new String[]{"wplan_code", "pl_code"}, 3L);
            DataRowImpl schedRow = new DataRowImpl();
            for (String column : new String[]{"org_code", "phase_code", "wplan_code", "wplan_code_par", "erp_mo", "mo_type", "prod_code",
                    "bom_ver", "cust_code", "p_qty", "pbdate", "pedate", "delivery_date", "pt_code", "pl_code", "vm_store_code"}) {
                schedRow.setObject(column, wplanRow.getObject(column));
            }
            // org_code is overwritten with the request's org after copying, whatever the plan row
            // held.
            schedRow.setString("org_code", orgCode);
            // Example: wplan_code W2 with phase_code PH gives mo_code W2-PH.
            schedRow.setString("mo_code", wplanRow.getString("wplan_code") + "-" + wplanRow.getString("phase_code"));
            // Defaults for a plan not yet started. Status is 1; t_qty is 0, so the whole p_qty
            // remains; slock_ord 1 means unlocked; a null created_date makes the sort place it
            // after existing orders with the same delivery date.
            schedRow.setInt("mo_stat", 1);
            schedRow.setInt("mo_mp_stat", 0);
            schedRow.setString("is_thisnew", "y");
            schedRow.setInt("bom_side", 0);
            schedRow.setNumeric("t_qty", BigDecimal.ZERO);
            schedRow.setString("is_prochk", "n");
            schedRow.setInt("slock_ord", 1);
            schedRow.setNull("created_date");
            // The default routing is looked up by org, product, BOM version, order type and line.
            // A missing routing stops the whole run with bs.msg.2309, whereas getApsPlSchedMoData
            // only records that message.
            DataRow tpParams = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(tpParams, schedRow, "org_code", "prod_code", "bom_ver", "mo_type", "pl_code");
            schedRow.setString("tp_code", bsService.bsGetDefaultTpCode(tpParams).getString("tp_code"));
            if (schedRow.notExistsOrIsEmpty("tp_code")) {
                throw new BusinessException(messageHelper.get("bs.msg.2309"));
            }
            Params cyParams = new Params();
            cyParams.setString("org_code", orgCode);
            cyParams.setString("prod_code", schedRow.getString("prod_code"));
            cyParams.setString("phase_code", schedRow.getString("phase_code"));
            cyParams.setString("pl_code", schedRow.getString("pl_code"));
            cyParams.setObject("person_num", wplanRow.getObject("person_num"));
            // Standard capacity for this product, phase and line, adjusted for the plan's person
            // count. When the plan has no person_num, the returned cy_pnum is stored instead.
            DataRow cyRow = bsService.getStdCyDataAfterPersonNum(cyParams);
            schedRow.setNumeric("std_cy", cyRow.getNumeric("std_cy"));
            schedRow.setNumeric("person_num", wplanRow.existsAndNotEmpty("person_num") ? wplanRow.getNumeric("person_num") : cyRow.getNumeric("cy_pnum"));
            dsSched.add(schedRow);
        }
        // Nothing on the lines and nothing selected ends the request with an error instead of
        // creating an empty schedule.
        if (dsSched.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.1188"));
        }
        // 待产工单与选中的计划一起按锁定、交期、建立时间排序 (新计划未锁定, 建立时间在现有工单之后)
        dsSched.getRows().sort(Comparator.comparing((DataRowImpl row) -> row.getInt("slock_ord"))
                .thenComparing(row -> row.getDate("delivery_date"), Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(row -> row.getDate("created_date"), Comparator.nullsLast(Comparator.naturalOrder())));
        // Must run after the sort, because each line's rows are chained in table order. Example:
        // existing M1 (delivery 01-10), new W2 (01-05) and new W3 (01-10) sort as W2, M1, W3. W2
        // leads by date, and M1 precedes W3 because W3's created_date is null.
        calcSchedDates(orgCode, dsSched);

        // One schedule code per run comes from the APS_PL_CODE numbering rule. seq follows the
        // sorted order across all lines, starting at 1.
        DataRow codeParams = DataRowImpl.create();
        codeParams.setString("org_code", orgCode);
        codeParams.setString("dn_rule_code", "APS_PL_CODE");
        String apsPlCode = bsService.createCode(codeParams);
        long seq = 1L;
        for (DataRow schedRow : dsSched) {
            schedRow.setString("aps_pl_code", apsPlCode);
            schedRow.setLong("seq", seq++);
        }
        // The rows inserted here are the same table object returned to the caller.
        masterDaoHelper.insertTable("bs_aps_pl_sched", dsSched);
        DataRow result = DataRowImpl.create();
        result.setString("aps_pl_code", apsPlCode);
        result.setObject("bs_aps_pl_sched", dsSched);
        return result;
    }

    /**
     * 按产线分组，每条产线上的工单按当前顺序一个接一个排：剩余数量 × 60 / 标准产能为生产分钟，从产线上前一工单的完工时间
     * (第一单为当前时间，生产中的工单为当前时间)起在产线日历上取开工、完工时间，写 remain_qty、rem_minutes、def_pbdate、
     * aps_pbdate、aps_pedate。
     */
    private void calcSchedDates(final String orgCode, final DataTable dsSched) {
        // Server time is the start for the first order on each line and for every order in status
        // 2.
        Date now = masterDaoHelper.getServerDateTime();
        // These two tables are passed into every getValidPbPeDate call of this run, across all
        // lines.
        DataTable workAllDs = new DataTable();
        DataTable dsWorkCount = new DataTable();
        // Groups rows by pl_code in first-seen order. The lists hold the same row objects, so the
        // values written below land in dsSched without changing its order.
        Map<String, List<DataRowImpl>> plMap = new LinkedHashMap<>();
        dsSched.forEach(row -> plMap.computeIfAbsent(row.getString("pl_code"), k -> new ArrayList<>()).add(row));
        for (Map.Entry<String, List<DataRowImpl>> entry : plMap.entrySet()) {
            // Each line starts at now and keeps its own chain.
            Date lastPedate = now;
            for (DataRow schedRow : entry.getValue()) {
                // Only positive progress counts, and remaining = p_qty − t_qty, floored at 0.
                // Example: p_qty 60 with t_qty 20 gives 40; with t_qty 80 it gives 0.
                BigDecimal tQty = schedRow.existsAndNotEmpty("t_qty") && NumberUtils.greater(schedRow.getNumeric("t_qty"), BigDecimal.ZERO)
                        ? schedRow.getNumeric("t_qty") : BigDecimal.ZERO;
                BigDecimal remainQty = NumberUtils.subtract(schedRow.getNumeric("p_qty"), tQty);
                if (NumberUtils.less(remainQty, BigDecimal.ZERO)) {
                    remainQty = BigDecimal.ZERO;
                }
                BigDecimal remMinutes = BigDecimal.ZERO;
                // Minutes = remaining × 60 / std_cy, so 40 pieces at std_cy 60 give 40 minutes. A
                // missing or non-positive std_cy leaves 0 minutes instead of dividing.
                if (schedRow.existsAndNotEmpty("std_cy") && NumberUtils.greater(schedRow.getNumeric("std_cy"), BigDecimal.ZERO)) {
                    remMinutes = NumberUtils.divide(NumberUtils.multiply(remainQty, 60), schedRow.getNumeric("std_cy"));
                }
                // Status 2 orders start from now regardless of the chain. Others start where the
                // previous order on this line ended.
                Date bofDate = 2 == schedRow.getInt("mo_stat") ? now : lastPedate;
                DataRow pbPeParams = DataRowImpl.create();
                pbPeParams.setString("org_code", orgCode);
                // The calendar is asked for the line (obj_code = pl_code, obj_type 2), given the
                // start and the minutes, with no added time.
                pbPeParams.setInt("obj_type", 2);
                pbPeParams.setString("obj_code", entry.getKey());
                pbPeParams.setDate("b_ofdate", bofDate);
                pbPeParams.setNumeric("pdt_times", remMinutes);
                pbPeParams.setNumeric("add_times", BigDecimal.ZERO);
                pbPeParams.setObject("work_all_ds", workAllDs);
                pbPeParams.setObject("ds_work_count", dsWorkCount);
                DataRow validResult = bsService.getValidPbPeDate(pbPeParams);
                schedRow.setNumeric("remain_qty", remainQty);
                schedRow.setNumeric("rem_minutes", remMinutes);
                schedRow.setDate("def_pbdate", bofDate);
                schedRow.setDate("aps_pbdate", validResult.getDate("result_pbdate"));
                schedRow.setDate("aps_pedate", validResult.getDate("result_pedate"));
                // The chain only moves forward. A result ending before the current point, which a
                // status 2 order started at now can produce, leaves lastPedate unchanged.
                if (validResult.getDate("result_pedate").after(lastPedate)) {
                    lastPedate = validResult.getDate("result_pedate");
                }
            }
        }
    }

    /**
     * 保存产线排程：org_code、aps_pl_code、ds_aps_sched(选中的排程行)。新计划按工艺段类别生成工单，已有工单换线时
     * 同步排位、进度与排程的产线，再把排程开工、完工时间写入工单排程。单行失败只计数，分析标记(类型 2)在执行中为 1、
     * 完成后为 2。返回 result_message 与总数、成功数、失败数。
     */
    @ResponseBody
    @RequestMapping(value = "/saveData", method = RequestMethod.POST)
    public DataRow saveData(@RequestBody Params params) {
        // After the required keys are checked, the analysis flag is set to running. This throws,
        // and stops the save, if another save already holds it.
        checkHelper.checkParams(params, new String[]{"org_code", "ds_aps_sched"}, 3L);
        setAnayInfoStat(1);
        DataTable dsApsSched = params.getObject("ds_aps_sched", DataTable.class);
        int ngNum = 0;
        StringBuilder errMsg = new StringBuilder();
        // Each row goes through doMasterTransactionWrapper on its own. An exception only counts
        // the row as failed, and the loop moves on.
        for (DataRow schedRow : dsApsSched) {
            try {
                checkHelper.doMasterTransactionWrapper(() -> saveSchedRow(schedRow));
            } catch (Exception e) {
                // Messages are kept for the first four failures only (ngNum 0 to 3 at the check),
                // each prefixed with bs.msg.2945 and the mo_code. Later failures still count.
                if (ngNum++ <= 3) {
                    if (errMsg.length() > 0) {
                        errMsg.append("\n");
                    }
                    errMsg.append(messageHelper.getAsFormat("bs.msg.2945", new Object[]{schedRow.getString("mo_code")}));
                    errMsg.append(e.getMessage());
                }
            }
        }
        // Reached after every row, failed or not, so the flag is set to 2.
        setAnayInfoStat(2);
        String message;
        // Example: 10 rows with 2 failures give total 10, success 8, failures 2. The failure form
        // also appends the kept messages.
        if (ngNum == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg",
                    new Object[]{dsApsSched.size(), dsApsSched.size() - ngNum, ngNum});
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",
                    new Object[]{dsApsSched.size(), dsApsSched.size() - ngNum, ngNum}) + "\n" + errMsg;
        }
        DataRow result = DataRowImpl.create();
        result.setString("result_message", message);
        result.setInt("total_count", dsApsSched.size());
        result.setInt("total_success_count", dsApsSched.size() - ngNum);
        result.setInt("total_error_count", ngNum);
        return result;
    }

    private void saveSchedRow(final DataRow schedRow) {
        // Loaded for every row; its phase_type picks the save method for new plans.
        DataRow phaseRow = checkHelper.checkData("bs_phase", schedRow, 9L);
        // is_thisnew 'y' marks rows built from selected plans in plSched. They get a new work
        // order instead of a schedule update.
        if ("y".equals(schedRow.getString("is_thisnew"))) {
            // The stored plan supplies the complex, outsourced and bonded flags. The schedule
            // dates become both the initial and the current plan dates.
            DataRow wplanRow = checkHelper.checkData("bs_wplan", schedRow, 1L);
            DataRow saveMoParam = DataRowImpl.create();
            // All schedule columns are copied first, so the save methods receive every field of
            // the schedule row, with the lines below overriding some of them.
            saveMoParam.addAll(schedRow);
            saveMoParam.setDate("init_pbdate", schedRow.getDate("aps_pbdate"));
            saveMoParam.setDate("init_pedate", schedRow.getDate("aps_pedate"));
            saveMoParam.setDate("pbdate", schedRow.getDate("aps_pbdate"));
            saveMoParam.setDate("pedate", schedRow.getDate("aps_pedate"));
            saveMoParam.setInt("cal_res_type", 1);
            saveMoParam.setString("is_complex_mo", wplanRow.getString("is_vm_wplan"));
            saveMoParam.setString("is_outs", wplanRow.getString("is_outs"));
            saveMoParam.setString("is_bonded", wplanRow.getString("is_bonded"));
            saveMoParam.setString("have_paused", "n");
            bsApsWpSchedHdService.setIncludePosDefValue(schedRow, saveMoParam);
            int phaseType = phaseRow.getInt("phase_type");
            // phase_type 3, 5 and 2 each have their own save method; any other value uses
            // saveGeneralMo.
            if (3 == phaseType) {
                bsMoService.saveNotImsMo(saveMoParam);
            } else if (5 == phaseType) {
                bsMoService.saveMasMo(saveMoParam);
            } else if (2 == phaseType) {
                bsMoService.saveSmtMo(saveMoParam);
            } else {
                bsMoService.saveGeneralMo(saveMoParam);
            }
            return;
        }
        // For existing orders, a different pl_code on the stored order schedule means a line
        // change. The same line means only the dates change.
        DataRow moSched = checkHelper.checkData("bs_mo_sched", schedRow, 1L);
        if (!moSched.getString("pl_code").equals(schedRow.getString("pl_code"))) {
            // A line change passes the old line, the new capacity and person count, the new dates
            // and the stored lock flag. It calls updatePlCode and then changePlCodeForMoSched.
            Params changeParams = new Params();
            BsUtils.setColumnCodeAndValueFromRow(changeParams, schedRow, "org_code", "mo_code", "pl_code", "std_cy", "person_num");
            changeParams.setString("old_pl_code", moSched.getString("pl_code"));
            changeParams.setDate("pbdate", schedRow.getDate("aps_pbdate"));
            changeParams.setDate("pedate", schedRow.getDate("aps_pedate"));
            changeParams.setString("is_slock", moSched.getString("is_slock"));
            bsService.updatePlCode(changeParams);
            bsService.changePlCodeForMoSched(changeParams);
            return;
        }
        // Only pbdate and pedate change. The key columns and the stored dates are carried as old_
        // values from the stored row.
        DataRow updateRow = DataRowImpl.create();
        BsUtils.setOldColumnCodeAndValueFromRow(updateRow, moSched, "org_code", "mo_code", "pbdate", "pedate");
        updateRow.setDate("pbdate", schedRow.getDate("aps_pbdate"));
        updateRow.setDate("pedate", schedRow.getDate("aps_pedate"));
        masterDaoHelper.updateTable("bs_mo_sched", updateRow);
    }

    /** 产线排程分析标记(bs_anay_info 类型 2)：1 执行中、2 完成；执行中再次保存时报出执行人。 */
    private void setAnayInfoStat(final int anayInfoStat) {
        // The flag row is found by type 2 alone, so one row serves every user and organisation.
        // The join supplies the holder's name for the busy message.
        DataRow anayParams = DataRowImpl.create();
        anayParams.setInt("anay_info_type", 2);
        DataRow anayRow = masterDaoHelper.selectOne("select bs_anay_info.*, ims_user.user_name from bs_anay_info \n"
                + "left join ims_user on ims_user.user_code = bs_anay_info.anay_by \n"
                + "where bs_anay_info.anay_info_type = :anay_info_type", anayParams);
        Date now = masterDaoHelper.getServerDateTime();
        // On first use, the row is created with the requested status, the current user and a start
        // date.
        if (anayRow == null) {
            anayParams.setInt("anay_info_stat", anayInfoStat);
            anayParams.setString("anay_by", requestHelper.getUser().getUserCode());
            anayParams.setDate("anay_bof_date", now);
            masterDaoHelper.insertTable("bs_anay_info", anayParams);
            return;
        }
        // Starting while the status is already 1 fails and names the holder. Finishing (2) always
        // passes this check.
        if (1 == anayInfoStat && 1 == anayRow.getInt("anay_info_stat")) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2319", new Object[]{anayRow.getString("user_name")}));
        }
        DataRow updateRow = DataRowImpl.create();
        // The key, status and holder are carried as old_ values from the row read above.
        BsUtils.setOldColumnCodeAndValueFromRow(updateRow, anayRow, "anay_info_type", "anay_info_stat", "anay_by");
        updateRow.setInt("anay_info_stat", anayInfoStat);
        updateRow.setString("anay_by", requestHelper.getUser().getUserCode());
        // Starting stamps anay_bof_date; finishing stamps anay_eof_date.
        updateRow.setDate(1 == anayInfoStat ? "anay_bof_date" : "anay_eof_date", now);
        masterDaoHelper.updateTable("bs_anay_info", updateRow);
    }
}
