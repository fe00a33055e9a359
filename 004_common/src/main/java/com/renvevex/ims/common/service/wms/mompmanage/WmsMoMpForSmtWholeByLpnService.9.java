package com.renvevex.ims.common.service.wms.mompmanage;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Works out which LPN-managed rows to show for whole-order material prep. Rows with a batch go by
 * mo, material and batch, and rows without one go by mo, main material and location.
 */
public class WmsMoMpForSmtWholeByLpnService extends BaseWmsMoMpForSmtByLpnService {

    private static final Logger logger = LoggerFactory.getLogger(WmsMoMpForSmtWholeByLpnService.class);


    /**
     * 计算数据结果集的隐藏显示
     */
    private List<DataRowImpl> calcResultShowOrHideForIsPointMtrl(DataRow params, List<DataRowImpl> moMtrllocDtList, DataRow storelocCodeDataRow, DataRow moDevCodePosSeqDataRow) {

        //总需求数（制令单-物料）
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
        //制令单-物料-批次出库数
        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);

        //系统参数：制令单合并验配模式下是否允许验配数超出需求数
        int wmsp0040 = wmsStrategyService.getPhasePrmWholeMoNotMergeMpModelStrategy(params, null, null);

        //整单验配-需提示的位置
        DataRow wholeMoRow = CaseSensitiveDataRowImpl.create();

        //前端显示：采用算法：以需求料为大圆（360°），领出料为360°的一部分，盘出料为360°的一部分
        //1.按制令单、料号、批次维度：过滤生成可显示的物料集
        List<DataRowImpl> newList = moMtrllocDtList
                .stream()
                .filter(row -> {
                    //pcb，辅材是否可以备料
                    boolean isPcbCanMp = isPcbCanMpForMo(params, row.getString("mo_code"));
                    boolean isAuxCanMp = isAuxCanMpForMo(params, row.getString("mo_code"));
                    // Only rows with mg_type 1 continue. Rows with mtrl_spcl 2 or 3 are always
                    // dropped, and 4 or 5 only when the mo does not allow that prep.
                    if (1 != row.getInt("mg_type")) {
                        logger.debug("删除：物料非LPN管理,data:{}", CoreUtils.objectToJson(row));
                        return false;
                    }
                    if (!isPcbCanMp && 4 == row.getInt("mtrl_spcl")) {
                        logger.debug("删除：不能备料PCB,data:{}", CoreUtils.objectToJson(row));
                        return false;
                    }
                    if (!isAuxCanMp && 5 == row.getInt("mtrl_spcl")) {
                        logger.debug("删除：不能备料辅材,data:{}", CoreUtils.objectToJson(row));
                        return false;
                    }
                    if (2 == row.getInt("mtrl_spcl")
                            || 3 == row.getInt("mtrl_spcl")) {
                        logger.debug("删除：不能备料{},data:{}", columnMapHelper.getColumnValueName("mtrl_spcl", row.getInt("mtrl_spcl")), CoreUtils.objectToJson(row));
                        return false;
                    }

                    {
                        //总需求料
                        //制令单-主料
                        String moMainMtrlSkuQtyKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
                        //总需求数
                        row.setNumeric("main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuQtyKey));
                        //总出库数
                        row.setNumeric("main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuQtyKey));

                        //2.按照系统参数wmsp0040，合并验配模式下是否允许验配数超出需求数配置，过滤领出料，主要过滤：已领料够 并且合并验配模式下不允许超领的情况
                        String mtrlSkuKey = getKey(row, new String[]{"mtrl_code", "sku_code"});
                        // The material plus batch total takes priority. The per mo value set on
                        // the row just above is used only when that key is absent, and the same
                        // fallback applies to the issued total.
                        BigDecimal moMainMtrlSkuTnQtys = DataRowUtils.getNumericOrDef(mnMtrlRelDataRow, mtrlSkuKey, row.getNumeric("main_mtrl_sku_mn_qty"));
                        //已经领出总数
                        BigDecimal moMainMtrlSkuOutQtys = DataRowUtils.getNumericOrDef(moMtrlOutRelDataRow, mtrlSkuKey, row.getNumeric("main_mtrl_sku_out_qty"));
                        // Only the value 1 drops rows whose material batch is fully issued. Other
                        // values keep them and let the location checks decide.
                        if (1 == wmsp0040) {
                            if (NumberUtils.greaterEqual(moMainMtrlSkuOutQtys, moMainMtrlSkuTnQtys)) {
                                logger.debug("删除：wmsp0040=1且物料总出库数（{}）>=物料总需求数（{}） ,data:{}", moMainMtrlSkuOutQtys, moMainMtrlSkuTnQtys, CoreUtils.objectToJson(row));
                                return false;
                            }
                        }

                        //子制令单-位置出库数=领出数
                        if (2 == row.getInt("pos_type")) {
                            //托盘模式
                            //制令单-设备-主料
                            String trayLocMainOutQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "main_code"}, "tray");
                            //位置已出库数
                            BigDecimal trayLocMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, trayLocMainOutQtyKey);
                            //位置领出数
                            row.setNumeric("loc_out_qty", trayLocMainOutQty);
                        } else {
                            //制令单-子制令单-线体-位置-主料
                            String locMainOutQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "sub_code", "pos_code", "main_code"});
                            //位置已出库数
                            BigDecimal locMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, locMainOutQtyKey);
                            //位置领出数
                            row.setNumeric("loc_out_qty", locMainOutQty);
                        }

                        //3.按照系统参数wmsp0040，合并验配模式下是否允许验配数超出需求数配置，并且按可领取数据（位置需求-位置领出>0），确定需提示的主料的位置
                        //有NG物料 不允许超领，物料在NG料位才提示
                        //位置需求数
                        if (NumberUtils.greater(row.getNumeric("loc_mn_qty"), row.getNumeric("loc_out_qty"))) {
                            //用于确定需提示的料号批
                            String moMainMtrlSkuQtyNgKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"}, "ng_loc");
                            // These marks are read by the second pass, which runs only after
                            // newList is fully collected. Every row of the first pass has already
                            // marked wholeMoRow before any row is kept or dropped.
                            wholeMoRow.setString(moMainMtrlSkuQtyNgKey, "y");

                            //用于确定需提示的料号批的位置
                            String moMainMtrlSkuQtyNgDevLocKey = getKey(row, new String[]{"mo_code", "main_code", "dev_code", "sub_code", "pos_code"}, "ng_dev_loc");
                            wholeMoRow.setString(moMainMtrlSkuQtyNgDevLocKey, "y");
                        } else if (NumberUtils.greater(moMainMtrlSkuTnQtys, moMainMtrlSkuOutQtys)) {
                            //主料总需求数 > 主料总领出数据 记录设备位置
                            String moMainMtrlSkuQtyNgDevLocKey = getKey(row, new String[]{"mo_code", "main_code", "dev_code", "sub_code", "pos_code"}, "ng_dev_loc");
                            // The location is fully issued but the total is not, so the position
                            // is still marked. With no ng_loc mark for the batch, this lets the
                            // first such position be shown.
                            wholeMoRow.setString(moMainMtrlSkuQtyNgDevLocKey, "y");
                        }
                    }
                    return true;
                })
                //过滤后按设备-位置升序排序
                .collect(Collectors.toList())
                .stream()
                .sorted(Comparator.comparing((DataRow row) -> row.getString("dev_code"))
                        .thenComparing(row -> row.getString("pos_code"))
                )
                .collect(Collectors.toList());


        //4.设定隐藏显示 4.1.过滤出需提示的制令单、料号、批次，但是位置还未领出料的。
        //对NG料处理
        List<DataRowImpl> result = newList.stream()
                .filter(row -> {
                    //如果存在NG料，位置需求数 >位置已领出数，在前端展示并提示
                    String moMainMtrlSkuQtyNgKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"}, "ng_loc");
                    // Once a batch has an ng_loc mark, only its positions where loc_mn_qty is
                    // greater than loc_out_qty are kept. The first-position rule below is not
                    // applied.
                    if (wholeMoRow.existsAndNotEmpty(moMainMtrlSkuQtyNgKey)) {
                        //把不需要提示的位置去除
                        if (NumberUtils.greater(row.getNumeric("loc_mn_qty"), row.getNumeric("loc_out_qty"))) {
                            return true;
                        } else {
                            logger.debug("删除：位置出库数（{}）>=位置需求数（{}） ,data:{}", row.getNumeric("loc_out_qty"), row.getNumeric("loc_mn_qty"), CoreUtils.objectToJson(row));
                        }
                    } else {
                        //没有NG料按设备和位置排序的第一位
                        String moMainMtrlSkuQtyNgDevLocKey = getKey(row, new String[]{"mo_code", "main_code", "dev_code", "sub_code", "pos_code"}, "ng_dev_loc");
                        // A row without an ng_loc mark is shown only if its device position was
                        // marked. The key has no mtrl_code or sku_code, so a mark from any row of
                        // the same mo, main material and position counts.
                        if (wholeMoRow.existsAndNotEmpty(moMainMtrlSkuQtyNgDevLocKey)) {
                            // For a mo group, every marked position is kept, not just the first by
                            // sort order.
                            if (isMoGrp(params)) {
                                //制令单组时不只显示第一位
                                return true;
                            }
                            //按设备+位置排序，显示前面的位置
                            String moMainMtrlSkuQtyFirstKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"}, "first");
                            //每个制令单、料号、批次只显示一次，且显示排在第一位的物料
                            if (wholeMoRow.notExistsOrIsEmpty(moMainMtrlSkuQtyFirstKey)) {
                                // The first row seen for each mo, main material, material and
                                // batch is shown, and later rows with the same key are dropped.
                                // Because newList is sorted by dev_code then pos_code, rows at
                                // (D1,P2) and (D1,P1) for the same batch keep only P1.
                                wholeMoRow.setString(moMainMtrlSkuQtyFirstKey, "y");
                                logger.debug("按设备+位置排序，显示排在第一位的位置 ,data:{}", CoreUtils.objectToJson(row));
                                return true;
                            } else {
                                logger.debug("删除：位置出库数（{}）>=位置需求数（{}）,且已显示第一位 ,data:{}", row.getNumeric("loc_out_qty"), row.getNumeric("loc_mn_qty"), CoreUtils.objectToJson(row));
                            }
                        }
                    }
                    // Rows with neither mark, and fully issued rows of a marked batch, end here.
                    return false;
                })
                .collect(Collectors.toList());


        // This runs only on rows already kept, so the lookups here do not affect what is shown.
        result.forEach(row -> {
            //制令单+主料维度
            //制令单-主料
            String moMainQtyKey = getKey(row, new String[]{"mo_code", "main_code"});

            //以下为前端展示数据和提示用到的数量，不做参与计算 默认不满足 拟用虚拟仓库要以下数据
            row.setNull(new String[]{"lotno", "storeloc_code", "pos_seq"});

            //拟用虚拟仓库要以下数据
            String storelocKey = getKey(row, new String[]{"mn_code", "mtrl_code"});
            // storeloc_code and pos_seq stay null, as set above, when their lookup key is absent.
            if (storelocCodeDataRow.exists(storelocKey)) {
                row.setString("storeloc_code", storelocCodeDataRow.getString(storelocKey));
            }

            //拟用虚拟仓库要以下数据
            if (moDevCodePosSeqDataRow.exists(row.getString("mtrlloc_id"))) {
                // The position sequence is looked up by mtrlloc_id, not by the device and position
                // codes.
                row.setNumeric("pos_seq", moDevCodePosSeqDataRow.getNumeric(row.getString("mtrlloc_id")));
            }

            //料号+PN-》制令单+主料 多个制令单备料合并验配（领出锁定备料）时需提示合并数量
            //料号+MN+PN
            String moTnQtyKey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"}, "tn_qty");
            row.setNumeric("mn_qty", mnMtrlRelDataRow.getNumeric(moTnQtyKey));
            //制令单+主料
            String moMainTnQtysKey = getKey(row, new String[]{"mo_code", "main_code"}, "merge_tn_qty_s");
            // The merged total for the mo and main material is preferred when present. Otherwise
            // the plain mo plus main material demand is used.
            if (mnMtrlRelDataRow.exists(moMainTnQtysKey)) {
                row.setNumeric("total_mn_qty", mnMtrlRelDataRow.getNumeric(moMainTnQtysKey));
            } else {
                row.setNumeric("total_mn_qty", mnMtrlRelDataRow.getNumeric(moMainQtyKey));
            }

            // These copy the location values, including the loc_out_qty worked out during
            // filtering.
            row.setNumeric("total_loc_mn_qty", row.getNumeric("loc_mn_qty"));
            row.setNumeric("total_loc_out_qty", row.getNumeric("loc_out_qty"));

            //以下为前端展示数据和提示用到的数量，不做参与计算
            //制令单+主料+料号+批次
            String moMainMtrlSkuKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code",});
            row.setNumeric("main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuKey));
            row.setNumeric("main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuKey));
        });

        return result;
    }

    /**
     * 计算数据结果集的隐藏显示
     */
    private List<DataRowImpl> calcResultShowOrHideForNotPointMtrl(DataRow params, List<DataRowImpl> moMtrllocDtList, DataRow storelocCodeDataRow, DataRow moDevCodePosSeqDataRow) {

        //总需求数（制令单-物料）
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
        //制令单-物料-批次出库数
        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);

        //系统参数：制令单合并验配模式下是否允许验配数超出需求数
        int wmsp0040 = wmsStrategyService.getPhasePrmWholeMoNotMergeMpModelStrategy(params, null, null);


        //前端显示：采用算法：以需求料为大圆（360°），领出料为360°的一部分，盘出料为360°的一部分
        //1.按制令单、料号、位置：过滤生成可显示的物料集
        List<DataRowImpl> skuList = new ArrayList<>();
        // The filter also fills skuList as a side effect, so skuList is complete only after this
        // collect returns.
        List<DataRowImpl> result = moMtrllocDtList
                .stream()
                .filter(row -> {
                    //pcb，辅材是否可以备料
                    boolean isPcbCanMp = isPcbCanMpForMo(params, row.getString("mo_code"));
                    boolean isAuxCanMp = isAuxCanMpForMo(params, row.getString("mo_code"));
                    if (1 != row.getInt("mg_type")) {
                        logger.debug("删除：物料非LPN管理,data:{}", CoreUtils.objectToJson(row));
                        return false;
                    }
                    if (!isPcbCanMp && 4 == row.getInt("mtrl_spcl")) {
                        logger.debug("删除：不能备料PCB,data:{}", CoreUtils.objectToJson(row));
                        return false;
                    }
                    if (!isAuxCanMp && 5 == row.getInt("mtrl_spcl")) {
                        logger.debug("删除：不能备料辅材,data:{}", CoreUtils.objectToJson(row));
                        return false;
                    }
                    if (2 == row.getInt("mtrl_spcl")
                            || 3 == row.getInt("mtrl_spcl")) {
                        logger.debug("删除：不能备料{},data:{}", columnMapHelper.getColumnValueName("mtrl_spcl", row.getInt("mtrl_spcl")), CoreUtils.objectToJson(row));
                        return false;
                    }

                    {
                        //sku相关主料另行处理
                        if (row.existsAndNotEmpty("sku_code")) {
                            // Rows with a batch pass the common exclusion checks here and again in
                            // calcResultShowOrHideForIsPointMtrl. They are then handled by batch,
                            // not by location.
                            skuList.add(row);
                            return false;
                        }

                        //总需求料
                        //获取制令单-主料
                        String moMainQtyKey = getKey(row, new String[]{"mo_code", "main_code"});
                        {
                            //总需求数
                            BigDecimal moMainMnQty = mnMtrlRelDataRow.getNumeric(moMainQtyKey);
                            //已经领出总数
                            BigDecimal moMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainQtyKey);
                            // Here the wmsp0040 check is made at mo plus main material level. It
                            // is not made per batch.
                            if (1 == wmsp0040) {
                                if (NumberUtils.greaterEqual(moMainOutQty, moMainMnQty)) {
                                    logger.debug("删除：主料总出库数（{}）>=主料总需求数（{}） ,data:{}", moMainOutQty, moMainMnQty, CoreUtils.objectToJson(row));
                                    return false;
                                }
                            }
                        }

                        //一、制令单-设备-主料
                        {
                            //位置需求数
                            BigDecimal totalLocMnQty = row.getNumeric("loc_mn_qty");

                            //领出数
                            BigDecimal totalLocOutQty = BigDecimal.ZERO;
                            // In tray mode the issued quantity is keyed without sub_code and
                            // pos_code, so all positions of one device under the same mo and main
                            // material share it.
                            if (2 == row.getInt("pos_type")) {
                                //托盘模式
                                //制令单-设备-主料
                                String trayLocMainOutQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "main_code"}, "tray");
                                //位置已出库数
                                BigDecimal trayLocMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, trayLocMainOutQtyKey);
                                totalLocOutQty = trayLocMainOutQty;
                                // A location is dropped as soon as its issued quantity reaches its
                                // demand. For example, with demand 100 and 100 issued it is
                                // dropped, and with 99 issued it is kept.
                                if (NumberUtils.greaterEqual(totalLocOutQty, totalLocMnQty)) {
                                    logger.debug("删除：托盘 -位置出库数（{}）>=位置需求数（{}） ,data:{}", totalLocOutQty, totalLocMnQty, CoreUtils.objectToJson(row));
                                    return false;
                                }
                            } else {
                                //一般模式
                                //制令单-子制令单-线体-位置-主料
                                String locMainOutQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "sub_code", "pos_code", "main_code"});
                                //位置已出库数
                                BigDecimal locMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, locMainOutQtyKey);
                                totalLocOutQty = locMainOutQty;
                                //位置已出库数 >= 位置需求数时删除
                                if (NumberUtils.greaterEqual(totalLocOutQty, totalLocMnQty)) {
                                    logger.debug("删除：位置出库数（{}）>=位置需求数（{}） ,data:{}", totalLocOutQty, totalLocMnQty, CoreUtils.objectToJson(row));
                                    return false;
                                }
                            }

                            //以下为前端展示数据和提示用到的数量，不做参与计算 默认不满足 拟用虚拟仓库要以下数据
                            row.setNull(new String[]{"lotno", "storeloc_code", "pos_seq"});

                            //拟用虚拟仓库要以下数据
                            String storelocKey = getKey(row, new String[]{"mn_code", "mtrl_code"});
                            if (storelocCodeDataRow.exists(storelocKey)) {
                                row.setString("storeloc_code", storelocCodeDataRow.getString(storelocKey));
                            }

                            //拟用虚拟仓库要以下数据
                            if (moDevCodePosSeqDataRow.exists(row.getString("mtrlloc_id"))) {
                                row.setNumeric("pos_seq", moDevCodePosSeqDataRow.getNumeric(row.getString("mtrlloc_id")));
                            }

                            //料号+PN-》制令单+主料 多个制令单备料合并验配（领出锁定备料）时需提示合并数量
                            //料号+MN+PN
                            String moTnQtyKey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"}, "tn_qty");
                            // This is keyed by mn_code, main_code and mtrl_code, so rows of
                            // different mos with the same mn_code get the same mn_qty.
                            row.setNumeric("mn_qty", mnMtrlRelDataRow.getNumeric(moTnQtyKey));
                            //制令单+主料
                            row.setNumeric("total_mn_qty", mnMtrlRelDataRow.getNumeric(moMainQtyKey));

                            //分子，分母量设定
                            //设备位置维度的需求数
                            row.setNumeric("total_loc_mn_qty", row.getNumeric("loc_mn_qty"));
                            // This is the issued quantity found above, so the numerator matches
                            // the figure used for the cut-off.
                            row.setNumeric("total_loc_out_qty", totalLocOutQty);


                            //以下为前端展示数据和提示用到的数量，不做参与计算
                            //制令单+主料+料号+批次
                            String moMainMtrlSkuKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code",});
                            row.setNumeric("main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuKey));
                            row.setNumeric("main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuKey));
                        }
                    }
                    return true;
                })
                .collect(Collectors.toList());

        // This must follow the collect above, because skuList is filled while that stream runs.
        if (!skuList.isEmpty()) {
            //sku料按制令单、料号、批次维度计算隐藏显示
            List<DataRowImpl> newSkuList = calcResultShowOrHideForIsPointMtrl(params, skuList, storelocCodeDataRow, moDevCodePosSeqDataRow);
            // Batch rows come after the rows without a batch. Only the batch rows are sorted by
            // device and position, and the others keep their input order.
            result.addAll(newSkuList);
        }

        return result;
    }

}
