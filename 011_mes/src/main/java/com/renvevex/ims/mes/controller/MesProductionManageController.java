/*
 * Serves the endpoints under mes/mesProductionManage for rework and repair production investment
 * records, line changes, plan-date refresh, rework work-order process and batch changes, and
 * requisition printing by process or by material. Each handler hands the request body, a Params
 * row, to one injected service. It returns either that service's result or the same Params object
 * after the service has written into it. The saving investment and line-change handlers keep a
 * fixed order: service validation first, then an authority check on the request's org_code, then
 * the save. Line-change lookups share one route, queryDatas, which picks a private helper by the
 * integer field "type".
 */
package com.renvevex.ims.mes.controller;

import com.renvevex.ims.bs.service.BsPlSchedMoService;
import com.renvevex.ims.common.service.mes.prodmanage.MesInvestNoMtrlLocService;
import com.renvevex.ims.common.service.mes.prodmanage.MesInvestService;
import com.renvevex.ims.common.service.mes.prodmanage.MesMoChangeLineService;
import com.renvevex.ims.common.service.mes.prodmanage.MesMoLbChangeMoService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.cache.AuthorityHelper;
import com.renvevex.ims.fa.web.util.BaseController;
import com.renvevex.ims.mes.service.pdaview.MesPdaTranMtrlQdByMtrlVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaTranMtrlQdVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 生产管理
 *
 */
@RestController
@RequestMapping("mes/mesProductionManage")
public class MesProductionManageController extends BaseController {

    /**
     * Rework work-order service used by queryChgLbs and submitChgLbs.
     */
    @Autowired
    private MesMoLbChangeMoService mesMoLbChangeMoService;

    //改制生产投入记录
    @Autowired
    private MesInvestService mesInvestService;
    //改线生产投入记录
    @Autowired
    private MesMoChangeLineService mesMoChangeLine;
    //领料单扫描工序码打印领料单
    @Autowired
    private MesPdaTranMtrlQdVoService mesPdaTranMtrlQdVoService;

    /**
     * Requisition-print service for the by-material routes; each by-material endpoint mirrors a
     * by-process one but calls this service instead.
     */
    @Autowired
    private MesPdaTranMtrlQdByMtrlVoService mesPdaTranMtrlQdByMtrlVoService;

    //返修生产领料投入记录
    @Autowired
    private MesInvestNoMtrlLocService mesInvestNoMtrlLocService;

    /**
     * Called with an action name and the request's org_code before each save in upInvest,
     * upInvestLoc and saveChangeLine.
     */
    @Autowired
    private AuthorityHelper authorityHelper;

    /**
     * Used only by refreshPlanDateForPl.
     */
    @Autowired
    private BsPlSchedMoService bsPlSchedMoService;

    /**
     * 点击确认事件
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/mesInvest/checkPl", method = RequestMethod.POST)
    public DataRow checkLb(@RequestBody Params params) {
        // Returns the service's own row rather than the request params, unlike checkInvest.
        return mesInvestService.checkPlMo(params);
    }

    /**
     * 改制生产投入记录校验
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/mesInvest/checkInvest", method = RequestMethod.POST)
    public DataRow checkInvest(@RequestBody Params params) {
        // checkInvest reports its outcome by writing into params, so the request row itself, with
        // any msg_list the service added, is what the client gets back.
        mesInvestService.checkInvest(params);
        if(params.exists("msg_list")){
            return params;
        }
        return params;
    }

    /**
     * 改制生产投入记录移转投入
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/mesInvest/upInvest", method = RequestMethod.POST)
    public DataRow upInvest(@RequestBody Params params) {
        // Validation runs first, so the authority check and the save see params as checkInvest
        // left them; invokeMoChangeOlPl then runs on the same row after the save.
        mesInvestService.checkInvest(params);
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        mesInvestService.saveInvest(params);
        mesInvestService.invokeMoChangeOlPl(params);
        return params;
    }

    /**
     * 返修生产领料投入记录查询计划单信息
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/mesInvestNoMtrlLoc/checkPl", method = RequestMethod.POST)
    public DataRow checkInvestLoc(@RequestBody Params params) {
        // Returns the row built by the service, not the request params.
        return mesInvestNoMtrlLocService.checkInvestPl(params);
    }
    /**
     * 返修生产领料投入记录查询工单与工序
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/mesInvestNoMtrlLoc/checkInvest", method = RequestMethod.POST)
    public DataRow checkLocInvest(@RequestBody Params params) {
        // As in checkInvest, the service writes its results and any msg_list into params, and that
        // row is returned.
        mesInvestNoMtrlLocService.checkInvestMo(params);
        if(params.exists("msg_list")){
            return params;
        }
        return params;
    }
    /**
     * 返修生产领料投入记录移转投入
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/mesInvestNoMtrlLoc/upInvest", method = RequestMethod.POST)
    public DataRow upInvestLoc(@RequestBody Params params) {
        // The same sequence as upInvest (check, "modify" authority check, save), with the repair
        // service doing the check and the save.
        mesInvestNoMtrlLocService.checkInvestMo(params);
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        mesInvestNoMtrlLocService.saveInvest(params);
        // This follow-up step is shared with the rework flow and runs through mesInvestService,
        // not the repair service.
        mesInvestService.invokeMoChangeOlPl(params);
        return params;
    }


    /**
     * 改线数据查询，按type分发
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/queryDatas", method = RequestMethod.POST)
    public DataRow queryDatas(@RequestBody Params params) {
        // The client picks the lookup by number: 1 queryMoSumQty, 2 getPersonNum, 3
        // getMoChangeLineCy, 4 checkAnalyse, 5 checkDsNotComLb. For example, type 2 returns
        // whatever getPersonNum builds, while any other value, such as 0, returns params
        // unchanged.
        int type = params.getInt("type");
        switch (type) {
            case 1:
                return queryMoSumQty(params);
            case 2:
                return getPersonNum(params);
            case 3:
                return this.getMoChangeLineCy(params);
            case 4:
                return this.checkAnalyse(params);
            case 5:
                return this.checkDsNotComLb(params);
            default:
                return params;
        }
    }


    /**
     * 点击确认事件
     * @param params
     * @return
     */
    private DataRow checkDsNotComLb(Params params) {
        // Reached only through queryDatas with type 5; the service's row is returned as is.
        return mesMoChangeLine.checkDsNotComLb(params);
    }

    /**
     * 点击确认事件
     * @param params
     * @return
     */
    private DataRow checkAnalyse(DataRow params) {
        // The service writes its outcome into params, and the "row" entry is then removed so it is
        // not part of the response.
        mesMoChangeLine.checkAnalyse(params);
        if (params.exists("row")) {
            params.remove("row");
        }
        return params;
    }

    /**
     * 改线确认保存
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/saveChangeLine",method = RequestMethod.POST)
    public DataRow saveChangeLine(@RequestBody Params params) {
        // checkChangeLine validates params, the "confirm" authority check follows, and only then
        // does disSaveChangeLine save. As in checkAnalyse, any "row" entry left in params is
        // removed before the row is returned.
        mesMoChangeLine.checkChangeLine(params);
        authorityHelper.checkUrl("confirm", params.getString("org_code"));
        mesMoChangeLine.disSaveChangeLine(params);
        if (params.exists("row")) {
            params.remove("row");
        }
        return params;
    }

    /**
     * 获取人数
     * @param params
     * @return
     */
    private DataRow getPersonNum(DataRow params) {
        // Type 2 of queryDatas; returns the service's row.
        return mesMoChangeLine.getPersonNum(params);
    }

    /**
     * 获取工单总数量
     * @param params
     * @return
     */
    private DataRow queryMoSumQty(DataRow params) {
        // Type 1 of queryDatas; returns the service's row.
        return mesMoChangeLine.queryMoSumQty(params);
    }

    /**
     * Type 3 of queryDatas; unlike types 1, 2 and 5 it returns params, so the client sees only
     * what the service writes into params.
     */
    private DataRow getMoChangeLineCy(DataRow params) {
        mesMoChangeLine.getMoChangeLineCy(params);
        return params;
    }

    /**
     * 计划单动态计划完成日期（不含工序级）刷新按钮
     *
     * @param params
     * @return
     */
    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/refreshPlanDateForPl", method = RequestMethod.POST)
    public DataRow refreshPlanDateForPl(@RequestBody Params params) {
        // The only handler in this controller that carries IgnoreAuthorityCheck; the service's row
        // is returned as is.
        return bsPlSchedMoService.refreshPlanDateForPl(params);
    }

    /**
     * 改制工单工艺、批号修改查询界面List数据
     *
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/queryChgLbs", method = RequestMethod.POST)
    public DataTable queryChgLbs(@RequestBody Params params) {
        // Returns a DataTable, the only list result in this controller, rather than a DataRow.
        return mesMoLbChangeMoService.queryChgLbs(params);
    }

    /**
     * 点击保存按钮做操作
     *
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/submitChgLbs", method = RequestMethod.POST)
    public DataRow submitChgLbs(@RequestBody Params params) {
        // The whole result, including any messages, comes from the service.
        return mesMoLbChangeMoService.submitChgLbs(params);
    }

    /**
     * Mes生产领料单打印领料单
     *
     * @param file_data
     * @return
     */
    @RequestMapping("/mesTranMtrlQd")
    public DataRow mesTranMtrlQd(@RequestBody Params file_data) {
        // A fresh empty DataRow goes in as the second argument, and the service's return value is
        // sent back as is.
        return mesPdaTranMtrlQdVoService.tranMtrlQd(file_data, DataRowImpl.create());
    }

    /**
     * MES生产领料单打印-是否生产工序校验
     *
     * @param params
     * @return
     */
    @RequestMapping("/tranMtrlQd/validatePhaseCalResTypeIsPl")
    public DataRow validatePhaseCalResTypeIsPl(@RequestBody Params params) {
        // The service returns a plain string, so it is wrapped in a new row under the key
        // "result"; a returned value v gives a row holding result = v.
        DataRow r = DataRowImpl.create();
        String result = mesPdaTranMtrlQdVoService.validatePhaseCalResTypeIsPl(params);
        r.setString("result", result);
        return r;
    }

    /**
     * MES生产领料单打印-扫描lpn筛选工单
     *
     * @param params
     * @return
     */
    @RequestMapping("/tranMtrlQd/tranMtrlQdScanLpnFindMoCode")
    public DataRow tranMtrlQdScanLpnFindMoCode(@RequestBody Params params) {
        // When lpn_qrcode_find_mo is present and non-empty, its value overwrites lpn_qrcode before
        // params reach the service; otherwise whatever lpn_qrcode the caller sent is kept.
        if (params.existsAndNotEmpty("lpn_qrcode_find_mo")) {
            params.setString("lpn_qrcode", params.getString("lpn_qrcode_find_mo"));
        }
        DataRow returnRow = mesPdaTranMtrlQdVoService.scanLpnToFindMo(params);
        return returnRow;
    }

    /**
     * MES生产领料单打印-查询待选择领料数据
     *
     * @param params
     * @return
     */
    @RequestMapping("/tranMtrlQd/getToBeCheckData")
    public DataRow toBeCheckData(@RequestBody Params params) {
        // Candidate requisition data comes straight from the service.
        return mesPdaTranMtrlQdVoService.getToBeCheckData(params);
    }

    /**
     * MES生产领料单打印
     *
     * @param params
     * @return
     */
    @RequestMapping("/tranMtrlQd/tranMtrlQdBatch")
    public DataRow tranMtrlQdBatch(@RequestBody Params params){
        // The batch print result is the service's row, unchanged.
        return mesPdaTranMtrlQdVoService.tranMtrlQdBatch(params);
    }

    @RequestMapping("/mesTranMtrlQdByMtrl")
    public DataRow mesTranMtrlQdByhMtrl(@RequestBody Params file_data) {
        // By-material counterpart of mesTranMtrlQd, with the same fresh empty second argument.
        return mesPdaTranMtrlQdByMtrlVoService.tranMtrlQd(file_data, DataRowImpl.create());
    }

    /**
     * MES生产领料单打印-是否生产工序校验
     *
     * @param params
     * @return
     */
    @RequestMapping("/tranMtrlQdByMtrl/validatePhaseCalResTypeIsPl")
    public DataRow validatePhaseCalResTypeIsPlByMtrl(@RequestBody Params params) {
        // Same string-to-"result" wrapping as validatePhaseCalResTypeIsPl, using the by-material
        // service's answer.
        DataRow r = DataRowImpl.create();
        String result = mesPdaTranMtrlQdByMtrlVoService.validatePhaseCalResTypeIsPl(params);
        r.setString("result", result);
        return r;
    }

    /**
     * MES生产领料单打印-扫描lpn筛选工单
     *
     * @param params
     * @return
     */
    @RequestMapping("/tranMtrlQdByMtrl/tranMtrlQdScanLpnFindMoCode")
    public DataRow tranMtrlQdScanLpnFindMoCodeByMtrl(@RequestBody Params params) {
        // Same copy from lpn_qrcode_find_mo into lpn_qrcode as the by-process route, so either
        // scan screen can send either key.
        if (params.existsAndNotEmpty("lpn_qrcode_find_mo")) {
            params.setString("lpn_qrcode", params.getString("lpn_qrcode_find_mo"));
        }
        DataRow returnRow = mesPdaTranMtrlQdByMtrlVoService.scanLpnToFindMo(params);
        return returnRow;
    }

    /**
     * MES生产领料单打印-查询待选择领料数据
     *
     * @param params
     * @return
     */
    @RequestMapping("/tranMtrlQdByMtrl/getToBeCheckData")
    public DataRow toBeCheckDataByMtrl(@RequestBody Params params) {
        // By-material counterpart of getToBeCheckData.
        return mesPdaTranMtrlQdByMtrlVoService.getToBeCheckData(params);
    }

    /**
     * MES生产领料单打印
     *
     * @param params
     * @return
     */
    @RequestMapping("/tranMtrlQdByMtrl/tranMtrlQdBatch")
    public DataRow tranMtrlQdBatchByMtrl(@RequestBody Params params){
        // By-material counterpart of the batch print.
        return mesPdaTranMtrlQdByMtrlVoService.tranMtrlQdBatch(params);
    }


}
