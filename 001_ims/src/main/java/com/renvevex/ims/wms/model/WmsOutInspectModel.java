/*
 * Backs outbound shipment inspection. The master query lists work orders and waves (pmn_type other
 * than 11) that have outbound LPNs from the last 180 days which are flagged for outbound QC and
 * still pending. The bs_mn_lpn sub-model lists those pending LPNs for one master row.
 * confirmInspect groups the submitted LPNs by material and, for each material, runs a pre-check
 * and then the inspection. It then saves and pushes each result row, tallies LPN successes and
 * failures, and reports how many LPNs of the order are still pending.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.common.service.wms.backmanage.WmsBackCommonService;
import com.renvevex.ims.common.service.wms.oqcmanage.WmsOqcCommonService;
import com.renvevex.ims.common.service.wms.oqcmanage.WmsOutInspectService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * @Description 出货检验数据模型类
 */
@DataModel("wms/wmsOutInspect")
public class WmsOutInspectModel extends MasterDataModel {

    @Autowired
    private WmsOutInspectService wmsOutInspectService;
    @Autowired
    private WmsOqcCommonService wmsOqcCommonService;
    @Autowired
    private WmsBackCommonService wmsBackCommonService;

    public WmsOutInspectModel(){
        super();
        this.setModelCode("bs_mo");
        // Both branches alias their order number as out_chk_code, which the sub-model binds by
        // name. wave_ref_type is a fixed 10 for bs_mo rows and the wave's pmn_type for wms_mn
        // rows. Because AND binds tighter than OR, an LPN counts as pending when it has no QC row,
        // or when its QC row has out_qc_stat 0 and no out_qc_code.
        this.setBaseSelectSql(" select * from (\n" +
                "select a.global_id,a.org_code,ims_org.org_name,a.mo_code out_chk_code,a.erp_mo,a.prod_code,c.mtrl_name prod_name,\n " +
                " c.mtrl_desc prod_desc,c.prod_model,a.cust_code,d.cust_name,a.pt_code,e.pt_name,b.pl_code,\n " +
                " f.pl_name,null ref_pmn_code, 10 wave_ref_type \n" +
                "from bs_mo a \n " +
                " left join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code\n " +
                " left join bs_mtrl c on a.org_code=c.org_code and a.prod_code=c.mtrl_code\n " +
                " left join bs_cust d on a.cust_code=d.cust_code\n " +
                " left join bs_pt e on a.org_code=e.org_code and a.pt_code=e.pt_code\n " +
                " left join bs_pl f on a.org_code=f.org_code and b.pl_code=f.pl_code\n" +
                " left join ims_org on a.org_code = ims_org.org_code where 1=1 \n " +
                " and exists(select 1 from bs_mn_lpn x left join bs_mn_lpn_qc y on x.mn_inc=y.mn_inc " +
                "where a.org_code=x.org_code and a.mo_code=x.mn_code and x.mn_out_date>=:date1 and x.lpn_out_stat=1 and x.is_out_qc='y' and (y.mn_inc is null or y.out_qc_stat=0 and y.out_qc_code is null ))\n" +
                "union all\n" +
                "select a.global_id,a.org_code,ims_org.org_name,a.pmn_code out_chk_code,null erp_mo,a.prod_code,c.mtrl_name prod_name,\n " +
                " c.mtrl_desc prod_desc,c.prod_model,a.cust_code,d.cust_name,null pt_code,null pt_name,null pl_code,null pl_name,a.ref_pmn_code,a. pmn_type wave_ref_type \n" +
                "from wms_mn a \n " +
                " left join bs_mtrl c on a.org_code=c.org_code and a.prod_code=c.mtrl_code\n " +
                " left join bs_cust d on a.cust_code=d.cust_code\n" +
                " left join ims_org on a.org_code = ims_org.org_code where 1=1 \n " +
                " and a.pmn_type<>11  " +
                " and exists(select 1 from bs_mn_lpn x left join bs_mn_lpn_qc y on x.mn_inc=y.mn_inc " +
                "where a.org_code=x.org_code and a.pmn_code=x.mn_code and x.mn_out_date>=:date1 and x.lpn_out_stat=1 and x.is_out_qc='y' and (y.mn_inc is null or y.out_qc_stat=0 and y.out_qc_code is null ))\n" +
                ") bs_mo where 1=1 ");

        // New rows default to is_valid 'y'.
        this.setDefaultValueProvider(values -> values.setString("is_valid","y"));
        addVerificationRule(new UpdateRelationVerificationRule("org_code","ims_org", CoreUtils.bitOr(9L)));
        //配置子表数据模型
        SubDataModel bsMnLpnModel = new SubDataModel("bs_mn_lpn");
        // Takes org_code and out_chk_code from the selected master row and applies the same
        // 180-day cutoff and pending test as the master. The CASE returns 1 only for pending LPNs,
        // so inspected LPNs drop out of this list. ims_user is joined four times, once for each
        // user-code column.
        bsMnLpnModel.setBaseSelectSql("select a.org_code,a.mn_code,a.mn_inc,a.mtrl_code,a.mn_out_by,a.mn_out_date,a.lpn,a.lpn_id,a.lpn_init_qty,a.remain_qty, " +
                "a.lpn_mp_stat,a.is_wrqueue,a.out_store_code,a.out_storeloc_code, \n" +
                " b.out_qc_code,b.out_qc_stat,b.out_qc_by,b.out_qc_date,b.is_online_chk,b.online_chk_qty,b.online_chk_qlty," +
                "b.online_bad_reason,b.online_chk_by,b.online_chk_date,b.in_qc_code,b.in_qc_stat,b.in_qc_by," +
                "b.in_qc_date,b.remark, " +
                " m.mtrl_name,m.mtrl_desc" +
                ",u1.user_name online_check_name" +
                ",u2.user_name mn_out_name" +
                ",u3.user_name online_chk_name" +
                ",u4.user_name in_qc_name \n" +
                " from bs_mn_lpn a \n" +
                "  left join bs_mn_lpn_qc b on a.mn_inc=b.mn_inc\n" +
                "  left join bs_mtrl m on a.org_code=m.org_code and a.mtrl_code=m.mtrl_code " +
                "  left join ims_user u1 on u1.user_code = a.online_check_by " +
                "  left join ims_user u2 on u2.user_code = a.mn_out_by " +
                "  left join ims_user u3 on u3.user_code = b.online_chk_by " +
                "  left join ims_user u4 on u4.user_code = b.in_qc_by " +
                "where a.org_code=:org_code\n" +
                "  and a.mn_code=:out_chk_code\n" +
                "  and a.mn_out_date>=:date1\n" +
                "  and a.lpn_out_stat=1\n" +
                "  and a.is_out_qc='y'\n" +
                "  and 1=case when b.mn_inc is null or b.out_qc_stat=0 and b.out_qc_code is null then 1  \n" +
                "else 0 end");

        // Registered under the name bs_mn_lpn, which confirmInspect later uses to fetch this SQL.
        this.add(bsMnLpnModel);
    }

    /**
     * Both the master and sub SQL use :date1, so the cutoff is set here as server time minus 180
     * days.
     */
    @Override
    protected void beforeSelect(final SelectParams selectParams, final DataRow fixedParams) {
        //增加参数date1, 设置为当前系统时间前180天
        Date date1 = DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(),-180);
        fixedParams.setObject("date1",date1);
    }

    @ResponseBody
    @RequestMapping(value = "/confirmInspect", method = RequestMethod.POST)
    public DataRow confirmInspect(@RequestBody final Params params ) {
        // The modify permission for the requested org is checked before any parameter is read.
        authorityHelper.checkUrl("modify",params.getString("org_code"));
        DataRow result = new DataRowImpl();
        //检查基础参数
        checkHelper.checkParams(params,new String[]{"org_code","out_chk_code"}, 3L);
        //检查出货LPN
        DataTable dsMnLpn = checkHelper.checkParamsAndGetValue(params,"ds_out_lpn", 1L,DataTable.class);
        int totalCount = dsMnLpn.size();
        // okNum and ngNum count LPNs; ngMsgNum counts failures and is only used to limit the
        // messages.
        int okNum = 0, ngNum = 0, ngMsgNum = 0;
        StringBuilder errMsg = new StringBuilder();
        //查询出货LPN并按物料分组
        DataTable mnLpnDataTable = wmsBackCommonService.queryBsMnLpnByMnIncList(dsMnLpn);
        Map<String, List<DataRow>> mtrlLpnGroup = mnLpnDataTable.stream()
                .collect(Collectors.groupingBy(e -> e.getString("mtrl_code")));
        //遍历物料分组
        for(Map.Entry<String, List<DataRow>> entry : mtrlLpnGroup.entrySet()){
            String mtrlCode = entry.getKey();
            List<DataRow> lpnList = entry.getValue();
            //出货检验结果集
            DataTable qcRet = null;
            // If the pre-check or the inspection throws, qcRet stays null and nothing is saved for
            // this material.
            try {
                //出货检验前检查
                wmsOutInspectService.checkBeforeInspect(params, mtrlCode, lpnList);
                //出货检验
                qcRet = wmsOutInspectService.inspectOqcOfSingleMtrl(params, mtrlCode, lpnList);
            } catch (Exception ex) {
                //检验失败
                logger.error(ex.getMessage(), ex);
                // Every LPN in the failed material group is counted as failed.
                ngNum += lpnList.size();
                // ngMsgNum keeps counting, but only the first three messages are kept; five
                // failures yield three newline-separated lines.
                if (++ngMsgNum <= 3) {
                    if (errMsg.length() > 0) {
                        errMsg.append("\n");
                    }
                    errMsg.append(ex.getMessage());
                }
            }
            //遍历检验结果
            if(qcRet != null){
                // Each result row carries its own lpns table, which is how many LPNs it accounts
                // for.
                for(DataRow qcRetRow : qcRet.getRows()){
                    DataTable lpns = qcRetRow.getObject("lpns", DataTable.class);
                    try {
                        //出货检验后保存
                        wmsOutInspectService.saveByQcClAfterInspect(qcRetRow, params);
                        //检验后推送检验结果
                        wmsOutInspectService.invokePushQcResultAfterInspect(qcRetRow);
                        // LPNs are counted as passed only after both the save and the push return
                        // without an exception.
                        okNum += lpns.size();
                    } catch (Exception ex) {
                        //检验失败
                        logger.error(ex.getMessage(), ex);
                        // A save or push failure marks only this result row's LPNs as failed;
                        // later rows are still processed.
                        ngNum += lpns.size();
                        if (++ngMsgNum <= 3) {
                            if (errMsg.length() > 0) {
                                errMsg.append("\n");
                            }
                            errMsg.append(ex.getMessage());
                        }
                    }
                }
            }
        }
        //拼接返回消息
        String message = "";
        // The plain summary is used only when nothing failed; otherwise the error summary is
        // followed by the kept messages.
        if (ngNum == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", totalCount, okNum, ngNum);
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", totalCount, okNum, ngNum) + "\n" + errMsg;
        }
        //查询子表
        DataRow dtParam = DataRowImpl.create();
        // beforeSelect does not run for this direct query, so date1 is computed again in the same
        // way.
        Date date1 = DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(),-180);
        dtParam.setObject("date1",date1);
        dtParam.setString("out_chk_code", params.getString("out_chk_code"));
        dtParam.setString("org_code", params.getString("org_code"));
        String querySql = getModel("bs_mn_lpn").getBaseSelectSql();
        // Re-runs the sub-model SQL for this order to count the LPNs still pending after the
        // inspection.
        DataTable mnLpnTable = masterDaoHelper.select(querySql,dtParam);
        result.setString("result_message", message);
        result.setInt("total_count", totalCount);
        result.setInt("total_success_count", okNum);
        result.setInt("total_error_count", ngNum);
        // If every submitted LPN was inspected and no others are pending, this count is 0.
        result.setObject("bs_mn_lpn_size", mnLpnTable.size());
        return result;
    }
}
