/*
 * Validates a reallocation request for one LPN stock record and dispatches its save.
 * wmsAllotForRntBefCheck turns the request keys into a new parameter row, loads the stock and
 * material rows and rejects moves inside the same store and org and stock whose qlty_stat is 1. It
 * then fills source, target and option fields and sets is_rnt to y. wmsAllotForRntSave reads keys
 * that the check writes, such as to_org_code and new_pack_lpn_qrcode. It reloads the stock and
 * material and routes to one of three save methods by lpn_type and mg_type.
 */
package com.renvevex.ims.common.service.wms.allotmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 不敞开调配保存
 */
public class WmsAllotForRntService extends BaseService {

    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private WmsAllotNotByLpnService wmsAllotNotByLpnService;

    @Autowired
    private WmsAllotNotByMtrlService wmsAllotNotByMtrlService;

    /**
     * 不敞开调配保存前检查
     */
    public DataRow wmsAllotForRntBefCheck(DataRow params) {

        // The incoming request keys carry an "a" prefix; the four listed ones are validated here
        // before being copied under the names in newColumnCodes.
        checkHelper.checkParams(params, new String[]{ "alpn_id", "ato_org_code", "ato_store_code", "aopt_src_type" }, 3L);

        String[] newColumnCodes = new String[] { "lpn_id", "to_org_code", "to_store_code", "opt_src_type" };
        DataRow allotParams = BsUtils.removeColumnCodePrefixA(params, newColumnCodes);

        // The stock row found by lpn_id is the source of org, store, material and quality state
        // for everything below.
        DataRow drLpnStock = checkHelper.checkData("bs_lpn_stock", allotParams, 1L);

        DataRow rowParamsMtrl = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(rowParamsMtrl, drLpnStock, new String[] { "org_code", "mtrl_code" });
        DataRow drMtrl = checkHelper.checkData("bs_mtrl", rowParamsMtrl, 1L);

        // The label used in error messages depends on the material's management type: the LPN for
        // type 1, the material code for type 2, material code plus lot number for type 3. Any
        // other type leaves it empty.
        String errStatInfo = "";
        if (drMtrl.getInt("mg_type") == 1) {
            errStatInfo = checkHelper.getColumnNameAndValue(drLpnStock, new String[] { "lpn" });
        } else if (drMtrl.getInt("mg_type") == 2) {
            errStatInfo = checkHelper.getColumnNameAndValue(drLpnStock, new String[] { "mtrl_code" });
        } else if (drMtrl.getInt("mg_type") == 3) {
            errStatInfo = checkHelper.getColumnNameAndValue(drLpnStock, new String[] { "mtrl_code", "lotno" });
        }
        allotParams.setString("start_er_info", errStatInfo);

        // Only an identical store and an identical org together are rejected, so the same store
        // code under a different org passes.
        if (drLpnStock.getString("store_code").equals(allotParams.getString("to_store_code"))
                && drLpnStock.getString("org_code").equals(allotParams.getString("to_org_code"))) {
            throw new BusinessException(
                    messageHelper.getAsFormat("wms.msg.1823", new Object[] { errStatInfo, drLpnStock.getString("store_code") }));
        }

        if (1 == drLpnStock.getInt("qlty_stat")) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1824",
                    new Object[] { errStatInfo, columnMapHelper.getColumnValueName("qlty_stat", drLpnStock.getInt("qlty_stat")) }));
        }

        // qlty_stat 1 was rejected above, so for example qlty_stat 2 gives allot_type 1 and the
        // smallest value reaching here yields no 0 from a stored 1.
        allotParams.setInt("allot_type", drLpnStock.getInt("qlty_stat") - 1);
        allotParams.setString("src_org_code", drLpnStock.getString("org_code"));
        allotParams.setString("src_store_code", drLpnStock.getString("store_code"));
        BsUtils.copyNotBlankValue(drLpnStock, allotParams, new String[] { "org_code", "lpn", "mtrl_code" });
        // The stock's LPN text doubles as the QR code value read by the save services.
        allotParams.setString("lpn_qrcode", drLpnStock.getString("lpn"));

        // 指定了目标库位时绑定库位
        if (params.existsAndNotEmpty("ato_storeloc_code")) {
            allotParams.setString("bind_storeloc", "y");
            allotParams.setString("to_storeloc_code", this.getStringOrDefaultBlank(params, "ato_storeloc_code"));
        }
        // 扩展lpn
        if (params.existsAndNotEmpty("aext_lpn")) {
            allotParams.setString("new_pack_lpn_qrcode", this.getStringOrDefaultBlank(params, "aext_lpn"));
        }
        // 判断是否指定了参考单据的批号
        if (params.existsAndNotEmpty("aref_code")) {
            allotParams.setString("ref_code", this.getStringOrDefaultBlank(params, "aref_code"));
        }
        // 判断是否指定了调配数量
        if (params.existsAndNotEmpty("allot_qty")) {
            allotParams.setObject("allot_qty", params.getObject("allot_qty"));
        }
        // 判断是否指定了生产单
        if (params.existsAndNotEmpty("apmn_code")) {
            allotParams.setObject("pmn_code", params.getObject("apmn_code"));
        }
        // 判断是否指定了工单
        if (params.existsAndNotEmpty("amo_code")) {
            allotParams.setObject("mo_code", params.getObject("amo_code"));
        }

        // Marks the row as coming from this flow; both flags are set unconditionally on every
        // call.
        allotParams.setObject("is_rnt", "y");
        allotParams.setString("is_allot_no", "n");

        return allotParams;
    }

    public void wmsAllotForRntSave(DataRow params) {
        // Expects the row produced by wmsAllotForRntBefCheck, which carries opt_src_type and
        // lpn_id.
        checkHelper.checkParams(params, new String[] { "opt_src_type" }, 3L);

        DataRow drLpnStock = checkHelper.checkData("bs_lpn_stock", params, 1L);

        DataRow rowParamsMtrl = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(rowParamsMtrl, drLpnStock, new String[] { "org_code", "mtrl_code" });
        DataRow drMtrl = checkHelper.checkData("bs_mtrl", rowParamsMtrl, 1L);

        // The full stock row is placed in params so the downstream save services receive it along
        // with the request fields.
        params.setObject("bs_lpn_stock", drLpnStock);
        params.setObject("is_pack_lpn", "n");
        // "y" only when the stock already belongs to the target org, e.g. org A stock moving to
        // org A store B.
        params.setObject("is_org_code_eq",
                drLpnStock.getString("org_code").equals(params.getString("to_org_code")) ? "y"
                        : "n");

        // Pack LPNs (lpn_type 2) take the pack path regardless of material type;
        // confirm_allot_pact records whether a new pack LPN QR code was supplied.
        if (drLpnStock.getInt("lpn_type") == 2) {
            params.setObject("is_pack_lpn", "y");
            if (params.existsAndNotEmpty("new_pack_lpn_qrcode")) {
                params.setObject("confirm_allot_pact", "other");
            } else {
                params.setObject("confirm_allot_pact", "other_not");
            }
            wmsAllotNotByLpnService.saveNotAllotByPackLpn(params);
        } else {
            // 料管类型（1：Lpn管理（序列码） 2：商品管理 3：商品+批号管理）
            if (drMtrl.getInt("mg_type") == 2 || drMtrl.getInt("mg_type") == 3) {
                wmsAllotNotByMtrlService.saveNotAllotNotByMtrl(params);
            } else {
                wmsAllotNotByLpnService.saveNotAllotByLpn(params);
            }

        }

    }

    /**
     * Returns an empty string instead of null when the column is missing, so setString never
     * receives null here.
     */
    private String getStringOrDefaultBlank(final DataRow dataRow, final String columnCode) {
        return DataRowUtils.getStringOrDef(dataRow, columnCode, "");
    }

}
