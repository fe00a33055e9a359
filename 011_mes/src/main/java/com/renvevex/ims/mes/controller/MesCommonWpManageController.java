/*
 * Exposes the POST endpoints under "mes/mesCommonWpManage", shared by the handheld and PC clients.
 * Nearly every endpoint hands the request's Params to one injected service and returns what that
 * service returns. Many endpoints use the same Params object as both input and output: the
 * services write into it, and the controller then returns it, or a nested row taken from it under
 * keys such as "result" or "row". Several submit endpoints choose between a submit call and a
 * check call, depending on whether both wp_code and mo_code are present and non-empty.
 * checkHelper, masterDaoHelper, messageHelper and requestHelper are not declared here, so they are
 * inherited from BaseController; two endpoints use masterDaoHelper to run SQL directly.
 */
package com.renvevex.ims.mes.controller;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.common.service.mes.MesMoWpBoardService;
import com.renvevex.ims.common.service.mes.feedingmanage.MesUpperFeedByLpnService;
import com.renvevex.ims.common.service.mes.mtoolmanage.MesMtoolCommonService;
import com.renvevex.ims.common.service.mes.mtoolmanage.MesMtoolUpService;
import com.renvevex.ims.common.service.mes.othermanage.MesMoExceHandleService;
import com.renvevex.ims.common.service.mes.postmanage.MesPostService;
import com.renvevex.ims.common.service.mes.prodmanage.MesInvestNoMtrlLocService;
import com.renvevex.ims.common.service.mes.prodmanage.MesInvestService;
import com.renvevex.ims.common.service.mes.prodmanage.MesPreTranService;
import com.renvevex.ims.common.service.mes.prodmanage.MesSmartTranCommonService;
import com.renvevex.ims.common.service.mes.prodmanage.MesSmartTranService;
import com.renvevex.ims.common.service.mes.wpmanage.MesAccWpScanService;
import com.renvevex.ims.common.service.mes.wpmanage.MesBatQcWpScanService;
import com.renvevex.ims.common.service.mes.wpmanage.MesCurrencyWpScanService;
import com.renvevex.ims.common.service.mes.wpmanage.MesInOutClctWpScanService;
import com.renvevex.ims.common.service.mes.wpmanage.MesLbScanCommonService;
import com.renvevex.ims.common.service.mes.wpmanage.MesNgRpWpScanService;
import com.renvevex.ims.common.service.mes.wpmanage.MesPackWpScanService;
import com.renvevex.ims.common.service.mes.wpmanage.MesQcWpScanService;
import com.renvevex.ims.common.service.mes.wpmanage.MesRevokeWpScanService;
import com.renvevex.ims.common.service.mes.wpmanage.MesTfWpScanService;
import com.renvevex.ims.common.service.mes.wpmanage.MesWpInvestService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.cache.AuthorityHelper;
import com.renvevex.ims.fa.web.util.BaseController;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Base64Utils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * MES零碎工票操作公共(包括手机端和PC端)
 */
@RestController
@RequestMapping("mes/mesCommonWpManage")
public class MesCommonWpManageController extends BaseController{

	/**
	 * Serves the currencyWpScan check, submit, asynchronous submit and batch submit endpoints,
	 * which each delegate in one call with no extra logic.
	 */
	@Autowired
	private MesCurrencyWpScanService mesCurrencyWpScanService;
	
	@Autowired
	private MesQcWpScanService mesQcWpScanService;
	
	@Autowired
	private MesAccWpScanService mesAccWpScanService;
	
	@Autowired
	private MesNgRpWpScanService mesNgRpWpScanService;
	
	/**
	 * Used by the tfWpScan endpoints and also as the fallback of accWpScanSubmit, so a change to
	 * its checkLb affects two URL groups.
	 */
	@Autowired
	private MesTfWpScanService mesTfWpScanService;
	
	@Autowired
	private MesInOutClctWpScanService mesInOutClctWpScanService;
	
	@Autowired
	private MesPackWpScanService mesPackWpScanService;
	
	@Autowired
	private MesBatQcWpScanService mesBatQcWpScanService;
	
	@Autowired
	private MesRevokeWpScanService mesRevokeWpScanService;
	
	@Autowired
	private MesLbScanCommonService mesLbScanCommonService;
	
	@Autowired
	private MesSmartTranService mesSmartTranService;
	
	/**
	 * Does the posting work for the upMoTf and qdBatch paths of disTf, while mesSmartTranService
	 * does the checks and logging around it.
	 */
	@Autowired
	private MesSmartTranCommonService mesSmartTranCommonService;
	@Autowired
	private MesPreTranService mesPreTranService;
	
	/**
	 * Checks that the caller may perform an action ("submit" or "modify") in a given organisation
	 * code. The org code comes from a different key depending on the endpoint: org_code,
	 * aorg_code, or an org_code copied in from current_data.
	 */
	@Autowired
	private AuthorityHelper authorityHelper;
	@Autowired
	private MesWpInvestService mesWpInvestService;
	@Autowired
	private MesInvestService mesInvestService;
	@Autowired
	private MesInvestNoMtrlLocService mesInvestNoMtrlLocService;
	@Autowired
	private MesMoExceHandleService mesMoExceHandleService;
	@Autowired
	private MesPostService mesPostService;
	/**
	 * The field name differs from its type MesMtoolUpService; it is used only by mtoolLoad, while
	 * mtoolSave uses mesMtoolCommonService.
	 */
	@Autowired
	private MesMtoolUpService mesMtoolService;
	@Autowired
	private MesUpperFeedByLpnService mesUpperFeedByLpnService;
	@Autowired
	private BsIdQrcodeService bsIdQrcodeService;
	@Autowired
	private MesMoWpBoardService mesMoWpBoardService;
	@Autowired
	private MesMtoolCommonService mesMtoolCommonService;
	
	/**
	 * 通用扫描-校验
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/currencyWpScan/check", method = RequestMethod.POST)
	public DataRow currencyWpScanCheck(@RequestBody final Params params){
		// Delegates directly; the service's returned row is the response body.
		return mesCurrencyWpScanService.checkLb(params);
	}
	
	/**
	 * 通用扫描-提交(同步)
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/currencyWpScan/submit", method = RequestMethod.POST)
	public DataRow currencyWpScanSubmit(@RequestBody final Params params){
		return mesCurrencyWpScanService.submitLb(params);
	}
	
	/**
	 * 通用扫描-提交(异步)
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/currencyWpScan/asynSubmit", method = RequestMethod.POST)
	public DataRow currencyWpScanAsynSubmit(@RequestBody final Params params){
		return mesCurrencyWpScanService.asynSubmitLb(params);
	}
	
	/**
	 * 通用扫描-批量登账
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/currencyWpScan/batchSubmit", method = RequestMethod.POST)
	public DataRow currencyWpScanBatchSubmit(@RequestBody final Params params){
		return mesCurrencyWpScanService.batchSubmit(params);
	}
	
	/**
	 * 完工试产-校验
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/qcWpScan/check", method = RequestMethod.POST)
	public DataRow qcWpScanCheck(@RequestBody final Params params){
		return mesQcWpScanService.checkLb(params);
	}
	
	/**
	 * 完工试产积压回冲-提交
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/qcWpScan/accsubmit", method = RequestMethod.POST)
	public DataRow qcWpAcclbScanSubmit(@RequestBody final Params params){
		// Goes to submitAccLb rather than submitLb, the only qcWpScan endpoint that does.
		return mesQcWpScanService.submitAccLb(params);
	}
		
	/**
	 * 完工试产-提交(同步)
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/qcWpScan/submit", method = RequestMethod.POST)
	public DataRow qcWpScanSubmit(@RequestBody final Params params){
		return mesQcWpScanService.submitLb(params);
	}
	
	/**
	 * 完工试产-提交(异步)
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/qcWpScan/asynSubmit", method = RequestMethod.POST)
	public DataRow qcWpScanAsycSubmit(@RequestBody final Params params){
		return mesQcWpScanService.asynSubmitLb(params);
	}
	
	/**
	 * 工班模式-校验
	 * @param params
	 * @return
	 */
	@RequestMapping(value = {"/accWpScan/check"}, method = RequestMethod.POST)
	public DataRow accWpLbScanCheck(@RequestBody final Params params){
		// The check endpoint calls scanLb, not checkLb; in this service checkLb is never called
		// from this class.
		return mesAccWpScanService.scanLb(params);
	}
	
	/**
	 * 工班模式-提交
	 * @param params
	 * @return
	 */
	@RequestMapping(value = {"/accWpScan/submit"}, method = RequestMethod.POST)
	public DataRow accWpScanSubmit(@RequestBody final Params params){
		// Both wp_code and mo_code must be present and non-empty to reach submitLb. Otherwise the
		// request goes to mesTfWpScanService.checkLb, a different service, and the client gets
		// that check result with nothing posted. For example, a body with wp_code but an empty
		// mo_code takes the check path.
		if (!params.notExistsOrIsEmpty("wp_code") && !params.notExistsOrIsEmpty("mo_code")) {
			return mesAccWpScanService.submitLb(params);
		} else {
			return mesTfWpScanService.checkLb(params);
		}
	}
	
	/**
	 * 工班模式--异步提交
	 * @param params
	 * @return
	 */
	@RequestMapping(value = {"/accWpScan/asynSubmit"}, method = RequestMethod.POST)
	public DataRow accWpScanAsynSubmit(@RequestBody final Params params){
		// This service's asynchronous entry is named asynSubmit, not asynSubmitLb as in the
		// currency and qc services.
		return mesAccWpScanService.asynSubmit(params);
	}
	/**
	 * 工班模式--绑定工班
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/accWpScan/bindAcc", method = RequestMethod.POST)
	public DataRow accWpScanBindAcc(@RequestBody final Params params){
		// Wraps the service result under "bind_accs" in a new row, so the request params are not
		// echoed back.
		DataRow result = new DataRowImpl();
		result.setObject("bind_accs", mesAccWpScanService.bindAcc(params));
		

		return result;
	}
	/**
	 * 工班模式--查询登账数据
	 */
	@RequestMapping(value = "/accWpScan/queryDatas", method = RequestMethod.POST)
	public DataRow accWpScanQueryDatas(@RequestBody final Params params){
		// Returns the service's row as it is; unlike the print-data endpoints, nothing is read
		// back out of params.
		return mesAccWpScanService.accWpScanQueryDatas(params);
		
	}
	
	/**
	 * 工班模式--查询回冲数据
	 */
	@ResponseBody
	@PostMapping("/accWpScan/updatePrintData")
	@IgnoreAuthorityCheck
	public DataRow accWpScanUpdatePrintData(@RequestBody Params params) {
		// getAccPrintData must run before updatePrintData; both work on the same params object.
		mesAccWpScanService.getAccPrintData(params);
		mesAccWpScanService.updatePrintData(params);
		// The response is only the row the services stored in params under "result", not the whole
		// params object.
		return params.getObject("result", DataRow.class);
	}
	
	/**
	 * 批量完工试产-校验
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/batQcWpScan/check", method = RequestMethod.POST)
	public DataRow batQcWpScanCheck(@RequestBody final Params params){
		// The only batQcWpScan endpoint here; it has no submit counterpart in this class.
		return mesBatQcWpScanService.checkLb(params);
	}
	
	/**
	 * 停放模式-校验
	 * @param params
	 * @return
	 */
	@RequestMapping(value = {"/tfWpScan/check"}, method = RequestMethod.POST)
	public DataRow tfWpLbScanCheck(@RequestBody final Params params){
		// As in the acc group, the check URL calls scanLb, while checkLb serves as the fallback of
		// the submit URL.
		return mesTfWpScanService.scanLb(params);
	}
	
	/**
	 * 停放模式-提交
	 * @param params
	 * @return
	 */
	@RequestMapping(value = {"/tfWpScan/submit"}, method = RequestMethod.POST)
	public DataRow tfWpScanSubmit(@RequestBody final Params params){
		// Uses the same wp_code and mo_code test as the acc submit, but the fallback here stays
		// within mesTfWpScanService.
		if (!params.notExistsOrIsEmpty("wp_code") && !params.notExistsOrIsEmpty("mo_code")) {
			// Forces is_lbwp_by_grp to "n" before submitting, overwriting any value the client
			// sent.
			params.setString("is_lbwp_by_grp", "n");
			return mesTfWpScanService.submitLb(params); 
		} else {
			return mesTfWpScanService.checkLb(params);
		}
	}
	
	/**
	 * 停放-查询登账数据
	 */
	@ResponseBody
	@RequestMapping(value = "/tfWpScan/queryTfWpScanDatas", method = RequestMethod.POST)
	public DataRow queryTfWpScanDatas(@RequestBody final Params params){
		// Returns the service row unchanged; the companion updatePrintData endpoint instead reads
		// back params["result"].
		return mesTfWpScanService.queryTfWpScanDatas(params);
	}
	
	/**
	 * 停放模式-更新打印数据
	 * @param params
	 * @return
	 */
	@ResponseBody
	@PostMapping("/tfWpScan/updatePrintData")
	@IgnoreAuthorityCheck
	public DataRow tfWpScanUpdatePrintData(@RequestBody Params params) {
		// Only updatePrintData is called here, with no preceding getter call, unlike
		// accWpScanUpdatePrintData.
		mesTfWpScanService.updatePrintData(params);
		return params.getObject("result", DataRow.class);
	}
	
	/**
	 * 不良恢复扫描-校验
	 * @param params
	 * @return
	 */
	@RequestMapping(value = {"/ngRpWpScan/check"}, method = RequestMethod.POST)
	public DataRow ngRpWpLbScanCheck(@RequestBody final Params params){
		// The same checkLb call also serves as the fallback of ngRpWpLbScanSubmit.
		return mesNgRpWpScanService.checkLb(params);
	}

	/**
	 * 不良项目TOP(校验完成后调用)
	 * @param params
	 * @return
	 */
	@RequestMapping(value = {"/ngRpWpScan/ngItemTop"}, method = RequestMethod.POST)
	public DataTable ngItem(@RequestBody final Params params){
		// Returns a table rather than a row, because it lists items.
		return mesNgRpWpScanService.topNgItem(params);
	}
	
	/**
	 * 不良恢复扫描-校验
	 * @param params
	 * @return
	 */
	@RequestMapping(value = {"/ngRpWpScan/acccheck"}, method = RequestMethod.POST)
	public DataRow ngRpWpAccLbScanCheck(@RequestBody final Params params){
		// A separate check entry, accLbCheck, with its own URL alongside the plain check.
		return mesNgRpWpScanService.accLbCheck(params);
	}
	
	/**
	 * 不良恢复扫描-登账
	 * @param params
	 * @return
	 */
	@RequestMapping(value = {"/ngRpWpScan/submit"}, method = RequestMethod.POST)
	public DataRow ngRpWpLbScanSubmit(@RequestBody final Params params){
		// Posts only when wp_code and mo_code are both non-empty; otherwise the request is
		// answered as a plain check by the same service.
		if (!params.notExistsOrIsEmpty("wp_code") && !params.notExistsOrIsEmpty("mo_code")) {
			return mesNgRpWpScanService.submitLb(params);
		} else {
			return mesNgRpWpScanService.checkLb(params);
		}
	}
	
	/**
	 * 进出扫描-校验
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/inOutClctWpScan/check", method = RequestMethod.POST)
	public DataRow inOutClctWpScanCheck(@RequestBody final Params params){
		// The check URL calls scanLb; checkLb is reached only through the submit URL's fallback.
		return mesInOutClctWpScanService.scanLb(params);
	}
	
	/**
	 * 进出扫描-提交(同步)
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/inOutClctWpScan/submit", method = RequestMethod.POST)
	public DataRow inOutClctWpScanSubmit(@RequestBody final Params params){
		// Follows the same wp_code and mo_code routing as the other submit endpoints; the fallback
		// stays within mesInOutClctWpScanService.
		if (!params.notExistsOrIsEmpty("wp_code") && !params.notExistsOrIsEmpty("mo_code")) {
			return mesInOutClctWpScanService.submitLb(params); 
		} else {
			return mesInOutClctWpScanService.checkLb(params);
		}
		
	}
	
	/**
	 * 进出扫描-提交(异步)
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/inOutClctWpScan/asynSubmit", method = RequestMethod.POST)
	public DataRow inOutClctWpScanAsynSubmit(@RequestBody final Params params){
		// Asynchronous counterpart of the submit above, with no routing; it always calls
		// asynSubmitLb.
		return mesInOutClctWpScanService.asynSubmitLb(params);
	}

	/**
	 * 进出扫描-查询登账数据
	 * @param params
	 * @return
	 */
	@ResponseBody
	@PostMapping("/inOutClctWpScan/queryInOutClctDatas")
	public DataTable queryInOutClctDatas(@RequestBody Params params){
		//参数:数据源
		return mesInOutClctWpScanService.queryInOutClctDatas(params);
	}
	
	/**
	 * 进出扫描-查询登账数据
	 * @param params
	 * @return
	 */
	@ResponseBody
	@PostMapping("/inOutClctWpScan/queryInOutDatas")
	public DataRow queryInOutDatas(@RequestBody Params params){
		//参数:数据源
		return mesInOutClctWpScanService.queryInOutDatas(params);
	}
	
	/**
	 * 装箱扫描-校验
	 * @return
	 */
	@RequestMapping(value = {"/packWpScan/check"}, method = RequestMethod.POST)
	public DataRow packWpScanCheck(@RequestBody Params params){
		// scanLb's return value, if it has one, is ignored; the response is the params object as
		// scanLb left it.
		mesPackWpScanService.scanLb(params);
		return params;
	}
	
	/**
	 * 装箱扫描-查询最新Lb
	 * @return
	 */
	@ResponseBody
	@PostMapping("/packWpScan/queryNewTrLb")
	public DataRow queryNewTrLb(@RequestBody Params params){
		// Like the check endpoint, it returns the mutated params rather than a separate result.
		mesPackWpScanService.queryNewTrLb(params);
		return params;
	}
	
	/**
	 * 装箱扫描-LPN校验
	 * @return
	 */
	@RequestMapping(value = {"/packWpScan/checkLpn"}, method = RequestMethod.POST)
	public DataRow packWpScanCheckLpn(@RequestBody Params params){
		// Unlike the check endpoint, it returns the service's own result row.
		return mesPackWpScanService.checkLpn(params);
	}
	
	/**
	 * 装箱扫描-提交
	 * @return
	 */
	@RequestMapping(value = {"/packWpScan/submit"}, method = RequestMethod.POST)
	public DataRow packWpScanSubmit(@RequestBody Params params){
		// Delegates to scanSubmit, the synchronous submit of the pack service.
		return mesPackWpScanService.scanSubmit(params);
	}
	
	/**
	 * 装箱扫描--异步提交
	 * @param params
	 * @return
	 */
	@RequestMapping(value = {"/packWpScan/asynSubmit"}, method = RequestMethod.POST)
	public DataRow packWpScanAsynSubmit(@RequestBody Params params){
		// Asynchronous submit of the pack service; its result row is returned as it is.
		return mesPackWpScanService.asynSubmit(params);
	}
	
	/**
	 * 装箱-更新打印数据
	 * @param params
	 * @return
	 */
	@ResponseBody
	@PostMapping("/packWpScan/updatePrintData")
	@IgnoreAuthorityCheck
	public DataRow packUpdatePrintData(@RequestBody Params params){
		// The response is the row the service stored in params under "result".
		mesPackWpScanService.updatePrintData(params);
		return params.getObject("result", DataRow.class);
	}
	
	/**
	 * 更新MO装箱累计数量
	 */
	@ResponseBody
	@PostMapping("/packWpScan/upMoTpwpQty")
	public DataRow upMoTpwpQty(@RequestBody Params params){
		// The service works by side effect; the response is the params object with whatever the
		// service added.
		mesPackWpScanService.upMoTpwpQty(params);
		
		return params;
	}
	
	/**
	 * 栈板装箱数量更新
	 */
	@ResponseBody
	@PostMapping("/packWpScan/upPallet")
	@IgnoreAuthorityCheck
	public DataRow upPalletPack(@RequestBody Params params){
		// Requires org_code first, so the authority check on the next line always receives a
		// non-empty organisation code.
		checkHelper.checkParams(params, new String[] {"org_code"},3L);
		authorityHelper.checkUrl("modify", params.getString("org_code"));
		// The pallet update runs only after both the parameter check and the "modify" authority
		// check pass.
		return mesPackWpScanService.upPallet(params);
	}
	
	/**
	 * 作废/补回-校验
	 * @return
	 */
	@RequestMapping(value = {"/revokeWpScan/check"}, method = RequestMethod.POST)
	public DataRow revokeWpScanCheck(@RequestBody final Params params){
		// Check step of the revokeWpScan group; submit is a separate URL with no routing between
		// them.
		return mesRevokeWpScanService.scanLb(params);
	}
	
	/**
	 * 作废/补回-提交
	 * @return
	 */
	@RequestMapping(value = {"/revokeWpScan/submit"}, method = RequestMethod.POST)
	public DataRow revokeWpScanSubmit(@RequestBody final Params params){
		// Submits without first checking wp_code or mo_code, unlike the other submit endpoints.
		return mesRevokeWpScanService.submitLb(params);
	}
	
	/**
	 * 作废/补回-获取作废原因和损失原因数据
	 * @return
	 */
	@RequestMapping(value = {"/revokeWpScan/getRevokeData"}, method = RequestMethod.POST)
	public DataRow getRevokeData(@RequestBody final Params params){
		// Returns what the service loads for the revoke screen, with no checks of its own.
		return mesRevokeWpScanService.getRevokeData(params);
	}
	
	/**
	 * 零碎工票投资
	 * @param params
	 * @return
	 */
	@ResponseBody
	@PostMapping("/wpInvest")
	public DataRow accWpInvest(@RequestBody Params params){
		// The authority check reads aorg_code, not org_code, so a caller must send that key for
		// the check to see its organisation.
		authorityHelper.checkUrl("submit", params.getString("aorg_code"));
		//工票投资校验并生产
		mesWpInvestService.mesCheckBtWpInvest(params);
		// If the first check stored a "tips_msg" entry in params, the endpoint returns at once so
		// the client sees the message. Neither production step runs in that case.
		if (params.exists("tips_msg")) {
			return params;
		}
		// The production check must run before production; both read and write the same params.
		mesWpInvestService.mesWpProductionCheck(params);
		mesWpInvestService.mesWpProduction(params);
		return params;
	}
	
	/**
	 * 工单投资
	 * @param params
	 * @return
	 */
	@ResponseBody
	@PostMapping("/moInvest")
	public DataRow moInvest(@RequestBody Params params){
		// The authority check runs before the type dispatch, so it applies even when type matches
		// neither case.
		authorityHelper.checkUrl("modify", params.getString("org_code"));
		// 1：锁定库存；2：不锁库存
		int type = params.getInt("type");
	
		// Type 1 uses mesInvestService for check and save; type 2 uses mesInvestNoMtrlLocService.
		// Both then call mesInvestService.invokeMoChangeOlPl, and any other type returns params
		// untouched.
		switch (type) {
		case 1:// 锁库存
			// In both branches the check must precede the save, since the save relies on what the
			// check puts into params.
			mesInvestService.checkInvest(params);
			mesInvestService.saveInvest(params);
			// This last step is shared by both branches and runs only after a successful save.
			mesInvestService.invokeMoChangeOlPl(params);
			break;
		case 2:// 不锁库存
			// The service name differs from type 1, but the sequence is the same: check, save,
			// then invokeMoChangeOlPl.
			mesInvestNoMtrlLocService.checkInvestMo(params);
			mesInvestNoMtrlLocService.saveInvest(params);
			mesInvestService.invokeMoChangeOlPl(params);
			break;
		// Unknown type values are not rejected; the request simply echoes params back.
		default:
			break;
		}

		// The response is the params object as the services left it.
		return params;
	}
	
	/**
	 * 获取完工数量和报废数量-单据程式固定查询语句
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "/getTpwpWuData", method = RequestMethod.POST)
	@IgnoreAuthorityCheck
	public DataRow accGetTpWpWuData(@RequestBody final Params params){
		// Wraps the service result under "tpwp_wu_data" in a new row instead of returning params.
		DataRow result = new DataRowImpl();
		result.setObject("tpwp_wu_data", mesAccWpScanService.getTpwpWuData(params));
		
		return result;
	}
	
	/**
	 * 自动扣料、停放回冲
	 * @param params
	 * @return
	 */
	@ResponseBody
	@PostMapping("/disTf")
	public DataRow disTf(@RequestBody Params params) {
		// Type 1 runs the full post path in upMoTf and type 2 runs qdBatch; any other value does
		// nothing. Either way the response is params, which both helpers change in place.
		int type = params.getInt("type");

		switch (type) {
		// Posts through upMoTf; its return value is the same params object, so discarding it loses
		// nothing.
		case 1:// 工单停放
			upMoTf(params);
			break;
		case 2:// 清单批量生成预提
			// Runs the batch path in qdBatch; like upMoTf, it works on the params object in place.
			qdBatch(params);
			break;
		default:
			break;
		}
		return params;
	}
	/**
	 * 工单停放
	 * @param params
	 */
	private DataRow upMoTf(DataRow params) {
		// Requires current_data, then merges the fields of its first row into params so that later
		// calls find them at top level. The authority check must come after the merge because it
		// reads the merged org_code.
		checkHelper.checkDataRow(params, new String[] { "current_data" }, 5L);
		DataTable currentData = params.getObject("current_data", DataTable.class);
		// Keys from the first current_data row are added into params; any further rows are not
		// read here.
		params.addAll(currentData.get(0));
		authorityHelper.checkUrl("submit", params.getString("org_code"));
		// Runs the check before posting; if it throws, neither the post nor the log call in the
		// finally block runs.
		mesSmartTranService.checkSmartTranTf(params);
		// The catch rethrows unchanged. The finally block makes lastTranTfMoLog run after
		// disSmartTranTf whether the post succeeds or throws.
		try {
			mesSmartTranCommonService.disSmartTranTf(params);
		} catch (Exception e) {
			throw e;
		} finally {
			// 记录最近一次物料回冲信息
			mesSmartTranService.lastTranTfMoLog(params);
		}
		// Returns the same params object it was given, now with the merged and service-written
		// entries.
		return params;
	}
	
	/**
	 * Does the same first-row merge as upMoTf, then stamps s_time with the server's current time
	 * before the batch call.
	 */
	private DataRow qdBatch(DataRow params) {
		DataTable currentData = params.getObject("current_data", DataTable.class);
		params.addAll(currentData.get(0));
		// s_time is always set from the server clock here, replacing any s_time the client sent.
		params.setDate("s_time", new Date());
		// The batch service reads the merged fields and s_time from params.
		mesSmartTranCommonService.disTranMtrlQdBatch(params);
		// Returns the same params object, which disTf returns in turn.
		return params;
	}
	
	/**
	 * 根据物料信息和逻辑仓库信息，查询出零碎工票流程
	 * @return
	 */
	@RequestMapping(value = "/getWpProg", method = RequestMethod.POST)
	public DataRow getWpProg(@RequestBody final Params params){
		// Delegates to getBsMoProgWp; the service's row is the response.
		return mesLbScanCommonService.getBsMoProgWp(params);
	}
	
	/**
	 * 根据物料信息和逻辑仓库信息，查询相应物料的零碎工票列表
	 * @return
	 */
	@RequestMapping(value = "/getMesMoLbwp", method = RequestMethod.POST)
	public DataTable getMesMoLbwp(@RequestBody final Params params){
		// Returns a table, one row per entry the service finds.
		return mesLbScanCommonService.getMesMoLbwpData(params);
	}
	
	/**
	 * 生成lb
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/lbCreate", method = RequestMethod.POST)
	public DataRow lbCreate(@RequestBody final Params params){
		// Handled by the acc service rather than the common lb service.
		return mesAccWpScanService.lbCreate(params);
	}
	
	/**
	 * 获取下个质检工序
	 * 
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/nextBatQc", method = RequestMethod.POST)
	public DataRow nextBatQc(@RequestBody final Params params) {
		// A single delegation to the common lb service.
		return mesLbScanCommonService.nextBatQc(params);
	}

	/**
	 * 获取清标批量生成对应的批号等信息
	 * 
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/batQcLb", method = RequestMethod.POST)
	public DataTable batQcLb(@RequestBody final Params params) {
		// Returns a table from the common lb service.
		return mesLbScanCommonService.batQcLb(params);
	}
	
	/**
	 * 三段异常处置
	 * 
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/sdcl", method = RequestMethod.POST)
	public DataRow sdcl(@RequestBody final Params params) {
		// Same guard as upPalletPack: org_code is required, then "modify" authority is checked
		// against it before the service runs.
		checkHelper.checkParams(params, new String[] {"org_code"},3L);
		authorityHelper.checkUrl("modify", params.getString("org_code"));
		// Runs only after both the parameter and authority checks pass.
		return mesLbScanCommonService.sdcl(params);
	}
	
	/**
	 * 获取批次或者lb
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/lbAccQuery", method = RequestMethod.POST)
	public DataTable lbAccQuery(@RequestBody final Params params) {
		// Uses the same Javadoc text as lbTfQuery but calls a different service method.
		return mesLbScanCommonService.lbAccQuery(params);
	}

	/**
	 * 获取批次或者lb
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/lbTfQuery", method = RequestMethod.POST)
	public DataTable lbTfQuery(@RequestBody final Params params) {
		// The tf counterpart of lbAccQuery.
		return mesLbScanCommonService.lbTfQuery(params);
	}

	/**
	 * PC端打印校验
	 * @param params
	 * @return
	 */
	@RequestMapping(value = {"/getPrintData"}, method = RequestMethod.POST)
	@IgnoreAuthorityCheck
	public DataRow getPrintData(@RequestBody  Params params){
		// Carries no authority check annotation beyond @IgnoreAuthorityCheck; the service's row is
		// returned as it is.
		DataRow result = mesLbScanCommonService.getPrintData(params);
		return result;
	}
	
	/**
	 * 更新ims_ex的免查业务记录
	 * 
	 * @param params - key
	 * 				    param_value
	 * 					param_parent 对应userCode
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "/upLocalPrm", method = RequestMethod.POST)
	public DataRow upLocalPrm(@RequestBody Params params){
		//业务日志备注信息
		params.setString("ims_menu_msg", messageHelper.getAsFormat("mes.msg.1754", 
				new Object[] { messageHelper.get("menu_name_key."+requestHelper.getMenuCode())}));
		// Sets key_ex to "_ex_1" before upLocalPrm, alongside a log note built from message key
		// mes.msg.1754 and the current menu's name. updateLocalPrm further down does the same with
		// mes.msg.1230.
		params.setString("key_ex", "_ex_1");
		mesPreTranService.upLocalPrm(params);
		return params;
	}
	
	
	
	/**
	 * 查询接口 type= 1 工单指导  type= 2 工单vm 
	 * @param params
	 * @return
	 */
	@IgnoreAuthorityCheck
	@ResponseBody
	@PostMapping("/querySumDatas")
	public DataRow querySumDatas(@RequestBody  Params params){
		// Most types return the params object the services filled. Types 34 and 37 return the
		// nested "result" row instead, and type 35 returns the nested "row" row; unknown types
		// echo params back.
		int type = params.getInt("type");

		switch (type) {
		case 1:// 工单指导
			mesLbScanCommonService.guideJob(params);
			break;
		case 2:// 判断工单是否为VM工单
			mesLbScanCommonService.checkMoWpIsWu(params);
			break;
		case 3://判断是否清标
			mesLbScanCommonService.checkMoWpIsClearWu(params);
			break;
		case 31:// 根据数量,或者反冲物料存在多个发料套,
			mesLbScanCommonService.getTpwpData(params);
			break;
		case 32:
			mesLbScanCommonService.mesCheckBtUpMoTf(params);
			// When the check leaves a "tips_msg" entry, params is returned here; otherwise the
			// switch falls through to the same return at the end.
			if(params.exists("tips_msg")) {
				return params;
			}
			break;
		case 33:// 停放回冲
			// Repeats upMoTf's preamble (require current_data, merge its first row, check "submit"
			// authority, run checkSmartTranTf) but stops before posting, so it acts as a
			// check-only call.
			checkHelper.checkDataRow(params, new String[] { "current_data" }, 5L);
			DataTable currentData = params.getObject("current_data", DataTable.class);
			params.addAll(currentData.get(0));
			authorityHelper.checkUrl("submit", params.getString("org_code"));
			mesSmartTranService.checkSmartTranTf(params);
			break;
		case 34:
			//查询预提对账单以及产品信息
			mesPreTranService.queryStatementEts(params);	
			// Returns only the nested "result" row that queryStatementEts stored, not the whole
			// params object.
			return params.getObject("result", DataRow.class);
		case 35:
			//超数提示
			mesPreTranService.cfWpQty(params);
			// This case reads the nested entry under "row", not "result".
			return params.getObject("row", DataRow.class);
		case 36:
			mesLbScanCommonService.mesCheckBtUpMoTfSd(params);
			if(params.exists("tips_msg")) {
				return params;
			}
			break;
		case 37:
			//扫码弹框显示物料
			mesPreTranService.queryStatements(params);
			// Like type 34, returns the nested "result" row instead of params.
			return params.getObject("result", DataRow.class);
		case 61:
			//头工序制单数量规定
			params.setString("key_ex", "_ex_1");
			mesPreTranService.queryLocalPrm(params);
			break;
		case 62:
			//头工序制单数量规定
			params.setString("key_ex", "_ex_1");
			// The same query as type 61, with the same key_ex value.
			mesPreTranService.queryLocalPrm(params);
			break;
		default:
			break;
		}
		return params;
	}
	
	/**
	 * 获取物料相关信息code,name,...
	 * @return
	 */
	@RequestMapping(value = {"/getMesMoLbData"}, method = RequestMethod.POST)
	public DataRow getMesMoLbData(@RequestBody final Params params){
		// Delegates to the common lb service; its row is the response.
		return mesLbScanCommonService.getMesMoLbData(params);
	}
	
	/**
	 * Returns the service's print row for the given params, with no checks in the controller.
	 */
	@RequestMapping(value = "/getPrintMoTpwpData", method = RequestMethod.POST)
	public DataRow getPrintMoTpwpData(@RequestBody  Params params){
		return mesLbScanCommonService.getPrintMoTpwpData(params);
	}
	
	/**
	 * 获取工单工序产出信息，包括产出产品等
	 * @return
	 */
	@RequestMapping(value = {"/getMesWpRptworkData"}, method = RequestMethod.POST)
	public DataRow getMesWpRptworkData(@RequestBody final Params params){
		// Delegates to the common lb service; its row is the response.
		return mesLbScanCommonService.getMesWpRptworkData(params);
	}
	
	/**
	 * 保存工单工序产出信息
	 * @param params
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = {"/saveMesWpRptwork"}, method = RequestMethod.POST)
	public void saveMesWpRptwork(@RequestBody Params params){
		// The check must run before the save; the method returns void, so a successful save sends
		// back an empty body.
		mesLbScanCommonService.checkMesWpRptworkData(params);
		mesLbScanCommonService.saveMesWpRptworkData(params);
	}
	
	/**
	 * 刷员工卡后，获取header头
	 */
	@ResponseBody
	@RequestMapping(value = {"/commonWpAllOperate/emLogo"}, method = RequestMethod.POST)
	public DataRow emLogo(@RequestBody Params params) {
		// Requires org_code, mo_code and wp_code. The query returns the employee and logo only for
		// rows whose pstld_stat is 1.
		checkHelper.checkParams(params, new String[] {"org_code", "mo_code", "wp_code"}, 3L);
		String sql = "select b.em_code, b.em_name, d.logo, a.pstld_date from mes_mo_post_ld a\n"
				+ "inner join bs_emp b on a.org_code = b.org_code and a.pstld_user = b.em_code \n"
				+ "left join ims_user c on b.org_code = c.org_code and b.login_user_code = c.user_code\n"
				+ "left join ims_user_data d on d.user_code = c.user_code\n"
				+ "where a.org_code =:org_code and a.mo_code =:mo_code and a.wp_code =:wp_code and a.pstld_stat = 1\n";
		// The wu_code filter is added only when wu_code is non-empty; otherwise every wu_code for
		// that org, mo and wp combination can match.
		if(params.existsAndNotEmpty("wu_code")) {
			sql += " and a.wu_code =:wu_code";
		}
		// selectOne may find no row, in which case null is returned to the client as it is.
		DataRow dataRow = masterDaoHelper.selectOne(sql, params);
		if(null != dataRow && dataRow.existsAndNotEmpty("logo")) {
			// The logo bytes are Base64-encoded into "logo_base64" so the JSON body carries text;
			// the raw "logo" column is also left in the row.
			String logo = Base64Utils.encodeToString(dataRow.getBytes("logo"));
			dataRow.setString("logo_base64", logo);
		}
		return dataRow;
	}
	
	/**
	 * 上料-lpn加载
	 */
	@ResponseBody
	@RequestMapping(value = {"/commonWpAllOperate/lpnLoad"}, method = RequestMethod.POST)
	public DataRow lpnLoad(@RequestBody Params params){
		// Runs the same preamble as lpnSave without saving: required keys, the MO header row, the
		// MO schedule lookup, then checkBeforeSave. The header row is stored as "bs_mo_row"
		// wrapped in a new Params.
		checkHelper.checkParams(params, new String[] {"org_code", "mo_code", "phase_code", "wp_code", "lpn_qrcode"}, 3L);
		DataRow bsMo = mesUpperFeedByLpnService.getBsMo(params.getString("org_code"), params.getString("mo_code"));
		mesUpperFeedByLpnService.getBsMoSched(params);	
		// bs_mo_row must be set before checkBeforeSave, which runs next and reads params.
		params.setObject("bs_mo_row", new Params(bsMo));
		mesUpperFeedByLpnService.checkBeforeSave(params);
		
		return params;
	}
	
	/**
	 * 上料-lpn保存
	 */
	@ResponseBody
	@RequestMapping(value = {"/commonWpAllOperate/lpnSave"}, method = RequestMethod.POST)
	public DataRow lpnSave(@RequestBody Params params){
		// Uses the same checks as lpnLoad, repeated here so a save never relies on an earlier load
		// call.
		checkHelper.checkParams(params, new String[] {"org_code", "mo_code", "phase_code", "wp_code", "lpn_qrcode"}, 3L);
		DataRow bsMo = mesUpperFeedByLpnService.getBsMo(params.getString("org_code"), params.getString("mo_code"));
		mesUpperFeedByLpnService.getBsMoSched(params);	
		params.setObject("bs_mo_row", new Params(bsMo));
		mesUpperFeedByLpnService.checkBeforeSave(params);
		
		// Runs checkSku only when is_select_main is exactly "y".
		if(params.existsAndNotEmpty("is_select_main") && "y".equals(params.getString("is_select_main"))) { //重复加载lpn已弹单入料
			mesUpperFeedByLpnService.checkSku(params);
		}
		
		// Both branches save in the same order: saveTranMtrlQdAndWholeLpnBorrow, then save. When
		// is_qty is present, checkBeforeSave runs a second time first.
		if(params.notExists("is_qty")) {
			mesUpperFeedByLpnService.saveTranMtrlQdAndWholeLpnBorrow(params);
			mesUpperFeedByLpnService.save(params);
		}else {
			mesUpperFeedByLpnService.checkBeforeSave(params);
			mesUpperFeedByLpnService.saveTranMtrlQdAndWholeLpnBorrow(params);
			mesUpperFeedByLpnService.save(params);
		}
		
		// Returns null, so a successful save sends back an empty body.
		return null;
	}
	
	/**
	 * 查询单据维度下登账异常
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/commonWpAllOperate/checkWu", method = RequestMethod.POST)
	public DataRow checkWu(@RequestBody  final Params params){
		// Delegates to the common lb service.
		return mesLbScanCommonService.checkWu(params);
	}
	
	/**
	 * 机台上下线
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = {"/commonWpAllOperate/mtoolSave"}, method = RequestMethod.POST)
	public DataRow mtoolSave(@RequestBody Params params){
		// Only ClientConfirmException is caught; any other exception still reaches the client as
		// an error.
		try {
			mesMtoolCommonService.mesMtoolOnLine(params);
		} catch (ClientConfirmException e) {
			// The exception message goes into "msg". For the names mtool_up_1, mtool_up_2 and
			// mtool_up_3, the key of the same name is set to "n" in the returned params. Any other
			// name sets only "msg".
			params.setObject("msg", e.getMessage());
			if("mtool_up_1".equals(e.getName())){
				params.setString("mtool_up_1", "n");
			}
			else if("mtool_up_2".equals(e.getName())){
				params.setString("mtool_up_2", "n");
			}
			else if("mtool_up_3".equals(e.getName())){
				params.setString("mtool_up_3", "n");
			}
		}
		// Returns params whether the call succeeded or was stopped by a confirmation exception.
		return params;
	}
	
	/**
	 * 机台绑定页面加载
	 *  - 检验工单是否存在生产工单
	 *  - 校验工序是否已投产
	 *  - 校验工票和工单是否匹配
	 *  - 获取工票可作业机台
	 *  - 工票刷卡校验
	 *  - 设备校验
	 * @param params
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = {"/commonWpAllOperate/mtoolLoad"}, method = RequestMethod.POST)
	public DataRow mtoolLoad(@RequestBody Params params){
		// wu_code is saved before the checks because the MO and wp checks may change it in params.
		String wuCode = null;
		if(params.existsAndNotEmpty("wu_code")) {
			wuCode = params.getString("wu_code");
		}
		
		mesMtoolService.checkMtoolUpMoData(params);
		mesMtoolService.checkMtoolUpWp(params);
		// The saved wu_code is restored only when scan is "scan_wu" and the saved value is not
		// blank; otherwise whatever the checks left in wu_code is kept.
		if(params.existsAndNotEmpty("scan") && "scan_wu".equals(params.getString("scan"))
				&& StringUtils.isNotBlank(wuCode)) {
			params.setString("wu_code", wuCode); //校验后恢复原来的wu_code
		}
		// The wu check runs only when a wu_code is present after the optional restore.
		if(params.existsAndNotEmpty("wu_code")) {
			mesMtoolService.checkMtoolUpWu(params);
		}
		// checkMtoolUp is expected to leave a "row" entry, from which the next block copies values
		// up.
		mesMtoolService.checkMtoolUp(params);
		
		// Copies ds_dmd and the mtool_name of the nested "mds" row from "row" to the top level of
		// params, each only when present.
		if(params.existsAndNotEmpty("row")) {
			DataRow row = params.getObject("row", DataRow.class);
			if(row.existsAndNotEmpty("ds_dmd")) {
				DataTable dsDmd = row.getObject("ds_dmd", DataTable.class);
				params.setObject("ds_dmd", dsDmd);
			}
			if(row.existsAndNotEmpty("mds")) {
				DataRow mtoolDataRow = row.getObject("mds", DataRow.class);
				params.setObject("mtool_name", mtoolDataRow.getString("mtool_name"));
			}
		}
		
		// The device check runs only when the client sent a dev_code.
		if(params.existsAndNotEmpty("dev_code")) {
			mesMtoolService.checkMtoolUpDev(params);
		}
		return params;
	}
	
	/**
	 * 员工点岗，系统记录无报工记录时调用
	 * @param params
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = {"/commonWpAllOperate/emPost"}, method = RequestMethod.POST)
	public DataRow emPost(@RequestBody Params params){
		// Check first, then save; both work on the same params, which is returned.
		mesPostService.checkPostUpEm(params);
		mesPostService.savePostUpEm(params);	
		return params;
	}
	
	/**
	 * 员工离岗
	 * @param params
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = {"/commonWpAllOperate/emDown"}, method = RequestMethod.POST)
	public DataRow emDown(@RequestBody Params params){
		// A new row is passed to both the check and the save and becomes the response, so params
		// is not returned here.
		DataRow row = new DataRowImpl();
		mesPostService.checkForEmDown(params, row);
		mesPostService.saveForEmDowm(params, row);	
		return row;
	}
	
	
	/**
	 * 校验物料是否有库存匹配
	 * @param params
	 * @return 返回物料id 与 物料编码
	 */
	@ResponseBody
	@RequestMapping(value = {"/commonWpAllOperate/checkLpnQrcode"}, method = RequestMethod.POST)
	public DataRow checkLpnQrcode(@RequestBody Params params){
		// Resolves the LPN from lpn_qrcode and stores it under "lpn" so the query's :lpn parameter
		// binds.
		checkHelper.checkParams(params, new String[] {"org_code", "lpn_qrcode"}, 3L);
		params.setString("lpn", bsIdQrcodeService.getLpn(params));
		String sql = "select lpn_id, mtrl_code from bs_lpn_stock where org_code =:org_code and lpn =:lpn";
		
		DataTable dataTable = masterDaoHelper.select(sql, params);
		// No stock row for that org and LPN raises a BusinessException naming org_code and lpn; if
		// several rows match, only the first is returned.
		if(dataTable.isEmpty()) {
			throw new BusinessException(checkHelper.getColumnUndefinedMsg(params, new String[] {"org_code", "lpn"}));
		}
		return dataTable.get(0);
	}
	
	/**
	 * 新增异常
	 * @param params
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = {"/commonWpAllOperate/addExce"}, method = RequestMethod.POST)
	public DataRow addExce(@RequestBody Params params){
		// Delegates to the exception-handling service; its row is the response.
		return mesMoExceHandleService.addExce(params);
	}
	
	/**
	 * 异常处理
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = {"/commonWpAllOperate/dealExce"}, method = RequestMethod.POST)
	public DataRow dealExce(@RequestBody Params params){
		// Requires org_code, mo_code and the three exce_hand fields. It then loads the list by
		// calling listExce as a plain method and passes it to dealExce as "excetable", with
		// doc_code set to mo_code.
		checkHelper.checkParams(params, new String[] {"org_code", "mo_code", "exce_hand_inc", 
				"exce_hand_cause", "exce_hand_method"}, 3L);
		DataTable dataTable = listExce(params);
		params.setObject("excetable", dataTable);
		params.setString("doc_code", params.getString("mo_code"));
		return mesMoExceHandleService.dealExce(params);
	}
	
	/**
	 * 异常列表
	 * @param params
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = {"/commonWpAllOperate/listExce"}, method = RequestMethod.POST)
	public DataTable listExce(@RequestBody Params params){
		// Returns the service's table; dealExce also calls this method for its list.
		return mesMoExceHandleService.exceTable(params);
	}
	
	/**
	 * 更新ims_ex的免查业务记录
	 * 
	 * @param params - key
	 * 				    param_value
	 * 					param_parent 对应userCode
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "/commonWpAllOperate/upLocalPrm", method = RequestMethod.POST)
	public DataRow updateLocalPrm(@RequestBody Params params){
		//业务日志备注信息
		params.setString("ims_menu_msg", messageHelper.getAsFormat("mes.msg.1230", 
				new Object[] { messageHelper.get("menu_name_key."+requestHelper.getMenuCode())}));
		// Same steps as upLocalPrm above, except that the log note uses message key mes.msg.1230.
		params.setString("key_ex", "_ex_1");
		mesPreTranService.upLocalPrm(params);
		return params;
	}
	
	/**
	 * 板边机（机插前的辅助机台检验）校验工票
	 * @param params
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = {"/commonWpAllOperate/pmmCheck"}, method = RequestMethod.POST)
	public DataRow postMtoolMtrlCheck(@RequestBody Params params){
		// Requires org_code, mo_code and wp_code. The service fills a new Params, and that object,
		// not the request, is returned.
		checkHelper.checkParams(params, new String[] {"org_code", "mo_code", "wp_code"},3L);
		Params result = Params.create();
		mesMoWpBoardService.postMtoolMtrlInfo(params,result);
		return result;
	}
}
