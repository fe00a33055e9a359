package com.renvevex.ims.common.service.mes.wpclmanage;

import com.renvevex.ims.common.service.mes.wpmanage.MesLbScanCheckService;
import com.renvevex.ims.common.service.mes.wpmanage.MesNgRpWpScanService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.ApiComponent;
import com.renvevex.ims.fa.web.util.BaseService;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Endpoints for the rework and revoke steps. Each one reads the scan context of the current
 * behavior, changes it, and stores it back on the behavior row whose behavior_seq matches the
 * request, appending a new row when none matches.
 */
@ApiComponent
public class MesWpclApiService extends BaseService {

    @Autowired
    private MesLbScanCheckService mesLbScanCheckService;

    @Autowired
    private MesNgRpWpScanService mesNgRpWpScanService;

    /**
     * 确认复办：重置工序判定结果及条码结果
     */
    public DataRow cfmRpWpRsForRework(DataRow inParams) {
        checkParams(inParams, null);
        DataRow result = DataRowImpl.create();
        result.setObject(getBehaviorParamsKey(), inParams.getObject(getBehaviorParamsKey()));

        DataRow mesWpContext = getMesWpContextForBehaviorParam(inParams);
        // Missing labels are reported before missing step info, so a request lacking both shows
        // the label error.
        if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.getColumn("lb_code")));
        if (mesWpContext.notExistsOrIsEmpty("wp_info")) throw new BusinessException(messageHelper.get("bs.msg.2670"));

        //工序判定及最终结果置为0
        mesWpContext.setObject("wp_rs", 0);
        mesWpContext.setObject("final_rs", 0);
        mesWpContext.setObject("lbwp_ng_judge_type", 4);

        //明细条码的结果同样置为0
        DataTable lbsTable = (DataTable) mesWpContext.getObject("cur_lbs", DataTable.class);
        // Every label row is reset, so no label keeps its earlier judgement.
        for (DataRow dataRow : lbsTable.getRows()) {
            dataRow.setObject("cur_rs", 0);
            dataRow.setObject("final_rs", 0);
        }

        DataTable behaviorParam = (DataTable) inParams.getObject(getBehaviorParamsKey(), DataTable.class);
        // Only the first row with the same behavior_seq is updated. When none exists, a row is
        // appended with empty output and show_info so that later steps can read them.
        DataRowImpl dataRow = (DataRowImpl) behaviorParam.stream().filter(rowP -> rowP.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
        if (dataRow != null) {
            dataRow.setObject("meswp_context", new Params(mesWpContext));
        } else {
            dataRow = new DataRowImpl();
            dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
            dataRow.setString("input", inParams.getString("avalue"));

            DataRow output = new DataRowImpl();
            dataRow.setObject("output", new Params(output));

            DataRow showInfo = new DataRowImpl();
            dataRow.setObject("show_info", new Params(showInfo));

            dataRow.setObject("meswp_context", new Params(mesWpContext));
            behaviorParam.add(dataRow);
        }
        return result;
    }

    /**
     * 复办工序提交
     */
    public DataRow rpWpSubmit(DataRow inParams) {
        checkParams(inParams, null);
        DataRow result = DataRowImpl.create();
        result.setObject(getBehaviorParamsKey(), inParams.getObject(getBehaviorParamsKey()));

        DataRow mesWpContext = getMesWpContextForBehaviorParam(inParams);
        // The context must hold both labels and step info before anything is submitted.
        if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.getColumn("lb_code")));
        if (mesWpContext.notExistsOrIsEmpty("wp_info")) throw new BusinessException(messageHelper.get("bs.msg.2670"));

        // The remark is cleared before the submit, and both run inside checkHelper's master
        // transaction wrapper.
        checkHelper.doMasterTransactionWrapper(() -> {

            mesWpContext.setObject("lbwp_remark", null);
            mesNgRpWpScanService.submitLbForWpcl(mesWpContext);
        });

        DataTable behaviorParam = (DataTable) inParams.getObject(getBehaviorParamsKey(), DataTable.class);
        DataRowImpl dataRow = (DataRowImpl) behaviorParam.stream().filter(rowP -> rowP.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
        if (dataRow != null) {
            dataRow.setObject("meswp_context", new Params(mesWpContext));
        } else {
            dataRow = new DataRowImpl();
            dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
            dataRow.setString("input", inParams.getString("avalue"));

            DataRow output = new DataRowImpl();
            dataRow.setObject("output", new Params(output));

            DataRow showInfo = new DataRowImpl();
            dataRow.setObject("show_info", new Params(showInfo));

            dataRow.setObject("meswp_context", new Params(mesWpContext));
            behaviorParam.add(dataRow);
        }
        return result;
    }

    /**
     * 检查并确定复办后转入的下道工序
     */
    public DataRow checkRpNextWp(DataRow inParams) {
        checkParams(inParams, null);
        DataRow result = DataRowImpl.create();
        result.setObject(getBehaviorParamsKey(), inParams.getObject(getBehaviorParamsKey()));

        DataRow mesWpContext = getMesWpContextForBehaviorParam(inParams);
        // wp_info supplies wp_code, tp_seq and pre_tp_seq for the query below, so it must exist.
        if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.getColumn("lb_code")));
        if (mesWpContext.notExistsOrIsEmpty("wp_info")) throw new BusinessException(messageHelper.get("bs.msg.2670"));

        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        DataRow p = DataRowImpl.create();
        String sql = "";

        // The branch decides which route table gives the candidate next steps. wp_rs 0 (set by
        // cfmRpWpRsForRework) reads the order route's is_pre_pass = 'n' links. is_rework 'y' reads
        // the label's own route by lb_tp_id. Any other case reads the order route's is_pre_pass =
        // 'y' links.
        if (0 == mesWpContext.getInt("wp_rs")) {
            sql = "select a.wp_code, b.wp_name, 0 rw from bs_mo_tpstru a\n" +
                    " left join bs_wp b on a.org_code = b.org_code and a.wp_code = b.wp_code\n" +
                    " where a.org_code =:org_code and a.mo_code =:mo_code and a.pre_wp_code =:wp_code \n" +
                    "  and a.pre_tp_seq =:tp_seq and a.is_pre_pass = 'n'";
        } else if("y".equals(mesWpContext.getString("is_rework"))) {
            // The first part keeps every successor with tp_seq <= pre_tp_seq as rw 0. The second
            // part keeps only a successor beyond pre_tp_seq whose tp_seq is that of a collect step
            // (is_clct_wp = 'y') with pre_tp_clct_seq = pre_tp_seq. Ordering by pre_tp_seq and
            // filtering rw = 1 means it adds at most one row.
            sql = "select a.wp_code, b.wp_name, 0 rw from mes_lb_tpstru a left join bs_wp b on a.org_code = b.org_code and a.wp_code = b.wp_code \n" +
                    "where a.org_code =:org_code and a.lb_tp_id =:lb_tp_id and a.pre_wp_code =:wp_code and a.pre_tp_seq =:tp_seq and a.tp_seq <=:pre_tp_seq\n" +
                    "union all \n" +
                    "select wp_code, wp_name, rw from (\n" +
                    "select a.wp_code, b.wp_name, row_number() over (order by pre_tp_seq) rw from mes_lb_tpstru a  \n" +
                    "left join bs_wp b on a.org_code = b.org_code and a.wp_code = b.wp_code \n" +
                    "where a.org_code =:org_code and a.lb_tp_id =:lb_tp_id and a.pre_wp_code =:wp_code and a.pre_tp_seq =:tp_seq \n" +
                    "and a.tp_seq >:pre_tp_seq  and a.tp_seq = (select bmt1.tp_seq from mes_lb_tpstru bmt1 \n" +
                    "left join mes_lb_tpwp bmt2 on bmt1.org_code = bmt2.org_code and bmt1.lb_tp_id = bmt2.lb_tp_id and bmt1.wp_code = bmt2.wp_code \n" +
                    "where bmt1.org_code =:org_code and bmt1.lb_tp_id =:lb_tp_id and bmt1.pre_tp_clct_seq=:pre_tp_seq and bmt1.is_pre_pass = 'y' and bmt2.is_clct_wp = 'y'\n" +
                    ")) x where rw = 1";
            // Only the label-route query uses lb_tp_id, so it is bound in this branch alone.
            p.setObject("lb_tp_id", wpInfo.getObject("lb_tp_id"));
        } else {
            sql = "select a.wp_code, b.wp_name, 0 rw from bs_mo_tpstru a\n" +
                    " left join bs_wp b on a.org_code = b.org_code and a.wp_code = b.wp_code\n" +
                    " where a.org_code =:org_code and a.mo_code =:mo_code and a.pre_wp_code =:wp_code and a.pre_tp_seq =:tp_seq and a.tp_seq <=:pre_tp_seq and a.is_pre_pass = 'y'\n" +
                    "union all \n" +
                    "select wp_code, wp_name, rw from (\n" +
                    "select a.wp_code, b.wp_name, row_number() over (order by pre_tp_seq) rw from bs_mo_tpstru a\n" +
                    "  left join bs_wp b on a.org_code = b.org_code and a.wp_code = b.wp_code\n" +
                    " where a.org_code =:org_code and a.mo_code =:mo_code and a.pre_wp_code =:wp_code and a.pre_tp_seq =:tp_seq and a.tp_seq >:pre_tp_seq and a.tp_seq = (select bmt1.tp_seq from bs_mo_tpstru bmt1\n" +
                    " left join bs_mo_tpwp bmt2 on bmt1.org_code = bmt2.org_code and bmt1.mo_code = bmt2.mo_code and bmt1.tp_code = bmt2.tp_code and bmt1.wp_code = bmt2.wp_code\n" +
                    " where bmt1.org_code =:org_code and bmt1.mo_code =:mo_code and bmt1.pre_tp_clct_seq =:pre_tp_seq and bmt1.is_pre_pass = 'y' and bmt2.is_clct_wp = 'y')) x where rw = 1\n";
        }

        p.setObject("org_code", mesWpContext.getObject("org_code"));
        p.setObject("mo_code", mesWpContext.getObject("mo_code"));
        p.setObject("wp_code", wpInfo.getObject("wp_code"));
        p.setObject("pre_tp_seq", wpInfo.getObject("pre_tp_seq"));
        p.setObject("tp_seq", wpInfo.getObject("tp_seq"));

        DataTable dsRpNextWp = masterDaoHelper.select(sql, p);

        // No candidate stops the step. With several candidates, the scanned value must pick one.
        // With exactly one candidate and no scan, that one is taken. For example, candidates A and
        // B with an empty avalue fail, and A alone with an empty avalue sets next_tpwp_code to A.
        BusinessAssertion.isFalse(dsRpNextWp.isEmpty(), messageHelper.get("bs.msg.2678"));
        if (dsRpNextWp.size() > 1) BusinessAssertion.isFalse(inParams.notExistsOrIsEmpty("avalue"), messageHelper.get("bs.msg.2679"));
        else if (inParams.notExistsOrIsEmpty("avalue")) mesWpContext.setObject("next_tpwp_code", dsRpNextWp.get(0).getObject("wp_code"));

        // A scanned code must be one of the candidates, even when only one exists. The comparison
        // is an exact, case-sensitive string match.
        if (inParams.existsAndNotEmpty("avalue")) {
            String newWpCode = inParams.getString("avalue");
            boolean match = dsRpNextWp.stream().anyMatch(row12 -> row12.getString("wp_code").equals(newWpCode));
            BusinessAssertion.isTrue(match, messageHelper.getAsFormat("bs.msg.2680", newWpCode));
            mesWpContext.setObject("next_tpwp_code", newWpCode);
        }

        DataTable behaviorParam = (DataTable) inParams.getObject(getBehaviorParamsKey(), DataTable.class);
        DataRowImpl dataRow = (DataRowImpl) behaviorParam.stream().filter(rowP -> rowP.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
        if (dataRow != null) {
            // An existing row is expected to carry show_info. Rows appended by the methods in this
            // class always get one.
            DataRow showInfo = dataRow.getObject("show_info", DataRow.class);
            showInfo.setObject("mes_next_tpwp_code", mesWpContext.getObject("next_tpwp_code"));

            dataRow.setObject("meswp_context", new Params(mesWpContext));
        } else {
            dataRow = new DataRowImpl();
            dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
            dataRow.setString("input", inParams.getString("avalue"));

            DataRow output = new DataRowImpl();
            dataRow.setObject("output", new Params(output));

            DataRow showInfo = new DataRowImpl();
            showInfo.setObject("mes_next_tpwp_code", mesWpContext.getObject("next_tpwp_code"));
            dataRow.setObject("show_info", new Params(showInfo));

            dataRow.setObject("meswp_context", new Params(mesWpContext));
            behaviorParam.add(dataRow);
        }
        return result;
    }

    /**
     * 检查返工工艺路线，并设置返工判定
     */
    public DataRow checkRpWpRsForRpTp(DataRow inParams) {
        // The scanned value in avalue is the rework route code. It is bound as both tp_code and
        // rework_tp_code so that the lookup and the messages use the same value.
        checkParams(inParams, "rework_tp_code");
        DataRow result = DataRowImpl.create();
        result.setObject(getBehaviorParamsKey(), inParams.getObject(getBehaviorParamsKey()));

        String orgCode = inParams.getString("org_code");
        // orgCode comes from the request rather than from the scan context.
        String reworkTpCode = inParams.getString("avalue");

        DataRow mesWpContext = getMesWpContextForBehaviorParam(inParams);
        if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.getColumn("lb_code")));
        if (mesWpContext.notExistsOrIsEmpty("wp_info")) throw new BusinessException(messageHelper.get("bs.msg.2670"));

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("tp_code", reworkTpCode);
        p.setObject("rework_tp_code", reworkTpCode);

        DataRow dsRpTp = checkHelper.checkData("bs_tp", p, 0L);
        BusinessAssertion.isFalse(dsRpTp == null, checkHelper.getColumnUndefinedMsg(p, "rework_tp_code", "org_code"));
        BusinessAssertion.isFalse("n".equals(dsRpTp.getString("is_valid")), checkHelper.getColumnNotEnableMsg(p, "rework_tp_code", "org_code"));

        String sql = "select is_tf_lb,wp_code,is_bat_qc,is_rnd_wp_type,is_ngdeal_wp from bs_tpwp where org_code=:org_code and tp_code=:rework_tp_code";
        DataTable dsRpTpwp = masterDaoHelper.select(sql, p);
        if (dsRpTpwp.isEmpty()) {
            checkHelper.getColumnUndefinedMsg(p, "rework_tp_code", "org_code");
        }

        // Route steps are checked in a fixed order: transfer-label, batch QC, then is_rnd_wp_type
        // 2. The first rule that matches raises its error, naming the first matching step's
        // wp_code.
        DataRowImpl isTfLbRow = (DataRowImpl) dsRpTpwp.stream().filter(row -> "y".equals(row.getString("is_tf_lb"))).findFirst().orElse(null);
        if(isTfLbRow != null) throw new BusinessException(messageHelper.getAsFormat("bs.msg.2580", isTfLbRow.getString("wp_code")));

        DataRowImpl isBatQcRow = (DataRowImpl) dsRpTpwp.stream().filter(row -> "y".equals(row.getString("is_bat_qc"))).findFirst().orElse(null);
        if (isBatQcRow != null) throw new BusinessException(messageHelper.getAsFormat("bs.msg.2581", isBatQcRow.getString("wp_code")));

        DataRowImpl isRndWpTypeRow = (DataRowImpl) dsRpTpwp.stream().filter(row -> 2 == row.getInt("is_rnd_wp_type")).findFirst().orElse(null);
        if (isRndWpTypeRow != null) throw new BusinessException(messageHelper.getAsFormat("bs.msg.2594", isRndWpTypeRow.getString("wp_code")));

        DataRowImpl isNgdealWpRow = (DataRowImpl) dsRpTpwp.stream().filter(row -> "y".equals(row.getString("is_ngdeal_wp"))).findFirst().orElse(null);
        if(isNgdealWpRow != null && isNgdealWpRow.existsAndNotEmpty("rework_tp_code")) throw new BusinessException(messageHelper.getAsFormat("mes.msg.1872", isNgdealWpRow.getString("wp_code"), reworkTpCode));

        // wp_rs 1 keeps checkRpNextWp off the is_pre_pass = 'n' branch, and the stored
        // rework_tp_code and tpstru_info carry the chosen rework route into the later steps.
        mesWpContext.setObject("wp_rs", 1);
        mesWpContext.setObject("lbwp_ng_judge_type", 5);
        mesWpContext.setObject("tpstru_info", dsRpTp.getObject("tpstru_info"));
        mesWpContext.setObject("rework_tp_code", reworkTpCode);

        DataTable behaviorParam = (DataTable) inParams.getObject(getBehaviorParamsKey(), DataTable.class);
        DataRowImpl dataRow = (DataRowImpl) behaviorParam.stream().filter(rowP -> rowP.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
        if (dataRow != null) {
            DataRow showInfo = dataRow.getObject("show_info", DataRow.class);
            showInfo.setObject("rework_tp_code", reworkTpCode);

            dataRow.setObject("meswp_context", new Params(mesWpContext));
        } else {
            dataRow = new DataRowImpl();
            dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
            dataRow.setString("input", inParams.getString("avalue"));

            DataRow output = new DataRowImpl();
            dataRow.setObject("output", new Params(output));

            DataRow showInfo = new DataRowImpl();
            showInfo.setObject("rework_tp_code", reworkTpCode);
            dataRow.setObject("show_info", new Params(showInfo));

            dataRow.setObject("meswp_context", new Params(mesWpContext));
            behaviorParam.add(dataRow);
        }
        return result;
    }

    /**
     * 检查取消作业所扫描的工序编码
     */
    public DataRow checkWpForRevokeWp(DataRow inParams) {
        // The scanned value is read through getScanValueKey, and wp_code is passed to checkParams.
        checkParams(inParams, "wp_code");
        DataRow result = DataRowImpl.create();
        result.setObject(getBehaviorParamsKey(), inParams.getObject(getBehaviorParamsKey()));

        String orgCode = inParams.getString("org_code");
        String wpCode = inParams.getString(getScanValueKey());

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("wp_code", wpCode);

        DataRow dsWp = checkHelper.checkData("bs_wp", p, 65545L);

        // Without behavior_seq, no behavior row is touched, and the result holds only the incoming
        // table.
        if (inParams.existsAndNotEmpty("behavior_seq")) {
            DataTable behaviorParam = (DataTable) inParams.getObject(getBehaviorParamsKey(), DataTable.class);
            DataRowImpl dataRow = (DataRowImpl) behaviorParam.stream().filter(row -> row.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
            if (dataRow != null) {
                dataRow.setObject("input", inParams.getString(getScanValueKey()));

                DataRow output = dataRow.getObject("output", DataRow.class);
                output.setObject("wp_code", wpCode);
                output.setObject("wp_type", 9);

                DataRow showInfo = dataRow.getObject("show_info", DataRow.class);
                showInfo.setObject("wp_code", wpCode);
                showInfo.setObject("wp_name", dsWp.getString("wp_name"));
            } else {
                // A row created here carries output and show_info but no meswp_context, unlike the
                // other steps.
                dataRow = new DataRowImpl();
                dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
                dataRow.setString("input", wpCode);

                DataRow output = new DataRowImpl();
                output.setObject("wp_code", wpCode);
                output.setObject("wp_type", 9);

                dataRow.setObject("output", new Params(output));

                DataRow showInfo = new DataRowImpl();
                showInfo.setString("wp_code", wpCode);
                showInfo.setString("wp_name", dsWp.getString("wp_name"));
                dataRow.setObject("show_info", new Params(showInfo));
                behaviorParam.add(dataRow);
            }
            // The table is set on the result again after the update.
            result.setObject(getBehaviorParamsKey(), behaviorParam);
        }
        return result;
    }

    /**
     * 检查当前条码能否取消作业
     */
    public DataRow checkRevokeLb(DataRow inParams) {
        checkParams(inParams, null);
        DataRow result = DataRowImpl.create();
        result.setObject(getBehaviorParamsKey(), inParams.getObject(getBehaviorParamsKey()));

        DataRow mesWpContext = getMesWpContextForBehaviorParam(inParams);
        // Only labels are required here. wp_info is not checked before the revoke check.
        if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.getColumn("lb_code")));

        // The revoke check is given the context's current wp_code as the step to revoke.
        mesWpContext.setObject("revoke_wp_code", mesWpContext.getObject("wp_code"));
        // Any rejection from the check ends the call before the behavior table is changed.
        mesLbScanCheckService.checkRevokeMoWpForWpcl(mesWpContext);


        DataTable behaviorParam = (DataTable) inParams.getObject(getBehaviorParamsKey(), DataTable.class);
        DataRowImpl dataRow = (DataRowImpl) behaviorParam.stream().filter(rowP -> rowP.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
        if (dataRow != null) {
            dataRow.setObject("meswp_context", new Params(mesWpContext));
        } else {
            dataRow = new DataRowImpl();
            dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
            dataRow.setString("input", inParams.getString("avalue"));

            DataRow output = new DataRowImpl();
            dataRow.setObject("output", new Params(output));

            DataRow showInfo = new DataRowImpl();
            dataRow.setObject("show_info", new Params(showInfo));

            dataRow.setObject("meswp_context", new Params(mesWpContext));
            behaviorParam.add(dataRow);
        }
        return result;
    }
}
