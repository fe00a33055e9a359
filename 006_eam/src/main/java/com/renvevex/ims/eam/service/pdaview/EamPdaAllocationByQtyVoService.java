/*
 * Drives a multi-step handheld (PDA) screen flow for posting quantities against an allocation
 * bill. Each request names the step the device just submitted. getPdaHtmlVoByStepQty runs that
 * step's checks or save through EamAllocationByQtyService, then a private builder assembles the
 * following screen as a PdaHtmlVo of forms, tables, info panels and buttons, which
 * PdaUtils.convertToStepVueJsonObj writes into result. The path goes from bill selection, to the
 * bill's detail table, to an optional storage-location scan or an SMD code scan, to picking a
 * stock row, and then to quantity entry and save. Data moves between steps in params under keys
 * such as mn_md_dt_table, spare_nid_stock_table, storeloc_code and qty.
 */
package com.renvevex.ims.eam.service.pdaview;

import com.renvevex.ims.common.service.eam.billmanage.EamAllocationByQtyService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.ButtonComponent;
import com.renvevex.ims.fa.core.pda.component.CacheComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.IntComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

public class EamPdaAllocationByQtyVoService extends BaseService
{
    /**
     * Turns the stored smd_type code into its display name for the info panels on the quantity,
     * location and end screens.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Supplies the validations, the bill detail-line query (called by both the quantity screen and
     * the cache update) and the insert.
     */
    @Autowired
    private EamAllocationByQtyService eamAllocationByQtyService;

    /**
     * Entry point for every screen request. It reads the step just submitted, performs that step's
     * server-side work, then fills result with the next screen and returns the same result object.
     * A step name that matches none of the seven cases leaves result exactly as it came in.
     */
    public DataRow getPdaHtmlVoByStepQty(DataRow params, DataRow result)
    {
        // A null step would make the string switch below throw NullPointerException, so every
        // request must carry a step.
        String currentStep = PdaUtils.getCurrentStep(params);
        // Each case label is the step being left, not the screen being built. For example,
        // "select_org_code" is submitted from the bill form and produces the detail table screen.
        switch (currentStep)
        {
            case "start":
                getPdaHtmlVoByStartStep(params, result);
                break;
            case "select_org_code":
                getPdaHtmlVoByStepDetailed(params, result);
                break;
            case "select_allocation_detail":
                getPdaHtmlVoByStepStoreLoc(params, result);
                break;
            case "scan_storeloc_code":
                // The location box is optional on its screen (setRequire "n"). When
                // existsAndIsEmpty reports storeloc_code blank, the user is sent to the SMD scan
                // screen with no check. Any other value is passed to checkStoreLocCode before the
                // stock table is built.
                boolean flag = params.existsAndIsEmpty("storeloc_code");
                if (!flag)
                {
                    eamAllocationByQtyService.checkStoreLocCode(params);
                    getPdaHtmlVoByStepNidStockDetail(params, result);
                } else {
                    getPdaHtmlVoByStepSmdCode(params, result);
                }
                break;
            case "scanning_smd":
                // The scanned SMD code is checked, then the same stock table screen as the
                // location path is shown. That builder tells the two paths apart only by whether
                // storeloc_code is blank.
                eamAllocationByQtyService.checkSmdCode(params);
                getPdaHtmlVoByStepNidStockDetail(params, result);
                break;
            case "select_spare_nid_stock_detail":
                // Runs before the quantity screen is built, with the same params. That screen
                // prefills its input from params' qty entry.
                eamAllocationByQtyService.getOutQtyBySmdDt(params);
                getPdaHtmlVoByStepInputQty(params,result);
                break;
            case "input_quantity":
                // checkBeforeSave is called before insertDb on the same params. The end screen is
                // built only after both return, and it reads history_row and is_warehousing_done
                // from those params.
                eamAllocationByQtyService.checkBeforeSave(params);
                eamAllocationByQtyService.insertDb(params);
                getPdaHtmlVoByStepEnd(params,result);
                break;
        }
        return result;
    }

    /**
     * Builds the stock-row pick screen: a table the device loads from getSpareNidStockList, with
     * Next and Last buttons. Next leads to input_quantity.
     */
    private void getPdaHtmlVoByStepNidStockDetail(DataRow dataRow, DataRow result)
    {
        TableComponent smdRecTableComponent = new TableComponentHandler().build();
        // The table name spare_nid_stock_table is the params key the quantity screen later reads,
        // taking its row 0 as the picked stock row.
        smdRecTableComponent.setBaseData("table", null, "spare_nid_stock_table");
        // 设置列模型:
        smdRecTableComponent.addColModel("smd_code", "n", null, null);
        smdRecTableComponent.addColModel("store_code", "n", null, null);
        smdRecTableComponent.addColModel("storeloc_code", "n", null, null);
        smdRecTableComponent.addColModel("spare_qty", "n", null, null);
        smdRecTableComponent.addColModel("smd_name", "n", null, null);
        smdRecTableComponent.setUrl("/eam/eamBillManage/getSpareNidStockList");
        //添加Html组件:
        PdaHtmlVo vo = new PdaHtmlVo();
        // The back target depends on how the user arrived. If storeloc_code is reported empty, the
        // SMD path was taken and Last returns to scanning_smd; otherwise Last returns to
        // scan_storeloc_code. Example: a blank location gives flag true and lastStep scanning_smd.
        boolean flag = dataRow.existsAndIsEmpty("storeloc_code");
        String lastStep = null;
        String nextStep = "input_quantity";
        String currentStep = "select_spare_nid_stock_detail";
        String returnStep = "select_allocation_detail";
        if (!flag)
        {
            lastStep = "scan_storeloc_code";
        }
        else
        {
            lastStep = "scanning_smd";
        }
        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        vo.addTableComponent(smdRecTableComponent);
        vo.addShowButtonComponent(new String[]{"nextButton", "lastButton"});

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, dataRow);
    }

    /**
     * Builds the quantity entry screen for the picked stock row: a required integer box that
     * submits on Enter, plus an info panel for the matching bill line and a hidden recommendation
     * panel. It also narrows params' mn_md_dt_table to that single line before params goes to
     * convertToStepVueJsonObj.
     */
    private void getPdaHtmlVoByStepInputQty(DataRow params, DataRow result)
    {
        //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>扫描组件<<<<<<<<<<<<<<<<<<<<<<<<<<<<
        FormComponent formComponent = new FormComponentHandler().build();
        formComponent.setBaseData("form", "", "scanForm");
        formComponent.setScanForm("y");
        //添加IntBox文本组件:
        InputComponent scanInput = new IntComponentHandler().build().
                //[label],[name]
                setBaseDataOverride("int",
                        messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.get("column.allot_qty")), "qty")
                .setDefaultValue(params.getObject("qty"))
                .setRequire("y")//设置必填
                .setFocus("y")
                .setTriggerOverride("enter")
                .setAfterToolBtnFnOverride("submitNextStep");

        scanInput.setKeyBoard("y");
        formComponent.addComponent(scanInput);

        //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>扫描成功提醒<<<<<<<<<<<<<<<<<<<<<<<<<<<<
        // spareNidStockTable取的是spare_nid_stock_table里的一行数据
        DataTable spareNidStockTable = params.getObject("spare_nid_stock_table", DataTable.class);
        // Only row 0 is used, so spare_nid_stock_table must hold at least one row, the one picked
        // on the stock screen.
        DataRow spareNidStockRow = spareNidStockTable.get(0);
        String smdCode = spareNidStockRow.getString("smd_code");
        // mnMdDtTable查询的是同一个eam_model_code可以对应的多行
        DataRow mnMdDtParams = eamAllocationByQtyService.getEamMnMdDtByQtyList(params);
        DataTable mnMdDtTable = mnMdDtParams.getObject("mn_md_dt_table", DataTable.class);
        // 用smd_code找到对应的那一条数据, 作为mnMdDtTable新的表
        DataRowImpl dtRow = mnMdDtTable.stream()
                .filter(row -> Objects.equals(row.getString("eam_model_code"), smdCode))
                .findFirst()
                .orElse(null);
        // 把这一条数据添加到新表中
        DataTable dataTable = new DataTable();
        dataTable.add(dtRow);
        // 把新表赋给params
        params.setObject("mn_md_dt_table", dataTable);
        // These figures feed the audit quantity line and the completed/uncompleted line. The last
        // two become the two format arguments of wms.msg.0032, for example 3 and 7.
        BigDecimal auditQty = dtRow.getNumeric("audit_qty");
        BigDecimal auditCmpQty = dtRow.getNumeric("audit_cmp_qty");
        BigDecimal auditUncmpQty = dtRow.getNumeric("audit_uncmp_qty");
        // org_code is added with addInfo and the other fields with appendScanInfo, all under the
        // panel name scanInfo. Keys such as eamMnCode and auditQty are the same ones
        // setUpdateCacheComponent sends for its scanInfo panel.
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "orgCode")
                .appendScanInfo(messageHelper.get("eam.msg.0204"), params.getString("eam_mn_code"), "eamMnCode")
                .appendScanInfo(messageHelper.get("column.eam_model_code"), dtRow.getString("eam_model_code"), "eamModelCode")
                .appendScanInfo(messageHelper.get("column.src_store_code"), dtRow.getString("src_store_code"), "srcStoreCode")
                .appendScanInfo(messageHelper.get("column.to_store_code"), dtRow.getString("to_store_code"), "toStoreCode")
                .appendScanInfo(messageHelper.get("column.audit_qty"), auditQty, "auditQty")//审核数量
                .appendScanInfo(messageHelper.get("eam.msg.0063"), messageHelper.getAsFormat("wms.msg.0032",
                        auditCmpQty, auditUncmpQty), "cmpQtyAndUnCmpQty") //已完成数量加未完成数量
                .appendScanInfo(messageHelper.get("column.eam_model_name"), dtRow.getString("eam_model_name"), "eamModelName")
                //SMD类型：
                .appendScanInfo(messageHelper.get("column.smd_type"), columnMapHelper.getColumnValueName("smd_type", dtRow.getString("smd_type")), "smdType")
                .appendScanInfo(messageHelper.get("column.storeloc_code"), params.getString("storeloc_code"), "storelocCode");
        //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>扫描操作后推荐提醒<<<<<<<<<<<<<<<<<<<<<<<<<<<<
        InfoComponent scanRecInfoComponent = new InfosComponentHandler().build();
        scanRecInfoComponent.setBaseData(messageHelper.get("common.ui.pda.recommendinfo"), "recInfo");
        // The recommendation panel is created empty and hidden on this screen. After a save, the
        // end screen's setUpdateCacheComponent sends a recInfo panel with content.
        scanRecInfoComponent.setHide("y");

        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "";
        // A non-empty storeloc_code means the location path was used, so Last returns to the
        // location scan. Otherwise Last returns to the SMD scan.
        if (params.existsAndNotEmpty("storeloc_code"))
        {
            lastStep = "scan_storeloc_code";
        }
        else
        {
            lastStep = "scanning_smd";
        }
        String currentStep = "input_quantity";
        // After a save, the flow normally loops back to location scanning for the next line.
        // getPdaHtmlVoByStepEnd switches to bill selection instead when the bill is finished.
        String nextStep = "scan_storeloc_code";
        String returnStep = "select_allocation_detail";

        //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>步骤切换<<<<<<<<<<<<<<<<<<<<<<<<<<<<
        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>设置组件<<<<<<<<<<<<<<<<<<<<<<<<<<<<
        vo.setFormComponent(formComponent);
        //只是显示:
        vo.addInfoComponent(scanInfoComponent);
        vo.addInfoComponent(scanRecInfoComponent);
        //控制显示的按钮:[可选：nextButton,skipButton,returnButton,submitButton,refreshButton]
        vo.addShowButtonComponent(new String[]{"lastButton", "returnButton"});
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    //扫描smd编号
    private void getPdaHtmlVoByStepSmdCode(DataRow params, DataRow result)
    {
        //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>扫描组件<<<<<<<<<<<<<<<<<<<<<<<<<<<<
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("smdCodeForm");
        // Shown when the location box was left blank: a single SMD code box that submits on Enter,
        // which sends the step scanning_smd to getPdaHtmlVoByStepQty.
        formComponent.setScanForm("y");
        //添加1个文本组件:
        formComponent.addComponent(new TextBoxComponentHandler().build()
                .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.smd_code")))
                .setName("smd_code")//[name]
                .setFocus("y")
                .setTriggerOverride("enter")
                .setAfterToolBtnFnOverride("submitNextStep")
        );
        // Echoes storeloc_code from params under the same storelocCode key the quantity screen
        // uses. On this path the value is blank.
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .appendScanInfo(messageHelper.get("column.storeloc_code"), params.getString("storeloc_code"), "storelocCode");
        PdaHtmlVo vo = new PdaHtmlVo();

        // Last returns to the location scan screen, whose blank submission led here.
        String lastStep = "scan_storeloc_code";
        String currentStep = "scanning_smd";
        String nextStep = "select_spare_nid_stock_detail";
        String returnStep = "select_allocation_detail";

        //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>步骤切换<<<<<<<<<<<<<<<<<<<<<<<<<<<<
        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>设置组件<<<<<<<<<<<<<<<<<<<<<<<<<<<<
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        //控制显示的按钮:[可选：nextButton,skipButton,returnButton,submitButton,refreshButton]
        vo.addShowButtonComponent(new String[]{"lastButton", "returnButton"});
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the screen shown after a save. It shows a panel of what was just saved, then chooses
     * one of two routes from is_warehousing_done: restart at bill selection, or continue the same
     * bill at location scanning.
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result)
    {
        PdaHtmlVo vo = new PdaHtmlVo();
        //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>上一次操作信息<<<<<<<<<<<<<<<<<<<<<<<<<<<<
        DataRow historyRow = params.getObject("history_row", DataRow.class);
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("column.allot_code"), params.getString("eam_mn_code"))
                .addInfo(messageHelper.get("column.smd_code"), historyRow.getString("eam_model_code"))
                .addInfo(messageHelper.get("column.src_store_code"), historyRow.getString("src_store_code"))
                .addInfo(messageHelper.get("column.to_store_code"), historyRow.getString("to_store_code"))
                .addInfo(messageHelper.get("column.storeloc_code"), params.getString("storeloc_code"))
                .addInfo(messageHelper.get("column.allot_qty"), params.getString("qty"));//扫描的值
        //只是显示:
        vo.addInfoComponent(historyInfoComponent);
        String lastStep = "input_quantity";
        String currentStep = "";
        String nextStep = "";
        String returnStep = "";
        //获取是否完成了出库步骤
        boolean flag = "y".equals(params.getString("is_warehousing_done"));
        if (flag)
        {
            // setClears on the dialog lists only eam_mn_code, so the bill selector is emptied when
            // skipping back while the organisation and source store values are not listed.
            List<String> clearsList = new ArrayList<>();
            clearsList.add("eam_mn_code");
            currentStep = "select_org_code";
            nextStep = "select_allocation_detail";
            //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>步骤切换<<<<<<<<<<<<<<<<<<<<<<<<<<<<
            vo.addStep(lastStep, currentStep, nextStep, null);
            //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>动作执行提醒<<<<<<<<<<<<<<<<<<<<<<<<<<<<
            vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
                    .setMessage(messageHelper.getAsFormat("eam.msg.0248", params.getString("eam_mn_code"), messageHelper.getAsFormat("eam.msg.0240")))
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep("select_org_code")
                    .setClears(clearsList)
                    .setCloseTime(2000)
            );
        }
        else
        {
            // Continuing route: location scanning again for the same bill. Its next and return
            // steps match those of getPdaHtmlVoByStepStoreLoc.
            currentStep = "scan_storeloc_code";
            nextStep = "select_spare_nid_stock_detail";
            returnStep = "select_allocation_detail";
            //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>步骤切换<<<<<<<<<<<<<<<<<<<<<<<<<<<<
            vo.addStep(lastStep, currentStep, nextStep, returnStep);
            //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>动作执行提醒<<<<<<<<<<<<<<<<<<<<<<<<<<<<
            vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
                    .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep("scan_storeloc_code")
                    .setCloseTime(2000)
            );
            // Only the continuing route refreshes the info panels, recommendation, table and
            // selected row. The finished route sends no cache update.
            setUpdateCacheComponent(params, vo);
        }


        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Refreshes the device's view after a save. It looks up the saved bill line again by seq,
     * merges the fresh values into the row params holds, then sends append-style scanInfo and
     * recInfo panels and a CacheComponent. That component asks the device to update infos and
     * table and to select the merged row.
     */
    private void setUpdateCacheComponent(DataRow params, PdaHtmlVo vo)
    {
        //根据smd_code选择得到的mn_md_dt_table数据
        DataTable smdCodeMdDtTable = params.getObject("mn_md_dt_table", DataTable.class);
        // Row 0 is expected to be the single line the quantity screen left in mn_md_dt_table.
        DataRow dtTable = smdCodeMdDtTable.get(0);
        // 得到selectTable表中的seq
        long seq = dtTable.getLong("seq");

        // mnMdDtResParams里是同一个eam_model_code可以对应的多行
        DataRow eamMnMdDtResParams = eamAllocationByQtyService.getEamMnMdDtByQtyList(params);
        DataTable mnMdDtResTable = eamMnMdDtResParams.getObject("mn_md_dt_table", DataTable.class);
        // 用seq找到与之对应的那一条数据，返回一个DataRow
        DataRow rowList = mnMdDtResTable.stream()
                .filter(row -> row.getLong("seq") == seq)
                .findFirst()
                .orElse(null);
        // 用rowList的数据更新smdCodeMdDtTable中对应seq的那一条
        if (rowList != null) {
            // addAll merges the fresh fields into dtTable. Every display line below and
            // setSelectRow read from that row, so they show the quantities the service returns
            // after the insert.
            dtTable.addAll(rowList);
        }

        //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>更新界面信息<<<<<<<<<<<<<<<<<<<<<<<<<<<<
        vo.addInfoComponent(new AppendInfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "orgCode")
                .addInfo(messageHelper.get("eam.msg.0204"), params.getString("eam_mn_code"), "eamMnCode")
                .addInfo(messageHelper.get("column.eam_model_code"), dtTable.getString("eam_model_code"), "eamModelCode")
                .addInfo(messageHelper.get("column.src_store_code"), dtTable.getString("src_store_code"), "srcStoreCode")
                .addInfo(messageHelper.get("column.to_store_code"), dtTable.getString("to_store_code"), "toStoreCode")
                .addInfo(messageHelper.get("column.audit_qty"), dtTable.getNumeric("audit_qty"), "auditQty")//审核数量
                .addInfo(messageHelper.get("eam.msg.0063"), messageHelper.getAsFormat("wms.msg.0032",
                        dtTable.getNumeric("audit_cmp_qty"),
                        dtTable.getNumeric("audit_uncmp_qty")), "cmpQtyAndUnCmpQty") //已完成数量加未完成数量
                .addInfo(messageHelper.get("column.eam_model_name"), dtTable.getString("eam_model_name"), "eamModelName")
                //SMD类型：
                .addInfo(messageHelper.get("column.smd_type"), columnMapHelper.getColumnValueName("smd_type", dtTable.getString("smd_type")), "smdType")
        );
        // 更新推荐信息
        InfoComponent scanRecInfoComponent = new AppendInfosComponentHandler().build();
        scanRecInfoComponent.setBaseData(messageHelper.get("common.ui.pda.recommendinfo"), "recInfo");
        //没有推荐信息
        if (dtTable.getString("recommend_info_bool").equals("n"))
        {
            scanRecInfoComponent.addInfo("", messageHelper.get("wms.msg.0462"), "recommendInfo");
            scanRecInfoComponent.addInfo(null, null, "recommendQty");
        }
        else
        {
            scanRecInfoComponent.addInfo(messageHelper.get("eam.msg.0154"), dtTable.getString("recommend_info"), "recommendInfo");
            scanRecInfoComponent.addInfo(messageHelper.get("column.qty"), dtTable.getString("recommend_qty"), "recommendQty");
        }
        vo.addInfoComponent(scanRecInfoComponent);

        //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>操作缓存<<<<<<<<<<<<<<<<<<<<<<<<<<<<
        CacheComponent cacheComponent = new CacheComponent();
        cacheComponent.setUpdateInfos("y");//更新信息
        cacheComponent.setUpdateTable("y");//更新表格
        // The selected row sent back is the merged dtTable, so the device's selection carries the
        // refreshed figures.
        cacheComponent.setSelectRow(dtTable);//更新选择的数据行
        vo.setCacheComponent(cacheComponent);
    }

    /**
     * Builds the location scan screen for the detail line picked from the table. It shows an
     * optional location box that submits on Enter, the line's info panel and a visible
     * recommendation panel, with Return and Skip buttons.
     */
    private void getPdaHtmlVoByStepStoreLoc(DataRow params, DataRow result)
    {
        //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>扫描组件<<<<<<<<<<<<<<<<<<<<<<<<<<<<
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("storelocCodeForm");
        formComponent.setScanForm("y");
        //添加1个文本组件:
        formComponent.addComponent(new TextBoxComponentHandler().build()
                .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.storeloc_code")))
                .setName("storeloc_code")//[name]
                .setFocus("y")
                .setTriggerOverride("enter")
                .setAfterToolBtnFnOverride("submitNextStep").setRequire("n")
        );

        //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>扫描成功提醒<<<<<<<<<<<<<<<<<<<<<<<<<<<<
        //selectTable表中的数据
        DataTable mnMdDtTable = params.getObject("mn_md_dt_table", DataTable.class);
        // Row 0 of mn_md_dt_table is read as the chosen line, so the table must not be empty when
        // this step runs.
        DataRow dtTable = mnMdDtTable.get(0);
        BigDecimal auditQty = dtTable.getNumeric("audit_qty");
        BigDecimal auditCmpQty = dtTable.getNumeric("audit_cmp_qty");
        BigDecimal auditUncmpQty = dtTable.getNumeric("audit_uncmp_qty");
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "orgCode")
                .addInfo(messageHelper.get("eam.msg.0204"), params.getString("eam_mn_code"), "eamMnCode")
                .addInfo(messageHelper.get("column.eam_model_code"), dtTable.getString("eam_model_code"), "eamModelCode")
                .addInfo(messageHelper.get("column.src_store_code"), dtTable.getString("src_store_code"), "srcStoreCode")
                .addInfo(messageHelper.get("column.to_store_code"), dtTable.getString("to_store_code"), "toStoreCode")
                .addInfo(messageHelper.get("column.audit_qty"), auditQty, "auditQty")
                .addInfo(messageHelper.get("eam.msg.0063"), messageHelper.getAsFormat("wms.msg.0032",
                        auditCmpQty, auditUncmpQty), "cmpQtyAndUnCmpQty") //已完成数量加未完成数量
                .addInfo(messageHelper.get("column.eam_model_name"), dtTable.getString("eam_model_name"), "eamModelName")
                .addInfo(messageHelper.get("column.smd_type"), columnMapHelper.getColumnValueName("smd_type", dtTable.getString("smd_type")), "smdType");
        //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>扫描操作后推荐提醒<<<<<<<<<<<<<<<<<<<<<<<<<<<<
        InfoComponent scanRecInfoComponent = new InfosComponentHandler().build();
        scanRecInfoComponent.setBaseData(messageHelper.get("common.ui.pda.recommendinfo"), "recInfo");
        // "n" shows only the no-recommendation message, with no recommendQty entry. Any other
        // value shows recommend_info and recommend_qty.
        if (dtTable.getString("recommend_info_bool").equals("n"))
        {
            scanRecInfoComponent.addInfo("", messageHelper.get("wms.msg.0462"), "recommendInfo");
        }
        else
        {
            scanRecInfoComponent.addInfo(messageHelper.get("eam.msg.0154"), dtTable.getString("recommend_info"), "recommendInfo");
            scanRecInfoComponent.addInfo(messageHelper.get("column.qty"), dtTable.getString("recommend_qty"), "recommendQty");
        }

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_storeloc_code";
        String returnStep = "select_allocation_detail";
        String nextStep = "select_spare_nid_stock_detail";
        //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>步骤切换<<<<<<<<<<<<<<<<<<<<<<<<<<<<
        vo.addStep(returnStep, currentStep, nextStep, returnStep);
        //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>设置组件<<<<<<<<<<<<<<<<<<<<<<<<<<<<
        vo.setFormComponent(formComponent);
        //只是显示:
        vo.addInfoComponent(scanInfoComponent);
        vo.addInfoComponent(scanRecInfoComponent);
        //控制显示的按钮:[可选：nextButton,skipButton,returnButton,submitButton,refreshButton]
        vo.addShowButtonComponent(new String[]{"returnButton", "skipButton"});
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the bill detail table screen. The device loads mn_md_dt_table rows from
     * getEamMnMdDtByQtyList, with columns for organisation, model, source and target stores, and
     * the audit, completed and uncompleted quantities.
     */
    private void getPdaHtmlVoByStepDetailed(DataRow params, DataRow result)
    {
        TableComponent smdRecTableComponent = new TableComponentHandler().build();
        smdRecTableComponent.setBaseData("table", null, "mn_md_dt_table");
        // 设置列模型:
        smdRecTableComponent.addColModel("org_code", "y", null, null);
        smdRecTableComponent.addColModel("eam_model_code", "n", null, null);
        smdRecTableComponent.addColModel("eam_model_name", "n", null, null);
        smdRecTableComponent.addColModel("src_store_code", "n", null, null);
        smdRecTableComponent.addColModel("src_store_name", "n", null, null);
        smdRecTableComponent.addColModel("to_store_code", "n", null, null);
        smdRecTableComponent.addColModel("to_store_name", "n", null, null);
        smdRecTableComponent.addColModel("audit_qty", "n", null, null);
        smdRecTableComponent.addColModel("audit_cmp_qty", "n", null, null);
        smdRecTableComponent.addColModel("audit_uncmp_qty", "n", null, null);
        // Configures the empty-table case with setNullTableNotToNext "y" and a message from
        // eam.msg.0377 formatted with the chosen eam_mn_code.
        smdRecTableComponent.setNullTableNotToNext("y");
        smdRecTableComponent.setNullDataMessage(messageHelper.getAsFormat("eam.msg.0377", params.getString("eam_mn_code")));
        smdRecTableComponent.setUrl("/eam/eamBillManage/getEamMnMdDtByQtyList");
        //添加Html组件:
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_allocation_detail";
        String nextStep = "scan_storeloc_code";
        // Last and Return both lead back to the bill selection form.
        String lastStep = "select_org_code";
        String returnStep = "select_org_code";
        //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>步骤切换<<<<<<<<<<<<<<<<<<<<<<<<<<<<
        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>设置组件<<<<<<<<<<<<<<<<<<<<<<<<<<<<
        vo.addTableComponent(smdRecTableComponent);
        //控制显示的按钮:[可选：nextButton,skipButton,returnButton,submitButton,refreshButton]
        vo.addShowButtonComponent(new String[]{"nextButton", "refreshButton", "selectBillButton"});
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the bill selection form with organisation, source store and bill selectors. It also
     * defines the buttons the later screens list by name in addShowButtonComponent, with every one
     * except Next created hidden.
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result)
    {
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("selectBillForm");
        //添加3个选择器组件
        formComponent
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))//设置默认值
                        .setSelectorCode("ims_org")//开启过滤条件框
                )
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.src_store_code"))
                        .setName("src_store_code")
                        .setSelectorCode("bs_store")//开启过滤条件框
                )
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.eam_mn_code"))
                        .setName("eam_mn_code")
                        .setSelectorCode("eam_mn_hd_eam_mn_code")//开启过滤条件框
                );
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_org_code";
        String nextStep = "select_smd_dt_detail";
        String returnStep = "select_org_code";
        //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>步骤切换<<<<<<<<<<<<<<<<<<<<<<<<<<<<
        vo.addStep(currentStep, currentStep, nextStep, returnStep);
        //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>设置组件<<<<<<<<<<<<<<<<<<<<<<<<<<<<
        vo.setFormComponent(formComponent);
        //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>通用源码关联按钮<<<<<<<<<<<<<<<<<<<<<<<<<<<<
        vo.addButtonComponent(new ButtonComponentHandler()
                .build()
                .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                .setName("nextButton")
                .setHide("n")//一开始，下一步按钮像普通按钮不隐藏:
        ).addButtonComponent(new ButtonComponentHandler()
                .build()
                .setLabel(messageHelper.get("common.ui.pda.selectbill"))
                .setName("selectBillButton")
                .setHide("y")
                .setTrigger("click")//此处自定义了词条"common.ui.pda.selectbill"对应的后台方法trigger为"click"
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep("select_org_code")
        ).addButtonComponent(new ButtonComponentHandler()
                .build()
                .setLabel(messageHelper.get("common.ui.pda.refresh"))
                .setName("refreshButton")
                .setHide("y")
        ).addButtonComponent(
                new ButtonComponent("button")
                        .setLabel(messageHelper.get("common.ui.pda.return"))
                        .setName("returnButton")
                        .setHide("y")
        ).addButtonComponent(new ButtonComponentHandler()
                .build()
                .setLabel(messageHelper.get("common.ui.pda.skip"))
                .setName("skipButton")
                .setHide("y")
        ).addButtonComponent(new ButtonComponentHandler()
                .build()
                .setLabel(messageHelper.get("common.ui.pda.laststep"))
                .setName("lastButton")
                .setHide("y")
        ).addButtonComponent(new ButtonComponentHandler()
                .build()
                .setLabel(messageHelper.get("common.ui.pda.skip"))
                .setName("skipButton")
                .setHide("y")
        );
        // The form values org_code, src_store_code and eam_mn_code submitted from here are read
        // from params by later builders, such as eam_mn_code in the detail table's empty message.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }
}
