package com.renvevex.ims.common.service.mas.wpmanage;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MasLbScanSubmitService extends BaseService {

	@Autowired
	private BsService bsService;

	@Autowired
	private BsPhasePrmService bsPhasePrmService;

	public void jobBoxLb(DataRow params) {
		// 未开启作业箱
		if (!params.exists("job_list")) {
			return;
		}
		Date curDate = this.masterDaoHelper.getServerDateTime();
		DataTable jobTable = (DataTable) params.getObject("job_list", DataTable.class);
		DataRow moInfo = (DataRow) params.getObject("mo_info", DataRow.class);
		DataRow wpInfo = (DataRow) params.getObject("wp_info", DataRow.class);
		for (int i = 0; i < jobTable.size(); i++) {
			DataRow jobDt = jobTable.get(i);
			// 作业数量
			BigDecimal jobPassQty = jobDt.getNumeric("lbwp_pass_qty");
			BigDecimal jobBadQty = jobDt.getNumeric("lbwp_bad_qty");
			BigDecimal jobIwQty = jobDt.getNumeric("lbwp_iw_qty");
			BigDecimal jobPwQty = jobDt.getNumeric("lbwp_pw_qty");
			BigDecimal jobQcQty = jobDt.getNumeric("lbwp_qc_qty");
			BigDecimal nowJobQty = jobDt.getNumeric("lbwp_now_job_qty");
			BigDecimal jobReportQty = NumberUtils.add(jobPassQty, jobBadQty, jobIwQty, jobPwQty, jobQcQty);
			BigDecimal newUnCmpQty = BigDecimal.ZERO;
			String isFinish = "n";
			DataRow masMoJobDtTemp = null;
			// 作业箱记录
			if (!jobDt.exists("cur_job_lb") || !"y".equals(moInfo.getString("use_job_lb"))
					|| wpInfo.getString("is_tf_lb").equals("y")
					|| 2 == wpInfo.getInt("wp_kind")) {
				// 判断工单批是否完工
				if (NumberUtils.lessEqual(jobDt.getNumeric("uncmp_qty"), jobReportQty)) {
					isFinish = "y";
				}
			} else {
				// 报工作业箱
				DataTable lbList = (DataTable) jobDt.getObject("cur_job_lb", DataTable.class);
				for (int j = 0; j < lbList.size(); j++) {
					DataRow lb = lbList.get(j);
					DataRow lbUp = new DataRowImpl();
					DataRow lbKey = new DataRowImpl();
					lbKey.setString("org_code", lb.getString("org_code"));
					lbKey.setString("mo_job_dt_code", jobDt.getString("mo_job_dt_code"));
					lbKey.setString("lb_code", lb.getString("lb_code"));
					DataRow jobLbRow = this.checkHelper.checkData("mas_mo_job_lb", lbKey, 1L);
					BigDecimal passQty = lb.getNumeric("lbwp_pass_qty");
					BigDecimal badQty = lb.getNumeric("lbwp_bad_qty");
					BigDecimal iwQty = lb.getNumeric("lbwp_iw_qty");
					BigDecimal pwQty = lb.getNumeric("lbwp_pw_qty");
					BigDecimal qcQty = lb.getNumeric("lbwp_qc_qty");
					BigDecimal reportQty = NumberUtils.add(passQty, badQty, iwQty, pwQty, qcQty);
					lbUp.setObject("real_stime", curDate);
					// lb_cmp_qty accumulates on the stored mas_mo_job_lb row. The other counters
					// below accumulate on the values in the input lb row.
					lbUp.setObject("lb_cmp_qty", NumberUtils.add(jobLbRow.getNumeric("lb_cmp_qty"), reportQty));
					lbUp.setObject("pass_qty", NumberUtils.add(lb.getNumeric("pass_qty"), passQty));
					lbUp.setObject("iw_qty", NumberUtils.add(lb.getNumeric("iw_qty"), iwQty));
					lbUp.setObject("pw_qty", NumberUtils.add(lb.getNumeric("pw_qty"), pwQty));
					lbUp.setObject("qc_qty", NumberUtils.add(lb.getNumeric("qc_qty"), qcQty));
					lbUp.setObject("ng_qty", NumberUtils.add(lb.getNumeric("ng_qty"), badQty));
					lbUp.setObject("lb_uncmp_qty", NumberUtils.subtract(lb.getNumeric("lb_uncmp_qty"), reportQty));

					// The current box quantity is cleared only when it is positive, and the old
					// value is kept beside it.
					if (NumberUtils.greater(lb.getNumeric("now_lb_job_qty"), BigDecimal.ZERO)) {
						lbUp.setObject("now_lb_job_qty", Integer.valueOf(0));
						lbUp.setObject("old_now_lb_job_qty", lb.getObject("now_lb_job_qty"));
					}
					// This writes mo_code and org_code into the caller's box row so it can serve
					// as the key for the mes_mo_lb_mas lookup.
					lb.setString("mo_code", jobDt.getString("mo_code"));
					lb.setString("org_code", jobDt.getString("org_code"));
					DataRow lbInfo = this.checkHelper.checkData("mes_mo_lb_mas", lb, 1L);
					boolean jobEnd = false;
					// A box is finished when its flow state is 1 or its pass quantity has reached
					// lb_qty.
					if (1 == lbInfo.getInt("wp_flow_stat")
							|| NumberUtils.lessEqual(lbInfo.getNumeric("lb_qty"), lbInfo.getNumeric("wp_pass_qty"))) {
						jobEnd = true;
					}
					if (jobEnd) {
						lbUp.setObject("lb_uncmp_qty", BigDecimal.ZERO);
						// A finished box contributes its whole remaining quantity from the input
						// row. An open box contributes only this report.
						newUnCmpQty = NumberUtils.add(newUnCmpQty, lb.getNumeric("lb_uncmp_qty"));
					} else {
						newUnCmpQty = NumberUtils.add(newUnCmpQty, reportQty);
					}
					if (jobEnd) {
						lbUp.setObject("lb_job_stat", Integer.valueOf(3));
					} else {
						lbUp.setObject("lb_job_stat", Integer.valueOf(2));
					}
					if (jobEnd) {
						lbUp.setObject("real_etime", curDate);
						lbUp.setObject("old_real_etime", lb.getObject("real_etime"));
					}
					lbUp.setObject("old_lb_cmp_qty", lb.getObject("lb_cmp_qty"));
					lbUp.setObject("old_pass_qty", lb.getObject("pass_qty"));
					lbUp.setObject("old_iw_qty", lb.getObject("iw_qty"));
					lbUp.setObject("old_pw_qty", lb.getObject("pw_qty"));
					lbUp.setObject("old_qc_qty", lb.getObject("qc_qty"));
					lbUp.setObject("old_ng_qty", lb.getObject("ng_qty"));
					lbUp.setObject("old_lb_uncmp_qty", lb.getObject("lb_uncmp_qty"));
					lbUp.setObject("old_lb_job_stat", lb.getObject("lb_job_stat"));
					lbUp.setObject("old_real_stime", lb.getObject("real_stime"));

					lbUp.setObject("old_lb_code", lb.getObject("lb_code"));
					lbUp.setObject("old_mo_job_dt_code", lb.getObject("mo_job_dt_code"));
					lbUp.setObject("old_org_code", lb.getObject("org_code"));

					BigDecimal ngQtyTemp = lb.getNumeric("ng_qty");
					BigDecimal iwQtyTemp = lb.getNumeric("iw_qty");
					BigDecimal pwQtyTemp = lb.getNumeric("pw_qty");
					BigDecimal lbQtyTemp = lbInfo.getNumeric("lb_qty");
					BigDecimal lbJobQty = NumberUtils.add(lbQtyTemp, pwQtyTemp, iwQtyTemp, ngQtyTemp);
					lbUp.setObject("old_lb_job_qty", lb.getObject("lb_job_qty"));
					lbUp.setObject("lb_job_qty", lbJobQty);
					lbUp.setObject("old_lb_uncmp_qty", lb.getObject("lb_uncmp_qty"));
					BigDecimal lbCmpQty = lb.getNumeric("lb_cmp_qty");
					// This replaces the lb_uncmp_qty set at 82 and 97, so the stored value is
					// always lb_job_qty minus the input lb_cmp_qty. For example, lb_qty 100 + pw 2
					// + iw 1 + ng 3 = 106, and 106 - 40 completed leaves 66.
					lbUp.setObject("lb_uncmp_qty", NumberUtils.subtract(lbJobQty, lbCmpQty));
					// Only the last box of the loop survives here. The job_qty adjustment at 191
					// therefore reflects that box alone.
					masMoJobDtTemp = new DataRowImpl();
					masMoJobDtTemp.addAll(lbUp);
					this.masterDaoHelper.updateTable("mas_mo_job_lb", lbUp);
				}
				// 判断作业批量是否完工
				String lbSql = "select 1 from mas_mo_job_lb where mo_job_dt_code=:mo_job_dt_code\n and org_code=:org_code and lb_job_stat <> 3 ";

				// This must run after the box updates above. The job counts as finished only when
				// none of its boxes is left with lb_job_stat other than 3.
				if(!this.masterDaoHelper.hasData(lbSql, jobDt))
				{
					isFinish = "y";
				}
			}
			DataRow jobUp = new DataRowImpl();
			//累计完工数量
			jobUp.setObject("cmp_qty", NumberUtils.add(jobDt.getNumeric("cmp_qty"), jobReportQty));
			if (!jobDt.exists("cur_job_lb") || !"y".equals(moInfo.getString("use_job_lb"))
					|| wpInfo.getString("is_tf_lb").equals("y")
					|| 2 == wpInfo.getInt("wp_kind")) {
				//累计未完工数量
				jobUp.setObject("uncmp_qty", NumberUtils.subtract(jobDt.getNumeric("uncmp_qty"), jobReportQty));
			} else {
				//累计未完工数量
				jobUp.setObject("uncmp_qty", NumberUtils.subtract(jobDt.getNumeric("uncmp_qty"), newUnCmpQty));
			}
			
			
			jobUp.setObject("pass_qty", NumberUtils.add(jobDt.getNumeric("pass_qty"), jobPassQty));
			jobUp.setObject("ng_qty", NumberUtils.add(jobDt.getNumeric("ng_qty"), jobBadQty));
			jobUp.setObject("iw_qty", NumberUtils.add(jobDt.getNumeric("iw_qty"), jobIwQty));
			jobUp.setObject("pw_qty", NumberUtils.add(jobDt.getNumeric("pw_qty"), jobPwQty));
			jobUp.setObject("qc_qty", NumberUtils.add(jobDt.getNumeric("qc_qty"), jobQcQty));
			// The first report stamps the start time and status 3. If the job also finishes, line
			// 176 runs later and status 4 wins.
			if (jobDt.existsAndIsEmpty("real_stime")) {
				jobUp.setObject("real_stime", curDate);
				jobUp.setObject("old_real_stime", jobDt.getObject("real_stime"));
				jobUp.setObject("job_dt_stat", Integer.valueOf(3));
				jobUp.setObject("old_job_dt_stat", jobDt.getObject("job_dt_stat"));
			}
			if ("y".equals(isFinish)) {
				jobUp.setObject("real_etime", curDate);
				jobUp.setObject("old_real_etime", jobDt.getObject("real_etime"));

				jobUp.setObject("job_dt_stat", Integer.valueOf(4));
				jobUp.setObject("old_job_dt_stat", jobDt.getObject("job_dt_stat"));
			}

			jobUp.setObject("old_cmp_qty", jobDt.getObject("cmp_qty"));
			jobUp.setObject("old_uncmp_qty", jobDt.getObject("uncmp_qty"));
			jobUp.setObject("old_pass_qty", jobDt.getObject("pass_qty"));
			jobUp.setObject("old_ng_qty", jobDt.getNumeric("ng_qty"));
			jobUp.setObject("old_iw_qty", jobDt.getNumeric("iw_qty"));
			jobUp.setObject("old_pw_qty", jobDt.getNumeric("pw_qty"));
			jobUp.setObject("old_qc_qty", jobDt.getNumeric("qc_qty"));
			jobUp.setObject("old_now_job_qty", jobDt.getObject("now_job_qty"));

			jobUp.setObject("old_mo_job_dt_code", jobDt.getObject("mo_job_dt_code"));
			jobUp.setObject("old_org_code", jobDt.getObject("org_code"));
			if (null != masMoJobDtTemp) {
				BigDecimal jobQty = jobDt.getNumeric("job_qty");
				if (masMoJobDtTemp.existsAndNotEmpty("lb_job_qty")) {
					BigDecimal oldLbJobQty = masMoJobDtTemp.getNumeric("old_lb_job_qty");
					BigDecimal lbJobQty = masMoJobDtTemp.getNumeric("lb_job_qty");
					jobUp.setObject("old_job_qty", jobQty);
					// job_qty shrinks by how much the box job quantity dropped. For example, 500 -
					// (110 - 106) = 496.
					jobUp.setObject("job_qty", NumberUtils.subtract(jobQty,
							NumberUtils.subtract(oldLbJobQty, lbJobQty)));
				}
				BigDecimal cmpQty = jobUp.getNumeric("cmp_qty");
				BigDecimal tempJobQty = jobUp.notExistsOrIsEmpty("job_qty") ? jobDt.getNumeric("job_qty") : jobUp.getNumeric("job_qty");
				jobUp.setObject("old_uncmp_qty", jobDt.getObject("uncmp_qty"));
				// This overrides the uncmp_qty from 154 or 157 whenever a box was processed:
				// job_qty minus the new cmp_qty.
				jobUp.setObject("uncmp_qty", NumberUtils.subtract(tempJobQty, cmpQty));
			}


			//更新批预计当前作业数量
			if(params.existsAndNotEmpty("last_current_lb_log"))
			{
				DataTable lastCurrentLbLog = (DataTable) params.getObject("last_current_lb_log",DataTable.class);
				if (lastCurrentLbLog.size() >= 1) {
					DataRow dataRow = lastCurrentLbLog.get(0);
					if(1 == dataRow.getInt("lb_work_type"))
					{
						// This subtracts start_job_qty, falling back to lbwp_now_job_qty. For
						// example, 50 - 20 leaves now_job_qty 30. It also replaces old_now_job_qty
						// from 187.
						BigDecimal tempQty =  dataRow.existsAndNotEmpty("start_job_qty") ? dataRow.getNumeric("start_job_qty") : nowJobQty;
						BigDecimal nowJobQty1 = jobDt.getNumeric("now_job_qty");
						jobUp.setObject("old_now_job_qty", nowJobQty1);
						jobUp.setObject("now_job_qty",  NumberUtils.subtract(jobDt.getNumeric("now_job_qty"), tempQty));
					}
				}
			}

			// The job detail is written before the plan check at 230, so that query already sees
			// this row's new status.
			this.masterDaoHelper.updateTable("mas_mo_job_dt", jobUp);

			DataRow job = new DataRowImpl();
			DataRow jobInfo = (DataRow) jobDt.getObject("job_info", DataRow.class);
			String isUpdate = "n";
			// 判断计划是否完工
			if ("y".equals(isFinish)) {
				// The plan is complete only when no detail row is still in status 1, 2 or 3.
				String dtSql = "select 1 from mas_mo_job_dt where mo_job_code=:mo_job_code\n and org_code=:org_code and job_dt_stat in (1,2,3) ";

				if (!this.masterDaoHelper.hasData(dtSql, jobDt)) {
					job.setObject("mo_job_stat", Integer.valueOf(3));
					// The previous plan status is recorded as 2 regardless of what jobInfo holds.
					job.setObject("old_mo_job_stat", Integer.valueOf(2));
					job.setObject("real_etime", curDate);
					job.setObject("old_real_etime", jobInfo.getObject("real_etime"));
					isUpdate = "y";
				}
			}
			// The plan start time is set only once, on the first report.
			if (jobInfo.existsAndIsEmpty("real_stime")) {
				job.setObject("real_stime", curDate);
				job.setObject("old_real_stime", jobInfo.getObject("real_stime"));
				isUpdate = "y";
			}
			if ("y".equals(isUpdate)) {
				job.setObject("old_org_code", jobInfo.getObject("org_code"));
				job.setObject("old_mo_job_code", jobInfo.getObject("mo_job_code"));
				this.masterDaoHelper.updateTable("mas_mo_job", job);
			}
		}
	}

	/**
	 * 工单批自动入库
	 * 
	 * @param params org_code[组织编码]
	 * @param params mo_code[工单批编码]
	 * @param params cur_lbs[本次作业的批]:{{lb_code:批次编码}}
	 * */
	public void moInStore(DataRow params) {
		this.checkHelper.checkParams(params, new String[] { "org_code", "mo_code" }, 3L);
		Date curDate = this.masterDaoHelper.getServerDateTime();
		String tpSql = "select auto_in,autoin_store_code from bs_mo_tp_mas where org_code =:org_code and mo_code =:mo_code \nand tp_code = (select tp_code from bs_mo where org_code=:org_code and mo_code=:mo_code) ";
		DataRow tpInfo = this.masterDaoHelper.selectOne(tpSql, params);
		// Nothing is stored when the order has no template row or auto_in is not "y".
		if (null == tpInfo) {
			return;
		}
		if (!"y".equals(tpInfo.getString("auto_in"))) {
			return;
		}
		// cur_lbs must hold at least one row. Its first row is the bind source for the query
		// below, so it must carry mo_code and org_code.
		DataTable lbList = (DataTable) params.getObject("cur_lbs", DataTable.class);
		List<String> lbs = new ArrayList<>(16);
		for (int i = 0; i < lbList.size(); i++) {
			lbs.add(lbList.get(i).getString("lb_code"));
		}
		DataRow lbRow = lbList.get(0);
		lbRow.setObject("lb_list", lbs);
		if ("y".equals(tpInfo.getString("auto_in"))) {
			String storeCode = tpInfo.getString("autoin_store_code");
			// A transferred box is replaced by its new_lb_code from mes_mo_tflb. Boxes that were
			// not transferred are taken as they are.
			String lbSql = " select a.lbtype_code,a.org_code,a.mo_code,a.lb_code,a.lb_qty,b.phase_code,b.prod_sku_code\n,a.pallet_code,a.wp_rs,a.is_cpx_pack,a.is_wp_cmp \n  from mes_mo_lb a\n left join bs_mo b on a.mo_code = b.mo_code and a.org_code = b.org_code \n where a.mo_code =:mo_code and a.org_code =:org_code and a.lb_code in(\n  select new_lb_code from mes_mo_tflb where lb_code in (:lb_list)\n and mo_code =:mo_code and org_code =:org_code union all \n select lb_code from mes_mo_lb where lb_code in (:lb_list) \n  and mo_code =:mo_code and org_code =:org_code and is_tf_lb = 'n' )";

			DataTable table = this.masterDaoHelper.select(lbSql, lbRow);
			if (table.isEmpty()) {
				return;
			}
			boolean isCpxPack = false;
			// If any row is a composite pack, every row goes through the per-pack branch.
			List<DataRowImpl> list = (List)table.stream().filter(res->"y".equals(res.getString("is_cpx_pack"))).collect(Collectors.toList());
			if(!list.isEmpty())  isCpxPack = true;

			// Only the first row's is_wp_cmp decides whether anything is stored, and only its
			// phase_code selects mesp0102.
			if ("y".equals(table.get(0).getString("is_wp_cmp"))) {
				String mesp0102 = this.bsPhasePrmService.getString(params.getString("org_code"),
						table.get(0).getString("phase_code"), "mesp0102", false);
				DataRow code = new DataRowImpl();
				code.setString("org_code", params.getString("org_code"));
				code.setString("dn_rule_code", "MES_MO_SIN_CODE");
				// One receipt code is created up front and shared by every line and by the header.
				String sinCode = this.bsService.createCode(code);
				BigDecimal sumQty = BigDecimal.ZERO;
				for (int i = 0; i < table.size(); i++) {
					DataRow tableRow = table.get(i);
					//合成包：按包内原批次入库
					if(isCpxPack)
					{
						String subSql = " select a.lbtype_code,a.org_code,a.mo_code,a.lb_code,a.lb_qty,b.phase_code,b.prod_sku_code\n,a.pallet_code,a.wp_rs,a.is_cpx_pack,a.is_wp_cmp \n  from mes_mo_lb a\n left join bs_mo b on a.mo_code = b.mo_code and a.org_code = b.org_code \n where a.new_lb_code =:lb_code and a.org_code =:org_code ";
						// The original boxes inside a pack are those whose new_lb_code is the pack
						// code. ext_lb_code then records the pack.
						DataTable lbRows = this.masterDaoHelper.select(subSql, tableRow);
						for (int j = 0; j < lbRows.size(); j++) {
							DataRow lbCur = lbRows.get(j);
							DataRow sinLb = new DataRowImpl();
							sinLb.setObject("org_code", params.getObject("org_code"));
							sinLb.setObject("sin_code", sinCode);
							sinLb.setObject("lb_code", lbCur.getObject("lb_code"));
							sinLb.setObject("lb_qty", lbCur.getObject("lb_qty"));
							sinLb.setObject("lbtype_code", lbCur.getObject("lbtype_code"));
							sinLb.setObject("lb_lpn_type", Integer.valueOf(1));
							sinLb.setObject("sku_code", lbCur.getObject("prod_sku_code"));
							sinLb.setObject("pallet_code", lbCur.getObject("pallet_code"));
							sinLb.setObject("wp_rs", lbCur.getObject("wp_rs"));
							sinLb.setObject("mo_code", lbCur.getObject("mo_code"));
							sinLb.setObject("ext_lb_code", tableRow.getObject("lb_code"));
							sinLb.setObject("extlb_lpn_type", Integer.valueOf(1));
							sinLb.setObject("extlbtype_code", tableRow.getObject("lbtype_code"));
							this.masterDaoHelper.insertTable("mes_mo_sin_lb", sinLb);
						}
					}
					else{
						DataRow sinLb = new DataRowImpl();
						sinLb.setObject("org_code", params.getObject("org_code"));
						sinLb.setObject("sin_code", sinCode);
						sinLb.setObject("lb_code", tableRow.getObject("lb_code"));
						sinLb.setObject("lb_qty", tableRow.getObject("lb_qty"));
						sinLb.setObject("lbtype_code", tableRow.getObject("lbtype_code"));
						sinLb.setObject("lb_lpn_type", Integer.valueOf(1));
						sinLb.setObject("sku_code", tableRow.getObject("prod_sku_code"));
						sinLb.setObject("pallet_code", tableRow.getObject("pallet_code"));
						sinLb.setObject("wp_rs", tableRow.getObject("wp_rs"));
						sinLb.setObject("mo_code", tableRow.getObject("mo_code"));
						this.masterDaoHelper.insertTable("mes_mo_sin_lb", sinLb);
					}

					// The header total sums the top-level rows, so for composite packs it counts
					// pack quantities rather than inner boxes.
					sumQty = NumberUtils.add(sumQty, tableRow.getNumeric("lb_qty"));
				}
				DataRow sinInfo = new DataRowImpl();
				sinInfo.setObject("org_code", params.getObject("org_code"));
				sinInfo.setObject("sin_code", sinCode);
				sinInfo.setObject("mo_code", params.getObject("mo_code"));
				// A logged-in user is required here.
				sinInfo.setObject("sin_user", this.requestHelper.getUser().getUserCode());
				sinInfo.setObject("sin_date", curDate);
				sinInfo.setObject("sin_lb_qty", sumQty);
				sinInfo.setObject("ro_type_code", mesp0102);
				sinInfo.setObject("store_code", storeCode);
				sinInfo.setObject("sin_stat", Integer.valueOf(1));
				this.masterDaoHelper.insertTable("mes_mo_sin", sinInfo);
			}
		}
	}

}
