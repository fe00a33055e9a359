/*
 * Receives a receipt request whose sin_code becomes ro_code and whose lpn_dt_list carries the
 * labels, then writes the receipt header, material lines, label lines, box lines and label tree,
 * and marks the labels as used. After that it either releases the receipt to QC or creates a
 * put-away confirmation with transaction-queue rows, and may audit that confirmation at once. The
 * steps share one params row: later steps read keys that earlier ones write, such as ro_code,
 * is_urgent, rosrc_type, is_pull_qc_check_strategy and scfm_code. Checks that query tables for
 * this receipt's rows run after those rows are inserted, and outer-box checks run before. Any
 * failed rule stops the run with a BusinessException.
 */
package com.renvevex.ims.common.service.wms.romanage;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.scfmmanage.WmsScfmCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 入库上架
 *
 */
public class WmsRoAndScfmForMesService extends BaseService {

	/**
	 * Used to generate codes through createCode (confirmation, transaction and tree-node codes)
	 * and to load the complex-material rows that split queue quantities.
	 */
	@Autowired
	private BsService bsService;

	@Autowired
	private BsLpnCommonService bsLpnCommonService;
	/**
	 * Provides the QC release call and the in-stock and pending-confirmation quantities for the
	 * maximum-stock check.
	 */
	@Autowired
	private WmsRoByLpnService wmsRoByLpnService;
	/**
	 * Source of the integer strategy values that switch the branches below: processing, check
	 * model, confirmation model, material transaction model, RC management and maximum stock.
	 */
	@Autowired
	private WmsStrategyService wmsStrategyService;
	/**
	 * Looked up only in checkMtrlRcDataAttr, when the RC management strategy is 3.
	 */
	@Autowired
	private BsRcService bsRcService;
	/**
	 * Audits the new confirmation in one step when the confirmation-model strategy is 1.
	 */
	@Autowired
	private WmsScfmCommonService wmsScfmCommonService;

	@SuppressWarnings("unused")
	@Autowired
	private ColumnMapHelper columnMapHelper;

	/**
	 * Its enableQc result decides whether a requested QC release can stay on.
	 */
	@Autowired
	private GrantHelper grantHelper;

	/**
	 * 新增入库单并上架确认
	 *
	 * @return 其它附加信息
	 */
	@MasterTransactional
	public DataRow insertRoHdAndScfm(DataRow params) {

		//copy 参数 @param params
		DataRow newParams = DataRowImpl.create().addAll(params);

		// The batch steps write ro_code, is_urgent, rosrc_type, scfm_code and is_scfm, and may
		// reset the QC flag. Working on a copy keeps those top-level keys off the caller's row.
		// The returned row holds only scfm_code, is_scfm and ro_code.
		DataRow result = insertRoHdAndScfmForBatch(newParams);

		return result;
	}

	/**
	 * Returns true only when is_pull_qc_check_strategy is present, not empty and exactly "y".
	 * Several later steps call it again, so the value left after the checks in
	 * insertRoHdAndScfmForBatch sets every status and decides whether a confirmation is created.
	 */
	private boolean isPullQcCheck(DataRow params) {

		if (params.existsAndNotEmpty("is_pull_qc_check_strategy")
				&& ("y").equals(params.getString("is_pull_qc_check_strategy"))) {
			return true;
		}

		return false;
	}

	private void setPullQcCheckNot(DataRow params) {
		// Overwrites the flag with "n", so every later isPullQcCheck call on this row returns
		// false.
		params.setString("is_pull_qc_check_strategy", "n");
	}

	/**
	 * Runs the whole flow in a fixed order: validate, apply strategies, insert the header, insert
	 * the details, mark labels used, then take the QC or confirmation path. The details step must
	 * come before the used-label update, because that update reads the label and box rows it
	 * inserts.
	 */
	private DataRow insertRoHdAndScfmForBatch(DataRow params) {
		DataRow result = DataRowImpl.create();

		// Header fields and the label list are checked separately with different check modes (3
		// for the scalar keys, 5 for lpn_dt_list), before anything is written.
		checkHelper.checkParams(params, new String[] { "ro_type_code", "org_code", "sin_code", "mtrl_code",
				"store_code", "qlty_stat" }, 3);
		checkHelper.checkParams(params, new String[] { "lpn_dt_list" }, 5);

		//MES传过来的sin_code就是入库单号，保存于ro_code
		params.setString("ro_code", params.getString("sin_code"));

		// A missing or empty is_urgent becomes "n". The value is written back so the header and
		// material-line copies pick it up.
		String isUrgent = DataRowUtils.getStringOrDef(params, "is_urgent", "n");
		params.setString("is_urgent", isUrgent);
		//是否禁收
		int roProcessStrategy = wmsStrategyService.getRoProcessStrategy(params, null, null);
		// Processing strategy 2 refuses this receipt type. The message is formatted with
		// ro_type_code, and nothing has been inserted at this point.
		if (2 == roProcessStrategy) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0997", params.getString("ro_type_code")));
		}
		//判断是否需要放行QC
		if (isPullQcCheck(params)) {
			//判断是否启用质检
			if (grantHelper.enableQc()) {
				// A requested QC release survives only when QC is enabled and the check-model
				// strategy is not 0. For example, flag "y", QC enabled and strategy 0 turns the
				// flag into "n", and the receipt takes the confirmation path.
				int checkModelStrategy = wmsStrategyService.getRoCheckModelStrategy(params, null, null);
				if (0 == checkModelStrategy) {
					setPullQcCheckNot(params);
				}
			} else {
				setPullQcCheckNot(params);
			}
		}

		// The header step also writes rosrc_type into params. The details step leaves scfm_code in
		// params on the non-QC path, and pullToCheckForBatch reads that value.
		addWmsRoHdInParamsForBatch(params);
		addWmsRoDtInParamsForBatch(params);
		updateBsLpnRegAttrIsLpnUsedTrue(params);

		pullToCheckForBatch(params);

		// Only these three keys are returned to the caller. On the QC path, scfm_code and is_scfm
		// stay unset when no confirmation header is found.
		result.setObject("scfm_code", params.getObject("scfm_code"));
		result.setObject("is_scfm", params.getObject("is_scfm"));
		result.setObject("ro_code", params.getObject("ro_code"));

		return result;

	}

	/**
	 * 放行质检，或按策略直接审核上架确认单
	 *
	 * @param params
	 */
	private void pullToCheckForBatch(DataRow params) {
		DataRow checkParams = DataRowImpl.create();
		checkParams.setObject("org_code", params.getString("org_code"));

		// QC path: org_code, ro_code and qlty_stat go to pullToCheck. The code then reads a
		// wms_store_cfm_hd row for this receipt, material and org, and copies its code and is_scfm
		// into params when one exists.
		if (isPullQcCheck(params)) {
			checkParams.setObject("org_code", params.getString("org_code"));
			checkParams.setObject("ro_code", params.getString("ro_code"));
			checkParams.setObject("qlty_stat", params.getInt("qlty_stat"));

			wmsRoByLpnService.pullToCheck(checkParams);

			String sql = "select scfm_code,is_scfm from wms_store_cfm_hd where ro_code=:ro_code and mtrl_code=:mtrl_code and org_code=:org_code";
			DataRow scfmRow = masterDaoHelper.selectOne(sql, params);
			if (scfmRow != null) {
				params.setObject("scfm_code", scfmRow.getObject("scfm_code"));
				params.setObject("is_scfm", scfmRow.getObject("is_scfm"));
			}
			// Returning here skips the immediate-audit branch, which applies only to confirmations
			// created by this class.
			return;
		}

		// Non-QC path. scfm_code was written by addWmsRoDtInParamsForBatch, and is_scfm starts as
		// "n" in case no audit happens.
		checkParams.setObject("scfm_code", params.getString("scfm_code"));
		params.setString("is_scfm", "n");

		int scfmModelStrategy = wmsStrategyService.getRoScfmModelStrategy(params, null, null);
		// With confirmation-model strategy 1, checkByAuditOne builds the save row from org_code
		// and scfm_code, and saveByAuditOne receives that row. is_scfm is then reported as "y".
		if (1 == scfmModelStrategy) {
			DataRow saveParams = wmsScfmCommonService.checkByAuditOne(checkParams);
			wmsScfmCommonService.saveByAuditOne(saveParams);

			params.setString("is_scfm", "y");
		}
	}

	/**
	 * 更新bsLpnReg 是否已投入使用isLpnUsed 为y
	 * 
	 * @param params
	 */
	private void updateBsLpnRegAttrIsLpnUsedTrue(DataRow params) {

		// Window of one day before to one day after the server time. It bounds the scan of label
		// lines by created_date. The box-line half of the query has no date filter.
		DataRow checkParams = DataRowImpl.create()
				.setObject("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 1))
				.setObject("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
		// Only non-blank org_code, ro_code and mtrl_code values are copied into the query
		// parameters.
		BsUtils.copyNotBlankValue(params, checkParams, new String[] { "org_code", "ro_code", "mtrl_code" });

		StringBuilder query = new StringBuilder();
		// Collects this receipt's label and box codes whose registration still has is_lpn_used =
		// 'n'. UNION ALL keeps duplicates, so the same code can come from both tables.
		query.append("select distinct lpn from wms_ro_lpn_dt\n");
		query.append("where org_code =:org_code and ro_code =:ro_code and mtrl_code =:mtrl_code \n");
		query.append(
				"and exists (select 1 from bs_lpn_reg where wms_ro_lpn_dt.lpn=bs_lpn_reg.lpn and is_lpn_used ='n')\n");
		query.append("and created_date between :before_date and :after_date\n");
		query.append("union all\n");
		query.append("select distinct lpn from wms_ro_box_dt\n");
		query.append("where org_code =:org_code and ro_code =:ro_code\n");
		query.append(
				"and exists (select 1 from bs_lpn_reg where wms_ro_box_dt.lpn=bs_lpn_reg.lpn and is_lpn_used ='n')\n");

		DataTable lpnDataTable = masterDaoHelper.select(query.toString(), checkParams);
		List<DataRow> lpnRowList = new ArrayList<>();

		// Case-sensitive set of codes already queued. It removes the duplicates from the UNION
		// ALL, so each code gets one update row.
		DataRow existsRow = CaseSensitiveDataRowImpl.create();
		if (lpnDataTable.isNotEmpty()) {
			lpnDataTable.forEach(row -> {
				if (existsRow.notExists(row.getString("lpn"))) {
					DataRow updRow = DataRowImpl.create();
					// Each update row sets is_lpn_used to "y" and carries the old code and the old
					// "n" value alongside it.
					updRow.setString("is_lpn_used", "y"); // 更新标签已使用
					updRow.setString("old_is_lpn_used", "n");

					updRow.setString("old_lpn", row.getString("lpn"));

					lpnRowList.add(updRow);

					existsRow.setString(row.getString("lpn"), "y");
				}
			});
		}

		// No update call is made when no registered, unused code matched.
		if (!lpnRowList.isEmpty()) {
			masterDaoHelper.updateTable("bs_lpn_reg", lpnRowList);
		}
	}

	/**
	 * Two passes. The first flattens lpn_dt_list: rows with serial numbers are split into one row
	 * per serial, tree rows are collected, and serial codes are gathered for stock locking. The
	 * second validates each flattened row, groups quantities by work order and SKU, and builds
	 * label-line, heat, box-relation and queue data. The method then runs the stock, maximum-stock
	 * and outer-box checks, inserts the rows, runs the uniqueness and stock checks against them,
	 * and, unless QC is released, creates the confirmation and queue.
	 */
	private void addWmsRoDtInParamsForBatch(DataRow params) {
		// Maps mo_code+sku_code to the material line being built. It holds the summed m_qty, seq,
		// mo_code, sku_code and ref_mn_code.
		DataRow moSkuDataRow = CaseSensitiveDataRowImpl.create();
		// Next sub_seq for each mo_code+sku_code group, starting at 1.
		DataRow subSeqDataRow = CaseSensitiveDataRowImpl.create();
		// Parent-child box relations collected from each label, later turned into wms_ro_box_dt
		// rows.
		DataRow lpnTreeDataRow = CaseSensitiveDataRowImpl.create();

		// Remembers which RC key combinations have already been queried, so each is looked up
		// once.
		DataRow rcDataRow = CaseSensitiveDataRowImpl.create();

		// roLpnDtList gathers the wms_ro_lpn_dt rows. extLpnList gathers distinct outer and pallet
		// codes that must pass checkExtLpnRelData.
		List<DataRow> roLpnDtList = new ArrayList<>();
		List<Object> extLpnList = new ArrayList<>();

		// Heat-code rows for wms_ro_lpn_dt_mas, filled only for labels that carry heat_code or
		// heat_lotno.
		List<DataRow> roLpnDtListMas = new ArrayList<>();
		DataRow extLpnDataRow = CaseSensitiveDataRowImpl.create();
		// Both strategies are read once and applied to every label. Transaction model 2 or 4
		// requires erp_lotno, and RC management 3 enables the RC check.
		int mtrlTrxModelStrategy = wmsStrategyService.getBsPrmMtrlTrxModelStrategy(params, null);
		int mtrlManageTypeStrategy = wmsStrategyService.getRoRcMtrlManageTypeStrategy(params, null, null);

		// Running total of lb_qty over all flattened rows. It is used by the maximum-stock check
		// and as the confirmation header m_qty.
		BigDecimal totalMtrlQty = BigDecimal.ZERO;

		// Per-work-order cache: the mo_code key marks it as loaded, and the erp_mo_, mo_type_ and
		// check_rma_ prefixed keys hold its data, so bs_mo and bs_phase are read once per work
		// order.
		DataRow checkMoDataRow = CaseSensitiveDataRowImpl.create();
		// Queue rows summed by material, erp_lotno, SKU, RMA and work order, later expanded by
		// addRoCheckQueueForBatch.
		DataRow baseTempQueueRow = CaseSensitiveDataRowImpl.create();

		// Label or outer code mapped to "y" when its work order requires an RMA code and one was
		// given. Otherwise it holds "n" or nothing.
		DataRow existLpnRmaRow = CaseSensitiveDataRowImpl.create();

		// Outer box code mapped to the compare key of the first label seen in it.
		DataRow lpnExistsCompareKeyRow = CaseSensitiveDataRowImpl.create();

		List<DataRow> oldLpnList = params.getObject("lpn_dt_list", List.class);

		List<DataRow> lpnList = new ArrayList<>();

		// Codes whose bs_lpn_stock rows get lock type 3. It also decides which mo_type 1 labels
		// still need locking later.
		List<Object> finalSnList = new ArrayList<>();

		// Serial-number codes from this request. checkLpnStockAttrForBatch does not raise the
		// already-used error for them.
		DataRow snExistsRow = CaseSensitiveDataRowImpl.create();
		// Code mapped to its node_path, for tree nodes created in this request. Child nodes read
		// their parent's path from it.
		DataRow existsTreeLpnRow = CaseSensitiveDataRowImpl.create();
		List<DataRow> insertBsLpnTrees = new ArrayList<DataRow>();

		// seq+sub_seq key mapped to the heat row, so confirmation lines can find the heat data of
		// their label.
		DataRow roLpnDtMasRow = CaseSensitiveDataRowImpl.create();

		for (DataRow row : oldLpnList) {
			if (row.existsAndNotEmpty("sn_list")) {
				List<DataRow> snList = row.getObject("sn_list", List.class);
				// A present but empty sn_list is treated like a row with no serial list.
				if (snList.isEmpty()) {
					lpnList.add(row);
					// A label whose outer type is 1 is itself a serial-level code, so it is locked
					// and marked like a split serial.
					if (row.existsAndNotEmpty("ext_lpn_type") && 1 == row.getInt("ext_lpn_type")) {
						finalSnList.add(row.getString("lb_code"));
						snExistsRow.setString(row.getString("lb_code"), "y");
					}
					// Type 1 adds only the pallet and outer nodes to the tree, not the label
					// itself.
					addBsLpnTreeRow(row, existsTreeLpnRow, 1, insertBsLpnTrees);
					continue;
				}

				// Splitting moves the hierarchy up one level. For example, label B1 in carton C1
				// on pallet P1 with serials S1 and S2 gives rows S1 and S2, each with ext_lb_code
				// B1 (type 1), pallet_code C1, and final_ext_lpn P1.
				String lpn = row.getString("lb_code");
				String extLpn = getStringOrDefaultBlank(row, "ext_lb_code");
				String palletCodeLpn = getStringOrDefaultBlank(row, "pallet_code");
				//需要拆分多SN
				for (DataRow snRow : snList) {
					// All other input fields are copied from the parent row. Quantity, code and
					// work order then come from the serial entry.
					DataRow newLpnRow = DataRowImpl.create().addAll(row);
					newLpnRow.setNumeric("lb_qty", snRow.getNumeric("sn_qty"));
					newLpnRow.setString("lb_code", snRow.getString("sn"));
					newLpnRow.setString("mo_code", snRow.getString("mo_code"));

					newLpnRow.setString("ext_lb_code", lpn);
					newLpnRow.setObject("ext_lpn_type", 1);

					newLpnRow.setString("pallet_code", extLpn);
					// The new pallet level takes the parent's outer type, or 2 when the parent had
					// none, so C1 in the example keeps the type B1 used to have.
					newLpnRow.setObject("pallet_lpn_type",
							row.existsAndNotEmpty("ext_lpn_type") ? row.getObject("ext_lpn_type")
									: 2);

					newLpnRow.setString("final_ext_lpn", palletCodeLpn);

					lpnList.add(newLpnRow);

					snExistsRow.setString(newLpnRow.getString("lb_code"), "y");
					finalSnList.add(newLpnRow.getString("lb_code"));
				}
				// Type 2 also adds the original label as a leaf under its outer box or pallet. The
				// serials themselves get no tree node.
				addBsLpnTreeRow(row, existsTreeLpnRow, 2, insertBsLpnTrees);
				continue;
			}
			// Row without a serial list: kept as given.
			lpnList.add(row);
			if (row.existsAndNotEmpty("ext_lpn_type") && 1 == row.getInt("ext_lpn_type")) {
				finalSnList.add(row.getString("lb_code"));
				snExistsRow.setString(row.getString("lb_code"), "y");
			}
			addBsLpnTreeRow(row, existsTreeLpnRow, 1, insertBsLpnTrees);
		}

		// Serial codes are locked before the label loop. finalSnList is then complete, so the
		// mo_type 1 step below can leave out codes that are already locked.
		updateBsLpnStockForNotValid(params, finalSnList);

		List<Object> finalBackMoLbList = new ArrayList<>();

		// seq numbers mo+SKU groups in the order they first appear. It is not a per-label counter.
		long seq = 1l;
		for (DataRow row : lpnList) {
			// Each flattened row needs lb_code, lpn_type, lb_qty and mo_code.
			checkHelper.checkParams(row, new String[] { "lb_code", "lpn_type", "lb_qty", "mo_code", }, 3);

			// Every label is first marked "n" for RMA and switched to "y" below only when its work
			// order demands an RMA code.
			String lpn = row.getString("lb_code");

			//验证退货时,RMA单号必填
			existLpnRmaRow.setString(lpn, "n");

			// 物料交易模式为2或4时，erp_lotno必填
			if ((2 == mtrlTrxModelStrategy || 4 == mtrlTrxModelStrategy) && row.notExistsOrIsEmpty("erp_lotno")) {

				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0909",
						messageHelper.getColumn("lpn"), lpn));
			}

			//同一外箱条码下的批号、SKU、栈板、RMA单号须一致
			if (row.existsAndNotEmpty("ext_lb_code") && 1 == row.getInt("ext_lpn_type")) {
				// Labels sharing an outer box of type 1 must have the same lotno, SKU, outer code,
				// pallet and RMA. The first label sets the reference. For example, L1 and L2 in C1
				// with different lotno fail on L2 with wms.msg.1425.
				String[] key = new String[] { "lotno", "sku_code", "ext_lb_code", "pallet_code", "rma_code" };
				String extLpn = row.getString("ext_lb_code");
				if (lpnExistsCompareKeyRow.exists(extLpn)) {
					String compareKey = getKey(row, key);
					if (!compareKey.equals(lpnExistsCompareKeyRow.getString(extLpn))) {
						throw new BusinessException(messageHelper.getAsFormat("wms.msg.1425", extLpn));
					}
				} else {
					lpnExistsCompareKeyRow.setString(extLpn, getKey(row, key));
				}
			}

			String moCode = row.getString("mo_code");

			// Labels are grouped into material lines by work order plus SKU. A new key gets an
			// empty line row.
			String moSkuKey = getKey(row, new String[] { "mo_code", "sku_code" });
			if (moSkuDataRow.notExists(moSkuKey)) {
				moSkuDataRow.setObject(moSkuKey, DataRowImpl.create());
			}

			BigDecimal lpnQty = row.getNumeric("lb_qty");
			totalMtrlQty = NumberUtils.add(totalMtrlQty, lpnQty);

			DataRow mtrlDtRow = moSkuDataRow.getObject(moSkuKey, DataRow.class);
			addQtyToRow(mtrlDtRow, "m_qty", lpnQty);

			// Only the first label of a group sets sku_code, seq and mo_code. For example, rows
			// (M1,A), (M1,A), (M2,A) get seq 1, 1, 2.
			if (mtrlDtRow.notExists("mo_code")) {
				mtrlDtRow.setString("sku_code", getStringOrDefaultBlank(row, "sku_code"));
				mtrlDtRow.setLong("seq", seq++);
				mtrlDtRow.setString("mo_code", row.getString("mo_code"));
			}

			// First label of this work order: bs_mo is read, and erp_mo and mo_type are cached.
			// The erp_mo becomes the group's ref_mn_code.
			if (checkMoDataRow.notExists(moCode)) {
				checkMoDataRow.setString(moCode, "y");
				DataRow moParams = DataRowImpl.create();
				moParams.setString("org_code", params.getString("org_code"));
				moParams.setString("mo_code", row.getString("mo_code"));

				DataRow bsMoRow = checkHelper.checkData("bs_mo", moParams, 1);
				mtrlDtRow.setString("ref_mn_code", bsMoRow.getString("erp_mo"));
				checkMoDataRow.setString("erp_mo_" + moCode, bsMoRow.getString("erp_mo"));
				checkMoDataRow.setInt("mo_type_" + moCode, bsMoRow.getInt("mo_type"));

				//mo_type为1的工单，其条码需锁定在库库存
				if (1 == checkMoDataRow.getInt("mo_type_" + moCode)) {
					// Labels of a mo_type 1 work order, and their type-1 outer box, are collected
					// for locking unless they were already locked as serials.
					if (!finalSnList.contains(lpn)) {
						finalBackMoLbList.add(lpn);
					}
					if (row.existsAndNotEmpty("ext_lb_code") && 1 == row.getInt("ext_lpn_type")) {
						if (!finalSnList.contains(row.getString("ext_lb_code"))) {
							finalBackMoLbList.add(row.getString("ext_lb_code"));
						}
					}
				}

				// RMA is optional by default and becomes mandatory below only for mo_type 2 with a
				// phase_type other than 3.
				checkMoDataRow.setString("check_rma_" + moCode, "n");

				// For mo_type 2, the work order's phase is loaded. When phase_type is not 3,
				// rma_code is required on this label and is remembered for the work order. The
				// label and its outer code are marked as having an RMA.
				if (2 == bsMoRow.getInt("mo_type")) {
					DataRow phaseRow = checkHelper.checkData("bs_phase", bsMoRow, 1);
					if (3 != phaseRow.getInt("phase_type")) {//若不是工序类型退货 须验证RMA单号
						checkMoDataRow.setString("check_rma_" + moCode, "y");
						if (row.notExistsOrIsEmpty("rma_code")) {
							throw new BusinessException(messageHelper.getAsFormat("wms.msg.0995", lpn));
						}
						existLpnRmaRow.setString(lpn, "y");

						String extLpn = getStringOrDefaultBlank(row, "ext_lb_code");
						if (StringUtils.isNotBlank(extLpn)) {
							existLpnRmaRow.setString(extLpn, "y");
						}
					}
				}

			} else {
				// The work order is already cached but the SKU group may be new, for example M1
				// with SKU B after M1 with SKU A. The group then takes its ref_mn_code from the
				// cache.
				if (mtrlDtRow.notExists("ref_mn_code")) {
					mtrlDtRow.setString("ref_mn_code", getStringOrDefaultBlank(checkMoDataRow, "erp_mo_" + moCode));
				}
				//mo_type为1的工单，其条码需锁定在库库存
				if (1 == checkMoDataRow.getInt("mo_type_" + moCode)) {
					if (!finalSnList.contains(lpn)) {
						finalBackMoLbList.add(lpn);
					}
					if (row.existsAndNotEmpty("ext_lb_code") && 1 == row.getInt("ext_lpn_type")) {
						if (!finalSnList.contains(row.getString("ext_lb_code"))) {
							finalBackMoLbList.add(row.getString("ext_lb_code"));
						}
					}
				}
				// The RMA requirement cached by the first label of the work order is enforced on
				// every later label of it.
				if (("y").equals(getStringOrDefaultBlank(checkMoDataRow, "check_rma_" + moCode))) {
					if (row.notExistsOrIsEmpty("rma_code")) {
						throw new BusinessException(messageHelper.getAsFormat("wms.msg.0995", row.getString("lb_code")));
					}
					existLpnRmaRow.setString(lpn, "y");

					String extLpn = getStringOrDefaultBlank(row, "ext_lb_code");
					if (StringUtils.isNotBlank(extLpn)) {
						existLpnRmaRow.setString(extLpn, "y");
					}
				}
			}

			DataRow roLpnDtRow = DataRowImpl.create();

			roLpnDtRow.setObject("org_code", params.getString("org_code"));

			// Label fields are copied first, then header fields. The material, supplier, customer
			// and manufacturer data therefore come from the header, not the label.
			BsUtils.copyNotBlankValue(row, roLpnDtRow, new String[] { "rma_code",
					"lotno", "erp_lotno", "sku_code", "dc" });

			BsUtils.copyNotBlankValue(params, roLpnDtRow,
					new String[] { "org_code", "ro_code", "mf_date", "mtrl_code",
							"mf_code", "mf_mtrl_code", "cust_code", "cust_mtrl_code",
							"sup_code", "sup_mtrl_code", "po_code", "third_rwn" });

			// mf_date falls back to the server time when the header gives none.
			if (roLpnDtRow.notExistsOrIsNull("mf_date")) {
				roLpnDtRow.setDate("mf_date", masterDaoHelper.getServerDateTime());
			}

			roLpnDtRow.setNumeric("lpn_qty", lpnQty); //数量
			// sub_seq counts labels within their group. For example, three labels in (M1,A) get
			// seq 1 with sub_seq 1, 2, 3, because the counter is bumped after use.
			roLpnDtRow.setLong("seq", mtrlDtRow.getLong("seq"));

			if (subSeqDataRow.notExists(moSkuKey)) {
				subSeqDataRow.setLong(moSkuKey, 1l);
			}

			roLpnDtRow.setLong("sub_seq", subSeqDataRow.getLong(moSkuKey));

			roLpnDtRow.setString("lpn", lpn);

			roLpnDtRow.setString("mo_code", moCode);

			String extLpn = getStringOrDefaultBlank(row, "ext_lb_code");
			roLpnDtRow.setString("ext_lpn", extLpn);

			// Only outer codes of type 2 are queued for the outer-box checks. Type 1 outers are
			// serial parents handled by the compare-key rule.
			if (StringUtils.isNotBlank(extLpn) && 2 == row.getInt("ext_lpn_type")) {
				//收集需校验的外箱条码
				if (!extLpnList.contains(extLpn)) {
					extLpnList.add(extLpn);
				}
				extLpnDataRow.setString(extLpn, lpn);
			}

			String palletCodeLpn = getStringOrDefaultBlank(row, "pallet_code");
			// The pallet code fills ext_lpn only when the label has no outer code. A pallet of
			// type 2, the default, is queued for the outer-box checks.
			if (StringUtils.isNotBlank(palletCodeLpn)) {
				if (roLpnDtRow.notExistsOrIsEmpty("ext_lpn")) {
					roLpnDtRow.setString("ext_lpn", palletCodeLpn);
				}
				int palletLpnType = DataRowUtils.getIntOrDef(row, "pallet_lpn_type",
						2);
				if (2 == palletLpnType && !extLpnList.contains(palletCodeLpn)) {
					extLpnList.add(palletCodeLpn);
					extLpnDataRow.setString(palletCodeLpn, lpn);
				}
			}

			String finalExtLpn = getStringOrDefaultBlank(row, "final_ext_lpn");
			// final_ext_lpn is set only on split serial rows. It fills ext_lpn as a last fallback
			// and is queued for the outer-box checks whatever its type.
			if (StringUtils.isNotBlank(finalExtLpn)) {
				if (roLpnDtRow.notExistsOrIsEmpty("ext_lpn")) {
					roLpnDtRow.setString("ext_lpn", finalExtLpn);
				}
				if (!extLpnList.contains(finalExtLpn)) {
					extLpnList.add(finalExtLpn);
					extLpnDataRow.setString(finalExtLpn, lpn);
				}
			}

			// Status 3 is the default line status. Under QC release it becomes 1 instead.
			roLpnDtRow.setInt("ro_lpn_stat", 3);

			//放行质检时状态为1
			if (isPullQcCheck(params)) {
				roLpnDtRow.setInt("ro_lpn_stat", 1);
			}

			roLpnDtRow.setDate("ro_date", masterDaoHelper.getServerDateTime());
			roLpnDtRow.setString("ro_user", requestHelper.getUser().getUserCode());
			// scan_mode 2 is the value the later stock check compares against, where it excludes
			// rows with scan_mode 1. du_code repeats the label code.
			roLpnDtRow.setInt("scan_mode", 2);
			roLpnDtRow.setString("du_code", roLpnDtRow.getString("lpn"));

			String labelTempCode = getStringOrDefaultBlank(row, "label_temp_code");
			roLpnDtRow.setString("prt_md_code", labelTempCode);

			// Bumped after the row takes its sub_seq, so the next label in the same group gets the
			// next number.
			subSeqDataRow.setLong(moSkuKey, subSeqDataRow.getLong(moSkuKey) + 1);

			if (row.existsAndNotEmpty("heat_code") || row.existsAndNotEmpty("heat_lotno")) {
				DataRow roLpnDtRowMas = DataRowImpl.create();
				roLpnDtRowMas.setString("org_code", roLpnDtRow.getString("org_code"));
				roLpnDtRowMas.setString("ro_code", roLpnDtRow.getString("ro_code"));
				roLpnDtRowMas.setString("seq", roLpnDtRow.getString("seq"));
				roLpnDtRowMas.setString("sub_seq", roLpnDtRow.getString("sub_seq"));
				BsUtils.copyNotBlankValue(row, roLpnDtRowMas, new String[] { "heat_code", "heat_lotno" });
				roLpnDtListMas.add(roLpnDtRowMas);

				// Keyed by seq+sub_seq read as strings, the same way addWmsStoreCfmDtDtoForBatch
				// builds its lookup key.
				roLpnDtMasRow.setObject(getKey(roLpnDtRowMas, new String[] { "seq", "sub_seq" }), roLpnDtRowMas);
			}
			roLpnDtList.add(roLpnDtRow);

			// Records this label's box relations for wms_ro_box_dt.
			addLpnTreeDataRow(row, lpnTreeDataRow);

			checkMtrlRcDataAttr(params, row, rcDataRow, mtrlManageTypeStrategy);

			// Labels with the same material, erp_lotno, SKU, RMA and work order are summed into
			// one queue row. The first one supplies the copied fields from its label line.
			String queueKey = getKey(row, new String[] { "mtrl_code", "erp_lotno", "sku_code", "rma_code", "mo_code" });
			if (baseTempQueueRow.exists(queueKey)) {
				DataRow queueRow = baseTempQueueRow.getObject(queueKey, DataRow.class);
				addQtyToRow(queueRow, "quantity", lpnQty);
			} else {
				DataRow queueRow = DataRowImpl.create();
				BsUtils.copyNotBlankValue(roLpnDtRow, queueRow, new String[] {
						"mtrl_code", "erp_lotno", "sku_code", "rma_code", "mo_code" });

				queueRow.setNumeric("quantity", lpnQty);

				baseTempQueueRow.setObject(queueKey, queueRow);
			}

		}

		// Locks the collected mo_type 1 labels with the same update used for serials.
		updateBsLpnStockForNotValidByInBackMo(params, finalBackMoLbList);

		// Checked before any label line is inserted, so the whole receipt is rejected if the
		// material is over its limit.
		checkOverMaxStockManage(params, totalMtrlQty);

		// Outer codes are checked in chunks of 500, so each IN list stays bounded. The checks run
		// before this receipt's lines are inserted, so the queries see only earlier receipts.
		for (List<Object> splitList : BsUtils.splitList(extLpnList, 500)) {
			checkExtLpnRelData(params, splitList, extLpnDataRow);
		}

		// Material lines, label lines, heat rows, box lines and tree nodes are inserted before the
		// uniqueness and stock checks, because those checks query this receipt's own rows.
		addWmsMtrlDtInParamsForBatch(params, moSkuDataRow);
		masterDaoHelper.insertTable("wms_ro_lpn_dt", roLpnDtList);

		if (roLpnDtListMas.size() > 0) {
			masterDaoHelper.insertTable("wms_ro_lpn_dt_mas", roLpnDtListMas);
		}

		addWmsBoxDtInParamsForBatch(params, lpnTreeDataRow);

		if (!insertBsLpnTrees.isEmpty()) {
			masterDaoHelper.insertTable("bs_lpn_tree", insertBsLpnTrees);
		}

		checkLpnUniqueAttrForBatch(params);

		checkLpnStockAttrForBatch(params, existLpnRmaRow, snExistsRow);

		// Without QC release, a confirmation header and lines plus queue rows are created, and the
		// new code is left in params for pullToCheckForBatch.
		if (!isPullQcCheck(params)) {

			String scfmCode = addWmsStoreCfmHdDtoForBatch(params, totalMtrlQty);

			addWmsStoreCfmDtDtoForBatch(params, roLpnDtList, roLpnDtMasRow, scfmCode);

			addRoCheckQueueForBatch(params, baseTempQueueRow);

			params.setString("scfm_code", scfmCode);
		}

	}

	private void updateBsLpnStockForNotValidByInBackMo(DataRow params, List<Object> finalBackMoLbList) {
		updateBsLpnStockForNotValid(params, finalBackMoLbList);

	}

	/**
	 * No-op on an empty list. Otherwise, in chunks of 500, bs_lpn_stock rows for these codes with
	 * loc_stat 2, qlty_stat not 1, and a lock type other than 3 are set to lock type 3. Rows
	 * already at 3 are not updated again.
	 */
	private void updateBsLpnStockForNotValid(DataRow params, List<Object> finalSnList) {
		if (finalSnList.isEmpty()) {
			return;
		}
		for (List<Object> objectList : BsUtils.splitList(finalSnList, 500)) {
			DataRow checkParams = DataRowImpl.create();
			checkParams.setObject("sn_list", objectList);
			checkParams.setObject("loc_stat", 2);
			checkParams.setObject("qlty_stat", 1);
			checkParams.setObject("updated_date", masterDaoHelper.getServerDateTime());
			checkParams.setObject("updated_by", requestHelper.getUser().getUserCode());
			//将loc_stat=2的条码加锁类型更新为3
			String sql = "update bs_lpn_stock \n"
					+ "set lpn_lock_type=3,updated_date=:updated_date,updated_by=:updated_by \n"
					+ "where lpn in (:sn_list) and loc_stat =:loc_stat \n"
					+ "and lpn_lock_type <>3 and qlty_stat<>:qlty_stat \n";

			masterDaoHelper.update(sql, checkParams);
		}

	}

	/**
	 * Expands the summed queue rows into bs_queue rows. Each row is split across the child work
	 * orders of a complex work order, or across the complex-material parts of the header material,
	 * or kept as it is. Each row then gets a transaction code, a sequence and a queue_inc before
	 * the insert.
	 */
	private void addRoCheckQueueForBatch(DataRow params, DataRow baseTempQueueRow) {

		String trxModelStrategy = wmsStrategyService.getRoTrxModelStrategy(params, null, null);
		// When BsUtils.includeElement matches the transaction-model strategy against 1, no queue
		// rows are written.
		if (BsUtils.includeElement(trxModelStrategy, new Object[] { 1 })) {
			return;
		}

		//bom
		DataRow selectAllParams = DataRowImpl.create();
		selectAllParams.setString("org_code", params.getString("org_code"));
		selectAllParams.setObject("complex_mtrl_code", params.getString("mtrl_code"));

		// Complex-material rows for the header material are read once and reused for every queue
		// row.
		DataTable complexMtrlDataTable = bsService.getComplexMtrlRows(selectAllParams);

		//微测试单bom
		DataRow queueParmas = CaseSensitiveDataRowImpl.create();

		String trxCodeStrategy = wmsStrategyService.getRoTrxCodeStrategy(params, null, null);
		//入库交易队列数据拆解
		List<DataRow> insertQueueRows = new ArrayList<DataRow>();
		// Each summed row gets the standard transaction fields, with the receipt code as
		// ref_trx_code and the header's org, store, PO and third_rwn.
		baseTempQueueRow.forEach((key, baseRow) -> {
			DataRow insertQueueRow1 = DataRowImpl.create();
			BsUtils.copyNotBlankValue((DataRow) baseRow, insertQueueRow1, new String[] { "quantity", "mtrl_code",
					"erp_lotno", "sku_code", "rma_code", "mo_code" });
			// ins 的 标配字段
			insertQueueRow1.setObject("trx_by", requestHelper.getUser().getUserCode());
			insertQueueRow1.setObject("trx_date", masterDaoHelper.getServerDateTime());
			insertQueueRow1.setObject("trx_type", trxCodeStrategy);

			insertQueueRow1.setObject("o_inf_type", 1);

			insertQueueRow1.setObject("ref_trx_code", params.getObject("ro_code"));
			insertQueueRow1.setObject("opt_src_type", 1);

			BsUtils.copyNotBlankValue(params, insertQueueRow1, new String[] { "org_code",
					"store_code", "po_code", "third_rwn" });

			// A row with a work order that has child work orders is split by plan share: quantity
			// × child p_qty / parent p_qty, kept to 2 decimals rounded down. For example, 10 × 3 /
			// 7 = 4.2857 becomes 4.28.
			if (insertQueueRow1.existsAndNotEmpty("mo_code")) {

				String complextMoKey = "cmt_" + insertQueueRow1.getString("mo_code");
				String complextMoPqtyKey = "cmt_qty_" + insertQueueRow1.getString("mo_code");

				DataTable complexMoTable;

				if (queueParmas.notExists(complextMoKey)) {
					// Child work orders are those whose complex_mo_code is this work order and
					// whose is_complex_mo is 'n'.
					String sql = "select org_code ,mo_code, prod_code, p_qty from bs_mo where is_complex_mo = 'n' and complex_mo_code=:mo_code and org_code =:org_code";
					complexMoTable = masterDaoHelper.select(sql, insertQueueRow1);

					queueParmas.setObject("cmt_" + insertQueueRow1.getString("mo_code"), complexMoTable);

				} else {
					complexMoTable = queueParmas.getObject(complextMoKey, DataTable.class);
				}
				BigDecimal pqty;
				if (queueParmas.notExists(complextMoPqtyKey)) {

					DataRow bsMoRow = checkHelper.checkData("bs_mo", insertQueueRow1, 1);

					pqty = bsMoRow.getNumeric("p_qty");
					queueParmas.setNumeric(complextMoPqtyKey, pqty);
				} else {
					pqty = queueParmas.getNumeric(complextMoPqtyKey);
				}

				if (complexMoTable.isNotEmpty()) {
					for (DataRowImpl complexMoRow : complexMoTable.getRows()) {
						DataRow newInsertQueueRow = DataRowImpl.create().addAll(insertQueueRow1);
						newInsertQueueRow.setString("mtrl_code", complexMoRow.getString("prod_code"));
						newInsertQueueRow.setString("vm_mo_code", insertQueueRow1.getString("mo_code"));
						newInsertQueueRow.setString("mo_code", complexMoRow.getString("mo_code"));//物料用了子单号

						newInsertQueueRow.setNumeric("quantity", NumberUtils.divide(
								NumberUtils.multiply(insertQueueRow1.getNumeric("quantity"),
										complexMoRow.getNumeric("p_qty")),
								pqty, 2, RoundingMode.DOWN));

						insertQueueRows.add(newInsertQueueRow);

					}
					// This return ends only the current map entry, so the material split and the
					// plain add are skipped for it.
					return;
				}

			}

			// Without a child-work-order split, a complex header material is split into its parts,
			// each with quantity × board_qty. For example, 5 × 2 gives 10.
			if (complexMtrlDataTable.isNotEmpty()) {
				for (DataRowImpl complexMtrlRow : complexMtrlDataTable.getRows()) {
					DataRow newInsertQueueRow = DataRowImpl.create().addAll(insertQueueRow1);
					newInsertQueueRow.setString("mtrl_code", complexMtrlRow.getString("mtrl_code"));
					newInsertQueueRow
							.setNumeric("quantity",
									NumberUtils.multiply(insertQueueRow1.getNumeric("quantity"),
											complexMtrlRow.getNumeric("board_qty")));

					insertQueueRows.add(newInsertQueueRow);
				}
				return;
			}

			insertQueueRows.add(insertQueueRow1);

		});

		// One transaction code is created per distinct material, and trx_seq counts 1, 2, … within
		// that material in list order. For example, materials A, B, A get codes TA, TB, TA with
		// seqs 1, 1, 2. queue_inc values come from one sequence batch matched by index.
		if (insertQueueRows.size() > 0) {
			DataRow trxCodeRow = CaseSensitiveDataRowImpl.create();

			List<Long> queueIncs = masterDaoHelper.getSequenceValueList("queue_inc", insertQueueRows.size());

			for (int i = 0; i < insertQueueRows.size(); i++) {
				DataRow insertQueueRow = insertQueueRows.get(i);
				String mtrlCode = insertQueueRow.getString("mtrl_code");

				String trxCodeKey = "trx_code_" + mtrlCode;
				String trxSeqKey = "trx_seq_" + mtrlCode;

				if (trxCodeRow.notExists(trxCodeKey)) {
					DataRow codeParams = new DataRowImpl();
					codeParams.setString("org_code", params.getString("org_code"));
					codeParams.setString("dn_rule_code", "BS_TRX_CODE");
					String trxCode = bsService.createCode(codeParams);
					trxCodeRow.setString(trxCodeKey, trxCode);

					insertQueueRow.setObject("trx_code", trxCode);
				} else {
					insertQueueRow.setObject("trx_code", trxCodeRow.getString(trxCodeKey));
				}

				if (trxCodeRow.notExists(trxSeqKey)) {
					trxCodeRow.setLong(trxSeqKey, 1l);
					insertQueueRow.setLong("trx_seq", 1l);
				} else {
					insertQueueRow.setLong("trx_seq", trxCodeRow.getLong(trxSeqKey) + 1);
					trxCodeRow.setLong(trxSeqKey, trxCodeRow.getLong(trxSeqKey) + 1);
				}

				insertQueueRow.setObject("queue_inc", queueIncs.get(i));
			}

		}

		masterDaoHelper.insertTable("bs_queue", insertQueueRows);

	}

	/**
	 * One confirmation line is built for each label line, linked to the header by scfmCode. Lines
	 * whose label has heat data get a matching extension row through a new scfm_id.
	 */
	private void addWmsStoreCfmDtDtoForBatch(DataRow params, List<DataRow> roLpnDtList,
			DataRow roLpnDtMasRow, String scfmCode) {

		List<DataRow> batchInsertScfmDtRows = new ArrayList<>();//多个容器，批量insert

		List<DataRow> batchInsertScfmDtRowsMas = new ArrayList<>();//入库扩展表实例

		for (DataRow lpnDtListRow : roLpnDtList) {
			DataRow insertScfmDtRow = DataRowImpl.create();
			insertScfmDtRow.setString("org_code", params.getString("org_code"));
			insertScfmDtRow.setString("scfm_code", scfmCode);
			insertScfmDtRow.setString("seq", lpnDtListRow.getString("seq"));
			insertScfmDtRow.setString("sub_seq", lpnDtListRow.getString("sub_seq"));
			insertScfmDtRow.setString("lpn", lpnDtListRow.getString("lpn"));
			insertScfmDtRow.setInt("qc_scfm_stat", 1);//单详细数据确认状态,默认未确认
			// Line quality defaults to 2 and is replaced by the header qlty_stat whenever the
			// request supplies one.
			insertScfmDtRow.setInt("qlty_stat", 2);
			if (params.existsAndNotNull("qlty_stat")) {
				insertScfmDtRow.setInt("qlty_stat", params.getInt("qlty_stat"));
			}

			insertScfmDtRow.setObject("ext_lpn", lpnDtListRow.getObject("ext_lpn"));
			insertScfmDtRow.setObject("lpn_qty", lpnDtListRow.getObject("lpn_qty"));
			insertScfmDtRow.setString("store_code", params.getString("store_code"));

			insertScfmDtRow.setObject("scfm_id", uuidHelper.next());

			insertScfmDtRow.setObject("qcdeal_qty", BigDecimal.ZERO);//质量处理数量,默认为0

			insertScfmDtRow.setObject("prt_md_code", lpnDtListRow.getString("prt_md_code"));

			// A line with an outer code but an empty label code uses the outer code as its lpn.
			if (insertScfmDtRow.existsAndNotEmpty("ext_lpn") && insertScfmDtRow.notExistsOrIsEmpty("lpn")) {
				insertScfmDtRow.setString("lpn", insertScfmDtRow.getString("ext_lpn"));
			}

			batchInsertScfmDtRows.add(insertScfmDtRow);

			// Same seq+sub_seq key as the heat map built during the label loop, so heat_code and
			// heat_lotno follow their label into wms_store_cfm_dt_mas.
			String masKey = getKey(lpnDtListRow, new String[] { "seq", "sub_seq" });
			if (roLpnDtMasRow.existsAndNotNull(masKey)) {

				DataRow masRow = roLpnDtMasRow.getObject(masKey, DataRow.class);

				DataRow insertScfmDtRowMas = DataRowImpl.create();
				insertScfmDtRowMas.setString("scfm_id", insertScfmDtRow.getString("scfm_id"));
				insertScfmDtRowMas.setString("heat_code", getStringOrDefaultBlank(masRow,
						"heat_code"));//wms_ro_lpn_dt_mas
				insertScfmDtRowMas.setString("heat_lotno", getStringOrDefaultBlank(masRow,
						"heat_lotno"));//wms_ro_lpn_dt_mas

				batchInsertScfmDtRowsMas.add(insertScfmDtRowMas);
			}

		}

		masterDaoHelper.insertTable("wms_store_cfm_dt", batchInsertScfmDtRows);

		if (batchInsertScfmDtRowsMas.size() > 0) {
			masterDaoHelper.insertTable("wms_store_cfm_dt_mas", batchInsertScfmDtRowsMas);
		}

	}

	/**
	 * Creates the confirmation header with a new WMS_SCFM_CODE and the receipt total as m_qty.
	 * is_scfm stays "n" until an audit.
	 */
	private String addWmsStoreCfmHdDtoForBatch(DataRow params, BigDecimal totalMtrlQty) {

		DataRow codeParams = new DataRowImpl();
		codeParams.setString("org_code", params.getString("org_code"));
		codeParams.setString("dn_rule_code", "WMS_SCFM_CODE");
		String newScfmCode = bsService.createCode(codeParams);

		DataRow insertScfmRow = DataRowImpl.create();
		BsUtils.copyNotBlankValue(params, insertScfmRow, new String[] { "org_code", "mtrl_code", "ro_code", "",
				"" });

		insertScfmRow.setString("scfm_code", newScfmCode);
		insertScfmRow.setNumeric("m_qty", totalMtrlQty);

		// qlty_stat 2 puts the whole quantity into good_qty and ok_store_code. Any other value
		// puts it into bad_qty and ng_store_code. For example, a total of 100 with qlty_stat 2
		// gives good 100 and bad 0.
		if (2 == params.getInt("qlty_stat")) {
			insertScfmRow.setNumeric("good_qty", insertScfmRow.getNumeric("m_qty"));
			insertScfmRow.setObject("bad_qty", BigDecimal.ZERO);

			insertScfmRow.setString("ok_store_code", params.getString("store_code"));

		} else {
			insertScfmRow.setNumeric("bad_qty", insertScfmRow.getNumeric("m_qty"));
			insertScfmRow.setObject("good_qty", BigDecimal.ZERO);

			insertScfmRow.setString("ng_store_code", params.getString("store_code"));

		}

		insertScfmRow.setString("is_sts", "n");
		insertScfmRow.setString("is_qc_scfm", "y");
		insertScfmRow.setString("is_urgent", "n");

		insertScfmRow.setInt("scfm_type", 2);
		insertScfmRow.setObject("scfm_class", 1);
		insertScfmRow.setObject("is_scfm", "n");

		masterDaoHelper.insertTable("wms_store_cfm_hd", insertScfmRow);

		return newScfmCode;

	}

	/**
	 * Only strategy 3 enforces the limit. A missing max_sk_qty or a value of zero or less skips
	 * the check. For example, max 1000, in stock 700 and pending confirmation 350 give 1050 >
	 * 1000, which raises wms.msg.0159.
	 */
	private void checkOverMaxStockManage(DataRow params, BigDecimal totalMtrlQty) {

		int overMaxStockTypeStrategy = wmsStrategyService.getRoOverMaxStockManageTypeStrategy(params, null, null);

		if (3 == overMaxStockTypeStrategy) {
			DataRow selParams = DataRowImpl.create();
			selParams.setString("org_code", params.getString("org_code"));
			selParams.setString("mtrl_code", params.getString("mtrl_code"));

			DataRow mtrlDto = checkHelper.checkData("bs_mtrl", selParams, 1);
			if (mtrlDto.notExistsOrIsNull("max_sk_qty")) { // 未维护物料最大储存数量，则不判断

				return;
			}
			BigDecimal maxSkQty = mtrlDto.getNumeric("max_sk_qty");
			if (BigDecimal.ZERO.compareTo(maxSkQty) >= 0) { // 物料最大储存数量为零/负数，则不判断

				return;
			}
			//物料在库数量
			BigDecimal inStockQty = wmsRoByLpnService.getInStockMtrlQty(selParams);

			//当前待上架确认数量
			BigDecimal scfmStockQty = wmsRoByLpnService.getScfmStockMtrlQty(selParams);

			if (inStockQty.add(scfmStockQty).compareTo(maxSkQty) > 0) { // 物料在库总数量超出该物料最大可存储数量，则报错

				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0159",
						params.getString("mtrl_code"), inStockQty.add(scfmStockQty), maxSkQty));
			}

		}
	}

	/**
	 * Only RC management strategy 3 checks. The key combines org, material, supplier,
	 * manufacturer, lotno and dc. It is marked before the query, so each combination is looked up
	 * once per receipt. Any returned RC row stops the receipt, and the message shows the first
	 * rc_code.
	 */
	private void checkMtrlRcDataAttr(DataRow params, DataRow row, DataRow rcDataRow, int mtrlManageTypeStrategy) {

		if (3 != mtrlManageTypeStrategy) {
			return;
		}

		DataRow selParams = DataRowImpl.create();
		selParams.setString("aorg_code", params.getString("org_code"));
		selParams.setString("amtrl_code", params.getString("mtrl_code"));

		selParams.setString("asup_code", getStringOrDefaultBlank(params, "sup_code"));
		selParams.setString("amf_code", getStringOrDefaultBlank(params, "mf_code"));
		selParams.setString("alotno", getStringOrDefaultBlank(row, "lotno"));
		selParams.setString("adc", getStringOrDefaultBlank(row, "dc"));
		selParams.setString("all_flg", "y");

		String key = getKey(selParams, new String[] { "aorg_code", "amtrl_code", "asup_code", "amf_code", "alotno",
				"adc" });

		if (rcDataRow.notExists(key)) {
			rcDataRow.setString(key, "y");

			List<DataRowImpl> dataRows = bsRcService.bsGetMtrlRcCodeDataSet(selParams);
			if (dataRows == null || dataRows.size() == 0) {
				return;
			}
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0161",
					params.getString("mtrl_code"), dataRows.get(0).getString("rc_code")));
		}
	}

	/**
	 * Runs after this receipt's lines are inserted. Any label line created within a day either
	 * side of now, or any box line of this receipt, whose code is already in bs_sn_tree raises
	 * wms.msg.0180 with that code.
	 */
	private void checkLpnUniqueAttrForBatch(DataRow params) {
		DataRow selParams = DataRowImpl.create();
		selParams.setString("org_code", params.getString("org_code"));

		selParams.setString("mtrl_code", params.getString("mtrl_code"));

		selParams.setString("ro_code", params.getString("ro_code"));

		selParams.setDate("before_date",
				CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 1));
		selParams.setDate("after_date",
				CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));

		StringBuilder query = new StringBuilder();
		query.append("select distinct lpn from wms_ro_lpn_dt\n");
		query.append("where org_code =:org_code and ro_code =:ro_code and mtrl_code =:mtrl_code \n");
		query.append("and exists (select 1 from bs_sn_tree where wms_ro_lpn_dt.lpn=bs_sn_tree.lpn )\n");
		query.append("and created_date between :before_date and :after_date\n");
		query.append("union all\n");
		query.append("select distinct lpn from wms_ro_box_dt\n");
		query.append("where org_code =:org_code and ro_code =:ro_code\n");
		query.append("and exists (select 1 from bs_sn_tree where wms_ro_box_dt.lpn=bs_sn_tree.lpn )\n");

		DataRow oneRow = masterDaoHelper.selectOne(query.toString(), selParams);
		if (oneRow != null) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0180",
					oneRow.getString("lpn")));
		}

	}

	/**
	 * Checks this receipt's box and label codes against stock, registration and other open
	 * receipts. A code may repeat only as an RMA re-entry. Box codes judged to be re-entries are
	 * recorded so their labels skip the label-level checks.
	 */
	private void checkLpnStockAttrForBatch(DataRow params, DataRow existLpnRmaRow, DataRow snExistsRow) {
		String mtrlCode = params.getString("mtrl_code");

		DataRow selParams = DataRowImpl.create();
		selParams.setString("org_code", params.getString("org_code"));
		selParams.setString("mtrl_code", mtrlCode);
		selParams.setString("ro_code", params.getString("ro_code"));

		selParams.setDate("before_date",
				CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 1));
		selParams.setDate("after_date",
				CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));

		StringBuilder query = new StringBuilder();
		// The four union branches pair this receipt's lpn or ext_lpn with another row's lpn or
		// ext_lpn. They keep rows from a different org or receipt, with a scan_mode other than the
		// bound value, a line status of 0 to 3, and a header whose ro_audit_stat, read as 0 when
		// null, is not 3.
		query.append("select wr.lpn,wr.ext_lpn,wr.scan_mode \n");
		query.append("from wms_ro_lpn_dt wr\n");
		query.append("where exists(\n");
		query.append("  select 1 from wms_ro_lpn_dt wl\n");
		query.append("  where wl.org_code=:org_code and wl.ro_code =:ro_code\n");
		query.append("  and wr.lpn =wl.lpn \n");
		query.append("  and wl.ro_code =:ro_code and wl.mtrl_code =:mtrl_code \n");
		query.append(")\n");
		query.append("and (wr.org_code<>:org_code or wr.ro_code <>:ro_code) and wr.scan_mode<>:scan_mode \n");
		query.append("and wr.ro_lpn_stat in (0,1,2,3)\n");
		query.append("and exists (\n");
		query.append("  select 1 from wms_ro_hd \n");
		query.append("  where wms_ro_hd.org_code =wr.org_code \n");
		query.append("  and wms_ro_hd.ro_code =wr.ro_code\n");
		query.append("  and coalesce(wms_ro_hd.ro_audit_stat,0) <> 3 \n");
		query.append(")\n");
		query.append("union all \n");
		query.append("select wr.lpn,wr.ext_lpn,wr.scan_mode \n");
		query.append("from wms_ro_lpn_dt wr\n");
		query.append("where exists(\n");
		query.append("  select 1 from wms_ro_lpn_dt wl\n");
		query.append("  where wl.org_code=:org_code and wl.ro_code =:ro_code\n");
		query.append("  and wr.ext_lpn =wl.lpn \n");
		query.append("  and wl.ro_code =:ro_code and wl.mtrl_code =:mtrl_code \n");
		query.append(")\n");
		query.append("and (wr.org_code<>:org_code or wr.ro_code <>:ro_code) and wr.scan_mode<>:scan_mode \n");
		query.append("and wr.ro_lpn_stat in (0,1,2,3)\n");
		query.append("and exists (\n");
		query.append("  select 1 from wms_ro_hd \n");
		query.append("  where wms_ro_hd.org_code =wr.org_code \n");
		query.append("  and wms_ro_hd.ro_code =wr.ro_code\n");
		query.append("  and coalesce(wms_ro_hd.ro_audit_stat,0) <> 3 \n");
		query.append(")\n");
		query.append("union all \n");
		query.append("select wr.lpn,wr.ext_lpn,wr.scan_mode \n");
		query.append("from wms_ro_lpn_dt wr\n");
		query.append("where exists(\n");
		query.append("  select 1 from wms_ro_lpn_dt wl\n");
		query.append("  where wl.org_code=:org_code and wl.ro_code =:ro_code\n");
		query.append("  and wr.lpn =wl.ext_lpn \n");
		query.append("  and wl.ro_code =:ro_code and wl.mtrl_code =:mtrl_code \n");
		query.append(")\n");
		query.append("and (wr.org_code<>:org_code or wr.ro_code <>:ro_code) and wr.scan_mode<>:scan_mode \n");
		query.append("and wr.ro_lpn_stat in (0,1,2,3)\n");
		query.append("and exists (\n");
		query.append("  select 1 from wms_ro_hd \n");
		query.append("  where wms_ro_hd.org_code =wr.org_code \n");
		query.append("  and wms_ro_hd.ro_code =wr.ro_code\n");
		query.append("  and coalesce(wms_ro_hd.ro_audit_stat,0) <> 3 \n");
		query.append(")\n");
		query.append("union all \n");
		query.append("select wr.lpn,wr.ext_lpn,wr.scan_mode \n");
		query.append("from wms_ro_lpn_dt wr\n");
		query.append("where exists(\n");
		query.append("  select 1 from wms_ro_lpn_dt wl\n");
		query.append("  where wl.org_code=:org_code and wl.ro_code =:ro_code\n");
		query.append("  and wr.ext_lpn =wl.ext_lpn \n");
		query.append("  and wl.ro_code =:ro_code and wl.mtrl_code =:mtrl_code \n");
		query.append(")\n");
		query.append("and (wr.org_code<>:org_code or wr.ro_code <>:ro_code) and wr.scan_mode<>:scan_mode \n");
		query.append("and wr.ro_lpn_stat in (0,1,2,3)\n");
		query.append("and exists (\n");
		query.append("  select 1 from wms_ro_hd \n");
		query.append("  where wms_ro_hd.org_code =wr.org_code \n");
		query.append("  and wms_ro_hd.ro_code =wr.ro_code\n");
		query.append("  and coalesce(wms_ro_hd.ro_audit_stat,0) <> 3 \n");
		query.append(")\n");

		// Bound before the query runs. Rows with scan_mode 1 are left out of the conflict set.
		selParams.setObject("scan_mode", 1);

		DataTable hasRoLpnTable = masterDaoHelper.select(query.toString(), selParams);

		// Every lpn and ext_lpn of a conflicting row is marked, so either code of this receipt can
		// hit the open-receipt error.
		DataRow hasRoLpnRow = CaseSensitiveDataRowImpl.create();
		hasRoLpnTable.forEach((row) -> {

			if (row.existsAndNotEmpty("lpn")) {
				hasRoLpnRow.setString(row.getString("lpn"), "y");
			}

			if (row.existsAndNotEmpty("ext_lpn")) {
				hasRoLpnRow.setString(row.getString("ext_lpn"), "y");
			}
		});

		DataRow repeatLpnRow = CaseSensitiveDataRowImpl.create();

		query = new StringBuilder();
		// Box codes of this receipt with their registration and any stock row not locked with type
		// 3. Only unregistered codes or lpn_type 1 are kept.
		query.append("select wms_ro_box_dt.lpn\n");
		query.append(",bs_lpn_reg.is_lpn_used\n");
		query.append(",bs_lpn_stock.qlty_stat\n");
		query.append(",bs_lpn_stock.lpn_id,bs_lpn_stock.lpn_qty,bs_lpn_stock.loc_stat,bs_lpn_stock.is_useup,bs_lpn_stock.mtrl_code\n");//退货处理
		query.append("from wms_ro_box_dt\n");
		query.append("left join bs_lpn_reg on wms_ro_box_dt.lpn=bs_lpn_reg.lpn\n");
		query.append("left join bs_lpn_stock on wms_ro_box_dt.lpn=bs_lpn_stock.lpn and bs_lpn_stock.lpn_lock_type <>3\n");
		query.append("where wms_ro_box_dt.org_code=:org_code \n");
		query.append("and wms_ro_box_dt.ro_code=:ro_code\n");
		query.append("and (bs_lpn_reg.lpn_type is null or bs_lpn_reg.lpn_type=1)\n");

		DataTable extLpnStockTable = masterDaoHelper.select(query.toString(), selParams);
		extLpnStockTable.forEach((bsLpnStockDto) -> {
			boolean isCanRepeatRmaRo = false;
			String lpn = bsLpnStockDto.getString("lpn");

			// A code missing from existLpnRmaRow reads as "-", so it counts as having no RMA.
			boolean hasRmaCode = ("y").equals(DataRowUtils.getStringOrDef(existLpnRmaRow, lpn, "-"));

			// A code with stock may re-enter only with an RMA, zero quantity, loc_stat 2, is_useup
			// "y", the same material and qlty_stat other than 1. Any other case raises
			// wms.msg.0180.
			if (bsLpnStockDto.existsAndNotEmpty("lpn_id")) {

				if (!hasRmaCode) {

					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0180", lpn));
				}

				if (bsLpnStockDto.getNumeric("lpn_qty").compareTo(BigDecimal.ZERO) > 0) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0180", lpn));
				}

				//标签为退货重入：loc_stat=2，已使用完，qlty_stat<>1，并且物料代码=[入库单主信息].物料代码
				if (2 == bsLpnStockDto.getInt("loc_stat")
						&& "y".equals(bsLpnStockDto.getString("is_useup"))
						&& StringUtils.equals(bsLpnStockDto.getString("mtrl_code"), mtrlCode)
						&& 1 != bsLpnStockDto.getInt("qlty_stat")) {
					isCanRepeatRmaRo = true;
				}

				if (!isCanRepeatRmaRo) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0180", lpn));
				}

			}

			// A registered code already used raises wms.msg.0181, unless it is a serial from this
			// request or a re-entry.
			if (snExistsRow.notExists(lpn) && "y".equals(getStringOrDefaultBlank(bsLpnStockDto, "is_lpn_used"))
					&& !isCanRepeatRmaRo) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0181", lpn));
			}

			// A code found in another open receipt raises wms.msg.0175, unless it is a re-entry.
			if (hasRoLpnRow.existsAndNotEmpty(lpn) && !isCanRepeatRmaRo) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0175", lpn));
			}

			// A code with no stock row but with an RMA also counts as a re-entry.
			if (bsLpnStockDto.notExistsOrIsEmpty("lpn_id") && hasRmaCode) {
				isCanRepeatRmaRo = true;

			}

			repeatLpnRow.setString(lpn, isCanRepeatRmaRo ? "y" : "n");// 再入
		});

		// Same checks for this receipt's label lines of this material created within a day either
		// side of now.
		query = new StringBuilder();
		query.append("select wms_ro_lpn_dt.lpn,wms_ro_lpn_dt.ext_lpn\n");
		query.append(",bs_lpn_reg.is_lpn_used\n");
		query.append(",bs_lpn_stock.qlty_stat\n");
		query.append(",bs_lpn_stock.lpn_id,bs_lpn_stock.lpn_qty,bs_lpn_stock.loc_stat,bs_lpn_stock.is_useup,bs_lpn_stock.mtrl_code\n");//退货处理
		query.append("from wms_ro_lpn_dt\n");
		query.append("left join bs_lpn_reg on wms_ro_lpn_dt.lpn=bs_lpn_reg.lpn\n");
		query.append("left join bs_lpn_stock on wms_ro_lpn_dt.lpn=bs_lpn_stock.lpn and bs_lpn_stock.lpn_lock_type <>3\n");
		query.append("where wms_ro_lpn_dt.org_code=:org_code \n");
		query.append("and wms_ro_lpn_dt.ro_code=:ro_code\n");
		query.append("and wms_ro_lpn_dt.mtrl_code =:mtrl_code\n");
		query.append("and wms_ro_lpn_dt.created_date between :before_date and :after_date\n");
		query.append("and (bs_lpn_reg.lpn_type is null or bs_lpn_reg.lpn_type=1)\n");

		DataTable lpnStockTable = masterDaoHelper.select(query.toString(), selParams);
		if (lpnStockTable.isNotEmpty()) {
			for (DataRowImpl bsLpnStockDto : lpnStockTable.getRows()) {
				String lpn = bsLpnStockDto.getString("lpn");
				String extLpn = bsLpnStockDto.getString("ext_lpn");

				// A label whose own code or outer code was accepted as a box-level re-entry skips
				// the label checks.
				if (("y").equals(getStringOrDefaultBlank(repeatLpnRow, lpn))
						|| ("y").equals(getStringOrDefaultBlank(repeatLpnRow, extLpn))) {
					continue;
				}

				boolean isCanRepeatRmaRo = false;

				boolean hasRmaCode = ("y").equals(DataRowUtils.getStringOrDef(existLpnRmaRow, lpn, "-"));

				if (bsLpnStockDto.existsAndNotEmpty("lpn_id")) {

					if (!hasRmaCode) {

						throw new BusinessException(messageHelper.getAsFormat("wms.msg.0180", lpn));
					}

					if (bsLpnStockDto.getNumeric("lpn_qty").compareTo(BigDecimal.ZERO) > 0) {
						throw new BusinessException(messageHelper.getAsFormat("wms.msg.0180", lpn));
					}

					//标签为退货重入：loc_stat=2，已使用完，qlty_stat<>1，并且物料代码=[入库单主信息].物料代码
					if (2 == bsLpnStockDto.getInt("loc_stat")
							&& "y".equals(bsLpnStockDto.getString("is_useup"))
							&& StringUtils.equals(bsLpnStockDto.getString("mtrl_code"), mtrlCode)
							&& 1 != bsLpnStockDto.getInt("qlty_stat")) {
						isCanRepeatRmaRo = true;
					}

					if (!isCanRepeatRmaRo) {
						throw new BusinessException(messageHelper.getAsFormat("wms.msg.0180", lpn));
					}

				}

				if (snExistsRow.notExists(lpn) && "y".equals(getStringOrDefaultBlank(bsLpnStockDto, "is_lpn_used"))
						&& !isCanRepeatRmaRo) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0181", lpn));
				}

				if (hasRoLpnRow.existsAndNotEmpty(lpn) && !isCanRepeatRmaRo) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0175", lpn));
				}

			}
		}

	}

	/**
	 * Rejects outer codes that are still in stock or on another receipt. The label-line and
	 * confirmation queries look back 180 days and ahead 1 day. Each query stops at its first hit
	 * and reports that code.
	 */
	private void checkExtLpnRelData(DataRow params, List<Object> extLpnList, DataRow extLpnDataRow) {
		if (extLpnList.isEmpty()) {
			return;
		}

		DataRow selParams = DataRowImpl.create();
		selParams.setString("org_code", params.getString("org_code"));
		selParams.setString("mtrl_code", params.getString("mtrl_code"));
		selParams.setObject("ext_lpn_list", extLpnList);

		selParams.setDate("before_date",
				CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		selParams.setDate("after_date",
				CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));

		StringBuilder query = new StringBuilder();
		query.append("select 1 from bs_lpn_tree where lpn in (:ext_lpn_list)");

		// The stock checks run only when some code is already a tree node. loc_stat 2 raises
		// wms.msg.1340, and loc_stat 1 raises wms.msg.0142. Rows with lock type 3 are ignored in
		// both.
		DataRow oneRow = masterDaoHelper.selectOne(query.toString(), selParams);
		if (oneRow != null) {
			query = new StringBuilder();
			query.append("select ext_lpn from bs_lpn_stock \n");
			query.append("where ext_lpn in (:ext_lpn_list) \n");
			query.append("and loc_stat=2 and lpn_lock_type <>3 \n");

			oneRow = masterDaoHelper.selectOne(query.toString(), selParams);
			if (oneRow != null) {

				throw new BusinessException(messageHelper.getAsFormat("wms.msg.1340", oneRow.getString("ext_lpn")));

			}

			query = new StringBuilder();
			query.append("select ext_lpn from bs_lpn_stock \n");
			query.append("where ext_lpn in (:ext_lpn_list) \n");
			query.append("and loc_stat=1 and lpn_lock_type <>3 \n");

			oneRow = masterDaoHelper.selectOne(query.toString(), selParams);
			if (oneRow != null) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0142", oneRow.getString("ext_lpn")));
			}

		}

		// These run for every list: label lines with scan_mode other than 1 and status 2 raise
		// wms.msg.1341, confirmation lines whose header is unconfirmed raise wms.msg.0966, and
		// status 1 raises wms.msg.0145 naming the receipt.
		query = new StringBuilder();
		query.append("select ext_lpn from wms_ro_lpn_dt \n");
		query.append("where ext_lpn in (:ext_lpn_list) \n");
		query.append("and scan_mode <>1 and ro_lpn_stat =2 \n");
		query.append("and created_date between :before_date and :after_date\n");

		oneRow = masterDaoHelper.selectOne(query.toString(), selParams);
		if (oneRow != null) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.1341", oneRow.getString("ext_lpn")));

		}

		query = new StringBuilder();
		query.append("select a.ext_lpn\n");
		query.append("from wms_store_cfm_dt a\n");
		query.append("inner join wms_store_cfm_hd b on a.org_code=b.org_code and a.scfm_code =b.scfm_code\n");
		query.append("where a.ext_lpn in (:ext_lpn_list)\n");
		query.append("and b.is_scfm='n'\n");
		query.append("and a.created_date between :before_date and :after_date\n");

		oneRow = masterDaoHelper.selectOne(query.toString(), selParams);
		if (oneRow != null) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0966", oneRow.getString("ext_lpn")));

		}

		query = new StringBuilder();
		query.append("select ext_lpn,ro_code from wms_ro_lpn_dt \n");
		query.append("where ext_lpn in (:ext_lpn_list) \n");
		query.append("and scan_mode <>1 and ro_lpn_stat =1 \n");
		query.append("and created_date between :before_date and :after_date\n");

		oneRow = masterDaoHelper.selectOne(query.toString(), selParams);
		if (oneRow != null) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0145", oneRow.getString("ext_lpn"),
					oneRow.getString("ro_code")));

		}
	}

	/**
	 * Each distinct non-blank lpn or ext_lpn in the relation rows becomes one wms_ro_box_dt row
	 * with box_src_type 1 and du_code equal to the code. For example, relations {C1→P1} and {→C2}
	 * give rows C1, P1 and C2.
	 */
	private void addWmsBoxDtInParamsForBatch(DataRow params, DataRow lpnTreeDataRow) {
		DataRow existsExtLpnRow = CaseSensitiveDataRowImpl.create();

		List<DataRow> insertBoxDts = new ArrayList<DataRow>();

		lpnTreeDataRow.forEach((key, row) -> {
			String lpn = getStringOrDefaultBlank((DataRow) row, "lpn");
			if (StringUtils.isNotBlank(lpn) && existsExtLpnRow.notExists(lpn)) {
				DataRow insertBoxDtRow = DataRowImpl.create();
				BsUtils.copyNotBlankValue(params, insertBoxDtRow,
						new String[] { "org_code", "ro_code" });

				insertBoxDtRow.setString("lpn", lpn);
				insertBoxDtRow.setInt("box_src_type", 1);
				insertBoxDtRow.setString("du_code", lpn);

				insertBoxDts.add(insertBoxDtRow);

				existsExtLpnRow.setString(lpn, "y");
			}

			String extLpn = getStringOrDefaultBlank((DataRow) row, "ext_lpn");
			if (StringUtils.isNotBlank(extLpn) && existsExtLpnRow.notExists(extLpn)) {
				DataRow insertBoxDtRow = DataRowImpl.create();
				BsUtils.copyNotBlankValue(params, insertBoxDtRow,
						new String[] { "org_code", "ro_code" });

				insertBoxDtRow.setString("lpn", extLpn);
				insertBoxDtRow.setInt("box_src_type", 1);
				insertBoxDtRow.setString("du_code", extLpn);

				insertBoxDts.add(insertBoxDtRow);

				existsExtLpnRow.setString(extLpn, "y");
			}
		});

		masterDaoHelper.insertTable("wms_ro_box_dt", insertBoxDts);
	}

	/**
	 * bsLpnTree 层级添加
	 *
	 * @param row
	 * @param existsTreeLpnRow
	 * @param type
	 * @param insertBsLpnTrees
	 */
	private void addBsLpnTreeRow(DataRow row, DataRow existsTreeLpnRow, int type, List<DataRow> insertBsLpnTrees) {

		// Builds tree nodes pallet → outer → label. Each new node takes a fresh BS_TREE_NODE code
		// and the path parent path + node + ".". For example, P1 with node N1 gets ".N1." at level
		// 0, B1 gets ".N1.N2." at level 1, and L1 gets ".N1.N2.N3." at level 2. The org comes from
		// the label row.
		String orgCode = row.getString("org_code");
		String lpn = getStringOrDefaultBlank(row, "lb_code");//物料条码

		String extLpn = getStringOrDefaultBlank(row, "ext_lb_code");//外箱条码

		String palletCodeLpn = getStringOrDefaultBlank(row, "pallet_code");//栈板条码

		int nodeLevel = 0;

		if (StringUtils.isNotBlank(palletCodeLpn)) {
			if (existsTreeLpnRow.notExists(palletCodeLpn)) {
				DataRow addRow = DataRowImpl.create();
				//树节点
				String treeNode = getTreeNode(orgCode);

				addRow.setString("tree_node", treeNode);
				addRow.setString("org_code", orgCode);
				addRow.setString("lpn", palletCodeLpn);
				addRow.setString("ext_lpn", null);

				addRow.setString("node_path", "." + treeNode + ".");
				addRow.setInt("node_level", nodeLevel);

				insertBsLpnTrees.add(addRow);

				existsTreeLpnRow.setString(addRow.getString("lpn"), addRow.getString("node_path"));
			}
			// The level rises even when the node already exists, so children stay one level below
			// their parent.
			nodeLevel++;
		}

		if (StringUtils.isNotBlank(extLpn)) {
			if (existsTreeLpnRow.notExists(extLpn)) {
				DataRow addRow = DataRowImpl.create();

				String treeNode = getTreeNode(orgCode);

				addRow.setString("tree_node", treeNode);
				addRow.setString("org_code", orgCode);
				addRow.setString("lpn", extLpn);

				// An outer box on a pallet becomes the pallet's child. Otherwise it is a root node
				// with its own path.
				if (StringUtils.isNotBlank(palletCodeLpn)) {
					addRow.setString("ext_lpn", palletCodeLpn);
					addRow.setString("node_path",
							existsTreeLpnRow.getString(palletCodeLpn) + treeNode + ".");
				} else {
					addRow.setString("ext_lpn", null);
					addRow.setString("node_path", "." + treeNode + ".");
				}
				addRow.setInt("node_level", nodeLevel);

				insertBsLpnTrees.add(addRow);

				existsTreeLpnRow.setString(addRow.getString("lpn"), addRow.getString("node_path"));
			}
			nodeLevel++;
		}

		// The label node is added only for type 2, meaning a row whose serial list was split.
		if (2 == type && StringUtils.isNotBlank(lpn)) {
			if (existsTreeLpnRow.notExists(lpn)) {
				DataRow addRow = DataRowImpl.create();

				String treeNode = getTreeNode(orgCode);

				addRow.setString("tree_node", treeNode);
				addRow.setString("org_code", orgCode);
				addRow.setString("lpn", lpn);

				addRow.setString("ext_lpn", null);

				addRow.setString("node_path", "." + treeNode + ".");

				if (StringUtils.isNotBlank(palletCodeLpn)) {
					addRow.setString("ext_lpn", palletCodeLpn);
					addRow.setString("node_path",
							existsTreeLpnRow.getString(palletCodeLpn) + treeNode + ".");
				}

				// The outer box is checked last, so it takes priority over the pallet as the
				// label's parent.
				if (StringUtils.isNotBlank(extLpn)) {
					addRow.setString("ext_lpn", extLpn);
					addRow.setString("node_path",
							existsTreeLpnRow.getString(extLpn) + treeNode + ".");
				}

				addRow.setInt("node_level", nodeLevel);

				insertBsLpnTrees.add(addRow);

				existsTreeLpnRow.setString(addRow.getString("lpn"), addRow.getString("node_path"));
			}
			nodeLevel++;
		}

	}

	/**
	 * Each call creates one new code, so every tree node costs one createCode call.
	 */
	private String getTreeNode(String orgCode) {
		DataRow bsTreeCodeParams = new DataRowImpl();
		bsTreeCodeParams.setString("org_code", orgCode);
		bsTreeCodeParams.setString("dn_rule_code", "BS_TREE_NODE");// 生成树节点编号
		return bsService.createCode(bsTreeCodeParams);
	}

	/**
	 * Records parent-child box pairs for one label and skips labels with no outer, pallet or final
	 * code. Without final_ext_lpn: outer alone gives {ext_lpn: outer}, pallet alone gives
	 * {ext_lpn: pallet}, and both give {lpn: outer, ext_lpn: pallet}. With it, as on split serial
	 * rows, outer or pallet is paired with the final code, and both give outer→pallet plus
	 * pallet→final. For example, B1, C1, P1 give B1→C1 and C1→P1.
	 */
	private void addLpnTreeDataRow(DataRow row, DataRow lpnTreeDataRow) {
		String extLpn = getStringOrDefaultBlank(row, "ext_lb_code");
		String palletCode = getStringOrDefaultBlank(row, "pallet_code");
		String finalExtLpn = getStringOrDefaultBlank(row, "final_ext_lpn");

		if (StringUtils.isBlank(extLpn) && StringUtils.isBlank(palletCode) && StringUtils.isBlank(finalExtLpn)) {
			return;
		}

		if (StringUtils.isBlank(finalExtLpn)) {
			String key = getKey(row, new String[] { "ext_lb_code", "pallet_code" });

			//满足[外箱][pallet=N] || [外箱][pallet=Y] || [N][pallet=y]

			if (lpnTreeDataRow.notExists(key)) {
				if (StringUtils.isNotBlank(extLpn) && StringUtils.isBlank(palletCode)) {
					DataRow extTreeDto = DataRowImpl.create();
					extTreeDto.setString("org_code", row.getString("org_code"));
					extTreeDto.setString("ext_lpn", extLpn);
					lpnTreeDataRow.setObject(key, extTreeDto);
				}

				if (StringUtils.isBlank(extLpn) && StringUtils.isNotBlank(palletCode)) {
					DataRow extTreeDto = DataRowImpl.create();
					extTreeDto.setString("org_code", row.getString("org_code"));
					extTreeDto.setString("ext_lpn", palletCode);
					lpnTreeDataRow.setObject(key, extTreeDto);
				}

				if (StringUtils.isNotBlank(extLpn) && StringUtils.isNotBlank(palletCode)) {
					DataRow extTreeDto = DataRowImpl.create();
					extTreeDto.setString("org_code", row.getString("org_code"));
					extTreeDto.setString("lpn", extLpn);
					extTreeDto.setString("ext_lpn", palletCode);
					lpnTreeDataRow.setObject(key, extTreeDto);
				}
			}
		} else {
			//满足[外箱][pallet=N][finalExt=Y] || [外箱][pallet=Y][finalExt=Y] || [null][pallet=y][finalExt=Y]

			if (StringUtils.isNotBlank(extLpn) && StringUtils.isBlank(palletCode)) {
				DataRow extTreeDto = DataRowImpl.create();
				extTreeDto.setString("org_code", row.getString("org_code"));
				extTreeDto.setString("lpn", extLpn);
				extTreeDto.setString("ext_lpn", finalExtLpn);
				String key = getKey(extTreeDto, new String[] { "lpn", "ext_lpn" });
				if (lpnTreeDataRow.notExists(key)) {
					lpnTreeDataRow.setObject(key, extTreeDto);
				}
			}

			if (StringUtils.isBlank(extLpn) && StringUtils.isNotBlank(palletCode)) {
				DataRow extTreeDto = DataRowImpl.create();
				extTreeDto.setString("org_code", row.getString("org_code"));
				extTreeDto.setString("lpn", palletCode);
				extTreeDto.setString("ext_lpn", finalExtLpn);
				String key = getKey(extTreeDto, new String[] { "lpn", "ext_lpn" });
				if (lpnTreeDataRow.notExists(key)) {
					lpnTreeDataRow.setObject(key, extTreeDto);
				}
			}

			if (StringUtils.isNotBlank(extLpn) && StringUtils.isNotBlank(palletCode)) {
				DataRow extTreeDto = DataRowImpl.create();
				extTreeDto.setString("org_code", row.getString("org_code"));
				extTreeDto.setString("lpn", extLpn);
				extTreeDto.setString("ext_lpn", palletCode);
				String key = getKey(extTreeDto, new String[] { "lpn", "ext_lpn" });
				if (lpnTreeDataRow.notExists(key)) {
					lpnTreeDataRow.setObject(key, extTreeDto);
				}

				DataRow finalExtTreeDto = DataRowImpl.create();
				finalExtTreeDto.setString("org_code", row.getString("org_code"));
				finalExtTreeDto.setString("lpn", palletCode);
				finalExtTreeDto.setString("ext_lpn", finalExtLpn);
				key = getKey(finalExtTreeDto, new String[] { "lpn", "ext_lpn" });
				if (lpnTreeDataRow.notExists(key)) {
					lpnTreeDataRow.setObject(key, finalExtTreeDto);
				}
			}
		}
	}

	/**
	 * One material line is written per mo+SKU group, with ac_qty and smqc_qty equal to m_qty and
	 * smqc_stat 2. Under QC release, smqc_qty is zero and smqc_stat is 1. mtrl_ro_stat is 2 and
	 * every other tracked quantity is zero.
	 */
	private void addWmsMtrlDtInParamsForBatch(DataRow params, DataRow moSkuDataRow) {

		List<DataRow> insertMtrlDts = new ArrayList<>();
		moSkuDataRow.forEach((key, mtrlDtRow) -> {
			DataRow insertMtrlDtRow = DataRowImpl.create();
			BsUtils.copyNotBlankValue((DataRow) mtrlDtRow, insertMtrlDtRow, new String[] { "m_qty", "mo_code",
					"seq", "ref_mn_code", "sku_code" });

			BsUtils.copyNotBlankValue(params, insertMtrlDtRow, new String[] {
					"org_code", "ro_code", "mtrl_code", "store_code", "po_code", "third_rwn", "is_urgent" });
			insertMtrlDtRow.setNumeric("g_qty", BigDecimal.ZERO);
			insertMtrlDtRow.setNumeric("ac_qty", insertMtrlDtRow.getNumeric("m_qty"));

			insertMtrlDtRow.setNumeric("smqc_qty", insertMtrlDtRow.getNumeric("m_qty"));
			insertMtrlDtRow.setInt("smqc_stat", 2);//收货即过账

			insertMtrlDtRow.setInt("mtrl_ro_stat", 2);
			insertMtrlDtRow.setNumeric("scfm_qty", BigDecimal.ZERO);

			insertMtrlDtRow.setNumeric("smqc_ok_qty", BigDecimal.ZERO);
			insertMtrlDtRow.setNumeric("smqc_ng_qty", BigDecimal.ZERO);

			if (isPullQcCheck(params)) {
				insertMtrlDtRow.setNumeric("smqc_qty", BigDecimal.ZERO);
				insertMtrlDtRow.setInt("smqc_stat", 1);
			}

			insertMtrlDts.add(insertMtrlDtRow);
		});

		masterDaoHelper.insertTable("wms_ro_mtrl_dt", insertMtrlDts);

	}

	/**
	 * rosrc_type 4 marks the receipt as an interface import. It is written into params so the copy
	 * below includes it. ro_stat is 2, or 1 under QC release.
	 */
	private void addWmsRoHdInParamsForBatch(DataRow params) {

		DataRow addRow = DataRowImpl.create();
		//接口导入
		params.setObject("rosrc_type", 4);

		addRow.setObject("ro_stat", 2);
		if (isPullQcCheck(params)) {
			addRow.setObject("ro_stat", 1);
		}

		BsUtils.copyNotBlankValue(params, addRow, new String[] { "ro_code",
				"ro_type_code", "org_code", "sup_code", "cust_code", "asn", "rosrc_type", "is_urgent", "remark" });

		masterDaoHelper.insertTable("wms_ro_hd", addRow);
	}

	/**
	 * 在原数量基础上累加，部分字段累加后小于0时置为0
	 *
	 * @param row 需要累加的行数据
	 * @param key 数量字段
	 * @param qty 需要累加的数量
	 */
	private void addQtyToRow(DataRow row, String key, BigDecimal qty) {
		// A missing value counts as zero, so 3 + 2 gives 5 and an empty row gives 2. Only bl_qtys,
		// bl_oqty and vm_qty are clamped at zero. The m_qty and quantity sums built here are not
		// clamped.
		row.setNumeric(key, NumberUtils.add(DataRowUtils.getNumericOrDef(row, key,
				BigDecimal.ZERO), qty));

		if (Arrays.asList(new String[] { "bl_qtys", "bl_oqty", "vm_qty" }).contains(key)
				&& NumberUtils.less(row.getNumeric(key), BigDecimal.ZERO)) {
			row.setNumeric(key, BigDecimal.ZERO);
		}
	}

	/**
	 * Combines the listed column values through BsUtils.getKey with no prefix. Equal values give
	 * equal keys for the grouping maps.
	 */
	private String getKey(DataRow row, String[] keys) {
		return getKey(row, keys, "");
	}

	private String getKey(DataRow row, String[] keys, String prefix) {
		return prefix + BsUtils.getKey(row, keys);
	}

	/**
	 * Returns a blank string instead of null for missing keys, which keeps the StringUtils blank
	 * tests and key building simple.
	 */
	private String getStringOrDefaultBlank(final DataRow dataRow, final String columnCode) {
		return DataRowUtils.getStringOrDef(dataRow, columnCode, "");
	}

}
