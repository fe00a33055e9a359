/*
 * Checks a disassembly order and a scanned barcode (LPN) against each other, then records that
 * barcode's full stock as consumed by the order. checkDoc validates the store, order and product
 * material and writes display fields back into the caller's row. checkLpn validates one barcode
 * against the order and leaves the stock row and order row in hdRow as lpn_row and disassy_row.
 * lpnSaveData needs those two rows from checkLpn on the same hdRow and, in one master transaction,
 * links the barcode to the order, empties the barcode stock, writes queue, material and location
 * transactions plus logs, and moves the order's quantities. submitSaveData instead loads stock for
 * every scanned barcode and passes the list to MasDisassyService.createDisassyLpn.
 */
package com.renvevex.ims.common.service.mas.disassymanage;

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

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 拆包单生成条码
 */
public class MasDisassyByLpnService extends BaseService {
	/** 基础服务 */
	@Autowired
	private BsService bsService;
	/**
	 * Used only by submitSaveData, which hands it the scanned barcode stock rows to create child
	 * barcodes.
	 */
	@Autowired
	private MasDisassyService masDisassyService;
	/**
	 * Queried in checkLpn for whether a barcode is locked; its result carries is_lock, ts_code and
	 * ts_lock_date.
	 */
	@Autowired
	private WmsTsHdCustomService wmsTsHdCustomService;

	/**
	 * Formats the lock date shown in the locked-barcode message.
	 */
	@Autowired
	private FormatHelper formatHelper;

	/**
	 * 单号输入(已经废弃)
	 * @param hdRow 输入参数，检查通过后回填拆包单和物料信息
	 */
	@Deprecated
	public void checkDoc(DataRow hdRow) {
		//检查hdRow的参数
		checkHelper.checkParams(hdRow, new String[] {"org_code", "store_code", "disassy_code"}, 3L);
		//数据检查仓库
		DataRow bs_store = new DataRowImpl();
		// Criteria row for the store. checkHelper.checkData applies the rules chosen by model_code
		// and check_type. The row it returns is not used here, so the call is kept only for its
		// checks.
		bs_store.setString("org_code", hdRow.getString("org_code"));
		bs_store.setString("store_code", hdRow.getString("store_code"));
		bs_store.setString("model_code", "bs_store");
		bs_store.setLong("check_type", 262153L);
		checkHelper.checkData(bs_store);
		//数据检查拆包单
		DataRow mas_disassy = new DataRowImpl();
		mas_disassy.setString("org_code", hdRow.getString("org_code"));
		mas_disassy.setString("disassy_code", hdRow.getString("disassy_code"));
		mas_disassy.setString("model_code", "mas_disassy");
		mas_disassy.setLong("check_type", 1L);
		// The row returned here is the stored order, and the status and quantity tests below read
		// it rather than the caller's input.
		DataRow mas_disassy_db = checkHelper.checkData(mas_disassy);
		// The order is accepted only when disassy_audit_stat is exactly 2 and disassy_stat is not
		// 3. Each rejection message names the status column that failed.
		if (mas_disassy_db.getInt("disassy_audit_stat") != 2) {
			throw new BusinessException(
					checkHelper.getColumnStatNotOptMsg(mas_disassy_db, "disassy_code", "disassy_audit_stat"));
		}
		if (mas_disassy_db.getInt("disassy_stat") == 3) {
			throw new BusinessException(
					checkHelper.getColumnStatNotOptMsg(mas_disassy_db, "disassy_code", "disassy_stat"));
		}
		// An order with nothing left to disassemble (uncmp_qty equal to zero) is rejected before
		// its material is read.
		if (NumberUtils.equal(mas_disassy_db.getNumeric("uncmp_qty"), BigDecimal.ZERO)) {
			throw new BusinessException(
					checkHelper.getColumnStatNotOptMsg(mas_disassy_db, "disassy_code", "uncmp_qty"));
		}
		//获取物料信息
		DataRow bs_mtrl = new DataRowImpl();
		// The material is found through the order's prod_code, so the lookup key comes from the
		// database row and not from the caller.
		bs_mtrl.setString("org_code", mas_disassy_db.getString("org_code"));
		bs_mtrl.setString("mtrl_code", mas_disassy_db.getString("prod_code"));
		bs_mtrl.setString("model_code", "bs_mtrl");
		bs_mtrl.setLong("check_type", 9L);
		// Only materials whose mg_type is 1 pass. Any other value raises an error naming mtrl_code
		// and mg_type.
		DataRow bs_mtrl_db = checkHelper.checkData(bs_mtrl);
		// 判断物料管理类型
		if (bs_mtrl_db.getInt("mg_type") != 1) {
			throw new BusinessException(
					checkHelper.getColumnStatNotOptMsg(bs_mtrl_db, "mtrl_code", "mg_type"));
		}
		// The results go back into the caller's row. The progress text is cmp_qty, a slash, then
		// uncmp_qty: cmp 4 and uncmp 6 give "4/6".
		hdRow.setString("lotno", mas_disassy_db.getString("lotno"));
		hdRow.setString("prod_code", bs_mtrl_db.getString("mtrl_code"));
		hdRow.setString("prod_name", bs_mtrl_db.getString("mtrl_name"));
		hdRow.setString("prod_desc", bs_mtrl_db.getString("mtrl_desc"));
		hdRow.setString("cmp_qty_and_uncmp_qty",
				mas_disassy_db.getString("cmp_qty") + "/" + mas_disassy_db.getString("uncmp_qty"));
		hdRow.setString("sku_code", mas_disassy_db.getString("sku_code"));
	}

	/**
	 * 物料条码输入(已经废弃)
	 * @param hdRow 输入参数，检查通过后放入lpn_row和disassy_row
	 */
	@Deprecated
	public void checkLpn(DataRow hdRow) {
		/**
		 * 注意判断
		 * 条码是否被锁定
		 * 仓库是否同一仓库
		 * 条码是否同一物料
		 * 批号、sku是否一致，数量是否超出未完成数
		 */
		if (hdRow.notExistsOrIsEmpty("lpn")) {
			// With no lpn the method returns without setting lpn_row, and lpnSaveData then does
			// nothing for this row.
			return;
		}
		checkHelper.checkParams(hdRow, new String[] {"org_code", "store_code", "disassy_code", "lpn"}, 3L);
		//检查bs_lpn_stock
		DataRow bs_lpn_stock = this.getBsLpnStock(hdRow.getString("org_code"),hdRow.getString("lpn"));
		//判定是否冻结
		DataRow lpn_result = wmsTsHdCustomService.getLpnLockInfo(BsUtils.addColumnCodePrefixA(bs_lpn_stock,
				new String[] {"org_code", "lpn_id"}));
		// A locked barcode is refused. The message gives the barcode, the stock-take code that
		// holds the lock, and the formatted lock time.
		if ("y".equals(lpn_result.getString("is_lock"))) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0247",
					hdRow.getString("lpn"), lpn_result.getString("ts_code"),
					formatHelper.formatDateTime(lpn_result.getDate("ts_lock_date"))));
		}
		//判断仓库是否相同
		if (!hdRow.getString("store_code").equals(bs_lpn_stock.getString("store_code"))) {
			// The barcode must sit in the store the user entered. The message shows both store
			// codes.
			String msg = messageHelper.getAsFormat("mas.msg.0549", bs_lpn_stock.getString("lpn")
					, bs_lpn_stock.getString("store_code"), hdRow.getString("store_code"));
			throw new BusinessException(msg);
		}
		//数据检查拆包单
		DataRow mas_disassy = new DataRowImpl();
		mas_disassy.setString("org_code", hdRow.getString("org_code"));
		mas_disassy.setString("disassy_code", hdRow.getString("disassy_code"));
		mas_disassy.setString("model_code", "mas_disassy");
		mas_disassy.setLong("check_type", 1L);
		DataRow mas_disassy_db = checkHelper.checkData(mas_disassy);
		// Unlike checkDoc, only disassy_stat 3 is rejected here. Audit status and a zero uncmp_qty
		// are not rechecked, although the quantity test below still limits the barcode.
		if (mas_disassy_db.getInt("disassy_stat") == 3) {
			throw new BusinessException(
					checkHelper.getColumnStatNotOptMsg(mas_disassy_db, "disassy_code", "disassy_stat"));
		}
		//物料相同
		if (!mas_disassy_db.getString("prod_code").equals(bs_lpn_stock.getString("mtrl_code"))) {
			// The barcode's mtrl_code must equal the order's prod_code exactly.
			String msg = messageHelper.getAsFormat("mas.msg.0550", bs_lpn_stock.getString("lpn")
					, bs_lpn_stock.getString("mtrl_code"), mas_disassy_db.getString("disassy_code")
					, mas_disassy_db.getString("prod_code"));
			throw new BusinessException(msg);
		}
		//批号相同
		if (mas_disassy_db.existsAndNotEmpty("lotno") && bs_lpn_stock.existsAndNotEmpty("lotno")
				&& (!mas_disassy_db.getString("lotno").equals(bs_lpn_stock.getString("lotno")))) {
			// Lots are compared only when both sides have one. An order with no lot accepts a
			// barcode with lot L1, but lots L1 and L2 fail.
			String msg = messageHelper.getAsFormat("mas.msg.0551", bs_lpn_stock.getString("lpn")
					, bs_lpn_stock.getString("lotno"), mas_disassy_db.getString("disassy_code")
					, mas_disassy_db.getString("lotno"));
			throw new BusinessException(msg);
		}
		//sku相同
		if (mas_disassy_db.existsAndNotEmpty("sku_code")) {
			// Sku rules: if the order has a sku, a barcode without one passes and a different sku
			// fails (0552). If the order has none, any barcode that has a sku fails (0693).
			if (bs_lpn_stock.existsAndNotEmpty("sku_code")) {
				if (!mas_disassy_db.getString("sku_code").equals(bs_lpn_stock.getString("sku_code"))) {
					String msg = messageHelper.getAsFormat("mas.msg.0552", bs_lpn_stock.getString("lpn")
							, bs_lpn_stock.getString("sku_code"), mas_disassy_db.getString("disassy_code")
							, mas_disassy_db.getString("sku_code"));
					throw new BusinessException(msg);
				}
			}
		} else {
			if (bs_lpn_stock.existsAndNotEmpty("sku_code")) {
				String msg = messageHelper.getAsFormat("mas.msg.0693", bs_lpn_stock.getString("lpn")
						, bs_lpn_stock.getString("sku_code"), mas_disassy_db.getString("disassy_code"));
				throw new BusinessException(msg);
			}
		}
		//检查数量
		if (NumberUtils.greater(bs_lpn_stock.getNumeric("lpn_qty")
				, mas_disassy_db.getNumeric("uncmp_qty"))) {
			// The whole barcode quantity will be consumed, so it may not exceed what remains. With
			// uncmp_qty 6, an lpn_qty of 6 passes and 7 fails.
			String msg = messageHelper.getAsFormat("mas.msg.0553", bs_lpn_stock.getString("lpn")
					, bs_lpn_stock.getString("lpn_qty"), mas_disassy_db.getString("disassy_code")
					, mas_disassy_db.getString("uncmp_qty"));
			throw new BusinessException(msg);
		}
		// Both rows are stored as objects so that lpnSaveData can reuse them without reading the
		// database again.
		hdRow.setObject("lpn_row", bs_lpn_stock);
		hdRow.setObject("disassy_row", mas_disassy_db);
	}

	/**
	 * 获取条码库存
	 * @param org_code 组织编码
	 * @param lpn 条码
	 * @return 条码库存
	 */
	private DataRow getBsLpnStock(String org_code,String lpn){
		//检查bs_lpn_stock
		DataRow bs_lpn_stock = DataRowImpl.create();
		// Criteria are org_code plus lpn. The matched stock row is returned, and it supplies
		// lpn_id, lpn_qty, store, location and lot for the checks above.
		bs_lpn_stock.setString("org_code", org_code);
		bs_lpn_stock.setString("lpn", lpn);

		DataRow bs_lpn_stock_db = checkHelper.checkData("bs_lpn_stock", bs_lpn_stock, 12889244673L);
		return bs_lpn_stock_db;
	}

	/**
	 * 条码拆分保存数据(已经废弃)
	 * @param hdRow 含lpn_row和disassy_row的参数
	 */
	@Deprecated
	@MasterTransactional
	public void lpnSaveData(DataRow hdRow) {
		//没有条码信息则不处理
		if (hdRow.notExistsOrIsNull("lpn_row"))
			return;
		// disassy_row is read without its own presence check. It is expected to arrive with
		// lpn_row, as checkLpn sets both together.
		DataRow lpn_row = hdRow.getObject("lpn_row", DataRow.class);
		DataRow disassy_row = hdRow.getObject("disassy_row", DataRow.class);
		//子拆包单明细
		DataRow mas_disassy_prod_lpn_up = new DataRowImpl();
		// The link row gets a fresh uuid key, is_created_mtrl "n" and the barcode's full lpn_qty
		// as qty.
		mas_disassy_prod_lpn_up.setObject("disassy_prod_lpn_id", uuidHelper.next());
		mas_disassy_prod_lpn_up.setObject("org_code", disassy_row.getString("org_code"));
		mas_disassy_prod_lpn_up.setObject("disassy_code", disassy_row.getString("disassy_code"));
		mas_disassy_prod_lpn_up.setObject("lpn_id", lpn_row.getString("lpn_id"));
		mas_disassy_prod_lpn_up.setObject("lpn", lpn_row.getString("lpn"));
		mas_disassy_prod_lpn_up.setObject("qty", lpn_row.getNumeric("lpn_qty"));
		mas_disassy_prod_lpn_up.setObject("is_created_mtrl", "n");

		masterDaoHelper.insertTable("mas_disassy_prod_lpn", mas_disassy_prod_lpn_up);
		//更新bs_lpn_stock
		DataRow up_bs_lpn_stock = DataRowImpl.create();
		// The barcode is emptied: quantity zero, loc_stat 2 and location cleared. The
		// old_-prefixed columns carry the values read in checkLpn alongside the new ones.
		up_bs_lpn_stock.setObject("lpn_qty", BigDecimal.ZERO);
		up_bs_lpn_stock.setObject("loc_stat", 2);
		up_bs_lpn_stock.setObject("storeloc_code", null);

		up_bs_lpn_stock.setObject("old_lpn_id", lpn_row.getObject("lpn_id"));
		up_bs_lpn_stock.setObject("old_lpn_qty", lpn_row.getObject("lpn_qty"));
		up_bs_lpn_stock.setObject("old_loc_stat", lpn_row.getObject("loc_stat"));
		up_bs_lpn_stock.setObject("old_storeloc_code", lpn_row.getObject("storeloc_code"));
		masterDaoHelper.updateTable("bs_lpn_stock", up_bs_lpn_stock);
		//插入bs_queue
		DataRow up_bs_queue = DataRowImpl.create();
		DataRow bs_trx_code_params = DataRowImpl.create();
		bs_trx_code_params.setString("org_code", disassy_row.getString("org_code"));
		bs_trx_code_params.setString("dn_rule_code", "BS_TRX_CODE");//事务单号规则
		// One transaction code is generated with rule BS_TRX_CODE. It is shared by the queue row
		// and the material transaction, both with trx_seq 1.
		String trx_code = bsService.createCode(bs_trx_code_params);

		// The queue row records trx_type MAS0017 for the full lpn_qty against the order's product
		// and store, with disassy_code as the reference.
		up_bs_queue.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
		up_bs_queue.setObject("org_code", disassy_row.getString("org_code"));
		up_bs_queue.setObject("trx_code", trx_code);
		up_bs_queue.setObject("trx_seq", 1);
		up_bs_queue.setObject("trx_date", masterDaoHelper.getServerDateTime());
		up_bs_queue.setObject("trx_by", requestHelper.getUser().getUserCode());
		up_bs_queue.setObject("trx_type", "MAS0017");
		up_bs_queue.setObject("mtrl_code", disassy_row.getString("prod_code"));
		up_bs_queue.setObject("store_code", disassy_row.getString("store_code"));
		up_bs_queue.setObject("quantity", lpn_row.getNumeric("lpn_qty"));
		up_bs_queue.setObject("ref_trx_code", disassy_row.getString("disassy_code"));
		up_bs_queue.setObject("opt_src_type", 517);
		up_bs_queue.setObject("o_inf_type", 1);
		up_bs_queue.setObject("merge_qty", BigDecimal.ZERO);
		up_bs_queue.setObject("trx_post", "n");
		up_bs_queue.setObject("post_num", BigDecimal.ZERO);
		up_bs_queue.setObject("is_del", "n");
		// 条码
		up_bs_queue.setObject("lpn_id", lpn_row.getString("lpn_id"));
		up_bs_queue.setObject("lpn", lpn_row.getString("lpn"));
		masterDaoHelper.insertTable("bs_queue", up_bs_queue);
		//插入bs_mtrl_tran
		DataRow up_bs_mtrl_tran = DataRowImpl.create();
		// trx_date and trx_by are copied from the queue row so that both records carry the same
		// time and user. The quantity comes from the link row's qty, which equals lpn_qty.
		up_bs_mtrl_tran.setObject("tran_inc", masterDaoHelper.getSequenceValue("tran_inc"));
		up_bs_mtrl_tran.setObject("org_code", disassy_row.getObject("org_code"));
		up_bs_mtrl_tran.setObject("trx_code", trx_code);
		up_bs_mtrl_tran.setObject("trx_seq", 1);
		up_bs_mtrl_tran.setObject("trx_type", "MAS0017");
		up_bs_mtrl_tran.setObject("trx_date", up_bs_queue.getObject("trx_date"));
		up_bs_mtrl_tran.setObject("trx_by", up_bs_queue.getObject("trx_by"));
		up_bs_mtrl_tran.setObject("opt_src_type", 517);
		up_bs_mtrl_tran.setObject("mtrl_code", disassy_row.getObject("prod_code"));
		up_bs_mtrl_tran.setObject("store_code", disassy_row.getObject("store_code"));
		up_bs_mtrl_tran.setObject("ref_trx_code", disassy_row.getObject("disassy_code"));
		up_bs_mtrl_tran.setObject("ref_trx_seq", up_bs_queue.getObject("ref_trx_seq"));

		up_bs_mtrl_tran.setObject("trx_qty", mas_disassy_prod_lpn_up.getObject("qty"));
		up_bs_mtrl_tran.setObject("io_type", 2);
		up_bs_mtrl_tran.setObject("is_vmtran", "n");

		// 条码
		up_bs_mtrl_tran.setObject("lpn_id", lpn_row.getString("lpn_id"));
		up_bs_mtrl_tran.setObject("lpn", lpn_row.getString("lpn"));
		masterDaoHelper.insertTable("bs_mtrl_tran", up_bs_mtrl_tran);
		//库位事务
		if (lpn_row.existsAndNotEmpty("storeloc_code")) {
			// Written only when the barcode had a location. It uses the barcode's own material,
			// store and location, and it reads the server time again instead of reusing the queue
			// row's time.
			DataRow bs_storeloc_tran = new DataRowImpl();
			bs_storeloc_tran.setObject("loctran_inc", masterDaoHelper.getSequenceValue("loctran_inc"));
			bs_storeloc_tran.setObject("org_code", disassy_row.getString("org_code"));
			bs_storeloc_tran.setObject("trx_date", masterDaoHelper.getServerDateTime());
			bs_storeloc_tran.setObject("trx_by", requestHelper.getUser().getUserCode());
			bs_storeloc_tran.setObject("opt_src_type", 517);
			bs_storeloc_tran.setObject("trx_qty", lpn_row.getNumeric("lpn_qty"));
			bs_storeloc_tran.setObject("org_code", disassy_row.getString("org_code"));
			bs_storeloc_tran.setObject("io_type", 2);
			//条码
			bs_storeloc_tran.setObject("lpn_id", lpn_row.getString("lpn_id"));
			bs_storeloc_tran.setObject("lpn", lpn_row.getString("lpn"));
			//条码基础信息
			bs_storeloc_tran.setObject("mtrl_code", lpn_row.getString("mtrl_code"));
			bs_storeloc_tran.setObject("store_code", lpn_row.getString("store_code"));
			bs_storeloc_tran.setObject("storeloc_code", lpn_row.getString("storeloc_code"));
			bs_storeloc_tran.setObject("ref_trx_code", disassy_row.getString("disassy_code"));
			masterDaoHelper.insertTable("bs_storeloc_tran", bs_storeloc_tran);
		}
		//bs_lpn_stock的更新
		// 记录到bs_log
		BsLogDto bsLogDto = new BsLogDto();
		// The log holds before and after quantities: lpn_qty is the zero from the update row and
		// lpn_qty_bf is the original. A barcode of 5 logs 0 and 5. The whole update row is
		// attached under bs_lpn_stock.
		bsLogDto.getBody().setString("org_code", disassy_row.getString("org_code"));
		bsLogDto.getBody().setLong("bslog_inc", masterDaoHelper.getSequenceValue("bslog_inc"));
		bsLogDto.getBody().setString("evt_code", "EVT_MAS0017");
		bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
		bsLogDto.getBody().setString("evt_by", requestHelper.getUser().getUserCode());
		//条码
		bsLogDto.getBody().setString("lpn_id", lpn_row.getString("lpn_id"));
		bsLogDto.getBody().setString("lpn", lpn_row.getString("lpn"));
		bsLogDto.getBody().setString("mtrl_code", lpn_row.getString("mtrl_code"));
		bsLogDto.getBody().setNumeric("lpn_qty", up_bs_lpn_stock.getNumeric("lpn_qty"));
		bsLogDto.getBody().setNumeric("lpn_qty_bf", lpn_row.getNumeric("lpn_qty"));//条码原始数量
		bsLogDto.getBody().setString("ref_trx_code", disassy_row.getString("disassy_code"));
		bsLogDto.add("bs_lpn_stock").addAll(up_bs_lpn_stock);
		bsService.insertBsLog(bsLogDto);
		//更新mas_disassy
		DataRow up_mas_disassy = DataRowImpl.create();
		// The quantity moves from uncompleted to completed. uncmp 6, cmp 4 and lpn 5 give uncmp 1
		// and cmp 9. disassy_stat is set to 2 whatever its old value.
		up_mas_disassy.setObject("uncmp_qty", disassy_row.getNumeric("uncmp_qty").subtract(lpn_row.getNumeric("lpn_qty")));
		up_mas_disassy.setObject("cmp_qty", disassy_row.getNumeric("cmp_qty").add(lpn_row.getNumeric("lpn_qty")));
		up_mas_disassy.setObject("disassy_stat", 2);
		up_mas_disassy.setObject("old_org_code", disassy_row.getObject("org_code"));
		up_mas_disassy.setObject("old_disassy_code", disassy_row.getObject("disassy_code"));
		up_mas_disassy.setObject("old_disassy_stat", disassy_row.getObject("disassy_stat"));
		up_mas_disassy.setObject("old_uncmp_qty", disassy_row.getObject("uncmp_qty"));
		up_mas_disassy.setObject("old_cmp_qty", disassy_row.getObject("cmp_qty"));
		masterDaoHelper.updateTable("mas_disassy", up_mas_disassy);

		// 记录IMS_LOG
		DataRow ims_log_params = new DataRowImpl();
		// The update row carries the order code only under old_disassy_code, so doc_code is read
		// through getStringOrOld.
		ims_log_params.setString("log_type", "m");
		ims_log_params.setObject("log_data", up_mas_disassy);
		ims_log_params.setString("doc_code", DataRowUtils.getStringOrOld(up_mas_disassy, "disassy_code"));
		masterDaoHelper.insertImsLog(ims_log_params);
		// Returns the consumed quantity and the new progress text to the caller. The example above
		// gives "9/1".
		hdRow.setObject("lpn_qty", lpn_row.getNumeric("lpn_qty"));
		hdRow.setString("cmp_qty_and_uncmp_qty",
				up_mas_disassy.getString("cmp_qty") + "/" + up_mas_disassy.getString("uncmp_qty").toString());
	}

	/**
	 * 已扫描条码提交保存(已经废弃)
	 * @param hdRow 含al_scan_lpn的参数
	 */
	@Deprecated
	@MasterTransactional
	public void submitSaveData(DataRow hdRow) {
		// An empty or missing scan list is refused with mas.msg.0561 before any stock is read.
		if(hdRow.existsAndNotEmpty("al_scan_lpn")){
			DataTable prod_lpn_list_params = new DataTable();
			DataTable dt_al_scan_lpn = hdRow.getObject("al_scan_lpn", DataTable.class);

			// Each scanned row's lpn is looked up in order and its stock row is appended. A
			// barcode scanned twice is looked up and added twice.
			for (int i = 0; i < dt_al_scan_lpn.size(); i++) {
				DataRow check_params =dt_al_scan_lpn.get(i);
				DataRow bs_lpn_stock = this.getBsLpnStockTwo(hdRow.getString("org_code"),check_params.getString("lpn"));
				prod_lpn_list_params.add((DataRowImpl)bs_lpn_stock);
			}
			// The request holds org, order code and the stock rows under prod_lpn_list, which is
			// the input createDisassyLpn receives.
			DataRow create_lpn = new DataRowImpl();
			create_lpn.setObject("org_code",hdRow.getString("org_code"));
			create_lpn.setObject("disassy_code",hdRow.getString("disassy_code"));
			create_lpn.setObject("prod_lpn_list",prod_lpn_list_params);
			// 新增子码
			masDisassyService.createDisassyLpn(create_lpn);
		}else{
			String msg = messageHelper.getAsFormat("mas.msg.0561");
			throw new BusinessException(msg);
		}
	}

	/**
	 * 获取条码
	 * @param org_code 组织编码
	 * @param lpn 条码
	 * @return 条码库存
	 */
	private DataRow getBsLpnStockTwo(String org_code,String lpn){
		//检查bs_lpn_stock
		DataRow bs_lpn_stock = DataRowImpl.create();
		// Same criteria as getBsLpnStock, but checkData is called with a different check_type, so
		// the checks applied differ between the two lookups.
		bs_lpn_stock.setString("org_code", org_code);
		bs_lpn_stock.setString("lpn", lpn);
		DataRow bs_lpn_stock_db = checkHelper.checkData("bs_lpn_stock", bs_lpn_stock, 1025L);
		return bs_lpn_stock_db;
	}
}
