/*
 * Exposes HTTP endpoints under smt/smtMaterialManage for feeder confirmation, several feeding
 * modes (auxiliary, PCB, tray, hand-put, first, npmo, automatic) and material fill-up, each backed
 * by a service from the pdaview package. Every handler takes the request body as Params and
 * returns the DataRow or DataTable of a single call on one injected service. Action endpoints also
 * hand the service a DataRow from DataRowImpl.create() built on that request, while lookup
 * endpoints pass only the params. Only firstFeeding and mtrlFillUp run applyConfirmAuthority
 * first, which writes a has_confirm_authority flag into the params the service then reads; the
 * controller keeps no state beyond its injected beans.
 */
package com.renvevex.ims.smt.controller;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.cache.AuthorityHelper;
import com.renvevex.ims.fa.web.util.BaseController;
import com.renvevex.ims.smt.service.pdaview.SmtPdaFeederFirstAffirmVoService;
import com.renvevex.ims.smt.service.pdaview.SmtPdaFirstAutoFeedingVoService;
import com.renvevex.ims.smt.service.pdaview.SmtPdaFirstFeedingVoService;
import com.renvevex.ims.smt.service.pdaview.SmtPdaHandPutFeedingVoService;
import com.renvevex.ims.smt.service.pdaview.SmtPdaMtrlFillUpVoService;
import com.renvevex.ims.smt.service.pdaview.SmtPdaNpmoFirstFeedingVoService;
import com.renvevex.ims.smt.service.pdaview.SmtPdaPcbFeedingVoService;
import com.renvevex.ims.smt.service.pdaview.SmtPdaTrayFeedingVoService;
import com.renvevex.ims.smt.service.pdaview.smtPdaAuxiliaryMaterialsFeedingVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("smt/smtMaterialManage")
public class SmtMaterialManageController extends BaseController {

	@Autowired
	private SmtPdaFeederFirstAffirmVoService smtPdaFeederFirstAffirmVoService;

	/**
	 * The field name differs from its type's name; this bean backs both /auxiliaryMaterialsFeeding
	 * and /scanMaFirstAffirmLpnFindMo.
	 */
	@Autowired
	private smtPdaAuxiliaryMaterialsFeedingVoService smtPdaMafeedingVoService;

	@Autowired
	private SmtPdaPcbFeedingVoService smtPdaPcbFeedingVoService;

	@Autowired
	private SmtPdaTrayFeedingVoService smtPdaTrayFeedingVoService;

	@Autowired
	private SmtPdaHandPutFeedingVoService smtPdaHandPutFeedingVoService;

	@Autowired
	private SmtPdaFirstFeedingVoService smtPdaFirstFeedingVoService; //上料

	@Autowired
	private SmtPdaNpmoFirstFeedingVoService smtPdaNpmoFirstFeedingVoService; //npmo上料

	@Autowired
	private SmtPdaMtrlFillUpVoService smtPdaMtrlFillUpVoService; //补料任务

	@Autowired
	private SmtPdaFirstAutoFeedingVoService smtPdaFirstAutoFeedingVoService;//自动上料

	/**
	 * Read only by applyConfirmAuthority, to check the "confirm" permission for the request's
	 * organisation.
	 */
	@Autowired
	protected AuthorityHelper authorityHelper; //权限入口

	//feeder首件确认
	@PostMapping("/feederFirstAffirm")
	public DataRow feederFirstAffirm(@RequestBody final Params params) { //处理操作具体的函数
		// The empty row from DataRowImpl.create() is given to the service to fill, and whatever
		// the service returns is sent back as the response.
		return smtPdaFeederFirstAffirmVoService.feederFirstAffirm(params, DataRowImpl.create()); //FirstAffirm确认需要传参进入feederFirstAffirm
	}

	/**
	 * 获取feeder首件确认前的信息
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/getPreFirstAffirmMtrlDt", method = RequestMethod.POST) //post方式提交的核心代码
	public DataRow getPreFirstAffirmMtrlDt(@RequestBody final Params params) {
		return smtPdaFeederFirstAffirmVoService.getPreFirstAffirmMtrlDt(params);
	}

	/**
	 * pda工单扫描lpn查询工单信息
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/scanFirstAffirmLpnFindMo", method = RequestMethod.POST)
	public DataRow scanFirstAffirmLpnFindMo(@RequestBody final Params params) {
		return smtPdaFeederFirstAffirmVoService.scanFirstAffirmLpnFindMo(params);
	}

	//辅料Feeder上料
	@PostMapping("/auxiliaryMaterialsFeeding")
	public DataRow meshOffLine(@RequestBody final Params params) {
		// The route is /auxiliaryMaterialsFeeding even though the Java method is meshOffLine and
		// the service call is autoCompleteConfig; clients only see the route.
		return smtPdaMafeedingVoService.autoCompleteConfig(params, DataRowImpl.create());
	}

	/**
	 * pda工单扫描lpn查询工单信息
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/scanMaFirstAffirmLpnFindMo", method = RequestMethod.POST)
	public DataRow scanMaFirstAffirmLpnFindMo(@RequestBody final Params params) {
		return smtPdaMafeedingVoService.scanMaFirstAffirmLpnFindMo(params);
	}

	//Pcb Feeder上料
	@PostMapping("/pcbFeeding")
	public DataRow pcbFeeding(@RequestBody final Params params) {
		return smtPdaPcbFeedingVoService.pcbFeeding(params, DataRowImpl.create());
	}

	/**
	 * pda工单扫描lpn查询工单信息
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/scanPcbFeedingLpnFindMo", method = RequestMethod.POST)
	public DataRow scanPcbFeedingLpnFindMo(@RequestBody final Params params) {
		return smtPdaPcbFeedingVoService.scanPcbFeedingLpnFindMo(params);
	}

	//Tray Feeder上料
	@PostMapping("/trayFeeding")
	public DataRow trayFeeding(@RequestBody final Params params) {
		return smtPdaTrayFeedingVoService.trayFeeding(params, DataRowImpl.create());
	}

	/**
	 * pda工单扫描lpn查询工单信息
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/scanTrayFeedingLpnFindMo", method = RequestMethod.POST)
	public DataRow scanTrayFeedingLpnFindMo(@RequestBody final Params params) {
		return smtPdaTrayFeedingVoService.scanTrayFeedingLpnFindMo(params);
	}

	//手放Feeder上料
	@PostMapping("/handPutFeeding")
	public DataRow handPutFeeding(@RequestBody final Params params) {
		return smtPdaHandPutFeedingVoService.handPutFeeding(params, DataRowImpl.create());
	}

	/**
	 * pda工单扫描lpn查询表体数据
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/scanHandPutFeedingLpnFindMo", method = RequestMethod.POST)
	public DataRow scanHandPutFeedingLpnFindMo(@RequestBody final Params params) {
		return smtPdaHandPutFeedingVoService.scanHandPutFeedingLpnFindMo(params);
	}

	/**
	 * 根据站位段获取详细信息【占位符看不清时,查询出来帮我选择】
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/queryHandPutPosDetail", method = RequestMethod.POST)
	public DataRow queryHandPutPosDetail(@RequestBody final Params params) {
		return smtPdaHandPutFeedingVoService.queryHandPutPosDetail(params);
	}

	/**
	 * 根据Lpn获取lpn详细信息
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/queryHandPutLpnDetail", method = RequestMethod.POST)
	public DataRow queryHandPutLpnDetail(@RequestBody final Params params) {
		return smtPdaHandPutFeedingVoService.queryHandPutLpnDetail(params);
	}

	/**
	 * 上料
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/firstFeeding")
	public DataRow firstFeeding(@RequestBody final Params params) {
		// Must run before the service call, because the flag it writes into params is the only
		// authority result the feeding service receives.
		applyConfirmAuthority(params);
		return smtPdaFirstFeedingVoService.firstFeeding(params, DataRowImpl.create());
	}

	@RequestMapping("/firstFeeding/onlineStoreOut")
	public DataRow firstFeedingOnlineStoreOut(@RequestBody final Params params) {
		//上料-线边领料
		DataRow resultRow =  smtPdaFirstFeedingVoService.onlineStoreOut(params);
		return resultRow;
	}

	/**
	 * Returns a DataTable instead of a DataRow, so the client gets the table of device sub-codes
	 * directly as the body.
	 */
	@RequestMapping("/firstFeeding/getDevSubCode")
	public DataTable getDevSubCode(@RequestBody final Params params) {
		//查询设备子编码供前端选择
		DataTable devSubCodeDt = smtPdaFirstFeedingVoService.getDevSubCode(params);
		return devSubCodeDt;
	}

	/**
	 * Returns the service's DataRow for the scanned LPN, from which the client picks a sub-code.
	 */
	@RequestMapping("/firstFeeding/scanLpnToFindSubCode")
	public DataRow scanLpnToFindSubCode(@RequestBody final Params params) {
		//扫lpn，查subCode供前端选择
		return  smtPdaFirstFeedingVoService.scanLpnToFindSubCode(params);
	}

	@RequestMapping("/firstFeeding/getDetailsTable")
	public DataRow firstFeedingGetDetailsTable(@RequestBody final Params params) {
		//扫lpn，查找明细
		return  smtPdaFirstFeedingVoService.getDetailsTable(params);
	}

	/**
	 * npmo上料（npmo的上料比较特殊，站位标识存在isnpmo的flag标识中）
	 * @param params
	 * @return
	 */
	@PostMapping("/npmoFirstFeeding")
	public DataRow npmoFirstFeeding(@RequestBody final Params params) {
		// The station flag for npmo feeding is carried in params as described above; the
		// controller passes params unchanged together with a new result row.
		return smtPdaNpmoFirstFeedingVoService.npmoFirstFeeding(params, DataRowImpl.create());
	}

	/**
	 * pda工单扫描lpn查询表体数据
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/scanNpmoFirstFeedingLpnFindMo", method = RequestMethod.POST)
	public DataRow scanNpmoFirstFeedingLpnFindMo(@RequestBody final Params params) {
		return smtPdaNpmoFirstFeedingVoService.scanNpmoFirstFeedingLpnFindMo(params);
	}

	/**
	 * 根据站位段获取详细信息【占位符看不清时,查询出来帮我选择】
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/queryNpmoPosDetail", method = RequestMethod.POST)
	public DataRow queryNpmoPosDetail(@RequestBody final Params params) {
		return smtPdaNpmoFirstFeedingVoService.queryNpmoPosDetail(params);
	}

	/**
	 * Together with getNpmoCurPosInfos and npmoOnlineStoreOut, these bare-mapped lookups go to the
	 * same npmo service as /npmoFirstFeeding.
	 */
	@RequestMapping("/queryNpmoDevSubCode")
	public DataTable queryNpmoDevSubCode(@RequestBody final Params params) {
		return smtPdaNpmoFirstFeedingVoService.queryNpmoDevSubCode(params);
	}

	@RequestMapping("/getNpmoCurPosInfos")
	public DataRow getNpmoCurPosInfos(@RequestBody final Params params) {
		return smtPdaNpmoFirstFeedingVoService.getNpmoCurPosInfos(params);
	}

	@RequestMapping("/npmoOnlineStoreOut")
	public DataRow npmoOnlineStoreOut(@RequestBody final Params params) {
		DataRow resultRow =  smtPdaNpmoFirstFeedingVoService.onlineStoreOut(params);
		return resultRow;
	}

	@RequestMapping("/mtrlFillUp")
	public DataRow mtrlFillUp(@RequestBody final Params params) {
		// Same order as in firstFeeding: the authority flag is set first so mtrlFillUp sees it in
		// params.
		applyConfirmAuthority(params);
		return smtPdaMtrlFillUpVoService.mtrlFillUp(params, DataRowImpl.create());
	}

	//确认权限只由服务端判定
	private void applyConfirmAuthority(final Params params) {
		// Defaults to no authority, so every path that skips or fails the check ends with an empty
		// flag.
		boolean authorBool = false;
		// With org_code missing or empty no permission lookup is made at all and the flag stays
		// empty.
		if (params.existsAndNotEmpty("org_code")){
			String orgCode = params.getString("org_code");
			// The permission key is the fixed string "confirm", checked against the organisation
			// code taken from the request.
			authorBool = authorityHelper.allowUrl("confirm",orgCode);
		}
		// The flag is written on every call: "y" when allowUrl returned true, otherwise the empty
		// string; for example org_code absent gives "", and org_code present with allowUrl false
		// also gives "".
		params.setString("has_confirm_authority", authorBool ? "y" : "");
	}

	/**
	 * The three /mtrlFillUp sub-routes are read-only lookups on the fill-up service and do not set
	 * the authority flag.
	 */
	@RequestMapping("/mtrlFillUp/scanLpnFindWarningMo")
	public DataRow mtrlFillUpScanLpnFindWarningMo(@RequestBody final Params params) {
		return smtPdaMtrlFillUpVoService.scanLpnFindWarningMo(params);
	}

	@RequestMapping("/mtrlFillUp/warningTable")
	public DataRow getMtrlFillUpWarningTable(@RequestBody final Params params) {
		return smtPdaMtrlFillUpVoService.getMtrlFillUpWarningDetailsTable(params);
	}

	@RequestMapping("/mtrlFillUp/getFillUpInfos")
	public DataRow getMtrlFillUpInfos(@RequestBody final Params params) {
		return smtPdaMtrlFillUpVoService.getMtrlFillUpInfos(params);
	}

	/**
	 * 自动上料
	 * @param params
	 * @return
	 */
	@PostMapping("/firstAutoFeeding")
	public DataRow firstAutoFeeding(@RequestBody final Params params) {
		// Automatic feeding does not call applyConfirmAuthority, so has_confirm_authority is set
		// here only if the client sent it.
		return smtPdaFirstAutoFeedingVoService.firstAutoFeeding(params, DataRowImpl.create());
	}

	/**
	 * pda工单扫描lpn查询表体数据
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/firstAutoFeeding/scanLpnFindMo", method = RequestMethod.POST)
	public DataRow scanFirstAutoFeedingLpnFindMo(@RequestBody final Params params) {
		return smtPdaFirstAutoFeedingVoService.scanLpnFindMo(params);
	}

	/**
	 * 根据Lpn获取lpn详细信息
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/firstAutoFeeding/queryFirstAutoLpnDetail", method = RequestMethod.POST)
	public DataRow queryFirstAutoLpnDetail(@RequestBody final Params params) {
		return smtPdaFirstAutoFeedingVoService.queryFirstAutoLpnDetail(params);
	}

	/**
	 * 根据无料号物料vender查取物料信息
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/firstAutoFeeding/getPosNumInfo", method = RequestMethod.POST)
	public DataRow getPosNumInfo(@RequestBody final Params params) {
		// Looks up position info through the automatic-feeding service using only the request
		// params.
		return smtPdaFirstAutoFeedingVoService.getPosNumInfo(params);
	}

}
