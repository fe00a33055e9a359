/*
 * Lists manufacturing-order work-process progress rows eligible for material input, and posts
 * input for a batch of selected rows. The base select joins progress with schedule, order,
 * product, customer, phase and work-process data. wpInvests takes the selected rows, checks
 * confirm permission once per distinct org, and runs the service's check and production calls row
 * by row. It returns counts and a combined message.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.common.service.mes.wpmanage.MesWpInvestService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel(value = "mes/mesWpInvest")
public class MesWpInvestModel extends MasterDataModel {
    @Autowired
    private MesWpInvestService mesWpInvestService;

    public MesWpInvestModel() {
        setModelCode("mes_wp_invest");
        setTableName("bs_mo");
        // Rows are kept only when they are not cancelled and their work process is a collection
        // step that is neither NG handling nor batch QC, with phase cal_res_type 2. Rows in state
        // 5 that already carry a tf_code are excluded.
        setBaseSelectSql("select bw.wu_code,f.tp_seq,bms.pbdate,a.global_id,a.org_code,a.mo_code,\n" +
                "a.seq,a.mo_tpwp_id,a.wp_ld_stat,a.wp_mtld_stat,a.wp_pstld_stat,\n" +
                "a.wp_stat,a.is_cancel,a.std_cy,a.wp_tbdate,a.wp_tedate,a.wp_tqty,a.wp_psqty,\n" +
                "a.wp_fpsqty,a.wp_ngqty,a.wp_ngqty_seq,a.wp_scqty,a.wp_rwqty,a.wp_mjqty,\n" +
                "a.wp_flqty,a.wp_clqty,a.tb_date,a.tb_user,a.tf_date,a.tf_user,a.tf_code,\n" +
                "a.pspl_fst_rs,a.remark,a.created_by,a.created_date,a.updated_by,a.updated_date,\n" +
                "bw.p_qty,bw.wp_pbdate,bw.wp_pedate,bw.person_num,b.wplan_code,\n" +
                "b.erp_mo,b.mo_type,b.phase_code,d.phase_name,\n" +
                "b.prod_code,vbp.prod_name,vbp.prod_desc,b.cust_code,c.cust_name,b.pt_code,\n" +
                "e.pt_name,g.wp_name,h.wu_name,r.org_name ,vcn.created_name,vun.updated_name,f.wp_code\n" +
                " from bs_mo_prog_wp a \n" +
                " inner join bs_mo_sched_wp bw on a.org_code=bw.org_code and a.mo_tpwp_id=bw.mo_tpwp_id and a.wu_code=bw.wu_code \n" +
                " inner join bs_mo b on a.org_code=b.org_code and a.mo_code=b.mo_code  \n" +
                " inner join bs_mo_sched bms on b.org_code=bms.org_code and b.mo_code=bms.mo_code\n" +
                " left join vi_bs_prod vbp on b.org_code=vbp.org_code and b.prod_code=vbp.prod_code\n" +
                " left join bs_cust c on b.cust_code=c.cust_code\n" +
                " left join bs_phase d on b.org_code=d.org_code and b.phase_code=d.phase_code  \n" +
                " left join bs_pt e on b.org_code=e.org_code and b.pt_code=e.pt_code\n" +
                " left join bs_mo_tpwp f on a.org_code=f.org_code and a.mo_tpwp_id=f.mo_tpwp_id\n" +
                " left join bs_wp g on f.org_code=g.org_code and f.wp_code=g.wp_code\n" +
                " left join bs_wu h on a.org_code=h.org_code and a.wu_code=h.wu_code\n" +
                " left join ims_org r on r.org_code =a.org_code \n" +
                " left join vi_created_name vcn on vcn.user_code = a.created_by \n" +
                " left join vi_updated_name vun on vun.user_code = a.updated_by\n" +
                " where a.is_cancel='n'  and f.is_ngdeal_wp ='n' and f.is_bat_qc ='n'\n" +
                " and f.is_clct_wp = 'y' and d.cal_res_type = 2 \n" +
                " and (case when a.wp_stat = 5 and a.tf_code is not null then 1 else 0 end) = 0");
    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        // The default order is by planned begin date, process sequence, work-process plan date,
        // work unit and id.
        if (StringUtils.isEmpty(selectParams.getOrderBy())) selectParams.setOrderBy("pbdate,tp_seq,wp_pbdate,wu_code,global_id ");
    }

    /**
     * Each current_data row is processed independently, so one row's failure does not stop the
     * others.
     */
    @ResponseBody
    @RequestMapping(value = "/wpInvests", method = RequestMethod.POST)
    public DataRow wpInvests(@RequestBody Params params) {
        // 检查参数
        checkHelper.checkParams(params, new String[]{"current_data"}, 5L);
        // The first row's org is checked before the loop, so current_data must contain at least
        // one row.
        DataTable currentData = params.getObject("current_data", DataTable.class);
        // 权限检查
        authorityHelper.checkUrl("confirm", currentData.get(0).getString("org_code"));
        // LinkedHashSet.add returns false for an org already seen, so each distinct org is checked
        // for confirm permission only once.
        Set<String> checkedOrgCodes = new LinkedHashSet<>();
        checkedOrgCodes.add(currentData.get(0).getString("org_code"));
        for (int i = 1; i < currentData.size(); i++) {
            String orgCode = currentData.get(i).getString("org_code");
            if (checkedOrgCodes.add(orgCode)) {
                authorityHelper.checkUrl("confirm", orgCode);
            }
        }
        int success = 0;
        int unSuccess = 0;
        DataRow result = new DataRowImpl();
        result.setInt("total", currentData.size());
        StringBuilder errMsg = new StringBuilder();
        for (int i = 0; i < currentData.size(); i++) {
            DataRow p = currentData.get(i);
            try {
                // The service expects keys prefixed with "a". The work unit is passed only when
                // the row has a non-empty one.
                DataRow t = new DataRowImpl();
                t.setObject("aorg_code", p.getObject("org_code"));
                t.setObject("amo_code", p.getObject("mo_code"));
                t.setObject("amo_tpwp_id", p.getObject("mo_tpwp_id"));
                t.setObject("awp_code", p.getObject("wp_code"));
                if(p.existsAndNotEmpty("wu_code")) t.setObject("awu_code", p.getObject("wu_code"));
                // mes投料检查
                mesWpInvestService.mesCheckBtWpInvest(params);
                if(params.exists("tips_msg"))
                    return params;
                // 执行投料
                mesWpInvestService.mesWpProductionCheck(t);
                mesWpInvestService.mesWpProduction(t);
                success++;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                // Every failure is counted and logged, but only the first three messages go into
                // the reply. With five failures, the reply shows three messages and an error count
                // of 5.
                if (++unSuccess <= 3) {
                    if (errMsg.length() > 0) errMsg.append("\n");
                    errMsg.append(e.getMessage());
                }
            }
        }
        String message;
        // With 10 rows and 2 failures, the error format is filled with 10, 8 and 2, and the
        // collected messages follow on new lines.
        if (unSuccess == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", currentData.size(), success, unSuccess);
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", currentData.size(), success, unSuccess) + "\n" + errMsg;
        }
        result.setString("result_message", message);
        // The row count appears both as total and as total_count, alongside the success and error
        // counts.
        result.setInt("total_count", currentData.size());
        result.setInt("total_success_count", success);
        result.setInt("total_error_count", unSuccess);
        return result;
    }
}
