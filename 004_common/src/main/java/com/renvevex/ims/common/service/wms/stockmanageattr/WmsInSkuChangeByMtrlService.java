/*
 * Changes the SKU of LPN stock rows for one material to a target SKU. selectDetail lists candidate
 * rows: in stock, quality status 2 or 3, unlocked, positive quantity, a SKU different from the
 * target, and optionally only materials the user controls. checkDetail validates the first chosen
 * row against stored stock, rejects the change when SKU attributes differ, and writes stock fields
 * back into params. The fields it writes match the ones updateLpnQty requires. updateLpnQty then,
 * in one transaction, either rewrites the SKU of the whole row or splits it into a reduced old row
 * and a new row carrying the target SKU, logging every write to BS_LOG and IMS_LOG.
 */
package com.renvevex.ims.common.service.wms.stockmanageattr;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;

/**
 *    按商品单换单
 */
public class WmsInSkuChangeByMtrlService extends BaseService {
    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;

    @Autowired
    private BsService bsService;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     *    获取数据
     * @param params
     * @param result
     */
    public void checkDetail(DataRow params, DataRow result) {
        // 校验
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String mtrlCode = checkHelper.checkParamsAndGetValue(params, "mtrl_code", 3L, String.class);
        int mgType = checkHelper.checkParamsAndGetValue(params, "mg_type", 3L, Integer.class);
        String storeCode = checkHelper.checkParamsAndGetValue(params, "store_code", 3L, String.class);
        String atoSkuCode = checkHelper.checkParamsAndGetValue(params, "after_change_sku_code", 3L, String.class);
        // All six parameters are mandatory, but only the first row of detailTable is read below.
        DataTable detailTable = checkHelper.checkParamsAndGetValue(params, "detailTable", 3L, DataTable.class);

        // 校验货主下规则的商品编码，权限范围里是否包含了该用户
        DataRow checkMtrlParams = DataRowImpl.create();
        // The material is passed as a one-element list, and user control item 2 is the same value
        // that selectDetail matches in user_ctl_range ('%,2,%').
        checkMtrlParams.setObject("aorg_code", params.getString("org_code"));
        checkMtrlParams.setObject("amtrl_codes", Collections.singletonList(mtrlCode));
        checkMtrlParams.setObject("auser_code", requestHelper.getUser().getUserCode());
        checkMtrlParams.setObject("auser_ctl_item", 2);
        bsService.bsCheckMtrlUserPower(checkMtrlParams);

        // 取第一行明细
        DataRow detailRow = detailTable.get(0);
        // The lpn_id of the first detail row is the key for the stock lookup; any further rows are
        // ignored.
        String lpnId = detailRow.getString("lpn_id");

        // 库存
        DataRow bsLpnStockParams = DataRowImpl.create();
        bsLpnStockParams.setString("org_code", orgCode);
        bsLpnStockParams.setString("lpn_id", lpnId);
        bsLpnStockParams.setString("store_code", storeCode);
        // The lookup also includes store_code, so an LPN held in a different store fails here
        // before any SKU comparison.
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", bsLpnStockParams, 35192966366209L);

        // 校验库存商品与所选商品一致
        BusinessAssertion.isTrue(mtrlCode.equals(bsLpnStockRow.getString("mtrl_code")),
            messageHelper.getAsFormat("wms.msg.1417", new Object[]{lpnId, bsLpnStockRow.getString("mtrl_code")})
        );

        // 如果商品相同，提示商品已经是该商品，单换单无意义
        if(atoSkuCode.equals(bsLpnStockRow.getString("sku_code"))){
            // For mg_type 2 the message also carries the lot number; any other type reports only
            // material and SKU.
            if(mgType == 2){
                throw new BusinessException(
                    messageHelper.getAsFormat("wms.msg.0860", new Object[]{bsLpnStockRow.getString("mtrl_code"), bsLpnStockRow.getString("lotno"), bsLpnStockRow.getString("sku_code")})
                );
            }else{
                throw new BusinessException(
                    messageHelper.getAsFormat("wms.msg.0861", new Object[]{bsLpnStockRow.getString("mtrl_code"), bsLpnStockRow.getString("sku_code")})
                );
            }
        }

        // 校验货位所关联的仓组 ，权限范围里是否包含了该用户
        DataRow paramsPower = DataRowImpl.create();
        // The store power check runs only after the same-SKU case has been rejected.
        paramsPower.setString("org_code", orgCode);
        paramsPower.setString("store_code", storeCode);
        paramsPower.setString("user_code", requestHelper.getUser().getUserCode());
        bsService.bsCheckUserStorePower(paramsPower);

        // 校验商品属性是否相同
        String afmSkuCode = bsLpnStockRow.getString("sku_code");
        DataRow inParams = DataRowImpl.create();
        inParams.setString("aorg_code",orgCode);
        inParams.setString("amtrl_code",mtrlCode);
        inParams.setString("ato_sku_code",atoSkuCode);
        // afm is the SKU currently on the stored stock row and ato the requested one;
        // bsGetDiffSkuValue returns one row per differing attribute.
        inParams.setString("afm_sku_code",afmSkuCode);

        // 获取前后商品属性的差异
        DataTable dsDiffSkuValue = bsService.bsGetDiffSkuValue(inParams);

        // 该商品下任意品属属性发生变化，则不允许保存单据
        if (!dsDiffSkuValue.isEmpty()) {
            // The loop throws on the first difference row that matches a branch. fm flag 2 is
            // tested before fm flag 1, and both before to flag 1. For example, fm 0 and to 1 gives
            // 0865, or 0866 with the lot number when mgType is 3. A row matching none of these
            // branches passes, so the change is allowed when no row matches.
            for (int i = 0; i < dsDiffSkuValue.size(); i++) {
                DataRow dataRow = dsDiffSkuValue.get(i);
                int fmSkuTypeSpcl = dataRow.getInt("fm_sku_type_spcl");
                int toSkuTypeSpcl = dataRow.getInt("to_sku_type_spcl");
                if (fmSkuTypeSpcl == 2) {
                    throw new BusinessException(
                        messageHelper.getAsFormat("wms.msg.0862", new Object[]{mtrlCode, dataRow.getString("fm_sku_type_value")})
                    );
                }else if (fmSkuTypeSpcl == 1) {
                    if (mgType == 3) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0864", new Object[]{mtrlCode, bsLpnStockRow.getString("lotno"), dataRow.getString("fm_sku_type_value")}));
                    } else {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0863", new Object[]{mtrlCode, dataRow.getString("fm_sku_type_value")}));
                    }
                } else if (toSkuTypeSpcl == 1) {
                    if (mgType == 3) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0866", new Object[]{mtrlCode, bsLpnStockRow.getString("lotno"), dataRow.getString("to_sku_type_value")}));
                    } else {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0865", new Object[]{mtrlCode, dataRow.getString("to_sku_type_value")}));
                    }
                }
            }
        }

        // 赋值
        params.setString("storesub_code", detailRow.getString("storesub_code"));
        // storesub_code comes from the caller's detail row, which selectDetail fills from
        // bs_storeloc. The remaining fields come from the stored stock row.
        params.setString("storeloc_code", bsLpnStockRow.getString("storeloc_code"));
        params.setString("sku_code", bsLpnStockRow.getString("sku_code"));
        params.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));

        // old_lpn_qty, set just below, later becomes both the upper bound for lpn_qty and the
        // old_lpn_qty condition in updateLpnQty's partial branch.
        params.setString("lpn", bsLpnStockRow.getString("lpn"));
        // 锁定标识
        params.setInt("lpn_lock_type", bsLpnStockRow.getInt("lpn_lock_type"));
        // 质量属性
        params.setInt("qlty_stat", bsLpnStockRow.getInt("qlty_stat"));
        // 原数量
        params.setObject("old_lpn_qty", bsLpnStockRow.getObject("lpn_qty"));
    }


    /**
     *  查询明细
     * @param params
     */
    public DataRow selectDetail(DataRow params) {
        // All four keys are required. after_change_sku_code is compared against the normalised SKU
        // in the query.
        checkHelper.checkParams(params, new String[]{"org_code", "mtrl_code", "store_code", "after_change_sku_code"}, 3L);
        // The CASE maps a null or empty sku_code to N'-'. With a target of '-', rows without a SKU
        // are therefore excluded, while for any other target they are listed.
        StringBuilder sql = new StringBuilder(
               "select a.*, b.storesub_code\n" +
               "from bs_lpn_stock a\n" +
               "left join bs_storeloc b on a.org_code = b.org_code and a.store_code = b.store_code and a.storeloc_code = b.storeloc_code \n" +
               "where a.org_code=:org_code and a.mtrl_code=:mtrl_code and a.store_code=:store_code\n" +
               "and a.loc_stat=1 and a.qlty_stat in (2,3) and a.lpn_lock_type=0\n " +
               " and case when a.sku_code is null or a.sku_code='' then N'-' else a.sku_code end <>:after_change_sku_code\n " +
               " and a.lpn_qty>0\n");
        DataRow p = DataRowImpl.create();
        p.setObject("aorg_code",params.getObject("org_code"));
        p.setObject("auser_code",requestHelper.getUser().getUserCode());
        p.setObject("auser_ctl_item",2);
        // Only when bsIsMtrlUserPower returns true is the query narrowed to materials the user
        // controls.
        boolean flag = bsService.bsIsMtrlUserPower(p);
        // 校验商品权限是否存在
        if(flag){
            // Wrapping user_ctl_range in commas makes '%,2,%' match 2 only as a whole item: '1,2'
            // becomes ',1,2,' and matches, while '12' becomes ',12,' and does not.
            sql.append("and exists(select 1 from bs_mtrl_user x where a.org_code=x.org_code \n" +
                    "and a.mtrl_code=x.mtrl_code and x.user_code=:user_code and ',' || user_ctl_range || ',' like '%,2,%')");
            // user_code is added to the caller's params because the select binds its named
            // parameters from that row.
            params.setObject("user_code",requestHelper.getUser().getUserCode());
        }

        // 查询结果
        DataTable detailTable = masterDaoHelper.select(sql.toString(), params);
        DataRow result = DataRowImpl.create();
        // 返回查询结果
        result.setObject("detailtable", detailTable);
        return result;
    }

    /**
     *    执行交易
     * @param params
     * @param result
     */
    @MasterTransactional
    public void updateLpnQty(DataRow params, DataRow result) {
        // 必传参数校验
        checkHelper.checkParams(params, new String[]{"after_change_sku_code", "lpn_id","org_code", "mtrl_code", "store_code",
                "lpn_lock_type", "qlty_stat", "old_lpn_qty", "lpn_qty"}, 3L);

        // 可传参数
        checkHelper.checkParams(params, new String[]{"lpn", "sku_code"}, 1L);

        // 变量定义
        String atoSkuCode = params.getString("after_change_sku_code");
        // sku_code and lpn are optional and may be absent. A missing sku_code is written as the
        // old_sku_code value unchanged.
        String skuCode = params.getString("sku_code");
        String lpnId = params.getString("lpn_id");
        String lpn = params.getString("lpn");
        String orgCode = params.getString("org_code");
        String mtrlCode = params.getString("mtrl_code");
        String storeCode = params.getString("store_code");
        Integer lpnLockType = params.getInt("lpn_lock_type");
        Integer qltyStat = params.getInt("qlty_stat");
        BigDecimal oldLpnQty = params.getNumeric("old_lpn_qty");
        // lpn_qty is then checked to lie within zero and old_lpn_qty, so a change can never move
        // more than the row held when it was checked.
        BigDecimal lpnQty = params.getNumeric("lpn_qty");

        // 数量的校验判断
        checkHelper.checkNumberDataRow(params, "lpn_qty", 65536L, BigDecimal.ZERO,oldLpnQty);

        // 查询库存
        DataRow bsLpnStockParam = DataRowImpl.create();
        // The stock row is read here only for its lotno.
        BsUtils.setColumnCodeAndValueFromRow(bsLpnStockParam, params, new String[]{"org_code", "lpn_id", "lpn"});

        // 数据校验
        DataRow bsLpnStockDb = checkHelper.checkData("bs_lpn_stock", bsLpnStockParam, 3L);

        // 查询商品
        DataRow mtrlParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(mtrlParam, params, new String[]{"org_code", "mtrl_code"});
        // mg_type drives the log document code. For example, mg_type 3 with lotno L1 logs under
        // L1, while mg_type 3 without a lot, or any other type, logs under the material code.
        DataRow mtrlDb = checkHelper.checkData("bs_mtrl", mtrlParam, 3L);

        // 批号作为单据号的默认值
        int mgType = mtrlDb.getInt("mg_type");

        // 如果管理类型不是批号管理，直接用商品编号登记日志
        String docCode = (mgType == 3 && bsLpnStockDb.existsAndNotEmpty("lotno"))
                ? bsLpnStockDb.getString("lotno")
                : mtrlCode;

        // compareTo ignores scale, so 10 and 10.00 count as equal and take the full-change branch.
        boolean equals = lpnQty.compareTo(oldLpnQty) == 0;

        // 库存全部单换单
        if (equals) {
            // 更新库存
            DataRow updateParams = DataRowImpl.create();
            // 新值
            updateParams.setObject("sku_code", atoSkuCode);
            // 旧值
            updateParams.setObject("old_sku_code", skuCode);
            // 条件
            updateParams.setObject("old_lpn_id", lpnId);
            // These old_ values are the update conditions, tying the update to the org, material,
            // lock type, quality status and store seen when the detail was checked.
            updateParams.setObject("old_org_code", orgCode);
            updateParams.setObject("old_mtrl_code", mtrlCode);
            updateParams.setObject("old_lpn_lock_type", lpnLockType);
            updateParams.setObject("old_qlty_stat", qltyStat);
            updateParams.setObject("old_store_code", storeCode);

            // 更新
            masterDaoHelper.updateTable("bs_lpn_stock", updateParams);

            // 登记BS_LOG
            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setObject("org_code", orgCode);
            // All three BS_LOG entries in this method share event code EVT_WMS00045.
            bsLogDto.getBody().setObject("evt_code", "EVT_WMS00045");
            bsLogDto.getBody().setObject("mtrl_code", mtrlCode);
            bsLogDto.getBody().setObject("lpn_id", lpnId);
            bsLogDto.getBody().setObject("lpn", lpn);
            // In the full branch the table row records only the SKU change; quantity stays as it
            // was.
            DataRow otherBsLogRow = bsLogDto.add("bs_lpn_stock");
            otherBsLogRow.setObject("sku_code", atoSkuCode);
            otherBsLogRow.setObject("old_sku_code", skuCode);
            bsService.insertBsLog(bsLogDto);

            // 登记IMS_LOG
            insertLog(docCode, updateParams);

        } else {
            // 库存部分换单
            // 更新库存
            DataRow updateParams = DataRowImpl.create();
            // 剩余数量
            updateParams.setObject("lpn_qty", oldLpnQty.subtract(lpnQty));
            // 旧值
            updateParams.setObject("old_lpn_qty", oldLpnQty);
            // 条件
            updateParams.setObject("old_lpn_id", lpnId);
            // Partial branch example: old 10, moved 4. The old row drops to 6 and keeps its SKU,
            // and a new row of 4 is inserted below with the target SKU.
            updateParams.setObject("old_org_code", orgCode);
            updateParams.setObject("old_mtrl_code", mtrlCode);
            updateParams.setObject("old_lpn_lock_type", lpnLockType);
            updateParams.setObject("old_qlty_stat", qltyStat);
            updateParams.setObject("old_store_code", storeCode);
            // 更新
            masterDaoHelper.updateTable("bs_lpn_stock", updateParams);

            // 登记BS_LOG
            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setObject("org_code", orgCode);
            bsLogDto.getBody().setObject("evt_code", "EVT_WMS00045");
            bsLogDto.getBody().setObject("mtrl_code", mtrlCode);
            bsLogDto.getBody().setObject("lpn_id", lpnId);
            bsLogDto.getBody().setObject("lpn", lpn);
            // lpn_qty_bf holds the quantity before the change; lpn_qty holds the remainder.
            bsLogDto.getBody().setObject("lpn_qty", oldLpnQty.subtract(lpnQty));
            bsLogDto.getBody().setObject("lpn_qty_bf", oldLpnQty);
            DataRow otherBsLogRow = bsLogDto.add("bs_lpn_stock");
            otherBsLogRow.setObject("lpn_qty", oldLpnQty.subtract(lpnQty));
            otherBsLogRow.setObject("old_lpn_qty", oldLpnQty);
            bsService.insertBsLog(bsLogDto);

            // 登记IMS_LOG
            insertLog(docCode,updateParams);

            // 新增库存
            String newLpnId = uuidHelper.next();
            // 查询旧库存
            DataRow bsLpnStockParams = DataRowImpl.create();
            // The source row is re-read by lpn_id after the update, so the copy starts from its
            // current columns; quantity and SKU are then overwritten.
            bsLpnStockParams.setString("lpn_id", lpnId);
            DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", bsLpnStockParams, 0L);
            // 新值
            bsLpnStockRow.setString("global_id", null);
            bsLpnStockRow.setString("lpn_id", newLpnId);
            bsLpnStockRow.setNumeric("lpn_qty", lpnQty);
            bsLpnStockRow.setString("sku_code", atoSkuCode);
            // 新增
            masterDaoHelper.insertTable("bs_lpn_stock", bsLpnStockRow);

            // 登记BS_LOG
            bsLogDto = new BsLogDto();
            bsLogDto.getBody().setObject("org_code", orgCode);
            bsLogDto.getBody().setObject("evt_code", "EVT_WMS00045");
            bsLogDto.getBody().setObject("mtrl_code", mtrlCode);
            bsLogDto.getBody().setObject("lpn_id", newLpnId);
            bsLogDto.getBody().setObject("lpn_qty", lpnQty);
            // The new row is logged with a before-quantity of zero and its full column set.
            bsLogDto.getBody().setObject("lpn_qty_bf", BigDecimal.ZERO);
            otherBsLogRow = bsLogDto.add("bs_lpn_stock");
            otherBsLogRow.addAll(bsLpnStockRow);
            bsService.insertBsLog(bsLogDto);

            // 登记IMS_LOG
            insertLog(docCode,bsLpnStockRow);
        }
    }

    /**
     * Each call writes one IMS_LOG entry of type m, with the given row as log_data under docCode.
     * The partial branch calls it twice, once for the update and once for the inserted row.
     */
    private void insertLog(String docCode, DataRow updateParams) {
        // 登记IMS_LOG
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", docCode);
        masterDaoHelper.insertImsLog(logParams);
    }
}
