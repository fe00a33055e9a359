/*
 * Runs a two-screen PDA flow for one wms_disassy document. The operator first fills a selection
 * form, then works a scan screen that repeats for each lpn and keeps a running list, and a submit
 * then returns to the selection form. disassyByLpn reads the step name from the request and calls
 * WmsDisassyByLpnService checks and saves. It then calls one private builder, which puts form,
 * info, button and dialog components into a PdaHtmlVo and writes it into result. State between
 * requests travels in params, chiefly the al_scan_lpn table, rather than in fields. The step names
 * given to each PdaHtmlVo match the dispatcher's case labels.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.stockmanageattr.WmsDisassyByLpnService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 物料包装尾数单据实现类
 * 
 */
public class WmsPdaDisassyByLpnVoService  extends BaseService {

	
	/**
	 * Service that does the document and lpn checks and the saves; this class only orders those
	 * calls and builds the screens.
	 */
	@Autowired
	private WmsDisassyByLpnService wmsDisassyByLpnService;
	
	/**
	 * Dispatches on the step name. start shows the selection form. select_disassy_code checks the
	 * chosen document, then shows the scan screen. scan_lpn checks and stores a new lpn unless the
	 * request is a submit, then either submits or redraws the scan screen. A step name that
	 * matches no case leaves result untouched.
	 */
	@MasterTransactional
	public DataRow disassyByLpn(DataRow params, DataRow result){
		String currentStep = PdaUtils.getCurrentStep(params);
		try {
			switch (currentStep){
		    case "start":
		       getPdaHtmlVoByStartStep(params,result);
		       break;
		    case "select_disassy_code":
		    	// checkDoc runs before the scan screen is built, so a document for which it throws
		    	// never reaches getPdaHtmlVoByLpn.
		    	wmsDisassyByLpnService.checkDoc(params);
		    	getPdaHtmlVoByLpn(params, result);
		    	break;
		    case "scan_lpn":
					// A non-empty is_submit skips both the lpn check and the save, even when the
					// request still carries an lpn value.
					if (params.existsAndNotEmpty("lpn") && params.notExistsOrIsEmpty("is_submit")) {
						wmsDisassyByLpnService.checkLpn(params);
						// The save comes after the check, so an lpn for which checkLpn throws is
						// never saved.
						wmsDisassyByLpnService.lpnSaveData(params);
					}

					// Only the exact value "y" submits; any other non-empty is_submit falls to the
					// else branch and redraws the scan screen without saving a scan.
					if (params.existsAndNotEmpty("is_submit") && "y".equals(params.getString("is_submit"))) {
						wmsDisassyByLpnService.submitSaveData(params);
						getPdaHtmlVoByStepEnd(params, result);
					} else {
						getPdaHtmlVoByLpn(params, result);
					}
				break;
			   }
			}catch (ClientConfirmException e) {
			// A ClientConfirmException is returned as a confirmation response built from it,
			// instead of the partly filled result; any other exception propagates.
			return  PdaUtils.convertToConfirmVoDefault(e,params,result);
			}
		
		return result;
	}
	
	/**
     * 返回开始节点的form组件（界面）
     * @param params 参数
     * @param result 结果
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        //表单（可以添加多个文本框组件、下拉组件等）
        FormComponent formComponent = new FormComponentHandler()
                .build()
                .setLabel("")
                .setName(PdaConstants.PDA_FORM)
                .addComponent(new SelectorBoxComponentHandler()
                        .build()
                        .setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org")
                )
                .addComponent(new SelectorBoxComponentHandler()
                        .build()
                        .setLabel(messageHelper.get("column.store_code"))
                        .setName("store_code")
                        .setSelectorCode("bs_store")

                )
                .addComponent(new SpanComponentHandler()
                        .build()
                        .setLabel(messageHelper.get("column.store_name"))
                        .setName("store_name")
                        .setRequire("n")
                )
                .addComponent(new SelectorBoxComponentHandler()
                        .build()
                        .setLabel(messageHelper.get("column.disassy_code"))
                        .setName("disassy_code")
                        .setSelectorCode("wms_disassy")
                );

        //步骤节点模型
        PdaHtmlVo vo = new PdaHtmlVo();
        // The start screen is named select_disassy_code with next step scan_lpn. These match the
        // case in disassyByLpn that checks the chosen document.
        String lastStep = "select_disassy_code";
        String currentStep = "select_disassy_code";
        String nextStep = "scan_lpn";
        vo.addStep(lastStep, currentStep, nextStep, lastStep);

        //添加表单组件
        vo.setFormComponent(formComponent);
        //添加按钮组件
        setButtonComponent(vo,params);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

    }

    /**
     * 设置按钮状态（多个按钮）
     * @param vo 各种组件和节点模型对象
     * @param params 参数
     */
    private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
        //按钮（可以有多个按钮）
        String currentStep = vo.getStepModel().getCurrentStep();

		// Only the select_disassy_code step gets buttons; for any other step name the vo is left
		// without button definitions.
		switch (currentStep) {
			case "select_disassy_code":
				// All four buttons are defined here and three of them start hidden. The scan
				// screen later unhides select_disassy_code (skip back to document selection) and
				// submit_click (runs submitNextStep) by these exact names.
				vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("mas.msg.0504")).
						setName("select_disassy_code").setHide("y").
						setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("select_disassy_code"))
						.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep")).
								setName("lastButton").setHide("y"))
						.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).
								setName("nextButton").setHide("n"))
						.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.button.submit")).
								setName("submit_click").setHide("y").setTrigger("click").setAfterToolBtnFn("submitNextStep")
								.setSkipToStep("select_disassy_code"));
				break;
			default:
				break;
		}
    }
    
    /**
     * 返回扫描物料包装节点的界面
     * @param params 参数
     * @param result 结果
     */
    private void getPdaHtmlVoByLpn(DataRow params, DataRow result) {
		// The scan form has one required lpn text box that takes focus; pressing Enter runs
		// submitNextStep.
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm")
				.setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build().setLabel(
						messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("mas.msg.0554"))).
						setName("lpn").setRequire("y").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
		//扫描的物料表
		DataTable lpnDataTable = new DataTable();
		//提交数量
		BigDecimal qtys = BigDecimal.ZERO;
		// List component for the scanned lpns; it is filled and attached further down, and only on
		// the scan_lpn step.
		InfoComponent lpnInfoComponent = new InfosComponentHandler()
				.build();
		lpnInfoComponent.setLabel(messageHelper.get("mas.msg.0559")).setName("al_scan_lpn");

		// Rows are rebuilt only on a scan_lpn request that carries an lpn. When entered from
		// document selection, the table stays empty and the total stays zero.
		if ("scan_lpn".equals(params.getString("current_step")) && params.existsAndNotEmpty("lpn")) {
			DataRowImpl lpnDataRow = new DataRowImpl();
			lpnDataRow.setObject("lpn",params.getString("lpn"));
			lpnDataRow.setObject("lpn_qty",params.getNumeric("lpn_qty"));
			// scan_date stamps the server time of this scan; it is used below to list the newest
			// scans first.
			lpnDataRow.setDate("scan_date",new Date());
			//判断集合中有无此货品
			if (params.existsAndNotEmpty("al_scan_lpn")) {
				DataTable alScanLpnTable = params.getObject("al_scan_lpn",DataTable.class);
				// The earlier table from params goes to isScanLpnCreatedMtrl together with the
				// new, still empty lpnDataTable. The new row is appended only after that call.
				wmsDisassyByLpnService.isScanLpnCreatedMtrl(alScanLpnTable,lpnDataTable,params);
				//将数据添加进集合
				lpnDataTable.add(lpnDataRow);
				// Overwrites al_scan_lpn in params with the rebuilt table; that is the key this
				// method reads earlier scans from.
				params.setObject("al_scan_lpn",lpnDataTable);
			} else {
				lpnDataTable.add(lpnDataRow);
				params.setObject("al_scan_lpn", lpnDataTable);
			}

			//扫描的物料包装编码已存在时提示
			long count = lpnDataTable.stream()
					.filter(e ->  Objects.equals(e.getString("lpn"), params.getString("lpn")))
					.count();
			// The new row is already in the table, so a count above 1 means the same lpn was there
			// before. For example, a table holding A and B that gets A again counts 2 and throws
			// wms.msg.2296.
			if (count > 1) {
                String msg = messageHelper.getAsFormat("wms.msg.2296",params.getString("lpn"));
                throw new BusinessException(msg);
            }

		    // The total adds only rows whose lpn_qty passes NumberUtils.greater against zero, but
		    // the row count shown later still includes the other rows.
		    qtys = lpnDataTable.stream().filter(x -> NumberUtils.greater(x.getNumeric("lpn_qty"),BigDecimal.ZERO))
					.map(o -> o.getNumeric("lpn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
		}

		//扫描数据的info组件
		InfoComponent scanInfoComponent = new InfosComponentHandler()
				.build()
				.setLabel("")
				.setName("scanInfo")
				.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));
		scanInfoComponent.addInfo(messageHelper.getColumn("disassy_code"), params.getString("disassy_code"));
		scanInfoComponent.addInfo(messageHelper.getColumn("prod_code"), params.getString("prod_code"));
		scanInfoComponent.addInfo(messageHelper.getColumn("store_code"), params.getString("store_code"));
		scanInfoComponent.addInfo(messageHelper.get("mas.msg.0557"), params.getString("cmp_qty_and_uncmp_qty"));
		scanInfoComponent.addInfo(messageHelper.getColumn("prod_name"), params.getString("prod_name"));
		scanInfoComponent.addInfo(messageHelper.getColumn("prod_desc"), params.getString("prod_desc"));
		// lotno and sku_code lines are added only when params carry a value, so no empty lines
		// appear.
		if(params.existsAndNotEmpty("lotno")) {
			scanInfoComponent.addInfo(messageHelper.getColumn("lotno"), params.getString("lotno"));
		}
		if(params.existsAndNotEmpty("sku_code")) {
			scanInfoComponent.addInfo(messageHelper.getColumn("sku_code"), params.getString("sku_code"));
		}

		// tobe_submit_qty is written on every call, so it is reset to zero whenever no lpn was
		// processed in this request.
		params.setNumeric("tobe_submit_qty",qtys);

		//可提交数据/批次数
		if ("scan_lpn".equals(params.getString("current_step"))) {
			// Shows the summed quantity over the number of scanned rows; for example, a sum of 8
			// across 3 rows displays 8/3.
			scanInfoComponent.addInfo(messageHelper.get("mas.msg.0558"), params.getString("tobe_submit_qty")+"/"+lpnDataTable.size());
		}

		//步骤节点模型
		PdaHtmlVo vo = new PdaHtmlVo();
		// All three step names are scan_lpn, so the scan screen loops back to itself until a
		// submit leaves it.
		String lastStep = "scan_lpn";
		String currentStep = "scan_lpn";
		String nextStep = "scan_lpn";
		vo.addStep(lastStep, currentStep, nextStep, lastStep);

		//添加表单组件
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);

		if ("scan_lpn".equals(params.getString("current_step"))) {
			// Sorted by scan_date in descending order so the newest scan is listed first; each
			// line reads lpn/qty, for example A001/5.
			List<DataRowImpl> scanLpns = (List) lpnDataTable
					.stream()
					.sorted(Comparator.comparing(j -> j.getDate("scan_date"), Comparator.reverseOrder()))
					.collect(Collectors.toList());

			scanLpns.forEach(dataRow -> {
				lpnInfoComponent.addInfo("", dataRow.getString("lpn") + "/" + dataRow.getString("lpn_qty"));
			});

			if(params.existsAndNotEmpty("al_scan_lpn"))
			{
				vo.addInfoComponent(lpnInfoComponent);
			}

		}

		// Unhides the two buttons defined hidden on the start screen: the skip back to document
		// selection and the submit button.
		vo.addShowButtonComponent("select_disassy_code","submit_click");

		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}


	/**
     * 成功节点（Info和开始节点信息）
     * @param params 参数
     * @param result 结果
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
    	//表单（可以添加多个文本框组件、下拉组件等）
        FormComponent formComponent = new FormComponentHandler()
                .build()
                .setLabel("")
                .setName(PdaConstants.PDA_FORM)
                .addComponent(new SelectorBoxComponentHandler()
                        .build()
                        .setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org")
                )
                .addComponent(new SelectorBoxComponentHandler()
                        .build()
                        .setLabel(messageHelper.get("column.store_code"))
                        .setName("store_code")
                        .setSelectorCode("bs_store")
                )
                .addComponent(new SpanComponentHandler()
                        .build()
                        .setLabel(messageHelper.get("column.store_name"))
                        .setName("store_name")
                        .setRequire("n")
                )
                .addComponent(new SelectorBoxComponentHandler()
                        .build()
                        .setLabel(messageHelper.get("column.disassy_code"))
                        .setName("disassy_code")
                        .setSelectorCode("wms_disassy")
                );
        //步骤节点模型
        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "select_disassy_code";
        // The end screen reuses the start screen's step model and buttons, so after a submit the
        // operator is back at document selection.
        String currentStep = "select_disassy_code";
        String nextStep = "scan_lpn";
        vo.addStep(lastStep, currentStep, nextStep, lastStep);

        //添加表单组件
        vo.setFormComponent(formComponent);
        //添加按钮组件
        setButtonComponent(vo,params);
        List<String> clears = new ArrayList<>();
        // Looks the document up again after the submit. If the row returned for wms_disassy has
        // uncmp_qty equal to zero, disassy_code joins the fields the dialog clears. Otherwise, or
        // when no row comes back, the selection stays filled.
        DataRow wmsDisassyDataRow = checkHelper.checkData("wms_disassy", params, 0L);
		if (wmsDisassyDataRow != null) {
			if (NumberUtils.equal(wmsDisassyDataRow.getNumeric("uncmp_qty"), BigDecimal.ZERO)) {
				clears.add("disassy_code");
			}
		}

        //成功消息提示
        vo.setDialogComponent(new ScanTipComponentHandler()
                .build()
                .setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep)
                .addClearComponent("lpn")
				.setClears(clears)
                .setCloseTime(2000)
        );

        // The success dialog skips back to select_disassy_code and always clears lpn, with a close
        // time of 2000.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }
}
