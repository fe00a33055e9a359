/*
 * Drives a handheld (PDA) outbound screen flow in six steps: pick a company and flow bill, pick a
 * detail row, scan a code, pick a stock row, enter a quantity, then save. `saveByNotId` reads the
 * step the device just submitted and asks `masContFlowOutByNotIdService` to check that step's
 * input. It then builds a `PdaHtmlVo` describing the next screen and writes it into `result`
 * through `PdaUtils.convertToStepVueJsonObj`. The class keeps no per-user state. Every selection,
 * scan and quantity comes back with each request inside `params`, which is why later steps re-run
 * earlier checks.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mas.contmanage.MasContFlowOutByNotIdService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.IntComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaStepModel;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 易装周转 pda vo模型
 */
public class MasPdaContFlowOutByNotIdVoService extends BaseService {

    /**
     * Component name of the detail table. The device returns the row chosen there under this key
     * in `params`, and `getSelectTableRow` reads it back from that key.
     */
    private static final String MAS_CONT_FLOW_MD_TABLE = "mas_cont_flow_md_table";
    /**
     * Component name of the stock table. The row chosen there is read from `params` under this key
     * when the quantity screen is built.
     */
    private static final String MAS_CONT_STOCK_TABLE = "mas_cont_stock_table";

    /**
     * All validation, data loading and saving is delegated to this service; this class only
     * assembles screen models.
     */
    @Autowired
    private MasContFlowOutByNotIdService masContFlowOutByNotIdService;
    /**
     * Turns coded column values into display names, in `addInfo` and in the completion message of
     * the success dialog.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * `currentStep` names the screen that was just submitted, not the one to show. Each case first
     * checks that screen's input, then builds the following screen into `result`. For example,
     * "scan_code" checks the bill and the scanned code and then renders the stock table. An
     * unmatched step falls to `default` and `result` is returned untouched.
     */
    public DataRow saveByNotId(DataRow params, DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);
        try {
            switch (currentStep) {
            // "start" needs no checks; it only renders the bill selection form.
            case "start":
                this.getPdaHtmlVoByStartStep(params, result);
                break;
            case "select_bill":
                // 检查是否选择了发货单
                this.masContFlowOutByNotIdService.checkSelectContFlowCode(params);

                this.getPdaHtmlVoByStepShowContMdTable(params, result);
                break;
            // The checks run before any screen is built. If one throws `ClientConfirmException`,
            // the catch below answers with a confirm reply and no next screen is produced.
            case "select_cont_flow_md_table":
                this.masContFlowOutByNotIdService
                        .checkSelectMdRow(this.getSelectTableRow(params, MAS_CONT_FLOW_MD_TABLE));
                this.masContFlowOutByNotIdService.checkSelectContFlowCode(params);

                this.getPdaHtmlVoByStepScanCode(params, result);
                break;
            case "scan_code":
                this.masContFlowOutByNotIdService.checkSelectContFlowCode(params);
                this.masContFlowOutByNotIdService.checkScanCode(params);

                this.getPdaHtmlVoByStepShowContStockTable(params, result);
                break;
            case "select_cont_stock_table":
                this.masContFlowOutByNotIdService.checkSelectContFlowCode(params);
                this.masContFlowOutByNotIdService.checkSelectStockRow(params);

                this.getPdaHtmlVoByStepInputFlowQty(params, result);
                break;
            // Each request carries the whole form state, so the bill, scan and stock-row checks
            // are repeated here before the quantity check. `saveData` runs only after every check
            // has passed. The end screen is built afterwards and reads completion flags from
            // `params`.
            case "input_flow_qty":
                this.masContFlowOutByNotIdService.checkSelectContFlowCode(params);
                this.masContFlowOutByNotIdService.checkScanCode(params);
                this.masContFlowOutByNotIdService.checkSelectStockRow(params);
                // 再次校验出库数量
                this.masContFlowOutByNotIdService.checkFlowQty(params);
                // 业务处理
                this.masContFlowOutByNotIdService.saveData(params);
                // 返回VO模型数据
                this.getPdaHtmlVoByEndStep(params, result);
                break;
            default:
                break;
            }
        } catch (ClientConfirmException e) {
            // Only `ClientConfirmException` is turned into a confirm model; any other exception
            // leaves this method.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
        return result;
    }

    /**
     * 出库商品行数据
     * 
     * @param params
     * @return
     */
    public DataRow getContFlowMdDt(DataRow params) {
        // Also used by `setUpdateCacheComponent` to reload the detail rows after a save, so the
        // refreshed table matches stored data.
        return this.masContFlowOutByNotIdService.getContFlowMdDt(params);
    }

    /**
     * 库存数据
     * 
     * @param params
     * @return
     */
    public DataRow getMasContStockData(DataRow params) {
        return this.masContFlowOutByNotIdService.getMasContStockData(params);
    }

    /**
     * 拼接结束步骤vo报文数据
     * 
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByEndStep(DataRow params, DataRow result) {
        // The end screen reuses the "input_flow_qty" step model and adds three things: the
        // last-operation history, a success dialog, and a cache refresh. The dialog is built
        // before the refresh check because the check reads the dialog's skip step.
        String currentStep = "input_flow_qty";
        PdaHtmlVo vo = new PdaHtmlVo();
        this.setPdaStepModel(params, vo, currentStep);
        // 最近一次操作历史
        this.addHistoryInfoComponent(params, vo);
        // 弹框
        this.setDialogComponent(params, vo);
        // 修改下载表报文
        if (!"select_bill".equals(vo.getDialogComponent().getSkipToStep())) {
            // Runs only while the dialog keeps the user on the same bill. When the dialog jumps
            // back to "select_bill", the detail table is not refreshed.
            this.setUpdateCacheComponent(params, vo);
        }
        PdaUtils.convertToStepVueJsonObj(result, vo, "input_flow_qty", params);
    }

    /**
     * 拼接填写出库数量步骤vo
     * 
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStepInputFlowQty(DataRow params, DataRow result) {
        String currentStep = "input_flow_qty";
        // This is the stock row chosen on the previous screen. Its columns feed the scan info, and
        // its `stock_qty` is appended below that info.
        DataRow selectRow = this.getSelectTableRow(params, MAS_CONT_STOCK_TABLE);

        PdaHtmlVo vo = new PdaHtmlVo();
        // A single required integer field that takes focus, opens the keyboard and submits on
        // enter. It is prefilled with `def_flow_qty` from `params`.
        FormComponent formComponent = new FormComponentHandler().build().setName(PdaConstants.PDA_FORM).setScanForm("y")
                .addComponent(
                        new IntComponentHandler().build()
                                .setBaseDataOverride("int",
                                        messageHelper.getAsFormat("common.ui.pda.pleaseinput",
                                                new Object[] { messageHelper.getColumn("qty") }),
                                        "qty")
                                .setRequire("y").setFocus("y").setKeyBoard("y").setTriggerOverride("enter")
                                .setAfterToolBtnFnOverride("submitNextStep")
                                .setDefaultValue(params.getNumeric("def_flow_qty")));
        vo.setFormComponent(formComponent);

        // 保存下载表数据
        this.setUpdateCacheComponent(params, vo);
        // 扫码列表
        this.addScanInfoComponent(params, selectRow, vo);
        // Uses the name "scanInfo", the same name as the component built by
        // `addScanInfoComponent`. The stock quantity is therefore reported under that name.
        InfoComponent appendInfoComponent = new AppendInfosComponentHandler().build().setName("scanInfo");
        // Unlike the other scan info fields, `stock_qty` is read from the stock row, not from
        // `params`.
        this.addInfo(appendInfoComponent, selectRow, "stock_qty");
        vo.addInfoComponent(appendInfoComponent);

        // The step model is set before `setButtonComponent`, because that method reads the current
        // step from `vo`.
        this.setPdaStepModel(params, vo, currentStep);
        this.setButtonComponent(vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, "input_flow_qty", params);
    }

    /**
     * 拼接显示库存数据步骤vo
     * 
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStepShowContStockTable(DataRow params, DataRow result) {
        // The scanned text is treated as a storage location code if the service reports it as one;
        // otherwise it is treated as a `cont_md_code`. For example, a scan judged to be a location
        // becomes `{storeloc_code: <scan>}` in `checkParams`. That key and value then fill the
        // empty-table message.
        String currentStep = "select_cont_stock_table";

        // 是否库位编码
        String code = this.masContFlowOutByNotIdService.isScanCodeType(params, "storeloc_code") ?
                "storeloc_code" : "cont_md_code";

        DataRow checkParams = DataRowImpl.create();
        checkParams.setString(code, params.getString("scan_code"));

        // Built up front so the table can show it itself when its data load returns no rows.
        String errorMsg = messageHelper.getAsFormat("mas.msg.1145",
                new Object[] { checkHelper.getColumnNameAndValue(checkParams, code) });
        // Rows are keyed by `cont_md_code`. `setNullTableNotToNext("y")` together with `errorMsg`
        // keeps the user on this screen when no stock matches the scan. The rows are loaded from
        // the given URL.
        TableComponent flowContDt = new TableComponentHandler().build().setName(MAS_CONT_STOCK_TABLE)
                .setLabel(messageHelper.get("wms.msg.0224")).addColModel("cont_md_code", "n", null, null)
                .addColModel("stock_qty", "n", null, null).addColModel("flow_out_qty", "n", null, null)
                .addColModel("cmp_qty", "n", null, null).addColModel("uncmp_qty", "n", null, null)
                .addColModel("storeloc_code", "n", null, null).addColModel("cont_md_name", "n", null, null)
                .addColModel("cont_md_type", "n", null, null).addPrimaryKeys(new String[] { "cont_md_code" })
                .setNullTableNotToNext("y").setNullDataMessage(errorMsg)
                .setUrl("mas/masContManage/pdaContFlowOut/getMasContStockDataByNotId");

        PdaHtmlVo vo = new PdaHtmlVo();
        vo.addTableComponent(flowContDt);
        // The step name is passed as a literal equal to `currentStep`; both must stay in step with
        // the "select_cont_stock_table" case in `saveByNotId`.
        this.setPdaStepModel(params, vo, "select_cont_stock_table");
        this.setButtonComponent(vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, "select_cont_stock_table", params);
    }

    /**
     * 拼接扫码步骤vo
     * 
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStepScanCode(DataRow params, DataRow result) {
        String currentStep = "scan_code";
        PdaHtmlVo vo = new PdaHtmlVo();
        // One scan text box that takes focus and submits on enter. Its value arrives as
        // "scan_code" in the next request, where `checkScanCode` reads it.
        FormComponent formComponent = new FormComponentHandler().build().setName(PdaConstants.PDA_FORM).setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build().setName("scan_code").setFocus("y")
                        .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep")
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
                                new Object[] { messageHelper.get("mas.msg.0787") })));
        vo.setFormComponent(formComponent);

        // The detail row chosen on the previous screen supplies the product and quantity lines
        // shown while scanning.
        DataRow selectRow = this.getSelectTableRow(params, MAS_CONT_FLOW_MD_TABLE);
        this.addScanInfoComponent(params, selectRow, vo);

        this.setPdaStepModel(params, vo, "scan_code");
        this.setButtonComponent(vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, "scan_code", params);
    }

    /**
     * 拼接商品数据步骤vo
     * 
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStepShowContMdTable(DataRow params, DataRow result) {
        String currentStep = "select_cont_flow_md_table";

        // Lists the bill's detail rows, keyed by `cont_md_code` and loaded from the URL. An empty
        // list keeps the user from moving to the scan step.
        TableComponent flowContDt = new TableComponentHandler().build().setName(MAS_CONT_FLOW_MD_TABLE)
                .setNullTableNotToNext("y").setLabel(messageHelper.get("mas.msg.0509"))
                .addColModel("cont_md_code", "n", null, null).addColModel("cont_md_name", "n", null, null)
                .addColModel("cont_md_type", "n", null, null).addColModel("flow_out_qty", "n", null, null)
                .addColModel("cmp_qty", "n", null, null).addColModel("uncmp_qty", "n", null, null)
                .addPrimaryKeys(new String[] { "cont_md_code" })
                .setUrl("mas/masContManage/pdaContFlowOut/getContFlowMdDtByNotId");

        PdaHtmlVo vo = new PdaHtmlVo();
        vo.addTableComponent(flowContDt);
        this.setPdaStepModel(params, vo, "select_cont_flow_md_table");
        this.setButtonComponent(vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, "select_cont_flow_md_table", params);
    }

    /**
     * 初始显示发货单步骤
     * 
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // The first screen offers a company selector and a flow bill selector, plus read-only
        // store code and name fields. The company defaults to the value the authority helper
        // returns.
        String currentStep = "select_bill";
        PdaHtmlVo vo = new PdaHtmlVo();

        // `authorityHelper` and `messageHelper` are not declared here; they are inherited from
        // `BaseService`.
        FormComponent formComponent = new FormComponentHandler().build().setName(PdaConstants.PDA_FORM)
                // 所属公司
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("org_code"))
                        .setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org"))
                // 发货单号
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("cont_flow_code")).setName("cont_flow_code")
                        .setSelectorCode("mas_cont_flow"))

                // 门店编码
                .addComponent(new SpanComponentHandler().build().setLabel(messageHelper.getColumn("store_code"))
                        .setName("store_code").setReadonly("y"))
                // 门店名称
                .addComponent(new SpanComponentHandler().build().setLabel(messageHelper.getColumn("store_name"))
                        .setName("store_name").setReadonly("y").setRequire("n"))

        ;

        // The form's field names (`org_code`, `cont_flow_code`, `store_code`, `store_name`) are
        // the keys that later screens read back from `params`.
        vo.setFormComponent(formComponent);
        this.setPdaStepModel(params, vo, "select_bill");
        this.setButtonComponent(vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, "select_bill", params);
    }

    /**
     * 获得选中数据
     * 
     * @param params
     * @return
     */
    private DataRow getSelectTableRow(DataRow params, String tableName) {
        // Expects `params` to hold a non-empty `DataTable` under `tableName`. Only index 0 is
        // read, so any further rows sent with it are ignored.
        DataTable dataTable = params.getObject(tableName, DataTable.class);
        return dataTable.get(0);
    }

    /**
     * 保存下载表数据
     * 
     * @param params
     * @param vo
     */
    private void setUpdateCacheComponent(DataRow params, PdaHtmlVo vo) {
        // Reloads the detail rows of the current bill from the service and reads the table out of
        // the returned row.
        DataTable showTable = this.getContFlowMdDt(params).getObject(MAS_CONT_FLOW_MD_TABLE,
                DataTable.class);

        // With no rows left, nothing is added, so the device keeps its cached table unchanged.
        if (showTable.isNotEmpty()) {
            DataRow selectRow = this.getSelectTableRow(params, MAS_CONT_FLOW_MD_TABLE);
            String[] tableKey = { "cont_md_code" };
            // Hands the selected row, its key column and the fresh rows to `PdaUtils`, which fills
            // the cache component of `vo`. The scan info below is then rebuilt from the row that
            // component reports as selected.
            PdaUtils.setUpdateCacheComponent(params, MAS_CONT_FLOW_MD_TABLE, true, selectRow, tableKey, showTable, vo);

            // 保存下载表数据
            vo.getCacheComponent().setUpdateTable("y");
            // 添加提示信息
            this.addScanInfoComponent(params, vo.getCacheComponent().getSelectRow(), vo);
        }
    }

    /**
     * 设置弹框
     * 
     * @param params
     * @param vo
     */
    private void setDialogComponent(DataRow params, PdaHtmlVo vo) {
        // Defaults to returning to the scan step with a generic success message. The checks below
        // may replace the message and the target. `flow_audit_stat` and `out_by_num_cmp` are
        // tested after `current_complete_flag`, so their messages win. For example,
        // `current_complete_flag` "y" together with `flow_audit_stat` 3 shows "mas.msg.1144" and
        // jumps to "select_bill".
        String flowCode = params.getString("cont_flow_code");
        String skipStep = "scan_code";
        //操作成功
        String successMsg = messageHelper.get("common.ui.pda.operatesuccess");

        // 商品数量已完成
        if (BsUtils.checkColumnEquals(params, "current_complete_flag", "y")) {
            successMsg = messageHelper.getAsFormat("mas.msg.1153", new Object[] { params.getString("cont_md_code") });
        }
        // 发货单已完成
        if (3 == params.getInt("flow_audit_stat")) {
            skipStep = "select_bill";
            successMsg = messageHelper.getAsFormat("mas.msg.1144", new Object[] { flowCode });

            // 下载表全部完成
        } else if ("y".equals(params.getString("out_by_num_cmp"))) {
            skipStep = "select_bill";
            // The second placeholder is the display name of value 2 in the `cont_mg_type` column
            // mapping.
            successMsg = messageHelper.getAsFormat("mas.msg.1143", new Object[] { flowCode,
                    columnMapHelper.getColumnValueName("cont_mg_type", 2) });
        }

        // Returning to bill selection clears the bill field; staying on the bill clears only the
        // scan box, ready for the next scan.
        String clearCode = "select_bill".equals(skipStep) ?
                "cont_flow_code" : "scan_code";

        // The dialog's `skipToStep` is read back by `getPdaHtmlVoByEndStep`, so it must be set
        // here before that method checks it.
        DialogComponent dialogComponent = new ScanTipComponentHandler().build().setTag("scanTip").setMessage(successMsg)
                .setAfterToolBtnFn("skipToStep").setSkipToStep(skipStep).addClearComponent(clearCode);
        vo.setDialogComponent(dialogComponent);
    }

    /**
     * 设置Model模型
     * 
     * @param params
     * @param vo
     * @param currentStep
     */
    private void setPdaStepModel(DataRow params, PdaHtmlVo vo, String currentStep) {
        // `lastStep` is the step of the incoming request. It picks the next step and the step the
        // return button goes to, which defaults to "select_bill". For the two steps after
        // scanning, the last step is rewritten to "scan_code" so going back lands on the scan
        // screen. On "start" no case matches, so the next step equals `currentStep`
        // ("select_bill").
        String lastStep = PdaUtils.getCurrentStep(params);
        PdaStepModel pdaStepModel = new PdaStepModel();
        pdaStepModel.setLastStep(lastStep);
        pdaStepModel.setCurrentStep(currentStep);
        pdaStepModel.setReturnStep("select_bill");
        String nextStep = currentStep;
        switch (lastStep) {

        case "select_bill":
            nextStep = "select_cont_flow_md_table";
            break;
        case "select_cont_flow_md_table":
            nextStep = "scan_code";
            pdaStepModel.setReturnStep("select_cont_flow_md_table");
            break;
        case "scan_code":
            nextStep = "input_flow_qty";
            pdaStepModel.setReturnStep("select_cont_flow_md_table");
            break;
        // Example: submitting the stock table renders the quantity screen with next
        // "input_flow_qty", last "scan_code" and return "select_cont_flow_md_table".
        case "select_cont_stock_table":
            nextStep = "input_flow_qty";
            pdaStepModel.setLastStep("scan_code");
            pdaStepModel.setReturnStep("select_cont_flow_md_table");
            break;
        // Used by the end screen after a save, which stays on the quantity step model.
        case "input_flow_qty":
            nextStep = "input_flow_qty";
            pdaStepModel.setReturnStep("select_cont_flow_md_table");
            pdaStepModel.setLastStep("scan_code");
            break;
        default:

        }

        pdaStepModel.setNextStep(nextStep);
        vo.setStepModel(pdaStepModel);
    }

    /**
     * 设置按钮
     * 
     * @param vo
     */
    private void setButtonComponent(PdaHtmlVo vo) {
        // Only "select_bill" creates buttons: six of them, with only "nextButton" visible. Every
        // other step just lists names of those buttons to show, so the names here must match the
        // ones created there.
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
        // 初始步骤
        case "select_bill":
            vo.addButtonComponent(new ButtonComponentHandler().build()
                    .setLabel(messageHelper.get("common.ui.pda.nextstep")) // 下一步
                    .setName("nextButton").setHide("n"))

                    .addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("common.ui.pda.laststep")) // 上一步
                            .setName("lastButton").setHide("y"))

                    .addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("common.ui.pda.selectbill")) // 选择发货单
                            .setName("select_bill").setHide("y").setTrigger("click")
                            .setAfterToolBtnFn("skipToStep").setSkipToStep("select_bill"))
                    .addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("common.ui.pda.return")) // 返回
                            .setName("returnButton").setHide("y"))

                    .addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("common.ui.pda.skip")) // 跳过
                            .setName("skipButton").setHide("y"))

                    .addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("common.ui.pda.refresh")) // 刷新
                            .setName("refreshButton").setHide("y"));
            break;
        // 扫码步骤
        case "scan_code":
            // The scan step shows only skip and return.
            vo.addShowButtonComponent(new String[] { "skipButton", "returnButton" });
            break;
        case "select_cont_flow_md_table":
            vo.addShowButtonComponent(
                    new String[] { "nextButton", "refreshButton", "select_bill" });
            break;
        case "select_cont_stock_table":
            vo.addShowButtonComponent(new String[] { "lastButton", "nextButton" });
            break;
        case "input_flow_qty":
            vo.addShowButtonComponent(new String[] { "lastButton", "returnButton" });
            break;
        // 其他显示返回按钮
        default:
            // Fallback for any other step: only the return button is shown.
            vo.addShowButtonComponent(new String[] { "returnButton" });
        }
    }

    /**
     * 添加扫描信息提示
     * 
     * @param params
     * @param selectRow
     * @param vo
     */
    private void addScanInfoComponent(DataRow params, DataRow selectRow, PdaHtmlVo vo) {
        // Mixes two sources. Bill-level fields (company, bill, store, supplier, customer) come
        // from `params`. Product fields and planned, completed and open quantities come from
        // `selectRow`, which may be a detail row or a stock row.
        InfoComponent infoComponent = new InfosComponentHandler().build().setName("scanInfo");
        //所属公司/门店
        this.addInfo(infoComponent, params, "org_code");
        // 发货单号
        this.addInfo(infoComponent, params, "cont_flow_code");
        // 药品编码
        this.addInfo(infoComponent, selectRow, "cont_md_code");
        // 计划数量
        this.addInfo(infoComponent, selectRow, "flow_out_qty");
        // Combines two values into one line. For example, `cmp_qty` 3 and `uncmp_qty` 7 give one
        // entry keyed "un_and_cmp_qty", whose label joins both column names and whose value joins
        // 3 and 7 through the "common.ui.pda.oneandother" pattern.
        BigDecimal cmpQty = selectRow.getNumeric("cmp_qty");
        BigDecimal unCmpQty = selectRow.getNumeric("uncmp_qty");
        infoComponent.addInfo(
                messageHelper.getAsFormat("common.ui.pda.oneandother",
                        new Object[] { messageHelper.getColumn("cmp_qty"), messageHelper.getColumn("uncmp_qty") }),
                messageHelper.getAsFormat("common.ui.pda.oneandother", new Object[] { cmpQty, unCmpQty }),
                "un_and_cmp_qty");

        //门店信息
        this.addInfo(infoComponent, params, "store_code");
        // `store_code` and `store_name` are always added. Supplier and customer pairs are added
        // only when their code is present and not empty.
        this.addInfo(infoComponent, params, "store_name");
        // 供应商
        if (params.existsAndNotEmpty("sup_code")) {
            this.addInfo(infoComponent, params, "sup_code");
            this.addInfo(infoComponent, params, "sup_name");
        }
        // 客户信息
        if (params.existsAndNotEmpty("cust_code")) {
            this.addInfo(infoComponent, params, "cust_code");
            this.addInfo(infoComponent, params, "cust_name");
        }
        //商品信息
        this.addInfo(infoComponent, selectRow, "cont_md_name");
        this.addInfo(infoComponent, selectRow, "cont_md_type");
        vo.addInfoComponent(infoComponent);
    }

    /**
     * 添加最近一次扫码提示信息
     * 
     * @param params
     * @param vo
     */
    private void addHistoryInfoComponent(DataRow params, PdaHtmlVo vo) {
        // Every field is read from `params`, so it shows what was just submitted. The entered
        // `qty` is shown under the `flow_out_qty` column label.
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                // 最近一次扫码信息
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");
        //所属公司/门店
        this.addInfo(historyInfoComponent, params, "org_code");
        // 发货单号
        this.addInfo(historyInfoComponent, params, "cont_flow_code");
        // 药品编码
        this.addInfo(historyInfoComponent, params, "cont_md_code");
        // 出库数量
        historyInfoComponent.addInfo(messageHelper.getColumn("flow_out_qty"), params.getNumeric("qty"), "qty");

        //门店信息
        this.addInfo(historyInfoComponent, params, "store_code");
        // As in the scan info, the supplier and customer pairs are added only when their code is
        // present.
        this.addInfo(historyInfoComponent, params, "store_name");
        // 供应商
        if (params.existsAndNotEmpty("sup_code")) {
            this.addInfo(historyInfoComponent, params, "sup_code");
            this.addInfo(historyInfoComponent, params, "sup_name");
        }
        // 客户信息
        if (params.existsAndNotEmpty("cust_code")) {
            this.addInfo(historyInfoComponent, params, "cust_code");
            this.addInfo(historyInfoComponent, params, "cust_name");
        }
        //商品信息
        this.addInfo(historyInfoComponent, params, "cont_md_name");
        this.addInfo(historyInfoComponent, params, "cont_md_type");
        vo.addInfoComponent(historyInfoComponent);
    }

    /**
     * 添加提示信息
     * 
     * @param params
     * @param columnCode
     */
    private void addInfo(InfoComponent infoComponent, DataRow params, String columnCode) {
        // Starts from the raw string value. If the column has a value mapping, the value is
        // replaced by its display name; integer-looking strings are parsed first so the integer
        // lookup is used. For example, "2" becomes `getColumnValueName(columnCode, 2)`, while "A"
        // uses the string lookup.
        String value = params.getString(columnCode);
        if (this.columnMapHelper.exists(columnCode)) {
            if (CoreUtils.isInteger(value)) {
                value = this.columnMapHelper.getColumnValueName(columnCode, Integer.parseInt(value));
            } else {
                value = this.columnMapHelper.getColumnValueName(columnCode, value);
            }
        }
        // `cont_md_type` gets the fixed label "mas.msg.2104" instead of its column label. Every
        // other column is labelled by its column name.
        if (StringUtils.equals("cont_md_type", columnCode)) {
            infoComponent.addInfo(messageHelper.get("mas.msg.2104"), value
                    , "cont_md_type");
        } else {
            infoComponent.addInfo(messageHelper.getColumn(columnCode), value, columnCode);
        }
    }
}
