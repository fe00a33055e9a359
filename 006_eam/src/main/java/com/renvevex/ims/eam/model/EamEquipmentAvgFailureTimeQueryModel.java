/*
 * Lists devices with a mean-time-between-failures figure derived from their repair orders. On each
 * select, the provider adds a database-specific total-repair-seconds expression and the rest of
 * the query to the constructor's SQL prefix. beforeSelect binds the organisation list, the server
 * time used for open repairs and a default sort. afterSelect then computes eam_mtbf per row from
 * the aggregated counts.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.exception.UnsupportedDbException;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@DataModel("eam/eamEquipmentAvgFailureTimeQuery")
public class EamEquipmentAvgFailureTimeQueryModel extends QueryDataModel {

	@Autowired
	protected MasterDaoHelper masterDaoHelper;

	@Autowired
	protected BsService service;

	public EamEquipmentAvgFailureTimeQueryModel() {

		this.setModelCode("eam_equipment_avg_failure_time_query");

		this.setTableName("bs_dev");// 设置主表名

		this.setBaseSelectSql(
						"with temp_rp as("
						+ "\nselect a.* from (\nselect org_code ,eam_model_code dmd_code,ref_code,ref_code dev_code,count(1) rp_times , sum(case when rk_pedate is null then 1 else 0 end) on_rp,\n ");
		// temp_rp counts each device's repair orders with eam_model_src 1, counts the open ones
		// (no rk_pedate), and sums their seconds, measuring open repairs up to now. Oracle uses
		// sysdate, PostgreSQL and DM use the :current_date value bound in beforeSelect, and any
		// other database throws UnsupportedDbException.
		this.setBaseSelectSqlProvider(eventObject -> {
			StringBuilder stringBuilder = new StringBuilder(getBaseSelectSql());
			// 按数据库类型拼接维修累计耗时（秒）
			if (configHelper.getDatabaseType() == DatabaseType.ORACLE){
			    stringBuilder.append(" sum(round(to_number((case when rk_pedate is null then sysdate else rk_pedate end) - created_date)*24*60*60)) as rp_second_time \n");
			}else if (configHelper.getDatabaseType() == DatabaseType.POSTGRESQL){
			    stringBuilder.append(" sum(round(extract(epoch from (case when rk_pedate is null then :current_date else rk_pedate end) - created_date)::numeric,0)) as rp_second_time \n");
			}else if (configHelper.getDatabaseType() == DatabaseType.DM){
			    stringBuilder.append(" sum(datediff(second,created_date, case when rk_pedate is null then :current_date else rk_pedate end)) as rp_second_time  \n");
			}else{
			    throw new UnsupportedDbException(configHelper.getDatabaseType());
			}
			stringBuilder.append(" from eam_rp r where 1=1 and r.eam_model_src =1 \n"
					+ "and r.org_code in(:org_power_list)  \n"
					+ "$[r.org_code=org_code]\n"//
					+ "group by org_code ,ref_code ,eam_model_code\n"
					+ ") a\n"//
					+ "where 1=1\n"//
					+ "$[a.dev_code=dev_code]\n"//
					+ "$[a.dmd_code=dmd_code]\n"//
					+ ") \n"
					+ "select '' eam_mtbf,d.*,rp.rp_times,rp.on_rp,rp.rp_second_time ,md.dmd_name,r.org_name ,vcn.created_name,vun.updated_name \n"
					+ "from bs_dev d \n"
					+ "left join bs_dev_md md on md.org_code =d.org_code and md.dmd_code =d.dmd_code \n"
					+ "left join temp_rp rp on rp.org_code=d.org_code and rp.dev_code=d.dev_code \n"
					+ "left join ims_org r on r.org_code =d.org_code \n"
					+ "left join vi_created_name vcn on vcn.user_code = d.created_by \n"
					+ "left join vi_updated_name vun on vun.user_code = d.updated_by \n"
					+ "where d.dev_stat in (1,2,3,4,5,7,9) \n"
					+ "$[d.org_code=org_code]\n"
					+ "$[d.dev_code=dev_code]\n"
					+ "$[d.dmd_code=dmd_code]");
			return stringBuilder.toString();
		});
	}

	@Override
	protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
		super.beforeSelect(selectParams, fixedParams);
		fixedParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
		fixedParams.setObject("current_date", masterDaoHelper.getServerDateTime());

		if (StringUtils.isEmpty(selectParams.getOrderBy()))
			selectParams.setOrderBy("org_code asc,dev_code asc");
	}

	@Override
	protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {
		// Only the mainlist select model gets the calculation; other models keep the empty
		// eam_mtbf.
		if (!"mainlist".equals(selectParams.getSelectModel()))
			return;
		for (DataRow row:dataTable.getRows()) {
			// 存在未完成的维修单
			if (row.isNotNull("on_rp")&&row.getInt("on_rp")>=1) {
				// With open repairs, the device age in seconds is split evenly over the repair
				// count: a device created 864000 s ago with 2 repairs gives 432000 s.
				long currentTime = masterDaoHelper.getServerDateTime().getTime();
				long createdDate = row.getDate("created_date").getTime();
				long mtbf = (currentTime -createdDate)/1000/row.getLong("rp_times");
				String s = service.convertToDayHourMinutesSecond(mtbf);
				row.setString("eam_mtbf",s);
			} else if (row.existsAndNotEmpty("on_rp")){
				// 有维修记录且均已完成
				long currentTime = masterDaoHelper.getServerDateTime().getTime();
				long createdDate = row.getDate("created_date").getTime();
				// When all repairs are closed, this reduces to (age minus repair seconds) divided
				// by (rp_times plus 1) in integer arithmetic. For example, an age of 864000 s with
				// 64000 s repairing and 3 repairs gives 3 × 800000 / 12 = 200000 s.
				long mtbf = row.getLong("rp_times")*((((currentTime -createdDate)/1000))- row.getLong("rp_second_time"))/(row.getLong("rp_times")*(row.getLong("rp_times")+1));
				String s = service.convertToDayHourMinutesSecond(mtbf);
				row.setString("eam_mtbf",s);
			}else {
				// 无维修记录，取设备创建至今的时长
				long currentTime = masterDaoHelper.getServerDateTime().getTime();
				long createdDate = row.getDate("created_date").getTime();
				// With no joined repair data, the whole age since created_date is reported.
				long mtbf = (currentTime -createdDate)/1000;
				String s = service.convertToDayHourMinutesSecond(mtbf);
				row.setString("eam_mtbf",s);
			}
		}
	}
}
