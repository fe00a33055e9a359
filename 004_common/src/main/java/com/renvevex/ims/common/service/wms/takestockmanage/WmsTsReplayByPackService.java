/*
 * Drives a recount of a take-stock order by scanning a pack code. The scan is checked against the
 * label registry and label tree, and the order's counted labels under that pack are listed. A
 * chosen label is checked to have been first-counted, and quantity checks and saving are handed to
 * the LPN recount service. All steps share one params row, so header values and the label table
 * put there by one call are read by the client and later calls. A repeat recount stops with a
 * ClientConfirmException until the client resends with confirm_mtrl_already_ts set to "y".
 */
package com.renvevex.ims.common.service.wms.takestockmanage;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 实物复盘-扫描箱码复盘 服务
 */
public class WmsTsReplayByPackService extends BaseService {
    @Autowired
    private BsLpnCommonService bsLpnCommonService;
    @Autowired
    private WmsTsReplayByLpnService wmsTsReplayByLpnService;
    @Autowired
    private FormatHelper formatHelper;
    @Autowired
    private BsService bsService;

    // 箱码明细表格标识
    public final static String TS_LPN_STOCK_TABLE = "ts_lpn_stock_table";
    // 确认盘点物料已经盘点标识
    public final static String CONFIRM_MTRL_ALREADY_TS = "confirm_mtrl_already_ts";

    /**
     * 查询箱码物料
     * @param params
     */
    public void queryTsMtrlTableByPack(DataRow params) {
        // ts_code is required because both the header check and the query use it; pack_lpn is the
        // scanned code.
        checkHelper.checkParams(params, new String[]{"org_code", "ts_code", "pack_lpn"}, 3L);
        // A one-element list holding 2 is placed in params before the header check below reads
        // them.
        params.setObject("_stat_values_in_ts_stat", Collections.singletonList(2));

        // 检查盘点单是否正常
        DataRow wmsTsHd = checkHelper.checkData("wms_ts_hd", params, 545L);
        // The header's tss_code, tss_type and ts_type are copied into params for later steps.
        String tssCode = wmsTsHd.getString("tss_code");
        int tsType = wmsTsHd.getInt("ts_type");
        params.setString("tss_code", tssCode);
        params.setInt("tss_type", wmsTsHd.getInt("tss_type"));
        params.setInt("ts_type", tsType);

        String orgCode = params.getString("org_code");
        String packLpn = params.getString("pack_lpn");

        // 获取箱码节点路径
        DataRow bsLpnTreeRow = bsLpnCommonService.getBsLpnTreeDataRow(packLpn, orgCode);
        String nodePathLike = bsLpnTreeRow.getString("node_path") + "%";
        params.setString("node_path_like", nodePathLike);

        // Only labels with lpn_type 2 whose tree node lies under the scanned pack code are read. The
        // returned ts_lpn_stat is 0 until snd_fact_date is set and 1 after, and rows not yet
        // recounted sort first.
        String querySql = " select case when c.snd_fact_date is null then 0 else 1 end ts_lpn_stat, \n" +
                "  a.lpn_id, a.lpn, a.lpn_qty, a.lpn_type, a.mtrl_code, a.store_code, a.storeloc_code, a.cust_code, \n" +
                "  b.mtrl_lev, b.mtype_code, d.storesub_code, d.storerack_code \n" +
                "  from bs_lpn_stock a \n" +
                "  inner join bs_mtrl b on a.org_code = b.org_code and a.mtrl_code = b.mtrl_code \n" +
                "  inner join wms_ts_lpn_dt c on a.org_code = c.org_code and a.lpn_id = c.lpn_id and c.ts_code = :ts_code \n" +
                "  inner join bs_lpn_tree e on a.org_code = e.org_code and a.lpn = e.lpn \n" +
                "  left join bs_storeloc d on a.org_code = d.org_code and a.store_code = d.store_code and a.storeloc_code = d.storeloc_code \n" +
                " where c.ts_lpn_stat = 1 and a.lpn_type = 2 and e.node_path like :node_path_like \n" +
                " order by case when c.snd_fact_date is null then 0 else 1 end ";

        // Unlike the location and material variant, no store or location filter applies.
        // storesub_code and storerack_code come from a left join and are null when the label's
        // location has no bs_storeloc row.
        DataTable tsLpnStockTable = masterDaoHelper.select(querySql, params);
        // 判断如果扫描到的箱码值编码存在，但是查询不到相关的库存条码数据，报错
        if (tsLpnStockTable.isEmpty()) {
            // Raised before permission filtering, naming the pack code.
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0854", packLpn));
        }

        // The table is filtered by the user's material rights and left in params under
        // TS_LPN_STOCK_TABLE for the client; nothing is returned.
        wmsTsReplayByLpnService.filterByUserMtrlPower(params, tsLpnStockTable);
        params.setObject(TS_LPN_STOCK_TABLE, tsLpnStockTable);
    }

    /**
     * 检查箱码
     *
     * @param params
     */
    public void checkScanPackLpn(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "pack_lpn"}, 3L);
        String orgCode = params.getString("org_code");
        String packLpn = params.getString("pack_lpn");
        String message = "";

        // A separate row holds only org_code and lpn, so the registry check sees the pack code
        // under the lpn key and no other params.
        DataRow lpnRegParams = new DataRowImpl();
        lpnRegParams.setString("org_code", orgCode);
        lpnRegParams.setString("lpn", packLpn);
        checkHelper.checkData("bs_lpn_reg", lpnRegParams, 18945L);

        // Store rights are checked only when the client sends store_code.
        if (params.existsAndNotEmpty("store_code")) {
            String storeCode = params.getString("store_code");
            wmsTsReplayByLpnService.checkUserStorePower(orgCode, storeCode);
        }

        // 检查箱码是否正常
        DataRow drLpnTree = bsLpnCommonService.getBsLpnTreeDataRow(packLpn, orgCode);
        // A registered code with no label-tree row is rejected with bs.msg.0501.
        if (drLpnTree == null) {
            message = messageHelper.getAsFormat("bs.msg.0501", packLpn);
            throw new BusinessException(message);
        }

        // 返回标签的物料清单，前端直接显示
        queryTsMtrlTableByPack(params);
    }

    /**
     * 检查选择标签记录
     *
     * @param params
     */
    public void checkChooseTsMtrlLpnStockRecord(DataRow params) {
        // Unlike the material-lot variant, no store rights check is done, and storeloc_code and
        // lotno are not copied.
        checkHelper.checkParams(params, new String[]{"org_code", "ts_code", "lpn_id"}, 3L);
        String message = "";

        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 8590083073L);
        params.setNumeric("lpn_qty", bsLpnStockRow.getNumeric("lpn_qty"));
        params.setString("store_code", bsLpnStockRow.getString("store_code"));
        params.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));

        // Uses the mtrl_code copied just above from the label.
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
        params.setString("mtrl_name", bsMtrlRow.getString("mtrl_name"));
        params.setString("mtrl_desc", bsMtrlRow.getString("mtrl_desc"));
        wmsTsReplayByLpnService.checkUserMtrlPower(params, Collections.singletonList(bsMtrlRow.getString("mtrl_code")));

        String lpn = bsLpnStockRow.getString("lpn");

        // 如果物料已经盘点过了，询问是否重新扫描标签
        String queryTsLpn = "select mtrl_code, ts_lpn_stat, fact_by, snd_fact_by, snd_fact_date \n" +
                "from wms_ts_lpn_dt \n" +
                "where org_code = :org_code and ts_code = :ts_code and lpn_id = :lpn_id";

        DataRow dsTsLpnRow = masterDaoHelper.selectOne(queryTsLpn, params);
        // 判断标签是否在盘点单中
        if (dsTsLpnRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0259", lpn));
        }

        // A label in the order that was not first-counted (ts_lpn_stat 0 or empty fact_by) gets
        // the same error as one not in the order.
        if (dsTsLpnRow.getInt("ts_lpn_stat") == 0
                || dsTsLpnRow.existsAndIsEmpty("fact_by")) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0259", lpn));
        }

        // A set snd_fact_by means the label was already recounted; the client must resend with
        // confirm_mtrl_already_ts = y to recount it again.
        if (dsTsLpnRow.existsAndNotEmpty("snd_fact_by")) {
            boolean isConfirm = params.existsAndNotEmpty(CONFIRM_MTRL_ALREADY_TS) && "y".equals(params.getString(CONFIRM_MTRL_ALREADY_TS));
            if (!isConfirm) {
                message = messageHelper.getAsFormat("wms.msg.0263",
                        dsTsLpnRow.getString("mtrl_code"),
                        dsTsLpnRow.getString("snd_fact_by"),
                        formatHelper.formatDateTime(dsTsLpnRow.getDate("snd_fact_date")));
                throw new ClientConfirmException(CONFIRM_MTRL_ALREADY_TS, message);
            }
        }
    }

    /**
     * 检查盘点数量
     *
     * @param params
     */
    public void checkTsQty(DataRow params) {
        // Quantity and count rules live entirely in the LPN recount service; the pack variant adds
        // none of its own.
        wmsTsReplayByLpnService.checkTsReplayQtyAndCount(params);
    }

    /**
     * 保存复盘
     * @param params
     */
    @MasterTransactional
    public void saveTsReplayByPack(DataRow params) {
        // All writing is done by the LPN recount service inside this method's master transaction.
        wmsTsReplayByLpnService.saveTsReplayByLpn(params);
    }

}
