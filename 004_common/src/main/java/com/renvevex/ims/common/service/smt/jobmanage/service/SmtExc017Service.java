/*
 * Keeps the open feeder alarm records for exce_017 in step with the feeders that are currently
 * over their use-count or day limit. For each organization from getOrgTalbe, getAdsMo picks up to
 * 100 work orders. For each order, getAdsExce loads its open records and getAdsFed loads its
 * over-limit feeder rows, and the two sets are matched by lpn. Records with no feeder row are
 * closed through removeExcUpdate and removeExcSendStartIot. Feeder rows with no record get a new
 * record through addExceHandle and addExcSendStopIot. A failure on one record is logged and added
 * to the returned result, and the loop carries on.
 */
package com.renvevex.ims.common.service.smt.jobmanage.service;

import com.renvevex.ims.common.service.BaseExcService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 报警状态自检 ： 校正飞达报警状态
 *
 */

public class SmtExc017Service extends BaseExcService {

    @Autowired
    private FormatHelper formatHelper;
    /**
     * Writes records to the database: addExceHandle stores new records and removeExcUpdate closes
     * existing ones.
     */
    @Autowired
    private SmtExceCommonDbService smtExceCommonDbService;

    /**
     * 执行校正飞达报警状态
     *
     * @return 异常记录
     */
    @Override
    public DataRow excute() {

        // Collects the errors passed to addException; it is returned even when no organization or
        // order matches.
        DataRow result = DataRowImpl.create();

        // 准备初步查询参数
        DataRow commParam = DataRowImpl.create();
        // The check code lets getOrgTalbe return only the organizations that have this check
        // enabled.
        commParam.setString("exce_code", getExceCode());

        // 查询启用校正飞达报警状态的组织
        DataTable aBaseExceOrgTable = this.getOrgTalbe(commParam);

        // commParam is one shared row: org_code is overwritten here and mo_code in the inner loop,
        // so each query reads the organization and order being handled at that moment.
        for (DataRowImpl orgRow : aBaseExceOrgTable.getRows()) {

            // 补充查询参数，组织代码
            commParam.setString("org_code", orgRow.getString("org_code"));

            // 查询生产中的工单
            DataTable adsMoTable = this.getAdsMo(commParam);

            // An organization with no matching work orders gets no feeder or record queries at
            // all.
            if (adsMoTable.isEmpty()) {
                // 无符合条件的工单
                continue;
            }

            // mo_code is overwritten for each order, so getAdsExce and getAdsFed return rows for
            // that order only.
            adsMoTable.forEach(adsMo -> {
                // 补充参数，工单号
                commParam.setString("mo_code", adsMo.getString("mo_code"));

                // 查找异常记录
                DataTable adsExceTable = getAdsExce(commParam);

                // 查找上料明细
                DataTable adsFedTable = getAdsFed(commParam);

                // When no feeder of this order is over its limit, every open record of the order
                // is closed.
                if (adsFedTable.isEmpty()) {         // 上料明细为空
                    if (adsExceTable.isNotEmpty()) {  // 异常记录不为空
                        adsExceTable.forEach(adsExce -> {
                            // Each record has its own try, so one failed close does not stop the
                            // others from being processed.
                            try {
                                // 清除异常记录
                                smtExceCommonDbService.removeExcUpdate(adsExce);
                                removeExcSendStartIot(adsExce); // 异常关闭事件触发
                            } catch (Exception ex) {
                                logger.error(ex.getMessage(), ex);
                                addException(result, ex);
                            }
                        });
                    }

                } else { // 上料明细不为空
                    // Feeder rows whose lpn matches no open record need a new record. For example,
                    // with feeders A and B over the limit and an open record only for B, A is
                    // added.
                    List<DataRowImpl> addExceList = adsFedTable.stream().parallel()
                            .filter(adsFe -> adsExceTable.stream()
                                    .noneMatch(adsExce ->
                                            Objects.equals(adsFe.getObject("lpn"), adsExce.getObject("lpn"))
                                    ))
                            .collect(Collectors.toList());
                    if (adsExceTable.isNotEmpty()) {
                        // Open records whose lpn matches no current feeder row are closed. For
                        // example, with records for B and C and feeder rows A and B, C is closed
                        // and B is left as it is.
                        List<DataRowImpl> removeExceList = adsExceTable.stream().parallel()
                                .filter(adsExce -> adsFedTable.stream()
                                        .noneMatch(adsFed ->
                                                Objects.equals(adsExce.getObject("lpn"), adsFed.getObject("lpn"))
                                        ))
                                .collect(Collectors.toList());

                        if (!removeExceList.isEmpty()) {
                            removeExceList.forEach(removeExce -> {
                                try {
                                    // 清除异常记录
                                    smtExceCommonDbService.removeExcUpdate(removeExce);
                                    removeExcSendStartIot(removeExce); // 异常关闭事件触发
                                } catch (Exception ex) {
                                    logger.error(ex.getMessage(), ex);
                                    addException(result, ex);
                                }
                            });
                        }
                    }
                    // add
                    if (!addExceList.isEmpty()) {
                        // Each new record is built, stored, and then announced with an event, in
                        // that order, so the event always carries the stored row.
                        addExceList.forEach(adsFed -> {
                            try {
                                // 记录异常
                                DataRow excRow = this.initalExcRow(adsFed);
                                smtExceCommonDbService.addExceHandle(excRow);
                                // 发起异常生成事件
                                addExcSendStopIot(excRow);
                            } catch (Exception ex) {
                                logger.error(ex.getMessage(), ex);
                                addException(result, ex);
                            }
                        });
                    }
                }
            });
        }
        return result;
    }

    @Override
    protected String getExceCode() {
        // The same code selects the organizations, tags new records and filters the open records
        // in getAdsExce.
        return "exce_017";
    }

    /**
     * 生成异常对象
     *
     * @param adsFedDataRow adsFedDataRow
     * @return 异常对象
     */
    protected DataRow initalExcRow(final DataRow adsFedDataRow) {
        // Builds a new open record from one getAdsFed row; doc_code takes the order's mo_code,
        // which is the value getAdsExce later matches on.
        DataRow addData = DataRowImpl.create();
        // The record key comes from the exce_hand_inc database sequence.
        addData.setLong("exce_hand_inc", masterDaoHelper.getSequenceValue("exce_hand_inc"));
        addData.setObject("org_code", adsFedDataRow.getString("org_code"));
        addData.setObject("doc_code", adsFedDataRow.getString("mo_code"));
        addData.setObject("exce_code", this.getExceCode());
        addData.setObject("dev_code", adsFedDataRow.getString("dev_code"));
        addData.setObject("sub_code", adsFedDataRow.getString("sub_code"));
        addData.setObject("pos_code", adsFedDataRow.getString("pos_code"));
        addData.setObject("lpn", adsFedDataRow.getString("lpn"));
        addData.setObject("pl_code", adsFedDataRow.getString("pl_code"));
        // Total uses are the stored count plus the summed use quantity from getAdsFed, e.g. 950 +
        // 80 = 1030.
        addData.setObject("ls_num",
                NumberUtils.add(adsFedDataRow.getNumeric("uk_used_times"), adsFedDataRow.getNumeric("used_qty")));

        // getAdsFed returns a row only when the count limit or the day limit is exceeded. When the
        // count branch holds (limit above 0 and total above it, e.g. 1030 > 1000), the count
        // message is used. Otherwise the row came from the day limit, so the message reports the
        // days against the day limit.
        boolean isTr = NumberUtils.greater(adsFedDataRow.getNumeric("uk_warn_times"), BigDecimal.ZERO)
                && NumberUtils.greater(addData.getNumeric("ls_num"), adsFedDataRow.getNumeric("uk_warn_times"));

        String msg;
        if (isTr) {
            msg = messageHelper.getAsFormat("smt.msg.0111", new Object[]{
                    adsFedDataRow.getString("pl_code"), adsFedDataRow.getString("dev_code"),
                    adsFedDataRow.getString("pos_code"), adsFedDataRow.getString("feeder_code"), addData.getString("ls_num"),
                    adsFedDataRow.getString("uk_warn_times")
            });
        } else {
            msg = messageHelper.getAsFormat("smt.msg.0112", new Object[]{
                    adsFedDataRow.getString("pl_code"), adsFedDataRow.getString("dev_code"),
                    adsFedDataRow.getString("pos_code"), adsFedDataRow.getString("feeder_code"), adsFedDataRow.getString("uk_days"),
                    adsFedDataRow.getString("uk_warn_days")
            });
        }

        // ls_num is only a working value for choosing and filling the message; it is set to null
        // before the row is returned.
        addData.setNull("ls_num");

        addData.setObject("exce_info", msg);
        // State 0 is the value getAdsExce filters on, so the next run sees this record and does
        // not add it again.
        addData.setObject("exce_hand_stat", 0);
        addData.setInt("exce_src", 0);
        return addData;
    }

    /**
     * 查询需要生成异常的数据
     *
     * @param commonParam commonParam
     * @return 需要生成异常的数据
     */
    private DataTable getAdsFed(final DataRow commonParam) {
        // Finds this order's feeders that are over their count or day limit; both limits come from
        // the spare model table.
        DataRow queryData = DataRowImpl.create();
        queryData.setObject("org_code", commonParam.getObject("org_code"));
        queryData.setObject("mo_code", commonParam.getObject("mo_code"));
        queryData.setObject("is_bind", "y");
        queryData.setObject("lpn_mp_stat", 2);
        // date1 is 60 days before server time. It bounds both the loading-record dates and the
        // load dates used for the use totals.
        queryData.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 60));
        // pos_type is bound as a list for the IN clause in the load sum; only load positions 1 and
        // 3 count toward use.
        List<Integer> postTypeStatList = new ArrayList<>(16);
        postTypeStatList.add(1);
        postTypeStatList.add(3);
        queryData.setObject("pos_type", postTypeStatList);
        queryData.setObject("ld_stat", 1);
        // The current date is passed as a yyyyMMdd string, and the SQL cuts the last upkeep date
        // to a day as well. Days are therefore counted by calendar date: an upkeep late in the
        // evening and a run early the next morning count as 1 day.
        DateFormat sformat = new SimpleDateFormat("yyyyMMdd");
        queryData.setObject("now_data_str", sformat.format(masterDaoHelper.getServerDateTime()));
        // 查询报警状态的Sql，达梦数据库使用 datediff，其余使用 extract 计算天数
        String extractStr = "extract";
        // The day-difference function name is put straight into the SQL text, since the two
        // dialects spell it differently.
        if (configHelper.getDatabaseType() == DatabaseType.DM) {
            extractStr = "datediff";
        }
        // temp_mnlpn keeps the latest loading row per order, device, sub and position.
        // temp_feeder_used sums suck_qty per feeder. A spare with status 0 is returned if the
        // stored count plus the summed use exceeds a positive count limit, or if the days since
        // last upkeep (or since creation when there is none) exceed a positive day limit. With no
        // day limit, the day branch yields -100, and uk_days is reported as 0.
        String sql = "with temp_mnlpn as (\n" +
                "  select * from (select pl_code,mn_code mo_code,wp_code,feeder_code,dev_code,sub_code,pos_code,mn_inc,\n" +
                "    max(mn_inc) over(partition by mn_code,dev_code,sub_code,pos_code) mn_inc_max\n" +
                "    from bs_mn_lpn  where org_code=:org_code and mn_code=:mo_code and is_bind=:is_bind and lpn_mp_stat=:lpn_mp_stat  and feeder_code is not null   \n" +
                "  and mn_out_date >=:date1 /*取60天内*/\n" +
                "    ) a where mn_inc=mn_inc_max),\n" +
                "temp_feeder_used as( \n" +
                "  select mo_code,sum(suck_qty) used_qty,feeder_code\n" +
                "  from mes_mo_mtrl_ld \n" +
                "  where org_code=:org_code and mo_code=:mo_code and pos_type in (:pos_type) and ld_stat=:ld_stat  and feeder_code is not null  and ld_date >=:date1 /*取60天内*/\n" +
                "  group by mo_code,feeder_code)\n" +
                "select a.spare_code lpn ,a.uk_used_times,d.uk_warn_times,d.uk_warn_days, \n" +
                "  case when d.uk_warn_days>0 and a.last_uk_date is null then a.created_date else a.last_uk_date end last_uk_date,  \n" +
                "  case when d.uk_warn_days<=0 then 0 else  \n" +
                extractStr+
                "    (day from to_timestamp(:now_data_str,'yyyymmdd') - to_timestamp(to_char(case when  a.last_uk_date is null then a.created_date else a.last_uk_date end,'yyyymmdd'),'yyyymmdd')) end uk_days, \n" +
                "    e.used_qty,b.pl_code,b.wp_code,b.mo_code,b.dev_code,b.sub_code,b.pos_code,e.feeder_code,a.org_code \n" +
                "from bs_spare a \n" +
                "  inner join bs_spare_md d on a.org_code=d.org_code and a.smd_code=d.smd_code \n" +
                "  inner join temp_mnlpn b on a.spare_code=b.feeder_code \n" +
                "  inner  join temp_feeder_used e on a.spare_code=e.feeder_code\n" +
                "where a.org_code=:org_code and a.spare_stat = 0  \n" +
                "   and (d.uk_warn_times>0 and a.uk_used_times+e.used_qty>d.uk_warn_times \n" +
                "        or case when d.uk_warn_days>0 then " +
                extractStr+
                " (day from to_timestamp(:now_data_str,'yyyymmdd') - to_timestamp(to_char(case when a.last_uk_date is null then a.created_date else a.last_uk_date end,'yyyymmdd'),'yyyymmdd'))  else -100 end>d.uk_warn_days)";
        return masterDaoHelper.select(sql, queryData);
    }

    /**
     * 查询异常数据
     *
     * @param param param
     * @return 异常数据
     */
    private DataTable getAdsExce(final DataRow param) {
        // Loads the open (state 0) exce_017 records of the single order in mo_code; they are
        // matched by their doc_code.
        DataRow queryData = DataRowImpl.create();
        queryData.setObject("org_code", param.getObject("org_code"));
        queryData.setObject("exce_code", this.getExceCode());
        queryData.setObject("exce_hand_stat", 0);
        queryData.setObject("mo_code", param.getObject("mo_code"));
        String adsMoSql = " select a.global_id, a.exce_hand_inc, a.org_code, a.doc_code, a.exce_code,a.wp_code,\n" +
                " a.pl_code,a.dev_code, a.sub_code,a.pos_code,a.lpn_id,a.lpn,a.mtrl_code,a.exce_hand_stat,\n" +
                " a.exce_hand_user, a.is_auto_handle, a.auto_handle_date \n" +
                " from bs_exce_handle a\n" +
                " where a.org_code=:org_code and a.exce_code=:exce_code  and a.exce_hand_stat = :exce_hand_stat and a.doc_code = :mo_code";
        return masterDaoHelper.select(adsMoSql, queryData);
    }

    /**
     * 查询需要校正飞达报警状态的工单
     *
     * @param param performParam
     * @return 需要校正飞达报警状态的工单数据
     */
    private DataTable getAdsMo(final DataRow param) {
        // Picks orders with the listed status values, phase type 2 and no lock flag. Type 0 always
        // passes, while types 1 and 2 pass only with include_pos 1, because AND binds tighter than
        // OR in the case expression. An order also needs a bound loading record from the last 60
        // days.
        DataRow queryData = DataRowImpl.create();
        List<Integer> moStatList = new ArrayList<>(16);
        moStatList.add(2);
        moStatList.add(3);
        List<Integer> moTypeList = new ArrayList<>(16);
        moTypeList.add(1);
        moTypeList.add(2);

        queryData.setObject("org_code", param.getObject("org_code"));
        queryData.setObject("mo_stats", moStatList);
        queryData.setObject("mo_type", moTypeList);
        queryData.setObject("phase_type", 2);
        queryData.setObject("is_tf_lock", "n");
        queryData.setObject("include_pos", 1);
        queryData.setObject("lpn_mp_stat", 2);
        queryData.setObject("is_bind", "y");
        queryData.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 60));

        String adsMoSql = "select a.org_code,a.wplan_code,a.mo_code,a.phase_code from bs_mo a \n" +
                "  inner join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code\n" +
                "where a.org_code=:org_code   and a.mo_stat in(:mo_stats)  and c.phase_type = :phase_type and a.is_tf_lock=:is_tf_lock \n" +
                "  and 1=case when a.mo_type = 0 or a.mo_type in (:mo_type) and a.include_pos = :include_pos then 1 else 0 end\n" +
                "  and exists(select 1 from bs_mn_lpn x where a.org_code=x.org_code and a.mo_code=x.mn_code and x.lpn_mp_stat= :lpn_mp_stat and x.is_bind = :is_bind  and x.mn_out_date>=:date1 ) /*取60天内*/";
        // At most 100 orders per organization are handled in one run.
        return masterDaoHelper.selectTop(adsMoSql, queryData, 100);
    }
}
