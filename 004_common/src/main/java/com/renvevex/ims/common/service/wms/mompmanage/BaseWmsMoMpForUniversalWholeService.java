/*
 * Builds the whole-work-order material preparation list. It loads placement, demand and
 * issued-quantity rows for every work order in scope, spreads each main item's need over processes
 * by dosage and over work units by capacity, and keeps only the placements that are still short.
 * With a work order group it handles one order at a time, requested order first, and pools need
 * and issues of orders sharing a material and SKU, either by merging main codes or by merging
 * placement rows. Working state passes through keys on params, so the loading steps must run
 * before the screening and merging steps that read them.
 */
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
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import java.util.Map;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.bs.util.BsUtils;
import java.util.Comparator;

/**
 * 通用类整工单出库备料服务
 *
 */
public class BaseWmsMoMpForUniversalWholeService extends BaseWmsMoMpForUniversalByLpnService {
    /** slf4j logger */
    private static final Logger logger = LoggerFactory.getLogger(BaseWmsMoMpForUniversalWholeService.class);
    /**
     * 获取工单备料列表
     *
     * @param params 参数（复制后使用，不修改原参数）
     * @return 工单备料信息
     */
    @Override
    public DataTable getMpMnMtrlDtTable(DataRow params) {
        // Works on a fresh row holding the caller's entries. The pipeline below writes many
        // working keys onto params (mpwork_sku_row, loc_row, std_cy_row, mo_code, merge results),
        // and those writes go to this new row rather than to the row the caller passed in.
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
        // Both codes default to blank, so a missing mn_code or wp_code changes only the message
        // text, never the branch taken. Every branch below throws, so this implementation never
        // returns normally; the pipeline relies on that when it keeps going after calling it.
        String moCode = getStringOrDefaultBlank(params, "mn_code");
        String wpCode = getStringOrDefaultBlank(params, "wp_code");
        // The message is picked from three flags: rework preparation (is_rework_mp equal to y),
        // whether a wp_code was given, and whether all work orders of the group are shown. That
        // gives eight message keys. Each carries the work order code, plus the process code when
        // one was given.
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
        // Takes the LPN stock row that the blind scan put on blindParam and copies its lpn_id and
        // mtrl_code onto params. The SQL below binds :mtrl_code, and getFinalBlindList passes
        // these same params to the lock lookup, so this method has to run before it.
        DataRow lpnStockRow = blindParam.getObject("lpn_stock_row", DataRow.class);
        params.setString("lpn_id", lpnStockRow.getString("lpn_id"));
        params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));

        // The group code is saved on blindParam before it may be removed from params.
        // getFinalBlindList reads it from blindParam to compare against the group of an LPN lock.
        blindParam.setString("mo_grp", params.getString("mo_grp"));
        // When only the current work order is shown, mo_grp is removed from params for the rest of
        // this request, including the temp query built next.
        if (!showAllMoDateTableInfo(params)) {
            params.remove("mo_grp");
        }
        StringBuilder sql = new StringBuilder();
        // addTempQuerySql opens the WITH clause that defines temp_mo. The appended text starts
        // with a comma because it adds a second common table expression to that same list.
        addTempQuerySql(params, sql);
        // tmp_wu lists the distinct work units for each work order and process, taken only from
        // scheduling rows that are not cancelled.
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
        // The left join keeps placements whose process has no active work unit, with wu_code null.
        // A process with several work units gives one row per unit for every placement.
        sql.append("left join tmp_wu on bs_mo_mtrlloc.wp_code=tmp_wu.wp_code and bs_mo_mtrlloc.mo_code=tmp_wu.mo_code\n");
        // Returns placements of the scanned material in the same organisation, across every work
        // order that temp_mo contains.
        sql.append("where bs_mo_mtrlloc.org_code=:org_code and bs_mo_mtrlloc.mtrl_code=:mtrl_code\n");
        DataTable dtBlindVsMaterial = masterDaoHelper.select(sql.toString(), params);
        // No placement uses the scanned material. With all orders shown the error names the group,
        // otherwise the single work order. The LPN number is included only when isMgTypeForLpn is
        // true.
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
        // Work-unit screening runs only after the emptiness check. An error is raised only when no
        // placement exists at all, not when the screening leaves no rows.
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
        // A lock queue entry for the scanned LPN, if there is one, takes priority over the
        // candidate rows the query found.
        DataRow lpnStockRow = blindParams.getObject("lpn_stock_row", DataRow.class);
        DataRow lpnLockQueue = wmsSwhDevService.getOneLockedQueueByLpnId(params);
        if (lpnLockQueue != null) {
            // 如果被当前工单或工单组锁定，就直接使用锁定的工单信息
            boolean isMoLock = lpnLockQueue.getString("ref_code").equals(params.getString("mo_code"))
                    || (StringUtils.isNotEmpty(blindParams.getString("mo_grp"))
                    && StringUtils.equals(lpnLockQueue.getString("mo_grp"), blindParams.getString("mo_grp")));
            // The LPN counts as locked for this request when the lock's ref_code equals the
            // current mo_code, or when the non-empty group saved by getMtrlDtForBlind equals the
            // lock's mo_grp. The lock's work order, main code, device, process and work unit are
            // then appended as a new row, and the method returns without the reordering below.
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
        // With no matching lock, the row currently selected in the table is fetched. Its key is
        // built from work order, device, process, work unit, main code and material.
        DataRow selMpMtrlTableRow = getSelectTableRow(params);
        String selectKey = getKey(selMpMtrlTableRow, "mo_code", "dev_code", "wp_code", "wu_code", "main_code", "mtrl_code");
        // The first blind row with the same six-part key is inserted at index 0. It is not removed
        // from its old position, so it appears both first and where it was. When no row matches,
        // the list is left as it is.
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
        // The check applies only when all orders of the group are shown. For a single work order
        // the method returns without checking anything.
        if (!showAllMoDateTableInfo(params)) {
            return;
        }
        StringBuilder sql = new StringBuilder();
        // Joins placements to bs_mn_opts on organisation, work order, material and SKU. Only
        // placements with a matching demand option row come back, together with that row's lotno.
        addTempQuerySql(params, sql);
        sql.append("select bs_mo_mtrlloc.org_code ,bs_mo_mtrlloc.mo_code ,bs_mo_mtrlloc.wp_code \n");
        sql.append(",bs_mo_mtrlloc.dev_code ,bs_mo_mtrlloc.sub_code ,bs_mo_mtrlloc.pos_code \n");
        sql.append(",bs_mo_mtrlloc.mtrl_code ,bs_mo_mtrlloc.main_code  \n");
        sql.append(",bs_mo_mtrlloc.sku_code,bs_mn_opts.lotno  \n");
        sql.append("from bs_mo_mtrlloc\n");
        sql.append("inner join temp_mo on temp_mo.org_code=bs_mo_mtrlloc.org_code and bs_mo_mtrlloc.mo_code =temp_mo.mo_code\n");
        sql.append("inner join bs_mn_opts on bs_mo_mtrlloc.org_code =bs_mn_opts.org_code and bs_mo_mtrlloc.mo_code =bs_mn_opts.mn_code and bs_mo_mtrlloc.mtrl_code =bs_mn_opts.mtrl_code and bs_mo_mtrlloc.sku_code =bs_mn_opts.sku_code\n");
        sql.append("where bs_mo_mtrlloc.org_code=:org_code and bs_mo_mtrlloc.mtrl_code=:mtrl_code\n");
        DataTable dtBlindVsMaterial = masterDaoHelper.select(sql.toString(), params);
        // No placement of the material at all gives the same message as a failed match below.
        if (dtBlindVsMaterial.isEmpty()) {
            throw new BusinessException(this.getThrowMoGrpNotUseLpnMsg(lpnStockRow, params, type));
        }
        // Caches SKU pairs already found to differ, keyed by target SKU and LPN SKU, so repeated
        // placements with the same SKU skip bsGetDiffSkuValue. Only n is ever stored, because a
        // compatible pair ends anyMatch at once.
        DataRow existsRow = CaseSensitiveDataRowImpl.create();
        boolean hasMatch = false;
        // all: the lot number must equal the LPN's lot number, and the SKUs must be compatible,
        // meaning bsGetDiffSkuValue returns an empty table for the (placement SKU, LPN SKU) pair.
        // A lot mismatch returns before any lookup.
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
            // sku: the same SKU comparison and cache as the all branch, with no lot number
            // condition.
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
            // lotno: only lot numbers are compared; SKUs are ignored.
            hasMatch = dtBlindVsMaterial.stream().anyMatch(row -> {
                if (StringUtils.equals(row.getString("lotno"), lpnStockRow.getString("lotno"))) {
                    return true;
                }
                return false;
            });
        }
        // Any type other than all, sku or lotno leaves hasMatch false, so it always ends in this
        // error.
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
        // Outside show-all mode this path is rejected with wms.msg.1202. In show-all mode nothing
        // is checked here.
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
        // Defaults apply only when the key is absent or null, so a source type or event code
        // supplied by the caller is kept.
        if (params.notExistsOrIsNull("opt_src_type")) {
            params.setInt("opt_src_type", 26);
        }
        if (params.notExistsOrIsNull("evt_code")) {
            params.setString("evt_code", "EVT_WMS00031");
        }
    }

    /**
     * Always returns true for this service, which requests whole-order data calculation.
     */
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
        // Loaded first. Besides returning the (order, material, SKU) attribute keys, the call
        // stores them on params as mpwork_sku_row, which every merge screening reads. In rework
        // mode it throws when no such keys exist.
        DataRow mpworkSkuDataRow = getMpworkSkuAttr(params);

        // Storage location codes keyed by preparation order and material. They fill storeloc_code
        // on the rows that are kept.
        DataRow storelocCodeDataRow = getMoMtrlStorelocCodeData(params);

        // Loads placements for every order in scope. It throws when there are none and stores
        // loc_row on params, which screenMnMtrlAndMtrllocDtList needs, so it must run before that
        // screening.
        final List<DataRowImpl> moMtrllocDtList = getAllMoMtrllocDt(params);
        // isGetTableThird chooses between returning an empty table and raising the no-data error.
        // The same pattern follows every filtering step below.
        if (moMtrllocDtList.isEmpty()) {
            if (isGetTableThird(params)) {
                return new DataTable();
            } else {
                throwMoMpMnMtrlDtTableNullException(params);
            }
        }
        // Demand rows and issued-out rows for all orders. Their quantities reach the relation rows
        // only through the screening steps below.
        final DataTable mnMtrlDataTable = getAllMoMnMtrlDt(params);
        final DataTable mnLpnOutDataTable = getAllMoMtrlOutData(params);
        //获取工单同一物料的标准用量代码
        final List<String> moList = getAllMoDataAndStdCy(params);

        // Filters demand and placement rows against each other. The placement list is replaced in
        // place, and the demand, dosage and placement relation rows are filled here.
        final List<DataRow> moMnMtrlDtList = screenMnMtrlAndMtrllocDtList(params, mnMtrlDataTable, moMtrllocDtList);
        if (moMnMtrlDtList.isEmpty()) {
            if (isGetTableThird(params)) {
                return new DataTable();
            } else {
                throwMoMpMnMtrlDtTableNullException(params);
            }
        }
        // Issued-out rows are normalised the way demand rows are before their quantities are
        // recorded, so the relation keys line up.
        screenMnLpnOutDataTable(params, mnLpnOutDataTable);
        // Copies main totals onto each demand row (dosage, new_tn_qty_s, new_tn_qty). The merge
        // calculations subtract issues from these fields.
        calcMnMtrlRelationQty(params, moMnMtrlDtList);
        addPcbAndAuxUseRowData(params);

        List<DataRowImpl> showMoMtrllocDtList;
        // Per-material merging needs a work order group; see isMpCalcByMtrl for the exact rule.
        boolean isCalcByMtrl = isMpCalcByMtrl(params);
        if (isCalcByMtrl) {
            // In this branch work-unit screening runs on the full placement list before merging.
            // The other branch screens only the rows left after its show or hide step.
            screenWuCodeSuccessOrCancle(params, moMtrllocDtList);
            logger.debug("策略按【wmsp0021 - 整工单备料合并模式】= 物料，合并工单 - start");
            // A new, empty map of main-code merge links is set for each request.
            // mergeMoSameMtrlMainCode and the merge calculations add links to it, and
            // getMergeMoMainKey follows them.
            params.setObject("record_merge_mo_main",CaseSensitiveDataRowImpl.create());
            // Runs the per-material merge over every order, writing over_qty and loc_mn_qty onto
            // placement rows. The filter called next keeps only the rows with a shortage.
            this.calcResultShowOrHideForMoGrpByMtrl(params, moMnMtrlDtList, moMtrllocDtList, moList);
            showMoMtrllocDtList = this.getResultForMergeTypeByMtrl(params, moMtrllocDtList, storelocCodeDataRow);
            logger.debug("策略按【wmsp0021 - 整工单备料合并模式】= 物料，合并工单 - end");
        } else {
            //计算对应bs_mo_mtrlloc信息中的MN_QTY(备料用量需求转成对应子项目的消耗数量)
            calcMoMtrllocRelationQty(params, moMtrllocDtList);
            // With a group the orders are handled one per recursive call, with row-level merging.
            // The shared can-merge list is created only if missing.
            if (params.existsAndNotEmpty("mo_grp")) {
                if (params.notExists("mo_mn_mtrl_can_merge_list")) {
                    params.setObject("mo_mn_mtrl_can_merge_list", new ArrayList<>());
                }
                showMoMtrllocDtList = this.calcResultShowOrHideForMoGrp(params, moMtrllocDtList, storelocCodeDataRow, moList, moMnMtrlDtList);
            } else {
                // Without a group the placements are only filtered for the current data, with no
                // merging.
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
        // Outside per-material mode, work-unit screening runs only now, on the rows the show or
        // hide step kept, so its result is checked for emptiness again.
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
        // Final filter by current order, process and rework SKU attribute. It also adds merged
        // need to total_mn_qty when not calculating per material.
        this.screenWpCodeAndMpworkSkuAttr(params, showMoMtrllocDtList, mpworkSkuDataRow);
        if (showMoMtrllocDtList.isEmpty()) {
            if (isGetTableThird(params)) {
                return new DataTable();
            } else {
                throwMoMpMnMtrlDtTableNullException(params);
            }
        }
        // Rows are sorted, then placed in a table with fixed columns. The hook gets both params
        // and the finished table.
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
        // Fixed source value this service reports for its preparation table.
        return 6;
    }

    private boolean isMpCalcByMtrl(DataRow params) {
        // True only when a group is given and either there is no point-material demand or strategy
        // wmsp0021 equals 2. For example, mo_grp G1 with point demand on and wmsp0021 1 gives
        // false; the same with wmsp0021 2 gives true; with no mo_grp the result is always false.
        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
        int wmsp0021 = this.wmsStrategyService.getPhasePrmWholeMoMpMergeModelStrategy(params, null, null);
        return params.existsAndNotEmpty("mo_grp") && (!isPointMtrlNeed || 2 == wmsp0021);
    }

    private List<DataRowImpl> getResultForMergeTypeByMtrl(DataRow params, List<DataRowImpl> moMtrllocDtList, DataRow storelocCodeDataRow) {
        // Demand and issue relation rows supply mn_qty and the main-material-SKU totals for each
        // kept row.
        DataRow mnMtrlRelDataRow = this.getMnMtrlRelationDataRow(params);
        DataRow moMtrlOutRelDataRow = this.getMoMtrlOutRelationData(params);
        // The filter both selects and fills: each kept row is changed in place and collected into
        // a new list. Rows that are dropped stay in moMtrllocDtList unchanged.
        return moMtrllocDtList.stream().filter(row -> {
            boolean isPcbCanMp=isPcbCanMpForMo(params,row.getString("mo_code"));
            boolean isAuxCanMp=isAuxCanMpForMo(params,row.getString("mo_code"));
            List<Integer> mgTypeArry = this.getCompareMgType();
            // Rows whose management type is not in getCompareMgType are dropped.
            if (!mgTypeArry.contains(row.getInt("mg_type"))) {
                logger.debug("删除：物料管理方式为：{},data:{}", columnMapHelper.getColumnValueName("mg_type",row.getInt("mg_type")), CoreUtils.objectToJson(row));
                return false;
            }
            // Special class 4 (PCB in the log text) is dropped when the order may not prepare PCB,
            // and class 5 (auxiliary) when it may not prepare auxiliary material. Classes 2 and 3
            // are always dropped.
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
            // over_qty was set by calcMoMtrllocMergeTypeByMtrl as the work unit's remaining need,
            // shown as a negative number. Zero or more means no shortage, and a row without
            // over_qty also reads as zero and is dropped. For example, over_qty -30 is kept, with
            // loc_mn_qty 30.
            if(NumberUtils.greaterEqual(getNumberOrDefaultZero(row, "over_qty"),BigDecimal.ZERO)){
                logger.debug("删除：物料已备够需求,data:{}", CoreUtils.objectToJson(row));
                return false;
            }
            // Lot number, storage location and position sequence are cleared, so no stock position
            // is preset on the row.
            row.setNull("lotno", "storeloc_code", "pos_seq");
            String storelocKey = this.getKey(row, "mn_code", "mtrl_code");
            if (storelocCodeDataRow.exists(storelocKey)) {
                row.setString("storeloc_code", storelocCodeDataRow.getString(storelocKey));
            }
            // mn_qty is the material's need for this order and main, read from the tn_qty-suffixed
            // key.
            String moTnQtyKey = this.getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"}, "tn_qty");
            row.setNumeric("mn_qty", mnMtrlRelDataRow.getNumeric(moTnQtyKey));
            // In this mode loc_mn_qty is already the unit's allocated shortage and nothing counts
            // as issued at unit level, so total_loc_out_qty starts at zero.
            row.setNumeric("total_loc_mn_qty", row.getNumeric("loc_mn_qty"));
            row.setNumeric("total_loc_out_qty", BigDecimal.ZERO);
            String moMainMtrlSkuKey = this.getKey(row, "mo_code", "main_code", "mtrl_code", "sku_code");
            // Need and issued totals per order, main, material and SKU. A missing issue total
            // counts as zero.
            row.setNumeric("main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuKey));
            row.setNumeric("main_mtrl_sku_out_qty", this.getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuKey));
            return true;
        }).collect(Collectors.toList());
    }


    /**
     * @Desc 按物料计算结果隐藏或者显示多张工单
     */
    private void calcResultShowOrHideForMoGrpByMtrl(DataRow params, List<DataRow> moMnMtrlDtList, List<DataRowImpl> moMtrllocDtList, List<String> moList) {

        // The first moList entry becomes the current order. getAllMoDataAndStdCy puts the
        // requested order first, and every recursive call has already removed the previous one.
        if (!moList.isEmpty()) {
            params.setString("mo_code", moList.get(0));
        }
        // 可合并物料列表
        List<DataRow> moMnMtrlCanMergeList = new ArrayList<>();
        //判断是否点位料参与合并
        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
        // 初始计算
        boolean isInitCalc = false;
        // The first call creates the shared can-merge list on params and counts as the initial
        // calculation. Deeper recursive calls find the list and skip merging main codes within an
        // order.
        if (params.notExists("mo_mn_mtrl_can_merge_list")) {
            params.setObject("mo_mn_mtrl_can_merge_list", moMnMtrlCanMergeList);
            isInitCalc = true;
        }
        List<DataRow> curMoMnMtrlList = new ArrayList<>();
        List<DataRow> otherMoMnMtrlList = new ArrayList<>();
        //按照工单分组
        groupByMoMnMtrlList(params, moMnMtrlDtList, curMoMnMtrlList, otherMoMnMtrlList);
        // 其它工单可合并
        DataRow otherMoCanMergeDataRow = CaseSensitiveDataRowImpl.create();
        // 其它工单为可合并时，记录合并时对应的物料信息（用于当前工单的合并）
        DataRow otherMoMtrlSkuMergeRow = CaseSensitiveDataRowImpl.create();
        // 当前工单可合并
        DataRow curMoCanMergeDataRow = CaseSensitiveDataRowImpl.create();
        // With point-material demand the point-specific screening runs once, and main codes are
        // merged within each order on the first call only.
        if (isPointMtrlNeed) {
            //判断其他工单主材合并情况
            screenOtherMoCanMergeMnMtrlList(params, otherMoMnMtrlList, otherMoCanMergeDataRow, otherMoMtrlSkuMergeRow);
            //判断当前工单主材合并情况
            screenCurMoCanMergeMnMtrlList(params, curMoMnMtrlList, curMoCanMergeDataRow, otherMoMtrlSkuMergeRow, otherMoCanMergeDataRow);

            if (isInitCalc) {
                if (params.notExists("new_main_row")) {
                    params.setObject("new_main_row", CaseSensitiveDataRowImpl.create());
                }
                this.mergeMoSameMtrlMainCode(params);
            }
        } else {
            //判断其他工单主材合并情况
            screenOtherMoCanMergeMnMtrlListForNotPointMtrl(params, otherMoMnMtrlList, otherMoCanMergeDataRow, otherMoMtrlSkuMergeRow, false);
            //判断当前工单主材合并情况
            screenCurMoCanMergeMnMtrlListForNotPointMtrl(params, curMoMnMtrlList, curMoCanMergeDataRow, otherMoMtrlSkuMergeRow, otherMoCanMergeDataRow, false);

            // Without point demand, the first pair of screening calls (grouping off) fills the
            // shared can-merge list. mergeMoSameMtrlMainCode then rewrites main_code on those same
            // row objects. The second pair (grouping on) links orders by the new main codes, so
            // swapping the steps would link on the old codes.
            if (isInitCalc) {
                if (params.notExists("new_main_row")) {
                    params.setObject("new_main_row", CaseSensitiveDataRowImpl.create());
                }
                this.mergeMoSameMtrlMainCode(params);
            }

            //判断其他工单主材合并情况
            screenOtherMoCanMergeMnMtrlListForNotPointMtrl(params, otherMoMnMtrlList, otherMoCanMergeDataRow, otherMoMtrlSkuMergeRow, true);
            //判断当前工单主材合并情况
            screenCurMoCanMergeMnMtrlListForNotPointMtrl(params, curMoMnMtrlList, curMoCanMergeDataRow, otherMoMtrlSkuMergeRow, otherMoCanMergeDataRow, true);
        }

        // 主料合并汇总
        DataRow mainMergeResultDataRow = CaseSensitiveDataRowImpl.create();
        // Merge results live on params, so every recursive call and the final calculation read and
        // extend the same totals.
        if (params.notExists("main_merge_result_data_row")) {
            params.setObject("main_merge_result_data_row", mainMergeResultDataRow);
        } else {
            mainMergeResultDataRow = params.getObject("main_merge_result_data_row", DataRow.class);
        }
        // 不合并的物料
        List<DataRow> notMergeList = new ArrayList<>();
        // 可合并的物料
        List<DataRow> mergeList = new ArrayList<>();
        // Current-order demand rows marked by global_id during screening take the merge path; all
        // others take the not-merge path.
        curMoMnMtrlList.forEach(row -> {
            if (curMoCanMergeDataRow.exists(row.getString("global_id"))) {
                // 可合并的主材
                mergeList.add(row);
            } else {
                // 不可合并的主材
                notMergeList.add(row);
            }
        });

        // 处理不合并的物料
        if (!notMergeList.isEmpty()) {
            // Not-merged rows get their placement quantities at once. This sets over_qty on those
            // placements, so the final merged calculation skips them.
            getResultForNotMergeMergeTypeByMtrl(params, notMergeList, moMtrllocDtList);
        }

        // 处理可合并的物料
        if (!mergeList.isEmpty()) {
            // Merged rows only produce merged totals here; placement quantities for them come from
            // calcMoMtrllocMergeTypeByMtrl at the end.
            getResultForMnMtrlMergeTypeByMtrl(params, mergeList, mainMergeResultDataRow, otherMoCanMergeDataRow);
        }

        // 踢掉已经计算工单的
        moList.remove(0);
        // moList held at least the current order when this call began, so removing its first entry
        // is safe. The final placement calculation runs after the last order, or right after the
        // current one when only it is shown. Otherwise the method recurses on the other orders'
        // demand rows, so the next order becomes current.
        if (moList.isEmpty() || !showAllMoDateTableInfo(params)) {
            // 获取主料需求和使用量
            calcMoMtrllocMergeTypeByMtrl(params, mainMergeResultDataRow, moMtrllocDtList);
            // 记录未找到可合并数据的物料
            if (logger.isDebugEnabled() && !otherMoCanMergeDataRow.isEmpty()) {
                //处理其他工单物料不合并的工单
                otherMoCanMergeDataRow.forEach((key, list) -> {
                    // Keys starting with cur_mo_merge hold lists of linked main keys and are
                    // skipped. Every other entry holds other-order demand rows, which are written
                    // to the debug log.
                    if (!key.startsWith("cur_mo_merge")) {
                        for (DataRow dataRow : (List<DataRow>) list) {
                            logger.debug("不合并：物料需求表工单：{}，物料：{}，主料：{}，SKU：{}未找到匹配数据",
                                    dataRow.getString("mo_code"), dataRow.getString("mtrl_code"),
                                    dataRow.getString("main_code"), dataRow.getString("sku_code"));
                        }
                    }
                });
            }
        } else {
            calcResultShowOrHideForMoGrpByMtrl(params, otherMoMnMtrlList, moMtrllocDtList, moList);
        }
    }

    /**
     * @desc 按照物料合并方式合并后再计算主料需求
     */
    private void calcMoMtrllocMergeTypeByMtrl(DataRow params, DataRow mainMergeResultDataRow,
                                              List<DataRowImpl> moMtrllocDtList) {
        // 最后汇总合并结果
        DataRow moMtrllocRelDataRow = getMoMtrllocRelationData(params);
        // 主料合并情况记录
        DataRow recordMergeMoMainRow = params.getObject("record_merge_mo_main", DataRow.class);
        // Marks (order, main, device, process) combinations whose dosage has been counted, so a
        // process adds its dosage once even when several materials or work units share it.
        DataRow dosageRow = CaseSensitiveDataRowImpl.create();
        // 获取合并合并后该主料的总用量
        DataRow totalDosageRow = CaseSensitiveDataRowImpl.create();
        // new_main_row maps work order code joined directly to old main code onto the merged main
        // code. When it is absent, no main code was renamed.
        DataRow newMainRow = params.notExistsOrIsNull("new_main_row") ? CaseSensitiveDataRowImpl.create() : params.getObject("new_main_row", DataRow.class);
        // 工序下的工位数及产能之和
        DataRow wpMnQtyRow = CaseSensitiveDataRowImpl.create();
        DataRow allotRow = CaseSensitiveDataRowImpl.create();
        // 获取产能
        DataRow stdCyRow = params.getObject("std_cy_row", DataRow.class);
        // First pass: counts work units and sums their capacity per order, device, process and
        // main. It also totals dosage per merged main key, resolved through record_merge_mo_main.
        moMtrllocDtList.forEach(row -> {
            // Placement rows of other orders (when only the current one is shown) and rows that
            // already have over_qty are skipped in every pass.
            if (isNotCalcMergeByMtrl(params, row)) {
                return;
            }
            //按照物料分组合并后的纯料,物料，主料对应的工序对应的工位相关的各工位的产能以及总工位数
            String locMainWpMnExistsKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"}, "wpexist");
            if (allotRow.notExists(locMainWpMnExistsKey)) {
                allotRow.setString(locMainWpMnExistsKey, "y");
                String wpMnQtyRowWuCodeCountKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "main_code"}, "count");
                this.addQtyToRow(wpMnQtyRow, wpMnQtyRowWuCodeCountKey, BigDecimal.ONE);

                String wpMnQtyRowWpCodeStdcyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "main_code"}, "stdcy");
                this.addQtyToRow(wpMnQtyRow, wpMnQtyRowWpCodeStdcyKey, getStdcyForWuCode(row, stdCyRow));
            }

            String existsDosageKey = getKey(row, new String[]{"mo_code", "main_code", "dev_code", "wp_code"}, "exists");
            if (dosageRow.exists(existsDosageKey)) {
                // 避免重复计算
                return;
            }
            // Dosages of mains merged into one are summed under the head's key, so a merged main
            // spreads its need over the processes of all its members.
            String mergeDosagekey = this.getMergeMoMainKey(recordMergeMoMainRow, row);
            this.addQtyToRow(totalDosageRow, mergeDosagekey, row.getNumeric("dosage"));
            dosageRow.setString(existsDosageKey, "y");
        });

        DataRow allotDosageRow = CaseSensitiveDataRowImpl.create();
        DataRow allotQtyRow = CaseSensitiveDataRowImpl.create();
        // Second pass: splits each merged main's remaining need over processes, in list order, by
        // dosage.
        moMtrllocDtList.forEach(row -> {
            if (isNotCalcMergeByMtrl(params, row)) {
                return;
            }
            // 按工序分配主料需求
            String locMainMnExistsKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "main_code"}, "exist");
            if (allotDosageRow.notExists(locMainMnExistsKey)) {
                String oldMainKey = row.getString("mo_code") + row.getString("main_code");
                // The merged main code is looked up by order plus old main. Without an entry the
                // row keeps its own main code.
                if (newMainRow.notExistsOrIsEmpty(oldMainKey)) {
                    row.setString("new_main_code", row.getString("main_code"));
                } else {
                    String newMainCode = newMainRow.getString(oldMainKey);
                    row.setString("new_main_code", newMainCode);
                }
                // 主料合并后过剩数量
                String moMtrlSkuOverQtyExistsKey = getKey(row, new String[]{"mo_code", "new_main_code"}, "merge_mtrl_over_qty");
                // overQty is issued minus needed for the merged main, so a negative value is the
                // remaining shortage. A second-round result, which is always positive when stored,
                // replaces it when present.
                BigDecimal overQty = this.getNumberOrDefaultZero(mainMergeResultDataRow, moMtrlSkuOverQtyExistsKey);

                // 存在二次合并后的过剩数量时优先使用
                String moMainOverQtyExistsTwoKey = getKey(row, new String[]{"mo_code", "new_main_code"}, "two_merge_mtrl_over_qty");
                if (mainMergeResultDataRow.existsAndNotEmpty(moMainOverQtyExistsTwoKey)) {
                    overQty = this.getNumberOrDefaultZero(mainMergeResultDataRow, moMainOverQtyExistsTwoKey);
                }

                // 合并后的主料key
                String mergeMoMainkey = getMergeMoMainKey(recordMergeMoMainRow, row);

                // No shortage: over_qty 0 marks the row as done, so later passes and the final
                // filter skip it, and its dosage counts as allocated. The process is not marked
                // here, so each row of this main takes the same branch.
                if (NumberUtils.greaterEqual(overQty, BigDecimal.ZERO)) {
                    // 过剩量大于等于0，没有物料需求
                    row.setNumeric("over_qty", BigDecimal.ZERO);
                    BigDecimal curDosage = row.getNumeric("dosage");
                    this.addQtyToRow(allotDosageRow, mergeMoMainkey, curDosage);
                    return;
                }
                // 物料分配记录更新
                allotDosageRow.setString(locMainMnExistsKey, "y");
                // 当前工单主材需求数量
                BigDecimal moMainQty = overQty;
                // 获取用量
                BigDecimal curDosage = row.getNumeric("dosage");
                // 该主料总用量
                BigDecimal mainDosage = totalDosageRow.getNumeric(mergeMoMainkey);
                // 获取合并工单主料需求量
                BigDecimal allotMoMainMnQty = this.getNumberOrDefaultZero(allotQtyRow, mergeMoMainkey);
                // 获取合并工单主料用量
                BigDecimal allotMoMainDosage = this.getNumberOrDefaultZero(allotDosageRow, mergeMoMainkey);
                //剩余未分配的主料用量
                BigDecimal subAllotMoMainDosage = NumberUtils.subtract(mainDosage, allotMoMainDosage);
                // The process whose dosage covers all that remains takes the remainder, so
                // rounding never loses quantity. Example: need -90 over dosages 1 and 2 (total 3):
                // the first process gets -90*1/3 = -30, the second -90-(-30) = -60.
                if (NumberUtils.lessEqual(subAllotMoMainDosage, curDosage)) {
                    //最后一条工序分配剩余数量
                    row.setNumeric("loc_mn_qty", NumberUtils.subtract(moMainQty, allotMoMainMnQty));
                    logger.debug("最后一条工序，剩余需求：{}", NumberUtils.subtract(moMainQty, allotMoMainMnQty));
                } else {
                    // 当前排位主料需求 = 主料需求 * 用量 / 总用量
                    BigDecimal curAllotQty = NumberUtils.divide(NumberUtils.multiply(moMainQty, curDosage), mainDosage);
                    logger.debug("按比例分配工序剩余需求：工序主料需求（{}）=主料需求（{}）*用量（{}）/主料总用量（{}）", curAllotQty, moMainQty, curDosage, mainDosage);
                    row.setNumeric("loc_mn_qty", curAllotQty);
                    // 整数计算时向上取整
                    if (isIntegerCalcByMain(params, row.getString("main_code"))) {
                        // With integer calculation for this main, proportional process shares go
                        // through getIntegerQtyUp; the last process absorbs the difference.
                        row.setNumeric("loc_mn_qty", this.getIntegerQtyUp(curAllotQty));
                    }
                }
                // Allocated quantity and dosage build up under the merged key, so all member mains
                // share one running total.
                addQtyToRow(allotQtyRow, mergeMoMainkey, row.getNumeric("loc_mn_qty"));
                addQtyToRow(allotDosageRow, mergeMoMainkey, curDosage);
                //分配后最终合并需求
                String locMainMnQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "main_code"});
                // The process share is stored under (order, device, process, main) for the
                // work-unit pass to split.
                addQtyToRow(moMtrllocRelDataRow, locMainMnQtyKey, row.getNumeric("loc_mn_qty"));
                logger.debug("-------获取工单：{}，主料：{}，工序：{} - loc_mn_qty:{}", row.getString("mo_code"), row.getString("main_code"),
                        row.getString("wp_code"), moMtrllocRelDataRow.getNumeric(locMainMnQtyKey));
            }
        });

        // Third pass: splits each process share over its work units by standard capacity, once per
        // (order, device, process, work unit, main).
        DataRow allotWuRow = CaseSensitiveDataRowImpl.create();
        moMtrllocDtList.forEach(row -> {
            if (isNotCalcMergeByMtrl(params, row)) {
                return;
            }
            String locMainMnExistsKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"}, "exist");
            if (allotWuRow.notExists(locMainMnExistsKey)) {
                allotWuRow.setString(locMainMnExistsKey, "y");
                // 获取工序主料分配合并后需求数量
                String wpMnQtyRowKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "main_code"});
                BigDecimal wpMnQty = this.getNumberOrDefaultZero(moMtrllocRelDataRow, wpMnQtyRowKey);
                // 工位数量
                String wpMnQtyRowWuCodeCountKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "main_code"}, "count");
                // A missing unit count or capacity sum defaults to 1, so the division below always
                // has a divisor.
                BigDecimal wpWuCodeCount = DataRowUtils.getNumericOrDef(wpMnQtyRow, wpMnQtyRowWuCodeCountKey, BigDecimal.ONE);
                // 工序产能之和
                String wpMnQtyRowWpCodeStdcyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "main_code"}, "stdcy");
                BigDecimal wpCodeStdcy = DataRowUtils.getNumericOrDef(wpMnQtyRow, wpMnQtyRowWpCodeStdcyKey, BigDecimal.ONE);
                // 工位产能
                BigDecimal curWuCodeStdcy = getStdcyForWuCode(row, stdCyRow);
                // 获取工序主料已分配需求
                BigDecimal allotWuCodeMnQty = this.getNumberOrDefaultZero(allotWuRow, wpMnQtyRowKey);
                // 获取工序工位数量已分配数量
                BigDecimal allotWuCodeCount = this.getNumberOrDefaultZero(allotWuRow, wpMnQtyRowWuCodeCountKey);

                // 当前工序工位分配量
                BigDecimal curAllotQty;
                // The last unit takes the remainder. Example: process share -60, two units with
                // capacity 100 and 200 (total 300): the first gets -60*100/300 = -20, the second
                // -60-(-20) = -40.
                if (NumberUtils.equal(wpWuCodeCount, NumberUtils.add(allotWuCodeCount, BigDecimal.ONE))) {
                    // 当前Wu为最后一个工位，则最后一个的需求为Wp需求减去前面已分配的
                    curAllotQty = NumberUtils.subtract(wpMnQty, allotWuCodeMnQty);
                    logger.debug("工序工位主料需求=工序主料需求-已分配需求： {}={}-{}", curAllotQty, wpMnQty, allotWuCodeMnQty);
                } else {
                    // 工序工位主料需求=(工序主料需求*工位产能/工位总产能）(向下取整)
                    curAllotQty = NumberUtils.divide(NumberUtils.multiply(wpMnQty, curWuCodeStdcy), wpCodeStdcy);
                    logger.debug("工序工位主料需求=工序主料需求*工位产能/工位总产能 (向下取整)： {}={}*{}/{}", curAllotQty, wpMnQty, curWuCodeStdcy, wpCodeStdcy);
                    // 整数计算时向下取整
                    if (isIntegerCalcByMain(params, row.getString("main_code"))) {
                        // With integer calculation the proportional unit share goes through
                        // getIntegerQtyDown, and the last unit takes what rounding left.
                        curAllotQty = this.getIntegerQtyDown(curAllotQty);
                    }
                }
                row.setNumeric("loc_mn_qty", curAllotQty);
                //分配后最终合并需求
                String locMainMnQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"});
                // The unit share is stored under the work-unit key, which the write-back pass
                // reads.
                addQtyToRow(moMtrllocRelDataRow, locMainMnQtyKey, row.getNumeric("loc_mn_qty"));
                logger.debug("-------获取工单：{}，主料：{}，工序：{}，工位:{} - loc_mn_qty:{}", row.getString("mo_code"),
                        row.getString("main_code"), row.getString("wp_code"),
                        row.getString("wu_code"), moMtrllocRelDataRow.getNumeric(locMainMnQtyKey));

                // Counting allocated units is what lets the equality test above recognise the last
                // unit of a process.
                addQtyToRow(allotWuRow, wpMnQtyRowWuCodeCountKey, BigDecimal.ONE);
                addQtyToRow(allotWuRow, wpMnQtyRowKey, curAllotQty);
            }
        });

        //回写所有排位表数据的需求数量
        moMtrllocDtList.forEach(row -> {
            // Write-back pass: every row still in play gets the merged totals, including rows that
            // never reached the allocation blocks.
            if (isNotCalcMergeByMtrl(params, row)) {
                return;
            }

            // new_main_code is set here for rows that did not reach the allocation branch, such as
            // later rows of an already allocated process.
            if (row.notExistsOrIsEmpty("new_main_code")) {
                String oldMainKey = row.getString("mo_code") + row.getString("main_code");
                if (newMainRow.notExistsOrIsEmpty(oldMainKey)) {
                    row.setString("new_main_code", row.getString("main_code"));
                } else {
                    String newMainCode = newMainRow.getString(oldMainKey);
                    row.setString("new_main_code", newMainCode);
                }
            }

            // 获取当前主料合并后的总需求
            String moMainMnQtyExistsKey = getKey(row, new String[]{"mo_code", "new_main_code"}, "merge_mtrl_mn_qty");
            // total_mn_qty is the merged need of the merged main, the same for all its member
            // rows.
            row.setNumeric("total_mn_qty", mainMergeResultDataRow.getNumeric(moMainMnQtyExistsKey));
            // 需求数量
            String locMainMnQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"});
            // over_qty becomes the work unit's allocated shortage, or zero when nothing was
            // allocated, and loc_mn_qty its positive counterpart. Rows sharing order, device,
            // process, work unit and main get the same values whatever their material.
            row.setNumeric("over_qty", this.getNumberOrDefaultZero(moMtrllocRelDataRow, locMainMnQtyKey));

            row.setNumeric("loc_mn_qty", NumberUtils.subtract(BigDecimal.ZERO, row.getNumeric("over_qty")));
            logger.debug("----赋值所有排位表数据-----工单：{}， 主料：{}, 工序：{}，工位：{} - 总需求数：{}，loc_mn_qty:{}",
                    row.getString("mo_code"), row.getString("main_code"), row.getString("wp_code"),
                    row.getString("wu_code"), row.getNumeric("total_mn_qty"), row.getNumeric("loc_mn_qty"));
        });

    }

    /**
     * @desc 排位行不属于当前计算工单或已计算过时，不参与计算
     */
    private boolean isNotCalcMergeByMtrl(DataRow params, DataRow locRow) {
        // A row of another order is skipped when a group is set and only the current order is
        // shown.
        if (!showAllMoDateTableInfo(params) && params.existsAndNotEmpty("mo_grp")
                && !params.getString("mo_code").equals(locRow.getString("mo_code"))) {
            return true;
        }
        // Any over_qty, even zero, means the row was already handled by the not-merge path, an
        // earlier allocation or the no-shortage branch.
        if (locRow.exists("over_qty")) {
            return true;
        }
        return false;
    }

    /**
     * @desc 获取合并后的主料key
     */
    private String getMergeMoMainKey(DataRow recordMergeMoMainRow, DataRow row) {
        // Starts from the row's (order, main) key and resolves it to the key it was merged into.
        String dosageKey = getKey(row, new String[]{"mo_code", "main_code"});
        return this.getMergeMoMainKeyForEach(recordMergeMoMainRow, row, dosageKey);
    }

    /**
     * @desc 递归调用获取合并后的主料
     */
    private String getMergeMoMainKeyForEach(DataRow recordMergeMoMainRow, DataRow row, String key) {
        // Follows record_merge_mo_main from key to value until a key has no entry or maps to
        // itself, and returns that last key. Example: (MO2, M5) maps to (MO1, M1), which maps to
        // itself, so (MO1, M1) is returned. Chains must end this way, because a loop through two
        // different keys would recurse without end.
        if (recordMergeMoMainRow.existsAndNotEmpty(key)) {
            if (key.equals(recordMergeMoMainRow.getString(key))) {
                return key;
            }
            return this.getMergeMoMainKeyForEach(recordMergeMoMainRow, row, recordMergeMoMainRow.getString(key));
        }
        return key;
    }

    /**
     * 筛选当前工单可合并的工单物料数据
     *
     * @param isGroupByOtherMo 其它工单是否需要按工单统计物料合并
     **/
    private void screenCurMoCanMergeMnMtrlListForNotPointMtrl(DataRow params, List<DataRow> curMoMnMtrlList, DataRow curMoCanMergeDataRow, DataRow otherMoMtrlSkuMergeRow, DataRow otherMoCanMergeDataRow, boolean isGroupByOtherMo) {
        final DataRow mnMtrlRelDataRow = this.getMnMtrlRelationDataRow(params);
        final DataRow existsMergeRow = CaseSensitiveDataRowImpl.create();
        logger.debug("当前工单过滤可合并数据，start.");
        final DataRow mpworkSkuDataRow = params.getObject("mpwork_sku_row", DataRow.class);
        // 标记是否封装前加工
        for (DataRow row : curMoMnMtrlList) {
            // A row is skipped, and not marked as mergeable, when demand flags its main as
            // not_merge, when it is class 4 or 5 (PCB or auxiliary in the log) and the order's
            // board side is not 0, or when its order, material and SKU carry the SKU attribute.
            final String moMainNotMergeKey = getKey(row, new String[]{"mn_code", "main_code"}, "not_merge");

            if ("y".equals(getStringOrDefaultBlank(mnMtrlRelDataRow, moMainNotMergeKey))) {
                logger.debug("不合并：需求表明确标识物料不合并,data:{}", CoreUtils.objectToJson(row));
                continue;
            }

            // 特殊分类为PCB、辅材且工单生产板面非整体的数据不参与合并
            if ((4 == row.getInt("mtrl_spcl") || 5 == row.getInt("mtrl_spcl")) && !this.isEqualsBomSide(params, row.getString("mo_code"), 0)) {
                logger.debug("不合并：物料特殊分类为【PCB】、【辅材】且工单生产板面非【整体】,data:{}", CoreUtils.objectToJson(row));
                continue;
            }

            final String mpworkSkuDataKey = getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"});

            if (mpworkSkuDataRow.exists(mpworkSkuDataKey)) {
                logger.debug("不合并：物料：{}，SKU：{} 类型包含前加工,data:{}", row.getString("mtrl_code"), row.getString("sku_code"), CoreUtils.objectToJson(row));
                continue;
            }

            // 如果其它工单需要按工单统计物料合并，则需要从其他工单分组的数据中筛选合并
            if (isGroupByOtherMo) {
                // Grouping pass: every other (order, main) recorded under this row's material and
                // SKU is linked to the current (order, main) under its cur_mo_merge key.
                // existsMergeRow lets the first current row claim each other main, so it is linked
                // to at most one current main per call.
                final String mtrlSkuToMainKey = getKey(row, new String[]{"mtrl_code", "sku_code"}, "main");

                // 获取满足合并的物料主编码
                if (otherMoMtrlSkuMergeRow.exists(mtrlSkuToMainKey)) {
                    final List<String> moMainList = otherMoMtrlSkuMergeRow.getObject(mtrlSkuToMainKey, List.class);
                    for (String moMainStr : moMainList) {
                        if (existsMergeRow.notExists(moMainStr)) {
                            final String curMoMainCanMergeKey = getKey(row, new String[]{"mo_code", "main_code"}, "cur_mo_merge");
                            List<String> otherMoMainStrs = new ArrayList<>();
                            if (otherMoCanMergeDataRow.exists(curMoMainCanMergeKey)) {
                                otherMoMainStrs = otherMoCanMergeDataRow.getObject(curMoMainCanMergeKey, List.class);
                            }
                            otherMoMainStrs.add(moMainStr);
                            otherMoCanMergeDataRow.setObject(curMoMainCanMergeKey, otherMoMainStrs);
                            existsMergeRow.setString(moMainStr, "y");
                        }
                    }
                }
            } else {
                // 加入可合并的数据列表
                final List<DataRow> moMnMtrlCanMergeList = params.getObject("mo_mn_mtrl_can_merge_list", List.class);
                // Non-grouping pass: the row joins the shared can-merge list that
                // mergeMoSameMtrlMainCode reads.
                moMnMtrlCanMergeList.add(row);
            }

            // Every row passing the three filters is marked mergeable by global_id, even when no
            // other order shares its material.
            curMoCanMergeDataRow.setString(row.getString("global_id"), "y");
        }

        logger.debug("当前工单过滤可合并数据，end.");
    }

    /**
     * 筛选其它工单满足合并条件的工单跟物料编码跟物料主编码
     *
     * @param isGroupByOtherMo 其它工单是否需要按工单统计物料合并
     **/
    private void screenOtherMoCanMergeMnMtrlListForNotPointMtrl(DataRow params, List<DataRow> otherMoMnMtrlList, DataRow otherMoCanMergeDataRow, DataRow otherMoMtrlSkuMergeRow, boolean isGroupByOtherMo) {
        final DataRow mnMtrlRelDataRow = this.getMnMtrlRelationDataRow(params);
        logger.debug("其它工单过滤可合并数据，start.");
        final DataRow mpworkSkuDataRow = params.getObject("mpwork_sku_row", DataRow.class);
        // 标记是否封装前加工
        otherMoMnMtrlList.stream().forEach(row -> {
            // The same three exclusions as the current-order screening: not_merge flag, PCB or
            // auxiliary with a board side other than 0, and SKU-attribute keys.
            final String moMainNotMergeKey = getKey(row, new String[]{"mn_code", "main_code"}, "not_merge");
            if ("y".equals(getStringOrDefaultBlank(mnMtrlRelDataRow, moMainNotMergeKey))) {
                logger.debug("不合并：需求表明确标识物料不合并,data:{}", CoreUtils.objectToJson(row));
                return;
            }

            // 特殊分类为PCB、辅材且工单生产板面非整体的数据不参与合并
            if ((4 == row.getInt("mtrl_spcl") || 5 == row.getInt("mtrl_spcl")) && !this.isEqualsBomSide(params, row.getString("mo_code"), 0)) {
                logger.debug("不合并：物料特殊分类为【PCB】、【辅材】且工单生产板面非【整体】,data:{}", CoreUtils.objectToJson(row));
                return;
            }

            final String mpworkSkuDataKey = getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"});

            if (mpworkSkuDataRow.exists(mpworkSkuDataKey)) {
                logger.debug("不合并：物料：{}，SKU：{} 类型包含前加工,data:{}", row.getString("mtrl_code"), row.getString("sku_code"), CoreUtils.objectToJson(row));
                return;
            }

            // 其它工单的物料需求数据按工单进行分离
            if (isGroupByOtherMo) {
                // Grouping pass: for each material and SKU, records the distinct (order, main)
                // keys that use it, and for each (order, main), its demand rows. The current-order
                // screening reads both maps.
                final String mtrlSkuToMainKey = getKey(row, new String[]{"mtrl_code", "sku_code"}, "main");
                final String moMainKey = getKey(row, new String[]{"mo_code", "main_code"});
                List<String> moMainList = new ArrayList<>();

                // 当前物料对应满足合并的物料主编码
                if (otherMoMtrlSkuMergeRow.exists(mtrlSkuToMainKey)) {
                    moMainList = otherMoMtrlSkuMergeRow.getObject(mtrlSkuToMainKey, List.class);
                } else {
                    otherMoMtrlSkuMergeRow.setObject(mtrlSkuToMainKey, moMainList);
                }
                // 不存在于当前物料对应的物料主编码中时加入
                if (!moMainList.contains(moMainKey)) {
                    moMainList.add(moMainKey);
                }

                // 物料主编码组合的数据为某一个工单某一个主编码的物料数据
                List<DataRow> otherMoMtrlSkuMnMtrlList = new ArrayList<>();
                if (otherMoCanMergeDataRow.exists(moMainKey)) {
                    otherMoMtrlSkuMnMtrlList = otherMoCanMergeDataRow.getObject(moMainKey, List.class);
                }
                otherMoMtrlSkuMnMtrlList.add(row);
                otherMoCanMergeDataRow.setObject(moMainKey, otherMoMtrlSkuMnMtrlList);
            } else {
                // 加入可合并的数据列表
                final List<DataRow> moMnMtrlCanMergeList = params.getObject("mo_mn_mtrl_can_merge_list", List.class);
                // Non-grouping pass: the row goes into the shared can-merge list, as in the
                // current-order screening.
                moMnMtrlCanMergeList.add(row);
            }
        });
        logger.debug("其它工单过滤可合并数据，end.");
    }

    /**
     * 合并本工单相同物料需求和备料数
     */
    private void mergeMoSameMtrlMainCode(DataRow params) {
        logger.debug("合并本工单相同物料需求和备料数start。");
        // Works only on rows collected in the shared can-merge list, one work order at a time.
        final List<DataRow> moMnMtrlCanMergeList = params.getObject("mo_mn_mtrl_can_merge_list", List.class);
        final DataRow newMainRow = params.getObject("new_main_row", DataRow.class);
        final DataRow mnMtrlRelDataRow = this.getMnMtrlRelationDataRow(params);
        final DataRow moMtrlOutRelDataRow = this.getMoMtrlOutRelationData(params);

        // 根据工单进行分组数据
        Map<String, List<DataRow>> moMap = moMnMtrlCanMergeList.stream().collect(Collectors.groupingBy(row -> {
            return row.getString("mn_code");
        }));

        // The orders come from Collectors.groupingBy, which gives no ordering guarantee, so
        // orders, and mains within them, may be visited in any order.
        moMap.forEach((moCode, moList) -> {
            // 将物料SKU对应的主编码进行合并为一个字符串List
            // 存在一个工单下有相同物料对应多个主编码
            final DataRow mtrlMainRow = CaseSensitiveDataRowImpl.create();
            final DataRow allotMainRow = CaseSensitiveDataRowImpl.create();
            final DataRow allotInitMainRow = CaseSensitiveDataRowImpl.create();
            final List<String> oldMoCodeList = new ArrayList<>();
            // For each material and SKU of this order, the distinct main codes that use it.
            moList.forEach(row -> {
                final String mtrlMainKey = getKey(row, new String[]{"mtrl_code", "sku_code"});
                final String mainCode = row.getString("main_code");
                List<String> list = new ArrayList<>();
                if (mtrlMainRow.notExists(mtrlMainKey)) {
                    list.add(mainCode);
                    mtrlMainRow.setObject(mtrlMainKey, list);
                } else {
                    list = mtrlMainRow.getObject(mtrlMainKey, List.class);
                    if (!list.contains(mainCode)) {
                        list.add(mainCode);
                    }
                }
            });

            // 下面逻辑为计算出最简的主编码以便减少进行主编码时的分合转换以及统计操作
            final Map<String, List<DataRow>> mainMap = moList.stream().collect(Collectors.groupingBy(row -> {
                return row.getString("main_code");
            }));
            // Each main not yet absorbed becomes a head and absorbs every other unclaimed main
            // that shares one of its own materials and SKUs. Absorption goes one level only: with
            // M1 and M2 sharing X, and M2 and M3 sharing Y, visiting M1 first makes M1 absorb M2
            // and leaves M3 alone. If M2 came first it would absorb both.
            mainMap.forEach((mainCode, list) -> {
                if (allotMainRow.exists(mainCode)) {
                    return;
                }
                List<String> allotMoCodes = allotInitMainRow.exists(mainCode) ? allotInitMainRow.getObject(mainCode, List.class) : new ArrayList<>();
                allotMainRow.setString(mainCode, "y");
                oldMoCodeList.add(mainCode);
                list.forEach(row -> {
                    final String mtrlMainKey = getKey(row, new String[]{"mtrl_code", "sku_code"});
                    final List<String> mainCodeList = mtrlMainRow.getObject(mtrlMainKey, List.class);
                    for (String otherMainCode : mainCodeList) {
                        if (!allotMainRow.exists(otherMainCode) && !StringUtils.equals(otherMainCode, mainCode)) {
                            allotMainRow.setString(otherMainCode, "y");
                            allotMoCodes.add(otherMainCode);
                        }
                    }
                });
                allotInitMainRow.setObject(mainCode, allotMoCodes);
            });
            // `allotInitMainRow` 里记录每个主编码与并入它的其它主编码之间的关系

            // 记录每个合并后的主编码对应的第一个原主编码
            final DataRow firstMainRow = CaseSensitiveDataRowImpl.create();
            // For each head, the merged code is new_main_ followed by the head and its absorbed
            // codes joined with commas, for example new_main_M1,M2. Order plus each old main maps
            // to it. A head with no members still gets a new code, such as new_main_M3.
            allotInitMainRow.forEach((mainCode, allotMoCodes) -> {
                final List<String> newMainCodes = new ArrayList<>();
                newMainCodes.add(mainCode);
                newMainCodes.addAll((List<String>) allotMoCodes);
                // 重新计算主编码
                final String newMainCode = "new_main_" + StringUtils.join(newMainCodes, ",");
                for (String oldMainCode : newMainCodes) {
                    // 记录工单下当前主编码变成了合并后的主编码
                    newMainRow.setString(moCode + oldMainCode, newMainCode);

                    final DataRow newRow = DataRowImpl.create();
                    newRow.setString("mo_code", moCode);
                    newRow.setString("main_code", oldMainCode);
                    final String thisMainCodeKey = getKey(newRow, new String[]{"mo_code", "main_code"});
                    // Need and issued totals of each old main are added onto the merged main's
                    // key, so the merged key holds the sums over all members.
                    final BigDecimal thisMainMnQty = mnMtrlRelDataRow.getNumeric(thisMainCodeKey);
                    final BigDecimal thisMainOutQty = this.getNumberOrDefaultZero(moMtrlOutRelDataRow, thisMainCodeKey);

                    // 将其余主编码里的备料和需求往合并的主编码上增加
                    newRow.setString("main_code", newMainCode);
                    final String newMainCodeKey = getKey(newRow, new String[]{"mo_code", "main_code"});
                    this.addQtyToRow(mnMtrlRelDataRow, newMainCodeKey, thisMainMnQty);
                    this.addQtyToRow(moMtrlOutRelDataRow, newMainCodeKey, thisMainOutQty);
                    logger.debug("重新合并计算本工单：{}，主料：{}，需求数：{},出库数:{}", newRow.getString("mo_code"), newRow.getString("main_code"), mnMtrlRelDataRow.getNumeric(newMainCodeKey), moMtrlOutRelDataRow.getNumeric(newMainCodeKey));
                    final DataRow recordRow = DataRowImpl.create();
                    recordRow.setString("mo_code", moCode);
                    recordRow.setString("old_main_code", oldMainCode);
                    recordRow.setString("new_main_code", newMainCode);

                    // 与其它工单合并时记录主编码的匹配关系，使得合并时不重复合并对应的其它工单
                    final DataRow recordMergeMoMainRow = params.getObject("record_merge_mo_main", DataRow.class);
                    final String newMoMainKey = getKey(recordRow, new String[]{"mo_code", "new_main_code"});
                    final String oldMoMainKey = getKey(recordRow, new String[]{"mo_code", "old_main_code"});
                    // Every old (order, main) is linked to the first old main seen for its merged
                    // code, and that first one to itself, so getMergeMoMainKey chains end at the
                    // head's own key.
                    if (firstMainRow.notExists(newMoMainKey)) {
                        final String firstMoMainKey = getKey(recordRow, new String[]{"mo_code", "old_main_code"});
                        firstMainRow.setString(newMoMainKey, firstMoMainKey);
                    }
                    recordMergeMoMainRow.setString(oldMoMainKey, firstMainRow.getString(newMoMainKey));
                }
            });
        });

        // 基于合并主编码后需要将当前主编码跟合并主编码的关系赋值
        // 并且更新重新计算的需求数
        moMnMtrlCanMergeList.forEach(row -> {
            // Each collected row keeps its old main in old_main_code and switches to the merged
            // code; new_tn_qty_s becomes the merged need. The rows are the same objects held by
            // the screening lists, so later steps see the new code.
            row.setString("old_main_code", row.getString("main_code"));
            row.setString("main_code", newMainRow.getString(row.getString("mn_code") + row.getString("main_code")));
            final String moMainQtyKey = getKey(row, new String[]{"mn_code", "main_code"});
            final BigDecimal moMainTnQtys = mnMtrlRelDataRow.getNumeric(moMainQtyKey);
            row.setNumeric("new_tn_qty_s", moMainTnQtys);
            logger.debug("重新合并计算本工单并赋值工单：{}，主料：{}，需求数：{}", row.getString("mo_code"), row.getString("main_code"), moMainTnQtys);
        });
        logger.debug("合并本工单相同物料需求和备料数end。");
    }

    /**
     * 按物料合并时，根据是否指定物料需求选择对应的合并结果计算方式
     **/
    private void getResultForMnMtrlMergeTypeByMtrl(DataRow params, List<DataRow> mergeList, DataRow mainMergeResultDataRow,
                                                   DataRow otherMoCanMergeDataRow) {
        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
        // With point-material demand, orders are pooled by material and SKU; otherwise through the
        // links between mains built during screening.
        if (isPointMtrlNeed) {
            getResultForMnMtrlMergeTypeByMtrlAndIsPointMtrl(params, mergeList, mainMergeResultDataRow,
                    otherMoCanMergeDataRow);
        } else {
            getResultForMnMtrlMergeTypeByMtrlAndNotPointMtrl(params, mergeList, mainMergeResultDataRow,
                    otherMoCanMergeDataRow);
        }
    }

	/***
	 * 物料(单元、整机)
	 *            非点备料的主料合并类型、子件合并类型和件合并类型，计算逻辑都一样：
	 *            同种物料组件合并
	 *
	 *            全部可合并的整机工单：对领料件，合并备料数
	 * @param params
	 * @param mergeList  可合并工单的工单主料备料数
	 * @param mainMergeResultDataRow   存放计算的结果
	 * @param otherMoCanMergeDataRow	存放可合并的其它工单工单主料数据
	 */
	private void getResultForMnMtrlMergeTypeByMtrlAndNotPointMtrl(DataRow params, List<DataRow> mergeList, DataRow mainMergeResultDataRow
			, DataRow otherMoCanMergeDataRow) {
		if(mergeList.isEmpty()){
			return;
		}
		// Current rows grouped by (order, main), used to list which materials and SKUs each
		// current main uses.
		Map<String, List<DataRow>> moMainDataListMap = mergeList.stream().collect(Collectors.groupingBy((row) -> getKey(row, new String[]{"mn_code", "main_code"})));
		DataRow recordMergeMoMainRow = params.getObject("record_merge_mo_main",DataRow.class);
		DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);
		DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
		// 存放各工单主料可合并数
		DataRow mnMtrlQtyRow = CaseSensitiveDataRowImpl.create();

		// 已匹配到可合并的其它工单物料数据
		List<DataRow> allotMergeOtherMoData = new ArrayList<>();
		// The list of other-order rows already merged lives in the shared results, so it builds up
		// across the recursive per-order calls and feeds the second round below.
		if(mainMergeResultDataRow.notExists("allot_merge_other_mo_data")){
			mainMergeResultDataRow.setObject("allot_merge_other_mo_data", allotMergeOtherMoData);
		}
		allotMergeOtherMoData = (List<DataRow>)mainMergeResultDataRow.getObject("allot_merge_other_mo_data", List.class);

		// 当前工单已匹配到可合并的其它工单物料数据列表
		List<DataRow> curMoAllotMergeOtherMoData = new ArrayList<>();
		// 当前工单未合并物料数据
		List<DataRow> curMoNotMergeData = new ArrayList<>();

		logger.debug("第一轮计算:当前工单:{}和其它可合并的工单的汇总超发数 - start"
				, mergeList.get(0).getString("mn_code"));
		// First round: one merged over quantity per current (order, main). Later rows of the same
		// main find the result stored at the end of the first row's turn and only copy it.
		mergeList.forEach(row -> {
			// 当前工单主料键
			String curMoMainKey = getKey(row, new String[]{"mo_code", "old_main_code"});
			// 已计算出的工单超发数
			String moMainOverQtyExistsKey = getKey(row, new String[]{"mo_code", "main_code"}, "merge_mtrl_over_qty");
			String moMainMnQtyExistsKey = getKey(row, new String[]{"mo_code", "main_code"}, "merge_mtrl_mn_qty");

			// 本做工单超发数
			String moMainOutQtyKey = getKey(row, new String[]{"mo_code", "main_code"});
			// 本做工单对同主料件备货数
			String moMainMnQtyKey = getKey(row, new String[]{"mo_code", "main_code"}, "mn_qty");
			// A stored result, which may have been written when an earlier order absorbed this
			// main, is reused so that every order sees the same shared totals.
			if (mainMergeResultDataRow.existsAndNotNull(moMainOverQtyExistsKey)) {
				// 本做工单超发数
				mnMtrlQtyRow.setNumeric(moMainOutQtyKey, mainMergeResultDataRow.getNumeric(moMainOverQtyExistsKey));

				// 本做工单对同主料件备货数
				mnMtrlQtyRow.setNumeric(moMainMnQtyKey, mainMergeResultDataRow.getNumeric(moMainMnQtyExistsKey));

				logger.debug("已分配工单：{}，" +
								" 主料：{},总需求数量：{}, 超发数量：{}", row.getString("mn_code"), row.getString("main_code"),
						mainMergeResultDataRow.getNumeric(moMainMnQtyExistsKey),
						mainMergeResultDataRow.getNumeric(moMainOverQtyExistsKey));

				return;
			}

			// 本做工单发料数
			BigDecimal moMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainOutQtyKey);

			// 本做工单对同主料件备货数
			BigDecimal moMainMnQty = getNumberOrDefaultZero(mnMtrlRelDataRow, moMainOutQtyKey);
			// Over quantity is issued minus needed, so a negative value means still short.
			// Example: issued 20, needed 100 gives -80.
			mnMtrlQtyRow.setNumeric(moMainMnQtyKey, moMainMnQty);

			// 当前工单超发数 = 当前工单发料数 - 当前工单对同主料件备货数
			BigDecimal moMainOverQty = NumberUtils.subtract(moMainOutQty, moMainMnQty);
			mnMtrlQtyRow.setNumeric(moMainOutQtyKey, moMainOverQty);

			logger.debug("当前工单：{} ，主料：{} ，超发数：{}", row.getString("mo_code"), row.getString("main_code"), moMainOverQty);

			// 当前工单主料可合并的其它工单主料
			String curMoMainCanMergeKey = getKey(row, new String[]{"mo_code", "main_code"}, "cur_mo_merge");
			// Other-order mains linked to this main during screening bring in their demand rows.
			if (otherMoCanMergeDataRow.existsAndNotNull(curMoMainCanMergeKey)) {

				// 可合并工单的主料
				List<String> otherMoMainStrs = new ArrayList<>();
				if(otherMoCanMergeDataRow.exists(curMoMainCanMergeKey)){
					otherMoMainStrs = (List<String>)otherMoCanMergeDataRow.getObject(curMoMainCanMergeKey, List.class);
				}

				// 可合并工单主料下的组件物料数据
				List<DataRow> otherMoMtrlSkuMnMtrlList = new ArrayList<>();
				for(String otherMoMainStr : otherMoMainStrs){
					otherMoMtrlSkuMnMtrlList.addAll(
							(List<DataRow>)otherMoCanMergeDataRow.getObject(otherMoMainStr, List.class));
				}
				// These matched rows join the shared list at the end of the method, so the second
				// round of later orders can match against them.
				curMoAllotMergeOtherMoData.addAll(otherMoMtrlSkuMnMtrlList);//记录当前工单匹配到可合并的工单的组件数据
				// 按计算的公式，相加其它工单可合并数与其它工单超发数的小的数，再相加可合并的同种物料数，即为可合并数


				// 相同备货单下的相同合并主料
				if (!otherMoMtrlSkuMnMtrlList.isEmpty()) {
					// 按工单主料分组
					Map<String, List<DataRow>> otherMoMainDataListMap = otherMoMtrlSkuMnMtrlList.stream().collect(Collectors.groupingBy((otherRow) -> getKey(otherRow, new String[]{"mn_code", "main_code"})));
					// 当前工单主料对应的组件数据
					List<DataRow> curMoMainList = moMainDataListMap.get(getKey(row ,new String[]{"mn_code", "main_code"}));
					// The materials and SKUs of the current main. Only other-order materials in
					// this list count toward merge_qty.
					List<String> curMoMainMtrlList = curMoMainList.stream().map((curMoRow) -> getKey(curMoRow, new String[]{"mtrl_code", "sku_code"})).collect(Collectors.toList());
					// 相加其它工单可合并数与其它工单超发数的小的数
					otherMoMainDataListMap.forEach((key, otherMoMainList) -> {
						// 计算合并数
						String otherMoMtrlSkuOverQtyExistsKey = "merge_mtrl_over_qty" + key;

						// 已计算出的其它工单超发数
						if(mainMergeResultDataRow.exists(otherMoMtrlSkuOverQtyExistsKey)){
							// An other-order main already merged by an earlier call adds nothing a
							// second time.
							return;
						}

						// 其它工单可合并数与当前工单是相同的合并料，即其它工单与当前工单子件相同的物料合并数之和
						DataRow mergeOtherMoQtyRow = CaseSensitiveDataRowImpl.create();
						mergeOtherMoQtyRow.setNumeric("merge_qty", BigDecimal.ZERO);

						otherMoMainList.forEach((otherMoRow) -> {
							// 其它工单该相同合并件物料发料数的汇总
							String otherMoMtrlKey = getKey(otherMoRow, new String[]{"mtrl_code", "sku_code"});
							// merge_qty sums the other order's issued quantity of materials that
							// the current main also uses.
							if(curMoMainMtrlList.contains(otherMoMtrlKey)){
								String otherMoMtrlSkuOutQtyKey = getKey(otherMoRow, new String[]{"mo_code", "old_main_code", "mtrl_code", "sku_code"});
								BigDecimal otherMoMtrlSkuOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, otherMoMtrlSkuOutQtyKey);

								addQtyToRow(mergeOtherMoQtyRow, "merge_qty", otherMoMtrlSkuOutQty);
							}

							// 其它工单发料超发数之和 = 其它工单发料数量 - 其它工单对同主料件之和(new_tn_qty_s)
							if(mergeOtherMoQtyRow.notExists("total_over_qty")){
								// The other main's over quantity, issued minus its merged need, is
								// taken once, from the first row of its group.
								String otherMoMainOutQtyKey = getKey(otherMoRow, new String[]{"mo_code", "old_main_code"});
								BigDecimal otherMoMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, otherMoMainOutQtyKey);

								BigDecimal otherMoMainOverQty = NumberUtils.subtract(otherMoMainOutQty, otherMoRow.getNumeric("new_tn_qty_s"));
								// The contribution is min(merge_qty, total_over). Example: the
								// other order issued 30 of a shared material and 50 in total
								// against a need of 40, so min(30, 10) = 10; a current -80 becomes
								// -70, and the need grows by 40 from 100 to 140.
								mergeOtherMoQtyRow.setNumeric("total_over_qty", otherMoMainOverQty);
								mergeOtherMoQtyRow.setNumeric("total_mn_qty", otherMoRow.getNumeric("new_tn_qty_s"));
							}
						});

						// 其它工单主料超发数 = min（其它工单可合并数,其它工单发料超发数之和）
						BigDecimal otherMoMainOverQty = mergeOtherMoQtyRow.getNumeric("merge_qty").min(getNumberOrDefaultZero(mergeOtherMoQtyRow, "total_over_qty"));

						// 更新本做工单超发数
						addQtyToRow(mnMtrlQtyRow, moMainOutQtyKey, otherMoMainOverQty);

						// 更新本做工单对同主料件备货数
						addQtyToRow(mnMtrlQtyRow, moMainMnQtyKey, getNumberOrDefaultZero(mergeOtherMoQtyRow, "total_mn_qty"));

						logger.debug("合并工单：{} ，主料：{} ，总需求数：{}，超发数：{} = min（其它工单允许合并的备料数({}),其它工单主料超发数({})",
								otherMoMainList.get(0).getString("mo_code"), otherMoMainList.get(0).getString("main_code")
								, getNumberOrDefaultZero(mergeOtherMoQtyRow, "total_mn_qty")
								, otherMoMainOverQty, mergeOtherMoQtyRow.getNumeric("merge_qty")
								, getNumberOrDefaultZero(mergeOtherMoQtyRow, "total_over_qty"));
					});

					// 相同备货单下的其它工单主料的合并数
					otherMoMtrlSkuMnMtrlList.forEach((otherRow) -> {
						// 计算合并数
						String otherMoMtrlSkuOverQtyExistsKey = getKey(otherRow, new String[]{"mo_code", "main_code"}, "merge_mtrl_over_qty");

						// 已计算出的其它工单超发数
						if(mainMergeResultDataRow.exists(otherMoMtrlSkuOverQtyExistsKey)){
							return;
						}

						// Each absorbed other-order main gets the current totals as its own
						// result. When that order becomes current in a later call, it copies them
						// instead of recomputing.
						mainMergeResultDataRow.setNumeric(otherMoMtrlSkuOverQtyExistsKey, mnMtrlQtyRow.getNumeric(moMainOutQtyKey));
						String otherMoMtrlSkuMnQtyExistsKey = getKey(otherRow, new String[]{"mo_code", "main_code"}, "merge_mtrl_mn_qty");
						mainMergeResultDataRow.setNumeric(otherMoMtrlSkuMnQtyExistsKey, mnMtrlQtyRow.getNumeric(moMainMnQtyKey));

						//备货单下的其它重复的工单主料
						String otherMoMainKey = getKey(otherRow, new String[]{"mo_code", "old_main_code"});
						// The absorbed main's old (order, main) is linked to the current main:
						// through the end of its existing chain when it has one, otherwise
						// directly.
						if (recordMergeMoMainRow.exists(otherMoMainKey)) {
							DataRow thisRow = DataRowImpl.create();
							thisRow.addAll(otherRow);
							thisRow.setString("main_code", otherRow.getString("old_main_code"));
							String mergeMoMainkey = getMergeMoMainKey(recordMergeMoMainRow, thisRow);
							recordMergeMoMainRow.setString(mergeMoMainkey, curMoMainKey);
						} else {
							recordMergeMoMainRow.setString(otherMoMainKey, curMoMainKey);
						}
					});
				} else {
					// With no partner rows the main is kept for the second round.
					curMoNotMergeData.add(row);
					logger.debug("无可合并的其他工单数据。");
				}
			} else {
				curMoNotMergeData.add(row);
				logger.debug("无可合并的其他工单数据。");
			}
			// 更新本做工单超发数
			mainMergeResultDataRow.setNumeric(moMainOverQtyExistsKey, mnMtrlQtyRow.getNumeric(moMainOutQtyKey));

			// 更新本做工单对同主料件备货数
			mainMergeResultDataRow.setNumeric(moMainMnQtyExistsKey, mnMtrlQtyRow.getNumeric(moMainMnQtyKey));

		});
		logger.debug("第一轮计算:当前工单:{}和其它可合并的工单的汇总超发数 - end"
				, mergeList.get(0).getString("mn_code"));

		// 第一轮未合并物料的工单匹配到的可合并数据，可能与其它工单匹配到可合并数据是相同的物料组，
		// 因此，计算合并数时，需要对同一物料组（相同的物料编码和SKU编码）进行汇总
		if(!allotMergeOtherMoData.isEmpty()
				&& !curMoNotMergeData.isEmpty()){
			// Second round runs only when earlier orders merged rows and some current mains found
			// no partner. Those mains are compared against the material groups that were already
			// merged.
			logger.debug("第二轮计算:当前工单:{}未合并的和之前工单已合并物料组的新超发数 - start"
					, mergeList.get(0).getString("mn_code"));

			List<DataRow> finalAllotMergeOtherMoData = allotMergeOtherMoData;
			DataRow existsRow = CaseSensitiveDataRowImpl.create();
			DataRow otherMoCanMergeForSecondCalcDataRow = CaseSensitiveDataRowImpl.create();
			// 其它工单可合并物料组，此物料组即当前合并工单有相同物料和件，能合并的工单
			// 分组规则：合并工单组件与之前匹配到可合并数据的物料组相同（相同物料：其它组件与当前合并工单组件的物料和件均相同）
			curMoNotMergeData.forEach((row) -> {
				// Under each unmatched current (order, main), collects previously merged
				// other-order rows with the same material and SKU.
				String thisKey = getKey(row, new String[]{"mtrl_code", "sku_code"});
				String thisMainKey = getKey(row, new String[]{"mn_code", "main_code"});
				finalAllotMergeOtherMoData.forEach((otherRow) -> {
					String otherKey = getKey(otherRow, new String[]{"mtrl_code", "sku_code"});
					if(StringUtils.equals(thisKey, otherKey)){
						String otherMainKey = getKey(otherRow, new String[]{"mn_code", "main_code"});
						List<DataRow> otherList = new ArrayList<>();
						if(otherMoCanMergeForSecondCalcDataRow.existsAndNotNull(thisMainKey)){
							otherList = (List<DataRow>)otherMoCanMergeForSecondCalcDataRow.getObject(thisMainKey, List.class);
						} else {
							otherMoCanMergeForSecondCalcDataRow.setObject(thisMainKey, otherList);
						}
						otherList.add(otherRow);
						existsRow.setString(otherMainKey, "y");
					}
				});
			});

			// 计算合并数
			curMoNotMergeData.forEach((row) -> {
				// A stored second-round result is reused, not recomputed.
				String moMainOverQtyExistsTwoKey = getKey(row, new String[]{"mo_code", "main_code"}, "two_merge_mtrl_over_qty");
				// 已计算出的物料数据
				if(mainMergeResultDataRow.existsAndNotNull(moMainOverQtyExistsTwoKey)){
					String moMainOutQtyKey = getKey(row, new String[]{"mo_code", "main_code"});
					mnMtrlQtyRow.setNumeric(moMainOutQtyKey, mainMergeResultDataRow.getNumeric(moMainOverQtyExistsTwoKey));
					return;
				}
				String moMainOutQtyKey = getKey(row, new String[]{"mo_code", "main_code"});
				String moMainOutQtyTwoKey = getKey(row, new String[]{"mo_code", "main_code"}, "two");

				//本次已统计的主料超发数
				BigDecimal curMoMainOverQty = mnMtrlQtyRow.getNumeric(moMainOutQtyKey);

				String thisMainKey = getKey(row, new String[]{"mn_code", "main_code"});
				// Starts from the main's round-one over quantity.
				if(otherMoCanMergeForSecondCalcDataRow.existsAndNotNull(thisMainKey)){
					List<DataRow> otherList =
							(List<DataRow>)otherMoCanMergeForSecondCalcDataRow.getObject(thisMainKey, List.class);
					if(!otherList.isEmpty()){
						// 按工单主料分组
						Map<String, List<DataRow>> otherMoMainDataListMap = otherList.stream().collect(Collectors.groupingBy((otherRow) -> getKey(otherRow, new String[]{"mn_code", "main_code"})));
						// 当前工单主料对应的组件数据
						List<DataRow> curMoMainList = moMainDataListMap.get(getKey(row ,new String[]{"mn_code", "main_code"}));
						List<String> curMoMainMtrlList = curMoMainList.stream().map((curMoRow) -> getKey(curMoRow, new String[]{"mtrl_code", "sku_code"})).collect(Collectors.toList());
						List<String> otherSameMtrlSkuList = new ArrayList<>();
						// 相加其它工单可合并数与其它工单超发数的小的数
						otherMoMainDataListMap.forEach((key, otherMoMainList) -> {
							// 其它工单可合并数与当前工单是相同的合并料，即其它工单与当前工单子件相同的物料合并数之和
							DataRow mergeOtherMoQtyRow = CaseSensitiveDataRowImpl.create();
							mergeOtherMoQtyRow.setNumeric("merge_qty", BigDecimal.ZERO);

							otherMoMainList.forEach((otherMoRow) -> {
								// 其它工单该相同合并件物料发料数的汇总
								String otherMoMtrlKey = getKey(otherMoRow, new String[]{"mtrl_code", "sku_code"});
								if(curMoMainMtrlList.contains(otherMoMtrlKey)){
									otherSameMtrlSkuList.add(otherMoMtrlKey);
									String otherMoMtrlSkuOutQtyKey = getKey(otherMoRow, new String[]{"mo_code", "old_main_code", "mtrl_code", "sku_code"});
									BigDecimal otherMoMtrlSkuOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, otherMoMtrlSkuOutQtyKey);

									addQtyToRow(mergeOtherMoQtyRow, "merge_qty", otherMoMtrlSkuOutQty);
								}

								// 其它工单超发数取第一轮已计算出的超发数
								if(mergeOtherMoQtyRow.notExists("total_over_qty")){
									String moMainOverQtyExistsKey = getKey(otherMoRow, new String[]{"mo_code", "main_code"}, "merge_mtrl_over_qty");
									// Other mains use their round-one merged over quantity instead
									// of recomputing it from issues.
									mergeOtherMoQtyRow.setNumeric("total_over_qty", getNumberOrDefaultZero(mainMergeResultDataRow, moMainOverQtyExistsKey));
								}
							});

							// 其它工单主料超发数 = min（其它工单可合并数,其它工单发料超发数之和）
							BigDecimal otherMoMainOverQty = mergeOtherMoQtyRow.getNumeric("merge_qty").min(getNumberOrDefaultZero(mergeOtherMoQtyRow, "total_over_qty"));

							// 更新本做工单超发数
							addQtyToRow(mnMtrlQtyRow, moMainOutQtyTwoKey, otherMoMainOverQty);
							logger.debug("合并工单：{} ，主料：{} ，超发数：{} = min（其它工单允许合并的备料数({}),其它工单主料超发数({})",
									otherMoMainList.get(0).getString("mo_code"), otherMoMainList.get(0).getString("main_code")
									, otherMoMainOverQty, mergeOtherMoQtyRow.getNumeric("merge_qty")
									, getNumberOrDefaultZero(mergeOtherMoQtyRow, "total_over_qty"));
						});

						// 其它工单合并工单汇总的合并数
						DataRow mergeCurMoQtyRow = CaseSensitiveDataRowImpl.create();
						// 与其它工单是相同合并料的本工单件合并数统计
						curMoMainList.forEach((curRow) -> {
							// 与其它工单是相同合并料的本工单件合并数
							String curMoMtrlKey = getKey(curRow, new String[]{"mtrl_code", "sku_code"});
							// The current side counts only its own issues of materials that were
							// matched on the other side.
							if(otherSameMtrlSkuList.contains(curMoMtrlKey)){
								String curMoMtrlSkuOutQtyKey = getKey(curRow, new String[]{"mo_code", "old_main_code", "mtrl_code", "sku_code"});
								BigDecimal curMoMtrlSkuOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, curMoMtrlSkuOutQtyKey);

								addQtyToRow(mergeCurMoQtyRow, "merge_qty", curMoMtrlSkuOutQty);
							}
						});

						// The final value is min(own mergeable issues, current over) plus the
						// other contributions. Example: current over -10, own mergeable issues 5,
						// other contributions +15: min(5, -10) + 15 = 5.
						BigDecimal finalMoOverQty =
								NumberUtils.add(mergeCurMoQtyRow.getNumeric("merge_qty").min(curMoMainOverQty)
										, mnMtrlQtyRow.getNumeric(moMainOutQtyTwoKey));

						// Only a positive result is stored. calcMoMtrllocMergeTypeByMtrl prefers
						// it and treats any value of zero or more as no shortage, so this round
						// can only mark a main as covered, never add need.
						if(NumberUtils.lessEqual(finalMoOverQty, BigDecimal.ZERO)){
							logger.debug("不合并第二轮计算，其它工单主料未超发，超发数为：{}", finalMoOverQty);
							return;
						}
						logger.debug("合并后新总超发数：{} = min(本工单允许合并的备料数：{},总超发数：{}) + 其它工单超发数：{}", finalMoOverQty
								, mergeCurMoQtyRow.getNumeric("merge_qty"), curMoMainOverQty, mnMtrlQtyRow.getNumeric(moMainOutQtyTwoKey));
						mainMergeResultDataRow.setNumeric(moMainOverQtyExistsTwoKey, finalMoOverQty);
					}
				}
			});

			logger.debug("第二轮计算:当前工单:{}未合并的和之前工单已合并物料组的新超发数 - end"
					, mergeList.get(0).getString("mn_code"));
		}

		// This order's matched rows join the shared list only after both rounds, so its own second
		// round never matches against them.
		allotMergeOtherMoData.addAll(curMoAllotMergeOtherMoData);
	}

	/**
	 * 用于计算物料的发出、超发数量<br>
	 * 订单中按分配的总需求数量 mainMergeResultDataRow<br>
	 */
	@SuppressWarnings("unchecked")
	private void getResultForMnMtrlMergeTypeByMtrlAndIsPointMtrl(DataRow params
			, List<DataRow> mergeList
			, DataRow mainMergeResultDataRow
			, DataRow otherMoCanMergeDataRow){
		// Point-material variant: pools by material and SKU directly rather than through links
		// between mains.
		DataRow recordMergeMoMainRow = params.getObject("record_merge_mo_main", DataRow.class);

		DataRow moMtrlOutRelDataRow = this.getMoMtrlOutRelationData(params);//订单物料的总超发需求
		DataRow mnMtrlQtyRow = CaseSensitiveDataRowImpl.create();//物料需求数量
		mergeList.forEach(row -> {	//合并表数据中mo_code为当前工单、mtrl_code为当前物料
			String curMoMainKey = this.getKey(row, new String[]{"mo_code","old_main_code"});
			String moMtrlSkuOverQtyExistsKey = this.getKey(row, new String[]{"mo_code","main_code"}, "merge_mtrl_over_qty");
			String moMtrlSkuMnQtyExistsKey = this.getKey(row, new String[]{"mo_code","main_code"}, "merge_mtrl_mn_qty");
			String moMainOutQtyKey = this.getKey(row, new String[]{"mo_code","main_code"});
			String moMainMnQtyKey = this.getKey(row, new String[]{"mo_code","main_code"}, "mn_qty");

			// (Order, main) pairs that already have a merged result are copied and not recomputed.
			if(mainMergeResultDataRow.existsAndNotNull(moMtrlSkuOverQtyExistsKey)) {//已经合并过的数据不需要处理
				mnMtrlQtyRow.setNumeric(moMainOutQtyKey, mainMergeResultDataRow.getNumeric(moMtrlSkuOverQtyExistsKey));
				mnMtrlQtyRow.setNumeric(moMainMnQtyKey, mainMergeResultDataRow.getNumeric(moMtrlSkuMnQtyExistsKey));
			} else {
				//该物料的总发出数(扣除超发数)
				BigDecimal moMainOutQty   = this.getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainOutQtyKey);//订单的发出数(物料)
				// The main's own over quantity is its issued total minus the merged need
				// new_tn_qty_s.
				BigDecimal moMainOverQty = NumberUtils.subtract(moMainOutQty, row.getNumeric("new_tn_qty_s"));//拆分（套/次/主料）物料超发数
				mnMtrlQtyRow.setNumeric(moMainOutQtyKey, moMainOverQty);//发出数(物料)
				mnMtrlQtyRow.setNumeric(moMainMnQtyKey, row.getNumeric("new_tn_qty_s"));
				logger.debug("当前工单：{} ，主料：{} ，总需求数：{}，超发数：{}", row.getString("mo_code"), row.getString("main_code"), row.getNumeric("new_tn_qty_s"), moMainOverQty);

				//表数据中mo_code为当前工单、mtrl_code、sku_code，该物料所有需要处理的
				String mtrlSkuMergeKey = this.getKey(row, new String[]{"mtrl_code","sku_code"});
				// Other-order rows listed under the same material and SKU each add (issued minus
				// new_tn_qty) to the over quantity and new_tn_qty to the need. Example: own issued
				// 30 of 50 (-20) plus another order issued 10 of 25 (-15) gives -35 against a need
				// of 75.
				if(otherMoCanMergeDataRow.existsAndNotNull(mtrlSkuMergeKey)){//数据中是否含有当前待分配的物料的其它合并单需要处理的
					List<DataRow> otherMoMtrlSkuMnMtrlList = (List<DataRow>)otherMoCanMergeDataRow.getObject(mtrlSkuMergeKey, List.class);
					if(!otherMoMtrlSkuMnMtrlList.isEmpty()) {
						//累加其它合并单的需求数及超发数
						otherMoMtrlSkuMnMtrlList.forEach(otherRow ->{
							String otherMoMtrlSkuOutQtyKey = this.getKey(otherRow, new String[]{"mo_code","main_code","mtrl_code","sku_code"});
							BigDecimal otherMoMtrlSkuOutQty = this.getNumberOrDefaultZero(moMtrlOutRelDataRow, otherMoMtrlSkuOutQtyKey);//订单的发出数(物料)
							BigDecimal otherMoMtrlSkuOverQty = NumberUtils.subtract(otherMoMtrlSkuOutQty, otherRow.getNumeric("new_tn_qty"));//拆分（套/次/SKU）物料超发数
							this.addQtyToRow(mnMtrlQtyRow, moMainOutQtyKey, otherMoMtrlSkuOverQty);
							this.addQtyToRow(mnMtrlQtyRow, moMainMnQtyKey, otherRow.getNumeric("new_tn_qty"));
							logger.debug("合并工单：{} ，主料：{} ，物料：{} ，SKU：{} ，总需求数：{}，超发数：{}"
									, otherRow.getString("mo_code"), otherRow.getString("main_code"), otherRow.getString("mtrl_code"), otherRow.getString("sku_code")
									, otherRow.getNumeric("new_tn_qty"), otherMoMtrlSkuOverQty);
						});
						//保存其它合并单的超发需求数
						otherMoMtrlSkuMnMtrlList.forEach(otherRow -> {
							// Absorbed rows get the combined totals and are linked to the current
							// main, as in the non-point variant.
							String otherMoMtrlSkuOverQtyExistsKey = this.getKey(otherRow, new String[]{"mo_code","main_code"}, "merge_mtrl_over_qty");
							mainMergeResultDataRow.setNumeric(otherMoMtrlSkuOverQtyExistsKey, mnMtrlQtyRow.getNumeric(moMainOutQtyKey));
							String otherMoMtrlSkuMnQtyExistsKey = this.getKey(otherRow, new String[]{"mo_code","main_code"}, "merge_mtrl_mn_qty");
							mainMergeResultDataRow.setNumeric(otherMoMtrlSkuMnQtyExistsKey, mnMtrlQtyRow.getNumeric(moMainMnQtyKey));

							String otherMoMainKey = this.getKey(otherRow, new String[]{"mo_code", "old_main_code"});
							if (recordMergeMoMainRow.exists(otherMoMainKey)) {
								DataRow thisRow = DataRowImpl.create();
								thisRow.addAll(otherRow);
								thisRow.setString("main_code", otherRow.getString("old_main_code"));
								String mergeMoMainkey = this.getMergeMoMainKey(recordMergeMoMainRow, thisRow);
								recordMergeMoMainRow.setString(mergeMoMainkey, curMoMainKey);
							}else{
								recordMergeMoMainRow.setString(otherMoMainKey, curMoMainKey);
							}
						});
					}
				}

				//将当前需求数及超发数赋值到结果表中
				mainMergeResultDataRow.setNumeric(moMtrlSkuOverQtyExistsKey, mnMtrlQtyRow.getNumeric(moMainOutQtyKey));
				mainMergeResultDataRow.setNumeric(moMtrlSkuMnQtyExistsKey, mnMtrlQtyRow.getNumeric(moMainMnQtyKey));
			}
		});
	}

	/**
	 * 不合并的分配工单工位上设备上主料数量<br>
	 */
	private void getResultForNotMergeMergeTypeByMtrl(DataRow params
			, List<DataRow> notMergeList//不需要合并的
			, List<DataRowImpl> moMtrllocDtList//排位表
			){
		// Not-merged mains: the shortage is worked out per order and main with no other orders
		// involved, then spread over processes and work units like the merged case.
		boolean isPointMtrlNeed = this.wmsStrategyService.isPointMtrlNeed(params);

		//获取订单物料的总超发需求
		DataRow moMtrlOutRelDataRow = this.getMoMtrlOutRelationData(params);
		DataRow mnMtrlQtyRow = CaseSensitiveDataRowImpl.create();//物料需求数量
		DataRow existsMoMainRow = CaseSensitiveDataRowImpl.create();
		notMergeList.forEach(row -> {//不需要合并的
			// Marks the (order, main) pairs handled by this call; placement rows of other mains
			// are skipped in every pass.
			existsMoMainRow.setString(this.getKey(row, new String[]{"mo_code","main_code"}), "y");

			String moMtrlSkuOutQtyKey = this.getKey(row, new String[]{"mo_code","main_code","mtrl_code","sku_code"});
			BigDecimal moMtrlSkuOutQty = this.getNumberOrDefaultZero(moMtrlOutRelDataRow, moMtrlSkuOutQtyKey);
			// Per material and SKU, issued minus new_tn_qty. The allocation checks this value when
			// point demand or a SKU is present.
			mnMtrlQtyRow.setNumeric(moMtrlSkuOutQtyKey, NumberUtils.subtract(moMtrlSkuOutQty, row.getNumeric("new_tn_qty")));

			//非料点需求且没有SKU的物料超发需求
			if(!isPointMtrlNeed && !row.existsAndNotEmpty("sku_code")){//不是料点需求 && sku_code为空，也就是不是料点 每个主料 所有SKU
				// Without point demand and without a SKU, the main's over quantity is its issued
				// total minus new_tn_qty_s. Every row of the same main writes the same value.
				String moMainOutQtyKey = this.getKey(row, new String[]{"mo_code","main_code"});
				BigDecimal moMainOutQty = this.getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainOutQtyKey);
				mnMtrlQtyRow.setNumeric(moMainOutQtyKey, NumberUtils.subtract(moMainOutQty, row.getNumeric("new_tn_qty_s")));
			} else {//主料需要拼 料点 所有物料
				// Otherwise only shortages add up: each material short of its need adds the
				// negative difference to the main, which starts from zero. Example: A issued 5 of
				// 10 adds -5, B issued 12 of 8 adds nothing, so the main ends at -5.
				if(NumberUtils.less(moMtrlSkuOutQty, row.getNumeric("new_tn_qty"))){
					//如果当前物料或SKU的发出数小于需求数，将差额累加到主料
					String moMainOutQtyKey = this.getKey(row, new String[]{"mo_code","main_code"});
					BigDecimal moMainOutQty = this.getNumberOrDefaultZero(mnMtrlQtyRow, moMainOutQtyKey);
					mnMtrlQtyRow.setNumeric(moMainOutQtyKey, NumberUtils.add(moMainOutQty, NumberUtils.subtract(moMtrlSkuOutQty, row.getNumeric("new_tn_qty"))));
				}
			}
		});

		// Process dosage totals come from the placement relation row filled in
		// screenMnMtrlAndMtrllocDtList.
		DataRow moMtrllocRelDataRow = this.getMoMtrllocRelationData(params);
		DataRow mnMtrlRelDataRow = this.getMnMtrlRelationDataRow(params);
		//保存工单工位主料信息
		DataRow wpMnQtyRow = CaseSensitiveDataRowImpl.create();
		DataRow allotRow = CaseSensitiveDataRowImpl.create();//分配结果记录
		DataRow stdCyRow = params.getObject("std_cy_row", DataRow.class);

		// Counts work units and sums capacity per process and main over all placements, not only
		// the handled mains.
		moMtrllocDtList.forEach(row -> {
			String locMainWpMnExistsKey = this.getKey(row, new String[]{"mo_code","dev_code","wp_code","wu_code","main_code"}, "wpexist");
			if(allotRow.notExists(locMainWpMnExistsKey)){
				allotRow.setString(locMainWpMnExistsKey, "y");
				String wpMnQtyRowWuCodeCountKey = this.getKey(row, new String[]{"mo_code","dev_code","wp_code","main_code"}, "count");
				this.addQtyToRow(wpMnQtyRow, wpMnQtyRowWuCodeCountKey, BigDecimal.ONE);
				String wpMnQtyRowWpCodeStdcyKey = this.getKey(row, new String[]{"mo_code","dev_code","wp_code","main_code"}, "stdcy");
				this.addQtyToRow(wpMnQtyRow, wpMnQtyRowWpCodeStdcyKey, this.getStdcyForWuCode(row, stdCyRow));
			}
		});

		//计算工单工序上设备上主料数量（保存到排位表数据中）
		moMtrllocDtList.forEach(row -> {
			if(existsMoMainRow.notExists(this.getKey(row, new String[]{"mo_code","main_code"}))){
				return;
			}

			String locMainMnExistsKey = this.getKey(row, new String[]{"mo_code","dev_code","wp_code","main_code"}, "exist");
			boolean isExsitsWuCodesForMtrl = allotRow.notExists(locMainMnExistsKey);
			// The first row of each (order, device, process, main) that reaches the marking below
			// does the allocation.
			if(isExsitsWuCodesForMtrl){//每个工序主料只分配一次
				String overKey = this.getKey(row, new String[]{"mo_code","main_code"});
				BigDecimal overQty = this.getNumberOrDefaultZero(mnMtrlQtyRow, overKey);
				// No shortage for the main: over_qty 0, and its dosage counts as allocated so that
				// remaining shares go to other processes.
				if(NumberUtils.greaterEqual(overQty, BigDecimal.ZERO)) {//主料已有库存，分配的为保底点
					row.setNumeric("over_qty", BigDecimal.ZERO);//保存主料超发数
					BigDecimal curDosage = row.getNumeric("dosage");
					String moMainDosageKey = this.getKey(row, new String[]{"mo_code","main_code"}, "dosage");
					this.addQtyToRow(allotRow, moMainDosageKey, curDosage);
					return;
				}

				//料点需求或有SKU时，按物料SKU的超发数判断
				if(isPointMtrlNeed || row.existsAndNotEmpty("sku_code")) {
					// A row whose own material and SKU is not short returns before the process is
					// marked, so another row of the same process with a short material can still
					// take the allocation.
					String moMtrlSkuOutQtyKey = this.getKey(row, new String[]{"mo_code","main_code","mtrl_code","sku_code"});
					BigDecimal curMtrlSkuOverQty = this.getNumberOrDefaultZero(mnMtrlQtyRow, moMtrlSkuOutQtyKey);
					if(NumberUtils.greaterEqual(curMtrlSkuOverQty, BigDecimal.ZERO)) {//保底点
						row.setNumeric("over_qty", BigDecimal.ZERO);//保存主料超发数
						return;
					}
				}

				allotRow.setString(locMainMnExistsKey, "y");
				BigDecimal moMainQty = overQty;
				BigDecimal curDosage = row.getNumeric("dosage");

				String moMainDosageKey = this.getKey(row, new String[]{"mo_code","main_code"}, "dosage");
				BigDecimal mainDosage = moMtrllocRelDataRow.getNumeric(moMainDosageKey);
				String moMainQtyKey = this.getKey(row, new String[]{"mo_code","main_code"});
				BigDecimal allotMoMainMnQty = this.getNumberOrDefaultZero(allotRow, moMainQtyKey);
				BigDecimal allotMoMainDosage = this.getNumberOrDefaultZero(allotRow, moMainDosageKey);

				//取用栏位需要根据剩余用量计算 分配用量
				BigDecimal subAllotMoMainDosage = NumberUtils.subtract(mainDosage, allotMoMainDosage);//剩余用量
				// The process whose dosage covers all that remains takes the remainder. Others
				// take need times dosage over total dosage, rounded with getIntegerQtyUp in
				// integer mode.
				if(NumberUtils.lessEqual(subAllotMoMainDosage, curDosage)){//剩余用量小于等于当前用量，用剩余的
					row.setNumeric("loc_mn_qty", NumberUtils.subtract(moMainQty, allotMoMainMnQty));
				} else {//剩余用量大于当前用量，计算出当前分配的量
					//当前分配的量=当前工单当前主料的总发出数*该行数据中的实际用量/工单主料的总用量(向上取整)
					BigDecimal curAllotQty = NumberUtils.divide(NumberUtils.multiply(moMainQty, curDosage), mainDosage);
					row.setNumeric("loc_mn_qty", curAllotQty);
					if(this.isIntegerCalcByMain(params, row.getString("main_code"))){
						row.setNumeric("loc_mn_qty", this.getIntegerQtyUp(curAllotQty));
					}
				}
				this.addQtyToRow(allotRow, moMainQtyKey, row.getNumeric("loc_mn_qty"));
				this.addQtyToRow(allotRow, moMainDosageKey, curDosage);

				String locMainMnQtyKey = this.getKey(row, new String[]{"mo_code","dev_code","wp_code","main_code"});
				this.addQtyToRow(moMtrllocRelDataRow, locMainMnQtyKey, row.getNumeric("loc_mn_qty"));
				logger.debug("-------获取工单：{}，主料：{} - loc_mn_qty:{}", row.getString("mo_code"), row.getString("main_code"), moMtrllocRelDataRow.getNumeric(locMainMnQtyKey));
			}
		});

		//计算工单工位上设备上主料数量（保存到排位表数据中）
		DataRow allotWuRow = CaseSensitiveDataRowImpl.create();//分配结果记录
		// Work-unit split by capacity, with the same rule as the merged calculation: the last unit
		// of a process takes the remainder.
		moMtrllocDtList.forEach(row -> {
			if (existsMoMainRow.notExists(this.getKey(row, new String[]{"mo_code", "main_code"}))) {
				return;
			}

			String locMainMnExistsKey = this.getKey(row, new String[]{"mo_code","dev_code","wp_code","wu_code","main_code"}, "exist");
			boolean isExsitsWuCodesForMtrl = allotWuRow.notExists(locMainMnExistsKey);
			if(isExsitsWuCodesForMtrl) {
				allotWuRow.setString(locMainMnExistsKey, "y");
				String wpMnQtyRowKey = this.getKey(row, new String[]{"mo_code","dev_code","wp_code","main_code"});
				BigDecimal wpMnQty = this.getNumberOrDefaultZero(moMtrllocRelDataRow, wpMnQtyRowKey);//总数
				String wpMnQtyRowWuCodeCountKey = this.getKey(row, new String[]{"mo_code","dev_code","wp_code","main_code"}, "count");
				BigDecimal wpWuCodeCount = DataRowUtils.getNumericOrDef(wpMnQtyRow, wpMnQtyRowWuCodeCountKey, BigDecimal.ONE);//默认1
				String wpMnQtyRowWpCodeStdcyKey = this.getKey(row, new String[]{"mo_code","dev_code","wp_code","main_code"}, "stdcy");
				BigDecimal wpCodeStdcy = DataRowUtils.getNumericOrDef(wpMnQtyRow, wpMnQtyRowWpCodeStdcyKey, BigDecimal.ONE);//默认1
				BigDecimal curWuCodeStdcy = this.getStdcyForWuCode(row, stdCyRow);

				BigDecimal allotWuCodeMnQty = this.getNumberOrDefaultZero(allotWuRow, wpMnQtyRowKey);
				BigDecimal allotWuCodeCount = this.getNumberOrDefaultZero(allotWuRow, wpMnQtyRowWuCodeCountKey);

				//根据产能计算 分配用量
				BigDecimal curAllotQty;
				if(NumberUtils.equal(wpWuCodeCount, NumberUtils.add(allotWuCodeCount, BigDecimal.ONE))){
					//将剩余直接分配给工位
					curAllotQty = NumberUtils.subtract(wpMnQty, allotWuCodeMnQty);
					logger.debug("工序工位主料需求=工序主料需求-已分配需求： {}={}-{}",curAllotQty, wpMnQty, allotWuCodeMnQty);
				} else {
					//工序主料需求*工位产能/工位总产能 (向下取整)
					curAllotQty = NumberUtils.divide(NumberUtils.multiply(wpMnQty, curWuCodeStdcy), wpCodeStdcy);
					logger.debug("工序工位主料需求=工序主料需求*工位产能/工位总产能 (向下取整)： {}={}*{}/{}",curAllotQty, wpMnQty, curWuCodeStdcy, wpCodeStdcy);
					if(this.isIntegerCalcByMain(params, row.getString("main_code"))){
						curAllotQty = this.getIntegerQtyDown(curAllotQty);
					}
				}
				row.setNumeric("loc_mn_qty", curAllotQty);

				//保存排位表 主料数据
				String locMainMnQtyKey = this.getKey(row, new String[]{"mo_code","dev_code","wp_code","wu_code","main_code"});
				this.addQtyToRow(moMtrllocRelDataRow, locMainMnQtyKey, row.getNumeric("loc_mn_qty"));
				logger.debug("-------获取工单：{}，主料：{}，工序：{}，工位:{} - loc_mn_qty:{}", row.getString("mo_code"), row.getString("main_code")
						, row.getString("wp_code"), row.getString("wu_code"), moMtrllocRelDataRow.getNumeric(locMainMnQtyKey));

				//保存累计分配数据
				this.addQtyToRow(allotWuRow, wpMnQtyRowWuCodeCountKey, BigDecimal.ONE);
				this.addQtyToRow(allotWuRow, wpMnQtyRowKey, curAllotQty);
			}
		});

		//保存排位表数据
		moMtrllocDtList.forEach(row -> {
			// Write-back for handled mains: over_qty is the work unit's share (zero when none) and
			// loc_mn_qty its negation. Having over_qty also keeps the final merged calculation
			// away from these rows.
			if(existsMoMainRow.notExists(this.getKey(row, new String[]{"mo_code","main_code"}))){
				return;
			}

			String moMainQtyKey = this.getKey(row, new String[]{"mo_code","main_code"});
			// total_mn_qty is the main's unmerged need, unlike the merged need used on the merge
			// path.
			row.setNumeric("total_mn_qty", mnMtrlRelDataRow.getNumeric(moMainQtyKey));
			String locMainMnQtyKey = this.getKey(row, new String[]{"mo_code","dev_code","wp_code","wu_code","main_code"});
			row.setNumeric("over_qty", this.getNumberOrDefaultZero(moMtrllocRelDataRow, locMainMnQtyKey));

			row.setNumeric("loc_mn_qty", NumberUtils.subtract(BigDecimal.ZERO, row.getNumeric("over_qty")));
			logger.debug("----赋值所有排位表数据-----工单：{}， 主料：{}, 工序：{}，工位：{} - 总需求数：{}，loc_mn_qty:{}"
					, row.getString("mo_code"), row.getString("main_code"), row.getString("wp_code"), row.getString("wu_code")
					, row.getNumeric("total_mn_qty"), row.getNumeric("loc_mn_qty"));
		});
	}

    /**
     * 构造物料排位结果表
     *
     * @param resultList
     * @return
     */
    private DataTable getMpMnMtrlDtTableResult(final Collection<DataRowImpl> resultList) {
        // Declares 18 columns, quantity columns typed n and text columns s, before adding the
        // rows. The rows also carry other fields computed earlier.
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
        // Issued rows are keyed like demand rows: the order is the preparation work order, and the
        // SKU is cleared for materials that do not use SKUs, so issue keys match demand keys.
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
        // loc_row comes from getAllMoMtrllocDt and holds the (order, main, material, SKU) keys of
        // existing placements.
        DataRow locRow = params.getObject("loc_row", DataRow.class);
        DataRow existsMtrlRow = CaseSensitiveDataRowImpl.create();
        DataRow repeatMtrlRow = CaseSensitiveDataRowImpl.create();
        DataRow zeroMtrlRow = CaseSensitiveDataRowImpl.create();

        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);

        // show_main_row, when present and non-empty, limits both lists to the listed (order, main)
        // pairs.
        DataRow showMainRow = (params.exists("show_main_row")) ? params.getObject("show_main_row", DataRow.class) : CaseSensitiveDataRowImpl.create();
        List<DataRow> moMnMtrlDtList =
                mnMtrlDataTable.stream().filter(row -> {
                    // 指定使用的工单为备料工单
                    row.setString("mo_code", row.getString("mn_code"));
                    if ("n".equals(row.getString("is_use_sku"))) {
                        row.setNull("sku_code");
                    }
                    // 设置成品用量
                    String moMainDosageKey = getKey(row, new String[]{"mn_code", "main_code"}, "dosage");
                    // Main demand rows record the main's dosage. calcMnMtrlRelationQty later
                    // copies it onto every demand row of that main.
                    if (isMain(row)) {
                        mnMtrlRelDataRow.setNumeric(moMainDosageKey, row.getNumeric("dosage"));
                    }
                    // 备料工单成品存在
                    String moMainMtrlkey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"});
                    // The (order, main, material) key is marked before any filtering, so the error
                    // choice below can tell a SKU mismatch from a material missing entirely.
                    existsMtrlRow.setString(moMainMtrlkey, "y");

                    String key = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code"});
                    // Rows with no positive tn_qty_s, or, with point demand, no positive tn_qty or
                    // mn_qty, are dropped. Their keys are recorded so the matching placements are
                    // dropped too, without error.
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

                    // Demand with no placement for the same order, main, material and SKU is
                    // dropped silently.
                    if (locRow.notExists(key)) {
                        logger.debug("删除：物料在排位表中未定义,data:{}", CoreUtils.objectToJson(row));
                        return false;
                    }
                    // 只保留需要显示的成品
                    if (!showMainRow.isEmpty() && showMainRow.notExists(getKey(row, new String[]{"mn_code", "main_code"}))) {
                        logger.debug("删除：保存后查询单物料备料列表，该物料不显示,data:{}", CoreUtils.objectToJson(row));
                        return false;
                    }
                    // Relation data is recorded before the duplicate check, so every copy of a
                    // repeated demand row reaches setMnMtrlRelationData; only the returned list is
                    // de-duplicated.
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
        // For placements, each main's dosage is added once per (order, main, process) into the
        // (order, main) dosage total. This happens before any filtering, so placements removed
        // below still count.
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
                // A placement whose material has no surviving demand row is an error. With a SKU
                // the message is bs.msg.2533. Without one it is bs.msg.2534 when the order has no
                // demand at all for that main and material, otherwise bs.msg.2169, which names the
                // process.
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
        // The caller's list is cleared and refilled, so the filtered placements replace the
        // originals for every later step.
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
        // Appends the SKU-attribute query to the temp query; each returned (order, material, SKU)
        // becomes a key.
        addTempQuerySql(params, query);
        addQueryMoMtrllocMpworkSkuSql(query);
        DataTable dataTable = masterDaoHelper.select(query.toString(), params);

        // In rework preparation the attribute rows are required. None at all throws, and when only
        // the current order is shown, at least one row must belong to it.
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
        // Recomputed from params; it decides whether other mains' mergeable need is added to
        // total_mn_qty here.
        final boolean isCalcCurMoMtrlTnQty = isMpCalcByMtrl(params);

        List<DataRowImpl> newList = showMoMtrllocDtList
                .stream()
                .filter(row -> {
                    // 未按物料计算时，增加本工单其它可合并的需求数
                    if (!isCalcCurMoMtrlTnQty) {
                        // calcCurMoMnMtrlQty runs once per work order, then each row adds its
                        // order's mergeable need from other mains to total_mn_qty. This happens
                        // before the filters below, so rows that are then dropped are changed too.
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

                    // Drops rows of other orders when not all are shown, rows of other processes
                    // when wp_code is given, and, in rework mode, rows without the SKU attribute.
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

        // The list is replaced in place; the caller checks the same list object for emptiness
        // afterwards.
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
        // Per-row group calculation, one work order per call. The first moList entry becomes
        // current, and the remaining entries are handled by recursion.
        if(!moList.isEmpty()) {
            params.setString("mo_code", moList.get(0));
        }
        calcMergeTnQtysForMoGrp(params, moMnMtrlDtList);
        List<DataRowImpl> curMoLocList = new ArrayList<>();
        List<DataRowImpl> otherMoLocList = new ArrayList<>();
        // Splits placements into current and other orders, dropping rows of excluded management
        // types and special classes from both.
        groupByMoMtrllocList(params, moMtrllocDtList, curMoLocList, otherMoLocList);

        // 筛选其他工单可合并的排位数据
        DataRow otherMoCanMergeDataRow = CaseSensitiveDataRowImpl.create();
        DataRow otherMoMtrlSkuMergeRow = CaseSensitiveDataRowImpl.create();
        screenOtherMoCanMergeLocList(params, otherMoLocList, otherMoCanMergeDataRow, otherMoMtrlSkuMergeRow);

        // 筛选当前工单可合并的排位数据
        DataRow curMoCanMergeDataRow = CaseSensitiveDataRowImpl.create();
        screenCurMoCanMergeLocList(params, curMoLocList, curMoCanMergeDataRow, otherMoMtrlSkuMergeRow, otherMoCanMergeDataRow);

        // Shared results. Keys built from (order, main, device, process, work unit) name
        // placements absorbed by an earlier order, and the value is that order's code.
        DataRow mainMergeResultDataRow = params.getObject("main_merge_result_data_row", DataRow.class);

        List<DataRowImpl> notMergeList = new ArrayList<>();
        List<DataRowImpl> pointAndMergeList = new ArrayList<>();
        curMoLocList.forEach(row -> {
            String mergeMoMainPosKey = getKey(row, new String[]{"mo_code", "main_code", "dev_code", "wp_code", "wu_code"});
            // A current-order placement that an earlier order already absorbed is dropped.
            if (mainMergeResultDataRow.existsAndNotEmpty(mergeMoMainPosKey)) {
                logger.debug("删除：当前工单：{}主料：{}，设备：{}，工序：{}，工位：{} 已被工单：{}合并。",
                        row.getString("mo_code"), row.getString("main_code"), row.getString("dev_code"), row.getString("wp_code"), row.getString("wu_code"), mainMergeResultDataRow.getString(mergeMoMainPosKey));
                return;
            }

            // Rows marked by mtrlloc_id during screening take the merge path; the rest are
            // filtered as for a single order.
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
            // The current order is removed. When all orders are shown and some remain, the call
            // recurses on the other orders' rows, so each later order sees only its own rows and
            // those of the orders after it.
            moList.remove(0);
        }

        if(!moList.isEmpty()) {
            if (showAllMoDateTableInfo(params)) {
                result.addAll(calcResultShowOrHideForMoGrp(params, otherMoLocList, storelocCodeDataRow, moList, moMnMtrlDtList));
                return result;
            }
        }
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

    /**
     * 合并相关工单的物料需求，并筛选出仍需备料的行。
     */
    private List<DataRowImpl> getResultForMergeAndIsPointMtrlNeed(DataRow params, List<DataRowImpl> pointAndMergeList,
                                                                  DataRow storelocCodeDataRow,
                                                                  DataRow mainMergeResultDataRow,
                                                                  DataRow otherMoCanMergeDataRow,
                                                                  DataRow otherMoMtrlSkuMergeRow) {
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);
        DataRow wholeMoRow = CaseSensitiveDataRowImpl.create();
        DataRow checkParams = DataRowImpl.create();
        //1.判断是否存在主料后及工位是否已经合并过，存在则删除当前行
        List<DataRowImpl> newList = pointAndMergeList.stream().filter(row -> {
            //当前行的工单、主料、设备、工序、工位已被其它工单合并时，从列表中排除
            String mergeMoMainPosKey = getKey(row, new String[]{"mo_code", "main_code", "dev_code", "wp_code", "wu_code"});//工单主料工位合并key
            // A placement already absorbed by another order is dropped.
            if (mainMergeResultDataRow.existsAndNotEmpty(mergeMoMainPosKey)) {
                logger.debug("删除：当前工单：{}主料：{}，设备：{}，工序：{}，工位：{} 已被工单：{}合并。", row.getString("mo_code"), row.getString("main_code"), row.getString("dev_code"), row.getString("wp_code"), row.getString("wu_code"), mainMergeResultDataRow.getString(mergeMoMainPosKey));
                return false;
            }
            //添加校验bom是否允许超领
            BsUtils.copyNotBlankValue(row, checkParams, new String[]{"org_code", "mo_omtrl_type", "phase_code"});
            // Calls isAllowMtrlOver for each row with the row's organisation, order material type,
            // phase and material level, before any quantities are worked out.
            isAllowMtrlOver(checkParams, row.getInt("mtrl_lev"));

            //2.判断主料总需求和总出库，检验总需求满足主料总出库
            BigDecimal mnQty = BigDecimal.ZERO;//当前物料BOM需求
            BigDecimal totalLocMnQty = BigDecimal.ZERO;//当前物料工序工位需求数之和
            BigDecimal totalLocOutQty = BigDecimal.ZERO;//当前物料工序工位出库数之和

            //拼接当前物料的BOM组装需求
            String moTnQtyKey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"}, "tn_qty");//当前BOM备料对象Key
            //物料BOM需求数
            mnQty = mnMtrlRelDataRow.getNumeric(moTnQtyKey);
            logger.debug("当前工单：{}，物料：{} ，需求数量:{}", row.getString("mo_code"), row.getString("mtrl_code"), mnQty);
            //总需求
            totalLocMnQty = row.getNumeric("loc_mn_qty");
            logger.debug("当前工单主料：{}，设备：{}，工序：{}，工位：{}，工序工位总需求数量：{}", row.getString("main_code"), row.getString("dev_code"), row.getString("wp_code"), row.getString("wu_code"), totalLocMnQty);
            //拼接当前物料工序工位已出库数
            String locMainOutQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"});
            // The totals start from the placement's own need (loc_mn_qty) and its issued quantity
            // at the work-unit key.
            BigDecimal locMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, locMainOutQtyKey);//物料工序工位已出库数
            totalLocOutQty = locMainOutQty;
            logger.debug("当前工单主料：{}，设备：{}，工序：{}，工位：{}，工序工位出库数：{}", row.getString("main_code"), row.getString("dev_code"), row.getString("wp_code"), row.getString("wu_code"), totalLocOutQty);

            //主料总的 需求数、已出库数
            String moMainMtrlSkuQtyKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});//工单、主料、物料、sku组成的组装key
            row.setNumeric("main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuQtyKey));//存储实际物料总需求组装数
            row.setNumeric("main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuQtyKey));//存储主料已出库总数组装数

            String mtrlSkuMergeKey = getKey(row, new String[]{"mtrl_code", "sku_code"});
            // Other-order rows listed under the same material and SKU, at the same device, process
            // and work unit, are pooled into this row: their need and issues add to the totals and
            // to the main-SKU sums, and they are marked as absorbed by this order. Example: own
            // need 40, issued 10, plus another need 30, issued 25, gives 70 against 35.
            if (otherMoCanMergeDataRow.exists(mtrlSkuMergeKey)) {
                List<DataRow> otherMoMtrlSkuLocList = (List<DataRow>) otherMoCanMergeDataRow.getObject(mtrlSkuMergeKey, List.class);
                logger.debug("mtrlSkuMergeKey:{},剩余可合并其它工单数据：{}条", mtrlSkuMergeKey, otherMoMtrlSkuLocList.size());
                List<DataRow> subMoMtrlSkuLocList = new ArrayList<>();
                for (DataRow otherRow : otherMoMtrlSkuLocList) {
                    boolean isMerge = getKey(row, new String[]{"mtrl_code", "dev_code", "wp_code", "wu_code", "sku_code"}).equals(getKey(otherRow, new String[]{"mtrl_code", "dev_code", "wp_code", "wu_code", "sku_code"}));
                    if (isMerge) {
                        BigDecimal totalLocMnQtyForOther = otherRow.getNumeric("loc_mn_qty");
                        logger.debug("合并工单：{}，主料：{}，设备：{}，工序：{}，工位：{}，工序工位总需求数量：{}", otherRow.getString("mn_code"), otherRow.getString("main_code"), otherRow.getString("dev_code"), otherRow.getString("wp_code"), otherRow.getString("wu_code"), totalLocMnQtyForOther);
                        //合并工位总需求数量
                        totalLocMnQty = NumberUtils.add(totalLocMnQtyForOther, totalLocMnQty);
                        String locMainOutQtyKey1 = getKey(otherRow, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"});
                        BigDecimal locMainOutQtyForOther = getNumberOrDefaultZero(moMtrlOutRelDataRow, locMainOutQtyKey1);
                        totalLocOutQty = NumberUtils.add(locMainOutQtyForOther, totalLocOutQty);
                        logger.debug("合并工单：{}，主料：{}，设备：{}，工序：{}，工位：{}，工序工位出库数：{}", otherRow.getString("mn_code"), otherRow.getString("main_code"), otherRow.getString("dev_code"), otherRow.getString("wp_code"), otherRow.getString("wu_code"), locMainOutQtyForOther);

                        //合并主料总出库数、主料总需求数
                        String moMainMtrlSkuKeyForOther = getKey(otherRow, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
                        addQtyToRow(row,"main_mtrl_sku_mn_qty",mnMtrlRelDataRow.getNumeric(moMainMtrlSkuKeyForOther));
                        addQtyToRow(row,"main_mtrl_sku_out_qty",getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuKeyForOther));

                        //合并完成
                        String mergeOtherMoMainPosKey = getKey(otherRow, new String[]{"mo_code", "main_code", "dev_code", "wp_code", "wu_code"});//被合并工序设备工位key,用于移除
                        mainMergeResultDataRow.setString(mergeOtherMoMainPosKey, row.getString("mo_code"));//表示合并成功，存放合并到的工单
                    } else {
                        subMoMtrlSkuLocList.add(otherRow);
                    }
                }
                // Unmatched rows become the new list, so each other-order row is absorbed by at
                // most one current row.
                otherMoCanMergeDataRow.setObject(mtrlSkuMergeKey, subMoMtrlSkuLocList);
                logger.debug("剩余可合并其它工单数据：{}条", subMoMtrlSkuLocList.size());
            }

            //主料总出库数已满足总需求数，则证明改工位以满足
            String mtrlSkuKey = getKey(row, new String[]{"mtrl_code", "sku_code"});
            // Material-SKU totals come from the relation rows and fall back to this row's
            // main-material-SKU sums. When issues reach the need, the row is dropped.
            BigDecimal moMainMtrlSkuTnQtys = DataRowUtils.getNumericOrDef(mnMtrlRelDataRow, mtrlSkuKey, row.getNumeric("main_mtrl_sku_mn_qty"));//主料规格组装数据需求数
            BigDecimal moMainMtrlSkuOutQtys = DataRowUtils.getNumericOrDef(moMtrlOutRelDataRow, mtrlSkuKey, row.getNumeric("main_mtrl_sku_out_qty"));//主料规格合并工单已经出库总数
            boolean isDel = NumberUtils.greaterEqual(moMainMtrlSkuOutQtys, moMainMtrlSkuTnQtys);
            if (isDel) {
                logger.debug("删除：合并工单物料总出库数（{}）>=物料总需求数（{}） ,data:{}", moMainMtrlSkuOutQtys, moMainMtrlSkuTnQtys, CoreUtils.objectToJson(row));
                return false;
            }
            if (NumberUtils.greater(totalLocMnQty, totalLocOutQty)) {
                //如果当前物料工序工位总需求数量大于工序工位总出库数量，证明该物料扣减重分配后还没有出现工位缺少情况，需要执行全备料
                String moMainMtrlSkuQtyNgKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"},"ng_loc");
                wholeMoRow.setString(moMainMtrlSkuQtyNgKey,"y");
            }

            row.setNull(new String[]{"lotno", "storeloc_code", "pos_seq"});
            String storelocKey = getKey(row, new String[]{"mn_code", "mtrl_code"});
            if (storelocCodeDataRow.exists(storelocKey)) {
                row.setString("storeloc_code", storelocCodeDataRow.getString(storelocKey));
            }
            row.setNumeric("mn_qty", mnQty);
            row.setNumeric("total_loc_mn_qty", totalLocMnQty);
            row.setNumeric("total_loc_out_qty", totalLocOutQty);
            //存储在所有相同的物料计算中在该分组时只取主料的总需求数量
            String moMainTnQtysKey = getKey(row, new String[]{"mo_code", "main_code"}, "merge_tn_qty_s");
            // total_mn_qty prefers the merged need under merge_tn_qty_s when that key exists,
            // otherwise the plain (order, main) need.
            if (mnMtrlRelDataRow.exists(moMainTnQtysKey)) {
                row.setNumeric("total_mn_qty", mnMtrlRelDataRow.getNumeric(moMainTnQtysKey));
            } else {
                moMainTnQtysKey = getKey(row, new String[]{"mo_code", "main_code"});
                row.setNumeric("total_mn_qty", mnMtrlRelDataRow.getNumeric(moMainTnQtysKey));
            }
            logger.debug("备料列表当前行结果,data:{}", CoreUtils.objectToJson(row));
            return true;
        }).collect(Collectors.toList());

        //2.按工序工位总出库数/单耗升序排序，占比越低越靠前
        newList = newList.stream().sorted(Comparator.comparing(row -> NumberUtils.divide(row.getNumeric("total_loc_out_qty"), row.getNumeric("dosage")))).collect(Collectors.toList());

        // After sorting ascending by issued quantity over dosage, only rows whose pooled need
        // exceeds pooled issues are kept.
        List<DataRowImpl> result = newList.stream().filter(row -> {
            if (NumberUtils.greater(row.getNumeric("total_loc_mn_qty"), row.getNumeric("total_loc_out_qty"))) {
                return true;
            } else {
                logger.debug("删除：工序工位出库数（{}）>=工序工位需求数（{}） ,data:{}", row.getNumeric("total_loc_out_qty"), row.getNumeric("total_loc_mn_qty"), CoreUtils.objectToJson(row));
                return false;
            }
        }).collect(Collectors.toList());
        return result;
    }

    /**
     * 当前工单可合并数据
     */
    private void screenCurMoCanMergeLocList(DataRow params, List<DataRowImpl> curMoLocList,
                                            DataRow curMoCanMergeDataRow, DataRow otherMoMtrlSkuMergeRow,
                                            DataRow otherMoCanMergeDataRow) {
        // 是否是指定物料
        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);

        // 主对应关系
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);

        // 出库关系
        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);

        // 存在合并行
        DataRow existsMergeRow = CaseSensitiveDataRowImpl.create();

        //------------------------------------------- 当前工单主信息start -----------------------------------------------

        logger.debug("当前工单过滤可合并数据，" + "start.");

        DataRow mpworkSkuDataRow = params.getObject("mpwork_sku_row", DataRow.class);

        for (DataRowImpl row : curMoLocList) {
            // 1.不合并的物料标识
            String moMainNotMergeKey = getKey(row, new String[]{"mn_code", "main_code"}, "not_merge");
            // The same exclusions as the demand-row screening: not_merge flag, PCB or auxiliary
            // with a board side other than 0, and SKU-attribute keys.
            if ("y".equals(getStringOrDefaultBlank(mnMtrlRelDataRow, moMainNotMergeKey))) {
                logger.debug("不合并：需求表明确标识物料不合并,data:{}", CoreUtils.objectToJson(row));
                continue;
            }

            // PCB、辅材仅在工单生产板面为整体时可合并
            if (4 == row.getInt("mtrl_spcl") || 5 == row.getInt("mtrl_spcl")) {
                // 特殊备料
                if (!isEqualsBomSide(params, row.getString("mo_code"), 0)) {
                    logger.debug("不合并：物料特殊分类为【PCB】、【辅材】且工单生产板面非【整体】,data:{}", CoreUtils.objectToJson(row));
                    continue;
                }
            }

            // 包含前加工的物料 + SKU不合并
            String mpworkSkuDataKey = getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"});
            if (mpworkSkuDataRow.exists(mpworkSkuDataKey)) {
                logger.debug("不合并：物料：{}，SKU：{} 类型包含前加工,data:{}", row.getString("mtrl_code"), row.getString("sku_code"), CoreUtils.objectToJson(row));
                continue;
            }

            // Point demand: a row can merge only if its main has no substitute group of more than
            // one material and another order uses the same material and SKU; otherwise it is
            // skipped and not marked.
            if (isPointMtrlNeed) {
                // 2.1判断主是否存在主替料关系
                String moMtrlGrpKey = getKey(row, new String[]{"mn_code", "main_code"}, "mtrl_grp");
                List<String> mtrlCodes = new ArrayList<>();
                if (mnMtrlRelDataRow.exists(moMtrlGrpKey)) {
                    mtrlCodes = mnMtrlRelDataRow.getObject(moMtrlGrpKey, List.class);
                }
                if (mtrlCodes.size() > 1) {
                    logger.debug("不合并：存在主替料关系,data:{}", CoreUtils.objectToJson(row));
                    continue;
                }
                // 2.2其它工单是否也存在相同物料 + sku
                String mtrlSkuMergeKey = getKey(row, new String[]{"mtrl_code", "sku_code"});
                if (!otherMoMtrlSkuMergeRow.exists(mtrlSkuMergeKey)) {
                    logger.debug("不合并：其它工单不存在符合条件的物料 + SKU,data:{}", CoreUtils.objectToJson(row));
                    continue;
                }

                // ============================= 按符合 物料 + Sku的分组统计信息 start ===============================

                // 当前工单维度  物料 + sku  总发盘数量
                String locMtrlOutLpnCountKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code", "mtrl_code"}, "lpn_count");
                addQtyToRow(otherMoMtrlSkuMergeRow, getKey(row, new String[]{"mtrl_code", "sku_code"}, "lpn_count"), getNumberOrDefaultZero(moMtrlOutRelDataRow, locMtrlOutLpnCountKey));

                // 当前工单维度  物料 + sku  总坐标数量
                String mtrlSkuLocCountKey = getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"}, "loc_count");
                // Remaining need per material and SKU builds up as need minus issued;
                // screenOtherMoCanMergeLocList adds other orders' rows to the same key.
                addQtyToRow(otherMoMtrlSkuMergeRow, mtrlSkuLocCountKey, BigDecimal.ONE);

                // 当前工单维度 需求数量、出库数量、剩余数量
                String moMainMtrlSkuQtyKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
                // 需求数量
                BigDecimal mnQty = mnMtrlRelDataRow.getNumeric(moMainMtrlSkuQtyKey);
                // 出库数量
                BigDecimal outQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuQtyKey);
                // 剩余数量
                addQtyToRow(otherMoMtrlSkuMergeRow, getKey(row, new String[]{"mtrl_code", "sku_code"}, "sub_mn_qty"), NumberUtils.subtract(mnQty, outQty));

                logger.debug("指定物料需求，合共当前工单：{} ，物料：{} ，SKU：{} 需求数：{} ，出库数：{} ，剩余：{}", row.getString("mo_code"), row.getString("mtrl_code"), row.getString("sku_code"), mnQty, outQty, NumberUtils.subtract(mnQty, outQty));

                // ============================= 按符合 物料 + Sku的分组统计信息 end ===============================
            } else {
                // 2.判断其它工单是否存在可合并的主
                String mtrlSkuToMainKey = getKey(row, new String[]{"mtrl_code", "sku_code"}, "main");
                // Without point demand, other (order, main) pairs using this material and SKU are
                // linked to the current main, first claim winning. Their rows at the same device,
                // process, work unit, material and SKU are attached under the current (device,
                // process, work unit, main) key, each other position at most once.
                if (otherMoMtrlSkuMergeRow.exists(mtrlSkuToMainKey)) {
                    List<String> moMainList = otherMoMtrlSkuMergeRow.getObject(mtrlSkuToMainKey, List.class);
                    // 找对应工单 + 主批次
                    for (String moMainStr : moMainList) {
                        if (existsMergeRow.notExists(moMainStr)) {
                            // 按当前工单 + 主批次维度处理
                            String curMoMainCanMergeKey = getKey(row, new String[]{"mo_code", "main_code"}, "cur_mo_merge");
                            List<String> otherMoMainStrs = new ArrayList<>();
                            if (otherMoCanMergeDataRow.exists(curMoMainCanMergeKey)) {
                                otherMoMainStrs =
                                        otherMoCanMergeDataRow.getObject(curMoMainCanMergeKey, List.class);
                            }
                            otherMoMainStrs.add(moMainStr);
                            otherMoCanMergeDataRow.setObject(curMoMainCanMergeKey, otherMoMainStrs);
                            existsMergeRow.setString(moMainStr, "y");
                        }
                        List<DataRow> otherMoLocList = otherMoCanMergeDataRow.getObject(moMainStr, List.class);
                        // 找相同工单其它主批次
                        for (DataRow otherMoLocRow : otherMoLocList) {
                            String curMoKey = getKey(row, new String[]{"dev_code", "wp_code", "wu_code", "mtrl_code",
                                    "sku_code"});
                            String otherMoKey = getKey(otherMoLocRow, new String[]{"dev_code", "wp_code", "wu_code",
                                    "mtrl_code", "sku_code"});
                            if (curMoKey.equals(otherMoKey)) {
                                String otherMoMainPosKey = getKey(otherMoLocRow, new String[]{"dev_code", "wp_code",
                                        "wu_code",
                                        "main_code"});
                                if (existsMergeRow.notExists(otherMoMainPosKey)) {
                                    String curMoMainPosKey = getKey(row, new String[]{"dev_code", "wp_code", "wu_code",
                                            "main_code"});
                                    List<DataRow> list = new ArrayList<>();
                                    if (curMoCanMergeDataRow.exists(curMoMainPosKey)) {
                                        list = curMoCanMergeDataRow.getObject(curMoMainPosKey,
                                                List.class);
                                    }
                                    list.add(otherMoLocRow);
                                    curMoCanMergeDataRow.setObject(curMoMainPosKey, list);
                                    existsMergeRow.setString(otherMoMainPosKey, "y");
                                }
                            }
                        }
                    }
                }
            }
            // Reached by every row not skipped above, including non-point rows that found no
            // partner.
            curMoCanMergeDataRow.setString(row.getString("mtrlloc_id"), "y");
        }

        logger.debug("当前工单过滤可合并数据，" + "end.");

        //------------------------------------------ 当前工单主信息end ------------------------------------------------
    }

    /**
     * 其它工单可合并数据
     */
    private void screenOtherMoCanMergeLocList(DataRow params, List<DataRowImpl> otherMoLocList,
                                              DataRow otherMoCanMergeDataRow, DataRow otherMoMtrlSkuMergeRow) {

        // 是否是指定物料
        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);

        // 主对应关系
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);

        // 出库关系
        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);

        logger.debug("其它工单过滤可合并数据，" + "start.");

        DataRow mpworkSkuDataRow = params.getObject("mpwork_sku_row", DataRow.class);

        otherMoLocList.stream().forEach(row -> {
            // 1.不合并的物料标识
            String moMainNotMergeKey = getKey(row, new String[]{"mn_code", "main_code"}, "not_merge");
            // The same three exclusions as the current-order placement screening.
            if ("y".equals(getStringOrDefaultBlank(mnMtrlRelDataRow, moMainNotMergeKey))) {
                logger.debug("不合并：需求表明确标识物料不合并,data:{}", CoreUtils.objectToJson(row));
                return;
            }

            // PCB、辅材仅在工单生产板面为整体时可合并
            if (4 == row.getInt("mtrl_spcl") || 5 == row.getInt("mtrl_spcl")) {
                // 特殊备料
                if (!isEqualsBomSide(params, row.getString("mo_code"), 0)) {
                    logger.debug("不合并：物料特殊分类为【PCB】、【辅材】且工单生产板面非【整体】,data:{}", CoreUtils.objectToJson(row));
                    return;
                }
            }

            String mpworkSkuDataKey = getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"});
            if (mpworkSkuDataRow.exists(mpworkSkuDataKey)) {
                logger.debug("不合并：物料：{}，SKU：{} 类型包含前加工,data:{}", row.getString("mtrl_code"), row.getString("sku_code"), CoreUtils.objectToJson(row));
                return;
            }

            if (isPointMtrlNeed) {
                // 1.2判断主是否存在主替料关系
                String moMtrlGrpKey = getKey(row, new String[]{"mn_code", "main_code"}, "mtrl_grp");
                List<String> mtrlCodes = new ArrayList<>();
                if (mnMtrlRelDataRow.exists(moMtrlGrpKey)) {
                    mtrlCodes = mnMtrlRelDataRow.getObject(moMtrlGrpKey, List.class);
                }
                if (mtrlCodes.size() > 1) {
                    logger.debug("不合并：存在主替料关系,data:{}", CoreUtils.objectToJson(row));
                    return;
                }

                // 【物料 + sku】
                String mtrlSkuMergeKey = getKey(row, new String[]{"mtrl_code", "sku_code"});
                // The current-order screening tests this marker under the material and SKU key to
                // decide that another order shares the material.
                otherMoMtrlSkuMergeRow.setString(mtrlSkuMergeKey, "y");

                // 其它工单物料 + sku数据行
                List<DataRow> otherMoMtrlSkuLocList = new ArrayList<>();
                if (otherMoCanMergeDataRow.exists(mtrlSkuMergeKey)) {
                    otherMoMtrlSkuLocList = otherMoCanMergeDataRow.getObject(mtrlSkuMergeKey, List.class);
                }
                // Rows are listed per material and SKU, the layout
                // getResultForMergeAndIsPointMtrlNeed reads.
                otherMoMtrlSkuLocList.add(row);
                otherMoCanMergeDataRow.setObject(mtrlSkuMergeKey, otherMoMtrlSkuLocList);

                // 当前工单维度  物料 + sku  总发盘数量
                String locMtrlOutLpnCountKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code", "mtrl_code"}, "lpn_count");
                addQtyToRow(otherMoMtrlSkuMergeRow, getKey(row, new String[]{"mtrl_code", "sku_code"}, "lpn_count"), getNumberOrDefaultZero(moMtrlOutRelDataRow, locMtrlOutLpnCountKey));

                // 当前工单维度  物料 + sku  总坐标数量
                String mtrlSkuLocCountKey = getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"}, "loc_count");
                addQtyToRow(otherMoMtrlSkuMergeRow, mtrlSkuLocCountKey, BigDecimal.ONE);

                // 当前工单维度 需求数量、出库数量、剩余数量
                String moMainMtrlSkuQtyKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
                // 需求数量
                BigDecimal mnQty = mnMtrlRelDataRow.getNumeric(moMainMtrlSkuQtyKey);
                // 出库数量
                BigDecimal outQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuQtyKey);
                // 剩余数量
                addQtyToRow(otherMoMtrlSkuMergeRow, getKey(row, new String[]{"mtrl_code", "sku_code"}, "sub_mn_qty"), NumberUtils.subtract(mnQty, outQty));

                logger.debug("指定物料需求，合共工单：{} ，物料：{} ，SKU：{} 需求数：{} ，出库数：{} ，剩余：{}", row.getString("mo_code"), row.getString("mtrl_code"), row.getString("sku_code"), mnQty, outQty, NumberUtils.subtract(mnQty, outQty));
            } else {
                // Without point demand, rows are indexed per (order, main), and each material and
                // SKU lists the distinct (order, main) keys that use it.
                String mtrlSkuToMainKey = getKey(row, new String[]{"mtrl_code", "sku_code"}, "main");
                String moMainKey = getKey(row, new String[]{"mo_code", "main_code"});
                List<String> moMainList = new ArrayList<>();
                if (otherMoMtrlSkuMergeRow.exists(mtrlSkuToMainKey)) {
                    moMainList = otherMoMtrlSkuMergeRow.getObject(mtrlSkuToMainKey, List.class);
                } else {
                    otherMoMtrlSkuMergeRow.setObject(mtrlSkuToMainKey, moMainList);
                }
                if (!moMainList.contains(moMainKey)) {
                    moMainList.add(moMainKey);
                }

                // 其它工单物料 + sku数据行
                List<DataRow> otherMoMtrlSkuLocList = new ArrayList<>();
                if (otherMoCanMergeDataRow.exists(moMainKey)) {
                    otherMoMtrlSkuLocList = otherMoCanMergeDataRow.getObject(moMainKey, List.class);
                }
                otherMoMtrlSkuLocList.add(row);
                otherMoCanMergeDataRow.setObject(moMainKey, otherMoMtrlSkuLocList);
            }
        });

        logger.debug("其它工单过滤可合并数据，" + "end.");


        //------------------------------------------ 其它工单end ------------------------------------------------
    }

    /**
     * 找出当前工单和其它工单数据
     */
    private void groupByMoMtrllocList(DataRow params, List<DataRowImpl> moMtrllocDtList,
                                      List<DataRowImpl> curMoLocList, List<DataRowImpl> otherMoLocList) {
        // 主批次合并结果
        DataRow mainMergeResultDataRow = CaseSensitiveDataRowImpl.create();
        // The shared merge results are created only when absent, so they persist through the
        // recursive calls.
        if (params.notExists("main_merge_result_data_row")) {
            params.setObject("main_merge_result_data_row", mainMergeResultDataRow);
        }

        moMtrllocDtList.forEach(row1 -> {

            // 工单是否可备料PCB、辅材
            boolean isPcbCanMp = isPcbCanMpForMo(params, row1.getString("mo_code"));
            boolean isAuxCanMp = isAuxCanMpForMo(params, row1.getString("mo_code"));

            // 1.根据物料管理方式剔除不合并的物料
            List<Integer> mgTypeArry = getCompareMgType();
            // Rows of excluded management types, of PCB or auxiliary classes the order may not
            // prepare, or of classes 2 and 3 go into neither list, so every later recursion level
            // leaves them out too.
            if (!mgTypeArry.contains(row1.getInt("mg_type"))) {
                logger.debug("删除：物料管理方式为：{},data:{}", columnMapHelper.getColumnValueName("mg_type", row1.getInt("mg_type")), CoreUtils.objectToJson(row1));
                return;
            }

            // 部分备料类型（PCB、辅料）按工单控制是否可备料
            if (!isPcbCanMp && 4 == row1.getInt("mtrl_spcl")) {
                // PCB
                logger.debug("删除：不能备料PCB,data:{}", CoreUtils.objectToJson(row1));
                return;
            }
            if (!isAuxCanMp && 5 == row1.getInt("mtrl_spcl")) {
                // 辅材
                logger.debug("删除：不能备料辅材,data:{}", CoreUtils.objectToJson(row1));
                return;
            }

            // 特殊分类为2、3的物料剔除
            if (2 == row1.getInt("mtrl_spcl") || 3 == row1.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料{},data:{}", columnMapHelper.getColumnValueName("mtrl_spcl", row1.getInt("mtrl_spcl")), CoreUtils.objectToJson(row1));
                return;
            }

            // 当前工单主数据
            if (row1.getString("mo_code").equals(params.getString("mo_code"))) {
                curMoLocList.add(row1);
            } else {
                // 其它工单主数据
                otherMoLocList.add(row1);
            }
        });
    }

    /**
     * 计算库存货位是否显示
     */
    private List<DataRowImpl> calcResultShowOrHide(DataRow params, List<DataRowImpl> moMtrllocDtList,
                                                   DataRow storelocCodeDataRow) {
        // 是否是指定物料
        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
        // Point-material demand uses the material-SKU calculation for every row; otherwise rows
        // without a SKU are compared per main.
        if (isPointMtrlNeed) {
            // 物料控制可显示，过滤不可显示数据
            return calcResultShowOrHideForIsPointMtrl(params, moMtrllocDtList, storelocCodeDataRow);
        } else {
            return calcResultShowOrHideForNotPointMtrl(params, moMtrllocDtList, storelocCodeDataRow);
        }
    }

    /**
     * T单综合备料（按工单主物料[物料存在SID分摊]）-计算结果：
     * <p>
     * 逻辑：遍历匹配的数据，根据条件删除或者更新记录,对结果集进行筛选排序，剔除不必要的记录(通过用量物料分摊)
     *
     * @param params               查询参数
     * @param moMtrllocDtList      所有条件匹配的工单主物料及对应发料仓位的数据
     * @param storelocCodeDataRow  仓位记录['key=mn_code,mtrl_code;value=storeloc_code']
     * @return List<DataRowImpl>    过滤并回填数量后的结果集
     */
    private List<DataRowImpl> calcResultShowOrHideForIsPointMtrl(DataRow params, List<DataRowImpl> moMtrllocDtList, DataRow storelocCodeDataRow) {
        //key=mo_code,main_code,mtrl_code,sku_code;value=mn_qty
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
        //出库单工单主物料量
        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);
        // Sets wmsp0040 on params to 1 before filtering; the debug text reports removals under
        // that setting.
        params.setInt("wmsp0040", 1);
        DataRow wholeMoRow = CaseSensitiveDataRowImpl.create();
        List<DataRowImpl> newList = moMtrllocDtList.stream().filter(row -> {
            // The same exclusions by management type and special class as in groupByMoMtrllocList.
            boolean isPcbCanMp = isPcbCanMpForMo(params, row.getString("mo_code"));
            boolean isAuxCanMp = isAuxCanMpForMo(params, row.getString("mo_code"));
            List<Integer> mgTypeArry = getCompareMgType();
            if (!mgTypeArry.contains(row.getInt("mg_type"))) {
                logger.debug("删除：物料管理方式为：{},data:{}", columnMapHelper.getColumnValueName("mg_type", row.getInt("mg_type")), CoreUtils.objectToJson(row));
                return false;
            }

            //不能备料PCB
            if (!isPcbCanMp && 4 == row.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料PCB,data:{}", CoreUtils.objectToJson(row));
                return false;
            }
            //不能备料辅材
            if (!isAuxCanMp && 5 == row.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料辅材,data:{}", CoreUtils.objectToJson(row));
                return false;
            }
            if (2 == row.getInt("mtrl_spcl") || 3 == row.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料{},data:{}", columnMapHelper.getColumnValueName("mtrl_spcl", row.getInt("mtrl_spcl")), CoreUtils.objectToJson(row));
                return false;
            }

            String moMainMtrlSkuQtyKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
            //mainmtrl  主物料总需求
            row.setNumeric("main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuQtyKey));
            // mainmtrl   主物料总出库
            row.setNumeric("main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuQtyKey));

            //物料商品的总需求与总出库，不存在时取主物料的值
            String mtrlSkuKey = getKey(row, new String[]{"mtrl_code", "sku_code"});
            // Totals per material and SKU fall back to the main-material-SKU values when the
            // relation rows lack the key. When issues reach the need, the row is dropped.
            BigDecimal moMainMtrlSkuTnQtys = DataRowUtils.getNumericOrDef(mnMtrlRelDataRow, mtrlSkuKey, row.getNumeric("main_mtrl_sku_mn_qty"));
            BigDecimal moMainMtrlSkuOutQtys = DataRowUtils.getNumericOrDef(moMtrlOutRelDataRow, mtrlSkuKey, row.getNumeric("main_mtrl_sku_out_qty"));

            //总出库大于等于总需求量，删除
            if (NumberUtils.greaterEqual(moMainMtrlSkuOutQtys, moMainMtrlSkuTnQtys)) {
                logger.debug("删除：wmsp0040=1且物料总出库数（{}）>=物料总需求数（{}） ,data:{}", moMainMtrlSkuOutQtys, moMainMtrlSkuTnQtys, CoreUtils.objectToJson(row));
                return false;
            }

            //重新计算loc_out_qty总出库量
            String locMainOutQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"});
            BigDecimal locMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, locMainOutQtyKey);
            // loc_out_qty is recomputed from issues at the work-unit key and replaces any value
            // the row carried.
            row.setNumeric("loc_out_qty", locMainOutQty);

            //工位需求数大于出库数时标记物料与工位，否则仍有总需求时只标记工位
            if (NumberUtils.greater(row.getNumeric("loc_mn_qty"), row.getNumeric("loc_out_qty"))) {
                // A short placement marks its material (ng_loc) and its device position
                // (ng_dev_loc). A placement that is covered while its material is still short
                // overall marks only the position.
                String moMainMtrlSkuQtyNgKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"}, "ng_loc");
                wholeMoRow.setString(moMainMtrlSkuQtyNgKey, "y");
                String moMainMtrlSkuQtyNgDevLocKey = getKey(row, new String[]{"mo_code", "main_code", "dev_code", "sub_code", "pos_code"}, "ng_dev_loc");
                wholeMoRow.setString(moMainMtrlSkuQtyNgDevLocKey, "y");
            } else if (NumberUtils.greater(moMainMtrlSkuTnQtys, moMainMtrlSkuOutQtys)) {
                String moMainMtrlSkuQtyNgDevLocKey = getKey(row, new String[]{"mo_code", "main_code", "dev_code", "sub_code", "pos_code"}, "ng_dev_loc");
                wholeMoRow.setString(moMainMtrlSkuQtyNgDevLocKey, "y");
            }
            return true;
        }).collect(Collectors.toList()).stream()
                .sorted(Comparator.comparing(row -> {
                    // Rows are ordered by issued quantity over dosage, least supplied first; the
                    // show-first rule below relies on this order.
                    return NumberUtils.divide(row.getNumeric("loc_out_qty"), row.getNumeric("dosage"));
                })).collect(Collectors.toList());

        //按标记过滤
        List<DataRowImpl> result = newList.stream().filter(row -> {
            String moMainMtrlSkuQtyNgKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"}, "ng_loc");
            //已经存在物料-比较工位需求数与出库数
            if (wholeMoRow.existsAndNotEmpty(moMainMtrlSkuQtyNgKey)) {
                // For a material with at least one short placement, only its short placements
                // remain.
                if (NumberUtils.greater(row.getNumeric("loc_mn_qty"), row.getNumeric("loc_out_qty"))) {
                    return true;
                }
                logger.debug("删除：工序工位出库数（{}）>=工序工位需求数（{}） ,data:{}", row.getNumeric("loc_out_qty"), row.getNumeric("loc_mn_qty"), CoreUtils.objectToJson(row));
            } else {
                //只标记了工位时，除工单组外只显示排序第一的工序工位
                String moMainMtrlSkuQtyNgDevLocKey = getKey(row, new String[]{"mo_code", "main_code", "dev_code", "sub_code", "pos_code"}, "ng_dev_loc");
                // For a material that is short overall but covered at every placement, a group
                // shows all marked positions, while a single order shows only the first in sort
                // order. Example: need 100, issued 90, three covered placements: only the one with
                // the lowest issued-to-dosage ratio is kept.
                if (wholeMoRow.existsAndNotEmpty(moMainMtrlSkuQtyNgDevLocKey)) {
                    if (isMoGrp(params)) {
                        return true;
                    } else {
                        String moMainMtrlSkuQtyFirstKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"}, "first");
                        if (wholeMoRow.notExistsOrIsEmpty(moMainMtrlSkuQtyFirstKey)) {
                            wholeMoRow.setString(moMainMtrlSkuQtyFirstKey, "y");
                            logger.debug("按工位总备料数/工位用量排序，显示排在第一位的工序工位 ,data:{}", CoreUtils.objectToJson(row));
                            return true;
                        }
                        logger.debug("删除：工序工位出库数（{}）>=工序工位需求数（{}）,且已显示第一位 ,data:{}", row.getNumeric("loc_out_qty"), row.getNumeric("loc_mn_qty"), CoreUtils.objectToJson(row));
                    }
                }
            }
            return false;
        }).collect(Collectors.toList());

        //回填结果行的仓位与数量
        result.forEach(row -> {
            // Kept rows get storage location, material need, total need (merged need when
            // present), unit totals and main-SKU totals.
            String moMainQtyKey = getKey(row, new String[]{"mo_code", "main_code"});
            //清空批次,库位，posSeq
            row.setNull(new String[]{"lotno", "storeloc_code", "pos_seq"});
            String storelocKey = getKey(row, new String[]{"mn_code", "mtrl_code"});
            if (storelocCodeDataRow.exists(storelocKey)) {
                row.setString("storeloc_code", storelocCodeDataRow.getString(storelocKey));
            }
            String moTnQtyKey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"}, "tn_qty");
            //对应商品的实际需求数
            row.setNumeric("mn_qty", mnMtrlRelDataRow.getNumeric(moTnQtyKey));
            String moMainTnQtysKey = getKey(row, new String[]{"mo_code", "main_code"}, "merge_tn_qty_s");
            //总需求量
            if (mnMtrlRelDataRow.exists(moMainTnQtysKey)) {
                row.setNumeric("total_mn_qty", mnMtrlRelDataRow.getNumeric(moMainTnQtysKey));
            } else {
                row.setNumeric("total_mn_qty", mnMtrlRelDataRow.getNumeric(moMainQtyKey));
            }
            //设置最原始总数值
            row.setNumeric("total_loc_mn_qty", row.getNumeric("loc_mn_qty"));
            row.setNumeric("total_loc_out_qty", row.getNumeric("loc_out_qty"));

            String moMainMtrlSkuKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
            //mainmtrl_mn_qty totalmainmn
            row.setNumeric("main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuKey));
            row.setNumeric("main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuKey));

        });
        return result;
    }

    /**
     * T单综合备料（按工单主物料[物料不存在SID分摊]）-计算结果：
     * <p>
     * 逻辑：遍历匹配的数据，根据条件删除或者更新记录,对结果集进行筛选，剔除不必要的记录(直接通过工单主物料分摊)
     *
     * @param params              查询参数
     * @param moMtrllocDtList     所有条件匹配的工单主物料及对应发料仓位的数据
     * @param storelocCodeDataRow 仓位记录['key=mn_code,mtrl_code;value=storeloc_code']
     * @return List<DataRowImpl>    返回结果集,
     */
    private List<DataRowImpl> calcResultShowOrHideForNotPointMtrl(DataRow params, List<DataRowImpl> moMtrllocDtList, DataRow storelocCodeDataRow) {
        //key=mo_code,main_code,mtrl_code,sku_code;value=mn_qty
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
        //出库单工单主物料量
        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);
        params.setInt("wmsp0040", 1);
        //有商品编码的行，另按商品分摊计算
        List<DataRowImpl> skuList = new ArrayList<>();
        List<DataRowImpl> result = moMtrllocDtList.stream().filter(row -> {
            //是否可以备料
            boolean isPcbCanMp = isPcbCanMpForMo(params, row.getString("mo_code"));
            boolean isAuxCanMp = isAuxCanMpForMo(params, row.getString("mo_code"));
            List<Integer> mgTypeArry = getCompareMgType();

            if (!mgTypeArry.contains(row.getInt("mg_type"))) {
                logger.debug("删除：物料管理方式为：{},data:{}", columnMapHelper.getColumnValueName("mg_type", row.getInt("mg_type")), CoreUtils.objectToJson(row));
                return false;
            }

            //不能备料PCB
            if (!isPcbCanMp && 4 == row.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料PCB,data:{}", CoreUtils.objectToJson(row));
                return false;
            }

            //不能备料辅材
            if (!isAuxCanMp && 5 == row.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料辅材,data:{}", CoreUtils.objectToJson(row));
                return false;
            }

            if (2 == row.getInt("mtrl_spcl") || 3 == row.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料{},data:{}", columnMapHelper.getColumnValueName("mtrl_spcl", row.getInt("mtrl_spcl")), CoreUtils.objectToJson(row));
                return false;
            }

            // Rows with a SKU are set aside, run through the material-SKU calculation afterwards,
            // and appended after the rows handled here.
            if (row.existsAndNotEmpty("sku_code")) {
                skuList.add(row);
                return false;
            }
            // Rows without a SKU compare totals per order and main. A main whose issues reach its
            // need is dropped, and so is a placement whose work-unit issues reach its loc_mn_qty.
            String moMainQtyKey = getKey(row, new String[]{"mo_code", "main_code"});
            //主物料总需求
            BigDecimal moMainMnQty = mnMtrlRelDataRow.getNumeric(moMainQtyKey);

            //主物料出库总量
            BigDecimal moMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainQtyKey);

            //主料总出库大于等于总需求量，删除
            if (NumberUtils.greaterEqual(moMainOutQty, moMainMnQty)) {
                logger.debug("删除：主料总出库数（{}）>=主料总需求数（{}） ,data:{}", moMainOutQty, moMainMnQty, CoreUtils.objectToJson(row));
                return false;
            }

            BigDecimal totalLocMnQty = row.getNumeric("loc_mn_qty");
            BigDecimal totalLocOutQty = BigDecimal.ZERO;

            //重新计算loc_out_qty总出库量
            String locMainOutQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"});
            BigDecimal locMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, locMainOutQtyKey);
            totalLocOutQty = locMainOutQty;

            //工序工位出库数大于等于需求数，删除
            if (NumberUtils.greaterEqual(totalLocOutQty, totalLocMnQty)) {
                logger.debug("删除：工序工位出库数（{}）>=工序工位需求数（{}） ,data:{}", totalLocOutQty, totalLocMnQty, CoreUtils.objectToJson(row));
                return false;
            }

            //清空批次、库位、posSeq，回填仓位码
            row.setNull(new String[]{"lotno", "storeloc_code", "pos_seq"});
            String storelocKey = getKey(row, new String[]{"mn_code", "mtrl_code"});
            if (storelocCodeDataRow.exists(storelocKey)) {
                row.setString("storeloc_code", storelocCodeDataRow.getString(storelocKey));
            }

            String moTnQtyKey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"}, "tn_qty");
            //对应商品的实际需求数
            row.setNumeric("mn_qty", mnMtrlRelDataRow.getNumeric(moTnQtyKey));

            //总需求量
            row.setNumeric("total_mn_qty", mnMtrlRelDataRow.getNumeric(moMainQtyKey));

            //设置最原始总数值
            row.setNumeric("total_loc_mn_qty", row.getNumeric("loc_mn_qty"));
            row.setNumeric("total_loc_out_qty", totalLocOutQty);

            //mainmtrl_mn_qty totalmainmn
            String moMainMtrlSkuKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
            row.setNumeric("main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuKey));
            row.setNumeric("main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuKey));
            return true;
        }).collect(Collectors.toList());

        //有商品编码的行按商品分摊重新计算
        if (!skuList.isEmpty()) {
            List<DataRowImpl> newSkuList = calcResultShowOrHideForIsPointMtrl(params, skuList, storelocCodeDataRow);
            result.addAll(newSkuList);
        }
        return result;
    }

  /**
   * 整单重新计算全部排位表数量数据不进行删除
   */
  private void calcMoMtrllocRelationQty(DataRow params, List<DataRowImpl> moMtrllocDtList) {

    // std_cy_row and the relation rows must already be on params; dosage totals come from
    // screenMnMtrlAndMtrllocDtList.
    DataRow stdCyRow = params.getObject("std_cy_row", DataRow.class);
    DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
    DataRow moMtrllocRelDataRow = getMoMtrllocRelationData(params);

    DataRow allotRow = CaseSensitiveDataRowImpl.create();
    DataRow wpMnQtyRow = CaseSensitiveDataRowImpl.create();

    // 计算工序主料需求量(MOWPMN重新计算)
    moMtrllocDtList.forEach(row -> {

      // Process keys here leave out the device, so a process spread over several devices gets one
      // share of the main. Work-unit counts and capacity sums still group by device.
      String locMainMnExistsKey = getKey(row, new String[]{"mo_code", "wp_code", "main_code"}, "exist");
      String wpMnQtyRowKey = getKey(row, new String[]{"mo_code", "wp_code", "main_code"});

      String locMainWpMnExistsKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"}, "wpexist");

      //计算工位设备个数及总标准产能
      if (allotRow.notExists(locMainWpMnExistsKey)) {

        allotRow.setString(locMainWpMnExistsKey, "y");
        String wpMnQtyRowWuCodeCountKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "main_code"}, "count");
        addQtyToRow(wpMnQtyRow, wpMnQtyRowWuCodeCountKey, BigDecimal.ONE);//工位主料数
        String wpMnQtyRowWpCodeStdcyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "main_code"}, "stdcy");
        addQtyToRow(wpMnQtyRow, wpMnQtyRowWpCodeStdcyKey, getStdcyForWuCode(row, stdCyRow));//工位总标准产能

      }
      // Each (order, process, main) takes one share of the main's need, in list order. Example:
      // need 100 over processes with dosage 1 and 3 (total 4): the first gets 100*1/4 = 25, the
      // second, whose dosage covers all that remains, gets 100-25 = 75.
      if (allotRow.notExists(locMainMnExistsKey)) {
        allotRow.setString(locMainMnExistsKey, "y");

        String moMainQtyTruthKey = getKey(row, new String[]{"mo_code", "main_code"});
        BigDecimal moMainQty = mnMtrlRelDataRow.getNumeric(moMainQtyTruthKey);//真实的工单主料需求量
        BigDecimal curDosage = row.getNumeric("dosage");//当前行用量
        String moMainDosageKey = getKey(row, new String[]{"mo_code", "main_code"}, "dosage");
        BigDecimal mainDosage = moMtrllocRelDataRow.getNumeric(moMainDosageKey);//主料总用量
        //主料已经分配数量（主料分配数量，主料已经分配用量）
        String moMainQtyKey = getKey(row, new String[]{"mo_code", "main_code"});//已分配主料数量
        BigDecimal allotMoMainMnQty = getNumberOrDefaultZero(allotRow, moMainQtyKey);
        BigDecimal allotMoMainDosage = getNumberOrDefaultZero(allotRow, moMainDosageKey);//已分配主料用量
        BigDecimal subAllotMoMainDosage = NumberUtils.subtract(mainDosage, allotMoMainDosage);

        BigDecimal thisMoWpMnQty = BigDecimal.ZERO;//工单工序主料需求量
        if (NumberUtils.lessEqual(subAllotMoMainDosage, curDosage)) {
          thisMoWpMnQty = NumberUtils.subtract(moMainQty, allotMoMainMnQty);
          logger.debug("工序主料需求=主料需求-已分配需求： {}={}-{}", thisMoWpMnQty, moMainQty, allotMoMainMnQty);
        } else {
          BigDecimal curAllotQty = NumberUtils.divide(NumberUtils.multiply(moMainQty, curDosage), mainDosage);
          thisMoWpMnQty = curAllotQty;
          logger.debug("工序主料需求=主料需求*用量/主料总用量 (向下取整)： {}={}*{}/{}", curAllotQty, moMainQty, curDosage, mainDosage);

          // Here integer calculation rounds proportional process shares with getIntegerQtyDown,
          // unlike the merge paths, which round process shares with getIntegerQtyUp.
          if (isIntegerCalcByMain(params, row.getString("main_code"))) {
            thisMoWpMnQty = getIntegerQtyDown(curAllotQty);
          }
        }
        logger.debug("---------工单：{}，主料：{}，工序：{}，thisMoWpMnQty:{}", row.getString("mo_code"), row.getString("main_code"), row.getString("wp_code"), thisMoWpMnQty);

        wpMnQtyRow.setNumeric(wpMnQtyRowKey, thisMoWpMnQty);
        addQtyToRow(allotRow, moMainQtyKey, thisMoWpMnQty);
        addQtyToRow(allotRow, moMainDosageKey, curDosage);
      }

    });

    // 计算工位主料需求量
    DataRow allotWuRow = CaseSensitiveDataRowImpl.create();
    moMtrllocDtList.forEach(row -> {

      String locMainMnExistsKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"}, "exist");
      if (allotWuRow.notExists(locMainMnExistsKey)) {

        allotWuRow.setString(locMainMnExistsKey, "y");
        String wpMnQtyRowKey = getKey(row, new String[]{"mo_code", "wp_code", "main_code"});//工序主料需求量
        BigDecimal wpMnQty = getNumberOrDefaultZero(wpMnQtyRow, wpMnQtyRowKey);//工序主料需求量
        String wpMnQtyRowWuCodeCountKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "main_code"}, "count");
        BigDecimal wpWuCodeCount = DataRowUtils.getNumericOrDef(wpMnQtyRow, wpMnQtyRowWuCodeCountKey, BigDecimal.ONE);//工位个数
        String wpMnQtyRowWpCodeStdcyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "main_code"}, "stdcy");
        BigDecimal wpCodeStdcy = DataRowUtils.getNumericOrDef(wpMnQtyRow, wpMnQtyRowWpCodeStdcyKey, BigDecimal.ONE); //工序产能
        BigDecimal curWuCodeStdcy = getStdcyForWuCode(row, stdCyRow);        //工位产能
        //已分配数量
        BigDecimal allotWuCodeMnQty = getNumberOrDefaultZero(allotWuRow, wpMnQtyRowKey);//工位已分配主料
        BigDecimal allotWuCodeCount = getNumberOrDefaultZero(allotWuRow, wpMnQtyRowWuCodeCountKey);//工位已分配工位个数

        BigDecimal curAllotQty = BigDecimal.ZERO;//当前工位需求量
        // Work units split the process share by capacity, with the last unit taking the rest.
        // Example: share 75, capacities 50 and 100: the first gets 75*50/150 = 25, the second
        // 75-25 = 50.
        if (NumberUtils.equal(wpWuCodeCount, NumberUtils.add(allotWuCodeCount, BigDecimal.ONE))) {
          curAllotQty = NumberUtils.subtract(wpMnQty, allotWuCodeMnQty);
          logger.debug("工序工位主料需求=工序主料需求-已分配需求： {}={}-{}", curAllotQty, wpMnQty, allotWuCodeMnQty);
        } else {
          curAllotQty = NumberUtils.divide(NumberUtils.multiply(wpMnQty, curWuCodeStdcy), wpCodeStdcy);
          logger.debug("工序工位主料需求=工序主料需求*工位产能/工位总产能 (向下取整)： {}={}*{}/{}", curAllotQty, wpMnQty, curWuCodeStdcy, wpCodeStdcy);

          if (isIntegerCalcByMain(params, row.getString("main_code"))) {
            curAllotQty = getIntegerQtyDown(curAllotQty);
          }
        }
        row.setNumeric("loc_mn_qty", curAllotQty);
        String locMainMnQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"});
        // The unit result is stored under the work-unit key that the final pass reads.
        addQtyToRow(moMtrllocRelDataRow, locMainMnQtyKey, row.getNumeric("loc_mn_qty"));

        logger.debug("-------获取主料：{}，工序：{}，工位:{} - loc_mn_qty:{}", row.getString("main_code"), row.getString("wp_code"), row.getString("wu_code"), moMtrllocRelDataRow.getNumeric(locMainMnQtyKey));
        //累计已分配工位个数及已分配需求
        addQtyToRow(allotWuRow, wpMnQtyRowWuCodeCountKey, BigDecimal.ONE);
        addQtyToRow(allotWuRow, wpMnQtyRowKey, curAllotQty);
      }
    });

    //给所有排位表对应的数量赋值
    moMtrllocDtList.forEach(row -> {
      String locMainMnQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"});
      // Every placement row, including further materials of the same unit, gets the work unit's
      // share as loc_mn_qty. This is positive need, unlike the negative shortage used on the
      // per-material merge path.
      row.setNumeric("loc_mn_qty", moMtrllocRelDataRow.getNumeric(locMainMnQtyKey));
      logger.debug("----赋值所有排位表数据-----主料：{}，工序：{}，工位:{} - loc_mn_qty:{}", row.getString("main_code"), row.getString("wp_code"), row.getString("wu_code"), row.getNumeric("loc_mn_qty"));
    });

  }

  /**
   * 将主料关系数据中的主料总用量和需求量赋值到主料明细行
   */
  private void calcMnMtrlRelationQty(DataRow params, List<DataRow> moMnMtrlDtList) {
    DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
    moMnMtrlDtList.forEach(row -> {
      String moMainDosageKey = getKey(row, new String[]{"mn_code", "main_code"}, "dosage");
      // Overwrites each demand row's dosage with the main's total dosage, and sets new_tn_qty_s
      // (main need) and new_tn_qty (material-SKU need), the fields the merge calculations subtract
      // issues from.
      BigDecimal mainDosage = mnMtrlRelDataRow.getNumeric(moMainDosageKey);//主料总用量
      row.setNumeric("dosage", mainDosage);//主料用量
      String moMainQtyKey = getKey(row, new String[]{"mn_code", "main_code"});
      BigDecimal moMainTnQtys = mnMtrlRelDataRow.getNumeric(moMainQtyKey);//真实的工单主料需求量
      row.setNumeric("new_tn_qty_s", moMainTnQtys);//主料真实需求量
      String moMainMtrlSkuQtyKey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code"});
      row.setNumeric("new_tn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuQtyKey));//对应物料sku排位总数
    });

  }

  /***
   * 获取所有工单具体信息
   */
  private List<String> getAllMoDataAndStdCy(DataRow params) {
    //获取工单列表（当前工单作为第一个工单）
    StringBuilder query = new StringBuilder();
    // Lists the work orders of temp_mo ordered by bs_mo_sched.pbdate and records each order's
    // std_cy under its code.
    addTempQuerySql(params, query);
    query.append("select temp_mo.wplan_code,bs_mo_sched.mo_code,bs_mo_sched.std_cy from bs_mo_sched\n");
    query.append("inner join temp_mo on temp_mo.org_code=bs_mo_sched.org_code and bs_mo_sched.mo_code =temp_mo.mo_code\n");
    query.append("order by bs_mo_sched.pbdate\n");

    DataTable dataTable = masterDaoHelper.select(query.toString(), params);

    DataRow stdCyRow = CaseSensitiveDataRowImpl.create();
    DataRow bomSideRow = CaseSensitiveDataRowImpl.create();
    List<String> moList = new ArrayList<>();
    dataTable.forEach(row -> {
      stdCyRow.setNumeric(row.getString("mo_code"), row.getNumeric("std_cy"));//工单产能
      // Every order's board side is stored as 0; the PCB and auxiliary merge checks compare
      // against this value through isEqualsBomSide.
      bomSideRow.setObject(row.getString("mo_code"), 0);
      if (!moList.contains(row.getString("mo_code"))) {
        moList.add(row.getString("mo_code"));
      }
    });

    params.setObject("bom_side_row", bomSideRow);
    // The requested order is moved to the front, and added even if the query did not return it, so
    // moList is never empty and the recursive calculations start with it.
    moList.remove(params.getString("mo_code"));
    moList.add(0, params.getString("mo_code"));
    //获取工单对应工序工位的标准产能
    query = new StringBuilder();
    addTempQuerySql(params, query);

    query.append("select b.mo_code,b.wp_code,a.wu_code,a.std_cy\n");
    query.append("from bs_mo_sched_wp a \n");
    query.append("inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id \n");
    query.append("inner join temp_mo on temp_mo.org_code=b.org_code and b.mo_code =temp_mo.mo_code\n");
    query.append("where a.is_cancel='n'\n");
    DataTable wuDataTable = masterDaoHelper.select(query.toString(), params);
    // Work-unit capacities go into the same row under (order, process, work unit) keys, but only
    // when std_cy is present.
    wuDataTable.forEach(row -> {
      String key = getKey(row, new String[]{"mo_code", "wp_code", "wu_code"});

      if (row.existsAndNotEmpty("std_cy")) {
        stdCyRow.setNumeric(key, row.getNumeric("std_cy"));
      }
    });
    params.setObject("std_cy_row", stdCyRow);
    return moList;
  }

  /***
   * 获取所有工单排位表信息
   */
  private List<DataRowImpl> getAllMoMtrllocDt(DataRow params) {
    DataTable dataTable = getAllMoMtrllocDtTable(params);

    // No placement for any order in scope is an error here, before any filtering.
    if (dataTable.isEmpty()) {
      throw new BusinessException(messageHelper.getAsFormat("wms.msg.1207", new Object[]{params.getString("mo_code")}));
    }
    DataRow locRow = CaseSensitiveDataRowImpl.create();
    dataTable.forEach(row -> {
      // Missing work units become '-', so keys built from wu_code still match across rows.
      if (row.notExistsOrIsEmpty("wu_code")) {
        row.setString("wu_code", "-");
      }
      row.setString("mn_code", row.getString("mo_code"));
      if ("n".equals(row.getString("is_use_sku"))) {
        row.setNull("sku_code");
      }
      // Main rows define the dosage of their location. A dosage of zero or less becomes 1, so
      // later divisions by dosage have a divisor.
      if (isMain(row)) {
        if (NumberUtils.lessEqual(row.getNumeric("dosage"), BigDecimal.ZERO)) {
          row.setNumeric("dosage", BigDecimal.ONE);
        }
        String dosageMoMainKey = BsUtils.getKey(row, new String[]{"mo_code", "main_code", "dev_code", "wp_code", "wu_code"});

        locRow.setNumeric(dosageMoMainKey, row.getNumeric("dosage"));
      }
    });

    List<DataRowImpl> moMtrllocDtList = new ArrayList<>();
    // The second pass needs every main dosage collected first, because a material row can come
    // before its main row. Each row needs a main row at the same order, main, device, process and
    // work unit, otherwise it fails with wms.msg.1281; its dosage is then replaced by that main's
    // dosage.
    dataTable.forEach(row -> {
      String dosageMoMainKey = BsUtils.getKey(row, new String[]{"mo_code", "main_code", "dev_code", "wp_code", "wu_code"});
      if (locRow.notExists(dosageMoMainKey)) {
        logger.debug("删除：排位表主料未定义,data:{}", CoreUtils.objectToJson(row));
        throw new BusinessException(messageHelper.getAsFormat("wms.msg.1281", new Object[]{row.getString("mo_code"), row.getString("wp_code")}));
      }

      String key = BsUtils.getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
      // The same key map also marks (order, main, material, SKU) placements, which
      // screenMnMtrlAndMtrllocDtList checks demand rows against.
      locRow.setString(key, "y");
      //默认设置为对应主料的排位表用量
      row.setNumeric("dosage", locRow.getNumeric(dosageMoMainKey));
      moMtrllocDtList.add(row);
    });

    params.setObject("loc_row", locRow);

    return moMtrllocDtList;
  }

  public DataTable getAllMoMtrllocDtTable(DataRow params) {
    StringBuilder query = new StringBuilder();
    addTempQuerySql(params, query);
    // Same tmp_wu definition as the blind lookup, continuing the WITH list opened by
    // addTempQuerySql.
    query.append(",tmp_wu as (\n");
    query.append("    select distinct b.mo_code,b.wp_code,a.wu_code\n");
    query.append("    from bs_mo_sched_wp a \n");
    query.append("      inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id \n");
    query.append("      inner join temp_mo on temp_mo.org_code=b.org_code and b.mo_code =temp_mo.mo_code\n");
    query.append("    where a.is_cancel='n'\n");
    query.append(")\n");
    query.append("select bs_mo_mtrlloc.mtrlloc_id ,bs_mo_mtrlloc.org_code ,bs_mo_mtrlloc.mo_code ,bs_mo_mtrlloc.wp_code \n");
    query.append(",bs_mo_mtrlloc.pl_code ,bs_mo_mtrlloc.dev_code ,bs_mo_mtrlloc.sub_code ,bs_mo_mtrlloc.pos_code \n");
    query.append(",bs_mo_mtrlloc.mtrl_code ,bs_mo_mtrlloc.main_code ,bs_mo_mtrlloc.is_main ,bs_mo_mtrlloc.dosage \n");
    query.append(",bs_mo_mtrlloc.sku_code ,bs_mo_mtrlloc.pos_type,bs_mo_mtrlloc.fbl_cmp \n");
    query.append(",bs_mtrl.mg_type,bs_mtrl.is_use_sku,bs_mtrl.mtrl_spcl,bs_mtrl.mtrl_lev\n");
    query.append(",bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc\n");
    query.append(",temp_mo.mo_omtrl_type,temp_mo.phase_code\n");
    query.append(",tmp_wu.wu_code\n");

    query.append("from bs_mo_mtrlloc\n");
    // Material attributes come through a left join, so a placement whose material is missing from
    // bs_mtrl still comes back, with null management type, special class and names.
    query.append("left join bs_mtrl on bs_mo_mtrlloc.org_code =bs_mtrl.org_code and bs_mo_mtrlloc.mtrl_code =bs_mtrl.mtrl_code\n");
    query.append("inner join temp_mo on temp_mo.org_code=bs_mo_mtrlloc.org_code and bs_mo_mtrlloc.mo_code =temp_mo.mo_code\n");
    // Joining tmp_wu on order and process repeats each placement once per active work unit, which
    // gives the per-unit split one row per unit. Placements without a unit keep a null wu_code.
    query.append("left join tmp_wu on bs_mo_mtrlloc.wp_code=tmp_wu.wp_code and bs_mo_mtrlloc.mo_code=tmp_wu.mo_code\n");


    // There is no WHERE clause: every placement of every order in temp_mo is returned.
    return masterDaoHelper.select(query.toString(), params);
  }

  public DataTable getOneMtrlCodeRelationAllMnMtrlData(DataRow params) {
    // Delegates unchanged to getOneMtrlCodeRelationAllMnMtrlDataNew.
    return getOneMtrlCodeRelationAllMnMtrlDataNew(params);
  }
}
