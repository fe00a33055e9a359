/*
 * Builds the PDA screen data for preparing materials against an mo. getMpInfos fills a fresh
 * PdaHtmlVo through refreshMpInfos, which stacks three info panels: the scan lines, the
 * recommended location, and the main and substitute materials. getRecommendOne supplies both the
 * recommendation and the material lines. setSkipComponentForFirstMpByOneMpAndMoGrp compares the mo
 * location table with the material table still in stock, and sets a skip-after-delete component
 * for rows that have dropped out. Hooks that subclasses override supply the compare keys and both
 * tables.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SkipAfterDeleteComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.wms.service.pdaview.BaseWmsPdaMpVoService;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * 机加类工单备料视图基类
 * Builds on the warehouse picking base: the MAS mo preparation screens share its step flow and
 * only add the mo-specific info lines and first-preparation skip handling here. addMpInfoBefore,
 * getFirstMpMoCompareStr, getMpMnMtrlDtTableForThird and getFirstMpMoMtrllocDtTable throw unless a
 * subclass overrides them.
 */
public class BaseMasPdaMoMpVoService extends BaseWmsPdaMpVoService {

	@Override
	protected String getScanNewLpnText() {
		// Replaces the base text with the localized message wms.msg.1260.
		return messageHelper.get("wms.msg.1260");
	}

	/**
	 * 是否显示所有mo的数据表信息
	 * True only when mo_show_model is "default" and mo_grp is present.
	 */
	protected boolean showAllMoDateTableInfo(DataRow params) {
		// A missing mo_show_model reads as blank here, so it gives false instead of failing; for
		// example, "default" with an empty mo_grp also gives false.
		return StringUtils.equals("default", getStringOrDefaultBlank(params, "mo_show_model"))
				&& params.existsAndNotEmpty("mo_grp");
	}

	/**
	 * 扩展点：子类可在此追加开始步骤的表单组件
	 */
	protected void getPdaHtmlVoByStartStepBeforeForWhole(FormComponent formComponent) {

	}

	/**
	 * 扫描信息（扫码步骤的信息区url）
	 */
	public DataRow getMpInfos(DataRow params) {
		DataRow result = DataRowImpl.create();
		PdaHtmlVo vo = new PdaHtmlVo();
		// The vo starts empty on each call, so every request rebuilds all three panels from params
		// and the current recommendation.
		refreshMpInfos(params, vo);
		PdaUtils.convertToStepVueJsonObj(result, vo, PdaUtils.getCurrentStep(params), params);
		return result;
	}

	protected void refreshMpInfos(DataRow params, PdaHtmlVo vo) {
		// The same recommendation row feeds both the recommendation panel (rec_data) and the
		// material panel (main_infos).
		DataRow rec = getRecommendOne(params);

		// 输入框区显示的数据: tower/light lines, subclass lines, then the external LPN lines
		InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo");
		addTowerAndLightLockInfo(scanInfoComponent, params);
		addMpInfoBefore(params, scanInfoComponent);
		showOrHideExtLpnInfo(scanInfoComponent, params);
		// The scanned LPN and its old quantity are shown only before saving and for scan_lpn_type 2.
		if ((params.notExistsOrIsEmpty("is_save") || "n".equals(params.getString("is_save")))
				&& params.existsAndNotNull("scan_lpn_type")
				&& 2 == params.getInt("scan_lpn_type")) {
			// The is_save test passes when the key is missing, empty or "n". The null check comes
			// before getInt, so an absent scan_lpn_type is never read.
			scanInfoComponent.addInfo(messageHelper.getColumn("lpn"), params.getString("scan_lpn"), "lpn")
					.addInfo(messageHelper.get("column.stock_qty"), params.getString("old_lpn_qty"), "old_lpn_qty");
		}

		InfoComponent recInfoComponent = new InfosComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.recommendinfo")).setName("recInfo");
		// With no rec_data the panel holds one message line, and the message depends on whether
		// the type is LPN-managed.
		if (rec.notExistsOrIsNull("rec_data")) { // 无推荐
			if (isMgTypeForLpn()) {
				recInfoComponent.addInfo("", messageHelper.get("wms.msg.0473"), "rec_lpn");
			} else {
				recInfoComponent.addInfo("", messageHelper.get("wms.msg.1282"), "rec_lpn");
			}
		} else {
			DataRow recData = rec.getObject("rec_data", DataRow.class);
			// Store and storesub share one line, and rack and location share the next, each pair
			// joined by the oneandother format.
			recInfoComponent.addInfo(messageHelper.getAsFormat("common.ui.pda.oneandother",
							new Object[]{messageHelper.get("bsp035.1"), messageHelper.getColumn("storesub_code")}),
					messageHelper.getAsFormat("common.ui.pda.oneandother",
							new Object[]{getStringOrDefaultBlank(recData, "store_code"), getStringOrDefaultBlank(recData, "storesub_code")}),
					"store_and_storesub_code");
			recInfoComponent.addInfo(messageHelper.getAsFormat("common.ui.pda.oneandother",
							new Object[]{messageHelper.get("wms.msg.0475"), messageHelper.getColumn("storeloc_code")}),
					messageHelper.getAsFormat("common.ui.pda.oneandother",
							new Object[]{getStringOrDefaultBlank(recData, "storerack_code"), getStringOrDefaultBlank(recData, "storeloc_code")}),
					"storerack_and_storeloc_code");
			// Tower, light shelf, induct shelf and smart center lines appear only when the value
			// is non-empty, so a missing key adds no blank line.
			if (recData.existsAndNotEmpty("tower_code")) {
				addInfo(recInfoComponent, recData, "tower_code");
			}
			if (recData.existsAndNotEmpty("light_shelf_code")) {
				addInfo(recInfoComponent, recData, "light_shelf_code");
			}
			if (recData.existsAndNotEmpty("induct_shelf_code")) {
				recInfoComponent.addInfo(messageHelper.get("column.wms_induct_shelf_code"), recData.getString("induct_shelf_code"), "induct_shelf_code");
			}
			if (recData.existsAndNotEmpty("smart_center_store_code")) {
				recInfoComponent.addInfo(messageHelper.get("column.wms_smart_center_store_code"), recData.getString("smart_center_store_code"), "smart_center_store_code");
			}
			// The LPN line appears only in LPN-managed mode. The quantity, lot and material lines
			// are always added, even when blank.
			if (isMgTypeForLpn()) {
				addInfo(recInfoComponent, recData, "lpn");
			}
			addInfo(recInfoComponent, recData, "lpn_qty");
			addInfo(recInfoComponent, recData, "lotno");
			// The SKU line needs is_use_sku to be exactly "y"; any other value, or a missing key,
			// hides it.
			if (recData.existsAndNotEmpty("is_use_sku") && "y".equals(recData.getString("is_use_sku"))) {
				addInfo(recInfoComponent, recData, "sku_code");
			}
			addInfo(recInfoComponent, recData, "mtrl_code");
			addInfo(recInfoComponent, recData, "mtrl_name");
			addInfo(recInfoComponent, recData, "mtrl_desc");
		}

		// The label and name of this panel are set inside addMainAndMtrlAndSkuAndLotnoInfo, not
		// here.
		InfoComponent mpInfoComponent = new InfosComponentHandler().build();
		addMainAndMtrlAndSkuAndLotnoInfo(mpInfoComponent, rec, params);

		// Panels are added in the order scan, recommendation, material, and that is the order they
		// appear on screen.
		vo.addInfoComponent(scanInfoComponent);
		vo.addInfoComponent(recInfoComponent);
		vo.addInfoComponent(mpInfoComponent);
	}

	/**
	 * 添加主料和替代料的信息，以及SKU和批次的信息
	 */
	protected void addMainAndMtrlAndSkuAndLotnoInfo(InfoComponent mpInfoComponent, DataRow rec, DataRow params) {
		mpInfoComponent.setLabel(messageHelper.get("wms.msg.0478")).setName("mpInfo");
		// main_infos must be present in the recommendation, because the loop below iterates it
		// directly.
		List<DataRow> mainInfos = rec.getObject("main_infos", List.class);
		// Each mtrl_code heading is shown once, even when several rows share it.
		DataRow showMtrlRow = CaseSensitiveDataRowImpl.create();
		for (DataRow mainInfo : mainInfos) {
			if (showMtrlRow.notExistsOrIsEmpty(mainInfo.getString("mtrl_code"))) {
				// A row counts as the main material when main_code equals mtrl_code, and main_code
				// must be non-null for equals to run. Only the first row of each mtrl_code picks
				// the heading.
				if (mainInfo.getString("main_code").equals(mainInfo.getString("mtrl_code"))) { // 主料
					mpInfoComponent.addInfo(messageHelper.get("wms.msg.0479"),
							messageHelper.getAsFormat("common.ui.pda.oneandother", new Object[]{getStringOrDefaultBlank(mainInfo, "main_code"), getStringOrDefaultBlank(mainInfo, "mn_qtys")}));
				} else { // 替代料
					mpInfoComponent.addInfo(messageHelper.get("wms.msg.0480"),
							messageHelper.getAsFormat("common.ui.pda.oneandother", new Object[]{getStringOrDefaultBlank(mainInfo, "mtrl_code"), getStringOrDefaultBlank(mainInfo, "mn_qtys")}));
				}
				showMtrlRow.setString(mainInfo.getString("mtrl_code"), "y");
			}

			// Rows whose material heading was already shown still add their SKU or lot line. For
			// example, two rows of material A with lots L1 and L2 give one heading for A and two
			// lot lines.
			if (!mainInfo.existsAndNotEmpty("sku_code") && !mainInfo.existsAndNotEmpty("lotno")) {
				// 无批次和SKU
				continue;
			}
			addSkuCodeAndLotnoMnQtyInfo(mainInfo, mpInfoComponent);
		}
	}

	protected void addMpInfoBefore(DataRow params, InfoComponent scanInfoComponent) {
		throw new BusinessException(getOverrideFuncExceptionMsg("addMpInfoBefore"));
	}

	protected DataRow getRecommendOne(DataRow params) {
		// This goes through getBaseWmsMpService, so a subclass that overrides that method changes
		// which service is used.
		return getBaseWmsMpService().getRecommendOne(params);
	}

	@Override
	protected InfoComponent getPdaHtmlVoByStepScanTowerCodeEndHistoryInfoComponent(DataRow params) {
		return new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
				.setName("historyInfo")
				.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
				.addInfo(messageHelper.get("column.mo_code"), params.getString("mo_code"))
				.addInfo(messageHelper.get("column.tower_code"), PdaUtils.getStringOrBlank(params, "tower_code"));
	}

	/**
	 * 设置跳过组件
	 * 1、新的库存数据和当前选中的数据进行对比
	 * 2、如果当前选中的数据不存在，则删除不存在的行并进行跳过
	 */
	protected void setSkipComponentForFirstMpByOneMpAndMoGrp(DataRow params, PdaHtmlVo vo) {
		// The query runs on a new row filled with the entries of params, not on params itself.
		DataRow checkParams = DataRowImpl.create().addAll(params);
		DataTable mnMtrlTable = getBaseWmsMpService().getOneMtrlCodeRelationAllMnMtrlDataNew(checkParams);
		DataRow showMainRow = CaseSensitiveDataRowImpl.create();
		// 设置扫描时，需要展示的物料
		mnMtrlTable.forEach((row) -> showMainRow.setString(BsUtils.getKey(row, "mn_code", "main_code"), "y"));
		// show_main_row must be stored before getMpMnMtrlDtTableForThird runs, so that a subclass
		// reading params can see it.
		params.setObject("show_main_row", showMainRow);

		// 获取库存表中的数据
		DataTable mpMtrlTable = getMpMnMtrlDtTableForThird(params);
		String[] compareStr = getFirstMpMoCompareStr();
		DataRow existsLocRow = CaseSensitiveDataRowImpl.create();
		// existsLocRow holds the compare key of every row still in the material table. Later it
		// also holds the cur_loc_exists flag.
		mpMtrlTable.forEach((row) -> existsLocRow.setString(BsUtils.getKey(row, compareStr), "y"));

		// 当前选中的数据
		String selectLockey = BsUtils.getKey(getSelectTableRow(params), compareStr);

		// 刷新第一次的mo和主料的库存表数据
		DataTable locTable = getFirstMpMoMtrllocDtTable(params);
		// The filter records cur_loc_exists as a side effect while it collects deletable rows, so
		// the whole stream must finish before the flag is read.
		List<DataRow> deleteLocList = locTable.stream().filter((row) -> {
			String key = BsUtils.getKey(row, "mo_code", "main_code");
			String existskey = BsUtils.getKey(row, compareStr);
			// 循环到了当前的选中行，且仍有库存
			if (StringUtils.equals(selectLockey, existskey) && existsLocRow.exists(existskey)) {
				existsLocRow.setString("cur_loc_exists", "y");
			}
			// Rows of materials that are not shown are never deleted.
			if (showMainRow.exists(key)) {
				return existsLocRow.notExists(existskey);
			}
			return false;
		}).collect(Collectors.toList());

		// A skip is set only when the selected row has left the material table and at least one
		// row can be deleted. If the selected row is still in stock, no skip is set here.
		if ("n".equals(DataRowUtils.getStringOrDef(existsLocRow, "cur_loc_exists", "n"))
				&& !deleteLocList.isEmpty()) {
			vo.setSkipComponent(new SkipAfterDeleteComponentHandler().build()
					.setTableStepName("select_mtrl_table")
					.addPrimaryKeys(compareStr)
					.setSelectRows(deleteLocList));
		}
	}

	/**
	 * mo库存中检查当前的选中数据是否存在的字段
	 */
	protected String[] getFirstMpMoCompareStr() {
		throw new BusinessException(getOverrideFuncExceptionMsg("getFirstMpMoCompareStr"));
	}

	protected DataTable getMpMnMtrlDtTableForThird(DataRow params) {
		throw new BusinessException(getOverrideFuncExceptionMsg("getMpMnMtrlDtTableForThird"));
	}

	protected DataTable getFirstMpMoMtrllocDtTable(DataRow params) {
		throw new BusinessException(getOverrideFuncExceptionMsg("getFirstMpMoMtrllocDtTable"));
	}
}
