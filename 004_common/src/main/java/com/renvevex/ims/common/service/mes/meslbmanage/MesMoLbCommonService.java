package com.renvevex.ims.common.service.mes.meslbmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Thin entry point: it fills default flags on the request row, then hands both the check and the
 * query to MesMoLbService on that same row.
 */
public class MesMoLbCommonService extends BaseService {

	@Autowired
	private MesMoLbService mesMoLbService;

	/**
	 * 查询生产工单的MES托号列表
	 * 
	 * @param params
	 *            查询参数：<br/>
	 *            [ 必要字段 orgCode 组织代码 <br/>
	 *            moCode 生产工单号 <br/>
	 *            partCode 物料代码 <br/>
	 *            lbTypeCode 托类型代码 ] <br/>
	 *            [ 条件字段 lbStat 托状态 ]
	 * @return 查询结果<br/>
	 *         [lbCode 托号] <br/>
	 *         [CrtLbList 创建托码列表]
	 */
	public List<String> mesCrtLbCodeByLbtypeCode(DataRow params) {
		// Defaults ck_mo_stat to "y" only when it is missing or empty, so a caller's explicit
		// value is kept. It must be set before the check, which reads the same row.
		if (params.notExistsOrIsEmpty("ck_mo_stat")) {
			params.setString("ck_mo_stat", "y");
		}
		// The check runs first on the same params, so if it throws, no lookup is made.
		mesMoLbService.checkMesCrtLbCodeByLbtypeCode(params);
		return mesMoLbService.mesCrtLbCodeByLbtypeCode(params);
	}

	/**
	 * 查询生产工单的MES托的创建数量
	 * 
	 * @param params
	 *            查询参数：<br/>
	 *            [ 必要字段 orgCode 组织代码 <br/>
	 *            moCode 生产工单号集合或者单号列表 <br/>
	 *            partCode 物料代码 <br/>
	 *            ] <br/>
	 *            [ 条件字段 lbStat 托状态 <br/>
	 *            lbTypeCode 托类型代码 ] <br/>
	 * @return 单据托信息 [moCode 生产工单号 <br/>
	 *         partCode 物料代码 <br/>
	 *         qty 已创建托的总数量(MES托明细表求和) <br/>
	 *         orderQty 单据总数量(BS工单表求和) <br/>
	 *         蓝冲工单时，多个工单总数求和计算]
	 */
	public DataTable mesCrtMoLbDataSet(DataRow params) {
		// Same defaulting rule as mesCrtLbCodeByLbtypeCode. In addition, is_check_qty defaults to
		// "y" unless the caller supplies a non-empty value.
		if (params.notExistsOrIsEmpty("ck_mo_stat")) {
			params.setString("ck_mo_stat", "y");
		}
		if (params.notExistsOrIsEmpty("is_check_qty")) {
			params.setString("is_check_qty", "y");
		}
		mesMoLbService.checkMesCrtMoLbDataSet(params);
		return mesMoLbService.mesCrtMoLbDataSet(params);
	}

	/**
	 * 批量创建生产工单托号 ---- 所有物料类型均可以创建
	 * 
	 * @param params
	 *            数据集，值可以是集合值，也可以是参数：<br/>
	 *            [ 必要字段 orgCode 组织代码 <br/>
	 *            alMoCode 生产工单号列表 <br/>
	 *            alBusnType 生产类型代码列表 <br/>
	 *            alQty 托对应的数量列表 <br/>
	 *            alLbTypeCode 托类型代码： <br/>
	 *            BS制令时，使用bs_part part_clsf_desc托类型描述 <br/>
	 *            MESP0001生成之后，使用 conf_key配置项 conf_value配置项值 <br/>
	 *            alLbSubCode 子标签数量$批量生成托号数量保持一致，否则都取第一条 ]<br/>
	 *            [条件字段 aiGeneCount 生成数量(已存在数量$获取生成数量前）、
	 *            aQcCode QC开单单号、 aiQcInc QC开单明细行号]<br/>
	 *            或是单个参数值，如单据号、单据明细行号、生产类型代码、数量、子ATE标签数量:<br/>
	 *            [ 必要字段 aMoCode 生产工单号 <br/>
	 *            aMoDtLnno 生产工单明细行号 <br/>
	 *            aBusnType 生产类型代码 <br/>
	 *            aQty 托对应的数量 <br/>
	 *            aLbTypeCode 托类型代码 <br/>
	 *            ] <br/>
	 *            ----当托类型为空时，可以选择是否获取符合规则的工单号列表，以确定工单是否涉及车间类型的
	 *            “GetStoreLbCode”获取车间标签编号类型（ MESP0006车间类型$ATE、 MESP0016车间类型 ) <br/>
	 *            [ 条件字段 aiGeneCount 生成数量(已存在数量$获取生成数量前）]
	 * @return 创建的托号列表 <br/>
	 *         [lbCode 创建的托码] <br/>
	 *         [jsonObj JSON对象：原始数据$具体创建的托信息] <br/>
	 *         [tips_msg 批量不一样，都只取第一条数据]
	 */
	public DataRow generateLbs(DataRow params) {
		// Both steps write their results into params, and params is what is returned. If the list
		// step sets tips_msg, the single-label step is skipped and the caller gets that message
		// back instead.
		mesMoLbService.generateLbCodeList(params);
		if (params.exists("tips_msg")) {
			return params;
		}
		mesMoLbService.generateLbCode(params);
		return params;
	}

	/**
	 * 获取托标签打印模板名称
	 * 
	 * @param params
	 *            参数：<br/>
	 *            [ alLbCode 托code <br/>
	 *            alLbTypeCode 托类型集合 ]
	 * @return 返回：<br/>
	 *         list; <br/>
	 *         opt_msg 提示信息描述 <br/>
	 *         print_temp_name 打印模板名称 <br/>
	 *         lb_type_code 托类型
	 */
	public DataRow mesGetMoLbPrintTemp(DataRow params) {
		return mesMoLbService.mesGetMoLbPrintTemp(params);
	}

}
