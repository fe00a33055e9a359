/*
 * Drives a QC workstation scan. submitLb runs the shared check and requires lbwp_qcs rows when
 * wp_rs is 0. When both the workstation and the context carry acc_lbs and wp_rs is not 0, it runs
 * the accessory-batch check. It then computes final results with passQc before the shared submit.
 * passQc appends the current result to each batch's recorded result string and matches that string
 * against the workstation's rule lines to pass with the current result, fail with 0, or stay open
 * at 99.
 */
package com.renvevex.ims.common.service.mas.wpmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * QC工作枱 过程扫描
 */
@Service
public class MasQcWpScanService extends BaseService {

	@Autowired(required = true)
	private MasLbScanCheckService masLbScanCheckService;

	@Autowired(required = true)
	private MasLbScanSubmitService masLbScanSubmitService;

	@Autowired(required = true)
	private MasAccWpScanService masAccWpScanservice;

	public DataRow checkLb(DataRow mesWpContext) {
		return masLbScanCheckService.check(mesWpContext);
	}

	/**
	 * The plain check runs first, and its result is what the accessory check receives.
	 */
	public DataRow checkAccLb(DataRow mesWpContext) {
		mesWpContext = checkLb(mesWpContext);
		return masAccWpScanservice.accLbCheck(mesWpContext);
	}

	public DataRow submitLb(DataRow mesWpContext) {

		mesWpContext = checkLb(mesWpContext);
		// wp_rs 为 0 时，必须有 lbwp_qcs 信息，不能为空
		if (0 == mesWpContext.getInt("wp_rs")) {
			DataTable dataTable = mesWpContext.getObject("lbwp_qcs", DataTable.class);
			if (dataTable.isEmpty()) {
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.1198", new Object[0]));
			}
		}
		DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
		if (wpInfo.existsAndNotEmpty("acc_lbs")
				&& mesWpContext.existsAndNotEmpty("acc_lbs")
				&& mesWpContext.getInt("wp_rs") != 0) {
			mesWpContext = masAccWpScanservice.accLbCheck(mesWpContext);
		}
		DataRow lbInfo = mesWpContext.getObject("lb_info", DataRow.class);
		passQc(mesWpContext, lbInfo);
		mesWpContext = masLbScanSubmitService.submit(mesWpContext);
		// final_rs on the returned context comes from the pre-submit lbInfo's wp_rs, not from what
		// passQc returned.
		mesWpContext.setInt("final_rs",lbInfo.getInt("wp_rs"));
		return mesWpContext;
	}

	/**
	 * 按作业规则计算批次(含同组批次)的最终结果
	 *
	 * @param mesWpContext
	 * @param curLbInfo
	 * @return 最终结果
	 */
	public int passQc(DataRow mesWpContext,DataRow curLbInfo) {
		int finalRs = 99;
		int wpRs = mesWpContext.getInt("wp_rs");
		String enableWrule = mesWpContext.getString("enable_wrule");
		// Unless enable_wrule is 'y', no rule is applied, no batch gets final_rs, and the result
		// is wp_rs itself.
		if ("y".equals(enableWrule)) {
			DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
			List<DataRowImpl> bsWruleDtForms = null;
			if (wpInfo.existsAndNotEmpty("wrule_code")) {
				if("y".equals(enableWrule)){
					String sql = "select b.*, bw.max_game_cnt from bs_wrule_dt b\n" +
							" left join bs_wrule bw on b.wrule_code = bw.wrule_code and b.org_code = bw.org_code\n" +
							" where b.org_code =:org_code and b.wrule_code =:wrule_code";
					// Rule lines load only when wp_info names a wrule_code; if none are found,
					// bsWruleDtForms stays null and each batch takes wp_rs as its final result.
					DataTable dataTable = masterDaoHelper.select(sql,wpInfo);
					if (dataTable.isNotEmpty()) {
						bsWruleDtForms = dataTable.getRows();
					}
				}

			}
			List<DataRow> allLbDataRowList = new ArrayList<>();
			allLbDataRowList.add(curLbInfo);
			if( curLbInfo.existsAndNotEmpty("grp_other_lbs")) {
				@SuppressWarnings("unchecked")
				List<DataRow> lbsGrpList = (List<DataRow>) curLbInfo.getObject("grp_other_lbs", List.class);
				allLbDataRowList.addAll(lbsGrpList);
			}
			// The current batch and its grouped batches are judged one by one, and the method
			// returns the result of the last batch in the list.
			for(DataRow lbInfo : allLbDataRowList) {
				finalRs = 99;
				//把本次作业结果追加到当前值后面
				String curWvalue = "";
				if (lbInfo.existsAndNotEmpty("cur_wvalue")) {
					curWvalue = lbInfo.getString("cur_wvalue") + wpRs;
				} else {
					curWvalue = wpRs + "";
				}
				if (null != bsWruleDtForms && bsWruleDtForms.size() > 0) {
					boolean matcherPrefix = false;
					for (DataRow bsWruleDtDataRow : bsWruleDtForms) {
						// An exact match with a rule's wrule_std finalises the batch with the
						// current wp_rs, while a rule that merely starts with the value means
						// later runs may still match.
						if (bsWruleDtDataRow.getString("wrule_std").equals(curWvalue)) {
							finalRs = wpRs;
							break;
						} else {
							if(bsWruleDtDataRow.getString("wrule_std").startsWith(curWvalue)){
								matcherPrefix = true;
							}
						}
					}
					if(finalRs == 99) { //未完全匹配任何规则
						// max_game_cnt is read from the first rule line and compared with the
						// string length. With rule '00' and a maximum of 2, a first wp_rs of 0
						// gives '0', a prefix, so the batch stays at 99; the second gives '00', an
						// exact match with final 0.
						long maxGameCnt = bsWruleDtForms.get(0).getLong("max_game_cnt");
						if (curWvalue.length() >= maxGameCnt) {
							finalRs = 0; //达到最大作业次数
						} else if (!matcherPrefix) {
							finalRs = 0; //没有规则以当前值开头
						} else {
							if (curWvalue.length() > maxGameCnt) {
								throw new BusinessException(messageHelper.getAsFormat("mes.msg.0873", new Object[]{lbInfo.getString("lb_code")}));
							}
							finalRs = 99;
						}
					}
				} else {
					finalRs = wpRs;
				}
				// cur_rs and final_rs are written on every batch, but lbwp_cur_wvalue only when
				// rule lines were loaded.
				lbInfo.setInt("cur_rs", wpRs);
				lbInfo.setInt("final_rs",finalRs);
				if( bsWruleDtForms!= null && bsWruleDtForms.size() > 0) {
					lbInfo.setString("lbwp_cur_wvalue" , curWvalue);
				}
			}
		} else {
			finalRs = wpRs;
		}
		return finalRs;
	}

}
