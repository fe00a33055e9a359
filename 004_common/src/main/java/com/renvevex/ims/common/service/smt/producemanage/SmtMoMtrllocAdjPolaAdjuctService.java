/*
 * Records a polarity adjustment for a manufacturing order's material locations and then applies
 * it. polaAdjuct validates the request and writes one mes_mo_mtrlloc_adj row through
 * insertMesMoMtrllocAdj. It then copies every bs_mo_mtrlloc row of the order into
 * bs_mo_mtrlloc_bak under the adjustment code, and only after that rewrites pole_value on the
 * matching locations. The backup must run before the updates so that it holds the values from
 * before this adjustment. The caller passes in the order row it has already loaded, and pl_code
 * and prod_code are taken from it.
 */
package com.renvevex.ims.common.service.smt.producemanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.smt.materialmanage.SmtMaterialCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

public class SmtMoMtrllocAdjPolaAdjuctService extends BaseService {
	
	@Autowired
	private ColumnMapHelper columnMapHelper;
	@Autowired
	private BsService bsService;
	@Autowired
	private BsPhasePrmService bsPhasePrmService;
	/**
	 * Supplies queryMoMtrlloc, which every location lookup here goes through, each time with a
	 * filter row keyed by column code.
	 */
	@Autowired
	private SmtMoMtrllocAdjCommonService smtMoMtrllocAdjCommonService;
	
	@Autowired
	private SmtMaterialCommonService smtMaterialCommonService;

	public DataRow polaAdjuct(DataRow param, DataRow bsMoDb) {
		
		checkHelper.checkDataRow(param, new String[] { "org_code", "mo_code", "adj_type","adj_code", "mtrl_code" }, 3L);
		checkHelper.checkDataRow(param, new String[] { "dev_code_new", "sub_code_new", "pos_code_new", "pole_value_old", "pole_value_new" }, 1L);
		
		String orgCode = param.getString("org_code");
		String moCode = param.getString("mo_code");
		String adjCode = param.getString("adj_code");
		
		// The adjustment header is written first, so it exists even when no location row matches
		// below.
		insertMesMoMtrllocAdj(param, bsMoDb);
		
		// bs_mo_mtrlloc_bak
		DataRow queryMtrllocParam = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(queryMtrllocParam, param, new String[] { "org_code", "mo_code" });
		DataTable moMtrllocTable = smtMoMtrllocAdjCommonService.queryMoMtrlloc(queryMtrllocParam);
		if(moMtrllocTable.isNotEmpty()) {
			for(DataRow moMtrlloc : moMtrllocTable.getRows()) {
				// Each backup row starts with adj_code and then takes all columns of the current
				// location row, which ties the snapshot to this adjustment.
				DataRow insertlocBakRow = DataRowImpl.create();
				insertlocBakRow.setObject("adj_code", adjCode);
				insertlocBakRow.addAll(moMtrlloc);
				masterDaoHelper.insertTable("bs_mo_mtrlloc_bak", insertlocBakRow);
			}
		}
		// bs_mo_mtrlloc
		queryMtrllocParam.clear();
		BsUtils.setColumnCodeAndValueFromRow(queryMtrllocParam, param, new String[] { "org_code", "mo_code" });
		queryMtrllocParam.setString("pl_code",bsMoDb.getString("pl_code"));
		if (param.existsAndNotEmpty("dev_code_new")) {
			queryMtrllocParam.setString("dev_code", param.getString("dev_code_new"));
		}
		if (param.existsAndNotEmpty("sub_code_new")) {
			queryMtrllocParam.setString("sub_code", param.getString("sub_code_new"));
		}
		if (param.existsAndNotEmpty("pos_code_new")) {
			queryMtrllocParam.setString("pos_code", param.getString("pos_code_new"));
		}
		queryMtrllocParam.setString("mtrl_code",param.getString("mtrl_code"));
		DataTable polaMtrllocTable = smtMoMtrllocAdjCommonService.queryMoMtrlloc(queryMtrllocParam);
		for(DataRow mtrlloc : polaMtrllocTable.getRows()) {
			DataRow  updateRow = DataRowImpl.create();
			updateRow.setObject("pole_value",param.getObject("pole_value_new"));
			// The found row's old pole_value and mtrlloc_id are passed as old-column values, so
			// updateTable targets exactly that location row.
			BsUtils.setOldColumnCodeAndValueFromRow(updateRow, mtrlloc, new String[] { "pole_value", "mtrlloc_id" });
			masterDaoHelper.updateTable("bs_mo_mtrlloc", updateRow);
		}

		// When a real position is given (anything but "-"), the other materials at that position,
		// selected with ne_mtrl_code, get the same new pole value. Example: with pos_code_new "P1"
		// and mtrl_code "M1", M1 is updated above and every other material at P1 is updated here.
		if (param.existsAndNotEmpty("pos_code_new") && !"-".equals(param.getString("pos_code_new"))) {
			// bs_mo_mtrlloc
			queryMtrllocParam.clear();
			BsUtils.setColumnCodeAndValueFromRow(queryMtrllocParam, param, new String[] { "org_code", "mo_code" });
			queryMtrllocParam.setString("pl_code",bsMoDb.getString("pl_code"));
			if (param.existsAndNotEmpty("dev_code_new")) {
				queryMtrllocParam.setString("dev_code", param.getString("dev_code_new"));
			}
			if (param.existsAndNotEmpty("sub_code_new")) {
				queryMtrllocParam.setString("sub_code", param.getString("sub_code_new"));
			}
			if (param.existsAndNotEmpty("pos_code_new")) {
				queryMtrllocParam.setString("pos_code", param.getString("pos_code_new"));
			}
			queryMtrllocParam.setString("ne_mtrl_code",param.getString("mtrl_code"));
			DataTable otPolaMtrllocTable = smtMoMtrllocAdjCommonService.queryMoMtrlloc(queryMtrllocParam);
			for(DataRow mtrlloc : otPolaMtrllocTable.getRows()) {
				DataRow  updateRow = DataRowImpl.create();
				updateRow.setObject("pole_value",param.getObject("pole_value_new"));
				BsUtils.setOldColumnCodeAndValueFromRow(updateRow, mtrlloc, new String[] { "pole_value", "mtrlloc_id" });
				masterDaoHelper.updateTable("bs_mo_mtrlloc", updateRow);
			}
		}
		
		
		// Only the adjustment code goes back to the caller.
		DataRow result = DataRowImpl.create();
		result.setString("adj_code", adjCode);
		return result;
	}

	private void insertMesMoMtrllocAdj(DataRow param, DataRow bsMoDb) {
		
		String orgCode = param.getString("org_code");
		String moCode = param.getString("mo_code");
		String adjCode = param.getString("adj_code");
		
		DataRow insertAdjRow = DataRowImpl.create();
		insertAdjRow.setObject("org_code", orgCode);
		insertAdjRow.setObject("adj_code", adjCode);
		insertAdjRow.setObject("mo_code", moCode);
		insertAdjRow.setObject("adj_type", param.getObject("adj_type"));
		insertAdjRow.setObject("prod_code", bsMoDb.getObject("prod_code"));
		insertAdjRow.setObject("pl_code", bsMoDb.getObject("pl_code"));

		insertAdjRow.setObject("dev_code_new", param.getObject("dev_code_new"));
		insertAdjRow.setObject("sub_code_new", param.getObject("sub_code_new"));
		insertAdjRow.setObject("pos_code_new", param.getObject("pos_code_new"));
		
		insertAdjRow.setObject("mtrl_code",param.getObject("mtrl_code"));
		
		insertAdjRow.setObject("pole_value_old", param.getObject("pole_value_old"));
		insertAdjRow.setObject("pole_value_new", param.getObject("pole_value_new"));
		// adj_cause is optional and is stored only when non-empty.
		if (param.existsAndNotEmpty("adj_cause")) {
			insertAdjRow.setObject("adj_cause", param.getObject("adj_cause"));
		}

		// An explicit audit_user in the request replaces the logged-in user and skips the confirm
		// permission check. Without one, the current user must pass checkUrl("confirm") for the
		// order's organization before the row is inserted.
		String auditUser = requestHelper.getUser().getUserCode();
		if (param.existsAndNotEmpty("audit_user")) {
			auditUser = param.getString("audit_user");
		} else {
			authorityHelper.checkUrl("confirm", orgCode);
		}
		insertAdjRow.setObject("audit_user", auditUser);
		masterDaoHelper.insertTable("mes_mo_mtrlloc_adj", insertAdjRow);
	}
}
