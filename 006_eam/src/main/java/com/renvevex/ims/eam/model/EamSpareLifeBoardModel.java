/*
 * Lists spare parts that are close to being scrapped. The SQL is built when a select runs, and its
 * date-difference syntax depends on the database: DM uses datediff, Oracle and PostgreSQL use
 * extract over to_timestamp, and any other type throws UnsupportedDbException. The CTE sp keeps
 * valid spares in state 0 or 1 whose use count has reached fw_scrap_warn_times, or whose days
 * since creation have reached fw_scrap_warn_days. The outer query adds a count of matching
 * eam_uk_hd records and the remaining days, then filters on two thresholds. beforeSelect binds the
 * date and those thresholds, taking them from the caller's conditions when present.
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

@DataModel(value="eam/eamSpareLifeBoard")
public class EamSpareLifeBoardModel extends QueryDataModel{
	@Autowired
	protected  MasterDaoHelper masterDaoHelper;

	public EamSpareLifeBoardModel(){
		this.setModelCode("eam_spare_life_board");
		// A provider is used instead of fixed SQL so the database type is read each time the SQL
		// is built, not in the constructor.
		this.setBaseSelectSqlProvider(eventObject->{
			StringBuilder sql = new StringBuilder("with sp as (\n");
			sql.append("select spare.global_id,spare.spare_code,spare.spare_name,smd.smd_code,smd.smd_name,smd.scrap_warn_days,smd.scrap_warn_times,spare.tot_used_times,\n");
			// Only DM gets past the inner check, so the else branch covers exactly Oracle and
			// PostgreSQL.
			if (super.configHelper.getDatabaseType() != DatabaseType.ORACLE && super.configHelper.getDatabaseType() != DatabaseType.POSTGRESQL ) {
				if(super.configHelper.getDatabaseType() != DatabaseType.DM){
					throw new UnsupportedDbException(super.configHelper.getDatabaseType());
				}
				sql.append("datediff(day, spare.created_date, :date) eam_total_days,\n");
			}else {
				sql.append("extract (day from to_timestamp(:date,'yyyymmdd') - to_timestamp(to_char(spare.created_date,'yyyymmdd'),'yyyymmdd')) eam_total_days,\n");
			}
			// When scrap_warn_times is 0 the remaining count is 0; otherwise, for example, a limit
			// of 100 with 80 uses gives 20. A spare with no use limit therefore meets the
			// eam_remain_times test for any threshold of zero or more.
			sql.append("case when smd.scrap_warn_times=0 then 0 else smd.scrap_warn_times-spare.tot_used_times end eam_remain_times,c.org_code,c.org_name from bs_spare spare\n" +
					"left join bs_spare_md smd on spare.org_code =smd.org_code and smd.smd_code = spare.smd_code \n" +
					"left join ims_org c on c.org_code = spare.org_code\n" +
					"where 1=1 and spare.is_valid ='y' and smd.is_valid ='y' and spare.spare_stat in(0,1) and ((smd.fw_scrap_warn_times >0 and spare.tot_used_times >= smd.fw_scrap_warn_times)\n" +
					" or ( case when smd.fw_scrap_warn_days >0 then\n");
			// When fw_scrap_warn_days is 0, the case yields -1, which never reaches 0, so the day
			// test cannot pass.
			if (super.configHelper.getDatabaseType() != DatabaseType.ORACLE && super.configHelper.getDatabaseType() != DatabaseType.POSTGRESQL ) {
				if(super.configHelper.getDatabaseType() != DatabaseType.DM){
					throw new UnsupportedDbException(super.configHelper.getDatabaseType());
				}
				sql.append("datediff(day, spare.created_date, :date) else -1 end >=smd.fw_scrap_warn_days))\n");
			}else {
				sql.append(" extract (day from to_timestamp(:date,'yyyymmdd') - to_timestamp(to_char(spare.created_date,'yyyymmdd'),'yyyymmdd')) else -1 end >=smd.fw_scrap_warn_days))\n");
			}
			// A spare with no matching eam_uk_hd group gets eam_uk_times 0. The final filter
			// compares the plain difference scrap_warn_days - eam_total_days: for example, 365 -
			// 300 gives 65, which passes the default day threshold of 10000.
			sql.append(")\n" +
					"select sp.*,  case when uk.uk_times is null then 0 else uk.uk_times end eam_uk_times,\n"
					+"case when sp.scrap_warn_days=0 then 0 else sp.scrap_warn_days-sp.eam_total_days end eam_remain_days from sp\n"
					+"left join (select org_code,ref_code,count(*) uk_times from eam_uk_hd uk where uk_cyc_type in (2,3,4,5,6) and uk.eam_model_src =3 and uk.uk_stat = 3 group by uk.ref_code,org_code) uk on uk.org_code =sp.org_code and uk.ref_code=sp.spare_code\n"
					+"where 1=1 and ( sp.eam_remain_times<=:eam_remain_times or (sp.scrap_warn_days-sp.eam_total_days)<=:eam_remain_days)\n");
			return sql.toString();
		});
		this.setTableName("bs_spare");
	}

	@Override
	protected void beforeSelect(final SelectParams selectParams,final DataRow fixedParams){
		Date now = this.masterDaoHelper.getServerDateTime();
		SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
		fixedParams.setString("date",sf.format(now));
		// Defaults used when the caller sends no condition for these fields.
		fixedParams.setObject("eam_remain_times",50);
		fixedParams.setObject("eam_remain_days",10000);
		// The threshold fields are not bs_spare columns, so their conditions are moved into named
		// parameters. Each group is then removed from selectParams so it is not also added as a
		// WHERE filter. Only one condition per field is read, and a value that is not an integer
		// makes Integer.valueOf throw.
		Collection<ConditionDto> aList = selectParams.getConditionDto("eam_remain_times");
		Collection<ConditionDto> bList = selectParams.getConditionDto("eam_remain_days");
		if(!aList.isEmpty()){
			ConditionDto conditionDto = CoreUtils.getAnyOne(aList);
			fixedParams.setObject("eam_remain_times",Integer.valueOf(conditionDto.getCondition().getValue().toString()));
			selectParams.remove(conditionDto.getGroup());
		}
		if(!bList.isEmpty()){
			ConditionDto conditionDto = CoreUtils.getAnyOne(bList);
			fixedParams.setObject("eam_remain_days",Integer.valueOf(conditionDto.getCondition().getValue().toString()));
			selectParams.remove(conditionDto.getGroup());
		}
	}
}
