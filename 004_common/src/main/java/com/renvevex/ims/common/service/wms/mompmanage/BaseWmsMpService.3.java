package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsSwhDevService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.common.service.wms.smartstoremanage.WmsSwhDevApiService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class BaseWmsMpService extends BaseService {
	@Autowired
	protected WmsSwhDevService wmsSwhDevService;
	@Autowired
	protected WmsSwhDevApiService wmsSwhDevApiService;
	@Autowired
	protected WmsStrategyService wmsStrategyService;
	@Autowired
	protected BsLpnCommonService bsLpnCommonService;
	@Autowired
	protected ColumnMapHelper columnMapHelper;

	/**
	 * 入站货架取货
	 *
	 * @param params
	 */
	public void takeOutForInductShelf(DataRow params) {
		// Sends only op type 2 rows in queue status 0. When none match, the device API is not
		// called.
		String queueLotno = params.getString("swh_lotno");
		String refCode = params.getString("ref_code");
		DataRow checkParams = DataRowImpl.create();
		checkParams.setObject("is_del", "n");
		checkParams.setObject("ref_code", refCode);
		checkParams.setObject("swh_lotno", queueLotno);
		checkParams.setObject("swh_op_type", 2);
		checkParams.setObject("queue_status", 0);
		StringBuilder query = new StringBuilder();
		query.append("select swh_queue_inc, swh_lotno, swh_dev_code, storeloc_code, swh_loc_no, lpn \n");
		query.append("from wms_swh_queue\n");
		query.append("where is_del=:is_del \n");
		query.append("and ref_code=:ref_code and swh_lotno=:swh_lotno\n");
		// The shelf filter is optional. Without it, every device for the ref_code and lot is
		// included.
		if (params.existsAndNotEmpty("induct_shelf_code")) {
			query.append("and swh_dev_code=:swh_dev_code\n");
			checkParams.setObject("swh_dev_code", params.getString("induct_shelf_code"));
		}
		query.append("and swh_op_type=:swh_op_type\n");
		query.append("and queue_status=:queue_status\n");
		DataTable dataTable = masterDaoHelper.select(query.toString(), checkParams);
		if (dataTable.isEmpty()) return;
		DataRow apiParams = DataRowImpl.create();
		// Only non-blank org_code and swh_colour_code are forwarded.
		BsUtils.copyNotBlankValue(params, apiParams, "org_code", "swh_colour_code");
		apiParams.setObject("storeloc_codes", dataTable);
		wmsSwhDevApiService.takeOutForInductShelf(apiParams);
	}

	/**
	 * 取消入站货架取货
	 *
	 * @param params
	 */
	public void cancelTakeOutForInductShelf(DataRow params) {
		// Takes status 2 rows for the whole ref_code, with no lot filter.
		String refCode = params.getString("ref_code");
		DataRow checkParams = DataRowImpl.create();
		checkParams.setObject("is_del", "n");
		checkParams.setObject("ref_code", refCode);
		checkParams.setObject("swh_op_type", 2);
		checkParams.setObject("queue_status", 2);
		StringBuilder query = new StringBuilder();
		query.append("select swh_queue_inc, swh_lotno, swh_dev_code, storeloc_code, swh_loc_no, lpn \n");
		query.append("from wms_swh_queue\n");
		query.append("where is_del=:is_del \n");
		query.append("and ref_code=:ref_code \n");
		query.append("and swh_op_type=:swh_op_type\n");
		query.append("and queue_status=:queue_status\n");
		DataTable dataTable = masterDaoHelper.select(query.toString(), checkParams);
		if (dataTable.isEmpty()) return;
		DataRow apiParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(params, apiParams, "org_code");
		apiParams.setObject("storeloc_codes", dataTable);
		wmsSwhDevApiService.cancelTakeOutForInductShelf(apiParams);
	}

	/**
	 * 1.修改入站货架交易数据的容器码
	 *
	 * @param params
	 */
	@MasterTransactional
	public void updateInductShelfQueueByExtLpn(DataRow params) {
		updateSwhDevQueueByExtLpn(params, "induct_shelf_code");
	}

	/**
	 * 1.修改扫描塔交易数据的容器码
	 *
	 * @param params
	 */
	@MasterTransactional
	public void updateTowerQueueByExtLpn(DataRow params) {
		updateSwhDevQueueByExtLpn(params, "tower_code");
	}

	/**
	 * 1.修改智能中转里转数据的容器码
	 *
	 * @param params
	 */
	@MasterTransactional
	public void updateSmartCenterStoreQueueByExtLpn(DataRow params) {
		updateSwhDevQueueByExtLpn(params, "smart_center_store_code");
	}

	/**
	 * Does nothing unless the ext_lpn key is present and both the device code and swh_lotno are
	 * non-empty. An empty ext_lpn still passes the first test.
	 */
	private void updateSwhDevQueueByExtLpn(DataRow params, String swhDevCodeKey) {
		if (params.exists("ext_lpn")
				&& params.existsAndNotEmpty(swhDevCodeKey)
				&& params.existsAndNotEmpty("swh_lotno")) {
			String queueLotno = params.getString("swh_lotno");
			String swhDevCode = params.getString(swhDevCodeKey);
			String refCode = params.getString("ref_code");
			DataRow updRow = DataRowImpl.create();
			updRow.setString("ext_lpn", params.getString("ext_lpn"));
			updRow.setObject("updated_by", requestHelper.getUser().getUserCode());
			updRow.setObject("updated_date", masterDaoHelper.getServerDateTime());
			//旧字段
			updRow.setObject("old_is_del", "n");
			updRow.setObject("old_swh_dev_code", swhDevCode);
			updRow.setObject("old_ref_code", refCode);
			updRow.setObject("old_swh_lotno", queueLotno);
			updRow.setObject("old_swh_op_type", 2);
			updRow.setObject("old_queue_status", 1);
			StringBuilder query = new StringBuilder();
			query.append("update wms_swh_queue\n");
			// 如果ext_lpn为空，将其设为null
			if (params.existsAndIsEmpty("ext_lpn")) {
				query.append("set ext_lpn=null\n");
			} else {
				query.append("set ext_lpn=:ext_lpn\n");
			}
			query.append(",updated_by=:updated_by,updated_date=:updated_date\n");
			query.append("where is_del=:old_is_del and swh_dev_code=:old_swh_dev_code\n");
			query.append("and ref_code=:old_ref_code and swh_lotno=:old_swh_lotno\n");
			query.append("and swh_op_type=:old_swh_op_type\n");
			// Only swh_op_type 2 rows in queue status 0, 1 or 2 are changed.
			query.append("and queue_status in (0,1,2)\n");
			masterDaoHelper.update(query.toString(), updRow);
		}
	}

	/**
	 * 2.Lpn与仓位放货
	 *
	 * @param params
	 */
	@MasterTransactional
	public void saveByLpnForSwhQueue(DataRow params) {
		// Nothing happens when no light-off location is given.
		if (params.notExistsOrIsEmpty("light_off_storeloc_code")) return;
		String lightOffLpnId = params.getString("light_off_lpn_id");
		String lightOffStorelocCode = params.getString("light_off_storeloc_code");
		String lightOffStoreCode = params.getString("light_off_store_code");
		DataRow lpnRow = DataRowImpl.create();
		lpnRow.setString("lpn_id", lightOffLpnId);
		DataRow checkParams = DataRowImpl.create();
		checkParams.setString("org_code", params.getString("org_code"));
		checkParams.setString("storeloc_code", lightOffStorelocCode);
		checkParams.setString("store_code", lightOffStoreCode);
		DataRow bsStorelocRow = checkHelper.checkData("bs_storeloc", checkParams, 1L);
		// Only locations bound to a device have queue rows to close.
		if (bsStorelocRow.existsAndNotEmpty("swh_dev_code")) {
			String curSwhDevCode = bsStorelocRow.getString("swh_dev_code");
			checkParams.setString("lpn_id", lightOffLpnId);
			checkParams.setString("swh_dev_code", curSwhDevCode);
			int swhDmdType = bsStorelocRow.getInt("swh_dmd_type");
			DataTable dataTable = new DataTable();
			// Only swh_dmd_type 0, 1, 4 and 5 pick a queue query. Any other type leaves the table
			// empty, and the method returns without unlocking or clearing anything.
			if (0 == swhDmdType) dataTable = wmsSwhDevService.getAllTowerQueueByMp(checkParams);
			if (5 == swhDmdType) dataTable = wmsSwhDevService.getAllSmartCenterStoreQueueByLight(checkParams);
			if (1 == swhDmdType) dataTable = wmsSwhDevService.getAllLightShelvesQueueByLight(checkParams);
			if (4 == swhDmdType) {
				dataTable = wmsSwhDevService.getAllInductShelvesQueueByLight(checkParams);
			}
			if (dataTable.isEmpty()) return;
			dataTable.forEach(lightOffQueueRow -> {
				DataRow updRow = DataRowImpl.create();
				updRow.setObject("old_swh_queue_inc", lightOffQueueRow.getObject("swh_queue_inc"));
				updRow.setObject("old_ims_status", 0);
				updRow.setObject("old_queue_status", 0);
				//入站货架以队列当前状态作为更新条件
				if (4 == swhDmdType) {
					BsUtils.setOldColumnCodeAndValueFromRow(updRow, lightOffQueueRow,
							"ims_status", "queue_status");//旧字段
					updRow.setString("remark", messageHelper.get("wms.msg.1442"));
					updRow.setObject("old_remark", lightOffQueueRow.getObject("remark"));
				} else {
					updRow.setString("remark", messageHelper.get("wms.msg.1442"));
					updRow.setObject("old_remark", lightOffQueueRow.getObject("remark"));
				}
				// Matched rows move to ims_status 1 and queue_status 3.
				updRow.setObject("ims_status", 1);
				updRow.setObject("queue_status", 3);
				masterDaoHelper.updateTable("wms_swh_queue", updRow);
			});
			// Mode 0L may return null, which is why the result is checked for null.
			DataRow lpnStockRow = checkHelper.checkData("bs_lpn_stock", lpnRow, 0L);
			//如果有锁定时，放货后同步判断是否需要清除锁定
			if (lpnStockRow != null) {
				// Only lock types 5, 6 and 8 are released. The old lpn_id, lock type and
				// ref_lock_code are the match conditions, and the update sets the type to 0 and
				// the code to null.
				if (Arrays.asList(5, 6, 8).contains(lpnStockRow.getInt("lpn_lock_type"))) {
					DataRow updLpnStockRow = DataRowImpl.create();
					BsUtils.setOldColumnCodeAndValueFromRow(updLpnStockRow, lpnStockRow, "lpn_id", "lpn_lock_type", "ref_lock_code");
					updLpnStockRow.setNull("ref_lock_code");
					updLpnStockRow.setObject("lpn_lock_type", 0);
					masterDaoHelper.updateTable("bs_lpn_stock", updLpnStockRow);
				}
			}
			//清除占用记录
			DataRow delParams = DataRowImpl.create();
			// The occupancy record is cleared using only the first queue row's swh_queue_inc.
			delParams.setObject("swh_queue_inc", dataTable.get(0).getObject("swh_queue_inc"));
			wmsSwhDevService.deleteShelfColourUsedRecordForMp(delParams);
		}
	}

	/**
	 * 台车拣货，检查分步链接外部箱
	 */
	public void checkStepScanExtLpn(DataRow params) {
		// All checks are skipped when ext_lpn is empty.
		if (params.existsAndNotEmpty("ext_lpn")) {
			checkStepScanExtLpnBefore(params);
			// The registration check runs only when isMgTypeForLpn is false.
			if (!this.isMgTypeForLpn()) {
				DataRow lpnRegParams = DataRowImpl.create();
				lpnRegParams.setString("lpn", params.getString("ext_lpn"));
				lpnRegParams.setObject("_stat_values_in_lpn_use_type", Collections.singletonList(2));
				checkHelper.checkData("bs_lpn_reg", lpnRegParams, 33L);
			}

			String extLpn = params.getString("ext_lpn");
			//校验是否是外包箱
			bsLpnCommonService.checkPackLpn(extLpn, params.getString("org_code"));
			DataRow selParams = DataRowImpl.create();
			selParams.setString("aorg_code", params.getString("org_code"));
			selParams.setString("lpn_o", extLpn);
			// The date window runs from 180 days before server time to 1 day after it.
			selParams.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
			selParams.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
			//如已扫描波次头，查询已指定过单元格
			if (params.existsAndNotEmpty("wave_code")) {
				selParams.setString("wave_code", params.getString("wave_code"));
			}
			//查询外包箱在箱树中的路径
			String sql = "select tree_node ,org_code ,lpn ,ext_lpn ,node_path ,node_level from bs_lpn_tree where org_code=:aorg_code and lpn=:lpn_o";
			DataRow oneRow = masterDaoHelper.selectOne(sql, selParams);
			// A box that is not in the tree gets no further checks.
			if (oneRow == null) return;
			// The trailing "%" makes a prefix LIKE, so it matches this box and everything below it
			// in the tree. For example, "/A/B" becomes "/A/B%".
			selParams.setString("node_path", oneRow.getString("node_path") + "%");
			//当箱查询箱对应的主单是否出库
			String querySql = this.getExtLpnMnSql(params);
			DataRow dsOutRow = masterDaoHelper.selectOne(querySql, selParams);
			if (dsOutRow != null) {
				// ld_flg is 1 when any linked row has lpn_mp_stat 2. When a main-order row exists
				// with ld_flg 0, the stock, receipt and confirmation checks are all skipped.
				if ("1".equals(dsOutRow.getString("ld_flg"))) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0964", extLpn));
				}
			} else {
				querySql = this.getExtLpnStockSql(params);
				dsOutRow = masterDaoHelper.selectOne(querySql, selParams);
				//分配后首次拣货时检查仓位与锁定
				boolean isFirstPickAfterAllocate = params.existsAndNotEmpty("wave_code") && params.existsAndNotEmpty("pick_class") && 2 == params.getInt("pick_class");
				if (isFirstPickAfterAllocate) {
					if (dsOutRow.existsAndNotEmpty("store_code")) {
						throw new BusinessException(messageHelper.getAsFormat("wms.msg.2032", extLpn, dsOutRow.getString("store_code")));
					} else if (dsOutRow.existsAndNotEmpty("ref_lock_code")) {
						throw new BusinessException(messageHelper.getAsFormat("wms.msg.2033", extLpn, params.getString("wave_code")));
					} else if (dsOutRow.notExistsOrIsEmpty("store_code") && dsOutRow.notExistsOrIsEmpty("ref_lock_code")) {
						dsOutRow = null;
					}
				}
				// Outside the first-pick case, any stock row rejects the box.
				if (dsOutRow != null) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0965", extLpn));
				}
				//检查是否存在待入库收货承运信息
				querySql = this.getExtLpnRoSql(params);
				dsOutRow = masterDaoHelper.selectOne(querySql, selParams);
				if (dsOutRow != null) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0966", extLpn));
				}
				//检查是否存在未完成出货确认信息
				querySql = this.getExtLpnCfmSql(params);
				dsOutRow = masterDaoHelper.selectOne(querySql, selParams);
				if (dsOutRow != null) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0966", extLpn));
				}
			}
		}
	}

	/**
	 * 台车拣货，检查分步链接外部箱     SQL-1验证外箱对应主单
	 */
	protected String getExtLpnMnSql(DataRow params) {
		StringBuilder query = new StringBuilder();
		// Grouped per main order. The max of the case expression gives 1 if any row of that order
		// has status 2.
		query.append("select b.mn_code,b.mn_src_type,max(case when b.lpn_mp_stat=2 then 1 else 0 end ) ld_flg\n");
		query.append("from bs_lpn_stock a\n");
		query.append("inner join bs_mn_lpn b on a.org_code =b.org_code  and a.lpn_id =b.lpn_id\n");
		query.append("where exists(\n");
		query.append("select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn and x.org_code=:aorg_code and x.node_path like :node_path\n");
		query.append(")\n");
		query.append("and a.loc_stat =2\n");
		query.append("and b.mn_out_date between :before_date and :after_date \n");
		query.append("and b.lpn_mp_stat in(1,2,4,6) group by b.mn_code,b.mn_src_type\n");
		return query.toString();
	}

	/**
	 * 台车拣货，检查分步链接外部箱     SQL-2   验证外箱已指定仓位
	 */
	protected String getExtLpnStockSql(DataRow params) {
		StringBuilder query = new StringBuilder();
		query.append("select distinct store_code\n");
		query.append("from bs_lpn_stock a\n");
		query.append("where exists(\n");
		query.append("select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn and x.org_code=:aorg_code and x.node_path like :node_path\n");
		query.append(")\n");
		query.append("and a.loc_stat=1  and a.lpn_qty>0\n");
		//如已扫描信息(检查外部箱在锁定任务时使用)
		if (params.existsAndNotEmpty("wave_code") && params.existsAndNotEmpty("pick_class")) {
			int pickClass = params.getInt("pick_class");
			if (2 == pickClass) {
				// The query is replaced by an aggregate without GROUP BY. Such a query always
				// yields one row, possibly all nulls, so callers must test the columns, not the
				// row.
				query = new StringBuilder();
				query.append("select max(case when lpn_lock_type=0 then store_code else null end) store_code,\n");
				// A type 1 lock held by the current wave counts as no lock.
				query.append("max(case when lpn_lock_type=1 and ref_lock_code=:wave_code then null else ref_lock_code end) ref_lock_code  \n");
				query.append("from bs_lpn_stock a  \n");
				query.append("where exists (\n");
				query.append("  select 1 from bs_lpn_tree x \n");
				query.append("  where a.org_code=x.org_code and a.ext_lpn=x.lpn \n");
				query.append("  and x.org_code=:aorg_code and x.node_path like :node_path)   \n");
				query.append("and a.loc_stat=1 and a.lpn_qty>0 and lpn_lock_type in (0,1,2,4)\n");
			}
		}
		return query.toString();
	}

	/**
	 * 台车拣货，检查分步链接外部箱   SQL-3  验证是否有头数据  未收货，部分收货的
	 */
	protected String getExtLpnRoSql(DataRow params) {
		StringBuilder query = new StringBuilder();
		query.append("select distinct a.ro_code,a.ro_lpn_stat,a.mtrl_code\n");
		query.append("from wms_ro_lpn_dt a\n");
		query.append("inner join wms_ro_hd b on a.org_code=b.org_code and a.ro_code=b.ro_code\n");
		query.append("where exists(\n");
		query.append("select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn and x.org_code=:aorg_code and x.node_path like :node_path\n");
		query.append(")\n");
		query.append("and b.ro_stat =1  and a.ro_lpn_stat in(0,1)\n");
		return query.toString();
	}

	/**
	 * 台车拣货，检查分步链接外部箱  SQL-4  验证出货确认未完成的信息
	 */
	protected String getExtLpnCfmSql(DataRow params) {
		StringBuilder query = new StringBuilder();
		query.append("select distinct a.scfm_code\n");
		query.append("from wms_store_cfm_dt  a\n");
		query.append("inner join wms_store_cfm_hd b on a.org_code=b.org_code and a.scfm_code =b.scfm_code\n");
		query.append("where exists(\n");
		query.append("select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn and x.org_code=:aorg_code and x.node_path like :node_path\n");
		query.append(")\n");
		query.append("and b.is_scfm='n'\n");
		// Confirmations use only the lower date bound.
		query.append("and a.created_date >= :before_date\n");
		return query.toString();
	}


	/**
	 * 扩展检查，供子类覆盖
	 */
	protected void checkStepScanExtLpnBefore(DataRow params) {
	}

	/**
	 * 判断是否扫描完全部集合箱
	 *
	 * @param params
	 * @return true：全部扫描完，false：没有全部扫描完
	 */
	public boolean isAllSeqLpn(DataRow params) {
		// Only the exact value "y" returns true.
		if (params.notExistsOrIsEmpty("is_all_seq_lpn")) {
			return false;
		}
		return "y".equals(params.getString("is_all_seq_lpn"));
	}

	/**
	 * 判断是否操作对象为外包箱
	 *
	 * @param params
	 * @return true：外包箱，false：非外包箱
	 */
	public boolean isPackLpnOut(DataRow params) {
		// Only the exact value "y" returns true.
		if (params.notExistsOrIsEmpty("pack_lpn_out_flag")) {
			return false;
		}
		return "y".equals(params.getString("pack_lpn_out_flag"));
	}


	/**
	 * 检查扫描塔编号流程
	 *
	 * @param params 必须传入参数：tower_code
	 */
	public void checkStepScanTowerCode(DataRow params) {
		String swhDevCode = params.getString("tower_code");
		// Writes back into params: swh_dev_code here, and later swh_lotno, tower_job_nums and
		// swhapi_url.
		params.setString("swh_dev_code", swhDevCode);
		DataRow bsSwhDevRow = checkHelper.checkData("bs_swh_dev", params, 35337L);

		//是否配置了扫描塔出库策略
		if (!wmsStrategyService.isUsedTowerByStrategy(params, null)) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0486", messageHelper.get("bsp122.1")));
		}

		//通用检查，在执行中交易不能操作该设备编号
		DataRow processingQueue = wmsSwhDevService.getProcessingQueue(params);
		// A device with a processing transaction cannot be scanned.
		if (processingQueue != null) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.1560", swhDevCode, columnMapHelper.getColumnValueName("swh_op_type", processingQueue.getString("swh_op_type"))));
		}

		//找到设备集合号，找待执行的数据范围内同mo的其他设备
		DataRow checkParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(params, checkParams, "org_code", "ref_code");
		DataTable moAllToBeProcessedQueue = wmsSwhDevService.getMoAllToBeProcessedQueue(checkParams);
		// Falls back to the mo_grp lookup only when ref_code finds no queue rows and the lock pass
		// has not run yet.
		if (params.existsAndNotEmpty("mo_grp") && moAllToBeProcessedQueue.isEmpty() && params.notExistsOrIsEmpty("is_run_lock_lpn")) {
			checkParams.setString("sel_mo_grp", params.getString("mo_grp"));
			moAllToBeProcessedQueue = wmsSwhDevService.getMoAllToBeProcessedQueue(checkParams);
			//判断当前能否集合执行
			if (moAllToBeProcessedQueue.isNotEmpty()) {
				this.checkLightShelfStrategyAndLockDataForMoGrpLockByOtherMo(params);
			}
		}
		// With no queue data, the first call sets is_run_lock_lpn to "y" and returns without
		// error. A later call that already has the flag throws instead.
		if (moAllToBeProcessedQueue.isEmpty() && params.notExistsOrIsEmpty("is_run_lock_lpn")) {
			params.setString("is_run_lock_lpn", "y");
			return;
		} else if (moAllToBeProcessedQueue.isEmpty()) {
			this.throwSwhDevNoDataException(params);
		}

		int towerJobNums = 0;
		boolean isInMo = false;
		String recSwhDevCode = "";
		String swhLotno = "";
		int curSwhDmdType = 1;
		for (DataRowImpl row1 : (List<DataRowImpl>) (List) moAllToBeProcessedQueue.getRows()) {
			//取第一条任务的设备编号，扫描塔任务优先
			boolean isSetSwhLotnoValue = StringUtils.isBlank(recSwhDevCode) || (curSwhDmdType != 0 && row1.getInt("swh_dmd_type") == 0);
			if (isSetSwhLotnoValue) {
				recSwhDevCode = row1.getString("swh_dev_code");
				swhLotno = row1.getString("swh_lotno");
				curSwhDmdType = row1.getInt("swh_dmd_type");
			}
			// Counts only the rows for the scanned tower. This count goes out as tower_job_nums,
			// so it is not the size of the whole queue set.
			if (swhDevCode.equals(row1.getString("swh_dev_code"))) {
				isInMo = true;
				towerJobNums++;
			}
		}
		if (!isInMo) {
			// The scanned tower must be in the pending set. The error names the device that was
			// picked from the queue.
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0491", swhDevCode, recSwhDevCode));
		}
		params.setString("swh_lotno", swhLotno);
		params.setInt("tower_job_nums", towerJobNums);
		params.setString("swhapi_url", bsSwhDevRow.getString("swhapi_url"));

	}


}
