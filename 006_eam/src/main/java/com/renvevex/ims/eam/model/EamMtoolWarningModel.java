/*
 * Lists tools that are due for upkeep but not yet past their scrap limits. A tool must be in
 * bs_mtool with a valid bs_mtool_md model, have status 0 and belong to the user's orgs. A provider
 * builds the SQL on each query and picks day-difference syntax for the configured database.
 * beforeSelect binds the server date and the org list that the SQL uses.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.exception.UnsupportedDbException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

@DataModel(value = "eam/mtoolWarningModel")
public class EamMtoolWarningModel extends MasterDataModel {
    public EamMtoolWarningModel() {
        setModelCode("warning");
        setTableName("bs_mtool");
        // The CTE computes day counts against :date and the outer filter keeps qualifying rows;
        // the whole query is then wrapped as derived table x.
        setBaseSelectSqlProvider(eventObject -> {
            StringBuilder sql = new StringBuilder();
            sql.append("select x.* from (");
            sql.append("with tmp_mtool as (");
            sql.append("select a.global_id,a.org_code,a.mtool_code, a.mmd_code, b.mmd_name, b.mmd_type, a.mtool_stat,a.loc_stat,\n");
            // Oracle and PostgreSQL take the day part of a timestamp difference, with both dates
            // cut to whole days through yyyymmdd. DM uses datediff(day, ...). Any other database
            // throws UnsupportedDbException while the SQL is built. eam_uk_days counts from
            // last_uk_date, or from created_date when last_uk_date is null.
            if (configHelper.getDatabaseType() == DatabaseType.ORACLE || configHelper.getDatabaseType() == DatabaseType.POSTGRESQL) {
                sql.append("extract (day from to_timestamp(:date, 'yyyymmdd') - to_timestamp(to_char(case when a.last_uk_date is null then a.created_date else a.last_uk_date end, 'yyyymmdd'), 'yyyymmdd')) eam_uk_days,\n" +
                        "extract (day from to_timestamp(:date, 'yyyymmdd') - to_timestamp(to_char(a.created_date, 'yyyymmdd'), 'yyyymmdd')) eam_total_days,\n");
            } else if (configHelper.getDatabaseType() == DatabaseType.DM) {
                sql.append("datediff(day, case when a.last_uk_date is null then a.created_date else a.last_uk_date end, :date) eam_uk_days,\n" +
                        "datediff(day, a.created_date, :date) eam_total_days,\n");
            } else {
                throw new UnsupportedDbException(configHelper.getDatabaseType());
            }
            sql.append("uk_used_times,tot_used_times, uk_warn_times, fw_uk_warn_times, uk_warn_days, \n");
            sql.append("fw_uk_warn_days, fw_scrap_warn_times, fw_scrap_warn_days, scrap_warn_times, scrap_warn_days \n");
            sql.append("from bs_mtool a inner join bs_mtool_md b on a.org_code = b.org_code and a.mmd_code = b.mmd_code \n");
            sql.append("where a.org_code in (:org_power_list) and a.is_valid = 'y' and b.is_valid = 'y' and a.mtool_stat = 0 ) \n");
            sql.append("select * from tmp_mtool a where \n");
            // A row is due when any of the four upkeep limits is exceeded, and a limit only counts
            // when it is above 0. AND binds tighter than OR, so each pair reads as one test. For
            // example, uk_used_times 120 against uk_warn_times 100 qualifies, while uk_warn_times
            // 0 never triggers.
            sql.append("\t(uk_used_times>uk_warn_times and uk_warn_times>0 or uk_used_times>fw_uk_warn_times and fw_uk_warn_times >0 \n");
            sql.append("or \n");
            sql.append("eam_uk_days>uk_warn_days and uk_warn_days >0 \n");
            sql.append("or \n");
            // Rows beyond a scrap limit are excluded, and a limit of 0 means no limit. With
            // scrap_warn_times 500, a tot_used_times of 450 stays and 550 drops out.
            sql.append("eam_uk_days>fw_uk_warn_days and fw_uk_warn_days >0) and (tot_used_times <= scrap_warn_times \n");
            sql.append("or \n");
            sql.append("scrap_warn_times = 0) \n");
            sql.append("and \n");
            sql.append("(eam_total_days <= scrap_warn_days \n");
            sql.append("or \n");
            sql.append("scrap_warn_days = 0)) x\n");

            return sql.toString();
        });
        // Org restriction for this query rests on the :org_power_list condition in the SQL, which
        // beforeSelect fills.
        setCheckOrgAuthority("n");

    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        super.beforeSelect(selectParams, fixedParams);
        // The yyyyMMdd format matches the 'yyyymmdd' pattern the Oracle and PostgreSQL branch
        // parses :date with. Day counts use the server's date.
        String date = CoreUtils.formatDate(masterDaoHelper.getServerDateTime(), "yyyyMMdd");
        fixedParams.setString("date", date);

        fixedParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
    }

}
