package com.renvevex.ims.common.service.mas.mompmanage;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"unchecked", "rawtypes"})
public class BaseMasMoMpForMasWholeService extends BaseMasMoMpForMasByLpnService {
	
	private static final Logger logger = LoggerFactory.getLogger(BaseMasMoMpForMasWholeService.class);
	
	/**
	 * 筛选要参与合并的数据-非某位物料
	 * @param params
	 */
	//screen the list of mn_mtrl that current mo can merge.
	private void screenCurMoCanMergeMnMtrlListForNotPointMtrl(DataRow params, List<DataRow> curMoMnMtrlList, DataRow curMoCanMergeDataRow, 
			DataRow otherMoMtrlSkuMergeRow, DataRow otherMoCanMergeDataRow, boolean isGroupByOtherMo) {
		DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
		DataRow existsMergeRow = CaseSensitiveDataRowImpl.create();
		logger.debug("当前工单过滤可合并数据，start.");
		DataRow mpworkSkuDataRow = (DataRow) params.getObject("mpwork_sku_row", DataRow.class);
		for(DataRow row : curMoMnMtrlList) {
			String moMainNotMergeKey = getKey(row, new String[]{"mn_code", "main_code"}, "not_merge");
			// The need table's explicit not_merge flag is checked before any other rule.
			if("y".equals(getStringOrDefaultBlank(mnMtrlRelDataRow, moMainNotMergeKey))) {
				logger.debug("不合并：需求表明确标识物料不合并,data:{}",CoreUtils.objectToJson(row));
				continue;
			}
			// Special categories 4 and 5 stay in only when isEqualsBomSide holds with 0 for the
			// row's work order. Other categories skip this check.
			if((row.getInt("mtrl_spcl")==4 || row.getInt("mtrl_spcl")==5)){
				if(!isEqualsBomSide(params, row.getString("mo_code"), 0)){
					logger.debug("不合并：物料特殊分类为【PCB】、【辅材】且工单生产板面非【整体】,data:{}",CoreUtils.objectToJson(row));
					continue;
				}
			}
			String mpworkSkuDataKey = getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"});
			if(mpworkSkuDataRow.exists(mpworkSkuDataKey)){
				logger.debug("不合并：物料：{}，SKU：{} 类型包含前加工,data:{}",row.getString("mtrl_code"),
						row.getString("sku_code"), CoreUtils.objectToJson(row));
				continue;
				
			}
			if(isGroupByOtherMo) {
				// 其它工单已有相同物料和SKU时，记录本工单主料可与之合并的其它工单主料
				String mtrlSkuToMainKey = getKey(row, new String[]{"mtrl_code", "sku_code"}, "main");
				// Reads the material/SKU-to-main lists that
				// screenOtherMoCanMergeMnMtrlListForNotPointMtrl writes under the same "main"
				// suffix, so the other-order screening has to run first or nothing matches here.
				if(otherMoMtrlSkuMergeRow.exists(mtrlSkuToMainKey)) {
					List<String> moMainList = (List<String>) otherMoMtrlSkuMergeRow.getObject(mtrlSkuToMainKey, List.class);
					for(String moMainStr : moMainList) {
						// existsMergeRow is shared across all rows of the current work order, so
						// each other-order main key is attached to at most one current-order main:
						// the first row whose material and SKU match it.
						if(existsMergeRow.notExists(moMainStr)) {
							// The "cur_mo_merge" suffix keeps these string lists apart from the
							// row lists the other-order screening stores in the same DataRow under
							// plain mo/main keys.
							String curMoMainCanMergeKey = getKey(row, new String[]{"mo_code", "main_code"}, "cur_mo_merge");
							List<String> otherMoMainStrs = new ArrayList<String>();
							if(otherMoCanMergeDataRow.exists(curMoMainCanMergeKey)) {
								otherMoMainStrs = (List<String>) otherMoCanMergeDataRow.getObject(curMoMainCanMergeKey, List.class);
							}
							otherMoMainStrs.add(moMainStr);
							otherMoCanMergeDataRow.setObject(curMoMainCanMergeKey, otherMoMainStrs);
							existsMergeRow.setString(moMainStr, "y");
						}
					}
				}
			}else {
				// Without grouping by other work orders, rows from both screenings go into the
				// same list that mergeMoSameMtrlMainCode regroups.
				List<DataRow> moMnMtrlCanMergeList = (List<DataRow>) params.getObject("mo_mn_mtrl_can_merge_list", List.class);
				moMnMtrlCanMergeList.add(row);
			}
			// Marked even when grouping by other work orders found no matching main, because it
			// only records that the row passed the exclusion checks.
			curMoCanMergeDataRow.setString(row.getString("global_id"), "y");
		}
		logger.debug("当前工单过滤可合并数据，end.");
	}
	/**
	 * 筛选要参与合并的数据-非某位物料
	 * @param params
	 */
	//screen the list of other mn_mtrl that can merge.
	private void screenOtherMoCanMergeMnMtrlListForNotPointMtrl(DataRow params, List<DataRow> otherMoMnMtrlList, DataRow otherMoCanMergeDataRow, DataRow otherMoMtrlSkuMergeRow, boolean isGroupByOtherMo) {
		DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
		logger.debug("其它工单过滤可合并数据，start.");
		DataRow mpworkSkuDataRow = (DataRow) params.getObject("mpwork_sku_row", DataRow.class);
		// return inside this lambda only skips the current row.
		otherMoMnMtrlList.stream().forEach(row -> {
			String moMainNotMergeKey = getKey(row, new String[]{"mn_code", "main_code"}, "not_merge");
			if("y".equals(getStringOrDefaultBlank(mnMtrlRelDataRow, moMainNotMergeKey))) {
				logger.debug("不合并：需求表明确标识物料不合并,data:{}",CoreUtils.objectToJson(row));
				return;
			}
			if((row.getInt("mtrl_spcl")==4 || row.getInt("mtrl_spcl")==5)){
				if(!isEqualsBomSide(params, row.getString("mo_code"), 0)){
					logger.debug("不合并：物料特殊分类为【PCB】、【辅材】且工单生产板面非【整体】,data:{}",CoreUtils.objectToJson(row));
					return;
				}
			}
			String mpworkSkuDataKey = getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"});
			if(mpworkSkuDataRow.exists(mpworkSkuDataKey)){
				logger.debug("不合并：物料：{}，SKU：{} 类型包含前加工,data:{}",row.getString("mtrl_code"),
						row.getString("sku_code"), CoreUtils.objectToJson(row));
				return;
			}
			if(isGroupByOtherMo) {
				String mtrlSkuToMainKey = getKey(row, new String[]{"mtrl_code", "sku_code"}, "main");
				String moMainKey = getKey(row, new String[]{"mo_code", "main_code"});
				List<String> moMainList = new ArrayList<String>();
				if(otherMoMtrlSkuMergeRow.exists(mtrlSkuToMainKey)) {
					moMainList = (List<String>) otherMoMtrlSkuMergeRow.getObject(mtrlSkuToMainKey, List.class);
				} else {
					otherMoMtrlSkuMergeRow.setObject(mtrlSkuToMainKey, moMainList);
				}
				// Keeps each mo/main pair once per material and SKU.
				if(!moMainList.contains(moMainKey)) {
					moMainList.add(moMainKey);
				}
				
				List<DataRow> otherMoMtrlSkuMnMtrlList = new ArrayList<DataRow>();
				if(otherMoCanMergeDataRow.exists(moMainKey)) {
					otherMoMtrlSkuMnMtrlList = (List<DataRow>) otherMoCanMergeDataRow.getObject(moMainKey, List.class);
				}
				otherMoMtrlSkuMnMtrlList.add(row);
				otherMoCanMergeDataRow.setObject(moMainKey, otherMoMtrlSkuMnMtrlList);
			}else {
				List<DataRow> moMnMtrlCanMergeList = (List<DataRow>) params.getObject("mo_mn_mtrl_can_merge_list", List.class);
				moMnMtrlCanMergeList.add(row);
			}
		});
		logger.debug("其它工单过滤可合并数据，end.");
	}
	
	/**
	 * 按本工单重新合并一码多料后进行合并后的需求数和备料数的合并
	 */
	private void mergeMoSameMtrlMainCode(DataRow params) {
		logger.debug("合并本工单相同物料需求和备料数start。");
		List<DataRow> moMnMtrlCanMergeList = (List<DataRow>) params.getObject("mo_mn_mtrl_can_merge_list", List.class);
		DataRow newMainRow = (DataRow) params.getObject("new_main_row", DataRow.class);
		
		DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
		DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);
		
		// Rows are grouped by mn_code, and that value is used as mo_code in every key built below.
		Map<String, List<DataRow>> moMap = moMnMtrlCanMergeList.stream().collect(Collectors.groupingBy(row -> row.getString("mn_code")));
		moMap.forEach((moCode, moList) -> {
			
			DataRow mtrlMainRow = CaseSensitiveDataRowImpl.create();
			DataRow allotMainRow = CaseSensitiveDataRowImpl.create();
			DataRow allotInitMainRow = CaseSensitiveDataRowImpl.create();
			List<String> oldMoCodeList = new ArrayList<String>();
			
			moList.forEach(row -> {
				String mtrlMainKey = getKey(row, new String[]{"mtrl_code", "sku_code"});
				String mainCode = row.getString("main_code");
				List<String> list = new ArrayList<String>();
				if(mtrlMainRow.notExists(mtrlMainKey)) {
					list.add(mainCode);
					mtrlMainRow.setObject(mtrlMainKey, list);
				}else {
					list = (List<String>) mtrlMainRow.getObject(mtrlMainKey, List.class);
					if(!list.contains(mainCode)) {
						list.add(mainCode);
					}
				}
			});
			
			// groupingBy gives no iteration order, so which main becomes the head of a merged
			// group is not fixed. Grouping is one level only: if A shares a material with B, and B
			// with C but A with neither C, C stays in its own group.
			Map<String, List<DataRow>> mainMap = moList.stream().collect(Collectors.groupingBy(row -> row.getString("main_code")));
			
			mainMap.forEach((mainCode, list) -> {
				// This main was already absorbed into another main's group.
				if(allotMainRow.exists(mainCode)) {
					// 此主料已经合并到别的主料合并单了，继续看下一个
					return;
				}
				List<String> allotMoCodes = (allotInitMainRow.exists(mainCode) ? (List<String>)allotInitMainRow.getObject(mainCode, List.class) : new ArrayList<String>());
				allotMainRow.setString(mainCode, "y");
				oldMoCodeList.add(mainCode);
				list.forEach(row2 -> {
					String mtrlMainKey = getKey(row2, new String[]{"mtrl_code", "sku_code"});
					List<String> mainCodeList = (List<String>)mtrlMainRow.getObject(mtrlMainKey, List.class);
					for(String otherMainCode : mainCodeList) {
						if(allotMainRow.exists(otherMainCode)){
							continue;	
						}else if(StringUtils.equals(otherMainCode, mainCode)) {
							continue;
						}
						allotMainRow.setString(otherMainCode, "y");
						allotMoCodes.add(otherMainCode);
					}
				});
				allotInitMainRow.setObject(mainCode, allotMoCodes);
			});
			
			DataRow firstMainRow = CaseSensitiveDataRowImpl.create();
			allotInitMainRow.forEach((mainCode, allotMoCodes) -> {
				List<String> newMainCodes = new ArrayList<String>();
				newMainCodes.add(mainCode);
				newMainCodes.addAll((List<String>)allotMoCodes);
				// The head main comes first, then the mains it absorbed. For example, A absorbing
				// B and C gives "new_main_A,B,C". A main with no partners still gets "new_main_A".
				String newMainCode = "new_main_" + StringUtils.join(newMainCodes, ",");
				
				for(String oldMainCode : newMainCodes) {
					// This key is the plain concatenation of moCode and main code, not getKey. The
					// lookup after the loop builds it the same way from mn_code and main_code.
					newMainRow.setString(moCode + oldMainCode, newMainCode);
					
					DataRow newRow = DataRowImpl.create();
					newRow.setString("mo_code", moCode);
					newRow.setString("main_code", oldMainCode);
					String thisMainCodeKey = getKey(newRow, new String[]{"mo_code", "main_code"});
					BigDecimal thisMainMnQty = mnMtrlRelDataRow.getNumeric(thisMainCodeKey);
					BigDecimal thisMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, thisMainCodeKey);
					
					newRow.setString("main_code", newMainCode);
					String newMainCodeKey = getKey(newRow, new String[]{"mo_code", "main_code"});
					// Quantities add up under the new key. For example, A with need 10 and out 4
					// plus B with need 5 and no out row gives need 15 and out 4.
					addQtyToRow(mnMtrlRelDataRow, newMainCodeKey, thisMainMnQty);
					addQtyToRow(moMtrlOutRelDataRow, newMainCodeKey, thisMainOutQty);
					
					logger.debug("重新合并计算本工单：{}，主料：{}，需求数：{},出库数:{}", 
							newRow.getString("mo_code"), newRow.getString("main_code"), 
							mnMtrlRelDataRow.getNumeric(newMainCodeKey), moMtrlOutRelDataRow.getNumeric(newMainCodeKey));
					
					DataRow recordRow = DataRowImpl.create();
					recordRow.setString("mo_code", moCode);
					recordRow.setString("old_main_code", oldMainCode);
					recordRow.setString("new_main_code", newMainCode);
					
					DataRow recordMergeMoMainRow = (DataRow) params.getObject("record_merge_mo_main", DataRow.class);
					String newMoMainKey = getKey(recordRow, new String[]{"mo_code", "new_main_code"});
					String oldMoMainKey = getKey(recordRow, new String[]{"mo_code", "old_main_code"});
					// The head main is the first old code of each new code, so every old mo/main
					// key records the head's key. With A,B, both map to the key of A.
					if(firstMainRow.notExists(newMoMainKey)) {
						String firstMoMainKey = getKey(recordRow, new String[]{"mo_code", "old_main_code"});
						firstMainRow.setString(newMoMainKey, firstMoMainKey);
					}
					recordMergeMoMainRow.setString(oldMoMainKey, firstMainRow.getString(newMoMainKey));
				}
			});
		});
		
		moMnMtrlCanMergeList.forEach(row -> {
			// The old main code has to be saved before main_code is overwritten with the merged
			// code.
			row.setString("old_main_code", row.getString("main_code"));
			row.setString("main_code", newMainRow.getString(row.getString("mn_code") + row.getString("main_code")));
			
			// The key now uses the merged main code, so it reads the summed need.
			String moMainQtyKey = getKey(row, new String[]{"mn_code", "main_code"});
			
			BigDecimal moMainTnQtys = mnMtrlRelDataRow.getNumeric(moMainQtyKey);
			row.setNumeric("new_tn_qty_s", moMainTnQtys);
			
			logger.debug("重新合并计算本工单并赋值工单：{}，主料：{}，需求数：{}", row.getString("mo_code"), 
					row.getString("main_code"), moMainTnQtys);
		});
		logger.debug("合并本工单相同物料需求和备料数end。");
	}
	
	// The point-material strategy decides which merge-by-material path builds the result.
	private void getResultForMnMtrlMergeTypeByMtrl(DataRow params, List<DataRow> mergeList, DataRow mainMergeResultDataRow, DataRow otherMoCanMergeDataRow){
		boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
		if(isPointMtrlNeed) {
			getResultForMnMtrlMergeTypeByMtrlAndIsPointMtrl(params, mergeList, mainMergeResultDataRow, otherMoCanMergeDataRow);
		}else {
			getResultForMnMtrlMergeTypeByMtrlAndNotPointMtrl(params, mergeList, mainMergeResultDataRow, otherMoCanMergeDataRow);
		}
	}
	
}
