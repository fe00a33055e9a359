/*
 * Runs a step-by-step PDA flow for confirming stored goods by LPN scan and builds the screen for
 * each step. disposeStorageAffirmLpn reads the current and next step from params and asks
 * WmsStorageAffirmLpnService to validate and save. It then calls one page builder, which fills a
 * PdaHtmlVo with form, info, table, dialog and button parts and writes it into result through
 * PdaUtils.convertToStepVueJsonObj. Values carried between requests live in params: org_code,
 * scfm_fl_type (1 to 4), storeloc_code, and for the collect path two parallel lists, lpn_list and
 * the list under getDsScfmLpnKey(). scfm_fl_type picks the route: 1 goes straight to the LPN scan,
 * 2 and 4 scan a storage location first, and 3 and 4 collect several LPNs before one audit.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.scfmmanage.WmsStorageAffirmLpnService;
import com.renvevex.ims.common.service.wms.scfmmanage.WmsStoreCfmHdService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Uses messageHelper, checkHelper and authorityHelper, which this class does not declare and so
 * come from BaseService.
 */
public class WmsPdaStorageAffirmLpnVoService extends BaseService {
	
	/**
	 * Turns stored status codes such as qlty_stat, qc_scfm_stat and mtrl_ptype into display names
	 * for the info lines.
	 */
	@Autowired
	private ColumnMapHelper columnMapHelper;
	
	@Autowired
	private WmsStorageAffirmLpnService wmsStorageAffirmLpnService;
	
	@Autowired
	private WmsStoreCfmHdService wmsStoreCfmHdService;
	
	
	/**
	 * Name of the audit button. The value "audit" is also the next_step string that
	 * disposeStorageAffirmLpn matches to run check-and-save, because the button submits with this
	 * name as its skip step.
	 */
	private final String BUTTON_AUDIT="audit";
	

	
	/**
	 * Entry point for each PDA request; result is filled in place and returned. Checks always run
	 * before a page is built, so a ClientConfirmException from a check stops the page builder. An
	 * unknown current step, or a next step a branch does not match, leaves result as passed in.
	 */
	public DataRow disposeStorageAffirmLpn(DataRow params, final DataRow result){
		String currentStep=PdaUtils.getCurrentStep(params);
		String nextStep=PdaUtils.getNextStep(params);
		try{
			switch (currentStep) {
			case "start":
				getPdaHtmlVoByStartStep(params, result);	
				break;
			case "select_org_code":
				// Org validation happens before the type-selection page is built. The start step
				// also reaches this case by recursion when the user has only one org.
				wmsStorageAffirmLpnService.checkStepSelectOrgCode(params);
				getPdaHtmlVoByStepSelectOrgCodeNext(params, result);
				break;
			case "select_scfm_fl_type":
				getPdaHtmlVoByStepSelectScfmFlTypeNext(params, result);
				break;
			case "scan_storeloc":
				wmsStorageAffirmLpnService.checkStepScanStoreloc(params);
				// The storeloc page set next_step from scfm_fl_type: 4 leads to the multi-LPN
				// collect path and other values lead to the single-LPN lookup.
				if ("scan_lpn_first".equals(nextStep)) {
					getPdaHtmlVoByStepScanLpnFirst(params, result);
				}else {
					getPdaHtmlVoByStepScanLpnFindScfmCode(params, result);					
				}
				break;
			case "scan_lpn_find_scfm_code":
				wmsStorageAffirmLpnService.checkStepScanLpnFindScfmCode(params);
				getPdaHtmlVoByStepToBeAudit(params, result);
				break;
			case "to_be_audit":
				// Three outcomes at to_be_audit: the details button, the audit button, or any
				// other submit, which counts as a fresh LPN scan.
				if ("lpn_dts".equals(nextStep)) {
					getPdaHtmlVoByStepLpnDts(params, result);
				}else if ("audit".equals(nextStep)) {
					// 确认入库
					wmsStorageAffirmLpnService.checkByLpnForAuditMn(params);
					wmsStorageAffirmLpnService.saveByLpnForAuditMn(params);
					getPdaHtmlVoByEndForAuditMn(params, result);
				}else {
					// Before a rescan, the confirmation code and LPN of the order on screen are
					// cleared so the check resolves the new scan instead of reusing old values.
					params.remove("scfm_code","lpn");
					
					wmsStorageAffirmLpnService.checkStepScanLpnFindScfmCode(params);
					getPdaHtmlVoByStepToBeAudit(params, result);
				}
				break;
			case "lpn_dts":
				// Only the audit button acts here. The return button leaves result unchanged.
				if ("audit".equals(nextStep)) {
					wmsStorageAffirmLpnService.checkByLpnForAuditMn(params);
					wmsStorageAffirmLpnService.saveByLpnForAuditMn(params);
					getPdaHtmlVoByEndForAuditMn(params, result);
				}
				break;
			case "scan_lpn_first":
				// First scan of a collect path (type 3, or type 4 after storeloc). The returned
				// rows feed the collect page, which reads row 0, so the check must return at least
				// one row.
				DataTable dsLpnFirst=wmsStorageAffirmLpnService.checkStepScanLpnFirst(params);
				getPdaHtmlVoByStepCollectScfmLpn(params, result, dsLpnFirst);
				break;
			case "collect_scfm_lpn":
				if ("audit".equals(nextStep)) {
					// 确认入库
					List<String> oldDsScfmLpn=(List<String>)params.getObject(getDsScfmLpnKey(), List.class);
					wmsStorageAffirmLpnService.checkByLpnForAuditLpn(params);
					wmsStorageAffirmLpnService.saveByLpnForAuditLpn(params);
					getPdaHtmlVoByEndForAuditLpn(oldDsScfmLpn, params, result);	
					// 清除不需要的数据
					params.remove(getDsScfmLpnKey(),"lpn_list","ds_old_hd");
				}else {
					// Any submit other than audit is another scan, appended to the collected
					// lists.
					DataTable dsLpnsSec=wmsStorageAffirmLpnService.checkStepCollectScfmLpn(params);
					getPdaHtmlVoByStepCollectScfmLpn(params, result, dsLpnsSec);	
				}
				break;
			default:
				break;
			}
		}catch (ClientConfirmException e) {
			// The confirm exception becomes a confirmation dialog. Returning here skips the
			// lpn_other cleanup below.
			return PdaUtils.convertToConfirmVoDefault(e, params, result);
		}
		
		// 清除临时数据
		params.remove("lpn_other");
		return result;
	}	
	
	
	/**
	 * Builds the collect page after each LPN scan. It appends the scanned value to lpn_list and
	 * adds a JSON string of its rows to the list under getDsScfmLpnKey(). Index i of both lists
	 * therefore describes the same scan, and getScfmIdAndScanLpnRelation relies on that when
	 * auditing. It also shows one summary block for the scan.
	 */
	private void getPdaHtmlVoByStepCollectScfmLpn(DataRow params, DataRow result, final DataTable dsLpns) {
		FormComponent formComponent=new FormComponentHandler().build()
				.setScanForm("y")
				.addComponent(
						new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("common.ui.pda.lpnorpacklpnqrcode")))
						.setName("lpn_qrcode_other")
						.setRequire("y")
						.setFocus("y")//获取焦点
						.setTrigger("enter")
						.setAfterToolBtnFn("submitNextStep"));
		PdaHtmlVo vo=new PdaHtmlVo();
		// Only the first scan shows the store code, taken from the first returned row.
		if ("scan_lpn_first".equals(PdaUtils.getCurrentStep(params))) {
			InfoComponent scanInfoComponent=new AppendInfosComponentHandler().build()
					.setLabel("")
					.setName("scanInfo")
					
					.addInfo(messageHelper.get("wms.msg.1632"), dsLpns.get(0).getString("store_code")
			);
			vo.addInfoComponent(scanInfoComponent);
		}
		// Both lists are created together, which keeps them the same length from the first scan
		// on.
		if(params.notExistsOrIsEmpty("lpn_list")) {
			params.setObject("lpn_list", new ArrayList<String>(16));
			params.setObject(getDsScfmLpnKey(), new ArrayList<String>(16));
		}

		// The first scan arrives as lpn_first. Once lpn_list has entries, the scanned value comes
		// from lpn_other, which disposeStorageAffirmLpn removes after each request.
		String curScanLpn=params.getString("lpn_first");
		if(params.existsAndNotEmpty("lpn_list")) {
			// 第二次以及以后的扫描
			curScanLpn=params.getString("lpn_other");
		}

		List<String> lpnList=(List<String>)params.getObject("lpn_list", List.class);
		lpnList.add(curScanLpn);

		List<String> dsScfmLpn=(List<String>)params.getObject(getDsScfmLpnKey(), List.class);
		List<DataRow> curLpnScfmDtList=new ArrayList<DataRow>(16);

		// When the service returns true, the material name and description lines are left out of
		// the block.
		boolean isContainsMtrlCode=wmsStorageAffirmLpnService.isContainsMtrlCode(params);
		params.remove("old_scfm_code_list");
		InfoComponent mtrlScanInfoComponent=new AppendInfosComponentHandler().build()
				.setLabel(messageHelper.getAsFormat("wms.msg.1631", params.getString("mtrl_code")))
				.setName(params.getString("mtrl_code"));
		if(!isContainsMtrlCode){
			mtrlScanInfoComponent
			.addInfo(messageHelper.getColumn("mtrl_name"), params.getString("mtrl_name"))
			.addInfo(messageHelper.getColumn("mtrl_desc"), params.getString("mtrl_desc"))
			;
		}
		String  lpnAndQtyAndStatMsg= messageHelper.getAsFormat("common.ui.pda.oneandtwoandother"
				, messageHelper.getColumn("lpn")
				, messageHelper.getColumn("lpn_qty")
				, messageHelper.getColumn("flag"));

		String  lpnAndCnAndQtyMsg= messageHelper.getAsFormat("common.ui.pda.oneandtwoandother"
				, messageHelper.getColumn("lpn")
				, messageHelper.get("column.wms_lpn_cn")
				, messageHelper.get("wms.msg.1623"));

		// The scan counts as a detail LPN when it equals the first row's lpn and differs from that
		// row's ext_lpn. For example, a scan "L1" with row lpn "L1" and ext_lpn "P9" lists each
		// row individually. A scan "P9" is summarised below as one count-and-quantity line.
		boolean  isScanDtLpn= (dsLpns.get(0).getString("lpn").equals(curScanLpn))
				&&(!curScanLpn.equals(dsLpns.get(0).getString("ext_lpn")));
		
		if (isScanDtLpn) {
			dsLpns.forEach(dtRow->{
				mtrlScanInfoComponent.addInfo(	lpnAndQtyAndStatMsg,
												messageHelper.getAsFormat("common.ui.pda.oneandtwoandother"
												, dtRow.getString("lpn")
												, dtRow.getString("lpn_qty")
												, columnMapHelper.getColumnValueName("qlty_stat",dtRow.getInt("qlty_stat"))+" "+columnMapHelper.getColumnValueName("qc_scfm_stat",dtRow.getInt("qc_scfm_stat"))));
			
				curLpnScfmDtList.add(dtRow);
			});
			
		}else {
			// Summary path: all rows are counted, but only rows with qc_scfm_stat 1 or 3 add to
			// the quantity. For rows with stats 1, 0 and 3 and quantities 5, 7 and 2, the line
			// shows count 3 and quantity 7.
			BigDecimal qty=BigDecimal.ZERO;
			for(DataRowImpl row:dsLpns.getRows()){
				if ((1==row.getInt("qc_scfm_stat")) || (3==row.getInt("qc_scfm_stat"))) {
					qty=NumberUtils.add(qty, row.getNumeric("lpn_qty"));
				}
				curLpnScfmDtList.add(row);
			}
			mtrlScanInfoComponent.addInfo(
					lpnAndCnAndQtyMsg
					,messageHelper.getAsFormat("common.ui.pda.oneandtwoandother"
							, curScanLpn
							, dsLpns.size()
							, qty
							)
					);
		}
		// Exactly one JSON entry is added per scan, even for a multi-row outer LPN, so that index
		// pairing with lpn_list holds.
		dsScfmLpn.add(CoreUtils.objectToJson(curLpnScfmDtList));
		vo.addInfoComponent(mtrlScanInfoComponent);
		
		// Both accumulated lists are named on the page as repeat data columns. The next
		// collect_scfm_lpn request reads them from params again.
		vo.addPdaDataRepeatColumns(getDsScfmLpnKey(),"lpn_list");
		String currentStep="collect_scfm_lpn";
		// Current and next step are both collect_scfm_lpn, so each scan loops back here until the
		// audit button is pressed.
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep,"select_org_code");
		vo.setFormComponent(formComponent);
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}


	/**
	 * Key comes from the service so that both classes read and write the same params entry.
	 */
	private String getDsScfmLpnKey() {
		return wmsStorageAffirmLpnService.getDsScfmLpnKey();
	}
	
	
	/**
	 * Shows the first-scan prompt of the collect path, with next step scan_lpn_first leading into
	 * collect_scfm_lpn.
	 */
	private void getPdaHtmlVoByStepScanLpnFirst(DataRow params, DataRow result) {
		FormComponent formComponent=new FormComponentHandler().build()
				.setScanForm("y")
				.addComponent(
						new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("common.ui.pda.lpnorpacklpnqrcode")))
						.setName("lpn_qrcode_first")
						.setRequire("y")
						.setFocus("y")//获取焦点
						.setTrigger("enter")
						.setAfterToolBtnFn("submitNextStep"));
		InfoComponent scanInfoComponent=new InfosComponentHandler().build()
				.setLabel("")
				.setName("scanInfo")
				.addInfo(messageHelper.get("column.org_code"),  params.getString("org_code")
		);
		scanInfoComponent.
		addInfo(	messageHelper.get("wms.msg.1645"),  getScfmFlTypeMsg(params.getInt("scfm_fl_type"))
		);
		// storeloc_code is only present on the storeloc routes (types 2 and 4). Its line is then
		// paired with the store_codes value.
		if (params.existsAndNotEmpty("storeloc_code")) {
			scanInfoComponent
			.addInfo(	messageHelper.getColumn("storeloc_code"),  params.getString("storeloc_code")
			)
			.addInfo(	messageHelper.getColumn("store_code"),  params.getString("store_codes")
			);
		}
		PdaHtmlVo vo=new PdaHtmlVo();
		
		String currentStep="scan_lpn_first";
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "collect_scfm_lpn", "select_org_code");
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}	
	

	
	/**
	 * Shows the row list of the scanned confirmation order. Rows are loaded by the table from the
	 * given URL, not built here.
	 */
	private void getPdaHtmlVoByStepLpnDts(DataRow params, DataRow result) {
		TableComponent lpnDtTableComponent=new TableComponentHandler().build();
		lpnDtTableComponent.setBaseData("table",messageHelper.get("wms.msg.0311"),"dts");

		lpnDtTableComponent.addColModel("lpn", "n", null,null);
		lpnDtTableComponent.addColModel("lpn_qty", "n", null,null);
		lpnDtTableComponent.addColModel("qcdeal_qty", "n", null,null);
		lpnDtTableComponent.addColModel("qc_scfm_stat", "n", "qc_scfm_stat",null);
		lpnDtTableComponent.addColModel("qlty_stat", "n", "qlty_stat",null);
		
		lpnDtTableComponent.addColModel("store_code", "n", null,null);
		lpnDtTableComponent.addColModel("store_name", "n", null,null);
		lpnDtTableComponent.addColModel("ext_lpn", "n", null,null);
		
		// With "y", an empty table does not allow moving on to the next step.
		lpnDtTableComponent.setNullTableNotToNext("y");
		lpnDtTableComponent.setUrl("/wms/wmsStorageManage/queryStoreCfmLpnDts");

		PdaHtmlVo vo=new PdaHtmlVo();
		String currentStep="lpn_dts";
		// From the details page the next step is audit and the return target is to_be_audit,
		// matching the lpn_dts branch in disposeStorageAffirmLpn.
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, BUTTON_AUDIT, "to_be_audit");
		vo.addTableComponent(lpnDtTableComponent);
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
		
	}
	
	
	/**
	 * Loads the summary of the just-audited order into params under "row" through the header
	 * service.
	 */
	private void disStorageAffirmGetLpnData(DataRow params){
		wmsStoreCfmHdService.disStorageAffirmGetLpnData(params);
	}
	
	private void getPdaHtmlVoByEndForAuditMn(DataRow pdaData, DataRow result) {
		// Works on a copy, so the lookup's output and the temporary "row" entry never reach the
		// caller's params, which are still passed to the final conversion.
		DataRow params=DataRowImpl.create().addAll(pdaData);
		disStorageAffirmGetLpnData(params);
		// The lookup must have set "row". It is used without a null check for every line below.
		DataRow row=params.getObject("row", DataRow.class);
		InfoComponent historyInfoComponent=new InfosComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
				.setName("historyInfo")
				.addInfo(messageHelper.get("column.org_code"),  params.getString("org_code")
		);
		historyInfoComponent.
		addInfo(	messageHelper.get("wms.msg.1645"),  getScfmFlTypeMsg(params.getInt("scfm_fl_type"))
		);
		if (params.existsAndNotEmpty("storeloc_code")) {
			historyInfoComponent
			.addInfo(	messageHelper.getColumn("storeloc_code"),  params.getString("storeloc_code")
			)
			.addInfo(	messageHelper.getColumn("store_code"),  params.getString("store_codes")
			);
		}
		historyInfoComponent
		.addInfo(	messageHelper.get("column.scfm_code"),  row.getString("scfm_code")
		)
		
		.addInfo(	messageHelper.get("column.mtrl_code"),  row.getString("mtrl_code")
		)
		.addInfo(	"   "+messageHelper.get("column.total_qty"),  row.getString("m_qty")
		)
		
		.addInfo("",  messageHelper.get("wms.msg.0334")
		)
		.addInfo(	"   "+messageHelper.get("column.qc_scfm_stat"),  
					columnMapHelper.getColumnValueName("qc_scfm_stat", 0)
		)
		.addInfo(	"      "+messageHelper.get("wms.msg.0335"),  
					row.getString("qc_scfm_stat_0_num")+"/"+row.getString("qc_scfm_stat_0_cn")
		)
		.addInfo(	"   "+messageHelper.get("column.qc_scfm_stat"),  
					columnMapHelper.getColumnValueName("qc_scfm_stat", 1)
		)
		.addInfo(	"      "+messageHelper.get("wms.msg.0336"),  
					row.getString("qlty_stat_2_num")+"/"+row.getString("qlty_stat_2_cn")
		)
		.addInfo(	"      "+messageHelper.get("wms.msg.0337"),  
				row.getString("qlty_stat_3_num")+"/"+row.getString("qlty_stat_3_cn")
		)
		
		.addInfo(	"",  "   "+messageHelper.get("mes.msg.1750")
		)
		.addInfo(	"      "+messageHelper.get("column.qty"),  
					row.getString("qcdeal_qty")
		)
		.addInfo(	"   "+messageHelper.get("column.qc_scfm_stat"),  
					columnMapHelper.getColumnValueName("qc_scfm_stat", 2)
		)
		.addInfo(	"      "+messageHelper.get("wms.msg.0335"),  
					row.getString("qc_scfm_stat_4_num")+"/"+row.getString("qc_scfm_stat_4_cn")
		)
		.addInfo(	"   "+messageHelper.get("column.qc_scfm_stat"),  
					columnMapHelper.getColumnValueName("qc_scfm_stat", 3)
		)
		.addInfo(	"      "+messageHelper.get("wms.msg.0335"),  
					row.getString("qc_scfm_stat_3_num")+"/"+row.getString("qc_scfm_stat_3_cn")
		)
		
		.addInfo(	messageHelper.get("column.mtrl_name"),  row.getString("mtrl_name")
		)
		.addInfo(	messageHelper.get("column.mtrl_desc"),  row.getString("mtrl_desc")
		)
		.addInfo(	messageHelper.get("column.mtrl_ptype"),  columnMapHelper.getColumnValueName("mtrl_ptype", row.getInt("mtrl_ptype"))
		)
		
		.addInfo(	messageHelper.get("column.ro_code"),  
					row.getString("ro_code")
		);
		if (row.existsAndNotEmpty("asn")) {
			historyInfoComponent
			.addInfo(	"   "+messageHelper.get("column.asn"),  row.getString("asn")
			);
		}
		
		if (row.existsAndNotEmpty("sup_code")) {
			historyInfoComponent
			.addInfo(	"   "+messageHelper.get("column.sup_code"),  row.getString("sup_code")
			);
		}
		if (row.existsAndNotEmpty("cust_code")) {
			historyInfoComponent
			.addInfo(	"   "+messageHelper.get("column.cust_code"),  row.getString("cust_code")
			);
		}
		params.remove("row");
		

		PdaHtmlVo vo=new PdaHtmlVo();
		String currentStep="scan_lpn_find_scfm_code";
		// After a single-order audit the flow restarts at the scan step: scan_storeloc when a
		// storage location was scanned, otherwise scan_lpn_find_scfm_code. The dialog also skips
		// to that step.
		if (params.existsAndNotEmpty("storeloc_code")) {
			currentStep="scan_storeloc";
			vo.addStep("scan_storeloc", currentStep, "scan_lpn_find_scfm_code", "select_org_code");
		}else {
			vo.addStep("scan_storeloc", currentStep, "to_be_audit", "select_org_code");
		}
		vo.addInfoComponent(historyInfoComponent);
		// The success tip closes with a close time of 2000 and then jumps to currentStep.
		vo.setDialogComponent(new ScanTipComponentHandler().build()
				.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep(currentStep)
				.setCloseTime(2000));
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, pdaData);
	}	
	
	
	/**
	 * Builds the result page after a multi-LPN audit. It shows the header lines and the first
	 * row's store code, then one block per material in scan order. The parent screen rebuilds its
	 * prompt at scan_storeloc or scan_lpn_first.
	 */
	private void getPdaHtmlVoByEndForAuditLpn(List<String> oldDsScfmLpn, DataRow pdaData, DataRow result) {
		DataRow params=DataRowImpl.create().addAll(pdaData);
		
		InfoComponent historyInfoComponent=new InfosComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
				.setName("historyInfo")
				.addInfo(messageHelper.get("column.org_code"),  params.getString("org_code")
		);
		historyInfoComponent.
		addInfo(	messageHelper.get("wms.msg.1645"),  getScfmFlTypeMsg(params.getInt("scfm_fl_type"))
		);
		if (params.existsAndNotEmpty("storeloc_code")) {
			historyInfoComponent
			.addInfo(	messageHelper.getColumn("storeloc_code"),  params.getString("storeloc_code")
			)
			.addInfo(	messageHelper.getColumn("store_code"),  params.getString("store_codes")
			);
		}
		
		
		// After the save, this key is read as a DataTable of all audited rows. It must hold at
		// least one row, because row 0 supplies the store code.
		DataTable dsScfmLpn=params.getObject(getDsScfmLpnKey(), DataTable.class);
		
		historyInfoComponent.addInfo(	messageHelper.get("wms.msg.1632"),  
				dsScfmLpn.get(0).getString("store_code"));

		historyInfoComponent.addInfoBlankRow();
		
		addHistoryInfoForMtrlInfo(params, dsScfmLpn, oldDsScfmLpn, historyInfoComponent);

		PdaHtmlVo vo=new PdaHtmlVo();
		String currentStep="scan_lpn_first";
		if (params.existsAndNotEmpty("storeloc_code")) {
			currentStep="scan_storeloc";
			vo.addStep("scan_storeloc", currentStep, "scan_lpn_first", "select_org_code");
		}else {
			vo.addStep("scan_storeloc", currentStep, "to_be_audit", "select_org_code");
		}
		vo.addInfoComponent(historyInfoComponent);
		vo.setDialogComponent(new ScanTipComponentHandler().build()
				.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep(currentStep)
				.setCloseTime(2000));
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, pdaData);
	}	

	
	/**
	 * For each material in first-scanned order, looks up bs_mtrl for name and description, then
	 * lists each scanned LPN once. A detail scan shows one line with quantity and status. An outer
	 * scan shows the row count and the quantity of rows with qc_scfm_stat 1 or 3.
	 */
	private void addHistoryInfoForMtrlInfo(DataRow params, DataTable dsScfmLpn, List<String>  oldDsScfmLpn, InfoComponent historyInfoComponent){
		List<String> mtrlOrderList=new ArrayList<>(16);
		Map<String,String> scfmIdAndScanLpnMap=getScfmIdAndScanLpnRelation(params, dsScfmLpn, oldDsScfmLpn, mtrlOrderList);
		// Groups all audited rows by mtrl_code, so each material block only handles its own rows.
		Map<String, List<DataRowImpl>> mtrlScfmDtListMap=dsScfmLpn.stream().collect(Collectors.groupingBy(row->row.getString("mtrl_code")));

		

		String  lpnAndQtyAndStatMsg= messageHelper.getAsFormat("common.ui.pda.oneandtwoandother"
				, messageHelper.getColumn("lpn")
				, messageHelper.getColumn("lpn_qty")
				, messageHelper.getColumn("flag"));

		String  lpnAndCnAndQtyMsg= messageHelper.getAsFormat("common.ui.pda.oneandtwoandother"
				, messageHelper.getColumn("lpn")
				, messageHelper.get("column.wms_lpn_cn")
				, messageHelper.get("wms.msg.1623"));
		
		for(String mtrlCode:mtrlOrderList){
			// Every code in mtrlOrderList must appear in this grouping. Otherwise dsLpns is null
			// and the forEach below fails.
			List<DataRowImpl> dsLpns=mtrlScfmDtListMap.get(mtrlCode);
			
			DataRow mtrlParams=DataRowImpl.create()
					.setString("org_code", params.getString("org_code"))
					.setString("mtrl_code", mtrlCode);
			DataRow mtrlRow=checkHelper.checkData("bs_mtrl", mtrlParams, 1L);
			historyInfoComponent
					.addInfo(	"",  messageHelper.getAsFormat("wms.msg.1631", mtrlRow.getString("mtrl_code"))
					)
					.addInfo(	messageHelper.getColumn("mtrl_name"),  mtrlRow.getString("mtrl_name"),"mtrl_name"
					)
					.addInfo(	messageHelper.getColumn("mtrl_desc"),  mtrlRow.getString("mtrl_desc"),"mtrl_desc"
					);
			// showInfoLpnList keeps scans in first-seen order without duplicates. The two maps
			// hold, per scanned value, either the detail line or the running count and quantity.
			List<String> showInfoLpnList=new ArrayList<>(16);
			Map<String, String> scanLpnShowInfoMap=new HashMap<>(16);
			
			Map<String, BigDecimal> scanExtLpnLpnQtyMap=new HashMap<>(16);
			Map<String, Long> scanExtLpnCnMap=new HashMap<>(16);
			dsLpns.forEach(row->{
				String scfmIdLpn=row.getString("lpn");
				String scfmIdExtLpn=row.getString("ext_lpn");
				// 获取当前记录对应的输入入库批号
				String curScanLpn=scfmIdAndScanLpnMap.getOrDefault(row.getString("scfm_id"), scfmIdLpn);
				// Rows whose scfm_id is not in the relation fall back to their own lpn, so they
				// still get a display slot.
				if (!showInfoLpnList.contains(curScanLpn)) {
					showInfoLpnList.add(curScanLpn);
				}
				// Same detail test as the collect page, applied per row against the scan it came
				// from. If several rows map to the same detail scan, the last row's line is kept.
				boolean  isScanDtLpn= (scfmIdLpn.equals(curScanLpn))
						&&(!curScanLpn.equals(scfmIdExtLpn));

				if(isScanDtLpn){
					scanLpnShowInfoMap.put(
							curScanLpn
							,messageHelper.getAsFormat("common.ui.pda.oneandtwoandother"
								, row.getString("lpn")
								, row.getString("lpn_qty")
								, columnMapHelper.getColumnValueName("qlty_stat",row.getInt("qlty_stat"))+" "+columnMapHelper.getColumnValueName("qc_scfm_stat",row.getInt("qc_scfm_stat"))
								)	
					);
				} else {
					// pointExtLpn is null for rows absent from the relation. Such rows add nothing
					// to the count or quantity, and their slot prints count 0 and quantity 0.
					String pointExtLpn=scfmIdAndScanLpnMap.get(row.getString("scfm_id"));
					if (StringUtils.isNotBlank(pointExtLpn)) {
						// Example: three rows from scan "P9" with stats 1, 3 and 0 and quantities
						// 4, 6 and 8 give count 3 and quantity 10 for "P9".
						if ((1==row.getInt("qc_scfm_stat")||(3==row.getInt("qc_scfm_stat")))) {
							BigDecimal lpnQty=scanExtLpnLpnQtyMap.getOrDefault(pointExtLpn, BigDecimal.ZERO);
							// 累计相同批号的数量
							scanExtLpnLpnQtyMap.put(pointExtLpn, NumberUtils.add(lpnQty, row.getNumeric("lpn_qty")) );
						}
						// 统计每个批号对应的记录数
						long cn=scanExtLpnCnMap.getOrDefault(pointExtLpn, 0L).longValue();
						scanExtLpnCnMap.put(pointExtLpn, cn+1);
					}
				}
			});
			for(String scanLpn:showInfoLpnList){
				// A scan has either a detail line or a summary line, never both. The detail entry
				// wins when present.
				if (scanLpnShowInfoMap.get(scanLpn)!=null) {
					historyInfoComponent
					.addInfo(	lpnAndQtyAndStatMsg,
								scanLpnShowInfoMap.get(scanLpn)
								);
				}else {
					historyInfoComponent
					.addInfo(	lpnAndCnAndQtyMsg
								,messageHelper.getAsFormat("common.ui.pda.oneandtwoandother"
								, scanLpn
								, scanExtLpnCnMap.getOrDefault(scanLpn, 0L)
								, scanExtLpnLpnQtyMap.getOrDefault(scanLpn, BigDecimal.ZERO)
										)
								);
				}
			}
			historyInfoComponent
			.addInfoBlankRow();
		}
	}
	
	
	/**
	 * 获取确认单ID与扫描批号的对应关系，并按扫描顺序收集物料编码
	 */
	private Map<String,String> getScfmIdAndScanLpnRelation(DataRow params, DataTable dsScfmLpn, List<String> oldDsScfmLpn, List<String> mtrlOrderList) {
		// Pairs index i of lpn_list with index i of the old JSON list. Each JSON entry is a list
		// of rows holding scfm_id, and every scfm_id in it maps to that scan. Collectors.toMap
		// throws IllegalStateException if dsScfmLpn repeats an scfm_id.
		List<String> scanLpnList=(List<String>)params.getObject("lpn_list", List.class);

		Map<String, String> scfmIdAndMtrlCodeMap=dsScfmLpn.stream()
				.collect(Collectors.toMap(row->row.getString("scfm_id"), row->row.getString("mtrl_code")));
		// 扫描批号和确认单的ID的对应关系
		Map<String, String> scanLpnAndscfmIdMap=new HashMap<String, String>(16);
		Map<String, String> result=new HashMap<>(16);
		// Example: lpn_list [A, B] with JSON entries [[10, 11], [12]] by scfm_id gives result
		// {10:A, 11:A, 12:B} and first ids A→10, B→12. If a later scan repeats an scfm_id, result
		// keeps the later scan for it.
		for(int i=0;i<oldDsScfmLpn.size();i++){
			String scfmJson=oldDsScfmLpn.get(i);
			List<Map<String, Object>> dsSubLpns=(List<Map<String, Object>>)CoreUtils.jsonToObject(scfmJson, List.class);
			for(Map<String,Object> dsSubLpn:dsSubLpns){
				String scanLpn=scanLpnList.get(i);
				String scfmId=dsSubLpn.get("scfm_id").toString();
				result.put(scfmId, scanLpn);
				// 确保相同扫描批号只记录第一个确认单ID
				scanLpnAndscfmIdMap.putIfAbsent(scanLpn, scfmId);
			}
		}
		
		// The material of each scan comes from its first scfm_id. mtrlOrderList then gets each
		// material once, in scan order, and the history blocks follow that order.
		for(String scanLpn:scanLpnList){
			String scfmId=scanLpnAndscfmIdMap.get(scanLpn);
			String mtrlCode=scfmIdAndMtrlCodeMap.get(scfmId);
			if(!mtrlOrderList.contains(mtrlCode)){
				mtrlOrderList.add(mtrlCode);
			}
		}
		return result;
	}
	
	/**
	 * Shows the order found by the scanned LPN and waits at to_be_audit for a rescan, the details
	 * button or the audit button.
	 */
	private void getPdaHtmlVoByStepToBeAudit(DataRow params, DataRow result) {
		FormComponent formComponent=new FormComponentHandler().build()
				.setScanForm("y")
				.addComponent(
						new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("common.ui.pda.lpnorpacklpnqrcode")))
						.setName("lpn_qrcode")
						.setRequire("y")
						.setFocus("y")//获取焦点
						.setTrigger("enter")
						.setAfterToolBtnFn("submitNextStep"));
		
		// "row" must already be in params. In disposeStorageAffirmLpn this page follows
		// checkStepScanLpnFindScfmCode, and the page reads it without a null check.
		DataRow row=params.getObject("row", DataRow.class);
		InfoComponent scanInfoComponent=new InfosComponentHandler().build()
				.setLabel("")
				.setName("scanInfo")
				.addInfo(messageHelper.get("column.org_code"),  params.getString("org_code")
		);
		scanInfoComponent.
		addInfo(	messageHelper.get("wms.msg.1645"),  getScfmFlTypeMsg(params.getInt("scfm_fl_type"))
		);
		if (params.existsAndNotEmpty("storeloc_code")) {
			scanInfoComponent
			.addInfo(	messageHelper.getColumn("storeloc_code"),  params.getString("storeloc_code")
			)
			.addInfo(	messageHelper.getColumn("store_code"),  params.getString("store_codes")
			);
		}
		scanInfoComponent
		.addInfo(	messageHelper.get("column.scfm_code"),  row.getString("scfm_code")
		)
		
		.addInfo(	messageHelper.get("column.mtrl_code"),  row.getString("mtrl_code")
		)
		.addInfo(	"   "+messageHelper.get("column.total_qty"),  row.getString("m_qty")
		)
		
		.addInfo("",  messageHelper.get("wms.msg.0334")
		)
		.addInfo(	"   "+messageHelper.get("column.qc_scfm_stat"),  
					columnMapHelper.getColumnValueName("qc_scfm_stat", 0)
		)
		.addInfo(	"      "+messageHelper.get("wms.msg.0335"),  
					row.getString("qc_scfm_stat_0_num")+"/"+row.getString("qc_scfm_stat_0_cn")
		)
		.addInfo(	"   "+messageHelper.get("column.qc_scfm_stat"),  
					columnMapHelper.getColumnValueName("qc_scfm_stat", 1)
		)
		.addInfo(	"      "+messageHelper.get("wms.msg.0336"),  
					row.getString("qlty_stat_2_num")+"/"+row.getString("qlty_stat_2_cn")
		)
		.addInfo(	"      "+messageHelper.get("wms.msg.0337"),  
				row.getString("qlty_stat_3_num")+"/"+row.getString("qlty_stat_3_cn")
		)
		
		.addInfo(	"",  "   "+messageHelper.get("mes.msg.1750")
		)
		.addInfo(	"      "+messageHelper.get("column.qty"),  
					row.getString("qcdeal_qty")
		)
		.addInfo(	"   "+messageHelper.get("column.qc_scfm_stat"),  
					columnMapHelper.getColumnValueName("qc_scfm_stat", 2)
		)
		.addInfo(	"      "+messageHelper.get("wms.msg.0335"),  
					row.getString("qc_scfm_stat_4_num")+"/"+row.getString("qc_scfm_stat_4_cn")
		)
		.addInfo(	"   "+messageHelper.get("column.qc_scfm_stat"),  
					columnMapHelper.getColumnValueName("qc_scfm_stat", 3)
		)
		.addInfo(	"      "+messageHelper.get("wms.msg.0335"),  
					row.getString("qc_scfm_stat_3_num")+"/"+row.getString("qc_scfm_stat_3_cn")
		)
		
		.addInfo(	messageHelper.get("column.mtrl_name"),  row.getString("mtrl_name")
		)
		.addInfo(	messageHelper.get("column.mtrl_desc"),  row.getString("mtrl_desc")
		)
		.addInfo(	messageHelper.get("column.mtrl_ptype"),  columnMapHelper.getColumnValueName("mtrl_ptype", row.getInt("mtrl_ptype"))
		)
		
		.addInfo(	messageHelper.get("column.ro_code"),  
					row.getString("ro_code")
		);
		if (row.existsAndNotEmpty("asn")) {
			scanInfoComponent
			.addInfo(	"   "+messageHelper.get("column.asn"),  row.getString("asn")
			);
		}
		
		if (row.existsAndNotEmpty("sup_code")) {
			scanInfoComponent
			.addInfo(	"   "+messageHelper.get("column.sup_code"),  row.getString("sup_code")
			);
		}
		if (row.existsAndNotEmpty("cust_code")) {
			scanInfoComponent
			.addInfo(	"   "+messageHelper.get("column.cust_code"),  row.getString("cust_code")
			);
		}
		// Removed once shown, so the row summary is not part of params passed to the conversion
		// below.
		params.remove("row");

		
		PdaHtmlVo vo=new PdaHtmlVo();
		
		String currentStep="to_be_audit";
		// Current and next step are both to_be_audit. Another scan therefore returns here and hits
		// the rescan branch of disposeStorageAffirmLpn.
		vo.addStep("scan_storeloc", currentStep, currentStep, "select_org_code");
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}	

	
	/**
	 * Marks first_in, then shows the type selection right after the org is chosen.
	 */
	private void getPdaHtmlVoByStepSelectOrgCodeNext(DataRow params, DataRow result) {
		params.setString("first_in", "y");
		getPdaHtmlVoByStepSelectScfmFlType(params, result);	
	}


	/**
	 * Routes by the chosen type: 1 goes to the single-LPN scan, 2 and 4 to the storeloc scan, and
	 * 3 to the first collect scan.
	 */
	private void getPdaHtmlVoByStepSelectScfmFlTypeNext(DataRow params, DataRow result) {
		int scfmFlType=params.getInt("scfm_fl_type");
		switch (scfmFlType) {
		case 1:
			getPdaHtmlVoByStepScanLpnFindScfmCode(params, result);
			break;
		case 2:
		case 4:
			getPdaHtmlVoByStepScanStoreloc(params, result);
			break;
		case 3:
			getPdaHtmlVoByStepScanLpnFirst(params, result);
			break;

		// Any other type builds no page and leaves result unchanged.
		default:
			break;
		}
	}	
	

	
	/**
	 * Clears the last scan's order, LPN and QR values, so that returning to this step starts
	 * clean.
	 */
	private void getPdaHtmlVoByStepSelectScfmFlType(DataRow params, DataRow result) {
		params.remove("scfm_code","lpn","lpn_qrcode");
		CheckBoxComponent scfmFlTypeComponent=new ComboxComponentHandler().build()
				.setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseselect", messageHelper.get("wms.msg.1645")))
				.setName("scfm_fl_type")
				.setValueType("n");
		scfmFlTypeComponent.addParams(1, getScfmFlTypeMsg(1));
		scfmFlTypeComponent.addParams(2, getScfmFlTypeMsg(2));
		scfmFlTypeComponent.addParams(3, getScfmFlTypeMsg(3));
		scfmFlTypeComponent.addParams(4, getScfmFlTypeMsg(4));
		
		DataRow localPrmRow=wmsStorageAffirmLpnService.getScfmFlTypeBsLocalPrm(params);
		
		// The default comes from the saved local parameter, falling back to type 1 when the row or
		// value is absent.
		scfmFlTypeComponent.setDefaultValue(DataRowUtils.getIntOrDef(localPrmRow, "scfm_fl_type", 1));
		
		FormComponent formComponent=new FormComponentHandler().build()
				.setScanForm("y")
				.addComponent(scfmFlTypeComponent.setRequire("y"));
		InfoComponent scanInfoComponent=new InfosComponentHandler().build()
				.setLabel("")
				.setName("scanInfo")
				.addInfo(messageHelper.get("column.org_code"),  params.getString("org_code")
		);
		
		PdaHtmlVo vo=new PdaHtmlVo();
		String currentStep="select_scfm_fl_type";
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, "select_org_code");
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}	
	
	
	/**
	 * Null, 1 and any unmatched value all get the type-1 label. Only 2, 3 and 4 get their own
	 * labels.
	 */
	private String getScfmFlTypeMsg(Integer scfmFlType) {
		if (scfmFlType==null) {
			return messageHelper.get("wms.msg.1641");
		}else {
			if (2==scfmFlType) {
				return messageHelper.get("wms.msg.1642");
			}
			if (3==scfmFlType) {
				return messageHelper.get("wms.msg.1643");
			}
			if (4==scfmFlType) {
				return messageHelper.get("wms.msg.1644");
			}
			return messageHelper.get("wms.msg.1641");
		}
	}
	
	
	/**
	 * Storage location scan for types 2 and 4.
	 */
	private void getPdaHtmlVoByStepScanStoreloc(DataRow params, DataRow result) {
		FormComponent formComponent=new FormComponentHandler().build()
				.setScanForm("y")
				.addComponent(
						new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.storeloc_code")))
						.setName("storeloc_code")
						.setRequire("y")
						.setFocus("y")

						.setTrigger("enter")
						.setAfterToolBtnFn("submitNextStep"));
		InfoComponent scanInfoComponent=new InfosComponentHandler().build()
				.setLabel("")
				.setName("scanInfo")
				.addInfo(messageHelper.get("column.org_code"),  params.getString("org_code")
		);
		int scfmFlType=params.getInt("scfm_fl_type");
		scanInfoComponent.
		addInfo(	messageHelper.get("wms.msg.1645"),  getScfmFlTypeMsg(scfmFlType)
		);
		
		
		
		
		PdaHtmlVo vo=new PdaHtmlVo();
		String currentStep="scan_storeloc";
		String nextStep="scan_lpn_find_scfm_code";
		// Type 4 continues into the multi-LPN collect path. Type 2 continues into the single-LPN
		// lookup, and disposeStorageAffirmLpn branches on this next step.
		if(4==scfmFlType) {
			nextStep="scan_lpn_first";
		}
		vo.addStep("select_org_code", currentStep, nextStep, "select_org_code");
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	
	
	
	
	
	
	/**
	 * Single-LPN scan prompt. Its next step, to_be_audit, is only reached after
	 * checkStepScanLpnFindScfmCode passes.
	 */
	private void getPdaHtmlVoByStepScanLpnFindScfmCode(DataRow params, DataRow result) {
		FormComponent formComponent=new FormComponentHandler().build()
				.setScanForm("y")
				.addComponent(
						new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("common.ui.pda.lpnorpacklpnqrcode")))
						.setName("lpn_qrcode")
						.setRequire("y")
						.setFocus("y")//获取焦点
						.setTrigger("enter")
						.setAfterToolBtnFn("submitNextStep"));
		InfoComponent scanInfoComponent=new InfosComponentHandler().build()
				.setLabel("")
				.setName("scanInfo")
				.addInfo(messageHelper.get("column.org_code"),  params.getString("org_code")
		);
		scanInfoComponent.
		addInfo(	messageHelper.get("wms.msg.1645"),  getScfmFlTypeMsg(params.getInt("scfm_fl_type"))
		);
		if (params.existsAndNotEmpty("storeloc_code")) {
			scanInfoComponent
			.addInfo(	messageHelper.getColumn("storeloc_code"),  params.getString("storeloc_code")
			)
			.addInfo(	messageHelper.getColumn("store_code"),  params.getString("store_codes")
			);
		}
		
		PdaHtmlVo vo=new PdaHtmlVo();
		String currentStep="scan_lpn_find_scfm_code";
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "to_be_audit", "select_org_code");
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	

	/**
	 * 生成起始页 
	 */
	private void getPdaHtmlVoByStartStep(DataRow params, final DataRow result){
		// With exactly one allowed org, it is filled in and validated. The flow then re-enters
		// disposeStorageAffirmLpn as the select_org_code step, so the user goes straight to type
		// selection. That case ignores the next_step value set here.
		Collection<String> orgCodes=authorityHelper.getOrgList("select");
		if (orgCodes.size()==1){
			// This flag later makes the type-selection page show the start button set, because
			// there is no org page to return to.
			params.setString("select_org_skip_to_next", "y");
			params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
			checkHelper.checkData("ims_org", params, 9L);
			params.setString("current_step", "select_org_code");
			params.setString("next_step", "scan_lpn_find_scfm_code");
			disposeStorageAffirmLpn(params, result);
			return;
		}
		FormComponent formComponent=new FormComponentHandler().build()
				.addComponent(
						new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.get("column.org_code"))
						.setName("org_code")
						.setDefaultValue(authorityHelper.getDefOrgCode("select"))
						.setSelectorCode("ims_org")
						.setRequire("y")
						.setValueType("s"));
		PdaHtmlVo vo=new PdaHtmlVo();
		
		String currentStep="select_org_code";
		String nextStep="scan_lpn_find_scfm_code";
		// Otherwise the org selector page is built, with select_org_code as both current and
		// return step.
		vo.addStep(currentStep, currentStep, nextStep, currentStep);
		vo.setFormComponent(formComponent);
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	
	
	/**
	 * Chooses which buttons to show for the page's current step. The full button set with only
	 * nextButton visible is used on the org page, and on type selection when the org step was
	 * skipped.
	 */
	private void setButtonComponent(PdaHtmlVo vo, DataRow params){
		String currentStep=vo.getStepModel().getCurrentStep();
		if ("select_org_code".equals(currentStep)) {
			setButtonComponentForStart(vo, params);
			return;
		}
		boolean hasScanStoreloc=hasScanStoreloc(params);
		
		switch (currentStep) {
		case "select_scfm_fl_type":
			if (PdaUtils.isSkipSelectOrgStepToNext(params)) {
				setButtonComponentForStart(vo, params);
			}else {
				vo.addShowButtonComponent("nextButton");
				// Shown when the org was picked by hand: next plus a return to org selection.
				PdaUtils.addShowReturnButton(vo, params, "select_org_code");	
			}

			break;
		case "scan_storeloc":
			vo.addShowButtonComponent("select_scfm_fl_type");
			PdaUtils.addShowReturnButton(vo, params, "select_org_code");
			break;

		case "scan_lpn_find_scfm_code":
		case "scan_lpn_first":
			// On storeloc routes with a scanned location, the back button goes to the previous
			// scan page. Otherwise the user is offered a jump to type selection.
			if (hasScanStoreloc&&(params.existsAndNotEmpty("storeloc_code"))) {
				vo.addShowButtonComponent("lastButton");
				
			}else {
				vo.addShowButtonComponent("select_scfm_fl_type");
			}
			PdaUtils.addShowReturnButton(vo, params, "select_org_code");
			break;

		case "lpn_dts":
			vo.addShowButtonComponent("returnButton");
			break;
		case "to_be_audit":
			// Details and audit buttons, whose names are the next steps that
			// disposeStorageAffirmLpn matches at to_be_audit.
			vo.addShowButtonComponent("lpn_dts",BUTTON_AUDIT);
			if (hasScanStoreloc&&(params.existsAndNotEmpty("storeloc_code"))) {
				vo.addShowButtonComponent("lastButton");
				
			}else {
				vo.addShowButtonComponent("select_scfm_fl_type");
			}
			PdaUtils.addShowReturnButton(vo, params, "select_org_code");
			break;
			
			
		case "collect_scfm_lpn":
			// During collection the audit button submits all LPNs gathered so far.
			vo.addShowButtonComponent("lastButton",BUTTON_AUDIT);
			vo.addShowButtonComponent("select_scfm_fl_type");
			PdaUtils.addShowReturnButton(vo, params, "select_org_code");
			break;
			
		default:
			break;
		}
	
	}


	/**
	 * True for types 2 and 4, the routes that scan a storage location first.
	 */
	private boolean hasScanStoreloc(DataRow params) {
		return ((4==params.getInt("scfm_fl_type")))||
				(2==params.getInt("scfm_fl_type"))
				;
	}
	
	
	private void setButtonComponentForStart(PdaHtmlVo vo, DataRow params){
		// Declares every button the flow uses, all hidden except nextButton. Other steps reveal
		// them by name. lpn_dts and audit submit with their own names as the next step, while
		// select_org_code and select_scfm_fl_type jump straight to those steps.
		vo
		.addButtonComponent(
				new ButtonComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.refresh"))
				.setName("refreshButton")
				.setHide("y"))
		.addButtonComponent(
				new ButtonComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.return"))
				.setName("returnButton")
				.setHide("y"))
		.addButtonComponent(
				new ButtonComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.laststep"))
				.setName("lastButton")
				.setHide("y"))
		.addButtonComponent(
				new ButtonComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.nextstep"))
				.setName("nextButton")
				.setHide("n"))
		.addButtonComponent(
				new ButtonComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.selectorg"))
				.setName("select_org_code")
				.setTrigger("click")
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep("select_org_code")
				.setHide("y"))
		.addButtonComponent(
				new ButtonComponentHandler().build()
				.setLabel(messageHelper.get("wms.msg.1647"))
				.setName("select_scfm_fl_type")
				.setTrigger("click")
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep("select_scfm_fl_type")
				.setHide("y"))
		.addButtonComponent(
				new ButtonComponentHandler().build()
				.setLabel(messageHelper.get("wms.msg.0311"))
				.setName("lpn_dts")
				.setTrigger("click")
				.setAfterToolBtnFn("submitNextStep")
				.setSkipToStep("lpn_dts")
				.setHide("y"))
		.addButtonComponent(
				new ButtonComponentHandler().build()
				.setLabel(messageHelper.get("wms.msg.0332"))
				.setName(BUTTON_AUDIT)
				.setTrigger("click")
				.setAfterToolBtnFn("submitNextStep")
				.setSkipToStep(BUTTON_AUDIT)
				.setHide("y"))
		;
	}
	
	/**
	 * Passes through to the service to store the chosen type as a local parameter, which the
	 * type-selection page reads as its default.
	 */
	public DataRow saveBsLocalPrmForScfmFlType(DataRow params) {
		return wmsStorageAffirmLpnService.saveBsLocalPrmForScfmFlType(params);
	}
	
	/**
	 * Passes through to the service to return the rows shown in the LPN details table.
	 */
	public DataRow queryStoreCfmLpnDts(DataRow params){
		return wmsStorageAffirmLpnService.queryStoreCfmLpnDts(params);
	}
	
	/**
	 * Passes through to the service to read the stored default type.
	 */
	public DataRow getScfmFlTypeBsLocalPrm(DataRow params){
		return wmsStorageAffirmLpnService.getScfmFlTypeBsLocalPrm(params);
	}
}
