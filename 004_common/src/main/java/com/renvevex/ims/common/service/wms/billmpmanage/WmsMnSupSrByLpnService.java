/*
 * Validates and records supplier-linked outbound shipments, where a handheld scans an LPN against
 * a source document that is forced to pmn_type 4. checkByLpnForThird and checkBeforeSaveForSeqLpn
 * run the same chain: checkStepSelectPmnCode loads the document, then checkStepScanLpnCommon calls
 * checkStepScanLpnForSeqLpn to validate the LPN. The save path goes through saveByLpnForSeqLpn,
 * which may split the LPN and then writes stock, the document's LPN record, material and document
 * quantities, queue and log. Pack LPNs are checked once, and saveByLpnForPackLpn then repeats
 * check and save for each child LPN. Every step shares one mutable params row, and the check steps
 * write lpn_id, old_lpn_id, old_lpn_qty and sup_code, which the save reads.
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
import com.renvevex.ims.fa.web.annotation.MasterTransactional;

import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class WmsMnSupSrByLpnService extends WmsSwhDevByLpnService
{

	/**
	 * Key under which the material detail table, or its first row, is placed in params or in a
	 * result row.
	 */
	private static final String WMS_MN_MTRL_DT_TABLE = "wms_mn_mtrl_dt_table";

	/**
	 * Runs the full check chain and returns the enriched params row. Checks org_code, pmn_code,
	 * is_skip_over and lpn with level 3. When is_skip_over is "y", it is replaced by over_flag
	 * "y", and not_allow_split defaults to "y" unless the caller set it.
	 */
	public DataRow checkByLpnForThird(DataRow checkParams) {
		// These three defaults are written onto the caller's row itself, so they are present both
		// there and in the copy built below.
		checkParams.setString("is_check_user_store_power",
				DataRowUtils.getStringOrDef(checkParams, "is_check_user_store_power", "y"));
		checkParams.setString("is_check_lpn_lock_type",
				DataRowUtils.getStringOrDef(checkParams, "is_check_lpn_lock_type", "y"));
		checkParams.setString("is_skip_rec_check",
				DataRowUtils.getStringOrDef(checkParams, "is_skip_rec_check", "n"));

		// Every key the later steps add goes into this separate row, and this row is returned.
		DataRow params = DataRowImpl.create();
		params.addAll(checkParams);
		checkHelper.checkParams(params, new String[] { "org_code", "pmn_code", "is_skip_over", "lpn" }, 3);
		if ("y".equals(params.getString("is_skip_over"))) {
			params.remove("is_skip_over");
			params.setString("over_flag", "y");
			if (checkParams.notExists("not_allow_split")) {
				params.setString("not_allow_split", "y");
			}
		}
		// Makes store_code and storesub_code present with a null value when the caller omitted
		// them.
		if (params.notExists("store_code")) {
			params.setNull("store_code");
		}
		if (params.notExists("storesub_code")) {
			params.setNull("storesub_code");
		}
		// With show_all "y", the detail query skips its audit_uncmp_qty > 0 filter, so materials
		// that are already fully shipped are listed too.
		params.setString("show_all", "y");
		// Defaulting to mtrl_code makes tmp_loc the empty stub, so storeloc_code is null and rows
		// sort by material code.
		if (params.notExists("ob_rute")) {
			params.setString("ob_rute", "mtrl_code");
		}

		checkStepSelectPmnCode(params);

		// Only the first row is copied into params. An empty table is still passed on to the
		// common material check.
		DataTable mtrlDtTable = getWmsMnSupSrMtrlDtTable(params);
		if (mtrlDtTable.isNotEmpty()) {
			PdaUtils.setFirstRowToParams(mtrlDtTable, WmsMnSupSrByLpnService.WMS_MN_MTRL_DT_TABLE, params);
		}

		checkStepSelectMtrlTableCommon(params, mtrlDtTable);

		if (params.existsAndNotEmpty("ext_lpn")) {
			checkStepScanExtLpn(params);
		}
		// analysisLpnQrcode receives the scanned value under lpn_qrcode, and scan_lpn_type is read
		// right after it.
		params.setString("lpn_qrcode", params.getString("lpn"));
		analysisLpnQrcode(params);
		// For a pack LPN (type 2), lpn_id, select_out_qty and pack_lpn_out_flag become mandatory.
		// Because select_out_qty is then present, checkStepScanLpnCommon does not take its early
		// return.
		if (2 == params.getInt("scan_lpn_type")) {
			checkHelper.checkParams(params, new String[] { "lpn_id", "select_out_qty", "pack_lpn_out_flag" }, 3);
			params.setString("select_lpn_id", params.getString("lpn_id"));
		}

		checkStepScanLpnCommon(params);
		return params;
	}

	/**
	 * Requires opt_src_type and evt_code, then delegates to saveByLpnForSeqLpn inside one master
	 * transaction.
	 */
	@MasterTransactional
	public void saveByLpnForThird(DataRow params) {
		checkHelper.checkParams(params, new String[] { "opt_src_type", "evt_code" }, 3);
		// 如果需要增加校验，增加在公共项
		saveByLpnForSeqLpn(params);
	}

	/**
	 * Records a receipt from an existing bs_mn_lpn record instead of a scan. The LPN row leads to
	 * its stock row, and the LPN's org_code and mn_code locate the wms_mn document. The result is
	 * written by addRcvBsQueueAndLogByMn.
	 */
	@MasterTransactional
	public void saveRcvByLpnForThird(DataRow params) {

		DataRow saveParams = DataRowImpl.create();
		saveParams.addAll(params);
		// 根据lpn取bs_mn_lpn表数据
		DataRow bsMnLpnRow = checkHelper.checkData("bs_mn_lpn", saveParams, 1);
		// 根据bs_mn_lpn取bs_lpn_stock表数据
		DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", bsMnLpnRow, 1);

		// The document lookup below needs pmn_code, and it is taken from the LPN record's mn_code.
		saveParams.setString("org_code", bsMnLpnRow.getString("org_code"));
		saveParams.setString("pmn_code", bsMnLpnRow.getString("mn_code"));

		// The document is fetched with check mode 65537 here, while the scan path uses 66049.
		DataRow wmsMnRow = checkHelper.checkData("wms_mn", saveParams, 65537);
		saveParams.setInt("pmn_type", wmsMnRow.getInt("pmn_type"));
		saveParams.setString("phase_code", wmsMnRow.getString("phase_code"));

		// These fixed values match getFixParamsByPmnType, except that pmn_type comes from the
		// document row. Caller-supplied evt_code and opt_src_type override them.
		saveParams.setString("evt_code", "EVT_WMS00019");
		saveParams.setInt("doc_src_type", 1);
		saveParams.setInt("mn_src_type", 1);
		saveParams.setString("trx_type", "BS0045");
		saveParams.setInt("opt_src_type", 15);

		if (params.existsAndNotEmpty("evt_code")) {
			saveParams.setString("evt_code", params.getString("evt_code"));
		}
		if (params.existsAndNotEmpty("opt_src_type")) {
			saveParams.setInt("opt_src_type", params.getInt("opt_src_type"));
		}

		saveParams.setString("is_wrqueue", "y");
		saveParams.setString("is_mp_over_range", "n");
		saveParams.setString("erp_lotno", bsLpnStockRow.getString("erp_lotno"));
		saveParams.setString("lotno", bsLpnStockRow.getString("lotno"));
		saveParams.setString("sku_code", bsLpnStockRow.getString("sku_code"));
		saveParams.setString("store_code", bsLpnStockRow.getString("store_code"));
		saveParams.setString("lpn", bsLpnStockRow.getString("lpn"));
		saveParams.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
		saveParams.setObject("qlty_stat", bsLpnStockRow.getObject("qlty_stat"));
		saveParams.setString("vm_store_code", wmsMnRow.getString("vm_store_code"));
		saveParams.setObject("storeloc_code", bsLpnStockRow.getObject("storeloc_code"));
		// The remaining quantity is the initial quantity minus the returned quantity, e.g.
		// lpn_init_qty 100 and bk_qty 30 give lpn_qty 70.
		saveParams.setNumeric("lpn_qty",
				bsMnLpnRow.getNumeric("lpn_init_qty").subtract(bsMnLpnRow.getNumeric("bk_qty")));
		saveParams.setObject("wms_mn_row", wmsMnRow);

		// mtrl_code and sup_code are set before saveParams is passed to the material detail
		// lookup.
		saveParams.setString("mtrl_code", bsMnLpnRow.getString("mtrl_code"));
		saveParams.setString("sup_code", wmsMnRow.getString("sup_code"));
		List<DataRow> mpMtrlDtList = getWmsMnMpMtrlDtTableByMtrlCode(saveParams);
		addRcvBsQueueAndLogByMn(saveParams, bsMnLpnRow, mpMtrlDtList);
	}

	/**
	 * Loads the document for org_code and pmn_code as type 4 and requires its sup_code. It then
	 * copies phase, codes and rules into params; mn_code and ref_code both receive the document's
	 * pmn_code. Blank-defaulted cust, prod and sup codes become empty strings rather than null.
	 */
	public void checkStepSelectPmnCode(DataRow params) {
		params.setInt("pmn_type", 4);
		params.setString("user_code", requestHelper.getUser().getUserCode());
		checkHelper.checkData("ims_org", params, 1);
		DataRow wmsMnRow = checkHelper.checkData("wms_mn", params, 66049);
		checkHelper.checkDataRow(wmsMnRow, "sup_code", 3);

		params.setString("phase_code", wmsMnRow.getString("phase_code"));
		params.setString("mn_code", wmsMnRow.getString("pmn_code"));
		params.setString("ref_code", wmsMnRow.getString("pmn_code"));
		params.setString("cust_code", getStringOrDefaultBlank(wmsMnRow, "cust_code"));
		params.setString("prod_code", getStringOrDefaultBlank(wmsMnRow, "prod_code"));
		params.setString("sup_code", getStringOrDefaultBlank(wmsMnRow, "sup_code"));
		params.setString("is_bonded", wmsMnRow.getString("is_bonded"));

		// 业务逻辑校验
		params.setNull("sup_name");
		// Check level 0 lets this lookup return null, so sup_name stays null when no supplier row
		// is found. It is cleared first so that a name from an earlier call is not carried over.
		DataRow bsSupRow = checkHelper.checkData("bs_sup", params, 0);// 供应商为空时允许发货单为空供应商
		if (bsSupRow != null) {
			params.setObject("sup_name", bsSupRow.getObject("sup_name"));
		}

		params.setInt("mo_omtrl_type", wmsMnRow.getInt("mo_omtrl_type"));
		params.setInt("fl_rule", wmsMnRow.getInt("fl_rule"));

	}

	/**
	 * Fetches the detail table, filters it by the user's power, and returns it wrapped in a new
	 * row under the table key.
	 */
	public DataRow getWmsMnSupSrMtrlDt(DataRow params) {
		DataTable dataTable = getWmsMnSupSrMtrlDtTable(params);
		DataRow result = DataRowImpl.create();
		filterMtrlDtByUserPower(params, dataTable);
		result.setObject(WmsMnSupSrByLpnService.WMS_MN_MTRL_DT_TABLE, dataTable);
		return result;
	}

	/**
	 * Builds and runs the material detail query. tmp_mn sums bs_mn_mtrl quantities per material
	 * for the document's mn_code, keeping only tn_qty > 0. audit_cmp_qty is summed as bl_qty and
	 * returned as out_qty. The outer query derives remaining and over quantities; for example, tn
	 * 10 and bl 7 give sub_qty 3 and over_qty 0, while tn 10 and bl 12 give sub_qty 0 and over_qty
	 * 2.
	 */
	public DataTable getWmsMnSupSrMtrlDtTable(DataRow params) {
		boolean isObRuteByMtrl = "mtrl_code".equals(params.getString("ob_rute"));
		boolean isObRuteByStoreloc = "storeloc_code".equals(params.getString("ob_rute"));
		// A missing or empty show_all counts as "n", which limits rows to materials with
		// audit_uncmp_qty > 0.
		String showAll = params.notExistsOrIsEmpty("show_all") ? "n" : params.getString("show_all");
		StringBuilder query = new StringBuilder();
		query.append("with tmp_mn as ( \n");
		query.append("select a.mtrl_code,a.main_code,a.is_main,b.mtrl_name,b.mtrl_desc, \n");
		query.append(
				"sum(a.tn_qty) tn_qty,sum(a.audit_cmp_qty) bl_qty ,sum(a.audit_uncmp_qty) audit_uncmp_qty \n");
		query.append("from bs_mn_mtrl a \n");
		query.append("inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code \n");
		query.append("where a.org_code =:org_code and a.mn_code =:mn_code \n");

		// 按物料大类过滤，未传mg_type时按1处理
		if (1 == DataRowUtils.getNumericOrDef(params, "mg_type", BigDecimal.valueOf(1)).intValue()) {
			// mg_type 1, which is also the value used when mg_type is absent, keeps type 1
			// materials. Any other value selects types 2 and 3.
			query.append("and b.mg_type=1 \n");
		} else {
			query.append("and b.mg_type in (2,3) \n");
		}

		query.append("and a.tn_qty > 0 \n");
		query.append("group by a.mtrl_code,a.main_code,a.is_main,b.mtrl_name,b.mtrl_desc \n");
		query.append("), \n");
		if (isObRuteByMtrl) {
			query.append("tmp_loc as ( \n");
			// where 1=0 yields no rows but gives tmp_loc its columns, so the left join below is
			// valid and storeloc_code comes out null.
			query.append("select null mtrl_code,null storeloc_code \n");
			query.append("from bs_mn_mtrl \n");
			query.append("where 1=0 \n");
			query.append(") \n");
		}
		if (isObRuteByStoreloc) {
			query.append("tmp_loc as (\n");
			// For the storeloc route, each material gets the largest storeloc_code among the
			// supplier's stock in the org, limited to the materials in tmp_mn.
			query.append("select mtrl_code,max(storeloc_code) storeloc_code\n");
			query.append("from bs_lpn_stock a \n");
			query.append("where a.org_code=:org_code \n");
			query.append("and exists(select 1 from tmp_mn x where a.mtrl_code=x.mtrl_code) \n");
			// A missing or empty store_code matches only stock rows whose store_code is null.
			if (params.existsAndNotEmpty("store_code")) {
				query.append("and a.store_code =:store_code \n");
			} else {
				query.append("and a.store_code is null \n");
			}
			query.append("and a.sup_code =:sup_code \n");
			query.append("group by mtrl_code \n");
			query.append(") \n");
		}
		// Renames columns for the caller: tn_qty appears as both mn_qty and tn_qty_s, re_qty
		// appears as sub_qty, and sku_code and lotno are always null.
		query.append(
				"select null sku_code,null lotno,mtrl_code,main_code,is_main,tn_qty mn_qty,tn_qty tn_qty_s,mtrl_name,mtrl_desc,re_qty sub_qty,over_qty,"
						+ "storeloc_code,bl_qty out_qty from ( ");
		query.append("select a.*,b.storeloc_code,  \n");
		query.append("case when a.tn_qty-a.bl_qty>=0 then a.tn_qty-a.bl_qty else 0 end re_qty, \n");
		query.append("case when a.bl_qty-a.tn_qty<0 then 0 else a.bl_qty-a.tn_qty end over_qty \n");
		query.append("from tmp_mn a ");
		query.append("left join tmp_loc b on a.mtrl_code=b.mtrl_code \n");
		query.append("where 1=1  \n");
		if ("n".equals(showAll)) {
			query.append("and a.audit_uncmp_qty > 0 \n");
		}

		query.append("order by \n");
		if (isObRuteByMtrl) {
			query.append("a.mtrl_code \n");
		}
		if (isObRuteByStoreloc) {
			query.append("b.storeloc_code \n");
		}
		query.append(") a \n");
		// The result is passed to wmsGetMtrlMpTableDataApi before being returned.
		DataTable result = masterDaoHelper.select(query.toString(), params);
		wmsGetMtrlMpTableDataApi(params, result);
		return result;
	}

	/**
	 * Needs mn_code already in params, as set by checkStepSelectPmnCode, because it becomes
	 * ref_code for the common material check.
	 */
	public void checkStepSelectMtrlTable(DataRow params) {
		params.setString("ref_code", params.getString("mn_code"));
		DataTable mtrlDtTable = getWmsMnSupSrMtrlDtTable(params);
		checkStepSelectMtrlTableCommon(params, mtrlDtTable);
	}

	/**
	 * Pack LPNs (type 2) take the pack path, which does not call checkStepScanLpnCommon. All other
	 * types go straight to the common check.
	 */
	public void checkStepScanLpn(DataRow params) {
		analysisLpnQrcode(params);
		if (2 == params.getInt("scan_lpn_type")) {
			checkStepScanLpnForPackLpn(params);
		} else {
			checkStepScanLpnCommon(params);
		}
	}

	/**
	 * Uses the first row of bs_lpn_stock_table stored by the pack path, so that table must be
	 * present and non-empty.
	 */
	public void checkStepSelectLpnStockTable(DataRow params) {
		DataRow selectRow = params.getObject("bs_lpn_stock_table", DataTable.class).get(0);
		params.setString("select_lpn_id", selectRow.getString("lpn_id"));
		params.setString("lpn_id", selectRow.getString("lpn_id"));
		checkStepScanLpnCommon(params);
	}

	/**
	 * The early return stops after the LPN checks and the custom intercept when an LPN has been
	 * selected but no quantity is given yet. checkStepScanLpnAfter therefore runs only once a
	 * quantity is known or no selection was made.
	 */
	public void checkStepScanLpnCommon(DataRow params) {
		checkStepScanLpnForSeqLpn(params);
		checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsCheckForMnApi(params));

		if (params.existsAndNotEmpty("select_lpn_id") && params.notExists("select_out_qty")) {
			return;
		}
		checkStepScanLpnAfter(params);
	}

	/**
	 * When every LPN in the pack is a sequence LPN, a missing or "n" pack_lpn_out_flag raises a
	 * client confirmation. The client is expected to resend with the flag set, and the child stock
	 * table is then stored for saveByLpnForPackLpn with is_save "y".
	 */
	private void checkStepScanLpnForPackLpn(DataRow params) {
		DataTable lpnStockTable = checkStepScanLpnForPackLpnCommon(params);
		if (isAllSeqLpn(params)) {
			if (params.notExistsOrIsEmpty("pack_lpn_out_flag")
					|| "n".equals(params.getString("pack_lpn_out_flag"))) {
				throw new ClientConfirmException("pack_lpn_out_flag", messageHelper
						.getAsFormat("wms.msg.0954", new Object[] { params.getString("scan_lpn") }));
			}
			params.setObject("bs_lpn_stock_table", lpnStockTable);
			params.setString("is_save", "y");
			return;
		}
	}

	/**
	 * Validates one LPN against the document. The stock service checks the stock row using
	 * check_type 1749173249, and the stock's sup_code must be non-empty and equal the document's
	 * sup_code. Results are written to params for the save step.
	 */
	private void checkStepScanLpnForSeqLpn(DataRow params) {
		// 扫描LPN
		DataRow lpnStockCheckDataRow = DataRowImpl.create();
		lpnStockCheckDataRow.setString("org_code", params.getString("org_code"));
		lpnStockCheckDataRow.setString("lpn", params.getString("lpn"));
		if(params.existsAndNotEmpty("lpn_id")) {
			lpnStockCheckDataRow.setString("lpn_id", params.getString("lpn_id"));
		}
		lpnStockCheckDataRow.setLong("check_type", 1749173249L);
		lpnStockCheckDataRow.setString("lpn", params.getString("scan_lpn"));
		addValidationForBsLpnStock(params, lpnStockCheckDataRow);
		DataRow lpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(lpnStockCheckDataRow);
		lpnStockRow.setInt("scan_lpn_type", params.getInt("scan_lpn_type"));
		lpnStockRow.setString("scan_lpn", params.getString("scan_lpn"));
		DataRow wmsMnRow = checkHelper.checkData("wms_mn", params, 66049);
		checkHelper.checkDataRow(wmsMnRow, "sup_code", 3);
		params.setString("sup_code", getStringOrDefaultBlank(wmsMnRow, "sup_code"));
		// A stock row without a supplier is rejected before the comparison, so a blank stock
		// supplier never matches a blank document supplier.
		if (lpnStockRow.notExistsOrIsEmpty("sup_code")) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0747", new Object[] {
					getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow) }));
		}
		if (!StringUtils.equals(lpnStockRow.getString("sup_code"), params.getString("sup_code"))) {
			// 供应商[{四个字号}]与来源单据供应商[{五个字号}]不一致，不能发货
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0748", new Object[] {
					getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow),
					lpnStockRow.getString("sup_code") }));
		}
		// saveByLpnForSeqLpn reads these four keys: old_lpn_qty is the default outgoing quantity,
		// old_lpn_id is compared with the final LPN id, and lpn_id drives its lookups.
		params.setNumeric("old_lpn_qty", lpnStockRow.getNumeric("lpn_qty"));
		params.setString("old_lpn_id", lpnStockRow.getString("lpn_id"));
		params.setString("mtrl_code", lpnStockRow.getString("mtrl_code")); // 作为消息模板参数
		params.setString("lpn_id", lpnStockRow.getString("lpn_id"));// 作为提供给子方法使用
		// The second stock check reuses the same row with only check_type changed. It runs only
		// when checkTowerAndLightShelfLockData returns false and is_check_lpn_lock_type is not
		// "n".
		if (!checkTowerAndLightShelfLockData(params)) {
			if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_lpn_lock_type", "y"))) {
				lpnStockCheckDataRow.setLong("check_type", 8589934593L);
				bsLpnStockService.checkBsLpnStockAttributeByLpn(lpnStockCheckDataRow);
			}
		}
		checkStoreCodeAndStoresubCode(params, lpnStockRow);
		// split_out_qty is applied after select_out_qty, so it wins when both are present. For
		// example, select 5 and split 3 leave lpn_qty 3 on the stock row used by the later checks.
		if (params.exists("select_out_qty")) {
			// 选批次或者箱根据批次拆箱后，要出库的数量传入
			lpnStockRow.setNumeric("lpn_qty", params.getNumeric("select_out_qty"));
		}
		if (params.exists("split_out_qty")) {
			// 可能需要根据LPN_QTY拆箱，要出库的数量传入
			lpnStockRow.setNumeric("lpn_qty", params.getNumeric("split_out_qty"));
		}

		// 判断是否sku物料
		DataRow mtrlRow = checkHelper.checkData("bs_mtrl", params, 0);
		// The material is looked up with the mtrl_code just taken from the stock row. Level 0 may
		// return null or an empty row, and both are rejected with wms.msg.0918.
		if (mtrlRow == null || mtrlRow.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0918", new Object[] {
					lpnStockRow.getString("lpn"), lpnStockRow.getString("mtrl_code"), lpnStockRow.getString("org_code") }));
		}
		params.setString("is_use_sku", mtrlRow.getString("is_use_sku"));

		setRcDataInParams(params, lpnStockRow);
		if("y".equals(DataRowUtils.getStringOrDef(params, "is_check_lpn_lock_type", "y"))) {
			// 校验TS锁定的LPN
			checkTsLockData(lpnStockRow);
		}
		checkErpLotnoData(params, lpnStockRow);

		// 校验外部标签号与LPN关系是否正确
		checkExtLpnAndLpnRalation(params, lpnStockRow);
		checkMnMtrlExists(params, lpnStockRow);
		List<DataRow> mpMtrlDtList = getWmsMnMpMtrlDtTableByMtrlCode(params);
		checkLpnSkuAndLotno(mpMtrlDtList, params, lpnStockRow);
		// The checks that follow receive is_check_rc and is_check_msd defaulted to "n".
		params.setString("is_check_rc", DataRowUtils.getStringOrDef(params, "is_check_rc", "n")); //免检
		params.setString("is_check_msd", DataRowUtils.getStringOrDef(params, "is_check_msd", "n")); //免检
		checkLpnByMnRecommendValid(params, lpnStockRow);
	}

	/**
	 * Ships every child LPN of a pack LPN in one transaction. It requires the bs_lpn_stock_table
	 * stored by checkStepScanLpnForPackLpn, and each child is re-checked and then saved in turn
	 * with the same params row.
	 */
	@MasterTransactional
	public void saveByLpnForPackLpn(DataRow params) {
		// 组盘标签发货
		DataTable lpnStockTable = params.getObject("bs_lpn_stock_table", DataTable.class);
		// 组盘标签下的lpn按散箱和先进先出排序
		List<DataRow> bulkList = bsLpnStockService.orderByBulkAndFifoForPackLpnStockData(lpnStockTable, params);
		// index runs from 1 to the list size, so only the last child sets last_index "y"; with 3
		// rows, the flag is set on the third.
		int index = 1;
		for (DataRow row : bulkList) {
			if (index == bulkList.size()) {
				params.setString("last_index", "y");
			}
			index++;
			params.setString("lpn_id", row.getString("lpn_id"));
			params.setString("lpn", row.getString("lpn"));
			checkStepScanLpnCommon(params);
			saveByLpnForSeqLpn(params);
		}
		// 特殊处理，组盘lpn循环发货完成，清除params中的bs_lpn_stock_table
		// 避免重复调用saveByLpnForPackLpn后，lpn_id取bs_lpn_stock_table第一行数据
		params.remove("bs_lpn_stock_table");
		// saveByLpnForSeqLpn writes the light_off keys for each child, and they are removed here
		// so they do not carry into a later call.
		params.remove("light_off_lpn_id");
		params.remove("light_off_storeloc_code");
		params.remove("light_off_store_code");
	}

	/**
	 * Runs the same check chain as checkByLpnForThird on params directly, without its defaults or
	 * QR-code parsing.
	 */
	public void checkBeforeSaveForSeqLpn(DataRow params) {
		checkStepSelectPmnCode(params);
		if (params.existsAndNotEmpty("ext_lpn")) {
			checkStepScanExtLpn(params);
		}
		checkStepScanLpnCommon(params);
	}

	/**
	 * Ships one LPN, splitting it first when a partial quantity is requested. getMtrlOptFgOptTimes
	 * is read before any write, and its value is passed back as old_opt_times to
	 * saveBsMtrlOptFgDto at the end.
	 */
	@MasterTransactional
	public void saveByLpnForSeqLpn(DataRow params) {
		long oldOptTimes = getMtrlOptFgOptTimes(params);
		DataRow comParams = DataRowImpl.create();
		comParams.setString("aorg_code", params.getString("org_code"));
		comParams.setString("alpn_id", params.getString("lpn_id"));
		wmsTsHdCustomService.releaseDynamicTsLpn(comParams);
		// 扫描LPN
		DataRow oldBsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1);
		autoOperateMsdMtrl(params, oldBsLpnStockRow);
		// 暂存原LogicModel内的熄灯方法需要的参数
		params.setString("light_off_lpn_id", oldBsLpnStockRow.getString("lpn_id"));
		params.setString("light_off_storeloc_code", oldBsLpnStockRow.getString("storeloc_code"));
		params.setString("light_off_store_code", oldBsLpnStockRow.getString("store_code"));
		if (params.notExistsOrIsEmpty("opt_src_type")) {
			params.setInt("opt_src_type", 15);
		}
		// By default the whole LPN ships: finalLpnId is lpn_id and finalOutQty is old_lpn_qty.
		// Either branch below replaces both with the new LPN from the split and the requested
		// quantity.
		String finalLpnId = params.getString("lpn_id");
		BigDecimal finalOutQty = params.getNumeric("old_lpn_qty");
		if (params.existsAndNotNull("split_out_qty")) {
			// 需要执行LPN拆箱
			finalOutQty = params.getNumeric("split_out_qty");
			finalLpnId = saveBySplitLpn(params, finalOutQty);// 执行拆箱
		}
		// select_out_qty triggers a split only when there is no split_out_qty and it does not
		// exceed the LPN quantity. With old 10 and select 4, 4 units ship on a new LPN; with
		// select 12, no split happens and all 10 ship.
		if (params.existsAndNotNull("select_out_qty") && !params.existsAndNotNull("split_out_qty")) {
			// 选择批次时既可能是没有拆箱，也可能是整箱出才进来拆箱
			if (params.getNumeric("old_lpn_qty").compareTo(params.getNumeric("select_out_qty")) >= 0) {
				// 发自选数，执行拆箱
				finalOutQty = params.getNumeric("select_out_qty");
				finalLpnId = saveBySplitLpn(params, finalOutQty);// 执行拆箱
			}
		}
		DataRow saveParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(params, saveParams, new String[] { "org_code", "old_lpn_id", "old_lpn_qty", "ext_lpn",
				"new_lpn", "new_lpn_type", "pack_lpn_out_flag", "mn_code", "main_code", "phase_code", "sel_sku_code",
				"sel_lotno", "pmn_type", "pmn_code", "max_need_qty", "last_index", "scan_lpn", "is_all_seq_lpn" });
		setPdaDataToSaveParams(params, saveParams);
		// 获取来源单据相关数据
		DataRow wmsMnRow = checkHelper.checkData("wms_mn", saveParams, 1);
		saveParams.setObject("wms_mn_row", wmsMnRow);
		saveParams.setString("lpn_id", finalLpnId);
		// 获取物料信息，后续充实saveParams使用
		DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", saveParams, 1);
		saveParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
		// After a split, the outgoing LPN fields switch to the new LPN's id and stock quantity.
		if (!finalLpnId.equals(params.getString("old_lpn_id"))) {
			// 发生过拆箱，出库LPN信息调整为拆箱后新LPN信息
			saveParams.setString("old_lpn_id", finalLpnId);
			saveParams.setNumeric("old_lpn_qty", bsLpnStockRow.getNumeric("lpn_qty"));
		}
		saveParams.setNumeric("lpn_qty", finalOutQty);
		params.setNumeric("final_lpn_qty", finalOutQty); // 本次最终操作箱的数量，提供给PDA的data参数使用
		// Fixed type 4 values are applied first, then the caller's evt_code and opt_src_type
		// override them.
		saveParams.addAll(getFixParamsByPmnType());
		if (params.existsAndNotEmpty("evt_code")) {
			saveParams.setString("evt_code", params.getString("evt_code"));
		}
		if (params.existsAndNotEmpty("opt_src_type")) {
			saveParams.setInt("opt_src_type", params.getInt("opt_src_type"));
		}
		// Documents with rcv_type 2 are saved with is_wrqueue "n", and all others with "y".
		saveParams.setString("is_wrqueue", wmsMnRow.getInt("rcv_type") == 2 ? "n" : "y");
		setIsOutQcAttr(saveParams);
		saveParams.setString("is_allow_back", "n");
		String allowBackMtrlRangeValue = wmsStrategyService.getAllAllowBackMtrlRangeStrategy(saveParams, null,
				null);
		// Return is allowed only when the strategy value contains element 4.
		if (BsUtils.includeElement(allowBackMtrlRangeValue, new Object[] { 4 })) {
			saveParams.setString("is_allow_back", "y");
		}
		saveParams.setString("is_mp_over_range", "n");
		saveParams.setString("is_return", "y");
		// 1.更新LPN表
		updateBsLpnStockDtoAndLpnTree(saveParams, bsLpnStockRow);
		// 2.写来源单INLPN表
		DataRow bsMnLpnRow = addBsMnLpnDto(saveParams, bsLpnStockRow);
		// 3.来源单lpn子表
		addBsRcLpnList(params, bsMnLpnRow, bsLpnStockRow);
		// 4.更新序列号描述
		addBsMnSnTreeList(bsMnLpnRow);
		// 5.来源单物料表料房数更新
		updateBsMnMtrlCmpQty(saveParams, bsLpnStockRow);
		// 6.更新来源单料房数量
		updateWmsMnDto(saveParams);
		// 提供给前端消息模板使用的数据
		params.setString("final_scan_lpn", bsLpnStockRow.getString("lpn"));
		params.setObject("not_success_row", saveParams.getObject("not_success_row"));
		// 计算扫描的物料是否已经满足要排序的物料数量，需要考虑多发且无法分箱的情况
		if (params.getNumeric("max_need_qty").compareTo(finalOutQty) > 0) {
			params.setObject("cur_mtrl_mp_stat", "n");
		} else {
			params.setObject("cur_mtrl_mp_stat", "y");
		}
		// 来源单队列信息、批次历史表、日志表
		saveParams.setString("erp_lotno", bsLpnStockRow.getString("erp_lotno"));
		saveParams.setString("lotno", bsLpnStockRow.getString("lotno"));
		saveParams.setString("sku_code", bsLpnStockRow.getString("sku_code"));
		saveParams.setString("store_code", bsLpnStockRow.getString("store_code"));
		saveParams.setString("lpn", bsLpnStockRow.getString("lpn"));
		saveParams.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
		saveParams.setObject("qlty_stat", bsLpnStockRow.getObject("qlty_stat"));
		saveParams.setString("vm_store_code", wmsMnRow.getString("vm_store_code"));
		saveParams.setObject("storeloc_code", bsLpnStockRow.getObject("storeloc_code"));
		BsUtils.copyNotBlankValue(params, saveParams, new String[] { "max_over_need_qty" });
		saveParams.setString("sup_code", wmsMnRow.getString("sup_code"));
		addBsQueueAndMtrlTranAndLogByMn(saveParams, bsMnLpnRow);
		// The custom save intercept runs after queue and log writing and before the operation flag
		// update.
		checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsSaveForMnApi(saveParams));
		saveParams.setLong("old_opt_times", oldOptTimes);
		saveBsMtrlOptFgDto(saveParams);

		// The final_ keys and is_use_sku describe the shipped LPN and material for the PDA
		// response.
		DataRow mtrlRow = checkHelper.checkData("bs_mtrl", bsLpnStockRow, 1);
		params.setString("final_mtrl_code", mtrlRow.getString("mtrl_code"));
		params.setString("final_mtrl_name", mtrlRow.getString("mtrl_name"));
		params.setString("final_mtrl_desc", mtrlRow.getString("mtrl_desc"));
		params.setString("final_lotno", bsLpnStockRow.getString("lotno"));
		params.setString("final_sku_code", bsLpnStockRow.getString("sku_code"));
		params.setString("is_use_sku", mtrlRow.getString("is_use_sku"));
	}

	@Override
	protected DataRow getFixParamsByPmnType() {
		DataRow fixParams = DataRowImpl.create();
		fixParams.setInt("pmn_type", 4);
		fixParams.setString("evt_code", "EVT_WMS00019");
		fixParams.setInt("opt_src_type", 15);
		fixParams.setInt("doc_src_type", 1);
		fixParams.setInt("mn_src_type", 1);
		fixParams.setString("trx_type", "BS0045");
		return fixParams;
	}

	@Override
	protected void setIsOutQcAttr(DataRow saveParams) {
		// RF 发货不扣质检在途
		saveParams.setString("is_out_qc", "n");

	}

}
