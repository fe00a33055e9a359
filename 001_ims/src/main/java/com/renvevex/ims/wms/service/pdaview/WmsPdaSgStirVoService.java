/*
 * Runs a step-by-step PDA screen flow that validates and saves a stir operation for a scanned LPN,
 * after the user picks an organization and a material row. saveByLpn reads the current step from
 * the incoming row and hands off to one screen builder per step. Each builder fills a PdaHtmlVo
 * with form, table, info, button and dialog components, then converts it into result. The same
 * DataRow travels through every step and is written to along the way, so values such as org_code,
 * mtrl_code and store_code set in one step are still there for later service calls. A
 * ClientConfirmException from any step returns a confirmation view instead of the step screen.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.solderandgluemanage.WmsSgCommonService;
import com.renvevex.ims.common.service.wms.solderandgluemanage.WmsStirService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

/**
* @ClassName: WmsPdaSgStirVoService
*/
public class WmsPdaSgStirVoService extends BaseService {
    @Autowired
    private WmsStirService wmsStirService;
    @Autowired
    private WmsSgCommonService wmsSgCommonService;
    @Autowired
    private FormatHelper formatHelper;

    //物料搅拌表格组件
    private static final String WMS_STIR_MTRL_TABLE = "wms_stir_mtrl_table";

    /**
     * PDA搅拌扫描收货
     * @param inParams
     * @param result
     * @return
     */
    public DataRow saveByLpn(DataRow inParams, DataRow result) {
        // This is the same object as inParams, not a copy, so anything the services write into it
        // stays visible to the caller and to later steps.
        DataRow outParams = inParams;
        // A step name that matches no case leaves result unchanged, and a null step would make the
        // String switch throw a NullPointerException.
        String currentStep = PdaUtils.getCurrentStep(inParams);

        try {
            switch (currentStep) {

                case "start":

                    getPdaHtmlVoByStartStep(outParams, result);
                    break;

                case "select_org_code" :

                    //检查组织是否合法
                    wmsStirService.checkImsOrgData(outParams);

                    // The material table is built only after checkImsOrgData returns without
                    // throwing.
                    getPdaHtmlVoByStepSelectMtrlTable(outParams, result);
                    break;

                case "select_stir_mtrl_table":

                    getPdaHtmlVoByScanLpnStep(outParams, result);
                    break;

                // The order here matters: the check runs first, then the display row is read, then
                // the save runs, so the row shown on the end screen comes from the state before
                // saveByLpn.
                case "scan_lpn" :

                    //检查搅拌数据合法性
                    wmsStirService.checkStirDataByLpn(outParams);

                    //获取拿来用于显示的收货数据
                    DataRow recParams = getStirMtrlDt(outParams);

                    //保存搅拌数据
                    wmsStirService.saveByLpn(outParams);

                    getPdaHtmlVoByEndStep(outParams, result, recParams);

                    break;
            }
        } catch (ClientConfirmException e) {
            // The confirmation view is built from the original params and replaces the step screen
            // that would otherwise be returned.
            return PdaUtils.convertToConfirmVoDefault(e, inParams, result);
        }


        return result;
    }

    public DataRow getStirMtrlDt(DataRow inParams) {
        return wmsStirService.getStirMtrlDt(inParams);
    }

    /**
     * With exactly one allowed organization, this screen is skipped by filling org_code and
     * re-entering saveByLpn as if the select_org_code step had been submitted. That re-entry runs
     * the org check a second time and then builds the material table.
     */
    private void getPdaHtmlVoByStartStep(DataRow inParams, DataRow result) {

        Collection<String> orgCodes = authorityHelper.getOrgList("select");
        if(orgCodes.size() == 1) {
            inParams.setString("select_org_skip_to_next", "y");
            inParams.setString("org_code", CoreUtils.getAnyOne(orgCodes));
            wmsStirService.checkImsOrgData(inParams);

            inParams.setString("current_step", "select_org_code");
            inParams.setString("next_step", "select_stir_mtrl_table");
            saveByLpn(inParams, result);
            return;
        }

        // With zero or several organizations, the user has to choose one on this form.
        FormComponent formComponent = new FormComponentHandler().build().setName(PdaConstants.PDA_FORM);

        //组织选择框
        wmsSgCommonService.addImsOrgSelector(formComponent);

        PdaHtmlVo vo = new PdaHtmlVo();

        String currentStep = "select_org_code";
        String nextStep = "select_stir_mtrl_table";
        // The first, second and fourth arguments all name the org step because it is the first
        // screen; a submit moves on to select_stir_mtrl_table.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);

        //步骤按钮基础配置
        setButtonComponent(vo);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, inParams);
    }

    private void getPdaHtmlVoByStepSelectMtrlTable(DataRow inParams, DataRow result) {
        // The table is keyed on lpn and loads its rows from the given URL. The already_rewarm_time
        // column gets its own message label, and the other columns are given no label here.
        TableComponent stirMtrlDtTable = new TableComponentHandler().build().setName(WMS_STIR_MTRL_TABLE).setMultiSelect(null)
                .setLabel(messageHelper.get("wms.msg.0709"))
            .addColModel("lpn", "n", null, null)
            .addColModel("sr_date", "n", null, null)
            .addColModel("already_rewarm_time", "n", null, null, messageHelper.get("wms.msg.0716"))
            .addColModel("mtrl_code", "n", null, null)
            .addColModel("mtrl_name", "n", null, null)
            .addColModel("mtrl_desc", "n", null, null)
            .addColModel("store_code", "n", null, null)
            .addColModel("store_name", "n", null, null)
            .addColModel("org_code", "n", null, null)
            .addColModel("org_name", "n", null, null)
            .addPrimaryKeys(new String[] {"lpn"}).setUrl("wms/wmsSolderGlueManage/pdaWmsStir/getStirMtrlDt");

        PdaHtmlVo vo = new PdaHtmlVo();

        String lastStep = "select_org_code";
        String currentStep = "select_stir_mtrl_table";
        // Submitting this table leads to the scan_lpn case.
        vo.addStep(lastStep, currentStep, "scan_lpn", lastStep);
        vo.addTableComponent(stirMtrlDtTable);

        //步骤按钮基础配置
        setButtonComponent(vo);

        //选择组织按钮
        PdaUtils.addShowReturnButton(vo, inParams, "selectOrgButton");

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, inParams);
    }

    /**
     * 获取步骤扫描lpn编码
     * @param inParams
     * @param result
     */
    private void getPdaHtmlVoByScanLpnStep(DataRow inParams, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        vo.setFormComponent(wmsSgCommonService.getScanLpnFormComponent());

        InfoComponent scanInfoComponent =
            wmsSgCommonService.buildScanInfoComponent(inParams, new String[] {"org_code"});
        vo.addInfoComponent(scanInfoComponent);

        //将选中的值写入到输入参数中
        if(inParams.existsAndNotEmpty(WMS_STIR_MTRL_TABLE)) {
            DataRow selRow = inParams.getObject(WMS_STIR_MTRL_TABLE, DataTable.class).get(0);
            inParams.setObject("mtrl_code", selRow.getString("mtrl_code"));
            inParams.setObject("store_code", selRow.getString("store_code"));
        }
        vo.addInfoComponent(getRecInfoComponent(inParams));


        String lastStep = "select_stir_mtrl_table";
        String currentStep = "scan_lpn";
        // Current and next step are both scan_lpn, so every scan submits back to the scan_lpn case
        // until the user goes back.
        vo.addStep(lastStep, currentStep, currentStep, lastStep);
        //步骤按钮基础配置
        setButtonComponent(vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, inParams);
    }

    /**
     * 收货结束的步骤vo
     * @param inParams
     * @param result
     */
    private void getPdaHtmlVoByEndStep(DataRow inParams, DataRow result, DataRow recParams) {
        // Repeats the scan step model so the user can scan the next LPN straight from the result
        // screen.
        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "select_stir_mtrl_table";
        String currentStep = "scan_lpn";
        vo.addStep(lastStep, currentStep, currentStep, lastStep);

        //操作成功后显示的历史信息
        InfoComponent historyInfoComponent =
                wmsSgCommonService.buildHistoryInfoComponent(inParams, new String[] {"org_code", "store_code",  "lpn", "mtrl_code", "mtrl_name", "mtrl_desc",});
        vo.addInfoComponent(historyInfoComponent);


        //显示的收货信息
        //将选中的值写入到收货参数中
        recParams.setObject("mtrl_code", inParams.getString("mtrl_code"));
        recParams.setObject("store_code", inParams.getString("store_code"));
        vo.addInfoComponent(getRecInfoComponent(recParams));


        vo.setDialogComponent(wmsSgCommonService.getDialogComponent(currentStep));

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, inParams);
    }

    //公用的步骤按钮初始化
    private void setButtonComponent(PdaHtmlVo vo) {
        // The step is read from the vo, so addStep must be called before this method, or no case
        // below can match.
        String currentStep = vo.getStepModel().getCurrentStep();

        // All five buttons are added hidden; the switch below shows only the ones for the current
        // step.
        vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectorg"))
                .setName("selectOrgButton").setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("select_org_code").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep"))
                        .setName("nextButton").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.refresh"))
                        .setName("refreshButton").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.return"))
                        .setName("returnButton").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.skip"))
                        .setName("skipButton").setHide("y"))
        ;

        // For any other step, including when the step is null, no button is made visible.
        switch (currentStep) {
            case "select_org_code":
                vo.addShowButtonComponent(new String[] {"nextButton"});
                break;

            case "select_stir_mtrl_table":
                vo.addShowButtonComponent(new String[] {"nextButton", "refreshButton"});
                break;

            case "scan_lpn":
                vo.addShowButtonComponent(new String[] {"skipButton", "returnButton"});
                break;
        }

    }

    //扫描界面获取要接收的数据的信息，没有则提示
    private InfoComponent getRecInfoComponent(DataRow recParams) {
        // When the service returns an empty row, the block shows only the wms.msg.0473 message on
        // the lpn field instead of the lpn, material, store, FIFO date and rewarm time lines.
        DataRow recRow = wmsStirService.getBlindRecRow(recParams);

        InfoComponent recInfoComponent =
                wmsSgCommonService.buildRecInfoComponent(recRow, new String[] {});

        if(recRow.isEmpty()) {
            recInfoComponent.addInfo("", messageHelper.get("wms.msg.0473"), "lpn");
        } else {
            wmsSgCommonService.addInfo(recInfoComponent, recRow, new String[] {
                    "lpn", "mtrl_code", "store_code"
            });
            // fifo_date is turned into text with formatHelper's date-time format before it is
            // shown.
            recInfoComponent.addInfo(
                    messageHelper.get("wms.msg.0718"), formatHelper.formatDateTime(recRow.getDate("fifo_date")));
            recInfoComponent.addInfo(messageHelper.get("wms.msg.0716"), recRow.getString("already_rewarm_time"));
        }

        return recInfoComponent;
    }
}
