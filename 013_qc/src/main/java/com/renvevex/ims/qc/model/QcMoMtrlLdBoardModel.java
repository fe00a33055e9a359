/*
 * Lists production-order material loads whose load-time check is still unqualified and that have
 * waited at least the phase threshold of minutes since loading. beforeSelect fills the :date1 and
 * :date2 bind values from the database server clock. The SQL filters rows by elapsed whole
 * minutes. afterSelect then adds an ld_time display column for the main list, measured against a
 * second server-clock read.
 */
package com.renvevex.ims.qc.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;
import com.renvevex.ims.fa.web.util.ConfigHelper;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 物料上料超期
 */
@DataModel("qc/qcMoMtrlLdBoard")
public class QcMoMtrlLdBoardModel extends QueryDataModel {

    /**
     * Supplies the server clock read in beforeSelect and again in afterSelect.
     */
    @Autowired
    private MasterDaoHelper masterDaoHelper;
    @Autowired
    private ConfigHelper configHelper;

    /**
     * Registers the query under qc_mo_mtrl_ld_board; the SQL below takes its :date1 and :date2
     * values from beforeSelect.
     */
    public QcMoMtrlLdBoardModel() {
        setModelCode("qc_mo_mtrl_ld_board");
        // temp_mo keeps orders with mo_stat 1, 2 or 3, and turns a missing mesp0091 phase
        // parameter into '0', so a missing parameter shows every open load at once. Non-type-2
        // phases keep every pending load. Type-2 phases keep only the latest load per
        // dev/sub/pos/main code (highest ld_inc), and only if that load is still unqualified. The
        // last filter counts afterTime in whole minutes and drops seconds. Example: threshold 30,
        // loaded 10:00:00, now 10:30:59 gives 30 >= 30, so the row is shown. global_id is numbered
        // per result, so it changes from one query to the next.
        setBaseSelectSql("with temp_mo as(\n" +
                "select a.org_code ,a.mo_code,a.created_date,\n" +
                "case when c.phase_prm_value is null then N'0' else c.phase_prm_value end phase_prm_value,b.phase_type\n" +
                "from bs_mo a\n" +
                "left join bs_phase b on a.org_code=b.org_code and a.phase_code=b.phase_code \n" +
                "left join bs_phase_prm c on c.org_code =a.org_code and c.phase_code =a.phase_code and c.phase_prm_code ='mesp0091' \n" +
                "where a.mo_stat  in (1,2,3) \n" +
                ")\n" +
                ",\n" +
                "temp_ld_other as (\n" +
                "select \n" +
                "cast(a.phase_prm_value as numeric(16,4)) phase_prm_value_num,\n" +
                "to_timestamp(:date1,'yyyy-mm-dd hh24:mi:ss') - to_timestamp(to_char(b.ld_date,'yyyy-mm-dd hh24:mi:ss'),'yyyy-mm-dd hh24:mi:ss') afterTime,\n" +
                "a.*,b.pos_code,b.sub_code ,b.lpn,b.ld_date,b.updated_by,b.updated_date ,b.prod_code ,b.pl_code ,b.dev_code ,b.mtrl_code ,b.ld_by\n" +
                ",0 rw,0 ld_qc_qlty\n" +
                "from temp_mo a\n" +
                "inner join mes_mo_mtrl_ld b on b.org_code =a.org_code and a.mo_code =b.mo_code \n" +
                "where 1=1 and a.phase_type<>2 and b.ld_date between a.created_date and :date2\n" +
                "and b.is_ld_qc ='y' and b.ld_stat = 1\n" +
                "and b.ld_qc_qlty =0\n" +
                "),\n" +
                "temp_ld_smt as (\n" +
                "select t.* from (\n" +
                "select \n" +
                "cast(a.phase_prm_value as numeric(16,4)) phase_prm_value_num, \n" +
                "to_timestamp(:date1,'yyyy-mm-dd hh24:mi:ss') - to_timestamp(to_char(b.ld_date,'yyyy-mm-dd hh24:mi:ss'),'yyyy-mm-dd hh24:mi:ss') afterTime,\n" +
                "a.*,b.pos_code,b.sub_code ,b.lpn,b.ld_date,b.updated_by,b.updated_date ,b.prod_code ,b.pl_code ,b.dev_code ,b.mtrl_code ,b.ld_by\n" +
                ",row_number() over(partition by b.dev_code,b.sub_code,b.pos_code,b.main_code order by b.ld_inc desc) rw,b.ld_qc_qlty \n" +
                "from temp_mo a\n" +
                "inner join mes_mo_mtrl_ld b on b.org_code =a.org_code and a.mo_code =b.mo_code \n" +
                "where 1=1 and a.phase_type=2 and b.ld_date between a.created_date and :date2\n" +
                "and b.is_ld_qc ='y' and b.ld_stat = 1) t\n" +
                "where t.ld_qc_qlty =0 and rw=1\n" +
                "),\n" +
                "temp_ld as (select * from temp_ld_other union all select * from temp_ld_smt where 1=1)\n" +
                "select cast(row_number ()over(order by 1) as varchar(128)) global_id,a.org_code,a.mo_code,a.created_date,a.phase_prm_value,a.pos_code,a.sub_code,a.lpn,a.ld_date,a.updated_by,a.updated_date,a.prod_code,a.pl_code,a.dev_code,a.mtrl_code,a.ld_by\n" +
                ",d.mtrl_name prod_name,d.mtrl_desc prod_desc,e.pl_name,f.dev_name,g.mtrl_name,g.mtrl_desc,iu.user_name ld_name,\n" +
                "vi_updated_name.updated_name\n" +
                "\tfrom  temp_ld a  \n" +
                "\tleft join bs_mtrl d on d.org_code =a.org_code and d.mtrl_code =a.prod_code  \n" +
                "\tleft join bs_pl e on e.org_code =a.org_code and e.pl_code =a.pl_code  \n" +
                "\tleft join bs_dev f on f.org_code =a.org_code and f.dev_code =a.dev_code  \n" +
                "\tleft join bs_mtrl g on g.org_code =a.org_code and g.mtrl_code =a.mtrl_code  \n" +
                "left join ims_user iu on a.ld_by=iu.user_code \n" +
                "left join vi_updated_name on a.updated_by=vi_updated_name.user_code\n" +
                "where 1=1 \n" +
                "and extract(day from afterTime)*24*60 +extract(hour from afterTime)*60 + extract(minute from afterTime)>=phase_prm_value_num\n");
        setTableName("bs_mo");
    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        // Uses the database server time, not the app JVM clock, so elapsed times match the
        // timestamps stored in mes_mo_mtrl_ld.
        Date currentDate = masterDaoHelper.getServerDateTime();
        // :date1 is bound as text because the SQL parses it with to_timestamp in yyyy-mm-dd
        // hh24:mi:ss form.
        fixedParams.setString("date1", DateTimeUtils.format(currentDate, "yyyy-MM-dd HH:mm:ss"));
        // :date2 is one day ahead, an upper bound on ld_date that also admits loads stamped
        // slightly after the current server time.
        fixedParams.setDate("date2", DateTimeUtils.addDays(currentDate, 1));
    }

    /**
     * Adds ld_time only for the mainlist select model; all other select models return the rows
     * unchanged.
     */
    protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {
        if (!"mainlist".equals(selectParams.getSelectModel())) {
            return;
        }
        // Reads the clock once for the whole loop, so all rows are measured from the same instant.
        Date serverDateTime = masterDaoHelper.getServerDateTime();
        for (var row : dataTable.getRows()) {
            // Both instants are cut to whole seconds before subtracting. Example: loaded 09:15:00,
            // now 10:45:30 gives 5430 seconds, which BsUtils formats as hours, minutes and
            // seconds.
            long startTime = row.getDate("ld_date").getTime() / 1000;
            long currentTime = serverDateTime.getTime() / 1000;
            String toHourMinutesSecond = BsUtils.convertToHourMinutesSecond(currentTime - startTime);
            row.setObject("ld_time", toHourMinutesSecond);
        }
    }

}
