package com.renvevex.ims.common.service.mes.wpclmanage;

import com.renvevex.ims.common.service.mes.wpmanage.MesAccWpScanService;
import com.renvevex.ims.common.service.mes.wpmanage.MesLbScanCommonService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.ApiComponent;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Each method handles one step of a label scan flow. It reads the work station context from the
 * behavior params, changes it, and stores it back on the entry whose behavior_seq matches the
 * request.
 */
@ApiComponent
public class MesWpclApiService extends BaseService {

    @Autowired
    private MesLbScanCommonService mesLbScanCommonService;

    @Autowired
    private MesAccWpScanService mesAccWpScanService;

    /**
     * Creates accumulation label codes for the current work station. Requires current labels,
     * wp_info and wp_info.acc_lbs. The new codes are written into the context's acc_lbs rows and
     * into show_info.
     */
    public DataRow createAccLb(DataRow inParams) {
        checkParams(inParams, null);
        DataRow result = DataRowImpl.create();
        // The result carries only the behavior-param entry taken from the input. All changes made
        // here are made on that entry's rows.
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));
        DataRow mesWpContext = this.getMesWpContextForBehaviorParam(inParams);
        if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
            throw new BusinessException(messageHelper.get("bs.msg.2675"));
        }
        if (mesWpContext.notExistsOrIsEmpty("wp_info")) {
            throw new BusinessException(messageHelper.get("bs.msg.2670"));
        }
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        if (wpInfo.notExistsOrIsEmpty("acc_lbs")) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2674", wpInfo.getString("wp_code")));
        }
        // Copies the accumulation label rows from wp_info into the context. Steps later in this
        // method and checkAccLbCmp read them from the context, not from wp_info.
        mesWpContext.setObject("acc_lbs", wpInfo.getObject("acc_lbs"));
        // 只要有一个标签模版为空，则抛提示，并阻止继续
        String sql = "select a.sub_lbtype_code,a.label_temp_code from bs_mo_lb_stdacc a\n" +
                "inner join bs_mo_tpwp b on a.org_code=b.org_code and a.mo_code=b.mo_code and a.mo_tpwp_id=b.mo_tpwp_id\n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code and b.wp_code=:wp_code";
        // The query is bound to org_code, mo_code and wp_code, taken by name from the context row.
        DataTable dsTempCode = this.masterDaoHelper.select(sql, mesWpContext);
        // If the query returns no rows, the template check is skipped and creation goes ahead.
        if (dsTempCode.isNotEmpty()) {
            boolean labelTempCode = dsTempCode.stream().anyMatch(row -> row.notExistsOrIsEmpty("label_temp_code"));
            BusinessAssertion.isFalse(labelTempCode, messageHelper.getAsFormat("mes.msg.1874", dsTempCode.get(0).getString("sub_lbtype_code")));
        }
        DataRow temp = DataRowImpl.create();
        temp.setObject("org_code", mesWpContext.getObject("org_code"));
        temp.setObject("mo_code", mesWpContext.getObject("mo_code"));
        temp.setObject("wp_code", mesWpContext.getObject("wp_code"));
        temp.setObject("acc_lbs", mesWpContext.getObject("acc_lbs", DataTable.class));
        // 自定义类型 3：创累计码
        temp.setObject("diy_type", 3);
        DataRow newAccLbs = mesAccWpScanService.lbCreate(temp);
        List<String> newAccLbList = newAccLbs.getObject("new_acc_lbs", List.class);
        DataTable accLbs = mesWpContext.getObject("acc_lbs", DataTable.class);
        // Codes are assigned by position, so the i-th new code goes to the i-th acc_lbs row. If
        // the counts differ, no row gets an acclb_code, and checkAccLbCmp then sets is_break to
        // "y".
        if (accLbs.size() == newAccLbList.size()) {
            for (int i = 0; i < accLbs.size(); i++) {
                DataRow accLbRow = accLbs.get(i);
                accLbRow.setObject("acclb_code", newAccLbList.get(i));
            }
        }
        DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
        // Matches the entry for this step by behavior_seq and assumes every entry is a
        // DataRowImpl. If none matches, a new entry is appended, so each step has exactly one
        // entry holding its context.
        DataRowImpl dataRow = (DataRowImpl) behaviorParam.stream().filter(rowP -> rowP.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
        if (dataRow != null) {
            DataRow showInfo = dataRow.getObject("show_info", DataRow.class);
            // The codes shown are joined with "、", so the codes A1 and A2 are displayed as
            // "A1、A2".
            showInfo.setObject("acclb_code", String.join("、", newAccLbList));
            dataRow.setObject("meswp_context", new Params(mesWpContext));
        } else {
            // No entry exists for this behavior_seq, so one is built with the scanned value as
            // input and an empty output.
            dataRow = new DataRowImpl();
            dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
            dataRow.setString("input", inParams.getString("avalue"));
            DataRow output = new DataRowImpl();
            dataRow.setObject("output", new Params(output));
            DataRow showInfo = new DataRowImpl();
            showInfo.setObject("acclb_code", String.join("、", newAccLbList));
            dataRow.setObject("show_info", new Params(showInfo));
            dataRow.setObject("meswp_context", new Params(mesWpContext));
            behaviorParam.add(dataRow);
        }
        return result;
    }

    /**
     * Checks that every accumulation label row in the context has a code, and sets the step's
     * break flags to match.
     */
    public DataRow checkAccLbCmp(DataRow inParams) {
        checkParams(inParams, null);
        DataRow result = DataRowImpl.create();
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));
        DataRow mesWpContext = this.getMesWpContextForBehaviorParam(inParams);
        if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
            throw new BusinessException(messageHelper.get("bs.msg.2675"));
        }
        if (mesWpContext.notExistsOrIsEmpty("wp_info")) {
            throw new BusinessException(messageHelper.get("bs.msg.2681"));
        }
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        if (wpInfo.notExistsOrIsEmpty("acc_lbs")) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2674", wpInfo.getString("wp_code")));
        }
        // Checks the context copy made by createAccLb, not the copy in wp_info.
        if (mesWpContext.notExistsOrIsEmpty("acc_lbs")) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.getColumn("acclb_code")));
        }
        DataTable accLbs = mesWpContext.getObject("acc_lbs", DataTable.class);
        // This is true if any row still lacks an acclb_code. It drives is_break: "y" stops the
        // flow, while "n" together with jump_next "y" lets it move on.
        boolean match = accLbs.stream().anyMatch(row -> row.notExistsOrIsEmpty("acclb_code"));
        // The break flags are only written when the request carries a behavior_seq. The context is
        // still stored afterwards in either case.
        if (inParams.existsAndNotEmpty("behavior_seq")) {
            DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
            DataRowImpl dataRow = (DataRowImpl) behaviorParam.stream().filter(row -> row.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
            if (dataRow != null) {
                if (match) {
                    dataRow.setObject("is_break", "y");
                } else {
                    dataRow.setObject("is_break", "n");
                    dataRow.setObject("jump_next", "y");
                }
            } else {
                dataRow = new DataRowImpl();
                dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
                dataRow.setString("input", inParams.getString("avalue"));
                DataRow output = new DataRowImpl();
                output.setObject("acclb_code", inParams.getString("avalue"));
                dataRow.setObject("output", new Params(output));
                DataRow showInfo = new DataRowImpl();
                showInfo.setObject("acclb_code", inParams.getString("avalue"));
                dataRow.setObject("show_info", new Params(showInfo));
                if (match) {
                    dataRow.setObject("is_break", "y");
                } else {
                    dataRow.setObject("is_break", "n");
                    dataRow.setObject("jump_next", "y");
                }
                behaviorParam.add(dataRow);
            }
        }
        // When behavior_seq was given, this finds the entry that was just added or flagged above,
        // so the context is attached to it rather than a second entry being appended.
        DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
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
     * Marks the start of label in/out scanning and sets the initial results on the context and on
     * each label.
     */
    public DataRow startInOutScan(DataRow inParams) {
        checkParams(inParams, "lb_code");
        DataRow result = DataRowImpl.create();
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));
        DataRow mesWpContext = this.getMesWpContextForBehaviorParam(inParams);
        mesWpContext.setObject("is_start_lbwp", "y");
        mesWpContext.setObject("wp_rs", 99);
        mesWpContext.setObject("final_rs", 99);
        mesWpContext.setObject("wp_type", 6);
        DataTable lbsTable = mesWpContext.getObject("cur_lbs", DataTable.class);
        // Every current label, and every label in its grp_other_lbs, starts with cur_rs 1 and
        // final_rs 99.
        for (DataRow dataRow : lbsTable.getRows()) {
            dataRow.setObject("cur_rs", 1);
            dataRow.setObject("final_rs", 99);
            if (dataRow.exists("grp_other_lbs")) {
                DataTable grpOtherLbs = dataRow.getObject("grp_other_lbs", DataTable.class);
                for (DataRow otherLbsRow : grpOtherLbs.getRows()) {
                    otherLbsRow.setObject("cur_rs", 1);
                    otherLbsRow.setObject("final_rs", 99);
                }
            }
        }
        DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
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
     * Validates a scanned label code against the labels already collected in the context.
     */
    public DataRow checkInOutScan(DataRow inParams) {
        checkParams(inParams, "lb_code");
        DataRow result = DataRowImpl.create();
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));
        String lbCode = inParams.getString(getScanValueKey());
        DataRow mesWpContext = this.getMesWpContextForBehaviorParam(inParams);
        if (mesWpContext.existsAndNotEmpty("cur_lbs")) {
            DataTable curLbs = mesWpContext.getObject("cur_lbs", DataTable.class);
            // A scanned code that is already among the current labels is rejected as a duplicate.
            // If there are no current labels, any code passes.
            boolean lbCodeBool = curLbs.stream().anyMatch(row -> row.getString("lb_code").equals(lbCode));
            if (lbCodeBool) {
                String mess = messageHelper.getColumn("lb_code") + messageHelper.get("common.colon") + lbCode;
                throw new BusinessException(messageHelper.getAsFormat("common.record.multi.column.exists", mess));
            }
        }
        // This only validates the scan. The context is neither changed nor written back.
        return result;
    }

    /**
     * Marks the end of label in/out scanning.
     */
    public DataRow endInOutScan(DataRow inParams) {
        checkParams(inParams, "lb_code");
        DataRow result = DataRowImpl.create();
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));
        DataRow mesWpContext = this.getMesWpContextForBehaviorParam(inParams);
        mesWpContext.setObject("is_end_lbwp", "y");
        // 工作中心业务类型 6：标签进出站
        mesWpContext.setObject("wp_type", 6);
        DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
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
     * Loads the station records for the current label into the context. Requires current labels
     * and wp_info.
     */
    public DataRow getLbWpQcs(DataRow inParams) {
        checkParams(inParams, null);
        DataRow result = DataRowImpl.create();
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));
        DataRow mesWpContext = this.getMesWpContextForBehaviorParam(inParams);
        if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.getColumn("lb_code")));
        }
        if (mesWpContext.notExistsOrIsEmpty("wp_info")) {
            throw new BusinessException(messageHelper.get("bs.msg.2670"));
        }
        DataRow lbInfo = mesWpContext.getObject("lb_info", DataRow.class);
        DataTable dsLbwpQcs = new DataTable();
        // Rework reads the records linked to the label info. Otherwise the records are read by
        // work order info and label code.
        if (mesWpContext.existsAndNotEmpty("is_rework") && "y".equals(mesWpContext.getString("is_rework"))) {
            //是返工则取返工记录
            dsLbwpQcs = mesLbScanCommonService.selectReworkLbwpRp(lbInfo);
        } else {
            DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
            dsLbwpQcs = mesLbScanCommonService.selectLbwpRp(moInfo, lbInfo.getString("lb_code"));
        }
        // The records are kept in the context under lbwp_qcs for later steps.
        mesWpContext.setObject("lbwp_qcs", dsLbwpQcs);
        DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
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
     * Confirms the result as repair. Requires current labels and wp_info.
     */
    public DataRow cfmRpWpRsForRepair(DataRow inParams) {
        checkParams(inParams, null);
        DataRow result = DataRowImpl.create();
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));
        DataRow mesWpContext = this.getMesWpContextForBehaviorParam(inParams);
        if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.getColumn("lb_code")));
        }
        if (mesWpContext.notExistsOrIsEmpty("wp_info")) {
            throw new BusinessException(messageHelper.get("bs.msg.2670"));
        }
        // Repair sets wp_rs to 1 with judge type 1.
        mesWpContext.setObject("wp_rs", 1);
        mesWpContext.setObject("lbwp_ng_judge_type", 1);
        DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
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
     * Confirms the result as misjudgment. Requires current labels and wp_info.
     */
    public DataRow cfmRpWpRsForMisjudgment(DataRow inParams) {
        checkParams(inParams, null);
        DataRow result = DataRowImpl.create();
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));
        DataRow mesWpContext = this.getMesWpContextForBehaviorParam(inParams);
        if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.getColumn("lb_code")));
        }
        if (mesWpContext.notExistsOrIsEmpty("wp_info")) {
            throw new BusinessException(messageHelper.get("bs.msg.2670"));
        }
        // Misjudgment keeps wp_rs at 1 and differs from repair only in judge type 2.
        mesWpContext.setObject("wp_rs", 1);
        mesWpContext.setObject("lbwp_ng_judge_type", 2);
        DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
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
     * Confirms the result as scrap and zeroes the results of the current labels.
     */
    public DataRow cfmRpWpRsForScrap(DataRow inParams) {
        checkParams(inParams, null);
        DataRow result = DataRowImpl.create();
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));
        DataRow mesWpContext = this.getMesWpContextForBehaviorParam(inParams);
        if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.getColumn("lb_code")));
        }
        if (mesWpContext.notExistsOrIsEmpty("wp_info")) {
            throw new BusinessException(messageHelper.get("bs.msg.2670"));
        }
        // Scrap sets the step result and the final result to 0, and the judge type to 3.
        mesWpContext.setObject("wp_rs", 0);
        mesWpContext.setObject("final_rs", 0);
        mesWpContext.setObject("lbwp_ng_judge_type", 3);
        DataTable lbsTable = mesWpContext.getObject("cur_lbs", DataTable.class);
        // 当前标签的本次结果与最终结果均置为 0
        for (DataRow dataRow : lbsTable.getRows()) {
            dataRow.setObject("cur_rs", 0);
            dataRow.setObject("final_rs", 0);
        }
        DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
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
