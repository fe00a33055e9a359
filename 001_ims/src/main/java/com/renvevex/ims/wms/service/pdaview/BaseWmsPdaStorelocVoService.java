/*
 * Builds the PDA pages for putaway steps centred on storage locations: one scan page each for the
 * storage location, the source location and the target location, plus a recommended-location info
 * panel and a helper that picks the current LPN stock row. Each page builder puts a scan form and
 * an info panel into a PdaHtmlVo, calls empty hooks that subclasses fill in, sets the step's
 * buttons and converts the view with PdaUtils. Buttons are chosen by the step name held in the
 * view object, so the step model must be added before setButtonComponent runs. The full button set
 * is defined only on the org selection step, or on the location scan step when org selection is
 * skipped; other steps only name which buttons to show.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.putinmanage.WmsStorelocBindService;
import com.renvevex.ims.common.service.wms.putinmanage.WmsStorelocChangeService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaStepModel;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class BaseWmsPdaStorelocVoService extends BaseWmsPdaVoService {
	
	/**
	 * Spring-injected collaborators, kept protected so subclasses can call them directly.
	 */
	@Autowired
	protected ColumnMapHelper columnMapHelper;
	
	@Autowired
	protected WmsStorelocBindService wmsStorelocBindService;
	
	@Autowired
	protected WmsStorelocChangeService wmsStorelocChangeService;

	@Override
	protected List<String> getNeedColumnsList() {
		// Fixed-size list from Arrays.asList, so callers cannot append to it; it includes
		// is_recommend, which showStorelocRecommendInfo checks before showing recommendations.
		return Arrays.asList("org_code", "store_code", "store_name", "storeloc_code",
				"lpn", "lpn_id", "lpn_qrcode", "is_recommend", "recommend_storeloc", 
				"confirm_remove_bind_by_pack", "confirm_remove_wave", "confirm_remove_ext_lpn", "is_check_user_mtrl_power_by_put_in");
	}

	@Override
	protected void setButtonComponent(PdaHtmlVo vo, DataRow params) {
		// Read once up front because the input_qty branch shows a different set of buttons
		// depending on whether the org step was skipped.
		boolean isSkipSelectOrg = PdaUtils.isSkipSelectOrgStepToNext(params);
		String currentStep = vo.getStepModel().getCurrentStep();
		// Dispatch is by exact step name; a name not listed falls to default and gets no
		// step-specific buttons, though setButtonComponentAfter still runs.
		switch (currentStep) {
		// Defines the four buttons; only nextButton is visible here, while selectOrgButton jumps
		// to select_org_code on click and recommend_storeloc submits toward the recommend_storeloc
		// step.
		case "select_org_code": {
			// 选择组织单元步骤 操作按钮
			vo.addButtonComponent(new ButtonComponentHandler().build()
					.setLabel(getLabelMsgByStepSelectOrg()).setName("selectOrgButton").setHide("y")
					.setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("select_org_code"))
			.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep"))
					.setName("lastButton").setHide("y"))
			.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep"))
					.setName("nextButton").setHide("n"))
			.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("wms.msg.0218")) // 获取推荐库位
					.setName("recommend_storeloc").setHide("y")
					.setTrigger("click").setAfterToolBtnFn("submitNextStep").setSkipToStep("recommend_storeloc"));
			break;
		}
		case "scan_storeloc_code": { // 扫描库位码
			setScanStorelocCodeStepButton(vo, params);
			break;
		}
		case "scan_lpn": { // 扫描LPN码
			setButtonByStepScanLpn(vo, params);
			break;
		}
		// No break, so recommend_storeloc falls through and gets the same buttons as input_qty.
		case "recommend_storeloc": { // 推荐库位
		}
		case "input_qty": { // 输入上架数量
			// With the org step skipped, selectOrgButton is left out; e.g. skipped gives
			// [lastButton], otherwise [selectOrgButton, lastButton].
			if(isSkipSelectOrg) {
				vo.addShowButtonComponent("lastButton");
			} else {
				vo.addShowButtonComponent("selectOrgButton", "lastButton");
			}
			break;
		}
		case "scan_mtrl_code":
		case "scan_tgt_storeloc_code": {
			// These two steps show both buttons whatever the skip flag says, unlike input_qty.
			vo.addShowButtonComponent("selectOrgButton", "lastButton");
			break;
		}
		case "scan_src_storeloc_code": {
			// The source location step offers only the jump back to org selection, with no
			// lastButton.
			vo.addShowButtonComponent("selectOrgButton");
			break;
		}
		default: {
			break;
		}
		}
		// Runs for every step, matched or not, after the step-specific choice.
		setButtonComponentAfter(vo, params);
	}

	/**
	 * Replaces the base class's empty hook with the same skip-dependent rule used for input_qty.
	 */
	@Override
	protected void setButtonByStepScanLpn(PdaHtmlVo vo, DataRow params) {
		boolean isSkipSelectOrg = PdaUtils.isSkipSelectOrgStepToNext(params);
		if(isSkipSelectOrg) {
			vo.addShowButtonComponent("lastButton");
		} else {
			vo.addShowButtonComponent("selectOrgButton", "lastButton");
		}
	}

	/**
	 * 扫描库位码步骤的按钮
	 * @param vo
	 * @param params
	 */
	protected void setScanStorelocCodeStepButton(PdaHtmlVo vo, DataRow params) {
		// When org selection is skipped this step defines the whole button set itself, the same
		// four buttons as the select_org_code branch but with nextButton hidden and
		// recommend_storeloc visible; otherwise it only marks selectOrgButton and
		// recommend_storeloc as shown.
		boolean isSkipSelectOrg = PdaUtils.isSkipSelectOrgStepToNext(params);
		if(isSkipSelectOrg) {
			// 选择组织单元步骤 操作按钮
			vo.addButtonComponent(new ButtonComponentHandler().build()
			.setLabel(getLabelMsgByStepSelectOrg()).setName("selectOrgButton").setHide("y")
			.setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("select_org_code"))
			.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep"))
					.setName("lastButton").setHide("y"))
			.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep"))
					.setName("nextButton").setHide("y"))
			.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("wms.msg.0218")) // 获取推荐库位
					.setName("recommend_storeloc").setHide("n")
					.setTrigger("click").setAfterToolBtnFn("submitNextStep").setSkipToStep("recommend_storeloc"));
		} else {
			vo.addShowButtonComponent("selectOrgButton", "recommend_storeloc");
		}
	}

	/**
	 * 获取推荐库位的数据信息
	 * @param params
	 * @return
	 */
	protected InfoComponent showStorelocRecommendInfo(DataRow params) {
		// Always built so the caller gets a component back; it is hidden rather than left out when
		// no recommendation was asked for.
		InfoComponent recommendInfoComponent = new InfosComponentHandler().build().setLabel(messageHelper.get("wms.msg.0219")).setName("recInfo");
		// Only the exact lowercase value "y" counts; "Y", "n" or a missing key reach the hidden
		// return at the end.
		if(params.existsAndNotEmpty("is_recommend") && "y".equals(params.getString("is_recommend"))) {
			if(params.exists("recommend_storeloc_data_table")) {
				DataTable recommendTable = params.getObject("recommend_storeloc_data_table", DataTable.class);
				// Two info lines per recommended row, each joining two codes through the
				// common.ui.pda.oneandother format; e.g. three rows give six lines, while an empty
				// table adds none yet the panel stays visible.
				recommendTable.forEach(dataRow -> {
					recommendInfoComponent.addInfo(messageHelper.get("wms.msg.0220"), 
							messageHelper.getAsFormat("common.ui.pda.oneandother", dataRow.getString("store_code"), dataRow.getString("storesub_code")),
							"store_and_storesub_code");
					recommendInfoComponent.addInfo(messageHelper.get("wms.msg.0221"), 
							messageHelper.getAsFormat("common.ui.pda.oneandother", dataRow.getString("storerack_code"), dataRow.getString("storeloc_code")),
							"storerack_and_storeloc_code");
				});
			} else {
				// A recommendation was asked for but no table is in params, so a single message
				// line with a null label is shown instead.
				recommendInfoComponent.addInfo(null, messageHelper.get("wms.msg.0222"));
			}
			return recommendInfoComponent;
		}
		return recommendInfoComponent.setHide("y");
	}

	/**
	 * 扫描库位码的表单
	 * @param stepModel
	 * @param params
	 * @param result
	 */
	protected void getPdaHtmlVoByStepScanStorelocCode(PdaStepModel stepModel, DataRow params, DataRow result) {
		// Required, focused storage location box; pressing Enter submits to the next step.
		FormComponent formComponent = new FormComponentHandler().build()
				.setName("scanForm").setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.storeloc_code")) )
						.setName("storeloc_code").setRequire("y")
						.setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
		// Empty-labelled panel handed to the hook below, which does nothing here and is filled by
		// subclasses.
		InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo");
		getInfoComponentByStepScanStorelocCode(scanInfoComponent, params);
		PdaHtmlVo vo = new PdaHtmlVo();
		// The step must be added before setButtonComponent, which reads the current step name from
		// the view object.
		vo.addStep(stepModel);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		// This hook runs before buttons are set and before conversion, so anything it adds to the
		// view is included in result.
		setOtherVoInfoByStepScanStorelocCode(vo, params);
		setButtonComponent(vo, params);
		// Converts the finished view into result, passing the current step and params; the method
		// itself returns nothing.
		PdaUtils.convertToStepVueJsonObj(result, vo, stepModel.getCurrentStep(), params);
	}

	/**
	 * Empty hooks that subclasses override to fill the info panel or add other view parts for this
	 * step.
	 */
	protected void getInfoComponentByStepScanStorelocCode(InfoComponent infoComponent, DataRow params) {
		
	}

	protected void setOtherVoInfoByStepScanStorelocCode(PdaHtmlVo vo, DataRow params) {
		
	}

	/**
	 * 扫描原库位码的表单
	 * @param stepModel
	 * @param params
	 * @param result
	 */
	protected void getPdaHtmlVoByStepScanSrcStorelocCode(PdaStepModel stepModel, DataRow params, DataRow result) {
		// Same sequence as the storage location page, but the input is named src_storeloc_code and
		// its label uses message wms.msg.0231.
		FormComponent formComponent = new FormComponentHandler().build()
				.setName("scanForm").setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("wms.msg.0231")) )
						.setName("src_storeloc_code").setRequire("y")
						.setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
		InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo");
		getInfoComponentByStepScanSrcStorelocCode(scanInfoComponent, params);
		PdaHtmlVo vo = new PdaHtmlVo();
		vo.addStep(stepModel);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setOtherVoInfoByStepScanSrcStorelocCode(vo, params);
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, stepModel.getCurrentStep(), params);
	}

	protected void getInfoComponentByStepScanSrcStorelocCode(InfoComponent infoComponent, DataRow params) {
		
	}

	protected void setOtherVoInfoByStepScanSrcStorelocCode(PdaHtmlVo vo, DataRow params) {
		
	}

	/**
	 * 扫描目标库位码的表单
	 * @param stepModel
	 * @param params
	 * @param result
	 */
	protected void getPdaHtmlVoByStepScanTgtStorelocCode(PdaStepModel stepModel, DataRow params, DataRow result) {
		// Same sequence again for the target location, with the input named tgt_storeloc_code and
		// labelled from wms.msg.0232.
		FormComponent formComponent = new FormComponentHandler().build()
				.setName("scanForm").setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("wms.msg.0232")) )
						.setName("tgt_storeloc_code").setRequire("y")
						.setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
		InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo");
		getInfoComponentByStepScanTgtStorelocCode(scanInfoComponent, params);
		PdaHtmlVo vo = new PdaHtmlVo();
		vo.addStep(stepModel);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setOtherVoInfoByStepScanTgtStorelocCode(vo, params);
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, stepModel.getCurrentStep(), params);
	}

	protected void getInfoComponentByStepScanTgtStorelocCode(InfoComponent infoComponent, DataRow params) {
		
	}

	protected void setOtherVoInfoByStepScanTgtStorelocCode(PdaHtmlVo vo, DataRow params) {
		
	}

	/**
	 * 获取库存表选中行
	 * @param params
	 * @return
	 */
	protected DataRow getLpnStockTableSelectRow(DataRow params) {
		// Starts as an empty row, so callers get an empty DataRow rather than null when neither
		// key is present.
		DataRow selectRow = new DataRowImpl();
		if(params.existsAndNotEmpty("select_lpn_stock_row")) {
			selectRow = params.getObject("select_lpn_stock_row", DataRow.class);
		}
		// Checked after select_lpn_stock_row, so when both are present the table's first row
		// replaces the explicit selection.
		if(params.existsAndNotEmpty("bs_lpn_stock_data_table")) {
			DataTable dsLpnStock = params.getObject("bs_lpn_stock_data_table", DataTable.class);
			selectRow = dsLpnStock.get(0);
		}
		return selectRow;
	}
}
