package com.renvevex.ims.common.service.eam;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ConditionGroup;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.AttHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class EamUkComService extends BaseService {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private BsService bsService;
    @Autowired
    protected AttHelper attHelper;

    public DataRow eamGetUkDetail(SelectParams selectParams, DataRow params) {
        DataRow result = DataRowImpl.create();
        //01、年、设备来源
        Calendar calendar = Calendar.getInstance();
        int ayear = calendar.get(Calendar.YEAR);
        if (params.existsAndNotEmpty("ayear")) {
            ayear = params.getInt("ayear");
        } else {
            params.setInt("ayear", ayear);
        }
        int aeamModelSrc = params.getInt("aeam_model_src");
        //02、组织权限过滤
        Collection<String> orgPowerList = authorityHelper.getWhereOrgList("select");
        ConditionGroup conditionGroup = selectParams.add();
        String columnCode = "org_code";
        conditionGroup.add("and", columnCode, "in", orgPowerList);
        //03、主表区域:客户基础信息(设备信息)
        String sql = "";
        DataRow weekData = getWeekSql(ayear);
        params.setInt("last_week", weekData.getInt("last_week"));
        if (1 == aeamModelSrc) {
            sql = "select bs_dev.*,\n " +
                    "bs_dev_md.dmd_name,bs_dev_md.dmd_type,bs_dev.dev_code ref_code,bs_dev_md.dmd_code eam_model_code,ims_org.org_name,bs_pl.pl_name \n" +
                    weekData.getString("wk_sql") +
                    " from bs_dev \n" +
                    " inner join bs_dev_md on bs_dev.org_code=bs_dev_md.org_code and bs_dev.dmd_code=bs_dev_md.dmd_code  \n" +
                    " left join ims_org on bs_dev.org_code = ims_org.org_code \n" +
                    " left join bs_pl on bs_pl.org_code=bs_dev.org_code and bs_dev.pl_code =bs_pl.pl_code \n" +
                    "where bs_dev_md.is_vm_dev='n'  ";
        } else if (2 == aeamModelSrc) {
            sql = "select bs_mtool.*,\n " +
                    "bs_mtool_md.mmd_name,bs_mtool_md.mmd_type,bs_mtool.mtool_code ref_code,bs_mtool_md.mmd_code eam_model_code,ims_org.org_name,bs_pl.pl_name,bs_wp.wp_name \n" +
                    weekData.getString("wk_sql") +
                    " from bs_mtool \n" +
                    " inner join bs_mtool_md on bs_mtool.org_code=bs_mtool_md.org_code and bs_mtool.mmd_code=bs_mtool_md.mmd_code  \n" +
                    " left join ims_org on bs_mtool.org_code = ims_org.org_code \n" +
                    " left join bs_pl on bs_pl.org_code=bs_mtool.org_code and bs_mtool.pl_code =bs_pl.pl_code \n" +
                    " left join bs_wp on bs_wp.org_code=bs_mtool.org_code and bs_mtool.wp_code =bs_wp.wp_code \n" +
                    " where 1=1   ";
        } else if (3 == aeamModelSrc) {
            sql = "select bs_spare.*,\n " +
                    "bs_spare_md.smd_name,bs_spare_md.smd_type,bs_spare.spare_code ref_code,bs_spare_md.smd_code eam_model_code,ims_org.org_name,bs_pl.pl_name \n" +
                    weekData.getString("wk_sql") +
                    " from bs_spare \n" +
                    " inner join bs_spare_md on bs_spare.org_code=bs_spare_md.org_code and bs_spare.smd_code=bs_spare_md.smd_code and bs_spare_md.smd_mg_type=2 \n" +
                    " left join ims_org on bs_spare.org_code = ims_org.org_code \n" +
                    " left join bs_pl on bs_pl.org_code=bs_spare.org_code and bs_spare.pl_code =bs_pl.pl_code \n" +
                    " where 1=1 ";
        }
        DataTable dsEamUkHd = masterDaoHelper.select(sql, selectParams);
        result.setObject("dsEamUkHd", dsEamUkHd);
        if (dsEamUkHd.isEmpty()) {
            return result;
        }
        List<DataRowImpl> dsEamUkHdList = dsEamUkHd.getRows();
        //04、周保养内容区域处理
        DataRow dateData = getCurAndNextYearFirst(ayear);
        params.setDate("date1", dateData.getDate("curYearFirst"));
        params.setDate("date2", dateData.getDate("nextYearFirst"));
        String dsHdSql = "with tmp_uk as (\n" +
                "   select org_code,ref_code,uk_cyc_type,uk_pbdate,uk_rs,uk_stat,to_char(uk_pbdate,'IW') wk,rk_pbdate,rk_pedate,\n" +
                "  row_number() over(partition by org_code,ref_code,uk_cyc_type,to_char(uk_pbdate,'IW') order by uk_pbdate) rw\n" +
                "   from eam_uk_hd  \n" +
                "   where uk_pbdate>=:date1 and uk_pbdate<:date2  \n" +
                "   and uk_cyc_type in (2,3,4,5,6)   and eam_model_src=:aeam_model_src \n" +
                "   and ref_code in (:part_ref_code_list) )\n" +
                "select org_code,ref_code,uk_cyc_type,uk_pbdate,uk_rs,uk_stat, wk,rk_pbdate,rk_pedate  from tmp_uk where rw=1 ";
        //考虑到IN 后面的条件太多，性能不好，要分次处理
        DataTable dsHd = new DataTable();
        List<String> refCodeList = dsEamUkHdList.stream().map(e -> e.getString("ref_code")).collect(Collectors.toList());
        List<List<String>> allRefCodeList = BsUtils.splitList(refCodeList, 200);
        for (List<String> partRefCodeList : allRefCodeList) {
            params.setObject("part_ref_code_list", partRefCodeList);
            DataTable dsHdPart = masterDaoHelper.select(dsHdSql, params);
            dsHd.addRows(dsHdPart.getRows());
        }
        Date now = masterDaoHelper.getServerDateTime();
        DataRow weekInfo = bsService.getWeekInfoByDate(now);
        params.setDate("now", now);
        params.setInt("cur_week", weekInfo.getInt("cur_week"));
        params.setInt("cur_year", weekInfo.getInt("year"));
        if (dsHd.isEmpty()) {
            //没有年保养数据需要循环，将多余的列解释为"增加"按钮
            addWkContentNotData(dsEamUkHd, params);
            return result;
        }
        dealDsEamUkHd(dsHd, dsEamUkHdList, params);
        //循环，将多余的列解释为"增加"按钮
        addWkContentNotData(dsEamUkHd, params);
        return result;
    }


    /**
     * 解释每一周的内容
     */
    private void dealDsEamUkHd(DataTable dsHd, List<DataRowImpl> dsEamUkHdList, DataRow params) {
        Map<String, List<DataRow>> groupMap = new LinkedHashMap<>();
        for (DataRow dsHdRow : dsHd.getRows()) {
            String key = dsHdRow.getString("org_code") + "\u0001" + dsHdRow.getString("ref_code") + "\u0001" + dsHdRow.getString("wk");
            groupMap.computeIfAbsent(key, k -> new ArrayList<>()).add(dsHdRow);
        }
        Map<String, List<DataRowImpl>> eamUkHdMap = new HashMap<>();
        for (DataRowImpl dsEamUkHdRow : dsEamUkHdList) {
            String key = dsEamUkHdRow.getString("org_code") + "\u0001" + dsEamUkHdRow.getString("ref_code");
            eamUkHdMap.computeIfAbsent(key, k -> new ArrayList<>()).add(dsEamUkHdRow);
        }
        for (List<DataRow> dsSubHdList : groupMap.values()) {
            DataRow dsHdFirstRow = dsSubHdList.get(0);
            String awk = dsHdFirstRow.getString("wk");
            String key = dsHdFirstRow.getString("org_code") + "\u0001" + dsHdFirstRow.getString("ref_code");
            List<DataRowImpl> matchList = eamUkHdMap.get(key);
            if (matchList == null) {
                continue;
            }
            for (DataRowImpl dsEamUkHdRow : matchList) {
                String showContent = explainWkContentHasData(dsHdFirstRow, dsSubHdList, params);
                dsEamUkHdRow.setObject("wk" + awk, showContent);
            }
        }
    }


    /**
     * 解释维保内容"有内容"
     */
    private String explainWkContentHasData(DataRow dsHdFirstRow, List<DataRow> dsSubHdList, DataRow params) {
        String result = "";
        boolean authorBool = authorityHelper.allowUrl("modify");
        result += "<div class='fa-plan'>";
        result += " <div class='maintain-plan'>";
        for (DataRow dsSubHd : dsSubHdList) {
            String content = explainWkContentOfSingleUk(dsHdFirstRow, dsSubHd, params);
            result += "     <div>" + content + "</div>";
        }
        result += " </div>";
        if (authorBool) {
            int aeamModelSrc = params.getInt("aeam_model_src");
            result += " <div class='add-plan'>";
            if (1 == aeamModelSrc) {
                result += "     <div class='dx-widget dx-button dx-button-mode-contained dx-button-default add-plan-button' onclick='operatePlanDev(" +
                        "\"edit\"," + toAttrJson(dsSubHdList) + ")'>";
            } else if (2 == aeamModelSrc) {
                result += "     <div class='dx-widget dx-button dx-button-mode-contained dx-button-default add-plan-button' onclick='operatePlanMtool(" +
                        "\"edit\"," + toAttrJson(dsSubHdList) + ")'>";
            } else if (3 == aeamModelSrc) {
                result += "     <div class='dx-widget dx-button dx-button-mode-contained dx-button-default add-plan-button' onclick='operatePlanSpare(" +
                        "\"edit\"," + toAttrJson(dsSubHdList) + ")'>";
            }
            result += "         <div class='dx-button-content'>" + messageHelper.get("eam.msg.0131") + "</div>";
            result += "     </div>";
            result += " </div>";
        }
        result += "</div>";
        return result;
    }

    /**
     * 转为JSON并转义，以便放入单引号包围的HTML属性中
     */
    private String toAttrJson(Object value) {
        return CoreUtils.objectToJson(value).replace("&", "&amp;").replace("'", "&#39;");
    }

    /**
     * 解释单个保养计划的内容
     */
    private String explainWkContentOfSingleUk(DataRow dsHdFirstRow, DataRow dsSubHd, DataRow params) {
        String result = "";
        Date now = params.getDate("now");
        int ukCycType = dsSubHd.getInt("uk_cyc_type");
        Date ukPbdate = dsSubHd.getDate("uk_pbdate");
        int ukStat = dsSubHd.getInt("uk_stat");
        switch (ukCycType) {
            case 2:
                result += messageHelper.get("column.week") + messageHelper.get("common.colon");
                break;
            case 3:
                result += messageHelper.get("column.month") + messageHelper.get("common.colon");
                break;
            case 4:
                result += messageHelper.get("column.season") + messageHelper.get("common.colon");
                break;
            case 5:
                result += messageHelper.get("column.half_year") + messageHelper.get("common.colon");
                break;
            case 6:
                result += messageHelper.get("column.year") + messageHelper.get("common.colon");
                break;
        }
        switch (ukStat) {
            case 0:
            case 1:
                if (ukPbdate.compareTo(now) >= 0) {
                    result += DateTimeUtils.format(ukPbdate, "yyyy-MM-dd HH:mm:ss") + " " + messageHelper.get("eam.msg.0445");
                } else {
                    result += DateTimeUtils.format(ukPbdate, "yyyy-MM-dd HH:mm:ss") + " " + messageHelper.get("eam.msg.0446");
                }
                break;
            case 2:
                result += messageHelper.get("eam.msg.0447") + timeConsumingFn(dsSubHd.getDate("rk_pbdate"), now);
                break;
            case 3:
                result += messageHelper.get("eam.msg.0448") + timeConsumingFn(dsSubHd.getDate("rk_pbdate"), dsSubHd.getDate("rk_pedate"));
                break;
            case 4:
                result += messageHelper.get("column.is_cancel");
                break;
        }
        return result;
    }

    private String timeConsumingFn(Date startDate, Date endDate) {
        if (startDate == null || endDate == null) {
            return "date error!";
        }
        long diffTime = (endDate.getTime() - startDate.getTime()) / 1000;
        int days = (int) (diffTime / 86400);
        int hours = (int) (diffTime / 3600) - 24 * days;
        String hoursStr = hours < 10 ? "0" + hours : hours + "";
        int min = (int) (diffTime % 3600 / 60);
        String minStr = min < 10 ? "0" + min : min + "";
        int seconds = (int) (diffTime % 60);
        String secondsStr = seconds < 10 ? "0" + seconds : seconds + "";
        if (days != 0) {
            return days + messageHelper.get("column.day") + " " + hoursStr + ":" + minStr + ":" + secondsStr;
        } else {
            return hoursStr + ":" + minStr + ":" + secondsStr;
        }
    }

    /**
     * 当没有能够匹配到日期时，按照当前周添加"增加"按钮
     */
    private void addWkContentNotData(DataTable dsEamUkHd, DataRow params) {
        boolean authorBool = authorityHelper.allowUrl("add");
        if (!authorBool) return;
        int lastWeek = params.getInt("last_week");
        int curWeek = params.getInt("cur_week");
        int ayear = params.getInt("ayear");
        int curYear = params.getInt("cur_year");
        if (ayear < curYear) return;
        int aeamModelSrc = params.getInt("aeam_model_src");
        for (DataRow dsEamUkRow : dsEamUkHd) {
            for (int i = 1; i <= lastWeek; i++) {
                String wkNum = i < 10 ? "0" + i : i + "";
                if (!dsEamUkRow.existsAndNotEmpty("wk" + wkNum)) {
                    if (ayear > curYear || (ayear == curYear && i >= curWeek)) {
                        DataRow refRow = DataRowImpl.create();
                        refRow.setString("ref_code", dsEamUkRow.getString("ref_code"));
                        refRow.setString("org_code", dsEamUkRow.getString("org_code"));
                        refRow.setString("wk", wkNum);
                        List<DataRow> refRowList = new ArrayList<>();
                        refRowList.add(refRow);
                        String result = "";
                        result += "<div class='fa-plan'>";
                        result += " <div class='add-plan'>";
                        if (1 == aeamModelSrc) {
                            result += "     <div class='dx-widget dx-button dx-button-mode-contained dx-button-default add-plan-button' onclick='operatePlanDev(" +
                                    "\"add\"," + toAttrJson(refRowList) + ")'>";
                        } else if (2 == aeamModelSrc) {
                            result += "     <div class='dx-widget dx-button dx-button-mode-contained dx-button-default add-plan-button' onclick='operatePlanMtool(" +
                                    "\"add\"," + toAttrJson(refRowList) + ")'>";
                        } else if (3 == aeamModelSrc) {
                            result += "     <div class='dx-widget dx-button dx-button-mode-contained dx-button-default add-plan-button' onclick='operatePlanSpare(" +
                                    "\"add\"," + toAttrJson(refRowList) + ")'>";
                        }
                        result += "         <div class='dx-button-content'>" + messageHelper.get("eam.msg.0130") + "</div>";
                        result += "     </div>";
                        result += " </div>";
                        result += "</div>";
                        dsEamUkRow.setString("wk" + wkNum, result);
                    }
                }
            }
        }
    }

    private DataRow getCurAndNextYearFirst(int ayear) {
        DataRow result = DataRowImpl.create();
        int nextYear = ayear + 1;
        Date curYearFirst = null;
        Date nextYearFirst = null;
        try {
            curYearFirst = DateTimeUtils.parseDate(ayear + "-01-01", new String[]{"yyyy-MM-dd"});
            nextYearFirst = DateTimeUtils.parseDate(nextYear + "-01-01", new String[]{"yyyy-MM-dd"});
        } catch (ParseException e) {
            logger.debug(e.getMessage(), e);
            throw new BusinessException(e.getMessage());
        }
        result.setDate("curYearFirst", curYearFirst);
        result.setDate("nextYearFirst", nextYearFirst);
        return result;
    }

    private DataRow getWeekSql(int ayear) {
        DataRow result = DataRowImpl.create();
        DataRow params = DataRowImpl.create();
        params.setInt("ayear", ayear);
        DataRow weekInfo = bsService.getYearWeekInfo(params);
        int lastWeek = weekInfo.getInt("max_week");
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < lastWeek + 1; i++) {
            String wkNum = i + "";
            if (i < 10) {
                wkNum = "0" + wkNum;
            }
            sb.append(", null wk" + wkNum);
        }
        result.setString("wk_sql", sb.toString());
        result.setInt("last_week", lastWeek);
        return result;
    }


    /**
     * 记录操作日志，日志内容为传入的更新数据
     */
    public void insertLog(DataRow dataRow, DataRow updateParams, String logType) {
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", logType);
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, new String[]{"uk_code"}));
        masterDaoHelper.insertImsLog(logParams);
    }

    @MasterTransactional
    public DataRow deleteUkPlanByWk(DataRow inParams, List<DataRowImpl> dsHdList, int awk) {
        DataRow result = DataRowImpl.create();
        List<DataRowImpl> dsSubHdList = new ArrayList<>();
        for (DataRowImpl dsHdRow : dsHdList) {
            int wk = Integer.valueOf(dsHdRow.getString("wk"));
            boolean flag = awk == wk;
            if (flag) {
                dsSubHdList.add(dsHdRow);
            }
        }
        if (dsSubHdList == null || dsSubHdList.size() == 0) {
            result.setInt("del_size", 0);
            return result;
        }
        //01、权限校验
        for (DataRowImpl dsSubHdRow : dsSubHdList) {
            authorityHelper.checkUrl("delete", dsSubHdRow.getString("org_code"));
        }
        //02、逻辑校验
        for (DataRowImpl dsSubHdRow : dsSubHdList) {
            this.checkCanUpdateAndDelete(dsSubHdRow);
            //03、删除主表
            DataRow deleteRow = DataRowImpl.create();
            deleteRow.setObject("old_org_code", dsSubHdRow.getObject("org_code"));
            deleteRow.setObject("old_uk_code", dsSubHdRow.getObject("uk_code"));
            masterDaoHelper.deleteTable("eam_uk_hd", deleteRow);
            //04、删除从表
            this.deleteEamUkDt(dsSubHdRow);
            //05、记录日志
            insertLog(dsSubHdRow, dsSubHdRow, "d");
        }
        result.setInt("del_size", dsSubHdList.size());
        return result;
    }

    @MasterTransactional
    public DataRow deleteEamUkDt(DataRow dsSubHdRow) {
        DataRow result = DataRowImpl.create();
        DataRow deleteRow = DataRowImpl.create();
        deleteRow.setObject("org_code", dsSubHdRow.getObject("org_code"));
        deleteRow.setObject("uk_code", dsSubHdRow.getObject("uk_code"));
        //01、删除明细表
        String delUkDtSql = "delete from eam_uk_dt where org_code=:org_code and uk_code=:uk_code ";
        masterDaoHelper.update(delUkDtSql, deleteRow);
        //02、删除备件表
        String delUkSpSql = "delete from eam_uk_sp where org_code=:org_code and uk_code=:uk_code ";
        masterDaoHelper.update(delUkSpSql, deleteRow);
        //03、删除拉力表
        String delUkDtTensionSql = "delete from eam_uk_dt_tension where org_code=:org_code and uk_code=:uk_code ";
        masterDaoHelper.update(delUkDtTensionSql, deleteRow);
        //04、删除平整度表
        String delUkDtPlanenessSql = "delete from eam_uk_dt_planeness where org_code=:org_code and uk_code=:uk_code ";
        masterDaoHelper.update(delUkDtPlanenessSql, deleteRow);
        return result;
    }

    /**
     * 修改/删除保养计划的判定是否可以修改/删除，主要判定根据几个不同状态是否能够进行操作
     */
    public DataRow checkCanUpdateAndDelete(DataRow ukRow) {
        DataRow result = DataRowImpl.create();
        checkHelper.checkDataRow(ukRow, "org_code", 3L);
        checkHelper.checkDataRow(ukRow, "uk_code", 3L);
        DataRow ukDb = checkHelper.checkData("eam_uk_hd", ukRow, 1L);
        if (0 != ukDb.getInt("uk_stat")) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(ukDb, "uk_code", "uk_stat"));
        }
        if (1 != ukDb.getInt("plan_type")) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(ukDb, "uk_code", "plan_type"));
        }
        return result;
    }

    /**
     * 根据年和周数获取该周的开始、结束日期，存在保养周期时一并计算默认结束日期
     *
     * @param params
     */
    public DataRow getWeekDateByYearWeek(DataRow params) {
        DataRow result = DataRowImpl.create();
        //01、获取当前周的周一和周日且获取相应的日期
        int year = params.getInt("ayear");
        int week = params.getInt("aweek");
        Date weekStart = CoreUtils.getWeekStartDate(year, week);
        Date weekEnd = CoreUtils.getWeekEndDate(year, week);
        //02、当存在保养周期时，根据保养周期计算默认结束日期
        if (params.exists("auk_cyc_type")) {
            Date dateEnd = weekEnd;
            int ukCycType = params.getInt("auk_cyc_type");
            if (ukCycType > 2) {
                dateEnd = calUkPeDateDefaultValue(weekStart, ukCycType);
            }
            result.setDate("date_end", dateEnd);
        }
        result.setDate("week_start", weekStart);
        result.setDate("week_end", weekEnd);
        return result;
    }

    /**
     * 根据日期，获取当前周的默认的开始日期与结束日期
     *
     * @param params
     */
    public DataRow getWeekDateByDate(DataRow params) {
        DataRow result = DataRowImpl.create();
        Date curDate = checkHelper.checkParamsAndGetValue(params, "curdate", 3L, Date.class);
        result = bsService.getWeekInfoByDate(curDate);
        if (params.exists("auk_cyc_type")) {
            Date dateEnd = null;
            int ukCycType = params.getInt("auk_cyc_type");
            if (ukCycType > 2) {
                dateEnd = calUkPeDateDefaultValue(result.getDate("week_start"), ukCycType);
            }
            result.setDate("date_end", dateEnd);
        }
        return result;
    }

    /**
     * 统一计算uk_pedate的默认值
     *
     * @param ukPbDate
     */
    public Date calUkPeDateDefaultValue(Date ukPbDate, int ukCycType) {
        Date ukPeDate = new Date();
        if (ukCycType == 2) {
            ukPeDate = bsService.getWeekInfoByDate(ukPbDate).getDate("week_end");
        } else if (ukCycType == 3) {
            ukPeDate = CoreUtils.endOfMonth(ukPbDate);
        } else if (ukCycType == 4) {
            ukPeDate = CoreUtils.endOfQuarter(ukPbDate);
        } else if (ukCycType == 5) {
            ukPeDate = CoreUtils.endOfHalfYear(ukPbDate);
        } else if (ukCycType == 6) {
            ukPeDate = CoreUtils.endOfYear(ukPbDate);
        } else if (ukCycType == 7) {
            ukPeDate = CoreUtils.endOfDate(ukPbDate);
        }
        return ukPeDate;
    }

    /**
     * 取消维保计划
     *
     * @param params
     */
    @MasterTransactional
    public DataRow updateEamUkCancel(DataRow params) {
        DataRow result = DataRowImpl.create();
        DataRow updateRow = DataRowImpl.create();
        updateRow.setObject("uk_stat", 4);
        String remark = params.existsAndNotEmpty("remark") ? params.getString("remark") : "";
        String newRemark = remark + " || " + messageHelper.get("column.cancel_reason") + "：" + params.getString("err_msg");
        updateRow.setObject("remark", newRemark);
        BsUtils.setOldColumnCodeAndValueFromRow(updateRow, params, new String[]{"org_code", "uk_code", "uk_stat", "remark"});
        masterDaoHelper.updateTable("eam_uk_hd", updateRow);
        insertLog(params, updateRow, "m");
        return result;
    }

    /**
     * 绑定附件到对应的保养单
     *
     * @param params
     */
    public void saveDtAtts(DataRow params){
        DataRow curItem = params.getObject("cur_item", DataRow.class);
        //01、没有传入附件时直接返回
        if (params.notExistsOrIsEmpty("ims_atts")) {
            return;
        }
        DataTable imsAtts = params.getObject("ims_atts", DataTable.class);
        String sql = "select att_code,att_ref_id from ims_atts where att_ref_id=:att_ref_id ";
        DataRow p = DataRowImpl.create();
        p.setString("att_ref_id", curItem.getString("global_id"));
        DataTable attsTable = masterDaoHelper.select(sql, p);
        //删除的情况： 对于附件已经存放在附件表，但是前台传入表中不存在，这种情况就要删除数据库对应数据
        List<String> instAttCodeList = imsAtts.stream().map(e -> e.getString("att_code")).collect(Collectors.toList());
        List<DataRow> needDelList = new ArrayList<>(16);
        for (DataRow existsAttsRow : attsTable.getRows()) {
            if (instAttCodeList.contains(existsAttsRow.getString("att_code"))) {
                continue;
            }
            DataRow delRow = DataRowImpl.create();
            delRow.setString("old_att_code", existsAttsRow.getString("att_code"));
            needDelList.add(delRow);
        }
        if (needDelList.size() > 0) {
            masterDaoHelper.deleteTable("ims_atts", needDelList);
        }
        if (imsAtts.isEmpty()) {
            return;
        }
        //新增的情况： 对于附件表中没有，但是在前台传入表中存在,保存数据库
        List<String> existsAttCodeList = attsTable.stream().map(e -> e.getString("att_code")).collect(Collectors.toList());
        for (DataRow instAttRow : imsAtts.getRows()) {
            if (existsAttCodeList.contains(instAttRow.getString("att_code"))) {
                continue;
            }
            if (instAttRow.notExistsOrIsEmpty("att_spec")) {
                instAttRow.setNull("att_spec");
            }
            attHelper.commit(instAttRow);
            instAttRow.setObject("att_ref_id", curItem.getString("global_id"));
            masterDaoHelper.insertTable("ims_atts", instAttRow);
        }
    }
}
