/*
 * Recommends a material location and lot for SMT work-order material preparation by filling in the
 * hooks of BaseWmsRecommendService. It supplies its own config and table keys, a parameter check,
 * a work-order lookup and a call to the SMT rule API. It loads candidate location and lot rows
 * through WmsSmtMoCountService, and it matches a selected row on six key fields. The recommend
 * override adds only debug logging and timing around the parent's method.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * (SMT工单)备料管理中的推荐逻辑
 */
public class WmsSmtMoRecommendService extends BaseWmsRecommendService {

	/**
	 * Used only by getMoMtrlSkuLotnoTable to load candidate location and lot rows.
	 */
	@Autowired
	private WmsSmtMoCountService wmsSmtMoCountService;
	
	/**
	 * 推荐SMT工单备料
	 *
	 * @param checkParams 参数
	 * <ul>
	 *            <li>recommend_type：推荐类型</li>
	 *            <li>org_code：组织代码</li>
	 *            <li>mo_code：工单代码</li>
	 *            <li>mtrl_code：物料代码</li>
	 *            <li>main_code：主件代码</li>
	 *            <li>dev_code：设备代码</li>
	 *            <li>sub_code：部件代码</li>
	 *            <li>pos_code：位置代码</li>
	 *        </ul>
	 * @return 父类推荐结果
	 */
	@Override
	public DataRow recommend(DataRow checkParams) {
		logger.debug("------RECOMMEND：SMT工单start - recommend参数如下：{}", checkParams);
		// Elapsed milliseconds around super.recommend go to the debug log only, so the timing adds
		// no behaviour.
		long time1 = System.currentTimeMillis();
		//父类推荐核心方法
		DataRow result = super.recommend(checkParams);
		long time2 = System.currentTimeMillis();
		logger.debug("------RECOMMEND：SMT工单end ，耗时：{}。", time2-time1);
		return result;
	}

	/**
	 * 获取检查用户备料权限配置key
	 */
	@Override
	public String getCheckUserMtrlPowerParamsKey() {
		return "check_user_mtrl_power_for_mo_mp_smt";
	}

	/**
	 * 执行前的参数校验
	 * <p>参数：<ul>
	 * <li>recommend_type,推荐类型</li>
	 * <li>org_code,组织代码</li>
	 * <li>mo_code,工单代码</li>
	 * <li>mtrl_code ,物料代码</li>
	 * <li>main_code,主件</li>
	 * <li>dev_code,设备代码</li>
	 * <li>sub_code,部件代码</li>
	 * <li>pos_code,位置代码</li>
	 * </ul>
	 */
	@Override
	protected void recommendBefore(DataRow checkParams) {

		// All eight keys are validated with the mode flag 5L before the parent logic runs.
		checkHelper.checkParams(checkParams, new String[]{
				"recommend_type", "org_code", "mo_code", "mtrl_code",
				"main_code", "dev_code", "sub_code", "pos_code"
		}, 5L);
	}

	/**
	 * 返回工单物料位置和批次table保存在checkHelper中的key
	 */
	@Override
	protected String getMoMtrlSkuLotnoRowKey() {
		return "_bs_mo_mtrlloc_row_key_";
	}

	@Override
	protected void executeWmsFlRuleApi(DataRow checkParams) {
		//工单物料位置推荐规则接口 - SMT
		checkHelper.checkCustomInterfaceCall(()-> wmsServiceIntercept.wmsFlRuleForSmtApi(checkParams));
	}

	@Override
	protected DataRow checkDataBsMo(DataRow params){
		//bsMoRow-工单信息
		DataRow bsMoRow;
		// A bs_mo_row already placed in params is reused, which skips the checkData lookup; if it
		// is absent or empty, it is loaded with the given flag.
		if (params.notExistsOrIsEmpty("bs_mo_row")) {
			bsMoRow=this.checkHelper.checkData("bs_mo",params,2251799813685249L);
		}else{
			bsMoRow=params.getObject("bs_mo_row",DataRow.class);
		}
		// phase_type is set to 2 on both branches, so the caller's params are changed by this
		// method.
		params.setInt("phase_type",2);
		return bsMoRow;
	}

	/**
	 * 获取物料位置批次集合
	 */
	@Override
	protected List<DataRowImpl> getMoMtrlSkuLotnoTable(DataRow params) {
		int recommendType = this.checkHelper.checkParamsAndGetValue(params, "recommend_type", 5L, Integer.class);
		// The copy lets pos_code and dev_code be removed without taking them out of the caller's
		// params.
		DataRow checkParams = DataRowImpl.create();
		checkParams.addAll(params);
		//推荐类型为2时不按位置和设备过滤
		if(2 == recommendType){
			checkParams.remove(new String[]{"pos_code", "dev_code"});
		}
		return this.wmsSmtMoCountService.getMoMtrllocAndLotnoTable(checkParams);
	}

	/**
	 * 对比当前选中的行与参数的工单、物料及位置是否一致
	 */
	@Override
	protected boolean compareCurSelectRow(DataRow params, DataRowImpl row) {
		// org_code and recommend_type are not in the key, so two rows that differ only in those
		// fields compare as equal.
		String []strs =new String[]{"mo_code", "mtrl_code", "main_code", "dev_code", "sub_code", "pos_code"};
		return BsUtils.getKey(params,strs).equals(BsUtils.getKey(row,strs));
	}

}
