/*
 * Runs a step-by-step handheld (PDA) workflow for returning raw material from production, handling
 * one step per request. backProdRawMtrlByMtrl reads the current step from params, runs the
 * matching check or save in MesBackProdRawMtrlByMtrlService, and then builds the next screen with
 * one of the private builders. Each builder puts form, info, table and button components into a
 * PdaHtmlVo, records the step transition with addStep, and writes the vo into result through
 * PdaUtils.convertToStepVueJsonObj. The params row carries the state between steps: org, back
 * type, production order, scanned lot data and quantities. The service checks read this row and
 * the builders display it. A ClientConfirmException from any step is turned into a confirmation
 * response in place of the step screen.
 */
package com.renvevex.ims.mes.service.pdaview;

import com.renvevex.ims.common.service.mes.onlinelpnmanage.MesBackProdRawMtrlByMtrlService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NumberComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.RadioComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

public class MesPdaBackProdRawMtrlByMtrlVoService extends BaseService
{

	@Autowired
	protected ColumnMapHelper columnMapHelper;

	@Autowired
	private MesBackProdRawMtrlByMtrlService mesBackProdRawMtrlByMtrlService;

	public DataRow backProdRawMtrlByMtrl(final DataRow params,
			final DataRow result)
	{
		// The step name drives the switch below; a name with no case falls to default, and result
		// is returned unchanged.
		final String currentStep = PdaUtils.getCurrentStep(params);
		try
		{
			switch (currentStep)
			{
				// The start screen records its step as select_org_code, so submitting that form
				// comes back through the next case.
				case "start":
					getPdaHtmlVoByStartStep(params, result);
					break;
				// Validates the chosen org before showing the lot scan screen; if the check
				// throws, the scan screen is never built.
				case "select_org_code":
					mesBackProdRawMtrlByMtrlService.checkImsOrgAndWmsEnable(
							params);
					getPdaHtmlVoByStepMtrlLotno(params, result);
					break;
				// After the scanned lot is validated, a request flagged show_mtrl_data_table = "y"
				// goes straight to the pending-material table. Otherwise lpn_type decides: 2 leads
				// to the table and any other or missing value leads to the back-quantity screen.
				case "scan_lpn":
					mesBackProdRawMtrlByMtrlService.checkMtrlLotno(params);
					if (params.existsAndNotEmpty("show_mtrl_data_table")
							&& "y".equals(params
									.getString("show_mtrl_data_table")))
					{
						this.getPdaHtmlVoByShowPackMtrlDtTable(params, result);
					}
					else
					{
						this.getPdaHtmlVoByStepInputBackQty(params, result);
						mesBackProdRawMtrlByMtrlService.checkMtrlLotno(params);
						// lpn_type is read only after checkMtrlLotno has run on params again just
						// above.
						if (params.existsAndNotEmpty("lpn_type")
								&& 2 == params.getInt("lpn_type"))
						{
							this.getPdaHtmlVoByShowPackMtrlDtTable(params,
									result);
						}
						else
						{
							this.getPdaHtmlVoByStepInputBackQty(params, result);
						}
					}
					break;
				// Reached from the pending-material table after a row is chosen; the lot is
				// validated again before asking for the quantity.
				case "select_back_mtrl_row":
					mesBackProdRawMtrlByMtrlService.checkMtrlLotno(params);
					this.getPdaHtmlVoByStepInputBackQty(params, result);
					break;
				// A quantity equal to zero is saved at once whatever the back type, so back_qty 0
				// with back_type 2 never asks for an NG item. A non-zero quantity with back_type 2
				// goes to the NG item step first, and any other back type saves directly.
				case "input_back_qty":
					mesBackProdRawMtrlByMtrlService.checkInputBackQty(params);
					if (NumberUtils
							.equal(BigDecimal.ZERO,
									params.getNumeric("back_qty")))
					{
						mesBackProdRawMtrlByMtrlService.saveBack(params);
						this.getPdaHtmlVoByStepEnd(params, result);
					}
					else
					{
						if (params.getInt("back_type") == 2)
						{
							this.getPdaHtmlVoByStepInputNgItemCode(params,
									result);
						}
						else
						{
							mesBackProdRawMtrlByMtrlService.saveBack(params);
							this.getPdaHtmlVoByStepEnd(params, result);
						}
					}
					break;
				// The NG item step is the last one for back_type 2; the save happens only after
				// the NG code passes its check.
				case "input_ng_item_code":
					mesBackProdRawMtrlByMtrlService
							.checkInputNgItemCode(params);
					mesBackProdRawMtrlByMtrlService.saveBack(params);
					this.getPdaHtmlVoByStepEnd(params, result);
					break;

				default:
					break;
			}
		}
		catch (final ClientConfirmException e)
		{
			// The confirmation response replaces whatever a builder may already have written into
			// result for this step.
			return PdaUtils.convertToConfirmVoDefault(e, params, result);
		}

		return result;
	}

	/**
	 * Returns the rows produced by checkMtrlLotno under the key stay_back_data_list. The
	 * pending-material table names this same key as its data source.
	 */
	public DataRow queryStayBackListByMtrl(final DataRow params)
	{
		DataRow result = new DataRowImpl();
		DataTable dataTable = mesBackProdRawMtrlByMtrlService
				.checkMtrlLotno(params);
		result.setObject("stay_back_data_list", dataTable);
		return result;
	}

	private void getPdaHtmlVoByStartStep(final DataRow params,
			final DataRow result)
	{
		// Header form: org defaults to the user's default org from authorityHelper. Back type is a
		// required numeric radio with options 1 and 2, labelled from the online_chk_qlty column
		// values. Production order is required and picked from bs_mo.
		final FormComponent formComponent = new FormComponentHandler().build()
				.setLabel("").setName(PdaConstants.PDA_FORM)
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.getColumn("org_code"))
						.setName("org_code").setDefaultValue(
								authorityHelper.getDefOrgCode("select"))
						.setSelectorCode("ims_org"))
				.addComponent(new RadioComponentHandler().build()
						.setLabel(messageHelper.get("mes.msg.2401"))
						.setName("back_type").setRequire("y").setValueType("n")
						.addParams(Integer.valueOf(1),
								this.columnMapHelper.getColumnValueName(
										"online_chk_qlty", 1), "y")
						.addParams(Integer.valueOf(2),
								this.columnMapHelper.getColumnValueName(
										"online_chk_qlty", 2)))
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.get("column.mo_code"))
						.setName("mo_code").setRequire("y")
						.setSelectorCode("bs_mo"));
		final PdaHtmlVo vo = new PdaHtmlVo();
		final String currentStep = "select_org_code";
		final String nextStep = "scan_lpn";
		// select_org_code serves as the previous, current and return step, and scan_lpn is the
		// next step, because this is the entry screen.
		vo.addStep(currentStep, currentStep, nextStep, currentStep);
		vo.setFormComponent(formComponent);
		this.setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	private void getPdaHtmlVoByStepMtrlLotno(final DataRow params,
			final DataRow result)
	{
		// Single required, focused text box for the material lot number; pressing enter runs
		// submitNextStep, so a scanner ending with enter submits directly.
		final FormComponent formComponent = new FormComponentHandler().build()
				.setName("scanForm").setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat(
								"common.ui.pda.pleasescan",
								messageHelper.getAsFormat("wms.msg.1022")))
						.setName("mtrl_lotno").setRequire("y").setFocus("y")
						.setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep"));
		// Echoes the header choices from params back to the operator while scanning. back_type is
		// shown as its online_chk_qlty label rather than as 1 or 2.
		final InfoComponent scanInfoComponent = new AppendInfosComponentHandler()
				.build().setLabel("").setName("scanInfo");
		scanInfoComponent.addInfo(messageHelper.getColumn("org_code"),
				params.getString("org_code"), "org_code");
		scanInfoComponent.addInfo(messageHelper.get("mes.msg.2401"),
				this.columnMapHelper.getColumnValueName("online_chk_qlty",
						params.getInt("back_type")),
				"back_type");
		scanInfoComponent.addInfo(messageHelper.getColumn("mo_code"),
				params.getString("mo_code"), "mo_code");

		final PdaHtmlVo vo = new PdaHtmlVo();
		final String currentStep = "scan_lpn";
		final String nextStep = "input_back_qty";
		// The previous step is whatever step the request came from, and the return target is the
		// header step.
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep,
				"select_org_code");
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		// 按钮显示
		this.setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	private void getPdaHtmlVoByStepInputBackQty(final DataRow params,
			final DataRow result)
	{
		// remain_qty prefills the quantity only when it is greater than zero, e.g. 12.5 prefills
		// 12.5 while 0 leaves the field empty (null default).
		final FormComponent formComponent = new FormComponentHandler().build()
				.setName("scanForm").setScanForm("y")
				.addComponent(new NumberComponentHandler().build()
						.setLabel(
								messageHelper.getAsFormat(
										"common.ui.pda.pleaseinput",
										messageHelper.getColumn("back_qty")))
						.setName("back_qty").setRequire("y").setFocus("y")
						.setKeyBoard("y")
						.setDefaultValue(
								NumberUtils.greater(
										params.getNumeric("remain_qty"),
										BigDecimal.ZERO) ? params
												.getNumeric("remain_qty")
												: null)
						.setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep"));
		final InfoComponent scanInfoComponent = new AppendInfosComponentHandler()
				.build().setLabel("").setName("scanInfo");
		scanInfoComponent.addInfo(messageHelper.getColumn("lpn_mp_stat"),
				this.columnMapHelper.getColumnValueName("lpn_mp_stat",
						params.getInt("lpn_mp_stat")),
				"lpn_mp_stat");
		scanInfoComponent.addInfo(messageHelper.getColumn("remain_qty"),
				params.getNumeric("remain_qty").stripTrailingZeros()
						.toPlainString(),
				"remain_qty");
		// Inspection status is shown only when present and non-zero.
		if (params.existsAndNotEmpty("in_qc_stat")
				&& params.getInt("in_qc_stat") != 0)
		{
			scanInfoComponent.addInfo(messageHelper.getColumn("in_qc_stat"),
					this.columnMapHelper.getColumnValueName("in_qc_stat",
							params.getInt("in_qc_stat")),
					"in_qc_stat");
		}
		scanInfoComponent.addInfo(messageHelper.getColumn("lotno"),
				params.getString("lotno"), "lotno");
		// The SKU line appears only when sku_code is present and is_use_sku is exactly "y"; the
		// same rule is used in the history panel.
		if (params.existsAndNotEmpty("sku_code") && params.existsAndNotEmpty(
				"is_use_sku") && "y".equals(params.getString("is_use_sku")))
		{
			scanInfoComponent.addInfo(messageHelper.getColumn("sku_code"),
					params.getString("sku_code"), "sku_code");
		}
		scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_code"),
				params.getString("mtrl_code"), "mtrl_code");
		scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_name"),
				params.getString("mtrl_name"), "mtrl_name");
		scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_desc"),
				params.getString("mtrl_desc"), "mtrl_desc");

		final PdaHtmlVo vo = new PdaHtmlVo();
		final String currentStep = "input_back_qty";
		final String nextStep = "input_ng_item_code";
		// Records scan_lpn as the previous step and input_ng_item_code as both the next and the
		// return step.
		vo.addStep("scan_lpn", currentStep, nextStep, "input_ng_item_code");
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		this.setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	private void getPdaHtmlVoByStepInputNgItemCode(final DataRow params,
			final DataRow result)
	{
		// Required NG item picker from bs_ng_item with a string value and an empty default, so the
		// operator must choose explicitly.
		final FormComponent formComponent = new FormComponentHandler().build()
				.setName("scanForm").setScanForm("y")
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat(
								"common.ui.pda.pleaseinput",
								messageHelper.get("column.ng_item_code")))
						.setName("ng_item_code").setSelectorCode("bs_ng_item")
						.setRequire("y").setDefaultValue("").setValueType("s"));
		// Shows the quantity entered in the previous step so the NG item is picked against it.
		final InfoComponent scanInfoComponent = new AppendInfosComponentHandler()
				.build().setLabel("").setName("scanInfo")
				.addInfo(messageHelper.get("column.bs_mn_lpn_back_qty"),
						params.getNumeric("back_qty"), "back_qty");

		final PdaHtmlVo vo = new PdaHtmlVo();
		final String currentStep = "input_ng_item_code";
		final String nextStep = "scan_lpn";
		// The next step is scan_lpn, so once the NG item is saved the flow loops back to scanning
		// another lot.
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep,
				"select_org_code");
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		this.setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	private void getPdaHtmlVoByStepEnd(final DataRow params,
			final DataRow result)
	{
		// 1.返回步骤信息
		final PdaHtmlVo vo = new PdaHtmlVo();
		// Although this is the success screen, its step is scan_lpn. The tip dialog's skipToStep
		// then returns the operator to scanning with the header values still in params.
		final String currentStep = "scan_lpn";
		final String nextStep = "input_back_qty";
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep,
				"select_org_code");
		// 2.1.历史最后一条操作记录显示
		this.setHistoryInfoComponent(params, vo);
		// 2.2.提示框显示
		vo.setDialogComponent(new ScanTipComponentHandler().build()
				.setTag("scanTip")
				.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
				.setAfterToolBtnFn("skipToStep").setSkipToStep("scan_lpn")
				.setCloseTime(2000));
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 历史最后一条操作记录显示
	 */
	private void setHistoryInfoComponent(final DataRow params,
			final PdaHtmlVo vo)
	{
		// Reads every value from params rather than from a saved record, so it reflects what this
		// request submitted. back_qty is read as a string here, not as a number.
		final InfoComponent scanInfoComponent = new InfosComponentHandler()
				.build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");
		scanInfoComponent.addInfo(messageHelper.getColumn("org_code"),
				params.getString("org_code"), "org_code");
		scanInfoComponent.addInfo(messageHelper.get("mes.msg.2401"),
				this.columnMapHelper.getColumnValueName("online_chk_qlty",
						params.getInt("back_type")),
				"back_type");
		scanInfoComponent.addInfo(messageHelper.getColumn("mo_code"),
				params.getString("mo_code"), "mo_code");
		scanInfoComponent.addInfo(messageHelper.getColumn("back_qty"),
				params.getString("back_qty"), "back_qty");
		scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_code"),
				params.getString("mtrl_code"), "mtrl_code");
		scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_name"),
				params.getString("mtrl_name"), "mtrl_name");
		scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_desc"),
				params.getString("mtrl_desc"), "mtrl_desc");
		scanInfoComponent.addInfo(messageHelper.getColumn("lotno"),
				params.getString("lotno"), "lotno");
		if (params.existsAndNotEmpty("sku_code") && params.existsAndNotEmpty(
				"is_use_sku") && "y".equals(params.getString("is_use_sku")))
		{
			scanInfoComponent.addInfo(messageHelper.getColumn("sku_code"),
					params.getString("sku_code"), "sku_code");
		}
		// NG item code and name lines are added only for back_type 2, the only type that passes
		// through the NG item step.
		if (params.getInt("back_type") == 2)
		{
			scanInfoComponent.addInfo(messageHelper.getColumn("ng_item_code"),
					params.getString("ng_item_code"), "ng_item_code");
			scanInfoComponent.addInfo(messageHelper.getColumn("ng_item_name"),
					params.getString("ng_item_name"), "ng_item_name");
		}
		vo.addInfoComponent(scanInfoComponent);
	}

	private void getPdaHtmlVoByShowPackMtrlDtTable(final DataRow params,
			final DataRow result)
	{
		// Table of lots awaiting return, with its data source named stay_back_data_list and loaded
		// from the queryStayBackListByMtrl URL. The remark column is added only when back_type is
		// 1.
		final TableComponent tableComponent = new TableComponentHandler()
				.build();
		tableComponent.setBaseData("table",
				messageHelper.get("wms.msg.1373"),
				"stay_back_data_list");
		tableComponent.addColModel("mn_inc", "n", null, null);
		tableComponent.addColModel("mtrl_code", "n", null, null);
		tableComponent.addColModel("lotno", "n", null, null);
		tableComponent.addColModel("sku_code", "n", null, null);
		tableComponent.addColModel("lpn_init_qty", "n", null, null);
		tableComponent.addColModel("remain_qty", "n", null, null);
		tableComponent.addColModel("lpn_mp_stat", "n", null, null);
		tableComponent.addColModel("wp_code", "n", null, null);
		if (params.getInt("back_type") == 1)
		{
			tableComponent.addColModel("remark", "n", null, null);
		}
		tableComponent.setUrl(
				"/mes/mesOnlineLpnManage/backProdRawMtrl/queryStayBackListByMtrl");
		tableComponent.setNullTableNotToNext("y");
		final PdaHtmlVo vo = new PdaHtmlVo();
		final String lastStep = "scan_lpn";
		final String currentStep = "select_back_mtrl_row";
		// Choosing a row submits as select_back_mtrl_row, which the dispatcher handles by
		// validating and showing the quantity screen; scan_lpn is both the previous and return
		// step.
		vo.addStep(lastStep, currentStep, "input_back_qty", lastStep);

		vo.addTableComponent(tableComponent);
		this.setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	private void setButtonComponent(final PdaHtmlVo vo, final DataRow params)
	{
		// Reads the step that the caller already recorded with addStep, so each builder must call
		// addStep before calling this method.
		final String currentStep = vo.getStepModel().getCurrentStep();
		// All five buttons are added hidden every time, and the switch below unhides only those
		// that fit the step. The select_org_code button jumps back to the header screen.
		vo.addButtonComponent(new ButtonComponentHandler().build()
				.setLabel(this.messageHelper.get("mes.msg.2405"))
				.setName("select_org_code").setHide("y").setTrigger("click")
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep("select_org_code"))
				.addButtonComponent(new ButtonComponentHandler().build()
						.setLabel(this.messageHelper.get("common.ui.pda.laststep"))
						.setName("lastButton").setHide("y"))
				.addButtonComponent(new ButtonComponentHandler().build()
						.setLabel(this.messageHelper.get("common.ui.pda.return"))
						.setName("returnButton").setHide("y"))
				.addButtonComponent(new ButtonComponentHandler().build()
						.setLabel(this.messageHelper.get("common.ui.pda.nextstep"))
						.setName("nextButton").setHide("y"))
				.addButtonComponent(new ButtonComponentHandler().build()
						.setLabel(this.messageHelper.get("common.ui.pda.refresh"))
						.setName("refreshButton").setHide("y"));
		// Header step shows only next. Scan step shows only the jump back to the header. The table
		// step shows previous and next. The quantity and NG steps show the header jump, previous
		// and next. Any other step keeps every button hidden.
		switch (currentStep)
		{
			case "select_org_code":
				vo.addShowButtonComponent("nextButton");
				break;
			case "scan_lpn":
				vo.addShowButtonComponent("select_org_code");
				break;
			case "select_back_mtrl_row":
				vo.addShowButtonComponent("lastButton", "nextButton");
				break;
			case "input_back_qty":
			case "input_ng_item_code":
				vo.addShowButtonComponent("select_org_code", "lastButton",
						"nextButton");
				break;
			default:
				break;
		}
	}
}
