/*
 * Drives a PDA screen that binds a quantity of spare parts to a storage location. The user picks
 * an organization and warehouse, scans a location, scans a part code, picks a stock row from a
 * table, enters a quantity, and the record is saved. storelocBindByQty reads the submitted step,
 * runs the matching EamStorelocBindService check or lookup on params, then calls a builder that
 * assembles a PdaHtmlVo and writes it into result. params carries values from page to page, such
 * as org_code, store_code, storeloc_code, smd_code, spare_qty and qty. Four of the builders record
 * the incoming step as their page's last step. After a save, the success dialog sends the user
 * back to the location scan, so later bindings skip organization and warehouse selection.
 */
package com.renvevex.ims.eam.service.pdaview;

import com.renvevex.ims.common.service.eam.billmanage.EamStorelocBindService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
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
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 配件保存放置货位 按多条
 *
 */
public class EamPdaStorelocBindByQtyVoService extends BaseService {

    /**
     * Supplies the quantity-mode checks, the stock lookup and saveByQty; in each case the service
     * call runs before the next page is built.
     */
    @Autowired
    private EamStorelocBindService eamStorelocBindService;

    /**
     * Unlike the single-item flow, start always renders the selection form and has no
     * single-organization shortcut. An unrecognised step returns result without a page.
     */
    public DataRow storelocBindByQty(DataRow params, DataRow result){

        String currentStep = PdaUtils.getCurrentStep(params);

        switch (currentStep){
            case "start":
                this.getPdaHtmlVoByStartStep(params,result);
                break;
            //选择组织 选择仓库
            case "select_org_code":
                // check数据
                eamStorelocBindService.checkOrgAndStore(params);

                getPdaHtmlVoByStepScanStorelocCode(params, result);
                break;
            case "scan_storeloc_code":
                // 检查扫描的货位是否合法
                eamStorelocBindService.checkStorelocCodeByQty(params);

                // A valid location leads to the part-code page.
                getPdaHtmlVoByStepInputSmdCode(params,result);
                break;
            case "input_smd_code":
                // The part code is checked before the stock table is built.
                eamStorelocBindService.checkSmdCodeOfBindByQty(params);

                getPdaHtmlVoByStepSelectSnidStock(params,result);
                break;
            case "select_spare_nid_stock":
                // The lookup runs before the quantity page is built; that page takes its default
                // quantity from spare_qty in params, the same field the stock table shows as a
                // column.
                eamStorelocBindService.getSelSpareNidStock(params);

                getPdaHtmlVoByStepInputQty(params,result);
                break;
            case "input_quantity":
                // Validation comes first, and the success page is built only after saveByQty
                // returns.
                eamStorelocBindService.checkBeforeSaveByQty(params);

                eamStorelocBindService.saveByQty(params);

                getPdaHtmlVoByStepEnd(params,result);
                break;
            default:
        }
        return result;
    }

    /**
     * Builds the success page: a history panel listing organization, warehouse, location, part
     * code, the entered quantity under the wms.msg.0686 label, and part name, plus a scan tip
     * dialog. Unlike the other builders, it does not call setInitButton.
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"),params.getString("org_code"))
                .addInfo(messageHelper.get("column.store_code"),params.getString("store_code"))
                .addInfo(messageHelper.get("column.storeloc_code"),params.getString("storeloc_code"))
                .addInfo(messageHelper.get("column.smd_code"),params.getString("smd_code"))
                // 数量
                .addInfo(messageHelper.get("wms.msg.0686"),params.getString("qty"))
                .addInfo(messageHelper.get("column.smd_name"),params.getString("smd_name"));

        PdaHtmlVo vo = new PdaHtmlVo();

        // lastStep is not passed to addStep; it only serves as the dialog's skip target, so after
        // the success message the user returns to scanning a storage location. The page's own last
        // step is the incoming step, input_quantity.
        String lastStep = "scan_storeloc_code";
        String currentStep = "input_quantity";
        String nextStep = "input_quantity";
        String returnStep = "select_org_code";
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, returnStep);
        vo.addInfoComponent(historyInfoComponent);

        vo.setDialogComponent(new ScanTipComponentHandler().build()
                .setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(lastStep)
                .setCloseTime(2000));

        PdaUtils.convertToStepVueJsonObj(result,vo,currentStep,params);
    }

    /**
     * Builds the quantity page: a required integer field named qty with the on-screen keyboard,
     * pre-filled with spare_qty and submitting on enter, above an appended panel with smd_code and
     * smd_name.
     */
    private void getPdaHtmlVoByStepInputQty(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new IntComponentHandler().build()
                        // 数量
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput",messageHelper.get("column.qty")))
                        .setName("qty")
                        .setTag("int")
                        .setDefaultValue(params.getNumeric("spare_qty"))
                        .setRequire("y")
                        .setFocus("y")
                        .setKeyBoard("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build();
        scanInfoComponent
                .setLabel("")
                .setName("scanInfo")
                .appendScanInfo(messageHelper.get("column.smd_code"),params.getString("smd_code"),"smd_code")
                .appendScanInfo(messageHelper.get("column.smd_name"),params.getString("smd_name"),"smd_name");

        PdaHtmlVo vo = new PdaHtmlVo();

        String currentStep = "input_quantity";
        String nextStep = "input_quantity";
        String returnStep = "select_org_code";
        // The last step is fixed to input_smd_code, not to the table step that comes just before
        // this page.
        String lastStep = "input_smd_code";
        vo.addStep(lastStep,currentStep,nextStep,returnStep);

        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);

        setInitButton(vo,params);

        PdaUtils.convertToStepVueJsonObj(result,vo,currentStep,params);
    }

    /**
     * Builds the stock-selection page: a table bound to ds_nid_stock with part code, name,
     * quantity and status columns, whose rows come from the queryNotBindSpareNidStock URL rather
     * than from params.
     */
    private void getPdaHtmlVoByStepSelectSnidStock(DataRow params, DataRow result) {
        TableComponent smdRecTableComponent = new TableComponentHandler().build();

        smdRecTableComponent.setBaseData("table",null,"ds_nid_stock");

        // 配件编码
        smdRecTableComponent.addColModel("smd_code","n",null,null);
        // 配件名称
        smdRecTableComponent.addColModel("smd_name","n",null,null);
        // 配件数量
        smdRecTableComponent.addColModel("spare_qty","n",null,null);
        // 配件状态
        smdRecTableComponent.addColModel("spare_stat","n",null,null);

        smdRecTableComponent.setUrl("/eam/eamBillManage/queryNotBindSpareNidStock");

        PdaHtmlVo vo = new PdaHtmlVo();

        String currentStep = "select_spare_nid_stock";
        String nextStep = currentStep;
        String returnStep = "select_org_code";
        // Current and next are both select_spare_nid_stock, the dispatcher case that calls
        // getSelSpareNidStock before the quantity page.
        vo.addStep(PdaUtils.getCurrentStep(params),currentStep,nextStep,returnStep);

        vo.addTableComponent(smdRecTableComponent);
        setInitButton(vo,params);

        PdaUtils.convertToStepVueJsonObj(result,vo,currentStep,params);
    }

    /**
     * Builds the part-code page: a required smd_code text box that submits on enter, with the
     * scanned storeloc_code appended below it for reference.
     */
    private void getPdaHtmlVoByStepInputSmdCode(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        // 请扫描物料编码
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",messageHelper.get("column.smd_code")))
                        .setName("smd_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build();
        scanInfoComponent
                .setLabel("")
                .setName("scanInfo")
                .appendScanInfo(messageHelper.get("column.storeloc_code"),params.getString("storeloc_code"),"storeloc_code");

        PdaHtmlVo vo = new PdaHtmlVo();

        String currentStep = "input_smd_code";
        String nextStep = "input_smd_code";
        String returnStep = "select_org_code";
        // The last step is the incoming step, scan_storeloc_code on the normal path; current and
        // next are both input_smd_code, the case that checks the part code.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, returnStep);

        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);

        setInitButton(vo,params);

        PdaUtils.convertToStepVueJsonObj(result,vo,currentStep,params);

    }

    /**
     * Builds the location-scan page: a required storeloc_code text box above a panel that echoes
     * the organization, warehouse code and warehouse name chosen on the first page.
     */
    private void getPdaHtmlVoByStepScanStorelocCode(DataRow params, DataRow result) {

        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        // 请扫描码放置货位
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",messageHelper.get("column.storeloc_code")))
                        .setName("storeloc_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        InfoComponent scanInfoComponent = new InfosComponentHandler().build();
        scanInfoComponent
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"),params.getString("org_code"),"org_code")
                .addInfo(messageHelper.get("column.store_code"),params.getString("store_code"),"store_code")
                .addInfo(messageHelper.get("column.store_name"),params.getString("store_name"),"store_name");


        PdaHtmlVo vo = new PdaHtmlVo();

        String currentStep = "scan_storeloc_code";
        String nextStep = "input_smd_code";
        String returnStep = "select_org_code";
        // The last step is the incoming step, select_org_code on the normal path. The success
        // dialog also jumps straight to scan_storeloc_code, so this page is reached again after
        // each save.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, returnStep);

        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);

        setInitButton(vo,params);

        PdaUtils.convertToStepVueJsonObj(result,vo,currentStep,params);
    }

    /**
     * Builds the first page with three fields: a required organization selector defaulting to the
     * user's default organization, a required warehouse selector, and a hidden, optional
     * store_name span. The location page later displays that span's value.
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {

        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("")
                .setName("selectOrgCodeForm")
                .addComponent(new SelectorBoxComponentHandler().build()
                        // 组织
                        .setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org")
                        .setRequire("y")
                        .setValueType("s"))
                .addComponent(new SelectorBoxComponentHandler().build()
                        // 仓库编码
                        .setLabel(messageHelper.get("column.store_code"))
                        .setName("store_code")
                        .setSelectorCode("bs_store")
                        .setRequire("y")
                        .setValueType("s"))
                .addComponent(new SpanComponentHandler().build()
                        // 仓库名称
                        .setLabel(messageHelper.get("column.store_name"))
                        .setName("store_name")
                        .setHide("y")
                        .setRequire("n"));

        PdaHtmlVo vo = new PdaHtmlVo();

        String lastStep = "select_org_code";
        String currentStep = "select_org_code";
        String nextStep = "scan_storeloc_code";
        String returnStep = "select_org_code";
        vo.addStep(lastStep,currentStep,nextStep,returnStep);

        vo.setFormComponent(formComponent);

        setInitButton(vo,params);

        PdaUtils.convertToStepVueJsonObj(result,vo,currentStep,params);
    }

    /**
     * Adds buttons based on the page's current step. The select_org_code page defines five named
     * buttons with only next visible. selectOrgButton carries the select-store label and jumps
     * back to select_org_code.
     */
    private void setInitButton(PdaHtmlVo vo, DataRow params) {
        String currentStep = vo.getStepModel().getCurrentStep();

        switch (currentStep){
            case "select_org_code":
                // 选择组织   上一步
                vo.addButtonComponent(new ButtonComponentHandler().build()
                        // 选择仓库
                        .setLabel(messageHelper.get("common.ui.pda.selectstore"))
                        .setName("selectOrgButton")
                        .setHide("y")
                        .setTrigger("click")
                        .setAfterToolBtnFn("skipToStep")
                        .setSkipToStep("select_org_code"))
                    // 上一步
                    .addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("common.ui.pda.laststep"))
                            .setName("lastButton")
                            .setHide("y"))
                    // 下一步
                    .addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                            .setName("nextButton")
                            .setHide("n"))
                    // 退出
                    .addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("common.ui.pda.return"))
                            .setName("returnButton")
                            .setHide("y"))
                    // 刷新
                    .addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("common.ui.pda.refresh"))
                            .setName("refreshButton")
                            .setHide("y"));
                break;
            case "scan_storeloc_code":
                // The location page shows only the button that returns to organization and
                // warehouse selection.
                vo.addShowButtonComponent("selectOrgButton");
                break;
            case "select_spare_nid_stock":
                // The stock table page shows next and back, because it has no form submit-on-enter
                // to advance the flow.
                vo.addShowButtonComponent("nextButton","lastButton");
                break;
            default:
                // The part-code and quantity pages show back and the organization/warehouse
                // button.
                vo.addShowButtonComponent("lastButton","selectOrgButton");
                break;
        }

    }


}
