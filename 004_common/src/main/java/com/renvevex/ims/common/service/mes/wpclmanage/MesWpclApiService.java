/*
 * Runs the scan-driven work-station steps. Each public method validates one scanned value, such as
 * a work order, station, unit, NG item, label, pallet, board or rework route. It then records the
 * outcome in the behavior-params table, which holds one row per step keyed by behavior_seq with
 * input, output, show_info and, later, meswp_context. Scan steps write output fields, and the
 * label step builds a context holding cur_lbs, mo_info and lb_info. Later steps reload that
 * context through getMesWpContextForBehaviorParam and throw when its keys are missing, so steps
 * must run in that order. Database writes go through checkHelper.doMasterTransactionWrapper around
 * the injected scan services.
 */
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
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import java.math.BigDecimal;
import java.util.List;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The public methods take the request row and return a row. Except getLocBehaviorForProd and
 * getLocBehaviorForMo, which return only behavior_code, they carry back the behavior-params table
 * under getBehaviorParamsKey, with the current step's row updated or appended.
 */
@ApiComponent
public class MesWpclApiService extends BaseService {

    /**
     * Turns a column value into its display name. cfmWpRs uses it for the wp_rs text it puts in
     * show_info.
     */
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
    /**
     * Supplies the two request keys, the scan value key and the behavior-params key, that each
     * step reads through the private getters below.
     */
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
    /**
     * Reads phase parameters. mesp0125 decides whether a repeated board scan is rejected in
     * checkAccLb. mesp0112 makes accLbCheck offer a single slot or all free slots.
     */
    @Autowired
    protected BsPhasePrmService bsPhasePrmService;
    /**
     * accLbCheck calls checkBsMoLbStdacc through this reference. lbCreate and the service-side
     * accLbCheck are called through mesAccWpScanService.
     */
    @Autowired
    private MesAccWpScanService mesAccWpScanservice;
    /**
     * Used by moWpProduction when mo_info has cal_res_type 2, for the per-station production check
     * and save.
     */
    @Autowired
    private MesWpInvestService mesWpInvestService;
    /**
     * Used by moWpProduction when cal_res_type is not 2 and include_pos is 1.
     */
    @Autowired
    private MesInvestService mesInvestService;
    /**
     * Used by moWpProduction when cal_res_type is not 2 and include_pos is not 1.
     */
    @Autowired
    private MesInvestNoMtrlLocService mesInvestNoMtrlLocService;

    /**
     * Key under which the request carries the scanned value. Most checks read the scan through it,
     * and checkParams tests it for presence. Several later methods read "avalue" by its literal
     * name instead.
     */
    private String getScanValueKey(){
        return bsWpclCommonService.getScanValueKey();
    }
    /**
     * Key of the behavior-params table in both the request and the returned row.
     * getMesWpContextForBehaviorParam, checkMoWpWu and getWpWu read that table through it.
     */
    private String getBehaviorParamsKey(){
        return bsWpclCommonService.getBehaviorParamsKey();
    }

    /**
     * Checks a scanned work order for an ordinary current-station step. The order must pass
     * checkMoStat. If an earlier step already fixed a station, that station's route entry must be
     * a collecting, non-transfer, non-NG-deal, non-batch-QC step whose lbwp_dpart_type is not 1.
     * On success the step output gets mo_code and enable_wrule 'y', and checkMoWpWu compares the
     * scanned unit with the order's schedule.
     */
    public DataRow checkMoForCurrentWp(DataRow inParams) {
        // Requires org_code, loc_code, behavior_code, behavior_seq, the params table and a
        // non-empty scan value. A missing scan fails with a message naming mo_code.
        this.checkParams(inParams, "mo_code");
        DataRow result = DataRowImpl.create();
        // The result starts out carrying the caller's params table. The step row is later edited
        // in the table read from inParams and then re-set on the result.
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));
        String orgCode = inParams.getString("org_code");
        // The order code is the scanned value itself, not an mo_code field of the request.
        String moCode = inParams.getString(this.getScanValueKey());

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        // Fails before any route check when the order's state forbids scanning. checkMoStat
        // handles the phase-type-2 transfer exception.
        this.checkMoStat(p);
        //这里如果传过来的有工序参数，那么就要检查工单有没有该工序
        String wpCode = "";
        DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
        // Takes the station from the first step row whose output has a non-empty wp_code and stops
        // there. With rows {wp_code W1} then {wp_code W2}, the route check uses W1.
        for (DataRow dataRow : behaviorParam.getRows()) {
            DataRow output = dataRow.getObject("output", DataRow.class);
            boolean containsKey = output.existsAndNotEmpty("wp_code");
            if (containsKey) {
                wpCode = output.getString("wp_code");
                break;
            }
        }

        // An empty wpCode means no earlier step supplied a station. The route checks are then
        // skipped and only the order state is enforced.
        if (StringUtils.isNotEmpty(wpCode)) {
            String sql = "select mo_tpwp_id,wp_code,is_clct_wp,is_tf_lb,is_ngdeal_wp,is_bat_qc,lbwp_dpart_type\n" +
                    "from bs_mo_tpwp \n" +
                    "where org_code=:org_code and mo_code=:mo_code and wp_code=:wp_code";
            DataRow tpwpP = DataRowImpl.create();
            tpwpP.setObject("org_code", orgCode);
            tpwpP.setObject("mo_code", moCode);
            tpwpP.setObject("wp_code", wpCode);
            // selectOne gives null when the order has no route entry for the station. That case
            // must fail first, because the following assertions read columns from the row.
            DataRow dsMoTpwp = masterDaoHelper.selectOne(sql, tpwpP);
            BusinessAssertion.isFalse(dsMoTpwp == null, messageHelper.getAsFormat("bs.msg.2660", moCode, wpCode));
            // Only an explicit 'n' for is_clct_wp is refused, so a null flag passes. The next
            // flags refuse an explicit 'y'. The transfer, repair and in-out variants flip
            // is_tf_lb, is_ngdeal_wp or lbwp_dpart_type respectively.
            BusinessAssertion.isFalse("n".equals(dsMoTpwp.getString("is_clct_wp")), messageHelper.getAsFormat("bs.msg.2661", moCode, wpCode));
            BusinessAssertion.isFalse("y".equals(dsMoTpwp.getString("is_ngdeal_wp")), messageHelper.getAsFormat("bs.msg.2662", moCode, wpCode));
            BusinessAssertion.isFalse("y".equals(dsMoTpwp.getString("is_tf_lb")), messageHelper.getAsFormat("bs.msg.2663", moCode, wpCode));
            BusinessAssertion.isFalse("y".equals(dsMoTpwp.getString("is_bat_qc")), messageHelper.getAsFormat("bs.msg.2664", moCode, wpCode));
            // A route entry whose lbwp_dpart_type is 1 belongs to the in-out variant, which
            // requires exactly 1. Here it is refused with a state-not-operable message built from
            // the row's wp_code and lbwp_dpart_type.
            BusinessAssertion.isFalse(1 == dsMoTpwp.getInt("lbwp_dpart_type"), checkHelper.getColumnStatNotOptMsg(dsMoTpwp, "wp_code", "lbwp_dpart_type"));
        }


        // Without behavior_seq the step row is left untouched and only the checks above apply.
        // checkMoWpWu still runs on whatever the outputs already hold.
        if (inParams.existsAndNotEmpty("behavior_seq")) {
            // Finds this step's own row by behavior_seq. A repeated scan in the same step
            // therefore overwrites that row instead of appending a second one.
            DataRowImpl dataRow = behaviorParam.stream()
                    .filter(e -> e.getLong("behavior_seq") == inParams.getLong("behavior_seq"))
                    .findFirst().orElse(null);
            if(dataRow!=null){
                // The existing output and show_info rows are edited in place, so keys they already
                // hold are kept and only mo_code and enable_wrule are replaced. Input becomes the
                // latest scan.
                dataRow.setObject("input", inParams.getString(this.getScanValueKey()));
                DataRow output = dataRow.getObject("output", DataRow.class);
                output.setObject("mo_code", moCode);
                // enable_wrule 'y' is copied into the context by getMesWpContextForBehaviorParam
                // only while no step row carries a meswp_context yet.
                output.setObject("enable_wrule", "y");

                DataRow showInfo = dataRow.getObject("show_info", DataRow.class);
                showInfo.setObject("mo_code", moCode);
            }else {
                // First scan for this step. A row is built with behavior_seq, the order as input,
                // and output and show_info wrapped in Params, then appended to the table.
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

            result.setObject(this.getBehaviorParamsKey(), behaviorParam);
        }

        // Runs against the table held by result, so it sees the mo_code just written. It checks
        // only when wp_code, wu_code and mo_code are all found in step outputs.
        this.checkMoWpWu(orgCode, result);
        return result;
    }

    /**
     * Order check for transfer-label stations. It keeps the current-station rules except that the
     * station's route entry must have is_tf_lb other than 'n' (bs.msg.2665). It also copies the
     * product's is_lb_mp flag into the step output for later steps.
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
        DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
        for (DataRow dataRow : behaviorParam.getRows()) {
            DataRow output = dataRow.getObject("output", DataRow.class);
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
            // Reversed from the current-station rule: here an explicit 'n' is refused, so a route
            // entry marked as non-transfer cannot be used with this step.
            BusinessAssertion.isFalse("n".equals(dsMoTpwp.getString("is_tf_lb")), messageHelper.getAsFormat("bs.msg.2665", moCode, wpCode));
            BusinessAssertion.isFalse("y".equals(dsMoTpwp.getString("is_bat_qc")), messageHelper.getAsFormat("bs.msg.2664", moCode, wpCode));
            BusinessAssertion.isFalse(1 == dsMoTpwp.getInt("lbwp_dpart_type"), checkHelper.getColumnStatNotOptMsg(dsMoTpwp, "wp_code", "lbwp_dpart_type"));
        }

        // Reads is_lb_mp from the order's product. The left join still yields a row when the
        // product is absent from vi_bs_prod; is_lb_mp is then null, and that null is passed on.
        String sql = "select b.is_lb_mp\n" +
                "from bs_mo a left join vi_bs_prod b on a.org_code=b.org_code and a.prod_code=b.prod_code\n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code";
        DataRow dsMoProd = masterDaoHelper.selectOne(sql, p);
        // 'n' is used only when the order row itself is absent.
        String isLbMp = "n";
        if(dsMoProd!=null){
            isLbMp=dsMoProd.getString("is_lb_mp");
        }

        if (inParams.existsAndNotEmpty("behavior_seq")) {
            DataRowImpl dataRow = behaviorParam.stream()
                    .filter(e -> e.getLong("behavior_seq") == inParams.getLong("behavior_seq"))
                    .findFirst().orElse(null);
            if(dataRow!=null){
                dataRow.setObject("input", inParams.getString(this.getScanValueKey()));
                DataRow output = dataRow.getObject("output", DataRow.class);
                output.setObject("mo_code", moCode);
                // is_lb_mp is one of the output keys getMesWpContextForBehaviorParam copies into
                // the context, so it reaches later label steps that run before any meswp_context
                // exists.
                output.setObject("is_lb_mp", isLbMp);

                DataRow showInfo = dataRow.getObject("show_info", DataRow.class);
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

        // Same unit-schedule check as the current-station variant, run on the result table with
        // the freshly written mo_code.
        this.checkMoWpWu(orgCode, result);
        return result;
    }

    /**
     * Order check for repair stations. The route entry must be an NG-deal step (is_ngdeal_wp not
     * 'n'), and must not be transfer-label or batch-QC, with lbwp_dpart_type other than 1. The
     * step output receives only mo_code; no enable_wrule is set.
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
        DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
        for (DataRow dataRow : behaviorParam.getRows()) {
            DataRow output = dataRow.getObject("output", DataRow.class);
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
            // Reversed NG-deal rule: a route entry flagged 'n' is refused with bs.msg.2666, so
            // only NG-deal steps pass.
            BusinessAssertion.isFalse("n".equals(dsMoTpwp.getString("is_ngdeal_wp")), messageHelper.getAsFormat("bs.msg.2666", moCode, wpCode));
            BusinessAssertion.isFalse("y".equals(dsMoTpwp.getString("is_tf_lb")), messageHelper.getAsFormat("bs.msg.2663", moCode, wpCode));
            BusinessAssertion.isFalse("y".equals(dsMoTpwp.getString("is_bat_qc")), messageHelper.getAsFormat("bs.msg.2664", moCode, wpCode));
            BusinessAssertion.isFalse(1 == dsMoTpwp.getInt("lbwp_dpart_type"), checkHelper.getColumnStatNotOptMsg(dsMoTpwp, "wp_code", "lbwp_dpart_type"));
        }

        if (inParams.existsAndNotEmpty("behavior_seq")) {
            DataRowImpl dataRow = behaviorParam.stream()
                    .filter(e -> e.getLong("behavior_seq") == inParams.getLong("behavior_seq"))
                    .findFirst().orElse(null);
            if(dataRow!=null){
                dataRow.setObject("input", inParams.getString(this.getScanValueKey()));
                DataRow output = dataRow.getObject("output", DataRow.class);
                output.setObject("mo_code", moCode);

                DataRow showInfo = dataRow.getObject("show_info", DataRow.class);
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

        // Returns without calling checkMoWpWu, so no scheduled-unit comparison is made on this
        // path.
        return result;
    }

    /**
     * Order check for in-out stations. It applies the current-station route rules except that
     * lbwp_dpart_type must equal 1. The output gets only mo_code, and the unit-schedule check runs
     * at the end.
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
        DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
        for (DataRow dataRow : behaviorParam.getRows()) {
            DataRow output = dataRow.getObject("output", DataRow.class);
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
            // Same NG-deal rejection as the current-station check, reported with bs.msg.2666
            // instead of bs.msg.2662.
            BusinessAssertion.isFalse("y".equals(dsMoTpwp.getString("is_ngdeal_wp")), messageHelper.getAsFormat("bs.msg.2666", moCode, wpCode));
            BusinessAssertion.isFalse("y".equals(dsMoTpwp.getString("is_tf_lb")), messageHelper.getAsFormat("bs.msg.2663", moCode, wpCode));
            BusinessAssertion.isFalse("y".equals(dsMoTpwp.getString("is_bat_qc")), messageHelper.getAsFormat("bs.msg.2664", moCode, wpCode));
            // isTrue rather than isFalse: the route entry's lbwp_dpart_type must be exactly 1, the
            // opposite of the other order checks. checkWpForInOutWp applies the same rule to the
            // station row.
            BusinessAssertion.isTrue(1 == dsMoTpwp.getInt("lbwp_dpart_type"), checkHelper.getColumnStatNotOptMsg(dsMoTpwp, "wp_code", "lbwp_dpart_type"));
        }

        if (inParams.existsAndNotEmpty("behavior_seq")) {
            DataRowImpl dataRow = behaviorParam.stream()
                    .filter(e -> e.getLong("behavior_seq") == inParams.getLong("behavior_seq"))
                    .findFirst().orElse(null);
            if(dataRow!=null){
                dataRow.setObject("input", inParams.getString(this.getScanValueKey()));
                DataRow output = dataRow.getObject("output", DataRow.class);
                output.setObject("mo_code", moCode);

                DataRow showInfo = dataRow.getObject("show_info", DataRow.class);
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


    /**
     * 检查工单，自动设置行为信息记录
     * 校验工单，此工单本工序的：是否收集工序、是否退料、是否不良处理、是否批次作业。如果通过校验就修改行为记录
     *
     * @param inParams behavior_params、org_code、scan_value、behavior_seq
     * @return behavior_params
     */
    public DataRow checkMoForAccLbWp(DataRow inParams) {
        //必要检查，必要参数
        checkParams(inParams, "mo_code");

        //初始返回参数
        DataRow result = DataRowImpl.create();
        // Result carries the caller's table; it is re-set after the step row is updated.
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));

        //参数。
        String orgCode = inParams.getString("org_code");
        // The scanned value is the order code.
        String moCode = inParams.getString(getScanValueKey());

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        //检查工单状态
        checkMoStat(p);

        String wpCode = "";
        DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
        //获取到扫码的工序
        for (DataRow dataRow : behaviorParam.getRows()) {
            DataRow output = dataRow.getObject("output", DataRow.class);
            boolean containsKey = output.existsAndNotEmpty("wp_code");
            if (containsKey) {
                wpCode = output.getString("wp_code");
                break;
            }
        }
        //获取到此工单本工序的数据
        if (StringUtils.isNotEmpty(wpCode)) {
            String sql = "select mo_tpwp_id,wp_code,is_clct_wp,is_tf_lb,is_ngdeal_wp,is_bat_qc,lbwp_dpart_type\n" +
                    "from bs_mo_tpwp \n" +
                    "where org_code=:org_code and mo_code=:mo_code and wp_code=:wp_code";
            //必要参数
            DataRow tpwpP = DataRowImpl.create();
            tpwpP.setObject("org_code", orgCode);
            tpwpP.setObject("mo_code", moCode);
            tpwpP.setObject("wp_code", wpCode);
            //检查是否查询到工单本工序数据
            DataRow dsMoTpwp = masterDaoHelper.selectOne(sql, tpwpP);
            BusinessAssertion.isFalse(dsMoTpwp == null, messageHelper.getAsFormat("bs.msg.2660", moCode, wpCode));
            //工单本工序，收集工序
            BusinessAssertion.isFalse("n".equals(dsMoTpwp.getString("is_clct_wp")), messageHelper.getAsFormat("bs.msg.2661", moCode, wpCode));
            //检验不良处理工序
            BusinessAssertion.isFalse("y".equals(dsMoTpwp.getString("is_ngdeal_wp")), messageHelper.getAsFormat("bs.msg.2666", moCode, wpCode));

            //批次退料工序
            BusinessAssertion.isFalse("y".equals(dsMoTpwp.getString("is_tf_lb")), messageHelper.getAsFormat("bs.msg.2663", moCode, wpCode));

            //是否批次作业
            BusinessAssertion.isFalse("y".equals(dsMoTpwp.getString("is_bat_qc")), messageHelper.getAsFormat("bs.msg.2664", moCode, wpCode));
            //工位的线边仓是否为追溯仓，检验 追溯仓 状态是否可用
            BusinessAssertion.isFalse(1 == dsMoTpwp.getInt("lbwp_dpart_type"), checkHelper.getColumnStatNotOptMsg(dsMoTpwp, "wp_code", "lbwp_dpart_type"));

            // Beyond the current-station rules, this station must have at least one
            // bs_mo_lb_stdacc row for this order, joined through the order's route entry by
            // mo_tpwp_id. Otherwise the check fails with bs.msg.2677 naming order and station.
            String stdSql = "select 1 from bs_mo_lb_stdacc a\n" +
                    "inner join bs_mo_tpwp b on a.org_code=b.org_code and a.mo_code=b.mo_code and a.mo_tpwp_id=b.mo_tpwp_id \n" +
                    "where a.org_code=:org_code and a.mo_code=:mo_code and b.wp_code=:wp_code";
            // Reuses tpwpP, which already binds org_code, mo_code and wp_code for the join.
            Boolean hasData = masterDaoHelper.hasData(stdSql, tpwpP);
            BusinessAssertion.isTrue(hasData, messageHelper.getAsFormat("bs.msg.2677", moCode, wpCode));
        }

        //设置行为信息
        if (inParams.existsAndNotEmpty("behavior_seq")) {
            //查询出行为信息记录，并且设置数据
            DataRowImpl dataRow = behaviorParam.stream().filter(row -> row.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
            if (dataRow != null) {
                // Unlike checkMoForCurrentWp, no enable_wrule is written; the output keeps its
                // other keys.
                dataRow.setObject("input", inParams.getString(this.getScanValueKey()));
                DataRow output = dataRow.getObject("output", DataRow.class);
                //获取当前工序信息时，用扫描的工单自动填充，不让用户再输入
                output.setObject("mo_code", moCode);
                DataRow showInfo = dataRow.getObject("show_info", DataRow.class);
                showInfo.setObject("mo_code", moCode);
            }
            //没有查询出，需要新增一行
            else {
                // New row for the first scan of this step, shaped like the rows the other order
                // checks build.
                dataRow=new DataRowImpl();
                dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
                dataRow.setObject("input", moCode);
                DataRow output =new DataRowImpl();
                //获取当前工序信息时，用扫描的工单自动填充，不让用户再输入
                output.setString("mo_code", moCode);
                dataRow.setObject("output", new Params(output));
                DataRow showInfo = new DataRowImpl();
                //获取当前工序信息时，用扫描的工单自动填充，不让用户再输入
                showInfo.setString("mo_code", moCode);
                dataRow.setObject("show_info", new Params(showInfo));
                behaviorParam.add(dataRow);
            }
            //设置工单扫码行为信息
            result.setObject(this.getBehaviorParamsKey(), behaviorParam);
        }

        //查询工单是否是工位专用工单
        checkMoWpWu(orgCode, result);
        // Returns the table with the updated step row after the schedule check passes or is
        // skipped.
        return result;
    }

    /**
     * 校验工位
     * 校验，工位是否存在，状态是否可用，是否退料工位，
     *
     * @param inParams org_code、scan_value、behavior_params、behavior_seq
     */
    public DataRow checkWpForCurrentWp(DataRow inParams) {
        //必要检查，必要参数
        checkParams(inParams, "wp_code");

        //初始返回参数
        DataRow result = DataRowImpl.create();
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));

        //参数。
        String orgCode = inParams.getString("org_code");
        // The station code is the scanned value.
        String wpCode = inParams.getString(getScanValueKey());

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("wp_code", wpCode);
        // is_tf_lb 'n' is part of the lookup keys, so a transfer-label station is not found here.
        // checkWpForTfWp passes 'y' instead.
        p.setObject("is_tf_lb", "n");

        //根据工位获取工位信息
        DataRow dsWp = checkHelper.checkData("bs_wp", p, 475145L);

        //是否退料工位、是否存在、是否为使用
        //如果是有行为记录。保存扫描的工位
        if (inParams.existsAndNotEmpty("behavior_seq")) {
            //查询出行为信息记录，并且设置数据
            DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
            DataRowImpl dataRow = behaviorParam.stream().filter(row -> row.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
            if (dataRow != null) {
                dataRow.setObject("input", inParams.getString(this.getScanValueKey()));
                //获取当前工序信息时，用扫描的wp填充，不让用户再输入
                DataRow output = dataRow.getObject("output", DataRow.class);
                output.setObject("wp_code", wpCode);
                // wp_type values set across this class: 1 here, 2 QC, 3 transfer label, 4 pack, 5
                // acc, 6 in-out, 7 repair, 9 revoke. getMesWpContextForBehaviorParam copies the
                // output value into the context.
                output.setObject("wp_type", 1);
                output.setObject("enable_wrule", "y");
                DataRow showInfo = dataRow.getObject("show_info", DataRow.class);
                //获取当前工序信息时，用扫描的wp填充，不让用户再输入
                showInfo.setObject("wp_code", wpCode);
                // wp_name comes from the bs_wp row and is display-only. The output carries just
                // the code, type and rule flag.
                showInfo.setObject("wp_name", dsWp.getString("wp_name"));
            }
            //没有查询出，需要新增一行
            else {
                // First scan for this step: a new row with the station as input and the same
                // output and show_info keys as the update branch.
                dataRow=new DataRowImpl();
                dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
                dataRow.setString("input", wpCode);
                DataRow output = new DataRowImpl();
                //获取当前工序信息时，用扫描的wp填充，不让用户再输入
                output.setObject("wp_code", wpCode);
                output.setObject("wp_type", 1);
                output.setObject("enable_wrule", "y");
                dataRow.setObject("output", new Params(output));
                DataRow showInfo = new DataRowImpl();
                showInfo.setString("wp_code", wpCode);
                showInfo.setString("wp_name", dsWp.getString("wp_name"));
                dataRow.setObject("show_info", new Params(showInfo));
                behaviorParam.add(dataRow);
            }
        }

        //查询工位是否是工位专用工位
        result = getWpWu(orgCode, wpCode, inParams);
        return result;
    }

    /**
     * 校验工位
     * 校验，工位是否存在，状态是否可用，是否退料工位，
     *
     * @param inParams org_code、scan_value、behavior_params、behavior_seq
     */
    public DataRow checkWpForTfWp(DataRow inParams) {
        //必要检查，必要参数
        checkParams(inParams, "wp_code");

        //初始返回参数
        DataRow result = DataRowImpl.create();
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));

        //参数。
        String orgCode = inParams.getString("org_code");
        String wpCode = inParams.getString(getScanValueKey());

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("wp_code", wpCode);
        // 'y' restricts the lookup to transfer-label stations.
        p.setObject("is_tf_lb", "y");

        //根据工位获取工位信息
        DataRow dsWp = checkHelper.checkData("bs_wp", p, 475145L);

        //是否退料工位、是否存在、是否为使用
        //如果是有行为记录。保存扫描的工位
        if (inParams.existsAndNotEmpty("behavior_seq")) {
            //查询出行为信息记录，并且设置数据
            DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
            DataRowImpl dataRow = behaviorParam.stream().filter(row -> row.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
            if (dataRow != null) {
                // Only wp_code is stored in output here; no wp_type or enable_wrule is set for
                // this kind of station.
                dataRow.setObject("input", inParams.getString(this.getScanValueKey()));
                //获取当前工序信息时，用扫描的wp填充，不让用户再输入
                DataRow output = dataRow.getObject("output", DataRow.class);
                output.setObject("wp_code", wpCode);
                DataRow showInfo = dataRow.getObject("show_info", DataRow.class);
                //获取当前工序信息时，用扫描的wp填充，不让用户再输入
                showInfo.setObject("wp_code", wpCode);
                showInfo.setObject("wp_name", dsWp.getString("wp_name"));
            }
            //没有查询出，需要新增一行
            else {
                // New row for the first scan, built with DataRowImpl.create() for output and
                // show_info.
                dataRow = new DataRowImpl();
                dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
                dataRow.setString("input", wpCode);
                DataRow output = DataRowImpl.create();
                //获取当前工序信息时，用扫描的wp填充，不让用户再输入
                output.setString("wp_code", wpCode);
                dataRow.setObject("output", new Params(output));
                DataRow showInfo = DataRowImpl.create();
                //获取当前工序信息时，用扫描的wp填充，不让用户再输入
                showInfo.setString("wp_code", wpCode);
                showInfo.setString("wp_name", dsWp.getString("wp_name"));
                dataRow.setObject("show_info", new Params(showInfo));
                behaviorParam.add(dataRow);
            }
            //设置扫码行为信息
            result.setObject(this.getBehaviorParamsKey(), behaviorParam);
        }

        //查询工位是否是工位专用工位
        result = getWpWu(orgCode, wpCode, inParams);
        return result;
    }

    /**
     * 校验工位
     * 校验，工位是否存在，状态是否可用，是否退料工位，
     *
     * @param inParams org_code、scan_value、behavior_params、behavior_seq
     */
    public DataRow checkWpForRpWp(DataRow inParams) {
        //必要检查，必要参数
        checkParams(inParams, "wp_code");

        //初始返回参数
        DataRow result = DataRowImpl.create();
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));

        //参数。
        String orgCode = inParams.getString("org_code");
        String wpCode = inParams.getString(getScanValueKey());

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("wp_code", wpCode);
        // Repair stations are looked up as non-transfer stations, with a checkData flag different
        // from the current-station one.
        p.setObject("is_tf_lb", "n");

        //根据工位获取工位信息
        DataRow dsWp = checkHelper.checkData("bs_wp", p, 410633L);

        //是否退料工位、是否存在、是否为使用
        //如果是有行为记录。保存扫描的工位
        if (inParams.existsAndNotEmpty("behavior_seq")) {
            //查询出行为信息记录，并且设置数据
            DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
            DataRowImpl dataRow = behaviorParam.stream().filter(row -> row.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
            if (dataRow != null) {
                dataRow.setObject("input", inParams.getString(this.getScanValueKey()));
                //获取当前工序信息时，用扫描的wp填充，不让用户再输入
                DataRow output = dataRow.getObject("output", DataRow.class);
                // wp_type 7 marks the repair flow. The repair confirmation and submission steps
                // read the context this value flows into.
                output.setObject("wp_type", 7);
                output.setObject("wp_code", wpCode);
                DataRow showInfo = dataRow.getObject("show_info", DataRow.class);
                //获取当前工序信息时，用扫描的wp填充，不让用户再输入
                showInfo.setObject("wp_code", wpCode);
                showInfo.setObject("wp_name", dsWp.getString("wp_name"));
            }
            //没有查询出，需要新增一行
            else {
                // First scan: a new row with wp_type 7 and the station code, appended to the
                // table.
                dataRow = new DataRowImpl();
                dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
                dataRow.setString("input", wpCode);
                DataRow output = DataRowImpl.create();
                //获取当前工序信息时，用扫描的wp填充，不让用户再输入
                output.setObject("wp_type", 7);
                output.setString("wp_code", wpCode);
                dataRow.setObject("output", new Params(output));
                DataRow showInfo = DataRowImpl.create();
                //获取当前工序信息时，用扫描的wp填充，不让用户再输入
                showInfo.setString("wp_code", wpCode);
                showInfo.setString("wp_name", dsWp.getString("wp_name"));
                dataRow.setObject("show_info", new Params(showInfo));
                behaviorParam.add(dataRow);
            }
            //设置扫码行为信息
            result.setObject(this.getBehaviorParamsKey(), behaviorParam);
        }

        //查询工位是否是工位专用工位
        result = getWpWu(orgCode, wpCode, inParams);
        return result;
    }

    /**
     * 校验工位
     * 校验，工位是否存在，状态是否可用，是否退料工位，
     *
     * @param inParams org_code、scan_value、behavior_params、behavior_seq
     */
    public DataRow checkWpForInOutWp(DataRow inParams) {
        //必要检查，必要参数
        checkParams(inParams, "wp_code");

        //初始返回参数
        DataRow result = DataRowImpl.create();
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));

        //参数。
        String orgCode = inParams.getString("org_code");
        String wpCode = inParams.getString(getScanValueKey());

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("wp_code", wpCode);
        p.setObject("is_tf_lb", "n");

        //根据工位获取工位信息
        DataRow dsWp = checkHelper.checkData("bs_wp", p, 213001L);
        //工位的线边仓类型必须为 1
        BusinessAssertion.isTrue(1 == dsWp.getInt("lbwp_dpart_type"), checkHelper.getColumnStatNotOptMsg(dsWp, "wp_code", "lbwp_dpart_type"));
        //是否退料工位、是否存在、是否为使用
        //如果是有行为记录。保存扫描的工位
        if (inParams.existsAndNotEmpty("behavior_seq")) {
            //查询出行为信息记录，并且设置数据
            DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
            DataRowImpl dataRow = behaviorParam.stream().filter(row -> row.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
            if (dataRow != null) {
                dataRow.setObject("input", inParams.getString(this.getScanValueKey()));
                //获取当前工序信息时，用扫描的wp填充，不让用户再输入
                DataRow output = dataRow.getObject("output", DataRow.class);
                // No wp_type is set here. startInOutScan and endInOutScan put wp_type 6 on the
                // context later.
                output.setObject("wp_code", wpCode);
                DataRow showInfo = dataRow.getObject("show_info", DataRow.class);
                //获取当前工序信息时，用扫描的wp填充，不让用户再输入
                showInfo.setObject("wp_code", wpCode);
                showInfo.setObject("wp_name", dsWp.getString("wp_name"));
            }
            //没有查询出，需要新增一行
            else {
                // First scan: output and show_info hold only the station code and name.
                dataRow = new DataRowImpl();
                dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
                dataRow.setString("input", wpCode);
                DataRow output = DataRowImpl.create();
                output.setString("wp_code", wpCode);
                dataRow.setObject("output", new Params(output));
                DataRow showInfo = DataRowImpl.create();
                showInfo.setString("wp_code", wpCode);
                showInfo.setString("wp_name", dsWp.getString("wp_name"));
                dataRow.setObject("show_info", new Params(showInfo));
                behaviorParam.add(dataRow);
            }
            //设置扫码行为信息
            result.setObject(this.getBehaviorParamsKey(), behaviorParam);
        }

        //查询工位是否是工位专用工位
        result = getWpWu(orgCode, wpCode, inParams);
        return result;
    }

    /**
     * 检查接收工位，自动设置行为信息记录
     *
     * @param inParams org_code、scan_value、behavior_params、behavior_seq
     */
    public DataRow checkWpForAccWp(DataRow inParams) {
        //必要检查，必要参数
        checkParams(inParams, "wp_code");

        //初始返回参数
        DataRow result = DataRowImpl.create();
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));

        //参数。
        String orgCode = inParams.getString("org_code");
        String wpCode = inParams.getString(getScanValueKey());

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("wp_code", wpCode);
        // Accumulation-board stations are looked up as non-transfer stations with the
        // current-station flag.
        p.setObject("is_tf_lb", "n");

        //根据工位获取工位信息
        DataRow dsWp = checkHelper.checkData("bs_wp", p, 475145L);

        //是否退料工位、是否存在、是否为使用
        //如果是有行为记录。保存扫描的工位
        //设置行为信息
        if (inParams.existsAndNotEmpty("behavior_seq")) {
            //查询出行为信息记录，并且设置数据
            DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
            DataRowImpl dataRow = behaviorParam.stream().filter(row -> row.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
            if (dataRow != null) {
                dataRow.setObject("input", inParams.getString(this.getScanValueKey()));
                //获取当前工序信息时，用扫描的wp填充，不让用户再输入
                DataRow output = dataRow.getObject("output", DataRow.class);
                output.setObject("wp_code", wpCode);
                // wp_type 5 marks accumulation-board processing.
                output.setObject("wp_type", 5);
                DataRow showInfo = dataRow.getObject("show_info", DataRow.class);
                //获取当前工序信息时，用扫描的wp填充，不让用户再输入
                showInfo.setObject("wp_code", wpCode);
                showInfo.setObject("wp_name", dsWp.getString("wp_name"));
            }
            //没有查询出，需要新增一行
            else {
                // First scan: new row with wp_type 5, appended to the table.
                dataRow = new DataRowImpl();
                dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
                dataRow.setString("input", wpCode);
                DataRow output = new DataRowImpl();
                //获取当前工序信息时，用扫描的wp填充，不让用户再输入
                output.setObject("wp_code", wpCode);
                output.setObject("wp_type", 5);
                dataRow.setObject("output", new Params(output));
                DataRow showInfo = new DataRowImpl();
                //获取当前工序信息时，用扫描的wp填充，不让用户再输入
                showInfo.setString("wp_code", wpCode);
                showInfo.setString("wp_name", dsWp.getString("wp_name"));
                dataRow.setObject("show_info", new Params(showInfo));
                behaviorParam.add(dataRow);
            }
        }

        //查询工位是否是工位专用工位
        result = getWpWu(orgCode, wpCode, inParams);
        return result;
    }

    /**
     * 检查工位报检
     *
     * @param inParams org_code、scan_value、behavior_params、behavior_seq
     */
    public DataRow checkWpForQcWp(DataRow inParams) {
        //必要检查，必要参数
        checkParams(inParams, "wp_code");

        //初始返回参数
        DataRow result = DataRowImpl.create();
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));

        //参数。
        String orgCode = inParams.getString("org_code");
        String wpCode = inParams.getString(getScanValueKey());

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("wp_code", wpCode);
        // QC stations are non-transfer stations checked with the current-station flag.
        p.setObject("is_tf_lb", "n");

        //根据工位获取工位信息
        DataRow dsWp = checkHelper.checkData("bs_wp", p, 475145L);

        //是否退料工位、是否存在、是否为使用
        //如果是有行为记录。保存扫描的工位
        if (inParams.existsAndNotEmpty("behavior_seq")) {
            //查询出行为信息记录，并且设置数据
            DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
            DataRowImpl dataRow = behaviorParam.stream().filter(row -> row.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
            if (dataRow != null) {
                dataRow.setObject("input", inParams.getString(this.getScanValueKey()));
                //获取当前工序信息时，用扫描的wp填充，不让用户再输入
                DataRow output = dataRow.getObject("output", DataRow.class);
                output.setObject("wp_code", wpCode);
                // wp_type 2 with enable_wrule 'y'. checkWpRs later forces wp_type 2 on the context
                // as well.
                output.setObject("wp_type", 2);
                output.setObject("enable_wrule", "y");
                DataRow showInfo = dataRow.getObject("show_info", DataRow.class);
                //获取当前工序信息时，用扫描的wp填充，不让用户再输入
                showInfo.setObject("wp_code", wpCode);
                showInfo.setObject("wp_name", dsWp.getString("wp_name"));
            }
            //没有查询出，需要新增一行
            else {
                // First scan: new row with the same QC output keys.
                dataRow = new DataRowImpl();
                dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
                dataRow.setString("input", wpCode);
                DataRow output = new DataRowImpl();
                //获取当前工序信息时，用扫描的wp填充，不让用户再输入
                output.setObject("wp_code", wpCode);
                output.setObject("wp_type", 2);
                output.setObject("enable_wrule", "y");
                dataRow.setObject("output", new Params(output));
                DataRow showInfo = new DataRowImpl();
                showInfo.setString("wp_code", wpCode);
                showInfo.setString("wp_name", dsWp.getString("wp_name"));
                dataRow.setObject("show_info", new Params(showInfo));
                behaviorParam.add(dataRow);
            }
        }

        //查询工位是否是工位专用工位
        result = getWpWu(orgCode, wpCode, inParams);
        return result;
    }

    /**
     * 校验单位
     * 单位状态可用，且已扫工位时检查 单位-工位 专用关系
     *
     * @param inParams org_code、scan_value、behavior_params、behavior_seq
     * @return behavior_params
     */
    public DataRow checkWuForWp(DataRow inParams) {

        //必要检查，必要参数
        checkParams(inParams, "wu_code");

        //初始返回参数
        DataRow result = DataRowImpl.create();
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));

        //参数。
        String orgCode = inParams.getString("org_code");
        // The scanned value is the unit code.
        String wuCode = inParams.getString(getScanValueKey());

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("wu_code", wuCode);

        //根据单位获取单位信息
        DataRow dsWu = checkHelper.checkData("bs_wu", p, 9L);

        //查询工位编码,如果重复了，就拿第一个扫的wp
        String wpCode = "";
        DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
        for (DataRow dataRow : behaviorParam.getRows()) {
            DataRow output = dataRow.getObject("output", DataRow.class);
            boolean containsKey = output.existsAndNotEmpty("wp_code");
            if (containsKey) {
                wpCode = output.getString("wp_code");
                break;
            }
        }

        //检查 单位-工位 专用关系
        if (StringUtils.isNotEmpty(wpCode)) {
            // Reuses p, which now binds org_code, wu_code and wp_code, so the bs_wp_wu lookup
            // targets that exact pair. A missing pair fails with mes.msg.1871 naming both codes.
            p.setObject("wp_code", wpCode);
            DataRow dsWpWu = checkHelper.checkData("bs_wp_wu", p, 0L);
            BusinessAssertion.isFalse(dsWpWu == null, messageHelper.getAsFormat("mes.msg.1871", wuCode, wpCode));
        }

        //设置扫码行为信息
        if (inParams.existsAndNotEmpty("behavior_seq")) {
            //查询出行为信息记录，并且设置数据
            DataRowImpl dataRow = behaviorParam.stream().filter(row -> row.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
            if (dataRow != null) {
                // Output gains wu_code. checkMoWpWu and getMesWpContextForBehaviorParam read it in
                // later steps.
                dataRow.setObject("input", inParams.getString(this.getScanValueKey()));
                DataRow output = dataRow.getObject("output", DataRow.class);
                //获取当前工序信息时，用扫描的单位自动填充，不让用户再输入
                output.setObject("wu_code", wuCode);
                DataRow showInfo = dataRow.getObject("show_info", DataRow.class);
                //获取当前工序信息时，用扫描的单位自动填充，不让用户再输入
                showInfo.setObject("wu_code", wuCode);
                showInfo.setObject("wu_name", dsWu.getString("wu_name"));
            }
            //没有查询出，需要新增一行
            else {
                // First scan: new row with the unit as input and wu_code in output and show_info.
                dataRow = new DataRowImpl();
                dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
                dataRow.setString("input", wuCode);
                DataRow output = DataRowImpl.create();
                //获取当前工序信息时，用扫描的单位填充，不让用户再输入
                output.setString("wu_code", wuCode);
                dataRow.setObject("output", new Params(output));
                DataRow showInfo = DataRowImpl.create();
                //获取当前工序信息时，用扫描的单位填充，不让用户再输入
                showInfo.setString("wu_code", wuCode);
                showInfo.setString("wu_name", dsWu.getString("wu_name"));
                dataRow.setObject("show_info", new Params(showInfo));
                behaviorParam.add(dataRow);
            }
        }
        // No getWpWu or checkMoWpWu call is made here. Schedule consistency with the order is
        // checked by checkMoWpWu, which runs from the order checks.
        return result;
    }

    /**
     * Checks a scanned NG item code and records it as a defect in the step's lbwp_qcs, with wp_rs
     * and final_rs set to 0. The code must exist in bs_ng_item. When the station has configured NG
     * items, it must be one of them. It must not already be in the first non-empty lbwp_qcs found
     * in step outputs.
     */
    public DataRow checkNgItem(DataRow inParams) {
        this.checkParams(inParams, "ng_item_code");

        DataRow result = DataRowImpl.create();
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));

        String orgCode = inParams.getString("org_code");
        String ngItemCode = inParams.getString(this.getScanValueKey());

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("ng_item_code", ngItemCode);
        // The bs_ng_item row is kept for ng_item_name in show_info.
        DataRow dsNgItem = this.checkHelper.checkData("bs_ng_item", p, 9L);

        // 检查 NG代码 是否在维护的物品的异常点中 获取投入品的异常点
        String wpCode = "";
        DataTable lbwpQcs = new DataTable();
        DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
        // Unlike the other loops there is no break. The scan continues so that both the first
        // non-empty wp_code and the first non-empty lbwp_qcs across all rows are found.
        for (DataRow dataRow : behaviorParam.getRows()) {
            DataRow output = dataRow.getObject("output", DataRow.class);
            //查询是否存在 投入品的异常点
            boolean containsKey = output.existsAndNotEmpty("wp_code");
            if (containsKey && StringUtils.isEmpty(wpCode)) {
                wpCode = output.getString("wp_code");
            }

            boolean containsLbwpQcs = output.existsAndNotEmpty("lbwp_qcs");
            if (containsLbwpQcs && lbwpQcs.isEmpty()) {
                lbwpQcs = output.getObject("lbwp_qcs", DataTable.class);
            }
        }

        if (StringUtils.isNotEmpty(wpCode)) {
            // 获取 物品的 异常点列表
            String sql = "select ng_item_code from bs_wp_ng_item where org_code=:org_code and wp_code=:wp_code";

            DataRow wpNgItemP = DataRowImpl.create();
            wpNgItemP.setObject("org_code", orgCode);
            wpNgItemP.setObject("wp_code", wpCode);
            DataTable dsWpNgItem = this.masterDaoHelper.select(sql, wpNgItemP);
            // An empty station list means no restriction; otherwise the code must be listed.
            // Example: station items {N01, N02} accept N02 and reject N05 with bs.msg.3761.
            if (dsWpNgItem.isNotEmpty()) {
                boolean itemCodeBool = dsWpNgItem.stream().anyMatch(row -> ngItemCode.equals(row.getString("ng_item_code")));
                BusinessAssertion.isTrue(itemCodeBool,
                        messageHelper.getAsFormat("bs.msg.3761", new Object[]{ngItemCode, wpCode}));
            }
        }



        // 投入品的异常点
        if (lbwpQcs.isNotEmpty()) {
            // Rejects a repeat: if the collected lbwp_qcs already holds the scanned code,
            // bs.msg.3760 is raised. The search includes this step's own row, so scanning N01
            // twice in one step fails the second time.
            boolean itemCodeBool = lbwpQcs.stream().anyMatch(row -> row.getString("ng_item_code").equals(ngItemCode));
            BusinessAssertion.isFalse(itemCodeBool,
                    messageHelper.getAsFormat("bs.msg.3760", new Object[]{ngItemCode}));
        }

        //查询是否存在侧边栏参数
        if (inParams.existsAndNotEmpty("behavior_seq")) {
            DataRowImpl dataRow = behaviorParam.stream().filter(row -> row.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
            if (dataRow != null) {
                dataRow.setObject("input", inParams.getString(this.getScanValueKey()));

                DataRow output = dataRow.getObject("output", DataRow.class);
                // Zero results mark the label as failed once an NG item is recorded. These output
                // keys enter the context through getMesWpContextForBehaviorParam while no
                // meswp_context exists.
                output.setObject("wp_rs", 0);
                output.setObject("final_rs", 0);
                //查询补充异常代码
                DataTable qcsTable = (output.getObject("lbwp_qcs", DataTable.class));
                //创建数据对象
                DataRow qcsRow = DataRowImpl.create().setObject("ng_item_code", ngItemCode).setObject("spl_item_rs", 2);
                //添加NG项，默认不良
                qcsTable.add((DataRowImpl) qcsRow);

                //侧边栏显示项
                DataRow showInfo = dataRow.getObject("show_info", DataRow.class);
                showInfo.setObject("ng_item_code", ngItemCode);
                showInfo.setObject("ng_item_name", dsNgItem.getString("ng_item_name"));
            } else {
                // First NG scan in this step: a new lbwp_qcs table holding just this item, with
                // zero results in output.
                dataRow = new DataRowImpl();
                dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
                dataRow.setString("input", ngItemCode);

                DataRow output = new DataRowImpl();
                output.setObject("wp_rs", 0);
                output.setObject("final_rs", 0);
                DataRow outPutRow = DataRowImpl.create()
                        .setObject("ng_item_code", ngItemCode)
                        .setObject("spl_item_rs", 2);
                DataTable outPutTable = new DataTable();
                outPutTable.add(((DataRowImpl) outPutRow));
                output.setObject("lbwp_qcs", outPutTable);
                dataRow.setObject("output", new Params(output));
                DataRow showInfo = DataRowImpl.create();
                showInfo.setString("ng_item_code", ngItemCode);
                showInfo.setString("ng_item_name", dsNgItem.getString("ng_item_name"));
                dataRow.setObject("show_info", new Params(showInfo));

                behaviorParam.add(dataRow);
            }

            result.setObject(this.getBehaviorParamsKey(), behaviorParam);
        }
        return result;
    }

    /**
     * Registers a scanned label and builds the work context. It rejects a duplicate in cur_lbs,
     * fills default results, and resolves the order from the label, the earlier context or a
     * rework record. It then runs the normal or rework label check and stores the context on the
     * step row. If the order needs production confirmation, the step is broken with jump_rule 'p'
     * and the method returns early. In the pack flow, cur_lbs is kept as built and the method
     * returns before the step row.
     */
    public DataRow checkLb(DataRow inParams) {
        checkParams(inParams, "lb_code");

        DataRow result = DataRowImpl.create();
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));

        String orgCode = inParams.getString("org_code");
        String lbCode = inParams.getString(this.getScanValueKey());

        // Context from the first row holding meswp_context, or assembled from step outputs when
        // none exists yet.
        DataRow meswpContext = this.getMesWpContextForBehaviorParam(inParams);
        //清除之前的生产订单确认标记
        meswpContext.remove("production_confirm");

        DataTable curLbs = new DataTable();
        // flag is true in the pack flow, where checkLbCpxPack sets wp_type 4. There the scanned
        // label was already added, so neither the duplicate test nor the append runs.
        boolean flag = meswpContext.existsAndNotEmpty("wp_type")
                && meswpContext.getInt("wp_type") == 4;
        if (!flag) {
            if (meswpContext.existsAndNotEmpty("cur_lbs")) {
                curLbs = meswpContext.getObject("cur_lbs", DataTable.class);
                // Example: with cur_lbs [L1], a scan of L1 fails with the multi-column-exists
                // message naming lb_code and L1.
                boolean lbCodeBool = curLbs.stream().anyMatch(row ->
                        row.getString("lb_code").equals(lbCode));
                if (lbCodeBool) {
                    String mess = this.messageHelper.getColumn("lb_code")
                            + this.messageHelper.get("common.colon") + lbCode;
                    throw new BusinessException(this.messageHelper.getAsFormat("common.record.multi.column.exists", new Object[]{mess}));
                }
            }
            if (meswpContext.existsAndNotEmpty("cur_lbs")) {
                curLbs = meswpContext.getObject("cur_lbs", DataTable.class);
            }

            // Appends the scan, so after two scans cur_lbs is [L1, L2].
            curLbs.add(((DataRowImpl) new DataRowImpl().setObject("lb_code", lbCode)));
            meswpContext.setObject("cur_lbs", curLbs);
        } else {
            curLbs = meswpContext.getObject("cur_lbs", DataTable.class);
        }


        // Defaults are filled only when a key is missing or empty, so values from earlier steps
        // are kept. For example, wp_rs 0 from an NG scan survives.
        if (meswpContext.notExistsOrIsEmpty("wp_rs")) {
            meswpContext.setObject("wp_rs", 1);
        }
        if (meswpContext.notExistsOrIsEmpty("final_rs")) {
            meswpContext.setObject("final_rs", 1);
        }
        // dev_code and wu_code are set to explicit null rather than left absent.
        if (meswpContext.notExistsOrIsEmpty("dev_code")) {
            meswpContext.setNull("dev_code");
        }
        if (meswpContext.notExistsOrIsEmpty("wu_code")) {
            meswpContext.setNull("wu_code");
        }
        if (meswpContext.notExistsOrIsEmpty("et_side")) {
            meswpContext.setObject("et_side", 0);
        }
        if (meswpContext.notExistsOrIsEmpty("track_num")) {
            meswpContext.setObject("track_num", 0);
        }
        if (meswpContext.notExistsOrIsEmpty("is_check_wu")) {
            meswpContext.setObject("is_check_wu", "y");
        }

        //根据投入品条码判断是否 根据工位批次优先级 进行投染色
        String sqlLb = "select a.mo_code,a.lb_code,a.lb_qty,a.is_wp_cmp,a.ng_judge_type from mes_mo_lb a \n" +
                "where a.org_code=:org_code and a.lb_code=:lb_code order by a.created_date desc";
        DataRow pLb = DataRowImpl.create();
        pLb.setObject("org_code", orgCode);
        // The lookup keys on the first label in cur_lbs. After the first scan that is the scanned
        // label; later scans in the same context keep querying that first label.
        pLb.setObject("lb_code", curLbs.get(0).getString("lb_code"));
        DataRow dsMoLb = this.masterDaoHelper.selectOne(sqlLb, pLb);
        // grpFlag holds when the newest mes_mo_lb row has lb_qty above zero, is_wp_cmp 'n' and
        // ng_judge_type other than 4. The label's own order then replaces any mo_code in the
        // context. Example: qty 5, not complete, type 1 sets mo_code from the label.
        boolean grpFlag = dsMoLb != null && NumberUtils.greater(dsMoLb.getNumeric("lb_qty"),
                BigDecimal.ZERO) && "n".equals(dsMoLb.getString("is_wp_cmp"))
                && 4 != dsMoLb.getInt("ng_judge_type");
        if (grpFlag) {
            //是否根据工位批次进行染色
            meswpContext.setObject("mo_code", dsMoLb.getObject("mo_code"));
        }
        DataRow dsLbRp = null;
        // No order is known and none came from the label. The newest rework record for the label
        // by global_id is used, and its mo_code is adopted further down.
        if (!meswpContext.existsAndNotEmpty("mo_code") && !grpFlag) {
            String sql = "select org_code,mo_code,lb_code,lb_tpwp_id,lb_qty,init_lb_qty,lbtype_code,lb_grp,\n" +
                    "  tmp_lb_grp,dev_code,wu_code,lbwp_pbdate,lbwp_pedate,wp_rs,ng_judge_type,next_lb_tpwp_id,\n" +
                    "  wp_rp_qty,wp_mj_qty,wp_sp_qty,wp_rw_qty,wp_pt_qty,cur_wvalue,lbwp_id,\n" +
                    "  bat_lbwp_id,is_wp_cmp,is_sdcl,sd_cl_user,remark\n" +
                    "from mes_mo_lb_rp\n" +
                    "where org_code =:org_code and lb_code =:lb_code order by global_id desc";

            DataRow p = DataRowImpl.create();
            p.setObject("org_code", orgCode);
            p.setObject("lb_code", curLbs.get(0).getString("lb_code"));
            dsLbRp = this.masterDaoHelper.selectOne(sql, p);
        } else {
            // An order is known, so mo_info and its key fields are copied into the context.
            // before_date is the order's creation date and after_date is the server time plus one
            // day.
            DataRow moInfo = this.mesLbScanCheckService.getMoInfo(orgCode, meswpContext.getString("mo_code"));
            meswpContext.setObject("mo_info", new Params(moInfo));
            meswpContext.setObject("mo_type", moInfo.getObject("mo_type"));
            meswpContext.setObject("prod_code", moInfo.getObject("prod_code"));
            meswpContext.setObject("phase_code", moInfo.getObject("phase_code"));
            meswpContext.setObject("pl_code", moInfo.getObject("pl_code"));
            meswpContext.setDate("before_date", moInfo.getDate("created_date"));
            meswpContext.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));

            // The order may require production confirmation. The flag is copied so the check below
            // sees it, since it was removed from the context at the start.
            if (moInfo.existsAndNotEmpty("production_confirm")
                    && "y".equals(moInfo.getString("production_confirm"))) {
                meswpContext.setObject("production_confirm", "y");
            }

            // With confirmation pending, the step is broken with jump_rule 'p' and an empty
            // show_info, and cur_lbs is dropped from the stored context. No label checks run on
            // this path.
            if (meswpContext.existsAndNotEmpty("production_confirm")
                    && "y".equals(meswpContext.getString("production_confirm"))) {
                //生产订单确认需要跳转的逻辑
                DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
                DataRowImpl dataRow = behaviorParam.stream().filter(rowP -> rowP.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
                if (dataRow != null) {
                    dataRow.setObject("jump_rule", "p");
                    dataRow.setString("is_break", "y");

                    DataRow showInfo = new DataRowImpl();
                    dataRow.setObject("show_info", new Params(showInfo));
                    meswpContext.remove("cur_lbs");
                    dataRow.setObject("meswp_context", new Params(meswpContext));
                } else {
                    dataRow = new DataRowImpl();
                    dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
                    // Input is taken from avalue here, not from the scan value key.
                    dataRow.setString("input", inParams.getString("avalue"));


                    DataRow output = new DataRowImpl();
                    dataRow.setObject("output", new Params(output));

                    DataRow showInfo = new DataRowImpl();
                    dataRow.setObject("show_info", new Params(showInfo));
                    dataRow.setObject("jump_rule", "p");
                    dataRow.setString("is_break", "y");
                    meswpContext.remove("cur_lbs");
                    dataRow.setObject("meswp_context", new Params(meswpContext));

                    behaviorParam.add(dataRow);
                }

                result.setObject(this.getBehaviorParamsKey(), behaviorParam);
                // Early return: the rework lookup, label checks and the template check are all
                // skipped.
                return result;
            }

            // Rework record limited to this order and label, created between the order's creation
            // and the current server time.
            String sql = "select org_code,mo_code,lb_code,lb_tpwp_id,lb_qty,init_lb_qty,lbtype_code,lb_grp,\n" +
                    "tmp_lb_grp,dev_code,wu_code,lbwp_pbdate,lbwp_pedate,wp_rs,ng_judge_type,next_lb_tpwp_id,\n" +
                    "wp_rp_qty,wp_mj_qty,wp_sp_qty,wp_rw_qty,wp_pt_qty,cur_wvalue, lbwp_id,\n" +
                    " bat_lbwp_id,is_wp_cmp,is_sdcl,sd_cl_user,remark\n" +
                    " from mes_mo_lb_rp\n" +
                    "where org_code =:org_code and mo_code =:mo_code \n" +
                    "and lb_code =:lb_code \n" +
                    "and created_date between :start_date and :end_date";
            DataRow p = DataRowImpl.create();
            p.setObject("org_code", orgCode);
            p.setObject("mo_code", moInfo.getString("mo_code"));
            p.setObject("lb_code", curLbs.get(0).getString("lb_code"));
            p.setObject("start_date", moInfo.getObject("created_date"));
            p.setObject("end_date", this.masterDaoHelper.getServerDateTime());
            dsLbRp = this.masterDaoHelper.selectOne(sql, p);
        }

        // With no rework record, the label goes through the normal check with is_rework 'n'.
        // Otherwise lb_info is the rework row, mo_code is taken from it if still missing, and the
        // rework check runs. is_rework becomes 'y' only after that check passes.
        if (dsLbRp == null) {
            meswpContext.setObject("is_rework", "n");
            this.mesLbScanCheckService.mesLbCodeInfoForWpcl(meswpContext);
        } else {
            if (meswpContext.existsAndNotEmpty("mo_code")) {
                meswpContext.setObject("lb_info", new Params(dsLbRp));
            } else {
                meswpContext.setObject("mo_code", dsLbRp.getObject("mo_code"));
                meswpContext.setObject("lb_info", new Params(dsLbRp));
            }

            this.mesLbScanRpCheckService.checkForWpcl(meswpContext);

            meswpContext.setObject("is_rework", "y");
        }

        if (meswpContext.existsAndNotEmpty("mo_code")
                && meswpContext.existsAndNotEmpty("wp_code")) {
            String sql = "select label_temp_code,lbcre_type \n" +
                    "from bs_mo_tpwp where org_code=:org_code and mo_code=:mo_code and wp_code=:wp_code";
            DataTable dsOldLb = this.masterDaoHelper.select(sql, meswpContext);
            // A route entry with lbcre_type 2 but no label_temp_code fails the scan with
            // mes.msg.1876 naming the label and station. The query binds the context's org_code,
            // mo_code and wp_code.
            boolean tempBool = dsOldLb.stream().anyMatch(row -> 2 == row.getInt("lbcre_type") && row.notExistsOrIsEmpty("label_temp_code"));
            if (tempBool) {
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1876", new Object[]{lbCode,
                        meswpContext.getString("wp_code")}));
            }
        }

        // Pack flow returns the table unchanged. Edits made here stay in the context object but
        // are not written to a step row by this method.
        if (flag) {
            return result;
        }

        if (inParams.existsAndNotEmpty("behavior_seq")) {
            DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
            DataRowImpl dataRow = behaviorParam.stream().filter(row -> row.getLong("behavior_seq") == inParams.getLong("behavior_seq"))
                    .findFirst().orElse(null);
            if (dataRow != null) {
                dataRow.setObject("input", inParams.getString(this.getScanValueKey()));

                // Existing row: output keeps its own cur_lbs list, which also gains the scan. The
                // context's cur_lbs was already extended above.
                DataRow output = dataRow.getObject("output", DataRow.class);
                DataTable outCurLbs = new DataTable();
                if (output.existsAndNotEmpty("cur_lbs")) {
                    outCurLbs = output.getObject("cur_lbs", DataTable.class);
                }
                outCurLbs.add(((DataRowImpl) new DataRowImpl().setObject("lb_code", lbCode)));

                output.setObject("cur_lbs", outCurLbs);
                // Stored as Params on the step row, where getMesWpContextForBehaviorParam finds it
                // for the following steps.
                dataRow.setObject("meswp_context", new Params(meswpContext));
                DataRow showInfo = dataRow.getObject("show_info", DataRow.class);
                showInfo.setObject("lb_code", lbCode);

                // Clears a break left by an earlier confirmation prompt so the flow continues.
                if (meswpContext.notExistsOrIsEmpty("production_confirm")
                        || "n".equals(meswpContext.getString("production_confirm"))) {
                    dataRow.remove("jump_rule");
                    dataRow.setString("is_break", "n");
                }
            } else {
                // First scan for this step: output cur_lbs is the context's list, so both hold the
                // same labels.
                dataRow = new DataRowImpl();
                dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
                dataRow.setString("input", inParams.getString(this.getScanValueKey()));

                DataRow output = DataRowImpl.create();
                // 将待处理 也存到output
                output.setObject("cur_lbs", curLbs);

                dataRow.setObject("meswp_context", new Params(meswpContext));
                dataRow.setObject("output", new Params(output));

                DataRow showInfo = DataRowImpl.create();
                showInfo.setString("lb_code", lbCode);
                dataRow.setObject("show_info", new Params(showInfo));

                if (meswpContext.notExistsOrIsEmpty("production_confirm")
                        || "n".equals(meswpContext.getString("production_confirm"))) {
                    dataRow.remove("jump_rule");
                    dataRow.setString("is_break", "n");
                }

                behaviorParam.add(dataRow);
            }

            result.setObject(this.getBehaviorParamsKey(), behaviorParam);
        }
        return result;
    }

    /**
     * Runs order and station checks for the labels in the context. When is_rework is set and not
     * 'n', the rework check runs. Otherwise the normal check runs once per order in cpx_context,
     * or once on the whole context. It then stores the context and, for non-rework labels, sets or
     * clears the production-confirmation break.
     */
    public DataRow checkMoWp(DataRow inParams) {
        // A null column code means no scan value is required for this step.
        checkParams(inParams, null);

        DataRow result = DataRowImpl.create();
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));

        DataRow meswpContext = getMesWpContextForBehaviorParam(inParams);
        //判断是否已经获取到条码了
        if (meswpContext.notExistsOrIsEmpty("cur_lbs")) {
            throw new BusinessException(this.messageHelper.getAsFormat("common.column.value.is.null", new Object[]{this.messageHelper.getColumn("lb_code")}));
        }

        // Example: is_rework 'y' goes to the rework check; a missing value or 'n' goes to the
        // normal one.
        if (!meswpContext.notExistsOrIsEmpty("is_rework") && !"n".equals(meswpContext.getString("is_rework"))) {
            this.mesLbScanRpCheckService.checkMoWpForWpcl(meswpContext);
        } else {
            if (meswpContext.existsAndNotEmpty("cpx_context")) {
                DataRow cpxContext = meswpContext.getObject("cpx_context", DataRow.class);

                // cpx_context maps each order code to its own context, so each order's labels are
                // checked separately. The first failure stops the step.
                for (String moCode : cpxContext.keySet()) {
                    DataRow newContext = cpxContext.getObject(moCode, DataRow.class);
                    this.mesLbScanCheckService.checkMoWpForWpcl(newContext);
                }
            } else {
                this.mesLbScanCheckService.checkMoWpForWpcl(meswpContext);
            }
        }
        DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);

        // The step row is searched without first testing behavior_seq; a missing row is created
        // below.
        DataRowImpl dataRow = behaviorParam.stream().filter(rowP -> rowP.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
        if (dataRow != null) {
            // 将 meswp_context 重新放回去
            //如果是拆组回炉,不需要 生产订单确认
            if (meswpContext.notExistsOrIsEmpty("is_rework") || "n".equals(meswpContext.getString("is_rework"))) {
                if (meswpContext.existsAndNotEmpty("production_confirm")
                        && "y".equals(meswpContext.getString("production_confirm"))) {
                    dataRow.setObject("jump_rule", "p");
                    dataRow.setString("is_break", "y");

                    DataRow showInfo = new DataRowImpl();
                    dataRow.setObject("show_info", new Params(showInfo));
                    // While production confirmation is pending, the stored context loses cur_lbs.
                    meswpContext.remove("cur_lbs");
                } else {
                    dataRow.remove("jump_rule");
                    dataRow.setString("is_break", "n");
                }
            }


            dataRow.setObject("meswp_context", new Params(meswpContext));
        } else {
            // New row with input from avalue. The same confirmation rules are applied before it is
            // appended.
            dataRow = new DataRowImpl();
            dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
            dataRow.setString("input", inParams.getString("avalue"));


            DataRow output = new DataRowImpl();
            dataRow.setObject("output", new Params(output));

            DataRow showInfo = new DataRowImpl();
            dataRow.setObject("show_info", new Params(showInfo));

            if (meswpContext.notExistsOrIsEmpty("is_rework") || "n".equals(meswpContext.getString("is_rework"))) {
                if (meswpContext.existsAndNotEmpty("production_confirm")
                        && "y".equals(meswpContext.getString("production_confirm"))) {
                    dataRow.setObject("jump_rule", "p");
                    dataRow.setString("is_break", "y");

                    meswpContext.remove("cur_lbs");
                } else {
                    dataRow.remove("jump_rule");
                    dataRow.setString("is_break", "n");
                }
            }

            dataRow.setObject("meswp_context", new Params(meswpContext));

            behaviorParam.add(dataRow);
        }
        return result;
    }

    /**
     * 生產報工,依 mo_info 的 cal_res_type 與 include_pos 選擇報工方式
     *
     * @param inParams 行為參數
     * @return 帶回行為參數的結果
     */
    public DataRow moWpProduction(DataRow inParams) {
        checkParams(inParams, null);
        DataRow result = DataRowImpl.create();
        result.setObject(getBehaviorParamsKey(), inParams.getObject(getBehaviorParamsKey()));
        DataRow mesWpContext = getMesWpContextForBehaviorParam(inParams);
        // mo_info is put into the context by checkLb; this step depends on it and on wp_info.
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        // cal_res_type 2 means production per station through mesWpInvestService, with parameter
        // keys prefixed by 'a'. Otherwise include_pos picks mesInvestService or
        // mesInvestNoMtrlLocService. In each branch the check runs outside the transaction and the
        // save inside doMasterTransactionWrapper.
        if (2 == moInfo.getInt("cal_res_type")) {
            DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
            DataRow p = DataRowImpl.create();
            p.setObject("aorg_code", moInfo.getObject("org_code"));
            p.setObject("amo_code", moInfo.getObject("mo_code"));
            p.setObject("amo_tpwp_id", wpInfo.getObject("mo_tpwp_id"));
            p.setObject("awp_code", wpInfo.getObject("wp_code"));
            if (mesWpContext.existsAndNotEmpty("wu_code")) {
                // wu_code is passed only when the context has one.
                p.setObject("awu_code", mesWpContext.getObject("wu_code"));
            }

            mesWpInvestService.mesWpProductionCheck(p);
            checkHelper.doMasterTransactionWrapper(() -> mesWpInvestService.mesWpProduction(p));
        } else {
            if (1 == moInfo.getInt("include_pos")) {
                DataRow p = DataRowImpl.create();
                p.setObject("org_code", moInfo.getObject("org_code"));
                p.setObject("pl_code", moInfo.getObject("pl_code"));
                p.setObject("mo_code", moInfo.getObject("mo_code"));
                p.setObject("pbdate", moInfo.getObject("pbdate"));
                p.setObject("phase_code", moInfo.getObject("phase_code"));

                mesInvestService.checkInvest(p);
                checkHelper.doMasterTransactionWrapper(() -> mesInvestService.saveInvest(p));
            } else {
                DataRow p = DataRowImpl.create();
                p.setObject("org_code", moInfo.getObject("org_code"));
                p.setObject("pl_code", moInfo.getObject("pl_code"));
                p.setObject("mo_code", moInfo.getObject("mo_code"));
                p.setObject("pbdate", moInfo.getObject("pbdate"));
                p.setObject("phase_code", moInfo.getObject("phase_code"));

                mesInvestNoMtrlLocService.checkInvestMo(p);
                checkHelper.doMasterTransactionWrapper(() -> mesInvestNoMtrlLocService.saveInvest(p));
            }
        }
        // Clearing production_confirm lets steps that read it, such as checkMoWp and
        // checkLbCpxPack, stop breaking. The context is not written back here, so later steps see
        // this only through the object the step row already holds.
        mesWpContext.remove("production_confirm");
        return result;
    }

    /**
     * LB 條碼 Rc 檢查
     *
     * @param inParams 行為參數
     * @return 帶回行為參數的結果
     */
    public DataRow checkLbRc(DataRow inParams) {
        checkParams(inParams, null);
        DataRow result = DataRowImpl.create();
        result.setObject(getBehaviorParamsKey(), inParams.getObject(getBehaviorParamsKey()));

        DataRow mesWpContext = getMesWpContextForBehaviorParam(inParams);
        // 没条码,直接报错
        if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.getColumn("lb_code")));
        }
        // 不返工的資料,需要檢查
        if (mesWpContext.notExistsOrIsEmpty("is_rework") || "n".equals(mesWpContext.getString("is_rework"))) {
            // 逻辑全在这里
            mesLbScanCheckService.checkLbCodeRcForWpcl(mesWpContext);

            // Only the non-rework path checks and stores the context. For rework labels the table
            // is returned unchanged.
            DataTable behaviorParam = inParams.getObject(getBehaviorParamsKey(), DataTable.class);
            DataRowImpl dataRow = behaviorParam.stream().filter(rowP -> rowP.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
            // 把 meswp_context 存入對應的行為參數
            if (dataRow != null) {
                // The service may have edited the context, so it is stored on the step row again.
                dataRow.setObject("meswp_context", new Params(mesWpContext));
            } else {
                // New row: input from avalue, empty output and show_info, and the context.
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
        }
        return result;
    }

    /**
     * 工序時間管控檢查
     *
     * @param inParams 行為參數
     * @return 帶回行為參數的結果
     */
    public DataRow checkWpTime(DataRow inParams) {
        checkParams(inParams, null);
        DataRow result = DataRowImpl.create();
        result.setObject(getBehaviorParamsKey(), inParams.getObject(getBehaviorParamsKey()));

        DataRow mesWpContext = getMesWpContextForBehaviorParam(inParams);
        // 没条码,直接报错
        if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.getColumn("lb_code")));
        }
        // 不返工的資料,需要檢查
        if (mesWpContext.notExistsOrIsEmpty("is_rework") || "n".equals(mesWpContext.getString("is_rework"))) {
            // 逻辑全在这里
            mesLbScanCheckService.wpTimeControllForWpcl(mesWpContext, false);

            // As in checkLbRc, the context is written to the step row only after
            // wpTimeControllForWpcl passes. For rework labels nothing is checked or stored.
            DataTable behaviorParam = inParams.getObject(getBehaviorParamsKey(), DataTable.class);
            DataRowImpl dataRow = behaviorParam.stream().filter(rowP -> rowP.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
            // 把 meswp_context 存入對應的行為參數
            if (dataRow != null) {
                dataRow.setObject("meswp_context", new Params(mesWpContext));
            } else {
                // Missing step row: one is created with empty output and show_info to hold the
                // context.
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
        }
        return result;
    }

    /**
     * Rpho 狀態檢查
     *
     * @param inParams 行為參數
     * @return 帶回行為參數的結果
     */
    public DataRow checkRpho(DataRow inParams) {
        checkParams(inParams, null);
        DataRow result = DataRowImpl.create();
        result.setObject(getBehaviorParamsKey(), inParams.getObject(getBehaviorParamsKey()));

        DataRow mesWpContext = getMesWpContextForBehaviorParam(inParams);
        // 没条码,直接报错
        if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.getColumn("lb_code")));
        }
        // 不返工的資料,需要檢查
        if (mesWpContext.notExistsOrIsEmpty("is_rework") || "n".equals(mesWpContext.getString("is_rework"))) {
            // 逻辑全在这里
            mesLbScanCheckService.checkRphoStatForWpcl(mesWpContext);

            // Write-back after checkRphoStatForWpcl passes. A failure throws before the step row
            // is touched.
            DataTable behaviorParam = inParams.getObject(getBehaviorParamsKey(), DataTable.class);
            DataRowImpl dataRow = behaviorParam.stream().filter(rowP -> rowP.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
            // 把 meswp_context 存入對應的行為參數
            if (dataRow != null) {
                dataRow.setObject("meswp_context", new Params(mesWpContext));
            } else {
                // New row for the context, with input from avalue.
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
        }
        return result;
    }

    /**
     * 抽樣檢驗檢查
     *
     * @param inParams 行為參數
     * @return 帶回行為參數的結果
     */
    public DataRow checkSampleQc(DataRow inParams) {
        checkParams(inParams, null);
        DataRow result = DataRowImpl.create();
        result.setObject(getBehaviorParamsKey(), inParams.getObject(getBehaviorParamsKey()));

        DataRow mesWpContext = getMesWpContextForBehaviorParam(inParams);
        // 没条码,直接报错
        if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.getColumn("lb_code")));
        }
        // 不返工的資料,需要檢查
        if (mesWpContext.notExistsOrIsEmpty("is_rework") || "n".equals(mesWpContext.getString("is_rework"))) {
            // 逻辑全在这里
            mesLbScanCheckService.checkSampleQC(mesWpContext);

            // checkSampleQC here only validates; its returned row is ignored. sampleQc, by
            // contrast, saves when the returned row is non-null.
            DataTable behaviorParam = inParams.getObject(getBehaviorParamsKey(), DataTable.class);
            DataRowImpl dataRow = behaviorParam.stream().filter(rowP -> rowP.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
            // 把 meswp_context 存入對應的行為參數
            if (dataRow != null) {
                dataRow.setObject("meswp_context", new Params(mesWpContext));
            } else {
                // New row holding the context, appended to the table.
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
        }
        return result;
    }

    /**
     * Sdcl 條碼檢查
     *
     * @param inParams 行為參數
     * @return 帶回行為參數的結果
     */
    public DataRow checkSdclLb(DataRow inParams) {
        checkParams(inParams, null);
        DataRow result = DataRowImpl.create();
        result.setObject(getBehaviorParamsKey(), inParams.getObject(getBehaviorParamsKey()));

        DataRow mesWpContext = getMesWpContextForBehaviorParam(inParams);
        // 没条码,直接报错
        if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.getColumn("lb_code")));
        }
        // 不返工的資料,需要檢查
        if (mesWpContext.notExistsOrIsEmpty("is_rework") || "n".equals(mesWpContext.getString("is_rework"))) {
            // 逻辑全在这里
            mesLbScanCheckService.checkSdclLbForWpcl(mesWpContext);

            // Write-back after checkSdclLbForWpcl passes, following the same pattern as the other
            // label checks.
            DataTable behaviorParam = inParams.getObject(getBehaviorParamsKey(), DataTable.class);
            DataRowImpl dataRow = behaviorParam.stream().filter(rowP -> rowP.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
            // 把 meswp_context 存入對應的行為參數
            if (dataRow != null) {
                dataRow.setObject("meswp_context", new Params(mesWpContext));
            } else {
                // New row with empty output and show_info, holding the context.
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
        }
        return result;
    }

    /**
     * 首件檢查,有 cpx_context 時逐個工單檢查
     *
     * @param inParams 行為參數
     * @return 帶回行為參數的結果
     */
    public DataRow checkFirstQc(DataRow inParams) {
        checkParams(inParams, null);
        DataRow result = DataRowImpl.create();
        result.setObject(getBehaviorParamsKey(), inParams.getObject(getBehaviorParamsKey()));

        DataRow mesWpContext = getMesWpContextForBehaviorParam(inParams);
        // 没条码,直接报错
        if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.getColumn("lb_code")));
        }
        // 不返工的資料,需要檢查
        if (mesWpContext.notExistsOrIsEmpty("is_rework") || "n".equals(mesWpContext.getString("is_rework"))) {
            // 逻辑全在这里
            if (mesWpContext.existsAndNotEmpty("cpx_context")) {
                DataRow cpxContext = mesWpContext.getObject("cpx_context", DataRow.class);
                // Each order in cpx_context gets its own first-piece check; a failure on any order
                // stops the step.
                for (String moCode : cpxContext.keySet()) {
                    DataRow newContext = cpxContext.getObject(moCode, DataRow.class);
                    mesLbScanCheckService.checkMoFirstPieceForWpcl(newContext);
                }
            } else {
                mesLbScanCheckService.checkMoFirstPieceForWpcl(mesWpContext);
            }

            // The context is stored only on the non-rework path, after the first-piece checks
            // pass.
            DataTable behaviorParam = inParams.getObject(getBehaviorParamsKey(), DataTable.class);
            DataRowImpl dataRow = behaviorParam.stream().filter(rowP -> rowP.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
            // 把 meswp_context 存入對應的行為參數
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
        }
        return result;
    }

    /**
     * WP提交
     *
     * @param inParams 行為參數
     * @return 帶回行為參數的結果
     */
    public DataRow wpSubmit(DataRow inParams) {
        checkParams(inParams, null);
        DataRow result = DataRowImpl.create();
        result.setObject(getBehaviorParamsKey(), inParams.getObject(getBehaviorParamsKey()));

        DataRow mesWpContext = getMesWpContextForBehaviorParam(inParams);
        // 没条码,直接报错
        if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.getColumn("lb_code")));
        }

        // 每筆條碼的 old_lbwp_pbdate 設為伺服器時間
        DataTable dataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
        // Every label row gets old_lbwp_pbdate set to the server time before submission. This runs
        // before the wp_info check, so a failing call leaves the stamps on the rows.
        dataTable.forEach(row -> row.setObject("old_lbwp_pbdate", masterDaoHelper.getServerDateTime()));
        if (mesWpContext.notExistsOrIsEmpty("wp_info")) {
            throw new BusinessException(messageHelper.get("bs.msg.2670"));
        }
        DataTable table = mesWpContext.getObject("cur_lbs", DataTable.class);
        // lb_info is replaced by the first cur_lbs row before submission.
        mesWpContext.setObject("lb_info", table.get(0));
        // Submission runs in one master transaction. The step-row write-back comes after it, so an
        // exception leaves the step row untouched.
        checkHelper.doMasterTransactionWrapper(() -> mesLbScanSubmitService.submitForWpcl(mesWpContext));

        DataTable behaviorParam = inParams.getObject(getBehaviorParamsKey(), DataTable.class);
        DataRowImpl dataRow = behaviorParam.stream().filter(rowP -> rowP.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
        // 把 meswp_context 存入對應的行為參數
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
     * 取得來源條碼的列印資料
     *
     * @param inParams 行為參數,含 print_method 與 avalue(條碼)
     * @return 帶回行為參數的結果
     */
    public DataRow printSrcLb(DataRow inParams) {
        checkParams(inParams, null);
        DataRow result = DataRowImpl.create();
        result.setObject(getBehaviorParamsKey(), inParams.getObject(getBehaviorParamsKey()));
        // printData starts as an empty row. When the context lacks org_code, mo_code or wp_code,
        // or no print_method is given, an empty print_data is stored.
        DataRow printData = DataRowImpl.create();
        DataRow mesWpContext = getMesWpContextForBehaviorParam(inParams);
        if (mesWpContext.existsAndNotEmpty("org_code")
                && mesWpContext.existsAndNotEmpty("mo_code")
                && mesWpContext.existsAndNotEmpty("wp_code")
                && inParams.existsAndNotEmpty("print_method")) {
            DataRow p = DataRowImpl.create();
            p.setObject("org_code", mesWpContext.getObject("org_code"));
            p.setObject("mo_code", mesWpContext.getObject("mo_code"));
            p.setObject("wp_code", mesWpContext.getObject("wp_code"));
            p.setObject("print_method", inParams.getObject("print_method"));
            // The label printed is the scanned avalue, not a label from the context.
            p.setObject("lb_code", inParams.getObject("avalue"));

            printData = mesLbScanCommonService.getPrintMoTpwpData(p);
        }
        // Non-null unless the service returns null, in which case print_data is left as it was.
        if (printData != null) {
            DataTable behaviorParam = inParams.getObject(getBehaviorParamsKey(), DataTable.class);
            DataRowImpl dataRow = behaviorParam.stream().filter(row -> row.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);

            // 把 print_data 存入對應的行為參數
            if (dataRow != null) {
                // Only an existing step row receives print_data; no row is created here.
                dataRow.setObject("print_data", new Params(printData));
            }
        }
        return result;
    }

    /**
     * 取得新產生條碼(new_lbs)的列印資料
     *
     * @param inParams 行為參數,含 print_method
     * @return 帶回行為參數的結果
     */
    public DataRow printTfLb(DataRow inParams) {
        checkParams(inParams, null);
        DataRow result = DataRowImpl.create();
        result.setObject(getBehaviorParamsKey(), inParams.getObject(getBehaviorParamsKey()));
        DataRow printData = DataRowImpl.create();
        DataRow mesWpContext = getMesWpContextForBehaviorParam(inParams);
        if (mesWpContext.existsAndNotEmpty("org_code")
                && mesWpContext.existsAndNotEmpty("mo_code")
                && mesWpContext.existsAndNotEmpty("wp_code")
                && mesWpContext.existsAndNotEmpty("new_lbs")
                && inParams.existsAndNotEmpty("print_method")) {
            DataRow p = DataRowImpl.create();
            p.setObject("org_code", mesWpContext.getObject("org_code"));
            p.setObject("mo_code", mesWpContext.getObject("mo_code"));
            // Prints the labels in new_lbs, which createTfLb, createOutTfLb or checkTfLb put
            // there. They are passed as select_data with type 1; printAccLb passes acc_lbs with
            // type 2.
            p.setObject("select_data", mesWpContext.getObject("new_lbs"));
            p.setObject("type", 1);
            p.setObject("print_method", inParams.getObject("print_method"));

            printData = mesLbScanCommonService.getPrintData(p);
        }
        if (printData != null) {
            DataTable behaviorParam = inParams.getObject(getBehaviorParamsKey(), DataTable.class);
            DataRowImpl dataRow = behaviorParam.stream().filter(row -> row.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);

            // 把 print_data 存入對應的行為參數
            if (dataRow != null) {
                // Stored on an existing step row only; a missing row is not created.
                dataRow.setObject("print_data", new Params(printData));
            }
        }
        return result;
    }

    /**
     * 取得 acc_lbs 條碼的列印資料
     *
     * @param inParams 行為參數,含 print_method
     * @return 帶回行為參數的結果
     */
    public DataRow printAccLb(DataRow inParams) {
        checkParams(inParams, null);
        DataRow result = DataRowImpl.create();
        result.setObject(getBehaviorParamsKey(), inParams.getObject(getBehaviorParamsKey()));
        DataRow printData = DataRowImpl.create();
        DataRow mesWpContext = getMesWpContextForBehaviorParam(inParams);
        if (mesWpContext.existsAndNotEmpty("org_code")
                && mesWpContext.existsAndNotEmpty("mo_code")
                && mesWpContext.existsAndNotEmpty("wp_code")
                && mesWpContext.existsAndNotEmpty("acc_lbs")
                && inParams.existsAndNotEmpty("print_method")) {
            DataRow p = DataRowImpl.create();
            p.setObject("org_code", mesWpContext.getObject("org_code"));
            p.setObject("mo_code", mesWpContext.getObject("mo_code"));
            // acc_lbs rows carry the acclb_code values written by createAccLb or accLbCheck and
            // are passed with type 2.
            p.setObject("select_data", mesWpContext.getObject("acc_lbs"));
            p.setObject("type", 2);
            p.setObject("print_method", inParams.getObject("print_method"));

            printData = mesLbScanCommonService.getPrintData(p);
        }
        if (printData != null) {
            DataTable behaviorParam = inParams.getObject(getBehaviorParamsKey(), DataTable.class);
            DataRowImpl dataRow = behaviorParam.stream().filter(row -> row.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);

            // 把 print_data 存入對應的行為參數
            if (dataRow != null) {
                dataRow.setObject("print_data", new Params(printData));
            }
        }
        return result;
    }

	/**
	 * 取样
	 */
	public DataRow sampleQc(final DataRow inParams) {
		// The scan is required, and its missing-value message names lb_code.
		this.checkParams(inParams, "lb_code");
		
		final DataRow result = DataRowImpl.create();
		result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));
		
		final String lbCode = inParams.getString(this.getScanValueKey());
		
		final DataRow mesWpContext = this.getMesWpContextForBehaviorParam(inParams);
		
		// When no label was registered earlier, the scanned one becomes cur_lbs for the sample
		// check. cur_lbs is removed again at the end.
		if(mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
			final DataTable outCurLbs = new DataTable();
			outCurLbs.add((DataRowImpl) new DataRowImpl().setObject("lb_code", lbCode));
			mesWpContext.setObject("cur_lbs", outCurLbs);
		}
		
		// A null result means no sample is taken for this label, so nothing is saved and the step
		// row is untouched.
		final DataRow dsSample = mesLbScanCheckService.checkSampleQC(mesWpContext);
		
		if(dsSample != null) {
			// wp_rs defaults to 1 only when missing, keeping an earlier NG result.
			if(mesWpContext.notExistsOrIsEmpty("wp_rs")) {
				mesWpContext.setObject("wp_rs", 1);
			}
			// The sample is saved in a master transaction with the context and the row returned by
			// the check.
			checkHelper.doMasterTransactionWrapper(() -> mesQcWpScanService.saveSampleQC(mesWpContext, dsSample));
		
			if(inParams.existsAndNotEmpty("behavior_seq")) {
				final DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
				DataRowImpl dataRow = behaviorParam.stream().filter(row7 -> {
					final long behaviorSeq = row7.getLong("behavior_seq");
					return behaviorSeq == inParams.getLong("behavior_seq");
				}).findFirst().orElse(null);
				if(dataRow != null) {
					dataRow.setObject("input", lbCode);
					// Sets is_break 'y' after a saved sample. The context itself is not written to
					// the step row here.
					dataRow.setObject("is_break", "y");
					final DataRow showInfo = dataRow.getObject("show_info", DataRow.class);
					showInfo.setObject("lb_code", lbCode);
				}else {
					dataRow = new DataRowImpl();
					dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
					dataRow.setString("input", lbCode);
					final DataRow output = DataRowImpl.create();
					dataRow.setObject("output", new Params(output));
					dataRow.setString("is_break", "y");
					final DataRow showInfo = DataRowImpl.create();
					showInfo.setString("lb_code", lbCode);
					dataRow.setObject("show_info", new Params(showInfo));
					behaviorParam.add(dataRow);
				}
				result.setObject(this.getBehaviorParamsKey(), behaviorParam);
			}
		}
		// Runs on both paths, and also drops a cur_lbs that existed before the call.
		mesWpContext.remove("cur_lbs");
		return result;
	}

	/**
	 * 检验通过
	 */
	public DataRow wrulePassQc(final DataRow inParams) {
		this.checkParams(inParams, null);
		
		final DataRow result = DataRowImpl.create();
		result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));
		
		final DataRow mesWpContext = this.getMesWpContextForBehaviorParam(inParams);
		
		if(mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
			throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.getColumn("lb_code")));
		}
		
		if(mesWpContext.notExistsOrIsEmpty("lb_info")) {
		// 标签信息丢失，不能继续往下执行，请重新输入后重试!
			throw new BusinessException(messageHelper.get("bs.msg.2670"));
		}
		// lb_info, set by checkLb or a submit step, holds the label passQc judges.
		final DataRow lbInfo = mesWpContext.getObject("lb_info", DataRow.class);
		
		// passQc computes the final result from the context and lb_info; the int is stored as
		// final_rs.
		final int finalRs = mesQcWpScanService.passQc(mesWpContext, lbInfo);
		mesWpContext.setObject("final_rs", finalRs);
		// When lb_info carries lbwp_cur_wvalue, each cur_lbs row with the same lb_code gets that
		// value and final_rs. Example: lb_info L1 and cur_lbs [L1, L2] update only L1.
		if(lbInfo.existsAndNotEmpty("lbwp_cur_wvalue")) {
			final DataTable curLbs = mesWpContext.getObject("cur_lbs", DataTable.class);
			for(DataRow dataRow: curLbs.getRows()) {
				if(dataRow.getString("lb_code").equals(lbInfo.getString("lb_code"))) {
					dataRow.setObject("lbwp_cur_wvalue", lbInfo.getObject("lbwp_cur_wvalue"));
					dataRow.setObject("final_rs", finalRs);
				}
			}
		}
		
		// 收集信息到context
		final DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
		DataRowImpl dataRow = behaviorParam.stream().filter(rowP -> {
			final long behaviorSeq = rowP.getLong("behavior_seq");
			return behaviorSeq == inParams.getLong("behavior_seq");
		}).findFirst().orElse(null);
		if(dataRow != null) {
			dataRow.setObject("meswp_context", new Params(mesWpContext));
		}else {
			// Missing step row: created to hold the context, with input from avalue.
			dataRow = new DataRowImpl();
			dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
			dataRow.setString("input", inParams.getString("avalue"));
			final DataRow output = new DataRowImpl();
			dataRow.setObject("output", new Params(output));
			final DataRow showInfo = new DataRowImpl();
			dataRow.setObject("show_info", new Params(showInfo));
			dataRow.setObject("meswp_context", new Params(mesWpContext));
			behaviorParam.add(dataRow);
		}
		
		return result;
	}

	/**
	 * 确认流转结果
	 */
	public DataRow cfmWpRs(final DataRow inParams) {
		this.checkParams(inParams, null);
		
		final DataRow result = DataRowImpl.create();
		result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));
		
		final DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
		DataRowImpl dataRow = behaviorParam.stream().filter(rowP -> {
			final long behaviorSeq = rowP.getLong("behavior_seq");
			return behaviorSeq == inParams.getLong("behavior_seq");
		}).findFirst().orElse(null);
		if(dataRow != null) {
			final DataRow output = dataRow.getObject("output", DataRow.class);
			output.setObject("wp_rs", 1);
			output.setObject("final_rs", 1);
			dataRow.setObject("output", new Params(output));
			final DataRow showInfo = dataRow.getObject("show_info", DataRow.class);
			// Display text comes from columnMapHelper for column wp_rs with value 1.
			showInfo.setObject("wp_rs", columnMapHelper.getColumnValueName("wp_rs", 1));
			dataRow.setObject("show_info", new Params(showInfo));
		}else {
			// New row holding the confirmed results in output.
			dataRow = new DataRowImpl();
			dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
			dataRow.setString("input", inParams.getString("avalue"));
			final DataRow output = new DataRowImpl();
			output.setObject("wp_rs", 1);
			output.setObject("final_rs", 1);
			dataRow.setObject("output", new Params(output));
			final DataRow showInfo = new DataRowImpl();
			showInfo.setObject("wp_rs", columnMapHelper.getColumnValueName("wp_rs", 1));
			dataRow.setObject("show_info", new Params(showInfo));
			behaviorParam.add(dataRow);
		}
		return result;
	}

    /**
	 * 校验流转结果已确认
	 */
	public DataRow checkWpRs(final DataRow inParams) {
		this.checkParams(inParams, null);
		
		final DataRow result = DataRowImpl.create();
		result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));
		
		final DataRow mesWpContext = this.getMesWpContextForBehaviorParam(inParams);
		// Forces wp_type 2 before the check, whatever earlier steps set.
		mesWpContext.setObject("wp_type", 2);
		
		// Passes when wp_rs is 1 or lbwp_qcs holds entries. Example: wp_rs 0 with lbwp_qcs [N01]
		// passes, while wp_rs missing and no lbwp_qcs fails with bs.msg.3759.
		if((mesWpContext.notExistsOrIsEmpty("wp_rs") || mesWpContext.getInt("wp_rs") != 1)
		   && mesWpContext.notExistsOrIsEmpty("lbwp_qcs")) {
			// 工票结果未确认，请先确认工票结果后重试!
			throw new BusinessException(messageHelper.get("bs.msg.3759"));
		}
		
		// 收集信息到context
		final DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
		DataRowImpl dataRow = behaviorParam.stream().filter(rowP -> {
			final long behaviorSeq = rowP.getLong("behavior_seq");
			return behaviorSeq == inParams.getLong("behavior_seq");
		}).findFirst().orElse(null);
		if(dataRow != null) {
			dataRow.setObject("meswp_context", new Params(mesWpContext));
		}else {
			dataRow = new DataRowImpl();
			dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
			dataRow.setString("input", inParams.getString("avalue"));
			final DataRow output = new DataRowImpl();
			dataRow.setObject("output", new Params(output));
			final DataRow showInfo = new DataRowImpl();
			dataRow.setObject("show_info", new Params(showInfo));
			dataRow.setObject("meswp_context", new Params(mesWpContext));
			behaviorParam.add(dataRow);
		}
		
		return result;
	}

	/**
	 * 验证传递标签
	 */
	public DataRow checkTfLb(final DataRow inParams) {
		// The scan is required, and its missing-value message names bs_tflb_code.
		this.checkParams(inParams, "bs_tflb_code");
		
		final DataRow result = DataRowImpl.create();
		result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));
		
		// The transfer label is read from avalue.
		final String tfLbCode = inParams.getString("avalue");
		
		final DataRow mesWpContext = this.getMesWpContextForBehaviorParam(inParams);
		
		if(mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
		// 当前标签信息未加载，请重新输入标签或工票条码重试!
			throw new BusinessException(messageHelper.get("bs.msg.2675"));
		}
		
		if(mesWpContext.notExistsOrIsEmpty("wp_info")) {
			// 工票信息丢失，请重新输入工票重试
			throw new BusinessException(messageHelper.get("bs.msg.2681"));
		}

		// A scan equal to a current label is not added to new_lbs; the transfer check below still
		// runs.
		final boolean lbCode = mesWpContext.getObject("cur_lbs", DataTable.class).stream().anyMatch(row8 -> {
			return row8.getString("lb_code").equals(tfLbCode);
		});
		if(!lbCode) {
			// A transfer label already in new_lbs fails as a duplicate; a new one is appended.
			// Example: new_lbs [T1] and a scan of T2 give [T1, T2].
			if(mesWpContext.existsAndNotEmpty("new_lbs")) {
				final DataTable newLbs = mesWpContext.getObject("new_lbs", DataTable.class);
				final boolean match = newLbs.stream().anyMatch(row8 -> {
					return row8.getString("lb_code").equals(tfLbCode);
				});
				if(match) {
				// 记录 %1 已存在,但存在多个相同列数据!
					final String mess = messageHelper.getColumn("bs_tflb_code") + messageHelper.get("common.colon")
							+ tfLbCode;
					throw new BusinessException(messageHelper.getAsFormat("common.record.multi.column.exists", mess));
				}
			}
			DataTable dataTable = new DataTable();
			if(mesWpContext.existsAndNotEmpty("new_lbs")) {
				dataTable = mesWpContext.getObject("new_lbs", DataTable.class);
			}
			dataTable.add((DataRowImpl) DataRowImpl.create().setObject("lb_code", tfLbCode));
			mesWpContext.setObject("new_lbs", dataTable);
		}
		// wp_type 3 is set before checkTransLbs validates new_lbs against the context.
		mesWpContext.setObject("wp_type", 3);
		mesLbScanCheckService.checkTransLbs(mesWpContext);
		
		// 收集信息到context
		final DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
		DataRowImpl dataRow = behaviorParam.stream().filter(rowP -> {
			final long behaviorSeq = rowP.getLong("behavior_seq");
			return behaviorSeq == inParams.getLong("behavior_seq");
		}).findFirst().orElse(null);
		if(dataRow != null) {
			// The scanned transfer label is shown in show_info, and the context is stored.
			final DataRow showInfo = dataRow.getObject("show_info", DataRow.class);
			showInfo.setObject("bs_tflb_code", tfLbCode);
			dataRow.setObject("meswp_context", new Params(mesWpContext));
		}else {
			dataRow = new DataRowImpl();
			dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
			dataRow.setString("input", inParams.getString("avalue"));
			final DataRow output = new DataRowImpl();
			dataRow.setObject("output", new Params(output));
			final DataRow showInfo = new DataRowImpl();
			showInfo.setObject("bs_tflb_code", tfLbCode);
			dataRow.setObject("show_info", new Params(showInfo));
			dataRow.setObject("meswp_context", new Params(mesWpContext));
			behaviorParam.add(dataRow);
		}
		
		return result;
	}

	/**
	 * 验证传递标签数量相等
	 */
	public DataRow checkTfLbCmp(final DataRow inParams) {
		this.checkParams(inParams, null);
		
		final DataRow result = DataRowImpl.create();
		result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));

		final DataRow mesWpContext = this.getMesWpContextForBehaviorParam(inParams);
		
		if(mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
			// 当前标签信息未加载，请重新输入标签或工票条码重试!
			throw new BusinessException(messageHelper.get("bs.msg.2675"));
		}

		if(mesWpContext.notExistsOrIsEmpty("wp_info")) {
			// 工票信息丢失，请重新输入工票重试
			throw new BusinessException(messageHelper.get("bs.msg.2681"));
		}
		BigDecimal newLbQty = BigDecimal.ZERO;
		BigDecimal lbQty = BigDecimal.ZERO;
		if(mesWpContext.existsAndNotEmpty("new_lbs")) {
			final DataTable newLbs = mesWpContext.getObject("new_lbs", DataTable.class);
			// Sums init_lb_qty over the new labels. lbQty is read from lb_info only inside this
			// branch, so with no new_lbs both stay zero and compare equal.
			newLbQty = newLbs.stream().map(o -> o.getNumeric("init_lb_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
			final DataRow lbInfo = mesWpContext.getObject("lb_info", DataRow.class);
			lbQty = lbInfo.getNumeric("lb_qty");
		}
		// 传递后的所有数量不能大于原标签数量!<br/>传递后标签数量:%1<br/>原标签数量:%2
		BusinessAssertion.isFalse(NumberUtils.greater(newLbQty, lbQty), messageHelper.getAsFormat("bs.msg.2682", newLbQty, lbQty));
		
		// 更新行
		if(inParams.existsAndNotEmpty("behavior_seq")) {
			final DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);		
			DataRowImpl dataRow = behaviorParam.stream().filter(row7 -> {
				final long behaviorSeq = row7.getLong("behavior_seq");
				return behaviorSeq == inParams.getLong("behavior_seq");
			}).findFirst().orElse(null);
			if(dataRow != null) {
				// Equal totals set is_break 'n' and jump_next 'y'; a smaller total sets is_break
				// 'y'.
				if(NumberUtils.equal(newLbQty, lbQty)) {
					dataRow.setObject("is_break", "n");
					dataRow.setObject("jump_next", "y");
				}else {
					dataRow.setObject("is_break", "y");
				}
			}else {
				// New row built with empty output and show_info, then the same break or jump
				// flags.
				dataRow = new DataRowImpl();
				dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
				dataRow.setString("input", inParams.getString("avalue"));
				final DataRow output = new DataRowImpl();
				dataRow.setObject("output", new Params(output));
				final DataRow showInfo = new DataRowImpl();
				dataRow.setObject("show_info", new Params(showInfo));
				if(NumberUtils.equal(newLbQty, lbQty)) {
					dataRow.setObject("is_break", "n");
					dataRow.setObject("jump_next", "y");
				}else {
					dataRow.setObject("is_break", "y");
				}
				behaviorParam.add(dataRow);
			}	
		}
		return result;
	}

    /**
	 * 创建转工票标签
	 */
	public DataRow createTfLb(final DataRow inParams) {
		this.checkParams(inParams, null);
		
		final DataRow result = DataRowImpl.create();
		result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));
		
		final DataRow mesWpContext = this.getMesWpContextForBehaviorParam(inParams);
		
		if(mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
			// 当前标签信息未加载，请重新输入标签或工票条码重试!
			throw new BusinessException(messageHelper.get("bs.msg.2675"));
		}
		
		if(mesWpContext.notExistsOrIsEmpty("wp_info")) {
			// 工票信息丢失，请重新输入工票重试
			throw new BusinessException(messageHelper.get("bs.msg.2681"));
		}
		
		// 新工票编号、标签类型有效性校验、转工票标签种类不为空校验
		final DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
		BigDecimal lbStdQty = BigDecimal.ZERO;
		BigDecimal lbQty = BigDecimal.ZERO;
		// The standard per-label quantity comes from wp_info and is zero when unset.
		if(wpInfo.existsAndNotEmpty("lb_stdqty")) {
			lbStdQty = wpInfo.getNumeric("lb_stdqty");
		}
		
		if(mesWpContext.existsAndNotEmpty("lb_info")) {
			final DataRow lbInfo = mesWpContext.getObject("lb_info", DataRow.class);
			// Quantity to transfer is the current label's lb_qty, zero when lb_info is absent.
			lbQty = lbInfo.getNumeric("lb_qty");
		}
		
		// Creation is refused once new_lbs exists, with bs.msg.2672 naming its first label.
		if(mesWpContext.existsAndNotEmpty("new_lbs")) {
			final DataTable newLbs = mesWpContext.getObject("new_lbs", DataTable.class);
			// 标签%1已执行传递，不可再重复传递，请重新输入!
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.2672", newLbs.get(0).getString("lb_code")));
		}
		
		// Requires a route entry of this order whose new_lbtype_code equals the station's and
		// which has a label template; otherwise the check fails with mes.msg.1873.
		final String sql = "select wp_code,new_lbtype_code,label_temp_code \n" + 
				"from bs_mo_tpwp where org_code=:org_code and mo_code=:mo_code and new_lbtype_code=:lbtype_code and label_temp_code is not null";
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", mesWpContext.getObject("org_code"));
		p.setObject("mo_code", mesWpContext.getObject("mo_code"));
		p.setObject("lbtype_code", wpInfo.getObject("new_lbtype_code"));
		final Boolean hasData = masterDaoHelper.hasData(sql, p);
		// 转工票标签：
		// 标签种类%1：不存在模板数据!
		BusinessAssertion.isTrue(hasData, messageHelper.getAsFormat("mes.msg.1873", wpInfo.getString("new_lbtype_code")));
		
		// 组装标签转换参数
		final DataRow temp = DataRowImpl.create();
		temp.setObject("org_code", mesWpContext.getObject("org_code"));
		temp.setObject("mo_code", mesWpContext.getObject("mo_code"));
		temp.setObject("wp_code", mesWpContext.getObject("wp_code"));
		// trans_total is the label quantity and lb_stdqty the per-label standard. diy_type 2 is
		// the creation type used for transfer labels here; createAccLb passes 3.
		temp.setObject("trans_total", lbQty);
		temp.setObject("lb_stdqty", lbStdQty);
		temp.setObject("lbtype_code", wpInfo.getObject("new_lbtype_code"));
		temp.setObject("diy_type", 2);
		temp.setObject("is_check_qty", "n");
		
		final DataRow newTfLbs = mesAccWpScanService.lbCreate(temp);
		
		// 更新 mes_wp_context
		final List<String> dsNewLb = newTfLbs.getObject("new_tf_lbs", List.class);
		DataTable dataTable = new DataTable();
		for(String newLb: dsNewLb) {
			DataRowImpl dataRow = new DataRowImpl();
			dataRow.setObject("lb_code", newLb);
			dataTable.add(dataRow);
		}
		mesWpContext.setObject("new_lbs", dataTable);
		
		// 收集信息到context
		final DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
		DataRowImpl dataRow = behaviorParam.stream().filter(rowP -> {
			final long behaviorSeq = rowP.getLong("behavior_seq");
			return behaviorSeq == inParams.getLong("behavior_seq");
		}).findFirst().orElse(null);
		if(dataRow != null) {
			final DataRow showInfo = dataRow.getObject("show_info", DataRow.class);
			// Codes are joined with '、' for display.
			showInfo.setObject("bs_tflb_code", String.join("、", dsNewLb));
			dataRow.setObject("meswp_context", new Params(mesWpContext));
		}else {
			dataRow = new DataRowImpl();
			dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
			dataRow.setString("input", inParams.getString("avalue"));
			final DataRow output = new DataRowImpl();
			dataRow.setObject("output", new Params(output));
			final DataRow showInfo = new DataRowImpl();
			showInfo.setObject("bs_tflb_code", String.join("、", dsNewLb));
			dataRow.setObject("show_info", new Params(showInfo));
			dataRow.setObject("meswp_context", new Params(mesWpContext));
			behaviorParam.add(dataRow);
		}
		
		return result;
	}

    /**
     * 关箱检查:当前标签数量加新标签数量不得超过标准包装数,刚好达到时设置跳转下一步
     */
    public DataRow checkCloseBox(DataRow inParams) {
        this.checkParams(inParams, null);
        DataRow result = DataRowImpl.create();
        // 输出参数中包含行为步骤集
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));
        DataRow mesWpContext = this.getMesWpContextForBehaviorParam(inParams);
        if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", new Object[]{messageHelper.getColumn("lb_code")}));
        }
        if (mesWpContext.notExistsOrIsEmpty("wp_info")) {
            throw new BusinessException(messageHelper.get("bs.msg.2670"));
        }
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        BigDecimal newLbQty = BigDecimal.ZERO;
        BigDecimal lbStdQty = BigDecimal.ZERO;
        BigDecimal lbQty = BigDecimal.ZERO;
        // With no lb_stdqty the limit stays zero, so any positive total fails.
        if (wpInfo.existsAndNotEmpty("lb_stdqty")) {
            lbStdQty = wpInfo.getNumeric("lb_stdqty");
        }
        if (mesWpContext.existsAndNotEmpty("new_lbs")) {
            DataTable newLbs = mesWpContext.getObject("new_lbs", DataTable.class);
            if (newLbs.isNotEmpty()) {
                // Uses the first new label's lb_qty, not a sum over new_lbs.
                newLbQty = newLbs.get(0).getNumeric("lb_qty");
            }
        }
        DataTable curLbs = mesWpContext.getObject("cur_lbs", DataTable.class);
        // cpx_context labels are merged into the context's cur_lbs table, which is edited in
        // place.
        if (mesWpContext.existsAndNotEmpty("cpx_context")) {
            DataRow cpxContext = mesWpContext.getObject("cpx_context", DataRow.class);
            for (String moCode : cpxContext.keySet()) {
                DataRow newContext = cpxContext.getObject(moCode, DataRow.class);
                DataTable lbTable = newContext.getObject("cur_lbs", DataTable.class);
                curLbs.addRows(lbTable.getRows());
            }
        }
        // 按列数倒序排列,去重时保留信息最全的标签行
        List<DataRowImpl> datas = curLbs.stream().sorted(Comparator.comparing(HashMap::size, Comparator.reverseOrder())).collect(Collectors.toList());
        curLbs.clear();
        curLbs.addRows(datas);
        // The TreeSet keyed on lb_code keeps the first row for each code, which after the sort is
        // the row with the most columns. Example: two L1 rows with 3 and 8 columns leave the
        // 8-column one.
        List<DataRowImpl> rows = curLbs.stream().collect(
                Collectors.collectingAndThen(
                        Collectors.toCollection(() -> new TreeSet<>(
                                Comparator.comparing(dataRow -> BsUtils.getKey(dataRow, new String[]{"lb_code"}))
                        )), ArrayList::new));
        curLbs.clear();
        curLbs.addRows(rows);
        // Column attributes are declared again after the table was cleared and refilled.
        curLbs.setColumnAttribute(new ColumnAttribute("wp_rs", "i"));
        curLbs.setColumnAttribute(new ColumnAttribute("cur_rs", "i"));
        curLbs.setColumnAttribute(new ColumnAttribute("final_rs", "i"));
        curLbs.setColumnAttribute(new ColumnAttribute("lb_grp_capacity", "n"));
        lbQty = curLbs.stream().map((o) -> {
            return o.getNumeric("lb_qty");
        }).reduce(BigDecimal.ZERO, BigDecimal::add);
        // Example: labels of 30 and 50 plus a new 20 make 100. A standard of 100 sets jump_next
        // 'y', 90 fails with bs.msg.2671, and 120 leaves the step unflagged.
        BigDecimal addQty = NumberUtils.add(lbQty, newLbQty);
        if (NumberUtils.greater(addQty, lbStdQty)) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2671", new Object[]{addQty, lbStdQty}));
        }
        // Only an exact match flags jump_next. The context is not written back here.
        if (NumberUtils.equal(addQty, lbStdQty) && inParams.existsAndNotEmpty("behavior_seq")) {
            DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
            DataRowImpl dataRow = behaviorParam.stream().filter(row -> row.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
            if (dataRow != null) {
                dataRow.setObject("jump_next", "y");
            } else {
                // New row carrying only jump_next 'y' and empty output and show_info.
                dataRow = new DataRowImpl();
                dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
                dataRow.setString("input", inParams.getString("avalue"));
                DataRow output = new DataRowImpl();
                dataRow.setObject("output", new Params(output));
                dataRow.setObject("jump_next", "y");
                DataRow showInfo = new DataRowImpl();
                dataRow.setObject("show_info", new Params(showInfo));
                behaviorParam.add(dataRow);
            }
        }

        return result;
    }

    /**
     * 生成转出调拨标签,并记录到上下文的new_lbs中
     */
    public DataRow createOutTfLb(DataRow inParams) {
        // 检查参数
        this.checkParams(inParams, null);
        DataRow result = DataRowImpl.create();
        // 输出参数中包含行为步骤集
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));
        DataRow mesWpContext = this.getMesWpContextForBehaviorParam(inParams);
        if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", new Object[]{messageHelper.getColumn("lb_code")}));
        }
        if (mesWpContext.notExistsOrIsEmpty("wp_info")) {
            throw new BusinessException(messageHelper.get("bs.msg.2670"));
        }
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        BigDecimal lbStdQty = BigDecimal.ZERO;
        if (wpInfo.existsAndNotEmpty("lb_stdqty")) {
            lbStdQty = wpInfo.getNumeric("lb_stdqty");
        }
        // Refused when new_lbs already exists, as in createTfLb.
        if (mesWpContext.existsAndNotEmpty("new_lbs")) {
            DataTable newLbs = mesWpContext.getObject("new_lbs", DataTable.class);
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2672", new Object[]{newLbs.get(0).getString("lb_code")}));
        }
        String sql = "select wp_code,new_lbtype_code,label_temp_code \n" +
                "from bs_mo_tpwp where org_code=:org_code and mo_code=:mo_code and new_lbtype_code=:lbtype_code and label_temp_code is not null";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", mesWpContext.getObject("org_code"));
        p.setObject("mo_code", mesWpContext.getObject("mo_code"));
        p.setObject("lbtype_code", wpInfo.getObject("new_lbtype_code"));
        Boolean hasData = masterDaoHelper.hasData(sql, p);
        BusinessAssertion.isTrue(hasData, messageHelper.getAsFormat("mes.msg.1873", new Object[]{wpInfo.getString("new_lbtype_code")}));
        DataRow temp = DataRowImpl.create();
        temp.setObject("org_code", mesWpContext.getObject("org_code"));
        temp.setObject("mo_code", mesWpContext.getObject("mo_code"));
        temp.setObject("wp_code", mesWpContext.getObject("wp_code"));
        // lbCreate is asked for a total of 1 rather than the label quantity, and only the first
        // returned code is kept.
        temp.setObject("trans_total", 1);
        temp.setObject("lb_stdqty", lbStdQty);
        temp.setObject("lbtype_code", wpInfo.getObject("new_lbtype_code"));
        temp.setObject("diy_type", 2);
        temp.setObject("is_check_qty", "n");
        // 生成一个新的转包标签
        DataRow newTfLbs = this.mesAccWpScanService.lbCreate(temp);
        List<String> newTfLbList = (List<String>) newTfLbs.getObject("new_tf_lbs", List.class);
        DataTable dataTable = new DataTable();
        dataTable.add((DataRowImpl) DataRowImpl.create().setObject("lb_code", newTfLbList.get(0)));
        // new_lbs becomes a single row holding that code; show_info shows it as ext_lb_code.
        mesWpContext.setObject("new_lbs", dataTable);
        DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
        DataRowImpl dataRow = behaviorParam.stream().filter(row -> row.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
        if (dataRow != null) {
            DataRow showInfo = dataRow.getObject("show_info", DataRow.class);
            showInfo.setObject("ext_lb_code", newTfLbList.get(0));
            dataRow.setObject("meswp_context", new Params(mesWpContext));
        } else {
            dataRow = new DataRowImpl();
            dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
            dataRow.setString("input", inParams.getString("avalue"));
            DataRow output = new DataRowImpl();
            dataRow.setObject("output", new Params(output));
            // 中间结果记录到标签行为原始类型数据集的show_info字段中
            DataRow showInfo = new DataRowImpl();
            showInfo.setObject("ext_lb_code", newTfLbList.get(0));
            dataRow.setObject("show_info", new Params(showInfo));
            dataRow.setObject("meswp_context", new Params(mesWpContext));
            behaviorParam.add(dataRow);
        }
        return result;
    }

    /**
     * 检查行为步骤-检查转出调拨标签
     */
    public DataRow checkOutTfLb(DataRow inParams) {
        // The scan is required, and its missing-value message names bs_ext_lb_code.
        this.checkParams(inParams, "bs_ext_lb_code");
        DataRow result = DataRowImpl.create();
        // 输出参数中包含行为步骤集
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));
        String extLbCode = inParams.getString("avalue");
        DataRow mesWpContext = this.getMesWpContextForBehaviorParam(inParams);
        if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", new Object[]{messageHelper.getColumn("lb_code")}));
        }
        // Checked before wp_info. Any existing new_lbs, created or scanned, blocks this step with
        // bs.msg.2673.
        if (mesWpContext.existsAndNotEmpty("new_lbs")) {
            DataTable newLbs = mesWpContext.getObject("new_lbs", DataTable.class);
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2673", new Object[]{newLbs.get(0).getString("lb_code")}));
        }
        if (mesWpContext.notExistsOrIsEmpty("wp_info")) {
            throw new BusinessException(messageHelper.get("bs.msg.2670"));
        }
        DataTable dataTable = new DataTable();
        dataTable.add((DataRowImpl) DataRowImpl.create().setObject("lb_code", extLbCode));
        // The scanned external label becomes the sole entry of new_lbs before checkTransLbs
        // validates it.
        mesWpContext.setObject("new_lbs", dataTable);
        // 检查转出调拨标签
        this.mesLbScanCheckService.checkTransLbs(mesWpContext);
        DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
        DataRowImpl dataRow = behaviorParam.stream().filter(row -> row.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
        if (dataRow != null) {
            DataRow showInfo = dataRow.getObject("show_info", DataRow.class);
            showInfo.setObject("ext_lb_code", extLbCode);
            dataRow.setObject("meswp_context", new Params(mesWpContext));
        } else {
            dataRow = new DataRowImpl();
            dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
            dataRow.setString("input", inParams.getString("avalue"));
            DataRow output = new DataRowImpl();
            dataRow.setObject("output", new Params(output));
            // 中间结果记录到标签行为原始类型数据集的show_info字段中
            DataRow showInfo = new DataRowImpl();
            showInfo.setObject("ext_lb_code", extLbCode);
            dataRow.setObject("show_info", new Params(showInfo));
            dataRow.setObject("meswp_context", new Params(mesWpContext));
            behaviorParam.add(dataRow);
        }
        return result;
    }

    /**
     * 扫描复合包装标签:检查重复扫描与混袋,未确认生产时再做关箱检查
     */
    public DataRow checkLbCpxPack(DataRow inParams) {
        // 检查参数
        this.checkParams(inParams, "lb_code");
        // 输入的值放在avalue属性上
        String lbCode = inParams.getString("avalue");
        DataRow result = DataRowImpl.create();
        // 输出参数中包含行为步骤集
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));
        // 包装上下文
        DataRow mesWpContext = this.getMesWpContextForBehaviorParam(inParams);

        // Rejects a code already in cur_lbs.
        if (mesWpContext.existsAndNotEmpty("cur_lbs")) {
            DataTable curLbs = mesWpContext.getObject("cur_lbs", DataTable.class);
            boolean lbCodeBool = curLbs.stream().anyMatch((row) -> row.getString("lb_code").equals(lbCode));
            if (lbCodeBool) {
                String mess = messageHelper.getColumn("lb_code") + messageHelper.get("common.colon") + lbCode;
                throw new BusinessException(messageHelper.getAsFormat("common.record.multi.column.exists", new Object[]{mess}));
            }
        }
        String aIsBatExec = "n";
        // is_bat_exec is read with the context as parameters, so it needs org_code, mo_code and
        // wp_code there; otherwise it stays 'n'.
        if (mesWpContext.existsAndNotEmpty("org_code") && mesWpContext.existsAndNotEmpty("mo_code") && mesWpContext.existsAndNotEmpty("wp_code")) {
            String sql = "select is_bat_exec from bs_mo_tpwp where org_code=:org_code and mo_code=:mo_code and wp_code=:wp_code";
            DataRow dataRow = this.masterDaoHelper.selectOne(sql, mesWpContext);
            if (dataRow != null) {
                aIsBatExec = dataRow.getString("is_bat_exec");
            }
        }
        DataTable dsGrpLb = new DataTable();
        // With batch execution, the label's newest order is found, then every label of that order
        // sharing the scanned label's non-null lb_grp. Example: L1 in group G with L2 and L3 adds
        // all three.
        if ("y".equals(aIsBatExec)) {
            String sql = "select a.mo_code,a.lb_code from mes_mo_lb a \n" +
                    "where a.org_code=:org_code and a.lb_code=:lb_code order by created_date desc";
            DataRow p = DataRowImpl.create();
            p.setObject("org_code", mesWpContext.getObject("org_code"));
            p.setObject("lb_code", lbCode);
            DataRow dsLbMo = this.masterDaoHelper.selectOne(sql, p);
            if (dsLbMo != null) {
                sql = "select a.lb_code from mes_mo_lb a where a.org_code=:org_code and a.mo_code=:mo_code \n" +
                        "and exists (select 1 from mes_mo_lb x where x.org_code=:org_code and x.mo_code=:mo_code \n" +
                        " and x.lb_code=:lb_code and x.lb_grp is not null and a.lb_grp=x.lb_grp)";
                p.setObject("mo_code", dsLbMo.getObject("mo_code"));
                dsGrpLb = this.masterDaoHelper.select(sql, p);
            }
        }
        DataTable curLbs = new DataTable();
        if (mesWpContext.existsAndNotEmpty("cur_lbs")) {
            curLbs = mesWpContext.getObject("cur_lbs", DataTable.class);
        }
        // Group rows are appended as returned; without a group only the scanned code is added.
        if (dsGrpLb.isNotEmpty()) {
            curLbs.addRows(dsGrpLb.getRows());
        } else {
            DataRowImpl lbRow = new DataRowImpl();
            lbRow.setObject("lb_code", lbCode);
            curLbs.add(lbRow);
        }
        //将当前扫描的标签加入
        mesWpContext.setObject("cur_lbs", curLbs);
        // wp_type 4 tells checkLb that cur_lbs was already built here.
        mesWpContext.setObject("wp_type", 4);
        mesWpContext.setString("is_lbwp_by_grp", "n");
        //检查混袋
        boolean mixedBags = this.mesPackWpScanService.mixedBagsForWpcl(mesWpContext);
        DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
        DataRowImpl dataRow = behaviorParam.stream().filter(row -> row.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
        if (dataRow != null) {
            dataRow.setObject("is_break", mixedBags ? "y" : "n");
            dataRow.setObject("meswp_context", new Params(mesWpContext));
            if (mixedBags) {
                // With confirmation pending, only the row whose code equals the scan is removed
                // from cur_lbs. Group members added with it stay, and jump_rule 'p' breaks the
                // flow.
                if (mesWpContext.existsAndNotEmpty("production_confirm") && "y".equals(mesWpContext.getString("production_confirm"))) {
                    List<DataRowImpl> curList = curLbs.stream().filter(row -> !row.getString("lb_code").equals(lbCode)).collect(Collectors.toList());
                    curLbs = new DataTable();
                    curLbs.addRows(curList);
                    mesWpContext.setObject("cur_lbs", curLbs);
                    dataRow.setObject("meswp_context", new Params(mesWpContext));
                    dataRow.setObject("jump_rule", "p");
                    dataRow.setObject("is_break", "y");
                    DataRow showInfo = new DataRowImpl();
                    dataRow.setObject("show_info", new Params(showInfo));
                } else {
                    dataRow.remove("jump_rule");
                    // Otherwise checkCloseBox runs on the same inParams. It throws bs.msg.2671
                    // when the total exceeds the standard, and its jump_next is copied.
                    DataRow closeResult = this.checkCloseBox(inParams);
                    DataTable closeParam = closeResult.getObject(this.getBehaviorParamsKey(), DataTable.class);
                    DataRowImpl closeRow = closeParam.stream().filter(row -> row.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
                    if (closeRow != null && closeRow.existsAndNotEmpty("jump_next")) {
                        dataRow.setObject("jump_next", closeRow.getObject("jump_next"));
                    }
                }
            }
            DataRow showInfo = dataRow.getObject("show_info", DataRow.class);
            // show_info lists the whole group when one was found.
            if (dsGrpLb.isNotEmpty()) {
                List<String> collect = dsGrpLb.stream().map((row) -> row.getString("lb_code")).collect(Collectors.toList());
                showInfo.setObject("lb_code", String.join("、", collect));
            } else {
                showInfo.setObject("lb_code", lbCode);
            }
            dataRow.setObject("show_info", new Params(showInfo));
        } else {
            dataRow = new DataRowImpl();
            dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
            dataRow.setString("input", inParams.getString("avalue"));
            DataRow output = new DataRowImpl();
            dataRow.setObject("output", new Params(output));
            dataRow.setObject("is_break", mixedBags ? "y" : "n");

            dataRow.setObject("meswp_context", new Params(mesWpContext));
            if (mixedBags) {
                if (mesWpContext.existsAndNotEmpty("production_confirm") && "y".equals(mesWpContext.getString("production_confirm"))) {
                    List<DataRowImpl> curList = curLbs.stream().filter(row -> !row.getString("lb_code").equals(lbCode)).collect(Collectors.toList());
                    curLbs = new DataTable();
                    curLbs.addRows(curList);
                    mesWpContext.setObject("cur_lbs", curLbs);
                    dataRow.setObject("meswp_context", new Params(mesWpContext));
                    dataRow.setObject("jump_rule", "p");
                    dataRow.setObject("is_break", "y");
                    // 中间结果记录到标签行为原始类型数据集的show_info字段中
                    DataRow showInfo = new DataRowImpl();
                    dataRow.setObject("show_info", new Params(showInfo));
                } else {
                    dataRow.remove("jump_rule");
                    // The new row is appended before checkCloseBox so that checkCloseBox finds it
                    // by behavior_seq. The contains test below prevents a second append.
                    behaviorParam.add(dataRow);
                    inParams.setObject(this.getBehaviorParamsKey(), behaviorParam);
                    DataRow closeResult = this.checkCloseBox(inParams);
                    DataTable closeParam = closeResult.getObject(this.getBehaviorParamsKey(), DataTable.class);
                    DataRowImpl closeRow = closeParam.stream().filter(row -> row.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);

                    if (closeRow != null && closeRow.existsAndNotEmpty("jump_next")) {
                        dataRow.setObject("jump_next", closeRow.getObject("jump_next"));
                    }
                }
            }
            DataRow showInfo = new DataRowImpl();
            if (dsGrpLb.isNotEmpty()) {
                List<String> collect = dsGrpLb.stream().map((row) -> row.getString("lb_code")).collect(Collectors.toList());
                showInfo.setObject("lb_code", String.join("、", collect));
            } else {
                showInfo.setObject("lb_code", lbCode);
            }
            dataRow.setObject("show_info", new Params(showInfo));
            // Appends the row unless the close-box branch already did.
            if (!behaviorParam.getRows().contains(dataRow)) {
                behaviorParam.add(dataRow);
            }
        }
        return result;
    }

    public DataRow checkPalletLpn(DataRow inParams) {
		checkParams(inParams, "pallet_code");
		DataRow result = DataRowImpl.create();
		result.setObject(getBehaviorParamsKey(), inParams.getObject(getBehaviorParamsKey()));
		String palletCode = inParams.getString("avalue");
		DataRow mesWpContext = getMesWpContextForBehaviorParam(inParams);
		if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
			throw new BusinessException(
					messageHelper.getAsFormat("common.column.value.is.null", messageHelper.getColumn("lb_code")));
		}
		// The pallet code is stored as lpn for checkLpn, and as pallet_code only after the check
		// passes.
		mesWpContext.setObject("lpn", palletCode);
		// mo_info must be in the context; its prod_code is copied to the context before checkLpn.
		DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
		// cur_lbs.mo_info.prod_code 一对多
		mesWpContext.setObject("prod_code", moInfo.getString("prod_code"));
		mesPackWpScanService.checkLpn(mesWpContext);

		mesWpContext.setObject("pallet_code", palletCode);
		DataTable behaviorParam = inParams.getObject(getBehaviorParamsKey(), DataTable.class);
		DataRowImpl dataRow = behaviorParam.stream()
				.filter(row -> row.getLong("behavior_seq") == inParams
						.getLong("behavior_seq"))
				.findFirst().orElse(null);
		if (dataRow != null) {
			DataRow showInfo = dataRow.getObject("show_info", DataRow.class);
			showInfo.setObject("pallet_code", palletCode);
			dataRow.setObject("meswp_context", new Params(mesWpContext));
		} else {
			dataRow = new DataRowImpl();
			dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
			dataRow.setString("input", inParams.getString("avalue"));
			DataRow output = new DataRowImpl();
			dataRow.setObject("output", new Params(output));
			DataRow showInfo = new DataRowImpl();
			showInfo.setObject("pallet_code", palletCode);
			dataRow.setObject("show_info", new Params(showInfo));
			dataRow.setObject("meswp_context", new Params(mesWpContext));

			behaviorParam.add(dataRow);
		}
		return result;
	}

	public DataRow packWpSubmit(DataRow inParams) {
		checkParams(inParams, null);
		DataRow result = DataRowImpl.create();
		result.setObject(getBehaviorParamsKey(), inParams.getObject(getBehaviorParamsKey()));

		// 先检查一下行为参数带上来的工单信息是否缺乏cur_lbs
		DataRow mesWpContext = getMesWpContextForBehaviorParam(inParams);
		if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
			throw new BusinessException(
					messageHelper.getAsFormat("common.column.value.is.null", messageHelper.getColumn("lb_code")));
		}
		DataTable dataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
		// Same stamping as wpSubmit, done before the wp_info check.
		dataTable.forEach(row -> row.setObject("old_lbwp_pbdate", masterDaoHelper.getServerDateTime()));

		if (mesWpContext.notExistsOrIsEmpty("wp_info")) {
			throw new BusinessException(messageHelper.get("bs.msg.2670"));
		}
		DataTable table = mesWpContext.getObject("cur_lbs", DataTable.class);
		mesWpContext.setObject("lb_info", table.get(0));
		// cpx_context is removed and data_trans_type set to 1 before submitLb. lb_info is the
		// first cur_lbs row.
		mesWpContext.remove("cpx_context");
		mesWpContext.setObject("data_trans_type", 1);
		// Submission runs in a master transaction; the step row is updated only after it succeeds.
		checkHelper.doMasterTransactionWrapper(() -> mesPackWpScanService.submitLb(mesWpContext));
		
		DataTable behaviorParam = inParams.getObject(getBehaviorParamsKey(), DataTable.class);
		DataRowImpl dataRow = behaviorParam.stream()
				.filter(row -> row.getLong("behavior_seq") == inParams
						.getLong("behavior_seq"))
				.findFirst().orElse(null);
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

    public DataRow checkAccLb(DataRow inParams) {
		// The scan is required and named acclb_code; the board code is read from avalue.
		checkParams(inParams, "acclb_code");
		DataRow result = DataRowImpl.create();
		result.setObject(getBehaviorParamsKey(), inParams.getObject(getBehaviorParamsKey()));
		String acclbCode = inParams.getString("avalue");
		String orgCode = inParams.getString("org_code");
		DataRow mesWpContext = getMesWpContextForBehaviorParam(inParams);
		if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
			throw new BusinessException(messageHelper.get("bs.msg.2675"));
		}
		if (mesWpContext.notExistsOrIsEmpty("wp_info")) {
			throw new BusinessException(messageHelper.get("bs.msg.2670"));
		}
		DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
		// The station must have standard board slots; otherwise the check fails with bs.msg.2674.
		if (wpInfo.notExistsOrIsEmpty("acc_lbs")) {
			throw new BusinessException(
					messageHelper.getAsFormat("bs.msg.2674", wpInfo.getString("wp_code")));
		}
		// The first board scan copies wp_info acc_lbs into the context. Later scans reuse the
		// context copy, which accLbCheck replaces.
		if (mesWpContext.notExistsOrIsEmpty("acc_lbs")) {
			mesWpContext.setObject("acc_lbs", wpInfo.getObject("acc_lbs"));
		}
		DataTable accLbs = mesWpContext.getObject("acc_lbs", DataTable.class);
		boolean lbCodeBool = accLbs.stream()
				.anyMatch(row -> row.getString("acclb_code").equals(acclbCode));
		// A repeated board is rejected only when phase parameter mesp0125 equals 2; other values
		// let it through to accLbCheck.
		if (lbCodeBool) {
			int mesp0125 = bsPhasePrmService.getInt(mesWpContext.getString("org_code"),
					mesWpContext.getString("phase_code"), "mesp0125", false);
			if (mesp0125 == 2) {
				// 输入重复的累积板
				String mess = messageHelper.getColumn("acclb_code") + messageHelper.get("common.colon")
						+ acclbCode;
				throw new BusinessException(messageHelper.getAsFormat("common.record.multi.column.exists", mess));
			}
		}
		// Finds the board's group for this order. A grouped board expands to all distinct boards
		// of the group, otherwise to a one-board list.
		String sql = "select lb_grp from mes_mo_lb_acclb where org_code=:org_code \n"
				+ "and acclb_code =:acclb_code and mo_code =:mo_code and lb_grp is not null";
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("acclb_code", acclbCode);
		p.setObject("mo_code", mesWpContext.getString("mo_code"));
		DataRow albGrp = masterDaoHelper.selectOne(sql, p);
		DataTable aGrpList = new DataTable();
		if (albGrp != null) {
			sql = "select distinct(a.acclb_code) acclb_code from mes_mo_lb_acclb a\n"
					+ "where a.org_code=:org_code and a.lb_grp =:lb_grp and a.mo_code =:mo_code";
			p.setObject("lb_grp", albGrp.getObject("lb_grp"));
			aGrpList = masterDaoHelper.select(sql, p);
		}

		if (aGrpList.isEmpty()) {
			// 单板
			DataRowImpl dataRow = new DataRowImpl();
			dataRow.setObject("acclb_code", acclbCode);
			aGrpList.add(dataRow);
		}

		// accLbCheck reads acclb_code from the context, so it is set first.
		mesWpContext.setString("acclb_code", acclbCode);
		accLbCheck(mesWpContext);
		
		DataTable behaviorParam = inParams.getObject(getBehaviorParamsKey(), DataTable.class);
		DataRowImpl dataRow = behaviorParam.stream()
				.filter(row -> row.getLong("behavior_seq") == inParams
						.getLong("behavior_seq"))
				.findFirst().orElse(null);
		List<String> aGrps = aGrpList.stream().map(grp -> grp.getString("acclb_code"))
				.collect(Collectors.toList());
		if (dataRow != null) {
			DataRow showInfo = dataRow.getObject("show_info", DataRow.class);
			// show_info lists the group's boards joined with '、'.
			showInfo.setObject("acclb_code", String.join("、", aGrps));
			dataRow.setObject("meswp_context", new Params(mesWpContext));
		} else {
			dataRow = new DataRowImpl();
			dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
			dataRow.setString("input", inParams.getString("avalue"));
			DataRow output = new DataRowImpl();
			dataRow.setObject("output", new Params(output));
			DataRow showInfo = new DataRowImpl();
			showInfo.setObject("acclb_code", String.join("、", aGrps));
			dataRow.setObject("show_info", new Params(showInfo));
			dataRow.setObject("meswp_context", new Params(mesWpContext));

			behaviorParam.add(dataRow);
		}
		
		return result;
    }

	/**
	 * Assigns the scanned board (acclb_code in the context) to free slots of the station's
	 * standard rows in wp_info acc_lbs, and sets acc_ok to 'n' while any slot stays empty. A board
	 * without a group goes through checkBsMoLbStdacc. Grouped boards are matched slot by slot on
	 * bs_mo_lb_stdacc_id. It also fails when one board fills several slots that need the overtime
	 * check.
	 */
	private void accLbCheck(DataRow mesWpContext) {
		DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
		DataRow lbInfo = mesWpContext.getObject("lb_info", DataRow.class);

		// Starts as 'y'. Nothing is checked when the station has no acc_lbs or wp_rs is 0.
		mesWpContext.setString("acc_ok", "y");

		//如果工序存在累积板信息（不完整），并且工序结果为PASS才执行累积板校验
		if (wpInfo.existsAndNotEmpty("acc_lbs") && !(mesWpContext.getInt("wp_rs") == 0)) {
			// These are the rows of wp_info acc_lbs; they are edited in place and later copied
			// into the context acc_lbs.
			List<DataRowImpl> wpAccList = wpInfo.getObject("acc_lbs", DataTable.class).getRows();

			// Uses notExists rather than notExistsOrIsEmpty, so an empty acc_lbs passes here and
			// skips the merge below.
			if (mesWpContext.notExists("acc_lbs")) {
				throw new BusinessException(
						messageHelper.getAsFormat("mes.msg.0530", wpInfo.getString("wp_code")));
			}
			DataTable pageAccList = mesWpContext.getObject("acc_lbs", DataTable.class);
			//界面扫描的累计版
			if (pageAccList.size() > 0) {
				// From here mesWpContext refers to the row the service returns, and later writes
				// go to it. pageAccList was read before this.
				mesWpContext = mesAccWpScanService.accLbCheck(mesWpContext);
				int index = 0;
				// Merges by position: slot i takes the board of page row i when that page row has
				// acclb_code and its bs_mo_lb_stdaccs ids include the slot's id. Every slot gets
				// the current label's code.
				for (DataRowImpl wpAccDataRow : wpAccList) {
					// 回写扫描板条码
					wpAccDataRow.setString("lb_code", lbInfo.getString("lb_code"));
					// 界面上扫描的累积板
					if (index < pageAccList.size()) {
						DataRow pageAccDataRow = pageAccList.get(index);
						//已经扫描过累积板，直接回写记录中
						if (pageAccDataRow.existsAndNotEmpty("acclb_code")) {
							List<DataRow> passList = pageAccDataRow
									.getObject("bs_mo_lb_stdaccs", List.class);
							List<String> ids = passList.stream()
									.map(accInfo -> accInfo.getString("bs_mo_lb_stdacc_id"))
									.collect(Collectors.toList());
							if (ids.contains(wpAccDataRow.getString("bs_mo_lb_stdacc_id"))) {
								wpAccDataRow.setString("acclb_code", pageAccDataRow.getString("acclb_code"));
								wpAccDataRow.setString("op_user_code", pageAccDataRow.getString("op_user_code"));
								wpAccDataRow.setString("op_user_name", pageAccDataRow.getString("op_user_name"));
								wpAccDataRow.setObject("op_date", pageAccDataRow.getObject("op_date"));
							}
						}
						
					}
					index++;
				}
			}

			//板组累积组板
			String sql = "select * from mes_mo_lb_acclb where org_code =:org_code and mo_code =:mo_code and acclb_code =:acclb_code";
			// Looks up the board record using the context's org_code, mo_code and acclb_code.
			DataRow mesMoLbAcclb = masterDaoHelper.selectOne(sql, mesWpContext);

			if (null == mesMoLbAcclb || !mesMoLbAcclb.existsAndNotEmpty("lb_grp")) {

				// Board without a group: the free slots are those without acclb_code.
				List<DataRowImpl> temp = wpAccList.stream()
						.filter(wpAcc -> wpAcc.notExistsOrIsEmpty("acclb_code"))
						.collect(Collectors.toList());

				DataRowImpl accLb = new DataRowImpl();
				accLb.setString("acclb_code", mesWpContext.getString("acclb_code"));
				accLb.setString("org_code", mesWpContext.getString("org_code"));

				List<String> errorMsgs = new ArrayList<>();
				int mesp0112 = bsPhasePrmService.getInt(mesWpContext.getString("org_code"),
						mesWpContext.getString("phase_code"), "mesp0112", true);
				List<DataRowImpl> passList = new ArrayList<>();
				//单板
				if (1 == mesp0112) {
					List<DataRowImpl> list = new ArrayList<>(1);
					if (temp.isEmpty()) {
						throw new BusinessException(messageHelper.getAsFormat("mes.msg.1119", mesWpContext.getString("acclb_code")));
					}
					list.add(temp.get(0));
					for (DataRow bsMoLbStdAcclb : list) {
						bsMoLbStdAcclb.setString("phase_code", mesWpContext.getString("phase_code"));
					};
					passList = mesAccWpScanservice.checkBsMoLbStdacc(list, accLb, errorMsgs);
				} else {
					for (DataRow bsMoLbStdAcclb : temp) {
						bsMoLbStdAcclb.setString("phase_code", mesWpContext.getString("phase_code"));
					};
					passList = mesAccWpScanservice.checkBsMoLbStdacc(temp, accLb, errorMsgs);
				}
				// checkBsMoLbStdacc fills errorMsgs. With no passing slot, the first message is
				// thrown.
				if (passList.size() == 0) {
					throw new BusinessException(errorMsgs.get(0));
				}

				// Fills the first free slot whose id passed with the board, the current user and
				// the server time, then stops, so one scan fills one slot. Example: free slots S2
				// and S3 both passing fill S2 only.
				for (DataRowImpl wpAccDataRow : wpAccList) {
					if (wpAccDataRow.notExistsOrIsEmpty("acclb_code") && mesWpContext.existsAndNotEmpty("acclb_code")) {
						List<String> ids = passList.stream()
								.map(accInfo -> accInfo.getString("bs_mo_lb_stdacc_id"))
								.collect(Collectors.toList());
						if (ids.contains(wpAccDataRow.getString("bs_mo_lb_stdacc_id"))) {
							wpAccDataRow.setString("acclb_code", accLb.getString("acclb_code"));
							wpAccDataRow.setString("op_user_code", requestHelper.getUser().getUserCode());
							wpAccDataRow.setString("op_user_name", requestHelper.getUser().getUserName());
							wpAccDataRow.setDate("op_date", masterDaoHelper.getServerDateTime());
							break;
						}
					}
				}
				

			} else {

				//取出映射板
				sql = "select * from mes_mo_lb_acclb where org_code =:org_code and mo_code =:mo_code and acclb_code <>:acclb_code and lb_grp =:lb_grp";
				// Grouped board: mesMoLbAcclb supplies the parameters to fetch the other boards of
				// its group, and the board itself is then added to the list.
				DataTable dataTable = masterDaoHelper.select(sql, mesMoLbAcclb);

				DataRowImpl dataRow= new DataRowImpl();
				dataRow.addAll(mesMoLbAcclb);
				dataTable.add(dataRow);
				
				List<DataRowImpl> temp = wpAccList.stream()
						.filter(wpAcc -> wpAcc.notExistsOrIsEmpty("acclb_code"))
						.collect(Collectors.toList());

				// More boards in the group than free slots fails with mes.msg.1773 giving both
				// counts, for example 3 boards for 2 free slots.
				if (dataTable.size() > temp.size()) {
					throw new BusinessException(messageHelper.getAsFormat("mes.msg.1773", dataTable.size(), temp.size()));
				}

				int mesp0112 = bsPhasePrmService.getInt(mesWpContext.getString("org_code"),
						mesWpContext.getString("phase_code"), "mesp0112", true);

				// Each free slot takes the group board with the same bs_mo_lb_stdacc_id. A used
				// board is removed, so it cannot fill a second slot.
				for (DataRowImpl wpAccDataRow : wpAccList) {
					if (wpAccDataRow.notExistsOrIsEmpty("acclb_code")) {

						boolean find = false;
						Iterator<DataRowImpl> iterator = dataTable.getRows().iterator();
						while (iterator.hasNext()) {
							DataRowImpl accGrp = iterator.next();
							if (accGrp.getString("bs_mo_lb_stdacc_id")
									.equals(wpAccDataRow.getString("bs_mo_lb_stdacc_id"))) {

								wpAccDataRow.setString("acclb_code", accGrp.getString("acclb_code"));
								wpAccDataRow.setString("op_user_code", requestHelper.getUser().getUserCode());
								wpAccDataRow.setString("op_user_name", requestHelper.getUser().getUserName());
								wpAccDataRow.setDate("op_date", masterDaoHelper.getServerDateTime());
								find = true;
								iterator.remove();
								break;
							}
						}

						// An unmatched slot fails only when mesp0112 is 1 and group boards remain
						// unassigned.
						if (!find) {
							if (mesp0112 == 1 && dataTable.size() > 0) {
								throw new BusinessException(messageHelper.getAsFormat("mes.msg.1119", mesWpContext.getString("acclb_code")));
							}
						}
					}
				}
			}

			DataTable dataTable = new DataTable();
			dataTable.addRows(wpAccList);
			// The edited slots replace the context acc_lbs.
			mesWpContext.setObject("acc_lbs", dataTable);

			//同一累积板对应多个挂点时，检查这些挂点是否需要校验超时
			List<String> accLbCodeList = wpAccList.stream()
					.filter(wpAcc -> wpAcc.existsAndNotEmpty("acclb_code"))
					.map(wpAcc -> wpAcc.getString("acclb_code"))
					.collect(Collectors.toMap(e -> e, e -> 1, Integer::sum)).entrySet().stream()
					.filter(e -> e.getValue() > 1).map(Map.Entry::getKey).collect(Collectors.toList());
			// The list holds boards counted on more than one slot. If any of those slots has
			// is_chk_ootime 'y' for the station's route entry, queried with wp_info's org_code,
			// mo_code and mo_tpwp_id, mes.msg.1700 names the board. Example: B1 on slots S1 and S2
			// with S2 flagged fails.
			if (accLbCodeList.size() > 0) {
				sql = "select b.bs_mo_lb_stdacc_id from bs_mo_lb_stdacc b\n"
						+ "  where b.org_code =:org_code and b.mo_code =:mo_code and b.mo_tpwp_id =:mo_tpwp_id and is_chk_ootime = 'y'";
				DataTable accDataTable = masterDaoHelper.select(sql, wpInfo);
				if (accDataTable.size() > 0) {
					List<String> ids = accDataTable.stream()
							.map(bsMoLbStdacc -> bsMoLbStdacc.getString("bs_mo_lb_stdacc_id"))
							.collect(Collectors.toList());

					for (String accLbCode : accLbCodeList) {
						Set<String> curIds = wpAccList.stream()
								.filter(wpAcc -> accLbCode.equals(wpAcc.getString("acclb_code")))
								.map(wpAcc -> wpAcc.getString("bs_mo_lb_stdacc_id"))
								.collect(Collectors.toSet());
						for (String bsMoLbStdaccId : curIds) {
							if (ids.contains(bsMoLbStdaccId)) {
								throw new BusinessException(messageHelper.getAsFormat("mes.msg.1700",
										messageHelper.getColumn("acclb_code"), accLbCode));
							}
						}
					}
				}
			}

			// Any empty slot leaves acc_ok 'n'. checkAccLbCmp breaks on the same condition.
			for (DataRowImpl wpAccDataRow : wpAccList) {
				if (wpAccDataRow.notExistsOrIsEmpty("acclb_code")) {
					mesWpContext.setString("acc_ok", "n");
				}
			}
		}

	}

    public DataRow createAccLb(DataRow inParams) {
        checkParams(inParams, null);
        DataRow result = DataRowImpl.create();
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
        // Re-seeds the context acc_lbs from wp_info unconditionally.
        mesWpContext.setObject("acc_lbs", wpInfo.getObject("acc_lbs"));
        // 只要有一个标签模版为空，则抛提示，并阻止继续
        String sql = "select a.sub_lbtype_code,a.label_temp_code from bs_mo_lb_stdacc a\n" +
                "inner join bs_mo_tpwp b on a.org_code=b.org_code and a.mo_code=b.mo_code and a.mo_tpwp_id=b.mo_tpwp_id\n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code and b.wp_code=:wp_code";
        // Any standard row without a template fails with mes.msg.1874, which names the
        // sub_lbtype_code of the first row returned.
        DataTable dsTempCode = this.masterDaoHelper.select(sql, mesWpContext);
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
        // diy_type 3 asks lbCreate for board codes, returned under new_acc_lbs.
        DataRow newAccLbs = mesAccWpScanService.lbCreate(temp);
        List<String> newAccLbList = newAccLbs.getObject("new_acc_lbs", List.class);
        DataTable accLbs = mesWpContext.getObject("acc_lbs", DataTable.class);
        // Codes are assigned to acc_lbs rows by position only when the counts match. Otherwise the
        // rows keep their values while show_info still lists the new codes.
        if (accLbs.size() == newAccLbList.size()) {
            for (int i = 0; i < accLbs.size(); i++) {
                DataRow accLbRow = accLbs.get(i);
                accLbRow.setObject("acclb_code", newAccLbList.get(i));
            }
        }
        DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
        DataRowImpl dataRow = behaviorParam.stream().filter(rowP -> rowP.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
        if (dataRow != null) {
            DataRow showInfo = dataRow.getObject("show_info", DataRow.class);
            showInfo.setObject("acclb_code", String.join("、", newAccLbList));
            dataRow.setObject("meswp_context", new Params(mesWpContext));
        } else {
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
        if (mesWpContext.notExistsOrIsEmpty("acc_lbs")) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.getColumn("acclb_code")));
        }
        DataTable accLbs = mesWpContext.getObject("acc_lbs", DataTable.class);
        // match is true while any slot lacks a board.
        boolean match = accLbs.stream().anyMatch(row -> row.notExistsOrIsEmpty("acclb_code"));
        // With behavior_seq, an incomplete set breaks the flow and a complete one sets jump_next.
        // Example: 3 slots with 2 filled gives is_break 'y'.
        if (inParams.existsAndNotEmpty("behavior_seq")) {
            DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
            DataRowImpl dataRow = behaviorParam.stream().filter(row -> row.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
            if (dataRow != null) {
                if (match) {
                    dataRow.setObject("is_break", "y");
                } else {
                    dataRow.setObject("is_break", "n");
                    dataRow.setObject("jump_next", "y");
                }
            } else {
                // New row whose output and show_info carry avalue as acclb_code, plus the break or
                // jump flags.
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
        // This second lookup stores the context, and also finds a row appended just above.
        DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
        DataRowImpl dataRow = behaviorParam.stream().filter(rowP -> rowP.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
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

    public DataRow startInOutScan(DataRow inParams) {
        // Requires a scan named lb_code, though the value is not read.
        checkParams(inParams, "lb_code");
        DataRow result = DataRowImpl.create();
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));
        DataRow mesWpContext = this.getMesWpContextForBehaviorParam(inParams);
        // Marks the context as an in-out start with wp_rs and final_rs 99 and wp_type 6.
        mesWpContext.setObject("is_start_lbwp", "y");
        mesWpContext.setObject("wp_rs", 99);
        mesWpContext.setObject("final_rs", 99);
        mesWpContext.setObject("wp_type", 6);
        DataTable lbsTable = mesWpContext.getObject("cur_lbs", DataTable.class);
        // Every cur_lbs row, and every row in its grp_other_lbs, gets cur_rs 1 and final_rs 99.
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
        DataRowImpl dataRow = behaviorParam.stream().filter(rowP -> rowP.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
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

    public DataRow checkInOutScan(DataRow inParams) {
        checkParams(inParams, "lb_code");
        DataRow result = DataRowImpl.create();
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));
        String lbCode = inParams.getString(getScanValueKey());
        DataRow mesWpContext = this.getMesWpContextForBehaviorParam(inParams);
        // Only a duplicate check; nothing is stored in the context or the step row.
        if (mesWpContext.existsAndNotEmpty("cur_lbs")) {
            DataTable curLbs = mesWpContext.getObject("cur_lbs", DataTable.class);
            boolean lbCodeBool = curLbs.stream().anyMatch(row -> row.getString("lb_code").equals(lbCode));
            if (lbCodeBool) {
                String mess = messageHelper.getColumn("lb_code") + messageHelper.get("common.colon") + lbCode;
                throw new BusinessException(messageHelper.getAsFormat("common.record.multi.column.exists", mess));
            }
        }
        return result;
    }

    public DataRow endInOutScan(DataRow inParams) {
        checkParams(inParams, "lb_code");
        DataRow result = DataRowImpl.create();
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));
        DataRow mesWpContext = this.getMesWpContextForBehaviorParam(inParams);
        // Marks the end with is_end_lbwp 'y'. is_start_lbwp, if set by startInOutScan, stays in
        // the context.
        mesWpContext.setObject("is_end_lbwp", "y");
        // 工作中心业务类型 6：标签进出站
        mesWpContext.setObject("wp_type", 6);
        DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
        DataRowImpl dataRow = behaviorParam.stream().filter(rowP -> rowP.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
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
        // Rework labels read their rework records through lb_info; other labels use mo_info and
        // the label code. The table becomes lbwp_qcs, which checkWpRs accepts as confirmation when
        // it is non-empty.
        if (mesWpContext.existsAndNotEmpty("is_rework") && "y".equals(mesWpContext.getString("is_rework"))) {
            //是返工则取返工记录
            dsLbwpQcs = mesLbScanCommonService.selectReworkLbwpRp(lbInfo);
        } else {
            DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
            dsLbwpQcs = mesLbScanCommonService.selectLbwpRp(moInfo, lbInfo.getString("lb_code"));
        }
        mesWpContext.setObject("lbwp_qcs", dsLbwpQcs);
        DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
        DataRowImpl dataRow = behaviorParam.stream().filter(rowP -> rowP.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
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
     * Confirms repair: sets wp_rs 1 and lbwp_ng_judge_type 1 in the context and stores it on the
     * step row. Label rows are left unchanged.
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
        mesWpContext.setObject("wp_rs", 1);
        mesWpContext.setObject("lbwp_ng_judge_type", 1);
        DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
        DataRowImpl dataRow = behaviorParam.stream().filter(rowP -> rowP.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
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
     * Confirms a misjudgment: sets wp_rs 1 and lbwp_ng_judge_type 2, with label rows unchanged,
     * and stores the context.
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
        mesWpContext.setObject("wp_rs", 1);
        mesWpContext.setObject("lbwp_ng_judge_type", 2);
        DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
        DataRowImpl dataRow = behaviorParam.stream().filter(rowP -> rowP.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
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
     * Confirms scrap: sets wp_rs and final_rs to 0, lbwp_ng_judge_type 3, and zero cur_rs and
     * final_rs on each cur_lbs row, then stores the context.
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
        DataRowImpl dataRow = behaviorParam.stream().filter(rowP -> rowP.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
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
     * 确认复办：重置工序判定结果及条码结果
     */
    public DataRow cfmRpWpRsForRework(DataRow inParams) {
        checkParams(inParams, null);
        DataRow result = DataRowImpl.create();
        result.setObject(getBehaviorParamsKey(), inParams.getObject(getBehaviorParamsKey()));

        DataRow mesWpContext = getMesWpContextForBehaviorParam(inParams);
        if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.getColumn("lb_code")));
        if (mesWpContext.notExistsOrIsEmpty("wp_info")) throw new BusinessException(messageHelper.get("bs.msg.2670"));

        //工序判定及最终结果置为0
        mesWpContext.setObject("wp_rs", 0);
        mesWpContext.setObject("final_rs", 0);
        // Judge type 4 is what distinguishes this from scrap, which sets the same zero results
        // with type 3.
        mesWpContext.setObject("lbwp_ng_judge_type", 4);

        //明细条码的结果同样置为0
        DataTable lbsTable = mesWpContext.getObject("cur_lbs", DataTable.class);
        for (DataRow dataRow : lbsTable.getRows()) {
            dataRow.setObject("cur_rs", 0);
            dataRow.setObject("final_rs", 0);
        }

        DataTable behaviorParam = inParams.getObject(getBehaviorParamsKey(), DataTable.class);
        DataRowImpl dataRow = behaviorParam.stream().filter(rowP -> rowP.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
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
        if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.getColumn("lb_code")));
        if (mesWpContext.notExistsOrIsEmpty("wp_info")) throw new BusinessException(messageHelper.get("bs.msg.2670"));

        // lbwp_remark is cleared inside the transaction just before submitLbForWpcl. The step row
        // is updated after the transaction completes.
        checkHelper.doMasterTransactionWrapper(() -> {

            mesWpContext.setObject("lbwp_remark", null);
            mesNgRpWpScanService.submitLbForWpcl(mesWpContext);
        });

        DataTable behaviorParam = inParams.getObject(getBehaviorParamsKey(), DataTable.class);
        DataRowImpl dataRow = behaviorParam.stream().filter(rowP -> rowP.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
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
        if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.getColumn("lb_code")));
        if (mesWpContext.notExistsOrIsEmpty("wp_info")) throw new BusinessException(messageHelper.get("bs.msg.2670"));

        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        DataRow p = DataRowImpl.create();
        String sql = "";

        // Three candidate queries. wp_rs 0 lists successors reached on failure (is_pre_pass 'n')
        // in the order route, even for rework labels. A rework label uses the label route from
        // wp_info's lb_tp_id; otherwise the order route's pass successors are used. The last two
        // return successors with tp_seq up to pre_tp_seq plus one later successor at a collecting
        // step.
        if (0 == mesWpContext.getInt("wp_rs")) {
            sql = "select a.wp_code, b.wp_name, 0 rw from bs_mo_tpstru a\n" +
                    " left join bs_wp b on a.org_code = b.org_code and a.wp_code = b.wp_code\n" +
                    " where a.org_code =:org_code and a.mo_code =:mo_code and a.pre_wp_code =:wp_code \n" +
                    "  and a.pre_tp_seq =:tp_seq and a.is_pre_pass = 'n'";
        } else if("y".equals(mesWpContext.getString("is_rework"))) {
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

        // All three queries bind these values; pre_tp_seq and tp_seq come from wp_info.
        p.setObject("org_code", mesWpContext.getObject("org_code"));
        p.setObject("mo_code", mesWpContext.getObject("mo_code"));
        p.setObject("wp_code", wpInfo.getObject("wp_code"));
        p.setObject("pre_tp_seq", wpInfo.getObject("pre_tp_seq"));
        p.setObject("tp_seq", wpInfo.getObject("tp_seq"));

        DataTable dsRpNextWp = masterDaoHelper.select(sql, p);

        // No successor fails with bs.msg.2678. Several require an avalue choice (bs.msg.2679),
        // while a single one is taken when no avalue is given. Example: one candidate W5 and no
        // scan sets next_tpwp_code to W5.
        BusinessAssertion.isFalse(dsRpNextWp.isEmpty(), messageHelper.get("bs.msg.2678"));
        if (dsRpNextWp.size() > 1) BusinessAssertion.isFalse(inParams.notExistsOrIsEmpty("avalue"), messageHelper.get("bs.msg.2679"));
        else if (inParams.notExistsOrIsEmpty("avalue")) mesWpContext.setObject("next_tpwp_code", dsRpNextWp.get(0).getObject("wp_code"));

        // A scanned choice must be one of the candidates, else bs.msg.2680.
        if (inParams.existsAndNotEmpty("avalue")) {
            String newWpCode = inParams.getString("avalue");
            boolean match = dsRpNextWp.stream().anyMatch(row12 -> row12.getString("wp_code").equals(newWpCode));
            BusinessAssertion.isTrue(match, messageHelper.getAsFormat("bs.msg.2680", newWpCode));
            mesWpContext.setObject("next_tpwp_code", newWpCode);
        }

        DataTable behaviorParam = inParams.getObject(getBehaviorParamsKey(), DataTable.class);
        DataRowImpl dataRow = behaviorParam.stream().filter(rowP -> rowP.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
        if (dataRow != null) {
            DataRow showInfo = dataRow.getObject("show_info", DataRow.class);
            // The chosen next station is shown as mes_next_tpwp_code.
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
        checkParams(inParams, "rework_tp_code");
        DataRow result = DataRowImpl.create();
        result.setObject(getBehaviorParamsKey(), inParams.getObject(getBehaviorParamsKey()));

        String orgCode = inParams.getString("org_code");
        String reworkTpCode = inParams.getString("avalue");

        DataRow mesWpContext = getMesWpContextForBehaviorParam(inParams);
        if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.getColumn("lb_code")));
        if (mesWpContext.notExistsOrIsEmpty("wp_info")) throw new BusinessException(messageHelper.get("bs.msg.2670"));

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("tp_code", reworkTpCode);
        p.setObject("rework_tp_code", reworkTpCode);

        // checkData with flag 0 can return null, which produces the undefined message. is_valid
        // 'n' produces the not-enabled message.
        DataRow dsRpTp = checkHelper.checkData("bs_tp", p, 0L);
        BusinessAssertion.isFalse(dsRpTp == null, checkHelper.getColumnUndefinedMsg(p, "rework_tp_code", "org_code"));
        BusinessAssertion.isFalse("n".equals(dsRpTp.getString("is_valid")), checkHelper.getColumnNotEnableMsg(p, "rework_tp_code", "org_code"));

        // Every step of the rework route must be acceptable: no transfer-label, no batch-QC, no
        // is_rnd_wp_type 2, and no NG-deal step with its own rework route. The first offending
        // step is named.
        String sql = "select is_tf_lb,wp_code,is_bat_qc,is_rnd_wp_type,is_ngdeal_wp,rework_tp_code from bs_tpwp where org_code=:org_code and tp_code=:rework_tp_code";
        DataTable dsRpTpwp = masterDaoHelper.select(sql, p);
        if (dsRpTpwp.isEmpty()) {
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(p, "rework_tp_code", "org_code"));
        }

        DataRowImpl isTfLbRow = dsRpTpwp.stream().filter(row -> "y".equals(row.getString("is_tf_lb"))).findFirst().orElse(null);
        if(isTfLbRow != null) throw new BusinessException(messageHelper.getAsFormat("bs.msg.2580", isTfLbRow.getString("wp_code")));

        DataRowImpl isBatQcRow = dsRpTpwp.stream().filter(row -> "y".equals(row.getString("is_bat_qc"))).findFirst().orElse(null);
        if (isBatQcRow != null) throw new BusinessException(messageHelper.getAsFormat("bs.msg.2581", isBatQcRow.getString("wp_code")));

        DataRowImpl isRndWpTypeRow = dsRpTpwp.stream().filter(row -> 2 == row.getInt("is_rnd_wp_type")).findFirst().orElse(null);
        if (isRndWpTypeRow != null) throw new BusinessException(messageHelper.getAsFormat("bs.msg.2594", isRndWpTypeRow.getString("wp_code")));

        DataRowImpl isNgdealWpRow = dsRpTpwp.stream().filter(row -> "y".equals(row.getString("is_ngdeal_wp"))).findFirst().orElse(null);
        if(isNgdealWpRow != null && isNgdealWpRow.existsAndNotEmpty("rework_tp_code")) throw new BusinessException(messageHelper.getAsFormat("mes.msg.1872", isNgdealWpRow.getString("wp_code"), reworkTpCode));

        // Judge type 5 with wp_rs 1. The route code and tpstru_info from the bs_tp row go into the
        // context.
        mesWpContext.setObject("wp_rs", 1);
        mesWpContext.setObject("lbwp_ng_judge_type", 5);
        mesWpContext.setObject("tpstru_info", dsRpTp.getObject("tpstru_info"));
        mesWpContext.setObject("rework_tp_code", reworkTpCode);

        DataTable behaviorParam = inParams.getObject(getBehaviorParamsKey(), DataTable.class);
        DataRowImpl dataRow = behaviorParam.stream().filter(rowP -> rowP.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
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
        checkParams(inParams, "wp_code");
        DataRow result = DataRowImpl.create();
        result.setObject(getBehaviorParamsKey(), inParams.getObject(getBehaviorParamsKey()));

        String orgCode = inParams.getString("org_code");
        String wpCode = inParams.getString(getScanValueKey());

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("wp_code", wpCode);

        // Any existing station is accepted here, with no is_tf_lb filter and its own checkData
        // flag.
        DataRow dsWp = checkHelper.checkData("bs_wp", p, 65545L);

        if (inParams.existsAndNotEmpty("behavior_seq")) {
            DataTable behaviorParam = inParams.getObject(getBehaviorParamsKey(), DataTable.class);
            DataRowImpl dataRow = behaviorParam.stream().filter(row -> row.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
            if (dataRow != null) {
                dataRow.setObject("input", inParams.getString(getScanValueKey()));

                DataRow output = dataRow.getObject("output", DataRow.class);
                output.setObject("wp_code", wpCode);
                // wp_type 9 marks revocation. No getWpWu call follows.
                output.setObject("wp_type", 9);

                DataRow showInfo = dataRow.getObject("show_info", DataRow.class);
                showInfo.setObject("wp_code", wpCode);
                showInfo.setObject("wp_name", dsWp.getString("wp_name"));
            } else {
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
        if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.getColumn("lb_code")));

        // revoke_wp_code is copied from the context's station; submitRevokeLb requires it.
        mesWpContext.setObject("revoke_wp_code", mesWpContext.getObject("wp_code"));
        mesLbScanCheckService.checkRevokeMoWpForWpcl(mesWpContext);


        DataTable behaviorParam = inParams.getObject(getBehaviorParamsKey(), DataTable.class);
        DataRowImpl dataRow = behaviorParam.stream().filter(rowP -> rowP.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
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

    public DataRow submitRevokeLb(DataRow inParams) {
        checkParams(inParams, null);
        DataRow result = DataRowImpl.create();
        result.setObject(getBehaviorParamsKey(), inParams.getObject(getBehaviorParamsKey()));
        // 获取上下文
        DataRow mesWpContext = getMesWpContextForBehaviorParam(inParams);
        if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", new Object[]{messageHelper.getColumn("lb_code")}));
        }
        if (mesWpContext.notExistsOrIsEmpty("revoke_wp_code")) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", new Object[]{messageHelper.getColumn("mes_cle_wp_code")}));
        }
        mesWpContext.setObject("wp_type", 9);
        // wp_code is removed before submission, so only revoke_wp_code identifies the station in
        // the submitted context.
        mesWpContext.remove("wp_code");
        // Submission runs in a master transaction before the step row is updated.
        checkHelper.doMasterTransactionWrapper(() -> mesRevokeWpScanService.submitLbForWpcl(mesWpContext));
        DataTable behaviorParam = inParams.getObject(getBehaviorParamsKey(), DataTable.class);
        DataRowImpl dataRow = behaviorParam.stream().filter(rowP -> rowP.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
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
     * Returns the behavior_code configured for a scanned product at loc_code (locdec_obj_type 1).
     * The product must pass checkData on vi_bs_prod. The result holds only behavior_code, without
     * the params table, and a missing configuration fails with bs.msg.2683.
     */
    public DataRow getLocBehaviorForProd(DataRow inParams) {
        checkParams(inParams, "prod_code");
        DataRow result = DataRowImpl.create();
        String orgCode = inParams.getString("org_code");
        String prodCode = inParams.getString(getScanValueKey());
        String locCode = inParams.getString("loc_code");
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("prod_code", prodCode);
        checkHelper.checkData("vi_bs_prod", p, 9L);
        String sql = "select behavior_code from bs_wpcl_locdef_behavior\n" +
                "where locdec_obj_type=1 and org_code=:org_code and locdec_obj_code=:prod_code and loc_code=:loc_code";
        p.setObject("loc_code", locCode);
        DataRow dsDefBehavior = masterDaoHelper.selectOne(sql, p);
        BusinessAssertion.isFalse(dsDefBehavior == null, messageHelper.getAsFormat("bs.msg.2683", new Object[]{prodCode, locCode}));
        result.setObject("behavior_code", dsDefBehavior.getString("behavior_code"));
        return result;
    }

    /**
     * Looks for an order-specific configuration (type 2) first, and when it is absent falls back
     * to the order's product (type 1). Example: no row for M1 but one for its product P1 returns
     * P1's behavior. Finding neither fails with bs.msg.2684.
     */
    public DataRow getLocBehaviorForMo(DataRow inParams) {
        checkParams(inParams, "mo_code");
        DataRow result = DataRowImpl.create();
        String orgCode = inParams.getString("org_code");
        String moCode = inParams.getString(getScanValueKey());
        String locCode = inParams.getString("loc_code");
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        DataRow dsMo = checkHelper.checkData("bs_mo", p, 1L);
        String sql = "select behavior_code from bs_wpcl_locdef_behavior\n" +
                "where locdec_obj_type=2 and org_code=:org_code and locdec_obj_code=:mo_code and loc_code=:loc_code";
        p.setObject("loc_code", inParams.getString("loc_code"));
        DataRow dsDefBehavior = masterDaoHelper.selectOne(sql, p);
        if (dsDefBehavior == null) {
            sql = "select behavior_code from bs_wpcl_locdef_behavior\n" +
                    "where locdec_obj_type=1 and org_code=:org_code and locdec_obj_code=:prod_code and loc_code=:loc_code";
            p.setObject("prod_code", dsMo.getString("prod_code"));
            dsDefBehavior = masterDaoHelper.selectOne(sql, p);
        }
        BusinessAssertion.isFalse(dsDefBehavior == null, messageHelper.getAsFormat("bs.msg.2684", new Object[]{moCode, locCode}));
        result.setObject("behavior_code", dsDefBehavior.getString("behavior_code"));
        return result;
    }

    // Uses the first saved meswp_context; until one is found, collects context values from each row's output
    private DataRow getMesWpContextForBehaviorParam(DataRow inParams) {
        DataRow mesWpContext = DataRowImpl.create();
        DataTable behaviorParam = inParams.getObject(getBehaviorParamsKey(), DataTable.class);
        // Rows are read in table order, and output values from later rows overwrite earlier ones.
        // Meeting a row with meswp_context replaces everything collected so far. Example: row1
        // output wp_code W1, row2 output mo_code M1, row3 context C gives C alone.
        for (DataRow dataRow : behaviorParam.getRows()) {
            if (dataRow.existsAndNotEmpty("meswp_context")) {
                mesWpContext = dataRow.getObject("meswp_context", DataRow.class);
                break;
            }
            mesWpContext.setObject("org_code", inParams.getString("org_code"));
            DataRow output = dataRow.getObject("output", DataRow.class);
            if (output.existsAndNotEmpty("wp_code")) {
                mesWpContext.setObject("wp_code", output.getString("wp_code"));
            }
            if (output.existsAndNotEmpty("wu_code")) {
                mesWpContext.setObject("wu_code", output.getString("wu_code"));
            }
            if (output.existsAndNotEmpty("mo_code")) {
                mesWpContext.setObject("mo_code", output.getString("mo_code"));
            }
            if (output.existsAndNotEmpty("wp_rs")) {
                mesWpContext.setObject("wp_rs", output.getObject("wp_rs"));
            }
            if (output.existsAndNotEmpty("final_rs")) {
                mesWpContext.setObject("final_rs", output.getObject("final_rs"));
            }
            if (output.existsAndNotEmpty("cur_lbs")) {
                mesWpContext.setObject("cur_lbs", output.getObject("cur_lbs"));
            }
            if (output.existsAndNotEmpty("lbwp_qcs")) {
                mesWpContext.setObject("lbwp_qcs", output.getObject("lbwp_qcs"));
            }
            if (output.existsAndNotEmpty("is_lbwp_by_grp")) {
                mesWpContext.setObject("is_lbwp_by_grp", output.getObject("is_lbwp_by_grp"));
            }
            if (output.existsAndNotEmpty("is_lb_mp")) {
                mesWpContext.setObject("is_lb_mp", output.getObject("is_lb_mp"));
            }
            if (output.existsAndNotEmpty("enable_wrule")) {
                mesWpContext.setObject("enable_wrule", output.getObject("enable_wrule"));
            }
            if (output.existsAndNotEmpty("wp_type")) {
                mesWpContext.setObject("wp_type", output.getObject("wp_type"));
            }
        }
        // An empty table yields a context holding only org_code.
        if (behaviorParam.isEmpty()) {
            mesWpContext.setObject("org_code", inParams.getString("org_code"));
        }
        return mesWpContext;
    }

    /**
     * Validates the common request fields through checkHelper. When columnCode is given, it also
     * requires the scan value and reports columnCode's display name if it is missing. Passing null
     * makes the scan optional.
     */
    private void checkParams(DataRow inParams, String columnCode) {
        checkHelper.checkParams(inParams, new String[]{"org_code", "loc_code"}, 3L);
        checkHelper.checkParams(inParams, new String[]{"behavior_code", "behavior_seq", getBehaviorParamsKey()}, 1L);
        if (inParams.notExistsOrIsEmpty(getScanValueKey()) && StringUtils.isNotEmpty(columnCode)) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", new Object[]{messageHelper.getColumn(columnCode)}));
        }
    }

    /**
     * Rejects an order whose cal_res_type and mo_stat are both 1. The exception is a phase_type 2
     * order that is the target of an active transfer (tf_stat 1) whose source order has mo_stat 2.
     * Other combinations pass.
     */
    private void checkMoStat(DataRow inParams) {
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", inParams.getObject("org_code"));
        p.setObject("mo_code", inParams.getObject("mo_code"));
        DataRow dsMo = checkHelper.checkData("bs_mo", p, 6145L);
        if (1 == dsMo.getInt("cal_res_type") && 1 == dsMo.getInt("mo_stat")) {
            if (2 != dsMo.getInt("phase_type")) {
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dsMo, "mo_code", "mo_stat"));
            } else {
                String sql = "select org_code,mo_code from bs_mo_tf where org_code =:org_code and tf_stat =1 and mo_code_t =:mo_code";
                // dsMo supplies org_code and mo_code as parameters; the order is matched as the
                // transfer target mo_code_t.
                DataRow dsMoTf = masterDaoHelper.selectOne(sql, dsMo);
                if (dsMoTf == null) {
                    throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dsMo, "mo_code", "mo_stat"));
                } else {
                    // dsMoTf's mo_code is the source order, which is fetched and must have mo_stat
                    // 2. A failure reports the scanned order.
                    DataRow dsMof = checkHelper.checkData("bs_mo", dsMoTf, 1L);
                    if (2 != dsMof.getInt("mo_stat")) {
                        throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dsMo, "mo_code", "mo_stat"));
                    }
                }
            }
        }
    }

    /**
     * Enforces the scheduled unit for the order's station. When step outputs provide wp_code,
     * wu_code and mo_code, and the schedule lists units for that order and station, the unit must
     * be one of them (mes.msg.0044).
     */
    private void checkMoWpWu(String orgCode, DataRow result) {
        DataTable behaviorParam = result.getObject(getBehaviorParamsKey(), DataTable.class);
        String wpCode = "", wuCode = "", moCode = "";
        // Later rows overwrite earlier values until all three are set, then the loop stops.
        // Example: rows {wp W1}, {wu U1}, {mo M1} give W1, U1, M1.
        for (DataRow dataRow : behaviorParam.getRows()) {
            if (StringUtils.isNotEmpty(wpCode) && StringUtils.isNotEmpty(wuCode) && StringUtils.isNotEmpty(moCode)) {
                break;
            }
            DataRow output = dataRow.getObject("output", DataRow.class);
            if (output.existsAndNotEmpty("wp_code")) {
                wpCode = output.getString("wp_code");
            }
            if (output.existsAndNotEmpty("wu_code")) {
                wuCode = output.getString("wu_code");
            }
            if (output.existsAndNotEmpty("mo_code")) {
                moCode = output.getString("mo_code");
            }
        }
        // Missing any of the three skips the check.
        if (StringUtils.isEmpty(wpCode) || StringUtils.isEmpty(wuCode) || StringUtils.isEmpty(moCode)) {
            return;
        }
        // Non-cancelled schedule rows with a real unit (not null and not '-') for the route entry
        // of this station.
        String sql = "select a.wu_code from bs_mo_sched_wp a where a.org_code=:org_code and a.mo_code=:mo_code \n" +
                "and a.is_cancel ='n' and a.wu_code is not null and a.wu_code <>'-'\n" +
                "and exists (select 1 from bs_mo_tpwp x where x.org_code=a.org_code and x.mo_code=a.mo_code \n" +
                " and x.mo_tpwp_id=a.mo_tpwp_id and x.wp_code=:wp_code)";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("wp_code", wpCode);
        DataTable dsMoWpWu = masterDaoHelper.select(sql, p);
        // No scheduled unit means any unit is allowed.
        if (dsMoWpWu.isEmpty()) {
            return;
        }
        String finalWuCode = wuCode;
        boolean anyMatch = dsMoWpWu.stream().anyMatch(row -> row.getString("wu_code").equals(finalWuCode));
        if (!anyMatch) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0044", new Object[]{moCode, wpCode, wuCode}));
        }

    }

    /**
     * Builds a fresh result from inParams' table. It sets jump_rule 'y' on the step row when the
     * station has no bs_wp_wu rows and removes it otherwise. Without a row for behavior_seq,
     * nothing is flagged.
     */
    private DataRow getWpWu(String orgCode, String wpCode, DataRow inParams) {
        DataRow result = DataRowImpl.create();
        result.setObject(getBehaviorParamsKey(), inParams.getObject(getBehaviorParamsKey()));
        String sql = "select wu_code from bs_wp_wu where org_code =:org_code and wp_code =:wp_code";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("wp_code", wpCode);
        DataTable dsWpWu = masterDaoHelper.select(sql, p);
        DataTable behaviorParam = inParams.getObject(getBehaviorParamsKey(), DataTable.class);
        DataRowImpl dataRow = behaviorParam.stream().filter(rowP -> rowP.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
        if (dataRow != null) {
            if (dsWpWu.isEmpty()) {
                dataRow.setObject("jump_rule", "y");
            } else {
                dataRow.remove("jump_rule");
            }
        }
        return result;
    }
}
