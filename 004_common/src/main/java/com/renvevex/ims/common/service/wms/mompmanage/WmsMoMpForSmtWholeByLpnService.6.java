package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WmsMoMpForSmtWholeByLpnService extends BaseWmsMoMpForSmtByLpnService {

    private static final Logger logger = LoggerFactory.getLogger(WmsMoMpForSmtWholeByLpnService.class);

    /**
     * Filters the material rows and the location rows and returns the kept material rows. The
     * material pass must run first because the location pass reads the existsMtrlRow, zeroMtrlRow
     * and repeatMtrlRow marks that it leaves.
     */
    private List<DataRow> screenMnMtrlAndMtrllocDtList(DataRow params,
                                                       DataTable mnMtrlDataTable,
                                                       List<DataRowImpl> moMtrllocDtList) {

        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);

        DataRow locRow = params.getObject("loc_row", DataRow.class);


        DataRow existsMtrlRow = CaseSensitiveDataRowImpl.create();
        DataRow repeatMtrlRow = CaseSensitiveDataRowImpl.create();
        DataRow zeroMtrlRow = CaseSensitiveDataRowImpl.create();

        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);

        DataRow showMainRow = params.exists("show_main_row") ?
                params.getObject("show_main_row", DataRow.class) :
                CaseSensitiveDataRowImpl.create();


        List<DataRow> moMnMtrlDtList = mnMtrlDataTable.stream().filter(row -> {
            // Location rows are keyed by mo_code, so this copy lets material keys built from
            // mn_code line up with them.
            row.setString("mo_code", row.getString("mn_code"));

            if ("n".equals(row.getString("is_use_sku"))) {
                row.setNull("sku_code");
            }

            String moMainDosageKey = getKey(row, new String[]{"mn_code", "main_code"}, "dosage");
            //------------------------------------------------------------
            // 记录总用量，用于最后的显示项判断
            //------------------------------------------------------------
            if (isMain(row)) {
                // The main dosage is recorded before the zero and position checks, so it still
                // counts for rows that are later dropped.
                mnMtrlRelDataRow.setNumeric(moMainDosageKey, row.getNumeric("dosage"));
            }

            String moMainMtrlkey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"});
            // The three-part key is marked before any row is dropped. This lets the location pass
            // tell a material that was dropped (bs.msg.2168) from one that never appeared
            // (bs.msg.2534).
            existsMtrlRow.setString(moMainMtrlkey, "y");


            //------------------------------------------------------------
            // 后续的校验可能不通过并被删除
            // 如果被删除了，则说明他在工单排位表中未定义，也就不应该自动补全数据
            // 这里 只添加排位表中有定义的工单主料SKU
            //------------------------------------------------------------
            String key = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code"});
            // sku总需求数量
            if (NumberUtils.lessEqual(row.getNumeric("tn_qty_s"), BigDecimal.ZERO)) {
                logger.debug("删除：物料表tn_qty_s:{}<=0,data:{}", row.getString("tn_qty_s"), CoreUtils.objectToJson(row));
                zeroMtrlRow.setString(key, "y");
                return false;
            }

            if (isPointMtrlNeed && NumberUtils.lessEqual(row.getNumeric("tn_qty"), BigDecimal.ZERO)) {
                logger.debug("删除：物料表tn_qty:{}<=0,data:{}", row.getString("tn_qty"), CoreUtils.objectToJson(row));
                zeroMtrlRow.setString(key, "y");
                return false;
            }

            if (isPointMtrlNeed && NumberUtils.lessEqual(row.getNumeric("mn_qty"), BigDecimal.ZERO)) {
                logger.debug("删除：物料表mn_qty:{}<=0,data:{}", row.getString("mn_qty"), CoreUtils.objectToJson(row));
                zeroMtrlRow.setString(key, "y");
                return false;
            }

            if (locRow.notExists(key)) {
                // 未在排位表中定义的物料
                logger.debug("删除：物料在排位表中未定义,data:{}", CoreUtils.objectToJson(row));
                return false;
            }

            // 保存后查询时，只处理保存后的主料对应的记录
            if (!showMainRow.isEmpty()
                    && showMainRow.notExists(getKey(row, new String[]{"mn_code", "main_code"}))) {
                logger.debug("删除：保存后查询单物料备料列表，该物料不显示,data:{}", CoreUtils.objectToJson(row));
                return false;
            }

            // The key is marked and the set* calls run before the duplicate check. A repeated row
            // still adds its data, but only the first row with this key is returned.
            existsMtrlRow.setString(key, "y");
            setIntegerMtrlData(params, row);
            setMoCodeList(params, row.getString("mn_code"));
            setMnMtrlRelationData(params, row);

            if (repeatMtrlRow.exists(key)) {
                return false;
            }

            repeatMtrlRow.setString(key, "y");
            return true;
        }).collect(Collectors.toList());


        DataRow backupMtrllocDataRow = params.getObject("backup_mtrlloc_data", DataRow.class);
        DataRow moMtrllocRelDataRow = getMoMtrllocRelationData(params);
        List<DataRowImpl> newMoMtrllocDtList = moMtrllocDtList.stream().filter((row) -> {

            String moMainDosageKey = getKey(row, new String[]{"mo_code", "main_code"}, "dosage");
            //------------------------------------------------------------
            // 记录总用量，用于最后的显示项判断
            //------------------------------------------------------------
            if (isMain(row)) {
                // For trays the dosage is added once per mo_code, main_code and dev_code. For
                // example, three tray rows of one device with dosage 2 give 2, not 6.
                if (2 == row.getInt("pos_type")) {
                    //托盘名称重复的不重复计算用量
                    String trayDosageKey = getKey(row, new String[]{"mo_code", "main_code", "dev_code"}, "tray_dosage");
                    if (repeatMtrlRow.notExistsOrIsEmpty(trayDosageKey)) {
                        addQtyToRow(moMtrllocRelDataRow,moMainDosageKey, row.getNumeric("dosage"));
                        repeatMtrlRow.setString(trayDosageKey,"y");
                    }
                } else {
                    addQtyToRow(moMtrllocRelDataRow,moMainDosageKey, row.getNumeric("dosage"));
                }
            }

            String key = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});

            // This check must stay ahead of the existence check. Rows dropped for zero demand are
            // not in existsMtrlRow and would otherwise throw.
            if (zeroMtrlRow.exists(key)) {
                // 说明已被判定为需要删除的主料
                logger.debug("删除排位表：物料需求=0,data:{}", CoreUtils.objectToJson(row));
                return false;
            }

            if (!showMainRow.isEmpty()
                    && showMainRow.notExists(getKey(row, new String[]{"mo_code", "main_code"}))) {
                //保存后查询物料表记录
                logger.debug("删除：保存后查询单物料备料列表，该物料不显示,data:{}", CoreUtils.objectToJson(row));
                return false;
            }

            // A location row whose material did not survive raises an error. A row with a SKU gets
            // bs.msg.2533. Otherwise bs.msg.2534 is used when the material was never listed, and
            // bs.msg.2168 when it was listed but dropped.
            if (existsMtrlRow.notExists(key)) {
                //物料必须SKU都查才能查到
                if (row.existsAndNotEmpty("sku_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2533",
                            row.getString("mo_code"),
                            row.getString("mtrl_code"),
                            row.getString("sku_code")));
                }
                String moMainMtrlkey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"});
                if (existsMtrlRow.notExists(moMainMtrlkey)) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2534",
                            row.getString("mo_code"),
                            row.getString("mtrl_code")));
                } else {
                    // 说明被删除了，在排位表中未定义
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2168",
                            row.getString("mo_code"),
                            row.getString("mtrl_code"),
                            row.getString("dev_code"),
                            row.getString("pos_code")));
                }
            }


            // Tray rows (pos_type 2) are reduced by mo_code, main_code and dev_code. The first row
            // of a tray is kept and marks both the tray key and its own sub_code/pos_code key. A
            // later row at that same position also passes. A later row at another position is
            // copied into the backup list under the tray key and dropped; addShowTrayMoMtrlloc
            // adds it back after the location filters have run.
            if (2 == row.getInt("pos_type")) {
                //托盘中所有主料SKU必须显示，重复的屏蔽并采用表示的SKU显示
                String trayKey = getKey(row, new String[]{"mo_code", "main_code", "dev_code"}, "tray");

                String repeatTrayMainLocKey = getKey(row, new String[]{"mo_code", "main_code", "dev_code", "sub_code", "pos_code"}, "tray");

                if (repeatMtrlRow.exists(trayKey)) {
                    //这里有个重复托盘需要记录和重复仓位的区别
                    // 如果不是重复的仓位，则相当于托盘中对应多个物料，则每个物料不需要重复累加用量
                    // 如果是重复托盘，则需要累加
                    if (repeatMtrlRow.notExists(repeatTrayMainLocKey)) {
                        // 重复托盘
                        logger.debug("删除排位表：托盘,data:{}", CoreUtils.objectToJson(row));

                        List<DataRow> trayList;
                        if (backupMtrllocDataRow.exists(trayKey)) {
                            trayList = backupMtrllocDataRow.getObject(trayKey, List.class);
                        } else {
                            trayList = new ArrayList<>();
                            backupMtrllocDataRow.setObject(trayKey, trayList);
                        }

                        // The backup gets a copy so that later changes to the row do not reach it.
                        DataRow otherTrayRow = DataRowImpl.create();
                        otherTrayRow.addAll(row);
                        trayList.add(otherTrayRow);


                        return false;
                    }
                } else {
                    // 这个托盘可用
                    // 用于后续区分是否是重复托盘
                    repeatMtrlRow.setString(repeatTrayMainLocKey, "y");
                    repeatMtrlRow.setString(trayKey, "y");
                    repeatMtrlRow.setString(key, "y");

                }
            }


            setIntegerMtrlData(params, row);
            setMoMtrllocRelationData(params, row);


            return true;
        }).collect(Collectors.toList());

        // The caller keeps a reference to this list, so it is refilled in place rather than
        // replaced; after this call it holds only the kept location rows.
        moMtrllocDtList.clear();
        moMtrllocDtList.addAll(newMoMtrllocDtList);


        return moMnMtrlDtList;
    }


    /**
     * Maps mtrlloc_id to pos_seq. This only happens when ob_rute is pos_code; without ob_rute the
     * default is mtrl_code and the map stays empty.
     */
    private DataRow getMoDevCodePosSeqData(DataRow params) {

        DataRow moDevCodePosSeqDataRow = CaseSensitiveDataRowImpl.create();

        String obRuteType = DataRowUtils.getStringOrDef(params, "ob_rute", "mtrl_code");

        //只有点击按位置出库才进行排序
        if (!StringUtils.equals(obRuteType, "pos_code")) {
            return moDevCodePosSeqDataRow;
        }

        StringBuilder query = new StringBuilder();

        addTempQuerySql(params, query);

        query.append("select mtrlloc_id,c.pos_seq from bs_mo_mtrlloc a \n");
        query.append("inner join temp_mo on temp_mo.org_code=a.org_code and a.mo_code =temp_mo.mo_code\n");

        // Both joins are left joins, so a location with no matching device position still appears
        // with a null pos_seq.
        query.append("left join bs_dev b on a.org_code=b.org_code and a.dev_code=b.dev_Code \n");
        query.append("left join bs_dev_md_pos c on b.org_Code=c.org_code and b.dmd_code=c.dmd_Code \n");
        query.append("and a.sub_code=c.sub_code and a.pos_code=c.pos_code \n");

        query.append("where a.org_code =:org_code \n");


        DataTable dataTable = masterDaoHelper.select(query.toString(), params);


        if (dataTable.isEmpty()) {
            return moDevCodePosSeqDataRow;
        }

        dataTable.forEach((row) -> {
            moDevCodePosSeqDataRow.setNumeric(row.getString("mtrlloc_id"), row.getNumeric("pos_seq"));
        });


        return moDevCodePosSeqDataRow;
    }


    /**
     * Builds a set of mo_code|mtrl_code|sku_code keys and also stores it in params as
     * mpwork_sku_row.
     */
    private DataRow getMpworkSkuAttr(DataRow params) {
        DataRow mpworkSkuDataRow = CaseSensitiveDataRowImpl.create();
        StringBuilder query = new StringBuilder();
        addTempQuerySql(params, query);

        addQueryMoMtrllocMpworkSkuSql(query);

        DataTable dataTable = masterDaoHelper.select(query.toString(), params);

        // Rework needs at least one row. In single-order mode at least one row must also belong to
        // the current order.
        if ("y".equals(getStringOrDefaultBlank(params, "is_rework_mp"))) {
            //如果是返工备料，则必须有至少一行数据
            if (dataTable.isEmpty()) {

                if (showAllMoDateTableInfo(params)) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1203",
                            params.getString("mo_code")));
                } else {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0586",
                            params.getString("mo_code")));
                }

            } else {
                if (!showAllMoDateTableInfo(params)) {
                    boolean isMatchMo = dataTable.stream().anyMatch(row -> {
                        return params.getString("mo_code").equals(row.getString("mo_code"));
                    });

                    if (!isMatchMo) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0586",
                                params.getString("mo_code")));
                    }

                }
            }
        }

        dataTable.forEach((row) -> {
            String key = getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"});
            mpworkSkuDataRow.setString(key, "y");
        });

        params.setObject("mpwork_sku_row", mpworkSkuDataRow);

        return mpworkSkuDataRow;
    }


    /**
     * Narrows the shown location rows in place by order, device, sub area and, for rework, by SKU.
     * An empty dev_code or sub_code parameter does not filter.
     */
    private void screenDevAndSubCodeAndMpworkSkuAttr(DataRow params,
                                                     List<DataRowImpl> showMoMtrllocDtList,
                                                     DataRow mpworkSkuDataRow) {
        boolean isDevCode = params.existsAndNotEmpty("dev_code");
        boolean isSubCode = params.existsAndNotEmpty("sub_code");
        boolean isReworkMp = "y".equals(getStringOrDefaultBlank(params, "is_rework_mp"));
        boolean isShowAllMo = showAllMoDateTableInfo(params);

        DataRow existsMoRow = CaseSensitiveDataRowImpl.create();

        boolean isCalcCurMoMtrlTnQty=isMpCalcByMtrl(params);
        List<DataRowImpl> newList = showMoMtrllocDtList.stream().filter((row) -> {


            // This part runs before any row is rejected. Per-order quantities are computed once
            // per mo_code, and total_mn_qty of every row, shown or not, grows by the mergeable
            // demand of other orders.
            if(!isCalcCurMoMtrlTnQty){
                if (existsMoRow.notExists(row.getString("mo_code"))) {
                    calcCurMoMnMtrlQty(params,row.getString("mo_code"));
                    existsMoRow.setString(row.getString("mo_code"),"y");
                }
                // 当前工单当前主料的总需求数量加上本工单可合并的其它工单该主料的需求数量

                DataRow mainMergeTnQtyRow=getCurMoCanMergeOtherMainRow(params);
                String mergeMoMainKey=getKey(row,new String[]{"mo_code","main_code"});
                BigDecimal otherMainMergeTnQty=getNumberOrDefaultZero(mainMergeTnQtyRow,mergeMoMainKey);
                logger.debug("工单：{}，主料：{} 增加本工单其它可合并需求数：{}",row.getString("mo_code"),row.getString("main_code"),otherMainMergeTnQty);
                addQtyToRow(row,"total_mn_qty",otherMainMergeTnQty);
            }

            if (!isShowAllMo && !StringUtils.equals(params.getString("mo_code"), row.getString("mo_code"))) {

                return false;
            }

            if (isDevCode && !StringUtils.equals(params.getString("dev_code"), row.getString("dev_code"))) {
                return false;
            }

            if (isSubCode && !StringUtils.equals(params.getString("sub_code"), row.getString("sub_code"))) {
                return false;
            }

            // A rework row is kept only if mo_code, mtrl_code and sku_code appear in the set built
            // by getMpworkSkuAttr.
            if (isReworkMp) {
                String key = getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"});
                if (mpworkSkuDataRow.notExists(key)) {
                    return false;
                }
            }

            return true;
        }).collect(Collectors.toList());

        showMoMtrllocDtList.clear();
        showMoMtrllocDtList.addAll(newList);
    }


    /**
     * Each kept tray row is expanded with its backup rows. Each copy starts from the kept row and
     * takes the listed fields from the backup only where they are not blank.
     */
    private void addShowTrayMoMtrlloc(DataRow params,
                                      List<DataRowImpl> showMoMtrllocDtList) {
        DataRow backupMtrllocDataRow = params.getObject("backup_mtrlloc_data", DataRow.class);

        List<DataRowImpl> addTrayList = new ArrayList<>();

        showMoMtrllocDtList.forEach((row) -> {
            if (2 == row.getInt("pos_type")) {
                String trayKey = getKey(row,
                        new String[]{"mo_code", "main_code", "dev_code"}, "tray");
                if (backupMtrllocDataRow.exists(trayKey)) {
                    List<DataRow> backupList = backupMtrllocDataRow.getObject(trayKey, List.class);
                    if (backupList == null || backupList.isEmpty()) {
                        return;
                    }
                    for (DataRow backupRow : backupList) {
                        DataRowImpl trayRow = new DataRowImpl();
                        trayRow.addAll(row);
                        BsUtils.copyNotBlankValue(backupRow, trayRow,
                                new String[]{"mtrlloc_id",
                                        "sub_code", "pos_code",
                                        "mtrl_code", "main_code",
                                        "mtrl_name", "mtrl_desc"});
                        addTrayList.add(trayRow);
                    }


                }
            }
        });

        // New rows are collected first and added after the loop, because adding to the list while
        // iterating it would fail.
        showMoMtrllocDtList.addAll(addTrayList);
    }


    /**
     * Builds the result for the first order in moList, then calls itself with the rows of the
     * other orders. Each call removes one order, so the depth equals the number of orders. It
     * expects moList to be non-empty, because remove(0) throws on an empty list. It overwrites
     * mo_code in params and empties moList.
     */
    private List<DataRowImpl> calcResultShowOrHideForMoGrp(DataRow params,
                                                           List<DataRowImpl> moMtrllocDtList,
                                                           DataRow storelocCodeDataRow,
                                                           DataRow moDevCodePosSeqDataRow,
                                                           List<String> moList,
                                                           List<DataRow> moMnMtrlDtList) {


        if (!moList.isEmpty()) {
            // Later merge and grouping steps read the current order from params.mo_code.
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
        screenCurMoCanMergeLocList(params, curMoLocList,
                curMoCanMergeDataRow, otherMoMtrlSkuMergeRow, otherMoCanMergeDataRow);

        DataRow mainMergeResultDataRow = params.getObject("main_merge_result_data_row", DataRow.class);

        List<DataRowImpl> notMergeList = new ArrayList<>();

        List<DataRowImpl> pointAndMergeList = new ArrayList<>();

        // Each row of the current order goes to exactly one list: it is dropped, mergeable (its
        // mtrlloc_id is in curMoCanMergeDataRow) or not merged.
        curMoLocList.forEach(row -> {
            String mergeMoMainPosKey = getKey(row,
                    new String[]{"mo_code", "main_code", "dev_code", "sub_code", "pos_code"});

            // A position whose mo_code, main_code, dev_code, sub_code and pos_code is already
            // merged into another order is left out of this order's result.
            if (mainMergeResultDataRow.existsAndNotEmpty(mergeMoMainPosKey)) {
                logger.debug("删除：当前工单：{}主料：{}，设备：{}，分区：{}，位置：{} 已被工单：{}合并。",
                        row.getString("mo_code"), row.getString("main_code"),
                        row.getString("dev_code"), row.getString("sub_code"),
                        row.getString("pos_code"), mainMergeResultDataRow.getString(mergeMoMainPosKey));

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
            result.addAll(calcResultShowOrHide(params, notMergeList, storelocCodeDataRow, moDevCodePosSeqDataRow));
        }

        if (!pointAndMergeList.isEmpty()) {
            result.addAll(getResultForMergeAndIsPointMtrlNeed(params, pointAndMergeList, storelocCodeDataRow,
                    moDevCodePosSeqDataRow, mainMergeResultDataRow, otherMoCanMergeDataRow, otherMoMtrlSkuMergeRow));
        }


        moList.remove(0);
        // Other orders are processed only when all orders are shown. Otherwise their rows are
        // dropped here.
        if (!moList.isEmpty() && showAllMoDateTableInfo(params)) {

            result.addAll(calcResultShowOrHideForMoGrp(params, otherMoLocList,
                    storelocCodeDataRow, moDevCodePosSeqDataRow, moList, moMnMtrlDtList));

        } else {
            // Only for debug output: lists entries from other orders that found no match, skipping
            // keys that begin with cur_mo_merge.
            if (logger.isDebugEnabled()) {
                if (!otherMoCanMergeDataRow.isEmpty()) {
                    otherMoCanMergeDataRow.forEach((key, list) -> {
                        if (!key.startsWith("cur_mo_merge")) {
                            for (DataRow dataRow : ((List<DataRow>) list)) {
                                logger.debug("不合并：排位表工单：{}，物料：{}，设备：{}，分区：{}，位置：{}，SKU：{}未找到匹配数据",
                                        dataRow.getString("mo_code"), dataRow.getString("mtrl_code"),
                                        dataRow.getString("dev_code"), dataRow.getString("sub_code"),
                                        dataRow.getString("pos_code"), dataRow.getString("sku_code"));
                            }
                        }
                    });
                }
            }
        }


        return result;
    }
}
