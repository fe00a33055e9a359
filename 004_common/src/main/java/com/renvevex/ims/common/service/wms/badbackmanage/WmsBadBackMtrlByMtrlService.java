/*
 * Supports returning defective material against an aux record by material code or lot number.
 * showBadBackMtrlDtTable loads the aux record and its source document: a production order when
 * mn_src_type is 2, otherwise a wms_mn row found by pmn_code. It reads an allowed-range strategy
 * and decides whether the input is a material code or a lot. It then queries returnable out-stock
 * LPNs, builds a specific error when there are none, and finally checks that the strategy allows
 * this document. checkSelectBackMtrlRow merges the first selected row into params, runs a per-LPN
 * or content check, refreshes audit quantities in params and then runs the API permission check.
 */
package com.renvevex.ims.common.service.wms.badbackmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;

public class WmsBadBackMtrlByMtrlService extends BaseWmsBadBackMtrlService {
    /**
     * Key under which the caller passes the selected rows to checkSelectBackMtrlRow.
     */
    public static final String BACK_MTRL_DT_TABLE = "back_mtrl_dt_table";
    private DataTable dsBackMtrl;
    
    /**
     * 校验是否存在物料批次
     * 
     * @param params
     */
    public DataTable showBadBackMtrlDtTable(DataRow params) {
        // mtrl_lotno may hold either a material code or a lot number; which one is decided further
        // down.
        checkHelper.checkParams(params, new String[] {"org_code", "wms_aux_code", "mtrl_lotno"}, 3);
        String orgCode = params.getString("org_code");
        String mtrlLotno = params.getString("mtrl_lotno");
        DataRow drWmsAux = checkHelper.checkData("wms_aux", params, 3);
        int handoverType = drWmsAux.getInt("handover_type"); //0-不交接 1-交接
        String mnCode = drWmsAux.getString("mn_code"); //单据（生产单号、任务单号）
        int mnSrcType = drWmsAux.getInt("mn_src_type"); //单据类型 2-生产工单  其他-任务单
        String phaseCode = null;
        String ct = null;//策略--允许回退备件用料的生产阶段类型
        String message = null;
        boolean isLotno = false; //标识是否批号回退
        boolean isSrcMo = false;
        // drWmsMn stays empty for production orders. It is filled only in the else branch, and
        // later read for pmn_type only on that same path.
        DataRow drWmsMn = new DataRowImpl();   
        // For production orders the phase comes from the bs_mo row found by mo_code.
        if(2 == mnSrcType) {
            isSrcMo = true;
            DataRow drBsMo = new DataRowImpl();
            drBsMo.setString("org_code", orgCode);
            drBsMo.setString("mo_code", mnCode);
            drBsMo = checkHelper.checkData("bs_mo", drBsMo, 1);
            phaseCode = drBsMo.getString("phase_code"); 
            //生产阶段-允许回退备件用料的任务单类型集合
            ct = wmsStrategyService.getPhasePrmAllowBackMtrlRangeStrategy(params,orgCode,phaseCode); 
        } else {
            drWmsMn.setString("org_code", orgCode);
            drWmsMn.setString("pmn_code",mnCode);
            drWmsMn = checkHelper.checkData("wms_mn", drWmsMn, 1);
            // When the aux record carries a phase_code, the phase-level strategy is used with the
            // phase read from the wms_mn row; otherwise the base strategy applies.
            if(drWmsAux.existsAndNotEmpty("phase_code")) {
                phaseCode = drWmsMn.getString("phase_code"); 
                //生产阶段-允许回退备件用料的任务单类型集合
                ct = wmsStrategyService.getPhasePrmAllowBackMtrlRangeStrategy(params,orgCode,phaseCode); 
            } else {
                ct =  wmsStrategyService.getBsPrmAllowBackMtrlRangeStrategy(params,orgCode);
            }
        } 
        DataRow queryParams = new DataRowImpl();
        queryParams.setString("org_code", orgCode);
        queryParams.setString("wms_aux_code",params.getString("wms_aux_code"));
        queryParams.setString("mn_code", mnCode);
        queryParams.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        queryParams.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        queryParams.setString("mtrl_lotno",mtrlLotno);
        //校验输入的是物料编码还是批次编码
        DataRow drBsMtrl = new DataRowImpl();
        drBsMtrl.setString("org_code", orgCode);
        drBsMtrl.setString("mtrl_code", mtrlLotno);
        // The input is tried as a material code first. A match selects material mode, and no match
        // selects lot mode.
        drBsMtrl = checkHelper.checkData("bs_mtrl", drBsMtrl, 0);
        if(drBsMtrl != null) {
            // Anything other than y in is_valid rejects the material with a message built from
            // org_code and mtrl_code.
            if(!"y".equals(drBsMtrl.getString("is_valid"))) {
                message = checkHelper.getColumnNotEnableMsg(drBsMtrl, new String[] {"org_code","mtrl_code"});
                throw new BusinessException(message); 
            }
            checkHelper.checkStat(drBsMtrl,"mtrl_code", "mg_type",new int[]{2,3});
            //判断bs_mn_lpn物料编码里面对应mtrl_lotno是物料编码还是批次号 
            String mtrlCode = drBsMtrl.getString("mtrl_code"); //有此物料
            // mtrl_code is added only for checkLpnByBillBadBack. The later queries still bind
            // mtrl_lotno, which in this mode equals the material code.
            queryParams.setString("mtrl_code", mtrlCode);
            wmsBackLpnCommonService.checkLpnByBillBadBack(queryParams);

        } else { 
            isLotno = true;
            BigDecimal totalOutQty = BigDecimal.ZERO;
            // In lot mode, the outstanding quantity is the sum of initial minus already-returned
            // quantity over the document's LPNs with this lot.
            String querySql = "select sum(lpn_init_qty-bk_qty) as sum from bs_mn_lpn where org_code=:org_code and mn_code=:mn_code and lotno=:mtrl_lotno";
            BigDecimal sumOutQty = masterDaoHelper.selectOne(querySql,queryParams).getNumeric("sum");
            // With handover type 1, quantities already counted online but not yet stock-checked
            // are subtracted. For example, 100 issued and 20 returned give 80; with 30 counted, 50
            // remain.
            if(1 == handoverType) { 
                //已点数集合
                querySql = "select sum(online_chk_qty)  as sum from wms_aux_lpn \n" + 
                        "where org_code=:org_code and wms_aux_code=:wms_aux_code \n" + 
                        "and in_stock_chk='n' and lotno=:mtrl_lotno \n";  
                BigDecimal onLineQty = masterDaoHelper.selectOne(querySql,params).getNumeric("sum");
                //计算还未点数的物料 应该显示出来
                totalOutQty = NumberUtils.subtract(sumOutQty,onLineQty);
            }else {
                totalOutQty = sumOutQty;
            }
            // A remaining quantity of zero or less means nothing of this lot can be returned.
            if(NumberUtils.lessEqual(totalOutQty,BigDecimal.ZERO)) {
                message = messageHelper.getAsFormat("wms.msg.2049",new Object[] {messageHelper.getColumn("lotno"),mtrlLotno});
                throw new BusinessException(message); 
            }
        } 
       
        //判断是否存在当前批次的器具的实际库存  
        StringBuilder queryBackMtrl = new StringBuilder("select a.mtrl_code,a.lpn_id,a.mn_inc,a.lpn_mp_stat,a.remain_qty,a.lpn_init_qty,a.lotno, \n" + 
                "  b.sku_code, a.wp_code, a.wu_code,a.dev_code,c.mtrl_name,c.mtrl_desc \n" + 
                "from bs_mn_lpn a   \n" + 
                "inner join bs_lpn_stock b on a.lpn_id=b.lpn_id \n" + 
                "inner join bs_mtrl c on a.org_code=c.org_code and a.mtrl_code=c.mtrl_code and c.mg_type in (2,3) \n" + 
                "where a.org_code=:org_code and a.mn_code=:mn_code and a.lpn_out_stat=1 \n"+ 
                "  and a.mn_out_date between :before_date and :after_date \n"); 
        // With handover type 1, LPNs already recorded on this aux record are excluded.
        if(1 == handoverType) { //已交接的是产线扫描的
            queryBackMtrl.append(" and not exists (select 1 from wms_aux_lpn x where a.lpn_id = x.lpn_id and x.org_code = :org_code and x.wms_aux_code =:wms_aux_code) \n");
        }
        // Both branches bind mtrl_lotno; only the compared column differs.
        if(isLotno) {
            queryBackMtrl.append(" and a.lotno=:mtrl_lotno \n");
        }else {
            queryBackMtrl.append(" and a.mtrl_code=:mtrl_lotno \n");
        }
       // This local table, not the field of the same name, is what the method returns.
       DataTable dsBackMtrl = masterDaoHelper.select(queryBackMtrl.toString(),queryParams);
       // An empty result leads to a diagnosis of why, and every path below ends in an exception.
       if(dsBackMtrl.isEmpty()) {
           //判断出库情况   
           StringBuilder queryErr = new StringBuilder("select a.lpn_out_stat from bs_mn_lpn a \n"
                   + " inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code and b.mg_type in (2,3) \n"
                   + "where a.org_code=:org_code and a.mn_code=:mn_code  \n"
                   + " and a.mn_out_date between :before_date and :after_date  ");
           if(isLotno) {
               queryErr.append(" and a.lotno=:mtrl_lotno \n");
           }else {
               queryErr.append(" and a.mtrl_code=:mtrl_lotno \n");
           }
           // This query drops the out-status and aux-record filters, so a row here means the
           // document did issue this lot or material.
           DataRow drErr = masterDaoHelper.selectOne(queryErr.toString(),queryParams); 
           if( drErr != null) { 
               //检查此单据是否存在审核的
               StringBuilder queryAuxLpn = new StringBuilder("select 1 from wms_aux_lpn where org_code = :org_code and wms_aux_code = :wms_aux_code \n");
               if(isLotno) {
                   queryAuxLpn.append(" and lotno=:mtrl_lotno \n");
               }else {
                   queryAuxLpn.append(" and mtrl_code=:mtrl_lotno \n");
               }
               // If the aux record already holds lines for it, message 2050 is used; otherwise
               // message 1124 reports the found row's out status by name.
               if(masterDaoHelper.hasData(queryAuxLpn.toString(), queryParams)) {//存在
                   if(isLotno) {//批次
                       if(isSrcMo) {//工单
                           // Each message variant passes the lot or material label, and the order
                           // or document label, chosen by isLotno and isSrcMo.
                           message = messageHelper.getAsFormat("wms.msg.2050",new Object[] {messageHelper.getColumn("lotno"),mtrlLotno,messageHelper.getColumn("mo_code"),mnCode});
                       }else {
                           message = messageHelper.getAsFormat("wms.msg.2050",new Object[] {messageHelper.getColumn("lotno"),mtrlLotno,messageHelper.getColumn("doc_code"),mnCode});
                       }
                   } else {
                       if(isSrcMo) {//工单
                           message = messageHelper.getAsFormat("wms.msg.2050",new Object[] {messageHelper.getColumn("mtrl_code"),mtrlLotno,messageHelper.getColumn("mo_code"),mnCode});
                       }else {
                           message = messageHelper.getAsFormat("wms.msg.2050",new Object[] {messageHelper.getColumn("mtrl_code"),mtrlLotno,messageHelper.getColumn("doc_code"),mnCode});
                       }
                   }
               } else {//不存在
                   if(isLotno) { 
                       if(isSrcMo) {
                           message = messageHelper.getAsFormat("wms.msg.1124",new Object[] {messageHelper.getColumn("lotno"),mtrlLotno,messageHelper.getColumn("mo_code"),mnCode,columnMapHelper.getColumnValueName("lpn_out_stat", drErr.getInt("lpn_out_stat"))});
                       }else {
                           message = messageHelper.getAsFormat("wms.msg.1124",new Object[] {messageHelper.getColumn("lotno"),mtrlLotno,messageHelper.getColumn("doc_code"),mnCode,columnMapHelper.getColumnValueName("lpn_out_stat", drErr.getInt("lpn_out_stat"))});
                       }
                   }else {
                       if(isSrcMo) {
                           message = messageHelper.getAsFormat("wms.msg.1124",new Object[] {messageHelper.getColumn("mtrl_code"),mtrlLotno,messageHelper.getColumn("mo_code"),mnCode,columnMapHelper.getColumnValueName("lpn_out_stat", drErr.getInt("lpn_out_stat"))});
                       }else {
                           message = messageHelper.getAsFormat("wms.msg.1124",new Object[] {messageHelper.getColumn("mtrl_code"),mtrlLotno,messageHelper.getColumn("doc_code"),mnCode,columnMapHelper.getColumnValueName("lpn_out_stat", drErr.getInt("lpn_out_stat"))});
                       }
                   }
               }
           } else {//无物料出库记录  
               if(isLotno) { 
                   if(isSrcMo) {
                       // Message 1125 means the document has no issue record for this lot or
                       // material at all.
                       message = messageHelper.getAsFormat("wms.msg.1125",new Object[] {messageHelper.getColumn("lotno"),mtrlLotno,messageHelper.getColumn("mo_code"),mnCode});
                   }else {
                       message = messageHelper.getAsFormat("wms.msg.1125",new Object[] {messageHelper.getColumn("lotno"),mtrlLotno,messageHelper.getColumn("doc_code"),mnCode});
                   }
               }else {
                   if(isSrcMo) {
                       message = messageHelper.getAsFormat("wms.msg.1125",new Object[] {messageHelper.getColumn("mtrl_code"),mtrlLotno,messageHelper.getColumn("mo_code"),mnCode});
                   }else {
                       message = messageHelper.getAsFormat("wms.msg.1125",new Object[] {messageHelper.getColumn("mtrl_code"),mtrlLotno,messageHelper.getColumn("doc_code"),mnCode});
                   }
               }
           }
           throw new BusinessException(message); 
       }  
       //判断当前批次是否允许指定的任务单类型进行回退
       if(2 == mnSrcType) {
           //限定回退范围
           if(!BsUtils.includeElement(ct, new Object[] {1})) {
               // The strategy check runs only after rows were found. For production orders, the
               // allowed range must contain 1.
               message = messageHelper.getAsFormat("wms.msg.1123",new Object[] {mnCode});
               throw new BusinessException(message);
           }
       }else {
           // For other documents with a phase on the aux record, the range must contain 2.
           if(drWmsAux.existsAndNotEmpty("phase_code") ) {
               if(!BsUtils.includeElement(ct, new Object[] {2})){
                   message = messageHelper.getAsFormat("wms.msg.1123",new Object[] {mnCode});
                   throw new BusinessException(message);
               }
           } else {
               // Otherwise the range must contain the wms_mn row's own pmn_type.
               int pmnType = drWmsMn.getInt("pmn_type");
               if(!BsUtils.includeElement(ct, new Object[] {pmnType})){
                   message = messageHelper.getAsFormat("wms.msg.1123",new Object[] {mnCode});
                   throw new BusinessException(message);
               }
           }
       }
       return dsBackMtrl;
        
    }
    
    /**
     * 校验扫描的物料是否存在器具 
     *  
     * @param params
     */
    public void checkSelectBackMtrlRow(DataRow params) {
        // Only the first row of the selected table is used. Its columns are merged into params, so
        // later checks see its lpn_id, mtrl_code and related values.
        checkHelper.checkParams(params, new String[] { "org_code","mn_src_type","mn_code"}, 3);
        DataTable dsBackLpn = params.getObject(BACK_MTRL_DT_TABLE,DataTable.class);
        //检验不良器具回退子表选项
        params.addAll(dsBackLpn.get(0));
        params.setString("is_back_by_mtrl", "y");
        String mnCode= params.getString("mn_code");
        int mnSrcType = params.getInt("mn_src_type");
        // For production orders, phase_type 3 checks the single LPN found through bs_lpn_stock and
        // passes lpn_id and mo_code. Other phase types check the contents of the container.
        if(2 == mnSrcType) {
            params.setInt("opt_src_type", 44);
            //器具根据生产阶段区分是否可按条码 
            DataRow drBsMo = new DataRowImpl();
            drBsMo.setString("org_code", params.getString("org_code"));
            drBsMo.setString("mo_code", mnCode);
            drBsMo = checkHelper.checkData("bs_mo", drBsMo, 1);
            int phaseType = drBsMo.getInt("phase_type");
            //生产阶段类型为3时按单个器具校验
            if(3 == phaseType) {
                DataRow drLpnStock = checkHelper.checkData("bs_lpn_stock", params, 1);
                params.setString("lpn_id", drLpnStock.getString("lpn_id"));
                params.setString("mo_code", mnCode);
                wmsBackMtrlNotImsByLpnService.checkBySingleLpn(params);
            }else {
                //检查的是包装器具内部的，而非包装器具本身
                wmsBackLpnCommonService.checkLpnForNotAnalysisQrCode(params);
            }
        }else {
            // Non-order documents always use the container-content check.
            params.setInt("opt_src_type", 21);
            //检查的是包装器具内部的，而非包装器具本身
            wmsBackLpnCommonService.checkLpnForNotAnalysisQrCode(params);
        }
        //更改后的wms_aux_mtrl数据
        updateAuditQty(params);
        //判定器具接口权限
        wmsBackLpnCommonService.checkByLpnApi(params,36);
        
    }
     
    
    /**
     * Only audit keys already present and non-empty in params are replaced with the current
     * wms_aux_mtrl values. If no matching row exists, params is left as it was. wms_aux_code and
     * mtrl_code must come from the caller or from the merged row.
     */
    private void updateAuditQty(DataRow params) {
        checkHelper.checkParams(params, new String[] { "org_code","wms_aux_code","mtrl_code"}, 3);
        if(params.existsAndNotEmpty("audit_qty") || params.existsAndNotEmpty("audit_uncmp_qty") || params.existsAndNotEmpty("audit_cmp_qty") ) {
            String auditSql = "select audit_qty,audit_uncmp_qty,audit_cmp_qty \n" + 
                    "from wms_aux_mtrl \n" + 
                    "where org_code=:org_code and wms_aux_code=:wms_aux_code and mtrl_code=:mtrl_code";
            DataRow drAuditQty = masterDaoHelper.selectOne(auditSql,params);
            if(drAuditQty != null) {
                if(params.existsAndNotEmpty("audit_qty")) {
                    params.setNumeric("audit_qty", drAuditQty.getNumeric("audit_qty"));
                }
                if(params.existsAndNotEmpty("audit_uncmp_qty")) {
                    params.setNumeric("audit_uncmp_qty", drAuditQty.getNumeric("audit_uncmp_qty"));
                }
                if(params.existsAndNotEmpty("audit_cmp_qty")) {
                    params.setNumeric("audit_cmp_qty", drAuditQty.getNumeric("audit_cmp_qty"));
                }

            }
        }
    }
    
    
}
