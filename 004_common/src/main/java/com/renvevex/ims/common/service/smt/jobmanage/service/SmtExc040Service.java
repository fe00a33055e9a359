/*
 * Raises exce_040 when a stencil bound to a job has been in use longer than its model's
 * mdc_on_time hours, and closes those exceptions once the stencil is no longer listed. For each
 * org, excute reads the qualifying stencils with getAdsGw and the open exce_040 rows with
 * getAdsExce. An open row whose lpn matches a listed stencil keeps its exception, and that stencil
 * is removed from the table. An unmatched row is closed and a restart is sent. Each stencil left
 * is then timed; when it is over the limit, it is logged through initalExcRow and a stop signal is
 * sent.
 */
package com.renvevex.ims.common.service.smt.jobmanage.service;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.BaseExcService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 
 * <br>[功能说明]: 检测SMT上机钢网使用时长超过机型设定时长
 */
public class SmtExc040Service extends BaseExcService {

	@Autowired
	private SmtExceCommonDbService smtExceCommonDbService;

	/* (non-Javadoc)                          
	 * @see com.renvevex.ims.common.service.BaseExcService#excute()   
	 */
	@Override
	public DataRow excute() {
		DataRow result = DataRowImpl.create();
		DataRow commParam = DataRowImpl.create();
		commParam.setString("exce_code", this.getExceCode());

		DataTable aBaseExceOrgTable = this.getOrgTalbe(commParam);
		aBaseExceOrgTable.forEach(orgData -> {
			commParam.setString("org_code", orgData.getString("org_code"));
			DataTable adsGwTable = this.getAdsGw(commParam);
			// 无上机钢网
			if (adsGwTable.isEmpty()) {
				// 异常移除
				DataTable adsExceTable = this.getAdsExce(commParam);
				// With no stencil listed, every open exce_040 row of the org is closed and a
				// restart is sent before moving on.
				adsExceTable.forEach(adsExceRow -> {
					try {
						this.smtExceCommonDbService.removeExcUpdate(adsExceRow);
						// 发送恢复生产
						this.removeExcSendStartIot(adsExceRow);
					} catch (Exception ex) {
						logger.error(ex.getMessage(), ex);
						// Errors are caught per row, so one failed close does not stop the rest of
						// the org's rows.
						this.addException(result, ex);
					}
				});
				return;
			}
			// 历史异常数据
			DataTable adsExceTable = this.getAdsExce(commParam);
			adsExceTable.forEach(adsExceRow -> {
				DataRow gwEqRow = adsGwTable.stream()
						.filter(gwRow -> Objects.equals(gwRow.getString("eam_code"), adsExceRow.getString("eam_code")))
						.findFirst()
						.orElse(null);
				if (gwEqRow != null) {
					// 异常继续
					adsGwTable.getRows().remove(gwEqRow);
				} else {
					// 异常移除
					try {
						this.smtExceCommonDbService.removeExcUpdate(adsExceRow);
						// 发送恢复生产
						this.removeExcSendStartIot(adsExceRow);
					} catch (Exception ex) {
						logger.error(ex.getMessage(), ex);
						this.addException(result, ex);
					}
				}
			});
			adsGwTable.forEach(adsGwRow -> {
				long diffSecond = DateTimeUtils.betweenSecond(adsGwRow.getDate("rel_date"),
						this.masterDaoHelper.getServerDateTime());
				// Seconds since rel_date become hours at six decimals with HALF_UP rounding: 9000
				// s gives 2.500000, which exceeds an mdc_on_time of 2.
				BigDecimal rdHour = NumberUtils.divide(BigDecimal.valueOf(diffSecond), 3600, 6, RoundingMode.HALF_UP);
				if (NumberUtils.greater(rdHour, adsGwRow.getNumeric("mdc_on_time"))) {
					try {
						// aon_time is stored on the row only so that initalExcRow can put it in
						// the message.
						adsGwRow.setNumeric("aon_time", rdHour);
						DataRow excRow = this.initalExcRow(adsGwRow);
						// 保存日志表
						this.smtExceCommonDbService.addExceHandle(excRow);
						// 发送堵线或停机
						this.addExcSendStopIot(excRow);
					} catch (Exception ex) {
						logger.error(ex.getMessage(), ex);
						this.addException(result, ex);
					}
				}
			});
		});
		return result;
	}

	/* (non-Javadoc)                          
	 * @see com.renvevex.ims.common.service.BaseExcService#getExceCode()   
	 */
	@Override
	protected String getExceCode() {
		return "exce_040";
	}

	/**
	 * 初始化编件
	 * @param adsGwRow 当前钢网
	 * @return 异常编件
	 */
	protected DataRow initalExcRow(final DataRow adsGwRow) {
		DataRow addData = DataRowImpl.create();
		addData.setLong("exce_hand_inc", this.masterDaoHelper.getSequenceValue("exce_hand_inc"));
		// Besides the copied location codes, the stencil code goes into lpn, which getAdsExce
		// reads back as eam_code for matching.
		BsUtils.setColumnCodeAndValueFromRow(addData, adsGwRow,
				new String[] { "org_code", "pl_code", "wp_code", "dev_code", "wu_code" });
		addData.setObject("doc_code", adsGwRow.getString("mo_code"));
		addData.setObject("lpn", adsGwRow.getString("eam_code"));

		addData.setObject("exce_code", this.getExceCode());

		// State 0 marks the row open, so getAdsExce returns it on later runs.
		addData.setObject("exce_hand_stat", 0);
		String msg = this.messageHelper.getAsFormat("smt.msg.1402", adsGwRow.getString("eam_code"),
				CoreUtils.formatDate(adsGwRow.getDate("rel_date"), "yyyy-MM-dd HH:mm:ss"),
				adsGwRow.getNumeric("aon_time"),
				adsGwRow.getNumeric("mdc_on_time"));
		addData.setObject("exce_info", msg);
		addData.setInt("exce_src", 0);
		return addData;
	}

	//异常历史数据
	private DataTable getAdsExce(final DataRow param) {
		DataRow queryData = DataRowImpl.create();
		queryData.setObject("org_code", param.getObject("org_code"));
		queryData.setObject("exce_code", this.getExceCode());
		queryData.setObject("exce_hand_stat", 0);
		String adsExceSql = " select a.global_id, a.exce_hand_inc, a.org_code, a.doc_code, a.exce_code,a.wp_code,\n"
				+ " a.pl_code,a.dev_code, a.sub_code,a.pos_code,a.lpn_id,a.lpn,a.mtrl_code,a.exce_hand_stat,\n"
				+ " a.exce_hand_user, a.is_auto_handle, a.auto_handle_date, \n"
				+ " a.lpn eam_code \n"
				+ " from bs_exce_handle a \n"
				+ " where a.org_code=:org_code and a.exce_code=:exce_code and a.exce_hand_stat =:exce_hand_stat";
		return this.masterDaoHelper.select(adsExceSql, queryData);
	}

	//查询钢网数据
	private DataTable getAdsGw(final DataRow params) {
		DataRow queryData = DataRowImpl.create();
		queryData.setString("org_code", params.getString("org_code"));
		// Selects stencils of model type 2 with a positive mdc_on_time that are bound to a job
		// (is_rel_mo y, eam_src 2).
		queryData.setObject("mmd_type", 2);
		queryData.setObject("eam_src", 2);
		queryData.setObject("is_rel_mo", "y");
		// created_date must fall between 180 days before and 1 day after server time, so older
		// bindings are never timed.
		queryData.setObject("date1", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180));
		queryData.setObject("date2", CoreUtils.afterOfDay(this.masterDaoHelper.getServerDateTime(), 1));
		String adsMoSql = " select a.rel_date,d.mdc_on_time,a.org_code,a.pl_code,a.wp_code,\n"
				+ " c.dev_code,a.wu_code,a.mo_code, \n"
				+ " a.eam_code\n"
				+ " from mes_mo_eam a\n"
				+ " inner join bs_mtool c on a.org_code=c.org_code and a.eam_code=c.mtool_code\n"
				+ " inner join bs_mtool_md b on c.org_code=b.org_code and c.mmd_code=b.mmd_code\n"
				+ " inner join bs_mtool_md_stencil d on b.org_code=d.org_code and b.mmd_code=d.mmd_code\n"
				+ " where a.org_code=:org_code\n"
				+ "  and b.mmd_type=:mmd_type\n"
				+ "  and a.eam_src=:eam_src\n"
				+ "  and a.is_rel_mo=:is_rel_mo\n"
				+ "  and d.mdc_on_time>0\n"
				// 最长作业时间
				+ "  and a.created_date between :date1 and :date2 ";
		// All qualifying stencils of the org are read in one run.
		return this.masterDaoHelper.select(adsMoSql, queryData);
	}

}
