package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsMoService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

@DataModel(value = "bs/bsMoSmt", supportAtt = true)
public class BsMoSmtModel extends MasterDataModel {

    @Autowired
    private BsService bsService;
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    @Autowired
    private BsMoService bsMoService;

    private DataRow judgeMtrlMgType(Params params) {
        return bsService.judgeMtrlMgType(params);
    }

    /**
     * Regroups the plan and, for sides 1 and 2, also builds the side plan. All four tables are
     * always put into the result.
     */
    private DataRow bsCrtWplanMnForSmt(DataRow param) {
        DataRow result = new DataRowImpl();
        //中间表
        DataTable tmpMn = new DataTable();
        DataTable tmpOpts = new DataTable();
        //副面中间表
        DataTable tmpSideMn = new DataTable();
        DataTable tmpSideOpts = new DataTable();

        //重组生产计划并计算底层成品需求数
        DataRow regroupWplanResult = bsService.regroupWplanForSmt(param);
        //取得regroup_wplan程序生成的中间表数据
        tmpMn = regroupWplanResult.getObject("tmp_mn", DataTable.class);
        tmpOpts = regroupWplanResult.getObject("tmp_opts", DataTable.class);

        // Only sides 1 and 2 build a side plan. For any other value, tmp_side_mn and tmp_side_opts
        // are returned as new empty tables.
        if (param.getInt("bom_side") == 1 || param.getInt("bom_side") == 2) {
            //生成副面生产计划
            tmpOpts.stream().forEach(row -> row.setNumeric("fp_qty", BigDecimal.ZERO));
            // These keys are written into the caller's param row and stay there after the call.
            param.setObject("bs_wplan_mn_mtrl", tmpMn);
            param.setObject("bs_wplan_mn_opts", tmpOpts);

            DataRow bomSideWplanResult = bsService.createBomSideWplan(param);
            tmpSideMn = bomSideWplanResult.getObject("tmp_side_mn", DataTable.class);
            tmpSideOpts = bomSideWplanResult.getObject("tmp_side_opts", DataTable.class);
        }

        //双面不双面都会返回，差别只是双面多返回一双面计划
        result.setObject("tmp_mn", tmpMn);
        result.setObject("tmp_opts", tmpOpts);
        result.setObject("tmp_side_mn", tmpSideMn);
        result.setObject("tmp_side_opts", tmpSideOpts);

        return result;
    }

    private DataRow judgeNeedAsk(Params param) {
        DataRow result = new DataRowImpl();
        int bomSide = param.getInt("bom_side");
        String orgCode = param.getString("org_code");
        String wplanCode = param.getString("wplan_code");

        StringBuilder sql = new StringBuilder();
        sql.append("select bs_mo.* \n");
        sql.append(" from bs_mo \n");
        sql.append("left join bs_mo_smt on bs_mo.org_code = bs_mo_smt.org_code and bs_mo.mo_code = bs_mo_smt.mo_code \n");
        sql.append("where bs_mo.org_code = :org_code \n");
        sql.append("and bs_mo.wplan_code = :wplan_code \n");
        sql.append("and bs_mo_smt.bom_side = :bom_side ");

        DataRow sqlParam = DataRowImpl.create();
        sqlParam.setString("org_code", orgCode);
        sqlParam.setString("wplan_code", wplanCode);
        // Each side looks for work orders of the same org and plan on the opposite side, so side 1
        // checks side 2 and side 2 checks side 1. An existing order there gives ask "n", and none
        // gives "y".
        if (1 == bomSide) {
            sqlParam.setInt("bom_side", 2);
            if (masterDaoHelper.hasData(sql.toString(), sqlParam)) {
                result.setString("ask","n");
            }else {
                result.setString("ask","y");
            }
        }
        if (2 == bomSide) {
            sqlParam.setInt("bom_side", 1);
            if (masterDaoHelper.hasData(sql.toString(), sqlParam)) {
                result.setString("ask","n");
            }else {
                result.setString("ask","y");
            }
        }

        // For a bom_side other than 1 or 2, the result has no "ask" key.
        return result;
    }

    /**
     * Sets fl_day on each tmp_mn row from the material level. The days come from the customer
     * record when the rule belongs to the customer, otherwise from the org parameters.
     */
    private void setFlDayForTmpMn(DataRow param, DataTable tmpMn) {
        // These three org parameters give the A, B and C days used when the rule is not tied to
        // the customer.
        BigDecimal fifoA = bsOrgPrmService.getNumeric(param.getString("org_code"), "bsp032", true);
        BigDecimal fifoB = bsOrgPrmService.getNumeric(param.getString("org_code"), "bsp033", true);
        BigDecimal fifoC = bsOrgPrmService.getNumeric(param.getString("org_code"), "bsp034", true);

        //通过cust_code获取cust档案 再取得对应的先进先出规则，并判断该规则是否与客户有关系，再赋值
        Params checkCustParam = new Params();
        checkCustParam.setInt("fl_rule", param.getInt("fl_rule"));
        if (param.exists("cust_code"))
            checkCustParam.setString("cust_code", param.getString("cust_code"));
        DataRow ruleMethod = checkCustFifoRuleBelongMoFifoRuleMethod(checkCustParam);
        DataRow custInfo = new DataRowImpl();
        if (param.existsAndNotEmpty("cust_code"))
            custInfo = getCustByCustCode(param);
        final DataRow finalCustInfo = custInfo;

        DataTable dsMtrl = new DataTable();
        List<String> mtrlCodeList = tmpMn.stream().map(o -> o.getString("mtrl_code")).collect(Collectors.toList());
        //分组取数，防止in语句内元素过多
        StringBuilder mtrlSql = new StringBuilder();
        mtrlSql.append(bsMoService.getMtrlSql());
        mtrlSql.append(" where org_code = :org_code and mtrl_code in (:mtrl_code_list)");
        DataRow mtrlParam = DataRowImpl.create();
        mtrlParam.setString("org_code", param.getString("org_code"));
        // Codes go to the IN list in groups split at size 500, and the rows from every group are
        // appended to dsMtrl.
        List<List<String>> mtrlCodeListForLoop = BsUtils.splitList(mtrlCodeList, 500);
        for (List<String> mtrlCodeListGroup : mtrlCodeListForLoop) {
            mtrlParam.setObject("mtrl_code_list", mtrlCodeListGroup);
            DataTable dsMtrlGroup = masterDaoHelper.select(mtrlSql.toString(), mtrlParam);
            dsMtrl.addRows(dsMtrlGroup.getRows());
        }

        //fifoA,fifoB,fifoC   ----  组织参数bsp032,bsp033,bsp034的值
        tmpMn.forEach(mnRow -> {
            // When several bs_mtrl rows match, the mtrl_lev of the first one is used.
            boolean judge = dsMtrl.stream().anyMatch(o -> param.getString("org_code").equals(o.getString("org_code"))
                    && mnRow.getString("mtrl_code").equals(o.getString("mtrl_code")));
            if (judge) {
                //mtrlRow为mtrl_code对应的bs_mtrl中的一行数据
                DataRow mtrlRow = dsMtrl.stream().filter(o -> param.getString("org_code").equals(o.getString("org_code"))
                        && mnRow.getString("mtrl_code").equals(o.getString("mtrl_code"))).collect(Collectors.toList()).get(0);

                int mtrlLev = mtrlRow.getInt("mtrl_lev");
                //先进先出规则与客户有关时，取客户档案的天数
                if (ruleMethod.existsAndNotEmpty("belong_cust") && "y".equals(ruleMethod.getString("belong_cust"))) {
                    //A
                    if (1 == mtrlLev) {
                        mnRow.setNumeric("fl_day", new BigDecimal(finalCustInfo.getInt("fifo_a")));
                    }
                    //B
                    if (2 == mtrlLev) {
                        mnRow.setNumeric("fl_day", new BigDecimal(finalCustInfo.getInt("fifo_b")));
                    }
                    //C
                    if (3 == mtrlLev) {
                        mnRow.setNumeric("fl_day", new BigDecimal(finalCustInfo.getInt("fifo_c")));
                    }
                    //mtrl_lev非1,2,3时
                    if (!(1 == mtrlLev) && !(2 == mtrlLev) && !(3 == mtrlLev)) {
                        mnRow.setNumeric("fl_day", new BigDecimal(finalCustInfo.getInt("fifo_c")));
                    }
                }
                //先进先出规则与客户无关时，取组织参数的天数
                if (ruleMethod.existsAndNotEmpty("belong_cust") && "n".equals(ruleMethod.getString("belong_cust"))) {
                    //A
                    if (1 == mtrlLev) {
                        mnRow.setNumeric("fl_day", fifoA);
                    }
                    //B
                    if (2 == mtrlLev) {
                        mnRow.setNumeric("fl_day", fifoB);
                    }
                    //C
                    if (3 == mtrlLev) {
                        mnRow.setNumeric("fl_day", fifoC);
                    }
                    //mtrl_lev非1,2,3时
                    if (!(1 == mtrlLev) && !(2 == mtrlLev) && !(3 == mtrlLev)) {
                        mnRow.setNumeric("fl_day", fifoC);
                    }

                }
            }
        });

    }

    /*
     * 非主料号的点位信息必须与其主料号的点位信息完全一致
     */
    private void judgeMnMtrlTablePointEq(DataTable dataTable) {
        List<DataRowImpl> notMainList = dataTable.stream().filter(o -> "n".equals(o.getString("is_main")) && o.existsAndNotEmpty("point_str")).collect(Collectors.toList());
        notMainList.forEach(row -> {
            String mainCode = row.getString("main_code");
            // Every non-main row with point_str needs a row whose mtrl_code is its main_code and
            // whose is_main is "y". Without one, get(0) fails on the empty list.
            DataRowImpl mainCodeRow = dataTable.stream().filter(o -> mainCode.equals(o.getString("mtrl_code")) && "y".equals(o.getString("is_main"))).collect(Collectors.toList()).get(0);
            String pointCode = mainCodeRow.getString("point_str");
            // A main row without point_str also counts as a mismatch, since equals against null is
            // false.
            boolean jude = (row.notExistsOrIsEmpty("point_str") && mainCodeRow.existsAndNotEmpty("point_str")) || !row.getString("point_str").equals(pointCode);
            if (jude) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0450", row.getString("mtrl_code"), mainCodeRow.getString("mtrl_code")));
            }
        });
    }

    /**
     * 验证同一组主副料号的料号点位区域不可重叠。
     */
    private void judgeMnMtrlPoint(DataTable dataTable, String prodCode, String orgCode) {
        DataTable dsMtrl = new DataTable();
        StringBuilder mtrlSql = new StringBuilder();
        mtrlSql.append("select org_code, \n");
        mtrlSql.append("mtrl_code, \n");
        mtrlSql.append("mtrl_spcl, \n");
        mtrlSql.append("is_valid \n");
        mtrlSql.append("from bs_mtrl \n");
        mtrlSql.append("where org_code = :org_code \n");
        mtrlSql.append("and mtrl_code in (:mtrl_code_list)");
        DataRow mtrlParam = DataRowImpl.create();
        mtrlParam.setString("org_code", orgCode);
        List<String> mtrlCodeList = dataTable.stream().map(o -> o.getString("mtrl_code")).distinct().collect(Collectors.toList());
        // The query runs only when there are codes. An empty table leaves dsMtrl empty, and both
        // loops do nothing.
        if (!mtrlCodeList.isEmpty()) {
            //分组取数，防止in语句内元素过多
            List<List<String>> mtrlCodeListForLoop = BsUtils.splitList(mtrlCodeList,500);
            for (List<String> mtrlCodeListGroup : mtrlCodeListForLoop) {
                mtrlParam.setObject("mtrl_code_list", mtrlCodeListGroup);
                DataTable mtrlGroup = masterDaoHelper.select(mtrlSql.toString(), mtrlParam);
                dsMtrl.addRows(mtrlGroup.getRows());
            }
        }
        //从cad数据中取得point_loc，若不存在cad数据时，点位不需要验证在cad数据中
        StringBuilder cadSql = new StringBuilder();
        cadSql.append("select org_code,prod_code from bs_cad where org_code = :org_code and prod_code = :prod_code");
        DataRow bsCadParam = DataRowImpl.create();
        bsCadParam.setString("org_code", orgCode);
        bsCadParam.setString("prod_code", prodCode);
        DataRow bsCadDataRow = masterDaoHelper.selectOne(cadSql.toString(), bsCadParam);
        List<String> cadPointStrList = new ArrayList<>(16);
        // With no bs_cad header, or with a header but no points, the list stays empty and the CAD
        // check below is skipped.
        if (bsCadDataRow != null) {
            //获取cad中的点位
            String cadPointSql = bsMoService.getCadPointSql() + "where org_code =:org_code \n" +
                    "and prod_code = :prod_code";
            DataTable result = masterDaoHelper.select(cadPointSql, bsCadParam);
            //收集cad数据的点位
            result.stream().forEach(o -> cadPointStrList.add(o.getString("point_loc")));
        }
        Map<String, List<String>> locStrSplitMap = new HashMap<>(16);
        //for循环验证point_str
        for (int i = 0; i < dataTable.size(); i++) {
            DataRow row = dataTable.get(i);
            //验证料号是否存在
            row.setString("org_code", orgCode);
            if (!dsMtrl.stream().anyMatch(o -> row.getString("mtrl_code").equals(o.getString("mtrl_code")))) {
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(row, "mtrl_code", "org_code"));
            }else {
                DataRow mtrlRow = dsMtrl.stream().filter(o-> row.getString("mtrl_code").equals(o.getString("mtrl_code"))).collect(Collectors.toList()).get(0);
                //验证料号是否停用
                boolean isValid = "y".equals(mtrlRow.getString("is_valid"));
                // A disabled material fails here, before any point check.
                BusinessAssertion.isTrue(isValid,checkHelper.getColumnNotEnableMsg(mtrlRow, "mtrl_code", "org_code"));
                boolean flag = "y".equals(row.getString("is_main")) && 1 == mtrlRow.getInt("mtrl_spcl") && row.existsAndNotEmpty("point_str");
                if (flag) {
                    DataRow pointParam = DataRowImpl.create();
                    pointParam.setString("point_str", row.getString("point_str"));
                    pointParam.setString("split_char", null);
                    pointParam.setString("range_char", null);
                    DataRow pointRow = bsService.bsExplainPointStr(pointParam);
                    int locNum = pointRow.getInt("loc_num");
                    String locStr = pointRow.getString("loc_str");
                    //校验dosage和工单点位是否一致
                    if (NumberUtils.notEqual(row.getNumeric("dosage"), new BigDecimal(locNum))) {
                        String errMsg = messageHelper.getAsFormat("bs.msg.0534", row.getString("mtrl_code"), row.getNumeric("dosage"), locNum);
                        throw new BusinessException(errMsg);
                    }
                    //校验工单点位是否重复
                    StringBuilder str = new StringBuilder();
                    String[] locStrSplit = locStr.split(",");
                    // Counts each location. Any location that appears more than once is listed,
                    // joined by the stop sign text, and the row is rejected.
                    List<String> collect = Arrays.stream(locStrSplit).collect(Collectors.toMap(e -> {
                        return e;
                    }, e -> 1, Integer::sum)).entrySet().stream().filter(entry -> {
                        return entry.getValue() > 1;
                    }).map(Map.Entry::getKey).collect(Collectors.toList());
                    if (!collect.isEmpty()) {
                        for (String isImport : collect) {
                            if (str.length() > 0) {
                                str.append(messageHelper.get("common.stopsign"));
                            }
                            str.append(isImport);
                        }
                        String errMsg = messageHelper.getAsFormat("bs.msg.0535", row.getString("mtrl_code"), str.toString());
                        throw new BusinessException(errMsg);
                    }
                    //cad存在时，找出工单中未设定于cad档案的点位
                    if (!cadPointStrList.isEmpty()){
                        StringBuilder notDefinStr = new StringBuilder();
                        Arrays.asList(locStrSplit).forEach(o -> {
                            if (!cadPointStrList.contains(o)){
                                if (notDefinStr.length() > 0) {
                                    notDefinStr.append(messageHelper.get("common.stopsign"));
                                }
                                notDefinStr.append(o);
                            }
                        });
                        // A CAD mismatch does not throw. It marks the main row and its sub rows
                        // with the message, and a row that already carries an error message keeps
                        // its first one.
                        if (notDefinStr.length() > 0 && !notDefinStr.toString().isEmpty()) {
                            if (row.notExistsOrIsEmpty("_error_message_")) {
                                //料号存在未设定于CAD档的点位时，标记该主料及其副料的错误信息
                                String errMsg = messageHelper.getAsFormat("bs.msg.0537", row.getString("mtrl_code"), notDefinStr.toString(), prodCode);
                                // Sub rows are those that share this main_code, have is_main "n"
                                // and a mtrl_code different from main_code.
                                dataTable.stream().filter(o -> row.getString("main_code").equals(o.getString("main_code")) && "n".equals(o.getString("is_main")) && !o.getString("mtrl_code").equals(o.getString("main_code"))).forEach(o -> o.setString("_error_message_", errMsg));
                                row.setString("_error_message_", errMsg);
                            }
                        }

                    }
                    // Entries are keyed by main_code, so a later main row with the same main_code
                    // replaces the earlier entry.
                    locStrSplitMap.put(row.getString("main_code"), Arrays.asList(locStrSplit));
                }
            }
        }
        //不同主料号之间的点位不可重叠
        for (int j = 0; j < dataTable.size(); j++) {
            DataRow row = dataTable.get(j);
            row.setString("org_code", orgCode);
            // get(0) cannot fail here, because the first loop already threw for any code missing
            // from bs_mtrl.
            DataRow mtrlRow = dsMtrl.stream().filter(o-> row.getString("mtrl_code").equals(o.getString("mtrl_code"))).collect(Collectors.toList()).get(0);
            boolean flag = "y".equals(row.getString("is_main")) && 1 == mtrlRow.getInt("mtrl_spcl") && row.existsAndNotEmpty("point_str");
            StringBuilder str = new StringBuilder();
            if (flag) {
                DataRow pointParam = DataRowImpl.create();
                pointParam.setString("split_char", null);
                pointParam.setString("range_char", null);
                pointParam.setString("point_str", row.getString("point_str"));
                DataRow pointRow = bsService.bsExplainPointStr(pointParam);
                String locStr = pointRow.getString("loc_str");
                // The map holds only the last qualifying row per main_code, so the current row's
                // locations are expanded again from point_str.
                String[] locStrSplit = locStr.split(",");
                if (!locStrSplitMap.isEmpty()) {
                    // Removing the current main code for good means each pair of main codes is
                    // compared only once: the earlier row checks the later one, and the later one
                    // no longer sees the earlier.
                    locStrSplitMap.remove(row.getString("main_code"));
                    Set<String> mainCodeKeys = locStrSplitMap.keySet();
                    for (String mainCodeKey : mainCodeKeys) {
                        HashSet<String> set1 = new HashSet<>(locStrSplitMap.get(mainCodeKey));
                        HashSet<String> set2 = new HashSet<>(Arrays.asList(locStrSplit));
                        List<String> collect2 = set1.stream().filter(set2::contains).collect(Collectors.toList());
                        // Only the first main code found to overlap is reported, because the loop
                        // throws on it.
                        if (!collect2.isEmpty()) {
                            for (String isImport : collect2) {
                                if (str.length() > 0) {
                                    str.append(messageHelper.get("common.stopsign"));
                                }
                                str.append(isImport);
                            }
                            String errMsg = messageHelper.getAsFormat("bs.msg.0536", row.getString("mtrl_code"), str.toString());
                            throw new BusinessException(errMsg);
                        }
                    }

                }
            }
        }
    }

    /**
     * group_dt is written into the caller's params before the check is delegated.
     */
    private DataRow checkMoGrpDtHaveChange(Params params) {
        DataRow groupDtRow = getMoGroupDt(params);
        DataTable groupDt = groupDtRow.getObject("group_dt", DataTable.class);
        params.setObject("group_dt", groupDt);
        return bsService.checkMoGrpDtHaveChange(params);
    }
}
