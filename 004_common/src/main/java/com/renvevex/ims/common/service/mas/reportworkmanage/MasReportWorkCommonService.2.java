package com.renvevex.ims.common.service.mas.reportworkmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mas.wpmanage.MasLbScanCheckService;
import com.renvevex.ims.common.service.mas.wpmanage.MasLbScanSubmitService;
import com.renvevex.ims.common.service.mas.wpmanage.MasQcWpScanService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClMasCommonService;
import com.renvevex.ims.common.util.MasServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

public class MasReportWorkCommonService extends BaseService{

	@Autowired
	private MasLbScanCheckService masLbScanCheckService;
	@Autowired
	private BsPhasePrmService bsPhasePrmService;
	@Autowired
	private QcClMasCommonService qcClMasCommonService;
	@Autowired
	private MasReportWorkPublicFunService masReportWorkPublicFunService;
	@Autowired
	private BsRcService bsRcService;
	@Autowired
	private MasLbScanSubmitService masLbScanSubmitService;
	@Autowired
	private MasServiceIntercept masServiceIntercept;
	@Autowired
	private MasQcWpScanService masQcWpScanService;

	/**
	 * Applies only when phase parameter mesp0123 is 2 and the order's step has rows in
	 * bs_mo_mn_post. It then fails if the logged-in user has no employee record, or if an active
	 * post-load row (pstld_stat = 1) for the same work unit belongs to another employee.
	 */
	private void postLdEmpCheck(DataRow lbReportPrams, DataRow moInfo, DataRow wpInfo, DataRow bsMoProgWpDataRow) {
		Integer mesP0123 = bsPhasePrmService.getInt(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0123", false);
		DataRow dataRow = DataRowImpl.create();
		if(2 == mesP0123) {
			String sql = "select 1 from bs_mo_mn_post bm\n" +
					" where bm.org_code =:org_code and bm.mo_code =:mo_code and bm.wp_code =:wp_code";
			if (masterDaoHelper.hasData(sql, wpInfo)) {
				String userCode = requestHelper.getUser().getUserCode();
				dataRow = DataRowImpl.create();
				dataRow.setString("org_code", lbReportPrams.getString("org_code"));
				dataRow.setString("login_user_code", userCode);
				sql = "select em_code from bs_emp where org_code =:org_code and login_user_code =:login_user_code";
				DataTable dataTable = masterDaoHelper.select(sql, dataRow);
				boolean isError = false;
				if (dataTable.isEmpty()) {
					isError = true;
				}
				if(!isError){
					String emCode = dataTable.get(0).getString("em_code");
					DataRow pstP = new DataRowImpl();
					pstP.setString("org_code", moInfo.getString("org_code"));
					pstP.setString("mo_code", moInfo.getString("mo_code"));
					pstP.setString("wp_code", wpInfo.getString("wp_code"));
					pstP.setDate("before_date", moInfo.getDate("created_date"));
					// The upper bound is one day past server time, so rows created up to the
					// current moment fall inside the between range.
					pstP.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
					sql = "select ml.pstld_user, ml.wu_code from mes_mo_post_ld ml\n" +
							" where ml.org_code =:org_code and ml.mo_code =:mo_code and ml.wp_code =:wp_code and ml.pstld_stat = 1 and ml.created_date between :before_date and :after_date";
					DataTable mesMoPostLdDataTable = masterDaoHelper.select(sql, pstP);
					DataRow finalBsMoProgWpDataRow = bsMoProgWpDataRow;
					// Only post-load rows of the work unit in bsMoProgWpDataRow are compared; rows
					// of other work units never raise the error.
					List<DataRowImpl> curMesPostLdList = mesMoPostLdDataTable.stream().filter(mesMoPostLd -> finalBsMoProgWpDataRow.getString("wu_code").equals(mesMoPostLd.getString("wu_code"))).collect(Collectors.toList());
					if(curMesPostLdList.size() > 0) {
						List<DataRowImpl> otherMesPostLdList = curMesPostLdList.stream().filter(mesMoPostLd -> !emCode.equals(mesMoPostLd.getString("pstld_user"))).collect(Collectors.toList());
						if(otherMesPostLdList.size() > 0) {
							isError = true;
						}
					}
				}
				if(isError) {
					// The message names the work unit only when one is set and it is not the "-"
					// placeholder.
					if(!bsMoProgWpDataRow.existsAndIsEmpty("wu_code") && !"-".equals(bsMoProgWpDataRow.getString("wu_code"))) {
						throw new BusinessException(messageHelper.getAsFormat("mes.msg.1203", userCode, wpInfo.getString("wp_code"), bsMoProgWpDataRow.getString("wu_code")));
					}else {
						throw new BusinessException(messageHelper.getAsFormat("mes.msg.1204", userCode, wpInfo.getString("wp_code")));
					}
				}
			}
		}
	}

	/**
	 * The order's prod_code fills both the material and the product slot. A null wpInfo sends a
	 * null step code.
	 */
	private void checkLbRc(List<String> lbCodes, DataRow moInfo, DataRow wpInfo) {
		DataRow lbRcParams = new DataRowImpl();
		lbRcParams.setString("aorg_code", moInfo.getString("org_code"));
		lbRcParams.setString("amtrl_code", moInfo.getString("prod_code"));
		lbRcParams.setString("aprod_code", moInfo.getString("prod_code"));
		lbRcParams.setString("acust_code", moInfo.getString("cust_code"));
		lbRcParams.setString("amo_code", moInfo.getString("mo_code"));
		lbRcParams.setString("awp_code", wpInfo != null ? wpInfo.getString("wp_code") : null);
		lbRcParams.setObject("alpns", lbCodes);
		bsRcService.bsGetMoreLpnsRcCodeForMes(lbRcParams);
	}
	/**
	 * lb_work_type is 1 only for a label whose lb_stat is not 1, that has no cur_wvalue, and whose
	 * phase parameter masp0018 is 1. Every other label gets 2. getWillLbWorkType applies the same
	 * rule.
	 */
	public void setLbWorkType(DataRow lbReportPrams, DataRow lbInfo) {
		if (lbInfo.getInt("lb_stat") != 1 && !lbInfo.existsAndNotEmpty("cur_wvalue")) {
			DataRow moInfo = checkHelper.checkData("bs_mo", lbInfo, 1L);
			int masp0018 = bsPhasePrmService.getInt(moInfo.getString("org_code"), moInfo.getString("phase_code"), "masp0018", true);
			if(1 == masp0018) {
				lbReportPrams.setInt("lb_work_type", 1);
			}else{
				lbReportPrams.setInt("lb_work_type", 2);
			}
		} else {
			lbReportPrams.setInt("lb_work_type", 2);
		}
	}

	public int getWillLbWorkType(DataRow lbInfo) {
		// A label row without lb_stat is completed from mes_mo_lb_mas. The caller's row is changed
		// in place.
		if (lbInfo.notExistsOrIsEmpty("lb_stat")) {
			DataRow dataRow = checkHelper.checkData("mes_mo_lb_mas", lbInfo, 1L);
			lbInfo.addAll(dataRow);
		}
		int lbWorkType = 1;
		if (lbInfo.getInt("lb_stat") != 1
				&& !lbInfo.existsAndNotEmpty("cur_wvalue")) {
			DataRow moInfo = checkHelper.checkData("bs_mo", lbInfo, 1L);

			int masp0018 = bsPhasePrmService.getInt(moInfo.getString("org_code"), moInfo.getString("phase_code"), "masp0018", true);
			if(1 == masp0018) {
				lbWorkType = 1;
			}else{
				lbWorkType = 2;
			}
		} else {
			lbWorkType = 2;
		}
		return lbWorkType;
	}

	private void checkReportWorkType(DataRow lbReportPrams) {
		// Types 2 and 3 share the job check. Any other type passes with no check here.
		if (lbReportPrams.getInt("report_work_type") == 1) {
			checkByLbRw(lbReportPrams);

		} else if (lbReportPrams.getInt("report_work_type") == 2) {
			checkByLbJob(lbReportPrams);

		} else if (lbReportPrams.getInt("report_work_type") == 3) {
			checkByLbJob(lbReportPrams);
		}

	}

	private void checkByLbJob(DataRow lbReportPrams) {
		DataRow params = new DataRowImpl();
		params.addAll(lbReportPrams);

		masReportWorkPublicFunService.masCheckData(params);
	}

	private void checkByLbRw(DataRow lbReportPrams) {
		DataRow moInfo = (DataRow) lbReportPrams.getObject("mo_info", DataRow.class);
		DataRow wpInfo = (DataRow) lbReportPrams.getObject("wp_info", DataRow.class);
		// Report-by-step is refused for orders that use jobs.
		if ("y".equals(moInfo.getString("use_job"))) {
			throw new BusinessException(messageHelper.getAsFormat("mas.msg.0710", moInfo.getObject("mo_code")));
		}
		DataRow wpParams = new DataRowImpl();
		wpParams.setObject("_stat_values_in_wp_work_type", Collections.singletonList(1));
		wpParams.setObject("_stat_values_not_wp_kind", Collections.singletonList(2));
		wpParams.setObject("_stat_values_in_phase_type", Collections.singletonList(5));

		wpParams.setString("model_code","bs_wp_mas");
		wpParams.setLong("check_type",40041L);

		wpParams.setString("wp_code",wpInfo.getString("wp_code"));
		wpParams.setString("org_code",wpInfo.getString("org_code"));

		checkHelper.checkData(wpParams);
	}

	@MasterTransactional
	public DataRow lbCommonSubmit(DataRow lbReportPrams) {
		checkHelper.checkParams(lbReportPrams, new String[] { "lbwp_pass_qty", "lbwp_iw_qty", "lbwp_pw_qty", "lbwp_bad_qty", "mo_info", "wp_info", "lb_list" }, 3L);

		checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masLbSubmitBeforeForApi(lbReportPrams));

		DataRow moInfo = (DataRow) lbReportPrams.getObject("mo_info", DataRow.class);
		DataRow wpInfo = (DataRow) lbReportPrams.getObject("wp_info", DataRow.class);
		@SuppressWarnings("unchecked")
		List<DataRow> lbList = (List<DataRow>) lbReportPrams.getObject("lb_list", List.class);

		for (DataRow lbInfo : lbList) {

			setFianlRs(lbReportPrams, lbInfo);

		}

		saveRelationAndMtrl(lbReportPrams, moInfo, wpInfo, lbList);

		createQcCl(lbReportPrams, lbList);


		for (DataRow lbInfo : lbList) {
			saveLbAndLbwp(lbReportPrams, lbInfo);
		}


		createMoSin(lbList, moInfo);


		getMesMoLbwpMas(lbReportPrams);


		checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masLbSubmitAfterForApi(lbReportPrams));
		return lbReportPrams;
	}

	/**
	 * mas_wp_rs 1 books the whole remain_qty as pass (result 1). mas_wp_rs 2 books it as bad
	 * (result 0). These two branches also overwrite the request quantities, so every label in the
	 * list gets the same forced figures. Otherwise the request quantities are copied, and missing
	 * ones become zero.
	 */
	private void setFianlRs(DataRow lbReportPrams, DataRow lbInfo) {
		int wpRs;
		if (lbReportPrams.existsAndNotNull("mas_wp_rs") && lbReportPrams.getInt("mas_wp_rs") == 1) {
			lbInfo.setNumeric("lbwp_pass_qty", lbReportPrams.getNumeric("remain_qty"));
			lbInfo.setNumeric("lbwp_iw_qty", BigDecimal.ZERO);
			lbInfo.setNumeric("lbwp_pw_qty", BigDecimal.ZERO);
			lbInfo.setNumeric("lbwp_bad_qty", BigDecimal.ZERO);
			lbInfo.setNumeric("lack_qty", BigDecimal.ZERO);

			lbReportPrams.setNumeric("lbwp_pass_qty", lbReportPrams.getNumeric("remain_qty"));
			lbReportPrams.setNumeric("lbwp_iw_qty", BigDecimal.ZERO);
			lbReportPrams.setNumeric("lbwp_pw_qty", BigDecimal.ZERO);
			lbReportPrams.setNumeric("lbwp_bad_qty", BigDecimal.ZERO);
			lbReportPrams.setNumeric("lack_qty", BigDecimal.ZERO);
			wpRs = 1;
		} else if (lbReportPrams.existsAndNotNull("mas_wp_rs") && lbReportPrams.getInt("mas_wp_rs") == 2) {
			lbInfo.setNumeric("lbwp_pass_qty", BigDecimal.ZERO);
			lbInfo.setNumeric("lbwp_iw_qty", BigDecimal.ZERO);
			lbInfo.setNumeric("lbwp_pw_qty", BigDecimal.ZERO);
			lbInfo.setNumeric("lbwp_bad_qty", lbReportPrams.getNumeric("remain_qty"));
			lbInfo.setNumeric("lack_qty", BigDecimal.ZERO);

			lbReportPrams.setNumeric("lbwp_pass_qty", BigDecimal.ZERO);
			lbReportPrams.setNumeric("lbwp_iw_qty", BigDecimal.ZERO);
			lbReportPrams.setNumeric("lbwp_pw_qty", BigDecimal.ZERO);
			lbReportPrams.setNumeric("lbwp_bad_qty", lbReportPrams.getNumeric("remain_qty"));
			lbReportPrams.setNumeric("lack_qty", BigDecimal.ZERO);
			wpRs = 0;
		} else {
			lbInfo.setNumeric("lbwp_pass_qty", lbReportPrams.existsAndNotNull("lbwp_pass_qty")? lbReportPrams.getNumeric("lbwp_pass_qty"):BigDecimal.ZERO);
			lbInfo.setNumeric("lbwp_iw_qty", lbReportPrams.existsAndNotNull("lbwp_iw_qty")?lbReportPrams.getNumeric("lbwp_iw_qty"):BigDecimal.ZERO);
			lbInfo.setNumeric("lbwp_pw_qty", lbReportPrams.existsAndNotNull("lbwp_pw_qty")?lbReportPrams.getNumeric("lbwp_pw_qty"):BigDecimal.ZERO);
			lbInfo.setNumeric("lbwp_bad_qty", lbReportPrams.existsAndNotNull("lbwp_bad_qty")?lbReportPrams.getNumeric("lbwp_bad_qty"):BigDecimal.ZERO);
			lbInfo.setNumeric("lack_qty", lbReportPrams.existsAndNotNull("lack_qty")?lbReportPrams.getNumeric("lack_qty"):BigDecimal.ZERO);
			checkLbQty(lbReportPrams);
			BigDecimal lackQty = lbReportPrams.existsAndNotNull("lack_qty")?lbReportPrams.getNumeric("lack_qty"):BigDecimal.ZERO;
			// Example: lb_qty 100 with wp_pass_qty 60, iw 0, pw 0, bad 10 and lack 0 gives a count
			// of 70. Since 100 > 70, the result is 1. A count of 100 or more gives 0.
			BigDecimal countQty = NumberUtils.add(lbInfo.getNumeric("wp_pass_qty"), lbReportPrams.getNumeric("lbwp_iw_qty"),
					lbReportPrams.getNumeric("lbwp_pw_qty"),
					lbReportPrams.getNumeric("lbwp_bad_qty"),
					lackQty);
			if (NumberUtils.greater(lbInfo.getNumeric("lb_qty"), countQty)) {
				wpRs = 1;
			} else {
				wpRs = 0;
			}
		}

		int finalRs = wpRs;
		lbInfo.setInt("final_rs", finalRs);
		// Lack is left out. Pass 50, iw 5, pw 0, bad 3 and lack 2 give a report_work_qty of 58.
		lbInfo.setNumeric("report_work_qty", NumberUtils.add(lbInfo.getNumeric("lbwp_pass_qty"), lbInfo.getNumeric("lbwp_iw_qty"), lbInfo.getNumeric("lbwp_pw_qty"), lbInfo.getNumeric("lbwp_bad_qty")));
	}

	private void saveRelationAndMtrl(DataRow lbReportPrams, DataRow moInfo, DataRow wpInfo, List<DataRow> lbList) {
		// An empty lb_list fails here with IndexOutOfBoundsException. Only the first label decides
		// the skip and the QC result.
		if("y".equals(lbList.get(0).getString("isrp_tpwp"))) {
			return;
		}

		DataRow lbInfo = lbList.get(0);
		int wpRs = lbInfo.getInt("final_rs");
		DataRow qcWpScanParams = new DataRowImpl();
		qcWpScanParams.setInt("wp_rs", wpRs);
		String enableWrule = "n";
		if (lbReportPrams.existsAndNotEmpty("enable_wrule")) {
			enableWrule = lbReportPrams.getString("enable_wrule");
		}
		qcWpScanParams.setString("enable_wrule", enableWrule);
		qcWpScanParams.setObject("wp_info", wpInfo);
		// passQc runs once, on the first label, and its result is copied onto every label below.
		int finalRs = masQcWpScanService.passQc(qcWpScanParams, lbInfo);
		DataTable curLbDataTable = new DataTable();
		List<DataRowImpl> finalLbList = new ArrayList<>();
		for (DataRow dataRow : lbList) {
			dataRow.setInt("final_rs", finalRs);
			curLbDataTable.add((DataRowImpl) dataRow);
			finalLbList.add((DataRowImpl) dataRow);
		}

		lbReportPrams.setObject("cur_lbs", curLbDataTable);
		lbReportPrams.setObject("final_lb_list", finalLbList);

		// A result of 99 skips the progress and material updates. The operating-number update
		// after this block still runs.
		if (finalRs != 99) {
			DataRow wpRndParams = new DataRowImpl();
			wpRndParams.addAll(lbReportPrams);
			wpRndParams.setObject("cur_lbs", curLbDataTable);
			wpRndParams.setObject("org_code", moInfo.getString("org_code"));
			wpRndParams.setObject("mo_code", moInfo.getString("mo_code"));
			wpRndParams.setObject("is_retest_wp", "y".equals(wpInfo.getString("is_retest")) ? "y" : "n");
			List<DataRowImpl> wpList = null;
			// Step and structure lists already on the request are reused. The structure lookup
			// needs the step list, so the step list is resolved first.
			if (lbReportPrams.existsAndNotNull("mo_tpwps")) {
				wpList = (List<DataRowImpl>) lbReportPrams.getObject("mo_tpwps", List.class);
			} else {
				wpList = masLbScanCheckService.getWpList(moInfo.getString("org_code"), moInfo.getString("mo_code"));
			}
			wpRndParams.setObject("mo_tpwps", wpList);
			List<DataRowImpl> tpstruList = null;
			if (lbReportPrams.existsAndNotNull("mo_tpstrus")) {
				tpstruList = (List<DataRowImpl>) lbReportPrams.getObject("mo_tpstrus", List.class);
			} else {
				tpstruList = masLbScanCheckService.getTpstruList(moInfo.getString("org_code"), moInfo.getString("mo_code"), wpList);
			}
			wpRndParams.setObject("mo_tpstrus", tpstruList);
			masLbScanSubmitService.updateWpRndData(wpRndParams);
			masLbScanSubmitService.lbIsWpCmpCheck(wpRndParams, lbList);
			DataRow checkMoMtrlParams = new DataRowImpl();
			checkMoMtrlParams.addAll(lbReportPrams);
			checkMoMtrlParams.setObject("is_retest_wp", "y".equals(wpInfo.getString("is_retest")) ? "y" : "n");
			checkMoMtrlParams.setObject("cur_lbs", curLbDataTable);
			checkMoMtrlParams.setObject("final_lb_list", finalLbList);
			List<DataRow> relationWps = new ArrayList<>();
			relationWps.add(wpInfo);
			checkMoMtrlParams.setObject("relation_wps", relationWps);
			masLbScanSubmitService.checkMoMtrl(checkMoMtrlParams);

			updateWpProgByLb(lbReportPrams, wpInfo);
			updateMoProgByLb(lbReportPrams);
		}

		DataRow postAndMtoolParams = new DataRowImpl();
		postAndMtoolParams.addAll(lbReportPrams);
		DataRow wuInfo = (DataRow) lbReportPrams.getObject("wu_info", DataRow.class);
		masLbScanSubmitService.updateOperatingNumber(postAndMtoolParams, wpInfo,
				(wuInfo != null && wuInfo.existsAndNotEmpty("wu_code")) ? wuInfo.getString("wu_code") : null);
	}

	private void saveLbAndLbwp(DataRow lbReportPrams, DataRow lbInfo) {
		int finalRs = lbInfo.getInt("final_rs");
		DataRow lbContext = DataRowImpl.create();
		lbContext.addAll(lbReportPrams);
		lbContext.setObject("lb_info", lbInfo);
		BsUtils.copyNotBlankValue(lbInfo, lbContext, new String[] { "lbwp_pass_qty", "lbwp_iw_qty", "lbwp_pw_qty", "lbwp_bad_qty", "lack_qty" });

		getQcClInfo(lbContext, lbInfo);

		// Looks up the label step's start-of-work row (lb_work_type 1). The row may be absent, in
		// which case srw_lbwp_sub carries whatever selectOne returns for no match.
		String startRwLbwpSql = "select mes_mo_lbwp_sub.* from mes_mo_lbwp_sub where lbwp_id=:lbwp_id and lb_work_type =1";
		DataRow startRwLbwpRow = masterDaoHelper.selectOne(startRwLbwpSql, lbInfo);
		lbContext.setObject("srw_lbwp_sub",startRwLbwpRow);

		DataRow mesMoLbwp = createMesMoLbwp(lbContext, lbInfo);

		DataRow lbWpRecord = selLbWpRecord(mesMoLbwp.getString("lbwp_id"));
		lbContext.setObject("mo_lb_wp_info",lbWpRecord);

		// mo_lbwp_list collects one record per label across the whole submit, so the caller
		// receives all of them on lbReportPrams.
		if(lbReportPrams.existsAndNotNull("mo_lbwp_list")) {
			DataTable moLbwpList = (DataTable)lbReportPrams.getObject("mo_lbwp_list", DataTable.class);
			moLbwpList.add((DataRowImpl)lbWpRecord);
		}else {
			DataTable moLbwpList = new DataTable();
			moLbwpList.add((DataRowImpl)lbWpRecord);
			lbReportPrams.setObject("mo_lbwp_list", moLbwpList);
		}

		// Work hours are only recorded when the label step has a real start-to-end span
		if (finalRs != 99 && lbWpRecord.existsAndNotNull("lbwp_pedate")
				&& lbWpRecord.getDate("lbwp_pbdate").getTime() != lbWpRecord.getDate("lbwp_pedate").getTime()) {
			BigDecimal reportWorkQty = lbInfo.getNumeric("report_work_qty");
			addMasWpWh(lbContext, reportWorkQty);
		}

        saveLbData(lbContext, lbReportPrams);


		// saveLbData may replace lb_info on the context. Its values are merged back into the
		// caller's label row.
		DataRow info = (DataRow) lbContext.getObject("lb_info", DataRow.class);
		lbInfo.addAll(info);

	}


	/**
	 * Skipped for a label on a tp step, for report_work_type 5, when QC is disabled, or when the
	 * first label's final_rs (the passQc result) is not 1. The QC record is saved only when
	 * checkQc returns a row.
	 */
	private void createQcCl(DataRow lbReportPrams, List<DataRow> lbList) {
		if("y".equals(lbList.get(0).getString("isrp_tpwp"))) {
			return;
		}
		if (lbReportPrams.existsAndNotNull("report_work_type") && lbReportPrams.getInt("report_work_type") == 5){
			return;
		}
		DataRow moInfo = (DataRow) lbReportPrams.getObject("mo_info", DataRow.class);
		DataRow wpInfo = (DataRow) lbReportPrams.getObject("wp_info", DataRow.class);
		DataRow lbInfo = lbList.get(0);
		if (grantHelper.enableQc() && lbInfo.getInt("final_rs") == 1){
			DataRow checkQc = checkQc(lbReportPrams, lbList, moInfo, wpInfo);
			if (checkQc!=null){
				qcClMasCommonService.saveInspectByWpQc(checkQc);
			}
		}
	}



}
