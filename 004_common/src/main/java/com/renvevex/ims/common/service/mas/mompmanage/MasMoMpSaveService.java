/*
 * Validates and saves third-party material picking for a mo_code in two modes: by scanned lpn,
 * through MasMoMpForMasDiffByLpnService, and by material code, through
 * MasMoMpForMasDiffByMtrlService. Each check method first fills in default flags. It then copies
 * the caller's row and builds a one-row material table from the order's bs_mo_mtrlloc record.
 * Finally it runs that mode's check steps in a fixed order, all on the same params row, and
 * returns that row. Each save method validates source and MES fields, picks the event code and
 * passes the row to that mode's save call under @MasterTransactional. saveRcv only forwards to
 * WmsMoCommonService.
 */
package com.renvevex.ims.common.service.mas.mompmanage;

import com.renvevex.ims.common.service.wms.mompmanage.WmsMoCommonService;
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
 * 第三方领料校验与保存
 */
public class MasMoMpSaveService extends BaseService {

    /**
     * Used only to dump the incoming check parameters as JSON at debug level.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Runs the lpn-mode check steps and saveByLpnForSeqLpn.
     */
    @Autowired
    private MasMoMpForMasDiffByLpnService masMoMpForMasDiffByLpnService;
    /**
     * Runs the material-code-mode check steps and saveByMtrl.
     */
    @Autowired
    private MasMoMpForMasDiffByMtrlService masMoMpForMasDiffByMtrlService;
    /**
     * Used only by saveRcv.
     */
    @Autowired
    private WmsMoCommonService wmsMoCommonService;


    /**
     * Runs the lpn check sequence and returns a new row holding the input plus whatever the steps
     * added. checkParams itself is still changed by the flag handling below. Throws
     * BusinessException when no matching bs_mo_mtrlloc row exists.
     */
    public DataRow checkByLpnForThird(DataRow checkParams) {
        logger.debug("参数checkParams：{}", CoreUtils.objectToJson(checkParams));
        checkHelper.checkParams(checkParams, new String[]{
                "org_code",
                "phase_code",
                "mo_code",
                "lpn",
                "lpn_id",
                "mtrl_code",
                "main_code",
                "sel_wp_code",
                "sel_dev_code",
                "sel_wu_code",
                "is_skip_over",
                "is_check_fifo",
                "is_check_bulk",
                "is_check_msd",
                "is_check_ts_lock",
        }, 3L);
        // is_skip_over "y" becomes over_flag "y" and is removed. not_allow_split is forced to "y"
        // only when the caller sent no value, so an explicit "n" is kept.
        if ("y".equals(checkParams.getString("is_skip_over"))) {
            checkParams.remove("is_skip_over");
            checkParams.setString("over_flag", "y");
            if (checkParams.notExists("not_allow_split")) {
                checkParams.setString("not_allow_split", "y");
            }
        }
        // Defaults apply only when the key is absent: user store power check "y", lpn lock type
        // check "y", skip record check "n".
        checkParams.setString("is_check_user_store_power",
                DataRowUtils.getStringOrDef(checkParams, "is_check_user_store_power", "y"));
        checkParams.setString("is_check_lpn_lock_type",
                DataRowUtils.getStringOrDef(checkParams, "is_check_lpn_lock_type", "y"));
        checkParams.setString("is_skip_rec_check",
                DataRowUtils.getStringOrDef(checkParams, "is_skip_rec_check", "n"));

        // The check steps write into this copy, so keys they add do not appear in checkParams.
        DataRow params = DataRowImpl.create();
        params.addAll(checkParams);
        // The lpn value is passed on as lpn_qrcode, with ob_rute fixed to mtrl_code and
        // is_rework_mp off.
        params.setString("lpn_qrcode", params.getString("lpn"));
        params.setString("ob_rute", "mtrl_code");
        params.setString("is_rework_mp", "n");
        // Steps run in this order on the same row: select order, select material table, scan lpn,
        // then, for scan_lpn_type 2 only, the common lpn scan step.
        masMoMpForMasDiffByLpnService.checkStepSelectMoCode(params);
        DataTable mtrlDataTable = new DataTable();
        // The chosen sel_wp_code, sel_dev_code and sel_wu_code are mapped to wp_code, dev_code and
        // wu_code, and sub_code and pos_code are fixed to "-".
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
        // The lookup matches only org, mo, main, wp and dev codes, so mtrl_code and wu_code do not
        // narrow it. On a hit, dosage, pos_type, fbl_cmp and sku_code are merged into selRow. On a
        // miss, wms.msg.0414 is filled with mtrl_code and mo_code.
        DataRow locRow = getMainMoMtrllocData(selRow);
        if (locRow != null) {
            selRow.addAll(locRow);
        } else {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0414", selRow.getString("mtrl_code"), selRow.getString("mo_code")));
        }
        // For a material with is_use_sku "n", selRow's sku_code is cleared. sel_sku_code is still
        // taken from locRow, so it keeps the location's sku.
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
        if ("n".equals(bsMtrlRow.getString("is_use_sku"))) {
            selRow.setNull("sku_code");
        }
        params.setString("sel_sku_code", locRow.getString("sku_code"));

        mtrlDataTable.add(selRow);
        // The step reads the selection as a table under wms_mn_mtrl_dt_table, even though it holds
        // one row.
        params.setObject("wms_mn_mtrl_dt_table", mtrlDataTable);
        masMoMpForMasDiffByLpnService.checkStepSelectMtrlTable(params);
        // An optional new_lpn is mirrored into new_lpn_qrcode before scanning, the same way lpn
        // was mirrored into lpn_qrcode.
        if (params.existsAndNotEmpty("new_lpn")) {
            params.setString("new_lpn_qrcode", params.getString("new_lpn"));
        }
        masMoMpForMasDiffByLpnService.checkStepScanLpn(params);

        // scan_lpn_type is read after checkStepScanLpn has run. Only the value 2 leads to the lpn
        // selection and the common scan step.
        if (2 == params.getInt("scan_lpn_type")) {
            params.setString("select_lpn_id", params.getString("lpn_id"));
            // When no out quantity is given, the lpn's whole stock is taken. For example, an lpn
            // whose bs_lpn_stock row has lpn_qty 120 gets select_out_qty 120.
            if (params.notExistsOrIsEmpty("select_out_qty")) {
                DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);
                params.setNumeric("select_out_qty", bsLpnStockRow.getNumeric("lpn_qty"));
            }
            // Defaults to "y"; a value from the caller is kept.
            if (params.notExists("pack_lpn_out_flag")) {
                params.setString("pack_lpn_out_flag", "y");
            }
            masMoMpForMasDiffByLpnService.checkStepScanLpnCommon(params);
        }
        return params;
    }

    @MasterTransactional
    public void saveByLpnForThird(DataRow params) {
        checkHelper.checkParams(params, new String[]{
                "opt_src_type",
                "is_update_mo",
                "is_mes",
        }, 3);
        // Defaults to EVT_WMS00030; a non-empty aevt_code replaces it.
        params.setString("evt_code", "EVT_WMS00030");
        if (params.existsAndNotEmpty("aevt_code")) {
            params.setString("evt_code", params.getString("aevt_code"));
        }
        // 启用MES时校验MES相关字段
        if ("y".equals(params.getString("is_mes"))) {
            checkHelper.checkParams(params, new String[]{
                    "mes_mn_out_way",
                    "mes_is_rcv",
                    "mes_old_mn_inc",
            }, 3);
            // A missing or empty mes_mp_stat_t becomes 0.
            if (params.notExistsOrIsEmpty("mes_mp_stat_t")) {
                params.setInt("mes_mp_stat_t", 0);
            }
            // A QC status of 0 is removed from params. Any other value requires QC by, QC date and
            // QC code, with the code checked at a different level.
            if (0 == params.getInt("mes_out_qc_stat")) {
                params.remove("mes_out_qc_stat");
            } else {
                checkHelper.checkParams(params, new String[]{
                        "mes_out_qc_by",
                        "mes_out_qc_date",
                }, 3);
                checkHelper.checkParams(params, new String[]{
                        "mes_out_qc_code",
                }, 1);
            }
            // Receiver and receive date are required only when mes_is_rcv is "y".
            if ("y".equals(params.getString("mes_is_rcv"))) {
                checkHelper.checkParams(params, new String[]{
                        "mes_rcv_by",
                        "mes_rcv_date",
                }, 3);
            }
        }
        masMoMpForMasDiffByLpnService.saveByLpnForSeqLpn(params);
    }


    /**
     * Returns one bs_mo_mtrlloc row with dosage, pos_type, fbl_cmp and sku_code, and callers treat
     * null as no match. The named parameters are bound from moMtrllocRow, so it must carry
     * org_code, mo_code, main_code, wp_code and dev_code.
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
     * Material-code variant of the lpn check. It requires lpn_id and select_out_qty instead of lpn
     * and runs the MasMoMpForMasDiffByMtrlService steps: select order, select material table, scan
     * code, select lpn stock, then out quantity.
     */
    public DataRow checkByMtrlForThird(DataRow checkParams) {
        logger.debug("参数checkParams：{}", CoreUtils.objectToJson(checkParams));
        checkHelper.checkParams(checkParams, new String[]{
                "org_code",
                "phase_code",
                "mo_code",
                "lpn_id",
                "mtrl_code",
                "main_code",
                "sel_wp_code",
                "sel_dev_code",
                "sel_wu_code",
                "is_skip_over",
                "is_check_fifo",
                "is_check_bulk",
                "is_check_msd",
                "is_check_ts_lock",
                "select_out_qty",
        }, 3L);
        // Unlike the lpn path, skip-over here does not set not_allow_split.
        if ("y".equals(checkParams.getString("is_skip_over"))) {
            checkParams.remove("is_skip_over");
            checkParams.setString("over_flag", "y");
        }
        checkParams.setString("is_check_user_store_power",
                DataRowUtils.getStringOrDef(checkParams, "is_check_user_store_power", "y"));
        checkParams.setString("is_check_lpn_lock_type",
                DataRowUtils.getStringOrDef(checkParams, "is_check_lpn_lock_type", "y"));
        checkParams.setString("is_skip_rec_check",
                DataRowUtils.getStringOrDef(checkParams, "is_skip_rec_check", "n"));

        DataRow params = DataRowImpl.create();
        params.addAll(checkParams);
        // No lpn_qrcode is set; the material code is scanned as scan_code further down.
        params.setString("ob_rute", "mtrl_code");
        params.setString("is_rework_mp", "n");
        masMoMpForMasDiffByMtrlService.checkStepSelectMoCode(params);

        DataTable mtrlDataTable = new DataTable();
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
        // Same lookup and wms.msg.0414 failure as the lpn path. sel_sku_code again comes from
        // locRow even when selRow's sku_code is cleared.
        DataRow locRow = getMainMoMtrllocData(selRow);
        if (locRow != null) {
            selRow.addAll(locRow);
        } else {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0414", selRow.getString("mtrl_code"), selRow.getString("mo_code")));
        }
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
        if ("n".equals(bsMtrlRow.getString("is_use_sku"))) {
            selRow.setNull("sku_code");
        }
        params.setString("sel_sku_code", locRow.getString("sku_code"));

        mtrlDataTable.add(selRow);
        params.setObject("wms_mn_mtrl_dt_table", mtrlDataTable);
        masMoMpForMasDiffByMtrlService.checkStepSelectMtrlTable(params);
        // The material code itself is the scanned value.
        params.setString("scan_code", params.getString("mtrl_code"));
        masMoMpForMasDiffByMtrlService.checkStepScanCode(params);

        // The given lpn is passed as a one-row stock selection (mtrl_code, lpn_id) under
        // bs_lpn_stock_table. The quantity step that follows uses the caller's select_out_qty.
        DataTable lpnStockDataTable = new DataTable();
        DataRowImpl lpnStockRow = new DataRowImpl();
        lpnStockRow.setString("mtrl_code", params.getString("mtrl_code"));
        lpnStockRow.setString("lpn_id", params.getString("lpn_id"));
        lpnStockDataTable.add(lpnStockRow);
        params.setObject("bs_lpn_stock_table", lpnStockDataTable);
        masMoMpForMasDiffByMtrlService.checkStepSelectLpnStockTable(params);

        masMoMpForMasDiffByMtrlService.checkStepScanSelectOutQty(params);
        return params;
    }

    /**
     * Same field validation and event code choice as saveByLpnForThird, ending in saveByMtrl.
     */
    @MasterTransactional
    public void saveByMtrlForThird(DataRow params) {
        checkHelper.checkParams(params, new String[]{
                "opt_src_type",
                "is_update_mo",
                "is_mes",
        }, 3);
        params.setString("evt_code", "EVT_WMS00030");
        if (params.existsAndNotEmpty("aevt_code")) {
            params.setString("evt_code", params.getString("aevt_code"));
        }
        // 启用MES时校验MES相关字段
        if ("y".equals(params.getString("is_mes"))) {
            checkHelper.checkParams(params, new String[]{
                    "mes_mn_out_way",
                    "mes_is_rcv",
                    "mes_old_mn_inc",
            }, 3);
            if (params.notExistsOrIsEmpty("mes_mp_stat_t")) {
                params.setInt("mes_mp_stat_t", 0);
            }
            // A status of 0 is removed; any other value requires the QC by, date and code fields.
            if (0 == params.getInt("mes_out_qc_stat")) {
                params.remove("mes_out_qc_stat");
            } else {
                checkHelper.checkParams(params, new String[]{
                        "mes_out_qc_by",
                        "mes_out_qc_date",
                }, 3);
                checkHelper.checkParams(params, new String[]{
                        "mes_out_qc_code",
                }, 1);
            }
            if ("y".equals(params.getString("mes_is_rcv"))) {
                checkHelper.checkParams(params, new String[]{
                        "mes_rcv_by",
                        "mes_rcv_date",
                }, 3);
            }
        }
        masMoMpForMasDiffByMtrlService.saveByMtrl(params);
    }

    @MasterTransactional
    public void saveRcv(DataRow params) {
        wmsMoCommonService.saveRcvByMo(params);
    }

}
