/*
 * Binds a customer label code to a container and later unbinds it, using rows of wms_cust_lb_bind.
 * Binding uses checkScanBindLpn, which resolves the scan, loads the container's stock row and
 * refuses an already bound container; saveBindByLpn then refuses a known label code and inserts a
 * bound row. Unbinding uses checkScanUnBindVal, which finds the bound row by label or by container
 * and stores it as bind_row; saveUnBind then marks that row unbound. Both saves add an ims_log
 * entry.
 */
package com.renvevex.ims.common.service.wms.stockmanageattr;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsCustLbBindAndUnBindService extends BaseService {

    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;

    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    /**
     * 验证组织数据
     */
    public void checkImsOrgData(DataRow params) {
        // 验证参数
        this.checkHelper.checkData("ims_org", params, 9L);
    }

    /**
     * 判断条码
     */
    public void checkScanBindLpn(DataRow params) {
        // Sets lpn on params, which the query below binds as :lpn.
        this.analysisLpnQrcode(params);
        // Left joins keep the stock row even without a material or a type 3 attribute; prod_* and
        // mo_code are then null.
        String querySql = " select a.*,b.mtrl_code as prod_code,b.mtrl_desc as prod_desc,b.mtrl_name as prod_name,c.lpnattr_value as mo_code \n"
                + "from bs_lpn_stock a \n" + "left join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code \n"
                + "left join bs_lpn_attr c on a.lpn_id=c.lpn_id and c.lpnattr_type=3 \n" + "where a.lpn=:lpn and a.org_code =:org_code \n";

        DataRow bsLpnStockRow = masterDaoHelper.selectOne(querySql, params);
        if (bsLpnStockRow == null) {
            throw new BusinessException(this.checkHelper.getColumnUndefinedMsg(params, new String[]{"lpn", "org_code"}));
        }

        // bsLpnStockRow supplies lpn_id as the bind value. Any still-bound row for this container
        // raises wms.msg.2413 with its label code.
        String sql = "select cust_lb_code from wms_cust_lb_bind where lpn_id =:lpn_id and is_bind = 'y'";
        DataRow wmsCustLbBindRow = masterDaoHelper.selectOne(sql, bsLpnStockRow);
        if (wmsCustLbBindRow != null) {
            String msg = messageHelper.getAsFormat("wms.msg.2413", new Object[]{params.getString("lpn"), wmsCustLbBindRow.getString("cust_lb_code")});
            throw new BusinessException(msg);
        }

        // Copies lpn_id, mo_code and the product fields onto params for saveBindByLpn and the
        // display.
        BsUtils.setColumnCodeAndValueFromRow(params, bsLpnStockRow, new String[]{"lpn_id", "mo_code", "prod_code", "prod_name", "prod_desc"});
    }


    /**
     * 扫描解绑定数据检查解绑定条件
     */
    public void checkScanUnBindVal(DataRow params) {

        // Without an explicit way, unbinding goes by label code.
        if (params.notExistsOrIsEmpty("unbind_way")) {
            params.setString("unbind_way", "unbind_way_lb");
        }
        boolean unBindWayForLpn = BsUtils.checkColumnEquals(params, "unbind_way", "unbind_way_lpn");

        String querySql = " select a.*,c.mtrl_code as prod_code,c.mtrl_name as prod_name,c.mtrl_desc as prod_desc  \n"
                + "from wms_cust_lb_bind a \n" + "left join bs_lpn_stock b on a.lpn_id=b.lpn_id \n"
                + "left join bs_mtrl c on b.org_code=c.org_code and b.mtrl_code=c.mtrl_code \n"
                + "where a.org_code=:org_code and a.is_bind='y' \n";
        // In container mode the scan must be resolved before the select, since the query binds
        // :lpn.
        if (unBindWayForLpn) {
            // 判断条码
            this.analysisLpnQrcode(params);
        }
        querySql += unBindWayForLpn ? "and a.lpn =:lpn \n" : "and a.cust_lb_code =:cust_lb_code \n";

        // Only rows of this organization still marked is_bind 'y' are found. The error message
        // names whichever key was searched.
        DataRow bindRow = masterDaoHelper.selectOne(querySql, params);
        if (bindRow == null) {
            String msgKey = unBindWayForLpn ? "wms.msg.2418" : "wms.msg.2419";
            String msgColumn = unBindWayForLpn ? "lpn" : "cust_lb_code";
            throw new BusinessException(messageHelper.getAsFormat(msgKey, params.getString(msgColumn)));
        }

        params.setObject("bind_row", bindRow);
    }

    @MasterTransactional
    public void saveBindByLpn(DataRow params) {

        // Matches the label code regardless of is_bind, so an unbound row for the same label also
        // blocks a new binding.
        String sql = "select lpn from wms_cust_lb_bind where cust_lb_code =:cust_lb_code ";
        DataRow wmsCustLbBindRow = masterDaoHelper.selectOne(sql, params);
        if (wmsCustLbBindRow != null) {
            String msg = messageHelper.getAsFormat("wms.msg.2414", new Object[]{params.getString("cust_lb_code"), wmsCustLbBindRow.getString("lpn")});
            throw new BusinessException(msg);
        }

        // lpn_id and mo_code here come from checkScanBindLpn, which must have run on the same
        // params.
        DataRow insertRow = BsUtils.deepCopyColumnValueRow(params, new String[]{"org_code", "lpn_id", "lpn", "cust_lb_code", "mo_code"});

        insertRow.setString("is_bind", "y");
        insertRow.setDate("bind_date", this.masterDaoHelper.getServerDateTime());
        insertRow.setString("bind_by", this.requestHelper.getUser().getUserCode());
        insertRow.setString("custlbbind_id", uuidHelper.next());

        masterDaoHelper.insertTable("wms_cust_lb_bind", insertRow);
        insertImsLogData(insertRow, "a");

    }

    @MasterTransactional
    public void saveUnBind(DataRow params) {
        DataRow bindRow = params.getObject("bind_row", DataRow.class);

        DataRow updateRow = DataRowImpl.create();
        // The old_ keys carry the bound row's current id, unbind_by, lpn and is_bind 'y', paired
        // with the new unbound values below.
        updateRow.setString("old_custlbbind_id", bindRow.getString("custlbbind_id"));
        updateRow.setString("old_unbind_by", bindRow.getString("unbind_by"));
        updateRow.setString("old_lpn", bindRow.getString("lpn"));
        updateRow.setString("old_is_bind", "y");

        updateRow.setString("is_bind", "n");
        updateRow.setString("unbind_by", this.requestHelper.getUser().getUserCode());
        updateRow.setDate("unbind_date", this.masterDaoHelper.getServerDateTime());

        masterDaoHelper.updateTable("wms_cust_lb_bind", updateRow);
        insertImsLogData(updateRow, "m");

        // Copies the bound row's fields back onto params for display after the save.
        BsUtils.setColumnCodeAndValueFromRow(params, bindRow, new String[]{"org_code", "lpn", "cust_lb_code", "mo_code", "prod_code", "prod_name", "prod_desc"});
    }

    /**
     * 分析lpn二维码
     */
    private void analysisLpnQrcode(DataRow params) {
        // Resolves the scanned code to an lpn and runs checkSeqLpn on it before scan_lpn_type is
        // set to 1.
        String lpn = this.bsIdQrcodeService.getLpn(params);
        params.setString("lpn", lpn);
        this.bsLpnCommonService.checkSeqLpn(params);

        params.setInt("scan_lpn_type", 1);
    }

    /**
     * 记录IMS_LOG日志
     * 
     * @param row
     *            需要记录的log
     * @param logType
     *            日志类型
     */
    private void insertImsLogData(DataRow row, String logType) {
        DataRow imsLogParams = new DataRowImpl();
        imsLogParams.setString("log_type", logType);
        imsLogParams.setObject("log_data", row);
        // The bind row holds lpn directly, while the unbind row holds it only as old_lpn. doc_code
        // is read through getStringOrOld for that reason.
        imsLogParams.setString("doc_code", DataRowUtils.getStringOrOld(row, "lpn"));
        this.masterDaoHelper.insertImsLog(imsLogParams);
    }
}
