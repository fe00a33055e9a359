/*
 * Drives a warning board for bs_lpn_stock items whose material has an open-time limit in
 * bs_mtrl_sr and which have an open_sdate or already-used open time. beforeSelect limits the query
 * to the orgs the user may read and moves the mes_early_warn_time condition out of the SQL into
 * fixedParams. afterSelect then works out, for each row, the time already used and the time left.
 * It keeps only rows that are past their limit or inside the warning window, fills the display
 * columns and sorts by the time left. The base query returns placeholder values for those computed
 * columns.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.QueryDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;

@DataModel(value = "mes/mesSolderGlueOpenTimeWarnBoard")
public class MesSolderGlueOpenTimeWarnBoardModel extends QueryDataModel {

    @Autowired
    private QueryDaoHelper queryDaoHelper;

    public MesSolderGlueOpenTimeWarnBoardModel() {
        this.setModelCode("mes_solder_glue_open_time_warn_board");
        this.setBaseSelectSql("select a.global_id, b.lpn,b.sp_stat,b.mtrl_code,c.mtrl_name,c.mtrl_desc,\n" +
                " case when c.mtrl_spcl=2 and d.sr_type=1 then 1  when c.mtrl_spcl=2 and d.sr_type=2 \n" +
                " then 2 else 3 end mes_sr_type, d.open_dpart,a.open_sdate, 0 mes_org_unbl_time ,\n" +
                " '' mes_bled_time, '' mes_unbl_time, e.pl_code, f.pl_name, g.mo_code,g.prod_code, \n" +
                " h.mtrl_name prod_name,h.mtrl_desc prod_desc,b.org_code,k.org_name,a.open_dparts \n" +
                "from wms_sr_stats a \n" +
                " inner join bs_lpn_stock b on a.lpn_id=b.lpn_id \n" +
                " inner join bs_mtrl c on b.org_code=c.org_code and b.mtrl_code=c.mtrl_code \n" +
                " inner join bs_mtrl_sr d on d.org_code=c.org_code and d.mtrl_code=c.mtrl_code \n" +
                " left join wms_sruse e on a.sruse_id=e.sruse_id and e.sr_stat=9 \n" +
                " left join bs_pl f on e.org_code=f.org_code and e.pl_code=f.pl_code \n" +
                " left join bs_mo g on e.org_code=g.org_code and e.mo_code=g.mo_code and g.mo_stat in (2,3) \n" +
                " left join bs_mtrl h on g.org_code=h.org_code and g.prod_code=h.mtrl_code \n" +
                " inner join ims_org k on b.org_code=k.org_code \n" +
                " where c.mtrl_spcl in (2,3) \n" +
                " and b.sp_stat not in (0, 10) \n" +
                " and d.open_dpart > 0 \n" +
                " and b.org_code in (:org_power_list) \n" +
                " and (a.open_sdate is not null or a.open_dparts > 0 ) \n");
        this.setTableName("bs_lpn_stock");
    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        fixedParams.setObject("org_power_list", this.authorityHelper.getWhereOrgList("select"));
        // The warning condition names no column of the base query, so when its value is numeric it
        // becomes the hour value mes_early_warn_time in fixedParams and its group is removed from
        // selectParams; a non-numeric value is left where it is.
        Collection<ConditionDto> aList = selectParams.getConditionDto("mes_early_warn_time");
        if (CollectionUtils.isNotEmpty(aList)) {
            ConditionDto conditionDto = CoreUtils.getAnyOne(aList);
            if (conditionDto != null && CoreUtils.isNumeric(conditionDto.getCondition().getValue().toString())) {
                BigDecimal hour = new BigDecimal(conditionDto.getCondition().getValue().toString());
                fixedParams.setNumeric("mes_early_warn_time", hour);
                selectParams.remove(conditionDto.getGroup());
            }
        }
    }

    @Override
    protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {
        // Without a numeric condition the warning window defaults to 2 hours.
        BigDecimal elaryWarnHour = fixedParams.existsAndNotEmpty("mes_early_warn_time") ?
                fixedParams.getNumeric("mes_early_warn_time") : new BigDecimal(2);
        // 转换预警时间(秒)
        long elaryWarnSecond = BsUtils.hourToSecondConvert(elaryWarnHour);
        Date curDateTime = this.queryDaoHelper.getServerDateTime();
        Collection<DataRowImpl> filterRows = dataTable.subRows(a -> {
            Date openDate = this.getOpenDate(a);
            // Time used is open_dparts plus, when open_sdate is set, the seconds from it to the
            // server time; the limit is open_dpart. For example, open_dpart 24 with open_dparts 30
            // and an open_sdate 10 hours back gives 1800 + 36000 = 37800 used and 86400 - 37800 =
            // 48600 left, which is above the 7200 of a 2 hour window, so the row is hidden.
            long openSecond = BsUtils.mintueToSecondConvert(a.getNumeric("open_dparts"));
            long abledTime = openDate == null ? openSecond : DateTimeUtils.betweenSecond(openDate, curDateTime) + openSecond;
            long aunblTime = BsUtils.hourToSecondConvert(a.getNumeric("open_dpart")) - abledTime;
            // 剩余可用时间大于0且超过预警时间的记录不显示.
            if ((aunblTime > 0) && (aunblTime > elaryWarnSecond)) return false;
            a.setLong("mes_org_unbl_time", aunblTime);
            a.setString("mes_bled_time", BsUtils.convertToHourMinutesSecond(abledTime));
            a.setString("mes_unbl_time", BsUtils.convertToHourMinutesSecond(aunblTime));
            // mes_sr_type arrives as the number 1, 2 or 3 from the SQL case and is replaced in
            // place by message text, so the column holds a string after this point.
            int mesSrType = a.getInt("mes_sr_type");
            if (mesSrType == 1) {
                a.setString("mes_sr_type", this.messageHelper.get("mes.msg.2502"));
            } else if (mesSrType == 2) {
                a.setString("mes_sr_type", this.messageHelper.get("mes.msg.2503"));
            } else {
                a.setString("mes_sr_type", this.messageHelper.get("mes.msg.2504"));
            }
            return true;
        });

        // Ascending order of the remaining seconds puts the most overdue rows, those with the most
        // negative value, first; the total size is set to the filtered count so it matches the
        // rows shown.
        List<DataRowImpl> sortResult = filterRows.stream().sorted(Comparator.comparing((o) -> o.getLong("mes_org_unbl_time"))).collect(Collectors.toList());
        dataTable.clearRows();
        dataTable.addRows(sortResult);
        dataTable.setTotalSize(filterRows.size());
    }

    /**
     * A missing or unreadable open_sdate gives null, with the read error logged, and the caller
     * then counts only open_dparts as used time.
     */
    private Date getOpenDate(DataRow row) {
        if (row.existsAndNotEmpty("open_sdate")) {
            try {
                return row.getDate("open_sdate");
            } catch (Exception ex) {
                this.logger.error(ex.getMessage(), ex);
                return null;
            }
        } else {
            return null;
        }
    }
}
