package com.renvevex.ims.bs.service;

import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Creates production orders (bs_mo) together with their store, material, attribute, schedule,
 * progress, tool and routing rows.
 */
public class BsMoService extends BaseService {

	@Autowired
	private BsService bsService;
	@Autowired
	private BsPhasePrmService bsPhasePrmService;
	@Autowired
	private ColumnMapHelper columnMapHelper;
	@Autowired
	private BsOrgPrmService bsOrgPrmService;
	@Autowired
	BsServiceIntercept bsServiceIntercept;


	/**
	 * Builds one order from param and writes it with all its child rows. param is filled in along
	 * the way and inserted as the bs_mo row. The returned row is empty.
	 */
	@MasterTransactional
	public DataRow saveMasMo(DataRow param) {
		DataRow result = new DataRowImpl();

		// Without a plan, the code comes from the BS_MO_CODE numbering rule. With a plan, it is
		// wplan_code, "-" and phase_code joined, so WP01 and SMT give WP01-SMT.
		if(param.notExistsOrIsEmpty("wplan_code")) {
			DataRow params = new DataRowImpl();
			params.setString("org_code",param.getString("org_code"));
			params.setString("dn_rule_code","BS_MO_CODE");
			param.setString("mo_code",bsService.createCode(params));
		}else {
			StringBuilder moCode = new StringBuilder();
			moCode.append(param.getString("wplan_code"));
			moCode.append("-");
			moCode.append(param.getString("phase_code"));
			param.setString("mo_code",moCode.toString());

		}
		// 单据编号规则校验
		DataRow inParams = DataRowImpl.create();
		inParams.setString("aorg_code",param.getString("org_code"));
		inParams.setString("aphase_code",param.getString("phase_code"));
		inParams.setString("amo_code",param.getString("mo_code"));
		if(param.existsAndNotEmpty("wplan_code")){
			inParams.setString("awplan_code",param.getString("wplan_code"));
		}else {
			inParams.setNull("awplan_code");
		}
		DataRow outParams = DataRowImpl.create();
		// A custom hook may replace mo_code through new_mo_code. It must run before moCode is read
		// below, because every child row uses that value.
		checkHelper.checkCustomInterfaceCall(() -> bsServiceIntercept.bsGetMoCodeApi(inParams, outParams));
		if (outParams.existsAndNotEmpty("new_mo_code")){
			param.setString("mo_code",outParams.getString("new_mo_code"));
		}
		DataTable dsMnMtrlForMtrlloc = new DataTable();
		DataTable dsOptsForMtrlloc = new DataTable();
		String moCode = param.getString("mo_code");
		String orgCode = param.getString("org_code");
		int moType = param.getInt("mo_type");
		String prodCode = param.getString("prod_code");
		DataRow phaseParam = new DataRowImpl();
		phaseParam.setString("model_code", "bs_phase");
		phaseParam.setLong("check_type", 9L);
		phaseParam.setString("org_code", param.getString("org_code"));
		phaseParam.setString("phase_code", param.getString("phase_code"));
		// The phase row must exist. Its cal_res_type is copied onto the order and drives use_job
		// and std_cy below.
		DataRow phaseRow = checkHelper.checkData(phaseParam);
		param.setInt("cal_res_type", phaseRow.getInt("cal_res_type"));

		DataRow prodParam = DataRowImpl.create();
		prodParam.setLong("check_type", 2162697L);
		prodParam.setString("model_code", "vi_bs_prod");
		prodParam.setString("org_code", orgCode);
		prodParam.setString("prod_code", prodCode);
		DataRow prodRow = checkHelper.checkData(prodParam);
		param.setString("draw_no",prodRow.getString("draw_no"));
		param.setInt("pspl_fst_type",prodRow.getInt("pspl_fst_type"));
		param.setNumeric("pspl_fst_pqty",prodRow.getNumeric("pspl_fst_pqty"));
		param.setNumeric("pspl_fst_rate",prodRow.getNumeric("pspl_fst_rate"));
		param.setNumeric("pspl_fst_times",prodRow.getNumeric("pspl_fst_times"));

		// 计划单编号
		if(param.existsAndNotEmpty("wplan_code")) {
			DataRow wplanParam = DataRowImpl.create();
			wplanParam.setLong("check_type", 151553L);
			wplanParam.setString("model_code", "bs_wplan");
			wplanParam.setString("org_code", orgCode);
			wplanParam.setString("wplan_code", param.getString("wplan_code"));
			// With a plan, pro_code is always taken from it; the lot number and SKU are taken only
			// when the plan has them.
			DataRow wplanRow = checkHelper.checkData(wplanParam);
			param.setString("pro_code",wplanRow.getString("pro_code"));
			if(wplanRow.existsAndNotEmpty("prod_lotno")) {
				param.setString("prod_lotno",wplanRow.getString("prod_lotno"));
			}
			if(wplanRow.existsAndNotEmpty("prod_sku_code")) {
				param.setString("prod_sku_code",wplanRow.getString("prod_sku_code"));
			}
		}

		// 生产工单层次
		param.setInt("mo_level",3);

		// 制程使用调序
		int masp0001Value = bsPhasePrmService.getInt(orgCode,param.getString("phase_code"),"masp0001",true);
		// use_job is "y" only when cal_res_type is not 1 and masp0001 is non-zero.
		if((1 != phaseRow.getInt("cal_res_type")) && (0 != masp0001Value)) {
			param.setString("use_job","y");
		}else {
			param.setString("use_job","n");
		}
		// 制程调序允许利旧
		boolean judgeUseJobLb = "y".equals(param.getString("use_job")) && 1 == bsPhasePrmService.getInt(orgCode,param.getString("phase_code"),"masp0007",true)
				&& (0 == param.getInt("mo_type") || 3 == param.getInt("mo_type"));
		if(judgeUseJobLb) {
			param.setString("use_job_lb","y");
		}else {
			param.setString("use_job_lb","n");
		}

		// 获取固定工艺版本编号
		DataRow tpMoParam = new DataRowImpl();
		tpMoParam.setString("model_code", "bs_tp_mo");
		tpMoParam.setLong("check_type", 16393L);
		tpMoParam.setString("org_code", param.getString("org_code"));
		tpMoParam.setString("phase_code", param.getString("phase_code"));
		tpMoParam.setString("prod_code", param.getString("prod_code"));
		tpMoParam.setString("pt_code", param.getString("pt_code"));
		tpMoParam.setString("tp_code", param.getString("tp_code"));
		tpMoParam.setString("is_mas", "y");
		tpMoParam.setString("is_valid", "y");
		tpMoParam.setInt("mo_type", param.getInt("mo_type"));
		tpMoParam.setInt("bom_side", 0);
		if(param.existsAndNotEmpty("bom_ver")) {
			tpMoParam.setString("bom_ver", param.getString("bom_ver"));
		}else {
			tpMoParam.setNull("bom_ver");
		}
		if(param.existsAndNotEmpty("pl_code")) {
			tpMoParam.setString("pl_code", param.getString("pl_code"));
		}else {
			tpMoParam.setNull("pl_code");
		}
		DataRow tpMoRow = checkHelper.checkData(tpMoParam);
		// Only existence is checked, so an empty prod_fixtp_ver is copied as well.
		if(tpMoRow.exists("prod_fixtp_ver")) {
			param.setString("prod_fixtp_ver",tpMoRow.getString("prod_fixtp_ver"));
		}

		//获取工艺档案 的资源信息
		String querySql = 	"select bm.team_code, \n" +
				"bm.wc_code, \n" +
				"x.tp_code, \n" +
				"x.org_code \n" +
				"from bs_fixtp x \n" +
				"left join bs_fixtp_mas bm on bm.prod_fixtp_code = x.prod_fixtp_code and bm.org_code = x.org_code\n" +
				"where x.tp_code = :tp_code \n" +
				"and x.org_code = :org_code";
		DataRow queryParam = DataRowImpl.create();
		queryParam.setString("org_code",param.getString("org_code"));
		queryParam.setString("tp_code",param.getString("tp_code"));
		DataRow queryResult = masterDaoHelper.selectOne(querySql,queryParam);
		// The process must be found in bs_fixtp for this org. The wc_code and team_code read here
		// serve only the error messages below.
		if(queryResult.isEmpty()){
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.2918",param.getString("mo_code"),param.getString("prod_code")));
		}

		String wcCode = queryResult.getString("wc_code");
		String teamCode = queryResult.getString("team_code");
		//工单资源
		if(2 == phaseRow.getInt("phase_resource")){
			if(tpMoRow.existsAndNotEmpty("wc_code")){
				param.setString("wc_code",tpMoRow.getString("wc_code"));
			}
			else if(tpMoRow.notExists("wc_code")){
				String wcName = columnMapHelper.getColumnValueName("phase_resource",2);
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.3067",wcName));
			}
			else if(tpMoRow.existsAndIsEmpty("wc_code")){
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.3068",param.getString("pt_code"),wcCode));
			}
		}
		if(3 == phaseRow.getInt("phase_resource")){
			if(tpMoRow.existsAndNotEmpty("team_code")){
				param.setString("team_code",tpMoRow.getString("team_code"));
			}
			else if(tpMoRow.notExists("team_code")){
				String teamName = columnMapHelper.getColumnValueName("phase_resource",3);
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.3067",teamName));
			}
			else if(tpMoRow.existsAndIsEmpty("team_code")){
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.3069",param.getString("pt_code"),teamCode));
			}
		}

		// 默认1 先进先出
		param.setInt("fl_rule",1);

		param.setString("is_mas","y");
		// 工单主物料明细
		if(param.existsAndNotEmpty("bs_mn_mtrl")){
			 dsMnMtrlForMtrlloc = (DataTable) param.getObject("bs_mn_mtrl",DataTable.class);
			if((1 == moType || 2 == moType)){
				DataRow params = DataRowImpl.create();
				params.setString("prod_code",prodCode);
				params.setObject("bs_mn_mtrl",dsMnMtrlForMtrlloc);
				params.setInt("mo_type",moType);
				bsService.judeMoTyeToBsMnMtrl(params);
			}

		}
		// 工单属性表
		if(param.existsAndNotEmpty("bs_mn_opts")){
			dsOptsForMtrlloc = (DataTable) param.getObject("bs_mn_opts",DataTable.class);
		}
		// 从制程单据规则维护库位档案取库位
		if(param.notExistsOrIsEmpty("bs_mn_store")){

			Params storeParam = new Params();
			storeParam.setString("org_code",orgCode);
			storeParam.setString("pt_code",param.getString("pt_code"));
			storeParam.setString("phase_code",param.getString("phase_code"));
			DataRow dsMnStoreResult = bsService.querBsPtStore(storeParam);
			DataTable dsMnStore = new DataTable();
			// A null result raises bs.msg.0578. An empty store list raises bs.msg.2943 naming the
			// plan when there is one, and bs.msg.0578 otherwise.
			if(dsMnStoreResult == null){
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0578"));
			}
			dsMnStore = (DataTable) dsMnStoreResult.getObject("bs_pt_store",DataTable.class);
			if(dsMnStore == null || dsMnStore.isEmpty()){
				if(param.existsAndNotEmpty("wplan_code")){
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.2943",param.getString("wplan_code")));
				}else {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0578"));
				}

			}
			// Store rows, whether from the rule or from the caller, are stamped with this org and
			// order code before the insert.
			dsMnStore.forEach(row -> {
				row.setString("org_code",orgCode);
				row.setString("mn_code",moCode);
			});
			masterDaoHelper.insertTable("bs_mn_store",dsMnStore);
		}else {
			DataTable dsMnStore = (DataTable) param.getObject("bs_mn_store",DataTable.class);
			dsMnStore.forEach(row -> {
				row.setString("org_code",orgCode);
				row.setString("mn_code",moCode);
			});
			masterDaoHelper.insertTable("bs_mn_store",dsMnStore);
		}
		if(param.existsAndNotEmpty("wplan_code")){
			Params regroupWplanParam = new Params();
			regroupWplanParam.setString("org_code",orgCode);
			regroupWplanParam.setString("mo_code",moCode);
			regroupWplanParam.setString("wplan_code",param.getString("wplan_code"));
			regroupWplanParam.setString("phase_code",param.getString("phase_code"));
			regroupWplanParam.setInt("mo_type",param.getInt("mo_type"));
			// Plan case: regroupWplan supplies tmp_mn and tmp_opts. An empty material list is an
			// error only for mo_type 0.
			DataRow dataRow = bsService.regroupWplan(regroupWplanParam);
			DataTable tmpMn = (DataTable) dataRow.getObject("tmp_mn",DataTable.class);
			DataTable dsOpts = (DataTable) dataRow.getObject("tmp_opts",DataTable.class);
			DataRow dealRegroupWplanTmpMnParam = DataRowImpl.create();
			dealRegroupWplanTmpMnParam.setObject("tmp_mn", tmpMn);
			dealRegroupWplanTmpMnParam.setObject("row",param);
			bsService.dealRegroupWplanTmpMn(dealRegroupWplanTmpMnParam);
			if(tmpMn.isEmpty() && (0 == param.getInt("mo_type"))){
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0599"));
			}
			if((1 == moType || 2 == moType)){
				DataRow judgeMoParams = DataRowImpl.create();
				judgeMoParams.setString("prod_code",prodCode);
				judgeMoParams.setObject("bs_mn_mtrl",tmpMn);
				judgeMoParams.setInt("mo_type",moType);
				bsService.judeMoTyeToBsMnMtrl(judgeMoParams);
			}
			DataRow judgeParam = new DataRowImpl();
			judgeParam.setObject("bs_mn_mtrl",tmpMn);
			judgeParam.setObject("bs_mn_opts",dsOpts);
			// Materials and attributes are checked together before either table is written.
			bsService.judgeMnMtrlWithMnOpts(judgeParam);

			masterDaoHelper.insertTable("bs_mn_mtrl",tmpMn);
			masterDaoHelper.insertTable("bs_mn_opts",dsOpts);
			// These rows are appended to the working sets so the material location step below sees
			// the plan's rows.
			dsMnMtrlForMtrlloc.addRows(tmpMn.getRows());
			dsOptsForMtrlloc.addRows(dsOpts.getRows());

		}
		// 无计划单且未传入物料明细时，生成物料明细与属性
		if (param.notExistsOrIsEmpty("wplan_code") && param.notExistsOrIsEmpty("bs_mn_mtrl")) {
			if(dsMnMtrlForMtrlloc.isEmpty()) {
				DataRow createDataRow = createData(param);
				DataTable bsMnMtrl = (DataTable) createDataRow.getObject("bs_mn_mtrl", DataTable.class);
				DataTable bsMnOpts = (DataTable) createDataRow.getObject("bs_mn_opts", DataTable.class);
				// Generated rows get this order's keys, a fresh global_id and not_merge "n".
				for (int i = 0; i < bsMnMtrl.size(); i++) {
					bsMnMtrl.get(i).setString("mn_code", moCode);
					bsMnMtrl.get(i).setString("org_code", orgCode);
					bsMnMtrl.get(i).setString("global_id", uuidHelper.next());
					bsMnMtrl.get(i).setString("not_merge", "n");
				}
				// Generating no materials is an error only for mo_type 0; other types continue
				// without material rows.
				if (bsMnMtrl.isEmpty() && (0 == param.getInt("mo_type"))) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0599"));
				}
				if (bsMnMtrl.isNotEmpty()) {
					if(param.notExists("bs_mn_mtrl") || param.existsAndIsEmpty("bs_mn_mtrl")) {
						if((1 == moType || 2 == moType)){
							DataRow params = DataRowImpl.create();
							params.setString("prod_code",prodCode);
							params.setObject("bs_mn_mtrl",bsMnMtrl);
							params.setInt("mo_type",moType);
							bsService.judeMoTyeToBsMnMtrl(params);
						}

						masterDaoHelper.insertTable("bs_mn_mtrl", bsMnMtrl);
						dsMnMtrlForMtrlloc.addRows(bsMnMtrl.getRows());
					}
				}
				// 计算节点属性
				if (bsMnOpts.isNotEmpty() && param.notExistsOrIsEmpty("bs_mn_opts")) {
					masterDaoHelper.insertTable("bs_mn_opts", bsMnOpts);
					dsOptsForMtrlloc.addRows(bsMnOpts.getRows());
				} else {
					Params params = new Params();
					params.setString("org_code", orgCode);
					params.setString("prod_code", prodCode);
					params.setString("phase_code", param.getString("phase_code"));
					params.setObject("ds_mn_mtrl", dsMnMtrlForMtrlloc);
					params.setString("tp_code", param.getString("tp_code"));
					params.setString("bom_ver", param.getString("bom_ver"));
					DataTable tmpOpts = bsService.bsGetMoSkuTn(params);

					DataRow judgeParam = new DataRowImpl();
					judgeParam.setObject("bs_mn_mtrl",bsMnMtrl);
					judgeParam.setObject("bs_mn_opts",tmpOpts);

					bsService.judgeMnMtrlWithMnOpts(judgeParam);

					masterDaoHelper.insertTable("bs_mn_opts", tmpOpts);
					dsOptsForMtrlloc.addRows(tmpOpts.getRows());
				}
			}
			else {

				if((1 == moType || 2 == moType)){
					DataRow params = DataRowImpl.create();
					params.setString("prod_code",prodCode);
					params.setObject("bs_mn_mtrl",dsMnMtrlForMtrlloc);
					params.setInt("mo_type",moType);
					bsService.judeMoTyeToBsMnMtrl(params);
				}

				if(dsOptsForMtrlloc.isEmpty()) {

					Params params = new Params();
					params.setString("org_code", orgCode);
					params.setString("prod_code", prodCode);
					params.setString("phase_code", param.getString("phase_code"));
					params.setObject("ds_mn_mtrl", dsMnMtrlForMtrlloc);
					params.setString("tp_code", param.getString("tp_code"));
					params.setString("bom_ver", param.getString("bom_ver"));
					DataTable tmpOpts = bsService.bsGetMoSkuTn(params);

					DataRow judgeParam = new DataRowImpl();
					judgeParam.setObject("bs_mn_mtrl",dsMnMtrlForMtrlloc);
					judgeParam.setObject("bs_mn_opts",tmpOpts);
					bsService.judgeMnMtrlWithMnOpts(judgeParam);

					masterDaoHelper.insertTable("bs_mn_opts",tmpOpts);
					dsOptsForMtrlloc.addRows(tmpOpts.getRows());
				}else {
					DataRow judgeParam = new DataRowImpl();
					judgeParam.setObject("bs_mn_mtrl",dsMnMtrlForMtrlloc);
					judgeParam.setObject("bs_mn_opts",dsOptsForMtrlloc);
					bsService.judgeMnMtrlWithMnOpts(judgeParam);
				}
			}
		}
		// 取流计规则 cust
		if(param.notExistsOrIsEmpty("cust_code")){
			// Without a customer, fl_rule stays 1, the default set above.
			param.setInt("fl_rule",1);
		}else {
			// A customer fifo_rule of 0 defers to org parameter bsp031; any other value is used as
			// is.
			DataRow custParams = DataRowImpl.create();
			custParams.setString("model_code","bs_cust");
			custParams.setLong("check_type",1L);
			custParams.setString("cust_code",param.getString("cust_code"));
			DataRow custRow = checkHelper.checkData(custParams);
			if(0 == custRow.getInt("fifo_rule")){
				param.setInt("fl_rule",bsOrgPrmService.getInt(param.getString("org_code"),"bsp031",true));
			}else {
				param.setInt("fl_rule",custRow.getInt("fifo_rule"));
			}
		}

		// 获取标签类型
		 Params lbcreTypeParam = new Params();
		lbcreTypeParam.setString("org_code",param.getString("org_code"));
		lbcreTypeParam.setString("prod_code",param.getString("prod_code"));
		lbcreTypeParam.setString("tp_code",param.getString("tp_code"));
		lbcreTypeParam.setString("phase_code",param.getString("phase_code"));
		lbcreTypeParam.setString("cust_code",param.getString("cust_code"));
		DataRow lbcreTypeValue = bsService.getLbcreTypeValue(lbcreTypeParam);
		Map<Integer,String> lbcreType = (Map<Integer, String>) lbcreTypeValue.getObject("lbcre_type",HashMap.class);
		Set<Integer> lbcreTypeKeySet = lbcreType.keySet();
		// A single label type key leaves nothing to choose: lbcre_type is 10 and the label fields
		// are cleared, even when that key is 0. With several keys, the presence of 0 selects
		// lbcre_type 0 and takes the label settings from the first ds_table row.
		if(lbcreTypeKeySet.size() == 1){
			param.setInt("lbcre_type",10);
			param.setNull("init_lbtype_code");
			param.setNumeric("lb_stdqty",BigDecimal.ZERO);
			param.setNull("lbrule_code");
			param.setNull("olbrule_code");
			param.setNull("label_temp_code");
		}else {
			DataTable dsTable = (DataTable) lbcreTypeValue.getObject("ds_table",DataTable.class);
			if(lbcreTypeKeySet.contains(0)){
				param.setInt("lbcre_type",0);
				param.setString("init_lbtype_code",dsTable.get(0).getString("lbtype_code"));
				param.setNumeric("lb_stdqty",dsTable.get(0).getNumeric("lb_stdqty"));
				param.setString("lbrule_code",dsTable.get(0).getString("lbrule_code"));
				param.setString("olbrule_code",dsTable.get(0).getString("olbrule_code"));
				param.setString("label_temp_code",dsTable.get(0).getString("label_temp_code"));

			}else {
				param.setInt("lbcre_type",10);
				param.setNull("init_lbtype_code");
				param.setNumeric("lb_stdqty",BigDecimal.ZERO);
				param.setNull("lbrule_code");
				param.setNull("olbrule_code");
				param.setNull("label_temp_code");
			}
		}


		// These are the status flags of a new order. They must be set before the inserts below,
		// which write the whole param row to both bs_mo and bs_mo_mas.
		param.setString("is_over","n");
		param.setString("is_prochk","y");
		param.setString("is_tf_lock","n");
		param.setString("is_mtrlover","n");
		param.setString("is_cancel","n");
		param.setInt("mtrl_mp_stat",0);

		masterDaoHelper.insertTable("bs_mo", param);
		masterDaoHelper.insertTable("bs_mo_mas", param);

		// 工单排程表
		DataRow schedParam = DataRowImpl.create();
		schedParam.setString("org_code",orgCode);
		schedParam.setString("mo_code",moCode);
		schedParam.setString("pl_code",param.getString("pl_code"));
		schedParam.setDate("pbdate",param.getDate("init_pbdate"));
		schedParam.setDate("pedate",param.getDate("init_pedate"));
		if(param.existsAndNotEmpty("person_num")) {
			schedParam.setNumeric("person_num",param.getNumeric("person_num"));
		}else {
			schedParam.setNumeric("person_num",BigDecimal.ZERO);
		}
		schedParam.setString("is_slock","n");
		// cal_res_type 1 uses the caller's std_cy; any other value reads it through
		// getMoCyForDiscrete. The progress row below follows the same rule.
		if(1 == (param.getInt("cal_res_type"))) {
			schedParam.setNumeric("std_cy",param.getNumeric("std_cy"));
		}else {
			DataRow moCyParam = DataRowImpl.create();
			moCyParam.setString("org_code",orgCode);
			moCyParam.setString("prod_code",param.getString("prod_code"));
			moCyParam.setString("tp_code",param.getString("tp_code"));
			moCyParam.setString("phase_code",param.getString("phase_code"));
			DataRow stdCyRow = bsService.getMoCyForDiscrete(moCyParam);
			schedParam.setNumeric("std_cy",stdCyRow.getNumeric("std_cy"));
		}
		masterDaoHelper.insertTable("bs_mo_sched",schedParam);

		if("y".equals(param.getString("is_complex_mo"))){
			isComplexMo(param);
		}

		// 工单进度表
		DataRow moProdParam = DataRowImpl.create();
		moProdParam.setString("org_code",orgCode);
		moProdParam.setString("mo_code",moCode);
		moProdParam.setString("pl_code",param.getString("pl_code"));
		if(1 == phaseRow.getInt("cal_res_type"))
			moProdParam.setNumeric("std_cy",param.getNumeric("std_cy"));
		else {
			DataRow stdCyParam = DataRowImpl.create();
			stdCyParam.setString("org_code",orgCode);
			stdCyParam.setString("prod_code",param.getString("prod_code"));
			stdCyParam.setString("tp_code",param.getString("tp_code"));
			stdCyParam.setString("phase_code",param.getString("phase_code"));
			DataRow stdCyRow = bsService.getMoCyForDiscrete(stdCyParam);
			moProdParam.setNumeric("std_cy",stdCyRow.getNumeric("std_cy"));
		}
		DataRow seqParam = DataRowImpl.create();
		seqParam.setString("org_code",orgCode);
		seqParam.setString("mo_code",moCode);
		// This seq is passed to bsCrtMoPrewk below, after the progress row is inserted.
		moProdParam.setLong("seq",getMaxSql("bs_mo_prog",new String[]{"org_code","mo_code"},seqParam));
		moProdParam.setNumeric("t_qty",BigDecimal.ZERO);
		moProdParam.setNumeric("top_t_qty",BigDecimal.ZERO);
		moProdParam.setNumeric("bot_t_qty",BigDecimal.ZERO);
		moProdParam.setNumeric("one_t_qty",BigDecimal.ZERO);
		moProdParam.setNumeric("two_t_qty",BigDecimal.ZERO);
		moProdParam.setNumeric("scrap_qty",BigDecimal.ZERO);
		moProdParam.setNumeric("ld_dpart",BigDecimal.ZERO);
		moProdParam.setNumeric("od_t_qty",BigDecimal.ZERO);
		moProdParam.setNumeric("od_top_t_qty",BigDecimal.ZERO);
		moProdParam.setNumeric("od_bot_t_qty",BigDecimal.ZERO);
		moProdParam.setNumeric("od_one_t_qty",BigDecimal.ZERO);
		moProdParam.setNumeric("od_two_t_qty",BigDecimal.ZERO);
		masterDaoHelper.insertTable("bs_mo_prog",moProdParam);

		DataRow bsCrtMoPrewkParam = DataRowImpl.create();
		bsCrtMoPrewkParam.setString("aorg_code",moProdParam.getString("org_code"));
		bsCrtMoPrewkParam.setString("amo_code",moProdParam.getString("mo_code"));
		bsCrtMoPrewkParam.setLong("aseq",moProdParam.getLong("seq"));
		bsService.bsCrtMoPrewk(bsCrtMoPrewkParam);

		// 生产需使用工装夹具 mtool
		DataTable dsMtool = new DataTable();
		DataRow mtoolParam = DataRowImpl.create();
		mtoolParam.setString("org_code",orgCode);
		mtoolParam.setString("mo_code",moCode);
		mtoolParam.setString("prod_code",param.getString("prod_code"));
		mtoolParam.setString("bom_ver",param.getString("bom_ver"));
		mtoolParam.setString("tp_code",param.getString("tp_code"));
		mtoolParam.setString("tn_flg","y");
		mtoolParam.setString("is_mas","y");
		mtoolParam.setInt("bom_side",0);
		DataRow dsMtoolObject = bsService.getMoMtoolTn(mtoolParam);

		if(dsMtoolObject.existsAndNotEmpty("ds_mtool")) {
			dsMtool = (DataTable) dsMtoolObject.getObject("ds_mtool",DataTable.class);
			for (int i = 0; i < dsMtool.size(); i++) {
				DataRow dsMtoolRow = dsMtool.get(i);
				dsMtoolRow.setString("org_code",orgCode);
				dsMtoolRow.setString("mo_code",moCode);
				// Tool rows are stamped with org, order, current user and server time.
				dsMtoolRow.setString("created_by",requestHelper.getUser().getUserCode());
				dsMtoolRow.setDate("created_date",masterDaoHelper.getServerDateTime());
				dsMtoolRow.setDate("created_date",masterDaoHelper.getServerDateTime());
			}
			masterDaoHelper.insertTable("bs_mo_mn_mtool",dsMtool);

		}

		// 生产需使用治夹具 post
		DataTable dsPst = new DataTable();
		DataRow postParam = DataRowImpl.create();
		postParam.setString("org_code",orgCode);
		postParam.setString("mo_code",moCode);
		postParam.setString("prod_code",param.getString("prod_code"));
		postParam.setString("bom_ver",param.getString("bom_ver"));
		postParam.setInt("bom_side",0);
		postParam.setString("tp_code",param.getString("tp_code"));
		postParam.setString("tn_flg","y");
		DataRow dsPstObject = bsService.getMoPostTn(postParam);
		if (dsPstObject.existsAndNotEmpty("ds_pst")){
			dsPst = (DataTable) dsPstObject.getObject("ds_pst",DataTable.class);
			for (int i = 0; i < dsPst.size(); i++) {
				DataRow dsPstRow = dsPst.get(i);
				dsPstRow.setString("org_code",orgCode);
				dsPstRow.setString("mo_code",moCode);
			}
			masterDaoHelper.insertTable("bs_mo_mn_post",dsPst);

		}
		// 工单工艺工序
		Params paramsReFreshMoTpForMes = new Params();
		paramsReFreshMoTpForMes.setString("org_code",orgCode);
		paramsReFreshMoTpForMes.setString("mo_code",moCode);
		paramsReFreshMoTpForMes.setString("phase_code",param.getString("phase_code"));
		paramsReFreshMoTpForMes.setString("prod_code",param.getString("prod_code"));
		paramsReFreshMoTpForMes.setString("cust_code",param.getString("cust_code"));
		paramsReFreshMoTpForMes.setString("is_mas","y");
		if(param.existsAndNotEmpty("wc_code")){
			paramsReFreshMoTpForMes.setString("wc_code",param.getString("wc_code"));
		}
		if(param.existsAndNotEmpty("team_code")){
			paramsReFreshMoTpForMes.setString("team_code",param.getString("team_code"));
		}
		if(param.existsAndNotEmpty("bom_ver")) {
			paramsReFreshMoTpForMes.setString("bom_ver",param.getString("bom_ver"));
		}
		if(param.existsAndNotEmpty("tp_code")) {
			paramsReFreshMoTpForMes.setString("tp_code",param.getString("tp_code"));
		}
		if(param.existsAndNotEmpty("pspl_fst_type")) {
			paramsReFreshMoTpForMes.setInt("pspl_fst_type",param.getInt("pspl_fst_type"));
		}
		// The result supplies ds_wu and ds_tp_wp, which drive the per-step rows below.
		DataRow reFreshResult = bsService.reFreshMoTpForMesMethod(paramsReFreshMoTpForMes);
		bsService.insertMoWithPsplFstType(param);

		DataTable dsWpWu = new DataTable();
		DataTable dsWu = (DataTable) reFreshResult.getObject("ds_wu",DataTable.class);
		DataTable dsTpWp = (DataTable) reFreshResult.getObject("ds_tp_wp",DataTable.class);
		// 工单物料库位
		DataTable dsMtrlLoc = new DataTable();
		// Material locations are built only when include_pos is 1. Otherwise dsMtrlLoc stays empty
		// and every step gets wp_ld_stat 10.
		if(1 == param.getInt("include_pos")) {

			Params mtrlLocParams = new Params();
			mtrlLocParams.setString("org_code",orgCode);
			mtrlLocParams.setString("mo_code",moCode);
			mtrlLocParams.setString("prod_code",param.getString("prod_code"));
			mtrlLocParams.setString("phase_code",param.getString("phase_code"));
			mtrlLocParams.setString("bom_ver",param.getString("bom_ver"));
			mtrlLocParams.setString("tp_code",param.getString("tp_code"));
			mtrlLocParams.setString("pl_code",param.getString("pl_code"));
			DataTable dsMnMtrl = new DataTable();
			// Only material rows with tn_qty_s greater than zero go to the location lookup.
			List<DataRowImpl> mnMtrlList = dsMnMtrlForMtrlloc.stream().filter(item -> NumberUtils.greater(item.getNumeric("tn_qty_s"),BigDecimal.ZERO)).collect(Collectors.toList());
			dsMnMtrl.addRows(mnMtrlList);
			mtrlLocParams.setObject("bs_mn_mtrl",dsMnMtrl);
			mtrlLocParams.setObject("bs_mn_opts",dsOptsForMtrlloc);
			dsMtrlLoc = (DataTable) bsService.getMoMtrlLocForMesMethod(mtrlLocParams).getObject("ds_mtrl_loc",DataTable.class);

			// This reads bs_mn_mtrl rows inserted earlier in this transaction, so it must stay
			// after those inserts.
			String mnMtrlSql = "select mtrl_code, is_main, main_code from bs_mn_mtrl where org_code = :org_code and mn_code = :mn_code";
			DataRow mnMtrlParam = DataRowImpl.create();
			mnMtrlParam.setString("org_code",orgCode);
			mnMtrlParam.setString("mn_code",moCode);
			DataTable dsMnMtrlForJudge = masterDaoHelper.select(mnMtrlSql,mnMtrlParam);
			// Location rows are grouped by main_code. If any saved material row with that
			// main_code has is_main "n", auto_mp becomes "n" on every location row in the group.
			Map<String, List<DataRowImpl>> mainCodeMap = dsMtrlLoc.stream().collect(Collectors.groupingBy(item -> item.getString("main_code")));
			Set<String> mainCodeKeys = mainCodeMap.keySet();
			for (String mainCode:mainCodeKeys){
				boolean judge = dsMnMtrlForJudge.stream().anyMatch(row -> mainCode.equals(row.getString("main_code")) && "n".equals(row.getString("is_main")));
				if(judge){
					dsMtrlLoc.stream().filter(item -> mainCode.equals(item.getString("main_code"))).forEach(row -> {
						row.setString("auto_mp","n");
					});
				}
			}

			dsMtrlLoc.forEach(row -> {
				// A location row is marked nctl_ld "y" when the first process step with the same
				// wp_code has wp_work_type 2.
				List<DataRowImpl> dsTpWpList = (List<DataRowImpl>) dsTpWp.stream().filter(item -> row.getString("wp_code").equals(item.getString("wp_code"))).collect(Collectors.toList());
				if(!dsTpWpList.isEmpty() && 2 == dsTpWpList.get(0).getInt("wp_work_type")){
					row.setString("nctl_ld","y");
				}
			});

			masterDaoHelper.insertTable("bs_mo_mtrlloc",dsMtrlLoc);
			masterDaoHelper.insertTable("bs_mo_mtrlloc_mas",dsMtrlLoc);
		}

		// 按工序的工位展开工艺工序，无工位的记为"-"
		Map<String,List<DataRowImpl>> dsWuMap = dsWu.stream().collect(Collectors.groupingBy(item -> item.getString("wp_code")));
		Set<String> dsWuKey = dsWuMap.keySet();

		// Each process step with work units produces one cloned row per work unit, carrying that
		// unit's cn. A step with no work units produces a single row with wu_code "-" and cn 0.
		for (int i = 0; i < dsTpWp.size(); i++) {
			DataRowImpl dsTpWpRow = (DataRowImpl) dsTpWp.get(i);
			if(dsWuKey.contains(dsTpWpRow.getString("wp_code"))){
				List<DataRowImpl> dsWuList = dsWuMap.get(dsTpWpRow.getString("wp_code"));
				for (int j = 0; j < dsWuList.size(); j++) {

					DataRowImpl dsWpWuRow = (DataRowImpl) dsTpWpRow.clone();
					String wuCode = dsWuList.get(j).getString("wu_code");
					int cn = dsWuList.get(j).getInt("cn");
					// An empty wu_code is stored as "-", the same marker used for steps without
					// work units, so the check below treats both cases alike.
					dsWpWuRow.setString("wu_code",wuCode.isEmpty()?"-":wuCode);
					dsWpWuRow.setInt("cn",cn);
					dsWpWu.add(dsWpWuRow);
				}
			}else {
				DataRowImpl dsWpWuRow = (DataRowImpl) dsTpWpRow.clone();
				String wuCode = "-";
				int cn = 0;
				dsWpWuRow.setString("wu_code",wuCode);
				dsWpWuRow.setInt("cn",cn);
				dsWpWu.add(dsWpWuRow);
			}
		}




		DataTable bsMoSchedWpTmpl = new DataTable();
		long seq = 1L;
		// 工单制程工序进度
		for (int i = 0; i < dsWpWu.size(); i++) {
			DataRow dsWpWuRow = dsWpWu.get(i);
			DataRow bsMoProdWpParam = DataRowImpl.create();
			bsMoProdWpParam.setString("org_code",orgCode);
			bsMoProdWpParam.setString("mo_code",moCode);
			// Each row is inserted at the end of its iteration, so the next getMaxSql call already
			// sees the rows written earlier in this loop.
			bsMoProdWpParam.setLong("seq",getMaxSql("bs_mo_prog_wp",new String[]{"org_code","mo_code"},bsMoProdWpParam));
			// 采集工序（非委外、非不良处理）在离散制程下必须有工位
			boolean judgeWpWu = "y".equals(dsWpWuRow.getString("is_clct_wp")) &&
						(2 != dsWpWuRow.getInt("wp_work_type")) && "n".equals(dsWpWuRow.getString("is_ngdeal_wp")) && 2 == DataRowUtils.getIntOrOld(param, "cal_res_type") &&
                        (dsWpWuRow.notExistsOrIsEmpty("wu_code") || "-".equals(dsWpWuRow.getString("wu_code")));
			if(judgeWpWu) {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.2907",dsWpWuRow.getString("wp_code")));
			}
			bsMoProdWpParam.setString("mo_tpwp_id",dsWpWuRow.getString("mo_tpwp_id"));
			bsMoProdWpParam.setString("wu_code",dsWpWuRow.getString("wu_code"));
			if(dsMtrlLoc.isEmpty()){
				bsMoProdWpParam.setInt("wp_ld_stat",10);
			}else {
				DataTable dsSubMtrlLoc = new DataTable();
				List<DataRowImpl> subMtrlLocList = (List<DataRowImpl>) dsMtrlLoc.stream().filter(item -> dsWpWuRow.getString("wp_code").equals(item.getString("wp_code"))).collect(Collectors.toList());
				dsSubMtrlLoc.addRows(subMtrlLocList);
				List<DataRowImpl> hasNctlLd = (List<DataRowImpl>) dsSubMtrlLoc.stream().filter(item -> "n".equals(item.getString("nctl_ld"))).collect(Collectors.toList());
				// wp_ld_stat is 0 only when this step has a location row whose nctl_ld is "n".
				// Rows marked "y" for work type 2 steps do not count, and a step with no location
				// rows gets 10.
				if(dsSubMtrlLoc.isNotEmpty() && hasNctlLd.size() > 0){
					bsMoProdWpParam.setInt("wp_ld_stat",0);
				}else {
					bsMoProdWpParam.setInt("wp_ld_stat",10);
				}
			}
			// Tools follow the same rule as loading: 0 when a tool row matches this step's
			// wp_code, and 10 when none does or when there are no tools at all.
			if(dsMtool.isEmpty()){
				bsMoProdWpParam.setInt("wp_mtld_stat",10);
			}else {
				DataTable dsSubMtool = new DataTable();
				List<DataRowImpl> subMtoolList = (List<DataRowImpl>) dsMtool.stream().filter(it -> dsWpWuRow.getString("wp_code").equals(it.getString("wp_code"))).collect(Collectors.toList());
				dsSubMtool.addRows(subMtoolList);
				if(dsSubMtool.isNotEmpty()){
					bsMoProdWpParam.setInt("wp_mtld_stat",0);
				}else {
					bsMoProdWpParam.setInt("wp_mtld_stat",10);
				}
			}
			// Fixtures follow the same rule, matched on wp_code.
			if(dsPst.isEmpty()){
				bsMoProdWpParam.setInt("wp_pstld_stat",10);
			}else {
				DataTable dsSubPst = new DataTable();
				List<DataRowImpl> subPstList = (List<DataRowImpl>) dsPst.stream().filter(it -> dsWpWuRow.getString("wp_code").equals(it.getString("wp_code"))).collect(Collectors.toList());
				dsSubPst.addRows(subPstList);
				if(dsSubPst.isNotEmpty()){
					bsMoProdWpParam.setInt("wp_pstld_stat",0);
				}else {
					bsMoProdWpParam.setInt("wp_pstld_stat",10);
				}
			}

			// std_cy of a step: work type 1 with cal_res_type 1 takes the order's std_cy. Work
			// type 1 otherwise reads bsGetStdCyDataSet per step and work unit; non-ng-deal steps
			// need a row there (else bs.msg.2399) and ng-deal steps get 0. Every other work type
			// gets 0.
			if(1 == dsWpWuRow.getInt("wp_work_type")){
				if(1 == param.getInt("cal_res_type")){
					bsMoProdWpParam.setNumeric("std_cy",param.getNumeric("std_cy"));
				}else {
					DataRow rowParam = DataRowImpl.create();
					rowParam.setString("aorg_code",param.getString("org_code"));
					if(param.existsAndNotEmpty("pl_code")){
						rowParam.setString("apl_code",param.getString("pl_code"));
					}
					if(param.existsAndNotEmpty("person_num")){
						rowParam.setNumeric("acy_num",param.getNumeric("person_num"));
					}
					rowParam.setString("aprod_code",param.getString("prod_code"));
					rowParam.setString("aphase_code",param.getString("phase_code"));
					rowParam.setInt("abom_side",0);
					rowParam.setString("awp_code",dsWpWuRow.getString("wp_code"));
					rowParam.setString("awu_code",dsWpWuRow.getString("wu_code"));
					DataTable stdCyDataTable = bsService.bsGetStdCyDataSet(rowParam);
					if("n".equals(dsWpWuRow.getString("is_ngdeal_wp"))){
						if(stdCyDataTable.isEmpty()){
							throw new BusinessException(messageHelper.getAsFormat("bs.msg.2399",prodCode,dsWpWuRow.getString("wu_code")));
						}
						bsMoProdWpParam.setNumeric("std_cy",stdCyDataTable.get(0).getNumeric("std_cy"));
					}else {
						bsMoProdWpParam.setNumeric("std_cy",BigDecimal.ZERO);
					}

				}
			}else {
				bsMoProdWpParam.setNumeric("std_cy",BigDecimal.ZERO);
			}


			bsMoProdWpParam.setInt("wp_stat",1);
			bsMoProdWpParam.setString("is_cancel","n");

			bsMoProdWpParam.setNumeric("wp_tqty",BigDecimal.ZERO);
			bsMoProdWpParam.setNumeric("wp_psqty",BigDecimal.ZERO);
			bsMoProdWpParam.setNumeric("wp_fpsqty",BigDecimal.ZERO);
			bsMoProdWpParam.setNumeric("wp_ngqty",BigDecimal.ZERO);
			bsMoProdWpParam.setNumeric("wp_ngqty_seq",BigDecimal.ZERO);
			bsMoProdWpParam.setNumeric("wp_scqty",BigDecimal.ZERO);
			bsMoProdWpParam.setNumeric("wp_rwqty",BigDecimal.ZERO);
			bsMoProdWpParam.setNumeric("wp_mjqty",BigDecimal.ZERO);
			bsMoProdWpParam.setNumeric("wp_flqty",BigDecimal.ZERO);
			bsMoProdWpParam.setNumeric("wp_clqty",BigDecimal.ZERO);

			masterDaoHelper.insertTable("bs_mo_prog_wp",bsMoProdWpParam);


			BigDecimal stdCy = bsMoProdWpParam.getNumeric("std_cy");
			// 工单排程工序单身
			if("n".equals(dsWpWuRow.getString("is_ngdeal_wp"))) {
				DataRow bsMoSchedWpParam = DataRowImpl.create();
				bsMoSchedWpParam.setString("org_code",orgCode);
				bsMoSchedWpParam.setString("mo_code",moCode);
				// seq is a local counter starting at 1. It counts only the non-ng-deal rows
				// written to the schedule and is independent of the bs_mo_prog_wp seq.
				bsMoSchedWpParam.setLong("seq",seq++);
				bsMoSchedWpParam.setString("mo_tpwp_id",dsWpWuRow.getString("mo_tpwp_id"));
				bsMoSchedWpParam.setString("wu_code",dsWpWuRow.getString("wu_code"));
				// A step spread over more than one work unit gets the -1 marker instead of the
				// full p_qty. Such rows are not inserted here; they get their share after the
				// loop.
				if(dsWpWuRow.getInt("cn") > 1) {
					bsMoSchedWpParam.setNumeric("p_qty",new BigDecimal(-1));
				}else {
					bsMoSchedWpParam.setNumeric("p_qty",param.getNumeric("p_qty"));
				}
				bsMoSchedWpParam.setDate("wp_pbdate",param.getDate("init_pbdate"));
				bsMoSchedWpParam.setDate("wp_pedate",param.getDate("init_pedate"));
				bsMoSchedWpParam.setNumeric("std_cy",stdCy);
				if(param.existsAndNotEmpty("person_num")) {
					bsMoSchedWpParam.setNumeric("person_num",param.getNumeric("person_num"));
				}
				bsMoSchedWpParam.setString("is_cancel","n");
				if(1 == dsWpWuRow.getInt("wp_work_type")) {
					bsMoSchedWpParam.setInt("wp_work_type",1);
				}else {
					bsMoSchedWpParam.setInt("wp_work_type",2);
				}

				bsMoSchedWpTmpl.add((DataRowImpl) bsMoSchedWpParam);
				// Only rows with a real quantity are inserted now. Marked rows wait in
				// bsMoSchedWpTmpl for the split below.
				if(NumberUtils.notEqual(new BigDecimal(-1),bsMoSchedWpParam.getNumeric("p_qty"))) {
					masterDaoHelper.insertTable("bs_mo_sched_wp",bsMoSchedWpParam);
				}

			}

		}

		// Rows marked with p_qty -1 are collected here so the order quantity can be split across
		// the work units of one process step. The insert inside the loop skipped them, and they
		// are written once below with their shares.
		List<DataRowImpl> pQty = (List<DataRowImpl>) bsMoSchedWpTmpl.stream().filter(item -> NumberUtils.equal(new BigDecimal(-1),item.getNumeric("p_qty"))).collect(Collectors.toList());

		DataTable bsMoSchedWpFinal = new DataTable();
		Map<String,List<DataRowImpl>> moTpWpId = pQty.stream().collect(Collectors.groupingBy(item -> item.getString("mo_tpwp_id")));
		Set<String> moTpWpIdKey = moTpWpId.keySet();

		for(String key:moTpWpIdKey){
			List<DataRowImpl> moTpWpIdList = moTpWpId.get(key);
			// Sorting by wu_code fixes which row comes last, and so which row takes the rounding
			// remainder.
			moTpWpIdList = moTpWpIdList.stream().sorted(Comparator.comparing(v -> v.getString("wu_code"))).collect(Collectors.toList());
			BigDecimal sumStdCy = (BigDecimal) moTpWpIdList.stream().map(item -> item.getNumeric("std_cy")).reduce(BigDecimal.ZERO,BigDecimal::add);
			// outSize counts only work type 2 rows, but otherSumPqty adds the shares of both work
			// types. In a mixed group, the last row's remainder therefore covers both.
			int outSize = (int) moTpWpIdList.stream().filter(item -> item.exists("wp_work_type") && 2 == item.getInt("wp_work_type")).count();
			BigDecimal otherSumPqty = BigDecimal.ZERO;
			// Each group is split so that its shares add up to the order's p_qty. Every row except
			// the last gets a share rounded down, and the last row gets p_qty minus the sum of the
			// earlier shares. Because the earlier shares are rounded down, they cannot exceed
			// p_qty, so the remainder is not negative for a positive p_qty.
			for(int i=0;i<moTpWpIdList.size();i++){

				if(1 == moTpWpIdList.get(i).getInt("wp_work_type")){
					if(i == moTpWpIdList.size()-1) {
						moTpWpIdList.get(i).setNumeric("p_qty",NumberUtils.subtract(param.getNumeric("p_qty"),otherSumPqty));
					}else {
						BigDecimal moTpWpIdPqty = BigDecimal.ZERO;
						// When the std_cy sum is zero, no share is computed. The earlier rows keep
						// their p_qty and the last row takes the whole p_qty.
						if(NumberUtils.notEqual(BigDecimal.ZERO,sumStdCy)) {
							// An integral p_qty keeps shares at the INT column scale; any other
							// p_qty uses the QTY column scale. Both round down.
							if(isIntValue(param.getNumeric("p_qty"))){
								// Work type 1 shares are proportional to std_cy. For example,
								// p_qty 100 with std_cy 2, 3 and 5 (sum 10) gives 20 and 30, and
								// the last row gets 100 - 50 = 50.
								moTpWpIdPqty = NumberUtils.divide(NumberUtils.multiply(moTpWpIdList.get(i).getNumeric("std_cy"),param.getNumeric("p_qty")),sumStdCy)
									.setScale(ColumnDescDef.INT.getPrecision(),RoundingMode.DOWN);
							}else {
								moTpWpIdPqty = NumberUtils.divide(NumberUtils.multiply(moTpWpIdList.get(i).getNumeric("std_cy"),param.getNumeric("p_qty")),sumStdCy)
									.setScale(ColumnDescDef.QTY.getPrecision(),RoundingMode.DOWN);
							}
							moTpWpIdList.get(i).setNumeric("p_qty",moTpWpIdPqty);
						}
						otherSumPqty = NumberUtils.add(otherSumPqty,moTpWpIdPqty);
					}

				}else {
					if(i == moTpWpIdList.size()-1){
						moTpWpIdList.get(i).setNumeric("p_qty",NumberUtils.subtract(param.getNumeric("p_qty"),otherSumPqty));
					}else if(0 != outSize){
						// Other work types split p_qty evenly by the number of work type 2 rows in
						// the group. For example, p_qty 10 with three such rows gives 3 and 3, and
						// the last row gets 10 - 6 = 4.
						if(isIntValue(param.getNumeric("p_qty"))){
							moTpWpIdList.get(i).setNumeric("p_qty",NumberUtils.divide(param.getNumeric("p_qty"),outSize)
								.setScale(ColumnDescDef.INT.getPrecision(),RoundingMode.DOWN));
							otherSumPqty = NumberUtils.add(otherSumPqty,moTpWpIdList.get(i).getNumeric("p_qty"));
						}else {
							moTpWpIdList.get(i).setNumeric("p_qty",NumberUtils.divide(param.getNumeric("p_qty"),outSize)
								.setScale(ColumnDescDef.QTY.getPrecision(),RoundingMode.DOWN));
							otherSumPqty = NumberUtils.add(otherSumPqty,moTpWpIdList.get(i).getNumeric("p_qty"));
						}

					}

				}
			}

			bsMoSchedWpFinal.addRows(moTpWpIdList);
		}

		masterDaoHelper.insertTable("bs_mo_sched_wp",bsMoSchedWpFinal);

		// 工单生产资源
		if(paramsReFreshMoTpForMes.exists("is_mas")) {
			// countnum = 1 keeps only steps whose work units map to exactly one distinct wc_code;
			// steps spanning several work centres drop out. The query reads bs_mo_prog_wp, so it
			// must run after the loop above has inserted those rows.
			String wcSql = "select x.mo_tpwp_id,x.wc_code from (select n.mo_tpwp_id,n.wc_code,count(n.mo_tpwp_id) over (partition by n.mo_tpwp_id) countnum from \n" +
					"(select distinct t.mo_tpwp_id ,bw.wc_code  from bs_mo_prog_wp bm \n" +
					"join bs_mo_tpwp t on t.mo_tpwp_id =bm.mo_tpwp_id \n" +
					"join bs_wu_mas bw on bm.wu_code=bw.wu_code and bm.org_code =bw.org_code \n" +
					"where bm.org_code =:org_code and bm.mo_code =:mo_code \n" +
					"and bw.wc_code is not null) n )x \n" +
					"where x.countnum=1 \n";
			DataRow wcParam = DataRowImpl.create();
			wcParam.setString("org_code",orgCode);
			wcParam.setString("mo_code",moCode);
			DataTable dsWc = masterDaoHelper.select(wcSql,wcParam);
			dsTpWp.forEach(row -> {
				// When the query returns rows, steps missing from it get wc_code null. When it
				// returns nothing, each step keeps the wc_code it came with.
				if(dsWc.isNotEmpty()) {
					List<DataRowImpl> someWcList = (List<DataRowImpl>) dsWc.stream().filter(item -> row.getString("mo_tpwp_id").equals(item.getString("mo_tpwp_id"))).collect(Collectors.toList());
					if(someWcList.isEmpty()){
						row.setNull("wc_code");
					}else {
						row.setString("wc_code",someWcList.get(0).getString("wc_code"));
					}
				}
				if(paramsReFreshMoTpForMes.existsAndNotEmpty("team_code")){
					row.setString("team_code",paramsReFreshMoTpForMes.getString("team_code"));
				}
			});
			masterDaoHelper.insertTable("bs_mo_tpwp_mas",dsTpWp);
			bsService.saveForMoTpMas(paramsReFreshMoTpForMes);
		}


		DataRow checkWuParam = DataRowImpl.create();
		checkWuParam.setString("org_code",orgCode);
		checkWuParam.setString("mo_code",moCode);
		checkWuParam.setString("phase_code",param.getString("phase_code"));
		bsService.checkWuCodeForWcCode(checkWuParam);
		// Once all order rows exist, the plan moves to wplan_stat 1; old_wplan_stat 0 is sent
		// along with the plan key.
		if(param.existsAndNotEmpty("wplan_code")){
			DataRow wplanParam = DataRowImpl.create();
			wplanParam.setInt("wplan_stat",1);
			wplanParam.setObject("old_wplan_stat",0);
			wplanParam.setObject("old_org_code",param.getObject("org_code"));
			wplanParam.setObject("old_wplan_code",param.getObject("wplan_code"));
			masterDaoHelper.updateTable("bs_wplan",wplanParam);
		}

		// This final check reloads materials and attributes from the tables, so it covers caller,
		// plan and generated rows together. importVerification13 runs only when materials exist.
		DataRow judgeParam = DataRowImpl.create();
		judgeParam.setString("org_code",orgCode);
		judgeParam.setString("mn_code",moCode);
		String mnOptsSql = (getMnOptsSql()+"where bs_mn_opts.org_code = :org_code  \n"
				+ "and bs_mn_opts.mn_code = :mn_code");

		String mnMtrlSql = "select bs_mn_mtrl.*,  \n" +
				"bs_mtrl.mtrl_name, \n" +
				"bs_mtrl.mtrl_desc, \n" +
				"bs_mtrl.mtrl_spcl, \n" +
				"bs_mtrl.mtrl_lev, \n" +
				"bs_mtrl.munit, \n" +
				"bs_mtrl.is_use_sku, \n" +
				"bs_mtrl.is_bomver_ctrl, \n" +
				"bs_mtrl.mg_type, \n" +
				"bs_mtrl.is_led \n" +
				"from bs_mn_mtrl  \n" +
				"left join bs_mtrl on  bs_mn_mtrl.org_code = bs_mtrl.org_code and bs_mn_mtrl.mtrl_code = bs_mtrl.mtrl_code \n" +
				"where bs_mn_mtrl.org_code = :org_code  \n" +
				"and bs_mn_mtrl.mn_code = :mn_code  ";

		DataTable dsMnOpts = masterDaoHelper.select(mnOptsSql,judgeParam);
		DataTable dsMnMtrl = masterDaoHelper.select(mnMtrlSql,judgeParam);
		DataRow judgeMnMtrlWithMnOpts = DataRowImpl.create();
		judgeMnMtrlWithMnOpts.setObject("bs_mn_mtrl",dsMnMtrl);
		judgeMnMtrlWithMnOpts.setObject("bs_mn_opts",dsMnOpts);
		bsService.judgeMnMtrlWithMnOpts(judgeMnMtrlWithMnOpts);
		if(dsMnMtrl.isNotEmpty()){
			bsService.importVerification13(dsMnMtrl,"n");
		}
		
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setString("org_code",param.getString("org_code"));
		bsLogDto.getBody().setString("evt_code","EVT_BS00016");
		bsLogDto.getBody().setString("doc_code",param.getString("mo_code"));
		bsLogDto.getBody().setInt("doc_src_type",3);
		DataRow dataLog = DataRowImpl.create();
		dataLog.addAll(param);
		// _update_type_ is dropped only from the log copy; param keeps it.
		dataLog.remove("_update_type_");
		bsLogDto.add("bs_mo").addAll(dataLog);
		if(param.existsAndNotEmpty("wplan_code")){
			DataRow otherWpalnRow = bsLogDto.add("bs_wplan");
			otherWpalnRow.setObject("wplan_stat",1);
			otherWpalnRow.setObject("old_wplan_stat",0);
		}

		bsService.insertBsDocLog(bsLogDto);
		return result;
	}

}
