/*
 * Handles box-based entry for supply requests. An outside system can fetch a request's material
 * lines, and a scanned box can be resolved to an open request in two tries: first through boxes
 * listed on requests, then through materials held in the box. checkStepScanAndBlind checks the
 * request and order, then builds blind_list and blind_error_msg from the selected material line
 * and the box stock. After the order is selected, the source type and event code get defaults.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述：领补料申请业务按箱录入
 */
public class WmsAuxSupplyByLpnService extends BaseWmsAuxSupplyByLpnService {

    /**
     * 第三方系统调用接口，根据申请单获取对应的物料明细信息
     */
    public DataTable getMpMnMtrlDtTableForThird(DataRow params) {
        // Works on a copy, so the keys added by the select step do not reach the caller's row.
        this.checkHelper.checkParams(params, new String[]{"org_code", "wms_aux_code"}, 3L);
        DataRow tableParams = DataRowImpl.create();
        tableParams.addAll(params);
        this.checkStepSelectMoCode(tableParams);
        return this.getMpMnMtrlDtTable(tableParams);
    }

    public DataRow scanLpnFindAux(DataRow params) { // 根据扫描的箱码查找补料申请单，找不到则提示
        // The scanned value is resolved to a box number, which both queries bind as :lpn.
        params.setString("lpn_qrcode", params.getString("scan_lpn_find_wms_aux_code"));
        String lpn = this.bsIdQrcodeService.getLpn(params);
        params.setString("lpn", lpn);
        
        StringBuilder query = new StringBuilder();
        // Picks the smallest code among requests with aux_type 3 and aux_stat 2 in this org that
        // already list the box.
        query.append("select min(a.wms_aux_code) wms_aux_code\n");
        query.append("from wms_aux a\n");
        query.append("where a.aux_type=3 and a.aux_stat=2 and a.org_code=:org_code\n");
        query.append("and exists(\n");
        query.append("  select 1 from wms_aux_lpn x where a.org_code=x.org_code and a.wms_aux_code=x.wms_aux_code and x.lpn=:lpn\n");
        query.append(")\n");
        
        DataRow oneRow = this.masterDaoHelper.selectOne(query.toString(), params);
        if (oneRow != null && oneRow.existsAndNotEmpty("wms_aux_code")) {
            params.setString("wms_aux_code", oneRow.getString("wms_aux_code"));
            return params;
        }
        
        // 按箱内库存物料查找申请单
        query = new StringBuilder();
        // Fallback: the materials in the box's stock, excluding rows with lpn_lock_type 3, are
        // matched against request materials. The smallest matching request code wins.
        query.append("with tmp_mtrl as (\n");
        query.append("  select distinct org_code,mtrl_code\n");
        query.append("  from bs_lpn_stock a \n");
        query.append("  where org_code=:org_code \n");
        query.append("  and lpn=:lpn \n");
        query.append("  and lpn_lock_type<>3\n");
        query.append(")\n");
        query.append("select min(a.wms_aux_code) wms_aux_code\n");
        query.append("from wms_aux a\n");
        query.append("where a.aux_type=3\n");
        query.append("  and a.aux_stat=2\n");
        query.append("and exists(\n");
        query.append("  select 1 from wms_aux_mtrl x,tmp_mtrl y \n");
        query.append("  where x.org_code=y.org_code and x.mtrl_code=y.mtrl_code\n");
        query.append("    and a.org_code=x.org_code and a.wms_aux_code=x.wms_aux_code\n");
        query.append(")\n");
        
        oneRow = this.masterDaoHelper.selectOne(query.toString(), params);
        if (oneRow != null && !oneRow.notExistsOrIsEmpty("wms_aux_code")) {
            params.setString("wms_aux_code", oneRow.getString("wms_aux_code"));
            return params;
        }
        
        // Reached only when both queries find no request.
        throw new BusinessException(this.messageHelper.get("wms.msg.0050"));
    }
    
    @Override
    public void checkStepScanAndBlind(DataRow params) {
        // 补料申请单校验
        checkHelper.checkData("wms_aux", params, 3073L);
        // 检查生产订单的相关信息
        if (params.existsAndNotEmpty("mo_code")) {
            // Order checks run only when an mo_code is present, and then also test its lock.
            DataRow bsMoRow = checkHelper.checkData("bs_mo", params, 14337L);
            // 校验订单是否已锁定
            this.checkMoIsTfLock(bsMoRow);
        }
        // 盲点数据列表
        List<DataRow> blindList = new ArrayList<>();
        // The list is stored before it is filled, so the rows added below are seen through params.
        params.setObject("blind_list", blindList);
        
        // 当前选中的物料行
        DataRow selMpMtrlTableRow = this.getSelectTableRow(params);
        // 主料代码
        params.setString("main_code", selMpMtrlTableRow.existsAndNotEmpty("main_code") ? selMpMtrlTableRow.getString("main_code") : selMpMtrlTableRow.getString("mtrl_code"));
        
        // For box scans of type 2, lpn_id comes from the first row of bs_lpn_stock_table.
        if( params.existsAndNotNull("scan_lpn_type") && 2 == params.getInt("scan_lpn_type") ) {
            DataRow selectRow = params.getObject("bs_lpn_stock_table", DataTable.class).get(0);
            params.setString("lpn_id", selectRow.getString("lpn_id"));
        }
        
        // 检查数据并处理盲点
        DataRow blindParams = this.checkStepScanAndBlindBase(params);
        // A null from the base check ends the step with an empty blind_list and no
        // blind_error_msg.
        if( blindParams == null ) { return; }
        DataRow lpnStockRow = blindParams.getObject("lpn_stock_row", DataRow.class);
        
        // 扫描物料信息校验
        params.setString("lpn_id", lpnStockRow.getString("lpn_id"));
        // The box's material replaces the scanned one and is checked in bs_mtrl. Its is_use_sku
        // flag is stored for later steps.
        params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
        params.setString("is_use_sku", bsMtrlRow.getString("is_use_sku"));
        
        // 校验物料是否存在于申请单中
        this.checkMtrlExistsInWmsAux(params, lpnStockRow);
        
        // 校验sku是否存在于申请单中，不存在加入盲点数据中
        List<String> mtrlSkuList = this.checkMtrlSkuExistsInWmsAux(params, lpnStockRow);
        // 不控SKU时，加入选中行的SKU
        if( params.existsAndNotEmpty("not_control_sku") && "y".equals(params.getString("not_control_sku")) ) {
            // When SKUs are not controlled, the selected line's SKU (blank if absent) is also
            // added.
            mtrlSkuList.add(this.getStringOrDefaultBlank(selMpMtrlTableRow, "sku_code"));
        }
        // With no SKU found, the box stock's own SKU is used, so at least one blind row is always
        // made.
        if( mtrlSkuList.isEmpty() ) {
            mtrlSkuList.add(lpnStockRow.getString("sku_code"));
        }
        
        // One blind row per SKU, each a copy of the selected line with the material and SKU
        // overwritten; for example, two SKUs give two rows.
        for( String skuCode : mtrlSkuList ) {
            DataRow blindRow = DataRowImpl.create();
            blindRow.addAll(selMpMtrlTableRow);
            blindRow.setString("mtrl_code", params.getString("mtrl_code"));
            blindRow.setString("sku_code", skuCode);
            blindList.add(blindRow);
        }
        
        // 默认盲点提示信息
        String blindErrorMsg = this.messageHelper.getAsFormat("wms.msg.1221", new Object[]{
                lpnStockRow.getString("lpn")
                , lpnStockRow.getString("mtrl_code")
        });
        
        // 是否使用sku，提示语不同
        if("y".equals(bsMtrlRow.getString("is_use_sku"))) {
            // For SKU-managed materials, a box with no SKU and a selected line that has a sku_code
            // key gets message 0910 about the scanned box, material or lot. Otherwise message 0772
            // names the SKU. Materials without SKUs keep message 1221.
            if( lpnStockRow.notExistsOrIsEmpty("sku_code") && selMpMtrlTableRow.exists("sku_code") ) {
                if (params.existsAndNotEmpty("scan_lpn_type") ) {
                    lpnStockRow.setInt("scan_lpn_type", params.getInt("scan_lpn_type"));
                    lpnStockRow.setString("scan_lpn", params.getString("scan_lpn"));
                }
                blindErrorMsg = this.messageHelper.getAsFormat("wms.msg.0910", new Object[]{
                        this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow)
                        , this.getLpnOrMtrlOrLotno(lpnStockRow)
                });
            } else {
                blindErrorMsg = this.messageHelper.getAsFormat("wms.msg.0772", new Object[]{
                        lpnStockRow.getString("lpn")
                        , lpnStockRow.getString("mtrl_code")
                        , lpnStockRow.getString("sku_code")
                });
            }
        }
        
        params.setString("blind_error_msg", blindErrorMsg);
        
    }
    
    @Override
    protected void checkStepSelectMoCodeAfter(DataRow params) {
        // After the request check, opt_src_type defaults to 31 and evt_code to EVT_WMS00036, but
        // only when absent or null.
        checkHelper.checkData("wms_aux", params, 524289L);
        if( params.notExistsOrIsNull("opt_src_type") ) { // 默认来源类型
            params.setInt("opt_src_type", 31);
        }
        if( params.notExistsOrIsNull("evt_code") ) {
            params.setString("evt_code", "EVT_WMS00036");
        }
    }
    
}
