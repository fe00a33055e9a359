/*
 * Walks a handheld user through a rewarm screen flow. The start page offers org and store
 * selectors. Submitting it checks org and store and shows a material table. Choosing a material
 * shows an LPN scan page, and each scan is checked, saved and answered with a result page.
 * saveByLpn picks the page from the step name in params, and every page builder writes its own
 * step chain and buttons into a PdaHtmlVo that PdaUtils turns into result. Values such as org_code
 * and mtrl_code travel between requests in params, and a ClientConfirmException at any step
 * becomes a confirm reply.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.solderandgluemanage.WmsReWarmService;
import com.renvevex.ims.common.service.wms.solderandgluemanage.WmsSgCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * PDA回温交互
 */
public class WmsPdaSgReWarmVoService extends BaseService {

    @Autowired
    private WmsReWarmService wmsReWarmService;

    @Autowired
    private WmsSgCommonService wmsSgCommonService;
    /**
     * Name of the material table, and also the params key under which its selected rows come back
     * (read when the scan page is built).
     */
    private static final String WMS_REWARM_MTRL_TABLE = "wms_rewarm_mtrl_table";

    /**
     *  保存 库存页对应页面
     */
    public DataRow saveByLpn(DataRow params, DataRow result){
        // Each page names itself as the current step, so this value is the step whose page was
        // just submitted; a step matching no case leaves result untouched and returns it.
        String currentStep = PdaUtils.getCurrentStep(params);

        try{
            switch (currentStep) {
                case "start":
                    this.getPdaHtmlVoByStartStep(params,result);
                    break;
                case "select_store_code":
                    // This flag is set only in this branch, so the scan_lpn branch calls the same
                    // check without this method setting it.
                    params.setString("wms_sg_check_user_mtrl_power","y");
                    wmsReWarmService.checkOrgAndStoreData(params);
                    getPdaHtmlVoByStepSelectMtrlTable(params,result);
                    break;
                case "select_rewarm_mtrl_table":
                    getPdaHtmlVoByScanLpnStep(params,result);
                    break;
                case "scan_lpn":
                    wmsReWarmService.checkOrgAndStoreData(params);
                    wmsReWarmService.checkReWarmDataByLpn(params);
                    // Read before the save and handed to the end page, which copies mtrl_code into
                    // it and looks up the rec row shown after saving.
                    DataRow recParams = getReWarmMtrlDt(params);
                    // 保存数据
                    wmsReWarmService.saveByLpn(params);
                    getPdaHtmlVoByEndStep(params,result,recParams);
                    break;
            }
            return result;
        }catch (ClientConfirmException e){
            // Only confirm exceptions are turned into a confirm page; any other exception leaves
            // this method.
            return PdaUtils.convertToConfirmVoDefault(e,params,result);
        }
    }

    /**
     * Passes params straight to the service and returns its row unchanged; scan_lpn uses it to
     * seed the lookup for the result page.
     */
    public DataRow getReWarmMtrlDt(DataRow params){
       return wmsReWarmService.getReWarmMtrlDt(params);
    }

    /**
     * 构造选择机构页面
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {

        // The form holds the org and store selectors whose values arrive as org_code and
        // store_code on the select_store_code submission.
        FormComponent formComponent = new FormComponentHandler()
                .build().setName(PdaConstants.PDA_FORM);

        // 机构选着器
        wmsSgCommonService.addImsOrgSelector(formComponent);
        // 栈位选着器
        addBsStoreSelector(formComponent);

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_store_code";
        String nextStep = "select_rewarm_mtrl_table";
        // The page names itself select_store_code, so its submission runs the org and store check
        // before the material table is shown.
        vo.addStep(currentStep,currentStep,nextStep,currentStep);
        vo.setFormComponent(formComponent);
        // 设置按钮
        setButtonComponent(vo);
        PdaUtils.convertToStepVueJsonObj(result,vo,currentStep,params);
    }


    private void getPdaHtmlVoByStepSelectMtrlTable(DataRow params, DataRow result) {

        // Rows are loaded from the URL and keyed by mtrl_code; the chosen rows come back under
        // WMS_REWARM_MTRL_TABLE.
        TableComponent rewarmMtrlDtTable = new TableComponentHandler()
                .build()
                .setName(WMS_REWARM_MTRL_TABLE)
                .setMultiSelect(null)
                .setLabel(    messageHelper.get("wms.msg.0700"))
                .addColModel("mtrl_code","n",null,null)
                .addColModel("mtrl_name","n",null,null)
                .addColModel("mtrl_desc","n",null,null)
                .addColModel("lpn_qty","n",null,null)
                .addColModel("lpn_cn","n",null,null)
                .addColModel("storeloc_code","n",null,null)
                .addPrimaryKeys("mtrl_code")
                .setUrl("wms/wmsSolderGlueManage/pdaWmsReWarm/getReWarmMtrlDt");

        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "select_store_code";
        String currentStep = "select_rewarm_mtrl_table";
        // Submitting this page reaches the select_rewarm_mtrl_table branch, which builds the scan
        // page; select_store_code is the way back.
        vo.addStep(lastStep,currentStep,"scan_lpn",lastStep);
        vo.addTableComponent(rewarmMtrlDtTable);
        setButtonComponent(vo);
        PdaUtils.convertToStepVueJsonObj(result,vo,currentStep,params);

    }

    /**
     * 扫描LPN页面
     */
    private void getPdaHtmlVoByScanLpnStep(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        vo.setFormComponent(wmsSgCommonService.getScanLpnFormComponent());

        InfoComponent scanInfoComponent = wmsSgCommonService.buildScanInfoComponent(params,"org_code");
        vo.addInfoComponent(scanInfoComponent);


        // Only the first selected row counts, e.g. picking rows for A and B sets mtrl_code to A;
        // with no selection mtrl_code keeps whatever params already held.
        if (params.existsAndNotEmpty(WMS_REWARM_MTRL_TABLE)){
            DataTable rewarmMtrlTable = params.getObject(WMS_REWARM_MTRL_TABLE,DataTable.class);
            // 取所选物料表第一行的 mtrl_code
            DataRow selRow = rewarmMtrlTable.get(0);
            params.setObject("mtrl_code",selRow.getString("mtrl_code"));
        }

        // 从rec 上获取
        InfoComponent recInfoComponent = getRecInfoComponent(params);
        vo.addInfoComponent(recInfoComponent);

        String lastStep = "select_rewarm_mtrl_table";
        String currentStep = "scan_lpn";
        // Next step equals current step, so every scan submission re-enters the scan_lpn branch
        // and the user can scan LPN after LPN.
        vo.addStep(lastStep, currentStep, currentStep, lastStep);
        // 设置按钮
        setButtonComponent(vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    private void getPdaHtmlVoByEndStep(DataRow params, DataRow result,DataRow recParams) {
        // 构造交互页面提示并输出到前台
        PdaHtmlVo vo = new PdaHtmlVo();
        String returnStep = "select_store_code";
        String currentStep = "scan_lpn";
        String lastStep = "select_rewarm_mtrl_table";
        // Unlike the scan page, the fourth step here points back to select_store_code rather than
        // the material table.
        vo.addStep(lastStep, currentStep, currentStep, returnStep);

        // Built from params after the save, so it shows the LPN, store, quantity and material just
        // processed.
        InfoComponent historyInfoComponent = wmsSgCommonService.buildHistoryInfoComponent(params, "org_code", "lpn", "store_code", "lpn_qty", "mtrl_code","mtrl_name","mtrl_desc");
        // 获取库存的最新数据
        recParams.setObject("mtrl_code",params.getString("mtrl_code"));
        InfoComponent recInfoComponent = getRecInfoComponent(recParams);
        vo.addInfoComponent(recInfoComponent);
        vo.addInfoComponent(historyInfoComponent);
        // 设置对话框

        vo.setDialogComponent(wmsSgCommonService.getDialogComponent("scan_lpn"));
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 设置按钮
     */
    private void setButtonComponent(PdaHtmlVo vo) {
        // Buttons depend on the step already set on vo, so addStep must run before this method.
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
            case "select_store_code":
                // Only this branch creates buttons, and only nextButton starts visible; the other
                // steps just name buttons to show by name.
                vo.addButtonComponent(new ButtonComponentHandler()
                        .build()
                        .setLabel( messageHelper.get("common.ui.pda.nextstep"))
                        .setName("nextButton").setHide("n"))
                        .addButtonComponent(new ButtonComponentHandler()
                                .build()
                                .setLabel( messageHelper.get("common.ui.pda.refresh"))
                                .setName("refreshButton").setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler()
                                .build()
                                .setLabel( messageHelper.get("wms.msg.0701"))
                                .setName("select_store").setHide("y")
                                .setTrigger("click").setAfterToolBtnFn("skipToStep")
                                .setSkipToStep("select_store_code"))
                        .addButtonComponent(new ButtonComponentHandler()
                                .build()
                                .setLabel( messageHelper.get("common.ui.pda.return"))
                                .setName("returnButton").setHide("y")
                                .setTrigger("click").setAfterToolBtnFn("skipToStep")
                                .setSkipToStep("select_rewarm_mtrl_table"))
                        .addButtonComponent(new ButtonComponentHandler()
                                .build()
                                .setLabel(  messageHelper.get("common.ui.pda.skip"))
                                .setName("skipButton").setHide("y"));

                break;
            case "select_rewarm_mtrl_table":
                // On the material table page the next, store-select and refresh buttons are shown.
                vo.addShowButtonComponent("nextButton","select_store","refreshButton");
                break;
            case "scan_lpn":
                vo.addShowButtonComponent("returnButton","skipButton");
                break;
            default:
                vo.addShowButtonComponent("lastButton","returnButton");
                break;
        }
    }

    /**
     * 获取SR处理不作为 用户输入， 而是直接可手动输出的
     */
    private InfoComponent getRecInfoComponent(DataRow recParams) {
        // An empty row means nothing is held yet for the given parameters, and the page then shows
        // a single notice line under the lpn key.
        DataRow recRow = wmsReWarmService.getBlindRecRow(recParams);
        InfoComponent recInfoComponent = wmsSgCommonService.buildRecInfoComponent(recRow);

        if (recRow.isEmpty()) {
            recInfoComponent.addInfo("", messageHelper.get("wms.msg.0473"), "lpn");
        } else {
            // 盲库已经有数据
            wmsSgCommonService.addInfo(recInfoComponent, recRow, "lpn");

            // Label and value use the same format, so store and storeloc appear as one combined
            // entry instead of two lines.
            String storeLabel = messageHelper.getAsFormat("common.ui.pda.oneandother", messageHelper.getColumn("store_code"), messageHelper.getColumn("storeloc_code"));
            String storeVal = messageHelper.getAsFormat("common.ui.pda.oneandother", recRow.getString("store_code"), recRow.getString("storeloc_code"));

            recInfoComponent.addInfo(storeLabel, storeVal);
            wmsSgCommonService.addInfo(recInfoComponent, recRow, "lpn_qty", "mtrl_code", "hw_nums", "temp_times","mtrl_name","mtrl_desc");
        }

        return recInfoComponent;
    }

    /**
     * 添加栈位信息
     */
    private void addBsStoreSelector(FormComponent formComponent) {
        // The choice comes back as store_code, drawn from the bs_store selector list.
        formComponent.addComponent(new  SelectorBoxComponentHandler()
                .build().setLabel(messageHelper.getColumn("store_code"))
                .setName("store_code").setSelectorCode("bs_store"));
    }

}
