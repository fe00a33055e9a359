/*
 * Checks and saves material issue against a manufacturing order, either by LPN or by material
 * code. Each check method fills defaults into the caller's row and copies it into a new DataRow.
 * It then runs that copy through the matching helper service's step checks in a fixed order,
 * building the one-row tables those steps read, and returns the enriched row. Each save method
 * checks required keys and sets the event code, adds MES-specific checks when is_mes is "y", and
 * passes the row to the helper's save. saveRcv passes straight to the common MO receive.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 领用操作公共Service
 */
public class WmsUniversalMpSaveService extends BaseService {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private WmsMoMpForUniversalFirstByLpnService wmsMoMpForUniversalFirstByLpnService;

    @Autowired
    private WmsMoMpForUniversalFirstByMtrlService wmsMoMpForUniversalFirstByMtrlService;

    @Autowired
    private WmsMoCommonService wmsMoCommonService;

    /**
     * 保存前检查（按LPN）
     */
    public DataRow checkByLpnForThird(DataRow checkParams) {
        logger.debug("参数checkParams：{}", CoreUtils.objectToJson(checkParams));

        // All of these keys must pass the check at level 3 before anything else runs; lpn and
        // lpn_id are both required here, unlike the by-material variant.
        checkHelper.checkParams(checkParams, new String[]{
                "org_code", "phase_code", "mo_code",
                "lpn", "lpn_id", "mtrl_code", "main_code",
                "sel_wp_code", "sel_dev_code", "sel_wu_code",
                "is_skip_over",
                "is_check_fifo",
                "is_check_bulk",
                "is_check_msd",
                "is_check_ts_lock"
        }, 3);

        // The caller's is_skip_over "y" is turned into over_flag "y" and removed. not_allow_split
        // is then forced to "y" only if the caller did not send the key, so an explicit value,
        // even "n", is kept.
        if ("y".equals(checkParams.getString("is_skip_over"))) {
            checkParams.remove("is_skip_over");
            checkParams.setString("over_flag", "y");
            if (checkParams.notExists("not_allow_split")) {
                checkParams.setString("not_allow_split", "y");
            }
        }

        // These defaults are written into the caller's row itself, before the copy: the user store
        // power and LPN lock type checks are on unless given, and skipping the receipt check is
        // off unless given.
        checkParams.setString("is_check_user_store_power", DataRowUtils.getStringOrDef(checkParams, "is_check_user_store_power", "y"));
        checkParams.setString("is_check_lpn_lock_type", DataRowUtils.getStringOrDef(checkParams, "is_check_lpn_lock_type", "y"));
        checkParams.setString("is_skip_rec_check", DataRowUtils.getStringOrDef(checkParams, "is_skip_rec_check", "n"));

        // 创建全新参数对象，避免没必要的参数影响
        DataRow params = DataRowImpl.create();
        // The copy carries every caller key; lpn_qrcode mirrors lpn, and the routing and rework
        // flags are fixed whatever the caller sent.
        params.addAll(checkParams);
        params.setString("lpn_qrcode", params.getString("lpn"));
        params.setString("ob_rute", "mtrl_code");
        params.setString("is_rework_mp", "n");

        //========(1) 选择MO ===========================================================================================
        wmsMoMpForUniversalFirstByLpnService.checkStepSelectMoCode(params);

        //========(2) 选择掉料表 ======================================================================================
        DataTable mtrlDataTable = new DataTable();

        // Builds the single material-table row from the selected work point, device and work unit
        // (the sel_ keys lose their prefix); sub_code and pos_code are fixed to "-".
        DataRowImpl selRow = new DataRowImpl();
        selRow.setString("org_code", params.getString("org_code"));
        selRow.setString("mo_code", params.getString("mo_code"));
        selRow.setString("mtrl_code", params.getString("mtrl_code"));
        selRow.setString("main_code", params.getString("main_code"));
        selRow.setString("wp_code", params.getString("sel_wp_code"));
        selRow.setString("dev_code", params.getString("sel_dev_code"));
        selRow.setString("wu_code", params.getString("sel_wu_code"));
        selRow.setString("sub_code", "-");
        selRow.setString("pos_code", "-");

        // Only org_code, mo_code, main_code, wp_code and dev_code narrow the lookup, so mtrl_code
        // and wu_code on selRow do not affect which location row is found.
        DataRow locRow = getMainMoMtrllocData(selRow);
        if (locRow != null) {
            // Merges dosage, pos_type, fbl_cmp and sku_code from the location row into the table
            // row.
            selRow.addAll(locRow);

            // When the material does not use SKUs, the table row's sku_code is cleared, but
            // sel_sku_code below is still taken from the location row.
            DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1);
            if ("n".equals(bsMtrlRow.getString("is_use_sku"))) {
                selRow.setNull("sku_code");
            }

            params.setString("sel_sku_code", locRow.getString("sku_code"));
            mtrlDataTable.add(selRow);
        } else {
            // No matching location row stops the check with message wms.msg.0414, formatted with
            // the material code and MO code.
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0414", selRow.getString("mtrl_code"), selRow.getString("mo_code")));
        }

        // The step reads the one-row table under this key.
        params.setObject("wms_mn_mtrl_dt_table", mtrlDataTable);
        wmsMoMpForUniversalFirstByLpnService.checkStepSelectMtrlTable(params);

        //========(3) 扫描LPN=============================================================================================
        if (params.existsAndNotEmpty("new_lpn")) {
            // new_lpn_qrcode is set only when new_lpn is present and non-empty; otherwise any
            // value the caller sent is left as is.
            params.setString("new_lpn_qrcode", params.getString("new_lpn"));
        }

        // The later branch depends on scan_lpn_type, which is read from params after this step.
        wmsMoMpForUniversalFirstByLpnService.checkStepScanLpn(params);

        //========(6) 扫描信息（LPN类） ================================================================================
        if (2 == params.getInt("scan_lpn_type")) { // 2.LPN
            // This block runs only when scan_lpn_type is 2; for any other type the row is returned
            // after the scan step.
            params.setString("select_lpn_id", params.getString("lpn_id"));

            if (params.notExistsOrIsEmpty("select_out_qty")) {
                // When no quantity is given, the whole stock quantity of the LPN from bs_lpn_stock
                // is issued, so a 25-unit LPN issues 25.
                DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1);
                params.setNumeric("select_out_qty", bsLpnStockRow.getNumeric("lpn_qty"));
            }

            if (params.notExists("pack_lpn_out_flag")) {
                // Defaults to "y" only when the key is absent; a present but empty value is kept.
                params.setString("pack_lpn_out_flag", "y");
            }

            wmsMoMpForUniversalFirstByLpnService.checkStepScanLpnCommon(params);
        }

        // The returned row is the copy, not the caller's row, and holds every key the steps added.
        return params;
    }

    /**
     * 保存（按LPN）
     */
    @MasterTransactional
    public void saveByLpnForThird(DataRow params) {
        // opt_src_type, is_update_mo and is_mes are required for both save paths.
        checkHelper.checkParams(params, new String[]{
                "opt_src_type", "is_update_mo", "is_mes"
        }, 3);

        // Event code defaults to EVT_WMS00030; a non-empty aevt_code replaces it.
        params.setString("evt_code", "EVT_WMS00030");
        if (params.existsAndNotEmpty("aevt_code")) {
            params.setString("evt_code", params.getString("aevt_code"));
        }

        if ("y".equals(params.getString("is_mes"))) {
            checkHelper.checkParams(params, new String[]{
                    "mes_mn_out_way", "mes_is_rcv", "mes_old_mn_inc"
            }, 3);

            // A missing or empty mes_mp_stat_t becomes 0.
            if (params.notExistsOrIsEmpty("mes_mp_stat_t")) {
                params.setInt("mes_mp_stat_t", 0);
            }

            // A zero QC status removes the key so it is not passed on; any other value requires
            // who and when at level 3 and the QC code at level 1.
            if (0 == params.getInt("mes_out_qc_stat")) {
                params.remove("mes_out_qc_stat");
            } else {
                checkHelper.checkParams(params, new String[]{
                        "mes_out_qc_by", "mes_out_qc_date"
                }, 3);
                checkHelper.checkParams(params, new String[]{
                        "mes_out_qc_code"
                }, 1);
            }

            // Receiving by MES requires the receiver and receive date.
            if ("y".equals(params.getString("mes_is_rcv"))) {
                checkHelper.checkParams(params, new String[]{
                        "mes_rcv_by", "mes_rcv_date"
                }, 3);
            }
        }

        wmsMoMpForUniversalFirstByLpnService.saveByLpnForSeqLpn(params);
    }

    /**
     * Named parameters bind from moMtrllocRow; the callers treat a null result as "no location
     * row" and throw.
     */
    private DataRow getMainMoMtrllocData(DataRow moMtrllocRow) {
        StringBuilder query = new StringBuilder();
        query.append("select dosage,pos_type,fbl_cmp,sku_code\n");
        query.append("from bs_mo_mtrlloc\n");
        query.append("where org_code=:org_code and mo_code =:mo_code and main_code=:main_code\n");
        query.append("and wp_code=:wp_code and dev_code=:dev_code \n");

        return masterDaoHelper.selectOne(query.toString(), moMtrllocRow);
    }

    /**
     * 保存前检查（按料号）
     */
    public DataRow checkByMtrlForThird(DataRow checkParams) {
        // Same flow as checkByLpnForThird, but lpn is not required, select_out_qty must be sent,
        // and not_allow_split gets no default.
        logger.debug("参数checkParams：{}", CoreUtils.objectToJson(checkParams));

        checkHelper.checkParams(checkParams, new String[]{
                "org_code", "phase_code", "mo_code",
                "lpn_id", "mtrl_code", "main_code",
                "sel_wp_code", "sel_dev_code", "sel_wu_code",
                "is_skip_over",
                "is_check_fifo",
                "is_check_bulk",
                "is_check_msd",
                "is_check_ts_lock",
                "select_out_qty"
        }, 3);

        // Only over_flag is set here; not_allow_split is left as the caller sent it.
        if ("y".equals(checkParams.getString("is_skip_over"))) {
            checkParams.remove("is_skip_over");
            checkParams.setString("over_flag", "y");
        }

        checkParams.setString("is_check_user_store_power", DataRowUtils.getStringOrDef(checkParams, "is_check_user_store_power", "y"));
        checkParams.setString("is_check_lpn_lock_type", DataRowUtils.getStringOrDef(checkParams, "is_check_lpn_lock_type", "y"));
        checkParams.setString("is_skip_rec_check", DataRowUtils.getStringOrDef(checkParams, "is_skip_rec_check", "n"));

        // 创建全新参数对象，避免没必要的参数影响
        DataRow params = DataRowImpl.create();
        // No lpn_qrcode is derived here, since this path identifies stock by lpn_id.
        params.addAll(checkParams);
        params.setString("ob_rute", "mtrl_code");
        params.setString("is_rework_mp", "n");

        //========(1) 选择MO ===========================================================================================
        wmsMoMpForUniversalFirstByMtrlService.checkStepSelectMoCode(params);

        //========(2) 选择掉料表 ======================================================================================
        DataTable mtrlDataTable = new DataTable();

        // Same material-table row and location lookup as the LPN variant.
        DataRowImpl selRow = new DataRowImpl();
        selRow.setString("org_code", params.getString("org_code"));
        selRow.setString("mo_code", params.getString("mo_code"));
        selRow.setString("mtrl_code", params.getString("mtrl_code"));
        selRow.setString("main_code", params.getString("main_code"));
        selRow.setString("wp_code", params.getString("sel_wp_code"));
        selRow.setString("dev_code", params.getString("sel_dev_code"));
        selRow.setString("wu_code", params.getString("sel_wu_code"));
        selRow.setString("sub_code", "-");
        selRow.setString("pos_code", "-");

        DataRow locRow = getMainMoMtrllocData(selRow);
        if (locRow != null) {
            selRow.addAll(locRow);

            DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1);
            if ("n".equals(bsMtrlRow.getString("is_use_sku"))) {
                selRow.setNull("sku_code");
            }

            // As in the LPN variant, sel_sku_code comes from the location row even when the table
            // row's sku_code was cleared.
            params.setString("sel_sku_code", locRow.getString("sku_code"));
            mtrlDataTable.add(selRow);
        } else {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0414", selRow.getString("mtrl_code"), selRow.getString("mo_code")));
        }

        params.setObject("wms_mn_mtrl_dt_table", mtrlDataTable);
        wmsMoMpForUniversalFirstByMtrlService.checkStepSelectMtrlTable(params);

        //========(3) 选择料号信息 =======================================================================================
        params.setString("scan_code", params.getString("mtrl_code"));
        // The material code itself is used as the scanned code for the scan step.
        wmsMoMpForUniversalFirstByMtrlService.checkStepScanCode(params);

        //========(4) 选择LPN库存表 ===================================================================================
        DataTable lpnStockDataTable = new DataTable();
        // A one-row stock table ties the chosen lpn_id to the material for the stock-selection
        // step, which reads it under bs_lpn_stock_table.
        DataRowImpl lpnStockRow = new DataRowImpl();
        lpnStockRow.setString("mtrl_code", params.getString("mtrl_code"));
        lpnStockRow.setString("lpn_id", params.getString("lpn_id"));
        lpnStockDataTable.add(lpnStockRow);

        params.setObject("bs_lpn_stock_table", lpnStockDataTable);
        wmsMoMpForUniversalFirstByMtrlService.checkStepSelectLpnStockTable(params);

        //========(5) 输入信息 =======================================================================================
        wmsMoMpForUniversalFirstByMtrlService.checkStepScanSelectOutQty(params);

        // The caller's select_out_qty is used unchanged by the quantity step; no default is
        // applied here.
        return params;
    }

    /**
     * 保存（按料号）
     */
    @MasterTransactional
    public void saveByMtrlForThird(DataRow params) {
        // Same required keys, event code and MES checks as saveByLpnForThird, but the save goes to
        // the by-material helper.
        checkHelper.checkParams(params, new String[]{
                "opt_src_type", "is_update_mo", "is_mes"
        }, 3);

        params.setString("evt_code", "EVT_WMS00030");
        if (params.existsAndNotEmpty("aevt_code")) {
            params.setString("evt_code", params.getString("aevt_code"));
        }

        if ("y".equals(params.getString("is_mes"))) {
            checkHelper.checkParams(params, new String[]{
                    "mes_mn_out_way", "mes_is_rcv", "mes_old_mn_inc"
            }, 3);

            if (params.notExistsOrIsEmpty("mes_mp_stat_t")) {
                params.setInt("mes_mp_stat_t", 0);
            }

            if (0 == params.getInt("mes_out_qc_stat")) {
                params.remove("mes_out_qc_stat");
            } else {
                checkHelper.checkParams(params, new String[]{
                        "mes_out_qc_by", "mes_out_qc_date"
                }, 3);
                checkHelper.checkParams(params, new String[]{
                        "mes_out_qc_code"
                }, 1);
            }

            if ("y".equals(params.getString("mes_is_rcv"))) {
                checkHelper.checkParams(params, new String[]{
                        "mes_rcv_by", "mes_rcv_date"
                }, 3);
            }
        }

        // The by-material helper performs the actual issue save.
        wmsMoMpForUniversalFirstByMtrlService.saveByMtrl(params);
    }

    /**
     * 接收
     *
     * @param params
     */
    @MasterTransactional
    public void saveRcv(DataRow params) {
        // Receiving runs in its own master transaction and simply delegates.
        wmsMoCommonService.saveRcvByMo(params);
    }
}
