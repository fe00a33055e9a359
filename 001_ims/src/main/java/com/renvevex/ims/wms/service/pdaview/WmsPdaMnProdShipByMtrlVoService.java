/*
 * Drives the handheld (PDA) screens for shipping production material, one material line at a time.
 * saveByMtrl reads the current and requested steps from the request and runs the matching check in
 * WmsMnProdShipByMtrlService. It then builds a PdaHtmlVo for the next screen and writes it into
 * result. The flow runs start, select_bill, select_mtrl_table, scan_code, select_lpn_stock_table
 * and scan_select_out_qty, where the quantity is saved. After the save, the end screen returns to
 * bill selection if no rows remain, or to scan_code with the material table refreshed. The
 * overridden hooks supply the inherited flow with this shipment's service, its LPN lock service
 * and its row key columns.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnProdShipByMtrlService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.wms.service.towerandlightshelf.WmsLockLpnRecThreadByMnProdShipService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Reuses the inherited by-material flow and replaces only the service hooks, the screens that
 * differ and the row key used here.
 */
public class WmsPdaMnProdShipByMtrlVoService extends WmsPdaSwhDevByMtrlVoService {

	@Autowired
	private WmsMnProdShipByMtrlService wmsMnProdShipByMtrlService;

	@Autowired
	protected WmsLockLpnRecThreadByMnProdShipService wmsLockLpnRecThreadByMnProdShipService;

	/**
	 * Has the same value as the literal name given to the material table in
	 * getPdaHtmlVoByStepSelectMtrlTable, so the end screen refreshes that same table component.
	 */
	private static final String WMS_MN_MTRL_DT_TABLE = "wms_mn_mtrl_dt_table";


	/**
	 * Overrides the hook so that it returns the production-shipment LPN lock service injected
	 * above.
	 */
	@Override
	protected WmsLockLpnRecThreadByMnProdShipService getWmsLockLpnRecThreadInterface() {
		return this.wmsLockLpnRecThreadByMnProdShipService;
	}
	

	/**
	 * Overrides the hook so that it returns the production-shipment by-material service, which is
	 * also called directly throughout this class.
	 */
	@Override
	protected WmsMnProdShipByMtrlService getBaseService() {
		return this.wmsMnProdShipByMtrlService;
	}

	/**
	 * 按物料处理各步骤.
	 * 
	 * @param params
	 * @param result
	 * @return DataRow
	 */

	public DataRow saveByMtrl(final DataRow params, final DataRow result) {

		// 获取旧步骤
		String currentStep = PdaUtils.getCurrentStep(params);
		// 获取新步骤
		String nextStep = PdaUtils.getNextStep(params);
		// The is_save key is removed from params before any step handler or service check runs.
		params.remove("is_save");
		// Only ClientConfirmException is caught here; it is turned into a confirmation reply built
		// from the same params and result, and any other exception propagates.
		try {
			// A switch on a String throws NullPointerException if getCurrentStep returns null.
			switch (currentStep) {
			case "start":
				getPdaHtmlVoByStartStep(params, result);
				break;
			// The chosen bill is validated before the material table screen is built; that table
			// loads its rows from the given URL.
			case "select_bill":

				this.wmsMnProdShipByMtrlService.checkStepSelectPmnCode(params);
				getPdaHtmlVoByStepSelectMtrlTable(params, result, "wms/wmsBillMpManage/pdaMnProdShip/getWmsMnProdShipMtrlDtByMtrl");
				break;
			// Only the branch that moves to scan_code runs checkStepSelectMtrlTable; asking for
			// the recommendation table skips that check.
			case "select_mtrl_table":

				if ("show_recommend_table".equals(nextStep)) {
					getPdaHtmlVoByStepShowRecommendTable(params, result, "wms/wmsBillMpManage/pdaMnProdShip/getRecommendDt");
				} else {

					this.wmsMnProdShipByMtrlService.checkStepSelectMtrlTable(params);
					getPdaHtmlVoByStepScanCode(params, result);
				}
				break;
			case "scan_code":
				// Only a request to move on to the LPN stock table is validated here; any other
				// next step falls through to the common handler.
				if ("select_lpn_stock_table".equals(nextStep)) {

					this.wmsMnProdShipByMtrlService.checkStepScanCode(params);

					getPdaHtmlVoByStepSelectLpnStockTable(params, result, "wms/wmsBillMpManage/pdaMnProdShip/getWmsMnBsLpnStockDtByMtrl");
				} else {
					saveCommonByMtrl(params, result);
				}
				break;
			case "select_lpn_stock_table":

				this.wmsMnProdShipByMtrlService.checkStepSelectLpnStockTable(params);

				getPdaHtmlVoByStepScanSelectOutQty(params, result);
				break;
			// This is the only step that persists anything: the pre-save check runs first, then
			// saveByMtrl, then the end screen, which reads not_success_row from params.
			case "scan_select_out_qty":

				this.wmsMnProdShipByMtrlService.checkForBefore(params);

				// 按物料保存
				this.wmsMnProdShipByMtrlService.saveByMtrl(params);

				// 生成结束页面返回
				getPdaHtmlVoByEnd(params, result);
				break;
			// Any step not named above is handed to the common by-material handler.
			default:
				saveCommonByMtrl(params, result);
			}
		} catch (ClientConfirmException e) {
			return PdaUtils.convertToConfirmVoDefault(e, params, result);
		}
		return result;
	}

	/**
	 * 按物料的结束步骤.
	 * 
	 * @param params
	 * @param result
	 */

	private void getPdaHtmlVoByEnd(DataRow params, DataRow result) {

		// If not_success_row is empty, no line is left unfinished, so the flow goes back to bill
		// selection; otherwise it goes back to scanning.
		boolean isMnMpSuccess = false; // 完成标志
		// 是否剩余数量为0
		DataRow notSuccessRow = params.getObject("not_success_row", DataRow.class);
		if (notSuccessRow.isEmpty()) {
			isMnMpSuccess = true;
		}

		if (isMnMpSuccess) {// 完成
			getPdaHtmlVoByEndToStepSelectPmnCode(params, result);
		} else {
			// Queries run on a copy, so toggling show_all does not change the params that later go
			// into the reply.
			DataRow queryParams = DataRowImpl.create();
			queryParams.addAll(params);

			queryParams.setString("show_all", "n"); // 只显示剩余行
			// The table is fetched twice, with show_all n (remaining rows only) and with show_all
			// y (all rows), and both results go to the cache update for the material table.
			DataTable unShowAllDataTable = this.wmsMnProdShipByMtrlService.getWmsMnProdShipMtrlDtTable(queryParams);

			queryParams.setString("show_all", "y"); // 显示所有行
			DataTable showAllDataTable = this.wmsMnProdShipByMtrlService.getWmsMnProdShipMtrlDtTable(queryParams);
			getPdaHtmlVoByEndToStep(params, result, unShowAllDataTable, showAllDataTable);
		}

	}

	/**
	 * 按物料的结束步骤，部分完成的场景.
	 * 
	 * @param params
	 * @param result
	 * @param unShowAllDataTable
	 * @param showAllDataTable
	 */

	@Override
	protected void getPdaHtmlVoByEndToStep(DataRow params, DataRow result, DataTable unShowAllDataTable, DataTable showAllDataTable) {
		PdaHtmlVo vo = new PdaHtmlVo();

		// After a partial shipment, the screen returns to scan_code for the same bill, with
		// select_lpn_stock_table registered as the following step.
		String currentStep = "scan_code";
		vo.addStep("select_mtrl_table", currentStep, "select_lpn_stock_table", "select_mtrl_table");
		// The success dialog's button jumps to scan_code and clears the scanned code so the next
		// item can be scanned at once.
		DialogComponent dialogComponent = new DialogComponentHandler().build().setMessage(messageHelper.get("common.ui.pda.operatesuccess")).setAfterToolBtnFn("skipToStep")
				.setSkipToStep(currentStep).addClearComponent("scan_code");

		setUpdateCacheComponent(params, WMS_MN_MTRL_DT_TABLE, true, vo, unShowAllDataTable, showAllDataTable);

		// The key only has to be present here; confirmAutoInspect still acts only when its value
		// is y.
		if (params.exists("need_confirm_auto_inspect")) {
			confirmAutoInspect(params, dialogComponent);
		}
		vo.setDialogComponent(dialogComponent);
		setHistoryInfoComponent(params, vo);

		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	@Override
	protected void getPdaHtmlVoByEndToStepSelectPmnCode(DataRow params, DataRow result) {
		PdaHtmlVo vo = new PdaHtmlVo();
		// After a full shipment, the dialog jumps to select_bill and clears the bill, store and
		// sub-store fields, so a new bill starts with an empty form.
		String currentStep = "select_bill";
		vo.addStep(currentStep, currentStep, "select_mtrl_table", currentStep);
		DialogComponent dialogComponent = new DialogComponentHandler().build().setMessage(getMnMpSuccessMsg(params)).setAfterToolBtnFn("skipToStep")
				.setSkipToStep(currentStep).addClearComponent("pmn_code", "store_code", "storesub_code");

		if (params.exists("need_confirm_auto_inspect")) {
			confirmAutoInspect(params, dialogComponent);
		}

		vo.setDialogComponent(dialogComponent);
		setHistoryInfoComponent(params, vo);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	
	/**
	 * When need_confirm_auto_inspect is y, attaches the confirm_auto_inspect callback to the
	 * dialog with org, bill and material (taken from final_mtrl_code) plus from_pda y as its data;
	 * any other value leaves the dialog unchanged.
	 */
	private void confirmAutoInspect(DataRow params, DialogComponent dialogComponent) {
		if (BsUtils.checkColumnEquals(params, "need_confirm_auto_inspect", "y")) {
			// 询问是否自动检验
			Params tempData = new Params();
			tempData.setString("org_code", params.getString("org_code"));
			tempData.setString("pmn_code", params.getString("pmn_code"));
			tempData.setString("mtrl_code", params.getString("final_mtrl_code"));
			tempData.setString("from_pda", "y");
			dialogComponent.setAfterDialogFn("confirm_auto_inspect");
			dialogComponent.setTempData(tempData);
		}
	}
	
	/**
	 * Builds the first screen: org defaults to the user's default org, store is required,
	 * sub-store is optional, and ob_rute is a choice between material and storage location.
	 */
	private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
		FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName(PdaConstants.PDA_FORM)
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(this.messageHelper.get("column.org_code")).setName("org_code")
						.setDefaultValue(this.authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org"))
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(this.messageHelper.get("column.pmn_code"))
						.setName("pmn_code").setSelectorCode("wms_mn_pda_lpn"))
				.addComponent(
						new SelectorBoxComponentHandler().build().setLabel(this.messageHelper.get("column.store_code")).setName("store_code")
								.setSelectorCode("bs_mn_store_code").setRequire("y").setDesc(this.messageHelper.get("wms.msg.0470")))
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(this.messageHelper.get("column.storesub_code"))
						.setName("storesub_code").setSelectorCode("bs_storesub").setRequire("n").setDesc(this.messageHelper.get("wms.msg.0471")))
				.addComponent(new ComboxComponentHandler().build().setLabel(this.messageHelper.getColumn("ob_rute")).setName("ob_rute")
						.addParams("mtrl_code", this.messageHelper.getColumn("mtrl_code"), "y")
						.addParams("storeloc_code", this.messageHelper.getColumn("storeloc_code")));
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "select_bill";
		String nextStep = "select_mtrl_table";
		vo.addStep(currentStep, currentStep, nextStep, currentStep);
		vo.setFormComponent(formComponent);
		setButtonComponent(vo, params);

		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 处理工具栏.
	 */
	private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
		// scan_lpn deliberately falls through to default, so every step gets the common toolbar
		// buttons.
		String currentStep = vo.getStepModel().getCurrentStep();
		switch (currentStep) {
		case "scan_lpn":
			// 保留此格式，按通用规则走
		default:
			setMpCommonButtonComponent(vo, params);
		}
	}

	/**
	 * 获取物料明细表格.
	 * 
	 * @param params
	 * @return DataRow
	 */
	public DataRow getWmsMnProdShipMtrlDtByMtrl(DataRow params) {
		// Sets mg_type to 3 on the caller's own params object before querying, so the change
		// remains visible to the caller.
		params.setInt("mg_type", 3);
		return this.wmsMnProdShipByMtrlService.getWmsMnShipMtrlDt(params);
	}


	
	/**
	 * 按物料获取LPN库存.
	 * 
	 * @param params
	 * @return DataRow
	 */
	public DataRow getWmsMnBsLpnStockDtByMtrl(DataRow params) {
		return this.wmsMnProdShipByMtrlService.getWmsMnBsLpnStockDtByMtrl(params);
	}
	
	/**
	 * Builds the material table screen: a show_all checkbox fires on click, and the table lists
	 * ordered, shipped, outstanding and over quantities per material line.
	 */
	@Override
	protected void getPdaHtmlVoByStepSelectMtrlTable(DataRow params, DataRow result, String tableUrl) {

		// form
		FormComponent formComponent = new FormComponentHandler().build().setName(PdaConstants.PDA_FORM).setScanForm("n")
				.addComponent(new CheckBoxComponentHandler().build().setLabel("").setName("show_all").setTrigger("click").setRequire("n")
						.addParams("y", messageHelper.get("common.ui.pda.showsuccessmtrl")));

		// 物料明细表
		TableComponent roMtrlDtTable = new TableComponentHandler().build().setName("wms_mn_mtrl_dt_table")
				.setLabel(this.messageHelper.get("wms.msg.0469")).setUrl(tableUrl).addColModel("so_code", "n", null, null)
				.addColModel("mtrl_code", "n", null, null).addColModel("main_code", "y", null, null)
				.addColModel("mn_qty", "n", null, null, this.messageHelper.getColumn("bs_mn_mtrl_mn_qty"))
				.addColModel("out_qty", "n", null, null, this.messageHelper.getColumn("bs_mn_mtrl_out_qty"))
				.addColModel("sub_qty", "n", null, null, this.messageHelper.getColumn("bs_mn_mtrl_sub_qty"))
				.addColModel("over_qty", "n", null, null, this.messageHelper.getColumn("bs_mn_mtrl_over_qty")).addColModel("storeloc_code", "n", null, null)
				.addColModel("rma_code", "n", null, null).addColModel("mtrl_name", "n", null, null).addColModel("mtrl_desc", "n", null, null)
				.addColModel("sku_code", "y", null, null).addColModel("lotno", "y", null, null);
		// Hands the built table to the inherited API so it can adjust the component before it is
		// added to the screen.
		wmsGetMtrlMpTableComponentApi(params, roMtrlDtTable);


		PdaHtmlVo vo = new PdaHtmlVo();

		String currentStep = "select_mtrl_table";

		// The caller's current step is kept as the previous step, and select_bill is set as the
		// step to go back to.
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "select_mn_out_way", "select_bill");

		vo.setFormComponent(formComponent);

		vo.addTableComponent(roMtrlDtTable);

		setMpCommonButtonComponent(vo, params);

		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

	}


	
	@Override
	protected String[] getCompareKey() {
		// Material rows are told apart by the combination of mtrl_code, main_code and rma_code.
		return new String[] { "mtrl_code", "main_code", "rma_code" };
	}


	
	@Override
	protected void getPdaHtmlVoByStepSelectLpnStockTable(DataRow params, DataRow result, String tableUrl) {

		// The LPN stock table is marked with setNullTableNotToNext y and message wms.msg.0050 for
		// the case where no stock rows come back; lpn_id is the only column flagged y.
		TableComponent roMtrlDtTable = new TableComponentHandler().build().setName("bs_lpn_stock_table")
				.addColModel("lpn_id", "y", null, null)
				.addColModel("store_code", "n", null, null)
				.addColModel("storeloc_code", "n", null, null)
				.addColModel("mtrl_code", "n", null, null)
				.addColModel("rma_code", "n", null, null)
				.addColModel("lpn_qty", "n", null, null)
				.addColModel("lotno", "n", null, null)
				.addColModel("sku_code", "n", null, null)
				.addColModel("sku_name", "n", null, null)
				.addColModel("fifo_date", "n", null, null)
				.setNullTableNotToNext("y")
				.setNullDataMessage(this.messageHelper.get("wms.msg.0050"))
				.setUrl(tableUrl);
		

		
		PdaHtmlVo vo = new PdaHtmlVo();

		String currentStep = "select_lpn_stock_table";

		// The LPN stock screen leads on to scan_select_out_qty, and scan_code is the step to go
		// back to.
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_select_out_qty", "scan_code");
		// 设置table对象

		vo.addTableComponent(roMtrlDtTable);

		setMpCommonButtonComponent(vo, params);

		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

	}

}
