/*
 * Drives the step-by-step PDA screens for taking stock out against an allot document, in an Lpn
 * flow (saveByLpn) and a material flow (saveByMtrl). Each request names its current and next step.
 * The dispatcher runs a check through getBaseWmsMpService(), which may raise
 * ClientConfirmException, and then a screen builder fills result. Builders assemble forms, tables,
 * info panels and buttons into a PdaHtmlVo whose addStep takes the last, current, next and return
 * steps. State passes between steps mainly through the params DataRow, chiefly the selected allot
 * material table, the wms_allot row and the bind_storeloc and have_last flags.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.allotmanage.WmsAllotByLpnService;
import com.renvevex.ims.common.service.wms.allotmanage.WmsAllotByMtrlService;
import com.renvevex.ims.common.service.wms.allotmanage.WmsAllotCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NumberComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SkipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Abstract: subclasses inherit both dispatchers and may override the protected hooks such as
 * srcAllotType, getSelectBillStepLabelName and setButtonComponentAfterForOther. Parent helpers
 * such as isMgTypeForLpn, checkHelper, messageHelper and wmsStrategyService are used throughout.
 */
public abstract class BaseWmsPdaAllotVoService extends BaseWmsPdaMpVoService{

    /**
     * Used by the two info-panel builders, through getStorelocThree, to list storeloc codes for
     * the selected material in the source store.
     */
    @Autowired
    private WmsAllotCommonService wmsAllotCommonService;
    /**
     * Gives the default value of the select_out_qty field on the out-quantity screen.
     */
    @Autowired
    private WmsAllotByLpnService wmsAllotByLpnService;
    @Autowired
    private WmsAllotByMtrlService wmsAllotByMtrlService;

    /**
     * Shared name of the selected allot material table. It is the table component's name on the
     * material step and also the params key that getSelectTableRow and getNewSelectAllotMtrl read
     * back, so both uses must keep the same string.
     */
    private static String WMS_ALLOT_MTRL_DT_TABLE = "wms_allot_mtrl_dt_table";
    /**
     * 来源调拨单出库方式
     * @return
     */
    protected Integer srcAllotType(){
        // Written into params as src_allot_type at the top of every saveByLpn and saveByMtrl call,
        // before any check runs. The base value is 0, and a subclass overrides this method to pass
        // a different value.
        return 0;
    }

    @Override
    public DataRow saveByLpn(DataRow params,DataRow result){
        // Both step names are read once, before the flags below are set. The blind branch later
        // rewrites next_step and re-enters this method rather than changing these locals.
        String currentStep = PdaUtils.getCurrentStep(params);
        String nextStep = PdaUtils.getNextStep(params);
        // is_save is removed on every request, so getPdaHtmlVoByStepScanLpnNext only goes to the
        // save screen when a check in this same request sets it again.
        params.remove("is_save");
        // Set unconditionally, so every check in this request sees is_check_user_mtrl_power_allot
        // as y.
        params.setString("is_check_user_mtrl_power_allot", "y");
        params.setObject("src_allot_type", srcAllotType());
        try {
            // Each case checks first and builds a screen second. A ClientConfirmException from a
            // check skips the screen and is turned into a confirm response in the catch below.
            switch (currentStep) {
                case "start":
                    // No check here because the operator has not chosen anything yet; this only
                    // opens the bill selection form.
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                case "table_clear":
                    getPdaHtmlVoByStepTableClear(params, result);
                    break;
                case "select_bill":
                    //跳转到明细表
                    if("show_mo_grp_mo_dt_table".equals(nextStep)){
                        // Only a next_step of show_mo_grp_mo_dt_table bypasses
                        // checkStepSelectMoCode; any other next_step is taken as confirming the
                        // chosen bill.
                        getPdaHtmlVoByStepShowMoGrpMoDtTable(params, result);
                    } else {
                        //检查
                        getBaseWmsMpService().checkStepSelectMoCode(params);
                        //选择物料表,设置下一步
                        getPdaHtmlVoByStepSelectMtrlTable(params, result);
                    }
                    break;
                case "select_mtrl_table":
                    //显示推荐表
                    if("show_recommend_table".equals(nextStep)){
                        // Only show_recommend_table skips checkStepSelectMtrlTable; otherwise the
                        // chosen material row is checked and the Lpn scan screen opens.
                        getPdaHtmlVoByStepShowRecommendTable(params, result);
                    } else {
                        //检查
                        getBaseWmsMpService().checkStepSelectMtrlTable(params);
                        //扫描Lpn
                        getPdaHtmlVoByStepScanLpn(params, result);
                    }
                    break;

                case "scan_pickdesk_code":
                    if("scan_ext_lpn".equals(nextStep)){
                        //扫描外部托盘编码
                        getPdaHtmlVoByStepScanExtLpn(params,result);
                    } else {
                        // Cleared before the check, so is_run_lock_lpn exists afterwards only if
                        // checkStepScanPickdeskCode set it during this request.
                        params.remove("is_run_lock_lpn");

                        //检查
                        getBaseWmsMpService().checkStepScanPickdeskCode(params);
                        if(params.existsAndNotEmpty("is_run_lock_lpn")){
                            // is_lock_mg_type_lpn records isMgTypeForLpn as y or n for the lock
                            // call; in both cases lockLpnByRecommend still runs.
                            if(this.isMgTypeForLpn()){
                                //按Lpn推荐 锁定托盘
                                params.setString("is_lock_mg_type_lpn","y");
                            } else {
                                //不锁定,直接放行
                                params.setString("is_lock_mg_type_lpn","n");
                            }
                            // The pickdesk check is run again right after this call so that it
                            // validates against the state left by the lock.
                            getWmsLockLpnRecThreadInterface().lockLpnByRecommend(params);

                            //锁定后重新检查
                            getBaseWmsMpService().checkStepScanPickdeskCode(params);
                        }

                        //扫描Lpn
                        getPdaHtmlVoByStepScanLpn(params,result);
                    }
                    break;
                // The blind branch also needs allot_code in params. A scan_lpn_blind request
                // without it falls through to the ordinary stock-table check in the else branch.
                case "select_lpn_stock_table":
                    //点盲发以后
                    if("scan_lpn_blind".equals(nextStep) && params.existsAndNotEmpty("allot_code")){
                        //检查扫描信息
                        getBaseWmsMpService().checkStepScanAndBlind(params);
                        //盲发时，选择行列表的时候判断是否推荐lpn选择
                        while (true) {
                            // The loop body runs once, because both paths end in break.
                            // blind_sel_row is read right after this check; when absent it reads
                            // as blank, which counts as not matched and shows the blind list
                            // again.
                            getBaseWmsMpService().checkBlindEqualsSelectRow(params);
                            if("y".equals(getStringOrDefaultBlank(params,"blind_sel_row"))) {
                                // The recursive call keeps current step select_lpn_stock_table but
                                // now has next_step scan_select_out_qty. It therefore skips the
                                // blind branch, runs checkStepSelectLpnStockTable and
                                // getPdaHtmlVoByStepScanLpnNext, and fills the same result object.
                                params.setString("next_step","scan_select_out_qty");
                                saveByLpn(params,result);
                                break;
                            }
                            //继续盲发
                            getPdaHtmlVoByStepScanAndBlindNext(params,result);
                            break;
                        }
                    } else {
                        //检查
                        getBaseWmsMpService().checkStepSelectLpnStockTable(params);
                        //扫描Lpn后续步骤
                        getPdaHtmlVoByStepScanLpnNext(params, result);
                    }
                    break;

                case "scan_select_out_qty":
                    // Uses the same check and follow-up as a plain stock-table selection, so both
                    // entry points reach the same ordered checks in getPdaHtmlVoByStepScanLpnNext.
                    getBaseWmsMpService().checkStepSelectLpnStockTable(params);
                    //扫描Lpn后续步骤
                    getPdaHtmlVoByStepScanLpnNext(params, result);
                    break;

                // After an out way is chosen, getPdaHtmlVoByStepScanLpnNext re-runs its ordered
                // checks and opens the screen for the next missing input.
                case "select_lpn_mp_out_way":
                    //检查
                    getBaseWmsMpService().checkStepSelectLpnMpOutWay(params);
                    //扫描Lpn后续步骤
                    getPdaHtmlVoByStepScanLpnNext(params, result);
                    break;

                default:
                    // Every step not named above is passed to saveByLpnDefault with the same
                    // params and result.
                    saveByLpnDefault(params, result);
                    break;
            }
        }catch(ClientConfirmException ex){
            // The confirm path returns here, so bs_mo_mtrlloc_row is removed from params only on
            // the normal path below.
            return PdaUtils.convertToConfirmVoDefault(ex,params,result);
        }

        params.remove("bs_mo_mtrlloc_row");
        return result;
    }
    @Override
    public DataRow saveByMtrl(DataRow params, DataRow result){
        // Same entry handling as saveByLpn. The differences are that the material table leads to a
        // code scan, and that the out-quantity step saves here instead of continuing to further
        // screens.
        String currentStep = PdaUtils.getCurrentStep(params);
        String nextStep = PdaUtils.getNextStep(params);
        params.remove("is_save");
        params.setString("is_check_user_mtrl_power_allot", "y");
        params.setObject("src_allot_type", srcAllotType());
        try {
            switch (currentStep) {
                case "start":
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                case "table_clear":
                    getPdaHtmlVoByStepTableClear(params, result);
                    break;
                case "select_bill":
                    //检查
                    getBaseWmsMpService().checkStepSelectMoCode(params);
                    //选择物料表,设置下一步
                    getPdaHtmlVoByStepSelectMtrlTable(params, result);
                    break;
                case "select_mtrl_table":
                    //检查
                    getBaseWmsMpService().checkStepSelectMtrlTable(params);
                    //扫描条码
                    getPdaHtmlVoByStepScanCode(params, result);
                    break;
                case "scan_code":
                case "scan_code_last":
                    // next_step chooses the follow-up. Only select_lpn_stock_table is checked
                    // first; the other two open their screens directly, and any other value leaves
                    // result untouched.
                    if("select_lpn_stock_table".equals(nextStep)){
                        //检查
                        getBaseWmsMpService().checkStepScanCode(params);
                        //选择Lpn库存
                        getPdaHtmlVoByStepSelectLpnStockTable(params, result);
                    } else if("select_mn_out_way".equals(nextStep)) {
                        //选择独立码出库方式
                        getPdaHtmlVoByStepSelectMnOutWay(params, result);
                    } else if("scan_ext_lpn".equals(nextStep)) {
                        //扫描外部托盘编码
                        getPdaHtmlVoByStepScanExtLpn(params, result);
                    }
                    break;

                // Unlike saveByLpn, the blind branch here does not require allot_code.
                case "select_lpn_stock_table":
                    //点盲发以后
                    if("scan_lpn_blind".equals(nextStep)){
                        /**
                         * 检查扫描信息
                         * 如果是盲发以后的选择行，特有的功能
                         */
                        getBaseWmsMpService().checkStepScanAndBlind(params);
                        //盲发时，选择行列表的时候判断是否推荐lpn选择
                        while (true) {
                            // Runs once, since both paths break. When blind_sel_row is not y, the
                            // blind list is shown again.
                            getBaseWmsMpService().checkBlindEqualsSelectRow(params);
                            if("y".equals(getStringOrDefaultBlank(params,"blind_sel_row"))) {
                                params.setString("next_step","scan_select_out_qty");
                                // Re-enters with current step select_lpn_stock_table and next_step
                                // scan_select_out_qty, so the else branch runs
                                // checkStepSelectLpnStockTable and opens the out-quantity screen.
                                saveByMtrl(params,result);
                                break;
                            }
                            //继续盲发
                            getPdaHtmlVoByStepScanAndBlindNext(params,result);
                            break;
                        }
                    } else {
                        //检查
                        getBaseWmsMpService().checkStepSelectLpnStockTable(params);
                        //扫描出库数量
                        getPdaHtmlVoByStepScanSelectOutQty(params, result);
                    }
                    break;

                // The only case that saves. checkBeforeSave must pass first, and the end screen is
                // built only if saveByMtrl returns without throwing.
                case "scan_select_out_qty":
                    //检查
                    getBaseWmsMpService().checkBeforeSave(params);
                    //执行出库
                    getBaseWmsMpService().saveByMtrl(params);
                    //结束
                    getPdaHtmlVoByEnd(params, result);
                    break;

                case "select_mn_out_way":
                    // Going back to either scan step drops mn_out_way, so the next scan starts
                    // without a chosen out way. Any other next_step checks the selection and moves
                    // on.
                    if("scan_code".equals(nextStep) || "scan_code_last".equals(nextStep)){
                        //清除独立码出库方式
                        params.remove("mn_out_way");
                        //扫描条码
                        getPdaHtmlVoByStepScanCode(params, result);
                    } else {
                        //检查
                        getBaseWmsMpService().checkStepSelectMnOutWay(params);
                        //选择独立码出库方式后续步骤
                        getPdaHtmlVoByStepSelectMnOutWayNext(params, result);
                    }
                    break;

                // Same handling as the scan_pickdesk_code case in saveByLpn, including the
                // repeated check after locking. It also ends on the Lpn scan screen rather than
                // the code scan.
                case "scan_pickdesk_code":
                    if("scan_ext_lpn".equals(nextStep)){
                        //扫描外部托盘编码
                        getPdaHtmlVoByStepScanExtLpn(params,result);
                    } else {
                        params.remove("is_run_lock_lpn");

                        //检查
                        getBaseWmsMpService().checkStepScanPickdeskCode(params);
                        if(params.existsAndNotEmpty("is_run_lock_lpn")){
                            if(this.isMgTypeForLpn()){
                                //按Lpn推荐 锁定托盘
                                params.setString("is_lock_mg_type_lpn","y");
                            } else {
                                //不锁定,直接放行
                                params.setString("is_lock_mg_type_lpn","n");
                            }
                            getWmsLockLpnRecThreadInterface().lockLpnByRecommend(params);

                            //锁定后重新检查
                            getBaseWmsMpService().checkStepScanPickdeskCode(params);
                        }
                        //扫描Lpn
                        getPdaHtmlVoByStepScanLpn(params,result);
                    }
                    break;

                //扫描外部托盘编码
                case "scan_ext_lpn":
                    //检查
                    getBaseWmsMpService().checkStepScanExtLpn(params);
                    //扫描条码
                    getPdaHtmlVoByStepScanCode(params, result);
                    break;
                // Unlisted steps go to saveByMtrlDefault, which this class overrides only to call
                // the parent version.
                default:
                    saveByMtrlDefault(params, result);
                    break;
            }
        }catch(ClientConfirmException ex){
            // As in saveByLpn, returning here leaves bs_mo_mtrlloc_row in params.
            return PdaUtils.convertToConfirmVoDefault(ex,params,result);
        }
        params.remove("bs_mo_mtrlloc_row");
        return result;
    }
    /**
     * 获取新的要货物料
     * @param params
     * @return
     */
    public DataRow getNewSelectAllotMtrl(DataRow params){
        // Expects the selected material table in params with at least one row; only row 0 is used.
        DataTable selectMtrlDtTable = params.getObject(WMS_ALLOT_MTRL_DT_TABLE, DataTable.class);
        DataRow selectMtrlDtRow = selectMtrlDtTable.get(0);
        DataRow allotMtrlParam = DataRowImpl.create();
        // The lookup key is org_code, allot_code and seq, copied from row 0 into a new row.
        BsUtils.setColumnCodeAndValueFromRow(allotMtrlParam,selectMtrlDtRow,new String[]{"org_code","allot_code","seq"});
        // Fetches the current wms_allot_mtrl row for that key through checkHelper, so the
        // quantities do not rely on the values loaded with the table.
        DataRow newSelectMtrlDtRow = checkHelper.checkData("wms_allot_mtrl", allotMtrlParam, 1L);
        //更新已完成/未完成数量
        BsUtils.setColumnCodeAndValueFromRow(selectMtrlDtRow,newSelectMtrlDtRow, new String[]{"cmp_qty","uncmp_qty"});
        // Before returning, cmp_qty and uncmp_qty from the fetched row are written onto row 0
        // itself, and its other columns are left as they were. For example, a row loaded with 0
        // and 10 shows 4 and 6 once the fetched row holds those values.
        return selectMtrlDtRow;
    }
    /**
     * 开始步骤
     * @param params
     * @param result
     */
    protected void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // The form starts empty and getPdaHtmlVoByStartStepBefore fills it; in this class that
        // adds the org, allot code, type, store and order rule fields.
        FormComponent formComponent = new FormComponentHandler().build();

        //获取执行前子类构建
        getPdaHtmlVoByStartStepBefore(formComponent);

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_bill";
        String nextStep = "select_mtrl_table";
        // addStep takes last, current, next and return. Here last and return are also select_bill,
        // so the first screen has no earlier step, and next is select_mtrl_table.
        vo.addStep(currentStep,currentStep,nextStep,currentStep);

        vo.setFormComponent(formComponent);
        // Called after addStep because the button hooks in this class switch on
        // vo.getStepModel().getCurrentStep().
        setButtonComponent(vo,params);
        PdaUtils.convertToStepVueJsonObj(result,vo,currentStep, params);
    }

    /**
     * 扫描Lpn后续步骤
     * @param params
     */
    @Override
    protected void getPdaHtmlVoByStepScanLpnNext(DataRow params,DataRow result){
        // When called from saveByLpn, is_save was removed on entry, so this branch is taken only
        // if a check in the same request set it to y. The later checks run in a fixed order, and
        // the first missing input picks the screen: Lpn stock row, out quantity, out way, split
        // quantity, then new Lpn code.
        if(params.existsAndNotEmpty("is_save") && "y".equals(params.getString("is_save"))){
            getPdaHtmlVoByStepScanLpnNextSave(params,result);
            return;
        }

        //Lpn出库
        if(2 == params.getInt("scan_lpn_type") && "n".equals(params.getString("is_all_seq_lpn"))   //整个Lpn发运跳过
            && params.notExistsOrIsEmpty("select_lpn_id")               //还未选过Lpn
        ){
            //选择Lpn库存
            getPdaHtmlVoByStepSelectLpnStockTable(params,result);
            // Example: scan_lpn_type 2 with is_all_seq_lpn n and no select_lpn_id ends here on the
            // stock table. Any other scan_lpn_type, or an is_all_seq_lpn other than n, skips this
            // screen.
            return;
        }
        //已经选择了Lpn库存
        if(params.existsAndNotEmpty("select_lpn_id")){
            //未输入出库数量
            if(params.notExistsOrIsNull("select_out_qty")){
                //扫描出库数量
                getPdaHtmlVoByStepScanSelectOutQty(params,result);
                // select_out_qty is tested for null, not for empty, so a value of zero counts as
                // entered.
                return;
            }

            //未输入出库方式
            if(params.notExistsOrIsEmpty("lpn_mp_out_way")){
                //选择出库方式
                super.getPdaHtmlVoByStepSelectLpnOutWay(params,result);
                // The out way is asked for only after a quantity exists, and only while an Lpn
                // stock row is selected.
                return;
            }
        }

        // The split quantity is asked for only when split_flag is y and split_out_qty is still
        // null.
        if(params.existsAndNotEmpty("split_flag") && "y".equals(params.getString("split_flag"))){
            //没有扫描过分托数量,那么询问分托数量
            if(params.notExistsOrIsNull("split_out_qty")){
                //获取需要的Lpn数量默认值，可能是旧的/需要的
                if(params.notExistsOrIsEmpty("need_lpn_qty")){
                    // A missing need_lpn_qty is seeded from old_lpn_qty so the split screen has a
                    // default; for example, old_lpn_qty 5 makes need_lpn_qty 5. An existing
                    // need_lpn_qty is kept.
                    params.setNumeric("need_lpn_qty",params.getNumeric("old_lpn_qty"));
                }
                //扫描分托出库数量
                super.getPdaHtmlVoByStepScanSplitOutQty(params,result);
                return;
            }
        }
        //是否输入新Lpn的条码
        if(params.existsAndNotEmpty("is_input_new_lpn_qrcode") && "y".equals(params.getString("is_input_new_lpn_qrcode"))){
            // If new_lpn_qrcode is already set, or no earlier condition matched, the method
            // returns without writing anything to result.
            if(params.notExistsOrIsNull("new_lpn_qrcode")){
                //扫描新Lpn条码
                getPdaHtmlVoByStepScanNewLpn(params,result);
                return;
            }
        }
    }

    @Override
    protected void setButtonComponentAfter(PdaHtmlVo vo,DataRow params){
        // Chooses which buttons to show from the step already set on the vo, so addStep must run
        // before this hook. Steps not listed add nothing.
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep){
            // The hidden select_bill button carries a skipToStep of select_bill, so showing it on
            // later steps gives a jump back to bill selection.
            case "select_bill":
                //创建一个具有路由跳转功能的按钮
                vo.addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(this.getSelectBillStepLabelName())
                        .setName("select_bill").setHide("y")
                        .setTrigger("click").setAfterToolBtnFn("skipToStep")
                        .setSkipToStep("select_bill"));
                break;
            case "select_mtrl_table":
                // Existing buttons are dropped first, so this step shows only select_bill,
                // nextButton and refreshButton.
                vo.setButtonComponents(null);
                vo.addShowButtonComponent(new String[]{"select_bill","nextButton","refreshButton"});
                break;
            case "select_mn_out_way":
                vo.addShowButtonComponent(new String[]{"scan_lpn"});
                break;
            case "scan_lpn":
            case "scan_lpn_last":
                vo.addShowButtonComponent(new String[]{"returnButton","skipButton"});
                // The out-way button is shown when any one of the six storage strategies is in use
                // for these params.
                if(wmsStrategyService.isUsedLightShelfByStrategy(params, null)
                        || wmsStrategyService.isUsedTowerByStrategy(params, null)
                        || wmsStrategyService.isUsedInductShelfByStrategy(params, null)
                        || wmsStrategyService.isUsedSmartCenterStoreByStrategy(params, null)
                        || wmsStrategyService.isUsedCtuShelfByStrategy(params, null)
                        || wmsStrategyService.isUsedSolidShelfByStrategy(params, null)){
                    vo.addShowButtonComponent(new String[]{"select_mn_out_way"});
                }

                // getPdaHtmlVoByStepScanLpn writes have_last before it builds buttons, so on that
                // path lastButton follows the bind_storeloc choice.
                boolean isLast = params.existsAndNotEmpty("have_last") && "y".equals(params.getString("have_last"));
                if (isLast) {
                    vo.addShowButtonComponent(new String[]{"lastButton"});
                }
                break;
            case "bind_to_storeloc":
                vo.addShowButtonComponent(new String[]{"returnButton"});
                break;
            case "scan_tower_code":
            case "scan_smart_center_store_code":
            case "scan_induct_shelf_code":
                vo.addShowButtonComponent(new String[]{"returnButton","lastButton"});
                break;
            case "scan_light_shelf_code":
            case "scan_split_out_qty":
            case "scan_new_lpn":
                vo.addShowButtonComponent(new String[]{"returnButton","lastButton"});
                break;
            case "select_lpn_stock_table":
                // blindButton is the only button this hook adds on the stock table step.
                vo.addShowButtonComponent(new String[]{"blindButton"});
                break;
            case "select_lpn_mp_out_way":
            case "select_light_colour":
                vo.addShowButtonComponent(new String[]{"returnButton","lastButton","nextButton"});
                break;
        }
    }

    protected String getSelectBillStepLabelName(){
        // The base label comes from the message common.ui.pda.selectbill; a subclass can override
        // this to relabel the select_bill jump button.
        return this.messageHelper.get("common.ui.pda.selectbill");
    }
    @Override
    protected void getPdaHtmlVoByStartStepBefore(FormComponent formComponent){
        // The allot code selector uses wms_allot_pda_lpn, allot_type is readonly with choices 1
        // and 2, and order_rule defaults to mtrl. The two store fields are spans.
        formComponent
            .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code")).setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org"))
            .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.allot_code")).setName("allot_code").setSelectorCode("wms_allot_pda_lpn"))
            .addComponent(new ComboxComponentHandler().build().setBaseData("combox",messageHelper.get("column.allot_type"),"allot_type").addParams(1,messageHelper.get("allot_type.1")).addParams(2,messageHelper.get("allot_type.2")).setValueType("n").setRequire("y").setReadonly("y"))
            .addComponent(new SpanComponentHandler().build().setBaseData("span",messageHelper.get("column.src_store_code"),"src_store_code").setRequire("y"))
            .addComponent(new SpanComponentHandler().build().setBaseData("span",messageHelper.get("column.to_store_code"),"to_store_code").setRequire("y"))
            .addComponent(new ComboxComponentHandler().build().setBaseData("combox",messageHelper.get("wms.msg.0504"),"order_rule")
                .addParams("mtrl",messageHelper.get("column.mtrl_code"),"y").addParams("storeloc",messageHelper.get("column.storeloc_code")).setValueType("s").setDefaultValue("mtrl").setRequire("y"));
        // The parent's Lpn split fields are inserted between the order rule and the scan field,
        // which fixes their position in the form.
        addSeqLpnSplitModelComponent(formComponent);
        // scan_lpn_find_allot_code takes focus, fires on enter and is also listed through
        // addClearComponent.
        formComponent
            .addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.get("wms.msg.0505")).setName("scan_lpn_find_allot_code").setRequire("n").setTrigger("enter").setFocus("y"))
            .addClearComponent(new String[]{"scan_lpn_find_allot_code"});
    }
    @Override
    protected void getPdaHtmlVoByStepSelectMtrlTableBefore(DataRow params, TableComponent tableComponent, FormComponent formComponent){
        // is_of_allot y turns setNullTableNotToNext to n, so the table can move on even when
        // empty, and it also adds the show-all checkbox.
        boolean isOfAllot = params.existsAndNotEmpty("is_of_allot") && "y".equals(params.getString("is_of_allot"));

        // The second addColModel argument is n for display columns and y for seq, org_code and
        // allot_code. Those three form the key that getNewSelectAllotMtrl later copies from row 0.
        tableComponent
            .setName(WMS_ALLOT_MTRL_DT_TABLE).setLabel(messageHelper.get("wms.msg.0506"))
            .addColModel("mtrl_code","n",null,null)
            .addColModel("allot_qty","n",null,null)
            .addColModel("cmp_qty","n",null,null)
            .addColModel("uncmp_qty","n",null,null)
            .addColModel("sku_code","n",null,null)
            .addColModel("sku_name","n",null,null)
            .addColModel("lotno","n",null,null)
            .addColModel("storeloc_code","n",null,null)
            .addColModel("mtrl_name","n",null,null)
            .addColModel("mtrl_desc","n",null,null)
            //提交需要的参数
            .addColModel("seq","y",null,null)
            .addColModel("org_code","y",null,null)
            .addColModel("allot_code","y",null,null)
            .setNullTableNotToNext(isOfAllot ? "n" : "y")
            .setUrl(getMpMnMtrlDtTableUrl());

        //是否显示全部物料
        if("y".equals(params.getString("is_of_allot"))) {
            // Shown only for is_of_allot y; the is_show_all_mtrl checkbox defaults to n.
            formComponent.addComponent(new CheckBoxComponentHandler().build().setLabel("").setName("is_show_all_mtrl").setRequire("n").addParams("y",messageHelper.get("wms.msg.0508"),"n"));
        }
    }
    @Override
    protected String getMpMnMtrlDtTableUrl(){
        // Data source for the material table. setUrl takes it from this method, so a subclass can
        // point the table elsewhere.
        return "wms/wmsAllotManage/pdaAllot/getWmsAllotMtrlDt";
    }
    /**
     * 获取去绑定储位扫描的信息
     * @param params
     * @return
     */
    protected InfoComponent getToBindStorelocScanInfo(DataRow params){
        // Refreshes the selected row's quantities before showing them. This method also needs the
        // wms_allot row in params.
        DataRow selectMtrlDtRow = getNewSelectAllotMtrl(params);
        DataRow allotRowDto = params.getObject("wms_allot", DataRow.class);
        //源仓库信息
        DataRow storeParams = DataRowImpl.create();
        storeParams.setString("org_code",allotRowDto.getString("org_code"));
        storeParams.setString("store_code",allotRowDto.getString("src_store_code"));
        // The source store is looked up with the allot's org_code, while the target store below
        // uses to_org_code.
        DataRow srcStoreData = checkHelper.checkData("bs_store", storeParams, 3L);

        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
            .addInfo(messageHelper.get("column.org_code"),allotRowDto.getString("org_code"),"org_code")
            .addInfo(messageHelper.get("column.allot_code"),allotRowDto.getString("allot_code"),"allot_code")
            .addInfo(messageHelper.get("column.src_store_code"),allotRowDto.getString("src_store_code"),"src_store_code")
            .addInfo(messageHelper.get("column.src_store_name"),srcStoreData.getString("store_name"),"src_store_name");

        //源组织与目标组织不同时显示目标组织
        if(!allotRowDto.getString("org_code").equals(allotRowDto.getString("to_org_code"))){
            // to_org_code is shown only when it differs from org_code.
            scanInfoComponent.addInfo(messageHelper.get("column.to_org_code"),allotRowDto.getString("to_org_code"),"to_org_code");
        }
        // The same key row is reused for the target store lookup after clear().
        storeParams.clear();
        storeParams.setString("org_code",allotRowDto.getString("to_org_code"));
        storeParams.setString("store_code",allotRowDto.getString("to_store_code"));
        DataRow toStoreData = checkHelper.checkData("bs_store", storeParams, 3L);
        scanInfoComponent
            //仓库
            .addInfo(messageHelper.get("column.to_store_code"),allotRowDto.getString("to_store_code"),"to_store_code")
            .addInfo(messageHelper.get("column.to_store_name"),toStoreData.getString("store_name"),"to_store_name")
            //物料信息
            .addInfo(messageHelper.get("column.mtrl_code"),selectMtrlDtRow.getString("mtrl_code"),"mtrl_code")
            ;
        // When sku_code or lotno is empty, an entry with the same key is still added, blank and
        // hidden, so the panel always carries both keys.
        if(selectMtrlDtRow.existsAndNotEmpty("sku_code")){
            scanInfoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("column.sku_code"),selectMtrlDtRow.getString("sku_code"),"sku_code").setHide("n"));
        } else {
            scanInfoComponent.addInfo(new InfoComponent.InfoEntity("","","sku_code").setHide("y"));
        }

        if(selectMtrlDtRow.existsAndNotEmpty("lotno")){
            scanInfoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("column.lotno"),selectMtrlDtRow.getString("lotno"),"lotno").setHide("n"));
        } else {
            scanInfoComponent.addInfo(new InfoComponent.InfoEntity("","","lotno").setHide("y"));
        }

        // Shown as cmp_qty/uncmp_qty, for example 4/6.
        scanInfoComponent.addInfo(messageHelper.get("wms.msg.0509"),selectMtrlDtRow.getString("cmp_qty") + '/' + selectMtrlDtRow.getString("uncmp_qty"),"mpqty");

        DataRow parDr = DataRowImpl.create();
        parDr.setString("mtrl_code",selectMtrlDtRow.getString("mtrl_code"));
        // org_code here comes from the request params, while the store code comes from the allot
        // row.
        parDr.setString("org_code",params.getString("org_code"));
        parDr.setString("store_code",allotRowDto.getString("src_store_code"));
        parDr.setInt("allot_type",allotRowDto.getInt("allot_type"));
        DataTable table = wmsAllotCommonService.getStorelocThree(parDr);
        String storelocInfo = "";
        if(table.isNotEmpty()){
            StringBuilder str = new StringBuilder();
            table.forEach(storelocDr->{
                // Rows without a storeloc_code are skipped, and each code that is kept is followed
                // by a comma.
                if(storelocDr.existsAndNotEmpty("storeloc_code")) str.append(storelocDr.getString("storeloc_code")).append(",");
            });
            // Drops the trailing comma. For example, rows A1, blank and B2 give A1,B2, while an
            // empty table or all-blank codes leave the text empty.
            if(str.length() > 0) storelocInfo = str.toString().substring(0,str.length()-1);
        }
        scanInfoComponent.addInfo(messageHelper.get("wms.msg.0218"),storelocInfo,"storeloc_code");
        //物料名
        scanInfoComponent.addInfo(messageHelper.get("column.mtrl_name"),selectMtrlDtRow.getString("mtrl_name"),"mtrl_name");
        // Unlike getScanInfoComponent, this always lists the storelocs whatever the current step,
        // and it builds its own component.
        return scanInfoComponent;
    }
    /**
     * 扫描并盲发后的步骤
     * @param params
     * @param result
     */
    @Override
    protected void getPdaHtmlVoByStepScanAndBlindNext(DataRow params, DataRow result){
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = PdaUtils.getCurrentStep(params);
        // The step model is copied unchanged from params, so the screen stays on the current step.
        vo.addStep(PdaUtils.getLastStep(params),currentStep,PdaUtils.getNextStep(params),PdaUtils.getReturnStep(params));

        // A skip component is added only when blind_list is present and non-empty; otherwise the
        // vo carries only the step.
        if(params.existsAndNotNull("blind_list")){
            List<DataRow> blindList = (List<DataRow>) params.getObject("blind_list", List.class);
            if(!blindList.isEmpty()){
                // The matched rows point at the select_mtrl_table step and are identified by
                // primary_key from params. blind_error_msg is passed when present, otherwise null.
                vo.setSkipComponent(
                    new SkipComponentHandler().build().addPrimaryKeys(params.getObject("primary_key",String[].class))
                    .setTableStepName("select_mtrl_table").setSelectRows(blindList)
                    .setBlindErrorMsg(params.exists("blind_error_msg") ? params.getString("blind_error_msg"):null)
                );
            }
        }
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 获取选择行
     * @param params
     * @return
     */
    @Override
    protected DataRow getSelectTableRow(DataRow params){
        // Returns row 0 of the selected material table as stored in params, without refreshing
        // quantities as getNewSelectAllotMtrl does.
        DataTable dataTable = params.getObject(WMS_ALLOT_MTRL_DT_TABLE,DataTable.class);
        return dataTable.get(0);
    }
    @Override
    protected void getPdaHtmlVoByStepScanLpn(DataRow params, DataRow result){
        // A bind_storeloc of y from the previous submit decides both the checkbox default and
        // whether this screen is the _last variant.
        boolean isForBindStoreloc = params.existsAndNotEmpty("bind_storeloc") && "y".equals(params.getString("bind_storeloc"));
        String def = isForBindStoreloc ? "y" : "n";

        PdaHtmlVo vo = new PdaHtmlVo();
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
            .addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",messageHelper.get("common.ui.pda.lpnorpacklpnqrcode"))).setName("lpn_qrcode").setRequire("y").setFocus("y").setTrigger("enter").setAfterToolBtnFn("submitNextStep").setBlind("y"));
        // The bind checkbox is offered only when rcv_type is 0.
        if(0 == params.getInt("rcv_type")) {
            formComponent.addComponent(new CheckBoxComponentHandler().build().setName("bind_storeloc").setLabel("").setRequire("n").addParams("y", messageHelper.get("wms.msg.0510"), def));
        }
        //绑定储位时需要最后一步
        params.setString("bind_storeloc",def);
        // bind_storeloc and have_last are normalised to y or n here, before setButtonComponent
        // runs and setButtonComponentAfter reads have_last for lastButton.
        params.setString("have_last",def);

        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
        // The info panel is loaded from getMpInfoUrl rather than filled here.
        scanInfoComponent.setUrl(getMpInfoUrl());
        vo.addInfoComponent(scanInfoComponent);

        String currStep = isForBindStoreloc ? "scan_lpn_last" : "scan_lpn";
        // Current and next are both the chosen scan step, so a scan returns to the same screen;
        // return goes to select_mtrl_table.
        vo.addStep(PdaUtils.getCurrentStep(params),currStep,currStep,"select_mtrl_table");
        vo.setFormComponent(formComponent);
        setButtonComponent(vo,params);
        PdaUtils.convertToStepVueJsonObj(result,vo,currStep,params);
    }

    /**
     * 获取信息显示组件
     * @param params
     * @param scanInfoComponent
     */
    protected void getScanInfoComponent( DataRow params, InfoComponent scanInfoComponent){
        //是否需要显示绑定的储位
        boolean isForBindStoreloc = params.existsAndNotEmpty("bind_storeloc") && "y".equals(params.getString("bind_storeloc")) || params.existsAndNotEmpty("to_storeloc_code");

        // The isForBindStoreloc flag above is true when bind_storeloc is y or when
        // to_storeloc_code is non-empty, because && binds tighter than ||.
        DataRow selectMtrlDtRow = getNewSelectAllotMtrl(params);
        DataRow allotRowDto = params.getObject("wms_allot", DataRow.class);
        //源仓库信息
        DataRow storeParams = DataRowImpl.create();
        storeParams.setString("org_code",allotRowDto.getString("org_code"));
        storeParams.setString("store_code",allotRowDto.getString("src_store_code"));
        DataRow srcStoreData = checkHelper.checkData("bs_store", storeParams, 3L);

        scanInfoComponent
                //组织
                .addInfo(messageHelper.get("column.org_code"),allotRowDto.getString("org_code"),"org_code")
                //单号
                .addInfo(messageHelper.get("column.allot_code"),allotRowDto.getString("allot_code"),"allot_code");

        // The parent's Lpn split info is placed right after the allot code.
        addSeqLpnSplitModelInfo(params, scanInfoComponent);

        scanInfoComponent
                //源仓库信息
                .addInfo(messageHelper.get("column.src_store_code"),allotRowDto.getString("src_store_code"),"src_store_code")
                .addInfo(messageHelper.get("column.src_store_name"),srcStoreData.getString("store_name"),"src_store_name");

        //源组织与目标组织不同时显示目标组织
        if(!allotRowDto.getString("org_code").equals(allotRowDto.getString("to_org_code"))){
            scanInfoComponent.addInfo(messageHelper.get("column.to_org_code"),allotRowDto.getString("to_org_code"),"to_org_code");
        }
        storeParams.clear();
        storeParams.setString("org_code",allotRowDto.getString("to_org_code"));
        storeParams.setString("store_code",allotRowDto.getString("to_store_code"));
        // The target store lookup uses to_org_code, unlike the source lookup above.
        DataRow toStoreData = checkHelper.checkData("bs_store", storeParams, 3L);
        scanInfoComponent
                //仓库
                .addInfo(messageHelper.get("column.to_store_code"),allotRowDto.getString("to_store_code"),"to_store_code")
                .addInfo(messageHelper.get("column.to_store_name"),toStoreData.getString("store_name"),"to_store_name");
        if(isForBindStoreloc){
            // Shown only when binding, and blank if to_storeloc_code is absent.
            scanInfoComponent.addInfo(messageHelper.get("column.wms_to_storeloc_code"),getStringOrDefaultBlank(params,"to_storeloc_code"),"to_storeloc_code");
        }
        scanInfoComponent
                //物料信息
                .addInfo(messageHelper.get("column.mtrl_code"),selectMtrlDtRow.getString("mtrl_code"),"mtrl_code");

        //存在显示
        if(selectMtrlDtRow.existsAndNotEmpty("sku_code")){
            // A missing sku_code or lotno still gets a blank hidden entry with the same key.
            scanInfoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("column.sku_code"),selectMtrlDtRow.getString("sku_code"),"sku_code").setHide("n"));
        } else {
            scanInfoComponent.addInfo(new InfoComponent.InfoEntity("","","sku_code").setHide("y"));
        }

        //存在显示
        if(selectMtrlDtRow.existsAndNotEmpty("lotno")){
            scanInfoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("column.lotno"),selectMtrlDtRow.getString("lotno"),"lotno").setHide("n"));
        } else {
            scanInfoComponent.addInfo(new InfoComponent.InfoEntity("","","lotno").setHide("y"));
        }
        //已完成/未完成
        scanInfoComponent.addInfo(messageHelper.get("wms.msg.0509"),selectMtrlDtRow.getString("cmp_qty") + '/' + selectMtrlDtRow.getString("uncmp_qty"),"mpqty");

        //步骤
        String currentStep = DataRowUtils.getStringOrDef(params, "current_step",  "-");
        // current_step defaults to - when missing, which matches none of the three steps, so the
        // storeloc entry is then hidden.
        boolean isShouwTjStorelocCode = "scan_lpn".equals(currentStep) || "scan_lpn_last".equals(currentStep) || "to_bind_storeloc".equals(currentStep);
        if(isShouwTjStorelocCode){
            DataRow parDr = DataRowImpl.create();
            parDr.setString("mtrl_code",selectMtrlDtRow.getString("mtrl_code"));
            parDr.setString("org_code",params.getString("org_code"));
            parDr.setString("store_code",allotRowDto.getString("src_store_code"));
            parDr.setInt("allot_type",allotRowDto.getInt("allot_type"));
            DataTable table = wmsAllotCommonService.getStorelocThree(parDr);
            String storelocInfo = "";
            if(table.isNotEmpty()){
                StringBuilder str = new StringBuilder();
                table.forEach(storelocDr->{
                    if(storelocDr.existsAndNotEmpty("storeloc_code")) str.append(storelocDr.getString("storeloc_code")).append(",");
                });
                // Joins the non-blank storeloc codes with commas and drops the trailing one; for
                // example, A1 and B2 give A1,B2.
                if(str.length() > 0) storelocInfo = str.toString().substring(0,str.length()-1);
            }
            scanInfoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("wms.msg.0218"),storelocInfo,"storeloc_code").setHide("n"));
        } else {
            // The storeloc entry is always added, with an empty hidden value on other steps, so
            // its key is present either way.
            scanInfoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("wms.msg.0218"),"","storeloc_code").setHide("y"));
        }

        scanInfoComponent
            //物料名
            .addInfo(messageHelper.get("column.mtrl_name"),selectMtrlDtRow.getString("mtrl_name"),"mtrl_name")
            //物料描述
            .addInfo(messageHelper.get("column.mtrl_desc"),selectMtrlDtRow.getString("mtrl_desc"),"mtrl_desc");
    }
    @Override
    protected DataRow updateInfoForMpAndSubQty(DataRow params,InfoComponent scanInfoComponent){
        // Refreshes the quantities from wms_allot_mtrl, adds the cmp_qty/uncmp_qty entry and hands
        // the refreshed row back to the caller.
        DataRow selectMtrlDtRow = getNewSelectAllotMtrl(params);
        scanInfoComponent.addInfo(messageHelper.get("wms.msg.0509"),selectMtrlDtRow.getString("cmp_qty") + '/' + selectMtrlDtRow.getString("uncmp_qty"),"mpqty");
        return selectMtrlDtRow;
    }
    @Override
    protected void getPdaHtmlVoByStepSelectLpnStockTable(DataRow params, DataRow result){
        // lpn_id is flagged y, and lpn is flagged y only when isMgTypeForLpn is false; the other
        // columns are flagged n. An empty table blocks moving on and shows message wms.msg.0050.
        TableComponent roMtrlDtTable = new TableComponentHandler().build().setName("bs_lpn_stock_table")
            .addColModel("lpn_id","y",null,null)
            .addColModel("store_code","n",null,null)
            .addColModel("storeloc_code","n",null,null)
            .addColModel("mtrl_code","n",null,null)
            .addColModel("lpn",isMgTypeForLpn() ? "n":"y",null,null)
            .addColModel("lpn_qty","n",null,null)
            .addColModel("lotno","n",null,null)
            .addColModel("sku_code","n",null,null)
            .addColModel("sku_name","n",null,null)
            .addColModel("fifo_date","n",null,null)
            .addColModel("mtrl_name","n",null,null)
            .addColModel("mtrl_desc","n",null,null)
            .setNullTableNotToNext("y")
            .setNullDataMessage(messageHelper.get("wms.msg.0050"))
            .setUrl(getMpLpnStockDtTableUrl());

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_lpn_stock_table";
        // Next is scan_select_out_qty, and return goes to the parent's default first scan step.
        vo.addStep(PdaUtils.getCurrentStep(params),currentStep,"scan_select_out_qty",getPdaScanStepFirstForDefault());
        vo.addTableComponent(roMtrlDtTable);
        setButtonComponent(vo,params);
        PdaUtils.convertToStepVueJsonObj(result,vo,currentStep,params);
    }
    /**
     * 数量列的描述
     * @return
     */
    @Override
    protected String getOutQtyColumnMsg(){
        // Label used in the out-quantity prompt, taken from the allot_qty column.
        return messageHelper.getColumn("allot_qty");
    }
    @Override
    protected BigDecimal getStepScanSelectOutQtyDefaultQty(DataRow params){
        // Delegates the default out quantity for these params to wmsAllotByLpnService.
        return wmsAllotByLpnService.getAllotDefNumber(params);
    }
    /**
     * 扫描新的Lpn提醒语
     * @return
     */
    @Override
    protected String getScanNewLpnText(){
        // Message wms.msg.1260 replaces the parent's prompt text for scanning a new Lpn.
        return messageHelper.get("wms.msg.1260");
    }

    protected void refreshAllotInfos(DataRow params, PdaHtmlVo vo){
        // Uses a plain infos panel, unlike the appending panels elsewhere. The tower and light
        // lock info is added first, then the allot details from getScanInfoComponent.
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo");
        addTowerAndLightLockInfo(scanInfoComponent,params);
        getScanInfoComponent(params,scanInfoComponent);
        vo.addInfoComponent(scanInfoComponent);
    }


    @Override
    protected void saveByMtrlDefault(DataRow params, DataRow result){
        // Adds nothing to the parent behaviour; saveByMtrl reaches it for unlisted steps.
        super.saveByMtrlDefault(params, result);
    }

    @Override
    protected void getPdaHtmlVoByStepScanSelectOutQty(DataRow params,DataRow result){
        // The number field defaults to getStepScanSelectOutQtyDefaultQty and fires on enter.
        FormComponent formComponent = new FormComponentHandler().build().setScanForm("y")
            .addComponent(new NumberComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput",getOutQtyColumnMsg())).setName("select_out_qty").setDefaultValue(getStepScanSelectOutQtyDefaultQty(params)).setRequire("y").setFocus("y").setTrigger("enter").setAfterToolBtnFn("submitNextStep"));

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_select_out_qty";
        // The last step is scan_lpn, scan_code or one of their _last variants, from
        // getPdaScanStepFirstForDefaultByAllot; next is select_lpn_mp_out_way and return is
        // select_mtrl_table.
        vo.addStep(getPdaScanStepFirstForDefaultByAllot(params),currentStep,"select_lpn_mp_out_way","select_mtrl_table");
        vo.setFormComponent(formComponent);

        //信息组件
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
        getScanInfoComponent(params,scanInfoComponent);
        // The scanned Lpn is shown only when scan_lpn is set.
        if(params.existsAndNotEmpty("scan_lpn")){
            //lpn
            scanInfoComponent.addInfo(messageHelper.getColumn("lpn"),params.getString("scan_lpn"),"lpn");
        }

        // Looks up bs_lpn_stock with the whole params row as input, to show the Lpn quantity.
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);
        //托数量
        scanInfoComponent.addInfo(messageHelper.get("wms.msg.0536"),bsLpnStockRow.getString("lpn_qty"),"lpn_qty");
        vo.addInfoComponent(scanInfoComponent);

        setButtonComponent(vo,params);
        PdaUtils.convertToStepVueJsonObj(result,vo,currentStep,params);
    }

    @Override
    protected InfoComponent getPdaHtmlVoByStepScanTowerCodeEndHistoryInfoComponent(DataRow params){
        // History panel after a tower step: org, allot code and tower_code, with tower_code blank
        // when missing.
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
            .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
            .addInfo(messageHelper.get("column.org_code"),params.getString("org_code"))
            .addInfo(messageHelper.get("column.allot_code"),params.getString("allot_code"))
            .addInfo(messageHelper.get("column.tower_code"),PdaUtils.getStringOrBlank(params,"tower_code"));
        return historyInfoComponent;
    }

    @Override
    protected InfoComponent getPdaHtmlVoByStepScanSmartCenterStoreCodeEndHistoryInfoComponent(DataRow params){
        // Same layout as the tower panel, with smart_center_store_code in place of tower_code.
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
            .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
            .addInfo(messageHelper.get("column.org_code"),params.getString("org_code"))
            .addInfo(messageHelper.get("column.allot_code"),params.getString("allot_code"))
            .addInfo(messageHelper.get("column.wms_smart_center_store_code"),PdaUtils.getStringOrBlank(params,"smart_center_store_code"));
        return historyInfoComponent;
    }

    @Override
    protected InfoComponent getPdaHtmlVoByStepScanInductShelfCodeEndHistoryInfoComponent(DataRow params){
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
            .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
            .addInfo(messageHelper.get("column.org_code"),params.getString("org_code")).addInfo(messageHelper.get("column.allot_code"),params.getString("allot_code"));

        // The induct shelf code is added only when present, unlike the tower and smart center
        // store panels, which always add their code.
        if(params.existsAndNotEmpty("induct_shelf_code")){
            historyInfoComponent.addInfo(messageHelper.get("column.wms_induct_shelf_code"),PdaUtils.getStringOrBlank(params,"induct_shelf_code"));
        }
        return historyInfoComponent;
    }

    protected String getPdaScanStepFirstForDefaultByAllot(DataRow params){
        // Example of the four outcomes: isMgTypeForLpn true with binding gives scan_lpn_last, and
        // without binding gives scan_lpn; false with binding gives scan_code_last, and without
        // binding gives scan_code.
        String defStep = isMgTypeForLpn() ? "scan_lpn" : "scan_code";
        //是否需要显示绑定的储位
        boolean isLast = params.existsAndNotEmpty("bind_storeloc") && "y".equals(params.getString("bind_storeloc")) || params.existsAndNotEmpty("to_storeloc_code");

        // Binding counts when bind_storeloc is y or to_storeloc_code is non-empty, since && binds
        // before ||.
        if(isLast){
            defStep = isMgTypeForLpn() ? "scan_lpn_last" : "scan_code_last";
        }
        return defStep;
    }
    /**
     * 设置按钮控件
     * @param vo
     * @param params
     */
    protected void setButtonComponentAfterByMtrl(PdaHtmlVo vo,DataRow params){
        // Material-flow counterpart of setButtonComponentAfter that also switches on the vo's
        // current step. In the scan_code cases the out-way button depends on a single strategy.
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep){
            case "select_bill":
                //创建一个具有路由跳转功能的按钮
                vo.addButtonComponent(new ButtonComponentHandler().build()
                    .setLabel(this.getSelectBillStepLabelName())
                    .setName("select_bill").setHide("y")
                    .setTrigger("click").setAfterToolBtnFn("skipToStep")
                    .setSkipToStep("select_bill"));
                break;
            case "select_mn_out_way":
                vo.addShowButtonComponent(new String[]{"scan_code"});
                break;
            case "scan_split_out_qty": //分托扫描数量
                vo.addShowButtonComponent(new String[]{"returnButton","lastButton"});
                break;
            case "select_lpn_stock_table":
                //盲发
                vo.addShowButtonComponent(new String[]{"blindButton"});
                break;
            case "scan_code":
            case "scan_code_last":
                vo.addShowButtonComponent(new String[]{"returnButton","skipButton"});
                // Only isUsedCtuShelfByStrategy is consulted here, unlike the six strategies
                // checked in the Lpn flow.
                if(wmsStrategyService.isUsedCtuShelfByStrategy(params, null)){
                    vo.addShowButtonComponent(new String[]{"select_mn_out_way"});
                }

                //是否需要显示绑定的储位
                boolean isForBindStoreloc = params.existsAndNotEmpty("bind_storeloc") && "y".equals(params.getString("bind_storeloc")) || params.existsAndNotEmpty("to_storeloc_code");
                // lastButton follows bind_storeloc y or a non-empty to_storeloc_code, rather than
                // have_last.
                if (isForBindStoreloc) {
                    vo.addShowButtonComponent(new String[]{"lastButton"});
                }
                break;
        }
        // Called for every step, including unlisted ones. The base setButtonComponentAfterForOther
        // is empty, so only a subclass override adds buttons here.
        setButtonComponentAfterForOther(vo,params);
    }

    /**
     * 获取其他的按钮
     * @param vo
     * @param params
     */
    protected void setButtonComponentAfterForOther(PdaHtmlVo vo,DataRow params){

    }
}
