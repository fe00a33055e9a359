/*
 * Runs a step-by-step PDA scanning flow. postUp reads the current step from the request params,
 * runs the matching MesPostService checks, saves and queries, then hands the same params to one
 * private builder that writes the step view into result. params is the shared state between these
 * parts. Every builder except the start one reads a DataRow stored under "row", so the service
 * calls that run first must have left it there. Most builders then set "last_step_temp" to the
 * step they built, and the next builder reads it as the previous step. A ClientConfirmException
 * thrown anywhere in a step is turned into a confirm view instead of the step view.
 */
package com.renvevex.ims.mes.service.pdaview;

import com.renvevex.ims.common.service.mes.postmanage.MesPostService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CacheComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds no per-request fields; all request state travels in the params and result rows handed to
 * each call.
 */
public class MesPdaPostUpVoService extends BaseService {
    /**
     * Injected by Spring. Every step except start and the default case calls it before the view is
     * built.
     */
    @Autowired
    private MesPostService mesPostService;

    /**
     * PDA上岗步骤处理
     *
     * @param params
     * @param result
     * @return
     */
    public DataRow postUp(final DataRow params, final DataRow result) {
        // The step name comes from params through PdaUtils. A switch on a null String throws
        // NullPointerException, so a step must always be supplied.
        String currentStep = PdaUtils.getCurrentStep(params);
        try {
            // Each case runs its check first and the record query afterwards, so if a check
            // throws, the later calls of that case do not run. An unknown step falls to default
            // and returns result untouched.
            switch (currentStep) {
                // The first request makes no service calls and only builds the org_code, pl_code
                // and mo_code selection form.
                case "start":
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                // scan_org: after checkPostUpMoData and the record query, the view asks for
                // wp_code next.
                case "scan_org":
                    //验证工单
                    mesPostService.checkPostUpMoData(params);
                    //查询扫描记录
                    mesPostService.getResultPostUpMoData(params);
                    getPdaHtmlVoByStepMoPl(result, params);
                    break;
                // scan_wp: the form that follows depends on the scan value in params, as chosen in
                // getPdaHtmlVoByStepMoWp.
                case "scan_wp":
                    //验证工序
                    mesPostService.checkPostUpWpData(params);
                    //查询扫描记录
                    mesPostService.getResultPostUpMoData(params);
                    getPdaHtmlVoByStepMoWp(result, params);
                    break;
                // scan_em either detours to ask for mes_o_em_code or, when no detour is flagged,
                // saves straight away.
                case "scan_em":
                    // page is set to "y" before checkPostUpEm runs, so that call sees it;
                    // scan_old_em sets it the same way.
                    params.setString("page", "y");
                    mesPostService.checkPostUpEm(params);
                    // scan_0 is read only after checkPostUpEm has run. A value of "y" routes to
                    // the mes_o_em_code form without saving; any other value, or no scan_0 at all,
                    // saves.
                    if (params.exists("scan_0") && "y".equals(params.getString("scan_0"))) {
                        //查询扫描记录
                        mesPostService.getResultPostUpMoData(params);
                        // Nothing has been saved on this path yet. The save happens in the
                        // scan_old_em step that this form leads to.
                        getPdaHtmlVoByStepPostOldEm(result, params);
                    } else {
                        //保存条码
                        mesPostService.savePostUpEm(params);
                        //保存上岗成功
                        mesPostService.getScanPostUp(params);
                        //查询扫描记录
                        mesPostService.getResultPostUpMoData(params);
                        // Reached only after savePostUpEm and getScanPostUp. The record query is
                        // placed after them, so this view is built from data read after those
                        // writes.
                        getPdaHtmlVoByStepPostEm(result, params);
                    }
                    break;
                // Second half of the scan_em detour. The mes_o_em_code scan arrives here and then
                // goes through the same check, save and post-up calls as the direct path.
                case "scan_old_em":
                    params.setString("page", "y");
                    // scan_0 is dropped before checkPostUpEm runs, so neither that call nor the
                    // later ones see the flag left over from the scan_em pass.
                    if (params.exists("scan_0")) {
                        params.remove("scan_0");
                    }
                    //验证条码
                    mesPostService.checkPostUpEm(params);
                    //保存条码
                    mesPostService.savePostUpEm(params);
                    //保存岗位、上岗成功
                    mesPostService.getScanPostUp(params);
                    //查询扫描记录
                    mesPostService.getResultPostUpMoData(params);
                    // Unlike the direct scan_em path, this one builds with getPdaHtmlVoByStepPost,
                    // which also clears mes_o_em_code from params once it has been shown.
                    getPdaHtmlVoByStepPost(result, params);
                    break;
                // scan_wu: the view comes from getPdaHtmlVoByStepWuPl, which asks for em_code or
                // ps_code depending on scan.
                case "scan_wu":
                    //验证机组
                    mesPostService.checkPostUpWuData(params);
                    //查询扫描记录
                    mesPostService.getResultPostUpMoData(params);
                    getPdaHtmlVoByStepWuPl(result, params);
                    break;
                // scan_post: once checkScanPostUpData and the query have run, the view always asks
                // for em_code.
                case "scan_post":
                    mesPostService.checkScanPostUpData(params);
                    //查询扫描记录
                    mesPostService.getResultPostUpMoData(params);
                    getPdaHtmlVoByStepEm(result, params);
                    break;
                // An unrecognised step leaves result as it came in.
                default:
                    break;
            }
        } catch (final ClientConfirmException e) {
            // A ClientConfirmException from any service call or builder replaces the step view
            // with a confirm view, built by PdaUtils from the exception and the same params and
            // result.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
        // result is the same object that was passed in, now filled by one of the builders.
        return result;
    }

    /**
     * 扫描条码Form
     *
     * @param result
     * @param params
     */
    private void getPdaHtmlVoByStepPostEm(DataRow result, DataRow params) {
        // scan names the step the success tip jumps back to. It must be present, because
        // scan.equals below throws NullPointerException on null.
        String scan = params.getString("scan");
        String scanMsg = "";
        // A scan_msg supplied in params wins. Otherwise the text is operatesuccess followed by
        // mes.msg.0022 formatted with mo_code.
        if (params.notExists("scan_msg")) {
            scanMsg = messageHelper.get("common.ui.pda.operatesuccess") + messageHelper.getAsFormat("mes.msg.0022", new Object[]{params.getString("mo_code")});
        } else {
            scanMsg = params.getString("scan_msg");
        }
        String scanTemp = "";
        // Maps the scan step to the field scanned in that step: scan_em gives em_code, scan_wp
        // gives wp_code, scan_wu gives wu_code, scan_post gives ps_code, and anything else gives
        // an empty name. For example, scan "scan_wu" yields a text box named wu_code, labelled
        // with the wu_code column text.
        if (scan.equals("scan_em")) {
            scanTemp = "em_code";
        } else if (scan.equals("scan_wp")) {
            scanTemp = "wp_code";
        } else if (scan.equals("scan_wu")) {
            scanTemp = "wu_code";
        } else if (scan.equals("scan_post")) {
            scanTemp = "ps_code";
        } else {
            scanTemp = "";
        }
        // Builds one required, focused text box; pressing enter submits it to the next step.
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.getColumn(scanTemp)}))
                        .setName(scanTemp)
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        // row must be present in params. A null row makes the existsAndNotEmpty call below throw
        // NullPointerException.
        DataRow row = params.getObject("row", DataRow.class);
        // Named historyInfo with the lastoperateinfo label, unlike the scanInfo blocks of the
        // mid-flow forms. org_code is taken from params; every other entry except mes_o_em_code
        // comes from row.
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"));

        // pl_code is optional in the start form, so its pair appears only when row carries a
        // value.
        if (row.existsAndNotEmpty("pl_code")) {
            scanInfoComponent
                    .addInfo(messageHelper.getColumn("pl_code"), row.getString("pl_code"))
                    .addInfo(messageHelper.getColumn("pl_name"), row.getString("pl_name"));
        }
        scanInfoComponent
                .addInfo(messageHelper.getColumn("mo_code"), row.getString("mo_code"))
                .addInfo(messageHelper.getColumn("prod_code"), row.getString("prod_code"))
                .addInfo(messageHelper.getColumn("prod_name"), row.getString("prod_name"))
                .addInfo(messageHelper.getColumn("prod_desc"), row.getString("prod_desc"));

        if (row.existsAndNotEmpty("wp_code")) {
            scanInfoComponent
                    .addInfo(messageHelper.getColumn("wp_code"), row.getString("wp_code"))
                    .addInfo(messageHelper.getColumn("wp_name"), row.getString("wp_name"));
        }

        // A wu_code of "-" counts as absent, so neither wu_code nor wu_name is listed for it.
        if (row.existsAndNotEmpty("wu_code") && !"-".equals(row.getString("wu_code"))) {
            scanInfoComponent
                    .addInfo(messageHelper.getColumn("wu_code"), row.getString("wu_code"))
                    .addInfo(messageHelper.getColumn("wu_name"), row.getString("wu_name"));
        }

        // The same "-" rule applies to ps_code and ps_name.
        if (row.existsAndNotEmpty("ps_code") && !"-".equals(row.getString("ps_code"))) {
            scanInfoComponent
                    .addInfo(messageHelper.getColumn("ps_code"), row.getString("ps_code"))
                    .addInfo(messageHelper.getColumn("ps_name"), row.getString("ps_name"));
        }

        scanInfoComponent
                .addInfo(messageHelper.getColumn("em_code"), row.getString("em_code"))
                .addInfo(messageHelper.getColumn("em_name"), row.getString("em_name"));

        // Whether this pair is shown, and the code itself, both come from params, while the
        // matching o_em_name comes from row.
        if (params.existsAndNotEmpty("mes_o_em_code")) {
            scanInfoComponent
                    .addInfo(messageHelper.getColumn("mes_o_em_code"), params.getString("mes_o_em_code"))
                    .addInfo(messageHelper.getColumn("o_em_name"), row.getString("o_em_name"));

        }

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = params.getString("scan");
        String lastStep = params.getString("last_step_temp");
        // Passes last_step_temp first, read before it is overwritten below. The scan value goes
        // second and third, and scan_org fourth, as on every step built after the start form.
        vo.addStep(lastStep, currentStep, currentStep, "scan_org");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);


        // With no mapped field (scanTemp empty), the tip also clears mo_code and pl_code;
        // otherwise it clears only the mapped field. Both variants close after 2000 ms and skip to
        // the step named by scan.
        if (StringUtils.isEmpty(scanTemp)) {
            vo.setDialogComponent(new ScanTipComponentHandler().build()
                    .setTag("scanTip")
                    .setMessage(messageHelper.get(scanMsg))
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep(scan)
                    .addClearComponent(scanTemp)
                    .addClearComponent("mo_code", "pl_code")
                    .setCloseTime(2000));
        } else {
            vo.setDialogComponent(new ScanTipComponentHandler().build()
                    .setTag("scanTip")
                    .setMessage(messageHelper.get(scanMsg))
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep(scan)
                    .addClearComponent(scanTemp)
                    .setCloseTime(2000));
        }
        // This is the only builder that attaches a cache component, with updateInfos set to "y".
        CacheComponent cacheComponent = new CacheComponent();
        cacheComponent.setUpdateInfos("y");
        vo.setCacheComponent(cacheComponent);

        // lastButton and returnButton are shown on every view built after the start form, except
        // the scan_wp form, which shows returnButton only.
        vo.addShowButtonComponent("lastButton", "returnButton");
        // row is dropped before conversion, so the conversion call does not receive it among
        // params. Every builder that reads row removes it the same way.
        params.remove("row");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
        // Stored only after the view is built, so lastStep above still held the value it had on
        // entry.
        params.setString("last_step_temp", currentStep);

    }

    /**
     * 扫描条码Form
     *
     * @param result
     * @param params
     */
    private void getPdaHtmlVoByStepEm(DataRow result, DataRow params) {
        // Always asks for em_code; postUp reaches this builder from scan_post.
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.getColumn("em_code")}))
                        .setName("em_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        // Same precondition: a DataRow must sit under "row" in params.
        DataRow row = params.getObject("row", DataRow.class);
        // Named scanInfo with an empty label, unlike the historyInfo block of the post-up views.
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"));
        if (row.existsAndNotEmpty("pl_code")) {
            scanInfoComponent
                    .addInfo(messageHelper.getColumn("pl_code"), row.getString("pl_code"))
                    .addInfo(messageHelper.getColumn("pl_name"), row.getString("pl_name"));

        }
        // wp_code and wp_name are added without any presence check, so they show whatever row
        // holds.
        scanInfoComponent
                .addInfo(messageHelper.getColumn("mo_code"), row.getString("mo_code"))
                .addInfo(messageHelper.getColumn("prod_code"), row.getString("prod_code"))
                .addInfo(messageHelper.getColumn("prod_name"), row.getString("prod_name"))
                .addInfo(messageHelper.getColumn("prod_desc"), row.getString("prod_desc"))

                .addInfo(messageHelper.getColumn("wp_code"), row.getString("wp_code"))
                .addInfo(messageHelper.getColumn("wp_name"), row.getString("wp_name"));

        // The wu pair needs a nonempty wu_code in row. There is no "-" check in this builder.
        if (row.existsAndNotEmpty("wu_code")) {
            scanInfoComponent
                    .addInfo(messageHelper.getColumn("wu_code"), row.getString("wu_code"))
                    .addInfo(messageHelper.getColumn("wu_name"), row.getString("wu_name"));
        }
        // The ps pair is always listed here.
        scanInfoComponent
                .addInfo(messageHelper.getColumn("ps_code"), row.getString("ps_code"))
                .addInfo(messageHelper.getColumn("ps_name"), row.getString("ps_name"));
        params.remove("row");
        PdaHtmlVo vo = new PdaHtmlVo();
        // Fixed rather than read from scan, because this form always asks for em_code.
        String currentStep = "scan_em";
        String lastStep = params.getString("last_step_temp");
        vo.addStep(lastStep, currentStep, currentStep, "scan_org");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        vo.addShowButtonComponent("lastButton", "returnButton");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
        // After this call last_step_temp is scan_em, and the builders run in the scan_em step read
        // it as the previous step.
        params.setString("last_step_temp", currentStep);

    }

    /**
     * 上岗界面
     *
     * @param result
     * @param params
     */
    private void getPdaHtmlVoByStepPost(DataRow result, DataRow params) {
        // Same scan precondition and scan_msg fallback as getPdaHtmlVoByStepPostEm.
        String scan = params.getString("scan");
        String scanMsg = "";
        if (params.notExists("scan_msg")) {
            scanMsg = messageHelper.get("common.ui.pda.operatesuccess") + messageHelper.getAsFormat("mes.msg.0022", new Object[]{params.getString("mo_code")});
        } else {
            scanMsg = params.getString("scan_msg");
        }
        String scanTemp = "";
        // Same mapping from scan step to field name as in getPdaHtmlVoByStepPostEm.
        if (scan.equals("scan_em")) {
            scanTemp = "em_code";
        } else if (scan.equals("scan_wp")) {
            scanTemp = "wp_code";
        } else if (scan.equals("scan_wu")) {
            scanTemp = "wu_code";
        } else if (scan.equals("scan_post")) {
            scanTemp = "ps_code";
        } else {
            scanTemp = "";
        }
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.getColumn(scanTemp)}))
                        .setName(scanTemp)
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        // row must be present in params, as in the other builders.
        DataRow row = params.getObject("row", DataRow.class);
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"));

        if (row.existsAndNotEmpty("pl_code")) {
            scanInfoComponent
                    .addInfo(messageHelper.getColumn("pl_code"), row.getString("pl_code"))
                    .addInfo(messageHelper.getColumn("pl_name"), row.getString("pl_name"));
        }
        scanInfoComponent
                .addInfo(messageHelper.getColumn("mo_code"), row.getString("mo_code"))
                .addInfo(messageHelper.getColumn("prod_code"), row.getString("prod_code"))
                .addInfo(messageHelper.getColumn("prod_name"), row.getString("prod_name"))
                .addInfo(messageHelper.getColumn("prod_desc"), row.getString("prod_desc"));

        // Here the wp, wu and ps pairs are gated on params rather than row, though their values
        // still come from row.
        if (params.existsAndNotEmpty("wp_code")) {
            scanInfoComponent
                    .addInfo(messageHelper.getColumn("wp_code"), row.getString("wp_code"))
                    .addInfo(messageHelper.getColumn("wp_name"), row.getString("wp_name"));
        }

        // The "-" rule for wu_code is checked against the params value.
        if (params.existsAndNotEmpty("wu_code") && !"-".equals(params.getString("wu_code"))) {
            scanInfoComponent
                    .addInfo(messageHelper.getColumn("wu_code"), row.getString("wu_code"))
                    .addInfo(messageHelper.getColumn("wu_name"), row.getString("wu_name"));
        }


        // ps_code has no "-" check in this builder.
        if (params.existsAndNotEmpty("ps_code")) {
            scanInfoComponent
                    .addInfo(messageHelper.getColumn("ps_code"), row.getString("ps_code"))
                    .addInfo(messageHelper.getColumn("ps_name"), row.getString("ps_name"));
        }

        scanInfoComponent
                .addInfo(messageHelper.getColumn("em_code"), row.getString("em_code"))
                .addInfo(messageHelper.getColumn("em_name"), row.getString("em_name"));

        if (params.existsAndNotEmpty("mes_o_em_code")) {
            scanInfoComponent
                    .addInfo(messageHelper.getColumn("mes_o_em_code"), params.getString("mes_o_em_code"))
                    .addInfo(messageHelper.getColumn("o_em_name"), row.getString("o_em_name"));

        }
        // mes_o_em_code is removed after being listed, so later views built from these params no
        // longer show it.
        if (params.exists("mes_o_em_code")) {
            params.remove("mes_o_em_code");
        }

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = params.getString("scan");
        String lastStep = params.getString("last_step_temp");
        // The step triple is built exactly as in getPdaHtmlVoByStepPostEm.
        vo.addStep(lastStep, currentStep, currentStep, "scan_org");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);

        // Same dialog choice as getPdaHtmlVoByStepPostEm, but no cache component is attached here.
        if (StringUtils.isEmpty(scanTemp)) {
            vo.setDialogComponent(new ScanTipComponentHandler().build()
                    .setTag("scanTip")
                    .setMessage(messageHelper.get(scanMsg))
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep(scan)
                    .addClearComponent(scanTemp)
                    .addClearComponent("mo_code", "pl_code")
                    .setCloseTime(2000)
            );
        } else {
            vo.setDialogComponent(new ScanTipComponentHandler().build()
                    .setTag("scanTip")
                    .setMessage(messageHelper.get(scanMsg))
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep(scan)
                    .addClearComponent(scanTemp)
                    .setCloseTime(2000)
            );
        }
        vo.addShowButtonComponent("lastButton", "returnButton");
        params.remove("row");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
        // Records the current step so the next builder reads it as the previous one.
        params.setString("last_step_temp", currentStep);
    }

    /**
     * 扫描原条码Form
     *
     * @param result
     * @param params
     */
    private void getPdaHtmlVoByStepPostOldEm(DataRow result, DataRow params) {
        // Asks for mes_o_em_code; submitting it leads to the scan_old_em step.
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.getColumn("mes_o_em_code")}))
                        .setName("mes_o_em_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));
        // row must be present in params, as in the other builders.
        DataRow row = params.getObject("row", DataRow.class);
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"));
        if (row.existsAndNotEmpty("pl_code")) {
            scanInfoComponent
                    .addInfo(messageHelper.getColumn("pl_code"), row.getString("pl_code"))
                    .addInfo(messageHelper.getColumn("pl_name"), row.getString("pl_name"));
        }

        scanInfoComponent
                .addInfo(messageHelper.getColumn("mo_code"), row.getString("mo_code"))
                .addInfo(messageHelper.getColumn("prod_code"), row.getString("prod_code"))
                .addInfo(messageHelper.getColumn("prod_name"), row.getString("prod_name"))
                .addInfo(messageHelper.getColumn("prod_desc"), row.getString("prod_desc"));

        // As in getPdaHtmlVoByStepPost, the gating reads params and the listed values come from
        // row.
        if (params.existsAndNotEmpty("wp_code")) {
            scanInfoComponent
                    .addInfo(messageHelper.getColumn("wp_code"), row.getString("wp_code"))
                    .addInfo(messageHelper.getColumn("wp_name"), row.getString("wp_name"));
        }

        if (params.existsAndNotEmpty("wu_code") && !"-".equals(params.getString("wu_code"))) {
            scanInfoComponent
                    .addInfo(messageHelper.getColumn("wu_code"), row.getString("wu_code"))
                    .addInfo(messageHelper.getColumn("wu_name"), row.getString("wu_name"));
        }

        // Both wu_code and ps_code use the "-" rule here, judged on their params values.
        if (params.existsAndNotEmpty("ps_code") && !"-".equals(params.getString("ps_code"))) {
            scanInfoComponent
                    .addInfo(messageHelper.getColumn("ps_code"), row.getString("ps_code"))
                    .addInfo(messageHelper.getColumn("ps_name"), row.getString("ps_name"));
        }

        scanInfoComponent
                .addInfo(messageHelper.getColumn("em_code"), row.getString("em_code"))
                .addInfo(messageHelper.getColumn("em_name"), row.getString("em_name"));

        // This pair appears only when params already carries a nonempty mes_o_em_code.
        if (params.existsAndNotEmpty("mes_o_em_code")) {
            scanInfoComponent
                    .addInfo(messageHelper.getColumn("mes_o_em_code"), params.getString("mes_o_em_code"))
                    .addInfo(messageHelper.getColumn("o_em_name"), row.getString("o_em_name"));
        }

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_old_em";
        // The previous step is fixed to scan_em, and the next step is scan_old_em.
        vo.addStep("scan_em", currentStep, "scan_old_em", "scan_org");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        vo.addShowButtonComponent("lastButton", "returnButton");

        params.remove("row");
        // last_step_temp is not updated here, so it keeps its entry value, which the builder of
        // the scan_old_em step then reads as the previous step.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

    }

    /**
     * 扫描工单-机组Form
     *
     * @param result
     * @param params
     */
    private void getPdaHtmlVoByStepWuPl(DataRow result, DataRow params) {
        FormComponent formComponent = null;
        // Only a scan of exactly scan_em gives an em_code box; any other value, or no scan at all,
        // gives ps_code. The exists check and the constant-first equals keep a missing scan from
        // throwing.
        if (params.exists("scan") && "scan_em".equals(params.getString("scan"))) {
            formComponent = new FormComponentHandler().build()
                    .setName("scanForm")
                    .setScanForm("y")
                    .addComponent(new TextBoxComponentHandler().build()
                            .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.getColumn("em_code")}))
                            .setName("em_code")
                            .setRequire("y")
                            .setFocus("y")
                            .setTriggerOverride("enter")
                            .setAfterToolBtnFnOverride("submitNextStep"));
        } else {
            formComponent = new FormComponentHandler().build()
                    .setName("scanForm")
                    .setScanForm("y")
                    .addComponent(new TextBoxComponentHandler().build()
                            .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.getColumn("ps_code")}))
                            .setName("ps_code")
                            .setRequire("y")
                            .setFocus("y")
                            .setTriggerOverride("enter")
                            .setAfterToolBtnFnOverride("submitNextStep"));
        }
        // row must be present in params, as in the other builders.
        DataRow row = params.getObject("row", DataRow.class);
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"));
        if (row.existsAndNotEmpty("pl_code")) {
            scanInfoComponent
                    .addInfo(messageHelper.getColumn("pl_code"), row.getString("pl_code"))
                    .addInfo(messageHelper.getColumn("pl_name"), row.getString("pl_name"));

        }
        // The wp pair is listed unconditionally, like the mo and prod entries.
        scanInfoComponent
                .addInfo(messageHelper.getColumn("mo_code"), row.getString("mo_code"))
                .addInfo(messageHelper.getColumn("prod_code"), row.getString("prod_code"))
                .addInfo(messageHelper.getColumn("prod_name"), row.getString("prod_name"))
                .addInfo(messageHelper.getColumn("prod_desc"), row.getString("prod_desc"))

                .addInfo(messageHelper.getColumn("wp_code"), row.getString("wp_code"))
                .addInfo(messageHelper.getColumn("wp_name"), row.getString("wp_name"));

        if (row.existsAndNotEmpty("wu_code")) {
            scanInfoComponent
                    .addInfo(messageHelper.getColumn("wu_code"), row.getString("wu_code"))
                    .addInfo(messageHelper.getColumn("wu_name"), row.getString("wu_name"));
        }
        // The ps pair appears only when row carries a nonempty ps_code.
        if (row.existsAndNotEmpty("ps_code")) {
            scanInfoComponent
                    .addInfo(messageHelper.getColumn("ps_code"), row.getString("ps_code"))
                    .addInfo(messageHelper.getColumn("ps_name"), row.getString("ps_name"));
        }
        params.remove("row");
        PdaHtmlVo vo = new PdaHtmlVo();
        // currentStep is the scan value itself, so the step and the form field follow the same
        // value.
        String currentStep = params.getString("scan");
        String lastStep = params.getString("last_step_temp");
        vo.addStep(lastStep, currentStep, currentStep, "scan_org");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        vo.addShowButtonComponent("lastButton", "returnButton");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
        // Records the current step as the previous step for the next view.
        params.setString("last_step_temp", currentStep);
    }

    /**
     * 扫描工单-工序Form
     *
     * @param result
     * @param params
     */
    private void getPdaHtmlVoByStepMoWp(DataRow result, DataRow params) {
        FormComponent formComponent = null;
        // Three-way choice on scan: scan_em asks for em_code, scan_wu for wu_code, and every other
        // value for ps_code. scan must be present, because getString is followed directly by
        // equals.
        if (params.getString("scan").equals("scan_em")) {
            formComponent = new FormComponentHandler().build()
                    .setName("scanForm")
                    .setScanForm("y")
                    .addComponent(new TextBoxComponentHandler().build()
                            .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.getColumn("em_code")}))
                            .setName("em_code")
                            .setRequire("y")
                            .setFocus("y")
                            .setTriggerOverride("enter")
                            .setAfterToolBtnFnOverride("submitNextStep"));
        } else if (params.getString("scan").equals("scan_wu")) {
            formComponent = new FormComponentHandler().build()
                    .setName("scanForm")
                    .setScanForm("y")
                    .addComponent(new TextBoxComponentHandler().build()
                            .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.getColumn("wu_code")}))
                            .setName("wu_code")
                            .setRequire("y")
                            .setFocus("y")
                            .setTriggerOverride("enter")
                            .setAfterToolBtnFnOverride("submitNextStep"));
        } else {
            formComponent = new FormComponentHandler().build()
                    .setName("scanForm")
                    .setScanForm("y")
                    .addComponent(new TextBoxComponentHandler().build()
                            .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.getColumn("ps_code")}))
                            .setName("ps_code")
                            .setRequire("y")
                            .setFocus("y")
                            .setTriggerOverride("enter")
                            .setAfterToolBtnFnOverride("submitNextStep"));
        }
        DataRow row = params.getObject("row", DataRow.class);
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"));
        if (row.existsAndNotEmpty("pl_code")) {
            scanInfoComponent
                    .addInfo(messageHelper.getColumn("pl_code"), row.getString("pl_code"))
                    .addInfo(messageHelper.getColumn("pl_name"), row.getString("pl_name"));

        }
        scanInfoComponent
                .addInfo(messageHelper.getColumn("mo_code"), row.getString("mo_code"))
                .addInfo(messageHelper.getColumn("prod_code"), row.getString("prod_code"))
                .addInfo(messageHelper.getColumn("prod_name"), row.getString("prod_name"))
                .addInfo(messageHelper.getColumn("prod_desc"), row.getString("prod_desc"))

                .addInfo(messageHelper.getColumn("wp_code"), row.getString("wp_code"))
                .addInfo(messageHelper.getColumn("wp_name"), row.getString("wp_name"));

        // The wu pair needs a nonempty wu_code in both row and params.
        if (row.existsAndNotEmpty("wu_code") && params.existsAndNotEmpty("wu_code")) {
            scanInfoComponent
                    .addInfo(messageHelper.getColumn("wu_code"), row.getString("wu_code"))
                    .addInfo(messageHelper.getColumn("wu_name"), row.getString("wu_name"));
        }
        // The ps pair is listed only when row carries a nonempty ps_code.
        if (row.existsAndNotEmpty("ps_code")) {
            scanInfoComponent
                    .addInfo(messageHelper.getColumn("ps_code"), row.getString("ps_code"))
                    .addInfo(messageHelper.getColumn("ps_name"), row.getString("ps_name"));
        }
        params.remove("row");
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = params.getString("scan");
        // The previous step is fixed to scan_wp, the step this view answers, instead of being read
        // from last_step_temp.
        String scanLast = "scan_wp";
        vo.addStep(scanLast, currentStep, currentStep, "scan_org");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        vo.addShowButtonComponent("lastButton", "returnButton");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
        // Records the current step for the next view.
        params.setString("last_step_temp", currentStep);
    }

    /**
     * 扫描工单-线体Form
     *
     * @param result
     * @param params
     */
    private void getPdaHtmlVoByStepMoPl(DataRow result, DataRow params) {
        // Always asks for wp_code next.
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.getColumn("wp_code")}))
                        .setName("wp_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));
        DataRow row = params.getObject("row", DataRow.class);
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"));
        // pl_code is optional in the start form, so its pair appears only when row has one.
        if (row.existsAndNotEmpty("pl_code")) {
            scanInfoComponent
                    .addInfo(messageHelper.getColumn("pl_code"), row.getString("pl_code"))
                    .addInfo(messageHelper.getColumn("pl_name"), row.getString("pl_name"));
        }
        scanInfoComponent
                .addInfo(messageHelper.getColumn("mo_code"), row.getString("mo_code"))
                .addInfo(messageHelper.getColumn("prod_code"), row.getString("prod_code"))
                .addInfo(messageHelper.getColumn("prod_name"), row.getString("prod_name"))
                .addInfo(messageHelper.getColumn("prod_desc"), row.getString("prod_desc"));
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_wp";
        // scan_org is passed as the previous and fourth step, and scan_wp as both the current and
        // next step.
        vo.addStep("scan_org", currentStep, "scan_wp", "scan_org");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // Shows only returnButton; the lastButton shown on later steps is left hidden here.
        vo.addShowButtonComponent("returnButton");
        params.remove("row");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
        // Sets last_step_temp to scan_wp for the views that follow.
        params.setString("last_step_temp", currentStep);
    }

    /**
     * 开始 扫码工单Form
     *
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStartStep(final DataRow params, final DataRow result) {
        // Three selectors: org_code is required and defaults to authorityHelper.getDefOrgCode with
        // "select", pl_code is optional, and mo_code is required. All three use value type "s".
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("")
                .setName("selectOrgCodeForm")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org")
                        .setRequire("y")
                        .setValueType("s"))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("pl_code"))
                        .setName("pl_code")
                        .setSelectorCode("bs_pl")
                        .setRequire("n")
                        .setValueType("s"))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("mo_code"))
                        .setName("mo_code")
                        .setSelectorCode("bs_mo_pda")
                        .setRequire("y")
                        .setValueType("s"));
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_org";
        // The next step passed here is scan_lpn.
        String nextStep = "scan_lpn";
        // scan_org fills the previous, current and fourth positions.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        // Declares the buttons that later steps show by name. returnButton and lastButton start
        // hidden, and only nextButton is visible.
        vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectmo"))
                .setName("returnButton").setHide("y")).addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep"))
                .setName("lastButton").setHide("y")).addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep"))
                .setName("nextButton").setHide("n"));

        // Writes nothing into params, so last_step_temp keeps whatever value it had.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }
}
