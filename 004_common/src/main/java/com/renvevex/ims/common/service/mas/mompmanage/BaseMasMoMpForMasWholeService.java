package com.renvevex.ims.common.service.mas.mompmanage;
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

public class BaseMasMoMpForMasWholeService extends BaseMasMoMpForMasByLpnService {

    private static final Logger logger = LoggerFactory.getLogger(BaseMasMoMpForMasWholeService.class);

    @Override
    public DataTable getMpMnMtrlDtTable(DataRow params) {
        // The calculation writes keys such as record_merge_mo_main into the row it gets. It is
        // given a new row filled from params, not params itself.
        DataRow tableParams = DataRowImpl.create();
        tableParams.addAll(params);

        return getMpMnMtrlDtTableForMasMoWholeMp(tableParams);
    }

    @Override
    protected void throwMoMpMnMtrlDtTableNullException(DataRow params) {

        String moCode = getStringOrDefaultBlank(params, "mn_code");
        String wpCode = getStringOrDefaultBlank(params, "wp_code");

        // Every branch throws, so this method never returns normally. The message depends on the
        // rework flag, whether wp_code is given, and showAllMoDateTableInfo.
        if ("y".equals(getStringOrDefaultBlank(params, "is_rework_mp"))) {
            //返工备料
            if (params.existsAndNotEmpty("wp_code")) {
                if (showAllMoDateTableInfo(params)) {
                    throw new BusinessException(
                            messageHelper.getAsFormat("wms.msg.1294", new Object[]{moCode, wpCode}));
                }
                throw new BusinessException(
                        messageHelper.getAsFormat("wms.msg.1295", new Object[]{moCode, wpCode}));
            }
            if (showAllMoDateTableInfo(params)) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1203", new Object[]{moCode}));
            }
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0586", new Object[]{moCode}));
        } else {

            //非返工的时候
            if (params.existsAndNotEmpty("wp_code")) {
                if (showAllMoDateTableInfo(params)) {
                    throw new BusinessException(
                            messageHelper.getAsFormat("wms.msg.1296", new Object[]{moCode, wpCode}));
                }
                throw new BusinessException(
                        messageHelper.getAsFormat("wms.msg.1312", new Object[]{moCode, wpCode}));
            }

            if (showAllMoDateTableInfo(params)) {
                throw new BusinessException(
                        messageHelper.getAsFormat("wms.msg.1204", new Object[]{moCode}));
            }
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0585", new Object[]{moCode}));

        }
    }

    @Override
    protected DataTable getMtrlDtForBlind(DataRow params, DataRow blindParams) {

        DataRow lpnStockRow = (DataRow) blindParams.getObject("lpn_stock_row", DataRow.class);

        params.setString("lpn_id", lpnStockRow.getString("lpn_id"));
        params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));

        // Copied to blindParams before the removal below, so getFinalBlindList can still compare a
        // lock's mo_grp even when params no longer has it.
        blindParams.setString("mo_grp", params.getString("mo_grp"));
        if (!showAllMoDateTableInfo(params)) {
            // Removed before addTempQuerySql reads params, so temp_mo is built without the group.
            params.remove("mo_grp");
        }

        StringBuilder query = new StringBuilder();
        addTempQuerySql(params, query);

        // Each MO process's work units come from non-cancelled schedules. If one process has
        // several work units, each location row is returned once per unit.
        query.append(",tmp_wu as (\n");
        query.append("    select distinct b.mo_code,b.wp_code,a.wu_code\n");
        query.append("    from bs_mo_sched_wp a \n");
        query.append("      inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id \n");
        query.append("      inner join temp_mo on temp_mo.org_code=b.org_code and b.mo_code =temp_mo.mo_code\n");
        query.append("    where a.is_cancel='n'\n");
        query.append(")\n");

        query.append("select bs_mo_mtrlloc.org_code ,bs_mo_mtrlloc.mo_code ,bs_mo_mtrlloc.wp_code \n");
        query.append(",bs_mo_mtrlloc.dev_code ,bs_mo_mtrlloc.sub_code ,bs_mo_mtrlloc.pos_code \n");
        query.append(",bs_mo_mtrlloc.mtrl_code ,bs_mo_mtrlloc.main_code  \n");
        query.append(",bs_mo_mtrlloc.sku_code  \n");
        query.append(",tmp_wu.wu_code\n");
        query.append("from bs_mo_mtrlloc\n");
        query.append("inner join temp_mo on temp_mo.org_code=bs_mo_mtrlloc.org_code " +
                "and bs_mo_mtrlloc.mo_code =temp_mo.mo_code\n");
        // A left join keeps locations with no scheduled work unit, leaving wu_code null.
        query.append("left join tmp_wu on bs_mo_mtrlloc.wp_code=tmp_wu.wp_code " +
                "and bs_mo_mtrlloc.mo_code=tmp_wu.mo_code\n");

        query.append("where bs_mo_mtrlloc.org_code=:org_code and bs_mo_mtrlloc.mtrl_code=:mtrl_code\n");

        DataTable dataTable = masterDaoHelper.select(query.toString(), params);

        // An empty result always throws. Group mode reports mo_grp (still in params there),
        // otherwise mo_code; LPN-managed materials also report the LPN.
        if (dataTable.isEmpty()) {
            if (showAllMoDateTableInfo(params)) {
                if (isMgTypeForLpn()) {
                    throw new BusinessException(
                            messageHelper.getAsFormat("wms.msg.1222",
                                    new Object[]{lpnStockRow.getString("lpn"),
                                            lpnStockRow.getString("mtrl_code"),
                                            params.getString("mo_grp")}));

                }
                throw new BusinessException(
                        messageHelper.getAsFormat("wms.msg.1293",
                                new Object[]{lpnStockRow.getString("mtrl_code"),
                                        params.getString("mo_grp")}));
            }

            if (isMgTypeForLpn()) {
                throw new BusinessException(
                        messageHelper.getAsFormat("wms.msg.1220",
                                new Object[]{lpnStockRow.getString("lpn"),
                                        lpnStockRow.getString("mtrl_code"),
                                        params.getString("mo_code")}));
            }
            throw new BusinessException(
                    messageHelper.getAsFormat("wms.msg.0414",
                            new Object[]{lpnStockRow.getString("mtrl_code"),
                                    params.getString("mo_code")}));
        }

        return dataTable;
    }

    @Override
    protected void getFinalBlindList(DataRow params, DataRow blindParams, List<DataRow> blindList) {
        DataRow lpnStockRow = (DataRow) blindParams.getObject("lpn_stock_row", DataRow.class);

        DataRow lpnLockQueue = wmsSwhDevService.getOneLockedQueueByLpnId(params);

        //优先级1：LPN已锁定到当前工单或工单分组时，直接返回锁定信息
        if (lpnLockQueue != null) {
            // A lock counts when it belongs to the current MO or to the same group.
            boolean isMoLock = lpnLockQueue.getString("ref_code").equals(params.getString("mo_code"))
                    || StringUtils.equals(lpnLockQueue.getString("mo_grp"), blindParams.getString("mo_grp"));
            if (isMoLock) {
                //锁定工单
                DataRow lockRow = DataRowImpl.create();
                lockRow.setString("mo_code", lpnLockQueue.getString("ref_code"));
                lockRow.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
                lockRow.setString("main_code", lpnLockQueue.getString("main_code"));
                lockRow.setString("dev_code", lpnLockQueue.getString("dev_code"));
                lockRow.setString("wp_code", lpnLockQueue.getString("wp_code"));
                lockRow.setString("wu_code", lpnLockQueue.getString("wu_code"));

                blindList.add(lockRow);
                return;
            }
        }

        //把当前选择工单的数据放在第一位
        DataRow selMpMtrlTableRow = this.getSelectTableRow(params);

        // Rows are matched on all six fields; one differing field means no match.
        String selectKey = this.getKey(selMpMtrlTableRow,
                new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code", "mtrl_code"});

        // The matching row is inserted at index 0 but also stays at its old position, so it then
        // appears twice; if nothing matches, the list is left unchanged.
        blindList.stream().filter(row6 -> {
            String thisKey = this.getKey(row6,
                    new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code", "mtrl_code"});
            return StringUtils.equals(selectKey, thisKey);
        }).findAny().ifPresent(oneRow -> blindList.add(0, oneRow));
    }

    @Override
    protected void throwMoGrpNotUseLpn(DataRow lpnStockRow, DataRow params, String type) {

        // The group check runs only in show-all mode; otherwise the LPN is accepted without it.
        if (!showAllMoDateTableInfo(params)) {
            return;
        }

        StringBuilder query = new StringBuilder();
        addTempQuerySql(params, query);

        query.append("select bs_mo_mtrlloc.org_code ,bs_mo_mtrlloc.mo_code ,bs_mo_mtrlloc.wp_code \n");
        query.append(",bs_mo_mtrlloc.dev_code ,bs_mo_mtrlloc.sub_code ,bs_mo_mtrlloc.pos_code \n");
        query.append(",bs_mo_mtrlloc.mtrl_code ,bs_mo_mtrlloc.main_code  \n");
        query.append(",bs_mo_mtrlloc.sku_code,bs_mn_opts.lotno  \n");
        query.append("from bs_mo_mtrlloc\n");
        query.append("inner join temp_mo on temp_mo.org_code=bs_mo_mtrlloc.org_code " +
                "and bs_mo_mtrlloc.mo_code =temp_mo.mo_code\n");
        // The inner join drops location rows with no matching bs_mn_opts entry for the same MO,
        // material and sku; it also supplies lotno.
        query.append("inner join bs_mn_opts on bs_mo_mtrlloc.org_code =bs_mn_opts.org_code " +
                "and bs_mo_mtrlloc.mo_code =bs_mn_opts.mn_code " +
                "and bs_mo_mtrlloc.mtrl_code =bs_mn_opts.mtrl_code " +
                "and bs_mo_mtrlloc.sku_code =bs_mn_opts.sku_code\n");
        query.append("where bs_mo_mtrlloc.org_code=:org_code and bs_mo_mtrlloc.mtrl_code=:mtrl_code\n");

        DataTable dataTable = masterDaoHelper.select(query.toString(), params);

        if (dataTable.isEmpty()) {
            throw new BusinessException(getThrowMoGrpNotUseLpnMsg(lpnStockRow, params, type));
        }

        // Caches the sku check per to/from sku pair so repeated rows with the same sku don't query
        // bsGetDiffSkuValue again. Only "n" is ever stored, because a pair with no difference ends
        // anyMatch at once.
        DataRow existsRow = CaseSensitiveDataRowImpl.create();
        boolean hasMatch = false;

        // Type "all" checks lot number then sku, "sku" checks sku only, and "lotno" checks lot
        // only. Any other type leaves hasMatch false and throws below.
        if (StringUtils.equals("all", type)) {
            //批号和型号都需要判断

            hasMatch = dataTable.stream().anyMatch((DataRow row) -> {

                //批号不同无需判断替换规则，直接返回为false，判断下一个mo
                if (!StringUtils.equals(row.getString("lotno"), lpnStockRow.getString("lotno"))) {
                    return false;
                }

                DataRow inParams = DataRowImpl.create();

                inParams.setString("aorg_code", params.getString("org_code"));
                inParams.setString("amtrl_code", params.getString("mtrl_code"));
                inParams.setString("afm_sku_code", lpnStockRow.getString("sku_code"));
                inParams.setString("ato_sku_code", row.getString("sku_code"));

                String key = this.getKey(inParams, new String[]{"ato_sku_code", "afm_sku_code"});

                if (existsRow.exists(key)) {
                    if ("y".equals(existsRow.getString(key))) {
                        return true;
                    }
                } else {
                    DataTable skuDataTable = bsService.bsGetDiffSkuValue(inParams);

                    //无型号差异时可用
                    if (skuDataTable.isEmpty()) {
                        return true;
                    } else {
                        existsRow.setString(key, "n");
                    }
                }

                return false;
            });

        } else if (StringUtils.equals("sku", type)) {
            hasMatch = dataTable.stream().anyMatch((DataRow row) -> {

                DataRow inParams = DataRowImpl.create();

                inParams.setString("aorg_code", params.getString("org_code"));
                inParams.setString("amtrl_code", params.getString("mtrl_code"));
                inParams.setString("afm_sku_code", lpnStockRow.getString("sku_code"));
                inParams.setString("ato_sku_code", row.getString("sku_code"));

                String key = this.getKey(inParams, new String[]{"ato_sku_code", "afm_sku_code"});

                if (existsRow.exists(key)) {
                    if ("y".equals(existsRow.getString(key))) {
                        return true;
                    }
                } else {
                    DataTable skuDataTable = bsService.bsGetDiffSkuValue(inParams);

                    //无型号差异时可用
                    if (skuDataTable.isEmpty()) {
                        return true;
                    } else {
                        existsRow.setString(key, "n");
                    }
                }

                return false;
            });

        } else if (StringUtils.equals("lotno", type)) {
            hasMatch = dataTable.stream().anyMatch((DataRow row) -> {
                if (StringUtils.equals(row.getString("lotno"), lpnStockRow.getString("lotno"))) {
                    return true;
                }

                return false;
            });
        }

        if (!hasMatch) {
            throw new BusinessException(getThrowMoGrpNotUseLpnMsg(lpnStockRow, params, type));
        }

    }

    @Override
    protected void checkLightShelfStrategyAndLockDataForMoGrpLockByOtherMo(DataRow params) {

        if (!showAllMoDateTableInfo(params)) {
            // Outside show-all mode this always throws; in show-all mode it does nothing.
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1202", new Object[]{}));
        }

    }

    @Override
    protected void checkStepSelectMoCodeAfter(DataRow params) {

        // Defaults are applied only when the key is absent or null; values already set are kept.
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
     * Each empty-list check returns an empty table when isGetTableThird, otherwise throws.
     */
    public DataTable getMpMnMtrlDtTableForMasMoWholeMp(DataRow params) {

        logger.debug("excute 获取机加类整工单备料列表明细method:{}  ,start.",
                "getMpMnMtrlDtTableForUniversalMoWholeMp");

        DataRow mpworkSkuDataRow = getMpworkSkuAttr(params);

        //获取工单物料的库位信息
        DataRow storelocCodeDataRow = this.getMoMtrlStorelocCodeData(params);
        List<DataRowImpl> moMtrllocDtList = this.getAllMoMtrllocDt(params);

        // The throw method never returns, so later steps don't run on an empty list.
        if (moMtrllocDtList.isEmpty()) {
            if (this.isGetTableThird(params)) {
                return new DataTable();
            }

            this.throwMoMpMnMtrlDtTableNullException(params);
        }

        DataTable mnMtrlDataTable = this.getAllMoMnMtrlDt(params);
        DataTable mnLpnOutDataTable = this.getAllMoMtrlOutData(params);

        List<String> moList = this.getAllMoDataAndStdCy(params);

        // 筛选moMnMtrlDtList --bs_mo_mtrlloc 与moMnOptsDt 中处于opt的物料清单
        List<DataRow> moMnMtrlDtList = this.screenMnMtrlAndMtrllocDtList(params, mnMtrlDataTable, moMtrllocDtList);

        if (moMnMtrlDtList.isEmpty()) {

            if (this.isGetTableThird(params)) {
                return new DataTable();
            }

            this.throwMoMpMnMtrlDtTableNullException(params);
        }

        // 剔除待出库中的物料信息
        this.screenMnLpnOutDataTable(params, mnLpnOutDataTable);

        // 目前未出库 之和 按MO.MAIN.MTRL统计
        this.calcMnMtrlRelationQty(params, moMnMtrlDtList);

        this.addPcbAndAuxUseRowData(params);

        List<DataRowImpl> showMoMtrllocDtList = null;

        boolean isCalcByMtrl = this.isMpCalcByMtrl(params);

        if (isCalcByMtrl) {
            logger.debug("策略按【wmsp0021 - 整工单备料合并模式】= 物料，合并工单 - start");
            // A fresh record is set on every call before the merge calculation uses it.
            params.setObject("record_merge_mo_main", CaseSensitiveDataRowImpl.create());

            this.calcResultShowOrHideForMoGrpByMtrl(params, moMnMtrlDtList, moMtrllocDtList, moList);

            showMoMtrllocDtList = this.getResultForMergeTypeByMtrl(params, moMtrllocDtList, storelocCodeDataRow);

            logger.debug("策略按【wmsp0021 - 整工单备料合并模式】= 物料，合并工单 - end");

        } else {

            // Location quantities are calculated only on this path; the merge path builds its own
            // totals.
            this.calcMoMtrllocRelationQty(params, moMtrllocDtList);

            if (params.existsAndNotEmpty("mo_grp")) {
                // Created only when absent, so a list already in params is reused.
                if (params.notExists("mo_mn_mtrl_can_merge_list")) {
                    params.setObject("mo_mn_mtrl_can_merge_list", new ArrayList<>());
                }
                showMoMtrllocDtList = this.calcResultShowOrHideForMoGrp(params,
                        moMtrllocDtList, storelocCodeDataRow, moList, moMnMtrlDtList);
            } else {
                showMoMtrllocDtList = this.calcResultShowOrHide(params, moMtrllocDtList, storelocCodeDataRow);
            }
        }

        if (showMoMtrllocDtList.isEmpty()) {
            if (this.isGetTableThird(params)) {
                return new DataTable();
            }

            this.throwMoMpMnMtrlDtTableNullException(params);
        }

        this.screenWpCodeAndMpworkSkuAttr(params, showMoMtrllocDtList, mpworkSkuDataRow);

        // Screening by process and sku attribute can empty the list, so the check is repeated.
        if (showMoMtrllocDtList.isEmpty()) {
            if (this.isGetTableThird(params)) {
                return new DataTable();
            }

            this.throwMoMpMnMtrlDtTableNullException(params);
        }

        Collection<DataRowImpl> resultList = this.orderByResultList(params, showMoMtrllocDtList);

        DataTable result = this.getMpMnMtrlDtTableResult(resultList);

        logger.debug("excute 获取机加类整工单备料列表明细method:{}  ,end.", "getMpMnMtrlDtTableForUniversalMoWholeMp");

        return result;
    }

    private boolean isMpCalcByMtrl(DataRow params) {
        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
        int wmsp0021 = wmsStrategyService.getPhasePrmWholeMoMpMergeModelStrategy(params, null, null);

        // Merging by material needs a mo_grp, plus either no point-material need or wmsp0021 equal
        // to 2. For example, with mo_grp set, point material needed and wmsp0021 = 1, this is
        // false and the per-location path runs.
        return params.existsAndNotEmpty("mo_grp") && (!isPointMtrlNeed || 2 == wmsp0021);
    }

    /**
     * Drops rows that cannot be prepared and fills the merged quantities on the ones kept.
     */
    private List<DataRowImpl> getResultForMergeTypeByMtrl(DataRow params, List<DataRowImpl> moMtrllocDtList, DataRow storelocCodeDataRow) {

        DataRow mnMtrlRelDataRow = this.getMnMtrlRelationDataRow(params);
        DataRow moMtrlOutRelDataRow = this.getMoMtrlOutRelationData(params);

        return moMtrllocDtList.stream().filter(row -> {

            boolean isPcbCanMp = isPcbCanMpForMo(params, row.getString("mo_code"));
            boolean isAuxCanMp = this.isAuxCanMpForMo(params, row.getString("mo_code"));

            List<Integer> mgTypeArry = getCompareMgType();

            //管理方式判断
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

            // Special types 2 and 3 are always dropped, whatever the PCB/aux settings.
            if (2 == row.getInt("mtrl_spcl") || 3 == row.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料{},data:{}", columnMapHelper.getColumnValueName("mtrl_spcl", row.getInt("mtrl_spcl")), CoreUtils.objectToJson(row));
                return false;
            }

            // A missing over_qty counts as zero, so the row is dropped. Rows are kept only while
            // over_qty is negative: -5 is kept, 0 is dropped.
            if (NumberUtils.greaterEqual(getNumberOrDefaultZero(row, "over_qty"), BigDecimal.ZERO)) {
                logger.debug("删除：物料已备够需求,data:{}", CoreUtils.objectToJson(row));
                return false;
            }

            //清空批号、库位和位置序号
            row.setNull(new String[]{"lotno", "storeloc_code", "pos_seq"});

            String storelocKey = getKey(row, new String[]{"mn_code", "mtrl_code"});

            if (storelocCodeDataRow.exists(storelocKey)) {
                row.setString("storeloc_code", storelocCodeDataRow.getString(storelocKey));
            }

            //工单主物料的需求数量
            String moTnQtyKey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"}, "tn_qty");
            // The key carries the tn_qty suffix, unlike the sku key below.
            row.setNumeric("mn_qty", mnMtrlRelDataRow.getNumeric(moTnQtyKey));

            //总工单主物料下需要的总数量
            row.setNumeric("total_loc_mn_qty", row.getNumeric("loc_mn_qty"));
            //总工单主物料下出库的总数量
            row.setNumeric("total_loc_out_qty", BigDecimal.ZERO);

            String moMainMtrlSkuKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
            //总工单主物料型号下需要的总数量
            row.setNumeric("main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuKey));
            //总工单主物料型号下出库的总数量
            row.setNumeric("main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuKey));

            return true;
        }).collect(Collectors.toList());

    }

}
