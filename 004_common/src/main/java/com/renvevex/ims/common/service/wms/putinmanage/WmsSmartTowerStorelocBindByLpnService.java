/*
 * Validates a smart-tower port, a scanned container (LPN) and a free storage location, then
 * records a put-away queue row and asks the tower to pull material, or cancels pending put-aways.
 * A session runs checkTowerCode, optionally checkShwlocSize, checkScanLpn and then saveByLpn, all
 * sharing one params DataRow. That row carries ds_size (allowed location sizes), shwloc_size (the
 * chosen size) and ds_swh between calls. ds_swh is the candidate location list, whose type 0 row
 * is the next target and whose type 1 rows are pre-allocated follow-up locations. After a
 * successful pull, decidePrebindShwloc rotates ds_swh. newTower clears this state, and
 * cancelStorelocbindSave needs a client confirmation round trip before it marks queue rows deleted
 * and notifies the tower.
 */
package com.renvevex.ims.common.service.wms.putinmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.bs.wcs.smarttower.service.SmartTowerPostImplService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds no per-session fields, so all state between calls travels in the caller's params DataRow.
 */
public class WmsSmartTowerStorelocBindByLpnService extends BaseService {

	@Autowired
	private BsService bsService;
	@Autowired
	private ColumnMapHelper columnMapHelper;
	@Autowired
	private WmsStorelocBindService wmsStorelocBindService;
	@Autowired
	private BsIdQrcodeService bsIdQrcodeService;
	@Autowired
	private SmartTowerPostImplService smartTowerPostImplService;
	@Autowired
	private BsLpnCommonService bsLpnCommonService;

	/**
	 * Key where decidePrebindShwloc leaves a warning text when no further location could be found.
	 */
	public static final String APPEND_MSG = "append_msg";
	/**
	 * Key under which queryTowerExcuteInfo returns its queue table.
	 */
	public static final String TOWER_EXCUTE_INFO_DT = "tower_excute_info_dt";
	/**
	 * Confirmation flag key: a missing value or "n" makes cancelStorelocbindSave ask the client,
	 * "y" proceeds, and newTower removes it.
	 */
	public static final String IS_CONFIRM_CANCEL_STORELOC_BIND = "is_confirm_cancel_storeloc_bind";

	public void checkImsOrgData(DataRow params) {
		checkHelper.checkData("ims_org", params, 9L);
	}

	/**
	 * 判断塔口
	 * 
	 * @param params:org_code,swh_dev_code
	 */
	public void checkTowerCode(DataRow params) {
		// Callers pass unprefixed keys, but checkBsSwhDevData expects "a"-prefixed ones, so they
		// are converted first.
		checkHelper.checkParams(params, new String[] { "org_code", "swh_dev_code" }, 3L);

		DataRow checkSwhDevParams = BsUtils.addColumnCodePrefixA(params, new String[] { "org_code", "swh_dev_code" });
		// 注意，bs_swh_dev表字段tower_code，数据库的TOWER_CODE对应的是BS_SWH_DEV表的SWH_DEV_CODE字段
		DataRow checkResult = this.checkBsSwhDevData(checkSwhDevParams);
		// Only ds_size is copied back; any ds_swh returned is dropped, so checkScanLpn fetches
		// locations itself unless the caller supplies ds_swh.
		if (checkResult.existsAndNotEmpty("ds_size")) {
			params.setObject("ds_size", checkResult.getObject("ds_size"));
		}
	}

	/**
	 * 判断swh_dev_code合法性
	 * 
	 * @param inParams:aorg_code,aswh_dev_code
	 * @return
	 */
	public DataRow checkBsSwhDevData(DataRow inParams) {
		// Returns ds_size and, only when no size groups apply, also ds_swh.
		DataRow result = DataRowImpl.create();

		checkHelper.checkParams(inParams, new String[] { "aorg_code", "aswh_dev_code" }, 3L);
		// Prefixes are stripped so the bs_swh_dev lookup uses the table's own column names;
		// tower_code is set so error messages name the port.
		DataRow checkSwhDevParams = BsUtils.removeColumnCodePrefixA(inParams,
				new String[] { "org_code", "swh_dev_code" });
		checkSwhDevParams.setString("tower_code", inParams.getString("aswh_dev_code"));
		String towerCode = checkSwhDevParams.getString("swh_dev_code");
		DataRow bsSwhDevRow = checkHelper.checkData("bs_swh_dev", checkSwhDevParams, 32768L);
		// A null row from checkData is reported as an undefined tower code.
		if (bsSwhDevRow == null) {
			String msg = checkHelper.getColumnUndefinedMsg(checkSwhDevParams, new String[] { "tower_code" });
			throw new BusinessException(msg);
		}
		// Copied so getColumnStatNotOptMsg below can refer to the row by tower_code.
		bsSwhDevRow.setString("tower_code", bsSwhDevRow.getString("swh_dev_code"));

		// The device must belong to the requested organisation.
		if (!StringUtils.equals(bsSwhDevRow.getString("org_code"), inParams.getString("aorg_code"))) {
			String msg = checkHelper.getColumnStatNotOptMsg(bsSwhDevRow, "tower_code", "org_code");
			throw new BusinessException(msg);
		}

		// Only an explicit "n" rejects the device; null or other values pass.
		if ("n".equals(bsSwhDevRow.getString("is_valid"))) {
			String msg = checkHelper.getColumnNotEnableMsg(checkSwhDevParams, new String[] { "tower_code" });
			throw new BusinessException(msg);
		}

		// 判断bs_swh_dmd是否存在并启用
		DataRow bsSwhDmdRow = checkHelper.checkData("bs_swh_dmd", bsSwhDevRow, 0L);
		if (bsSwhDmdRow == null) {
			String msg = messageHelper.getAsFormat("wms.msg.0793",
					new Object[] { towerCode, bsSwhDevRow.getString("swh_dmd_code") });
			throw new BusinessException(msg);
		}

		if ("n".equals(bsSwhDmdRow.getString("is_valid"))) {
			String msg = messageHelper.getAsFormat("wms.msg.0794",
					new Object[] { towerCode, bsSwhDmdRow.getString("swh_dmd_code") });
			throw new BusinessException(msg);
		}

		// 处理智能库权限，如果塔口对应的智能库权限类型不是智能库，则不进行塔口物料拉动
		if (0 != bsSwhDmdRow.getInt("swh_dmd_type")) {
			String dmdTypeName = columnMapHelper.getColumnValueName("swh_dmd_type", bsSwhDmdRow.getInt("swh_dmd_type"));
			String msg = messageHelper.getAsFormat("wms.msg.0795",
					new Object[] { towerCode, bsSwhDmdRow.getString("swh_dmd_code"), dmdTypeName });
			throw new BusinessException(msg);
		}

		// 获取配置的”塔口货位库存上限“不为0的货位尺寸组
		// 如果有配置则要限制，判断货位是否能被分配。
		// 反之则只需要查询货位尺寸，无需判断货位可用性。

		BigDecimal flag = BigDecimal.ZERO;

		// The first query lists the distinct non-zero layer sizes configured on the device; flag
		// becomes 1 only if any exist.
		StringBuilder querySql = new StringBuilder();
		querySql.append("select distinct shwloc_size \n");
		querySql.append("from \n");
		querySql.append("bs_swh_devlayer \n");
		querySql.append("where \n");
		querySql.append("swh_dev_code =:swh_dev_code \n");
		querySql.append("and shwloc_size <> 0 \n");
		DataTable dsSize = masterDaoHelper.select(querySql.toString(), bsSwhDevRow);

		// With sizes configured, the second query keeps only sizes that still have a free
		// location: status 0 or 1, is_swh_loc 'y', same organisation and no bs_lpn_stock row (left
		// join with c.org_code null). For example, if layers have sizes 1 and 2 and every size-2
		// location holds stock, only size 1 remains.
		if (dsSize.isNotEmpty()) {
			flag = BigDecimal.ONE;
			querySql = new StringBuilder();
			querySql.append("select a.shwloc_size \n");
			querySql.append("from \n");
			querySql.append("bs_swh_devlayer a \n");
			querySql.append("inner join bs_storeloc b on \n");
			querySql.append("a.swh_dev_code = b.swh_dev_code \n");
			querySql.append("and a.swh_devlayer_no = b.swh_devlayer_no \n");
			querySql.append("left join bs_lpn_stock c on \n");
			querySql.append("b.org_code = c.org_code \n");
			querySql.append("and b.store_code = c.store_code \n");
			querySql.append("and b.storeloc_code = c.storeloc_code \n");
			querySql.append("where \n");
			querySql.append("a.swh_dev_code =:swh_dev_code \n");
			querySql.append("and b.swh_loc_stat in (0, 1) \n");
			querySql.append("and b.org_code =:org_code \n");
			querySql.append("and b.is_swh_loc = 'y' \n");
			querySql.append("and c.org_code is null \n");
			querySql.append("group by \n");
			querySql.append("a.shwloc_size \n");
			dsSize = masterDaoHelper.select(querySql.toString(), bsSwhDevRow);
		}

		// 如果需要判断货位可用性则dsSize不为空，如果不为空则需判断能否分配
		if (NumberUtils.equal(flag, BigDecimal.ONE) && dsSize.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0796", new Object[] { towerCode }));
		}

		// The second query has no size filter, so size 0 rows can appear here; for example, sizes
		// 0 and 3 leave only 3.
		Collection<DataRowImpl> rightList = dsSize
				.subRows(row -> NumberUtils.notEqual(row.getNumeric("shwloc_size"), BigDecimal.ZERO));

		// When size groups exist, the caller must choose a size (then checkShwlocSize), so no
		// location list is fetched here.
		if (CollectionUtils.isNotEmpty(rightList)) {
			dsSize.clearRows();
			dsSize.addRows(rightList);
			result.setObject("ds_size", dsSize);
			return result;
		}

		DataTable dsSwh = new DataTable();

		if (CollectionUtils.isEmpty(rightList)) {
			// Without size groups, locations are fetched directly using the prefixed input; an
			// empty list means no usable location.
			dsSwh = bsService.bsGetSwhLocForLt(inParams);

			if (dsSwh.isEmpty()) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0796", new Object[] { towerCode }));
			}
		}

		result.setObject("ds_size", dsSize);
		result.setObject("ds_swh", dsSwh);
		return result;
	}

	/**
	 * 新建塔口入库记录时,选择货位尺寸的再次判断塔口货位可用性
	 * 
	 * @param params:org_code,swh_dev_code,shwloc_size
	 */
	public void checkShwlocSize(DataRow params) {
		// 如果选择货位尺寸，则需要重新校验塔口货位可用性
		checkHelper.checkParams(params, new String[] { "org_code", "swh_dev_code", "shwloc_size" }, 3L);
		// shwloc_size is sent as ashwloc_size, so bsGetSwhLocForLt only considers that size; the
		// list is only checked for emptiness and not kept.
		DataRow checkSwhDevParams = BsUtils.addColumnCodePrefixA(params,
				new String[] { "org_code", "swh_dev_code", "shwloc_size" });
		DataTable dsSwh = bsService.bsGetSwhLocForLt(checkSwhDevParams);
		if (dsSwh.isEmpty()) {
			throw new BusinessException(
					messageHelper.getAsFormat("wms.msg.0796", new Object[] { params.getString("swh_dev_code") }));
		}
	}

	/**
	 * 校验扫码合法性
	 * 
	 * @param params:org_code,lpn_qrcode,swh_dev_code
	 */
	public void checkScanLpn(DataRow params) {
		checkHelper.checkParams(params, new String[] { "lpn_qrcode", "swh_dev_code", "org_code" }, 3L);
		String orgCode = params.getString("org_code");

		DataRow getLpnParams = DataRowImpl.create();
		getLpnParams.setString("lpn_qrcode", params.getString("lpn_qrcode"));
		getLpnParams.setString("org_code", orgCode);
		// The scanned QR code is resolved to an LPN before any stock checks.
		String lpn = bsIdQrcodeService.getLpn(getLpnParams);

		bsLpnCommonService.checkSeqLpn(lpn, orgCode);

		DataRow checkLpnParams = DataRowImpl.create();
		checkLpnParams.setString("org_code", orgCode);
		checkLpnParams.setString("lpn", lpn);
		// The lookup is by lpn alone, so a container from another organisation is found and
		// reported as an organisation mismatch at the next check instead of as undefined.
		StringBuilder querySql = new StringBuilder("select org_code,lpn,lpn_id,lpn_type,mtrl_code from bs_lpn_stock ")
				.append("where lpn =:lpn ");
		DataRow lpnStockDataRow = masterDaoHelper.selectOne(querySql.toString(), checkLpnParams);
		if (lpnStockDataRow == null) {
			throw new SystemException(
					messageHelper.getAsFormat("common.undefined", new Object[] { messageHelper.getColumn("lpn"), lpn }));
		}
		if (!lpnStockDataRow.getString("org_code").equals(orgCode)) {
			throw new SystemException(messageHelper.getAsFormat("common.column.stat.not.opt", new Object[] {
					messageHelper.getColumn("lpn"), lpn, messageHelper.getColumn("org_code"), lpnStockDataRow.getString("org_code") }));
		}

		// Only lpn_type 1 containers may be bound here.
		if (1 != lpnStockDataRow.getInt("lpn_type")) {
			throw new BusinessException(checkHelper.getColumnStatNotOptMsg(lpnStockDataRow, "lpn", "lpn_type"));
		}

		// lpn_id and lpn are written back because saveByLpn later looks up bs_lpn_stock from these
		// params.
		params.setString("lpn_id", lpnStockDataRow.getString("lpn_id"));
		params.setString("lpn", lpn);

		DataRow checkSwhTaskParams = BsUtils.addColumnCodePrefixA(params, new String[] { "swh_dev_code" });
		bsService.bsCheckSwhTask(checkSwhTaskParams);

		DataTable dsSwh = new DataTable();

		// 沿用已获取的货位列表，并将type转为整数
		if (params.existsAndNotNull("ds_swh") && params.existsAndNotEmpty("ds_swh")) {
			dsSwh = params.getObject("ds_swh", DataTable.class);
			dsSwh.forEach(dataRow -> {
				if (dataRow.exists("type") && dataRow.getObject("type") instanceof String) {
					dataRow.setInt("type", Integer.valueOf(dataRow.getString("type")));
				}
			});
		}

		// 获取正常上架货位ds_swh
		if (dsSwh.isEmpty()) {
			DataRow checkSwhDevParams = BsUtils.addColumnCodePrefixA(params, new String[] { "org_code", "swh_dev_code" });
			// 存在需要选择尺寸
			if (params.existsAndNotEmpty("shwloc_size")) {
				checkSwhDevParams.setNumeric("ashwloc_size", params.getNumeric("shwloc_size"));
			}
			DataTable dsNewSwh = bsService.bsGetSwhLocForLt(checkSwhDevParams);
			if (dsNewSwh.isEmpty()) {
				throw new BusinessException(
						messageHelper.getAsFormat("wms.msg.0796", new Object[] { params.getString("swh_dev_code") }));
			}
			dsSwh.addRows(dsNewSwh.getRows());
			params.setObject("ds_swh", dsSwh);
		}

		// The first type 0 row is the target location; type 1 rows are only pre-allocated
		// follow-ups.
		DataRow drSwh = dsSwh.stream()
				.filter(dataRow -> dataRow.existsAndNotEmpty("type") && 0 == dataRow.getInt("type")).findFirst()
				.orElse(null);

		// 如果正常货位不存在则抛出异常
		if (drSwh == null) {
			throw new BusinessException(
					messageHelper.getAsFormat("wms.msg.0796", new Object[] { params.getString("swh_dev_code") }));
		}

		// Confirmation flags are passed on only when non-blank, so confirmations the client
		// already gave carry over; the location goes in as store_codes and storeloc_code.
		DataRow checkParams = new DataRowImpl();
		BsUtils.copyNotBlankValue(params, checkParams,
				new String[] { "org_code", "lpn_qrcode", "confirm_remove_ext_lpn", "confirm_remove_wave" });
		checkParams.setString("store_codes", drSwh.getString("store_code"));
		checkParams.setString("storeloc_code", drSwh.getString("storeloc_code"));
		wmsStorelocBindService.checkScanLpnForBindByLpn(checkParams);

		// 用户权限校验
		List<String> mtrlCodes = new ArrayList<>();
		mtrlCodes.add(lpnStockDataRow.getString("mtrl_code"));
		DataRow checkMtrlUserParams = BsUtils.addColumnCodePrefixA(params, new String[] { "org_code" });
		// A request without a user is checked with an empty user code.
		String userCode = requestHelper.getUser() == null ? "" : requestHelper.getUser().getUserCode();
		checkMtrlUserParams.setString("auser_code", userCode);
		checkMtrlUserParams.setObject("amtrl_codes", mtrlCodes);
		checkMtrlUserParams.setInt("auser_ctl_item", 1);
		bsService.bsCheckMtrlUserPower(checkMtrlUserParams);
	}

	/**
	 * 保存通过箱码进行绑定上架的数据
	 * 
	 * @param params:org_code,swh_dev_code
	 */
	public void saveByLpn(DataRow params) {
		// Requires the ds_swh list that checkScanLpn left in params; it is read without a null
		// check.
		checkHelper.checkParams(params, new String[] { "org_code", "swh_dev_code" }, 3L);
		DataTable dsSwh = params.getObject("ds_swh", DataTable.class);

		// storelocCodePre stays "" when no type 1 row exists, and the post then omits
		// next_storeloc_code.
		Boolean existPrebind = dsSwh.stream()
				.anyMatch(dataRow -> dataRow.existsAndNotEmpty("type") && 1 == dataRow.getInt("type"));

		// 获取预分配货位货位号
		String storelocCodePre = "";
		if (existPrebind) {
			DataRow drSwhPre = dsSwh.stream()
					.filter(dataRow -> dataRow.existsAndNotEmpty("type") && 1 == dataRow.getInt("type")).findFirst()
					.orElse(null);
			if (drSwhPre != null) {
				storelocCodePre = drSwhPre.getString("storeloc_code");
			}
		}
		// checkScanLpn has already ensured a type 0 row exists.
		DataRow drSwh = dsSwh.stream()
				.filter(dataRow -> dataRow.existsAndNotEmpty("type") && 0 == dataRow.getInt("type")).findFirst()
				.orElse(null);

		// One sequence value links the queue row, the putMtrl request and a later cancelPutMtrl
		// call for the same task.
		long swhQueueInc = masterDaoHelper.getSequenceValue("swh_queue_inc");
		params.setObject("swh_queue_inc", swhQueueInc);

		// 若带出来的storeloc_code有问题则抛异常
		DataRow storelocRow = DataRowImpl.create();
		storelocRow.setString("org_code", params.getString("org_code"));
		storelocRow.setString("store_code", drSwh.getString("store_code"));
		storelocRow.setString("storeloc_code", drSwh.getString("storeloc_code"));
		// The validated location row supplies swh_loc_no for the queue record.
		storelocRow = checkHelper.checkData("bs_storeloc", storelocRow, 1L);

		params.setString("swh_loc_no", storelocRow.getString("swh_loc_no"));
		params.setString("store_code", drSwh.getString("store_code"));
		params.setString("storeloc_code", drSwh.getString("storeloc_code"));
		params.setNumeric("swh_devlayer_no", drSwh.getNumeric("swh_devlayer_no"));
		// The queue row is inserted before the tower is notified.
		this.insertSwhDevQueueList(params);

		DataRow postParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(params, postParams,
				new String[] { "org_code", "swh_dev_code" });
		postParams.setString("store_code", drSwh.getString("store_code"));
		postParams.setString("storeloc_code", drSwh.getString("storeloc_code"));
		// The tower is told the following location only when one is pre-allocated.
		if (StringUtils.isNotBlank(storelocCodePre)) {
			postParams.setString("next_storeloc_code", storelocCodePre);
		}
		postParams.setObject("swh_queue_inc", swhQueueInc);
		DataRow drResult = this.smartTowerPostImplService.putMtrl(postParams);
		// 如果塔口返回通知拉动物料成功,则进行预分配货位选择
		if (1 == drResult.getInt("result_status")) {
			decidePrebindShwloc(params);
		}
	}
	
	/**
	 * 保存插入塔口队列表数据
	 * 
	 * @param params
	 * @param insertQueueList
	 */
	protected void insertWmsSwhQueue(DataRow mtrlRow, DataRow lpnRow, DataRow params,
			List<DataRow> insertQueueList) {
		// Builds exactly one queue row and appends it to insertQueueList.
		DataRow row = DataRowImpl.create();
		row.setObject("swh_queue_inc", params.getObject("swh_queue_inc"));

		// 生成SWH_LOTNO
		if (params.notExistsOrIsEmpty("swh_lotno")) {
			DataRow ruleParams = new DataRowImpl();
			ruleParams.setString("org_code", params.getString("org_code"));
			ruleParams.setString("dn_rule_code", "WMS_SWH_LOTNO");
			params.setString("swh_lotno", bsService.createCode(ruleParams));
		}
		BsUtils.copyNotBlankValue(params, row, new String[] { "org_code", "swh_dev_code", "swh_devlayer_no",
				"swh_lotno", "swh_loc_no", "store_code", "storeloc_code", "swh_dmd_type", "ims_type", "mo_grp" });
		BsUtils.copyNotBlankValue(lpnRow, row, new String[] { "lpn_id", "lpn", "lpn_qty" });
		BsUtils.copyNotBlankValue(mtrlRow, row,
				new String[] { "mtrl_code", "main_code", "wp_code", "dev_code", "sub_code", "pos_code", "wu_code" });

		// Initial state: swh_op_type 1 and queue_status 0 with is_del "n" match the filter in
		// getDsOpt, so new rows can be cancelled.
		row.setString("ref_code", ".");
		row.setInt("swh_op_type", 1);
		row.setInt("swhsrc_type", 0);
		row.setInt("send_status", 0);
		row.setInt("exec_status", 0);
		row.setInt("ims_status", 0);
		row.setString("is_del", "n");
		row.setInt("queue_status", 0);
		insertQueueList.add(row);
	}
	
	/**
	 * 保存新增的上架记录
	 * 
	 * @param params:org_code,swh_dev_code,ims_type,swh_dmd_type,lpn_id,swh_loc_no
	 *                         ,store_code,storeloc_code,swh_queue_inc
	 */
	public void insertSwhDevQueueList(DataRow params) {
		List<DataRow> insertQueueList = new ArrayList<DataRow>();
		// Finds the stock row from the lpn keys set by checkScanLpn; its mtrl_code then drives the
		// bs_mtrl lookup.
		DataRow lpnRow = checkHelper.checkData("bs_lpn_stock", params, 4097L);
		params.setString("mtrl_code", lpnRow.getString("mtrl_code"));
		DataRow mtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
		params.setString("mtrl_name", mtrlRow.getString("mtrl_name"));
		params.setString("mtrl_desc", mtrlRow.getString("mtrl_desc"));
		// lpn_qty comes from the stock row and is copied only when non-blank.
		BsUtils.copyNotBlankValue(lpnRow, params, new String[] { "lpn_qty" });
		BsUtils.copyNotBlankValue(mtrlRow, params, new String[] { "mtrl_name", "mtrl_desc" });

		this.insertWmsSwhQueue(mtrlRow, lpnRow, params, insertQueueList);

		// insertWmsSwhQueue always adds one row, so one record is inserted per call.
		if (insertQueueList.size() > 0) {
			masterDaoHelper.insertTable("wms_swh_queue", insertQueueList);
		}

	}

	/**
	 * 根据塔口返回结果进行预分配货位
	 * 
	 * @param params:ds_swh,swh_dev_code,org_code,shwloc_size
	 */
	public void decidePrebindShwloc(DataRow params) {
		// Rotates the location list after a successful pull: the used type 0 location is dropped,
		// pre-allocated rows become type 0, and new type 1 rows are sought.
		DataTable dsSwh = params.getObject("ds_swh", DataTable.class);

		// Removes the location just used by saveByLpn.
		dsSwh.getRows().removeIf(dataRow -> dataRow.existsAndNotEmpty("type") && 0 == dataRow.getInt("type"));

		List<DataRowImpl> drSwh = dsSwh.stream()
				.filter(dataRow -> dataRow.existsAndNotEmpty("type") && 0 != dataRow.getInt("type"))
				.collect(Collectors.toList());

		// 存在预分配货位时，将其转为正常货位并重新选择预分配货位
		if (!drSwh.isEmpty()) {
			// 把已选的预分配货位更新为普通货位
			drSwh.forEach(dataRow -> dataRow.setInt("type", 0));

			DataRow checkSwhDevParams = BsUtils.addColumnCodePrefixA(params,
					new String[] { "org_code", "swh_dev_code" });
			// 存在需要选择尺寸
			if (params.existsAndNotEmpty("shwloc_size")) {
				checkSwhDevParams.setNumeric("ashwloc_size", params.getNumeric("shwloc_size"));
			}
			drSwh.forEach(dataRow -> {
				// swh_devlink_grp is a comma-separated list of numbers, for example "3,5" becomes
				// [3, 5], which limits the search to those groups; a non-numeric entry throws
				// NumberFormatException.
				List<Long> swhDevlinkGrpArr = Arrays.stream(dataRow.getString("swh_devlink_grp").split(","))
						.map(Long::parseLong).collect(Collectors.toList());
				checkSwhDevParams.setObject("aswh_devlink_grp", swhDevlinkGrpArr);
				DataTable dsNewSwh = bsService.bsGetSwhLocForLt(checkSwhDevParams);
				// Candidates whose swh_devlayer_grp already appears in dsSwh are skipped; for
				// example, if dsSwh holds group A and candidates are A and B, B becomes the new
				// type 1 row. dsSwh grows inside the loop, so groups added for earlier rows are
				// excluded too.
				List<DataRowImpl> drNewSwh = dsNewSwh.stream()
						.filter(dataRows -> !dsSwh.stream().map(dsData -> dsData.getString("swh_devlayer_grp"))
								.collect(Collectors.toList()).contains(dataRows.getString("swh_devlayer_grp")))
						.collect(Collectors.toList());

				if (!drNewSwh.isEmpty()) {
					DataRowImpl drAdd = drNewSwh.get(0);
					drAdd.setInt("type", 1);
					dsSwh.add(drAdd);
				}
			});

		} else {
			// 不存在预分配货位时，重新获取正常货位
			DataRow checkSwhDevParams = BsUtils.addColumnCodePrefixA(params,
					new String[] { "org_code", "swh_dev_code" });
			// 存在需要选择尺寸
			if (params.existsAndNotEmpty("shwloc_size")) {
				checkSwhDevParams.setNumeric("ashwloc_size", params.getNumeric("shwloc_size"));
			}
			// With no pre-allocated row, a fresh normal location is fetched; if none exists, only
			// a warning is stored under APPEND_MSG (key 1929 with a chosen size, 1949 otherwise)
			// and ds_swh stays empty.
			DataTable dsNewSwh = bsService.bsGetSwhLocForLt(checkSwhDevParams);
			if (dsNewSwh.isEmpty()) {
				if (params.existsAndNotEmpty("shwloc_size")) {
					params.setString(APPEND_MSG, messageHelper.getAsFormat("wms.msg.1929",
							new Object[] { params.getString("swh_dev_code"), params.getString("shwloc_size") }));
				} else {
					params.setString(APPEND_MSG,
							messageHelper.getAsFormat("wms.msg.1949", new Object[] { params.getString("swh_dev_code") }));
				}
			} else {
				DataRowImpl drAdd = dsNewSwh.getRows().get(0);
				drAdd.setInt("type", 0);
				dsSwh.add(drAdd);
			}
		}
	}

	/**
	 * Resets the session keys so the next scan starts a new port session with fresh locations and
	 * sizes.
	 */
	public void newTower(DataRow params) {
		params.remove("ds_swh");
		if (params.exists("shwloc_size"))
			params.remove("shwloc_size");
		if (params.exists("ds_size"))
			params.remove("ds_size");
		if (params.exists(IS_CONFIRM_CANCEL_STORELOC_BIND))
			params.remove(IS_CONFIRM_CANCEL_STORELOC_BIND);
	}

	/**
	 * 查询塔口上架信息列表
	 */
	public DataRow queryTowerExcuteInfo(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "swh_dev_code" }, 3L);

		StringBuilder querySql = new StringBuilder();
		querySql.append(
				"select wms_swh_queue.*,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,vi_updated_name.updated_name \n");
		querySql.append("from wms_swh_queue\n");
		querySql.append(
				"left join bs_mtrl on bs_mtrl.mtrl_code =wms_swh_queue.mtrl_code and bs_mtrl.org_code = wms_swh_queue.org_code \n");
		querySql.append(
				"left join vi_updated_name on vi_updated_name.user_code = wms_swh_queue.updated_by \n");

		querySql.append("where wms_swh_queue.org_code=:org_code and wms_swh_queue.swh_dev_code=:swh_dev_code \n");
		// Covers one day either side of the server time, newest first by swh_queue_inc, limited to
		// 20 rows.
		querySql.append("and wms_swh_queue.created_date between :date1 and :date2 \n");
		querySql.append("order by wms_swh_queue.swh_queue_inc desc ");
		DataRow queryParams = new DataRowImpl();
		Date currentDate = masterDaoHelper.getServerDateTime();
		queryParams.setDate("date1", DateTimeUtils.addDays(currentDate, -1));
		queryParams.setDate("date2", DateTimeUtils.addDays(currentDate, 1));
		queryParams.setString("org_code", params.getString("org_code"));
		queryParams.setString("swh_dev_code", params.getString("swh_dev_code"));
		DataTable dataTable = masterDaoHelper.selectTop(querySql.toString(), queryParams, 20);
		DataRow rsRow = new DataRowImpl();
		rsRow.setObject(TOWER_EXCUTE_INFO_DT, dataTable);
		return rsRow;
	}

	/**
	 * 判断能否进行塔口任务取消
	 */
	public void checkCancelStorelocbind(DataRow params) {
		checkHelper.checkParams(params, new String[] { "swh_dev_code" }, 3L);
		// 校验塔口数据
		checkHelper.checkData("bs_swh_dev", params, 2569L);
	}

	/**
	 * 取消塔口绑定
	 */
	public void cancelStorelocbindSave(DataRow params) {
		checkHelper.checkParams(params, new String[] { "swh_dev_code" }, 3L);

		// 查询待操作的任务
		DataTable dsOpt = getDsOpt(params);
		if (dsOpt.isEmpty()) {
			throw new BusinessException(
					messageHelper.getAsFormat("wms.msg.1930", new Object[] { params.getString("swh_dev_code") }));
		}

		// A missing flag or "n" throws ClientConfirmException so the client asks the user and
		// resubmits with "y"; any other value does nothing.
		boolean isCancel = params.notExists(IS_CONFIRM_CANCEL_STORELOC_BIND)
				|| "n".equals(params.getString(IS_CONFIRM_CANCEL_STORELOC_BIND));
		if (isCancel) {
			String message = messageHelper.get("wms.msg.1932");
			throw new ClientConfirmException(IS_CONFIRM_CANCEL_STORELOC_BIND, message);
		}

		if ("y".equals(params.getString(IS_CONFIRM_CANCEL_STORELOC_BIND))) {
			// 确认取消
			params.remove("ds_swh");
			// 重置确认标记
			params.setString(IS_CONFIRM_CANCEL_STORELOC_BIND, "n");
			// The flag is reset to "n" so a later cancel asks again, and ds_swh is removed so the
			// next scan refetches locations.
			cancelStorelocBindOpt(params, dsOpt);
		}
	}

	/**
	 * 直接取消绑定,不需要进行判断
	 * 
	 * @param params
	 */
	public void cancelStorelocbindSaveOther(DataRow params) {
		// Cancels without confirmation and without an error when nothing is pending.
		checkHelper.checkParams(params, new String[] { "swh_dev_code" }, 3L);

		// 查询待操作的任务
		DataTable dsOpt = getDsOpt(params);
		if (dsOpt.isNotEmpty()) {
			params.remove("ds_swh");
			cancelStorelocBindOpt(params, dsOpt);
		}
	}

	/**
	 * 获取塔口取消的任务列表
	 * 
	 * @param params
	 * @return
	 */
	private DataTable getDsOpt(DataRow params) {
		StringBuilder querySql = new StringBuilder();
		DataRow selParams = new DataRowImpl();
		// 查询待操作的任务
		querySql.append(
				"select swh_queue_inc,is_del,del_reason,queue_status,store_code,storeloc_code \nfrom wms_swh_queue ");
		// Pending tasks are those with status 0, 1 or 2, not deleted, swh_op_type 1, and created
		// within one day of the server time; the organisation is not filtered.
		querySql.append("where swh_dev_code=:swh_dev_code \n  and queue_status in (0,1,2)");
		querySql.append("\n  and is_del='n'");
		querySql.append("\n  and swh_op_type=1 ");
		querySql.append(" \n and created_date between :date1 and :date2");
		selParams.setString("swh_dev_code", params.getString("swh_dev_code"));
		selParams.setDate("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 1));
		selParams.setDate("date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
		DataTable dsOpt = masterDaoHelper.select(querySql.toString(), selParams);
		return dsOpt;
	}

	/**
	 * Each task is marked deleted with status 8 and then the tower is told to cancel; the first
	 * failing tower reply stops the loop with an exception.
	 */
	private void cancelStorelocBindOpt(DataRow params, DataTable dsOpt) {
		// 更新当前任务的处理状态
		String delReason = messageHelper.get("wms.msg.0792");
		for (DataRowImpl dataRow : dsOpt.getRows()) {
			DataRow drUpdate = DataRowImpl.create();
			drUpdate.setObject("is_del", "y");
			drUpdate.setObject("del_reason", delReason);
			drUpdate.setObject("queue_status", 8);
			// The queried row's values for the listed columns, swh_queue_inc among them, are
			// passed with the new values so the update is tied to that queue record.
			BsUtils.setOldColumnCodeAndValueFromRow(drUpdate, dataRow,
					new String[] { "swh_queue_inc", "is_del", "del_reason", "queue_status" });
			masterDaoHelper.updateTable("wms_swh_queue", drUpdate);

			DataRow postParams = DataRowImpl.create();
			BsUtils.copyNotBlankValue(params, postParams, new String[] { "org_code", "swh_dev_code" });
			postParams.setString("store_code", dataRow.getString("store_code"));
			postParams.setString("storeloc_code", dataRow.getString("storeloc_code"));
			postParams.setObject("swh_queue_inc", dataRow.getObject("swh_queue_inc"));

			DataRow drResult = this.smartTowerPostImplService.cancelPutMtrl(postParams);
			// Any status other than 1 is reported with the tower's own result message.
			if (1 != drResult.getInt("result_status")) {
				String resultMsg = drResult.getString("result_msg");
				throw new BusinessException(resultMsg);
			}
		}
	}

}
