/*
 * Drives a step-by-step PDA transfer dialog: notIdContTra reads the submitted step from params,
 * runs the masNotIdContTraService checks for that step, then builds the next screen into result
 * through one of the getPdaHtmlVo builders. The screens run from the start form through the
 * transfer line table, the scan form, the stock table and the quantity form, and after a save loop
 * back to scanning or to the start. Nothing is kept between calls; all context is carried in
 * params on each call. Each builder fills a fresh PdaHtmlVo, calls addStep before
 * setButtonComponent, and ends with PdaUtils.convertToStepVueJsonObj.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.common.service.mas.conttramanage.MasContTraService;
import com.renvevex.ims.common.service.mas.conttramanage.MasNotIdContTraService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CacheComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NumberComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Inherits messageHelper, authorityHelper and checkHelper from BaseService. The only fields
 * declared here are the three injected helpers, so an instance holds no per-request data and each
 * call builds its own PdaHtmlVo.
 */
public class MasPdaNotIdContTraVoService extends BaseService {

    /**
     * Runs the per-step checks and the final save, reading their inputs from params; notIdContTra
     * turns a ClientConfirmException from any of them into a confirm reply.
     */
    @Autowired
    private MasNotIdContTraService masNotIdContTraService;
    /**
     * Queries transfer lines after a save through getContTraDt and getContTraDtQty; the quantity
     * query is also exposed through the public getContTraDtQty below.
     */
    @Autowired
    private MasContTraService masContTraService;
    /**
     * Turns the numeric cont_md_type code into its display name for the info panels.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Entry point for every screen submission: params carries the form values and the step name,
     * and result is filled with the next screen and returned. Checks run in the order written in
     * each case, so a check that throws skips the later checks, the save and the screen build.
     */
    public DataRow notIdContTra(DataRow params, DataRow result) {
        // A null step would make the String switch throw NullPointerException, which is not caught
        // here. An unknown step falls to default and returns result untouched.
        String currentStep = PdaUtils.getCurrentStep(params);
        try {
            switch (currentStep) {
                case "start":
                    // The first call only builds the selection form; nothing is validated yet.
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                case "select_store_code":
                    /*公共输入界面--------------------调拨仓库*/
                    masNotIdContTraService.checkStoreCode(params);
                    // Once the store check passes, the transfer line table for the chosen document
                    // is shown.
                    getPdaHtmlVoToStepContDtTable(params, result);
                    break;
                // The store and header checks are repeated before the line check, so this step
                // does not depend on the earlier step having validated them.
                case "select_cont_dt_table":
                    /*校验--------------------调拨仓库*/
                    masNotIdContTraService.checkStoreCode(params);
                    /*校验--------------------调拨单头*/
                    masNotIdContTraService.checkContTra(params);
                    /*校验--------------------调拨单行*/
                    masNotIdContTraService.checkContTraAndDt(params);
                    getPdaHtmlVoByStepScanCode(params, result);
                    break;
                // scan_code_last is handled exactly like scan_code.
                case "scan_code":
                case "scan_code_last":
                    // The scan form posts the source store as src_store_code. Copying it into
                    // store_code makes checkStoreCode validate the source store rather than any
                    // earlier store_code value.
                    params.setString("store_code", params.getString("src_store_code"));
                    //校验主仓库
                    masNotIdContTraService.checkStoreCode(params);
                    /*校验--------------------调拨单头*/
                    masNotIdContTraService.checkContTra(params);
                    /*校验--------------------调拨单行*/
                    masNotIdContTraService.checkContTraAndDt(params);
                    //校验扫描数据
                    masNotIdContTraService.checkStepScanCode(params);
                    // A scan that passes all four checks leads to the stock table screen.
                    getPdaHtmlVoToStepStockTable(params, result);
                    break;
                // Only the line check runs before the target-location form is shown.
                case "to_bind_storeloc":
                    /*校验--------------------调拨单行*/
                    masNotIdContTraService.checkContTraAndDt(params);
                    getPdaHtmlVoByStepBindToStoreloc(params, result);
                    break;
                // Leaving the bind form returns to the scan form, where the bind_storeloc value in
                // params decides whether the checkbox comes up ticked.
                case "cancle_bind_storeloc":
                    /*校验--------------------调拨单行*/
                    masNotIdContTraService.checkContTraAndDt(params);
                    getPdaHtmlVoByStepScanCode(params, result);
                    break;
                // After the target location is checked the user goes back to scanning.
                // bind_storeloc then decides the checkbox state and whether the location appears
                // in the info panel.
                case "bind_to_storeloc":
                    /*校验--------------------目标库位*/
                    masNotIdContTraService.checkToStoreloc(params);
                    getPdaHtmlVoByStepScanCode(params, result);
                    break;
                // Choosing a stock row repeats the store, header and line checks, then checks the
                // stock material and cont_md_code before the quantity form is shown.
                case "select_stock_mtrl_table":
                    /*校验--------------------调拨仓库*/
                    masNotIdContTraService.checkStoreCode(params);
                    /*校验--------------------调拨单头*/
                    masNotIdContTraService.checkContTra(params);
                    /*校验--------------------调拨单行*/
                    masNotIdContTraService.checkContTraAndDt(params);
                    //校验当前库存物料是否在调拨单头中/物料单位是否存在
                    masNotIdContTraService.checkStockMtrl(params);
                    masNotIdContTraService.checkContMdCode(params);
                    getPdaHtmlVoByInputQty(params, result);
                    break;
                // Both checks must pass before saveData writes anything. The end screen is built
                // only after the save, and it reads the lines again.
                case "input_qty":
                    /*校验--------------------保存之前校验--------------------*/
                    masNotIdContTraService.checkBeforeSave(params);
                    /*校验--------------------调拨数量*/
                    masNotIdContTraService.checkTraQty(params);
                    //保存数据
                    masNotIdContTraService.saveData(params);
                    getPdaHtmlVoByStepEnd(params, result);
                    break;
                default:
                    break;
            }
            return result;
        } catch (ClientConfirmException e) {
            // Converts the confirm exception into the device's confirm reply, built from params
            // and result. Other exceptions propagate to the caller.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
    }


    /**
     * Builds the first screen: organisation and document selectors plus the two store spans, both
     * marked required. The organisation selector defaults to authorityHelper's default org code.
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("")
                //当前表单name
                .setName(PdaConstants.PDA_FORM)
                .addComponent(new SelectorBoxComponentHandler().build()
                        //标签
                        .setLabel(messageHelper.get("column.org_code"))
                        //字段名
                        .setName("org_code")
                        //默认值
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org")
                )
                .addComponent(new SelectorBoxComponentHandler().build()
                        //标签
                        .setLabel(messageHelper.get("column.cont_tra_code"))
                        //字段名
                        .setName("cont_tra_code")
                        .setSelectorCode("mas_cont_tra")
                )
                .addComponent(new SpanComponentHandler().build()
                        //标签
                        .setLabel(messageHelper.get("column.src_store_code"))
                        //字段名
                        .setName("src_store_code").setRequire("y"))
                .addComponent(new SpanComponentHandler().build()
                        //标签
                        .setLabel(messageHelper.get("column.to_store_code"))
                        //字段名
                        .setName("to_store_code").setRequire("y"));
        // The screen is registered as select_store_code, the name notIdContTra routes to the store
        // check on submit, with scan_code given as the next step.
        PdaHtmlVo vo = new PdaHtmlVo();
        //设置当前步骤
        String currentStep = "select_store_code";
        //设置下一步
        String nextStep = "scan_code";
        //添加步骤
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        //表单组件渲染
        vo.setFormComponent(formComponent);

        // select_store_code is the only step for which setButtonComponent builds buttons instead
        // of unhiding them, so this call defines every button that later screens name.
        setButtonComponent(vo, params);

        // When a finished document comes back here with doc_mtrl_is_comp set to y, a success tip
        // is shown. The tip clears the cont_tra_code selector and skips back to this same step
        // after a close time of 2000.
        if (params.existsAndNotEmpty("doc_mtrl_is_comp")
                && "y".equals(params.getString("doc_mtrl_is_comp"))) {
            vo.setDialogComponent(new ScanTipComponentHandler().build()
                    .setTag("scanTip")
                    .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep(currentStep)
                    .addClearComponent("cont_tra_code")
                    .setCloseTime(2000)
            );
        }
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Picks buttons for the step already set on vo, so addStep must have been called first. Only
     * select_store_code creates the six buttons; the other cases pass names of those buttons to
     * addShowButtonComponent. For example, scan_code shows returnButton and skipButton, and any
     * step not listed shows none.
     */
    private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
            case "select_store_code":
                // The first button is named select_store_code and skips straight back to that
                // step; select_cont_dt_table later unhides it by that name. Of the six, only
                // nextButton starts visible.
                vo.addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("mas.msg.0504"))
                                .setName("select_store_code".toString())
                                .setHide("y")
                                .setTrigger("click")
                                .setAfterToolBtnFn("skipToStep")
                                .setSkipToStep("select_store_code")
                        )
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.laststep"))
                                .setName("lastButton")
                                .setHide("y")
                        )
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.return"))
                                .setName("returnButton")
                                .setHide("y")
                        )
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                                .setName("nextButton")
                                .setHide("n")
                        )
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.skip"))
                                .setName("skipButton")
                                .setHide("y")
                        )
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.refresh"))
                                .setName("refreshButton")
                                .setHide("y")
                        );
                break;
            case "select_cont_dt_table":
                vo.addShowButtonComponent("refreshButton", "select_store_code", "nextButton");
                break;
            case "bind_to_storeloc":
                vo.addShowButtonComponent("returnButton");
                break;
            case "scan_code_last":
            case "scan_code":
                vo.addShowButtonComponent("returnButton", "skipButton");
                break;
            case "input_qty":
                // The quantity form shows no nextButton; the number field's enter trigger submits
                // the step instead.
                vo.addShowButtonComponent("lastButton", "returnButton");
                break;
            case "select_stock_mtrl_table":
                vo.addShowButtonComponent("lastButton", "nextButton");
                break;
            default:
                break;
        }
    }

    /**
     * Builds the transfer line table. Its rows come from the configured URL, not from this method,
     * which declares only the columns. The table name mas_cont_tra_dt_table is the key that the
     * bind and end screens read from params.
     */
    private void getPdaHtmlVoToStepContDtTable(DataRow params, DataRow result) {
        TableComponent contTraDtTable = new TableComponentHandler().build()
                .setName("mas_cont_tra_dt_table")
                //标签名
                .setLabel(messageHelper.get("mas.msg.0509"))
                .addColModel("cont_md_code", "n", null, null)
                .addColModel("cont_tra_qty", "n", null, null)
                .addColModel("cmp_qty", "n", null, null)
                .addColModel("uncmp_qty", "n", null, null)
                .addColModel("cont_md_name", "n", null, null)
                .addColModel("cont_md_type", "n", null, null)
                .setNullTableNotToNext("y")
                .setNullDataMessage(messageHelper.get("common.no.match.condition.data"))
                .setUrl("mas/masContTraManage/getContTraDtQty");
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_cont_dt_table";
        // The first argument passes on the submitted step; scan_code and select_store_code are the
        // neighbouring steps named for this screen.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_code", "select_store_code");
        vo.addTableComponent(contTraDtTable);
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the stock table shown after a scan. The empty-table message depends on what was
     * scanned: with scan_code_storeloc_code = A01 it is mas.msg.0872 formatted with A01, and
     * otherwise it is mas.msg.0874 formatted with cont_md_code.
     */
    private void getPdaHtmlVoToStepStockTable(DataRow params, DataRow result) {
        String msg = "";
        if (params.existsAndNotEmpty("scan_code_storeloc_code")) {
            msg = messageHelper.getAsFormat("mas.msg.0872", params.getString("scan_code_storeloc_code"));
        } else {
            msg = messageHelper.getAsFormat("mas.msg.0874", params.getString("cont_md_code"));
        }
        // cont_qty is given the stock-quantity caption instead of its default one. num_stock_id is
        // the only column declared with y as its second argument.
        TableComponent stockMtrlDtTable = new TableComponentHandler().build()
                //TableName
                .setName("mas_cont_stock_table")
                //标签名
                .setLabel(messageHelper.get("wms.msg.0535"))
                .addColModel("cont_md_code", "n", null, null)
                .addColModel("cont_qty", "n", null, null, messageHelper.get("column.eam_stock_qty"))
                .addColModel("cont_tra_qty", "n", null, null)
                .addColModel("uncmp_qty", "n", null, null)
                .addColModel("storeloc_code", "n", null, null)
                .addColModel("cont_md_name", "n", null, null)
                .addColModel("cont_md_type", "n", null, null)
                .addColModel("num_stock_id", "y", null, null)
                .setNullTableNotToNext("y")
                .setNullDataMessage(msg)
                .setUrl("mas/masContTraManage/pdaTra/getMasContTraStock");

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_stock_mtrl_table";
        //添加下一步操作
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "input_qty", "select_store_code");
        //添加表格控件
        vo.addTableComponent(stockMtrlDtTable);
        setButtonComponent(vo, params);
        //转换成PDA的JSON对象
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the target-location form. Line fields come from the submitted table's first row,
     * while the store fields and cmp_and_uncmp_qty come from params itself.
     */
    private void getPdaHtmlVoByStepBindToStoreloc(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        // Pressing enter in the location field submits the step.
        InputComponent inputComponent = new TextBoxComponentHandler().build()
                .setFocus("y")
                .setTriggerOverride("enter")
                .setAfterToolBtnFnOverride("submitNextStep");
        inputComponent.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("mas.msg.0829")))
                .setName("to_storeloc_code");
        inputComponent.setRequire("y");
        // Registered as bind_to_storeloc, which notIdContTra routes to checkToStoreloc on submit.
        vo.addStep(PdaUtils.getCurrentStep(params), "bind_to_storeloc", "scan_code", "select_cont_dt_table");
        //扫描表单
        FormComponent formComponent = new FormComponentHandler().build().setName("storelocBindForm").setScanForm("y").addComponent(inputComponent);
        // Unlike the scan form, this checkbox is ticked by default, so the location form submits
        // with binding selected unless the user clears it.
        formComponent.addComponent(new CheckBoxComponentHandler().build()
                .setName("bind_storeloc")
                .setLabel("")
                .setRequire("n")
                .addParams("y", messageHelper.get("wms.msg.0510"), "y")
        );
        //info表单
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code");
        // Precondition: mas_cont_tra_dt_table must be present in params with at least one row, and
        // row 0 is taken as the line being bound.
        DataTable masContTraDtDataTable = params.getObject("mas_cont_tra_dt_table", DataTable.class);
        DataRow masContTraDtRow = masContTraDtDataTable.get(0);
        scanInfoComponent
                .addInfo(messageHelper.get("column.cont_tra_code"), DataRowUtils.getStringOrDef(masContTraDtRow, "cont_tra_code", ""), "cont_tra_code")
                .addInfo(messageHelper.get("column.cont_md_code"), DataRowUtils.getStringOrDef(masContTraDtRow, "cont_md_code", ""), "cont_md_code")
                .addInfo(messageHelper.get("column.cont_tra_qty"), DataRowUtils.getStringOrDef(masContTraDtRow, "cont_tra_qty", ""), "cont_tra_qty")
                .addInfo(messageHelper.get("mas.msg.0795"), DataRowUtils.getStringOrDef(params, "cmp_and_uncmp_qty", ""), "cmp_and_uncmp_qty")
                .addInfo(messageHelper.get("column.src_store_code"), DataRowUtils.getStringOrDef(params, "src_store_code", ""), "src_store_code")
                .addInfo(messageHelper.get("column.src_store_name"), DataRowUtils.getStringOrDef(params, "src_store_name", ""), "src_store_name")
                .addInfo(messageHelper.get("column.to_store_code"), DataRowUtils.getStringOrDef(params, "to_store_code", ""), "to_store_code")
                .addInfo(messageHelper.get("column.to_store_name"), DataRowUtils.getStringOrDef(params, "to_store_name", ""), "to_store_name")
                .addInfo(messageHelper.get("column.cont_md_name"), DataRowUtils.getStringOrDef(masContTraDtRow, "cont_md_name", ""), "cont_md_name")
                .addInfo(messageHelper.get("column.cont_md_type"), params.existsAndNotNull("cont_md_type") ? columnMapHelper.getColumnValueName("cont_md_type", masContTraDtRow.getInt("cont_md_type")) : "", "cont_md_type");
        //表单组件渲染
        vo.setFormComponent(formComponent);
        setButtonComponent(vo, params);
        //info展示组件
        vo.addInfoComponent(scanInfoComponent);
        PdaUtils.convertToStepVueJsonObj(result, vo, "bind_to_storeloc", params);
    }

    //扫描界面
    protected void getPdaHtmlVoByStepScanCode(DataRow params, DataRow result) {
        // Builds the scan form shown after line selection, after binding and after leaving the
        // bind form. The bind checkbox mirrors bind_storeloc from params, so a choice made once is
        // kept across repeated scans.
        boolean isForBindStoreloc = params.existsAndNotEmpty("bind_storeloc")
                && "y".equals(params.getString("bind_storeloc"));
        //如果params里有参数bind_storeloc为y 那么def为y  复选框的选中状态
        String def = isForBindStoreloc ? "y" : "n";
        PdaHtmlVo vo = new PdaHtmlVo();
        //扫描表单
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("mas.msg.0787")))
                        .setName("scan_code").setRequire("y")
                                //获取焦点  按回车触发
                                .setFocus("y")
                                .setTrigger("enter")
                                //提交下一步
                                .setAfterToolBtnFn("submitNextStep")
                );

        // def is y only when bind_storeloc is exactly y; a missing, empty or other value gives n.
        formComponent.addComponent(new CheckBoxComponentHandler().build()
                .setName("bind_storeloc")
                .setLabel("")
                .setRequire("n")
                .addParams("y", messageHelper.get("wms.msg.0510"), def)
        );
        //扫描信息组件
        InfoComponent scanInfoComponent = getInfoComponent(params, result, vo, isForBindStoreloc);
        //info内容插入组件添加到页面上
        vo.addInfoComponent(scanInfoComponent);
        //当前步骤
        String currStep = "scan_code";
        //设置step
        vo.addStep(PdaUtils.getCurrentStep(params), currStep, "select_stock_mtrl_table", "select_cont_dt_table");
        // The form is attached after addStep, and setButtonComponent below depends on that step
        // being set.
        vo.setFormComponent(formComponent);
        //渲染按钮 参数
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currStep, params);
    }

    /**
     * Builds the integer quantity form shown after a stock row is chosen. Its default comes from
     * default_value in params, and enter submits it as input_cont_tra_qty for the input_qty step.
     */
    private void getPdaHtmlVoByInputQty(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        InputComponent inputComponent = new NumberComponentHandler().build()
                .setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.get("column.cont_tra_qty")))
                .setName("input_cont_tra_qty")
                .setTag("int")
                .setDefaultValue(params.getString("default_value"))
                .setFocus("y")
                .setTriggerOverride("enter")
                .setTrigger("enter")
                .setAfterToolBtnFnOverride("submitNextStep")
                .setRequire("y");
        // Unlike the other builders, the first argument to addStep here is the fixed scan_code,
        // not the submitted step.
        String lastStep = "scan_code";
        boolean isBindToStoreloc = params.existsAndNotEmpty("bind_storeloc")
                && "y".equals(params.getString("bind_storeloc"));
        //添加下一步操作
        vo.addStep(lastStep, "input_qty", lastStep, "select_cont_dt_table");
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y").addComponent(inputComponent);
        vo.setFormComponent(formComponent);

        // Reuses the same info panel as the scan form and appends lpn_qty from params.
        InfoComponent scanInfoComponent = getInfoComponent(params, result, vo, isBindToStoreloc);
        //添加LPN数量信息
        scanInfoComponent.addInfo(messageHelper.get("wms.msg.0536"), params.getString("lpn_qty"), "lpn_qty");

        vo.addInfoComponent(scanInfoComponent);
        setButtonComponent(vo, params);

        //缓存组件赋值
        CacheComponent cacheComponent = new CacheComponent();
        // The cache component is marked with updateInfos y before it is attached to the vo.
        cacheComponent.setUpdateInfos("y");
        vo.setCacheComponent(cacheComponent);

        PdaUtils.convertToStepVueJsonObj(result, vo, "input_qty", params);
    }

    /**
     * Chooses where to go after a save by reading the lines again. If getContTraDt finds no lines,
     * the document ends with mas.msg.0827. If there are lines but getContTraDtQty returns none, it
     * ends with mas.msg.0831. Otherwise the user stays on scan_code with a success or
     * line-complete tip. Both ending branches return to select_store_code and clear cont_tra_code.
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        DataRow res = masContTraService.getContTraDt(params);
        DataTable dtDataTable = res.getObject("mas_cont_tra_dt_table", DataTable.class);
        String currentStep = "";
        // Empty means getContTraDt found no lines for the document after the save.
        if (dtDataTable.isEmpty()) {
            List<String> clearsList = new ArrayList<String>();
            clearsList.add("cont_tra_code");
            currentStep = "select_store_code";
            vo.addStep(currentStep, currentStep, currentStep, currentStep);
            vo.setDialogComponent(new ScanTipComponentHandler().build()
                    .setTag("scanTip")
                    .setMessage(messageHelper.getAsFormat("mas.msg.0827", params.getString("cont_tra_code")))
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep(currentStep)
                    .setClears(clearsList)
                    .setCloseTime(2000));
        } else {
            // A second query, getContTraDtQty, decides whether the quantity query still lists
            // lines; an empty result also closes the document.
            DataRow idRes = masContTraService.getContTraDtQty(params);
            DataTable dtIdDataTable = idRes.getObject("mas_cont_tra_dt_table", DataTable.class);
            if (dtIdDataTable.isEmpty()) {
                List<String> clearsList = new ArrayList<String>();
                clearsList.add("cont_tra_code");
                currentStep = "select_store_code";
                vo.addStep(currentStep, currentStep, currentStep, currentStep);
                vo.setDialogComponent(new ScanTipComponentHandler().build()
                        .setTag("scanTip")
                        .setMessage(messageHelper.getAsFormat("mas.msg.0831", params.getString("cont_tra_code")))
                        .setAfterToolBtnFn("skipToStep")
                        .setSkipToStep(currentStep)
                        .setClears(clearsList)
                        .setCloseTime(2000));
            } else {
                // Staying on scan_code: only the fourth step differs, naming select_store_code.
                currentStep = "scan_code";
                vo.addStep(currentStep, currentStep, currentStep, "select_store_code");
                Params tempData = new Params();
                boolean isBindStoreloc = params.existsAndNotEmpty("bind_storeloc")
                        && "y".equals(params.getString("bind_storeloc"));
                // With binding on, tempData carries bind_storeloc and to_storeloc_code into the
                // next scan even though the tip clears those fields, so binding can carry on
                // there.
                if (isBindStoreloc) {
                    tempData.setString("bind_storeloc", "y");
                    tempData.setString("to_storeloc_code", params.getString("to_storeloc_code"));
                }
                String msg = "";
                // uncmp_qty_is_zero = y picks mas.msg.0873 formatted with cont_md_code; any other
                // value, or none, gives the plain success message.
                if (params.existsAndNotEmpty("uncmp_qty_is_zero") && "y".equals(params.getString("uncmp_qty_is_zero"))) {
                    msg = messageHelper.getAsFormat("mas.msg.0873", params.getString("cont_md_code"));
                } else {
                    msg = messageHelper.get("common.ui.pda.operatesuccess");
                }
                vo.setDialogComponent(new ScanTipComponentHandler().build()
                                .setMessage(msg)
                                .setAfterToolBtnFn("skipToStep")
                                .setSkipToStep(currentStep)
                                .addClearComponent("scan_code", "bind_storeloc", "to_storeloc_code")
                                .setTempData(tempData)
                                .setCloseTime(2000)
                );
                //是否更新缓存组件
                setUpdateCacheComponent(params, vo);
                //最近一次的操作信息
                setHistoryInfoComponent(params, vo);
            }
        }
        // This sits after the branches, so it also runs when lines exist but the quantity query is
        // empty. For example, uncmp_qty_is_zero missing or n adds the panel built from
        // mas_cont_tra_dt_row, while y skips it, and so does an empty line list.
        if (!dtDataTable.isEmpty() && (params.notExistsOrIsNull("uncmp_qty_is_zero") || "n".equals(params.getString("uncmp_qty_is_zero")))) {
            DataRow masContTraDtRow = params.getObject("mas_cont_tra_dt_row", DataRow.class);
            InfoComponent scanInfoComponent = getInfoComponent(params, vo, masContTraDtRow);
            vo.addInfoComponent(scanInfoComponent);
        }
        // currentStep holds the step chosen by whichever branch ran.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Takes the first row of the submitted mas_cont_tra_dt_table as the row just worked on and
     * reloads the line quantities. If any remain, PdaUtils.setUpdateCacheComponent fills the vo's
     * cache component by matching rows on org_code, cont_tra_code and cont_md_code.
     */
    private void setUpdateCacheComponent(DataRow params, PdaHtmlVo vo) {
        DataTable dtDataTable = params.getObject("mas_cont_tra_dt_table", DataTable.class);
        DataRow dtRow = dtDataTable.get(0);
        DataRow idRes = masContTraService.getContTraDtQty(params);
        DataTable dtIdDataTable = idRes.getObject("mas_cont_tra_dt_table", DataTable.class);
        // An empty reload returns before any cache component or info panel is added here.
        if (dtIdDataTable.isEmpty()) {
            return;
        }
        String[] compareColumns = new String[]{"org_code", "cont_tra_code", "cont_md_code"};
        PdaUtils.setUpdateCacheComponent(params, "mas_cont_tra_dt_table", true, dtRow, compareColumns, dtIdDataTable, vo);
        // Reads back the row PdaUtils selected into the cache component, so the info panel shows
        // the line selected there.
        DataRow nextRow = vo.getCacheComponent().getSelectRow();
        InfoComponent scanInfoComponent = getInfoComponent(params, vo, nextRow);
        vo.addInfoComponent(scanInfoComponent);
    }

    /**
     * Builds a success tip that skips to currentStep and clears lpn_qrcode and
     * new_pack_lpn_qrcode. It carries bind_storeloc and to_storeloc_code in tempData when binding
     * is on, and unlike the tips in getPdaHtmlVoByStepEnd it sets no close time.
     */
    private void setSuccessDialogComponent(DataRow params, String currentStep, PdaHtmlVo vo) {
        Params tempData = new Params();
        boolean isBindStoreloc = params.existsAndNotEmpty("bind_storeloc")
                && "y".equals(params.getString("bind_storeloc"));
        if (isBindStoreloc) {
            tempData.setString("bind_storeloc", "y");
            tempData.setString("to_storeloc_code", params.getString("to_storeloc_code"));
        }
        vo.setDialogComponent(new ScanTipComponentHandler().build()
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep)
                .addClearComponent("lpn_qrcode", "new_pack_lpn_qrcode")
                .setTempData(tempData)
        );
    }

    /**
     * Shows the last completed operation. Line fields come from cont_md_row in params, which must
     * be present, and document and store fields come from params. cont_tra_qty is passed as the
     * raw object, not a string.
     */
    private void setHistoryInfoComponent(DataRow params, PdaHtmlVo vo) {
        DataRow contMdRow = params.getObject("cont_md_row", DataRow.class);
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
                .addInfo(messageHelper.get("column.cont_tra_code"), params.getString("cont_tra_code"), "cont_tra_code")
                .addInfo(messageHelper.get("column.cont_md_code"), contMdRow.getString("cont_md_code"), "cont_md_code")
                .addInfo(messageHelper.get("column.cont_tra_qty"), params.getObject("cont_tra_qty"), "cont_tra_qty")
                .addInfo(messageHelper.get("column.src_store_code"), params.getString("src_store_code"), "src_store_code")
                .addInfo(messageHelper.get("column.src_store_name"), params.getString("src_store_name"), "src_store_name")
                .addInfo(messageHelper.get("column.to_store_code"), params.getString("to_store_code"), "to_store_code")
                .addInfo(messageHelper.get("column.to_store_name"), params.getString("to_store_name"), "to_store_name")
                .addInfo(messageHelper.get("column.cont_md_name"), contMdRow.getString("cont_md_name"), "cont_md_name")
                .addInfo(messageHelper.get("column.cont_md_type"), columnMapHelper.getColumnValueName("cont_md_type", contMdRow.getInt("cont_md_type")), "cont_md_type");
        // The target location is listed only when binding is on; getStringOrBlank is used because
        // the code may be missing.
        if (params.existsAndNotEmpty("bind_storeloc") && "y".equals(params.getString("bind_storeloc"))) {
            historyInfoComponent.addInfo(messageHelper.get("column.wms_to_storeloc_code"),
                    PdaUtils.getStringOrBlank(params, "to_storeloc_code"), "to_storeloc_code");
        }
        vo.addInfoComponent(historyInfoComponent);
    }

    /**
     * Builds the scan info panel from params alone, using empty strings for absent keys. When
     * cont_md_type is present, it is shown by its display name from columnMapHelper.
     */
    private InfoComponent getInfoComponent(DataRow params, DataRow result, PdaHtmlVo vo, boolean isForBindStoreloc) {
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo").addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code");
        scanInfoComponent
                .addInfo(messageHelper.get("column.cont_tra_code"), DataRowUtils.getStringOrDef(params,"cont_tra_code",""), "cont_tra_code")
                .addInfo(messageHelper.get("column.cont_md_code"), DataRowUtils.getStringOrDef(params,"cont_md_code",""), "cont_md_code")
                .addInfo(messageHelper.get("column.cont_tra_qty"), DataRowUtils.getStringOrDef(params,"cont_tra_qty",""), "cont_tra_qty")
                .addInfo(messageHelper.get("mas.msg.0795"), DataRowUtils.getStringOrDef(params,"cmp_and_uncmp_qty",""), "cmp_and_uncmp_qty")
                .addInfo(messageHelper.get("column.src_store_code"), DataRowUtils.getStringOrDef(params, "src_store_code",""), "src_store_code")
                .addInfo(messageHelper.get("column.src_store_name"), DataRowUtils.getStringOrDef(params, "src_store_name",""), "src_store_name")
                .addInfo(messageHelper.get("column.to_store_code"),DataRowUtils.getStringOrDef(params, "to_store_code",""), "to_store_code")
                .addInfo(messageHelper.get("column.to_store_name"), DataRowUtils.getStringOrDef(params, "to_store_name",""), "to_store_name")
                .addInfo(messageHelper.get("column.cont_md_name"), DataRowUtils.getStringOrDef(params, "cont_md_name",""), "cont_md_name")
                .addInfo(messageHelper.get("column.cont_md_type"), params.existsAndNotNull("cont_md_type") ? columnMapHelper.getColumnValueName("cont_md_type", params.getInt("cont_md_type")) : "", "cont_md_type");
        // The target location row appears only when binding is on and to_storeloc_code is
        // non-empty; binding on with no code yet adds nothing.
        if (isForBindStoreloc && params.existsAndNotEmpty("to_storeloc_code")) {
            scanInfoComponent.addInfo(messageHelper.get("column.wms_to_storeloc_code"), params.getString("to_storeloc_code"), "to_storeloc_code");
        }
        return scanInfoComponent;
    }

    /**
     * Public wrapper that returns masContTraService.getContTraDtQty unchanged; the end screen's
     * checks use the same query.
     */
    public DataRow getContTraDtQty(DataRow params) {
        DataRow result = masContTraService.getContTraDtQty(params);
        return result;
    }

    /**
     * Builds the info panel for a given line row. Document, store and organisation fields come
     * from params, line fields from nextRow, and name and type from the mas_cont_md record that
     * checkHelper.checkData returns for that row.
     */
    private InfoComponent getInfoComponent(DataRow params, PdaHtmlVo vo, DataRow nextRow) {
        DataRow masContMd = checkHelper.checkData("mas_cont_md", nextRow, 1L);
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo").addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code");
        // The progress entry joins cmp_qty and uncmp_qty with a slash, so cmp_qty 3 and uncmp_qty
        // 7 show as 3/7. A missing value leaves its side empty, as in /7.
        scanInfoComponent
                .addInfo(messageHelper.get("column.cont_tra_code"), DataRowUtils.getStringOrDef(params,"cont_tra_code",""), "cont_tra_code")
                .addInfo(messageHelper.get("column.cont_md_code"), DataRowUtils.getStringOrDef(nextRow,"cont_md_code",""), "cont_md_code")
                .addInfo(messageHelper.get("column.cont_tra_qty"), DataRowUtils.getStringOrDef(nextRow,"cont_tra_qty",""), "cont_tra_qty")
                .addInfo(messageHelper.get("mas.msg.0795"), DataRowUtils.getStringOrDef(nextRow,"cmp_qty","") + "/" + DataRowUtils.getStringOrDef(nextRow,"uncmp_qty",""), "cmp_and_uncmp_qty")
                .addInfo(messageHelper.get("column.src_store_code"), DataRowUtils.getStringOrDef(params, "src_store_code",""), "src_store_code")
                .addInfo(messageHelper.get("column.src_store_name"), DataRowUtils.getStringOrDef(params, "src_store_name",""), "src_store_name")
                .addInfo(messageHelper.get("column.to_store_code"),DataRowUtils.getStringOrDef(params, "to_store_code",""), "to_store_code")
                .addInfo(messageHelper.get("column.to_store_name"), DataRowUtils.getStringOrDef(params, "to_store_name",""), "to_store_name")
                .addInfo(messageHelper.get("column.cont_md_name"), DataRowUtils.getStringOrDef(masContMd, "cont_md_name",""), "cont_md_name")
                .addInfo(messageHelper.get("column.cont_md_type"), params.existsAndNotNull("cont_md_type") ? columnMapHelper.getColumnValueName("cont_md_type", masContMd.getInt("cont_md_type")) : "", "cont_md_type");
        return scanInfoComponent;
    }
}
