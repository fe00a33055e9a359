/*
 * Runs a PDA screen flow for converting material by LPN (licence plate number) against a material
 * change bill. The public dispatcher reads the step the client reports and builds the screen for
 * the step after it: a form for choosing the bill, a table of the bill's before-materials, an LPN
 * scan screen, and a result page. The scan_lpn step calls the injected service to check and save
 * the scan and to get a print template, then shows the result page. That page loops back to
 * scanning while unconverted materials remain, and returns to bill selection when none remain. All
 * steps share one request DataRow, which carries client input, service results and flags such as
 * is_all between the calls.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.stockmanageattr.WmsMtrlChangeByLpnService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Each builder fills a PdaHtmlVo and writes it into the caller's result row through
 * PdaUtils.convertToStepVueJsonObj. The only state kept on the instance is the injected service.
 */
public class WmsPdaMtrlChangeByLpnVoService extends BaseService {

    /**
     * Does all data work for these screens: checking and saving an LPN, finding the print
     * template, listing before-materials, and mapping a before-material to its after-material.
     */
    @Autowired
    private WmsMtrlChangeByLpnService wmsMtrlChangeByLpnService;


    /**
     * 按LPN转换物料
     *
     * @param dataRow
     * @param result
     */
    public DataRow getPdaHtmlVoByStepByLpn(DataRow dataRow, DataRow result) {

        // The switch keys on the step the client has just finished. The step value declared on the
        // screen that was built comes from inside each builder.
        String currentStep = PdaUtils.getCurrentStep(dataRow);
        try {
            // Example: "start" builds the bill form, whose step is select_change_code. Submitting
            // that form comes back as select_change_code and builds the mtrl_list table. An
            // unknown step matches no case, so the result row is returned as it came in.
            switch (currentStep) {
                case "start":
                    this.getPdaHtmlVoByStartStep(dataRow, result);
                    break;
                case "select_change_code":
                    this.getPdaHtmlVoByStepDetailed(dataRow, result);
                    break;
                case "mtrl_list":
                    this.getPdaHtmlVoByStepScanLpn(dataRow, result);
                    break;
                case "scan_lpn":
                    // The order matters: an exception from checkLpn stops the sequence before save
                    // runs. The end page then reads keys from dataRow that this class never sets
                    // itself, such as ds_mtrl_change_mtrl_be, ds_lpn_stock and print_temp_code, so
                    // these calls must run before it.
                    wmsMtrlChangeByLpnService.checkLpn(dataRow);
                    wmsMtrlChangeByLpnService.save(dataRow);
                    wmsMtrlChangeByLpnService.getPrintTemp(dataRow);
                    this.getPdaHtmlVoByStepEnd(dataRow, result);
                    break;

                default:
                    break;
            }
        } catch (ClientConfirmException e) {
            return PdaUtils.convertToConfirmVoDefault(e, dataRow, result);
        }

        // This is the same result row passed in, now filled by whichever builder ran.
        return result;

    }

    /**
     * 生成最终结果页
     *
     * @param dataRow
     */
    private void getPdaHtmlVoByStepEnd(DataRow dataRow, DataRow result) {
        // Builds the page shown after a successful save: a summary of the last operation, then a
        // dialog that either continues scanning or goes back to bill selection.
        PdaHtmlVo vo = new PdaHtmlVo();

        // This row describes the material just converted. It is read from dataRow rather than
        // fetched, so it must already be set there or the next getString calls fail.
        DataRow changeMtrlRow = dataRow.getObject("ds_mtrl_change_mtrl_be", DataRow.class);
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), dataRow.getString("org_code"))
                .addInfo(messageHelper.get("column.mtrl_change_code"), dataRow.getString("mtrl_change_code"))
                .addInfo(messageHelper.get("column.store_code"), changeMtrlRow.getString("store_code"))
                .addInfo(messageHelper.get("column.group_no"), changeMtrlRow.getString("group_no"))
                .addInfo(messageHelper.get("column.wms_change_be_mtrl_code"), changeMtrlRow.getString("mtrl_code"))
                .addInfo(messageHelper.get("column.lpn"), dataRow.getString("lpn"))
                .addInfo(messageHelper.get("column.change_qty"), dataRow.getString("history_change_qty"));
        // SKU and lot number lines appear only when the converted material has them, so the
        // summary length varies per material.
        if (changeMtrlRow.existsAndNotEmpty("sku_code")) {
            historyInfoComponent.addInfo(messageHelper.get("column.sku_code"), changeMtrlRow.getString("sku_code"));
        }
        if (changeMtrlRow.existsAndNotEmpty("lotno")) {
            historyInfoComponent.addInfo(messageHelper.get("column.lotno"), changeMtrlRow.getString("lotno"));

        }
        historyInfoComponent.addInfo(messageHelper.get("column.wms_change_be_mtrl_name"), changeMtrlRow.getString("mtrl_name"))
                .addInfo(messageHelper.get("column.wms_change_be_mtrl_desc"), changeMtrlRow.getString("mtrl_desc"));
        vo.addInfoComponent(historyInfoComponent);

        //查询剩余待转换的物料，没有时回到选择单据，有时继续扫描LPN
        dataRow.setObject("is_all", "y");
        // Re-queries the bill with is_all set to "y". Whatever comes back decides which step the
        // dialog sends the user to.
        DataRow mtrlBeList = wmsMtrlChangeByLpnService.getPdaMtrlBeList(dataRow);
        DataTable mtrlBeDable = mtrlBeList.getObject("change_mtrl_be_table", DataTable.class);

        // Stays empty only if the table is null, because both branches below assign it.
        String currentStep = "";
        DialogComponent successDialog = new DialogComponentHandler().build();

        // No before-material is left, so the bill is finished. The dialog names the bill, clears
        // the customer, store and bill fields, and after 2000 ms jumps to select_change_code so a
        // new bill can be chosen.
        if (mtrlBeDable.isEmpty()) {
            List<String> clearsList = new ArrayList<>();
            clearsList.add("cust_code");
            clearsList.add("store_code");
            clearsList.add("mtrl_change_code");
            currentStep = "select_change_code";
            vo.addStep(currentStep, currentStep, currentStep, currentStep);
            successDialog.setTag("scanTip")
                    .setMessage(messageHelper.getAsFormat("mas.msg.1005", new Object[]{dataRow.getString("mtrl_change_code")}))
                    .setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep)
                    .setClears(clearsList).setCloseTime(2000);
        } else {
            String message = "";
            // Checks whether the group just converted still has remaining rows. Example:
            // converting group 3 with groups 3 and 5 remaining gives the plain success message. If
            // only group 5 remains, mas.msg.1006 is formatted with 3.
            boolean anyMatch = mtrlBeDable.stream().anyMatch(row -> row.getInt("group_no") == changeMtrlRow.getInt("group_no"));
            if (anyMatch) {
                message = messageHelper.get("common.ui.pda.operatesuccess");
            } else {
                message = messageHelper.getAsFormat("mas.msg.1006", new Object[]{changeMtrlRow.getObject("group_no")});
            }
            // Material remains, so the user stays on scan_lpn and can scan the next LPN.
            currentStep = "scan_lpn";
            vo.addStep(currentStep, currentStep, currentStep, currentStep);
            successDialog.setTag("scanTip")
                    .setMessage(message)
                    .setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep).setCloseTime(2000);

            //如果还有下一个物料 取缓存的行
            this.setUpdateCacheComponent(dataRow, vo);
        }
        //需要打印时，重新打印LPN标签
        this.setReprintData(successDialog, dataRow);
        // Reprint data is added before the dialog is attached, so a print can follow either
        // branch.
        vo.setDialogComponent(successDialog);

        // The step passed here is the one picked above, either select_change_code or scan_lpn.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, dataRow);
    }

    /**
     * 需要打印时，设置重新打印标签的数据
     *
     * @param dialogComponent
     * @param dataRow
     */
    private void setReprintData(DialogComponent dialogComponent, DataRow dataRow) {
        // Printing is optional: a missing or empty is_print flag leaves the dialog without print
        // data.
        if (dataRow.notExistsOrIsEmpty("is_print")) {
            return;
        }
        // Takes the LPN stock row from dataRow and does not load it. The dialog prints the label
        // for this LPN.
        DataRow lpnInfo = dataRow.getObject("ds_lpn_stock", DataRow.class);
        Params printData = new Params();
        printData.setString("lpn_id",lpnInfo.getString("lpn_id"));
        // Print data is attached only if the Params still counts as non-empty after lpn_id has
        // been set.
        if (!printData.isEmpty()) {
            // The check type is a fixed constant. The label template comes from print_temp_code on
            // dataRow.
            printData.setLong("check_type", 65536L);
            printData.setObject("label_temp_code",dataRow.getObject("print_temp_code"));
            // pda_print runs after the dialog, so the label prints once the success message has
            // closed.
            dialogComponent.setPrintData(printData).setAfterDialogFn("pda_print");
        }
    }

    /**
     * 设置缓存行组件
     *
     * @param dataRow
     * @param vo
     */
    private void setUpdateCacheComponent(DataRow dataRow, PdaHtmlVo vo) {

        //单据物料
        DataTable mtrlList = dataRow.getObject("change_mtrl_be_table", DataTable.class);
        // The first row of the client's before-material table is passed to PdaUtils as the row to
        // refresh in the client cache.
        DataRow dtRow = mtrlList.get(0);

        //查询剩余待转换的物料
        dataRow.setObject("is_all", "y");
        // Runs a second time the same query the end page has just run with is_all = "y". The rows
        // now match the state after the save.
        DataRow mtrlBeList = wmsMtrlChangeByLpnService.getPdaMtrlBeList(dataRow);

        //没有剩余物料时不设置缓存
        DataTable mtrlBeDable = mtrlBeList.getObject("change_mtrl_be_table", DataTable.class);
        // With nothing left there is no row to show, so neither the cache nor any info components
        // are added.
        if (mtrlBeDable.isEmpty()) {

            return;
        }

        // Cached rows and fresh rows are matched on group_no together with mtrl_code, not on
        // group_no alone.
        String[] compareColumns = new String[]{"group_no", "mtrl_code"};
        PdaUtils.setUpdateCacheComponent(dataRow, "change_mtrl_be_table", true, dtRow, compareColumns, mtrlBeDable, vo);

        // Marks the cache so the client replaces its table with the fresh rows.
        vo.getCacheComponent().setUpdateTable("y");

        // Every value shown below comes from the row the cache selected, not from dtRow. This is
        // how the next material to convert is shown.
        DataRow changeMtrlRow = vo.getCacheComponent().getSelectRow();

        //设置更新信息
        InfoComponent updateInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), dataRow.getString("org_code"), "org_code")
                .addInfo(messageHelper.get("column.mtrl_change_code"), dataRow.getString("mtrl_change_code"), "mtrl_change_code")
                .addInfo(messageHelper.get("column.store_code"), dataRow.getString("store_code"), "store_code");

        //待更新组件  获取要替换成的数据
        DataRow beAndAf = wmsMtrlChangeByLpnService.getMasChangeBeMtrlList(changeMtrlRow);
        // The after-material row gives the code, name and description the material will be
        // converted into.
        DataRow afRow = beAndAf.getObject("change_mtrl_af_row", DataRow.class);

        updateInfoComponent.addInfo(messageHelper.get("column.group_no"), changeMtrlRow.getString("group_no"), "group_no");
        // The progress line formats cmp_qty and uncmp_qty into mas.msg.1003 and shows the selected
        // material's completed and uncompleted quantities together.
        updateInfoComponent.addInfo(messageHelper.get("column.wms_change_be_mtrl_code"), changeMtrlRow.getString("mtrl_code"), "wms_change_be_mtrl_code")
                .addInfo(messageHelper.get("mas.msg.1002"), messageHelper.getAsFormat("mas.msg.1003",
                        new Object[]{changeMtrlRow.getNumeric("cmp_qty"), changeMtrlRow.getNumeric("uncmp_qty")}), "uncmp_qty");
        if (changeMtrlRow.existsAndNotEmpty("sku_code")) {
            updateInfoComponent.addInfo(messageHelper.get("column.sku_code"), changeMtrlRow.getString("sku_code"), "sku_code");
        }
        if (changeMtrlRow.existsAndNotEmpty("lotno")) {
            updateInfoComponent.addInfo(messageHelper.get("column.lotno"), changeMtrlRow.getString("lotno"), "lotno");

        }
        updateInfoComponent.addInfo(messageHelper.get("column.wms_change_be_mtrl_name"), changeMtrlRow.getString("mtrl_name"), "wms_change_be_mtrl_name")
                .addInfo(messageHelper.get("column.wms_change_be_mtrl_desc"), changeMtrlRow.getString("mtrl_desc"), "wms_change_be_mtrl_desc")
                .addInfo(messageHelper.get("column.wms_change_af_mtrl_code"), afRow.getString("mtrl_code"), "wms_change_af_mtrl_code")
                .addInfo(messageHelper.get("column.wms_change_af_mtrl_name"), afRow.getString("mtrl_name"), "wms_change_af_mtrl_name")
                .addInfo(messageHelper.get("column.wms_change_af_mtrl_desc"), afRow.getString("mtrl_desc"), "wms_change_af_mtrl_desc");
        vo.addInfoComponent(updateInfoComponent);

        //有子物料清单时显示
        if (changeMtrlRow.existsAndNotEmpty("mtrl_code_list")) {
            // The sub-material list is shown only when mtrl_code_list has a value.
            InfoComponent defineInfo = new InfosComponentHandler().build()
                    .setBaseData(messageHelper.get("mas.msg.1029"), "defineInfo")
                    .addInfo(messageHelper.get("column.mtrl_code"), changeMtrlRow.getString("mtrl_code_list"), "mtrl_code_list");
            vo.addInfoComponent(defineInfo);
        }

        InfoComponent recommendinfo = new InfosComponentHandler().build();
        recommendinfo.setBaseData(messageHelper.get("common.ui.pda.recommendinfo"), "recInfo");
        // When recommend_info_bool is "n", a single notice replaces the recommendation. Otherwise
        // the recommended location, LPN, quantity and material are listed, with lot number and SKU
        // only when present.
        if (changeMtrlRow.getString("recommend_info_bool").equals("n")) {
            recommendinfo.addInfo(null, messageHelper.get("wms.msg.0462"), "recommendInfo");
        } else {
            recommendinfo.addInfo(messageHelper.get("wms.msg.0220"), messageHelper.getAsFormat("common.ui.pda.oneandother",
                    new Object[]{changeMtrlRow.getString("store_code"), changeMtrlRow.getString("storesub_code")}), "store_and_storesub_code");
            recommendinfo.addInfo(messageHelper.get("wms.msg.0221"), messageHelper.getAsFormat("common.ui.pda.oneandother",
                    new Object[]{changeMtrlRow.getString("storerack_code"), changeMtrlRow.getString("storeloc_code")}), "storerack_and_storeloc_code");
            recommendinfo.addInfo(messageHelper.get("column.lpn"), changeMtrlRow.getString("lpn"), "recommendLpn")
                    .addInfo(messageHelper.get("column.lpn_qty"), changeMtrlRow.getString("lpn_qty"), "recommendLpnQty");
            if (changeMtrlRow.existsAndNotEmpty("lotno")) {
                recommendinfo.addInfo(messageHelper.get("column.lotno"), changeMtrlRow.getString("lotno"), "recommendLpnLotno");
            }
            if (changeMtrlRow.existsAndNotEmpty("sku_code")) {
                recommendinfo.addInfo(messageHelper.get("column.sku_code"), changeMtrlRow.getString("sku_code"), "recommendLpnSkuCode");
            }
            recommendinfo.addInfo(messageHelper.get("column.mtrl_code"), changeMtrlRow.getString("mtrl_code"), "recommendLpnMtrlCode");
            recommendinfo.addInfo(messageHelper.get("column.mtrl_name"), changeMtrlRow.getString("mtrl_name"), "recommendLpnMtrlName");
        }
        vo.addInfoComponent(recommendinfo);
    }

    /**
     * 扫描Lpn画面
     *
     * @param dataRow
     * @param result
     */
    private void getPdaHtmlVoByStepScanLpn(DataRow dataRow, DataRow result) {

        // Builds the scan screen for the first material in the table the client submitted,
        // together with a recommendation of where to find stock.
        PdaHtmlVo vo = new PdaHtmlVo();
        // The single text box takes focus and submits on enter, so scanning an LPN code sends the
        // step straight back as scan_lpn.
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("").setName("lpnForm").setScanForm("y")
                .addComponent(
                        new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.get("common.ui.pda.lpnqrcode")}))
                                .setName("lpn_qrcode").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep")
                );
        vo.setFormComponent(formComponent);

        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), dataRow.getString("org_code"), "org_code")
                .addInfo(messageHelper.get("column.mtrl_change_code"), dataRow.getString("mtrl_change_code"), "mtrl_change_code")
                .addInfo(messageHelper.get("column.store_code"), dataRow.getString("store_code"), "store_code");

        //单据物料
        DataTable mtrlList = dataRow.getObject("change_mtrl_be_table", DataTable.class);
        // Only the first row of the submitted table is used. Here that row is both the query key
        // and the row that is displayed.
        DataRow changeMtrlRow = mtrlList.get(0);
        // Unlike the end page, this query passes the table row and not dataRow, and is_all is not
        // set on it.
        DataRow mtrlBeList = wmsMtrlChangeByLpnService.getPdaMtrlBeList(changeMtrlRow);
        DataTable changeMtrlList = mtrlBeList.getObject("change_mtrl_be_table", DataTable.class);
        //补全物料属性
        if (changeMtrlList.isNotEmpty()) {
            // Fills in material attributes on the client's row from the first query result. If the
            // query finds nothing, the row is shown as submitted.
            changeMtrlRow.addAll(changeMtrlList.get(0));
        }

        //待更新组件  获取要替换成的数据
        DataRow beAndAf = wmsMtrlChangeByLpnService.getMasChangeBeMtrlList(changeMtrlRow);
        // The after-material row supplies the target code, name and description in the scan info.
        DataRow afRow = beAndAf.getObject("change_mtrl_af_row", DataRow.class);

        // These lines match the ones setUpdateCacheComponent builds, so the scan screen and the
        // refreshed cache show the same fields with the same keys.
        scanInfoComponent.addInfo(messageHelper.get("column.group_no"), changeMtrlRow.getString("group_no"), "group_no");
        scanInfoComponent.addInfo(messageHelper.get("column.wms_change_be_mtrl_code"), changeMtrlRow.getString("mtrl_code"), "wms_change_be_mtrl_code")
                .addInfo(messageHelper.get("mas.msg.1002"), messageHelper.getAsFormat("mas.msg.1003",
                        new Object[]{changeMtrlRow.getNumeric("cmp_qty"), changeMtrlRow.getNumeric("uncmp_qty")}), "uncmp_qty");
        if (changeMtrlRow.existsAndNotEmpty("sku_code")) {
            scanInfoComponent.addInfo(messageHelper.get("column.sku_code"), changeMtrlRow.getString("sku_code"), "sku_code");
        }
        if (changeMtrlRow.existsAndNotEmpty("lotno")) {
            scanInfoComponent.addInfo(messageHelper.get("column.lotno"), changeMtrlRow.getString("lotno"), "lotno");
        }
        scanInfoComponent.addInfo(messageHelper.get("column.wms_change_be_mtrl_name"), changeMtrlRow.getString("mtrl_name"), "wms_change_be_mtrl_name")
                .addInfo(messageHelper.get("column.wms_change_be_mtrl_desc"), changeMtrlRow.getString("mtrl_desc"), "wms_change_be_mtrl_desc")
                .addInfo(messageHelper.get("column.wms_change_af_mtrl_code"), afRow.getString("mtrl_code"), "wms_change_af_mtrl_code")
                .addInfo(messageHelper.get("column.wms_change_af_mtrl_name"), afRow.getString("mtrl_name"), "wms_change_af_mtrl_name")
                .addInfo(messageHelper.get("column.wms_change_af_mtrl_desc"), afRow.getString("mtrl_desc"), "wms_change_af_mtrl_desc");
        // The info component is added to the page only after all optional SKU and lot lines have
        // been appended.
        vo.addInfoComponent(scanInfoComponent);

        //有子物料清单时显示
        if (changeMtrlRow.existsAndNotEmpty("mtrl_code_list")) {
            // The sub-material list is shown only when mtrl_code_list has a value.
            InfoComponent defineInfo = new InfosComponentHandler().build()
                    .setBaseData(messageHelper.get("mas.msg.1029"), "defineInfo")
                    .addInfo(messageHelper.get("column.mtrl_code"), changeMtrlRow.getString("mtrl_code_list"), "mtrl_code_list");
            vo.addInfoComponent(defineInfo);
        }

        //返回推荐信息组件
        InfoComponent recommendinfo = new InfosComponentHandler().build();
        recommendinfo.setBaseData(messageHelper.get("common.ui.pda.recommendinfo"), "recInfo");
        // When recommend_info_bool is "n", a single notice is shown. Otherwise the recommended
        // store, sub-store, rack, location, LPN and quantity are listed.
        if (changeMtrlRow.getString("recommend_info_bool").equals("n")) {
            recommendinfo.addInfo(null, messageHelper.get("wms.msg.0462"), "recommendInfo");
        } else {
            recommendinfo.addInfo(messageHelper.get("wms.msg.0220"), messageHelper.getAsFormat("common.ui.pda.oneandother",
                    new Object[]{changeMtrlRow.getString("store_code"), changeMtrlRow.getString("storesub_code")}), "store_and_storesub_code");
            recommendinfo.addInfo(messageHelper.get("wms.msg.0221"), messageHelper.getAsFormat("common.ui.pda.oneandother",
                    new Object[]{changeMtrlRow.getString("storerack_code"), changeMtrlRow.getString("storeloc_code")}), "storerack_and_storeloc_code");
            recommendinfo.addInfo(messageHelper.get("column.lpn"), changeMtrlRow.getString("lpn"), "recommendLpn")
                    .addInfo(messageHelper.get("column.lpn_qty"), changeMtrlRow.getString("lpn_qty"), "recommendLpnQty");
            if (changeMtrlRow.existsAndNotEmpty("lotno")) {
                recommendinfo.addInfo(messageHelper.get("column.lotno"), changeMtrlRow.getString("lotno"), "recommendLpnLotno");
            }
            if (changeMtrlRow.existsAndNotEmpty("sku_code")) {
                recommendinfo.addInfo(messageHelper.get("column.sku_code"), changeMtrlRow.getString("sku_code"), "recommendLpnSkuCode");
            }
            recommendinfo.addInfo(messageHelper.get("column.mtrl_code"), changeMtrlRow.getString("mtrl_code"), "recommendLpnMtrlCode");
            recommendinfo.addInfo(messageHelper.get("column.mtrl_name"), changeMtrlRow.getString("mtrl_name"), "recommendLpnMtrlName");
        }

        vo.addInfoComponent(recommendinfo);

        // The previous step is taken from the request, so the recorded last step is whatever
        // screen led here.
        String lastStep = PdaUtils.getCurrentStep(dataRow);
        // The next step is also scan_lpn, so each submitted scan is dispatched to the save branch
        // and the user keeps scanning within this step.
        String currentStep = "scan_lpn";
        String nextStep = "scan_lpn";
        String returnStep = "select_org_code";
        vo.addStep(lastStep, currentStep, nextStep, returnStep);

        //设置按钮
        vo.addShowButtonComponent(new String[]{"skipButton", "returnButton"});
        // The skip and return buttons defined on the start screen are made visible here by name.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, dataRow);
    }

    /**
     * Builds the before-material table for the chosen bill. Its rows are loaded from the service
     * URL and not added here.
     */
    private void getPdaHtmlVoByStepDetailed(DataRow dataRow, DataRow result) {

        TableComponent mtrlBeTableComponent = new TableComponentHandler().build();
        mtrlBeTableComponent.setBaseData("table", null, "change_mtrl_be_table");
        // Column models are registered in display order, with org_code taking a different flag
        // value from the others.
        mtrlBeTableComponent.addColModel("org_code", "y", null, null);
        mtrlBeTableComponent.addColModel("group_no", "n", null, null);
        mtrlBeTableComponent.addColModel("mtrl_code", "n", null, null);
        mtrlBeTableComponent.addColModel("mtrl_name", "n", null, null);
        mtrlBeTableComponent.addColModel("mtrl_desc", "n", null, null);
        mtrlBeTableComponent.addColModel("cmp_qty", "n", null, null);
        mtrlBeTableComponent.addColModel("uncmp_qty", "n", null, null);
        mtrlBeTableComponent.addColModel("dosage", "n", null, null);
        mtrlBeTableComponent.addColModel("change_qty", "n", null, null);
        mtrlBeTableComponent.addColModel("sku_code", "n", null, null);
        mtrlBeTableComponent.addColModel("sku_name", "n", null, null);
        mtrlBeTableComponent.addColModel("lotno", "n", null, null);
        // The heat code, cast number and forged lot columns are added only when the MAS grant is
        // enabled.
        if (grantHelper.enableMas()) {
            mtrlBeTableComponent.addColModel("heat_code", "n", null, null);
            mtrlBeTableComponent.addColModel("cast_no", "n", null, null);
            mtrlBeTableComponent.addColModel("frgd_lotno", "n", null, null);
        }
        mtrlBeTableComponent.addColModel("remark", "n", null, null);
        // Turns on the table's null-table-not-to-next option.
        mtrlBeTableComponent.setNullTableNotToNext("y");
        // Rows are keyed on group_no, the same value the end page uses to test whether a converted
        // group still has rows left.
        mtrlBeTableComponent.addPrimaryKeys(new String[]{"group_no"});
        // The client fetches the rows from this URL. The selected rows are submitted back with the
        // mtrl_list step under change_mtrl_be_table.
        mtrlBeTableComponent.setUrl("/wms/wmsStockManageAttr/getPdaMtrlBeList");
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "mtrl_list";
        String nextStep = "scan_lpn";
        String lastStep = "select_change_code";
        String returnStep = "select_change_code";
        // Going back from the table returns to bill selection. Going forward leads to the scan
        // screen.
        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        vo.addTableComponent(mtrlBeTableComponent);

        // Shows the next, refresh and select-bill buttons, which the start screen defined as
        // hidden.
        vo.addShowButtonComponent(new String[]{"nextButton", "refreshButton", "select_bill"});
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, dataRow);
    }

    /**
     * Builds the first screen, a form for choosing organisation, customer, store and change bill.
     * It also defines every button the later screens show by name.
     */
    private void getPdaHtmlVoByStartStep(DataRow dataRow, DataRow result) {

        // The organisation field defaults to the user's default organisation. The customer field
        // is set as not required.
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("").setName("selectOrgForm")

                .addComponent(
                        new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code"))
                                .setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org")
                )
                .addComponent(
                        new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.cust_code"))
                                .setName("cust_code").setRequire("n").setSelectorCode("bs_cust")
                )
                .addComponent(
                        new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.store_code"))
                                .setName("store_code").setSelectorCode("bs_store")
                )
                .addComponent(
                        new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.mtrl_change_code"))
                                .setName("mtrl_change_code").setSelectorCode("wms_mtrl_change")
                );

        PdaHtmlVo vo = new PdaHtmlVo();
        // The screen declares itself as select_change_code, so submitting it returns that step and
        // leads to the material table.
        String currentStep = "select_change_code";
        String nextStep = "mtrl_list";
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);

        //设置按钮
        vo.addButtonComponent(new ButtonComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton")
                .setHide("y")
        ).addButtonComponent(new ButtonComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton")
                .setHide("n")
        ).addButtonComponent(new ButtonComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.refresh")).setName("refreshButton")
                .setHide("y")
        ).addButtonComponent(new ButtonComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.selectbill")).setName("select_bill")
                .setHide("y").setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("select_change_code")
        ).addButtonComponent(new ButtonComponentHandler().build()
                .setLabel(messageHelper.get("mas.msg.1028")).setName("skipButton")
                .setHide("y")
        ).addButtonComponent(new ButtonComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.return")).setName("returnButton")
                .setHide("y").setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("mtrl_list")
        );

        // Six buttons are defined, and only the next button starts visible. The select-bill button
        // jumps back to select_change_code and the return button jumps to mtrl_list.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, dataRow);
    }
}
