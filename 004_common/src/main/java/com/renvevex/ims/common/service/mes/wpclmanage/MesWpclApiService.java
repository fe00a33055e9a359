package com.renvevex.ims.common.service.mes.wpclmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.wpclmanage.BsWpclCommonService;
import com.renvevex.ims.common.service.mes.prodmanage.MesInvestNoMtrlLocService;
import com.renvevex.ims.common.service.mes.prodmanage.MesInvestService;
import com.renvevex.ims.common.service.mes.wpmanage.MesAccWpScanService;
import com.renvevex.ims.common.service.mes.wpmanage.MesLbScanCheckService;
import com.renvevex.ims.common.service.mes.wpmanage.MesLbScanCommonService;
import com.renvevex.ims.common.service.mes.wpmanage.MesLbScanRpCheckService;
import com.renvevex.ims.common.service.mes.wpmanage.MesLbScanSubmitService;
import com.renvevex.ims.common.service.mes.wpmanage.MesNgRpWpScanService;
import com.renvevex.ims.common.service.mes.wpmanage.MesPackWpScanService;
import com.renvevex.ims.common.service.mes.wpmanage.MesQcWpScanService;
import com.renvevex.ims.common.service.mes.wpmanage.MesRevokeWpScanService;
import com.renvevex.ims.common.service.mes.wpmanage.MesWpInvestService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.annotation.ApiComponent;
import com.renvevex.ims.fa.web.util.BaseService;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Scan-behaviour checks that validate a scanned MO against the route step in the behaviour
 * parameters and record the MO back into that table. The four variants share the same shape and
 * differ only in which bs_mo_tpwp flags they accept.
 */
@ApiComponent
public class MesWpclApiService extends BaseService {

    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private MesLbScanCheckService mesLbScanCheckService;
    @Autowired
    private MesLbScanRpCheckService mesLbScanRpCheckService;
    @Autowired
    private MesLbScanSubmitService mesLbScanSubmitService;
    @Autowired
    private MesLbScanCommonService mesLbScanCommonService;
    @Autowired
    private MesQcWpScanService mesQcWpScanService;
    @Autowired
    private BsWpclCommonService bsWpclCommonService;
    @Autowired
    private MesAccWpScanService mesAccWpScanService;
    @Autowired
    private MesPackWpScanService mesPackWpScanService;
    @Autowired
    private MesNgRpWpScanService mesNgRpWpScanService;
    @Autowired
    private MesRevokeWpScanService mesRevokeWpScanService;
    @Autowired
    protected BsPhasePrmService bsPhasePrmService;
    @Autowired
    private MesAccWpScanService mesAccWpScanservice;
    @Autowired
    private MesWpInvestService mesWpInvestService;
    @Autowired
    private MesInvestService mesInvestService;
    @Autowired
    private MesInvestNoMtrlLocService mesInvestNoMtrlLocService;

    /**
     * Key under which the scanned value arrives in the input.
     */
    private String getScanValueKey(){
        return bsWpclCommonService.getScanValueKey();
    }
    /**
     * Key of the behaviour parameter table, copied from input to result unchanged unless a
     * behavior_seq is given.
     */
    private String getBehaviorParamsKey(){
        return bsWpclCommonService.getBehaviorParamsKey();
    }

    /**
     * Checks a scanned MO for an ordinary collection step. The step must be a collection work
     * process, must not be NG-deal, transfer-label or batch-QC, and lbwp_dpart_type must not be 1.
     */
    public DataRow checkMoForCurrentWp(DataRow inParams) {
        this.checkParams(inParams, "mo_code");
        DataRow result = DataRowImpl.create();
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));
        String orgCode = inParams.getString("org_code");
        // The MO code is read from the scan value key, not from a mo_code entry. checkMoStat and
        // every write below use this value.
        String moCode = inParams.getString(this.getScanValueKey());

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        this.checkMoStat(p);
        //这里如果传过来的有工序参数，那么就要检查工单有没有该工序
        String wpCode = "";
        DataTable behaviorParam = (DataTable) inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
        // Only the first row whose output has a non-empty wp_code counts, and later rows are
        // ignored. Every row must carry an output entry, because it is used without a null check.
        // If no row has a wp_code, the route checks below are skipped.
        for (DataRow dataRow : behaviorParam.getRows()) {
            DataRow output = (DataRow) dataRow.getObject("output", DataRow.class);
            boolean containsKey = output.existsAndNotEmpty("wp_code");
            if (containsKey) {
                wpCode = output.getString("wp_code");
                break;
            }
        }

        if (StringUtils.isNotEmpty(wpCode)) {
            String sql = "select mo_tpwp_id,wp_code,is_clct_wp,is_tf_lb,is_ngdeal_wp,is_bat_qc,lbwp_dpart_type\n" +
                    "from bs_mo_tpwp \n" +
                    "where org_code=:org_code and mo_code=:mo_code and wp_code=:wp_code";
            DataRow tpwpP = DataRowImpl.create();
            tpwpP.setObject("org_code", orgCode);
            tpwpP.setObject("mo_code", moCode);
            tpwpP.setObject("wp_code", wpCode);
            DataRow dsMoTpwp = masterDaoHelper.selectOne(sql, tpwpP);
            // This must stay ahead of the flag checks, which dereference dsMoTpwp and rely on this
            // assertion stopping the method when the MO has no route row for wpCode.
            BusinessAssertion.isFalse(dsMoTpwp == null, messageHelper.getAsFormat("bs.msg.2660", moCode, wpCode));
            // Flags are compared with the literals "n" or "y", so a null or any other value in a
            // flag passes that check.
            BusinessAssertion.isFalse("n".equals(dsMoTpwp.getString("is_clct_wp")), messageHelper.getAsFormat("bs.msg.2661", moCode, wpCode));
            BusinessAssertion.isFalse("y".equals(dsMoTpwp.getString("is_ngdeal_wp")), messageHelper.getAsFormat("bs.msg.2662", moCode, wpCode));
            BusinessAssertion.isFalse("y".equals(dsMoTpwp.getString("is_tf_lb")), messageHelper.getAsFormat("bs.msg.2663", moCode, wpCode));
            BusinessAssertion.isFalse("y".equals(dsMoTpwp.getString("is_bat_qc")), messageHelper.getAsFormat("bs.msg.2664", moCode, wpCode));
            BusinessAssertion.isFalse(1 == dsMoTpwp.getInt("lbwp_dpart_type"), checkHelper.getColumnStatNotOptMsg(dsMoTpwp, "wp_code", "lbwp_dpart_type"));
        }


        // Without behavior_seq, the table is returned as received and no mo_code is recorded in
        // it.
        if (inParams.existsAndNotEmpty("behavior_seq")) {
            // The row is matched on behavior_seq. When no row matches, a new row with the same
            // input, output and show_info shape is appended.
            DataRowImpl dataRow = (DataRowImpl) behaviorParam.stream()
                    .filter(e -> e.getLong("behavior_seq") == inParams.getLong("behavior_seq"))
                    .findFirst().orElse(null);
            if(dataRow!=null){
                // moCode is this same scan value, so existing and new rows end up with the same
                // input.
                dataRow.setObject("input", inParams.getString(this.getScanValueKey()));
                DataRow output = (DataRow) dataRow.getObject("output", DataRow.class);
                output.setObject("mo_code", moCode);
                // Only the current-work-process variant marks the scanned row with enable_wrule y.
                output.setObject("enable_wrule", "y");

                DataRow showInfo = (DataRow) dataRow.getObject("show_info", DataRow.class);
                showInfo.setObject("mo_code", moCode);
            }else {
                dataRow = new DataRowImpl();
                dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
                dataRow.setObject("input", moCode);
                DataRow output = new DataRowImpl();
                output.setString("mo_code", moCode);
                output.setObject("enable_wrule", "y");
                dataRow.setObject("output", new Params(output));
                DataRow showInfo = new DataRowImpl();
                showInfo.setString("mo_code", moCode);
                dataRow.setObject("show_info", new Params(showInfo));

                behaviorParam.add(dataRow);
            }

            // The table is stored again so that result holds the row edited or appended above,
            // even if getObject returned a converted copy.
            result.setObject(this.getBehaviorParamsKey(), behaviorParam);
        }

        // This receives result only after the scanned MO has been merged into the behaviour table.
        this.checkMoWpWu(orgCode, result);
        return result;
    }

    /**
     * Checks a scanned MO for a transfer-label step. It is the same as the ordinary check except
     * that is_tf_lb must not be n. It also records the product's is_lb_mp flag with the MO.
     */
    public DataRow checkMoForTfWp(DataRow inParams) {
        this.checkParams(inParams, "mo_code");
        DataRow result = DataRowImpl.create();
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));
        String orgCode = inParams.getString("org_code");
        String moCode = inParams.getString(this.getScanValueKey());

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        this.checkMoStat(p);

        //这里如果传过来的有工序参数，那么就要检查工单有没有该工序
        String wpCode = "";
        DataTable behaviorParam = (DataTable)inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
        for (DataRow dataRow : behaviorParam.getRows()) {
            DataRow output = (DataRow) dataRow.getObject("output", DataRow.class);
            boolean containsKey = output.existsAndNotEmpty("wp_code");
            if (containsKey) {
                wpCode = output.getString("wp_code");
                break;
            }
        }

        if (StringUtils.isNotEmpty(wpCode)) {
            String sql = "select mo_tpwp_id,wp_code,is_clct_wp,is_tf_lb,is_ngdeal_wp,is_bat_qc,lbwp_dpart_type\n" +
                    "from bs_mo_tpwp \n" +
                    "where org_code=:org_code and mo_code=:mo_code and wp_code=:wp_code";
            DataRow tpwpP = DataRowImpl.create();
            tpwpP.setObject("org_code", orgCode);
            tpwpP.setObject("mo_code", moCode);
            tpwpP.setObject("wp_code", wpCode);
            DataRow dsMoTpwp = masterDaoHelper.selectOne(sql, tpwpP);
            BusinessAssertion.isFalse(dsMoTpwp == null, messageHelper.getAsFormat("bs.msg.2660", moCode, wpCode));
            BusinessAssertion.isFalse("n".equals(dsMoTpwp.getString("is_clct_wp")), messageHelper.getAsFormat("bs.msg.2661", moCode, wpCode));
            BusinessAssertion.isFalse("y".equals(dsMoTpwp.getString("is_ngdeal_wp")), messageHelper.getAsFormat("bs.msg.2662", moCode, wpCode));
            // The transfer variant inverts the is_tf_lb rule: only an explicit n is refused,
            // reported with bs.msg.2665 instead of bs.msg.2663.
            BusinessAssertion.isFalse("n".equals(dsMoTpwp.getString("is_tf_lb")), messageHelper.getAsFormat("bs.msg.2665", moCode, wpCode));
            BusinessAssertion.isFalse("y".equals(dsMoTpwp.getString("is_bat_qc")), messageHelper.getAsFormat("bs.msg.2664", moCode, wpCode));
            BusinessAssertion.isFalse(1 == dsMoTpwp.getInt("lbwp_dpart_type"), checkHelper.getColumnStatNotOptMsg(dsMoTpwp, "wp_code", "lbwp_dpart_type"));
        }

        // Read from the product of the MO, not from the route step, so this runs whether or not a
        // wp_code was found.
        String sql = "select b.is_lb_mp\n" +
                "from bs_mo a left join vi_bs_prod b on a.org_code=b.org_code and a.prod_code=b.prod_code\n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code";
        DataRow dsMoProd = masterDaoHelper.selectOne(sql, p);
        // This defaults to n only when no bs_mo row is found. Because of the left join, an MO
        // without a matching product still returns a row whose is_lb_mp is empty, and that empty
        // value is what gets stored.
        String isLbMp = "n";
        if(dsMoProd!=null){
            isLbMp=dsMoProd.getString("is_lb_mp");
        }

        if (inParams.existsAndNotEmpty("behavior_seq")) {
            DataRowImpl dataRow = (DataRowImpl) behaviorParam.stream()
                    .filter(e -> e.getLong("behavior_seq") == inParams.getLong("behavior_seq"))
                    .findFirst().orElse(null);
            if(dataRow!=null){
                dataRow.setObject("input", inParams.getString(this.getScanValueKey()));
                DataRow output = (DataRow) dataRow.getObject("output", DataRow.class);
                output.setObject("mo_code", moCode);
                // The transfer variant stores is_lb_mp on the scanned row instead of enable_wrule.
                output.setObject("is_lb_mp", isLbMp);

                DataRow showInfo = (DataRow) dataRow.getObject("show_info", DataRow.class);
                showInfo.setObject("mo_code", moCode);
            }else {
                dataRow = new DataRowImpl();
                dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
                dataRow.setObject("input", moCode);
                DataRow output = new DataRowImpl();
                output.setString("mo_code", moCode);
                output.setObject("is_lb_mp", isLbMp);
                dataRow.setObject("output", new Params(output));
                DataRow showInfo = new DataRowImpl();
                showInfo.setString("mo_code", moCode);
                dataRow.setObject("show_info", new Params(showInfo));

                behaviorParam.add(dataRow);
            }

            result.setObject(this.getBehaviorParamsKey(), behaviorParam);
        }

        this.checkMoWpWu(orgCode, result);
        return result;
    }

    /**
     * Checks a scanned MO for a repair step. The step must be an NG-deal work process, and the
     * other route rules match the ordinary check.
     */
    public DataRow checkMoForRpWp(DataRow inParams) {
        this.checkParams(inParams, "mo_code");
        DataRow result = DataRowImpl.create();
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));
        String orgCode = inParams.getString("org_code");
        String moCode = inParams.getString(this.getScanValueKey());

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        this.checkMoStat(p);
        //这里如果传过来的有工序参数，那么就要检查工单有没有该工序
        String wpCode = "";
        DataTable behaviorParam = (DataTable) inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
        for (DataRow dataRow : behaviorParam.getRows()) {
            DataRow output = (DataRow) dataRow.getObject("output", DataRow.class);
            boolean containsKey = output.existsAndNotEmpty("wp_code");
            if (containsKey) {
                wpCode = output.getString("wp_code");
                break;
            }
        }

        if (StringUtils.isNotEmpty(wpCode)) {
            String sql = "select mo_tpwp_id,wp_code,is_clct_wp,is_tf_lb,is_ngdeal_wp,is_bat_qc,lbwp_dpart_type\n" +
                    "from bs_mo_tpwp \n" +
                    "where org_code=:org_code and mo_code=:mo_code and wp_code=:wp_code";
            DataRow tpwpP = DataRowImpl.create();
            tpwpP.setObject("org_code", orgCode);
            tpwpP.setObject("mo_code", moCode);
            tpwpP.setObject("wp_code", wpCode);
            DataRow dsMoTpwp = masterDaoHelper.selectOne(sql, tpwpP);
            BusinessAssertion.isFalse(dsMoTpwp == null, messageHelper.getAsFormat("bs.msg.2660", moCode, wpCode));
            BusinessAssertion.isFalse("n".equals(dsMoTpwp.getString("is_clct_wp")), messageHelper.getAsFormat("bs.msg.2661", moCode, wpCode));
            // The repair variant inverts the NG rule: the work process must be an NG-deal step, so
            // only an explicit n is refused.
            BusinessAssertion.isFalse("n".equals(dsMoTpwp.getString("is_ngdeal_wp")), messageHelper.getAsFormat("bs.msg.2666", moCode, wpCode));
            BusinessAssertion.isFalse("y".equals(dsMoTpwp.getString("is_tf_lb")), messageHelper.getAsFormat("bs.msg.2663", moCode, wpCode));
            BusinessAssertion.isFalse("y".equals(dsMoTpwp.getString("is_bat_qc")), messageHelper.getAsFormat("bs.msg.2664", moCode, wpCode));
            BusinessAssertion.isFalse(1 == dsMoTpwp.getInt("lbwp_dpart_type"), checkHelper.getColumnStatNotOptMsg(dsMoTpwp, "wp_code", "lbwp_dpart_type"));
        }

        if (inParams.existsAndNotEmpty("behavior_seq")) {
            DataRowImpl dataRow = (DataRowImpl) behaviorParam.stream()
                    .filter(e -> e.getLong("behavior_seq") == inParams.getLong("behavior_seq"))
                    .findFirst().orElse(null);
            if(dataRow!=null){
                dataRow.setObject("input", inParams.getString(this.getScanValueKey()));
                DataRow output = (DataRow) dataRow.getObject("output", DataRow.class);
                output.setObject("mo_code", moCode);

                DataRow showInfo = (DataRow) dataRow.getObject("show_info", DataRow.class);
                showInfo.setObject("mo_code", moCode);
            }else {
                dataRow = new DataRowImpl();
                dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
                dataRow.setObject("input", moCode);
                DataRow output = new DataRowImpl();
                output.setString("mo_code", moCode);
                dataRow.setObject("output", new Params(output));
                DataRow showInfo = new DataRowImpl();
                showInfo.setString("mo_code", moCode);
                dataRow.setObject("show_info", new Params(showInfo));

                behaviorParam.add(dataRow);
            }

            result.setObject(this.getBehaviorParamsKey(), behaviorParam);
        }

        // The repair variant returns without calling checkMoWpWu.
        return result;
    }

    /**
     * Checks a scanned MO for a step whose lbwp_dpart_type is 1. The NG-deal, transfer-label and
     * batch-QC flags are rejected as in the ordinary check.
     */
    public DataRow checkMoForInOutWp(DataRow inParams) {
        this.checkParams(inParams, "mo_code");
        DataRow result = DataRowImpl.create();
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));
        String orgCode = inParams.getString("org_code");
        String moCode = inParams.getString(this.getScanValueKey());

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        this.checkMoStat(p);
        //这里如果传过来的有工序参数，那么就要检查工单有没有该工序
        String wpCode = "";
        DataTable behaviorParam = (DataTable) inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
        for (DataRow dataRow : behaviorParam.getRows()) {
            DataRow output = (DataRow) dataRow.getObject("output", DataRow.class);
            boolean containsKey = output.existsAndNotEmpty("wp_code");
            if (containsKey) {
                wpCode = output.getString("wp_code");
                break;
            }
        }

        if (StringUtils.isNotEmpty(wpCode)) {
            String sql = "select mo_tpwp_id,wp_code,is_clct_wp,is_tf_lb,is_ngdeal_wp,is_bat_qc,lbwp_dpart_type\n" +
                    "from bs_mo_tpwp \n" +
                    "where org_code=:org_code and mo_code=:mo_code and wp_code=:wp_code";
            DataRow tpwpP = DataRowImpl.create();
            tpwpP.setObject("org_code", orgCode);
            tpwpP.setObject("mo_code", moCode);
            tpwpP.setObject("wp_code", wpCode);
            DataRow dsMoTpwp = masterDaoHelper.selectOne(sql, tpwpP);
            BusinessAssertion.isFalse(dsMoTpwp == null, messageHelper.getAsFormat("bs.msg.2660", moCode, wpCode));
            BusinessAssertion.isFalse("n".equals(dsMoTpwp.getString("is_clct_wp")), messageHelper.getAsFormat("bs.msg.2661", moCode, wpCode));
            BusinessAssertion.isFalse("y".equals(dsMoTpwp.getString("is_ngdeal_wp")), messageHelper.getAsFormat("bs.msg.2666", moCode, wpCode));
            BusinessAssertion.isFalse("y".equals(dsMoTpwp.getString("is_tf_lb")), messageHelper.getAsFormat("bs.msg.2663", moCode, wpCode));
            BusinessAssertion.isFalse("y".equals(dsMoTpwp.getString("is_bat_qc")), messageHelper.getAsFormat("bs.msg.2664", moCode, wpCode));
            // Unlike the other three variants, this one requires lbwp_dpart_type to be 1; the
            // others all reject 1.
            BusinessAssertion.isTrue(1 == dsMoTpwp.getInt("lbwp_dpart_type"), checkHelper.getColumnStatNotOptMsg(dsMoTpwp, "wp_code", "lbwp_dpart_type"));
        }

        if (inParams.existsAndNotEmpty("behavior_seq")) {
            DataRowImpl dataRow = (DataRowImpl) behaviorParam.stream()
                    .filter(e -> e.getLong("behavior_seq") == inParams.getLong("behavior_seq"))
                    .findFirst().orElse(null);
            if(dataRow!=null){
                dataRow.setObject("input", inParams.getString(this.getScanValueKey()));
                DataRow output = (DataRow) dataRow.getObject("output", DataRow.class);
                output.setObject("mo_code", moCode);

                DataRow showInfo = (DataRow) dataRow.getObject("show_info", DataRow.class);
                showInfo.setObject("mo_code", moCode);
            }else {
                dataRow = new DataRowImpl();
                dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
                dataRow.setObject("input", moCode);
                DataRow output = new DataRowImpl();
                output.setString("mo_code", moCode);
                dataRow.setObject("output", new Params(output));
                DataRow showInfo = new DataRowImpl();
                showInfo.setString("mo_code", moCode);
                dataRow.setObject("show_info", new Params(showInfo));

                behaviorParam.add(dataRow);
            }

            result.setObject(this.getBehaviorParamsKey(), behaviorParam);
        }

        this.checkMoWpWu(orgCode, result);

        return result;
    }

}
