package com.renvevex.ims.common.service.wms.stockmanageattr;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Binds inner LPNs to an outer LPN during packing. It keeps stock, registration, tree, shipment
 * and store-confirm records in step within one master transaction.
 */
public class WmsStockPackService extends BaseService {

	@Autowired
	private BsLpnCommonService bsLpnCommonService;

	@Autowired
	private BsService bsService;

	/**
	 * 外部LPN绑定成箱时，将内层LPN绑定到外部LPN
	 * 
	 * <pre>
	 * 按标签(tag)更新以下数据：
	 * 1、bs_lpn_stock的外层LPN和储位绑定
	 * 2、bs_lpn_reg的是否使用和移库状态
	 * 3、bs_lpn_tree的树
	 * 4、wms_ro_lpn_dt的外层LPN，wms_ro_box_dt不存在时新增
	 * 5、wms_store_cfm_dt的外层LPN
	 * </pre>
	 */
	@MasterTransactional
	public void saveInnerLpnForExtLpnIsPack(DataRow params) {
		/*
		 * 参数：组织代码(org_code)，
		 * 外层LPN(ext_lpn)、
		 * 标签(tag)【0全部都需要更新；1更新库存表，外层LPN移库状态为1；2更新库存表，外层LPN移库状态为2；3更新发货明细；4更新存储确认明细】、
		 * 内层LPN数据集合(inner_lpn_data_table)【必填项：内层LPNid(lpn_id)、lpn(lpn)、lpn类型(lpn_type)；】、
		 */
		checkHelper.checkParams(params, new String[]{"org_code", "ext_lpn", "tag", "inner_lpn_data_table"}, 3L);
		String orgCode = params.getString("org_code");
		String extLpn = params.getString("ext_lpn");
		// The tag selects the branches below (0 means all, 1–4 one area each). Any other value
		// still adds the outer LPN to the tree and marks LPNs as used.
		int tag = params.getInt("tag");
		DataTable innerLpnTable = (DataTable) params.getObject("inner_lpn_data_table", DataTable.class);
		// Resolved once and applied to every inner LPN in this call.
		String storelocCode = getPackStorelocCode(params);

		// 将外层LPN加入包装关系树
		DataRow saveTreeParams = DataRowImpl.create().setString("org_code", orgCode).setString("ext_lpn", extLpn);
		bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(saveTreeParams);

		// 外层LPN更新是否使用为是
		updateLpnRegIsUsed(extLpn);

		// 内层LPN更新包装容器是外层LPN
		for (DataRow drInnerLpn : innerLpnTable.getRows()) {
			int lpnType = drInnerLpn.getInt("lpn_type");
			String innerLpn = drInnerLpn.getString("lpn");
			if (2 == lpnType) {
				// 内层包装LPN更新是否使用为是
				updateLpnRegIsUsed(innerLpn);

				// 内层LPN已在树中时，挂到外层LPN下
				DataRow drInnerLpnTree = bsLpnCommonService.getBsLpnTreeDataRow(innerLpn, orgCode);
				// Only LPNs already in the tree are moved under the outer LPN. The old outer LPN
				// is released afterwards.
				if (drInnerLpnTree != null) {
					saveTreeParams.setString("lpn", innerLpn);
					bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(saveTreeParams);

					// 绑定次外层LPN，先抽离次外层LPN
					if (drInnerLpn.existsAndNotEmpty("ext_lpn")) {
						String oldExtLpn = drInnerLpn.getString("ext_lpn");
						bsLpnCommonService.deletePackRelationWhenEmpty(orgCode, oldExtLpn);
					}
				}

				// 是否更新库存信息
				drInnerLpnTree = bsLpnCommonService.getBsLpnTreeDataRow(innerLpn, orgCode);
				if (tag == 1 && drInnerLpnTree != null) {
					DataRow queryParams = DataRowImpl.create().setString("org_code", orgCode)
							.setString("node_path_like", drInnerLpnTree.getString("node_path") + "%");
					String query = getBaseLpnStockSql().toString().replace("%s",
							"a.org_code, a.lpn_id, a.lpn, a.lpn_qty, a.mtrl_code, a.store_code, a.storeloc_code");
					DataTable dsInnerLpnStock = masterDaoHelper.select(query, queryParams);
					dsInnerLpnStock.forEach(
							drInnerLpnStock -> updateStorelocBindByPack(drInnerLpnStock, storelocCode, true));
				}
				// The continue means packaging LPN rows (lpn_type 2) never reach the stock,
				// shipment or store-confirm updates below, whatever the tag.
				continue;
			} else {
				if (tag == 0 || tag == 1) {
					// 更新库存表容器绑定信息
					DataRow updateLpnStock = new DataRowImpl();
					updateLpnStock.setObject("old_lpn_id", drInnerLpn.getObject("lpn_id"));
					updateLpnStock.setObject("old_org_code", orgCode);
					updateLpnStock.setObject("old_lpn", drInnerLpn.getObject("lpn"));
					updateLpnStock.setObject("old_store_code", drInnerLpn.getObject("store_code"));
					updateLpnStock.setObject("old_loc_stat", drInnerLpn.getObject("loc_stat"));
					updateLpnStock.setObject("old_lpn_qty", drInnerLpn.getObject("lpn_qty"));
					updateLpnStock.setObject("old_msd_stat", drInnerLpn.getObject("msd_stat"));
					updateLpnStock.setObject("old_is_useup", drInnerLpn.getObject("is_useup"));
					updateLpnStock.setObject("old_is_rc", drInnerLpn.getObject("is_rc"));
					updateLpnStock.setObject("old_lpn_lock_type", drInnerLpn.getObject("lpn_lock_type"));
					updateLpnStock.setObject("old_ext_lpn", drInnerLpn.getObject("ext_lpn"));
					updateLpnStock.setObject("ext_lpn", extLpn);
					// Location binding fields are merged into the same update, so ext_lpn and the
					// location change are written in a single updateTable call.
					updateLpnStock.addAll(updateStorelocBindByPack(drInnerLpn, storelocCode, false));
					masterDaoHelper.updateTable("bs_lpn_stock", updateLpnStock);

					// This runs after the stock update, so the old outer LPN is checked once this
					// inner LPN has been moved off it.
					if (drInnerLpn.existsAndNotEmpty("ext_lpn")) {
						bsLpnCommonService.deletePackRelationWhenEmpty(orgCode, drInnerLpn.getString("ext_lpn"));
					}

					BsLogDto bsLogDto = new BsLogDto();
					bsLogDto.getBody().setString("org_code", orgCode).setString("evt_code", "EVT_WMS00038")
							.setString("lpn_id", drInnerLpn.getString("lpn_id"))
							.setString("lpn", drInnerLpn.getString("lpn"))
							.setString("mtrl_code", drInnerLpn.getString("mtrl_code"));
					DataRow otherBsLog = bsLogDto.add("bs_lpn_stock");
					otherBsLog.addAll(updateLpnStock);
					// The log keeps only the old_ keys whose values are being changed.
					BsUtils.removeNotUpdatedOldKey(otherBsLog);
					bsService.insertBsLog(bsLogDto);
				}
			}

			if (tag == 0 || tag == 2) {
				// 移库状态为2的库存更新外层LPN
				DataRow updateLpnStock = new DataRowImpl();
				updateLpnStock.setObject("old_lpn_id", drInnerLpn.getObject("lpn_id"));
				updateLpnStock.setObject("old_org_code", orgCode);
				updateLpnStock.setObject("old_lpn", drInnerLpn.getObject("lpn"));
				// Fixed at 2, so only stock rows whose move status is 2 are pointed to the new
				// outer LPN.
				updateLpnStock.setObject("old_loc_stat", 2);
				updateLpnStock.setObject("old_ext_lpn", drInnerLpn.getObject("ext_lpn"));
				updateLpnStock.setObject("ext_lpn", extLpn);
				masterDaoHelper.updateTable("bs_lpn_stock", updateLpnStock);

				bsLpnCommonService.deletePackRelationWhenEmpty(orgCode, drInnerLpn.getString("ext_lpn"));

				BsLogDto bsLogDto = new BsLogDto();
				bsLogDto.getBody().setString("org_code", orgCode).setString("evt_code", "EVT_WMS00038")
						.setString("lpn_id", drInnerLpn.getString("lpn_id"))
						.setString("lpn", drInnerLpn.getString("lpn"))
						.setString("mtrl_code", drInnerLpn.getString("mtrl_code"));
				DataRow otherBsLog = bsLogDto.add("bs_lpn_stock");
				otherBsLog.addAll(updateLpnStock);
				BsUtils.removeNotUpdatedOldKey(otherBsLog);
				bsService.insertBsLog(bsLogDto);
			}

			if (tag == 0 || tag == 3) {
				// 更新发货LPN明细，外层LPN的箱明细不存在时新增
				String roCode = drInnerLpn.getString("ro_code");

				DataRow updateRoLpnDt = new DataRowImpl();
				updateRoLpnDt.setObject("old_org_code", orgCode);
				updateRoLpnDt.setObject("old_ro_code", roCode);
				updateRoLpnDt.setObject("old_seq", drInnerLpn.getObject("seq"));
				updateRoLpnDt.setObject("old_sub_seq", drInnerLpn.getObject("sub_seq"));
				updateRoLpnDt.setObject("old_lpn", drInnerLpn.getObject("lpn"));
				updateRoLpnDt.setObject("old_mtrl_code", drInnerLpn.getObject("mtrl_code"));
				updateRoLpnDt.setObject("old_ro_lpn_stat", drInnerLpn.getObject("ro_lpn_stat"));
				updateRoLpnDt.setObject("old_ext_lpn", drInnerLpn.getObject("ext_lpn"));
				updateRoLpnDt.setObject("ext_lpn", extLpn);
				masterDaoHelper.updateTable("wms_ro_lpn_dt", updateRoLpnDt);

				DataRow roBoxDtRow = new DataRowImpl();
				roBoxDtRow.setString("org_code", orgCode);
				roBoxDtRow.setString("ro_code", roCode);
				roBoxDtRow.setString("lpn", extLpn);
				// Passing 0L lets a missing box row come back as null. One box row is kept per
				// org, shipment order and outer LPN.
				roBoxDtRow = checkHelper.checkData("wms_ro_box_dt", roBoxDtRow, 0L);
				if (roBoxDtRow == null) {
					roBoxDtRow = new DataRowImpl();
					roBoxDtRow.setString("org_code", orgCode);
					roBoxDtRow.setString("ro_code", roCode);
					roBoxDtRow.setString("lpn", extLpn);
					// A new box starts with zero quantity, count and weights, and with
					// box_src_type 1.
					roBoxDtRow.setNumeric("lpn_qtys", BigDecimal.ZERO);
					roBoxDtRow.setInt("lpn_cn", 0);
					roBoxDtRow.setNumeric("gross_weight", BigDecimal.ZERO);
					roBoxDtRow.setNumeric("net_weight", BigDecimal.ZERO);
					roBoxDtRow.setInt("box_src_type", 1);
					masterDaoHelper.insertTable("wms_ro_box_dt", roBoxDtRow);
				}

				bsLpnCommonService.deletePackRelationWhenEmpty(orgCode, drInnerLpn.getString("ext_lpn"));
			}

			if (tag == 0 || tag == 4) {
				// 更新存储确认明细的外层LPN
				DataRow drStoreCfmDt = DataRowImpl.create().setString("scfm_id", drInnerLpn.getString("scfm_id"));
				drStoreCfmDt = checkHelper.checkData("wms_store_cfm_dt", drStoreCfmDt, 1L);
				// If the confirm row's current ext_lpn is this inner LPN, that LPN was itself the
				// outer box. It is moved under the new outer LPN in the tree, and the confirm row
				// is left unchanged.
				if (drStoreCfmDt.existsAndNotEmpty("ext_lpn") && innerLpn.equals(drStoreCfmDt.getString("ext_lpn"))) {
					// 内层LPN是原外层LPN时，在树中挂到新外层LPN下
					DataRow drExtLpnTree = bsLpnCommonService.getBsLpnTreeDataRow(extLpn, orgCode);
					DataRow drInnerLpnTree = bsLpnCommonService.getBsLpnTreeDataRow(innerLpn, orgCode);
					if (drInnerLpnTree == null) {
						DataRow codeParams = new DataRowImpl();
						codeParams.setString("org_code", orgCode);
						codeParams.setString("dn_rule_code", "BS_TREE_NODE");
						String treeNode = bsService.createCode(codeParams);
						// The new path is the outer path plus this node plus a dot, one level
						// deeper. For outer "T1." at level 1 and node "T7", the result is "T1.T7."
						// at level 2.
						DataRow dataRow = DataRowImpl.create().setString("tree_node", treeNode)
								.setString("org_code", orgCode).setString("lpn", innerLpn).setString("ext_lpn", extLpn)
								.setString("node_path", drExtLpnTree.getString("node_path") + treeNode + ".")
								.setInt("node_level", drExtLpnTree.getInt("node_level") + 1);
						masterDaoHelper.insertTable("bs_lpn_tree", dataRow);
					} else {
						DataRow updateInnerLpnTree = DataRowImpl.create()
								.setObject("old_tree_node", drInnerLpnTree.getObject("tree_node"))
								.setObject("old_node_path", drInnerLpnTree.getObject("node_path"))
								.setObject("old_node_level", drInnerLpnTree.getObject("node_level"))
								.setObject("old_ext_lpn", drInnerLpnTree.getObject("ext_lpn"))
								.setObject("node_path",
										drExtLpnTree.getString("node_path") + drInnerLpnTree.getString("tree_node")
												+ ".")
								.setObject("node_level", drExtLpnTree.getInt("node_level") + 1)
								.setObject("ext_lpn", extLpn);
						masterDaoHelper.updateTable("bs_lpn_tree", updateInnerLpnTree);
					}

				} else {
					DataRow updateStoreCfmDt = new DataRowImpl();
					updateStoreCfmDt.setObject("old_org_code", orgCode);
					updateStoreCfmDt.setObject("old_scfm_id", drInnerLpn.getObject("scfm_id"));
					updateStoreCfmDt.setObject("old_scfm_code", drInnerLpn.getObject("scfm_code"));
					updateStoreCfmDt.setObject("old_lpn", drInnerLpn.getObject("lpn"));
					updateStoreCfmDt.setObject("old_ext_lpn", drInnerLpn.getObject("ext_lpn"));
					updateStoreCfmDt.setObject("ext_lpn", extLpn);
					masterDaoHelper.updateTable("wms_store_cfm_dt", updateStoreCfmDt);

					bsLpnCommonService.deletePackRelationWhenEmpty(orgCode, drInnerLpn.getString("ext_lpn"));
				}
			}
		}

		// After the loop, tag 1 rebinds the location for all stock under the outer LPN, including
		// inner LPNs bound in this call. It then sets move status 1 on the outer LPN and its
		// children.
		if (tag == 1) {
			DataRow drExtLpnTree = bsLpnCommonService.getBsLpnTreeDataRow(extLpn, orgCode);
			if (drExtLpnTree != null) {
				DataRow queryParams = DataRowImpl.create().setString("org_code", orgCode).setString("node_path_like",
						drExtLpnTree.getString("node_path") + "%");
				String query = getBaseLpnStockSql().toString().replace("%s",
						"a.org_code, a.lpn_id, a.lpn, a.lpn_qty, a.mtrl_code, a.store_code, a.storeloc_code");
				DataTable dsInnerLpnStock = masterDaoHelper.select(query, queryParams);
				dsInnerLpnStock.forEach(drInnerLpnStock -> updateStorelocBindByPack(drInnerLpnStock, storelocCode, true));
			}

			// 更新[外层]LPN移库状态
			updateLpnRegLocStat(orgCode, extLpn, 1);
		}

		if (tag == 2) {
			// 更新[外层]LPN移库状态
			updateLpnRegLocStat(orgCode, extLpn, 2);
		}
	}

	/**
	 * Sets the move status on the given LPN and then on every child node in its tree, each matched
	 * on its previous status.
	 */
	private void updateLpnRegLocStat(String orgCode, String extLpn, int lpnLocStat) {
		DataRow drLpnReg = new DataRowImpl();
		drLpnReg.setString("lpn", extLpn);
		drLpnReg = checkHelper.checkData("bs_lpn_reg", drLpnReg, 1L);
		DataRow updateLpnReg = new DataRowImpl();
		updateLpnReg.setObject("old_lpn", extLpn);
		updateLpnReg.setObject("old_lpn_loc_stat", drLpnReg.getObject("lpn_loc_stat"));
		updateLpnReg.setObject("lpn_loc_stat", lpnLocStat);
		masterDaoHelper.updateTable("bs_lpn_reg", updateLpnReg);
		// 同步子节点LPN的移库状态
		DataRow packParams = DataRowImpl.create().setString("org_code", orgCode).setString("lpn", extLpn);
		DataTable childTable = bsLpnCommonService.getChildTreeNodeForCurrentNode(packParams);
		childTable.forEach(drChildLpn -> {
			String childLpn = drChildLpn.getString("lpn");
			// The current node is skipped because it was already updated above.
			if (!extLpn.equals(childLpn)) {
				DataRow childLpnReg = checkHelper.checkData("bs_lpn_reg",
						DataRowImpl.create().setString("lpn", childLpn), 1L);
				DataRow updateChildLpnReg = new DataRowImpl();
				updateChildLpnReg.setObject("old_lpn", childLpnReg.getObject("lpn"));
				updateChildLpnReg.setObject("old_lpn_loc_stat", childLpnReg.getObject("lpn_loc_stat"));
				updateChildLpnReg.setObject("lpn_loc_stat", lpnLocStat);
				masterDaoHelper.updateTable("bs_lpn_reg", updateChildLpnReg);
			}
		});
	}

	/**
	 * Only flips is_lpn_used from n to y and records the current user and server time. An LPN with
	 * no registration row, or one already marked used, is left unchanged.
	 */
	private void updateLpnRegIsUsed(String extLpn) {
		DataRow drLpnReg = DataRowImpl.create().setString("lpn", extLpn);
		drLpnReg = checkHelper.checkData("bs_lpn_reg", drLpnReg, 1L);
		if (drLpnReg != null && "n".equals(drLpnReg.getString("is_lpn_used"))) {
			DataRow updateLpnReg = DataRowImpl.create().setObject("old_lpn", extLpn).setObject("old_is_lpn_used", "n")
					.setObject("old_used_by", drLpnReg.getObject("used_by")).setObject("is_lpn_used", "y")
					.setObject("used_by", requestHelper.getUser().getUserCode())
					.setObject("used_date", masterDaoHelper.getServerDateTime());
			masterDaoHelper.updateTable("bs_lpn_reg", updateLpnReg);
		}
	}

}
