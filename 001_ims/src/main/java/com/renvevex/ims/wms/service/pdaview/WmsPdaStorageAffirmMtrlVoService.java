/*
 * Drives a PDA screen flow for confirming where material is shelved. It dispatches on the step
 * name in the request, builds a PdaHtmlVo of form, table, info and button components, and leaves
 * validation and saving to the injected services. The start step shows a form with organisation,
 * document, mode and location fields. Submitting it branches on scfm_fl_type: value 5 leads to a
 * multi-select table of material lines, and any other value leads to a summary panel with a hidden
 * scan box. Confirming either one checks, saves and shows a result panel with a timed dialog that
 * jumps back to document selection.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.scfmmanage.WmsStorageAffirmLpnService;
import com.renvevex.ims.common.service.wms.scfmmanage.WmsStorageAffirmMtrlService;
import com.renvevex.ims.common.service.wms.scfmmanage.WmsStoreCfmHdService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.BaseComponent;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 物料上架确认
 */
public class WmsPdaStorageAffirmMtrlVoService extends BaseService {
	@Autowired
	private ColumnMapHelper columnMapHelper;
	@Autowired
	private WmsStorageAffirmLpnService wmsStorageAffirmLpnService;
	@Autowired
	private WmsStorageAffirmMtrlService wmsStorageAffirmMtrlService;
	@Autowired
	private WmsStoreCfmHdService wmsStoreCfmHdService;

	/**
	 * Returns the same result row it was given, filled in by the step builder; an unrecognised
	 * step leaves it untouched. A ClientConfirmException from any service call is turned into a
	 * confirmation view instead.
	 */
	public DataRow disposeStorageAffirmMtrl(DataRow params, final DataRow result) {
		String currentStep = PdaUtils.getCurrentStep(params);
		try {
			switch (currentStep) {
			case "start":
				this.getPdaHtmlVoByStartStep(params, result);
				break;
			case "select_scfm_code":
				wmsStorageAffirmMtrlService.checkStepSelectScfmCode(params);
				// Value 5 is the material-group mode offered by getScfmFlTypeComponent. Every
				// other value, including the default 1, takes the per-document audit screen.
				if (params.getInt("scfm_fl_type") == 5) {
					this.getPdaHtmlVoByStepMtrlDts(params, result);
				} else {
					this.getPdaHtmlVoByStepToBeAudit(params, result);
				}
				break;
			case "to_be_audit":
				// Each confirming step runs its check before its save, so a check that throws
				// stops the save from running. Only after both succeed is the result panel built.
				wmsStorageAffirmMtrlService.checkByMtrlForAuditMn(params);
				wmsStorageAffirmMtrlService.saveByMtrlForAuditMn(params);
				this.getPdaHtmlVoByEnd(params, result);
				break;
			case "mtrl_dts":
				wmsStorageAffirmMtrlService.checkByMtrlForAuditMtrlDts(params);
				wmsStorageAffirmMtrlService.saveByMtrlForAuditMtrlDts(params);
				this.getPdaHtmlVoByEnd(params, result);
				break;
			default:
				break;
			}
			return result;
		} catch (ClientConfirmException e) {
			return PdaUtils.convertToConfirmVoDefault(e, params, result);
		}
	}

	/**
	 * Supplies the table name to the material-line table component, so the screen and the service
	 * share the same name.
	 */
	private String getTableName(){
		return wmsStorageAffirmMtrlService.getTableName();
	}

	/**
	 * 物料组上架模式
	 */
	private void getPdaHtmlVoByStepMtrlDts(DataRow params, DataRow result) {
		TableComponent lpnDtTableComponent = new TableComponentHandler().build().setName(getTableName());
		lpnDtTableComponent.addColModelsList(
				new String[] { "mtrl_code", "store_code", "store_name", "lpn_qty", "qcdeal_qty" });
		lpnDtTableComponent.addColModel("qc_scfm_stat", "n", "qc_scfm_stat", null);
		lpnDtTableComponent.addColModel("qlty_stat", "n", "qlty_stat", null);
		lpnDtTableComponent.addColModelsList(
				new String[] { "lotno", "sku_code", "sku_name", "cust_code", "cust_name", "mtrl_name", "mtrl_desc", });
		lpnDtTableComponent.addColModel("erp_lotno", "y", null, null);
		lpnDtTableComponent.addColModel("scfm_id", "y", null, null);
		lpnDtTableComponent.addColModel("seq", "y", null, null);
		lpnDtTableComponent.addColModel("sub_seq", "y", null, null);
		lpnDtTableComponent.addColModel("lpn", "y", null, null);
		lpnDtTableComponent.addColModel("ext_lpn", "y", null, null);
		// An empty table blocks moving on, and rows can be multi-selected. The empty message is
		// formatted with the scanned scfm_code. Rows are loaded from the given URL rather than
		// from this method.
		lpnDtTableComponent.setNullTableNotToNext("y").setMultiSelect("y").setNullDataMessage(
				messageHelper.getAsFormat("wms.msg.0120", new Object[] { params.getString("scfm_code") }))
				.setUrl("/wms/wmsStorageManage/queryStoreCfmMtrlDts");

		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "mtrl_dts";
		// The next step is "audit", the same target that cacheConfirmButton's setSkipToStep uses.
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "audit", "select_scfm_code");
		vo.addTableComponent(lpnDtTableComponent);
		// setButtonComponent reads the current step back from vo, so it must run after addStep.
		this.setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	private void getPdaHtmlVoByEnd(DataRow pdaData,DataRow result) {
		// Works on a new row filled from pdaData. Overwriting scfm_code and removing "row" then
		// change this copy, while pdaData is what goes to convertToStepVueJsonObj.
		DataRow params= DataRowImpl.create().addAll(pdaData);
		// When new_scfm_code is present, the summary is looked up and labelled with it instead of
		// the original scfm_code.
		if(params.existsAndNotEmpty("new_scfm_code")) {
			params.setString("scfm_code",params.getString("new_scfm_code"));
		}
		// This lookup must run before addInfoComponentCommon, which reads the "row" entry it
		// leaves in params.
		this.disStorageAffirmGetLpnData(params);
		InfoComponent historyInfoComponent = new InfosComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");
		this.addInfoComponentCommon(params, historyInfoComponent);
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "select_scfm_code";
		vo.addStep(currentStep, currentStep, "to_be_audit", "select_org_code");
		vo.addInfoComponent(historyInfoComponent);
		// After success the dialog clears the scfm_code field, returns to select_scfm_code and
		// closes after the set time of 2000.
		vo.setDialogComponent(new ScanTipComponentHandler().build()
				.setMessage(messageHelper.get("common.ui.pda.operatesuccess")).setAfterToolBtnFn("skipToStep")
				.setSkipToStep(currentStep).addClearComponent(new String[] { "scfm_code" })
				.setCloseTime(2000));
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, pdaData);
	}

	private void addInfoComponentCommon(DataRow params, InfoComponent historyInfoComponent) {
		// Reads the summary row placed in params by disStorageAffirmGetLpnData. Its fields fill
		// the info lines in the order they are added.
		DataRow row = params.getObject("row", DataRow.class);
		historyInfoComponent.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
				.addInfo(messageHelper.get("column.scfm_code"), row.getString("scfm_code"));
		// The location line appears only when a storeloc_code was entered.
		if (params.existsAndNotEmpty("storeloc_code")) {
			historyInfoComponent.addInfo(messageHelper.get("column.storeloc_code"), params.getString("storeloc_code"));
		}
		// Leading spaces indent sub-lines under their heading. Under status value 0 comes the
		// count qc_scfm_stat_0_num. Under value 1 come qlty_stat_2_num and qlty_stat_3_num. A
		// wms.msg.1750-headed line shows qcdeal_qty. Value 2 pairs with qc_scfm_stat_4_num and
		// value 3 with qc_scfm_stat_3_num.
		historyInfoComponent.addInfo(messageHelper.get("column.mtrl_code"), row.getString("mtrl_code"))
				.addInfo(messageHelper.get("column.total_qty"), row.getString("m_qty"))
				.addInfo("", messageHelper.get("wms.msg.0334"))
				.addInfo("   " + messageHelper.get("column.qc_scfm_stat"),
						columnMapHelper.getColumnValueName("qc_scfm_stat", 0))
				.addInfo("      " + messageHelper.get("column.qty"), row.getString("qc_scfm_stat_0_num"))
				.addInfo("   " + messageHelper.get("column.qc_scfm_stat"),
						columnMapHelper.getColumnValueName("qc_scfm_stat", 1))
				.addInfo("      " + messageHelper.get("column.bs_lpn_stock_lpn_ok_qty"), row.getString("qlty_stat_2_num"))
				.addInfo("      " + messageHelper.get("column.bs_lpn_stock_lpn_ng_qty"), row.getString("qlty_stat_3_num"))
				.addInfo("", "   " + messageHelper.get("mes.msg.1750"))
				.addInfo("      " + messageHelper.get("column.qty"), row.getString("qcdeal_qty"))
				.addInfo("   " + messageHelper.get("column.qc_scfm_stat"),
						columnMapHelper.getColumnValueName("qc_scfm_stat", 2))
				.addInfo("      " + messageHelper.get("column.qty"), row.getString("qc_scfm_stat_4_num"))
				.addInfo("   " + messageHelper.get("column.qc_scfm_stat"),
						columnMapHelper.getColumnValueName("qc_scfm_stat", 3))
				.addInfo("      " + messageHelper.get("column.qty"), row.getString("qc_scfm_stat_3_num"))
				.addInfo(messageHelper.get("column.mtrl_name"), row.getString("mtrl_name"))
				.addInfo(messageHelper.get("column.mtrl_desc"), row.getString("mtrl_desc"))
				.addInfo(messageHelper.get("column.mtrl_ptype"),
						columnMapHelper.getColumnValueName("mtrl_ptype", row.getInt("mtrl_ptype")))
				.addInfo(messageHelper.get("column.ro_code"), row.getString("ro_code"));
		// The ASN, supplier and customer lines are added only when the row holds a non-empty
		// value.
		if (row.existsAndNotEmpty("asn")) {
			historyInfoComponent.addInfo("   " + messageHelper.get("column.asn"), row.getString("asn"));
		}
		if (row.existsAndNotEmpty("sup_code")) {
			historyInfoComponent.addInfo("   " + messageHelper.get("column.sup_code"), row.getString("sup_code"));
		}
		if (row.existsAndNotEmpty("cust_code")) {
			historyInfoComponent.addInfo("   " + messageHelper.get("column.cust_code"), row.getString("cust_code"));
		}
		// Drops the summary row once it has been rendered, so it is not carried on in params to
		// the later conversion.
		params.remove("row");
	}

	/**
	 * Loads the summary row first, then builds a scan form whose lpn_qrcode box is hidden and
	 * optional.
	 */
	private void getPdaHtmlVoByStepToBeAudit(DataRow params, DataRow result) {
		this.disStorageAffirmGetLpnData(params);
		FormComponent formComponent = new FormComponentHandler().build().setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
								new Object[] { messageHelper.get("common.ui.pda.lpnqrcode") }))
				.setName("lpn_qrcode").setRequire("n").setHide("y"));
		InfoComponent scanInfoComponent = new InfosComponentHandler().build()
				.setLabel("").setName("scanInfo");
		this.addInfoComponentCommon(params, scanInfoComponent);
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "to_be_audit";
		// As in the material-group screen, "audit" is the next step and "select_scfm_code" is
		// passed as the last argument.
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "audit", "select_scfm_code");
		vo.addInfoComponent(scanInfoComponent);
		vo.setFormComponent(formComponent);
		this.setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	private void disStorageAffirmGetLpnData(DataRow params) {
		wmsStoreCfmHdService.disStorageAffirmGetLpnData(params);
	}

	/**
	 * Building the form calls getScfmFlTypeComponent, which writes scfm_fl_type into params. That
	 * is why the read below sees the stored mode.
	 */
	private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
		FormComponent formComponent = new FormComponentHandler().build()
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code"))
						.setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select"))
						.setSelectorCode("ims_org"))
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.scfm_code"))
						.setName("scfm_code").setSelectorCode("wms_store_cfm_hd_mtrl"))
				.addComponent(new SpanComponentHandler().build().setLabel(messageHelper.get("column.mtrl_code"))
						.setName("scfm_mtrl_code").setRequire("n").setHide("n"))
				.addComponent(this.getScfmFlTypeComponent(params))
				.addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getColumn("storeloc_code"))
						.setName("storeloc_code").setTrigger("enter").setRequire("n")
						.setHide("n"));
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "select_scfm_code";
		String nextStep = "to_be_audit";
		int scfmFlType = params.getInt("scfm_fl_type");
		// For example, with no stored mode the value defaults to 1 and the next step stays
		// to_be_audit. A stored 5 makes it mtrl_dts.
		if (5 == scfmFlType) {
			nextStep = "mtrl_dts";
		}
		vo.addStep(currentStep, currentStep, nextStep, currentStep);
		vo.setFormComponent(formComponent);
		this.setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 枚举 储存确认类型(scfm_fl_type)
	 * LPN模式（默认）
	 * 物料组模式
	 */
	private BaseComponent getScfmFlTypeComponent(DataRow params) {
		// A numeric combo box with exactly two options: 1 and 5. Their labels come from
		// getScfmFlTypeMsg.
		CheckBoxComponent scfmFlTypeComponent = new ComboxComponentHandler().build()
				.setLabel(messageHelper.get("wms.msg.1645")).setName("scfm_fl_type").setValueType("n");
		scfmFlTypeComponent.addParams(Integer.valueOf(1), this.getScfmFlTypeMsg(Integer.valueOf(1)));
		scfmFlTypeComponent.addParams(Integer.valueOf(5), this.getScfmFlTypeMsg(Integer.valueOf(5)));
		// Both params and the combo default take the stored scfm_fl_type, or 1 when getIntOrDef
		// finds none. This keeps the branch in the start step in line with what the screen shows.
		DataRow localPrmRow = wmsStorageAffirmLpnService.getScfmFlTypeBsLocalPrm(params);
		params.setInt("scfm_fl_type", DataRowUtils.getIntOrDef(localPrmRow, "scfm_fl_type", 1));
		scfmFlTypeComponent.setDefaultValue(DataRowUtils.getIntOrDef(localPrmRow, "scfm_fl_type", 1));
		return scfmFlTypeComponent;
	}

	/**
	 * Only the select_scfm_code case creates buttons: all six are built, and only nextButton is
	 * visible. The other cases just name which buttons to make visible.
	 */
	private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
		String currentStep = vo.getStepModel().getCurrentStep();
		switch (currentStep) {
		case "select_scfm_code":
			vo.addButtonComponent(new ButtonComponentHandler().build()
					.setLabel(messageHelper.get("common.ui.pda.selectbill")).setName("select_scfm_code")
					.setTrigger("click").setAfterToolBtnFn("skipToStep")
					.setSkipToStep("select_scfm_code").setHide("y"))
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("common.ui.pda.refresh")).setName("refreshButton").setHide("y"))
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("common.ui.pda.return")).setName("returnButton").setHide("y"))
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"))
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("wms.msg.0332")).setName("cacheConfirmButton").setTrigger("click")
							.setAfterToolBtnFn("submitNextStep")
							.setSkipToStep("audit").setHide("y"));
			break;

		case "to_be_audit":
			// On the audit screen, the confirm button and the return to document selection become
			// visible.
			vo.addShowButtonComponent(new String[] { "cacheConfirmButton", "select_scfm_code" });
			break;

		case "mtrl_dts":
			// The material-group screen also shows refreshButton, so the table can be reloaded.
			vo.addShowButtonComponent(new String[] { "cacheConfirmButton", "select_scfm_code", "refreshButton" });
			break;
		default:
			break;
		}
	}

	/**
	 * Delegates the query for the material-line table's rows to the material service.
	 */
	public DataRow queryStoreCfmMtrlDts(DataRow params) {
		return wmsStorageAffirmMtrlService.queryStoreCfmMtrlDts(params);
	}

	/**
	 * A null value and every value other than 5 map to wms.msg.1641; only 5 maps to wms.msg.1620.
	 */
	private String getScfmFlTypeMsg(Integer scfmFlType) {
		if (scfmFlType == null) {
			return messageHelper.get("wms.msg.1641");
		}
		if (5 == scfmFlType.intValue()) {
			return messageHelper.get("wms.msg.1620");
		}
		return messageHelper.get("wms.msg.1641");
	}

	/**
	 * Delegates the storage-location check for the material mode to the material service and
	 * returns its result unchanged.
	 */
	public DataRow checkStorelocByMtrl(DataRow params) {
		return wmsStorageAffirmMtrlService.checkStepScanStoreloc(params);
	}
}
