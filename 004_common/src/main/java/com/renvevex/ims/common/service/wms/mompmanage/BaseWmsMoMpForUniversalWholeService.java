package com.renvevex.ims.common.service.wms.mompmanage;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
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
import org.springframework.util.CollectionUtils;

/**
 * 通用类整工单出库备料服务
 *
 */
public class BaseWmsMoMpForUniversalWholeService extends BaseWmsMoMpForUniversalByLpnService {
    private static final Logger logger = LoggerFactory.getLogger(BaseWmsMoMpForUniversalWholeService.class);
    /**
     * 获取工单备料列表
     *
     * @param params 参数（复制后使用，不修改原参数）
     * @return 工单备料信息
     */
    @Override
    public DataTable getMpMnMtrlDtTable(DataRow params) {
        // Later steps write keys such as record_merge_mo_main and mo_mn_mtrl_can_merge_list into
        // the row. Working on a new row keeps them off the caller's params.
        DataRow params2 = DataRowImpl.create();
        params2.addAll(params);
        return getMpMnMtrlDtTableForUniversalMoWholeMp(params2);
    }

    /**
     * 抛出没有明细的错误信息
     *
     * @param params 查询参数
     */
    @Override
    protected void throwMoMpMnMtrlDtTableNullException(DataRow params) {
        // This method always throws. The message is chosen by three flags: rework (is_rework_mp =
        // y), whether wp_code is given, and show-all mode, which uses the group wording. Blank
        // defaults keep the message arguments non-null.
        String moCode = getStringOrDefaultBlank(params, "mn_code");
        String wpCode = getStringOrDefaultBlank(params, "wp_code");
        if ("y".equals(getStringOrDefaultBlank(params, "is_rework_mp"))) {
            if (params.existsAndNotEmpty("wp_code")) {
                if (showAllMoDateTableInfo(params)) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1294", moCode, wpCode));
                } else {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1295", moCode, wpCode));
                }
            } else {
                if (showAllMoDateTableInfo(params)) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1203", moCode));
                } else {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0586", moCode));
                }
            }
        } else {
            if (params.existsAndNotEmpty("wp_code")) {
                if (showAllMoDateTableInfo(params)) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1296", moCode, wpCode));
                } else {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1312", moCode, wpCode));
                }
            } else {
                if (showAllMoDateTableInfo(params)) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1204", moCode));
                } else {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0585", moCode));
                }
            }
        }
    }

    /**
     * 获取暗码扫描LPN物料对应的工单物料数据
     *
     * @param params     参数
     * @param blindParam 暗码入参
     * @return 表数据
     */
    @Override
    protected DataTable getMtrlDtForBlind(DataRow params, DataRow blindParam) {
        // lpn_stock_row must be present. Its lpn_id and mtrl_code overwrite the values in params,
        // which the caller also sees. The query binds :mtrl_code from here.
        DataRow lpnStockRow = blindParam.getObject("lpn_stock_row", DataRow.class);
        params.setString("lpn_id", lpnStockRow.getString("lpn_id"));
        params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));

        // mo_grp is copied to blindParam before it may be dropped from params, because
        // getFinalBlindList compares the lock queue's group against blindParam. Outside show-all
        // mode it is removed before the SQL is built from params, so the group messages below read
        // it only in the branch where it is still present.
        blindParam.setString("mo_grp", params.getString("mo_grp"));
        if (!showAllMoDateTableInfo(params)) {
            params.remove("mo_grp");
        }
        StringBuilder sql = new StringBuilder();
        addTempQuerySql(params, sql);
        // tmp_wu keeps only non-cancelled schedules, and distinct gives one row per work order,
        // process and work unit. It is left joined, so material rows without a schedule keep a
        // null wu_code instead of being dropped.
        sql.append(",tmp_wu as (\n");
        sql.append("    select distinct b.mo_code,b.wp_code,a.wu_code\n");
        sql.append("    from bs_mo_sched_wp a \n");
        sql.append("      inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id \n");
        sql.append("      inner join temp_mo on temp_mo.org_code=b.org_code and b.mo_code =temp_mo.mo_code\n");
        sql.append("    where a.is_cancel='n'\n");
        sql.append(")\n");
        sql.append("select bs_mo_mtrlloc.org_code ,bs_mo_mtrlloc.mo_code ,bs_mo_mtrlloc.wp_code \n");
        sql.append(",bs_mo_mtrlloc.dev_code ,bs_mo_mtrlloc.sub_code ,bs_mo_mtrlloc.pos_code \n");
        sql.append(",bs_mo_mtrlloc.mtrl_code ,bs_mo_mtrlloc.main_code  \n");
        sql.append(",bs_mo_mtrlloc.sku_code  \n");
        sql.append(",tmp_wu.wu_code\n");
        sql.append("from bs_mo_mtrlloc\n");
        sql.append("inner join temp_mo on temp_mo.org_code=bs_mo_mtrlloc.org_code and bs_mo_mtrlloc.mo_code =temp_mo.mo_code\n");
        sql.append("left join tmp_wu on bs_mo_mtrlloc.wp_code=tmp_wu.wp_code and bs_mo_mtrlloc.mo_code=tmp_wu.mo_code\n");
        sql.append("where bs_mo_mtrlloc.org_code=:org_code and bs_mo_mtrlloc.mtrl_code=:mtrl_code\n");
        DataTable dtBlindVsMaterial = masterDaoHelper.select(sql.toString(), params);
        // When the material has no row, the message names the group in show-all mode or the work
        // order otherwise. It also includes the LPN when material is managed by LPN.
        if (dtBlindVsMaterial.isEmpty()) {
            if (showAllMoDateTableInfo(params)) {
                if (isMgTypeForLpn()) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1222", lpnStockRow.getString("lpn"), lpnStockRow.getString("mtrl_code"), params.getString("mo_grp")));
                } else {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1293", lpnStockRow.getString("mtrl_code"), params.getString("mo_grp")));
                }
            } else {
                if (isMgTypeForLpn()) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1220", lpnStockRow.getString("lpn"), lpnStockRow.getString("mtrl_code"), params.getString("mo_code")));
                } else {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0414", lpnStockRow.getString("mtrl_code"), params.getString("mo_code")));
                }
            }
        }
        screenWuCodeSuccessOrCancle(params, dtBlindVsMaterial.getRows());
        return dtBlindVsMaterial;
    }

    /**
     * 获取最终列表
     *
     * @param params      参数
     * @param blindParams 暗码入参
     * @param blindList   暗码列表
     */
    @Override
    protected void getFinalBlindList(DataRow params, DataRow blindParams, List<DataRow> blindList) {
        DataRow lpnStockRow = blindParams.getObject("lpn_stock_row", DataRow.class);
        DataRow lpnLockQueue = wmsSwhDevService.getOneLockedQueueByLpnId(params);
        if (lpnLockQueue != null) {
            // 如果被当前工单或工单组锁定，就直接使用锁定的工单信息
            boolean isMoLock = lpnLockQueue.getString("ref_code").equals(params.getString("mo_code"))
                    || StringUtils.equals(lpnLockQueue.getString("mo_grp"), blindParams.getString("mo_grp"));
            // A lock held for this work order or its group decides the target outright. One row
            // built from the lock is appended and the selected-row reordering is skipped.
            if (isMoLock) {
                DataRow blindListData = DataRowImpl.create();
                blindListData.setString("mo_code", lpnLockQueue.getString("ref_code"));
                blindListData.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
                blindListData.setString("main_code", lpnLockQueue.getString("main_code"));
                blindListData.setString("dev_code", lpnLockQueue.getString("dev_code"));
                blindListData.setString("wp_code", lpnLockQueue.getString("wp_code"));
                blindListData.setString("wu_code", lpnLockQueue.getString("wu_code"));
                blindList.add(blindListData);
                return;
            }

        }
        DataRow selMpMtrlTableRow = getSelectTableRow(params);
        String selectKey = getKey(selMpMtrlTableRow, "mo_code", "dev_code", "wp_code", "wu_code", "main_code", "mtrl_code");
        // The row matching the selected table row on all six fields is inserted at the head so it
        // is used first. It stays at its old position too, so it then appears twice. The insert
        // runs only after findAny has ended the stream. With no match the list is unchanged.
        blindList.stream()
                .filter(blindRow -> {
                    String thisKey = getKey(blindRow, "mo_code", "dev_code", "wp_code", "wu_code", "main_code", "mtrl_code");
                    return StringUtils.equals(selectKey, thisKey);
                }).findAny().ifPresent(oneRow -> blindList.add(0, oneRow));
    }

    /**
     * 根据不同的检查等级,抛出不同等级的异常信息.
     *
     * @param lpnStockRow 根据sku/批次检查的LPN行
     * @param params      工单参数
     * @param type        检查等级.   all：严格  ，sku：必须匹配sku ，lotno ：只需要比较批次
     */
    @Override
    protected void throwMoGrpNotUseLpn(DataRow lpnStockRow, DataRow params, String type) {
        // Only show-all mode is checked. Otherwise the LPN passes without a query.
        if (!showAllMoDateTableInfo(params)) {
            return;
        }
        StringBuilder sql = new StringBuilder();
        addTempQuerySql(params, sql);
        sql.append("select bs_mo_mtrlloc.org_code ,bs_mo_mtrlloc.mo_code ,bs_mo_mtrlloc.wp_code \n");
        sql.append(",bs_mo_mtrlloc.dev_code ,bs_mo_mtrlloc.sub_code ,bs_mo_mtrlloc.pos_code \n");
        sql.append(",bs_mo_mtrlloc.mtrl_code ,bs_mo_mtrlloc.main_code  \n");
        sql.append(",bs_mo_mtrlloc.sku_code,bs_mn_opts.lotno  \n");
        sql.append("from bs_mo_mtrlloc\n");
        sql.append("inner join temp_mo on temp_mo.org_code=bs_mo_mtrlloc.org_code and bs_mo_mtrlloc.mo_code =temp_mo.mo_code\n");
        // The inner join drops work order materials with no bs_mn_opts row for the same sku. lotno
        // comes from that table.
        sql.append("inner join bs_mn_opts on bs_mo_mtrlloc.org_code =bs_mn_opts.org_code and bs_mo_mtrlloc.mo_code =bs_mn_opts.mn_code and bs_mo_mtrlloc.mtrl_code =bs_mn_opts.mtrl_code and bs_mo_mtrlloc.sku_code =bs_mn_opts.sku_code\n");
        sql.append("where bs_mo_mtrlloc.org_code=:org_code and bs_mo_mtrlloc.mtrl_code=:mtrl_code\n");
        DataTable dtBlindVsMaterial = masterDaoHelper.select(sql.toString(), params);
        if (dtBlindVsMaterial.isEmpty()) {
            throw new BusinessException(this.getThrowMoGrpNotUseLpnMsg(lpnStockRow, params, type));
        }
        // Only "n" is ever stored, for sku pairs whose difference lookup returned rows, so each
        // such pair is looked up once. An empty lookup ends anyMatch with a match at once.
        DataRow existsRow = CaseSensitiveDataRowImpl.create();
        boolean hasMatch = false;
        // all needs the same lotno and no sku difference. sku needs only no sku difference. lotno
        // needs only the same lotno. Any other type leaves hasMatch false and always throws.
        if ("all".equals(type)) {
            hasMatch = dtBlindVsMaterial.stream().anyMatch(row -> {
                if (!StringUtils.equals(row.getString("lotno"), lpnStockRow.getString("lotno"))) {
                    return false;
                }
                DataRow inParams = DataRowImpl.create();
                inParams.setString("aorg_code", params.getString("org_code"));
                inParams.setString("amtrl_code", params.getString("mtrl_code"));
                inParams.setString("afm_sku_code", lpnStockRow.getString("sku_code"));
                inParams.setString("ato_sku_code", row.getString("sku_code"));
                String key = getKey(inParams, "ato_sku_code", "afm_sku_code");
                if (existsRow.exists(key)) {
                    if ("y".equals(existsRow.getString(key))) {
                        return true;
                    }
                } else {
                    DataTable skuDataTable = bsService.bsGetDiffSkuValue(inParams);
                    if (skuDataTable.isEmpty()) {
                        return true;
                    } else {
                        existsRow.setString(key, "n");
                    }
                }
                return false;
            });
        } else if ("sku".equals(type)) {
            hasMatch = dtBlindVsMaterial.stream().anyMatch(row -> {
                DataRow inParams = DataRowImpl.create();
                inParams.setString("aorg_code", params.getString("org_code"));
                inParams.setString("amtrl_code", params.getString("mtrl_code"));
                inParams.setString("afm_sku_code", lpnStockRow.getString("sku_code"));
                inParams.setString("ato_sku_code", row.getString("sku_code"));
                String key = getKey(inParams, "ato_sku_code", "afm_sku_code");
                if (existsRow.exists(key)) {
                    if ("y".equals(existsRow.getString(key))) {
                        return true;
                    }
                } else {
                    DataTable skuDataTable = bsService.bsGetDiffSkuValue(inParams);
                    if (skuDataTable.isEmpty()) {
                        return true;
                    } else {
                        existsRow.setString(key, "n");
                    }
                }
                return false;
            });
        } else if ("lotno".equals(type)) {
            hasMatch = dtBlindVsMaterial.stream().anyMatch(row -> {
                if (StringUtils.equals(row.getString("lotno"), lpnStockRow.getString("lotno"))) {
                    return true;
                }
                return false;
            });
        }
        if (!hasMatch) {
            throw new BusinessException(this.getThrowMoGrpNotUseLpnMsg(lpnStockRow, params, type));
        }
    }

    /**
     * 未显示全部工单数据时抛出异常
     *
     * @param params 参数
     */
    @Override
    protected void checkLightShelfStrategyAndLockDataForMoGrpLockByOtherMo(DataRow params) {
        // Outside show-all mode a group lock held by another work order is rejected.
        if (!showAllMoDateTableInfo(params)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1202"));
        }
    }

    /**
     * 未指定时设置默认的操作来源类型和事件代码
     *
     * @param params 参数
     */
    @Override
    protected void checkStepSelectMoCodeAfter(DataRow params) {
        // Defaults fill only absent or null values, so values set by the caller are kept.
        if (params.notExistsOrIsNull("opt_src_type")) {
            params.setInt("opt_src_type", 26);
        }
        if (params.notExistsOrIsNull("evt_code")) {
            params.setString("evt_code", "EVT_WMS00031");
        }
    }

    @Override
    protected boolean isCalcWholeData() {
        return true;
    }

    /**
     * 获取通用类整工单出库备料信息。
     *
     * @param params 参数
     * @return 备料列表明细
     */
    public DataTable getMpMnMtrlDtTableForUniversalMoWholeMp(DataRow params) {
        logger.debug("excute 获取通用类整工单备料列表明细method:{}  ,start.", "getMpMnMtrlDtTableForUniversalMoWholeMp");
        DataRow mpworkSkuDataRow = getMpworkSkuAttr(params);

        DataRow storelocCodeDataRow = getMoMtrlStorelocCodeData(params);

        final List<DataRowImpl> moMtrllocDtList = getAllMoMtrllocDt(params);
        // In this class throwMoMpMnMtrlDtTableNullException always throws. An empty list therefore
        // either returns an empty table in the isGetTableThird case or stops the call. The same
        // pattern follows each filter step below.
        if (moMtrllocDtList.isEmpty()) {
            if (isGetTableThird(params)) {
                return new DataTable();
            } else {
                throwMoMpMnMtrlDtTableNullException(params);
            }
        }
        final DataTable mnMtrlDataTable = getAllMoMnMtrlDt(params);
        final DataTable mnLpnOutDataTable = getAllMoMtrlOutData(params);
        //获取工单同一物料的标准用量代码
        final List<String> moList = getAllMoDataAndStdCy(params);

        final List<DataRow> moMnMtrlDtList = screenMnMtrlAndMtrllocDtList(params, mnMtrlDataTable, moMtrllocDtList);
        if (moMnMtrlDtList.isEmpty()) {
            if (isGetTableThird(params)) {
                return new DataTable();
            } else {
                throwMoMpMnMtrlDtTableNullException(params);
            }
        }
        screenMnLpnOutDataTable(params, mnLpnOutDataTable);
        calcMnMtrlRelationQty(params, moMnMtrlDtList);
        addPcbAndAuxUseRowData(params);

        List<DataRowImpl> showMoMtrllocDtList;
        boolean isCalcByMtrl = isMpCalcByMtrl(params);
        if (isCalcByMtrl) {
            // In material mode the work unit filter runs on the full list before merging. In the
            // other mode it runs later on the shown rows.
            screenWuCodeSuccessOrCancle(params, moMtrllocDtList);
            logger.debug("策略按【wmsp0021 - 整工单备料合并模式】= 物料，合并工单 - start");
            // A new record row is made on each call, so merges from an earlier call are not
            // carried over.
            params.setObject("record_merge_mo_main",CaseSensitiveDataRowImpl.create());
            this.calcResultShowOrHideForMoGrpByMtrl(params, moMnMtrlDtList, moMtrllocDtList, moList);
            showMoMtrllocDtList = this.getResultForMergeTypeByMtrl(params, moMtrllocDtList, storelocCodeDataRow);
            logger.debug("策略按【wmsp0021 - 整工单备料合并模式】= 物料，合并工单 - end");
        } else {
            //计算对应bs_mo_mtrlloc信息中的MN_QTY(备料用量需求转成对应子项目的消耗数量)
            calcMoMtrllocRelationQty(params, moMtrllocDtList);
            if (params.existsAndNotEmpty("mo_grp")) {
                // The list is created only when absent, so a list already on params is kept and
                // added to.
                if (params.notExists("mo_mn_mtrl_can_merge_list")) {
                    params.setObject("mo_mn_mtrl_can_merge_list", new ArrayList<>());
                }
                showMoMtrllocDtList = this.calcResultShowOrHideForMoGrp(params, moMtrllocDtList, storelocCodeDataRow, moList, moMnMtrlDtList);
            } else {
                showMoMtrllocDtList = this.calcResultShowOrHide(params, moMtrllocDtList, storelocCodeDataRow);
            }
        }

        if (showMoMtrllocDtList.isEmpty()) {
            if (isGetTableThird(params)) {
                return new DataTable();
            } else {
                throwMoMpMnMtrlDtTableNullException(params);
            }
        }
        if (CollectionUtils.isEmpty(showMoMtrllocDtList)) {
            if (isGetTableThird(params)) {
                return new DataTable();
            } else {
                throwMoMpMnMtrlDtTableNullException(params);
            }
        }
        if (!isCalcByMtrl) {
            screenWuCodeSuccessOrCancle(params, showMoMtrllocDtList);
            if (showMoMtrllocDtList.isEmpty()) {
                if (isGetTableThird(params)) {
                    return new DataTable();
                } else {
                    throwMoMpMnMtrlDtTableNullException(params);
                }
            }
        }
        // This filter can empty the list, so the check is repeated.
        this.screenWpCodeAndMpworkSkuAttr(params, showMoMtrllocDtList, mpworkSkuDataRow);
        if (showMoMtrllocDtList.isEmpty()) {
            if (isGetTableThird(params)) {
                return new DataTable();
            } else {
                throwMoMpMnMtrlDtTableNullException(params);
            }
        }
        // Ordering is applied before the result table is built, and the API hook then receives the
        // finished table.
        Collection<DataRowImpl> resultList = orderByResultList(params, showMoMtrllocDtList);
        // 备料单明细 - 结果列表
        DataTable result = this.getMpMnMtrlDtTableResult(resultList);
        logger.debug("excute 获取通用类整工单备料列表明细method:{}  ,end.", "getMpMnMtrlDtTableForUniversalMoWholeMp");
        this.wmsGetMtrlMpTableDataApi(params, result);
        return result;
    }

    /**
     * 获取备料表数据来源
     * @return 备料表数据来源
     */
    @Override
    public Integer getMtrlMpTableSrc() {
        return 6;
    }

    private boolean isMpCalcByMtrl(DataRow params) {
        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
        int wmsp0021 = this.wmsStrategyService.getPhasePrmWholeMoMpMergeModelStrategy(params, null, null);
        // Merging by material needs a work order group, and then either no point material need or
        // wmsp0021 equal to 2. Both strategies are read even when there is no group.
        return params.existsAndNotEmpty("mo_grp") && (!isPointMtrlNeed || 2 == wmsp0021);
    }

    private List<DataRowImpl> getResultForMergeTypeByMtrl(DataRow params, List<DataRowImpl> moMtrllocDtList, DataRow storelocCodeDataRow) {
        DataRow mnMtrlRelDataRow = this.getMnMtrlRelationDataRow(params);
        DataRow moMtrlOutRelDataRow = this.getMoMtrlOutRelationData(params);
        return moMtrllocDtList.stream().filter(row -> {
            boolean isPcbCanMp=isPcbCanMpForMo(params,row.getString("mo_code"));
            boolean isAuxCanMp=isAuxCanMpForMo(params,row.getString("mo_code"));
            List<Integer> mgTypeArry = this.getCompareMgType();
            if (!mgTypeArry.contains(row.getInt("mg_type"))) {
                logger.debug("删除：物料管理方式为：{},data:{}", columnMapHelper.getColumnValueName("mg_type",row.getInt("mg_type")), CoreUtils.objectToJson(row));
                return false;
            }
            // mtrl_spcl 2 and 3 are always dropped. 4 and 5 are dropped only when the work order
            // may not take PCB or auxiliary material.
            if(!isPcbCanMp&&4==row.getInt("mtrl_spcl")){
                logger.debug("删除：不能备料PCB,data:{}", CoreUtils.objectToJson(row));
                return false;
            }
            if(!isAuxCanMp&&5==row.getInt("mtrl_spcl")){
                logger.debug("删除：不能备料辅材,data:{}", CoreUtils.objectToJson(row));
                return false;
            }
            if(2==row.getInt("mtrl_spcl")||3==row.getInt("mtrl_spcl")){
                logger.debug("删除：不能备料{},data:{}",columnMapHelper.getColumnValueName("mtrl_spcl",row.getInt("mtrl_spcl")), CoreUtils.objectToJson(row));
                return false;
            }
            // Only rows still short are kept. An over_qty of -5 stays, while 0 or 3 is dropped.
            if(NumberUtils.greaterEqual(getNumberOrDefaultZero(row, "over_qty"),BigDecimal.ZERO)){
                logger.debug("删除：物料已备够需求,data:{}", CoreUtils.objectToJson(row));
                return false;
            }
            // Rows that pass are changed in place. lotno and pos_seq stay null, and storeloc_code
            // is set only when the mn_code/mtrl_code key has an entry.
            row.setNull("lotno", "storeloc_code", "pos_seq");
            String storelocKey = this.getKey(row, "mn_code", "mtrl_code");
            if (storelocCodeDataRow.exists(storelocKey)) {
                row.setString("storeloc_code", storelocCodeDataRow.getString(storelocKey));
            }
            // The tn_qty and storage keys use mn_code, while the sku quantity key uses mo_code.
            // Each must match the key its relation row was built with.
            String moTnQtyKey = this.getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"}, "tn_qty");
            row.setNumeric("mn_qty", mnMtrlRelDataRow.getNumeric(moTnQtyKey));
            // total_loc_out_qty starts at zero. The sku out quantity defaults to zero when there
            // is no record, but mn_qty is taken as stored.
            row.setNumeric("total_loc_mn_qty", row.getNumeric("loc_mn_qty"));
            row.setNumeric("total_loc_out_qty", BigDecimal.ZERO);
            String moMainMtrlSkuKey = this.getKey(row, "mo_code", "main_code", "mtrl_code", "sku_code");
            row.setNumeric("main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuKey));
            row.setNumeric("main_mtrl_sku_out_qty", this.getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuKey));
            return true;
        }).collect(Collectors.toList());
    }

}
