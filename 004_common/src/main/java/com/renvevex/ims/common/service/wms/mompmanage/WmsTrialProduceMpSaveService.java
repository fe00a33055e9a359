/*
 * Checks and saves trial-production material feeding for external callers, either by a scanned LPN
 * or by material code. Each check method first rewrites some flags on the caller's own row, then
 * copies it into a new row. It runs the matching service's step checks on that copy in a fixed
 * order: work order, then a one-row material table, then scanning and stock selection. The copy,
 * with everything the steps added, is returned. The save methods need opt_src_type and set the
 * event code. Each save runs in a @MasterTransactional call to the same service family.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * WMS试产上料保存接口服务类
 */
public class WmsTrialProduceMpSaveService extends BaseService {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private WmsMoMpForTrialProduceByLpnService wmsMoMpForTrialProduceByLpnService;

    @Autowired
    private WmsMoMpForTrialProduceByMtrlService wmsMoMpForTrialProduceByMtrlService;

    @Autowired
    private WmsMoCommonService wmsMoCommonService;

    public DataRow checkByLpnForThird(DataRow checkParams) {
        logger.debug("参数checkParams：{}", CoreUtils.objectToJson(checkParams));
        // is_skip_over is required even when not "y"; only "y" is turned into over_flag, and any
        // other value stays in the row as given.
        checkHelper.checkParams(checkParams, new String[]{"org_code", "mo_code", "lpn", "lpn_id", "mtrl_code", "main_code", "is_skip_over", "is_check_fifo", "is_check_bulk", "is_check_msd", "is_check_ts_lock"}, 3L);
        if ("y".equals(checkParams.getString("is_skip_over"))) {
            checkParams.remove("is_skip_over");
            checkParams.setString("over_flag", "y");
            // 允许超领时，未指定则默认不允许拆零
            if (checkParams.notExists("not_allow_split")) {
                checkParams.setString("not_allow_split", "y");
            }
        }
        // These three writes go to the caller's row before the copy, so the caller sees the
        // filled-in flags. The fallbacks passed to getStringOrDef are y, y and n.
        checkParams.setString("is_check_user_store_power", DataRowUtils.getStringOrDef(checkParams, "is_check_user_store_power", "y"));
        checkParams.setString("is_check_lpn_lock_type", DataRowUtils.getStringOrDef(checkParams, "is_check_lpn_lock_type", "y"));
        checkParams.setString("is_skip_rec_check", DataRowUtils.getStringOrDef(checkParams, "is_skip_rec_check", "n"));
        // Later steps write into this copy rather than into checkParams.
        DataRow params = DataRowImpl.create();
        params.addAll(checkParams);
        // The scan step reads the LPN under lpn_qrcode, so the raw lpn value is repeated there.
        params.setString("lpn_qrcode", params.getString("lpn"));
        params.setString("ob_rute", "mtrl_code");
        // 选择工单
        wmsMoMpForTrialProduceByLpnService.checkStepSelectMoCode(params);
        // 选择料
        DataTable mtrlDataTable = new DataTable();
        // The material step takes a table, so the single requested material is wrapped as a
        // one-row table built from four request fields.
        DataRowImpl selRow = new DataRowImpl();
        selRow.setString("org_code", params.getString("org_code"));
        selRow.setString("mo_code", params.getString("mo_code"));
        selRow.setString("mtrl_code", params.getString("mtrl_code"));
        selRow.setString("main_code", params.getString("main_code"));
        mtrlDataTable.add(selRow);
        params.setObject("wms_mn_mtrl_dt_table", mtrlDataTable);
        wmsMoMpForTrialProduceByLpnService.checkStepSelectMtrlTable(params);
        // 扫描库存
        if (params.existsAndNotEmpty("new_lpn")) {
            params.setString("new_lpn_qrcode", params.getString("new_lpn"));
        }
        wmsMoMpForTrialProduceByLpnService.checkStepScanLpn(params);

        // scan_lpn_type is read only after checkStepScanLpn, so its value can come from that step.
        // The extra selection below runs only for type 2.
        if (2 == params.getInt("scan_lpn_type")) {
            params.setString("select_lpn_id", params.getString("lpn_id"));
            if(params.notExistsOrIsEmpty("select_out_qty")){
                // With no quantity given, the whole stock on the LPN is taken. For example,
                // lpn_qty 500 gives select_out_qty 500.
                DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);
                params.setNumeric("select_out_qty", bsLpnStockRow.getNumeric("lpn_qty"));
            }
            // 整盘出库标志做默认处理
            if(params.notExists("pack_lpn_out_flag")){
                // Set only when the key is absent, so a caller's "n" is kept.
                params.setString("pack_lpn_out_flag", "y");
            }
            // 扫描库存
            wmsMoMpForTrialProduceByLpnService.checkStepScanLpnCommon(params);
        }
        // Returns the enriched copy, not the caller's checkParams.
        return params;
    }

    @MasterTransactional
    public void saveByLpnForThird(DataRow params) {
        checkHelper.checkParams(params, new String[]{"opt_src_type"}, 3L);
        // The fixed event code is the default. A non-empty aevt_code replaces it.
        params.setString("evt_code", "EVT_WMS00063");
        if(params.existsAndNotEmpty("aevt_code")){
            params.setString("evt_code", params.getString("aevt_code"));
        }
        wmsMoMpForTrialProduceByLpnService.saveByLpnForSeqLpn(params);
    }

    public DataRow checkByMtrlForThird(DataRow checkParams) {
        logger.debug("参数checkParams：{}", CoreUtils.objectToJson(checkParams));
        // 验证工单，料号等数据是否已经传入
        checkHelper.checkParams(checkParams, new String[]{"org_code", "mo_code", "lpn_id", "mtrl_code", "main_code", "is_skip_over", "is_check_fifo", "is_check_bulk", "is_check_msd", "is_check_ts_lock", "select_out_qty"}, 3L);
        // Unlike the LPN path, no not_allow_split default is set here, and select_out_qty is
        // required up front.
        if ("y".equals(checkParams.getString("is_skip_over"))) {
            checkParams.remove("is_skip_over");
            checkParams.setString("over_flag", "y");
        }
        checkParams.setString("is_check_user_store_power", DataRowUtils.getStringOrDef(checkParams, "is_check_user_store_power", "y"));
        checkParams.setString("is_check_lpn_lock_type", DataRowUtils.getStringOrDef(checkParams, "is_check_lpn_lock_type", "y"));
        checkParams.setString("is_skip_rec_check", DataRowUtils.getStringOrDef(checkParams, "is_skip_rec_check", "n"));
        DataRow params = DataRowImpl.create();
        params.addAll(checkParams);
        params.setString("ob_rute", "mtrl_code"); // 根据料件出库
        // 选择工单
        wmsMoMpForTrialProduceByMtrlService.checkStepSelectMoCode(params);
        // 选择料
        DataTable mtrlDataTable = new DataTable();
        DataRowImpl selRow = new DataRowImpl();
        selRow.setString("org_code", params.getString("org_code"));
        selRow.setString("mo_code", params.getString("mo_code"));
        selRow.setString("mtrl_code", params.getString("mtrl_code"));
        selRow.setString("main_code", params.getString("main_code"));
        mtrlDataTable.add(selRow);
        params.setObject("wms_mn_mtrl_dt_table", mtrlDataTable);
        wmsMoMpForTrialProduceByMtrlService.checkStepSelectMtrlTable(params);
        // 扫描库存
        params.setString("scan_code", params.getString("mtrl_code"));
        wmsMoMpForTrialProduceByMtrlService.checkStepScanCode(params);
        // 选择库存
        DataTable lpnStockDataTable = new DataTable();
        // The caller's lpn_id becomes the single selected stock row for that material.
        DataRowImpl lpnStockRow = new DataRowImpl();
        lpnStockRow.setString("mtrl_code", params.getString("mtrl_code"));
        lpnStockRow.setString("lpn_id", params.getString("lpn_id"));
        lpnStockDataTable.add(lpnStockRow);
        params.setObject("bs_lpn_stock_table", lpnStockDataTable);
        wmsMoMpForTrialProduceByMtrlService.checkStepSelectLpnStockTable(params);
        // 校验选择的出库数量
        wmsMoMpForTrialProduceByMtrlService.checkStepScanSelectOutQty(params);

        return params;
    }

    @MasterTransactional
    public void saveByMtrlForThird(DataRow params) {
        checkHelper.checkParams(params, new String[]{"opt_src_type"}, 3L);
        params.setString("evt_code", "EVT_WMS00063");
        if(params.existsAndNotEmpty("aevt_code")){
            params.setString("evt_code", params.getString("aevt_code"));
        }
        // Runs inside the same transaction as the event-code setup above.
        wmsMoMpForTrialProduceByMtrlService.saveByMtrl(params);
    }

    @MasterTransactional
    public void saveRcv(DataRow params) {
        // Delegates unchanged to the receive-by-work-order save, in its own master transaction.
        wmsMoCommonService.saveRcvByMo(params);
    }
}
