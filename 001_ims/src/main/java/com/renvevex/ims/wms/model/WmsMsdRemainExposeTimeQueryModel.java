/*
 * Lists wms_msd_rd records whose stock is not used up and that have no wms_msd_hk row, together
 * with organisation, creator and updater names, and fills three exposure columns for every row
 * without filtering any out. The base SQL returns ex_time, aft_ex_time and remain_rd_time as empty
 * strings, and afterSelect overwrites them using msd_ex_rtm, btm, htm, ktm and the hw and pk start
 * times measured against the server clock. beforeSelect binds org_power_list and date1, which the
 * SQL needs. When no order, or only global_id, is requested, rows are re-sorted by remaining
 * seconds in ascending order.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.QueryDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * MSD剩余暴露时长查询
 */
@DataModel("wms/wmsMsdRemainExposeTimeQuery")
public class WmsMsdRemainExposeTimeQueryModel extends QueryDataModel {

    @Autowired
    private QueryDaoHelper queryDaoHelper;

    public WmsMsdRemainExposeTimeQueryModel() {
        setModelCode("wms_msd_remain_expose_time_query");
        setTableName("wms_msd_rd");
        // The empty-string columns act as placeholders, so every row already has ex_time,
        // remain_rd_time and aft_ex_time keys before afterSelect sets them.
        setBaseSelectSql("with tmp_msd_rd as ( \n" +
                        " select a.*,e.lpn,e.store_code,e.storeloc_code,e.msd_stat, prm.org_prm_value bsp009 \n" +
                        " from wms_msd_rd a \n" +
                        " inner join bs_lpn_stock e on a.lpn_id  = e.lpn_id \n" +
                        " left join bs_org_prm prm on prm.org_code =a.org_code and prm.org_prm_code='bsp009'  \n" +
                        " left join wms_msd_hk hk on hk.lpn_id =a.lpn_id \n" +
                        " where e.is_useup = 'n' and hk.lpn_id is null \n" +
                        " and a.org_code in (:org_power_list)\n" +
                        "), \n" +
                        "tmp_bl as ( \n" +
                        "  select x.lpn_id, x.mo_code,x.pl_code,z.pl_name \n" +
                        "  from ( \n" +
                        "  select a.lpn_id,a.org_code,a.mn_code mo_code,a.pl_code, \n" +
                        "  row_number() over(partition by lpn_id order by mn_inc desc) rw \n" +
                        "  from bs_mn_lpn a \n" +
                        "  where exists(select 1 from tmp_msd_rd x where a.org_code=x.org_code and a.lpn_id=x.lpn_id) \n" +
                        "  and a.mn_out_date>=:date1 \n" +
                        "  ) x \n" +
                        "  inner join bs_pl z on x.org_code=z.org_code and x.pl_code=z.pl_code \n" +
                        "  where x.rw=1 \n" +
                        ") \n" +
                        "select a.org_code,ims_org.org_name, a.global_id, \n" +
                        "a.lpn,a.msd_stat,b.mtrl_code,b.mtrl_name,b.mtrl_desc ,b.mtrl_lev,\n" +
                        "a.store_code, f.store_name,a.storeloc_code,d.msd_lv_name,d.msd_ex_rtm,a.htm ,a.ktm ,\n" +
                        "a.btm, hw.btime hw_btime,pk.btime pk_btime ,bl.mo_code,bl.pl_code,bl.pl_name, \n" +
                        "a.remark,a.created_by,vi_created_name.created_name,a.created_date,'' ex_time,'' remain_rd_time,'' aft_ex_time, \n" +
                        "a.updated_by ,vi_updated_name.updated_name,a.updated_date \n" +
                        "from tmp_msd_rd a \n" +
                        "inner join bs_mtrl b on b.org_code =a.org_code and a.mtrl_code = b.mtrl_code \n" +
                        "inner join bs_mtrl_msd c on c.org_code =a.org_code and a.mtrl_code = c.mtrl_code \n" +
                        "inner join bs_msd_lv d on d.org_code =a.org_code and c.msd_lv_code = d.msd_lv_code \n" +
                        "inner join bs_store f on a.org_code =f.org_code and a.store_code = f.store_code \n" +
                        "left join wms_msd_hw hw on hw.lpn_id =a.lpn_id \n" +
                        "left join wms_msd_pk pk on pk.lpn_id =a.lpn_id \n" +
                        "left join tmp_bl bl on bl.lpn_id =a.lpn_id \n" +
                        "left join ims_org on a.org_code = ims_org.org_code \n" +
                        "left join vi_created_name on a.created_by=vi_created_name.user_code \n" +
                        "left join vi_updated_name on a.updated_by=vi_updated_name.user_code \n"
        );

    }

    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        fixedParams.setObject("org_power_list",authorityHelper.getWhereOrgList("select"));
        // date1 limits tmp_bl to bs_mn_lpn rows whose mn_out_date is no more than 180 days before
        // server time.
        Date date1 = DateTimeUtils.addDays(queryDaoHelper.getServerDateTime(),-180);
        fixedParams.setObject("date1",date1);
    }

    @Override
    protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {
        // One server timestamp is taken for the whole table, so all rows measure elapsed time
        // against the same instant.
        Date curDate = queryDaoHelper.getServerDateTime();
        dataTable.forEach(row->{
            // Seconds from the on-shelf start until now, or 0 when hw_btime is missing or empty.
            long onHwTime = row.existsAndNotEmpty("hw_btime") ? DateTimeUtils.betweenSecond(row.getDate("hw_btime"),curDate) : 0;
            // Converts msd_ex_rtm hours to whole seconds, rounding any fraction up; 1.5 gives
            // 5400.
            long exRtm = NumberUtils.multiply(row.getNumeric("msd_ex_rtm"),3600,0,RoundingMode.UP).longValue();
            BigDecimal tm = NumberUtils.subtract(NumberUtils.subtract(row.getNumeric("btm"),row.getNumeric("htm")),row.getNumeric("ktm"));
            // tm times 60, rounded up to a whole number; btm 100, htm 10 and ktm 20 give 70 * 60 =
            // 4200.
            long tmMinute = NumberUtils.multiply(tm,60,0,RoundingMode.UP).longValue();
            long tmPkTime = row.existsAndNotEmpty("pk_btime") ? DateTimeUtils.betweenSecond(row.getDate("pk_btime"),curDate) : 0;
            // Continuing the example: 1000 seconds since picking + 4200 - 600 seconds on shelf =
            // 4600 of exposure, so the remaining time is 5400 - 4600 = 800.
            long expose = tmPkTime + tmMinute - onHwTime;
            row.setString("ex_time", BsUtils.convertToHourMinutesSecond(exRtm));
            row.setString("aft_ex_time",BsUtils.convertToHourMinutesSecond(expose));
            row.setString("remain_rd_time",BsUtils.convertToHourMinutesSecond(exRtm - expose));
            // sort_expose keeps the remaining seconds as a number, because the formatted strings
            // do not order numerically.
            row.setLong("sort_expose",exRtm - expose);
            // The raw start times are removed from each row once used, so they are not returned.
            row.remove("hw_btime","pk_btime");
        });
        // 默认按剩余进仓暴露时长升序
        if(StringUtils.isEmpty(selectParams.getOrderBy()) || selectParams.getOrderBy().equals("global_id")){
            // Sorting happens in memory on the rows this select returned; a request ordered by any
            // other column keeps the order the database gave.
            List<DataRowImpl> sortData = dataTable.stream().sorted(Comparator.comparing(e -> e.getLong("sort_expose")))
                    .collect(Collectors.toList());
            dataTable.clearRows();
            dataTable.addRows(sortData);
        }
    }

}
