/*
 * Gives an external caller one-call access to material issue for orders outside IMS, either by LPN
 * or by material. Each check method normalises flags and defaults, copies them into a new params
 * row, then replays the interactive steps in order on that row, filling in the selections a user
 * would make. Each step reads the keys left by the steps before it, so their order matters. The
 * returned params hold the checked state. The save methods require opt_src_type, choose the event
 * code and delegate inside a master transaction.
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

public class WmsNotImsMpSaveService extends BaseService {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private WmsMoMpForNotImsByLpnService wmsMoMpForNotImsByLpnService;

    @Autowired
    private WmsMoMpForNotImsByMtrlService wmsMoMpForNotImsByMtrlService;

    @Autowired
    private WmsMoCommonService wmsMoCommonService;

    public DataRow checkByLpnForThird(DataRow checkParams) {
        logger.debug("参数checkParams：{}", CoreUtils.objectToJson(checkParams));
        // All eleven keys must be present before any defaults are applied.
        checkHelper.checkParams(checkParams, new String[]{"org_code", "mo_code", "lpn", "lpn_id", "mtrl_code", "main_code", "is_skip_over", "is_check_fifo", "is_check_bulk", "is_check_msd", "is_check_ts_lock"}, 3L);

        // A "y" skip-over flag is turned into over_flag. In this LPN path, not_allow_split also
        // defaults to "y", but only when the key is entirely absent.
        if ("y".equals(checkParams.getString("is_skip_over"))) {
            checkParams.remove("is_skip_over");
            checkParams.setString("over_flag", "y");
            if (checkParams.notExists("not_allow_split")){
                checkParams.setString("not_allow_split", "y");// 默认不允许拆分
            }
        }
        // 未传入时设置默认值
        checkParams.setString("is_check_user_store_power", DataRowUtils.getStringOrDef(checkParams, "is_check_user_store_power", "y"));
        checkParams.setString("is_check_lpn_lock_type", DataRowUtils.getStringOrDef(checkParams, "is_check_lpn_lock_type", "y"));
        checkParams.setString("is_skip_rec_check", DataRowUtils.getStringOrDef(checkParams, "is_skip_rec_check", "n"));

        // The steps work on a copy, so checkParams keeps only the normalised input.
        DataRow params = DataRowImpl.create();
        params.addAll(checkParams);

        /*
         * 一、扫描工单
         */
        params.setString("mo_show_model", "one");
        // The scanned LPN is reused as its QR code, and ob_rute fixes the ordering to material
        // code for the steps that follow.
        params.setString("lpn_qrcode", params.getString("lpn"));// 供后续使用
        params.setString("ob_rute", "mtrl_code");
        wmsMoMpForNotImsByLpnService.checkStepSelectMoCode(params);

        /*
         * 二、选择工单物料行
         */
        // 构造所选的工单物料行
        DataTable mtrlDataTable = new DataTable();
        // A one-row table built from the passed keys stands for the user's choice of order
        // material line.
        DataRowImpl selRow = new DataRowImpl();
        selRow.setString("org_code", params.getString("org_code"));
        selRow.setString("mo_code", params.getString("mo_code"));
        selRow.setString("mtrl_code", params.getString("mtrl_code"));
        selRow.setString("main_code", params.getString("main_code"));
        mtrlDataTable.add(selRow);
        params.setObject("wms_mn_mtrl_dt_table", mtrlDataTable);
        wmsMoMpForNotImsByLpnService.checkStepSelectMtrlTable(params);

        /*
         * 三、扫描LPN
         */
        // 传入新LPN时作为新标二维码
        if (params.existsAndNotEmpty("new_lpn")) {
            // A non-empty new_lpn is treated as the QR code of the new label.
            params.setString("new_lpn_qrcode", params.getString("new_lpn"));
        }
        wmsMoMpForNotImsByLpnService.checkStepScanLpn(params);

        /*
         * 四、扫描LPN公共流程
         */
        if (2 == params.getInt("scan_lpn_type")) {
            params.setString("select_lpn_id", params.getString("lpn_id"));
            // When no quantity is given, the whole LPN is issued; for example, stock with lpn_qty
            // 500 gives select_out_qty 500.
            if (params.notExistsOrIsEmpty("select_out_qty")) { // 未传出库数量
                DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);// 校验LPN库存存在
                params.setNumeric("select_out_qty", bsLpnStockRow.getNumeric("lpn_qty"));// 默认为整个LPN的数量
            }
            // notExists is used here, so an empty pack_lpn_out_flag passed in is kept rather than
            // replaced with "y".
            if (params.notExists("pack_lpn_out_flag")) {
                params.setString("pack_lpn_out_flag", "y"); // 未传入时默认为y
            }
            wmsMoMpForNotImsByLpnService.checkStepScanLpnCommon(params);
        }

        return params;
    }

    @MasterTransactional
    public void saveByLpnForThird(DataRow params) {
        // Only opt_src_type is checked here before the event code is chosen and the save is
        // delegated.
        checkHelper.checkParams(params, new String[]{"opt_src_type"}, 3L);

        params.setString("evt_code", "EVT_WMS00032");// 默认事件代码
        // A non-empty aevt_code overrides the default event code EVT_WMS00032.
        if (params.existsAndNotEmpty("aevt_code")) {
            params.setString("evt_code", params.getString("aevt_code"));// 传入了aevt_code时使用该事件代码
        }

        wmsMoMpForNotImsByLpnService.saveByLpnForSeqLpn(params);
    }

    public DataRow checkByMtrlForThird(DataRow checkParams) {
        logger.debug("参数checkParams：{}", CoreUtils.objectToJson(checkParams));
        // Unlike the LPN path, select_out_qty is required here and lpn is not.
        checkHelper.checkParams(checkParams, new String[]{"org_code", "mo_code", "lpn_id", "mtrl_code", "main_code", "is_skip_over", "is_check_fifo", "is_check_bulk", "is_check_msd", "is_check_ts_lock", "select_out_qty"}, 3L);

        // This path sets over_flag but adds no not_allow_split default.
        if ("y".equals(checkParams.getString("is_skip_over"))) {
            checkParams.remove("is_skip_over");
            checkParams.setString("over_flag", "y");
        }

        // 未传入时设置默认值
        checkParams.setString("is_check_user_store_power", DataRowUtils.getStringOrDef(checkParams, "is_check_user_store_power", "y"));
        checkParams.setString("is_check_lpn_lock_type", DataRowUtils.getStringOrDef(checkParams, "is_check_lpn_lock_type", "y"));
        checkParams.setString("is_skip_rec_check", DataRowUtils.getStringOrDef(checkParams, "is_skip_rec_check", "n"));

        DataRow params = DataRowImpl.create();
        params.addAll(checkParams);

        /*
         * 一、扫描工单
         */
        params.setString("mo_show_model", "one");
        params.setString("ob_rute", "mtrl_code");
        wmsMoMpForNotImsByMtrlService.checkStepSelectMoCode(params);

        /*
         * 二、选择工单物料行
         */
        // 构造所选的工单物料行
        DataTable mtrlDataTable = new DataTable();
        // A one-row table built from the passed keys stands for the user's choice of order
        // material line.
        DataRowImpl selRow = new DataRowImpl();
        selRow.setString("org_code", params.getString("org_code"));
        selRow.setString("mo_code", params.getString("mo_code"));
        selRow.setString("mtrl_code", params.getString("mtrl_code"));
        selRow.setString("main_code", params.getString("main_code"));
        mtrlDataTable.add(selRow);
        params.setObject("wms_mn_mtrl_dt_table", mtrlDataTable);
        wmsMoMpForNotImsByMtrlService.checkStepSelectMtrlTable(params);

        /*
         * 三、扫描物料
         */
        params.setString("scan_code", params.getString("mtrl_code"));
        wmsMoMpForNotImsByMtrlService.checkStepScanCode(params);

        /*
         * 四、选择LPN库存行
         */
        // 构造所选的LPN库存行
        DataTable lpnStockDataTable = new DataTable();
        // The chosen stock line is identified only by mtrl_code and lpn_id.
        DataRowImpl lpnStockRow = new DataRowImpl();
        lpnStockRow.setString("mtrl_code", params.getString("mtrl_code"));
        lpnStockRow.setString("lpn_id", params.getString("lpn_id"));
        lpnStockDataTable.add(lpnStockRow);
        params.setObject("bs_lpn_stock_table", lpnStockDataTable);
        wmsMoMpForNotImsByMtrlService.checkStepSelectLpnStockTable(params);

        /*
         * 五、扫描输入本次出库数量
         */
        wmsMoMpForNotImsByMtrlService.checkStepScanSelectOutQty(params);

        return params;
    }

    @MasterTransactional
    public void saveByMtrlForThird(DataRow params) {
        // Follows the same event-code rule as saveByLpnForThird but delegates to saveByMtrl.
        checkHelper.checkParams(params, new String[]{"opt_src_type"}, 3L);

        params.setString("evt_code", "EVT_WMS00032");// 默认事件代码
        if (params.existsAndNotEmpty("aevt_code")) {
            params.setString("evt_code", params.getString("aevt_code"));// 传入了aevt_code时使用该事件代码
        }

        wmsMoMpForNotImsByMtrlService.saveByMtrl(params);
    }

    /**
     * 按工单保存收料。
     */
    @MasterTransactional
    public void saveRcv(DataRow params){
        // No keys are checked here before delegating.
        wmsMoCommonService.saveRcvByMo(params);
    }
}
