/*
 * Serves the handheld screen flow for stock queries by material. The flow runs start, then
 * select_org_code, then scan_lpn. At the scan step, the scanned LPN or material code is looked up
 * and the matching stock rows are shown grouped by store, with a summary section. Each step
 * builder fills a PdaHtmlVo. setButtonComponent picks buttons from the step already recorded in
 * that vo. The final view loops back to scan_lpn so the user can keep querying.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.reportmanage.WmsStockQueryByMtrlService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 按物料查询PDA-Vo类
 */
public class WmsPdaStockQueryByMtrlVoService extends BaseService {

    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private WmsStockQueryByMtrlService wmsStockQueryByMtrlService;

    /**
     * 按物料查询
     *
     * @param params
     * @param result
     * @return
     */
    public DataRow stockQueryByMtrl(final DataRow params, final DataRow result) {
        // The step is read from params on every call; the dispatcher itself holds no state between
        // requests.
        String currentStep = PdaUtils.getCurrentStep(params);
        switch (currentStep) {
            case "start":// 开始步骤
                getPdaHtmlVoByStartStep(params, result);
                // At start with a single organisation, the start step only rewrites params and
                // builds no view. This recursive call then produces the real view for the
                // rewritten step.
                if (PdaUtils.isSkipSelectOrgStepToNext(params)) {
                    return stockQueryByMtrl(params, result);
                }
                break;
            case "select_org_code":// 选择组织编码
                // The organisation is validated here and again inside the scan-view builder, with
                // different check modes.
                checkHelper.checkData("ims_org", params, 9L);
                getPdaHtmlVoByStepScanLpnMtrlQrCode(params, result);
                break;
            case "scan_lpn":// 扫描LPN或物料二维码
                // The rows returned here drive both the material header and the per-store details.
                // An empty table is allowed.
                DataTable resultTable = wmsStockQueryByMtrlService.checkScanValExists(params);
                getPdaHtmlVoByStepEnd(params, result, resultTable);
                break;
            default:
                break;
        }
        return result;
    }

    // 开始步骤
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        Collection<String> orgCodes = authorityHelper.getOrgList("select");
        // Exactly one organisation skips selection. Zero or several fall through to the selection
        // form.
        if (orgCodes.size() == 1) {
            // 这里修改值，否则下一步取到的org_code就是null了
            params.setString("select_org_skip_to_next", "y");
            params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
            checkHelper.checkData("ims_org", params, 3L);
            // 这里修改next步骤和当前步骤的值，直接跳过选择组织编码，到扫描LPN
            params.setString("current_step", "select_org_code");
            params.setString("next_step", "scan_lpn");
            // No vo is built on this path. The caller sees the skip flag and re-dispatches.
            return;
        }
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("selectOrgCodeForm")
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org")
                        .setRequire("y").setValueType("s"));
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_org_code", nextStep = "scan_lpn";
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        // This must run after addStep, since setButtonComponent reads the current step from the
        // vo's step model.
        setButtonComponent(vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    private void setButtonComponent(PdaHtmlVo vo) {
        // Buttons are chosen by the step already set on the vo, not by the request's step.
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
            case "select_org_code":
                // This button starts hidden. On click it jumps to select_org_code, and the scan
                // step shows it again by name.
                vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectorg"))
                        .setName("select_org_code").setHide("y").setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("select_org_code"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep"))
                                .setName("lastButton").setHide("y")).
                        addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep"))
                                .setName("nextButton").setHide("n"));
                break;
            case "scan_lpn":
                // Here the vo only shows the button by name; no button is created in this case.
                vo.addShowButtonComponent("select_org_code");
                break;
            default:
                break;
        }
    }

    /**
     * 流程走到结束
     *
     * @param params
     * @param result
     * @param resultTable
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result, DataTable resultTable) {
        InfoComponent mtrlInfoComponent = new AppendInfosComponentHandler().build().setLabel("")
                .setName("scanInfo");
        DataRow mtrlInfo = DataRowImpl.create();
        String disPlayLpn = "n";
        // If stock rows exist, the first one supplies the material fields. Otherwise the scanned
        // value is looked up as a material code in the chosen organisation.
        if (resultTable.isNotEmpty()) {
            mtrlInfo = resultTable.getRows().get(0);
        } else {
            DataRow p = DataRowImpl.create();
            p.setString("org_code", params.getString("org_code"));
            p.setString("mtrl_code", params.getString("lpn_qrcode"));
            mtrlInfo = checkHelper.checkData("bs_mtrl", p, 9L);
        }
        mtrlInfoComponent.addInfo(messageHelper.get("column.mtrl_code"), mtrlInfo.getString("mtrl_code"), "mtrl_code")
                .addInfo(messageHelper.get("column.mtrl_name"), mtrlInfo.getString("mtrl_name"), "mtrl_name")
                .addInfo(messageHelper.get("column.mtrl_desc"), mtrlInfo.getString("mtrl_desc"), "mtrl_desc")
                .addInfo(messageHelper.get("column.munit"), mtrlInfo.getString("munit"), "munit");
        mtrlInfoComponent.addInfoBlankRow("blank");
        PdaHtmlVo vo = new PdaHtmlVo();
        vo.addInfoComponent(mtrlInfoComponent);

        // The material is looked up again by its resolved code to read mg_type, which the stock
        // rows are not relied on to carry.
        DataRow p = DataRowImpl.create();
        p.setString("org_code", params.getString("org_code"));
        p.setString("mtrl_code", mtrlInfo.getString("mtrl_code"));
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", p, 9L);
        // Only an mg_type of 1 switches on the LPN count lines. A missing or empty mg_type leaves
        // them hidden.
        if (mtrlRow.existsAndNotEmpty("mg_type") && 1 == mtrlRow.getInt("mg_type")) {
            disPlayLpn = "y";
        }
        this.buildInfoComponent(vo, resultTable, disPlayLpn);

        final String currentStep = "scan_lpn";
        vo.addStep(currentStep, currentStep, currentStep, currentStep);
        // The success tip reopens scan_lpn, so the query view stays on the scan step.
        vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep).setCloseTime(2000));
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    private void getPdaHtmlVoByStepScanLpnMtrlQrCode(DataRow params, DataRow result) {
        // The organisation is checked again here, with a different check mode than the caller
        // used.
        checkHelper.checkData("ims_org", params, 3L);
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
                                messageHelper.getAsFormat("wms.msg.1409")))
                        .setName("lpn_qrcode").setRequire("y").setFocus("y")
                        .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code");

        PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = "scan_lpn";
        vo.addStep("select_org_code", currentStep, currentStep, "select_org_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // This runs after addStep set scan_lpn as the current step, so it shows the
        // select_org_code button created on the start view.
        setButtonComponent(vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 构建信息组件
     *
     * @param vo
     * @param resultTable
     * @param displayLpn
     */
    private void buildInfoComponent(PdaHtmlVo vo, DataTable resultTable, String displayLpn) {
        // 用于存储库存数据的map
        Map<String, DataTable> storeMap = new HashMap<>(16);

        // Rows are grouped by store_code. Because this is a HashMap, store sections appear in hash
        // order, not in row order.
        resultTable.forEach(dataRow -> {
            String storeKey = dataRow.getString("store_code");
            if (storeMap.containsKey(storeKey)) {
                storeMap.get(storeKey).add(dataRow);
            } else {
                DataTable dataTable = new DataTable();
                dataTable.add(dataRow);
                storeMap.put(storeKey, dataTable);
            }
        });
        // Running totals start at zero. With an empty result table, no store section is built and
        // the summary shows zeros.
        BigDecimal bsAllLpnQty = BigDecimal.ZERO;
        BigDecimal bsAllLpnCount = BigDecimal.ZERO;
        BigDecimal bsUnknowLpnQty = BigDecimal.ZERO;
        BigDecimal bsPassLpnQty = BigDecimal.ZERO;
        BigDecimal bsNgLpnQty = BigDecimal.ZERO;
        InfoComponent detailInfoComponent = new InfosComponentHandler().build();
        detailInfoComponent.setName("detailInfo");
        // index increases once per store, so the component keys for one store share one suffix,
        // such as store_title0.
        int index = 0;
        for (Map.Entry<String, DataTable> entry : storeMap.entrySet()) {
            String storeName = "";
            // Each group is created with at least one row, so the first row is always there. Store
            // name and store totals are read from that row only.
            if (entry.getValue().isNotEmpty()) {
                storeName = entry.getValue().get(0).getString("store_name");
            }
            // The store title is formatted from the store code and the store name taken from the
            // group's first row.
            String storeTitle = messageHelper.getAsFormat("wms.msg.1412", entry.getKey(), storeName);
            detailInfoComponent.addInfo(storeTitle, null, "store_title" + index);
            // 仓库物料数量
            detailInfoComponent.addInfo("\t" + messageHelper.getAsFormat("wms.msg.1410"), entry.getValue().get(0).getNumeric("bs_store_lpn_qty"),
                    "bs_store_lpn_qty" + index);
            // 仓库lpn数量
            if ("y".equals(displayLpn)) {
                // The store-level LPN count is listed only when the material's mg_type enabled LPN
                // display.
                detailInfoComponent.addInfo("\t" + messageHelper.getAsFormat("wms.msg.2359"), entry.getValue().get(0).getNumeric("bs_store_lpn_count"),
                        "bs_store_lpn_count" + index);
            }
            detailInfoComponent.addInfoBlankRow();
            // 仓库各货位物料数量信息
            for (DataRow dataRow : entry.getValue().getRows()) {
                // 总库存物料数量进行相加
                bsAllLpnQty = NumberUtils.add(bsAllLpnQty, dataRow.getNumeric("bs_lpn_qty"));
                // Quantities and LPN counts are summed over every row of every store. For example,
                // rows of 5 and 3 give a total of 8.
                bsAllLpnCount = NumberUtils.add(bsAllLpnCount, dataRow.getNumeric("bs_lpn_count"));
                // 待验数量
                bsUnknowLpnQty = dataRow.getNumeric("bs_unknow_lpn_qty");
                // 合格数量
                bsPassLpnQty = dataRow.getNumeric("bs_pass_lpn_qty");
                // 不合格数量
                bsNgLpnQty = dataRow.getNumeric("bs_ng_lpn_qty");

                // 货位
                detailInfoComponent.addInfo("\t" + messageHelper.get("column.storeloc_code"), dataRow.getString("storeloc_code"),
                        "storeloc_code" + index);
                // 货位暂存的 物料数量
                detailInfoComponent.addInfo("\t" + messageHelper.get("column.bs_lpn_qty"), dataRow.getString("bs_lpn_qty"),
                        "bs_lpn_qty" + index);
                // 货位暂存的 lpn数量
                if ("y".equals(displayLpn)) {
                    detailInfoComponent.addInfo("\t" + messageHelper.get("wms.msg.2360"), dataRow.getString("bs_lpn_count"),
                            "bs_lpn_count" + index);
                }
                // 质量状态
                detailInfoComponent.addInfo("\t" + messageHelper.get("column.qlty_stat"),
                        columnMapHelper.getColumnValueName("qlty_stat", dataRow.getInt("qlty_stat")), "qlty_stat" + index);
                // 批号
                detailInfoComponent.addInfo("\t" + messageHelper.get("column.lotno"), dataRow.getString("lotno"), "lotno" + index);
                // A blank row separates each storage location block within a store.
                detailInfoComponent.addInfoBlankRow();
            }
            // index is incremented only after all of a store's rows are written, which gives the
            // next store a fresh suffix.
            index++;
        }
        // The detail component is added before the summary, so the summary comes after it in the
        // vo.
        vo.addInfoComponent(detailInfoComponent);
        // 总库存汇总信息以及合格、待验、不合格数量信息
        InfoComponent sumInfoComponent = new InfosComponentHandler().build();
        sumInfoComponent.setName("sumInfo");
        sumInfoComponent.setLabel(messageHelper.getAsFormat("wms.msg.1408"));
        // 总库存数量
        sumInfoComponent.addInfo(messageHelper.getColumn("total_qty"), bsAllLpnQty);
        sumInfoComponent.addInfo(messageHelper.getColumn("bs_all_lpn_count"), bsAllLpnCount);
        // 待验
        sumInfoComponent.addInfo(messageHelper.getAsFormat("bs.msg.0567"), bsUnknowLpnQty);
        // 合格
        sumInfoComponent.addInfo(messageHelper.getAsFormat("bs.msg.0565"), bsPassLpnQty);
        // 不合格
        sumInfoComponent.addInfo(messageHelper.getAsFormat("bs.msg.0566"), bsNgLpnQty);
        vo.addInfoComponent(sumInfoComponent);
    }
}
