/*
 * Runs the multi-step PDA screen flow for the whole-LPN borrow operation. wholeLpnBorrow reads the
 * current step from the request, calls SmtWholeLpnBorrowService to validate or save, then builds
 * the next screen as a PdaHtmlVo and writes it into the result row through PdaUtils. The step
 * order is: pick organisation, line, order, device, sub-inventory and position; scan an LPN; enter
 * a quantity; optionally scan serial numbers; then save. Each screen records its last, current,
 * next and return step names, and the step read from the following request picks the branch. The
 * request Params carry the flow's state: the screen builders read them, and service results are
 * merged into them.
 */
package com.renvevex.ims.smt.service.pdaview;

import com.renvevex.ims.common.service.smt.othermanage.SmtWholeLpnBorrowService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.ButtonComponent;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.SelectorBoxComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NotifyComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NumberComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * Holds only injected services and no per-request fields, so every value a step needs must arrive
 * in the Params of that request.
 */
public class SmtPdaWholeLpnBorrowVoService extends BaseService {

	/**
	 * Button names: allButton creates the buttons under these names, and each later screen lists
	 * which of them to show by the same strings, so a rename has to match in both places.
	 */
	private static final String BUTTON_NEXT = "nextButton";
	private static final String BUTTON_LAST = "lastButton";
	private static final String BUTTON_SELECT_POS_CODE_T = "button_select_pos_code_t";
	private static final String BUTTON_SN_COMPLETE = "button_sn_complete";

	@Autowired
	private SmtWholeLpnBorrowService smtWholeLpnBorrowService;

	/**
	 * Used here only to turn the numeric lpn_mp_stat code into its display text.
	 */
	@Autowired
	private ColumnMapHelper columnMapHelper;

	/**
	 * Entry point for every step. It dispatches on the step name and returns the same result row
	 * it was given, filled with the next screen. The input_qty and default branches re-enter this
	 * method with current_step forced to "save", so saving can happen in the same request without
	 * another round trip.
	 */
	public DataRow wholeLpnBorrow(Params params, DataRow result) {
		// The switch has no null guard, so the step value must be present.
		final String currentStep = PdaUtils.getCurrentStep(params);
		try {
			switch (currentStep) {
				case "start":
					// The first call has no data to validate and only builds the selection form.
					getPdaHtmlVoByStartStep(params, result);
					break;
				case "select_pos_code_t":
					//提取信息
					DataRow displayRow=smtWholeLpnBorrowService.getInfoAfterSelectPosCodeT(params);
					params.addAll(displayRow);
					//创建下一个界面
					createInputLpnHtmlAfterSelectPosCodeT(params, result);
					break;
				case "scan_lpn":
					// The LPN is validated first; the MES quantity check then runs with zero
					// because no quantity has been entered yet.
					smtWholeLpnBorrowService.scanLpnToValidate(params);
					smtWholeLpnBorrowService.invokeMesCheckJLQty(params, BigDecimal.ZERO);
					// A non-empty list makes the quantity screen open with a notification that
					// names these other LPNs.
					List<DataRow> subLpnRowList=smtWholeLpnBorrowService.checkIfMesMoLpnMixHasData(params);
					createInputQtyHtmlAfterScanLpn(subLpnRowList, params, result);
					break;
				case "input_qty":
					// The same MES check now runs with the entered quantity, after the quantity
					// itself has been validated.
					smtWholeLpnBorrowService.inputQtyToVaidate(params);
					smtWholeLpnBorrowService.invokeMesCheckJLQty(params, params.getNumeric("qty"));

					// A true result sends the user to serial scanning. A false result skips serial
					// scanning and saves at once.
					boolean needToScanSn=smtWholeLpnBorrowService.validateBsMnSnTreeHasLpn(params);
					if (needToScanSn) {
						createInputSnHtmlAfterInputQty(params, result);
					} else {
						// The current step is overwritten before recursing, so the recursive call
						// lands in the save case instead of looping back to input_qty.
						params.setString("current_step", "save");
						this.wholeLpnBorrow(params, result);
					}
					break;
				case "save":
					// The pre-save check runs before save, so a rejected check leaves nothing
					// saved.
					smtWholeLpnBorrowService.checkBeforeSave(params);
					smtWholeLpnBorrowService.save(params);
					createSuccessInfoHtmlAfterSave(params, result);
					break;
				// Catches every step name not listed above. That covers "scan_sn" from the serial
				// screen and the "scan_lpnN" names that the append screen generates.
				default:
					String nextStep=PdaUtils.getNextStep(params);
					// When the next step is "save", the save path runs instead of validating
					// another serial.
					if (StringUtils.equals(nextStep, "save")) {
						params.setString("current_step", "save");
						this.wholeLpnBorrow(params, result);
					} else {
						smtWholeLpnBorrowService.scanSnToValidate(params);
						createAppendSnInfoHtmlAfterInputSn(params, result);
					}
					break;
			}
			return result;

		} catch (final ClientConfirmException e) {
			return PdaUtils.convertToConfirmVoDefault(e, params, result);
		}
	}

	/**
	 * 查询可选的子库
	 */
	public DataTable getSubCodeInDevBorrow(Params params) {

		DataTable dataTable=new DataTable();

		DataTable tmpTable=smtWholeLpnBorrowService.getSubCodeInDevBorrow(params);


		if (tmpTable.isNotEmpty()) {

			//如果只有一个子库,则默认选择
			String selected="n";
			// Preselection happens only when there is exactly one option. With three rows every
			// option gets "n"; with one row it gets "y".
			if (tmpTable.size()==1) {

				selected="y";

			}


			//需要固定最终值 到一个final型变量中去
			//否则采用lamdbda表达式会报错
			final String selectedFinal=selected;
			tmpTable.forEach(x -> {

				DataRowImpl p=new DataRowImpl();

				p.setObject("value", x.getObject("sub_code"));
				p.setObject("label", x.getObject("sub_code"));
				p.setObject("selected", selectedFinal);

				// Value and label are both the raw sub_code, so the option shows the code itself.
				dataTable.add(p);
			});
		}
		return dataTable;
	}

	/**
	 * 查询子库下可选的库位
	 */
	public DataTable getPosCodeInSubCodeBorrow(Params params) {

		DataTable dataTable=new DataTable();
		DataTable tmpTable=smtWholeLpnBorrowService.getPosCodeInSubCodeBorrow(params);


		if (tmpTable.isNotEmpty()) {

			//如果只有一个库位,则默认选择
			String selected="n";
			if (tmpTable.size()==1) {

				selected="y";

			}


			//需要固定最终值 到一个final型变量中去
			//否则采用lamdbda表达式会报错
			final String selectedFinal=selected;
			tmpTable.forEach(x -> {

				DataRowImpl p=new DataRowImpl();

				p.setObject("value", x.getObject("pos_code"));
				p.setObject("label", x.getObject("pos_code"));
				p.setObject("selected", selectedFinal);

				dataTable.add(p);
			});
			// Column types are set only when rows exist. An empty result is returned with no
			// column attributes.
			dataTable.setColumnAttribute(new ColumnAttribute("value", "s"));
			dataTable.setColumnAttribute(new ColumnAttribute("label", "s"));
			dataTable.setColumnAttribute(new ColumnAttribute("selected", "s"));
		}
		return dataTable;
	}


	/**
	 * Builds the first screen: the selection form plus all four buttons. This is the only place
	 * the buttons are created.
	 */
	private void getPdaHtmlVoByStartStep(final DataRow params, final DataRow result) {

		// The organisation defaults to the user's default org from authorityHelper. The other
		// selectors start empty and all of them are required.
		final SelectorBoxComponent selectorOrgCode=new SelectorBoxComponentHandler().build().setLabel(columnNameWith("org_code")).setName("org_code")
				.setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org").setRequire("y").setValueType("s");

		//线别下拉框
		final SelectorBoxComponent selectorPlCodeT=new SelectorBoxComponentHandler().build().setLabel(columnNameWith("pl_code_t")).setName("pl_code_t").setSelectorCode("bs_pl")
				.setRequire("y").setValueType("s");
		//工单下拉框
		final SelectorBoxComponent selectorMoCodeT=new SelectorBoxComponentHandler().build().setLabel(columnNameWith("mo_code_t")).setName("mo_code_t").setSelectorCode("bs_mo")
				.setRequire("y").setValueType("s");

		//调拨线别下拉框

		final SelectorBoxComponent selectorDevCodeT=new SelectorBoxComponentHandler().build().setLabel(columnNameWith("dev_code_t")).setName("dev_code_t")
				.setSelectorCode("whole_lpn_borrow_dev_code_t").setRequire("y").setValueType("s");
		// Sub-inventory and position are plain combo boxes with no selector code. Their options
		// presumably come from the two lookup methods above.
		final CheckBoxComponent comBoxSubCodeT=new ComboxComponentHandler().build().setLabel(columnNameWith("sub_code_t")).setName("sub_code_t")
				.setBaseData("combox", messageHelper.get("column.sub_code_t"), "sub_code_t")
				.setRequire("y")
				.setValueType("s");

		final CheckBoxComponent comBoxPosCodeT=new ComboxComponentHandler().build().setLabel(columnNameWith("pos_code_t")).setName("pos_code_t")
				.setBaseData("combox", messageHelper.get("column.pos_code_t"), "pos_code_t")
				.setRequire("y")
				.setValueType("s");

		final FormComponent form=new FormComponentHandler().build();
		form.setLabel("").setName("selectInfoForm");
		// The optional LPN text box triggers on enter and takes focus, so a scan can fill in the
		// position instead of the user picking it by hand.
		form.addComponent(selectorOrgCode).addComponent(selectorPlCodeT).addComponent(selectorMoCodeT).addComponent(selectorDevCodeT).addComponent(comBoxSubCodeT).addComponent(comBoxPosCodeT)
				.addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.get("smt.msg.0245")).setName("lpn_qrcode_find_pos_code_t")
				.setRequire("n").setTrigger("enter").setFocus("y"));

		PdaHtmlVo vo=new PdaHtmlVo();

		// The screen's current step is already "select_pos_code_t", so submitting this form
		// reaches that case in wholeLpnBorrow rather than "start".
		String currentStep="select_pos_code_t";
		String nextStep="scan_lpn";
		vo.addStep(currentStep, currentStep, nextStep, currentStep);

		vo.setFormComponent(form);
		// Registers the full button set on this first view. Later screens only choose which named
		// buttons to show.
		allButton(vo);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

	}


	/**
	 * Builds the LPN scan screen. The enter key submits to the next step. The info panel repeats
	 * the chosen position context.
	 */
	private void createInputLpnHtmlAfterSelectPosCodeT(final DataRow params, final DataRow result) {

		final FormComponent formComponent=new FormComponentHandler().build();
		formComponent.setLabel("").setName("lpnForm").setScanForm("y").addComponent(
				new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("common.ui.pda.lpnqrcode"))).setName("lpn_qrcode")
						.setFocus("y")
						.setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

		final InfoComponent infoComponent=createScanInfoComponent(params);

		final PdaHtmlVo pdaHtmlVo=new PdaHtmlVo();
		pdaHtmlVo.setFormComponent(formComponent);
		pdaHtmlVo.addInfoComponent(infoComponent);

		// Current and next step are both "scan_lpn", and the return step is the position
		// selection. Only the back-to-position button is shown.
		String lastStep="select_pos_code_t";
		String currentStep="scan_lpn";
		String nextStep="scan_lpn";
		String returnStep="select_pos_code_t";
		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
		pdaHtmlVo.addShowButtonComponent(new String[] {BUTTON_SELECT_POS_CODE_T});
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
	}


	/**
	 * Builds the quantity screen after an LPN scan. It can add a timed notification about other
	 * LPNs found for the same order.
	 */
	private void createInputQtyHtmlAfterScanLpn(final List<DataRow> subLpnRowList, final DataRow params, final DataRow result) {

		// The remaining quantity is prefilled only when it is positive. For example, 25 becomes
		// the default, while 0 or a negative value leaves the field empty.
		final BigDecimal remainQty=params.getNumeric("remain_qty");

		final InputComponent qtyComponent=new NumberComponentHandler().build().setLabel(messageHelper.get("smt.msg.0239")).setName("qty").setFocus("y")
				.setRequire("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep");

		if (NumberUtils.greater(remainQty, BigDecimal.ZERO)) {
			qtyComponent.setDefaultValue(remainQty);
		}

		final FormComponent formComponent=new FormComponentHandler().build().setLabel("").setName("qtyForm").setScanForm("y").addComponent(qtyComponent);

		DialogComponent notifyDialog=null;
		final InfoComponent infoComponent=createScanInfoComponent(params);

		if (!CollectionUtils.isEmpty(subLpnRowList)) {
			notifyDialog=new NotifyComponentHandler().build();
			// Joins the other LPNs with commas. Rows A1 and A2 give "A1,A2" in the message, next
			// to the scanned lpn.
			String tmp=subLpnRowList.stream().map(x -> x.getString("lpn")).collect(Collectors.joining(","));
			String msg=messageHelper.getAsFormat("smt.msg.0230", params.getString("lpn"), tmp);
			notifyDialog.setMessage(msg);
			//10秒后自动关闭
			notifyDialog.setCloseTime(10000);
		}

		// Going back from here returns to LPN scanning. Both the back button and the
		// back-to-position button are shown.
		String lastStep="scan_lpn";
		String currentStep="input_qty";
		String nextStep="input_qty";
		String returnStep="select_pos_code_t";

		final PdaHtmlVo pdaHtmlVo=new PdaHtmlVo();

		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
		pdaHtmlVo.addShowButtonComponent(new String[] {BUTTON_SELECT_POS_CODE_T, BUTTON_LAST});
		pdaHtmlVo.setFormComponent(formComponent);
		pdaHtmlVo.addInfoComponent(infoComponent);
		if (null != notifyDialog) {
			pdaHtmlVo.setDialogComponent(notifyDialog);
		}

		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
	}

	/**
	 * Builds the first serial-scan screen. Its step "scan_sn" has no case of its own, so its
	 * submission goes through the default branch.
	 */
	private void createInputSnHtmlAfterInputQty(final DataRow params, final DataRow result) {
		final FormComponent formComponent=new FormComponentHandler().build();
		formComponent.setLabel("").setName("snForm").setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", columnNameWith("sn"))).setName("sn_qrcode")
						.setFocus("y")
						.setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
		final InfoComponent infoComponent=createScanInfoComponent(params);

		String lastStep="input_qty";
		String currentStep="scan_sn";
		String nextStep="scan_sn";
		String returnStep="select_pos_code_t";
		final PdaHtmlVo pdaHtmlVo=new PdaHtmlVo();
		pdaHtmlVo.setFormComponent(formComponent);
		// The step's return target is the quantity step, the same value as lastStep.
		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, lastStep);
		pdaHtmlVo.addInfoComponent(infoComponent);
		pdaHtmlVo.addShowButtonComponent(new String[] {BUTTON_LAST, BUTTON_SELECT_POS_CODE_T});
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
	}

	/**
	 * Builds the serial screen again after each accepted serial. It adds the list of serials
	 * scanned so far and offers the completion button, which leads to save.
	 */
	private void createAppendSnInfoHtmlAfterInputSn(final DataRow params, final DataRow result) {
		final FormComponent formComponent=new FormComponentHandler().build();
		formComponent.setLabel("").setName("snForm").setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", columnNameWith("sn"))).setName("sn_qrcode")
						.setFocus("y")
						.setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
		//获取组合中已经扫描的sn
		List<DataRow> hasScanSnRowList=new ArrayList<>();
		// Counts the rows of lpn_whole_tree_table marked has_scan = "y". A missing or empty table
		// counts as zero.
		if (params.existsAndNotEmpty("lpn_whole_tree_table")) {
			DataTable lpnWholeTreeTable=params.getObject("lpn_whole_tree_table", DataTable.class);
			hasScanSnRowList=lpnWholeTreeTable.stream().filter(x -> x.existsAndNotEmpty("has_scan") && StringUtils.equals(x.getString("has_scan"), "y")).collect(Collectors.toList());
		}

		final InfoComponent infoComponent=createScanInfoComponent(params);
		final InfoComponent snInfoComponent=createSnInfoComponent(params);

		// The step just handled becomes the previous step, so "last step" goes back one serial
		// scan.
		String lastStep=PdaUtils.getCurrentStep(params);
		// Appends the scanned count to build a new step name for each scan, for example
		// "scan_lpn2" after two marked rows. It never equals "scan_lpn", so the next serial still
		// reaches the default case.
		String currentStep="scan_lpn"+hasScanSnRowList.size();
		String nextStep="scan_lpn"+hasScanSnRowList.size();
		String returnStep="select_pos_code_t";

		final PdaHtmlVo pdaHtmlVo=new PdaHtmlVo();
		pdaHtmlVo.setFormComponent(formComponent);
		pdaHtmlVo.addInfoComponent(infoComponent);
		// The serial panel is added only when createSnInfoComponent found serial data and returned
		// a non-null component.
		if (null != snInfoComponent) {
			pdaHtmlVo.addInfoComponent(snInfoComponent);
		}

		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, lastStep);
		pdaHtmlVo.addShowButtonComponent(new String[] {BUTTON_LAST, BUTTON_SELECT_POS_CODE_T, BUTTON_SN_COMPLETE});

		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
	}

	/**
	 * Builds the screen after a successful save. It shows a summary of what was saved and a short
	 * success dialog that returns the user to LPN scanning.
	 */
	private void createSuccessInfoHtmlAfterSave(final DataRow params, final DataRow result) {
		// The quantity is shown under the inventory_qty column label but comes from the entered
		// qty.
		final InfoComponent infoComponent=new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
				.addInfo(columnNameWith("org_code"), params.getString("org_code")).addInfo(columnNameWith("pl_code_t"), params.getString("pl_code_t")).addInfo(columnNameWith("mo_code_t"),
						params.getString("mo_code_t"))
				.addInfo(columnNameWith("dev_code_t"), params.getString("dev_code_t")).addInfo(columnNameWith("pos_code_t"), params.getString("pos_code_t")).addInfo(columnNameWith("lpn"),
						params.getString("lpn")).addInfo(columnNameWith("inventory_qty"), params.getNumeric("qty")).addInfo(columnNameWith("mtrl_code"), params.getString
						("mtrl_code"))
				.addInfo(columnNameWith("mtrl_name"), params.getString("mtrl_name")).addInfo(columnNameWith("mtrl_desc"), params.getString("mtrl_desc"));

		// The dialog closes after 2000 ms and jumps to "scan_lpn". The chosen position is kept, so
		// the next LPN can be borrowed straight away.
		final DialogComponent successDialog=new DialogComponentHandler().build().setTag("scanTip").setMessage(messageHelper.get("common.ui.pda.operatesuccess")).setAfterToolBtnFn("skipToStep")
				.setSkipToStep("scan_lpn").setCloseTime(2000);

		// The previous step is the position selection, so "last step" leaves LPN scanning rather
		// than going back into the finished borrow.
		String lastStep="select_pos_code_t";
		String currentStep="scan_lpn";
		String nextStep="scan_lpn";
		final PdaHtmlVo pdaHtmlVo=new PdaHtmlVo();
		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, lastStep);
		pdaHtmlVo.addInfoComponent(infoComponent);
		pdaHtmlVo.setDialogComponent(successDialog);
		pdaHtmlVo.addShowButtonComponent(new String[] {BUTTON_SELECT_POS_CODE_T, BUTTON_LAST});

		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
	}


	/**
	 * Builds the shared context panel. Every scan screen calls it, and each call runs the material
	 * lookup and, when mn_inc is present, the LPN lookup.
	 */
	private InfoComponent createScanInfoComponent(final DataRow params) {

		// Looks up all materials at the chosen position; they are shown as one comma-separated
		// line.
		final DataTable posCodeAllMtrlTable=smtWholeLpnBorrowService.getPosCodeAllMtrls(params);

		final InfoComponent infoComponent=new AppendInfosComponentHandler().build();
		infoComponent.setLabel("").setName("scanInfo");
		infoComponent.addInfo(columnNameWith("org_code"), params.getString("org_code"), "org_code");
		infoComponent.addInfo(columnNameWith("pl_code_t"), params.getString("pl_code_t"), "pl_code_t");
		infoComponent.addInfo(columnNameWith("mo_code_t"), params.getString("mo_code_t"), "mo_code_t");
		infoComponent.addInfo(columnNameWith("prod_code"), params.getString("prod_code"), "prod_code");
		infoComponent.addInfo(columnNameWith("dev_code_t"), params.getString("dev_code_t"), "dev_code_t");
		infoComponent.addInfo(columnNameWith("sub_code_t"), params.getString("sub_code_t"), "sub_code_t");
		infoComponent.addInfo(columnNameWith("pos_code_t"), params.getString("pos_code_t"), "pos_code_t");

		if (posCodeAllMtrlTable.isNotEmpty()) {

			// Collecting into a Set removes duplicate codes. Rows A, B, A give two entries, though
			// the output order of a set is not fixed.
			Set<String> mtrlCodeSet=posCodeAllMtrlTable.stream().map(x -> x.getString("mtrl_code")).collect(Collectors.toSet());

			StringBuilder mtrlCodeBuilder=new StringBuilder();

			// A comma is written before each entry except the first, so two codes become "A,B"
			// with no trailing comma.
			mtrlCodeSet.forEach(x -> {
				if (mtrlCodeBuilder.length() > 0) {
					mtrlCodeBuilder.append(",");
				}
				mtrlCodeBuilder.append(x);
			});
			infoComponent.addInfo(messageHelper.get("smt.msg.0287"), mtrlCodeBuilder.toString(), "mtrl_code_t_list");
		}

		// LPN details appear only after an LPN has been resolved into mn_inc. Before that, only
		// the position context is shown.
		if (params.existsAndNotEmpty("mn_inc")) {
			long mnInc=params.getLong("mn_inc");

			DataRow bsMnLpnRow=smtWholeLpnBorrowService.getBsMnLpnInfo(mnInc);
			// A failed lookup adds no LPN rows and does not raise an error.
			if (null != bsMnLpnRow) {
				infoComponent.addInfo(columnNameWith("lpn"), bsMnLpnRow.getString("lpn"), "lpn");
				infoComponent.addInfo(columnNameWith("remain_qty"), bsMnLpnRow.getNumeric("remain_qty"), "remain_qty");

				infoComponent.addInfo(columnNameWith("lpn_mp_stat"), columnMapHelper.getColumnValueName("lpn_mp_stat", bsMnLpnRow.getInt("lpn_mp_stat")),
						"lpn_mp_stat");
				infoComponent.addInfo(columnNameWith("mtrl_code"), bsMnLpnRow.getString("mtrl_code"), "mtrl_code");
				infoComponent.addInfo(columnNameWith("mtrl_name"), bsMnLpnRow.getString("mtrl_name"), "mtrl_name");

			}
		}

		// The entered quantity is shown only once qty exists, that is from the serial screens
		// onward.
		if (params.existsAndNotEmpty("qty")) {
			infoComponent.addInfo(messageHelper.get("smt.msg.1311"), params.getNumeric("qty"), "qty");
		}

		return infoComponent;
	}

	/**
	 * Returns null when there is no sn_table_for_vo, and callers have to check for that.
	 */
	private InfoComponent createSnInfoComponent(final DataRow params) {

		InfoComponent infoComponent=null;
		if (params.existsAndNotEmpty("sn_table_for_vo")) {
			infoComponent=new AppendInfosComponentHandler().build();
			infoComponent.setLabel(messageHelper.get("mes.msg.0728")).setName("scanInfo_SN");
			DataTable snTableForVo=params.getObject("sn_table_for_vo", DataTable.class);
			int snIndex=0;
			// Each serial is read from that row's lpn column. The running index 0, 1, 2 serves as
			// the unique key of each entry.
			for (DataRowImpl row : snTableForVo.getRows()) {
				infoComponent.addInfo(columnNameWith("sn"), row.getString("lpn"), snIndex+"");
				snIndex++;
			}

		}
		return infoComponent;
	}


	/**
	 * Creates the four flow buttons. Only "next" starts visible; the others stay hidden until a
	 * screen lists them in addShowButtonComponent.
	 */
	private void allButton(final PdaHtmlVo vo) {
		final ButtonComponent buttonNext=new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName(BUTTON_NEXT).setHide("n");
		final ButtonComponent buttonLast=new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep")).setName(BUTTON_LAST).setHide("y");
		final ButtonComponent buttonSelectPosCodeT=new ButtonComponentHandler().build().setLabel(messageHelper.get("smt.msg.0237")).setName(BUTTON_SELECT_POS_CODE_T)
				.setSkipToStep("select_pos_code_t").setAfterToolBtnFn("skipToStep").setTrigger("click").setHide("y");
		// The completion button submits with "save" as the target step, which the default case in
		// wholeLpnBorrow recognises so that it saves instead of scanning another serial.
		final ButtonComponent buttonSnComplete=new ButtonComponentHandler().build().setLabel(messageHelper.get("smt.msg.0238")).setName(BUTTON_SN_COMPLETE).setSkipToStep("save")
				.setAfterToolBtnFn("submitNextStep").setTrigger("click").setHide("y");
		vo.addButtonComponent(buttonNext).addButtonComponent(buttonSnComplete).addButtonComponent(buttonLast).addButtonComponent(buttonSelectPosCodeT);
	}


	/**
	 * Resolves a column key to its localised display label, which is used for every form label and
	 * info caption above.
	 */
	private String columnNameWith(final String column) {
		return messageHelper.getColumn(column);
	}


}
