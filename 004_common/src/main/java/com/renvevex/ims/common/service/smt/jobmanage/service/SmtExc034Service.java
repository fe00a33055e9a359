/*
 * Raises and clears the exce_034 exception for SMT jobs whose line needs scraper-equipped devices
 * but has fewer matching tools bound to the job than the line requires. For each org from
 * getOrgTalbe, excute reads up to 100 active jobs with getAdsMo, caches each phase's time limit in
 * phaseMap via phaseInit, and loads the still-open exce_034 rows for those jobs with getAdsExce.
 * Each job then compares adsGwByOnLine's bound-tool count with getGdNum's required quantity. A
 * shortfall that has lasted longer than the phase limit is logged and a stop is sent. A met count
 * closes an open exception and sends a restart. Failures are logged per job and collected in the
 * returned result.
 */
package com.renvevex.ims.common.service.smt.jobmanage.service;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.BaseExcService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 
 * <br>[功能说明]:  检测SMT无报警上机但无生产用钢网
 */
public class SmtExc034Service extends BaseExcService {

	@Autowired
	private BsPhasePrmService bsPhasePrmService;
	@Autowired
	private SmtExceCommonDbService smtExceCommonDbService;

	/* (non-Javadoc)
	 * @see com.renvevex.ims.common.service.BaseExcService#excute()
	 */
	@Override
	public DataRow excute() {
		DataRow result = DataRowImpl.create();
		// Shared across all orgs: org_code and mo_codes are overwritten on each pass, so every
		// query reads only the current org's values.
		DataRow commParam = DataRowImpl.create();
		commParam.setString("exce_code", this.getExceCode());
		DataTable aBaseExceOrgTable = this.getOrgTalbe(commParam);
		aBaseExceOrgTable.forEach(orgData -> {
			commParam.setString("org_code", orgData.getString("org_code"));
			DataTable adsMoTable = this.getAdsMo(commParam);
			Map<String, BigDecimal> phaseMap = new HashMap<>(16);
			// 未上机作业
			if (adsMoTable.isEmpty()) {
				// An org with no qualifying job is skipped, so its open exceptions are neither
				// raised nor cleared on this run.
				return;
			}

			//获取工序参数值
			this.phaseInit(adsMoTable, phaseMap);

			List<String> moCods = adsMoTable.stream().map(adsMoRow -> adsMoRow.getString("mo_code"))
					.collect(Collectors.toList());
			commParam.setObject("mo_codes", moCods);
			// 历史异常数据
			DataTable adsExceTable = this.getAdsExce(commParam);
			for (int i = 0; i < adsMoTable.size(); i++) {
				DataRow adsMoRow = adsMoTable.get(i);
				String amoCode = adsMoRow.getString("mo_code");
				// Same org_code + phase_code concatenation that phaseInit used, so the lookup
				// finds the cached limit.
				String key = (new StringBuilder(adsMoRow.getString("org_code"))).append(adsMoRow.getString("phase_code"))
						.toString();
				// 是否存在执行时间异常
				Optional<DataRowImpl> exceFirstRow = adsExceTable.stream()
						.filter(adsExceRow -> Objects.equals(adsExceRow.getString("doc_code"), amoCode)).findFirst();
				// Only the first open exception per job is acted on; remExceRow stays an empty row
				// when none exists and is then never used.
				boolean isMoExitExce = false;
				DataRow remExceRow = DataRowImpl.create();
				if (exceFirstRow.isPresent()) {
					isMoExitExce = true;
					remExceRow = exceFirstRow.get();
				}
				// 任务钢网
				DataRow gdNumRow = this.getGdNum(adsMoRow);
				// 上机钢网
				DataRow adsGdRow = this.adsGwByOnLine(adsMoRow);
				// 上机钢网数少于钢网任务数
				if (adsGdRow.getInt("cn") < gdNumRow.getInt("cn")) {
					// A job that is already flagged is left as is while it is still short, so no
					// duplicate exception is written.
					if (!isMoExitExce) {
						BigDecimal mesp0113 = phaseMap.get(key);
						BigDecimal difMin = CoreUtils.differenceOfMin(adsMoRow.getDate("tb_date"),
								this.masterDaoHelper.getServerDateTime());
						// Example: with mesp0113 = 30, if differenceOfMin yields 45 for tb_date
						// against server time, NumberUtils.less(30, 45) holds and the job counts
						// as timed out.
						boolean isTr = NumberUtils.less(mesp0113, difMin);
						// 超时
						if (isTr) {
							// Logging precedes the stop signal; a failure in either is caught
							// here, so the remaining jobs and orgs are still checked.
							try {
								DataRow excRow = this.initalExcRow(adsMoRow);
								// 保存日志表
								this.smtExceCommonDbService.addExceHandle(excRow);
								// 发送堵线或停机
								this.addExcSendStopIot(excRow);
							} catch (Exception ex) {
								logger.error(ex.getMessage(), ex);
								this.addException(result, ex);
							}
						}
					}
				} else if (isMoExitExce) {
					//异常移除
					try {
						// Reached only when bound tools meet or exceed the required count and an
						// open exception exists; the exception is closed before the restart is
						// sent.
						this.smtExceCommonDbService.removeExcUpdate(remExceRow);
						// 发送恢复生产
						this.removeExcSendStartIot(remExceRow);
					} catch (Exception ex) {
						logger.error(ex.getMessage(), ex);
						this.addException(result, ex);
					}
				}
			}
		});
		return result;
	}

	/* (non-Javadoc)
	 * @see com.renvevex.ims.common.service.BaseExcService#getExceCode()
	 */
	@Override
	protected String getExceCode() {
		// Used both to tag new rows and to filter open ones in getAdsExce, so the two stay in
		// step.
		return "exce_034";
	}

	/**
	 * 初始化编件
	 * @param adsMoRow 当前作业
	 * @return 异常编件
	 */
	protected DataRow initalExcRow(final DataRow adsMoRow) {
		// Builds a new exception row from a fresh exce_hand_inc sequence value, the org and line
		// copied from the job, and the job's mo_code as doc_code, which is the key getAdsExce and
		// excute match on.
		DataRow addData = DataRowImpl.create();
		addData.setLong("exce_hand_inc", this.masterDaoHelper.getSequenceValue("exce_hand_inc"));
		BsUtils.setColumnCodeAndValueFromRow(addData, adsMoRow, new String[] { "org_code", "pl_code" });
		addData.setObject("doc_code", adsMoRow.getString("mo_code"));

		addData.setObject("exce_code", this.getExceCode());

		// State 0 is the open state getAdsExce looks for, so the next run sees this row and does
		// not raise it again.
		addData.setObject("exce_hand_stat", 0);
		addData.setObject("exce_info", this.messageHelper.getAsFormat("smt.msg.0194"));
		addData.setInt("exce_src", 0);
		return addData;
	}

	private DataRow getGdNum(final DataRow param) {
		DataRow queryData = DataRowImpl.create();
		queryData.setObject("org_code", param.getObject("org_code"));
		queryData.setObject("pl_code", param.getObject("pl_code"));
		// Type 3 device models with a positive scraper_qty define how many tools the job's line
		// requires.
		queryData.setObject("dmd_type", 3);
		// sum(...) over() puts the line-wide total on every joined row, so selectOne gets the
		// total whichever row it returns.
		String adsMoSql = " select sum(w.scraper_qty) over() cn from bs_pl_dev x \n"
				+ " inner join bs_dev y on x.org_code=y.org_code and x.dev_code=y.dev_code\n"
				+ " inner join bs_dev_md z on y.org_code=z.org_code and y.dmd_code=z.dmd_code\n"
				+ " inner join bs_dev_md_silk w on z.org_code=w.org_code and z.dmd_code=w.dmd_code\n"
				+ " where z.dmd_type=:dmd_type and w.scraper_qty>0\n" + " and x.org_code=:org_code and x.pl_code=:pl_code\n";
		return this.masterDaoHelper.selectOne(adsMoSql, queryData);

	}

	private DataRow adsGwByOnLine(final DataRow param) {
		DataRow queryData = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(queryData, param, new String[] { "org_code", "mo_code" });
		// Counts tools of model type 3 bound to this job (is_rel_mo y, eam_src 2); the count is
		// compared against getGdNum's total.
		queryData.setObject("mmd_type", 3);
		queryData.setObject("is_rel_mo", "y");
		queryData.setObject("eam_src", 2);

		String sql = " select count(1) cn  from mes_mo_eam a \n"
				+ " inner join bs_mtool b on a.org_code=b.org_code and a.eam_code=b.mtool_code\n"
				+ " inner join bs_mtool_md c on b.org_code=c.org_code and b.mmd_code=c.mmd_code\n"
				+ " where a.eam_src=:eam_src and c.mmd_type=:mmd_type "
				+ " and a.is_rel_mo=:is_rel_mo and a.org_code=:org_code and a.mo_code=:mo_code\n";
		return this.masterDaoHelper.selectOne(sql, queryData);

	}

	private void phaseInit(final DataTable adsMoTable, Map<String, BigDecimal> phaseMap) {
		adsMoTable.forEach(adsScan -> {
			String orgCode = adsScan.getString("org_code");
			String phaseCode = adsScan.getString("phase_code");
			String key = (new StringBuilder(orgCode)).append(phaseCode).toString();
			// Each org/phase pair is fetched once per org pass, even when several jobs share it.
			if (phaseMap.containsKey(key)) {
				return;
			}
			BigDecimal sp0113 = this.bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0113", true);
			phaseMap.put(key, sp0113);
		});
	}

	//异常历史数据
	private DataTable getAdsExce(final DataRow param) {
		DataRow queryData = DataRowImpl.create();
		queryData.setObject("org_code", param.getObject("org_code"));
		queryData.setObject("mo_codes", param.getObject("mo_codes"));
		queryData.setObject("exce_code", this.getExceCode());
		queryData.setObject("exce_hand_stat", 0);
		String adsMoSql = " select a.global_id, a.exce_hand_inc, a.org_code, a.doc_code, a.exce_code,a.wp_code,\n"
				+ " a.pl_code,a.dev_code, a.sub_code,a.pos_code,a.lpn_id,a.lpn,a.mtrl_code,a.exce_hand_stat,\n"
				+ " a.exce_hand_user, a.is_auto_handle, a.auto_handle_date \n"
				+ " from bs_exce_handle a\n"
				+ " where a.org_code=:org_code and a.exce_code=:exce_code " + " and a.exce_hand_stat = :exce_hand_stat"
				+ " and a.doc_code in(:mo_codes)";
		return this.masterDaoHelper.select(adsMoSql, queryData);
	}

	//查询作业数据
	private DataTable getAdsMo(final DataRow params) {
		DataRow queryData = DataRowImpl.create();
		// Only jobs in state 2 or 3 qualify, and only when they are not locked, are on a phase of
		// type 2 and have an unfinished progress row (tf_date null).
		List<Integer> moStatList = new ArrayList<>(16);
		moStatList.add(2);
		moStatList.add(3);
		queryData.setString("org_code", params.getString("org_code"));
		queryData.setObject("mo_stats", moStatList);
		queryData.setObject("phase_type", 2);
		queryData.setObject("dmd_type", 3);
		queryData.setObject("is_tf_lock", "n");

		// tb_date falls back to created_date and is the start time the phase limit is measured
		// from; the exists clause keeps only jobs on lines where getGdNum finds scraper devices.
		String adsMoSql = "select a.org_code,a.mo_code,a.phase_code,f.is_twoway,d.twoway_whole_type,d.bom_side,a.prod_code,b.pl_code,d.joined_type,\n "
				+ " case when e.tb_date is null then e.created_date else e.tb_date end tb_date \n"
				+ "from bs_mo a  \n "
				+ " inner join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code\n "
				+ " inner join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code\n "
				+ " inner join bs_mo_smt d on a.org_code=d.org_code and a.mo_code=d.mo_code\n "
				+ " inner join bs_mo_prog e on a.org_code=e.org_code and a.mo_code=e.mo_code and e.tf_date is null\n "
				+ " left join bs_pl_smt f on a.org_code=f.org_code and b.pl_code=f.pl_code \n"
				+ "where a.org_code=:org_code and a.mo_stat in(:mo_stats) and c.phase_type = :phase_type \n"
				+ "   and a.is_tf_lock=:is_tf_lock and exists(select 1  from bs_pl_dev x \n"
				+ "   inner join bs_dev y on x.org_code=y.org_code and x.dev_code=y.dev_code\n"
				+ "   inner join bs_dev_md z on y.org_code=z.org_code and y.dmd_code=z.dmd_code\n"
				+ "   inner join bs_dev_md_silk w on z.org_code=w.org_code and z.dmd_code=w.dmd_code\n"
				+ "  where  z.dmd_type=:dmd_type and w.scraper_qty>0 and b.org_code=x.org_code and b.pl_code=x.pl_code )";
		// At most 100 jobs per org are checked on each run.
		return this.masterDaoHelper.selectTop(adsMoSql, queryData, 100);
	}

}
