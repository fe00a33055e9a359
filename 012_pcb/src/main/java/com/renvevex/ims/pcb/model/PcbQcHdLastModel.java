/*
 * Configures the master data model for final inspection headers in pcb_qc_hd whose pcb_check_type
 * is 4, with item lines, attachments and an unapply log attached as sub models. The constructor
 * sets the SQL, update columns and verification rules once. The overridden hooks and the two POST
 * endpoints pass each row action to PcbQcHdService, supplying check type 4 wherever the service
 * takes one. No table name is set here, and the model code is pcb_qc_hd, the same as the table.
 */
package com.renvevex.ims.pcb.model;

import com.renvevex.ims.common.service.pcb.processinspectionmanage.PcbQcHdService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.SubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UnSubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * <p>
 * Description: 最後驗收的model
 * </p>
 */
@DataModel(value = "pcb/pcbQcHdLast", supportAtt = true)
public class PcbQcHdLastModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation, ConfirmOperation {
	/**
	 * Spring injects this service after construction, and every hook and endpoint below delegates
	 * to it.
	 */
	@Autowired
	private PcbQcHdService pcbQcHdService;

	public PcbQcHdLastModel() {
		// beforeUpdateRow compares against this model code, so the two must change together.
		this.setModelCode("pcb_qc_hd");
		// The joins match the process inspection model, but the where clause keeps only check type
		// 4. component_name is the device group name for component_type 2, the production line
		// name for 3, and null for any other type. Left joins leave the names null when a lookup
		// finds nothing.
		this.setBaseSelectSql("select pcb_qc_hd.*, bs_mtrl.mtrl_name prod_name,bs_mtrl.mtrl_desc prod_desc,\n" +
				"ims_org.org_name,bs_wp.wp_name,bs_wp_pcb.component_type,bs_mo_pcb.pcs_qty,\n" +
				"vi_created_name.created_name,bs_pl.pl_code,bs_pl.pl_name,pcb_dev_group.dev_group_code,\n" +
				"vi_updated_name.updated_name,bs_dev.dev_name,pcb_dev_group.dev_group_name,\n" +
				"case when bs_wp_pcb.component_type = 2 then pcb_dev_group.dev_group_name \n" +
				"when bs_wp_pcb.component_type = 3 then bs_pl.pl_name end component_name,\n" +
				"au_user.user_name audit_user_name,sd_user.user_name sd_user_name, cl_user.user_name cl_user_name\n" +
				"from pcb_qc_hd\n" +
				"left join ims_org on pcb_qc_hd.org_code = ims_org.org_code\n" +
				"left join bs_mo on bs_mo.org_code = pcb_qc_hd.org_code and pcb_qc_hd.mo_code = bs_mo.mo_code\n" +
				"left join bs_mo_pcb on bs_mo_pcb.org_code = pcb_qc_hd.org_code and bs_mo_pcb.mo_code = bs_mo.mo_code\n" +
				"left join bs_mtrl on bs_mtrl.org_code = pcb_qc_hd.org_code and bs_mtrl.mtrl_code = bs_mo.prod_code\n" +
				"left join bs_wp on bs_wp.org_code = pcb_qc_hd.org_code and bs_wp.wp_code = pcb_qc_hd.wp_code\n" +
				"left join bs_wp_pcb on bs_wp_pcb.org_code = pcb_qc_hd.org_code and bs_wp_pcb.wp_code = pcb_qc_hd.wp_code\n" +
				"left join bs_pl on bs_pl.org_code = pcb_qc_hd.org_code and bs_pl.pl_code = pcb_qc_hd.component_code\n" +
				"left join bs_dev on bs_dev.org_code = pcb_qc_hd.org_code and bs_dev.dev_code = pcb_qc_hd.dev_code\n" +
				"left join pcb_dev_group on pcb_dev_group.org_code = pcb_qc_hd.org_code and pcb_dev_group.dev_group_code = pcb_qc_hd.component_code\n" +
				"left join vi_created_name on pcb_qc_hd.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on pcb_qc_hd.updated_by=vi_updated_name.user_code\n" +
				"left join ims_user au_user on pcb_qc_hd.audit_user = au_user.user_code and pcb_qc_hd.org_code = au_user.org_code\n" +
				"left join ims_user cl_user on pcb_qc_hd.cl_user = cl_user.user_code and pcb_qc_hd.org_code = cl_user.org_code\n" +
				"left join ims_user sd_user on pcb_qc_hd.sd_user = sd_user.user_code and pcb_qc_hd.org_code = sd_user.org_code\n" +
				" where pcb_qc_hd.pcb_check_type = 4");
		// Unlike the process inspection model, this update-where list has no exam_qty.
		this.setUpdateWhereColumns("cl_stat", "cl_rs", "check_qty", "mo_code", "dev_code", "dev_group_code",
				"pl_code");

		// cl_code is an auto-code column and also the key by which the item lines are found.
		this.setAutoCodeColumns("cl_code");

		// org_code must relate to ims_org. Unlike the process inspection model, no mo_code or
		// check_qty rule is added here.
		this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));

		// Item lines are matched on :org_code and :cl_code, and no spl_ngqty or ng_item_code rule
		// is attached to them here.
		SubDataModel prjModel = new SubDataModel("pcb_qc_prj");
		prjModel.setBaseSelectSql("select pcb_qc_prj.*,\n" +
				"ims_org.org_name,bs_spl_prj.spl_prj_name,bs_ng_item.ng_item_name,vi_bs_munit.munit_name,\n" +
				"vi_created_name.created_name,qc_spl_sch.spl_sch_name,\n" +
				"vi_updated_name.updated_name\n" +
				"from pcb_qc_prj\n" +
				"left join bs_spl_prj on pcb_qc_prj.org_code = bs_spl_prj.org_code and bs_spl_prj.spl_prj_code = pcb_qc_prj.spl_prj_code\n" +
				"left join bs_ng_item on pcb_qc_prj.org_code = bs_ng_item.org_code and pcb_qc_prj.ng_item_code = bs_ng_item.ng_item_code\n" +
				"left join vi_bs_munit on vi_bs_munit.org_code = pcb_qc_prj.org_code and vi_bs_munit.munit = pcb_qc_prj.unit\n" +
				"left join qc_spl_sch on qc_spl_sch.org_code=pcb_qc_prj.org_code and qc_spl_sch.spl_sch_code=pcb_qc_prj.spl_sch_code\n" +
				"left join ims_org on pcb_qc_prj.org_code = ims_org.org_code\n" +
				"left join vi_created_name on pcb_qc_prj.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on pcb_qc_prj.updated_by=vi_updated_name.user_code\n" +
				"where pcb_qc_prj.org_code=:org_code and pcb_qc_prj.cl_code=:cl_code");
		this.add(prjModel);

		// Attachment sub model, in line with supportAtt = true.
		this.add(new ImsAttsDataModel());

		// Unapply history is found by :global_id and listed with the highest unapplylog_inc first.
		SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
		unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*,vi_updated_name.updated_name from bs_unapply_log\n" +
				"left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code\n" +
				"where bs_unapply_log.unapply_global_id = :global_id");
		unapplyLogModel.setOrderBy("unapplylog_inc desc");
		this.add(unapplyLogModel);
	}

	@Override
	protected void beforeUpdateRow(UpdateRowEventObject event) {
		// Base handling comes before the service check.
		super.beforeUpdateRow(event);

		// Only events carrying model code pcb_qc_hd reach the service; events with any other model
		// code skip it.
		if (java.util.Objects.equals("pcb_qc_hd", event.getModel().getModelCode())) {
			// Check type 4 goes to the service together with the current row and the update type.
			pcbQcHdService.checkQcHd(event.getCurrentRow(), 4, event.getUpdateType());
		}
	}

	@Override
	protected void submitRow(DataRow params, DataRow dataRow) {
		// Submit forwards only the row and check type 4, and drops params.
		pcbQcHdService.submitRow(dataRow, 4);
	}

	@Override
	protected void unSubmitRow(DataRow params, DataRow dataRow) {
		// Unsubmit and confirm forward params and the row without a check type.
		pcbQcHdService.unSubmitRow(params, dataRow);
	}

	@Override
	protected void confirmRow(DataRow params, DataRow dataRow) {
		pcbQcHdService.confirmRow(params, dataRow);
	}

	/**
	 * These public confirm, submit and unsubmit methods delegate to the base class's internal
	 * handling.
	 */
	public DataRow confirm(Params params) {
		return internalConfirm(params);
	}

	public DataRow submit(Params params) {
		return internalSubmit(params);
	}

	public DataRow unSubmit(Params params) {
		return internalUnSubmit(params);
	}

	@ResponseBody
	@RequestMapping(value = "/selectQcPrjData", method = RequestMethod.POST)
	public DataRow selectQcClData(@RequestBody Params params) {
		// POST /selectQcPrjData reads item data through the service with check type 4.
		return pcbQcHdService.selectQcClData(params, 4);
	}

	@ResponseBody
	@RequestMapping(value = "/editQcData", method = RequestMethod.POST)
	public DataRow editQcData(@RequestBody Params params) {
		// Modify authority for the org_code in the request body is checked before the edit reaches
		// the service.
		authorityHelper.checkUrl("modify", params.getString("org_code"));
		return pcbQcHdService.editQcData(params);
	}
}
