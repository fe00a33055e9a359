package com.renvevex.ims.common.service.wms.billmpmanage;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Service logic for LPN-based stock handling in the warehouse material-plan flow:
 * serial tree maintenance, material plan status updates, and queue and log creation.
 */
public class WmsSwhDevByLpnService extends BaseService {
	@Autowired
	protected BsLpnCommonService bsLpnCommonService;
	@Autowired
	protected BsService bsService;
	@Autowired
	protected WmsStrategyService wmsStrategyService;
    @Autowired
    protected WmsMnMpCountService wmsMnMpCountService;
    @Autowired
	protected WmsMnMpQueueService wmsMnMpQueueService;

	/**
	 * 保存bs_mn_sn_tree信息
	 *
	 * @param bsMnLpnRow
	 */
	protected void addBsMnSnTreeList(DataRow bsMnLpnRow) {
		List<DataRow> insertBsMnSnTreeList = new ArrayList<>();
		// 物料是否上线只针对BU号
		if (bsLpnCommonService.isPackLpn(bsMnLpnRow.getString("lpn"))) {
			return;
		}
		DataTable snDataTable = bsLpnCommonService.bsGetStockSnByLpn(bsMnLpnRow.getString("lpn"),
				bsMnLpnRow.getString("org_code"));
		// Serial rows are copied into bs_mn_sn_tree only when the LPN holds two or more serials.
		// Each source node is deleted from bs_sn_tree in the same loop, and an empty result
		// changes nothing.
		if (snDataTable.isNotEmpty() && snDataTable.size() > 1) {
			for (DataRowImpl row : snDataTable.getRows()) {
				DataRow insertBsMnSnTreeRow = DataRowImpl.create();
				insertBsMnSnTreeRow.setObject("mn_inc", bsMnLpnRow.getObject("mn_inc"));
				insertBsMnSnTreeRow.setObject("lpn", row.getObject("lpn"));
				insertBsMnSnTreeRow.setObject("ext_lpn", row.getObject("ext_lpn"));
				insertBsMnSnTreeList.add(insertBsMnSnTreeRow);
				// 删除bs_sn_tree
				DataRow delBsSnTreeRow = DataRowImpl.create();
				delBsSnTreeRow.setObject("old_sn_tree_node", row.getObject("sn_tree_node"));
				masterDaoHelper.deleteTable("bs_sn_tree", delBsSnTreeRow);
			}
		}
		// With exactly one serial, the node is only deleted from bs_sn_tree and nothing is
		// recorded in bs_mn_sn_tree.
		if (snDataTable.isNotEmpty() && snDataTable.size() == 1) {
			for (DataRowImpl row : snDataTable.getRows()) {
				// 删除bs_sn_tree
				DataRow delBsSnTreeRow = DataRowImpl.create();
				delBsSnTreeRow.setObject("old_sn_tree_node", row.getObject("sn_tree_node"));
				masterDaoHelper.deleteTable("bs_sn_tree", delBsSnTreeRow);
			}
		}
		if (insertBsMnSnTreeList.size() > 0) {
			masterDaoHelper.insertTable("bs_mn_sn_tree", insertBsMnSnTreeList);
		}
	}

	/**
	 * 物料单据保存后处理
	 *
	 * @param saveParams
	 */
	protected void updateWmsMnDtoForMnProd(DataRow saveParams) {
		// 查询所有分拨物料
		DataRow checkParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(saveParams, checkParams, new String[] { "mn_code", "org_code", "phase_code" });
		DataTable mtrlDtTable = wmsMnMpCountService.getWmsMnMpMtrlDtTable(checkParams);

		DataRow updRow = DataRowImpl.create();
		boolean isUpdate = false;
		// 默认未配货完成
		updRow.setObject("pmn_mp_stat", 1);
		// The table is checked only after the key copy, but nothing below it runs on an order
		// without material rows.
		if (mtrlDtTable.isEmpty()) {
			throw new BusinessException(messageHelper.get("wms.msg.0050"));
		}
		// 获取保存测试行
		for (DataRowImpl row1 : mtrlDtTable.getRows()) {
			// The exact match compares the sel_-prefixed keys in saveParams with the plain
			// sku_code and lotno columns of the material row.
			if (getKey(saveParams, new String[] { "main_code", "mtrl_code", "sel_sku_code", "sel_lotno" })
					.equals(getKey(row1, new String[] { "main_code", "mtrl_code", "sku_code", "lotno" }))) {
				saveParams.setObject("sel_mn_mtrl_row", row1);
				break;
			}
		}
		// The fallback ignores SKU and lot and takes the first row with the same material. If
		// neither match succeeds, sel_mn_mtrl_row stays absent.
		if (saveParams.notExists("sel_mn_mtrl_row")) {
			for (DataRowImpl row1 : mtrlDtTable.getRows()) {
				if (getKey(saveParams, new String[] { "main_code", "mtrl_code" })
						.equals(getKey(row1, new String[] { "main_code", "mtrl_code" }))) {
					saveParams.setObject("sel_mn_mtrl_row", row1);
					break;
				}
			}
		}
		// 配货完成判断
		boolean hasNotSuccessRow = false;
		DataRow notSuccessRow = CaseSensitiveDataRowImpl.create();
		// 物料是否分为点配
		// 点配
		if (wmsStrategyService.isPointMtrlNeed(saveParams)) {
			// 判断所有是否已前置确认
			for (DataRowImpl row1 : mtrlDtTable.getRows()) {
				BigDecimal mnQty = row1.getNumeric("mn_qty");
				BigDecimal outQty = row1.getNumeric("out_qty");
				// A row is open while it still has quantity left to issue, e.g. mn_qty 10 and
				// out_qty 7 leave 3.
				BigDecimal thisPosMnQty = mnQty.subtract(outQty);
				if (thisPosMnQty.compareTo(BigDecimal.ZERO) > 0) {
					hasNotSuccessRow = true;
					// hasNotSuccessRow is set for every open row, but a row is flagged only when
					// it matches the scan mode: mg_type 1 with a scanned LPN, any other mg_type
					// without one. The status can stay 1 with nothing flagged.
					boolean isNotSuccess = ((saveParams.existsAndNotEmpty("scan_lpn")
									&& 1 == row1.getInt("mg_type")))
							|| ((saveParams.notExistsOrIsEmpty("scan_lpn")
									&& 1 != row1.getInt("mg_type")));
					if (isNotSuccess) {
						// Rows are keyed by main_code and mtrl_code in a case-sensitive row, so
						// lots and SKUs of one material share a single flag.
						notSuccessRow.setString(getKey(row1, new String[] { "main_code", "mtrl_code" }), "y");
					}
				}
			}
			if (!hasNotSuccessRow) {
				updRow.setInt("pmn_mp_stat", 2);
			}
		} else {
			// 所有数量>所有库存
			for (DataRowImpl row1 : mtrlDtTable.getRows()) {
				BigDecimal tnQtys = row1.getNumeric("tn_qty_s");
				BigDecimal mainOutQty = row1.getNumeric("out_main_qty");
				// Without point allocation, a row is open while tn_qty_s exceeds out_main_qty,
				// e.g. 10 against 8.
				if (tnQtys.compareTo(mainOutQty) > 0) {
					hasNotSuccessRow = true;
					boolean isNotSuccess = ((saveParams.existsAndNotEmpty("scan_lpn")
									&& 1 == row1.getInt("mg_type")))
							|| ((saveParams.notExistsOrIsEmpty("scan_lpn")
									&& 1 != row1.getInt("mg_type")));
					if (isNotSuccess) {
						notSuccessRow.setString(getKey(row1, new String[] { "main_code", "mtrl_code" }), "y");
					}
				}
			}
			if (!hasNotSuccessRow) {
				updRow.setInt("pmn_mp_stat", 2);
			}
		}
		saveParams.setObject("not_success_row", notSuccessRow);

		checkParams.setString("pmn_code", checkParams.getString("mn_code"));

		DataRow wmsMnRow = (DataRow) saveParams.getObject("wms_mn_row", DataRow.class);
		// 更新配货信息
		if (updRow.getInt("pmn_mp_stat") == wmsMnRow.getInt("pmn_mp_stat")) {
			updRow.remove("pmn_mp_stat");
		} else {
			// 有变化才更新
			isUpdate = true;
			updRow.setObject("old_pmn_mp_stat", wmsMnRow.getObject("pmn_mp_stat"));

		}
		if (wmsMnRow.notExistsOrIsNull("pmn_mp_bdate")) {
			isUpdate = true;
			updRow.setObject("pmn_mp_bdate", masterDaoHelper.getServerDateTime());
			updRow.setObject("old_pmn_mp_bdate", null);
		}
		// The end date is stamped only when the status changes to 2 in this call. If the order was
		// already 2, pmn_mp_stat was removed above, so a missing end date stays missing.
		boolean isUpdatePmnMpEdate = (wmsMnRow.notExistsOrIsNull("pmn_mp_edate"))
				&& (updRow.existsAndNotNull("pmn_mp_stat") && 2 == updRow.getInt("pmn_mp_stat"));
		if (isUpdatePmnMpEdate) {
			isUpdate = true;
			updRow.setObject("pmn_mp_edate", masterDaoHelper.getServerDateTime());
			updRow.setObject("old_pmn_mp_edate", wmsMnRow.getObject("pmn_mp_edate"));
		}
		// A nonzero rcv_type with rcv_stat 2 is reset to 1, and any receive end date is cleared
		// with it.
		if (0 != wmsMnRow.getInt("rcv_type") && 2 == wmsMnRow.getInt("rcv_stat")) {
			isUpdate = true;
			updRow.setObject("rcv_stat", 1);// 改为未接收
			updRow.setObject("old_rcv_stat", wmsMnRow.getObject("rcv_stat"));
			if (wmsMnRow.existsAndNotEmpty("rcv_edate")) {
				updRow.setNull("rcv_edate");// 接收结束日期
				updRow.setObject("old_rcv_edate", wmsMnRow.getObject("rcv_edate"));
			}
		}
		// Auto-close needs rcv_type 0, no virtual store, a status that has just become 2, and
		// is_allow_back exactly "n".
		if (0 == wmsMnRow.getInt("rcv_type") && wmsMnRow.notExistsOrIsEmpty("vm_store_code")
				&& updRow.existsAndNotNull("pmn_mp_stat") && 2 == updRow.getInt("pmn_mp_stat")) {
			// 制令单自动关闭
			if ("n".equals(saveParams.getString("is_allow_back"))) {
				isUpdate = true;
				updRow.setObject("pmn_audit_stat", 3);// 关闭
				updRow.setObject("old_pmn_audit_stat", 2);// 已审核
				updRow.setObject("close_by", requestHelper.getUser().getUserCode());// 操作人
				updRow.setObject("old_close_by", null);
				updRow.setObject("close_date", masterDaoHelper.getServerDateTime());// 操作时间
				updRow.setObject("old_close_date", null);
			}
			// 制令单启用OQC时不自动关闭
			if(isUpdate && 11 == wmsMnRow.getInt("pmn_type") && saveParams.existsAndNotEmpty("enable_oqc") 
					&& "y".equals(saveParams.getString("enable_oqc"))){
				updRow.remove("pmn_audit_stat");
				updRow.remove("close_by");
				updRow.remove("close_date");
			}
		}
		// old_pmn_code and old_org_code carry the key of the wms_mn row to update.
		if (isUpdate) {
			updRow.setObject("old_pmn_code", saveParams.getObject("mn_code"));
			updRow.setObject("old_org_code", saveParams.getObject("org_code"));
			masterDaoHelper.updateTable("wms_mn", updRow);
		}
		if (updRow.existsAndNotNull("pmn_mp_stat")) {
			BsLogDto bsLogDto = new BsLogDto();
			bsLogDto.getBody().setString("org_code", saveParams.getString("org_code"));
			bsLogDto.getBody().setString("evt_code", saveParams.getString("evt_code"));
			bsLogDto.getBody().setInt("doc_src_type", saveParams.getInt("doc_src_type"));
			bsLogDto.getBody().setString("doc_code", saveParams.getString("mn_code"));
			DataRow otherRow = bsLogDto.add("wms_mn");
			otherRow.addAll(updRow);
			bsService.insertBsDocLog(bsLogDto);
		}
	}
	
	/**
	 * 物料单据保存后处理
	 *
	 * @param saveParams
	 */
	protected void updateWmsMnDto(DataRow saveParams) {

		// 查询所有分拨物料
		DataRow checkParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(saveParams, checkParams, new String[] { "mn_code", "org_code", "phase_code" });
		//查询所有 配货的其他单据行
		DataTable mtrlDtTable = wmsMnMpCountService.getWmsMnMpMtrlDtTableForOther(checkParams);

		DataRow updRow = DataRowImpl.create();
		if (mtrlDtTable.isEmpty()) {
			throw new BusinessException(messageHelper.get("wms.msg.0050"));
		}
		// Completion is judged over all rows, before the mg_type filter below. Any row with
		// uncompleted audit quantity keeps the status at 1.
		DataRow existAllUncmpRow = (DataRow) mtrlDtTable.stream().filter(a -> NumberUtils.greater(a.getNumeric("mtrl_audit_uncmp_qty"), BigDecimal.ZERO)).findFirst().orElse(null);

		// 配货完成判断
		int newPmnMpStat = null != existAllUncmpRow ? 1 : 2;

		// 根据输入的lpn或者ext_lpn， 筛选出可以出的lpn对应的行
		List<DataRowImpl> collect = (List) mtrlDtTable.stream().filter(row -> {
			if (saveParams.existsAndNotEmpty("scan_lpn")) {
				// 扫描的lpn
				return 1 == row.getInt("mg_type");
			} else {
				return 1 != row.getInt("mg_type");
			}
		}).collect(Collectors.toList());
		// 重新添加可以出库的lpn
		mtrlDtTable.clearRows();
		mtrlDtTable.addRows(collect);

		DataRow wmsMnRow = (DataRow) saveParams.getObject("wms_mn_row", DataRow.class);

		DataRow notSuccessRow = CaseSensitiveDataRowImpl.create();
		// 未配货完成
		if (1 == newPmnMpStat) {
			// Only the first open row left after filtering is flagged. With no such row,
			// not_success_row is empty even at status 1.
			DataRow locUncmpRow = (DataRow) mtrlDtTable.stream()
					.filter(a -> NumberUtils.greater(a.getNumeric("mtrl_audit_uncmp_qty"), BigDecimal.ZERO)).findFirst()
					.orElse(null);
			if (null != locUncmpRow) {
				notSuccessRow.setString(getKey(locUncmpRow, new String[] { "main_code", "mtrl_code" }), "y");
			}
		}
		saveParams.setObject("not_success_row", notSuccessRow);

		// 单据开始时间不存在--插入开始时间
		if (wmsMnRow.notExistsOrIsNull("pmn_mp_bdate")) {
			updRow.setObject("pmn_mp_bdate", masterDaoHelper.getServerDateTime());
			updRow.setObject("old_pmn_mp_bdate", null);
		}
		// 配货完成--插入结束时间
		if (2 == newPmnMpStat) {
			updRow.setObject("pmn_mp_edate", masterDaoHelper.getServerDateTime());
			updRow.setObject("old_pmn_mp_edate", wmsMnRow.getObject("pmn_mp_edate"));
		}
		// 修改接收状态
		if (0 != wmsMnRow.getInt("rcv_type") && 2 == wmsMnRow.getInt("rcv_stat")) {
			updRow.setObject("rcv_stat", 1);// 改为未接收
			updRow.setObject("old_rcv_stat", wmsMnRow.getObject("rcv_stat"));
			// 存在接收日期时清空接收日期
			if (wmsMnRow.existsAndNotEmpty("rcv_edate")) {
				updRow.setNull("rcv_edate");// 接收结束日期
				updRow.setObject("old_rcv_edate", wmsMnRow.getObject("rcv_edate"));
			}
		}
		if (0 == wmsMnRow.getInt("rcv_type") && wmsMnRow.notExistsOrIsEmpty("vm_store_code")
				&& 2 == newPmnMpStat) {
			// 制令单自动关闭
			if ("n".equals(saveParams.getString("is_allow_back"))) {
				updRow.setObject("pmn_audit_stat", 3);// 关闭
				updRow.setObject("old_pmn_audit_stat", 2);// 已审核
				updRow.setObject("close_by", requestHelper.getUser().getUserCode());// 操作人
				updRow.setObject("old_close_by", null);
				updRow.setObject("close_date", masterDaoHelper.getServerDateTime());// 操作时间
				updRow.setObject("old_close_date", null);
			}
			if (11 == wmsMnRow.getInt("pmn_type")) {
				// 制令单 -- 查询单据物料中是否启用了OQC, 启用时不自动关闭
				String querySql = " select enable_oqc from wms_mn_mtrl \n" +
								  "where org_code =:org_code \n" +
								  "and mn_code =:mn_code \n" +
								  "and enable_oqc = 'y' \n";
				// Named parameters org_code and mn_code are bound from saveParams.
				DataRow resultRow = masterDaoHelper.selectOne(querySql,saveParams);
				if(resultRow != null) {
					updRow.remove("pmn_audit_stat");
					updRow.remove("close_by");
					updRow.remove("close_date");
				}
			}
		}
		// 现有的配货状态
		updRow.setObject("old_pmn_mp_stat", wmsMnRow.getObject("pmn_mp_stat"));
		updRow.setObject("pmn_mp_stat", newPmnMpStat);
		updRow.setObject("old_pmn_code", saveParams.getObject("mn_code"));
		updRow.setObject("old_org_code", saveParams.getObject("org_code"));
		masterDaoHelper.updateTable("wms_mn", updRow);
		// The log is written only when the status actually changes.
		if (newPmnMpStat != wmsMnRow.getInt("pmn_mp_stat")) { // 前后pmn_mp_stat 改变 才记录日志
			BsLogDto bsLogDto = new BsLogDto();
			bsLogDto.getBody().setString("org_code", saveParams.getString("org_code"));
			bsLogDto.getBody().setString("evt_code", saveParams.getString("evt_code"));
			bsLogDto.getBody().setInt("doc_src_type", saveParams.getInt("doc_src_type"));
			bsLogDto.getBody().setString("doc_code", saveParams.getString("mn_code"));
			DataRow otherRow = bsLogDto.add("wms_mn");
			otherRow.addAll(updRow);
			bsService.insertBsDocLog(bsLogDto);
		}
	}
	
	
	/**
	 * 物料单据保存队列添加
	 *
	 * @param saveParams
	 * @param bsMnLpnRow
	 */
	@MasterTransactional
	protected void addBsQueueAndMtrlTranAndLogByMn(DataRow saveParams, DataRow bsMnLpnRow) {
		DataRow queueParams = CaseSensitiveDataRowImpl.create();
		// out_qty is taken from lpn_qty.
		queueParams.setNumeric("out_qty", saveParams.getNumeric("lpn_qty"));
		queueParams.setObject("wms_mn_row", saveParams.getObject("wms_mn_row"));
		queueParams.setObject("erp_lotno", saveParams.getObject("erp_lotno"));
		queueParams.setObject("lotno", saveParams.getObject("lotno"));
		queueParams.setObject("sku_code", saveParams.getObject("sku_code"));
		queueParams.setObject("lpn", saveParams.getObject("lpn"));
		queueParams.setObject("qlty_stat", saveParams.getObject("qlty_stat"));
		//超配标记
		queueParams.setObject("is_mp_over_range", saveParams.getObject("is_mp_over_range"));
		// Only non-blank values are copied, so a blank source leaves these keys unset.
		BsUtils.copyNotBlankValue(saveParams, queueParams, new String[] { "main_code", "mtrl_code", "trx_type",
				"org_code", "store_code", "opt_src_type", "lpn_id", "mn_code", "storeloc_code",
				"pmn_code", "pmn_io_type", "pmn_type", "sup_code" });
		// vm_store_code is set even when blank, so the queue step always finds the key.
		queueParams.setString("vm_store_code", saveParams.getString("vm_store_code"));
		// The log step runs last because it reads stock_update_row and then removes it from
		// saveParams.
		addBsQueueAndVmStoreQueue(saveParams, queueParams);
		addBsMtrlTranDtoByMn(queueParams);
		wmsMnMpQueueService.addBsStorelocTranDtoByMn(queueParams);
		addBsLogDtoByMn(saveParams, bsMnLpnRow);
	}

	/**
	 * 物料单据物料库存流水dto更新
	 *
	 * @param queueParams
	 */
	protected void addBsMtrlTranDtoByMn(DataRow queueParams) {
		wmsMnMpQueueService.addBsMtrlTranDtoByMn(queueParams);
	}

	/**
	 * 收退货接收LPN
	 * 物料单据保存队列添加
	 *
	 * @param saveParams
	 * @param bsMnLpnRow
	 */
	@MasterTransactional
	protected void addRcvBsQueueAndLogByMn(DataRow saveParams, DataRow bsMnLpnRow, List<DataRow> mpMtrlDtList) {
		// The LPN row's mn_code replaces the one in saveParams.
		saveParams.setString("mn_code", bsMnLpnRow.getString("mn_code"));
		// 收退时，只以接收数为准
		if(saveParams.existsAndNotEmpty("rcv_qty"))
			saveParams.setNumeric("lpn_qty", saveParams.getNumeric("rcv_qty"));
		// This runs before the queue fields are copied, so whatever it sets on saveParams is
		// picked up below.
		getRealSelectMtrlDtRowForRcv(mpMtrlDtList, saveParams, bsMnLpnRow); // 获取实际使用的单据物料
		DataRow queueParams = CaseSensitiveDataRowImpl.create();
		queueParams.setNumeric("out_qty", saveParams.getNumeric("lpn_qty"));
		queueParams.setObject("wms_mn_row", saveParams.getObject("wms_mn_row"));
		queueParams.setObject("erp_lotno", saveParams.getObject("erp_lotno"));
		queueParams.setObject("lotno", saveParams.getObject("lotno"));
		queueParams.setObject("sku_code", saveParams.getObject("sku_code"));
		queueParams.setObject("lpn", saveParams.getObject("lpn"));
		queueParams.setObject("qlty_stat", saveParams.getObject("qlty_stat"));
		//超配标记
		queueParams.setObject("is_mp_over_range", saveParams.getObject("is_mp_over_range"));
		BsUtils.copyNotBlankValue(saveParams, queueParams, new String[] { "main_code", "mtrl_code",
				"trx_type", "org_code", "store_code", "opt_src_type", "lpn_id",
				"mn_code", "storeloc_code", "pmn_code", "pmn_type" });
		queueParams.setString("vm_store_code", saveParams.getString("vm_store_code"));
		// This receipt path writes only the queue and virtual store queue, with no material
		// transaction, location transaction or log.
		addBsQueueAndVmStoreQueue(saveParams, queueParams);
	}

	/**
	 * 后续如需变更， 重写更方便
	 *
	 * @param saveParams
	 * @param bsMnLpnRow
	 */
	protected void addBsLogDtoByMn(DataRow saveParams, DataRow bsMnLpnRow) {
		// stock_update_row must be present. Its null checks and copy below fail without it.
		DataRow stockUpdateRow = (DataRow) saveParams.getObject("stock_update_row", DataRow.class);// 库存更新字段
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setString("org_code", saveParams.getString("org_code"));
		bsLogDto.getBody().setString("evt_code", saveParams.getString("evt_code"));
		bsLogDto.getBody().setString("lpn_id", saveParams.getString("lpn_id"));
		bsLogDto.getBody().setString("lpn", saveParams.getString("lpn"));
		bsLogDto.getBody().setString("mtrl_code", saveParams.getString("mtrl_code")); //关键 物料编码
		// The deduction is logged as 0, with lpn_qty_bf holding the pre-deduction value from the
		// old_ fields.
		bsLogDto.getBody().setNumeric("lpn_qty", BigDecimal.ZERO); // 提供扣减为 0 实际值为后续处理
		bsLogDto.getBody().setNumeric("lpn_qty_bf", DataRowUtils.getNumericOld(stockUpdateRow, "lpn_qty")); // 扣减前数量
		bsLogDto.getBody().setString("ref_trx_code", bsMnLpnRow.getString("mn_code")); // 关联单号

		DataRow otherRow = bsLogDto.add("bs_lpn_stock");
		// 处理空值
		if (stockUpdateRow.existsAndIsNull("ext_lpn") && stockUpdateRow.existsAndIsNull("old_ext_lpn")) {
			stockUpdateRow.remove(new String[] { "ext_lpn", "old_ext_lpn" });
		}
		otherRow.addAll(stockUpdateRow);
		DataRow bsMnLpnDataRow = bsLogDto.add("bs_mn_lpn");
		// Empty attributes of the LPN row are excluded from the log section.
		bsMnLpnDataRow.addAll(BsUtils.exludeEmptyAttr(bsMnLpnRow)); // 分拨时的lpn 属性先设置
		// Subclasses add their own sections here before the log is inserted.
		addBsLogDtoByMnAfter(saveParams, bsLogDto);
		bsService.insertBsLog(bsLogDto);
		// Removing the key keeps a later save from logging the same stock update again.
		saveParams.remove("stock_update_row");// 保存成功之后，key 需要移除 以免又重复了
	}

	/**
	 * 提供不同单据 -- 扣减wms_mn_mtrl 单据物料不同
	 * 
	 * @param saveParams
	 * @param bsLogDto
	 */
	protected void addBsLogDtoByMnAfter(DataRow saveParams, BsLogDto bsLogDto) {
	}

	/**
	 * 按当前单据最大使用量写入队列及虚拟仓队列
	 * 
	 * @param saveParams
	 * @param queueParams
	 */
	protected void addBsQueueAndVmStoreQueue(DataRow saveParams, DataRow queueParams) {
		// Only an exact "n" skips the queue and virtual stock writes. An absent key still writes
		// them.
		if ("n".equals(saveParams.getString("is_wrqueue"))) {
			return;
		}
		// need_qty must be set before both queue calls below.
		queueParams.setNumeric("need_qty", this.getMaxNeedQtyByCurPmn(queueParams));

		wmsMnMpQueueService.addBsQueueAndVmStoreQueue(queueParams);

		wmsMnMpQueueService.saveVmStockAndMtrlTran(queueParams);
	}
}
