/*
 * Acts as a front for basic-data operations: nearly every public method passes its arguments
 * unchanged to one injected service and returns that service's result. bsInternalService takes
 * most of the calls, while the code, label-rule, lbrule, rc and queue services take the rest.
 * After injection, init registers bsEventHandler with the cluster EventHelper, once per bean
 * instance. The class keeps no state beyond its injected references, so callers may invoke methods
 * in any order except where a method sequences two calls itself. A handful of methods add steps of
 * their own: label code creation, material store-location checking, print-setting lookup, the
 * lpn/lotno/material tip and the two draw methods.
 */
package com.renvevex.ims.bs.service;

import com.renvevex.ims.bs.util.BsEventHandlerImpl;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.cluster.EventHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

public class BsService extends BaseService {

    /**
     * Used only by createCode, whose result is whatever internalCreateCode returns for the given
     * row.
     */
    @Autowired
    private BsCodeHdInternalService bsCodeHdInternalService;

    /**
     * Used only by createLabelCode, which returns the list produced by internalCreateLabelCode.
     */
    @Autowired
    private BsLabelRuleHdInternalService bsLabelRuleHdInternalService;

    /**
     * Receives three calls from two methods: bsCrtLbCode calls it twice in a fixed order, and
     * bsSnoToN calls it once.
     */
    @Autowired
    private BsLbruleInternalService bsLbruleInternalService;

    /**
     * Target of most methods in this class; each one forwards the same argument references and
     * returns the result as is, without validating or reshaping it.
     */
    @Autowired
    private BsInternalService bsInternalService;

    /**
     * Serves the seven rc-code lookups starting at bsGetLpnGlobalRcCode; no other method reaches
     * it.
     */
    @Autowired
    private BsRcService bsRcService;

    /**
     * Read in one place only: getCurMenuPrintSet uses it for the default printer port when no
     * stored setting exists.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * Used only in init; no other method publishes or handles events through it.
     */
    @Autowired
    private EventHelper eventHelper;

    /**
     * Handed to eventHelper in init and not called directly anywhere else in this class.
     */
    @Autowired
    private BsEventHandlerImpl bsEventHandler;

    /**
     * Used only by convertToDayHourMinutesSecond.
     */
    @Autowired
    private BsQueueService bsQueueService;

    /**
     * Because this runs after field injection, both eventHelper and bsEventHandler are already set
     * when registerHandler is called; calling it from the constructor would fail on null fields.
     */
    @PostConstruct
    public void init() {
        eventHelper.registerHandler(bsEventHandler);
    }

    /*********************************************************BsLog**************************************************************/
    /**
     * 数据库表实体数据匹配日志保存
     * @param bsLogDto
     */
    public void insertBsLog(final BsLogDto bsLogDto) {
        // Single-record form; the collection overload below forwards to the internal service's own
        // collection overload rather than looping here.
        this.bsInternalService.internalInsertBsLog(bsLogDto);
    }

    /**
     * Passes the collection through unchanged; nothing here checks for null, empty or duplicate
     * entries, so that behaviour is decided by internalInsertBsLog.
     */
    public void insertBsLog(final Collection<BsLogDto> bsLogDtos) {
        this.bsInternalService.internalInsertBsLog(bsLogDtos);
    }

    /**
     * Same single-versus-collection pattern as insertBsLog, but routed to internalInsertBsDocLog,
     * so doc logs go through a separate internal path.
     */
    public void insertBsDocLog(final BsLogDto bsLogDto) {
        this.bsInternalService.internalInsertBsDocLog(bsLogDto);
    }

    public void insertBsDocLog(final Collection<BsLogDto> bsLogDtos) {
        this.bsInternalService.internalInsertBsDocLog(bsLogDtos);
    }

    /**
     * Unlike the other log writers, this calls the internal method named insertBsEamLog without
     * the internal prefix; both overloads follow that pairing.
     */
    public void insertBsEamLog(final BsLogDto bsLogDto) {
        this.bsInternalService.insertBsEamLog(bsLogDto);
    }

    public void insertBsEamLog(final Collection<BsLogDto> bsLogDtos) {
        this.bsInternalService.insertBsEamLog(bsLogDtos);
    }

    /**
     * Takes the counts and message as plain values and returns the row built by the internal
     * service; for example 10 rows with 2 failures is passed on as totalCount 10 and
     * totalErrorCount 2.
     */
    public DataRow getBatchOperationMsgRow(int totalCount,int totalErrorCount, String errorMsg) {
        return this.bsInternalService.getBatchOperationMsgRow(totalCount, totalErrorCount, errorMsg);
    }
    /*********************************************************BsCodeHd**************************************************************/

    public String createCode(final DataRow params) {
        // Returns a single code string, while the two label-code methods below return lists.
        return this.bsCodeHdInternalService.internalCreateCode(params);
    }

    /*********************************************************BsLabelRuleHd**************************************************************/
    public List<String> createLabelCode(final DataRow params) {
        // Forwards to the older label rule service; bsCrtLbCode below uses the lbrule service
        // instead.
        return this.bsLabelRuleHdInternalService.internalCreateLabelCode(params);
    }

    /*********************************************************BsLbrule(新标签规则包)**************************************************************/
    public List<String> bsCrtLbCode(final DataRow params) {
        // Generation runs first and its list is held while saveLbUnichk runs on the same params
        // instance; if generation throws, the save is never reached, and the list is returned only
        // after the save has finished.
        List<String> lbs =  this.bsLbruleInternalService.bsCrtLbCode(params);
        this.bsLbruleInternalService.saveLbUnichk(params);
        return lbs;
    }

    /**
     * A single lbrule call with no follow-up save, unlike bsCrtLbCode.
     */
    public String bsSnoToN(final DataRow params) {
        return this.bsLbruleInternalService.bsSnoToN(params);
    }


    /*********************************************************Bs(杂货铺)**************************************************************/

    /**
     * 返回 日、时、分、秒
     * @param inParams
     * @return
     */
    public DataRow bsGetBoardTimes(DataRow inParams) {
        // Returns the internal service's row directly; the caller's inParams is the same object
        // the internal method receives.
        return bsInternalService.bsGetBoardTimes(inParams);
    }


    /**
     * 取复材料代码
     * @return
     */
    public DataTable getComplexMtrlRows(final DataRow params) {
        // Only params is passed; the returned table comes straight from the internal service.
        return this.bsInternalService.getComplexMtrlRows(params);
    }

    /**
     * 返回标签点号说明
     * @param params
     * @return
     */
    public DataRow bsGetLabelRepStr(final DataRow params) {
        return this.bsInternalService.bsGetLabelRepStr(params);
    }


    /**
     * 返回标签点号说明
     * @param params
     * @return
     */
    public DataRow bsExplainPointStr(final DataRow params) {
        // A separate internal entry point from bsGetLabelRepStr above, even though both carry the
        // same doc text.
        return this.bsInternalService.bsExplainPointStr(params);
    }

    /**
     * 检测值是否在上下限内
     * @return
     */
    public DataRow valueWithInStdRange(DataRow params) {
        // Returns the internal result row as is; any out-of-range outcome is represented however
        // that row reports it.
        return this.bsInternalService.valueWithInStdRange(params);
    }



    /**
     * 取所指定日期所在的年周信息
     * @param params
     * @return
     */
    public DataRow getYearWeekInfo(DataRow params) {
        // The DataRow variant; getWeekInfoByDate below takes a Date instead and goes to a
        // different internal method.
        return this.bsInternalService.getYearWeekInfo(params);
    }


    /**
     * 取所指定日期所在的年周信息
     * @param curDate
     * @return
     */
    public DataRow getWeekInfoByDate(Date curDate) {
        return this.bsInternalService.getWeekInfoByDate(curDate);
    }

    /**
     * 测试端口号是否可用
     * @param params
     */
    public DataRow bsTestPortConn(DataRow params) {
        // The connection test runs inside the internal service; this method adds no timeout or
        // error handling.
        return bsInternalService.bsTestPortConn(params);
    }


    public DataTable bsGetSwhLocForLt(DataRow dataRow) {
        return bsInternalService.bsGetSwhLocForLt(dataRow);
    }


    /**
     * Returns nothing, so it reports problems only by whatever the internal check does, such as
     * throwing.
     */
    public void bsCheckSwhTask(DataRow inParams) {
        bsInternalService.bsCheckSwhTask(inParams);
    }


    public DataTable bsGetStdCyDataSet(DataRow dataRow) {
        return bsInternalService.bsGetStdCyDataSet(dataRow);
    }


    public void bsTranShift(DataRow params) {
        bsInternalService.bsTranShift(params);
    }

    /**
     * 通过level排序
     * @param params
     */
    public void bsSortObjLevel(DataTable params) {
        // Takes a DataTable rather than a row and returns nothing.
        bsInternalService.bsSortObjLevel(params);
    }


    /**
     * Arguments are forwarded in the same order (text, table, column name), and their spelling is
     * kept.
     */
    public DataTable bsMergerObj(String afiterTxt, DataTable dsTmpCal, String afiterColumn) {
        return bsInternalService.bsMergerObj(afiterTxt, dsTmpCal, afiterColumn);
    }

    /**
     * 选择排产对象时检查排产
     * @param params
     * @return
     */
    public DataTable bsGetObjCalDataSet(DataRow params) {
        return bsInternalService.bsGetObjCalDataSet(params);
    }


    /**
     * 检查工单的线编号与上线编号尾数中的一致
     * @param params
     */
    public void bsCheckOllabel(DataRow params) {
        bsInternalService.bsCheckOllabel(params);
    }


    /**
     * Both the parameter row and the plan table go to the internal service; the returned row comes
     * from that call.
     */
    public DataRow bsWplanSplit(DataRow params, DataTable aWplanDs) {
        return this.bsInternalService.bsWplanSplit(params,aWplanDs);
    }


    /**
     * Returns nothing; optDs and tmpOpts are passed by reference to the internal split.
     */
    public void funSplitMnOpts(DataRow params, DataTable optDs, DataTable tmpOpts) {
        this.bsInternalService.funSplitMnOpts(params,optDs,tmpOpts);
    }

    /**
     * 用BOM树方法生成排产信息
     * @param param
     * @return
     */
    public DataRow bsCreateWplanByBomTree(DataRow param) {
        // The single-row entry point; bsGetBomTree below takes the plan and process tables as
        // well.
        return bsInternalService.bsCreateWplanByBomTree( param);
    }

    /**
     * 根据子阶获bom树批量生成复数子阶排产信息
     * @param param
     * @param wplanDataSet
     * @param mnDataSet
     * @return
     */
    public DataRow bsGetBomTree(DataRow param, DataTable wplanDataSet, DataTable mnDataSet ) {
        return bsInternalService.bsGetBomTree(param, wplanDataSet, mnDataSet);
    }

    /**
     * 检测物料是否在库
     * @param params
     */
    public DataRow bsCheckMtrlStoreloc(DataRow params) {
        // The internal call's return value, if any, is not used; this method returns the same
        // params instance it was given, so callers read whatever the check left in their own row.
        bsInternalService.bsCheckMtrlStoreloc(params);
        return params;
    }

    /**
     * 用阶段代码过去阶段参数
     * @param params
     * @return
     */
    public DataRow getPhasePrmByPhaseCode(DataRow params) {
        return this.bsInternalService.getPhasePrmByPhaseCode(params);
    }

    /**
     * 获取拆分树
     * @param params
     * @return
     */
    public DataTable bsGetLpnSplitTree(DataRow params) {
        return this.bsInternalService.bsGetLpnSplitTree(params);
    }

    /**
     * 获取并溶树
     * @param params
     * @return
     */
    public DataTable bsGetStoreLpnMergeTree(DataRow params) {
        return this.bsInternalService.bsGetStoreLpnMergeTree(params);
    }

    /**
     * 测试仓库权限
     */
    public void bsCheckUserStorePower(DataRow params) {
        // Like the other bsCheckUser methods, this returns nothing and adds no logic here.
        this.bsInternalService.bsCheckUserStorePower(params);
    }

    /**
     * 测试工程权限
     */
    public void bsCheckUserPlPower(DataRow params) {
        this.bsInternalService.bsCheckUserPlPower(params);
    }

    /**
     * 返回备品天数及预设日时
     * @param inParam
     * @return
     */
    public DataRow bsGetSpareDataRow(DataRow inParam) {
        return  this.bsInternalService.bsGetSpareDataRow(inParam);
    }

    /**
     * The only method in this group that takes and returns plain strings instead of rows.
     */
    public String getInsertLogUnsubmitReason(String reason) {
        return  this.bsInternalService.getInsertLogUnsubmitReason(reason);
    }

    /**
     * 获取.uc标准定标值未做变更的数据
     * @param params
     * @return
     */
    public DataTable bsGetDiffSkuValue(DataRow params) {
        return  this.bsInternalService.bsGetDiffSkuValue(params);
    }
    /**
     * 备件验证次数,天数
     * @param inParams
     * @return
     */
    public DataRow bsCheckSpareTimesAndDays(DataRow inParams){
        return bsInternalService.bsCheckSpareTimesAndDays(inParams);
    }

    /**
     * 模检具验证次数,天数
     * @param inParams
     * @return
     */
    public DataRow bsCheckMtoolTimesAndDays(DataRow inParams){
        return bsInternalService.bsCheckMtoolTimesAndDays(inParams);
    }


    /**
     * 返回LPN最后一道工序信息
     * @param inParam
     * @return
     */
    public DataRow bsGetLpnLastMnInfo(DataRow inParam) {
        return bsInternalService.bsGetLpnLastMnInfo(inParam);
    }

    /**
     * 排产员设定功能更新bs_local_prm表
     * @param params
     */
    public void updateBsLocalPrm(DataRow params) {
        this.bsInternalService.updateBsLocalPrm(params);
    }


    public DataRow getBsLocalPrm(DataRow params) {
        return this.bsInternalService.getBsLocalPrm(params);
    }

    /**
     * DT数据写入时截断后进行写入
     * @param params
     */
    public void splitDtForDataBase(DataRow params) {
        // splitDtForDataBase and smtSplitDtForDataBase below are separate internal methods that
        // share the same doc text.
        this.bsInternalService.splitDtForDataBase(params);
    }

    /**
     * DT数据写入时截断后进行写入
     * @param params
     */
    public void smtSplitDtForDataBase(DataRow params) {
        this.bsInternalService.smtSplitDtForDataBase(params);
    }

    public DataRow bsGetPcbCanUseTag(DataRow params) {
        return this.bsInternalService.bsGetPcbCanUseTag(params);
    }

    public DataRow bsGetAuxCanUseTag(DataRow params) {
        return this.bsInternalService.bsGetAuxCanUseTag(params);
    }

    /**
     * 获取 查询是否已被锁 和 尾数状态 和 初始数量
     * @param params
     * @return
     */
    public DataRow getLpnLockInfo(DataRow params) {
        // getMtrlLockInfoForRo below is a distinct internal call whose doc restricts its input to
        // data in lpn_stock.
        return this.bsInternalService.getLpnLockInfo(params);
    }


    /**
     * 获取 查询是否已被锁 和 尾数状态 和 初始数量 ( 前提数据在lpn_stock )
     * @param params
     * @return
     */
    public DataRow getMtrlLockInfoForRo(DataRow params) {
        return this.bsInternalService.getMtrlLockInfoForRo(params);
    }

    /**
     * 获取LPN信息
     * @param params
     * @return
     */
    public DataRow bsGetLpnInfo(DataRow params) {
        return this.bsInternalService.bsGetLpnInfo(params);
    }

    /**
     * 获取LPN扩展信息
     * @param params
     */
    public DataTable bsGetExtInfo(DataRow params) {
        return this.bsInternalService.bsGetExtInfo(params);
    }

    /**
     * 获取标签临时表中的数据
     * @param params
     * @return
     */
    public DataRow getLabelTempData(final DataRow params){
        return this.bsInternalService.getLabelTempData(params);
    }

    /**
     * 获取标签临时表中的数据
     * @param params
     * @return
     */
    public DataTable getLabelTempList(final DataRow params){
        return this.bsInternalService.getLabelTempList(params);
    }

    public void judeMoTyeToBsMnMtrl(DataRow params){
         this.bsInternalService.judeMoTyeToBsMnMtrl(params);
    }

    public DataRow getMoMtoolTn(DataRow params){
        return this.bsInternalService.getMoMtoolTn(params);
    }

    public DataRow getMoPostTn(DataRow params){
        return this.bsInternalService.getMoPostTn(params);
    }

    /**
     * 根据领料方法获取领料地新信息
     * @param params
     * @return
     */
    public DataRow getMoMtrlLocForMesMethod(DataRow params){
        return this.bsInternalService.getMoMtrlLocForMesMethod(params);
    }
    /**
     * 获取离散车间默认的CT值
     * @param params
     * @return
     */
    public DataRow getMoCyForDiscrete(DataRow params){
        return this.bsInternalService.getMoCyForDiscrete(params);
    }

    /**
     * 获取剩余小时
     * @param resultList
     * @param bofTime
     * @param eofTime
     */
    public void getHoursWorkTime(List<DataRow> resultList, final Date bofTime, final Date eofTime) throws ParseException {
        // ParseException from the internal service is not caught here and reaches the caller; any
        // output has to come back through resultList, since nothing is returned.
        this.bsInternalService.getHoursWorkTime(resultList,bofTime,eofTime);
    }
    /**
     * 通用剔除工单
     * @param dsDelRow
     */
    public void bsInnerDelMo(DataRow dsDelRow) {
        this.bsInternalService.bsInnerDelMo(dsDelRow);
    }

    public DataRow getCurMenuPrintSet(final DataRow inParam) {
        // local_prm_code must be supplied; checkDataRow is called with flag 3L before any lookup
        // is built.
        checkHelper.checkDataRow(inParam,"local_prm_code", 3L);
        DataRow result = DataRowImpl.create();
        // The lookup row receives only local_prm_code and one user_code, so other columns in
        // inParam never reach checkData.
        DataRow checkParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(checkParams, inParam, new String[] {"local_prm_code"});
        // An explicit non-empty user_code in the request takes precedence; otherwise the logged-in
        // user's code is used, so a request without user_code returns the caller's own setting.
        if (inParam.existsAndNotEmpty("user_code")) {
            BsUtils.setColumnCodeAndValueFromRow(checkParams, inParam, new String[] {"user_code"});
        } else {
            checkParams.setObject("user_code", super.requestHelper.getUser().getUserCode());
        }

        // Called with flag 0L, and a null result is treated as no stored setting, which routes
        // execution to the default branch.
        DataRow bsLocalPrmRow = checkHelper.checkData("bs_local_prm", checkParams, 0L);
        if (bsLocalPrmRow != null) {
            // Only local_prm_value is copied, so in either branch the result holds the same single
            // column.
            BsUtils.setColumnCodeAndValueFromRow(result, bsLocalPrmRow, new String[] {"local_prm_value"});
        } else {
            // Default setting: print_method 1 plus the port from org parameter gp0004. For
            // example, if gp0004 is 9100, local_prm_value becomes the CoreUtils.objectToJson form
            // of print_method 1 and port 9100.
            int prtClientPost = bsOrgPrmService.getInt("gp0004", true);
            DataRow prmValRow = DataRowImpl.create();
            prmValRow.setObject("print_method", 1);
            prmValRow.setInt("port", prtClientPost);
            result.setObject("local_prm_value", CoreUtils.objectToJson(prmValRow));
        }
        return result;
    }

    public String getLpnOrLotnoOrMtrlTip(DataRow params){
        // mg_type must be present before getInt is read; the three branches below depend on it.
        checkHelper.checkParams(params,"mg_type", 3L);
        // mg_type 1 describes the item by lpn, and mg_type 3 by mtrl_code plus lotno when a
        // non-empty lotno is present; for example mg_type 3 with an empty lotno gives mtrl_code
        // only. Every other value, including 2, falls through to mtrl_code.
        if(1==params.getInt("mg_type")){
            return checkHelper.getColumnNameAndValue(params,"lpn");
        }else if(3==params.getInt("mg_type")){
            if(params.existsAndNotEmpty("lotno")){
                return checkHelper.getColumnNameAndValue(params,new String[]{"mtrl_code","lotno"});
            }else{
                return checkHelper.getColumnNameAndValue(params,"mtrl_code");
            }
        }else{
            return checkHelper.getColumnNameAndValue(params,"mtrl_code");
        }
    }


    public DataRow getMoGrpDt(DataRow param){
        return this.bsInternalService.getMoGrpDt(param);
    }

    /**
     * This and several methods below take Params instead of DataRow, so callers must build that
     * type.
     */
    public  DataRow getPbDateFoPlOrPt(Params params){
        return this.bsInternalService.getPbDateFoPlOrPt(params);
    }

    public void changePlCodeForMoSched(Params params){
        this.bsInternalService.changePlCodeForMoSched(params);
    }

    public void changePersonNumForMoSched(Params params){
        this.bsInternalService.changePersonNumForMoSched(params);
    }

    public DataRow getPeDateForMo(Params params){
        return  this.bsInternalService.getPeDateForMo(params);
    }

    public Date getVaildBofDate(DataRow params){
        return  this.bsInternalService.getVaildBofDate(params);
    }

    /**
     * This method and the next six rc-code lookups go to bsRcService rather than
     * bsInternalService.
     */
    public DataRow bsGetLpnGlobalRcCode(DataRow params){
        return  this.bsRcService.bsGetLpnGlobalRcCode(params);
    }

    public DataRow bsGetLpnPartRcCode(DataRow params){
        return  this.bsRcService.bsGetLpnPartRcCode(params);
    }

    /**
     * Returns List<DataRowImpl>, a concrete row type, rather than DataTable like the neighbouring
     * lookups.
     */
    public List<DataRowImpl> bsGetMtrlRcCodeDataSet(DataRow params){
        return  this.bsRcService.bsGetMtrlRcCodeDataSet(params);
    }

    public DataTable bsGetMtrlPartRcDataSet(DataRow params){
        return  this.bsRcService.bsGetMtrlPartRcDataSet(params);
    }

    public DataRow bsGetLpnRcCodeForMes(DataRow params){
        return  this.bsRcService.bsGetLpnRcCodeForMes(params);
    }

    public DataRow bsGetGlobalRcCodeByLpn(DataRow params){
        return  this.bsRcService.bsGetGlobalRcCodeByLpn(params);
    }

    public DataRow bsGetRcCodeForOnlineLpn(DataRow params){
        return  this.bsRcService.bsGetRcCodeForOnlineLpn(params);
    }
    public DataRow reFreshMoTpForMesMethod(Params params){
        return this.bsInternalService.reFreshMoTpForMesMethod(params);
    }

    public void saveForMoTpMas(DataRow params){
        this.bsInternalService.saveForMoTpMas(params);
    }

    public DataTable createDataForDsBomDt(DataRow params){
        return this.bsInternalService.createDataForDsBomDt(params);
    }

    public void dealRegroupWplanTmpMn(DataRow param){
        this.bsInternalService.dealRegroupWplanTmpMn(param);
    }

    public DataRow saveMoGrp(DataRow params){
        return this.bsInternalService.saveMoGrp(params);
    }

    /**
     * Takes the group code and org code as separate strings instead of a row and forwards them in
     * that order.
     */
    public void checkMoGrpForMes(String moGrp,String orgCode){
        this.bsInternalService.checkMoGrpForMes( moGrp, orgCode);
    }

    public DataRow remFromMoGrps(DataRow params){
        return this.bsInternalService.remFromMoGrps(params);
    }

    public DataRow addToMoGrps(DataRow params){
        return this.bsInternalService.addToMoGrps(params);
    }

    public DataRow checkCustFifoRuleBelongMoFifoRuleMethod(DataRow params){
        return this.bsInternalService.checkCustFifoRuleBelongMoFifoRuleMethod(params);
    }

    public DataRow checkStoreCode(DataRow params){
        return this.bsInternalService.checkStoreCode(params);
    }

    public void clearVirtuallyStock(DataRow params){
        this.bsInternalService.clearVirtuallyStock(params);
    }

    public void judgeMnMtrlWithMnOpts(DataRow params){
        this.bsInternalService.judgeMnMtrlWithMnOpts(params);
    }

    public void checkMnMtrlTableForPhasePrm(DataRow param) {
        this.bsInternalService.checkMnMtrlTableForPhasePrm(param);
    }

    public void checkMoShouldEqMnStoreIsBonded(DataRow param) {
        this.bsInternalService.checkMoShouldEqMnStoreIsBonded(param);
    }

    public void updateMoWithPsplFstTypeOrPsplColum(DataRow param) {
        this.bsInternalService.updateMoWithPsplFstTypeOrPsplColum(param);
    }

    public void insertMoWithPsplFstType(DataRow param) {
        this.bsInternalService.insertMoWithPsplFstType(param);
    }

    public DataRow regroupWplan(Params params){
        return this.bsInternalService.regroupWplan(params);
    }

    public DataRow regroupWplanForNotIms(Params params){
        return this.bsInternalService.regroupWplanForNotIms(params);
    }

    public DataRow regroupWplanForSmt(DataRow params){
        return this.bsInternalService.regroupWplanForSmt(params);
    }

    public DataTable bsGetMoSkuTn(Params params){
        return this.bsInternalService.bsGetMoSkuTn(params);
    }

    public DataTable bsGetMoSkuTnForSmt(Params params){
        return this.bsInternalService.bsGetMoSkuTnForSmt(params);
    }

    public DataRow checkSkuData(Params params){
        return this.bsInternalService.checkSkuData(params);
    }

    public DataRow querBsPtStore(Params params){
        return this.bsInternalService.querBsPtStore(params);
    }

    public DataRow getTp(DataRow params){
        return this.bsInternalService.getTp(params);
    }

    public void wplanParent(DataTable dsSched){
        this.bsInternalService.wplanParent(dsSched);
    }

    public DataRow getDsWplan(DataRow params){
        return this.bsInternalService.getDsWplan(params);
    }

    public DataRow getNotMn(DataRow params){
        return this.bsInternalService.getNotMn(params);
    }

    public DataRow getCy(DataRow params,DataTable dsWplan){
        return this.bsInternalService.getCy(params,dsWplan);
    }

    public DataRow getCyForWp(DataRow params){
        return this.bsInternalService.getCyForWp(params);
    }

    public DataRow getDsTpForWp(DataRow params){
        return this.bsInternalService.getDsTpForWp(params);
    }

    public DataTable getDevPgmEqList(DataRow params){
        return this.bsInternalService.getDevPgmEqList(params);
    }

    public DataRow getUpdatePtCodeStoreDt(DataRow params){
        return this.bsInternalService.getUpdatePtCodeStoreDt(params);
    }

    public void checkMoShouldEqMnStoreIsBondedAsImport(DataRow param){
        this.bsInternalService.checkMoShouldEqMnStoreIsBondedAsImport(param);
    }

    public List<String> getShiftList(DataRow param){
        return this.bsInternalService.getShiftList(param);
    }

    public DataTable getNoticeUserList(DataRow param){
        return this.bsInternalService.getNoticeUserList(param);
    }

    public void judgeMnOptsSkuMnQtyWithMnMtrlTnQty(DataRow row){
        this.bsInternalService.judgeMnOptsSkuMnQtyWithMnMtrlTnQty(row);
    }

    public DataRow judgeMtrlMgType(DataRow param){
        return this.bsInternalService.judgeMtrlMgType(param);
    }

    public DataRow bsRegLotno(DataRow params){
        return this.bsInternalService.bsRegLotno(params);
    }

    /**
     * The importVerification methods each map to an internal method with the same suffix; 04 also
     * passes judgePoint, 11 passes pQty, and 12 takes isBonded instead of isImport.
     */
    public void importVerification06(DataTable dataTable, String isImport){
        this.bsInternalService.importVerification06(dataTable, isImport);
    }

    public void importVerification02(DataTable dataTable, String isImport){
        this.bsInternalService.importVerification02(dataTable, isImport);
    }

    public void importVerification03(DataTable dataTable, String isImport){
        this.bsInternalService.importVerification03(dataTable, isImport);
    }

    public void importVerification04(DataTable dt, String isImport, String judgePoint){
        this.bsInternalService.importVerification04(dt, isImport, judgePoint);
    }

    public void importVerification07(DataTable dataTable, String isImport){
        this.bsInternalService.importVerification07(dataTable, isImport);
    }

    public void importVerification11(DataTable dataTable, BigDecimal pQty, String isImport){
        this.bsInternalService.importVerification11(dataTable, pQty, isImport);
    }

    public void importVerification12(DataTable dt, String isBonded){
        this.bsInternalService.importVerification12(dt, isBonded);
    }

    public void importVerification13(DataTable dataTable, String isImport){
        this.bsInternalService.importVerification13(dataTable, isImport);
    }

    public void crtMoWpProg(DataRow params){
        this.bsInternalService.crtMoWpProg(params);
    }

    public void checkMoForChangeFlDay(DataRow param){
        this.bsInternalService.checkMoForChangeFlDay(param);
    }

    public void bsCheckPlAuthByMo(DataRow params){
        this.bsInternalService.bsCheckPlAuthByMo(params);
    }

    public void funSplitMnOptsForMo(DataRow params, DataTable optDs, DataTable tmpOpts){
        this.bsInternalService.funSplitMnOptsForMo(params, optDs, tmpOpts);
    }

    public DataRow getValidPbPeDate(DataRow param){
        return this.bsInternalService.getValidPbPeDate(param);
    }

    public DataRow checkMoGrpDtHaveChange(Params params){
        return this.bsInternalService.checkMoGrpDtHaveChange(params);
    }

    public DataRow getLbcreTypeValue(Params params){
        return  this.bsInternalService.getLbcreTypeValue(params);
    }

    public void updatePlCode(DataRow row){
        this.bsInternalService.updatePlCode(row);
    }

    public void updateInitPbdateOrInitPedate(DataRow param){
        this.bsInternalService.updateInitPbdateOrInitPedate(param);
    }

    public DataRow createBomSideWplan(DataRow params){
        return this.bsInternalService.createBomSideWplan(params);
    }

    public DataRow frmShowBsTpStru(Params params){
        return this.bsInternalService.frmShowBsTpStru(params);
    }

    public DataRow frmShowMoTpStru(Params params){
        return this.bsInternalService.frmShowMoTpStru(params);
    }

    public DataRow judeTpCodeIsReadOnly(Params params){
        return this.bsInternalService.judeTpCodeIsReadOnly(params);
    }

    public DataRow getStdCyDataAfterPersonNum(Params params){
        return this.bsInternalService.getStdCyDataAfterPersonNum(params);
    }

    public DataRow beforSaveImportVerification11(DataRow params){
        return this.bsInternalService.beforSaveImportVerification11(params);
    }

    public void initImportMtrlFlDay(DataRow importParams,DataRow importRow){
        this.bsInternalService.initImportMtrlFlDay(importParams,importRow);
    }

    public DataRow getCustByCustCode(DataRow params){
        return this.bsInternalService.getCustByCustCode(params);
    }

    public DataRow checkDbSql(DataRow params){
        return this.bsInternalService.checkDbSql(params);
    }

    public DataRow bsGetMoPrewkDs(DataRow params){
        return this.bsInternalService.bsGetMoPrewkDs(params);
    }

    public DataTable bsGetMtrlUserPower(DataRow params){
        return this.bsInternalService.bsGetMtrlUserPower(params);
    }

    public void bsCheckMtrlUserPower(DataRow params){
        this.bsInternalService.bsCheckMtrlUserPower(params);
    }

    /**
     * Returns a boolean, while bsCheckMtrlUserPower above returns nothing for the same kind of
     * input.
     */
    public boolean bsIsMtrlUserPower(DataRow params){
        return this.bsInternalService.bsIsMtrlUserPower(params);
    }

    public DataRow bsGetDefaultTpCode(DataRow params){
        return this.bsInternalService.bsGetDefaultTpCode(params);
    }

    public void checkWuCodeForWcCode(DataRow params){
        this.bsInternalService.checkWuCodeForWcCode(params);
    }

    public DataRow dealDsMnMtrl(DataTable dsMnMtrl){
        return this.bsInternalService.dealDsMnMtrl(dsMnMtrl);
    }

    /**
     * Goes to bsQueueService; the boxed Long, including null, is handed over without conversion.
     */
    public String convertToDayHourMinutesSecond(Long second){
        return this.bsQueueService.convertToDayHourMinutesSecond(second);
    }

    public DataRow createSonWplanData(final Params params){
        return this.bsInternalService.createSonWplanData(params);
    }

    public void bsCrtMoPrewk(DataRow params) {
        this.bsInternalService.bsCrtMoPrewk(params);
    }

    /**
     * Returns the internal table unchanged; no row limit or filtering is applied here.
     */
    public DataTable queryDatasExceed(DataRow params) {
        return this.bsInternalService.queryDatasExceed(params);
    }


    public DataRow bsGetIsProChkForSmt(DataRow params){
        return this.bsInternalService.bsGetIsProChkForSmt(params);
    }
    public DataRow bsCrtMtrllocForSmt(DataRow params){
        return this.bsInternalService.bsCrtMtrllocForSmt(params);
    }
    public void bsAddMtrllocForSmt(DataRow params){
        this.bsInternalService.bsAddMtrllocForSmt(params);
    }

    public DataRow pcbGetTpData(DataRow params){
        return this.bsInternalService.pcbGetTpData(params);
    }

    public void saveBsMoTpwpAttrForMo(DataRow params){
        this.bsInternalService.saveBsMoTpwpAttrForMo(params);
    }

    public void bsCheckUserWpPower(DataRow params){
        this.bsInternalService.bsCheckUserWpPower(params);
    }

    public void bsCheckUserDevPower(DataRow params){
        this.bsInternalService.bsCheckUserDevPower(params);
    }

    /**
     * Public so it can be called alone, and also the second step of drawWp and checkDrawWp below.
     */
    public void saveDrawWp(DataRow params){
        this.bsInternalService.saveDrawWp(params);
    }

    public void drawWp(DataRow params){
        // The save runs only after the internal drawWp returns normally; if drawWp throws,
        // saveDrawWp is skipped.
        this.bsInternalService.drawWp(params);
        saveDrawWp(params);
    }

    public void checkDrawWp(DataRow params){
        // Same order as drawWp: the check runs first, then the save on the same params, and the
        // save does not happen if the check throws.
        this.bsInternalService.checkDrawWp(params);
        saveDrawWp(params);
    }
}
