/*
 * Lists devices that have repair orders, together with their average repair duration. The provider
 * adds a database-specific average-seconds expression and the fixed remainder of the query to the
 * constructor's prefix. beforeSelect binds the organisation list and the server time used for open
 * repairs. afterSelect formats the average as days, hours, minutes and seconds.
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

import java.text.SimpleDateFormat;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@DataModel("eam/eamEquipmentAvgFaultRepairTimeQuery")
public class EamEquipmentAvgFaultRepairTimeQueryModel extends QueryDataModel {

	@Autowired
	protected MasterDaoHelper masterDaoHelper;

	@Autowired
	protected BsService service;

	public EamEquipmentAvgFaultRepairTimeQueryModel() {

		this.setModelCode("eam_equipment_avg_fault_repair_time_query");

		this.setTableName("bs_dev");// 设置主表名

		this.setBaseSelectSql("with temp_rp as(\n" + "select org_code ,ref_code dev_code,\n ");
		// temp_rp averages repair seconds per org and device over eam_rp rows with eam_model_src
		// 1. An open repair (no rk_pedate) counts up to now, using sysdate on Oracle and :time1 on
		// the others, and any other database throws UnsupportedDbException.
		this.setBaseSelectSqlProvider(eventObject -> {
			StringBuilder stringBuilder = new StringBuilder(getBaseSelectSql());
			// 按数据库类型拼接平均维修耗时（秒）
			if (configHelper.getDatabaseType() == DatabaseType.ORACLE) {
				stringBuilder.append("avg(round(to_number((case when rk_pedate is null then sysdate else rk_pedate end) - created_date)*24*60*60)) as rp_avg_time \n");
			} else if (configHelper.getDatabaseType() == DatabaseType.POSTGRESQL) {
				stringBuilder.append("avg(round(extract(epoch from (case when rk_pedate is null then :time1 else rk_pedate end) - created_date)::numeric,0)) as rp_avg_time \n");
			} else if (configHelper.getDatabaseType() == DatabaseType.DM) {
				stringBuilder.append("avg(datediff(second,created_date, case when rk_pedate is null then :time1 else rk_pedate end)) as rp_avg_time \n");
			} else {
				throw new UnsupportedDbException(configHelper.getDatabaseType());
			}
			stringBuilder.append("from eam_rp r where r.eam_model_src =1 \n" + "and r.org_code in(:org_power_list) \n"
					+ "$[r.org_code=org_code]\n"//
					+ "$[r.ref_code=dev_code]\n"//
					+ "$[r.eam_model_code=dmd_code]\n"//
					+ "group by r.org_code ,r.ref_code \n" + ") \n"
					+ "select '' eam_rp_avg_time,d.*,rp.rp_avg_time ,md.dmd_name,r.org_name ,vcn.created_name,vun.updated_name\n" + "from  temp_rp rp \n"
					+ "left join bs_dev d on rp.org_code=d.org_code and rp.dev_code=d.dev_code\n" + "left join bs_dev_md md on md.org_code =d.org_code and md.dmd_code =d.dmd_code \n"
					+ "left join ims_org r on r.org_code =d.org_code \n" + "left join vi_created_name vcn on vcn.user_code = d.created_by \n"
					+ "left join vi_updated_name vun on vun.user_code = d.updated_by \n" + "where 1=1\n" + " and d.dev_stat in (1,2,3,4,5,7,9) \n");
			return stringBuilder.toString();
		});

		this.setCheckOrgAuthority("n");// 不校验人员组织权限，因为权限控制通过传递参数手动处理了
	}

	@Override
	protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
		super.beforeSelect(selectParams, fixedParams);
		// This list is the only organisation restriction, since the constructor turns off the
		// framework check.
		fixedParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));// 组织权限
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// PostgreSQL and DM read time1 for open repairs, so it must be bound before the query
		// runs; every row uses the same instant.
		fixedParams.setDate("time1", masterDaoHelper.getServerDateTime());

		if (StringUtils.isEmpty(selectParams.getOrderBy()))
			selectParams.setOrderBy("org_code asc,dev_code asc");// 默认按照组织+设备排序，注意仅仅加一个排序到orderBy中，而不要破坏原orderBy
	}

	@Override
	protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {
		if (!"mainlist".equals(selectParams.getSelectModel()))
			return;
		for (DataRow row : dataTable.getRows()) {
			// rp_avg_time is passed on as whole seconds.
			String s = service.convertToDayHourMinutesSecond(row.getLong("rp_avg_time"));
			row.setString("eam_rp_avg_time", s);
		}
	}
}
