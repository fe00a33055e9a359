package com.renvevex.ims.common.service.mes.meslbmanage;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class MesMoLbService extends BaseService {

	public void lbScrapUpJob(DataRow params) {
		this.checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "lb_code", "mas_lb_change_type" }, 3L);
		// 判断是否需要处理
		String lbSql = "" + " select a.org_code,a.mo_code,a.lb_code,a.wp_rs,b.scrap_type \n"
				+ "from mes_mo_lb a left join mes_mo_lb_mas b on a.mo_code = b.mo_code \n"
				+ "and a.lb_code = b.lb_code and a.org_code = b.org_code \n"
				+ "where a.mo_code =:mo_code and a.lb_code =:lb_code and a.org_code =:org_code \n";
		DataRow lbRow = this.masterDaoHelper.selectOne(lbSql, params);
		// Change type 3 proceeds only when the barcode no longer exists. Other types need the
		// barcode present, wp_rs equal to 0 and a scrap_type from the joined record.
		if (params.getInt("mas_lb_change_type") == 3) {
			if (null != lbRow) {
				return;
			}
		} else {
			if (null == lbRow) {
				return;
			}
			if (0 != lbRow.getInt("wp_rs")) {
				return;
			}
			if (lbRow.notExistsOrIsEmpty("scrap_type")) {
				return;
			}
		}

		DataRow moRow = checkHelper.checkData("bs_mo_mas", params, 1L);

		// Both flags on the order must be "y", otherwise no job data is touched.
		if (!moRow.getString("use_job").equals("y") || !moRow.getString("use_job_lb").equals("y")) {
			return;
		}

		// Read once so every end time written in this run carries the same server time.
		Date curDate = this.masterDaoHelper.getServerDateTime();

		String jobSql = "" + " select a.lb_uncmp_qty,a.lb_code,a.lb_job_stat,a.org_code,c.mo_code,c.mo_job_code,b.mo_job_dt_code,b.uncmp_qty,\n"
				+ "a.lb_job_qty,b.job_qty,b.job_dt_stat,c.mo_job_stat,b.real_etime,c.real_etime job_etime\n"
				+ "from mas_mo_job_lb a \n"
				+ "left join mas_mo_job_dt b on a.mo_job_dt_code = b.mo_job_dt_code and a.org_code = b.org_code \n"
				+ "left join mas_mo_job c on b.mo_job_code = c.mo_job_code and b.org_code = c.org_code \n"
				+ "where a.lb_code =:lb_code and c.mo_code =:mo_code and a.org_code =:org_code and a.lb_job_stat = 1 \n";
		DataTable jobTable = this.masterDaoHelper.select(jobSql, params);
		for (int i = 0; i < jobTable.size(); ++i) {
			DataRow cur = (DataRow) jobTable.get(i);
			// Captured before the row is zeroed, because the detail quantities below are reduced
			// by this original amount.
			BigDecimal lbQty = cur.getNumeric("lb_job_qty");
			DataRow updateJobLb = new DataRowImpl();
			updateJobLb.setObject("lb_job_stat", 3);
			updateJobLb.setObject("lb_job_qty", BigDecimal.ZERO);
			updateJobLb.setObject("lb_uncmp_qty", BigDecimal.ZERO);
			// The old_ entries carry the values and keys exactly as read above, beside the new
			// status 3 and zeroed quantities.
			updateJobLb.setObject("old_lb_uncmp_qty", cur.getObject("lb_uncmp_qty"));
			updateJobLb.setObject("old_lb_job_stat", cur.getObject("lb_job_stat"));
			updateJobLb.setObject("old_lb_job_qty", cur.getObject("lb_job_qty"));
			updateJobLb.setObject("old_org_code", cur.getObject("org_code"));
			updateJobLb.setObject("old_mo_job_dt_code", cur.getObject("mo_job_dt_code"));
			updateJobLb.setObject("old_lb_code", cur.getObject("lb_code"));
			this.masterDaoHelper.updateTable("mas_mo_job_lb", updateJobLb);
			String jobDtSql = "" + " select lb_job_stat,lb_code,org_code from mas_mo_job_lb \n"
					+ " where org_code =:org_code and mo_job_dt_code =:mo_job_dt_code\n";
			DataTable jobLbTable = this.masterDaoHelper.select(jobDtSql, cur);
			if (!jobLbTable.isEmpty()) {
				DataRow dtRow = new DataRowImpl();
				// The barcode quantity comes off both detail totals, e.g. job_qty 100 and
				// lb_job_qty 20 give 80.
				dtRow.setNumeric("uncmp_qty", NumberUtils.subtract(cur.getNumeric("uncmp_qty"), lbQty));
				dtRow.setNumeric("job_qty", NumberUtils.subtract(cur.getNumeric("job_qty"), lbQty));
				dtRow.setObject("old_uncmp_qty", cur.getObject("uncmp_qty"));
				dtRow.setObject("old_job_qty", cur.getObject("job_qty"));
				dtRow.setObject("old_org_code", cur.getObject("org_code"));
				dtRow.setObject("old_mo_job_dt_code", cur.getObject("mo_job_dt_code"));
				this.masterDaoHelper.updateTable("mas_mo_job_dt", dtRow);
				String jobDtEndSql = "" + " select lb_job_stat,lb_code,org_code from mas_mo_job_lb \n"
						+ " where org_code =:org_code and lb_job_stat in (1,2) and mo_job_dt_code =:mo_job_dt_code\n";
				// The detail is closed (status 4) only once none of its barcode rows is still in
				// status 1 or 2.
				boolean hasData = this.masterDaoHelper.hasData(jobDtEndSql, cur);
				if (!hasData) {
					DataRow update = new DataRowImpl();
					update.setObject("job_dt_stat", 4);
					update.setObject("real_etime", curDate);
					update.setObject("old_job_dt_stat", cur.getObject("job_dt_stat"));
					update.setObject("old_real_etime", cur.getObject("real_etime"));
					update.setObject("old_org_code", cur.getObject("org_code"));
					update.setObject("old_mo_job_dt_code", cur.getObject("mo_job_dt_code"));
					this.masterDaoHelper.updateTable("mas_mo_job_dt", update);
					String job = "" + " select 1 from mas_mo_job_dt \n"
							+ " where org_code =:org_code and job_dt_stat in (1,2,3) and mo_job_code =:mo_job_code\n";
					// The job is closed (status 3) only when none of its details remains in status
					// 1, 2 or 3.
					boolean jobdt = this.masterDaoHelper.hasData(job, cur);
					if (!jobdt) {
						DataRow updateJob = new DataRowImpl();
						updateJob.setObject("mo_job_stat", 3);
						updateJob.setObject("real_etime", curDate);
						updateJob.setObject("old_mo_job_stat", cur.getObject("mo_job_stat"));
						updateJob.setObject("old_real_etime", cur.getObject("job_etime"));
						updateJob.setObject("old_org_code", cur.getObject("org_code"));
						updateJob.setObject("old_mo_job_code", cur.getObject("mo_job_code"));
						this.masterDaoHelper.updateTable("mas_mo_job", updateJob);
					}
				}
			} else {
				// The detail is deleted. The job is then deleted if it has no details left, or
				// closed if none of them is in status 1, 2 or 3.
				DataRow dtRow = new DataRowImpl();
				dtRow.setObject("old_org_code", cur.getObject("org_code"));
				dtRow.setObject("old_mo_job_dt_code", cur.getObject("mo_job_dt_code"));
				this.masterDaoHelper.deleteTable("mas_mo_job_dt", dtRow);
				String job = "" + " select mo_job_dt_code,job_dt_stat,org_code from mas_mo_job_dt \n"
						+ " where org_code =:org_code and mo_job_code =:mo_job_code\n";
				DataTable jobDt = this.masterDaoHelper.select(job, cur);
				if (jobDt.isEmpty()) {
					DataRow updateJob = new DataRowImpl();
					updateJob.setObject("old_org_code", cur.getObject("org_code"));
					updateJob.setObject("old_mo_job_code", cur.getObject("mo_job_code"));
					this.masterDaoHelper.deleteTable("mas_mo_job", updateJob);
				} else {
					List<DataRow> list = (List) jobDt.stream().filter((res) -> {
						return 1 == res.getInt("job_dt_stat") || 2 == res.getInt("job_dt_stat")
								|| 3 == res.getInt("job_dt_stat");
					}).collect(Collectors.toList());
					if (list.isEmpty()) {
						DataRow updateJob = new DataRowImpl();
						updateJob.setObject("mo_job_stat", 3);
						updateJob.setObject("real_etime", curDate);
						updateJob.setObject("old_mo_job_stat", cur.getObject("mo_job_stat"));
						updateJob.setObject("old_real_etime", cur.getObject("job_etime"));
						updateJob.setObject("old_org_code", cur.getObject("org_code"));
						updateJob.setObject("old_mo_job_code", cur.getObject("mo_job_code"));
						this.masterDaoHelper.updateTable("mas_mo_job", updateJob);
					}
				}
			}
		}

	}

	public DataRow checkMoApi(DataRow params) {
		moCheckInit(params);
		// The same row object is returned after the later steps, so they must fill mo_hd into it
		// rather than replace it.
		DataRow row = (DataRow) params.getObject("row", DataRow.class);
		checkMo(params);
		// A step may set "end" to stop further checks. It is removed so it does not carry into the
		// next call with these params.
		if (params.exists("end")) {
			params.remove("end");
			return (DataRow) row.getObject("mo_hd", DataRow.class);
		} else {
			preCheckInitCommonLbCrePrm(params);
			if (params.exists("end")) {
				params.remove("end");
				return (DataRow) row.getObject("mo_hd", DataRow.class);
			} else {
				preCheckInitCommonLbCreSide(params);
				return (DataRow) row.getObject("mo_hd", DataRow.class);
			}
		}
	}

	public DataRow checkMoProd(DataRow params) {
		moProdCheckInit(params);
		DataRow mo = checkMoApi(params);
		moProdCheckMtrl(params);
		// The requested product must equal the order's product. The message shows both codes and
		// the order.
		if (!params.getString("prod_code").equals(mo.getString("prod_code"))) {
			String msg = this.messageHelper.getAsFormat("mes.msg.2213",
					new Object[] { params.getString("prod_code"), params.getString("mo_code"), mo.getString("prod_code") });
			throw new BusinessException(msg);
		} else {
			return mo;
		}
	}

	public DataTable checkMoLb(DataRow params) {
		checkMoLbInit(params);
		DataRow mo = checkMoApi(params);
		// An order without an initial barcode type cannot have barcodes checked.
		if (mo.notExistsOrIsEmpty("init_lbtype_code")) {
			String msg = this.messageHelper.getAsFormat("mes.msg.0991", new Object[] { mo.getString("mo_code") });
			throw new BusinessException(msg);
		} else {
			checkMoLbNum(params);
			checkMoLbDsMoLb(params);
			checkMoLbDsMoLbExGrp(params);
			DataRow row = (DataRow) params.getObject("row", DataRow.class);
			return (DataTable) row.getObject("ds_mo_lb", DataTable.class);
		}
	}

	@MasterTransactional
	public void saveMoLb(DataRow params) {
		DataRow row = (DataRow) params.getObject("row", DataRow.class);
		// Nothing is written when mes_mo_lb_ups is absent or empty.
		if (row.existsAndNotEmpty("mes_mo_lb_ups")) {
			DataTable ups = (DataTable) row.getObject("mes_mo_lb_ups", DataTable.class);
			this.masterDaoHelper.updateTable("mes_mo_lb", ups.getRows());
		}

	}

	/**
	 * 打印条码检查
	 * 
	 * @param params
	 */
	public void checkMoLbForPrint(DataRow params) {
		checkMoLbForPrintInit(params);
		checkMoLbForPrintMo(params);
		checkMoLbForPrintLb(params);
	}

	@MasterTransactional
	public void saveMoLbForPrint(DataRow params) {
		DataRow row = (DataRow) params.getObject("row", DataRow.class);
		if (row.existsAndNotEmpty("mes_mo_lb_ups")) {
			DataTable ups = (DataTable) row.getObject("mes_mo_lb_ups", DataTable.class);
			this.masterDaoHelper.updateTable("mes_mo_lb", ups.getRows());
		}
	}

	/* =======================私有方法开始 */

	private void setPrintDataRow(DataRow params) {
		// Creates row when missing so mo_hd always has a holder.
		if (params.notExistsOrIsEmpty("row")) {
			params.setObject("row", new DataRowImpl());
		}
		DataRow row = (DataRow) params.getObject("row", DataRow.class);
		DataRow in = new DataRowImpl();
		in.setObject("model_code", "bs_mo");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		in.setLong("check_type", 1L);
		DataRow mo = this.checkHelper.checkData(in);
		row.setObject("mo_hd", mo);
	}

	/**
	 * 传入的条码类型是否为工单的初始条码类型
	 */
	private boolean isInitLbtype(DataRow params) {
		// diy_type 1 counts as the initial type without comparing codes.
		if (params.existsAndNotEmpty("diy_type") && 1 == params.getInt("diy_type")) {
			return true;
		}
		boolean flag = params.existsAndNotEmpty("albtype_code") || params.existsAndNotEmpty("lbtype_code")
				|| params.existsAndNotEmpty("new_lbtype_code");
		if (flag) {
			// Only the first present of albtype_code, lbtype_code and new_lbtype_code is compared.
			// Requires row.mo_hd to be set first.
			String temp = "";
			if (params.existsAndNotEmpty("albtype_code")) {
				temp = params.getString("albtype_code");
			} else if (params.existsAndNotEmpty("lbtype_code")) {
				temp = params.getString("lbtype_code");
			} else if (params.existsAndNotEmpty("new_lbtype_code")) {
				temp = params.getString("new_lbtype_code");
			}
			DataRow row = (DataRow) params.getObject("row", DataRow.class);
			DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
			if (moHd.existsAndNotEmpty("init_lbtype_code") && moHd.getString("init_lbtype_code").equals(temp)) {
				return true;
			}
		}
		return false;
	}

	private void delLbImpid() {
		Object obj = this.requestHelper.getAttribute("mes_mo_lb_uuid");
		// Nothing to clean when no import id was stored in this request.
		if (null == obj) {
			return;
		}
		String uuid = (String) obj;
		DataRow temp = new DataRowImpl();
		temp.setObject("lb_impid", uuid);
		String sql = "delete from mes_mo_lb_imptemp where lb_impid =:lb_impid";
		this.masterDaoHelper.update(sql, temp);
	}

	private void checkLbtypeIsNotTr(DataRow params) {
		String sql = "select a.wp_code,a.new_lbtype_code \nfrom bs_mo_tpwp a \nwhere a.org_code=:org_code and a.mo_code=:mo_code \n"
				+ "and a.new_lbtype_code is not null and exists \n"
				+ "(select 1 from bs_mo x where x.org_code=a.org_code and x.mo_code=a.mo_code\n"
				+ "and x.init_lbtype_code=a.new_lbtype_code)";
		DataRow temp = new DataRowImpl();
		temp.addAll(params, new String[] { "org_code", "mo_code" });
		DataRow dataRow = this.masterDaoHelper.selectOne(sql, temp);
		// Any process step whose new barcode type equals the order's initial type is rejected. The
		// first such step is named.
		if (null != dataRow) {
			DataRow row = (DataRow) params.getObject("row", DataRow.class);
			DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
			String msg = this.messageHelper.getAsFormat("mes.msg.2222",
					new Object[] { params.getString("mo_code"), moHd.getString("init_lbtype_code"),
							dataRow.getString("wp_code") });
			throw new BusinessException(msg);
		}
	}

	private void mesMoLbImpCheckPhaseLbList(DataRow params) {
		DataRow row = (DataRow) params.getObject("row", DataRow.class);
		DataTable lbList = (DataTable) params.getObject("lb_list", DataTable.class);
		// One id tags the whole batch and is kept on the request, so later steps and delLbImpid
		// find the same temp rows.
		String uuid = this.uuidHelper.next();
		this.requestHelper.setAttribute("mes_mo_lb_uuid", uuid);
		lbList.forEach((lb) -> lb.setObject("lb_impid", uuid));
		this.masterDaoHelper.insertTable("mes_mo_lb_imptemp", lbList);
		// Expects lb_list to hold at least one row. The first barcode is later used to look up its
		// previous order.
		String lbCode = lbList.get(0).getString("lb_code");
		row.setObject("afrist_lb", lbCode);
	}

	private void mesMoLbImpCheckPhaseDsErrLb(DataRow params) {
		DataRow row = (DataRow) params.getObject("row", DataRow.class);
		DataTable dsErrlb = (DataTable) row.getObject("ds_errlb", DataTable.class);
		DataRow dsMo = (DataRow) row.getObject("mo_hd", DataRow.class);
		if (dsErrlb.isEmpty()) {
			// With no conflicting barcodes, phase type 2 needs no product check. Other phases
			// check the products of the imported barcodes.
			if (2 == dsMo.getInt("phase_type")) {
				return;
			}
			mesMoLbImpCkPhDeOldProd(params);
			return;
		}
		String msg1 = this.messageHelper.getColumn("lb_code") + this.messageHelper.get("common.colon");
		String msg2 = this.checkHelper.getColumnNameAndValue(dsMo, new String[] { "phase_code" });
		// 最多列出前三个条码
		for (int i = 0; i < dsErrlb.getRows().size() && i != 3; i++) {
			msg1 = msg1 + dsErrlb.get(i).getString("lb_code") + this.messageHelper.get("common.stopsign");
		}
		// Drops the last character, meant to be the separator after the final code. This holds
		// only while the stop sign is one character.
		msg1 = msg1.substring(0, msg1.length() - 1);
		String msg = this.messageHelper.getAsFormat("common.record.exists.with", new Object[] { msg1, msg2 });
		throw new BusinessException(msg);
	}

	private void mesMoLbImpCkPhDeOldProd(DataRow params) {
		getDsLbProd(params);
		disDsLbProd(params);
	}

	private void disDsLbProd(DataRow params) {
		DataRow row = (DataRow) params.getObject("row", DataRow.class);
		DataTable dsLbProd = (DataTable) row.getObject("ds_lb_prod", DataTable.class);
		if (dsLbProd.isEmpty()) {
			return;
		}
		// The imported barcodes must all come from one product. At most three product codes are
		// listed.
		if (dsLbProd.size() > 1) {
			String s = "";
			for (int i = 0; i < dsLbProd.getRows().size() && i != 3; i++) {
				s = s + dsLbProd.get(i).getString("prod_code") + this.messageHelper.get("common.stopsign");
			}
			s = s.substring(0, s.length() - 1);
			String msg = this.messageHelper.getAsFormat("mes.msg.1770", new Object[] { s });
			throw new BusinessException(msg);
		}
		// The single product must be a material of this order. The order code is bound to mn_code.
		String sql = "select 1 from bs_mn_mtrl \nwhere org_code=:aorg_code and mn_code=:amo_code \nand mtrl_code=:mtrl_code";
		DataRow temp = new DataRowImpl();
		temp.setObject("aorg_code", params.getString("org_code"));
		temp.setObject("amo_code", params.getString("mo_code"));
		temp.setObject("mtrl_code", dsLbProd.get(0).getString("prod_code"));
		if (!this.masterDaoHelper.hasData(sql, temp)) {
			String msg = this.messageHelper.getAsFormat("mes.msg.1771",
					new Object[] { dsLbProd.get(0).getString("prod_code"), params.getString("mo_code") });
			throw new BusinessException(msg);
		}
	}

	private void getDsLbProd(DataRow params) {
		DataRow row = (DataRow) params.getObject("row", DataRow.class);
		Object obj = this.requestHelper.getAttribute("mes_mo_lb_uuid");
		String uuid = (String) obj;
		String sql = "with temp_lb as (\n"
				+ "select b.prod_code,row_number() over(partition by a.lb_code order by a.created_date desc) cn from mes_mo_lb a\n"
				+ "inner join bs_mo b on a.org_code=b.org_code and a.mo_code=b.mo_code\n"
				+ "where a.org_code=:aorg_code and exists (select 1 from mes_mo_lb_imptemp x where a.lb_code=x.lb_code and x.lb_impid=:alb_impid)\n"
				+ ")\n"
				+ "select distinct prod_code from temp_lb where cn=1";
		DataRow temp = new DataRowImpl();
		temp.setObject("aorg_code", params.getString("org_code"));
		temp.setObject("alb_impid", uuid);
		DataTable dts = this.masterDaoHelper.select(sql, temp);
		row.setObject("ds_lb_prod", dts);
	}

	private void getOldMoProd(DataRow params) {
		DataRow row = (DataRow) params.getObject("row", DataRow.class);
		String sql = "select a.mo_code,b.prod_code from mes_mo_lb a \n"
				+ "inner join bs_mo b on a.org_code = b.org_code and a.mo_code = b.mo_code \n"
				+ "where a.org_code=:aorg_code \n"
				+ "and a.lb_code=:afrist_lb order by a.created_date desc";
		DataRow temp = new DataRowImpl();
		temp.setObject("aorg_code", params.getString("org_code"));
		temp.setObject("afrist_lb", row.getString("afrist_lb"));
		DataRow dataRow = this.masterDaoHelper.selectOne(sql, temp);
		// apre_mo and apre_prod stay unset when the barcode has no earlier record.
		if (null != dataRow) {
			row.setObject("apre_mo", dataRow.getObject("mo_code"));
			row.setObject("apre_prod", dataRow.getObject("prod_code"));
		}
	}

	private void mesMoLbImpCheckPhaseNotSmt(DataRow params) {
		DataRow row = (DataRow) params.getObject("row", DataRow.class);
		DataRow dsMo = (DataRow) row.getObject("mo_hd", DataRow.class);
		// Phase type 2 skips the same-phase check.
		if (2 == dsMo.getInt("phase_type")) {
			return;
		}
		String sql = "select a.mo_code,a.lb_code from mes_mo_lb a\n"
				+ "inner join bs_mo b on a.org_code=b.org_code and a.mo_code=b.mo_code \n"
				+ "where a.org_code=:org_code \n"
				+ "and  b.phase_code=:phase_code and b.mo_type not in (1,2) \n"
				+ "and a.is_cpx_pack<>'y' and a.is_chg_lb<>'y' \n"
				+ "and exists (select 1 from mes_mo_lb_imptemp x where a.lb_code=x.lb_code and x.lb_impid=:lb_impid )";
		DataRow temp = new DataRowImpl();
		temp.addAll(dsMo, new String[] { "org_code", "phase_code" });
		Object obj = this.requestHelper.getAttribute("mes_mo_lb_uuid");
		// Without an import id in this request there are no temp rows to match, and ds_errlb is
		// not set.
		if (null == obj) {
			return;
		}
		String uuid = (String) obj;
		temp.setObject("lb_impid", uuid);
		DataTable dsErrLb = this.masterDaoHelper.select(sql, temp);
		row.setObject("ds_errlb", dsErrLb);
	}

}
