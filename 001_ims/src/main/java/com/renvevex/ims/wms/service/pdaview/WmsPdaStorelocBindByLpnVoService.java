/*
 * Runs a step-by-step handheld (PDA) workflow that binds stock found by an LPN or pack LPN to a
 * storage location. The entry method reads the current step from the request and runs the bind
 * service checks for that step. It then builds the next screen into the output row. The steps go
 * from start through org selection and location scan to LPN scan, with an optional new pack LPN
 * scan before saving; the recommendation branch loops back to the location scan. The overridden
 * hooks fill the base class screens per step, and a ClientConfirmException from any check becomes
 * a confirmation response.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CacheComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.BaseComponent;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaStepModel;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 *	wms_pda_storeloc_bind_by_lpn_vo_service
 */
public class WmsPdaStorelocBindByLpnVoService extends BaseWmsPdaStorelocVoService {
	
	/**
	 * 按lpn上架vo
	 *
	 * @param inParams
	 * @param outParams
	 * @return
	 */
	public DataRow storelocBindByLpn(DataRow inParams, DataRow outParams) {
		// The step named in the request picks the switch case, and an unknown step falls to
		// default, which builds nothing and returns outParams after the cache trim.
		String currentStep = PdaUtils.getCurrentStep(inParams);
		PdaStepModel stepModel = new PdaStepModel();
		stepModel.setLastStep(currentStep);
		// Every screen built from this model returns to org selection.
		stepModel.setReturnStep("select_org_code");
		try {
			switch (currentStep) {
				case "start":
					stepModel.setCurrentStep("select_org_code");
					stepModel.setNextStep("scan_storeloc_code");
					getPdaHtmlVoByStartStep(stepModel, inParams, outParams);
					break;
				case "select_org_code":
					wmsStorelocBindService.checkSelectOrgAndStoreCode(inParams);
					stepModel.setCurrentStep("scan_storeloc_code");
					stepModel.setNextStep("scan_lpn");
					getPdaHtmlVoByStepScanStorelocCode(stepModel, inParams, outParams);
					break;
				case "scan_storeloc_code":
					//推荐库位不做校验
					if ("recommend_storeloc".equals(PdaUtils.getNextStep(inParams))) {
						// Marks the request so that getInfoComponentByStepScanLpn shows the org
						// code instead of the location, and so that a scan_lpn request carrying
						// is_recommend = y asks for a recommendation instead of saving.
						inParams.setString("is_recommend", "y");
						// The next step stays on the location scan, so after the LPN is scanned
						// the user comes back to confirm or scan a location.
						stepModel.setNextStep("scan_storeloc_code");
					} else {
						wmsStorelocBindService.checkStorelocCodeForBindByLpn(inParams);
						stepModel.setNextStep("scan_lpn");
					}
					stepModel.setCurrentStep("scan_lpn");
					getPdaHtmlVoByStepScanLpn(stepModel, inParams, outParams);
					break;
				case "scan_lpn":
					// Set before either branch, so both the recommendation and the save path see
					// the put-in material power flag.
					inParams.setString("is_check_user_mtrl_power_by_put_in", "y");
					// Recommendation branch: no save happens here; the location-scan screen is
					// rebuilt with the recommendation.
					if (inParams.existsAndNotEmpty("is_recommend") && "y".equals(inParams.getString("is_recommend"))) {
						wmsStorelocBindService.recommendStorelocByLpn(inParams);
						stepModel.setCurrentStep("scan_storeloc_code");
						stepModel.setNextStep("scan_lpn");
						getPdaHtmlVoByStepScanStorelocCode(stepModel, inParams, outParams);
						// Removed only after the screen is built, so the builder still sees the
						// flag but inParams no longer carries it afterwards.
						inParams.remove("is_recommend");
					} else {
						// Org, location and LPN checks all run again in this order; a failure or
						// ClientConfirmException stops before any save.
						wmsStorelocBindService.checkSelectOrgAndStoreCode(inParams);
						wmsStorelocBindService.checkStorelocCodeForBindByLpn(inParams);
						wmsStorelocBindService.checkScanLpnForBindByLpn(inParams);
						// When inParams holds a non-empty need_new_pack_lpn after the checks, the
						// user must first scan a new pack LPN instead of saving now.
						if (inParams.existsAndNotEmpty("need_new_pack_lpn")) {
							getPdaHtmlVoByStepScanNewPackLpn(inParams, outParams);
						} else {
							wmsStorelocBindService.saveBindByLpn(inParams);
							getPdaHtmlVoByStepEnd(inParams, outParams);
						}
					}
					break;
				case "scan_new_pack_lpn":
					// Final step of the pack-relabel path: check, save, then show the same success
					// screen as a direct save.
					wmsStorelocBindService.checkBeforeSaveForBindByLpn(inParams);
					wmsStorelocBindService.saveBindByLpn(inParams);
					getPdaHtmlVoByStepEnd(inParams, outParams);
					break;
				default:
					break;
			}
		} catch (ClientConfirmException ex) {
			// The confirm response returns at once, so the cache trim below is skipped for it.
			return PdaUtils.convertToConfirmVoDefault(ex, inParams, outParams);
		}
		// Keeps only the needed columns in the pda_data that was just built into outParams.
		clearParamsCacheByStep(outParams);
		return outParams;
	}

	protected void clearParamsCacheByStep(DataRow outParamsJson) {
		DataRow params = outParamsJson.getObject("pda_data", DataRow.class);
		// Copied into a new list, so adding the two pack LPN fields below never changes the list
		// that getNeedColumnsList returns.
		List<String> needColumnsList = new ArrayList<>(getNeedColumnsList());
		//按照lpn绑定库位需要保存的字段
		BsUtils.existAndAddList(params, new String[] {"new_pack_lpn","need_new_pack_lpn"}, needColumnsList);
		super.clearParamsCacheByNeedColumns(params, needColumnsList);
	}

	protected void skipSelectOrgStep(DataRow params, DataRow result) {
		// Writes the step fields as if the user had submitted the org selection with the skip
		// flag, then re-enters the entry method so the select_org_code case validates and builds
		// the location-scan screen into result.
		params.setString("select_org_skip_to_next", "y");
		params.setString("current_step", "select_org_code");
		params.setString("next_step", "scan_storeloc_code");
		storelocBindByLpn(params, result);
	}
	
	@Override
	protected void getInfoComponentByStepScanStorelocCode(InfoComponent infoComponent, DataRow params){
		// The location-scan screen shows only the org code as context.
		infoComponent.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"),"org_code");
	}
	
	@Override
	protected void setOtherVoInfoByStepScanStorelocCode(PdaHtmlVo vo, DataRow params) {
		// Appends the recommendation panel to the location-scan screen.
		InfoComponent recommendInfo = showStorelocRecommendInfo(params);
		vo.addInfoComponent(recommendInfo);
	}

	@Override
	protected BaseComponent getFormComponentByStepScanLpn(DataRow params) {
		DataRow componentParams = new DataRowImpl();
		componentParams.setString("label",messageHelper.getAsFormat("common.ui.pda.pleasescan",
				messageHelper.get("common.ui.pda.lpnorpacklpnqrcode")));
		// The base builder gets a fresh row holding only the label, not the request params.
		return super.getFormComponentByStepScanLpn(componentParams);
	}

	@Override
	protected void getInfoComponentByStepScanLpn(InfoComponent scanInfoComponent, DataRow params){
		// Same is_recommend test as the entry method. In recommend mode the panel shows only the
		// org code; otherwise it appends the scanned location and the store_codes value.
		boolean isRecommend= params.existsAndNotEmpty("is_recommend") && "y".equals(params.getString("is_recommend"));
		if (isRecommend) {
			scanInfoComponent.setLabel("").setName("scanInfo").addInfo(messageHelper.get("column.org_code"), params.getString("org_code"),"org_code");
		} else {
			scanInfoComponent.setLabel("").setName("scanInfo").appendScanInfo(messageHelper.get("column.storeloc_code"), params.getString("storeloc_code"),"storeloc_code")
					.addInfo(messageHelper.get("column.store_code"), params.getString("store_codes"),"store_codes");
		}
	}
	
	@Override
	protected void setOtherVoInfoByStepScanLpn(PdaHtmlVo vo, DataRow params) {
		// A hidden recInfo panel is added only when recommend_storeloc is present.
		if (params.existsAndNotEmpty("recommend_storeloc")) {
			vo.addInfoComponent(new InfosComponentHandler().build().setName("recInfo").setHide("y"));
		}
	}

	/**
	 * 扫描新pack_lpn vo
	 *
	 * @param inParams
	 * @param outParams
	 */
	private void getPdaHtmlVoByStepScanNewPackLpn(DataRow inParams, DataRow outParams) {
		// Decides at the end whether the org selection button is offered.
		boolean isSkipSelectOrg = PdaUtils.isSkipSelectOrgStepToNext(inParams);
		boolean isPackLpn = inParams.existsAndNotEmpty("pack_lpn");
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",messageHelper.get("column.new_pack_lpn")))
						.setName("new_pack_lpn").setRequire("y").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
		// A pack LPN takes priority over a plain LPN for the header line.
		if (isPackLpn) {
			scanInfoComponent.addInfo(messageHelper.getColumn("pack_lpn"), inParams.getString("pack_lpn"),"pack_lpn");
		} else {
			scanInfoComponent.addInfo(messageHelper.getColumn("lpn"), inParams.getString("lpn"),"lpn");
		}
		showMoreMtrlInfo(inParams, scanInfoComponent);
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_new_pack_lpn";
		vo.addStep(PdaUtils.getCurrentStep(inParams), currentStep, "scan_lpn", "select_org_code");
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		// When org selection was skipped, only the back button is shown.
		if (isSkipSelectOrg) {
			vo.addShowButtonComponent(new String[] {"lastButton"});
		} else {
			vo.addShowButtonComponent(new String[] {"lastButton", "selectOrgButton"});
		}

		PdaUtils.convertToStepVueJsonObj(outParams, vo, currentStep, inParams);
	}

	private void showMoreMtrlInfo(DataRow inParams, InfoComponent scanInfoComponent) {
		// Pack LPN: stock rows are grouped by mtrl_code and lpn_qty is summed, e.g. rows A:5, A:3
		// and B:2 give A 8 and B 2. Name and description come from the first row of each group.
		// Because groupingBy builds a HashMap, the material order is not the row order.
		if (inParams.existsAndNotEmpty("pack_lpn")) {
			DataTable dsLpnStock = inParams.getObject("bs_lpn_stock_data_table", DataTable.class);
			Map<String, List<DataRowImpl>> mtrlGroup = dsLpnStock.stream()
					.collect(Collectors.groupingBy(dataRow -> dataRow.getString("mtrl_code")));
			// One counter gives each info line a unique key: the first material gets mtrl_code0,
			// mtrl_qty1, mtrl_name2 and mtrl_desc3, and the second starts at mtrl_code4.
			AtomicInteger i = new AtomicInteger();
			mtrlGroup.forEach((mtrlCode, mtrlLpnStockList) -> {
				BigDecimal mtrlQty = mtrlLpnStockList.stream().map(dataRow -> dataRow.getNumeric("lpn_qty"))
						.reduce(BigDecimal.ZERO, BigDecimal::add);
				// The counter is zero only for the first material, so each later material is
				// separated from the one before it by a blank row.
				if (i.get() == 0) {
					scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_code"), mtrlCode,"mtrl_code" + i.getAndIncrement())
							.addInfo(messageHelper.getColumn("lpn_qty"), mtrlQty,"mtrl_qty" + i.getAndIncrement())
							.addInfo(messageHelper.getColumn("mtrl_name"), mtrlLpnStockList.get(0).getString("mtrl_name"),"mtrl_name" + i.getAndIncrement())
							.addInfo(messageHelper.getColumn("mtrl_desc"), mtrlLpnStockList.get(0).getString("mtrl_desc"),"mtrl_desc" + i.getAndIncrement());
				} else {
					scanInfoComponent.addInfoBlankRow()
							.addInfo(messageHelper.getColumn("mtrl_code"), mtrlCode,"mtrl_code" + i.getAndIncrement())
							.addInfo(messageHelper.getColumn("lpn_qty"), mtrlQty,"mtrl_qty" + i.getAndIncrement())
							.addInfo(messageHelper.getColumn("mtrl_name"), mtrlLpnStockList.get(0).getString("mtrl_name"),"mtrl_name" + i.getAndIncrement())
							.addInfo(messageHelper.getColumn("mtrl_desc"), mtrlLpnStockList.get(0).getString("mtrl_desc"),"mtrl_desc" + i.getAndIncrement());
				}
			});
		} else {
			// Plain LPN: single-material values come straight from the request, with lpn_qty read
			// as a string.
			scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_code"), inParams.getString("mtrl_code"),"mtrl_code")
					.addInfo(messageHelper.getColumn("lpn_qty"), inParams.getString("lpn_qty"),"lpn_qty")
					.addInfo(messageHelper.getColumn("mtrl_name"), inParams.getString("mtrl_name"),"mtrl_name")
					.addInfo(messageHelper.getColumn("mtrl_desc"), inParams.getString("mtrl_desc"),"mtrl_desc");
		}
		// The wave code line is added with no key, unlike the other lines.
		if (inParams.existsAndNotEmpty("wave_code")) {
			scanInfoComponent.addInfo(messageHelper.get("wms.msg.2022"), inParams.getString("wave_code"));
		}
	}

	/**
	 * 完成 vo
	 *
	 * @param inParams
	 * @param outParams
	 */
	private void getPdaHtmlVoByStepEnd(DataRow inParams, DataRow outParams) {
		boolean isPackLpn = inParams.existsAndNotEmpty("pack_lpn");
		InfoComponent historyInfoComponent = new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
				.addInfo(messageHelper.get("column.org_code"), inParams.getString("org_code"),"org_code");
		if (isPackLpn) {
			// After a relabel the history shows both the old and the new pack LPN; otherwise it
			// shows just the pack LPN.
			if (inParams.existsAndNotEmpty("new_pack_lpn")) {
				historyInfoComponent.addInfo(messageHelper.getColumn("old_pack_lpn"), inParams.getString("pack_lpn"),"old_pack_lpn");
				historyInfoComponent.addInfo(messageHelper.getColumn("new_pack_lpn"), inParams.getString("new_pack_lpn"),"new_pack_lpn");
			} else {
				historyInfoComponent.addInfo(messageHelper.getColumn("pack_lpn"), inParams.getString("pack_lpn"),"pack_lpn");
			}
		} else {
			historyInfoComponent.addInfo(messageHelper.getColumn("lpn"), inParams.getString("lpn"),"lpn");
		}
		historyInfoComponent.addInfo(messageHelper.get("column.storeloc_code"), inParams.getString("storeloc_code"),"storeloc_code")
				.addInfo(messageHelper.get("column.store_code"), inParams.getString("store_code"),"store_code");
		showMoreMtrlInfo(inParams, historyInfoComponent);
		PdaHtmlVo vo = new PdaHtmlVo();
		// After a save the flow returns to the LPN scan with the location scan as the previous
		// step, so the next LPN can be bound without re-entering the org.
		String lastStep = "scan_storeloc_code";
		String currentStep = "scan_lpn";
		vo.addStep(lastStep, currentStep, currentStep, lastStep);
		vo.addInfoComponent(historyInfoComponent);
		CacheComponent cacheComponent = new CacheComponent();
		cacheComponent.setUpdateInfos("y");
		vo.setCacheComponent(cacheComponent);
		// A hidden recommendation panel is included on the success screen as well.
		InfoComponent recommendInfoComponent = new InfosComponentHandler().build().setLabel(messageHelper.get("wms.msg.0219")).setName("recInfo").setHide("y");
		vo.addInfoComponent(recommendInfoComponent);
		// The success tip closes after a close time of 2000, then skips to scan_lpn and clears the
		// lpn_qrcode input, so the next scan starts empty.
		vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip").setMessage(messageHelper.get("common.ui.pda.operatesuccess")).setAfterToolBtnFn("skipToStep")
				.setSkipToStep(currentStep).addClearComponent(new String[] {"lpn_qrcode"}).setCloseTime(2000));
		PdaUtils.convertToStepVueJsonObj(outParams, vo, currentStep, inParams);
	}
}
