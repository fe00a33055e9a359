/*
 * Drives the PDA (handheld terminal) screens for the by-material allot flow. Each screen is built
 * as a PdaHtmlVo (form, info panels, step bar, buttons, dialogs) and written into the result row
 * by PdaUtils.convertToStepVueJsonObj. Hook methods of BaseWmsPdaAllotVoService are overridden
 * here, and queries and saves go to WmsAllotByMtrlService. Screens share state through keys on the
 * params row, such as bind_storeloc, to_storeloc_code, hd_allot_success, current_step, wms_allot
 * and bs_lpn_stock. A save runs in getPdaHtmlVoByStepScanLpnNextSave, and getPdaHtmlVoByEnd then
 * picks the next step and builds the success dialog, the cache refresh and the last-operation
 * panel.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.allotmanage.WmsAllotByMtrlService;
import com.renvevex.ims.common.service.wms.allotmanage.WmsAllotCommonService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoMpForSwhDevCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.wms.service.towerandlightshelf.WmsLockLpnRecThreadByAllotService;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Supplies the by-material variants of the base class's step pages, button hooks and service
 * getters; the base class calls these overrides to pick the service, the URLs and the allot type.
 */
public class WmsPdaAllotByMtrlVoService extends BaseWmsPdaAllotVoService {

    /**
     * Used only in the save step, to log failures of the storage-device queue without aborting the
     * save.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Handles queries and saves for this mode; getBaseWmsMpService returns this same instance, so
     * the base class and this class share it.
     */
    @Autowired
    private WmsAllotByMtrlService wmsAllotByMtrlService;

    /**
     * 通用
     */
    @Autowired
    private WmsAllotCommonService wmsAllotCommonService;

    /**
     * Used only after a seq-LPN save, to call saveByLightOffOneStoreloc inside the guarded device
     * block.
     */
    @Autowired
    private WmsMoMpForSwhDevCommonService wmsMoMpForSwhDevCommonService;

    /**
     * Exposed to the base class through getWmsLockLpnRecThreadInterface.
     */
    @Autowired
    private WmsLockLpnRecThreadByAllotService wmsLockLpnRecThreadByAllotService;

    /**
     * Reports allot type 1 to the base class for this mode. The start form's allot_type combobox
     * also offers 1 and 2 but is read-only.
     */
    @Override
    protected Integer srcAllotType() {
        return 1;
    }

    /**
     * 获取指定物料台账库存明细 -- getWmsStockMtrlDtByMtrl
     *
     * @param params
     * @return
     */
    public DataRow getWmsStockMtrlDtByMtrl(DataRow params) {
        // Passes params straight through to getMpLpnStockDt with no row cap, unlike
        // getWmsAllotMtrlDt below.
        return wmsAllotByMtrlService.getMpLpnStockDt(params);
    }

    /**
     * 通过物料-组织-库存查询出待调拨物料明细 -- getWmsAllotMtrlDt
     *
     * @param params
     * @return
     */
    public DataRow getWmsAllotMtrlDt(DataRow params) {
        // 默认先取50条待调拨物料
        params.setInt("max_top", 50);
        // max_top is set to 50 only for this query and removed right after it. Later queries on
        // the same params row, such as the re-query in setUpdateCacheComponent, therefore run
        // without the cap.
        DataRow result = wmsAllotByMtrlService.getWmsAllotMtrlDt(params);
        params.remove("max_top");
        return result;
    }

    /**
     * 获取调拨单基本信息 -- getAllotInfos
     *
     * @param params
     * @return
     */
    public DataRow getAllotInfos(DataRow params) {
        // Starts from an empty PdaHtmlVo so that only the bill info added by refreshAllotInfos is
        // returned.
        DataRow result = DataRowImpl.create();
        PdaHtmlVo vo = new PdaHtmlVo();

        // refreshAllotInfos 封装了调拨单基本信息
        super.refreshAllotInfos(params, vo);

        // Converted under the step read from params, so the front end stays on its current step
        // and only gets new bill info.
        PdaUtils.convertToStepVueJsonObj(result, vo, PdaUtils.getCurrentStep(params), params);
        return result;
    }

    @Override
    protected WmsAllotByMtrlService getBaseWmsMpService() {
        // The base class reaches the shared query and save operations through this getter, and so
        // does the save step in this class (isAllSeqLpn, saveByExtLpn and the others).
        return wmsAllotByMtrlService;
    }

    @Override
    protected List<Integer> getCompareMgType() {
        // Gives the base class the codes 2 and 3 for its mg-type comparison.
        return Arrays.asList(2, 3);
    }

    @Override
    protected void saveByMtrlDefault(DataRow params, DataRow result) {
        // Handles the steps the base class leaves to this mode. The next step is read only so it
        // can be named in the error for an unknown step.
        String currentStep = PdaUtils.getCurrentStep(params);
        String nextStep = PdaUtils.getNextStep(params);

        // 开启调拨的用户物料权限校验
        params.setString("is_check_user_mtrl_power_allot", "y");

        // The permission flag above is set before the switch, so either branch, and any service
        // call it makes, sees it on params.
        switch (currentStep) {
            // Entered when the user asks to bind a target storeloc: this shows the storeloc scan
            // form (step bind_to_storeloc).
            case "to_bind_storeloc":
                // 进入绑定收货库位扫描页面
                getPdaHtmlVoByStepBindToStorelc(params, result);
                break;
            // Reached when the bind form is submitted. checkToStoreloc validates the scanned
            // storeloc first, so an invalid one stops here before the scan page is rebuilt.
            case "bind_to_storeloc":
                // 校验收货库位后返回扫描页面
                wmsAllotCommonService.checkToStoreloc(params);
                // have_last is not read by any method here; it is left on params for the page and
                // calls that follow. The rebuilt scan page uses bind_storeloc to choose step
                // scan_code_last.
                params.setString("have_last", "y");
                getPdaHtmlVoByStepScanCode(params, result);
                break;
            default:
                // Any other step is a configuration error. The message names both the current and
                // the next step, for example currentStep=scan_lpn and nextStep=end.
                throw new BusinessException("功能VoService中，未定义currentStep=" + currentStep + "并且nextStep=" + nextStep + "的情况");
        }
    }

    @Override
    protected void getPdaHtmlVoByStartStepBefore(FormComponent formComponent) {
        // Builds the start-step fields in display order: org selector (default from
        // authorityHelper), allot bill selector, a read-only required allot type, read-only spans
        // for the source and target store, and the order_rule combobox. order_rule defaults to
        // "mtrl", with "storeloc" as the other choice.
        formComponent.addComponent(new SelectorBoxComponentHandler().build() // 机构选择器
                .setLabel(messageHelper.get("column.org_code")) // 机构编码
                .setName("org_code") // org_code字段名
                .setDefaultValue(authorityHelper.getDefOrgCode("select")) // 默认值
                .setSelectorCode("ims_org")) // ims组织机构选择器
                .addComponent(new SelectorBoxComponentHandler().build() // 调拨单选择器
                .setLabel(messageHelper.get("column.allot_code")) // 调拨单编码
                .setName("allot_code") // allot_code字段名
                .setSelectorCode("wms_allot_pda_mtrl"))
                .addComponent(new ComboxComponentHandler().build() // 下拉选择器
                .setBaseData("combox", messageHelper.get("column.allot_type"), "allot_type")
                .addParams(Integer.valueOf(1), messageHelper.get("allot_type.1"))
                .addParams(Integer.valueOf(2), messageHelper.get("allot_type.2"))
                .setRequire("y")
                .setReadonly("y")
                .setValueType("n")) // 本组件数据类型
                .addComponent(new SpanComponentHandler().build()
                .setBaseData("span", messageHelper.get("column.src_store_code"), "src_store_code")
                .setRequire("y"))
                .addComponent(new SpanComponentHandler().build()
                .setBaseData("span", messageHelper.get("column.to_store_code"), "to_store_code")
                .setRequire("y"))
                .addComponent(new ComboxComponentHandler().build() // 下拉选择器
                .setBaseData("combox", messageHelper.get("wms.msg.0504"), "order_rule")
                .addParams("mtrl", messageHelper.get("column.mtrl_code"), "y")
                .addParams("storeloc", messageHelper.get("column.storeloc_code"))
                .setValueType("s")
                .setDefaultValue("mtrl")
                .setRequire("y"));
    }

    @Override
    protected String getMpMnMtrlDtTableUrl() {
        // Path the front end loads the pending-material table from in this mode.
        return "wms/wmsAllotManage/pdaAllot/getWmsAllotMtrlDtByMtrl";
    }

    @Override
    protected String getMpLpnStockDtTableUrl() {
        // Path the front end loads the LPN stock table from in this mode.
        return "wms/wmsAllotManage/pdaAllot/getWmsAllotStockMtrlDtByMtrl";
    }

    @Override
    protected BigDecimal getStepScanSelectOutQtyDefaultQty(DataRow params) {
        // Kept as an override point only; the default quantity comes unchanged from the base
        // class.
        return super.getStepScanSelectOutQtyDefaultQty(params);
    }

    /**
     * Builds the material-selection page: an empty non-scan form and the material detail table,
     * registered under step select_mtrl_table together with the incoming, in_storeloc and
     * select_bill steps.
     */
    @Override
    protected void getPdaHtmlVoByStepSelectMtrlTable(DataRow params, DataRow result) {
        // 初始化
        FormComponent formComponent = new FormComponentHandler().build().setName(PdaConstants.PDA_FORM).setScanForm("n");
        TableComponent roMtrlDtTable = new TableComponentHandler().build().setName("wms_mn_mtrl_dt_table").setLabel(messageHelper.get("wms.msg.0506"));

        // 前置扩展
        getPdaHtmlVoByStepSelectMtrlTableBefore(params, roMtrlDtTable, formComponent);

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_mtrl_table";
        vo.addStep(
                PdaUtils.getCurrentStep(params),
                currentStep,
                "in_storeloc",
                "select_bill"
        );
        vo.setFormComponent(formComponent);
        vo.addTableComponent(roMtrlDtTable);
        // Buttons are set after addStep because the button hooks in this class, such as
        // setButtonComponentAfterForOther, read the current step from the vo's step model.
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the product scan page. Its step depends on bind_storeloc: "y" gives step
     * scan_code_last with the bind checkbox ticked, and any other value gives scan_code with it
     * unticked.
     */
    @Override
    protected void getPdaHtmlVoByStepScanCode(DataRow params, DataRow result) {

        // 是否是扫描完绑定收货库位
        boolean isForBindStoreloc = params.existsAndNotEmpty("bind_storeloc")
                && "y".equals(params.getString("bind_storeloc"));

        // 默认勾选绑定标识
        String def = isForBindStoreloc ? "y" : "n";

        PdaHtmlVo vo = new PdaHtmlVo();
        FormComponent formComponent = new FormComponentHandler().build() // 表单
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build() // 文本框
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("wms.msg.0319"))) // 请扫描
                        .setName("scan_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTrigger("enter")
                        .setAfterToolBtnFn("submitNextStep")
                );
        // The bind-target-storeloc checkbox is offered only when rcv_type is 0; otherwise the form
        // has only the scan box.
        if (0 == params.getInt("rcv_type")) {
            formComponent.addComponent(new CheckBoxComponentHandler().build()
                            .setName("bind_storeloc")
                            .setLabel("")
                            .setRequire("n")
                            .addParams("y", messageHelper.get("wms.msg.0510"), def)
            );
        }
        // The panel is created empty; its entries come from the URL set next, not from this
        // method.
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo");
        // 信息面板数据通过接口加载
        scanInfoComponent.setUrl(getMpInfoUrl());

        vo.addInfoComponent(scanInfoComponent); // 信息面板
        // This same step name is used both for the step bar and for the conversion below, so both
        // agree.
        String currStep = isForBindStoreloc ? "scan_code_last" : "scan_code";
        // 生成步骤条
        vo.addStep(PdaUtils.getCurrentStep(params),
                currStep,
                "select_lpn_stock_table",
                "select_mtrl_table");
        vo.setFormComponent(formComponent);
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currStep, params);


    }

    @Override
    protected WmsLockLpnRecThreadByAllotService getWmsLockLpnRecThreadInterface() {
        return wmsLockLpnRecThreadByAllotService;
    }

    @Override
    protected String getMpInfoUrl() {
        return "wms/wmsAllotManage/pdaAllot/getAllotByMtrlInfos";
    }

    /**
     * Fills the scan page's info panel. Because && binds tighter than ||, the target-storeloc row
     * is shown when bind_storeloc is "y" or when to_storeloc_code is already present. For example,
     * bind_storeloc "n" with to_storeloc_code "A01" still shows it.
     */
    @Override
    protected void getScanInfoComponent(DataRow params, InfoComponent scanInfoComponent) {
        // 是否是扫描完绑定收货库位
        boolean isForBindStoreloc = params.existsAndNotEmpty("bind_storeloc")
                && "y".equals(params.getString("bind_storeloc"))
                // 扫产品前，前端传来目标库位
                || params.existsAndNotEmpty("to_storeloc_code");
        // Gets the selected pending-material row from the base class; the material, SKU, lot and
        // quantity rows below read from it.
        DataRow selectMtrlDtRow = super.getNewSelectAllotMtrl(params);

        // 取调拨单信息
        DataRow allotRowDto = params.getObject("wms_allot", DataRow.class);
        DataRow storeParams = DataRowImpl.create();
        // 重新查询出完整的源库、目标库信息
        storeParams.setString("org_code", allotRowDto.getString("org_code"));
        storeParams.setString("store_code", allotRowDto.getString("src_store_code"));
        // Reloads the source store to get its name; checkHelper.checkData is given the table name,
        // the key columns and the mode 3L.
        DataRow srcStoreData = checkHelper.checkData("bs_store", storeParams, 3L);

        scanInfoComponent.addInfo(messageHelper.get("column.org_code"), allotRowDto.getString("org_code"), "org_code")
                .addInfo(messageHelper.get("column.allot_code"), allotRowDto.getString("allot_code"), "allot_code")
                .addInfo(messageHelper.get("column.src_store_code"), allotRowDto.getString("src_store_code"), "src_store_code")
                .addInfo(messageHelper.get("column.src_store_name"), srcStoreData.getString("store_name"), "src_store_name");
        //  非同组织调拨
        if (!allotRowDto.getString("org_code").equals(allotRowDto.getString("to_org_code"))) {
            scanInfoComponent.addInfo(
                    messageHelper.get("column.to_org_code"),
                    allotRowDto.getString("to_org_code"),
                    "to_org_code"
            );
        }
        // The key row is cleared and reused, so no source-store key is left over in the
        // target-store lookup.
        storeParams.clear();
        storeParams.setString("org_code", allotRowDto.getString("to_org_code"));
        storeParams.setString("store_code", allotRowDto.getString("to_store_code"));
        DataRow toStoreData = checkHelper.checkData("bs_store", storeParams, 3L);
        scanInfoComponent.addInfo(messageHelper.get("column.to_store_code"), allotRowDto.getString("to_store_code"), "to_store_code");
        scanInfoComponent.addInfo(messageHelper.get("column.to_store_name"), toStoreData.getString("store_name"), "to_store_name");

        // The target-storeloc row is always added and only hidden when not binding. This keeps the
        // to_storeloc_code entry in the panel, and its value falls back to "".
        scanInfoComponent.addInfo(
                new InfoComponent.InfoEntity(
                        messageHelper.get("column.wms_to_storeloc_code"), // 目标库位
                        DataRowUtils.getStringOrOldDef(params, "to_storeloc_code", ""),
                        "to_storeloc_code"
                ).setHide(isForBindStoreloc ? "n" : "y")
        );
        // 物料编码
        scanInfoComponent.addInfo(
                messageHelper.get("column.mtrl_code"),
                selectMtrlDtRow.getString("mtrl_code"),
                "mtrl_code"
        );

        // 产品编码
        if (selectMtrlDtRow.existsAndNotEmpty("sku_code")) {
            scanInfoComponent.addInfo(
                    new InfoComponent.InfoEntity(
                            messageHelper.get("column.sku_code"), // 产品编码
                            selectMtrlDtRow.getString("sku_code"), // SKU编码
                            "sku_code")
                    .setHide("n"));
        } else {
            scanInfoComponent.addInfo(
                    new InfoComponent.InfoEntity(
                            "", // 空
                            "",
                            "sku_code")
                    .setHide("y"));
        }

        if (selectMtrlDtRow.existsAndNotEmpty("lotno")) {
            scanInfoComponent.addInfo(
                    new InfoComponent.InfoEntity(
                            messageHelper.get("column.lotno"), // 批次号
                            selectMtrlDtRow.getString("lotno"), // 批次号
                            "lotno")
                    .setHide("n"));
        } else {
            scanInfoComponent.addInfo(
                    new InfoComponent.InfoEntity(
                            "", // 空
                            "",
                            "lotno")
                    .setHide("y"));
        }

        // Shows cmp_qty and uncmp_qty as one string; for example, 5 and 20 show as "5/20".
        scanInfoComponent.addInfo(
                messageHelper.get("wms.msg.0509"),
                selectMtrlDtRow.getString("cmp_qty") + "/" + selectMtrlDtRow.getString("uncmp_qty"),
                "mpqty"
        );

        // A missing current_step reads as "", which falls into the hidden branch of the storeloc
        // row below.
        String currentStep = DataRowUtils.getStringOrDef(params, "current_step", "");

        // 累计库位
        boolean isShouwTjStorelocCode = "scan_code".equals(currentStep) || "scan_code_last".equals(currentStep)
                || "to_bind_storeloc".equals(currentStep);

        if (isShouwTjStorelocCode) {
            DataRow parDr = DataRowImpl.create();
            parDr.setString("mtrl_code", selectMtrlDtRow.getString("mtrl_code"));
            parDr.setString("org_code", params.getString("org_code"));
            parDr.setString("store_code", allotRowDto.getString("src_store_code"));
            parDr.setInt("allot_type", allotRowDto.getInt("allot_type"));
            // 查询近3次操作的库位
            DataTable table = wmsAllotCommonService.getStorelocThree(parDr);
            String storelocInfo = "";
            if (table.isNotEmpty()) {
                StringBuilder str = new StringBuilder();
                // Joins only the non-empty storeloc codes with commas, then drops the trailing
                // comma. For example, rows A01, empty, B02 give "A01,B02". If every row is empty
                // the string stays "".
                table.forEach(storelocDr -> {
                    if (storelocDr.existsAndNotEmpty("storeloc_code")) {
                        str.append(storelocDr.getString("storeloc_code")).append(",");
                    }
                });
                if (str.length() > 0) {
                    storelocInfo = str.toString().substring(0, str.length() - 1);
                }
            }

            scanInfoComponent.addInfo(
                    new InfoComponent.InfoEntity(
                            messageHelper.get("wms.msg.0218"), // 累计库位
                            storelocInfo,
                            "storeloc_code").setHide("n"));
        } else {
            scanInfoComponent.addInfo(
                    new InfoComponent.InfoEntity(
                            messageHelper.get("wms.msg.0218"), // 累计库位
                            "",
                            "storeloc_code").setHide("y"));
        }

        // 物料名称
        scanInfoComponent.addInfo(
                messageHelper.get("column.mtrl_name"),
                selectMtrlDtRow.getString("mtrl_name"),
                "mtrl_name"
        );
        // 物料描述
        scanInfoComponent.addInfo(
                messageHelper.get("column.mtrl_desc"),
                selectMtrlDtRow.getString("mtrl_desc"),
                "mtrl_desc"
        );

    }

    /**
     * Chooses the page shown after a save. If the bill is not finished (no hd_allot_success):
     * binding with is_up_mtrl "y" goes to bind_to_storeloc with only a return button, binding
     * otherwise goes to scan_code_last, and no binding goes back to scan_code. A finished bill
     * always goes to select_bill.
     */
    @Override
    protected void getPdaHtmlVoByEnd(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        // scan_code is the fallback. It is left unchanged when hd_allot_success is present, so the
        // success dialog is built with it before the step switches to select_bill.
        String currentStep = "scan_code";
        if (params.notExistsOrIsEmpty("hd_allot_success")) {
            // 勾选了绑定目标库位
            if (params.existsAndNotEmpty("bind_storeloc")
                    && "y".equals(params.getString("bind_storeloc"))) {

                boolean isUpMtrl = params.existsAndNotEmpty("is_up_mtrl")
                        && "y".equals(params.getString("is_up_mtrl"));

                if (isUpMtrl) {
                    currentStep = "bind_to_storeloc";
                    vo.addStep(
                            "scan_code",
                            currentStep,
                            "scan_code_last",
                            "select_mtrl_table");
                    // 只保留返回按钮
                    vo.addShowButtonComponent("returnButton");
                } else {
                    // 继续扫描
                    currentStep = "scan_code_last";
                    vo.addStep(
                            "bind_to_storeloc",
                            currentStep,
                            "scan_code_last",
                            "select_mtrl_table");
                    // While binding, the last button is offered next to skip and return, so the
                    // user can finish the bound run.
                    vo.addShowButtonComponent("skipButton", "returnButton", "lastButton");
                }
            } else { // 单纯的调拨扫描
                // 继续扫描
                currentStep = "scan_code";
                vo.addStep(
                        "select_mtrl_table",
                        currentStep,
                        currentStep,
                        "select_mtrl_table");
                vo.addShowButtonComponent("skipButton", "returnButton");
            }

        }
        // 设置成功信息
        setSuccessDialogComponent(params, currentStep, vo);

        // A finished bill skips the cache refresh, because setUpdateCacheComponent re-queries the
        // pending rows and the user is sent back to bill selection.
        if (params.existsAndNotEmpty("hd_allot_success")) {
            currentStep = "select_bill";
            vo.addStep(
                    currentStep,
                    currentStep,
                    "select_mtrl_table",
                    currentStep);
        } else {
            // 刷新缓存的待调拨物料明细
            setUpdateCacheComponent(params, "wms_allot_mtrl_dt_table", true, vo);
        }

        // 添加上次操作信息展示
        setHistoryInfoComponent(params, vo);
        // Converted under the step chosen above, which is also the step the success dialog skips
        // to, except for a finished bill.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 设置上次操作信息展示
     *
     * @param params
     * @param vo
     */
    protected void setHistoryInfoComponent(DataRow params, PdaHtmlVo vo) {
        // Expects the saved LPN stock row on params under bs_lpn_stock; the material is looked up
        // with its mtrl_code and the params' org_code.
        DataRow lpnStockDataRow = params.getObject("bs_lpn_stock", DataRow.class);
        DataRow mtrlParams = DataRowImpl.create();
        mtrlParams.setString("mtrl_code", lpnStockDataRow.getString("mtrl_code"));
        mtrlParams.setString("org_code", params.getString("org_code"));
        DataRow mtrlDataRow = checkHelper.checkData("bs_mtrl", mtrlParams, 1L);

        DataRow allotParams = DataRowImpl.create();
        allotParams.setString("allot_code", params.getString("allot_code"));
        allotParams.setString("org_code", params.getString("org_code"));
        // The bill is reloaded rather than read from wms_allot, so the panel shows the stored bill
        // after the save.
        DataRow alltDataRow = checkHelper.checkData("wms_allot", allotParams, 1L);

        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")) // 上次操作信息
                .setName("historyInfo") // 字段名称
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code") // 机构编码
                .addInfo(messageHelper.get("column.allot_code"), alltDataRow.getString("allot_code"), "allot_code");

        DataRow storeParams = DataRowImpl.create();
        // 重新查询出完整的源库、目标库信息
        storeParams.setString("org_code", alltDataRow.getString("org_code"));
        storeParams.setString("store_code", alltDataRow.getString("src_store_code"));
        DataRow srcStoreData = checkHelper.checkData("bs_store", storeParams, 3L);
        historyInfoComponent.addInfo(messageHelper.get("column.src_store_code"), alltDataRow.getString("src_store_code"), "src_store_code");
        historyInfoComponent.addInfo(messageHelper.get("column.src_store_name"), srcStoreData.getString("store_name"), "src_store_name");

        //  非同组织调拨
        if (!alltDataRow.getString("org_code").equals(alltDataRow.getString("to_org_code"))) {
            historyInfoComponent.addInfo(messageHelper.get("column.to_org_code"), alltDataRow.getString("to_org_code"), "to_org_code");
        }
        // 查询目标库
        storeParams.clear();
        storeParams.setString("org_code", alltDataRow.getString("to_org_code"));
        storeParams.setString("store_code", alltDataRow.getString("to_store_code"));
        DataRow toStoreData = checkHelper.checkData("bs_store", storeParams, 3L);
        historyInfoComponent.addInfo(messageHelper.get("column.to_store_code"), alltDataRow.getString("to_store_code"), "to_store_code");
        historyInfoComponent.addInfo(messageHelper.get("column.to_store_name"), toStoreData.getString("store_name"), "to_store_name");

        // The target storeloc is shown only when binding was checked; otherwise the row is still
        // added with an empty value.
        String toStorelocCode = "";
        if (params.existsAndNotEmpty("bind_storeloc")
                && "y".equals(params.getString("bind_storeloc"))) {
            toStorelocCode = PdaUtils.getStringOrBlank(params, "to_storeloc_code");
        }

        historyInfoComponent.addInfo(messageHelper.get("column.wms_to_storeloc_code"),
                toStorelocCode,
                "to_storeloc_code");
        // stripTrailingZeros gives a short form, and toPlainString keeps it out of exponent
        // notation. For example, 12.500 shows as "12.5" and 100.00 as "100" rather than "1E+2".
        historyInfoComponent.addInfo(messageHelper.get("column.allot_qty"), params.getNumeric("allot_qty").stripTrailingZeros().toPlainString(), "allot_qty");
        historyInfoComponent.addInfo(messageHelper.get("column.mtrl_code"), mtrlDataRow.getString("mtrl_code"), "mtrl_code");
        historyInfoComponent.addInfo(messageHelper.get("column.mtrl_name"), mtrlDataRow.getString("mtrl_name"), "mtrl_name");
        historyInfoComponent.addInfo(messageHelper.get("column.mtrl_desc"), PdaUtils.getStringOrBlank(mtrlDataRow, "mtrl_desc"), "mtrl_desc");
        vo.addInfoComponent(historyInfoComponent); // 上次操作信息
    }

    /**
     * Saves only when is_save is "y"; otherwise the result row is left untouched. LPNs that are
     * all seq LPNs go through saveByExtLpn, and the rest through saveByLpnForSeqLpn. The
     * device-queue work runs only in the second branch.
     */
    @Override
    protected void getPdaHtmlVoByStepScanLpnNextSave(DataRow params, DataRow result) {
        if (params.existsAndNotEmpty("is_save") && "y".equals(params.getString("is_save"))) {
            if (getBaseWmsMpService().isAllSeqLpn(params)) {
                getBaseWmsMpService().saveByExtLpn(params);
            } else {
                // The pre-save check is skipped when the current step is scan_lpn.
                if (!"scan_lpn".equals(PdaUtils.getCurrentStep(params))) {
                    getBaseWmsMpService().checkBeforeSaveForSeqLpn(params);
                }
                getBaseWmsMpService().saveByLpnForSeqLpn(params);
                // 保存到仓储设备数据队列表
                try {
                    getBaseWmsMpService().saveByLpnForSwhQueue(params);
                    wmsMoMpForSwhDevCommonService.saveByLightOffOneStoreloc(params);
                } catch (Exception e) {
                    logger.error("处理仓储设备队列数据失败，异常如下：");
                    logger.error(e.getMessage(), e);
                    params.setString("swh_error_msg", e.getMessage());
                }

            }
            // The end page is built before the error handling so that its dialog exists and the
            // error can be appended to it.
            getPdaHtmlVoByEnd(params, result);
            // swh_error_msg is set only in the catch above, so a save with no device error returns
            // here with the plain success dialog.
            if (params.notExists("swh_error_msg")) {
                return;
            }
            PdaHtmlVo vo = PdaUtils.getPdaHtmlVo(result);
            // 处理仓储设备队列数据失败
            if (vo.getDialogComponent() == null) {
                return;
            }
            DialogComponent dialogComponent = vo.getDialogComponent();
            // The formatted device error is added after the existing success or finished message
            // instead of replacing it.
            dialogComponent.setMessage(
                    dialogComponent.getMessage()
                            + messageHelper.getAsFormat("wms.msg.1339", params.getString("swh_error_msg"))
            );
        }
    }


    @Override
    protected void setButtonComponentAfter(PdaHtmlVo vo, DataRow params) {
        // Button adjustments for this mode go to setButtonComponentAfterByMtrl in the base class.
        setButtonComponentAfterByMtrl(vo, params);
    }

    @Override
    protected void setButtonComponentAfterForOther(PdaHtmlVo vo, DataRow params) {
        // On select_mtrl_table, any buttons already set are cleared first, so only select_bill,
        // next and refresh remain. On bind_to_storeloc, a return button is added to the existing
        // set. Other steps are left as they are.
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
            case "select_mtrl_table":
                vo.setButtonComponents(null);
                vo.addShowButtonComponent(
                        "select_bill",
                        "nextButton",
                        "refreshButton");
                break;
            case "bind_to_storeloc":
                vo.addShowButtonComponent("returnButton");
                break;
            default:
                break;
        }
    }

    /**
     * Builds the post-save dialog. By default it is a scan tip that returns to currentStep, clears
     * that step's input and carries the bill keys as tempData. For example, currentStep
     * bind_to_storeloc clears to_storeloc_code, while scan_code or scan_code_last clear scan_code.
     * Steps with no match clear the empty name.
     */
    private void setSuccessDialogComponent(DataRow params, String currentStep, PdaHtmlVo vo) {
        // 默认空，跳转到当前步骤时，清空某个输入框
        String defaultClearInputName = "";
        switch (currentStep) {
            case "scan_code":
            case "scan_code_last":
                defaultClearInputName = "scan_code";
                break;
            case "bind_to_storeloc":
                defaultClearInputName = "to_storeloc_code";
                break;
            default:
                break;
        }

        // The bill and org always go into tempData; when binding, the bind flag and target
        // storeloc are added too, so the next step keeps the bound storeloc.
        Params tempData = new Params();
        tempData.setString("allot_code", params.getString("allot_code"));
        tempData.setString("org_code", params.getString("org_code"));

        boolean isBindStoreloc = params.existsAndNotEmpty("bind_storeloc")
                && "y".equals(params.getString("bind_storeloc"));
        if (isBindStoreloc) {
            tempData.setString("bind_storeloc", "y");
            tempData.setString("to_storeloc_code", params.getString("to_storeloc_code"));
        }

        // 提示文字： 操作成功
        vo.setDialogComponent(
                new ScanTipComponentHandler().build()
                        .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                        .setAfterToolBtnFn("skipToStep")
                        .setSkipToStep(currentStep)
                        .addClearComponent(defaultClearInputName)
                        // 跳转时带上调拨单信息
                        .setTempData(tempData)
        );

        // 回到选择调拨单
        if (params.existsAndNotEmpty("hd_allot_success")) {
            vo.setDialogComponent(new DialogComponentHandler().build()
                    .setMessage(messageHelper.getAsFormat("wms.msg.0527",
                            params.getString("allot_code")))
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep("select_bill")
                    .addClearComponent(
                            "allot_code",
                            "src_store_code",
                            "to_store_code",
                            "allot_type"
                    )
                    .setAfterDialogFn("clear_temp")
            );
        }
    }

    /**
     * 缓存相关维护
     *
     * @param params           参数
     * @param tableName        缓存表名 wms_allot_mtrl_dt_table
     * @param isUpdateInfos    是否根据前端选中行更新最新的调拨单行物料信息
     * @param vo               页面Vo对象
     */
    private void setUpdateCacheComponent(DataRow params, String tableName, boolean isUpdateInfos, PdaHtmlVo vo) {
        // 获取当前选中的物料明细
        DataTable selectTable = params.getObject(tableName, DataTable.class);

        // The first row of the table posted by the front end is taken as the selected row, so this
        // expects a non-empty table on params under tableName.
        DataRow selectRow = selectTable.get(0);

        // 重查最新的待调拨物料明细
        DataRow lpnDt = wmsAllotByMtrlService.getWmsAllotMtrlDt(params);
        DataTable dataTable = lpnDt.getObject("wms_allot_mtrl_dt_table", DataTable.class);
        if (dataTable.isEmpty()) {
            return;
        }

        // 比对缓存行所用的字段
        String[] compareColumns = new String[]{"mtrl_code", "lotno", "sku_code"};
        PdaUtils.setUpdateCacheComponent(params, tableName, isUpdateInfos, selectRow, compareColumns, dataTable, vo);

        // Reads the selected row from the cache component that PdaUtils.setUpdateCacheComponent
        // has just attached to the vo, so this must come after that call.
        DataRow selectMtrlDtRow = vo.getCacheComponent().getSelectRow();
        vo.getCacheComponent().setUpdateTable("y");
        // Uses the same entries as getScanInfoComponent for the material, SKU, lot, quantity, name
        // and description, but leaves out the org, store and storeloc rows.
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .appendScanInfo( // 物料编码
                        messageHelper.get("column.mtrl_code"),
                        selectMtrlDtRow.getString("mtrl_code"),
                        "mtrl_code"
                );

        // 产品编码
        if (selectMtrlDtRow.existsAndNotEmpty("sku_code")) {
            scanInfoComponent.addInfo(
                    new InfoComponent.InfoEntity(
                            messageHelper.get("column.sku_code"), // 产品编码
                            selectMtrlDtRow.getString("sku_code"), // SKU编码
                            "sku_code")
                    .setHide("n"));
        } else {
            scanInfoComponent.addInfo(
                    new InfoComponent.InfoEntity(
                            "", // 空
                            "",
                            "sku_code")
                    .setHide("y"));
        }

        if (selectMtrlDtRow.existsAndNotEmpty("lotno")) {
            scanInfoComponent.addInfo(
                    new InfoComponent.InfoEntity(
                            messageHelper.get("column.lotno"), // 批次号
                            selectMtrlDtRow.getString("lotno"), // 批次号
                            "lotno")
                    .setHide("n"));
        } else {
            scanInfoComponent.addInfo(
                    new InfoComponent.InfoEntity(
                            "", // 空
                            "",
                            "lotno")
                    .setHide("y"));
        }

        scanInfoComponent.addInfo(
                messageHelper.get("wms.msg.0509"),
                selectMtrlDtRow.getString("cmp_qty") + "/" + selectMtrlDtRow.getString("uncmp_qty"),
                "mpqty"
        );
        // 物料名称
        scanInfoComponent.addInfo(
                messageHelper.get("column.mtrl_name"),
                selectMtrlDtRow.getString("mtrl_name"),
                "mtrl_name"
        );
        // 物料描述
        scanInfoComponent.addInfo(
                messageHelper.get("column.mtrl_desc"),
                selectMtrlDtRow.getString("mtrl_desc"),
                "mtrl_desc"
        );

        vo.addInfoComponent(scanInfoComponent); // 信息面板
    }

    /**
     * Builds the page for scanning the target storeloc. It is converted under step
     * bind_to_storeloc, which is the step saveByMtrlDefault matches to validate the scan and move
     * on to scan_code_last.
     */
    private void getPdaHtmlVoByStepBindToStorelc(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        // The override setters for trigger and after-function are used here, unlike the plain
        // setters on the scan page's text box.
        InputComponent inputComponent = new TextBoxComponentHandler().build()
                .setFocus("y")
                .setTriggerOverride("enter")
                .setAfterToolBtnFnOverride("submitNextStep");
        inputComponent.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.wms_to_storeloc_code")))
                .setName("to_storeloc_code");
        inputComponent.setRequire("y");

        vo.addStep(
                "scan_code",
                "bind_to_storeloc",
                "scan_code_last",
                "select_mtrl_table");

        // 表单
        FormComponent formComponent = new FormComponentHandler().build().setName("storelocBindForm").setScanForm("y")
                .addComponent(inputComponent);
        // The bind checkbox comes pre-ticked, so the bind_storeloc value "y" is submitted with the
        // scanned storeloc.
        formComponent.addComponent(new CheckBoxComponentHandler().build()
                .setName("bind_storeloc")
                .setLabel("")
                .setRequire("n")
                .addParams("y", messageHelper.get("wms.msg.0510"), "y"));
        // 信息面板
        vo.addInfoComponent(super.getToBindStorelocScanInfo(params));

        vo.setFormComponent(formComponent);
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, "bind_to_storeloc", params);
    }


}
