package com.renvevex.ims.bs.model;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel(value = "bs/bsMoNotIms", supportAtt = true)
public class BsMoNotImsModel extends MasterDataModel {
    @Autowired
    private BsService bsService;

    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    private DataRow queryMoGrpList(Params para) {
        // #region 参数
        DataTable bsMoGrpList = para.getObject("bs_mo_grp_list", DataTable.class);
        DataRow dr = new DataRowImpl();
        //#endregion

        //#region sql
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append(
                        " select a.org_code, \n" +
                        "b.pl_code, \n" +
                        "a.mo_code, \n" +
                        "a.mo_type, \n" +
                        "a.phase_code, \n" +
                        "f.phase_name, \n" +
                        "e.mtrl_code prod_code, \n" +
                        "a.sup_code, \n" +
                        "g.sup_name, \n" +
                        " a.p_qty, \n" +
                        "b.pbdate, \n" +
                        "b.pedate, \n" +
                        "a.pt_code, \n" +
                        "a.mo_stat, \n" +
                        "a.mo_mp_stat, \n" +
                        "a.is_bonded, \n" +
                        "a.fl_rule, \n" +
                        "a.mtrl_mp_stat, \n" +
                        "e.mtrl_name prod_name, \n" +
                        "e.mtrl_desc prod_desc, \n" +
                        "a.remark, \n" +
                        "a.mo_grp\n" +
                        "from bs_mo a \n" +
                        "  inner join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code \n" +
                        "  left join bs_mtrl e on a.org_code=e.org_code and a.prod_code=e.mtrl_code \n" +
                        "  inner join bs_phase f on a.org_code=f.org_code and a.phase_code=f.phase_code and f.phase_type='3'\n" +
                        "left join bs_sup g on a.sup_code = g.sup_code \n" +
                        "where 1=1\n" +
                        "  and a.org_code=:org_code \n" +
                        "  and a.mo_stat not in (4) \n" +
                        "   and a.mo_mp_stat = 0\n" +
                        "  and a.is_cancel='n' \n" +
                        "  and a.is_over='n' \n" +
                        "  and case when a.mo_grp='' or a.mo_grp is null or a.mo_grp=:mo_grp then N'-' else a.mo_grp end = '-' \n"
        );
        sqlBuilder.append(" and a.mo_type=0\n" +
                "  and a.phase_code=:phase_code\n" +
                "  and a.mo_code not in (:mo_code_list) ");
        if (para.existsAndNotEmpty("pl_code")) {
            sqlBuilder.append(" and b.pl_code=:pl_code ");
        }
        sqlBuilder.append(" order by a.phase_code,b.pl_code,b.pbdate ");
        //#endregion


        //#region 计算
        DataTable moGrpDt = new DataTable();
        List<String> moCodeList = bsMoGrpList.stream().map(o -> o.getString("mo_code")).collect(Collectors.toList());
        if (moCodeList.isEmpty()) {
            // An empty list would leave "not in ()" with nothing in it, so a single blank code
            // stands in and no real MO is excluded by it.
            para.setString("mo_code_list", " ");
            moGrpDt = masterDaoHelper.select(sqlBuilder.toString(), para);
        } else {
            // Codes are bound at most 500 per query; each chunk runs the full query and its rows
            // are appended in chunk order.
            List<List<String>> moCodeListForLoop = BsUtils.splitList(moCodeList, 500);
            for (List<String> moCodeListGroup : moCodeListForLoop) {
                para.setObject("mo_code_list", moCodeListGroup);
                DataTable moGrpDtGroup = masterDaoHelper.select(sqlBuilder.toString(), para);
                moGrpDt.addRows(moGrpDtGroup.getRows());
            }
        }

        for (int i = 0; i < moGrpDt.size(); i++) {
            DataRow groupRow = moGrpDt.get(i);
            // Every returned row gets a fresh global_id on each query, so ids are not stable
            // between calls.
            groupRow.setString("global_id", uuidHelper.next());
        }

        dr.setObject("mo_grp_dt", moGrpDt);
        //#endregion
        return dr;
    }

    private DataRow addToMoGrps(Params para) {
        /**
         * 1.参数准备
         */
        //MO_GRP
        checkMoGrp(para.getString("mo_grp"), para.getString("org_code"));

        //dsGrps
        DataTable dsGrps = para.getObject("dsGrps", DataTable.class);

        //dsMos
        DataTable dsMos = para.getObject("dsMos", DataTable.class);

        //结果消息定义
        StringBuilder errMsg = new StringBuilder();

        //错误标识 n：成功  y：失败
        String errFlag = "n";

        DataRow result = new DataRowImpl();

        //错误上限
        int ngNum = 0;

        /**
         * 分组超过指定个数警告
         */
        int prmValue = bsPhasePrmService.getInt(para.getString("org_code"), para.getString("phase_code"), "mespp0003", true);
        // The limit counts existing group rows plus all candidate rows, before any row is checked,
        // so one oversized request is refused as a whole.
        if (dsGrps.size() + dsMos.size() > prmValue) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0555", prmValue));
        }

         /**
         * 2.逻辑判断
         */
        for (int i = 0; i < dsMos.size(); i++) {
            //dsMos 当前行
            DataRow dsMosRow = dsMos.get(i);

            String moCode = dsMosRow.getString("mo_code");
            String orgCode = dsMosRow.getString("org_code");

            DataRow param = DataRowImpl.create();
            param.setString("org_code", orgCode);
            param.setString("mo_code", moCode);
            String qureSql = "select bs_mo.mo_code, \n" +
                    "bs_mo_sched.pl_code, \n" +
                    "bs_mo.mo_stat, \n" +
                    "bs_mo.mo_mp_stat, \n" +
                    "bs_mo.mtrl_mp_stat, \n" +
                    "bs_mo.mo_grp, \n" +
                    "bs_mo.mo_grp_type, \n" +
                    "bs_mo.is_cancel, \n" +
                    "bs_mo.phase_code, \n" +
                    "bs_mo.org_code, \n" +
                    "bs_mo.is_bonded, \n" +
                    "bs_mo.fl_rule \n" +
                    "from bs_mo \n" +
                    "left join bs_mo_sched on bs_mo_sched.org_code = bs_mo.org_code and bs_mo_sched.mo_code = bs_mo.mo_code \n" +
                    "where bs_mo.org_code=:org_code \n" +
                    "and bs_mo.mo_code=:mo_code";
            DataRow dsMo = masterDaoHelper.selectOne(qureSql, param);

            // The flag is reset for every row; the else-if chain stops at the first failed check,
            // so each row yields at most one message.
            errFlag = "n";

            if (!dsMo.isEmpty()) {
                //判断工厂不相同
                if (!para.getString("org_code").equals(dsMo.getString("org_code"))) {
                    String message = checkHelper.getColumnStatNotOptMsg(dsMo, new String[]{"mo_code", "org_code"});
                    // Only the first four failures (ngNum 0 to 3) add text to the message; later
                    // failures still mark their row as rejected but add nothing. With six failing
                    // rows, four messages are shown.
                    if (ngNum++ <= 3) {
                        if(errMsg.length() > 0) {
                            errMsg.append("\n");
                        }
                        errMsg.append(message);
                    }
                    errFlag = "y";
                } //判断结案状态
                else if (4 == dsMo.getInt("mo_stat")) {
                    String message = checkHelper.getColumnStatNotOptMsg(dsMo, new String[]{"mo_code", "mo_stat"});
                    if (ngNum++ <= 3) {
                        if(errMsg.length() > 0) {
                            errMsg.append("\n");
                        }
                        errMsg.append(message);
                    }
                    errFlag = "y";
                } //判断物料拆单状态
                else if (0 != dsMo.getInt("mtrl_mp_stat")) {
                    String message = checkHelper.getColumnStatNotOptMsg(dsMo, new String[]{"mo_code", "mtrl_mp_stat"});
                    if (ngNum++ <= 3) {
                        if(errMsg.length() > 0) {
                            errMsg.append("\n");
                        }
                        errMsg.append(message);
                    }
                    errFlag = "y";
                } //判断分组不一致
                else if (dsMo.existsAndNotEmpty("mo_grp") && !para.getString("mo_grp").equals(dsMo.getString("mo_grp"))) {
                    String message = messageHelper.getAsFormat("bs.msg.0556", dsMo.getString("mo_code"));
                    if (ngNum++ <= 3) {
                        if(errMsg.length() > 0) {
                            errMsg.append("\n");
                        }
                        errMsg.append(message);
                    }
                    errFlag = "y";
                }
                else if (dsGrps.isNotEmpty()) {
                    //判断制程不一致
                    DataRow dsGrp = dsGrps.get(0);

                    if (!dsGrp.getString("phase_code").equals(dsMo.getString("phase_code"))) {
                        String message = messageHelper.getAsFormat("bs.msg.0557", dsMo.getString("mo_code"), dsMo.getString("phase_code"));
                        if (ngNum++ <= 3) {
                            if(errMsg.length() > 0) {
                                errMsg.append("\n");
                            }
                            errMsg.append(message);
                        }
                        errFlag = "y";
                    }
                    //判断是否保税不一致
                    else if (!dsGrp.getString("is_bonded").equals(dsMo.getString("is_bonded"))) {
                        String message = messageHelper.getAsFormat("bs.msg.0558", dsMo.getString("mo_code"));
                        if (ngNum++ <= 3) {
                            if(errMsg.length() > 0) {
                                errMsg.append("\n");
                            }
                            errMsg.append(message);
                        }
                        errFlag = "y";
                    }
                    //判断流程规则不一致
                    else if (dsGrp.getInt("fl_rule") != dsMo.getInt("fl_rule")) {
                        String message = messageHelper.getAsFormat("bs.msg.0559", dsMo.getString("mo_code"));
                        if (ngNum++ <= 3) {
                            if(errMsg.length() > 0) {
                                errMsg.append("\n");
                            }
                            errMsg.append(message);
                        }
                        errFlag = "y";
                    }
                    //判断制程参数mespp0017
                    else {
                        // Line codes are compared only when phase parameter mespp0017 is 1. The MO
                        // is then rejected if it or any group row lacks a line code, or if any
                        // group row has a different one.
                        int mespp0017= bsPhasePrmService.getInt(orgCode,para.getString("phase_code"),"mespp0017", true);
                        boolean jude = (1== mespp0017);
                        if(jude) {
                            //判断线别不一致
                            boolean plCodeCompareJude = dsGrps.isEmpty()
                                    || dsMo.notExistsOrIsEmpty("pl_code")
                                    || dsGrps.stream().anyMatch(o -> o.notExistsOrIsEmpty("pl_code"))
                                    || dsGrps.stream().anyMatch(o -> !o.getString("pl_code").equals(dsMo.getString("pl_code")));
                            if (plCodeCompareJude) {
                                String message = messageHelper.getAsFormat("bs.msg.0696", dsMo.getString("mo_code"), dsMo.getString("pl_code"));
                                if (ngNum++ <= 3) {
                                    if (errMsg.length() > 0) {
                                        errMsg.append("\n");
                                    }
                                    errMsg.append(message);
                                }
                                errFlag = "y";
                            }
                        }
                    }

                }
            }
            else {
                String message = checkHelper.getColumnUndefinedMsg(param, new String[]{"mo_code"});
                if (ngNum++ <= 3) {
                    if(errMsg.length() > 0) {
                        errMsg.append("\n");
                    }
                    errMsg.append(message);
                }
                errFlag = "y";
            }
            if (!errFlag.equals("y")) {
                // Accepted rows are appended to dsGrps right away, so later rows in the same call
                // are checked against the grown group. When dsGrps starts empty, the first
                // accepted row becomes dsGrps.get(0), the reference for phase, bonded and
                // flow-rule checks.
                dsGrps.getRows().add((DataRowImpl)dsMosRow);
            }
        }
        /**
         * 3.返回检查结果
         */
        result.setObject("result_message", errMsg);
        result.setObject("dsGrps", dsGrps);
        return result;
    }
    private DataRow remFromMoGrps(Params para) {
        /**
         * 1.参数准备
         */
        //MO_GRP
        checkMoGrp(para.getString("mo_grp"), para.getString("org_code"));

        //dsGrps
        DataTable dsGrps = para.getObject("dsGrps", DataTable.class);

        //结果消息定义
        StringBuilder errMsg = new StringBuilder();
        //错误标识 n：成功  y：失败
        String errFlag = "n";
        DataRow result = new DataRowImpl();
        /**
         * 2.逻辑判断
         */
        for (int i = dsGrps.size(); i > 0 ; i--) {
            //dsGrps 当前行
            DataRow dsGrpRow = dsGrps.get(i-1);

            String moCode = dsGrpRow.getString("mo_code");
            String orgCode = dsGrpRow.getString("org_code");

            DataRow param = DataRowImpl.create();
            param.setString("org_code", orgCode);
            param.setString("mo_code", moCode);
            String qureSql = "select org_code, mo_code, mo_stat, \n" +
                    "mtrl_mp_stat, \n" +
                    "mo_grp, \n" +
                    "is_cancel, \n" +
                    "phase_code, \n" +
                    "is_bonded, \n" +
                    "fl_rule \n" +
                    "from bs_mo \n" +
                    "where org_code=:org_code and mo_code=:mo_code";
            DataRow dsMo = masterDaoHelper.selectOne(qureSql, param);

            errFlag = "n";

            // Unlike addToMoGrps, these checks are independent, so one row can report several
            // messages. Any failure leaves the row in dsGrps.
            if (!dsMo.isEmpty()) {
                //判断结案状态
                if (4 == dsMo.getInt("mo_stat")) {
                    String message = checkHelper.getColumnStatNotOptMsg(dsMo, new String[]{"mo_code", "mo_stat"});
                    errMsg.append(message).append("\n");
                    errFlag = "y";
                }
                //判断物料拆单状态
                if (0 != dsMo.getInt("mtrl_mp_stat")) {
                    String message = checkHelper.getColumnStatNotOptMsg(dsMo, new String[]{"mo_code", "mtrl_mp_stat"});
                    errMsg.append(message).append("\n");
                    errFlag = "y";
                }
                //判断分组不一致
                if (dsMo.existsAndNotEmpty("mo_grp") && !para.getString("mo_grp").equals(dsMo.getString("mo_grp"))) {
                    String message = messageHelper.getAsFormat("bs.msg.0556", dsMo.getString("mo_code"));
                    errMsg.append(message).append("\n");
                    errFlag = "y";
                }
                if(errFlag.equals("n")) {
                    dsGrps.getRows().remove(i-1);
                }
            }
            else {
                // A MO no longer in bs_mo is reported and kept in the group.
                String message = checkHelper.getColumnUndefinedMsg(param, new String[]{"mo_code"});
                errMsg.append(message).append("\n");
                errFlag = "y";
            }
        }
        /**
         * 3.返回检查结果
         */
        result.setObject("errmsg", errMsg);
        return result;
    }


    @ResponseBody
    @RequestMapping(value = "/saveMoGrp", method = RequestMethod.POST)
    @MasterTransactional
    public DataRow saveMoGrp(@RequestBody final Params params) {
        // Phase type 3 matches the phase_type='3' filter used when listing candidate MOs.
        params.setInt("phase_type", 3);
        String moGrp = params.getString("mo_grp");
        String moGrpCode = "";
        // The value "add_group" asks for a new group: a code is generated from rule BS_MO_GRP. For
        // any other value mo_grp_code is passed on as an empty string.
        if ("add_group".equals(moGrp)) {
            DataRow moGrpParams = new DataRowImpl();
            moGrpParams.setString("org_code", params.getString("org_code"));
            moGrpParams.setString("dn_rule_code", "BS_MO_GRP");
            moGrpCode = bsService.createCode(moGrpParams);
        }
        params.setString("mo_grp_code", moGrpCode);
        params.setString("is_smt", "n");
        return bsService.saveMoGrp(params);
    }
    private DataRow getMnLpnData(Params para) {
        checkHelper.checkParams(para, "org_code", 3L);
        checkHelper.checkParams(para, "mo_code", 3L);

        DataRow result = new DataRowImpl();

        // mn_code is matched against the mo_code parameter.
        String qureSql = "select mn_inc, org_code, mn_code from bs_mn_lpn where org_code=:org_code and mn_code=:mo_code";
        DataTable mnLpnData = masterDaoHelper.select(qureSql, para);
        result.setObject("bs_mn_lpn", mnLpnData);
        return result;
    }
    private DataRow judgeMtrlMgType(Params para) {
        return bsService.judgeMtrlMgType(para);
    }
    private DataRow creatData(Params para) {
        DataTable rows = para.getObject("bs_mo",DataTable.class);
        // Only the first bs_mo row is used; any further rows are ignored.
        DataRow row = rows.get(0);
        DataRow result = createData(row);
        DataTable mnMtrlTable = result.getObject("bs_mn_mtrl" , DataTable.class);
        // Every material row gets the MO's phase and product before the checks below run.
        mnMtrlTable.forEach(o ->{
            o.setString("phase_code",row.getString("phase_code"));
            o.setString("prod_code",row.getString("prod_code"));
        });
        //生产物料与产出物料验证
        importVerification02(mnMtrlTable,"n");
        //表单物料验证
        importVerification03(mnMtrlTable,"n");
        //物料供应商验证
        importVerification06(mnMtrlTable,"n");
        //物消耗时验证
        importVerification04(mnMtrlTable,"n");
        importVerification05(mnMtrlTable);
        //计算用量
        importVerification07(mnMtrlTable,"n");

        return result;
    }
    private void overMoIfIsComplexMo(DataRow params) {
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        BigDecimal pQty = params.getNumeric("p_qty");
        BigDecimal atQty = params.getNumeric("at_qty");

        //#region 获取复合工单数据
        String dsCmpMoSql = "select mo_code, \n" +
                "erp_mo, \n" +
                "prod_code, \n" +
                "p_qty \n" +
                "from bs_mo \n" +
                "where org_code=:org_code \n" +
                "and complex_mo_code=:mo_code ";
        DataRow dsCmpMoParam = DataRowImpl.create();
        dsCmpMoParam.setString("org_code", orgCode);
        dsCmpMoParam.setString("mo_code", moCode);
        DataTable dsCmpMo = masterDaoHelper.select(dsCmpMoSql, dsCmpMoParam);
        //#endregion
        if (dsCmpMo.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.3010", moCode));
        }
        // Each pass handles every row with the first row's prod_code and then drops those rows, so
        // the loop always ends after one pass per distinct product.
        while (dsCmpMo.isNotEmpty()) {

            //#region aprod_code
            String aprodCode = dsCmpMo.get(0).getString("prod_code");
            //#endregion

            //#region ds_sub_cmp_mo
            DataTable dsSubCmpMo = new DataTable();
            List<DataRowImpl> subList = dsCmpMo.stream().filter(o -> aprodCode.equals(o.getString("prod_code"))).collect(Collectors.toList());
            dsSubCmpMo.addRows(subList);
            //#endregion

            //#region aP_qtys
            BigDecimal apQtys = dsSubCmpMo.stream().map(o -> o.getNumeric("p_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            //#endregion

            //#region aT_qtys
            BigDecimal atQtys = NumberUtils.divide(NumberUtils.multiply(apQtys, atQty), pQty);
            //#endregion

            //#region 插入队列业务
            for (int i=0; i<dsSubCmpMo.size();i++) {
                DataRow dsSubCmpRow = dsSubCmpMo.get(i);
                //#region anewtQty
                BigDecimal anewtQty = BigDecimal.ZERO;
                // The last row of a product group takes whatever remains of atQtys, so truncation
                // on earlier rows never changes the group total.
                if (i == dsSubCmpMo.size() - 1) {
                    anewtQty = atQtys;
                } else {
                    // For every row but the last, the share is taken from what is left of the
                    // group total, not from the original total. With p_qty values 20, 30 and 50
                    // (apQtys 100) and atQtys 50, the first row gets 0.2*50=10, leaving 40; the
                    // second gets 0.3*40=12, leaving 28; the last row then receives all 28.
                    anewtQty = NumberUtils.multiply(NumberUtils.divide(dsSubCmpRow.getNumeric("p_qty"),apQtys), atQtys);
                    // Results are truncated toward zero only when isIntValue holds for both p_qty
                    // and at_qty; otherwise fractional shares are kept.
                    boolean judgeIsInt = isIntValue(pQty) && isIntValue(atQty);
                    if(judgeIsInt){
                        anewtQty = anewtQty.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
                    }
                    atQtys = NumberUtils.subtract(atQtys, anewtQty);
                }
                //#endregion
                if (NumberUtils.greater(anewtQty, BigDecimal.ZERO)) {
                    DataRow bsQueueParam = DataRowImpl.create();
                    // Each queue row gets its own sequence value and its own transaction code from
                    // rule BS_TRX_CODE, always with trx_seq 1.
                    bsQueueParam.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
                    bsQueueParam.setString("org_code", params.getString("org_code"));
                    //#region aTrx_code
                    DataRow codeParams = DataRowImpl.create();
                    codeParams.setString("org_code", params.getString("org_code"));
                    codeParams.setString("dn_rule_code", "BS_TRX_CODE");
                    String aTrxCode = bsService.createCode(codeParams);
                    //#endregion
                    bsQueueParam.setString("trx_code", aTrxCode);
                    bsQueueParam.setInt("trx_seq", 1);
                    bsQueueParam.setDate("trx_date", masterDaoHelper.getServerDateTime());
                    bsQueueParam.setString("trx_by", requestHelper.getUser().getUserCode());
                    bsQueueParam.setString("trx_type", "MES0001");
                    bsQueueParam.setInt("o_inf_type", 1);
                    bsQueueParam.setNumeric("quantity", anewtQty);
                    bsQueueParam.setInt("opt_src_type", 49);
                    bsQueueParam.setString("erp_mo", dsSubCmpRow.getString("erp_mo"));
                    bsQueueParam.setString("mo_code", dsSubCmpRow.getString("mo_code"));
                    bsQueueParam.setString("mtrl_code", dsSubCmpRow.getString("prod_code"));
                    bsQueueParam.setString("complex_mo_code", moCode);
                    bsQueueParam.setNumeric("post_num", BigDecimal.ZERO);
                    bsQueueParam.setString("trx_post", "n");
                    bsQueueParam.setString("is_del", "n");
                    masterDaoHelper.insertTable("bs_queue", bsQueueParam);

                }
            }
            //#endregion

            //#region ds_cmp_mo
            List<DataRowImpl> needSaveList =dsCmpMo.stream().filter(o -> !aprodCode.equals(o.getString("prod_code"))).collect(Collectors.toList());
            dsCmpMo.clear();
            dsCmpMo.addRows(needSaveList);
            //#endregion

        }

    }
    private DataRow createData(DataRow row) {
        DataTable dsBomDt = new DataTable();

        DataTable dsNptDt = new DataTable();            //表单数据
        DataRow result = new DataRowImpl();
        checkHelper.checkParams(row, "org_code", 5L);
        checkHelper.checkParams(row, "prod_code", 5L);
        StringBuilder querSql = new StringBuilder();
        querSql.append("select a.is_valid, \n" +
                "b.*, \n" +
                "cast (0 as numeric(20,6)) nn_qty, \n" +
                "cast (0 as numeric(20,6)) tn_qty \n" +
                "from bs_bom a \n" +
                "left join bs_bom_mtrl b on a.bom_id=b.bom_id \n" +
                "where a.org_code=:org_code \n" +
                "and a.prod_code=:prod_code ");
        //#region 参数处理
        String mtrlCode = row.getString("prod_code");
        String orgCode = row.getString("org_code");
        String bomVer = row.getString("bom_ver");
        String prodCode = row.getString("prod_code");
        DataRow mtrlParam = DataRowImpl.create();
        mtrlParam.setString("mtrl_code", mtrlCode);
        mtrlParam.setString("org_code", orgCode);
        DataRow mtrlDt = getMtrlByMtrlCode(mtrlParam);

        // With version control on, only the BOM of the given bom_ver is used. Otherwise only BOMs
        // with no version qualify.
        if("y".equals(mtrlDt.getString("is_bomver_ctrl"))){
            querSql.append(" and a.bom_ver=:bom_ver ");
        }else{
            querSql.append(" and (a.bom_ver is null or a.bom_ver='') ");
        }
        dsBomDt = masterDaoHelper.select(querSql.toString(), row);
        //#endregion
        List<DataRowImpl> dsBomDtIsNullJude = dsBomDt.stream().filter(o -> o.notExistsOrIsEmpty("bom_id")).collect(Collectors.toList());
        if (dsBomDt.isEmpty() || dsBomDtIsNullJude.size() > 0) {
            // The message is chosen by the same flag, so the version appears in it only when it
            // was part of the query.
            if("y".equals(mtrlDt.getString("is_bomver_ctrl"))){
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0707", prodCode, bomVer, orgCode));
            }else{
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0708", prodCode, orgCode));
            }
        }
        DataRow dealBomDtParam = DataRowImpl.create();
        dealBomDtParam.setObject("row", row);
        dealBomDtParam.setObject("ds_bom_dt", dsBomDt);
        dealBomDtParam.setObject("mtrl_dt", mtrlDt);


        //将表单数据放到一个DataTable中返回
        result.setObject("bs_mn_mtrl",bsService.createDataForDsBomDt(dealBomDtParam));
        return result;
    }

}
