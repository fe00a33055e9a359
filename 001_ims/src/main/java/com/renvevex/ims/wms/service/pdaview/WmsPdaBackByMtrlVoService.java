/*
 * Runs a step-by-step material return on a PDA: each request names the screen step just submitted,
 * and saveByMtrl validates that step through WmsBackMtrlByMtrlService, then builds the next
 * screen. The builder methods share one pattern: they fill a PdaHtmlVo with form, info, table or
 * dialog components, register its steps, add buttons, and write it into result through
 * PdaUtils.convertToStepVueJsonObj. The usual order is start, select_bill, scan_mtrl_lotno, an
 * optional select_back_mtrl_row, input_back_qty, an optional scan_storeloc_code, and then a
 * success dialog that returns to scan_mtrl_lotno. The builders read values such as org_code,
 * bill_type and back_qty from params, so each request's params must carry what the earlier screens
 * collected.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.backmanage.WmsBackMtrlByMtrlService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NumberComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * pda按物料退料服务
 */
public class WmsPdaBackByMtrlVoService extends BaseService {


    /**
     * Turns coded column values into display names, such as lpn_mp_stat, in_qc_stat, bsp145 and
     * the bill type under exce_src or pmn_type.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Supplies the comma-separated list of bill type codes that getBillType turns into combo box
     * options.
     */
    @Autowired
    private WmsStrategyService wmsStrategyService;
    /**
     * Holds the per-step validation and the final saveBack; every case in saveByMtrl except start
     * calls one of its check methods before it builds the next screen.
     */
    @Autowired
    private WmsBackMtrlByMtrlService wmsBackMtrlByMtrlService;

    /**
     * 保存被退料信息
     *
     * @param params 请求参数
     * @param result 返回值
     * @return 被保存后的结果
     */
    public DataRow saveByMtrl(final DataRow params, final DataRow result) {
        //设置获取权限参数
        params.setString("is_check_user_mtrl_power_by_back", "y");
        //当前操作步骤
        String currentStep = PdaUtils.getCurrentStep(params);
        // The try covers the checks, the save and the rendering, so a ClientConfirmException from
        // any of them becomes a confirm response rather than failing the request.
        try {
            // The key is the currentStep that the submitted screen was built with; a string switch
            // on a null value throws NullPointerException, so PdaUtils.getCurrentStep must return
            // a non-null step.
            switch (currentStep) {
                //开始
                case "start":
                    // The first request does no validation and only renders the organisation and
                    // bill selection form.
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                //选择单据后进入扫描物料和批号
                case "select_bill":
                    // The selection from the first screen is validated before the scan screen is
                    // shown, so an invalid organisation or bill never reaches scanning.
                    wmsBackMtrlByMtrlService.checkStepSelectOrgCodeByMtrl(params);
                    getPdaHtmlVoByStepScanMtrlLotno(params, result);
                    break;
                // After a scan is validated, params decide the next screen: with
                // show_mtrl_data_table = y the user picks a row from a detail table, otherwise the
                // flow goes straight to quantity input.
                case "scan_mtrl_lotno":
                    wmsBackMtrlByMtrlService.checkStepScanMtrlLotnoByMtrl(params);
                    // Both conditions are checked, so a missing, empty or non-"y" value all lead
                    // to the quantity screen.
                    if (params.existsAndNotEmpty("show_mtrl_data_table") && "y".equals(params.getString("show_mtrl_data_table"))) {
                        getPdaHtmlVoByShowDsMtrlTable(params, result);
                    } else {
                        getPdaHtmlVoByStepInputQty(params, result);
                    }
                    break;
                // A row picked in the detail table is validated, and then the flow joins the
                // quantity screen that the direct scan path also uses.
                case "select_back_mtrl_row":
                    wmsBackMtrlByMtrlService.checkSelectBackMtrlRow(params);
                    getPdaHtmlVoByStepInputQty(params, result);
                    break;
                //输入退料数量
                case "input_back_qty":
                    // A zero quantity saves at once and skips the location scan even when
                    // is_bind_storeloc is y; for example back_qty 0 gives save and end, back_qty 5
                    // with binding gives the location screen, and back_qty 5 without binding gives
                    // save and end.
                    wmsBackMtrlByMtrlService.checkInputBackQty(params);
                    //退料数量为0
                    if (NumberUtils.equal(BigDecimal.ZERO, params.getNumeric("back_qty"))) {
                        wmsBackMtrlByMtrlService.saveBack(params);
                        getPdaHtmlVoByStepEnd(params, result);
                    } else {
                        //绑定库位
                        if (params.existsAndNotEmpty("is_bind_storeloc") && "y".equals(params.getString("is_bind_storeloc"))) {
                            // Nothing is saved on this path; saveBack runs only once the location
                            // is scanned and checked in the scan_storeloc_code case.
                            getPdaHtmlVoByStepScanStorelocCode(params, result);
                        }
                        //不需要绑定库位
                        else {
                            wmsBackMtrlByMtrlService.saveBack(params);
                            getPdaHtmlVoByStepEnd(params, result);
                        }
                    }
                    break;
                // On the bound-location path the location must pass checkStorelocCode before
                // saveBack runs, so a failed check leaves nothing saved.
                case "scan_storeloc_code":
                    wmsBackMtrlByMtrlService.checkStorelocCode(params);
                    wmsBackMtrlByMtrlService.saveBack(params);
                    getPdaHtmlVoByStepEnd(params, result);
                    break;
                // An unknown step changes nothing and returns result as it came in.
                default:
                    break;
            }
            // The builder methods write into result as a side effect, so the same object is
            // returned.
            return result;
        } catch (ClientConfirmException e) {
            // The confirm response is built from the exception together with the current params
            // and result.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
    }


    /**
     * 获取pda初始页面展示对象
     *
     * @param params 页面参数
     * @param result 返回值
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        //获取默认组织
        String defaultOrgCode = authorityHelper.getDefOrgCode("select");
        // A default organisation is filled in when none is given, because getBillType requires
        // org_code and would otherwise reject the request.
        if (params.notExistsOrIsEmpty("org_code")) {
            params.setString("org_code", defaultOrgCode);
        }
        // The combo box is kept as a CheckBoxComponent so its options can be added from the bill
        // type table. In the form, doc_code_span starts visible, while the two document selectors
        // with their own selector codes start hidden.
        CheckBoxComponent billTypeComponent;
        //获取单据类型
        DataTable billTypeList = getBillType(params);
        //单据类型
        billTypeComponent = new ComboxComponentHandler().build().setLabel(messageHelper.getColumn("bill_type")).setName("bill_type").setValueType("n").setRequire("y");
        //添加单据类型选项及选中状态
        billTypeList.forEach(dataRow -> billTypeComponent.addParams(dataRow.getObject("value"), dataRow.getString("label"), dataRow.getString("selected")));
        //创建表单组件
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("selectOrgCodeForm")
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("org_code")).setName("org_code").setDefaultValue(defaultOrgCode).setSelectorCode("ims_org").setRequire("y").setValueType("s"))
                .addComponent(billTypeComponent)
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("doc_code")).setName("doc_code_span").setDefaultValue("").setRequire("y").setValueType("s").setHide("n"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("doc_code")).setName("mo_code_selector").setDefaultValue("").setSelectorCode("wms_back_mtrl_mo").setRequire("y").setValueType("s").setHide("y"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("doc_code")).setName("doc_code_selector").setDefaultValue("").setSelectorCode("wms_back_mtrl_wms_mn").setRequire("y").setValueType("s").setHide("y"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("good_to_store_code")).setName("good_to_store_code").setSelectorCode("bs_store").setRequire("n"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("bad_to_store_code")).setName("bad_to_store_code").setSelectorCode("bs_store").setRequire("n"));
        PdaHtmlVo vo = new PdaHtmlVo();
        //创建步骤
        String currentStep = "select_bill";
        String nextStep = "scan_mtrl_lotno";
        // The first screen passes select_bill as its own previous step, because there is no
        // earlier screen to go back to.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        //设置按钮
        setButtonComponent(vo);
        // PdaUtils converts the view object into result under select_bill; saveByMtrl dispatches
        // on that step value when the form is submitted.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 根据扫描物料 进行展示
     *
     * @param params 参数
     * @param result 返回值
     */
    private void getPdaHtmlVoByStepScanMtrlLotno(DataRow params, DataRow result) {
        // The scan box is named amcode, and pressing enter submits the next step.
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat(
                        "common.ui.pda.pleasescan",
                        messageHelper.getAsFormat("wms.msg.1022")
                )).setName("amcode").setRequire("y").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
        //是否绑定库位
        CheckBoxComponent bindBox = new CheckBoxComponentHandler().build();
        // The location-binding checkbox that the input_back_qty case later reads as
        // is_bind_storeloc.
        bindBox.setBaseData("checkbox", "", "is_bind_storeloc");
        // When the flag comes back in params, the earlier choice is kept, with n used as the
        // default; when it is absent, as on the first visit, the box starts checked with y.
        if (params.exists("is_bind_storeloc")) {
            bindBox.addParams("y", messageHelper.get("wms.msg.0554"), DataRowUtils.getStringOrDef(params, "is_bind_storeloc", "n"));
        } else {
            bindBox.addParams("y", messageHelper.get("wms.msg.0554"), "y");
        }
        formComponent.addComponent(bindBox);
        PdaHtmlVo vo = new PdaHtmlVo();
        //信息组件，添加上一步的内容
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"));
        // Bill type 0 is the fixed entry that getBillType always appends, so its name comes from
        // the exce_src mapping, while every strategy-supplied code is named through pmn_type.
        if (params.getInt("bill_type") == 0) {
            scanInfoComponent.addInfo(messageHelper.getColumn("bill_type"),
                    columnMapHelper.getColumnValueName("exce_src", params.getString("bill_type")));
        } else {
            scanInfoComponent.addInfo(messageHelper.getColumn("bill_type"),
                    columnMapHelper.getColumnValueName("pmn_type", params.getString("bill_type")));
        }
        // The mn_code value is shown under the out_chk_code column label.
        if (params.existsAndNotEmpty("mn_code")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("out_chk_code"), params.getString("mn_code"));
        }
        if (params.existsAndNotEmpty("good_to_store_code")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("good_to_store_code"), params.getString("good_to_store_code"));
        }
        if (params.existsAndNotEmpty("bad_to_store_code")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("bad_to_store_code"), params.getString("bad_to_store_code"));
        }
        // Optional rows appear only when their value is present and not empty, so the summary
        // lists only what the user entered.
        vo.addInfoComponent(scanInfoComponent);

        vo.setFormComponent(formComponent);
        String lastStep = "select_bill";
        String currentStep = "scan_mtrl_lotno";
        String nextStep = "select_back_mtrl_row";
        // The declared next step is select_back_mtrl_row, but saveByMtrl may go to input_back_qty
        // instead, depending on show_mtrl_data_table.
        vo.addStep(lastStep, currentStep, nextStep, lastStep);
        //设置按钮
        setButtonComponent(vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    /**
     * 输入退料数量页面展示
     *
     * @param params 参数
     * @param result 返回值
     */
    private void getPdaHtmlVoByStepInputQty(DataRow params, DataRow result) {
        //输入退料数量组件
        InputComponent backQtyComponent = new NumberComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.getColumn("bs_mn_lpn_back_qty"))).setName("back_qty").setRequire("y").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep");
        // A suggested quantity in def_back_qty fills the number box in advance; without it, the
        // box starts empty.
        if (params.existsAndNotEmpty("def_back_qty")) {
            backQtyComponent.setDefaultValue(params.getNumeric("def_back_qty"));
        }
        //创建表单组件
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y").addComponent(backQtyComponent);
        PdaHtmlVo vo = new PdaHtmlVo();
        // The same rows are repeated in setHistoryInfoComponent, so a change here should be made
        // there too to keep the two screens consistent.
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
        // Every value starts empty, or zero for remainQty, so each row is still added with a blank
        // value when params lack it.
        String lpnMpStat = "";
        String outStoreCode = "";
        String lotno = "";
        String mtrlCode = "";
        String mtrlName = "";
        String mtrlDesc = "";
        BigDecimal remainQty = BigDecimal.ZERO;
        if (params.existsAndNotEmpty("lpn_mp_stat")) {
            lpnMpStat = columnMapHelper.getColumnValueName("lpn_mp_stat", params.getInt("lpn_mp_stat"));
        }
        if (params.existsAndNotEmpty("remain_qty")) {
            remainQty = params.getNumeric("remain_qty");
        }
        if (params.existsAndNotEmpty("out_store_code")) {
            outStoreCode = params.getString("out_store_code");
        }
        if (params.existsAndNotEmpty("lotno")) {
            lotno = params.getString("lotno");
        }
        if (params.existsAndNotEmpty("mtrl_code")) {
            mtrlCode = params.getString("mtrl_code");
        }
        if (params.existsAndNotEmpty("mtrl_name")) {
            mtrlName = params.getString("mtrl_name");
        }
        if (params.existsAndNotEmpty("mtrl_desc")) {
            mtrlDesc = params.getString("mtrl_desc");
        }
        scanInfoComponent.addInfo(messageHelper.getColumn("lpn_mp_stat"), lpnMpStat, "lpn_mp_stat");
        // Trailing zeros are removed and plain notation is used, so 12.500 shows as "12.5" and
        // 100.00 shows as "100" rather than "1E+2".
        scanInfoComponent.addInfo(messageHelper.getColumn("remain_qty"), remainQty.stripTrailingZeros().toPlainString(), "remain_qty");
        // The quality status row is shown only when it is present and not zero.
        if (params.existsAndNotEmpty("in_qc_stat") && 0 != params.getInt("in_qc_stat")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("in_qc_stat"), columnMapHelper.getColumnValueName("in_qc_stat", params.getInt("in_qc_stat")), "in_qc_stat");
        }
        scanInfoComponent.addInfo(messageHelper.getColumn("out_store_code"), outStoreCode, "out_store_code");
        scanInfoComponent.addInfo(messageHelper.getColumn("lotno"), lotno, "lotno");
        // The SKU row needs both a non-empty sku_code and is_use_sku = y.
        if (params.existsAndNotEmpty("sku_code") && params.existsAndNotEmpty("is_use_sku") && "y".equals(params.getString("is_use_sku"))) {
            scanInfoComponent.addInfo(messageHelper.getColumn("sku_code"), params.getString("sku_code"), "sku_code");
        }
        scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_code"), mtrlCode, "mtrl_code");
        scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_name"), mtrlName, "mtrl_name");
        scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_desc"), mtrlDesc, "mtrl_desc");
        vo.addInfoComponent(scanInfoComponent);
        vo.setFormComponent(formComponent);
        String lastStep = "scan_mtrl_lotno";
        String currentStep = "input_back_qty";
        // The declared next step is scan_storeloc_code, but in saveByMtrl only a non-zero quantity
        // with binding on reaches it.
        String nextStep = "scan_storeloc_code";
        vo.addStep(lastStep, currentStep, nextStep, lastStep);
        //设置按钮
        setButtonComponent(vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    /**
     * 扫描库位页面展示
     *
     * @param params 参数
     * @param result 返回值
     */
    private void getPdaHtmlVoByStepScanStorelocCode(DataRow params, DataRow result) {
        // The location code is read into storeloc_code, which checkStorelocCode then validates in
        // the scan_storeloc_code case.
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat(
                        "common.ui.pda.pleasescan",
                        messageHelper.getColumn("storeloc_code")
                )).setName("storeloc_code").setRequire("y").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
        PdaHtmlVo vo = new PdaHtmlVo();
        //信息组件，添加上一步的内容
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
        // The quantity is shown as the raw string from params, without the trailing-zero
        // formatting used for remain_qty.
        scanInfoComponent.addInfo(messageHelper.getColumn("bs_mn_lpn_back_qty"), params.getString("back_qty"), "back_qty");
        vo.addInfoComponent(scanInfoComponent);
        vo.setFormComponent(formComponent);
        String lastStep = "input_back_qty";
        String currentStep = "scan_storeloc_code";
        // The next step equals the current step, because submitting this screen is handled
        // entirely by the scan_storeloc_code case, which validates and saves.
        String nextStep = "scan_storeloc_code";
        vo.addStep(lastStep, currentStep, nextStep, lastStep);
        //设置按钮
        setButtonComponent(vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    /**
     * 查询单据类型
     *
     * @param params 入参
     * @return 单据类型
     */
    public DataTable getBillType(DataRow params) {
        DataTable dataTable = new DataTable();
        // org_code is required here; the start step fills it with the default organisation before
        // calling this method.
        checkHelper.checkParams(params, new String[]{"org_code"}, 3L);
        String orgCode = params.getString("org_code");
        // The strategy returns a comma-separated list of bill type codes for the organisation.
        String bsp145 = wmsStrategyService.getBsPrmAllowBackMtrlRangeStrategy(params,orgCode);
        // An empty or null strategy leaves only the fixed entry below.
        if (StringUtils.isNotEmpty(bsp145)) {
            String[] elements = bsp145.split(",");
            for (String element : elements) {
                DataRowImpl info = new DataRowImpl();
                // Each element is parsed with Integer.valueOf, so an element that is not numeric,
                // or that carries spaces as in "1, 2", throws NumberFormatException.
                info.setObject("value", Integer.valueOf(element));
                // The option label is looked up from the element's bsp145 display name.
                info.setObject("label", columnMapHelper.getColumnValueName("bsp145", element));
                info.setObject("selected", "n");
                dataTable.add(info);
            }
        }
        //固定添加值为0的单据类型
        DataRowImpl mo = new DataRowImpl();
        mo.setObject("value", 0);
        mo.setObject("label", messageHelper.get("wms.msg.1103"));
        mo.setObject("selected", "n");
        dataTable.add(mo);
        // There is only one row exactly when the strategy gave no codes, so the fixed entry is
        // preselected; for example "1,2" yields three rows with none selected, and an empty
        // strategy yields one row selected.
        if (dataTable.size() == 1) {
            //只有一条默认选中
            dataTable.forEach(dataRow -> dataRow.setObject("selected", "y"));
        }
        return dataTable;
    }

    /**
     * 创建返回值，显示明细表格
     *
     * @param params 参数
     * @param result 返回值
     */
    private void getPdaHtmlVoByShowDsMtrlTable(DataRow params, DataRow result) {
        // Columns are shown in the order they are added here, and rows are loaded from the URL set
        // below.
        TableComponent backMtrlDetailComponent = new TableComponentHandler().build();
        backMtrlDetailComponent.setBaseData("table", messageHelper.get("wms.msg.1373"), "wms_back_mtrl_detail");
        backMtrlDetailComponent.addColModel("mn_inc", "n", null, null);
        backMtrlDetailComponent.addColModel("mtrl_code", "n", null, null);
        backMtrlDetailComponent.addColModel("lotno", "n", null, null);
        backMtrlDetailComponent.addColModel("sku_code", "n", null, null);
        backMtrlDetailComponent.addColModel("lpn_init_qty", "n", null, null);
        backMtrlDetailComponent.addColModel("remain_qty", "n", null, null);
        backMtrlDetailComponent.addColModel("lpn_mp_stat", "n", null, null);
        backMtrlDetailComponent.addColModel("wp_code", "n", null, null);
        backMtrlDetailComponent.addColModel("remark", "n", null, null);
        // Table rows are fetched from this endpoint instead of being built on the server in this
        // method.
        backMtrlDetailComponent.setUrl("/wms/wmsBackManage/pdaBack/queryBackMtrlByMtrlDsMn");
        // Passes y to setNullTableNotToNext for this detail table.
        backMtrlDetailComponent.setNullTableNotToNext("y");
        PdaHtmlVo vo = new PdaHtmlVo();
        //步骤内容
        String lastStep = "scan_mtrl_lotno";
        String currentStep = "select_back_mtrl_row";
        String nextStep = "input_back_qty";
        // The table screen's step is select_back_mtrl_row, so a picked row is dispatched to
        // checkSelectBackMtrlRow and then to the quantity screen.
        vo.addStep(lastStep, currentStep, nextStep, lastStep);
        //添加明细表格组件
        vo.addTableComponent(backMtrlDetailComponent);
        //设置按钮
        setButtonComponent(vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    /**
     * 获取结束Step的响应数据
     *
     * @param params 请求参数
     * @param result 返回值
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        //步骤内容
        String currentStep = "scan_lpn";
        String nextStep = "input_back_qty";
        // The previous step is the step just submitted, which is input_back_qty or
        // scan_storeloc_code, depending on which path saved.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "select_store");
        // The last-operation summary is built from the same params that were just saved.
        setHistoryInfoComponent(params, vo);
        //弹窗
        vo.setDialogComponent(new ScanTipComponentHandler().build()
                .setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep("scan_mtrl_lotno")
                .setCloseTime(2000));
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    /**
     * Builds the last-operation summary from params: the bill header, the material and lot rows
     * shown on the quantity screen, the returned quantity and, on the bound path, the location.
     */
    private void setHistoryInfoComponent(DataRow params, PdaHtmlVo vo) {
        //展示上一步内容
        InfoComponent scanInfoComponent = new InfosComponentHandler()
                .build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo");
        String lpnMpStat = "";
        String outStoreCode = "";
        String lotno = "";
        String mtrlCode = "";
        String mtrlName = "";
        String mtrlDesc = "";
        BigDecimal remainQty = BigDecimal.ZERO;
        if (params.existsAndNotEmpty("lpn_mp_stat")) {
            lpnMpStat = columnMapHelper.getColumnValueName("lpn_mp_stat", params.getInt("lpn_mp_stat"));
        }
        if (params.existsAndNotEmpty("remain_qty")) {
            remainQty = params.getNumeric("remain_qty");
        }
        if (params.existsAndNotEmpty("out_store_code")) {
            outStoreCode = params.getString("out_store_code");
        }
        if (params.existsAndNotEmpty("lotno")) {
            lotno = params.getString("lotno");
        }
        if (params.existsAndNotEmpty("mtrl_code")) {
            mtrlCode = params.getString("mtrl_code");
        }
        if (params.existsAndNotEmpty("mtrl_name")) {
            mtrlName = params.getString("mtrl_name");
        }
        if (params.existsAndNotEmpty("mtrl_desc")) {
            mtrlDesc = params.getString("mtrl_desc");
        }

        // The header rows come first; their bill_type naming follows the same 0 versus non-zero
        // rule as the scan screen.
        scanInfoComponent.addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"), "org_code");
        if (params.getInt("bill_type") == 0) {
            scanInfoComponent.addInfo(messageHelper.getColumn("bill_type"),
                    columnMapHelper.getColumnValueName("exce_src", params.getString("bill_type")));
        } else {
            scanInfoComponent.addInfo(messageHelper.getColumn("bill_type"),
                    columnMapHelper.getColumnValueName("pmn_type", params.getString("bill_type")));
        }
        if (params.existsAndNotEmpty("mn_code")) {
            // Here mn_code is shown under its own label, while the scan screen labels the same
            // value out_chk_code.
            scanInfoComponent.addInfo(messageHelper.getColumn("mn_code"), params.getString("mn_code"), "mn_code");
        }
        if (params.existsAndNotEmpty("good_to_store_code")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("good_to_store_code"), params.getString("good_to_store_code"));
        }
        if (params.existsAndNotEmpty("bad_to_store_code")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("bad_to_store_code"), params.getString("bad_to_store_code"));
        }
        scanInfoComponent.addInfo(messageHelper.getColumn("lpn_mp_stat"), lpnMpStat, "lpn_mp_stat");
        // Formatted the same way as on the quantity screen, so 12.500 shows as "12.5".
        scanInfoComponent.addInfo(messageHelper.getColumn("remain_qty"), remainQty.stripTrailingZeros().toPlainString(), "remain_qty");
        if (params.existsAndNotEmpty("in_qc_stat") && 0 != params.getInt("in_qc_stat")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("in_qc_stat"), columnMapHelper.getColumnValueName("in_qc_stat", params.getInt("in_qc_stat")), "in_qc_stat");
        }
        scanInfoComponent.addInfo(messageHelper.getColumn("out_store_code"), outStoreCode, "out_store_code");
        scanInfoComponent.addInfo(messageHelper.getColumn("lotno"), lotno, "lotno");
        if (params.existsAndNotEmpty("sku_code") && params.existsAndNotEmpty("is_use_sku") && "y".equals(params.getString("is_use_sku"))) {
            scanInfoComponent.addInfo(messageHelper.getColumn("sku_code"), params.getString("sku_code"), "sku_code");
        }
        scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_code"), mtrlCode, "mtrl_code");
        scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_name"), mtrlName, "mtrl_name");
        scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_desc"), mtrlDesc, "mtrl_desc");
        // The back quantity row is always added, using the raw string from params.
        scanInfoComponent.addInfo(messageHelper.getColumn("bs_mn_lpn_back_qty"), params.getString("back_qty"), "back_qty");
        // The location row appears only on the bound path, where scan_storeloc_code supplied it.
        if (params.existsAndNotEmpty("storeloc_code")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("storeloc_code"), params.getString("storeloc_code"), "storeloc_code");
        }

        vo.addInfoComponent(scanInfoComponent);
    }


    /**
     * 设置按钮
     */
    private void setButtonComponent(PdaHtmlVo vo) {
        // The step is read from the view object, so each caller must call addStep before calling
        // this method.
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
            // The select_bill screen defines all five buttons, with only nextButton visible; the
            // later cases only name buttons to show.
            case "select_bill":
                vo.addButtonComponent(
                                new ButtonComponentHandler()
                                        .build()
                                        .setLabel(messageHelper.get("common.ui.pda.selectbill"))
                                        .setName("select_bill")
                                        .setHide("y")
                                        .setTrigger("click")
                                        .setAfterToolBtnFn("skipToStep")
                                        .setSkipToStep("select_bill"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.laststep"))
                                .setName("lastButton")
                                .setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.return"))
                                .setName("returnButton")
                                .setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                                .setName("nextButton")
                                .setHide("n"))
                        .addButtonComponent(new ButtonComponentHandler()
                                .build()
                                .setLabel(messageHelper.get("common.ui.pda.refresh"))
                                .setName("refreshButton")
                                .setHide("y"));
                break;
            // The scan screen shows only the button that jumps back to bill selection.
            case "scan_mtrl_lotno":
                //展示选择单据按钮
                vo.addShowButtonComponent("select_bill");
                break;
            // The row-selection screen offers previous and next, but not the jump to bill
            // selection.
            case "select_back_mtrl_row":
                //上一步，下一步
                vo.addShowButtonComponent("lastButton", "nextButton");
                break;
            // The quantity and location screens share the same buttons: bill selection and
            // previous step.
            case "input_back_qty":
            case "scan_storeloc_code":
                //展示选择单据按钮、上一步
                vo.addShowButtonComponent("select_bill", "lastButton");
                break;
            // Other steps, such as the scan_lpn step on the end screen, add no buttons.
            default:
                break;
        }
    }

}
