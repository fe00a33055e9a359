/*
 * Runs the PDA flow for a miscellaneous bill handled by material. saveByMtrl moves from bill
 * selection to the material table, then a code scan, an LPN stock table and an out-quantity entry.
 * Each step is checked in WmsMnOtherByMtrlService before the next screen is built with base-class
 * builders. The final quantity step saves the material and builds the end screen, which returns to
 * bill selection when nothing failed and to the material detail step otherwise.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnOtherByMtrlService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsSwhDevByLpnService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsPdaMnOtherByMtrlVoService extends WmsPdaSwhDevByMtrlVoService {

	@Autowired
	private WmsMnOtherByMtrlService wmsMnOtherByMtrlService;

	/**
	 * The base class reaches its service through getBaseService, so returning the material service
	 * here routes those shared calls to the by-material logic.
	 */
	@Override
	protected WmsSwhDevByLpnService getBaseService() {
		return wmsMnOtherByMtrlService;
	}

	public DataRow saveByMtrl(final DataRow params, final DataRow result) {
		String currentStep = PdaUtils.getCurrentStep(params);
		String nextStep = PdaUtils.getNextStep(params);

		// is_save is cleared on every entry, so no value from an earlier request survives into the
		// steps below.
		params.remove("is_save");
		try {
			switch (currentStep) {
			case "start": {
				// 开始的时候进行初始化
				getPdaHtmlVoByStartStep(params, result);
				break;
			}
			case "select_bill": { // 当选择了仓库并查询时，根据杂项单号进行查询
				// 校验
				wmsMnOtherByMtrlService.checkStepSelectPmnCode(params);
				// 查询明细，可能是按照表格方式进行展示
				getPdaHtmlVoByStepSelectMtrlTable(params, result, // 选择了杂项单据，并在查询后的情况
						"wms/wmsBillMpManage/pdaMnOther/getWmsMnOtherMtrlDtByMtrl");
				break;
			}
			case "select_mtrl_table": {
				// 查看建议上架库位的情况
				if ("show_recommend_table".equals(nextStep)) {
					// 查询建议上架库位，以表格的形式展示出来
					getPdaHtmlVoByStepShowRecommendTable(params, result,
							"wms/wmsBillMpManage/pdaMnOther/getRecommendDt");
					break;
				}

				// 校验
				wmsMnOtherByMtrlService.checkStepSelectMtrlTable(params);
				// 扫码页面
				getPdaHtmlVoByStepScanCode(params, result);
				break;
			}
			case "scan_code": { // 第一次扫码
				// Only a scan_code submission that asks for select_lpn_stock_table is checked and
				// shown the stock table; any other next step falls to saveCommonByMtrl.
				if ("select_lpn_stock_table".equals(nextStep)) {
					// 校验
					wmsMnOtherByMtrlService.checkStepScanCode(params);
					// 选择Lpn库存，展示Lpn的库存
					// 查询Lpn库存数据展示出来
					getPdaHtmlVoByStepSelectLpnStockTable(params, result,
							"wms/wmsBillMpManage/pdaMnOther/getWmsMnBsLpnStockDtByMtrl");
					break;
				}
				// 如果不是上面这些步骤，还是执行保存逻辑
				saveCommonByMtrl(params, result);
				break;
			}
			case "select_lpn_stock_table": { // 选择库存中的Lpn
				// 校验
				wmsMnOtherByMtrlService.checkStepSelectLpnStockTable(params);
				// 输入匹配数量
				getPdaHtmlVoByStepScanSelectOutQty(params, result);
				break;
			}
			case "scan_select_out_qty": {
				// 检查之前步骤
				this.wmsMnOtherByMtrlService.checkForBefore(params);

				// 保存杂项物料
				this.wmsMnOtherByMtrlService.saveByMtrl(params);

				// 组装前台需要展示的Html内容
				getPdaHtmlVoByEnd(params, result);
				break;
			}
			default: { // 如果不是上面这些步骤，还是执行保存逻辑
				saveCommonByMtrl(params, result);
				break;
			}
			}

			return result;
		} catch (ClientConfirmException e) {
			return PdaUtils.convertToConfirmVoDefault(e, params, result);
		}
	}

	private void getPdaHtmlVoByEnd(DataRow params, DataRow result) {
		// 首先校验，是否所有数据都已经保存完成
		boolean isMnMpSuccess = false;

		// 未保存成功的行
		DataRow notSuccessRow = params.getObject("not_success_row", DataRow.class);
		if (notSuccessRow.isEmpty()) { // 如果所有数据都已保存完成，则进入提示消息的方法
			isMnMpSuccess = true;
		}

		// 跳转提示消息或者回到指定步骤
		if (isMnMpSuccess) { // 如果所有待保存的行都已保存成功
			// 当前步骤跳转到提示消息
			getPdaHtmlVoByEndToStepSelectPmnCode(params, result);
		} else { // 如果存在未保存成功的行
			// 还原查询条件
			DataRow queryParams = DataRowImpl.create();
			queryParams.addAll(params);

			// 查询
			queryParams.setString("show_all", "n");
			DataTable unShowAllDataTable = wmsMnOtherByMtrlService.getWmsMnOtherMtrlDtTable(queryParams);
			queryParams.setString("show_all", "y");
			DataTable showAllDataTable = wmsMnOtherByMtrlService.getWmsMnOtherMtrlDtTable(queryParams);
			// 跳转杂项物料展示步骤
			getPdaHtmlVoByEndToStep(params, result, unShowAllDataTable, showAllDataTable);
		}
	}

	private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
		// store_code is required here, ob_rute marks mtrl_code with an extra y argument instead of
		// setting a default value, and the form ends after ob_rute with no scan box.
		FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName(PdaConstants.PDA_FORM)
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("org_code"))
						.setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select"))
						.setSelectorCode("ims_org"))
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("pmn_code"))
						.setName("pmn_code").setSelectorCode("wms_mn_pda_lpn"))
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("store_code"))
						.setName("store_code").setSelectorCode("bs_mn_store_code").setRequire("y")
						.setDesc(messageHelper.get("wms.msg.0470")))
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.getColumn("storesub_code")).setName("storesub_code")
						.setSelectorCode("bs_storesub").setRequire("n").setDesc(messageHelper.get("wms.msg.0471")))
				.addComponent(new ComboxComponentHandler().build().setLabel(messageHelper.getColumn("ob_rute"))
						.setName("ob_rute").addParams("mtrl_code", messageHelper.getColumn("mtrl_code"), "y")
						.addParams("storeloc_code", messageHelper.getColumn("storeloc_code")));

		PdaHtmlVo vo = new PdaHtmlVo();
		// 设置表单与步骤关系
		String currentStep = "select_bill";
		String nextStep = "select_mtrl_table";
		vo.addStep(currentStep, currentStep, nextStep, currentStep);
		vo.setFormComponent(formComponent);

		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
		// Every step, scan_lpn included, gets the common buttons.
		String currentStep = vo.getStepModel().getCurrentStep();
		switch (currentStep) {
		case "scan_lpn":
		default: {
			setMpCommonButtonComponent(vo, params);
			break;
		}
		}
	}

	public DataRow getWmsMnOtherMtrlDtByMtrl(DataRow params) {
		// mg_type is set to 3 on the caller's own params row before the query, so the caller sees
		// the change too.
		params.setInt("mg_type", 3);
		return wmsMnOtherByMtrlService.getWmsMnOtherMtrlDt(params);
	}

	public DataRow getWmsMnBsLpnStockDtByMtrl(DataRow params) {
		return wmsMnOtherByMtrlService.getWmsMnBsLpnStockDtByMtrl(params);
	}

}
