/*
 * Drives a scan-by-container flow that consumes whole LPNs against a disassy document. checkDoc
 * validates the store and document and fills display fields. checkLpn validates one scanned
 * container against the document and stores both rows in params. lpnSaveData then reads those
 * stored rows to zero the container's stock, record outbound transactions and move the document's
 * completed and uncompleted quantities. submitSaveData reloads each scanned container and passes
 * the list to WmsDisassyService.createDisassyLpn; the params DataRow carries state between calls,
 * so checkLpn must run on the same row before lpnSaveData.
 */
package com.renvevex.ims.common.service.wms.stockmanageattr;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * checkHelper, messageHelper, requestHelper, masterDaoHelper and uuidHelper are not declared here
 * and come from BaseService; the class holds no per-request fields, so every call works only
 * through its params row.
 */
public class WmsDisassyByLpnService extends BaseService {
	@Autowired
	private BsService bsService;
	@Autowired
	private WmsDisassyService wmsDisassyService;
	@Autowired
	private WmsTsHdCustomService wmsTsHdCustomService;
	@Autowired
	private FormatHelper formatHelper;

	/**
	 * 验证拆借单号
	 *
	 * @param params
	 * 	: disassy_code 拆借单号
	 */
	public void checkDoc(DataRow params) {
		// Rejects the request before any lookup if one of the three keys is missing.
		checkHelper.checkParams(params, new String[] {"org_code", "store_code", "disassy_code"}, 3L);
		DataRow storeParams = new DataRowImpl();
		storeParams.setString("org_code", params.getString("org_code"));
		storeParams.setString("store_code", params.getString("store_code"));
		storeParams.setString("model_code", "bs_store");
		storeParams.setLong("check_type", 262153L);
		// The returned store row is not used; this call only validates the store.
		checkHelper.checkData(storeParams);
		DataRow disassyParams = new DataRowImpl();
		disassyParams.setString("org_code", params.getString("org_code"));
		disassyParams.setString("disassy_code", params.getString("disassy_code"));
		disassyParams.setString("model_code", "wms_disassy");
		disassyParams.setLong("check_type", 1L);
		// The document row returned here drives the status gates and the material lookup below.
		DataRow disassyRow = checkHelper.checkData(disassyParams);
		// Three gates in order: audit stat must be 2, disassy_stat must not be 3, and uncmp_qty
		// must not be zero; each failure names the offending column.
		if (disassyRow.getInt("disassy_audit_stat") != 2)
			throw new BusinessException(checkHelper.getColumnStatNotOptMsg(disassyRow, "disassy_code", "disassy_audit_stat"));
		if (disassyRow.getInt("disassy_stat") == 3)
			throw new BusinessException(checkHelper.getColumnStatNotOptMsg(disassyRow, "disassy_code", "disassy_stat"));
		if (NumberUtils.equal(disassyRow.getNumeric("uncmp_qty"), BigDecimal.ZERO))
			throw new BusinessException(checkHelper.getColumnStatNotOptMsg(disassyRow, "disassy_code", "uncmp_qty"));
		// The document's prod_code is checked as a bs_mtrl material, and only materials with
		// mg_type 1 pass.
		DataRow mtrlParams = new DataRowImpl();
		mtrlParams.setString("org_code", disassyRow.getString("org_code"));
		mtrlParams.setString("mtrl_code", disassyRow.getString("prod_code"));
		mtrlParams.setString("model_code", "bs_mtrl");
		mtrlParams.setLong("check_type", 9L);
		DataRow mtrlRow = checkHelper.checkData(mtrlParams);
		if (mtrlRow.getInt("mg_type") != 1)
			throw new BusinessException(checkHelper.getColumnStatNotOptMsg(mtrlRow, "mtrl_code", "mg_type"));
		// Results are written back into the caller's params for display rather than returned.
		params.setString("lotno", disassyRow.getString("lotno"));
		params.setString("prod_code", mtrlRow.getString("mtrl_code"));
		params.setString("prod_name", mtrlRow.getString("mtrl_name"));
		params.setString("prod_desc", mtrlRow.getString("mtrl_desc"));
		// Built from the raw strings, e.g. cmp_qty 40 and uncmp_qty 60 give "40/60".
		params.setString("cmp_qty_and_uncmp_qty", disassyRow.getString("cmp_qty") + "/" + disassyRow.getString("uncmp_qty"));
		params.setString("sku_code", disassyRow.getString("sku_code"));
	}

	/**
	 * 验证容器号
	 *
	 * @param params
	 * 	:store_code 库房编号
	 */
	public void checkLpn(DataRow params) {
		// An empty scan returns without validating and without setting lpn_row, so a following
		// lpnSaveData on the same params writes nothing.
		if (params.notExistsOrIsEmpty("lpn"))
			return;
		checkHelper.checkParams(params, new String[] {"org_code", "store_code", "disassy_code", "lpn"}, 3L);
		// Throws through checkHelper when the container's stock row fails its check; every later
		// step relies on lpnInfo.
		DataRow lpnInfo = getBsLpnStock(params.getString("org_code"), params.getString("lpn"));
		// The lock lookup receives org_code and lpn_id passed through
		// BsUtils.addColumnCodePrefixA; a locked container is rejected with the locking ts_code
		// and its formatted lock time.
		DataRow lockInfo = wmsTsHdCustomService.getLpnLockInfo(BsUtils.addColumnCodePrefixA(lpnInfo, new String[] {"org_code", "lpn_id"}));
		if ("y".equals(lockInfo.getString("is_lock")))
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0247", new Object[] {
			params.getString("lpn"), lockInfo.getString("ts_code"), formatHelper.formatDateTime(lockInfo.getDate("ts_lock_date"))
		}));
		// The container must sit in the store being scanned, otherwise both store codes and the
		// document code are reported.
		if (!params.getString("store_code").equals(lpnInfo.getString("store_code"))) {
			String msg = messageHelper.getAsFormat("wms.msg.2297", new Object[] {
				lpnInfo.getString("lpn"), lpnInfo.getString("store_code"), params.getString("disassy_code"), params.getString("store_code")
			});
			throw new BusinessException(msg);
		}
		DataRow paramsPower = DataRowImpl.create();
		paramsPower.setString("org_code", params.getString("org_code"));
		paramsPower.setString("store_code", params.getString("store_code"));
		paramsPower.setString("user_code", requestHelper.getUser().getUserCode());
		// The return value is not used; only the user's rights on this store are checked here.
		bsService.bsCheckUserStorePower(paramsPower);
		DataRow disassyParams = new DataRowImpl();
		disassyParams.setString("org_code", params.getString("org_code"));
		disassyParams.setString("disassy_code", params.getString("disassy_code"));
		disassyParams.setString("model_code", "wms_disassy");
		disassyParams.setLong("check_type", 1025L);
		// The document is read again here, with a check_type that differs from the one used in
		// checkDoc.
		DataRow disassyInfo = checkHelper.checkData(disassyParams);
		/*判断商品权限*/
		DataRow mtrlPower = DataRowImpl.create();
		// The material check takes prefixed keys and a single-element list holding the document's
		// prod_code.
		mtrlPower.setString("aorg_code", params.getString("org_code"));
		mtrlPower.setString("auser_code", requestHelper.getUser().getUserCode());
		mtrlPower.setObject("amtrl_codes", Collections.singletonList(disassyInfo.getString("prod_code")));
		mtrlPower.setInt("auser_ctl_item", 2);
		bsService.bsCheckMtrlUserPower(mtrlPower);
		// Unlike checkDoc, this path does not check the audit state or a zero uncmp_qty again; it
		// checks only disassy_stat 3.
		if (disassyInfo.getInt("disassy_stat") == 3)
			throw new BusinessException(checkHelper.getColumnStatNotOptMsg(disassyInfo, "disassy_code", "disassy_stat"));
		// The container's material must equal the document's prod_code.
		if (!disassyInfo.getString("prod_code").equals(lpnInfo.getString("mtrl_code"))) {
			String msg = messageHelper.getAsFormat("wms.msg.2298", new Object[] {
				lpnInfo.getString("lpn"), lpnInfo.getString("mtrl_code"), disassyInfo.getString("disassy_code"), disassyInfo.getString("prod_code")
			});
			throw new BusinessException(msg);
		}
		// The lot is compared only when both sides have a lotno, so a blank lot on either side
		// passes.
		if (disassyInfo.existsAndNotEmpty("lotno") && lpnInfo.existsAndNotEmpty("lotno") && !disassyInfo.getString("lotno").equals(lpnInfo.getString("lotno"))) {
			String msg = messageHelper.getAsFormat("wms.msg.2299", new Object[] {
				lpnInfo.getString("lpn"), lpnInfo.getString("lotno"), disassyInfo.getString("disassy_code"), disassyInfo.getString("lotno")
			});
			throw new BusinessException(msg);
		}
		// A document with a sku_code accepts a container with the same sku or with none; a
		// document without one rejects any container that has a sku, e.g. doc "S1" with container
		// "S2" fails with 2601, and a blank doc with container "S1" fails with 2602.
		if (disassyInfo.existsAndNotEmpty("sku_code"))  {
			if (lpnInfo.existsAndNotEmpty("sku_code") && !disassyInfo.getString("sku_code").equals(lpnInfo.getString("sku_code"))) {
				String msg = messageHelper.getAsFormat("wms.msg.2601", new Object[] {
						lpnInfo.getString("lpn"), lpnInfo.getString("sku_code"), disassyInfo.getString("disassy_code"), disassyInfo.getString("sku_code")
				});
				throw new BusinessException(msg);
			}
		} else {
			if (lpnInfo.existsAndNotEmpty("sku_code"))  {
				String msg = messageHelper.getAsFormat("wms.msg.2602", new Object[] {
						lpnInfo.getString("lpn"), lpnInfo.getString("sku_code"), disassyInfo.getString("disassy_code")
				});

				throw new BusinessException(msg);
			}
		}
		// The whole container is consumed, so its quantity may equal but not exceed what is left:
		// uncmp_qty 60 accepts lpn_qty 60 and rejects 61.
		if (NumberUtils.greater(lpnInfo.getNumeric("lpn_qty"), disassyInfo.getNumeric("uncmp_qty"))) {
			String msg = messageHelper.getAsFormat("wms.msg.2603", new Object[] {
				lpnInfo.getString("lpn"), lpnInfo.getString("lpn_qty"), disassyInfo.getString("disassy_code"), disassyInfo.getString("uncmp_qty")
			});
			throw new BusinessException(msg);
		}
		// Both validated rows are stored for lpnSaveData, which reads them instead of querying
		// again.
		params.setObject("lpn_row", lpnInfo);
		params.setObject("disassy_row", disassyInfo);
	}

	/**
	 * 获取库存info
	 *
	 * @param orgCode
	 * 	公司
	 * @param lpn
	 * 	: 容器号
	 * @return bsLpnStockDb
	 */
	private DataRow getBsLpnStock(String orgCode, String lpn) {
		// Uses a different check_type than getBsLpnStockTwo, so a container read here and one read
		// there may be checked under different rules.
		DataRow bsLpnStockParams = DataRowImpl.create();
		bsLpnStockParams.setString("org_code", orgCode);
		bsLpnStockParams.setString("lpn", lpn);
		DataRow bsLpnStockDb = checkHelper.checkData("bs_lpn_stock", bsLpnStockParams, 12889244673L);
		return bsLpnStockDb;
	}

	/**
	 * 保存数据
	 *
	 * @param params
	 * 	: lpn_row 容器行信息
	 * 	: disassy_row 拆借单行信息
	 */
	@MasterTransactional
	public void lpnSaveData(DataRow params) {
		// No lpn_row means checkLpn returned early or was not called, so nothing is written.
		if (params.notExistsOrIsNull("lpn_row"))
			return;
		DataRow lpnRow = params.getObject("lpn_row", DataRow.class);
		DataRow disassyRow = params.getObject("disassy_row", DataRow.class);
		// Records the container against the document with its full quantity; is_created_mtrl
		// starts as 'n', which is the value isScanLpnCreatedMtrl queries for.
		DataRow insertDisassyProdLpnRow = new DataRowImpl();
		insertDisassyProdLpnRow.setObject("disassy_prod_lpn_id", uuidHelper.next());
		insertDisassyProdLpnRow.setObject("org_code", disassyRow.getString("org_code"));
		insertDisassyProdLpnRow.setObject("disassy_code", disassyRow.getString("disassy_code"));
		insertDisassyProdLpnRow.setObject("lpn_id", lpnRow.getString("lpn_id"));
		insertDisassyProdLpnRow.setObject("lpn", lpnRow.getString("lpn"));
		insertDisassyProdLpnRow.setObject("qty", lpnRow.getNumeric("lpn_qty"));
		insertDisassyProdLpnRow.setObject("is_created_mtrl", "n");
		masterDaoHelper.insertTable("wms_disassy_prod_lpn", insertDisassyProdLpnRow);

		// Empties the container: quantity zero, loc_stat 2 and no location; the old_* columns
		// carry the values read during checkLpn, and this same row is later logged as the
		// bs_lpn_stock change.
		DataRow upStockRow = DataRowImpl.create();
		upStockRow.setObject("lpn_qty", BigDecimal.ZERO);
		upStockRow.setObject("loc_stat", 2);
		upStockRow.setObject("storeloc_code", null);
		upStockRow.setObject("old_lpn_id", lpnRow.getObject("lpn_id"));
		upStockRow.setObject("old_lpn_qty", lpnRow.getObject("lpn_qty"));
		upStockRow.setObject("old_loc_stat", lpnRow.getObject("loc_stat"));
		upStockRow.setObject("old_storeloc_code", lpnRow.getObject("storeloc_code"));
		masterDaoHelper.updateTable("bs_lpn_stock", upStockRow);

		DataRow insertQueueRow = DataRowImpl.create();
		DataRow codeParams = DataRowImpl.create();
		codeParams.setString("org_code", disassyRow.getString("org_code"));
		codeParams.setString("dn_rule_code", "BS_TRX_CODE");
		// One generated trx code is shared by the queue row and the material transaction row, both
		// with trx_seq 1 and type MAS0017.
		String trxCode = bsService.createCode(codeParams);
		insertQueueRow.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
		insertQueueRow.setObject("org_code", disassyRow.getString("org_code"));
		insertQueueRow.setObject("trx_code", trxCode);
		insertQueueRow.setObject("trx_seq", 1);
		// The material transaction below reuses this date and user, so both rows carry the same
		// moment.
		insertQueueRow.setObject("trx_date", masterDaoHelper.getServerDateTime());
		insertQueueRow.setObject("trx_by", requestHelper.getUser().getUserCode());
		insertQueueRow.setObject("trx_type", "MAS0017");
		insertQueueRow.setObject("mtrl_code", disassyRow.getString("prod_code"));
		insertQueueRow.setObject("store_code", disassyRow.getString("store_code"));
		insertQueueRow.setObject("quantity", lpnRow.getNumeric("lpn_qty"));
		insertQueueRow.setObject("erp_lotno", lpnRow.getObject("erp_lotno"));
		insertQueueRow.setObject("sku_code", lpnRow.getObject("sku_code"));
		insertQueueRow.setObject("ref_trx_code", disassyRow.getString("disassy_code"));
		insertQueueRow.setObject("opt_src_type", 517);
		insertQueueRow.setObject("o_inf_type", 1);
		insertQueueRow.setObject("merge_qty", BigDecimal.ZERO);
		insertQueueRow.setObject("trx_post", "n");
		insertQueueRow.setObject("post_num", BigDecimal.ZERO);
		insertQueueRow.setObject("is_del", "n");
		insertQueueRow.setObject("lpn_id", lpnRow.getString("lpn_id"));
		insertQueueRow.setObject("lpn", lpnRow.getString("lpn"));
		masterDaoHelper.insertTable("bs_queue", insertQueueRow);

		// Outbound material transaction for the full container; trx_qty comes from the prod-lpn
		// row's qty, which equals lpn_qty.
		DataRow insertMtrlTranRow = DataRowImpl.create();
		insertMtrlTranRow.setObject("tran_inc", masterDaoHelper.getSequenceValue("tran_inc"));
		insertMtrlTranRow.setObject("org_code", disassyRow.getObject("org_code"));
		insertMtrlTranRow.setObject("trx_code", trxCode);
		insertMtrlTranRow.setObject("trx_seq", 1);
		insertMtrlTranRow.setObject("trx_type", "MAS0017");
		insertMtrlTranRow.setObject("trx_date", insertQueueRow.getObject("trx_date"));
		insertMtrlTranRow.setObject("trx_by", insertQueueRow.getObject("trx_by"));
		insertMtrlTranRow.setObject("opt_src_type", 517);
		insertMtrlTranRow.setObject("mtrl_code", disassyRow.getObject("prod_code"));
		insertMtrlTranRow.setObject("store_code", disassyRow.getObject("store_code"));
		insertMtrlTranRow.setObject("ref_trx_code", disassyRow.getObject("disassy_code"));
		insertMtrlTranRow.setObject("ref_trx_seq", insertQueueRow.getObject("ref_trx_seq"));
		insertMtrlTranRow.setObject("trx_qty", insertDisassyProdLpnRow.getObject("qty"));
		insertMtrlTranRow.setObject("io_type", 2); // 出
		insertMtrlTranRow.setObject("is_vmtran", "n");
		insertMtrlTranRow.setObject("lpn_id", lpnRow.getString("lpn_id"));
		insertMtrlTranRow.setObject("lpn", lpnRow.getString("lpn"));
		insertMtrlTranRow.setObject("erp_lotno", lpnRow.getObject("erp_lotno"));
		insertMtrlTranRow.setObject("sku_code", lpnRow.getObject("sku_code"));
		masterDaoHelper.insertTable("bs_mtrl_tran", insertMtrlTranRow);
		// A location transaction is written only when the container had a storeloc_code before it
		// was cleared.
		if (lpnRow.existsAndNotEmpty("storeloc_code")) {
			DataRow storelocTranRow = new DataRowImpl();
			storelocTranRow.setObject("loctran_inc", masterDaoHelper.getSequenceValue("loctran_inc"));
			storelocTranRow.setObject("org_code", disassyRow.getString("org_code"));
			// The server time is read again here, so it can differ slightly from the queue row's
			// trx_date.
			storelocTranRow.setObject("trx_date", masterDaoHelper.getServerDateTime());
			storelocTranRow.setObject("trx_by", requestHelper.getUser().getUserCode());
			storelocTranRow.setObject("opt_src_type", 517);
			storelocTranRow.setObject("trx_qty", lpnRow.getNumeric("lpn_qty"));
			storelocTranRow.setObject("org_code", disassyRow.getString("org_code"));
			storelocTranRow.setObject("io_type", 2); // 出
			storelocTranRow.setObject("lpn_id", lpnRow.getString("lpn_id"));
			storelocTranRow.setObject("lpn", lpnRow.getString("lpn"));
			storelocTranRow.setObject("mtrl_code", lpnRow.getString("mtrl_code"));
			storelocTranRow.setObject("store_code", lpnRow.getString("store_code"));
			storelocTranRow.setObject("storeloc_code", lpnRow.getString("storeloc_code"));
			storelocTranRow.setObject("ref_trx_code", disassyRow.getString("disassy_code"));
			masterDaoHelper.insertTable("bs_storeloc_tran", storelocTranRow);
		}
		// The log records the quantity before (lpn_qty from lpnRow) and after (zero from
		// upStockRow).
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setString("org_code", disassyRow.getString("org_code"));
		bsLogDto.getBody().setLong("bslog_inc", masterDaoHelper.getSequenceValue("bslog_inc"));
		bsLogDto.getBody().setString("evt_code", "EVT_MAS0017");
		bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
		bsLogDto.getBody().setString("evt_by", requestHelper.getUser().getUserCode());
		bsLogDto.getBody().setString("lpn_id", lpnRow.getString("lpn_id"));
		bsLogDto.getBody().setString("lpn", lpnRow.getString("lpn"));
		bsLogDto.getBody().setString("mtrl_code", lpnRow.getString("mtrl_code"));
		bsLogDto.getBody().setNumeric("lpn_qty", upStockRow.getNumeric("lpn_qty"));
		bsLogDto.getBody().setNumeric("lpn_qty_bf", lpnRow.getNumeric("lpn_qty"));
		bsLogDto.getBody().setString("ref_trx_code", disassyRow.getString("disassy_code"));
		// The full stock update row, with its old_* values, is attached to the log.
		bsLogDto.add("bs_lpn_stock").addAll(upStockRow);
		bsService.insertBsLog(bsLogDto);
		// Both quantities move by the container quantity, e.g. cmp 40, uncmp 60 and lpn_qty 25
		// give cmp 65 and uncmp 35; disassy_stat is set to 2 even when uncmp_qty reaches zero.
		DataRow upDisassyRow = DataRowImpl.create();
		upDisassyRow.setObject("uncmp_qty", disassyRow.getNumeric("uncmp_qty").subtract(lpnRow.getNumeric("lpn_qty")));
		upDisassyRow.setObject("cmp_qty", disassyRow.getNumeric("cmp_qty").add(lpnRow.getNumeric("lpn_qty")));
		upDisassyRow.setObject("disassy_stat", 2);
		upDisassyRow.setObject("old_org_code", disassyRow.getObject("org_code"));
		upDisassyRow.setObject("old_disassy_code", disassyRow.getObject("disassy_code"));
		upDisassyRow.setObject("old_disassy_stat", disassyRow.getObject("disassy_stat"));
		upDisassyRow.setObject("old_uncmp_qty", disassyRow.getObject("uncmp_qty"));
		upDisassyRow.setObject("old_cmp_qty", disassyRow.getObject("cmp_qty"));
		masterDaoHelper.updateTable("wms_disassy", upDisassyRow);
		// upDisassyRow has no disassy_code column, only old_disassy_code, which is why
		// getStringOrOld is used for doc_code.
		DataRow logParams = new DataRowImpl();
		logParams.setString("log_type", "m");
		logParams.setObject("log_data", upDisassyRow);
		logParams.setString("doc_code", DataRowUtils.getStringOrOld(upDisassyRow, "disassy_code"));
		masterDaoHelper.insertImsLog(logParams);
		// Returns the consumed quantity and the new display text, e.g. "65/35", to the caller
		// through params.
		params.setObject("lpn_qty", lpnRow.getNumeric("lpn_qty"));
		params.setString("cmp_qty_and_uncmp_qty", upDisassyRow.getString("cmp_qty") + "/" + upDisassyRow.getString("uncmp_qty").toString());
	}

	@MasterTransactional
	public void submitSaveData(DataRow params) {
		// An empty or missing scan list is rejected with 2604 and nothing is created.
		if (params.existsAndNotEmpty("al_scan_lpn")){
			DataTable prodLpnList = new DataTable();
			DataTable lpnDataTable = params.getObject("al_scan_lpn", DataTable.class);
			for (int i = 0; i < lpnDataTable.size(); i++) {
				 DataRow dataRow = lpnDataTable.get(i);
				 // Each scanned lpn's stock row is read fresh from the database instead of using
				 // the row sent with the scan.
				 DataRow bsLpnStock = getBsLpnStockTwo(params.getString("org_code"), dataRow.getString("lpn"));
				 prodLpnList.add((DataRowImpl) bsLpnStock);
			 }
			DataRow createLpnParams = new DataRowImpl();
			createLpnParams.setObject("org_code",params.getString("org_code"));
			createLpnParams.setObject("disassy_code",params.getString("disassy_code"));
			createLpnParams.setObject("prod_lpn_list",prodLpnList);
			// The reloaded rows, in scan order, go to createDisassyLpn together with the document
			// key.
			wmsDisassyService.createDisassyLpn(createLpnParams);
		}else {
			String msg = messageHelper.getAsFormat("wms.msg.2604", new Object[] {});
			throw new BusinessException(msg);
		}
	}

	/**
	 * Appends to lpnDataTable each row of alScanLpnTable whose lpn has a wms_disassy_prod_lpn
	 * record for this document with is_created_mtrl 'n'; lpnDataTable is not cleared first, and
	 * one query runs per scanned row.
	 */
	public void isScanLpnCreatedMtrl(DataTable alScanLpnTable,DataTable lpnDataTable, DataRow params){
		for (DataRowImpl row : alScanLpnTable.getRows()) {
			DataRow p = DataRowImpl.create();
			p.setObject("lpn",row.getObject("lpn"));
			p.setObject("org_code",params.getObject("org_code"));
			p.setObject("disassy_code",params.getObject("disassy_code"));
			String sql = "select 1 from wms_disassy_prod_lpn \n" +
					"where org_code =:org_code and disassy_code =:disassy_code and lpn =:lpn and is_created_mtrl ='n'";
			Boolean flag = masterDaoHelper.hasData(sql,p);
			if (flag){
				lpnDataTable.add(row);
			}
		}
	}

	/**
	 * 获取库存info
	 *
	 * @param orgCode
	 * 	公司
	 * @param lpn
	 * 	: 容器号
	 * @return bsLpnStockDb
	 */
	private DataRow getBsLpnStockTwo(String orgCode, String lpn) {
		// Same lookup as getBsLpnStock but with check_type 1025L, the value checkLpn also uses for
		// the document lookup.
		DataRow bsLpnStockParams = DataRowImpl.create();
		bsLpnStockParams.setString("org_code", orgCode);
		bsLpnStockParams.setString("lpn", lpn);
		DataRow bsLpnStockDb = checkHelper.checkData("bs_lpn_stock",  bsLpnStockParams, 1025L);
		return bsLpnStockDb;
	}
}
