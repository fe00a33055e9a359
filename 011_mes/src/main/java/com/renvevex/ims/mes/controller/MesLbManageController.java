/*
 * Serves the LB endpoints under mes/mesLbManage: merge, split, binding by LB or by LPN,
 * accumulated binding, collection by LPN, and initial LB collection. Each handler takes the JSON
 * body as a Params row and passes it to one of the injected services. Most services write their
 * output back into that same Params under keys such as result, datas, row or del_lb, and the
 * handler reads it from there. Write handlers follow a fixed order: a service check method, then
 * authorityHelper.checkUrl with an action name and org_code, then the service save method.
 */
package com.renvevex.ims.mes.controller;

import com.renvevex.ims.common.service.mes.meslbmanage.MesClctMoLbService;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbAccGroupService;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbGroupCommonService;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbGroupService;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbMsService;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbService;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.cache.AuthorityHelper;
import com.renvevex.ims.fa.web.util.BaseController;
import com.renvevex.ims.mes.service.pdaview.MesPdaClctMoLbByLpnVoService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * As a RestController, every return value is written to the response body, so the ResponseBody
 * marks on the methods add nothing further.
 */
@RestController
@RequestMapping("mes/mesLbManage")
public class MesLbManageController extends BaseController {

    @Autowired
    private MesMoLbService mesMoLbService;
    @Autowired
    private MesMoLbGroupService mesMoLbGroupService;
    @Autowired
    private MesMoLbMsService mesMoLbMsService;

    /**
     * Used only by groupLpn/bindingLbCodes; every other bind and unbind endpoint goes through
     * mesMoLbGroupService.
     */
    @Autowired
    private MesMoLbGroupCommonService mesMoLbGroupCommonService;
    /**
     * Called with an action name (add, modify, select or delete) and the request's org_code,
     * usually between a handler's check step and its save step.
     */
    @Autowired
    private AuthorityHelper authorityHelper;
    /**
     * Used only by the two clctMoLbByLpn endpoints, neither of which calls checkUrl.
     */
    @Autowired
    private MesPdaClctMoLbByLpnVoService mesPdaClctMoLbByLpnVoService;
    /**
     * Backs the groupAcc endpoints, including the type 3 path of queryAccDatas.
     */
    @Autowired
    private MesMoLbAccGroupService mesMoLbAccGroupService;
    /**
     * Backs the three mesMoInitLbCollect endpoints.
     */
    @Autowired
    private MesClctMoLbService mesClctMoLbService;
    /**
     * Wrapped in a deferred call and handed to checkHelper.checkCustomInterfaceCall by both
     * getPrintData handlers.
     */
    @Autowired
    private MesServiceIntercept mesServiceIntercept;

    /**
     * 合并拆分tab
     *
     * @param params
     */
    @ResponseBody
    @RequestMapping(value = "/merge/mergeLb",method = RequestMethod.POST)
    public void mergeLb(@RequestBody final Params params){
        // The save is reached only when neither the service check nor the permission test throws,
        // so the order check, authorize, save must be kept.
        mesMoLbMsService.checkSaveMergeLb(params);
        // 权限校验
        authorityHelper.checkUrl("add", params.getString("org_code"));
        mesMoLbMsService.saveMergeLb(params);
    }

    /**
     * 合批pda校验案例
     */
    @ResponseBody
    @RequestMapping(value = "/merge/checkMergeLb", method = RequestMethod.POST)
    public DataRow mergeCheckMergeLb(@RequestBody final Params params){

        // scan picks the mode: check only validates and returns a row from inside params, submit
        // runs the same check, authorize and save order as mergeLb, and any other value, or none,
        // falls through and echoes params.
        if("check".equals(params.getString("scan"))){
            this.mesMoLbMsService.checkMergeLb(params);
            // Relies on checkMergeLb having placed a row under row with a nested rs_lb_db row;
            // tagging it with scan=check lets the caller tell which branch answered.
            DataRow result = params.getObject("row", DataRow.class).getObject("rs_lb_db",DataRow.class);
            result.setString("scan","check");
            return result;
        }else if("submit".equals(params.getString("scan"))){
            //合批保存
            mesMoLbMsService.checkSaveMergeLb(params);
            // 权限校验
            authorityHelper.checkUrl("add", params.getString("org_code"));
            mesMoLbMsService.saveMergeLb(params);
        }
        // Both the submit branch and an unrecognised scan value end here, returning params with
        // whatever the services added to it.
        return params;

    }
    @ResponseBody
    @PostMapping("/merge/getPrintData")
    public DataRow mergeGetPrintData(@RequestBody final Params params){
        // getPrintData leaves its output under result in params, and the handler reads it back
        // from there.
        mesMoLbService.getPrintData(params);
        DataRow result = params.getObject("result",DataRow.class);

        // The request URI is stored in params before the hook runs; the hook lambda receives
        // params, so it can see whether the merge or the split path was called.
        params.setObject("cur_uri",requestHelper.getRequest().getRequestURI());

        // 校验是否调用自定义打印接口,如有则优先使用自定义数据
        checkHelper.checkCustomInterfaceCall(()->mesServiceIntercept.mesGetWebPrintDataApi(params,result));

        // result is the same object handed to the hook, so any in-place changes the hook makes are
        // what the caller receives.
        return result;
    }

    @ResponseBody
    @PostMapping("/merge/upPrintData")
    public DataRow mergeUpPrintData(@RequestBody final Params params){
        // The check runs before the update; the response is whatever the services left under
        // result in params.
        mesMoLbService.disCheckPrintData(params);
        mesMoLbService.disUpPrintData(params);
        return params.getObject("result", DataRow.class);
    }











    /**
     * MES拆分tab
     *
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/split/checkSplitLb", method = RequestMethod.POST)
    public DataRow checkSplitLb(@RequestBody final Params params) {
        //检测LB是否拆分
        mesMoLbMsService.checkBreSplitLb(params);
        // checkBreSplitLb leaves its answer under row in params.
        return params.getObject("row", DataRow.class);
    }

    @ResponseBody
    @RequestMapping(value = "/split/splitLb", method = RequestMethod.POST)
    public DataRow splitLb(@RequestBody final Params params) {
        //检测拆分参数
        mesMoLbMsService.checkSplitLb(params);
        // 权限校验
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        //拆分LB
        mesMoLbMsService.saveSplitLb(params);
        // Returns the whole params, carrying whatever checkSplitLb and saveSplitLb added to it.
        return params;
    }

    @ResponseBody
    @RequestMapping(value = "/split/getSplitLb", method = RequestMethod.POST)
    public DataTable getSplitLb(@RequestBody final Params params) {
        // Returns the service's table directly, with no permission check.
        return mesMoLbService.getSplitLb(params);
    }

    @ResponseBody
    @PostMapping("/split/getPrintData")
    public DataRow splitGetPrintData(@RequestBody final Params params){
        // Same flow as mergeGetPrintData; only the recorded URI differs.
        mesMoLbService.getPrintData(params);
        DataRow result = params.getObject("result",DataRow.class);

        params.setObject("cur_uri",requestHelper.getRequest().getRequestURI());

        // 校验是否调用自定义打印接口,如有则优先使用自定义数据
        checkHelper.checkCustomInterfaceCall(()->mesServiceIntercept.mesGetWebPrintDataApi(params,result));

        return result;
    }

    @ResponseBody
    @PostMapping("/split/upPrintData")
    public DataRow splitUpPrintData(@RequestBody final Params params){
        // Same check-then-update order as the merge upPrintData handler.
        mesMoLbService.disCheckPrintData(params);

        mesMoLbService.disUpPrintData(params);
        return params.getObject("result", DataRow.class);
    }

    /**
     * LPN绑定综合请求：1 查询绑定数量，2 扫描LPN，3 扫描批次
     *
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/groupLpn/queryDatas", method = RequestMethod.POST)
    public DataRow queryDatas(@RequestBody final Params params) {
        // type selects a sub-request; for example, type=2 routes to checkLpn. Any value other than
        // 1, 2 or 3 returns params unchanged.
        int type = params.getInt("type");
        switch (type) {
            case 1:
                return queryLpnBindQty(params);
            case 2:
                return checkLpn(params);
            case 3:
                return checkLbCode(params);
            default:
                return params;
        }
    }

    /**
     * 绑定tab
     *
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/group/queryData", method = RequestMethod.POST)
    public DataTable queryDataGrp(@RequestBody final Params params) {
        // queryData fills params under datas; the same call also backs groupLpn/queryData.
        mesMoLbGroupService.queryData(params);
        return params.getObject("datas", DataTable.class);
    }

    /**
     * pda扫描，带出绑定关系
     *
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/group/checkLbCode", method = RequestMethod.POST)
    public DataRow checkLbCodeGrp(@RequestBody final Params params) {
        // The scan runs in every case; copy_ready_dts decides only which object becomes the
        // response.
        DataRow dataRow = mesMoLbGroupService.scanGrpLb(params);
        // 如果指定稍后响应拷贝批次 直接返回即可 不影响参数
        if (params.existsAndNotEmpty("copy_ready_dts")) {
            return params;
        }
        return dataRow;
    }
    /**
     * 连结绑定数量扫描
     */
    @ResponseBody
    @RequestMapping(value = "/group/checkLbGrp", method = RequestMethod.POST)
    public DataRow checkLbGrp(@RequestBody final Params params) {
        // Returns the service's row directly, with no permission check.
        DataRow dataRow = mesMoLbGroupService.checkLbGrp(params);
        return dataRow;
    }

    /**
     * pda扫描，校验MO批号
     *
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/checkLbCodes", method = RequestMethod.POST)
    public DataRow checkLbCodes(@RequestBody final Params params) {
        // Requires org_code, mo_code and lbs. The service then receives just the lb_code value of
        // each lbs row, in row order.
        checkHelper.checkParams(params, new String[]{"org_code","mo_code","lbs"},3L);
        // 校验条码
        DataTable lbDatas = params.getObject("lbs",DataTable.class);
        List<String> lbs = new ArrayList<>();
        lbDatas.forEach(b-> lbs.add(b.getString("lb_code")));
        mesMoLbGroupService.checkAutoBindsLb(params,lbs);
        // Whatever checkAutoBindsLb records is returned to the caller through params.
        return params;
    }

    /**
     * pda扫码，绑定条码
     *
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/group/bindingLbCode", method = RequestMethod.POST)
    public DataRow bindingLbCodeGrp(@RequestBody final Params params) {
        //检测绑定参数
        mesMoLbGroupService.checkBindingLbGrp(params);
        // 权限校验
        authorityHelper.checkUrl("modify", params.getString("org_code"));

        //绑定批次
        mesMoLbGroupService.bindingLbCodeGrp(params);
        return params;
    }
    /**
     * Multi-LB variant of group/bindingLbCode, with the same check, authorize and bind order.
     */
    @ResponseBody
    @RequestMapping(value = "/group/bindingLbCodes", method = RequestMethod.POST)
    public DataRow bindingLbCodesGrp(@RequestBody final Params params) {
        //检测绑定参数
        mesMoLbGroupService.checkBindingLbCodesGrp(params);
        // 权限校验
        authorityHelper.checkUrl("modify", params.getString("org_code"));

        //绑定批次
        mesMoLbGroupService.bindingLbCodesGrp(params);

        return params;
    }

    /**
     * pda解绑条码
     *
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/group/unBindingLbCode", method = RequestMethod.POST)
    public DataRow unBindingLbCodeGrp(@RequestBody final Params params) {
        //检测解绑参数
        mesMoLbGroupService.checkUnBindingLbCodeGrp(params);
        // 权限校验
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        //解绑MO批次号
        return mesMoLbGroupService.unBindingLbCodeGrp(params);
    }
    /**
     * Multi-LB variant; the response is the row returned by unBindingLbCodesGrp, not params.
     */
    @ResponseBody
    @RequestMapping(value = "/group/unBindingLbCodes", method = RequestMethod.POST)
    public DataRow unBindingLbCodesGrp(@RequestBody final Params params) {
        //检测解绑参数
        mesMoLbGroupService.checkUnBindingLbCodesGrp(params);
        // 权限校验
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        //解绑MO批次号
        return mesMoLbGroupService.unBindingLbCodesGrp(params);
    }

    // ----以下为绑定tab----

    /**
     * 基于LPN绑定、解绑设计
     */
    @ResponseBody
    @RequestMapping(value = "/groupLpn/queryData", method = RequestMethod.POST)
    public DataTable queryData(@RequestBody final Params params) {
        // Same service call and datas key as group/queryData; only the route differs.
        mesMoLbGroupService.queryData(params);
        return params.getObject("datas", DataTable.class);
    }

    /**
     * lpn扫描
     *
     * @param params
     * @return
     */
    private DataRow checkLpn(DataRow params) {
        // Reached only through queryDatas with type=2, so it has no route and no permission check
        // of its own.
        return mesMoLbGroupService.checkLpn(params);
    }

    /**
     * lb扫描
     *
     * @param params
     * @return
     */
    private DataRow checkLbCode(DataRow params) {
        // Reached through queryDatas with type=3. It mirrors checkLbCodeGrp but uses the LPN scan,
        // and it returns params when copy_ready_dts is non-empty.
        DataRow dataRow = mesMoLbGroupService.scanGrpLpnLb(params);
        // 如果指定稍后响应拷贝批次 直接返回即可 不影响参数
        if (params.existsAndNotEmpty("copy_ready_dts")) {
            return params;
        }
        return dataRow;
    }

    /**
     * 绑定批次号绑定数量
     *
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/groupLpn/bindingLbCode", method = RequestMethod.POST)
    public DataRow bindingLbCode(@RequestBody final Params params) {
        // 检测参数
        mesMoLbGroupService.checkBindingLb(params);
        // 权限校验
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        // 绑定批次
        mesMoLbGroupService.bindingLbCode(params);
        return params;
    }

    /**
     * 一批扫多个不同的LPN批量实现绑定的接口
     *
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/groupLpn/bindingLbCodes", method = RequestMethod.POST)
    public DataRow bindingLbCodes(@RequestBody final Params params) {
        // 检测参数
        mesMoLbGroupService.checkBindingLbCodes(params);
        // 权限校验
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        // The bind goes to mesMoLbGroupCommonService, while its check stays in
        // mesMoLbGroupService.
        mesMoLbGroupCommonService.bindingLbCodes(params);
        return params;
    }

    /**
     * 解绑批次号
     *
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/groupLpn/unBindingLbCode", method = RequestMethod.POST)
    public DataRow unBindingLbCode(@RequestBody final Params params) {
        // 检测参数
        mesMoLbGroupService.checkUnBindingLbCode(params);
        // 权限校验
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        //解绑LPN批次号
        return mesMoLbGroupService.unBindingLbCode(params);
    }
    /**
     * Multi-LB variant of groupLpn/unBindingLbCode; it returns the service's row.
     */
    @ResponseBody
    @RequestMapping(value = "/groupLpn/unBindingLbCodes", method = RequestMethod.POST)
    public DataRow unBindingLbCodes(@RequestBody final Params params) {
        // 检测参数
        mesMoLbGroupService.checkUnBindingLbCodes(params);
        // 权限校验
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        //解绑LPN批次号
        return mesMoLbGroupService.unBindingLbCodes(params);
    }

    /**
     * LPN绑定查询批次原始数量及已绑数量
     *
     * @param params
     * @return
     */
    private DataRow queryLpnBindQty(DataRow params) {
        // Reached through queryDatas with type=1; the service writes the quantities into params,
        // which is then returned.
        mesMoLbGroupService.queryLpnBindQty(params);
        return params;
    }

    /**
     * BY LPN 获取待采集信息
     *
     * @param params
     * @return
     */
    @PostMapping("/clctMoLbByLpn")
    public DataRow clctMoLbByLpn(@RequestBody final Params params){
        // A fresh empty row is handed to the service as its result holder, and the service's
        // return value is sent back.
        return mesPdaClctMoLbByLpnVoService.clctMoLbByLpn(params, DataRowImpl.create());
    }

    /**
     * BY LPN 扫描LPN校验
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/clctMoLbByLpn/scanLpnFindMo", method = RequestMethod.POST)
    public DataRow scanLpnFindMo(@RequestBody final Params params){
        // Returns the service's row directly; unlike most handlers, it has no permission check.
        return mesPdaClctMoLbByLpnVoService.scanLpnFindMo(params);
    }


    /**
     * 聚合绑定
     *
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/groupAcc/queryAccDatas", method = RequestMethod.POST)
    public DataRow queryAccDatas(@RequestBody final Params params) {
        // type 1 scans, type 2 queries, and type 3 checks the group and then binds; any other
        // value returns params.
        int type = params.getInt("type");
        switch (type){
            case 1 :
                return mesMoLbAccGroupService.checkLbAccCodeGrp(params);
            case 2:
                return mesMoLbAccGroupService.queryData(params);
            case 3:
                // For type 3 the response is the row from checkLbGrp, taken before
                // bindingAccLbCodeGrp runs.
                DataRow dataRow = mesMoLbAccGroupService.checkLbGrp(params);
                // Calling the handler method directly keeps its own check and modify permission
                // steps inside this request.
                this.bindingAccLbCodeGrp(params);
                return dataRow;
        }

        return params;
    }
    /**
     * 自动连结
     *
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/groupAcc/bindingAccLbCode", method = RequestMethod.POST)
    public DataRow bindingAccLbCodeGrp(@RequestBody final Params params) {
        //检测绑定参数
        mesMoLbAccGroupService.checkBindingLbCodesGrp(params);
        // 权限校验
        authorityHelper.checkUrl("modify", params.getString("org_code"));

        // Runs only after checkBindingLbCodesGrp and the modify permission test return normally.
        mesMoLbAccGroupService.bindingLbCodesGrp(params);
        return params;
    }
    /**
     * 解绑绑定
     *
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/groupAcc/unBindingAccLbCode", method = RequestMethod.POST)
    public DataRow unBindingAccLbCodeGrp(@RequestBody final Params params) {
        //检测解绑参数
        mesMoLbAccGroupService.checkUnBindingLbCodeGrp(params);
        // 权限校验
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        //解绑MO批次号
        mesMoLbAccGroupService.unBindingLbCodeGrp(params);
        // The unbind outcome is reported through params rather than through a returned row.
        return params;
    }
    /**
     * 解绑批次
     *
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/groupAcc/unBindingAccLbCodes", method = RequestMethod.POST)
    public DataRow unBindingAccLbCodesGrp(@RequestBody final Params params) {
        //检测解绑参数
        mesMoLbAccGroupService.checkUnBindingLbCodesGrp(params);
        // 权限校验
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        //解绑MO批次号
        mesMoLbAccGroupService.unBindingLbCodesGrp(params);
        return params;
    }

    /**
     * 保存按钮
     *
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/mesMoInitLbCollect/save", method = RequestMethod.POST)
    public DataRow mesMoInitLbCollectSave(@RequestBody final Params params) {
        // 权限校验
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        // Here the permission test comes before the service check. If the check leaves check=n in
        // params, the save is skipped and params is returned.
        mesClctMoLbService.checkLbCollect(params);
        if("n".equals(params.getString("check"))){
            return params;
        }
        mesClctMoLbService.saveLbCollect(params);
        return params;
    }
    /**
     * 查询按钮
     *
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/mesMoInitLbCollect/initLb", method = RequestMethod.POST)
    public DataTable mesMoInitLbCollectQuery(@RequestBody final Params params) {
        // 权限校验
        authorityHelper.checkUrl("select", params.getString("org_code"));
        // The select permission is checked, then the service's table is returned directly.
        return mesClctMoLbService.selectLbCollect(params);
    }
    /**
     * 删除按钮
     *
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/mesMoInitLbCollect/deleteLb", method = RequestMethod.POST)
    public DataRow mesMoInitLbCollectDelete(@RequestBody final Params params) {
        // 权限校验
        authorityHelper.checkUrl("delete", params.getString("org_code"));
        mesClctMoLbService.deleteInitLbCheck(params);
        // Expects deleteInitLbCheck to have placed the deletable LB codes under del_lb; with zero
        // entries, deleteInitLb is never called.
        List<String>lbCodeList = params.getObject("del_lb",List.class);
        if(lbCodeList.size() == 0) {
            //没有可以删除的批次
            return params;
        }
        mesClctMoLbService.deleteInitLb(params);
        return params;
    }

}
