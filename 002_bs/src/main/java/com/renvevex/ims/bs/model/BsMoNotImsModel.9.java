package com.renvevex.ims.bs.model;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 工单 (不含IMS) 头档 接口类
 *
 */
@DataModel(value = "bs/bsMoNotIms", supportAtt = true)
public class BsMoNotImsModel extends MasterDataModel {


    @Autowired
    private BsService bsService;

    /**
     * Deletes a batch of work orders listed in "dsdelmo" (org_code, mo_code, optional wplan_code).
     * All orders are checked first, and deletions run afterwards within one transaction. A row
     * with a plan code stands for all orders of that plan and its related plans.
     */
    @ResponseBody
    @RequestMapping(value = "/delMo", method = RequestMethod.POST)
    @MasterTransactional
    public DataRow delMo(@RequestBody Params params) {
        // Collects plan codes already handled. The deletion loop also adds "org|plan" keys here so
        // each plan is reset and logged once.
        List<String> moArr = new ArrayList<>();
        DataTable dsDelMo = (DataTable) params.getObject("dsdelmo", DataTable.class);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        boolean judgeExistWplanCode;
        String wplanSql;
        DataRow wplanParam;
        DataRow moParam;
        int okNum = 0;
        int ngNum = 0;
        DataTable dsDel = new DataTable();
        DataTable dsMo;
        // Becomes "y" on the first rejected order. Orders below are queued only while it is still
        // "n".
        String aFlg = "n";
        StringBuilder errMsg = new StringBuilder();
        DataRow result = new DataRowImpl();
        // Holds the (org_code, wplan_code) pairs whose orders were already fetched. A later input
        // row naming one of them is skipped and counted as neither success nor failure.
        DataTable tmpWplan = new DataTable();
        String aWplanCodeOrg = "";
        for (int i = 0; i < dsDelMo.size(); i++) {
            DataRow dsDelMoRow = dsDelMo.get(i);
            String dsDelOrgCode = dsDelMoRow.getString("org_code");
            String awplanCode;
            if (dsDelMoRow.existsAndNotEmpty("wplan_code")) {
                awplanCode = dsDelMoRow.getString("wplan_code");
            } else {
                awplanCode = "";
            }
            aWplanCodeOrg = "";
            if (!awplanCode.isEmpty()) {
                judgeExistWplanCode = tmpWplan.stream().anyMatch(o -> dsDelOrgCode.equals(o.getString("org_code"))
                        && awplanCode.equals(o.getString("wplan_code")));
                if (judgeExistWplanCode) {
                    continue;
                }
                // Because of max(), this returns one row even without a match, holding null then.
                // It yields the wplan_code_org shared by the given plan, whether the code given is
                // the plan itself or its wplan_code_org.
                wplanSql = "select max(wplan_code_org) wplan_code_org \n" +
                        "from bs_wplan \n" +
                        "where org_code = :org_code \n" +
                        "and (wplan_code=:awplan_code or wplan_code_org=:awplan_code)";
                wplanParam = DataRowImpl.create();
                wplanParam.setString("org_code", dsDelOrgCode);
                wplanParam.setString("awplan_code", awplanCode);
                DataRow wplanRow = this.masterDaoHelper.selectOne(wplanSql, wplanParam);
                if (wplanRow != null && wplanRow.existsAndNotEmpty("wplan_code_org")) {
                    aWplanCodeOrg = wplanRow.getString("wplan_code_org");
                }
            }

            StringBuilder moSql;
            moSql = new StringBuilder();
            moParam = DataRowImpl.create();
            // The progress join keeps only rows with t_qty above zero, so the sum covers positive
            // quantities only. The group by below must list every non-aggregated column.
            moSql.append("select bs_mo.org_code, \n" +
                    "bs_mo.mo_code, \n" +
                    "bs_mo.wplan_code, \n" +
                    "bs_mo.is_over, \n" +
                    "bs_mo.mo_stat, \n" +
                    "bs_mo.is_cancel, \n" +
                    "bs_mo.cancel_date, \n" +
                    "bs_mo.cancel_user, \n" +
                    "bs_mo.mtrl_mp_stat, \n" +
                    "bs_mo.cancel_cause, \n" +
                    "bs_mo.is_complex_mo, \n" +
                    "sum(bs_mo_prog.t_qty) t_qty, \n" +
                    "bs_phase.phase_type \n" +
                    "from bs_mo \n" +
                    "left join bs_mo_prog on bs_mo.org_code = bs_mo_prog.org_code and bs_mo.mo_code = bs_mo_prog.mo_code and bs_mo_prog.t_qty > 0 \n" +
                    "left join bs_phase on bs_mo.org_code = bs_phase.org_code and bs_mo.phase_code = bs_phase.phase_code \n" +
                    "where bs_mo.org_code=:org_code ");

            moParam.setString("org_code", dsDelMoRow.getString("org_code"));

            // Only one of these three filters applies. With no plan given, orders are matched by
            // mo_code. If the plan has no wplan_code_org, they are matched by wplan_code.
            // Otherwise every plan that has or is that wplan_code_org is included.
            if (aWplanCodeOrg.isEmpty() && dsDelMoRow.notExistsOrIsEmpty("wplan_code")) {
                moSql.append(" and bs_mo.mo_code=:mo_code \n ");
                moParam.setString("mo_code", dsDelMoRow.getString("mo_code"));
            }
            if (aWplanCodeOrg.isEmpty() && dsDelMoRow.existsAndNotEmpty("wplan_code")) {
                moSql.append(" and bs_mo.wplan_code=:wplan_code \n ");
                moParam.setString("wplan_code", dsDelMoRow.getString("wplan_code"));
            }
            if (!aWplanCodeOrg.isEmpty()) {
                moSql.append(" and exists(select 1 from bs_wplan x where bs_mo.org_code=x.org_code and bs_mo.wplan_code=x.wplan_code and (x.wplan_code_org = :awplan_code_org or x.wplan_code = :awplan_code_org)) ");
                moParam.setString("awplan_code_org", aWplanCodeOrg);
            }
            moSql.append(" group by bs_mo.org_code,bs_mo.mo_code,bs_mo.wplan_code,bs_mo.is_over,bs_mo.mo_stat," +
                    "bs_mo.is_cancel,bs_mo.cancel_date,bs_mo.cancel_user,bs_mo.mtrl_mp_stat,bs_mo.cancel_cause,bs_mo.is_complex_mo,bs_phase.phase_type ");

            dsMo = masterDaoHelper.select(moSql.toString(), moParam);

            // No matching order counts as one failure for this input row.
            if (dsMo.isEmpty()) {
                errMsg.append(checkHelper.getColumnUndefinedMsg(dsDelMoRow, new String[]{"mo_code", "org_code"}));
                ngNum++;
                continue;
            }

            // The checks run in this order, and the first that hits decides the message:
            // cancelled, over, mo_stat 4, mtrl_mp_stat non-zero, t_qty above zero, rows in
            // mes_mo_lb, then phase_type other than 3.
            for (int j = 0; j < dsMo.size(); j++) {
                DataRow dsMoRow = dsMo.get(j);
                String txt = "";

                if ("y".equals(dsMoRow.getString("is_cancel"))) {
                    //工单已取消
                    String canCelDate = format.format(dsMoRow.getDate("cancel_date"));
                    txt = messageHelper.getAsFormat("bs.msg.0514", new Object[]{dsMoRow.getString("mo_code"), dsMoRow.getString("cancel_user"), canCelDate, dsMoRow.getString("cancel_cause")});
                    // A non-empty message rejects the order. An empty one does not, and the order
                    // is then queued as if it had passed, provided aFlg is still "n". The branches
                    // below follow the same rule.
                    if (!txt.isEmpty()) {
                        ngNum++;
                        aFlg = "y";
                        errMsg.append(txt);
                        errMsg.append("\n");
                    }
                    if ("n".equals(aFlg)) {
                        DataRowImpl delRow = new DataRowImpl();
                        delRow.setString("org_code", dsMoRow.getString("org_code"));
                        delRow.setString("wplan_code", dsMoRow.getString("wplan_code"));
                        delRow.setString("mo_code", dsMoRow.getString("mo_code"));
                        delRow.setString("is_complex_mo",dsMoRow.getString("is_complex_mo"));
                        dsDel.add(delRow);
                    }
                } else if ("y".equals(dsMoRow.getString("is_over"))) {
                    //工单已结单
                    txt = messageHelper.getAsFormat("bs.msg.0545", new Object[]{dsMoRow.getString("mo_code")});
                    if (!txt.isEmpty()) {
                        ngNum++;
                        aFlg = "y";
                        errMsg.append(txt);
                        errMsg.append("\n");
                    }
                    if ("n".equals(aFlg)) {

                        DataRowImpl delRow = new DataRowImpl();
                        delRow.setString("org_code", dsMoRow.getString("org_code"));
                        delRow.setString("wplan_code", dsMoRow.getString("wplan_code"));
                        delRow.setString("mo_code", dsMoRow.getString("mo_code"));
                        delRow.setString("is_complex_mo", dsMoRow.getString("is_complex_mo"));
                        dsDel.add(delRow);
                    }
                } else if (4 == dsMoRow.getInt("mo_stat")) {
                    //工单状态不允许操作
                    txt = checkHelper.getColumnStatNotOptMsg(dsMoRow, "mo_code", "mo_stat");
                    if (!txt.isEmpty()) {
                        ngNum++;
                        aFlg = "y";
                        errMsg.append(txt);
                        errMsg.append("\n");
                    }
                    if ("n".equals(aFlg)) {

                        DataRowImpl delRow = new DataRowImpl();
                        delRow.setString("org_code", dsMoRow.getString("org_code"));
                        delRow.setString("wplan_code", dsMoRow.getString("wplan_code"));
                        delRow.setString("mo_code", dsMoRow.getString("mo_code"));
                        delRow.setString("is_complex_mo", dsMoRow.getString("is_complex_mo"));
                        dsDel.add(delRow);
                    }
                } else if (0 != dsMoRow.getInt("mtrl_mp_stat")) {
                    String mtrlMpStatValue = columnMapHelper.getColumnValueName("mtrl_mp_stat", dsMoRow.getInt("mtrl_mp_stat"));
                    //工单的物料请购状态不为0
                    txt = messageHelper.getAsFormat("bs.msg.2905", new Object[]{dsMoRow.getString("mo_code"), mtrlMpStatValue});
                    if (!txt.isEmpty()) {
                        ngNum++;
                        aFlg = "y";
                        errMsg.append(txt);
                        errMsg.append("\n");
                    }
                    if ("n".equals(aFlg)) {

                        DataRowImpl delRow = new DataRowImpl();
                        delRow.setString("org_code", dsMoRow.getString("org_code"));
                        delRow.setString("wplan_code", dsMoRow.getString("wplan_code"));
                        delRow.setString("mo_code", dsMoRow.getString("mo_code"));
                        delRow.setString("is_complex_mo", dsMoRow.getString("is_complex_mo"));
                        dsDel.add(delRow);
                    }
                } else if (NumberUtils.greater(dsMoRow.getNumeric("t_qty"), BigDecimal.ZERO)) {
                    //工单的t_qty大于0
                    txt = messageHelper.getAsFormat("bs.msg.2904", new Object[]{dsMoRow.getString("mo_code"), dsMoRow.getNumeric("t_qty")});
                    if (!txt.isEmpty()) {
                        ngNum++;
                        aFlg = "y";
                        errMsg.append(txt);
                        errMsg.append("\n");
                    }
                    if ("n".equals(aFlg)) {

                        DataRowImpl delRow = new DataRowImpl();
                        delRow.setString("org_code", dsMoRow.getString("org_code"));
                        delRow.setString("wplan_code", dsMoRow.getString("wplan_code"));
                        delRow.setString("mo_code", dsMoRow.getString("mo_code"));
                        delRow.setString("is_complex_mo", dsMoRow.getString("is_complex_mo"));
                        dsDel.add(delRow);
                    }
                } else {
                    // Queried only for orders that passed every earlier check.
                    String dsLbSql = "select 1 \n" +
                            "from mes_mo_lb \n" +
                            "where org_code = :org_code \n" +
                            "and mo_code = :mo_code";
                    DataRow dsLpParam = DataRowImpl.create();
                    dsLpParam.setString("org_code", dsMoRow.getString("org_code"));
                    dsLpParam.setString("mo_code", dsMoRow.getString("mo_code"));
                    if (masterDaoHelper.hasData(dsLbSql, dsLpParam)) {
                        //工单在mes_mo_lb中已有数据
                        txt = messageHelper.getAsFormat("bs.msg.3029", new Object[]{dsMoRow.getString("mo_code")});
                        if (!txt.isEmpty()) {
                            ngNum++;
                            aFlg = "y";
                            errMsg.append(txt);
                            errMsg.append("\n");
                        }
                        if ("n".equals(aFlg)) {
                            DataRowImpl delRow = new DataRowImpl();
                            delRow.setString("org_code", dsMoRow.getString("org_code"));
                            delRow.setString("wplan_code", dsMoRow.getString("wplan_code"));
                            delRow.setString("mo_code", dsMoRow.getString("mo_code"));
                            delRow.setString("is_complex_mo", dsMoRow.getString("is_complex_mo"));
                            dsDel.add(delRow);
                        }
                    } else if (3 != dsMoRow.getInt("phase_type")) {
                        //工单的阶段类型不为3
                        txt = messageHelper.getAsFormat("bs.msg.3058", new Object[]{dsMoRow.getString("mo_code"), aWplanCodeOrg});
                        if (!txt.isEmpty()) {
                            ngNum++;
                            aFlg = "y";
                            errMsg.append(txt);
                            errMsg.append("\n");
                        }
                        if ("n".equals(aFlg)) {
                            DataRowImpl delRow = new DataRowImpl();
                            delRow.setString("org_code", dsMoRow.getString("org_code"));
                            delRow.setString("wplan_code", dsMoRow.getString("wplan_code"));
                            delRow.setString("mo_code", dsMoRow.getString("mo_code"));
                            delRow.setString("is_complex_mo", dsMoRow.getString("is_complex_mo"));
                            dsDel.add(delRow);
                        }
                    } else if (txt.isEmpty() && "n".equals(aFlg)) {
                        DataRowImpl delRow = new DataRowImpl();
                        delRow.setString("org_code", dsMoRow.getString("org_code"));
                        delRow.setString("wplan_code", dsMoRow.getString("wplan_code"));
                        delRow.setString("mo_code", dsMoRow.getString("mo_code"));
                        delRow.setString("is_complex_mo",dsMoRow.getString("is_complex_mo"));
                        dsDel.add(delRow);
                    }
                }

            }
            // Records every plan the found orders belong to, including related plans reached
            // through wplan_code_org, so the check above skips them for later input rows.
            if (!awplanCode.isEmpty()) {
                List<String> wplanCodeList = dsMo.stream().map(o -> o.getString("wplan_code")).distinct().collect(Collectors.toList());
                wplanCodeList.forEach(wplanCode -> {
                    DataRowImpl tempWplanParam = new DataRowImpl();
                    tempWplanParam.setString("org_code", dsDelOrgCode);
                    tempWplanParam.setString("wplan_code", wplanCode);
                    tmpWplan.add(tempWplanParam);
                });
            }
            //生产计划下有工单不允许删除时，该计划查出的工单都不删除
            if ("y".equals(aFlg) && dsDelMoRow.existsAndNotEmpty("wplan_code")) {
                List<String> moList = new ArrayList<>(16);
                dsMo.forEach(mo -> moList.add(dsDelMoRow.getString("org_code") + mo.getString("mo_code")));
                if (!moList.isEmpty()) {
                    List<DataRowImpl> dsDelList = (List) dsDel.stream().filter(o -> !moList.contains(o.getString("org_code") + o.getString("mo_code"))).collect(Collectors.toList());
                    dsDel.clear();
                    dsDel.addRows(dsDelList);
                }
            }
            if (!awplanCode.isEmpty() && !moArr.contains(awplanCode)) {
                moArr.add(awplanCode);
            }
        }
        // Deletion phase, which runs only on the orders left in dsDel after all checks.
        for (int i = 0; i < dsDel.size(); i++) {
            DataRow dsDelRow = dsDel.get(i);
            aFlg = "n";
            // The order's data is deleted before any plan status is reset.
            delMosData(dsDelRow);

            int oldWplanStat;
            oldWplanStat = 0;
            // For a complex order, each child order whose complex_mo_code equals it and which has
            // a plan is deleted as well. Its plan goes back to wplan_stat 0 unless checkData
            // returns a vm_wplan_code.
            if ("y".equals(dsDelRow.getString("is_complex_mo"))) {
                DataRow cmpMoParam = DataRowImpl.create();
                cmpMoParam.setString("org_code", dsDelRow.getString("org_code"));
                cmpMoParam.setString("mo_code", dsDelRow.getString("mo_code"));
                String cmpMoSql = "select org_code,mo_code,wplan_code from bs_mo where org_code=:org_code and complex_mo_code=:mo_code and wplan_code is not null";
                DataTable dsCmpMo = masterDaoHelper.select(cmpMoSql, cmpMoParam);
                if (dsCmpMo.isNotEmpty()) {
                    for (int j = 0; j < dsCmpMo.size(); j++) {
                        DataRow dsCmpMoRow = dsCmpMo.get(j);
                        delMoAndMnData(dsCmpMoRow);
                        DataRow wplanParams = DataRowImpl.create();
                        wplanParams.setString("model_code", "bs_wplan");
                        wplanParams.setLong("check_type", 1L);
                        wplanParams.setString("org_code", dsCmpMoRow.getString("org_code"));
                        wplanParams.setString("wplan_code", dsCmpMoRow.getString("wplan_code"));
                        DataRow wplanRow = checkHelper.checkData(wplanParams);
                        if (wplanRow.notExistsOrIsEmpty("vm_wplan_code")) {
                            DataRow updateWplanParam = DataRowImpl.create();
                            updateWplanParam.setInt("wplan_stat", 0);
                            // The old_ values are the plan's current key and status as read by
                            // checkData.
                            updateWplanParam.setObject("old_wplan_stat", wplanRow.getInt("wplan_stat"));
                            updateWplanParam.setObject("old_org_code", dsCmpMoRow.getString("org_code"));
                            updateWplanParam.setObject("old_wplan_code", dsCmpMoRow.getString("wplan_code"));
                            masterDaoHelper.updateTable("bs_wplan", updateWplanParam);
                        }
                    }
                }
            }
            if (dsDelRow.existsAndNotEmpty("wplan_code")) {

                String txtOrg = dsDelRow.getString("org_code");
                String txtWplan = dsDelRow.getString("wplan_code");
                StringBuilder keyBuilder = new StringBuilder();
                String txt = keyBuilder.append(txtOrg).append("|").append(txtWplan).toString();
                // The key is org_code|wplan_code, so a plan shared by several deleted orders is
                // reset to 0 and logged only once.
                if (!moArr.contains(txt)) {
                    aFlg = "y";
                    moArr.add(txt);
                    DataRow wplanParams = DataRowImpl.create();
                    wplanParams.setString("model_code", "bs_wplan");
                    wplanParams.setLong("check_type", 1L);
                    wplanParams.setString("org_code", dsDelRow.getString("org_code"));
                    wplanParams.setString("wplan_code", dsDelRow.getString("wplan_code"));
                    DataRow wplanRow = checkHelper.checkData(wplanParams);

                    DataRow updateWplanParam = DataRowImpl.create();
                    updateWplanParam.setInt("wplan_stat", 0);
                    updateWplanParam.setObject("old_wplan_stat", wplanRow.getInt("wplan_stat"));
                    updateWplanParam.setObject("old_org_code", dsDelRow.getString("org_code"));
                    updateWplanParam.setObject("old_wplan_code", dsDelRow.getString("wplan_code"));
                    masterDaoHelper.updateTable("bs_wplan", updateWplanParam);
                    BsLogDto bsLogDto = new BsLogDto();
                    bsLogDto.getBody().setString("org_code", dsDelRow.getString("org_code"));
                    bsLogDto.getBody().setString("evt_code", "EVT_BS00012");
                    bsLogDto.getBody().setString("doc_code", dsDelRow.getString("wplan_code"));
                    bsLogDto.getBody().setInt("doc_src_type", 3);
                    DataRow otherRow = bsLogDto.add("bs_wplan");
                    otherRow.setObject("old_wplan_stat", wplanRow.getInt("wplan_stat"));
                    otherRow.setObject("wplan_stat", 0);
                    bsService.insertBsDocLog(bsLogDto);

                }
            }
            // Writes one log entry per deleted order under the same event code, with the plan code
            // in remark when there is one.
            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setString("org_code", dsDelRow.getString("org_code"));
            bsLogDto.getBody().setString("evt_code", "EVT_BS00012");
            bsLogDto.getBody().setString("doc_code", dsDelRow.getString("mo_code"));
            bsLogDto.getBody().setInt("doc_src_type", 3);
            if (dsDelRow.existsAndNotEmpty("wplan_code")) {
                bsLogDto.getBody().setString("remark", dsDelRow.getString("wplan_code"));
            }
            bsService.insertBsDocLog(bsLogDto);
            okNum++;
        }
        String message = "";
        // ngNum counts rejected orders plus unmatched input rows, and success is the input row
        // count minus it. For example, 5 rows with 2 failures give totals of 5, 3 and 2. Error
        // texts are appended only when ngNum is above zero.
        if (ngNum == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg",
                    new Object[]{dsDelMo.size(), dsDelMo.size() - ngNum, ngNum});
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",
                    new Object[]{dsDelMo.size(), dsDelMo.size() - ngNum, ngNum}) + "\n" + errMsg;
        }
        result.setString("result_message", message);
        result.setInt("total_count", dsDelMo.size());
        result.setInt("total_success_count", dsDelMo.size() - ngNum);
        result.setInt("total_error_count", ngNum);
        return result;
    }

    /**
     * 获取工单分组
     *
     * @param params 参数
     * @return 工单分组
     */
    private DataRow getMoGroup(Params params) {
        // Both keys must be present before the query runs.
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "phase_code", 3L);
        DataRow result = new DataRowImpl();

        StringBuilder querySql = new StringBuilder();
        // Returns the distinct mo_grp values of open orders (mo_stat not 4, not cancelled, not
        // over) in descending order. The case maps null or blank groups to '-' so they drop out,
        // along with any group literally named '-'.
        querySql.append("select bs_mo.mo_grp \n" +
                "from bs_mo \n" +
                "left join bs_mo_sched on bs_mo.org_code=bs_mo_sched.org_code and bs_mo.mo_code=bs_mo_sched.mo_code \n" +
                "left join bs_pl on bs_mo_sched.org_code=bs_pl.org_code and bs_mo_sched.pl_code=bs_pl.pl_code \n" +
                "where bs_mo.org_code=:org_code \n" +
                "and bs_mo.phase_code=:phase_code \n" +
                "and bs_mo.mo_stat<>4 \n" +
                "and bs_mo.is_cancel='n' \n" +
                "and bs_mo.is_over='n' \n" +
                "and case when bs_mo.mo_grp='' or bs_mo.mo_grp is null then N'-' else bs_mo.mo_grp end<>'-' ");
        // Filtering on bs_pl.pl_code in the where clause drops orders without a matching bs_pl
        // row, so that left join then acts as an inner join.
        if (params.existsAndNotEmpty("pl_code")) {
            querySql.append(" and bs_pl.pl_code=:pl_code ");
        }
        querySql.append(" group by bs_mo.mo_grp order by bs_mo.mo_grp desc ");

        DataTable moGroupTable = masterDaoHelper.select(querySql.toString(), params);
        result.setObject("mo_group", moGroupTable);
        return result;
    }

    /**
     * 获取工单分组明细
     *
     * @param params 参数
     * @return 工单分组明细
     */
    private DataRow getMoGroupDt(Params params) {
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "mo_grp", 3L);

        DataRow result = new DataRowImpl();
        // Writes phase_type 3 into the caller's params object before handing it to the service.
        params.setInt("phase_type", 3);

        DataRow groupDtResult = bsService.getMoGrpDt(params);
        result.setObject("group_dt", groupDtResult.getObject("group_dt", DataTable.class));

        return result;
    }

    /**
     * 计算相似度
     *
     * @param params 参数
     * @return 相似度
     */
    private DataRow calculateSimilarity(Params params) {
        // Only org_code is checked here, and everything else is passed through unchanged.
        checkHelper.checkParams(params, "org_code", 3L);
        return getSimilarity(params);
    }
}
