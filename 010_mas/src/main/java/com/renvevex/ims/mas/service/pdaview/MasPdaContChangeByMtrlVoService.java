/*
 * Runs a multi-step PDA screen flow for working through a change order by material.
 * contChangeByMtrl reads the posted step name, runs the matching checks or the save on
 * MasContChangeByMtrlService, and then builds the next screen as a PdaHtmlVo (form, table, info
 * panel, buttons, tip dialog) that PdaUtils.convertToStepVueJsonObj writes into result. Each
 * builder names its screen's step in addStep, and the switch case with that same name handles the
 * screen when it is submitted, so the step strings in the builders and in the switch must stay
 * identical. Values such as store_code, cont_change_code, bind_storeloc, to_storeloc_code and the
 * selected table rows travel in params from step to step. Any ClientConfirmException raised by a
 * check becomes a confirmation response instead of the next screen.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.common.service.mas.contchangemanage.MasContChangeByMtrlService;
import com.renvevex.ims.common.service.mas.contchangemanage.MasContChangeService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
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

import org.springframework.beans.factory.annotation.Autowired;

/**
 * PDA-换货订单(按物料) 交互逻辑
 */
public class MasPdaContChangeByMtrlVoService extends BaseService {
    /**
     * Turns the stored cont_change_type code into its display name for the info panels.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Does the per-step validation and the final save for this flow.
     */
    @Autowired
    private MasContChangeByMtrlService masContChangeByMtrlService;
    /**
     * Used only by getContChangeDtMtrl to query change-order detail lines.
     */
    @Autowired
    private MasContChangeService masContChangeService;


    /**
     * PDA-换货订单（按物料）
     *
     * @param params 请求参数
     */
    public DataRow contChangeByMtrl(DataRow params, DataRow result) {
        // The request must carry a step name, because switching on a null String throws
        // NullPointerException.
        String currentStep = PdaUtils.getCurrentStep(params);
        try {
            // A step name with no matching case leaves result as the caller passed it in.
            switch (currentStep) {
                // Entry point of the flow: only the first form is built here, with no checks.
                case "start":
                    // 开始步骤
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                // Submitted from the start form, whose step is select_store_code. The store is
                // validated before the detail-line table is shown.
                case "select_store_code":
                    // 选择库房步骤
                    masContChangeByMtrlService.checkStoreCode(params);
                    getPdaHtmlVoToStepContDtTable(params, result);
                    break;
                // The store is checked again because each request is validated on its own from the
                // posted params. The order and its line are then checked before the scan screen is
                // built.
                case "select_cont_dt_table":
                    // 选择物料列表
                    masContChangeByMtrlService.checkStoreCode(params);
                    masContChangeByMtrlService.checkContChangeAndDt(params);
                    getPdaHtmlVoByStepScanCode(params, result);
                    break;
				// scan_code_last is the step name the scan screen uses while target-location
				// binding is on. Both names follow the same path to the stock table.
				case "scan_code":
				case "scan_code_last":
                    // 输入扫码
                    params.setString("store_code", params.getString("store_code"));
                    // If this check throws, the stock table is never built and the user stays on
                    // the scan screen with a confirmation.
                    masContChangeByMtrlService.checkStepScanCode(params);
                    // 直接跳转下一步
                    getPdaHtmlVoToStepStockMtrlTable(params, result);
                    break;
                // Opens the target-location form and does not validate anything yet.
                case "to_bind_storeloc":
                    // 绑定目标库位
                    getPdaHtmlVoByStepBindToStoreloc(params, result);
                    break;
                // Returns to the scan screen without any check. Whether the bind checkbox stays
                // ticked depends on the bind_storeloc value still in params.
                case "cancle_bind_storeloc":
                    // 返回扫码步骤
                    getPdaHtmlVoByStepScanCode(params, result);
                    break;
                // Submitted from the bind form. That form posts bind_storeloc, which defaults to
                // y, so the scan screen built next uses scan_code_last and shows the target
                // location.
                case "bind_to_storeloc":
                    // 检查库位码
                    masContChangeByMtrlService.checkToStoreloc(params);
                    // 访问当前节点传入下一步骤的参数
                    getPdaHtmlVoByStepScanCode(params, result);
                    break;
                // The selected stock row and the order and line are validated before the quantity
                // input is shown.
                case "select_stock_mtrl_table":
                    masContChangeByMtrlService.checkStockMtrl(params);
                    masContChangeByMtrlService.checkContChangeAndDt(params);

                    getPdaHtmlVoByInputQty(params, result);
                    break;
                // The checks run in a fixed order (pre-save check, order and line, then the
                // quantity limit) before saveData. If any of them throws, nothing is saved.
                case "input_qty":

                    // 正式提交换货单
                    masContChangeByMtrlService.checkBeforeSave(params);
                    masContChangeByMtrlService.checkContChangeAndDt(params);
                    // 判断当前换货量是否大于开单量
                    masContChangeByMtrlService.checkChangeQty(params);
                    // After saving, the doc_mtrl_is_comp flag in params decides the next screen: y
                    // restarts the flow for a new order, and any other value shows the success and
                    // scan screen.
                    masContChangeByMtrlService.saveData(params);
                    // 执行完保存步骤后 回到扫码步骤
                    if (params.existsAndNotEmpty("doc_mtrl_is_comp")&&"y".equals(params.getString("doc_mtrl_is_comp"))){
                    	// 说明整单都已经换货完成 自动重置换货单
                        getPdaHtmlVoByStartStep(params, result);

					}else{	
						// This call comes before the end screen is built, so anything it raises as
						// ClientConfirmException replaces that screen with a confirmation.
						masContChangeByMtrlService.unCmpQtyIsZero(params); // 当未换货数量大于0的时候 跳转到scan_code
                    	getPdaHtmlVoByStepEnd(params, result);
					}
                    break;
            }
        } catch (ClientConfirmException e) {
            // The partly filled result is discarded. The default confirmation view built from the
            // exception and params is returned instead.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
        return result;
    }

    /**
     * Builds the first screen: selectors for organisation (defaulting to the user's default org
     * from authorityHelper), store and change order, plus a read-only store name.
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("")
                .setName(PdaConstants.PDA_FORM)
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org")
                )
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.store_code"))
                        .setName("store_code")
                        .setSelectorCode("bs_store")
                )
                .addComponent(new SpanComponentHandler().build()
                        .setLabel(messageHelper.get("column.store_name"))
                        .setName("store_name")
                        .setRequire("n")
                )
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.cont_change_code"))
                        .setName("cont_change_code")
                        .setSelectorCode("mas_cont_change")
                )
                ;

        // The shown step is select_store_code, so the submitted form is handled by that switch
        // case. The step listed as next, select_cont_dt_table, is the screen that case produces.
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_store_code";
        String nextStep = "select_cont_dt_table";
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);

        /** 按钮显示设置 */
        setButtonComponent(vo, params);

        // Reached again after a whole order is finished. A success tip closes after 2000 ms and
        // jumps back to select_store_code, clearing only cont_change_code, so the next order can
        // be picked while the store stays filled.
        if (params.existsAndNotEmpty("doc_mtrl_is_comp")&&"y".equals(params.getString("doc_mtrl_is_comp"))){
            vo.setDialogComponent(new ScanTipComponentHandler().build()
                    .setTag("scanTip")
                    .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep(currentStep).addClearComponent("cont_change_code")
                    .setCloseTime(2000));

        }

        // Serialises the screen into result under the select_store_code step.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 根据当前步骤确定自定义按钮显示设置
     *
     * @param vo
     */
    private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
        // The switch uses the step already registered on vo, so every caller sets its step before
        // calling this method.
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
            // Only the first screen defines the full button set, each with a hidden flag. Later
            // screens list by name which of these buttons to show. The select_store_code button
            // jumps straight back to the start form.
            case "select_store_code":
                vo.addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("mas.msg.0504"))
                        .setName("select_store_code".toString())
                        .setHide("y")
                        .setTrigger("click")
                        .setAfterToolBtnFn("skipToStep")
                        .setSkipToStep("select_store_code")
                ).addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.laststep"))
                        .setName("lastButton")
                        .setHide("y")
                ).addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.return"))
                        .setName("returnButton")
                        .setHide("y")
                ).addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                        .setName("nextButton")
                        .setHide("n")
                ).addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.skip"))
                        .setName("skipButton")
                        .setHide("y")
                 ).addButtonComponent(new ButtonComponentHandler().build()
                         .setLabel(messageHelper.get("common.ui.pda.refresh"))
                         .setName("refreshButton")
                         .setHide("y")
            );
                break;
            // 选择物料列表
            case "select_cont_dt_table":
                // The detail-line table offers refresh, back to the start form, and next.
                vo.addShowButtonComponent(new String[]{"refreshButton", "select_store_code", "nextButton"});
                break;
            case "bind_to_storeloc":
            	// The bind form shows only the button that returns to the start form.
            	vo.addShowButtonComponent(new String[]{"select_store_code"});
                break;
            case "scan_code":
            case "scan_code_last":
                // Both scan step names show the same buttons: return and skip.
                vo.addShowButtonComponent(new String[]{"returnButton", "skipButton"});
                break;
            case "input_qty":
                // The quantity screen can go back a step or return to the start form.
                vo.addShowButtonComponent(new String[]{"lastButton", "select_store_code"});
                break;
            case "select_stock_mtrl_table":
                // The stock table can go back a step or advance.
                vo.addShowButtonComponent(new String[]{"lastButton", "nextButton"});
                break;
        }
    }

    /**
     * 进入目标步骤
     *
     * @param params
     */
    private void getPdaHtmlVoToStepContDtTable(DataRow params, DataRow result) {
        // The detail lines for the chosen order are loaded from the given URL. With
        // setNullTableNotToNext set, an empty result stops the user and shows the wms.msg.0050
        // message instead of advancing. Org, order code and seq carry the y flag, and the other
        // columns carry n.
        TableComponent contChangeDtTable = new TableComponentHandler().build()
                .setName("mas_cont_change_dt_table")
                .setLabel(messageHelper.get("mas.msg.0509"))
                .addColModel("org_code", "y", null, null)
                .addColModel("cont_change_code", "y", null, null)
                .addColModel("seq", "y", null, null)
                .addColModel("cont_code", "n", null, null)
                .addColModel("cont_change_qty", "n", null, null)
                .addColModel("cmp_qty", "n", null, null)
                .addColModel("uncmp_qty", "n", null, null)
                .addColModel("cont_name", "n", null, null)
                .addColModel("cont_desc", "n", null, null)
                .setNullTableNotToNext("y")
                .setNullDataMessage(messageHelper.get("wms.msg.0050"))
                .setUrl("mas/masContChangeManage/getContChangeDtMtrl");

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_cont_dt_table";
        // Back from this table goes to select_store_code, and a selection moves on to scan_code.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_code", "select_store_code");
        vo.addTableComponent(contChangeDtTable);

        /** 按钮显示设置 */
        setButtonComponent(vo, params);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the form where the target storage location is scanned. Pressing enter in the text box
     * submits the form to the bind_to_storeloc case.
     */
    private void getPdaHtmlVoByStepBindToStoreloc(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();

        // 目标库位码
        InputComponent inputComponent = new TextBoxComponentHandler().build()
                .setFocus("y")
                .setTriggerOverride("enter")
                .setAfterToolBtnFnOverride("submitNextStep");
        inputComponent.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.wms_to_storeloc_code")))
                .setName("to_storeloc_code");
        inputComponent.setRequire("y");

        // 名称\步骤
        vo.addStep(PdaUtils.getCurrentStep(params), "bind_to_storeloc", "scan_code", "select_store_code");
        // 创建表单
        FormComponent formComponent = new FormComponentHandler().build().setName("storelocBindForm").setScanForm("y")
                .addComponent(inputComponent);

        // The third addParams argument is the default, here always y. The bind_storeloc flag is
        // therefore posted together with the scanned location unless the user unticks it.
        formComponent.addComponent(new CheckBoxComponentHandler().build()
                .setName("bind_storeloc")
                .setLabel("")
                .setRequire("n")
                .addParams("y", messageHelper.get("wms.msg.0510"), "y")
        );

        // 设置Info展示栏
        InfoComponent scanInfoComponent = getInfoComponent(params, result, vo, false);

        vo.setFormComponent(formComponent);
        /** 按钮显示设置 */
        setButtonComponent(vo, params);

        vo.addInfoComponent(scanInfoComponent);
        // Rendered under bind_to_storeloc so the switch case with that name handles the
        // submission.
        PdaUtils.convertToStepVueJsonObj(result, vo, "bind_to_storeloc", params);
    }


    /**
     * 获取物料行供用户扫码
     *
     * @param params
     */
    protected void getPdaHtmlVoByStepScanCode(DataRow params, DataRow result) {
        // 判断是否来自绑定库位的流程
        boolean isForBindStoreloc = params.existsAndNotEmpty("bind_storeloc") && "y".equals(params.getString("bind_storeloc"));
        // The checkbox starts ticked only while a target location is already bound, so binding
        // carries over between scans.
        String def = isForBindStoreloc ? "y" : "n";
        /** 构建基础PDA对象 */
        PdaHtmlVo vo = new PdaHtmlVo();
        // 创建表单
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y");
        
        // Change type 2 asks for a scan labelled by mas.msg.0787 and also offers the bind
        // checkbox. Every other type scans the cont code and offers no binding.
        if(params.getInt("cont_change_type") == 2) {
        	formComponent.addComponent(new TextBoxComponentHandler().build()
                    .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("mas.msg.0787")))
                    .setName("scan_code")
                    .setRequire("y")
                    .setFocus("y")
                    .setTrigger("enter")
                    .setAfterToolBtnFn("submitNextStep")
            );
        	
        	 formComponent.addComponent(new CheckBoxComponentHandler().build()
                     .setName("bind_storeloc")
                     .setLabel("")
                     .setRequire("n")
                     .addParams("y", messageHelper.get("wms.msg.0510"), def)
             );
        }else {
            formComponent.addComponent(new TextBoxComponentHandler().build()
                    .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn("cont_code")))
                    .setName("scan_code")
                    .setRequire("y")
                    .setFocus("y")
                    .setTrigger("enter")
                    .setAfterToolBtnFn("submitNextStep")
            );
        }
        
        /** 获取Info展示组件 */
        // 设置Info展示栏
        InfoComponent scanInfoComponent = getInfoComponent(params, result, vo, isForBindStoreloc);
        vo.addInfoComponent(scanInfoComponent);

        // 名称\步骤
        String currStep = "";
        // Binding picks scan_code_last. Without binding the step is scan_code whatever the change
        // type.
        if (isForBindStoreloc) {
            currStep = "scan_code_last";
        } else if(params.getInt("cont_change_type") == 2){
        	currStep = "scan_code";
        } else {
        	currStep = "scan_code";
        }
        
        // The next screen is select_stock_mtrl_table. Going back returns to the detail-line table
        // rather than the start form.
        vo.addStep(PdaUtils.getCurrentStep(params), currStep, "select_stock_mtrl_table", "select_cont_dt_table");
        vo.setFormComponent(formComponent);
        /** 按钮显示设置 */
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currStep, params);
    }

    /**
     * 进入显示表格的步骤
     *
     * @param params
     */
    private void getPdaHtmlVoToStepStockMtrlTable(DataRow params, DataRow result) {
        // 获取物料行
        TableComponent stockMtrlDtTable = new TableComponentHandler().build()
                .setName("wms_stock_mtrl_dt_table")
                .setLabel(messageHelper.get("wms.msg.0535"))
                .addColModel("lpn_id", "y", null, null)
                .addColModel("store_code", "n", null, null)
                .addColModel("storeloc_code", "n", null, null)
                .addColModel("mtrl_code", "n", null, null)
                .addColModel("lpn_qty", "n", null, null)
                .addColModel("mtrl_name", "n", null, null)
                .addColModel("mtrl_desc", "n", null, null)
                .setNullTableNotToNext("y")
                .setNullDataMessage(messageHelper.get("wms.msg.0050"))
                .setUrl("wms/wmsAllotManage/pdaAllot/getWmsNotAllotStockMtrlDtByMtrl");


        // Shows the stock rows returned by the allot URL for the scanned code, keyed by lpn_id. An
        // empty result blocks advancing, with the wms.msg.0050 message.
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_stock_mtrl_table";
        // After a row is selected the flow goes to input_qty. Going back returns to the start
        // form.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "input_qty", "select_store_code");
        vo.addTableComponent(stockMtrlDtTable);

        /** 按钮显示设置 */
        setButtonComponent(vo, params);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    private void getPdaHtmlVoByInputQty(DataRow params, DataRow result) {
        // Needs the stock table posted with at least one selected row, since get(0) throws on an
        // empty table. Only the first row is used even if several are selected.
        DataTable selectMtrlDtTable = params.getObject("wms_stock_mtrl_dt_table", DataTable.class);
        DataRow selectMtrlDtRow = selectMtrlDtTable.get(0);
        PdaHtmlVo vo = new PdaHtmlVo();
        // 创建输入组件
        InputComponent inputComponent = new NumberComponentHandler().build().setLabel(
                        messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.get("column.cont_change_qty"))
                )
                .setName("cont_change_qty")
                .setDefaultValue(params.getString("default_value")) // 因为输入数量可选所以 使用默认参数
                .setFocus("y")
                .setTriggerOverride("enter")
                .setTrigger("enter")
                .setAfterToolBtnFnOverride("submitNextStep")
                .setRequire("y");

        // 创建表单
        String nextStep = "scan_code";
        // Binding changes the registered step from scan_code to select_stock_mtrl_table. That name
        // is passed as both the first and the third addStep argument.
        boolean isBindToStoreloc = params.existsAndNotEmpty("bind_storeloc") && "y".equals(params.getString("bind_storeloc"));
        if (isBindToStoreloc) {
            // 设置下一步骤
            nextStep = "select_stock_mtrl_table";
        }
        // 名称\步骤
        vo.addStep(nextStep, "input_qty", nextStep, "select_store_code");
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
                .addComponent(inputComponent);
        vo.setFormComponent(formComponent);
        /** 获取Info展示组件 */
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code");
        // Same fields as getInfoComponent, except the cont code is taken from the selected stock
        // row's mtrl_code rather than from params.
        scanInfoComponent.addInfo(messageHelper.get("column.cont_change_code"), DataRowUtils.getStringOrDef(params, "cont_change_code", ""), "cont_change_code")
                .addInfo(messageHelper.get("column.cont_change_type"), columnMapHelper.getColumnValueName("cont_change_type", params.getString("cont_change_type")), "cont_change_type")
                .addInfo(messageHelper.get("column.cont_code"), selectMtrlDtRow.getObject("mtrl_code"), "cont_code")
                .addInfo(messageHelper.get("mas.msg.0802"), DataRowUtils.getStringOrDef(params, "change_and_uncmp_qty", ""), "change_and_uncmp_qty")
                .addInfo(messageHelper.get("column.store_code"), DataRowUtils.getStringOrDef(params, "store_code", ""), "store_code")
                .addInfo(messageHelper.get("column.store_name"), DataRowUtils.getStringOrDef(params, "store_name", ""), "store_name");
        // 当缓存中有值且绑定的标志是true时
        if (isBindToStoreloc && params.existsAndNotEmpty("to_storeloc_code")) {
            // The target location is listed only when binding is on and a location was scanned.
            scanInfoComponent.addInfo(messageHelper.get("column.wms_to_storeloc_code"), params.getString("to_storeloc_code"), "to_storeloc_code");
        }
        // Looks up the material record for the selected row to show its name and description. The
        // stock quantity comes from the row itself.
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", selectMtrlDtRow, 1L);
        scanInfoComponent.addInfo(messageHelper.get("column.cont_name"), mtrlRow.getObject("mtrl_name"), "cont_name");
        scanInfoComponent.addInfo(messageHelper.get("column.cont_desc"), mtrlRow.getObject("mtrl_desc"), "cont_desc");
        scanInfoComponent.addInfo(messageHelper.get("wms.msg.0536"), selectMtrlDtRow.getString("lpn_qty"), "lpn_qty");

        vo.addInfoComponent(scanInfoComponent);
        /** 按钮显示设置 */
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, "input_qty", params);
    }

    /**
     * Builds a scan screen for an LPN or pack QR code in the lpn_qrcode field. Its step is
     * scan_code for both current and next, so a submission is handled like the other scan steps.
     */
    private void getPdaHtmlVoByScanLpn(DataRow params, DataRow result) {
        // 判断是否来自绑定库位的流程
        boolean isForBindStoreloc = params.existsAndNotEmpty("bind_storeloc") && "y".equals(params.getString("bind_storeloc"));
        String def = isForBindStoreloc ? "y" : "n";


        /** 构建基础PDA对象 */
        PdaHtmlVo vo = new PdaHtmlVo();
        /** 创建表单 */
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("common.ui.pda.lpnorpacklpnqrcode")))
                        .setName("lpn_qrcode")
                        .setRequire("y")
                        .setFocus("y")
                        .setTrigger("enter")
                        .setAfterToolBtnFn("submitNextStep")
                        .setBlind("n")
                );

        /** 获取Info展示组件 */
        // 设置Info展示栏
        InfoComponent scanInfoComponent = getInfoComponent(params, result, vo, isForBindStoreloc);
        vo.addInfoComponent(scanInfoComponent);

        // 名称\步骤
        String currStep = "scan_code";

        vo.addStep(PdaUtils.getCurrentStep(params), currStep, currStep, "select_store_code");
        vo.setFormComponent(formComponent);
        /** 按钮显示设置 */
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currStep, params);
    }


    /**
     * Builds the screen shown after a partial save. It uses the scan_code step, so the next scan
     * is handled by the scan case.
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        // 创建表单
        PdaHtmlVo vo = new PdaHtmlVo();

        /** 设置步骤条 */
        String currentStep = "scan_code";
        // The next step is scan_code in both branches. Binding only adds the last-step button.
        // Buttons are set here directly instead of through setButtonComponent.
        String nextStep = "scan_code";
        if (params.existsAndNotEmpty("bind_storeloc") && "y".equals(params.getString("bind_storeloc"))) {
            nextStep = "scan_code";
            vo.addShowButtonComponent(new String[]{"select_store_code", "lastButton"});
        } else {
            vo.addShowButtonComponent(new String[]{"select_store_code"});
        }
        vo.addStep(currentStep, currentStep, nextStep, "select_store_code");
        /** 创建成功对话框 */
        setSuccessDialogComponent(params, nextStep, vo);
        /** 设置最后一次操作信息 */
        setHistoryInfoComponent(params, vo);

        // The same bind flag decides whether the scan panel lists the bound target location.
        boolean isBindToStoreloc = params.existsAndNotEmpty("bind_storeloc") && "y".equals(params.getString("bind_storeloc"));
        /** 创建Info信息展示栏 */
        InfoComponent scanInfoComponent = getInfoComponent(params, result, vo, isBindToStoreloc);
        vo.addInfoComponent(scanInfoComponent);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    /**
     * Builds the success tip that jumps to the given step and clears the lpn_qrcode and
     * new_pack_lpn_qrcode fields.
     */
    private void setSuccessDialogComponent(DataRow params, String currentStep, PdaHtmlVo vo) {
        // 参数
        Params tempData = new Params();
        // The tip's temp data carries bind_storeloc and to_storeloc_code, so the binding and its
        // location stay in place for the next scan.
        boolean isBindStoreloc = params.existsAndNotEmpty("bind_storeloc") && "y".equals(params.getString("bind_storeloc"));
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
     * Needs bs_lpn_stock and mas_cont_change_dt_table in params, because their values are read
     * without a null check. The material code comes from the LPN stock row.
     */
    private void setHistoryInfoComponent(DataRow params, PdaHtmlVo vo) {
        DataRow lpnStockDataRow = params.getObject("bs_lpn_stock", DataRow.class);
        DataTable selectTable = params.getObject("mas_cont_change_dt_table", DataTable.class);
        selectTable.get(0);
        // 历史展示组件
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
                .addInfo(messageHelper.get("column.cont_change_code"), params.getString("cont_change_code"), "cont_change_code")
                .addInfo(messageHelper.get("column.cont_change_type"), columnMapHelper.getColumnValueName("cont_change_type", params.getString("cont_change_type_name")), "cont_change_type")
                .addInfo(messageHelper.get("column.cont_code"), lpnStockDataRow.getString("mtrl_code"), "cont_code")
                .addInfo(messageHelper.get("column.lpn_qty"), params.getString("lpn_qty"), "lpn_qty")
                .addInfo(messageHelper.get("column.store_code"), params.getString("store_code"), "store_code")
                .addInfo(messageHelper.get("column.store_name"), params.getString("store_name"), "store_name");
        // The storage location line appears only when storeloc_code is present and not empty.
        if (params.existsAndNotEmpty("storeloc_code")) {
            historyInfoComponent.addInfo(messageHelper.get("column.storeloc_code"), params.getObject("storeloc_code"), "storeloc_code");
        }
        // Material name and description come from the bs_mtrl record matched to the LPN stock row.
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", lpnStockDataRow, 1L);
        historyInfoComponent.addInfo(messageHelper.get("column.cont_name"), mtrlRow.getObject("mtrl_name"), "cont_name");
        historyInfoComponent.addInfo(messageHelper.get("column.cont_desc"), mtrlRow.getObject("mtrl_desc"), "cont_desc");
        // 数据绑定到渲染对象
        vo.addInfoComponent(historyInfoComponent);
    }


    /**
     * Builds the shared scan-info panel from params. Missing values show as empty strings.
     */
    private InfoComponent getInfoComponent(DataRow params, DataRow result, PdaHtmlVo vo, boolean isForBindStoreloc) {
        // 设置Info展示栏
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code");
        scanInfoComponent.addInfo(messageHelper.get("column.cont_change_code"), DataRowUtils.getStringOrDef(params, "cont_change_code", ""), "cont_change_code")
                .addInfo(messageHelper.get("column.cont_change_type"), columnMapHelper.getColumnValueName("cont_change_type", params.getString("cont_change_type")), "cont_change_type")
                .addInfo(messageHelper.get("column.cont_code"), DataRowUtils.getStringOrDef(params, "cont_code", ""), "cont_code")
                .addInfo(messageHelper.get("mas.msg.0802"), DataRowUtils.getStringOrDef(params, "change_and_uncmp_qty", ""), "change_and_uncmp_qty")
                .addInfo(messageHelper.get("column.store_code"), DataRowUtils.getStringOrDef(params, "store_code", ""), "store_code")
                .addInfo(messageHelper.get("column.store_name"), DataRowUtils.getStringOrDef(params, "store_name", ""), "store_name");
        // 当缓存中有值且绑定的标志是true时
        if (isForBindStoreloc && params.existsAndNotEmpty("to_storeloc_code")) {
            // The target location is added only when binding is on and a location value exists.
            // Name and description always come last.
            scanInfoComponent.addInfo(messageHelper.get("column.wms_to_storeloc_code"), params.getString("to_storeloc_code"), "to_storeloc_code");
        }
        scanInfoComponent.addInfo(messageHelper.get("column.cont_name"), DataRowUtils.getStringOrDef(params, "cont_name", ""), "cont_name");
        scanInfoComponent.addInfo(messageHelper.get("column.cont_desc"), DataRowUtils.getStringOrDef(params, "cont_desc", ""), "cont_desc");

        return scanInfoComponent;
    }

    /**
     * 查询换货明细，供PDA表格使用（最多返回50条）
     */
    public DataRow getContChangeDtMtrl(DataRow params) {
        // Caps the query at 50 rows. The max_top key is removed afterwards, so the caller's params
        // return without the cap.
        params.setInt("max_top", 50);
        DataRow result = masContChangeService.getContChangeDtMtrl(params);
        params.remove("max_top");
        return result;
    }


}
