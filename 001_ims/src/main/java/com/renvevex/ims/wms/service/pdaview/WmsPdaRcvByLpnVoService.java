/*
 * Builds the step-by-step handheld screens for receiving goods by pallet barcode (LPN) and runs
 * the receipt save between them. saveByLpn reads the current step from params and picks a screen
 * builder. The start step shows a warehouse and document picker. The select_bill step checks that
 * choice and shows the pallet scan form. The scan_lpn step either opens the receipt detail table
 * or checks and saves the scanned pallet, then shows a result screen. Each builder fills a
 * PdaHtmlVo, adds buttons through setButtonComponent according to the vo's current step, and
 * writes it into result with PdaUtils.convertToStepVueJsonObj. Values such as org_code and
 * sel_doc_code pass from one step to the next only through params.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.rcvmanage.WmsRcvByLpnService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class WmsPdaRcvByLpnVoService extends BaseService {
    @Autowired
    private WmsRcvByLpnService wmsRcvByLpnService;
    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private FormatHelper formatHelper;

    /**
     * 按照托盘条码收货
     */
    public DataRow saveByLpn(final DataRow params, final DataRow result) {
        // Both step names come from the request; nextStep is used only in the scan_lpn branch, to
        // tell the detail-table request apart from a pallet scan.
        String currentStep = PdaUtils.getCurrentStep(params);
        String nextStep = PdaUtils.getNextStep(params);
        // A switch on a null String throws NullPointerException, so params must carry a current
        // step; a step name with no case leaves result unchanged.
        switch (currentStep) {
            case "start": {
                getPdaHtmlVoByStartStep(params, result);
                break;
            }
            case "select_bill": {
                // The warehouse and document chosen on the start screen are checked by the
                // receiving service before the scan form is built for them.
                wmsRcvByLpnService.checkStepOrgCode(params);
                getPdaHtmlVoByStepScanLpn(params, result);
                break;
            }
            case "scan_lpn": {
                // SHOW_RCV_MTRL_DT is the name and skip target of the detail button that
                // setButtonComponent shows on the scan screen, so this request arrives while the
                // current step is still scan_lpn.
                if ("SHOW_RCV_MTRL_DT".equals(nextStep)) {
                    //查看收货明细
                    getPdaHtmlVoByStepShowRcvMtrlDt(params, result);
                } else {
                    // Checking runs before saving, so the receipt is written only for a scan that
                    // passed the check; the result screen is built afterwards from the same
                    // params.
                    wmsRcvByLpnService.checkStepScanLpn(params);
                    wmsRcvByLpnService.saveByLpn(params);
                    getPdaHtmlVoByStepEnd(params, result);
                }
                break;
            }
        }
        return result;
    }

    private void getPdaHtmlVoByStepShowRcvMtrlDt(DataRow params, DataRow result) {
        // The table loads its rows from the given URL; only the two quantity columns get labels
        // from message keys instead of their default labels.
        TableComponent rcvMtrlDtTable =
                new TableComponentHandler().build()
                        .setName("wms_rcv_mtrl_dt_table")
                        .addColModel("wave_ref_type","n","wave_ref_type",null)
                        .addColModel("doc_code","n",null,null)
                        .addColModel("pl_code","n",null,null)
                        .addColModel("mtrl_code","n",null,null)
                        .addColModel("wms_ly_qtys","n",null,null, messageHelper.get("column.un_ly_qtys"))
                        .addColModel("wms_ly_lpncn","n",null,null, messageHelper.get("column.un_ly_nums"))
                        .addColModel("mn_out_date","n",null,null)
                        .addColModel("mn_out_by","n",null,null)
                        .addColModel("mn_out_name","n",null,null)
                        .addColModel("pl_name","n",null,null)
                        .addColModel("mtrl_name","n",null,null)
                        .addColModel("mtrl_desc","n",null,null)
                        .setNullTableNotToNext("n")
                        .setUrl("wms/wmsRcvManage/pdaRcv/getWmsRcvMtrlDt");
        PdaHtmlVo vo = new PdaHtmlVo();
        // The detail view is its own step name, so setButtonComponent shows only the refresh and
        // return buttons for it.
        String currentStep = "SHOW_RCV_MTRL_DT";
        vo.addStep("scan_lpn", currentStep, currentStep, "scan_lpn");
        vo.addTableComponent(rcvMtrlDtTable);
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    /**
     * Builds the result screen after a save: a block describing the last operation, the document
     * summary when one was chosen, and a success dialog that returns to scanning.
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {

        InfoComponent historyInfoComponent = new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("column.lpn"), params.getString("lpn"))
                .addInfo(messageHelper.get("column.lpn_type"), columnMapHelper.getColumnValueName("lpn_type", params.getInt("lpn_type")));
        // Collects each distinct document code touched by this save, in first-seen order, for the
        // received-documents tip.
        List<String> mnList = new ArrayList<>(16);
        // When params carries a material list, one info block is added per material, each after a
        // blank row; otherwise a single block is built from the top-level fields.
        if (params.existsAndNotNull("mtrl_list")) {
            // Each list element must be a DataRow, or the loop below fails with a
            // ClassCastException.
            List<DataRow> mtrlList = params.getObject("mtrl_list", List.class);
            for (DataRow row : mtrlList) {
                // A pallet-level code of "-" counts as blank like an empty one; for example
                // pl_code "-" gives false here, so the pl_code line just added is hidden with "y".
                boolean isPlCodeNotBlank = row.existsAndNotEmpty("pl_code") && !row.getString("pl_code").equals("-");
                historyInfoComponent.addInfoBlankRow()
                        .addInfo(messageHelper.get("column.mn_code"), row.getString("mn_code"))
                        .addInfo(messageHelper.get("column.mn_src_type"), columnMapHelper.getColumnValueName("mn_src_type", row.getInt("mn_src_type")))
                        .addInfo(messageHelper.get("column.pl_code"), getStringOrDefaultBlank(row, "pl_code")).setLastInfoHide(isPlCodeNotBlank ? "n" : "y")

                        .addInfo(messageHelper.getColumn("mtrl_code"), row.getString("mtrl_code"))
                        .addInfo(messageHelper.getColumn("total_qty"), row.getString("total_qty"))
                        .addInfo(messageHelper.getColumn("lpn_cn"), row.getString("lpn_cn"))
                        .addInfo(messageHelper.getColumn("mtrl_name"), row.getString("mtrl_name"))
                        .addInfo(messageHelper.getColumn("mtrl_desc"), row.getString("mtrl_desc"));
                // Skipping codes already present keeps the list distinct; rows for MN1, MN2, MN1
                // give [MN1, MN2], which the size check in getMnSuccessMsgTip relies on.
                if (!mnList.contains(row.getString("mn_code"))) {
                    mnList.add(row.getString("mn_code"));
                }
            }
            //移除物料明细列表
            params.remove("mtrl_list");
        } else {
            // Same blank rule as in the list branch, applied to the single pallet's own fields.
            boolean isPlCodeNotBlank = params.existsAndNotEmpty("pl_code") && !params.getString("pl_code").equals("-");
            historyInfoComponent.addInfo(messageHelper.get("column.mn_code"), params.getString("mn_code"))
                    .addInfo(messageHelper.get("column.mn_src_type"), columnMapHelper.getColumnValueName("mn_src_type", params.getInt("mn_src_type")))
                    .addInfo(messageHelper.get("column.pl_code"), getStringOrDefaultBlank(params, "pl_code"))
                    .setLastInfoHide(isPlCodeNotBlank ? "n" : "y")
                    .addInfo(messageHelper.getColumn("lpn_qty"), params.getString("lpn_qty"))
                    .addInfo(messageHelper.getColumn("mtrl_code"), params.getString("mtrl_code"))
                    .addInfo(messageHelper.getColumn("mtrl_name"), params.getString("mtrl_name"))
                    .addInfo(messageHelper.getColumn("mtrl_desc"), params.getString("mtrl_desc"));
            mnList.add(params.getString("mn_code"));
        }

        PdaHtmlVo vo = new PdaHtmlVo();
        // After a save the screen stays on scan_lpn, so the operator can scan the next pallet at
        // once.
        String currentStep = "scan_lpn";
        vo.addStep("select_org_code", currentStep, currentStep, "scan_lpn");

        // This uses exists rather than existsAndNotEmpty, so an empty sel_doc_code still shows the
        // document line, but addMnRcvMtrlInfoForShow then adds nothing.
        if (params.exists("sel_doc_code")) {
            InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
                    .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));
                scanInfoComponent.addInfo(messageHelper.getColumn("doc_code"), params.getString("sel_doc_code"));

            addMnRcvMtrlInfoForShow(params, scanInfoComponent);

            vo.addInfoComponent(scanInfoComponent);
        }

        vo.addInfoComponent(historyInfoComponent);

        // The success dialog skips back to scan_lpn and clears the lpn_qrcode box so the next scan
        // starts empty.
        vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip").setMessage(messageHelper.get("common.ui.pda.operatesuccess")).setAfterToolBtnFn("skipToStep").setSkipToStep("scan_lpn")
                .addClearComponent("lpn_qrcode").setCloseTime(2000)
        );
        //======================================温馨提示：已经收货的单据(无法收货)=========================================
        String mnSuccessTip = getMnSuccessMsgTip(params, mnList);
        // The received-documents tip is appended to the success text only when at least one
        // document has no pallets left to receive.
        if (StringUtils.isNotBlank(mnSuccessTip)) {
            vo.getDialogComponent().setMessage(vo.getDialogComponent().getMessage() + mnSuccessTip);
        }

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Asks bs_mn_lpn which of the given documents still have pallets with is_rcv 'n' in this
     * warehouse, and returns a tip naming the others, which are fully received. No rows means
     * every document is done; as many rows as codes means none is done and the tip is empty. For
     * example [A, B, C] with only B returned gives a tip for A and C, joined with the stop-sign
     * separator.
     */
    private String getMnSuccessMsgTip(final DataRow params, final List<String> mnList) {
        //温馨提示：已经收货的单据(无法收货)
        String sql = "select distinct mn_code\n" +
                "from bs_mn_lpn \n" +
                "where org_code=:org_code\n" +
                "and mn_code in (:mn_code_list)\n" +
                "and is_rcv='n'";
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setObject("mn_code_list", mnList);
        DataTable dataTable = masterDaoHelper.select(sql, checkParams);
        if (dataTable.isEmpty()) {
            return messageHelper.getAsFormat("wms.msg.1564", StringUtils.join(mnList, messageHelper.get("common.stopsign")));
        } else if (dataTable.size() == mnList.size()) {
            //所有单据都还有未收货的托盘，不需要提示了
            return "";
        } else {
            // Codes still waiting are put in a set so the filter below keeps mnList order while
            // dropping them.
            Set<String> mnCodeSet = dataTable.stream().map(mnRow -> mnRow.getString("mn_code")).collect(Collectors.toSet());
            List<String> successList = mnList.stream().filter(mnCode -> !mnCodeSet.contains(mnCode)).collect(Collectors.toList());
            return messageHelper.getAsFormat("wms.msg.1564", StringUtils.join(successList, messageHelper.get("common.stopsign")));
        }
    }

    /**
     * Builds the scan screen: a scan form with a single pallet barcode box that submits on enter,
     * above a summary of the chosen warehouse and document.
     */
    private void getPdaHtmlVoByStepScanLpn(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build().setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("common.ui.pda.lpnorpacklpnqrcode")))
                        .setName("lpn_qrcode").setFocus("y")
                        .setTrigger("enter").setAfterToolBtnFn("submitNextStep")
                );

        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));

        // Document lines appear only when a document was picked on the start screen; scanning
        // without one is also allowed.
        if (params.exists("sel_doc_code")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("doc_code"), params.getString("sel_doc_code"));
            addMnRcvMtrlInfoForShow(params, scanInfoComponent);
        }

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_lpn";
        // The step's first and last targets point to select_org_code, unlike the detail step,
        // which points to scan_lpn.
        vo.addStep("select_org_code", currentStep, currentStep, "select_org_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // Shows the select_bill button always, and the detail button only when a document is
        // selected.
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Adds the selected document's material count, quantities and date line, read from the
     * receiving service. Missing or empty counts show 0 and a missing date shows an empty string;
     * the third argument keys each line.
     */
    private void addMnRcvMtrlInfoForShow(final DataRow params, final InfoComponent scanInfoComponent) {
        if (params.existsAndNotEmpty("sel_doc_code")) {
            DataRow showRow = wmsRcvByLpnService.getMnRcvMtrlInfoForShow(params);
            // A missing count falls back to the number 0 instead of a string, so addInfo receives
            // a mixed value type here.
            scanInfoComponent.addInfo(messageHelper.get("wms.msg.1542"), showRow.existsAndNotEmpty("mtrl_cn") ? showRow.getString("mtrl_cn") : 0, "mtrl_cn")
                    .addInfo(messageHelper.get("wms.msg.1543"), showRow.existsAndNotEmpty("wms_ly_qty") ? showRow.getString("wms_ly_qty") : 0, "wms_ly_qty")
                    .addInfo(messageHelper.get("wms.msg.1544"), showRow.existsAndNotEmpty("wms_ly_lpncn") ? showRow.getString("wms_ly_lpncn") : 0, "wms_ly_lpncn")
                    .addInfo(messageHelper.getColumn("mn_out_date"),
                            showRow.existsAndNotEmpty("mn_out_date") ? formatHelper.formatDateTime(showRow.getDate("mn_out_date")) : "", "mn_out_date");
        }
    }

    /**
     * Builds the first screen: a required warehouse picker that defaults to the user's default
     * warehouse, an optional document picker, a hidden wave_ref_type span, and a box where a
     * pallet barcode can be entered to look up its document.
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build().setLabel("")
                //选择仓库
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code")).setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org").setRequire("y"))
                //选择凭证号
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.doc_code")).setName("sel_doc_code")
                        .setSelectorCode("wms_rcv_mn_pda").setRequire("n")
                )
                .addComponent(new SpanComponentHandler().build().setLabel(messageHelper.getColumn("wave_ref_type")).setName("wave_ref_type").setRequire("n").setHide("y"))
                //输入一个单据中的托盘条码查找单据
                .addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.get("wms.msg.1541"))
                        .setName("scan_lpn_find_mn_code").setRequire("n").setTrigger("enter").setFocus("y"))
                .addClearComponent("scan_lpn_find_mn_code")

                ;


        //步骤
        PdaHtmlVo vo = new PdaHtmlVo();
        // Submitting this form runs the select_bill case of saveByLpn, which leads to the scan_lpn
        // screen.
        String currentStep = "select_bill";
        String nextStep = "scan_lpn";
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);

        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    /**
     * The full button set, with its labels, triggers and hidden flags, is declared only for
     * select_bill. Later steps just unhide buttons by the names given there, so renaming a button
     * means changing every step that refers to it.
     */
    private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
            case "select_bill": {
                // On the first screen only nextButton is visible; the others are declared hidden
                // so later steps can reveal them.
                vo.addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.selectbill")).setName("select_bill").setHide("y")
                        .setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("select_bill"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("wms.msg.1545")).setName("SHOW_RCV_MTRL_DT").setHide("y")
                                .setTrigger("click").setAfterToolBtnFn("submitNextStep").setSkipToStep("SHOW_RCV_MTRL_DT"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.refresh")).setName("refreshButton").setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.return")).setName("returnButton").setHide("y"))
                ;
                break;
            }
            case "scan_lpn": {
                vo.addShowButtonComponent("select_bill");
                // The detail table needs a document to list, so its button is revealed only when
                // sel_doc_code is non-empty.
                if (params.existsAndNotEmpty("sel_doc_code")) {
                    vo.addShowButtonComponent("SHOW_RCV_MTRL_DT");
                }
                break;
            }
            case "SHOW_RCV_MTRL_DT": {
                vo.addShowButtonComponent("refreshButton","returnButton");
                break;
            }
        }
    }

    /**
     * 防止空字符进行转换时出现为 null
     */
    private String getStringOrDefaultBlank(final DataRow dataRow, final String columnCode) {
        // Used for pl_code, so a missing code shows as blank text on the result screen.
        return DataRowUtils.getStringOrDef(dataRow, columnCode, "");
    }

    /**
     * Passes the pallet barcode lookup straight to the receiving service and returns its row
     * unchanged.
     */
    public DataRow scanLpnFindMnCode(final DataRow params) {
        return wmsRcvByLpnService.scanLpnFindMnCode(params);
    }
}
