/*
 * Runs a step-by-step handheld-terminal (PDA) screen flow for changing the FIFO date of stock by
 * material. saveByMtrl reads the submitted step, has WmsChangeFifoByMtrlService validate or save
 * that step's values, and then builds the next screen into result. The screens follow this path:
 * organisation and store, then an optional storage location, then the material when no location
 * was given, then a stock table whose confirm saves the change, then a result summary.
 * getByMtrlLpnStockDt supplies the stock table rows and keeps only rows whose materials pass the
 * permission check. All state travels in the params DataRow sent back with each submit.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.stockmanageattr.WmsChangeFifoByMtrlService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 按物料更改先进先出-PDA服务
 */
public class WmsPdaChangeFifoByMtrlVoService  extends BaseService {
    /**
     * Holds every business rule used here: the per-step checks, the save, the stock lookup and the
     * permission filter. This class only builds the screens.
     */
    @Autowired
    private WmsChangeFifoByMtrlService wmsChangeFifoByMtrlService;
    /**
     * Used only to render fifo_date on the end summary screen.
     */
    @Autowired
    private FormatHelper formatHelper;
    /**
     * 执行按物料更改先进先出
     *
     * @param params 参数
     * @param result 返回对象
     * @return javaResult
     */
    public DataRow saveByMtrl(final DataRow params,final DataRow result) {
        // The step name comes from the screen that was just submitted. It is the current step that
        // each builder passed to PdaUtils.convertToStepVueJsonObj.
        String currentStep = PdaUtils.getCurrentStep(params);
        // Every submit forces the material-permission flag on before dispatch, so the service
        // checks below always run with it set. getByMtrlLpnStockDt forces the same flag before
        // loading the stock table.
        params.setString("is_check_user_mtrl_power", "y"); // 强制校验按物料权限

        //---执行按物料更改先进先出
        switch (currentStep){
            // No check runs here, because nothing has been entered yet. The organisation and store
            // selection screen is built.
            case "start"://开始
                getPdaHtmlVoByStartStep(params,result);
                break;

            // The chosen organisation and store are checked before the location screen is shown.
            case "select_store_code"://选择步骤-分仓
                wmsChangeFifoByMtrlService.checkStepSotreCode(params);
                getPdaHtmlVoByStepInStorelocCode(params,result);
                break;

            case "in_storeloc_code"://输入步骤-库存地点
                wmsChangeFifoByMtrlService.checkStepStorelocCode(params);
                // The location field is optional. For example, "A01" goes straight to the stock
                // table, filtered by location, while a blank value routes to material entry so the
                // query is still narrowed by something.
                if(params.existsAndNotEmpty( "storeloc_code")){
                    getPdaHtmlVoByStepStockTable(params,result);
                }else {
                    getPdaHtmlVoByStepInMtrlCode(params,result);
                }
                break;

            case "in_mtrl_code":// 输入步骤-物料
                wmsChangeFifoByMtrlService.checkStepMtrlCode(params);
                getPdaHtmlVoByStepStockTable(params,result);
                break;

            // The selected stock row is checked before the save. The end screen is built only
            // after both calls return.
            case "select_lpn_sotck":// 输入步骤-修改
                wmsChangeFifoByMtrlService.checkStockMtrl(params);
                wmsChangeFifoByMtrlService.saveChangeFifoByMtrlStepEnd(params);
                getPdaHtmlVoByStepEnd(params,result);
                break;
            // An unknown step adds nothing, and the caller gets back the same result object it
            // passed in.
            default:
                break;
        }
        return result;
    }

    /**
     * Loads the rows for the stock table; its name matches the last segment of the URL set on that
     * table. The permission flag is forced here too, because this call comes separately from
     * saveByMtrl.
     */
    public DataRow getByMtrlLpnStockDt(DataRow params) {
        params.setString("is_check_user_mtrl_power", "y"); // 强制校验按物料权限
        DataTable dataTable = wmsChangeFifoByMtrlService.getLpnStockTable(params);
        // When the table is empty or the service reports the permission check as off, the rows are
        // returned unfiltered.
        if(dataTable.isNotEmpty() && wmsChangeFifoByMtrlService.isCheckUserMtrlPower(params)) {
            // Collects distinct material codes, so a material held on several LPN rows is sent for
            // authorisation only once.
            Set<String> mtrlCodes = dataTable.stream().map(o -> o.getString("mtrl_code")).collect(Collectors.toSet());
            // 校验权限
            DataRow authParam = DataRowImpl.create();
            authParam.setObject("aorg_code", params.getString("org_code") );
            authParam.setObject("amtrl_codes", new ArrayList<>(mtrlCodes));
            // Scopes the authorisation the same way the query was narrowed: by location when one
            // was entered, otherwise by the single material typed in.
            if (params.existsAndNotEmpty("storeloc_code")) {
                authParam.setObject("storeloc_code", params.getString("storeloc_code"));
            }else {
                authParam.setObject("mtrl_code", params.getString("mtrl_code"));
            }
            List<DataRowImpl> okAuthMtrlList = wmsChangeFifoByMtrlService.okAuthMtrlTable(authParam,dataTable);
            // 覆盖原始物料列表
            dataTable.clear();
            dataTable.addRows(okAuthMtrlList);
        }
        DataRow result = DataRowImpl.create();
        result.setObject("wms_stock_mtrl_dt_table",dataTable);
        return result;
    }

    /**
     * 设置第二步PdaHtmlVo
     * @param params 参数对象
     * @param result 返回对象
     */
    private void getPdaHtmlVoByStepInStorelocCode(DataRow params, DataRow result){

        // Builds the location entry screen. Pressing enter submits it, so scanning a code moves on
        // at once.
        PdaHtmlVo vo = new  PdaHtmlVo();
        // 输入框录入库存地点
        InputComponent inputComponent = new TextBoxComponentHandler()
                .build()
                .setFocus( "y" )
                .setTriggerOverride( "enter" )
                .setAfterToolBtnFnOverride( "submitNextStep" );
        inputComponent.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",new  Object[]{messageHelper.get("column.storeloc_code")}) )
                .setName( "storeloc_code" );
        // Not required, because a blank submit is how the operator chooses to search by material
        // instead (see saveByMtrl).
        inputComponent.setRequire("n");
        FormComponent formComponent = new FormComponentHandler()
                .build()
                .setName( "storelocForm" )
                .setScanForm( "y" )
                .addComponent(inputComponent);


        //  显示组织与仓库信息
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler()
                .build()
                .setLabel( "")
                .setName( "scanInfo" )
                .addInfo(messageHelper.get("column.org_code"),params.getString("org_code"),"org_code" );
        // Echoes the store code and name from params, so the operator can see which store the
        // following steps apply to.
        scanInfoComponent.addInfo( messageHelper.get("column.store_code"),params.getString("store_code"),"store_code" );
        scanInfoComponent.addInfo( messageHelper.get("column.store_name"),params.getString("store_name"),"store_name" );
        // 设置步骤
        vo.addStep("select_store_code","in_storeloc_code","in_mtrl_code","select_store_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // For this step, only the store-selection button is listed to show.
        setButtonComponent(vo,params);
        // Writes the page into result under the same step name given as current in addStep. The
        // next submit therefore comes back to saveByMtrl as in_storeloc_code.
        PdaUtils.convertToStepVueJsonObj(result,vo,"in_storeloc_code",params);
    }

    /**
     * 设置物料步骤-In_mtrl_code
     * @param params 参数对象
     * @param result 返回对象
     */
    private void getPdaHtmlVoByStepInMtrlCode(DataRow params, DataRow result){

        PdaHtmlVo vo = new  PdaHtmlVo();
        // 输入框录入物料
        InputComponent inputComponent = new TextBoxComponentHandler()
                .build()
                .setFocus( "y" )
                .setTriggerOverride( "enter" )
                .setAfterToolBtnFnOverride( "submitNextStep" );
        inputComponent.setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput",new  Object[]{messageHelper.get("column.mtrl_code")}) )
                .setName( "mtrl_code" );
        // Required here, because this screen appears only when the location was left blank.
        // Without a material, the stock query would have nothing to narrow it.
        inputComponent.setRequire("y");
        FormComponent formComponent = new FormComponentHandler()
                .build()
                .setName( "mtrlForm" )
                .setScanForm( "y" )
                .addComponent(inputComponent);
        // 设置步骤
        vo.addStep("in_storeloc_code","in_mtrl_code","select_lpn_sotck","select_store_code");
        vo.setFormComponent(formComponent);
        setButtonComponent(vo,params);
        PdaUtils.convertToStepVueJsonObj(result,vo,"in_mtrl_code",params);
    }

    /**
     * 设置第三步PdaHtmlVo
     * @param params 参数对象
     * @param result 返回对象
     */
    private void getPdaHtmlVoByStepStockTable(DataRow params, DataRow result){

        // Only the columns are defined here. Rows are fetched from the URL below, so what this
        // table lists depends on getByMtrlLpnStockDt's filter.
        TableComponent roMtrlDtTable = new TableComponentHandler()
                .build()
                .setName("wms_stock_mtrl_dt_table")
                .setLabel(messageHelper.get("wms.msg.0506"))
                .addColModel("mtrl_code","n",null,null)
                .addColModel("lotno","n",null,null)
                .addColModel("sku_code", "n",null,null)
                .addColModel("store_code", "n",null,null)
                .addColModel("storeloc_code", "n", null, null)
                .addColModel("lpn_qty", "n", null, null)
                .addColModel("fifo_date", "n",   null, null)
                .addColModel("mtrl_name", "n",null,null)
                .addColModel("mtrl_desc", "n",null,null)
                .addColModel("lpn_id","y",null,null)
                .addColModel("qlty_stat", "y",  null, null)
                .setUrl("wms/wmsStockManageAttr/pdaChangeFifo/getByMtrlLpnStockDt");

        PdaHtmlVo vo = new  PdaHtmlVo();
        // The back step depends on the path taken. An entered location such as "A01" makes Back
        // return to in_storeloc_code, while a blank one returns to in_mtrl_code.
        String currentStep = "select_lpn_sotck";
        String lastStep = "in_mtrl_code";
        if ( params.existsAndNotEmpty("storeloc_code")) {
            lastStep = "in_storeloc_code";
        }
        vo.addStep(lastStep,currentStep,"select_store_code","select_store_code");
        vo.addTableComponent(roMtrlDtTable);
        setButtonComponent(vo,params);
        PdaUtils.convertToStepVueJsonObj(result,vo,currentStep,params);
    }


    /**
     * 设置第四步PdaHtmlVo
     * @param params 参数对象
     * @param result 返回对象
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result){

        // Every value shown comes from params submitted with the final step, so the summary
        // repeats the row the operator confirmed. mtrl_desc goes through getStringOrBlank, and
        // fifo_date is formatted as a date-time.
        InfoComponent historyInfoComponent = new InfosComponentHandler()
                .build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName( "historyInfo" )
                .addInfo( messageHelper.get("column.org_code"),params.getString("org_code") )
                .addInfo( messageHelper.get("column.store_code"),params.getString("store_code") )
                .addInfo( messageHelper.get("column.store_name"),params.getString("store_name") )
                .addInfo(messageHelper.get("column.storeloc_code"),params.getString("storeloc_code"))
                .addInfo(messageHelper.get("column.lotno"),params.getString("lotno"))
                .addInfo(messageHelper.get("column.fifo_date"), formatHelper.formatDateTime(params.getDate("fifo_date")) )
                .addInfo(  messageHelper.get("column.mtrl_code"),params.getString("mtrl_code"))
                .addInfo(  messageHelper.get("column.mtrl_name"),params.getString("mtrl_name"))
                .addInfo(  messageHelper.get("column.mtrl_desc"),PdaUtils.getStringOrBlank(params, "mtrl_desc"));
        PdaHtmlVo vo = new  PdaHtmlVo();
        String currentStep = "select_lpn_sotck";
        // setButtonComponent is not called for this screen; leaving it is handled by the dialog
        // below.
        vo.addStep("select_org_code",currentStep,currentStep,"select_store_code");
        vo.addInfoComponent(historyInfoComponent);
        // 设置dialog效果
        vo.setDialogComponent( new ScanTipComponentHandler()
                .build()
                .setTag( "scanTip" )
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn( "skipToStep" )
                .setSkipToStep( "in_storeloc_code" )
                .addClearComponent( "storeloc_code")
                .addClearComponent( "mtrl_code")
                .setCloseTime( 2000 ) );
        PdaUtils.convertToStepVueJsonObj(result,vo,currentStep,params);
    }

    /**
     * 设置第一步PdaVo
     * @param params 参数对象
     * @param result 返回对象
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result){

        //动态生成Vue页面
        //----构建表单
        FormComponent formComponent = new FormComponentHandler()
                .build()
                .setLabel( "" )
                .setName( "selectOrgCodeForm" )
                .addComponent( new SelectorBoxComponentHandler()
                        .build()
                        .setLabel(messageHelper.get("column.org_code") )
                        .setName( "org_code" )
                        .setDefaultValue(authorityHelper.getDefOrgCode("select") )
                        .setSelectorCode( "ims_org" )
                        .setRequire( "y" )
                        .setValueType( "s" ) )
                .addComponent( new SelectorBoxComponentHandler()
                        .build()
                        .setLabel( messageHelper.get("column.store_code") )
                        .setName( "store_code" )
                        .setSelectorCode( "bs_store" ));

        // The form above defaults the organisation to authorityHelper's default organisation and
        // requires it. The store selector has no require flag set.
        PdaHtmlVo vo = new  PdaHtmlVo();
        String currentStep = "select_store_code";
        String nextStep = "in_storeloc_code";
        // The start screen is recorded as select_store_code, so its submit reaches the store check
        // in saveByMtrl, not the start case again.
        vo.addStep(currentStep,currentStep,nextStep,currentStep);
        vo.setFormComponent(formComponent);
        setButtonComponent(vo,params);
        PdaUtils.convertToStepVueJsonObj(result,vo,currentStep,params);
    }


    /**
     * 设置ButtonComponent
     * @param vo Vue页面对象
     */
    private void setButtonComponent(PdaHtmlVo vo, DataRow params){
        // Only the store-selection screen defines the six named buttons. Later screens just list
        // which of those names to show, so a renamed button here must also be renamed in the cases
        // below.
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep){
            // On this screen only nextButton is unhidden. The hidden okButton is the one that
            // later submits the stock table selection through submitNextStep.
            case "select_store_code":
                vo.addButtonComponent( new ButtonComponentHandler()
                        .build()
                        .setLabel( messageHelper.get("wms.msg.0701"))
                        .setName( "select_store_code" )
                        .setHide( "y" )
                        .setTrigger( "click" )
                        .setAfterToolBtnFn( "skipToStep" )
                        .setSkipToStep( "select_store_code" )
                )
                .addButtonComponent( new ButtonComponentHandler()
                        .build()
                        .setLabel( messageHelper.get("common.ui.pda.laststep") )
                        .setName("lastButton" )
                        .setHide( "y" )
                )
                .addButtonComponent( new ButtonComponentHandler()
                        .build()
                        .setLabel( messageHelper.get("common.ui.pda.nextstep") )
                        .setName( "nextButton" )
                        .setHide( "n" )
                )
                .addButtonComponent( new ButtonComponentHandler()
                        .build()
                        .setLabel( messageHelper.get("common.ui.pda.return") )
                        .setName( "returnButton" )
                        .setHide( "y" )
                )
                .addButtonComponent( new ButtonComponentHandler()
                        .build()
                        .setLabel( messageHelper.get("common.ui.pda.refresh") )
                        .setName( "refreshButton" )
                        .setHide( "y" )
                )
                .addButtonComponent( new ButtonComponentHandler()
                        .build()
                        .setLabel( messageHelper.get("common.ui.button.ok") )
                        .setName( "okButton" )
                        .setHide( "y" )
                        .setTrigger( "click" )
                        .setAfterToolBtnFn( "submitNextStep" )
                );
                break;
            case "in_storeloc_code":
                // From location entry, the only button listed is the one that jumps back to
                // choosing the store.
                vo.addShowButtonComponent( "select_store_code");
                break;
            case "in_mtrl_code":
                // Material entry also lists Back, whose target is the previous step recorded in
                // its addStep call.
                vo.addShowButtonComponent( "select_store_code","lastButton");
                break;
            case "select_lpn_sotck":
                // On the stock table, okButton submits the chosen row as select_lpn_sotck, which
                // is the step that performs the save.
                vo.addShowButtonComponent( "lastButton","okButton","select_store_code" );
                break;
            default:
                break;
        }
    }

}
