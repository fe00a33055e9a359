/*
 * Exposes the production-management POST endpoints for planned feeding, standard feeding without a
 * material location, and line-side automatic feeding. Every handler receives the request as a
 * Params row and passes it to a service. Most handlers then return that same row, so whatever the
 * services write into it becomes the response. Write endpoints keep a fixed order: validate, check
 * the caller's authority for the org_code, save, then run automatic feeding on the same row. The
 * queryDatas endpoint picks one of five read operations by its numeric type field.
 */
package com.renvevex.ims.mas.controller;

import com.renvevex.ims.bs.service.BsPlSchedMoService;
import com.renvevex.ims.common.service.mas.prodmanage.MasInvestNoMtrlLocService;
import com.renvevex.ims.common.service.mas.prodmanage.MasInvestService;
import com.renvevex.ims.common.service.mas.prodmanage.MasMoChangeLineService;
import com.renvevex.ims.common.service.mes.prodmanage.MesMoLbChangeMoService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.cache.AuthorityHelper;
import com.renvevex.ims.fa.web.util.BaseController;
import com.renvevex.ims.mes.service.pdaview.MesPdaTranMtrlQdByMtrlVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaTranMtrlQdVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 生产管理
 */
@RestController
@RequestMapping("mas/masProductionManage")
public class MasProductionManageController extends BaseController {

	@Autowired
	private MesMoLbChangeMoService mesMoLbChangeMoService;

	//计划投料
	@Autowired
	private MasInvestService masInvestService;

	//线边自动投料 计划
	@Autowired
	private MasMoChangeLineService masMoChangeLineService;

	//转序出库单列表(根据批次包装)VO
	@Autowired
	private MesPdaTranMtrlQdVoService mesPdaTranMtrlQdVoService;

	//转序出库单列表(根据物料)VO
	@Autowired
	private MesPdaTranMtrlQdByMtrlVoService mesPdaTranMtrlQdByMtrlVoService;

	//投料 标准(非“在投物料”)
	@Autowired
	private MasInvestNoMtrlLocService masInvestNoMtrlLocService;

	/**
	 * Used only by the write endpoints, and always after the service check has run. Permission is
	 * therefore tested against an org_code that has already been through validation, and it is
	 * tested before anything is saved.
	 */
	@Autowired
	private AuthorityHelper authorityHelper;

	//计划工单
	@Autowired
	private BsPlSchedMoService bsPlSchedMoService;

	
//=============================================================================计划投料

	/**
	 * 批次包装投料  --检查批次工单
	 * @param params
	 * rcv_num 收货单号 
	 * lbs 批次包装的批次列表
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "/masInvest/checkPl", method = RequestMethod.POST)
    public DataRow checkLb(@RequestBody final Params params){
		// Returns the service's own result row rather than the request row, unlike checkInvest
		// below.
		return masInvestService.checkPlMo(params);
    }

	/**
	 * 计划投料--投料检查
	 * @param params
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "/masInvest/checkInvest", method = RequestMethod.POST)
	public DataRow checkInvest(@RequestBody final Params params) {
		// checkInvest writes its findings, including any msg_list, into params, so the request row
		// itself is sent back whether or not messages were added.
		masInvestService.checkInvest(params);
	    if(params.exists( "msg_list" )) {	
	    	return params;
	    }
	    return params;
	}
	
	/**
	 * 计划投料--投料执行  
	 * @param params
	 * @return
	 *{
	 *"login_user_code":"user01",
	 *"vm_code": "KJ01811"
	 *"mac_code": "",
	 *"down_id": "POSCAN",
	 *"skin_id": "default",
	 *"mo_code": "MO241011000126",
	 *"wu_code": "JSTJ09",
	 *"line_code": "ZD01",
	 *"move_fps": [{"move_qty": "1","fp_code": "LA-A01"}]
	 *"org_code": "PG002"
	 *}
	 */
	@ResponseBody
	@RequestMapping(value = "/masInvest/upInvest", method = RequestMethod.POST)
	public DataRow upInvest(@RequestBody final Params params) {
		// The check runs again at execution time rather than trusting an earlier checkInvest call,
		// because the client may have changed quantities or positions in the meantime.
		masInvestService.checkInvest(params);
		// Authority is checked for the "modify" action, scoped to the organisation named in the
		// request.
		authorityHelper.checkUrl("modify", params.getString("org_code"));
		masInvestService.saveInvest(params);
		// Automatic feeding runs only after saveInvest, and on the same params, so it works from
		// the data as it stands after the save.
		masInvestService.invokeMoChangeOlPl(params);//自动投料
	    return params;
	}
	
	/**
	 * 计划投料--获取包装信息
	 * @param params
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "/masInvest/getWpRpInfo", method = RequestMethod.POST)
	public DataRow getWpRpInfo(@RequestBody final Params params) {
		return masInvestService.getWpRpInfo(params);
	}

//=======================================================================标准投料(非“在投物料”)
	
	/**
	 * 计划投料--投料检查
	 * @param params
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "/masInvestNoMtrlLoc/checkPl", method = RequestMethod.POST)
	public DataRow checkInvestLoc(@RequestBody final Params params) {
		// Standard-feeding counterpart of checkPl; the service result is returned directly.
		return masInvestNoMtrlLocService.checkInvestPl(params);
	}

	
	/*
    检查扫描的批量包装编号信息
    {
    	"rp_fisc_code": "", 	//通知单选择条码  rp_code
    	"fp_code":"",			// 两步投料-待投料货位 
    	"lp_code":"",			// 两步投料-待投料LP
    	"line_wu_code:"",		// 主投料 工作单元
    	"mo_code":"",			// 两步投料-工单编号
    	"rp_fisc_qty":"", 		// 通知单标识扫描条码流程次数
    	"fp_code": ""	,		// 物流绿卡流程使用
    	"mc_code":"",			// 物流绿卡流程使用
    	"section_code":""  		// 物料流程用
    }
	 */
	@ResponseBody
	@RequestMapping(value = "/masInvestNoMtrlLoc/checkInvest", method = RequestMethod.POST)
	public DataRow checkLocInvest(@RequestBody final Params params) {
		// The request row is returned as the response in both branches, carrying whatever
		// checkInvestMo added to it.
		masInvestNoMtrlLocService.checkInvestMo(params);
	    if(params.exists( "msg_list" )) {	
	    	return params;
	    }
	    return params;
	}

	/**
	 * 计划投料--投料执行  
	 * @param params
	 * @return
	 * MO检查---------粒子判定----长期停线处理----在制投料(无下阶电子标签)---------添加物料缓存明细-----更新工单的投料百分比------检查是否备料完毕
	 * org_code 	组织
	 * invest_mtrl: [{	
	 * 				"mt_code": "021010014", 	//物料
	 * 				"mt_name": "38*21*0.5",		//物料说明
	 * 				"mc_code": "",				//现有LP
	 * 				"plan_qty": 1,				//投料数量
	 * 				"act_stocked": 1080,		//现库存
	 * 				"stocked_up": 400			//库存上限
	 * 				}] 
	 * invest_mo_total 投料总产出
	 * bl_result,      在制品检查结果---------------------------check 中使用
	 * invest_flag,    有无投料，未投打“N”-----------------------check 中使用
	 * move_mo_code,   已备料移至工单---------------------------check 中使用
	 */
	@ResponseBody
	@RequestMapping(value = "/masInvestNoMtrlLoc/upInvest", method = RequestMethod.POST)
	public DataRow upInvestLoc(@RequestBody final Params params) {
		// Follows the same check, authority, save and auto-feed order as upInvest. The save comes
		// from the no-location service, but the automatic feeding step is shared with planned
		// feeding through masInvestService.
		masInvestNoMtrlLocService.checkInvestMo(params);
		authorityHelper.checkUrl("modify", params.getString("org_code"));
		masInvestNoMtrlLocService.saveInvest(params);
		masInvestService.invokeMoChangeOlPl(params);//自动投料
	    return params;
	}
	

//===============================================================线边自动投料 计划
	
	/**
	 * 线边自动投料 
	 * @param params
	 * @return
	 * type 执行种类 1：MO -----计算完工总数(MO总数-不合格数)
	 *            2  ：LINE BY的总工数
    *                    {*
	 *					  	"line_wo_count":"",		//总有效工时
	 *					  	"team_time_count":""	//总工时  line_wu_code=wu_code时不需要返回
	 *						}
     *            3  ：常备lp 
     *            4  ：查询后引
     *            5  ：检验扣料未完全投料工单list
	 */
	@ResponseBody
	@RequestMapping(value = "/queryDatas", method = RequestMethod.POST)
	public DataRow queryDatas(@RequestBody final Params params) {

		// The type is read as an int. A value outside 1 to 5, for example 0 or 6, matches no case,
		// and the request row comes back unchanged.
		int type= params.getInt("type");
		
		// Each case returns immediately, so there is no fall-through between cases.
		switch (type) {
		
			case 1: 
			return queryMoSumQty(params);
			
			case 2: 
			return getPersonNum(params);
			
			case 3: 
			return getMoChangeLineCy(params);
			
			case 4: 
			return checkAnalyse(params);
			
			case 5:
			return checkDsNotComLb(params);
		}
		return params;
		
	}
	
	/**
	 * 检验扣料未完全投料工单list
	 * @param params
	 * @return
	 */
	private DataRow checkDsNotComLb(Params params) {
		return masMoChangeLineService.checkDsNotComLb(params);
	}

	/**
	 * 查询后引，返回前移除 row
	 * @param params
	 */
	private DataRow checkAnalyse(DataRow params) {
		    // The service writes into params. The intermediate "row" entry is removed before
		    // return so that it is not sent to the client.
		    masMoChangeLineService.checkAnalyse(params);
		    if(params.exists("row")) {//是否有常备LP
		    	    params.remove("row");
		    }	
		    return params;
	}

	/**
	 * 保存消耗工单
	 * @param params
	 * org_code 	组织
	 * section_code 工段
	 * wc_code 	车间
	 * wu_code 	工作单元
	 * mo_code  工单号
	 * login_user_code  用户
	 * mo_s_code 扣料工单(领料工单)  有的话就有
	 * mo_s_wu_code 扣料工单(领料工单)工作单元  有的话就有
	 * mo_s_wa_code 扣料工单(领料工单)工作区域  有的话就有
	 * move_rs 移交的产出 [{
	 * 				"rs_code": "IL-A02",
	 * 				"invest_qty": "5",
	 * 				"wo_qty":"8",
	 * 				}]
	 * down_id
	 * skin_id
	 * use_time  消耗工时   工时单消耗总工时 --登账用 不存库
	 * wo_qty 工时单相关生产数量   全部相关产出数量   -----按数量分摊工时 不存库
	 * m_mo_no  消耗工单 incon_work_order  -查询LP的backup field3传入-----存mo  backup4
	 * m_mo_type		 亦存
	 * 	{
	 *  line_wu_code:总投料工作单元 (存lp：cur_code)
	 *  fps: source
	 *		{
	 *		fp_code: lp_code  
	 * 		pick_qty: pre_use_qty qty
	 *  	}]
	 * move_fps 移交后引
	 *			{
	 *			fp_code: 后引工单投料LP  
	 * 			pick_qty: pre_use_qty qty
	 *  		}]
	 */
	@ResponseBody
	@RequestMapping(value = "/saveChangeLine", method = RequestMethod.POST)
	public DataRow saveChangeLine(@RequestBody final Params params) {
		// Validation runs before the "confirm" authority check, and both run before
		// disSaveChangeLine saves and posts anything.
		masMoChangeLineService.checkChangeLine(params);
		//检查确认权限
		authorityHelper.checkUrl("confirm",params.getString("org_code"));
		masMoChangeLineService.disSaveChangeLine(params);
		// The "row" left by the posting step is dropped so that only the summary fields are
		// returned.
		if(params.exists("row")) {
    	    params.remove("row");//登帐后引
		}	
		return params;
	}
	
	
	/**
	 * @param params
	 * wu_type 1：生技组下阶 rp_fisc_code=line_wu_type 
	 * 2：装配组下阶 stock_type_code=line_wu_type
	 */
	private DataRow getPersonNum(DataRow params) {
		return masMoChangeLineService.getPersonNum(params);
	}

	/**
	 * 查询MO完工数
	 * @param params
	 */
	private DataRow queryMoSumQty(DataRow params) {
		return masMoChangeLineService.queryMoSumQty(params);
	}

	/**
	 * 整包收货期间常备lp 
	 * @param params
	 */
	private DataRow getMoChangeLineCy(DataRow params) {
		// The service's return value is ignored; the results reach the caller through params.
		masMoChangeLineService.getMoChangeLineCy(params);
		return params;
	}

	/**
	 * Unlike the write endpoints in this class, this one calls authorityHelper nowhere and
	 * delegates straight to the plan-scheduling service.
	 */
	@IgnoreAuthorityCheck
	@ResponseBody
	@RequestMapping(value = "/refreshPlanDateForPl", method = RequestMethod.POST)
	public DataRow refreshPlanDateForPl(@RequestBody final Params params) {
		return bsPlSchedMoService.refreshPlanDateForPl(params);
	}
}
