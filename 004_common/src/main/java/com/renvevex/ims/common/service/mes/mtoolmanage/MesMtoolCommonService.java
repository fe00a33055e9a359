package com.renvevex.ims.common.service.mes.mtoolmanage;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 工卡上机、下机
 */
public class MesMtoolCommonService extends BaseService {

	/**
	 * Facade over the tool-card up and down services. Every entry point validates before saving.
	 */
	@Autowired
	private MesMtoolUpService mesMtoolUpService;

	@Autowired
	private MesMtoolDownService mesMtoolDownService;

	/**
	 * 工卡扫描上机
	 * 
	 * @param params
	 *            参数：<br/>
	 *            [必要字段 orgCode 组织代码 <br/>
	 *            moCode 生产工单号 <br/>
	 *            phaseCode 工序代码 <br/>
	 *            rescCode 资源 <br/>
	 *            input_user 工号 <br/>
	 *            dutyCode 班次代码] <br/>
	 *            [ 条件字段 docCode 上机扫描的单号 ]
	 */
	public void mesMtoolOnLine(DataRow params) {
		// Check before save: saveMtoolUp runs only if the check did not throw.
		mesMtoolUpService.checkMesMtoolOnLine(params);
		mesMtoolUpService.saveMtoolUp(params);
	}

	/**
	 * 工卡扫描ById
	 * 
	 * @param params
	 *            参数：<br/>
	 *            [必要字段 orgCode 组织代码 <br/>
	 *            input_user 工号] <br/>
	 *            [ 条件字段 docCode 上机扫描的单号]
	 */
	public void mesMtoolOffLineById(DataRow params) {
		// saveMtoolDown runs only after checkMtoolDown passes on the same params.
		mesMtoolDownService.checkMtoolDown(params);
		mesMtoolDownService.saveMtoolDown(params);
	}

	/**
	 * 工卡扫描ByMo
	 * 
	 * @param params
	 *            参数：<br/>
	 *            [必要字段 orgCode 组织代码 <br/>
	 *            moCode 生产工单号集合 逗号、或$ <br/>
	 *            phaseCode 工序代码 <br/>
	 *            alRescCode 资源集合 <br/>
	 *            input_user 工号 <br/>
	 *            dutyCode 班次代码] <br/>
	 *            [ 条件字段 docCode 上机扫描的单号 ]
	 */
	public void mesMtoolOffLineByMo(DataRow params) {
		// The mo-based check runs first, so a bad mo list or resource list stops the call before
		// anything is saved.
		mesMtoolDownService.checkMesMtoolOffLineMo(params);
		mesMtoolDownService.saveMesMtoolOffLineMo(params);
	}

}
