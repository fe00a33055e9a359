/*
 * Builds the data for an SMT line board of one manufacturing order. getGoIntoOperationInfo checks
 * the order and its phase, then runs eleven builders in a fixed order. Each builder queries
 * through masterDaoHelper and stores one named section in the shared result Params. Builders also
 * write keys such as locale_code, date1, start_date and pl_code into the caller's dataRow, so each
 * one sees what earlier ones left there. The other public methods check order and line-transfer
 * state, list orders on the lines the user may access, save smt_mo_rel completion flags, and list
 * or forward exception-handling records.
 */
package com.renvevex.ims.common.service.smt;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.othermanage.MesMoExceHandleService;
import com.renvevex.ims.common.service.smt.materialmanage.SmtMtrlFillUpService;
import com.renvevex.ims.common.service.smt.producemanage.SmtInvestByDevService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.ConfigHelper;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 线体看板
 **/
public class SmtLineBoardService extends BaseService {
    /**
     * Supplies the calendar rows (bsGetObjCalDataSet) that getStdCy and getCoOeFto sum into
     * working hours for a line.
     */
    @Autowired
    private BsService bsService;
    /**
     * Gives the database type, which picks the SQL dialect in getTmpDate and is passed to
     * SelectParams when the exception lists render their where clause.
     */
    @Autowired
    private ConfigHelper configHelper;
    /**
     * Produces the material fill-up warning table that getBsMnLpn publishes as mate_rece_alert.
     */
    @Autowired
    private SmtMtrlFillUpService smtMtrlFillUpService;
    /**
     * dealExce and addExce forward to this service; this class only prepares the row that addExce
     * passes on.
     */
    @Autowired
    private MesMoExceHandleService mesMoExceHandleService;
    /**
     * getLineMoInfo returns its getPlMoBaseData row unchanged under pl_mo_base_data.
     */
    @Autowired
    private SmtInvestByDevService smtInvestByDevService;
    /**
     * Formats the creation time shown in the duplicate-entry message of queryMoCode.
     */
    @Autowired
    private FormatHelper formathelper;

    /**
     * Description: 获取进入页面时的基础数据
     *
     * @param: [dataRow, result]
     * @return: com.renvevex.ims.fa.core.dao.util.DataRow
     **/
    public DataRow getGoIntoOperationInfo(DataRow dataRow, Params result) {
        // Both keys must be present. The order row is then loaded and used to load its phase, and
        // that phase must pass the phase_type check with value 2 before any board section is
        // built, so a failing check throws before result is touched.
        checkHelper.checkParams(dataRow, new String[]{"org_code", "mo_code"}, 3L);
        DataRow bsMo = checkHelper.checkData("bs_mo", dataRow, 1L);
        DataRow bsPhase = checkHelper.checkData("bs_phase", bsMo, 1L);
        checkHelper.checkStat(bsPhase, "phase_code", "phase_type", 2);
        // 生产数量信息
        this.getTempMoQty(result, dataRow);

        // 获取制造单基本信息
        this.getBsMo(result, dataRow);

        // 获取线体下设备的运行状态
        this.getBsDev(result, dataRow);

        // 不良项目及不良位置统计
        this.getMesMoLbwpRp(result, dataRow);

        // 接收物料信息
        this.getBsMnLpn(result, dataRow);

        // 工单生产-稼动率/OE/FTQ
        this.getCoOeFto(result, dataRow);

        // 产能趋势图
        this.getRsMoCy(result, dataRow);

        // 对比工站完成信息
        this.getBsMoProgWp(result, dataRow);

        // 机台不良率排名 横向柱状图
        this.getMesMoMtrlLd(result, dataRow);

        // 吸着数 和 抛料数
        this.getTmpDate(result, dataRow);

        // 生产异常
        this.getBsExceHandle(result, dataRow);

        // The same Params object passed in is returned, now holding prod_info, mo_info,
        // equi_oper_rate, point_alarm_type_dist, rece_mate_info, work_order_prod_info,
        // capacity_chart, comp_proc_info, feed_posi_reje_rate_char, feed_posi_ejec_trend_chart and
        // exce_info.
        return result;
    }

    /**
     * Description: 校验制造单的转线单状态
     *
     * @param: [params]
     * @return: com.renvevex.ims.fa.core.dao.util.DataRow
     **/
    public DataRow getMoTfStatReady(DataRow params) {
        DataRowImpl result = new DataRowImpl();
        checkHelper.checkParams(params, new String[]{"mo_code", "org_code"}, 3L);
        checkHelper.checkData("bs_mo", params, 9L);
        // Only transfer records with tf_stat 1 count; one or several such rows both pass the
        // check.
        String getQ = "select tf_code from bs_mo_tf where org_code =:org_code and mo_code =:mo_code and tf_stat =1 ";
        DataRow tfCodeObj = new DataRowImpl();
        DataTable resultRow = masterDaoHelper.select(getQ, params);
        // With no active transfer record for the order, smt.msg.0548 is raised with the order
        // code. A normal return therefore means the check passed; the returned row has no keys set
        // in this method.
        if (resultRow.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0548",
                    new Object[]{params.getString("mo_code")}));
        }
        tfCodeObj.setObject("tf_codes", resultRow);
        return result;
    }

    /**
     * Description: 获取线体是否按设备转线、转线设备数量及待转线设备信息
     *
     * @param: [params]
     * @return: com.renvevex.ims.fa.core.dao.util.DataRow
     **/
    public DataRow checkMoStatNew(DataRow params) {
        DataRow result = DataRowImpl.create();
        // org_code and mo_code are required and the order must exist. The detail query near the
        // end also binds :pl_code from these same params, so callers supply it as well.
        checkHelper.checkParams(params, new String[]{"mo_code", "org_code"}, 3L);
        checkHelper.checkData("bs_mo", params, 9L);
        String getIsDevTf = "select pl.is_dev_tf \n" +
                "from bs_mo mo \n" +
                "inner join bs_mo_sched sched on sched.org_code =mo.org_code and sched.mo_code =mo.mo_code\n" +
                "inner join bs_pl_smt pl on pl.org_code =sched.org_code and pl.pl_code =sched.pl_code \n" +
                "where mo.org_code =:org_code and mo.mo_code =:mo_code\n";
        DataRow isDevTf = masterDaoHelper.selectOne(getIsDevTf, params);
        // When the order has no schedule or its line has no bs_pl_smt row, selectOne yields null
        // and the flag defaults to "y".
        result.setObject("is_dev_tf", isDevTf != null ? isDevTf.getObject("is_dev_tf") : "y");
        // Order detail with transfer, product, line and customer names. Progress totals come only
        // from bs_mo_prog rows newer than :temp_created_date and are 0 when there are none. The
        // row is found only if the order passed prochk, is not cancelled, is in a phase of type 2
        // and is scheduled on :pl_code.
        String getBsMo = "select a.*," +
                "smt.bom_side,smt.t_qty_type,smt.joined_board,g.pl_code,f.pl_name,\n" +
                "  d.prod_name ,d.prod_desc ,\n" +
                "  e.cust_name,case when k.t_qty is null then 0 else k.t_qty end t_qty,\n" +
                "  case when k.top_t_qty is null then 0 else k.top_t_qty end top_t_qty,\n" +
                "  case when k.bot_t_qty is null then 0 else k.bot_t_qty end bot_t_qty,d.munit," +
                "\n" +
                "  b.tf_mo_stat,b.mtrl_tf_type,b.tf_stat,b.tf_code,b.mo_code_t,\n" +
                "  b.mtool_tf_type,b.post_tf_type,b.is_rx_bind_k,b.is_rx_bind_c,\n" +
                "  g.pbdate, g.pedate,j.phase_name,h.pt_name,org.org_name,\n" +
                "  c.mo_code parent_mo_code,vi_updated_name.updated_name,\n" +
                "  p.prod_code prod_code_t,i.prod_name prod_name_t,i.prod_desc prod_desc_t,\n" +
                "  b.pl_code_t,o.pl_name pl_name_t,vi_created_name.created_name,tp.tp_name \n" +
                "from bs_mo a\n" +
                "  inner join bs_mo_smt smt on a.org_code=smt.org_code and a.mo_code=smt.mo_code\n" +
                "  inner join bs_mo_sched g on a.mo_code=g.mo_code and a.org_code=g.org_code\n" +
                "inner join bs_phase j on a.org_code = j.org_code and a.phase_code=j.phase_code\n" +
                "  left join bs_mo_tf b on a.mo_code=b.mo_code and b.tf_stat=1 and a.org_code=b.org_code\n" +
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
                "from bs_mo_prog where created_date>:temp_created_date group by org_code,mo_code) k on \n" +
                "a.org_code=k.org_code and a.mo_code=k.mo_code  \n" +
                "where a.is_prochk='y' and j.phase_type = 2 and a.is_cancel='n' \n" +
                "and a.org_code =:org_code and a.mo_code =:mo_code and g.pl_code =:pl_code\n";
        // 获取线体上处于转线中的设备数量
        String getCount = "select count(1) num from bs_mo mo \n" +
                "inner join bs_mo_sched sched on sched.org_code =mo.org_code and sched.mo_code =mo.mo_code\n" +
                "inner join smt_dev_tf s on s.org_code =sched.org_code and s.pl_code =sched.pl_code \n" +
                "where mo.org_code =:org_code and mo.mo_code =:mo_code and s.dev_tf_stat =1 \n";
        // A count query always yields one row, so countRow is read without a null check; num is
        // wrapped in its own row under num_obj.
        DataRow countRow = masterDaoHelper.selectOne(getCount, params);
        DataRow numObj = new DataRowImpl();
        numObj.setObject("num", countRow.getObject("num"));
        result.setObject("num_obj", numObj);
        // 获取制造单在线体上尚未转线的设备（排除序号最大的设备和虚拟设备）
        String getTempMoDev = " with tmp_dev as (select max(a.dev_seq) max_seq \n" +
                " from bs_pl_dev a\n" +
                " inner join bs_dev b\n" +
                " on a.org_code=b.org_code and a.dev_code =b.dev_code\n" +
                " inner join bs_dev_md c\n" +
                " on b.org_code=c.org_code and b.dmd_code =c.dmd_code\n" +
                " where a.org_code=:org_code and a.pl_code=:pl_code\n" +
                " and exists(select 1 from bs_mo_mtrlloc x where x.pl_code=:pl_code and x.mo_code =:mo_code and x.dev_code=a.dev_code)\n" +
                " and c.dmd_type =2\n" +
                " and c.is_vm_dev ='n')\n" +
                "select a.dev_code,a.org_code,a.pl_code,a.dev_seq,b.dev_name\n" +
                " from bs_pl_dev a\n" +
                " inner join bs_dev b\n" +
                " on a.org_code=b.org_code and a.dev_code =b.dev_code\n" +
                " inner join bs_dev_md c\n" +
                " on b.org_code=c.org_code and b.dmd_code =c.dmd_code\n" +
                " where a.org_code=:org_code and a.pl_code=:pl_code  \n" +
                " and exists(select 1 from bs_mo_mtrlloc x where x.pl_code=:pl_code and x.mo_code =:mo_code and x.dev_code=a.dev_code)\n" +
                " and not exists(select 1 from smt_dev_tf x where x.pl_code=pl_code and x.mo_code=:mo_code and x.dev_code=a.dev_code" +
                "  and x.dev_tf_stat in (1,2))\n" +
                " and c.dmd_type =2\n" +
                " and c.is_vm_dev ='n'\n" +
                " and not exists(select 1 from tmp_dev x where a.dev_seq=x.max_seq)\n" +
                " order by a.dev_seq asc\n";
        DataTable tempMoDev = masterDaoHelper.select(getTempMoDev, params);
        // Order detail is fetched only when at least one device remains; with an empty list,
        // mo_dev_info is an empty table and no order columns are returned.
        if (tempMoDev.isNotEmpty()) {
            // 只统计近180天的生产进度
            Date cutoffDate = DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -180);
            // The cutoff is 180 days before the database server's time, not the application clock,
            // and is bound as temp_created_date for the detail query.
            params.setObject("temp_created_date", cutoffDate);
            // The detail query returns null when any inner join or filter fails; an empty row is
            // used instead so the merge below still runs.
            DataRow moRow = masterDaoHelper.selectOne(getBsMo, params);
            if (moRow == null) {
                moRow = new DataRowImpl();
            }
            // 合并制造单和设备信息的row
            DataRow devRow = tempMoDev.get(0);
            // Only the first device row, the one with the lowest dev_seq, receives the order
            // columns; the rows after it keep device columns only.
            moRow.addAll(devRow);
            devRow.addAll(moRow);
        }
        result.setObject("mo_dev_info", tempMoDev);
        return result;
    }

    /**
     * Description:获取线体 制造单的信息
     *
     * @param: [params]
     * @return: com.renvevex.ims.fa.core.dao.util.DataRow
     **/
    public DataRow getLineMoInfo(DataRow params) {
        DataRowImpl result = new DataRowImpl();
        // pl_code is required here in addition to the order keys; after the existence check, all
        // the work is delegated.
        checkHelper.checkParams(params, new String[]{"mo_code", "org_code", "pl_code"}, 3L);
        checkHelper.checkData("bs_mo", params, 9L);
        DataRow resultRow = smtInvestByDevService.getPlMoBaseData(params);
        result.setObject("pl_mo_base_data", resultRow);
        return result;
    }

    /**
     * Description: 检测制造单是否生产并返回制造单信息
     *
     * @param: [params]
     * @return: com.renvevex.ims.fa.core.dao.util.DataRow
     **/
    public DataRow checkMoStat(DataRow params) {
        checkHelper.checkParams(params, new String[]{"mo_code", "org_code"}, 3L);
        DataRow bsMo = checkHelper.checkData("bs_mo", params, 9L);
        // Only orders whose mo_stat is 2 or 3 pass; any other status throws before the query runs.
        checkHelper.checkStat(bsMo, "mo_code", "mo_stat", new int[]{2, 3});
        // Same column set as the detail query in checkMoStatNew, but progress totals cover every
        // bs_mo_prog row and there is no prochk or line filter. Any scheduled, uncancelled order
        // in a phase of type 2 is therefore found.
        String getBsMo = "select a.*," +
                "smt.bom_side,smt.t_qty_type,smt.joined_board,g.pl_code,f.pl_name,\n" +
                "  d.prod_name ,d.prod_desc ,\n" +
                "  e.cust_name,case when k.t_qty is null then 0 else k.t_qty end t_qty,\n" +
                "  case when k.top_t_qty is null then 0 else k.top_t_qty end top_t_qty,\n" +
                "  case when k.bot_t_qty is null then 0 else k.bot_t_qty end bot_t_qty,d.munit," +
                "\n" +
                "  b.tf_mo_stat,b.mtrl_tf_type,b.tf_stat,b.tf_code,b.mo_code_t,\n" +
                "  b.mtool_tf_type,b.post_tf_type,b.is_rx_bind_k,b.is_rx_bind_c,\n" +
                "  g.pbdate, g.pedate,j.phase_name,h.pt_name,org.org_name,\n" +
                "  c.mo_code parent_mo_code,vi_updated_name.updated_name,\n" +
                "  p.prod_code prod_code_t,i.prod_name prod_name_t,i.prod_desc prod_desc_t,\n" +
                "  b.pl_code_t,o.pl_name pl_name_t,vi_created_name.created_name,tp.tp_name \n" +
                "from bs_mo a\n" +
                "  inner join bs_mo_smt smt on a.org_code=smt.org_code and a.mo_code=smt.mo_code\n" +
                "  inner join bs_mo_sched g on a.mo_code=g.mo_code and a.org_code=g.org_code\n" +
                "inner join bs_phase j on a.org_code = j.org_code and a.phase_code=j.phase_code\n" +
                "  left join bs_mo_tf b on a.mo_code=b.mo_code and b.tf_stat=1 and a.org_code=b.org_code\n" +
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
                "from bs_mo_prog where 1=1 group by org_code,mo_code) k on \n" +
                "a.org_code=k.org_code and a.mo_code=k.mo_code  \n" +
                "where j.phase_type = 2 and a.is_cancel='n'and a.mo_code=:mo_code and a.org_code =:org_code";
        // Yields null when the inner joins find no bs_mo_smt, schedule or phase row, or when the
        // phase-type and cancel filters reject the order.
        DataRow row = masterDaoHelper.selectOne(getBsMo, params);
        return row;
    }

    /**
     * Description: 获取制造单的信息
     *
     * @param: []
     * @return: com.renvevex.ims.fa.core.dao.DataTable
     **/
    public DataTable getMoList() {
        DataRow params = DataRowImpl.create();
        // 按当前用户查询线体权限的条件
        params.setInt("ref_obj_type", 1);
        params.setString("is_valid", "y");
        params.setString("ref_obj_code", requestHelper.getUser().getUserCode());
        params.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
        // 获取当前用户有权限的线体
        String getPlCode = "select pl_code from bs_pl_power\n" +
                "where org_code in(:org_power_list)\n" + "and ref_obj_type=:ref_obj_type\n" + "and ref_obj_code=:ref_obj_code\n" +
                "and is_valid=:is_valid";
        DataTable plTable = masterDaoHelper.select(getPlCode, params);
        // Lists orders in a phase of type 2 with mo_stat 2 or 3, with product name and description
        // from bs_mtrl and the latest tb_date from progress. The schedule is left-joined, so
        // orders without one still appear unless the line filter below is added.
        StringBuilder sb = new StringBuilder("select a.global_id,b.pl_code,a.mo_code,a.prod_code,d.mtrl_name as prod_name,d" +
                ".mtrl_desc as prod_desc,\n" +
                "a.p_qty,a.phase_code,b.pbdate,b.pedate,(select max(x.tb_date) from bs_mo_prog x where x.org_code=a.org_code " +
                "and x.mo_code=a.mo_code) tb_date,\n" +
                "a.mo_stat,a.mo_type,a.cust_code,a.pt_code,a.org_code,smt.bom_side \n" +
                "from bs_mo a \n" +
                "inner join bs_mo_smt smt on smt.org_code =a.org_code and smt.mo_code =a.mo_code \n" +
                "left join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" +
                "left join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code\n" +
                "left join bs_mtrl d on a.org_code=d.org_code and a.prod_code=d.mtrl_code \n" +
                "where c.phase_type=2 and a.mo_stat in (2,3) \n" +
                "and a.org_code in(:org_power_list) \n");
        // With no line grants, the line filter is skipped and every matching order in the
        // permitted organisations is listed. With grants, only orders scheduled on those lines
        // remain.
        if (plTable.isNotEmpty()) {
            params.setObject("pl_code_list", plTable.getRows());
            sb.append("and b.pl_code in (:pl_code_list) \n");
        }
        // Sorted by scheduled start date, pbdate.
        sb.append("order by b.pbdate");
        return masterDaoHelper.select(String.valueOf(sb), params);
    }

    /**
     *Description:  新增时获取是否已添加
     * @param: [params]
     * @return: void
     */
    public void queryMoCode(DataRow params) {
        // Checks that smt_mo_rel has no row for the order yet; only one row is read.
        String queryQ = "select s.created_date ,vcn.created_name\n" +
                "from smt_mo_rel s\n" +
                "left join vi_created_name vcn on vcn.user_code = s.created_by \n" +
                "where s.org_code =:org_code and s.mo_code =:mo_code";
        DataRow row = masterDaoHelper.selectOne(queryQ, params);
        // An existing row throws smt.msg.0520 with the order code, the formatted creation time and
        // the creator's name. Otherwise the method returns without writing anything; it is the
        // duplicate guard to call before modifyMoCode inserts.
        if (row != null) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0520",
                    new Object[]{params.getString("mo_code"), formathelper.formatDateTime(row.getDate("created_date")),
                    row.getString("created_name")}));
        }

    }

    /**
     *Description:  保存制造单
     * @param: [params]
     * @return: void
     */
    public void modifyMoCode(DataRow params) {
        // All request keys are copied first, so the defaults set below overwrite any flag or to_*
        // quantity the caller sent.
        DataRow row = DataRowImpl.create();
        row.addAll(params);
        row.setObject("top_cmp_flag", "n");
        row.setObject("bot_cmp_flag", "n");
        row.setObject("one_cmp_flag", "n");
        row.setObject("two_cmp_flag", "n");
        row.setObject("to_top_t_qty", BigDecimal.ZERO);
        row.setObject("to_bot_t_qty", BigDecimal.ZERO);
        row.setObject("to_t_qty", BigDecimal.ZERO);

        // Flags only move from "n" to "y". With one_t "y", each of top_up and bot_up that is "y"
        // sets its side flag, and one_cmp_flag becomes "y"; two_t does the same for two_cmp_flag.
        // For example, one_t=y, top_up=y and bot_up=n give top y, bot n, one y, two n.
        if ("y".equals(params.getString("one_t"))) {
            if ("y".equals(params.getString("top_up"))) {
                row.setObject("top_cmp_flag", "y");
            }
            if ("y".equals(params.getString("bot_up"))) {
                row.setObject("bot_cmp_flag", "y");
            }
            row.setObject("one_cmp_flag", "y");

        }
        if ("y".equals(params.getString("two_t"))) {
            if ("y".equals(params.getString("top_up"))) {
                row.setObject("top_cmp_flag", "y");
            }
            if ("y".equals(params.getString("bot_up"))) {
                row.setObject("bot_cmp_flag", "y");
            }
            row.setObject("two_cmp_flag", "y");
        }
        // sided_up adds the top flag when top_up is "y"; only when top_up is not "y" can it add
        // the bottom flag. So top_up=y, bot_up=y and sided_up=y, with one_t and two_t unset, mark
        // only the top side.
        if ("y".equals(params.getString("top_up"))) {
            if ("y".equals(params.getString("sided_up"))) {
                row.setObject("top_cmp_flag", "y");
            }
        }else {
            if ("y".equals(params.getString("bot_up"))) {
                if ("y".equals(params.getString("sided_up"))) {
                    row.setObject("bot_cmp_flag", "y");
                }
            }
        }
        // Inserts one new smt_mo_rel row. getTempMoQty later reads these flags, along with
        // to_top_t_qty and to_bot_t_qty, back for the board.
        masterDaoHelper.insertTable("smt_mo_rel", row);
    }

    /**
     *Description:  处理异常
     * @param: [params]
     * @return: com.renvevex.ims.fa.core.dao.util.DataRow
     */
    public DataRow dealExce(DataRow params) {
        return mesMoExceHandleService.dealExce(params);
    }

    /**
     *Description:  新增异常
     * @param: [params]
     * @return: com.renvevex.ims.fa.core.dao.util.DataRow
     */
    public DataRow addExce(DataRow params) {
        // Both the schedule and the order must exist. The schedule row is the base and the request
        // values are layered over it. phase_code is taken from the order last, so a phase_code
        // sent by the caller is replaced.
        DataRow bsMoSched = checkHelper.checkData("bs_mo_sched", params, 1L);
        DataRow bsMo = checkHelper.checkData("bs_mo", params, 1L);
        bsMoSched.addAll(params);
        bsMoSched.setString("phase_code", bsMo.getString("phase_code"));
        return mesMoExceHandleService.addExce(bsMoSched);
    }


    public DataTable getExceListHandle(SelectParams selectParams) {
        // The query aliases bs_exce_handle as b and exposes the order as doc_code. The org_code
        // and mo_code filter conditions are therefore renamed to b.org_code and b.doc_code before
        // the where clause is rendered. When a column has several conditions, only one of them is
        // renamed.
        Collection<ConditionDto> columnOrgCode = selectParams.getConditionDto("org_code");
        if (columnOrgCode.size() > 0) {
            ConditionDto conditionDto = CoreUtils.getAnyOne(columnOrgCode);
            conditionDto.getCondition().setColumnCode("b.org_code");
        }
        Collection<ConditionDto> columnMoCode = selectParams.getConditionDto("mo_code");
        if (columnMoCode.size() > 0) {
            ConditionDto conditionDto = CoreUtils.getAnyOne(columnMoCode);
            conditionDto.getCondition().setColumnCode("b.doc_code");
        }
        // The where clause is rendered for the configured database type and spliced into the SQL;
        // its bind values come from selectParams.getParams and are copied into params below.
        String whereSql = selectParams.whereSql(configHelper.getDatabaseType(), null);
        // Handled records (exce_hand_stat 1), newest creation first. exce_name uses the message
        // text for the request locale when bs_exce's name key has a translation in that locale,
        // and otherwise the stored name.
        String getBsExceHandle = "select b.*,b.doc_code mo_code,pl.pl_name,wp.wp_name ,dev.dev_name,case when im" +
                ".msg_key is not null then im.msg_value else exce.exce_name end exce_name ,im.locale_code,\n" +
                "vcn.created_name,vun.updated_name\n" +
                "from bs_exce_handle b \n" +
                "left join bs_exce exce on exce.org_code =b.org_code and exce.exce_code =b.exce_code \n" +
                "left join ims_message im on exce.exce_name_key=im.msg_key and im.locale_code = :locale_code \n" +
                "left join bs_wp wp on wp.org_code =b.org_code and wp.wp_code =b.wp_code \n" +
                "left join bs_pl pl on pl.org_code =b.org_code and pl.pl_code =b.pl_code \n" +
                "left join bs_dev dev on dev.org_code =b.org_code and dev.dev_code =b.dev_code \n" +
                "left join vi_created_name vcn on vcn.user_code = b.created_by \n" +
                "left join vi_updated_name vun on vun.user_code = b.updated_by\n" +
                "where " + whereSql + " \n" +
                "and b.exce_hand_stat =1 \n" +
                "order by b.created_date desc";
        DataRow params = DataRowImpl.create();
        params.addAll(selectParams.getParams());
        // locale_code is set after the filter values, so it overrides any filter value with the
        // same key.
        params.setString("locale_code",requestHelper.getLocaleCode());
        DataTable bsExceHandle = masterDaoHelper.select(getBsExceHandle, params);
        return bsExceHandle;
    }

    public DataTable getExceListNotHandle(SelectParams selectParams) {
        Collection<ConditionDto> columnOrgCode = selectParams.getConditionDto("org_code");
        if (columnOrgCode.size() > 0) {
            ConditionDto conditionDto = CoreUtils.getAnyOne(columnOrgCode);
            conditionDto.getCondition().setColumnCode("b.org_code");
        }
        Collection<ConditionDto> columnMoCode = selectParams.getConditionDto("mo_code");
        if (columnMoCode.size() > 0) {
            ConditionDto conditionDto = CoreUtils.getAnyOne(columnMoCode);
            conditionDto.getCondition().setColumnCode("b.doc_code");
        }
        String whereSql = selectParams.whereSql(configHelper.getDatabaseType(), null);
        // Same as getExceListHandle, except that it reads open records (exce_hand_stat 0), orders
        // them by last update and does not select im.locale_code.
        String getBsExceHandle = "select b.*,b.doc_code mo_code,pl.pl_name,wp.wp_name ,dev.dev_name,case when im" +
                ".msg_key is not null then im.msg_value else exce.exce_name end exce_name,\n" +
                "vcn.created_name,vun.updated_name\n" +
                "from bs_exce_handle b \n" +
                "left join bs_exce exce on exce.org_code =b.org_code and exce.exce_code =b.exce_code \n" +
                "left join ims_message im on exce.exce_name_key=im.msg_key and im.locale_code = :locale_code \n" +
                "left join bs_wp wp on wp.org_code =b.org_code and wp.wp_code =b.wp_code \n" +
                "left join bs_pl pl on pl.org_code =b.org_code and pl.pl_code =b.pl_code \n" +
                "left join bs_dev dev on dev.org_code =b.org_code and dev.dev_code =b.dev_code \n" +
                "left join vi_created_name vcn on vcn.user_code = b.created_by \n" +
                "left join vi_updated_name vun on vun.user_code = b.updated_by\n" +
                "where " + whereSql + " \n" +
                "and b.exce_hand_stat =0 \n" +
                " order by b.updated_date desc";
        DataRow params = DataRowImpl.create();
        params.addAll(selectParams.getParams());
        params.setString("locale_code",requestHelper.getLocaleCode());
        DataTable bsExceHandle = masterDaoHelper.select(getBsExceHandle, params);
        return bsExceHandle;
    }

    /**
     * Description: 获取制造单未处理和已处理的异常
     *
     * @param: [result, dataRow]
     * @return: com.renvevex.ims.fa.core.dao.util.DataRow
     **/
    public DataRow getBsExceHandle(Params result, DataRow dataRow) {
        // Called last by getGoIntoOperationInfo but also public; it returns the result passed in,
        // with exce_info holding two tables.
        DataRow obj = DataRowImpl.create();
        // 未处理
        String getBsExceHandle = "select b.*,pl.pl_name,wp.wp_name ,dev.dev_name,case when im" +
                ".msg_key is not null then im.msg_value else exce.exce_name end exce_name ,\n" +
                "vcn.created_name,vun.updated_name\n" +
                "from bs_exce_handle b \n" +
                "left join bs_exce exce on exce.org_code =b.org_code and exce.exce_code =b.exce_code \n" +
                "left join ims_message im on exce.exce_name_key=im.msg_key and im.locale_code=:locale_code \n" +
                "left join bs_wp wp on wp.org_code =b.org_code and wp.wp_code =b.wp_code \n" +
                "left join bs_pl pl on pl.org_code =b.org_code and pl.pl_code =b.pl_code \n" +
                "left join bs_dev dev on dev.org_code =b.org_code and dev.dev_code =b.dev_code \n" +
                "left join vi_created_name vcn on vcn.user_code = b.created_by \n" +
                "left join vi_updated_name vun on vun.user_code = b.updated_by\n" +
                "where 1=1 \n" +
                "and b.org_code =:org_code and b.doc_code =:mo_code \n" +
                "and b.exce_hand_stat =0 \n" +
                "order by b.updated_date desc";
        // locale_code is stored in the caller's dataRow and stays there after the call. Both
        // queries bind it together with org_code and mo_code, where mo_code is matched against
        // doc_code.
        dataRow.setObject("locale_code", requestHelper.getLocaleCode());
        DataTable bsExceHandle = masterDaoHelper.select(getBsExceHandle, dataRow);
        // The key is spelled unprocessd. Open records are ordered by last update, and the handled
        // ones set below by creation time, newest first.
        obj.setObject("unprocessd", bsExceHandle);

        // 已处理
        getBsExceHandle = "select b.*,pl.pl_name,wp.wp_name ,dev.dev_name,case when im" +
                ".msg_key is not null then im.msg_value else exce.exce_name end exce_name ,\n" +
                "vcn.created_name,vun.updated_name\n" +
                "from bs_exce_handle b \n" +
                "left join bs_exce exce on exce.org_code =b.org_code and exce.exce_code =b.exce_code \n" +
                "left join ims_message im on exce.exce_name_key=im.msg_key and im.locale_code=:locale_code \n" +
                "left join bs_wp wp on wp.org_code =b.org_code and wp.wp_code =b.wp_code \n" +
                "left join bs_pl pl on pl.org_code =b.org_code and pl.pl_code =b.pl_code \n" +
                "left join bs_dev dev on dev.org_code =b.org_code and dev.dev_code =b.dev_code \n" +
                "left join vi_created_name vcn on vcn.user_code = b.created_by \n" +
                "left join vi_updated_name vun on vun.user_code = b.updated_by\n" +
                "where 1=1 \n" +
                "and b.org_code =:org_code and b.doc_code =:mo_code \n" +
                "and b.exce_hand_stat =1 \n" +
                "order by b.created_date desc";
        bsExceHandle = masterDaoHelper.select(getBsExceHandle, dataRow);
        obj.setObject("handled", bsExceHandle);

        result.setObject("exce_info", obj);
        return result;
    }

    /**
     * Description: 获取同一时间点 吸着数 和 抛料数
     *
     * @param: [result, dataRow]
     * @return: void
     **/
    private void getTmpDate(Params result, DataRow dataRow) {
        // 时间点sql
        String getTmpDate = "";
        // The three dialect branches build the same 36 windows of 20 minutes. date1 is :time
        // rounded up to the next multiple of 20 minutes: 10:07 gets -7 + ceil(7/20)*20 = 13 extra
        // minutes and becomes 10:20, while 10:40 stays 10:40. Window lv spans [date1 - 20*lv,
        // date1 - 20*(lv-1)), so lv 1 is 10:00-10:20 and lv 36 starts 12 hours before date1.
        if (configHelper.getDatabaseType() == DatabaseType.ORACLE) {
            getTmpDate = "select lv,date1 + interval '-1' minute * lv*20 bdate,date1 + interval '-1' minute * (lv-1)*20 " +
                    "edate \n" +
                    "from  (select lv,date1+interval '1' minute*(extract(minute from date1)*-1 + ceil(extract(minute from " +
                    "date1)*1.0/20)*20)  date1 \n" +
                    "from (select to_timestamp(:time,'yyyy-mm-dd hh24:mi') date1 from dual ) a     \n" +
                    "inner join (select level lv from dual connect by level<=36) b on 1=1  \n" +
                    ") temp_date \n";
        }
        // PostgreSQL has no dual or connect by, so generate_series supplies lv 1 to 36.
        if (configHelper.getDatabaseType() == DatabaseType.POSTGRESQL) {
            getTmpDate = "select lv,date1 + interval '-1' minute * lv*20 bdate,date1 + interval '-1' minute * (lv-1)*20 " +
                    "edate from  (\n" +
                    "select lv,date1+interval '1' minute*(extract(minute from date1)*-1 + ceil(extract(minute from date1)" +
                    "*1.0/20)*20)  date1 \n" +
                    "from \n" +
                    "(select to_timestamp(:time,'yyyy-mm-dd hh24:mi') date1  ) a     \n" +
                    "inner join (select generate_series(1,36) lv) b on 1=1  ) temp_date \n";
        }
        if (configHelper.getDatabaseType() == DatabaseType.DM) {
            getTmpDate = "select lv,date1 + interval '-1' minute * lv*20 bdate,date1 + interval '-1' minute * (lv-1)*20 " +
                    "edate \n" +
                    "from  (select lv,date1+interval '1' minute*(extract(minute from date1)*-1 + ceil(extract(minute from " +
                    "date1)*1.0/20)*20)  date1 \n" +
                    "from (select to_timestamp(:time,'yyyy-mm-dd hh24:mi') date1 from dual ) a \n" +
                    "inner join (select level lv from dual connect by level<=36) b on 1=1  \n" +
                    ") temp_date ";
        }
        // tmp_max bounds all windows, so tmp_info sums suck_qty and loss_qty only for rows inside
        // those 12 hours. Each window then yields two rows, type 1 for suck and type 2 for loss,
        // with 0 when nothing falls in it. That gives 72 rows, ordered from the oldest window
        // (highest lv) to the newest. The order of the two rows within a window is not fixed,
        // which is why the pairing loops test smt_mudate_type on each row.
        StringBuilder sb = new StringBuilder("with tmp_date as ( \n");
        sb.append(getTmpDate);
        sb.append("),\n" +
                "tmp_max as (select min(bdate) bdate,max(edate) edate from tmp_date),\n" +
                "tmp_info as (\n" +
                "select created_date,sum(suck_qty) suck_qty ,sum(loss_qty) loss_qty\n" +
                "  from smt_mo_muinfo a inner join tmp_max b on 1=1\n" +
                " where a.created_date>=b.bdate and a.created_date<b.edate \n" +
                " and a.org_code=:org_code and a.mo_code=:mo_code \n" +
                " group by created_date\n" +
                ")\n" +
                "select cast(row_number()over(partition by 1 order by 1) as varchar(128)) global_id,lv,bdate,value," +
                "smt_mudate_type from (\n" +
                "select lv,to_char(b.bdate,'hh24:mi') bdate,\n" +
                "case when sum(a.suck_qty) is null then 0 else sum(a.suck_qty) end  value ,\n" +
                "1 as smt_mudate_type \n" +
                "from  tmp_date b\n" +
                "left join tmp_info a on a.created_date>=b.bdate and a.created_date<b.edate \n" +
                "group by lv,to_char(b.bdate,'hh24:mi')\n" +
                "union all\n" +
                "select lv,to_char(b.bdate,'hh24:mi') bdate,\n" +
                "case when sum(a.loss_qty) is null then 0 else sum(a.loss_qty) end as value,\n" +
                "2 as smt_mudate_type \n" +
                "from tmp_date b\n" +
                "left join  tmp_info a on a.created_date>=b.bdate and a.created_date<b.edate \n" +
                "group by lv,to_char(b.bdate,'hh24:mi')\n" +
                ") a order by lv desc");
        // 获取制造单的开始生产时间
        String getRsMoCy = "select a.org_code,a.mo_code, a.phase_code,b.pl_code,f.pl_name,\n" +
                "case when d.tb_date is null then d.created_date else d.tb_date end tb_date,\n" +
                "d.std_cy\n" +
                "from bs_mo a\n" +
                "inner join bs_mo_sched b on a.mo_code=b.mo_code and a.org_code =b.org_code \n" +
                "inner join bs_phase c on a.phase_code=c.phase_code and a.org_code =c.org_code \n" +
                "inner join bs_mo_prog d on a.mo_code=d.mo_code and d.tf_code is null and a.org_code =d.org_code \n" +
                "left join bs_pl f on b.pl_code = f.pl_code and a.org_code =f.org_code \n" +
                "where 1=1\n" +
                "and a.mo_stat in (2,3) and c.phase_type = 2 and d.std_cy > 0\n" +
                "and a.org_code=:org_code and a.mo_code=:mo_code\n" +
                "order by a.mo_code";
        // The server time, cut to minutes with seconds dropped, is the :time that the window SQL
        // rounds up.
        Date currentTime = masterDaoHelper.getServerDateTime();
        DataRow params = DataRowImpl.create();
        params.setString("time", DateTimeUtils.format(currentTime, "yyyy-MM-dd HH:mm"));
        params.setObject("org_code", dataRow.getObject("org_code"));
        params.setObject("mo_code", dataRow.getObject("mo_code"));
        DataTable table = masterDaoHelper.select(sb.toString(), params);
        // The start query returns progress rows without a tf_code and with std_cy above 0, using
        // created_date when tb_date is null; only one of them is used.
        DataRow rsMoCy = masterDaoHelper.selectOne(getRsMoCy, dataRow);
        if (rsMoCy != null) {
            int index = 0;
            // The elapsed time is measured to the start of the current hour, in hours. A start at
            // 08:10 with the server at 10:30 gives 110 minutes, about 1.83 hours, which is under
            // 12, so the series is trimmed to begin at production start.
            currentTime = BsUtils.beginOfHour(currentTime);
            Duration date = DateTimeUtils.between(rsMoCy.getDate("tb_date"), currentTime);
            BigDecimal hours = NumberUtils.divide(BigDecimal.valueOf(date.getSeconds()), new BigDecimal(3600));
            // 判断当前时间与当前制造单的开始时间是否相差12小时
            if (NumberUtils.less(hours, 12)) {
                String tbDate = BsUtils.getHourAndMinute(rsMoCy.getDate("tb_date")).trim();
                String[] tbDates = tbDate.split(":");
                // Steps through window starts only, since each window has two rows. Among windows
                // in the start hour, index moves to each window that begins before the start
                // minute, and the loop stops at the first one that does not. A start at 08:30 with
                // windows 08:00, 08:20 and 08:40 leaves index on 08:20, the window containing the
                // start.
                for (int i = 0; i < 72; i += 2) {
                    DataRow hourRow = table.get(i);
                    String[] bdates = hourRow.getString("bdate").trim().split(":");
                    if (tbDates[0].equals(bdates[0])) {
                        int tbDatesM = Integer.parseInt(tbDates[1]);
                        int bdatesM = Integer.parseInt(bdates[1]);
                        if (tbDatesM <= bdatesM) {
                            break;
                        } else {
                            index = i;
                        }
                    }
                }
                // 截取开始生产之后的数据
                DataTable dataTable = new DataTable();
                // index is always even and the table has 72 rows, so the kept slice has an even
                // length and the pairing loop below never reads past its end.
                for (int i = index; i < 72; i++) {
                    dataTable.add((DataRowImpl) table.get(i));
                }
                // 组装数据，每两行合并为一个时间点
                DataTable resultTable = new DataTable();
                // The loop advances i twice per pass. The first row of the pair becomes the chart
                // point with its columns copied; whichever row is type 1 fills muinfo and
                // whichever is type 2 fills loss.
                for (int i = 0; i < dataTable.size(); i++) {
                    DataRow hourRow = dataTable.get(i);
                    DataRowImpl chartRow = new DataRowImpl();
                    chartRow.addAll(hourRow);
                    if (1 == hourRow.getInt("smt_mudate_type")) {
                        chartRow.setObject("muinfo", hourRow.getObject("value"));
                    } else {
                        chartRow.setObject("loss", hourRow.getObject("value"));
                    }
                    i++;
                    hourRow = dataTable.get(i);
                    if (1 == hourRow.getInt("smt_mudate_type")) {
                        chartRow.setObject("muinfo", hourRow.getObject("value"));
                    } else {
                        chartRow.setObject("loss", hourRow.getObject("value"));
                    }
                    resultTable.add(chartRow);
                }
                result.setObject("feed_posi_ejec_trend_chart", resultTable);
                // Returning here skips the untrimmed series built below.
                return;
            }
        }
        // 没有12小时以内的历史数据
        DataTable resultTable = new DataTable();
        for (int i = 0; i < table.size(); i++) {
            DataRow hourRow = table.get(i);
            DataRowImpl chartRow = new DataRowImpl();
            chartRow.addAll(hourRow);
            if (1 == hourRow.getInt("smt_mudate_type")) {
                chartRow.setObject("muinfo", hourRow.getObject("value"));
            } else {
                chartRow.setObject("loss", hourRow.getObject("value"));
            }
            i++;
            hourRow = table.get(i);
            if (1 == hourRow.getInt("smt_mudate_type")) {
                chartRow.setObject("muinfo", hourRow.getObject("value"));
            } else {
                chartRow.setObject("loss", hourRow.getObject("value"));
            }
            resultTable.add(chartRow);
        }
        result.setObject("feed_posi_ejec_trend_chart", resultTable);
    }

    /**
     * Description: 机台不良率排名 横向柱状图
     *
     * @param: [result, dataRow]
     * @return: void
     **/
    private void getMesMoMtrlLd(Params result, DataRow dataRow) {
        // 机台不良率排名 横向柱状图
        String getQ = "select * from (\n" +
                "select cast(row_number()over(partition by 1 order by 1) as varchar(128)) global_id,\n" +
                "m.main_code,m.dev_code,p.dev_seq ||':'|| m.pos_code pos_code,\n" +
                "round(sum(m.loss_qty)/case when sum(m.suck_qty) = 0 then 1 else sum(m.suck_qty) end *1000,2) loss_rate,\n" +
                "case when bms.std_loss_rate>0 then bms.std_loss_rate else 0 end std_loss_rate\n" +
                "from mes_mo_mtrl_ld m\n" +
                "inner join bs_mo_mtrlloc c on c.org_code =m.org_code and c.mo_code =m.mo_code and c.main_code =m.main_code \n" +
                "and c.dev_code =m.dev_code and c.sub_code =m.sub_code and c.pos_code =m.pos_code \n" +
                "left join bs_mtrl_smt bms on m.org_code=bms.org_code and m.main_code=bms.mtrl_code\n" +
                "left join bs_pl_dev p on p.org_code =m.org_code and p.pl_code =m.pl_code and p.dev_code =m.dev_code \n" +
                "inner join bs_dev dev on dev.org_code =m.org_code and dev.dev_code =m.dev_code \n" +
                "inner join bs_dev_md md on md.org_code =m.org_code and md.dmd_code =dev.dmd_code \n" +
                "where 1=1 and m.is_main ='y' and md.is_vm_dev ='n'\n" +
                "and m.org_code=:org_code and m.mo_code=:mo_code \n" +
                "and m.pos_code <> '-'   \n" +
                "group by m.main_code,m.dev_code,m.pos_code,p.dev_seq,bms.std_loss_rate\n" +
                ") x order by loss_rate desc \n";
        // The query ranks feeder slots. For each main material, device and position, loss_rate is
        // sum(loss_qty)/sum(suck_qty)*1000 to 2 decimals, with a divisor of 1 when the suck sum is
        // 0, so 3 lost of 1500 sucked gives 2.00. Virtual devices, non-main rows and position '-'
        // are excluded, and the position shows as dev_seq:pos_code. std_loss_rate is 0 unless the
        // material's standard is above 0.
        DataTable table = masterDaoHelper.select(getQ, dataRow);
        DataTable dataTable = new DataTable();
        // With no data, ten placeholder rows with ids "0" to "9", null codes and zero rates keep
        // the chart at ten bars.
        if (table.isEmpty()) {
            for (int i = 0; i < 10; i++) {
                DataRowImpl row = new DataRowImpl();
                row.setObject("global_id", i + "");
                row.setNull("main_code");
                row.setNull("dev_code");
                row.setNull("pos_code");
                row.setNumeric("loss_rate", BigDecimal.ZERO);
                row.setNumeric("std_loss_rate", BigDecimal.ZERO);
                dataTable.add(row);
            }
        } else {
            // Otherwise at most the ten highest loss_rate rows are kept, in the query's descending
            // order.
            int num = Math.min(table.size(), 10);
            for (int i = 0; i < num; i++) {
                dataTable.add((DataRowImpl) table.get(i));
            }
        }
        result.setObject("feed_posi_reje_rate_char", dataTable);
    }

    /**
     * Description: 对比工站完成信息
     *
     * @param: [result, dataRow]
     * @return: void
     **/
    private void getBsMoProgWp(Params result, DataRow dataRow) {
        String getBsMoProgWp = "select cast(row_number()over(partition by 1 order by 1) as varchar(128)) global_id," +
                "b.wp_code,b.wp_name,c.is_ngdeal_wp,c.seq,\n" +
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
                "where 1=1  and c.is_clct_wp ='y' " +
                "and a.org_code=:org_code and a.mo_code=:mo_code \n" +
                "group by b.wp_code,b.wp_name,c.is_ngdeal_wp,c.seq\n" +
                "order by c.is_ngdeal_wp,c.seq ";
        // Sums each quantity column per work point for collection work points (is_clct_wp 'y');
        // the where test on c drops progress rows without a matching bs_mo_tpwp. Rows are ordered
        // by is_ngdeal_wp, then seq.
        DataTable table = masterDaoHelper.select(getBsMoProgWp, dataRow);
        result.setObject("comp_proc_info", table);
    }

    /**
     * Description:计算前12小时小时产量标准值
     *
     * @param row
     * @return
     */
    private DataRowImpl getStdCy(DataRow row) {
        // Maps each hour label from getHour to that hour's standard output, which is working hours
        // from the line calendar times std_cy. Slots begin at the later of tb_date and 11 hours
        // before tf_date, and each runs to the next full hour until tf_date is reached, with at
        // most 12 slots.
        DataRowImpl hourStd = new DataRowImpl();
        ArrayList<Date> starts = new ArrayList<>();
        ArrayList<Date> ends = new ArrayList<>();

        Date tbDate = row.getDate("tb_date");
        Date start = BsUtils.afterDateOfHour(row.getDate("tf_date"), BigDecimal.valueOf(-11L));
        // Limits the view to at most about 12 hours before tf_date, however early production
        // started.
        if (start.compareTo(tbDate) > 0) {
            tbDate = start;
        }
        // 将需要计算的时间段添加到集合中 、只需要12个即可
        for (int i = 0; i < 12; i++) {
            starts.add(tbDate);
            tbDate = BsUtils.beginOfHour(DateTimeUtils.addHours(tbDate, 1));
            if (DateTimeUtils.greaterEqual(tbDate, row.getDate("tf_date"))) {
                ends.add(row.getDate("tf_date"));
                break;
            }
            ends.add(tbDate);
        }
        for (int i = 0; i < starts.size(); i++) {
            DataRow calDataParam = DataRowImpl.create();
            calDataParam.setInt("obj_type", 2);
            calDataParam.setString("org_code", row.getString("org_code"));
            calDataParam.setString("obj_code", row.getString("pl_code"));
            calDataParam.setDate("b_ofdate", starts.get(i));
            calDataParam.setDate("e_ofdate", ends.get(i));
            // Calendar detail for the line (obj_type 2, obj_code pl_code) between the slot bounds.
            DataTable calDetailDataSet = bsService.bsGetObjCalDataSet(calDataParam);

            // Only time_type 1 and 3 rows count as working time. Their times are summed, and
            // getCoOeFto converts these same times as hours.
            List<DataRowImpl> dsWorkData = calDetailDataSet.stream()
                    .filter(o -> 1 == o.getInt("time_type") || 3 == o.getInt("time_type")).collect(Collectors.toList());
            BigDecimal hourWorkTime = BigDecimal.ZERO;
            for (DataRow r : dsWorkData) {
                hourWorkTime = NumberUtils.add(hourWorkTime, r.getNumeric("times"));
            }
            // Keyed by the hour of the slot start, e.g. "7:00"; getRsMoCy adds these values across
            // progress rows under the same label.
            hourStd.setObject(getHour(BsUtils.beginOfHour(starts.get(i))),
                    NumberUtils.multiply(hourWorkTime, row.getNumeric("std_cy")));
        }
        return hourStd;
    }

    /**
     * Description: 产能趋势图
     *
     * @param: [result, dataRow]
     * @return: void
     **/
    private void getRsMoCy(Params result, DataRow dataRow) {
        // Progress segments that have a start, where an open segment ends at :date1, the server
        // time bound below; ordered by start.
        String getRsMoCy = "select a.org_code,a.mo_code, a.phase_code,b.pl_code,f.pl_name,d.tb_date,\n" +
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
        // 当前整点
        Date currentDate = BsUtils.beginOfHour(masterDaoHelper.getServerDateTime());
        // 十一小时之前的整点
        Date start = BsUtils.afterDateOfHour(currentDate, BigDecimal.valueOf(-11L));
        // date1 comes from a second read of the server time, separate from the one currentDate was
        // cut from.
        dataRow.setObject("date1", masterDaoHelper.getServerDateTime());
        DataTable rsMoCy = masterDaoHelper.select(getRsMoCy, dataRow);
        DataTable table = new DataTable();
        DataTable hourTable = new DataTable();

        // Drops segments that ended before the window start; the loop runs backwards so that
        // removing a row does not shift the rows still to be checked.
        for (int i = rsMoCy.size() - 1; i >= 0; i--) {
            if (DateTimeUtils.less(rsMoCy.get(i).getDate("tf_date"), start)) {
                rsMoCy.remove(i);
            }
        }
        if (rsMoCy.isNotEmpty()) {
            // The actual-output window starts at the later of the window start and the earliest
            // remaining segment start.
            int to = start.compareTo(rsMoCy.get(0).getDate("tb_date"));
            Date startDate = new Date();
            if (to > 0) {
                startDate = start;
            } else {
                startDate = rsMoCy.get(0).getDate("tb_date");
            }
            List<String> plCodes = new ArrayList<>();
            // Each remaining segment contributes one hour-to-standard row, and the collected line
            // codes become the pl_code list for the output query.
            for (DataRow r : rsMoCy.getRows()) {
                plCodes.add(r.getString("pl_code"));
                DataRowImpl cys = getStdCy(r);
                hourTable.add(cys);
            }
            // These values stay in the caller's dataRow; pl_code replaces the "-" set earlier by
            // getBsMnLpn.
            dataRow.setObject("start_date", startDate);
            dataRow.setObject("pl_code", plCodes);
            // 实际产量
            String getSmtWpBoard = "select to_char(a.board_date,'yyyy-mm-dd hh24') as \"date_hour\", sum(a.t_qty) rea_cy, b" +
                    ".mo_code,  c.wp_code, d.pl_code\n" +
                    "from smt_wp_board a\n" +
                    "left join bs_mo b on b.org_code =a.org_code and a.mo_code = b.mo_code\n" +
                    "left join bs_wp c on c.org_code =a.org_code and a.wp_code = c.wp_code\n" +
                    "left join bs_pl d on d.org_code =a.org_code and a.pl_code = d.pl_code\n" +
                    "where 1=1 \n" +
                    "and a.org_code=:org_code and a.mo_code=:mo_code and a.pl_code in(:pl_code)\n" +
                    "and a.board_date >=:start_date \n" +
                    "and a.is_tqty_flag='y'\n" +
                    "group by to_char(a.board_date,'yyyy-mm-dd hh24'),b.mo_code,c.wp_code,d.pl_code\n" +
                    "order by to_char(a.board_date,'yyyy-mm-dd hh24')";
            // Actual output per hour from smt_wp_board rows with is_tqty_flag 'y' since startDate,
            // grouped by hour text and also by order, work point and line, and ordered by hour
            // text.
            DataTable table1 = masterDaoHelper.select(getSmtWpBoard, dataRow);
            // 补充数据时使用
            Date hour1 = startDate;
            for (DataRowImpl row3 : (List<DataRowImpl>) (List) table1.getRows()) {
                try {
                    String hour = "";
                    hour = getHour(DateTimeUtils.parseDate(row3.getString("date_hour"), new String[]{"yyyy-MM-dd HH"}));
                    row3.setObject("std_cy", BigDecimal.ZERO);
                    row3.setObject("hour", hour);
                    int i = 0;
                    // Adds up to 12 filler rows. For example, with startDate 08:00 and a first row
                    // for hour 10, it adds 8:00 and 9:00 rows with their summed standard and
                    // rea_cy 0, then stops when hour1 reaches 10:00.
                    while (i < 12) {
                        // 先判断小时区间是否连续
                        if (hour.equals(getHour(hour1))) {
                            break;
                        } else {
                            DataRowImpl r = new DataRowImpl();
                            r.setObject("hour", getHour(hour1));
                            r.setObject("date_hour", DateTimeUtils.format(hour1, "yyyy-MM-dd HH"));
                            r.setObject("std_cy", BigDecimal.ZERO);
                            for (DataRow rh : hourTable.getRows()) {
                                if (rh.existsAndNotEmpty(getHour(hour1))) {
                                    r.setObject("std_cy", NumberUtils.add(r.getNumeric("std_cy"), rh.getNumeric(getHour(hour1))));
                                }
                            }
                            r.setObject("rea_cy", BigDecimal.ZERO);
                            table.add(r);
                        }
                        hour1 = BsUtils.afterDateOfHour(hour1, BigDecimal.ONE);
                        i++;
                    }
                    // The output row's standard is the sum over all segments that have a value for
                    // that hour label.
                    for (DataRow r : hourTable.getRows()) {
                        if (r.existsAndNotEmpty(hour)) {
                            row3.setObject("std_cy", NumberUtils.add(row3.getNumeric("std_cy"), r.getNumeric(hour)));
                        }
                    }
                    table.add(row3);
                    // hour1 moves past the hour just added, so the next row's gap is measured from
                    // the following hour.
                    hour1 = BsUtils.afterDateOfHour(hour1, BigDecimal.ONE);
                } catch (ParseException e) {
                    // A date_hour that does not parse as yyyy-MM-dd HH is rethrown as a
                    // BusinessException.
                    throw new BusinessException(e.getMessage());
                }
            }
        }
        if (table.isEmpty()) {// 无历史数据补12条空数据
            // Twelve rows from the window start up to the current hour, each with its standard sum
            // and rea_cy 0, numbered "0" to "11".
            for (int i = 0; i <= 11; i++) {
                DataRowImpl emptyRow = new DataRowImpl();
                Date date = BsUtils.afterDateOfHour(start, BigDecimal.valueOf(i));
                emptyRow.setObject("global_id", i + "");
                emptyRow.setObject("hour", getHour(date));
                emptyRow.setObject("date_hour", DateTimeUtils.format(date, "yyyy-MM-dd HH"));
                emptyRow.setObject("std_cy", BigDecimal.ZERO);
                for (DataRow rh : hourTable.getRows()) {
                    if (rh.existsAndNotEmpty(getHour(date))) {
                        emptyRow.setObject("std_cy", NumberUtils.add(emptyRow.getNumeric("std_cy"),
                                rh.getNumeric(getHour(date))));
                    }
                }
                emptyRow.setObject("rea_cy", BigDecimal.ZERO);
                table.add(emptyRow);
            }
        } else {
            Date date = new Date();
            try {
                // 补齐数据到当前小时
                date = DateTimeUtils.parseDate(table.get(table.size() - 1).getString("date_hour"),
                        new String[]{"yyyy-MM-dd HH"});
                // Pads forward from the last row's hour, one hour at a time, until the current
                // hour is reached or passed, adding at most 12 rows.
                int i = 0;
                while (i < 12) {
                    // Label equality compares hours of day only, so the date test also stops the
                    // padding once date is later than currentDate.
                    if (getHour(date).equals(getHour(currentDate)) || !DateTimeUtils.lessEqual(date, currentDate)){
                        break;
                    }
                    date = BsUtils.afterDateOfHour(date, BigDecimal.valueOf(1L));
                    DataRowImpl r = new DataRowImpl();
                    r.setObject("hour", getHour(date));
                    r.setObject("date_hour", DateTimeUtils.format(date, "yyyy-MM-dd HH"));
                    r.setObject("std_cy", BigDecimal.ZERO);
                    for (DataRow rh : hourTable.getRows()) {
                        if (rh.existsAndNotEmpty(getHour(date))) {
                            r.setObject("std_cy", NumberUtils.add(r.getNumeric("std_cy"), rh.getNumeric(getHour(date))));
                        }
                    }
                    r.setObject("rea_cy", BigDecimal.ZERO);
                    table.add(r);
                    i++;
                }
            } catch (ParseException e) {
                throw new BusinessException(e.getMessage());
            }
            // global_ids are renumbered across the whole table, because neither the queried output
            // rows nor the filler rows carry one.
            int i = 0;
            for (DataRow r : table.getRows()) {
                r.setString("global_id", i++ + "");
            }
        }
        // 按当前分钟数折算当前小时的标准产量
        int minute = DateTimeUtils.getMinute(masterDaoHelper.getServerDateTime());
        DataRow lastRow = table.get(table.size() - 1);
        BigDecimal stdCy = BigDecimal.ZERO;
        stdCy = NumberUtils.divide(lastRow.getNumeric("std_cy"), 60);
        stdCy = NumberUtils.multiply(stdCy, minute, 2, RoundingMode.HALF_UP);
        lastRow.setObject("std_cy", stdCy);
        result.setObject("capacity_chart", table);
    }

    /**
     * Description: 稼动率/oe/ftq
     *
     * @param: [result, dataRow]
     * @return: void
     **/
    private void getCoOeFto(Params result, DataRow dataRow) {
        // obj collects co, oe and ftq and is stored as work_order_prod_info.
        Params obj = new Params();
        // 获取稼动率汇总信息
        String getBsMoProg = "select b.fw_bdate ,b.tb_date ,b.created_date \n" +
                "from bs_mo_prog b \n" +
                "where 1=1 and b.org_code =:org_code and b.mo_code =:mo_code";
        DataTable bsMoProgRows = masterDaoHelper.select(getBsMoProg, dataRow);
        DataTable table1 = new DataTable();
        Date currentTime = masterDaoHelper.getServerDateTime();
        long co = 0L;
        // co sums, over progress rows, the time from a start to fw_bdate, or to now when fw_bdate
        // is null. With several rows, rows without tb_date are skipped; a single row is always
        // used.
        for (DataRow row : bsMoProgRows.getRows()) {
            if (bsMoProgRows.size() > 1 && row.notExistsOrIsEmpty("tb_date")) {
                continue;
            }
            long rsCo = 0L;
            long fwBdate = row.isNull("fw_bdate") ? currentTime.getTime() : row.getDate("fw_bdate").getTime();
            // The start defaults to created_date. It is replaced by fw_bdate when tb_date is
            // missing and by tb_date otherwise, but it falls back to created_date when both exist
            // and fw_bdate is earlier than tb_date.
            long tbDate = row.getDate("created_date").getTime();
            if (row.notExistsOrIsEmpty("tb_date")) {
                if (row.existsAndNotEmpty("fw_bdate")) {
                    tbDate = row.getDate("fw_bdate").getTime();
                }
            } else {
                tbDate = row.getDate("tb_date").getTime();
            }
            if (row.existsAndNotEmpty("tb_date") && row.existsAndNotEmpty("fw_bdate")
                    && row.getDate("fw_bdate").getTime() < row.getDate("tb_date").getTime()) {
                // fw_bdate在tb_date之前时按创建时间计算
                tbDate = row.getDate("created_date").getTime();
            }
            // Example: tb_date 08:00, no fw_bdate and a server time of 10:30 add 9,000,000 ms; the
            // total is turned into seconds before formatting.
            rsCo = fwBdate - tbDate;
            co += rsCo;
        }
        // Integer division drops any leftover milliseconds.
        obj.setObject("co", BsUtils.convertToHourMinutesSecond(co / 1000L));
        /*------------------------------oe--------------------------------------------*/
        getBsMoProg = "select b.pl_code ,b.fw_bdate ,b.tb_date,b.tf_date,b.t_qty ,b.std_cy\n" +
                "from bs_mo_prog b \n" +
                "where 1=1 and b.org_code =:org_code and b.mo_code =:mo_code  \n" +
                "and b.fw_bdate is not null";
        // Only rows with fw_bdate feed oe; if there are none, oe is null here and is replaced by 0
        // below.
        DataTable bsMoProg = masterDaoHelper.select(getBsMoProg, dataRow);
        if (bsMoProg.isEmpty()) {
            obj.setObject("oe", null);
        } else {
            BigDecimal standardTimes = BigDecimal.ZERO;
            BigDecimal workTimes = BigDecimal.ZERO;
            for (DataRow rsProg : bsMoProg.getRows()) {
                // Rows with std_cy 0 are skipped entirely and add neither standard nor working
                // time.
                if (NumberUtils.equal(rsProg.getNumeric("std_cy"), 0)) {
                    continue;
                }
                // 按标准产能计算标准时间（秒）
                BigDecimal standardTime = BigDecimal.ZERO;
                // Standard seconds are t_qty*3600/std_cy, truncated: 500 at std_cy 600 gives 3000
                // seconds.
                standardTime = NumberUtils.multiply(rsProg.getNumeric("t_qty"), 60);
                standardTime = NumberUtils.multiply(standardTime, 60);
                standardTime = NumberUtils.divide(standardTime,
                        NumberUtils.equal(rsProg.getNumeric("std_cy"), 0) ? BigDecimal.ONE : rsProg.getNumeric("std_cy"), 0
                        , RoundingMode.DOWN);
                standardTimes = NumberUtils.add(standardTimes, standardTime);
                // 获取计划时间
                Date endDate = rsProg.isNull("tf_date") ? currentTime : rsProg.getDate("tf_date");
                DataRow calDataParam = DataRowImpl.create();
                calDataParam.setInt("obj_type", 2);
                calDataParam.setString("org_code", dataRow.getString("org_code"));
                calDataParam.setString("obj_code", rsProg.getString("pl_code"));
                calDataParam.setDate("b_ofdate", rsProg.getDate("fw_bdate"));
                calDataParam.setDate("e_ofdate", endDate);// 截至时间为制造单的完工时间
                DataTable calDetailDataSet = bsService.bsGetObjCalDataSet(calDataParam);
                // 获取为时间类型是非计划和正常的数据
                List<DataRowImpl> dsViewUnPlanList = calDetailDataSet.stream()
                        .filter(o -> 1 == o.getInt("time_type") || 3 == o.getInt("time_type"))
                        .collect(Collectors.toList());
                BigDecimal workTime = BigDecimal.ZERO;
                for (DataRow wkRow : dsViewUnPlanList) {
                    workTime = NumberUtils.add(workTime, wkRow.getNumeric("times"));
                }
                // Calendar hours become seconds, truncated to whole seconds.
                workTime = NumberUtils.multiply(workTime, 60);// 小时转分钟
                workTime = NumberUtils.multiply(workTime, 60, 0, RoundingMode.DOWN);// 分钟转秒
                workTimes = NumberUtils.add(workTimes, workTime);
            }
            // oe is standard seconds over working seconds as a percentage, truncated to 2
            // decimals, and zero working time is replaced by 1 to avoid division by zero. 3000
            // standard seconds against 1.25 working hours (4500 s) gives 66.66.
            BigDecimal oe = NumberUtils.multiply(standardTimes, 100);
            workTimes = NumberUtils.equal(workTimes, 0) ? BigDecimal.ONE : workTimes;
            oe = NumberUtils.divide(oe, workTimes, 2, RoundingMode.DOWN);
            DataRowImpl oeRow = new DataRowImpl();
            oeRow.setNumeric("oe", oe);
            table1.add(oeRow);
            obj.setObject("oe", oe);
        }
        if (obj.isNull("oe")) {
            obj.setObject("oe", BigDecimal.ZERO);
        }
        /*-------------------------------------------ftq---------------------------*/
        getBsMoProg = "with temp_fwp as(\n" +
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
        // temp_fwp picks the first work point by seq among the order's collection work points with
        // is_ngdeal_wp 'n', is_bat_qc 'n' and is_rnd_wp_type 1. inp_lb_qty sums, per label, the
        // smallest lb_qty recorded at that work point, ignoring copied records. A sum without
        // group by always returns one row, so bsMoProgRow is not null.
        DataRow bsMoProgRow = masterDaoHelper.selectOne(getBsMoProg, dataRow);
        // No input quantity, null or 0, gives an ftq of 0.
        if (bsMoProgRow.isNull("inp_lb_qty") || NumberUtils.equal(bsMoProgRow.getNumeric("inp_lb_qty"), 0)) {
            DataRowImpl ftqRow = new DataRowImpl();
            ftqRow.setNumeric("ftq", BigDecimal.ZERO);
            table1.add(ftqRow);
            obj.setObject("ftq", BigDecimal.ZERO);
        } else {
            // The NG quantity sums, per label, the smallest lb_qty over non-copied records with
            // wp_rs 0 or 2, wp_flow_stat 1 and ng_judge_type other than 2, across all work points.
            String getq = "with temp_lbwp as(\n" +
                    "select lb_code ,min(lp.lb_qty) ng_lb_qty \n" +
                    "from mes_mo_lbwp lp \n" +
                    "where 1=1 \n" +
                    "and lp.org_code =:org_code and lp.mo_code =:mo_code and lp.is_lbwp_copy !=N'y' \n" +
                    "and lp.wp_rs in (0,2) and lp.wp_flow_stat =1 and lp.ng_judge_type != 2 \n" +
                    "group by lb_code \n" +
                    ")\n" +
                    "select sum(ng_lb_qty) ng_lb_qty \n" +
                    "from temp_lbwp\n";
            DataRow lp = masterDaoHelper.selectOne(getq, dataRow);
            BigDecimal ftq = BigDecimal.ZERO;
            BigDecimal ngLbQty = lp.isNull("ng_lb_qty") || NumberUtils.equal(lp.getNumeric(
                    "ng_lb_qty"), 0) ? BigDecimal.ZERO : lp.getNumeric("ng_lb_qty");
            // ftq is (1 - ng/input)*100, truncated to 2 decimals: an input of 200 with 5 NG gives
            // 97.50.
            ftq = NumberUtils.divide(ngLbQty, NumberUtils.equal(bsMoProgRow.getNumeric("inp_lb_qty"), 0) ? BigDecimal.ONE : bsMoProgRow.getNumeric("inp_lb_qty"));
            ftq = NumberUtils.subtract(BigDecimal.ONE, ftq);
            ftq = NumberUtils.multiply(ftq, 100, 2, RoundingMode.DOWN);
            DataRowImpl ftqRow = new DataRowImpl();
            ftqRow.setNumeric("ftq", ftq);
            table1.add(ftqRow);
            obj.setObject("ftq", ftq);
        }
        result.setObject("work_order_prod_info", obj);
    }

    /**
     * Description: 接收物料信息
     *
     * @param: [result, dataRow]
     * @return: void
     **/
    private void getBsMnLpn(Params result, DataRow dataRow) {
        DataRow obj = DataRowImpl.create();
        // 获取未上料物料
        String getBsMnLpn = "select\n " +
                "cast(row_number()over(partition by 1 order by 1) as varchar(128)) global_id," +
                "b.wp_name,a.dev_code,c.dev_name,a.sub_code_t, a.pos_code_t,d.mtrl_code, a.lpn, a.remain_qty,a.is_check_qty \n" +
                "from\n" +
                " bs_mn_lpn a\n" +
                " left join bs_wp b on a.org_code =b.org_code and a.wp_code_t = b.wp_code \n" +
                " left join bs_dev c on a.org_code =c.org_code and a.dev_code_t = c.dev_code\n" +
                " left join bs_mtrl d on a.org_code =d.org_code and a.mtrl_code = d.mtrl_code\n" +
                "where\n" +
                " a.lpn_mp_stat = 6 \n" +
                " and a.org_code =:org_code and a.mn_code_t =:mo_code\n" +
                "order by lpn";
        // Lists license plates with lpn_mp_stat 6 whose target order mn_code_t is this order, with
        // the target work point, device and slot, ordered by lpn.
        DataTable bsMnLpn = masterDaoHelper.select(getBsMnLpn, dataRow);
        // pl_code "-" is passed to the fill-up warning query and stays in dataRow until getRsMoCy
        // replaces it with its line list, which happens only when that method finds progress rows.
        dataRow.setString("pl_code", "-");
        DataTable table = smtMtrlFillUpService.getMtrlFillUpWarningDetailsTable(dataRow);
        int i = 0;
        // Warning rows get global_ids "0", "1" and so on, in table order.
        for (DataRow matRow : (List<DataRow>) (List) table.getRows()) {
            matRow.setString("global_id", i++ + "");
        }
        obj.setObject("mate_rece_alert", table);// 料需求预警
        obj.setObject("unta_star_mata_info", bsMnLpn);// 未上料物料

        result.setObject("rece_mate_info", obj);
    }

    /**
     * Description: 不良项目及不良位置统计
     *
     * @param: [result, dataRow]
     * @return: void
     **/
    private void getMesMoLbwpRp(Params result, DataRow dataRow) {
        DataRow obj = DataRowImpl.create();
        // Counts defect records per NG item for the order's label-work-point records; items
        // without a bs_ng_item row are excluded by the inner join.
        String getMesMoLbwpRp = "select cast(row_number()over(partition by 1 order by 1) as varchar(128)) global_id," +
                "rp.ng_item_code ,ng.ng_item_name ,count(1) mes_count\n" +
                "from mes_mo_lbwp_rp rp\n" +
                "inner join mes_mo_lbwp lp on lp.lbwp_id =rp.lbwp_id \n" +
                "inner join bs_ng_item ng on ng.org_code =lp.org_code and ng.ng_item_code =rp.ng_item_code \n" +
                "where  1= 1\n" +
                "and lp.org_code=:org_code and lp.mo_code=:mo_code" +
                " group by  rp.ng_item_code ,ng.ng_item_name\n";
        DataTable mesMoLbwpRp = masterDaoHelper.select(getMesMoLbwpRp, dataRow);
        obj.setObject("defective_project", mesMoLbwpRp);// 不良项目统计
        getMesMoLbwpRp = "select cast(row_number()over(partition by 1 order by 1) as varchar(128)) global_id,spl_point_loc " +
                ",count(1) mes_ng_count \n" +
                "from mes_mo_lbwp_rp rp\n" +
                "inner join mes_mo_lbwp lp on lp.lbwp_id =rp.lbwp_id \n" +
                "where lp.org_code=:org_code and lp.mo_code=:mo_code and spl_point_loc is not null" +
                " group by  spl_point_loc";
        // Counts defect records per spl_point_loc, ignoring records without a location.
        DataTable mesMoLbwpRps = masterDaoHelper.select(getMesMoLbwpRp, dataRow);
        obj.setObject("num_of_defocts", mesMoLbwpRps);// 不良位置统计
        result.setObject("point_alarm_type_dist", obj);
    }

    /**
     * Description: 设备运行状态
     *
     * @param: [result, dataRow]
     * @return: void
     **/
    private void getBsDev(Params result, DataRow dataRow) {
        DataRow obj = CaseSensitiveDataRowImpl.create();
        // Devices holding material locations for the order that are non-virtual and have is_bjoint
        // 'y'; the where test on dev and md turns the left joins into inner ones.
        String getBsMoMtrlloc = "select b.org_code,b.dev_code,dev.dev_name\n" +
                "from bs_mo_mtrlloc b\n" +
                "left join bs_dev dev on dev.org_code =b.org_code and dev.dev_code =b.dev_code \n" +
                "left join bs_dev_md md on md.org_code =dev.org_code and md.dmd_code =dev.dmd_code \n" +
                "where 1=1 and md.is_vm_dev =N'n' and dev.is_bjoint =N'y'\n" +
                "and b.org_code =:org_code and b.mo_code =:mo_code\n" +
                "group by b.org_code,b.dev_code,dev.dev_name";
        DataTable bsMoMtrlloc = masterDaoHelper.select(getBsMoMtrlloc, dataRow);
        // For each device, hourly sums of run, wait, stop, other and total time, grouped by hour
        // of day and ordered by each hour's earliest record.
        String getMesDevOee = "select to_char(a.oee_date,'hh24')||':00' str_group_dee_date,min(a.oee_date) oee_date,\n" +
                "sum(run_time) run_time,sum(wait_time) wait_time,sum(stop_time) stop_time,sum(other_time) other_time," +
                "sum(total_time) total_time\n" +
                "from mes_dev_oee a\n" +
                "where 1=1\n" +
                "and a.org_code=:org_code and a.dev_code =:dev_code \n" +
                "and oee_date between :start  and :end\n" +
                "group by to_char(a.oee_date,'hh24') \n" +
                "order by min(a.oee_date) ";
        // The window runs from the start of the hour 11 hours ago to the end of the current hour,
        // 12 hours in all. At 10:25 that is 23:00 of the previous day through the end of the 10:00
        // hour.
        Date end = BsUtils.endOfHour(masterDaoHelper.getServerDateTime());
        Date start = BsUtils.beginOfHour(BsUtils.afterDateOfHour(masterDaoHelper.getServerDateTime(), BigDecimal.valueOf(-11L)));
        for (DataRow row : bsMoMtrlloc.getRows()) {
            DataTable table = new DataTable();
            // start and end are bound through the device row itself, which then serves as the
            // query parameters.
            row.setDate("start", start);
            row.setDate("end", end);
            DataTable mesDevOee = masterDaoHelper.select(getMesDevOee, row);
            if (mesDevOee.isEmpty()) {// 无历史数据补12条空数据
                // Twelve idle hours, each with run, wait and stop at 0 and other at 100.
                for (int i = 0; i <= 11; i++) {
                    DataRowImpl oeeRow = new DataRowImpl();
                    String strDate = getHour(BsUtils.afterDateOfHour(start, BigDecimal.valueOf(i)));
                    oeeRow.setObject("global_id", i + "");
                    oeeRow.setObject("str_group_dee_date", strDate);
                    oeeRow.setNumeric("run_time", BigDecimal.ZERO);
                    oeeRow.setNumeric("wait_time", BigDecimal.ZERO);
                    oeeRow.setNumeric("stop_time", BigDecimal.ZERO);
                    oeeRow.setNumeric("other_time", BigDecimal.valueOf(100L));
                    oeeRow.setObject("dev_code", row.getObject("dev_code"));
                    table.add(oeeRow);
                }
            } else {
                DataRow oldRow = null;
                for (int i = 0; i < mesDevOee.size(); i++) {
                    DataRow oeeRow = mesDevOee.get(i);
                    DataRowImpl oeeOut = new DataRowImpl();
                    if (i == 0) {// 第一条数据判断之前是否有数据
                        // Before the first record, one idle row is added per hour from start until
                        // the record's own hour.
                        for (int j = 0; j <= 11; j++) {
                            Date subStart = BsUtils.afterDateOfHour(start, BigDecimal.valueOf(j));
                            // 先判断小时区间是否连续
                            if (getHour(subStart).equals(getHour(oeeRow.getDate("oee_date")))) {
                                break;
                            } else {
                                DataRowImpl gapRow = new DataRowImpl();
                                String strDate = getHour(BsUtils.afterDateOfHour(start, BigDecimal.valueOf(j)));
                                gapRow.setObject("global_id", i + "");
                                gapRow.setObject("str_group_dee_date", strDate);
                                gapRow.setNumeric("run_time", BigDecimal.ZERO);
                                gapRow.setNumeric("wait_time", BigDecimal.ZERO);
                                gapRow.setNumeric("stop_time", BigDecimal.ZERO);
                                gapRow.setNumeric("other_time", BigDecimal.valueOf(100L));
                                gapRow.setObject("dev_code", row.getObject("dev_code"));
                                table.add(gapRow);
                            }
                        }
                    } else {// 补两条数据之间的空档数据
                        if (oldRow != null) {
                            // Between records, idle rows fill each hour after the previous record
                            // up to the current one's hour, at most 12.
                            for (int j = 1; j <= 12; j++) {
                                Date subStart = BsUtils.afterDateOfHour(oldRow.getDate("oee_date"), BigDecimal.valueOf(j));
                                // 先判断小时区间是否连续
                                if (getHour(subStart).equals(getHour(oeeRow.getDate("oee_date")))) {
                                    break;
                                } else {
                                    DataRowImpl gapRow = new DataRowImpl();
                                    gapRow.setObject("global_id", j + "");
                                    gapRow.setObject("str_group_dee_date", getHour(subStart));
                                    gapRow.setNumeric("run_time", BigDecimal.ZERO);
                                    gapRow.setNumeric("wait_time", BigDecimal.ZERO);
                                    gapRow.setNumeric("stop_time", BigDecimal.ZERO);
                                    gapRow.setNumeric("other_time", BigDecimal.valueOf(100L));
                                    gapRow.setObject("dev_code", row.getObject("dev_code"));
                                    table.add(gapRow);
                                }

                            }
                        }

                    }
                    oeeOut.setObject("global_id", i + "");
                    // Times are divided by 36 and truncated to 2 decimals, so 1800 becomes 50.00
                    // and 3600 becomes 100.00.
                    oeeOut.setNumeric("run_time",
                            NumberUtils.divide(oeeRow.getNumeric("run_time"), 36, 2, RoundingMode.DOWN)); // 跑动
                    oeeOut.setNumeric("wait_time",
                            NumberUtils.divide(oeeRow.getNumeric("wait_time"), 36, 2, RoundingMode.DOWN)); // 等待
                    oeeOut.setNumeric("stop_time",
                            NumberUtils.divide(oeeRow.getNumeric("stop_time"), 36, 2, RoundingMode.DOWN)); // 停止
                    // 其他 = 100 - 跑动 - 等待 - 停止
                    BigDecimal otherTime = NumberUtils.subtract(BigDecimal.valueOf(100L), oeeOut.getNumeric("run_time"));
                    otherTime = NumberUtils.subtract(otherTime, oeeOut.getNumeric("wait_time"));
                    otherTime = NumberUtils.subtract(otherTime, oeeOut.getNumeric("stop_time"));
                    // other_time takes the remainder, so the four values add to 100: run 50.00,
                    // wait 20.00 and stop 0 leave 30.00.
                    oeeOut.setNumeric("other_time", otherTime);
                    oeeOut.setObject("dev_code", row.getObject("dev_code"));
                    oeeOut.setObject("str_group_dee_date", oeeRow.getString("str_group_dee_date"));
                    table.add(oeeOut);
                    oldRow = oeeRow;
                    // After the last record, idle rows follow until end's hour, unless that record
                    // is already in it. Example at 10:25 with records at 01:00 and 04:00: 23:00
                    // and 0:00 come before, 2:00 and 3:00 between, and 5:00 to 10:00 after.
                    if (i == mesDevOee.size() - 1)
                        if (!getHour(end).equals(getHour(oeeRow.getDate("oee_date")))) {
                            for (int j = 1; j <= 12; j++) {
                                Date subEnd = BsUtils.afterDateOfHour(oeeRow.getDate("oee_date"), BigDecimal.valueOf(j));
                                DataRowImpl gapRow = new DataRowImpl();
                                gapRow.setObject("global_id", j + "");
                                gapRow.setObject("str_group_dee_date", getHour(subEnd));
                                gapRow.setNumeric("run_time", BigDecimal.ZERO);
                                gapRow.setNumeric("wait_time", BigDecimal.ZERO);
                                gapRow.setNumeric("stop_time", BigDecimal.ZERO);
                                gapRow.setNumeric("other_time", BigDecimal.valueOf(100L));
                                gapRow.setObject("dev_code", row.getObject("dev_code"));
                                table.add(gapRow);
                                // 补到当前小时为止
                                if (getHour(end).equals(getHour(subEnd))) {
                                    break;
                                }
                            }
                        }
                }
            }
            // Each device's series is stored under its dev_code in equi_oper_rate.
            obj.setObject(row.getString("dev_code"), table);
        }
        result.setObject("equi_oper_rate", obj);
    }

    /**
     * Description: 制造单信息
     *
     * @param: [result, dataRow]
     * @return: void
     **/
    private void getBsMo(Params result, DataRow dataRow) {
        // Order header with product name from bs_mtrl, line, customer, quantities, joined_board
        // and planned dates. All joins are left joins, so missing schedule or product rows give
        // nulls.
        String getBsMo = "select mo.global_id,prod.mtrl_name prod_name,sched.pl_code ,cust.cust_name," +
                "mo.mo_code ,mo.mo_type ,\n" +
                "mo.p_qty ,smt.joined_board,sched.pbdate,sched.pedate \n" +
                "from bs_mo mo \n" +
                "left join bs_mo_sched sched on sched.org_code =mo.org_code and sched.mo_code =mo.mo_code \n" +
                "left join bs_mo_smt smt on smt.org_code =mo.org_code and smt.mo_code =mo.mo_code \n" +
                "left join bs_mtrl prod on prod.org_code =mo.org_code and prod.mtrl_code =mo.prod_code \n" +
                "left join bs_cust cust on cust.cust_code =mo.cust_code \n" +
                "where mo.org_code =:org_code and mo.mo_code =:mo_code";
        // The single row is wrapped in Params and stored as mo_info.
        Params bsMo = new Params(masterDaoHelper.selectOne(getBsMo, dataRow));
        result.setObject("mo_info", bsMo);
    }

    /**
     * Description: 获取生产数量
     *
     * @param: [result, dataRow]
     * @return: void
     **/
    private void getTempMoQty(Params result, DataRow dataRow) {
        // obj stays empty and is stored as prod_info when the order is not found.
        DataRow obj = DataRowImpl.create();
        // 获取制造单工单的生产数量
        String getTempMoQty = "with temp_mo_qty as (\n" +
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
                "rel.top_cmp_flag, \n" +
                "rel.bot_cmp_flag, \n" +
                "rel.one_cmp_flag, \n" +
                "rel.two_cmp_flag, \n" +
                "rel.to_top_t_qty ,\n" +
                "rel.to_bot_t_qty ,\n" +
                "case when x.p_qty = 0 then 0 else trunc( x.t_qty*100 / x.p_qty, 2)  end as ratio\n" +
                "from temp_mo_qty x \n" +
                "left join bs_mo_sched ms on ms.org_code =x.org_code and ms.mo_code =x.mo_code\n" +
                "left join bs_pl_smt pl on pl.org_code =x.org_code and pl.pl_code =ms.pl_code \n" +
                "left join bs_mo_smt smt on smt.org_code =x.org_code and smt.mo_code =x.mo_code\n" +
                "left join smt_mo_rel rel on rel.org_code =x.org_code and rel.mo_code =x.mo_code\n";
        // Totals quantities over all progress rows, with null t_qty counted as 0, and adds the
        // line's is_twoway and dev_model, t_qty_type and the smt_mo_rel flags saved by
        // modifyMoCode. ratio is t_qty*100/p_qty truncated to 2 decimals, and 0 when p_qty is 0,
        // so 333 of 1000 gives 33.30.
        DataRow tempMoQty = masterDaoHelper.selectOne(getTempMoQty, dataRow);
        if (tempMoQty == null) {
            result.setObject("prod_info", obj);
            return;
        }
        // Both quantities are truncated to whole numbers, 12.7 becoming 12; ratio has already been
        // computed from the untruncated values.
        tempMoQty.setNumeric("t_qty",
                NumberUtils.divide(tempMoQty.getNumeric("t_qty"), 1, 0, RoundingMode.DOWN));// 不保留小数 直接截取 不考虑四舍五入
        tempMoQty.setNumeric("p_qty",
                NumberUtils.divide(tempMoQty.getNumeric("p_qty"), 1, 0, RoundingMode.DOWN));
        result.setObject("prod_info", tempMoQty);
    }

    /**
     * Formats the hour of day in the default time zone as "H:00" without a leading zero, so 9
     * gives "9:00". Labels carry only the hour, so two times match when they share an hour of day,
     * whatever their date.
     */
    private String getHour(final Date date) {
        final Calendar instance = Calendar.getInstance();
        instance.setTime(date);
        // Field 11 is Calendar.HOUR_OF_DAY, the 0-23 hour.
        final int h = instance.get(11);
        return h + ":00";
    }
}
