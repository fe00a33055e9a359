/*
 * Checks a scanned tool code and records it as taken offline, based on its active binding row in
 * mes_mo_eam. The scan check validates the organisation, then the tool itself (through EAM when it
 * is enabled, otherwise against bs_mtool) and requires mould type 3. It then runs checkDsEam and a
 * custom interface check. The save looks up the same binding, checks its MO, calls the offline
 * update and writes product, line and MO codes back into params. checkDsEam writes org_code and
 * mo_code into the caller's params, so both public methods hand that changed row to the custom
 * interface.
 */
package com.renvevex.ims.common.service.smt.equipmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.eam.mtoolmanage.EamMtoolCommonService;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Every check reports failure by throwing, either from the helpers or as a BusinessException built
 * here, so no method returns a status.
 */
public class SmtScraperOfflineService extends BaseService {

	@Autowired
	private SmtEquipCommonService smtEquipCommonService;
	@Autowired
	private EamMtoolCommonService eamMtoolCommonService;
	@Autowired
	private ColumnMapHelper columnMapHelper;
	@Autowired
	private BsService bsService;
	@Autowired
	private SmtServiceIntercept smtServiceIntercept;

	/**
	 * Order matters: the binding and its MO are checked before the offline update, and the custom
	 * interface runs last, after params has been filled in.
	 */
	@MasterTransactional
	public void saveSraperOfflineData(DataRow params) {

		// 0.自定义接口调用入参构建
		DataRow custInParams = DataRowImpl.create();
		// The copy is made before any keys are written into params, so the custom interface gets
		// the request as received next to the enriched params.
		custInParams.addAll(params);
		// 1.构建下线参数
		DataRow updateParams = DataRowImpl.create();
		updateParams.setObject("aorg_code", params.getObject("org_code"));
		updateParams.setObject("agd_code", params.getObject("scraper_code"));
		// 2.查询关联MO
		DataRow dsEamRow = checkDsEam(params);// 出错直接抛异常，不重写提示信息
		// 获取关联的mo
		DataRow bsMoRow = checkHelper.checkData("bs_mo", dsEamRow, 1L);
		// 关联记录随下线参数一并传入
		updateParams.setObject("dseam", dsEamRow);
		// The binding row found above is passed along as "dseam", so the offline update works on
		// the checked binding.
		smtEquipCommonService.smtGdOffLineById(updateParams);
		// 回填产品编号、产线、MO
		BsUtils.setColumnCodeAndValueFromRow(params, bsMoRow, new String[]{"prod_code"});
		// The MO row supplies only prod_code, and the binding row supplies the line and MO codes.
		BsUtils.setColumnCodeAndValueFromRow(params, dsEamRow, new String[]{"pl_code", "mo_code"});
		// 3.自定义接口校验
		checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtScraperOffLineSaveForApi(custInParams, params));
	}

	public void checkStepScansSraperCode(DataRow params) {
		// 1. 校验参数
		smtEquipCommonService.checkImsOrgData(params);

		// 2. 自定义接口调用入参构建
		DataRow custInParams = DataRowImpl.create();
		custInParams.addAll(params);

		// 3. 检查刮刀：启用eam走eamCheckMtoolForOffline方法,否则直接校验bs_mtool
		DataRow bsMtoolRow = DataRowImpl.create();
		// Only one branch runs, and each one leaves bsMtoolRow holding the tool row that the type
		// check below reads.
		if (grantHelper.enableEam()) {
			DataRow checkMtoolOfflineParams = smtEquipCommonService.callEamMethodConvertParams(params);
			// A flag is forwarded only when it is non-empty; otherwise the converted parameters
			// are left as callEamMethodConvertParams built them.
			if (params.existsAndNotEmpty("check_loc_stat")) {
				checkMtoolOfflineParams.setObject("check_loc_stat", params.getObject("check_loc_stat"));
			}
			if (params.existsAndNotEmpty("aloc_stat")) {
				checkMtoolOfflineParams.setObject("aloc_stat", params.getObject("aloc_stat"));
			}
			if (params.existsAndNotEmpty("check_is_mtool_rcvtn")) {
				checkMtoolOfflineParams.setObject("check_is_mtool_rcvtn", params.getObject("check_is_mtool_rcvtn"));
			}
			if (params.existsAndNotEmpty("ais_mtool_rcvtn")) {
				checkMtoolOfflineParams.setObject("ais_mtool_rcvtn", params.getObject("ais_mtool_rcvtn"));
			}
			DataRow result = eamMtoolCommonService.eamCheckMtoolForOffline(checkMtoolOfflineParams);
			// The tool row comes from the "dsmtool" entry of the EAM result.
			bsMtoolRow = result.getObject("dsmtool", DataRow.class);
		} else {
			// 出错直接抛异常，不重写提示信息:校验bs_mtool是否校验通过
			DataRow checkMtoolParams = DataRowImpl.create();
			checkMtoolParams.setObject("org_code", params.getObject("org_code"));
			checkMtoolParams.setObject("mtool_code", params.getObject("scraper_code"));
			// 库位状态限定为2
			checkMtoolParams.setObject("_stat_values_in_loc_stat", Collections.singletonList(2));
			bsMtoolRow = checkHelper.checkData("bs_mtool", checkMtoolParams, 33L);
		}

		// 只允许模具类型为3的治具
		int mmdType = bsMtoolRow.getInt("mmd_type");
		// For any other type, the error message shows the tool code and the display name of its
		// mould type.
		if (3 != mmdType) {
			String mmdTypeName = columnMapHelper.getColumnValueName("mmd_type", mmdType);
			throw new BusinessException(messageHelper.getAsFormat("smt.msg.0005",
					new Object[]{bsMtoolRow.getString("mtool_code"), mmdTypeName}));
		}

		// 4. 自定义接口校验
		checkDsEam(params);
		// Here checkDsEam is used only for its checks and for the org_code and mo_code it writes
		// into params; its returned row is not used.
		checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtScraperOffLineCheckForApi(custInParams, params));
	}

	// 查询是否存在关联MO
	private DataRow checkDsEam(DataRow params) {
		// A row matches only if the binding is still active (is_rel_mo 'y', eam_src 2) and the
		// tool's mould is type 3. The named parameters are taken from params.
		String querySql = "select a.wp_code,a.pl_code,a.mo_code,a.org_code,a.moeam_inc,a.is_rel_mo,a.un_rel_by from mes_mo_eam a \n" +
				"inner join bs_mtool b on a.org_code=b.org_code and a.eam_code=b.mtool_code \n" +
				"inner join bs_mtool_md c on  a.org_code=c.org_code and b.mmd_code=c.mmd_code \n" +
				"where a.org_code =:org_code and a.eam_code =:scraper_code \n" +
				"and a.is_rel_mo='y' and a.eam_src=2  and c.mmd_type = 3 ";
		DataRow resultRow = masterDaoHelper.selectOne(querySql, params);
		// If no active binding exists, the error message names the scanned scraper code.
		if (resultRow == null) {
			throw new BusinessException(messageHelper.getAsFormat("smt.msg.0006",
					new Object[]{params.getString("scraper_code")}));
		}

		// The MO status check runs only when the binding carries an MO.
		if (resultRow.existsAndNotEmpty("mo_code")) {
			// 存在MO需要确认状态是否正常
			BsUtils.setColumnCodeAndValueFromRow(params, resultRow, new String[]{"org_code", "mo_code"});
			//mo状态限制
			checkHelper.checkData("bs_mo", params, 2097153L);
		}

		// When the binding names a production line, the current user must have rights to that
		// line.
		if (resultRow.existsAndNotEmpty("pl_code")) {
			// 存在产线需要确认操作员所否拥有该产线权限
			DataRow checkParams = DataRowImpl.create();
			checkParams.setObject("user_code", requestHelper.getUser().getUserCode());
			BsUtils.setColumnCodeAndValueFromRow(checkParams, resultRow, new String[]{"org_code", "pl_code"});
			bsService.bsCheckUserPlPower(checkParams);
		}
		return resultRow;
	}
}
