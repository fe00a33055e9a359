package com.renvevex.ims.common.service.wms.stockmanageattr;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class WmsStockPackService extends BaseService {

    @Autowired
    private BsLpnCommonService bsLpnCommonService;
    @Autowired
    private BsService bsService;
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    @Autowired
    private WmsTsHdCustomService wmsTsHdCustomService;

    /**
     * Packs the current inner LPN into the outer LPN. It places the inner LPN in the outer LPN's
     * SN tree and deducts its quantity from the top inner stock row. Depending on the case, it
     * also clears the pack relation, writes an outbound location transaction and logs the change.
     */
    private void saveInnerLpnDataForExtLpnIsSeq(DataRow reqParams, DataRow drExtLpnSnTree, DataRow drTopInnerLpnStock, DataRow drCurInnerLpn, boolean isTrxStoreloc) {
        String orgCode = reqParams.getString("org_code");
        String userCode = super.requestHelper.getUser().getUserCode();
        Date currentDate = super.masterDaoHelper.getServerDateTime();

        String extLpn = drExtLpnSnTree.getString("lpn");
        String curInnerLpn = drCurInnerLpn.getString("lpn");
        BigDecimal curInnerLpnQty = drCurInnerLpn.getNumeric("lpn_qty");

        BigDecimal topLpnQty = drTopInnerLpnStock.getNumeric("lpn_qty");

        //检查内层箱与外箱不在同一棵sn树的同一顶层节点下
        DataRow oldDrExtLpnSnTree = this.bsLpnCommonService.getBsSnTreeDataRow(extLpn, orgCode);
        DataRow drCurInnerLpnSnTree = this.bsLpnCommonService.getBsSnTreeDataRow(curInnerLpn, orgCode);
        if (oldDrExtLpnSnTree != null && drCurInnerLpnSnTree != null) {
            // Element [1] of the dot-split node_path is taken as the top node of each tree. A path
            // without a second segment would throw ArrayIndexOutOfBoundsException. If both LPNs
            // share that top node, packing is refused.
            String topExtLpnSnTreeNode = oldDrExtLpnSnTree.getString("node_path").split("\\.")[1];
            String topCurInnerLpnSnTreeNode = drCurInnerLpnSnTree.getString("node_path").split("\\.")[1];
            if (topExtLpnSnTreeNode.equals(topCurInnerLpnSnTreeNode)) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1090", new Object[]{extLpn, curInnerLpn}));
            }
        }

        // An inner LPN with no tree row gets a new node under the outer LPN. One that already has
        // a row is moved under the outer LPN's node instead.
        if (drCurInnerLpnSnTree == null) {
            // sn树新增节点
            DataRow snTreeCodeParams = new DataRowImpl();
            snTreeCodeParams.setString("org_code", orgCode);
            snTreeCodeParams.setString("dn_rule_code", "BS_SN_TREE_NODE");
            String lpnRsnTreeNode = this.bsService.createCode(snTreeCodeParams);

            DataRow lpnRbsSnTreeRow = new DataRowImpl();
            lpnRbsSnTreeRow.setString("sn_tree_node", lpnRsnTreeNode);
            lpnRbsSnTreeRow.setString("org_code", orgCode);
            lpnRbsSnTreeRow.setString("lpn", curInnerLpn);
            lpnRbsSnTreeRow.setString("ext_lpn", extLpn);
            //原始外层箱已经在sn树下，放在外层箱下面
            lpnRbsSnTreeRow.setString("node_path", drExtLpnSnTree.getString("node_path") + lpnRsnTreeNode + ".");
            lpnRbsSnTreeRow.setLong("node_level", drExtLpnSnTree.getLong("node_level") + 1L);
            super.masterDaoHelper.insertTable("bs_sn_tree", lpnRbsSnTreeRow);
        } else {
            this.changeSnTreeNodePathAndLevel(drCurInnerLpnSnTree, drExtLpnSnTree);
        }

        DataRow updatedLpnRstock = new DataRowImpl();
        // The old_ fields hold the top stock row's values from before this update. The log at the
        // end copies them together with the new values.
        updatedLpnRstock.setObject("old_lpn_id", drTopInnerLpnStock.getObject("lpn_id"));
        updatedLpnRstock.setObject("old_lpn_qty", topLpnQty);
        updatedLpnRstock.setObject("old_is_useup", drTopInnerLpnStock.getObject("is_useup"));
        updatedLpnRstock.setObject("old_lpn_lock_type", drTopInnerLpnStock.getObject("lpn_lock_type"));
        updatedLpnRstock.setObject("old_storeloc_code", drTopInnerLpnStock.getObject("storeloc_code"));
        updatedLpnRstock.setObject("old_ext_lpn", drTopInnerLpnStock.getObject("ext_lpn"));

        // If the inner quantity exceeds the top stock, both values are clamped. For example, top 5
        // and inner 8 give a remaining 0 and an inner quantity of 5. The location deduction below
        // therefore never takes more than the top stock held.
        BigDecimal lpnQty = NumberUtils.subtract(topLpnQty, curInnerLpnQty);
        if (NumberUtils.less(lpnQty, BigDecimal.ZERO)) {
            lpnQty = BigDecimal.ZERO;
            curInnerLpnQty = topLpnQty;
        }
        updatedLpnRstock.setObject("lpn_qty", lpnQty);
        // A stock row that reaches zero is marked used up and given lock type 3. Its location and
        // outer LPN are also cleared.
        if (NumberUtils.equal(BigDecimal.ZERO, lpnQty)) {
            updatedLpnRstock.setObject("is_useup", "y");
            updatedLpnRstock.setObject("lpn_lock_type", 3);
            updatedLpnRstock.setNull(new String[]{"storeloc_code", "ext_lpn"});
        }
        super.masterDaoHelper.updateTable("bs_lpn_stock", updatedLpnRstock);

        // This branch fires only when this update has just cleared an outer LPN that was set,
        // which means the stock went to zero.
        if (drTopInnerLpnStock.existsAndNotEmpty("ext_lpn") && updatedLpnRstock.existsAndIsEmpty("ext_lpn")) {
            this.bsLpnCommonService.deletePackRelationWhenEmpty(orgCode, drTopInnerLpnStock.getString("ext_lpn"));
        }

        // This reads the original row, not the update, so the location is still present even when
        // the update cleared it. The deducted quantity is the clamped inner quantity.
        if (drTopInnerLpnStock.existsAndNotEmpty("storeloc_code") && isTrxStoreloc) {
            // 扣减库位--------start

            DataRow srcStorelocOut = new DataRowImpl();
            //自增ID
            srcStorelocOut.setLong("loctran_inc", super.masterDaoHelper.getSequenceValue("loctran_inc"));
            //组织编码[org_code]
            srcStorelocOut.setString("org_code", orgCode);
            //单据日期[trx_date]
            srcStorelocOut.setDate("trx_date", currentDate);
            //操作人[trx_by]
            srcStorelocOut.setString("trx_by", userCode);
            //操作来源[opt_src_type]
            srcStorelocOut.setInt("opt_src_type", 33);
            //出入类型 2:出库[io_type]
            srcStorelocOut.setInt("io_type", 2);
            //交易数量[trx_qty]
            srcStorelocOut.setNumeric("trx_qty", curInnerLpnQty);
            //入\出\移的LPN[lpn]
            srcStorelocOut.setString("lpn", drTopInnerLpnStock.getString("lpn"));
            //内部批次号[lpn_id]
            srcStorelocOut.setString("lpn_id", drTopInnerLpnStock.getString("lpn_id"));
            //物料编码[mtrl_code]
            srcStorelocOut.setString("mtrl_code", drTopInnerLpnStock.getString("mtrl_code"));
            //出入源仓库编码[store_code]
            srcStorelocOut.setString("store_code", drTopInnerLpnStock.getString("store_code"));
            //出入源库位编码[storeloc_code]
            srcStorelocOut.setString("storeloc_code", drTopInnerLpnStock.getString("storeloc_code"));

            super.masterDaoHelper.insertTable("bs_storeloc_tran", srcStorelocOut);
            // ---------end
        }

        // This call runs whenever the top stock had an outer LPN, whether or not the stock was
        // used up.
        if (drTopInnerLpnStock.existsAndNotEmpty("ext_lpn")) {
            DataRow deleteParams = new DataRowImpl();
            deleteParams.setString("org_code", orgCode);
            deleteParams.setString("ext_lpn", drTopInnerLpnStock.getString("ext_lpn"));
            this.bsLpnCommonService.deletePackRelationForMp(deleteParams);
        }
        // 添加日志bs_log--------start
        BsLogDto lpnRbsLogDto = new BsLogDto();
        // lpn_qty_bf comes from the row before the update, and lpn_qty comes from the updated
        // values.
        lpnRbsLogDto.getBody().setString("org_code", orgCode).setString("evt_code", "EVT_WMS00038").setString("lpn_id", drTopInnerLpnStock.getString("lpn_id")).setString("lpn", drTopInnerLpnStock.getString("lpn")).setString("mtrl_code", drTopInnerLpnStock.getString("mtrl_code")).setNumeric("lpn_qty", updatedLpnRstock.getNumeric("lpn_qty")).setNumeric("lpn_qty_bf", drTopInnerLpnStock.getNumeric("lpn_qty"));
        DataRow otherBsLog = lpnRbsLogDto.add("bs_lpn_stock");
        otherBsLog.addAll(updatedLpnRstock);
        BsUtils.removeNotUpdatedOldKey(otherBsLog);

        this.bsService.insertBsLog(lpnRbsLogDto);
        // ---------end
    }

    /***
     * 获取fifo_date、ro_date、mf_date、exp_date的最小值
     */
    private DataRow getFifoRoMfdExpMinDate(DataTable bsLpnStockDataTable) {
        DataRow result = new DataRowImpl();

        List<Date> fifoDateList = new ArrayList<>();
        List<Date> roDateList = new ArrayList<>();
        List<Date> mfdDateList = new ArrayList<>();
        List<Date> expDateList = new ArrayList<>();

        for (DataRow drLpnStock : bsLpnStockDataTable.getRows()) {
            Date createdDate = drLpnStock.getDate("created_date");

            //FIFODate
            if (drLpnStock.notExistsOrIsEmpty("fifo_date")) {
                drLpnStock.setDate("fifo_date", createdDate);
            }
            //ReceivedOn
            if (drLpnStock.notExistsOrIsEmpty("ro_date")) {
                drLpnStock.setDate("ro_date", createdDate);
            }
            //mf_date
            if (drLpnStock.notExistsOrIsEmpty("mf_date")) {
                drLpnStock.setDate("mf_date", createdDate);
            }
            fifoDateList.add(drLpnStock.getDate("fifo_date"));
            roDateList.add(drLpnStock.getDate("ro_date"));
            mfdDateList.add(drLpnStock.getDate("mf_date"));

            //exp_date
            if (drLpnStock.existsAndNotEmpty("exp_date")) {
                expDateList.add(drLpnStock.getDate("exp_date"));
            }
        }
        result.setDate("min_fifo_date", Collections.min(fifoDateList));
        result.setDate("min_ro_date", Collections.min(roDateList));
        result.setDate("min_mf_date", Collections.min(mfdDateList));
        if (CollectionUtils.isNotEmpty(expDateList)) {
            result.setDate("min_exp_date", Collections.min(expDateList));
        }

        return result;
    }

    /**
     * Only lpn_type 2 counts as a pack. An LPN with no bs_lpn_reg row gives false.
     */
    private boolean checkLpnIsPack(String lpn) {
        boolean isPack = false;
        DataRow bsLpnRegParams = new DataRowImpl();
        bsLpnRegParams.setString("lpn", lpn);
        bsLpnRegParams = super.checkHelper.checkData("bs_lpn_reg", bsLpnRegParams, 0L);
        if (bsLpnRegParams != null && bsLpnRegParams.getInt("lpn_type") == 2) {
            isPack = true;
        }
        return isPack;
    }

    public void checkStorePower(String orgCode, String storeCode) {
        DataRow checkPowerParams = DataRowImpl.create();
        checkPowerParams.setString("org_code", orgCode);
        checkPowerParams.setString("store_code", storeCode);
        checkPowerParams.setString("user_code", super.requestHelper.getUser().getUserCode());
        this.bsService.bsCheckUserStorePower(checkPowerParams);
    }

    public void checkUserMtrlPower(DataRow reqParams, List<String> mtrlCodes) {
        //检查用户物料权限
        boolean isCheckMtrlPower = reqParams.existsAndNotEmpty("is_check_user_mtrl_power_by_stock_pack") && "y".equals(reqParams.getString("is_check_user_mtrl_power_by_stock_pack"));
        if (isCheckMtrlPower) {
            DataRow powerParams = DataRowImpl.create();
            powerParams.setString("aorg_code", reqParams.getString("org_code"));
            powerParams.setObject("amtrl_codes", mtrlCodes);
            powerParams.setString("auser_code", super.requestHelper.getUser().getUserCode());
            powerParams.setObject("auser_ctl_item", 2);
            this.bsService.bsCheckMtrlUserPower(powerParams);
        }
    }

    /**
     * 检查lpn是否被ts锁定
     *
     * @param reqParams reqParams
     */
    private void checkLpnIdIsTsLock(DataRow reqParams) {
        DataRow checkParams = DataRowImpl.create().setString("aorg_code", reqParams.getString("org_code")).setString("alpn_id", reqParams.getString("lpn_id"));
        DataRow checkResult = this.wmsTsHdCustomService.getLpnLockInfo(checkParams);
        // This throws only when is_lock is "y". An absent or other value lets the call pass.
        if (checkResult.existsAndNotEmpty("is_lock")) {
            if ("y".equals(checkResult.getString("is_lock"))) {
                String tsCode = checkResult.getString("ts_code");
                String message = super.messageHelper.getAsFormat("wms.msg.2083", new Object[]{super.checkHelper.getColumnNameAndValue(reqParams, "lpn_id"), tsCode});
                // Each later field that is present overwrites the message. The name shown is
                // therefore chosen in this order: new_pack_lpn first, then old_pack_lpn,
                // inner_lpn, ext_lpn and lpn_id.
                if (reqParams.existsAndNotEmpty("ext_lpn")) {
                    message = super.messageHelper.getAsFormat("wms.msg.2083", new Object[]{super.checkHelper.getColumnNameAndValue(reqParams, "ext_lpn"), tsCode});
                }
                if (reqParams.existsAndNotEmpty("inner_lpn")) {
                    message = super.messageHelper.getAsFormat("wms.msg.2083", new Object[]{super.checkHelper.getColumnNameAndValue(reqParams, "inner_lpn"), tsCode});
                }
                if (reqParams.existsAndNotEmpty("old_pack_lpn")) {
                    message = super.messageHelper.getAsFormat("wms.msg.2083", new Object[]{super.checkHelper.getColumnNameAndValue(reqParams, "old_pack_lpn"), tsCode});
                }
                if (reqParams.existsAndNotEmpty("new_pack_lpn")) {
                    message = super.messageHelper.getAsFormat("wms.msg.2083", new Object[]{super.checkHelper.getColumnNameAndValue(reqParams, "new_pack_lpn"), tsCode});
                }
                throw new BusinessException(message);
            }
        }
    }

    /**
     * 检查是否需要打印
     *
     * @param reqParams reqParams
     * @return boolean
     */
    public boolean isNeedPrint(DataRow reqParams) {
        // Printing is considered only for ext_lpn_type 1. Every other type returns false.
        super.checkHelper.checkParams(reqParams, new String[]{"org_code", "ext_lpn", "ext_lpn_type"}, 3L);
        String orgCode = reqParams.getString("org_code");
        boolean isNeedPrint = false;
        if (1 == reqParams.getInt("ext_lpn_type")) {
            DataRow drLpnStock = DataRowImpl.create().setString("lpn", reqParams.getString("ext_lpn"));
            drLpnStock = super.checkHelper.checkData("bs_lpn_stock", drLpnStock, 140737488355328L);
            // If the outer LPN has no stock row, the top stock of inner_lpn is used instead.
            if (drLpnStock == null) {
                String innerLpn = reqParams.getString("inner_lpn");
                drLpnStock = this.getTopLpnStockByCurLpn(innerLpn, orgCode);
            }
            if (drLpnStock != null) {
                DataRow drMtrl = DataRowImpl.create().setString("org_code", reqParams.getString("org_code")).setString("mtrl_code", drLpnStock.getString("mtrl_code"));
                drMtrl = super.checkHelper.checkData("bs_mtrl", drMtrl, 1L);
                int mtrlPtype = drMtrl.getInt("mtrl_ptype");
                // 物料包装类型[mtrl_ptype]为2或3时显示标签打印模板表
                if (2 == mtrlPtype || 3 == mtrlPtype) {
                    // This flag is a side effect on the caller's reqParams. The method returns
                    // true whenever a stock row is found, whatever the packaging type.
                    reqParams.setString("show_label_print_temp_table", "y");
                }
                isNeedPrint = true;
            }
        }
        return isNeedPrint;
    }

    public DataTable getLabelPrintTempTable(DataRow reqParams) {
        super.checkHelper.checkParams(reqParams, new String[]{"org_code", "ext_lpn"}, 3L);
        DataTable dsLabelTemp = new DataTable();
        String orgCode = reqParams.getString("org_code");
        String extLpn = reqParams.getString("ext_lpn");
        DataRow drLpnReg = DataRowImpl.create().setString("lpn", extLpn);
        DataRow drLpnStock = super.checkHelper.checkData("bs_lpn_stock", drLpnReg, 0L);
        // When no stock row exists for the outer LPN, the top stock of inner_lpn is used as a
        // fallback.
        if (drLpnStock == null) {
            String innerLpn = reqParams.getString("inner_lpn");
            drLpnStock = this.getTopLpnStockByCurLpn(innerLpn, orgCode);
        }

        String mtrlCode = drLpnStock.getString("mtrl_code");
        // drLpnReg is reused as the lookup key and then replaced by the registration row. The
        // result may be null.
        drLpnReg = super.checkHelper.checkData("bs_lpn_reg", drLpnReg, 0L);
        //按物料和客户查询可用的标签模板
        DataRow qryParams = DataRowImpl.create().setString("org_code", reqParams.getString("org_code")).setString("mtrl_code", mtrlCode);
        // This is the union of product-bound and customer-bound templates. A null cust_code on a
        // product link, or a null prod_code on a customer link, matches any value.
        String sql = "select distinct b.label_temp_code, b.label_temp_name, b.label_temp_type, b.prt_tool_type, b.label_class, \n" +
                "b.is_preset, b.is_valid, b.remark \n" +
                "from bs_prod_lb a \n" +
                "  inner join bs_label_temp b on a.label_temp_code=b.label_temp_code\n" +
                "where a.org_code=:org_code\n" +
                "  and a.prod_code=:mtrl_code\n" +
                "  and (a.cust_code is null or a.cust_code=:cust_code)\n" +
                "  and b.label_temp_type in (1,2,3,5) and b.is_valid = 'y'\n" +
                "union \n" +
                "select distinct b.label_temp_code, b.label_temp_name, b.label_temp_type, b.prt_tool_type, b.label_class, \n" +
                "b.is_preset, b.is_valid, b.remark \n" +
                "from bs_cust_lb a \n" +
                "  inner join bs_label_temp b on a.label_temp_code=b.label_temp_code\n" +
                "where a.org_code=:org_code\n" +
                "  and a.cust_code=:cust_code\n" +
                "  and (a.prod_code is null or a.prod_code=:mtrl_code)\n" +
                "  and b.label_temp_type in (1,2,3,5) and b.is_valid = 'y'";

        // The customer on an unused registered LPN takes precedence over the customer on the stock
        // row.
        boolean isFindByLpnReg = (drLpnReg != null
                && "n".equals(drLpnReg.getString("is_lpn_used"))
                && drLpnReg.existsAndNotEmpty("cust_code"));
        if (isFindByLpnReg) {
            qryParams.setString("cust_code", drLpnReg.getString("cust_code"));
            dsLabelTemp = super.masterDaoHelper.select(sql, qryParams);
            return dsLabelTemp;
        }

        // Stock with lock type 3, which the packing code sets when stock is used up, is not used
        // for the customer lookup.
        boolean isFindByLpnStock = ((3 != drLpnStock.getInt("lpn_lock_type")) && drLpnStock.existsAndNotEmpty("cust_code"));
        if (isFindByLpnStock) {
            qryParams.setString("cust_code", drLpnStock.getString("cust_code"));
            dsLabelTemp = super.masterDaoHelper.select(sql, qryParams);
            return dsLabelTemp;
        }

        // With no usable customer, an empty table is returned without querying.
        return dsLabelTemp;
    }

    public String getDetailLpnPrintTempCode(DataRow reqParams) {
        super.checkHelper.checkParams(reqParams, new String[]{"org_code"}, 3L);
        String labelTempCode = "";
        String orgCode = reqParams.getString("org_code");
        String userCode = Objects.requireNonNull(super.requestHelper.getUser()).getUserCode();
        String menuCode = super.requestHelper.getMenuCode();
        DataRow queryPrintParams = DataRowImpl.create();
        queryPrintParams.setString("user_code", userCode);
        // The per-user local parameter is keyed as menu code, a dash, then org code.
        String prmCode = menuCode + "-" + orgCode;
        queryPrintParams.setString("local_prm_code", prmCode);
        DataRow localPrm = super.checkHelper.checkData("bs_local_prm", queryPrintParams, 0L);
        try {
            if (localPrm != null && "y".equals(localPrm.getString("is_valid")) && localPrm.existsAndNotEmpty("local_prm_value")) {
                DataRowImpl localDataRow = (DataRowImpl) CoreUtils.jsonToObject(localPrm.getString("local_prm_value"), DataRowImpl.class);
                if (localDataRow.existsAndNotEmpty("label_temp_code")) {
                    labelTempCode = localDataRow.getString("label_temp_code");
                }
            }
        } catch (Exception e) {
            labelTempCode = "";
        }
        // A blank code from the local parameter also falls back to org parameter bsp014.
        if (StringUtils.isBlank(labelTempCode)) {
            labelTempCode = this.bsOrgPrmService.getString(orgCode, "bsp014", false);
        }
        return labelTempCode;
    }
}
