/*
 * Creates, reschedules and activates maintenance plan headers in eam_uk_hd for devices, and copies
 * a model's item list into eam_uk_dt. dealBatchSetSingle and genSingleDevSpotCheck get a uk_code
 * from bsService, insert the header with status 0, log it through eamUkComService and then call
 * saveEamUkDt. changeUkDevSingleStat later moves a header from status 0 to 1, and calls
 * saveEamUkDt if that header still has no items. queryEamUkDevPlan reads the headers whose planned
 * start falls in a given week.
 */
package com.renvevex.ims.common.service.eam.devmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.eam.EamUkComService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class EamUkDevPlanService extends BaseService {
	/**
	 * Receives a log entry after each header write, tagged "a" after an insert and "m" after an
	 * update.
	 */
	@Autowired
	private EamUkComService eamUkComService;
	/**
	 * Issues new uk_code values from the EAM_UK_CODE numbering rule for the given org_code.
	 */
	@Autowired
	private BsService bsService;
	/**
	 * Turns the cycle-type number into its display name for the error message in
	 * dealBatchSetSingle.
	 */
	@Autowired
	protected ColumnMapHelper columnMapHelper;

	// 查询周计划
	public DataRow queryEamUkDevPlan(DataRow params) {
		// Writes aeam_model_src, date1 and date2 into the caller's params, so the passed row is
		// changed by this call. The week bounds come from CoreUtils for the given year and week
		// number.
		DataRow result = DataRowImpl.create();
		// 设备维护保养自动生成的时候，eam_model_src传的1
		params.setInt("aeam_model_src", 1);
		int yearNum = params.getInt("ayear");
		int wkNum = params.getInt("wk");
		Date date1 = CoreUtils.getWeekStartDate(yearNum, wkNum);
		Date date2 = CoreUtils.getWeekEndDate(yearNum, wkNum);

		params.setDate("date1", date1);
		params.setDate("date2", date2);

		// Filters on org_code, dev_code and source 1, so params must also carry org_code and
		// dev_code. It keeps headers with uk_pbdate >= date1 and < date2, so a start equal to
		// date2 is excluded.
		String selectSql = ""
				+ "select w.global_id,w.org_code,w.uk_code,w.uk_cyc_type,w.ref_code,w.eam_model_code,w.uk_pbdate,w.uk_pedate,w.rk_pbdate,w.rk_pedate,w.uk_user,w.uk_rs,w.pir,w.pre_day,w.uk_stat,w.stop_ts,w.stop_pts,w.is_sick,w.plan_type,w.eam_model_src\n"
				+ ",w.remark,w.created_by,w.created_date,w.updated_by,w.updated_date \n"
				+ ",md.dmd_code,md.dmd_name,md.dmd_type,p.pl_code,p.pl_name,ims_org.org_name,d.dev_code,d.dev_name \n"
				+ " from eam_uk_hd w \n" + " left join ims_org on w.org_code = ims_org.org_code\n"
				+ " left join vi_created_name on w.created_by=vi_created_name.user_code\n"
				+ " left join vi_updated_name on w.updated_by=vi_updated_name.user_code\n"
				+ " left join bs_dev d on d.org_code =w.org_code and d.dev_code=w.ref_code \n"
				+ " left join bs_dev_md md on md.org_code=d.org_code and d.dmd_code=md.dmd_code \n"
				+ " left join bs_pl p on p.org_code =d.org_code and d.pl_code=p.pl_code \n"
				+ " where w.org_code=:org_code \n" + " and w.ref_code=:dev_code\n"
				+ " and w.eam_model_src=:aeam_model_src \n" + " and w.uk_pbdate>=:date1 and w.uk_pbdate<:date2 \n"
				+ " order by w.uk_pbdate ";

		DataTable dsWoHd = masterDaoHelper.select(selectSql, params);
		result.setObject("data", dsWoHd);
		return result;

	}

	// 批量生成项目
	@MasterTransactional
	public DataRow dealBatchSetSingle(DataRow inParams, List<DataRowImpl> dsHdList, DataRow dsRefRow) {
		// Only entries of dsHdList with the same org_code, ref_code and uk_cyc_type as dsRefRow
		// and auk_cyc_type are acted on. auk_cyc_type and dsRefRow's org_code must be present,
		// because equals is called on them.
		DataRow result = DataRowImpl.create();
		Integer aukCycType = inParams.getInt("auk_cyc_type");
		int yearNum = inParams.getInt("year");
		int wkNum = inParams.getInt("week");

		String refCode = dsRefRow.getString("ref_code");
		// 存在+（存在已执行或已生成项目-更新）
		List<DataRowImpl> dsSubHdList = new ArrayList<>();

		for (DataRowImpl dsHdRow : dsHdList) {
			boolean flag = dsRefRow.getString("org_code").equals(dsHdRow.getString("org_code"))
					&& dsRefRow.getString("ref_code").equals(dsHdRow.getString("ref_code"))
					&& aukCycType.equals(dsHdRow.getInt("uk_cyc_type"));
			if (flag) {
				dsSubHdList.add(dsHdRow);
			}
		}

		// Any matching header already past status 0 aborts the whole call before anything is
		// written. For example, two matches with uk_stat 0 and 1 raise eam.msg.0093 with the ref
		// code, year, week and cycle name.
		long hasDealUk = dsSubHdList.stream().filter(e -> e.getInt("uk_stat") != 0).count();
		if (hasDealUk > 0) {
			throw new BusinessException(messageHelper.getAsFormat("eam.msg.0093",
					new Object[] { refCode, yearNum, wkNum, columnMapHelper.getColumnValueName("uk_cyc_type", aukCycType) }));
		}

		// With no matching header, the device is checked first, then a new header is inserted with
		// status 0 and its items are copied from the model.
		if (dsSubHdList == null || dsSubHdList.size() == 0) {
			checkDevOfBatchSet(inParams, dsRefRow);
			
			// 获取项目号
			DataRow insertRow = DataRowImpl.create();
			DataRow params = new DataRowImpl();
			params.setString("org_code", dsRefRow.getString("org_code"));
			params.setString("dn_rule_code", "EAM_UK_CODE");
			String ukCode = bsService.createCode(params);
			insertRow.setString("uk_code", ukCode);

			insertRow.setString("org_code", dsRefRow.getString("org_code"));
			insertRow.setString("ref_code", dsRefRow.getString("ref_code"));
			insertRow.setString("eam_model_code", dsRefRow.getString("eam_model_code"));
			insertRow.setInt("uk_cyc_type", aukCycType);
			insertRow.setDate("uk_pbdate", inParams.getDate("auk_pbdate"));
			insertRow.setDate("uk_pedate", inParams.getDate("auk_pedate"));
			insertRow.setInt("pir", inParams.getInt("apir"));
			insertRow.setInt("pre_day", inParams.getInt("apre_day"));
			insertRow.setInt("plan_type", 1);
			insertRow.setInt("eam_model_src", 1);
			insertRow.setInt("uk_rs", 0);
			insertRow.setInt("uk_stat", 0);
			insertRow.setObject("stop_ts", 0);
			insertRow.setObject("stop_pts", 0);
			insertRow.setString("is_sick", "n");

			masterDaoHelper.insertTable("eam_uk_hd", insertRow);
			eamUkComService.insertLog(insertRow, insertRow, "a");
			// 插入从表数据
			DataRow ukDtParams = DataRowImpl.create();
			ukDtParams.setString("uk_code", ukCode);
			ukDtParams.setString("org_code", dsRefRow.getString("org_code"));
			// The device's eam_model_code serves as the dmd_code that selects items from
			// eam_dev_mt_pj.
			ukDtParams.setString("dmd_code", dsRefRow.getString("eam_model_code"));
			ukDtParams.setInt("uk_cyc_type", aukCycType);
			this.saveEamUkDt(ukDtParams);
		} else {
			// Matching headers, all at status 0 here, are rescheduled rather than duplicated. Each
			// gets the new start and end dates, pre_day and pir, with its listed values passed
			// under old_ keys. Its eam_uk_dt items are not touched.
			for (DataRowImpl dsSubHdRow : dsSubHdList) {

				DataRow updateRow = DataRowImpl.create();
				updateRow.setObject("old_org_code", dsRefRow.getObject("org_code"));
				updateRow.setObject("old_uk_code", dsSubHdRow.getObject("uk_code"));

				updateRow.setObject("old_uk_pbdate", dsSubHdRow.getObject("uk_pbdate"));
				updateRow.setObject("old_uk_pedate", dsSubHdRow.getObject("uk_pedate"));
				updateRow.setObject("old_pre_day", dsSubHdRow.getObject("pre_day"));
				updateRow.setObject("old_pir", dsSubHdRow.getObject("pir"));

				updateRow.setObject("org_code", dsRefRow.getObject("org_code"));
				updateRow.setObject("uk_code", dsSubHdRow.getObject("uk_code"));
				updateRow.setObject("uk_pbdate", inParams.getObject("auk_pbdate"));
				updateRow.setObject("uk_pedate", inParams.getObject("auk_pedate"));
				updateRow.setObject("pre_day", inParams.getObject("apre_day"));
				updateRow.setObject("pir", inParams.getObject("apir"));

				masterDaoHelper.updateTable("eam_uk_hd", updateRow);
				eamUkComService.insertLog(updateRow, updateRow, "m");
			}
		}

		return result;
	}

	/**
	 * Looks up the bs_dev row for dsRefRow's org_code and ref_code through checkHelper.checkData,
	 * then hands it to checkStat with dev_stat and the values 1, 2 and 3. It runs only when a new
	 * header is about to be created.
	 */
	private void checkDevOfBatchSet(DataRow inParams, DataRow dsRefRow) {
		DataRow devParam = DataRowImpl.create();
		devParam.setObject("org_code", dsRefRow.getString("org_code"));
		devParam.setObject("dev_code", dsRefRow.getString("ref_code"));
		DataRow devRow = checkHelper.checkData("bs_dev", devParam, 9L);
		checkHelper.checkStat(devRow, "dev_code", "dev_stat",
				new int[] { 1, 2, 3 });
		
	}

	/**
	 * 新增或更新时，将eam_dev_mt_pj的内容拷贝到eam_uk_dt中
	 * 
	 * @param inParams
	 * @return
	 */
	@MasterTransactional
	public DataRow saveEamUkDt(DataRow inParams) {
		// Copies every eam_dev_mt_pj item for org_code, dmd_code and uk_cyc_type into eam_uk_dt
		// under uk_code, so inParams must hold all four keys. Three items get seq 1, 2 and 3. With
		// none, nothing is inserted and the empty result is still returned.
		DataRow result = DataRowImpl.create();

		String orgCode = inParams.getString("org_code");
		String ukCode = inParams.getString("uk_code");
		inParams.getString("dmd_code");
		int ukCycType = inParams.getInt("uk_cyc_type");
		String selectSql = "select pj_code,pj_name,uk_mtd,uk_std from eam_dev_mt_pj where org_code=:org_code and dmd_code=:dmd_code and uk_cyc_type=:uk_cyc_type ";
		DataTable dsPj = masterDaoHelper.select(selectSql, inParams);
		if (!dsPj.isEmpty()) {
			int seq = 1;
			for (DataRowImpl dsPjRow : dsPj.getRows()) {
				DataRow insertRow = DataRowImpl.create();
				insertRow.setObject("org_code", orgCode);
				insertRow.setObject("uk_code", ukCode);
				insertRow.setObject("seq", seq);
				insertRow.setObject("uk_cyc_type", ukCycType);
				insertRow.setObject("pj_code", dsPjRow.getObject("pj_code"));
				insertRow.setObject("pj_name", dsPjRow.getObject("pj_name"));
				insertRow.setObject("uk_mtd", dsPjRow.getObject("uk_mtd"));
				insertRow.setObject("uk_std", dsPjRow.getObject("uk_std"));
				// 保养项目
				insertRow.setObject("pj_type", 0);
				// 未执行
				insertRow.setObject("uk_dev_stat", 0);
				// 点检保养部件
				insertRow.setObject("uk_dpart", BigDecimal.ZERO);
				masterDaoHelper.insertTable("eam_uk_dt", insertRow);
				seq++;
			}
		}

		return result;
	}

	// 将项目状态由0改为1，并在缺少明细时补齐明细
	@MasterTransactional
	public DataRow changeUkDevSingleStat(DataRow dsHdRow, DataRow comParam) {
		DataRow result = DataRowImpl.create();
		// The update names old_uk_stat 0 next to old_org_code and old_uk_code, so it targets a
		// header still at status 0. The log gets dsHdRow as the before row and updateRow as the
		// after row.
		DataRow updateRow = DataRowImpl.create();
		updateRow.setObject("old_org_code", dsHdRow.getObject("org_code"));
		updateRow.setObject("old_uk_code", dsHdRow.getObject("uk_code"));
		updateRow.setObject("old_uk_stat", 0);
		updateRow.setObject("uk_stat", 1);
		masterDaoHelper.updateTable("eam_uk_hd", updateRow);
		eamUkComService.insertLog(dsHdRow, updateRow, "m");

		// Items are copied only when the header has none, so repeated calls add nothing once items
		// exist. dsHdRow goes straight to saveEamUkDt, so it must also carry dmd_code and
		// uk_cyc_type.
		String ukDtSql = "select 1 from eam_uk_dt where org_code=:org_code and uk_code=:uk_code ";
		boolean flag = masterDaoHelper.hasData(ukDtSql, dsHdRow);
		if(!flag) {
			this.saveEamUkDt(dsHdRow);			
		}
		
		return result;
	}

	/**
	 * 单台设备生成点检项目
	 * 
	 * @param dsRefRow
	 * @param comParam
	 * @return
	 */
	@MasterTransactional
	public DataRow genSingleDevSpotCheck(DataRow dsRefRow, DataRow comParam) {
		
		// Inserts a new header with cycle type 1, pir 4 and pre_day 0, running from comParam's now
		// to its date2, without looking at existing headers or device status. Its items then come
		// from the model named by eam_model_code.
		DataRow result = DataRowImpl.create();
		DataRow insertRow = DataRowImpl.create();
		
		DataRow params = new DataRowImpl();
		params.setString("org_code", dsRefRow.getString("org_code"));
		params.setString("dn_rule_code", "EAM_UK_CODE");
		String ukCode = bsService.createCode(params);
		insertRow.setString("uk_code", ukCode);
		insertRow.setString("org_code", dsRefRow.getString("org_code"));
		insertRow.setString("ref_code", dsRefRow.getString("ref_code"));
		insertRow.setString("eam_model_code", dsRefRow.getString("eam_model_code"));
		insertRow.setInt("uk_cyc_type", 1);
		insertRow.setDate("uk_pbdate", comParam.getDate("now"));
		insertRow.setDate("uk_pedate", comParam.getDate("date2"));
		
		insertRow.setInt("pir", 4);
		insertRow.setInt("pre_day", 0);
		insertRow.setInt("plan_type", 1);
		insertRow.setInt("eam_model_src", 1);
		insertRow.setInt("uk_rs", 0);
		insertRow.setInt("uk_stat", 0);
		insertRow.setObject("stop_ts", 0);
		insertRow.setObject("stop_pts", 0);
		insertRow.setString("is_sick", "n");

		masterDaoHelper.insertTable("eam_uk_hd", insertRow);
		eamUkComService.insertLog(insertRow, insertRow, "a");
		// 插入从表数据
		DataRow ukDtParams = DataRowImpl.create();
		ukDtParams.setString("uk_code", ukCode);
		ukDtParams.setString("org_code", dsRefRow.getString("org_code"));
		ukDtParams.setString("dmd_code", dsRefRow.getString("eam_model_code"));
		ukDtParams.setInt("uk_cyc_type", 1);
		this.saveEamUkDt(ukDtParams);
		
		return result;
	}

}
