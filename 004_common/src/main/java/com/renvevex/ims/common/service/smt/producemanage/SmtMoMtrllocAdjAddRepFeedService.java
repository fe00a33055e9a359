/*
 * Records a substitute-material adjustment for a work order and applies it to the order's location
 * and material-list tables. It first writes the adjustment header and copies every current
 * bs_mo_mtrlloc row of the order into a backup keyed by adj_code. Only then does it clone the main
 * material's location rows for the replacement, so the backup holds the state before the change.
 * It then adds the replacement to bs_mn_mtrl for the order and, for a complex order, for each
 * matching sub-order. Lookups, sequence numbers and the final commonSave go through
 * SmtMoMtrllocAdjCommonService, and all inserts go through masterDaoHelper.
 */
package com.renvevex.ims.common.service.smt.producemanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.common.service.smt.materialmanage.SmtMaterialCommonService;
import com.renvevex.ims.common.service.wms.allotmanage.WmsAllotCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 工单物料库位调整-添加替代料
 * 
 */
public class SmtMoMtrllocAdjAddRepFeedService extends BaseService {

	@Autowired
	private ColumnMapHelper columnMapHelper;

	@Autowired
	private BsService bsService;

	@Autowired
	private BsPhasePrmService bsPhasePrmService;

	@Autowired
	private SmtMoMtrllocAdjCommonService smtMoMtrllocAdjCommonService;

	@Autowired
	private SmtMaterialCommonService smtMaterialCommonService;

	@Autowired
	private SmtEquipCommonService smtEquipCommonService;
	
	@Autowired
	private WmsAllotCommonService wmsAllotCommonService;

	/**
	 * 添加替代料
	 *
	 * @param params  请求数据
	 * @param bsMoDb  工单数据
	 * @return Returns：返回数据
	 */
	
	public DataRow addRepFeed(DataRow params, DataRow bsMoDb) {
		// All six keys are required here; adj_cause and audit_user are optional and are read only
		// if present and non-empty.
		checkHelper.checkDataRow(params, new String[] { "org_code", "mo_code", "adj_type", "adj_code", "main_code", "repl_mtrl_code" }, 3L);
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");
		String adjCode = params.getString("adj_code");

		// mes_mo_mtrlloc_adj
		DataRow insertAdjRow = DataRowImpl.create();
		insertAdjRow.setObject("org_code", orgCode);
		insertAdjRow.setObject("adj_code", adjCode);
		insertAdjRow.setObject("mo_code", moCode);
		insertAdjRow.setObject("adj_type", params.getObject("adj_type"));
		insertAdjRow.setObject("prod_code", bsMoDb.getObject("prod_code"));
		insertAdjRow.setObject("pl_code", bsMoDb.getObject("pl_code"));
		insertAdjRow.setObject("mtrl_code", params.getObject("main_code"));
		insertAdjRow.setObject("repl_mtrl_code", params.getObject("repl_mtrl_code"));
		if (params.existsAndNotEmpty("adj_cause")) {
			insertAdjRow.setObject("adj_cause", params.getObject("adj_cause"));
		}

		// 判断走的前台界面还是后台api
		String auditUser = this.requestHelper.getUser().getUserCode();
		// A supplied audit_user is stored as given and the "confirm" URL permission check is not
		// run. Without it, the logged-in user becomes the auditor and must pass that check for
		// orgCode.
		if (params.existsAndNotEmpty("audit_user")) {
			auditUser = params.getString("audit_user");
		} else {
			this.authorityHelper.checkUrl("confirm", orgCode);
		}
		insertAdjRow.setObject("audit_user", auditUser);
		this.masterDaoHelper.insertTable("mes_mo_mtrlloc_adj", insertAdjRow); //工单物料库位调整  mes_mo_mtrlloc_adj

		// bs_mo_mtrlloc_bak
		DataRow mtrllocParam = DataRowImpl.create();
		// The backup covers every location row of the order, not just the main material's, and
		// each copy is tagged with this adj_code. An empty result writes no backup rows.
		BsUtils.setColumnCodeAndValueFromRow(mtrllocParam, params, new String[] { "org_code", "mo_code" });
		DataTable moMtrllocTable = smtMoMtrllocAdjCommonService.queryMoMtrlloc(mtrllocParam);
		if (moMtrllocTable.isNotEmpty()) {
			for (DataRow moMtrlloc : moMtrllocTable.getRows()) {
				DataRow insertlocBakRow = DataRowImpl.create();
				insertlocBakRow.setObject("adj_code", adjCode);
				insertlocBakRow.addAll(moMtrlloc);
				this.masterDaoHelper.insertTable("bs_mo_mtrlloc_bak", insertlocBakRow); // bs_mo_mtrlloc_bak  备份表
			}
		}

		// bs_mo_mtrlloc
		/**
		 * 把替代料录入到bs_mo_mtrlloc，并获取工单主料的所有记录作为数据源
		 */
		DataRow p = DataRowImpl.create();
		// Filtering on main_code together with is_main "y" selects only the main material's own
		// location rows as templates.
		BsUtils.setColumnCodeAndValueFromRow(p, params, new String[] { "org_code", "mo_code", "main_code" });
		p.setString("is_main", "y");
		DataTable moMtrllocMainTable = smtMoMtrllocAdjCommonService.queryMoMtrlloc(p);//bs_mo_mtrlloc
		// One new row is written per template row, so a main material with 3 location rows gives
		// the replacement 3 rows. Each copy keeps the location fields, links back through
		// main_code, is marked non-main, has sku_code cleared and gets a fresh mtrlloc_id.
		for (DataRow moMtrllocMain : moMtrllocMainTable.getRows()) {
			DataRow insertMtrllocRow = DataRowImpl.create();
			insertMtrllocRow.addAll(moMtrllocMain);
			insertMtrllocRow.setObject("mtrl_code", params.getObject("repl_mtrl_code"));
			insertMtrllocRow.setObject("main_code", params.getObject("main_code"));
			insertMtrllocRow.setObject("is_main", "n");
			insertMtrllocRow.setObject("sku_code", null);//批次和供应商置空
			insertMtrllocRow.setObject("mtrlloc_id", this.uuidHelper.next());
			this.masterDaoHelper.insertTable("bs_mo_mtrlloc", insertMtrllocRow);
		}

		// bs_mn_mtrl
		//获取主料的所有记录
		p.clear();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		p.setString("main_code", params.getString("main_code"));
		// The rows grouped under main_code serve two purposes. They are searched for an existing
		// replacement row, and their material codes are the reference set that sub-orders are
		// compared against.
		DataTable bsMnMtrlMainTable = smtMoMtrllocAdjCommonService.queryBsMnMtrl(p);
		// 添加替代料
		addReplMtrlToBsMnMtrl(params, bsMoDb, bsMnMtrlMainTable);
		
		// 判断是否为合并工单
		//当为合并工单是，要在合并子工单里的物料清单里添加替代料
		if ("y".equals(bsMoDb.getString("is_complex_mo"))) {
			// p is cleared so that no main_code filter from the previous query narrows the
			// sub-order lookup.
			p.clear();
			p.setString("org_code", orgCode);
			p.setString("mo_code", moCode);
			DataTable subMoTable = smtMoMtrllocAdjCommonService.querySubMoOfComplexMo(p);
			for (DataRow subMo : subMoTable.getRows()) {
				// 添加替代料
				addReplMtrlToBsMnMtrlOfSubMo(params, subMo, bsMnMtrlMainTable);
			}
		}
		
		// commonSave runs after all inserts. It receives params, which by then may carry
		// mn_mtrl_change "y" set by addReplMtrlToBsMnMtrl.
		smtMoMtrllocAdjCommonService.commonSave(params);

		DataRow result = DataRowImpl.create();
		result.setString("adj_code", adjCode);
		return result;
	}
	
	/**
	 * 添加替代料到合并子工单对应的MN表
	 * @param params            请求参数
	 * @param subMo             子工单
	 * @param bsMnMtrlMainTable 合并工单
	 */
	private void addReplMtrlToBsMnMtrlOfSubMo(DataRow params, DataRow subMo, DataTable bsMnMtrlMainTable) {
		String orgCode = params.getString("org_code");
		String moCode = subMo.getString("mo_code");

		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		p.setString("main_code", params.getString("main_code"));
		// This lookup returns the sub-order rows grouped under the main material. The next one
		// treats the replacement code as main_code, which catches sub-orders where the replacement
		// already heads a group.
		DataTable existsMnMtrlTable = smtMoMtrllocAdjCommonService.queryBsMnMtrl(p);

		p.clear();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		p.setString("main_code", params.getString("repl_mtrl_code"));
		DataTable existsReplMnMtrlTable = smtMoMtrllocAdjCommonService.queryBsMnMtrl(p);

		// A sub-order with neither group is left untouched.
		if (existsMnMtrlTable.isEmpty() && existsReplMnMtrlTable.isEmpty()) {
			// 不存在，跳过本次循环
			return;
		}

		// 校验物料清单的所有物料是否与子工单的一致
		List<String> complexMoMtrlList = bsMnMtrlMainTable.stream().map(e -> e.getString("mtrl_code"))
				.collect(Collectors.toList());
		List<String> subMoMtrlOfMainList = existsMnMtrlTable.stream().map(e -> e.getString("mtrl_code"))
				.collect(Collectors.toList());
		List<String> subMoMtrlOfReplList = existsReplMnMtrlTable.stream().map(e -> e.getString("mtrl_code"))
				.collect(Collectors.toList());
		// The two containsAll calls compare the code lists as sets, ignoring order and duplicates.
		// For example, parent [A,B] against sub-order [B,A] matches, while against [A] or [A,B,C]
		// it does not.
		boolean mtrlAllSameOfMain = complexMoMtrlList.containsAll(subMoMtrlOfMainList)
				&& subMoMtrlOfMainList.containsAll(complexMoMtrlList);
		boolean mtrlAllSameOfRepl = complexMoMtrlList.containsAll(subMoMtrlOfReplList)
				&& subMoMtrlOfReplList.containsAll(complexMoMtrlList);
		if(!mtrlAllSameOfMain && !mtrlAllSameOfRepl) {
			// 物料不完全一致，不做处理
			return;
		}

		// When both groups match, the main-material group is the one used.
		if (mtrlAllSameOfMain) {
			// 物料与主料完全一致
			addReplMtrlToBsMnMtrlBySubMainGroup(params, subMo, existsMnMtrlTable);
		} else if (mtrlAllSameOfRepl) {
			// 物料与替代料完全一致
			addReplMtrlToBsMnMtrlBySubMainGroup(params, subMo, existsReplMnMtrlTable);
		}
	}

	/**
	 * Adds the replacement to one sub-order's bs_mn_mtrl group by cloning the group's is_main "y"
	 * row. Nothing is written if the replacement code is already in the group or if no main row
	 * exists.
	 */
	private void addReplMtrlToBsMnMtrlBySubMainGroup(DataRow params, DataRow subMo, DataTable subMnMtrlTable) {
		String orgCode = params.getString("org_code");
		String moCode = subMo.getString("mo_code");

		// 是否已存在替代料
		Optional<DataRowImpl> replMnMtrlOptical = subMnMtrlTable.stream()
				.filter(e -> params.getString("repl_mtrl_code").equals(e.getString("mtrl_code"))).findFirst();
		if (!replMnMtrlOptical.isPresent()) {
			// 不存在替代料，新增替代料
			Optional<DataRowImpl> mainMnMtrlOptical = subMnMtrlTable.stream()
					.filter(e -> "y".equals(e.getString("is_main"))).findFirst();
			if (mainMnMtrlOptical.isPresent()) {
				DataRow p = DataRowImpl.create();
				p.setString("org_code", orgCode);
				p.setString("mn_code", moCode);
				// The sequence is the highest in the whole mn_code, not just this group, plus one.
				// For example, a maximum of 12 gives the new row seq 13.
				long maxSeq = smtMoMtrllocAdjCommonService.getMaxSeqOfBsMnMtrl(p);
				maxSeq = maxSeq + 1;
				// 已存在主料，用主料作为数据源
				DataRow mainMnMtrlDb = mainMnMtrlOptical.get();
				// bs_mn_mtrl
				DataRow insertMnMtrlRow = DataRowImpl.create();
				insertMnMtrlRow.addAll(mainMnMtrlDb);
				insertMnMtrlRow.setObject("seq", maxSeq);
				insertMnMtrlRow.setObject("mtrl_code", params.getObject("repl_mtrl_code"));
				// Both quantities start at zero instead of being copied from the main row.
				insertMnMtrlRow.setObject("nn_qty", BigDecimal.ZERO);
				insertMnMtrlRow.setObject("tn_qty", BigDecimal.ZERO);
				insertMnMtrlRow.setObject("is_main", "n");

				// 是否是长验证期物料
				p.clear();
				p.setString("org_code", params.getString("org_code"));
				p.setString("mtrl_code", params.getString("repl_mtrl_code"));
				// fl_day is looked up for the replacement material code, not taken from the cloned
				// main row.
				BigDecimal flDay = wmsAllotCommonService.getFlDayByMtrl(p);
				insertMnMtrlRow.setObject("fl_day", flDay);
				// 长验证期物料不可与其他物料合并
				boolean notMergeFlag = smtMoMtrllocAdjCommonService.nomergeMtrlHasData(p)
						&& subMo.existsAndNotEmpty("mo_grp");
				if (notMergeFlag) {
					insertMnMtrlRow.setObject("not_merge", "y");
				} else {
					insertMnMtrlRow.setObject("not_merge", "n");
				}
				this.masterDaoHelper.insertTable("bs_mn_mtrl", insertMnMtrlRow);
			}
		}
	}

	/**
	 * Adds the replacement to the order's own bs_mn_mtrl when the main-material group does not
	 * already contain it. The template main row comes from getBsMnMtrlMain rather than from the
	 * passed table.
	 */
	private void addReplMtrlToBsMnMtrl(DataRow params, DataRow bsMoDb, DataTable bsMnMtrlMainTable) {
		String orgCode = params.getString("org_code");
		String moCode = bsMoDb.getString("mo_code");
		String replMtrlCode = params.getString("repl_mtrl_code");//替换物料编码

		List<DataRowImpl> replMnMtrlList = bsMnMtrlMainTable.stream()
				.filter(e -> replMtrlCode.equals(e.get("mtrl_code"))).collect(Collectors.toList());
		// The table only holds rows grouped under main_code, so an existing replacement row
		// elsewhere in the order does not prevent this insert.
		if (replMnMtrlList == null || replMnMtrlList.size() == 0) {
			// 不存在，新增替代料
			params.setObject("mn_mtrl_change", "y");

			DataRow p = DataRowImpl.create();
			p.setString("org_code", orgCode);
			p.setString("mo_code", moCode);
			p.setString("main_code", params.getString("main_code"));//主料代码
			DataRow mainMnMtrlDb = smtMoMtrllocAdjCommonService.getBsMnMtrlMain(p);

			p.clear();
			p.setString("org_code", orgCode);
			p.setString("mn_code", moCode);
			// As in the sub-order path, the new seq is one past the highest seq of the order's
			// whole mn_code.
			long maxSeq = smtMoMtrllocAdjCommonService.getMaxSeqOfBsMnMtrl(p);
			// bs_mn_mtrl
			DataRow insertMnMtrlRow = DataRowImpl.create();
			insertMnMtrlRow.addAll(mainMnMtrlDb);
			insertMnMtrlRow.setObject("seq", maxSeq + 1);
			insertMnMtrlRow.setObject("mtrl_code", params.getObject("repl_mtrl_code"));
			insertMnMtrlRow.setObject("nn_qty", BigDecimal.ZERO);
			insertMnMtrlRow.setObject("tn_qty", BigDecimal.ZERO);
			insertMnMtrlRow.setObject("is_main", "n");
			// 是否是长验证期物料
			p.clear();
			p.setString("org_code", params.getString("org_code"));
			p.setString("mtrl_code", params.getString("repl_mtrl_code"));//替代料
			BigDecimal flDay = wmsAllotCommonService.getFlDayByMtrl(p);
			insertMnMtrlRow.setObject("fl_day", flDay);
			// 长验证期物料不可与其他物料合并
			boolean notMergeFlag = smtMoMtrllocAdjCommonService.nomergeMtrlHasData(p) && bsMoDb.existsAndNotEmpty("mo_grp");
			if (notMergeFlag) {
				insertMnMtrlRow.setObject("not_merge", "y");
			} else {
				insertMnMtrlRow.setObject("not_merge", "n");
			}
			this.masterDaoHelper.insertTable("bs_mn_mtrl", insertMnMtrlRow);
		}
	}

}
