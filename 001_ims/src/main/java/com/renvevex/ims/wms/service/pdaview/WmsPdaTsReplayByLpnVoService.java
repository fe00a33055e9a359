/*
 * Runs the PDA screens of a second stock count by LPN. It reuses the first-count LPN flow of its
 * parent but sends checks, saves, queries and messages through the replay service. tsReplayByLpn
 * handles the bill steps and the save of a quantity or LPN count itself. Every other step goes to
 * saveBySwhTs, which calls back into the overrides here.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsReplayByLpnService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.util.PdaStepModel;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsPdaTsReplayByLpnVoService extends WmsPdaTsInitByLpnVoService {

	@Autowired
	private WmsTsReplayByLpnService wmsTsReplayByLpnService;

	/**
	 * 二盘按lpn操作
	 * @param params
	 * @param result
	 */
	public DataRow tsReplayByLpn(DataRow params,DataRow result) {
		//非初盘
		params.setString("first_ts","n");
		String currentStep = PdaUtils.getCurrentStep(params);
		PdaStepModel pdaStepModel = new PdaStepModel();
		pdaStepModel.setLastStep(currentStep);
		pdaStepModel.setReturnStep("select_ts_mtrl_row");
		try {
			switch(currentStep){
				case "start":{//开始
					pdaStepModel.setCurrentStep("select_bill");
					pdaStepModel.setNextStep("select_ts_mtrl_row");
					pdaStepModel.setReturnStep("select_bill");
					getPdaHtmlVoByStartStep(pdaStepModel,params,result);
				}
				break;
				case "select_bill":{//选择盘点单
					// The bill check receives count way 1 for this LPN flow, while the pack flow
					// passes 3.
					params.setInt("ts_way",1);
					wmsTsReplayByLpnService.checkTsCode(params);
					pdaStepModel.setCurrentStep("select_ts_mtrl_row");
					pdaStepModel.setNextStep("scan_lpn");
					pdaStepModel.setReturnStep("select_bill");
					getPdaHtmlVoByShowTsMtrlTable(pdaStepModel,params,result);
				}
				break;
				case "input_qty":
				// The quantity and LPN-count screens share one save path: LPN check, quantity and
				// count check, save, then the bill-completion check.
				case "input_lpn_count":{		//输入数量或lpn数量
					wmsTsReplayByLpnService.checkTsReplayLpn(params);
					wmsTsReplayByLpnService.checkTsReplayQtyAndCount(params);
					wmsTsReplayByLpnService.saveTsReplayByLpn(params);
					//设置物料管控类型
					params.setObject("mg_types", Collections.singletonList(1));
					// The completion check runs after the save. The light is then switched off
					// before the end screen is built.
					wmsTsReplayByLpnService.checkTsCodeIsOver(params);
					//灭灯
					sendLightOffApi(params);
					getPdaHtmlVoByStepEnd(params,result);
				}
				break;
				default: //默认前置步骤
					// Remaining steps re-check the bill first and then use the parent's step
					// routing.
					wmsTsReplayByLpnService.checkTsCode(params);
					saveBySwhTs(params, result);
			}
		}catch (ClientConfirmException e) {
			//确认返回
			return PdaUtils.convertToConfirmVoDefault(e,params,result);
		}
		clearParamsCacheByStep(result);
		return result;
	}

	@Override
	protected String getTsMtrlTableUrl() {
		return "/wms/wmsTakeStockManage/pdaTsReplay/queryTsMtrl";
	}

	@Override
	protected String getTsMtrlTableNullDataMsg(DataRow params) {
		return messageHelper.getAsFormat("wms.msg.1175",params.getString("ts_code"));
	}

	@Override
	protected String tsFinishSuccessMsg(DataRow params) {
		return messageHelper.getAsFormat("wms.msg.0262",params.getString("ts_code"));
	}

	@Override
	protected void checkStepScanTowerCode(DataRow params) {
		// 智能塔校验
		wmsTsReplayByLpnService.checkSmartTowerCode(params);
		//校验盘点单是否整单完成
		wmsTsReplayByLpnService.checkTsCodeIsOver(params);
	}

	@Override
	protected void checkStepScanWmsShelfCode(DataRow params) {
		// 轻量货架/分拣车校验
		wmsTsReplayByLpnService.checkLightShelfAndInductShelfCode(params);
	}

	@Override
	protected void checkStepScanPickdeskCode(DataRow params) {
		// 工位码校验
		//配置盘校验时区分配置盘还是初盘
		params.setString("ext_ts","n");
		wmsTsReplayByLpnService.checkPickDeskCode(params);
	}

	@Override
	protected void checkStepScanLpn(DataRow params) {
		// lpn校验
		wmsTsReplayByLpnService.checkTsReplayLpn(params);
	}

	@Override
	protected void getTsInfo(DataRow params) {
		wmsTsReplayByLpnService.checkTsCode(params);
		//获取选择的按lpn盘点物料信息
		if (params.existsAndNotEmpty("ts_mtrl_data_table")) {
			DataTable selectDsTsMtrl = params.getObject("ts_mtrl_data_table", DataTable.class);
			Params selectDrTsMtrl = new Params(selectDsTsMtrl.get(0));
			params.setObject("select_ts_mtrl_row",selectDrTsMtrl);
			params.setString("mtrl_code",selectDrTsMtrl.getString("mtrl_code"));
			params.setString("store_code",selectDrTsMtrl.getString("store_code"));
			wmsTsReplayByLpnService.getTsTotalCountByTsCodeWithStoreMtrl(params);
		}else{
			// With no selection, the material fields and totals are nulled so that values from an
			// earlier material do not stay in params.
			params.setNull("mtrl_code","mtrl_name","mtrl_desc","store_code","storeloc_codes","already_ts_total_count","not_ts_total_count");
		}
	}

	@Override
	protected String getTsInfoUrl(){
		return "wms/wmsTakeStockManage/pdaTsReplay/refreshTsInfo";
	}

	@Override
	protected void getTsTotalCountByTsCodeWithStoreMtrl(DataRow params) {
		wmsTsReplayByLpnService.getTsTotalCountByTsCodeWithStoreMtrl(params);
	}

	@Override
	protected DataTable getTsMtrlTable(DataRow params) {
		DataRow result = wmsTsReplayByLpnService.queryTsReplayMtrlTable(params);
		// Only the ts_mtrl_data_table part of the query result is returned.
		return result.getObject("ts_mtrl_data_table",DataTable.class);
	}
}
