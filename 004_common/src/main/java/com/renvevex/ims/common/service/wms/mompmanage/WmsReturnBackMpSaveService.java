/*
 * Exposes the rework-order material-picking flow to external callers in two variants, by LPN and
 * by material. Each check method validates the required keys and fills in defaults. It then copies
 * the request into a new row and drives the matching rework service's interactive step methods in
 * order on that row, building one-row tables in place of the user's selections, and returns the
 * accumulated row. The save methods fix an event code and delegate to the service's save, and
 * saveRcv delegates to WmsMoCommonService.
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
 * 描述: 供第三方调用的返工工单领料校验与保存接口
 */
public class WmsReturnBackMpSaveService extends BaseService {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private WmsMoMpForReturnBackByLpnService wmsMoMpForReturnBackByLpnService;
    @Autowired
    private WmsMoMpForReturnBackByMtrlService wmsMoMpForReturnBackByMtrlService;
    @Autowired
    private WmsMoCommonService wmsMoCommonService;


    /**
     * By Lpn
     */
    public DataRow checkByLpnForThird(DataRow checkParams) {
        logger.debug("参数checkParams：{}", CoreUtils.objectToJson(checkParams));
        //参数校验,必须参数
        checkHelper.checkParams(checkParams, new String[]{"org_code", "mo_code", "lpn", "lpn_id", "mtrl_code",
            "main_code", "is_skip_over", "is_check_fifo", "is_check_bulk", "is_check_msd", "is_check_ts_lock"}, 3L);
        // is_skip_over y is traded for over_flag y; not_allow_split then defaults to y only when
        // the key is wholly absent, so an explicit value, even an empty one, is kept.
        if ("y".equals(checkParams.getString("is_skip_over"))) {
            checkParams.remove("is_skip_over");
            checkParams.setString("over_flag", "y");
            if (checkParams.notExists("not_allow_split")) {
                checkParams.setString("not_allow_split", "y");
            }
        }
        //补充默认参数
        checkParams.setString("is_check_user_store_power", DataRowUtils.getStringOrDef(checkParams, "is_check_user_store_power", "y"));
        // Together with the line above, caller values are kept and the fallbacks are y, y and n.
        checkParams.setString("is_check_lpn_lock_type", DataRowUtils.getStringOrDef(checkParams, "is_check_lpn_lock_type", "y"));
        checkParams.setString("is_skip_rec_check", DataRowUtils.getStringOrDef(checkParams, "is_skip_rec_check", "n"));

        //默认步骤: 工单选择，领料物料选择，扫描LPN
        DataRow params = DataRowImpl.create();
        // Every step receives this same row, so any value one step stores on it is visible to the
        // steps after it; the call order below must be kept.
        params.addAll(checkParams);

        // The request's lpn is mirrored into lpn_qrcode as a scanned code would be, and the route
        // is fixed to mtrl_code.
        params.setString("lpn_qrcode", params.getString("lpn"));
        params.setString("ob_rute", "mtrl_code");
        wmsMoMpForReturnBackByLpnService.checkStepSelectMoCode(params);

        // A one-row table stands in for the user's material selection, built from the request's
        // org, order, material and main codes.
        DataTable mtrlDataTable = new DataTable();
        DataRowImpl selRow = new DataRowImpl();
        selRow.setString("org_code", params.getString("org_code"));
        selRow.setString("mo_code", params.getString("mo_code"));
        selRow.setString("mtrl_code", params.getString("mtrl_code"));
        selRow.setString("main_code", params.getString("main_code"));
        mtrlDataTable.add(selRow);
        params.setObject("wms_mn_mtrl_dt_table", mtrlDataTable);
        wmsMoMpForReturnBackByLpnService.checkStepSelectMtrlTable(params);
        if (params.existsAndNotEmpty("new_lpn")) {
            params.setString("new_lpn_qrcode", params.getString("new_lpn"));
        }
        wmsMoMpForReturnBackByLpnService.checkStepScanLpn(params);

        // When the scan leaves scan_lpn_type at 2, the LPN-level step also runs: select_lpn_id
        // comes from lpn_id, select_out_qty defaults to the whole lpn_qty of the stock row found
        // from params (40 in stock gives 40 taken), and pack_lpn_out_flag defaults to y.
        if(2 == params.getInt("scan_lpn_type")) {
            params.setString("select_lpn_id", params.getString("lpn_id"));
            if (params.notExistsOrIsEmpty("select_out_qty")) {
                DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);
                params.setNumeric("select_out_qty", bsLpnStockRow.getNumeric("lpn_qty"));
            }
            if (params.notExists("pack_lpn_out_flag")) {
                params.setString("pack_lpn_out_flag", "y");
            }
            wmsMoMpForReturnBackByLpnService.checkStepScanLpnCommon(params);
        }
        return params;
    }

    @MasterTransactional
    public void saveByLpnForThird(DataRow params) {
        //参数校验
        checkHelper.checkParams(params, new String[]{"opt_src_type"}, 3L);
        // The event code defaults to EVT_WMS00033, and a non-empty aevt_code replaces it.
        params.setString("evt_code", "EVT_WMS00033");
        if (params.existsAndNotEmpty("aevt_code")) {
            params.setString("evt_code", params.getString("aevt_code"));
        }
        wmsMoMpForReturnBackByLpnService.saveByLpnForSeqLpn(params);
    }

    /**
     * By Mtrl
     */
    public DataRow checkByMtrlForThird(DataRow checkParams) {
        logger.debug("参数checkParams：{}", CoreUtils.objectToJson(checkParams));
        //参数校验,必须参数
        checkHelper.checkParams(checkParams, new String[]{"org_code", "mo_code", "lpn_id", "mtrl_code",
                "main_code", "is_skip_over", "is_check_fifo", "is_check_bulk", "is_check_msd", "is_check_ts_lock", "select_out_qty"}, 3L);
        // Unlike the LPN variant, select_out_qty is required here and not_allow_split gets no
        // default.
        if ("y".equals(checkParams.getString("is_skip_over"))) {
            checkParams.remove("is_skip_over");
            checkParams.setString("over_flag", "y");
        }
        //补充默认参数
        checkParams.setString("is_check_user_store_power", DataRowUtils.getStringOrDef(checkParams, "is_check_user_store_power", "y"));
        checkParams.setString("is_check_lpn_lock_type", DataRowUtils.getStringOrDef(checkParams, "is_check_lpn_lock_type", "y"));
        checkParams.setString("is_skip_rec_check", DataRowUtils.getStringOrDef(checkParams, "is_skip_rec_check", "n"));

        //默认步骤: 工单选择，领料物料选择，扫描物料，选择LPN库存，录入数量
        DataRow params = DataRowImpl.create();
        params.addAll(checkParams);

        params.setString("ob_rute", "mtrl_code");
        wmsMoMpForReturnBackByMtrlService.checkStepSelectMoCode(params);

        DataTable mtrlDataTable = new DataTable();
        DataRowImpl selRow = new DataRowImpl();
        selRow.setString("org_code", params.getString("org_code"));
        selRow.setString("mo_code", params.getString("mo_code"));
        selRow.setString("mtrl_code", params.getString("mtrl_code"));
        selRow.setString("main_code", params.getString("main_code"));
        mtrlDataTable.add(selRow);
        params.setObject("wms_mn_mtrl_dt_table", mtrlDataTable);
        wmsMoMpForReturnBackByMtrlService.checkStepSelectMtrlTable(params);

        // The material code is passed as the scanned code, and a one-row stock table then pairs it
        // with lpn_id as the chosen stock.
        params.setString("scan_code", params.getString("mtrl_code"));
        wmsMoMpForReturnBackByMtrlService.checkStepScanCode(params);

        DataTable lpnStockDataTable = new DataTable();
        DataRowImpl lpnStockRow = new DataRowImpl();
        lpnStockRow.setString("mtrl_code", params.getString("mtrl_code"));
        lpnStockRow.setString("lpn_id", params.getString("lpn_id"));
        lpnStockDataTable.add(lpnStockRow);
        params.setObject("bs_lpn_stock_table", lpnStockDataTable);
        wmsMoMpForReturnBackByMtrlService.checkStepSelectLpnStockTable(params);

        // The quantity step works on the caller's select_out_qty, which is a required key for this
        // variant.
        wmsMoMpForReturnBackByMtrlService.checkStepScanSelectOutQty(params);
        return params;
    }

    @MasterTransactional
    public void saveByMtrlForThird(DataRow params) {
        //参数校验
        checkHelper.checkParams(params, new String[]{"opt_src_type"}, 3L);
        // Same event-code rule as the LPN save: EVT_WMS00033 unless aevt_code is given.
        params.setString("evt_code", "EVT_WMS00033");
        if (params.existsAndNotEmpty("aevt_code")) {
            params.setString("evt_code", params.getString("aevt_code"));
        }
        wmsMoMpForReturnBackByMtrlService.saveByMtrl(params);
    }

    /**
     * Receipt save for an order, handed as is to WmsMoCommonService, with no key checks or event
     * code set here.
     */
    @MasterTransactional
    public void saveRcv(DataRow params) {
        wmsMoCommonService.saveRcvByMo(params);
    }
}
