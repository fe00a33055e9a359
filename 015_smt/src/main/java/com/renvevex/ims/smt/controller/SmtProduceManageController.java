/*
 * Exposes SMT production endpoints under smt/smtProduceManage; each takes a JSON body as Params
 * and mostly hands it straight to one injected service. The services cover material-location
 * adjustment, offline investment per line and per device, online changeover, and investment
 * without material locations. A few endpoints add their own logic. Saving an adjustment can send a
 * follow-up clear-device command, queryDatas routes on an integer "type" to private helpers, and
 * the two guarded saves run service validation, then a named permission check, then the write.
 * Several endpoints return the request params object itself, so whatever a service writes into it
 * is sent back.
 */
package com.renvevex.ims.smt.controller;

import com.renvevex.ims.common.service.mes.prodmanage.MesMoChangeLineService;
import com.renvevex.ims.common.service.smt.pgmmanage.SmtPgmValidateService;
import com.renvevex.ims.common.service.smt.producemanage.SmtIntelligenceTranService;
import com.renvevex.ims.common.service.smt.producemanage.SmtInvestByDevService;
import com.renvevex.ims.common.service.smt.producemanage.SmtInvestNoMtrlLocService;
import com.renvevex.ims.common.service.smt.producemanage.SmtInvestService;
import com.renvevex.ims.common.service.smt.producemanage.SmtMoChangeLineService;
import com.renvevex.ims.common.service.smt.producemanage.SmtMoMtrllocAdjService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.cache.AuthorityHelper;
import com.renvevex.ims.fa.web.util.BaseController;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 *  SMT生产管理相关的Controller类.
 */
@RestController
@RequestMapping("smt/smtProduceManage")
public class SmtProduceManageController extends BaseController {

    /** 注册日志. */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /** smt调料物调整的service. */
    @Autowired
    private SmtMoMtrllocAdjService smtMoMtrllocAdjService;

    /** 智能对料的service. */
    @Autowired
    private SmtIntelligenceTranService smtIntelligenceTranService;

    /**
     * Service behind the three smtInvestNoMtrlLoc endpoints: plan check, order check and the
     * guarded save at the end of the class.
     */
    @Autowired
    private SmtInvestNoMtrlLocService smtInvestNoMtrlLocService;

    /** smt脱机投入. */
    @Autowired
    private SmtInvestService smtInvestService;

    /** 在线投入. */
    @Autowired
    private SmtMoChangeLineService smtMoChangeLineService;

    /** 算例service. */
    @Autowired
    private SmtPgmValidateService smtPgmValidateService;

    /** 跟机器投料service. */
    @Autowired
    private SmtInvestByDevService smtInvestByDevService;

    /** 权限校验的Helper类. */
    @Autowired
    private AuthorityHelper authorityHelper;

    /** 线体切换和繁忙度任务的service. */
    @Autowired
    private MesMoChangeLineService mesMoChangeLineService;

    /** 组织机构权限Service . */
    @Autowired
    protected GrantHelper grantHelper;

    /**
     * Saves the adjustment first and then, for adjustment types outside the excluded set, sends a
     * clear-device command built from the request's org_code and mo_code and the adj_code produced
     * by the save. A failure in that second step is logged and written into warn_msg on the
     * returned row instead of being rethrown, so the caller still gets the save result and the
     * request completes normally.
     */
    @RequestMapping(value = "/smtMoMtrllocAdj/save", method = RequestMethod.POST)
    public DataRow saveMoMtrllocAdj(@RequestBody final Params params) {
        // The save must run first, because adj_code for the clear command is read from this result
        // and not from the request.
        DataRow result = smtMoMtrllocAdjService.saveMoMtrllocAdj(params);
        // 调整类型不在排除列表内时,同步发送物料清除监控命令
        if (params.existsAndNotEmpty("adj_type")) {
            int adjType = params.getInt("adj_type");
            // Membership is exact integer comparison. For example, adj_type 5 triggers the clear
            // command, while 17, 18 or 11 never do.
            List<Integer> excludeList = Arrays.asList(17, 18, 11);
            if (!excludeList.contains(adjType)) {
                try {
                    DataRow iotClearParam = DataRowImpl.create();
                    iotClearParam.setObject("org_code", params.getObject("org_code"));
                    iotClearParam.setObject("mo_code", params.getObject("mo_code"));
                    iotClearParam.setObject("adj_code", result.getObject("adj_code"));
                    smtMoMtrllocAdjService.dealIotClearDev(iotClearParam);
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                    // The warning travels back to the client on the same row that carries the
                    // saved adjustment, so a caller should check for warn_msg even on success.
                    result.setString("warn_msg", ex.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Returns the service's table unchanged. This lookup and the three below differ only in which
     * old or new sub-code or position-code query they call.
     */
    @RequestMapping(value = "/smtMoMtrllocAdj/smtGetSubCodeOld", method = RequestMethod.POST)
    public DataTable smtGetSubCodeOld(@RequestBody final Params params) {
        return smtMoMtrllocAdjService.smtGetSubCodeOld(params);
    }


    @RequestMapping(value = "/smtMoMtrllocAdj/smtGetPosCodeOld", method = RequestMethod.POST)
    public DataTable smtGetPosCodeOld(@RequestBody final Params params) {
        return smtMoMtrllocAdjService.smtGetPosCodeOld(params);
    }


    @RequestMapping(value = "/smtMoMtrllocAdj/smtGetSubCodeNew", method = RequestMethod.POST)
    public DataTable smtGetSubCodeNew(@RequestBody final Params params) {
        return smtMoMtrllocAdjService.smtGetSubCodeNew(params);
    }


    @RequestMapping(value = "/smtMoMtrllocAdj/smtGetPosCodeNew", method = RequestMethod.POST)
    public DataTable smtGetPosCodeNew(@RequestBody final Params params) {
        return smtMoMtrllocAdjService.smtGetPosCodeNew(params);
    }

    /**
     * 根据调整单作业类型查询物料位置拆分的明细(可能没有).
     *
     * @param params 前端参数
     * @return 查询结果
    */
    @RequestMapping(value = "/smtMoMtrllocAdj/queryMoMtrllocByAdjType", method = RequestMethod.POST)
    public DataRow queryMoMtrllocByAdjType(@RequestBody final Params params) {
        // Passes the params through unchanged; per the service's description, the returned row may
        // carry no split details.
        return smtMoMtrllocAdjService.queryMoMtrllocByAdjType(params);
    }
    /**
     * 保存前校验.
     *
     * @param params 前端参数
     * @return 校验结果
     */
    @RequestMapping(value = "/smtMoMtrllocAdj/checkBeforeSave", method = RequestMethod.POST)
    public DataRow checkBeforeSave(@RequestBody final Params params) {
        // Starts from an empty row that the service fills in place, because checkBeforeSave writes
        // its findings into the row it is given rather than returning one.
        DataRow result = DataRowImpl.create();
        smtMoMtrllocAdjService.checkBeforeSave(params, result);
        return result;
    }

    /**
     * 查询物料位置的列表.
     *
     * @param params 前端参数
     * @return 查询结果
    */
    @RequestMapping(value = "/smtMoMtrllocAdj/queryMoMtrllocDataTable", method = RequestMethod.POST)
    public DataTable queryMoMtrllocDataTable(@RequestBody final Params params) {
        // Straight delegation; the controller adds no filtering or paging of its own.
        return smtMoMtrllocAdjService.queryMoMtrllocDataTable(params);
    }

    /**
     * 获取加点的开始数和结束数，.
     *
     * @param params 前端参数
     * @return 查询结果
    */
    @RequestMapping(value = "/smtMoMtrllocAdj/getPointInfoOfAddPoint", method = RequestMethod.POST)
    public DataRow getPointInfoOfAddPoint(@RequestBody final Params params) {
        // The start and end numbers come entirely from the service; the controller neither checks
        // nor transforms them.
        return smtMoMtrllocAdjService.getPointInfoOfAddPoint(params);
    }

    /**
     * 获取删点的开始数和结束数.
     *
     * @param params 前端参数
     * @return 查询结果
    */
    @RequestMapping(value = "/smtMoMtrllocAdj/getPointInfoOfDelPoint", method = RequestMethod.POST)
    public DataRow getPointInfoOfDelPoint(@RequestBody final Params params) {
        return smtMoMtrllocAdjService.getPointInfoOfDelPoint(params);
    }

    /**
     * 获取工单物料明细的值（故障切换的作业所需）.
     *
     * @param params 前端参数
     * @return 查询结果
    */
    @RequestMapping(value = "/smtMoMtrllocAdj/getInfoOfLocSplit", method = RequestMethod.POST)
    public DataRow getInfoOfLocSplit(@RequestBody final Params params) {
        return smtMoMtrllocAdjService.getInfoOfLocSplit(params);
    }
    /**
     * 获取工单物料明细的值（批量删料位作业所需）.
     *
     * @param params 前端参数
     * @return 查询结果
     */
    @RequestMapping(value = "/smtMoMtrllocAdj/getSelMtrllocOfBatDelLoc", method = RequestMethod.POST)
    public DataRow getSelMtrllocOfBatDelLoc(@RequestBody final Params params) {
        return smtMoMtrllocAdjService.getSelMtrllocOfBatDelLoc(params);
    }

    /**
     * Straight delegation keyed by whatever adjustment and order fields the request carries.
     */
    @RequestMapping(value = "/smtMoMtrllocAdj/getInfoByAdjMo", method = RequestMethod.POST)
    public DataRow getInfoByAdjMo(@RequestBody final Params params) {
        return smtMoMtrllocAdjService.getInfoByAdjMo(params);
    }

    @ResponseBody
    @RequestMapping(value = "/smtInvest/checkPlData", method = RequestMethod.POST)
    public DataRow investCheckPlData(@RequestBody final Params params) {
        // Runs the inherited checkHelper over the whole request first. Anything it throws ends the
        // request before the per-line order base data is queried.
        checkHelper.checkData(params);
        DataRow plMoBaseDataRow = smtInvestService.getPlMoBaseData(params);
        return plMoBaseDataRow;
    }

    /**
     *  数据校验.
     *
     * @param params 校验内容所需的参数
     */
    @ResponseBody
    @RequestMapping(value = "/smtInvest/validate", method = RequestMethod.POST)
    public DataRow validate(@RequestBody final Params params) {
        // Validation only; nothing is saved here, so the client must still call the save endpoint
        // below.
        DataRow resultRow = smtInvestService.validate(params);
        return resultRow;
    }
    /**
     *  保存信息.
     *
     * @param params 校验内容所需的参数
     */
    @ResponseBody
    @RequestMapping(value = "/smtInvest/save", method = RequestMethod.POST)
    public void save(@RequestBody final Params params) {
        // The online-changeover step always runs after the save and only if the save returned
        // without throwing. If the save fails, the changeover call is skipped.
        smtInvestService.save(params);
        smtInvestService.invokeMoChangeOlPl(params);
    }
    /**
     *  批量对料.
     *
     * @param params 保存对料内容所需的参数
     */
    @ResponseBody
    @RequestMapping(value = "/smtInvest/batchQd", method = RequestMethod.POST)
    public DataRow batchQd(@RequestBody final Params params) {
        // Returns whatever row the batch material check produces, unchanged.
        return smtInvestService.invokeBatchTranMtrlQd(params);
    }

    /**
     *  发送复位命令.
     *
     * @param params 保存对料内容所需的参数
     */
    @ResponseBody
    @RequestMapping(value = "/smtInvest/sendResetCommand", method = RequestMethod.POST)
    public DataRow sendResetCommand(@RequestBody final Params params) {
        // Unlike the per-device reset endpoint, this path does no required-field check in the
        // controller; any validation is left to the service.
        return smtInvestService.sendResetOrder(params);
    }

    /**
     *  发送预给料命令.
     *
     * @param params 保存对料内容所需的参数
     */
    @ResponseBody
    @RequestMapping(value = "/smtInvest/preSl", method = RequestMethod.POST)
    public DataRow preSl(@RequestBody final Params params) {
        // Pre-feed command sent through the per-line investment service; the result row is
        // returned as produced.
        return smtInvestService.invokePreSl(params);
    }

    /**
     * 跟机器投料 获取线体维度的当前工单的脱机录入数据.
     *
     * @param params 对料内容所需的参数
     */
    @ResponseBody
    @RequestMapping(value = "/smtInvestByDev/getPlMoBaseData", method = RequestMethod.POST)
    public DataRow investByDevGetPlMoBaseData(@RequestBody final Params params) {
        // Same guard as the per-line variant: the inherited checkData must pass before the
        // by-device order base data is loaded.
        checkHelper.checkData(params);
        DataRow plMoBaseDataRow = smtInvestByDevService.getPlMoBaseData(params);
        return plMoBaseDataRow;
    }
    /**
     *  数据校验.
     *
     * @param params 校验内容所需的参数
     */
    @ResponseBody
    @RequestMapping(value = "/smtInvestByDev/validate", method = RequestMethod.POST)
    public DataRow investByDevValidate(@RequestBody final Params params) {
        // Validation only, against the by-device service; saving is a separate call.
        DataRow resultRow = smtInvestByDevService.validate(params);
        return resultRow;
    }
    /**
     *  保存信息.
     *
     * @param params 校验内容所需的参数
     */
    @ResponseBody
    @RequestMapping(value = "/smtInvestByDev/save", method = RequestMethod.POST)
    public void investByDevSave(@RequestBody final Params params) {
        // Unlike the per-line save, no online-changeover call follows this save.
        smtInvestByDevService.save(params);
    }
    /**
     *  批量对料.
     *
     * @param params 保存对料内容所需的参数
     */
    @ResponseBody
    @RequestMapping(value = "/smtInvestByDev/batchQd", method = RequestMethod.POST)
    public DataRow investByDevBatchQd(@RequestBody final Params params) {
        // Batch material check through the by-device service, result returned unchanged.
        return smtInvestByDevService.invokeBatchTranMtrlQd(params);
    }
    /**
     *  发送复位命令.
     *
     * @param params 保存对料内容所需的参数
     */
    @ResponseBody
    @RequestMapping(value = "/smtInvestByDev/sendResetCommand", method = RequestMethod.POST)
    public DataRow investByDevSendResetCommand(@RequestBody final Params params) {
        // Requires org_code, mo_code and dev_code to be present before the reset command is sent,
        // so a device-level reset cannot go out without naming the device.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "dev_code"}, 5L);
        return smtInvestByDevService.sendResetOrder(params);
    }

    /**
     *  发送预给料命令.
     *
     * @param params 保存对料内容所需的参数
     */
    @ResponseBody
    @RequestMapping(value = "/smtInvestByDev/preSl", method = RequestMethod.POST)
    public DataRow investByDevPreSl(@RequestBody final Params params) {
        // Pre-feed command through the by-device service; no controller-side field check precedes
        // it.
        return smtInvestByDevService.invokePreSl(params);
    }

    /**
     * 在线投入查询.
     *
     * @param params 请求的相关参数
     * @return DataRow
     */
    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/smtMoChangeLine/queryDatas", method = RequestMethod.POST)
    public DataRow queryDatas(@RequestBody final Params params) {
        // Picks a helper from "type". Types 1 and 8 only run checks or updates and fall through to
        // return the request params, and types 2 to 7 and 9 return their own rows. Any other value
        // returns params untouched, for example type 0 or 10. The whole dispatcher is exempt from
        // authority checks, so endpoints that need a permission are kept outside it.
        int type = params.getInt("type");
        switch (type) {
            case 1 :
                clRefreshPl(params);
                break;
            case 2:
                // Reaches the same service call as case 3 with opt_type "is_show_repl_btn", but
                // without the field check.
                return isShowReplValidateBtn(params);
            case 3: // 查询验证功能的可用性
                return getComUsability(params);
            case 4: // 获取当前工单的合计数,未投入数
                return clQueryMoSumQty(params);
            case 5: // 获取对料和投入的结果集
                return clGetDsResult(params);
            case 6: // 算例验证
                return clValidate(params);
            case 7: // 校验跟料表是否可对料
                return clCheckAnalyse(params);
            case 8: // 保存前校验
                clCheckBeforeSave(params);
                break;
            case 9: // 检查是否任务新增的时候的对料数据
                // Answered directly by the changeover-and-busyness service rather than through a
                // private helper.
                return mesMoChangeLineService.checkDsNotComLb(params);
            default:
                break;
        }
        return params;
    }

    /**
     * 保存操作.
     *
     * @param params 请求的相关参数
     */
    @ResponseBody
    @RequestMapping(value = "/smtMoChangeLine/saveChangeLine", method = RequestMethod.POST)
    public void clSaveChangeLine(@RequestBody final Params params) {
        // Order matters here. Data validation runs first, then the "confirm" permission check for
        // the request's org_code, and the save runs only when both pass without throwing.
        smtMoChangeLineService.checkChangeLine(params);
        // 只有具有确认权限的用户才可以保存在线投入
        authorityHelper.checkUrl("confirm", params.getString("org_code"));
        smtMoChangeLineService.saveChangeLine(params);
    }

    /**
     * 查询单据数量.
     *
     * @param params 查询参数
     * @return DataRow
     */
    private DataRow clQueryMoSumQty(DataRow params) {
        // Passes through the row from queryMoSumQty, which carries the order's total and
        // not-yet-invested quantities.
        DataRow data = smtMoChangeLineService.queryMoSumQty(params);
        return data;
    }
    /**
     * 校验跟料表是否可对料.
     *
     * @param params 查询参数
     * @return DataRow
     */
    private DataRow clCheckAnalyse(DataRow params) {
        // The service works on params in place. Any "row" entry left on it is dropped before
        // params is echoed back as the response.
        smtMoChangeLineService.checkAnalyse(params);
        if (params.exists("row")) {
            params.remove("row");
        }
        return params;
    }

    /**
     * 算例验证.
     *
     * @param params 请求参数
     * @return DataRow
     */
    private DataRow clValidate(DataRow params) {
        DataRow result = smtPgmValidateService.validate(params);
        return result;
    }

    /**
     * 查询当前验证按钮的可用性.
     *
     * @param params 请求参数
     * @return DataRow
     */
    private DataRow getComUsability(DataRow params) {
        // Needs org_code and opt_type. Only two opt_type values are accepted: "is_enable_bom_ver"
        // queries BOM version enablement and "is_show_repl_btn" queries button visibility. Any
        // other value, including null, throws a BusinessException whose message is formatted with
        // the rejected value.
        checkHelper.checkParams(params, new String[]{"org_code", "opt_type"}, 5L);
        String optType = params.getString("opt_type");
        DataRow returnRow = null;
        if (StringUtils.equals(optType, "is_enable_bom_ver")) {
            returnRow = smtPgmValidateService.isBomVerEnable(params);
        } else if (StringUtils.equals(optType, "is_show_repl_btn")) {
            returnRow = smtPgmValidateService.isShowReplValidateBtn(params);
        } else {
            String errMsg = messageHelper.getAsFormat("common.invalid.operator.type", new Object[]{optType});
            throw new BusinessException(errMsg);
        }
        return returnRow;
    }

    /**
     * 获取跟料的结果集.
     *
     * @param params 请求参数
     * @return DataRow
     */
    private DataRow clGetDsResult(DataRow params) {
        DataTable dts = smtMoChangeLineService.queryDsResult(params);
        // Wraps the table under ds_result, so the endpoint can return a single row like every
        // other branch of the dispatcher.
        DataRow result = new DataRowImpl();
        result.setObject("ds_result", dts);
        return result;
    }

    /**
     * 保存前校验.
     *
     * @param params 请求参数
     */
    private void clCheckBeforeSave(DataRow params) {
        // Throws from the service stop the request; when it returns normally, the dispatcher falls
        // through and echoes params.
        smtMoChangeLineService.checkBeforeSave(params);
    }

    /**
     * 当前是否启用算例功能 当前用户是否有核准计划权限.
     *
     * @param params 请求参数
     * @return DataRow
     */
    private DataRow isShowReplValidateBtn(DataRow params) {
        // Returns the service row as is; no opt_type check applies on this path.
        DataRow showReplBtnRow = smtPgmValidateService.isShowReplValidateBtn(params);
        return showReplBtnRow;
    }

    /**
     * 刷新计划日期.
     *
     * @param params 请求参数
     */
    private void clRefreshPl(DataRow params) {
        // Updates plan dates only; the dispatcher then returns the request params, not a refreshed
        // row.
        smtMoChangeLineService.refreshPlanDateForPl(params);
    }

    @RequestMapping(value = "/smtInvestNoMtrlLoc/checkPl", method = RequestMethod.POST)
    public DataRow checkInvestPl(@RequestBody final Params params) {
        // Plan check for investment without material locations, result returned unchanged.
        return smtInvestNoMtrlLocService.checkInvestPl(params);
    }


    /**
     * 脱机录入校验.
     *
     * @param params 对料内容所需的参数
     */
    @ResponseBody
    @RequestMapping(value = "/smtInvestNoMtrlLoc/checkInvest", method = RequestMethod.POST)
    public DataRow checkLocInvest(@RequestBody final Params params) {
        // Returns params after the check, so any values the service wrote into params reach the
        // client.
        smtInvestNoMtrlLocService.checkInvestMo(params);
        return params;
    }


    /**
     * 脱机录入保存.
     *
     * @param params 对料内容所需的参数
     */
    @RequestMapping(value = "/smtInvestNoMtrlLoc/saveInvest", method = RequestMethod.POST)
    public DataRow saveInvest(@RequestBody final Params params) {
        // Repeats the same order check as checkLocInvest before the "modify" permission check, so
        // the save cannot rely on an earlier client-side check. The save and then the online
        // update follow only if both pass, and params is echoed back.
        smtInvestNoMtrlLocService.checkInvestMo(params);
        // 只有具有修改权限的用户才可以保存脱机数据投入
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        smtInvestNoMtrlLocService.saveInvest(params);
        //在线更新后台
        smtInvestService.invokeMoChangeOlPl(params);
        return params;
    }
}
