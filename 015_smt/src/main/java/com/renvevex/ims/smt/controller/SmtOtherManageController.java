/*
 * Exposes HTTP endpoints under smt/smtOtherManage for whole and partial LPN borrowing, mixed LPN
 * splitting and material-location IPQC. Handlers forward the request Params to either a pdaview
 * service or a shared service from the common package, and return its DataRow or DataTable.
 * Borrowing and splitting each use both kinds of service: the pdaview one for the main action and
 * selection lists, the common one for a scan or check step. Two handlers change the params or the
 * response themselves: lpnBorrowScanLpnFindPosCodeT and partLpnBorrowUpdateBsLocalPrm.
 */
package com.renvevex.ims.smt.controller;

import com.renvevex.ims.common.service.smt.othermanage.SmtMixLpnSplitService;
import com.renvevex.ims.common.service.smt.othermanage.SmtWholeLpnBorrowService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.util.BaseController;
import com.renvevex.ims.smt.service.pdaview.SmtPdaMixLpnSplitVoService;
import com.renvevex.ims.smt.service.pdaview.SmtPdaMtrllocIpqcVoService;
import com.renvevex.ims.smt.service.pdaview.SmtPdaPartLpnBorrowVoService;
import com.renvevex.ims.smt.service.pdaview.SmtPdaWholeLpnBorrowVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("smt/smtOtherManage")
public class SmtOtherManageController extends BaseController {

	@Autowired
	private SmtPdaWholeLpnBorrowVoService smtPdaWholeLpnBorrowVoService;

	/**
	 * Used only by lpnBorrowScanLpnFindPosCodeT; the borrow action itself goes through
	 * smtPdaWholeLpnBorrowVoService.
	 */
	@Autowired
	private SmtWholeLpnBorrowService smtWholeLpnBorrowService;

	@Autowired
	private SmtPdaPartLpnBorrowVoService smtPdaPartLpnBorrowVoService;

	//混合拆分
	@Autowired
	private SmtPdaMixLpnSplitVoService smtPdaMixLpnSplitVoService;

	/**
	 * Used only by cheLpnAndMixList to validate an LPN; the split itself goes through
	 * smtPdaMixLpnSplitVoService.
	 */
	@Autowired
	private SmtMixLpnSplitService smtMixLpnSplitService;

	@Autowired
	private SmtPdaMtrllocIpqcVoService smtPdaMtrllocIpqcVoService;

	/**
	 * 整Lpn借料,来源物料中含有托盘料,借用后,需要记录条码和现存量【就是整个Lpn全借】
	 * @param params
	 * @return
	 */
	@PostMapping("/wholeLpnBorrow")
	public DataRow wholeLpnBorrow(@RequestBody final Params params) {
		return smtPdaWholeLpnBorrowVoService.wholeLpnBorrow(params, DataRowImpl.create());
	}

	/**
	 * 部分Lpn借料,来源物料中含有托盘料,借用后,需要记录条码和现存量【就是从一个Lpn的其中一部分拿走】
	 * @param params
	 * @return
	 */
	@PostMapping("/partLpnBorrow")
	public DataRow partLpnBorrow(@RequestBody final Params params) {
		return smtPdaPartLpnBorrowVoService.partLpnBorrow(params, DataRowImpl.create());
	}

	/**
	 * 获取部分Lpn借料的配置项
	 * @param params
	 * @return
	 */
	@PostMapping("/partBorrowGetBsLocalPrm")
	public DataRow getBsLocalPrm(@RequestBody final Params params) {
		// Reads the part-borrow configuration; partBorrowUpdateBsLocalPrm below writes it.
		return smtPdaPartLpnBorrowVoService.getBsLocalPrm(params);
	}

	/**
	 * 更新部分Lpn借料的配置项
	 * @param params
	 * @return
	 */
	@PostMapping("/partBorrowUpdateBsLocalPrm")
	public DataRow partLpnBorrowUpdateBsLocalPrm(@RequestBody final Params params) {
		// The response is always this new row, not anything from the update call, so the client
		// only learns whether the request completed.
		DataRow result = DataRowImpl.create();

		smtPdaPartLpnBorrowVoService.insertOrUpdateBsLocalPrm(params);

		return result;
	}

	@RequestMapping("/lpnBorrowScanLpnFindPosCodeT")
	public DataRow lpnBorrowScanLpnFindPosCodeT(@RequestBody final Params params) {
		// A non-empty lpn_qrcode_find_pos_code_t replaces lpn_qrcode before the scan, because the
		// service reads lpn_qrcode; when it is absent or empty the lpn_qrcode sent by the client
		// is used as is.
		if(params.existsAndNotEmpty("lpn_qrcode_find_pos_code_t")){
			params.setString("lpn_qrcode",params.getString("lpn_qrcode_find_pos_code_t"));
		}
		DataRow returnRow = smtWholeLpnBorrowService.scanLpnToFindPosCodeT(params);
		return returnRow;
	}

	@RequestMapping("/getSubCodeInDevBorrow")
	public DataTable getSubCodeInDevBorrow(@RequestBody final Params params) {
		// Both sub-code and position-code lookups return DataTable lists for the client to choose
		// from.
		return smtPdaWholeLpnBorrowVoService.getSubCodeInDevBorrow(params);
	}
	@RequestMapping("/getPosCodeInSubCodeBorrow")
	public DataTable getPosCodeInSubCodeBorrow(@RequestBody final Params params) {
		return smtPdaWholeLpnBorrowVoService.getPosCodeInSubCodeBorrow(params);
	}

	/**
	 * 混合拆分
	 * @param params
	 * @return
	 */
	@PostMapping("/mixLpnSplit")
	public DataRow mixLpnSplit(@RequestBody final Params params) {
		DataRow result = DataRowImpl.create();
		// The new row is passed as the result container, and the step-based split method's return
		// value becomes the response.
		return smtPdaMixLpnSplitVoService.getPdaHtmlVoByStepSplit(params,result);
	}

	@IgnoreAuthorityCheck
	@PostMapping("/cheLpnAndMixList")
	public DataRow cheLpnAndMixList(@RequestBody final Params params) {
		DataRow check = DataRowImpl.create();
		// The response comes only from checkLpn on the shared split service.
		return smtMixLpnSplitService.checkLpn(params); //混合拆分验证LPN
	}

	@PostMapping("/mtrllocIpqc")
	public DataRow mtrllocIpqc(@RequestBody final Params params) {
		DataRow result = DataRowImpl.create();
		// Same pattern as the other actions: a new result row passed in, and the service's
		// returned row sent back.
		return smtPdaMtrllocIpqcVoService.mtrllocIpqc(params,result);
	}


	/**
	 * pda工单扫描lpn查询工单信息
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/mtrllocIpqc/scanLpnFindMo", method = RequestMethod.POST)
	public DataRow mtrllocIpqcScanLpnFindMo(@RequestBody final Params params) {
		return smtPdaMtrllocIpqcVoService.scanLpnFindMo(params);
	}


	/**
	 * 根据LPN码查询所有的子物料,让操作员选择具体是哪个子物料，比如待判断子物料是G1,G2,G3
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/mtrllocIpqc/selectSub", method = RequestMethod.POST)
	public DataTable mtrllocIpqcSelectSub(@RequestBody final Params params) {
		return smtPdaMtrllocIpqcVoService.selectSub(params);
	}

	/**
	 * 扫描LPN码后查询出所有的在制工单段信息，给操作员选择，支持自动带出的第一条信息
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/mtrllocIpqc/queryPosDetail", method = RequestMethod.POST)
	public DataRow mtrllocIpqcQueryPosDetail(@RequestBody final Params params) {
		return smtPdaMtrllocIpqcVoService.queryPosDetail(params);
	}

	/**
	 * 获取当前站位信息
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/mtrllocIpqc/getCurPosInfos", method = RequestMethod.POST)
	public DataRow mtrllocIpqcGetCurPosInfos(@RequestBody final Params params) {
		return smtPdaMtrllocIpqcVoService.getCurPosInfos(params);
	}

}
