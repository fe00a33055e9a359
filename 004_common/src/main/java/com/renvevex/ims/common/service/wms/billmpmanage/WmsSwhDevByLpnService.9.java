package com.renvevex.ims.common.service.wms.billmpmanage;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This service handles stock moving out by LPN. It updates bs_lpn_stock, keeps bs_lpn_tree and
 * bs_lpn_reg in step, and writes log and bs_mn_lpn records.
 */
public class WmsSwhDevByLpnService extends BaseService {

	@Autowired
	protected BsLpnCommonService bsLpnCommonService;

	// 出库时更新bs_lpn_stock,并维护LPN树与bs_lpn_reg
	protected void updateBsLpnStockDtoAndLpnTree(DataRow saveParams, DataRow bsLpnStockRow) {
		DataRow updRow = DataRowImpl.create();

		BsUtils.copyNotBlankValue(saveParams, updRow, new String[] {
				"old_lpn_id", //输入参数中传入,不一定等于bs_lpn_stock中的lpn_id
				"old_lpn_qty" //输入参数中传入,不一定等于bs_lpn_stock中的lpn_qty
		});

		updRow.setObject("old_loc_stat", 1);
		updRow.setObject("loc_stat", 2);
		// Remaining stock equals stock quantity minus outbound quantity, for example 100 - 30 =
		// 70. Types 5/11 below may drop this column again.
		updRow.setObject("lpn_qty", bsLpnStockRow.getNumeric("lpn_qty").subtract(saveParams.getNumeric("lpn_qty")));
		updRow.setNull("ext_lpn");
		updRow.setObject("old_ext_lpn", bsLpnStockRow.getObject("ext_lpn"));

		if(saveParams.existsAndNotEmpty("pmn_code")) {
			updRow.setObject("old_is_useup", "n");
			updRow.setObject("is_useup", "y");

			// wms_mn_row must be present whenever pmn_code is given, because its pmn_type is read
			// without a null check.
			DataRow wmsMnRow = saveParams.getObject("wms_mn_row", DataRow.class);
			int pmnType = wmsMnRow.getInt("pmn_type");
			if(5 == pmnType) {
				boolean ioIsIn = 2 == wmsMnRow.getInt("pmn_io_type");
				// 不改在库状态、数量和用完标识
				if(ioIsIn) {
					// old_is_useup stays in updRow even though the new value is removed.
					updRow.remove("loc_stat");
					updRow.remove("lpn_qty"); // 不扣库存数量
					updRow.remove("is_useup");
				}
			}

			if(11 == pmnType) {
				boolean isOqc = "y".equals(saveParams.getString("enable_oqc"));
				// 启用质检时不改在库状态、数量和用完标识
				if(isOqc) {
					updRow.remove("loc_stat");
					updRow.remove("lpn_qty"); // 不扣库存数量
					updRow.remove("is_useup");
				}
			}
		}

		// 外部箱码
		if(saveParams.existsAndNotEmpty("ext_lpn")) {
			updRow.setObject("ext_lpn", saveParams.getString("ext_lpn"));
			updRow.setObject("old_ext_lpn", bsLpnStockRow.getObject("ext_lpn"));
		}

		if(saveParams.existsAndNotEmpty("pack_lpn_out_flag")
				&& "y".equals(saveParams.getString("pack_lpn_out_flag"))) {
			// This runs after the ext_lpn parameter block, so a pack-out always keeps the stock
			// row's existing ext_lpn, even when the parameters carry another one.
			updRow.setObject("ext_lpn", bsLpnStockRow.getObject("ext_lpn"));
		} else if(saveParams.existsAndNotNull("new_lpn_type")) {

			// ================
			// 替换掉LPN
			// ================
			if(2 == saveParams.getInt("new_lpn_type")) {
				updRow.setObject("ext_lpn", saveParams.getObject("new_lpn"));
				updRow.setObject("old_ext_lpn", bsLpnStockRow.getObject("ext_lpn"));

				if(2 != bsLpnStockRow.getInt("lpn_type")) {
					updRow.setObject("old_lpn_type", bsLpnStockRow.getInt("lpn_type"));
					updRow.setObject("lpn_type", 2);
					// The in-memory stock row is switched to type 2 as well, so the check before
					// the ext_lpn copy sees the new type and copies new_lpn into lpn.
					bsLpnStockRow.setObject("lpn_type", 2);
				}
				// 全部出库时才替换内部lpn
			} else if(NumberUtils.equal(saveParams.getNumeric("old_lpn_qty"), saveParams.getNumeric("lpn_qty"))) {
				updRow.setObject("old_lpn", bsLpnStockRow.getObject("lpn"));
				updRow.setObject("lpn", saveParams.getObject("new_lpn"));
				bsLpnStockRow.setString("lpn", updRow.getString("lpn"));

				if(1 != bsLpnStockRow.getInt("lpn_type")) {
					updRow.setObject("old_lpn_type", bsLpnStockRow.getInt("lpn_type"));
					updRow.setObject("lpn_type", 1);
					bsLpnStockRow.setObject("lpn_type", 1);
				}
			}
		}

		// 仓库代码
		if(saveParams.existsAndNotEmpty("store_code")) {
			updRow.setObject("store_code", saveParams.getObject("store_code"));
			updRow.setObject("old_store_code", bsLpnStockRow.getObject("store_code"));
		}

		if(saveParams.existsAndNotEmpty("is_return")) {
			updRow.setObject("is_return", saveParams.getObject("is_return"));
			BsUtils.setOldColumnCodeAndValueFromRow(updRow, bsLpnStockRow, new String[] { "is_return" });
		}

		// 质量状态
		if(saveParams.existsAndNotEmpty("qlty_stat")) {
			updRow.setObject("qlty_stat", saveParams.getObject("qlty_stat"));
			BsUtils.setOldColumnCodeAndValueFromRow(updRow, bsLpnStockRow, new String[] { "qlty_stat" });
		}

		// 库位代码
		if(saveParams.existsAndIsEmpty("storeloc_code")) {
			updRow.setNull("storeloc_code");
			BsUtils.setOldColumnCodeAndValueFromRow(updRow, bsLpnStockRow, new String[] { "storeloc_code" });
		}

		// 报废标识
		if(saveParams.existsAndNotEmpty("is_scrap")) {
			updRow.setObject("is_scrap", saveParams.getObject("is_scrap"));
			BsUtils.setOldColumnCodeAndValueFromRow(updRow, bsLpnStockRow, new String[] { "is_scrap" });
		}

		// 如果有外部箱码则用外部箱码替换掉原LPN条码
		if(updRow.existsAndNotEmpty("ext_lpn") && 2 == bsLpnStockRow.getInt("lpn_type")) {
			updRow.setObject("lpn", updRow.getObject("ext_lpn"));
			updRow.setObject("old_lpn", bsLpnStockRow.getObject("lpn"));
			bsLpnStockRow.setString("lpn", updRow.getString("ext_lpn"));
		}

		// 清空库位号
		if(bsLpnStockRow.existsAndNotEmpty("storeloc_code")) {
			// Whatever happened above, a storeloc_code on the stock row is always cleared on
			// outbound.
			BsUtils.setOldColumnCodeAndValueFromRow(updRow, bsLpnStockRow, new String[] { "storeloc_code" });
			updRow.setNull("storeloc_code");
		}

		// 这几种锁定类型在出库时自动解锁
		if(Arrays.asList(6, 5, 8)
				.contains(bsLpnStockRow.getInt("lpn_lock_type"))) {
			updRow.setObject("lpn_lock_type", 0);
			updRow.setObject("old_lpn_lock_type", bsLpnStockRow.getObject("lpn_lock_type"));

			updRow.setNull("ref_lock_code");
			updRow.setObject("old_ref_lock_code", bsLpnStockRow.getObject("ref_lock_code"));
		}

		DataRow mtrlRow = checkHelper.checkData("bs_mtrl", bsLpnStockRow, 1L);
		// An mg_type of 1 means the material is managed by box. A bs_mtrl row must exist for the
		// stock row.
		boolean isMgTypeLpn = 1 == mtrlRow.getInt("mg_type");

		// 如果updRow中不存在ext_lpn key与Empty
		if(!isMgTypeLpn && updRow.notExistsOrIsEmpty("ext_lpn")) {
			// bsLpnStockRow中lpn或ext_lpn不为空则清空
			if(bsLpnStockRow.existsAndNotEmpty("lpn")) {
				updRow.setObject("lpn", null);
				updRow.setObject("old_lpn", bsLpnStockRow.getObject("lpn"));
			}
			if(bsLpnStockRow.existsAndNotEmpty("ext_lpn")) {
				updRow.setObject("ext_lpn", null);
				updRow.setObject("old_ext_lpn", bsLpnStockRow.getObject("ext_lpn"));
			}
		}

		// newUpdRow is a copy so that only the database update drops unchanged lpn and ext_lpn
		// columns. updRow keeps them, because it is published as stock_update_row and drives the
		// tree and bs_lpn_reg steps below.
		DataRow newUpdRow = DataRowImpl.create();
		newUpdRow.addAll(updRow);

		// 如果lpn和ext_lpn值没变，不更新这两列
		if(StringUtils.equals(getStringOrDefaultBlank(newUpdRow, "lpn"), getStringOrDefaultBlank(newUpdRow, "old_lpn"))) {
			newUpdRow.remove("lpn");
		}
		if(StringUtils.equals(getStringOrDefaultBlank(newUpdRow, "ext_lpn"), getStringOrDefaultBlank(newUpdRow, "old_ext_lpn"))) {
			newUpdRow.remove("ext_lpn");
		}

		masterDaoHelper.updateTable("bs_lpn_stock", newUpdRow);

		// The log is written after the stock row may have received a new lpn, so for mg_type 1 the
		// logged doc_code is the new lpn.
		insertImsLog(saveParams, bsLpnStockRow);

		saveParams.setObject("stock_update_row", updRow);

		// 不是流水箱码和扫描箱码出库时,在此维护BS_LPN_TREE和bs_lpn_reg表
		if(!isAllSeqLpn(saveParams) && !isPackLpnOut(saveParams)) {
			DataRow treeRow = DataRowImpl.create();
			treeRow.setString("org_code", saveParams.getString("org_code"));

			if(saveParams.existsAndNotEmpty("ext_lpn")) {
				treeRow.setString("ext_lpn", saveParams.getString("ext_lpn"));
				// When ext_lpn was replaced, for example by new_lpn, the new value is attached as
				// a child lpn under the ext_lpn from the parameters, giving two levels.
				if(updRow.existsAndNotEmpty("ext_lpn") && !updRow.getString("ext_lpn").equals(saveParams.getString("ext_lpn"))) {
					treeRow.setString("lpn", updRow.getString("ext_lpn"));
				}
				// 两级条码
				bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(treeRow);
			} else if(updRow.existsAndNotEmpty("ext_lpn") && !updRow.getString("ext_lpn").equals(bsLpnStockRow.getString("ext_lpn"))) {
				// 单级条码
				treeRow.setString("ext_lpn", updRow.getString("ext_lpn"));
				bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(treeRow);
			}

			// 外部箱码被清空或有变化时,删除原箱码树
			DataRow delTreeRow = DataRowImpl.create();
			delTreeRow.setString("org_code", saveParams.getString("org_code"));
			// The old ext_lpn tree is removed when ext_lpn is cleared or changed. An unchanged
			// ext_lpn keeps its tree.
			if(updRow.notExistsOrIsEmpty("ext_lpn")) {
				if(bsLpnStockRow.existsAndNotEmpty("ext_lpn")) {
					delTreeRow.setString("ext_lpn", bsLpnStockRow.getString("ext_lpn"));
					bsLpnCommonService.deletePackRelationForMp(delTreeRow);
				}
			} else if(bsLpnStockRow.existsAndNotEmpty("ext_lpn") && !updRow.getString("ext_lpn").equals(bsLpnStockRow.getString("ext_lpn"))) {
				delTreeRow.setString("ext_lpn", bsLpnStockRow.getString("ext_lpn"));
				bsLpnCommonService.deletePackRelationForMp(delTreeRow);
			}

			// 更新bs_lpn_reg表
			if(updRow.existsAndNotEmpty("ext_lpn")) {
				updateBsLpnRegForExtLpn(saveParams, bsLpnStockRow.getString("org_code"), updRow.getString("ext_lpn"));
			} else {
				// For materials not managed by box with no ext_lpn left, lpn is nulled here too,
				// so the bs_lpn_reg "used" step below is skipped for them.
				if(!isMgTypeLpn) {
					bsLpnStockRow.setNull("lpn", "ext_lpn");
				}
			}

			// 按LPN更新bs_lpn_reg表状态(已用)
			if(bsLpnStockRow.existsAndNotEmpty("lpn")) {
				// With 0L the lookup may return null, which is why the result is checked.
				DataRow bsLpnRegRow = checkHelper.checkData("bs_lpn_reg", bsLpnStockRow, 0L);
				if(bsLpnRegRow != null && "n".equals(bsLpnRegRow.getString("is_lpn_used"))) {
					DataRow updateRow = DataRowImpl.create();
					updateRow.setObject("old_lpn", bsLpnStockRow.getObject("lpn"));
					updateRow.setObject("is_lpn_used", "y");
					updateRow.setObject("old_is_lpn_used", "n");

					updateRow.setObject("used_by", requestHelper.getUser().getUserCode());
					updateRow.setObject("old_used_by", bsLpnRegRow.getObject("used_by"));

					updateRow.setObject("used_date", masterDaoHelper.getServerDateTime());
					updateRow.setObject("old_used_date", bsLpnRegRow.getObject("used_date"));
					masterDaoHelper.updateTable("bs_lpn_reg", updateRow);
				}
			}

		} else {
			// 保存bs_lpn_tree数据
			updateBsLpnTreeAndBsLpnRegListByScanPackLpnOut(saveParams);
		}
	}

	/**
	 * 记录IMS动态日志
	 * 
	 * @param params
	 * @param bsLpnStockRow
	 */
	protected void insertImsLog(DataRow params, DataRow bsLpnStockRow) {
		DataRow imsLogInsertParams = DataRowImpl.create();

		// 日志类型
		imsLogInsertParams.setString("log_type", "m");

		String docCode = bsLpnStockRow.getString("mtrl_code");

		// The mg_type looked up here is cached back into the caller's params.
		if(params.notExistsOrIsEmpty("mg_type")) {
			DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", bsLpnStockRow, 1L);
			params.setInt("mg_type", bsMtrlRow.getInt("mg_type"));
		}

		// 如果物料按箱管理(mg_type=1)
		int mgType = params.getInt("mg_type");

		// mg_type 1 logs the lpn. mg_type 3 logs the lotno when there is one. Otherwise the
		// mtrl_code is logged.
		if(1 == mgType) {
			docCode = bsLpnStockRow.getString("lpn");
		}

		// mg_type=3时有批号则用批号
		if(3 == mgType && bsLpnStockRow.existsAndNotEmpty("lotno")) {
			docCode = bsLpnStockRow.getString("lotno");
		}

		// 单据号
		imsLogInsertParams.setString("doc_code", docCode);

		masterDaoHelper.insertImsLog(imsLogInsertParams);
	}

	/**
	 * 更新lpn所在箱码树上全部箱码在bs_lpn_reg表中的状态
	 */
	protected void updateBsLpnRegForExtLpn(DataRow saveParams, String orgCode, String lpn) {
		// 参数值检查
		if(StringUtils.isBlank(lpn)) {
			return;
		}

		DataRow nodeParams = DataRowImpl.create();
		nodeParams.setString("lpn", lpn);
		nodeParams.setString("org_code", orgCode);

		List<String> extLpns = bsLpnCommonService.getAllNodeLpnsForOneOfNode(nodeParams);

		if(extLpns != null && extLpns.size() > 0) {

			// 查出bs_lpn_reg
			DataRow lpnParams = DataRowImpl.create();
			lpnParams.setObject("lpn_list", extLpns);

			String sql = "select lpn_loc_stat,lpn,is_lpn_used,used_by,used_date from bs_lpn_reg where lpn in (:lpn_list)";

			DataTable lpnDataTable = masterDaoHelper.select(sql, lpnParams);

			// 更新bs_lpn_reg
			if(lpnDataTable.isNotEmpty()) {
				lpnDataTable.forEach(row -> {
					DataRow updRow = DataRowImpl.create();

					// 在库状态由1改为2
					if(isUpdateBsLpnRegOutLocStatFlg(saveParams) && 1 == row.getInt("lpn_loc_stat")) {
						updRow.setObject("old_lpn_loc_stat", 1);
						updRow.setObject("lpn_loc_stat", 2);
					}

					if("n".equals(row.getString("is_lpn_used"))) {
						updRow.setObject("old_is_lpn_used", "n");
						updRow.setObject("is_lpn_used", "y");

						// 此条箱码第一次更新才会用到
						if(row.isNull("used_by")) {
							updRow.setNull("old_used_by");
							updRow.setObject("used_by", requestHelper.getUser().getUserCode());
						}

						if(row.isNull("used_date")) {
							updRow.setNull("old_used_date");
							updRow.setObject("used_date", masterDaoHelper.getServerDateTime());
						}
					}

					// Rows that need no change are skipped. old_lpn is added last so that it alone
					// never makes a row count as changed.
					if(!updRow.isEmpty()) {
						updRow.setObject("old_lpn", row.getString("lpn"));
						masterDaoHelper.updateTable("bs_lpn_reg", updRow);
					}
				});
			}
		}
	}

	// 是否把bs_lpn_reg的lpn_loc_stat由1更新为2,子类可覆盖
	protected boolean isUpdateBsLpnRegOutLocStatFlg(DataRow saveParams) {
		return true;
	}

	/**
	 * 流水箱码或扫描箱码出库时维护BS_LPN_TREE和bs_lpn_reg表
	 */
	private void updateBsLpnTreeAndBsLpnRegListByScanPackLpnOut(DataRow saveParams) {
		// This repeats the caller's condition so the method also holds when called on its own.
		// Serial lpns are handled only when the last_index key is present.
		if(!isAllSeqLpn(saveParams) && !isPackLpnOut(saveParams)) {
			return;
		}

		// 流水箱码只在带有last_index时才处理
		if(isAllSeqLpn(saveParams)
				&& saveParams.notExists("last_index")) {
			return;
		}

		String orgCode = saveParams.getString("org_code");
		String scanLpn = saveParams.getString("scan_lpn");
		String topExtLpn = "";
		String clearExtLpn = "";

		DataRow treeRow = DataRowImpl.create();
		treeRow.setString("org_code", orgCode);
		// On a pack-out, the scanned lpn is hung under the new ext_lpn, or detached when there is
		// none but it had a parent. Its former parent is then cleared.
		if(isPackLpnOut(saveParams)) {
			topExtLpn = scanLpn;
			// 原上级箱码的关系需要清除
			DataRow oldBsLpnTreeRow = bsLpnCommonService.getBsLpnTreeDataRow(scanLpn, orgCode);
			if(oldBsLpnTreeRow != null) {
				clearExtLpn = oldBsLpnTreeRow.getString("ext_lpn");
			}

			if(saveParams.existsAndNotEmpty("ext_lpn")) {
				String extLpn = saveParams.getString("ext_lpn");
				treeRow.setString("ext_lpn", extLpn);
				treeRow.setString("lpn", scanLpn);
				bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(treeRow);
				topExtLpn = extLpn;
			} else if(StringUtils.isNotBlank(clearExtLpn)) {
				treeRow.setNull("ext_lpn");
				treeRow.setString("lpn", scanLpn);
				bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(treeRow);
			}
		} else {
			if(saveParams.existsAndNotEmpty("ext_lpn")) {
				String extLpn = saveParams.getString("ext_lpn");
				treeRow.setString("ext_lpn", extLpn);
				treeRow.setNull("lpn");
				bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(treeRow);
				topExtLpn = extLpn;
			}
			// For serial lpns, the tree under the scanned lpn itself is removed.
			clearExtLpn = scanLpn;
		}

		// 删除关系树
		deletePackRelationForMp(orgCode, clearExtLpn);
		// 更新顶层箱码所在树的bs_lpn_reg状态
		updateBsLpnRegForExtLpn(saveParams, orgCode, topExtLpn);

	}

	/**
	 * 删除外部箱码下的箱码关系
	 */
	private void deletePackRelationForMp(String orgCode, String clearExtLpn) {
		if(StringUtils.isNotBlank(orgCode) && StringUtils.isNotBlank(clearExtLpn)) {
			// 删掉老的关系
			DataRow delTreeRow = DataRowImpl.create();
			delTreeRow.setString("org_code", orgCode);
			delTreeRow.setString("ext_lpn", clearExtLpn);
			bsLpnCommonService.deletePackRelationForMp(delTreeRow);
		}
	}

	// 是否扫描箱码出库(pack_lpn_out_flag=y)
	public boolean isPackLpnOut(DataRow params) {
		// A missing or empty flag counts as not a pack-out.
		if(params.notExistsOrIsEmpty("pack_lpn_out_flag")) {
			return false;
		}
		return "y".equals(params.getString("pack_lpn_out_flag"));
	}

	/**
	 * 新增bs_mn_lpn出库记录
	 */
	protected DataRow addBsMnLpnDto(DataRow saveParams, DataRow bsLpnStockRow) {
		String userCode = requestHelper.getUser().getUserCode();

		DataRow insertBsMnLpnRow = DataRowImpl.create();
		// 复制信息,修改信息
		BsUtils.copyNotBlankValue(saveParams, insertBsMnLpnRow, new String[] {
				"org_code",
				"mn_code",
				"mn_src_type",
				"main_code",
				"dosage",
				"is_wrqueue",
				"is_out_qc"
		});
		// 出库人
		insertBsMnLpnRow.setString("mn_out_by", userCode);
		// 出库日期
		insertBsMnLpnRow.setDate("mn_out_date", masterDaoHelper.getServerDateTime());
		// 从库存中取
		BsUtils.copyNotBlankValue(bsLpnStockRow, insertBsMnLpnRow, new String[] {
				"lpn_id", "lpn", "mtrl_code", "lotno", "sku_code"
		});

		// 从库存中取
		insertBsMnLpnRow.setString("out_store_code", bsLpnStockRow.getString("store_code"));
		// 从库存中取
		insertBsMnLpnRow.setString("out_storeloc_code", bsLpnStockRow.getString("storeloc_code"));

		insertBsMnLpnRow.setString("is_cmp_sku", "y");
		// 物品初始数量
		insertBsMnLpnRow.setNumeric("lpn_init_qty", saveParams.getNumeric("lpn_qty"));
		// 出库状态
		insertBsMnLpnRow.setInt("lpn_out_stat", 1);
		// 剩余数量
		insertBsMnLpnRow.setNumeric("remain_qty", BigDecimal.ZERO);
		// 是否主料:主料号和物料号相同为'y'
		insertBsMnLpnRow.setString("is_main", "n");
		// main_code must be non-blank in saveParams, because the copy skips blanks and equals is
		// called on the copied value.
		if(insertBsMnLpnRow.getString("main_code").equals(insertBsMnLpnRow.getString("mtrl_code"))) {
			insertBsMnLpnRow.setString("is_main", "y");
		}
		// 取出物料号对应的特性
		DataRow mtrlRow = checkHelper.checkData("bs_mtrl", insertBsMnLpnRow, 1L);
		insertBsMnLpnRow.setInt("mtrl_spcl", mtrlRow.getInt("mtrl_spcl"));
		// 流水号
		insertBsMnLpnRow.setObject("mn_inc", masterDaoHelper.getSequenceValue("mn_inc"));
		insertBsMnLpnRow.setInt("lpn_mp_stat", 0);
		// 是否已回收:'y/n'
		insertBsMnLpnRow.setString("is_rcv", "n");
		insertBsMnLpnRow.setNumeric("bk_qty", BigDecimal.ZERO);
		insertBsMnLpnRow.setNumeric("lbk_qty", BigDecimal.ZERO);
		insertBsMnLpnRow.setInt("bk_type", 0);
		insertBsMnLpnRow.setString("is_rc", "n");
		// The "n" default holds unless saveParams has a non-blank is_rc, so the default must be
		// set first.
		BsUtils.copyNotBlankValue(saveParams, insertBsMnLpnRow, new String[] { "is_rc" });

		// 物料领取方式
		insertBsMnLpnRow.setInt("mn_out_way", 1);

		if(saveParams.existsAndNotNull("mes_mn_out_way")) {
			// mes_mn_out_way, when present, overrides the default way 1.
			insertBsMnLpnRow.setObject("mn_out_way", saveParams.getObject("mes_mn_out_way"));
		}

		// 用余量
		insertBsMnLpnRow.setNumeric("userrt_initqty", BigDecimal.ZERO);
		// 超发数量
		insertBsMnLpnRow.setNumeric("overbk_qty", BigDecimal.ZERO);
		insertBsMnLpnRow.setString("wp_code", "-");
		insertBsMnLpnRow.setString("pl_code", "-");
		insertBsMnLpnRow.setString("dev_code", "-");
		insertBsMnLpnRow.setString("wu_code", "-");
		insertBsMnLpnRow.setString("sub_code", "-");
		insertBsMnLpnRow.setString("pos_code", "-");
		// 位点类型
		insertBsMnLpnRow.setInt("pos_type", 0);
		// dosage falls back to 0 when saveParams gave none.
		if(insertBsMnLpnRow.notExistsOrIsNull("dosage")) {
			insertBsMnLpnRow.setNumeric("dosage", BigDecimal.ZERO);
		}

		//是否已绑定：y/n
		insertBsMnLpnRow.setString("is_bind", "n");
		insertBsMnLpnRow.setNumeric("lld_qty", BigDecimal.ZERO);
		insertBsMnLpnRow.setNumeric("lud_qty", BigDecimal.ZERO);
		//是否自动绑定：y/n
		insertBsMnLpnRow.setString("is_auto_bind", "n");

		insertBsMnLpnRow.setString("is_check_qty", "n");
		insertBsMnLpnRow.setString("is_online_check", "n");
		insertBsMnLpnRow.setInt("tf_m_stat", 0);
		insertBsMnLpnRow.setInt("mp_stat_t", 0);

		masterDaoHelper.insertTable("bs_mn_lpn", insertBsMnLpnRow);

		return insertBsMnLpnRow;
	}

}
