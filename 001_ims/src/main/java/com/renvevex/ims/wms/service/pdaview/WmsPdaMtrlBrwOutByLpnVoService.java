/*
 * Runs a step-by-step handheld-terminal flow for lending out the materials of a borrow bill by
 * scanning lpn codes. saveByLpn reads the step the client is on and the step it asks for next. It
 * runs the matching check in WmsMtrlBrwOutByLpnService, then calls one of the getPdaHtmlVoBy
 * builders. Each builder assembles a PdaHtmlVo of forms, tables, info panels, buttons and a step
 * model, and writes it into result through PdaUtils.convertToStepVueJsonObj. All choices travel in
 * the params row across requests, and getPdaHtmlVoByStepScanLpnNext tests which fields are still
 * missing to pick the next screen. Saving runs only when is_save is y; the end screen, success
 * dialog and optional print data are then built in that order.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.common.service.wms.stockmanageattr.WmsMtrlBrwOutByLpnService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NumberComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaStepModel;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.pdademo.service.BasePdaService;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Keeps no per-request fields of its own: everything a later step needs must come back from the
 * client in params.
 */
public class WmsPdaMtrlBrwOutByLpnVoService extends BasePdaService {

    /**
     * Name of the stock-row table component that the user picks an lpn row from.
     */
    private final static String BS_LPN_STOCK_TABLE = "bs_lpn_stock_table";
    /**
     * Used in three places that must stay equal: the detail table component's name, the key
     * getBorrowMtrlData returns rows under, and the key getSelectRow reads the table from in
     * params.
     */
    private final static String WMS_BRW_MTRL_TABLE = "wms_brw_mtrl_table";

    /**
     * Supplies every check and save used here, plus the detail and stock data the screens show.
     */
    @Autowired
    private WmsMtrlBrwOutByLpnService wmsMtrlBrwOutByLpnService;
    /**
     * Used only for the split-print strategy value that shapes the lend-out way options.
     */
    @Autowired
    private WmsStrategyService wmsStrategyService;
    /**
     * Lets addInfo replace coded column values with their display names.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Used only to look up the print label template after a save.
     */
    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    /**
     * Passes straight to the service; the stock table in getPdaHtmlVoByStepSelectLpnStockTable
     * loads from a URL ending in this method's name.
     */
    public DataRow getWmsBrwBsLpnStockDt(DataRow params) {
        return this.wmsMtrlBrwOutByLpnService.getWmsBrwBsLpnStockDt(params);
    }

    /**
     * Wraps the service's uncompleted detail rows under WMS_BRW_MTRL_TABLE, the same name as the
     * detail table component, so the client can fill that table.
     */
    public DataRow getBorrowMtrlData(DataRow params) {
        DataTable mtrlData = this.wmsMtrlBrwOutByLpnService.getBrwMtrlUncmpData(params);
        return DataRowImpl.create().setObject(WMS_BRW_MTRL_TABLE, mtrlData);
    }

    /**
     * 按拼箱柜码出借pda终端服务
     *
     * @param params
     * @param result
     * @return
     */
    public DataRow saveByLpn(DataRow params, DataRow result) {
        // Entry point for every request of this flow: the current step picks a branch, each branch
        // checks the submitted input, then builds the next screen into result, which is also the
        // return value.
        String currentStep = PdaUtils.getCurrentStep(params); //当前步骤
        String nextStep = PdaUtils.getNextStep(params); //下一步骤

        // Drops any is_save sent by the client, so the save branch in
        // getPdaHtmlVoByStepScanLpnNext is reached only if a service call made later in this
        // request sets is_save to y again.
        params.remove("is_save");
        // A ClientConfirmException from any check or save becomes a confirmation response instead
        // of propagating; other exceptions pass through.
        try {
            switch (currentStep) {
                case "start":
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                case "select_bill":
                    // The bill choice arrives again with each request, so every step that depends
                    // on it checks it again.
                    this.wmsMtrlBrwOutByLpnService.checkSelectBrwCode(params);
                    getPdaHtmlVoByStepShowBrwMtrlTable(params, result);
                    break;
                case "select_brw_mtrl_table":
                    this.wmsMtrlBrwOutByLpnService.checkSelectBrwCode(params);
                    // 选择明细
                    this.wmsMtrlBrwOutByLpnService.checkSelectBrwMtrlRow(this.wmsMtrlBrwOutByLpnService.getSelectRow(params));
                    // The scan screen opens only after both the bill and the chosen detail row
                    // pass their checks.
                    getPdaHtmlVoByStepScanLpn(params, result);
                    break;
                case "scan_lpn":
                    this.wmsMtrlBrwOutByLpnService.checkSelectBrwCode(params);
                    // Within the scan step the requested next step picks the sub-path; the final
                    // else covers every other value, null included, and leads to quantity entry.
                    if ("scan_lpn_blind".equals(nextStep)) {
                        this.wmsMtrlBrwOutByLpnService.checkStepScanLpnBlind(params);
                        this.wmsMtrlBrwOutByLpnService.checkBlindEqualsSelectRow(params);
                        // When the blind pick matches the selected row, next_step is set to
                        // scan_lpn and the whole dispatch runs again on the same params and
                        // result. The inner call's return value is ignored; only what it writes
                        // into result counts.
                        if (BsUtils.checkColumnEquals(params, "blind_sel_row", "y")) {
                            params.setString("next_step", "scan_lpn");
                            saveByLpn(params, result);
                        } else {
                            // Otherwise the blind-pick screen is rebuilt and the user stays on the
                            // same step.
                            getPdaHtmlVoByStepScanLpnBlindNext(params, result);
                        }
                    } else if ("scan_new_pack_lpn".equals(nextStep)) {
                        // No check is made here: the outer-box scan screen is simply shown, and
                        // its input is checked once scan_new_pack_lpn is the current step.
                        getPdaHtmlVoByStepScanNewPackLpn(params, result);
                    } else if ("scan_new_lpn".equals(nextStep)) {
                        getPdaHtmlVoByStepScanNewLpn(params, result);
                    } else if ("scan_lpn".equals(nextStep)) {
                        // An explicit scan_lpn next step checks the scan and lets the
                        // field-by-field progression choose the screen, whereas the fallback below
                        // always goes to quantity entry.
                        this.wmsMtrlBrwOutByLpnService.checkStepScanLpn(params);
                        getPdaHtmlVoByStepScanLpnNext(params, result);
                    } else {
                        this.wmsMtrlBrwOutByLpnService.checkStepScanLpn(params);
                        getPdaHtmlVoByStepInputBrwQty(params, result);
                    }
                    break;
                // A submitted split quantity passes the same scan check, then the progression
                // looks for the next missing field.
                case "scan_split_brw_qty":
                    this.wmsMtrlBrwOutByLpnService.checkStepScanLpn(params);
                    getPdaHtmlVoByStepScanLpnNext(params, result);
                    break;
                case "scan_new_pack_lpn":
                    this.wmsMtrlBrwOutByLpnService.checkSelectBrwCode(params);
                    // After the outer-box code passes its check, the flow returns to the normal
                    // scan screen instead of moving on.
                    this.wmsMtrlBrwOutByLpnService.checkStepScanExtLpn(params);
                    getPdaHtmlVoByStepScanLpn(params, result);
                    break;
                case "scan_new_lpn":
                    // The new-lpn screen can follow either a stock-row choice or a direct scan, so
                    // the presence of select_lpn_id decides which check applies. Both then resume
                    // the progression.
                    if (params.existsAndNotEmpty("select_lpn_id")) {
                        this.wmsMtrlBrwOutByLpnService.checkStepSelectLpnStockTable(params);
                        getPdaHtmlVoByStepScanLpnNext(params, result);
                    } else {
                        this.wmsMtrlBrwOutByLpnService.checkStepScanLpn(params);
                        getPdaHtmlVoByStepScanLpnNext(params, result);
                    }
                    break;
                // Stock-row selection and quantity entry share one check before the progression
                // resumes.
                case "select_lpn_stock_table":
                case "scan_brw_qty":
                    this.wmsMtrlBrwOutByLpnService.checkStepSelectLpnStockTable(params);
                    getPdaHtmlVoByStepScanLpnNext(params, result);
                    break;
                case "select_lpn_brw_out_way":
                    // Checks the chosen lend-out way. With lpn_brw_out_way now present, the
                    // progression skips past the out-way screen to the split quantity or new-code
                    // tests.
                    this.wmsMtrlBrwOutByLpnService.checkStepSelectLpnMpOutWay(params);
                    getPdaHtmlVoByStepScanLpnNext(params,result);
                    break;
                // An unknown step writes nothing, and result is returned as it was received.
                default:
                    break;
            }
            return result;
        } catch (ClientConfirmException e) {
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
    }

    // 保存
    private void saveByLpnEnd(DataRow params) {
        // 判断是否全部为流水码
        if (this.wmsMtrlBrwOutByLpnService.isAllSeqLpn(params)) {
            // The service's all-seq test picks which of its two save routines runs.
            this.wmsMtrlBrwOutByLpnService.saveByLpnForPackLpn(params);
        } else {
            // The other path's pre-save check is skipped when the save happens during the scan_lpn
            // step; any other current step runs it first.
            if (!"scan_lpn".equals(PdaUtils.getCurrentStep(params))) {
                this.wmsMtrlBrwOutByLpnService.checkBeforeSaveForSeqLpn(params);
            }
            this.wmsMtrlBrwOutByLpnService.saveByLpnForSeqLpn(params);
        }
    }

    /**
     * 按拼箱柜码出借，空拣下一步，拼箱柜码盲拣
     *
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStepScanLpnBlindNext(DataRow params, DataRow result) {
        // Builds only a cache refresh, a scan panel and a step that stays where it is; no form or
        // buttons are added.
        PdaHtmlVo vo = new PdaHtmlVo();

        // 空拣
        if ("y".equals(params.getString("blind"))) {
            // 获取所有的明细
            DataTable showTable = this.wmsMtrlBrwOutByLpnService.getBrwMtrlUncmpData(params);
            // With blind at y, the detail rows are reloaded and pushed to the client cache keyed
            // by mtrl_code, with params itself given as the selected row. If the reload is empty,
            // or blind is not y, no cache or panel is added.
            if (showTable.isNotEmpty()) {
                String[] tableKey = {"mtrl_code"};
                // 刷新缓存
                PdaUtils.setUpdateCacheComponent(params, WMS_BRW_MTRL_TABLE, true, params, tableKey, showTable, vo);
                vo.getCacheComponent().setUpdateTable("y");
                // 添加扫描信息，定义变量
                addScanInfoComponent(params, vo.getCacheComponent().getSelectRow(), vo);
            }
        }

        // 当前的步骤
        String currentStep = PdaUtils.getCurrentStep(params);
        // 添加步骤
        vo.addStep(PdaUtils.getLastStep(params), currentStep, currentStep, "select_mtrl_table");
        // 转成vue的json对象
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 按拼箱柜码出借，扫描拼箱柜码下一步
     *
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStepScanLpnNext(DataRow params, DataRow result) {
        // Tests run in a fixed order and the first match wins, so each screen appears only after
        // the fields of earlier ones are filled. If nothing matches, result is left untouched.
        if (BsUtils.checkColumnEquals(params, "is_save", "y")) {
            // Save first. Then getPdaHtmlVoByEnd writes the end screen into result, and
            // getPdaHtmlVoByEndForPrint reads that same vo back to attach print data, so this
            // order is required.
            saveByLpnEnd(params);
            getPdaHtmlVoByEnd(params, result);
            //设置打印
            getPdaHtmlVoByEndForPrint(params, result);
        } else if (2 == params.getInt("scan_lpn_type") && "n".equals(params.getString("is_all_seq_lpn"))
                && params.notExistsOrIsEmpty("select_lpn_id")) {
            // Example: scan_lpn_type 2, is_all_seq_lpn n and no select_lpn_id send the user to
            // pick a stock row. Once select_lpn_id is set, the next test asks for select_brw_qty.
            getPdaHtmlVoByStepSelectLpnStockTable(params, result);
        } else if (params.existsAndNotEmpty("select_lpn_id") && params.notExistsOrIsNull("select_brw_qty")) {
            // With a stock row chosen, the quantity is asked for before the lend-out way.
            getPdaHtmlVoByStepInputBrwQty(params, result);
        } else if (params.existsAndNotEmpty("select_lpn_id") && params.notExistsOrIsEmpty("lpn_brw_out_way")) {
            getPdaHtmlVoByStepSelectLpnBrwOutWay(params, result);
        } else if (BsUtils.checkColumnEquals(params, "split_flag", "y")
                && params.notExistsOrIsNull("split_brw_qty")) {
            // Split quantity is asked for only while split_flag is y and no split_brw_qty has been
            // given.
            getPdaHtmlVoByStepSplitBrwQty(params, result);
        } else if (BsUtils.checkColumnEquals(params,"is_input_new_lpn_qrcode", "y")
                && params.notExistsOrIsNull("new_lpn_qrcode")) {
            // Last case: asks for a new lpn code when is_input_new_lpn_qrcode is y and none has
            // been scanned yet.
            getPdaHtmlVoByStepScanNewLpn(params, result);
        }
    }

    /**
     * 开始步骤
     *
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // First screen: an organisation selector preset to authorityHelper's default org code,
        // bill and optional store selectors, and the split-model choice. Its step model leads on
        // to select_brw_mtrl_table.
        String currentStep = "select_bill";
        FormComponent formComponent = new FormComponentHandler()
                .build().setName(PdaConstants.PDA_FORM)
                .addComponent(
                        new SelectorBoxComponentHandler().build()
                                .setName("org_code")
                                .setLabel(this.messageHelper.getColumn("org_code"))
                                .setSelectorCode("ims_org")
                                .setDefaultValue(this.authorityHelper.getDefOrgCode("select"))
                ).addComponent(
                        new SelectorBoxComponentHandler().build()
                                .setName("brw_code")
                                .setLabel(this.messageHelper.getColumn("brw_code"))
                                .setSelectorCode("wms_brw_hd")
                ).addComponent(
                        new SelectorBoxComponentHandler().build()
                                .setName("store_code")
                                .setLabel(this.messageHelper.getColumn("store_code"))
                                .setDesc(messageHelper.get("wms.msg.2379"))
                                .setSelectorCode("bs_store")
                                .setRequire("n")
                );

        // 后续拼箱码明细情况
        this.addSeqLpnSplitModelComponent(formComponent);
        PdaHtmlVo vo = new PdaHtmlVo();
        // The step model must be set before setButtonComponent, which reads the current step from
        // it; every builder here keeps this order.
        this.setPdaStepModel(params, vo, "select_bill");
        vo.setFormComponent(formComponent);
        // 设置按钮
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, "select_bill", params);
    }

    /**
     * 出借明细表
     *
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStepShowBrwMtrlTable(DataRow params, DataRow result) {
        String currentStep = "select_brw_mtrl_table";
        // The detail table loads from the getBrwMtrlData URL, cannot be passed while empty, and
        // uses mtrl_code as its primary key, the same key the cache refreshes match on.
        TableComponent brwMtrlTable = new TableComponentHandler()
                .build()
                .setName(WMS_BRW_MTRL_TABLE)
                //表体为空不可点击下一步
                .setNullTableNotToNext("y")
                .setLabel(this.messageHelper.get("bs.msg.0576")) //表体信息
                .addColModelsList(new String[]{"mtrl_code", "mtrl_name", "mtrl_desc", "brw_qty",
                        "brw_uncmp_qty", "brw_cmp_qty", "mtrl_spcl", "munit", "munit_name", "remark"})
                .addColModel("seq", "y", null, null)
                .addColModel("store_code", "y", null, null)
                .addColModel("storeloc_code", "y", null, null)
                .addPrimaryKeys(new String[]{"mtrl_code"})
                .setUrl("wms/wmsStockManageAttr/pdaBorrow/getBrwMtrlData");
        PdaHtmlVo vo = new PdaHtmlVo();
        vo.addTableComponent(brwMtrlTable);
        // Its step model sends the next submission to scan_lpn.
        this.setPdaStepModel(params, vo, "select_brw_mtrl_table");
        // 设置按钮
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, "select_brw_mtrl_table", params);
    }

    /**
     * 扫描盒码或整池码
     *
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStepScanLpn(DataRow params, DataRow result) {
        // Scan screen for a box or pack code; pressing Enter submits the next step.
        String currentStep = "scan_lpn";
        PdaHtmlVo vo = new PdaHtmlVo();
        FormComponent formComponent = new FormComponentHandler()
                .build().setName(PdaConstants.PDA_FORM).setScanForm("y")
                .addComponent(
                        new TextBoxComponentHandler().build()
                                .setName("lpn_qrcode")
                                .setFocus("y")
                                .setBlind("y")
                                .setTriggerOverride("enter")
                                .setAfterToolBtnFnOverride("submitNextStep")
                                .setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleasescan",
                                        new Object[]{this.messageHelper.get("common.ui.pda.lpnorpacklpnqrcode")}))
                );
        vo.setFormComponent(formComponent);
        // The panel describes row 0 of the detail table sent back in params, whichever row the
        // client puts first.
        DataRow selRow = getSelectRow(params);
        // 添加扫描信息，定义变量
        addScanInfoComponent(params, selRow, vo);
        // scan_lpn keeps itself as next step and returns to the detail table, so the user can scan
        // again after each code.
        this.setPdaStepModel(params, vo, "scan_lpn");
        // 设置按钮
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, "scan_lpn", params);
    }

    /**
     * 输入借出数量
     *
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStepInputBrwQty(DataRow params, DataRow result) {
        // Quantity entry for the chosen stock row: the number box writes select_brw_qty and starts
        // at max_input_qty from params.
        String currentStep = "scan_brw_qty";
        PdaHtmlVo vo = new PdaHtmlVo();
        FormComponent formComponent = new FormComponentHandler()
                .build().setName(PdaConstants.PDA_FORM).setScanForm("y")
                .addComponent(
                        new NumberComponentHandler().build()
                                .setValueType("n")
                                .setBaseDataOverride("number",
                                        this.messageHelper.getAsFormat("common.ui.pda.pleaseinput",
                                                new Object[]{this.messageHelper.get("wms.msg.2382")}), "select_brw_qty")
                                .setRequire("y")
                                .setFocus("y")
                                .setKeyBoard("y")
                                .setDefaultValue(params.getNumeric("max_input_qty"))
                                .setTriggerOverride("enter")
                                .setAfterToolBtnFnOverride("submitNextStep")
                );
        vo.setFormComponent(formComponent);

        // 当前步骤
        setPdaStepModel(params, vo, currentStep);
        // Reloads the detail rows and, when any come back, adds a scanInfo panel built from the
        // cache's selected row (see setUpdateCacheComponent).
        setUpdateCacheComponent(params, vo);

        DataRow selRow = getSelectRow(params);
        // 添加扫描信息，定义变量
        this.addScanInfoComponent(params, selRow, vo);
        // This appended panel reuses the name scanInfo and shows the scanned lpn and its quantity
        // from params.
        InfoComponent appendInfoComponent = new AppendInfosComponentHandler()
                .build().setName("scanInfo");
        this.addInfo(appendInfoComponent, params, "lpn", "lpn_qty");
        vo.addInfoComponent(appendInfoComponent);
        // 设置按钮
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 输入本次借出数量
     *
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStepSplitBrwQty(DataRow params, DataRow result) {
        // Same number entry as the quantity step but bound to split_brw_qty, whose presence stops
        // getPdaHtmlVoByStepScanLpnNext from asking again; no detail-row panel is added directly.
        String currentStep = "scan_split_brw_qty";
        PdaHtmlVo vo = new PdaHtmlVo();
        FormComponent formComponent = new FormComponentHandler()
                .build().setName(PdaConstants.PDA_FORM).setScanForm("y")
                .addComponent(
                        new NumberComponentHandler().build()
                                .setValueType("n")
                                .setBaseDataOverride("number",
                                        this.messageHelper.getAsFormat("common.ui.pda.pleaseinput",
                                                new Object[]{this.messageHelper.get("wms.msg.2382")}), "split_brw_qty")
                                .setRequire("y")
                                .setFocus("y")
                                .setKeyBoard("y")
                                .setDefaultValue(params.getNumeric("max_input_qty"))
                                .setTriggerOverride("enter")
                                .setAfterToolBtnFnOverride("submitNextStep")
                );
        vo.setFormComponent(formComponent);

        // 当前步骤
        setPdaStepModel(params, vo, currentStep);
        setUpdateCacheComponent(params, vo);

        // 添加扫描信息，定义变量
        InfoComponent appendInfoComponent = new AppendInfosComponentHandler()
                .build().setName("scanInfo");
        this.addInfo(appendInfoComponent, params, "lpn", "lpn_qty");
        vo.addInfoComponent(appendInfoComponent);
        // 设置按钮
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 选择分配库存表
     *
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStepSelectLpnStockTable(DataRow params, DataRow result) {
        String currentStep = "select_lpn_stock_table";
        // Lists stock rows for the scanned code so one can be chosen; lpn_id is the key column.
        TableComponent stockDataTable = new TableComponentHandler()
                .build().setName(BS_LPN_STOCK_TABLE)
                .addColModelsList(new String[]{"store_code", "storeloc_code", "mtrl_code",
                        "lpn_qty", "lotno", "sku_code", "sku_name", "fifo_date"})
                // 主键
                .addColModel("lpn_id", "y", null, null)
                //如果为空表格不可下一步
                .setNullTableNotToNext("y")
                .setUrl("wms/wmsStockManageAttr/pdaBorrow/getWmsBrwBsLpnStockDt");
        PdaHtmlVo vo = new PdaHtmlVo();
        vo.addTableComponent(stockDataTable);
        // Its step model sends the next submission to scan_brw_qty.
        this.setPdaStepModel(params, vo, "select_lpn_stock_table");
        // 设置按钮
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, "select_lpn_stock_table", params);
    }

    /**
     * 选择本次出借方式
     *
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStepSelectLpnBrwOutWay(DataRow params, DataRow result) {
        // Offers the ways to lend out the chosen quantity; which ways appear depends on ext_lpn
        // and the split-print strategy value bsp007.
        String currentStep = "select_lpn_brw_out_way";
        FormComponent formComponent = new FormComponentHandler().build().setScanForm("y");
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setName("scanInfo");
        // 数量
        scanInfoComponent.addInfo(messageHelper.get("wms.msg.2382"), params.getNumeric("select_brw_qty"), "select_brw_qty");

        // 分拆打印类型
        int bsp007 = this.wmsStrategyService.getBsPrmSplitPrintTypeStrategy(params, null);
        // 无外箱码且分拆打印类型为1时只可生成新拼箱码
        if (params.notExistsOrIsEmpty("ext_lpn") && 1 == bsp007) {
            // Example: no ext_lpn and bsp007 equal to 1 leave new_lpn as the only way, so it is
            // stored in params and the new-lpn scan screen is built instead. The info panel
            // prepared above is dropped on this path.
            params.setString("lpn_brw_out_way", "new_lpn");
            this.getPdaHtmlVoByStepScanNewLpn(params, result);
            return;
        }
        // new_pack_lpn appears only with an ext_lpn, new_lpn always, auto_print only when bsp007
        // is 2. So ext_lpn with bsp007 2 gives all three; no ext_lpn with a value other than 1 or
        // 2 gives new_lpn alone.
        CheckBoxComponent brwOutWayComponent = new ComboxComponentHandler().build()
                .setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleaseselect",
                        new Object[]{this.messageHelper.get("wms.msg.1346")})).setName("lpn_brw_out_way");
        if (params.existsAndNotEmpty("ext_lpn")) {
            // 针对当前外箱码生成拼箱代码
            brwOutWayComponent.addParams("new_pack_lpn",
                    this.messageHelper.getAsFormat("wms.msg.1347", new Object[]{params.getString("ext_lpn")}));
        }
        // 生成新拼箱码
        brwOutWayComponent.addParams("new_lpn", messageHelper.get("wms.msg.1348"));
        // 当分拆打印类型为2时提供此选项
        if (2 == bsp007) {
            brwOutWayComponent.addParams("auto_print", messageHelper.get("wms.msg.1349"));
        }
        formComponent.addComponent(brwOutWayComponent.setRequire("y"));
        PdaHtmlVo vo = new PdaHtmlVo();
        // Its step model points the next submission at scan_new_lpn.
        this.setPdaStepModel(params, vo, "select_lpn_brw_out_way");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // 设置按钮
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, "select_lpn_brw_out_way", params);
    }

    /**
     * 结束返回
     *
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByEnd(DataRow params, DataRow result) {
        // After a save the flow goes back to the scan step with details of the saved operation, a
        // success dialog and a refreshed detail cache.
        String currentStep = "scan_lpn";
        PdaHtmlVo vo = new PdaHtmlVo();
        setPdaStepModel(params, vo, currentStep);
        addHistoryInfoComponent(params, vo);
        setDialogComponent(params, vo);
        setUpdateCacheComponent(params, vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 结束返回打印组件
     *
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByEndForPrint(DataRow params, DataRow result) {
        // Works on the vo that getPdaHtmlVoByEnd already wrote into result; without its dialog
        // there is nothing to attach print data to.
        PdaHtmlVo vo = PdaUtils.getPdaHtmlVo(result);
        if (vo.getDialogComponent() == null) {
            return;
        }
        // 判断是否是拼箱码打印, 当新增拼箱码、原有拼箱码增量修改箱量
        if (params.existsAndNotEmpty("print_lpn_id") || params.existsAndNotEmpty("print_old_lpn_id")) {
            // Print data is built only when a new or old lpn id is present; only non-blank values
            // of the id and quantity fields are copied.
            DialogComponent dialogComponent = vo.getDialogComponent();
            Params printData = new Params();
            // 取参数造打印数据
            BsUtils.copyNotBlankValue(params, printData, "print_lpn_id", "print_old_lpn_id", "print_lpn_qty");
            printData.setLong("check_type", 1024L); // 按拼箱码打印
            // 打印标签模板
            DataRow inParams = BsUtils.deepCopyColumnValueRow(params, "org_code");
            // The template fields the service returns are merged into the same print data.
            printData.addAll(this.bsLpnCommonService.getPdaPrintLabelTempCode(inParams));
            dialogComponent.setPrintData(printData);
            // 未设置时使用默认打印函数
            if (dialogComponent.getAfterDialogFn() == null) {
                // An after-dialog function already on the dialog is kept; pda_print is used only
                // when none is set.
                dialogComponent.setAfterDialogFn("pda_print");
            }
        }
    }

    /**
     * 是否隐藏新拼箱外箱码信息
     *
     * @param scanInfoComponent
     * @param params
     */
    private void showOrHideExtLpnInfo(InfoComponent scanInfoComponent, DataRow params) {
        // The entry is always added and only hidden when ext_lpn is absent, so the panel keeps the
        // ext_lpn key. An ext_lpn key with an empty value still counts as present here.
        if (params.exists("ext_lpn")) {
            scanInfoComponent.addInfo(new InfoComponent.InfoEntity(this.messageHelper.getColumn("new_pack_lpn"),
                    params.getString("ext_lpn"), "ext_lpn"));
        } else {
            scanInfoComponent.addInfo(new InfoComponent.InfoEntity(this.messageHelper.getColumn("new_pack_lpn"),
                    null, "ext_lpn").setHide("y"));
        }
    }

    /**
     * 添加后续拼箱码明细情况组件
     *
     * @param formComponent
     */
    private void addSeqLpnSplitModelComponent(FormComponent formComponent) {
        // The options depend only on the user's default org and the request's menu code, not on
        // anything chosen on this screen.
        DataRow params = DataRowImpl.create();
        params.setString("org_code", this.authorityHelper.getDefOrgCode("select"));
        params.setString("_menu_code_", this.requestHelper.getMenuCode());

        CheckBoxComponent seqLpnSplitModelComponent = new ComboxComponentHandler().build()
                .setLabel(this.messageHelper.get("bs.msg.2176")).setName("seq_lpn_split_model").setRequire("y");
        DataTable dataTable;
        // If either value is empty, no query is made and the required combobox is still added,
        // with no choices.
        if (params.existsAndNotEmpty("org_code") && params.existsAndNotEmpty("_menu_code_")) {
            dataTable = this.wmsMtrlBrwOutByLpnService.selectSeqLpnSplitModel(params);
        } else {
            dataTable = new DataTable();
        }
        if (dataTable.isNotEmpty()) {
            dataTable.forEach(row -> {
                // Each row supplies value and label; selected defaults to n when missing.
                seqLpnSplitModelComponent.addParams(row.getObject("value"), row.getObject("label"),
                        row.existsAndNotEmpty("selected") ? row.getString("selected") : "n");
                // readonly applies to the whole component, so when several rows set it the last
                // such row wins.
                if (row.existsAndNotEmpty("readonly")) {
                    seqLpnSplitModelComponent.setReadonly(row.getString("readonly"));
                }
            });
        }
        formComponent.addComponent(seqLpnSplitModelComponent);
    }

    /**
     * 添加后续拼箱码明细情况组件信息
     *
     * @param params
     * @param scanInfoComponent
     */
    private void addSeqLpnSplitModelInfo(DataRow params, InfoComponent scanInfoComponent) {
        // Example: olp_cnl adds a line with its message, while acnlp or cnl add nothing, even
        // though getSeqLpnSplitModelMsg maps them too.
        if (params.existsAndNotEmpty("seq_lpn_split_model")) {
            List<String> showElements = Arrays.asList("olp_acnlp", "olp_cnl", "olp");
            String seqLpnSplitModelValue = params.getString("seq_lpn_split_model");
            if (showElements.contains(seqLpnSplitModelValue)) {
                scanInfoComponent.addInfo(this.messageHelper.get("bs.msg.2176"),
                        this.getSeqLpnSplitModelMsg(seqLpnSplitModelValue));
            }
        }
    }

    /**
     * 设置按钮组件
     *
     * @param vo
     * @param params
     */
    private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
        // Only the select_bill case builds button objects. Later steps just name which of those to
        // show, so a new button must be added in that first case before another step can show it.
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
            case "select_bill":
                vo.addButtonComponent(new ButtonComponentHandler()
                        .build().setLabel(this.messageHelper.get("common.ui.pda.nextstep"))
                        .setName("nextButton").setHide("n"))
                        .addButtonComponent(new ButtonComponentHandler()
                                .build().setLabel(this.messageHelper.get("common.ui.pda.laststep"))
                                .setName("lastButton").setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler()
                                .build().setLabel(this.messageHelper.get("common.ui.pda.selectbill"))
                                .setName("select_bill").setHide("y").setTrigger("click")
                                .setAfterToolBtnFn("skipToStep").setSkipToStep("select_bill"))
                        .addButtonComponent(new ButtonComponentHandler()
                                .build().setLabel(this.messageHelper.get("common.ui.pda.return"))
                                .setName("returnButton").setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler()
                                .build().setLabel(this.messageHelper.get("common.ui.pda.skip"))
                                .setName("skipButton").setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler()
                                .build().setLabel(this.messageHelper.get("common.ui.pda.refresh"))
                                .setName("refreshButton").setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler()
                                .build().setLabel(this.messageHelper.get("common.ui.pda.newextlpn"))
                                .setName("scan_new_pack_lpn").setTrigger("click")
                                .setAfterToolBtnFn("submitNextStep").setSkipToStep("scan_new_pack_lpn").setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler()
                                .build().setLabel(this.messageHelper.get("common.ui.pda.newlpn"))
                                .setName("scan_lpn").setTrigger("click")
                                .setAfterToolBtnFn("skipToStep").setSkipToStep("scan_lpn").setHide("y"));
                break;
            case "select_brw_mtrl_table":
                vo.addShowButtonComponent("nextButton", "refreshButton",
                        "select_bill");
                break;
            case "scan_lpn":
                // The new outer box button pairs with the scan_new_pack_lpn sub-path that
                // saveByLpn handles inside the scan step.
                vo.addShowButtonComponent("returnButton", "skipButton",
                        "scan_new_pack_lpn");
                break;
            case "scan_new_lpn":
            case "scan_brw_qty":
            case "scan_split_brw_qty":
                vo.addShowButtonComponent("lastButton", "returnButton");
                break;
            case "select_lpn_brw_out_way":
                vo.addShowButtonComponent("lastButton", "nextButton", "returnButton");
                break;
            case "select_lpn_stock_table":
                vo.addShowButtonComponent("lastButton", "nextButton");
                break;
            // Any other step, such as scan_new_pack_lpn, shows only the return button.
            default:
                vo.addShowButtonComponent("returnButton");
                break;
        }
    }

    // 设置pda步骤模型对象
    private void setPdaStepModel(DataRow params, PdaHtmlVo vo, String currentStep) {
        // The step the request came from becomes the last step, and the return step defaults to
        // select_bill.
        String lastStep = PdaUtils.getCurrentStep(params);
        PdaStepModel pdaStepModel = new PdaStepModel();
        pdaStepModel.setLastStep(lastStep);
        pdaStepModel.setCurrentStep(currentStep);
        pdaStepModel.setReturnStep("select_bill");
        // The next step starts equal to the current one, so unless the switch changes it the
        // client stays on this step; it is written after the switch.
        String nextStep = currentStep;
        switch (currentStep) {
            case "select_bill":
                nextStep = "select_brw_mtrl_table";
                break;
            case "select_brw_mtrl_table":
                nextStep = "scan_lpn";
                break;
            case "select_lpn_stock_table":
                nextStep = "scan_brw_qty";
                break;
            case "scan_brw_qty":
                // Quantity entry goes back to the scan step rather than to the stock table the
                // request may have come from.
                pdaStepModel.setLastStep("scan_lpn");
                pdaStepModel.setReturnStep("select_brw_mtrl_table");
                break;
            case "scan_new_lpn":
                pdaStepModel.setNextStep("scan_lpn");
                pdaStepModel.setReturnStep("select_brw_mtrl_table");
                break;
            // 留在当前步骤
            case "scan_new_pack_lpn":
            case "scan_split_brw_qty":
            case "scan_lpn":
                // These scan steps keep themselves as next step and return to the detail table
                // instead of to bill selection.
                pdaStepModel.setReturnStep("select_brw_mtrl_table");
                break;
            case "select_lpn_brw_out_way":
                nextStep = "scan_new_lpn";
                pdaStepModel.setReturnStep("select_brw_mtrl_table");
                break;
            default:
                break;
        }
        pdaStepModel.setNextStep(nextStep);
        vo.setStepModel(pdaStepModel);
    }

    // 设置提示对话框
    private void setDialogComponent(DataRow params, PdaHtmlVo vo) {
        String brwCode = params.getString("brw_code");
        // Defaults send the user back to scan_lpn and clear lpn_qrcode. When cur_hd_cmp_out is y
        // the bill's lending is complete, so the dialog goes to select_bill with a message built
        // from the bill code and clears brw_code.
        String skipStep = "scan_lpn";
        String successMsg = this.messageHelper.get("common.ui.pda.operatesuccess");
        // 当前出借单表头是否已完成出借
        if (BsUtils.checkColumnEquals(params, "cur_hd_cmp_out", "y")) {
            skipStep = "select_bill";
            successMsg = this.messageHelper.getAsFormat("wms.msg.2393", new Object[]{brwCode});
        }
        String clearCode = "select_bill".equals(skipStep) ? "brw_code" : "lpn_qrcode";
        DialogComponent dialogComponent = new ScanTipComponentHandler()
                .build().setTag("scanTip")
                .setMessage(successMsg)
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(skipStep).addClearComponent(clearCode);
        vo.setDialogComponent(dialogComponent);
    }

    // 刷新缓存表格
    private void setUpdateCacheComponent(DataRow params, PdaHtmlVo vo) {
        // 刷新缓存
        DataTable showTable = this.wmsMtrlBrwOutByLpnService.getBrwMtrlUncmpData(params);
        // The cache is refreshed and a scanInfo panel added only when the service still returns
        // uncompleted rows; the panel uses the cache's selected row, not params' first row.
        if (showTable.isNotEmpty()) {
            // 获取当前选择的行
            DataRow selectRow = getSelectRow(params);
            String[] tableKey = {"mtrl_code"};
            // The key mtrl_code matches the primary key set on the detail table in
            // getPdaHtmlVoByStepShowBrwMtrlTable.
            PdaUtils.setUpdateCacheComponent(params, WMS_BRW_MTRL_TABLE, true, selectRow, tableKey, showTable, vo);
            vo.getCacheComponent().setUpdateTable("y");

            // 添加扫描信息，定义变量
            addScanInfoComponent(params, vo.getCacheComponent().getSelectRow(), vo);
        }
    }

    // 添加历史记录信息组件
    private void addHistoryInfoComponent(DataRow params, PdaHtmlVo vo) {

        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("mtrl_code", params.getString("mtrl_code"));
        //历史信息
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(this.messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo");
        // Describes the operation just saved, using final_scan_lpn and final_lpn_qty from params
        // rather than the fields of a new scan.
        addInfo(historyInfoComponent, params, "org_code", "brw_code");
        if (params.existsAndNotEmpty("ext_lpn")) {
            historyInfoComponent.addInfo(new InfoComponent.InfoEntity(this.messageHelper.getColumn("new_pack_lpn"), params.getString("ext_lpn"), "ext_lpn"));
        } else {
            historyInfoComponent.addInfo(new InfoComponent.InfoEntity(this.messageHelper.getColumn("new_pack_lpn"), null, "ext_lpn").setHide("y"));
        }
        historyInfoComponent.addInfo(this.messageHelper.getColumn("lpn"), params.getString("final_scan_lpn"));
        historyInfoComponent.addInfo(this.messageHelper.get("wms.msg.2382"), params.getString("final_lpn_qty"));
        this.addInfo(historyInfoComponent, params, "mtrl_code", "mtrl_name", "mtrl_desc", "lotno", "sku_code");
        // sku_code is the last entry added, so it is hidden whenever params has no sku_code.
        historyInfoComponent.setLastInfoHide(BsUtils.convertBooleanToYN(params.notExists("sku_code")));
        vo.addInfoComponent(historyInfoComponent);
    }

    // 添加扫描信息组件
    private void addScanInfoComponent(DataRow params, DataRow selRow, PdaHtmlVo vo) {
        // Mixes sources: bill and material fields come from selRow, while the split-model message
        // and ext_lpn come from params.
        InfoComponent infoComponent = new InfosComponentHandler().build().setName("scanInfo");
        this.addInfo(infoComponent, selRow, "org_code", "brw_code");
        // 添加后续拼箱码明细类型
        infoComponent.addInfo(this.messageHelper.get("bs.msg.2176"), this.wmsMtrlBrwOutByLpnService
                        .getSeqLpnSplitModelMsg(params.getString("seq_lpn_split_model")), "seq_lpn_split_model");
        this.addInfo(infoComponent, selRow, "mtrl_code", "brw_qty", "brw_uncmp_qty", "brw_cmp_qty", "mtrl_name", "mtrl_desc");
        String storeLabel = this.messageHelper.getAsFormat("common.ui.pda.oneandother",
                new Object[]{this.messageHelper.getColumn("store_code"), this.messageHelper.getColumn("storeloc_code")});
        // Store and location are shown as one combined value only when the row has a location;
        // otherwise the entry stays, with an empty value under the same key.
        if (selRow.existsAndNotEmpty("storeloc_code")) {
            String storeVal = this.messageHelper.getAsFormat("common.ui.pda.oneandother",
                    new Object[]{selRow.getString("store_code"), selRow.getString("storeloc_code")});
            infoComponent.addInfo(new InfoComponent.InfoEntity(storeLabel, storeVal, "store_and_storeloc_code"));
        } else {
            infoComponent.addInfo(new InfoComponent.InfoEntity(storeLabel, "", "store_and_storeloc_code"));
        }

        // 设置是否隐藏新拼箱外箱码信息
        this.showOrHideExtLpnInfo(infoComponent, params);

        vo.addInfoComponent(infoComponent);
    }

    /**
     * Adds one labelled entry per column. A missing column gives an empty value, and a column
     * known to columnMapHelper has its code replaced by the display name.
     */
    private void addInfo(InfoComponent infoComponent, DataRow params, String... columnCodes) {
        // A null or empty column list adds nothing.
        if (columnCodes == null || columnCodes.length < 1) {
            return;
        }
        for (String columnCode : columnCodes) {
            String val = "";
            if (params.exists(columnCode)) {
                val = params.getString(columnCode);
                if (columnMapHelper.exists(columnCode)) {
                    val = columnMapHelper.getColumnValueName(columnCode, val);
                }
            }
            infoComponent.addInfo(this.messageHelper.getColumn(columnCode), val, columnCode);
        }
    }

    /**
     * Maps the five split-model codes to their messages; any other value, null included, gives an
     * empty string.
     */
    private String getSeqLpnSplitModelMsg(String value) {
        // 后续拼箱码明细类型提示
        if ("acnlp".equals(value)) {
            return messageHelper.get("bs.msg.2172");
        } else if ("olp_acnlp".equals(value)) {
            return messageHelper.get("bs.msg.2173");
        } else if ("cnl".equals(value)) {
            return messageHelper.get("bs.msg.2174");
        } else if ("olp_cnl".equals(value)) {
            return messageHelper.get("bs.msg.2175");
        } else if ("olp".equals(value)) {
            return messageHelper.get("bs.msg.2171");
        } else {
            return "";
        }
    }

    /**
     * 扫描外箱码
     *
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStepScanNewPackLpn(DataRow params, DataRow result) {
        // 删除扫描的外箱码
        params.remove("ext_lpn");
        // The old ext_lpn is already removed, so the scan panel below hides it while a new outer
        // box code is scanned; the field is optional and Enter submits it.
        String currentStep = "scan_new_pack_lpn";
        PdaHtmlVo vo = new PdaHtmlVo();
        FormComponent formComponent = new FormComponentHandler()
                .build().setName(PdaConstants.PDA_FORM).setScanForm("y")
                .addComponent(
                        // 条码
                        new TextBoxComponentHandler().build()
                                .setName("ext_lpn").setFocus("y")
                                .setRequire("n")
                                .setTrigger("enter")
                                .setAfterToolBtnFn("submitNextStep")
                                .setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleasescan",
                                        new Object[]{this.messageHelper.getColumn("new_pack_lpn")}))
                );
        vo.setFormComponent(formComponent);
        // 添加扫描信息
        addScanInfoComponent(params, this.getSelectRow(params), vo);
        // The step model keeps scan_new_pack_lpn as next step, matching the saveByLpn branch that
        // checks the scanned code.
        setPdaStepModel(params, vo, "scan_new_pack_lpn");
        // 设置按钮
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, "scan_new_pack_lpn", params);
    }

    /**
     * 扫描拼箱柜码
     *
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStepScanNewLpn(DataRow params, DataRow result) {
        // Scans a new lpn code into new_lpn_qrcode.
        String currentStep = "scan_new_lpn";
        PdaHtmlVo vo = new PdaHtmlVo();
        FormComponent formComponent = new FormComponentHandler()
                .build().setName(PdaConstants.PDA_FORM).setScanForm("y")
                .addComponent(
                        // 新拼箱码
                        new TextBoxComponentHandler().build()
                                .setName("new_lpn_qrcode")
                                .setFocus("y")
                                .setTriggerOverride("enter")
                                .setAfterToolBtnFnOverride("submitNextStep")
                                .setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleasescan",
                                        new Object[]{this.messageHelper.get("wms.msg.1260")}))
                );
        vo.setFormComponent(formComponent);

        // The quantity shown is select_brw_qty when that key exists, else split_brw_qty, and is
        // always put under the key select_brw_qty.
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler()
                .build().setName("scanInfo")
                .addInfo(this.messageHelper.get("wms.msg.2382"),
                        params.exists("select_brw_qty") ? params.getNumeric("select_brw_qty")
                                : params.getNumeric("split_brw_qty"),
                        "select_brw_qty");
        setPdaStepModel(params, vo, currentStep);
        // 设置按钮
        setButtonComponent(vo, params);
        vo.addInfoComponent(scanInfoComponent);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    // 取出借明细表的第一行
    private DataRow getSelectRow(DataRow params) {
        // Always returns row 0 of the detail table the client sent back, so the selection is
        // whatever row the client places first.
        DataTable dataTable = params.getObject(WMS_BRW_MTRL_TABLE, DataTable.class);
        return dataTable.get(0);
    }
}
