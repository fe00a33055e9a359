/*
 * Serves incoming-material inspection: it lists LPN stock records that are not yet marked with
 * quality status 1 and lets the user confirm inspection on a selection. The constructor's base
 * query and beforeSelect's default ordering produce the list. confirmInspect checks and saves an
 * inspection for the whole selection through QcClCommonService first. It then, for each LPN,
 * releases dynamic take-stock holds, sets qlty_stat to 1 and writes an event log, all in one
 * transaction.
 */
package com.renvevex.ims.qc.model;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClCommonService;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 来料检验
 */
@DataModel("qc/qcInMtrlInspect")
public class QcInMtrlInspectModel extends MasterDataModel {

    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    @Autowired
    private QcClCommonService qcClCommonService;
    @Autowired
    private BsService bsService;
    @Autowired
    private WmsTsHdCustomService wmsTsHdCustomService;

    /**
     * Only located, unlocked, non-empty stock with is_rc 'n' and qlty_stat other than 1 is listed.
     * Setting qlty_stat to 1 in confirmInspect therefore removes an LPN from this list.
     */
    public QcInMtrlInspectModel() {
        setModelCode("bs_lpn_stock");
        setBaseSelectSql("select \n"
                + "bs_lpn_stock.*,\n"
                + "ims_org.org_name ,\n"
                + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name,\n"
                + "bs_store.store_name ,\n"
                + "bs_mtrl.mtrl_name ,\n"
                + "bs_mtrl.mtrl_desc,\n"
                + "bs_mtrl.munit,\n"
                + "bs_mtrl.sl_code,\n"
                + "bs_sl.sl_name ,\n"
                + "bs_mtrl.mtype_code ,\n"
                + "bs_mtrl_type.mtype_name,\n"
                + "bs_mtrl_sku_hd.sku_name \n"
                + "from bs_lpn_stock \n"
                + "left join ims_org on ims_org.org_code = bs_lpn_stock.org_code \n"
                + "left join vi_created_name on bs_lpn_stock.created_by = vi_created_name.user_code \n"
                + "left join vi_updated_name on bs_lpn_stock.updated_by = vi_updated_name.user_code \n"
                + "left join bs_store on bs_lpn_stock.org_code = bs_store.org_code and bs_lpn_stock.store_code = bs_store.store_code \n"
                + "left join bs_mtrl on bs_lpn_stock.org_code = bs_mtrl.org_code and bs_lpn_stock.mtrl_code = bs_mtrl.mtrl_code \n"
                + "left join bs_mtrl_type on bs_lpn_stock.org_code = bs_mtrl_type.org_code and bs_mtrl_type.mtype_code = bs_mtrl.mtype_code \n"
                + "left join bs_sl on bs_lpn_stock.org_code = bs_sl.org_code and bs_mtrl.sl_code = bs_sl.sl_code \n"
                + "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = bs_lpn_stock.org_code and bs_mtrl_sku_hd.mtrl_code = bs_lpn_stock.mtrl_code and bs_mtrl_sku_hd.sku_code = bs_lpn_stock.sku_code\n"
                + "where bs_lpn_stock.loc_stat = 1 and bs_lpn_stock.lpn_qty > 0 \n"
                + "and bs_lpn_stock.qlty_stat != 1 and bs_lpn_stock.lpn_lock_type = 0 and bs_lpn_stock.is_rc = 'n'");
    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        super.beforeSelect(selectParams, fixedParams);
        // The super call runs first so the parent's parameter handling still applies. The default
        // order is used only when the request gives none.
        String orderBy = selectParams.getOrderBy();
        if (orderBy.isEmpty()) {
            selectParams.setOrderBy("store_code desc,mtrl_code desc,storeloc_code desc");
        }
    }

    /**
     * The steps share one transaction, so a failure in any LPN's update or log should not leave
     * the earlier inspection save applied on its own.
     */
    @MasterTransactional
    @ResponseBody
    @RequestMapping(value = "/confirmInspect", method = RequestMethod.POST)
    public void confirmInspect(@RequestBody final Params inParams) {
        checkHelper.checkParams(inParams, "select_data", 3L);
        DataTable dataTable = inParams.getObject("select_data", DataTable.class);
        // Authority, org and material are all taken from the first selected row, so the whole
        // selection is handled as one org and material.
        authorityHelper.checkUrl("modify", dataTable.get(0).getString("org_code"));
        DataRow row = DataRowImpl.create();
        row.setString("org_code", dataTable.get(0).getString("org_code"));
        row.setString("mtrl_code", dataTable.get(0).getString("mtrl_code"));
        // The full selection goes into the service row as "lpns". The check runs before the save,
        // so it can stop the request before anything is written.
        row.setObject("lpns", dataTable);
        qcClCommonService.checkInspectByIsc(row);
        qcClCommonService.saveInspectByIsc(row);
        dataTable.forEach(lpnStock -> {
            // Each selected row is checked against bs_lpn_stock, and the returned row, not the
            // client row, supplies every value used below.
            DataRow dataRow = checkHelper.checkData("bs_lpn_stock", lpnStock, 9131147265L);

            // 释放动态盘点LPN
            DataRow comParams = DataRowImpl.create();
            // The take-stock service expects the org and LPN under the keys "aorg_code" and
            // "alpn_id".
            comParams.setString("aorg_code", dataRow.getString("org_code"));
            comParams.setString("alpn_id", dataRow.getString("lpn_id"));
            wmsTsHdCustomService.releaseDynamicTsLpn(comParams);

            // 更新质量状态并记录日志
            DataRow updateLpnStock = DataRowImpl.create();
            // qlty_stat is set to 1, with the LPN id and its prior status passed alongside as
            // old_lpn_id and old_qlty_stat.
            updateLpnStock.setObject("qlty_stat", 1);
            updateLpnStock.setObject("old_qlty_stat", dataRow.getObject("qlty_stat"));
            updateLpnStock.setObject("old_lpn_id", dataRow.getObject("lpn_id"));
            masterDaoHelper.updateTable("bs_lpn_stock", updateLpnStock);
            BsLogDto bsLogs = new BsLogDto();
            bsLogs.getBody().setObject("org_code", dataRow.getObject("org_code"));
            bsLogs.getBody().setObject("evt_code", "EVT_QCS000001");
            bsLogs.getBody().setObject("lpn_id", dataRow.getObject("lpn_id"));
            bsLogs.getBody().setObject("lpn", dataRow.getObject("lpn"));
            bsLogs.getBody().setObject("mtrl_code", dataRow.getObject("mtrl_code"));
            // The log keeps a bs_lpn_stock detail row recording the new and previous quality
            // status for the LPN.
            DataRow otherRow = bsLogs.add("bs_lpn_stock");
            otherRow.setObject("qlty_stat", 1);
            otherRow.setObject("old_qlty_stat", dataRow.getObject("qlty_stat"));
            bsService.insertBsLog(bsLogs);
        });
    }
}
