/*
 * Unlocks locked LPN stock: either a single serial-code LPN, or every lock-type-4 stock row under
 * a pack code. During scanning, checkStepScanLpn resolves the code through analysisLpnQrcode,
 * which validates the org first and sets lpn_type 1 or 2, then runs the same validation the save
 * uses. saveStockUnLockData gathers rows through checkPackNotEmptyAndGetLockData or checkSeqLpn.
 * For each row it sets lpn_lock_type to 0 and nulls ref_lock_code, writing one IMS_LOG and one
 * BS_LOG entry. Material power is checked only when params holds
 * stock_un_lock_check_user_mtrl_power.
 */
package com.renvevex.ims.common.service.wms.stockmanageattr;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsStockUnLockByLpnService extends BaseService {

    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;

    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    @Autowired
    private BsLpnStockService bsLpnStockService;

    @Autowired
    private BsService bsService;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * 根据扫描解锁数据
     */
    public void saveStockUnLockData(DataRow params) {
        // 解锁数据
        DataTable updateData = new DataTable();
        // The save does not call analysisLpnQrcode. It decides pack or serial from the lpn already
        // in params, as written by checkStepScanLpn.
        if(bsLpnCommonService.isPackLpn(params)){
            updateData = checkPackNotEmptyAndGetLockData(params);
            params.setInt("lpn_type", 2);
        }else{
            // 校验序列码作业
            DataRow bsLpnStockRow = checkSeqLpn(params);
            // 将序列码的库存行加入解锁数据
            DataRowImpl bsLpnStockRowImpl = new DataRowImpl();
            // The single serial-code stock row is wrapped in a DataRowImpl so both branches feed
            // the loop the same table shape.
            bsLpnStockRowImpl.addAll(bsLpnStockRow);
            updateData.add(bsLpnStockRowImpl);
            params.setInt("lpn_type", 1);
        }

        // Each row is updated and logged on its own, so a pack with three locked rows produces
        // three updates, three IMS_LOG entries and three BS_LOG entries.
        for (DataRow dataRow : updateData.getRows()) {
            DataRow updateParams = DataRowImpl.create();
            // The old_ columns act as conditions, including quantity and lock type, tying the
            // update to the values read during validation.
            BsUtils.setOldColumnCodeAndValueFromRow(updateParams, dataRow, new String[]{
                    "org_code", "lpn", "lpn_id", "lpn_qty", "qlty_stat", "lpn_lock_type", "ref_lock_code"});
            // 0 is the same lock type that selectDetail in the SKU change service requires for a
            // row to be listed.
            updateParams.setObject("lpn_lock_type", 0);
            // 置空关联锁定单据编号
            updateParams.setNull("ref_lock_code");
            masterDaoHelper.updateTable("bs_lpn_stock", updateParams);
            // 回写IMS_LOG
            DataRow imsLogParams = new DataRowImpl();
            imsLogParams.setString("log_type", "m");
            imsLogParams.setObject("log_data", updateParams);
            // updateParams carries lpn only as old_lpn, so getStringOrOld falls back to that value
            // for the document code.
            imsLogParams.setString("doc_code", DataRowUtils.getStringOrOld(updateParams, "lpn"));
            masterDaoHelper.insertImsLog(imsLogParams);

            // 登记BS_LOG
            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setString("evt_code","EVT_WMS00042");
            // 行的org_code/lpn_id/lpn/mtrl_code取值或旧值
            BsUtils.setColumnCodeAndValueFromRowOrOld(bsLogDto.getBody(), dataRow, new String[]{"org_code", "lpn_id", "lpn", "mtrl_code"});
            DataRow bsLogDataRow = DataRowImpl.create();
            // The BS_LOG row records before and after values of lock type and ref_lock_code; the
            // after value of ref_lock_code is null.
            BsUtils.setColumnCodeAndValueFromRow(bsLogDataRow, updateParams, new String[]{
                    "old_lpn_lock_type", "lpn_lock_type", "old_ref_lock_code", "ref_lock_code"
            });
            bsLogDto.add("bs_lpn_stock").addAll(bsLogDataRow);
            bsService.insertBsLog(bsLogDto);
        }
    }

    /**
     * 步骤1：校验货主
     *
     * @param params      入参
     */
    public void checkStepOrgCode(DataRow params) {
        // 检查组织的合法性
        checkHelper.checkData("ims_org", params, 9L);
    }

    /**
     * 步骤2：校验标签
     *
     * @param params       入参
     */
    public void checkStepScanLpn(DataRow params) {
        // 解析标签
        analysisLpnQrcode(params);

        if(2 == params.getInt("lpn_type")){
            // 校验包装码是否允许解锁
            checkPackNotEmptyAndGetLockData(params);
        }else{
            // 校验序列码作业的合法性校验
            checkSeqLpn(params);
        }
    }

    /**
     * 校验序列码作业的合法性
     */
    private DataRow checkSeqLpn(DataRow params){
        DataRow lpnStockCheckDataRow = DataRowImpl.create();
        lpnStockCheckDataRow.setString("org_code", params.getString("org_code"));
        lpnStockCheckDataRow.setString("lpn",params.getString("lpn"));

        // The base check flags are always sent; the power parameter ORs in one more bit and adds
        // user control item 2.
        long checkType = 70506187346945L;
        if(params.exists("stock_un_lock_check_user_mtrl_power")){
            // 保存单据的时候做权限校验
            lpnStockCheckDataRow.setInt("auser_ctl_item", 2);
            // 校验登录用户是否存在当前用户的控制范围中的校验
            checkType |= 0x8000000000000L;
        }
        lpnStockCheckDataRow.setLong("check_type", checkType);
        DataRow bsLpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(lpnStockCheckDataRow);
        return bsLpnStockRow;
    }

    /**
     * 校验包装码是否允许解锁
     *
     * @param params 入参
     */
    private DataTable checkPackNotEmptyAndGetLockData(DataRow params) {
        // 检查包装码
        DataRow bsRegLpnRow = checkHelper.checkData("bs_lpn_reg", params, 513L);
        // The registered pack must have lpn_loc_stat 1 before its tree is read.
        checkHelper.checkStat(bsRegLpnRow, "lpn", "lpn_loc_stat", 1);

        String packLpn = bsRegLpnRow.getString("lpn");

        // 1.该包材码没有下级任何LPN或商品
        DataRow bsLpnTreeRow = bsLpnCommonService.getBsLpnTreeDataRow(bsRegLpnRow);
        // A null tree means the pack holds no LPN or material, which is reported as 0615.
        if (null == bsLpnTreeRow) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0615", new Object[]{packLpn}));
        }

        // 2.存在特征为锁定-包材码的序列码
        String querySql = "select lpn,lpn_id,org_code,lpn_qty,qlty_stat,lpn_lock_type,ref_lock_code,mtrl_code \n"
                + "from bs_lpn_stock \n"
                + "where org_code =:org_code and lpn_qty > 0 and lpn_lock_type = 4 \n"
                + "and loc_stat = 1 and ext_lpn in (:lpns) \n";
        // Only rows with lock type 4, quantity above 0 and loc_stat 1 qualify, and only when their
        // ext_lpn is among the child ext LPNs of the pack node. An empty result raises 0417.
        DataRow queryParams = DataRowImpl.create();
        queryParams.setObject("org_code", bsRegLpnRow.getObject("org_code"));
        List<String> lpnLists = bsLpnCommonService.getChildExtLpnsForCurrentNode(bsLpnTreeRow);
        queryParams.setObject("lpns", lpnLists);
        DataTable lockData = masterDaoHelper.select(querySql, queryParams);
        if (lockData.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0417", new Object[]{packLpn}));
        }

        // 3.校验用户控制权限
        if(params.exists("stock_un_lock_check_user_mtrl_power")){
            // 校验权限
            List<String> mtrlCodes = lockData.stream().map(obj -> obj.getString("mtrl_code")).distinct().collect(Collectors.toList());
            // The distinct material codes of the locked rows are checked in one call rather than
            // row by row.
            DataRow checkMtrlUserParams = BsUtils.addColumnCodePrefixA(params, new String[]{"org_code"});
            // 校验登录用户是否存在于当前用户的控制范围中的校验
            String userCode = requestHelper.getUser() == null ? "" : requestHelper.getUser().getUserCode();
            // With no logged-in user an empty user code is sent, and it also appears in the 2244
            // message.
            checkMtrlUserParams.setString("auser_code", userCode);
            checkMtrlUserParams.setObject("amtrl_codes", mtrlCodes);
            checkMtrlUserParams.setInt("auser_ctl_item", 2);
            DataTable powerData = bsService.bsGetMtrlUserPower(checkMtrlUserParams);
            // 过滤无权商品的解锁数据
            Collection<DataRowImpl> powerList = BsUtils.filterMtrlPowerData(lockData.getRows(), powerData);
            lockData.clearRows();
            lockData.addRows(powerList);

            if(lockData.isEmpty()){
                throw new BusinessException(
                    messageHelper.getAsFormat("wms.msg.2244", new Object[]{userCode, packLpn,
                        columnMapHelper.getColumnValueName("user_ctl_range", 2)})
                );
            }
        }
        // checkStepScanLpn discards this table and uses the call only for its exceptions.
        return lockData;
    }

    /**
     * 二维码解析
     *
     * @param params    入参
     */
    private void analysisLpnQrcode(DataRow params) {
        // 组织编号校验
        checkStepOrgCode(params);

        // 二维码解析
        String lpn = bsIdQrcodeService.getLpn(params);
        // lpn_type defaults to 1 (serial) and becomes 2 when the parsed code is a pack code.
        params.setString("lpn", lpn);
        params.setInt("lpn_type", 1);
        // 包装码判断
        if(bsLpnCommonService.isPackLpn(lpn)){
            params.setInt("lpn_type", 2);
        }
    }
}
