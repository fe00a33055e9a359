/*
 * Recommends which LPN stock to pick for a work order and checks that a scanned LPN may be picked.
 * recommend validates the request, loads the order row, lets a custom interface answer instead if
 * it asks to, and then recommendCommon dispatches on recommend_type 1 to 6. Every path runs
 * recommendList, which queries stock for one material and passes it through a fixed chain of
 * screens: lock data, SKU, lotno, bonded, rma_code, quality, is_rc, exposure, store, bulk and
 * FIFO. The screens share state through the params DataRow: the order row, the cached store codes
 * and rc exclusions, and the rma_list, bad_list, bulk_list, swh_list and other_list groups.
 * setReturnResultData runs last and turns the params into the caller's result row.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnMpCountService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsSwhDevService;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.common.util.WmsServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.CustomInterfaceException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Abstract base for the recommend services. A subclass supplies the order lookup, the rule API
 * hook, the order material lines and the key under which the current line is stored in params. The
 * other protected methods are optional overrides: compareCurSelectRow, isControlSkuSame,
 * getUserCtlRange, getCheckUserMtrlPowerParamsKey, the FIFO variants and the SQL builders.
 */
public abstract class BaseWmsRecommendService extends BaseService {

	/**
	 * Built from getClass(), so log lines carry the concrete subclass name, not this base class.
	 */
	protected final Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * The same key has two uses. In params it holds the intermediate DataTable written by the
	 * dispatch step. In the returned row it holds the final DataRow or DataTable built by
	 * setReturnResultData.
	 */
	protected static final String RESULT_KEY = "_result_";
	/**
	 * Holds the order row returned by checkDataBsMo. Later steps read fl_rule, mo_type, prod_code,
	 * is_bonded, include_pos, mo_grp and created_date from it, so recommendList fails if this key
	 * was never set.
	 */
	protected static final String BS_MO_ROW_KEY = "_bs_mo_row_key_";

	// 单据的仓库编码集合
	protected static final String MN_STORE_CODE_KEY = "_mn_store_code_key_";

	/**
	 * Reason codes screenBadQltyStatData stores per lpn_id: 1 for qlty_stat 3, 2 for is_rc or a
	 * part-rc match, 3 for an expired exp_date. Only the code of the first bad row decides which
	 * message is thrown in validation mode.
	 */
	private static final int RETURN_BY_BAD = 1;
	private static final int RETURN_BY_RC = 2;
	private static final int RETURN_BY_OVER_DUE = 3;

	/**
	 * Supplies the strategy values read in this class: point-material need, bulk definition, bulk
	 * range, bonded model, lotno control, LED supplier control, SKU control and the list of device
	 * types exempt from FIFO.
	 */
	@Autowired
	protected WmsStrategyService wmsStrategyService;

	@Autowired
	protected BsLpnStockService bsLpnStockService;

	@Autowired
	protected BsRcService bsRcService;

	@Autowired
	protected BsLpnCommonService bsLpnCommonService;

	@Autowired
	protected WmsTsHdCustomService wmsTsHdCustomService;

	@Autowired
	protected WmsMsdManageService wmsMsdManageService;
	@Autowired
	protected WmsMnMpCountService wmsMnMpCountService;
	@Autowired 
	protected WmsSwhDevService wmsSwhDevService;
	@Autowired
	protected WmsServiceIntercept wmsServiceIntercept;
	@Autowired 
	protected ColumnMapHelper columnMapHelper;
	@Autowired
	protected FormatHelper formatHelper;
	@Autowired
	protected BsService bsService;
	/**
	 * Entry point. It works on a copy of checkParams built with addAll, so keys set later on
	 * params never reach the caller's row. recommendBefore does run on the caller's row, before
	 * the copy is made.
	 */
	public DataRow recommend(DataRow checkParams) {
		this.recommendBefore(checkParams);

		DataRow result = DataRowImpl.create();
		// 1.检查参数
		int recommendType = checkHelper.checkParamsAndGetValue(checkParams, "recommend_type", 5L, Integer.class);
		DataRow params = DataRowImpl.create();
		params.addAll(checkParams);
		// Type 5 checks a scanned LPN, so lpn_id is required. The loaded stock row gets scan_lpn
		// and scan_lpn_type copied onto it and is stored under bs_lpn_stock. Later message
		// builders read those scan fields from it to describe what the user scanned.
		if (5 == recommendType) {
			checkHelper.checkParams(checkParams, new String[] { "lpn_id" }, 5L);
			DataRow lpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);
            BsUtils.copyNotBlankValue(checkParams, lpnStockRow, new String[]{ "scan_lpn", "scan_lpn_type" });
			params.setObject("bs_lpn_stock", lpnStockRow);
			params.setString("lpn", lpnStockRow.getString("lpn"));
		}

		logger.debug("------RECOMMEND：开始 - recommend参数如下：{}", checkParams);

		// 2.检查工单是否存在
		DataRow bsMoRow = this.checkDataBsMo(params);
		BsUtils.copyNotBlankValue(bsMoRow, params, new String[] { "phase_code" });
		params.setString("mn_code", params.getString("mo_code"));
		params.setString("ref_code", params.getString("mo_code"));
		params.setString("mo_grp", bsMoRow.getString("mo_grp"));
		params.setString("cust_code", bsMoRow.getString("cust_code"));
		params.setString("prod_code", bsMoRow.getString("prod_code"));
		params.setObject(BS_MO_ROW_KEY, bsMoRow);
		// The rule API gets the prepared params. The only_using_sdk test below runs after this
		// call, so a value the call puts into params counts just like one sent by the caller.
		if (params.notExists("only_using_sdk")) {
			this.checkHelper.checkCustomInterfaceCall(() -> this.executeWmsFlRuleApi(params));
		}
		// 2.1.如果params中的参数只存在只走SDK的标识，则直接返回参数中的数据。
		if (params.existsAndNotEmpty("only_using_sdk") && "y".equals(params.getString("only_using_sdk"))) {
			if (params.exists("tj_pg_table")) {
				if (5 == recommendType) {
					return result;
				}

				if (params.getObject("tj_pg_table") instanceof DataRow) {
					return params.getObject("tj_pg_table", DataRow.class);
				}

				params.setObject(RESULT_KEY, params.getObject("tj_pg_table", DataTable.class));
				setReturnResultData(params, result);
				return result;
			}

			// Reached only when tj_pg_table is absent. Any exception from the required-key check
			// is rethrown as CustomInterfaceException with message wms.msg.0960, keeping the
			// cause. If no exception occurs, control falls through to the local recommendation.
			try {
				this.checkHelper.checkParams(params, "tj_pg_table", 5L);
			} catch (Exception e) {
				throw new CustomInterfaceException(this.messageHelper.get("wms.msg.0960"), e);
			}
		}
		return this.recommendCommon(params);
	}

	/**
	 * Runs on the raw caller parameters before any validation or copying.
	 */
	protected abstract void recommendBefore(DataRow checkParams);

	/**
	 * Loads and validates the work order row from the request. Its fields feed BS_MO_ROW_KEY and
	 * several params keys.
	 */
	protected abstract DataRow checkDataBsMo(DataRow params);

	/**
	 * Hook that lets a subclass run an external rule API against the prepared params before the
	 * local recommendation.
	 */
	protected abstract void executeWmsFlRuleApi(DataRow params);

	/**
	 * Public second entry. It can also be called directly with params that already hold
	 * BS_MO_ROW_KEY, and it needs org_code, mo_code, mtrl_code and main_code. Types 1 to 4 and 6
	 * leave their table under RESULT_KEY in params. setReturnResultData then builds the returned
	 * row from it.
	 */
	public DataRow recommendCommon(DataRow params) {
		DataRow result = DataRowImpl.create();
		// 1.检查参数
		int recommendType = checkHelper.checkParamsAndGetValue(params, "recommend_type", 5L, Integer.class);
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "mtrl_code", "main_code" }, 5L);

		switch (recommendType) {
		case 1: { // 推荐单条
			this.recommendOne(params);
			break;
		}
		case 2: { // 推荐列表
			this.recommendListByMn(params);
			break;
		}

		case 3: { // 推荐料塔和亮灯货架
			this.recommendTowerOrLs(params);
			break;
		}
		case 4: { // 推荐CTU
			this.recommendCtu(params);
			break;
		}
		case 5: { // 验证扫描的LPN
            // For type 5 the lock queue is asked twice: first with lock_lpn_id set to the scanned
            // LPN, then with that key removed. If either answer has rows, the scan is accepted at
            // once and the stock screens are skipped.
            params.setString("lock_lpn_id", params.getString("lpn_id"));
            DataTable lockDataTable = this.getLockQueueRecommendInfo(params, 1);
			if (lockDataTable.isNotEmpty()) {
				return result;
			}
            params.remove("lock_lpn_id");
            lockDataTable = this.getLockQueueRecommendInfo(params, 1);
            if (lockDataTable.isNotEmpty()) {
                return result;
            }
            // recommendList is called only for its side effect. Its screens throw
            // BusinessException when the scan breaks a rule, and the table it returns is
            // discarded. Reaching the return means the scan passed, and the result stays empty.
            this.recommendList(params);
            return result;

 		}
		case 6: {
			// Type 6 passes the full screened list on. setReturnResultData later keeps only the
			// loose LPN rows.
			DataTable dsRecLpnStock = this.recommendList(params);
			params.setObject(RESULT_KEY, dsRecLpnStock);
			break;
		}
		// Any other type leaves RESULT_KEY unset. setReturnResultData matches none of its
		// branches, so the caller gets an empty result row.
		default:
			break;
		}

		this.setReturnResultData(params, result);
		return result;
	}

	/**
	 * Turns params into the returned row according to recommend_type. Type 1 returns a DataRow,
	 * types 2, 3, 4 and 6 return a DataTable, and types 2, 3 and 4 return an empty DataTable when
	 * nothing was found.
	 */
	public void setReturnResultData(DataRow params, DataRow result) {
		DataTable dataTable = params.getObject(RESULT_KEY, DataTable.class);
		int recommendType = params.getInt("recommend_type");
		// Type 1 with rows: only the first row's lpn_id is used. It is queried again with
		// storeloc, mtrl and SKU header joins to build rec_data, then the order's quantity totals
		// are merged in. Type 1 with no rows still returns those totals for the requested
		// mtrl_code.
		if (1 == recommendType) {
			// 单条推荐，返回单行查询
			if (dataTable != null && !dataTable.isEmpty()) {
				// 单条推荐，返回单行查询
				StringBuilder query = new StringBuilder();
				query.append(
						"select bs_lpn_stock.org_code,bs_lpn_stock.lpn_id,bs_lpn_stock.lpn_qty,bs_lpn_stock.lpn,bs_lpn_stock.mtrl_code,bs_lpn_stock.storeloc_code ,bs_lpn_stock.store_code\n");
				query.append(",bs_lpn_stock.lotno,bs_lpn_stock.sku_code\n");
				query.append(",bs_mtrl_sku_hd.sku_name\n");
				query.append(",bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_mtrl.is_use_sku,bs_mtrl.mg_type\n");
				query.append(",bs_storeloc.storerack_code,bs_storeloc.storesub_code,bs_storeloc.swh_dev_code \n");
				query.append("from bs_lpn_stock\n");
				query.append(
						"left join bs_storeloc on bs_storeloc.org_code =bs_lpn_stock.org_code and bs_storeloc.store_code =bs_lpn_stock.store_code and bs_storeloc.storeloc_code =bs_lpn_stock.storeloc_code\n");
				query.append(
						"inner join bs_mtrl on bs_mtrl.org_code =bs_lpn_stock.org_code and bs_mtrl.mtrl_code =bs_lpn_stock.mtrl_code\n");
				query.append(
						"left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code =bs_lpn_stock.org_code and bs_mtrl_sku_hd.mtrl_code =bs_lpn_stock.mtrl_code and bs_mtrl_sku_hd.sku_code=bs_lpn_stock.sku_code\n");
				query.append("where bs_lpn_stock.lpn_id=:lpn_id\n");
				DataRow checkParams = DataRowImpl.create();
				checkParams.setString("lpn_id", dataTable.get(0).getString("lpn_id"));
				DataRow oneResultRow = masterDaoHelper.selectOne(query.toString(), checkParams);
				// A row with no storeloc_code gets the default location for its material and
				// store. Its swh_dev_code is then copied into tower_code, light_shelf_code,
				// induct_shelf_code or smart_center_store_code.
				this.setDefaultStoreloc(oneResultRow);
				this.setTowerCodeAndLsCode(oneResultRow);

				DataRow resultRow = DataRowImpl.create();
				resultRow.setObject("rec_data", oneResultRow);
				checkParams.setString("org_code", params.getString("org_code"));
				checkParams.setString("mn_code", params.getString("mn_code"));
				checkParams.setString("main_code", params.getString("main_code"));
				// The totals use the material of the recommended stock row, not the requested one.
				// recommendOne may have moved on to another candidate material, and the totals
				// must describe the LPN actually returned.
				checkParams.setString("mtrl_code", oneResultRow.getString("mtrl_code"));
				checkParams.setString("phase_code", params.getString("phase_code"));
				// 取主物料的数量总计
				DataRow mainInfoRow = this.getMnMainAndMtrlSkuQtyAndMpInfo(checkParams);
				resultRow.addAll(mainInfoRow);
				logger.debug("------RECOMMEND：结束 - 推荐一条结果如下：{}", resultRow);
				result.setObject(RESULT_KEY, resultRow);
				return;
			} else {
				DataRow resultRow = DataRowImpl.create();
				DataRow checkParams = DataRowImpl.create();
				checkParams.setString("org_code", params.getString("org_code"));
				checkParams.setString("mn_code", params.getString("mn_code"));
				checkParams.setString("main_code", params.getString("main_code"));
				checkParams.setString("mtrl_code", params.getString("mtrl_code"));
				checkParams.setString("phase_code", params.getString("phase_code"));
				// 取主物料的数量总计
				DataRow mainInfoRow = this.getMnMainAndMtrlSkuQtyAndMpInfo(checkParams);
				resultRow.addAll(mainInfoRow);
				logger.debug("------RECOMMEND：结束 - 推荐一条结果如下：{}", resultRow);
				result.setObject(RESULT_KEY, resultRow);
				return;
			}
		} else if (2 == recommendType) {
 			// Type 2: a missing table becomes an empty DataTable so the caller always gets a
 			// table.
 			if (dataTable == null) {
                result.setObject(RESULT_KEY, new DataTable());
                return;
            }

			List<DataRowImpl> list = null;
			DataRow bsMoRow = params.getObject(BS_MO_ROW_KEY, DataRow.class);

			// With fl_rule 2 the newest fifo_date comes first; with any other value the oldest
			// comes first. The list is then cut to rec_list_size. Example: 35 rows, rec_list_size
			// not sent, fl_rule 1 gives the 20 oldest rows, and total size is set to 20.
			int flRule = bsMoRow.getInt("fl_rule");
			if (2 == flRule) {
				list = dataTable.stream().sorted(Comparator.comparing((DataRowImpl row) -> row.getDate("fifo_date")).reversed()).limit(this.getRecListSize(params)).collect(Collectors.toList());
			} else {
				list = dataTable.stream().sorted(Comparator.comparing((DataRowImpl row) -> row.getDate("fifo_date"))).limit(this.getRecListSize(params)).collect(Collectors.toList());
			}

            // The rows are replaced in place, so the table keeps its column attributes and only
            // its rows and total size change.
            dataTable.clearRows();
            dataTable.addRows(list);
            dataTable.setTotalSize(list.size());
            result.setObject(RESULT_KEY, dataTable);
			return;
		} else if (this.isRecommendTypeByTowerOrLs(params)) {
			if (dataTable == null) {
                logger.debug("------RECOMMEND：结束 - 推荐（ByTowerOrLs）结果: null");
                result.setObject(RESULT_KEY, new DataTable());
                return;
			}

			List<DataRowImpl> rmaList = new ArrayList<>();
			if (params.existsAndNotNull("rma_list")) {
				rmaList = params.getObject("rma_list", List.class);
            }
			List<DataRowImpl> badList = new ArrayList<>();
			if (params.existsAndNotNull("bad_list")) {
				badList = params.getObject("bad_list", List.class);
				badList = badList.stream().sorted(Comparator.comparing(
						(DataRowImpl row) -> (String) row.getObject("swh_dev_code"), 
						Comparator.nullsLast(Comparator.naturalOrder()))).collect(Collectors.toList());
            }
			
			List<DataRowImpl> bulkList = new ArrayList<>();
			if (params.existsAndNotNull("bulk_list")) {
				bulkList = params.getObject("bulk_list", List.class);
				bulkList = bulkList.stream().sorted(Comparator.comparing(
						(DataRowImpl row) -> (String) row.getObject("swh_dev_code"), 
						Comparator.nullsLast(Comparator.naturalOrder()))).collect(Collectors.toList());
			}
			
			List<DataRowImpl> swhList = new ArrayList<>();
			if (params.existsAndNotNull("swh_list")) {
				swhList = params.getObject("swh_list", List.class);
			}
			List<DataRowImpl> otherList = dataTable.getRows();

			logger.debug("------RECOMMEND：结束 - 推荐（ByTowerOrLs）结果，rmaList的个数：{} ", rmaList.size());
            logger.debug("------RECOMMEND：结束 - 推荐（ByTowerOrLs）结果，badList的个数：{} ", badList.size());
            logger.debug("------RECOMMEND：结束 - 推荐（ByTowerOrLs）结果，bulkList的个数：{} ", bulkList.size());
            logger.debug("------RECOMMEND：结束 - 推荐（ByTowerOrLs）结果，swhList的个数：{} ", swhList.size());
            logger.debug("------RECOMMEND：结束 - 推荐（ByTowerOrLs）结果，otherList的个数：{} ", otherList.size());

			// The remaining table rows are appended to the same list object stored under swh_list,
			// so that list in params grows too.
			swhList.addAll(otherList);

			List<DataRowImpl> newList = new ArrayList<>();
			for (DataRowImpl row : swhList) {
				// Rows with no swh_dmd_type are dropped without a log line. Rows with any other
				// type are logged and dropped.
				if (row.existsAndNotNull("swh_dmd_type")) {
					if (this.isSwhDmdTypeTowerOrShelf(row.getInt("swh_dmd_type"))) {
						newList.add(row);
					} else {
						logger.debug("------RECOMMEND：LPN库存储位：{}非料塔、亮灯货架储位。 ", row.getString("storeloc_code"));
					}
				}
			}

			if (newList != null && !newList.isEmpty()) {
				DataRow wmsMnRow = params.getObject(BS_MO_ROW_KEY, DataRow.class);
				int flRule = wmsMnRow.getInt("fl_rule");
				// Sorted by store_code, then fifo_date. With fl_rule 2 the dates are newest first
				// within each store; otherwise oldest first.
				if (2 == flRule) {
					newList = newList.stream()
							.sorted(Comparator.comparing((DataRow row) -> row.getString("store_code"))
									.thenComparing((DataRow row) -> row.getDate("fifo_date"), Comparator.reverseOrder()))
									.collect(Collectors.toList());
				} else {
					newList = newList.stream()
							.sorted(Comparator.comparing((DataRow row) -> row.getString("store_code"))
									.thenComparing((DataRow row) -> row.getDate("fifo_date")))
									.collect(Collectors.toList());
				}
			}

			// Group order sets the pick priority: rma_list rows first, then bad, then bulk, then
			// device rows. These appends grow the list object held under rma_list in params.
			rmaList.addAll(badList);
			rmaList.addAll(bulkList);
 			rmaList.addAll(newList);
 			rmaList = this.screenSwhdevValidAttr(rmaList);

			dataTable.clearRows();
			dataTable.addRows(rmaList);
			dataTable.setTotalSize(rmaList.size());

			logger.debug("------RECOMMEND：结束 - 推荐（ByTowerOrLs）结果，LPN的个数：{} ", rmaList.size());
			result.setObject(RESULT_KEY, dataTable);
		} else if (this.isRecommendTypeByCtu(params)) {
			if (dataTable == null) {
                logger.debug("------RECOMMEND：结束 - 推荐（ByCtu）结果: null");
                result.setObject(RESULT_KEY, new DataTable());
                return;
			}

			List<DataRowImpl> rmaList = new ArrayList<>();
			if (params.existsAndNotNull("rma_list")) {
				rmaList = params.getObject("rma_list", List.class);
            }
			List<DataRowImpl> badList = new ArrayList<>();
			if (params.existsAndNotNull("bad_list")) {
				badList = params.getObject("bad_list", List.class);
            }
			
			List<DataRowImpl> bulkList = new ArrayList<>();
			if (params.existsAndNotNull("bulk_list")) {
				bulkList = params.getObject("bulk_list", List.class);
			}
			
			List<DataRowImpl> swhList = new ArrayList<>();
			if (params.existsAndNotNull("swh_list")) {
				swhList = params.getObject("swh_list", List.class);
			}
			List<DataRowImpl> otherList = dataTable.getRows();

			logger.debug("------RECOMMEND：结束 - 推荐（ByTowerOrLs）结果，rmaList的个数：{} ", rmaList.size());
            logger.debug("------RECOMMEND：结束 - 推荐（ByTowerOrLs）结果，badList的个数：{} ", badList.size());
            logger.debug("------RECOMMEND：结束 - 推荐（ByCtu）结果，bulkList的个数：{} ", bulkList.size());
            logger.debug("------RECOMMEND：结束 - 推荐（ByCtu）结果，swhList的个数：{} ", swhList.size());
            logger.debug("------RECOMMEND：结束 - 推荐（ByCtu）结果，otherList的个数：{} ", otherList.size());

            // The location map is built by screenFifoDataBySwhDev from the rows it receives before
            // bsLpnStockService.screenFlRule runs. A location's list can therefore hold rows the
            // FIFO rule left out.
            Map<Object, List<DataRowImpl>> locCtuMtrlMap = null;
            if(params.exists("loc_ctu_mtrl_map")) {
                locCtuMtrlMap = (Map<Object, List<DataRowImpl>>)params.getObject("loc_ctu_mtrl_map", Map.class);
            }
			// Case-sensitive row used as a set of storeloc_code values whose co-located rows were
			// already added, so each location's list is added only once.
			DataRow usedLocCtuMtrlMap = CaseSensitiveDataRowImpl.create();
			swhList.addAll(otherList);

			List<DataRowImpl> newList = new ArrayList<>();
			for (DataRowImpl row : swhList) {
				if (row.existsAndNotNull("swh_dmd_type") && this.isRecommendTypeByCtu(params)) {
                	if (2 == row.getInt("swh_dmd_type")) {
                		newList.add(row);
                		if(locCtuMtrlMap != null && usedLocCtuMtrlMap.notExists(row.getString("storeloc_code"))) {
                			List<DataRowImpl> locList = locCtuMtrlMap.get(row.getString("storeloc_code"));
                			if(locList != null && locList.size() > 0)
                				newList.addAll(locList);
                		}
                		usedLocCtuMtrlMap.setString(row.getString("storeloc_code"), "y");
					} else {
						logger.debug("------RECOMMEND：LPN库存储位：{}非CTU货架储位。 ", row.getString("storeloc_code"));
					}
				}
			}
			if (newList != null && !newList.isEmpty()) {
				DataRow wmsMnRow = params.getObject(BS_MO_ROW_KEY, DataRow.class);
				int flRule = wmsMnRow.getInt("fl_rule");
				// CTU rows are ordered by store_code, then storeloc_code, not by fifo_date.
				// fl_rule 2 reverses the location order within each store.
				if (2 == flRule) {
					newList = newList.stream()
							.sorted(Comparator.comparing((DataRow row) -> row.getString("store_code"))
									.thenComparing((DataRow row) -> row.getString("storeloc_code"), Comparator.reverseOrder()))
									.collect(Collectors.toList());
				} else {
					newList = newList.stream()
							.sorted(Comparator.comparing((DataRow row) -> row.getString("store_code"))
									.thenComparing((DataRow row) -> row.getString("storeloc_code")))
									.collect(Collectors.toList());
				}
			}

			rmaList.addAll(badList);
			rmaList.addAll(bulkList);
 			rmaList.addAll(newList);
 			rmaList = this.screenSwhdevValidAttr(rmaList);
 			dataTable.clearRows();
			dataTable.addRows(rmaList);
			dataTable.setTotalSize(rmaList.size());

			logger.debug("------RECOMMEND：结束 - 推荐（ByCtu）结果，LPN的个数：{} ", rmaList.size());
			result.setObject(RESULT_KEY, dataTable);
		} else if (6 == recommendType) {
			Iterator<DataRowImpl> it = dataTable.iterator();
			while (it.hasNext()) {
				DataRow drLpnStock = it.next();
				if (1 != drLpnStock.getInt("lpn_type")) {
					it.remove();
				} else if (drLpnStock.existsAndNotEmpty("swh_dev_code")) {
					it.remove();
				}
			}
			result.setObject(RESULT_KEY, dataTable);
		}
	}

	/**
	 * Defaults to 20 when rec_list_size is absent or empty; otherwise the caller's value is used
	 * as given.
	 */
	private Long getRecListSize(DataRow params) {
		long recListSize = 20;
		if (params.existsAndNotEmpty("rec_list_size")) {
			recListSize = params.getLong("rec_list_size");
		}

		return recListSize;
	}

	/**
	 * These are the four swh_dmd_type values that setTowerCodeAndLsCode maps to its four code
	 * keys. Types 2 and 3 are left for the CTU path.
	 */
	private boolean isSwhDmdTypeTowerOrShelf(int swhDmdType) {
		return 1 == swhDmdType || 0 == swhDmdType
		|| 4 == swhDmdType || 5 == swhDmdType;
	}

	/**
	 * A row is kept only if all four checks pass in this order: is_valid_loc is y, swh_loc_stat is
	 * 1, is_valid_dev is y and is_valid_dmd is y. Missing values fall back to n and 0, which fail.
	 * Each failing row logs the first check it failed.
	 */
	private List<DataRowImpl> screenSwhdevValidAttr(List<DataRowImpl> rmaList) {
		List<DataRowImpl> newList = rmaList.stream().filter(row -> {
			if ("y".equals(DataRowUtils.getStringOrDef(row, "is_valid_loc", "n"))) {
				if (1 == DataRowUtils.getIntOrDef(row, "swh_loc_stat", 0)) {
					if ("y".equals(DataRowUtils.getStringOrDef(row, "is_valid_dev", "n"))) {
						if ("y".equals(DataRowUtils.getStringOrDef(row, "is_valid_dmd", "n"))) {
							return true;
						}
						logger.debug("lpn_id:{},lpn:{},物料:{},数量：{}，储位：{} 的仓储设备型号：{}未启用。", row.getString("lpn_id"),
								row.getString("lpn"), row.getString("mtrl_code"), row.getString("lpn_qty"),
								row.getString("storeloc_code"), row.getString("swh_dmd_code"));
					} else {
						logger.debug("lpn_id:{},lpn:{},物料:{},数量：{}，储位：{} 的仓储设备：{} 未启用。", row.getString("lpn_id"),
								row.getString("lpn"), row.getString("mtrl_code"), row.getString("lpn_qty"),
								row.getString("storeloc_code"), row.getString("swh_dev_code"));
					}
				} else {
					logger.debug("lpn_id:{},lpn:{},物料:{},数量：{}，储位：{} 的仓储储位状态非正常。", row.getString("lpn_id"),
							row.getString("lpn"), row.getString("mtrl_code"), row.getString("lpn_qty"),
							row.getString("storeloc_code"));
				}
			} else {
				logger.debug("lpn_id:{},lpn:{},物料:{},数量：{}，储位：{} 未启用。", row.getString("lpn_id"),
						row.getString("lpn"), row.getString("mtrl_code"), row.getString("lpn_qty"),
						row.getString("storeloc_code"));
			}

			return false;
		}).collect(Collectors.toList());

		return newList;
	}

	/**
	 * Overridable delegate for the order's main-material totals, quantities and pick info used in
	 * the type 1 result.
	 */
	protected DataRow getMnMainAndMtrlSkuQtyAndMpInfo(DataRow checkParams) {
		return this.wmsMnMpCountService.getMnMainAndMtrlSkuQtyAndMpInfo(checkParams);
	}

	/**
	 * Leaves an existing storeloc_code alone. Otherwise writes the looked-up location, which is
	 * null when no bs_storeloc_mtrl row exists.
	 */
	private void setDefaultStoreloc(DataRow params) {
		if (params.existsAndNotEmpty("storeloc_code")) {
			return;
		}
		params.setString("storeloc_code", this.getDefaultOrPointStorelocCodeByMtrlStore(params));
	}

	/**
	 * org_code, store_code and mtrl_code must be present on the row. The query is ordered by
	 * storeloc_class descending, and the single row selectOne yields is used.
	 */
	private String getDefaultOrPointStorelocCodeByMtrlStore(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "store_code", "mtrl_code" }, 5L);

		String sql = "select storeloc_code from bs_storeloc_mtrl b where b.mtrl_code=:mtrl_code and b.store_code=:store_code and b.org_code=:org_code order by storeloc_class desc";
		DataRow row = masterDaoHelper.selectOne(sql, params);
		if (row == null) {
			return null;
		}
		return row.getString("storeloc_code");
	}

	/**
	 * Without a swh_dev_code nothing is looked up. Otherwise exactly one of the four keys is set
	 * from the device's model type. Types other than 0, 1, 4 and 5 set none.
	 */
	private void setTowerCodeAndLsCode(DataRow params) {
		if (params.notExistsOrIsEmpty("swh_dev_code")) {
			return;
		}
		DataRow swhDmdDataRow = this.wmsSwhDevService.getSwhDmdDataRowBySwhDevCode(params);
		// 存储设备需求类型
		// 0：料塔
		// 1：亮灯货架
		// 4：接驳车站
		// 5：Smart中心库
		if (0 == swhDmdDataRow.getInt("swh_dmd_type")) {
			params.setString("tower_code", params.getString("swh_dev_code"));
		}
		if (1 == swhDmdDataRow.getInt("swh_dmd_type")) {
			params.setString("light_shelf_code", params.getString("swh_dev_code"));
		}
		if (4 == swhDmdDataRow.getInt("swh_dmd_type")) {
			params.setString("induct_shelf_code", params.getString("swh_dev_code"));
		}
		if (5 == swhDmdDataRow.getInt("swh_dmd_type")) {
			params.setString("smart_center_store_code", params.getString("swh_dev_code"));
		}
	}

	/**
	 * Single recommendation. The lock queue is asked for one row first. Otherwise the order's
	 * material lines are ranked by the point-material strategy, screened by user permission and
	 * deduplicated. Each candidate is then tried in turn with recommendList, and the first one
	 * that yields stock or a fallback group wins.
	 */
	protected void recommendOne(DataRow params) {
		logger.debug("------RECOMMEND：推荐单条 - recommendOne");
        DataTable dataTable = this.getLockQueueRecommendInfo(params, 1);
		if (dataTable.isNotEmpty()) {
			params.setObject(RESULT_KEY, dataTable);
			return;
		}

		List<DataRowImpl> mnMtrlSkuLotnoList = this.getMoMtrlSkuLotnoTable(params);
		if (mnMtrlSkuLotnoList == null || mnMtrlSkuLotnoList.isEmpty()) {
			params.setObject(RESULT_KEY, new DataTable());
			return;
		}

		// is_rec_one_mtrl = y limits the candidates to the requested mtrl_code. If no line
		// matches, the result is empty and no other material is tried.
		if ("y".equals(this.getStringOrDefaultBlank(params, "is_rec_one_mtrl"))) {
			mnMtrlSkuLotnoList = mnMtrlSkuLotnoList.stream()
			.filter(row -> StringUtils.equals(row.getString("mtrl_code"), params.getString("mtrl_code")))
			.collect(Collectors.toList());
			if (mnMtrlSkuLotnoList == null || mnMtrlSkuLotnoList.isEmpty()) {
				params.setObject(RESULT_KEY, new DataTable());
				return;
			}
		}

		List<DataRowImpl> recMnMtrlList = new ArrayList<>();
		// 根据主物料领用是否限制获取相应的数据
		if (this.wmsStrategyService.isPointMtrlNeed(params)) {
			// 主物料领用限制
			this.getRecMnMtrlListByIsPointMtrlNeed(params, mnMtrlSkuLotnoList, recMnMtrlList);
		} else {
			// 主物料领用不限制
			this.getRecMnMtrlListByNotPointMtrlNeed(params, mnMtrlSkuLotnoList, recMnMtrlList);
		}

		recMnMtrlList = this.screenMtrlUserPower(params, recMnMtrlList);
		logger.debug("------RECOMMEND：推荐集合 - recMnMtrlList ：{}", recMnMtrlList);
		// distinct() relies on the rows' equals. A row put in the list twice by the ranking
		// methods is tried only once.
		recMnMtrlList = recMnMtrlList.stream().distinct().collect(Collectors.toList());
		for (DataRowImpl row : recMnMtrlList) {
			params.setString("mtrl_code", row.getString("mtrl_code"));
			// sku_code and lotno are cleared before each candidate. setCheckMtrlAndSkuAndLotno
			// falls back to params when the candidate row has no value, and this stops the
			// previous candidate's SKU or lotno from carrying over.
			params.setNull("sku_code", "lotno");
			// The current candidate line is stored under the subclass key. The SKU, lotno, FIFO
			// granularity and LED supplier steps read it from there.
			params.setObject(this.getMoMtrlSkuLotnoRowKey(), row);
			// 循环调用获取库存数据
			dataTable = this.recommendList(params);
			// An empty stock result can still return the rma and bad groups that the screens left
			// in params. Because params is reused across candidates, these keys may hold lists
			// written while an earlier candidate was screened.
			if (dataTable.isEmpty()) {
				dataTable = new DataTable();
				List<DataRowImpl> rmaList = new ArrayList<>();
				if (params.existsAndNotNull("rma_list")) {
					rmaList = params.getObject("rma_list", List.class);
					dataTable.addRows(rmaList);
				}
				List<DataRowImpl> badList = new ArrayList<>();
				if (params.existsAndNotNull("bad_list")) {
					badList = params.getObject("bad_list", List.class);
					badList = badList.stream().sorted(Comparator.nullsLast(
							Comparator.comparing((DataRow dataRow) -> dataRow.getString("swh_dev_code"))))
							.collect(Collectors.toList());

					dataTable.addRows(badList);
				}
				dataTable.setTotalSize(dataTable.size());
			}
			if (dataTable.isNotEmpty()) {
				params.setObject(RESULT_KEY, dataTable);
				return;
			}
		}
		// No candidate produced stock or a fallback group, so the caller sees an empty table.
		params.setObject(RESULT_KEY, new DataTable());
		return;
	}

	/**
	 * Returns the order's material lines, with mtrl_code, main_code, mn_qty, sku_code and lotno,
	 * that the candidates are ranked from.
	 */
	protected abstract List<DataRowImpl> getMoMtrlSkuLotnoTable(DataRow params);

	/**
	 * Key under which the current order material line is stored in params. Several screens test
	 * its presence to choose between the line's values and the plain params.
	 */
	protected abstract String getMoMtrlSkuLotnoRowKey();

	/**
	 * Ranking used when main-material issue is not restricted. The output has three parts:
	 * unfinished lines that carry a SKU or lotno, then (for type 1 only) lines of the requested
	 * material and main code, then all remaining lines. firstRecRow holds the key of every line
	 * already placed so no line is added twice.
	 */
	public void getRecMnMtrlListByNotPointMtrlNeed(DataRow params, List<DataRowImpl> mnMtrlList,
			List<DataRowImpl> recMnMtrlList) {
		// out_qty must be filled on every line before mn_qty is compared with it below.
		this.getRecMnMtrlListByBase(params, mnMtrlList);
		

		DataRow firstRecRow = CaseSensitiveDataRowImpl.create();
		DataRowImpl findSelectRow = new DataRowImpl();
		for (DataRowImpl row : mnMtrlList) {
			// Lines with neither sku_code nor lotno are left for the later passes.
			if (!row.existsAndNotEmpty("sku_code") && !row.existsAndNotEmpty("lotno")) {
				continue;
			}
			// Unfinished means mn_qty above out_qty. Example: mn_qty 100 with out_qty 60 is added
			// and marked is_sku_uncmp; mn_qty 100 with out_qty 100 is not. A missing mn_qty counts
			// as 0.
			if (getNumberOrDefaultZero(row, "mn_qty").compareTo(row.getNumeric("out_qty")) > 0) {
				// 主物料领用不限制--不限制的有sku批次的数据
				// 排序，找当前的主物料，编码相同 移到第一的位置。
				if (row.getString("mtrl_code").equals(params.getString("mtrl_code"))
						&& row.getString("main_code").equals(params.getString("main_code"))) {
					// A line matching the requested material and main code is put at the front. If
					// several match, the one seen last ends up first.
					recMnMtrlList.add(0, row);
				} else {
					recMnMtrlList.add(row);
				}

				row.setString("is_sku_uncmp", "y");
				firstRecRow.setString(this.getFirstRecRowKey(row), "y");
                // With the base compareCurSelectRow, which always returns false, findSelectRow
                // stays empty. A subclass that returns true gets the matching values merged into
                // one row that is put first.
                if (this.compareCurSelectRow(params, row)){
                    findSelectRow.addAll(row);
                }
			}
		}
        boolean setFirstRow = false;
        if(!findSelectRow.isEmpty()) {
		    recMnMtrlList.add(0, findSelectRow);
		    setFirstRow = true;
        }
        List<DataRowImpl> curRecMnMtrlList = new ArrayList<>();
        // Only single recommendations add the requested material's remaining lines before the
        // general tail.
        if(this.isRecommendTypeByOne(params)) {
			for (DataRowImpl row : mnMtrlList) {
  				if (firstRecRow.notExistsOrIsEmpty(this.getFirstRecRowKey(row))) {
					if(this.compareCurSelectRow(params, row)) {
						curRecMnMtrlList.add(row);
    					firstRecRow.setString(this.getFirstRecRowKey(row), "y");
						continue;
					}
					
                    if (row.getString("mtrl_code").equals(params.getString("mtrl_code"))
                            && row.getString("main_code").equals(params.getString("main_code"))) {
                            curRecMnMtrlList.add(row);
        					firstRecRow.setString(this.getFirstRecRowKey(row), "y");
                    }
    			}
			}
		}

        recMnMtrlList.addAll(curRecMnMtrlList);
        List<DataRowImpl> otherRecMnMtrlList = new ArrayList<>();
		// Remaining lines form the tail. A line whose mtrl_code equals its own main_code goes to
		// the front of the tail.
		for (DataRowImpl row : mnMtrlList) {
			if (firstRecRow.notExistsOrIsEmpty(this.getFirstRecRowKey(row))) {
				// 物料即主物料的，放在第一位
				if (row.getString("mtrl_code").equals(row.getString("main_code"))) {
                    otherRecMnMtrlList.add(0, row);
				} else {
                    otherRecMnMtrlList.add(row);
				}

				if (!setFirstRow && !findSelectRow.isEmpty()) {
                    if(this.compareCurSelectRow(params, row)) {
						findSelectRow.addAll(row);
					}
                    otherRecMnMtrlList.add(0, findSelectRow);
				}
			}
		}
        recMnMtrlList.addAll(otherRecMnMtrlList);
	}

	/**
	 * Override hook for marking the line the user is working on. The base never marks one.
	 */
	protected boolean compareCurSelectRow(DataRow params, DataRowImpl row) {
		return false;
	}
	
	/**
	 * Ranking used when main-material issue is restricted. Only lines of the requested mtrl_code
	 * take part, with unfinished ones (mn_qty above out_qty) first and marked is_sku_uncmp, then
	 * finished ones. Lines of other materials are never candidates here.
	 */
	public  void getRecMnMtrlListByIsPointMtrlNeed(DataRow params, List<DataRowImpl> mnMtrlList,
			List<DataRowImpl> recMnMtrlList) {
		this.getRecMnMtrlListByBase(params, mnMtrlList);

		DataRow firstRecRow = CaseSensitiveDataRowImpl.create();
		DataRowImpl findSelectRow = new DataRowImpl();
		// 找当前物料数量未完成的数据
		List<DataRowImpl> resultList = mnMtrlList.stream().filter(row -> {
			if (row.getString("mtrl_code").equals(params.getString("mtrl_code"))
					&& getNumberOrDefaultZero(row, "mn_qty").compareTo(row.getNumeric("out_qty")) > 0) {
				row.setString("is_sku_uncmp", "y");
				firstRecRow.setString(this.getFirstRecRowKey(row), "y");
                if (this.compareCurSelectRow(params, row)){
                    findSelectRow.addAll(row);
                }
				return true;
			}

			return false;
		}).collect(Collectors.toList());
        boolean setFirstRow = false;
        if(!findSelectRow.isEmpty()) {
            resultList.add(0, findSelectRow);
            setFirstRow = true;
        }

		// 找当前物料数量已完成的数据，放在后面
        List<DataRowImpl> otherRecMnMtrlList = new ArrayList<>();
        for (DataRowImpl row : mnMtrlList) {
            // Finished lines are those of the same material whose key the first pass did not
            // record. They go after the unfinished ones.
            if (row.getString("mtrl_code").equals(params.getString("mtrl_code")) && firstRecRow.notExistsOrIsEmpty(this.getFirstRecRowKey(row))) {
            	otherRecMnMtrlList.add(row);
				if (!setFirstRow && !findSelectRow.isEmpty()) {
					if(this.compareCurSelectRow(params, row)) {
						findSelectRow.addAll(row);
					}
					otherRecMnMtrlList.add(0, findSelectRow);
				}
            }
        }

        recMnMtrlList.addAll(resultList);
        recMnMtrlList.addAll(otherRecMnMtrlList);
	}

    /**
     * Identity of a candidate line, built by BsUtils.getKey from main_code, mtrl_code, sku_code
     * and lotno. It is used as the key of the firstRecRow set.
     */
    private String getFirstRecRowKey(DataRow row) {
        return BsUtils.getKey(row, new String[]{"main_code", "mtrl_code", "sku_code", "lotno"});
    }

	/**
	 * Copies only the non-blank order keys into the query parameters, fetches the LPNs already
	 * booked against the order for this material, and writes the resulting out_qty onto each line
	 * in place.
	 */
	public void getRecMnMtrlListByBase(DataRow params, List<DataRowImpl> mnMtrlList) {
		DataRow checkParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(params, checkParams,
				new String[] { "mn_code", "phase_code", "org_code", "main_code", "mtrl_code" });
		DataTable bsMnLpnTable = this.wmsMnMpCountService.getBsMnLpnInfo(checkParams);
		logger.debug("------RECOMMEND：获取主料下的当前物料的所有备料信息 - getBsMnLpnInfo ：{}", bsMnLpnTable.size());
		this.wmsMnMpCountService.setOutQtyInMnMtrlDtDataTableForMpBase(params, mnMtrlList, bsMnLpnTable);
	}

	/**
	 * List recommendation. The lock queue may answer with up to rec_list_size rows. Otherwise
	 * candidates are ranked as in recommendOne and gathered in two passes, first over unfinished
	 * lines and then over the other lines only if the first pass found nothing.
	 */
	protected void recommendListByMn(DataRow params) {
		logger.debug("------RECOMMEND：推荐列表20条 - recommendListByMn");
        DataTable dataTable = this.getLockQueueRecommendInfo(params, this.getRecListSize(params).intValue());
		if (dataTable.isNotEmpty()) {
			params.setObject(RESULT_KEY, dataTable);
			return;
		}

		List<DataRowImpl> mnMtrlSkuLotnoList = this.getMoMtrlSkuLotnoTable(params);
		if (mnMtrlSkuLotnoList == null || mnMtrlSkuLotnoList.isEmpty()) {
			params.setObject(RESULT_KEY, new DataTable());
			return;
		}

        if ("y".equals(this.getStringOrDefaultBlank(params, "is_rec_one_mtrl"))) {
            mnMtrlSkuLotnoList = mnMtrlSkuLotnoList.stream()
            .filter(row -> StringUtils.equals(row.getString("mtrl_code"), params.getString("mtrl_code")))
            .collect(Collectors.toList());
            if (mnMtrlSkuLotnoList == null || mnMtrlSkuLotnoList.isEmpty()) {
                params.setObject(RESULT_KEY, new DataTable());
                return;
            }

        }
		
		List<DataRowImpl> recMnMtrlList = new ArrayList<>();
		if (this.wmsStrategyService.isPointMtrlNeed(params)) {
			// 主物料领用限制
			this.getRecMnMtrlListByIsPointMtrlNeed(params, mnMtrlSkuLotnoList, recMnMtrlList);
		} else {
			// 主物料领用不限制
			this.getRecMnMtrlListByNotPointMtrlNeed(params, mnMtrlSkuLotnoList, recMnMtrlList);
		}
		recMnMtrlList = this.screenMtrlUserPower(params, recMnMtrlList);
		logger.debug("------RECOMMEND：推荐集合 - recMnMtrlList ：{}", recMnMtrlList);
		recMnMtrlList = recMnMtrlList.stream().distinct().collect(Collectors.toList());
		List<DataRowImpl> finalList = new ArrayList<>();
		List<ColumnAttribute> newAttrList = new ArrayList<>();
		this.getFianlList(finalList, true, recMnMtrlList, params, newAttrList);
		if (finalList.isEmpty()) {
			this.getFianlList(finalList, false, recMnMtrlList, params, newAttrList);
			if (finalList.isEmpty()) {
				params.setObject(RESULT_KEY, new DataTable());
			} else {
				// The lock-queue table, known to be empty here, is reused as the holder. Column
				// attributes come from the first non-empty stock table so the list has display
				// metadata.
				dataTable.clear();
				dataTable.addRows(finalList);
				newAttrList.forEach(dataTable::setColumnAttribute);
				params.setObject(RESULT_KEY, dataTable);
			}
		} else {
			dataTable.clear();
			dataTable.addRows(finalList);
			newAttrList.forEach(dataTable::setColumnAttribute);
			params.setObject(RESULT_KEY, dataTable);
		}
	}

	/**
	 * Tries candidates in order and stops after the first one whose stock, or fallback group, is
	 * non-empty. With isUnCmpSkuFirst true only lines marked is_sku_uncmp are tried; with false
	 * only unmarked lines are tried.
	 */
	private void getFianlList(List<DataRowImpl> finalList, boolean isUnCmpSkuFirst, List<DataRowImpl> recMnMtrlList,
			DataRow params, List<ColumnAttribute> newAttrList) {
		String curMtrlCode = "";
		DataRow existsRecLpnRow = CaseSensitiveDataRowImpl.create();
		for (DataRowImpl row : recMnMtrlList) {
			// A line whose tn_qty_s is present and not above zero is skipped. Example: tn_qty_s 0
			// is skipped, and a line without tn_qty_s is tried.
			if ((isUnCmpSkuFirst ? row.notExistsOrIsEmpty("is_sku_uncmp") : row.existsAndNotEmpty("is_sku_uncmp"))
					|| (row.existsAndNotNull("tn_qty_s") && row.getNumeric("tn_qty_s").compareTo(BigDecimal.ZERO) <= 0)) {
				continue;
			}

			if (StringUtils.isNotEmpty(curMtrlCode) && !curMtrlCode.equals(row.getString("mtrl_code"))) {
				break;
			}
			params.setString("mtrl_code", row.getString("mtrl_code"));
			params.setNull("sku_code", "lotno");
			params.setObject(this.getMoMtrlSkuLotnoRowKey(), row);
			// 循环调用获取库存数据
			DataTable curDataTable = this.recommendList(params);
			if (curDataTable.isEmpty()) {
				curDataTable = new DataTable();
				List<DataRowImpl> rmaList = new ArrayList<>();
				if (params.existsAndNotNull("rma_list")) {
					rmaList = params.getObject("rma_list", List.class);
					curDataTable.addRows(rmaList);
				}
				List<DataRowImpl> badList = new ArrayList<>();
				if (params.existsAndNotNull("bad_list")) {
					badList = params.getObject("bad_list", List.class);
					badList = badList.stream().sorted(Comparator.nullsLast(
							Comparator.comparing((DataRow dataRow) -> dataRow.getString("swh_dev_code"))))
							.collect(Collectors.toList());
					curDataTable.addRows(badList);
				}
				curDataTable.setTotalSize(curDataTable.size());
			}
			if (curDataTable.isNotEmpty()) {
				curDataTable.forEach(curRow -> {
					// existsRecLpnRow keeps each lpn_id only once within this pass.
					if (existsRecLpnRow.notExists(curRow.getString("lpn_id"))) {
						existsRecLpnRow.setString(curRow.getString("lpn_id"), "y");
						finalList.add(curRow);
					}
				});

				if (StringUtils.isEmpty(curMtrlCode)) {
					curMtrlCode = row.getString("mtrl_code");
				}
				if (newAttrList.isEmpty()) {
					newAttrList.addAll(curDataTable.getColumns());
				}
			}
			if (!finalList.isEmpty()) {
				break;
			}
		}
	}

	/**
	 * Core screening chain for one material. Each step narrows the list, and an empty list returns
	 * an empty table at once. Some steps return early with their own group: quality bad rows for a
	 * back order, or bulk rows. For types 3 and 4 some groups travel in params instead of the
	 * returned table.
	 */
	protected DataTable recommendList(DataRow params) {
		DataTable nullDataTable = new DataTable();

		// pack_qty is stored for the bulk test and mg_type for the lotno, FIFO, bonded and message
		// steps.
		DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
		params.setNumeric("pack_qty", bsMtrlRow.getNumeric("pack_qty"));
		params.setInt("mg_type", bsMtrlRow.getInt("mg_type"));

		// 取单据物料行或参数中的sku和批次
		this.setCheckMtrlAndSkuAndLotno(params);
		// 1. 按物料获取库存数据
		getBsMnStoreData(params);
		// Besides returning rows, getBsLpnStockData writes mo_type, prod_code and is_back_mo into
		// params. The rma, quality and exclusion steps below depend on these.
		DataTable initBsLpnStockTable = getBsLpnStockData(params);
		logger.debug("------RECOMMEND：获取库存信息 - getBsLpnStockData，条数{} ", initBsLpnStockTable.getTotalSize());
		if (initBsLpnStockTable.isEmpty()) {
			return nullDataTable;
		}

		// 数据结果获取后的再加工，
		DataTable bsLpnStockTable = this.getMpRecommendLpnStockTableForThird(params, initBsLpnStockTable);
		logger.debug("------RECOMMEND：获取库存信息 - wmsGetMpRecommendLpnStockTable，条数{} ",
				bsLpnStockTable.getTotalSize());
		if (initBsLpnStockTable.isEmpty()) {
			return nullDataTable;
		}

		// 取第三方给的子集集合
		List<DataRowImpl> oldBsLpnStocks = bsLpnStockTable.getRows();
		// 需要新建的，原始集合可能不能改动。
		List<DataRowImpl> bsLpnStocks = new ArrayList<>();
		// The screens build new lists, and copying keeps the interface table's own row list
		// untouched until the final clearRows.
		bsLpnStocks.addAll(oldBsLpnStocks);
		// 2.过滤盘点锁定数据。
		bsLpnStocks = this.screenTsLockData(params, bsLpnStocks);
		logger.debug("------RECOMMEND：获取库存信息 - 过滤盘点锁定数据 - screenTsLockData，条数{} ", bsLpnStocks.size());
		// 3.如果条数为0
		if (bsLpnStocks.isEmpty()) {
			return nullDataTable;
		}

		// 3.1.过滤SKU数据
		bsLpnStocks = screenSkuData(params, bsLpnStocks);
		if (bsLpnStocks == null || bsLpnStocks.isEmpty()) {
			return nullDataTable;
		}

		// 3.2.过滤批次（lotno）数据
		bsLpnStocks = screenLotnoData(params, bsLpnStocks);
		if (bsLpnStocks == null || bsLpnStocks.isEmpty()) {
			return nullDataTable;
		}

		// 3.3.过滤保税数据
		bsLpnStocks = screenBondedData(params, bsLpnStocks);
		if (bsLpnStocks == null || bsLpnStocks.isEmpty()) {
			return nullDataTable;
		}

		logger.debug("------RECOMMEND：获取库存信息 - 工单类型：" + columnMapHelper.getColumnValueName("mo_type", params.getInt("mo_type")));
		// 4.过滤返工工单客退编码
		bsLpnStocks = screenBackMoRmaCode(params, bsLpnStocks);
		logger.debug("------RECOMMEND：获取库存信息 - 过滤返工工单客退编码 - screenBackMoRmaCode，条数{} ",
				bsLpnStocks == null ? 0 : bsLpnStocks.size());

		if (bsLpnStocks == null || bsLpnStocks.isEmpty()) {
			return nullDataTable;
		}

		// For mo_type 1 with is_back_mo y, only the bad group is returned when
		// screenBadQltyStatData yields a list. A null answer means the chain continues.
		if (1 == params.getInt("mo_type") && this.isBackMo(params)) {
			// 5.获取不良品集合
			List<DataRowImpl> badBsLpnStocks = this.screenBadQltyStatData(params, bsLpnStocks);
			if (badBsLpnStocks != null) {
				logger.debug("------RECOMMEND：获取库存信息 - 获取不良品集合 - screenBadQltyStatData，不良品LPN条数{} ",
						badBsLpnStocks.size());
				bsLpnStockTable.clearRows();
				bsLpnStockTable.addRows(badBsLpnStocks);
				return bsLpnStockTable;
			}
		}

		// 6.根据工单类型过滤红牌、过期、不良品数据
		if ((1 == params.getInt("mo_type"))
				|| (2 == params.getInt("mo_type"))) {
			bsLpnStocks = this.screenAllRcAndOverDue(params, bsLpnStocks);
		}

		bsLpnStocks = this.screenRcData(params, bsLpnStocks);
		logger.debug("------RECOMMEND：获取库存信息 - 过滤红牌 - screenRcData，条数{} ", bsLpnStocks.size());

		// 8.过滤完红牌物料没有符合条件的库存数据
		if (bsLpnStocks.isEmpty()) {
			return nullDataTable;
		}

		// 9.过滤暴露超时数据
		bsLpnStocks = screenMsdOverDueData(params, bsLpnStocks);
		logger.debug("------RECOMMEND：获取库存信息 - 过滤暴露超时数据 - screenMsdOverDueData，条数{} ", bsLpnStocks.size());
		if (bsLpnStocks.isEmpty()) {
			return nullDataTable;
		}

		// 10.按传的仓库过滤
		if (this.isRecommendTypeByValid(params)) {
			if (params.existsAndNotEmpty("store_code")) {
				bsLpnStocks = bsLpnStocks.stream()
						.filter(row -> params.getString("store_code").equals(row.getString("store_code")))
						.collect(Collectors.toList());
			}
			// 按storesub_code也进行验证
			if (params.existsAndNotEmpty("storesub_code")) {
				bsLpnStocks = bsLpnStocks.stream()
						.filter(row -> params.getString("storesub_code").equals(row.getString("storesub_code")))
						.collect(Collectors.toList());
			}
			if (bsLpnStocks == null || bsLpnStocks.isEmpty()) {
				return nullDataTable;
			}
		}

		// 11.过滤掉散料
		List<DataRowImpl> bulkBsLpnStocks = this.screenBulkMtrlData(params, bsLpnStocks);
		if (bulkBsLpnStocks != null) {
			logger.debug("------RECOMMEND：获取库存信息 - 获取散料集合 - screenBulkMtrlData，散料LPN条数{} ", bulkBsLpnStocks.size());
			bsLpnStockTable.clearRows();
			bsLpnStockTable.addRows(bulkBsLpnStocks);
			return bsLpnStockTable;
		}
		
		// For types 3 and 4 FIFO runs only on other_list, the non-bulk rows. The bulk group
		// reaches the result through bulk_list in setReturnResultData.
		if (this.isRecommendTypeByTowerOrLs(params)) {
			List<DataRowImpl> bulkList = params.getObject("bulk_list", List.class);
			List<DataRowImpl> otherList = params.getObject("other_list", List.class);
			logger.debug("------RECOMMEND：获取库存信息 - 获取散料集合 - screenBulkMtrlData-(ByTowerOrLs)，散料LPN条数{} ", bulkList.size());
			bsLpnStocks = screenFifoDataByTowerOrLs(params, otherList);
		} else if (this.isRecommendTypeByCtu(params)) {
			List<DataRowImpl> bulkList = params.getObject("bulk_list", List.class);
			List<DataRowImpl> otherList = params.getObject("other_list", List.class);
			logger.debug("------RECOMMEND：获取库存信息 - 获取散料集合 - screenBulkMtrlData-(ByCtu)，散料LPN条数{} ", bulkList.size());
			bsLpnStocks = screenFifoDataByCtu(params, otherList);
		} else {
			logger.debug("------RECOMMEND：获取库存信息 - 获取散料集合 - screenBulkMtrlData，无散料，还原LPN条数{} ", bsLpnStocks.size());
			bsLpnStocks = screenFifoData(params, bsLpnStocks);
		}

		// 12.根据先进先出规则返回数据
		if (bsLpnStocks == null || bsLpnStocks.isEmpty()) {
			logger.debug("------RECOMMEND：获取库存信息 - 过滤数据FIFO规则 - screenFifoData，条数{} ", 0);
			return nullDataTable;
		}

		logger.debug("------RECOMMEND：获取库存信息 - 过滤数据FIFO规则 - screenFifoData，条数{} ", bsLpnStocks.size());
		// The final rows are put into the interface table so its column set is kept.
		bsLpnStockTable.clearRows();
		bsLpnStockTable.addRows(bsLpnStocks);

		return bsLpnStockTable;
	}

	/**
	 * Runs the interceptor inside checkCustomInterfaceCall and copies its rows into a new table.
	 */
	private DataTable getMpRecommendLpnStockTableForThird(DataRow params, DataTable bsLpnStockTable) {
		// 由第三方接口对库存数据再加工
		DataTable dataTable = new DataTable();
		this.checkHelper.checkCustomInterfaceCall(() -> {
			// 数据结果获取后的再加工，
			DataTable thirdDataTable = this.wmsServiceIntercept.wmsGetMpRecommendLpnStockTableApi(params, bsLpnStockTable);
			dataTable.addRows(thirdDataTable.getRows());
		});
		return dataTable;
	}

	/**
	 * Drops rows with is_rc y, rows whose exp_date is at or before the server time, and rows with
	 * qlty_stat 3. Example: exp_date equal to the server time is dropped. In validation mode, a
	 * scanned LPN that is not kept leads to a checkData call on bs_lpn_stock with a check code
	 * different from the usual one.
	 */
	public List<DataRowImpl> screenAllRcAndOverDue(DataRow params, List<DataRowImpl> bsLpnStocks) {
		List<DataRowImpl> list = bsLpnStocks.stream().filter(row -> {
			if ("y".equals(row.getString("is_rc"))) {
				return false;
			}

			if (row.existsAndNotEmpty("exp_date")
					&& row.getDate("exp_date").getTime() <= this.masterDaoHelper.getServerDateTime().getTime()) {
				return false;
			}

			if (3 == row.getInt("qlty_stat")) {
				return false;
			}

			return true;
		}).collect(Collectors.toList());

		if (this.isRecommendTypeByValid(params)) {
			if (!list.isEmpty()) {
				boolean hasMatch = list.stream()
						.anyMatch(row -> row.getString("lpn_id").equals(params.getString("lpn_id")));
				if (!hasMatch) {
					this.checkHelper.checkData("bs_lpn_stock", params, 1378684764161L);
				}
			} else {
				this.checkHelper.checkData("bs_lpn_stock", params, 1378684764161L);
			}
		}

		return list;
	}

	/**
	 * Each row falls into exactly one group, tested in this order: qlty_stat 3, then is_rc y, then
	 * expired, else good. The bad list is ordered bad, expired, is_rc, then part-rc matches taken
	 * from the good rows. It returns null when there is no bad row or for types 3 and 4, which
	 * store bad_list and other_list in params instead.
	 */
	public List<DataRowImpl> screenBadQltyStatData(DataRow params, List<DataRowImpl> bsLpnStocks) {
		List<DataRowImpl> badList = new ArrayList<>();
		List<DataRowImpl> goodList = new ArrayList<>();
		List<DataRowImpl> rcList = new ArrayList<>();
		List<DataRowImpl> overDueList = new ArrayList<>();

		DataRow badLpnRow = CaseSensitiveDataRowImpl.create();
		bsLpnStocks.forEach(row -> {
			if (3 == row.getInt("qlty_stat")) {
				badList.add(row);
				badLpnRow.setInt(row.getString("lpn_id"), RETURN_BY_BAD);
			} else if ("y".equals(row.getString("is_rc"))) {
				rcList.add(row);
				badLpnRow.setInt(row.getString("lpn_id"), RETURN_BY_RC);
			} else if (row.existsAndNotEmpty("exp_date")
					&& row.getDate("exp_date").getTime() <= this.masterDaoHelper.getServerDateTime().getTime()) {
				overDueList.add(row);
				badLpnRow.setInt(row.getString("lpn_id"), RETURN_BY_OVER_DUE);
			} else {
				goodList.add(row);
			}
		});

		badList.addAll(overDueList);
		badList.addAll(rcList);

		// not_screen_part_rc returns the first three groups without the part-rc lookup or any
		// validation.
		if (params.existsAndNotEmpty("not_screen_part_rc")) {
			return badList;
		}

		if (!goodList.isEmpty()) {
			DataRow excludeRow = this.getMtrlPartRcDataRow(params);
			// The lookup result is cached under rc_exclude_data so screenRcData can reuse it
			// instead of querying again. screenRcData removes the cache afterwards.
			if (params.notExists("rc_exclude_data")) {
				params.setObject("rc_exclude_data", excludeRow);
			}
			if (!excludeRow.isEmpty()) {
				List<DataRowImpl> rcLpnStockList = goodList.stream()
						.filter(row -> excludeRow.exists(row.getString("lpn_id"))).collect(Collectors.toList());
				for (DataRowImpl row : rcLpnStockList) {
					badLpnRow.setInt(row.getString("lpn_id"), RETURN_BY_RC);
				}
				// Part-rc rows are added to the bad list but are not taken out of goodList, so for
				// types 3 and 4 they also appear in other_list.
				badList.addAll(rcLpnStockList);
			}
		}

		if (this.isRecommendTypeByTowerOrLs(params) || this.isRecommendTypeByCtu(params)) {
			logger.debug("------RECOMMEND：获取库存信息 - 获取不良品集合 - screenBadQltyStatData，不良品LPN条数{} ", badList.size());
			params.setObject("bad_list", badList);
			params.setObject("other_list", goodList);
			return null;
		}

		if (badList.isEmpty()) {
			return null;
		}

		// In validation mode, scanning an LPN outside the bad list throws the message for the
		// first bad row's reason, naming both LPNs. When not_throw_exception is set, nothing is
		// thrown and the bad list is returned.
		if (this.isRecommendTypeByValid(params)) {
			boolean isExists = badList.stream().anyMatch(row -> row.getString("lpn_id").equals(params.getString("lpn_id")));
			if (!isExists) {
				String firstLpnId = badList.get(0).getString("lpn_id");
				DataRow lpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);
				if (params.notExistsOrIsEmpty("not_throw_exception")) {
					if (RETURN_BY_BAD == badLpnRow.getInt(firstLpnId)) {
						throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1201",
								getColumnCodeAndValForMgType(lpnStockRow, new String[] { "fifo_date", "lpn_qty" }),
								this.getColumnCodeAndValForMgType(badList.get(0),
										new String[] { "fifo_date", "lpn_qty" })));
					}
					if (RETURN_BY_RC == badLpnRow.getInt(firstLpnId)) {
						throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1264",
								getColumnCodeAndValForMgType(lpnStockRow, new String[] { "fifo_date", "lpn_qty" }),
								this.getColumnCodeAndValForMgType(badList.get(0),
										new String[] { "fifo_date", "lpn_qty" })));
					}
					if (RETURN_BY_OVER_DUE == badLpnRow.getInt(firstLpnId)) {
						throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1265",
								getColumnCodeAndValForMgType(lpnStockRow, new String[] { "fifo_date", "lpn_qty" }),
								this.getColumnCodeAndValForMgType(badList.get(0),
										new String[] { "fifo_date", "lpn_qty" })));
					}
				}
			}
		}
		return badList;
	}

	/**
	 * Applies only to mo_type 2. The order's rma codes come from bs_mo_rma, and recommend_type
	 * defaults to 2 when absent. With no order codes and no back-order flag, only stock without an
	 * rma_code is kept.
	 */
	public List<DataRowImpl> screenBackMoRmaCode(DataRow params, List<DataRowImpl> bsLpnStocks) {
		if (2 != params.getInt("mo_type")) {
			return bsLpnStocks;
		}

		int recommendType = params.existsAndNotNull("recommend_type") ? params.getInt("recommend_type")
				: 2;
		String rmaSql = "select rma_code from bs_mo_rma where mo_code =:mo_code and org_code =:org_code ";
		DataTable dataTable = this.masterDaoHelper.select(rmaSql, params);
		DataRow rmaCodeRow = CaseSensitiveDataRowImpl.create();
		if (dataTable.isNotEmpty()) {
			dataTable.forEach(row -> rmaCodeRow.setString(row.getString("rma_code"), "y"));
		} else {
			if (!this.isBackMo(params)) {
				return bsLpnStocks.stream().filter(row -> row.notExistsOrIsEmpty("rma_code"))
						.collect(Collectors.toList());
			}
		}

		// When the material is the order's product, a row needs an rma_code. Otherwise rows
		// without one pass. A row with an rma_code passes when it is in the order's code set; if
		// the set is empty, it passes only for the product material. Example: product material,
		// order code R1: R1 kept, R2 dropped, none dropped.
		List<DataRowImpl> newList = bsLpnStocks.stream().filter(row -> {
			if (params.getString("mtrl_code").equals(params.getString("prod_code"))) {
				if (row.notExistsOrIsEmpty("rma_code")) {
					return false;
				}
			} else {
				if (row.notExistsOrIsEmpty("rma_code")) {
					return true;
				}
			}

			if (rmaCodeRow.isEmpty()) {
				if (params.getString("mtrl_code").equals(params.getString("prod_code"))) {
					return true;
				}
				return false;
			}
			return rmaCodeRow.existsAndNotEmpty(row.getString("rma_code"));
		}).collect(Collectors.toList());

		List<DataRowImpl> rmaList = new ArrayList<>();
		List<DataRowImpl> noRmaList = new ArrayList<>();
		newList.forEach(row -> {
			if (row.existsAndNotEmpty("rma_code")) {
				rmaList.add(row);
			} else {
				noRmaList.add(row);
			}
		});
		// rma_list is always stored, even when empty, and only the rows without an rma_code are
		// returned to the chain. The branches below may replace rma_list and return null instead.
		params.setObject("rma_list", rmaList);
		if (!rmaList.isEmpty()) {
			// Validation against the rma group. A scan outside it always throws wms.msg.1256,
			// naming the first bad row if any, else the first rma row. not_throw_exception is set
			// first so the inner quality check does not throw its own message, and the flag stays
			// in params.
			if (5 == recommendType) {
				boolean isExistsInRmaLpn = rmaList.stream()
						.anyMatch(row -> row.getString("lpn_id").equals(params.getString("lpn_id")));
				DataRow lpnStockRow = this.checkHelper.checkData("bs_lpn_stock", params, 1L);
				if (!isExistsInRmaLpn) {
					params.setString("not_throw_exception", "y");
					List<DataRowImpl> badList = this.screenBadQltyStatData(params, rmaList);
					if (badList != null && !badList.isEmpty()) {
						throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1256",
								getColumnCodeAndValForMgType(lpnStockRow, new String[] { "fifo_date", "lpn_qty" }),
								getColumnCodeAndValForMgType(badList.get(0), new String[] { "fifo_date", "lpn_qty" })));
					}

					throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1256",
							getColumnCodeAndValForMgType(lpnStockRow, new String[] { "fifo_date", "lpn_qty" }),
							getColumnCodeAndValForMgType(rmaList.get(0), new String[] { "fifo_date", "lpn_qty" })));
				} else {
					// 扫描的LPN在客退集合中
					List<DataRowImpl> badList = this.screenBadQltyStatData(params, rmaList);
					if (badList != null && badList.size() > 0) {
						boolean isExists = badList.stream()
								.anyMatch(row -> row.getString("lpn_id").equals(params.getString("lpn_id")));
						if (!isExists) {
							throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1201",
									getColumnCodeAndValForMgType(lpnStockRow, new String[] { "fifo_date", "lpn_qty" }),
									getColumnCodeAndValForMgType(badList.get(0),
											new String[] { "fifo_date", "lpn_qty" })));
						}
					}
				}
				
				return null;
			}
			// For types 1 and 2, rma_list is narrowed to its bad subset when there is one, and the
			// chain ends with null.
			if (1 == recommendType
					|| 2 == recommendType) {
				List<DataRowImpl> badList = this.screenBadQltyStatData(params, rmaList);
				if (badList != null && !badList.isEmpty()) {
					params.setObject("rma_list", badList);
				} else {
					params.setObject("rma_list", rmaList);
				}
				return null;
			}
			
			// For the other types, bad_list is written by the quality check only for types 3 and
			// 4. rma_list then becomes bad rows followed by good rows, and bad_list is removed so
			// only the screens that follow refill it. For type 6 rma_list becomes an empty list.
			List<DataRowImpl> newRmaList = new ArrayList<>();
        	this.screenBadQltyStatData(params, rmaList);
        	if (params.existsAndNotNull("bad_list")) {
        		newRmaList.addAll(params.getObject("bad_list", List.class));
        		newRmaList.addAll(params.getObject("other_list", List.class));
        		params.remove("bad_list");
			}
           
            params.setObject("rma_list", newRmaList);
		}

		logger.debug("------RECOMMEND：获取库存信息 - 过滤返工工单客退编码 - rmaList，条数{} ",
				((List<DataRowImpl>) params.getObject("rma_list", List.class)).size());
		return noRmaList;
	}

	/**
	 * Override point for FIFO on CTU stock. The base uses the device-aware version.
	 */
	protected List<DataRowImpl> screenFifoDataByCtu(DataRow params, List<DataRowImpl> bsLpnStocks) {
		return this.screenFifoDataBySwhDev(params, bsLpnStocks);
	}
	
	/**
	 * Override point for FIFO on tower and shelf stock. The base uses the device-aware version.
	 */
	protected List<DataRowImpl> screenFifoDataByTowerOrLs(DataRow params, List<DataRowImpl> bsLpnStocks) {
		return this.screenFifoDataBySwhDev(params, bsLpnStocks);
	}

	/**
	 * FIFO for the device paths. Stock with mg_type 2 and orders with fl_rule 3 pass unchanged.
	 * For type 4 the input rows are grouped by storeloc_code into loc_ctu_mtrl_map before any
	 * filtering.
	 */
	private List<DataRowImpl> screenFifoDataBySwhDev(DataRow params, List<DataRowImpl> bsLpnStocks) {
		if (2 == params.getInt("mg_type")) {
			return bsLpnStocks;
		}

		DataRow wmsMnRow = params.getObject(BS_MO_ROW_KEY, DataRow.class);
		// 2.3.如果出库规则是不管控，则直接返回
		if (3 == wmsMnRow.getInt("fl_rule")) {
			return bsLpnStocks;
		}
		
		if (this.isRecommendTypeByCtu(params)) {
            Map<Object, List<DataRowImpl>> locCtuMtrlMap =  bsLpnStocks.stream().collect(Collectors.groupingBy(row ->(row.getString("storeloc_code"))));
            params.setObject("loc_ctu_mtrl_map", locCtuMtrlMap);
        }

		// 2.6.获取单据物料出库粒度
		int flDay = 0;
		if (params.existsAndNotNull(this.getMoMtrlSkuLotnoRowKey())) {
			DataRow mnMtrlRow = params.getObject(this.getMoMtrlSkuLotnoRowKey(), DataRow.class);
			if (mnMtrlRow.existsAndNotEmpty("fl_day")) {
				flDay = mnMtrlRow.getInt("fl_day");
			}
		}
		if (params.existsAndNotNull("fl_day")) {
			flDay = params.getInt("fl_day");
		}
		// A bs_mn_mtrl row for the main code ends the search even when its fl_day is 0. The
		// minimum over the order's material, and then over the order group's orders, is used only
		// when no such row exists.
		if (flDay == 0) {
			String sql = "select fl_day from bs_mn_mtrl where mn_code=:mn_code and org_code=:org_code and mtrl_code=:mtrl_code and main_code=:main_code";
			DataRow mnMtrlRow = this.masterDaoHelper.selectOne(sql, params);
			if (mnMtrlRow != null) {
				flDay = mnMtrlRow.getInt("fl_day");
			} else {
				sql = "select min(fl_day) fl_day from bs_mn_mtrl where mn_code=:mn_code and org_code=:org_code and mtrl_code=:mtrl_code";
				mnMtrlRow = this.masterDaoHelper.selectOne(sql, params);
				if (mnMtrlRow != null && mnMtrlRow.existsAndNotNull("fl_day")) {
					flDay = mnMtrlRow.getInt("fl_day");
				}
				if (flDay == 0 && wmsMnRow.existsAndNotEmpty("mo_grp")) {
					DataRow checkParams = DataRowImpl.create().setString("mo_grp", wmsMnRow.getString("mo_grp"));
					BsUtils.copyNotBlankValue(params, checkParams, new String[] { "org_code", "mtrl_code" });
					checkParams.setDate("before_date", wmsMnRow.getDate("created_date"));
					// The group query covers bs_mn_mtrl rows created from the group's earliest
					// order up to the server time shifted by CoreUtils.afterOfDay with 1.
					// before_date is set on the parameters but the SQL does not bind it.
					checkParams.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
					sql = "select min(fl_day) fl_day from bs_mn_mtrl where org_code=:org_code and mtrl_code=:mtrl_code\n"
							+ "and exists (\n" + "  select 1 from bs_mo where bs_mo.mo_code =bs_mn_mtrl.mn_code \n"
							+ "  and bs_mo.mo_grp =:mo_grp \n"
							+ "  and bs_mo.org_code =bs_mn_mtrl.org_code \n" + ")\n"
							+ "and created_date between (select min(created_date ) from bs_mo where org_code=:org_code and mo_grp =:mo_grp )  and :after_date\n";
					mnMtrlRow = this.masterDaoHelper.selectOne(sql, checkParams);
					if (mnMtrlRow != null && mnMtrlRow.existsAndNotNull("fl_day")) {
						flDay = mnMtrlRow.getInt("fl_day");
					}
				}
			}
		}
		
		String bsp123 = this.wmsStrategyService.getBsPrmNotControlFlRuleSwhDevTypeStrategy(params, null);
		logger.debug("------RECOMMEND：获取库存信息 - 过滤数据FIFO规则 - screenFifoDataBySwhDev，策略【不管控出库规则设备类型】：{} ", bsp123);

		List<DataRowImpl> subBsLpnStockList = new ArrayList<>();
		List<DataRowImpl> swhBsLpnStockList = new ArrayList<>();
		// Rows whose swh_dmd_type maps into the strategy list skip the FIFO rule and are appended
		// after its result. Rows with no swh_dmd_type, or a blank strategy, always go through
		// FIFO.
		if (StringUtils.isNotBlank(bsp123)) {
			bsLpnStocks.forEach(row -> {
				if (row.notExistsOrIsNull("swh_dmd_type")) {
					subBsLpnStockList.add(row);
				} else {
					if (this.includeInBsp123(bsp123, row.getInt("swh_dmd_type"))) {
						swhBsLpnStockList.add(row);
					}else {
						subBsLpnStockList.add(row);
					}
				}
			});
		} else {
			subBsLpnStockList.addAll(bsLpnStocks);
		}

		logger.debug("------RECOMMEND：获取库存信息 - 过滤数据FIFO规则 - screenFifoDataBySwhDev，otherList的个数：{} ", bsLpnStocks.size());
		logger.debug("------RECOMMEND：获取库存信息 - 过滤数据FIFO规则 - screenFifoDataBySwhDev，swhBsLpnStockList的个数：{} ",
				swhBsLpnStockList.size());
		logger.debug("------RECOMMEND：获取库存信息 - 过滤数据FIFO规则 - screenFifoDataBySwhDev，subBsLpnStockList的个数：{} ",
				subBsLpnStockList.size());

		logger.debug("------RECOMMEND：获取库存信息 - 过滤数据FIFO规则 - screenFifoDataBySwhDev，出库粒度：{} ", flDay);
		DataRow checkParams = DataRowImpl.create();
		checkParams.setObject("lpn_stock_list", subBsLpnStockList);
		checkParams.setInt("fl_day", flDay);
		checkParams.setInt("fl_rule", wmsMnRow.getInt("fl_rule"));
		// bsLpnStockService.screenFlRule applies fl_rule with the resolved fl_day to the
		// non-exempt rows only. The exempt device rows are appended to the list it returns.
		List<DataRowImpl> fifoList = this.bsLpnStockService.screenFlRule(checkParams);
		if (!swhBsLpnStockList.isEmpty()) {
			fifoList.addAll(swhBsLpnStockList);
		}

		return fifoList;
	}

	/**
	 * Plain FIFO: the same exemptions, granularity and split as the device version. It is also
	 * skipped when is_check_fifo is n, and it adds the scan check in validation mode.
	 */
	protected List<DataRowImpl> screenFifoData(DataRow params, List<DataRowImpl> bsLpnStocks) {
		
		if (params.existsAndNotEmpty("is_check_fifo") && "n".equals(params.getString("is_check_fifo"))) {
			return bsLpnStocks;
		}
		
		if (2 == params.getInt("mg_type")) {
			return bsLpnStocks;
		}

		DataRow wmsMnRow = params.getObject(BS_MO_ROW_KEY, DataRow.class);
		// 2.3.如果出库规则是不管控，则直接返回
		if (3 == wmsMnRow.getInt("fl_rule")) {
			return bsLpnStocks;
		}

		// 2.6.获取单据物料出库粒度
		int flDay = 0;
		if (params.existsAndNotNull(this.getMoMtrlSkuLotnoRowKey())) {
			DataRow mnMtrlRow = params.getObject(this.getMoMtrlSkuLotnoRowKey(), DataRow.class);
			if (mnMtrlRow.existsAndNotEmpty("fl_day")) {
				flDay = mnMtrlRow.getInt("fl_day");
			}
		}
		if (params.existsAndNotNull("fl_day")) {
			flDay = params.getInt("fl_day");
		}
		if (flDay == 0) {
			String sql = "select fl_day from bs_mn_mtrl where mn_code=:mn_code and org_code=:org_code and mtrl_code=:mtrl_code and main_code=:main_code";
			DataRow mnMtrlRow = this.masterDaoHelper.selectOne(sql, params);
			if (mnMtrlRow != null) {
				flDay = mnMtrlRow.getInt("fl_day");
			} else {
				sql = "select min(fl_day) fl_day from bs_mn_mtrl where mn_code=:mn_code and org_code=:org_code and mtrl_code=:mtrl_code";
				mnMtrlRow = this.masterDaoHelper.selectOne(sql, params);
				if (mnMtrlRow != null && mnMtrlRow.existsAndNotNull("fl_day")) {
					flDay = mnMtrlRow.getInt("fl_day");
				}
				if (flDay == 0 && wmsMnRow.existsAndNotEmpty("mo_grp")) {
					DataRow checkParams = DataRowImpl.create().setString("mo_grp", wmsMnRow.getString("mo_grp"));
					BsUtils.copyNotBlankValue(params, checkParams, new String[] { "org_code", "mtrl_code" });
					checkParams.setDate("before_date", wmsMnRow.getDate("created_date"));
					checkParams.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
					sql = "select min(fl_day) fl_day from bs_mn_mtrl where org_code=:org_code and mtrl_code=:mtrl_code\n"
							+ "and exists (\n" + "  select 1 from bs_mo where bs_mo.mo_code =bs_mn_mtrl.mn_code \n"
							+ "  and bs_mo.mo_grp =:mo_grp \n"
							+ "  and bs_mo.org_code =bs_mn_mtrl.org_code \n" + ")\n"
							+ "and created_date between (select min(created_date ) from bs_mo where org_code=:org_code and mo_grp =:mo_grp )  and :after_date\n";
					mnMtrlRow = this.masterDaoHelper.selectOne(sql, checkParams);
					if (mnMtrlRow != null && mnMtrlRow.existsAndNotNull("fl_day")) {
						flDay = mnMtrlRow.getInt("fl_day");
					}
				}
			}
		}
		
		String bsp123 = this.wmsStrategyService.getBsPrmNotControlFlRuleSwhDevTypeStrategy(params, null);
		logger.debug("------RECOMMEND：获取库存信息 - 过滤数据FIFO规则 - screenFifoData，策略【不管控出库规则设备类型】：{} ", bsp123);

		List<DataRowImpl> subBsLpnStockList = new ArrayList<>();
		List<DataRowImpl> swhBsLpnStockList = new ArrayList<>();
		if (StringUtils.isNotBlank(bsp123)) {
			bsLpnStocks.forEach(row -> {
				if (row.notExistsOrIsNull("swh_dmd_type")) {
					subBsLpnStockList.add(row);
				} else {
					if (this.includeInBsp123(bsp123, row.getInt("swh_dmd_type"))) {
						swhBsLpnStockList.add(row);
					} else {
						subBsLpnStockList.add(row);
					}
				}
			});
		} else {
			subBsLpnStockList.addAll(bsLpnStocks);
		}

		logger.debug("------RECOMMEND：获取库存信息 - 过滤数据FIFO规则 - screenFifoData，swhBsLpnStockList的个数：{} ",
				swhBsLpnStockList.size());
		logger.debug("------RECOMMEND：获取库存信息 - 过滤数据FIFO规则 - screenFifoData，subBsLpnStockList的个数：{} ",
				subBsLpnStockList.size());

		logger.debug("------RECOMMEND：获取库存信息 - 过滤数据FIFO规则 - screenFifoData，出库粒度：{} ", flDay);
		DataRow checkParams = DataRowImpl.create();
		checkParams.setObject("lpn_stock_list", subBsLpnStockList);
		checkParams.setInt("fl_day", flDay);
		checkParams.setInt("fl_rule", wmsMnRow.getInt("fl_rule"));
		List<DataRowImpl> fifoList = this.bsLpnStockService.screenFlRule(checkParams);
		if (!swhBsLpnStockList.isEmpty()) {
			fifoList.addAll(swhBsLpnStockList);
		}

		// A scan outside the FIFO result throws a message chosen by fl_rule 1 or 2, then by
		// mg_type 1, then by whether the first row's lpn is empty or equals its ext_lpn. The
		// message names that first row. Other fl_rule values do not throw.
		if (this.isRecommendTypeByValid(params)) {
			boolean countBool = fifoList.stream()
					.anyMatch(row -> row.getString("lpn_id").equals(params.getString("lpn_id")));
			if (!countBool) {
				DataRow oneRow = fifoList.get(0);
				if (1 == wmsMnRow.getInt("fl_rule")) {
					if (1 == params.getInt("mg_type")) {
						if (oneRow.notExistsOrIsEmpty("lpn")
								|| StringUtils.equals(oneRow.getString("lpn"), oneRow.getString("ext_lpn"))) {
							throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1253", oneRow.getString("lpn"),
									oneRow.getNumeric("lpn_qty"), this.formatHelper.formatDateTime(oneRow.getDate("fifo_date"))));
						} else {
							throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0464", this.messageHelper.getColumn("lpn"), oneRow.getString("lpn")));
						}
					} else {
						throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1331", this.checkHelper.getColumnNameAndValue(oneRow, new String[] { "lotno", "fifo_date" })));
					}
				} else if (2 == wmsMnRow.getInt("fl_rule")) {
					if (1 == params.getInt("mg_type")) {
						if (oneRow.notExistsOrIsEmpty("lpn")
								|| StringUtils.equals(oneRow.getString("lpn"), oneRow.getString("ext_lpn"))) {
							throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1254", oneRow.getString("lpn"),
									oneRow.getNumeric("lpn_qty"), this.formatHelper.formatDateTime(oneRow.getDate("fifo_date"))));
						} else {
							throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0465", this.messageHelper.getColumn("lpn"), oneRow.getString("lpn")));
						}
					} else {
						throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1332", this.checkHelper.getColumnNameAndValue(oneRow, new String[] { "lotno", "fifo_date" })));
					}
				}
			}
		}
		return fifoList;
	}

	/**
	 * Returning null means no bulk group, and the chain continues to FIFO. For types 3 and 4,
	 * bulk_list and other_list are always stored, with an empty bulk group when mg_type is not 1
	 * or the bulk range strategy is off.
	 */
	protected List<DataRowImpl> screenBulkMtrlData(DataRow params, List<DataRowImpl> bsLpnStocks) {
		if (params.existsAndNotEmpty("is_check_bulk") && "n".equals(params.getString("is_check_bulk"))) {
			return bsLpnStocks;
		}
		if (1 != params.getInt("mg_type")) {
            if (this.isRecommendTypeByTowerOrLs(params) || this.isRecommendTypeByCtu(params)) {
                List<DataRowImpl> bulkList = new ArrayList<>();
                params.setObject("bulk_list", bulkList);
                params.setObject("other_list", bsLpnStocks);
            }

			return null;
		}
		boolean hasMnValue = this.hasMnValueByBulkStrategy(params);
		if (!hasMnValue) {
            if (this.isRecommendTypeByTowerOrLs(params) || this.isRecommendTypeByCtu(params)) {
                List<DataRowImpl> bulkList = new ArrayList<>();
                params.setObject("bulk_list", bulkList);
                params.setObject("other_list", bsLpnStocks);
            }
            return null;
        }
		
		String bsp123 = this.wmsStrategyService.getBsPrmNotControlFlRuleSwhDevTypeStrategy(params, null);
		logger.debug("------RECOMMEND：获取库存信息 - 过滤散料 - screenBulkMtrlData，策略【不管控出库规则设备类型】：{} ", bsp123);

		List<DataRowImpl> subBsLpnStockList = new ArrayList<>();
		List<DataRowImpl> swhBsLpnStockList = new ArrayList<>();
		if (StringUtils.isNotBlank(bsp123)) {
			bsLpnStocks.forEach(row -> {
				if (row.notExistsOrIsNull("swh_dmd_type")) {
					subBsLpnStockList.add(row);
				} else {
					if (this.includeInBsp123(bsp123, row.getInt("swh_dmd_type"))) {
						swhBsLpnStockList.add(row);
					}else {
						subBsLpnStockList.add(row);
					}
				}
			});
		} else {
			subBsLpnStockList.addAll(bsLpnStocks);
		}

		logger.debug("------RECOMMEND：获取库存信息 - 过滤散料 - screenBulkMtrlData，swhBsLpnStockList的个数：{} ", swhBsLpnStockList.size());
		logger.debug("------RECOMMEND：获取库存信息 - 过滤散料 - screenBulkMtrlData，subBsLpnStockList的个数：{} ", subBsLpnStockList.size());

		List<DataRowImpl> bulkList = new ArrayList<>();
		List<DataRowImpl> otherList = new ArrayList<>();

		// A row counts as bulk when bsLpnStockService.isBulkMtrl decides so from the bsp061
		// strategy, the material pack_qty and the row's lpn_qty and init_lqty. Exempt device rows
		// are not tested.
		int bsp061 = this.wmsStrategyService.getBsPrmBulkMtrlDefineStrategy(params, null);
		subBsLpnStockList.forEach(row -> {

			DataRow checkParams = DataRowImpl.create();
			checkParams.setInt("bsp061", bsp061);
			checkParams.setNumeric("pack_qty", params.getNumeric("pack_qty"));
			checkParams.setNumeric("lpn_qty", row.getNumeric("lpn_qty"));
			checkParams.setNumeric("init_lqty", row.getNumeric("init_lqty"));
			if (this.bsLpnStockService.isBulkMtrl(checkParams)) {
				bulkList.add(row);
			} else {
				otherList.add(row);
			}
		});

		// Types 3 and 4 hand the three groups over in params and return null, so recommendList
		// then runs FIFO on other_list.
		if (this.isRecommendTypeByTowerOrLs(params) || this.isRecommendTypeByCtu(params)) {
			params.setObject("bulk_list", bulkList);
			params.setObject("swh_list", swhBsLpnStockList);
			params.setObject("other_list", otherList);
			return null;
		}

		if (bulkList.isEmpty()) {
			return null;
		}

		// Exempt device rows go after the bulk rows. In validation mode the scanned LPN must be
		// among them, and otherwise the message depends on whether the first row's lpn is empty or
		// equals its ext_lpn.
		if (!swhBsLpnStockList.isEmpty()) {
			bulkList.addAll(swhBsLpnStockList);
		}

		if (this.isRecommendTypeByValid(params)) {
			boolean countBool = bulkList.stream()
					.anyMatch(row -> row.getString("lpn_id").equals(params.getString("lpn_id")));
			if (!countBool) {
				DataRow oneRow = bulkList.get(0);
				if (oneRow.notExistsOrIsEmpty("lpn")
						|| StringUtils.equals(oneRow.getString("lpn"), oneRow.getString("ext_lpn"))) {
					throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1252", oneRow.getString("lpn"),
							oneRow.getNumeric("lpn_qty"), this.formatHelper.formatDateTime(oneRow.getDate("fifo_date"))));
				} else {
					throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0463", oneRow.getString("lpn")));
				}
			}
		}

		return bulkList;
	}

	/**
	 * Maps each strategy element to one swh_dmd_type: 1 to 0, 2 to 1, 4 to 2, 5 to 3, 6 to 4 and 7
	 * to 5. Example: a strategy holding 2 and 4 exempts types 1 and 2. An element 3 exempts
	 * nothing.
	 */
	private boolean includeInBsp123(String bsp123, int swhDmdType) {
		if (BsUtils.includeElement(bsp123, new Object[] { 1 })) {
			if (0 == swhDmdType) {
				return true;
			}
		}
		if (BsUtils.includeElement(bsp123, new Object[] { 7 })) {
			if (5 == swhDmdType) {
				return true;
			}
		}
		
		if (BsUtils.includeElement(bsp123, new Object[] { 2 })) {
			if (1 == swhDmdType) {
				return true;
			}
		}

		if (BsUtils.includeElement(bsp123, new Object[] { 6 })) {
			if (4 == swhDmdType) {
				return true;
			}
		}

		if (BsUtils.includeElement(bsp123, new Object[] { 4 })) {
			if (2 == swhDmdType) {
				return true;
			}
		}

		if (BsUtils.includeElement(bsp123, new Object[] { 5 })) {
			if (3 == swhDmdType) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Bulk screening is on only when the phase strategy value includes element 1.
	 */
	private boolean hasMnValueByBulkStrategy(DataRow params) {
		String wmsp0001 = this.wmsStrategyService.getPhasePrmFirstBulkMtrlOutRangeStrategy(params, null, null);
		return BsUtils.includeElement(wmsp0001, new Object[] { 1 });
	}

	/**
	 * wmsp0002 0 turns the bonded screen off. Otherwise the kept stock has the same is_bonded as
	 * the order. With 1 the match is strict, and a scan outside it throws 0923 or 0922 by the
	 * scanned store's flag. Other values fall back to all stock when nothing matches.
	 */
	protected List<DataRowImpl> screenBondedData(DataRow params, List<DataRowImpl> bsLpnStocks) {

		int wmsp0002 = this.wmsStrategyService.getAllBondedMtrlOutModelStrategy(params, null, null);
		if (wmsp0002 == 0) {
			return bsLpnStocks;
		}

		DataRow wmsMnRow = params.getObject(BS_MO_ROW_KEY, DataRow.class);
		String isBonded = wmsMnRow.getString("is_bonded");
		logger.debug("------RECOMMEND：获取库存信息 - 过滤保税数据前 - screenBondedData，条数{}，isBonded：{} ", bsLpnStocks.size(),
				isBonded);
		List<DataRowImpl> newBsLpnStocks = bsLpnStocks.stream()
				.filter(row -> isBonded.equals(row.getString("is_bonded"))).collect(Collectors.toList());
		logger.debug("------RECOMMEND：获取库存信息 - 过滤保税数据后 - screenBondedData，条数{}，isBonded：{} ",
				newBsLpnStocks.size(), isBonded);
		if (wmsp0002 == 1) {
			if (this.isRecommendTypeByValid(params)) {
				boolean countBool = newBsLpnStocks.stream()
						.anyMatch(row -> row.getString("lpn_id").equals(params.getString("lpn_id")));
				if (!countBool) {
					DataRow lpnStockDto = params.getObject("bs_lpn_stock", DataRow.class);
					DataRow drBsStore = this.checkHelper.checkData("bs_store", lpnStockDto, 1L);
					if ("y".equals(drBsStore.getString("is_bonded"))) {
						throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0923", this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockDto),
								this.getLpnOrMtrlOrLotno(lpnStockDto), lpnStockDto.getString("store_code")));
					} else {
						throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0922", this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockDto),
								this.getLpnOrMtrlOrLotno(lpnStockDto), lpnStockDto.getString("store_code")));
					}
				}
			}

			return newBsLpnStocks;
		} else {
			if (newBsLpnStocks == null || newBsLpnStocks.isEmpty()) {
				logger.debug("------RECOMMEND：获取库存信息 - 过滤保税数据后 - screenBondedData - 还原库存集合 - 条数{} ", bsLpnStocks.size());
				return bsLpnStocks;
			}

			// In the soft mode a scan outside the matching rows throws. The message depends on the
			// order's is_bonded flag and on mg_type 1, and it names the first matching row's lpn
			// or store_code.
			if (this.isRecommendTypeByValid(params)) {
				boolean countBool = newBsLpnStocks.stream()
						.anyMatch(row -> row.getString("lpn_id").equals(params.getString("lpn_id")));
				if (!countBool) {
					if ("y".equals(isBonded)) {
						 
						if (this.isMgTypeForLpn(params)) {
							throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0925", newBsLpnStocks.get(0).getString("lpn")));
						} else {
							throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1329", newBsLpnStocks.get(0).getString("store_code")));
						}
						
					} else {
						
						if (this.isMgTypeForLpn(params)) {
							throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0924", newBsLpnStocks.get(0).getString("lpn")));
						} else {
							throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1328", newBsLpnStocks.get(0).getString("store_code")));
						}
						
					}
				}
			}

			return newBsLpnStocks;
		}
	}
	
	/**
	 * mg_type 1 picks the LPN-based wording in the bonded messages.
	 */
	private boolean isMgTypeForLpn(DataRow params) {
		return 1 == params.getInt("mg_type");
	}

	/**
	 * Lotno screen. mg_type 2 also removes lotno from params. bsp131 3 skips the screen, and 1
	 * keeps only the exact lotno, which may leave nothing. Other values keep all stock when
	 * nothing matches, and in validation mode the scanned LPN must be among the matches.
	 */
	protected List<DataRowImpl> screenLotnoData(DataRow params, List<DataRowImpl> bsLpnStocks) {
		if (2 == params.getInt("mg_type")) {
			// 清除无效的批次值
			params.remove("lotno");
			return bsLpnStocks;
		}
		if (params.notExistsOrIsEmpty("lotno")) {
			return bsLpnStocks;
		}

		int bsp131 = this.wmsStrategyService.getBsPrmLotnoControlModelStrategy(params, null);
		if (3 == bsp131) {
			return bsLpnStocks;
		}

		String lotno = params.getString("lotno");
		logger.debug("------RECOMMEND：获取库存信息 - 过滤批次（lotno）数据前 - screenLotnoData，条数{}，LOTNO：{} ", bsLpnStocks.size(),
				lotno);
		List<DataRowImpl> newBsLpnStocks = bsLpnStocks.stream().filter(row -> lotno.equals(row.getString("lotno")))
				.collect(Collectors.toList());
		logger.debug("------RECOMMEND：获取库存信息 - 过滤批次（lotno）数据后 - screenLotnoData，条数{}，LOTNO：{} ",
				newBsLpnStocks.size(), lotno);
		if (1 == bsp131) {
			return newBsLpnStocks;
		}

		if (newBsLpnStocks == null || newBsLpnStocks.isEmpty()) {
			logger.debug("------RECOMMEND：获取库存信息 - 过滤批次（lotno）数据后 - screenLotnoData - 还原库存集合 - 条数{} ", bsLpnStocks.size());
			return bsLpnStocks;
		}

		if (this.isRecommendTypeByValid(params)) {
			boolean countBool = newBsLpnStocks.stream()
					.anyMatch(row -> row.getString("lpn_id").equals(params.getString("lpn_id")));
			if (!countBool) {
				throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0921",  
						newBsLpnStocks.get(0).getString("lpn")));
			}
		}

		return newBsLpnStocks;
	}

	/**
	 * When the line or material uses SKUs, no SKU is set and the order's include_pos is 1, only
	 * stock without a sku_code is kept; strategy value 2 keeps everything instead. Without a
	 * required SKU, stock is matched to sku_code by equality or by substitution, and optionally by
	 * LED supplier.
	 */
	private List<DataRowImpl> screenSkuData(DataRow params, List<DataRowImpl> bsLpnStocks) {
	    DataRow bsMoRow = params.getObject(BS_MO_ROW_KEY, DataRow.class);

		String isUseSku = "";
		String isLed = "";
		if (params.existsAndNotNull(this.getMoMtrlSkuLotnoRowKey())) {
			DataRow mnMtrlRow = params.getObject(this.getMoMtrlSkuLotnoRowKey(), DataRow.class);
			if (mnMtrlRow.existsAndNotEmpty("is_use_sku")) {
				isUseSku = mnMtrlRow.getString("is_use_sku");
			} else {
				DataRow selParams = DataRowImpl.create();
				selParams.setString("org_code", params.getString("org_code"));
				selParams.setString("mtrl_code", params.getString("mtrl_code"));
				DataRow bsMtrlRow = this.checkHelper.checkData("bs_mtrl", selParams, 1L);
				isUseSku = bsMtrlRow.getString("is_use_sku");
				isLed = bsMtrlRow.getString("is_led");
			}

			if ("y".equals(isUseSku) && (mnMtrlRow.notExistsOrIsEmpty("sku_code"))
					&& 1 == bsMoRow.getInt("include_pos")) {
				// 如果SKU是必用
				int mesp0121 = this.wmsStrategyService.getPhasePrmMtrlMnOptsSkuControlModelStrategy(params, null, null);
				if (2 == mesp0121) {
					return bsLpnStocks;
				}
				logger.debug("------RECOMMEND：获取库存信息 - 过滤SKU = null数据前 - screenSkuData，条数{}", bsLpnStocks.size());
				List<DataRowImpl> newBsLpnStocks = bsLpnStocks.stream().filter(row -> row.notExistsOrIsEmpty("sku_code"))
						.collect(Collectors.toList());
				logger.debug("------RECOMMEND：获取库存信息 - 过滤SKU = null数据后 - screenSkuData，条数{}", newBsLpnStocks.size());
				return newBsLpnStocks;
			}
		} else {
			DataRow selParams = DataRowImpl.create();
			selParams.setString("org_code", params.getString("org_code"));
			selParams.setString("mtrl_code", params.getString("mtrl_code"));
			DataRow bsMtrlRow = this.checkHelper.checkData("bs_mtrl", selParams, 1L);
			isUseSku = bsMtrlRow.getString("is_use_sku");
			isLed = bsMtrlRow.getString("is_led");
			if ("y".equals(isUseSku) && (params.notExistsOrIsEmpty("sku_code"))
					&& 1 == bsMoRow.getInt("include_pos")) {
				// 如果SKU是必用
				int mesp0121 = this.wmsStrategyService.getPhasePrmMtrlMnOptsSkuControlModelStrategy(params, null, null);
				if (2 == mesp0121) {
					return bsLpnStocks;
				}
				logger.debug("------RECOMMEND：获取库存信息 - 过滤SKU = null数据前 - screenSkuData，条数{}", bsLpnStocks.size());
				List<DataRowImpl> newBsLpnStocks = bsLpnStocks.stream().filter(row -> row.notExistsOrIsEmpty("sku_code"))
						.collect(Collectors.toList());
				logger.debug("------RECOMMEND：获取库存信息 - 过滤SKU = null数据后 - screenSkuData，条数{}", newBsLpnStocks.size());
				return newBsLpnStocks;
			}
		}

		// An empty SKU on a SKU-managed material skips the check unless the subclass turns on the
		// same-SKU rule.
		if (params.notExistsOrIsEmpty("sku_code") && "y".equals(isUseSku) && !this.isControlSkuSame()) {
			// 物料sku一致性验证: 当前物料这个是否启用
			return bsLpnStocks;
		}

		if (StringUtils.isBlank(isLed)) {
			DataRow selParams = DataRowImpl.create();
			selParams.setString("org_code", params.getString("org_code"));
			selParams.setString("mtrl_code", params.getString("mtrl_code"));
			DataRow bsMtrlRow = this.checkHelper.checkData("bs_mtrl", selParams, 1L);
			isLed = bsMtrlRow.getString("is_led");
		}

		int bsp024 = this.wmsStrategyService.getBsPrmLedSupControlModelStrategy(params, null);

		String compareSupCode = this.getLedSkuCodeSup(params);
		// The supplier must also match only when a supplier was found, the material is_led is y
		// and bsp024 is 1.
		boolean isCheckLedSup = StringUtils.isNotBlank(compareSupCode) && "y".equals(isLed)
				&& 1 == bsp024;

		String skuCode = params.getString("sku_code");
		DataRow skuParams = DataRowImpl.create();
		skuParams.setString("org_code", params.getString("org_code"));
		skuParams.setString("to_sku_code", params.getString("sku_code"));
		skuParams.setString("mtrl_code", params.getString("mtrl_code"));

		DataRow existsCheckRow = CaseSensitiveDataRowImpl.create();

		logger.debug("------RECOMMEND：获取库存信息 - 过滤SKU数据前 - screenSkuData，条数{}，SKU：{} ", bsLpnStocks.size(), skuCode);
		if (isCheckLedSup) {
			logger.debug("------RECOMMEND：同时过滤供应商 - screenSkuData，供应商编码：{} ", compareSupCode);
		}

		List<DataRowImpl> newBsLpnStocks = bsLpnStocks.stream().filter(row -> {
			skuParams.setString("src_sku_code", row.getString("sku_code"));
			boolean canUseSku = false;
			String skuCodeKey = DataRowUtils.getStringOrDef(row, "sku_code", "-");
			// Results are cached per stock SKU, with rows missing a SKU sharing the key -, so each
			// distinct SKU is checked once. Example: 50 rows with two SKUs make at most two
			// canUseLpnSku calls.
			if (existsCheckRow.existsAndNotEmpty(skuCodeKey)) {
				canUseSku = "y".equals(existsCheckRow.getString(skuCodeKey));
			} else {
				if (this.isControlSkuSame()) {
					// 只能走一致的sku code
					canUseSku = 
							StringUtils.equals(skuParams.getString("to_sku_code"), 
							skuParams.getString("src_sku_code"));
				} else {
					// 判断库存sku能否替代单据sku
					canUseSku = this.wmsMnMpCountService.canUseLpnSku(skuParams, skuParams);
				}
				existsCheckRow.setString(skuCodeKey, canUseSku ? "y" : "n");
			}

			if (canUseSku) {
				if (isCheckLedSup) {
					if (compareSupCode.equals(row.getString("sup_code"))) {
						return true;
					}
					return false;
				}
				return true;
			}

			return false;
		}).collect(Collectors.toList());

		logger.debug("------RECOMMEND：获取库存信息 - 过滤SKU数据后 - screenSkuData，条数{}，SKU：{} ", newBsLpnStocks.size(), skuCode);
		return newBsLpnStocks;
	}

	/**
	 * Override hook. true allows only stock whose SKU equals the required one; the base false asks
	 * wmsMnMpCountService whether a stock SKU may replace it.
	 */
	protected boolean isControlSkuSame() {
		return false;
	}

	/**
	 * Only looked up when params has a sku_code. If the current line has a sup_code key, that
	 * value is used even when empty, which turns the supplier check off. Otherwise led_sup_code
	 * from params is used, then bs_mn_opts for the order, or an empty string.
	 */
	private String getLedSkuCodeSup(DataRow params) {
		if (params.existsAndNotEmpty("sku_code")) {
			if (params.existsAndNotNull(this.getMoMtrlSkuLotnoRowKey())) {
				DataRow mnMtrlRow = params.getObject(this.getMoMtrlSkuLotnoRowKey(), DataRow.class);
				if (mnMtrlRow.exists("sup_code")) {
					return mnMtrlRow.getString("sup_code");
				}
			}

			if (params.exists("led_sup_code")) {
				return params.getString("led_sup_code");
			}

			if (params.existsAndNotEmpty("mo_code")) {
				// 从单据备选料中取供应商
				StringBuilder query = new StringBuilder();
				query.append("select sup_code from bs_mn_opts\n");
				query.append("where org_code=:org_code and mn_code=:mo_code\n");
				query.append("and sku_code=:sku_code and mtrl_code=:mtrl_code\n");
				query.append("and exists (\n");
				query.append("  select 1 from bs_mn_mtrl \n");
				query.append("  where bs_mn_mtrl.org_code =bs_mn_opts.org_code \n");
				query.append("  and bs_mn_mtrl.mtrl_code =bs_mn_opts.mtrl_code\n");
				query.append("  and bs_mn_mtrl.seq =bs_mn_opts.seq\n");
				if (params.existsAndNotEmpty("main_code")) {
					query.append("  and bs_mn_mtrl.main_code =:main_code \n");
				} else {
					if (params.existsAndNotNull(this.getMoMtrlSkuLotnoRowKey())) {
						DataRow mnMtrlRow = params.getObject(this.getMoMtrlSkuLotnoRowKey(), DataRow.class);
						if (mnMtrlRow.existsAndNotEmpty("main_code")) {
							query.append("  and bs_mn_mtrl.main_code =:main_code \n");
						}
					}
				}
				query.append(")\n");

				DataRow oneRow = this.masterDaoHelper.selectOne(query.toString(), params);
				if (oneRow != null) {
					return oneRow.getString("sup_code");
				}
			}
		}

		return "";
	}

	/**
	 * Exposure screen, skipped when is_check_msd is n. LPNs reported overdue by
	 * wmsMsdManageService are removed, and then those listed by getReviewTimesOverLpnData. A
	 * scanned LPN in either set throws wms.msg.0374 or bs.msg.0483.
	 */
	public List<DataRowImpl> screenMsdOverDueData(DataRow params, List<DataRowImpl> bsLpnStocks) {
		if (params.existsAndNotEmpty("is_check_msd") && "n".equals(params.getString("is_check_msd"))) {
			return bsLpnStocks;
		}

		DataRow rcCheckParams = DataRowImpl.create();
		rcCheckParams.setString("aorg_code", params.getString("org_code"));
		if (params.exists("amtrl_codes")) {
			rcCheckParams.setObject("amtrl_codes", params.getObject("amtrl_codes"));
		} else {
			String mtrlCode = params.getString("mtrl_code");
			rcCheckParams.setObject("amtrl_codes", Arrays.asList(new String[] { mtrlCode }));
		}

		rcCheckParams.setString("a_get_over_flg", "y");
		DataTable overDueList = this.wmsMsdManageService.wmsGetMsdOverDueLpnDataSet(rcCheckParams);
		// No overdue LPNs: only the review-times check runs, and it checks the full input list.
		if (overDueList.isEmpty()) {
			DataTable overDataTable = this.bsLpnStockService.getReviewTimesOverLpnData(rcCheckParams, bsLpnStocks);
			if (overDataTable.isEmpty()) {
				return bsLpnStocks;
			}
			DataRow excludeRow = CaseSensitiveDataRowImpl.create();
			overDataTable.forEach(row -> excludeRow.setString(row.getString("lpn_id"), "y"));
			if (this.isRecommendTypeByValid(params)) {
				if (excludeRow.existsAndNotEmpty(params.getString("lpn_id"))) {
					DataRow lpnStockDto = params.getObject("bs_lpn_stock", DataRow.class);
					throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0483", this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockDto),
							this.getLpnOrMtrlOrLotno(lpnStockDto)));
				}
			}

			List<DataRowImpl> newBsLpnStocks = bsLpnStocks.stream()
					.filter(row -> excludeRow.notExists(row.getString("lpn_id"))).collect(Collectors.toList());
			return newBsLpnStocks;
		}

		DataRow excludeRow = CaseSensitiveDataRowImpl.create();
		overDueList.forEach(row -> excludeRow.setString(row.getString("lpn_id"), "y"));
		if (this.isRecommendTypeByValid(params)) {
			if (excludeRow.existsAndNotEmpty(params.getString("lpn_id"))) {
				DataRow lpnStockDto = params.getObject("bs_lpn_stock", DataRow.class);
				throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0374", lpnStockDto.getString("lpn")));
			}
		}

		List<DataRowImpl> newBsLpnStocks = bsLpnStocks.stream()
				.filter(row -> excludeRow.notExists(row.getString("lpn_id"))).collect(Collectors.toList());

		// 过滤复检超期数据
		DataTable overDataTable = this.bsLpnStockService.getReviewTimesOverLpnData(rcCheckParams, newBsLpnStocks);
		if (overDataTable.isEmpty()) {
			return newBsLpnStocks;
		}

		overDataTable.forEach(row -> excludeRow.setString(row.getString("lpn_id"), "y"));
		if (this.isRecommendTypeByValid(params)) {
			if (excludeRow.existsAndNotEmpty(params.getString("lpn_id"))) {
				DataRow lpnStockDto = params.getObject("bs_lpn_stock", DataRow.class);
				throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0483", this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockDto), this.getLpnOrMtrlOrLotno(lpnStockDto)));
			}
		}

		// The exclusion row now holds both sets, so filtering the original input drops overdue and
		// review-over LPNs together.
		newBsLpnStocks = bsLpnStocks.stream().filter(row -> excludeRow.notExists(row.getString("lpn_id")))
				.collect(Collectors.toList());

		return newBsLpnStocks;
	}

	/**
	 * Runs once per params. A caller store_code wins over the order's stores. If the order has no
	 * bs_mn_store rows the key stays absent, so the query runs again on the next call.
	 */
	public void getBsMnStoreData(DataRow params) {
		if (params.exists(MN_STORE_CODE_KEY)) {
			return;
		}

		if (params.existsAndNotEmpty("store_code")) {
			params.setObject(MN_STORE_CODE_KEY, Arrays.asList(new String[] { params.getString("store_code") }));
			return;
		}

		String sql = this.getBsMnStoreDataQuerySql(params);
		DataTable dataTable = this.masterDaoHelper.select(sql, params);
		logger.debug("------RECOMMEND：获取单据仓库信息 - getBsMnStoreData，条数{} ", dataTable.getTotalSize());
		if (dataTable.isNotEmpty()) {
			List<String> storeCodes = dataTable.stream().map(row -> row.getString("store_code")).distinct()
					.collect(Collectors.toList());
			params.setObject(MN_STORE_CODE_KEY, storeCodes);
		}
	}
	
	/**
	 * Override to change where the order's store codes are read from. The SQL must return a
	 * store_code column and may bind :mn_code and :org_code.
	 */
	protected String getBsMnStoreDataQuerySql(DataRow params) {
		return "select store_code from bs_mn_store where mn_code=:mn_code and org_code=:org_code";
	}

	/**
	 * Lock screen, skipped when is_check_ts_lock is n. LPNs reported by getLpnLockDataSetForBl for
	 * the org, the materials and the cached order stores are removed by lpn_id.
	 */
	public List<DataRowImpl> screenTsLockData(DataRow params, List<DataRowImpl> bsLpnStocks) {
		if (params.existsAndNotEmpty("is_check_ts_lock") && "n".equals(params.getString("is_check_ts_lock"))) {
			return bsLpnStocks;
		}

		DataRow rcCheckParams = DataRowImpl.create();
		rcCheckParams.setString("aorg_code", params.getString("org_code"));
		if (params.exists("amtrl_codes")) {
			rcCheckParams.setObject("amtrl_codes", params.getObject("amtrl_codes"));
		} else {
			String mtrlCode = params.getString("mtrl_code");
			rcCheckParams.setObject("amtrl_codes", Arrays.asList(new String[] { mtrlCode }));
		}
		
		if (params.existsAndNotNull(MN_STORE_CODE_KEY)) {
			rcCheckParams.setObject("astore_codes", params.getObject(MN_STORE_CODE_KEY));
		}

		DataTable dataTable = this.wmsTsHdCustomService.getLpnLockDataSetForBl(rcCheckParams);
		if (dataTable == null || dataTable.isEmpty()) {
			return bsLpnStocks;
		}

		DataRow excludeRow = CaseSensitiveDataRowImpl.create();
		dataTable.forEach(row -> excludeRow.setString(row.getString("lpn_id"), "y"));
        List<DataRowImpl> newBsLpnStocks = bsLpnStocks.stream().filter(row -> excludeRow.notExists(row.getString("lpn_id"))).collect(Collectors.toList());
		return newBsLpnStocks;
	}

	/**
	 * The cached exclusion is removed after use, so the next material screened with the same
	 * params queries its own part-rc LPNs again.
	 */
	public List<DataRowImpl> screenRcData(DataRow params, List<DataRowImpl> bsLpnStocks) {
		DataRow excludeRow = this.getMtrlPartRcDataRow(params);
		if (params.exists("rc_exclude_data")) {
			params.remove("rc_exclude_data");
		}
		if (excludeRow.isEmpty()) {
			return bsLpnStocks;
		}

		List<DataRowImpl> newBsLpnStocks = bsLpnStocks.stream().filter(row -> excludeRow.notExists(row.getString("lpn_id")))
				.collect(Collectors.toList());

		return newBsLpnStocks;
	}

	/**
	 * Returns the cached exclusion set when there is one. Otherwise it returns an empty set if
	 * is_check_rc is n, or the lpn_ids from bsRcService for the org, material, order, customer and
	 * product.
	 */
	protected DataRow getMtrlPartRcDataRow(DataRow params) {

		if (params.exists("rc_exclude_data")) {
			return params.getObject("rc_exclude_data", DataRow.class);
		}

		DataRow excludeRow = CaseSensitiveDataRowImpl.create();
		if (params.existsAndNotEmpty("is_check_rc") && "n".equals(params.getString("is_check_rc"))) {
			return excludeRow;
		}

		DataRow rcCheckParams = DataRowImpl.create();
		rcCheckParams.setString("aorg_code", params.getString("org_code"));
		rcCheckParams.setString("amtrl_code", params.getString("mtrl_code"));
		rcCheckParams.setString("amo_code", this.getStringOrDefaultBlank(params, "mo_code"));
		rcCheckParams.setString("acust_code", this.getStringOrDefaultBlank(params, "cust_code"));
		rcCheckParams.setString("aprod_code", this.getStringOrDefaultBlank(params, "prod_code"));

		DataTable dataTable = this.bsRcService.bsGetMtrlPartRcDataSet(rcCheckParams);
		if (dataTable == null || dataTable.isEmpty()) {
			return excludeRow;
		}

		dataTable.forEach(row -> excludeRow.setString(row.getString("lpn_id"), "y"));
		return excludeRow;
	}

	/**
	 * Builds the stock query for one material, excluding returned stock. Order type 2 keeps stock
	 * that carries an rma_code attribute, and other types exclude it. Display columns and joins
	 * are added only for type 2 lists, and the exclusion conditions come from
	 * bsLpnStockService.getConditionSql.
	 */
	private DataTable getBsLpnStockData(DataRow params) {
		DataRow bsMoRow = params.getObject(BS_MO_ROW_KEY, DataRow.class);
		params.setInt("mo_type", bsMoRow.getInt("mo_type"));
		params.setString("prod_code", bsMoRow.getString("prod_code"));

		logger.debug("------RECOMMEND：获取库存信息 - getBsLpnStockData");
		StringBuilder query = new StringBuilder();
		query.append(
				"select bs_lpn_stock.global_id ,bs_lpn_stock.lpn_id ,bs_lpn_stock.org_code ,bs_lpn_stock.lpn ,bs_lpn_stock.lpn_type ,bs_lpn_stock.mtrl_code\n");
		query.append(
				" ,bs_lpn_stock.init_lqty ,bs_lpn_stock.lpn_qty ,bs_lpn_stock.loc_stat ,bs_lpn_stock.qlty_stat ,bs_lpn_stock.store_code ,bs_lpn_stock.storeloc_code\n");
		query.append(",bs_lpn_stock.sup_code ,bs_lpn_stock.lotno ,bs_lpn_stock.erp_lotno\n");
		query.append(",bs_lpn_stock.fifo_date\n");
		query.append(" ,bs_lpn_stock.exp_date ,bs_lpn_stock.cust_code ,bs_lpn_stock.is_scrap ,bs_lpn_stock.is_return ,bs_lpn_stock.is_useup ,bs_lpn_stock.msd_stat ,bs_lpn_stock.ext_lpn ,bs_lpn_stock.is_rc ,bs_lpn_stock.lpn_lock_type ,bs_lpn_stock.ref_lock_code ,bs_lpn_stock.sku_code \n");
		query.append(",bs_store.is_bonded \n");
		query.append(
				",bs_storeloc.swh_dev_code,bs_storeloc.storesub_code,bs_swh_dmd.swh_dmd_type,bs_storeloc.swh_devlayer_no,bs_storeloc.swh_loc_no \n");
		query.append(",bs_storeloc.swh_loc_layer,bs_storeloc.swh_area \n");
		query.append(
				",bs_storeloc.swh_loc_stat,bs_swh_dev.is_valid is_valid_dev,bs_swh_dmd.is_valid is_valid_dmd,bs_storeloc.is_valid is_valid_loc\n");
		query.append(",bs_swh_dmd.swh_dmd_code\n");
		if (2 == params.getInt("recommend_type")) {
			query.append(",bs_mtrl_sku_hd.sku_name\n");
			query.append(",bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_mtrl.is_use_sku\n");
			query.append(",bs_storeloc.storerack_code \n");
		}
		query.append(",bs_lpn_attr.lpnattr_value rma_code \n");
		query.append("from bs_lpn_stock\n");
		query.append("left join bs_store on bs_lpn_stock.store_code =bs_store.store_code and bs_lpn_stock.org_code =bs_store.org_code \n");
		query.append(
				"left join bs_storeloc on bs_storeloc.org_code =bs_lpn_stock.org_code and bs_storeloc.store_code =bs_lpn_stock.store_code and bs_storeloc.storeloc_code =bs_lpn_stock.storeloc_code\n");
		query.append("left join bs_swh_dev on bs_storeloc.swh_dev_code =bs_swh_dev.swh_dev_code \n");
		query.append("left join bs_swh_dmd on bs_swh_dmd.swh_dmd_code =bs_swh_dev.swh_dmd_code \n");
		if (2 == params.getInt("recommend_type")) {
			query.append(
					"inner join bs_mtrl on bs_mtrl.org_code =bs_lpn_stock.org_code and bs_mtrl.mtrl_code =bs_lpn_stock.mtrl_code\n");
			query.append(
					"left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code =bs_lpn_stock.org_code and bs_mtrl_sku_hd.mtrl_code =bs_lpn_stock.mtrl_code and bs_mtrl_sku_hd.sku_code=bs_lpn_stock.sku_code\n");
		}
		query.append(
				"left join bs_lpn_attr on bs_lpn_stock.lpn_id=bs_lpn_attr.lpn_id and bs_lpn_attr.lpnattr_type = 1 \n");
		query.append("where bs_lpn_stock.mtrl_code =:mtrl_code and bs_lpn_stock.is_return='n'\n");

		addQueryBsLpnStockDataSqlForStore(params, query);
		if (2 != bsMoRow.getInt("mo_type")) {
			query.append("and bs_lpn_attr.lpnattr_value is null \n");
		}
		
		List<Long> checkTypeList = new ArrayList<>(
				Arrays.asList(1024L, 134217728L,
						4194304L, 16384L,
						262144L, 536870912L,
						1073741824L));
		
		// The three flags default to y, and each adds one optional condition code.
		if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_rc", "y"))) {
			checkTypeList.add(4294967296L);
		}
		if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_msd", "y"))) {
			checkTypeList.add(274877906944L);
		}
		
		if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_lpn_lock_type", "y"))) {
			checkTypeList.add(8589934592L);
		}

		String isBackMo = "n";
		// For mo_type 2, or mo_type 1 on the product material, the base list swaps one code for
		// another. Only the lock-type code is added back, so is_check_rc and is_check_msd add
		// nothing on this path. is_back_mo is y only for the product material.
		if ((1 == params.getInt("mo_type"))
				|| (2 == params.getInt("mo_type"))) {
			if ((2 == params.getInt("mo_type"))
					|| params.getString("mtrl_code").equals(bsMoRow.getString("prod_code"))) {
				checkTypeList = new ArrayList<>(
						Arrays.asList(1024L, 134217728L,
								4194304L, 16384L,
								131072L, 536870912L,
								1073741824L));
				if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_lpn_lock_type", "y"))) {
					checkTypeList.add(8589934592L);
				}

				if (params.getString("mtrl_code").equals(bsMoRow.getString("prod_code"))) {
					isBackMo = "y";
				}
			}
		}
		
		params.setString("is_back_mo", isBackMo);
		String conditionSql = this.bsLpnStockService.getConditionSql("bs_lpn_stock",
				checkTypeList.toArray(new Long[] {}));
		query.append(conditionSql + "\n");

		// 验证扫描的LPN时，扫描的LPN在AGV点位或机器人仓时只取同类设备的库存
		if (this.isRecommendTypeByValid(params)) {
			DataRow bsLpnStockRow = this.checkHelper.checkData("bs_lpn_stock", params, 1L);
			if (bsLpnStockRow.existsAndNotEmpty("storeloc_code")) {
				int validSwhDmdType = this.wmsSwhDevService.getSwhDmdTypeByStorelocCode(bsLpnStockRow);
				if (2 == validSwhDmdType
						|| 3 == validSwhDmdType) {
					query.append("and bs_swh_dmd.swh_dmd_type =:valid_swh_dmd_type\n");
					params.setInt("valid_swh_dmd_type", validSwhDmdType);

					// 取外部箱号下的子箱号
					if (bsLpnStockRow.existsAndNotEmpty("ext_lpn")) {
						DataRow checkTreeParams = DataRowImpl.create();
						checkTreeParams.setString("lpn", bsLpnStockRow.getString("ext_lpn"));
						checkTreeParams.setString("org_code", bsLpnStockRow.getString("org_code"));
						List<String> extLpns = this.bsLpnCommonService.getChildExtLpnsForCurrentNode(checkTreeParams);
						if (!extLpns.isEmpty()) {
							query.append("and bs_lpn_stock.ext_lpn in (:ext_lpns)\n");
							params.setObject("ext_lpns", extLpns);
						}
					}
				}
			}
		}
		
		// 排除AGV预锁定的储位
		if (this.isRecommendTypeByTowerOrLs(params) || this.isRecommendTypeByCtu(params)) {
			query.append("and not exists (select 1 from bs_agv_storeloc_prelock where bs_agv_storeloc_prelock.org_code=bs_lpn_stock.org_code and bs_agv_storeloc_prelock.store_code=bs_lpn_stock.store_code and bs_agv_storeloc_prelock.storeloc_code=bs_lpn_stock.storeloc_code)\n");
		}

		// The server time is bound as current_date for the query.
		params.setDate("current_date", this.masterDaoHelper.getServerDateTime());
		return this.masterDaoHelper.select(query.toString(), params);
	}

	/**
	 * Override point for the store restriction. The base keeps stock whose store is listed in
	 * bs_mn_store for the order's mn_code.
	 */
	protected void addQueryBsLpnStockDataSqlForStore(DataRow params, StringBuilder query) {
		query.append("and exists (\n");
		query.append("select 1 from bs_mn_store where bs_mn_store.org_code =bs_lpn_stock.org_code and bs_mn_store.store_code =bs_lpn_stock.store_code\n");
		query.append("and bs_mn_store.mn_code =:mn_code\n");
		query.append(")\n");
	}

	/**
	 * Reads the flag getBsLpnStockData writes, so it is only meaningful after the stock query has
	 * run for the current material.
	 */
	private boolean isBackMo(DataRow params) {
		if (params.existsAndNotEmpty("is_back_mo") && "y".equals(params.getString("is_back_mo"))) {
			return true;
		}

		return false;
	}

	/**
	 * The current line's non-empty sku_code and lotno win over params. Example: line SKU empty
	 * with params SKU S1 gives S1, and line SKU S2 gives S2. Both keys are always written,
	 * possibly as empty strings.
	 */
	private void setCheckMtrlAndSkuAndLotno(DataRow params) {
		String skuCode = "";
		String lotno = "";
		if (params.existsAndNotNull(this.getMoMtrlSkuLotnoRowKey())) {
			DataRow mnMtrlRow = params.getObject(this.getMoMtrlSkuLotnoRowKey(), DataRow.class);
			if (mnMtrlRow.existsAndNotEmpty("sku_code")) {
				skuCode = mnMtrlRow.getString("sku_code");
			}

			if (mnMtrlRow.existsAndNotEmpty("lotno")) {
				lotno = mnMtrlRow.getString("lotno");
			}
		}

		if (params.existsAndNotEmpty("sku_code") && StringUtils.isBlank(skuCode)) {
			skuCode = params.getString("sku_code");
		}

		if (params.existsAndNotEmpty("lotno") && StringUtils.isBlank(lotno)) {
			lotno = params.getString("lotno");
		}

		params.setString("sku_code", skuCode);
		params.setString("lotno", lotno);
	}
	
	/**
	 * Override point. The base asks wmsSwhDevService for up to num rows already queued for this
	 * request.
	 */
	protected DataTable getLockQueueRecommendInfo(DataRow params, int num) {
        return this.wmsSwhDevService.getLockQueueRecommendInfo(params, num);
    }


	/**
	 * Types 3 and 4 store the screened stock unchanged. Grouping and ordering happen later in
	 * setReturnResultData.
	 */
	private void recommendTowerOrLs(DataRow params) {
		logger.debug("------RECOMMEND：推荐料塔和亮灯货架锁料LPN - recommendTowerOrLs");
		params.setObject(RESULT_KEY, this.recommendList(params));
	}
	
	private void recommendCtu(DataRow params) {
		logger.debug("------RECOMMEND：推荐CTU锁料LPN - recommendCtu");
		params.setObject(RESULT_KEY, this.recommendList(params));
	}

	/**
	 * These type tests return false when recommend_type is absent or empty, instead of failing on
	 * a missing value.
	 */
	protected boolean isRecommendTypeByTowerOrLs(DataRow params) {
		return params.existsAndNotEmpty("recommend_type")
				&& (3 == params.getInt("recommend_type"));
	}
	
	protected boolean isRecommendTypeByCtu(DataRow params) {
		return params.existsAndNotEmpty("recommend_type")
				&& (4 == params.getInt("recommend_type"));
	}

	protected boolean isRecommendTypeByValid(DataRow params) {
		return params.existsAndNotEmpty("recommend_type")
				&& (5 == params.getInt("recommend_type"));
	}

	protected boolean isRecommendTypeByOne(DataRow params) {
		return params.existsAndNotEmpty("recommend_type")
				&& (1 == params.getInt("recommend_type"));
	}
	
    /**
     * Label half of a message pair whose value half is getLpnOrMtrlOrLotno. mg_type 1 uses the lpn
     * label, or a box-description message when an outer code was scanned or lpn_type is 2. mg_type
     * 2 uses the mtrl_code label. Other types combine the material code with the lotno label.
     */
    protected String getLpnOrMtrlOrLotnoColumnDesc(DataRow lpnStockRow) {
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);
        if (1 == bsMtrlRow.getInt("mg_type")) {
            if (lpnStockRow.existsAndNotEmpty("scan_lpn_type")) {
                if (1 == lpnStockRow.getInt("scan_lpn_type")) {
                    return messageHelper.getColumn("lpn");
                }
                else {
                    if (2 == lpnStockRow.getInt("lpn_type")) {
                        return messageHelper.getAsFormat("bs.msg.2160", DataRowUtils.getStringOrDef(lpnStockRow, "scan_lpn", lpnStockRow.getString("ext_lpn")), lpnStockRow.getString("mtrl_code"), formatHelper.formatDateTime(lpnStockRow.getDate("fifo_date")));
                    }
                    return messageHelper.getAsFormat("bs.msg.0606", DataRowUtils.getStringOrDef(lpnStockRow, "scan_lpn", lpnStockRow.getString("ext_lpn")));
                }
            }
            else if (2 == lpnStockRow.getInt("lpn_type")) {
                return messageHelper.getAsFormat("bs.msg.2160", lpnStockRow.getString("lpn"), lpnStockRow.getString("mtrl_code"), formatHelper.formatDateTime(lpnStockRow.getDate("fifo_date")));
            }
        }
        else {
            if (2 == bsMtrlRow.getInt("mg_type")) {
                return messageHelper.getColumn("mtrl_code");
            }
            return messageHelper.getColumn("mtrl_code") + messageHelper.get("common.colon") + lpnStockRow.getString("mtrl_code") + (messageHelper.get("common.stopsign") + messageHelper.getColumn("lotno"));
        }
        return messageHelper.getColumn("lpn");
    }

    /**
     * Value that matches the label above. It is the scanned code, or lpn_qty for lpn_type 2, or
     * the lpn for mg_type 1; mtrl_code for mg_type 2; lotno otherwise. The final fallback is the
     * lpn.
     */
    protected String getLpnOrMtrlOrLotno(DataRow lpnStockRow) {
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);
        if (1 == bsMtrlRow.getInt("mg_type")) {
            if (lpnStockRow.existsAndNotEmpty("scan_lpn_type")) {
                if (1 == lpnStockRow.getInt("scan_lpn_type")) {
                    return lpnStockRow.getString("scan_lpn");
                }
                else {
                    if (2 == lpnStockRow.getInt("lpn_type")) {
                        return lpnStockRow.getString("lpn_qty");
                    }
                    return lpnStockRow.getString("lpn");
                }
            }
            else if (2 == lpnStockRow.getInt("lpn_type")) {
                return lpnStockRow.getString("lpn_qty");
            }
        }
        else {
            if (2 == bsMtrlRow.getInt("mg_type")) {
                return lpnStockRow.getString("mtrl_code");
            }
            return lpnStockRow.getString("lotno");
        }
        return lpnStockRow.getString("lpn");
    }

	/**
	 * Builds the identifying text for a stock row: lpn for mg_type 1, mtrl_code for 2, mtrl_code
	 * and lotno otherwise. A packed LPN or mg_type 2 appends the requested columns. A scanned
	 * outer box over an lpn_type 1 row replaces all of this with the outer-box message plus the
	 * inner lpn.
	 */
	protected String getColumnCodeAndValForMgType(DataRow lpnStockRow, String[] columnCodes) {
		DataRow bsMtrlRow = this.checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);

		StringBuilder columnCodeAndValMsg = new StringBuilder("");
		if (1 == bsMtrlRow.getInt("mg_type")) {
			columnCodeAndValMsg = new StringBuilder(this.checkHelper.getColumnNameAndValue(lpnStockRow, "lpn"));
		} else if (2 == bsMtrlRow.getInt("mg_type")) {
			columnCodeAndValMsg = new StringBuilder(this.checkHelper.getColumnNameAndValue(lpnStockRow, "mtrl_code"));
		} else {
			columnCodeAndValMsg = new StringBuilder(this.checkHelper.getColumnNameAndValue(lpnStockRow,
					new String[] { "mtrl_code", "lotno" }));
		}

		if (1 == bsMtrlRow.getInt("mg_type") && (columnCodes != null)
				&& (this.bsLpnCommonService.isPackLpn(lpnStockRow))) {
			columnCodeAndValMsg.append(this.messageHelper.get("common.stopsign")).append(this.checkHelper.getColumnNameAndValue(lpnStockRow, columnCodes));
		}
		
		if (lpnStockRow.existsAndNotEmpty("scan_lpn_type") && 2 == lpnStockRow.getInt("scan_lpn_type") && 1 == lpnStockRow.getInt("lpn_type")) {
			// 扫描外部箱号，查询内部箱号数据
			return this.messageHelper.getAsFormat("bs.msg.0606", DataRowUtils.getStringOrDef(lpnStockRow, "scan_lpn", lpnStockRow.getString("ext_lpn"))) + this.messageHelper.get("common.colon") + lpnStockRow.getString("lpn");
		}
		
		if (2 == bsMtrlRow.getInt("mg_type") && (columnCodes != null)) {
			columnCodeAndValMsg.append(this.messageHelper.get("common.stopsign")).append(this.checkHelper.getColumnNameAndValue(lpnStockRow, columnCodes));
		}

		return columnCodeAndValMsg.toString();
	}

	private List<DataRowImpl> screenMtrlUserPower(DataRow params, List<DataRowImpl> mtrlDtList) {
		return this.screenMtrlUserPower(params, mtrlDtList, this.getCheckUserMtrlPowerParamsKey());
	}

	/**
	 * Screens candidate lines by the user's material permission only when key is non-empty in
	 * params. It sends the distinct material codes, the control range and the current user code to
	 * bsService. It always returns a new list, so later changes leave the input list untouched.
	 */
	public List<DataRowImpl> screenMtrlUserPower(DataRow params, List<DataRowImpl> mtrlDtList, String key) {
		List<DataRowImpl> result = new ArrayList<>();
		if (CollectionUtils.isNotEmpty(mtrlDtList) && params.existsAndNotEmpty(key)) {
			this.logger.debug("--------方法：screenMtrlUserPower()，过滤物料权限前，数据条数：{}", mtrlDtList.size());
			List<String> mtrlCodeList = mtrlDtList.stream().map(row -> row.getString("mtrl_code")).distinct()
					.collect(Collectors.toList());
			DataRow checkPowerParams = BsUtils.addColumnCodePrefixA(params, new String[] { "org_code" });
			checkPowerParams.setObject("auser_ctl_item", this.getUserCtlRange());
			checkPowerParams.setObject("auser_code", this.requestHelper.getUser().getUserCode());
			checkPowerParams.setObject("amtrl_codes", mtrlCodeList);
			DataTable powerData = this.bsService.bsGetMtrlUserPower(checkPowerParams);
			Collection<DataRowImpl> dataRows = BsUtils.filterMtrlPowerData(mtrlDtList, powerData);
            result = new ArrayList<>(dataRows);
			this.logger.debug("--------方法：screenMtrlUserPower()，过滤物料权限后，数据条数：{}", result.size());
			return result;
		}
		return new ArrayList<>(mtrlDtList);
	}

	/**
	 * Control range passed to the permission query. Subclasses may override it.
	 */
	protected Object getUserCtlRange() {
		return 3;
	}

	/**
	 * Key of the params flag that turns the permission screen on. The base empty key leaves it off
	 * unless a subclass overrides it.
	 */
	public String getCheckUserMtrlPowerParamsKey() {
		return "";
	}

	/**
	 * Turns the permission screen on for these params unless the flag is already present, in which
	 * case the caller's value is kept.
	 */
	protected void setCheckUserMtrlPowerParamsKey(DataRow params) {
		String key = this.getCheckUserMtrlPowerParamsKey();
		if (StringUtils.isNotBlank(key) && params.notExists(key)) {
			params.setString(key, "y");
		}
	}

	/**
	 * Returns the column as a string, or an empty string when it is absent.
	 */
	protected String getStringOrDefaultBlank(final DataRow dataRow, final String columnCode) {
		return DataRowUtils.getStringOrDef(dataRow, columnCode, "");
	}
	
	/**
	 * Returns the column as a number, or zero when it is absent, so mn_qty comparisons work on
	 * lines without a quantity.
	 */
	protected static BigDecimal getNumberOrDefaultZero(final DataRow dataRow, final String columnCode) {
		return DataRowUtils.getNumericOrDef(dataRow, columnCode, BigDecimal.ZERO);
	}
}
