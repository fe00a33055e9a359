/*
 * Runs a step-by-step PDA dialog that binds a scanned material reel to a feeder position and a
 * tray, then pushes the result to a third-party WMS and saves it. Each request names its step, and
 * thirdTrayBind dispatches on that name: it calls the matching check or action on
 * SmtThirdTrayBindService, then builds the screen for the following step. Each screen is a
 * PdaHtmlVo holding a form, info panels, buttons, an optional dialog and step links, which
 * PdaUtils.convertToStepVueJsonObj writes into result. The params row is the state shared by all
 * steps, and the builders read values such as m3, lpn and mtrl_code from it and set the once-only
 * tip flags on it. Steps run in the order select_mo_code, scan_lpn, scan_pos, input_qty when
 * required, scan_tray, input_start_x and input_start_y, after which the flow returns to scan_lpn.
 */
package com.renvevex.ims.smt.service.pdaview;

import com.renvevex.ims.common.service.smt.equipmanage.SmtThirdTrayBindService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.IntComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 
 * Title: SmtPdaThirdTrayBindVoService
 * 
 * Description: 第三方wms物料绑料服务
 *
 */
public class SmtPdaThirdTrayBindVoService extends BaseService {

	/**
	 * Every check, lookup, WMS push and save in this class goes through this service; the methods
	 * here only order those calls and build the screens.
	 */
	@Autowired
	private SmtThirdTrayBindService smtThirdTrayBindService;
	
	/**
	 * Used only by buildAndSetInfoComponent, to turn the integer lpn_mp_stat held in m3 into its
	 * display name.
	 */
	@Autowired
	private ColumnMapHelper columnMapHelper;
	/**
	 * 静电报警提示标记
	 */
	private static final String HAS_SHOWN_ESD_TIP = "has_shown_esd_tip";
	/**
	 * 材料极性提示标记
	 */
	private static final String HAS_SHOWN_POLE_VALUE_TIP = "has_shown_pole_value_tip";
	
	/**
	 * 
	 * thirdTrayBind:第三方WMS物料绑料<br/>
	 *
	 */
	public DataRow thirdTrayBind(final DataRow params, final DataRow result) {
		// The step name is the step the device is submitting. Each case runs the service check for
		// that step's input before it builds the next screen, so no screen is built if the check
		// call does not return normally.
		String currentStep = PdaUtils.getCurrentStep(params);
        // An unknown step matches no case, and result is returned as it was passed in.
        switch (currentStep) {
            case "start":
                this.getPdaHtmlVoByStartStep(params, result);
                break;
            // The start screen is registered as select_mo_code, so submitting the order, line and
            // device selection arrives here and leads to the reel scan screen.
            case "select_mo_code":
            	// 校验扫描界面数据
            	smtThirdTrayBindService.checkStepSelectMoCode(params);
            	this.getPdaHtmlVoByStepScanLpn(params, result);
                break;
            case "scan_lpn":
            	// 物料条码校验
            	smtThirdTrayBindService.checkScanLpn(params);
                this.getPdaHtmlVoByStepScanPos(params, result);
                break;
            case "scan_pos":
            	// 表单域校验
            	smtThirdTrayBindService.checkScanPos(params);
            	// 前置检查和处理
            	smtThirdTrayBindService.beforeCheckQty(params);
            	// When is_rack is "y", the quantity entry and the invokeMtrlQdOrLpnBorrow call are
            	// both skipped, and the flow goes straight to the tray scan.
            	if (params.existsAndNotEmpty("is_rack") && "y".equals(params.getString("is_rack"))) {
            		getPdaHtmlVoByStepScanTrayCode(params, result);
                } else {
                	// When is_qty is absent, null or "n", the borrow call runs now and the tray
                	// scan follows. For any other value, such as "y", the quantity screen is shown
                	// first, and the borrow call waits for the input_qty case.
                	if (params.notExistsOrIsNull("is_qty") || "n".equals(params.getString("is_qty"))) {
                		smtThirdTrayBindService.invokeMtrlQdOrLpnBorrow(params);
                    	this.getPdaHtmlVoByStepScanTrayCode(params, result);
                	} else {
                    	this.getPdaHtmlVoByStepInputQty(params, result);
                	}
                }
                break;
            case "input_qty":
            	// 校验确认人员权限
            	smtThirdTrayBindService.validateConfirmAuthority(params);
            	// This is the same borrow call as the non-quantity path of scan_pos. Here it runs
            	// only after validateConfirmAuthority has returned for the entered quantity.
            	smtThirdTrayBindService.invokeMtrlQdOrLpnBorrow(params);
                this.getPdaHtmlVoByStepScanTrayCode(params, result);
                break;
            case "scan_tray":
            	// 校验料盘
            	smtThirdTrayBindService.checkScanTray(params);
            	this.getPdaHtmlVoByStepInputStartX(params, result);
            	break;
            case "input_start_x":
            	// 校验料盘内起点x
            	smtThirdTrayBindService.checkInputStartX(params);
            	getPdaHtmlVoByStepInputStartY(params, result);
            	break;
            // The final step keeps a strict order: it checks, then sets the sync flag, then pushes
            // the tray confirmation, then pushes the bind information, and only then saves. If any
            // earlier call throws, save is never reached.
            case "input_start_y":
            	// 保存执行前置校验
            	smtThirdTrayBindService.checkBeforeSave(params);
            	// 同步发送标记
            	params.setObject("is_send_synch", "y");
            	// --推第三方wms接收的料盘确认信息
            	smtThirdTrayBindService.sendMtrlRegTrayForDevDepthDock(params);
            	// --推第三方wms接收的绑料信息
            	smtThirdTrayBindService.sendFeederBindForDevDepthDock(params);
            	// 数据保存&创建历史记录
            	smtThirdTrayBindService.save(params);
                // Builds the summary screen and the success dialog, which send the device back to
                // scan_lpn for the next reel.
                this.getPdaHtmlVoByStepScanEnd(params, result);
            	break;
            default:
            	break;
        }
        // The builders fill the caller's result object, and that same instance is returned.
        return result;
    }
	
	/**
	 * 
	 * scanTrayFeedingLpnFindMo:扫描物料条码获取关联工单<br/>
	 *
	 */
	public DataRow scanTrayFeedingLpnFindMo(Params params) {
		// 设置第三方方法入参lpn参数
		params.setString("lpn_qrcode", params.getString("scan_lpn_find_mo_code"));
		// The value typed in the start screen's scan_lpn_find_mo_code box is first copied into
		// lpn_qrcode, the same key the reel scan form submits, and then the lookup is delegated to
		// the service.
		return smtThirdTrayBindService.scanLpnFindMo(params);
	}
	
	/**
	 * 
	 * getPdaHtmlVoByStartStep:设定<em>主对象操作</em>的初始参数.<br>
	 * 
	 */
	private void getPdaHtmlVoByStartStep(final DataRow params, final DataRow result) {
		// The organisation selector starts at authorityHelper's default organisation. The MO
		// lookup box is optional, submits when enter is pressed, and takes focus when the screen
		// opens.
		FormComponent formComponent =
				new FormComponentHandler().build().setLabel("").setName("pdaform")
						.addComponent(
						    new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code"))
						            .setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org"))
						.addComponent(
								new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.pl_code"))
								        .setName("pl_code").setSelectorCode("bs_pl"))
				        .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.mo_code"))
				                .setName("mo_code").setSelectorCode("bs_mo"))
				         .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.dev_code"))
				        		 .setName("dev_code").setSelectorCode("bs_dev"))
				        .addComponent(new TextBoxComponentHandler().build()
				                .setLabel(messageHelper.get("smt.msg.0155"))
				                .setName("scan_lpn_find_mo_code").setRequire("n").setTrigger("enter").setFocus("y"));
		PdaHtmlVo vo = new PdaHtmlVo();
		// Both the current and the next step of the start screen are select_mo_code, because a
		// submission from this form is handled by the select_mo_code case of the dispatcher.
		String currentStep = "select_mo_code";
		String nextStep = "scan_lpn";
		// 主对象扫码位于主表单：表单中_跳转步骤相同
		vo.addStep(currentStep, currentStep, nextStep, currentStep);
		vo.setFormComponent(formComponent);
		// setButtonComponent reads the current step from vo's step model, so it must be called
		// after addStep.
		this.setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	
	/**
	 * 
	 * getPdaHtmlVoByStepScanLpn:步骤：扫描料条码<br>
	 * 
	 * @param params
	 *            请求数据
	 * @param result
	 *            返回数据
	 */
	private void getPdaHtmlVoByStepScanLpn(final DataRow params, final DataRow result) {
		// The scan form submits the scanned lpn_qrcode when enter is pressed, through the
		// submitNextStep override.
		FormComponent formComponent =
				new FormComponentHandler().build().setName("scan_code_form").setScanForm("y")
						.addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper
								        .getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.get("common.ui.pda.lpnqrcode")})
						).setName("lpn_qrcode").setFocus("y").setTriggerOverride("enter")
								.setAfterToolBtnFnOverride("submitNextStep"));
		// This panel repeats the organisation, line, order and device that were chosen on the
		// start screen, and reads them back from params.
		InfoComponent scanInfoComponent =
				new InfosComponentHandler().build().setLabel("").setName("scanInfo")
						.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"),
								"org_code")
						.addInfo(messageHelper.get("column.pl_code"), params.getString("pl_code"),
								"pl_code")
						.addInfo(messageHelper.get("column.mo_code"), params.getString("mo_code"),
								"mo_code")
						.addInfo(messageHelper.get("column.dev_code"), params.getString("dev_code"),
								"dev_code");
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_lpn";
		String returnStep = "select_mo_code";
		// The addStep arguments are, in order, the previous step taken from the request, the
		// current step, the next step and the return step. Here the next step equals the current
		// step, and the return step leads back to order selection.
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, returnStep);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		this.setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	
	/**
	 * 
	 * getPdaHtmlVoByStepInputQty:步骤：通过提示界面输入物料条码数量<br>
	 * 
	 * @param params
	 *            请求数据
	 * @param result
	 *            返回数据
	 */
	private void getPdaHtmlVoByStepInputQty(final DataRow params, final DataRow result) {
		FormComponent formComponent =
				new FormComponentHandler().build().setName("scan_code_form").setScanForm("y")
						.addComponent(new IntComponentHandler().build().setLabel(messageHelper
								        .getAsFormat("common.ui.pda.pleaseinput", new Object[] {messageHelper.getColumn("inventory_qty")})
	                    ).setName("inventory_qty").setTag("number").setRequire("y")
	                            .setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
		// Builds the shared reel panel, which needs an m3 DataRow in params.
		InfoComponent scanInfoComponent = this.buildAndSetInfoComponent(params);
		
		PdaHtmlVo vo = new PdaHtmlVo();
		// 首次步入时显示物料极性提示
        if (params.notExists(HAS_SHOWN_POLE_VALUE_TIP)) {
        	DialogComponent poleValueTipComponent = this.createPoleValueTipComponent(params);
        	if (null != poleValueTipComponent) {
        		vo.setDialogComponent(poleValueTipComponent);
        	}
			// The flag is set even when no pole tip exists. After that, neither this screen nor
			// the summary screen builds a pole tip again during this flow.
			params.setObject(HAS_SHOWN_POLE_VALUE_TIP, "y");
        } 
		// Submitting this form reaches the input_qty case, which checks the confirmer's authority
		// before the borrow call.
		String currentStep = "input_qty";
		String returnStep = "scan_lpn";
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, returnStep);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		this.setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	
	/**
	 * 
	 * getPdaHtmlVoByStepScanPos:步骤：扫描物料条码位号<br>
	 * 
	 * @param params
	 *            请求数据
	 * @param result
	 *            返回数据
	 */
	private void getPdaHtmlVoByStepScanPos(final DataRow params, final DataRow result) {
		// This step takes the required pos_code, which checkScanPos validates when the form is
		// submitted.
		FormComponent formComponent =
				new FormComponentHandler().build().setName("scan_code_form").setScanForm("y")
						.addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper
					    .getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.getColumn("pos_code")})
						).setName("pos_code").setRequire("y").setFocus("y").setTriggerOverride("enter")
								.setAfterToolBtnFnOverride("submitNextStep"));
		
		InfoComponent scanInfoComponent = this.buildAndSetInfoComponent(params);
		
		PdaHtmlVo vo = new PdaHtmlVo();
		
		// 静电报警提示
		if (params.notExists(HAS_SHOWN_ESD_TIP)) {
			DialogComponent esdTipComponent = this.createEsdTipComponent(params);
			if (null != esdTipComponent) {
				vo.setDialogComponent(esdTipComponent);
			}
			// As with the pole tip, the ESD flag is recorded even when esd_tip is empty, so the
			// ESD check happens only once per flow.
			params.setObject(HAS_SHOWN_ESD_TIP, "y");
		}
		
		String currentStep = "scan_pos";
		// 返回上一步
		String returnStep = "scan_lpn";
		// 下一步
		String nextStep = "scan_pos";
		// For example, when is_qty is "y" the step model points next to input_qty, and when it is
		// missing or "n" it stays on scan_pos. The dispatcher still makes its own choice from
		// is_qty and is_rack.
		if (params.existsAndNotNull("is_qty") && "y".equals(params.getString("is_qty"))) {
			nextStep = "input_qty";
		}
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, returnStep);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		this.setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	
	/**
	 * 
	 * buildAndSetInfoComponent:扫描信息展示通用构建及设置<br>
	 *
	 */
	private InfoComponent buildAndSetInfoComponent(final DataRow params) {
		// m3 is used without a null check, so every screen that builds this panel requires params
		// to hold an m3 DataRow.
		DataRow m3 = params.getObject("m3", DataRow.class);
		// Four rows are always present: the reel, its mapped status, the material code, and the
		// remaining quantity from m3.
		InfoComponent scanInfoComponent =
				new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
		.appendScanInfo(messageHelper.get("column.lpn"), params.getString("lpn"), "lpn")
		 .appendScanInfo(messageHelper.get("column.lpn_mp_stat"),
				 columnMapHelper.getColumnValueName("lpn_mp_stat", m3.getInt("lpn_mp_stat")), "lpn_mp_stat")
		 .appendScanInfo(messageHelper.get("column.mtrl_code"), params.getObject("mtrl_code"), "mtrl_code")
		 .appendScanInfo(messageHelper.get("column.remain_qty"), m3.getString("remain_qty"), "remain_qty");
		 scanInfoComponent.appendScanInfo(messageHelper.get("column.mtrl_name"), params.getObject("mtrl_name"), "mtrl_name");
		 scanInfoComponent.appendScanInfo(messageHelper.get("column.mtrl_desc"), params.getObject("mtrl_desc"), "mtrl_desc");
		// The later rows appear only once their values exist, so the panel grows as the flow goes
		// on. For example, on the input_start_y screen both tray_code and start_x are already
		// filled, so both are listed. pos_code is tested only for null, while the other keys must
		// also be non-empty.
		if (params.existsAndNotNull("pos_code")) {
			scanInfoComponent.appendScanInfo(messageHelper.get("column.pos_code"), params.getObject("pos_code"), "pos_code");
		}
		if (params.existsAndNotEmpty("inventory_qty")){
			scanInfoComponent.appendScanInfo(messageHelper.get("column.inventory_qty"), params.getObject("inventory_qty"), "inventory_qty");
		}
		if (params.existsAndNotEmpty("tray_code")){
			scanInfoComponent.appendScanInfo(messageHelper.get("column.tray_code"), params.getObject("tray_code"), "tray_code");
		}
		if (params.existsAndNotEmpty("start_x")){
			// The start_x and start_y values are shown under the x_point and y_point column
			// labels.
			scanInfoComponent.appendScanInfo(messageHelper.get("column.x_point"), params.getObject("start_x"), "start_x");
		}
		if (params.existsAndNotEmpty("start_y")){
			scanInfoComponent.appendScanInfo(messageHelper.get("column.y_point"), params.getObject("start_y"), "start_y");
		}
		return scanInfoComponent;
	}
	
	/**
	 * 
	 * getPdaHtmlVoByStepScanTrayCode:步骤：扫描托盘条码<br>
	 * 
	 * @param params
	 *            请求数据
	 * @param result
	 *            返回数据
	 */
	private void getPdaHtmlVoByStepScanTrayCode(final DataRow params, final DataRow result) {
		// The tray code is scanned here and checked by checkScanTray when it is submitted.
		FormComponent formComponent =
				new FormComponentHandler().build().setName("scan_code_form").setScanForm("y")
						.addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper
								        .getAsFormat("common.ui.pda.pleasescan", new Object[] {messageHelper.get("column.tray_code")})
						).setName("tray_code").setFocus("y").setTriggerOverride("enter")
								.setAfterToolBtnFnOverride("submitNextStep"));
		
		InfoComponent scanInfoComponent = this.buildAndSetInfoComponent(params);
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_tray";
		// 上一单
		String returnStep = "select_mo_code";
		// 下一单
		String nextStep = "input_start_x";
		// 上一步
		String lastStep = "scan_pos";
		// The previous step is fixed to scan_pos, whether this screen was reached from scan_pos or
		// from input_qty. The return step goes back to order selection rather than to the reel
		// scan.
		vo.addStep(lastStep, currentStep, nextStep, returnStep);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		this.setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	
	/**
	 * 
	 * getPdaHtmlVoByStepInputStartX:步骤：输入料盘内起点x<br>
	 * 
	 * @param params
	 *            请求数据
	 * @param result
	 *            返回数据
	 */
	private void getPdaHtmlVoByStepInputStartX(final DataRow params, final DataRow result) {
		// Start X is a required number, and the smt.msg.1480 text is shown as its description.
		FormComponent formComponent =
				new FormComponentHandler().build().setName("scan_code_form").setScanForm("y").addComponent(
						 new IntComponentHandler().build()
								        .setLabel(messageHelper
								        .getAsFormat("common.ui.pda.pleaseinput", new Object[]{messageHelper.get("column.x_point")}))
	                                    .setName("start_x").setTag("number").setRequire("y").setFocus("y").setTriggerOverride("enter")
								                   .setAfterToolBtnFnOverride("submitNextStep")
								        .setDesc(messageHelper.get("smt.msg.1480"))
		);
		InfoComponent scanInfoComponent = this.buildAndSetInfoComponent(params);
		
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "input_start_x";
		// 上一单
		String returnStep = "scan_lpn";
		// 下一单
		String nextStep = "input_start_y";
		// The return step goes back to the reel scan, and submitting the value leads to the
		// checkInputStartX case.
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, returnStep);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		this.setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	
	/**
	 * 
	 * getPdaHtmlVoByStepInputStartY:步骤：输入料盘内起点y<br>
	 * 
	 * @param params
	 *            请求数据
	 * @param result
	 *            返回数据
	 */
	private void getPdaHtmlVoByStepInputStartY(final DataRow params, final DataRow result) {
		FormComponent formComponent =
				new FormComponentHandler().build().setName("scan_code_form").setScanForm("y").addComponent(new IntComponentHandler().build().setLabel(messageHelper
								        .getAsFormat("common.ui.pda.pleaseinput", new Object[] {messageHelper.get("column.y_point")})
						).setName("start_y").setTag("number").setRequire("y").setFocus("y").setTriggerOverride("enter")
								.setAfterToolBtnFnOverride("submitNextStep")
		        .setDesc(messageHelper.get("smt.msg.1480")));
		InfoComponent scanInfoComponent = this.buildAndSetInfoComponent(params);
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "input_start_y";
		// 上一单
		String returnStep = "scan_lpn";
		// 下一单
		String nextStep = "input_start_y";
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, returnStep);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		this.setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	
	/**
	 * 
	 * getPdaHtmlVoByStepScanEnd:步骤：显示更新履历界面<br>
	 * 
	 */
	private void getPdaHtmlVoByStepScanEnd(final DataRow params, final DataRow result) {
		// The summary reads remain_qty from m3, so m3 must still be present in params after save.
		DataRow m3 = params.getObject("m3", DataRow.class);
		InfoComponent historyInfoComponent =
				new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
		 .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
		 .addInfo(messageHelper.get("column.pl_code"), params.getString("pl_code"), "pl_code")
				.addInfo(messageHelper.get("column.mo_code"), params.getString("mo_code"), "mo_code")
				.addInfo(messageHelper.get("column.dev_code"), params.getString("dev_code"), "dev_code")
				.addInfo(messageHelper.get("column.pos_code"), params.getString("pos_code"), "pos_code")
				.addInfo(messageHelper.get("column.lpn"), params.getString("lpn"), "lpn");
		historyInfoComponent.addInfo(messageHelper.get("column.tray_code"), params.getObject("tray_code"), "tray_code");
		// The two coordinates are joined with a slash. For example, start_x 3 and start_y 5 are
		// shown as "3/5" under the smt.msg.1474 label.
		String startXY = params.getString("start_x") + "/" + params.getString("start_y");
		historyInfoComponent.addInfo(messageHelper.get("smt.msg.1474"), startXY, "start_xy");
		// 绑料数量取剩余数量
		historyInfoComponent.addInfo(messageHelper.get("column.bind_qty"), m3.getObject("remain_qty"), "bind_qty");
		historyInfoComponent.addInfo(messageHelper.get("column.mtrl_code"), params.getObject("mtrl_code"), "mtrl_code");
		historyInfoComponent.addInfo(messageHelper.get("column.mtrl_name"), params.getObject("mtrl_name"), "mtrl_name");
		historyInfoComponent.addInfo(messageHelper.get("column.mtrl_desc"), params.getObject("mtrl_desc"), "mtrl_desc");
		PdaHtmlVo vo = new PdaHtmlVo();
		
        // 显示材料极性提示
        if (params.notExists(HAS_SHOWN_POLE_VALUE_TIP)) {
        	// 不直接弹出，在确认弹窗进行提示
        	DialogComponent poleValueTipComponent = this.createPoleValueTipComponent(params);
        	// 将提示信息保存
        	if (null != poleValueTipComponent) {
        		// Only the tip text is kept here, under pole_value_tip_msg. No dialog is set,
        		// because vo's dialog slot is about to be taken by the success dialog.
        		params.setObject("pole_value_tip_msg", poleValueTipComponent.getMessage());
        	}
			params.setObject(HAS_SHOWN_POLE_VALUE_TIP, "y");
        }
        
		// This step runs before setSuccessDialogComponent, so pole_value_tip_msg is already in
		// params when params is attached to the dialog as temp data.
		vo.addInfoComponent(historyInfoComponent);
		// The screen is registered as scan_lpn, so that the next scan starts a new reel for the
		// same order, line and device.
		String currentStep = "scan_lpn";
		// 返回上一单
		String returnStep = "select_mo_code";
		vo.addStep(currentStep, currentStep, returnStep, currentStep);
		// 弹窗效果实现
		this.setSuccessDialogComponent(params, vo, currentStep);
		// For the scan_lpn step, setButtonComponent only shows the select_mo_code button.
		this.setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	
	/**
	 * 
	 * setSuccessDialogComponent:设置操作成功弹窗<br>
	 *
	 */
	private void setSuccessDialogComponent(final DataRow params, final PdaHtmlVo vo, final String currentStep) {
	    // The general success message is replaced by smt.msg.0423 when is_rack is "y".
	    String msg = messageHelper.get("common.ui.pda.operatesuccess");
	    // 是否为栈板绑料
        if (params.existsAndNotEmpty("is_rack") && "y".equals(params.getString("is_rack"))) {
        	msg = messageHelper.get("smt.msg.0423");
        }
        // 清空表单中的物料条码内容
		DialogComponent dialogComponent = new DialogComponentHandler().build().setMessage(msg).setAfterToolBtnFn("skipToStep")
				.setSkipToStep(currentStep).addClearComponent(new String[] {"lpn_qrcode"}).setTempData(params)
				// 在确认弹窗进行材料极性提示
				.setAfterDialogFn("show_pole_value_tip");
        // 展示确认弹出框内容
		vo.setDialogComponent(dialogComponent);
	}
	
	/**
	 * 
	 * setButtonComponent: 设置相关按钮.<br>
	 *
	 */
	private void setButtonComponent(final PdaHtmlVo vo, final DataRow params) {
		// All four buttons are defined only on the select_mo_code screen, with just nextButton
		// visible. Later screens only reveal buttons by name, so the names given there must match
		// these names exactly.
		String currentStep = vo.getStepModel().getCurrentStep();
		switch (currentStep) {
			case "select_mo_code":
				vo.addButtonComponent(
				 new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectmo"))
				          .setName("select_mo_code")
						.setHide("y").setTrigger("click").setAfterToolBtnFn("skipToStep")
						.setSkipToStep("select_mo_code")
				).addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
						// 返回按钮
						.addButtonComponent(
						    new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.return"))
						            .setName("returnButton").setHide("y")
						)
						// 下一步按钮
						.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"));
				
				break;
			case "scan_lpn":
				vo.addShowButtonComponent(new String[] {"select_mo_code"});
				break;
			default:
				vo.addShowButtonComponent(new String[] {"lastButton","select_mo_code"});
				break;
		}
	}
	
	/**
	 * 
	 * createEsdTipComponent:创建静电报警提示.<br>
	 *
	 */
	private DialogComponent createEsdTipComponent(final DataRow params) {
		// Returns null when esd_tip is absent or empty, and callers then leave vo's dialog unset.
		DialogComponent tipDialog = null;
		if (params.existsAndNotEmpty("esd_tip")) {
			// 有静电提示信息
			String tipMsg = params.getString("esd_tip");
			tipDialog =
					new DialogComponentHandler().build();
			tipDialog.setTag("notify");
			tipDialog.setMessage(tipMsg);
			// The tip is a notify dialog that closes by itself after the close time of 2000.
			tipDialog.setCloseTime(2000);
			// info 数据不需要在返回给pad
			params.setNull("esd_tip");
		}
		return tipDialog;
	}
	
	/**
	 * 
	 * createPoleValueTipComponent:创建材料的极性弹窗<br>
	 *
	 */
	private DialogComponent createPoleValueTipComponent(final DataRow params) {
		// Works like createEsdTipComponent but reads pole_value_tip instead. The key is cleared
		// after it is read, so a second call on the same params returns null.
		DialogComponent tipDialog = null;
		if (params.existsAndNotEmpty("pole_value_tip")) {
			// 有材料极性信息
			String tipMsg = params.getString("pole_value_tip");
			tipDialog =
					new DialogComponentHandler().build();
			tipDialog.setTag("notify");
			tipDialog.setMessage(tipMsg);
			tipDialog.setCloseTime(2000);
			// info 数据不需要在返回给pad
			params.setNull("pole_value_tip");
		}
		return tipDialog;
	}
}
