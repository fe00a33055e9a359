/*
 * Drives a PDA screen flow that collects, in batches, the spare-part detail lines of an outbound
 * audit document. The start step returns a form for choosing an org and an audit code. The
 * select_org_code step returns a multi-select table of the remaining detail rows, loaded from a
 * server URL. The select_smd_dt_detail step asks for confirmation and then saves each selected row
 * through EamSpareCollectService. After saving, the remaining rows are reloaded to decide whether
 * to stay on the table or send the operator back to pick another document; pdaParam carries
 * selections between requests and dataRow receives the built view.
 */
package com.renvevex.ims.eam.service.pdaview;

import com.renvevex.ims.common.service.eam.sparemanage.EamSpareCollectService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CacheComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ConfirmComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

public class EamPdaSpareCollectVoService extends BaseService {
	@Autowired
	private EamSpareCollectService eamSpareCollectService;
	
	/**
	 * Returns dataRow filled by the step builder. When a ClientConfirmException is thrown, it
	 * returns instead the confirm view that PdaUtils builds from that exception.
	 */
	public DataRow getPdaHtmlVoByStepSpareCollect(DataRow pdaParam,DataRow dataRow) {
		String currentStep = PdaUtils.getCurrentStep(pdaParam);
		try {
			switch (currentStep) {
			case "start":// 开始
				getPdaHtmlVoByStartStep(pdaParam, dataRow);
				break;
			case "select_org_code":// 选择机构和采集单
				this.getPdaHtmlVoByStepDetailed(pdaParam, dataRow);
				break;
			case "select_smd_dt_detail":
				// A request with collect set to "y" never saves anything; it raises the
				// eam.msg.0360 confirmation to the client instead.
				if (pdaParam.exists("collect") && "y".equals(pdaParam.getString("collect"))) {
					throw new ClientConfirmException("confirm", messageHelper.get("eam.msg.0360"));
				}
				// Saving happens only when confirm is "y". Any other request at this step leaves
				// dataRow untouched and returns it as is.
				if (pdaParam.exists("confirm") && "y".equals(pdaParam.getString("confirm"))) {
					DataTable auSmdDtTable = pdaParam.getObject("au_smd_dt_table", DataTable.class);
					// One server timestamp and one user code are read before the loop, so every
					// row in the batch is written with the same values.
					Date now = masterDaoHelper.getServerDateTime();
					// requireNonNull throws NullPointerException when no user is available. That
					// is not a ClientConfirmException, so it leaves the method instead of becoming
					// a confirm view.
					String userCode = Objects.requireNonNull(requestHelper.getUser()).getUserCode();
					StringBuilder sBuilder = new StringBuilder();
					int errorCount = 0;
					// Each row is inserted inside its own try, so a failing row is only counted
					// and the remaining rows are still inserted; one failure never aborts the
					// batch.
					for (int i = 0; i < auSmdDtTable.size(); i++) {
						DataRow dataRow2 = auSmdDtTable.get(i);
						try {
							this.eamSpareCollectService.insertDb(dataRow2, now, userCode);
						} catch (Exception ex) {
							errorCount++;
							// 只收集前三条错误信息
							if (errorCount <= 3) {
								if (sBuilder.length() > 0) {
									sBuilder.append("\n");
								}
								sBuilder.append(ex.getMessage());
							}
						}
					}
					StringBuilder message = new StringBuilder();
					// Example: 5 selected rows with 2 failures give the error message formatted
					// with 5, 3 and 2, followed by the two exception messages on separate lines.
					// With 5 failures the counts read 5, 0 and 5, but only the first three
					// exception messages are appended.
					if (errorCount == 0) {
						message.append(
								messageHelper.getAsFormat("common.ui.batch.operator.msg", auSmdDtTable.size(), auSmdDtTable.size() - errorCount, errorCount));
					} else {
						message.append(messageHelper.getAsFormat("common.ui.batch.operator.error.msg", auSmdDtTable.size(), auSmdDtTable.size() - errorCount,
								errorCount)).append("\n").append(sBuilder.toString());
					}
					this.getPdaHtmlVoByStepEnd(pdaParam, dataRow, message, errorCount);
				}
				break;
			default:
				break;
			}
			return dataRow;
		} catch (ClientConfirmException e) {
			return PdaUtils.convertToConfirmVoDefault(e,pdaParam,dataRow);
		}
	}
		
	// 获取采集单
	private void setDefaultPdaLpnSample(DataRow pdaParam, DataRow dataRow) {
		// 询问选择采集单
		DialogComponent dialog = new ConfirmComponentHandler().build().setMessage(messageHelper.getAsFormat("eam.msg.0360")).setName("confirm").setYesOrNoBtn("y");
		PdaHtmlVo vo = new PdaHtmlVo();
		vo.setDialogComponent(dialog);

		String last = "select_org_code";
		String current = "select_smd_dt_detail";
		vo.addStep(last, current, current, current);

		pdaParam.setString("current_step", current);
		pdaParam.setString("next_step", current);

		dataRow.setObject("pda_html_vo", vo);
		dataRow.setObject("pda_data", pdaParam);
	}

	/**
	 * Reloads the rows still open for the audit code through getEamAuSmdDtCollectList to choose
	 * where the flow goes after a batch save. message and errorCount come from the save loop; they
	 * set the dialog text and whether a close button is added.
	 */
	private void getPdaHtmlVoByStepEnd(DataRow pdaParam, DataRow dataRow, StringBuilder message, 
			int errorCount) {
		PdaHtmlVo vo = new PdaHtmlVo();
		DataRow result = this.eamSpareCollectService.getEamAuSmdDtCollectList(pdaParam);
		DataTable auSmdDtTable = result.getObject("au_smd_dt_table", DataTable.class);
		
		String lastStep = "select_smd_dt_detail";
		String currentStep = null;
		String nextStep = null;
		// When no rows remain, a note naming the audit code is appended to the message. The dialog
		// then skips to select_org_code and clears audit_code, so a new document can be chosen.
		if (auSmdDtTable.size() == 0) {
			message.append("\n").append(messageHelper.getAsFormat("eam.msg.0361", pdaParam.getString("audit_code")));
			List<String> clearsList = new ArrayList<>();
			clearsList.add("audit_code");
			currentStep = "select_org_code";
			nextStep = "select_smd_dt_detail";
			vo.addStep(lastStep, currentStep, nextStep, currentStep);
			//添加提示框组件，采集明细已无剩余时返回选择采集单
			DialogComponent dialogComponent = new ScanTipComponentHandler().build();
			dialogComponent.setTag("dialog");
			// The close button is added only when at least one row failed, and it too skips to
			// select_org_code.
			if (errorCount > 0) {
				dialogComponent.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.button.close")).setAfterToolBtnFn("skipToStep").setSkipToStep("select_org_code"));
			}
			dialogComponent.setMessage(message.toString()).setAfterToolBtnFn("skipToStep").setSkipToStep("select_org_code").setClears(clearsList);
			vo.setDialogComponent(dialogComponent);
		} else {
			// Rows remain, so the dialog returns to the table step. The cache component with
			// updateTable "y" is attached so the client refreshes the table.
			currentStep = "select_smd_dt_detail";
			nextStep = "select_smd_dt_detail";
			vo.addStep(lastStep, currentStep, nextStep, currentStep);
			DialogComponent dialogComponent = new ScanTipComponentHandler().build();
			dialogComponent.setTag("dialog");
			if (errorCount > 0) {
				dialogComponent.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.button.close")));
			}
			dialogComponent.setAfterToolBtnFn("skipToStep").setSkipToStep("select_smd_dt_detail").setMessage(message.toString());
			vo.setDialogComponent(dialogComponent);
			CacheComponent cacheComponent = new CacheComponent();
			cacheComponent.setUpdateTable("y");
			vo.setCacheComponent(cacheComponent);
		}

		PdaUtils.convertToStepVueJsonObj(dataRow, vo, currentStep,pdaParam);
	}

	/**
	 * Builds the detail table bound to au_smd_dt_table and loaded from the given URL, with several
	 * rows selectable at once. setNullTableNotToNext is set to "y" and paired with the
	 * eam.msg.0375 message naming the audit code, for the case where the table comes back empty.
	 */
	private void getPdaHtmlVoByStepDetailed(DataRow pdaParam, DataRow dataRow) {
		TableComponent smdRecTableComponent = new TableComponentHandler().build();
		smdRecTableComponent.setBaseData("table", null, "au_smd_dt_table");
		smdRecTableComponent.addColModel("org_code", "y", null, null);
		smdRecTableComponent.addColModel("smd_code", "n", null, null);
		smdRecTableComponent.addColModel("smd_name", "n", null, null);
		smdRecTableComponent.addColModel("store_code", "n", null, null);
		smdRecTableComponent.addColModel("store_name", "n", null, null);
		smdRecTableComponent.addColModel("qty", "n", null, null);
		smdRecTableComponent.addColModel("created_by", "n", null, null, messageHelper.get("column.eam_out_name"));
		smdRecTableComponent.addColModel("created_name", "n", null, null, messageHelper.get("column.mn_out_name"));
		smdRecTableComponent.addColModel("created_date", "n", null, null, messageHelper.get("column.eam_out_date"));
		smdRecTableComponent.setMultiSelect("y");
		smdRecTableComponent.setNullTableNotToNext("y");
		smdRecTableComponent.setNullDataMessage(messageHelper.getAsFormat("eam.msg.0375", pdaParam.getString("audit_code")));
		smdRecTableComponent.setUrl("/eam/eamSpareManager/getEamAuSmdDtCollectList");
		
		PdaHtmlVo vo = new PdaHtmlVo();
		String current = "select_smd_dt_detail";
		String next = "select_smd_dt_detail";
		String last = "select_org_code";
		String retrunStep = "select_org_code";
		vo.addStep(last, current, next, retrunStep);
		vo.addTableComponent(smdRecTableComponent);
		// Reveals the collect, refresh and select-bill buttons, which the start step created
		// hidden.
		vo.addShowButtonComponent(new String[] { "collectButton", "refreshButton", "selectBillButton" });
		PdaUtils.convertToStepVueJsonObj(dataRow, vo, current,pdaParam);
	}
	private void getPdaHtmlVoByStartStep(DataRow pdaParam, DataRow dataRow) {
		// 创建Form组件
		FormComponent form = new FormComponentHandler().build().setLabel("").setName("selectBillForm");
		// 添加组件
		form.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code"))
				.setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select"))
				.setSelectorCode("ims_org")).addComponent(
				new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.eam_out_audit_code"))
						.setName("audit_code").setSelectorCode("eam_au_smd_hd_out_qty").setFocus("y"));
		// 创建PDA方法块
		PdaHtmlVo vo = new PdaHtmlVo();
		// 方法块属性
		String currentStep = "select_org_code";
		String nextStep = "select_smd_dt_detail";
		String returnStep = "select_org_code";
		vo.addStep(currentStep, currentStep, nextStep, returnStep);// 上一步，当前步，下一步，返回步
		vo.setFormComponent(form);
		// The next button is the only visible one here; the select-bill button jumps back to
		// select_org_code on click, and the other two wait for the table step to show them.
		vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"))
				.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectbill")).setName("selectBillButton").setHide("y")
						.setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("select_org_code"))
				.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.refresh")).setName("refreshButton").setHide("y"))
				.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("eam.msg.0359")).setName("collectButton").setHide("y"));
		PdaUtils.convertToStepVueJsonObj(dataRow, vo, currentStep,pdaParam);
	}
}
