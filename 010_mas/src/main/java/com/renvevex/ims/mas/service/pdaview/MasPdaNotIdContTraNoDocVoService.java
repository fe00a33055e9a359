/*
 * Drives a multi-step handheld-terminal screen flow for transferring containers from a source
 * store to a target store without a document. notIdContTraNoDoc reads the current step from
 * params, runs that step's checks on masNotIdContTraNoDocService, then builds the next screen as a
 * PdaHtmlVo and writes it into result through PdaUtils.convertToStepVueJsonObj. The path goes from
 * start through store selection to code scanning, with an optional storage-location binding
 * detour, then stock selection and quantity input, and after saving it returns to scanning. The
 * builders read earlier fields back from params, so each request must carry the values entered on
 * earlier screens.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.common.service.mas.conttramanage.MasNotIdContTraNoDocService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CacheComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NumberComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Uses messageHelper and authorityHelper inherited from BaseService for every label and the
 * default organisation.
 */
public class MasPdaNotIdContTraNoDocVoService extends BaseService {

	/**
	 * Runs all validation and the final save; any of its checks may throw ClientConfirmException,
	 * which the dispatcher turns into a confirm response.
	 */
	@Autowired
	private MasNotIdContTraNoDocService masNotIdContTraNoDocService;
	/**
	 * Turns the integer cont_md_type into its display name for the info and history panels.
	 */
	@Autowired
	private ColumnMapHelper columnMapHelper;

	/**
	 * Returns result filled with the next screen, or the confirm response when a check raises
	 * ClientConfirmException; other exceptions propagate unchanged.
	 */
	public DataRow notIdContTraNoDoc(DataRow params, DataRow result) {
		// A null step would make the string switch throw NullPointerException, which is not caught
		// here.
		String currentStep = PdaUtils.getCurrentStep(params);
		try {
			switch (currentStep) {
			    // 开始
                case "start":
                    // No checks run at start; only the store selection form is built.
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                // 选择源仓店
                case "select_store_code":
                	// Validates the chosen stores before the scan screen is shown, so a bad store
                	// never reaches scanning.
                	masNotIdContTraNoDocService.checkStoreCode(params);
                	getPdaHtmlVoByStepScanCode(params,result);
                	break;
                // 绑定库位
                case "to_bind_storeloc":
                	// No validation is done on entering binding; it only shows the location scan
                	// form.
                	getPdaHtmlVoByStepBindToStoreloc(params,result);
                	break;
                // Both scan step names take the same path to the stock table.
                case "scan_code":
                case "scan_code_last":
                	// The scan check runs against store_code, which is always the source store at
                	// this point, whatever store_code held before.
                	params.setString("store_code", params.getString("src_store_code"));
                	masNotIdContTraNoDocService.checkStepScanCode(params);
                	getPdaHtmlVoToStepStockTable(params,result);
                	break;
                case "bind_to_storeloc":
                	masNotIdContTraNoDocService.checkToStoreloc(params);
                	// Sets have_last in params before the scan screen is rebuilt; nothing in this
                	// class reads it back.
                	params.setString("have_last", "y");
                	getPdaHtmlVoByStepScanCode(params, result);
                	break;
                case "select_stock_mtrl_table":
                	// The stock row check and the container model check both run before the
                	// quantity screen appears.
                	masNotIdContTraNoDocService.checkStockMtrl(params);
                	masNotIdContTraNoDocService.checkContMdCode(params);
                	getPdaHtmlVoByInputQty(params,result);
                	break;
                case "input_qty":
                	// Checks run first and saveData runs only if they pass; the end screen then
                	// reads cont_md_row and cont_tra_qty from params, which this class never sets
                	// itself.
                	masNotIdContTraNoDocService.checkBeforeSave(params);
                	masNotIdContTraNoDocService.checkTraQty(params);
                	masNotIdContTraNoDocService.saveData(params);
                	getPdaHtmlVoByStepEnd(params,result);
                	break;
                // An unknown step leaves result as passed in.
                default:
                    break;
            }
			return result;
		} catch (ClientConfirmException e) {
			// Converts the confirmation into a dialog response built from the same params and
			// result.
			return PdaUtils.convertToConfirmVoDefault(e, params, result);
		}
	}
	
	/**
     * 开始步骤
     * 
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // 表单构造
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName(PdaConstants.PDA_FORM)
                // 组织编码
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org"))
                // 源仓店编码
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.src_store_code"))
                        .setName("src_store_code").setSelectorCode("bs_store").setRequire("y"))
                // 源仓店名称
                .addComponent(new SpanComponentHandler().build().setLabel(messageHelper.get("column.src_store_name"))
                        .setName("src_store_name").setRequire("n"))
                // 目标仓店仓店编码
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.to_store_code"))
                        .setName("to_store_code").setSelectorCode("bs_store").setRequire("y"))
                // 目标仓店名称
                .addComponent(new SpanComponentHandler().build().setLabel(messageHelper.get("column.to_store_name"))
                        .setName("to_store_name").setRequire("n"));
        // The start screen offers organisation, source store and target store, with names shown as
        // read-only spans.
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();

        // 步骤组件构造
        String currentStep = "select_store_code";
        // Scanning is the step that follows store selection.
        String nextStep = "scan_code";
        // addStep must come before setButtonComponent, because that method reads the current step
        // back from this step model to pick buttons.
        pdaHtmlVo.addStep(currentStep, currentStep, nextStep, currentStep);

        // 表单组件
        pdaHtmlVo.setFormComponent(formComponent);

        // 按钮组件
        setButtonComponent(pdaHtmlVo, params);

        // 生成VueJson对象
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
    }
    
    /**
     * 设置按钮，默认为隐藏
     * 
     * @param pdaHtmlVo
     * @param params
     */
    private void setButtonComponent(PdaHtmlVo pdaHtmlVo, DataRow params) {
        // 当前步骤
        String currentStep = pdaHtmlVo.getStepModel().getCurrentStep();
        // Only the select_store_code case creates button components, six of them with only
        // nextButton visible. The other cases add none and only list names to reveal, which match
        // buttons defined in that first case.
        switch (currentStep) {
        case "select_store_code":
            // This hidden button jumps straight back to store selection. The later steps unhide it
            // so the user can restart the flow.
            pdaHtmlVo
                    .addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("mas.msg.0525"))
                            .setName("select_store_code").setHide("y").setTrigger("click")
                            .setAfterToolBtnFn("skipToStep").setSkipToStep("select_store_code"))
                    .addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
                    .addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("common.ui.pda.return")).setName("returnButton").setHide("y"))
                    .addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"))
                    .addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("common.ui.pda.skip")).setName("skipButton").setHide("y"))
                    .addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("common.ui.pda.refresh")).setName("refreshButton").setHide("y"));
            break;
        // Binding and both scan steps reveal only the back-to-store-selection button.
        case "bind_to_storeloc":
        	 pdaHtmlVo.addShowButtonComponent("select_store_code");
           break;
        case "scan_code_last":
        case "scan_code":
        	pdaHtmlVo.addShowButtonComponent("select_store_code");
            break;
        // Stock selection lets the user go back or forward.
        case "select_stock_mtrl_table":
            pdaHtmlVo.addShowButtonComponent("lastButton", "nextButton");
            break;
        // Quantity input allows going back a step or restarting at store selection, but no next
        // button.
        case "input_qty":
            pdaHtmlVo.addShowButtonComponent("lastButton", "select_store_code");
            break;
        // Any other step adds or reveals nothing.
        default:
            break;
        }
    }
    
    /**
     * 绑定库位
     */
    private void getPdaHtmlVoByStepBindToStoreloc(DataRow params, DataRow result) {
        // 表单构造
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        // Pressing enter in the location box submits to the next step, which the dispatcher
        // handles as bind_to_storeloc.
        InputComponent inputComponent = new TextBoxComponentHandler().build().setFocus("y").setTriggerOverride("enter")
                .setAfterToolBtnFnOverride("submitNextStep");
        inputComponent.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", 
        		new Object[] {messageHelper.get("mas.msg.0829")}))
                .setName("to_storeloc_code");
        inputComponent.setRequire("y");
        // After binding, the flow returns to scanning; the last argument names store selection.
        String lastStep = "scan_code";
        pdaHtmlVo.addStep("scan_code",
        		"bind_to_storeloc",
        		lastStep,
        		"select_store_code");
        FormComponent formComponent= new FormComponentHandler().build().setName("storelocBindForm")
                .setScanForm("y").addComponent(inputComponent);
        // The bind checkbox is added already checked (third argument "y"). If it is submitted as
        // "y", the later screens show the target location.
        formComponent.addComponent(new CheckBoxComponentHandler().build().setName("bind_storeloc").setLabel("")
                .setRequire("n").addParams("y", messageHelper.get("wms.msg.0510"), "y"));
        // 辅助组件信息
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
        // 组织编码
        scanInfoComponent.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code");
        // 源仓店编码
        scanInfoComponent.addInfo(messageHelper.get("column.src_store_code"), params.getString("src_store_code"), "src_store_code");
        // 源仓店名称
        scanInfoComponent.addInfo(messageHelper.get("column.src_store_name"), params.getString("src_store_name"), "src_store_name");
        // 目标仓店编码
        scanInfoComponent.addInfo(messageHelper.get("column.to_store_code"), params.getString("to_store_code"), "to_store_code");
        // 目标仓店名称
        scanInfoComponent.addInfo(messageHelper.get("column.to_store_name"), params.getString("to_store_name"), "to_store_name");
        // The info panel echoes organisation and both stores from params so the user keeps context
        // while scanning the location.
        pdaHtmlVo.addInfoComponent(scanInfoComponent);
        // 表单组件
        pdaHtmlVo.setFormComponent(formComponent);
        // The current step is bind_to_storeloc, so the back-to-store-selection button is revealed.
        setButtonComponent(pdaHtmlVo, params);
        // 生成VueJson对象
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, "bind_to_storeloc", params);
    }
    
    /**
     * 到库存选择
     */
    private void getPdaHtmlVoToStepStockTable(DataRow params, DataRow result) {
        // Picks the empty-table message by which value was scanned. For example, if
        // scan_code_storeloc_code is "A01", mas.msg.0872 is formatted with "A01"; otherwise
        // mas.msg.0874 is formatted with cont_md_code.
        String msg = "";
        if (params.existsAndNotEmpty("scan_code_storeloc_code")) {
            msg = messageHelper.getAsFormat("mas.msg.0872", new Object[] {params.getString("scan_code_storeloc_code")});
        } else {
            msg = messageHelper.getAsFormat("mas.msg.0874", new Object[] {params.getString("cont_md_code")});
        }
        // 库存信息
        TableComponent stockMtrlDtTable = new TableComponentHandler().build().setName("mas_cont_stock_table")
                .setLabel(messageHelper.get("wms.msg.0535"))
                .addColModel("cont_md_code", "n", null, null)
                .addColModel("cont_qty", "n", null, null, messageHelper.get("column.eam_stock_qty"))
                .addColModel("storeloc_code", "n", null, null)
                .addColModel("cont_md_name", "n", null, null)
                .addColModel("cont_md_type", "n", null, null)
                .addColModel("num_stock_id", "y", null, null)
                .setNullTableNotToNext("y")
                .setNullDataMessage(msg)
                .setUrl("mas/masContTraManage/pdaTra/getMasContTraStockNoDoc");
        // The stock table built above loads its rows from the given URL and shows msg when no data
        // comes back.
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        String currentStep = "select_stock_mtrl_table";
        // The first step argument is whatever step arrived, either scan_code or scan_code_last,
        // and quantity input follows.
        pdaHtmlVo.addStep(PdaUtils.getCurrentStep(params), currentStep, "input_qty",
        		"select_store_code");
        pdaHtmlVo.addTableComponent(stockMtrlDtTable);
        setButtonComponent(pdaHtmlVo, params);
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
    }
    
    /**
     * Reached after store selection and after location binding, so it must redraw the scan screen
     * for both cases.
     */
    protected void getPdaHtmlVoByStepScanCode(DataRow params, DataRow result) {
        // Binding counts as on only when bind_storeloc is exactly "y"; absent, empty or any other
        // value means off.
        boolean isForBindStoreloc = (params.existsAndNotEmpty("bind_storeloc")
        		&& "y".equals(params.getString("bind_storeloc")));
        // Re-checks the checkbox when it was checked before, so the user's choice survives
        // redrawing the screen.
        String def = isForBindStoreloc ? "y" : "n";
        // 表单构造
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                		.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", 
                        		new Object[] {messageHelper.get("mas.msg.0787")})).
                		setName("scan_code").setRequire("y").setFocus("y").setTrigger("enter")
                        .setAfterToolBtnFn("submitNextStep"));
        formComponent.addComponent(new CheckBoxComponentHandler().build().setName("bind_storeloc").setLabel("")
                .setRequire("n").addParams("y", messageHelper.get("wms.msg.0510"), def));
        // 辅助组件信息
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
        // 组织编码
        scanInfoComponent.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code");
        // 源仓店编码
        scanInfoComponent.addInfo(messageHelper.get("column.src_store_code"), params.getString("src_store_code"), "src_store_code");
        // 源仓店名称
        scanInfoComponent.addInfo(messageHelper.get("column.src_store_name"), params.getString("src_store_name"), "src_store_name");
        // 目标仓店编码
        scanInfoComponent.addInfo(messageHelper.get("column.to_store_code"), params.getString("to_store_code"), "to_store_code");
        // 目标仓店名称
        scanInfoComponent.addInfo(messageHelper.get("column.to_store_name"), params.getString("to_store_name"), "to_store_name");
        // 目标仓店库位
        if (isForBindStoreloc && params.existsAndNotEmpty("to_storeloc_code")) {
        	// The target location row is shown only when binding is on and a location code was
        	// actually entered.
        	scanInfoComponent.addInfo(messageHelper.get("column.wms_to_storeloc_code"), params.getString("to_storeloc_code"), "to_storeloc_code");
        }
        pdaHtmlVo.addInfoComponent(scanInfoComponent);
        String currStep = "scan_code";
        // The incoming step is passed as the first argument, and stock selection follows scanning.
        pdaHtmlVo.addStep(PdaUtils.getCurrentStep(params),
        		currStep,
        		"select_stock_mtrl_table",
        		"select_stock_mtrl_table");
        // 表单组件
        pdaHtmlVo.setFormComponent(formComponent);
        setButtonComponent(pdaHtmlVo, params);
        // 生成VueJson对象
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currStep, params);
    }
    
    /**
     * 输入数量步骤
     */
    private void getPdaHtmlVoByInputQty(DataRow params, DataRow result) {
        // 表单构造
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        // An integer-tagged number box prefilled from default_value; pressing enter submits the
        // quantity, which the dispatcher handles as input_qty.
        InputComponent inputComponent = new NumberComponentHandler().build()
                .setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", 
                		new Object[] {messageHelper.get("column.cont_tra_qty")}))
                .setName("input_cont_tra_qty").setTag("int").setDefaultValue(params.getString("default_value"))
                .setFocus("y").setTriggerOverride("enter").setTrigger("enter")
                .setAfterToolBtnFnOverride("submitNextStep")
                .setRequire("y");
        String lastStep = "scan_code";
        // Decides whether getInfoComponent adds the target location row.
        boolean isBindToStoreloc = (params.existsAndNotEmpty("bind_storeloc")
        		&& "y".equals(params.getString("bind_storeloc")));
        // Going back from quantity input leads to scanning, not to stock selection.
        pdaHtmlVo.addStep("scan_code", "input_qty", lastStep,
        		"select_store_code");
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
                .addComponent(inputComponent);
        pdaHtmlVo.setFormComponent(formComponent);
        // 辅助信息
        InfoComponent scanInfoComponent = getInfoComponent(params, result, pdaHtmlVo, isBindToStoreloc);
        pdaHtmlVo.addInfoComponent(scanInfoComponent);
        setButtonComponent(pdaHtmlVo, params);
        // 缓存
        CacheComponent cacheComponent = new CacheComponent();
        cacheComponent.setUpdateInfos("y");
        pdaHtmlVo.setCacheComponent(cacheComponent);
        // 生成VueJson对象
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, "input_qty", params);
    }
   
    private InfoComponent getInfoComponent(DataRow params, DataRow result, PdaHtmlVo pdaHtmlVo, boolean isForBindStoreloc) {

        // Only the first row of the submitted table is used; a missing table or an empty one would
        // fail here before any panel is built.
        DataTable selectMtrlDtTable = params.getObject("mas_cont_stock_table", DataTable.class);
        // Container model code, name and type come from this selected stock row rather than from
        // params.
        DataRow selectMtrlDtRow = selectMtrlDtTable.get(0);
        // 辅助组件信息
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
                // 组织编码
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code");
        	     // 源仓店编码
                scanInfoComponent.addInfo(messageHelper.get("column.src_store_code"), DataRowUtils.getStringOrDef(params,"src_store_code",""), "src_store_code")
                // 源仓店名称
                .addInfo(messageHelper.get("column.src_store_name"), DataRowUtils.getStringOrDef(params,"src_store_name",""), "src_store_name")
                // 目标仓店编码
                .addInfo(messageHelper.get("column.to_store_code"), DataRowUtils.getStringOrDef(params,"to_store_code",""), "to_store_code")
                // 目标仓店名称
                .addInfo(messageHelper.get("column.to_store_name"), DataRowUtils.getStringOrDef(params,"to_store_name",""), "to_store_name");
                // 目标仓店库位
         if (isForBindStoreloc && params.existsAndNotEmpty("to_storeloc_code")) {
        	scanInfoComponent.addInfo(messageHelper.get("column.wms_to_storeloc_code"), params.getString("to_storeloc_code"), "to_storeloc_code");
         }
        	// Appends the container rows after the optional location row, so their order depends
        	// on binding. Type is mapped to a name only when present, otherwise blank, and lpn_qty
        	// comes from params.
        	scanInfoComponent
                 // 容器型号编码
                .addInfo(messageHelper.get("column.cont_md_code"), DataRowUtils.getStringOrDef(selectMtrlDtRow,"cont_md_code",""), "cont_md_code")
                // 容器型号名称
                .addInfo(messageHelper.get("column.cont_md_name"), DataRowUtils.getStringOrDef(selectMtrlDtRow,"cont_md_name",""), "cont_md_name")
                // 容器型号类型
                .addInfo(messageHelper.get("column.cont_md_type"), selectMtrlDtRow.existsAndNotNull("cont_md_type")?
                 columnMapHelper.getColumnValueName("cont_md_type", selectMtrlDtRow.getInt("cont_md_type")):"","cont_md_type")
                // LPN数量
                .addInfo(messageHelper.get("wms.msg.0536"), params.getString("lpn_qty"), "lpn_qty");
        return scanInfoComponent;
    }
    
    /**
     * The end panel shows only organisation and store fields. Container and location details go to
     * the history panel instead.
     */
    private InfoComponent getInfoComponentEnd(DataRow params, DataRow result, PdaHtmlVo pdaHtmlVo, boolean isForBindStoreloc) {

        // 辅助组件信息
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
                // 组织编码
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code");
        	     // 源仓店编码
                scanInfoComponent.addInfo(messageHelper.get("column.src_store_code"), DataRowUtils.getStringOrDef(params,"src_store_code",""), "src_store_code")
                // 源仓店名称
                .addInfo(messageHelper.get("column.src_store_name"), DataRowUtils.getStringOrDef(params,"src_store_name",""), "src_store_name")
                // 目标仓店编码
                .addInfo(messageHelper.get("column.to_store_code"), DataRowUtils.getStringOrDef(params,"to_store_code",""), "to_store_code")
                // 目标仓店名称
                .addInfo(messageHelper.get("column.to_store_name"), DataRowUtils.getStringOrDef(params,"to_store_name",""), "to_store_name");
         return scanInfoComponent;
    }

    /**
     * 结束步骤
     * 
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        // After a save the flow loops back to scanning, keeping the stores for the next container.
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        String currentStep = "scan_code";
        
        String nextStep = "scan_code";
        // Reveals the restart button directly, since setButtonComponent is not called on this
        // screen.
        pdaHtmlVo.addShowButtonComponent("select_store_code");
        pdaHtmlVo.addStep(currentStep, currentStep, nextStep, "select_store_code");
        // This form has no name and its checkbox uses the two-argument addParams, unlike the other
        // screens which pass a default.
        FormComponent formComponent = new FormComponentHandler().build()
                .addComponent(new CheckBoxComponentHandler().build().setName("bind_storeloc").setLabel("")
                        .setRequire("n").addParams("y", messageHelper.get("wms.msg.0510")));
        
        boolean isBindToStoreloc = (params.existsAndNotEmpty("bind_storeloc")
                && "y".equals(params.getString("bind_storeloc")));
        // 辅助信息
        InfoComponent scanInfoComponent = getInfoComponentEnd(params, result, pdaHtmlVo, isBindToStoreloc);
        pdaHtmlVo.addInfoComponent(scanInfoComponent);
        
        pdaHtmlVo.setFormComponent(formComponent);

        // nextStep is passed as the dialog's target, so closing the success tip jumps to
        // scan_code.
        setSuccessDialogComponent(params, nextStep, pdaHtmlVo);

        // Adds a panel recording the transfer just saved.
        setHistoryInfoComponent(params, pdaHtmlVo);
        // 生成VueJson对象
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
    }
    
    /**
     * The success tip clears the scan code, the bind checkbox and the location so the next round
     * starts empty while the stores stay set.
     */
    private void setSuccessDialogComponent(DataRow params, String currentStep, PdaHtmlVo pdaHtmlVo) {
        pdaHtmlVo.setDialogComponent(new ScanTipComponentHandler().build()
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess")).setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep)
                .addClearComponent("scan_code", "bind_storeloc", "to_storeloc_code"));
    }
    
    /**
     * Reads cont_md_row from params; if it were absent, the getString calls below would throw, so
     * this must run only after saveData has succeeded.
     */
    private void setHistoryInfoComponent(DataRow params, PdaHtmlVo pdaHtmlVo) {
        DataRow contMdRow = params.getObject("cont_md_row", DataRow.class);
        // 历史面板
        InfoComponent historyInfoComponent = new InfosComponentHandler()
        .build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
        .setName("historyInfo").addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
        .addInfo(messageHelper.get("column.cont_md_code"), contMdRow.getString("cont_md_code"), "cont_md_code")
        .addInfo(messageHelper.get("column.cont_tra_qty"), params.getObject("cont_tra_qty"), "cont_tra_qty")
        .addInfo(messageHelper.get("column.src_store_code"), params.getString("src_store_code"), "src_store_code")
        .addInfo(messageHelper.get("column.src_store_name"), params.getString("src_store_name"), "src_store_name")
        .addInfo(messageHelper.get("column.to_store_code"), params.getString("to_store_code"), "to_store_code")
        .addInfo(messageHelper.get("column.to_store_name"), params.getString("to_store_name"), "to_store_name")
        .addInfo(messageHelper.get("column.cont_md_name"), contMdRow.getString("cont_md_name"), "cont_md_name")
        .addInfo(messageHelper.get("column.cont_md_type"),
        		columnMapHelper.getColumnValueName("cont_md_type", contMdRow.getInt("cont_md_type")),"cont_md_type");
        // The location line is recorded only when binding was chosen, and a missing code shows as
        // blank.
        if (params.existsAndNotEmpty("bind_storeloc") && "y".equals(params.getString("bind_storeloc"))) {
        	historyInfoComponent.addInfo(messageHelper.get("column.wms_to_storeloc_code"), 
            		PdaUtils.getStringOrBlank(params, "to_storeloc_code"),
            		"to_storeloc_code");
        }
         pdaHtmlVo.addInfoComponent(historyInfoComponent);
    }
}
