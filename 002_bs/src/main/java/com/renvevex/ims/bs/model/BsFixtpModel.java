/*
 * Defines the editable data model for bs_fixtp route-assignment records. Each record has three
 * detail tables (bs_prod_tpwp_attr, bs_prod_tpwp_qctp, bs_fixtp_layer_pcb) and a parallel table,
 * bs_fixtp_mas. The constructor registers the joined select SQL, key columns, defaults, generated
 * code column and relation rules. beforeUpdateRow sends master rows through masterDispose, which
 * assigns the code and then runs the validations. Inserted detail rows go through their own
 * checks. afterUpdateRow then writes or deletes the bs_fixtp_mas row for products whose phase_type
 * is 5. The validation steps change the event's current row in place, filling in codes and display
 * names before it is persisted.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * @文件头信息ModelCode：bs_fixtp
 * @表头表：bs_fixtp
 */
@DataModel("bs/bsFixtp")
public class BsFixtpModel extends MasterDataModel {

	/**
	 * Generates codes through createCode for a given dn_rule_code, loads route structure for
	 * getStruInfo, and range-checks default values.
	 */
	@Autowired
	private BsService bsService;

	/**
	 * Supplies the per-org parameter bsp180. A value of 1 makes prod_fixtp_ver generated from
	 * BS_PROD_TP_VER; on insert, a value of 2 makes it a required column instead.
	 */
	@Autowired
	private BsOrgPrmService bsOrgPrmService;

	/**
	 * Registers the model code, the select SQL, keys, defaults, the generated code column, the
	 * relation rules and the three detail models with the framework.
	 */
	public BsFixtpModel() {
		setModelCode("bs_fixtp");
		// Every join is a left join, so a bs_fixtp row still appears when its product, route or
		// bs_fixtp_mas row is missing. The bs_fixtp_mas columns come back inside the master row.
		// This is how afMasterDispose later finds prod_fixtp_ver, auto_in, wc_code and the other
		// fields in the current row. The store name is aliased to autoin_store_name to match the
		// column validateAutoInStore fills.
		setBaseSelectSql("select bs_fixtp.*,bp.phase_type,\n" + 
						"vi_bs_prod.prod_name,vi_bs_prod.prod_desc,vi_bs_prod.phase_code,vi_bs_prod.mtrl_ptype,vi_bs_prod.prod_model,\n" + 
						"bs_tp.tp_name,bs_pl.pl_name,vi_created_name.created_name,vi_updated_name.updated_name,ims_org.org_name,vi_bs_prod.is_bomver_ctrl,bs_tp.tpstru_info, \n" + 
						" bs_fixtp_mas.prod_fixtp_ver,bs_fixtp_mas.auto_in,bs_fixtp_mas.autoin_store_code,bs_fixtp_mas.std_time,bs_fixtp_mas.wc_code,bs_fixtp_mas.team_code,  \n" +
						" bs_mtrl_mas.draw_no,bs_wc.wc_name,bs_team.team_name,bs_store.store_name autoin_store_name,bs_phase_mas.phase_resource \n" + 
						"from bs_fixtp\n" + 
						" left join ims_org on ims_org.org_code =bs_fixtp.org_code \n" + 
						"left join vi_created_name on bs_fixtp.created_by=vi_created_name.user_code\n" + 
						"left join vi_updated_name on bs_fixtp.updated_by=vi_updated_name.user_code\n" + 
						"left join vi_bs_prod on bs_fixtp.org_code=vi_bs_prod.org_code and bs_fixtp.prod_code=vi_bs_prod.prod_code\n" +
						"left join bs_phase bp on bp.org_code = bs_fixtp.org_code and bp.phase_code = vi_bs_prod.phase_code \n" + 
						"left join bs_tp on bs_tp.org_code=bs_fixtp.org_code and bs_fixtp.tp_code = bs_tp.tp_code\n" + 
						"left join bs_pl on bs_pl.org_code=bs_fixtp.org_code and bs_pl.pl_code=bs_fixtp.pl_code\n" + 
						" left join bs_fixtp_mas on bs_fixtp.prod_fixtp_code = bs_fixtp_mas.prod_fixtp_code \n" +
						" left join bs_wc on bs_wc.org_code = bs_fixtp_mas.org_code and  bs_wc.wc_code = bs_fixtp_mas.wc_code\n" + 
						" left join bs_team on bs_team.org_code = bs_fixtp_mas.org_code and  bs_team.team_code = bs_fixtp_mas.team_code\n" + 
						" left join bs_store on bs_store.org_code = bs_fixtp_mas.org_code and  bs_store.store_code = bs_fixtp_mas.autoin_store_code\n" + 
						" left join bs_phase_mas on bs_phase_mas.org_code = bp.org_code and bs_phase_mas.phase_code = bp.phase_code \n" + 
						" left join bs_mtrl_mas on bs_mtrl_mas.org_code = bs_fixtp_mas.org_code and  bs_mtrl_mas.mtrl_code = bs_fixtp.prod_code\n");
		// These columns match the key that checkOnlyOneDef compares (org_code, prod_code, bom_ver,
		// bom_side, pl_code, fix_mo_type, is_def), plus tp_code.
		setUpdateWhereColumns(new String[] { "org_code", "prod_code", "bom_ver", "bom_side", "tp_code", "pl_code", "fix_mo_type", "is_def" });
		// On delete, afMasterDispose loops over getParallelTables. Any table listed here therefore
		// also loses its matching rows when a master row is deleted.
		setParallelTables(new String[] { "bs_fixtp_mas" });
		// New rows start valid, with bom_side 0, is_def 'n' and fix_mo_type 100. The bom_side
		// default of 0 matters: checkProdBomSide rejects any other bom_side on insert unless the
		// product's phase_type is 2.
		setDefaultValueProvider(row -> {
			row.setString("is_valid", "y");
			row.setInt("bom_side", 0);
			row.setString("is_def", "n");
			row.setInt("fix_mo_type", 100);
		});
		// addProdFixtpCode also writes prod_fixtp_code on insert from the BS_PROD_FIXTP_CODE rule.
		// The detail SQL below filters on this column.
		setAutoCodeColumns(new String[] { "prod_fixtp_code" });

		// Each of org, product, route (tp) and line (pl) is tied to its own lookup table, all with
		// the same check type bitOr(9L).
		addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
		addVerificationRule(new UpdateRelationVerificationRule("prod_code", "vi_bs_prod", CoreUtils.bitOr(9L)));
		addVerificationRule(new UpdateRelationVerificationRule("tp_code", "bs_tp", CoreUtils.bitOr(9L)));
		addVerificationRule(new UpdateRelationVerificationRule("pl_code", "bs_pl", CoreUtils.bitOr(9L)));
		// Attribute detail rows are selected by the parent's org_code and prod_fixtp_code, and
		// ordered by tp_seq so they follow the route's step order. Process and user names are
		// joined in for display.
		SubDataModel bsProdTpwpAttrModel = new SubDataModel("bs_prod_tpwp_attr");
		bsProdTpwpAttrModel.setBaseSelectSql("select bs_prod_tpwp_attr.*,\n" + 
								"bs_wp.wp_name,\n" + 
								"vi_created_name.created_name,\n" + 
								"vi_updated_name.updated_name\n" + 
								"from bs_prod_tpwp_attr\n" + 
								"left join vi_created_name on bs_prod_tpwp_attr.created_by=vi_created_name.user_code\n" + 
								"left join vi_updated_name on bs_prod_tpwp_attr.updated_by=vi_updated_name.user_code\n" + 
								"left join bs_wp on bs_wp.wp_code=bs_prod_tpwp_attr.wp_code and bs_wp.org_code=bs_prod_tpwp_attr.org_code \n" + 
								"where bs_prod_tpwp_attr.org_code=:org_code and bs_prod_tpwp_attr.prod_fixtp_code=:prod_fixtp_code ");
		bsProdTpwpAttrModel.setOrderBy("tp_seq");
		add(bsProdTpwpAttrModel);

		// The inner joins to qc_qctp_type, bs_wp and bs_wp_mas drop any detail row whose
		// inspection type or process is missing. bs_tpwp is reached through the parent bs_fixtp's
		// tp_code plus the row's tp_seq to supply wp_work_type.
		SubDataModel bsProdTpwpQctpModel = new SubDataModel("bs_prod_tpwp_qctp");
		bsProdTpwpQctpModel.setBaseSelectSql("select bs_prod_tpwp_qctp.*,\n" + 
								"bs_wp.wp_name,qc_qctp_type.qcorder,qc_qctp_type.qctp_name,bs_tpwp.wp_work_type,bs_wp_mas.wp_kind,\n" + 
								"vi_created_name.created_name,\n" + 
								"vi_updated_name.updated_name\n" + 
								"from bs_prod_tpwp_qctp\n" +
								"inner join qc_qctp_type on qc_qctp_type.qctp_code=bs_prod_tpwp_qctp.qctp_code and qc_qctp_type.org_code=bs_prod_tpwp_qctp.org_code\n" +
								"inner join bs_wp on bs_wp.wp_code =bs_prod_tpwp_qctp.wp_code and bs_prod_tpwp_qctp.org_code =bs_wp.org_code \n" +
								"inner join bs_wp_mas on bs_wp.wp_code =bs_wp_mas.wp_code and bs_wp_mas.org_code =bs_wp.org_code \n" +
								"left join bs_fixtp on bs_prod_tpwp_qctp.prod_fixtp_code =bs_fixtp.prod_fixtp_code and bs_prod_tpwp_qctp.org_code =bs_fixtp.org_code \n" +
								"left join bs_tpwp on bs_tpwp.tp_code=bs_fixtp.tp_code and bs_tpwp.tp_seq =bs_prod_tpwp_qctp.tp_seq and bs_tpwp.org_code =bs_prod_tpwp_qctp.org_code \n" + 
								"left join vi_created_name on bs_prod_tpwp_qctp.created_by=vi_created_name.user_code\n" + 
								"left join vi_updated_name on bs_prod_tpwp_qctp.updated_by=vi_updated_name.user_code\n" + 
								"where bs_prod_tpwp_qctp.org_code=:org_code and bs_prod_tpwp_qctp.prod_fixtp_code=:prod_fixtp_code ");
		add(bsProdTpwpQctpModel);

		// Layer rows are filtered by prod_fixtp_code alone and listed by prod_layer.
		SubDataModel bsFixtpLayerPcbModel = new SubDataModel("bs_fixtp_layer_pcb");
		bsFixtpLayerPcbModel.setBaseSelectSql("select bs_fixtp_layer_pcb.* from bs_fixtp_layer_pcb where bs_fixtp_layer_pcb.prod_fixtp_code=:prod_fixtp_code ");
		bsFixtpLayerPcbModel.setOrderBy("prod_layer");
		add(bsFixtpLayerPcbModel);

	}

	/**
	 * Dispatches on which model raised the event, comparing model objects by identity. Master rows
	 * get the full masterDispose pass for every update type. The detail checks run only for
	 * inserts, so edits to existing attribute or inspection rows skip them.
	 */
	@Override
	protected void beforeUpdateRow(final UpdateRowEventObject event) {
		boolean isInsert = "insert".equals(event.getUpdateType());
		if (event.getModel() == this) {
			masterDispose(event);

		}

		if (event.getModel() == this.getModel("bs_prod_tpwp_attr") && isInsert) {

			checkBsProdTpwpAttr(event);
		}

		if (event.getModel() == this.getModel("bs_prod_tpwp_qctp") && isInsert) {
			checkBsProdTpwpQctp(event);
		}

	}

	/**
	 * Runs after each row is written. Only master-row events do anything, because afMasterDispose
	 * returns for detail models.
	 */
	@Override
	protected void afterUpdateRow(UpdateRowEventObject event) {

		afMasterDispose(event);

	}

	/**
	 * Keeps bs_fixtp_mas in step with the master row, using the whole current row as the data to
	 * write. Writes happen only for products whose phase_type is 5. Deletes happen for every
	 * product.
	 */
	private void afMasterDispose(UpdateRowEventObject event) {
		if (this != event.getModel()) {
			return;
		}
		boolean isInsert = "insert".equals(event.getUpdateType());

		boolean isUpdate = "update".equals(event.getUpdateType());

		boolean isDelete = "delete".equals(event.getUpdateType());

		DataRow dataRow = event.getCurrentRow();

		DataRow prodRow = getProdInfo(event);

		if (prodRow.getInt("phase_type") == 5) {

			// On insert, a bs_fixtp_mas row is written only when prod_fixtp_ver or auto_in was
			// supplied. Without either, no bs_fixtp_mas row is created at this point. The update
			// branch below then creates one on the next update.
			if (isInsert && (event.getCurrentRow().existsAndNotEmpty("prod_fixtp_ver") || event.getCurrentRow().existsAndNotEmpty("auto_in"))) {
				// 更新基础辅助表
				int bsp180 = bsOrgPrmService.getInt(dataRow.getString("org_code"), "bsp180", false);
				if (bsp180 == 1) {
					// 自动产生
					DataRow codeParams = new DataRowImpl();
					codeParams.setString("dn_rule_code", "BS_PROD_TP_VER");
					codeParams.setString("org_code", dataRow.getString("org_code"));
					dataRow.setString("prod_fixtp_ver", bsService.createCode(codeParams));
				}
				insertOrUpdate("bs_fixtp_mas", dataRow);
			}

			// On update, the code first checks whether bs_fixtp_mas already holds a row for this
			// prod_fixtp_code. If none exists, it prepares the row for a first write, including a
			// generated version when bsp180 is 1. insertOrUpdate then runs whether or not the row
			// existed.
			if (isUpdate) {

				String hasSql = "select 1 from bs_fixtp_mas where prod_fixtp_code=:prod_fixtp_code ";

				DataRow p = DataRowImpl.create();

				p.setString("prod_fixtp_code", DataRowUtils.getStringOrOld(dataRow, "prod_fixtp_code"));

				boolean hasData = masterDaoHelper.hasData(hasSql, p);

				if (!hasData) {
					// org_code is written back into the current row before bsp180 and the code
					// rule read it from there. insertOrUpdate below also sees the same value.
					String orgCode = DataRowUtils.getStringOrOld(dataRow, "org_code");

					dataRow.setString("org_code", orgCode);

					int bsp180 = bsOrgPrmService.getInt(dataRow.getString("org_code"), "bsp180", false);

					if (bsp180 == 1) {
						// 自动产生
						DataRow codeParams = new DataRowImpl();
						codeParams.setString("dn_rule_code", "BS_PROD_TP_VER");
						codeParams.setString("org_code", dataRow.getString("org_code"));
						dataRow.setString("prod_fixtp_ver", bsService.createCode(codeParams));
					}

				}

				insertOrUpdate("bs_fixtp_mas", dataRow);
			}

		}

		// The delete branch sits outside the phase_type check, so rows in every parallel table are
		// removed through existsAndDelete whatever the product's phase.
		if (isDelete) {
			for (String parallelTableName : event.getModel().getParallelTables()) {
				existsAndDelete(parallelTableName, dataRow);
			}
		}

	}

	/**
	 * The code is assigned first so that the uniqueness and default checks, and afMasterDispose
	 * afterwards, all see prod_fixtp_code. The validations run only for insert and update, so a
	 * delete is not checked here. Any of them can stop the save by throwing BusinessException.
	 */
	private void masterDispose(UpdateRowEventObject event) {
		addProdFixtpCode(event);
		if ("insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType())) {
			checkDataUniquenes(event);
			checkBomVer(event);
			checkProdIsBomverCtrl(event);
			checkProdBomSide(event);
			checkTpCode(event);
			checkPlCode(event);
			checkOnlyOneDef(event);
			checkWeiWpData(event);
			checkAttrOfMas(event);
		}

	}

	/**
	 * Enforces at most one default record (is_def 'y') per org_code, prod_code, bom_ver, bom_side,
	 * pl_code and fix_mo_type.
	 */
	private void checkOnlyOneDef(UpdateRowEventObject event) {

		DataRow curRow = event.getCurrentRow();

		// Returns when the row carries neither is_def nor old_is_def, since the default flag is
		// then not being set or changed.
		if (curRow.notExistsOrIsEmpty("is_def") && curRow.notExistsOrIsEmpty("old_is_def")) {
			return;
		}

		String curIsDef = DataRowUtils.getStringOrOld(curRow, "is_def");

		boolean defFlag = "y".equals(curIsDef);

		if (!defFlag) {
			return;
		}

		// bom_ver and pl_code are appended later as either an equality or an "is null" test. A
		// bound null value in an SQL equality never matches, so empty values need the "is null"
		// form.
		String sql = "select tp_code  from bs_fixtp  where org_code =:org_code \n and prod_code =:prod_code \n and bom_side =:bom_side \n and fix_mo_type =:fix_mo_type \n and is_def =:is_def \n";

		if ("insert".equals(event.getUpdateType())) {

			DataRow p = new DataRowImpl();

			// For an insert, the six key values are copied straight from the row, and only rows
			// already flagged 'y' are sought.
			BsUtils.setColumnCodeAndValueFromRow(p, curRow, new String[] { "org_code", "prod_code", "bom_ver", "bom_side", "pl_code", "fix_mo_type" });

			p.setObject("is_def", "y");

			if (p.existsAndNotEmpty("bom_ver")) {
				sql = sql + " and bom_ver =:bom_ver \n";
			} else {
				sql = sql + " and bom_ver is null \n";
			}

			if (p.existsAndNotEmpty("pl_code")) {
				sql = sql + " and pl_code =:pl_code \n";
			} else {
				sql = sql + " and pl_code is null \n";
			}

			DataRow defDataRow = masterDaoHelper.selectOne(sql, p);

			// Example: inserting is_def 'y' for product P with bom_side 0 and fix_mo_type 100,
			// with no bom_ver and no pl_code, finds an existing 'y' row with the same values. The
			// save then fails with bs.msg.2497, which names those key values and the other row's
			// tp_code.
			if (defDataRow != null) {

				String preMsg = checkHelper.getColumnNameAndValue(p, new String[] { "org_code", "prod_code", "bom_ver", "bom_side", "pl_code", "fix_mo_type" });

				throw new BusinessException(messageHelper.getAsFormat("bs.msg.2497", new Object[] { preMsg, defDataRow.getString("tp_code") }));

			}

		} else if ("update".equals(event.getUpdateType())) {

			// For an update, the key values come through the get-or-old helpers. The row's own
			// prod_fixtp_code is excluded, so re-saving the current default is not flagged as a
			// conflict with itself.
			DataRow p = new DataRowImpl();
			p.setString("org_code", DataRowUtils.getStringOrOld(curRow, "org_code"));
			p.setString("prod_code", DataRowUtils.getStringOrOld(curRow, "prod_code"));
			p.setString("bom_ver", DataRowUtils.getStringOrOld(curRow, "bom_ver"));
			p.setString("pl_code", DataRowUtils.getStringOrOld(curRow, "pl_code"));
			p.setInt("bom_side", DataRowUtils.getIntOrOld(curRow, "bom_side"));
			p.setInt("fix_mo_type", DataRowUtils.getIntOrOld(curRow, "fix_mo_type"));
			p.setObject("is_def", "y");

			if (p.existsAndNotEmpty("bom_ver")) {
				sql = sql + " and bom_ver =:bom_ver \n";
			} else {
				sql = sql + " and bom_ver is null \n";
			}

			if (p.existsAndNotEmpty("pl_code")) {
				sql = sql + " and pl_code =:pl_code \n";
			} else {
				sql = sql + " and pl_code is null \n";
			}

			sql = sql + " and prod_fixtp_code <> :prod_fixtp_code \n";

			p.setString("prod_fixtp_code", DataRowUtils.getStringOrOld(curRow, "prod_fixtp_code"));

			DataRow defDataRow = masterDaoHelper.selectOne(sql, p);

			if (defDataRow != null) {

				String preMsg = checkHelper.getColumnNameAndValue(p, new String[] { "org_code", "prod_code", "bom_ver", "bom_side", "pl_code", "fix_mo_type" });

				throw new BusinessException(messageHelper.getAsFormat("bs.msg.2497", new Object[] { preMsg, defDataRow.getString("tp_code") }));

			}

		}

	}

	/**
	 * For phase_type 5 products with auto_in 'y', the route's last step must not be one whose
	 * is_rnd_wp_type is 2.
	 */
	private void checkWeiWpData(UpdateRowEventObject event) {

		DataRow curRow = event.getCurrentRow();

		boolean f1 = "update".equals(event.getUpdateType());

		boolean f2 = "insert".equals(event.getUpdateType());

		// An update goes on only when old_auto_in is present, and an insert only when auto_in is
		// present. Otherwise the check is skipped.
		if (f1 && curRow.notExistsOrIsEmpty("old_auto_in")) {
			return;
		}

		if (f2 && curRow.notExistsOrIsEmpty("auto_in")) {
			return;
		}

		if (f1 || f2) {

			DataRow prodRow = getProdInfo(event);

			int phaseType = prodRow.getInt("phase_type");

			if (phaseType != 5) {

				return;

			}

			String orgCode = DataRowUtils.getStringOrOld(curRow, "org_code");
			String tpCode = DataRowUtils.getStringOrOld(curRow, "tp_code");

			String auto = DataRowUtils.getStringOrOld(curRow, "auto_in");

			if ("y".equals(auto)) {

				// Sorting tp_seq in descending order makes dts.get(0) the route step with the
				// highest sequence. Only that step is examined.
				String sql = "select wp_code,is_rnd_wp_type  from bs_tpwp  where org_code =:org_code and tp_code =:tp_code order by tp_seq desc ";

				DataRow t = new DataRowImpl();
				t.setObject("org_code", orgCode);
				t.setObject("tp_code", tpCode);

				DataTable dts = masterDaoHelper.select(sql, t);

				// A route with no steps in bs_tpwp passes.
				if (dts.isEmpty()) {
					return;
				}

				DataRow dataRow = dts.get(0);

				// 研发工序
				if (dataRow.existsAndNotEmpty("is_rnd_wp_type") && 2 == dataRow.getInt("is_rnd_wp_type")) {

					String msg = messageHelper.getAsFormat("mas.msg.2131", new Object[] { dataRow.getString("wp_code") });
					throw new BusinessException(msg);

				}

			}

		}

	}

	/**
	 * Insert only. Requires the product and the chosen production line (pl_code) to share the same
	 * phase_code.
	 */
	private void checkPlCode(UpdateRowEventObject event) {

		if ("update".equals(event.getUpdateType())) {

			return;
		}

		DataRow currentRow = event.getCurrentRow();

		// Returns only when pl_code is present and null. A row that has no pl_code column at all
		// still goes on to the lookups.
		if (currentRow.existsAndIsNull("pl_code")) {
			return;
		}

		DataRow in = new DataRowImpl();
		in.setString("model_code", "bs_mtrl");
		in.setObject("org_code",currentRow.getObject("org_code"));
		in.setObject("mtrl_code", currentRow.getObject("prod_code"));
		in.setLong("check_type", 9L);
		DataRow dataProd=checkHelper.checkData(in);

		DataRow inTp = new DataRowImpl();
		inTp.setString("model_code", "bs_pl");
		inTp.setObject("org_code",currentRow.getObject("org_code"));
		inTp.setObject("pl_code", currentRow.getObject("pl_code"));
		inTp.setLong("check_type", 9L);
		DataRow dataTp=checkHelper.checkData(inTp);
		String prodPhaseCode = dataProd.getString("phase_code");
		String tpPhaseCode = dataTp.getString("phase_code");

		// On a mismatch, bs.msg.0372 gets four label/value pairs: product code, product phase,
		// line code and line phase.
		if(!tpPhaseCode.equals(prodPhaseCode)){

			String messageProdCode= messageHelper.get("column.prod_code");
			String prodCode = currentRow.getString("prod_code");
			String messagePhaseCode= messageHelper.get("column.phase_code");
			String messageTpCode= messageHelper.get("column.pl_code");
			String tpCode = currentRow.getString("pl_code");
			String messagePhaseCode2= messageHelper.get("column.phase_code");

			String message = messageHelper.getAsFormat("bs.msg.0372", new Object[] {messageProdCode,prodCode,messagePhaseCode,prodPhaseCode,messageTpCode,tpCode,messagePhaseCode2,tpPhaseCode});
			throw new BusinessException(message);

		}


	}

	/**
	 * Insert only. Works like checkPlCode, but compares the product's phase_code against the route
	 * in bs_tp rather than the production line.
	 */
	private void checkTpCode(UpdateRowEventObject event) {

		if ("update".equals(event.getUpdateType())) {

			return;
		}

		DataRow currentRow = event.getCurrentRow();

		DataRow in = new DataRowImpl();
		in.setString("model_code", "bs_mtrl");
		in.setObject("org_code",currentRow.getObject("org_code"));
		in.setObject("mtrl_code", currentRow.getObject("prod_code"));
		in.setLong("check_type", 9L);
		DataRow dataProd=checkHelper.checkData(in);

		DataRow inTp = new DataRowImpl();
		inTp.setString("model_code", "bs_tp");
		inTp.setObject("org_code",currentRow.getObject("org_code"));
		inTp.setObject("tp_code", currentRow.getObject("tp_code"));
		inTp.setLong("check_type", 9L);
		DataRow dataTp=checkHelper.checkData(inTp);
		String prodPhaseCode = dataProd.getString("phase_code");
		String tpPhaseCode = dataTp.getString("phase_code");

		if(!tpPhaseCode.equals(prodPhaseCode)){

			String messageProdCode= messageHelper.get("column.prod_code");
			String prodCode = currentRow.getString("prod_code");
			String messagePhaseCode= messageHelper.get("column.phase_code");
			String messageTpCode= messageHelper.get("column.tp_code");
			String tpCode = currentRow.getString("tp_code");
			String messagePhaseCode2= messageHelper.get("column.phase_code");

			String message = messageHelper.getAsFormat("bs.msg.0372", new Object[] {messageProdCode,prodCode,messagePhaseCode,prodPhaseCode,messageTpCode,tpCode,messagePhaseCode2,tpPhaseCode});
			throw new BusinessException(message);

		}

	}

	/**
	 * Insert only. A nonzero bom_side is accepted only when the product's phase_type is 2. Any
	 * other phase_type requires bom_side 0.
	 */
	private void checkProdBomSide(UpdateRowEventObject event) {

		if ("update".equals(event.getUpdateType())) {
			return;
		}

		DataRow currentRow = event.getCurrentRow();

		if (currentRow.notExists("bom_side")) {
			return;
		}

		DataRow row = new DataRowImpl();

		row.setObject("mtrl_code", currentRow.getObject("prod_code"));

		row.setObject("org_code", currentRow.getObject("org_code"));

		String sql = "select bs_mtrl.org_code ,bs_mtrl.mtrl_code as prod_code,bs_phase.phase_type  from bs_mtrl \n" +
								"left join bs_phase on bs_phase.org_code = bs_mtrl.org_code and bs_phase.phase_code = bs_mtrl.phase_code \n"+
								"where bs_mtrl.org_code =:org_code and bs_mtrl.mtrl_code =:mtrl_code ";

		DataRow dataRow = this.masterDaoHelper.selectOne(sql, row);

		int phaseType = dataRow.getInt("phase_type");

		if (phaseType == 2) {
			return;
		}

		if (currentRow.getInt("bom_side") != 0) {
			
			dataRow.setInt("bom_side", currentRow.getInt("bom_side"));
			
			// The message names the product code and shows the display name of the rejected
			// bom_side value through columnMapHelper.
			String message = messageHelper.getAsFormat("common.column.stat.not.opt", new Object[] {messageHelper.get("column.prod_code"),dataRow.getObject("prod_code"),messageHelper.get("column.bom_side"),columnMapHelper.getColumnValueName("bom_side",currentRow.getInt("bom_side"))});
			throw new BusinessException(message);
		}

	}

	/**
	 * Insert only. Assigns a fresh prod_fixtp_code from the BS_PROD_FIXTP_CODE numbering rule for
	 * the row's org, replacing any value already in the row.
	 */
	private void addProdFixtpCode(UpdateRowEventObject event) {

		if (!"insert".equals(event.getUpdateType())) {

			return;
		}

		DataRow currentRow = event.getCurrentRow();

		DataRow params = new DataRowImpl();

		params.setObject("org_code", DataRowUtils.getObjectOrOld(currentRow, "org_code"));

		params.setObject("dn_rule_code", "BS_PROD_FIXTP_CODE");

		event.getCurrentRow().setString("prod_fixtp_code", bsService.createCode(params));

	}

	/**
	 * Ties bom_ver to the product's is_bomver_ctrl flag. A product without the flag must leave
	 * bom_ver empty (bs.msg.0286). A flagged product must supply it (bs.msg.0287). When the row
	 * has no bom_ver column at all, nothing is checked.
	 */
	private void checkProdIsBomverCtrl(UpdateRowEventObject event) {

		DataRow currentRow = event.getCurrentRow();

		if (currentRow.notExists("bom_ver")) {
			return;
		}

		DataRow row = new DataRowImpl();

		String prodCode = DataRowUtils.getStringOrOld(currentRow, "prod_code");

		String orgCode = DataRowUtils.getStringOrOld(currentRow, "org_code");

		row.setObject("mtrl_code", prodCode);

		row.setObject("org_code", orgCode);

		if (!queryProdIsBomverCtrl(row)) {

			if (currentRow.notExistsOrIsEmpty("bom_ver")) {
				return;
			}

			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0286", new Object[] { messageHelper.get("column.prod_code"), prodCode }));
		}
		if (currentRow.existsAndNotEmpty("bom_ver")) {
			return;
		}

		throw new BusinessException(messageHelper.getAsFormat("bs.msg.0287", new Object[] { messageHelper.get("column.prod_code"), prodCode }));

	}

	/**
	 * Checks both parameters with checkParams (type 5L), then reads the product through
	 * checkHelper. Returns true only when is_bomver_ctrl is exactly 'y'.
	 */
	private boolean queryProdIsBomverCtrl(DataRow row) {

		checkHelper.checkParams(row, "mtrl_code", 5L);

		checkHelper.checkParams(row, "org_code", 5L);

		DataRow in = new DataRowImpl();
		in.setString("model_code", "bs_mtrl");
		in.setObject("org_code",row.getObject("org_code"));
		in.setObject("mtrl_code", row.getObject("mtrl_code"));
		in.setLong("check_type", 9L);
		DataRow dataRow=checkHelper.checkData(in);
		return "y".equals(dataRow.getString("is_bomver_ctrl"));

	}

	/**
	 * Rejects a second record with the same org_code, prod_code, bom_ver, tp_code and bom_side.
	 * pl_code and fix_mo_type are not part of this key. An empty bom_ver is matched with "is
	 * null".
	 */
	private void checkDataUniquenes(UpdateRowEventObject event) {

		DataRow currentRow = event.getCurrentRow();

		DataRow temp = new DataRowImpl();

		temp.setObject("org_code", DataRowUtils.getObjectOrOld(currentRow, "org_code"));
		temp.setObject("prod_code", DataRowUtils.getObjectOrOld(currentRow, "prod_code"));
		temp.setObject("bom_ver", DataRowUtils.getObjectOrOld(currentRow, "bom_ver"));
		temp.setObject("tp_code", DataRowUtils.getObjectOrOld(currentRow, "tp_code"));
		temp.setObject("bom_side", DataRowUtils.getObjectOrOld(currentRow, "bom_side"));

		String sql = "select prod_fixtp_code from bs_fixtp where org_code=:org_code and prod_code=:prod_code  and tp_code=:tp_code and bom_side=:bom_side ";

		if (temp.notExistsOrIsEmpty("bom_ver")) {
			sql = sql + " and bom_ver is null ";
		} else {
			sql = sql + " and bom_ver =:bom_ver ";
		}

		DataRow dataRow = this.masterDaoHelper.selectOne(sql, temp);

		if (null == dataRow) {
			return;
		}

		// On update, a match on the row's own prod_fixtp_code is not a duplicate, so saving a
		// record unchanged passes.
		if ("update".equals(event.getUpdateType())) {
			if (dataRow.getString("prod_fixtp_code").equals(DataRowUtils.getStringOrOld(currentRow, "prod_fixtp_code"))) {
				return;
			}
		}

		if (null != dataRow) {
			throw new BusinessException(messageHelper.getAsFormat("common.record.multi.column.exists",
							new Object[] { checkHelper.getColumnNameAndValue(temp, new String[] { "org_code", "prod_code", "bom_ver", "tp_code", "bom_side" })}));
		}

	}

	/**
	 * Insert only. A non-empty bom_ver must be one of the product's sku_type_value entries in
	 * bs_mtrl_sku_dt.
	 */
	private void checkBomVer(UpdateRowEventObject event) {
		if ("update".equals(event.getUpdateType())) {
			return;
		}

		DataRow currentRow = event.getCurrentRow();

		if (currentRow.notExistsOrIsEmpty("bom_ver")) {

			return;
		}

		// The current row itself is the query parameter row. It therefore gains a sku_type_value
		// column holding the bom_ver before the select runs.
		currentRow.setObject("sku_type_value", currentRow.getObject("bom_ver"));

		String sql = "select bs_mtrl_sku_dt.sku_type_code,bs_mtrl_sku_dt.global_id,bs_mtrl_sku_dt.sku_code,bs_sku_type_hd.sku_type_spcl,\n" +
								"bs_mtrl_sku_dt.org_code,bs_mtrl_sku_dt.mtrl_code,bs_mtrl_sku_dt.sku_type_value  from bs_mtrl_sku_dt \n" +
								"left join bs_sku_type_hd on bs_sku_type_hd.org_code = bs_mtrl_sku_dt.org_code \n"+
								"and bs_sku_type_hd.sku_type_code = bs_mtrl_sku_dt.sku_type_code\n"+
								"where bs_mtrl_sku_dt.org_code =:org_code and bs_mtrl_sku_dt.mtrl_code =:prod_code \n"+
								"and bs_mtrl_sku_dt.sku_type_value= :sku_type_value ";

		DataTable dataTable = this.masterDaoHelper.select(sql, currentRow);

		// If no SKU detail of this product carries the bom_ver value, the save fails with
		// common.multi.column.undefined.
		if (dataTable.isEmpty()) {

			throw new BusinessException(messageHelper.getAsFormat("common.multi.column.undefined", new Object[] { checkHelper.getColumnNameAndValue(currentRow,
							new String[] { "prod_code", "org_code", "bom_ver" })}));
		}

		String tempMessage = "";
		boolean flag = false;

		// Each matching row with sku_type_spcl 3 is checked against bs_mtrl_sku_hd for a disabled
		// (is_valid 'n') header. The first such row without one makes the method return, accepting
		// the insert. Rows of type 3 that do have a disabled header only record a message. The net
		// rule: the insert passes only if some matching type-3 SKU has no disabled header.
		for (int i = 0; i < dataTable.size(); i++) {
			DataRow dataRow = dataTable.get(i);

			if (3 == dataRow.getInt("sku_type_spcl")) {
				// is_valid and prod_code are set on the detail row because that row is the
				// parameter source for the header query.
				dataRow.setString("is_valid", "n");
				String sqlHd = "select 1 from bs_mtrl_sku_hd where org_code =:org_code and mtrl_code =:prod_code and sku_code =:sku_code and is_valid=:is_valid ";
				dataRow.setObject("prod_code", dataRow.getObject("mtrl_code"));
				if (!masterDaoHelper.hasData(sqlHd, dataRow)) {

					return;

				}
				tempMessage = messageHelper.getAsFormat("common.multi.column.not.enabled", new Object[] { checkHelper.getColumnNameAndValue(dataRow,
								new String[] { "prod_code", "sku_code", "org_code", "sku_type_value" })});
				flag = true;
			}
		}

		// Every type-3 match so far had a disabled header, so the last recorded message is thrown.
		if (flag) {
			throw new BusinessException(tempMessage);
		}

		// This loop is reached only when no matching row had sku_type_spcl 3. The table is known
		// to be non-empty here, so the first row always throws bs.msg.0225 with the bom_ver and
		// the display name of its type.
		for (int i = 0; i < dataTable.size(); i++) {
			DataRow dataRow = dataTable.get(i);
			if (3 != dataRow.getInt("sku_type_spcl")) {
				String bomVer=currentRow.getString("bom_ver");
				int skuTypeSpcl=dataRow.getInt("sku_type_spcl");
				String columnValueName=columnMapHelper.getColumnValueName("sku_type_spcl", skuTypeSpcl);
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0225", new Object[] { bomVer, columnValueName }));
			}
		}

	}

	/**
	 * Applies only to phase_type 5 products. On insert with bsp180 equal to 2, prod_fixtp_ver is
	 * required (check 1L). The work center, team and auto-in store are then validated, and their
	 * names are copied into the row.
	 */
	private void checkAttrOfMas(UpdateRowEventObject event) {

		DataRow curRow = event.getCurrentRow();

		String orgCode = DataRowUtils.getStringOrOld(curRow, "org_code");

		DataRow prodRow = getProdInfo(event);

		int phaseType = prodRow.getInt("phase_type");

		if (phaseType != 5) {
			return;
		}

		if ("insert".equals(event.getUpdateType())) {

			int bsp180 = bsOrgPrmService.getInt(orgCode, "bsp180", false);

			if (bsp180 == 2) {
				checkHelper.checkDataRow(curRow, "prod_fixtp_ver", 1L);
			}

		}

		validateWc(event);

		validateTeam(event);

		validateAutoInStore(event);

	}

	/**
	 * When auto_in is 'y', autoin_store_code is required. Any store code given is looked up in
	 * bs_store with check type 70153, and its name is written into autoin_store_name.
	 */
	private void validateAutoInStore(UpdateRowEventObject event) {

		DataRow curRow = event.getCurrentRow();

		String orgCode = DataRowUtils.getStringOrOld(curRow, "org_code");

		if (curRow.existsAndNotEmpty("auto_in") && "y".equals(curRow.getString("auto_in"))) {

			checkHelper.checkDataRow(curRow, "autoin_store_code", 3L);

		}

		if (curRow.notExistsOrIsEmpty("autoin_store_code")) {
			return;
		}

		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("store_code", curRow.getString("autoin_store_code"));

		DataRow storeRow = checkHelper.checkData("bs_store", p, 70153L);

		curRow.setString("autoin_store_name", storeRow.getString("store_name"));

	}

	/**
	 * Skipped when wc_code is empty. Otherwise the work center is looked up in bs_wc for the row's
	 * org and wc_name is filled in for the response.
	 */
	private void validateWc(UpdateRowEventObject event) {

		DataRow curRow = event.getCurrentRow();

		String orgCode = DataRowUtils.getStringOrOld(curRow, "org_code");

		if (curRow.notExistsOrIsEmpty("wc_code")) {
			return;
		}

		DataRow p = DataRowImpl.create();

		p.setString("org_code", orgCode);
		p.setString("wc_code", curRow.getString("wc_code"));

		DataRow wcRow = checkHelper.checkData("bs_wc", p, 9L);

		curRow.setString("wc_name", wcRow.getString("wc_name"));

	}

	/**
	 * Same pattern as validateWc, for team_code against bs_team, filling in team_name.
	 */
	private void validateTeam(UpdateRowEventObject event) {

		DataRow curRow = event.getCurrentRow();

		String orgCode = DataRowUtils.getStringOrOld(curRow, "org_code");

		if (curRow.notExistsOrIsEmpty("team_code")) {
			return;
		}

		DataRow p = DataRowImpl.create();

		p.setString("org_code", orgCode);
		p.setString("team_code", curRow.getString("team_code"));

		DataRow teamRow = checkHelper.checkData("bs_team", p, 9L);

		curRow.setString("team_name", teamRow.getString("team_name"));

	}

	/**
	 * Reads the product's phase_type and phase_resource through bs_mtrl and bs_phase.
	 * afMasterDispose, checkWeiWpData and checkAttrOfMas use the result to decide whether
	 * phase_type 5 rules apply.
	 */
	private DataRow getProdInfo(UpdateRowEventObject event) {

		DataRow currentRow = event.getCurrentRow();

		String orgCode = DataRowUtils.getStringOrOld(currentRow, "org_code");

		String prodCode = DataRowUtils.getStringOrOld(currentRow, "prod_code");

		DataRow p = new DataRowImpl();

		p.setObject("org_code", orgCode);

		p.setObject("mtrl_code", prodCode);

		String sql = "select bs_mtrl.org_code ,bs_mtrl.mtrl_code as prod_code,bs_phase.phase_type,bs_phase_mas.phase_resource  from bs_mtrl \n" +
								"left join bs_phase on bs_phase.org_code = bs_mtrl.org_code and bs_phase.phase_code = bs_mtrl.phase_code \n"+
								"left join bs_phase_mas on bs_phase.org_code = bs_phase_mas.org_code and bs_phase.phase_code = bs_phase_mas.phase_code \n"+
								"where bs_mtrl.org_code =:org_code and bs_mtrl.mtrl_code =:mtrl_code ";

		DataRow mtrlRow = this.masterDaoHelper.selectOne(sql, p);

		return mtrlRow;

	}

	/**
	 * org_code and tp_code come from the parent bs_fixtp row, so a detail row is validated against
	 * its parent's route. The process must belong to that route, and the process lookup fills
	 * tp_seq, wp_work_type and wp_kind.
	 */
	private void checkBsProdTpwpQctp(UpdateRowEventObject event) {

		DataRow curRow = event.getCurrentRow();

		DataRow parentRow = event.getParentRow();

		String orgCode = DataRowUtils.getStringOrOld(parentRow, "org_code");
		String tpCode = DataRowUtils.getStringOrOld(parentRow, "tp_code");

		if (curRow.existsAndNotEmpty("wp_code")) {

			DataRow wpParam = DataRowImpl.create();

			wpParam.setObject("org_code", orgCode);
			wpParam.setObject("wp_code", curRow.getObject("wp_code"));
			wpParam.setObject("tp_code", tpCode);

			BigInteger wpCheckType = CoreUtils.bitOr(13833L, 16384L);

			DataRow wpRow = checkHelper.checkData("bs_tpwp_wp", wpParam, wpCheckType);

			curRow.setObject("wp_name", wpRow.getObject("wp_name"));

			curRow.setObject("tp_seq", wpRow.getObject("tp_seq"));

			curRow.setObject("wp_work_type", wpRow.getObject("wp_work_type"));

			curRow.setObject("wp_kind", wpRow.getObject("wp_kind"));

		} else {
			checkHelper.checkDataRow(curRow, "wp_code", 3L);
		}

		if (curRow.existsAndNotEmpty("qctp_code")) {
			DataRow tpwpQctpParam = DataRowImpl.create();

			tpwpQctpParam.setObject("org_code", orgCode);
			tpwpQctpParam.setObject("qctp_code", curRow.getObject("qctp_code"));

			// wp_kind was just filled in from the process lookup above. It decides which
			// inspection types are allowed: wp_kind 2 accepts qctp_spcl 2 or 3, and any other kind
			// accepts only 3.
			int wpKind = curRow.getInt("wp_kind");

			if (wpKind == 2) {

				tpwpQctpParam.setObject("_stat_values_in_qctp_spcl", Arrays.asList(new Integer[] { 2, 3 }));

			} else {

				tpwpQctpParam.setObject("_stat_values_in_qctp_spcl", Arrays.asList(new Integer[] { 3 }));
			}

			DataRow qcQctpTypeRow = checkHelper.checkData("qc_qctp_type", tpwpQctpParam, 41L);

			curRow.setObject("qctp_name", qcQctpTypeRow.getObject("qctp_name"));
		} else {
			checkHelper.checkDataRow(curRow, "qctp_code", 3L);
		}

	}

	/**
	 * Validates an attribute detail row against its parent's route. Requires both the process and
	 * the attribute code, and copies the attribute's name, description, type, standard and unit
	 * from bs_tp_attr into the row.
	 */
	private void checkBsProdTpwpAttr(UpdateRowEventObject event) {

		DataRow curRow = event.getCurrentRow();

		DataRow parentRow = event.getParentRow();

		String orgCode = DataRowUtils.getStringOrOld(parentRow, "org_code");
		String tpCode = DataRowUtils.getStringOrOld(parentRow, "tp_code");

		if (curRow.existsAndNotEmpty("wp_code")) {

			DataRow wpParam = DataRowImpl.create();

			wpParam.setObject("org_code", orgCode);
			wpParam.setObject("wp_code", curRow.getObject("wp_code"));
			wpParam.setObject("tp_code", tpCode);

			BigInteger wpCheckType = CoreUtils.bitOr(13833L, 16384L);

			DataRow wpRow = checkHelper.checkData("bs_tpwp_wp", wpParam, wpCheckType);

			curRow.setObject("wp_name", wpRow.getObject("wp_name"));

			curRow.setObject("tp_seq", wpRow.getObject("tp_seq"));

		} else {
			checkHelper.checkDataRow(curRow, "wp_code", 3L);
		}

		if (curRow.existsAndNotEmpty("tp_attr_code")) {
			DataRow tpwpAttParam = DataRowImpl.create();

			tpwpAttParam.setObject("org_code", orgCode);
			tpwpAttParam.setObject("tp_attr_code", curRow.getObject("tp_attr_code"));

			DataRow bsTpAttrRow = checkHelper.checkData("bs_tp_attr", tpwpAttParam, 9L);

			curRow.setObject("tp_attr_name", bsTpAttrRow.getObject("tp_attr_name"));
			curRow.setObject("tp_attr_desc", bsTpAttrRow.getObject("tp_attr_desc"));
			curRow.setObject("tp_attr_type", bsTpAttrRow.getObject("tp_attr_type"));
			curRow.setObject("tp_attr_std", bsTpAttrRow.getObject("tp_attr_std"));
			curRow.setObject("unit", bsTpAttrRow.getObject("unit"));
		} else {
			checkHelper.checkDataRow(curRow, "tp_attr_code", 3L);
		}

		// An attribute of type 2 must also state tp_attr_required.
		Integer tpAttrType = curRow.getInt("tp_attr_type");
		if (tpAttrType.intValue() == 2) {
			checkHelper.checkDataRow(curRow, "tp_attr_required", 3L);
		}

		// An IoT table without an IoT column is rejected with bs.msg.2231.
		if (curRow.existsAndNotEmpty("iotdata_table") && curRow.notExistsOrIsEmpty("iotdata_column")) {
			String errorMessage = messageHelper.getAsFormat("bs.msg.2231", new Object[] { messageHelper.getColumn("iotdata_table"), messageHelper.getColumn("iotdata_column") });
			throw new BusinessException(errorMessage);
		}

		// When attr_src is 0, attr_mode is forced to 0. For example, attr_src 0 with attr_mode 2
		// is saved with attr_mode 0.
		if (curRow.existsAndNotEmpty("attr_src") && curRow.existsAndNotEmpty("attr_mode")) {

			if (curRow.getInt("attr_src") == 0 && curRow.getInt("attr_mode") != 0)
				curRow.setInt("attr_mode", 0);
		}

	}

	/**
	 * Builds candidate attribute rows for a route from bs_wp_tp_attr. It keeps only
	 * data-collection steps that are not NG-handling steps and do not have is_tf_lb or is_bat_qc
	 * set to 'y', with wp_work_type 1 or null, in tp_seq order. global_id is cleared on each row,
	 * so the returned rows carry no bs_wp_tp_attr identity.
	 */
	@ResponseBody
	@RequestMapping(value = "/genProdTpwpAttr")
	public DataRow genProdTpwpAttr(@RequestBody Params params) {
		this.checkHelper.checkDataRow(params, new String[] { "org_code", "tp_code" }, 3L);
		DataRow result = DataRowImpl.create();
		String sql = "select w.*,wp.wp_name,t.tp_seq\n" + 
				"from bs_tpwp t \n" + 
				"inner join bs_wp_tp_attr w on w.wp_code =t.wp_code and t.org_code =w.org_code \n" + 
				"inner join bs_wp wp on wp.wp_code =t.wp_code and t.org_code =wp.org_code \n" + 
				"where t.is_ngdeal_wp ='n' and t.is_clct_wp ='y' \n" + 
				"and t.tp_code =:tp_code \n" + 
				"and t.org_code =:org_code\n" + 
				"and t.is_tf_lb <> 'y' \n" + 
				"and t.is_bat_qc <> 'y'\n" + 
				"and (t.wp_work_type=1 or t.wp_work_type is null)\n" + 
				"order by t.tp_seq";

		DataTable dataTable = this.masterDaoHelper.select(sql, params);

		for (DataRow row : dataTable.getRows()) {
			row.setObject("global_id", null);
		}

		result.setObject("datatable", dataTable);

		return result;
	}

	/**
	 * Served at /getStruInfo. Requires check_type, then returns whatever frmShowBsTpStru builds
	 * from the same parameters.
	 */
	@ResponseBody
	@RequestMapping(value = "/getStruInfo", method = RequestMethod.POST)
	public DataRow getMoGeneralData(@RequestBody Params params) {
		checkHelper.checkParams(params, "check_type", 3L);
		return bsService.frmShowBsTpStru(params);
	}

	/**
	 * Builds candidate inspection rows from bs_wp_qctp under the same step filters as
	 * genProdTpwpAttr. Here wp_work_type must equal 1 and null is excluded. Rows are ordered by
	 * tp_seq, then qcorder.
	 */
	@ResponseBody
	@RequestMapping(value = "/genProdTpwpQctp")
	public DataRow genProdTpwpQctp(@RequestBody Params params) {
		checkHelper.checkDataRow(params, new String[] { "org_code", "tp_code" }, 3L);
		DataRow result = DataRowImpl.create();
		String sql = "select w.*, wp.wp_name,t.tp_seq ,t.wp_work_type,it.qcorder,wm.wp_kind,it.qctp_name\n" + 
				"from bs_tpwp t \n" + 
				"inner join bs_wp wp on wp.wp_code =t.wp_code and t.org_code =wp.org_code \n" + 
				"inner join bs_wp_mas wm on wp.wp_code =wm.wp_code and wm.org_code =wp.org_code \n" + 
				"inner join bs_wp_qctp w on w.wp_code =t.wp_code and t.org_code =w.org_code \n" + 
				"inner join qc_qctp_type it on it.qctp_code=w.qctp_code and it.org_code=w.org_code\n" + 
				"where t.tp_code =:tp_code \n" + 
				"and t.org_code =:org_code\n" + 
				"and t.is_ngdeal_wp ='n'\n" + 
				"and t.is_clct_wp ='y'\n" + 
				"and t.is_tf_lb <> 'y'\n" + 
				"and t.is_bat_qc <> 'y'\n" + 
				"and t.wp_work_type=1\n" + 
				"order by t.tp_seq  ,it.qcorder";

		DataTable dataTable = this.masterDaoHelper.select(sql, params);

		for (DataRow row : dataTable.getRows()) {
			row.setObject("global_id", null);
		}

		result.setObject("datatable", dataTable);

		return result;
	}

	/**
	 * Imported detail rows go through the same checks that inserted detail rows get in
	 * beforeUpdateRow. checkVirtualImportRow then runs for every imported row, and the event is
	 * marked applied.
	 */
	@Override
	protected void beforeVirtualImportRow(ImportRowEventObject event) {

		if (event.getModel() == getModel("bs_prod_tpwp_attr")) {
			checkBsProdTpwpAttr(event);
		}
		if (event.getModel() == getModel("bs_prod_tpwp_qctp")) {
			checkBsProdTpwpQctp(event);
		}
		checkVirtualImportRow(event);
		event.setApplied(true);
	}

	/**
	 * Checks a proposed default value for an attribute. tp_attr_std and tp_attr_type are both
	 * required. Only numeric attributes (type 1) with a non-empty defaut_value are tested further.
	 */
	@ResponseBody
	@RequestMapping(value = "/checkDefaultValue", method = RequestMethod.POST)
	public void checkDefaultValue(@RequestBody final Params params) {

		String std = this.checkHelper.checkDataRowAndGetValue(params, "tp_attr_std", 3L, String.class);
		int tpAttrType = this.checkHelper.checkDataRowAndGetValue(params, "tp_attr_type", 3L, Integer.class);

		checkHelper.checkParams(params, new String[] { "defaut_value" }, 1L);

		if (params.existsAndNotEmpty("defaut_value")&&tpAttrType==1) {

			boolean isComValNum = CoreUtils.isNumeric(params.getString("defaut_value"));

			// A non-numeric value is rejected with bs.msg.1252 before any range check, so the
			// BigDecimal conversion below gets a numeric string.
			if (!isComValNum) {
				throw new BusinessException(messageHelper.get("bs.msg.1252"));

			}

			DataRow param = new DataRowImpl();

			param.setString("astdvalue", std);

			param.setObject("acompvalue", new BigDecimal(params.getString("defaut_value")));
			// Any exception inside this block becomes bs.msg.2745 naming the value. That includes
			// a failure from valueWithInStdRange and the rejection thrown when iscomppass is 'n'.
			try {
				DataRow result = this.bsService.valueWithInStdRange(param);
				if ("n".equals(result.getString("iscomppass"))) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.2745", new Object[] { params.getString("defaut_value") }));

				}
			}catch (Exception e){
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.2745", new Object[] { params.getString("defaut_value") }));
			}
		}

	}

}
