/*
 * Handles returning production raw material by scanning an LPN; every step reads from and writes
 * back into one shared params DataRow. checkLpnData runs first: it rejects the scan when WMS is
 * enabled, parses the barcode into lpn and lpn_type (1 for a serial LPN, 2 for a pack box), loads
 * the LPN's last document row, and checks the material, source type, production order and phase
 * parameters. For a pack box, queryStayBackListByLpn must be called first, because checkLpnData
 * reads the first row of its stay_back_data_list. checkInputBackQty, checkScanSn and saveBack then
 * hand the enriched params to the WMS return services; saveBack chooses the event code and source
 * type first.
 */
package com.renvevex.ims.common.service.mes.onlinelpnmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.backmanage.WmsBackLpnCommonService;
import com.renvevex.ims.common.service.wms.backmanage.WmsBackMtrlByLpnService;
import com.renvevex.ims.common.service.wms.backmanage.WmsBackMtrlNotImsByLpnService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 按LPN退生产原材料
 */
public class MesBackProdRawMtrlByLpnService extends BaseService {

	@Autowired
	private BsLpnCommonService bsLpnCommonService;

	@Autowired
	private BsIdQrcodeService bsIdQrcodeService;

	@Autowired
	private BsLpnStockService bsLpnStockService;

	@Autowired
	private BsService bsService;

	@Autowired
	private BsPhasePrmService bsPhasePrmService;

	@Autowired
	private ColumnMapHelper columnMapHelper;

	@Autowired
	private WmsBackLpnCommonService wmsBackLpnCommonService;

	@Autowired
	private WmsBackMtrlByLpnService wmsBackMtrlByLpnService;

	@Autowired
	private WmsBackMtrlNotImsByLpnService wmsBackMtrlNotImsByLpnService;

	/**
	 * Key of the table that queryStayBackListByLpn returns and that checkLpnData reads back for a
	 * pack box.
	 */
	private static final String STAY_BACK_DATA_LIST = "stay_back_data_list";

	/**
	 * 检查IMS组织，启用WMS时不可操作
	 * 
	 * @param params
	 */
	public void checkImsOrgAndWmsEnable(DataRow params) {
		// The IMS organisation is validated before the WMS switch is read, so either failure stops
		// the scan before any barcode work.
		checkHelper.checkData("ims_org", params, 9L);
		if (grantHelper.enableWms()) {
			throw new BusinessException(messageHelper.get("mes.msg.2407"));
		}
	}

	/**
	 * 扫描LPN校验数据
	 * 
	 * @param params
	 *            不足时请查阅《BS条码规则设置》单据
	 *            <p>
	 *            参数设置<br/>
	 *            [ lpn 物流单元，通用校验格式$长度校验 ]<br/>
	 *            [ org_code 组织代码 ]<br/>
	 *            [ user_code 用户工号 ]<br/>
	 */
	public void checkLpnData(DataRow params) {
		// IMS组织和WMS服务启用
		checkImsOrgAndWmsEnable(params);

		// 箱条码解析
		analysisLpnQrcode(params);

		// 证物流单元数据有效性
		DataRow bsMnLpnRow = DataRowImpl.create();

		// 如果是序列号托
		if (1 == params.getInt("lpn_type")) {
			// For a serial LPN, getBsMnLpnRow finds lpn_id from the stock record, because the
			// parsed params carry only the lpn text.
			bsMnLpnRow = getBsMnLpnRow(params);
			checkBsMnLpnRowData(params, bsMnLpnRow);
		} else if (2 == params.getInt("lpn_type")) { // 如果是包装箱
			// 初始值
			if (params.existsAndNotEmpty(STAY_BACK_DATA_LIST)) {
				// Only the first row of the list is used. If the list is missing or empty, no
				// document checks run and only the bind flags below are set.
				DataTable mnLpns = params.getObject(STAY_BACK_DATA_LIST, DataTable.class);
				bsMnLpnRow = mnLpns.get(0);
				DataRow bsMnLpnDbRow = checkHelper.checkData("bs_mn_lpn", bsMnLpnRow, 1L);
				// The database row gets the params columns (org_code, lpn_type) added to it. With
				// lpn_type 2, getBsMnLpnRow skips the stock lookup and uses this row's lpn_id.
				bsMnLpnDbRow.addAll(params);
				bsMnLpnDbRow = getBsMnLpnRow(bsMnLpnDbRow);
				checkBsMnLpnRowData(params, bsMnLpnDbRow);
			}
		} else {
			throw new BusinessException(checkHelper.getColumnUndefinedMsg(params, new String[] { "lpn" }));
		}

		// These flags are reached only after every check above has passed, since any failure
		// throws first.
		params.setString("ais_bind_storeloc", "n");
		params.setString("is_bind_storeloc", "n");
	}

	/**
	 * 查询箱条码列表
	 * 
	 * @param params
	 *            参数凭据
	 *            <p>
	 *            [ lpn箱条码 ] <br/>
	 * @return
	 *         <p>
	 *         [ stay_back_data_list 待退列表 ]
	 */
	public DataRow queryStayBackListByLpn(DataRow params) {

		DataRow bsTreeRow = bsLpnCommonService.getBsLpnTreeDataRow(params);
		// A missing tree row, or a node_path that is present but empty, fails with the scanned LPN
		// in the message.
		if (bsTreeRow == null || bsTreeRow.existsAndIsEmpty("node_path")) {
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.0023", params.getString("lpn")));
		}

		// Lists source-type-2 document rows with lpn_out_stat 1 whose stock lpn_type is not 1 and
		// whose ext_lpn lies in the tree under the scanned LPN's path. remain_qty takes the active
		// load record's value (ld_stat 1) when one exists, otherwise the bs_mn_lpn value.
		String querySql = "select a.mn_inc,a.mn_code,a.mn_src_type,a.mtrl_code,b.lotno,b.sku_code,a.lpn_init_qty,\n"
				+ "\tcoalesce(c.remain_qty, a.remain_qty) remain_qty,a.lpn_mp_stat,a.wp_code,d.mtrl_name,d.mtrl_desc \n"
				+ "from bs_mn_lpn a \n" + "inner join bs_lpn_stock b on a.lpn_id=b.lpn_id  \n"
				+ "left join mes_mo_mtrl_ld c on a.mn_inc=c.mn_inc and a.org_code=b.org_code and c.ld_stat=1  \n"
				+ "inner join bs_mtrl d on a.org_code=d.org_code and a.mtrl_code=d.mtrl_code \n" + "where \n"
				+ "\ta.org_code=:org_code and a.mn_src_type = 2 and a.lpn_out_stat=1  and b.lpn_type <>1  \n"
				+ "\tand a.mn_out_date between :date1 and :date2  \n"
				+ "\tand exists(select 1 from bs_lpn_tree x where b.ext_lpn=x.lpn and x.node_path like :path || '%')";
		DataRow queryParams = DataRowImpl.create();
		queryParams.setString("org_code", params.getString("org_code"));
		queryParams.setString("path", bsTreeRow.getString("node_path") + "%");
		// The window runs from 180 days before the server time to one day after it. For a server
		// day D, rows dated D-180 through D+1 qualify.
		queryParams.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));// 最多查询180天
		queryParams.setObject("date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
		DataTable bsLpnDataTable = masterDaoHelper.select(querySql, queryParams);

		// An empty result throws rather than returning an empty list, so callers always receive at
		// least one row.
		if (bsLpnDataTable.isEmpty()) {
			throw new BusinessException(messageHelper.get("common.no.match.condition.data"));
		}

		DataRow result = DataRowImpl.create();
		result.setObject(STAY_BACK_DATA_LIST, bsLpnDataTable);
		return result;
	}

	/**
	 * 校验退料的物流单元数据
	 * 
	 * @param params
	 * @param bsMnLpnRow
	 */
	public void checkBsMnLpnRowData(DataRow params, DataRow bsMnLpnRow) {
		// The material is looked up from the document row's columns, and material statuses 2 and 3
		// are refused.
		DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", bsMnLpnRow, 3L);

		// 物料数据状态不可用或者无效时不可用
		checkHelper.checkStatNot(bsMtrlRow, "mtrl_code", "mtrl_spcl", new int[] { 2, 3 });

		// 合并数据类型录入
		params.addAll(bsMtrlRow);
		// Material columns go in first and the LPN row second, so later steps read both sets from
		// params.
		params.addAll(bsMnLpnRow);
		if (params.getInt("lpn_type") == 2) {
			// For a pack box, lpn becomes the document row's LPN, so the messages and saved data
			// below refer to that row and not to the scanned box code.
			params.setString("lpn", bsMnLpnRow.getString("lpn"));
		}

		BusinessAssertion.isTrue(bsMnLpnRow != null,
				messageHelper.getAsFormat("mes.msg.0411", params.getString("lpn")));

		// 检查箱条码
		if (2 == bsMnLpnRow.getInt("lpn_out_stat")) {
			// An LPN whose lpn_out_stat is 2 is refused, and the message shows the status name
			// from columnMapHelper.
			throw new BusinessException(messageHelper.getAsFormat("common.column.stat.not.opt",
					new Object[] { messageHelper.getColumn("lpn"), params.getString("lpn"),
							messageHelper.getColumn("lpn_out_stat"), columnMapHelper
									.getColumnValueName("lpn_out_stat", bsMnLpnRow.getInt("lpn_out_stat")) }));
		}

		// Only source type 2 may be returned here. Other types fail with the document code and the
		// type's display name.
		if (bsMnLpnRow.getInt("mn_src_type") != 2) {
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.2404", params.getString("lpn"),
					bsMnLpnRow.getString("mn_code"),
					columnMapHelper.getColumnValueName("mn_src_type", bsMnLpnRow.getInt("mn_src_type"))));
		}

		// 当生产退料ByLpn扫描物流单元，未检查单据和工序时，请校验生产工单
		DataRow checkParams = DataRowImpl.create();
		checkParams.setString("org_code", params.getString("org_code"));
		// The document code is checked as the production order code. The order and its phase are
		// then merged into params for the parameter checks and for saving.
		checkParams.setString("mo_code", bsMnLpnRow.getString("mn_code"));

		DataRow bsMoRow = checkHelper.checkData("bs_mo", checkParams, 4097L);
		DataRow bsPhaseRow = checkHelper.checkData("bs_phase", bsMoRow, 1L);
		params.addAll(bsMoRow);
		params.addAll(bsPhaseRow);

		String wmsp0037 = bsPhasePrmService.getString(params.getString("org_code"), bsPhaseRow.getString("phase_code"),
				"wmsp0037", false);
		// Phase parameter wmsp0037 must contain 1, or returns are refused for this order and
		// phase.
		if (!BsUtils.includeElement(wmsp0037, new Object[] { 1 })) {
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.2402", params.getString("lpn"),
					bsMoRow.getString("mo_code"), bsPhaseRow.getString("phase_code")));
		}

		// An LPN with lpn_mp_stat 3 is refused only when phase parameter wmsp0038 contains 1.
		if (3 == bsMnLpnRow.getInt("lpn_mp_stat")) {
			String wmsp0038 = bsPhasePrmService.getString(params.getString("org_code"),
					bsPhaseRow.getString("phase_code"), "wmsp0038", false);

			if (BsUtils.includeElement(wmsp0038, new Object[] { 1 })) {
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.2403", params.getString("lpn")));
			}
		}

		if (bsMnLpnRow.getInt("lpn_mp_stat") == 2) {
			// Takes the newest load record for this document increment, the one with the highest
			// ld_inc.
			String querySql = "select ld_qc_qlty,ld_stat,remain_qty from mes_mo_mtrl_ld where ld_inc=(select max(ld_inc) from mes_mo_mtrl_ld where mn_inc=:mn_inc) \n";
			DataRow smRow = masterDaoHelper.selectOne(querySql, bsMnLpnRow);

			if (smRow == null) {
				throw new BusinessException(
						messageHelper.getAsFormat("mes.msg.0160", bsMnLpnRow.getString("mtrl_code")));
			}

			// With lpn_mp_stat 2, the remaining quantity comes from that newest load record and
			// replaces any remain_qty merged in earlier.
			params.setNumeric("remain_qty", smRow.getNumeric("remain_qty"));
		}
	}

	/**
	 * lpn条码解析
	 * 
	 * @param params
	 *            不足时请查阅《BS条码规则设置》单据
	 *            <p>
	 *            参数设置<br/>
	 *            [ lpn 物流单元，通用校验格式$长度校验 ]<br/>
	 *            [ org_code 组织代码 ]<br/>
	 *            [ user_code 用户工号 ]<br/>
	 *            [ nbr 托数量]
	 */
	private void analysisLpnQrcode(DataRow params) {
		// The lpn value resolved by the QR code service replaces whatever the caller put in lpn.
		String lpn = bsIdQrcodeService.getLpn(params);
		params.setObject("lpn", lpn);

		// 检查包装箱条码
		if (bsLpnCommonService.isPackLpn(lpn)) {
			// A pack barcode gets only the pack check. Any other barcode must pass the serial
			// check and have a stock record whose lpn_type status is not 0.
			bsLpnCommonService.checkPackLpn(lpn, params.getString("org_code"));
			params.setInt("lpn_type", 2);
		} else {
			bsLpnCommonService.checkSeqLpn(params);

			// 检查物流单元库存
			DataRow bsLpnStock = checkHelper.checkData("bs_lpn_stock", params, 0x1);
			checkHelper.checkStatNot(bsLpnStock, "lpn", "lpn_type", 0);
			params.setInt("lpn_type", 1);
		}
	}

	/**
	 * 获取BsMnLpn数据
	 * 
	 * @param params
	 * @return
	 */
	private DataRow getBsMnLpnRow(DataRow params) {
		// Only a serial LPN needs the stock lookup here. The pack-box caller must already supply
		// lpn_id in params.
		if (params.getInt("lpn_type") == 1) {
			DataRow lpnStockCheckParams = DataRowImpl.create();
			BsUtils.setColumnCodeAndValueFromRow(lpnStockCheckParams, params, new String[] { "org_code", "lpn" });
			lpnStockCheckParams.setLong("check_type", 37889L);

			DataRow bsLpnStock = bsLpnStockService.checkBsLpnStockAttributeByLpn(lpnStockCheckParams);
			params.setString("lpn_id", bsLpnStock.getString("lpn_id"));
		}

		DataRow queryBsMnLpnParams = DataRowImpl.create();
		queryBsMnLpnParams.setObject("aorg_code", params.getObject("org_code"));
		queryBsMnLpnParams.setObject("alpn_id", params.getObject("lpn_id"));

		// The lookup keys carry an "a" prefix (aorg_code, alpn_id), unlike the plain keys used
		// elsewhere.
		DataRow bsMnLpnRow = bsService.bsGetLpnLastMnInfo(queryBsMnLpnParams);

		BusinessAssertion.isTrue(bsMnLpnRow != null,
				messageHelper.getAsFormat("mes.msg.0411", params.getString("lpn")));

		// When the document has a production line code, the current request user's permission on
		// that line is checked as well.
		if (bsMnLpnRow.existsAndNotEmpty("pl_code")) {
			DataRow checkUserPlParams = DataRowImpl.create();
			BsUtils.setColumnCodeAndValueFromRowOrOld(checkUserPlParams, bsMnLpnRow,
					new String[] { "org_code", "pl_code" });

			// 用户工号
			checkUserPlParams.setObject("user_code", requestHelper.getUser().getUserCode());

			bsService.bsCheckUserPlPower(checkUserPlParams);
		}
		return bsMnLpnRow;
	}

	/**
	 * 输入和校验退料数量
	 * 
	 * @param params
	 *            不足时请查阅《输入物流单元和校验退料数量》单据
	 *            <p>
	 *            [ org_code 组织代码 ]<br/>
	 *            [ user_code 用户工号 ]<br/>
	 *            [ 必要字段 mn_inc_list 单据号码列表 ]<br/>
	 *            [ opt_src_type 操作来源类型 ]<br/>
	 *            [ back_type 退料状态 ]<br/>
	 *            [ back_qty 退料数量 ]<br/>
	 *            [ lpn 箱条码 ]<br/>
	 *            [ scanned_count 已拆包数量 ]<br/>
	 *            [ start_index 开始索引 ]<br/>
	 * @return
	 *         <p>
	 *         [ start_index 开始索引 ] <br/>
	 *         [ qty 单次拆包数量 ] <br/>
	 *         [ max_count 最大数量 ] <br/>
	 *         [ back_qty 退料数量 ] <br/>
	 *         [ scanned_count 已拆包数量 ] <br/>
	 *         [ scanned_qty 已扫描数量 ]
	 */
	public void checkInputBackQty(DataRow params) {
		params.setString("check_user_store_power", "n");
		// Return type 2 gets source type 44 for production-order documents (mn_src_type 2) and 21
		// otherwise, the same mapping saveBack uses.
		if (params.getInt("back_type") == 2) {
			if (2 == params.getInt("mn_src_type")) {
				params.setInt("opt_src_type", 44);
			} else {
				params.setInt("opt_src_type", 21);
			}
		}

		// The WMS step check runs with the store power check turned off by the flag set above.
		wmsBackLpnCommonService.checkStepScanBackQty(params);

		if (params.getInt("back_type") == 1) {
			// A missing QC row passes. Only an existing row with in_qc_stat 2 blocks a type-1
			// return.
			DataRow bsMnLpnQcRow = checkHelper.checkData("bs_mn_lpn_qc", params, 0x00);
			if (bsMnLpnQcRow != null && 2 == bsMnLpnQcRow.getInt("in_qc_stat")) {
				String message = "";

				message = messageHelper.getAsFormat("mes.msg.2406", params.getString("lpn"), columnMapHelper
						.getColumnValueName("in_qc_stat", bsMnLpnQcRow.getInt("in_qc_stat")));

				throw new BusinessException(message);
			}
		}
	}

	/**
	 * 保存退料
	 * 
	 * @param params
	 *            不足时请查阅《输入物流单元和校验退料数量》单据
	 *            <p>
	 *            [ org_code 组织代码 ]<br/>
	 *            [ user_code 用户工号 ]<br/>
	 *            [ 必要字段 mn_inc_list 单据号码列表 ]<br/>
	 *            [ opt_src_type 操作来源类型 ]<br/>
	 *            [ back_type 退料状态 ]<br/>
	 *            [ back_qty 退料数量 ]<br/>
	 *            [ lpn 箱条码 ]<br/>
	 *            [ scanned_count 已拆包数量 ]<br/>
	 *            [ start_index 开始索引 ]<br/>
	 *            [ ang_text 外观不良信息 JSON串信息${ng_item_code(:, ) ng_item_name(:, )}]<br/>
	 *            [ ng_item_code 不良项代码]<br/>
	 *            [ ng_item_name 不良项代码名称]<br/>
	 * @return void
	 */
	public void saveBack(DataRow params) {
		// The WMS pre-save checks run before the event code or source type are set.
		wmsBackMtrlByLpnService.checkBeforeSave(params);

		if (params.getInt("back_type") == 2) {
			if (params.existsAndNotEmpty("ng_item_code")) {
				DataRow drNgItem = checkHelper.checkData("bs_ng_item", params, 9L);
				// The JSON keys are the localized column labels. It is built as {label of
				// ng_item_code: code, label of ng_item_name: name}.
				DataRow drNgText = DataRowImpl.create()
						.setString(messageHelper.getColumn("ng_item_code"), drNgItem.getString("ng_item_code"))
						.setString(messageHelper.getColumn("ng_item_name"), drNgItem.getString("ng_item_name"));

				params.setString("ang_text", CoreUtils.objectToJson(drNgText));
			}
			DataRow drBsMnLpn = checkHelper.checkData("bs_mn_lpn", params, 1L);
			// 生产退料ByLpn扫描物流单元，未检查单据和工序时
			if (2 == drBsMnLpn.getInt("mn_src_type")) {
				params.setString("aevt_code", "EVT_WMS00060");
				params.setString("evt_code", "EVT_WMS00060");
				params.setInt("opt_src_type", 44);
				DataRow drBsMo = new DataRowImpl();
				drBsMo.setString("org_code", params.getString("org_code"));
				drBsMo.setString("mo_code", drBsMnLpn.getString("mn_code"));
				drBsMo = checkHelper.checkData("bs_mo", drBsMo, 1L);
				int phaseType = drBsMo.getInt("phase_type");
				// An order with phase_type 3 is saved through the separate service, and the method
				// returns without reaching saveByLpn.
				if (3 == phaseType) {
					wmsBackMtrlNotImsByLpnService.saveNotImsBack(params);
					return;
				}
			} else {
				params.setString("aevt_code", "EVT_WMS00026");
				params.setString("evt_code", "EVT_WMS00026");
				params.setInt("opt_src_type", 21);
			}
		}
		// For any back_type other than 2, this method sets no event code before saving.
		wmsBackLpnCommonService.saveByLpn(params);
	}

	/**
	 * 检查待退列表扫描物流单元
	 * 
	 * @param params
	 *            不足时请查阅《输入物流单元和校验退料数量》单据
	 *            <p>
	 *            [ lpn 箱条码 ]<br/>
	 *            [ mn_inc_list 单据号码列表 ]<br/>
	 *            [ scanned_count 已拆包数量 ]<br/>
	 *            [ start_index 开始索引 ]<br/>
	 *            [ back_qty 退料数量 ]<br/>
	 *            [ back_type 退料状态 ]<br/>
	 *            [ opt_src_type 操作来源类型 ]<br/>
	 *            [ org_code 组织代码 ]<br/>
	 *            [ user_code 用户工号 ]<br/>
	 * @return
	 *         <p>
	 *         [ start_index 开始索引 ]<br/>
	 *         [ qty 单次拆包数量 ]<br/>
	 *         [ max_count 最大数量 ]<br/>
	 *         [ back_qty 退料数量 ]<br/>
	 *         [ scanned_count 已拆包数量 ]<br/>
	 *         [ scanned_qty 已扫描数量 ]<br/>
	 */
	public void checkScanSn(DataRow params) {
		wmsBackLpnCommonService.checkStepScanSn(params);
	}

	/**
	 * 输入外观不良代码校验
	 * 
	 * @param params
	 *            不足时请查阅《输入物流单元和校验退料数量》
	 *            <p>
	 *            [ ng_item_code 不良项代码 ]<br/>
	 *            [ org_code 组织代码 ] <br/>
	 * @return ng_item_name 不良项代码名称]<br/>
	 */
	public void checkInputNgItemCode(DataRow params) {
		// Both org_code and ng_item_code are required. The defect item found is then used only to
		// return its name through params.
		checkHelper.checkParams(params, new String[] { "org_code", "ng_item_code" }, 0x03);
		DataRow drNgItem = checkHelper.checkData("bs_ng_item", params, 9L);
		params.setString("ng_item_name", drNgItem.getString("ng_item_name"));
	}
}
