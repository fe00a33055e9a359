/*
 * Serves the board for SMT orders. It lists the orders a user may open, checks an order's status,
 * records a smt_mo_rel row for an order and hands exception handling to MesMoExceHandleService.
 * getGoIntoOperationInfo is the main path: after checking the order and its phase, it calls a
 * chain of helpers. Each helper queries by org_code and mo_code and writes one keyed section into
 * the shared result. Hourly capacity and OE both read line calendar data from BsService and count
 * only time_type 1 and 3 entries as working time. The paramsRow passed along the chain is shared:
 * getRsMoCy adds keys to it that later helpers then receive.
 */
package com.renvevex.ims.common.service.smt;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.othermanage.MesMoExceHandleService;
import com.renvevex.ims.common.service.smt.materialmanage.SmtMtrlFillUpService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.ConfigHelper;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 非拍线
 *
 */
public class SmtNotRankLineBoardService extends BaseService {

    /**
     * Pattern for the hour strings that the SQL builds with to_char 'yyyy-mm-dd hh24', so
     * date_hour values can be parsed back to dates and new rows can be formatted the same way.
     */
    private static final String format5 = "yyyy-MM-dd HH";

    /**
     * Supplies line calendar slices (bsGetObjCalDataSet) for the hourly standard capacity in
     * getStdCy and the working time behind OE in getCoOeFto.
     */
    @Autowired
    private BsService bsService;
    @Autowired
    private ConfigHelper configHelper;
    @Autowired
    private SmtMtrlFillUpService smtMtrlFillUpService;
    /**
     * Target of dealExce and addExce, which only prepare the row and delegate.
     */
    @Autowired
    private MesMoExceHandleService mesMoExceHandleService;
    /**
     * Formats the created date of an existing relation into the smt.msg.0520 error text in
     * queryMoCode.
     */
    @Autowired
    private FormatHelper formatHelper;

    /**
     * 进入非拍线面板
     */
    public DataRow getGoIntoOperationInfo(DataRow paramsRow, Params result) {
        // 检查传参
        checkHelper.checkParams(paramsRow, new String[]{"org_code", "mo_code"}, 3L);

        // 检查数据是否存在
        DataRow moRow = checkHelper.checkData("bs_mo", paramsRow, 1L);
        // 检查关联工序的工序类型
        DataRow phaseRow = checkHelper.checkData("bs_phase", moRow, 1L);
        // The order's phase must carry phase_type 2, the same phase type that getMoList filters
        // its list on.
        checkHelper.checkStat(phaseRow, "phase_code", "phase_type", 2);

        // 获取订单转入数量
        getTempMoQty(result, paramsRow);

        // bs_mo数据
        getBsMo(result, paramsRow);

        // 不良项目
        getMesMoLbwpRp(result, paramsRow);

        // Co Fto Oe
        getCoOeFto(result, paramsRow);

        // 每小时产能达成
        getRsMoCy(result, paramsRow);

        // 最新的已完成工序组件数量情况 
        getBsMoProgWp(result, paramsRow);

        // 待处理异常 && 已处理异常
        getBsExceHandle(result, paramsRow);

        // result is filled in place by the helpers above, in call order. getRsMoCy writes date1,
        // start_date, pl_code and mo_tpwp_id into paramsRow, so getBsMoProgWp and getBsExceHandle
        // receive those extra keys after it.
        return result;
    }

    /**
     * 检查订单状态
     */
    public DataRow checkMoStat(DataRow paramsData) {
        // Both keys must be present before any lookup, since every query below binds :mo_code and
        // :org_code.
        checkHelper.checkParams(paramsData, new String[]{"mo_code", "org_code"}, 3L);

        DataRow dataRow = checkHelper.checkData("bs_mo", paramsData, 9L);
        // Only orders whose mo_stat is 2 or 3 pass, matching the status filter used by getMoList.
        checkHelper.checkStat(dataRow, "mo_code", "mo_stat", new int[]{2, 3});
        // Orders flagged include_pos = 1 are rejected with bs.msg.0899, naming the order code.
        if (dataRow.getInt("include_pos") == 1)
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0899", new Object[]{paramsData.getString("mo_code")}));

        // Join b takes the active transfer (tf_stat=1) where this order is the source, and join c
        // takes the one where it is the target, which yields parent_mo_code. p and i resolve the
        // target order's product. Subquery k totals all progress rows of the order, and the case
        // expressions turn a missing progress total into 0 instead of null.
        String sql = "select a.*,smt.bom_side,smt.t_qty_type,smt.joined_board,g.pl_code,f.pl_name,\n" +
                "d.prod_name ,d.prod_desc ,\n" +
                "e.cust_name,case when k.t_qty is null then 0 else k.t_qty end t_qty,\n" +
                "case when k.top_t_qty is null then 0 else k.top_t_qty end top_t_qty,\n" +
                "case when k.bot_t_qty is null then 0 else k.bot_t_qty end bot_t_qty,d.munit,\n" +
                "b.mtool_tf_type,b.post_tf_type,b.is_rx_bind_k,b.is_rx_bind_c,\n" +
                "b.tf_mo_stat,b.mtrl_tf_type,b.tf_stat,b.tf_code,b.mo_code_t,\n" +
                "g.pbdate, g.pedate,j.phase_name,h.pt_name,org.org_name,\n" +
                "c.mo_code parent_mo_code,vi_updated_name.updated_name,\n" +
                "p.prod_code prod_code_t,i.prod_name prod_name_t,i.prod_desc prod_desc_t,\n" +
                "b.pl_code_t,o.pl_name pl_name_t,vi_created_name.created_name,tp.tp_name \n" +
                "from bs_mo a \n" +
                "left join bs_mo_smt smt on a.org_code=smt.org_code and a.mo_code=smt.mo_code\n" +
                "left join bs_mo_sched g on a.mo_code=g.mo_code and a.org_code=g.org_code\n" +
                "left join bs_phase j on a.org_code = j.org_code and a.phase_code=j.phase_code\n" +
                "left join bs_mo_tf b on a.mo_code=b.mo_code and b.tf_stat=1 and a.org_code=b.org_code\n" +
                "left join bs_mo_tf c on a.mo_code=c.mo_code_t and c.tf_stat=1 and a.org_code=c.org_code\n" +
                "left join vi_bs_prod d on a.prod_code=d.prod_code and a.org_code=d.org_code\n" +
                "left join bs_mo p on p.org_code = a.org_code and p.mo_code = b.mo_code_t \n" +
                "left join vi_bs_prod i on i.org_code = p.org_code and p.prod_code = i.prod_code \n" +
                "left join bs_cust e on a.cust_code=e.cust_code \n" +
                "left join bs_pl f on g.org_code=f.org_code and g.pl_code=f.pl_code \n" +
                "left join bs_pt h on a.org_code=h.org_code and a.pt_code=h.pt_code\n" +
                "left join bs_pl o on o.org_code = b.org_code and b.pl_code_t = o.pl_code\n" +
                "left join bs_tp tp on tp.org_code = a.org_code and tp.tp_code = a.tp_code \n" +
                "left join ims_org org on a.org_code=org.org_code \n" +
                "left join vi_updated_name on a.updated_by=vi_updated_name.user_code\n" +
                "left join vi_created_name on a.created_by=vi_created_name.user_code\n" +
                "left join (select org_code,mo_code,sum(t_qty) t_qty,sum(top_t_qty) top_t_qty,sum(bot_t_qty) bot_t_qty \n" +
                "from bs_mo_prog \n" +
                "group by org_code,mo_code) k on \n" +
                "a.org_code=k.org_code and a.mo_code=k.mo_code  \n" +
                "where a.mo_code=:mo_code and a.org_code =:org_code";


        // Returns the single joined row for the order, carrying the bs_mo columns plus all the
        // lookup names.
        return masterDaoHelper.selectOne(sql, paramsData);
    }

    /**
     * 获取订单列表
     */
    public DataTable getMoList() {

        // 根据登录员工，查看其有权限的产线
        DataRow varRow = DataRowImpl.create();
        // Filter for line permissions: valid (y) entries of object type 1 that belong to the
        // logged-in user, limited to the orgs the user may select.
        varRow.setInt("ref_obj_type", 1);
        varRow.setString("is_valid", "y");
        varRow.setString("ref_obj_code", requestHelper.getUser().getUserCode());
        varRow.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
        String getPlCode = "select pl_code from bs_pl_power\n" +
                "where org_code in(:org_power_list)\n" +
                "and ref_obj_type=:ref_obj_type\n" +
                "and ref_obj_code=:ref_obj_code\n" +
                "and is_valid=:is_valid";
        // Lines the user is explicitly granted; this decides below whether a line filter is added
        // at all.
        DataTable plTable = masterDaoHelper.select(getPlCode, varRow);

        StringBuilder sql = new StringBuilder(64);

        // The inner join on bs_mo_smt keeps only orders that have an SMT row. tb_date is the
        // latest progress start of each order, and only orders in phase type 2 with status 2 or 3
        // appear.
        sql.append("select a.global_id,b.pl_code,a.mo_code,a.prod_code,d.mtrl_name as prod_name,d.mtrl_desc as prod_desc,\n")
                .append("a.p_qty,a.phase_code,b.pbdate,b.pedate,(select max(x.tb_date) from bs_mo_prog x where x.org_code=a.org_code and x.mo_code=a.mo_code) tb_date,\n")
                .append("a.mo_stat,a.mo_type,a.cust_code,a.pt_code,a.org_code,smt.bom_side \n")
                .append("from bs_mo a \n")
                .append("inner join bs_mo_smt smt on smt.org_code =a.org_code and smt.mo_code =a.mo_code \n")
                .append("left join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code\n")
                .append("left join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code\n")
                .append("left join bs_mtrl d on a.org_code=d.org_code and a.prod_code=d.mtrl_code \n")
                .append("where c.phase_type=2 and a.mo_stat in (2,3) \n")
                .append("and a.org_code in(:org_power_list) \n");

        // The line filter is applied only when the user has line grants; a user with none sees
        // every qualifying order in the permitted orgs.
        if (plTable.isNotEmpty()) {
            // The rows of the permission query are bound as the list value for the pl_code IN
            // clause.
            varRow.setObject("pl_code_list", plTable.getRows());
            sql.append("and b.pl_code in (:pl_code_list) \n");
        }

        // Orders are listed by planned begin date from the schedule.
        sql.append("order by b.pbdate");

        return masterDaoHelper.select(sql.toString(), varRow);
    }

    /**
     * 检查订单转入关系是否已存在，已存在则报错
     */
    public void queryMoCode(DataRow paramsRow) {
        // Looks up any existing relation row for the order, with its creation time and creator
        // name.
        String sql = "select s.created_date ,vcn.created_name\n" +
                "from smt_mo_rel s\n" +
                "left join vi_created_name vcn on vcn.user_code = s.created_by \n" +
                "where s.org_code =:org_code and s.mo_code =:mo_code";

        // A null result means the order has no relation yet, and the method returns without
        // effect.
        DataRow smtRow = masterDaoHelper.selectOne(sql, paramsRow);

        // An existing row raises smt.msg.0520 with the order code, the formatted creation time and
        // the creator name.
        if (null != smtRow)
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0520", new Object[]{
                    paramsRow.getString("mo_code"), formatHelper.formatDateTime(smtRow.getDate("created_date")),
                    smtRow.getString("created_name")
            }));
    }

    /**
     * 新增订单转入关系
     */
    public void modifyMoCode(DataRow paramsRow) {
        // The inserted row starts as a copy of every key in paramsRow, so all passed columns are
        // written along with the flags set below.
        DataRow modDataRow = DataRowImpl.create();
        modDataRow.addAll(paramsRow);

        // 默认标记为n，转入数量为0
        modDataRow.setObject("top_cmp_flag", "n");
        modDataRow.setObject("bot_cmp_flag", "n");
        modDataRow.setObject("one_cmp_flag", "n");
        modDataRow.setObject("two_cmp_flag", "n");
        modDataRow.setObject("to_top_t_qty", BigDecimal.ZERO);
        modDataRow.setObject("to_bot_t_qty", BigDecimal.ZERO);
        modDataRow.setObject("to_t_qty", BigDecimal.ZERO);

        // For one_t, top_up wins over bot_up. Example: one_t=y, top_up=y, bot_up=y gives
        // one_cmp_flag=y and top_cmp_flag=y, while bot_cmp_flag stays n.
        if ("y".equals(paramsRow.getString("one_t"))) {
            if ("y".equals(paramsRow.getString("top_up"))) {
                modDataRow.setObject("one_cmp_flag", "y");
                modDataRow.setObject("top_cmp_flag", "y");
            } else if ("y".equals(paramsRow.getString("bot_up"))) {
                modDataRow.setObject("one_cmp_flag", "y");
                modDataRow.setObject("bot_cmp_flag", "y");
            }
        }

        // Same rule as for one_t, but it marks two_cmp_flag. It can also set a side flag that the
        // one_t block left at n.
        if ("y".equals(paramsRow.getString("two_t"))) {
            if ("y".equals(paramsRow.getString("top_up"))) {
                modDataRow.setObject("two_cmp_flag", "y");
                modDataRow.setObject("top_cmp_flag", "y");
            } else if ("y".equals(paramsRow.getString("bot_up"))) {
                modDataRow.setObject("two_cmp_flag", "y");
                modDataRow.setObject("bot_cmp_flag", "y");
            }
        }

        // Either top_t or bot_t combined with sided_up sets bot_cmp_flag. This runs after the
        // one/two blocks and can only turn the flag to y.
        if ("y".equals(paramsRow.getString("top_t")) && "y".equals(paramsRow.getString("sided_up")))
            modDataRow.setObject("bot_cmp_flag", "y");
        if ("y".equals(paramsRow.getString("bot_t")) && "y".equals(paramsRow.getString("sided_up")))
            modDataRow.setObject("bot_cmp_flag", "y");

        // Inserts without checking for an existing row; queryMoCode is the method that raises an
        // error when the order already has one.
        masterDaoHelper.insertTable("smt_mo_rel", modDataRow);
    }

    /**
     * 处理生产异常
     */
    public DataRow dealExce(DataRow paramsRow) {

        // Passes the row unchanged to the shared exception handling service.
        return mesMoExceHandleService.dealExce(paramsRow);
    }

    /**
     * 添加异常
     */
    public DataRow addExce(DataRow paramsRow) {

        // 检查订单排程数据
        DataRow moSchedRow = checkHelper.checkData("bs_mo_sched", paramsRow, 1L);

        // The schedule row is the base and paramsRow is laid over it, so any caller value with the
        // same key as a schedule column replaces it before the exception is added.
        moSchedRow.addAll(paramsRow);

        return mesMoExceHandleService.addExce(moSchedRow);
    }

    /**
     * bs_exce_handle 待处理异常和已处理异常
     */
    public DataRow getBsExceHandle(Params result, DataRow paramsRow) {
        // Holds the two exception lists that end up under result key exce_info.
        DataRow obj = DataRowImpl.create();
        StringBuilder sql = new StringBuilder();
        sql.append("select b.*,pl.pl_name,wp.wp_name ,dev.dev_name,exce.exce_name ,\n")
                .append("vcn.created_name,vun.updated_name\n")
                .append("from bs_exce_handle b \n")
                .append("left join bs_exce exce on exce.org_code =b.org_code and exce.exce_code =b.exce_code \n")
                .append("left join bs_wp wp on wp.org_code =b.org_code and wp.wp_code =b.wp_code \n")
                .append("left join bs_pl pl on pl.org_code =b.org_code and pl.pl_code =b.pl_code \n")
                .append("left join bs_dev dev on dev.org_code =b.org_code and dev.dev_code =b.dev_code \n")
                .append("left join vi_created_name vcn on vcn.user_code = b.created_by \n")
                .append("left join vi_updated_name vun on vun.user_code = b.updated_by\n")
                .append("where 1=1 \n");

        // Exceptions are matched to the order through doc_code = mo_code; exce_hand_stat 0 selects
        // the pending ones, newest update first.
        sql.append("and b.org_code =:org_code and b.doc_code =:mo_code \n");
        sql.append("and b.exce_hand_stat =0 \n");
        sql.append("order by b.updated_date desc");
        DataTable bsUnprocessedTable = masterDaoHelper.select(sql.toString(), paramsRow);
        obj.setObject("unprocessd", bsUnprocessedTable);
        // Clears the builder so it can be reused for the second query, which differs only in
        // status and sort order.
        sql.setLength(0);
        sql.append("select b.*,pl.pl_name,wp.wp_name ,dev.dev_name,exce.exce_name ,\n")
                .append("vcn.created_name,vun.updated_name\n")
                .append("from bs_exce_handle b \n")
                .append("left join bs_exce exce on exce.org_code =b.org_code and exce.exce_code =b.exce_code \n")
                .append("left join bs_wp wp on wp.org_code =b.org_code and wp.wp_code =b.wp_code \n")
                .append("left join bs_pl pl on pl.org_code =b.org_code and pl.pl_code =b.pl_code \n")
                .append("left join bs_dev dev on dev.org_code =b.org_code and dev.dev_code =b.dev_code \n")
                .append("left join vi_created_name vcn on vcn.user_code = b.created_by \n")
                .append("left join vi_updated_name vun on vun.user_code = b.updated_by\n")
                .append("where 1=1 \n");
        sql.append("and b.org_code =:org_code and b.doc_code =:mo_code \n");
        // Status 1 selects handled exceptions, listed by creation time, newest first.
        sql.append("and b.exce_hand_stat =1 \n");
        sql.append("order by b.created_date desc");
        DataTable bsHandledTable = masterDaoHelper.select(sql.toString(), paramsRow);
        obj.setObject("handled", bsHandledTable);
        result.setObject("exce_info", obj);
        // Returns the same Params object it was given, now holding exce_info.
        return result;
    }


    /**
     * 获取最新的已完成工序组件数量情况 
     *
     */
    private void getBsMoProgWp(Params result, DataRow paramsRow) {
        // Totals every quantity column per collection step across all progress records of the
        // order. Because the WHERE clause tests c.is_clct_wp, rows with no matching bs_mo_tpwp are
        // dropped. global_id is a text row number, and the order puts non-NG steps first by step
        // sequence when is_ngdeal_wp sorts n before y.
        String sql = "select cast(row_number()over(partition by 1 order by 1) as varchar(128)) global_id,b.wp_code,b.wp_name,c.is_ngdeal_wp,c.seq,\n" +
                "sum(a.wp_tqty) wp_tqty,\n" +
                "sum(a.wp_psqty) wp_psqty,\n" +
                "sum(a.wp_fpsqty) wp_fpsqty,\n" +
                "sum(a.wp_ngqty) wp_ngqty,\n" +
                "sum(a.wp_scqty) wp_scqty,\n" +
                "sum(a.wp_rwqty) wp_rwqty,\n" +
                "sum(a.wp_mjqty) wp_mjqty,\n" +
                "sum(a.wp_flqty) wp_flqty,\n" +
                "sum(a.wp_clqty) wp_clqty \n" +
                "from bs_mo_prog_wp a \n" +
                "left join bs_mo_tpwp c on a.mo_tpwp_id =c.mo_tpwp_id \n" +
                "left join bs_wp b on b.org_code =c.org_code and b.wp_code =c.wp_code \n" +
                "where 1=1  and c.is_clct_wp ='y' and a.org_code=:org_code and a.mo_code=:mo_code \n" +
                "group by b.wp_code,b.wp_name,c.is_ngdeal_wp,c.seq\n" +
                "order by c.is_ngdeal_wp,c.seq ";
        DataTable table = masterDaoHelper.select(sql, paramsRow);
        // Stored under comp_proc_info as one row per step.
        result.setObject("comp_proc_info", table);
    }

    /**
     * 计算订单每小时的理论产能
     *
     * @param row mo
     * @return 以小时为键的理论产能
     */
    private DataRowImpl getStdCy(DataRow row) {
        // Maps each hour-of-day key (see getHour) to working time multiplied by std_cy for one
        // progress record.
        DataRowImpl hourStd = new DataRowImpl();
        List<Date> starts = new ArrayList<>();
        List<Date> ends = new ArrayList<>();
        // Needs a non-null tb_date; getRsMoCy's query excludes records without one.
        Date tbDate = row.getDate("tb_date");
        // The window reaches back 11 hours from tf_date, so at most 12 hourly slices are built.
        Date start = BsUtils.afterDateOfHour(row.getDate("tf_date"), BigDecimal.valueOf(-11));
        // A run that started before the window is clamped to the window start.
        if (start.compareTo(tbDate) > 0)
            tbDate = start;
        // Cuts the run into slices ending at hour boundaries. Example: tb_date 08:20 and tf_date
        // 10:45 give 08:20-09:00, 09:00-10:00 and 10:00-10:45, because the next boundary, 11:00,
        // is not before tf_date, so the last slice ends at tf_date and the loop stops.
        for (int i = 0; i < 12; i++) {
            starts.add(tbDate);
            tbDate = BsUtils.beginOfHour(DateTimeUtils.addHours(tbDate, 1));
            if (DateTimeUtils.greaterEqual(tbDate, row.getDate("tf_date"))) {
                ends.add(row.getDate("tf_date"));
                break;
            } else {
                ends.add(tbDate);
            }
        }
        // Each slice is checked against the calendar of the record's line (obj_type 2, obj_code =
        // pl_code) over exactly that slice.
        for (int i = 0; i < starts.size(); i++) {
            //带入pl_code和起止时间，按工作时间段算出上下班来
            DataRow calDataParam = DataRowImpl.create();
            calDataParam.setInt("obj_type", 2);
            calDataParam.setString("org_code", row.getString("org_code"));
            calDataParam.setString("obj_code", row.getString("pl_code"));
            calDataParam.setDate("b_ofdate", starts.get(i));
            calDataParam.setDate("e_ofdate", ends.get(i));

            DataTable calDetailDataSet = bsService.bsGetObjCalDataSet(calDataParam);
            // Only time_type 1 and 3 entries count as working time; their times are summed.
            List<DataRowImpl> dsWorkData = calDetailDataSet.stream().filter(o -> 1 == o.getInt("time_type") || 3 == o.getInt("time_type")).collect(Collectors.toList());

            BigDecimal hourWorkTime = BigDecimal.ZERO;
            for (DataRow r : dsWorkData) {
                hourWorkTime = NumberUtils.add(hourWorkTime, r.getNumeric("times"));
            }
            // The key drops minutes and date. A slice starting at 08:20 is stored under 8:00.
            hourStd.setObject(getHour(BsUtils.beginOfHour(starts.get(i))), NumberUtils.multiply(hourWorkTime, row.getNumeric("std_cy")));
        }
        return hourStd;
    }

    /**
     * 每小时产能达成
     *
     */
    private void getRsMoCy(Params result, DataRow paramsRow) {

        // One row per progress record that has started. A record with no tf_date gets :date1
        // (server time) as its end, so it is treated as still running up to now.
        String sql = "select a.org_code,a.mo_code, a.phase_code,b.pl_code,f.pl_name,d.tb_date,\n" +
                "case when d.tf_date is null then :date1 else d.tf_date end tf_date,\n" +
                "d.std_cy\n" +
                "from bs_mo a\n" +
                "inner join bs_mo_sched b on b.org_code =a.org_code and a.mo_code=b.mo_code \n" +
                "inner join bs_phase c on c.org_code = a.org_code and a.phase_code=c.phase_code \n" +
                "inner join bs_mo_prog d on d.org_code =a.org_code and a.mo_code=d.mo_code \n" +
                "left join bs_pl f on f.org_code =a.org_code and b.pl_code = f.pl_code \n" +
                "where 1=1 and d.tb_date is not null \n" +
                "and a.org_code=:org_code and a.mo_code=:mo_code \n" +
                "order by d.tb_date asc";

        // 当前日期到近12小时的起始日期
        Date currentDate = BsUtils.beginOfHour(masterDaoHelper.getServerDateTime());
        // Start of the 12-hour chart window. Example: server time 14:37 gives currentDate 14:00
        // and start 03:00, so the hours 03:00 to 14:00 are covered.
        Date start = BsUtils.afterDateOfHour(currentDate, BigDecimal.valueOf(-11));
        // tf_date为空时取当前服务器时间
        paramsRow.setObject("date1", masterDaoHelper.getServerDateTime());
        DataTable sqlTable = masterDaoHelper.select(sql, paramsRow);
        DataTable table = new DataTable();
        // 各进度记录的每小时理论产能
        DataTable hourTable = new DataTable();
        // 删除掉tf_date小于最近12个小时起始日期的记录
        for (int i = sqlTable.size() - 1; i >= 0; i--) {
            if (DateTimeUtils.less(sqlTable.get(i).getDate("tf_date"), start))
                sqlTable.remove(i);
        }

        if (sqlTable.isNotEmpty()) {
            // 取sqlTable和视图周期中最近的开始时间给到startDate
            int to = start.compareTo(sqlTable.get(0).getDate("tb_date"));
            Date startDate = new Date();
            if (to > 0) startDate = start;
            else startDate = sqlTable.get(0).getDate("tb_date");

            List<String> plCodes = new ArrayList<>();
            // Collects each record's line and its hourly standard capacity. hourTable keeps one
            // map per record, and the maps are summed per hour later.
            for (DataRow r : sqlTable.getRows()) {
                // 线别编号
                plCodes.add(r.getString("pl_code"));
                // 每小时标准产能
                DataRowImpl cys = getStdCy(r);
                hourTable.add(cys);
            }

            paramsRow.setObject("start_date", startDate);
            paramsRow.setObject("pl_code", plCodes);

            // 获取采集工序，优先取smt_subqty_type为1或2的工序，否则取第一条
            sql = "select mo_tpwp_id,smt_subqty_type from bs_mo_tpwp \n" +
                    "where is_clct_wp='y' \n" +
                    "and org_code =:org_code \n" +
                    "and mo_code =:mo_code \n" +
                    "and is_ngdeal_wp=N'n' \n" +
                    "order by tp_seq desc \n";
            DataTable bsMoTpwp = masterDaoHelper.select(sql, paramsRow);
            if (bsMoTpwp.isNotEmpty()) {
                Optional<DataRowImpl> findFirst = bsMoTpwp.stream().filter(y -> y.getInt("smt_subqty_type") == 1 || y.getInt("smt_subqty_type") == 2).findFirst();
                if (findFirst.isPresent()) {
                    paramsRow.setObject("mo_tpwp_id", findFirst.get().getObject("mo_tpwp_id"));
                } else {
                    paramsRow.setObject("mo_tpwp_id", bsMoTpwp.get(0).getObject("mo_tpwp_id"));
                }
            } else {
                // With no such step the id is null, and the output query's equality with null
                // matches no row, so no actual output is found.
                paramsRow.setObject("mo_tpwp_id", null);
            }

            // 按小时汇总实际产量
            sql = "select to_char(a.lbwp_pedate,'yyyy-mm-dd hh24') \"date_hour\", sum(a.lb_qty) rea_cy,a.mo_code,a.wp_code,a.pl_code\n" +
                    "from mes_mo_lbwp a\n" +
                    "where 1=1 \n" +
                    "and a.is_lbwp_copy !=N'y' \n" +
                    "and a.lbwp_pedate >=:start_date \n" +
                    "and ((case when a.is_tf_lb is null or a.is_tf_lb=N'' then N'n' else a.is_tf_lb end)=N'n' \n" +
                    "or ((case when a.is_tf_lb is null or a.is_tf_lb=N'' then N'n' else a.is_tf_lb end)=N'y' and a.wp_rs<>1)) \n" +
                    "and a.org_code=:org_code and a.mo_code=:mo_code and a.mo_tpwp_id=:mo_tpwp_id\n" +
                    "group by to_char(a.lbwp_pedate,'yyyy-mm-dd hh24'),a.mo_code,a.wp_code,a.pl_code\n" +
                    "order by to_char(a.lbwp_pedate,'yyyy-mm-dd hh24')";
            DataTable table1 = masterDaoHelper.select(sql, paramsRow);

            // Cursor for the next hour the chart expects, starting at startDate; it advances one
            // hour for each row emitted.
            Date hour1 = startDate;
            for (DataRowImpl row3 : (List<DataRowImpl>) (List) table1.getRows()) {

                String hour = "";
                try {
                    // Turns the grouped hour string back into an H:00 key so it can be compared
                    // with the cursor and looked up in hourTable.
                    hour = getHour(DateTimeUtils.parseDate(row3.getString("date_hour"), new String[]{format5}));
                } catch (ParseException e) {
                    throw new BusinessException(e.getMessage());
                }

                // std_cy is reset here and then summed over every record's standard for that hour
                // in the loop below.
                row3.setObject("std_cy", BigDecimal.ZERO);
                row3.setObject("hour", hour);

                // 补齐没有产量的小时
                for (int i = 0; i < 12; i++) {
                    if (hour.equals(getHour(hour1))) {
                        break;
                    }

                    DataRowImpl r = new DataRowImpl();
                    r.setObject("hour", getHour(hour1));
                    r.setObject("date_hour", DateTimeUtils.format(hour1, format5));
                    // 每小时标准产能
                    r.setObject("std_cy", BigDecimal.ZERO);
                    // A filler hour's standard is the sum of that hour's standard over every
                    // progress record in hourTable.
                    for (DataRow rh : hourTable.getRows()) {
                        if (rh.existsAndNotEmpty(getHour(hour1))) {
                            r.setObject("std_cy", NumberUtils.add(r.getNumeric("std_cy"), rh.getNumeric(getHour(hour1))));
                        }
                    }

                    r.setObject("rea_cy", BigDecimal.ZERO);
                    table.add(r);
                    hour1 = BsUtils.afterDateOfHour(hour1, BigDecimal.ONE);
                }

                for (DataRow r : hourTable.getRows()) {
                    if (r.existsAndNotEmpty(hour)) {
                        row3.setObject("std_cy", NumberUtils.add(row3.getNumeric("std_cy"), r.getNumeric(hour)));
                    }
                }

                table.add(row3);
                hour1 = BsUtils.afterDateOfHour(hour1, BigDecimal.ONE);
            }
        }

        // No output rows at all: the chart shows the full window start..start+11, with global_id 0
        // to 11 and zero actual output. The standard is zero here when every record was dropped
        // earlier.
        if (table.isEmpty()) {
            for (int i = 0; i <= 11; i++) {
                DataRowImpl row1 = new DataRowImpl();
                Date date = BsUtils.afterDateOfHour(start, BigDecimal.valueOf(i));
                row1.setObject("global_id", i + "");
                row1.setObject("hour", getHour(date));
                row1.setObject("date_hour", DateTimeUtils.format(date, format5));
                row1.setObject("std_cy", BigDecimal.ZERO);
                for (DataRow rh : hourTable.getRows()) {
                    if (rh.existsAndNotEmpty(getHour(date))) {
                        row1.setObject("std_cy", NumberUtils.add(row1.getNumeric("std_cy"), rh.getNumeric(getHour(date))));
                    }
                }
                row1.setObject("rea_cy", BigDecimal.ZERO);
                table.add(row1);
            }
        } else {
            // table里最新的一条记录时间
            Date date = new Date();
            DataRowImpl r;
            //获取最新一个的时间先转化为date
            try {
                // The last row's date_hour is the latest hour shown so far, and the rows below
                // continue from it.
                date = DateTimeUtils.parseDate(table.get(table.size() - 1).getString("date_hour"), new String[]{format5});
            } catch (ParseException ex) {
                throw new SystemException(ex.getMessage(), ex);
            }
            //如果最后一条记录的时间与服务器时间不一致就添加一条数据时间+1小时
            for (int i = 0; i < 12; i++) {
                // Adds following hours until the current hour is reached or passed, at most 12.
                // Example: last row 12:00 at 14:37 adds 13:00 and 14:00.
                if (getHour(date).equals(getHour(currentDate)) || !DateTimeUtils.lessEqual(date, currentDate)) {
                    break;
                }
                date = BsUtils.afterDateOfHour(date, BigDecimal.valueOf(1));
                r = new DataRowImpl();
                r.setObject("hour", getHour(date));
                r.setObject("date_hour", DateTimeUtils.format(date, format5));
                r.setObject("std_cy", BigDecimal.ZERO);
                for (DataRow rh : hourTable.getRows()) {
                    if (rh.existsAndNotEmpty(getHour(date))) {
                        r.setObject("std_cy", NumberUtils.add(r.getNumeric("std_cy"), rh.getNumeric(getHour(date))));
                    }
                }
                r.setObject("rea_cy", BigDecimal.ZERO);
                table.add(r);
            }
            // Renumbers global_id from 0 over the whole table, because filler rows created above
            // carry none.
            int i1 = 0;
            for (DataRow r1 : table.getRows()) {
                r1.setString("global_id", i1++ + "");
            }
        }
        //table 最后一个小时按分钟数打折
        //当前小时的理论产能按已过分钟数取比例
        int minute = DateTimeUtils.getMinute(masterDaoHelper.getServerDateTime());
        // Both branches leave at least one row, so the last row always exists here.
        DataRow row1 = table.get(table.size() - 1);
        BigDecimal stdCy = BigDecimal.ZERO;
        // The last row's standard is scaled to the minutes elapsed, rounded half up to 2 decimals.
        // Example: std_cy 120 at minute 37 gives 120 / 60 * 37 = 74.00.
        stdCy = NumberUtils.divide(row1.getNumeric("std_cy"), 60);
        stdCy = NumberUtils.multiply(stdCy, minute, 2, RoundingMode.HALF_UP);
        row1.setObject("std_cy", stdCy);
        result.setObject("capacity_chart", table);
    }


    /**
     * 工单生产数据
     */
    private void getCoOeFto(Params result, DataRow paramsRow) {
        Params obj = new Params();

        // All progress records of the order, used to total changeover time.
        String sql = "select b.fw_bdate ,b.tb_date ,b.created_date \n" +
                "from bs_mo_prog b \n" +
                "where 1=1 and b.org_code =:org_code and b.mo_code =:mo_code ";
        DataTable bsMoProgRows = masterDaoHelper.select(sql, paramsRow);

        // 封装finalTable
        DataTable table1 = new DataTable();
        // 取当前系统时间
        Date currentTime = masterDaoHelper.getServerDateTime();
        // 切换时间
        long co = 0;
        for (DataRow row : bsMoProgRows.getRows()) {
            // A record without tb_date is skipped only when the order has several records; a
            // single record is always counted.
            if (bsMoProgRows.size() > 1 && row.notExistsOrIsEmpty("tb_date"))
                continue;

            long rsCo = 0;
            // The end of the changeover is fw_bdate, or the current server time when it is not yet
            // set.
            long fwBdate = row.isNull("fw_bdate") ? currentTime.getTime() : row.getDate("fw_bdate").getTime();
            long tbDate = row.getDate("created_date").getTime();
            // The changeover start is tb_date when present, else fw_bdate, else created_date. With
            // no tb_date but a fw_bdate, start and end are equal and the record adds zero.
            if (row.notExistsOrIsEmpty("tb_date")) {
                if (row.existsAndNotEmpty("fw_bdate"))
                    tbDate = row.getDate("fw_bdate").getTime();
            } else {
                tbDate = row.getDate("tb_date").getTime();
            }

            // When fw_bdate lies before tb_date, created_date is used as the start instead, so the
            // difference is not taken from a tb_date later than fw_bdate.
            if (row.existsAndNotEmpty("tb_date")
                    && row.existsAndNotEmpty("fw_bdate")
                    && row.getDate("fw_bdate").getTime() < row.getDate("tb_date").getTime())
                tbDate = row.getDate("created_date").getTime();

            // Difference in milliseconds. Example: tb_date 08:00 and fw_bdate 08:25 add 1,500,000.
            rsCo = (fwBdate - tbDate);
            // 计算切换时间总时长
            co = co + rsCo;
        }
        // 转换为时分秒
        obj.setObject("co", BsUtils.convertToHourMinutesSecond(co / 1000));

        // 封装sql2
        sql = "select b.pl_code ,b.fw_bdate ,b.tb_date,b.tf_date,b.t_qty ,b.std_cy\n" +
                "from bs_mo_prog b \n" +
                "where 1=1 and b.org_code =:org_code and b.mo_code =:mo_code  \n" +
                "and b.fw_bdate is not null";
        // Only records that have a fw_bdate take part in OE.
        DataTable bsMoProg = masterDaoHelper.select(sql, paramsRow);

        // 总稼动时间
        if (bsMoProg.isEmpty()) {
            // Without any such record OE is reported as 0.
            obj.setObject("oe", BigDecimal.ZERO);
        } else {
            // 总标准时间
            BigDecimal standardTimes = BigDecimal.ZERO;
            // 总稼动时间
            BigDecimal workTimes = BigDecimal.ZERO;

            // A record with std_cy 0 is skipped, and so is its working time, so it affects neither
            // sum.
            for (DataRow rsProg : bsMoProg.getRows()) {
                // 标准产能为0时跳过
                if (NumberUtils.equal(rsProg.getNumeric("std_cy"), 0))
                    continue;
                // 标准时间
                BigDecimal standardTime = BigDecimal.ZERO;
                // Standard seconds = t_qty * 3600 / std_cy, rounded down to whole seconds.
                // Example: t_qty 500 and std_cy 100 give 18000.
                standardTime = NumberUtils.multiply(rsProg.getNumeric("t_qty"), 60);
                standardTime = NumberUtils.multiply(standardTime, 60);
                standardTime = NumberUtils.divide(standardTime, rsProg.getNumeric("std_cy"), 0, RoundingMode.DOWN);

                // 循环总标准时间
                standardTimes = NumberUtils.add(standardTimes, standardTime);

                // A run with no tf_date is measured up to the current server time.
                Date endDate = rsProg.isNull("tf_date") ? currentTime : rsProg.getDate("tf_date");
                // 有效的稼动时间
                DataRow calDataParam = DataRowImpl.create();
                calDataParam.setInt("obj_type", 2);
                calDataParam.setString("org_code", paramsRow.getString("org_code"));
                calDataParam.setString("obj_code", rsProg.getString("pl_code"));
                calDataParam.setDate("b_ofdate", rsProg.getDate("fw_bdate"));
                calDataParam.setDate("e_ofdate", endDate);
                DataTable calDetailDataSet = bsService.bsGetObjCalDataSet(calDataParam);
                // Working time is the calendar's time_type 1 and 3 entries between fw_bdate and
                // the end, summed.
                List<DataRowImpl> dsViewUnPlanList = calDetailDataSet.stream().filter(o -> 1 == o.getInt("time_type") || 3 == o.getInt("time_type")).collect(Collectors.toList());
                // 计算总工作时间
                BigDecimal workTime = BigDecimal.ZERO;
                for (DataRow row5 : dsViewUnPlanList) {
                    workTime = NumberUtils.add(workTime, row5.getNumeric("times"));
                }
                // 每行的工作时间
                workTime = NumberUtils.multiply(workTime, 60);
                workTime = NumberUtils.multiply(workTime, 60, 0, RoundingMode.DOWN);

                // 计算总工作时间
                workTimes = NumberUtils.add(workTimes, workTime);
            }

            BigDecimal oe = NumberUtils.multiply(standardTimes, 100);
            // A zero working total is replaced by 1 so the division cannot fail.
            workTimes = NumberUtils.equal(workTimes, 0) ? BigDecimal.ONE : workTimes;
            // OE = standard * 100 / working, 2 decimals, rounded down. Example: 18000 * 100 /
            // 21600 = 83.33.
            oe = NumberUtils.divide(oe, workTimes, 2, RoundingMode.DOWN);
            DataRowImpl row1 = new DataRowImpl();
            row1.setNumeric("oe", oe);
            table1.add(row1);
            obj.setObject("oe", oe);
        }

        // 获取首个采集工序的投入数量 inp_lb_qty
        sql = "with temp_fwp as(\n" +
                "  select * from ( \n" +
                "  select b.mo_tpwp_id,b.org_code ,b.mo_code, seq, \n" +
                "  row_number() over(partition by b.org_code ,b.mo_code order by seq) rn \n" +
                "  from bs_mo_tpwp b  \n" +
                "  where b.org_code =:org_code and b.mo_code =:mo_code and \n" +
                "  b.is_ngdeal_wp = N'n' and b.is_clct_wp = N'y'  and b.is_bat_qc = N'n' \n" +
                "  and b.is_rnd_wp_type = 1  order by b.seq ) g \n" +
                "  where rn = 1\n" +
                " ),\n" +
                " temp_lbwp as(\n" +
                "select lb_code ,min(lp.lb_qty) lb_qty \n" +
                "from mes_mo_lbwp lp \n" +
                "inner join temp_fwp fp on fp.mo_tpwp_id=lp.mo_tpwp_id \n" +
                "where 1=1 \n" +
                "and lp.org_code =:org_code and lp.mo_code =:mo_code and lp.is_lbwp_copy !=N'y' \n" +
                "\n" +
                "group by lb_code \n" +
                ")\n" +
                "select sum(lb_qty) inp_lb_qty\n" +
                "from temp_lbwp \n";
        // The aggregate has no GROUP BY and so returns one row; with no reports its sum is null.
        DataRow bsMoProgRow = masterDaoHelper.selectOne(sql, paramsRow);

        // With no input quantity, fto is 0 and no NG query runs.
        if (bsMoProgRow.isNull("inp_lb_qty") || NumberUtils.equal(bsMoProgRow.getNumeric("inp_lb_qty"), 0)) {
            // 无投入数量时fto为0
            DataRowImpl row1 = new DataRowImpl();
            row1.setNumeric("fto", BigDecimal.ZERO);
            table1.add(row1);
            obj.setObject("fto", BigDecimal.ZERO);

        } else {
            // 获取ng数量：按条码取最小数量后汇总wp_rs为0或2的记录
            sql = "with temp_lbwp as(\n" +
                    "select lb_code ,min(lp.lb_qty) ng_lb_qty \n" +
                    "from mes_mo_lbwp lp \n" +
                    "where 1=1 \n" +
                    "and lp.org_code =:org_code and lp.mo_code =:mo_code and lp.is_lbwp_copy !=N'y' \n" +
                    "and lp.wp_rs in (0,2) and lp.wp_flow_stat =1 and lp.ng_judge_type != 2 \n" +
                    "group by lb_code \n" +
                    ")\n" +
                    "select sum(ng_lb_qty) ng_lb_qty \n" +
                    "from temp_lbwp\n";

            DataRow lp = masterDaoHelper.selectOne(sql, paramsRow);
            BigDecimal ftq = BigDecimal.ZERO;
            // A null NG total, meaning no NG reports, counts as zero.
            BigDecimal ngLbQty = lp.isNull("ng_lb_qty") || NumberUtils.equal(lp.getNumeric("ng_lb_qty"), BigDecimal.ZERO) ? BigDecimal.ZERO : lp.getNumeric("ng_lb_qty");
            // 计算ftq
            ftq = NumberUtils.divide(ngLbQty, NumberUtils.equal(bsMoProgRow.getNumeric("inp_lb_qty"), 0) ? BigDecimal.ONE : bsMoProgRow.getNumeric("inp_lb_qty"));
            // 再次计算
            ftq = NumberUtils.subtract(BigDecimal.ONE, ftq);
            ftq = NumberUtils.multiply(ftq, 100, 2, RoundingMode.DOWN);

            DataRowImpl row1 = new DataRowImpl();
            row1.setNumeric("fto", ftq);
            table1.add(row1);
            obj.setObject("fto", ftq);
        }
        // The section holds co, oe and fto.
        result.setObject("work_order_prod_info", obj);
    }

    /**
     * 不良项目
     */
    private void getMesMoLbwpRp(Params result, DataRow paramsRow) {
        // Two defect breakdowns are placed under point_alarm_type_dist.
        DataRow obj = DataRowImpl.create();
        // Counts repair records of the order per NG item. The inner join drops items missing from
        // bs_ng_item.
        String sql = "select cast(row_number()over(partition by 1 order by 1) as varchar(128)) global_id,rp.ng_item_code ,ng.ng_item_name ,count(1) mes_count\n" +
                "from mes_mo_lbwp_rp rp\n" +
                "inner join mes_mo_lbwp lp on lp.lbwp_id =rp.lbwp_id \n" +
                "inner join bs_ng_item ng on ng.org_code =lp.org_code and ng.ng_item_code =rp.ng_item_code \n" +
                "where  1= 1\n" +
                "and lp.org_code=:org_code and lp.mo_code=:mo_code group by  rp.ng_item_code ,ng.ng_item_name\n";

        DataTable mesMoLbwpRp = masterDaoHelper.select(sql, paramsRow);

        obj.setObject("defective_project", mesMoLbwpRp);

        DataTable mesMoLbwpRps;
        // Counts repair records per spl_point_loc, ignoring records without a location; the result
        // is stored under num_of_defocts.
        sql = "select cast(row_number()over(partition by 1 order by 1) as varchar(128)) global_id,spl_point_loc ,count(1) mes_ng_count \n" +
                "from mes_mo_lbwp_rp rp\n" +
                "inner join mes_mo_lbwp lp on lp.lbwp_id =rp.lbwp_id \n" +
                "where lp.org_code=:org_code and lp.mo_code=:mo_code and spl_point_loc is not null group by  spl_point_loc";

        mesMoLbwpRps = masterDaoHelper.select(sql, paramsRow);

        obj.setObject("num_of_defocts", mesMoLbwpRps);
        result.setObject("point_alarm_type_dist", obj);
    }

    /**
     * bs_mo数据 订单基本信息
     */
    private void getBsMo(Params result, DataRow paramsRow) {

        // 获取bs_mo数据
        String sql = "select mo.global_id,prod.mtrl_name prod_name,sched.pl_code ,cust.cust_name,mo.mo_code ,mo.mo_type ,\n" +
                "mo.p_qty ,smt.joined_board,sched.pbdate,sched.pedate \n" +
                "from bs_mo mo \n" +
                "left join bs_mo_sched sched on sched.org_code =mo.org_code and sched.mo_code =mo.mo_code \n" +
                "left join bs_mo_smt smt on smt.org_code =mo.org_code and smt.mo_code =mo.mo_code \n" +
                "left join bs_mtrl prod on prod.org_code =mo.org_code and prod.mtrl_code =mo.prod_code \n" +
                "left join bs_cust cust on cust.cust_code =mo.cust_code \n" +
                "where mo.org_code =:org_code and mo.mo_code =:mo_code";
        // The single order row, with line, customer, product name and the SMT joined_board value,
        // is stored under mo_info.
        Params bsMo  = new Params(masterDaoHelper.selectOne(sql, paramsRow));
        result.setObject("mo_info", bsMo);
    }


    /**
     * 取订单数量及转入数量
     */
    private void getTempMoQty(Params result, DataRow paramsRow) {
        // Quantities end up under prod_info, as sub_qty and mo_qty.
        DataRow obj = DataRowImpl.create();
        // temp_mo_qty totals the progress records per order. t_qty treats a missing value as 0,
        // while the other sums stay null when all their inputs are null. The relation's top and
        // bottom quantities also appear as to_one and to_two. ratio is t_qty as a percentage of
        // p_qty, truncated to 2 decimals, and 0 when p_qty is 0.
        String sql = "with temp_mo_qty as (\n" +
                "select a.org_code ,a.mo_code ,a.p_qty ,\n" +
                "sum(case when c.t_qty is null then 0 else c.t_qty end) t_qty,\n" +
                "sum(c.top_t_qty) top_t_qty,\n" +
                "sum(c.bot_t_qty) bot_t_qty,\n" +
                "sum(c.one_t_qty) one_t_qty,\n" +
                "sum(c.two_t_qty) two_t_qty\n" +
                "from bs_mo a \n" +
                "left join bs_mo_prog c on c.org_code =a.org_code and c.mo_code =a.mo_code \n" +
                "where 1=1 \n" +
                "and a.org_code =:org_code and a.mo_code =:mo_code \n" +
                "group by a.org_code ,a.mo_code ,a.p_qty \n" +
                ")\n" +
                "select x.*,pl.is_twoway ,pl.dev_model ,smt.t_qty_type ,\n" +
                "rel.to_t_qty, \n" +
                "rel.to_top_t_qty ,\n" +
                "rel.to_bot_t_qty ,\n" +
                "rel.to_top_t_qty to_one_t_qty,\n" +
                "rel.to_bot_t_qty to_two_t_qty,\n" +
                "case when x.p_qty = 0 then 0 else trunc( x.t_qty*100 / x.p_qty, 2)  end as ratio\n" +
                "from temp_mo_qty x \n" +
                "left join bs_mo_sched ms on ms.org_code =x.org_code and ms.mo_code =x.mo_code\n" +
                "left join bs_pl_smt pl on pl.org_code =x.org_code and pl.pl_code =ms.pl_code \n" +
                "left join bs_mo_smt smt on smt.org_code =x.org_code and smt.mo_code =x.mo_code\n" +
                "left join smt_mo_rel rel on rel.org_code =x.org_code and rel.mo_code =x.mo_code\n";

        // 获取转入数量 t_qty top_t_qty bot_t_qty one_t_qty two_t_qty
        DataRow tempMoQty = masterDaoHelper.selectOne(sql, paramsRow);
        // 没有订单则直接返回
        if (tempMoQty == null) {
            // A missing order leaves prod_info as an empty row.
            result.setObject("prod_info", obj);
            return;
        }

        // 转入数量 t_qty p_qty 保留两位小数
        tempMoQty.setNumeric("t_qty", NumberUtils.divide(tempMoQty.getNumeric("t_qty"), 1, 2, RoundingMode.DOWN));
        tempMoQty.setNumeric("p_qty", NumberUtils.divide(tempMoQty.getNumeric("p_qty"), 1, 2, RoundingMode.DOWN));
        // 属于这个订单的转入数量
        DataRow subRow1 = DataRowImpl.create();
        // These values are null when the order has no smt_mo_rel row.
        subRow1.setObject("to_t_qty", tempMoQty.getObject("to_t_qty"));
        subRow1.setObject("to_top_t_qty", tempMoQty.getObject("to_top_t_qty"));
        subRow1.setObject("to_bot_t_qty", tempMoQty.getObject("to_bot_t_qty"));
        obj.setObject("sub_qty", subRow1);

        // 若没有转入订单号---mo_rel为空的情况下
        if (!tempMoQty.isNotNull("to_t_qty") && !tempMoQty.isNotNull("to_top_t_qty") && !tempMoQty.isNotNull("to_bot_t_qty")) {
            DataRowImpl row6 = new DataRowImpl();
            DataTable dataTable = new DataTable();
            // 转入转出数据都没有
            row6.setObject("global_id", "4");
            // 订单数量
            row6.setObject("p_qty", tempMoQty.getObject("p_qty"));
            // 转入数量
            row6.setObject("t_qty", tempMoQty.getObject("t_qty"));
            // 完成比例
            BigDecimal pPQty = NumberUtils.equal(tempMoQty.getNumeric("t_qty"), 0) ? BigDecimal.ZERO
                    : NumberUtils.divide(row6.getNumeric("t_qty"), row6.getNumeric("p_qty"), 2, RoundingMode.DOWN);
            // p_p_qty is a fraction, not a percentage like ratio. Example: t_qty 250 and p_qty
            // 1000 give 0.25. It is 0 when t_qty is 0.
            row6.setObject("p_p_qty", pPQty);
            row6.setObject("one_t_qty", tempMoQty.getObject("one_t_qty"));
            row6.setObject("two_t_qty", tempMoQty.getObject("two_t_qty"));
            row6.setObject("top_t_qty", tempMoQty.getObject("top_t_qty"));
            row6.setObject("bot_t_qty", tempMoQty.getObject("bot_t_qty"));
            dataTable.add(row6);
            obj.setObject("mo_qty", dataTable);
        } else {
            // 存在转入订单号 
            DataRowImpl row6 = new DataRowImpl();
            DataTable dataTable = new DataTable();
            // global_id 1 marks the case with a relation row, and 4 marks the case without one.
            row6.setObject("global_id", "1");
            // 订单数量
            row6.setObject("p_qty", tempMoQty.getObject("p_qty"));
            // 转入数量
            row6.setObject("t_qty", tempMoQty.getObject("t_qty"));
            // 完成比例
            BigDecimal pPQty = NumberUtils.equal(tempMoQty.getNumeric("t_qty"), 0) ? BigDecimal.ZERO
                    : NumberUtils.divide(row6.getNumeric("t_qty"), row6.getNumeric("p_qty"), 2, RoundingMode.DOWN);
            row6.setObject("p_p_qty", pPQty);

            // 有one/two转入数量时取to_one_t_qty to_two_t_qty，否则取to_top_t_qty to_bot_t_qty
            if (NumberUtils.notEqual(tempMoQty.getNumeric("one_t_qty"), 0) || NumberUtils.notEqual(tempMoQty.getNumeric("two_t_qty"), 0)) {
                new DataTable();
                row6.setObject("to_t_qty", tempMoQty.getObject("to_t_qty"));
                // to_one_t_qty
                row6.setObject("to_one_t_qty", tempMoQty.getObject("to_one_t_qty"));
                // to_two_t_qty
                row6.setObject("to_two_t_qty", tempMoQty.getObject("to_two_t_qty"));
            } else {
                new DataTable();
                row6.setObject("to_t_qty", tempMoQty.getObject("to_t_qty"));
                // to_top_t_qty
                row6.setObject("to_top_t_qty", tempMoQty.getObject("to_top_t_qty"));
                // to_bot_t_qty
                row6.setObject("to_bot_t_qty", tempMoQty.getObject("to_bot_t_qty"));
            }
            dataTable.add(row6);
            obj.setObject("mo_qty", dataTable);
        }
        result.setObject("prod_info", obj);
    }

    /**
     * 获取小时数
     *
     * @param date
     * @return String
     */
    private String getHour(final Date date) {
        // Uses the default Calendar, so the hour comes from the default time zone.
        Calendar instance = Calendar.getInstance();
        instance.setTime(date);
        int h = instance.get(Calendar.HOUR_OF_DAY);
        // Only the hour of day is kept, without zero padding: 09:15 becomes 9:00 and 14:59 becomes
        // 14:00. The date is dropped, so the same hour on different days gives the same key.
        return h + ":00";
    }
}
