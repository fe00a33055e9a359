/*
 * Handles receiving against a wms_aux document by scanning an LPN, filling in the step hooks of
 * BaseWmsAuxRcvByLpnService. checkStepScanAndBlind validates the document and optional MO and
 * resolves main_code. It then hands LPN matching to checkStepScanAndBlindBase and writes the
 * matched stock row's lpn_id and mtrl_code, a one-entry blind_list and a formatted blind_error_msg
 * back into params. checkStepSelectMoCodeAfter fills default source type and event code.
 * scanLpnFindAux turns a scanned QR value into an LPN and finds a document code for it.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;

import java.util.ArrayList;
import java.util.List;

/**
 * 按LPN收货
 */
public class WmsAuxRcvByLpnService extends BaseWmsAuxRcvByLpnService {

    @Override
    public void checkStepScanAndBlind(DataRow params) {
        checkHelper.checkData("wms_aux", params,
                2561L);

        // MO checks run only when mo_code is present and non-empty; the second checkData call
        // returns the bs_mo row that the lock check needs.
        if (params.existsAndNotEmpty("mo_code")) {
            checkHelper.checkData("bs_mo", params,
                    6145L);
            DataRow bsMoRow = checkHelper.checkData("bs_mo", params, 1L);
            checkMoIsTfLock(bsMoRow);
        }

        // blind_list is put into params while still empty, so the row added to this same list
        // further down appears in params without setting it again.
        List<DataRow> blindList = new ArrayList<>();
        params.setObject("blind_list", blindList);
        DataRow selMpMtrlTableRow = getSelectTableRow(params);
        // main_code falls back to mtrl_code when main_code is missing or empty, e.g. main_code ""
        // with mtrl_code "M1" gives "M1".
        params.setString("main_code", selMpMtrlTableRow.existsAndNotEmpty("main_code") ? selMpMtrlTableRow.getString("main_code") : selMpMtrlTableRow.getString("mtrl_code"));

        // Only scan_lpn_type 2 forces lpn_id from the first row of bs_lpn_stock_table, so that
        // table must hold at least one row in this case.
        if (params.existsAndNotNull("scan_lpn_type") && 2 == params.getInt("scan_lpn_type")) {
            // 回车选中时需要按传入lpn_id匹配
            DataRow selectRow = params.getObject("bs_lpn_stock_table", DataTable.class).get(0);
            params.setString("lpn_id", selectRow.getString("lpn_id"));
        }

        // A null result ends the step early, leaving blind_list empty and lpn_id, mtrl_code and
        // blind_error_msg untouched by this method.
        DataRow blindParams = this.checkStepScanAndBlindBase(params);
        if (blindParams == null) {
            return;
        }

        // The matched stock row comes back under lpn_stock_row; its lpn_id replaces any lpn_id set
        // from the selected table row above.
        DataRow lpnStockRow = blindParams.getObject("lpn_stock_row", DataRow.class);

        // 保存lpn_id
        params.setString("lpn_id", lpnStockRow.getString("lpn_id"));

        params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
        // 校验是否存在于wms_aux_mtrl中
        this.checkMtrlExistsInWmsAux(params, lpnStockRow);

        // 存储一个物料的值
        DataRow blindRow = DataRowImpl.create();
        blindRow.setString("mtrl_code", params.getString("mtrl_code"));
        blindList.add(blindRow);

        // The message, built from the LPN and material code, is stored in params rather than
        // thrown.
        String blindErrorMsg = messageHelper.getAsFormat("wms.msg.1221", lpnStockRow.getString("lpn"), lpnStockRow.getString("mtrl_code"));
        params.setString("blind_error_msg", blindErrorMsg);
    }

    @Override
    protected void checkStepSelectMoCodeAfter(DataRow params) {
        // The defaults below apply only when the key is missing or null, so values supplied by the
        // caller are kept.
        checkHelper.checkData("wms_aux", params,
                524289L);
        if (params.notExistsOrIsNull("opt_src_type")) {
            params.setInt("opt_src_type", 30);
        }
        if (params.notExistsOrIsNull("evt_code")) {
            params.setString("evt_code", "EVT_WMS00035");
        }
    }

    public DataTable getMpMnMtrlDtTableForThird(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "wms_aux_code"}, 3L);

        // The check steps write into this copy, so the keys they add do not land in the caller's
        // params row.
        DataRow tableParams = DataRowImpl.create();
        tableParams.addAll(params);

        this.checkStepSelectMoCode(tableParams);

        return getMpMnMtrlDtTable(tableParams);
    }

    // 按扫描的LPN查找单据：先按单据LPN匹配，再按LPN库存物料匹配
    public DataRow scanLpnFindAux(DataRow params) {
        params.setString("lpn_qrcode", params.getString("scan_lpn_find_wms_aux_code"));  //对二维码解码
        String lpn = bsIdQrcodeService.getLpn(params);
        params.setString("lpn", lpn);

        DataRow oneRow;
        StringBuilder query = new StringBuilder();

        // First match: the smallest wms_aux_code in this org with aux_type 2 and aux_stat 2 that
        // lists the scanned LPN in wms_aux_lpn.
        query.append("select min(a.wms_aux_code) wms_aux_code\n");
        query.append("from wms_aux a\n");
        query.append("where a.aux_type=2 and a.aux_stat=2 and a.org_code=:org_code\n");
        query.append("and exists(\n");
        query.append("  select 1 from wms_aux_lpn x where a.org_code=x.org_code and a.wms_aux_code=x.wms_aux_code and x.lpn=:lpn\n");
        query.append(")\n");
        oneRow = masterDaoHelper.selectOne(query.toString(), params);
        // An aggregate min still returns a row when nothing matches, so an empty wms_aux_code is
        // checked as well as a null row.
        if (oneRow != null && oneRow.existsAndNotEmpty("wms_aux_code")) {
            params.setString("wms_aux_code", oneRow.getString("wms_aux_code"));
            // Returns the caller's own params, now holding lpn and wms_aux_code.
            return params;
        }

        query = new StringBuilder();

        // Fallback: take the distinct materials on the LPN, skipping lpn_lock_type 3 rows, and
        // pick the smallest document whose wms_aux_mtrl lists any of them; the org is bound
        // through the material join.
        query.append("with tmp_mtrl as (\n");
        query.append("  select distinct org_code,mtrl_code\n");
        query.append("  from bs_lpn_stock a \n");
        query.append("  where org_code=:org_code \n");
        query.append("  and lpn=:lpn \n");
        query.append("  and lpn_lock_type<>3\n");
        query.append(")\n");
        query.append("select min(a.wms_aux_code) wms_aux_code\n");
        query.append("from wms_aux a\n");
        query.append("where a.aux_type=2\n");
        query.append("  and a.aux_stat=2\n");
        query.append("and exists(\n");
        query.append("  select 1 from wms_aux_mtrl x,tmp_mtrl y \n");
        query.append("  where x.org_code=y.org_code and x.mtrl_code=y.mtrl_code\n");
        query.append("    and a.org_code=x.org_code and a.wms_aux_code=x.wms_aux_code\n");
        query.append(")\n");
        oneRow = masterDaoHelper.selectOne(query.toString(), params);
        // If neither query finds a document, a BusinessException with message wms.msg.0050 is
        // raised.
        if (oneRow == null || oneRow.notExistsOrIsEmpty("wms_aux_code")) {
            throw new BusinessException(messageHelper.get("wms.msg.0050"));
        }
        params.setString("wms_aux_code", oneRow.getString("wms_aux_code"));
        return params;
    }
}
