/*
 * Issues stock to production orders one scanned LPN at a time. A check phase confirms the order,
 * the material line and the LPN stock, and builds up one shared, mutable params row. A save phase
 * may split the LPN, updates stock, writes the order's LPN record, and then updates the order
 * quantities, queues and logs. Each step reads keys that earlier steps wrote, for example
 * mtrl_code, lpn_id and old_lpn_qty from the LPN checks. So checkStepSelectPmnCode must run before
 * the LPN checks, and checkStepScanLpnCommon must run before saveByLpnForSeqLpn. Pallet LPNs go
 * through the same single-LPN check and save once for each child row.
 */
package com.renvevex.ims.common.service.wms.billmpmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;

import java.math.BigDecimal;
import java.util.List;

/**
 * checkHelper, masterDaoHelper, messageHelper and the other helpers are not declared here, so they
 * come from the parent class chain.
 */
public class WmsMnProdByLpnService extends WmsSwhDevByLpnService {

	/**
	 * Key under which the material detail table is put in result rows; PdaUtils also uses it to
	 * copy that table's first row into params.
	 */
	private static final String WMS_MN_MTRL_DT_TABLE = "wms_mn_mtrl_dt_table";

	/**
	 * 第三通道检查入库API
	 * 
	 * @param checkParams 检查参数行
	 * @return
	 */
	public DataRow checkByLpnForThird(DataRow checkParams) {
		// 默认检查用户仓库权限
		checkParams.setString("is_check_user_store_power",
				DataRowUtils.getStringOrDef(checkParams, "is_check_user_store_power", "y"));

		// Defaults to "y" when the caller sent nothing; checkStepScanLpnForSeqLpn reads it to
		// decide whether to run the LPN lock checks.
		checkParams.setString("is_check_lpn_lock_type",
				DataRowUtils.getStringOrDef(checkParams, "is_check_lpn_lock_type", "y"));
		// As with the two flags above, only a value the caller did not send is defaulted, so an
		// explicit value is kept.
		checkParams.setString("is_skip_rec_check", DataRowUtils.getStringOrDef(checkParams, "is_skip_rec_check", "n"));

		// Later keys are set on this copy. The caller's row keeps only the three defaults above,
		// which is why the not_allow_split test below still sees the caller's original input.
		DataRow params = DataRowImpl.create();
		params.addAll(checkParams);
		// 必填单号信息和lpn信息
		checkHelper.checkParams(params, new String[] { "org_code", "pmn_code", "is_skip_over", "lpn" }, 3L);
		// 是否跳至下一生产单号
		if ("y".equals(params.getString("is_skip_over"))) {
			// 去除入参中的is_skip_over
			params.remove("is_skip_over");
			// 设置over_flag
			params.setString("over_flag", "y");
			// 默认不允许拆分
			if (checkParams.notExists("not_allow_split"))
				params.setString("not_allow_split", "y");
		}
		// These keys are added as null rather than left missing, so later lookups that expect them
		// find a key.
		if (params.notExists("store_code"))
			params.setNull("store_code");
		if (params.notExists("storesub_code"))
			params.setNull("storesub_code");

		// 显示全部
		params.setString("show_all", "y");
		// 默认值
		if (params.notExists("ob_rute"))
			params.setString("ob_rute", "mtrl_code");

		// 检查选择生产单号
		checkStepSelectPmnCode(params);

		// When the order has material lines, the first line's columns are copied into params so
		// the material check can use them.
		DataTable mtrlDtTable = getWmsMnProdMtrlDtTable(params);
		if (mtrlDtTable.isNotEmpty()) {
			// With no material lines nothing is copied, and checkStepSelectMtrlTableCommon gets
			// the empty table.
			PdaUtils.setFirstRowToParams(mtrlDtTable, WMS_MN_MTRL_DT_TABLE, params);
		}

		// 检查选择物料
		checkStepSelectMtrlTableCommon(params, mtrlDtTable);

		// 检查拣货对方lpn
		if (params.existsAndNotEmpty("ext_lpn")) {
			// Runs only when an ext_lpn with a value was sent; otherwise no counterpart LPN is
			// checked.
			checkStepScanExtLpn(params);
		}

		// 解析lpn
		params.setString("lpn_qrcode", params.getString("lpn"));
		// Decodes lpn_qrcode into scan fields such as scan_lpn and scan_lpn_type, which the branch
		// below reads.
		analysisLpnQrcode(params);

		// 托盘非序列lpn
		if (2 == params.getInt("scan_lpn_type")) {
			// A pallet LPN (type 2) must come with the chosen child lpn_id, its quantity and the
			// confirm flag, because no interactive confirm step runs on this path.
			checkHelper.checkParams(params, new String[] { "lpn_id", "select_out_qty", "pack_lpn_out_flag" }, 3L);
			// With both select_lpn_id and select_out_qty present, checkStepScanLpnCommon does not
			// take its early return and goes on to checkStepScanLpnAfter.
			params.setString("select_lpn_id", params.getString("lpn_id"));
		}

		// 检查扫描lpn
		checkStepScanLpnCommon(params);

		// Returns the enriched copy. The caller passes it to the save methods.
		return params;
	}

	/**
	 * 第三通道保存入库API
	 * 
	 * @param params 保存参数行
	 */
	@MasterTransactional
	public void saveByLpnForThird(DataRow params) {
		// 检查参数信息
		checkHelper.checkParams(params, new String[] { "opt_src_type", "evt_code" }, 3L);
		// 执行保存
		saveByLpnForSeqLpn(params);
	}

	/**
	 * 第三方保存入库API
	 * 
	 * @param params 保存参数行
	 */
	@MasterTransactional
	public void saveRcvByLpnForThird(DataRow params) {
		// Builds the save input from an LPN record already linked to an order, not from a new
		// scan, so org and order come from that record.
		DataRow saveParams = DataRowImpl.create();
		saveParams.addAll(params);
		// LPN信息
		DataRow bsMnLpnRow = checkHelper.checkData("bs_mn_lpn", saveParams, 1L);
		// LPN库存
		DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", bsMnLpnRow, 1L);
		// 组织代码和生产单号
		saveParams.setString("org_code", bsMnLpnRow.getString("org_code"));
		// The LPN record's mn_code becomes pmn_code so the wms_mn lookup below finds the order.
		saveParams.setString("pmn_code", bsMnLpnRow.getString("mn_code"));

		// 生产单数据
		DataRow wmsMnRow = checkHelper.checkData("wms_mn", saveParams, 8193L);
		// 设置pmn_type和phase_code
		saveParams.setInt("pmn_type", wmsMnRow.getInt("pmn_type"));
		// The phase code is taken from the order; it decides which strategy value allows
		// over-range picking.
		saveParams.setString("phase_code", wmsMnRow.getString("phase_code"));

		// 事件类型
		saveParams.setString("evt_code", "EVT_WMS00016");
		// 触发类型
		saveParams.setInt("doc_src_type", 1);
		// 生产单类型
		saveParams.setInt("mn_src_type", 1);
		// 单据类型
		saveParams.setString("trx_type", "BS0039");
		// 操作数据来源
		saveParams.setInt("opt_src_type", 11);

		// 需要传递事件和操作数据来源
		if (params.existsAndNotEmpty("evt_code"))
			saveParams.setString("evt_code", params.getString("evt_code"));
		// The caller's event and source values, when given, replace the defaults set just above.
		if (params.existsAndNotEmpty("opt_src_type"))
			saveParams.setInt("opt_src_type", params.getInt("opt_src_type"));

		// 是否加入入库作业队列
		saveParams.setString("is_wrqueue", "y");

		// 默认不允许超量领料
		saveParams.setString("is_mp_over_range", "n");
		// The strategy value is tested for 2 when a phase code exists and for 1 otherwise. For
		// example, a value that contains only 1 gives "y" only for an order without a phase code.
		String allowOverRangeValue = wmsStrategyService.getAllMpOverRangeStrategy(saveParams, null, null);
		// 根据生产环节获取策略是否可以超量领料
		if (saveParams.existsAndNotEmpty("phase_code")) {
			if (BsUtils.includeElement(allowOverRangeValue, new Object[] { 2 })) {
				saveParams.setString("is_mp_over_range", "y");
			}
		}
		// 不根据生产环节，该策略是否可以超量领料
		else {
			if (BsUtils.includeElement(allowOverRangeValue, new Object[] { 1 })) {
				saveParams.setString("is_mp_over_range", "y");
			}
		}

		// 设置批号、物料、品质状态、lpn和lpn id等库存属性
		saveParams.setString("erp_lotno", bsLpnStockRow.getString("erp_lotno"));
		saveParams.setString("lotno", bsLpnStockRow.getString("lotno"));
		saveParams.setString("sku_code", bsLpnStockRow.getString("sku_code"));
		saveParams.setString("store_code", bsLpnStockRow.getString("store_code"));
		saveParams.setString("lpn", bsLpnStockRow.getString("lpn"));
		saveParams.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
		saveParams.setObject("qlty_stat", bsLpnStockRow.getObject("qlty_stat"));
		saveParams.setString("vm_store_code", wmsMnRow.getString("vm_store_code"));
		saveParams.setObject("storeloc_code", bsLpnStockRow.getObject("storeloc_code"));
		// The quantity is the initial LPN quantity minus bk_qty; for example 100 - 30 = 70.
		saveParams.setNumeric("lpn_qty",
				bsMnLpnRow.getNumeric("lpn_init_qty").subtract(bsMnLpnRow.getNumeric("bk_qty")));
		saveParams.setObject("wms_mn_row", wmsMnRow);
		saveParams.setString("mtrl_code", bsMnLpnRow.getString("mtrl_code"));
		saveParams.setString("mn_code", bsMnLpnRow.getString("mn_code"));
		// 查询生产单明细数据
		List<DataRow> mpMtrlDtList = getWmsMnMpMtrlDtTableByMtrlCode(saveParams);

		// Queues and logs the receipt using the order's material lines for this material.
		addRcvBsQueueAndLogByMn(saveParams, bsMnLpnRow, mpMtrlDtList);
	}

	/**
	 * 【选择生产单号】
	 * 
	 * @param params 生产单号信息
	 */
	public void checkStepSelectPmnCode(DataRow params) {
		// Forces order type 1 before the wms_mn check; scanLpnFindMn also looks only for type 1
		// orders.
		params.setInt("pmn_type", 1);
		// The current user's code is put in params so the checks that follow can read it.
		params.setString("user_code", requestHelper.getUser().getUserCode());
		// 检查当前组织是否是有效组织
		checkHelper.checkData("ims_org", params, 1L);
		// 生产单数据
		DataRow wmsMnRow = checkHelper.checkData("wms_mn", params, 1057281L);

		// 设置阶段代码、生产单号、参考单号、客户、供应商、货主、加工类型和领料装箱处理规则代码
		params.setString("phase_code", wmsMnRow.getString("phase_code"));
		// The order number is stored both as mn_code and as ref_code; later steps look the order
		// up by either key.
		params.setString("mn_code", wmsMnRow.getString("pmn_code"));
		params.setString("ref_code", wmsMnRow.getString("pmn_code"));
		// Missing parties fall back to the helper's default instead of staying absent.
		params.setString("cust_code", getStringOrDefaultBlank(wmsMnRow, "cust_code"));
		params.setString("prod_code", getStringOrDefaultBlank(wmsMnRow, "prod_code"));
		params.setString("sup_code", getStringOrDefaultBlank(wmsMnRow, "sup_code"));
		// These order settings are read by the LPN and material checks that follow.
		params.setInt("mo_omtrl_type", wmsMnRow.getInt("mo_omtrl_type"));
		params.setInt("fl_rule", wmsMnRow.getInt("fl_rule"));
	}

	/**
	 * 【拉取首个生产单】
	 * @param params
	 *            LPN信息
	 * @return
	 */
	@Override
	public DataRow scanLpnFindMn(DataRow params) {
		// 解析lpn
		params.setString("lpn_qrcode", params.getString("scan_lpn_find_pmn_code"));
		// Extracts the plain LPN from the scanned code; both queries bind it as :lpn.
		String lpn = bsIdQrcodeService.getLpn(params);
		params.setString("lpn", lpn);

		// 按生产单LPN记录查找生产单
		StringBuilder query = new StringBuilder();
		// min() picks the lowest matching order number when several match, so the result does not
		// depend on row order.
		query.append("select min(a.pmn_code) pmn_code\n");
		query.append("from wms_mn a\n");
		query.append("  where a.pmn_type=1\n");
		query.append("  and a.pmn_audit_stat=2 \n");
		// 要求该LPN存在于生产单的LPN记录中
		query.append("and exists(\n");
		query.append("  select 1 from bs_mn_lpn x where a.org_code=x.org_code and a.pmn_code=x.mn_code and x.lpn=:lpn\n");
		// 只查询最近180天出库的记录
		params.setDate("mn_out_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		query.append("  and x.org_code=:org_code and x.mn_out_date>:mn_out_date\n");
		query.append(")\n");
		DataRow oneRow = masterDaoHelper.selectOne(query.toString(), params);
		// 数据存在且不为空
		if (oneRow != null && oneRow.existsAndNotEmpty("pmn_code")) {
			// The query returns only pmn_code, so org_code is added for the caller.
			oneRow.setString("org_code", params.getString("org_code"));
			return oneRow;
		}

		// Fallback: any audited type-1 order with a material line for a material held in this
		// LPN's stock, not counting stock rows whose lock type is 3.
		query = new StringBuilder();
		query.append("with tmp_mtrl as (\n");
		query.append("select org_code,mtrl_code\n");
		query.append("from bs_lpn_stock a\n");
		query.append("where org_code=:org_code\n");
		query.append("and lpn=:lpn and lpn_lock_type<>3\n");
		query.append(")\n");
		query.append("select min(a.pmn_code) pmn_code\n");
		query.append("from wms_mn a\n");
		query.append("where a.pmn_type=1\n");
		query.append("and a.pmn_audit_stat=2\n");
		query.append("and exists(\n");
		query.append("select 1\n");
		query.append("from bs_mn_mtrl x,tmp_mtrl y\n");
		query.append("where x.org_code=y.org_code and x.mtrl_code=y.mtrl_code\n");
		query.append("and a.org_code=x.org_code and a.pmn_code=x.mn_code)\n");

		DataRow wmsMnRow = masterDaoHelper.selectOne(query.toString(), params);
		if (wmsMnRow == null || wmsMnRow.notExistsOrIsEmpty("pmn_code")) {
			// Neither query found an order, so the scan fails with a message.
			throw new BusinessException(messageHelper.get("wms.msg.0050"));
		}
		wmsMnRow.setString("org_code", params.getString("org_code"));
		return wmsMnRow;
	}

	/**
	 * 【获取生产单物料表数据】
	 * 
	 * @param params 生产单号和专案
	 * @return
	 */
	public DataRow getWmsMnProdMtrlDt(DataRow params) {
		// The table is filtered in place by the user's material rights before it is wrapped in the
		// result row.
		DataTable dataTable = getWmsMnProdMtrlDtTable(params);
		DataRow result = DataRowImpl.create();

		// 根据用户权限过滤物料
		filterMtrlDtByUserPower(params, dataTable);
		result.setObject(WMS_MN_MTRL_DT_TABLE, dataTable);
		return result;
	}
	
	/**
	 * 【获取生产单物料表】
	 * 
	 * @param params 生产单号
	 * @return
	 */
	public DataTable getWmsMnProdMtrlDtTable(DataRow params) {
		// Production orders load their material lines through the parent's order-material lookup.
		return getWmsMnMtrlDtTableByMnProd(params);
	}

	/**
	 * 【选择物料】
	 * 
	 * @param params 生产单据、sku、物料代码和批号信息
	 */
	public void checkStepSelectMtrlTable(DataRow params) {
		// The table lookup is keyed by ref_code, so it is copied from mn_code first.
		params.setString("ref_code", params.getString("mn_code"));
		DataTable mtrlDtTable = getWmsMnProdMtrlDtTable(params);
		// 检查选择物料
		checkStepSelectMtrlTableCommon(params, mtrlDtTable);
	}

	/**
	 * 【扫描lpn】
	 * 
	 * @param params 扫描lpn信息
	 */
	public void checkStepScanLpn(DataRow params) {
		// 解析lpn
		analysisLpnQrcode(params);

		// 根据lpn类型走不同的检查
		if (2 == params.getInt("scan_lpn_type")) {
			// Pallet LPNs return here and skip the standard checks; they run later, for each
			// child, during save.
			checkStepScanLpnForPackLpn(params);
			return;
		}
		checkStepScanLpnCommon(params);
	}

	/**
	 * 【选择lpn明细】
	 * 
	 * @param params 选择lpn信息
	 */
	public void checkStepSelectLpnStockTable(DataRow params) {
		// Only the first row of the chosen table is used.
		DataRow selectRow = params.getObject("bs_lpn_stock_table", DataTable.class).get(0);
		params.setString("select_lpn_id", selectRow.getString("lpn_id"));
		params.setString("lpn_id", selectRow.getString("lpn_id"));
		checkStepScanLpnCommon(params);
	}

	/**
	 * 【扫描标准lpn】
	 * 
	 * @param params 扫描lpn信息
	 */
	public void checkStepScanLpnCommon(DataRow params) {
		// 检查非托盘码lpn
		checkStepScanLpnForSeqLpn(params);

		// A custom check hook runs after the base LPN checks and before the follow-up step.
		checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsCheckForMnApi(params));

		// 检查完成，选择lpn明细后的逻辑
		if (params.existsAndNotEmpty("select_lpn_id") && params.notExists("select_out_qty")) {
			// A detail row was picked but no quantity was given yet, so the follow-up step is put
			// off until a quantity is sent.
			return;
		}
		// Runs the follow-up step once the LPN has passed every check above.
		checkStepScanLpnAfter(params);
	}

	/**
	 * 【扫描托盘非序LPN】
	 * 
	 * @param params 扫描lpn信息
	 */
	private void checkStepScanLpnForPackLpn(DataRow params) {
		// Loads the pallet's child stock rows; they are stored only after the user confirms.
		DataTable lpnStockTable = checkStepScanLpnForPackLpnCommon(params);

		// 必须先检查一遍，是否满足不允许拆托盘出库条件
		if (isAllSeqLpn(params)) {
			// 未确认拆托盘出库时，要求用户确认
			if (params.notExistsOrIsEmpty("pack_lpn_out_flag") || "n".equals(params.getString("pack_lpn_out_flag"))) {
				// If the flag is missing or "n", the client is asked to confirm breaking the
				// pallet. Any other value goes on and marks the row as ready to save.
				throw new ClientConfirmException("pack_lpn_out_flag", messageHelper.getAsFormat("wms.msg.0954",
						params.getString("scan_lpn")));
			}
			params.setObject("bs_lpn_stock_table", lpnStockTable);
			params.setString("is_save", "y");
		}
	}

	/**
	 * 【扫描非序lpn或标准lpn】
	 * 
	 * @param params 扫描lpn信息行
	 */
	private void checkStepScanLpnForSeqLpn(DataRow params) {
		// The check flags go in a separate row so the check_type mask never ends up in params.
		DataRow lpnStockCheckDataRow = DataRowImpl.create();
		lpnStockCheckDataRow.setString("org_code", params.getString("org_code"));
		lpnStockCheckDataRow.setString("lpn", params.getString("lpn"));
		if (params.existsAndNotEmpty("lpn_id")) {
			lpnStockCheckDataRow.setString("lpn_id", params.getString("lpn_id"));
		}
		// 检查基础项
		lpnStockCheckDataRow.setLong("check_type", 1749304321L);

		// 是否检查复检状态
		if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_rc", "y"))) {
			// Adds one more flag bit to the base mask when the recheck check is on.
			lpnStockCheckDataRow.setLong("check_type",
					lpnStockCheckDataRow.getLong("check_type") | 0x100000000L);
		}

		// 是否检查保质期超期数据
		if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_msd", "y"))) {
			// Adds two more flag bits when the shelf-life check is on.
			lpnStockCheckDataRow.setLong("check_type",
					lpnStockCheckDataRow.getLong("check_type") | 0x4000000000L | 0x10000000000L);
		}

		// 将所有的组织检查都加上
		this.addValidationForBsLpnStock(params, lpnStockCheckDataRow);

		// 检查lpn库存
		lpnStockCheckDataRow.setString("lpn", params.getString("scan_lpn"));
		// The lpn key is set to the decoded scan_lpn, replacing the raw value copied above, before
		// the stock check runs.
		DataRow lpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(lpnStockCheckDataRow);

		// 记录原lpn数量和id
		params.setObject("old_lpn_qty", lpnStockRow.getObject("lpn_qty"));
		// Keeps the LPN's quantity and id as they were before any split; the save step compares
		// against them.
		params.setObject("old_lpn_id", lpnStockRow.getObject("lpn_id"));

		// These values from the stock row replace any caller values; the bs_mtrl check below reads
		// mtrl_code from params.
		params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
		params.setString("lpn_id", lpnStockRow.getString("lpn_id"));

		// 校验塔灯的数据
		if (!checkTowerAndLightShelfLockData(params)) {
			// 是否检查锁定状态
			if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_lpn_lock_type", "y"))) {
				// 检查lpn锁定状态
				lpnStockCheckDataRow.setLong("check_type", 8589934593L);
				// Reuses the same row but with a different, lock-only mask that replaces the
				// earlier bits. It runs only when the tower-light check returns false.
				bsLpnStockService.checkBsLpnStockAttributeByLpn(lpnStockCheckDataRow);
			}
		}

		// 判断lpn是否在生产单所在的仓库
		checkIsInMnStore(params, lpnStockRow);

		// 检查lpn的仓库和子库
		checkStoreCodeAndStoresubCode(params, lpnStockRow);

		// 设置lpn数量为选择或拆分出库数量
		if (params.exists("select_out_qty"))
			lpnStockRow.setNumeric("lpn_qty", params.getNumeric("select_out_qty"));
		// Set after select_out_qty, so a split quantity wins when both are sent.
		if (params.exists("split_out_qty"))
			lpnStockRow.setNumeric("lpn_qty", params.getNumeric("split_out_qty"));

		// 物料是否有效
		DataRow mtrlRow = checkHelper.checkData("bs_mtrl", params, 0L);
		if (mtrlRow == null || mtrlRow.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0918",
					lpnStockRow.getString("lpn"),
					lpnStockRow.getString("mtrl_code"), lpnStockRow.getString("org_code")));
		}
		// 设置pda值
		params.setString("is_use_sku", mtrlRow.getString("is_use_sku"));

		// 是否检查复检状态
		if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_rc", "y"))) {
			// 复检lpn数据
			checkNotRcData(params, lpnStockRow);
		} else {
			// When recheck checking is off, the recheck data is still copied into params.
			setRcDataInParams(params, lpnStockRow);
		}

		// 检查安全保质期数据
		// 是否检查保质期超期数据
		if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_msd", "y"))) {
			// 判断安全保质期状态
			checkMsdOverDueData(lpnStockRow);
		}

		// 检查锁定状态
		if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_lpn_lock_type", "y"))) {
			// Stock lock checks follow the same is_check_lpn_lock_type switch as the check above.
			checkTsLockData(lpnStockRow);
		}

		// 检查erp批号
		checkErpLotnoData(params, lpnStockRow);
		// 检查外部lpn与lpn的关系
		checkExtLpnAndLpnRalation(params, lpnStockRow);
		// 判断扫描的物料是否在生产单物料明细中
		checkMnMtrlExists(params, lpnStockRow);

		// 查询生产单明细数据
		List<DataRow> mpMtrlDtList = getWmsMnMpMtrlDtTableByMtrlCode(params);
		// 比较sku和lotno关系
		checkLpnSkuAndLotno(mpMtrlDtList, params, lpnStockRow);

		// 根据生产单选定的推荐策略，判断当前lpn是否满足推荐策略
		checkLpnByMnRecommendValid(params, lpnStockRow);
	}

	/**
	 * 【保存】
	 * 
	 * @param params lpn信息
	 */
	@MasterTransactional
	public void saveByLpnForPackLpn(DataRow params) {
		// The pallet's child rows were stored by checkStepScanLpnForPackLpn after confirmation.
		DataTable lpnStockTable = params.getObject("bs_lpn_stock_table", DataTable.class);
		// 按散货和先进先出对明细排序
		List<DataRow> bulkList = bsLpnStockService.orderByBulkAndFifoForPackLpnStockData(lpnStockTable, params);

		// 逐条检查并保存，最后一条标记last_index
		int index = 1;
		// Each child is checked again and saved in bulk-then-FIFO order.
		for (DataRow row : bulkList) {
			// For 3 rows, index is 1, 2 and 3, so last_index is set just before the third row's
			// checks and save.
			if (index == bulkList.size()) {
				params.setString("last_index", "y");
			}
			index++;
			// Each pass points params at one child LPN before rerunning the checks.
			params.setString("lpn_id", row.getString("lpn_id"));
			params.setString("lpn", row.getString("lpn"));

			// 再次执行检查，内部出错就是直接报错了，不考虑数据一半操作
			this.checkStepScanLpnCommon(params);
			// 执行保存
			this.saveByLpnForSeqLpn(params);
		}

		// 移除保存之后的临时变量
		params.remove("bs_lpn_stock_table");
		// These light-off keys are written by saveByLpnForSeqLpn for each child and are removed
		// once the loop ends.
		params.remove("light_off_lpn_id");
		params.remove("light_off_storeloc_code");
		params.remove("light_off_store_code");
	}

	/**
	 * 【保存】检查所有信息阶段共用
	 * 
	 * @param params lpn信息
	 */
	public void checkBeforeSaveForSeqLpn(DataRow params) {
		// 选择单据
		checkStepSelectPmnCode(params);
		// 检查拣货对方lpn
		if (params.existsAndNotEmpty("ext_lpn")) {
			// Same counterpart LPN check as the check API, applied only when ext_lpn has a value.
			checkStepScanExtLpn(params);
		}

		// 再次执行检查，内部出错就是直接报错了，不考虑数据一半操作
		this.checkStepScanLpnCommon(params);
	}

	/**
	 * 【保存】标准lpn
	 * 
	 * @param params lpn信息
	 */
	@MasterTransactional
	public void saveByLpnForSeqLpn(DataRow params) {
		// 获取原操作次数
		long oldOptTimes = this.getMtrlOptFgOptTimes(params);

		// Unlocking uses a-prefixed key names, so a separate row is built for it.
		DataRow comParams = DataRowImpl.create();
		comParams.setString("aorg_code", params.getString("org_code"));
		comParams.setString("alpn_id", params.getString("lpn_id"));
		// 解锁动态塔灯物料lpn
		wmsTsHdCustomService.releaseDynamicTsLpn(comParams);

		// 获取原lpn库存
		DataRow oldBsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);
		// 自动选择msd物料数据
		autoOperateMsdMtrl(params, oldBsLpnStockRow);
		// 记录需灭灯的lpn和货位
		params.setString("light_off_lpn_id", oldBsLpnStockRow.getString("lpn_id"));
		// Records where the light must go off; the pallet save later removes these keys.
		params.setString("light_off_storeloc_code", oldBsLpnStockRow.getString("storeloc_code"));
		params.setString("light_off_store_code", oldBsLpnStockRow.getString("store_code"));

		// 操作来源
		if (params.notExistsOrIsEmpty("opt_src_type"))
			params.setInt("opt_src_type", 11);

		// 默认，选择的lpn为当前保存lpn，最终的出库数量为lpn_qty
		String finalLpnId = params.getString("lpn_id");
		// By default the whole LPN quantity found during the check is issued, with no split.
		BigDecimal finalOutQty = params.getNumeric("old_lpn_qty");

		// 存在拆分出库
		if (params.existsAndNotNull("split_out_qty")) {
			finalOutQty = params.getNumeric("split_out_qty");
			// A split creates or picks another LPN id for the split quantity, and that id is
			// issued instead.
			finalLpnId = saveBySplitLpn(params, finalOutQty);
		}

		// 选择数量不大于lpn数量
		if (!params.existsAndNotNull("split_out_qty") && params.existsAndNotNull("select_out_qty")
				&& params.getNumeric("old_lpn_qty").compareTo(params.getNumeric("select_out_qty")) >= 0) {
			// Used only when there is no split and the chosen quantity does not exceed the LPN's.
			// For example, old 50 and chosen 20 issues 20 from a split LPN; chosen 60 skips this
			// and issues the whole 50.
			finalOutQty = params.getNumeric("select_out_qty");
			finalLpnId = saveBySplitLpn(params, finalOutQty);
		}
		DataRow saveParams = DataRowImpl.create();

		// Only keys with non-blank values are copied, so blank inputs do not overwrite values set
		// later.
		BsUtils.copyNotBlankValue(params, saveParams,
				new String[] { "org_code", "old_lpn_id", "old_lpn_qty", "ext_lpn", "new_lpn", "new_lpn_type",
						"pack_lpn_out_flag", "mn_code", "main_code", "phase_code",
						"sel_sku_code", "sel_lotno", "pmn_type","pmn_code","max_need_qty","last_index","scan_lpn",
						"is_all_seq_lpn"});

		this.setPdaDataToSaveParams(params, saveParams);

		// 生产单数据
		DataRow wmsMnRow = checkHelper.checkData("wms_mn", saveParams, 1L);
		// Later update steps read the order from saveParams instead of querying it again.
		saveParams.setObject("wms_mn_row", wmsMnRow);
		// The stock lookup below must find the LPN actually issued, which may be the split one.
		saveParams.setString("lpn_id", finalLpnId);
		// 获取lpn库存
		DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", saveParams, 1L);
		saveParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));

		// 将要出库的lpn关系设置进去
		if (!finalLpnId.equals(params.getString("old_lpn_id"))) {
			// After a split, the LPN relation and quantity refer to the split LPN instead of the
			// scanned one.
			saveParams.setString("old_lpn_id", finalLpnId);
			saveParams.setNumeric("old_lpn_qty", bsLpnStockRow.getNumeric("lpn_qty"));
		}
		saveParams.setNumeric("lpn_qty", finalOutQty);
		// Gives the issued quantity back to the caller.
		params.setNumeric("final_lpn_qty",finalOutQty);

		// 事件类型
		saveParams.setString("evt_code", "EVT_WMS00016");
		// 触发类型
		saveParams.setInt("doc_src_type", 1);
		// 生产单类型
		saveParams.setInt("mn_src_type", 1);
		// 单据类型
		saveParams.setString("trx_type", "BS0039");
		// 操作数据来源
		saveParams.setInt("opt_src_type", 11);

		// 需要传递事件和操作数据来源
		if (params.existsAndNotEmpty("evt_code"))
			saveParams.setString("evt_code", params.getString("evt_code"));
		// As in the third-party save, caller event and source values replace the defaults.
		if (params.existsAndNotEmpty("opt_src_type"))
			saveParams.setInt("opt_src_type", params.getInt("opt_src_type"));

		// rcv_type为2的生产单不加入作业队列
		saveParams.setString("is_wrqueue", wmsMnRow.getInt("rcv_type") == 2
				? "n"
				: "y");

		// 设置出库质检属性
		this.setIsOutQcAttr(saveParams);

		// 是否允许退料
		saveParams.setString("is_allow_back", "n");
		// Same rule as over-range: value 2 counts when a phase code exists, value 1 when it does
		// not.
		String allowBackMtrlRangeValue = wmsStrategyService.getAllAllowBackMtrlRangeStrategy(saveParams, null, null);
		// 根据生产环节获取策略是否允许退料
		if (saveParams.existsAndNotEmpty("phase_code")) {
			if (BsUtils.includeElement(allowBackMtrlRangeValue, new Object[] { 2 })) {
				saveParams.setString("is_allow_back", "y");
			}
		}
		// 不根据生产环节，该策略是否允许退料
		else {
			if (BsUtils.includeElement(allowBackMtrlRangeValue,
					new Object[] { 1 })) {
				saveParams.setString("is_allow_back", "y");
			}
		}

		// 默认不允许超量领料
		saveParams.setString("is_mp_over_range", "n");
		// is_mp_over_range is worked out after is_allow_back, from the same phase-code test.
		String allowOverRangeValue = wmsStrategyService.getAllMpOverRangeStrategy(saveParams, null, null);
		// 根据生产环节获取策略是否可以超量领料
		if (saveParams.existsAndNotEmpty("phase_code")) {
			if (BsUtils.includeElement(allowOverRangeValue, new Object[] { 2 })) {
				saveParams.setString("is_mp_over_range", "y");
			}
		}
		// 不根据生产环节，该策略是否可以超量领料
		else {
			if (BsUtils.includeElement(allowOverRangeValue, new Object[] { 1 })) {
				saveParams.setString("is_mp_over_range", "y");
			}
		}
		
		// Stock and LPN tree are updated before the order LPN record is written from the same
		// stock row.
		this.updateBsLpnStockDtoAndLpnTree(saveParams, bsLpnStockRow);

		// 增加生产单据批表
		DataRow bsMnLpnRow = this.addBsMnLpnDto(saveParams, bsLpnStockRow);

		// 增加复检历史记录
		this.addBsRcLpnList(params, bsMnLpnRow, bsLpnStockRow);
		// 增加唯一码记录
		this.addBsMnSnTreeList(bsMnLpnRow);

		// 更新生产单执行数量和状态
		this.updateWmsMnDtoForMnProd(saveParams);
		
		// 返回扫描lpn
		params.setString("final_scan_lpn", bsLpnStockRow.getString("lpn"));
		// Passes back whatever the order update put under not_success_row.
		params.setObject("not_success_row",saveParams.getObject("not_success_row"));
		// Need 100 and issued 60 gives "n"; need 60 and issued 60 gives "y".
		if(params.getNumeric("max_need_qty").compareTo(finalOutQty)>0) {
			params.setObject("cur_mtrl_mp_stat","n");
		}else {
			params.setObject("cur_mtrl_mp_stat","y");
		}
		
		// 设置批号、物料、品质状态、lpn和lpn id等库存属性
		saveParams.setString("erp_lotno", bsLpnStockRow.getString("erp_lotno"));
		// These stock attributes are set only after the update and insert steps above, just before
		// queueing and logging.
		saveParams.setString("lotno", bsLpnStockRow.getString("lotno"));
		saveParams.setString("sku_code", bsLpnStockRow.getString("sku_code"));
		saveParams.setString("store_code", bsLpnStockRow.getString("store_code"));
		saveParams.setString("lpn", bsLpnStockRow.getString("lpn"));
		saveParams.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
		saveParams.setObject("qlty_stat", bsLpnStockRow.getObject("qlty_stat"));
		saveParams.setString("vm_store_code", wmsMnRow.getString("vm_store_code"));
		saveParams.setObject("storeloc_code", bsLpnStockRow.getObject("storeloc_code"));
		
		// Copied only when non-blank, so the queue step sees it only if the caller sent it.
		BsUtils.copyNotBlankValue(params, saveParams,
				new String[] { "max_over_need_qty" });

		// 批量保存数据队列、日志
		this.addBsQueueAndMtrlTranAndLogByMn(saveParams, bsMnLpnRow);
		// Custom save hook runs after the queue and log rows are written.
		checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsSaveForMnApi(saveParams));
		// 保存物料操作次数
		saveParams.setObject("old_opt_times", oldOptTimes);
		// The count read at the very start is used, from before any change in this save.
		this.saveBsMtrlOptFgDto(saveParams);

		// 获取当前的物料信息
		DataRow mtrlRow = checkHelper.checkData("bs_mtrl", bsLpnStockRow, 1L);
		// Passes back the final material and batch for display.
		params.setString("final_mtrl_code", mtrlRow.getString("mtrl_code"));
		params.setString("final_mtrl_name", mtrlRow.getString("mtrl_name"));
		params.setString("final_mtrl_desc", mtrlRow.getString("mtrl_desc"));
		params.setString("final_lotno", bsLpnStockRow.getString("lotno"));
		params.setString("final_sku_code", bsLpnStockRow.getString("sku_code"));
		params.setString("is_use_sku", mtrlRow.getString("is_use_sku"));
	}
	
	
}
