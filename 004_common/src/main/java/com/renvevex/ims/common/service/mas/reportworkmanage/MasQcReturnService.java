package com.renvevex.ims.common.service.mas.reportworkmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.mas.mojobmanage.MasMoJobCommonService;
import com.renvevex.ims.common.service.mas.rpmanage.MasRpService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClMasCommonService;
import com.renvevex.ims.common.util.MasServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

/*
 * QC return processing for MES lots.
 */
public class MasQcReturnService extends BaseService {
    @Autowired
    private QcClMasCommonService qcClMasCommonService;
    @Autowired
    private MasRpService masRpService;
    @Autowired
    private BsService bsService;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private MasReportWorkPublicFunService masReportWorkPublicFunService;
    @Autowired
    private MasMoJobCommonService masMoJobCommonService;

    @Autowired
    private MasServiceIntercept masServiceIntercept;


    //QC入库,将物料条码的状态设置为合格,不良品或没有流转单的状态
    @MasterTransactional
    public void qcToMesLb(DataRow params) {
        //校验参数
        checkHelper.checkParams(params
                , new String[]{"org_code", "cl_code", "mo_code", "wp_code", "prod_code", "is_sts"
                        , "pass_qty", "ng_qty", "scfm_stat_by", "scfm_stat_date"}, 3L);

        //调用自定义接口类前置校验
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masReturnCheckBeforeForApi(params));

        // lb_list is required only after the custom pre-check, so that hook runs even when lb_list
        // is missing.
        checkHelper.checkParams(params, new String[]{"lb_list"}, 1L);
        //校验工序工单
        DataRow wpInfo = checkHelper.checkData("bs_mo_tpwp_mas", params, 1L);
        //校验生产工单
        DataRow moInfo = checkHelper.checkData("bs_mo", params, 1L);

        // One server timestamp is used for all begin, end and receipt dates written below.
        Date curDate = masterDaoHelper.getServerDateTime();

        // mo_tpwp_id is set on params because params are reused as bind values for later queries
        // and scrap requests.
        params.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        String sql = "select a.*,b.qctp_name,b.qcorder,b.scrap_num,b.qctp_spcl " +
                "from bs_mo_tpwp_qctp a\n" +
                "left join qc_qctp_type b on a.org_code = b.org_code and a.qctp_code  = b.qctp_code \n" +
                "where a.mo_tpwp_id =:mo_tpwp_id and a.org_code=:org_code order by b.qcorder";
        //根据工序工单Id查询质检类型表
        DataTable qcRow = masterDaoHelper.select(sql, params);

        String nextQctpCode = "";//下一个质检类型
        String isExists = "n";//标识当前质检类型是否存在
        String isFinish = "n";//标识当前是否为最后一个质检类型
        String isCmp = "n";
        String isMoSin = "n";
        int maxOrder = 0;
        int curOrder = 0;
        int firstOrder = 0;
        String isFirst = "n";

        //循环该工序质检类型
        for (int i = 0; i < qcRow.size(); i++) {
            DataRow qcTp = qcRow.get(i);
            // maxOrder is overwritten on every row read, including the row after the match on
            // which the loop breaks. It therefore ends as the following type's order, or as the
            // last row's order when the current type is last. Equality with curOrder means no
            // later type with a different order follows.
            maxOrder = qcTp.getInt("qcorder");
            // The break happens one row after the match, so nextQctpCode stays empty when the
            // current type is the last row. Whenever isFinish stays n, this break has run and
            // nextQctpCode is set.
            if ("y".equals(isExists)) {//当前质检类型下一个质检类型
                nextQctpCode = qcTp.getString("qctp_code");
                break;
            }
            if (qcTp.getString("qctp_code").equals(params.getString("qctp_code"))) {
                isExists = "y";//存在当前质检类型
                curOrder = qcTp.getInt("qcorder");
            }
            if (i == 0) {
                firstOrder = qcTp.getInt("qcorder");
            }
        }
        // This also triggers when the work order has no QC types or qctp_code is absent from
        // params. The method then returns without writing anything and without the after-check
        // hook.
        if ("n".equals(isExists)) {//不存在,return
            return;
        }
        if (maxOrder == curOrder) {//当前质检类型是最后一个质检类型
            isFinish = "y";
        }
        if (firstOrder == curOrder) {//当前质检类型是第一个质检类型
            isFirst = "y";
        }

        //检验完成工序
        List<DataRow> lastWps = masReportWorkPublicFunService.getLastClctWp(moInfo.getString("mo_code"), moInfo.getString("org_code"));
        // Only the first returned process is compared; a match makes this the completion
        // inspection.
        if (wpInfo.getString("wp_code").equals(lastWps.get(0).getString("wp_code"))) {//检验完成工序
            isCmp = "y";
        }

        if ("y".equals(isCmp)) {

            //判断本生产工单是否需要产成品入库
            String tpSql = "select * from bs_mo_tp_mas where org_code =:org_code and mo_code =:mo_code \n" +
                    "and tp_code = (select tp_code from bs_mo where org_code=:org_code and mo_code=:mo_code) ";
            DataRow tpInfo = masterDaoHelper.selectOne(tpSql, params);
            // A missing template ends the method before any write.
            if (null == tpInfo) {//生产工单不存在
                return;
            }
            if ("y".equals(tpInfo.getString("auto_in"))) {//需要自动产成品入库
                isMoSin = "y";
            }

        }

        //参数集合: 物料条码
        DataTable listTable = params.getObject("lb_list", DataTable.class);

        DataTable jobLbList = new DataTable();

        for (int i = 0; i < listTable.size(); i++) {
            jobLbList.add((DataRowImpl) listTable.get(i));
        }

        // Each label's lb_qty goes into exactly one bucket. Pass is used for any qlty_stat other
        // than 3, while later steps test for 2 explicitly. Otherwise scrap_type picks bad,
        // internal, process or finished-product scrap, and ng is also set to lb_qty. Example:
        // lb_qty 5, qlty_stat 3, scrap_type 2 gives pw 5, ng 5 and zero elsewhere. A scrap_type
        // outside 1..3 sets only ng. lbwp_split_qty starts at zero.
        for (int i = 0; i < jobLbList.size(); i++) {
            DataRow row1 = jobLbList.get(i);
            row1.setNumeric("lbwp_pass_qty", BigDecimal.ZERO);//合格数量
            row1.setNumeric("lbwp_bad_qty", BigDecimal.ZERO);//报废数量
            row1.setNumeric("lbwp_iw_qty", BigDecimal.ZERO);//内部报废
            row1.setNumeric("lbwp_pw_qty", BigDecimal.ZERO);//过程报废
            row1.setNumeric("lbwp_qc_qty", BigDecimal.ZERO);//质检报废
            row1.setNumeric("lbwp_split_qty", BigDecimal.ZERO);//拆条码
            row1.setNumeric("lbwp_ng_qty", BigDecimal.ZERO);//不合格数量
            if (3 == row1.getInt("qlty_stat")) {//报废
                if (row1.notExistsOrIsEmpty("scrap_type")) { //报废
                    row1.setNumeric("lbwp_bad_qty", row1.getNumeric("lb_qty"));
                } else if (1 == row1.getInt("scrap_type")) { //内部报废
                    row1.setNumeric("lbwp_iw_qty", row1.getNumeric("lb_qty"));
                } else if (2 == row1.getInt("scrap_type")) { //过程报废
                    row1.setNumeric("lbwp_pw_qty", row1.getNumeric("lb_qty"));
                } else if (3 == row1.getInt("scrap_type")) { //完成品报废
                    row1.setNumeric("lbwp_qc_qty", row1.getNumeric("lb_qty"));
                }
                row1.setNumeric("lbwp_ng_qty", row1.getNumeric("lb_qty"));
            } else { //合格
                row1.setNumeric("lbwp_pass_qty", row1.getNumeric("lb_qty"));
            }
        }

        //拆条码重新刷新来源条码
        for (int i = 0; i < listTable.size(); i++) {
            DataRow lbRow = listTable.get(i);
            // Only labels split from a source label are refreshed, each against the whole
            // jobLbList.
            if (lbRow.existsAndNotEmpty("src_lb_code")) {
                refreshFirstRefLpn(jobLbList, lbRow);
            }
        }

        // This stays null unless a follow-up inspection is created below; later steps write null
        // or skip cl_code in that case.
        DataRow qcInfo = null;
        //不是最后一个质检类型并且合格数量>0开始QC检验
        if ("n".equals(isFinish) && NumberUtils.greater(params.getNumeric("pass_qty"), BigDecimal.ZERO)) {
            DataRow qcCheck = new DataRowImpl();
            qcCheck.setString("org_code", params.getString("org_code"));
            qcCheck.setString("mo_code", params.getString("mo_code"));
            qcCheck.setString("mtrl_code", moInfo.getString("prod_code"));
            qcCheck.setString("qctp_code", nextQctpCode);
            qcCheck.setString("sd_wp_code", params.getString("wp_code"));
            qcCheck.setString("cust_code", moInfo.getString("cust_code"));
            qcCheck.setString("lotno", moInfo.getString("prod_lotno"));
            qcCheck.setString("sku_code", moInfo.getString("prod_sku_code"));
            qcCheck.setString("sd_trx_code", params.getString("mo_code"));

            DataTable lpnList = new DataTable();

            DataRow lbCheck = new DataRowImpl();
            //查询第一个物料条码的质检条码类型
            lbCheck.setString("mo_code", moInfo.getString("mo_code"));
            lbCheck.setString("org_code", moInfo.getString("org_code"));
            // Only the first label of lb_list decides the inspection's label type.
            lbCheck.setString("lb_code", listTable.get(0).getString("lb_code"));
            DataRow typeRow = masReportWorkPublicFunService.getQcLbType(lbCheck);

            qcCheck.setInt("cl_lb_type", typeRow.getInt("cl_lb_type"));//物料条码类型

            // Only passed labels (qlty_stat 2) go into the next inspection, each with its own
            // ext_seq.
            for (int i = 0; i < listTable.size(); i++) {
                DataRow lbRow = listTable.get(i);
                if (2 == lbRow.getInt("qlty_stat")) {//合格(2)
                    DataRow lbInfo = new DataRowImpl();
                    lbInfo.setString("ext_seq", uuidHelper.next());
                    lbInfo.setNumeric("lpn_qty", lbRow.getNumeric("lb_qty"));//数量
                    lbInfo.setString("lpn", lbRow.getString("lb_code"));//物料条码
                    lpnList.add((DataRowImpl) lbInfo);
                }
            }
            qcCheck.setObject("lpns", lpnList);

            // The inspection is checked before it is saved. The cl_code returned in qcInfo is
            // linked to the label records below.
            qcClMasCommonService.checkInspectByWpQc(qcCheck);
            qcInfo = qcClMasCommonService.saveInspectByWpQc(qcCheck);
        }

        List<DataRow> mesMoLbList = new ArrayList<>(16);//物料条码
        List<DataRow> mesMoLbMasList = new ArrayList<>(16);//物料条码主档
        List<DataRow> mesMoLbWpList = new ArrayList<>(16);//物料条码工序工单
        List<DataRow> mesMoLbWpMasList = new ArrayList<>(16);//物料条码工序工单主档
        List<DataRow> mesMoLbWpSubList = new ArrayList<>(16);//物料条码工序工单子档
        List<DataRow> lbWpQcList = new ArrayList<>(16);
        DataTable wuTable = new DataTable();
        // This runs before the label loops so that lbSubData read below already carries
        // first_cl_code. The job-ticket lookup further down searches mes_mo_lbwp_sub by that
        // value.
        if ("y".equals(isFirst)) {

            DataRow updatePar = new DataRowImpl();
            updatePar.setString("cl_code", params.getString("cl_code"));
            updatePar.setString("org_code", params.getString("org_code"));
            String updateSql = " update mes_mo_lbwp_sub set first_cl_code =:cl_code where cl_code =:cl_code and org_code=:org_code ";
            masterDaoHelper.update(updateSql, updatePar);
        }

        // First pass: labels without a source label. Each request row is matched to the first
        // jobLbList row with the same lb_code.
        for (int i = 0; i < listTable.size(); i++) {
            DataRow lbCur = listTable.get(i);//前端提供的物料参数
            List<DataRow> otherGrpLbs = jobLbList.stream().filter(lb -> lbCur.getString("lb_code").equals(lb.getString("lb_code")))
                    .collect(Collectors.toList());

            DataRow lbRow = otherGrpLbs.get(0);//同一条码的数据
            if (!lbRow.existsAndNotEmpty("src_lb_code")) { //没有来源条码
                DataRow checkRow = new DataRowImpl();
                String lbSql = "select a.*,b.heat_code,b.heat_lotno,b.wp_pass_qty,b.lb_is_out,b.scrap_type,b.isrp_tpwp \n" +
                        ",b.rp_code,b.lb_stat,b.wp_flow_stat,b.wp_flow_qty \n" +
                        "from mes_mo_lb a left join mes_mo_lb_mas b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" +
                        " and a.lb_code = b.lb_code  where a.lb_code =:lb_code and a.org_code =:org_code and a.mo_code =:mo_code";
                checkRow.setString("lb_code", lbRow.getString("lb_code"));//物料条码
                checkRow.setString("org_code", params.getString("org_code"));
                checkRow.setString("mo_code", params.getString("mo_code"));
                checkRow.setString("cl_code", params.getString("cl_code"));
                DataRow lbData = masterDaoHelper.selectOne(lbSql, checkRow);//更新前物料条码数据
                if (null == lbData) {
                    throw new BusinessException(checkHelper.getColumnUndefinedMsg(checkRow, "lb_code", "org_code"));
                }
                String lbSubSql = "select a.* from mes_mo_lbwp_sub a \n" +
                        " where a.lb_code =:lb_code and a.org_code =:org_code and a.mo_code =:mo_code and a.cl_code=:cl_code";
                DataRow lbSubData = masterDaoHelper.selectOne(lbSubSql, checkRow);//更新前物料条码工序工单子档数据
                if (null == lbSubData) {
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0228", checkRow.getString("lb_code"), checkRow.getString("cl_code")));
                }
                // wuTable sums per work unit over labels without a source label and feeds the
                // process progress update at the end. Example: two labels in one unit with bad 4
                // and internal scrap 3 give bad_num 4 and scrap_num 3.
                List<DataRow> wuRow = wuTable.stream().filter(lb -> lbSubData.getString("wu_code").equals(lb.getString("wu_code")))
                        .collect(Collectors.toList());
                BigDecimal badNum = lbCur.getNumeric("lbwp_bad_qty");//报废数量(前端提供)
                BigDecimal scrapNum = NumberUtils.add(lbCur.getNumeric("lbwp_iw_qty"),
                        lbCur.getNumeric("lbwp_pw_qty"), lbCur.getNumeric("lbwp_qc_qty"));
                if (wuRow.isEmpty()) {
                    DataRow wu = new DataRowImpl();
                    wu.setString("wu_code", lbSubData.getString("wu_code"));//单元
                    wu.setNumeric("bad_num", badNum);//报废数量
                    wu.setNumeric("scrap_num", scrapNum);//报废扣帐数量
                    wuTable.add((DataRowImpl) wu);
                } else {
                    DataRow row5 = wuRow.get(0);
                    row5.setNumeric("bad_num", NumberUtils.add(row5.getNumeric("bad_num"), badNum));
                    row5.setNumeric("scrap_num", NumberUtils.add(row5.getNumeric("scrap_num"), scrapNum));
                }

                //工序工单
                String lbWpSql = "select a.*,b.mo_job_dt_code,b.wc_code,b.team_code,b.lbwp_pass_qty,b.lbwp_iw_qty\n" +
                        ",b.lbwp_pw_qty,b.lbwp_qc_qty,b.lbwp_bad_qty,b.lb_work_type,b.check_stat,b.qctp_code \n" +
                        ",b.cl_code,b.rp_code,b.start_job_qty \n" +
                        "from mes_mo_lbwp a left join mes_mo_lbwp_mas b on a.lbwp_id = b.lbwp_id \n" +
                        " where a.lb_code =:lb_code and a.org_code =:org_code and a.mo_code =:mo_code and b.cl_code=:cl_code";
                DataRow lbwpData = masterDaoHelper.selectOne(lbWpSql, checkRow);//更新前物料条码工序工单数据
                if (null == lbwpData) {
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0227", checkRow.getString("lb_code"), checkRow.getString("mo_code")));
                }
                String isWpFinish = "n";
                String isQcFinish = "n";
                //判断是否接收自条码
                if (lbRow.notExists("src_lb_code") || lbRow.existsAndIsEmpty("src_lb_code")) {
                    // Any label not passed (qlty_stat other than 2) ends both the process flow and
                    // QC here. A passed label at a non-last type keeps both open for the next
                    // inspection.
                    if (2 != lbCur.getInt("qlty_stat")) {
                        isWpFinish = "y";
                        isQcFinish = "y";
                    } else if ("y".equals(isFinish)) {
                        isWpFinish = "y";
                        isQcFinish = "y";
                        // For a passed label at the last QC type, the QC flow counts as finished
                        // only under two conditions. The label's pass quantity must cover its
                        // whole quantity, and no other process record of the same label and
                        // process may still be under inspection (check_stat 2).
                        BigDecimal num1 = lbData.getNumeric("wp_pass_qty");
                        if (NumberUtils.greaterEqual(num1, lbData.getNumeric("lb_qty"))) {
                            String curWpSql = "select *  from mes_mo_lbwp a left join mes_mo_lbwp_mas b \n" +
                                    " on a.lbwp_id = b.lbwp_id  where a.wp_code =:wp_code\n" +
                                    "and a.mo_code =:mo_code and a.org_code =:org_code and a.lb_code=:lb_code \n" +
                                    " and b.check_stat = 2 and a.lbwp_id <> :lbwp_id";
                            DataTable wpCurRow = masterDaoHelper.select(curWpSql, lbwpData);
                            if (wpCurRow.isEmpty()) {
                                isQcFinish = "y";
                            } else {
                                isQcFinish = "n";
                            }
                        } else {
                            isQcFinish = "n";
                        }
                    } else {
                        isWpFinish = "n";
                        isQcFinish = "n";
                    }

                    DataRow updateLbwp = new DataRowImpl();
                    // wp_rs and ng_judge_type are set only for a positive label quantity; for a
                    // scrapped label the stored quantity must be positive too. ng_judge_type is 3
                    // when a scrap_type is given and 1 otherwise.
                    if (NumberUtils.greater(lbRow.getNumeric("lb_qty"), BigDecimal.ZERO)) {
                        if (3 == lbRow.getInt("qlty_stat")) {//不良/不合格
                            if (NumberUtils.greater(lbData.getNumeric("lb_qty"), BigDecimal.ZERO)) {
                                updateLbwp.setObject("wp_rs", 0);
                                if (lbRow.existsAndNotEmpty("scrap_type")) {//完成品报废
                                    updateLbwp.setObject("ng_judge_type", 3);
                                } else {//其他报废
                                    updateLbwp.setObject("ng_judge_type", 1);
                                }
                            }
                        } else {//合格
                            updateLbwp.setObject("wp_rs", 1);
                        }
                    }

                    if ("y".equals(isWpFinish)) {//流转完成
                        updateLbwp.setObject("wp_flow_stat", 1);
                        if ("y".equals(isCmp) && 2 == lbRow.getInt("qlty_stat")) {//最后一个检验工序并且没有不合格
                            updateLbwp.setObject("is_wp_cmp", "y");
                            updateLbwp.setObject("old_is_wp_cmp", lbwpData.getObject("is_wp_cmp"));
                        }
                    } else {//未流转完成
                        updateLbwp.setObject("wp_flow_stat", 0);
                    }
                    updateLbwp.setObject("old_wp_rs", lbwpData.getObject("wp_rs"));
                    if (3 == lbRow.getInt("qlty_stat")) {//不合格/报废
                        updateLbwp.setObject("old_ng_judge_type", lbwpData.getObject("ng_judge_type"));
                    }
                    updateLbwp.setObject("old_wp_flow_stat", lbwpData.getObject("wp_flow_stat"));
                    updateLbwp.setObject("old_lbwp_id", lbwpData.getObject("lbwp_id"));
                    mesMoLbWpList.add(updateLbwp);

                    DataRow updateLbwpMas = new DataRowImpl();

                    if ("n".equals(isWpFinish)) {//未流转完成
                        updateLbwpMas.setObject("check_stat", 2);//检验状态为检验中
                    } else {//流转完成
                        updateLbwpMas.setObject("check_stat", 3);//检验状态为检验完成
                    }
                    // qctp_code is empty when the current type is the last one. cl_code points at
                    // the inspection created above, or is cleared when none was created (last
                    // type, or pass_qty not above zero).
                    updateLbwpMas.setObject("qctp_code", nextQctpCode);
                    if (null != qcInfo) {
                        updateLbwpMas.setObject("cl_code", qcInfo.getObject("cl_code"));
                    } else {
                        updateLbwpMas.setObject("cl_code", null);
                    }

                    // The pass total drops by the label's ng quantity and the matching scrap
                    // bucket grows. Example: stored pass 10 and a label of 4 with scrap_type 1
                    // give pass 6 and iw up by 4.
                    updateLbwpMas.setObject("lbwp_pass_qty", NumberUtils.subtract(lbwpData.getNumeric("lbwp_pass_qty"), lbRow.getNumeric("lbwp_ng_qty")));//合格数量
                    updateLbwpMas.setObject("lbwp_iw_qty", NumberUtils.add(lbwpData.getNumeric("lbwp_iw_qty"), lbRow.getNumeric("lbwp_iw_qty")));//内部报废数量
                    updateLbwpMas.setObject("lbwp_pw_qty", NumberUtils.add(lbwpData.getNumeric("lbwp_pw_qty"), lbRow.getNumeric("lbwp_pw_qty")));//过程报废数量
                    updateLbwpMas.setObject("lbwp_qc_qty", NumberUtils.add(lbwpData.getNumeric("lbwp_qc_qty"), lbRow.getNumeric("lbwp_qc_qty")));//质检报废数量
                    updateLbwpMas.setObject("lbwp_bad_qty", NumberUtils.add(lbwpData.getNumeric("lbwp_bad_qty"), lbRow.getNumeric("lbwp_bad_qty")));//报废数量
                    updateLbwpMas.setObject("old_cl_code", lbwpData.getObject("cl_code"));
                    updateLbwpMas.setObject("old_check_stat", lbwpData.getObject("check_stat"));
                    updateLbwpMas.setObject("old_qctp_code", lbwpData.getObject("qctp_code"));
                    updateLbwpMas.setObject("old_lbwp_pass_qty", lbwpData.getObject("lbwp_pass_qty"));
                    updateLbwpMas.setObject("old_lbwp_iw_qty", lbwpData.getObject("lbwp_iw_qty"));
                    updateLbwpMas.setObject("old_lbwp_pw_qty", lbwpData.getObject("lbwp_pw_qty"));
                    updateLbwpMas.setObject("old_lbwp_qc_qty", lbwpData.getObject("lbwp_qc_qty"));
                    updateLbwpMas.setObject("old_lbwp_bad_qty", lbwpData.getObject("lbwp_bad_qty"));
                    updateLbwpMas.setObject("old_lbwp_id", lbwpData.getObject("lbwp_id"));
                    mesMoLbWpMasList.add(updateLbwpMas);

                    // This records the inspection just performed (the request's qctp_code and
                    // cl_code), not the follow-up one. The row is inserted in one batch after all
                    // loops.
                    DataRow lbWpQcInfo = new DataRowImpl();
                    lbWpQcInfo.setObject("lbwp_qc_id", uuidHelper.next());
                    lbWpQcInfo.setObject("lbwp_id", lbwpData.getObject("lbwp_id"));
                    lbWpQcInfo.setObject("lb_code", lbwpData.getObject("lb_code"));
                    lbWpQcInfo.setObject("qctp_code", params.getObject("qctp_code"));
                    lbWpQcInfo.setObject("cl_code", params.getObject("cl_code"));
                    lbWpQcList.add(lbWpQcInfo);

                    DataRow updateLb = new DataRowImpl();
                    if (NumberUtils.greater(lbRow.getNumeric("lb_qty"), BigDecimal.ZERO)) {
                        if (3 == lbRow.getInt("qlty_stat")) {//不良/不合格
                            updateLb.setObject("wp_rs", 0);
                            updateLb.setObject("old_ng_judge_type", lbData.getObject("ng_judge_type"));
                            if (lbRow.existsAndNotEmpty("scrap_type")) {//完成品报废
                                updateLb.setObject("ng_judge_type", 3);
                            } else {//其他报废
                                updateLb.setObject("ng_judge_type", 1);
                            }
                        } else {//合格
                            updateLb.setObject("wp_rs", 1);
                        }
                        if ("y".equals(isCmp) && 2 == lbRow.getInt("qlty_stat")) {//检验完成并且合格(2)
                            updateLb.setObject("is_wp_cmp", "y");
                            updateLb.setObject("old_is_wp_cmp", lbData.getObject("is_wp_cmp"));
                        }
                    }
                    // Example: stored lb_qty 10 and a split quantity of 3 leave 7 on the label.
                    if (NumberUtils.greater(lbRow.getNumeric("lbwp_split_qty"), BigDecimal.ZERO)) {//拆条码
                        //物料条码数量减拆分数量=剩余数量
                        updateLb.setObject("lb_qty", NumberUtils.subtract(lbData.getNumeric("lb_qty"), lbRow.getNumeric("lbwp_split_qty")));
                        updateLb.setObject("old_lb_qty", lbData.getObject("lb_qty"));
                    }

                    updateLb.setObject("old_wp_rs", lbData.getObject("wp_rs"));
                    updateLb.setObject("old_mo_code", lbData.getObject("mo_code"));
                    updateLb.setObject("old_org_code", lbData.getObject("org_code"));
                    updateLb.setObject("old_lb_code", lbData.getObject("lb_code"));
                    mesMoLbList.add(updateLb);

                    // A scrap request is raised only for scrapped labels with no scrap_type and a
                    // positive quantity. Labels with a scrap_type get none.
                    if (3 == lbRow.getInt("qlty_stat") && lbRow.notExistsOrIsEmpty("scrap_type") && NumberUtils.greater(lbRow.getNumeric("lb_qty"), BigDecimal.ZERO)) {//报废需求
                        DataRow rpInfo = new DataRowImpl();
                        rpInfo.setString("org_code", params.getString("org_code"));
                        rpInfo.setString("mo_code", params.getString("mo_code"));
                        rpInfo.setString("wp_code", params.getString("wp_code"));
                        rpInfo.setString("mo_tpwp_id", params.getString("mo_tpwp_id"));
                        rpInfo.setString("lb_code", lbData.getString("lb_code"));
                        rpInfo.setNumeric("lb_qty", lbRow.getNumeric("lb_qty"));
                        rpInfo.setString("lbwp_id", lbwpData.getString("lbwp_id"));
                        //查询不合格子项作为报废原因
                        DataRow qcLpnRow = new DataRowImpl();
                        String qcLpnSql = "select b.lpn,a.* from qc_cl_proc a \n" +
                                "left join qc_cl_lpn b on a.cl_code = b.cl_code and a.lpn_seq = b.seq \n" +
                                "and a.org_code = b.org_code \n" +
                                "where a.cl_code =:cl_code and a.org_code =:org_code and b.lpn =:lpn ";
                        qcLpnRow.setString("cl_code", params.getString("cl_code"));
                        qcLpnRow.setString("org_code", params.getString("org_code"));
                        qcLpnRow.setString("lpn", lbData.getString("lb_code"));
                        DataTable qcLpn = masterDaoHelper.select(qcLpnSql, qcLpnRow);
                        // Each non-empty qc_value becomes both cause and item code. If no rows
                        // match, ng_item is not set; if all values are empty, an empty table is
                        // set.
                        if (!qcLpn.isEmpty()) {
                            DataTable ngTable = new DataTable();
                            for (int j = 0; j < qcLpn.size(); j++) {
                                if (qcLpn.get(j).existsAndNotEmpty("qc_value")) {//报废原因
                                    DataRow ngItem = new DataRowImpl();
                                    ngItem.setString("ng_cause", qcLpn.get(j).getString("qc_value"));
                                    ngItem.setString("ng_item_code", qcLpn.get(j).getString("qc_value"));
                                    ngTable.add((DataRowImpl) ngItem);
                                }
                            }
                            rpInfo.setObject("ng_item", ngTable);
                        }
                        //生成报废需求
                        masRpService.rpInfoCreateCheck(rpInfo);
                        masRpService.rpInfoCreate(rpInfo);
                    }

                    DataRow updateLbMas = new DataRowImpl();
                    // Example: wp_pass_qty 10 less a split of 3 gives 7. When QC finishes for a
                    // positive quantity, it and wp_flow_qty are set to zero instead.
                    updateLbMas.setObject("wp_pass_qty", NumberUtils.subtract(lbData.getNumeric("wp_pass_qty"), lbRow.getNumeric("lbwp_split_qty")));//拆条码
                    if ("y".equals(isQcFinish) && NumberUtils.greater(lbRow.getNumeric("lb_qty"), BigDecimal.ZERO)) {
                        updateLbMas.setObject("wp_flow_stat", 1);//流转完成
                        updateLbMas.setObject("old_wp_flow_stat", lbData.getObject("wp_flow_stat"));
                        updateLbMas.setObject("wp_pass_qty", BigDecimal.ZERO);//置为0
                        updateLbMas.setObject("wp_flow_qty", BigDecimal.ZERO);//置为已流转数量为0
                        updateLbMas.setObject("old_wp_flow_qty", lbData.getObject("wp_flow_qty"));
                    }
                    if (3 == lbRow.getInt("qlty_stat") && NumberUtils.greater(lbRow.getNumeric("lb_qty"), BigDecimal.ZERO)) {
                        if (lbRow.existsAndNotEmpty("scrap_type")) {//完成品报废
                            updateLbMas.setObject("scrap_type", lbRow.getObject("scrap_type"));
                            updateLbMas.setObject("old_scrap_type", lbData.getObject("scrap_type"));
                        }
                    }

                    updateLbMas.setObject("old_wp_pass_qty", lbData.getObject("wp_pass_qty"));
                    updateLbMas.setObject("old_mo_code", lbData.getObject("mo_code"));
                    updateLbMas.setObject("old_org_code", lbData.getObject("org_code"));
                    updateLbMas.setObject("old_lb_code", lbData.getObject("lb_code"));
                    setLbMasHeats(lbCur, listTable, updateLbMas, new DataTable(), lbData);
                    mesMoLbMasList.add(updateLbMas);

                    DataRow updateLbwpSub = new DataRowImpl();
                    if (NumberUtils.greater(lbRow.getNumeric("lb_qty"), BigDecimal.ZERO)) {
                        if (3 == lbRow.getInt("qlty_stat")) {//不良/不合格
                            updateLbwpSub.setObject("wp_rs", 0);
                            updateLbwpSub.setObject("old_ng_judge_type", lbData.getObject("ng_judge_type"));
                            if (lbRow.existsAndNotEmpty("scrap_type")) {//完成品报废
                                updateLbwpSub.setObject("ng_judge_type", 3);
                            } else {//其他报废
                                updateLbwpSub.setObject("ng_judge_type", 1);
                            }
                        } else {//合格
                            updateLbwpSub.setObject("wp_rs", 1);
                        }
                    }

                    if ("y".equals(isWpFinish)) {//流转完成
                        updateLbwpSub.setObject("wp_flow_stat", 1);
                        if ("y".equals(isCmp) && 2 == lbRow.getInt("qlty_stat")) {//最后一个检验工序并且没有不合格
                            updateLbwpSub.setObject("is_wp_cmp", "y");
                            updateLbwpSub.setObject("old_is_wp_cmp", lbwpData.getObject("is_wp_cmp"));
                        }
                    } else {//未流转完成
                        updateLbwpSub.setObject("wp_flow_stat", 0);
                    }
                    // New sub quantities are derived from lbwpData, the lbwp_mas totals, so the
                    // sub row ends with the same figures as the mas row. The old_ values come from
                    // lbSubData.
                    updateLbwpSub.setObject("lbwp_pass_qty", NumberUtils.subtract(lbwpData.getNumeric("lbwp_pass_qty"), lbRow.getNumeric("lbwp_ng_qty")));//合格数量
                    updateLbwpSub.setObject("lbwp_iw_qty", NumberUtils.add(lbwpData.getNumeric("lbwp_iw_qty"), lbRow.getNumeric("lbwp_iw_qty")));//内部报废数量
                    updateLbwpSub.setObject("lbwp_pw_qty", NumberUtils.add(lbwpData.getNumeric("lbwp_pw_qty"), lbRow.getNumeric("lbwp_pw_qty")));//过程报废数量
                    updateLbwpSub.setObject("lbwp_qc_qty", NumberUtils.add(lbwpData.getNumeric("lbwp_qc_qty"), lbRow.getNumeric("lbwp_qc_qty")));//质检报废数量
                    updateLbwpSub.setObject("lbwp_bad_qty", NumberUtils.add(lbwpData.getNumeric("lbwp_bad_qty"), lbRow.getNumeric("lbwp_bad_qty")));//报废数量
                    if ("n".equals(isWpFinish)) {//未流转完成
                        updateLbwpSub.setObject("check_stat", 2);//检验状态为检验中
                    } else {//流转完成
                        updateLbwpSub.setObject("check_stat", 3);//检验状态为检验完成
                    }
                    updateLbwpSub.setObject("qctp_code", nextQctpCode);
                    if (null != qcInfo) {
                        updateLbwpSub.setObject("cl_code", qcInfo.getObject("cl_code"));
                    } else {
                        updateLbwpSub.setObject("cl_code", null);
                    }
                    updateLbwpSub.setObject("old_cl_code", lbwpData.getObject("cl_code"));
                    updateLbwpSub.setObject("old_wp_rs", lbSubData.getObject("wp_rs"));
                    updateLbwpSub.setObject("old_wp_flow_stat", lbSubData.getObject("wp_flow_stat"));
                    updateLbwpSub.setObject("old_lbwp_pass_qty", lbSubData.getObject("lbwp_pass_qty"));
                    updateLbwpSub.setObject("old_lbwp_iw_qty", lbSubData.getObject("lbwp_iw_qty"));
                    updateLbwpSub.setObject("old_lbwp_pw_qty", lbSubData.getObject("lbwp_pw_qty"));
                    updateLbwpSub.setObject("old_lbwp_qc_qty", lbSubData.getObject("lbwp_qc_qty"));
                    updateLbwpSub.setObject("old_lbwp_bad_qty", lbSubData.getObject("lbwp_bad_qty"));
                    updateLbwpSub.setObject("old_check_stat", lbSubData.getObject("check_stat"));
                    updateLbwpSub.setObject("old_qctp_code", lbSubData.getObject("qctp_code"));
                    updateLbwpSub.setObject("old_lbwp_id", lbSubData.getObject("lbwp_id"));
                    updateLbwpSub.setObject("old_lbwp_sub_id", lbSubData.getObject("lbwp_sub_id"));
                    mesMoLbWpSubList.add(updateLbwpSub);

                    // One log row is written per original label. If several split labels share a
                    // scrap_type, the last one in split_list is kept.
                    if (lbRow.exists("split_list")) {
                        DataTable list = lbRow.getObject("split_list", DataTable.class);
                        DataRow splitLog = new DataRowImpl();
                        splitLog.setObject("lbwp_split_id", uuidHelper.next());
                        splitLog.setObject("lbwp_id", lbData.getObject("lbwp_id"));
                        splitLog.setObject("lb_code", lbCur.getObject("lb_code"));
                        splitLog.setObject("lbwp_pass_qty", lbCur.getObject("lb_qty"));
                        splitLog.setObject("lbwp_iw_qty", lbRow.getObject("lbwp_iw_qty"));
                        splitLog.setObject("lbwp_pw_qty", lbRow.getObject("lbwp_pw_qty"));
                        splitLog.setObject("lbwp_qc_qty", lbRow.getObject("lbwp_qc_qty"));
                        splitLog.setObject("lbwp_bad_qty", lbRow.getObject("lbwp_bad_qty"));
                        for (int j = 0; j < list.size(); j++) {
                            DataRow splitRow = list.get(j);
                            if (!splitRow.notExistsOrIsEmpty("scrap_type")) {//有数据(不为null和空)
                                if (1 == splitRow.getInt("scrap_type")) {//内部报废
                                    splitLog.setObject("iw_lb_code", splitRow.getObject("lb_code"));
                                } else if (2 == splitRow.getInt("scrap_type")) {//过程报废
                                    splitLog.setObject("pw_lb_code", splitRow.getObject("lb_code"));
                                } else if (3 == splitRow.getInt("scrap_type")) {//质检报废(完成品报废)
                                    splitLog.setObject("qc_lb_code", splitRow.getObject("lb_code"));
                                }
                            }
                        }
                        masterDaoHelper.insertTable("mas_mo_lbwp_split", splitLog);//拆条码临时表保存拆条码记录
                    }

                    // Job-ticket figures change only when three things hold: tickets are in use,
                    // the process record has a ticket detail, and the label was split or scrapped.
                    if ("y".equals(moInfo.getString("use_job")) && lbwpData.existsAndNotEmpty("mo_job_dt_code") &&
                            (lbRow.exists("split_list") || 3 == lbRow.getInt("qlty_stat"))) {//启用工票并且工票明细编码不为空并且(有拆条码或报废)
                        String lbJobSql = "select a.*  from mes_mo_lbwp_sub a \n" +
                                " where a.org_code =:org_code and a.first_cl_code=:first_cl_code \n" +
                                " order by a.created_date";
                        // The sub row is looked up by first_cl_code, which is set at the start
                        // when this is the first QC type.
                        DataRow jobJobRow = masterDaoHelper.selectOne(lbJobSql, lbSubData);//取初次提交流程单的工序工单,获取流转完成时的mo_job_dt_code
                        String jobLbSql = "select a.* from mas_mo_job_lb a \n" +
                                " where a.org_code =:org_code and a.lb_code=:lb_code \n" +
                                " and a.mo_job_dt_code =:mo_job_dt_code ";
                        DataRow jobLbRow = masterDaoHelper.selectOne(jobLbSql, jobJobRow);
                        // A missing ticket label row is skipped, whereas a missing ticket detail
                        // below throws.
                        if (null != jobLbRow) {
                            DataRow jobLb = new DataRowImpl();
                            jobLb.setObject("pass_qty", NumberUtils.subtract(jobLbRow.getNumeric("pass_qty"), lbRow.getNumeric("lbwp_ng_qty")));//合格数量
                            jobLb.setObject("iw_qty", NumberUtils.add(jobLbRow.getNumeric("iw_qty"), lbRow.getNumeric("lbwp_iw_qty")));//内部报废
                            jobLb.setObject("pw_qty", NumberUtils.add(jobLbRow.getNumeric("pw_qty"), lbRow.getNumeric("lbwp_pw_qty")));//过程报废
                            jobLb.setObject("qc_qty", NumberUtils.add(jobLbRow.getNumeric("qc_qty"), lbRow.getNumeric("lbwp_qc_qty")));//质检报废
                            // ng_qty grows by the bad quantity only; the three scrap kinds go to
                            // their own columns. Example: a label of 4 with no scrap_type lowers
                            // pass_qty by 4 and raises ng_qty by 4.
                            jobLb.setObject("ng_qty", NumberUtils.add(jobLbRow.getNumeric("ng_qty"), lbRow.getNumeric("lbwp_bad_qty")));//报废数量
                            jobLb.setObject("old_pass_qty", jobLbRow.getObject("pass_qty"));
                            jobLb.setObject("old_iw_qty", jobLbRow.getObject("iw_qty"));
                            jobLb.setObject("old_pw_qty", jobLbRow.getObject("pw_qty"));
                            jobLb.setObject("old_qc_qty", jobLbRow.getObject("qc_qty"));
                            jobLb.setObject("old_ng_qty", jobLbRow.getObject("ng_qty"));
                            jobLb.setObject("old_org_code", jobLbRow.getObject("org_code"));
                            jobLb.setObject("old_mo_job_dt_code", jobLbRow.getObject("mo_job_dt_code"));
                            jobLb.setObject("old_lb_code", jobLbRow.getObject("lb_code"));
                            masterDaoHelper.updateTable("mas_mo_job_lb", jobLb);//更新工票明细条码档
                        }

                        String jobSql = "select * from mas_mo_job_dt a \n" +
                                " where a.org_code =:org_code and a.mo_job_dt_code =:mo_job_dt_code ";
                        DataRow jobRow = masterDaoHelper.selectOne(jobSql, lbwpData);//获取工票明细
                        if (null == jobRow) {
                            throw new BusinessException(checkHelper.getColumnUndefinedMsg(lbRow, "mo_job_dt_code", "org_code"));
                        }
                        DataRow job = new DataRowImpl();
                        job.setObject("pass_qty", NumberUtils.subtract(jobRow.getNumeric("pass_qty"), lbRow.getNumeric("lbwp_ng_qty")));//合格数量
                        job.setObject("iw_qty", NumberUtils.add(jobRow.getNumeric("iw_qty"), lbRow.getNumeric("lbwp_iw_qty")));//内部报废
                        job.setObject("pw_qty", NumberUtils.add(jobRow.getNumeric("pw_qty"), lbRow.getNumeric("lbwp_pw_qty")));//过程报废
                        job.setObject("qc_qty", NumberUtils.add(jobRow.getNumeric("qc_qty"), lbRow.getNumeric("lbwp_qc_qty")));//质检报废
                        job.setObject("ng_qty", NumberUtils.add(jobRow.getNumeric("ng_qty"), lbRow.getNumeric("lbwp_bad_qty")));//报废数量
                        job.setObject("old_pass_qty", jobRow.getObject("pass_qty"));
                        job.setObject("old_iw_qty", jobRow.getObject("iw_qty"));
                        job.setObject("old_pw_qty", jobRow.getObject("pw_qty"));
                        job.setObject("old_qc_qty", jobRow.getObject("qc_qty"));
                        job.setObject("old_ng_qty", jobRow.getObject("ng_qty"));
                        job.setObject("old_org_code", jobRow.getObject("org_code"));
                        job.setObject("old_mo_job_dt_code", jobRow.getObject("mo_job_dt_code"));
                        masterDaoHelper.updateTable("mas_mo_job_dt", job);
                    }
                } //end if

            }
        }

        // Second pass: labels split off from a source label. The source's sub row is found through
        // the source label's current lbwp_id.
        for (int i = 0; i < listTable.size(); i++) {
            DataRow lbCur = listTable.get(i);
            List<DataRow> otherGrpLbs = jobLbList.stream().filter(lb -> lbCur.getString("lb_code").equals(lb.getString("lb_code"))).collect(Collectors.toList());

            DataRow lbRow = otherGrpLbs.get(0);
            if (!lbRow.notExistsOrIsEmpty("src_lb_code")) { //有数据(不为null和空)
                DataRow checkRow = new DataRowImpl();
                String lbSql = "select a.*,b.heat_code,b.heat_lotno,b.wp_pass_qty,b.lb_is_out,b.scrap_type,b.isrp_tpwp \n" +
                        ",b.rp_code,b.lb_stat,b.wp_flow_stat,b.wp_flow_qty \n" +
                        "from mes_mo_lb a left join mes_mo_lb_mas b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" +
                        " and a.lb_code = b.lb_code  where a.lb_code =:lb_code and a.org_code =:org_code and a.mo_code =:mo_code";


                checkRow.setString("lb_code", lbRow.getString("lb_code"));//物料条码
                checkRow.setString("org_code", params.getString("org_code"));
                checkRow.setString("mo_code", params.getString("mo_code"));
                checkRow.setString("cl_code", params.getString("cl_code"));
                DataRow lbData = masterDaoHelper.selectOne(lbSql, checkRow);//更新前物料条码数据
                if (null == lbData) {
                    throw new BusinessException(checkHelper.getColumnUndefinedMsg(checkRow, "lb_code", "org_code"));
                }
                checkRow.setString("src_lb_code", lbRow.getString("src_lb_code"));
                String lbSubSql = "select a.* from mes_mo_lbwp_sub a \n" +
                        " where a.lbwp_id = (select lbwp_id from mes_mo_lb where mo_code=:mo_code and lb_code=:src_lb_code and org_code=:org_code )";
                DataRow lbSubData = masterDaoHelper.selectOne(lbSubSql, checkRow);//更新前物料条码工序工单子档数据
                if (null == lbSubData) {
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0298", checkRow.getString("src_lb_code")));
                }

                DataRow updateLb = new DataRowImpl();
                if (3 == lbRow.getInt("qlty_stat")) {//报废/不合格
                    updateLb.setObject("wp_rs", 0);
                    updateLb.setObject("old_ng_judge_type", lbData.getObject("ng_judge_type"));
                    if (lbRow.existsAndNotEmpty("scrap_type")) {//完成品报废
                        updateLb.setObject("ng_judge_type", 3);
                    } else {//其他报废
                        updateLb.setObject("ng_judge_type", 1);
                    }
                } else {
                    updateLb.setObject("wp_rs", 1);
                }
                if ("y".equals(isCmp) && 2 == lbRow.getInt("qlty_stat")) {//检验完成并且合格(2)
                    updateLb.setObject("is_wp_cmp", "y");
                    updateLb.setObject("old_is_wp_cmp", lbData.getObject("is_wp_cmp"));
                }
                // src_lb_code and the process work order are taken from the source sub row.
                updateLb.setObject("src_lb_code", lbSubData.getObject("lb_code"));
                updateLb.setObject("old_src_lb_code", lbData.getObject("src_lb_code"));
                updateLb.setObject("mo_tpwp_id", lbSubData.getObject("mo_tpwp_id"));
                updateLb.setObject("old_mo_tpwp_id", lbData.getObject("mo_tpwp_id"));
                updateLb.setObject("old_wp_rs", lbData.getObject("wp_rs"));
                updateLb.setObject("old_mo_code", lbData.getObject("mo_code"));
                updateLb.setObject("old_org_code", lbData.getObject("org_code"));
                updateLb.setObject("old_lb_code", lbData.getObject("lb_code"));
                mesMoLbList.add(updateLb);

                DataRow updateLbMas = new DataRowImpl();
                // A scrapped split label closes its flow with zero pass and flow quantities. A
                // passed one takes its whole lb_qty as pass quantity. Example: a passed split
                // label of 3 gets wp_pass_qty 3 unless this is the last type.
                if (3 == lbRow.getInt("qlty_stat")) {//报废/不合格
                    if (lbRow.existsAndNotEmpty("scrap_type")) {//完成品报废
                        updateLbMas.setObject("scrap_type", lbRow.getObject("scrap_type"));
                        updateLbMas.setObject("old_scrap_type", lbData.getObject("scrap_type"));
                    }
                    updateLbMas.setObject("wp_flow_stat", 1);
                    updateLbMas.setObject("old_wp_flow_stat", lbData.getObject("wp_flow_stat"));
                    updateLbMas.setObject("wp_pass_qty", BigDecimal.ZERO);
                    updateLbMas.setObject("old_wp_pass_qty", lbData.getObject("wp_pass_qty"));
                    updateLbMas.setObject("wp_flow_qty", BigDecimal.ZERO);
                    updateLbMas.setObject("old_wp_flow_qty", lbData.getObject("wp_flow_qty"));
                } else {
                    updateLbMas.setObject("wp_pass_qty", lbData.getObject("lb_qty"));
                    updateLbMas.setObject("old_wp_pass_qty", lbData.getObject("wp_pass_qty"));
                }

                // At the last QC type the flow is closed with zero quantities whatever the
                // quality.
                if ("y".equals(isFinish)) {
                    updateLbMas.setObject("wp_flow_stat", 1);
                    updateLbMas.setObject("old_wp_flow_stat", lbData.getObject("wp_flow_stat"));

                    updateLbMas.setObject("wp_pass_qty", BigDecimal.ZERO);
                    updateLbMas.setObject("old_wp_pass_qty", lbData.getObject("wp_pass_qty"));
                    updateLbMas.setObject("wp_flow_qty", BigDecimal.ZERO);
                    updateLbMas.setObject("old_wp_flow_qty", lbData.getObject("wp_flow_qty"));
                }

                updateLbMas.setObject("old_mo_code", lbData.getObject("mo_code"));
                updateLbMas.setObject("old_org_code", lbData.getObject("org_code"));
                updateLbMas.setObject("old_lb_code", lbData.getObject("lb_code"));
                setLbMasHeats(lbCur, listTable, updateLbMas, new DataTable(), lbData);
                mesMoLbMasList.add(updateLbMas);

                // Only labels without a scrap_type get a new process record, master and sub rows,
                // and possibly a scrap request. Labels with a scrap_type receive only the updates
                // queued above.
                if (lbRow.notExistsOrIsEmpty("scrap_type")) {//不是报废物料条码
                    String lbwpId = uuidHelper.next();

                    DataRow lbLog = new DataRowImpl();
                    lbLog.setObject("org_code", lbData.getObject("org_code"));
                    lbLog.setObject("mo_code", lbData.getObject("mo_code"));
                    lbLog.setObject("lb_code", lbData.getObject("lb_code"));
                    lbLog.setObject("lbwp_id", lbwpId);
                    lbLog.setObject("lb_qty", lbData.getObject("lb_qty"));
                    lbLog.setObject("lbtype_code", lbData.getObject("lbtype_code"));
                    lbLog.setObject("mo_tpwp_id", params.getObject("mo_tpwp_id"));
                    lbLog.setObject("wp_code", params.getObject("wp_code"));
                    lbLog.setObject("pl_code", moInfo.getObject("pl_code"));
                    if (3 == lbRow.getInt("qlty_stat")) {//报废
                        lbLog.setObject("wp_rs", 0);//是否合格: 不合格
                        if (lbRow.existsAndNotEmpty("scrap_type")) {//完成品报废
                            lbLog.setObject("ng_judge_type", 3);
                        } else {//其他报废
                            lbLog.setObject("ng_judge_type", 1);
                        }
                    } else {
                        lbLog.setObject("wp_rs", 1);//是否合格: 合格
                    }
                    lbLog.setObject("is_tf_lb", lbData.getObject("is_tf_lb"));
                    // The new record names the label itself as its source, with source type 1.
                    lbLog.setObject("src_lb_code", lbData.getObject("lb_code"));//来源物料条码
                    lbLog.setObject("src_lb_type", 1);//来源类型
                    if ("y".equals(isCmp) && 2 == lbRow.getInt("qlty_stat")) {//最后一个检验工序并且没有不合格
                        lbLog.setObject("is_wp_cmp", "y");
                        lbLog.setObject("old_is_wp_cmp", lbData.getObject("is_wp_cmp"));
                    }

                    lbLog.setInt("wp_flow_stat", 1);
                    lbLog.setObject("bat_lbwp_id", uuidHelper.next());
                    lbLog.setObject("lbwp_pbdate", curDate);
                    lbLog.setObject("lbwp_pedate", curDate);
                    lbLog.setObject("wu_code", lbSubData.getObject("wu_code"));
                    lbLog.setObject("dev_code", lbSubData.getObject("dev_code"));
                    masterDaoHelper.insertTable("mes_mo_lbwp", lbLog);

                    // updateLb was queued in mesMoLbList above, but the batch update runs only
                    // after both loops. The new lbwp_id set here is therefore still written with
                    // it.
                    updateLb.setObject("lbwp_id", lbwpId);
                    updateLb.setObject("old_lbwp_id", lbData.getObject("lbwp_id"));

                    DataRow lbMasLog = new DataRowImpl();
                    // The job ticket detail and the new inspection carry over only for passed
                    // labels.
                    if (2 == lbRow.getInt("qlty_stat")) {//合格
                        lbMasLog.setObject("mo_job_dt_code", lbSubData.getObject("mo_job_dt_code"));
                        if (null != qcInfo) {
                            lbMasLog.setObject("cl_code", qcInfo.getObject("cl_code"));
                        }
                    }

                    lbMasLog.setObject("lbwp_id", lbwpId);
                    lbMasLog.setObject("lbwp_pass_qty", lbRow.getObject("lbwp_pass_qty"));
                    lbMasLog.setObject("lbwp_iw_qty", lbRow.getObject("lbwp_iw_qty"));
                    lbMasLog.setObject("lbwp_pw_qty", lbRow.getObject("lbwp_pw_qty"));
                    lbMasLog.setObject("lbwp_qc_qty", lbRow.getObject("lbwp_qc_qty"));
                    lbMasLog.setObject("lbwp_bad_qty", lbRow.getObject("lbwp_bad_qty"));
                    lbMasLog.setObject("check_stat", 1);
                    lbMasLog.setObject("wc_code", lbSubData.getObject("wc_code"));
                    lbMasLog.setObject("team_code", lbSubData.getObject("team_code"));
                    lbMasLog.setObject("lb_work_type", 2);
                    masterDaoHelper.insertTable("mes_mo_lbwp_mas", lbMasLog);//生成工序工单主档数据

                    DataRow lbSubLog = new DataRowImpl();
                    String lbSubId = uuidHelper.next();
                    lbSubLog.setObject("org_code", params.getObject("org_code"));
                    lbSubLog.setObject("mo_code", params.getObject("mo_code"));
                    lbSubLog.setObject("lb_code", lbData.getObject("lb_code"));
                    lbSubLog.setObject("lb_qty", lbData.getObject("lb_qty"));
                    lbSubLog.setObject("mo_tpwp_id", params.getObject("mo_tpwp_id"));
                    lbSubLog.setObject("wp_code", params.getObject("wp_code"));
                    lbSubLog.setObject("pl_code", moInfo.getObject("pl_code"));
                    lbSubLog.setObject("lbwp_id", lbwpId);
                    lbSubLog.setObject("lbwp_sub_id", lbSubId);
                    lbSubLog.setObject("lbwp_pbdate", curDate);
                    lbSubLog.setObject("lbwp_pedate", curDate);
                    if (3 == lbRow.getInt("qlty_stat")) {//报废
                        lbSubLog.setObject("wp_rs", 0);//是否合格: 不合格
                        if (lbRow.existsAndNotEmpty("scrap_type")) {//完成品报废
                            lbSubLog.setObject("ng_judge_type", 3);
                        } else {//其他报废
                            lbSubLog.setObject("ng_judge_type", 1);
                        }
                    } else {
                        lbSubLog.setObject("wp_rs", 1);//是否合格: 合格
                        if (null != qcInfo) {
                            lbSubLog.setObject("cl_code", qcInfo.getObject("cl_code"));
                        }
                    }

                    if (2 == lbRow.getInt("qlty_stat")) {//合格
                        lbSubLog.setObject("mo_job_dt_code", lbSubData.getObject("mo_job_dt_code"));
                    }


                    lbSubLog.setObject("wp_flow_stat", 1);
                    if ("y".equals(isCmp) && 2 == lbRow.getInt("qlty_stat")) {//最后一个检验工序并且没有不合格
                        lbSubLog.setObject("is_wp_cmp", "y");
                        lbSubLog.setObject("old_is_wp_cmp", lbData.getObject("is_wp_cmp"));
                    }

                    lbSubLog.setObject("lb_work_type", 2);
                    lbSubLog.setObject("lbwp_pass_qty", lbRow.getObject("lbwp_pass_qty"));
                    lbSubLog.setObject("lbwp_iw_qty", lbRow.getObject("lbwp_iw_qty"));
                    lbSubLog.setObject("lbwp_pw_qty", lbRow.getObject("lbwp_pw_qty"));
                    lbSubLog.setObject("lbwp_qc_qty", lbRow.getObject("lbwp_qc_qty"));
                    lbSubLog.setObject("lbwp_bad_qty", lbRow.getObject("lbwp_bad_qty"));
                    lbSubLog.setObject("check_stat", 1);
                    lbSubLog.setObject("first_cl_code", lbSubData.getObject("first_cl_code"));
                    lbSubLog.setObject("wc_code", lbSubData.getObject("wc_code"));
                    lbSubLog.setObject("team_code", lbSubData.getObject("team_code"));
                    lbSubLog.setObject("wu_code", lbSubData.getObject("wu_code"));
                    lbSubLog.setObject("dev_code", lbSubData.getObject("dev_code"));
                    masterDaoHelper.insertTable("mes_mo_lbwp_sub", lbSubLog);//生成工序工单子档数据

                    if (3 == lbRow.getInt("qlty_stat")) {//报废需求
                        DataRow rpInfo = new DataRowImpl();
                        rpInfo.setString("org_code", params.getString("org_code"));
                        rpInfo.setString("mo_code", params.getString("mo_code"));
                        rpInfo.setString("wp_code", params.getString("wp_code"));
                        rpInfo.setString("mo_tpwp_id", params.getString("mo_tpwp_id"));
                        rpInfo.setString("lb_code", lbData.getString("lb_code"));
                        rpInfo.setNumeric("lb_qty", lbRow.getNumeric("lb_qty"));
                        rpInfo.setString("lbwp_id", lbwpId);
                        //查询不合格子项作为报废原因
                        DataRow qcLpnRow = new DataRowImpl();
                        String qcLpnSql = "select b.lpn,a.qc_value from qc_cl_proc a \n" +
                                "left join qc_cl_lpn b on a.cl_code = b.cl_code and a.lpn_seq = b.seq \n" +
                                "and a.org_code = b.org_code \n" +
                                "where a.cl_code =:cl_code and a.org_code =:org_code and b.lpn =:lpn ";
                        qcLpnRow.setString("cl_code", params.getString("cl_code"));
                        qcLpnRow.setString("org_code", params.getString("org_code"));
                        qcLpnRow.setString("lpn", lbData.getString("lb_code"));
                        DataTable qcLpn = masterDaoHelper.select(qcLpnSql, qcLpnRow);
                        if (!qcLpn.isEmpty()) {
                            DataTable ngTable = new DataTable();
                            for (int j = 0; j < qcLpn.size(); j++) {
                                if (qcLpn.get(j).existsAndNotEmpty("qc_value")) {//报废原因
                                    DataRow ngItem = new DataRowImpl();
                                    ngItem.setString("ng_cause", qcLpn.get(j).getString("qc_value"));
                                    ngItem.setString("ng_item_code", qcLpn.get(j).getString("qc_value"));
                                    ngTable.add((DataRowImpl) ngItem);
                                }
                            }
                            rpInfo.setObject("ng_item", ngTable);
                        }

                        masRpService.rpInfoCreateCheck(rpInfo);
                        masRpService.rpInfoCreate(rpInfo);

                    }

                }
            }
        }

        // Each table is updated in one batch, and only when something was queued for it.
        if (mesMoLbList.size() > 0) {
            masterDaoHelper.updateTable("mes_mo_lb", mesMoLbList);//物料条码
        }

        if (mesMoLbMasList.size() > 0) {
            masterDaoHelper.updateTable("mes_mo_lb_mas", mesMoLbMasList);//物料条码主档
        }

        if (mesMoLbWpList.size() > 0) {
            masterDaoHelper.updateTable("mes_mo_lbwp", mesMoLbWpList);//物料条码工序工单
        }

        if (mesMoLbWpMasList.size() > 0) {
            masterDaoHelper.updateTable("mes_mo_lbwp_mas", mesMoLbWpMasList);//物料条码工序工单主档
        }

        if (mesMoLbWpSubList.size() > 0) {
            masterDaoHelper.updateTable("mes_mo_lbwp_sub", mesMoLbWpSubList);//物料条码工序工单子档
        }


        // Third pass over split labels, run after the batch updates.
        for (int i = 0; i < listTable.size(); i++) {
            DataRow lbCur = listTable.get(i);
            List<DataRow> otherGrpLbs = jobLbList.stream().filter(lb -> lbCur.getString("lb_code").equals(lb.getString("lb_code"))).collect(Collectors.toList());

            DataRow lbRow = otherGrpLbs.get(0);//同一条码的数据
            if (!lbRow.notExistsOrIsEmpty("src_lb_code")) {
                lbRow.setString("org_code", params.getString("org_code"));
                lbRow.setString("mo_code", params.getString("mo_code"));
                if (3 == lbCur.getInt("qlty_stat")) {//不合格
                    lbRow.setInt("wp_rs", 0);
                } else {
                    lbRow.setInt("wp_rs", 1);
                }
                masReportWorkPublicFunService.addLbWpInfo(lbRow);//插入工序工单信息

                // This read happens after the batch updates and addLbWpInfo, so lbwp_id here is
                // the label's process record as it stands after this call's changes.
                String lbSql = "select lb_code,mo_code,org_code,lbwp_id,mo_tpwp_id,wp_rs from mes_mo_lb where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";
                DataRow lbCurData = masterDaoHelper.selectOne(lbSql, lbRow);//当前物料条码数据

                DataRow lbWpQcInfo = new DataRowImpl();
                lbWpQcInfo.setObject("lbwp_qc_id", uuidHelper.next());
                lbWpQcInfo.setObject("lbwp_id", lbCurData.getObject("lbwp_id"));
                lbWpQcInfo.setObject("lb_code", lbCurData.getObject("lb_code"));
                lbWpQcInfo.setObject("qctp_code", params.getObject("qctp_code"));
                lbWpQcInfo.setObject("cl_code", params.getObject("cl_code"));
                lbWpQcList.add(lbWpQcInfo);
            }
        }

        // This list holds QC links for both label groups.
        if (lbWpQcList.size() > 0) {
            masterDaoHelper.insertTable("mas_mo_lbwp_qc", lbWpQcList);
        }


        // Only units reached by labels without a source label contribute.
        if (!wuTable.isEmpty()) {
            for (int i = 0; i < wuTable.size(); i++) {
                DataRow wu = wuTable.get(i);
                BigDecimal allBad = wu.getNumeric("bad_num");
                BigDecimal allScrap = wu.getNumeric("scrap_num");
                String wuCode = wu.getString("wu_code");

                DataRow proInfo = getWpProg(moInfo, wpInfo, wuCode);
                if (null != proInfo) {
                    // Both bad and scrap quantities are taken off the total, pass and first-pass
                    // totals. They are then added to the ng and scrap totals respectively.
                    BigDecimal splitAll = NumberUtils.add(allBad, allScrap);
                    DataRow wpParams = new DataRowImpl();
                    wpParams.setObject("wp_tqty", NumberUtils.subtract(proInfo.getNumeric("wp_tqty"), splitAll));
                    wpParams.setObject("wp_psqty", NumberUtils.subtract(proInfo.getNumeric("wp_psqty"), splitAll));
                    wpParams.setObject("wp_fpsqty", NumberUtils.subtract(proInfo.getNumeric("wp_fpsqty"), splitAll));
                    wpParams.setObject("wp_ngqty", NumberUtils.add(proInfo.getNumeric("wp_ngqty"), allBad));
                    wpParams.setObject("wp_scqty", NumberUtils.add(proInfo.getNumeric("wp_scqty"), allScrap));

                    //判断扣减后的完成数量是否达到生产数量
                    if (NumberUtils.lessEqual(moInfo.getNumeric("p_qty"), NumberUtils.subtract(proInfo.getNumeric("wp_tqty"), splitAll))) {
                        wpParams.setObject("wp_stat", 4);//已关闭
                    } else {//生产中
                        wpParams.setObject("wp_stat", 2);
                    }

                    wpParams.setObject("old_wp_stat", proInfo.getObject("wp_stat"));
                    wpParams.setObject("old_wp_tqty", proInfo.getObject("wp_tqty"));
                    wpParams.setObject("old_wp_tqty", proInfo.getObject("wp_tqty"));
                    wpParams.setObject("old_wp_psqty", proInfo.getObject("wp_psqty"));
                    wpParams.setObject("old_wp_fpsqty", proInfo.getObject("wp_fpsqty"));
                    wpParams.setObject("old_wp_ngqty", proInfo.getObject("wp_ngqty"));
                    wpParams.setObject("old_wp_scqty", proInfo.getObject("wp_scqty"));
                    wpParams.setObject("old_org_code", proInfo.getObject("org_code"));
                    wpParams.setObject("old_mo_code", proInfo.getObject("mo_code"));
                    wpParams.setObject("old_seq", proInfo.getObject("seq"));

                    masterDaoHelper.updateTable("bs_mo_prog_wp", wpParams);
                }
            }
        }

        // The template is read again here. A missing template, or auto_in not y, returns at this
        // point and skips the job-ticket loop and the after-check hook.
        if ("y".equals(isCmp) && "y".equals(isMoSin)) {

            //判断本生产工单是否需要产成品入库
            String tpSql = "select auto_in,autoin_store_code from bs_mo_tp_mas where org_code =:org_code and mo_code =:mo_code \n" +
                    "and tp_code = (select tp_code from bs_mo where org_code=:org_code and mo_code=:mo_code) ";
            DataRow tpInfo = masterDaoHelper.selectOne(tpSql, params);
            if (null == tpInfo) {//生产工单不存在
                return;
            }
            if (!"y".equals(tpInfo.getString("auto_in"))) {//不需要自动产成品入库
                return;
            }
            DataTable lbList = params.getObject("lb_list", DataTable.class);
            List<String> lbs = new ArrayList<>(16);
            for (int i = 0; i < lbList.size(); i++) {
                lbs.add(lbList.get(i).getString("lb_code"));
            }
            String storeCode = "";
            if ("y".equals(tpInfo.getString("auto_in"))) {
                storeCode = tpInfo.getString("autoin_store_code");
            }
            String mesp0102 = bsPhasePrmService.getString(params.getString("org_code"),
                    moInfo.getString("phase_code"), "mesp0102", false);

            //生成产成品
            DataRow code = new DataRowImpl();
            code.setString("org_code", params.getString("org_code"));
            code.setString("dn_rule_code", "MES_MO_SIN_CODE");
            // One receipt number is drawn per call, before it is known whether any label
            // qualifies.
            String sinCode = bsService.createCode(code);//入库单号
            BigDecimal sumQty = BigDecimal.ZERO;

            for (int i = 0; i < jobLbList.size(); i++) {
                DataRow lbRow = jobLbList.get(i);

                DataRow checkRow = new DataRowImpl();
                String lbSql = "select a.*,b.heat_code,b.heat_lotno,b.wp_pass_qty,b.lb_is_out,b.scrap_type,b.isrp_tpwp \n" +
                        ",b.rp_code,b.lb_stat,b.wp_flow_stat,b.wp_flow_qty \n" +
                        "from mes_mo_lb a left join mes_mo_lb_mas b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" +
                        " and a.lb_code = b.lb_code  where a.lb_code =:lb_code and a.org_code =:org_code and a.mo_code =:mo_code";
                checkRow.setString("lb_code", lbRow.getString("lb_code"));
                checkRow.setString("org_code", params.getString("org_code"));
                checkRow.setString("mo_code", params.getString("mo_code"));

                DataRow row6 = masterDaoHelper.selectOne(lbSql, checkRow);
                // is_wp_cmp is read back after this call's updates, so any label in jobLbList
                // whose stored flag is y is counted, not only those set in this call. Example:
                // labels of qty 5 and 3 with the flag set give sumQty 8.
                if ("y".equals(row6.getString("is_wp_cmp"))) {
                    DataRow sinLb = new DataRowImpl();
                    sinLb.setObject("org_code", params.getObject("org_code"));
                    sinLb.setObject("sin_code", sinCode);
                    sinLb.setObject("lb_code", row6.getObject("lb_code"));
                    sinLb.setObject("lb_qty", row6.getObject("lb_qty"));
                    sinLb.setObject("lbtype_code", row6.getObject("lbtype_code"));
                    sinLb.setObject("lb_lpn_type", 1);
                    sinLb.setObject("sku_code", row6.getObject("sku_code"));
                    sinLb.setObject("wp_rs", row6.getObject("wp_rs"));
                    sinLb.setObject("mo_code", row6.getObject("mo_code"));
                    masterDaoHelper.insertTable("mes_mo_sin_lb", sinLb);//产成品入库条码档
                    sumQty = NumberUtils.add(sumQty, row6.getNumeric("lb_qty"));
                }
            }

            // The receipt header is written only for a positive total.
            if (NumberUtils.greater(sumQty, BigDecimal.ZERO)) {
                DataRow sinInfo = new DataRowImpl();
                sinInfo.setObject("org_code", params.getObject("org_code"));
                sinInfo.setObject("sin_code", sinCode);
                sinInfo.setObject("mo_code", params.getObject("mo_code"));
                sinInfo.setObject("sin_user", requestHelper.getUser().getUserCode());
                sinInfo.setObject("sin_date", curDate);
                sinInfo.setObject("sin_lb_qty", sumQty);
                sinInfo.setObject("ro_type_code", mesp0102);
                sinInfo.setObject("store_code", storeCode);
                sinInfo.setObject("sin_stat", 1);

                masterDaoHelper.insertTable("mes_mo_sin", sinInfo);//产成品入库单
            }
        }

        // Last pass: it runs after all label and process updates so that masRow reflects the new
        // state. It covers only labels without a source label, and only when both use_job and
        // use_job_lb are y.
        for (int i = 0; i < listTable.size(); i++) {
            DataRow lbCur = listTable.get(i);
            List<DataRow> otherGrpLbs = jobLbList.stream().filter(lb -> lbCur.getString("lb_code").equals(lb.getString("lb_code"))).collect(Collectors.toList());

            DataRow lbRow = otherGrpLbs.get(0);
            if (!lbRow.existsAndNotEmpty("src_lb_code")) { //没有来源条码
                lbCur.setString("mo_code", moInfo.getString("mo_code"));
                if ("y".equals(moInfo.getString("use_job")) && "y".equals(moInfo.getString("use_job_lb"))) {//是否工序管控产制 （y/n)并且工票是否建物料条码 （y/n)
                    lbCur.setString("org_code", params.getString("org_code"));
                    DataRow masRow = checkHelper.checkData("mes_mo_lb_mas", lbCur, 1L);
                    masMoJobCommonService.checkLbScrapUpJob(masRow);
                    masMoJobCommonService.saveLbScrapUpJob(masRow);//插入或删除工票明细条码档
                }

            }
        }

        //调用自定义接口类后置校验
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masReturnCheckAfterForApi(params));

    }
}
