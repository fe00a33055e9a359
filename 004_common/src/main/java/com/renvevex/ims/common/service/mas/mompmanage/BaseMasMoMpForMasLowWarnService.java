/*
 * Serves the production material-picking screen from low-stock warning data for MAS, building on
 * BaseMasMoMpForMasByLpnService. The list path runs checkStepSelectMoCode, which validates and
 * defaults the request row, then getMpMnMtrlDtTableForMasLowWarnMp, which turns
 * wmsStoreLowerForMes output into material rows with a first-location quantity from
 * getMinMnQtyBySelectRow; getMpMnMtrlDtTable then filters, sorts and caps those rows. The scan
 * path, checkStepScanAndBlind, resolves the scanned stock row, loads candidate allocation rows
 * with getMtrlDtForBlind, filters them by SKU and orders them in getFinalBlindList. The steps read
 * and write one shared params row, and isMgTypeForLpn switches between LPN and non-LPN behaviour.
 */
package com.renvevex.ims.common.service.mas.mompmanage;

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
 * 库存预警生产:领料
 *
 */
public class BaseMasMoMpForMasLowWarnService  extends BaseMasMoMpForMasByLpnService {

    @Autowired
    private MasStoreLowWarnService masStoreLowWarnService;

    /**
     * 领料主页面->物料列表数据供MAS系统调用
     *
     * @param params <br>必填:org_code phase_code mo_code
     * @return
     */
    @SuppressWarnings("unchecked")
    public DataTable getMpMnMtrlDtTableForThird(DataRow params) {
        // org_code, phase_code and mo_code must all be present.
        checkHelper.checkParams(params, new String[] {"org_code", "phase_code", "mo_code"}, 3L);

        // Work on a copy so the defaults and lookups written by checkStepSelectMoCode do not leak
        // back into the caller's row.
        DataRow tableParams = DataRowImpl.create();
        tableParams.addAll(params);
        if (tableParams.notExistsOrIsEmpty("show_mtrl_mp_stat")) {
            tableParams.setString("show_mtrl_mp_stat", StringUtils.join(
                    new Integer[] {Integer.valueOf(0), Integer.valueOf(1), Integer.valueOf(3)},
                    ","));
        }
        setSelectTableThirdAttr(tableParams);
        // Validation runs before the query and fills tableParams with phase, MO and default values
        // that the list query then reads.
        checkStepSelectMoCode(tableParams);
        return getMpMnMtrlDtTableForMasLowWarnMp(tableParams);
    }

    @Override
    protected void checkStepSelectMoCodeAfter(DataRow params) {
        // Each default applies only when the key is absent or null, so values the caller supplies
        // are kept.
        if (params.notExistsOrIsNull("opt_src_type")) {
            params.setInt("opt_src_type", 24);
        }
        if (params.notExistsOrIsNull("evt_code")) {
            params.setString("evt_code", "EVT_WMS00029");
        }

        // Uses notExists rather than an emptiness test: a caller who passes an empty form_mo_code
        // keeps it empty, and later steps then take the unrestricted, cross-MO path instead of
        // limiting to mo_code.
        if (params.notExists("form_mo_code")) {
            params.setObject("form_mo_code", params.getObject("mo_code"));
        }
    }

    /**
     * 扫描领用和勾选
     */
    @Override
    @SuppressWarnings("unchecked")
    public void checkStepScanAndBlind(DataRow params) {
        // 业务参数：mo_code wp_code dev_code bs_lpn_stock_table
        if (params.existsAndNotEmpty("mo_code")) {
            // The MO is validated only when one is given; the scan can also run without an MO.
            checkHelper.checkData("bs_mo", params, 14337L);
        }
        // The list is placed in params before it is filled, so anything holding params sees the
        // same list as rows are added.
        List<DataRow> blindList = new ArrayList<>();
        params.setObject("blind_list", blindList);
        DataRow selMpMtrlTableRow = getSelectTableRow(params);
        params.setString("main_code", selMpMtrlTableRow.getString("main_code"));

        // For LPN-managed material the first stock row supplies lpn_id only when scan_lpn_type is
        // 2. Non-LPN material always takes lpn_id and mtrl_code from it, so bs_lpn_stock_table
        // must then have at least one row.
        if (isMgTypeForLpn()) {
            if (params.existsAndNotNull("scan_lpn_type")
                    && 2 == params.getInt("scan_lpn_type")) {
                DataRow selectRow = params.getObject("bs_lpn_stock_table", DataTable.class).get(0);
                params.setString("lpn_id", selectRow.getString("lpn_id"));
            }
        } else {// 非lpn物料管理类型
            DataRow selectRow = params.getObject("bs_lpn_stock_table", DataTable.class).get(0);
            params.setString("lpn_id", selectRow.getString("lpn_id"));
            params.setString("mtrl_code", selectRow.getString("mtrl_code"));
        }
        DataRow blindParams = checkStepScanAndBlindBase(params);
        // A null from the base check ends the scan with no list built.
        if (blindParams == null) {// 基础校验未返回勾选参数时直接结束
            return;
        }
        // The stock row chosen by the base check replaces the lpn_id and mtrl_code set above.
        DataRow lpnStockRow = blindParams.getObject("lpn_stock_row", DataRow.class);
        params.setString("lpn_id", lpnStockRow.getString("lpn_id"));
        params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
        DataTable dataTable = getMtrlDtForBlind(params, blindParams);

        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
        // SKU matching applies only when no form_mo_code restricts the MO and the material uses
        // SKUs; otherwise every candidate row is accepted.
        if (params.notExistsOrIsEmpty("form_mo_code")
                && "y".equals(bsMtrlRow.getString("is_use_sku"))) {
            int skuControlModel = wmsStrategyService.getPhasePrmMtrlMnOptsSkuControlModelStrategy(params, null, null);
            // Caches one verdict per (to SKU, from SKU) pair, so bsGetDiffSkuValue runs once per
            // distinct pair: "y" when it returned no rows, "n" otherwise.
            DataRow existsRow = CaseSensitiveDataRowImpl.create();
            for (DataRowImpl row : (List<DataRowImpl>) (List<?>) dataTable.getRows()) {
                DataRow inParams = DataRowImpl.create();
                inParams.setString("aorg_code", params.getString("org_code"));
                inParams.setString("amtrl_code", params.getString("mtrl_code"));
                inParams.setString("afm_sku_code", lpnStockRow.getString("sku_code"));
                inParams.setString("ato_sku_code", row.getString("sku_code"));
                String key = getKey(inParams, new String[] {"ato_sku_code", "afm_sku_code"});
                if (existsRow.exists(key)) {
                    if ("y".equals(existsRow.getString(key))) {
                        blindList.add(row);
                    } else if (2 == skuControlModel
                            && row.notExistsOrIsEmpty("sku_code")) {
                        blindList.add(row);
                    }
                } else {
                    DataTable skuDataTable = bsService.bsGetDiffSkuValue(inParams);
                    if (skuDataTable.isEmpty()) {
                        blindList.add(row);
                        existsRow.setString(key, "y");
                    } else {
                        existsRow.setString(key, "n");
                        if (2 == skuControlModel
                                && row.notExistsOrIsEmpty("sku_code")) {
                            blindList.add(row);
                        }
                    }
                }
            }
        } else {
            blindList.addAll(dataTable.getRows());
        }
        // The error message is picked by precedence: a generic material message, replaced by
        // SKU-specific text when the material uses SKUs, and replaced again by LPN-specific
        // variants when the material is LPN-managed.
        String blindErrorMsg = messageHelper.getAsFormat("wms.msg.1259", lpnStockRow.getString("mtrl_code"));
        if ("y".equals(bsMtrlRow.getString("is_use_sku"))) {
            if (lpnStockRow.notExistsOrIsEmpty("sku_code")) {
                if (params.existsAndNotEmpty("scan_lpn_type")) {
                    // Copies the scan type and scanned value onto the stock row before it is
                    // passed to getLpnOrMtrlOrLotnoColumnDesc and getLpnOrMtrlOrLotno.
                    lpnStockRow.setInt("scan_lpn_type", params.getInt("scan_lpn_type"));
                    lpnStockRow.setString("scan_lpn", params.getString("scan_lpn"));
                }
                blindErrorMsg = messageHelper.getAsFormat("wms.msg.0910", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow),
                        getLpnOrMtrlOrLotno(lpnStockRow));
            } else {
                blindErrorMsg = messageHelper.getAsFormat("wms.msg.1338", lpnStockRow.getString("mtrl_code"),
                        lpnStockRow.getString("sku_code"));
            }
        }
        if (isMgTypeForLpn()) {
            blindErrorMsg = messageHelper.getAsFormat("wms.msg.1221", lpnStockRow.getString("lpn"),
                    lpnStockRow.getString("mtrl_code"));
            if ("y".equals(bsMtrlRow.getString("is_use_sku"))) {
                if (lpnStockRow.notExistsOrIsEmpty("sku_code")) {
                    if (params.existsAndNotEmpty("scan_lpn_type")) {
                        lpnStockRow.setInt("scan_lpn_type", params.getInt("scan_lpn_type"));
                        lpnStockRow.setString("scan_lpn", params.getString("scan_lpn"));
                    }
                    blindErrorMsg = messageHelper.getAsFormat("wms.msg.0910",
                            getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow));
                } else {
                    blindErrorMsg = messageHelper.getAsFormat("wms.msg.0772", lpnStockRow.getString("lpn"),
                            lpnStockRow.getString("mtrl_code"), lpnStockRow.getString("sku_code"));
                }
            }
        }
        // Fails only after the message is built, so the exception names the SKU or LPN that had no
        // usable candidate.
        if (blindList.isEmpty()) {// 不存在数据，无法领用参数
            throw new BusinessException(blindErrorMsg);
        }
        // Kept in params for the later steps.
        params.setString("blind_error_msg", blindErrorMsg);

        // getFinalBlindList can add a lock-queue row or a preferred row after filtering, and
        // checkMnMtrlExists then checks the material against the stock row.
        getFinalBlindList(params, blindParams, blindList);
        checkMnMtrlExists(params, lpnStockRow);
    }

    @Override
    protected DataTable getMtrlDtForBlind(DataRow params, DataRow blindParams) {
        // Sets lpn_id and mtrl_code in params again, because the query binds :mtrl_code from
        // params.
        DataRow lpnStockRow = blindParams.getObject("lpn_stock_row", DataRow.class);
        params.setString("lpn_id", lpnStockRow.getString("lpn_id"));
        params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));

        StringBuilder query = new StringBuilder();
        // tmp_wu collects the distinct work units scheduled for each MO and work process, ignoring
        // cancelled schedules.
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
        // A left join keeps allocation rows that have no schedule; their wu_code is null.
        query.append(
                "left join tmp_wu on bs_mo_mtrlloc.wp_code=tmp_wu.wp_code and bs_mo_mtrlloc.mo_code=tmp_wu.mo_code\n");
        query.append("where bs_mo_mtrlloc.org_code=:org_code and bs_mo_mtrlloc.mtrl_code=:mtrl_code \n");
        // With form_mo_code set, only that MO's allocations are used. Otherwise any MO that passes
        // the status, process-check and phase-type conditions below qualifies.
        if (params.existsAndNotEmpty("form_mo_code")) {
            query.append(" and bs_mo_mtrlloc.mo_code=:form_mo_code");
        } else {
            query.append("and exists (select 1 from bs_mo a  \n");
            query.append("inner join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code \n");
            query.append("where a.org_code =:org_code and a.mo_code = bs_mo_mtrlloc.mo_code and a.mo_stat in (2, 3) and a.is_prochk = 'y' \n");
            query.append("and a.mo_mp_stat in (1, 2) and c.phase_type = 5 ) \n");
        }

        DataTable dataTable = masterDaoHelper.select(query.toString(), params);
        // No candidates is an error, with a message that depends on the material management type
        // and on whether mo_code was given.
        if (dataTable.isEmpty()) {
            String errorMsg = "";
            if (isMgTypeForLpn()) {
                errorMsg = messageHelper.getAsFormat("wms.msg.1220", lpnStockRow.getString("lpn"),
                        lpnStockRow.getString("mtrl_code"), params.getString("mo_code"));
                if (params.existsAndNotEmpty("mo_code")) {
                    errorMsg = messageHelper.getAsFormat("wms.msg.1220", lpnStockRow.getString("lpn"),
                            lpnStockRow.getString("mtrl_code"), params.getString("mo_code"));
                }
            } else {
                errorMsg = messageHelper.getAsFormat("wms.msg.0887",
                        checkHelper.getColumnNameAndValue(lpnStockRow, "mtrl_code"));
                if (params.existsAndNotEmpty("mo_code")) {
                    errorMsg = messageHelper.getAsFormat("wms.msg.0414", lpnStockRow.getString("mtrl_code"),
                            params.getString("mo_code"));
                }
            }
            throw new BusinessException(errorMsg);
        }

        return dataTable;
    }

    /**
     * 获取最终用于呈现的勾选列表<br>
     * 1.lpn锁定队列的关联单号与mo_code一致时,按锁定队列加入勾选行 <br>
     * 2.否则将与当前选中行匹配的行加到列表首位 <br>
     *
     * @param params
     * @param blindParams
     * @param blindList
     */
    @Override
    protected void getFinalBlindList(DataRow params, DataRow blindParams, List<DataRow> blindList) {
        DataRow lpnStockRow = blindParams.getObject("lpn_stock_row", DataRow.class);
        // The LPN's locked queue entry wins only when its ref_code equals mo_code. The lock row
        // built from it carries the queue's main, device, work process and work unit codes and
        // goes at the end of the list.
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
            // The key defaults to the selected table row's location and material fields. Without
            // form_mo_code it narrows to MO plus the scanned material, because cross-MO rows may
            // sit at other locations.
            selRow.addAll(getSelectTableRow(params));
            String[] keyArrTemp = new String[] {"dev_code", "sub_code", "pos_code", "main_code", "mtrl_code"};
            if (params.notExistsOrIsEmpty("form_mo_code")) {
                selRow.setObject("mtrl_code", lpnStockRow.getString("mtrl_code"));
                keyArrTemp = new String[] {"mo_code", "mtrl_code"};
            }
            String[] keyArr = keyArrTemp;
            String selectKey = getKey(selRow, keyArr);
            // Any row whose key matches is taken; if several match, which one is taken is not
            // fixed.
            DataRow oneRow = blindList.stream().filter(row -> {
                String thisKey = getKey(row, keyArr);
                return StringUtils.equals(selectKey, thisKey);
            }).findAny().orElse(null);
            if (oneRow != null) {
                // Inserts the match at index 0 without removing it, so the list then holds it
                // first and also at its earlier position.
                blindList.add(0, oneRow);
            }
        }
    }

    /**
     * 领料主页面->物料列表数据
     *
     * @param params
     * @return
     */
    @Override
    @SuppressWarnings("unchecked")
    public DataTable getMpMnMtrlDtTable(DataRow params) {
        DataRow tableParams = DataRowImpl.create();
        tableParams.addAll(params);
        DataTable result = getMpMnMtrlDtTableForMasLowWarnMp(tableParams);
        // An empty permission set means no production-line restriction.
        Set<String> plPowerSet = getUserPlPowerSet(params);
        boolean filterByWpCode = params.existsAndNotEmpty("wp_code");
        // The production-line permission filter applies only when neither pl_code nor mo_code
        // narrows the request. Rows with no pl_code or with "-" always pass.
        boolean filterByPlCode = params.notExistsOrIsEmpty("pl_code") && params.notExistsOrIsEmpty("mo_code");
        Collection<DataRowImpl> filterList = result.subRows((row) -> {
            if (filterByWpCode) {// 工艺路线
                String devCode = row.getString("wp_code");
                if (!StringUtils.equals(devCode, params.getString("wp_code"))) {
                    return false;
                }
            }
            if (filterByPlCode && row.existsAndNotEmpty("pl_code") && !"-".equals(row.getString("pl_code")) && !plPowerSet.isEmpty() && !plPowerSet.contains(row.getString("pl_code"))) {
                return false;
            }

            // mg_type 1 marks LPN-managed material, so LPN mode keeps only type 1 and non-LPN mode
            // keeps every other type.
            int mtrlMgType = row.getInt("mg_type");// 物料管理类型
            if (isMgTypeForLpn()) {// lpn物料
                return mtrlMgType == 1;
            } else {// 非lpn物料
                return mtrlMgType != 1;
            }
        });

        if (CollectionUtils.isEmpty(filterList)) {
            throwMoMpMnMtrlDtTableNullException(params);
        }

        Collection<DataRowImpl> resultList = orderByResultList(params, filterList);
        // Stream sorting of an ordered list is stable, so rows with equal lower_tag keep the order
        // orderByResultList gave them, with the highest lower_tag first.
        List<DataRowImpl> subList = resultList.stream().sorted(Comparator.comparing((row) -> row.getNumeric("lower_tag"), Comparator.reverseOrder())).collect(Collectors.toList());
        // Without form_mo_code the list is capped at the first 50 rows after sorting; a single-MO
        // request returns every row.
        if (params.notExistsOrIsEmpty("form_mo_code") && subList.size() > 50) {
            subList = subList.subList(0, 50);
        }
        // The original table object is reused, so its column attributes are kept while its rows
        // are replaced.
        result.clearRows();
        result.addRows(subList);
        return result;
    }

	/**
	 * 领料主页面->物料列表数据
	 *
	 * @param tableParams
	 * @return
	 */
	protected DataTable getMpMnMtrlDtTableForMasLowWarnMp(DataRow tableParams) {
		// The low-stock query takes a-prefixed keys (aorg_code, amo_code, aphase_codes,
		// apl_codes); phase and line filters go in as one-element lists.
		DataRow queryParams = BsUtils.addColumnCodePrefixA(tableParams, new String[]{"org_code"});
        // Defaults to "n" and becomes "y" only when ob_rute is storeloc_code.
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
		DataRow result =  masStoreLowWarnService.wmsStoreLowerForMes(queryParams);
		DataTable lowerData = result.getObject("store_lower_data", DataTable.class);

		// Column attributes are declared before rows are filled, including for mn_qty and
		// first_loc_mn_qty values written below.
		lowerData.setColumnAttribute(new ColumnAttribute("mn_qty", "n"));
        lowerData.setColumnAttribute(new ColumnAttribute("min_tn_qty", "n"));
        lowerData.setColumnAttribute(new ColumnAttribute("total_mtrl_mn_qty", "n"));
        lowerData.setColumnAttribute(new ColumnAttribute("total_mtrl_mn_qty_t", "n"));
		lowerData.setColumnAttribute(new ColumnAttribute("gy_tag", "li"));

        lowerData.forEach(row->{
            // The warning's need_qty becomes the quantity to pick.
            row.setObject("mn_qty", row.getObject("need_qty"));
            // checkData with type 0 may return null; sku_code is cleared only for a known material
            // that does not use SKUs.
            DataRow checkMtrlRow = checkHelper.checkData("bs_mtrl", row, 0L);
            if (checkMtrlRow != null && "n".equals(checkMtrlRow.getString("is_use_sku"))) {
                row.setNull("sku_code");
            }
            // Each row makes its own strategy lookups and, when the stat way is 2, its own
            // database query, so cost grows with the number of rows.
            DataRow countRow = getMinMnQtyBySelectRow(row);
            row.setNumeric("first_loc_mn_qty", countRow.getNumeric("first_loc_mn_qty"));
        });
		return lowerData;
	}

    /**
     * 检查并选择生产订单
     *
     * @param params
     *            <br>
     *            业务参数:phase_code pl_code mo_code wp_code store_code storesub_code ob_rute
     *            show_mtrl_mp_stat is_rework_mp<br>
     */
    @Override
    public void checkStepSelectMoCode(DataRow params) {
        // Only org_code is required; every other field is checked only when present.
        checkHelper.checkParams(params, new String[] {"org_code"}, 3L);

        // Default material pick states are "0,1,3", the comma-joined form of the three integers.
        if (params.notExistsOrIsEmpty("show_mtrl_mp_stat")) {
            params.setString("show_mtrl_mp_stat", StringUtils.join(
                    new Integer[] {Integer.valueOf(0), Integer.valueOf(1), Integer.valueOf(3)},
                    ","));
        }
        if (params.notExistsOrIsEmpty("ob_rute")) {
            params.setString("ob_rute", "mtrl_code");
        }
        if (params.notExistsOrIsEmpty("is_rework_mp")) {
            params.setString("is_rework_mp", "n");
        }

        // The phase's resource calculation type and phase type are copied into params;
        // isCalResTypeWu and the checks below read them.
        if (params.existsAndNotEmpty("phase_code")) {
            DataRow bsPhaseRow = checkHelper.checkData("bs_phase", params, 16393L);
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
        // When the phase calculates by work unit, one extra check flag is ORed into the work
        // process check mask.
        if (params.existsAndNotEmpty("wp_code")) {
            long checkTypeLong = 16777225L;
            if (isCalResTypeWu(params)) {// 派工单
                checkTypeLong |= 0x2000000L;
            }
            checkHelper.checkData("bs_wp", params, checkTypeLong);
        }
        // An extra store check flag is added only when an MO is given; mn_code is copied from
        // mo_code first, and is null when no MO was passed.
        if (params.existsAndNotEmpty("store_code")) {
            long checkType = 328201L;
            if (params.existsAndNotEmpty("mo_code")) {
                checkType |= 0x200000L;
            }
            params.setString("mn_code", params.getString("mo_code"));
            checkHelper.checkData("bs_store", params, checkType);
        }
        if (params.existsAndNotEmpty("storesub_code")) {
            checkHelper.checkData("bs_storesub", params, 9L);
        }
        // The hook runs last, so its defaults never replace values set by the checks above.
        checkStepSelectMoCodeAfter(params);
    }

    @Override
    protected void throwMoMpMnMtrlDtTableNullException(DataRow params) {
        String moCode = getStringOrDefaultBlank(params, "mo_code");
        String wpCode = getStringOrDefaultBlank(params, "wp_code");
        // Message choice: MO and work process give a message naming both, MO alone names the MO,
        // and anything else, including a work process without an MO, keeps the generic no-match
        // text.
        String errorMsg = messageHelper.get("common.no.match.condition.data");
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
     * Computes the first-location pick quantity as dosage × batch product times × std_cy, rounded
     * up to the INT column scale and capped at total_mtrl_mn_qty. For example, dosage 2, times 3
     * and std_cy 4 give 24, which a total of 20 caps to 20. Any stat way other than 1 or 2 gives
     * 0.
     */
    public DataRow getMinMnQtyBySelectRow(DataRow dataRow){
        BigDecimal minTnQty = BigDecimal.ZERO;
        BigDecimal mpProductTimes = wmsStrategyService.getPhasePrmMoBatchMpProductTimesStrategy(dataRow);
        int statWay = wmsStrategyService.getPhasePrmCanPasterTimeStatWayStrategy(dataRow);
        BigDecimal stdCy = dataRow.getNumeric("std_cy");
        // si_dosage is parsed on every call, so it must be a numeric string even when stat way 2
        // ignores it.
        BigDecimal siDosage = new BigDecimal(dataRow.getString("si_dosage"));
        if (1 == statWay) {
            minTnQty = NumberUtils.multiply(NumberUtils.multiply(siDosage, mpProductTimes), stdCy).setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.UP);
        }

        // Stat way 2 takes the dosage of the main-material row of this MO and main_code, and falls
        // back to 1 when there is no row or no value.
        if (2 == statWay) {
            DataRow queryMnMtrlParams = BsUtils.deepCopyColumnValueRow(dataRow, new String[] { "org_code", "main_code" });
            queryMnMtrlParams.setString("mn_code", dataRow.getString("mo_code"));
            queryMnMtrlParams.setString("is_main", "y");
            String querySql = " select dosage from bs_mn_mtrl \n" +
                    "where org_code =:org_code \n" +
                    "and mn_code =:mn_code \n" +
                    "and main_code =:main_code \n" +
                    "and is_main = 'y' \n";
            DataRow dosageRow = masterDaoHelper.selectOne(querySql, queryMnMtrlParams);
            BigDecimal dosage = BigDecimal.ONE;
            if (dosageRow != null && dosageRow.existsAndNotEmpty("dosage")) {
                dosage = dosageRow.getNumeric("dosage");
            }
            minTnQty = NumberUtils.multiply(NumberUtils.multiply(dosage, mpProductTimes), stdCy).setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.UP);
        }

        BigDecimal totalMnQty = dataRow.getNumeric("total_mtrl_mn_qty");
        if(NumberUtils.greater(minTnQty,totalMnQty)){
            minTnQty = totalMnQty;
        }

        DataRow result = DataRowImpl.create();
        result.setNumeric("first_loc_mn_qty", minTnQty);

        return result;
    }
}
