/*
 * Builds the query for a board of mold tools that are close to their scrap limits. The constructor
 * supplies a SQL provider that first selects valid tools in state 0 or 1 that have reached their
 * pre-warning usage count or age. It then adds a count of finished upkeep records and keeps rows
 * whose remaining uses or days fall under two thresholds. beforeSelect fills the :date parameter
 * and the two thresholds before each query runs.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.exception.UnsupportedDbException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

@DataModel("eam/eamMtoolLifeBoard")
public class EamMtoolLifeBoardModel extends QueryDataModel {

    /**
     * Supplies the server clock, so the age in days is counted from the database server's date and
     * not the local JVM date.
     */
    @Autowired
    protected MasterDaoHelper masterDaoHelper;

    public EamMtoolLifeBoardModel() {
        setModelCode("eam_mtool_life_board");
        // The provider runs on each query rather than once, so the SQL is built for whatever
        // database type configHelper reports at that time.
        setBaseSelectSqlProvider(eventObject -> {
            StringBuilder sql = new StringBuilder();
            sql.append("with sp as (" + "\n");
            sql.append("select mtool.global_id,mtool.mtool_code,mtool.mtool_name,mmd.mmd_code,mmd.mmd_name,"
                    + "mmd.scrap_warn_days,mmd.scrap_warn_times,mtool.tot_used_times," + "\n");
            // The age in days runs from the tool's creation day to :date. Oracle and PostgreSQL
            // truncate both sides to whole days before subtracting. DM uses datediff.
            if (configHelper.getDatabaseType() == DatabaseType.ORACLE || configHelper.getDatabaseType() == DatabaseType.POSTGRESQL) {
                sql.append("extract (day from to_timestamp(:date,'yyyymmdd') - to_timestamp(to_char(mtool.created_date,'yyyymmdd'),'yyyymmdd')) "
                        + "eam_total_days," + "\n");
            }else if (configHelper.getDatabaseType() == DatabaseType.DM) {
                sql.append("datediff(day, mtool.created_date, :date) "
                        + "eam_total_days," + "\n");
            }
            else {
                // Any other database fails while the SQL is being built, before anything is sent
                // to the database.
                throw new UnsupportedDbException(configHelper.getDatabaseType());
            }
            // A scrap_warn_times of 0 yields 0 remaining. Otherwise, for example, 500 allowed
            // minus 470 used gives 30.
            sql.append("case when mmd.scrap_warn_times=0 then 0 else mmd.scrap_warn_times-mtool.tot_used_times end "
                    + "eam_remain_times," + "\n"
            );
            sql.append("c.org_code,c.org_name from bs_mtool mtool" +"\n");
            sql.append("left join bs_mtool_md mmd on mtool.org_code =mmd.org_code and mmd.mmd_code = mtool.mmd_code "
                    + "\n");
            sql.append("left join ims_org c on c.org_code = mtool.org_code" +"\n");
            sql.append("where 1=1 and mtool.is_valid ='y' and mmd.is_valid ='y' and mtool.mtool_stat in(0,1) "
                    + "and ((mmd.fw_scrap_warn_times >0 and mtool.tot_used_times >= mmd.fw_scrap_warn_times)" + "\n");
            // When fw_scrap_warn_days is not positive the CASE yields -1. With a value of 0, -1 >=
            // 0 is false, so age alone does not select the tool.
            sql.append("or ( case when mmd.fw_scrap_warn_days >0 then" + "\n");
            if (configHelper.getDatabaseType() == DatabaseType.ORACLE || configHelper.getDatabaseType() == DatabaseType.POSTGRESQL) {
                sql.append("extract (day from to_timestamp(:date,'yyyymmdd') - to_timestamp(to_char(mtool.created_date,'yyyymmdd'),'yyyymmdd')) "
                        + "else -1 end >=mmd.fw_scrap_warn_days))" + "\n");
            }else if (configHelper.getDatabaseType() == DatabaseType.DM) {
                sql.append("datediff(day, mtool.created_date, :date) "
                        + "else -1 end >=mmd.fw_scrap_warn_days))" + "\n");
            }
            else {
                throw new UnsupportedDbException(configHelper.getDatabaseType());
            }
            sql.append(")" + "\n");
            // A tool with no matching upkeep rows gets a null count from the left join, which is
            // turned into 0.
            sql.append("select sp.*, case when uk.uk_times is null then 0 else uk.uk_times end eam_uk_times,case when sp.scrap_warn_days=0 then 0 else sp.scrap_warn_days-sp.eam_total_days end "
                    + "eam_remain_days from sp" + "\n");
            // Counts upkeep headers with source 2, state 3 and cycle types 2 to 6 for each tool
            // code and org, joined back to the tool by code and org.
            sql.append("left join (select org_code,ref_code,count(*) uk_times from eam_uk_hd uk where uk_cyc_type in (2,3,4,5,6) and uk.eam_model_src =2  "
                    + "and uk.uk_stat = 3 group by uk.ref_code,org_code) uk " + "\n");
            sql.append("on uk.org_code =sp.org_code and uk.ref_code=sp.mtool_code" +"\n");
            // The day test uses the raw difference, not eam_remain_days. For example,
            // scrap_warn_days 0 and age 30 gives -30, which passes any threshold of -30 or more.
            sql.append("where 1=1 and ( sp.eam_remain_times<=:eam_remain_times or (sp.scrap_warn_days-sp.eam_total_days)<=:eam_remain_days)");
            return sql.toString();
        });
        setTableName("bs_mtool");
    }

    @Override
    protected void beforeSelect(final SelectParams selectParams, final DataRow fixedParams) {
        Date now = masterDaoHelper.getServerDateTime();
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
        fixedParams.setString("date",sf.format(now));

        // The defaults are 50 remaining uses and 10000 remaining days. A user condition with the
        // same name replaces either one.
        fixedParams.setObject("eam_remain_times", 50);
        fixedParams.setObject("eam_remain_days", 10000);
        Collection<ConditionDto> aList = selectParams.getConditionDto("eam_remain_times");
        Collection<ConditionDto> bList = selectParams.getConditionDto("eam_remain_days");
        if (!aList.isEmpty()){
            ConditionDto conditionDto = CoreUtils.getAnyOne(aList);
            // A non-numeric condition value makes Integer.valueOf throw. The condition group is
            // then removed, so the threshold reaches the SQL only as the bound parameter.
            fixedParams.setObject("eam_remain_times", Integer.valueOf(conditionDto.getCondition().getValue().toString()));
            selectParams.remove(conditionDto.getGroup());
        }
        if (!bList.isEmpty()){
            ConditionDto conditionDto = CoreUtils.getAnyOne(bList);
            fixedParams.setObject("eam_remain_days", Integer.valueOf(conditionDto.getCondition().getValue().toString()));
            selectParams.remove(conditionDto.getGroup());
        }
    }
}
