/*
 * Handles scanning at an NG repair workstation. checkLb marks the first current batch
 * is_unbind_lbwp when transfer records give it a new batch code, runs the shared check, and on
 * NG-deal workstations attaches the batch's repair QC rows. submitLb validates its required fields
 * and resolves the transfer batch code for the first current batch. It then uses mixedBags to
 * reset complex-pack copies of the batch held in other work orders and to build one context per
 * affected work order, checking and submitting each in turn. topNgItem ranks NG items by how often
 * they were recorded for a product.
 */
package com.renvevex.ims.common.service.mas.wpmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MasNgRpWpScanService extends BaseService {

	@Autowired
	private MasLbScanCheckService masLbScanCheckService;

	@Autowired
	private MasLbScanSubmitService masLbScanSubmitService;

	@Autowired
	private MasLbScanCommonService masLbScanCommonService;

	@Autowired
	private BsService bsService;

	/**
	 * 批次扫描校验
	 */
	public DataRow checkLb(DataRow mesWpContext) {
		
		checkHelper.checkParams(mesWpContext,new String[]{"org_code","cur_lbs"}, 3L);
		
		DataTable curLbs = mesWpContext.getObject("cur_lbs", DataTable.class);
		DataRow dataRow = DataRowImpl.create();
		dataRow.setString("org_code",mesWpContext.getString("org_code"));
		// Only the first row of cur_lbs is looked up and flagged; any further rows are not tested.
		dataRow.setString("lb_code",curLbs.get(0).getString("lb_code"));
		String sqlForNewlb = "select count(1) tf_number from mes_mo_tflb lb\n" +
				" where lb.org_code =:org_code and lb.lb_code =:lb_code and lb.new_lb_code is not null ";
		dataRow = masterDaoHelper.selectOne(sqlForNewlb,dataRow);
		if (dataRow.getLong("tf_number") > 0) {
			curLbs.get(0).setString("is_unbind_lbwp", "y");
		}
		mesWpContext = masLbScanCheckService.check(mesWpContext);
		DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
		// lbwp_qcs is filled only when the workstation info returned by the check has is_ngdeal_wp
		// 'y'.
		if("y".equals(wpInfo.getString("is_ngdeal_wp"))) {
			DataTable lbwpQcs = masLbScanCommonService.selectLbwpRp(mesWpContext.getObject("lb_info", DataRow.class));
			mesWpContext.setObject("lbwp_qcs", lbwpQcs);
		}
		return mesWpContext;
	}

	/**
	 * 批次扫描接口(批次扫描业务处理)
	 * 
	 * @param mesWpContext
	 *            作为中转参数
	 * @return 作为返回值
	 */
	public DataRow submitLb(DataRow mesWpContext) {
		checkHelper.checkParams(mesWpContext,new String[]{"org_code","mo_code","cur_lbs","wp_rs","lbwp_ng_judge_type"}, 3L);
		int wpRs = mesWpContext.getInt("wp_rs");
		int ngJudgeType = mesWpContext.getInt("lbwp_ng_judge_type");
		// These flags are set before mixedBags copies the context, so the contexts of related work
		// orders inherit them.
		if (0 == wpRs) {
			mesWpContext.setString("is_lbwp_by_grp", "n");
			mesWpContext.setString("is_clear_lbgrp", "y");
		}

		//如果走tf流程需要替换当前批号
		DataTable dataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
		DataRow currentDataRow = dataTable.get(0);
		String lbCode = currentDataRow.getString("lb_code");
		DataRow dataRow = DataRowImpl.create();
		dataRow.setString("org_code",mesWpContext.getString("org_code"));
		dataRow.setString("mo_code",mesWpContext.getString("mo_code"));
		dataRow.setString("lb_code",lbCode);
		String sqlForNewlb = "select lb.new_lb_code from mes_mo_tflb lb\n" +
				"  where org_code =:org_code and lb.mo_code =:mo_code and lb.lb_code =:lb_code and lb.new_lb_code is not null ";
		dataTable = masterDaoHelper.select(sqlForNewlb,dataRow);
		if (dataTable.isNotEmpty()) {
			// More than one transfer row with a new batch code for the same batch is ambiguous and
			// is rejected with mes.msg.0524, so exactly one row is used.
			if (dataTable.size() > 1){
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.0524",new Object[]{lbCode}));
			}
			List<DataRowImpl> newLbDataRowList = dataTable.getRows();
			String newLbCode = newLbDataRowList.get(0).getString("new_lb_code");
			// With judge type 2 the new code is carried as new_lb_code; any other type sets
			// is_unbind_lbwp 'y' instead.
			if(2 == ngJudgeType) {
				currentDataRow.setString("new_lb_code",newLbCode);
			}else {
				currentDataRow.setString("is_unbind_lbwp", "y");
			}
		}

		//当复杂包装的时候，要同时提交关联的所有工单
		List<DataRow> mixedBags = mixedBags(mesWpContext);
		// The list always starts with the current context. Each pass checks one entry and then
		// submits it, and the submit result of the current context replaces mesWpContext, which is returned.
		for (DataRow curMesWpContext : mixedBags) {
			dataTable = curMesWpContext.getObject("cur_lbs", DataTable.class);
			for (DataRow mesMoLbDataRow : dataTable.getRows()) {
				mesMoLbDataRow.setInt("lbwp_ng_judge_type", ngJudgeType);
			}
			// Each context is checked again here and the check result is discarded, so submit
			// receives the context itself.
			masLbScanCheckService.check(curMesWpContext);
			DataRow submitted = masLbScanSubmitService.submit(curMesWpContext);
			if (curMesWpContext == mixedBags.get(0)) {
				mesWpContext = submitted;
			}
		}
		
		return mesWpContext;
	}
	//当复杂包装的时候，要同时提交关联的所有工单
	private List<DataRow> mixedBags(DataRow mesWpContext) {
		List<DataRow> list = new ArrayList<>();
		DataRow moMapContext = DataRowImpl.create();
		// moMapContext maps a mo_code to its context, so a work order that matches more than once
		// gets only one context.
		moMapContext.setObject(mesWpContext.getString("mo_code"),mesWpContext);
		// The incoming context is added first, and submitLb relies on this to pick which submit
		// result it returns.
		list.add(mesWpContext);
		DataTable dataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
		//获取当前批次
		DataRow mesMoLbDataRow = dataTable.get(0);
		DataRow param = DataRowImpl.create();
		param.setString("org_code",mesWpContext.getString("org_code"));
		param.setString("mo_code",mesWpContext.getString("mo_code"));
		param.setString("lb_code",mesMoLbDataRow.getString("lb_code"));
		String sql = "select * from mes_mo_lb\n" +
				" where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";
		mesMoLbDataRow = masterDaoHelper.selectOne(sql, param);
		// The current batch is re-read from mes_mo_lb, and only is_cpx_pack 'n' stops here; a
		// missing or other value goes on to the lookup in other work orders.
		if ("n".equals(mesMoLbDataRow.getString("is_cpx_pack"))) {
			return list;
		}
		//查询当前批号在其他工单中的复杂包装数据
		sql = "select * from mes_mo_lb\n" +
				" where org_code =:org_code and mo_code !=:mo_code and lb_code =:lb_code and is_cpx_pack = 'y' and is_wp_cmp = 'y' order by created_date desc";
		dataTable = masterDaoHelper.select(sql, param);

		if (dataTable.isEmpty()) {
			return list;
		}

		// 按创建时间降序，先重置这些批次的工作枱结果和is_wp_cmp
		for (DataRow lbDto : dataTable.getRows()) {
			// The old_ keys carry the row's current values, and the plain keys carry the new wp_rs
			// 0 and is_wp_cmp 'n'.
			DataRow update = DataRowImpl.create();
			update.setObject("old_org_code", lbDto.getObject("org_code"));
			update.setObject("old_mo_code", lbDto.getObject("mo_code"));
			update.setObject("old_lb_code", lbDto.getObject("lb_code"));
			update.setObject("old_wp_rs", lbDto.getObject("wp_rs"));
			update.setObject("old_is_wp_cmp", lbDto.getObject("is_wp_cmp"));

			update.setObject("wp_rs", 0);
			update.setObject("is_wp_cmp", "n");
			masterDaoHelper.updateTable("mes_mo_lb", update);

			// Every matching batch is reset, but the context is built and bs_mo_prog is adjusted
			// only for the first batch met in each work order.
			if (moMapContext.existsAndNotEmpty(lbDto.getString("mo_code"))) {
				continue;
			}
			//为关联工单建立单独的上下文
			DataRow otherContext = DataRowImpl.create();
			// The new context starts as a copy of the current one with only mo_code replaced, so
			// it keeps the same cur_lbs and flags.
			otherContext.addAll(mesWpContext);
			otherContext.setString("mo_code",lbDto.getString("mo_code"));
			list.add(otherContext);
			moMapContext.setObject(lbDto.getString("mo_code"), otherContext);

			sql = "select * from bs_mo_prog\n" +
					" where org_code =:org_code and mo_code =:mo_code and tf_code is null order by created_date desc ";
			// Reassigning dataTable here does not disturb the loop, which iterates the row list it
			// obtained at the start. The newest bs_mo_prog row without tf_code has its t_qty
			// reduced by lb_qty, so t_qty 500 and lb_qty 120 leave 380; if there is no row,
			// nothing is adjusted.
			dataTable = masterDaoHelper.select(sql, lbDto);
			if (dataTable.isNotEmpty()) {
				DataRow bsMoProgWpDataRow = dataTable.get(0);
				update = DataRowImpl.create();
				update.setObject("old_org_code", bsMoProgWpDataRow.getObject("org_code"));
				update.setObject("old_mo_code", bsMoProgWpDataRow.getObject("mo_code"));
				update.setObject("old_seq", bsMoProgWpDataRow.getObject("seq"));
				update.setObject("old_t_qty", bsMoProgWpDataRow.getObject("t_qty"));
				//更改台帐信息的总生产量，减去当前批次信息的量
				update.setNumeric("t_qty", NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("t_qty"), lbDto.getNumeric("lb_qty")));
				masterDaoHelper.updateTable("bs_mo_prog", update);
			}
		}
		return list;
	}
	
	/**
	 * 按不良项目统计次数并降序查询
	 */
	public DataTable topNgItem(DataRow dataRow) {
		// org_code and prod_code are required, and rows whose lbwp has ng_judge_type 2 are left
		// out of the count.
		checkHelper.checkDataRow(dataRow, new String[] {"org_code", "prod_code"}, 5L);
		String sql = "select rp.ng_item_code, ng.ng_item_name, count(1) count_ng_item from mes_mo_lbwp_rp rp\n" +
				"  left join mes_mo_lbwp lp on rp.lbwp_id = lp.lbwp_id\n" +
				" left join bs_ng_item ng on lp.org_code = ng.org_code and rp.ng_item_code = ng.ng_item_code\n" +
				" left join bs_mo mo on mo.mo_code = rp.mo_code and mo.org_code = lp.org_code\n" +
				" where mo.org_code =:org_code and mo.prod_code =:prod_code and lp.ng_judge_type != 2\n" +
				" group by rp.ng_item_code, ng.ng_item_name order by count_ng_item desc ";

		return masterDaoHelper.select(sql, dataRow);
	}


}
