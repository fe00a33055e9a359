/*
 * Runs the whole-batch mo preparation flow with allocation by material. It points the base class
 * at the material-specific service and the ByMtrl endpoints, and swaps in the material button
 * layout. After a successful operation, getPdaHtmlVoByEnd sets a success dialog that returns to
 * scan_code. It then compares the location table with the material table by a six-field key to
 * decide how the front end removes finished rows. The dialog deletes the next row by a primary key
 * chosen from pos_type and the point-material strategy, or a skip component deletes rows that have
 * dropped out.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mas.mompmanage.MasMoMpForMasWholeByMtrlService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SkipAfterDeleteComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 按物料分配-整批全流程
 *
 */
public class MasPdaMoMpForMasWholeByMtrlVoService extends BaseMasPdaMoMpForMasWholeVoService {
	
	@Autowired
	private MasMoMpForMasWholeByMtrlService masMoMpForMasWholeByMtrlService;
	
	@Override
	protected MasMoMpForMasWholeByMtrlService getBaseWmsMpService() {
		// The field and this override share the material-specific type, so every base-class call
		// goes to that service.
		return masMoMpForMasWholeByMtrlService;
	}
	
	@Override
	protected String getMpMnMtrlDtTableUrl() {
		return"/mas/masMoMpManage/pdaMoMpForMasWhole/getMpMnMtrlDtByMtrl";
	}
	
	@Override
	protected String getRecommendDtTableUrl() {
		return "/mas/masMoMpManage/pdaMoMpForMasWhole/getRecommendDtByMtrl";
	}
	
	@Override
	protected String getMpLpnStockDtTableUrl() {
		return "/mas/masMoMpManage/pdaMoMpForMasWhole/getMpLpnStockDtByMtrl";
	}

	@Override
	protected String getMpInfoUrl() {
		return "mas/masMoMpManage/pdaMoMpForMasWhole/getMpInfosByMtrl";
	}
	
	/**
	 * Returns "y" as a flag for the base class; the LPN variant does not override this.
	 */
	@Override
	protected String getPdaHtmlVoByStartStepBeforeForStoreRequire() {
		return "y";
	}
	
	/**
	 * This is a fixed-size list of types 2 and 3, so callers cannot add to it.
	 */
	@Override
	protected List<Integer> getCompareMgType() {
		return Arrays.asList(new Integer[] {2,3});
	}
	
	@Override
	protected void setButtonComponentAfter(PdaHtmlVo vo, DataRow params) {
		// The button layout for this variant is fully delegated to setButtonComponentAfterByMtrl.
		this.setButtonComponentAfterByMtrl(vo, params);
	}
	
	@Override
	protected void getPdaHtmlVoByEnd(DataRow params, DataRow result) {
		// 步骤
		PdaHtmlVo vo = new PdaHtmlVo();
		// The step and the cleared component are both scan_code, so a success returns to an empty
		// scan field.
		String currentStep = "scan_code";
		vo.addStep("select_mtrl_table", currentStep, currentStep, "select_mtrl_table");

		DialogComponent successDialog = new DialogComponentHandler().build().setMessage(messageHelper.get("common.ui.pda.operatesuccess")).setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep).addClearComponent("scan_code");
		/**
		 * 当前组件表格定位到当前行
		 */
		boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
		// The merge-model strategy value is used only in the isCalcByMtrl test below.
		int wmsp0021 = wmsStrategyService.getPhasePrmWholeMoMpMergeModelStrategy(params, null, null);

		DataRow selectRow = this.getSelectTableRow(params);
		// This overwrites mo_code in the caller's params with the selected row's value. The
		// queries and the filter below depend on it.
		params.setString("mo_code", selectRow.getString("mo_code"));
		// check_mo is set to "n" before params are handed to the service queries below.
		params.setString("check_mo", "n");

		// Unlike the LPN variant, params go in directly with no mo_grp lookup. The mo_grp test
		// below therefore sees only a mo_grp the caller supplied.
		DataTable mnMtrlTable = masMoMpForMasWholeByMtrlService.getOneMtrlCodeRelationAllMnMtrlData(params);
		DataRow showMainRow = CaseSensitiveDataRowImpl.create();
		// This is a set of mn_code+main_code keys. The filter looks it up with a location row's
		// mo_code+main_code, so both pairs must build identical keys.
		mnMtrlTable.forEach(row -> {
			String key = BsUtils.getKey(row, "mn_code", "main_code");
			showMainRow.setString(key, "y");;
		});
		
		params.setObject("show_main_row", showMainRow);
		// show_main_row is placed in params before this query, matching the order used in the base
		// class.
		DataTable mpMtrlTable = masMoMpForMasWholeByMtrlService.getMpMnMtrlDtTableForThird(params);
		
		// Six-field keys of rows still in the material table. The filter also stores the
		// cur_loc_exists flag in this same row.
		DataRow existsLocRow = CaseSensitiveDataRowImpl.create();
		mpMtrlTable.forEach(row -> {
			String key;
			key = BsUtils.getKey(row, "mo_code", "dev_code", "wp_code", "wu_code", "main_code","mtrl_code");
			existsLocRow.setString(key, "y");
		});
		
		// selectLockey uses the same six fields as the keys in existsLocRow, so a match means the
		// selected row is still in the material table.
		String selectLockey = BsUtils.getKey(selectRow, "mo_code", "dev_code", "wp_code", "wu_code", "main_code","mtrl_code");
		//循环库位表所有数据使用selectLockey判断表格和步骤删除框
		DataTable locTable = masMoMpForMasWholeByMtrlService.getAllMoMtrllocDtTable(params);
		
		// The filter flags cur_loc_exists as a side effect and must finish before the flag is
		// read. It keeps in-scope locations whose six-field key no longer appears in the material
		// table.
		List<DataRow> deleteLocList = locTable.stream().filter(row -> {
			// Unless all-mo display is on, only location rows of the selected mo_code can be
			// flagged or deleted.
			if (!showAllMoDateTableInfo(params) && !StringUtils.equals(params.getString("mo_code"), row.getString("mo_code"))) {
				return false;
			}
			
			/*
			 * 第一步先按照主料的比较:
			 * (1)过滤当前工单在主料工单允许合分批范围的工单
			*/
			String key = BsUtils.getKey(row, "mo_code", "main_code");
			String existskey = BsUtils.getKey(row, "mo_code", "dev_code", "wp_code", "wu_code", "main_code","mtrl_code");
			if (StringUtils.equals(selectLockey, existskey) && existsLocRow.exists(existskey)) {
				existsLocRow.setString("cur_loc_exists", "y");
			}
			if (showMainRow.exists(key)) {
				return existsLocRow.notExists(existskey);//根据mo_code,dev_code,wp_code,wu_code,main_code,mtrl_code主键找数据
			} else {
				return false;
			}
		}).collect(Collectors.toList());
		
		// An MO group only counts when wmsp0021 equals 2.
		boolean isCalcByMtrl = !isPointMtrlNeed || (params.existsAndNotEmpty("mo_grp") && 2 == wmsp0021);
		// isCalcByMtrl is true when no material must be pointed to. When one must, it is true only
		// with a mo_grp and wmsp0021 equal to 2. For example, isPointMtrlNeed true with no mo_grp
		// gives false, so the dialog path is skipped.
		boolean isDeleteByWeb = isCalcByMtrl && existsLocRow.existsAndNotEmpty("cur_loc_exists");
		// The dialog handles deletion only when the selected location still has its row.
		// Otherwise, if nothing is flagged and deletable rows remain, the skip component removes
		// them by the full six-field key.
		if (isDeleteByWeb) {
			successDialog.setAfterDialogFn("skip_or_delete_next_row");
			Params tempData = new Params();
			// total_final_lpn_qty wins whenever the key exists, even if its value is empty.
			tempData.setNumeric("out_qty", params.exists("total_final_lpn_qty") ? params.getNumeric("total_final_lpn_qty") : params.getNumeric("final_lpn_qty"));
			// For pos_type 2, wp_code and wu_code are left out of the key. mtrl_code is included
			// only when a material must be pointed to.
			if (2 == selectRow.getInt("pos_type")) {
				if (isPointMtrlNeed) {
					tempData.setObject("primary_key", new String[]{"mo_code", "dev_code", "main_code","mtrl_code"});
				} else {
					tempData.setObject("primary_key", new String[]{"mo_code", "dev_code", "main_code"});
				}
			} else {
				if (isPointMtrlNeed) {
					tempData.setObject("primary_key", new String[]{"mo_code", "dev_code", "wp_code","wu_code", "main_code","mtrl_code"});
				} else {
					tempData.setObject("primary_key", new String[]{"mo_code", "dev_code", "wp_code","wu_code", "main_code"});
				}
			}
			// The dialog carries out_qty and primary_key as temp data for its
			// skip_or_delete_next_row handler.
			successDialog.setTempData(tempData);
		} else if ("n".equals(DataRowUtils.getStringOrDef(existsLocRow, "cur_loc_exists", "n")) && !deleteLocList.isEmpty()) {
			// 有用料库位可删除
			vo.setSkipComponent(
					new SkipAfterDeleteComponentHandler().build().setTableStepName("select_mtrl_table")
						.addPrimaryKeys("mo_code", "dev_code", "wp_code","wu_code", "main_code","mtrl_code")
						.setSelectRows(deleteLocList));
		}
		// The success dialog is set on every path, whichever delete route was chosen, or none.
		vo.setDialogComponent(successDialog);
		/* 设置工单分配分做的操作记录表格 */
		this.setHistoryInfoComponent(params, vo);
		// The response is rendered as the scan_code step, with params that now hold the selected
		// mo_code.
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
}
