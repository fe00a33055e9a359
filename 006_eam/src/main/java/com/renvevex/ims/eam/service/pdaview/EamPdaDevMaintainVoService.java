/*
 * Runs a step-by-step device maintenance workflow for a handheld (PDA) client. Each request names
 * the step just submitted. excute runs the maintenance-service action tied to that step and
 * renders the following screen as a PdaHtmlVo, which PdaUtils.convertToStepVueJsonObj writes into
 * outResult. The flow goes from a filter form, to a table of maintenance plans, to scanning a
 * device code, to one input screen per maintenance item, then to a closing form for stop times,
 * and ends with a success dialog that leads back to scanning or to the filter form. State between
 * steps travels in inParams, chiefly uk_hd_table (selected plan at row 0), cur_item, ds_item,
 * all_dt_done, all_hd_done and this_uk_hd_table. The three public query methods answer the URLs
 * that these screens load their tables and info panels from.
 */
package com.renvevex.ims.eam.service.pdaview;

import com.renvevex.ims.common.service.eam.devmanage.EamDevMaintainService;
import com.renvevex.ims.common.service.eam.devmanage.EamDevSpotCheckService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.FileComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NumberComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.RadioComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextareaComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds no per-request state of its own; everything a step needs arrives in inParams. The
 * messageHelper, checkHelper and authorityHelper used below are not declared in this class, so
 * they come through BaseService.
 */
public class EamPdaDevMaintainVoService extends BaseService
{
    /**
     * Performs the maintenance actions (scan check, item entry, batch pass, header check and save)
     * and the plan and item queries. excute reads all_dt_done from inParams right after several of
     * these calls, so its routing depends on what those calls leave in inParams.
     */
    @Autowired
    private EamDevMaintainService eamDevMaintainService;
    /**
     * Turns stored codes into display names per column, e.g. the uk_rs, uk_mtd, uk_dev_stat,
     * uk_cyc_type and dmd_type values shown on the screens.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Called in one place only: to stop the IoT connection after a saved header that carries
     * exception-handling data.
     */
    @Autowired
    private EamDevSpotCheckService eamDevSpotCheckService;
    
    /**
     * Returns outResult holding the next screen. When a ClientConfirmException escapes any branch,
     * the reply comes from PdaUtils.convertToConfirmVoDefault instead. A request that matches no
     * branch, such as a default-case step without the input_rvalue prefix and without a recognised
     * next step, returns outResult with no screen written by this method.
     */
    public DataRow excute(DataRow inParams, DataRow outResult)
    {
        // currentStep is the screen that was submitted and nextStep the step the client asked for.
        // The show_uk_dt and batch_pass checks below look at nextStep, so those toolbar requests
        // are served whatever step they come from.
        String currentStep = PdaUtils.getCurrentStep(inParams);
        String nextStep = PdaUtils.getNextStep(inParams);

        try
        {
            // A null currentStep would make this string switch throw NullPointerException, so
            // every request must carry a step name.
            switch (currentStep)
            {
                // The first request renders the filter form, whose step model names
                // select_uk_cyc_type, so submitting that form lands in the next case.
                case "start":
                {
                    getPdaHtmlVoByStartStep(inParams, outResult);
                    break;
                }
                case "select_uk_cyc_type":
                {
                    // Submitting the filter form first runs checkHelper's ims_org check on the
                    // submitted params. Only then are the matching plans queried and listed.
                    checkHelper.checkData("ims_org", inParams, 9L);
                    getPdaHtmlVoBySelectUkDetail(inParams, outResult);
                    break;
                }
                case "select_uk_detail":
                {
                    // The chosen plan is handed to the service before the scan screen is built.
                    // The later steps read the selected plan from uk_hd_table row 0.
                    eamDevMaintainService.setSelectUkRowParams(inParams);
                    getPdaHtmlVoByStepScanCode(inParams, outResult);
                    break;
                }
                case "scan_code":
                {
                    // Opening the item details from the scan screen skips the scan check, so no
                    // device code is needed just to view them.
                    if ("show_uk_dt".equals(nextStep))
                    {
                        getPdaHtmlVoByStepShowUkDt(inParams, outResult);
                    }
                    else
                    {
                        //检查刷入设备是否可以维保
                        eamDevMaintainService.checkScanCode(inParams);
                        
                        //保养项目全部完成
                        if (inParams.existsAndNotEmpty("all_dt_done")
                                && "y".equals(inParams.getString("all_dt_done")))
                        {   //维保结束，输入保养设备表头信息
                            // Reached only when all_dt_done equals exactly y after the scan check.
                            // The match is case-sensitive, so a value of Y or n, or a missing key,
                            // falls through to the item input screen instead.
                            getPdaHtmlVoByStepInputExpendTime(inParams, outResult);
                        }
                        else
                        {   //需要继续维保，输入项目明细
                            // The item screen reads cur_item, ds_item and uk_hd_table from
                            // inParams, so all three must be present once the scan check has
                            // passed.
                            getPdaHtmlVoByStepInputRvalue(inParams, outResult);
                        }
                    }
                    break;
                }
                case "input_expend_time":
                {
                    // The closing form also shows the show_uk_dt button, so the same detail-view
                    // escape is handled before any save is attempted.
                    if ("show_uk_dt".equals(nextStep))
                    {
                        getPdaHtmlVoByStepShowUkDt(inParams, outResult);
                    }
                    else
                    {
                        //检查保养设备保存前检查数据
                        DataRow checkResult = eamDevMaintainService.checkBeforeSaveUkHd(inParams);
                        
                        //保存保养设备表头表体信息
                        eamDevMaintainService.saveUkHd(inParams, checkResult);
                        
                        //存在异常处理信息时，停用物联网连接
                        if (inParams.existsAndNotEmpty("bs_exce_handle_row"))
                        {
                            // The IoT stop runs only for a non-empty bs_exce_handle_row, and only
                            // after checkBeforeSaveUkHd and saveUkHd have returned. If either of
                            // those throws, the stop is never requested. The check result is
                            // passed into saveUkHd, so the check must stay ahead of the save.
                            DataRow param = inParams.getObject(
                                    "bs_exce_handle_row", DataRow.class);
                            eamDevSpotCheckService.invokeStopIotByExceHandle(param);
                        }
                        
                        // The end screen reads all_hd_done, this_uk_hd_table, uk_rs, repair_type
                        // and the summary fields from inParams as they stand after the save.
                        getPdaHtmlVoByStepEnd(inParams, outResult);
                    }
                    break;
                }
                // Item steps arrive here, named input_rvalue followed by the item's deal_seq (e.g.
                // input_rvalue3). Toolbar requests from steps not handled by the named cases also
                // arrive here.
                default:
                {
                    if ("show_uk_dt".equals(nextStep))
                    {
                        getPdaHtmlVoByStepShowUkDt(inParams, outResult);
                    }
                    else if ("batch_pass".equals(nextStep))
                    {   //批量处理：未完成项目批量通过
                        // After the batch call, the same all_dt_done rule as on the scan step
                        // chooses between the closing form and the screen for the next open item.
                        eamDevMaintainService.doBatchPass(inParams);
                        
                        //刷新DataTable后，判断是否为最后一项
                        if (inParams.existsAndNotEmpty("all_dt_done")
                                && "y".equals(inParams.getString("all_dt_done")))
                        {   //维保结束，输入保养设备表头信息
                            getPdaHtmlVoByStepInputExpendTime(inParams, outResult);
                        }
                        else
                        {   //需要继续维保，输入项目明细
                            getPdaHtmlVoByStepInputRvalue(inParams, outResult);
                        }
                        
                        // This reads the PdaHtmlVo from outResult under pda_html_vo, so it has to
                        // run after the screen has been written into outResult by one of the two
                        // builders above.
                        addTipAfterBatchPass(inParams, outResult);
                    }
                    else if (currentStep.startsWith("input_rvalue"))
                    {
                        //开始维保设备并录入保养明细
                        eamDevMaintainService.startAndExcuteMaintain(inParams);
                        
                        //刷新DataTable后，判断是否为最后一项
                        if (inParams.existsAndNotEmpty("all_dt_done")
                                && "y".equals(inParams.getString("all_dt_done")))
                        {   //维保结束，输入保养设备表头信息
                            getPdaHtmlVoByStepInputExpendTime(inParams, outResult);
                        }
                        else
                        {   //需要继续维保，输入项目明细
                            getPdaHtmlVoByStepInputRvalue(inParams, outResult);
                        }
                    }
                }
            }
            return outResult;
        }
        catch (ClientConfirmException e)
        {
            // A ClientConfirmException from any service call becomes a confirmation reply built
            // from the same inParams and outResult. Other exceptions are not caught here and reach
            // the caller.
            return PdaUtils.convertToConfirmVoDefault(e, inParams, outResult);
        }
    }
    
    /**
     * 批量处理完成后，在成功提示框添加消息
     * @param inParams
     * @param outResult
     */
    private void addTipAfterBatchPass(DataRow inParams, DataRow outResult)
    {
        // Changes the screen object already stored in outResult in place. No new conversion is run
        // afterwards, and inParams is not read.
        PdaHtmlVo htmlVo = outResult.getObject(
                "pda_html_vo", PdaHtmlVo.class);
        
        String dialogTip = messageHelper.get("common.ui.pda.operatesuccess");
        DialogComponent dialog = new DialogComponentHandler().build()
                .setMessage(dialogTip);
        
        // A plain dialog with the generic success message is set on the screen, replacing any
        // dialog it already had.
        htmlVo.setDialogComponent(dialog);
    }

    /**
     * 结束时，信息展示并提示
     * @param inParams
     * @param outResult
     */
    private void getPdaHtmlVoByStepEnd(DataRow inParams, DataRow outResult)
    {
        // The summary takes uk_cyc_type from curuk_uk_cyc_type, which the closing form fills with
        // an already mapped display name. dmd_type and uk_rs are stored codes and are mapped to
        // names here.
        PdaHtmlVo htmlVo = new PdaHtmlVo();
        
        //历史信息展示
        InfoComponent historyInfo = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), inParams.getString("org_code"))
                .addInfo(messageHelper.get("column.uk_code"), inParams.getString("uk_code"))
                .addInfo(messageHelper.get("column.uk_cyc_type"), inParams.getString("curuk_uk_cyc_type"), "uk_cyc_type")
                .addInfo(messageHelper.get("column.dev_code"), inParams.getString("dev_code"), "dev_code")
                .addInfo(messageHelper.get("column.dmd_code"), inParams.getString("dmd_code"), "dmd_code")
                .addInfo(messageHelper.get("column.dmd_name"), inParams.getString("dmd_name"), "dmd_name")
                .addInfo(messageHelper.get("column.dmd_type"), columnMapHelper.getColumnValueName(
                        "dmd_type", inParams.getInt("dmd_type")), "dmd_type")
                .addInfo(messageHelper.get("column.uk_rs"), columnMapHelper.getColumnValueName(
                        "uk_rs", inParams.getInt("uk_rs")), "uk_rs")
                ;
        //保养结果为2且有维修类型时，按维修类型显示对应单号
        if (inParams.getInt("uk_rs") == 2 && inParams.existsAndNotEmpty("repair_type"))
        {
            // Applies only when uk_rs is 2 and repair_type is given. repair_type 1 adds
            // eam_mn_code under the message eam.msg.0420. Any other value, e.g. 2, adds rp_code
            // under eam.msg.0421. With uk_rs 1 neither line is added.
            int repairType = inParams.getInt("repair_type");
            if (repairType == 1)
            {
                historyInfo.addInfo(messageHelper.get("eam.msg.0420"), inParams.getString("eam_mn_code"));
            }
            else
            {
                historyInfo.addInfo(messageHelper.get("eam.msg.0421"), inParams.getString("rp_code"));
            }
        }
        htmlVo.addInfoComponent(historyInfo);
        
        //设置步骤信息
        String lastStep = "input_rvalue";
        // This reply reports input_expend_time as its current step, with select_uk_detail passed
        // last as the return step. setInitButton is not called here, so no show-button list is
        // attached to this reply.
        String currentStep = "input_expend_time";
        String nextStep = "select_uk_detail";
        htmlVo.addStep(lastStep, currentStep, currentStep, nextStep);
        
        //保养表头未全部完成时，才需要更新缓存
        boolean notAllHdDone = inParams.notExistsOrIsEmpty("all_hd_done") || "n".equals(inParams.getString("all_hd_done")); 
        if (notAllHdDone)
        {
            setUpdateCacheComponent(inParams, htmlVo);
        }
        
        // The dialog built here decides whether the client goes back to scan_code for another
        // device or to the filter form.
        setSuccessDialogComponent(inParams, htmlVo);
        PdaUtils.convertToStepVueJsonObj(outResult, htmlVo, currentStep, inParams);
        
    }
    
    /**
     * 添加设置更新缓存组件
     * @param inParams
     * @param htmlVo
     */
    private void setUpdateCacheComponent(DataRow inParams, PdaHtmlVo htmlVo)
    {
        // Row 0 of the current uk_hd_table is the row to be replaced in the client's cache. It is
        // read before the empty check, so uk_hd_table needs at least one row even when no update
        // follows.
        String selectTableName = "uk_hd_table";
        DataTable selectTable = inParams.getObject(
                selectTableName, DataTable.class);
        DataRow selectRow =  selectTable.get(0);
        
        //更新表格数据
        DataTable newUkHdTable = inParams.getObject(
                "this_uk_hd_table", DataTable.class);
        // An empty fresh query leaves the cache, the update flag and uk_hd_table untouched.
        if (newUkHdTable.isEmpty())
        {
            return;
        }
        
        // Cached and fresh rows are matched on org_code together with uk_code, so a plan counts as
        // the same only when both values agree.
        String[] compareColumns = {"org_code", "uk_code"};
        PdaUtils.setUpdateCacheComponent(inParams, selectTableName, true, selectRow, compareColumns, newUkHdTable, htmlVo);
        
        //标记更新表格
        htmlVo.getCacheComponent().setUpdateTable("y");
        // After this, later reads of uk_hd_table within the same request see the fresh query, and
        // row 0 is its first row.
        inParams.setObject(selectTableName, newUkHdTable);
    }
    
    private void setSuccessDialogComponent(DataRow inParams, PdaHtmlVo htmlVo)
    {
        // The default route after the dialog is scan_code. When all_hd_done is exactly y, the
        // message becomes all_done_msg and the route becomes the filter form instead.
        String nextStep = "scan_code";
        //提示保养成功
        String dialogTip = messageHelper.get("common.ui.pda.operatesuccess");
        
        //所有保养项目已完成，提示维护人所有项目已完成
        if (inParams.existsAndNotEmpty("all_hd_done") 
                && "y".equals(inParams.getString("all_hd_done")) )
        {
            dialogTip = inParams.getString("all_done_msg");
            nextStep = "select_uk_cyc_type";
        }
        
        //提示信息框关闭后的回调参数
        Params tempData = new Params();
        // A missing or empty gen_msg is sent as an empty string, so the callback data always
        // contains the key.
        String genMsg = inParams.existsAndNotEmpty("gen_msg") ? inParams.getString("gen_msg") : "";
        tempData.setString("gen_msg", genMsg);
        DataTable thisUkHdTable = inParams.getObject(
                "this_uk_hd_table", DataTable.class);
        // this_uk_hd_table also travels in tempData to the show_gen_bill_tip callback.
        tempData.setObject("this_uk_hd_table", thisUkHdTable);
        
        //对话框，默认返回到扫码步骤
        DialogComponent dialog = new ScanTipComponentHandler().build()
                .setTag("scanTip")
                .setMessage(dialogTip)
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(nextStep)
                .setTempData(tempData)
                .setAfterDialogFn("show_gen_bill_tip")
                .setCloseTime(2000);
        htmlVo.setDialogComponent(dialog);
    }

    /**
     * 维保结束输入维护时间表单
     * @param inParams
     * @param outResult
     */
    private void getPdaHtmlVoByStepInputExpendTime(DataRow inParams, DataRow outResult)
    {
        // Needs a non-empty uk_hd_table. Row 0 supplies uk_cyc_type, while uk_code, dev_code and
        // uk_rs for the spans come from inParams.
        DataTable selTable = inParams.getObject(
                "uk_hd_table", DataTable.class);
        DataRow selRow = selTable.get(0);
        
        //输入界面，表单
        FormComponent inputForm = new FormComponentHandler().build()
            .setLabel("")
            .setName("inputExpendTimeForm");
        
        // The four spans echo the plan and its result. uk_rs is given the numeric value type, and
        // its display name is the shown default.
        inputForm.addComponent(new SpanComponentHandler().build()
                .setLabel(messageHelper.get("column.uk_code"))
                .setName("uk_code")
                .setRequire("n")
                .setDefaultValue(inParams.getString("uk_code")))
                
                .addComponent(new SpanComponentHandler().build()
                        .setLabel(messageHelper.get("column.uk_cyc_type"))
                        .setName("curuk_uk_cyc_type")
                        .setRequire("n")
                        .setDefaultValue(columnMapHelper.getColumnValueName("uk_cyc_type", selRow.getInt("uk_cyc_type"))))
                        
                .addComponent(new SpanComponentHandler().build()
                        .setLabel(messageHelper.get("column.dev_code"))
                        .setName("dev_code")
                        .setRequire("n")
                        .setDefaultValue(inParams.getString("dev_code")))
                        
                .addComponent(new SpanComponentHandler().build()
                        .setLabel(messageHelper.get("column.uk_rs"))
                        .setName("uk_rs")
                        .setRequire("n")
                        .setValueType("n")
                        .setDefaultValue(columnMapHelper.getColumnValueName("uk_rs", inParams.getInt("uk_rs"))))
                        ;
        
        // Both stop times are required and start at 0. is_sick offers n and y, and the n option
        // carries the extra y argument.
        inputForm.addComponent(new NumberComponentHandler().build()
                .setLabel(messageHelper.get("column.stop_ts"))
                .setName("stop_ts")
                .setRequire("y")
                .setDefaultValue(0))
                
                .addComponent(new NumberComponentHandler().build()
                        .setLabel(messageHelper.get("column.stop_pts"))
                        .setName("stop_pts")
                        .setRequire("y")
                        .setDefaultValue(0))
                        
                .addComponent(new ComboxComponentHandler().build()
                        .setLabel(messageHelper.get("column.is_sick"))
                        .setName("is_sick")
                        .setRequire("y")
                        .addParams("n",messageHelper.get("common.ui.false"), "y")
                        .addParams("y",messageHelper.get("common.ui.true")));
        
        // repair_type is built hidden and unhidden whenever uk_rs is not 1, e.g. uk_rs 2 shows it.
        // The end screen uses its value only when uk_rs is exactly 2.
        @SuppressWarnings("rawtypes")
        CheckBoxComponent repairTypeComp = new ComboxComponentHandler().build()
                .setLabel(messageHelper.get("eam.msg.0108"))
                .setName("repair_type")
                .setRequire("n")
                .setValueType("n")
                .addParams(Integer.valueOf(2), messageHelper.get("eam.msg.0122"))
                .addParams(Integer.valueOf(1), messageHelper.get("eam.msg.0121"))
                .setHide("y")
                ;
        //保养结果不为1时，显示维修类型
        if (inParams.getInt("uk_rs") != 1)
        {
            repairTypeComp.setHide("n");
        }
        inputForm.addComponent(repairTypeComp);
        
        //追加信息展示
        InfoComponent scanInfo = appendInfoComponentAfterOfInputExpendTime(inParams);
        
        //输出信息，根据配置展示
        PdaHtmlVo htmlVo = new PdaHtmlVo();
        
        String nextStep = "input_expend_time";
        String returnStep = "select_uk_detail"; //返回上一步骤
        // The return step select_uk_detail sends the back button to the plan table rather than to
        // the last item screen.
        htmlVo.addStep(PdaUtils.getCurrentStep(inParams), nextStep, nextStep, returnStep);
        
        htmlVo.setFormComponent(inputForm);
        htmlVo.addInfoComponent(scanInfo);
        // The current step input_expend_time gives the closing form the return, last, ok,
        // show_uk_dt and scan_code buttons.
        this.setInitButton(htmlVo, inParams);
        
        PdaUtils.convertToStepVueJsonObj(outResult, htmlVo, nextStep, inParams);
        
    }

    /**
     * When a current item exists, the info panel reuses the item layout. The input_extime_info
     * flag set here makes that builder hide the progress line, and that builder removes the flag
     * again so later item screens still show progress.
     */
    private InfoComponent appendInfoComponentAfterOfInputExpendTime(DataRow inParams)
    {
        //存在当前保养项目时，沿用项目明细的信息展示，并隐藏进度信息
        InfoComponent scanInfo = null;
        if (inParams.existsAndNotEmpty("cur_item"))
        {
            inParams.setString("input_extime_info", "y");
            scanInfo = appendInfoComponentAfterOfInputRvalue(inParams);
        }
        else
        {
            // Without cur_item, only the plan fields from uk_hd_table row 0 are shown.
            DataTable selTable = inParams.getObject(
                    "uk_hd_table", DataTable.class);
            DataRow selRow = selTable.get(0);
            //补充保养设备信息
            scanInfo = new AppendInfosComponentHandler().build();
            scanInfo.setLabel("")
                    .setName("scanInfo")
                    .appendScanInfo(messageHelper.get("column.uk_code"), selRow.getString("uk_code"), "uk_code")
                    .appendScanInfo(messageHelper.get("column.uk_cyc_type"), columnMapHelper.getColumnValueName(
                            "uk_cyc_type", selRow.getInt("uk_cyc_type")), "uk_cyc_type" )
                    .appendScanInfo(messageHelper.get("column.dev_code"), selRow.getString("dev_code"), "dev_code")
                    .appendScanInfo(messageHelper.get("column.dmd_code"), selRow.getString("dmd_code"), "dmd_code")
                    .appendScanInfo(messageHelper.get("column.dmd_name"), selRow.getString("dmd_name"), "dmd_name")
                    .appendScanInfo(messageHelper.get("column.dmd_type"), columnMapHelper.getColumnValueName(
                            "dmd_type", selRow.getInt("dmd_type")), "dmd_type" )
                    ;
        }
        
        return scanInfo;
        
    }

    /**
     * 输入明细
     * @param inParams
     * @param outResult
     */
    private void getPdaHtmlVoByStepInputRvalue(DataRow inParams, DataRow outResult)
    {
        // cur_item must be present in inParams. Its deal_seq gives this screen's step name and the
        // next step's name.
        DataRow curItem = inParams.getObject(
                "cur_item", DataRow.class);
        int dealSeq = curItem.getInt("deal_seq"); //当前正在录入的seq
        DataTable dsItem = inParams.getObject(
                "ds_item", DataTable.class);//全部需要保养的明细
        
        //输入界面，表单
        FormComponent inputForm = new FormComponentHandler().build()
            .setLabel("")
            .setName("inputRvalueForm");
        
        // Read-only text showing pj_name on the first line, then the display name of uk_mtd and
        // uk_std separated by two tabs, each after its label and the colon message.
        inputForm.addComponent(new TextareaComponentHandler().build()
                .setLabel(messageHelper.get("eam.msg.0422"))
                .setName("uk_dt_info")
                .setDefaultValue(messageHelper.get("column.pj_name") + messageHelper.get("common.colon")
                        + curItem.getString("pj_name") + "\n"
                        + messageHelper.get("column.uk_mtd") + messageHelper.get("common.colon")
                        + columnMapHelper.getColumnValueName("uk_mtd", curItem.getInt("uk_mtd")) + "\t\t"
                        + messageHelper.get("column.uk_std") + messageHelper.get("common.colon")
                        + curItem.getString("uk_std"))
                .setRequire("n")
                .setReadonly("y")
                );
        
        //保养方法为2时，测量值必须录入
        InputComponent rvalueComp = new TextBoxComponentHandler().build() 
            .setLabel(messageHelper.get("column.rvalue"))
            .setName("rvalue")
            .setRequire("n");
        // uk_mtd 2 makes rvalue required. Any other method, e.g. 1, leaves it optional.
        if (curItem.getInt("uk_mtd") == 2)
        {
            rvalueComp.setRequire("y");
        }
        inputForm.addComponent(rvalueComp);
        
        // The status radio offers values 0 to 3, labelled through columnMapHelper, and option 0
        // carries the extra y argument.
        inputForm.addComponent(new RadioComponentHandler().build()
                .setLabel(messageHelper.get("column.uk_dev_stat"))
                .setName("uk_dev_stat")
                .setRequire("y")
                .setValueType("n")
                .addParams(Integer.valueOf(0), columnMapHelper.getColumnValueName("uk_dev_stat", 0),"y")
                .addParams(Integer.valueOf(1), columnMapHelper.getColumnValueName("uk_dev_stat", 1))
                .addParams(Integer.valueOf(2), columnMapHelper.getColumnValueName("uk_dev_stat", 2))
                .addParams(Integer.valueOf(3), columnMapHelper.getColumnValueName("uk_dev_stat", 3))
                )
                
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.uk_ng_ctt"))
                        .setName("uk_ng_ctt")
                        .setRequire("n"))
                        
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.uk_ng_mtd"))
                        .setName("uk_ng_mtd")
                        .setRequire("n"))
                        
                .addComponent(new NumberComponentHandler().build()
                        .setLabel(messageHelper.get("column.uk_dpart"))
                        .setName("uk_dpart")
                        .setRequire("y")
                        .setDefaultValue(0))
                        ;
        
        // Attachments are optional and are submitted under ims_atts.
        inputForm.addComponent(new FileComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.atts"))
                .setName("ims_atts")
                .setRequire("n")
        );
        
        //追加信息，根据配置展示
        InfoComponent scanInfo = appendInfoComponentAfterOfInputRvalue(inParams);
        
        //输出信息，根据配置展示
        PdaHtmlVo htmlVo = new PdaHtmlVo();
        
        // Step names embed deal_seq. For deal_seq 3 this screen is input_rvalue3 and reports
        // input_rvalue4 as next, and excute routes both through its startsWith check. Back goes to
        // select_uk_detail.
        String currentStep = "input_rvalue" + dealSeq;
        String returnStep = "select_uk_detail"; //返回上一步骤
        String nextStep = "input_rvalue" + (dealSeq + 1);
        htmlVo.addStep(PdaUtils.getCurrentStep(inParams), currentStep, nextStep, returnStep);
        
        htmlVo.setFormComponent(inputForm);
        htmlVo.addInfoComponent(scanInfo);
        // input_rvalueN matches no named case in setInitButton, so the default set, including
        // batch_pass, is shown.
        this.setInitButton(htmlVo, inParams);
        
        PdaUtils.convertToStepVueJsonObj(outResult, htmlVo, currentStep, inParams);
    }
    
    /**
     * Builds the item info panel: the plan fields from uk_hd_table row 0, then the current item's
     * code, name, method display name, standard and a progress line. It needs cur_item, ds_item
     * and a non-empty uk_hd_table.
     */
    private InfoComponent appendInfoComponentAfterOfInputRvalue(DataRow inParams)
    {
        DataRow curItem = inParams.getObject(
                "cur_item", DataRow.class);
        int dealSeq = curItem.getInt("deal_seq"); //当前正在录入的seq
        DataTable dsItem = inParams.getObject(
                "ds_item", DataTable.class);//全部保养明细
        DataTable selTable = inParams.getObject(
                "uk_hd_table", DataTable.class);
        DataRow selRow = selTable.get(0);
        
        //补充保养设备信息
        InfoComponent scanInfo = new AppendInfosComponentHandler().build(); 
            scanInfo.setLabel("")
                    .setName("scanInfo")
                    .appendScanInfo(messageHelper.get("column.uk_code"), selRow.getString("uk_code"), "uk_code")
                    .appendScanInfo(messageHelper.get("column.uk_cyc_type"), columnMapHelper.getColumnValueName(
                            "uk_cyc_type", selRow.getInt("uk_cyc_type")), "uk_cyc_type" )
                    .appendScanInfo(messageHelper.get("column.dev_code"), selRow.getString("dev_code"), "dev_code")
                    .appendScanInfo(messageHelper.get("column.dmd_code"), selRow.getString("dmd_code"), "dmd_code")
                    .appendScanInfo(messageHelper.get("column.dmd_name"), selRow.getString("dmd_name"), "dmd_name")
                    .appendScanInfo(messageHelper.get("column.dmd_type"), columnMapHelper.getColumnValueName(
                            "dmd_type", selRow.getInt("dmd_type")), "dmd_type" )
                    
            //当前需要保养的项目
            .appendScanInfo(messageHelper.get("column.pj_code"), curItem.getString("pj_code"), "pj_code")
            .appendScanInfo(messageHelper.get("column.pj_name"), curItem.getObject("pj_name"), "pj_name");
            
            scanInfo.appendScanInfo(messageHelper.get("column.uk_mtd"), columnMapHelper.getColumnValueName(
                    "uk_mtd", curItem.getInt("uk_mtd")), "uk_mtd");
            scanInfo.appendScanInfo(messageHelper.get("column.uk_std"), curItem.getObject("uk_std"), "uk_std");
                    //保养进度
            if (inParams.existsAndNotEmpty("input_extime_info") && "y".equals(inParams.getString("input_extime_info")))
            {
                // Progress is deal_seq over the size of ds_item, e.g. 3/8 for the third of eight
                // items. On the closing form the line is added but marked hidden, and the one-shot
                // flag is cleared.
                scanInfo.appendScanInfo(messageHelper.get("eam.msg.0432"), dealSeq + "/" + dsItem.size(), "row_of_tatol").setLastInfoHide("y");
                inParams.remove("input_extime_info");
            }
            else
            {
                scanInfo.appendScanInfo(messageHelper.get("eam.msg.0432"), dealSeq + "/" + dsItem.size(), "row_of_tatol");
            }
            
        return scanInfo;
    }

    private void getPdaHtmlVoByStepShowUkDt(DataRow inParams, DataRow outResult)
    {
        //明细表格
        TableComponent ukDtTableComp = new TableComponentHandler().build();
        // The table is bound to uk_dt_table, and its rows come from queryEamUkDt through the URL
        // set below.
        ukDtTableComp.setBaseData("table", null, "uk_dt_table");
        
        //表格列头，不需要默认隐藏
        {
            ukDtTableComp.addColModel("seq", "n", null, null);
            ukDtTableComp.addColModel("pj_code", "n", null, null);
            ukDtTableComp.addColModel("pj_name", "n", null, null);
            ukDtTableComp.addColModel("uk_mtd", "n", null, null);
            ukDtTableComp.addColModel("uk_std", "n", null, null);
            ukDtTableComp.addColModel("rvalue", "n", null, null);
            ukDtTableComp.addColModel("pj_type", "n", null, null);
            ukDtTableComp.addColModel("uk_dev_stat", "n", null, null);
            ukDtTableComp.addColModel("uk_ng_ctt", "n", null, null);
            ukDtTableComp.addColModel("uk_ng_mtd", "n", null, null);
            ukDtTableComp.addColModel("uk_dpart", "n", null, null);
            ukDtTableComp.addColModel("remark", "n", null, null);
        }
        ukDtTableComp.setUrl("/eam/eamDevManage/devMaintain/queryEamUkDt");
        
        PdaHtmlVo htmlVo = new PdaHtmlVo();
        
        String currentStep = "show_uk_dt";
        // The caller's step is passed as both the last and the return step, so the back button
        // returns to whichever screen opened the details.
        htmlVo.addStep(PdaUtils.getCurrentStep(inParams), currentStep, currentStep, 
                PdaUtils.getCurrentStep(inParams));
        
        htmlVo.addTableComponent(ukDtTableComp);
        this.setInitButton(htmlVo, inParams);
        
        PdaUtils.convertToStepVueJsonObj(outResult, htmlVo, currentStep, inParams);
    }

    private void getPdaHtmlVoByStepScanCode(DataRow inParams, DataRow outResult)
    {
        // The scan form submits on Enter through submitNextStep. The device code is required and
        // gets focus, so a scanner's Enter moves straight to the scan check.
        FormComponent scanForm = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
                                new Object[]{messageHelper.get("column.dev_code")}))
                        .setName("dev_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep")
                        );
        
        // The plan info under the scan box is loaded from showSelEamUkHdInfo rather than built
        // here.
        InfoComponent scanInfo = setInfoComponentAfterSelDetail(inParams);
        
        //输出信息，根据配置展示
        PdaHtmlVo htmlVo = new PdaHtmlVo();
        
        String currentStep = "scan_code";
        String returnStep = "select_uk_detail";
        htmlVo.addStep(PdaUtils.getCurrentStep(inParams), currentStep, currentStep, returnStep);
        htmlVo.setFormComponent(scanForm);
        htmlVo.addInfoComponent(scanInfo);
        
        this.setInitButton(htmlVo, inParams);
        
        PdaUtils.convertToStepVueJsonObj(outResult, htmlVo, currentStep, inParams);
        
    }
    
    private InfoComponent setInfoComponentAfterSelDetail(DataRow inParams)
    {
        //信息由地址查询后展示
        InfoComponent scanInfo = new InfosComponentHandler().build();
           scanInfo.setLabel("").setName("scanInfo");
           // The panel is filled by that URL using the uk_hd_table the client sends, so it shows
           // whatever row 0 the client holds.
           scanInfo.setUrl("eam/eamDevManage/devMaintain/showSelEamUkHdInfo");
        
        return scanInfo;
    }

    /**
     * 选择保养信息
     * @param inParams
     * @param outResult
     */
    private void getPdaHtmlVoBySelectUkDetail(DataRow inParams, DataRow outResult)
    {
        TableComponent tableComp = new TableComponentHandler().build();
        tableComp.setBaseData("table", null, "uk_hd_table");
        
        //表格列头，不需要默认隐藏
        {
            tableComp.addColModel("uk_code", "n", null, null);
            tableComp.addColModel("uk_cyc_type", "n", null, null);
            tableComp.addColModel("dev_code", "n", null, null);
            tableComp.addColModel("dev_name", "n", null, null);
            tableComp.addColModel("dmd_code", "n", null, null);
            tableComp.addColModel("dmd_name", "n", null, null);
            tableComp.addColModel("dmd_type", "n", null, null);
            tableComp.addColModel("uk_pbdate", "n", null, null);
            tableComp.addColModel("uk_pedate", "n", null, null);
            tableComp.addColModel("rk_pbdate", "n", null, null);
            tableComp.addColModel("uk_user", "n", null, null);
            tableComp.addColModel("pir", "n", null, null);
            tableComp.addColModel("pre_day", "n", null, null);
            tableComp.addColModel("uk_stat", "n", null, null);
            tableComp.addColModel("plan_type", "n", null, null);
            tableComp.addColModel("org_code", "n", null, null);
            tableComp.addColModel("org_name", "n", null, null);
            tableComp.addColModel("remark", "n", null, null);
        }
        tableComp.setUrl("/eam/eamDevManage/devMaintain/queryEamUkHd");
        // The table pages its rows through queryEamUkHd with setNullTableNotToNext set to y.
        tableComp.setNullTableNotToNext("y");
        
        // 缓存此次查询到的表头信息，用于更新缓存
        DataTable ukHdTable = eamDevMaintainService.queryEamUkHdByPage(inParams)
                .getObject("uk_hd_table", DataTable.class);
        // The same query is run here on inParams, and its table is kept as this_uk_hd_table. The
        // end step later matches it against the selected row to refresh the client's cached plan
        // table.
        inParams.setObject("this_uk_hd_table", ukHdTable);
        
        PdaHtmlVo htmlVo = new PdaHtmlVo();
        
        String currentStep = "select_uk_detail";
        String nextStep = "select_uk_cyc_type"; //返回上一步骤
        // Back from the plan table returns to the filter form.
        htmlVo.addStep(PdaUtils.getCurrentStep(inParams), currentStep, currentStep, nextStep);
        
        htmlVo.addTableComponent(tableComp);
        this.setInitButton(htmlVo, inParams);
        
        PdaUtils.convertToStepVueJsonObj(outResult, htmlVo, currentStep, inParams);
        
    }

    /**
     * 选择保养维度
     * @param inParams
     * @param outResult
     */
    private void getPdaHtmlVoByStartStep(DataRow inParams, DataRow outResult)
    {
        FormComponent formComp = new FormComponentHandler().build().setLabel("")
                .setName("pdaform")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org")
                        .setRequire("y"))
                .addComponent(new ComboxComponentHandler().build()
                        .setValueType("n")
                        .setLabel(messageHelper.get("column.uk_cyc_type"))
                        .setName("uk_cyc_type")
                        .setRequire("n")
                        .addParams(Integer.valueOf(1),messageHelper.get("uk_cyc_type.1"))
                        .addParams(Integer.valueOf(2),messageHelper.get("uk_cyc_type.2"))
                        .addParams(Integer.valueOf(3),messageHelper.get("uk_cyc_type.3"))
                        .addParams(Integer.valueOf(4),messageHelper.get("uk_cyc_type.4"))
                        .addParams(Integer.valueOf(5),messageHelper.get("uk_cyc_type.5"))
                        .addParams(Integer.valueOf(6),messageHelper.get("uk_cyc_type.6"))
                        .addParams(Integer.valueOf(7),messageHelper.get("uk_cyc_type.7"))
                        )
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.pt_code"))
                        .setName("pt_code")
                        .setSelectorCode("bs_pt")
                        .setRequire("n"))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.pl_code"))
                        .setName("pl_code")
                        .setSelectorCode("bs_pl")
                        .setRequire("n"));
        
        PdaHtmlVo htmlVo = new PdaHtmlVo();
        String currentStep = "select_uk_cyc_type";
        String nextStep = "select_uk_detail";
        // The filter form lists select_uk_cyc_type as both its own step and its return step, with
        // select_uk_detail as next.
        htmlVo.addStep(currentStep, currentStep, nextStep, currentStep);
        htmlVo.setFormComponent(formComp);
        this.setInitButton(htmlVo, inParams);
        
        PdaUtils.convertToStepVueJsonObj(outResult, htmlVo, currentStep, inParams);
    }

    /**
     * 设置步骤切换按钮
     * @param htmlVo
     * @param inParams
     */
    private void setInitButton(PdaHtmlVo htmlVo, DataRow inParams)
    {
        //设置工具栏按钮组件
        String currentStep = htmlVo.getStepModel().getCurrentStep();
        // Only the select_uk_cyc_type case builds button components. The other cases pass names of
        // those buttons to addShowButtonComponent, so any name listed there needs a matching
        // button in the first case. For example, the scan step shows returnButton and show_uk_dt.
        switch (currentStep)
        {
            case "select_uk_cyc_type":
            {
                htmlVo.addButtonComponent(new ButtonComponentHandler().build().
                        setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"))
                .addButtonComponent(new ButtonComponentHandler().build().
                        setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build().
                        setLabel(messageHelper.get("common.ui.pda.refresh")).setName("refreshButton").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build().
                        setLabel(messageHelper.get("eam.msg.0412")).setName("select_uk_cyc_type").setHide("y")
                        .setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("select_uk_cyc_type"))
                        
                //扫码
                .addButtonComponent(new ButtonComponentHandler().build().
                        setLabel(messageHelper.get("eam.msg.0413")).setName("scan_code").setHide("y")
                        .setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("scan_code"))
                .addButtonComponent(new ButtonComponentHandler().build().
                        setLabel(messageHelper.get("eam.msg.0414")).setName("show_uk_dt").setHide("y")
                        .setTrigger("click").setAfterToolBtnFn("submitNextStep").setSkipToStep("show_uk_dt"))
                .addButtonComponent(new ButtonComponentHandler().build().
                        setLabel(messageHelper.get("common.ui.button.ok")).setName("okButton").setTrigger("click")
                        .setAfterToolBtnFn("submitNextStep").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build().
                        setLabel(messageHelper.get("common.ui.pda.return")).setName("returnButton").setHide("y")
                        .setTrigger("click").setAfterToolBtnFn("skipToStep"))
                
                .addButtonComponent(new ButtonComponentHandler().build().
                        setLabel(messageHelper.get("eam.msg.0433")).setName("batch_pass").setHide("y"))
                        ;
                break;
            }
            case "select_uk_detail":
            {
                htmlVo.addShowButtonComponent(new String[]{"nextButton", "select_uk_cyc_type", "refreshButton"});
                break;
            }
            case "scan_code":
            {
                htmlVo.addShowButtonComponent(new String[]{"returnButton", "show_uk_dt"});
                break;
            }
            case "show_uk_dt":
            {
                htmlVo.addShowButtonComponent(new String[]{"returnButton"});
                break;
            }
            case "input_expend_time":
            {
                htmlVo.addShowButtonComponent(new String[]{"returnButton","lastButton","okButton","show_uk_dt", "scan_code"});
                break;
            }
            default:
            {
                // Covers the item screens input_rvalueN and any other step not named above,
                // showing navigation, the detail and scan shortcuts, and batch_pass.
                htmlVo.addShowButtonComponent(new String[]{"returnButton","nextButton","lastButton","show_uk_dt", "scan_code", "batch_pass"});
            }
        }
    }
    
    /**
     * 查询计划档案
     * @param inParams
     * @return
     */
    public DataRow queryEamUkHd(Params inParams)
    {
        // Serves the plan table URL and passes the client's params straight to the paged query.
        return eamDevMaintainService.queryEamUkHdByPage(inParams);
    }
    
    /**
     * 查询项目明细
     * @param inParams
     * @return
     */
    public DataRow queryEamUkDt(Params inParams)
    {
        // Serves the item table URL, returning the items of the plan the client sends.
        return eamDevMaintainService.queryUkDtOfUkHdShow(inParams);
    }
    
    /**
     * 补充选择的保养设备信息用于展示
     * @param inParams
     * @return
     */
    public DataRow showSelEamUkHdInfo(Params inParams)
    {
        // Needs a non-empty uk_hd_table in params. org_code comes from the top-level params and
        // the other fields from row 0. A fresh result row is filled and rendered under the
        // client's current step.
        DataRow result = DataRowImpl.create();
        PdaHtmlVo htmlVo = new PdaHtmlVo();
        
        DataTable selTable = inParams.getObject(
                "uk_hd_table", DataTable.class);
        DataRow selRow = selTable.get(0);
        
        //补充保养设备信息
        InfoComponent scanInfo = new InfosComponentHandler().build(); 
            scanInfo.setLabel("")
                    .setName("scanInfo")
                    .addInfo(messageHelper.get("column.org_code"), inParams.getString("org_code"), "org_code")
                    .addInfo(messageHelper.get("column.uk_code"), selRow.getString("uk_code"), "uk_code")
                    .addInfo(messageHelper.get("column.uk_cyc_type"), columnMapHelper.getColumnValueName(
                            "uk_cyc_type", selRow.getInt("uk_cyc_type")), "uk_cyc_type" )
                    .addInfo(messageHelper.get("column.dev_code"), selRow.getString("dev_code"), "dev_code")
                    .addInfo(messageHelper.get("column.dmd_code"), selRow.getString("dmd_code"), "dmd_code")
                    .addInfo(messageHelper.get("column.dmd_name"), selRow.getString("dmd_name"), "dmd_name")
                    .addInfo(messageHelper.get("column.dmd_type"), columnMapHelper.getColumnValueName(
                            "dmd_type", selRow.getInt("dmd_type")), "dmd_type" )
                    ;
        htmlVo.addInfoComponent(scanInfo);
        
        PdaUtils.convertToStepVueJsonObj(result, htmlVo, PdaUtils.getCurrentStep(inParams), inParams);
        
        return result;
    }
}
