package com.renvevex.ims.bs.model;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
 * Master data model for bs_mo. Besides the inherited operations it exposes batch MO deletion and a
 * part-store query. The private helpers compute person counts, expected finish dates and
 * process-record checks.
 */
@DataModel(value = "bs/bsMoMas", supportAtt = true)
public class BsMoMasModel extends MasterDataModel {

    @Autowired
    private BsService bsService;

    /**
     * 工单批量删除
     */
    @ResponseBody
    @RequestMapping(value = "/delMo", method = {RequestMethod.POST})
    public DataRow delMo(@RequestBody final Params params) {
        // Each input row either names a work plan or only an MO. A plan row pulls in every MO of
        // that plan's family. All MOs are checked first and only the rows that pass are collected
        // in dsDel, which is deleted plan by plan after the loop.
        DataRow result = new DataRowImpl();
        //待删除数据
        DataTable dsDelMo = params.getObject("dsDelMo", DataTable.class);
        List<String> moCodes = new ArrayList<>();
        //成功统计
        int okNum = 0;
        //失败统计
        int ngNum = 0;
        DataTable dsDel = new DataTable();
        String aFlg = "n";
        StringBuilder errMsg = new StringBuilder();
        //取出工单计划号,排除已经处理过的工单计划号（当前操作数据行存在此计划号的工单，则表示已经操作过了）
        DataTable tmpWplan = new DataTable();
        // Declared outside the loop, so it keeps the source plan found by an earlier row whenever
        // the lookup for the current row finds none.
        String aWplanCodeOrg = "";
        for (int i = 0; i < dsDelMo.size(); i++) {
            boolean statFlag = false;
            DataRow dsDelMoRow = dsDelMo.get(i);
            String orgCode = dsDelMoRow.getString("org_code");
            String moCode = dsDelMoRow.getString("mo_code");
            String wplanCode;
            if (dsDelMoRow.existsAndNotEmpty("wplan_code")) {
                wplanCode = dsDelMoRow.getString("wplan_code");
            } else {
                wplanCode = "";
            }
            //查找同源计划
            StringBuilder dsMoSql = new StringBuilder();
            DataTable dsMo = new DataTable();
            if (!wplanCode.isEmpty()) {
                // Skips a plan already covered by an earlier row in the same org, so a plan with
                // several selected MOs is processed once. These skipped rows add nothing to ngNum.
                boolean judgeExistWplanCode = tmpWplan.stream().anyMatch(item -> {
                    return orgCode.equals(item.getString("org_code")) && wplanCode.equals(item.getString("wplan_code"));
                });
                if (judgeExistWplanCode) {
                    //如果存在一笔相同计划号就跳过,防止单个计划多个工单，传递相同参数仍然删除计划
                    continue;
                }
                // max() always returns one row, with wplan_code_org empty when neither the plan
                // nor any plan derived from it has a source. The same value is found whether the
                // input names the source plan or a derived one.
                String wplanSql = "select max(wplan_code_org) wplan_code_org \n" +
                        "from bs_wplan \n" +
                        "where org_code = :org_code \n" +
                        "and (wplan_code=:awplan_code or wplan_code_org=:awplan_code)";
                DataRow wplanParam = DataRowImpl.create();
                wplanParam.setString("org_code", orgCode);
                wplanParam.setString("awplan_code", wplanCode);
                DataRow wplanRow = masterDaoHelper.selectOne(wplanSql, wplanParam);
                if (wplanRow != null && wplanRow.existsAndNotEmpty("wplan_code_org")) {
                    aWplanCodeOrg = wplanRow.getString("wplan_code_org");
                }
                if (aWplanCodeOrg.isEmpty()) {
                    DataRow dsMoParam = DataRowImpl.create();
                    dsMoParam.setString("org_code", orgCode);
                    dsMoSql.append(" select bs_mo.* \n").append("from bs_mo \n").append("where bs_mo.org_code=:org_code \n");
                    dsMoSql.append(" and bs_mo.wplan_code=:wplan_code ");
                    dsMoParam.setString("wplan_code", wplanCode);
                    dsMo = masterDaoHelper.select(dsMoSql.toString(), dsMoParam);
                } else {
                    DataRow dsMoParam = DataRowImpl.create();
                    dsMoParam.setString("org_code", dsDelMoRow.getString("org_code"));
                    dsMoParam.setString("awplan_code_org", aWplanCodeOrg);
                    // Selects every MO whose plan is the source plan itself or any plan whose
                    // wplan_code_org points to it, so the whole family is checked together.
                    dsMoSql.append(" select bs_mo.* \n").append("from bs_mo \n").append("where bs_mo.org_code=:org_code \n").append("and exists(select 1 from bs_wplan x where " +
                            "bs_mo.org_code=x.org_code and bs_mo.wplan_code=x.wplan_code and (x.wplan_code_org = :awplan_code_org or x.wplan_code = :awplan_code_org))");
                    dsMo = masterDaoHelper.select(dsMoSql.toString(), dsMoParam);
                }
            } else {
                DataRow dsMoParam = DataRowImpl.create();
                dsMoParam.setString("org_code", orgCode);
                dsMoSql.append(" select bs_mo.* \n").append("from bs_mo \n").append("where bs_mo.org_code=:org_code \n");
                dsMoSql.append(" and bs_mo.mo_code=:mo_code ");
                dsMoParam.setString("mo_code", dsDelMoRow.getString("mo_code"));
                dsMo = masterDaoHelper.select(dsMoSql.toString(), dsMoParam);
            }
            //逐笔校验工单状态
            for (int j = 0; j < dsMo.size(); j++) {
                DataRow row = dsMo.get(j);

                // A status failure only marks the row and moves to the next MO, so all status
                // errors of the family are collected. statFlag then keeps every MO of this row out
                // of dsDel.
                try {
                    // 校验工单状态
                    checkHelper.checkStat(row, "mo_code", "mo_stat", 1);
                } catch (Exception e) {
                    String message = e.getMessage();
                    // Post-increment compares the old count, so messages are appended for the
                    // first four failures only (old values 0 to 3). Every failure still raises
                    // ngNum.
                    if (ngNum++ <= 3) {
                        if (errMsg.length() > 0) {
                            errMsg.append("\n");
                        }
                        errMsg.append(message);
                    }
                    statFlag = true;
                    continue;
                }
                try {
                    Params judgeParam = new Params();
                    judgeParam.setString("org_code", row.getString("org_code"));
                    judgeParam.setString("mo_code", row.getString("mo_code"));
                    judgeCanSplitOrDel(judgeParam);
                } catch (Exception e) {
                    String message = e.getMessage();
                    if (ngNum++ <= 3) {
                        if (errMsg.length() > 0) {
                            errMsg.append("\n");
                        }
                        errMsg.append(message);
                    }
                    statFlag = true;
                }
            }
            if (!statFlag) {
                if (dsMo.isEmpty()) {
                    //没有需要删除的工单
                    String message = checkHelper.getColumnUndefinedMsg(dsDelMoRow, new String[]{"mo_code", "org_code"});
                    if (ngNum++ <= 3) {
                        if (errMsg.length() > 0) {
                            errMsg.append("\n");
                        }
                        errMsg.append(message);
                    }
                    continue;
                } else {
                    /*校验资料*/
                    for (int j = 0; j < dsMo.size(); j++) {
                        DataRow dsMoRow = dsMo.get(j);
                        //验证是否存在数据
                        DataRow moParams = DataRowImpl.create();
                        moParams.setString("model_code", "bs_mo");
                        moParams.setLong("check_type", 1L);
                        moParams.setString("org_code", dsMoRow.getString("org_code"));
                        moParams.setString("mo_code", dsMoRow.getString("mo_code"));
                        // This sits outside the try below, so anything it throws ends the whole
                        // request instead of being counted in ngNum.
                        checkHelper.checkData(moParams);

                        // Filled from the requested row's codes, not from dsMoRow, so every MO of
                        // a plan family is checked against the same MO.
                        DataRow checkParam = DataRowImpl.create();
                        checkParam.setString("org_code", orgCode);
                        checkParam.setString("mo_code", moCode);
                        try {
                            bsMoCheckCancelOrDel(checkParam);
                            //已经分批
                            String dsLpnSql = "select 1 from bs_mn_lpn where org_code=:org_code and mn_code=:mo_code";
                            DataRow dsLpnParam = DataRowImpl.create();
                            dsLpnParam.setString("org_code", dsMoRow.getString("org_code"));
                            dsLpnParam.setString("mo_code", dsMoRow.getString("mo_code"));
                            if (masterDaoHelper.hasData(dsLpnSql, dsLpnParam)) {
                                String message = messageHelper.getAsFormat("bs.msg.0683",
                                        new Object[]{dsMoRow.getString("mo_code")});
                                if (ngNum++ <= 3) {
                                    if (errMsg.length() > 0) {
                                        errMsg.append("\n");
                                    }
                                    errMsg.append(message);
                                }
                                aFlg = "y";
                                continue;
                            }
                            //已有投入数量
                            String dsQtySql = "select 1 \n" +
                                    "from bs_mo_prog \n" +
                                    "where org_code=:org_code \n" +
                                    "and mo_code=:mo_code \n" +
                                    "and t_qty>0 \n" +
                                    "union all \n" +
                                    "select 1 from bs_mo_prog_wp where org_code=:org_code " +
                                    "and mo_code=:mo_code and wp_tqty>0";
                            DataRow dsQtyParam = DataRowImpl.create();
                            dsQtyParam.setString("org_code", dsMoRow.getString("org_code"));
                            dsQtyParam.setString("mo_code", dsMoRow.getString("mo_code"));
                            if (masterDaoHelper.hasData(dsQtySql, dsQtyParam)) {
                                String message = messageHelper.getAsFormat("bs.msg.0684",
                                        new Object[]{dsMoRow.getString("mo_code")});
                                if (ngNum++ <= 3) {
                                    if (errMsg.length() > 0) {
                                        errMsg.append("\n");
                                    }
                                    errMsg.append(message);
                                }
                                aFlg = "y";
                                continue;
                            }
                            String dsLbSql = "select 1 \n" +
                                    "from mes_mo_lb \n" +
                                    "where org_code = :org_code \n" +
                                    "and mo_code = :mo_code";
                            // Also uses the requested row's codes, while the message names
                            // dsMoRow's MO.
                            DataRow dsLpParam = DataRowImpl.create();
                            dsLpParam.setString("org_code", orgCode);
                            dsLpParam.setString("mo_code", moCode);
                            //MO在製令领用表（mes_mo_lb）中存在数据 不允许删除
                            if (masterDaoHelper.hasData(dsLbSql, dsLpParam)) {
                                String message = messageHelper.getAsFormat("bs.msg.3029",
                                        new Object[]{dsMoRow.getString("mo_code")});
                                if (ngNum++ <= 3) {
                                    if (errMsg.length() > 0) {
                                        errMsg.append("\n");
                                    }
                                    errMsg.append(message);
                                }
                                aFlg = "y";
                                continue;
                            }
                        } catch (Exception e) {
                            if (ngNum++ <= 3) {
                                if (errMsg.length() > 0) {
                                    errMsg.append("\n");
                                }
                                errMsg.append(e.getMessage());
                            }
                            aFlg = "y";
                            continue;
                        }
                        // Only while no MO in the request has failed a data check is the row
                        // queued for deletion.
                        if ("n".equals(aFlg)) {
                            DataRow dsDelRow = DataRowImpl.create();
                            dsDelRow.setString("org_code", dsMoRow.getString("org_code"));
                            dsDelRow.setString("wplan_code", dsMoRow.getString("wplan_code"));
                            dsDelRow.setString("mo_code", dsMoRow.getString("mo_code"));
                            dsDelRow.setString("is_complex_mo", dsMoRow.getString("is_complex_mo"));
                            dsDelRow.setInt("mo_stat", dsMoRow.getInt("mo_stat"));
                            dsDelRow.setString("is_tf_lock", dsMoRow.getString("is_tf_lock"));
                            dsDelRow.setString("is_prochk", dsMoRow.getString("is_prochk"));
                            dsDel.add((DataRowImpl) dsDelRow);
                        }
                    }
                }
                // Records every plan found in dsMo, not just the input plan, so a later input row
                // from the same family is skipped at the top of the loop.
                if (!wplanCode.isEmpty()) {
                    //取出所有工单下的工单计划号,防止以后循环进来同一工单计划
                    List<String> wplanCodeList = dsMo.stream().map(item -> {
                        return item.getString("wplan_code");
                    }).distinct().collect(Collectors.toList());
                    wplanCodeList.forEach(code -> {
                        DataRowImpl tempWplanParam = new DataRowImpl();
                        tempWplanParam.setString("org_code", orgCode);
                        tempWplanParam.setString("wplan_code", code);
                        tmpWplan.add(tempWplanParam);
                    });
                }
                // When any check failed for a plan row, every MO of that family already queued is
                // removed again, so a family is deleted whole or not at all. The key joins
                // org_code and mo_code with no separator.
                if ("y".equals(aFlg) && !wplanCode.isEmpty()) {
                    //移除同源工单记录
                    List<String> moList = new ArrayList<>(16);
                    dsMo.forEach(moRow -> {
                        moList.add(dsDelMoRow.getString("org_code") + moRow.getString("mo_code"));
                    });
                    if (!moList.isEmpty()) {
                        List<DataRowImpl> dsDelList = dsDel.stream().filter(item -> {
                            return !moList.contains(item.getString("org_code") + item.getString("mo_code"));
                        }).collect(Collectors.toList());
                        dsDel.clear();
                        dsDel.addRows(dsDelList);
                    }
                }
            }
        }
        // Nothing to delete. With no errors, every input row counts as a success, including rows
        // skipped because their plan was already covered. With errors, all rows are reported as
        // failed.
        if (dsDel.isEmpty()) {
            String message = "";
            if (ngNum == 0) {
                //没有错误
                message = messageHelper.getAsFormat("common.ui.batch.operator.msg",
                        new Object[]{dsDelMo.size(), dsDelMo.size() - ngNum, ngNum});
            } else {
                ngNum = dsDelMo.size();
                message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",
                        new Object[]{dsDelMo.size(), dsDelMo.size() - ngNum, ngNum}) + "\n" + errMsg;
            }
            result.setString("result_message", message);
            result.setInt("total_count", dsDelMo.size());
            result.setInt("total_success_count", dsDelMo.size() - ngNum);
            result.setInt("total_error_count", ngNum);
            return result;
        }

        // Takes the last queued row's org and plan, deletes every queued MO with that pair, then
        // removes the pair from dsDel. The group always contains the row it was built from, so
        // each pass shrinks dsDel and the loop ends. Rows with an empty plan form one group per
        // org.
        while (dsDel.isNotEmpty()) {
            int dsDelSize = dsDel.size();
            DataRow dsDelRow = dsDel.get(dsDelSize - 1);
            String orgCode = dsDelRow.getString("org_code");
            String wplanCode = dsDelRow.getString("wplan_code");
            DataTable dsSubDel = new DataTable();
            List<DataRowImpl> dsSubDelList = dsDel.stream().filter(item -> {
                return wplanCode.equals(item.getString("wplan_code")) && orgCode.equals(item.getString("org_code"));
            }).collect(Collectors.toList());
            dsSubDel.addRows(dsSubDelList);
            for (int j = 0; j < dsSubDel.size(); j++) {
                DataRow dsSubDelRow = dsSubDel.get(j);
                // Set before bsInnerDelMo so the service can tell the call comes from this batch
                // delete.
                dsSubDelRow.setString("is_mas", "y");
                bsService.bsInnerDelMo(dsSubDelRow);
                if (wplanCode.isEmpty()) {
                    okNum++;
                }
            }
            if (!wplanCode.isEmpty()) {
                okNum += dsSubDel.size();
            }
            List<DataRowImpl> newDsDel = dsDel.stream().filter(item -> {
                return !(orgCode.equals(item.getString("org_code")) && wplanCode.equals(item.getString("wplan_code")));
            }).collect(Collectors.toList());
            dsDel.clear();
            dsDel.addRows(newDsDel);
        }
        String message = "";
        if (ngNum == 0) {
            //没有错误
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
     * Throws BusinessException when the MO is cancelled or closed, is not in status 1 or 5, has a
     * process already in a loading or working state, or takes part in a transfer with tf_stat 1.
     * Otherwise returns the MO row.
     */
    private DataRow bsMoCheckCancelOrDel(DataRow param) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String orgCode = param.getString("org_code");
        String moCode = param.getString("mo_code");
        DataRow moParams = DataRowImpl.create();
        moParams.setString("model_code", "bs_mo");
        moParams.setLong("check_type", 1L);
        moParams.setString("org_code", orgCode);
        moParams.setString("mo_code", moCode);
        DataRow dsMo = checkHelper.checkData(moParams);
        //校验工单是否已经取消了
        if ("y".equals(dsMo.getString("is_cancel"))) {
            // cancel_date is formatted as yyyy-MM-dd HH:mm:ss for the message.
            String canCelDate = format.format(dsMo.getDate("cancel_date"));
            String message = messageHelper.getAsFormat("bs.msg.0514",
                    new Object[]{dsMo.getString("mo_code"),
                    dsMo.getString("cancel_user"),
                    canCelDate,
                    dsMo.getString("cancel_cause")});
            throw new BusinessException(message);
        }
        if ("y".equals(dsMo.getString("is_over"))) {
            String message = messageHelper.getAsFormat("bs.msg.0723",
                    new Object[]{dsMo.getString("mo_code")});
            throw new BusinessException(message);
        }
        if (1 != dsMo.getInt("mo_stat") && 5 != dsMo.getInt("mo_stat")) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dsMo, "mo_code", "mo_stat"));
        }

        // The aggregate always yields one row. All four columns are empty when no process matches
        // the filter. A match sets a column to 1 when any process is in the listed states and
        // leaves 0 otherwise.
        String dsStatSql = "select \n" +
                "max(case when wp_ld_stat in(1,2) then 1 else 0 end) wp_ld_stat, \n" +
                "max(case when wp_mtld_stat in (1,2) then 1 else 0 end) wp_mtld_stat, \n" +
                "max(case when wp_pstld_stat in(1,2) then 1 else 0 end) wp_pstld_stat, \n" +
                "max(case when wp_stat in (2,3) then 1 else 0 end) wp_stat \n" +
                "from bs_mo_prog_wp \n" +
                "where org_code=:org_code and mo_code=:mo_code and (wp_ld_stat in(1,2) or " +
                "wp_mtld_stat in (1,2) or wp_pstld_stat in(1,2) or wp_stat in (2,3,4))";
        DataRow dsStatParam = DataRowImpl.create();
        dsStatParam.setString("org_code", orgCode);
        dsStatParam.setString("mo_code", moCode);
        DataRow dsStat = masterDaoHelper.selectOne(dsStatSql, dsStatParam);

        // Only the all-empty case returns early. A process matching just wp_stat 4 gives zeros, so
        // it passes this test, adds nothing to errorColumn and goes on to the transfer check.
        boolean judeIsNull = dsStat.existsAndIsEmpty("wp_ld_stat") && dsStat.existsAndIsEmpty("wp_mtld_stat") && dsStat.existsAndIsEmpty("wp_pstld_stat") && dsStat.existsAndIsEmpty("wp_stat");
        if (judeIsNull) {
            return dsMo;
        }

        //拼接错误信息
        StringBuilder errorColumn = new StringBuilder();
        if (dsStat.existsAndNotEmpty("wp_ld_stat") && dsStat.getInt("wp_ld_stat") > 0) {
            errorColumn.append(messageHelper.get("bs.msg.2908")).append(messageHelper.get("common.stopsign"));
        }
        if (dsStat.existsAndNotEmpty("wp_mtld_stat") && dsStat.getInt("wp_mtld_stat") > 0) {
            errorColumn.append(messageHelper.get("bs.msg.2909")).append(messageHelper.get("common.stopsign"));
        }
        if (dsStat.existsAndNotEmpty("wp_pstld_stat") && dsStat.getInt("wp_pstld_stat") > 0) {
            errorColumn.append(messageHelper.get("bs.msg.2910")).append(messageHelper.get("common.stopsign"));
        }
        if (dsStat.existsAndNotEmpty("wp_stat") && dsStat.getInt("wp_stat") > 0) {
            errorColumn.append(messageHelper.get("bs.msg.2911")).append(messageHelper.get("common.stopsign"));
        }
        if (errorColumn.length() > 0) {
            String message = messageHelper.getAsFormat("bs.msg.0680",
                    new Object[]{moCode, errorColumn.deleteCharAt(errorColumn.lastIndexOf("、"))});
            throw new BusinessException(message);
        }
        // Finds transfers with tf_stat 1 where the MO is the target, or where it is the source and
        // a non-blank target exists. N'-' makes null and '' compare the same.
        String dsTfSql = "select tf_code,mo_code,mo_code_t \n" +
                "from bs_mo_tf \n" +
                "where org_code=:org_code and tf_stat=1 \n" +
                "and (mo_code_t=:mo_code or mo_code=:mo_code and " +
                "(case when mo_code_t is null or mo_code_t='' then N'-' else mo_code_t end <>N'-'))";
        DataRow dsTfParam = DataRowImpl.create();
        dsTfParam.setString("org_code", orgCode);
        dsTfParam.setString("mo_code", moCode);
        DataTable dsTf = masterDaoHelper.select(dsTfSql, dsTfParam);
        if (dsTf.isEmpty()) {
            return dsMo;
        }
        // An MO that is a transfer source is reported first with 0697. Only otherwise is it
        // reported as a target with 0698, naming the source MO of the first matching row.
        List<DataRowImpl> dsTfMoList = dsTf.stream().filter(item -> {
            return dsMo.getString("mo_code").equals(item.getString("mo_code"));
        }).collect(Collectors.toList());
        if (dsTfMoList.size() > 0) {
            String message = messageHelper.getAsFormat("bs.msg.0697", new Object[]{dsMo.getString("mo_code")});
            throw new BusinessException(message);
        }
        List<DataRowImpl> dsTfMoTlist = dsTf.stream().filter(item -> {
            return dsMo.getString("mo_code").equals(item.getString("mo_code_t"));
        }).collect(Collectors.toList());
        if (dsTfMoTlist.size() > 0) {
            String message = messageHelper.getAsFormat("bs.msg.0698",
                    new Object[]{dsMo.getString("mo_code"), dsTfMoTlist.get(0).getString("mo_code")});
            throw new BusinessException(message);
        }
        return dsMo;
    }

    @ResponseBody
    @RequestMapping(value = "/querBsPtStore", method = RequestMethod.POST)
    public DataRow querBsPtStore(@RequestBody Params params) {
        return bsService.querBsPtStore(params);
    }

    /**
     * 根据产品代码和线别获取人数
     *
     * @param params 参数
     * @return 人数
     */
    private DataRow getPersonNum(Params params) {
        final DataRow result = new DataRowImpl();
        checkHelper.checkParams(params, "org_code", 5L);
        checkHelper.checkParams(params, "prod_code", 5L);
        checkHelper.checkParams(params, "pl_code", 5L);
        // Returns both the standard for this line and the one with no line. union drops duplicate
        // counts, so one or two rows come back.
        String sql = "select cy_pnum person_num \n" +
                "from bs_std_cy \n" +
                "where org_code=:org_code \n" +
                "  and prod_code=:prod_code\n" +
                "  and bom_side=0\n" +
                "  and pl_code=:pl_code\n" +
                "union\n" +
                "select cy_pnum person_num \n" +
                "from bs_std_cy \n" +
                "where org_code=:org_code \n" +
                "  and prod_code=:prod_code\n" +
                "  and bom_side=0\n" +
                "  and pl_code is null\n";
        DataTable dataTable = masterDaoHelper.select(sql, params);
        result.setObject("person_num", dataTable);
        return result;
    }

    /**
     * 计算MO的预计完工日期
     */
    private DataRow getPeDateForMo(Params params) {
        // std_cy is validated before it is used as the divisor.
        checkHelper.checkNumberDataRow(params, "std_cy", 515L);
        // 先求出p_qty/std_cy
        final BigDecimal pQty = params.getNumeric("p_qty");
        final BigDecimal stdCy = params.getNumeric("std_cy");
        final BigDecimal mid = NumberUtils.divide(pQty, stdCy);
        // pdt_times = p_qty / std_cy × 60, rounded up to the scale given by ColumnDescDef.INT. For
        // example, p_qty 100 and std_cy 40 give 2.5 × 60 = 150.
        final BigDecimal pdtTimes = NumberUtils.multiply(mid, new BigDecimal(60)).setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.UP);
        params.setNumeric("pdt_times", pdtTimes);
        return bsService.getPeDateForMo(params);
    }

    /**
     * 查询工单是否存在非初始状态的工序记录
     */
    private DataRow getRecord(Params params) {
        final DataRow result = DataRowImpl.create();
        // Any process whose wp_stat is not 1 counts as a record.
        String sql = "select 1 from bs_mo_prog_wp where org_code=:org_code and mo_code=:mo_code and wp_stat<>1";
        DataRow row = masterDaoHelper.selectOne(sql, params);
        // A null row means no such process exists, so is_exit is n.
        if (row == null) {
            result.setObject("is_exit", "n");
        } else {
            result.setObject("is_exit", "y");
        }
        return result;
    }
}
