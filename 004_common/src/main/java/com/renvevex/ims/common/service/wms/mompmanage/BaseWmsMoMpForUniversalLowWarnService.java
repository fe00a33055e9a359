/*
 * Builds and serves a material-replenishment table driven by low-stock data, and checks the scans
 * made against it. The selection step validates the request, fills defaults, and ends with
 * checkStepSelectMoCodeAfter, which sets opt_src_type, evt_code and form_mo_code for the later
 * steps. getMpMnMtrlDtTable gets store-lower rows through getMpMnMtrlDtTableForUniversalLowWarnMp
 * and filters them by wp_code, production-line permission and mg_type. It then sorts them by
 * lower_tag, highest first. The scan step resolves the scanned LPN stock row and queries
 * bs_mo_mtrlloc rows for its material through getMtrlDtForBlind, then keeps the rows whose SKU
 * matches. getFinalBlindList puts a locked or selected row at the head of that list.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Overrides hooks of the LPN-based universal flow and uses the helpers and services it inherits:
 * checkHelper, messageHelper, masterDaoHelper, wmsStrategyService, bsService and wmsSwhDevService.
 */
public class BaseWmsMoMpForUniversalLowWarnService extends BaseWmsMoMpForUniversalByLpnService {

    /**
     * Supplies the store_lower_data table that getMpMnMtrlDtTableForUniversalLowWarnMp enriches
     * and returns.
     */
    @Autowired
    private WmsStoreLowForMesService wmsStoreLowForMesService;

    @Override
    protected void checkStepSelectMoCodeAfter(DataRow params) {
        if (params.notExistsOrIsNull("opt_src_type")) {
            params.setInt("opt_src_type", 24);
        }
        if (params.notExistsOrIsNull("evt_code")) {
            params.setString("evt_code", "EVT_WMS00029");
        }
        if (params.notExists("form_mo_code")) {
            params.setObject("form_mo_code", params.getObject("mo_code"));
        }
    }

    @Override
    public void checkStepScanAndBlind(DataRow params) {
        if (params.existsAndNotEmpty("mo_code")) {
            checkHelper.checkData("bs_mo", params, 14337L);
        }

        // The list is attached to params before it is filled, so every later add shows through
        // params. The early return below leaves it empty.
        List<DataRow> blindList = new ArrayList<>();
        params.setObject("blind_list", blindList);

        DataRow selMpMtrlTableRow = getSelectTableRow(params);
        params.setString("main_code", selMpMtrlTableRow.getString("main_code"));

        DataRow selectRow = null;

        // In LPN mode the stock row is taken from the table only for scan_lpn_type 2. In the other
        // mode the first stock row always supplies lpn_id and mtrl_code, so bs_lpn_stock_table
        // must hold at least one row there.
        if (isMgTypeForLpn()) {//扫码通用-按LPN
            if (params.existsAndNotNull("scan_lpn_type") && 2 == params.getInt("scan_lpn_type")) {
                selectRow = params.getObject("bs_lpn_stock_table", DataTable.class).get(0);
                params.setString("lpn_id", selectRow.getString("lpn_id"));
            }
        } else {
            selectRow = params.getObject("bs_lpn_stock_table", DataTable.class).get(0);
            params.setString("lpn_id", selectRow.getString("lpn_id"));
            params.setString("mtrl_code", selectRow.getString("mtrl_code"));
        }

        // A null from the base check ends the step with blind_list still empty.
        DataRow blindParams = checkStepScanAndBlindBase(params);
        if (blindParams == null) {
            return;
        }

        // The resolved stock row overrides lpn_id and mtrl_code, so the bs_mtrl check and the SKU
        // comparison below use the scanned material.
        DataRow lpnStockRow = blindParams.getObject("lpn_stock_row", DataRow.class);
        params.setString("lpn_id", lpnStockRow.getString("lpn_id"));
        params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));

        //获取对应的WP齐套物料行集合
        DataTable dataTable = getMtrlDtForBlind(params, blindParams);

        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
        //未指定工单且物料启用SKU时，按SKU匹配筛选可盲调的行
        if (params.notExistsOrIsEmpty("form_mo_code") && "y".equals(bsMtrlRow.getString("is_use_sku"))) {
            int skuControlModel = wmsStrategyService.getPhasePrmMtrlMnOptsSkuControlModelStrategy(params, null, null);
            DataRow existsRow = CaseSensitiveDataRowImpl.create();
            for (DataRowImpl row : dataTable.getRows()) {
                DataRow inParams = DataRowImpl.create();
                inParams.setString("aorg_code", params.getString("org_code"));
                inParams.setString("amtrl_code", params.getString("mtrl_code"));
                inParams.setString("afm_sku_code", lpnStockRow.getString("sku_code"));
                inParams.setString("ato_sku_code", row.getString("sku_code"));
                // org_code and mtrl_code are the same for every row in this loop, so the key uses
                // only the two SKU values.
                String key = getKey(inParams, "ato_sku_code", "afm_sku_code");
                if (existsRow.exists(key)) {
                    if ("y".equals(existsRow.getString(key))) {
                        blindList.add(row);
                    } else if ((2 == skuControlModel)) {
                        if (row.notExistsOrIsEmpty("sku_code")) {
                            blindList.add(row);
                        }
                    }
                    continue;
                }
                DataTable skuDataTable = bsService.bsGetDiffSkuValue(inParams);
                if (skuDataTable.isEmpty()) {
                    blindList.add(row);
                    existsRow.setString(key, "y");
                } else {
                    existsRow.setString(key, "n");
                    if (2 == skuControlModel) {
                        if (row.notExistsOrIsEmpty("sku_code")) {
                            blindList.add(row);
                        }
                    }
                }
            }
        } else {
            // 正常盲调
            blindList.addAll(dataTable.getRows());
        }
        // The message is overwritten in order and the last match wins. There is a default per
        // material, then SKU-specific text, then LPN-mode text, which again splits on whether the
        // stock row has a SKU.
        String blindErrorMsg = messageHelper.getAsFormat("wms.msg.1259", lpnStockRow.getString("mtrl_code"));
        if ("y".equals(bsMtrlRow.getString("is_use_sku"))) {
            //当前扫描的lpn没有sku信息
            if (lpnStockRow.notExistsOrIsEmpty("sku_code")) {
                // The scan type and scan value are copied onto the stock row so that
                // getLpnOrMtrlOrLotnoColumnDesc and getLpnOrMtrlOrLotno receive them with the row.
                if (params.existsAndNotEmpty("scan_lpn_type")) {
                    // 带上扫描类型与扫描值
                    lpnStockRow.setInt("scan_lpn_type", params.getInt("scan_lpn_type"));
                    lpnStockRow.setString("scan_lpn", params.getString("scan_lpn"));
                }
                blindErrorMsg = messageHelper.getAsFormat("wms.msg.0910", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow));
            } else {
                blindErrorMsg = messageHelper.getAsFormat("wms.msg.1338", lpnStockRow.getString("mtrl_code"), lpnStockRow.getString("sku_code"));
            }
        }
        if (isMgTypeForLpn()) {
            blindErrorMsg = messageHelper.getAsFormat("wms.msg.1221", lpnStockRow.getString("lpn"), lpnStockRow.getString("mtrl_code"));
            if ("y".equals(bsMtrlRow.getString("is_use_sku"))) {
                if (lpnStockRow.notExistsOrIsEmpty("sku_code")) {
                    if (params.existsAndNotEmpty("scan_lpn_type")) {
                        // 带上扫描类型与扫描值
                        lpnStockRow.setInt("scan_lpn_type", params.getInt("scan_lpn_type"));
                        lpnStockRow.setString("scan_lpn", params.getString("scan_lpn"));
                    }
                    blindErrorMsg = messageHelper.getAsFormat("wms.msg.0910", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow));
                } else {
                    blindErrorMsg = messageHelper.getAsFormat("wms.msg.0772", lpnStockRow.getString("lpn"), lpnStockRow.getString("mtrl_code"), lpnStockRow.getString("sku_code"));
                }
            }
        }
        if (blindList.isEmpty()) {
            throw new BusinessException(blindErrorMsg);
        }
        // Stored even when candidates exist, so later steps can reuse the same wording.
        params.setString("blind_error_msg", blindErrorMsg);

        // Reordering must run after the empty check, because a locked row can be added here even
        // if matching found none.
        getFinalBlindList(params, blindParams, blindList);
        checkMnMtrlExists(params, lpnStockRow);
    }

    @Override
    protected DataTable getMtrlDtForBlind(DataRow params, DataRow blindParams) {
        DataRow lpnStockRow = blindParams.getObject("lpn_stock_row", DataRow.class);
        params.setString("lpn_id", lpnStockRow.getString("lpn_id"));
        params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));

        StringBuilder query = new StringBuilder();
        // 1. 构建SQL查询
        query.append("with tmp_wu as (\n");
        query.append("    select distinct b.mo_code,b.wp_code,a.wu_code\n");
        query.append("    from bs_mo_sched_wp a \n");
        query.append("      inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id \n");
        query.append("      inner join bs_mo on bs_mo.org_code=b.org_code and b.mo_code =bs_mo.mo_code\n");
        query.append("    where a.is_cancel='n'\n");
        query.append(")\n");
        query.append("select bs_mo_mtrlloc.org_code ,bs_mo_mtrlloc.mo_code ,bs_mo_mtrlloc.wp_code \n");
        query.append(",bs_mo_mtrlloc.dev_code ,bs_mo_mtrlloc.sub_code ,bs_mo_mtrlloc.pos_code \n");
        query.append(",bs_mo_mtrlloc.mtrl_code ,bs_mo_mtrlloc.main_code  \n");
        query.append(",bs_mo_mtrlloc.sku_code  \n");
        query.append(",tmp_wu.wu_code \n");
        query.append("from bs_mo_mtrlloc \n");
        query.append("left join tmp_wu on bs_mo_mtrlloc.wp_code=tmp_wu.wp_code and bs_mo_mtrlloc.mo_code=tmp_wu.mo_code\n");
        query.append("where bs_mo_mtrlloc.org_code=:org_code and bs_mo_mtrlloc.mtrl_code=:mtrl_code \n");
        // With form_mo_code the rows are limited to that work order. Otherwise the work order must
        // have mo_stat 2 or 3, is_prochk 'y', mo_mp_stat 1 or 2, and a phase whose phase_type is
        // 1.
        if (params.existsAndNotEmpty("form_mo_code")) {
            query.append(" and bs_mo_mtrlloc.mo_code=:form_mo_code");
        } else {
            query.append("and exists (select 1 from bs_mo a  \n");
            query.append("inner join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code \n");
            query.append("where a.org_code =:org_code and a.mo_code = bs_mo_mtrlloc.mo_code and a.mo_stat in (2, 3) and a.is_prochk = 'y' \n");
            query.append("and a.mo_mp_stat in (1, 2) and c.phase_type = 1 ) \n");
        }

        DataTable dataTable = masterDaoHelper.select(query.toString(), params);
        // The error text depends on the management mode and on whether mo_code was given, and the
        // step always ends with the throw.
        if (dataTable.isEmpty()) {
            String errorMsg = "";
            if (isMgTypeForLpn()) {
                errorMsg = messageHelper.getAsFormat("wms.msg.1220", lpnStockRow.getString("lpn"), lpnStockRow.getString("mtrl_code"), params.getString("mo_code"));
                if (params.existsAndNotEmpty("mo_code")) {
                    errorMsg = messageHelper.getAsFormat("wms.msg.1220", lpnStockRow.getString("lpn"), lpnStockRow.getString("mtrl_code"), params.getString("mo_code"));
                }
            } else {
                errorMsg = messageHelper.getAsFormat("wms.msg.0887", checkHelper.getColumnNameAndValue(lpnStockRow, "mtrl_code"));
                if (params.existsAndNotEmpty("mo_code")) {
                    errorMsg = messageHelper.getAsFormat("wms.msg.0414", lpnStockRow.getString("mtrl_code"), params.getString("mo_code"));
                }
            }
            throw new BusinessException(errorMsg);
        }
        // The same table object is returned after this call, so any change the call makes to its
        // rows carries through to the caller.
        screenWuCodeSuccessOrCancle(params, dataTable.getRows());

        return dataTable;
    }

    @Override
    protected void getFinalBlindList(DataRow params, DataRow blindParams, List<DataRow> blindList) {
        DataRow lpnStockRow = blindParams.getObject("lpn_stock_row", DataRow.class);
        DataRow lpnLockQueue = wmsSwhDevService.getOneLockedQueueByLpnId(params);
        if (lpnLockQueue != null && lpnLockQueue.getString("ref_code").equals(params.getString("mo_code"))) {
            DataRow lockRow = DataRowImpl.create();
            lockRow.setString("mo_code", params.getString("mo_code"));
            lockRow.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
            lockRow.setString("main_code", lpnLockQueue.getString("main_code"));
            lockRow.setString("dev_code", lpnLockQueue.getString("dev_code"));
            lockRow.setString("wp_code", lpnLockQueue.getString("wp_code"));
            lockRow.setString("wu_code", lpnLockQueue.getString("wu_code"));
            blindList.add(lockRow);
        } else {
            DataRow selRow = DataRowImpl.create();
            selRow.addAll(getSelectTableRow(params));

            // With a work order, rows match on location and material fields. Without one, they
            // match on mo_code and mtrl_code only, with mtrl_code taken from the scanned stock.
            String[] keyArrTemp = {"dev_code", "sub_code", "pos_code", "main_code", "mtrl_code"};
            if (params.notExistsOrIsEmpty("form_mo_code")) {
                selRow.setObject("mtrl_code", lpnStockRow.getString("mtrl_code"));
                keyArrTemp = new String[] {"mo_code", "mtrl_code"};
            }
            // Copied into a second variable because the lambda below needs a variable that is
            // effectively final.
            String[] keyArr = keyArrTemp;
            String selectKey = getKey(selRow, keyArr);

            DataRow oneRow = blindList.stream().filter(row -> {
                String thisKey = getKey(row, keyArr);
                return StringUtils.equals(selectKey, thisKey);
            }).findAny().orElse(null);
            if (oneRow != null) {
                //选中的行排到第一条
                blindList.add(0, oneRow);
            }
        }
    }

    @Override
    public DataTable getMpMnMtrlDtTable(DataRow params) {
        DataRow tableParams = DataRowImpl.create();
        tableParams.addAll(params);

        DataTable result = getMpMnMtrlDtTableForUniversalLowWarnMp(tableParams);

        //当前用户有权产线
        Set<String> plPowerSet = getUserPlPowerSet(params);

        boolean filterByWpCode = params.existsAndNotEmpty("wp_code");
        // The production-line permission check applies only when neither pl_code nor mo_code
        // narrows the request. Rows whose pl_code is "-", and any row when the user has no
        // production-line set, pass the check.
        boolean filterByPlCode = params.notExistsOrIsEmpty("pl_code") && params.notExistsOrIsEmpty("mo_code");

        Collection<DataRowImpl> filterList = result.subRows(row -> {

            //如果有指定wp，则必须符合
            if (filterByWpCode) {
                // Compares the row's wp_code with the requested wp_code, even though the variable
                // is named devCode.
                String devCode = row.getString("wp_code");
                if (!StringUtils.equals(devCode, params.getString("wp_code"))) {
                    return false;
                }
            }

            //产线权限控制
            if (filterByPlCode && row.existsAndNotEmpty("pl_code")) {
                if (!"-".equals(row.getString("pl_code")) && !plPowerSet.isEmpty()) {
                    if (!plPowerSet.contains(row.getString("pl_code"))) {
                        return false;
                    }
                }
            }

            // LPN mode keeps only mg_type 1 and the other mode keeps every other mg_type, so each
            // row appears in exactly one mode.
            int mtrlMgType = row.getInt("mg_type");
            if (isMgTypeForLpn()) {
                return mtrlMgType == 1;
            } else {
                return mtrlMgType != 1;
            }
        });

        if (CollectionUtils.isEmpty(filterList)) {
            // For the isGetTableThird case an empty result returns an empty table. Otherwise the
            // helper throws.
            if (isGetTableThird(params)) {
                return new DataTable();
            }
            throwMoMpMnMtrlDtTableNullException(params);
        }

        //按工步再筛选
        screenWuCodeSuccessOrCancle(params, filterList);

        if (CollectionUtils.isEmpty(filterList)) {
            if (isGetTableThird(params)) {
                return new DataTable();
            }
            throwMoMpMnMtrlDtTableNullException(params);
        }

        Collection<DataRowImpl> resultList = orderByResultList(params, filterList);

        // The descending lower_tag sort comes after orderByResultList and sets the final order.
        // Without form_mo_code the list is cut to 50 rows, so 120 candidates return only the 50
        // with the highest lower_tag.
        List<DataRowImpl> subList = resultList.stream().sorted(Comparator.comparing(row -> row.getNumeric("lower_tag"), Comparator.reverseOrder())).collect(Collectors.toList());
        if (params.notExistsOrIsEmpty("form_mo_code") && subList.size() > 50) {
            subList = subList.subList(0, 50);
        }

        // The rows are replaced inside the original result table, so the column attributes set
        // while building it are kept.
        result.clearRows();
        result.addRows(subList);

        return result;
    }

    /**
     * Maps the request to the service's a-prefixed parameters. A single phase_code or pl_code is
     * wrapped in a one-element list, and ais_gettoreloc_code becomes "y" only when ob_rute is
     * storeloc_code.
     */
    protected DataTable getMpMnMtrlDtTableForUniversalLowWarnMp(DataRow tableParams) {
        DataRow queryParams = BsUtils.addColumnCodePrefixA(tableParams, "org_code");
        queryParams.setObject("ais_gettoreloc_code", "n");
        if (tableParams.existsAndNotEmpty("mo_code")) {
            queryParams.setObject("amo_code", tableParams.getString("mo_code"));
        }
        if (tableParams.existsAndNotEmpty("phase_code")) {
            List<String> phaseCodes = new ArrayList<>();
            phaseCodes.add(tableParams.getString("phase_code"));
            queryParams.setObject("aphase_codes", phaseCodes);
        }
        if (tableParams.existsAndNotEmpty("pl_code")) {
            List<String> plCodes = new ArrayList<>();
            plCodes.add(tableParams.getString("pl_code"));
            queryParams.setObject("apl_codes", plCodes);
        }
        if (tableParams.existsAndNotEmpty("ob_rute")) {
            String obRute = tableParams.getString("ob_rute");
            if (StringUtils.equals(obRute, "storeloc_code")) {
                queryParams.setObject("ais_gettoreloc_code", "y");
            }
        }

        DataRow result = wmsStoreLowForMesService.wmsStoreLowerForMes(queryParams);
        DataTable lowerData = result.getObject("store_lower_data", DataTable.class);
        // These attributes are registered before the loop below fills mn_qty, and before the table
        // is passed on to wmsGetMtrlMpTableDataApi.
        lowerData.setColumnAttribute(new ColumnAttribute("mn_qty", "n"));
        lowerData.setColumnAttribute(new ColumnAttribute("min_tn_qty", "n"));
        lowerData.setColumnAttribute(new ColumnAttribute("total_mtrl_mn_qty", "n"));
        lowerData.setColumnAttribute(new ColumnAttribute("total_mtrl_mn_qty_t", "n"));
        lowerData.setColumnAttribute(new ColumnAttribute("gy_tag", "li"));

        lowerData.forEach(row -> {
            // need_qty from the low-stock data becomes the replenishment quantity.
            row.setObject("mn_qty", row.getObject("need_qty"));

            // sku_code is cleared only when bs_mtrl is found and has is_use_sku "n". A null lookup
            // result leaves sku_code unchanged.
            DataRow checkMtrlRow = checkHelper.checkData("bs_mtrl", row, 0L);
            if (checkMtrlRow != null && "n".equals(checkMtrlRow.getString("is_use_sku"))) {
                row.setNull("sku_code");
            }

            DataRow countRow = getMinMnQtyBySelectRow(row);
            row.setNumeric("first_loc_mn_qty", countRow.getNumeric("first_loc_mn_qty"));

        });

        // Receives the unprefixed request and the enriched table, after each row has its mn_qty
        // and first_loc_mn_qty.
        wmsGetMtrlMpTableDataApi(tableParams, lowerData);

        return lowerData;
    }

    @Override
    public Integer getMtrlMpTableSrc() {
        return 7;
    }

    @Override
    public void checkStepSelectMoCode(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code"}, 3L);

        if (params.notExistsOrIsEmpty("show_mtrl_mp_stat")) {
            // Joins the array to "0,1,3".
            params.setString("show_mtrl_mp_stat", StringUtils.join(new Integer[]{0, 1, 3}, ","));
        }
        if (params.notExistsOrIsEmpty("ob_rute")) {
            params.setString("ob_rute", "mtrl_code");
        }
        if (params.notExistsOrIsEmpty("is_rework_mp")) {
            params.setString("is_rework_mp", "n");
        }

        if (params.existsAndNotEmpty("phase_code")) {
            DataRow bsPhaseRow = checkHelper.checkData("bs_phase", params, 521L);
            params.setInt("cal_res_type", bsPhaseRow.getInt("cal_res_type"));
            params.setInt("phase_type", bsPhaseRow.getInt("phase_type"));
        }

        if (params.existsAndNotEmpty("pl_code")) {
            checkStepSelectMoCodeForPl(params);
        }

        if (params.existsAndNotEmpty("mo_code")) {
            DataRow bsMoRow = checkStepSelectMoCodeForMo(params);
            setMoAttrToParams(params, bsMoRow);
        }

        if (params.existsAndNotEmpty("wp_code")) {
            long checkTypeLong = 16777225L;
            if (isCalResTypeWu(params)) {
                // When isCalResTypeWu is true, an extra bit is added to the check flags for bs_wp.
                checkTypeLong |= 0x2000000L;
            }
            checkHelper.checkData("bs_wp", params, checkTypeLong);
        }

        if (params.existsAndNotEmpty("store_code")) {
            long checkType = 328201L;
            // mn_code is set to mo_code before the bs_store check. When mo_code is present, the
            // flags also gain the 0x200000 bit.
            if (params.existsAndNotEmpty("mo_code")) {
                checkType |= 0x200000L;
            }
            params.setString("mn_code", params.getString("mo_code"));
            checkHelper.checkData("bs_store", params, checkType);
        }

        if (params.existsAndNotEmpty("storesub_code")) {
            checkHelper.checkData("bs_storesub", params, 9L);
        }

        checkStepSelectMoCodeAfter(params);
    }

    @Override
    protected void throwMoMpMnMtrlDtTableNullException(DataRow params) {
        String moCode = getStringOrDefaultBlank(params, "mo_code");
        String wpCode = getStringOrDefaultBlank(params, "wp_code");

        String errorMsg = messageHelper.get("wms.msg.0050");
        if (params.existsAndNotEmpty("mo_code")) {
            if (params.existsAndNotEmpty("wp_code")) {
                errorMsg = messageHelper.getAsFormat("wms.msg.1312", moCode, wpCode);
            } else {
                errorMsg = messageHelper.getAsFormat("wms.msg.0585", moCode);
            }
        }
        throw new BusinessException(errorMsg);

    }

    /**
     * first_loc_mn_qty is dosage × batch product times × std_cy, rounded up to the precision of
     * ColumnDescDef.INT. Stat way 1 takes si_dosage from the row. Stat way 2 takes the main dosage
     * from bs_mn_mtrl, or 1 when none is found. Any other stat way gives zero. Example: dosage
     * 0.5, times 3, std_cy 1.5 gives 2.25, which becomes 3 at scale 0. With total_mtrl_mn_qty 2
     * the result is capped to 2.
     */
    public DataRow getMinMnQtyBySelectRow(DataRow dataRow) {
        BigDecimal minTnQty = BigDecimal.ZERO;
        BigDecimal batchProductTimes = wmsStrategyService.getPhasePrmMoBatchMpProductTimesStrategy(dataRow);
        int statWay = wmsStrategyService.getPhasePrmCanPasterTimeStatWayStrategy(dataRow);
        BigDecimal stdCy = dataRow.getNumeric("std_cy");
        // Parsed for every stat way, so si_dosage must be a numeric string. A null or empty value
        // makes the BigDecimal constructor throw.
        BigDecimal siDosage = new BigDecimal(dataRow.getString("si_dosage"));
        if (1 == statWay) {
            minTnQty = NumberUtils.multiply(NumberUtils.multiply(siDosage, batchProductTimes), stdCy).setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.UP);
        }
        if (2 == statWay) {
            DataRow queryMnMtrlParams = BsUtils.deepCopyColumnValueRow(dataRow, "org_code", "main_code");
            queryMnMtrlParams.setString("mn_code", dataRow.getString("mo_code"));
            queryMnMtrlParams.setString("is_main", "y");

            String querySql = " select dosage from bs_mn_mtrl \nwhere org_code =:org_code \nand mn_code =:mn_code \nand main_code =:main_code \nand is_main = 'y' \n";
            DataRow dosageRow = masterDaoHelper.selectOne(querySql, queryMnMtrlParams);
            BigDecimal dosage = BigDecimal.ONE;
            if (dosageRow != null && dosageRow.existsAndNotEmpty("dosage")) {
                dosage = dosageRow.getNumeric("dosage");
            }

            minTnQty = NumberUtils.multiply(NumberUtils.multiply(dosage, batchProductTimes), stdCy).setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.UP);
        }
        BigDecimal totalMnQty = dataRow.getNumeric("total_mtrl_mn_qty");
        // The cap keeps the quantity for the first location from exceeding the material's total
        // replenishment quantity.
        if (NumberUtils.greater(minTnQty, totalMnQty)) {
            minTnQty = totalMnQty;
        }
        DataRow result = DataRowImpl.create();
        result.setNumeric("first_loc_mn_qty", minTnQty);
        return result;
    }
}
