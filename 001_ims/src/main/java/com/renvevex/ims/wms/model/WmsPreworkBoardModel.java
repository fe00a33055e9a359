/*
 * Shows production orders whose SKU-tracked materials need pre-work and have not yet received the
 * full required quantity, starting from a chosen cutoff date. The constructor stores SQL that
 * stops inside an open where clause. The SQL provider finishes it with a time comparison written
 * for the database in use, then adds the issued-quantity CTE and the final select. beforeSelect
 * binds the permitted org list, :date1, :pre_date and, except on Oracle, :date2. It also takes the
 * pre_day screen condition out of the query and turns it into the cutoff date.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.exception.UnsupportedDbException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import java.util.Collection;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

@DataModel("wms/wmsPreworkBoard")
public class WmsPreworkBoardModel extends QueryDataModel {

	/**
	 * Supplies the server time used for every date parameter in beforeSelect.
	 */
	@Autowired
	private MasterDaoHelper masterDaoHelper;

	public WmsPreworkBoardModel() {

		this.setModelCode("wms_prework_Board");

		//@formatter:off
		this.setBaseSelectSql("with tmp_mn as (\n"
				+ "select a.org_code,a.mo_code,a.p_qty,a.prod_code,b.pl_code,b.pbdate,c.mtrl_code,d.mtrl_name,d.mtrl_desc,c.sku_code,sum( c.sku_mn_qty ) sku_mn_qty\n"
				+ "from bs_mo a\n"
				+ "inner join bs_mo_sched b on b.org_code =a.org_code and a.mo_code = b.mo_code\n"
				+ "inner join bs_mn_opts c on c.org_code =a.org_code and a.mo_code = c.mn_code \n"
				+ "inner join bs_mtrl d on a.org_code=d.org_code and c.mtrl_code=d.mtrl_code and d.is_use_sku='y'\n"
				+ "where a.org_code in (:org_power_list)\n"
				+ "and a.mo_stat in (1,5)\n"
				+ "and a.mtrl_mp_stat in (0,1) \n"
				+ "and a.is_prochk = 'y'\n"
				+ "and a.is_cancel = 'n'\n"
				+ "and c.sku_mn_qty > 0\n"
				+ "and c.sku_code is not null \n"
				+ "group by a.org_code,a.mo_code,a.p_qty,a.prod_code,b.pl_code,b.pbdate,c.mtrl_code,d.mtrl_name,d.mtrl_desc,c.sku_code \n"
				+ "),\n"
				+ "tmp_premn as (\n"
				+ "select distinct a.*,case when d.mpwork_ftime>0 then d.mpwork_ftime else 0 end mpwork_ftime,cb.mpwork_code ,cb.mpwork_desc \n"
				+ "from tmp_mn a \n"
				+ "inner join bs_mtrl_sku_dt bt on bt.org_code =a.org_code and a.mtrl_code =bt.mtrl_code and a.sku_code = bt.sku_code\n"
				+ "inner join bs_sku_type_hd hd on hd.org_code =a.org_code and hd.sku_type_code=bt.sku_type_code and hd.sku_type_spcl=2\n"
				+ "inner join bs_mpwork cb on cb.org_code =a.org_code and bt.sku_type_value = cb.mpwork_code\n"
				+ "left join bs_mtrl_prework d on d.org_code =a.org_code and a.prod_code = d.prod_code and a.mtrl_code = d.mtrl_code and a.sku_code = d.sku_code \n"
				+ "and d.is_valid = 'y'\n"
				+ "where a.pbdate <=:pre_date and \n");

		// The base SQL ends with an open "where ... and", so this provider must append exactly one
		// DB-specific condition and then close tmp_premn. Any other database type throws.
		this.setBaseSelectSqlProvider(eventObject->{
			// Starts from the stored base SQL on each call, so the database-specific text is never
			// added twice.
			StringBuilder stringBuilder = new StringBuilder(this.getBaseSelectSql());
			if (this.configHelper.getDatabaseType() == DatabaseType.ORACLE) {
				// Compares pre-work time with the hours until pbdate, using the database clock
				// sysdate. For example, pbdate 5 hours ahead gives 0.2083 days, then 300 minutes,
				// then 5. The row is kept if mpwork_ftime is at least 5. Rows without a positive
				// mpwork_ftime compare 0 >= 0 and always pass.
				stringBuilder.append(" case when d.mpwork_ftime>0 then d.mpwork_ftime else 0 end >= case when d.mpwork_ftime>0 then round(to_number(a.pbdate - sysdate)*24*60)/60 else 0 end \n");

			} else if (this.configHelper.getDatabaseType() == DatabaseType.POSTGRESQL) {
				// Uses the bound server time :date2 instead of the database clock. For example,
				// 9000 seconds rounds and divides by 3600 to give 2.5 hours.
				stringBuilder.append(" case when d.mpwork_ftime>0 then d.mpwork_ftime else 0 end >= case when d.mpwork_ftime>0 then round(extract(epoch from a.pbdate - :date2)::numeric,0)/3600 else 0 end \n");

			} else if (this.configHelper.getDatabaseType() == DatabaseType.DM) {
				// Measures seconds from :date2 to pbdate through DM's datediff, then converts them
				// to hours like the PostgreSQL branch.
				stringBuilder.append(" case when d.mpwork_ftime>0 then d.mpwork_ftime else 0 end >= case when d.mpwork_ftime>0 then datediff(second,:date2, a.pbdate)/3600 else 0 end  \n");

			} else {
				throw new UnsupportedDbException(this.configHelper.getDatabaseType());
			}

			// Closes tmp_premn. tmp_bl sums lpn_init_qty minus bk_qty per order, material and SKU,
			// over LPNs out since :date1 that belong to tmp_mn lines. The final select keeps only
			// lines where sku_mn_qty exceeds the issued quantity, treating none as 0. For example,
			// 100 required and 60 issued is shown, while 100 issued is dropped. row_number gives
			// each row a string global_id.
			stringBuilder.append("),\n"
					+ "tmp_bl as (\n"
					+ "select org_code,mn_code mo_code,mtrl_code,sku_code,sum( lpn_init_qty - bk_qty ) mp_qty\n"
					+ "from bs_mn_lpn a\n"
					+ "where a.mn_out_date>=:date1 \n"
					+ "and exists(select 1 from tmp_mn x where a.org_code=x.org_code and a.mn_code=x.mo_code and a.mtrl_code=x.mtrl_code and a.sku_code=x.sku_code)\n"
					+ "group by org_code,mn_code,mtrl_code,sku_code\n"
					+ ")\n"
					+ "select cast(row_number ()over(order by 1) as varchar(128)) global_id,a.*,case when b.mp_qty is null then 0 else b.mp_qty end mp_qty,c.mtrl_name prod_name,c.mtrl_desc prod_desc,d.pl_name\n"
					+ "from tmp_premn a \n"
					+ "left join tmp_bl b on a.org_code=b.org_code and a.mo_code=b.mo_code and a.mtrl_code=b.mtrl_code and a.sku_code=b.sku_code\n"
					+ "inner join bs_mtrl c on a.org_code=c.org_code and a.prod_Code=c.mtrl_code\n"
					+ "left join bs_pl d on a.org_code=d.org_code and a.pl_Code=d.pl_code \n"
					+ "where a.sku_mn_qty>case when b.mp_qty is null then 0 else b.mp_qty end \n");

			return stringBuilder.toString();
		});

		this.setTableName("bs_mo");
	}

	@Override
	protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
		// Restricts tmp_mn to the orgs the user may select from.
		fixedParams.setObject("org_power_list", this.authorityHelper.getWhereOrgList("select"));

		// Only the PostgreSQL and DM fragments reference :date2, so Oracle does not bind it.
		if (this.configHelper.getDatabaseType() != DatabaseType.ORACLE) {
			fixedParams.setObject("date2", this.masterDaoHelper.getServerDateTime());
		}

		// 计算近六个月前的日期
		fixedParams.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));

		Date now = masterDaoHelper.getServerDateTime();
		// Looks 3 days ahead unless the screen supplies pre_day.
		int days = 3;
		//截止日期
		Collection<ConditionDto> aList = selectParams.getConditionDto("pre_day");
		// pre_day is not a column. One of its conditions is parsed as a whole number of days, and
		// its group is removed so it is not applied as a filter. A value that is not a number
		// makes parseInt throw.
		if (!aList.isEmpty()) {
			ConditionDto conditionDto = CoreUtils.getAnyOne(aList);
			days = Integer.parseInt(conditionDto.getCondition().getValue().toString());
			selectParams.remove(conditionDto.getGroup());
		}
		// Orders with pbdate on or before now plus the chosen days qualify. With the default of 3,
		// that means anything starting within the next three days or already past its start.
		Date startDate = DateTimeUtils.addDays(now, days);
		fixedParams.setDate("pre_date", startDate);

	}

}
