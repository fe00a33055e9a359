/*
 * Lists spare parts from bs_spare that have reached a usage or age warning limit while not yet
 * past their scrap limits. The select is built per query because day differences need
 * database-specific SQL, and beforeSelect binds the server date and the user's allowed
 * organisations. Only valid, in-use spares (spare_stat 0) of valid spare models are considered.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.exception.UnsupportedDbException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

/**
 * <p>
 * DataModel: 备件预警<br/>
 * Table: bs_spare<br/>
 * </p>
 *
 */
@DataModel("eam/spareWarningModel")
public class EamSpareWarningModel extends MasterDataModel {

    public EamSpareWarningModel() {
        setModelCode("warning");
        setTableName("bs_spare");
        // The SQL is built on each query because the day arithmetic depends on the database type.
        setBaseSelectSqlProvider(eventObject -> {
            StringBuilder sql = new StringBuilder("select x.* from (with tmp_spare as (select a.global_id,a.org_code,a.spare_code, a.smd_code, b.smd_name, b.smd_type, a.spare_stat,a.loc_stat,\n");
            // Oracle and PostgreSQL subtract timestamps and extract whole days, and DM uses
            // datediff; any other database raises UnsupportedDbException. eam_uk_days counts from
            // last_uk_date, or from created_date when that is null.
            if (configHelper.getDatabaseType() == DatabaseType.ORACLE || configHelper.getDatabaseType() == DatabaseType.POSTGRESQL) {
                sql.append("extract (day from to_timestamp(:date, 'yyyymmdd') - to_timestamp(to_char(case when a.last_uk_date is null then a.created_date else a.last_uk_date end, 'yyyymmdd'), 'yyyymmdd')) eam_uk_days,\n" +
                    "extract (day from to_timestamp(:date, 'yyyymmdd') - to_timestamp(to_char(a.created_date, 'yyyymmdd'), 'yyyymmdd')) eam_total_days, \n");
            } else if (configHelper.getDatabaseType() == DatabaseType.DM) {
                sql.append("datediff(day, case when a.last_uk_date is null then a.created_date else a.last_uk_date end, :date) eam_uk_days,\n" +
                    "datediff(day, a.created_date, :date) eam_total_days,\n");
            } else {
                throw new UnsupportedDbException(configHelper.getDatabaseType());
            }
            // A zero limit disables its test: uk_used_times 12 with uk_warn_times 10 warns, but
            // uk_warn_times 0 never does. Rows pass the scrap part if any scrap test holds.
            sql.append("uk_used_times, uk_warn_times, fw_uk_warn_times, uk_warn_days, fw_uk_warn_days, " +
                "tot_used_times, fw_scrap_warn_times, fw_scrap_warn_days, scrap_warn_times, scrap_warn_days \n" +
                "from bs_spare a inner join bs_spare_md b on a.org_code = b.org_code and a.smd_code = b.smd_code \n" +
                "where a.org_code in (:org_power_list) and a.is_valid = 'y' and b.is_valid = 'y' and a.spare_stat = 0 ) \n" +
                "select * from tmp_spare a where \n" +
                "(uk_used_times>uk_warn_times and uk_warn_times>0 or uk_used_times>fw_uk_warn_times and fw_uk_warn_times >0 \n" +
                "or \n" +
                "eam_uk_days>uk_warn_days and uk_warn_days >0 \n" +
                "or \n" +
                "eam_uk_days>fw_uk_warn_days and fw_uk_warn_days >0) and (tot_used_times <= scrap_warn_times \n" +
                "or \n" +
                "scrap_warn_times = 0 \n" +
                "or \n" +
                "eam_total_days <= scrap_warn_days \n" +
                "or \n" +
                "scrap_warn_days = 0)) x\n");
            return sql.toString();
        });

        // The organisation limit comes from org_power_list in beforeSelect, not from the generic
        // authority check.
        setCheckOrgAuthority("n");
    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        super.beforeSelect(selectParams, fixedParams);
        // Binds today's server date as yyyyMMdd, the format the SQL parses for :date.
        String date = CoreUtils.formatDate(masterDaoHelper.getServerDateTime(), "yyyyMMdd");
        fixedParams.setString("date",date);
        fixedParams.setObject("org_power_list",authorityHelper.getWhereOrgList("select"));
    }

}
