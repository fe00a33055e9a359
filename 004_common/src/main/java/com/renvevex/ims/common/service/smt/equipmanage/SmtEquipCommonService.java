/*
 * Gathers the SMT equipment helpers that other services call: parsing position and feeder codes,
 * choosing a feed suffix, SKU checks for binding, stencil and scraper offline, and feeder bind and
 * unbind. Most methods check the required keys first, then build a new DataRow with the keys and
 * full rows the target service expects, and then delegate. The code-parsing methods first compute
 * a built-in value, then pass it through a hook on smtServiceIntercept that may replace it. The
 * service holds no state of its own between calls, only injected collaborators, and each call
 * builds its request rows from scratch.
 */
package com.renvevex.ims.common.service.smt.equipmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.eam.mtoolmanage.EamMtoolCommonService;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

/**
 * SMT设备模块C类服务
 */
public class SmtEquipCommonService extends BaseService {

	/**
	 * Used only by checkBsMoData, to look up the display value of a work order's mo_stat.
	 */
	@Autowired
	private ColumnMapHelper columnMapHelper;
	/**
	 * Reads phase-level parameters: mesp0010 for getPhasePrmMesp0010 and bsp0001 for the
	 * shared-reel check.
	 */
	@Autowired
	private BsPhasePrmService bsPhasePrmService;

	/**
	 * Takes a stencil or scraper offline through equipment management when grantHelper.enableEam()
	 * is on.
	 */
	@Autowired
	private EamMtoolCommonService eamMtoolCommonService;

	/**
	 * Target of smtGwOffLineById; it receives the caller's row after atf_code is filled and
	 * bs_mtool_row is dropped.
	 */
	@Autowired
	private SmtSteelMeshOfflineService smtSteelMeshOfflineService;

	/**
	 * Supplies the last LPN allocation for feederBind and writes the EAM history record when a
	 * scraper goes offline without equipment management.
	 */
	@Autowired
	private BsService bsService;


	@Lazy
	@Autowired
	private SmtFeederUnbindingService smtFeederUnbindingService;
	
	/**
	 * Handles the per-LPN material offline that smtFeederUnBindByMnInc delegates to.
	 */
	@Autowired
	private SmtOneLpnUnbindService smtOneLpnUnbindService;

	/**
	 * Runs both the scan-based and the manual stencil online flows.
	 */
	@Autowired
	private SmtSteelMeshOnlineService smtSteelMeshOnlineService;
	
	/**
	 * Injected lazily like the unbinding service; it provides validateLpn, validateFeeder and save
	 * for the feeder-binding entry points.
	 */
	@Lazy
	@Autowired
	private SmtFeederBindService smtFeederBindService;
	
	/**
	 * Holds the custom hook points. Each hook gets an input row and a result row, and a "result"
	 * value it leaves there can replace the built-in answer.
	 */
	@Autowired
	private SmtServiceIntercept smtServiceIntercept;
	
	

	/**
	 * 获取站位编号前缀
	 *
	 * @param posCode 站位
	 *
	 * @return string p_result:站位前缀
	 */
	public String getPosCodePrefix(String posCode) {
		// The built-in prefix is the trimmed text before the last "-": "A-01-2" gives "A-01". With
		// no dash, substringBeforeLast returns the whole code, and a null code becomes "".
		String posCodePrefix = StringUtils.trimToEmpty(StringUtils.substringBeforeLast(posCode, "-"));
		DataRow inParam = DataRowImpl.create();
		inParam.setObject("pos_code", posCode);

		DataRow outParam = DataRowImpl.create();
		// A hook that writes nothing, or writes an empty result, keeps the built-in prefix. Only a
		// non-empty result overrides it.
		checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.getPosCodePrefixApi(inParam, outParam));
		if (outParam.existsAndNotEmpty("result")) {
			posCodePrefix = outParam.getString("result");
		}
		return posCodePrefix;
	}

	/**
	 * 获取站位编号后缀，以[-]为分隔符，不含分隔符时为"0"，可由客制接口覆盖
	 *
	 * @param posCode 站位
	 *
	 * @return string p_result:站位后缀
	 */
	public String getPosCodeSuffix(String posCode) {
		// The suffix starts as "0" so that a code without a dash, or a null code, maps to the
		// first slot. "A-01-2" gives "2", while "A-01-" gives "" and not "0".
		String posCodeSuffix = "0";
		if (StringUtils.trimToEmpty(posCode).contains("-")) {
			posCodeSuffix = StringUtils.trimToEmpty(StringUtils.substringAfterLast(posCode, "-"));
		}
		DataRow inParam = DataRowImpl.create();
		inParam.setObject("pos_code", posCode);

		DataRow outParam = DataRowImpl.create();
		checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.getPosCodeSuffixApi(inParam, outParam));
		// The same override rule as the prefix: only a non-empty hook result replaces the parsed
		// suffix.
		if (outParam.existsAndNotEmpty("result")) {
			posCodeSuffix = outParam.getString("result");
		}
		return posCodeSuffix;

	}

	/**
	 * 获取feeder编号前缀：<br>
	 * 按照"-"来处理;<br>
	 *
	 * @param feederCode 待取前缀的feeder编号
	 *
	 * @return String 分隔符之前的字符串, 去掉两边的空格
	 */
	public String getFeederCodePrefix(String feederCode) {
		// The built-in prefix is the trimmed text before the last dash: "F12-0003" gives "F12". A
		// code without a dash is returned whole.
		String feederCodePrefix = StringUtils.trimToEmpty(StringUtils.substringBeforeLast(feederCode, "-"));
		DataRow inParam = DataRowImpl.create();
		inParam.setObject("feeder_code", feederCode);

		DataRow outParam = DataRowImpl.create();
		checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.getFeederCodePrefixApi(inParam, outParam));
		if (outParam.existsAndNotEmpty("result")) {
			feederCodePrefix = outParam.getString("result");
		}
		return feederCodePrefix;
	}

	/**
	 * 获取feeder编号后缀（以"-"为分隔符)
	 *
	 * @param feederCode 待取后缀的feeder编号
	 *
	 * @return String 分隔符之后的字符串,去掉两边的空格
	 */
	public String getFeederCodeSuffix(String feederCode) {

		// Unlike the position suffix, substringAfterLast returns "" when there is no dash, so
		// "F12" gives "" and "F12-0003" gives "0003".
		String feederCodeSuffix = StringUtils.trimToEmpty(StringUtils.substringAfterLast(feederCode, "-"));
		DataRow inParam = DataRowImpl.create();
		inParam.setObject("feeder_code", feederCode);

		DataRow outParam = DataRowImpl.create();
		checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.getFeederCodeSuffixApi(inParam, outParam));
		if (outParam.existsAndNotEmpty("result")) {
			feederCodeSuffix = outParam.getString("result");
		}
		return feederCodeSuffix;
	}

	/**
	 * 站位后缀的有效性验证
	 *
	 * @param posCodeSuffix 站位编号的后缀需介于0-3
	 *
	 * @return true 有效 false 无效
	 */
	public boolean validatePosCodeSuffix(String posCodeSuffix) {
		// Exact string comparison: "01", " 1" and null all count as invalid.
		return Stream.of("0", "1", "2", "3").anyMatch(x -> x.equals(posCodeSuffix));
	}

	/**
	 * 校验feeder编号格式（包含-且不能位于首位和末尾）
	 *
	 * @param feederCode 编号
	 *
	 * @return true 正确 false 不正确
	 */
	public boolean isFeederCodeFormatCorrect(String feederCode) {
		boolean result = false;
		// The guard keeps null away from Pattern.matches. An empty or null code stays false before
		// the hook runs.
		if (StringUtils.isNotEmpty(feederCode)) {
			// The pattern needs one or more characters on each side of some dash: "A-B" and "A-B-"
			// match, while "-A", "A-" and "AB" do not.
			result = Pattern.matches("^.+-.+$", feederCode);

		}
		DataRow inParam = DataRowImpl.create();
		inParam.setObject("feeder_code", feederCode);
		DataRow customResultRow = DataRowImpl.create();
		// The built-in verdict is passed to the hook as "y" or "n", so the hook can see it and
		// flip it.
		customResultRow.setObject("result", result?"y":"n");
		checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.feederCodeFormatCorrectApi(inParam, customResultRow));
		// The final answer is true only when the result row holds exactly "y". A hook that clears
		// the value, or writes "Y", turns the answer into false.
		if (customResultRow.existsAndNotEmpty("result") && StringUtils.equals(customResultRow.getString("result"),"y")) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * 根据站位获取物料后缀
	 *
	 * @param params
	 *  fed_bind_type:int 1拨料区 2主料区
	 *  pos_code:String 站位号
	 *  bs_spare_md_feeder_row:DataRow bs_spare_md_feeder表记录
	 *
	 * @return p_result    String：物料后缀
	 */
	public String getFeederSfxByPosCode(DataRow params) {
		// All three keys are required. The feeder row must carry feed_type and feed_sfx_0 through
		// feed_sfx_3.
		checkHelper.checkParams(params, new String[] { "fed_bind_type", "pos_code", "bs_spare_md_feeder_row" },
				5L);
		int fedBindType = params.getInt("fed_bind_type");
		String posCode = params.getString("pos_code");
		DataRow bsSpareMdFeederRow = params.getObject("bs_spare_md_feeder_row", DataRow.class);

		String result = "";
		// The suffix is read through getPosCodeSuffix, so a custom suffix hook also decides which
		// feed suffix is picked here.
		String posCodeSuffix = getPosCodeSuffix(posCode);
		int feedType = bsSpareMdFeederRow.getInt("feed_type");
		String feedSfx0 = bsSpareMdFeederRow.getString("feed_sfx_0");
		String feedSfx1 = bsSpareMdFeederRow.getString("feed_sfx_1");
		String feedSfx2 = bsSpareMdFeederRow.getString("feed_sfx_2");
		String feedSfx3 = bsSpareMdFeederRow.getString("feed_sfx_3");
		// Bind type 1 always takes feed_sfx_0. Any bind type other than 1 or 2 leaves the result
		// "" for the hook to fill.
		if (fedBindType == 1) {
			result = feedSfx0;
		}
		// First pass for bind type 2: the suffix selects the slot of the same number, except that
		// suffix "2" with feed_type 2 takes feed_sfx_3. A suffix outside 0–3 leaves "".
		if (fedBindType == 2) {
			if (StringUtils.equals(posCodeSuffix, "0")) {
				result = feedSfx0;
			}
			if (StringUtils.equalsIgnoreCase(posCodeSuffix, "1")) {
				result = feedSfx1;
			}
			if (StringUtils.equalsIgnoreCase(posCodeSuffix, "2")) {
				if (feedType == 2) {
					result = feedSfx3;
				} else {
					result = feedSfx2;
				}
			}
			if (StringUtils.equalsIgnoreCase(posCodeSuffix, "3")) {
				result = feedSfx3;
			}
		}
		// 主料区再按料车类型区分
		if (fedBindType == 2) {
			if (feedType == 2) {
				if (StringUtils.equals(posCodeSuffix, "0")) {
					result = feedSfx0;
				}
				if (StringUtils.equals(posCodeSuffix, "1")) {
					result = feedSfx1;
				}
				if (StringUtils.equals(posCodeSuffix, "2")) {
					result = feedSfx3;
				}
			}
			else if (feedType == 3) {
				if (StringUtils.equals(posCodeSuffix, "0")) {
					result = feedSfx0;
				}
				if (StringUtils.equals(posCodeSuffix, "1")) {
					result = feedSfx1;
				}
				if (StringUtils.equals(posCodeSuffix, "2")) {
					result = feedSfx2;
				}
				if (StringUtils.equals(posCodeSuffix, "3")) {
					result = feedSfx3;
				}
			}
		}
		DataRow customResultRow = DataRowImpl.create();
		customResultRow.setObject("result", result);
		// The hook receives the caller's full params and the computed suffix.
		checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.feederSfxByPosCodeApi(params, customResultRow));
		// Whatever the result row holds after the hook is returned as is, including null or "".
		// This differs from the code helpers, which fall back to the built-in value.
		result = customResultRow.getString("result");
		return result;
	}

	/**
	 * 钢网扫码上线
	 *
	 * @param params
	 *             参考：smtGwOnlineById
	 *
	 */
	public void smtGwOnlineCheck(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "pl_code", "mo_code", "mtool_code" },
				5L);
		// auto_confirm defaults to "y". Only an exact "n" turns it off, so "N" or any other value
		// still confirms.
		String autoConfirm = "y";
		if (params.existsAndNotEmpty("auto_confirm") && StringUtils.equals(params.getString("auto_confirm"), "n")) {
			autoConfirm = "n";
		}
		// The request is copied into a new row, so writing auto_confirm here does not add or
		// change that key on the caller's params.
		DataRow p = DataRowImpl.create();
		p.addAll(params);
		p.setObject("auto_confirm", autoConfirm);
		smtSteelMeshOnlineService.scanSteelMeshCodeLogic(p);
	}

	/**
	 * 钢网手工上线
	 *
	 * @param params 参数 1.org_code:String 组织编号 2.pl_code:String 生产线编号
	 *               3.mo_code:String 制令编号 4.mtool_code:String 钢网编号
	 *
	 * @see SmtSteelMeshOnlineService#smtGwOnlineByhId(DataRow)
	 */
	@MasterTransactional
	public void smtGwOnlineById(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "pl_code", "mo_code", "mtool_code" },
				5L);
		String orgCode = params.getString("org_code");
		String plCode = params.getString("pl_code");
		String moCode = params.getString("mo_code");
		String mtoolCode = params.getString("mtool_code");

		DataRow bsMoRow;

		// The same row is reused for three lookups and cleared between them, so keys from one
		// lookup cannot narrow the next.
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		bsMoRow = checkHelper.checkData("bs_mo", p, 5L);
		DataRow bsMtoolRow;
		p.clear();
		p.setObject("org_code", orgCode);
		p.setObject("mtool_code", mtoolCode);
		bsMtoolRow = checkHelper.checkData("bs_mtool", p, 5L);
		// The stencil row must be loaded before the model lookup, because it supplies the mmd_code
		// used to find the bs_mtool_md row.
		String mmdCode = bsMtoolRow.getString("mmd_code");
		DataRow bsMtoolMdRow;
		p.clear();
		p.setObject("org_code", orgCode);
		p.setObject("mmd_code", mmdCode);
		bsMtoolMdRow = checkHelper.checkData("bs_mtool_md", p, 5L);

		// The online service takes "a"-prefixed codes and the three fully loaded rows, not the raw
		// codes.
		p.clear();
		p.setObject("aorg_code", orgCode);
		p.setObject("apl_code", plCode);
		p.setObject("bs_mo", bsMoRow);
		p.setObject("bs_mtool", bsMtoolRow);
		p.setObject("bs_mtool_md", bsMtoolMdRow);

		smtSteelMeshOnlineService.smtGwOnlineByhId(p);
	}

	/**
	 * 输入参数：必须 aorg_code:String 组织编号 必须 agw_code:String 钢网编号 非必须 atf_code:String 生效事务
	 * 必须 dseam:DataRow
	 *
	 *
	 */
	@MasterTransactional
	public DataRow smtGwOffLineById(DataRow params) {
		// Each key is checked on its own call. atf_code stays optional.
		checkHelper.checkParams(params, "aorg_code", 3L);
		checkHelper.checkParams(params, "agw_code", 3L);
		checkHelper.checkParams(params, "dseam", 3L);
		// This makes sure the atf_code key exists, as null, before saveInternal reads the row.
		// Note that this and the removal below change the caller's own params.
		if (params.notExists("atf_code")) {
			params.setNull("atf_code");
		}
		// The stencil is named by agw_code only; a tool row sent along would be reused by
		// saveInternal in place of the stored one.
		params.remove("bs_mtool_row");
		smtSteelMeshOfflineService.saveInternal(params);
		// The returned row is always empty; results come only from the offline save.
		DataRow r = DataRowImpl.create();
		return r;
	}
	
	
	/**
	 * 钢网下线
	 * 启用设备管理时调用eamSaveMtoolForOffline，否则直接更新bs_mtool
	 * 必输  aorg_code:org_code:String 组织标识
	 * 必输  agd_code:scraper_code:String 钢网编号
	 * 必输  dseam:DataRow mes_mo_eam的主键
	 * 非必输 atf_code:tf_code:String 生效事务
	 * @param inParam
	 */
	@MasterTransactional
	public void smtGdOffLineById(DataRow inParam) {
		// The scraper is named by agd_code. It is looked up in bs_mtool as mtool_code, the same
		// table stencils use.
		checkHelper.checkParams(inParam, new String[] { "aorg_code", "agd_code", "dseam" }, 3L);
		DataRow dseamParams = inParam.getObject("dseam", DataRow.class);
		// These dseam keys are required because they become the old-value side of the mes_mo_eam
		// update further down.
		checkHelper.checkParams(dseamParams, new String[] { "moeam_inc", "is_rel_mo", "un_rel_by" },
				1L);
		DataRow checkBsMtoolParams = DataRowImpl.create();
		checkBsMtoolParams.setObject("org_code", inParam.getObject("aorg_code"));
		checkBsMtoolParams.setObject("mtool_code", inParam.getObject("agd_code"));
		// The tool row is loaded before the branch because both branches need it: as dsmtool for
		// equipment management, or as the source of old values for the direct update.
		DataRow bsMtoolRow = checkHelper.checkData("bs_mtool", checkBsMtoolParams, 1L);
		if(grantHelper.enableEam()) {
			DataRow callEamSaveParams = DataRowImpl.create();
			callEamSaveParams.setObject("aorg_code", inParam.getObject("aorg_code"));
			callEamSaveParams.setObject("amtool_code", inParam.getObject("agd_code"));
			// pl_code and wp_code are forwarded only when the key is present in dseam, so their
			// absence sends no apl_code or awp_code.
			if(dseamParams.exists("pl_code") == true) {
				callEamSaveParams.setObject("apl_code", dseamParams.getObject("pl_code"));
			}
			if(dseamParams.exists("wp_code") == true) {
				callEamSaveParams.setObject("awp_code", dseamParams.getObject("wp_code"));
			}
			callEamSaveParams.setObject("dsmtool", bsMtoolRow);
			eamMtoolCommonService.eamSaveMtoolForOffline(callEamSaveParams);
		}else {// bs_mtool更新
			DataRow updateParams = DataRowImpl.create();
			// updateParams is seeded with the row's current values of these columns as the old
			// side. Then loc_stat is set to 1, and the line and workplace are cleared.
			BsUtils.setOldColumnCodeAndValueFromRow(updateParams,bsMtoolRow,new String[] {"org_code","mtool_code","loc_stat","wp_code","pl_code"});
			updateParams.setObject("loc_stat", 1);
			updateParams.setNull("pl_code");
			updateParams.setNull("wp_code");
			masterDaoHelper.updateTable("bs_mtool", updateParams);
			
			//插入ims_log
			DataRow imsLogParams = new DataRowImpl();
			// The log entry records the update row as its payload, with the tool code as doc_code.
			// getStringOrOld falls back to the old value of mtool_code.
			imsLogParams.setString("log_type", "m");
			imsLogParams.setObject("log_data", updateParams);
			imsLogParams.setString("doc_code", DataRowUtils.getStringOrOld(updateParams, "mtool_code"));
			masterDaoHelper.insertImsLog(imsLogParams);

			//更新历史表
			BsLogDto logDto = new BsLogDto();
			// The history record copies org, tool and model codes from the loaded row and attaches
			// the same update row under bs_mtool.
			logDto.getBody().setString("org_code", bsMtoolRow.getString("org_code"));
			logDto.getBody().setString("evt_code", "EVT_EAM000002");
			logDto.getBody().setString("eam_code", bsMtoolRow.getString("mtool_code"));
			logDto.getBody().setString("eam_model_code", bsMtoolRow.getString("mmd_code"));
			logDto.getBody().setInt("eam_model_src", 2);
			logDto.add("bs_mtool").addAll(updateParams);
			bsService.insertBsEamLog(logDto);
		}	
		
		
		//更新mo_eam表
		DataRow updateMesMoEamPrams = DataRowImpl.create();
		// This update runs after either branch. It releases the work-order link by flipping
		// is_rel_mo to "n" and stamping the releasing user and the server time.
		BsUtils.setOldColumnCodeAndValueFromRow(updateMesMoEamPrams, dseamParams,
				new String[] { "moeam_inc", "is_rel_mo", "un_rel_by" });
        updateMesMoEamPrams.setObject("is_rel_mo", "n");
        updateMesMoEamPrams.setObject("un_rel_by", requestHelper.getUser().getUserCode());
        updateMesMoEamPrams.setObject("un_rel_date", masterDaoHelper.getServerDateTime());
        // exists rather than existsAndNotEmpty is used here, so an atf_code key that is present
        // but null still requires dseam.tf_code and writes null as the new tf_code.
        if (inParam.exists("atf_code")) {
            checkHelper.checkParams(dseamParams, new String[] { "tf_code" }, 1L);
            BsUtils.setOldColumnCodeAndValueFromRow(updateMesMoEamPrams, dseamParams, new String[] { "tf_code" });
            updateMesMoEamPrams.setObject("tf_code", inParam.getObject("atf_code"));
        }
        masterDaoHelper.updateTable("mes_mo_eam", updateMesMoEamPrams);

	}
	
	/**
	 * 调用设备管理方法的时候参数转换与分发
	 * @param params
	 * 
	 * @return DataRow
	 */
	public DataRow callEamMethodConvertParams(DataRow params) {
		DataRow checkEamMtoolMethodParams = DataRowImpl.create();
		// The caller's org_code and scraper_code are renamed to the "a"-prefixed keys used by the
		// equipment-management calls. ammd_type is always 3.
		checkEamMtoolMethodParams.setObject("aorg_code", params.getString("org_code"));
		checkEamMtoolMethodParams.setObject("amtool_code", params.getString("scraper_code"));
		checkEamMtoolMethodParams.setObject("amtool_code", params.getString("scraper_code"));
		checkEamMtoolMethodParams.setObject("ammd_type", 3);
		return checkEamMtoolMethodParams;
	}

	/**
	 * 获取制程参数mesp0010
	 *
	 * @param params 参数
	 * 1.org_code	String	组织编号
	 * 2.phase_code	String	制程编号
	 *
	 * @return String 参数值
	 */
	public String getPhasePrmMesp0010(DataRow params) {
		// Both keys are required, and each value must be a String.
		final String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
		final String phaseCode = checkHelper.checkParamsAndGetValue(params, "phase_code", 3L, String.class);
		// Reads phase parameter mesp0010 for the given organization and phase, passing false as
		// the last argument. The bsp0001 read in smtGetMtrlIsShareInGrp passes true.
		return bsPhasePrmService.getString(orgCode, phaseCode, "mesp0010", false);
	}

	/**
	 * 检查组织数据
	 * @param params 参数
	 * 1.org_code	String	组织编号
	 */
	public void checkImsOrgData(DataRow params) {
		// The caller's params are passed straight through as the lookup keys for ims_org.
		checkHelper.checkData("ims_org", params, 9L);
	}

	/**
	 * 根据刮刀编号获取刮刀信息
	 *
	 * @param params 参数
	 *               org_code	String	组织编号
	 *               scraper_code	String	刮刀编号
	 *
	 * @return DataRow bs_mtool表记录
	 */
	public DataRow checkBsMtoolDataByScraperCode(DataRow params) {
		DataRow checkMtoolParams = DataRowImpl.create();
		// A scraper has no table of its own: its code is matched against mtool_code in bs_mtool.
		checkMtoolParams.setObject("org_code", params.getString("org_code"));
		checkMtoolParams.setObject("mtool_code", params.getString("scraper_code"));
		return checkHelper.checkData("bs_mtool", checkMtoolParams, 1L);
	}

	/**
	 * 检查生产线
	 *
	 * @param params
	 * @return DataRow bs_pl记录
	 */
	public DataRow checkBsPlData(DataRow params) {
		DataRow checkParams = DataRowImpl.create();
		// Only org_code and pl_code are copied from the caller. The extra
		// _stat_values_in_phase_type entry, with the single value 2, is passed to checkData along
		// with them.
		BsUtils.setColumnCodeAndValueFromRow(checkParams, params, new String[] { "org_code", "pl_code" });
		checkParams.setObject("_stat_values_in_phase_type", Collections.singletonList(2));
		return checkHelper.checkData("bs_pl", checkParams, 36905L);
	}

	/**
	 * 校验提交数据中料号的料品与SKU关联性<br>
	 * 1.当二扫站位未绑定SKU时，禁止绑定带SKU的料号<br>
	 * 2.当二扫站位绑定SKU时，禁止绑定不带SKU的料号<br>
	 * 3.当料号SKU与站位SKU不一致时，禁止绑定该料号；<br>
	 * 4.用料表中存在该料号时，料号的SKU必须在其中<br>
	 *
	 * @deprecated use {@link SmtEquipCommonService#checkSkuCode(com.renvevex.ims.fa.core.dao.util.DataRow)}
	 *
	 * @param params
	 * 		org_code:String 组织编号
	 * 		mo_code:String  制令编号
	 * 		dev_code:String 物理机编号
	 * 		pos_code:String 站位次
	 * 		mtrl_code:String    料号编号
	 * 		pos_code_sku_code:String 站位绑定的sku_code
	 * 		lpn_sku_code:String 上传lpn绑定的sku_code
	 */
	@Deprecated
	public void validateSkuCode(DataRow params) {
		// The two SKU keys are checked apart from the identifying keys and at a different level.
		// Their values may be empty, since the rules below test for emptiness.
		checkHelper.checkParams(params, new String[] { "lpn_sku_code", "pos_code_sku_code" },
			1L);
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "dev_code", "pos_code", "mtrl_code" },
			5L);

		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");
		String devCode = params.getString("dev_code");
		String posCode = params.getString("pos_code");
		String lpnMtrlCode = params.getString("mtrl_code");
		String posCodeSkuCode = params.getString("pos_code_sku_code");
		String lpnSkuCode = params.getString("lpn_sku_code");

		// 1.当二扫站位未绑定SKU时，禁止绑定带SKU的料号，提示对应站位关联的sku与上传的sku不匹配
		if (StringUtils.isEmpty(posCodeSkuCode) && StringUtils.isNotEmpty(lpnSkuCode)) {
			String msg = messageHelper.getAsFormat("smt.msg.0146", new Object[] { devCode, posCode });
			throw new BusinessException(msg);
		}

		// 2.当二扫站位绑定SKU时，禁止绑定不带SKU的料号
		if (StringUtils.isNotEmpty(posCodeSkuCode) && StringUtils.isEmpty(lpnSkuCode)) {
			String msg = messageHelper.getAsFormat("smt.msg.0145", new Object[] { devCode, posCode, posCodeSkuCode });
			throw new BusinessException(msg);
		}

		// 3.当扫码的SKU与站位不同提示上传的sku和对应站位关联的sku不匹配
		if (!StringUtils.equals(lpnSkuCode,posCodeSkuCode)) {
			String msg = messageHelper.getAsFormat("smt.msg.0144", new Object[] { devCode, posCode, posCodeSkuCode });
			throw new BusinessException(msg);
		}

		// 4.用料表验证当前上线料号是否在用料表中存在该sku
		String sql =
			"select org_code,mn_code,mtrl_code,sku_code from bs_mn_opts \n"
				+ " where org_code=:org_code \n"
				+ " and mn_code=:mo_code \n"
				+ " and mtrl_code=:mtrl_code ";
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		p.setString("mtrl_code", lpnMtrlCode);
		// Only the work order and material code narrow this query, so a SKU listed for the
		// material under any sequence of the order is accepted.
		DataTable table = masterDaoHelper.select(sql, p);
		// When the order's usage table has no entry for the material, the SKU check passes.
		if (table.isNotEmpty()) {
			Set<String> skuCodeSet = table.stream().map(x -> x.getString("sku_code")).collect(Collectors.toSet());
			if (!skuCodeSet.contains(lpnSkuCode)) {
				String msg = messageHelper.getAsFormat("smt.msg.0271", new Object[] { lpnMtrlCode, lpnSkuCode });
				throw new BusinessException(msg);
			}
		}

	}

	/**
	 * 校验料号SKU与站位SKU及用料表中对应主料序号下SKU的一致性
	 *
	 * @param params
	 *  org_code:String 组织编号<br>
	 *  mo_code:String  制令编号<br>
	 *  dev_code:String 物理机编号<br>
	 *  pos_code:String 站位次<br>
	 *  mtrl_code:String 料号编号<br>
	 *  main_code:String 主料编号<br>
	 *  pos_code_sku_code:String 站位绑定的sku_code<br>
	 *  lpn_sku_code:String 上传lpn绑定的sku_code<br>
	 */
	public void checkSkuCode(DataRow params) {
		checkHelper.checkParams(params, new String[] { "lpn_sku_code", "pos_code_sku_code" },
			1L);
		// main_code is also required here; it picks the sequence that limits which SKUs are
		// accepted.
		checkHelper.checkParams(params,
			new String[] { "org_code", "mo_code", "dev_code", "pos_code", "mtrl_code", "main_code" },
			5L);

		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");
		String devCode = params.getString("dev_code");
		String posCode = params.getString("pos_code");
		String lpnMtrlCode = params.getString("mtrl_code");
		String lpnMainCode = params.getString("main_code");
		String posCodeSkuCode = params.getString("pos_code_sku_code");
		String lpnSkuCode = params.getString("lpn_sku_code");

		// 1.当二扫站位未绑定SKU时，禁止绑定带SKU的料号，提示对应站位关联的sku与上传的sku不匹配
		if (StringUtils.isEmpty(posCodeSkuCode) && StringUtils.isNotEmpty(lpnSkuCode)) {
			String msg = messageHelper.getAsFormat("smt.msg.0146", new Object[] { devCode, posCode });
			throw new BusinessException(msg);
		}

		// 2.当二扫站位绑定SKU时，禁止绑定不带SKU的料号
		if (StringUtils.isNotEmpty(posCodeSkuCode) && StringUtils.isEmpty(lpnSkuCode)) {
			String msg = messageHelper.getAsFormat("smt.msg.0145", new Object[] { devCode, posCode, posCodeSkuCode });
			throw new BusinessException(msg);
		}

		// 3.当扫码的SKU与站位不同提示上传的sku和对应站位关联的sku不匹配
		if (!StringUtils.equals(lpnSkuCode,posCodeSkuCode)) {
			String msg = messageHelper.getAsFormat("smt.msg.0144", new Object[] { devCode, posCode, posCodeSkuCode });
			throw new BusinessException(msg);
		}

		// 4.根据主料找到bs_mn_mtrl中的序号，再根据序号+料号到bs_mn_opts中找到所属的sku_code与lpn中的sku_code比较
		String bsMnMtrlSql = "select seq \n"
			+ " from bs_mn_mtrl \n"
			+ " where org_code=:org_code and mn_code=:mo_code \n"
			+ " and mtrl_code=:mtrl_code and main_code=:main_code ";
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("mtrl_code", lpnMtrlCode);
		p.setObject("main_code", lpnMainCode);
		DataTable tmpTable = masterDaoHelper.select(bsMnMtrlSql, p);
		if (tmpTable.isNotEmpty()) {
			// Only the first matching row's seq is used, even if the query returns more than one.
			BigDecimal seq = tmpTable.get(0).getNumeric("seq");
			// 主料对应用料表
			String bsMnOptsSeq = "select org_code ,mn_code ,mtrl_code ,sku_code \n"
				+ " from bs_mn_opts \n"
				+ " where org_code=:org_code and mn_code=:mo_code \n"
				+ " and seq=:seq and mtrl_code=:mtrl_code \n";
			// seq is added to the row that already carries org, order and material, so the second
			// query reuses those bindings.
			p.setObject("seq", seq);
			DataTable bsMnOptsTable = masterDaoHelper.select(bsMnOptsSeq, p);
			// If the order has no main-material row for the material, or no usage rows for that
			// sequence, the check passes without comparing.
			if (bsMnOptsTable.isNotEmpty()) {
				// 有sku, 取其下的所有的sku_code, 如果未包含提交时的lpn中的sku_code, 则提示
				Set<String> skuCodeSet = bsMnOptsTable.stream().
					map(x -> x.getString("sku_code"))
					.collect(Collectors.toSet());
				if (!skuCodeSet.contains(lpnSkuCode)) {
					String msg = messageHelper.getAsFormat("smt.msg.0271", new Object[] { lpnMtrlCode, lpnSkuCode });
					throw new BusinessException(msg);
				}
			}
		}

	}

	/**
	 * 校验PCB料号的SKU是否一致<br>
	 * 1.站位未关联SKU而上传的SKU非空时提示<br>
	 * 2.站位关联SKU而上传的SKU为空时提示<br>
	 * 3.两者不一致时提示<br>
	 * 4.用料表中存在该料号时，上传的SKU必须在其中<br>
	 *
	 * @param params
	 *
	 */
	public void validateSkuCodeOfPcb(DataRow params) {
		checkHelper.checkParams(params, new String[] { "lpn_sku_code", "pos_code_sku_code" },
			1L);
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "dev_code", "pos_code", "mtrl_code" },
			5L);

		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");
		String devCode = params.getString("dev_code");
		String posCode = params.getString("pos_code");
		String lpnMtrlCode = params.getString("mtrl_code");
		String posCodeSkuCode = params.getString("pos_code_sku_code");
		String lpnSkuCode = params.getString("lpn_sku_code");

		// 1.当站位未绑定SKU时，禁止绑定带SKU的料号；2.当站位绑定SKU时，禁止绑定不带SKU的料号
		if (StringUtils.isEmpty(posCodeSkuCode) && StringUtils.isNotEmpty(lpnSkuCode)) {
			String msg = messageHelper.getAsFormat("smt.msg.0494", new Object[] { lpnMtrlCode });
			throw new BusinessException(msg);
		}
		if (StringUtils.isNotEmpty(posCodeSkuCode) && StringUtils.isEmpty(lpnSkuCode)) {
			String msg = messageHelper.getAsFormat("smt.msg.0495", new Object[] { lpnMtrlCode, posCodeSkuCode });
			throw new BusinessException(msg);
		}

		// 3.当扫码的SKU与站位不同提示上传的sku和对应站位关联的sku不匹配
		if (!StringUtils.equals(lpnSkuCode,posCodeSkuCode)) {
			String msg = messageHelper.getAsFormat("smt.msg.0496", new Object[] {lpnMtrlCode,  posCodeSkuCode });
			throw new BusinessException(msg);
		}

		//用料表验证当前上线料号是否在用料表中存在该sku
		String sql =
			"select org_code,mn_code,mtrl_code,sku_code from bs_mn_opts \n"
				+ " where org_code=:org_code \n"
				+ " and mn_code=:mo_code \n"
				+ " and mtrl_code=:mtrl_code ";
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		p.setString("mtrl_code", lpnMtrlCode);
		DataTable table = masterDaoHelper.select(sql, p);
		// As in validateSkuCode, any sequence of the order counts, and a material missing from the
		// usage table passes.
		if (table.isNotEmpty()) {
			Set<String> skuCodeSet = table.stream().map(x -> x.getString("sku_code")).collect(Collectors.toSet());
			if (!skuCodeSet.contains(lpnSkuCode)) {
				String msg = messageHelper.getAsFormat("smt.msg.0271", new Object[] { lpnMtrlCode, lpnSkuCode });
				throw new BusinessException(msg);
			}
		}

	}

	/**
	 * 校验制令数据及状态
	 *
	 * @param params
	 *            org_code:String 组织编号
	 *            pl_code:String 生产线编号
	 *            mo_code:String 制令编号
	 * @return DataRow bs_mo记录
	 */
	public DataRow checkBsMoData(DataRow params) {
		DataRow checkParams = DataRowImpl.create();
		// Only org, line and order codes are copied into the lookup. The allowed mo_stat values 2,
		// 3, 1 and 5 are passed with them.
		BsUtils.setColumnCodeAndValueFromRow(checkParams, params, new String[] { "org_code", "pl_code",
			"mo_code" });
		checkParams.setObject("_stat_values_in_mo_stat",
			Arrays.asList(2, 3, 1, 5));
		DataRow bsMoRow = checkHelper.checkData("bs_mo", checkParams, 2251799816968225L);
		int moStat = bsMoRow.getInt("mo_stat");

		// Status 1 or 5 is accepted only when a device-transfer record with dev_tf_stat 2 targets
		// this order on this line. Otherwise checkStatNot rejects both statuses.
		if (moStat == 1 || moStat == 5) {
			// 已存在转线记录时不再校验制令状态
			String sql = "select 1 from smt_dev_tf \n" + " where org_code=:org_code \n" + " and pl_code=:pl_code \n"
				+ " and mo_code_t=:mo_code \n" + " and dev_tf_stat=2 \n";
			// The query is bound to the caller's params, not to checkParams, so the caller must
			// supply org_code, pl_code and mo_code under these exact names.
			Boolean hasData = masterDaoHelper.hasData(sql, params);
			if (!hasData) {
				columnMapHelper.getColumnValueName("mo_stat", moStat);
				checkHelper.checkStatNot(bsMoRow, "mo_code", "mo_stat",
						new int[] { 1, 5 });
			}
		}
		return bsMoRow;
	}

	/**
	 * 判断是否多单共用一盘
	 *
	 * @param params
	 *
	 */
	public DataRow smtGetMtrlIsShareInGrp(DataRow params) {
		checkHelper.checkParams(params, new String[] { "aorg_code", "amtrl_code", "fm_mo_code", "to_mo_code" },
				5L);
		// The result starts as "n", so the early return for double-sided boards answers "not
		// shared".
		DataRow r = DataRowImpl.create();
		String isShare = "n";
		r.setString("is_share", isShare);
		String orgCode = params.getString("aorg_code");
		String mtrlCode = params.getString("amtrl_code");
		String fmMoCode = params.getString("fm_mo_code");
		String toMoCode = params.getString("to_mo_code");

		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mo_code", fmMoCode);
		DataRow fmMoBsMoRow = checkHelper.checkData("bs_mo", p, 5L);
		DataRow fmMoBsMoSmtRow = checkHelper.checkData("bs_mo_smt", p, 5L);

		// Only mo_code is swapped, and org_code stays bound, so the second pair of lookups reads
		// the target order in the same organization.
		p.setString("mo_code", toMoCode);
		DataRow toMoBsMoRow = checkHelper.checkData("bs_mo", p, 5L);
		DataRow toMoBsMoSmtRow = checkHelper.checkData("bs_mo_smt", p, 5L);
		p.clear();

		p.setString("org_code", orgCode);
		p.setString("mtrl_code", mtrlCode);
		DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", p, 5L);

		String fmMoGrp = fmMoBsMoRow.getString("mo_grp");
		String toMoGrp = toMoBsMoRow.getString("mo_grp");
		// Sharing is possible only when both orders carry the same non-empty mo_grp. Otherwise the
		// answer stays "n".
		if (StringUtils.isNotEmpty(fmMoGrp)) {
			// 同一受控群
			if (StringUtils.equals(fmMoGrp, toMoGrp)) {
				// 判断双面板上下盘料不能共用
				int mtrlSpcl = bsMtrlRow.getInt("mtrl_spcl");
				// For materials with mtrl_spcl 4 or 5, a non-zero bom_side on either order ends
				// the check with "n".
				if (mtrlSpcl == 5 || mtrlSpcl == 4) {
					int fmMoBomSide = fmMoBsMoSmtRow.getInt("bom_side");
					int toMoBomSide = toMoBsMoSmtRow.getInt("bom_side");
					if (fmMoBomSide != 0 || toMoBomSide != 0) {
						return r;
					}
				}
				// 判断上下盘料不一致时不能共用
				String fmMoPhaseCode = fmMoBsMoRow.getString("phase_code");
				// bsp0001 is read from the source order's phase. A value of 0 counts every
				// positive-quantity material in a main group; any other value uses the query with
				// a fixed count of 1.
				int bsp0001 = bsPhasePrmService.getInt(orgCode, fmMoPhaseCode, "bsp0001", true);
				DataTable dsMn = null;
				if (bsp0001 == 0) {
					dsMn = getDsMnWithBsp001Yes(orgCode, fmMoCode, toMoCode, mtrlCode);
				} else {
					dsMn = getDsMnWithBsp001No(orgCode, fmMoCode, toMoCode, mtrlCode);
				}

				boolean flg = false;
				if (dsMn.isNotEmpty()) {
					// A main group with more than one material, or one flagged not_merge "y",
					// blocks sharing. For example, if order A's main M1 has both X and Y with
					// positive quantity, cn is 2 and the answer is "n".
					List<DataRowImpl> collect = dsMn.stream().filter(x -> {
						boolean greater = NumberUtils.greater(x.getNumeric("cn"), BigDecimal.ONE);
						String notMerge = x.getString("not_merge");
						return greater || StringUtils.equals(notMerge, "y");
					}).collect(Collectors.toList());
					if (collect.size() > 0) {
						flg = true;
					}
				}
				if (!flg) {
					String isUseSku = bsMtrlRow.getString("is_use_sku");
					if (StringUtils.equals(isUseSku, "y")) {
						// An aggregate without GROUP BY always returns one row, so cn is null
						// exactly when neither order lists a SKU of sku_type_spcl 2 with positive
						// quantity for this material. Only then is the reel shared.
						DataTable preWorkTable = getPreWorkTable(orgCode, fmMoCode, toMoCode, mtrlCode);
						boolean isEmptyCn = preWorkTable.isNotEmpty() && preWorkTable.get(0)
								.existsAndIsEmpty("cn");
						if (preWorkTable.isEmpty() || isEmptyCn) {
							isShare = "y";
						}
					} else {
						// A material that does not use SKUs is shared once the group and
						// main-material checks have passed.
						isShare = "y";
					}
				}
			}
		}
		r.setString("is_share", isShare);
		return r;
	}

	/**
	 * Feeder上料绑定时，对lpn的检查验证;<br>
	 *
	 * @param params
	 *            参数
	 * @return DataRow
	 *
	 */
	public DataRow feederBindValidateLpn(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "pl_code", "mo_code", "dev_code", "sub_code",
				"pos_code", "lpn", "main_code" }, 5L);
		DataRow diyPosCodeRow = DataRowImpl.create();
		// Only the position fields are copied into the position row. sku_code is added only when
		// it is present and non-empty.
		diyPosCodeRow.addAll(params, new String[] { "dev_code", "sub_code", "pos_code", "main_code" });
		if (params.existsAndNotEmpty("sku_code")) {
			diyPosCodeRow.setObject("sku_code", params.getObject("sku_code"));
		}
		DataTable diyPosCodeTable = new DataTable();
		// The same row object is placed in both tables, so a change validateLpn makes to one shows
		// in the other.
		diyPosCodeTable.add((DataRowImpl) diyPosCodeRow);

		DataTable tableNameToBeBindDataTable = new DataTable();
		tableNameToBeBindDataTable.add((DataRowImpl) diyPosCodeRow);

		DataRow p = DataRowImpl.create();
		p.addAll(params, new String[] { "org_code", "pl_code", "mo_code" });
		// The lpn value is passed as lpn_qrcode, and is_cust_pos_code "y" tells the bind service
		// to use the given position table.
		p.setObject("lpn_qrcode", params.getObject("lpn"));
		p.setObject("is_cust_pos_code", "y");
		p.setObject("table_name_diy_pos_code_table", diyPosCodeTable);
		p.setObject("table_name_to_be_bind_data_table", tableNameToBeBindDataTable);
		smtFeederBindService.validateLpn(p);

		// The request row itself is returned, so whatever validateLpn writes into it reaches the
		// caller.
		return p;
	}

	/**
	 * 验证feeder
	 *
	 * @param params
	 *            org_code:String
	 *            pl_code:String
	 *            mo_code:String
	 *            lpn:String
	 *            lpn_id:String
	 *            feeder_code:String
	 *            dev_code:String
	 *            sub_code:String
	 *            pos_code:String
	 *            main_code:String
	 *            sku_code:String 非必输
	 *            validate_lpn_mp_stat_list:List 非必输
	 *
	 */
	public void feederBindValidateFeeder(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "pl_code", "mo_code", "lpn", "lpn_id", "feeder_code",
				"dev_code", "sub_code", "pos_code", "main_code" }, 5L);
		List<Integer> validateLpnMpStatList;
		if (params.existsAndNotEmpty("validate_lpn_mp_stat_list")) {
			validateLpnMpStatList = (List<Integer>) params.getObject("validate_lpn_mp_stat_list", List.class);
		} else {
			validateLpnMpStatList = new ArrayList<>();
		}

		DataRow p = DataRowImpl.create();
		DataRow posCodedRow = DataRowImpl.create();
		posCodedRow.addAll(params, new String[] { "dev_code", "sub_code", "pos_code", "main_code" });

		// Unlike feederBindValidateLpn, sku_code is always present on the position row here, set
		// to null when the caller gave none.
		if (params.existsAndNotEmpty("sku_code")) {
			posCodedRow.setObject("sku_code", params.getObject("sku_code"));
		} else {
			posCodedRow.setNull("sku_code");
		}

		DataTable posCodeTable = new DataTable();
		posCodeTable.add((DataRowImpl) posCodedRow);

		// Every caller key is carried over, and the feeder code is also given under the key
		// feeder.
		p.addAll(params);
		p.setObject("feeder", params.getObject("feeder_code"));
		p.setObject("table_name_diy_pos_code_table", posCodeTable);
		if (params.existsAndNotEmpty("validate_lpn_mp_stat_list")) {
			p.setObject("validate_lpn_mp_stat_list", params.getObject("validate_lpn_mp_stat_list"));
		}
		smtFeederBindService.validateFeeder(p);

	}

	/**
	 * 上料绑定
	 *
	 * @param params
	 *
	 */
	public void feederBind(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "pl_code", "mo_code", "dev_code", "sub_code",
				"pos_code", "lpn", "lpn_id", "feeder_code" }, 5L);
		String orgCode = params.getString("org_code");
		String lpnId = params.getString("lpn_id");
		// A missing or empty sku_code becomes null, and the overtime flag defaults to "n".
		String posCodeSkuCode = params.existsAndNotEmpty("sku_code") ? params.getString("sku_code") : null;
		String otFlag = params.existsAndNotEmpty("ot_flag") ? params.getString("ot_flag") : "n";

		DataRow bsMnLpnRow;
		DataRow p = DataRowImpl.create();
		p.clear();
		p.setString("aorg_code", orgCode);
		p.setString("alpn_id", lpnId);
		// The LPN's latest allocation is looked up by lpn_id and passed to save as bs_mn_lpn_row.
		bsMnLpnRow = bsService.bsGetLpnLastMnInfo(p);
		p.clear();
		// Only non-blank values are copied, so blank optional keys never reach the save call.
		BsUtils.copyNotBlankValue(params, p, new String[] { "org_code", "pl_code", "mo_code", "lpn", "lpn_id", "feeder_code" });
		p.setObject("bs_mn_lpn_row", bsMnLpnRow);
		p.setString("ot_flag", otFlag);
		DataRow selectedPosCodeRow = DataRowImpl.create();
		BsUtils.copyNotBlankValue(params, selectedPosCodeRow, new String[] { "dev_code", "sub_code", "pos_code" });
		selectedPosCodeRow.setString("sku_code", posCodeSkuCode);

		DataTable tableNameDiyPosCodeTable = new DataTable();
		tableNameDiyPosCodeTable.add((DataRowImpl) selectedPosCodeRow);
		p.setObject("table_name_diy_pos_code_table", tableNameDiyPosCodeTable);
		smtFeederBindService.save(p);

	}

	/**
	 * feeder下料
	 * 传参：
	 * aorg_code:org_code:String
	 * afeeder_code:feeder:String
	 * return 参数：
	 * 无
	 * @param inParam
	 */
	public void smtFeederUnBindById(DataRow inParam) {
		// Both keys are required as Strings. The caller's row is then passed on unchanged.
		checkHelper.checkParamsAndGetValue(inParam, "aorg_code", 3L, String.class);
		checkHelper.checkParamsAndGetValue(inParam, "afeeder_code", 3L, String.class);
		smtFeederUnbindingService.smtFeederUnBindById(inParam);
	}
	
	/**
	 * 物料下线
	 * 传参：
	 * aorg_code:org_code:String
	 * dr_mn_lpn:DataRow
	 * return 参数：
	 * 无
	 * @param inParams
	 */
	public void smtFeederUnBindByMnInc(DataRow inParams) {
		checkHelper.checkParamsAndGetValue(inParams, "aorg_code", 3L, String.class);
		// dr_mn_lpn must be a DataRow. The same row goes on to the per-LPN unbind.
		checkHelper.checkParamsAndGetValue(inParams, "dr_mn_lpn", 3L, DataRow.class);
		smtOneLpnUnbindService.smtFeederUnBindByMnInc(inParams);
	}

	/**
	 * bsp0001=0的查询
	 *
	 * @return dataTable
	 */
	private DataTable getDsMnWithBsp001Yes(String orgCode, String fmMoCode, String toMoCode, String mtrlCode) {
		// For each order and main group that contains the material with positive tn_qty, this
		// counts the group's materials with positive tn_qty. max(not_merge) gives "y" when any row
		// holds "y" and the rest hold "n".
		String sql =
			"with tmp_main as ( \n"
				+ " select mn_code,main_code from bs_mn_mtrl  \n"
				+ " where org_code=:org_code and mn_code in (:fm_mo_code,:to_mo_code) \n"
				+ " and mtrl_code=:mtrl_code and tn_qty>0 group by mn_code,main_code  \n"
				+ " ) \n"
				+ " select a.mn_code mo_code , a.main_code ,count(1) cn ,max(not_merge) not_merge \n"
				+ " from bs_mn_mtrl a \n"
				+ " inner join tmp_main b on a.mn_code =b.mn_code and a.main_code =b.main_code \n"
				+ " where org_code=:org_code and a.mn_code in(:fm_mo_code,:to_mo_code) \n" +
				" and tn_qty >0 group by a.mn_code ,a.main_code ";
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("fm_mo_code", fmMoCode);
		p.setString("to_mo_code", toMoCode);
		p.setString("mtrl_code", mtrlCode);
		return masterDaoHelper.select(sql, p);
	}

	/**
	 * bsp0001不为0的查询
	 *
	 * @return dataTable
	 */
	private DataTable getDsMnWithBsp001No(String orgCode, String fmMoCode, String toMoCode, String mtrlCode) {
		// Groups are chosen by tn_qty_s instead of tn_qty, and cn is always 1, so only not_merge
		// can block sharing under this setting.
		String sql =
			"with tmp_main as ( \n"
				+ " select mn_code,main_code from bs_mn_mtrl  \n"
				+ " where org_code=:org_code and mn_code in (:fm_mo_code,:to_mo_code) \n"
				+ " and mtrl_code=:mtrl_code and tn_qty_s>0 group by mn_code,main_code  \n"
				+ " ) \n"
				+ " select a.mn_code mo_code , a.main_code ,1 cn ,max(not_merge) not_merge \n"
				+ " from bs_mn_mtrl a \n"
				+ " inner join tmp_main b on a.mn_code =b.mn_code and a.main_code =b.main_code \n"
				+ " where org_code=:org_code and a.mn_code in(:fm_mo_code,:to_mo_code) \n" +
				" and tn_qty >0 group by a.mn_code ,a.main_code ";
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("fm_mo_code", fmMoCode);
		p.setString("to_mo_code", toMoCode);
		p.setString("mtrl_code", mtrlCode);
		return masterDaoHelper.select(sql, p);
	}

	/**
	 * 查询用料表中SKU类型特性为2的记录
	 *
	 * @return dataTable
	 */
	private DataTable getPreWorkTable(String orgCode, String fmMoCode, String toMoCode, String mtrlCode) {
		// max(1) gives one row with 1 when any qualifying SKU row exists, or null when none does.
		// The caller reads that null as "no pre-work SKU".
		String sql =
			"select max(1) cn \n"
				+ " from bs_mn_opts a \n"
				+ " inner join bs_mtrl_sku_dt b on a.org_code =b.org_code and a.mtrl_code =b.mtrl_code and a.sku_code =b.sku_code \n"
				+ " inner join bs_sku_type_hd c on a.org_code =c.org_code and b.sku_type_code =c.sku_type_code \n"
				+ " where a.org_code =:org_code \n"
				+ " and a.mn_code in (:fm_mo_code,:to_mo_code) \n"
				+ " and a.mtrl_code =:mtrl_code and a.sku_mn_qty >0 \n"
				+ " and c.sku_type_spcl =2 ";

		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("fm_mo_code", fmMoCode);
		p.setString("to_mo_code", toMoCode);
		p.setString("mtrl_code", mtrlCode);
		return masterDaoHelper.select(sql, p);
	}
}
