/*
 * Drives a step-by-step handheld-terminal wizard for allotting stock to a target organisation,
 * store and optional storage location. Each page is built as a PdaHtmlVo and converted into step
 * JSON inside the result DataRow. Flow starts at select_to_stock, may pass through
 * bind_to_storeloc, then reaches scan_lpn or scan_lpn_last, where saveByLpnDefault dispatches on
 * the current and next step. Checks and saves go through the service returned by
 * getBaseWmsMpService and through wmsAllotCommonService. All state between steps travels in the
 * params DataRow, through flags such as bind_storeloc, have_last, is_save, mn_out_way and
 * pack_data_info that methods here write, read or remove.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.allotmanage.WmsAllotCommonService;
import com.renvevex.ims.common.service.wms.allotmanage.WmsAllotNotByLpnService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsPdaAllotNotByLpnVoService extends WmsPdaAllotByLpnVoService {

    @Autowired
    private WmsAllotNotByLpnService wmsAllotNotByLpnService;

    @Autowired
    private WmsAllotCommonService wmsAllotCommonService;

    /**
     * Returns the constant 2 for the srcAllotType hook of the superclass.
     */
    @Override
    protected Integer srcAllotType() {
        return 2;
    }

    /**
     * Returns only the refreshed info panel, rendered for the step params name. getMpInfoUrl
     * returns a path ending in this method's name, and the scan page's info component is given
     * that path as its URL.
     */
    public DataRow getAllotNotByLpnInfos(DataRow params) {
        DataRow result = DataRowImpl.create();

        // 生成PdaHtmlVo对象
        PdaHtmlVo vo = new PdaHtmlVo();
        // 刷新提示信息
        this.refreshAllotInfos(params, vo);

        // 把PdaHtmlVo对象的转换成vue的json格式，放入DataRow对象中
        PdaUtils.convertToStepVueJsonObj(result, vo, PdaUtils.getCurrentStep(params), params);
        return result;
    }

    /**
     * Ignores the info component and only marks params: is_mg_type_lpn becomes "y" when
     * isMgTypeForLpn holds, otherwise is_mg_type_mtrl becomes "y". refreshAllotInfos calls it
     * before filling the scan info.
     */
    @Override
    protected void addTowerAndLightLockInfo(InfoComponent infoComponent, DataRow params) {
        if (this.isMgTypeForLpn()) {
			params.setString("is_mg_type_lpn", "y");
        } else {
			params.setString("is_mg_type_mtrl", "y");
        }
    }

    /**
     * Every getBaseWmsMpService() call in this class resolves to the not-by-LPN service, so the
     * step checks and saves below use it rather than the superclass's service.
     */
    @Override
    protected WmsAllotNotByLpnService getBaseWmsMpService() {
        return wmsAllotNotByLpnService;
    }

    /**
     * 组装TOP功能VO的方式进行保存（自定义业务代码放在这里）
     */
    @Override
    protected void saveByLpnDefault(DataRow params, DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);
        String nextStep = PdaUtils.getNextStep(params);
        // The current step picks the case, and inside a case the requested nextStep decides which
        // check runs and which page is built into result.
        switch (currentStep) {
            // The target stock is checked before the scan page is built, so an invalid target
            // throws before any page is produced.
            case "select_to_stock":
                // 检查调入仓库
                this.wmsAllotNotByLpnService.checkToStock(params);
                // 进入扫描唯一标识码页面
                this.getPdaHtmlVoByStepScanLpn(params, result);
                break;

            // 跳转到了绑定到储位的页面
            case "to_bind_storeloc":
                // Renders the storage-location page without any check; the check happens when that
                // page is submitted as bind_to_storeloc.
                this.getPdaHtmlVoByStepBindToStorelc(params, result);
                break;

            // 绑定到储位的页面进
            case "bind_to_storeloc":
                // 先检查是否可以绑定到储位的问题
                this.wmsAllotCommonService.checkToStoreloc(params);
                // 进入扫描唯一标识码页面
                this.getPdaHtmlVoByStepScanLpn(params, result);
                break;

            // 扫描唯一标识码ID页
            case "scan_lpn":
            // Both scan variants share this handling. If nextStep matches none of the four
            // branches below, there is no break, so control falls into the select_mn_out_way case.
            // There the scan-step test is already false, so it goes straight to
            // checkStepSelectMnOutWay and the quantity page.
            case "scan_lpn_last":
                // 扫描唯一标识码时有盲盘的情况
                if ("scan_lpn_blind".equals(nextStep)) {
                    // 检查是否可以扫描盲盘的问题
                    this.getBaseWmsMpService().checkStepScanAndBlind(params);
                    // 生成唯一标识码时有盲盘的情况的vo对象
                    this.getPdaHtmlVoByStepScanAndBlindNext(params, result);
                    // Blind-count scanning has its own check and page and must not reach the plain
                    // scan check below.
                    return;
                }

                // 判断下一步是保持原状
                if ("scan_lpn".equals(nextStep) | "scan_lpn_last".equals(nextStep)) {
                    // 扫描唯一标识码页面检查的问题
                    this.getBaseWmsMpService().checkStepScanLpn(params);
                    // Scanning again from the same page: the scanned code is checked first, then
                    // the next page is built from it.
                    this.getPdaHtmlVoByStepScanLpnNext(params, result);
                    return;
                }

                // 是否弹出使用哪一种方式扫描唯一标识码ID
                if ("select_mn_out_way".equals(nextStep)) {
                    // 选择使用哪一种方式扫描停留在原页面刷新扫码提示
                    this.getPdaHtmlVoByStepSelectMnOutWay(params, result);
                    return;
                }

                // 是否弹出扫描加包管码的页面
                if ("scan_ext_lpn".equals(nextStep)) {
                    // 弹出扫描加包管码页面
                    this.getPdaHtmlVoByStepScanExtLpn(params, result);
                    return;
                }

            // 选择是通过扫码还是通过选单据上的物料进行保存分配
            case "select_mn_out_way":
                // 下一步回到扫码页面时不做选择
                if ("scan_lpn".equals(nextStep) | "scan_lpn_last".equals(nextStep)) {
                    // 清空扫码分配出库方式
                    params.remove("mn_out_way");
                    // 刷新扫码提示页面
                    this.getPdaHtmlVoByStepScanLpn(params, result);
                    // Returning to scanning drops mn_out_way from params, so the re-rendered scan
                    // page and later steps no longer see a chosen out way.
                    return;
                }
                // 选择通过手工选单据上的货品进行保存选择分配数量
                // 检查所选的出库方式
                this.getBaseWmsMpService().checkStepSelectMnOutWay(params);
                // 显示选择数量页面
                this.getPdaHtmlVoByStepSelectMnOutWayNext(params, result);
                // Any nextStep other than a scan step is treated as a chosen out way: it is
                // checked, then the page for choosing a quantity is shown.
                break;

            // 新加外部标志码页，返回
            case "scan_ext_lpn":
                // 加包管码扫码页面检查的问题
                this.getBaseWmsMpService().checkStepScanExtLpn(params);
                // 加包管码成功后跳转到移动转出时指定塔的问题
                if ("scan_tower_code".equals(nextStep)) {
                    // 把指定的任务排入出库顺序
                    this.getBaseWmsMpService().updateTowerQueueByExtLpn(params);
                    // 把移动转出时指定塔的页面放入VO对象中
                    this.getPdaHtmlVoByStepScanTowerCode(params, result);
                } else {
                    // 组装扫描唯一标识ID的页面
                    this.getPdaHtmlVoByStepScanLpn(params, result);
                }
                // After the new external code passes its check, nextStep scan_tower_code first
                // queues the task by that code and then shows the tower page. Any other nextStep
                // goes back to the scan page.
                break;
            // Both branches end on the same next page; they differ only in the check. A selected
            // stock row (select_lpn_id present) is checked as a stock-table choice, otherwise the
            // scanned code is checked as a new one.
            case "scan_new_lpn":
                // 选择分配货位>扫码提示
                if (params.existsAndNotEmpty("select_lpn_id")) {
                    // 检查是是否可以分配选择库存表记录的问题
                    this.getBaseWmsMpService().checkStepSelectLpnStockTable(params);
                    // 如果不是选择货位的流程，就获取核实数量，然后保存
                    this.getPdaHtmlVoByStepScanLpnNext(params, result);
                } else {

                    // 先检查新的唯一标识码ID是否可用
                    this.getBaseWmsMpService().checkStepScanLpn(params);
                    // 如果不是选择货位的流程，就获取核实数量，然后保存
                    this.getPdaHtmlVoByStepScanLpnNext(params, result);
                }
                break;
            default:
                // An unknown current step throws with both step names, so the terminal reports the
                // combination instead of getting an empty result.
                throw new BusinessException("功能VoService中，未定义currentStep=" + currentStep + "并且nextStep=" + nextStep + "的情况");
        }
    }

    /**
     * 获取流程的开始页面
     */
    @Override
    protected void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // The form gets its selectors from getPdaHtmlVoByStartStepBefore before it is attached to
        // the vo, so an override of that hook changes the first page.
        FormComponent formComponent = new FormComponentHandler().build();
        this.getPdaHtmlVoByStartStepBefore(formComponent);
        // 生成PdaHtmlVo对象
        PdaHtmlVo vo = new PdaHtmlVo();
        // 设置步骤条
        String currentStep = "select_to_stock";
        String nextStep = "scan_lpn";
        // The second argument of addStep matches the step passed to convertToStepVueJsonObj below,
        // and the third names the following step, here scan_lpn.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        // 设置Form
        vo.setFormComponent(formComponent);
        // 设置按钮
        setButtonComponent(vo, params);
        // 把PdaHtmlVo对象的转换成vue的json格式，放入DataRow对象中
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    @Override
    protected void getPdaHtmlVoByStartStepBefore(FormComponent formComponent) {
        // Source and target organisation both default to the value authorityHelper gives for
        // "select"; the target store has no default and must be chosen.
        formComponent.addComponent(new SelectorBoxComponentHandler().build()
                .setLabel(this.messageHelper.get("column.org_code"))
                .setName("org_code")
                .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                .setSelectorCode("ims_org")
        ).addComponent(new SelectorBoxComponentHandler().build()
                .setLabel(this.messageHelper.get("column.to_org_code"))
                .setName("to_org_code")
                .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                .setSelectorCode("ims_org")
        ).addComponent(new SelectorBoxComponentHandler().build()
                .setLabel(this.messageHelper.get("column.to_store_code"))
                .setName("to_store_code")
                .setSelectorCode("bs_store"));
    }

    /**
     * 组装扫描唯一标识码ID的页面
     */
    @Override
    protected void getPdaHtmlVoByStepScanLpn(DataRow params, DataRow result) {
        // Binding counts as on only when bind_storeloc is present and exactly "y"; any other value
        // becomes "n". For example, a missing flag gives def "n", step scan_lpn and an unticked
        // checkbox, while "y" gives scan_lpn_last and a ticked box.
        boolean isForBindStoreloc = params.existsAndNotEmpty("bind_storeloc") && "y".equals(params.getString("bind_storeloc"));
        String def = isForBindStoreloc ? "y" : "n";
        PdaHtmlVo vo = new PdaHtmlVo();
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleasescan", this.messageHelper.get("common.ui.pda.lpnorpacklpnqrcode")))
                        .setName("lpn_qrcode").setRequire("y").setFocus("y").setTrigger("enter").setAfterToolBtnFn("submitNextStep").setBlind("n"));
        formComponent.addComponent(new CheckBoxComponentHandler().build().setName("bind_storeloc").setLabel("").setRequire("n")
                .addParams("y", this.messageHelper.get("wms.msg.0510"), def));
        // Writing def back into params makes later steps see a normalised "y" or "n". have_last is
        // set before setButtonComponent runs, and setButtonComponentAfter reads it to show
        // lastButton on scan steps.
        params.setString("bind_storeloc", def);
        // 是否显示上一步按钮与绑定储位一致
        params.setString("have_last", def);
        // 设置扫码提示
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
        // This info component is given getMpInfoUrl, the path of getAllotNotByLpnInfos, as its
        // URL.
        scanInfoComponent.setUrl(this.getMpInfoUrl());
        vo.addInfoComponent(scanInfoComponent);

        String currStep = isForBindStoreloc ? "scan_lpn_last" : "scan_lpn";
        // The page's step is scan_lpn_last when binding and scan_lpn otherwise, and that same step
        // is passed to the JSON conversion.
        vo.addStep(PdaUtils.getCurrentStep(params), currStep,
                currStep, "select_to_stock");
        vo.setFormComponent(formComponent);
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currStep, params);
    }

    /**
     * 刷新分配信息
     *
     * @param params
     * @param vo
     */
    @Override
    protected void refreshAllotInfos(DataRow params, PdaHtmlVo vo) {
        // The lock hook runs first so its params flags are set before the scan info is filled.
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo");
        this.addTowerAndLightLockInfo(scanInfoComponent, params);
        getScanInfoComponent(params, scanInfoComponent);
        vo.addInfoComponent(scanInfoComponent);
    }

    // 获取扫码提示
    @Override
    protected void getScanInfoComponent(DataRow params, InfoComponent scanInfoComponent) {

        // Same binding test as getPdaHtmlVoByStepScanLpn: only an exact "y" counts.
        boolean isForBindStoreloc = params.existsAndNotEmpty("bind_storeloc") && "y".equals(params.getString("bind_storeloc"));

        scanInfoComponent.addInfo(this.messageHelper.get("column.org_code"), params.getString("org_code"), "org_code");
        // The target organisation row appears only when is_org_code_eq is exactly "n"; a missing
        // flag hides it.
        if ("n".equals(params.getString("is_org_code_eq"))) {
            scanInfoComponent.addInfo(this.messageHelper.get("column.to_org_code"), params.getString("to_org_code"), "to_org_code");
        }

        scanInfoComponent.addInfo(this.messageHelper.get("column.to_store_code"), this.getStringOrDefaultBlank(params, "to_store_code"), "to_store_code");
        scanInfoComponent.addInfo(this.messageHelper.get("column.to_store_name"), this.getStringOrDefaultBlank(params, "to_store_name"), "to_store_name");
        if (isForBindStoreloc) {
            scanInfoComponent.addInfo(this.messageHelper.get("column.wms_to_storeloc_code"), this.getStringOrDefaultBlank(params, "to_storeloc_code"), "to_storeloc_code");
        } else {
            // Without binding, any to_storeloc_code left in params from an earlier scan is
            // removed, so it is neither shown nor carried into later steps.
            params.remove("to_storeloc_code");
        }
        //查询当前的lpn物料信息
        if (params.existsAndNotEmpty("bs_lpn_stock_table")) {
            // Only the first row of the selected stock table feeds the material lines, so a table
            // needs at least one row when the key is present.
            DataTable selectMtrlDtTable = params.getObject("bs_lpn_stock_table", DataTable.class);
            DataRow selectRow = selectMtrlDtTable.get(0);
            scanInfoComponent.addInfo(this.messageHelper.get("column.mtrl_code"), selectRow.getString("mtrl_code"), "mtrl_code");
            scanInfoComponent.addInfo(this.messageHelper.get("column.mtrl_name"), selectRow.getString("mtrl_name"), "mtrl_name");
            scanInfoComponent.addInfo(this.messageHelper.get("column.mtrl_desc"), selectRow.getString("mtrl_desc"), "mtrl_desc");
        }
    }

    /**
     * 通用基础方法区：
     */
    @Override
    protected String getMpInfoUrl() {
        // Path of getAllotNotByLpnInfos, which re-renders only the info panel.
        return "wms/wmsAllotManage/pdaAllot/getAllotNotByLpnInfos";
    }

    /*
     * 获取选择库存表格的URL（盲盘）
     */
    @Override
    protected String getMpLpnStockDtTableUrl() {
        // Path used for the stock table shown in the blind-count flow.
        return "wms/wmsAllotManage/pdaAllot/getWmsAllotBsLpnStockDt";
    }

    @Override
    protected void getPdaHtmlVoByStepScanSplitOutQtyAfter(DataRow params, PdaHtmlVo vo) {
        // Calls the superclass's refreshAllotInfos on purpose, bypassing this class's override, so
        // the split-quantity page gets the superclass info panel.
        super.refreshAllotInfos(params, vo);
    }

    @Override
    protected void getPdaHtmlVoByStepScanLpnNextSave(DataRow params, DataRow result) {
        // Does nothing unless is_save is present and exactly "y"; then no page is written to
        // result by this method.
        if (!params.existsAndNotEmpty("is_save") || !"y".equals(params.getString("is_save"))) {
            return;
        }
        // 保存的时候可能是手动更改的数量增加的行
        if (this.getBaseWmsMpService().isAllSeqLpn(params)) {
            // 根据外部标识码保存
            this.getBaseWmsMpService().saveByExtLpn(params);
        } else {
            // When every scanned code is a sequence code the save goes by external code. Otherwise
            // the pre-save check is skipped when the current step is scan_lpn and runs for
            // scan_lpn_last or any other step.
            if (!"scan_lpn".equals(PdaUtils.getCurrentStep(params))) {
                // 标识码序列码不同时检查
                this.getBaseWmsMpService().checkBeforeSaveForSeqLpn(params);
            }
            // 合并的方式.
            this.getBaseWmsMpService().saveByLpnForSeqLpn(params);
        }
        // 保存成功后显信息提示到结束页面
        this.getPdaHtmlVoByEnd(params, result);
        // 判断是加包打印还是生成码垛标签
        this.getPdaHtmlVoByEndForPrint(params, result);
        // Both end builders write into the same result, and the print decision runs after the end
        // page is built.
        return;
    }

    /**
     * 获取流程的结束页面的vo对象
     *
     * @param params
     */
    @Override
    protected void getPdaHtmlVoByEnd(DataRow params, DataRow result) {
        // The end page stays on the scan step the flow came from. With binding it is scan_lpn_last
        // and also shows lastButton; without binding it is scan_lpn with only the stock-selection
        // button.
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_lpn";
        if (params.existsAndNotEmpty("bind_storeloc") && "y".equals(params.getString("bind_storeloc"))) {
            currentStep = "scan_lpn_last";
            vo.addShowButtonComponent(new String[]{"select_to_stock", "lastButton"});
        } else {
            vo.addShowButtonComponent(new String[]{"select_to_stock"});
        }
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep,
                "select_to_stock");
        setSuccessDialogComponent(params, currentStep, vo);
        setHistoryInfoComponent(params, vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    @Override
    protected void setHistoryInfoComponent(DataRow params, PdaHtmlVo vo) {
        // Source store name comes from looking up bs_store by org_code and src_store_code.
        InfoComponent historyInfoComponent = new InfosComponentHandler().build().setLabel(this.messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo").addInfo(this.messageHelper.get("column.org_code"), params.getString("org_code"), "org_code");
        DataRow storeParams = DataRowImpl.create();
        storeParams.setString("org_code", params.getString("org_code"));
        storeParams.setString("store_code", params.getString("src_store_code"));
        DataRow srcStoreData = this.checkHelper.checkData("bs_store", storeParams, 3L);
        historyInfoComponent.addInfo(this.messageHelper.get("column.src_store_code"), params.getString("src_store_code"), "src_store_code");
        historyInfoComponent.addInfo(this.messageHelper.get("column.src_store_name"), srcStoreData.getString("store_name"), "src_store_name");

        // The target organisation is listed only when it differs from org_code.
        if (!params.getString("org_code").equals(params.getString("to_org_code"))) {
            historyInfoComponent.addInfo(this.messageHelper.get("column.to_org_code"), params.getString("to_org_code"), "to_org_code");
        }
        historyInfoComponent.addInfo(this.messageHelper.get("column.to_store_code"), this.getStringOrDefaultBlank(params, "to_store_code"), "to_store_code");
        historyInfoComponent.addInfo(this.messageHelper.get("column.to_store_name"), this.getStringOrDefaultBlank(params, "to_store_name"), "to_store_name");
        // The location row is always added but stays blank unless binding was on.
        String toStorelocCode = "";
        if (params.existsAndNotEmpty("bind_storeloc") && "y".equals(params.getString("bind_storeloc"))) {
            toStorelocCode = PdaUtils.getStringOrBlank(params, "to_storeloc_code");
        }
        historyInfoComponent.addInfo(this.messageHelper.get("column.wms_to_storeloc_code"), toStorelocCode, "to_storeloc_code");

        boolean isPackLpn = "y".equals(this.getStringOrDefaultBlank(params, "is_pack_lpn"));
        boolean isAllSeqLpn = "y".equals(this.getStringOrDefaultBlank(params, "is_all_seq_lpn"));
        String allotLpnId = params.getString("allot_lpn_id");

        // 查唯一标识码表的ext_lpn
        DataRow lpnParams = DataRowImpl.create();
        lpnParams.setString("lpn_id", allotLpnId);
        // The allotted stock row is looked up by allot_lpn_id; its ext_lpn decides whether the
        // panel shows a pack or a single code.
        DataRow allotLpnStockRow = this.checkHelper.checkData("bs_lpn_stock", lpnParams, 1L);

        // 1.传入新的外部标识码 2.非新外部标识码，但是需要复合分配
        boolean isAllotIn = allotLpnStockRow.existsAndNotEmpty("ext_lpn") || (isPackLpn && isAllSeqLpn);
        // A pack is shown when the stock row has an ext_lpn, or when both is_pack_lpn and
        // is_all_seq_lpn are "y". For example, an empty ext_lpn with both flags "y" still takes
        // this branch.
        if (isAllotIn) {
            // 如果是码垛分包的向导，唯一标识码ID传入的是一个笼子的码。但是唯一标识码分配表记录的包管码。得转换一下
            String packLpn = PdaUtils.getStringOrBlank(allotLpnStockRow, "ext_lpn");
            // 如果没有新的外部唯一标识码id, 且是码垛分包 & 全扫
            boolean isNotNewPackeLpn = params.notExists("new_lpn") && isPackLpn && isAllSeqLpn;
            // The scanned code replaces ext_lpn when the row has none, or when new_lpn is absent
            // and both pack flags are "y". So ext_lpn "E1" with both flags and no new_lpn shows
            // scan_lpn, not "E1".
            if (allotLpnStockRow.notExistsOrIsEmpty("ext_lpn") || isNotNewPackeLpn) {
                packLpn = params.getString("scan_lpn");
            }

            historyInfoComponent.addInfo(this.messageHelper.getColumn("pack_lpn"), packLpn, "lpn");
            historyInfoComponent.addInfo(this.messageHelper.get("wms.msg.0528"), "", "pack_bef");
            // With all sequence codes the pack detail is the pack_data_info text from params;
            // otherwise it is built from a one-row list holding the stock row.
            if (isAllSeqLpn) {
                historyInfoComponent.addInfo("", params.getString("pack_data_info"), "pack_info");
            } else {
                List<DataRowImpl> allotList = new ArrayList<>(16);
                allotList.add((DataRowImpl) allotLpnStockRow);
                String packInfo = wmsAllotCommonService.getPackChlistStr(allotList);
                historyInfoComponent.addInfo("", packInfo, "pack_info");
            }
        } else {
            // Plain code branch: the quantity and the material code, name and description from
            // bs_mtrl, looked up by the stock row's material and organisation.
            String allotLpn = allotLpnStockRow.getString("lpn");
            historyInfoComponent.addInfo(this.messageHelper.getColumn("lpn"), allotLpn, "lpn");

            DataRow mtrlParams = DataRowImpl.create();
            mtrlParams.setString("mtrl_code", allotLpnStockRow.getString("mtrl_code"));
            mtrlParams.setString("org_code", allotLpnStockRow.getString("org_code"));
            DataRow mtrlRow = this.checkHelper.checkData("bs_mtrl", mtrlParams, 0L);

            // 分配的是单据选择的数量，展示历史扫码分配信息
            historyInfoComponent.addInfo(this.messageHelper.get("column.lpn_qty"), allotLpnStockRow.getNumeric("lpn_qty").stripTrailingZeros().toPlainString(), "lpn_qty")
                    .addInfo(this.messageHelper.get("column.mtrl_code"), mtrlRow.getString("mtrl_code"), "mtrl_code")
                    .addInfo(this.messageHelper.get("column.mtrl_name"), mtrlRow.getString("mtrl_name"), "mtrl_name")
                    .addInfo(this.messageHelper.get("column.mtrl_desc"), mtrlRow.getString("mtrl_desc"), "mtrl_desc");
        }

        // 清除加包管码信息
        params.remove("pack_data_info");
        // pack_data_info has already been removed from params at this point, so the next end page
        // does not repeat this pack's details.
        vo.addInfoComponent(historyInfoComponent);
    }

    @Override
    protected BigDecimal getStepScanSelectOutQtyDefaultQty(DataRow params) {
        // The default quantity offered is lpn_qty of the first selected stock row.
        DataTable selectMtrlDtTable = params.getObject("bs_lpn_stock_table", DataTable.class);
        // 默认取所选库存中第一条的可用数量
        return selectMtrlDtTable.get(0).getNumeric("lpn_qty");
    }

    @Override
    protected void setButtonComponentAfter(PdaHtmlVo vo, DataRow params) {
        // 1. 获取当前步骤
        String currentStep = vo.getStepModel().getCurrentStep();
        // 2. 根据当前步骤准备按钮组件对象
        switch (currentStep) {
            case "select_to_stock":
                // 重置并预先设置全部按钮
                vo.setButtonComponents(null);
                // The stock-selection button jumps straight back to select_to_stock. The
                // select_mn_out_way, scan_ext_lpn and scan_lpn buttons submit with those step
                // names as nextStep, which saveByLpnDefault tests.
                vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(this.messageHelper.get("wms.msg.0542"))
                        .setName("select_to_stock").setHide("y").setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("select_to_stock"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(this.messageHelper.get("common.ui.pda.laststep"))
                                .setName("lastButton").setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(this.messageHelper.get("common.ui.pda.return"))
                                .setName("returnButton").setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(this.messageHelper.get("common.ui.pda.nextstep"))
                                .setName("nextButton").setHide("n"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(this.messageHelper.get("common.ui.pda.nextstep"))
                                .setName("cacheConfirmButton").setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(this.messageHelper.get("common.ui.pda.nextstep"))
                                .setName("blindButton").setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(this.messageHelper.get("common.ui.pda.refresh"))
                                .setName("refreshButton").setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(this.messageHelper.get("common.ui.pda.recommendmtrl"))
                                .setName("recommendButton").setTrigger("click").setAfterToolBtnFn("submitNextStep")
                                .setSkipToStep("show_recommend_table").setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(this.messageHelper.get("common.ui.pda.skip"))
                                .setName("skipButton").setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(this.messageHelper.get("column.mn_out_way"))
                                .setName("select_mn_out_way").setTrigger("click").setAfterToolBtnFn("submitNextStep").setSkipToStep("select_mn_out_way")
                                .setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(this.messageHelper.get("common.ui.pda.newextlpn"))
                                .setName("scan_ext_lpn").setTrigger("click").setAfterToolBtnFn("submitNextStep").setSkipToStep("scan_ext_lpn")
                                .setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(this.messageHelper.get("common.ui.pda.newlpn"))
                                .setName("scan_lpn").setTrigger("click").setAfterToolBtnFn("submitNextStep").setSkipToStep("scan_lpn")
                                .setHide("y"));
                break;
            case "scan_lpn":
            case "scan_lpn_last":
                // 默认设置选择库存
                vo.addShowButtonComponent(new String[]{"select_to_stock"});
                // have_last is set by getPdaHtmlVoByStepScanLpn from the binding flag, so
                // lastButton appears on scan steps only when binding is on.
                boolean isLast = (params.existsAndNotEmpty("have_last") && "y".equals(params.getString("have_last")));
                if (isLast) {
                    vo.addShowButtonComponent(new String[]{"lastButton"});
                }
                break;
            case "scan_select_out_qty":
                // This step clears the button list first, then shows the stock-selection and
                // last-step buttons by name.
                vo.setButtonComponents(null);
                vo.addShowButtonComponent(new String[]{"select_to_stock", "lastButton"});
                break;
            case "scan_new_lpn":
                vo.addShowButtonComponent(new String[]{"select_to_stock", "lastButton"});
                break;
            case "select_lpn_stock_table":
                // The stock-table step shows only blindButton.
                vo.addShowButtonComponent(new String[]{"blindButton"});
                break;
            case "select_lpn_mp_out_way":
            case "select_light_colour":
                vo.addShowButtonComponent(new String[]{"select_to_stock", "lastButton", "nextButton"});
                break;
            case "bind_to_storeloc":
                vo.addShowButtonComponent(new String[]{"select_to_stock"});
                break;
            default:
                break;
        }
    }

    /**
     * 组件弹出成功提示框
     *
     * @param params      请求参数 必填
     * @param currentStep 当前步骤  必填
     * @param vo          页面对象  必填
     */
    private void setSuccessDialogComponent(DataRow params, String currentStep, PdaHtmlVo vo) {
        // When binding, the flag and the scanned location are put into the dialog's temp data,
        // which is sent with the skip back to currentStep. The dialog also clears both code input
        // fields.
        Params tempData = new Params();
        // 有绑定储位的情况
        boolean isBindStoreloc = params.existsAndNotEmpty("bind_storeloc") && "y".equals(params.getString("bind_storeloc"));
        if (isBindStoreloc) {
            tempData.setString("bind_storeloc", "y");
            tempData.setString("to_storeloc_code", params.getString("to_storeloc_code"));
        }
        vo.setDialogComponent(new ScanTipComponentHandler().build()
                .setMessage(this.messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep)
                .addClearComponent(new String[]{"lpn_qrcode", "new_pack_lpn_qrcode"}).setTempData(tempData)
        );
    }

    /**
     * 组装绑定到储位的vo
     */
    private void getPdaHtmlVoByStepBindToStorelc(DataRow params, DataRow result) {
        // Location scan page: pressing enter on to_storeloc_code submits as bind_to_storeloc, with
        // scan_lpn_last as the following step. The ticked bind_storeloc checkbox sends "y", which
        // the scan page then reads as binding on.
        PdaHtmlVo vo = new PdaHtmlVo();
        // 输入框组件
        InputComponent inputComponent = new TextBoxComponentHandler().build().setFocus("y")
                .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep");
        inputComponent.setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleasescan", this.messageHelper.get("column.wms_to_storeloc_code")))
                .setName("to_storeloc_code");
        inputComponent.setRequire("y");
        vo.addStep(PdaUtils.getCurrentStep(params), "bind_to_storeloc", "scan_lpn_last", "select_to_stock");
        FormComponent formComponent = new FormComponentHandler().build().setName("storelocBindForm").setScanForm("y").addComponent(inputComponent);
        formComponent.addComponent(new CheckBoxComponentHandler().build().setName("bind_storeloc").setLabel("").setRequire("n")
                .addParams("y", this.messageHelper.get("wms.msg.0510"), "y"));
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo").addInfo(
                this.messageHelper.get("column.org_code"), params.getString("org_code"), "org_code");
        // Shows the same organisation and store rows as getScanInfoComponent, without the location
        // or material rows; the target organisation again appears only when is_org_code_eq is
        // exactly "n".
        if ("n".equals(params.getString("is_org_code_eq"))) {
            scanInfoComponent.addInfo(this.messageHelper.get("column.to_org_code"), params.getString("to_org_code"), "to_org_code");
        }
        scanInfoComponent.addInfo(this.messageHelper.get("column.to_store_code"), this.getStringOrDefaultBlank(params, "to_store_code"), "to_store_code");
        scanInfoComponent.addInfo(this.messageHelper.get("column.to_store_name"), this.getStringOrDefaultBlank(params, "to_store_name"), "to_store_name");
        vo.setFormComponent(formComponent);
        setButtonComponent(vo, params);
        vo.addInfoComponent(scanInfoComponent);
        PdaUtils.convertToStepVueJsonObj(result, vo, "bind_to_storeloc", params);
    }
}
