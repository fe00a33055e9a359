package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsMoService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel(value = "bs/bsMoGeneral", supportAtt = true)
public class BsMoGeneralModel extends MasterDataModel {

	@Autowired
	private BsService bsService;

	@Autowired
	private BsMoService bsMoService;

	/**
	 * 
	 * 复杂制令判断并拆分.
	 * 
	 * @param params
	 *            额外参数
	 *
	 */
	private void isComplexMo(DataRow params) {
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");
		String wplanCode = params.getString("wplan_code");
		int moType = params.getInt("mo_type");
		String prodCode = params.getString("prod_code");
		DataRow wplanParam = DataRowImpl.create();

		wplanParam.setString("org_code", orgCode);
		wplanParam.setString("wplan_code", wplanCode);

		// 获取子工艺
		String sonWplanSql = bsMoService.getWplanSql()
				+ "where org_code= :org_code and vm_wplan_code= :wplan_code and wplan_code<> :wplan_code";
		DataTable dsWplan = masterDaoHelper.select(sonWplanSql, wplanParam);
		// A complex order must split into at least two sub plans. Zero sub plans raise bs.msg.0540
		// and exactly one raises bs.msg.0541.
		if (dsWplan.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0540", new Object[] { wplanCode }));
		} else if (dsWplan.size() == 1) {
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0541", new Object[] { wplanCode }));
		}

		// 获取子BOM
		String dsMnSql = bsMoService.getWplanMnMtrlSql() + " a \n"
				+ "where exists(select 1 from bs_wplan x where a.org_code=x.org_code and a.wplan_code=x.wplan_code and x. org_code=:org_code and x.vm_wplan_code= :wplan_code and x.wplan_code<> :wplan_code) and bom_side=0";
		String dsOptsSql = bsMoService.getWplanMnMtrlOptsSql() + " a \n"
				+ "where exists(select 1 from bs_wplan x where a.org_code=x.org_code and a.wplan_code=x.wplan_code and x. org_code= :org_code and x.vm_wplan_code= :wplan_code and x.wplan_code<> :wplan_code)";
		// BOM and option rows for all sub plans are read in one query each. They are then split by
		// wplan_code in memory for each sub plan.
		DataTable dsMn = masterDaoHelper.select(dsMnSql, wplanParam);
		DataTable dsOpts = masterDaoHelper.select(dsOptsSql, wplanParam);

		// 循环插入子工艺、子BOM
		dsWplan.forEach(wplanRow -> {

			String wplanCodeRow = wplanRow.getString("wplan_code");

			DataTable dsSubMn = new DataTable();
			DataTable dsSubOpts = new DataTable();

			dsSubMn.addRows(dsMn.stream().filter(o -> wplanCodeRow.equals(o.getString("wplan_code")))
					.collect(Collectors.toList()));
			dsSubOpts.addRows(dsOpts.stream().filter(o -> wplanCodeRow.equals(o.getString("wplan_code")))
					.collect(Collectors.toList()));

			// A sub plan without BOM rows stops the whole split. The message names both the parent
			// and the sub plan. Sub orders inserted on earlier iterations are already written by
			// then.
			if (dsSubMn.isEmpty()) {
				throw new BusinessException(
						messageHelper.getAsFormat("bs.msg.0542", new Object[] { wplanCode, wplanCodeRow }));
			}

			// 插入子工艺
			DataRow bsMoParam = DataRowImpl.create();
			// The sub order code is the sub plan code and phase joined by a dash, e.g. "W1" and
			// "P2" give "W1-P2". The same code becomes mn_code on its BOM and option rows.
			bsMoParam.setString("mo_code", new StringBuilder(wplanRow.getString("wplan_code")).append("-")
					.append(wplanRow.getString("phase_code")).toString());
			bsMoParam.setString("org_code", wplanRow.getString("org_code"));
			bsMoParam.setString("phase_code", wplanRow.getString("phase_code"));
			bsMoParam.setString("wplan_code", wplanRow.getString("wplan_code"));
			bsMoParam.setString("erp_mo", wplanRow.getString("erp_mo"));
			bsMoParam.setInt("mo_type", wplanRow.getInt("mo_type"));
			bsMoParam.setString("prod_code", wplanRow.getString("prod_code"));
			bsMoParam.setString("cust_code", wplanRow.getString("cust_code"));
			bsMoParam.setNumeric("p_qty", wplanRow.getNumeric("p_qty"));
			bsMoParam.setDate("delivery_date", wplanRow.getDate("delivery_date"));
			// Planned start and end dates come from the caller's params. All other business fields
			// come from the sub plan row.
			bsMoParam.setDate("init_pbdate", params.getDate("init_pbdate"));
			bsMoParam.setDate("init_pedate", params.getDate("init_pedate"));

			bsMoParam.setString("is_outs", wplanRow.getString("is_outs"));
			bsMoParam.setString("sup_code", wplanRow.getString("sup_code"));

			bsMoParam.setString("bom_ver", wplanRow.getString("bom_ver"));
			bsMoParam.setString("prod_sku_code", wplanRow.getString("prod_sku_code"));
			bsMoParam.setString("prod_lotno", wplanRow.getString("prod_lotno"));
			bsMoParam.setString("mtrl_lotno", wplanRow.getString("mtrl_lotno"));

			bsMoParam.setString("is_cancel", "y");
			bsMoParam.setString("is_complex_mo", "n");
			// Each sub order points back to the parent order through complex_mo_code.
			bsMoParam.setString("complex_mo_code", moCode);
			bsMoParam.setString("is_over", "n");
			bsMoParam.setString("is_bonded", "n");
			bsMoParam.setString("is_prochk", "n");
			bsMoParam.setString("is_tf_lock", "n");
			bsMoParam.setString("have_paused", "n");
			bsMoParam.setString("is_mtrlover", "n");
			bsMoParam.setInt("lbcre_type", 10);
			bsMoParam.setNumeric("lb_stdqty", BigDecimal.ZERO);
			bsMoParam.setInt("pspl_fst_type", 0);

			bsMoParam.setInt("cal_res_type", 1);
			bsMoParam.setInt("mo_stat", 1);
			bsMoParam.setInt("fl_rule", 1);
			bsMoParam.setInt("include_pos", 1);
			bsMoParam.setInt("mtrl_mp_stat", 0);

			masterDaoHelper.insertTable("bs_mo", bsMoParam);

			// 插入子BOM
			for (int i = 0; i < dsSubMn.size(); i++) {
				DataRow dsSubMnRow = dsSubMn.get(i);
				dsSubMnRow.setString("mn_code", bsMoParam.getString("mo_code"));
				dsSubMnRow.setInt("mn_src_type", 2);
				dsSubMnRow.setString("not_merge", "n");
				dsSubMnRow.setNumeric("audit_uncmp_qty", BigDecimal.ZERO);
				dsSubMnRow.setNumeric("audit_cmp_qty", BigDecimal.ZERO);
				dsSubMnRow.setInt("mn_src_type", 2);
			}

			// 按制令类型处理子BOM
			if (1 == moType || 2 == moType) {
				DataRow judeParams = DataRowImpl.create();
				judeParams.setString("prod_code", prodCode);
				judeParams.setObject("bs_mn_mtrl", dsSubMn);
				judeParams.setInt("mo_type", moType);
				bsService.judeMoTyeToBsMnMtrl(judeParams);
			}

			masterDaoHelper.insertTable("bs_mn_mtrl", dsSubMn);

			// 插入子OPTS
			for (int i = 0; i < dsSubOpts.size(); i++) {
				DataRow dsSunOptsRow = dsSubOpts.get(i);
				dsSunOptsRow.setString("mn_code", bsMoParam.getString("mo_code"));
			}
			masterDaoHelper.insertTable("bs_mn_opts", dsSubOpts);

		});

	}

	@ResponseBody
	@RequestMapping(value = { "/getMoFstInfo" }, method = { RequestMethod.POST })
	public DataRow getMoFstInfo(@RequestBody final Params params) {

		DataRow dataReturn = new DataRowImpl();
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");

		String delSql = "delete from bs_mo_fst where org_code = :org_code and mo_code = :mo_code";

		DataRow param = DataRowImpl.create();
		param.setString("org_code", orgCode);
		param.setString("mo_code", moCode);
		masterDaoHelper.update(delSql, param);

		// Each minimum falls back to 0 when no matching row exists, so the result always has all
		// three fields.
		String sql = "select \n"
				+ "case when min(pspl_fst_pqty) is null then 0 else min(pspl_fst_pqty) end pspl_fst_pqty,\n"
				+ "case when min(pspl_fst_rate) is null then 0 else min(pspl_fst_rate) end pspl_fst_rate,\n"
				+ "case when min(pspl_fst_times) is null then 0 else min(pspl_fst_times) end pspl_fst_times\n"
				+ "from bs_mo_fst where org_code= :org_code and mo_code= :mo_code";

		DataRow dataRow = masterDaoHelper.selectOne(sql, param);

		return dataRow;
	}

	private DataRow getMtrlByMtrlCode(DataRow params) {
		DataRow mtrlParams = DataRowImpl.create();
		mtrlParams.setString("model_code", "bs_mtrl");
		mtrlParams.setLong("check_type", 9L);
		// 厂区
		mtrlParams.setString("org_code", params.getString("org_code"));
		// 物料
		mtrlParams.setString("mtrl_code", params.getString("mtrl_code"));

		DataRow result = this.checkHelper.checkData(mtrlParams);
		return result;
	}

	private DataRow getCustByCustCode(DataRow params) {
		DataRow custParams = DataRowImpl.create();
		custParams.setString("model_code", "bs_cust");
		custParams.setLong("check_type", 1L);
		// 客户
		custParams.setString("cust_code", params.getString("cust_code"));

		DataRow result = this.checkHelper.checkData(custParams);
		return result;
	}

	private DataRow getTpInfoByTpCode(DataRow params) {
		DataRow tpParams = DataRowImpl.create();
		tpParams.setString("model_code", "bs_tp");
		tpParams.setLong("check_type", 1L);
		// 厂区
		tpParams.setString("org_code", params.getString("org_code"));
		// 供应商
		tpParams.setString("tp_code", params.getString("tp_code"));

		DataRow result = this.checkHelper.checkData(tpParams);
		return result;
	}

	/**
	 * 查询主制令组信息.
	 * 
	 * @param params
	 *            额外参数
	 * @return 运行结果
	 */
	@ResponseBody
	@RequestMapping(value = { "/getMoGroup" }, method = { RequestMethod.POST })
	public DataRow getMoGroup(@RequestBody final Params params) {

		this.checkHelper.checkParams(params, "org_code", 3L); // 厂区
		this.checkHelper.checkParams(params, "phase_code", 3L); // 工序

		final DataRow result = new DataRowImpl();
		StringBuilder querySql = new StringBuilder();

		querySql.append("select a.mo_grp \n").append("from bs_mo a \n")
				.append("left join bs_mo_sched c on a.org_code=c.org_code and a.mo_code=c.mo_code \n")
				.append("left join bs_pl d on c.org_code=d.org_code and c.pl_code=d.pl_code \n")
				.append("where a.org_code=:org_code \n").append("and a.phase_code=:phase_code \n")
				.append("and a.mo_stat<>4 and a.is_cancel='n' \n").append("and a.is_over='n' \n")
				.append("and case when a.mo_grp='' or a.mo_grp is null then N'-' else a.mo_grp end<>N'-' \n");
		// This filter is on the left-joined line table. When pl_code is given, orders without a
		// schedule line drop out.
		if (params.existsAndNotEmpty("pl_code")) {
			querySql.append(" and d.pl_code=:pl_code ");
		}
		querySql.append(" group by a.mo_grp order by a.mo_grp desc ");
		DataTable moGroupTable = this.masterDaoHelper.select(querySql.toString(), params);

		result.setObject("mo_group", moGroupTable);

		return result;
	}

	/**
	 * 添加制令组.
	 * 
	 * @param params
	 *            额外参数
	 * @return 运行结果
	 */
	private DataRow addToMoGrps(final Params params) {
		return this.bsService.addToMoGrps(params);
	}

	@SuppressWarnings("unused")
	private DataRow getMoGroupDt(final Params params) {
		this.checkHelper.checkParams(params, "org_code", 3L); // 厂区
		this.checkHelper.checkParams(params, "mo_grp", 3L); // 制令组别
		DataRow result = new DataRowImpl();
		// This overwrites phase_type in the caller's params as well.
		params.setInt("phase_type", 1);
		DataRow groupDtResult = this.bsService.getMoGrpDt(params);
		result.setObject("group_dt", groupDtResult.getObject("group_dt", DataTable.class));
		return result;
	}

	/**
	 * 判断组别明细是否有修改.
	 *
	 * @param params
	 *            交易参数
	 * @return 得到的结果
	 */
	@SuppressWarnings("unused")
	private DataRow checkMoGrpDtHaveChange(final Params params) {
		// 查询制令明细
		DataTable groupDt = (DataTable) this.getMoGroupDt(params).getObject("group_dt", DataTable.class);
		// The detail table is stored in params so the service compares against the current rows.
		params.setObject("group_dt", groupDt);
		return this.bsService.checkMoGrpDtHaveChange(params);
	}

	/**
	 * 计算相似度.
	 * 
	 * @param params
	 *            额外参数
	 * @return 运行结果
	 */
	private DataRow calculateSimilarity(final Params params) {
		this.checkHelper.checkParams(params, "org_code", 3L); // 厂区

		return this.getSimilarity(params);
	}

	/**
	 * 获取组明细相似度.
	 * 
	 * @param params
	 *            额外参数
	 * @return 运行结果
	 */
	private DataRow getSimilarity(final Params params) {
		DataTable dsMoGrpDt = (DataTable) params.getObject("ds_mo_grp_dt", DataTable.class);
		List<String> moCodeList = new ArrayList<String>();
		int count = 0;

		// An empty detail table still binds one placeholder so the IN list is not empty. Count
		// stays 0 in that case.
		if (dsMoGrpDt.isEmpty()) {
			moCodeList.add("''");
		} else {
			moCodeList = dsMoGrpDt.stream().map(o -> o.getString("mo_code")).collect(Collectors.toList());
			count = moCodeList.size();
		}
		StringBuilder str = new StringBuilder();

		str.append("with tmp_mtrl as \n").append("(select a.mo_code, b.mtrl_code \n").append("from bs_mo a \n")
				.append("inner join bs_mn_mtrl b on a.org_code=b.org_code and a.mo_code=b.mn_code \n")
				.append("left join bs_phase_prm c on a.org_code=c.org_code and a.phase_code=c.phase_code and c.phase_prm_code='bsp0001' \n")
				.append("where 1=1 and a.org_code=:org_code and a.mo_code in (:mo_code_list) ");

		// Phase parameter bsp0001 chooses the quantity column. A value of '0', or no parameter,
		// uses tn_qty; any other value uses tn_qty_s. Only materials with a positive quantity
		// count.
		str.append(
				" and case when c.phase_prm_value='0' or c.phase_prm_code is null or c.phase_prm_code='' then b.tn_qty else b.tn_qty_s end >0 \n");

		str.append("group by a.mo_code,b.mtrl_code), \n");
		// A material is common only when it appears in exactly :count orders. Because tmp_mtrl is
		// grouped by order and material, each order counts a material once. Duplicate mo_code
		// entries in ds_mo_grp_dt raise count above the number of distinct orders, so no material
		// can match.
		str.append(
				"tmp_same as ( select mtrl_code from tmp_mtrl group by mtrl_code having count(1)=:count ), \n");
		str.append("tmp_all as ( select mtrl_code from tmp_mtrl group by mtrl_code ) \n");
		// Similarity is the share of distinct materials that every order uses, rounded to two
		// places. For example, three orders with 8 distinct materials, 2 of them used by all
		// three, give 2*100/8 = 25.00. It is 0 when no material qualifies.
		str.append(
				"select round(case when a.all_cn is null or a.all_cn = 0 or b.same_cn is null then 0 else b.same_cn*100/a.all_cn end,2) save_raet \n");
		str.append("from (select count(1) all_cn from tmp_all) a \n");
		str.append("left join (select count(1) same_cn from tmp_same) b on 1=1");

		DataRow queryParam = DataRowImpl.create();
		queryParam.setString("org_code", params.getString("org_code"));
		queryParam.setObject("mo_code_list", moCodeList);
		queryParam.setInt("count", count);

		DataRow groupDt = this.masterDaoHelper.selectOne(str.toString(), queryParam);

		return groupDt;
	}

	/**
	 * 查询可加入制令组的制令,排除已在组别列表中的制令.
	 * 
	 * @param params
	 *            额外参数
	 * @return 运行结果
	 */
	private DataRow queryMoGrpList(final Params params) {
		DataTable bsMoGrpList = (DataTable) params.getObject("bs_mo_grp_list", DataTable.class);
		DataRow result = new DataRowImpl();

		StringBuilder str = new StringBuilder();
		str.append(" select a.org_code,b.pl_code,a.mo_code,a.mo_type,a.phase_code,f.phase_name,e.mtrl_code prod_code,a.p_qty,b.pbdate,b.pedate,a.pt_code,a.mo_stat,a.mo_mp_stat,a.is_bonded,a.fl_rule,a.mtrl_mp_stat,e.mtrl_name prod_name,e.mtrl_desc prod_desc,a.remark,a.mo_grp, a.mo_grp_type\n");
		str.append("from bs_mo a \n");
		str.append("  inner join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code \n");
		str.append("  left join bs_mtrl e on a.org_code=e.org_code and a.prod_code=e.mtrl_code \n");
		str.append("  inner join bs_phase f on a.org_code=f.org_code and a.phase_code=f.phase_code and f.phase_type='1'\n");
		str.append("where 1=1\n");
		str.append("  and a.org_code=:org_code \n");
		str.append("  and a.mo_stat in (1,2,5) \n");
		str.append("  and a.is_cancel=N'n' \n");
		str.append("  and a.is_over=N'n' \n");
		// Candidates are orders with no group, plus orders already in the given mo_grp. Empty and
		// null groups are both folded to '-'.
		str.append("  and case when a.mo_grp='' or a.mo_grp is null or a.mo_grp=:mo_grp then N'-' else a.mo_grp end = N'-' \n ");
		str.append("and a.mo_type in (0,3) \n");
		str.append(" and a.include_pos= 1  \n  ");
		str.append(" and a.phase_code=:phase_code\n");
		str.append("   and a.mo_code not in (:mo_code_list) ");

		if (params.existsAndNotEmpty("pl_code")) {
			str.append(" and b.pl_code=:pl_code ");
		}

		str.append(" order by a.phase_code,b.pl_code,b.pbdate ");

		DataTable moGrpDt = new DataTable();

		List<String> moCodeList = bsMoGrpList.stream().map(o -> o.getString("mo_code")).collect(Collectors.toList());

		// 制令代码集合为空.
		if (moCodeList.isEmpty()) {
			// An empty exclusion list binds a single space so the NOT IN clause still has a value.
			params.setString("mo_code_list", " ");
			moGrpDt = this.masterDaoHelper.select(str.toString(), params);
		} else {
			// Excluded codes are bound at most 500 per query. Rows from every query are appended
			// to one table.
			List<List<String>> moCodeListForLoop = BsUtils.splitList(moCodeList, 500);
			for (List<String> moCodeListGroup : moCodeListForLoop) {
				params.setObject("mo_code_list", moCodeListGroup);
				DataTable moGrpDtGroup = this.masterDaoHelper.select(str.toString(), params);
				moGrpDt.addRows(moGrpDtGroup.getRows());
			}
		}

		for (int i = 0; i < moGrpDt.size(); i++) {
			DataRow groupRow = moGrpDt.get(i);
			// Each returned row gets a new global_id on every call.
			groupRow.setString("global_id", this.uuidHelper.next());
		}

		result.setObject("mo_grp_dt", moGrpDt);
		return result;
	}

	/**
	 * 将当前制令移出制令组.
	 * 
	 * @param params
	 *            额外参数
	 * @return 交易结果
	 */
	private DataRow remFromMoGrps(@RequestBody final Params params) {
		return this.bsService.remFromMoGrps(params);

	}

	/**
	 * 保存制令组.
	 * 
	 * @param params
	 *            额外参数
	 * @return 交易结果
	 */
	@ResponseBody
	@RequestMapping(value = { "/saveMoGrp" }, method = { RequestMethod.POST })
	@MasterTransactional
	public DataRow saveMoGrp(@RequestBody final Params params) {

		// Both values are written into the caller's params before delegating to the service.
		params.setInt("phase_type", 1);
		String moGrp = params.getString("mo_grp");
		String moGrpCode = "";
		// The value "add_group" requests a new group code from numbering rule BS_MO_GRP. Any other
		// value passes an empty mo_grp_code on.
		if ("add_group".equals(moGrp)) {
			DataRow moGrpParams = new DataRowImpl();
			moGrpParams.setString("org_code", params.getString("org_code"));
			moGrpParams.setString("dn_rule_code", "BS_MO_GRP");
			moGrpCode = this.bsService.createCode(moGrpParams);
		}
		params.setString("mo_grp_code", moGrpCode);
		params.setString("is_smt", "n");
		return this.bsService.saveMoGrp(params);
	}

	/**
	 * 制令取消
	 * 
	 * @param params
	 *            额外参数
	 * @return 运行结果
	 */
	@ResponseBody
	@RequestMapping(value = { "/moCancel" }, method = { RequestMethod.POST })
	public DataRow moCancel(@RequestBody final Params params) {
		// 制令取消前,制令状态检查
		DataRow dsMo = bsMoCheckCancelOrDel(params);

		DataRow updateMoParam = DataRowImpl.create();
		updateMoParam.setString("is_cancel", "y");
		updateMoParam.setString("cancel_user", this.requestHelper.getUser().getUserCode());
		updateMoParam.setDate("cancel_date", this.masterDaoHelper.getServerDateTime());

		if (params.existsAndNotEmpty("cancel_cause")) {
			updateMoParam.setString("cancel_cause", params.getString("cancel_cause"));
		}

		// The old_ entries hold the values read by the pre-cancel check. old_is_cancel is fixed at
		// 'n' because the check ran just before.
		updateMoParam.setObject("old_is_cancel", "n");
		updateMoParam.setObject("old_cancel_user", dsMo.getObject("cancel_user"));
		updateMoParam.setObject("old_cancel_date", dsMo.getObject("cancel_date"));
		updateMoParam.setObject("old_cancel_cause", dsMo.getObject("cancel_cause"));

		updateMoParam.setObject("old_org_code", params.getObject("org_code"));
		updateMoParam.setObject("old_mo_code", params.getObject("mo_code"));
		updateMoParam.setObject("old_is_over", dsMo.getObject("is_over"));
		updateMoParam.setObject("old_mo_stat", dsMo.getObject("mo_stat"));

		masterDaoHelper.updateTable("bs_mo", updateMoParam);

		// 保存制令单据日志表
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setString("org_code", params.getString("org_code"));
		bsLogDto.getBody().setString("evt_code", "EVT_BS00011");
		bsLogDto.getBody().setString("doc_code", params.getString("mo_code"));
		bsLogDto.getBody().setInt("doc_src_type", 3);
		// The log row keeps each changed field as an old/new pair. The new cancel_cause is null
		// when none was sent.
		DataRow otherRow = bsLogDto.add("bs_mo");
		otherRow.setObject("old_is_cancel", "n");
		otherRow.setObject("is_cancel", "y");

		otherRow.setObject("old_cancel_date", dsMo.getDate("cancel_date"));
		otherRow.setObject("cancel_date", updateMoParam.getDate("cancel_date"));

		otherRow.setObject("old_cancel_user", dsMo.getString("cancel_user"));
		otherRow.setObject("cancel_user", updateMoParam.getString("cancel_user"));

		otherRow.setObject("old_cancel_cause", dsMo.getString("cancel_cause"));
		otherRow.setObject("cancel_cause", params.getString("cancel_cause"));
		this.bsService.insertBsDocLog(bsLogDto);

		// 获取制令下lpn_mp_stat为1的LPN记录
		String dsLpnSql = "select org_code, mn_inc, lpn_id, lpn, mtrl_code, lpn_mp_stat \n" + "from bs_mn_lpn \n"
				+ "where org_code = :org_code \n" + "and mn_code = :mo_code \n" + "and lpn_mp_stat = 1 ";

		// Only LPNs with lpn_mp_stat 1 are moved to 4. Each one is also logged separately.
		DataTable dsLpn = this.masterDaoHelper.select(dsLpnSql, params);

		for (int i = 0; i < dsLpn.size(); i++) {
			DataRow dsLpnRow = dsLpn.get(i);
			DataRow updateDsLpnParam = DataRowImpl.create();
			updateDsLpnParam.setInt("lpn_mp_stat", 4);
			updateDsLpnParam.setObject("old_lpn_mp_stat", dsLpnRow.getObject("lpn_mp_stat"));

			updateDsLpnParam.setObject("old_mn_inc", dsLpnRow.getObject("mn_inc"));

			masterDaoHelper.updateTable("bs_mn_lpn", updateDsLpnParam);

			insertBsLog(dsLpnRow);

		}
		// The caller receives the new cancel values together with the old_ entries.
		return updateMoParam;

	}

}
