/*
 * Drives a step-by-step handheld screen that changes materials by scanning LPNs.
 * getPdaHtmlVoByStepByLpn reads the current step from the request and passes it to one builder per
 * step; each builder fills a PdaHtmlVo and converts it into result. The steps run as follows: a
 * start form for org, customer, store and change order; a table of before-change rows loaded from
 * a URL; an LPN scan form for the first row sent back; and, after a scan, a save and a summary
 * that leads either back to scanning or back to order selection. The buttons are declared once in
 * the start step, and later steps show them by name.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.common.service.mas.disassymanage.MasMtrlChangeByLpnService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CacheComponent;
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

/**PDA界面处理业务类*/
public class MasPdaMtrlChangeByLpnVoService extends BaseService {

    /**
     * Back-end service used to check and save a scanned LPN, to reload the remaining before-change
     * rows, and to look up the after-change material that belongs to a before-change row.
     */
    @Autowired
    private MasMtrlChangeByLpnService masMtrlChangeByLpnService;

    /**
     * Routes on the step name taken from params and writes the screen for the next step into
     * result. A step name not listed leaves result as it was passed in.
     */
    public DataRow getPdaHtmlVoByStepByLpn(DataRow params, DataRow result){
        String currentStep= PdaUtils.getCurrentStep(params);
        try{
            switch(currentStep){
                case "start" :
                    this.getPdaHtmlVoByStartStep(params,result);
                    break;
                case "select_change_code" :
                    this.getPdaHtmlVoByStepDetailed(params,result);
                    break;
                case "mtrl_list":
                    this.getPdaHtmlVoByStepScanLpn(params,result);
                    break;
                // The check runs before the save, so an LPN that fails the check is not saved. Any
                // ClientConfirmException thrown here skips both the save and the end screen.
                case "scan_lpn":  //扫描lpn跳转结束
                    masMtrlChangeByLpnService.checkLpn(params);
                    masMtrlChangeByLpnService.save(params);
                    masMtrlChangeByLpnService.getPrintTemp(params);
                    this.getPdaHtmlVoByStepEnd(params,result);
                    break;
            }

            return result;
        }catch (ClientConfirmException e){
            // A confirmation raised by any step is turned into a confirm dialog response instead
            // of a step screen.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
    }

    /**
     * Builds the screen shown after a successful save. It lists the last operation, reloads the
     * before-change rows still open on the change order, and picks the next step from what
     * remains.
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        PdaHtmlVo vo=new PdaHtmlVo();

        // The before-change row of the operation just saved; its group_no is compared below with
        // the rows that are still open.
        DataRow changeMtrlRow = params.getObject("ds_mtrl_change_mtrl_be",DataRow.class);
        //获取历史操作信息
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("column.mtrl_change_code"), params.getString("mtrl_change_code"))
                .addInfo(messageHelper.get("column.store_code"), changeMtrlRow.getString("store_code"))
                .addInfo(messageHelper.get("column.group_no"), changeMtrlRow.getString("group_no"))
                .addInfo(messageHelper.get("column.mtrl_code"), changeMtrlRow.getString("mtrl_code"))
                .addInfo(messageHelper.get("column.lpn"), params.getString("lpn"))
                .addInfo(messageHelper.get("column.change_qty"), params.getString("history_change_qty"))
                .addInfo(messageHelper.get("column.mtrl_name"), changeMtrlRow.getString("mtrl_name"))
                .addInfo(messageHelper.get("column.mtrl_desc"), changeMtrlRow.getString("mtrl_desc"))
                ;

        vo.addInfoComponent(historyInfoComponent);


        // Reloaded after the save, so the list reflects the quantity that has just been changed.
        DataRow mtrlBeList = masMtrlChangeByLpnService.getPdaMtrlBeList(params);
        DataTable mtrlBeDable = mtrlBeList.getObject("change_mtrl_be_table", DataTable.class);
        String currentStep = "";
        DialogComponent successDialog = new DialogComponentHandler().build();
        // No open rows left means the change order is finished, so the screen goes back to order
        // selection.
        if (mtrlBeDable.isEmpty()) {

            List<String> clearsList = new ArrayList<>();
            // Clears the change order field so the finished order is not offered again when the
            // order selection step reopens.
            clearsList.add("mtrl_change_code");

            currentStep = "select_change_code" ;
            vo.addStep(currentStep, currentStep, currentStep, currentStep);
            successDialog.setTag("scanTip")
                    .setMessage(messageHelper.getAsFormat("mas.msg.1005",new Object[]{params.getString("mtrl_change_code")}))
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep(currentStep)
                    .setClears(clearsList)
                    .setCloseTime(2000);
        } else {
            // Some rows are still open, so scanning continues. The message says whether the group
            // just worked on still has open rows.
            String message = "";
            // Example: with group_no 3 saved and open rows in groups 3 and 5, a match is found and
            // the plain success message is shown. If only group 5 is open, mas.msg.1006 is shown
            // with 3 filled in.
            boolean anyMatch = mtrlBeDable.stream().anyMatch(row -> {
                int groupNo = row.getInt("group_no");
                return groupNo == changeMtrlRow.getInt("group_no");
            });
            if (anyMatch) {
                message = messageHelper.get("common.ui.pda.operatesuccess");
            } else {
                message = messageHelper.getAsFormat("mas.msg.1006",new Object[]{changeMtrlRow.getObject("group_no")});
            }
            // Stays on scan_lpn and refreshes the cached table and info panels through
            // setUpdateCacheComponent. This is done only in this branch, because that method
            // itself stops when no rows remain.
            currentStep = "scan_lpn";
            vo.addStep(currentStep, currentStep, currentStep, currentStep);
            successDialog.setTag("scanTip")
                    .setMessage(message)
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep(currentStep)
                    .setCloseTime(2000);
            //获取更新缓存栏
            this.setUpdateCacheComponent(params,vo);
        }
        // Attaches print data to whichever dialog was chosen above, so printing can follow both
        // the finished-order path and the continue-scanning path.
        this.setReprintData(successDialog, params);
        vo.setDialogComponent(successDialog);
        // currentStep is always set by one of the two branches above before it is passed on.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep,params);
    }


    /**
     * Adds a print request for the scanned LPN to the dialog, but only when the request carries an
     * is_print value.
     */
    private void setReprintData(DialogComponent dialogComponent, DataRow params) {
        // A missing or empty is_print means no print, and the dialog is left without an
        // after-dialog function.
        if (params.notExistsOrIsEmpty("is_print")) {
            return;
        }
        // The LPN stock row is expected in params under ds_lpn_stock; its lpn_id is what gets
        // printed.
        DataRow lpnInfo = params.getObject("ds_lpn_stock", DataRow.class);
        Params printData = new Params();
        printData.setString("lpn_id", lpnInfo.getString("lpn_id"));
        // printData holds only lpn_id at this point, so the print is set up only when that value
        // made it into printData.
        if (!printData.isEmpty()) {
            // The print template comes from print_temp_code in params, and pda_print is run once
            // the dialog closes.
            printData.setLong("check_type", 2048L);
            printData.setObject("label_temp_code", params.getObject("print_temp_code"));
            dialogComponent.setPrintData(printData).setAfterDialogFn("pda_print");
        }
    }

    /**
     * Refreshes the cached table after a save and rebuilds the info panels for the row that the
     * refresh leaves selected.
     */
    private void setUpdateCacheComponent(DataRow params, PdaHtmlVo vo){
        //获取页面传递过来的表格数据
        DataTable mtrlList = params.getObject("change_mtrl_be_table", DataTable.class);

        //获取页面传递过来选中的行
        DataRow dtRow = mtrlList.get(0);
        // Reloads the open rows for the change order; they are compared with the row the page had
        // selected.
        DataRow mtrlBeList = masMtrlChangeByLpnService.getPdaMtrlBeList(params);
        DataTable mtrlBeDable = mtrlBeList.getObject("change_mtrl_be_table", DataTable.class);
        // With nothing left there is nothing to refresh, and vo keeps only what the caller already
        // put in it.
        if (mtrlBeDable.isEmpty()) {
            return;
        }
        //刷新表格更新缓存。
        String[] compareColumns = {"group_no", "mtrl_code"};
        // Matches the page's selected row against the reloaded rows on group_no together with
        // mtrl_code, so a row counts as the same only when both columns agree.
        PdaUtils.setUpdateCacheComponent(params, "change_mtrl_be_table", true, dtRow, compareColumns, mtrlBeDable, vo);
        // The row to display is read back from the cache component that the PdaUtils call left on
        // vo, not from the page row.
        DataRow changeMtrlRow = vo.getCacheComponent().getSelectRow();
        //获取刷新表格的固定信息
        InfoComponent updateInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"),"org_code")
                .addInfo(messageHelper.get("column.mtrl_change_code"), params.getString("mtrl_change_code"),"mtrl_change_code")
                .addInfo(messageHelper.get("column.store_code"), params.getString("store_code"),"store_code")
                ;

        // The after-change material belonging to the selected row fills the af columns of the
        // panel.
        DataRow beAndAf = masMtrlChangeByLpnService.getMasChangeBeMtrlList(changeMtrlRow);
        DataRow afRow = beAndAf.getObject("change_mtrl_af_row", DataRow.class);
        // The panel uses the same fields and keys as the scan step's scanInfo. Because it is built
        // with the append handler, each value is tied to a key that the page can update in place.
        updateInfoComponent.addInfo(messageHelper.get("column.group_no"), changeMtrlRow.getString("group_no"),"group_no");
        updateInfoComponent.addInfo(messageHelper.get("column.mas_change_be_mtrl_code"), changeMtrlRow.getString("mtrl_code"),"mas_change_be_mtrl_code")
                .addInfo(messageHelper.get("mas.msg.1002"), messageHelper.getAsFormat("mas.msg.1003",new Object[]{changeMtrlRow.getNumeric("cmp_qty"),changeMtrlRow.getNumeric("uncmp_qty")}),"uncmp_qty")
                .addInfo(messageHelper.get("column.sku_code"), changeMtrlRow.getString("sku_code"),"sku_code")
                .addInfo(messageHelper.get("column.lotno"), changeMtrlRow.getString("lotno"),"lotno")
                .addInfo(messageHelper.get("column.mas_change_be_mtrl_name"), changeMtrlRow.getString("mtrl_name"),"mas_change_be_mtrl_name")
                .addInfo(messageHelper.get("column.mas_change_be_mtrl_desc"), changeMtrlRow.getString("mtrl_desc"),"mas_change_be_mtrl_desc")
                .addInfo(messageHelper.get("column.mas_change_af_mtrl_code"), afRow.getString("mtrl_code"),"mas_change_af_mtrl_code")
                .addInfo(messageHelper.get("column.mas_change_af_mtrl_name"), afRow.getString("mtrl_name"),"mas_change_af_mtrl_name")
                .addInfo(messageHelper.get("column.mas_change_af_mtrl_desc"), afRow.getString("mtrl_desc"),"mas_change_af_mtrl_desc");

        vo.addInfoComponent(updateInfoComponent);

        // The extra material code list panel appears only when the row carries a non-empty
        // mtrl_code_list.
        if (changeMtrlRow.existsAndNotEmpty("mtrl_code_list")) {
            InfoComponent defineInfo = new InfosComponentHandler().build()
                    .setBaseData(messageHelper.get("mas.msg.1029"), "defineInfo")
                    .addInfo(messageHelper.get("column.mtrl_code"), changeMtrlRow.getString("mtrl_code_list"),"mtrl_code_list");

            vo.addInfoComponent(defineInfo);
        }

        //获取刷新的推荐信息
        InfoComponent recommendinfo = new InfosComponentHandler().build();
        recommendinfo.setBaseData(messageHelper.get("common.ui.pda.recommendinfo"), "recInfo");
        // A recommend_info_bool of "n" shows a single no-recommendation message. Any other value
        // shows the recommended location, LPN and LPN quantity.
        if (changeMtrlRow.getString("recommend_info_bool").equals("n")) {
            recommendinfo.addInfo(null, messageHelper.get("wms.msg.0462"),"recommendInfo");
        } else {
            recommendinfo
                    .addInfo(messageHelper.get("column.storeloc_code"), changeMtrlRow.getString("storeloc_code"),"recommendStorelocCode")
                    .addInfo(messageHelper.get("column.lpn"), changeMtrlRow.getString("lpn"),"recommendLpn")
                    .addInfo(messageHelper.get("column.lpn_qty"), changeMtrlRow.getString("lpn_qty"),"recommendLpnQty");
        }
        vo.addInfoComponent(recommendinfo);

        // Replaces the cache component on vo with one that keeps the same selected row, marks row
        // 1 as selected, and asks the page to update both its info panels and its table.
        CacheComponent cacheComponent = new CacheComponent();
        cacheComponent.setRownum("1");
        cacheComponent.setSelectRow(changeMtrlRow);
        cacheComponent.setUpdateInfos("y");
        cacheComponent.setUpdateTable("y");

        vo.setCacheComponent(cacheComponent);
    }




    /**
     * Builds the LPN scan screen for the row the page sends back. The form submits to the next
     * step when Enter is pressed on the scan box.
     */
    private void getPdaHtmlVoByStepScanLpn(DataRow params,DataRow result){
        PdaHtmlVo vo=new PdaHtmlVo();

        // A scan form with a single focused text box, so the scanner's Enter both triggers the box
        // and submits the step.
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("")
                .setName("lpnForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",new Object[]{messageHelper.get("common.ui.pda.lpnqrcode")}))
                        .setName("lpn_qrcode")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep")
                );
        vo.setFormComponent(formComponent);

        //获取刷新表格的固定信息
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"),"org_code")
                .addInfo(messageHelper.get("column.mtrl_change_code"), params.getString("mtrl_change_code"),"mtrl_change_code")
                .addInfo(messageHelper.get("column.store_code"), params.getString("store_code"),"store_code")
                ;

        //获取页面传递过来的选中行
        DataTable mtrlList = params.getObject("change_mtrl_be_table", DataTable.class);
        // Only the first row of the table the page sends back is used, so the page is expected to
        // send the selected row first.
        DataRow changeMtrlRow = mtrlList.get(0);

        // Looks up the after-change material for this before-change row, so both the before and
        // after material show side by side.
        DataRow beAndAf = masMtrlChangeByLpnService.getMasChangeBeMtrlList(changeMtrlRow);
        DataRow afRow = beAndAf.getObject("change_mtrl_af_row", DataRow.class);

        scanInfoComponent.addInfo(messageHelper.get("column.group_no"), changeMtrlRow.getString("group_no"),"group_no");
        scanInfoComponent.addInfo(messageHelper.get("column.mas_change_be_mtrl_code"), changeMtrlRow.getString("mtrl_code"),"mas_change_be_mtrl_code")
                .addInfo(messageHelper.get("mas.msg.1002"), messageHelper.getAsFormat("mas.msg.1003",new Object[]{changeMtrlRow.getNumeric("cmp_qty"),changeMtrlRow.getNumeric("uncmp_qty")}),"uncmp_qty")
                .addInfo(messageHelper.get("column.sku_code"), changeMtrlRow.getString("sku_code"),"sku_code")
                .addInfo(messageHelper.get("column.lotno"), changeMtrlRow.getString("lotno"),"lotno")
                .addInfo(messageHelper.get("column.mas_change_be_mtrl_name"), changeMtrlRow.getString("mtrl_name"),"mas_change_be_mtrl_name")
                .addInfo(messageHelper.get("column.mas_change_be_mtrl_desc"), changeMtrlRow.getString("mtrl_desc"),"mas_change_be_mtrl_desc")
                .addInfo(messageHelper.get("column.mas_change_af_mtrl_code"), afRow.getString("mtrl_code"),"mas_change_af_mtrl_code")
                .addInfo(messageHelper.get("column.mas_change_af_mtrl_name"), afRow.getString("mtrl_name"),"mas_change_af_mtrl_name")
                .addInfo(messageHelper.get("column.mas_change_af_mtrl_desc"), afRow.getString("mtrl_desc"),"mas_change_af_mtrl_desc");

        vo.addInfoComponent(scanInfoComponent);

        // The optional material code list panel, shown only when mtrl_code_list is present and not
        // empty.
        if (changeMtrlRow.existsAndNotEmpty("mtrl_code_list")) {
            InfoComponent defineInfo = new InfosComponentHandler().build()
                    .setBaseData(messageHelper.get("mas.msg.1029"), "defineInfo")
                    .addInfo(messageHelper.get("column.mtrl_code"), changeMtrlRow.getString("mtrl_code_list"),"mtrl_code_list");

            vo.addInfoComponent(defineInfo);
        }


        //获取推荐信息
        InfoComponent recommendinfo = new InfosComponentHandler().build();
        recommendinfo.setBaseData(messageHelper.get("common.ui.pda.recommendinfo"), "recInfo");
        // Same rule as in setUpdateCacheComponent: "n" means show only a no-recommendation
        // message.
        if (changeMtrlRow.getString("recommend_info_bool").equals("n")) {
            recommendinfo.addInfo(null, messageHelper.get("wms.msg.0462"),"recommendInfo");
        } else {
            recommendinfo
                    .addInfo(messageHelper.get("column.storeloc_code"), changeMtrlRow.getString("storeloc_code"),"recommendStorelocCode")
                    .addInfo(messageHelper.get("column.lpn"), changeMtrlRow.getString("lpn"),"recommendLpn")
                    .addInfo(messageHelper.get("column.lpn_qty"), changeMtrlRow.getString("lpn_qty"),"recommendLpnQty");
        }
        vo.addInfoComponent(recommendinfo);


        // The last step is whatever step the request came from. In the dispatcher that is
        // mtrl_list, because this builder is only called from there.
        String lastStep = PdaUtils.getCurrentStep(params);
        String currentStep = "scan_lpn";
        String nextStep = "scan_lpn";
        String returnStep = "select_org_code";
        // Both the current step and the next step are scan_lpn, so each scan stays on this screen
        // until the end step sends it elsewhere.
        vo.addStep(lastStep, currentStep, nextStep, returnStep);

        // Shows the skip and return buttons declared in the start step. Return skips back to
        // mtrl_list.
        vo.addShowButtonComponent(new String[]{"skipButton", "returnButton"});
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

    }




    /**
     * Builds the table of before-change rows for the chosen change order. The table loads its data
     * from the URL given below, not from this method.
     */
    private void getPdaHtmlVoByStepDetailed(DataRow params,DataRow result) {
        TableComponent mtrlBeTableComponent = new TableComponentHandler().build();
        // The table name change_mtrl_be_table is the key under which the page later sends rows
        // back, and the scan and end steps read it from params under that name.
        mtrlBeTableComponent.setBaseData("table", null, "change_mtrl_be_table");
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
        mtrlBeTableComponent.addColModel("heat_code", "n", null, null);
        mtrlBeTableComponent.addColModel("cast_no", "n", null, null);
        mtrlBeTableComponent.addColModel("frgd_lotno", "n", null, null);
        mtrlBeTableComponent.addColModel("remark", "n", null, null);
        // With this flag set, an empty table does not move on to the next step, and mas.msg.1001
        // is shown instead.
        mtrlBeTableComponent.setNullTableNotToNext("y");
        // Rows are keyed on group_no alone.
        mtrlBeTableComponent.addPrimaryKeys(new String[]{"group_no"});
        mtrlBeTableComponent.setNullDataMessage(messageHelper.getAsFormat("mas.msg.1001",new Object[0]));
        // Endpoint the page calls to fill the table; it is given the form values chosen in the
        // start step.
        mtrlBeTableComponent.setUrl("/mas/masDisassyManage/getPdaMtrlBeList");

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "mtrl_list";
        String nextStep = "scan_lpn";
        String lastStep = "select_change_code";
        String returnStep = "select_change_code";
        // Moves on to scan_lpn, and going back returns to order selection.
        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        vo.addTableComponent(mtrlBeTableComponent);
        // Shows the next, refresh and select_bill buttons declared in the start step. select_bill
        // skips back to select_change_code.
        vo.addShowButtonComponent(new String[]{"nextButton", "refreshButton","select_bill"});
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep,params);
    }

    /**
     * Builds the first screen: selectors for org, customer, store and change order, plus every
     * button the later steps show by name.
     */
    private void getPdaHtmlVoByStartStep(DataRow dataRow, DataRow result){
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("")
                .setName("selectOrgForm")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org"))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.cust_code"))
                        .setName("cust_code")
                        .setRequire("n")
                        .setSelectorCode("bs_cust"))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.store_code"))
                        .setName("store_code")
                        .setSelectorCode("bs_store"))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.mtrl_change_code"))
                        .setName("mtrl_change_code")
                        .setSelectorCode("mas_mtrl_change"));

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_change_code";
        String nextStep = "mtrl_list";
        // The start screen registers its step as select_change_code, and that is also the step the
        // dispatcher sends to the table builder.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        // Every button is declared here. All except nextButton start hidden, and later steps
        // reveal them with addShowButtonComponent.
        vo.addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.laststep"))
                        .setName("lastButton")
                        .setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                        .setName("nextButton")
                        .setHide("n"))
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.refresh"))
                        .setName("refreshButton")
                        .setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.selectbill"))
                        .setName("select_bill")
                        .setHide("y")
                        .setTrigger("click")
                        .setAfterToolBtnFn("skipToStep")
                        .setSkipToStep("select_change_code"))
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("mas.msg.1028"))
                        .setName("skipButton")
                        .setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.return"))
                        .setName("returnButton")
                        .setHide("y")
                        .setTrigger("click")
                        .setAfterToolBtnFn("skipToStep")
                        .setSkipToStep("mtrl_list"));
        // The incoming request row is passed through with the view object when the step screen is
        // converted into result.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep,dataRow);
    }
}
