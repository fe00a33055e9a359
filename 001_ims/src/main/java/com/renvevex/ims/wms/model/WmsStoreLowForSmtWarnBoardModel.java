/*
 * Backs a warning board for material shortages, pending request bills and work orders. The query
 * endpoints collect rows per organization from WmsStoreLowForSmtService and merge them into one
 * table; the material list is then sorted by lower_tag and renumbered. The analysis endpoint first
 * checks an org/mo/mtrl triple against the work order, split-line, schedule and material records.
 * It then fills one result row through private steps that share analysisParams (the inputs plus
 * the looked-up bs_mo and bs_mtrl rows) and analysisResult. A PCB message ends the analysis early;
 * otherwise phase parameters, the active TF record and shortage detail are added in that order.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.mompmanage.WmsStoreLowForSmtService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsStoreLowWarnAnalysisForSmtService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("wms/wmsStoreLowForSmtWarnBoard")
@SuppressWarnings({"AlibabaMethodTooLong"})
public class WmsStoreLowForSmtWarnBoardModel extends MasterDataModel {
    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private WmsStoreLowForSmtService wmsStoreLowForSmtService;
    @Autowired
    private WmsStrategyService wmsStrategyService;
    @Autowired
    private BsService bsService;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private WmsStoreLowWarnAnalysisForSmtService wmsStoreLowWarnAnalysisForSmtService;

    // Sets the master table and query and registers two sub-models; every query has a false
    // condition, so each returns columns but never rows.
    public WmsStoreLowForSmtWarnBoardModel() {

        setModelCode("wms_store_low_for_smt_warn_board");
        setTableName("bs_mo_mtrlloc");
        // The joins on 1=2 never match, so they add column names without data; wms_lack_qty
        // repeats p_qty, and wms_remain_dpart_str is an empty column that queryMtrlLowerWarnData
        // fills with formatted text.
        setBaseSelectSql("select a.org_code,a.mo_code,a.std_cy,a.pl_code,a.wp_code,a.dev_code,a.dosage,a.mtrl_code,a.wu_code, \n" +
                "a.remain_board,a.remain_qty_s,a.phase_code,a.prod_code,a.alarm_bdate,a.mp_qty_all,a.mo_stat, \n" +
                "a.p_qty,a.pos_code,a.pos_type,a.sub_code,a.joined_board, \n" +
                "b.mtrl_name,b.mtrl_desc,b.mtrl_spcl,b.pack_qty, \n" +
                "c.prod_name,c.prod_desc, \n" +
                "d.pl_name, \n" +
                "e.tn_qty_s, \n" +
                "a.p_qty wms_lack_qty , \n" +
                "'' wms_remain_dpart_str \n" +
                "from wms_alarm_log a \n" +
                "left join bs_mtrl b on 1=2 \n" +
                "left join vi_bs_prod c on 1=2 \n" +
                "left join bs_pl d on 1=2\n" +
                "left join bs_mn_mtrl e on 1=2 \n" +
                "where  1 = 2 \n");

        SubDataModel wmsMoLowForSmtWarnBoardModel = new SubDataModel("wms_mo_low_for_smt_warn_board");
        wmsMoLowForSmtWarnBoardModel.setTableName("bs_mo");
        // bs_mo columns are reused under other aliases (pt_code as pl_code, bom_ver as pl_name,
        // fout_by_name and prod_name) to give the board its column set.
        wmsMoLowForSmtWarnBoardModel.setBaseSelectSql(" select mo_code,cust_code,prod_code,p_qty,mo_stat,mo_mp_stat,mtrl_mp_stat, \n" +
                " pt_code pl_code,mo_mp_bdate pbdate, \n" +
                " bom_ver pl_name, created_by fout_by, \n" +
                " bom_ver fout_by_name,created_date fout_date,bom_ver prod_name,cancel_cause prod_desc,mo_grp \n" +
                " from bs_mo where 1 = 2 \n");
        add(wmsMoLowForSmtWarnBoardModel);
        SubDataModel wmsMnLowForSmtWarnBoardModel = new SubDataModel("wms_mn_low_for_smt_warn_board");
        wmsMnLowForSmtWarnBoardModel.setTableName("wms_mn");
        // pmn_plan_qty is aliased three times to supply the quantity columns of the bill list.
        wmsMnLowForSmtWarnBoardModel.setBaseSelectSql("select pmn_code, pmn_code mo_code, pmn_type wave_ref_type, \n" +
                "pmn_plan_qty mtrl_cn,pmn_plan_qty audit_qty,pmn_plan_qty audit_uncmp_qty \n" +
                "from wms_mn where 1 = 2 \n");
        add(wmsMnLowForSmtWarnBoardModel);
    }

    /**
     * 获取页面显示配置
     */
    @ResponseBody
    @RequestMapping(value = "/getBoardConfigParams", method = RequestMethod.POST)
    public DataRow getBoardConfigParams(@RequestBody final Params params) {
        // Overwrites any phase_type the client sent, so the service always sees 2.
        params.setInt("phase_type", 2);
        return wmsStoreLowForSmtService.getBoardConfigParams(params);
    }

    /**
     * 缺料预警
     */
    @ResponseBody
    @RequestMapping(value = "/getLowWarnAnalysisResult", method = RequestMethod.POST)
    public DataRow getLowWarnAnalysisResult(@RequestBody final Params params) {
        // Throws BusinessException on any failed check, so nothing is returned unless the work
        // order and material pass every rule.
        DataRow analysisParams = checkLowWarnAnalysisParams(params);
        // The request values are merged back in; bs_mo and bs_mtrl, added during checking, stay
        // available to the later steps.
        analysisParams.addAll(params);
        DataRow analysisResult = DataRowImpl.create();
        // Echoes the identifying fields and material attributes into the response row.
        BsUtils.setColumnCodeAndValueFromRow(analysisResult, analysisParams, new String[]{"org_code", "mo_code", "mtrl_code", "phase_code", "is_use_sku", "mtrl_lev"});
        getAnalysisTxtForPcb(analysisParams, analysisResult);
        // A non-empty PCB message stops the analysis; the row is returned wrapped in Params
        // without phase, TF or shortage data.
        if (analysisResult.existsAndNotEmpty("pcb_can_use_info")) {
            return new Params(analysisResult);
        }
        // Each step writes its own keys into analysisResult; the shortage step runs last because
        // it adds analysis_flag and prefixed keys to analysisParams.
        getAnalysisForPhasePrm(analysisParams, analysisResult);
        getAnalysisForBsMoTf(analysisParams, analysisResult);
        getAnalysisForLowWarn(analysisParams, analysisResult);
        return analysisResult;
    }

    /**
     * 材料低于安全库存预警数据查询
     */
    @ResponseBody
    @RequestMapping(value = "/queryMtrlLowerWarnData", method = RequestMethod.POST)
    public DataTable queryMtrlLowerWarnData(@RequestBody SelectParams selectParams) {

        DataRow extParams = selectParams.getExt();
        Map<String, List<String>> orgMap = new HashMap<>(16);
        // Groups the selected rows by organization, e.g. (A,L1),(A,L2),(B,L3) gives {A:[L1,L2],
        // B:[L3]}.
        if (extParams.existsAndNotEmpty("mtrl_alarm")) { // 界面选中的
            DataTable plTable = extParams.getObject("mtrl_alarm", DataTable.class);
            plTable.forEach(row -> {
                String orgCode = row.getString("org_code");
                String plCode = row.getString("pl_code");
                List<String> plCodeList = new ArrayList<>();
                if (orgMap.containsKey(orgCode)) {
                    plCodeList = orgMap.get(orgCode);
                }
                plCodeList.add(plCode);
                orgMap.put(orgCode, plCodeList);
            });
        } else {
            // Without a selection, each permitted organization maps to null, so no apl_codes
            // filter is sent and the service gets only aorg_code.
            Collection<String> orgCodeList = authorityHelper.getOrgList("select");
            orgCodeList.forEach(orgCode -> orgMap.put(orgCode, null));
        }
        DataTable resultData = new DataTable();
        List<String> resultPlCode = new ArrayList<>();

        // One service call per organization; the per-org results are appended to one table.
        for (String orgCode : orgMap.keySet()) {
            DataRow queryParams = DataRowImpl.create();
            queryParams.setObject("aorg_code", orgCode);
            if (CollectionUtils.isNotEmpty(orgMap.get(orgCode))) {
                queryParams.setObject("apl_codes", orgMap.get(orgCode));
            }
            DataRow result = wmsStoreLowForSmtService.wmsStoreLowerForSmt(queryParams);
            DataTable lowWarnData = result.getObject("store_lower_data", DataTable.class);
            resultData.mergeDataTable(lowWarnData);
        }

        // Sorts by lower_tag, highest first; Stream.sorted is stable, so equal tags keep their
        // merge order.
        List<DataRowImpl> datas = resultData.stream()
                .sorted(Comparator.comparing(a -> a.getNumeric("lower_tag"), Comparator.reverseOrder()))
                .collect(Collectors.toList());
        // A LongAdder is used because the lambda cannot change a local long; rows get global_id
        // 1..n in sorted order.
        LongAdder seq = new LongAdder();
        datas.forEach(row -> {
            seq.increment();
            row.setLong("global_id", seq.longValue());
            // The remain_dpart value is passed through BsUtils.mintueToSecondConvert, cast to long
            // (dropping any fraction) and formatted by convertToHourMinutesSecond; the raw column
            // is then removed.
            row.setString("wms_remain_dpart_str", BsUtils.convertToHourMinutesSecond((long) BsUtils.mintueToSecondConvert(row.getNumeric("remain_dpart"))));
            row.remove("remain_dpart");
        });
        // The table's rows are replaced so the returned table keeps the sorted order and the new
        // ids.
        resultData.clearRows();
        resultData.addRows(datas);
        return resultData;
    }

    /**
     * 查询待处理的要货单预警清单
     */
    @ResponseBody
    @RequestMapping(value = "/queryBillWarnData", method = RequestMethod.POST)
    public DataTable queryBillWarnData(@RequestBody SelectParams selectParams) {
        DataRow extParams = selectParams.getExt();
        Collection<String> orgList = new ArrayList<>();
        // The org list comes from the selected rows; it can hold the same org more than once if
        // several rows share it.
        if (extParams.existsAndNotEmpty("mn_alarm")) {
            DataTable orgTable = extParams.getObject("mn_alarm", DataTable.class);
            orgList = orgTable.stream().map(row -> row.getString("org_code")).collect(Collectors.toList());
        } else {
            orgList = authorityHelper.getOrgList("select");
        }
        DataRow queryParams = DataRowImpl.create();
        // Unlike the other queries, all organizations go to the service in one call.
        queryParams.setObject("aorg_codes", orgList);
        return wmsStoreLowForSmtService.wmsBillWarnForSmt(queryParams);
    }

    /**
     * 查询MO预警
     */
    @ResponseBody
    @RequestMapping(value = "/queryMoWarnData", method = RequestMethod.POST)
    public DataTable queryMoWarnData(@RequestBody SelectParams selectParams) {

        DataRow extParams = selectParams.getExt();
        Map<String, List<String>> orgMap = new HashMap<>(16);
        // Same grouping as the material query, but by phase_code; without a selection every
        // permitted org is queried unfiltered.
        if (extParams.existsAndNotEmpty("mo_alarm")) {
            DataTable phaseTable = extParams.getObject("mo_alarm", DataTable.class);
            phaseTable.forEach(row -> {
                String orgCode = row.getString("org_code");
                String phaseCode = row.getString("phase_code");
                List<String> phaseCodeList = new ArrayList<>();
                if (orgMap.containsKey(orgCode)) {
                    phaseCodeList = orgMap.get(orgCode);
                }
                phaseCodeList.add(phaseCode);
                orgMap.put(orgCode, phaseCodeList);
            });
        } else {
            Collection<String> orgCodeList = authorityHelper.getOrgList("select");
            orgCodeList.forEach(orgCode -> orgMap.put(orgCode, null));
        }
        DataTable resultData = new DataTable();
        for (String orgCode : orgMap.keySet()) {
            DataRow queryParams = DataRowImpl.create();
            // The service takes a list here, so each org is wrapped in a one-element list.
            queryParams.setObject("aorg_codes", Collections.singletonList(orgCode));
            if (CollectionUtils.isNotEmpty(orgMap.get(orgCode))) {
                queryParams.setObject("aphase_codes", orgMap.get(orgCode));
            }
            // The mtrl_mp_stat filter from the request applies to every organization's query.
            if (extParams.existsAndNotEmpty("mtrl_mp_stat")) {
                queryParams.setObject("amtrl_mp_stats", extParams.getObject("mtrl_mp_stat", List.class));
            }
            DataRow result = wmsStoreLowForSmtService.wmsMoWarnForSmt(queryParams);
            DataTable lowWarnData = result.getObject("mo_lower_data", DataTable.class);
            resultData.mergeDataTable(lowWarnData);
        }
        return resultData;
    }

    /**
     * 获取缺料分析结果
     */
    private void getAnalysisForLowWarn(DataRow analysisParams, DataRow analysisResult) {

        // Marks the call as an analysis and adds a-prefixed copies of org_code, mo_code and
        // mtrl_code that the analysis service reads.
        analysisParams.setString("analysis_flag", "y");
        analysisParams.addAll(BsUtils.addColumnCodePrefixA(analysisParams, new String[]{"org_code", "mo_code", "mtrl_code"}));

        DataRow result = wmsStoreLowWarnAnalysisForSmtService.wmsStoreLowerForSmt(analysisParams);
        DataTable lowData = result.getObject("store_lower_data", DataTable.class);
        // Only the store_lower_data table is kept from the service result.
        analysisResult.setObject("low_warn_analysis_result", lowData);
    }

    /**
     * 获取查询WMS预警参数
     */
    private void getAnalysisForPhasePrm(DataRow analysisParams, DataRow analysisResult) {
        // phase_code here is the work order's phase, set by checkLowWarnAnalysisParams.
        String phaseCode = analysisParams.getString("phase_code");
        String orgCode = analysisParams.getString("org_code");
        // Four phase parameters are read for this org and phase and copied unchanged into the
        // result.
        BigDecimal wmsp0015 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "wmsp0015", false);
        int wmsp0016 = bsPhasePrmService.getInt(orgCode, phaseCode, "wmsp0016", false);
        int wmsp0017 = bsPhasePrmService.getInt(orgCode, phaseCode, "wmsp0017", false);
        BigDecimal wmsp0018 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "wmsp0018", false);

        analysisResult.setNumeric("wmsp0015", wmsp0015);
        analysisResult.setInt("wmsp0016", wmsp0016);
        analysisResult.setInt("wmsp0017", wmsp0017);
        analysisResult.setNumeric("wmsp0018", wmsp0018);
    }

    /**
     * 预警参数校验
     */
    private DataRow checkLowWarnAnalysisParams(DataRow params) {

        // Requires org_code, mo_code and mtrl_code before any lookup.
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "mtrl_code"}, 3L);

        DataRow checkParams = DataRowImpl.create();
        // Checks run on a copy, so the keys added below do not change the caller's row.
        checkParams.addAll(params);

        checkHelper.checkData("ims_org", checkParams, 9L);
        // 工单检查
        DataRow bsMoRow = checkHelper.checkData("bs_mo", checkParams, 2533274807173121L);
        // The work order passes only with mo_stat 2 or 3 and mo_mp_stat 1 or 2.
        checkHelper.checkStat(bsMoRow, "mo_code", "mo_stat", new int[]{2, 3});
        checkHelper.checkStat(bsMoRow, "mo_code", "mo_mp_stat", new int[]{1, 2});

        // 工单是否分线
        String queryBsMoSmtSql = "select 1 from bs_mo_smt where org_code =:org_code and mo_code =:mo_code";
        // bsMoRow supplies the :org_code and :mo_code parameters; a missing split-line record
        // fails with message bs.msg.1160.
        if (!masterDaoHelper.hasData(queryBsMoSmtSql, bsMoRow)) {
            String valus = checkHelper.getColumnNameAndValue(bsMoRow, new String[]{"org_code", "mo_code"});
            String msg = messageHelper.getAsFormat("bs.msg.1160", valus);
            throw new BusinessException(msg);
        }
        // 工单排程
        String queryBsMoSchedSql = "select 1 from bs_mo_sched where org_code =:org_code and mo_code =:mo_code";
        // A missing schedule record fails with message bs.msg.2575.
        if (!masterDaoHelper.hasData(queryBsMoSchedSql, bsMoRow)) {
            String valus = checkHelper.getColumnNameAndValue(bsMoRow, new String[]{"org_code", "mo_code"});
            String msg = messageHelper.getAsFormat("bs.msg.2575", valus);
            throw new BusinessException(msg);
        }
        //  物料检查
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", checkParams, 8589934593L);
        // Only materials with mtrl_spcl 1 or 4 pass; value 4 is what triggers the PCB step.
        checkHelper.checkStat(bsMtrlRow, "mtrl_code", "mtrl_spcl", new int[]{1, 4});
        checkParams.setObject("bs_mo", bsMoRow);
        checkParams.setObject("bs_mtrl", bsMtrlRow);
        // Material attributes are copied flat so later steps read them without unpacking bs_mtrl.
        BsUtils.setColumnCodeAndValueFromRow(checkParams, bsMtrlRow, new String[]{"mtrl_spcl", "is_use_sku", "mtrl_lev"});
        checkParams.setString("phase_code", bsMoRow.getString("phase_code"));
        return checkParams;
    }

    /**
     * 获取PCB可用当否
     */
    private void getAnalysisTxtForPcb(DataRow analysisParams, DataRow analysisResult) {

        // Cleared first so that for a non-PCB material the caller's existsAndNotEmpty check is
        // false and the analysis continues.
        analysisResult.setNull("pcb_can_use_info");
        if (4 != analysisParams.getInt("mtrl_spcl")) {
            return;
        }
        DataRow bsMoRow = analysisParams.getObject("bs_mo", DataRow.class);
        // The service expects a-prefixed org and work order codes.
        DataRow checkPcbParams = BsUtils.addColumnCodePrefixA(bsMoRow, new String[]{"org_code", "mo_code"});
        DataRow pcbRow = bsService.bsGetPcbCanUseTag(checkPcbParams);
        int pcbTag = pcbRow.getInt("pcb_tag");
        // Tag 0 and tag 2 each set a message; any other tag leaves the field null and the analysis
        // proceeds.
        if (pcbTag == 0) {
            analysisResult.setString("pcb_can_use_info", messageHelper.get("wms.msg.1701"));
        }
        if (pcbTag == 2) {
            int bomSide = bsMoRow.getInt("bom_side");
            // 取另一面
            bomSide = 2 == bomSide ? 1 : 2;
            String bomSideName = columnMapHelper.getColumnValueName("bom_side", bomSide);
            analysisResult.setString("pcb_can_use_info", messageHelper.getAsFormat("wms.msg.1702", bomSideName));
        }
    }

    /**
     * 获取工单TF信息
     * 查询工单上生效状态的BS_MO_TF
     */
    private void getAnalysisForBsMoTf(DataRow analysisParams, DataRow analysisResult) {

        DataRow bsMoRow = analysisParams.getObject("bs_mo", DataRow.class);

        DataRow queryParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(queryParams, bsMoRow, new String[]{"org_code", "mo_code"});
        // Only TF records with tf_stat 1 are looked up.
        queryParams.setInt("tf_stat", 1);
        String querySql = "select tf_code,mtrl_tf_type from bs_mo_tf where org_code =:org_code and mo_code =:mo_code and tf_stat =:tf_stat";
        DataRow bsMoTfRow = masterDaoHelper.selectOne(querySql, queryParams);
        // Both fields are set to null first, so the response always has them even when no TF
        // record exists.
        analysisResult.setNull("tf_code");
        analysisResult.setNull("mtrl_tf_type");
        if (bsMoTfRow != null) {
            analysisResult.setString("tf_code", bsMoTfRow.getString("tf_code"));
            analysisResult.setObject("mtrl_tf_type", bsMoTfRow.getObject("mtrl_tf_type"));
        }
    }
}
