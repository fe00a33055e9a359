/*
 * Builds a warning board from wms_msd_rd records whose stock is not used up, that have no
 * wms_msd_hk row, and whose organisation the user may select. The constructor fixes the SQL.
 * beforeSelect binds org_power_list, date1 and pre_hour. For the mainlist select model only,
 * afterSelect works out exposure times in seconds for each row, drops rows outside the warning
 * window, and re-sorts the rest. pre_hour travels from the request conditions to afterSelect
 * through fixedParams, and every time is measured against the server clock from MasterDaoHelper.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@DataModel("wms/wmsMsdHkWarnBoard")
public class WmsMsdHkWarnBoardModel extends QueryDataModel {

    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    @Autowired
    private MasterDaoHelper masterDaoHelper;

    public WmsMsdHkWarnBoardModel() {
        setModelCode("wms_msd_hk_warn_board");
        // tmp_msd_rd carries each organisation's bsp009 parameter. tmp_bl keeps, for each lpn_id,
        // only the bs_mn_lpn row with the highest mn_inc among rows whose mn_out_date is on or
        // after date1, so each lpn joins at most one mo/pl line.
        setBaseSelectSql("with tmp_msd_rd as (\n" +
                "  select a.*,e.lpn,e.store_code,e.storeloc_code, prm.org_prm_value bsp009\n" +
                "  from wms_msd_rd a\n" +
                "inner join bs_lpn_stock e on a.lpn_id  = e.lpn_id\n" +
                "left join bs_org_prm prm on prm.org_code =a.org_code and prm.org_prm_code='bsp009'  \n" +
                "left join wms_msd_hk hk on hk.lpn_id =a.lpn_id \n" +
                "  where e.is_useup = N'n' \n" +
                "    and hk.lpn_id is null\n" +
                "    and a.org_code in (:org_power_list)\n" +
                "),\n" +
                "tmp_bl as (\n" +
                "  select x.lpn_id, x.mo_code,x.pl_code,z.pl_name\n" +
                "    from (\n" +
                "      select a.lpn_id,a.org_code,a.mn_code mo_code,a.pl_code, row_number() over(partition by lpn_id order by mn_inc desc) rw\n" +
                "      from bs_mn_lpn a \n" +
                "      where exists(select 1 from tmp_msd_rd x where a.org_code=x.org_code and a.lpn_id=x.lpn_id)\n" +
                "        and a.mn_out_date>=:date1 /*date1=当前时间-180天*/\n" +
                "    ) x \n" +
                "    inner join bs_pl z on x.org_code=z.org_code and x.pl_code=z.pl_code\n" +
                "  where x.rw=1\n" +
                ")\n" +
                "select a.global_id,a.org_code,a.bsp009,a.lpn,b.mtrl_code,b.mtrl_name,b.mtrl_desc ,b.mtrl_lev,a.store_code,f.store_name,a.storeloc_code,d.msd_lv_name,\n" +
                "  d.msd_ex_rtm,a.htm ,a.ktm ,a.btm,hw.btime hw_btime,pk.btime pk_btime ,bl.mo_code,bl.pl_code,bl.pl_name\n" +
                "from tmp_msd_rd a\n" +
                "inner join bs_mtrl b on b.org_code =a.org_code and a.mtrl_code = b.mtrl_code\n" +
                "inner join bs_mtrl_msd c on c.org_code =a.org_code and a.mtrl_code = c.mtrl_code\n" +
                "inner join bs_msd_lv d on d.org_code =a.org_code and c.msd_lv_code = d.msd_lv_code\n" +
                "inner join bs_store f on a.org_code =f.org_code and a.store_code = f.store_code\n" +
                "left join wms_msd_hw hw on hw.lpn_id =a.lpn_id \n" +
                "left join wms_msd_pk pk on pk.lpn_id =a.lpn_id \n" +
                "left join tmp_bl bl on bl.lpn_id =a.lpn_id  \n"
        );
        setTableName("wms_msd_rd");
    }

    /**
     * Must bind both named parameters used by the base SQL; date1 is 180 days before server time.
     * pre_hour defaults to 2 hours when the request has no pre_hour condition.
     */
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        fixedParams.setObject("org_power_list",this.authorityHelper.getWhereOrgList("select"));
        fixedParams.setDate("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(),180));
        Date serverDateTime = masterDaoHelper.getServerDateTime();
        BigDecimal pre_hour = new BigDecimal(2);
        Collection<ConditionDto> pre_hourConds = selectParams.getConditionDto("pre_hour");
        if (!pre_hourConds.isEmpty()){
            ConditionDto conditionDto = CoreUtils.getAnyOne(pre_hourConds);
            // When several pre_hour conditions exist, only one of them is used; a non-numeric
            // value makes the BigDecimal constructor throw NumberFormatException.
            pre_hour = new BigDecimal(conditionDto.getCondition().getValue().toString());
            // pre_hour has no column in the select, so its condition group is removed once the
            // value is read, and the value reaches afterSelect only through fixedParams.
            selectParams.remove(conditionDto.getGroup());
        }
        fixedParams.setNumeric("pre_hour",pre_hour);
    }

    @Override
    protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {
        // Other select models get the rows back untouched: no ex_time, aft_ex_time or
        // remain_rd_time, no filtering and no sorting.
        if (!"mainlist".equals(selectParams.getSelectModel())) {
            return;
        }
        // Rows are read from this copy while dataTable loses rows. Walking from the last index
        // down keeps index i pointing at the same row in both tables, because removing index i
        // only shifts the rows above it.
        DataTable table = new DataTable();
        table.addRows(dataTable.getRows());
        Date currentTime = masterDaoHelper.getServerDateTime();
        for (int i = table.size() - 1; i >= 0; i--) {
            DataRow row = table.get(i);
            // Declared inside the loop, so every row starts from the unscaled hour value before it
            // is turned into seconds further down.
            BigDecimal pre_hour = fixedParams.getNumeric("pre_hour");
            // 参数bsp009(天)
            int bsp009 = row.existsAndNotEmpty("bsp009") ? Integer.parseInt(row.getString("bsp009")) : 0;
            // 当前时间(秒)
            long currentTimeSec = currentTime.getTime() / 1000;
            // 上架时间秒
            long hwBtime = row.existsAndNotNull("hw_btime") ? row.getDate("hw_btime").getTime() / 1000 : 0;
            // 上架物料暴露时长
            long onHwtime = 0;
            // Without hw_btime the on-shelf exposure stays 0, so nothing is subtracted for it.
            if (row.existsAndNotNull("hw_btime")) {
                onHwtime = currentTimeSec - hwBtime;
            }
            // 下床暴露时长
            BigDecimal htm = NumberUtils.multiply(row.getNumeric("htm"), 60);


            BigDecimal msdExRtm = row.getNumeric("msd_ex_rtm");

           // 进仓暴露时长
            msdExRtm = NumberUtils.multiply(msdExRtm, 60);
            // Two multiplications by 60 turn msd_ex_rtm hours into seconds; for example, 168
            // becomes 604800.
            msdExRtm = NumberUtils.multiply(msdExRtm, 60);

            String exTime = BsUtils.convertToHourMinutesSecond(msdExRtm.longValue());
            // Written to dataTable's row i, which is the same row as table.get(i) because of the
            // backward walk.
            dataTable.get(i).setObject("ex_time",exTime);

            // 拣货时间秒
            long pkBtime = row.existsAndNotNull("pk_btime") ? row.getDate("pk_btime").getTime() / 1000 : 0;
            // 拣货暴露时长
            long pkBtimes = 0;
            if (row.existsAndNotNull("pk_btime")) {
                pkBtimes = currentTimeSec - pkBtime;
            }
            // 物料累计暴露时长 = (btm-htm-ktm)*60 +（当前时间-拣货时间）-上架暴露时长
            BigDecimal afterExTime = NumberUtils.subtract(row.getNumeric("btm"), row.getNumeric("htm"));
            afterExTime = NumberUtils.subtract(afterExTime,row.getNumeric("ktm"));
            // The btm minus htm minus ktm difference is multiplied by 60; for example, btm 3000,
            // htm 600 and ktm 400 give 2000 * 60 = 120000.
            afterExTime = NumberUtils.multiply(afterExTime, 60);
            // Time elapsed since picking counts only when pk_btime exists.
            if (row.existsAndNotNull("pk_btime")) {
                afterExTime = NumberUtils.add(afterExTime, pkBtimes);
            }
            // Worked example: 120000 + 5000 seconds since picking - 3000 seconds on shelf = 122000
            // seconds.
            afterExTime = NumberUtils.subtract(afterExTime, onHwtime);


            String aftExTime = BsUtils.convertToHourMinutesSecond(afterExTime.longValue());
            // A negative total is only printed to standard output; the row is still formatted and
            // kept.
            if (NumberUtils.less(afterExTime,0)) {
                System.out.println(afterExTime);
            }

            dataTable.get(i).setObject("aft_ex_time",aftExTime);

            // 剩余进仓暴露时长
            long time = NumberUtils.subtract(msdExRtm, afterExTime).longValue();
            // Remaining seconds, continuing the example with msd_ex_rtm 168: 604800 - 122000 =
            // 482800.
            String remainRdTime = BsUtils.convertToHourMinutesSecond(time);
            dataTable.get(i).setObject("remain_rd_time",remainRdTime);
            // Integer division by 86400 truncates, so 1.9 days of on-shelf plus htm exposure
            // counts as 1 day.
            long days = (onHwtime + htm.longValue()) / (60 * 60 * 24); // 物料暴露天数（天）
            // When bsp009 is positive and days has reached it, the row skips this test and is
            // always kept; otherwise the row stays only if its remaining time is within pre_hour
            // hours.
            if (days < bsp009 || bsp009 <= 0) {
                // 剩余进仓暴露时长减去预警小时数，仍大于0则不显示
                pre_hour = NumberUtils.multiply(pre_hour, 60);
                pre_hour = NumberUtils.multiply(pre_hour, 60);
                        // With pre_hour 2 the window is 7200 seconds: 482800 - 7200 is above 0, so
                        // that row is removed, while a remaining time of 4800 gives -2400 and the
                        // row is kept.
                        time = time - pre_hour.longValue();
                if (time > 0) {
                    dataTable.remove(i);
                }
            }
        }
        // The total is the count left after filtering, not the count the database returned.
        dataTable.setTotalSize(dataTable.size());
        // ex_time is compared as text, so rows within a store follow the character order of the
        // formatted string rather than the number of seconds.
        List<DataRowImpl> newRows = dataTable.stream().sorted(Comparator.comparing((DataRow dt)-> dt.getString("store_code"), Comparator.naturalOrder())
                .thenComparing((dt)-> dt.getString("ex_time"),Comparator.naturalOrder()))
                .collect(Collectors.toList());
        dataTable.clearRows();
        dataTable.addRows(newRows);
    }
}
