/*
 * Exposes POST endpoints under the "bs" path. Most handlers take the JSON body as Params or
 * SelectParams, hand it straight to an injected service and return that service's DataRow or
 * DataTable unchanged. A few handlers build the answer themselves: some wrap a service value under
 * a fixed key, bsCheckOllabel turns an exception into a status code, and getPlSchedData dispatches
 * on check_type. getBsMf and getQcClIqc describe a master query with nested child queries, which
 * DynamicQueryModel runs in one call, and getQcClIqc then flattens image attachments out of the
 * nested result. The controller keeps no state beyond its injected collaborators, and it uses
 * checkHelper and messageHelper, which it inherits.
 */
package com.renvevex.ims.bs.controller;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPlSchedMoService;
import com.renvevex.ims.bs.service.BsPrintCommonService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.service.BsStudyTrainingService;
import com.renvevex.ims.bs.service.pdaview.BsPdaRmQueryLpnVoService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthentication;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.annotation.IgnoreUserCheck;
import com.renvevex.ims.fa.web.cache.AuthorityHelper;
import com.renvevex.ims.fa.web.dao.util.DynamicQueryModel;
import com.renvevex.ims.fa.web.dao.util.DynamicQueryModelDesc;
import com.renvevex.ims.fa.web.util.AttHelper;
import com.renvevex.ims.fa.web.util.BaseController;
import com.renvevex.ims.system.service.CoreService;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every handler reads its input from the JSON request body, except getAssessmentScore. That one
 * reads a request parameter and writes its own JSON response.
 */
@RestController
@RequestMapping(value = "bs")
public class BsController extends BaseController {

    @Autowired
    private BsService bsService;

    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    @Autowired
    private BsPlSchedMoService bsPlSchedMoService;

    @Autowired
    private BsPdaRmQueryLpnVoService bsPdaRmQueryLpnVoService;

    @Autowired
    private AuthorityHelper authorityHelper;

    @Autowired
    private CoreService coreService;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private BsPrintCommonService bsPrintCommonService;

    @Autowired
    private BsStudyTrainingService bsStudyTrainingService;

    /**
     * Runs a DynamicQueryModelDesc tree. Each child model's rows come back nested under its model
     * code, which getQcClIqc relies on when it reads "qc_cl_prj" and "dt_atts".
     */
    @Autowired
    private DynamicQueryModel dynamicQueryModel;

    /**
     * Turns one attachment row into the info row that getQcClIqc collects into att_info_ds.
     */
    @Autowired
    private AttHelper attHelper;

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/createLabelCode", method = RequestMethod.POST)
    public DataRow createLabelCode(@RequestBody final Params params) {
        // The service result goes in with setObject under "codes", not setString, so whatever
        // createLabelCode returns reaches the client as it is.
        DataRow result = DataRowImpl.create();
        result.setObject("codes", bsService.createLabelCode(params));
        return result;
    }

    /** 创建编码 */
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/createCode", method = RequestMethod.POST)
    public DataRow createCode(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        // Unlike the label endpoints, the single generated code is stored as a string under
        // "code".
        result.setString("code", bsService.createCode(params));
        return result;
    }

    /** 创建生产标签编码 */
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/bsCrtLbCode", method = RequestMethod.POST)
    public DataRow bsCrtLbCode(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        // Same shape as createLabelCode: the service result is wrapped under "codes" in a new row.
        result.setObject("codes", bsService.bsCrtLbCode(params));
        return result;
    }

    /** 生产表计算 */
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/getObjCalDataSet", method = RequestMethod.POST)
    public DataTable test2(@RequestBody final Params row) {
        // The Java method name differs from its mapping, and clients reach it through
        // "/getObjCalDataSet". The service's table is returned unchanged.
        DataTable dataTable = bsService.bsGetObjCalDataSet(row);

        return dataTable;
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/test100", method = RequestMethod.POST)
    public DataRow test100 (@RequestBody final Params params) {
        DataRow dataRow = new DataRowImpl();
        // Both keys are checked through the inherited checkHelper before the lookup, so the
        // service call only happens once validation has run for org_code and then org_prm_code.
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "org_prm_code", 3L);
        // The two-key overload looks up a parameter scoped to an organisation. Its value is
        // returned under org_prm_value, and the trailing false is passed through unchanged.
        dataRow.setString("org_prm_value", bsOrgPrmService.getString(params.getString("org_code"), params.getString("org_prm_code"), false));
        return dataRow;
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/test101", method = RequestMethod.POST)
    public DataRow test101 (@RequestBody final Params params) {
        DataRow dataRow = new DataRowImpl();
        checkHelper.checkParams(params, "global_prm_code", 3L);
        // The one-key overload of the same service method is used for a global parameter. The
        // answer goes under global_prm_value, so callers can tell it apart from test100's key.
        dataRow.setString("global_prm_value",bsOrgPrmService.getString(params.getString("global_prm_code"), false));
        return dataRow;
    }

    /** 数据核对 */
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/test3", method = RequestMethod.POST)
    public DataTable test3(@RequestBody final Params row) {

        DataRow dataRow = new DataRowImpl();
        SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat daFormat = new SimpleDateFormat("yyyy-MM-dd");

        // Builds a fixed check request for model bs_phase: check_type 0, org_code "001" and an
        // empty phase_code, so nothing from the request body reaches checkData.
        DataRow phaseParam = new DataRowImpl();
        phaseParam.setString("model_code", "bs_phase");
        phaseParam.setLong("check_type", 0L);
        phaseParam.setString("org_code", "001");
        phaseParam.setString("phase_code", "");
        // The check result is only printed to standard output, and the handler returns null
        // whatever checkData yields.
        DataRow phaseRow = checkHelper.checkData(phaseParam);
        System.out.println("结果: " + phaseRow);
        return null;
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/getBsMf", method = RequestMethod.POST)
    public DataRow getBsMf(@RequestBody final SelectParams selectParams) {
        //主模型
        DynamicQueryModelDesc masterDesc = new DynamicQueryModelDesc();
        // Every join is a left join, so a bs_mf row with no matching creator, updater or country
        // still appears, with nulls in those columns.
        masterDesc.setBaseSelectSql("select bs_mf.*,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name,\n" +
                "bs_country.country_name\n" +
                "from bs_mf\n" +
                "left join vi_created_name on bs_mf.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_mf.updated_by=vi_updated_name.user_code\n" +
                "left join bs_country on bs_mf.country_code=bs_country.country_code\n");
        // Only the master description gets the caller's SelectParams. The two child descriptions
        // have none and are bound only through their named parameters.
        masterDesc.setSelectParams(selectParams);
        masterDesc.setModelCode("bs_mf");

        DynamicQueryModelDesc bsMfDtDesc = new DynamicQueryModelDesc();
        // Detail rows are selected per master record through :mf_code, and they come back under
        // the model code bs_mf_dt.
        bsMfDtDesc.setBaseSelectSql("select bs_mf_dt.*,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_mf_dt\n" +
                "left join vi_created_name on bs_mf_dt.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_mf_dt.updated_by=vi_updated_name.user_code\n" +
                "where bs_mf_dt.mf_code=:mf_code\n");
        bsMfDtDesc.setModelCode("bs_mf_dt");

        DynamicQueryModelDesc bsMfMtrlDesc = new DynamicQueryModelDesc();
        // Material rows join ims_org and bs_mtrl on both org_code and mtrl_code, so a material
        // name is taken only from the same organisation as the bs_mf_mtrltf row. The
        // org_power_list condition is written inside a ${...} fragment, unlike the mf_code
        // condition.
        bsMfMtrlDesc.setBaseSelectSql("select bs_mf_mtrltf.*,\n" +
                "ims_org.org_name,\n" +
                "bs_mtrl.mtrl_name,\n" +
                "bs_mtrl.mtrl_desc,\n" +
                "bs_mtrl.mtrl_spcl,\n" +
                "bs_mtrl.remark as mtrl_remark,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_mf_mtrltf\n" +
                "left join ims_org on bs_mf_mtrltf.org_code = ims_org.org_code\n" +
                "left join bs_mtrl on bs_mf_mtrltf.org_code = bs_mtrl.org_code and bs_mf_mtrltf.mtrl_code = bs_mtrl.mtrl_code\n" +
                "left join vi_created_name on bs_mf_mtrltf.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_mf_mtrltf.updated_by=vi_updated_name.user_code\n" +
                "where bs_mf_mtrltf.mf_code=:mf_code ${and bs_mf_mtrltf.org_code in (:org_power_list)}\n");
        bsMfMtrlDesc.setModelCode("bs_mf_mtrltf");

        // Both children hang directly off the master, as siblings. The result is one master row
        // carrying a bs_mf_dt table and a bs_mf_mtrltf table.
        masterDesc.getModels().add(bsMfDtDesc);
        masterDesc.getModels().add(bsMfMtrlDesc);

        return dynamicQueryModel.executeSelect(masterDesc);
    }

    /** 主物料工艺树形结构 */
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/test4", method = RequestMethod.POST)
    public DataRow test4(@RequestBody final Params row) {
        DataRow dataRow = new DataRowImpl();
        DataTable dataTable = new DataTable();
        // Returns the service's tree result directly; the request row is passed to
        // bsCreateWplanByBomTree as received.
        return bsService.bsCreateWplanByBomTree(row);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/bsCheckOllabel", method = RequestMethod.POST)
    public DataRow bsCheckOllabel(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        // Starts from the success code "0000". The service call is only a check, so nothing else
        // is added on success.
        result.setString("code", "0000");
        try {
            bsService.bsCheckOllabel(params);
        } catch (RuntimeException e) {
            // A RuntimeException from the check becomes code "0001" plus its message. For example,
            // a failed label check answers {code:"0001", msg:<exception text>} rather than an
            // error status. Other Throwables are not caught and propagate.
            result.setString("code", "0001");
            result.setString("msg", e.getMessage());
        }
        return result;
    }

    /**
     * 根据生产批获取汇报点报工标签
     */
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/bsGetLabelRepStr", method = RequestMethod.POST)
    public DataRow bsGetLabelRepStr(@RequestBody final Params params) {
        return bsService.bsGetLabelRepStr(params);
    }

    /** 获取最大进出站状态
     *
     * */
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/bsExplainPointStr", method = RequestMethod.POST)
    public DataRow bsExplainPointStr(@RequestBody final Params row){
        return bsService.bsExplainPointStr(row);
    }

    @IgnoreAuthorityCheck
    @PostMapping("/updateBsLocalPrm")
    public DataRow updateBsLocalPrm(@RequestBody Params inParam) {
        // Uses the array overload of checkParams with one required key, local_prm_code, before the
        // update runs.
        checkHelper.checkParams(inParam, new String[] { "local_prm_code" }, 3L);
        bsService.updateBsLocalPrm(inParam);
        // The update answers with an empty row, so the client learns of success only from the
        // absence of an error.
        return DataRowImpl.create();
    }

    @IgnoreAuthorityCheck
    @ResponseBody
    @PostMapping("/getBsLocalPrm")
    public DataRow getBsLocalPrm(@RequestBody Params inParam) {
        // Validates the same single key as updateBsLocalPrm, then returns the service's row for
        // it.
        checkHelper.checkParams(inParam, new String[] { "local_prm_code" }, 3L);
        return bsService.getBsLocalPrm(inParam);
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @IgnoreUserCheck
    @RequestMapping(value = "/getLabelTempList", method = RequestMethod.POST)
    public DataTable getLabelTempList (@RequestBody Params params) {
        return bsService.getLabelTempList(params);
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @IgnoreUserCheck
    @RequestMapping(value = "/getLabelTempData", method = RequestMethod.POST)
    public DataRow getLabelTempData (@RequestBody Params params) {
        return bsService.getLabelTempData(params);
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @IgnoreUserCheck
    @RequestMapping(value = "/getCurMenuPrintSet", method = RequestMethod.POST)
    public DataRow getCurMenuPrintSet(@RequestBody Params params) {
        return bsService.getCurMenuPrintSet(params);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/bsGetLpnGlobalRcCode", method = RequestMethod.POST)
    public DataRow bsGetLpnGlobalRcCode(@RequestBody final Params params) {
        return bsService.bsGetLpnGlobalRcCode(params);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/bsGetLpnPartRcCode", method = RequestMethod.POST)
    public DataRow bsGetLpnPartRcCode(@RequestBody final Params params) {
        return bsService.bsGetLpnPartRcCode(params);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/bsGetMtrlRcCodeDataSet", method = RequestMethod.POST)
    public List<DataRowImpl> bsGetMtrlRcCodeDataSet(@RequestBody final Params params) {
        // This is the one delegate that returns a List of DataRowImpl rather than a DataTable, and
        // the list is serialised as returned.
        return bsService.bsGetMtrlRcCodeDataSet(params);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/bsGetMtrlPartRcDataSet", method = RequestMethod.POST)
    public DataTable bsGetMtrlPartRcDataSet(@RequestBody Params params) {
        return bsService.bsGetMtrlPartRcDataSet(params);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/bsGetLpnRcCodeForMes", method = RequestMethod.POST)
    public DataRow bsGetLpnRcCodeForMes(@RequestBody Params params) {
        return bsService.bsGetLpnRcCodeForMes(params);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/bsGetGlobalRcCodeByLpn", method = RequestMethod.POST)
    public DataRow bsGetGlobalRcCodeByLpn(@RequestBody Params params) {
        return bsService.bsGetGlobalRcCodeByLpn(params);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/bsGetRcCodeForOnlineLpn", method = RequestMethod.POST)
    public DataRow bsGetRcCodeForOnlineLpn(@RequestBody Params params) {
        return bsService.bsGetRcCodeForOnlineLpn(params);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/bsGetLpnSplitTree", method = RequestMethod.POST)
    public DataTable bsGetLpnSplitTree(@RequestBody final Params params) {
        return bsService.bsGetLpnSplitTree(params);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/bsGetStoreLpnMergeTree", method = RequestMethod.POST)
    public DataTable bsGetStoreLpnMergeTree(@RequestBody final Params params) {
        return bsService.bsGetStoreLpnMergeTree(params);
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/bsCheckMtrlStoreloc", method = RequestMethod.POST)
    public DataRow bsCheckMtrlStoreloc(@RequestBody final Params params) {
        return bsService.bsCheckMtrlStoreloc(params);
    }

    /** 甘特生产表日程计划 */
    @RequestMapping(value = "/bsPlSched/saveForPlSched", method = RequestMethod.POST)
    public DataRow saveForPlSched(@RequestBody final Params params) {
        // This group of bsPlSched handlers carries no IgnoreAuthorityCheck annotation, unlike most
        // handlers above.
        return bsPlSchedMoService.saveForPlSched(params);
    }

    /** 生产表日期刷新计划 */
    @RequestMapping(value = "/bsPlSched/refreshPlanDateForPl", method = RequestMethod.POST)
    public DataRow refreshPlanDateForPl(@RequestBody final Params params) {
        return bsPlSchedMoService.refreshPlanDateForPl(params);
    }

    /** 生产计划甘特图 */
    @RequestMapping(value = "/bsPlSched/getGanttJsonData", method = RequestMethod.POST)
    public DataRow getGanttJsonData(@RequestBody final Params params) {
        // The same service method is also reachable through getPlSchedData with check_type 3.
        return bsPlSchedMoService.getGanttJsonData(params);
    }

    @ResponseBody
    @RequestMapping(value = "/bsPlSched/getPlSchedData", method = RequestMethod.POST)
    public DataRow getPlSchedData(@RequestBody final Params params) {
        // check_type is validated before getInt reads it, so the dispatch below always has a value
        // to compare.
        checkHelper.checkParams(params, "check_type", 3L);
        int checkType = params.getInt("check_type");
        // 租户+项目 刷新产品表
        if(checkType == 1){
            return bsPlSchedMoService.getPtByOrgCode(params);
        }else if(checkType == 2){ // 产品下所有日程计划
            return bsPlSchedMoService.getPlByPtCodeAndOrgCode(params);
        }else if(checkType == 3){ // 甘特图查询
            // check_type 3 goes to the same Gantt query as "/bsPlSched/getGanttJsonData".
            return bsPlSchedMoService.getGanttJsonData(params);
        }else{
            // Any other value, such as 0 or 4, raises a BusinessException. Its text comes from the
            // message key common.invalid.operator.type, formatted with the rejected value.
            throw new BusinessException(messageHelper.getAsFormat("common.invalid.operator.type", params.getInt("check_type")));
        }
    }

    /** 产品下所有日程计划 */
    @RequestMapping(value = "/bsPlSched/getPlByPtCodeAndOrgCode", method = RequestMethod.POST)
    public DataRow getPlByPtCodeAndOrgCode(@RequestBody final Params params) {
        return bsPlSchedMoService.getPlByPtCodeAndOrgCode(params);
    }

    /** 查询lpn渲染数据 */
    @RequestMapping(value = "/pdaRm/queryLpn", method = RequestMethod.POST)
    public DataRow agvLpnPointBind(@RequestBody final Params params) {
        // A fresh empty row is handed to queryByLpn, and the handler returns whatever row the
        // service gives back, not necessarily this one.
        DataRow result = DataRowImpl.create();
        return bsPdaRmQueryLpnVoService.queryByLpn(params, result);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/getPdaPrintData", method = RequestMethod.POST)
    public DataRow getPdaPrintData (@RequestBody Params params) {
        return bsPrintCommonService.getPdaPrintData(params);
    }

    @RequestMapping(value = "/pdaRm/dsExtTable", method = RequestMethod.POST)
    public DataRow getDsExtTable(@RequestBody final Params params) {
        DataRow dsExtTable = bsPdaRmQueryLpnVoService.getDsExtTable(params);
        return dsExtTable;
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/bsRegLotno", method = RequestMethod.POST)
    public DataRow bsRegLotno(@RequestBody final Params params) {
        return bsService.bsRegLotno(params);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/valueWithInStdRange", method = RequestMethod.POST)
    public DataRow valueWithInStdRange(@RequestBody Params params) {
        return bsService.valueWithInStdRange(params);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/frmShowBsTpStru", method = RequestMethod.POST)
    public DataRow frmShowBsTpStru(@RequestBody final Params params) {
        return bsService.frmShowBsTpStru(params);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/frmShowMoTpStru", method = RequestMethod.POST)
    public DataRow frmShowMoTpStru(@RequestBody final Params params) {
        return bsService.frmShowMoTpStru(params);
    }

    /**
     * 获取用户在此次测试中的分数
     */
    @CrossOrigin
    @IgnoreAuthorityCheck
    @RequestMapping("/getAssessmentScore")
    public void getAssessmentScore(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The content type and charset are set before getWriter, because a servlet writer takes
        // its character encoding from the content type at the moment it is obtained.
        response.setContentType("application/json;charset=UTF-8");
        // user_code is read with getParameter, so it comes from the query string or form fields
        // rather than a JSON body. It is null when the parameter is absent.
        DataRow inParams = DataRowImpl.create().setString("user_code", request.getParameter("user_code"));
        DataRow result = bsStudyTrainingService.getAssessmentScore(inParams);
        PrintWriter out = response.getWriter();
        // The result is turned into JSON with CoreUtils.objectToJson and written by hand. Because
        // the method returns void, nothing else is written to the response.
        out.print(CoreUtils.objectToJson(result));
        out.flush();
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/getQcClIqc", method = RequestMethod.POST)
    public DataRow getQcClIqc(@RequestBody final SelectParams selectParams) {
        //主模型
        DynamicQueryModelDesc masterDesc = new DynamicQueryModelDesc();
        // The master query keeps only qc_cl rows with lau_type = 1. ims_user is joined four times
        // under different aliases, so audit, cl, sd and unsd users each get their own name column.
        masterDesc.setBaseSelectSql("select qc_cl.*,\n" +
                "bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_mtrl.munit,bs_mtrl.is_use_sku, bs_sup.sup_name, bs_cust.cust_name, qc_mrb.mrb_rs, qc_tspl_type.tspl_type_name, qc_mtrl.spl_type_code, qc_spl_type.spl_type_name,\n" +
                "ims_org.org_name,bs_mtrl_sku_hd.sku_name,bs_store.store_name,bs_inspect_loc.inspect_loc_name, \n" +
                "au_user.user_name audit_user_name,\n" +
                "sd_user.user_name sd_user_name,\n" +
                "cl_user.user_name cl_user_name,\n" +
                "unsd_user.user_name unsd_user_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from\n" +
                "qc_cl left join vi_created_name on qc_cl.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on qc_cl.updated_by=vi_updated_name.user_code\n" +
                "left join ims_org on qc_cl.org_code = ims_org.org_code \n" +
                "left join bs_store on bs_store.org_code = qc_cl.org_code and bs_store.store_code = qc_cl.bad_store_code \n" +
                "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = qc_cl.org_code and bs_mtrl_sku_hd.mtrl_code = qc_cl.mtrl_code and bs_mtrl_sku_hd.sku_code = qc_cl.sku_code \n" +
                "left join ims_user au_user on qc_cl.audit_user = au_user.user_code\n" +
                "left join ims_user cl_user on qc_cl.cl_user = cl_user.user_code\n" +
                "left join ims_user sd_user on qc_cl.sd_user = sd_user.user_code\n" +
                "left join ims_user unsd_user on qc_cl.unsd_user = unsd_user.user_code\n" +
                "left join bs_mtrl on qc_cl.org_code = bs_mtrl.org_code and qc_cl.mtrl_code = bs_mtrl.mtrl_code\n" +
                "left join bs_sup on qc_cl.sup_code = bs_sup.sup_code\n" +
                "left join bs_cust on qc_cl.cust_code = bs_cust.cust_code\n" +
                "left join qc_mtrl on qc_cl.org_code = qc_mtrl.org_code and qc_cl.mtrl_code = qc_mtrl.mtrl_code\n" +
                "left join qc_spl_type on qc_mtrl.spl_type_code = qc_spl_type.spl_type_code and qc_cl.org_code = qc_spl_type.org_code\n" +
                "left join bs_inspect_loc on bs_inspect_loc.inspect_loc_code = qc_cl.inspect_loc_code and qc_cl.org_code = bs_inspect_loc.org_code\n" +
                "left join qc_mrb on qc_cl.cl_code = qc_mrb.cl_code and qc_cl.org_code = qc_mrb.org_code\n" +
                "left join qc_tspl_type on qc_cl.tspl_type_code = qc_tspl_type.tspl_type_code and qc_cl.org_code = qc_tspl_type.org_code\n" +
                " where qc_cl.lau_type = 1 ");
        // Only the master inspection query receives the caller's SelectParams; the child queries
        // are bound by named parameters alone.
        masterDesc.setSelectParams(selectParams);
        masterDesc.setModelCode("qc_cl");

        // 质量检验项目
        DynamicQueryModelDesc qcsClPrjModel = new DynamicQueryModelDesc();
        // Inspection items are selected per inspection record through :org_code and :cl_code. Most
        // joins also match on org_code, so the names come from the same organisation.
        qcsClPrjModel.setBaseSelectSql("select qc_cl_prj.*,\n" +
                "bs_spl_prj.spl_prj_name,\n" +
                "qc_spl_sch.spl_sch_name,\n" +
                "qc_spl_sch.spl_sch_type,\n" +
                "vi_bs_spl_tool.spl_tool_name,\n" +
                "bs_mtrl.mtrl_name sub_mtrl_name,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from qc_cl_prj\n" +
                "left join bs_spl_prj on bs_spl_prj.org_code = qc_cl_prj.org_code and bs_spl_prj.spl_prj_code = qc_cl_prj.spl_prj_code\n" +
                "left join qc_spl_sch on qc_spl_sch.org_code = qc_cl_prj.org_code and  qc_spl_sch.spl_sch_code = qc_cl_prj.spl_sch_code\n" +
                "left join vi_bs_spl_tool on vi_bs_spl_tool.org_code = qc_cl_prj.org_code and vi_bs_spl_tool.spl_tool_code = qc_cl_prj.spl_tool_code\n" +
                "left join bs_mtrl on qc_cl_prj.org_code = bs_mtrl.org_code and qc_cl_prj.sub_mtrl_code = bs_mtrl.mtrl_code\n" +
                "left join ims_org on qc_cl_prj.org_code = ims_org.org_code\n" +
                "left join vi_created_name on qc_cl_prj.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on qc_cl_prj.updated_by=vi_updated_name.user_code\n" +
                "where qc_cl_prj.org_code = :org_code and qc_cl_prj.cl_code=:cl_code");
        qcsClPrjModel.setModelCode("qc_cl_prj");

        // 附件
        DynamicQueryModelDesc dtAttsModel = new DynamicQueryModelDesc();
        // Attachments are tied to an inspection item when ims_atts.att_ref_id equals
        // qc_cl_prj.global_id. The extra seq condition limits them to the one item row they are
        // nested under.
        dtAttsModel.setBaseSelectSql("select ims_atts.*,vi_created_name.created_name,vi_updated_name.updated_name\n" +
                "from ims_atts\n" +
                "left join vi_created_name on ims_atts.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on ims_atts.updated_by=vi_updated_name.user_code\n" +
                " join qc_cl_prj on qc_cl_prj.global_id=ims_atts.att_ref_id where qc_cl_prj.org_code=:org_code and qc_cl_prj.cl_code=:cl_code and qc_cl_prj.seq = :seq ");
        dtAttsModel.setModelCode("dt_atts");

        // Two-level nesting: dt_atts sits under qc_cl_prj, and qc_cl_prj sits under the master.
        // Each item row in the result therefore carries its own dt_atts table.
        qcsClPrjModel.getModels().add(dtAttsModel);
        masterDesc.getModels().add(qcsClPrjModel);

        // One flat table collects the qualifying attachments of every item, so the client gets
        // them in one list rather than per item.
        DataTable attInfoDs = new DataTable();
        DataRow dataRow = dynamicQueryModel.executeSelect(masterDesc);
        // When there is no result or no items, att_info_ds is never set and the row is returned as
        // the query produced it.
        if (dataRow != null && dataRow.existsAndNotEmpty("qc_cl_prj")) {
            DataTable qcClPrjDt = dataRow.getObject("qc_cl_prj", DataTable.class);
            if (qcClPrjDt.isNotEmpty()) {
                qcClPrjDt.forEach(qcClPrjRow -> {
                    if (qcClPrjRow.existsAndNotEmpty("dt_atts")) {
                        DataTable dtAtts = qcClPrjRow.getObject("dt_atts", DataTable.class);
                        if (dtAtts.isNotEmpty()) {
                            dtAtts.forEach(attRow -> {
                                // 取附件名最后一个"."之后的扩展名
                                String attName = attRow.getString("att_name");
                                // The extension is the text after the last dot. "scan.v2.png"
                                // gives "png", and a name with no dot gives the whole name,
                                // because lastIndexOf returns -1 and substring starts at 0.
                                String fileName = attName.substring(attName.lastIndexOf(".") + 1);
                                boolean judgeImage = attRow.existsAndNotEmpty("mime_type") && "image/png".equals(attRow.getString("mime_type"));
                                // The match is case sensitive and accepts only "png" or "jpg" by
                                // extension. A file named "photo.bmp" still qualifies if its
                                // mime_type is "image/png".
                                if (("png".equals(fileName)) || ("jpg".equals(fileName)) || judgeImage) {
                                    DataRow attInfoRow = attHelper.getData(attRow);
                                    // 加上这些检验单主键字段值，便于兄弟表关联
                                    attInfoRow.setString("cl_code", qcClPrjRow.getString("cl_code"));
                                    attInfoRow.setString("org_code", qcClPrjRow.getString("org_code"));
                                    attInfoRow.setString("spl_prj_code", qcClPrjRow.getString("spl_prj_code"));

                                    // The cast requires attHelper.getData to return a DataRowImpl;
                                    // any other DataRow implementation would raise a
                                    // ClassCastException here.
                                    attInfoDs.add((DataRowImpl) attInfoRow);
                                }
                            });
                        }
                    }
                });
                // 去除qc_cl_prj中的dt_atts子表附件
                qcClPrjDt.forEach(qcClPrjRow -> qcClPrjRow.remove("dt_atts"));
            }
            // 放入检验图片附件
            dataRow.setObject("att_info_ds", attInfoDs);
        }

        // May be null when the query produced no row; the handler returns it without a null check.
        return dataRow;
    }

    /** 生成流程卡 */
    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/drawWp", method = RequestMethod.POST)
    public void drawWp(@RequestBody final Params params) {
        // The handler has no return value, so the client gets an empty body and learns of a
        // failure only if drawWp throws.
        bsService.drawWp(params);
    }

    /** 提交审核 */
    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/checkDrawWp", method = RequestMethod.POST)
    public void checkDrawWp(@RequestBody final Params params) {
        // Works the same way as drawWp: no body is returned, and only an exception from
        // checkDrawWp reaches the caller.
        bsService.checkDrawWp(params);
    }
}
