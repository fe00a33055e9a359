/*
 * Supports returning defective material by scanning an LPN. checkScanLpnQrCode resolves the LPN
 * from a QR code and classifies it by its registration row as single-layer or combined. It routes
 * to the matching check and, where needed, runs the API permission check. getPackMtrlDataTable
 * resolves a pack LPN, finds its tree node and returns the out-stock material LPN rows under that
 * node, optionally narrowed to one document. Both methods write values such as lpn, lpn_type and
 * pack_lpn back into the shared params row.
 */
package com.renvevex.ims.common.service.wms.badbackmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;

import java.util.List;
import java.util.stream.Collectors;

public class WmsBadBackMtrlByLpnService extends BaseWmsBadBackMtrlService{

   
    @Override
    public void checkScanLpnQrCode(DataRow params) {
        // The required keys are validated before the QR code is resolved.
        checkHelper.checkParams(params, new String[] {"org_code", "lpn_qrcode"}, 3);
        params.setInt("opt_src_type", 21);
        //根据二维码获取定义的lpn
        String lpn = bsIdQrcodeService.getLpn(params);
        // The resolved LPN is stored in params, so the bs_lpn_reg lookup below uses org_code plus
        // this lpn as its key.
        params.setString("lpn", lpn);
        //根据LPN主档确定扫描的lpn  1.单层LPN, 2.组合Lpn) 
         DataRow drLpnReg = checkHelper.checkData("bs_lpn_reg", params, 0);
         if(drLpnReg != null) {
           // Only lpn_type 2 takes the combined path. Any other type, or no registration row at
           // all, takes the single-layer path, which also sets is_back_by_seq_lpn to y.
           if(2 == drLpnReg.getInt("lpn_type") ) {
               params.setInt("lpn_type", 2);
               checkNeedInputNewPackLpn(params);
           }else { //单层器具
               params.setString("is_back_by_seq_lpn", "y");
               params.setInt("lpn_type", 1);
               checkSeqLpn(params);
           }
        }else { //单层器具
            params.setString("is_back_by_seq_lpn", "y");
            params.setInt("lpn_type", 1);
            checkSeqLpn(params);
        }
        //单层LPN or  组合LPN(非空) ,需判定器具接口权限
        if(1 == params.getInt("lpn_type") || params.existsAndNotEmpty("pack_mtrl_dt_table")) {
            wmsBackLpnCommonService.checkByLpnApi(params,36);
        } 
    }
    
    
    /**
     *根据当前LPN查询此器具结存的对应库存数据
     * 
     * @param params
     * @return
     */
    @Override
    public DataTable getPackMtrlDataTable(DataRow params) {
        checkHelper.checkParams(params, new String[] {"org_code"}, 3);
        String orgCode = params.getString("org_code");
        String packLpn = bsIdQrcodeService.getLpn(params);
        // The pack LPN is written back into the caller's params as a side effect.
        params.setString("pack_lpn", packLpn);
        String message = ""; 
        //判断器具是否存在LPN区间范围内容
        DataRow drLpnReg = new DataRowImpl();
        drLpnReg.setString("org_code", orgCode);
        drLpnReg.setString("lpn", packLpn);
        // This call only validates; its returned row is not used.
        checkHelper.checkData("bs_lpn_reg", drLpnReg, 2561);
        DataRow drLpnTree = bsLpnCommonService.getBsLpnTreeDataRow(packLpn,orgCode);
        // Without a tree row there is no node_path to scope the query, so the method fails with a
        // message naming the LPN.
        if(drLpnTree == null) {
            message = messageHelper.getAsFormat("wms.msg.0615",new Object[] {packLpn});
            throw new BusinessException(message);
        }
        // The query selects material LPNs that are out (lpn_out_stat 1) within the date window.
        // Each must have a stock row of lpn_type 2 whose ext_lpn is a tree node under the pack
        // LPN's path, and a material whose mtrl_spcl is not 2 or 3.
        String queryMn = " select a.mn_code,a.mn_src_type,a.wp_code,a.mtrl_code,a.lpn,a.lpn_id,a.mn_inc,a.lpn_mp_stat,a.remain_qty,a.lpn_init_qty,\n" + 
                "  a.lotno, b.sku_code, a.wu_code,a.dev_code,c.mtrl_name,c.mtrl_desc \n" + 
                "  from bs_mn_lpn a \n" + 
                "  inner join bs_lpn_stock b on a.lpn_id=b.lpn_id and b.lpn_type=2\n" + 
                "  inner join bs_mtrl c on a.org_code=c.org_code and a.mtrl_code=c.mtrl_code and c.mtrl_spcl not in (2,3)\n" + 
                "  where a.org_code = :org_code \n" + 
                "  and a.mn_out_date between :before_date and :after_date \n" + 
                "  and exists(select 1 from bs_lpn_tree x where x.org_code = :org_code and x.node_path like :node_path and b.ext_lpn=x.lpn)\n" + 
                "  and a.lpn_out_stat=1 and a.lpn_mp_stat in (0,1,2,3,4,6)";
        DataRow queryParams = new DataRowImpl();
        queryParams.setString("org_code", orgCode);
        // The trailing % turns LIKE into a prefix match, so the node itself and all its
        // descendants qualify.
        queryParams.setString("node_path", drLpnTree.getString("node_path")+"%");
        // The window runs from 180 days before the server time to one day after it; server time is
        // read separately for each bound.
        queryParams.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        queryParams.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        DataTable dsPackMtrlDt = masterDaoHelper.select(queryMn, queryParams );
        if(dsPackMtrlDt.isEmpty()) {
            message = messageHelper.getAsFormat("wms.msg.1098",new Object[] {packLpn, columnMapHelper.getColumnValueName("lpn_out_stat", 1)});
            throw new BusinessException(message); 
        }
        
        // When an aux code is given, only rows whose mn_code equals the aux record's document are
        // kept. If none match, the method fails rather than returning an empty table.
        if(params.existsAndNotEmpty("wms_aux_code")) {
           DataRow drWmsAux = checkHelper.checkData("wms_aux", params, 1);
           String mnCode = drWmsAux.getString("mn_code");
           //不良回退的查询结果，只显示出单据的，不显示其他单出库
           List<DataRowImpl> filterList = dsPackMtrlDt.stream().filter(drMtrlDt -> mnCode.equals(drMtrlDt.getString("mn_code"))).collect(Collectors.toList());
           if(filterList.isEmpty()) {
               message = messageHelper.getAsFormat("wms.msg.2068", new Object[] {packLpn,mnCode});
               throw new BusinessException(message);
            }
           // The same DataTable is cleared and refilled, so the query's table object is what the
           // caller receives.
           dsPackMtrlDt.clearRows();
           dsPackMtrlDt.addRows(filterList);
        }
        return dsPackMtrlDt;
    }
    
    /**
     *   根据二维码中的LPN查询器具范围内的物料LPN结存数据
     */
    public DataTable showPackMtrlDtTable(DataRow params) {
        // Delegates unchanged, including writing pack_lpn into params.
        return getPackMtrlDataTable(params);
    }
}
