/*
 * Maintains bs_tp master rows and their child tables, and exposes POST endpoints that list wp rows
 * by phase, report whether confirmed bs_mo orders use a tp, and batch-switch orders to another tp.
 * On master insert or update, the tpstru_info JSON (shapes and connectors) is parsed into bs_tpwp
 * and bs_tpstru rows that replace the stored ones. bs_fixtp child rows get a generated code,
 * product and version checks, and a bs_fixtp_mas row. After save, bs_prod_tpwp_attr and
 * bs_prod_tpwp_qctp are rebuilt. Old bs_tpwp rows are stored in the request attribute
 * bfsave_tpwp_table before update and read after it, so both hooks must run in one request.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsMoService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * @Description: 仕様单模块
 */
@SuppressWarnings("all")
@DataModel("bs/bsTp")
public class BsTpModel extends MasterDataModel {

	/**
	 * Supplies the per-phase parameter mesp0010, read by checkPhaseSmt before save and by
	 * checkAfPhaseSmt after save.
	 */
	@Autowired
	private BsPhasePrmService bsPhasePrmService;

	/**
	 * Used only by disposeChangeBsMotpSave, which calls its check method and then its save method
	 * for each order being moved to the target tp.
	 */
	@Autowired
	private BsMoService bsMoService;

	/**
	 * Generates codes from numbering rules: BS_PROD_FIXTP_CODE for new bs_fixtp rows, and
	 * BS_PROD_TP_VER for prod_fixtp_ver when bsp180 is 1.
	 */
	@Autowired
	private BsService bsService;

	/**
	 * Supplies the organisation parameter bsp180. masterDispose and checkAttrOfMas cache it on the
	 * parent row, and afBsFixtpDispose reads it again for each inserted bs_fixtp row.
	 */
	@Autowired
	private BsOrgPrmService bsOrgPrmService;

	/**
	 * Builds the model tree once. The master query joins the org, creator, updater and phase
	 * names, and four SubDataModels are registered; each child query is filtered by the :org_code
	 * and :tp_code named parameters.
	 */
	public BsTpModel() {
		super();
		this.setModelCode("bs_tp");
		this.setBaseSelectSql("select bs_tp.*,\n"
				+ "ims_org.org_name,\n"
				+ "vi_created_name.created_name,\n"
				+ "vi_updated_name.updated_name,\n"
				+ "bs_phase.phase_name ,bs_phase.phase_type,bs_phase_mas.phase_resource \n"
				+ "from bs_tp\n"
				+ "left join ims_org on bs_tp.org_code = ims_org.org_code\n"
				+ "left join vi_created_name on bs_tp.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on bs_tp.updated_by=vi_updated_name.user_code\n"
				+ "left join bs_phase on bs_phase.org_code = bs_tp.org_code and bs_phase.phase_code = bs_tp.phase_code \n"
				+ "left join bs_phase_mas on bs_phase_mas.org_code = bs_tp.org_code and bs_phase_mas.phase_code = bs_tp.phase_code \n");

		//设置默认值
		setDefaultValueProvider(values -> {
			values.setObject("is_valid", "y");
		});

		//添加校验规则
		addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));

		this.setUpdateWhereColumns(new String[]{"phase_code", "org_code"});

		// bs_tpstru holds one row per connector. Its defaults mark both predecessor links as
		// passed ('y'), which is also what postTpstruData writes when a connector carries no
		// predecessor.
		SubDataModel bsTpstru = new SubDataModel("bs_tpstru");
		bsTpstru.setBaseSelectSql("select bs_tpstru.* from bs_tpstru where org_code=:org_code and tp_code=:tp_code");

		bsTpstru.setDefaultValueProvider(values -> {
			values.setObject("is_pre_pass", "y");//前工序已pass
			values.setObject("is_pre_clct_pass", "y");//上一收集点已pass
		});

		bsTpstru.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));//组织代码
		// pre_tp_seq and pre_tp_clct_seq must lie between zero and DbConstants.INT_MAX_VALUE. Zero
		// is the value postTpstruData stores when a connector has no predecessor, so it has to
		// stay inside this range.
		bsTpstru.addVerificationRule(new UpdateNumberVerificationRule("pre_tp_seq", 2048L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));//前工序序号
		bsTpstru.addVerificationRule(new UpdateNumberVerificationRule("pre_tp_clct_seq", 2048L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));//上个收集点序号
		add(bsTpstru);

		// bs_tpwp rows, one per shape that has a wp_code, are read back with wp_name, wp_kind and
		// wp_dt_type joined from bs_wp and bs_wp_mas.
		SubDataModel bsTpwpModel = new SubDataModel("bs_tpwp");
		bsTpwpModel.setBaseSelectSql("select bs_tpwp.*,  bs_wp.wp_name,bs_wp_mas.wp_kind ,bs_wp_mas.wp_dt_type \n"
				+ " from bs_tpwp \n"
				+ "left join bs_wp on bs_wp.org_code =bs_tpwp.org_code and bs_wp.wp_code =bs_tpwp.wp_code \n"
				+ "left join bs_wp_mas on bs_wp.org_code =bs_wp_mas.org_code and bs_wp.wp_code =bs_wp_mas.wp_code \n"
				+ "where bs_tpwp.org_code=:org_code and bs_tpwp.tp_code = :tp_code");

		//设置默认值
		bsTpwpModel.setDefaultValueProvider(values -> {
			// These defaults apply to bs_tpwp rows created through this sub model: flags 'n',
			// is_rnd_wp_type 1, rnd_wp_type 100 and wp_work_type 1. Rows built from the JSON by
			// postTpwpData take their values from customData instead.
			values.setObject("is_bat_exec", "n");//是否批量过站
			values.setObject("is_rex_bat", "n");//是否可重作批量
			values.setObject("is_retest", "n");
			values.setInt("is_rnd_wp_type", 1);//抽检方式
			values.setInt("rnd_wp_type", 100);//抽检类型
			values.setInt("rnd_ctl_type", 0);
			values.setInt("bat_qc_rnd_type", 1);

			values.setObject("is_auto_rp", "n");
			values.setInt("wp_work_type", 1);//工作类型
		});

		bsTpwpModel.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));//组织代码
		// Both rnd_wp_nu and rnd_wp_de are range-checked from zero up to INT_MAX_VALUE, so zero
		// passes for either of them.
		bsTpwpModel.addVerificationRule(new UpdateNumberVerificationRule("rnd_wp_nu", 2048L, new BigDecimal(0), DbConstants.INT_MAX_VALUE));
		bsTpwpModel.addVerificationRule(new UpdateNumberVerificationRule("rnd_wp_de", 2048L, new BigDecimal(0), DbConstants.INT_MAX_VALUE));
		// Deleting a bs_tp row is checked against references in bs_mo_tp. The rule is registered
		// on the master model, not on bsTpwpModel.
		this.addVerificationRule(new DeleteReferenceVerificationRule("bs_mo_tp"));

		this.add(bsTpwpModel);

		// bs_tpwp_lbtime rows carry after_wp_code, and the wp_name of that wp is shown as
		// after_wp_name. beforeUpdate clears these rows for each saved master row.
		SubDataModel bsTpWpLbtimeModel = new SubDataModel("bs_tpwp_lbtime");
		bsTpWpLbtimeModel.setBaseSelectSql("select bs_tpwp_lbtime.*, \n bs_wp.wp_name after_wp_name, \n vi_created_name.created_name, \n vi_updated_name.updated_name \n from bs_tpwp_lbtime \n"
				+ " left join bs_wp on bs_wp.org_code =bs_tpwp_lbtime.org_code and bs_wp.wp_code = bs_tpwp_lbtime.after_wp_code \n"
				+ " left join vi_created_name on vi_created_name.user_code = bs_tpwp_lbtime.created_by \n"
				+ " left join vi_updated_name on vi_updated_name.user_code = bs_tpwp_lbtime.updated_by \n"
				+ " where bs_tpwp_lbtime.org_code=:org_code and bs_tpwp_lbtime.tp_code = :tp_code \n");
		this.add(bsTpWpLbtimeModel);

		// Each bs_fixtp row is joined to bs_fixtp_mas through prod_fixtp_code and then to the
		// product, line, wc, team, store and material tables, so the names appear alongside the
		// codes.
		SubDataModel bsFixtpModel = new SubDataModel("bs_fixtp");
		bsFixtpModel.setBaseSelectSql("select bs_fixtp.*, \n bs_fixtp_mas.prod_fixtp_ver,bs_fixtp_mas.auto_in,bs_fixtp_mas.autoin_store_code,bs_fixtp_mas.std_time,bs_fixtp_mas.wc_code,bs_fixtp_mas.team_code,  \n"
				+ " vi_bs_prod.prod_name,vi_bs_prod.prod_desc,vi_bs_prod.is_bomver_ctrl,bs_pl.pl_name,\n"
				+ " bs_mtrl_mas.draw_no,bs_wc.wc_name,bs_team.team_name,bs_store.store_name autoin_store_name, \n"
				+ " vi_updated_name.updated_name \n"
				+ " from bs_fixtp \n"
				+ " left join bs_fixtp_mas on bs_fixtp.prod_fixtp_code = bs_fixtp_mas.prod_fixtp_code \n"
				+ " left join vi_bs_prod on vi_bs_prod.org_code = bs_fixtp.org_code and  vi_bs_prod.prod_code = bs_fixtp.prod_code\n"
				+ " left join bs_pl on bs_pl.org_code = bs_fixtp.org_code and  bs_pl.pl_code = bs_fixtp.pl_code\n"
				+ " left join bs_wc on bs_wc.org_code = bs_fixtp_mas.org_code and  bs_wc.wc_code = bs_fixtp_mas.wc_code\n"
				+ " left join bs_team on bs_team.org_code = bs_fixtp_mas.org_code and  bs_team.team_code = bs_fixtp_mas.team_code\n"
				+ " left join bs_store on bs_store.org_code = bs_fixtp_mas.org_code and  bs_store.store_code = bs_fixtp_mas.autoin_store_code\n"
				+ " left join bs_mtrl_mas on bs_mtrl_mas.org_code = bs_fixtp_mas.org_code and  bs_mtrl_mas.mtrl_code = bs_fixtp.prod_code\n"
				+ " left join vi_updated_name on bs_fixtp.updated_by=vi_updated_name.user_code\n"
				+ " where bs_fixtp.org_code=:org_code and bs_fixtp.tp_code = :tp_code\n");
		// bs_fixtp rows are identified on update by prod_code, bom_ver and bom_side. bs_fixtp_mas
		// is declared a parallel table, and afBsFixtpDispose walks the parallel tables when a
		// bs_fixtp row is deleted.
		bsFixtpModel.setUpdateWhereColumns(new String[]{"prod_code", "bom_ver", "bom_side"});
		bsFixtpModel.setParallelTables(new String[]{"bs_fixtp_mas"});

		//设置默认值
		bsFixtpModel.setDefaultValueProvider(values -> {
			// bom_side defaults to 0, which is the only side checkProdBomSide accepts for products
			// whose phase type is not 2.
			values.setObject("is_valid", "y");
			values.setInt("bom_side", 0);
			values.setObject("is_def", "n");
			values.setInt("fix_mo_type", 100);
			values.setObject("std_time", BigDecimal.ZERO);

		});

		this.setAutoCodeColumns(new String[]{"prod_fixtp_code"});

		//添加校验规则
		bsFixtpModel.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));//组织代码
		bsFixtpModel.addVerificationRule(new UpdateNumberVerificationRule("std_time", 4097L));//标准工时
		add(bsFixtpModel);

		bsFixtpModel.add(new ImsAttsDataModel());



	}

	/**
	 * Runs over every master row in the saved table. Each row's bs_tpwp_lbtime rows are deleted by
	 * org_code and tp_code, whatever the row's update type.
	 */
	@Override
	protected void beforeUpdate(DataTable dataTable) {
		dataTable.forEach(tpRow -> {
			DataRow delParams = DataRowImpl.create();
			delParams.setString("org_code", DataRowUtils.getStringOrOld(tpRow, "org_code"));
			delParams.setString("tp_code", DataRowUtils.getStringOrOld(tpRow, "tp_code"));
			String updateSql = "delete from bs_tpwp_lbtime where org_code =:org_code and tp_code =:tp_code ";
			masterDaoHelper.update(updateSql, delParams);
		});
	}


	/**
	 * For master rows, masterDispose rebuilds and validates the tp structure, and
	 * checkWeiWpOldData then checks for an auto_in conflict. For bs_fixtp rows, the keys and a
	 * generated code are filled on insert, and the row is validated on insert or update. Rows of
	 * the other child models pass through untouched.
	 */
	@Override
	protected void beforeUpdateRow(UpdateRowEventObject event) {
		// 调用主表相关规则
		if (this == event.getModel()) {
			masterDispose(event);
			// 检验止动站被删除 对应表门型料号存在自动入线
			checkWeiWpOldData(event);
		}

		if (event.getModel() == getModel("bs_fixtp")) {
			boolean isInsert = "insert".equals(event.getUpdateType());
			boolean isUpdate = "update".equals(event.getUpdateType());

			DataRow row = event.getCurrentRow();
			DataRow parentRow = event.getParentRow();
			String orgCode = DataRowUtils.getStringOrOld(parentRow, "org_code");
			String tpCode = DataRowUtils.getStringOrOld(parentRow, "tp_code");

			// New bs_fixtp rows take org_code and tp_code from the parent, so the numbering rule
			// and the later checks use the parent's organisation.
			if (isInsert) {
				row.setString("org_code", orgCode);
				row.setString("tp_code", tpCode);
				DataRow params = new DataRowImpl();
				params.setString("dn_rule_code", "BS_PROD_FIXTP_CODE");
				params.setString("org_code", row.getString("org_code"));
				// The code from rule BS_PROD_FIXTP_CODE is the key that links this row to
				// bs_fixtp_mas and to the bs_prod_tpwp_attr and bs_prod_tpwp_qctp rows written
				// after save.
				row.setString("prod_fixtp_code", bsService.createCode(params));
			}
			// Inserts and updates share one validation path. Deletes are not validated here, but
			// afBsFixtpDispose cleans up after them.
			if (isInsert || isUpdate) {
				checkBsFixtpInsertOrUpdate(event);
			}
		}
	}

	/**
	 * 检查旧数据止动站被删除 对应表门型料号存在自动入线
	 * @param event
	 */
	private void checkWeiWpOldData(UpdateRowEventObject event) {
		// 检验表门型料号
		DataRow curRow = this.getBsFixtp(event);
		// getBsFixtp returns null when no stored bs_fixtp row of this tp has auto_in 'y'. Only
		// such rows can clash with the last wp's is_rnd_wp_type, so there is nothing to check.
		if (null == curRow) {
			return;
		}

		// 自动入线等于否无需检验
		if ("n".equals(curRow.getString("auto_in"))) {
			return;
		}

		// Rebuilds wp rows from the parent row's tpstru_info shapes and skips shapes whose
		// customData has no wp_code. postTpwpData also enforces the required keys, so a shape that
		// lacks one throws here.
		DataRow parentRow = event.getParentRow();
		String tpstruInfo = parentRow.getString("tpstru_info");
		Map map = CoreUtils.jsonToObject(tpstruInfo, Map.class);
		DataRow rowTpwp;
		List<DataRow> curTpwpList = new ArrayList<>(16);
		LinkedHashMap linkedHashMap;
		for (Object shapes : (ArrayList<Object>) map.get("shapes")) {
			rowTpwp = new DataRowImpl();
			linkedHashMap = (LinkedHashMap) ((LinkedHashMap) shapes).get("customData");
			if (!linkedHashMap.containsKey("wp_code")) {
				continue;
			}

			postTpwpData(event.getParentRow(), linkedHashMap, rowTpwp);
			curTpwpList.add(rowTpwp);
		}

		if (curTpwpList.isEmpty()) {
			return;
		}

		// Sorting by tp_seq in descending order puts the highest tp_seq first. For example, shapes
		// with tp_seq 10, 20 and 30 leave the 30 row at index 0, and only that row is tested.
		List<DataRow> datas = curTpwpList.stream()
				.sorted(Comparator.comparing(j -> j.getLong("tp_seq"), Comparator.reverseOrder()))
				.collect(Collectors.toList());

		DataRow dataRow = datas.get(0);
		// The save is refused when that last wp has is_rnd_wp_type 2 while a stored bs_fixtp row
		// has auto_in 'y'. Message mas.msg.2131 names the wp.
		if (dataRow.existsAndNotEmpty("is_rnd_wp_type")
				&& 2 == dataRow.getInt("is_rnd_wp_type") && "y".equals(curRow.getString("auto_in"))) {
			String msg = messageHelper.getAsFormat("mas.msg.2131", dataRow.getString("wp_code"));
			throw new BusinessException(msg);
		}
	}

	/**
	 * 获取bs_fixtp
	 * @param event
	 * @return
	 */
	private DataRow getBsFixtp(UpdateRowEventObject event) {
		// Reads every bs_fixtp row of the tp together with its bs_fixtp_mas.auto_in. It returns a
		// row copied from the first row whose auto_in is 'y', or null when there is none.
		DataRow parentRow = event.getParentRow();
		String sql = "select bs_fixtp.tp_code,bs_fixtp_mas.auto_in \n"
				+ "from bs_fixtp\n"
				+ " left join bs_fixtp_mas on bs_fixtp.prod_fixtp_code = bs_fixtp_mas.prod_fixtp_code \n"
				+ " where bs_fixtp.org_code =:org_code and bs_fixtp.tp_code =:tp_code  ";
		DataRow t = new DataRowImpl();
		t.setString("org_code", DataRowUtils.getStringOrOld(parentRow, "org_code"));
		t.setString("tp_code", DataRowUtils.getStringOrOld(parentRow, "tp_code"));
		DataTable fixtpDts = masterDaoHelper.select(sql, t);
		// t is cleared after the query and reused as the returned row, so the caller gets only the
		// tp_code and auto_in of that match.
		t.clear();

		List<DataRowImpl> list = fixtpDts.stream().filter(b -> "y".equals(b.getString("auto_in"))).collect(Collectors.toList());
		if (list.isEmpty()) {
			return null;
		}
		t.addAll(list.get(0));
		return t;
	}

	/**
	 * Each helper checks the event's model itself. afMasterDispose acts only for master rows and
	 * afBsFixtpDispose only for bs_fixtp rows, so for any other model both return at once.
	 */
	@Override
	protected void afterUpdateRow(UpdateRowEventObject event) {
		// 调用主表相关规则
		afMasterDispose(event);
		// 调用从表bs_fixtp相关规则
		afBsFixtpDispose(event);
	}

	/**
	 * Returns every bs_wp row of the given org and phase, whatever its wp_work_type, with wp_kind
	 * and wp_dt_type from bs_wp_mas, ordered by wp_code. phase_code and org_code are checked
	 * first.
	 */
	@RequestMapping(value = "/getWpPhases", method = RequestMethod.POST)
	@ResponseBody
	public DataTable getWpPhases(@RequestBody final Params params) {
		checkHelper.checkParams(params, "phase_code", 5L);
		checkHelper.checkParams(params, "org_code", 5L);
		String sql = "select bs_wp.global_id, bs_wp.org_code, bs_wp.wp_code, bs_wp.wp_name, bs_wp.phase_code, bs_wp.is_ngdeal_wp, bs_wp.is_clct_wp, bs_wp.lbtype_code, bs_wp.is_tf_lb, bs_wp.new_lbtype_code, bs_wp.lbtf_type, bs_wp.is_bat_qc, bs_wp.cl_lev_type, bs_wp.lbwp_dpart_type, bs_wp.is_pspl_fst, bs_wp.is_valid, bs_wp.remark, bs_wp.wp_work_type,bs_wp.data_trans_type, bs_wp.created_by, bs_wp.created_date, bs_wp.updated_by, bs_wp.updated_date, bs_wp.ctn_ng_qty,bs_wp_mas.wp_kind ,bs_wp_mas.wp_dt_type from bs_wp \n"
				+ "left join bs_wp_mas on bs_wp.org_code =bs_wp_mas.org_code and bs_wp.wp_code =bs_wp_mas.wp_code \n"
				+ "where bs_wp.org_code=:org_code and bs_wp.phase_code=:phase_code order by bs_wp.wp_code ";
		return masterDaoHelper.select(sql, params);
	}

	/**
	 * 获取仕様站次
	 *
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/getMasRpWpPhases", method = RequestMethod.POST)
	@ResponseBody
	public DataTable getMasRpWpPhases(@RequestBody final Params params) {
		// Unlike getWpPhases, only wp rows with wp_work_type 1 are returned, and fewer bs_wp
		// columns are selected.
		checkHelper.checkParams(params, new String[]{"phase_code", "org_code"}, 5L);
		String sql = " select bs_wp.org_code, bs_wp.wp_code, bs_wp.wp_name, bs_wp.is_clct_wp, bs_wp.is_ngdeal_wp,\n"
				+ "bs_wp.is_tf_lb, bs_wp.is_bat_qc, bs_wp.is_pspl_fst, bs_wp.cl_lev_type, \n"
				+ "bs_wp.lbwp_dpart_type, bs_wp.is_valid,\n"
				+ "bs_wp.wp_work_type,bs_wp_mas.wp_kind,bs_wp_mas.wp_dt_type \n"
				+ "from bs_wp left join bs_wp_mas on bs_wp.wp_code = bs_wp_mas.wp_code and bs_wp.org_code=bs_wp_mas.org_code \n"
				+ "where bs_wp.wp_work_type = 1 \n"
				+ "and bs_wp.org_code =:org_code and bs_wp.phase_code =:phase_code \n"
				+ "order by bs_wp.wp_code";
		return masterDaoHelper.select(sql, params);
	}

	/**
	 * 检验仕様单
	 *
	 * @param params
	 * @return flag = y  不可勾选 n 可勾选
	 */
	@ResponseBody
	@RequestMapping(value = "/checkTpCode", method = RequestMethod.POST)
	public DataRow checkTpCode(@RequestBody final Params params) {
		checkHelper.checkParams(params, "tp_code", 5L);
		checkHelper.checkParams(params, "org_code", 5L);

		String sqlTp = "select bs_tp.org_code,bs_tp.tp_code,bs_tp.phase_code,bs_tp.is_valid from bs_tp \n"
				+ "where bs_tp.org_code=:org_code and bs_tp.tp_code=:tp_code ";
		// The stored tp row supplies phase_code for the order query, so orders are matched on org,
		// phase and tp together. The flag stays 'n' when the tp does not exist or its is_valid is
		// 'n'.
		DataRow dataTpRow = masterDaoHelper.selectOne(sqlTp, params);

		DataRow result = new DataRowImpl();
		result.setObject("flag", "n");

		if (null == dataTpRow) {
			return result;
		}

		// 不是有效仕様单
		if ("n".equals(dataTpRow.getString("is_valid"))) {
			return result;
		}

		String sqlMo = "select bs_mo.mo_mp_stat,bs_mo.is_cancel,bs_mo.mo_stat,bs_mo.org_code,bs_mo.mo_code,bs_phase.phase_type from bs_mo \n"
				+ "left join bs_phase on bs_phase.org_code = bs_mo.org_code and bs_phase.phase_code = bs_mo.phase_code \n"
				+ "where bs_mo.org_code = :org_code and bs_mo.phase_code = :phase_code and bs_mo.tp_code = :tp_code ";
		DataTable mos = masterDaoHelper.select(sqlMo, dataTpRow);
		// Returns flag 'y' at the first order that has mo_stat 1, has no mes_mo_lb row, shows no
		// activity in bs_mo_prog_wp and is not cancelled. For example, take three orders: one with
		// mo_stat 0, one with mo_stat 1 and a mes_mo_lb row, and one with mo_stat 1 and no such
		// rows. The first two are skipped, and the third yields 'y'.
		for (int i = 0; i < mos.size(); i++) {
			DataRow row1 = mos.get(i);
			int moStat = row1.getInt("mo_stat");
			// 已确认检查收集产生 进度 检验
			if (1 == moStat) {
				// 检验收集产生 替换《ststem_prod_lb》
				if (checkMesMoLbGenerate(row1)) {
					continue;
				}
				// 检验收集产生 bs_mo_prog_wp 进度
				if (checkBsMoProgWp(row1)) {
					continue;
				}
				// 已取消跳过
				if ("y".equals(row1.getString("is_cancel"))) {
					continue;
				}
			} else {
				continue;
			}

			result.setObject("flag", "y");
			// 有一个不可以直接退出
			return result;
		}
		return result;
	}

	/**
	 * 仕様单被现有制令使用,制令可被更换
	 *
	 * @param params
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "/queryBsMoTp", method = RequestMethod.POST)
	public DataTable queryBsMoTp(@RequestBody final Params params) {
		checkHelper.checkParams(params, "tp_code", 5L);
		checkHelper.checkParams(params, "org_code", 5L);
		DataRow in = new DataRowImpl();
		in.setObject("model_code", "bs_tp");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("tp_code", params.getObject("tp_code"));
		in.setLong("check_type", 1 | 8);
		// checkData validates the tp and returns its stored row. That row's org_code, phase_code
		// and tp_code become the parameters of the order query.
		DataRow dataTpRow = checkHelper.checkData(in);
		// 现有已确认mo
		String sqlMo = "select bs_mo.mo_mp_stat, bs_mo.is_cancel,bs_mo.mo_stat,bs_mo.org_code,bs_mo.mo_code,bs_phase.phase_type,bs_mo_sched.pl_code,\n"
				+ "bs_mo.cust_code ,bs_mo.p_qty,bs_mo_sched.pbdate,bs_mo_sched.pedate\n"
				+ "from bs_mo \n"
				+ "left join bs_phase on bs_phase.org_code = bs_mo.org_code and bs_phase.phase_code = bs_mo.phase_code \n"
				+ "left join bs_mo_sched on bs_mo_sched.org_code = bs_mo.org_code and bs_mo_sched.mo_code = bs_mo.mo_code \n"
				+ "where bs_mo.org_code = :org_code and bs_mo.phase_code = :phase_code and bs_mo.tp_code = :tp_code and bs_mo.mo_mp_stat = 0 ";
		// Only orders with mo_mp_stat 0 are read here, whereas checkTpCode reads orders with any
		// mo_mp_stat.
		DataTable mos = masterDaoHelper.select(sqlMo, dataTpRow);
		// 可进行更换
		DataTable rows = new DataTable();
		// Keeps the orders that would make checkTpCode answer 'y': mo_stat 1, no mes_mo_lb row, no
		// activity in bs_mo_prog_wp, and not cancelled. A return inside the lambda skips only that
		// order.
		mos.forEach(b -> {
			int moStat = b.getInt("mo_stat");
			// 已确认检查收集产生 进度 检验
			if (1 != moStat) {
				return;
			}
			// 检验收集产生 替换《ststem_prod_lb》
			if (checkMesMoLbGenerate(b)) {
				return;
			}
			// 检验收集产生 bs_mo_prog_wp 进度
			if (checkBsMoProgWp(b)) {
				return;
			}
			// 已取消跳过
			if ("y".equals(b.getString("is_cancel"))) {
				return;
			}
			rows.add(b);
		});
		return rows;
	}

	/**
	 * 批量仕様单更换
	 *
	 * @param params
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "/changeBsMotp", method = RequestMethod.POST)
	public DataRow changeBsMotp(@RequestBody final Params params) {
		// The target tp arrives as aorg_code and atp_code, and ds_mo lists the orders to switch.
		// The target tp is validated before any order is touched.
		checkChangeBsMotpParams(params);

		DataRow in = new DataRowImpl();
		in.setObject("model_code", "bs_tp");
		in.setObject("org_code", params.getObject("aorg_code"));
		in.setObject("tp_code", params.getObject("atp_code"));
		in.setLong("check_type", 1 | 8);
		checkHelper.checkData(in);

		return disposeChangeBsMotpSave(params);
	}

	/**
	 * Runs in this order: the phase type 2 check on the bs_tpwp rows just saved, then cleanup on
	 * delete, then the refresh on update. Each step tests the update type itself.
	 */
	private void afMasterDispose(UpdateRowEventObject event) {
		if (this != event.getModel()) {
			return;
		}

		// 阶段类型为仕様 检查收集站次设定
		checkAfPhaseSmt(event);

		//删除时清除门型站次属性与质检资料
		deleteProdTpwpDatasByMain(event);

		// 若有变化,新/旧都有的站次 修改 bs_prod_tpwp_attr，bs_prod_tpwp_qctp
		updateDatasOfMasAfter(event);
	}

	/**
	 * Runs after save against the bs_tpwp rows just written from tpstru_info. checkPhaseSmt has
	 * already rejected a blank mesp0010 for phase type 2 before save, so mesp0010 is set by the
	 * time it is compared below.
	 */
	private void checkAfPhaseSmt(UpdateRowEventObject event) {
		if (!"insert".equals(event.getUpdateType()) && !"update".equals(event.getUpdateType())) {
			return;
		}

		DataRow parentRow = event.getParentRow();
		String phaseCode = DataRowUtils.getStringOrOld(parentRow, "phase_code");
		String orgCode = DataRowUtils.getStringOrOld(parentRow, "org_code");
		String	tpCode = "";
		if("update".equals(event.getUpdateType())){
			 tpCode = DataRowUtils.getStringOrOld(parentRow, "tp_code");
			 // On update, tp_code is written back onto the parent row so that the query parameters
			 // below use it.
			 parentRow.setObject("tp_code",tpCode);
		}
		String mesp0010 = bsPhasePrmService.getString(orgCode, phaseCode, "mesp0010", false);

		DataRow in = new DataRowImpl();
		in.setObject("model_code", "bs_phase");
		in.setObject("org_code", orgCode);
		in.setObject("phase_code", phaseCode);
		in.setLong("check_type", 1 | 8);
		DataRow dataRow = checkHelper.checkData(in);
		// 只有仕様段才进行校验
		if (2 != dataRow.getInt("phase_type")) {
			return;
		}
		// 在bs_tpwp配置该站次
		//验证收集点设定是否有该站次，没有则不允许保存
		String isClctWpSql = "select org_code ,tp_code ,tp_seq ,wp_code  from bs_tpwp where org_code =:org_code and tp_code =:tp_code and is_clct_wp ='n' and wp_code=:wp_code ";
		DataRow inRow = new DataRowImpl();
		inRow.setObject("org_code", orgCode);
		inRow.setObject("tp_code", DataRowUtils.getStringOrOld(parentRow,"tp_code"));
		inRow.setObject("wp_code", mesp0010);
		DataTable datas = masterDaoHelper.select(isClctWpSql, inRow);
		if (datas.isEmpty()) {
			String message = messageHelper.getAsFormat("bs.msg.0437", mesp0010);
			throw new BusinessException(message);
		}
		/**
		 * mesp0010 同一个组织 多个仕様单 收集站次相同
		 * 参数可能误操作,则会出现同一个站次在多个仕样上设定是收集点
		 * mesp0010-》多个仕样收集点相同
		 */
		if (datas.size() > 1 ) {
			String message = messageHelper.getAsFormat("bs.msg.2584", mesp0010,orgCode);
			throw new BusinessException(message);
		}

		//仕样阶段只能录入所对应的站别数据
		if (!mesp0010.equals(datas.get(0).getString("wp_code"))) {
			String columnWpCode = messageHelper.get("column.wp_code");
			String mesage10 = messageHelper.get("phase_prm_name_key.mesp0010");
			String message = messageHelper.getAsFormat("common.column.stat.not.opt", mesage10, mesp0010, columnWpCode, datas.get(0).getString("wp_code"));
			throw new BusinessException(message);
		}
	}

	/**
	 * 主表相关规则
	 *
	 * @param event
	 */
	private void masterDispose(UpdateRowEventObject event) {
		DataRow parentRow = event.getParentRow();

		DataRow phaseRow = getPhaseInfo(event);
		final int phaseType = phaseRow.getInt("phase_type");
		// phase_type is stored on the parent row, and later hooks such as checkWpBeforeSaveOfMas,
		// checkAttrOfMas, afBsFixtpDispose and deleteProdTpwpDatasByBsFixtp read it from there
		// without querying bs_phase again.
		parentRow.setInt("phase_type", phaseType);

		// 是不是组装阶段
		if (phaseType == 5) {
			// phase_resource
			parentRow.setInt("phase_resource", phaseRow.getInt("phase_resource"));

			// 门型版本
			String orgCode = DataRowUtils.getStringOrOld(parentRow,"org_code");
			// For phase type 5, bsp180 is cached on the parent row. checkAttrOfMas queries
			// bsOrgPrmService only when this value is absent.
			int bsp180 = bsOrgPrmService.getInt(orgCode, "bsp180", false);
			parentRow.setInt("bsp180", bsp180);
		}

		// 调用bs_tpstru相关校验规则
		masterDisposeBsTpstru(event);

		//检查仕様阶段收集站次设定
		checkPhaseSmt(event);
	}

	/**
	 * 主表阶段类型为仕様 检查其允许pass站次
	 *
	 * @param event
	 */
	private void checkPhaseSmt(UpdateRowEventObject event) {
		// Before save, and for phase type 2 only, mesp0010 must be set for the phase (bs.msg.0436)
		// and must name an existing bs_wp. That wp must belong to the same phase_code, otherwise
		// common.column.stat.not.opt names both phases.
		if (!"insert".equals(event.getUpdateType()) && !"update".equals(event.getUpdateType())) {
			return;
		}

		DataRow parentRow = event.getParentRow();
		String phaseCode = DataRowUtils.getStringOrOld(parentRow, "phase_code");
		String orgCode = DataRowUtils.getStringOrOld(parentRow, "org_code");

		DataRow in = new DataRowImpl();
		in.setObject("model_code", "bs_phase");
		in.setObject("org_code", orgCode);
		in.setObject("phase_code", phaseCode);
		in.setLong("check_type", 1 | 8);
		DataRow dataRow = checkHelper.checkData(in);
		// 只有仕様段才进行校验
		if (2 != dataRow.getInt("phase_type")) {
			return;
		}

		String mesp0010 = bsPhasePrmService.getString(orgCode, phaseCode, "mesp0010", false);
		if (StringUtils.isBlank(mesp0010)) {
			String message = messageHelper.getAsFormat("bs.msg.0436", messageHelper.get("phase_prm_name_key.mesp0010"), phaseCode);
			throw new BusinessException(message);
		}

		// check wp exists
		DataRow inTemp = new DataRowImpl();
		inTemp.setObject("model_code", "bs_wp");
		inTemp.setObject("org_code", DataRowUtils.getStringOrOld(parentRow, "org_code"));
		inTemp.setObject("wp_code", mesp0010);
		inTemp.setLong("check_type", 1);
		DataRow wpData = checkHelper.checkData(inTemp);

		if (!phaseCode.equals(wpData.getString("phase_code"))) {
			String columnPhaseCode = messageHelper.get("column.phase_code");
			String mesage10 = messageHelper.get("phase_prm_name_key.mesp0010");
			String message = messageHelper.getAsFormat("common.column.stat.not.opt", mesage10, mesp0010, columnPhaseCode, wpData.getString("phase_code"));
			throw new BusinessException(message);
		}
	}

	/**
	 * 调用bs_tpstru相关校验规则
	 *
	 * @param event
	 */
	private void masterDisposeBsTpstru(UpdateRowEventObject event) {
		// The order matters. The old bs_tpwp rows must be captured into bfsave_tpwp_table before
		// masterDelBsTpStruOrBsTpwp removes them. The delete must come before the insert so that
		// the JSON rows replace the stored rows rather than adding to them.
		if(!"insert".equals(event.getUpdateType()) && !"update".equals(event.getUpdateType())){
			return;
		}

		// 记录保存前的站次并检验组装阶段站次设定
		delTpwpRefDatasOfMas(event);

		// 删除 明细《bs_tpwp》 《bs_tpstru》
		masterDelBsTpStruOrBsTpwp(event);

		// 添加《bs_tpstru》《bs_tpwp》
		masterAddBsTpStruOrBsTpwp(event);
	}

	private void ckBsTpstru(UpdateRowEventObject event) {
		DataRow params = new DataRowImpl();
		getTpAllDatas(event, params);

		// 检验 拆分与集合站次
		ckTpStrus(params);
	}

	/**
	 * 检验 拆分与集合站次
	 *
	 * @param params
	 */
	private void ckTpStrus(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataTable tps = row.getObject("tps", DataTable.class);
		DataTable wps = row.getObject("wps", DataTable.class);

		// 检验 收集点存在多个Pass
		if (tps.isEmpty()) {
			return;
		}

		ckTpsToTps(tps, wps);

		// 检验前点为ng处理点存在多个Pass
		ckNgTps(tps, wps);
	}




	/**
	 * Takes the wps row with the highest tp_seq. If two or more tps links end at that tp_seq, any
	 * link whose predecessor wp has is_ngdeal_wp 'y' raises bs.msg.0830. For example, with a last
	 * tp_seq of 50 and links from 40 and 45, where 45 is flagged, the check fails.
	 */
	private void ckNgTps(DataTable tps, DataTable wps) {
		List<DataRowImpl> datas = wps.stream().sorted(Comparator.comparing(j -> j.getLong("tp_seq"),Comparator.reverseOrder())).collect(Collectors.toList());
		DataRowImpl dataRow = datas.get(0);

		long tpSeq = dataRow.getLong("tp_seq");
		List<DataRowImpl> wpTps = tps.stream().filter(b -> b.getLong("tp_seq") == tpSeq).collect(Collectors.toList());
		if (wpTps.size() >= 2) {
			// tp_seq = tpSeq 除 NG站次组合
			wpTps.forEach(b -> {
				long preTpSeq = b.getLong("pre_tp_seq");

				List<DataRowImpl> tpSeqData = wps.stream().filter(k -> k.getLong("tp_seq") == preTpSeq).collect(Collectors.toList());
				if (tpSeqData.isEmpty()) {
					return;
				}

				// 是否NG处理点
				if ("y".equals(tpSeqData.get(0).getString("is_ngdeal_wp"))) {
					String msg = messageHelper.getAsFormat("bs.msg.0830", tpSeqData.get(0).getString("wp_code"), messageHelper.getColumn("wp_code"), dataRow.getString("wp_code"));
					throw new BusinessException(msg);
				}
			});
		}
	}

	/**
	 * 校验站次拆分与集合
	 * @param tps
	 */
	private void ckTpsToTps(DataTable tps, DataTable wps) {
		// For each wp_code that occurs in two or more tps rows, the rows with is_pre_pass 'y' are
		// handed to ckIsPrePass. bs.msg.0829 is raised when at least two of those rows qualify.
		DataTable tempsTps = new DataTable();
		tempsTps.addRows(tps.getRows());

		for (int i = 0; i < tempsTps.size(); i++) {
			DataRow dataRow = tempsTps.get(i);
			String wpCode = dataRow.getString("wp_code");
			List<DataRowImpl> wpTps = tps.stream().filter(b -> b.getString("wp_code").equals(wpCode)).collect(Collectors.toList());
			if (wpTps.size() >= 2) {
				// wpCode 存在多个站次
				List<DataRowImpl> isPrePass = wpTps.stream().filter(b -> b.getString("is_pre_pass").equals("y")).collect(Collectors.toList());
				if (isPrePass.size() >= 2 && ckIsPrePass(isPrePass, wps)) {
					String msg = messageHelper.getAsFormat("bs.msg.0829", messageHelper.getColumn("wp_code"),wpCode);
					throw new BusinessException(msg);
				}
			}
		}
	}

	/**
	 * Counts the rows whose pre_wp_code and pre_tp_seq match a wps row that has either is_clct_wp
	 * 'n' or is_ngdeal_wp 'y'. Rows without pre_wp_code, or without a matching wps row, add
	 * nothing. Returns true when the count reaches two.
	 */
	private boolean ckIsPrePass(List<DataRowImpl> isPrePass, DataTable wps) {
		AtomicInteger count = new AtomicInteger();

		isPrePass.forEach(b -> {
			// pre_wp_code 不存在 /排除第一个站次
			if (b.existsAndNotEmpty("pre_wp_code")) {
				String preWpCode = b.getString("pre_wp_code");
				List<DataRowImpl> pres = wps.stream().filter(
						f -> f.getString("wp_code").equals(preWpCode) && NumberUtils.equal(f.getNumeric("tp_seq"), b.getNumeric("pre_tp_seq"))
				)
						.collect(Collectors.toList());
				if (pres.isEmpty()) {
					return;
				}

				DataRowImpl dataRow = pres.get(0);
				if ("n".equals(dataRow.getString("is_clct_wp"))) {
					count.addAndGet(1);
					return;
				}

				if ("y".equals(dataRow.getString("is_ngdeal_wp"))) {
					count.addAndGet(1);
				}
			}
		});

		return count.get() >= 2;
	}


	/**
	 * Reads the stored bs_tpstru and bs_tpwp rows of the current row's tp and nests them as tps
	 * and wps under the row key of params, which is the shape ckTpStrus reads.
	 */
	private void getTpAllDatas(UpdateRowEventObject event, DataRow params) {
		DataRow currentRow = event.getCurrentRow();
		params.setObject("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
		params.setObject("tp_code", DataRowUtils.getStringOrOld(currentRow, "tp_code"));
		DataRow row = new DataRowImpl();
		params.setObject("row", row);

		String sqlTpstru = "select org_code, tp_code, tp_seq, wp_code, pre_tp_seq, pre_wp_code, is_pre_pass, pre_tp_clct_seq, pre_clct_wp_code, is_pre_clct_pass, remark, tpstru_id from bs_tpstru where org_code =:org_code and tp_code =:tp_code ";
		String sqlTpWp = "select org_code, tp_code, tp_seq, wp_code, seq, is_clct_wp, is_ngdeal_wp, is_bat_exec, is_rex_bat, is_tf_lb, is_bat_qc, cl_lev_type, lbwp_dpart_type, is_retest, is_rnd_wp_type, rnd_wp_type, rnd_wp_nu, rnd_wp_de, rnd_ctl_type, is_auto_rp, bat_qc_rnd_type, wrule_code, rework_tp_code, par_wp_grp, par_wp_grp_type, wp_work_type, is_auto_scrap, rp_scrap_times from bs_tpwp where org_code =:org_code and tp_code =:tp_code";
		DataTable tpstrus = masterDaoHelper.select(sqlTpstru, params);
		DataTable tpwps = masterDaoHelper.select(sqlTpWp, params);

		row.setObject("tps", tpstrus);
		row.setObject("wps", tpwps);
	}

	/**
	 * 添加《bs_tpstru》《bs_tpwp》
	 *
	 * @param event
	 */
	private void masterAddBsTpStruOrBsTpwp(UpdateRowEventObject event) {
		DataRow currentRow = event.getCurrentRow();

		// tpstru_info is a JSON object. Its shapes array yields bs_tpwp rows and its connectors
		// array yields bs_tpstru rows, each built from the element's customData map.
		String tpstruInfo = currentRow.getString("tpstru_info");
		Map map = CoreUtils.jsonToObject(tpstruInfo, Map.class);
		DataRow rowTpwp;
		DataRow rowTpstru;
		int i = 0, j = 0;

		// The arrays are sized by the JSON array lengths. The counters i and j record how many
		// rows were actually built, and the temp arrays below are sized by those counts.
		DataRow[] rowsTpstru = new DataRow[((ArrayList<Object>) map.get("connectors")).size()];
		DataRow[] rowsTpwp = new DataRow[((ArrayList<Object>) map.get("shapes")).size()];
		LinkedHashMap linkedHashMap;
		for (Object shapes : (ArrayList<Object>) map.get("shapes")) {
			rowTpwp = new DataRowImpl();
			linkedHashMap = (LinkedHashMap) ((LinkedHashMap) shapes).get("customData");
			if (!linkedHashMap.containsKey("wp_code")) {
				continue;
			}

			rowsTpwp[i] = rowTpwp;
			postTpwpData(event.getCurrentRow(), linkedHashMap, rowTpwp);
			i++;
		}

		LinkedHashMap linkedHashMap1;
		for (Object shapes : (ArrayList<Object>) map.get("connectors")) {
			rowTpstru = new DataRowImpl();
			linkedHashMap1 = (LinkedHashMap) ((LinkedHashMap) shapes).get("customData");
			// Every connector becomes a row, unlike shapes. postTpstruData throws when a
			// connector's customData has no tp_seq.
			rowsTpstru[j] = rowTpstru;
			postTpstruData(event, linkedHashMap1, rowTpstru);
			j++;
		}

		DataRow[] tempTpstru = new DataRow[j];
		for (int i1 = 0; i1 < rowsTpstru.length; i1++) {
			if (null != rowsTpstru[i1]) {
				tempTpstru[i1] = rowsTpstru[i1];
			}
		}

		DataRow[] tempTpwp = new DataRow[i];
		for (int i1 = 0; i1 < rowsTpwp.length; i1++) {
			if (null != rowsTpwp[i1]) {
				tempTpwp[i1] = rowsTpwp[i1];
			}
		}
		//判断仕樣单品檢和修理不可同时勾選
		List<DataRow> temp = Arrays.asList(tempTpwp).stream().filter(bsTpwp -> bsTpwp.getInt("smt_subqty_type") == 1 || bsTpwp.getInt("smt_subqty_type") == 2).collect(Collectors.toList());
		if (temp.size() > 1) {
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.3109"));
		}

		// Groups the wps by non-empty par_wp_grp and by tp_seq. The tp_seq map turns a connector's
		// tp_seq or pre_tp_seq into its wp row.
		Map<String, List<DataRow>> wpByGrp = Arrays.asList(tempTpwp).stream()
				.filter(bsMoTpwp -> bsMoTpwp.existsAndNotEmpty("par_wp_grp"))
				.collect(Collectors.groupingBy(bsMoTpwp -> bsMoTpwp.getString("par_wp_grp")));
		Map<Long, List<DataRow>> wpByTpseq = Arrays.asList(tempTpwp).stream()
				.collect(Collectors.groupingBy(bsMoTpwp -> bsMoTpwp.getLong("tp_seq")));

		// Fills pre_wp_code and pre_clct_wp_code on each connector before the copies below are
		// made, so the copies inherit those names unless they are overwritten.
		setReWpData(tempTpwp,tempTpstru);

		List<DataRowImpl> otherAddList = new ArrayList<>();
		// First pass covers links into a grouped wp from a wp with is_ngdeal_wp 'y'. Each such
		// link is copied for every other member of the group, with a fresh tpstru_id and that
		// member's tp_seq and wp_code. For example, if group G holds A (tp_seq 10) and B (20), and
		// N (30) is flagged, the link 10 from 30 gains a copy 20 from 30.
		for (DataRow newBsTpstru : tempTpstru) {
			// Every connector's tp_seq must equal the tp_seq of some station in the diagram; a
			// link whose pre_tp_seq matches no station is skipped.
			DataRow curWpInfo = wpByTpseq.get(newBsTpstru.getLong("tp_seq")).get(0);
			List<DataRow> preWpList = wpByTpseq.get(newBsTpstru.getLong("pre_tp_seq"));
			if (null == preWpList) {
				continue;
			}
			DataRow preWpInfo = preWpList.get(0);
			if (!curWpInfo.existsAndNotEmpty("par_wp_grp")){
				continue;
			}
			if (!"y".equals(preWpInfo.getString("is_ngdeal_wp"))) {
				continue;
			}
			String parWpGrp = curWpInfo.getString("par_wp_grp");
			if (!wpByGrp.containsKey(parWpGrp)) {
				continue;
			}
			List<DataRow> wpList = wpByGrp.get(parWpGrp);
			for (DataRow bsMoTpwp : wpList) {
				if (bsMoTpwp.getString("wp_code").equals(curWpInfo.getString("wp_code"))) {
					continue;
				}
				DataRowImpl add = new DataRowImpl();
				add.addAll(newBsTpstru);
				add.setString("tpstru_id", uuidHelper.next());
				add.setLong("tp_seq", bsMoTpwp.getLong("tp_seq"));
				add.setString("wp_code", bsMoTpwp.getString("wp_code"));
				otherAddList.add(add);
			}
		}
		// Second pass covers links from a grouped wp into a wp with is_ngdeal_wp 'y'. Each such
		// link is copied with every other group member as predecessor, and both pre_tp_seq and
		// pre_tp_clct_seq are set to it. In the example above, the link 30 from 10 gains the link
		// 30 from 20.
		for (DataRow newBsTpstru : tempTpstru) {
			DataRow curWpInfo = wpByTpseq.get(newBsTpstru.getLong("tp_seq")).get(0);
			List<DataRow> preWpList = wpByTpseq.get(newBsTpstru.getLong("pre_tp_seq"));
			if (null == preWpList) {
				continue;
			}
			DataRow preWpInfo = preWpList.get(0);
			if(!"y".equals(curWpInfo.getString("is_ngdeal_wp"))){
				continue;
			}
			if (!preWpInfo.existsAndNotEmpty("par_wp_grp")){
				continue;
			}
			String parWpGrp = preWpInfo.getString("par_wp_grp");
			if(!wpByGrp.containsKey(parWpGrp)){
				continue;
			}
			List<DataRow> wpList = wpByGrp.get(parWpGrp);
			for (DataRow bsMoTpwp : wpList) {
				if (bsMoTpwp.getString("wp_code").equals(preWpInfo.getString("wp_code"))) {
					continue;
				}
				DataRowImpl add = new DataRowImpl();
				add.addAll(newBsTpstru);
				add.setString("tpstru_id", uuidHelper.next());
				add.setLong("pre_tp_seq", bsMoTpwp.getLong("tp_seq"));
				add.setString("pre_wp_code", bsMoTpwp.getString("wp_code"));
				add.setLong("pre_tp_clct_seq", bsMoTpwp.getLong("tp_seq"));
				add.setString("pre_clct_wp_code", bsMoTpwp.getString("wp_code"));
				otherAddList.add(add);
			}
		}

		// The copies come first and the original links after them, and all are written to
		// bs_tpstru in one insertTable call.
		if (otherAddList.size() > 0) {
			List<DataRow> bsTpStruList = new ArrayList<>();
			bsTpStruList.addAll(otherAddList);
			bsTpStruList.addAll(Arrays.asList(tempTpstru));
			tempTpstru = bsTpStruList.toArray(new DataRow[0]);

		}

		// insert bs_tpstru
		addBsTpstru(tempTpstru);

		/* Check Wp is Valid */
		checkWpIsValid(tempTpwp);

		// 是不是组装段:不可设定NG处理站次
		checkWpBeforeSaveOfMas(event, tempTpwp);

		// insert bs_tpwp
		addBsTpwp(tempTpwp);

	}

	/**
	 * 组装阶段不可设定NG处理站次
	 * @param event
	 * @param tempTpwp
	 */
	private void checkWpBeforeSaveOfMas(UpdateRowEventObject event, DataRow[] tempTpwp) {
		// Reads the phase_type that masterDispose cached on the parent row. For phase type 5, the
		// first wp with is_ngdeal_wp 'y' aborts the save with bs.msg.0942.
		DataRow parentRow = event.getParentRow();
		// 不是组装阶段无需检查
		if (parentRow.getInt("phase_type") != 5) {
			return;
		}

		DataRow tpwpRow;
		String isNgdealWp;
		for (int i = 0; i < tempTpwp.length; i++) {
			tpwpRow = tempTpwp[i];
			isNgdealWp = tpwpRow.getString("is_ngdeal_wp");
			if ("y".equals(isNgdealWp)) {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0942", tpwpRow.getString("wp_code")));
			}
		}
	}

	/**
	 * 校验站次是否有效
	 *
	 * @param tempTpwp
	 */
	private void checkWpIsValid(DataRow[] tempTpwp) {
		// Each built wp row is checked through checkHelper.checkData against bs_wp using its own
		// org_code and wp_code. An empty array performs no checks.
		if (tempTpwp.length > 0) {
			DataRow dataRow;
			for (int idx = 0; idx < tempTpwp.length; idx++) {
				dataRow = tempTpwp[idx];
				DataRow in = new DataRowImpl();
				in.setString("model_code", "bs_wp");
				in.setString("org_code", dataRow.getString("org_code"));
				in.setObject("wp_code", dataRow.getString("wp_code"));
				in.setLong("check_type", 1 | 8);
				// 检验站次
				checkHelper.checkData(in);
			}
		}
	}

	/**
	 * 添加前工序数据
	 *
	 * @param tempTpwp  bs_tpwp
	 * @param tempTpstru bs_tpstru
	 */
	private void setReWpData(DataRow[] tempTpwp, DataRow[] tempTpstru) {
		// Nothing is filled when either array is empty. Otherwise each connector's predecessor
		// codes are looked up by matching tp_seq among the built wps.
		if (tempTpwp.length == 0 || tempTpstru.length == 0) {
			return;
		}

		DataRow dataRow;
		for (int i = 0; i < tempTpstru.length; i++) {
			dataRow = tempTpstru[i];
			if (dataRow.existsAndNotEmpty("pre_tp_clct_seq")) {
				// 获取当前选中行 收集点
				long preTpClctSeq = dataRow.getLong("pre_tp_clct_seq");
				List<DataRow> list = Arrays.stream(tempTpwp).filter(b -> preTpClctSeq == b.getLong("tp_seq")).collect(Collectors.toList());
				if (list.isEmpty()) {
					// When pre_tp_clct_seq matches no wp, this continue also skips the pre_tp_seq
					// lookup for that connector, so its pre_wp_code stays as given in customData.
					continue;
				}
				dataRow.setObject("pre_clct_wp_code", list.get(0).getObject("wp_code"));
			}

			if (dataRow.existsAndNotEmpty("pre_tp_seq")) {
				long preTpSeq = dataRow.getLong("pre_tp_seq");
				List<DataRow> list = Arrays.stream(tempTpwp).filter(b -> preTpSeq == b.getLong("tp_seq")).collect(Collectors.toList());
				if (list.isEmpty()) {
					continue;
				}

				dataRow.setObject("pre_wp_code", list.get(0).getObject("wp_code"));
			}
		}
	}

	/**
	 * Each row gets a new tpstru_id and the tp's org and tp codes. par_wp_grp_type is defaulted to
	 * 0 before the required-key check, so only the other listed keys can be reported missing.
	 * Optional keys fall back to defaults: data_trans_type to 1 and smt_subqty_type to 0.
	 */
	private void postTpwpData(DataRow currentRow, LinkedHashMap linkedHashMap, DataRow row) {
		row.setObject("tpstru_id", uuidHelper.next());
		row.setObject("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
		row.setObject("tp_code", DataRowUtils.getStringOrOld(currentRow, "tp_code"));
		if(!linkedHashMap.containsKey("par_wp_grp_type")||null ==linkedHashMap.get("par_wp_grp_type")){
			linkedHashMap.put("par_wp_grp_type",0);
		}
		checkCustomData(linkedHashMap, new String[]{"tp_seq", "wp_code", "is_clct_wp", "is_ngdeal_wp", "is_bat_exec", "is_rex_bat", "is_tf_lb", "rnd_wp_nu", "rnd_wp_de", "rnd_ctl_type", "is_auto_rp", "bat_qc_rnd_type", "rnd_wp_type", "par_wp_grp_type", "cl_lev_type", "lbwp_dpart_type", "is_retest", "is_rnd_wp_type", "seq"});


		row.setObject("wp_code", linkedHashMap.get("wp_code"));
		row.setObject("tp_seq", linkedHashMap.get("tp_seq"));
		row.setObject("seq",linkedHashMap.get("seq"));
		row.setObject("is_clct_wp",linkedHashMap.get("is_clct_wp"));
		row.setObject("is_ngdeal_wp",linkedHashMap.get("is_ngdeal_wp"));
		row.setObject("is_bat_exec",linkedHashMap.get("is_bat_exec"));
		row.setObject("is_rex_bat",linkedHashMap.get("is_rex_bat"));
		row.setObject("is_tf_lb",linkedHashMap.get("is_tf_lb"));
		row.setObject("is_bat_qc",linkedHashMap.get("is_bat_qc"));
		row.setObject("cl_lev_type",linkedHashMap.get("cl_lev_type"));
		row.setObject("lbwp_dpart_type",linkedHashMap.get("lbwp_dpart_type"));
		row.setObject("is_retest",linkedHashMap.get("is_retest"));
		row.setObject("rnd_wp_type",linkedHashMap.get("rnd_wp_type"));
		row.setObject("is_rnd_wp_type",linkedHashMap.get("is_rnd_wp_type"));
		row.setObject("rnd_wp_nu",linkedHashMap.get("rnd_wp_nu"));
		row.setObject("rnd_wp_de",linkedHashMap.get("rnd_wp_de"));
		row.setObject("rnd_ctl_type",linkedHashMap.get("rnd_ctl_type"));
		row.setObject("is_auto_rp",linkedHashMap.get("is_auto_rp"));
		row.setObject("bat_qc_rnd_type",linkedHashMap.get("bat_qc_rnd_type"));
		row.setObject("wrule_code",linkedHashMap.get("wrule_code"));
		row.setObject("par_wp_grp_type",linkedHashMap.get("par_wp_grp_type"));
		row.setObject("data_trans_type",1);
		row.setObject("smt_subqty_type",0);

		if (linkedHashMap.containsKey("par_wp_grp") && null != linkedHashMap.get("par_wp_grp")) {
			// par_wp_grp is stored in its string form, so a numeric 3 in the JSON becomes "3",
			// matching the String keys used by wpByGrp.
			row.setObject("par_wp_grp", linkedHashMap.get("par_wp_grp") + "");
		}
		if (linkedHashMap.containsKey("wp_work_type")) {
			row.setObject("wp_work_type", linkedHashMap.get("wp_work_type"));
		}
		if (linkedHashMap.containsKey("wp_kind")) {
			row.setObject("wp_kind", linkedHashMap.get("wp_kind"));
		}
		if (linkedHashMap.containsKey("rework_tp_code")) {
			row.setObject("rework_tp_code", (linkedHashMap.get("rework_tp_code")));
		}
		// is_auto_scrap and rp_scrap_times are copied without a presence check, unlike the
		// optional keys around them.
		row.setObject("is_auto_scrap", ((linkedHashMap.get("is_auto_scrap"))));
		row.setObject("rp_scrap_times", (linkedHashMap.get("rp_scrap_times")));

		if (linkedHashMap.containsKey("data_trans_type")) {
			row.setObject("data_trans_type", linkedHashMap.get("data_trans_type"));
		}else {
			row.setObject("data_trans_type", 1);
		}

		if (linkedHashMap.containsKey("smt_subqty_type")) {
			row.setObject("smt_subqty_type", linkedHashMap.get("smt_subqty_type"));
		}else{
			row.setObject("smt_subqty_type", 0);
		}

		if(linkedHashMap.containsKey("lbwp_dpart_dtsrc")){
			row.setObject("lbwp_dpart_dtsrc", linkedHashMap.get("lbwp_dpart_dtsrc"));
		}
		if(linkedHashMap.containsKey("lbwp_max_dpart")){
			row.setObject("lbwp_max_dpart", linkedHashMap.get("lbwp_max_dpart"));
		}
		if(linkedHashMap.containsKey("lbwp_min_dpart")){
			row.setObject("lbwp_min_dpart", linkedHashMap.get("lbwp_min_dpart"));
		}

	}

	/**
	 * A key passes only when it is present, non-null and not blank as text. The separate null test
	 * matters because null + "" yields "null", which is not blank. The first failing key throws
	 * common.detail.not.empty naming that column.
	 */
	private void checkCustomData(LinkedHashMap customData, String[] datas) {
		if (null == customData || datas.length == 0) {
			return;
		}

		for (String key : datas) {
			if (customData.containsKey(key) && !StringUtils.isBlank(customData.get(key) + "") && null != customData.get(key)) {
				continue;
			}

			String msg = messageHelper.getAsFormat("common.detail.not.empty", messageHelper.getColumn(key));

			throw new BusinessException(msg);
		}
	}

	private void postTpstruData(UpdateRowEventObject event, LinkedHashMap customData, DataRow row) {
		DataRow currentRow = event.getCurrentRow();
		row.setObject("tpstru_id", uuidHelper.next());
		row.setObject("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
		row.setObject("tp_code", DataRowUtils.getStringOrOld(currentRow, "tp_code"));

		// tp_seq is the one connector key that must be non-null, because the tp_seq map in
		// masterAddBsTpStruOrBsTpwp is keyed by it.
		if (null == customData.get("tp_seq")) {
			throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.get("column.tp_seq")));
		}
		row.setObject("tp_seq", customData.get("tp_seq"));

		row.setObject("wp_code", customData.get("wp_code"));

		// A connector without pre_tp_seq gets 0 and is_pre_pass 'y', and pre_tp_clct_seq is
		// treated the same way below. The bs_tpstru number rules accept that 0.
		if (customData.containsKey("pre_tp_seq")) {
			row.setObject("pre_tp_seq", customData.get("pre_tp_seq"));
			row.setObject("pre_wp_code", customData.get("pre_wp_code"));
			row.setObject("is_pre_pass", customData.get("is_pre_pass"));
		} else {
			row.setObject("pre_tp_seq", 0);
			row.setObject("is_pre_pass", "y");
		}

		if (customData.containsKey("pre_tp_clct_seq")) {
			row.setObject("pre_tp_clct_seq", customData.get("pre_tp_clct_seq"));
			row.setObject("pre_clct_wp_code", customData.get("pre_clct_wp_code"));
			row.setObject("is_pre_clct_pass", customData.get("is_pre_clct_pass"));
		} else {
			row.setObject("pre_tp_clct_seq", 0);
			row.setObject("is_pre_clct_pass", "y");
		}
	}

	/**
	 * 添加bs_tpwp数据
	 *
	 * @param rowsTpwp
	 */
	private void addBsTpwp(DataRow[] rowsTpwp) {
		masterDaoHelper.insertTable("bs_tpwp", rowsTpwp);
	}

	/**
	 * 添加bs_tpstru数据
	 *
	 * @param rows
	 */
	private void addBsTpstru(DataRow[] rows) {
		masterDaoHelper.insertTable("bs_tpstru", rows);
	}

	/**
	 * 删除 明细《bs_tpwp》 《bs_tpstru》
	 *
	 * @param event
	 */
	private void masterDelBsTpStruOrBsTpwp(UpdateRowEventObject event) {
		// Removes every bs_tpstru and bs_tpwp row of the tp, so the rows inserted afterwards from
		// tpstru_info form the complete set.
		DataRow currentRow = event.getCurrentRow();

		DataRow row = new DataRowImpl();
		row.setObject("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
		row.setObject("tp_code", DataRowUtils.getStringOrOld(currentRow, "tp_code"));

		String sqlTpstru = "delete from bs_tpstru where org_code=:org_code and tp_code=:tp_code";
		String sqlTpwp = "delete from bs_tpwp where org_code=:org_code and tp_code=:tp_code";

		masterDaoHelper.update(sqlTpstru, row);
		masterDaoHelper.update(sqlTpwp, row);
	}



	/**
	 * 检验 Mes Mo Bs Mo Prog Wp 收集产生进度
	 *
	 * @param row
	 * @return
	 */
	private boolean checkBsMoProgWp(DataRow row) {
		// Scans rows by seq, highest first, and returns true at the first row where wp_ld_stat,
		// wp_mtld_stat or wp_pstld_stat is 1 or 2, or where wp_stat is not 1. An order with no
		// rows, or whose rows all have those stats at 0 and wp_stat 1, returns false.
		String sql = "select org_code,mo_code,seq,wp_ld_stat,wp_mtld_stat,wp_pstld_stat,wp_stat\n"
				+ "from bs_mo_prog_wp where org_code =:org_code \n"
				+ "and mo_code = :mo_code order by seq desc";
		DataTable datas = masterDaoHelper.select(sql, row);
		if (datas.isEmpty()) {
			return false;
		}

		for (int i = 0; i < datas.size(); i++) {
			DataRow data = datas.get(i);
			// 收集产生进度
			if (1 == data.getInt("wp_ld_stat") || 2 == data.getInt("wp_ld_stat")) {
				return true;
			}
			// 物料收集产生
			if (1 == data.getInt("wp_mtld_stat") || 2 == data.getInt("wp_mtld_stat")) {
				return true;
			}
			// pspl收集产生
			if (1 == data.getInt("wp_pstld_stat") || 2 == data.getInt("wp_pstld_stat")) {
				return true;
			}
			// 不是正常状态
			if (1 != data.getInt("wp_stat")) {
				return true;
			}
		}
		return false;
	}

	private boolean checkMesMoLbGenerate(DataRow row1) {
		String sql = "select 1 from mes_mo_lb\n"
				+ "where org_code=:org_code and mo_code=:mo_code ";
		// True as soon as any mes_mo_lb row exists for the order's org_code and mo_code.
		return masterDaoHelper.hasData(sql, row1);
	}

	/**
	 * 校检参数
	 *
	 * @param params
	 */
	private void checkChangeBsMotpParams(DataRow params) {
		// aorg_code goes through checkHelper. A missing or empty atp_code raises bs.msg.2567, and
		// a missing or empty ds_mo raises bs.msg.2568.
		checkHelper.checkParams(params, new String[]{"aorg_code"}, 3L);
		if (params.notExistsOrIsEmpty("atp_code")) {
			String msg = messageHelper.get("bs.msg.2567");
			throw new BusinessException(msg);
		}

		if (params.notExistsOrIsEmpty("ds_mo")) {
			String msg = messageHelper.get("bs.msg.2568");
			throw new BusinessException(msg);
		}
	}

	private DataRow disposeChangeBsMotpSave(DataRow params) {
		DataTable tables = params.getObject("ds_mo", DataTable.class);
		int success = 0;
		int unSuccess = 0;
		DataRow result = new DataRowImpl();
		// result stays "ok" even when some orders fail. The counts and result_message carry the
		// outcome.
		result.setObject("result", "ok");
		result.setInt("total", tables.size());

		DataRow par = new DataRowImpl();
		par.setObject("user_code", requestHelper.getUser().getUserCode());
		par.setObject("org_code", requestHelper.getUser().getOrgCode());
		par.setDate("user_date", masterDaoHelper.getServerDateTime());

		StringBuilder errMsg = new StringBuilder();
		for (int i = 0; i < tables.size(); i++) {
			DataRow in = tables.get(i);
			// 批量更换
			in.setObject("org_code", params.getObject("aorg_code"));
			in.setObject("new_tp_code", params.getObject("atp_code"));
			try {
				bsMoService.bsCheckChangeTpForMoFor(in);
				bsMoService.bsSaveChangeTpForMoFor(in);
				success++;
			} catch (Exception e) {
				// A failure is logged and counted, and only the first three messages are kept. For
				// example, with five orders of which two fail, success is 3, the error count is 2,
				// and both messages follow common.ui.batch.operator.error.msg; a fourth failure
				// would only raise the count.
				logger.error(e.getMessage(), e);
				if (++unSuccess <= 3) {
					if (errMsg.length() > 0) {
						errMsg.append("\n");
					}
					errMsg.append(e.getMessage());
				}
			}
		}

		String message = "";
		if (unSuccess == 0) {
			message = messageHelper.getAsFormat("common.ui.batch.operator.msg", tables.size(), success, unSuccess);
		} else {
			message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", tables.size(), success, unSuccess) + "\n" + errMsg;
		}
		result.setObject("result_message", message);
		result.setInt("total_count", tables.size());
		result.setInt("total_success_count", success);
		result.setInt("total_error_count", unSuccess);
		return result;
	}

	/**
	 * from table bs_fixtp
	 * bs_fixtp after event
	 *
	 * @param event
	 */
	private void afBsFixtpDispose(UpdateRowEventObject event) {

		if (event.getModel() != getModel("bs_fixtp")) {
			return;
		}

		boolean isInsert = "insert".equals(event.getUpdateType());
		boolean isUpdate = "update".equals(event.getUpdateType());
		boolean isDelete = "delete".equals(event.getUpdateType());
		DataRow dataRow = event.getCurrentRow();
		DataRow parentRow = event.getParentRow();

		if (isInsert) {
			// 保存添加数据
			if (parentRow.getInt("phase_type") == 5 && isInsert) {

				// For phase type 5 inserts, prod_fixtp_ver is generated from BS_PROD_TP_VER when
				// bsp180 is 1. With bsp180 2, the client must supply it, as checkAttrOfMas
				// requires. The row is then written to bs_fixtp_mas with the parent's org_code.
				int bsp180 = bsOrgPrmService.getInt(dataRow.getString("org_code"), "bsp180", false);

				if (bsp180 == 1) {
					DataRow codeParams = new DataRowImpl();
					codeParams.setString("dn_rule_code", "BS_PROD_TP_VER");
					codeParams.setString("org_code", dataRow.getString("org_code"));
					dataRow.setString("prod_fixtp_ver", bsService.createCode(codeParams));
				}

				BsUtils.setColumnCodeAndValueFromRowOrOld(dataRow, parentRow, new String[]{"org_code"});
				insertOrUpdate("bs_fixtp_mas", dataRow);
			}

			// insertDatasOfMas runs for every inserted bs_fixtp row, whatever the phase type. Only
			// its qctp part is limited to phase type 5.
			insertDatasOfMas(event);
		}

		if (isUpdate) {
			// 保存更新数据
			// 组装
			if (parentRow.getInt("phase_type") == 5) {
				insertOrUpdate("bs_fixtp_mas", dataRow);
			}

		}

		// On delete, the matching row in each parallel table, here bs_fixtp_mas, is removed. For
		// phase type 5, the bs_prod_tpwp_attr and bs_prod_tpwp_qctp rows of the product are then
		// removed as well.
		if (isDelete) {
			for (String parallelTableName : event.getModel().getParallelTables()) {
				existsAndDelete(parallelTableName, dataRow);
			}

			deleteProdTpwpDatasByBsFixtp(event);
		}

	}

	/**
	 * 获取阶段信息
	 *
	 * @param event
	 * @return
	 */
	private DataRow getPhaseInfo(UpdateRowEventObject event) {
		// Looks up the bs_phase row of the parent's org and phase through checkHelper.
		// masterDispose takes phase_type and phase_resource from it.
		DataRow parentRow = event.getParentRow();
		String orgCode = DataRowUtils.getStringOrOld(parentRow, "org_code");
		String phaseCode = DataRowUtils.getStringOrOld(parentRow, "phase_code");
		DataRow phaseParam = DataRowImpl.create();
		phaseParam.setString("org_code", orgCode);
		phaseParam.setString("phase_code", phaseCode);
		DataRow phaseRow = checkHelper.checkData("bs_phase", phaseParam, 1l);
		return phaseRow;
	}

	/**
	 * 添加数据：
	 * 1.《bs_prod_tpwp_attr》站次属性
	 * 2.《bs_prod_tpwp_qctp》站次质检项目（仅组装阶段）
	 *
	 * @param event
	 */
	private void insertDatasOfMas(UpdateRowEventObject event) {

		boolean isInsert = "insert".equals(event.getUpdateType());
		if (!isInsert) {
			return;
		}

		DataRow dataRow = event.getCurrentRow();
		DataRow parentRow = event.getParentRow();
		String orgCode = DataRowUtils.getStringOrOld(dataRow, "org_code");
		String tpCode = DataRowUtils.getStringOrOld(dataRow, "tp_code");

		String phaseCode = DataRowUtils.getStringOrOld(parentRow, "phase_code");
		DataRow phaseParam = DataRowImpl.create();
		phaseParam.setString("org_code", orgCode);
		phaseParam.setString("phase_code", phaseCode);
		// The phase type is read from bs_phase again here, not from the value cached on the parent
		// row.
		DataRow phaseRow = checkHelper.checkData("bs_phase", phaseParam, 1l);
		final int phaseType = phaseRow.getInt("phase_type");

		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("tp_code", tpCode);
		p.setString("prod_fixtp_code", dataRow.getString("prod_fixtp_code"));
		// bs_prod_tpwp_attr rows are created for every phase type, while the qctp rows below are
		// created only for phase type 5.
		insertBsProdTpwpAttr(p);


		if (5 != phaseType) {
			return;
		}

		p.clear();
		p.setString("org_code", orgCode);
		p.setString("tp_code", tpCode);
		p.setString("prod_fixtp_code", dataRow.getString("prod_fixtp_code"));
		this.insertBsProdTpwpQctp(p);

	}

	/**
	 * Selects bs_wp_tp_attr template rows for each bs_tpwp row with is_clct_wp 'y', is_ngdeal_wp
	 * 'n', wp_work_type 1 or null, and is_tf_lb and is_bat_qc not 'y'. Under SQL comparison rules,
	 * a null is_tf_lb or is_bat_qc also fails the <> 'y' test. Each template row, with its tp_seq
	 * and wp_name, is inserted under the new prod_fixtp_code.
	 */
	private void insertBsProdTpwpAttr(DataRow params) {
		String sql = "select w.*,wp.wp_name,t.tp_seq\n"
				+ "from bs_tpwp t \n"
				+ "inner join bs_wp wp on wp.wp_code =t.wp_code and t.org_code =wp.org_code \n"
				+ "inner join bs_wp_tp_attr w on w.wp_code =t.wp_code and t.org_code =w.org_code \n"
				+ "where t.is_ngdeal_wp ='n' and t.is_clct_wp ='y' \n"
				+ "and t.tp_code =:tp_code \n"
				+ "and t.org_code =:org_code\n"
				+ "and t.is_tf_lb <> 'y'\n"
				+ "and t.is_bat_qc <> 'y'\n"
				+ "and (t.wp_work_type=1 or t.wp_work_type is null) \n"
				+ "order by t.tp_seq ";
		DataTable dataTable = masterDaoHelper.select(sql, params);
		if (dataTable.isNotEmpty()) {
			List insertRowList = new ArrayList();
			for (DataRow row : dataTable.getRows()) {
				DataRow insertRow = DataRowImpl.create();
				insertRow.addAll(row);
				insertRow.setString("prod_fixtp_code", params.getString("prod_fixtp_code"));
				insertRowList.add(insertRow);
			}

			masterDaoHelper.insertTable("bs_prod_tpwp_attr", insertRowList);
		}
	}

	/**
	 * Uses the same filter as the attr query except that is_ngdeal_wp is not tested and
	 * wp_work_type must be exactly 1. Rows come ordered by tp_seq and then by qcorder.
	 */
	private void insertBsProdTpwpQctp(DataRow params) {
		String sql = "select w.*, wp.wp_name,t.tp_seq ,t.wp_work_type,it.qcorder,wm.wp_kind\n"
				+ "from bs_tpwp t \n"
				+ "inner join bs_wp wp on wp.wp_code =t.wp_code and t.org_code =wp.org_code \n"
				+ "inner join bs_wp_mas wm on wp.wp_code =wm.wp_code and wm.org_code =wp.org_code \n"
				+ "inner join bs_wp_qctp w on w.wp_code =t.wp_code and t.org_code =w.org_code \n"
				+ "inner join qc_qctp_type it on it.qctp_code=w.qctp_code and it.org_code=w.org_code\n"
				+ "where t.tp_code =:tp_code \n"
				+ "and t.org_code =:org_code\n"
				+ "and t.is_clct_wp ='y'\n"
				+ "and t.is_tf_lb <> 'y'\n"
				+ "and t.is_bat_qc <> 'y'\n"
				+ "and t.wp_work_type=1\n"
				+ "order by t.tp_seq  ,it.qcorder ";
		DataTable dataTable = masterDaoHelper.select(sql, params);
		if (dataTable.isNotEmpty()) {
			List insertRowList = new ArrayList();
			for (DataRow row : dataTable.getRows()) {
				DataRow insertRow = DataRowImpl.create();
				insertRow.addAll(row);
				insertRow.setString("prod_fixtp_code", params.getString("prod_fixtp_code"));
				insertRowList.add(insertRow);
			}
			masterDaoHelper.insertTable("bs_prod_tpwp_qctp", insertRowList);
		}
	}

	/**
	 * Imported bs_fixtp rows take org_code and tp_code from the import parameters rather than from
	 * a parent row, then go through the same checks as an insert. setApplied(true) is set for
	 * every model's rows.
	 */
	@Override
	protected void beforeVirtualImportRow(ImportRowEventObject event) {
		// 检查虚拟行
		this.checkVirtualImportRow(event);

		if (event.getModel() == getModel("bs_fixtp")) {
			DataRow currentRow = event.getCurrentRow();
			DataRow importParams = event.getImportParams();
			currentRow.setObject("org_code", importParams.getObject("org_code"));
			currentRow.setObject("tp_code", importParams.getObject("tp_code"));
			this.checkBsFixtpInsertOrUpdate(event);
		}

		event.setApplied(true);
	}

	/**
	 * checkProd must run first, because it loads the product row that checkProdIsBomverCtrl needs.
	 * The remaining checks read only the event.
	 */
	private void checkBsFixtpInsertOrUpdate(UpdateRowEventObject event) {
		// 检验门型料号
		DataRow prodRow = checkProd(event);
		// 检验是否需要填写门型板次
		checkProdIsBomverCtrl(event, prodRow);

		// 检验与门型版次凭码是否匹配
		checkBomVer(event);

		// 检验门型BOM面是否正确
		checkProdBomSide(event);

		// check from table bs_fixtp_mas bs_fixtp_mas
		checkAttrOfMas(event);

		//检验生产线体
		validatePl(event);

	}

	/**
	 * 检验门型料号
	 *
	 * @param event
	 */
	private DataRow checkProd(UpdateRowEventObject event) {
		// The product must exist in vi_bs_prod and belong to the tp's phase_code, otherwise
		// bs.msg.0772. For phase type 5, draw_no is copied from bs_mtrl_mas when a row is found.
		// prod_name and prod_desc are always filled for display.
		DataRow currentRow = event.getCurrentRow();
		DataRow parentRow = event.getParentRow();

		DataRow p = new DataRowImpl();
		String prodCode = DataRowUtils.getStringOrOld(currentRow, "prod_code");
		String orgCode = DataRowUtils.getStringOrOld(parentRow, "org_code");
		p.setObject("prod_code", prodCode);
		p.setObject("org_code", orgCode);
		p.setString("model_code", "vi_bs_prod");
		p.setLong("check_type", 1 | 8);
		DataRow prodRow = checkHelper.checkData(p);

		String phaseCode = DataRowUtils.getStringOrOld(parentRow, "phase_code");
		if (prodRow.notExistsOrIsEmpty("phase_code")
				|| !phaseCode.equals(prodRow.getString("phase_code"))) {
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0772", prodRow.getString("prod_code"), phaseCode));
		}

		int phaseType = parentRow.getInt("phase_type");
		if (5 == phaseType) {
			p.clear();
			p.setObject("mtrl_code", prodCode);
			p.setObject("org_code", orgCode);
			DataRow bsMtrlMasRow = checkHelper.checkData("bs_mtrl_mas", p, 0l);
			if (bsMtrlMasRow != null) {
				currentRow.setString("draw_no", bsMtrlMasRow.getString("draw_no"));
			}
		}

		currentRow.setString("prod_name", prodRow.getString("prod_name"));
		currentRow.setString("prod_desc", prodRow.getString("prod_desc"));

		return prodRow;
	}

	/**
	 * 检验是否需要填写门型板次
	 *
	 * @param event
	 * @param prodRow
	 */
	private void checkProdIsBomverCtrl(UpdateRowEventObject event, DataRow prodRow) {
		// With no bom_ver column on the row, nothing is checked. Products with is_bomver_ctrl 'y'
		// need a bom_ver (bs.msg.0287), and all other products must leave it empty (bs.msg.0286).
		DataRow currentRow = event.getCurrentRow();
		String prodCode = DataRowUtils.getStringOrOld(currentRow, "prod_code");
		if (currentRow.notExists("bom_ver")) {
			return;
		}

		String isBomverCtrl = prodRow.getString("is_bomver_ctrl");
		if (!"y".equals(isBomverCtrl)) {
			if (currentRow.notExistsOrIsEmpty("bom_ver")) {
				return;
			}
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0286", messageHelper.get("column.prod_code"), prodCode));
		}

		if (currentRow.notExistsOrIsEmpty("bom_ver")) {
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0287", messageHelper.get("column.prod_code"), prodCode));
		}
	}

	/**
	 * 检验与门型版次凭码是否匹配
	 *
	 * @param event
	 */
	private void checkBomVer(UpdateRowEventObject event) {
		// Skipped for updates. Inserts and imported rows are checked only when bom_ver is
		// non-empty.
		if ("update".equals(event.getUpdateType())) {
			return;
		}
		DataRow currentRow = event.getCurrentRow();
		DataRow parentRow = event.getParentRow();


		if (currentRow.notExistsOrIsEmpty("bom_ver")) {
			return;
		}

		String orgCode = DataRowUtils.getStringOrOld(parentRow, "org_code");

		// 检验是板次存不存在，不存在报错
		// 按照门型=【PROD_CODE】版本=【BOM_VER】找到物料组合档【BS_MTRL_SKU_DT】，没有找到则报错；找到则检验式样组合状态
		currentRow.setObject("org_code", orgCode);
		// org_code and sku_type_value are written onto the current row itself, so that row can
		// serve as the query's named parameters.
		currentRow.setObject("sku_type_value", currentRow.getObject("bom_ver"));
		String sql = "select bs_mtrl_sku_dt.sku_type_code,bs_mtrl_sku_dt.global_id,bs_mtrl_sku_dt.sku_code,bs_sku_type_hd.sku_type_spcl,\n" +
				"bs_mtrl_sku_dt.org_code,bs_mtrl_sku_dt.mtrl_code,bs_mtrl_sku_dt.sku_type_value  from bs_mtrl_sku_dt \n" +
				"left join bs_sku_type_hd on bs_sku_type_hd.org_code = bs_mtrl_sku_dt.org_code \n" +
				"and bs_sku_type_hd.sku_type_code = bs_mtrl_sku_dt.sku_type_code\n" +
				"where bs_mtrl_sku_dt.org_code =:org_code and bs_mtrl_sku_dt.mtrl_code =:prod_code \n" +
				"and bs_mtrl_sku_dt.sku_type_value= :sku_type_value ";
		DataTable dataTable = masterDaoHelper.select(sql, currentRow);

		if (dataTable.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("common.multi.column.undefined",checkHelper.getColumnNameAndValue(currentRow,
					new String[]{"prod_code", "org_code", "bom_ver"})));
		}

		String tempMessage = "";
		DataRow dataRow;
		boolean flag = false;
		// Among rows with sku_type_spcl 3, the first one whose sku has no bs_mtrl_sku_hd row with
		// is_valid 'n' ends the check successfully. If every such row has one, the message of the
		// last is thrown. For example, rows [spcl 3 with no 'n' header, spcl 1] pass.
		for (int i = 0; i < dataTable.size(); i++) {
			dataRow = dataTable.get(i);

			if (3 == dataRow.getInt("sku_type_spcl")) {
				dataRow.setString("is_valid", "n");
				String sqlHd = "select 1 from bs_mtrl_sku_hd where org_code =:org_code and mtrl_code =:prod_code and sku_code =:sku_code and is_valid=:is_valid ";
				dataRow.setObject("prod_code",dataRow.getObject("mtrl_code"));
				if(!masterDaoHelper.hasData(sqlHd, dataRow)){
					return;
				}else{
					tempMessage = messageHelper.getAsFormat("common.multi.column.not.enabled",checkHelper.getColumnNameAndValue(dataRow,
							new String[]{"prod_code", "sku_code", "org_code", "sku_type_value"}));
					flag = true;
				}
			}
		}
		if(flag){
			throw new BusinessException(tempMessage);
		}

		// Reached only when no row has sku_type_spcl 3. The first row then raises bs.msg.0225 with
		// the display name of its sku_type_spcl, so rows [spcl 1] alone fail.
		for (int i = 0; i < dataTable.size(); i++) {
			dataRow = dataTable.get(i);

			if (3 != dataRow.getInt("sku_type_spcl")) {
				String bomVer = currentRow.getString("bom_ver");
				int skuTypeSpcl = dataRow.getInt("sku_type_spcl");
				String columnValueName = columnMapHelper.getColumnValueName("sku_type_spcl", skuTypeSpcl);
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0225", bomVer, columnValueName));
			}
		}
	}

	/**
	 * 检验门型BOM面是否正确
	 *
	 * @param event
	 */
	private void checkProdBomSide(UpdateRowEventObject event) {
		// Skipped on update and when the row has no bom_side column. The material's phase type
		// decides what is allowed.
		if ("update".equals(event.getUpdateType())) {
			return;
		}

		DataRow currentRow = event.getCurrentRow();
		DataRow parentRow = event.getParentRow();
		if (currentRow.notExists("bom_side")) {
			return;
		}

		String orgCode = DataRowUtils.getStringOrOld(parentRow, "org_code");
		DataRow row = new DataRowImpl();
		row.setObject("mtrl_code", currentRow.getObject("prod_code"));
		row.setObject("org_code", orgCode);

		String sql = "select bs_mtrl.org_code ,bs_mtrl.mtrl_code as prod_code,bs_phase.phase_type  from bs_mtrl \n"
				+ "left join bs_phase on bs_phase.org_code = bs_mtrl.org_code and bs_phase.phase_code = bs_mtrl.phase_code \n"
				+ "where bs_mtrl.org_code =:org_code and bs_mtrl.mtrl_code =:mtrl_code ";
		DataRow dataRow = masterDaoHelper.selectOne(sql, row);
		int phaseType = dataRow.getInt("phase_type");
		// Phase type 2 allows any bom_side, and every other phase type allows only 0. For example,
		// phase type 5 with bom_side 1 is rejected via common.column.stat.not.opt.
		if (phaseType == 2) {
			return;
		}

		if (currentRow.getInt("bom_side") != 0) {
			dataRow.setInt("bom_side", currentRow.getInt("bom_side"));
			String message = messageHelper.getAsFormat("common.column.stat.not.opt", messageHelper.get("column.prod_code"), dataRow.getObject("prod_code"),
					messageHelper.get("column.bom_side"), columnMapHelper.getColumnValueName("bom_side", currentRow.getInt("bom_side")));
			throw new BusinessException(message);
		}
	}

	/**
	 * 检查bs_fixtp_mas属性是否正确
	 *
	 * @param event
	 */
	private void checkAttrOfMas(UpdateRowEventObject event) {
		// Applies only to phase type 5. On insert, auto_in is required, and prod_fixtp_ver is also
		// required when bsp180 is 2. wc, team and the auto-in store are validated on both insert
		// and update.
		DataRow curRow = event.getCurrentRow();
		DataRow parentRow = event.getParentRow();
		int phaseType = parentRow.getInt("phase_type");

		//自动入线规则
		if (5 != phaseType) {
			return;
		}
		checkWeiWpData(event);
		// check newly inserted data
		if ("insert".equals(event.getUpdateType())) {
			String orgCode = DataRowUtils.getStringOrOld(parentRow,"org_code");
			DataRowUtils.getStringOrOld(parentRow, "phase_code");

			int bsp180;
			if (parentRow.existsAndNotEmpty("bsp180")) {
				bsp180 = parentRow.getInt("bsp180");
			} else {
				bsp180 = bsOrgPrmService.getInt(orgCode, "bsp180", false);
				parentRow.setInt("bsp180", bsp180);
			}

			checkHelper.checkDataRow(curRow, "auto_in",3L);

			// With bsp180 1 no version is demanded, because afBsFixtpDispose generates
			// prod_fixtp_ver after the insert.
			if (bsp180 == 2) {
				checkHelper.checkDataRow(curRow, "prod_fixtp_ver",3L);
			}
		}

		validateWc(event);  //部门
		validateTeam(event);  //工段
		validateAutoInStore(event); //自动入线仓库
	}

	/**
	 * Applies the same last-wp rule as checkWeiWpOldData, but tests it against the bs_fixtp row
	 * being saved rather than the stored ones. The wps come from the parent row's tpstru_info.
	 */
	private void checkWeiWpData(UpdateRowEventObject event) {
		DataRow curRow = event.getCurrentRow();
		// 获取仕样单站次
		DataRow parentRow = event.getParentRow();
		String tpstruInfo = parentRow.getString("tpstru_info");
		Map map = CoreUtils.jsonToObject(tpstruInfo, Map.class);
		DataRow rowTpwp;
		List<DataRow> curTpwpList = new ArrayList<>(16);
		LinkedHashMap linkedHashMap;
		for (Object shapes : (ArrayList<Object>) map.get("shapes")) {
			rowTpwp = new DataRowImpl();
			linkedHashMap = (LinkedHashMap) ((LinkedHashMap) shapes).get("customData");
			if (!linkedHashMap.containsKey("wp_code")) {
				continue;
			}

			postTpwpData(event.getParentRow(), linkedHashMap, rowTpwp);
			curTpwpList.add(rowTpwp);
		}

		if (curTpwpList.isEmpty()) {
			return;
		}

		List<DataRow> datas = curTpwpList.stream()
				.sorted(Comparator.comparing(j -> j.getLong("tp_seq"), Comparator.reverseOrder()))
				.collect(Collectors.toList());

		// The wp with the highest tp_seq decides. When its is_rnd_wp_type is 2, auto_in 'y' fails
		// with mas.msg.2131, while an empty auto_in or auto_in 'n' passes.
		DataRow dataRow = datas.get(0);
		//最后站次抽检方式为2时，门型不可勾选自动入线
		if (dataRow.existsAndNotEmpty("is_rnd_wp_type")
				&& 2 == dataRow.getInt("is_rnd_wp_type")) {
			// 未填写自动入线无需检验
			if (curRow.notExistsOrIsEmpty("auto_in")){
				return;
			}
			if ("y".equals(curRow.getString("auto_in"))) {
				String msg = messageHelper.getAsFormat("mas.msg.2131", dataRow.getString("wp_code"));
				throw new BusinessException(msg);
			}
		}
	}

	/**
	 * 检验自动入线仓库
	 *
	 * @param event
	 */
	private void validateAutoInStore(UpdateRowEventObject event) {
		// auto_in 'y' needs an autoin_store_code (bs.msg.2440), and auto_in 'n' forbids one
		// (bs.msg.2441). Any store that is given is checked in bs_store, and its name is filled
		// for display.
		DataRow curRow = event.getCurrentRow();
		DataRow parentRow = event.getParentRow();
		String orgCode = DataRowUtils.getStringOrOld(parentRow, "org_code");

		//校验自动入线填写
		if (curRow.existsAndNotEmpty("auto_in")) {
			if ("y".equals(curRow.getString("auto_in"))) {
				if (curRow.notExistsOrIsEmpty("autoin_store_code")) {
					throw new BusinessException(messageHelper.get("bs.msg.2440"));
				}
			} else if ("n".equals(curRow.getString("auto_in")) && curRow.existsAndNotEmpty("autoin_store_code")) {
				throw new BusinessException(messageHelper.get("bs.msg.2441"));
			}
		}

		if (curRow.notExistsOrIsEmpty("autoin_store_code")) {
			return;
		}

		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("store_code", curRow.getString("autoin_store_code"));
		DataRow storeRow = checkHelper.checkData("bs_store", p, 70153l);
		curRow.setString("autoin_store_name", storeRow.getString("store_name"));
	}
	/**
	 * 校验生产线体
	 * @param event
	 */
	private void validatePl(UpdateRowEventObject event) {
		// Optional. The line is looked up in bs_pl together with the tp's phase_code, so a line of
		// another phase fails; pl_name is filled on success.
		DataRow curRow = event.getCurrentRow();
		DataRow parentRow = event.getParentRow();
		String orgCode = DataRowUtils.getStringOrOld(parentRow, "org_code");
		String phaseCode = DataRowUtils.getStringOrOld(parentRow, "phase_code");

		if (curRow.notExistsOrIsEmpty("pl_code")) {
			return;
		}

		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("pl_code", curRow.getString("pl_code"));
		p.setString("phase_code", phaseCode);
		DataRow plRow = checkHelper.checkData("bs_pl", p, 20489l);
		curRow.setString("pl_name", plRow.getString("pl_name"));
	}

	/**
	 * 检验部门
	 *
	 * @param event
	 */
	private void validateWc(UpdateRowEventObject event) {
		// Optional. A given wc_code is checked in bs_wc for the tp's org, and wc_name is filled
		// for display.
		DataRow curRow = event.getCurrentRow();
		DataRow parentRow = event.getParentRow();
		String orgCode = DataRowUtils.getStringOrOld(parentRow, "org_code");

		if (curRow.notExistsOrIsEmpty("wc_code")) {
			return;
		}

		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("wc_code", curRow.getString("wc_code"));
		DataRow wcRow = checkHelper.checkData("bs_wc", p, 9l);
		curRow.setString("wc_name", wcRow.getString("wc_name"));
	}

	/**
	 * 检验工段
	 *
	 * @param event
	 */
	private void validateTeam(UpdateRowEventObject event) {
		// Optional. A given team_code is checked in bs_team for the tp's org, and team_name is
		// filled for display.
		DataRow curRow = event.getCurrentRow();
		DataRow parentRow = event.getParentRow();
		String orgCode = DataRowUtils.getStringOrOld(parentRow, "org_code");

		if (curRow.notExistsOrIsEmpty("team_code")) {
			return;
		}

		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("team_code", curRow.getString("team_code"));
		DataRow teamRow = checkHelper.checkData("bs_team", p, 9l);
		curRow.setString("team_name", teamRow.getString("team_name"));
	}

	/**
	 * on update
	 * 记录保存前的站次（bfsave_tpwp_table），组装阶段检验各站次的作业类别/站别种类设定
	 */
	private void delTpwpRefDatasOfMas(UpdateRowEventObject event) {
		// Update only. The stored bs_tpwp rows are snapshot into the request attribute
		// bfsave_tpwp_table before they are deleted, and updateDatasOfMasAfter compares them with
		// the new rows after save.
		if (!"update".equals(event.getUpdateType())) {
			return;
		}
		DataRow parentRow = event.getParentRow();
		String orgCode = DataRowUtils.getStringOrOld(parentRow, "org_code");
		String tpCode = DataRowUtils.getStringOrOld(parentRow, "tp_code");
		DataTable oldTpwpTable = queryBsTpwpByOrgTp(orgCode, tpCode);
		requestHelper.setAttribute("bfsave_tpwp_table", oldTpwpTable);
		// Only phase type 5 continues, checking the wps parsed from the current row's tpstru_info.
		boolean gantry = 5 == parentRow.getInt("phase_type");
		if (!gantry) {
			return;
		}
		DataRow curRow = event.getCurrentRow();
		String tpstruInfo = curRow.getString("tpstru_info");
		Map map = CoreUtils.jsonToObject(tpstruInfo, Map.class);
		DataRow rowTpwp;
		List<DataRow> curTpwpList = new ArrayList<>(16);
		LinkedHashMap linkedHashMap;
		for (Object shapes : (ArrayList<Object>) map.get("shapes")) {
			rowTpwp = new DataRowImpl();
			linkedHashMap = (LinkedHashMap) ((LinkedHashMap) shapes).get("customData");
			if (!linkedHashMap.containsKey("wp_code")) {
				continue;
			}

			postTpwpData(event.getCurrentRow(), linkedHashMap, rowTpwp);
			curTpwpList.add(rowTpwp);
		}
		// A wp with wp_work_type 2 may not have is_rnd_wp_type 2, a non-zero par_wp_grp_type
		// together with a par_wp_grp, is_tf_lb 'y' or is_retest 'y'. A wp with wp_kind 2 has the
		// same limits except the group one. Each violation throws mas.msg.2132 naming the wp and
		// the offending setting.
		for (DataRow wpRow : curTpwpList) {
			if (wpRow.existsAndNotEmpty("wp_work_type") &&  2 == wpRow.getInt("wp_work_type")) {
				if (wpRow.existsAndNotEmpty("is_rnd_wp_type") && 2 == wpRow.getInt("is_rnd_wp_type")) {
					String msg = messageHelper.getAsFormat("mas.msg.2132", wpRow.getString("wp_code"),messageHelper.getColumn("wp_work_type"), columnMapHelper.getColumnValueName("wp_work_type",wpRow.getInt("wp_work_type")), messageHelper.getColumn("is_rnd_wp_type"));
					throw new BusinessException(msg);
				}
				boolean f1 = wpRow.existsAndNotEmpty("par_wp_grp_type") && wpRow.existsAndNotEmpty("par_wp_grp") && 0 != wpRow.getInt("par_wp_grp_type");
				if (f1) {
					String msg = messageHelper.getAsFormat("mas.msg.2132", wpRow.getString("wp_code"),messageHelper.getColumn("wp_work_type"), columnMapHelper.getColumnValueName("wp_work_type",wpRow.getInt("wp_work_type")), messageHelper.get("bs.msg.0418"));
					throw new BusinessException(msg);
				}
				if ("y".equals(wpRow.getString("is_tf_lb"))) {
					String msg = messageHelper.getAsFormat("mas.msg.2132", wpRow.getString("wp_code"),messageHelper.getColumn("wp_work_type"), columnMapHelper.getColumnValueName("wp_work_type",wpRow.getInt("wp_work_type")), messageHelper.getColumn("is_tf_lb"));
					throw new BusinessException(msg);
				}
				if ("y".equals(wpRow.getString("is_retest"))) {
					String msg = messageHelper.getAsFormat("mas.msg.2132", wpRow.getString("wp_code"),messageHelper.getColumn("wp_work_type"), columnMapHelper.getColumnValueName("wp_work_type",wpRow.getInt("wp_work_type")), messageHelper.getColumn("is_retest"));
					throw new BusinessException(msg);
				}
			}
			if (wpRow.existsAndNotEmpty("wp_kind") &&  2 == wpRow.getInt("wp_kind")) {
				if (wpRow.existsAndNotEmpty("is_rnd_wp_type") && 2 == wpRow.getInt("is_rnd_wp_type")) {
					String msg = messageHelper.getAsFormat("mas.msg.2132", wpRow.getString("wp_code"),messageHelper.getColumn("wp_kind"), columnMapHelper.getColumnValueName("wp_kind",wpRow.getInt("wp_kind")), messageHelper.getColumn("is_rnd_wp_type"));
					throw new BusinessException(msg);
				}
				if ("y".equals(wpRow.getString("is_tf_lb"))) {
					String msg = messageHelper.getAsFormat("mas.msg.2132", wpRow.getString("wp_code"),messageHelper.getColumn("wp_kind"), columnMapHelper.getColumnValueName("wp_kind",wpRow.getInt("wp_kind")), messageHelper.getColumn("is_tf_lb"));
					throw new BusinessException(msg);
				}
				if ("y".equals(wpRow.getString("is_retest"))) {
					String msg = messageHelper.getAsFormat("mas.msg.2132", wpRow.getString("wp_code"),messageHelper.getColumn("wp_kind"), columnMapHelper.getColumnValueName("wp_kind",wpRow.getInt("wp_kind")), messageHelper.getColumn("is_retest"));
					throw new BusinessException(msg);
				}
			}
		}
	}

	/**
	 * Reads all bs_tpwp columns of one tp. It is used before the delete to capture the old set and
	 * after the insert to read the new set.
	 */
	private DataTable queryBsTpwpByOrgTp(String orgCode, String tpCode) {
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("tp_code", tpCode);
		String sql = "select * \n"
				+ " from bs_tpwp \n"
				+ " where org_code=:org_code and tp_code=:tp_code";
		DataTable tpwpTable = masterDaoHelper.select(sql, p);
		return tpwpTable;
	}

	/**
	 * on update after save
	 * 检查新/旧站次，若有新增站次，则刷新 bs_prod_tpwp_attr,bs_prod_tpwp_qctp
	 */
	private void updateDatasOfMasAfter(UpdateRowEventObject event) {

		boolean isUpdate = "update".equals(event.getUpdateType());
		DataRow curRow = event.getCurrentRow();
		DataRow parentRow = event.getParentRow();
		String orgCode = DataRowUtils.getStringOrOld(parentRow, "org_code");
		String tpCode = DataRowUtils.getStringOrOld(parentRow, "tp_code");
		String phaseCode = DataRowUtils.getStringOrOld(parentRow, "phase_code");

		// The snapshot is present only when delTpwpRefDatasOfMas ran for an update in the same
		// request, which is the only case that gets past the check below.
		DataTable oldTpwpTable = (DataTable) requestHelper.getAttribute("bfsave_tpwp_table");
		if (!isUpdate) {
			return;
		}

		DataRow phaseParam = DataRowImpl.create();
		phaseParam.setString("org_code", orgCode);
		phaseParam.setString("phase_code", phaseCode);
		DataRow phaseRow = checkHelper.checkData("bs_phase", phaseParam, 1l);
		int phaseType = phaseRow.getInt("phase_type");


		// newTpwpTable holds the rows just inserted from the JSON. Together with the old set, it
		// decides which wps keep their per-product data.
		DataTable newTpwpTable = queryBsTpwpByOrgTp(orgCode, tpCode);
		DataRow collectParam = DataRowImpl.create();
		collectParam.setString("org_code", orgCode);
		collectParam.setString("tp_code", tpCode);
		collectParam.setObject("new_tpwp_list", newTpwpTable.getRows());
		collectParam.setObject("old_tpwp_list", oldTpwpTable.getRows());
		collectParam.setObject("phase_type", phaseType);
		// The collection must run before the deletes below. For wp codes present both before and
		// after, it reads the existing bs_prod_tpwp_attr and bs_prod_tpwp_qctp rows that those
		// deletes remove.
		DataRow collectRet = this.collectFixtpDtOfMas(collectParam);
		List<DataRow> attrList = collectRet.getObject("attr_list", List.class);
		List<DataRow> qctpList = collectRet.getObject("qctp_list", List.class);

		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("tp_code", tpCode);
		//先删除数据
		if (phaseType == 5) {
			// qctp rows are cleared only for phase type 5, attr rows always. Both deletes cover
			// every bs_fixtp product of the tp, and the collected lists are then inserted in their
			// place.
			String delSql = "delete from bs_prod_tpwp_qctp f \n"
					+ "where f.org_code =:org_code \n"
					+ "and exists (select 1 from bs_fixtp b\n"
					+ "    where  b.prod_fixtp_code =f.prod_fixtp_code  and b.org_code =f.org_code \n"
					+ "    and b.tp_code=:tp_code ) \n";
			masterDaoHelper.update(delSql, p);
		}
		String delAttrSql = "delete from bs_prod_tpwp_attr f \n"
				+ "where f.org_code =:org_code \n"
				+ "and exists (select 1 from bs_fixtp b\n"
				+ "     where  b.prod_fixtp_code =f.prod_fixtp_code  and b.org_code =f.org_code \n"
				+ "     and b.tp_code=:tp_code ) \n";
		masterDaoHelper.update(delAttrSql, p);

		if (attrList != null && attrList.size() > 0) {
			masterDaoHelper.insertTable("bs_prod_tpwp_attr", attrList);
		}
		//组装阶段才保存质检资料
		if (phaseType == 5 && qctpList != null && qctpList.size() > 0) {
			masterDaoHelper.insertTable("bs_prod_tpwp_qctp", qctpList);
		}

	}

	/**
	 * 收集门型-站次明细
	 */
	private DataRow collectFixtpDtOfMas(DataRow params) {
		// Runs for each new bs_tpwp row and every bs_fixtp product of the tp. Matching is by
		// wp_code only, and tp_seq is taken from the new bs_tpwp row, so a wp moved to another
		// tp_seq keeps its data.
		String orgCode = params.getString("org_code");
		String tpCode = params.getString("tp_code");
		List<DataRow> newTpwpList = params.getObject("new_tpwp_list", List.class);
		List<DataRow> oldTpwpList = params.getObject("old_tpwp_list", List.class);
		List<String> oldWpCodeList = oldTpwpList.stream().map(e -> e.getString("wp_code")).collect(Collectors.toList());
		int phaseType = params.getInt("phase_type");
		List<DataRow> qctpList = new ArrayList<>(16);
		List<DataRow> attrList = new ArrayList<>(16);

		for (DataRow tpwpInfo : newTpwpList) {
			String curWpCode = tpwpInfo.getString("wp_code");

			DataRow tpwpParam = DataRowImpl.create();
			tpwpParam.setString("org_code", orgCode);
			tpwpParam.setString("tp_code", tpCode);
			tpwpParam.setString("wp_code", curWpCode);

			// A wp_code seen before carries over its current bs_prod_tpwp_attr rows, and for phase
			// type 5 its qctp rows, keeping per-product values. A new wp_code gets templates from
			// bs_wp_tp_attr and bs_wp_qctp. For example, with old A, B and new A, C, A keeps its
			// rows, B's rows are dropped and C gets template rows.
			if (oldWpCodeList.contains(curWpCode)) {
				String sql = "select b.org_code,b.prod_fixtp_code,t.tp_seq ,f.wp_code,f.tp_attr_code,f.tp_attr_name,\n"
						+ " f.tp_attr_desc,f.tp_attr_type,f.tp_attr_std,f.unit,f.tp_attr_required,f.defaut_value,f.remark\n"
						+ " from bs_fixtp b\n"
						+ " join bs_tpwp t on b.org_code =t.org_code and b.tp_code =t.tp_code\n"
						+ " inner join bs_prod_tpwp_attr f on b.prod_fixtp_code =f.prod_fixtp_code and t.wp_code =f.wp_code and b.org_code =f.org_code\n"
						+ " where t.org_code =:org_code\n"
						+ " and t.tp_code =:tp_code\n"
						+ " and t.wp_code =:wp_code\n"
						+ " and t.is_ngdeal_wp ='n'\n"
						+ " and t.is_clct_wp ='y'\n"
						+ " and (t.wp_work_type=1 or t.wp_work_type is null) \n"
						+ " and t.is_tf_lb <> 'y'\n"
						+ " and t.is_bat_qc <> 'y'";
				DataTable attrTable = masterDaoHelper.select(sql, tpwpParam);
				attrList.addAll(attrTable.getRows());

				if (phaseType == 5) {
					sql = "select b.org_code,b.prod_fixtp_code,t.tp_seq ,f.wp_code,f.qctp_code,f.remark  from bs_fixtp b\n"
							+ " join bs_tpwp t on b.org_code =t.org_code and b.tp_code =t.tp_code\n"
							+ " inner join bs_prod_tpwp_qctp f on b.prod_fixtp_code =f.prod_fixtp_code and t.wp_code =f.wp_code and b.org_code =f.org_code\n"
							+ " where t.org_code =:org_code\n"
							+ " and t.tp_code =:tp_code\n"
							+ " and t.wp_code =:wp_code\n"
							+ " and t.is_ngdeal_wp ='n'\n"
							+ " and t.is_clct_wp ='y'\n"
							+ " and (t.wp_work_type=1 or t.wp_work_type is null)  \n"
							+ " and t.is_tf_lb <> 'y'\n"
							+ " and t.is_bat_qc <> 'y'";
					DataTable qctpTable = masterDaoHelper.select(sql, tpwpParam);
					qctpList.addAll(qctpTable.getRows());
				}
			} else {
				String sql = "select b.prod_fixtp_code,t.tp_seq ,w.*\n"
						+ " from bs_fixtp b\n"
						+ " join bs_tpwp t on b.org_code =t.org_code and b.tp_code =t.tp_code\n"
						+ " inner join bs_wp_tp_attr w on w.wp_code =t.wp_code and t.org_code =w.org_code\n"
						+ " where t.org_code =:org_code\n"
						+ " and t.tp_code =:tp_code\n"
						+ " and t.wp_code =:wp_code\n"
						+ " and t.is_ngdeal_wp ='n'\n"
						+ " and t.is_clct_wp ='y'\n"
						+ " and (t.wp_work_type=1 or t.wp_work_type is null) \n"
						+ " and t.is_tf_lb <> 'y'\n"
						+ " and t.is_bat_qc <> 'y'";
				DataTable attrTable = masterDaoHelper.select(sql, tpwpParam);
				attrList.addAll(attrTable.getRows());

				if (phaseType == 5) {
					sql = "select b.prod_fixtp_code,t.tp_seq ,w.org_code,w.wp_code,w.qctp_code,w.remark  \n"
							+ "from bs_fixtp b\n"
							+ "join bs_tpwp t on b.org_code =t.org_code and b.tp_code =t.tp_code\n"
							+ "inner join bs_wp_qctp w on w.wp_code =t.wp_code and t.org_code =w.org_code\n"
							+ "where t.org_code =:org_code\n"
							+ "and t.tp_code =:tp_code\n"
							+ "and t.wp_code =:wp_code\n"
							+ "and t.is_ngdeal_wp ='n'\n"
							+ "and t.is_clct_wp ='y'\n"
							+ "and (t.wp_work_type=1 or t.wp_work_type is null) \n"
							+ "and t.is_tf_lb <> 'y'\n"
							+ "and t.is_bat_qc <> 'y'";
					DataTable qctpTable = masterDaoHelper.select(sql, tpwpParam);
					qctpList.addAll(qctpTable.getRows());
				}
			}
		}

		DataRow result = DataRowImpl.create();
		result.setObject("attr_list", attrList);
		result.setObject("qctp_list", qctpList);
		return result;
	}

	/**
	 * 门型删除后，删除作业数据
	 * @param event
	 */
	private void deleteProdTpwpDatasByBsFixtp(UpdateRowEventObject event) {
		// Phase type 5 only. The attr and qctp rows are removed by org_code and by the deleted
		// row's prod_fixtp_code.
		if (!"delete".equals(event.getUpdateType())) {
			return;
		}

		DataRow parentRow = event.getParentRow();
		if (parentRow.getInt("phase_type") != 5) {
			return;
		}

		DataRow curRow = event.getCurrentRow();
		String orgCode = DataRowUtils.getStringOrOld(parentRow, "org_code");
		String tpCode = DataRowUtils.getStringOrOld(parentRow, "tp_code");
		String prodFixtpCode = DataRowUtils.getStringOrOld(curRow, "prod_fixtp_code");

		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("tp_code", tpCode);
		p.setString("prod_fixtp_code", prodFixtpCode);
		String delSql = "delete from bs_prod_tpwp_attr b \n"
				+ "where b.org_code =:org_code\n"
				+ "and b.prod_fixtp_code=:prod_fixtp_code \n";
		masterDaoHelper.update(delSql, p);

		delSql = "delete from bs_prod_tpwp_qctp b \n"
				+ "where  b.org_code =:org_code\n"
				+ "and b.prod_fixtp_code=:prod_fixtp_code \n";
		masterDaoHelper.update(delSql, p);

	}

	/**
	 * 主表删除后，删除作业数据
	 * @param event
	 */
	private void deleteProdTpwpDatasByMain(UpdateRowEventObject event) {
		// Runs on master delete for any phase type. Each exists subquery matches only while
		// bs_fixtp rows of this tp are still present, so the attr and qctp rows are found through
		// them.
		if (!"delete".equals(event.getUpdateType())) {
			return;
		}

		DataRow parentRow = event.getParentRow();
		String orgCode = DataRowUtils.getStringOrOld(parentRow, "org_code");
		String tpCode = DataRowUtils.getStringOrOld(parentRow, "tp_code");

		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("tp_code", tpCode);
		String delSql = "delete from bs_prod_tpwp_attr b \n"
				+ "where b.org_code =:org_code\n"
				+ "and exists (select 1 from  bs_fixtp f where f.prod_fixtp_code=b.prod_fixtp_code and f.org_code=b.org_code and f.tp_code=:tp_code)\n";
		masterDaoHelper.update(delSql, p);

		delSql = "delete from bs_prod_tpwp_qctp b \n"
				+ "where  b.org_code =:org_code\n"
				+ "and exists (select 1 from  bs_fixtp f where f.prod_fixtp_code=b.prod_fixtp_code and f.org_code=b.org_code and f.tp_code=:tp_code)\n";
		masterDaoHelper.update(delSql, p);

	}
}
