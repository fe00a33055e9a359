/*
 * Runs a PDA screen flow for disassembly by LPN. disassyByLpn reads the current step from the
 * request, calls MasDisassyByLpnService for checks and saves, and then hands off to one view
 * builder. The steps go from start to select_disassy_code, then to scan_lpn, which repeats until a
 * submit and then returns to select_disassy_code. Scanned LPNs build up in the request row under
 * al_scan_lpn, so each scan screen shows the earlier ones. Every builder fills a PdaHtmlVo with
 * step names, a form, info blocks and buttons, and PdaUtils.convertToStepVueJsonObj writes that
 * object into result.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.common.service.mas.disassymanage.MasDisassyByLpnService;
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
 * <p>
 * 按LPN拆卸作业 PDA 视图服务
 * </p>
 */
public class MasPdaDisassyByLpnVoService extends BaseService {

	/**
	 * Does the document and LPN checks and the saves; this class only calls it between building
	 * views.
	 */
	@Autowired
	private MasDisassyByLpnService masDisassyByLpnService;

	/**
	 * 拆卸作业
	 *
	 * @param reqDataRow - 请求业务数据行
	 * @param result     - 执行结果数据行
	 */
	@MasterTransactional
	public DataRow disassyByLpn(DataRow reqDataRow, DataRow result) {
		// The step string picks the branch. An unknown step matches no case, so result comes back
		// as it was passed in.
		String step = PdaUtils.getCurrentStep(reqDataRow);

		// Only ClientConfirmException is caught here. Other exceptions, such as the
		// BusinessException thrown for a duplicate LPN, propagate out of this method.
		try {
			switch (step) {
				case "start":
					getPdaHtmlVoByStartStep(reqDataRow, result);
					break;

				case "select_disassy_code":
					// The document is checked before the scan screen is built, so a failed check
					// throws before anything is written to result.
					masDisassyByLpnService.checkDoc(reqDataRow);
					getPdaHtmlVoByLpn(reqDataRow, result);
					break;

				case "scan_lpn":
					// The per-LPN check and save run only on a plain scan. A request carrying any
					// non-empty is_submit skips them.
					if (reqDataRow.existsAndNotEmpty("lpn") && reqDataRow.notExistsOrIsEmpty("is_submit")) {
						masDisassyByLpnService.checkLpn(reqDataRow);
						//保存数据
						masDisassyByLpnService.lpnSaveData(reqDataRow);
					}

					// Only an is_submit of exactly "y" submits and ends. A non-empty is_submit
					// with any other value neither saves an LPN nor submits; it only redraws the
					// scan screen.
					if (reqDataRow.existsAndNotEmpty("is_submit") && "y".equals(reqDataRow.getString("is_submit"))) {
						masDisassyByLpnService.submitSaveData(reqDataRow);
						getPdaHtmlVoByStepEnd(reqDataRow, result);
					} else {
						getPdaHtmlVoByLpn(reqDataRow, result);
					}
					break;
				default:
					break;
			}
		} catch (ClientConfirmException e) {
			// Turns the confirmation exception into a confirm-dialog view, which is returned in
			// place of the normal result.
			return PdaUtils.convertToConfirmVoDefault(e, reqDataRow, result);
		}

		return result;
	}

	/**
	 * 开始
	 *
	 * @param reqDataRow - 请求业务数据行
	 * @param result     - 执行结果数据行
	 */
	private void getPdaHtmlVoByStartStep(DataRow reqDataRow, DataRow result) {
		// The org selector defaults to the user's default org from authorityHelper. The store name
		// is a span that is not required.
		FormComponent form = new FormComponentHandler().build().setLabel("")
			.setName(PdaConstants.PDA_FORM)
			.addComponent(new SelectorBoxComponentHandler().build()
				.setLabel(messageHelper.get("column.org_code")).setName("org_code")
				.setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org"))
			.addComponent(new SelectorBoxComponentHandler().build()
				.setLabel(messageHelper.get("column.store_code")).setName("store_code").setSelectorCode("bs_store"))
			.addComponent(new SpanComponentHandler().build()
				.setLabel(messageHelper.get("column.store_name")).setName("store_name").setRequire("n"))
			.addComponent(new SelectorBoxComponentHandler().build()
				.setLabel(messageHelper.get("column.disassy_code")).setName("disassy_code").setSelectorCode("mas_disassy"));

		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		// The screen is labelled select_disassy_code, so the next request from this form is sent
		// to that case of disassyByLpn.
		String currentStep = "select_disassy_code";
		String nextStep = "scan_lpn";
		String endStep = "select_disassy_code";

		pdaHtmlVo.addStep(currentStep, currentStep, nextStep, endStep);
		pdaHtmlVo.setFormComponent(form);

		// Must run after addStep, because setButtonComponent takes its branch from the current
		// step stored by addStep.
		setButtonComponent(pdaHtmlVo, reqDataRow);

		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, reqDataRow);
	}

	/**
	 * 设置按钮
	 *
	 * @param pdaHtmlVo  - PDA HTML 视图对象
	 * @param reqDataRow - 请求业务数据行
	 */
	private void setButtonComponent(PdaHtmlVo pdaHtmlVo, DataRow reqDataRow) {
		// Buttons are defined only for select_disassy_code. For any other step this method adds
		// nothing.
		String currentStep = pdaHtmlVo.getStepModel().getCurrentStep();

		switch (currentStep) {
			case "select_disassy_code":
				// Registers four buttons: a hidden jump back to select_disassy_code, a hidden
				// previous, a visible next, and a hidden submit that runs submitNextStep. The scan
				// screen reveals the hidden jump and submit buttons by name.
				pdaHtmlVo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("mas.msg.0504"))
						.setName("select_disassy_code").setHide("y").setTrigger("click").setAfterToolBtnFn("skipToStep")
						.setSkipToStep("select_disassy_code"))
					.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep"))
						.setName("lastButton").setHide("y"))
					.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep"))
						.setName("nextButton").setHide("n"))
					.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.button.submit"))
						.setName("submit_click").setHide("y").setTrigger("click").setAfterToolBtnFn("submitNextStep")
						.setSkipToStep("select_disassy_code"));
				break;
			default:
				break;
		}
	}

	/**
	 * 扫描LPN
	 *
	 * @param reqDataRow - 请求业务数据行
	 * @param result     - 执行结果数据行
	 */
	private void getPdaHtmlVoByLpn(DataRow reqDataRow, DataRow result) {
		// A single required LPN field. Pressing enter runs submitNextStep, which posts back to the
		// scan_lpn case.
		FormComponent form = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
			.addComponent(new TextBoxComponentHandler().build()
				.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("mas.msg.0554"))).setName("lpn")
				.setRequire("y").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

		// The empty table and zero total are what the screen uses when it is first reached from
		// select_disassy_code and no LPN has been scanned.
		DataTable lpnDataTable = new DataTable();
		BigDecimal qtys = BigDecimal.ZERO;

		InfoComponent lpnInfoComponent = new InfosComponentHandler().build();
		lpnInfoComponent.setLabel(messageHelper.get("mas.msg.0559")).setName("al_scan_lpn");

		// A row is added only when the request came from the scan step and carries an LPN.
		// Arriving from document selection leaves the list empty.
		if ("scan_lpn".equals(reqDataRow.getString("current_step")) && reqDataRow.existsAndNotEmpty("lpn")) {
			// 新增一行数据到lpn列表中
			DataRowImpl lpnDataRow = new DataRowImpl();
			lpnDataRow.setObject("lpn", reqDataRow.getString("lpn"));
			lpnDataRow.setObject("lpn_qty", reqDataRow.getNumeric("lpn_qty"));
			lpnDataRow.setDate("scan_date", new Date());

			// Appends to the table already carried in the request, so the list grows across scans.
			// On the first scan a new table is stored under al_scan_lpn instead.
			if (reqDataRow.existsAndNotEmpty("al_scan_lpn")) {
				lpnDataTable = reqDataRow.getObject("al_scan_lpn", DataTable.class);
				lpnDataTable.add(lpnDataRow);
			} else {
				lpnDataTable.add(lpnDataRow);
				reqDataRow.setObject("al_scan_lpn", lpnDataTable);
			}

			// 校验LPN是否重复扫描
			long count = lpnDataTable.stream().filter(e -> Objects.equals(e.getString("lpn"), reqDataRow.getString("lpn"))).count();
			// The check runs after the append, so a count above 1 means the LPN was already
			// listed. For example, scanning A, B, A gives A a count of 2 and throws.
			if (count > 1) {
				String msg = messageHelper.getAsFormat("mas.msg.0560", reqDataRow.getString("lpn"));
				throw new BusinessException(msg);
			}

			//汇总已扫描LPN的数量
			qtys = lpnDataTable.stream().filter(x -> NumberUtils.greater(x.getNumeric("lpn_qty"), BigDecimal.ZERO))
				.map(o -> o.getNumeric("lpn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
		}

		// The header repeats the document fields from the request row.
		InfoComponent scanInfoComponent = new InfosComponentHandler().build()
			.setLabel("").setName("scanInfo")
			.addInfo(messageHelper.get("column.org_code"), reqDataRow.getString("org_code"));
		scanInfoComponent.addInfo(messageHelper.getColumn("disassy_code"), reqDataRow.getString("disassy_code"));
		scanInfoComponent.addInfo(messageHelper.getColumn("prod_code"), reqDataRow.getString("prod_code"));
		scanInfoComponent.addInfo(messageHelper.getColumn("store_code"), reqDataRow.getString("store_code"));
		scanInfoComponent.addInfo(messageHelper.get("mas.msg.0557"), reqDataRow.getString("cmp_qty_and_uncmp_qty"));
		scanInfoComponent.addInfo(messageHelper.getColumn("prod_name"), reqDataRow.getString("prod_name"));
		scanInfoComponent.addInfo(messageHelper.getColumn("prod_desc"), reqDataRow.getString("prod_desc"));
		scanInfoComponent.addInfo(messageHelper.getColumn("lotno"), reqDataRow.getString("lotno"));
		scanInfoComponent.addInfo(messageHelper.getColumn("sku_code"), reqDataRow.getString("sku_code"));

		// Stored back on the request row; it is zero until an LPN has been scanned.
		reqDataRow.setNumeric("tobe_submit_qty", qtys);

		if ("scan_lpn".equals(reqDataRow.getString("current_step"))) {
			// Shows the total against the row count. For example, two LPNs of 5 and 3 show "8/2".
			scanInfoComponent.addInfo(messageHelper.get("mas.msg.0558"),
				reqDataRow.getString("tobe_submit_qty") + "/" + lpnDataTable.size());
		}

		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		String currentStep = "scan_lpn";
		String nextStep = "scan_lpn";
		String endStep = "scan_lpn";

		pdaHtmlVo.addStep(currentStep, currentStep, nextStep, endStep);
		pdaHtmlVo.setFormComponent(form);
		pdaHtmlVo.addInfoComponent(scanInfoComponent);

		// 已扫描的LPN列表
		if ("scan_lpn".equals(reqDataRow.getString("current_step"))) {

			// 根据扫描时间倒序排列集合
			List<DataRowImpl> scanLpns = lpnDataTable.stream()
				.sorted(Comparator.comparing(j -> j.getDate("scan_date"), Comparator.reverseOrder())).collect(Collectors.toList());
			// Rows are sorted by scan_date with the newest first. Each row is shown as
			// lpn/quantity with an empty label.
			scanLpns.forEach(dataRow -> lpnInfoComponent
				.addInfo("", dataRow.getString("lpn") + "/" + dataRow.getString("lpn_qty")));

			// The list block is added only once al_scan_lpn exists on the request.
			if (reqDataRow.existsAndNotEmpty("al_scan_lpn")) {
				pdaHtmlVo.addInfoComponent(lpnInfoComponent);
			}
		}

		// 添加显示按钮组件
		pdaHtmlVo.addShowButtonComponent("select_disassy_code", "submit_click");
		// The call before this reveals the back-to-selection and submit buttons that the start
		// screen registered as hidden.
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, reqDataRow);

	}

	/**
	 * 完成
	 *
	 * @param reqDataRow - 请求业务数据行
	 * @param result     - 执行结果数据行
	 */
	private void getPdaHtmlVoByStepEnd(DataRow reqDataRow, DataRow result) {
		// Rebuilds the same form as the start screen, so the next operation starts again from
		// document selection.
		FormComponent form = new FormComponentHandler().build().setLabel("")
			.setName(PdaConstants.PDA_FORM)
			.addComponent(new SelectorBoxComponentHandler().build()
				.setLabel(messageHelper.get("column.org_code")).setName("org_code")
				.setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org"))
			.addComponent(new SelectorBoxComponentHandler().build()
				.setLabel(messageHelper.get("column.store_code")).setName("store_code").setSelectorCode("bs_store"))
			.addComponent(new SpanComponentHandler().build()
				.setLabel(messageHelper.get("column.store_name")).setName("store_name").setRequire("n"))
			.addComponent(new SelectorBoxComponentHandler().build()
				.setLabel(messageHelper.get("column.disassy_code")).setName("disassy_code").setSelectorCode("mas_disassy"));

		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		String currentStep = "select_disassy_code";
		String nextStep = "scan_lpn";
		String endStep = "select_disassy_code";
		pdaHtmlVo.addStep(currentStep, currentStep, nextStep, endStep);
		pdaHtmlVo.setFormComponent(form);

		setButtonComponent(pdaHtmlVo, reqDataRow);

		// Names of fields to reset when the success tip closes. The lpn field is cleared in every
		// case.
		List<String> clears = new ArrayList<>();
		DataRow masDisassyDataRow = checkHelper.checkData("mas_disassy", reqDataRow, 0L);

		// After the submit, the document is reloaded. If its uncmp_qty is zero, the store and
		// disassembly code are cleared as well. A document with uncompleted quantity left keeps
		// both.
		if (null != masDisassyDataRow && NumberUtils.equal(masDisassyDataRow.getNumeric("uncmp_qty"), BigDecimal.ZERO)) {
			clears.add("store_code");
			clears.add("disassy_code");
		}
		// The success tip jumps back to select_disassy_code, clears the named fields and has a
		// close time of 2000.
		pdaHtmlVo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
			.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
			.setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep)
			.addClearComponent("lpn").setClears(clears).setCloseTime(2000));

		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, reqDataRow);
	}
}
