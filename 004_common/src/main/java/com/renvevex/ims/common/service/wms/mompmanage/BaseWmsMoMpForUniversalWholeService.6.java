package com.renvevex.ims.common.service.wms.mompmanage;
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

public class BaseWmsMoMpForUniversalWholeService extends BaseWmsMoMpForUniversalByLpnService {

    private static final Logger logger = LoggerFactory.getLogger(BaseWmsMoMpForUniversalWholeService.class);

    /*****************************************************************************************************************
     *********************************************构造结果*************************************************************
     ****************************************************************************************************************/

    /**
     * 构造物料排位结果表
     *
     * @param resultList
     * @return
     */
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

    /**
     * 筛选批次的生成出库单的数据
     *
     * @param params
     * @param mnLpnOutDataTable
     */
    private void screenMnLpnOutDataTable(DataRow params, DataTable mnLpnOutDataTable) {
        // Same normalization as the material filter: mo_code becomes mn_code, and sku_code is
        // cleared when is_use_sku is "n". Rows are changed in place.
        mnLpnOutDataTable.forEach(row -> {
            // 指定使用的工单为备料工单
            row.setString("mo_code", row.getString("mn_code"));
            if ("n".equals(row.getString("is_use_sku"))) {
                row.setNull("sku_code");
            }
            setMoMtrlOutRelationData(params, row);
        });
    }

    /**
     * 筛选 mnMtrlDataTable moMtrllocDtList
     * <p>
     * 1. 备料维护的物料, 排位表中没有
     * 2. 备料维护中不显示的成品
     * 3. 备料维护tn_qty<=0、mn_qty<=0
     * 4. 备料维护tn_qty_s<=0
     * 5. 排位表中有, 备料维护中没有的物料报错
     * 6. 备料表中的物料可能存在重复数据
     *
     * @param params
     * @param mnMtrlDataTable
     * @param moMtrllocDtList
     * @return
     */
    private List<DataRow> screenMnMtrlAndMtrllocDtList(DataRow params, DataTable mnMtrlDataTable, List<DataRowImpl> moMtrllocDtList) {
        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
        // params must carry loc_row; its keys are mn_code/main_code/mtrl_code/sku_code, and
        // material rows not found in it are dropped.
        DataRow locRow = (DataRow) params.getObject("loc_row", DataRow.class);
        DataRow existsMtrlRow = CaseSensitiveDataRowImpl.create();
        DataRow repeatMtrlRow = CaseSensitiveDataRowImpl.create();
        DataRow zeroMtrlRow = CaseSensitiveDataRowImpl.create();

        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);

        // An empty or absent show_main_row means every main item is kept.
        DataRow showMainRow = (params.exists("show_main_row")) ? (DataRow) params.getObject("show_main_row", DataRow.class) : CaseSensitiveDataRowImpl.create();
        // The filter has side effects: each row has mo_code set to mn_code and sku_code cleared
        // before any key is built, so material keys line up with the location-table keys built
        // from mo_code and sku_code further down.
        List<DataRow> moMnMtrlDtList =
                (List) mnMtrlDataTable.stream().filter(row -> {
                    // 指定使用的工单为备料工单
                    row.setString("mo_code", row.getString("mn_code"));
                    if ("n".equals(row.getString("is_use_sku"))) {
                        row.setNull("sku_code");
                    }
                    // 设置成品用量
                    String moMainDosageKey = getKey(row, new String[]{"mn_code", "main_code"}, "dosage");
                    if (isMain(row)) {
                        mnMtrlRelDataRow.setNumeric(moMainDosageKey, row.getNumeric("dosage"));
                    }
                    // 备料工单成品存在
                    String moMainMtrlkey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"});
                    // This three-part key is recorded before the quantity checks, so a material
                    // dropped for zero quantity still counts as existing; the error choice further
                    // down depends on this.
                    existsMtrlRow.setString(moMainMtrlkey, "y");

                    String key = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code"});
                    // tn_qty_s is always checked, while tn_qty and mn_qty are checked only when
                    // isPointMtrlNeed is set. A dropped key goes into zeroMtrlRow, so matching
                    // location rows are removed quietly instead of raising an error.
                    if (NumberUtils.lessEqual(row.getNumeric("tn_qty_s"), BigDecimal.ZERO)) {
                        logger.debug("删除：物料表tn_qty_s:{}<=0,data:{}", row.getString("tn_qty_s"), CoreUtils.objectToJson(row));
                        // 记录，后续筛选排位表时使用
                        zeroMtrlRow.setString(key, "y");
                        return false;
                    }

                    if (isPointMtrlNeed && NumberUtils.lessEqual(row.getNumeric("tn_qty"), BigDecimal.ZERO)) {
                        logger.debug("删除：物料表tn_qty:{}<=0,data:{}", row.getString("tn_qty"), CoreUtils.objectToJson(row));
                        // 记录，后续筛选排位表时使用
                        zeroMtrlRow.setString(key, "y");
                        return false;
                    }
                    if (isPointMtrlNeed && NumberUtils.lessEqual(row.getNumeric("mn_qty"), BigDecimal.ZERO)) {
                        logger.debug("删除：物料表mn_qty:{}<=0,data:{}", row.getString("mn_qty"), CoreUtils.objectToJson(row));
                        // 记录，后续筛选排位表时使用
                        zeroMtrlRow.setString(key, "y");
                        return false;
                    }

                    if (locRow.notExists(key)) {
                        logger.debug("删除：物料在排位表中未定义,data:{}", CoreUtils.objectToJson(row));
                        return false;
                    }
                    // 只保留需要显示的成品
                    if (!showMainRow.isEmpty() && showMainRow.notExists(getKey(row, new String[]{"mn_code", "main_code"}))) {
                        logger.debug("删除：保存后查询单物料备料列表，该物料不显示,data:{}", CoreUtils.objectToJson(row));
                        return false;
                    }
                    // These setters run before the duplicate check, so every duplicate material
                    // row still feeds the relation data. Only the first row per four-part key is
                    // returned.
                    existsMtrlRow.setString(key, "y");
                    setIntegerMtrlData(params, row);
                    setMoCodeList(params, row.getString("mn_code"));
                    setMnMtrlRelationData(params, row);
                    // 备料表可能存在重复数据，去重
                    if (repeatMtrlRow.exists(key)) {
                        return false;
                    }
                    repeatMtrlRow.setString(key, "y");
                    return true;
                }).collect(Collectors.toList());

        DataRow moMtrllocRelDataRow = getMoMtrllocRelationData(params);
        DataRow existsDosageRow = CaseSensitiveDataRowImpl.create();
        // Main dosage is added once per mo_code/main_code/wp_code, and the sum is kept per
        // mo_code/main_code. For example, dosage 2 on wp A twice and on wp B once gives 4. The sum
        // is taken before the row filters, so rows removed here still count.
        List<DataRowImpl> newMoMtrllocDtList = moMtrllocDtList.stream().filter(row -> {
            // 设置成品用量
            String moMainDosageKey = getKey(row, new String[]{"mo_code", "main_code"}, "dosage");
            String moMainWpDosageKey = getKey(row, new String[]{"mo_code", "main_code", "wp_code"}, "dosage");
            if (isMain(row) && existsDosageRow.notExists(moMainWpDosageKey)) {
                addQtyToRow(moMtrllocRelDataRow, moMainDosageKey, row.getNumeric("dosage"));
                existsDosageRow.setString(moMainWpDosageKey, "y");
            }

            String key = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
            if (zeroMtrlRow.exists(key)) {
                logger.debug("删除排位表：物料需求=0,data:{}", CoreUtils.objectToJson(row));
                return false;
            }

            // 只保留需要显示的成品
            if (!showMainRow.isEmpty() && showMainRow.notExists(getKey(row, new String[]{"mo_code", "main_code"}))) {
                logger.debug("删除：保存后查询单物料备料列表，该物料不显示,data:{}", CoreUtils.objectToJson(row));
                return false;
            }

            // 排位表存在, 备料工单没有
            if (existsMtrlRow.notExists(key)) {
                if (row.existsAndNotEmpty("sku_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2533", row.getString("mo_code"), row.getString("mtrl_code"), row.getString("sku_code")));
                }
                String moMainMtrlkey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"});
                if (existsMtrlRow.notExists(moMainMtrlkey)) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2534", row.getString("mo_code"), row.getString("mtrl_code")));
                }
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2169", row.getString("mo_code"), row.getString("mtrl_code"), row.getString("wp_code")));
            }
            setIntegerMtrlData(params, row);
            setMoMtrllocRelationData(params, row);
            return true;
        }).collect(Collectors.toList());
        // The list is replaced in place, so the caller's reference sees the filtered rows.
        moMtrllocDtList.clear();
        moMtrllocDtList.addAll(newMoMtrllocDtList);
        return moMnMtrlDtList;
    }

    /**
     * 查询工单sku属性
     *
     * @param params
     */
    @Override
    protected DataRow getMpworkSkuAttr(DataRow params) {
        DataRow mpworkSkuDataRow = CaseSensitiveDataRowImpl.create();
        StringBuilder query = new StringBuilder();
        addTempQuerySql(params, query);
        addQueryMoMtrllocMpworkSkuSql(query);
        DataTable dataTable = masterDaoHelper.select(query.toString(), params);

        // These checks apply only to rework. An empty result is an error, with a different message
        // in show-all mode. Outside show-all mode, at least one row must belong to the requested
        // mo_code.
        if ("y".equals(getStringOrDefaultBlank(params, "is_rework_mp"))) {
            if (dataTable.isEmpty()) {
                if (showAllMoDateTableInfo(params)) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1203", params.getString("mo_code")));
                }
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0586", params.getString("mo_code")));

            }
            if (!showAllMoDateTableInfo(params)) {
                boolean isMatchMo = dataTable.stream().anyMatch(row -> params.getString("mo_code").equals(row.getString("mo_code")));
                if (!isMatchMo) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0586", params.getString("mo_code")));
                }
            }
        }
        dataTable.forEach(row -> {
            // Keys are mo_code/mtrl_code/sku_code, matching the rework filter in
            // screenWpCodeAndMpworkSkuAttr.
            String key = getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"});
            mpworkSkuDataRow.setString(key, "y");
        });
        // 结果存入params的mpwork_sku_row
        params.setObject("mpwork_sku_row", mpworkSkuDataRow);
        return mpworkSkuDataRow;
    }

    /**
     * 筛选出满足条件的数据
     *  screenWpCodeAndMpworkSkuAttr 筛选wp_code相同、是否查当前备料、mo是否匹配
     *
     * @param params
     * @param showMoMtrllocDtList
     */
    private void screenWpCodeAndMpworkSkuAttr(DataRow params, List<DataRowImpl> showMoMtrllocDtList, DataRow mpworkSkuDataRow) {
        boolean isWpCode = params.existsAndNotEmpty("wp_code");
        boolean isReworkMp = "y".equals(getStringOrDefaultBlank(params, "is_rework_mp"));
        boolean isShowAllMo = showAllMoDateTableInfo(params);

        DataRow existsMoRow = CaseSensitiveDataRowImpl.create();
        final boolean isCalcCurMoMtrlTnQty = isMpCalcByMtrl(params);

        List<DataRowImpl> newList = showMoMtrllocDtList
                .stream()
                .filter(row -> {
                    // 未按物料计算时，增加本工单其它可合并的需求数
                    if (!isCalcCurMoMtrlTnQty) {
                        if (existsMoRow.notExists(row.getString("mo_code"))) {
                            calcCurMoMnMtrlQty(params, row.getString("mo_code"));
                            existsMoRow.setString(row.getString("mo_code"), "y");
                        }
                        DataRow mainMergeTnQtyRow = getCurMoCanMergeOtherMainRow(params);
                        String mergeMoMainKey = getKey(row, new String[]{"mo_code", "main_code"});
                        BigDecimal otherMainMergeTnQty = getNumberOrDefaultZero(mainMergeTnQtyRow, mergeMoMainKey);
                        logger.debug("工单：{}，主料：{} 增加本工单其它可合并需求数：{}",
                                row.getString("mo_code"), row.getString("main_code"), otherMainMergeTnQty);
                        addQtyToRow(row, "total_mn_qty", otherMainMergeTnQty);
                    }

                    // Outside show-all mode, only rows of params mo_code are kept. wp_code narrows
                    // further only when it is given.
                    if (!isShowAllMo && !StringUtils.equals(params.getString("mo_code"), row.getString("mo_code"))) {
                        return false;
                    }
                    if (isWpCode && !StringUtils.equals(params.getString("wp_code"), row.getString("wp_code"))) {
                        return false;
                    }

                    if (isReworkMp) {
                        String key = getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"});
                        if (mpworkSkuDataRow.notExists(key)) {
                            return false;
                        }
                    }
                    return true;
                }).collect(Collectors.toList());

        // The caller's list is replaced in place.
        showMoMtrllocDtList.clear();
        showMoMtrllocDtList.addAll(newList);
    }

    /**
     * 计算每一个工单如何显示隐藏
     *
     * @param params
     * @param moMtrllocDtList
     * @param storelocCodeDataRow
     * @param moList
     * @param moMnMtrlDtList
     * @return
     */
    private List<DataRowImpl> calcResultShowOrHideForMoGrp(DataRow params, List<DataRowImpl> moMtrllocDtList, DataRow storelocCodeDataRow, List<String> moList, List<DataRow> moMnMtrlDtList){
        // params mo_code is overwritten with the head of moList. The merge, grouping and screening
        // calls below treat it as the current work order.
        if(!moList.isEmpty()) {
            params.setString("mo_code", moList.get(0));
        }
        calcMergeTnQtysForMoGrp(params, moMnMtrlDtList);
        List<DataRowImpl> curMoLocList = new ArrayList<>();
        List<DataRowImpl> otherMoLocList = new ArrayList<>();
        groupByMoMtrllocList(params, moMtrllocDtList, curMoLocList, otherMoLocList);

        // 筛选其他工单可合并的排位数据
        DataRow otherMoCanMergeDataRow = CaseSensitiveDataRowImpl.create();
        DataRow otherMoMtrlSkuMergeRow = CaseSensitiveDataRowImpl.create();
        // Other work orders are screened first because the current-order screening takes their
        // merge results as input.
        screenOtherMoCanMergeLocList(params, otherMoLocList, otherMoCanMergeDataRow, otherMoMtrlSkuMergeRow);

        // 筛选当前工单可合并的排位数据
        DataRow curMoCanMergeDataRow = CaseSensitiveDataRowImpl.create();
        screenCurMoCanMergeLocList(params, curMoLocList, curMoCanMergeDataRow, otherMoMtrlSkuMergeRow, otherMoCanMergeDataRow);

        DataRow mainMergeResultDataRow = (DataRow) params.getObject("main_merge_result_data_row", DataRow.class);

        List<DataRowImpl> notMergeList = new ArrayList<>();
        List<DataRowImpl> pointAndMergeList = new ArrayList<>();
        // A row whose mo/main/dev/wp/wu position has a non-empty entry in
        // main_merge_result_data_row is dropped. Otherwise its mtrlloc_id decides between the
        // merge path and the plain path.
        curMoLocList.forEach(row -> {
            String mergeMoMainPosKey = getKey(row, new String[]{"mo_code", "main_code", "dev_code", "wp_code", "wu_code"});
            if (mainMergeResultDataRow.existsAndNotEmpty(mergeMoMainPosKey)) {
                logger.debug("删除：当前工单：{}主料：{}，设备：{}，工序：{}，工位：{} 已被工单：{}合并。",
                        row.getString("mo_code"), row.getString("main_code"), row.getString("dev_code"), row.getString("wp_code"), row.getString("wu_code"), mainMergeResultDataRow.getString(mergeMoMainPosKey));
                return;
            }

            if (curMoCanMergeDataRow.exists(row.getString("mtrlloc_id"))) {
                pointAndMergeList.add(row);
            } else {
                notMergeList.add(row);
            }
        });

        List<DataRowImpl> result = new ArrayList<>();
        if (!notMergeList.isEmpty()) {
            result.addAll(calcResultShowOrHide(params, notMergeList, storelocCodeDataRow));
        }
        if (!pointAndMergeList.isEmpty()) {
            result.addAll(getResultForMergeAndIsPointMtrlNeed(params, pointAndMergeList, storelocCodeDataRow, mainMergeResultDataRow, otherMoCanMergeDataRow, otherMoMtrlSkuMergeRow));
        }

        // 移除已处理的工单，递归处理剩余工单
        if (!moList.isEmpty()) {
            moList.remove(0);
        }

        if(!moList.isEmpty()) {
            if (showAllMoDateTableInfo(params)) {
                result.addAll(calcResultShowOrHideForMoGrp(params, otherMoLocList, storelocCodeDataRow, moList, moMnMtrlDtList));
                return result;
            }
        }
        // Because of the early return above, this logging runs only at the last recursion level.
        // Its values are lists of DataRow, and keys starting with cur_mo_merge are skipped.
        if (logger.isDebugEnabled() && !otherMoCanMergeDataRow.isEmpty()) {
            otherMoCanMergeDataRow.forEach((key, list) -> {
                // 已合并的忽略
                if (key.startsWith("cur_mo_merge")) {
                    return;
                }
                for (DataRow dataRow : (List<DataRow>) list) {
                    logger.debug("不合并：排位表工单：{}，物料：{}，设备：{}，工序：{}，工位：{}，SKU：{}未找到匹配数据",
                            dataRow.getString("mo_code"), dataRow.getString("mtrl_code"), dataRow.getString("dev_code"),
                            dataRow.getString("wp_code"), dataRow.getString("wu_code"), dataRow.getString("sku_code"));
                }
            });
        }

        return result;
    }
}
