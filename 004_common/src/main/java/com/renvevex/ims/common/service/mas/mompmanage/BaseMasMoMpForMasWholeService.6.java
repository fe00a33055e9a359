package com.renvevex.ims.common.service.mas.mompmanage;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseMasMoMpForMasWholeService extends BaseMasMoMpForMasByLpnService {
	private static final Logger logger = LoggerFactory.getLogger(BaseMasMoMpForMasWholeService.class);

	private DataTable getMpMnMtrlDtTableResult(final Collection<DataRowImpl> resultList) {
		DataTable dataTable = new DataTable();
		dataTable.setColumnAttribute(new ColumnAttribute("mo_code", "s"));
		dataTable.setColumnAttribute(new ColumnAttribute("wp_code", "s"));
		dataTable.setColumnAttribute(new ColumnAttribute("wu_code", "s"));
		dataTable.setColumnAttribute(new ColumnAttribute("dev_code", "s"));
		dataTable.setColumnAttribute(new ColumnAttribute("sub_code", "s"));
		dataTable.setColumnAttribute(new ColumnAttribute("pos_code", "s"));
		dataTable.setColumnAttribute(new ColumnAttribute("mtrl_code", "s"));
		dataTable.setColumnAttribute(new ColumnAttribute("main_code", "s"));
		dataTable.setColumnAttribute(new ColumnAttribute("mn_qty", "n"));
		dataTable.setColumnAttribute(new ColumnAttribute("total_mn_qty", "n"));
		dataTable.setColumnAttribute(new ColumnAttribute("total_loc_mn_qty", "n"));
		dataTable.setColumnAttribute(new ColumnAttribute("total_loc_out_qty", "n"));
		dataTable.setColumnAttribute(new ColumnAttribute("storeloc_code", "s"));
		dataTable.setColumnAttribute(new ColumnAttribute("mtrl_name", "s"));
		dataTable.setColumnAttribute(new ColumnAttribute("mtrl_desc", "s"));
		dataTable.setColumnAttribute(new ColumnAttribute("dosage", "n"));
		dataTable.setColumnAttribute(new ColumnAttribute("sku_code", "s"));
		dataTable.setColumnAttribute(new ColumnAttribute("lotno", "s"));
		dataTable.addRows(resultList);
		return dataTable;
	}

	private void screenMnLpnOutDataTable(DataRow params, DataTable mnLpnOutDataTable) {
		mnLpnOutDataTable.forEach(row -> {
			// This is the same mo_code and sku normalization used for material rows, applied to
			// the LPN out rows.
			row.setString("mo_code", row.getString("mn_code"));
			if ("n".equals(row.getString("is_use_sku"))) {
				row.setNull("sku_code");
			}
			setMoMtrlOutRelationData(params, row);
		});
	}

	/**
	 * Filters the material rows into a list with one row per mn_code, main_code, mtrl_code and
	 * sku_code. It also filters moMtrllocDtList in place against them. The material pass must run
	 * first, because it fills existsMtrlRow and zeroMtrlRow, which the location pass reads.
	 */
	private List<DataRow> screenMnMtrlAndMtrllocDtList(DataRow params, DataTable mnMtrlDataTable,
			List<DataRowImpl> moMtrllocDtList) {
		final boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
		DataRow locRow = params.getObject("loc_row", DataRow.class);
		DataRow existsMtrlRow = CaseSensitiveDataRowImpl.create();
		DataRow repeatMtrlRow = CaseSensitiveDataRowImpl.create();
		DataRow zeroMtrlRow = CaseSensitiveDataRowImpl.create();
		DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
		DataRow showMainRow = params.exists("show_main_row")
				? params.getObject("show_main_row", DataRow.class) : CaseSensitiveDataRowImpl.create();
		List<DataRow> moMnMtrlDtList = mnMtrlDataTable.stream().filter(row -> {
			// mn_code is copied into mo_code so that material and location rows share key names.
			// The sku is cleared when is_use_sku is "n", so such rows key as sku-less. Both steps
			// must come before any key is built.
			row.setString("mo_code", row.getString("mn_code"));
			if ("n".equals(row.getString("is_use_sku"))) {
				row.setNull("sku_code");
			}
			String moMainDosageKey = getKey(row, new String[] { "mn_code", "main_code" }, "dosage");
			if (isMain(row)) {
				// This sets rather than adds, so the last main row for an mn_code and main_code
				// wins.
				mnMtrlRelDataRow.setNumeric(moMainDosageKey, row.getNumeric("dosage"));
			}
			String moMainMtrlkey = getKey(row, new String[] { "mn_code", "main_code", "mtrl_code" });
			// This three-part key is recorded before any quantity check, so a material whose rows
			// were all dropped still counts as listed. The location pass relies on this to tell
			// bs.msg.2534 (never listed) from bs.msg.2169 (listed but filtered out).
			existsMtrlRow.setString(moMainMtrlkey, "y");
			String key = getKey(row, new String[] { "mn_code", "main_code", "mtrl_code", "sku_code" });
			// tn_qty_s <= 0 always drops the row. tn_qty and mn_qty are checked only when
			// isPointMtrlNeed is on. Each drop marks zeroMtrlRow so that matching location rows
			// are dropped too.
			if (NumberUtils.lessEqual(row.getNumeric("tn_qty_s"), BigDecimal.ZERO)) {
				logger.debug("删除：物料表tn_qty_s:{}<=0,data:{}", row.getString("tn_qty_s"), CoreUtils.objectToJson(row));
				zeroMtrlRow.setString(key, "y");
				return false;
			} else if (isPointMtrlNeed && NumberUtils.lessEqual(row.getNumeric("tn_qty"), BigDecimal.ZERO)) {
				logger.debug("删除：物料表tn_qty:{}<=0,data:{}", row.getString("tn_qty"), CoreUtils.objectToJson(row));
				zeroMtrlRow.setString(key, "y");
				return false;
			} else if (isPointMtrlNeed && NumberUtils.lessEqual(row.getNumeric("mn_qty"), BigDecimal.ZERO)) {
				logger.debug("删除：物料表mn_qty:{}<=0,data:{}", row.getString("mn_qty"), CoreUtils.objectToJson(row));
				zeroMtrlRow.setString(key, "y");
				return false;
			} else if (locRow.notExists(key)) {
				logger.debug("删除：物料在排位表中未定义,data:{}", CoreUtils.objectToJson(row));
				return false;
			} else if (!showMainRow.isEmpty()
					&& showMainRow.notExists(getKey(row, new String[] { "mn_code", "main_code" }))) {
				logger.debug("删除：保存后查询单物料备料列表，该物料不显示,data:{}", CoreUtils.objectToJson(row));
				return false;
			} else {
				// The four-part key is set only for rows that pass every check. The calls below
				// run before the duplicate check, so a duplicate row still feeds these
				// calculations; only the returned list is deduplicated.
				existsMtrlRow.setString(key, "y");
				setIntegerMtrlData(params, row);
				setMoCodeList(params, row.getString("mn_code"));
				setMnMtrlRelationData(params, row);
			}
			if (repeatMtrlRow.exists(key)) {
				return false;
			}
			repeatMtrlRow.setString(key, "y");
			return true;
		}).collect(Collectors.toList());
		DataRow moMtrllocRelDataRow = getMoMtrllocRelationData(params);
		DataRow existsDosageRow = CaseSensitiveDataRowImpl.create();
		List<DataRowImpl> newMoMtrllocDtList = moMtrllocDtList.stream().filter(row -> {
			String moMainDosageKey = getKey(row, new String[] { "mo_code", "main_code" }, "dosage");
			String moMainWpDosageKey = getKey(row, new String[] { "mo_code", "main_code", "wp_code" }, "dosage");
			// The main dosage is added once per mo_code, main_code and wp_code, and summed into a
			// key without wp_code. Example: main dosage 2 at work procedures A, A and B gives 2 +
			// 2 = 4.
			if (isMain(row) && existsDosageRow.notExists(moMainWpDosageKey)) {
				addQtyToRow(moMtrllocRelDataRow, moMainDosageKey, row.getNumeric("dosage"));
				existsDosageRow.setString(moMainWpDosageKey, "y");
			}
			String key = getKey(row, new String[] { "mo_code", "main_code", "mtrl_code", "sku_code" });
			if (zeroMtrlRow.exists(key)) {
				logger.debug("删除排位表：物料需求=0,data:{}", CoreUtils.objectToJson(row));
				return false;
			} else if (!showMainRow.isEmpty()
					&& showMainRow.notExists(getKey(row, new String[] { "mo_code", "main_code" }))) {
				logger.debug("删除：保存后查询单物料备料列表，该物料不显示,data:{}", CoreUtils.objectToJson(row));
				return false;
			} else if (existsMtrlRow.notExists(key) && row.existsAndNotEmpty("sku_code")) {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.2533", row.getString("mo_code"),
						row.getString("mtrl_code"), row.getString("sku_code")));
			} else if (existsMtrlRow.notExists(key)) {
				String moMainMtrlkey = getKey(row, new String[] { "mn_code", "main_code", "mtrl_code" });
				if (existsMtrlRow.notExists(moMainMtrlkey)) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.2534", row.getString("mo_code"),
							row.getString("mtrl_code")));
				} else {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.2169", row.getString("mo_code"),
							row.getString("mtrl_code"), row.getString("wp_code")));
				}
			} else {
				setIntegerMtrlData(params, row);
				setMoMtrllocRelationData(params, row);
				return true;
			}
		}).collect(Collectors.toList());
		// The list is replaced in place so the caller's reference sees the filtered rows.
		moMtrllocDtList.clear();
		moMtrllocDtList.addAll(newMoMtrllocDtList);
		return moMnMtrlDtList;
	}

	@Override
	protected DataRow getMpworkSkuAttr(DataRow params) {
		DataRow mpworkSkuDataRow = CaseSensitiveDataRowImpl.create();
		StringBuilder query = new StringBuilder();
		addTempQuerySql(params, query);
		addQueryMoMtrllocMpworkSkuSql(query);
		DataTable dataTable = masterDaoHelper.select(query.toString(), params);
		if ("y".equals(getStringOrDefaultBlank(params, "is_rework_mp"))) {
			if (dataTable.isEmpty()) {
				if (showAllMoDateTableInfo(params)) {
					throw new BusinessException(
							messageHelper.getAsFormat("wms.msg.1203", params.getString("mo_code")));
				} else {
					throw new BusinessException(
							messageHelper.getAsFormat("wms.msg.0586", params.getString("mo_code")));
				}
			} else if (!showAllMoDateTableInfo(params)) {
				boolean isMatchMo = dataTable
						.stream()
						.anyMatch(
								row -> params.getString("mo_code").equals(row.getString("mo_code")));
				if (!isMatchMo) {
					throw new BusinessException(
									messageHelper.getAsFormat("wms.msg.0586", params.getString("mo_code")));
				}
			}
		}
		dataTable.forEach(row -> {
			String key = getKey(row, new String[] { "mo_code", "mtrl_code", "sku_code" });
			mpworkSkuDataRow.setString(key, "y");
		});
		params.setObject("mpwork_sku_row", mpworkSkuDataRow);
		return mpworkSkuDataRow;
	}

	private void screenWpCodeAndMpworkSkuAttr(DataRow params, List<DataRowImpl> showMoMtrllocDtList,
			DataRow mpworkSkuDataRow) {
		boolean isWpCode = params.existsAndNotEmpty("wp_code");
		boolean isReworkMp = "y".equals(getStringOrDefaultBlank(params, "is_rework_mp"));
		boolean isShowAllMo = showAllMoDateTableInfo(params);
		DataRow existsMoRow = CaseSensitiveDataRowImpl.create();
		boolean isCalcCurMoMtrlTnQty = isMpCalcByMtrl(params);
		List<DataRowImpl> newList = showMoMtrllocDtList.stream().filter(row -> {
			if (!isCalcCurMoMtrlTnQty) {
				// calcCurMoMnMtrlQty runs only once per mo_code within this call.
				if (existsMoRow.notExists(row.getString("mo_code"))) {
					calcCurMoMnMtrlQty(params, row.getString("mo_code"));
					existsMoRow.setString(row.getString("mo_code"), "y");
				}
				DataRow mainMergeTnQtyRow = getCurMoCanMergeOtherMainRow(params);
				String mergeMoMainKey = getKey(row, new String[] { "mo_code", "main_code" });
				BigDecimal otherMainMergeTnQty = getNumberOrDefaultZero(mainMergeTnQtyRow, mergeMoMainKey);
				logger.debug("工单：{}，主料：{} 增加本工单其它可合并需求数：{}", row.getString("mo_code"),
						row.getString("main_code"), otherMainMergeTnQty);
				// Adds this mo's other mergeable main demand to total_mn_qty. A missing key adds
				// zero. This runs before the mo, wp and sku filters below.
				addQtyToRow(row, "total_mn_qty", otherMainMergeTnQty);
			}
			if (!isShowAllMo && !StringUtils.equals(params.getString("mo_code"), row.getString("mo_code"))) {
				return false;
			}
			if (isWpCode && !StringUtils.equals(params.getString("wp_code"), row.getString("wp_code"))) {
				return false;
			}
			if (isReworkMp) {
				String key = getKey(row, new String[] { "mo_code", "mtrl_code", "sku_code" });
				if (mpworkSkuDataRow.notExists(key)) {
					return false;
				}
			}
			return true;
		}).collect(Collectors.toList());
		// The list is replaced in place so the caller's reference sees the filtered rows.
		showMoMtrllocDtList.clear();
		showMoMtrllocDtList.addAll(newList);
	}

	/**
	 * Handles the first mo in moList, removes it, then recurses on the other mo rows while codes
	 * remain and all mo are shown. The caller's moList is emptied this way, and params mo_code is
	 * overwritten at each level.
	 */
	private List<DataRowImpl> calcResultShowOrHideForMoGrp(DataRow params, List<DataRowImpl> moMtrllocDtList,
			final DataRow storelocCodeDataRow, List<String> moList, List<DataRow> moMnMtrlDtList) {
		if (!moList.isEmpty()) {
			params.setString("mo_code", moList.get(0));
		}
		calcMergeTnQtysForMoGrp(params, moMnMtrlDtList);
		List<DataRowImpl> curMoLocList = new ArrayList<>();
		List<DataRowImpl> otherMoLocList = new ArrayList<>();
		groupByMoMtrllocList(params, moMtrllocDtList, curMoLocList, otherMoLocList);
		DataRow otherMoCanMergeDataRow = CaseSensitiveDataRowImpl.create();
		DataRow otherMoMtrlSkuMergeRow = CaseSensitiveDataRowImpl.create();
		screenOtherMoCanMergeLocList(params, otherMoLocList, otherMoCanMergeDataRow, otherMoMtrlSkuMergeRow);
		DataRow curMoCanMergeDataRow = CaseSensitiveDataRowImpl.create();
		screenCurMoCanMergeLocList(params, curMoLocList, curMoCanMergeDataRow, otherMoMtrlSkuMergeRow,
				otherMoCanMergeDataRow);
		DataRow mainMergeResultDataRow = params.getObject("main_merge_result_data_row", DataRow.class);
		final List<DataRowImpl> notMergeList = new ArrayList<>();
		final List<DataRowImpl> pointAndMergeList = new ArrayList<>();
		curMoLocList.forEach(row1 -> {
			String mergeMoMainPosKey = getKey(row1,
					new String[] { "mo_code", "main_code", "dev_code", "wp_code", "wu_code" });
			// This position's main demand was already merged into another mo, so the row is left
			// out of both result lists.
			if (mainMergeResultDataRow.existsAndNotEmpty(mergeMoMainPosKey)) {
				logger.debug("删除：当前工单：{}主料：{}，设备：{}，工序：{}，工位：{} 已被工单：{}合并。",
						new Object[] { row1.getString("mo_code"), row1.getString("main_code"), row1.getString("dev_code"),
								row1.getString("wp_code"), row1.getString("wu_code"),
								mainMergeResultDataRow.getString(mergeMoMainPosKey) });
				return;
			}
			if (curMoCanMergeDataRow.exists(row1.getString("mtrlloc_id"))) {
				pointAndMergeList.add(row1);
			} else {
				notMergeList.add(row1);
			}
		});
		List<DataRowImpl> result = new ArrayList<>();
		if (!notMergeList.isEmpty()) {
			result.addAll(calcResultShowOrHide(params, notMergeList, storelocCodeDataRow));
		}
		if (!pointAndMergeList.isEmpty()) {
			result.addAll(getResultForMergeAndIsPointMtrlNeed(params, pointAndMergeList, storelocCodeDataRow,
					mainMergeResultDataRow, otherMoCanMergeDataRow, otherMoMtrlSkuMergeRow));
		}
		if (!moList.isEmpty()) {
			moList.remove(0);
		}
		if (!moList.isEmpty() && showAllMoDateTableInfo(params)) {
			result.addAll(calcResultShowOrHideForMoGrp(params, otherMoLocList, storelocCodeDataRow, moList,
					moMnMtrlDtList));
		} else if (logger.isDebugEnabled() && !otherMoCanMergeDataRow.isEmpty()) {
			otherMoCanMergeDataRow.forEach((key, list) -> {
				if (!key.startsWith("cur_mo_merge")) {
					for (DataRow dataRow : (List<DataRow>) (List) list) {
						logger.debug("不合并：排位表工单：{}，物料：{}，设备：{}，工序：{}，工位：{}，SKU：{}未找到匹配数据",
								new Object[] { dataRow.getString("mo_code"), dataRow.getString("mtrl_code"),
										dataRow.getString("dev_code"), dataRow.getString("wp_code"),
										dataRow.getString("wu_code"), dataRow.getString("sku_code") });
					}
				}
			});
		}
		return result;
	}
}
