/*
 * Defines the data model for work procedures: a bs_wp master row, its bs_wp_mas parallel row, and
 * five child grids for procedure users, device models, product attributes, inspection types and
 * defect items. The constructor sets up the select SQL, the defaults and the verification rules
 * for the master and for each child. The framework then calls the overridden hooks for each row:
 * beforeImportRow and beforeVirtualImportRow check imported rows, beforeUpdateRow sends each row
 * to the checks for its model, and afterUpdateRow checks procedure users again after saving.
 * afterImport and beforeUpdate mark duplicate child rows with an error message. Two POST endpoints
 * let the client check a default value and whether a procedure is referenced.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dao.util.SqlParamUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 基础工序Model病加载配置文件.
 */
@DataModel("bs/bsWp")
public class BsWpModel extends MasterDataModel {

    /**
     * Bs规定的服务.
     */
    @Autowired
    private BsService bsService;

    /**
     * 构造函数.
     */
    public BsWpModel() {
        // The model code is the key that the later getModel and getModelCode comparisons depend
        // on.
        setModelCode("bs_wp");

        // The master select left-joins organisation, phase, two copies of the label-type table
        // (the second aliased bs_lbtype_new for new_lbtype_code), creator and updater names, and
        // bs_wp_mas. Because every join is a left join, a procedure with no matching phase or
        // label type still comes back, with nulls in those columns. wp_kind and wp_dt_type are
        // read from bs_wp_mas, not from bs_wp.
        setBaseSelectSql("select bs_wp.*,\n"
                + "bs_wp_mas.wp_kind,bs_wp_mas.wp_dt_type,\n"
                + "ims_org.org_name,bs_phase.phase_name,bs_phase.phase_type,bs_lbtype.lb_crt_type,\n"
                + "bs_lbtype.lbtype_name "
                + ",bs_lbtype.lbtype_spcl_code "
                + ",bs_lbtype.lpn_type "
                + ",bs_lbtype.lbrule_code "
                + ",bs_lbtype.olbrule_code "
                + ",bs_lbtype.label_temp_code "
                + ",bs_lbtype.lb_stdqty,\n"
                + "bs_lbtype_new.lbtype_name as new_lbtype_name,\n"
                + "bs_lbtype_new.lb_crt_type as new_lb_crt_type,\n"
                + "bs_lbtype_new.lbrule_code as new_lbrule_code,\n"
                + "bs_lbtype_new.olbrule_code as new_olbrule_code,\n"
                + "vi_created_name.created_name,vi_updated_name.updated_name\n"
                + "from bs_wp\n"
                + "left join ims_org on bs_wp.org_code = ims_org.org_code\n"
                + "left join vi_created_name on bs_wp.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on bs_wp.updated_by=vi_updated_name.user_code\n"
                + "left join bs_phase on bs_phase.org_code = bs_wp.org_code and bs_wp.phase_code=bs_phase.phase_code\n"
                + "left join bs_lbtype on bs_lbtype.org_code = bs_wp.org_code and bs_wp.lbtype_code=bs_lbtype.lbtype_code\n"
                + "left join bs_lbtype bs_lbtype_new on bs_lbtype_new.org_code = bs_wp.org_code and bs_lbtype_new.lbtype_code=bs_wp.new_lbtype_code\n"
                + "left join bs_wp_mas on bs_wp_mas.wp_code=bs_wp.wp_code and bs_wp_mas.org_code=bs_wp.org_code \n");

        // bs_wp_mas is registered as a parallel table. beforeUpdateRow writes it explicitly with
        // insertOrUpdate and existsAndDelete when the phase type is 5.
        setParallelTables(new String[]{"bs_wp_mas"});

        // Fills new master rows. For example, a fresh row starts as a collecting procedure
        // (is_clct_wp y) that is not defect handling, unpacking or batch inspection (all n), with
        // cl_lev_type 0, lbwp_dpart_type 0, wp_work_type 1, wp_kind 1 and a null wp_dt_type. These
        // values already satisfy the flag-combination checks in masterDispose.
        setDefaultValueProvider((DataRow values) -> {
            values.setString("is_ngdeal_wp", "n");
            values.setString("is_tf_lb", "n");
            values.setString("is_bat_qc", "n");
            values.setString("is_clct_wp", "y");
            values.setObject("cl_lev_type", 0);
            values.setInt("lbwp_dpart_type", 0);
            values.setString("is_pspl_fst", "n");
            values.setString("is_valid", "y");
            values.setNumeric("ctn_ng_qty", BigDecimal.ZERO);
            values.setInt("wp_work_type", 1);
            values.setInt("wp_kind", 1);
            values.setNull("wp_dt_type");
        });

        // These are the columns the framework is given through setUpdateWhereColumns for the
        // master model.
        setUpdateWhereColumns(new String[]{"phase_code", "org_code", "wp_kind",
                "wp_dt_type", "wp_work_type", "is_tf_lb", "is_bat_qc"});

        // Each UpdateRelationVerificationRule ties a column of the row to a reference table, with
        // a flag value built by CoreUtils.bitOr.
        UpdateRelationVerificationRule orgCodeRelationVerificationRule = new UpdateRelationVerificationRule(
                "org_code", "ims_org", CoreUtils.bitOr(9L));
        addVerificationRule(orgCodeRelationVerificationRule); // org_code校验

        UpdateRelationVerificationRule phaseCodeRelationVerificationRule = new UpdateRelationVerificationRule(
                "phase_code", "bs_phase", CoreUtils.bitOr(2057L));
        addVerificationRule(phaseCodeRelationVerificationRule); // phase_code校验

        UpdateRelationVerificationRule lbtypeCodeRelationVerificationRule = new UpdateRelationVerificationRule(
                "lbtype_code", "bs_lbtype", CoreUtils.bitOr(9L));
        addVerificationRule(lbtypeCodeRelationVerificationRule); // lbtype_code校验

        // The mapping row maps this model's wp_code onto bs_tpstru's wp_code column for the
        // delete-reference rule that follows.
        DataRow wpCodeMap = new DataRowImpl();
        wpCodeMap.setString("wp_code", "wp_code");

        addVerificationRule(new DeleteReferenceVerificationRule("bs_tpstru", wpCodeMap));

        // A second bs_tpstru delete rule maps wp_code onto pre_clct_wp_code. A procedure is
        // therefore checked against both columns of that table before deletion.
        DataRow preWpCodeMap = new DataRowImpl();
        preWpCodeMap.setString("wp_code", "pre_clct_wp_code");

        addVerificationRule(new DeleteReferenceVerificationRule("bs_tpstru", preWpCodeMap));

        // bs_wp_wu(工序用户).
        SubDataModel bsWpWuModel = new SubDataModel("bs_wp_wu");
        // The child select filters on the :org_code and :wp_code parameters, so only the users of
        // one procedure load. bs_wp is joined only to show the parent's phase_code next to each
        // user.
        bsWpWuModel.setBaseSelectSql("select bs_wp_wu.*,\n"
                + "bs_wp.phase_code,bs_wu.wu_name,bs_wu.wu_type,\n"
                + "vi_created_name.created_name,vi_updated_name.updated_name\n"
                + "from bs_wp_wu \n"
                + "left join vi_created_name on bs_wp_wu.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on bs_wp_wu.updated_by=vi_updated_name.user_code\n"
                + "left join bs_wp on bs_wp.org_code = bs_wp_wu.org_code and bs_wp_wu.wp_code=bs_wp.wp_code\n"
                + "left join bs_wu on bs_wu.org_code = bs_wp_wu.org_code and bs_wp_wu.wu_code=bs_wu.wu_code\n"
                + "where bs_wp_wu.org_code=:org_code and bs_wp_wu.wp_code=:wp_code");

        // New user rows default to wu_type 1 and is_valid y.
        bsWpWuModel.setDefaultValueProvider((DataRow values) -> {
            values.setInt("wu_type", 1);
            values.setString("is_valid", "y");
        });

        // wu_code must exist in bs_wu. Beyond this rule, checkFormBsWu and checkBsWpWuSaveOrUpdate
        // also require that the user's phase matches the parent's phase.
        UpdateRelationVerificationRule wuCodeRelationVerificationRule = new UpdateRelationVerificationRule(
                "wu_code", "bs_wu", CoreUtils.bitOr(9L));
        bsWpWuModel.addVerificationRule(wuCodeRelationVerificationRule); // wu_code校验

        addVerificationRule(new UpdateRelationVerificationRule(
                "org_code", "ims_org", CoreUtils.bitOr(9L))); // org_code校验

        // add registers the child so that getModel("bs_wp_wu") in the event hooks returns this
        // same instance. The hooks compare by identity.
        add(bsWpWuModel);

        // bs_wp_devmd(工序设备).
        SubDataModel bsWpDevmdModel = new SubDataModel("bs_wp_devmd");
        // Device-model rows join bs_dev_md on both org_code and dmd_code to show dmd_name and
        // dmd_type.
        bsWpDevmdModel.setBaseSelectSql("select bs_wp_devmd.*,\n"
                + "bs_dev_md.dmd_name,bs_dev_md.dmd_type,\n"
                + "vi_created_name.created_name,vi_updated_name.updated_name\n"
                + "from bs_wp_devmd \n"
                + "left join vi_created_name on bs_wp_devmd.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on bs_wp_devmd.updated_by=vi_updated_name.user_code\n"
                + "left join bs_dev_md on bs_dev_md.org_code = bs_wp_devmd.org_code \n"
                + "and bs_wp_devmd.dmd_code=bs_dev_md.dmd_code\n"
                + "where bs_wp_devmd.org_code=:org_code and bs_wp_devmd.wp_code=:wp_code");

        bsWpDevmdModel.addVerificationRule(new UpdateRelationVerificationRule(
                "org_code", "ims_org", CoreUtils.bitOr(9L))); // org_code校验

        add(bsWpDevmdModel);

        // bs_wp_tp_attr(工序产品属性).
        SubDataModel bsWpTpAttrModel = new SubDataModel("bs_wp_tp_attr");
        // Product-attribute rows for one procedure, with the organisation name and the creator and
        // updater names.
        bsWpTpAttrModel.setBaseSelectSql("select bs_wp_tp_attr.*,\n"
                + "ims_org.org_name,\n"
                + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name\n"
                + "from bs_wp_tp_attr\n"
                + "left join ims_org on bs_wp_tp_attr.org_code = ims_org.org_code\n"
                + "left join vi_created_name on bs_wp_tp_attr.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on bs_wp_tp_attr.updated_by=vi_updated_name.user_code\n"
                + "where bs_wp_tp_attr.org_code=:org_code and bs_wp_tp_attr.wp_code=:wp_code\n");

        // New attribute rows default to tp_attr_type 2 and tp_attr_required n. Under
        // tpAttrImportCheck, a type other than 1 only needs tp_attr_required to be present, so
        // these defaults pass.
        bsWpTpAttrModel.setDefaultValueProvider((DataRow values) -> {
            values.setInt("tp_attr_type", 2);
            values.setString("tp_attr_required", "n");
        });

        bsWpTpAttrModel.addVerificationRule(new UpdateRelationVerificationRule(
                "org_code", "ims_org", CoreUtils.bitOr(9L))); // org_code校验

        // This tp_attr_code relation rule takes an extra column list, naming the bs_tp_attr
        // columns tp_attr_name through unit.
        UpdateRelationVerificationRule tpAttrCodeRelationVerificationRule = new UpdateRelationVerificationRule(
                "tp_attr_code", "bs_tp_attr", CoreUtils.bitOr(9L),
                new String[]{"tp_attr_name", "tp_attr_desc", "tp_attr_type", "tp_attr_std",
                	"defaut_value", "unit"});

        bsWpTpAttrModel.addVerificationRule(tpAttrCodeRelationVerificationRule); // tp_attr_code校验

        add(bsWpTpAttrModel);

        // bs_wp_qctp(工序检验类型).
        SubDataModel bsWpQctpModel = new SubDataModel("bs_wp_qctp");
        // Inspection-type rows join qc_qctp_type on org_code and qctp_code for qctp_name and
        // qcorder. checkBsWpQctp also copies these two columns into the row during saving.
        bsWpQctpModel.setBaseSelectSql("select bs_wp_qctp.*,\n"
                + "qc_qctp_type.qctp_name,\n"
                + "qc_qctp_type.qcorder,\n"
                + "ims_org.org_name,\n"
                + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name\n"
                + "from bs_wp_qctp\n"
                + "left join ims_org on bs_wp_qctp.org_code = ims_org.org_code\n"
                + "left join vi_created_name on bs_wp_qctp.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on bs_wp_qctp.updated_by=vi_updated_name.user_code\n"
                + "left join qc_qctp_type on bs_wp_qctp.org_code =qc_qctp_type.org_code and bs_wp_qctp.qctp_code =qc_qctp_type.qctp_code \n"
                + "where bs_wp_qctp.org_code=:org_code and bs_wp_qctp.wp_code=:wp_code\n");

        bsWpQctpModel.addVerificationRule(new UpdateRelationVerificationRule(
                "org_code", "ims_org", CoreUtils.bitOr(9L))); // org_code校验

        // This qctp_code relation rule lists qctp_name and qcorder as extra columns and uses a
        // different bitOr value from the other rules.
        UpdateRelationVerificationRule qctpCodeRelationVerificationRule = new UpdateRelationVerificationRule(
                "qctp_code", "qc_qctp_type", CoreUtils.bitOr(1033L),
                new String[]{"qctp_name", "qcorder"});

        bsWpQctpModel.addVerificationRule(qctpCodeRelationVerificationRule);

        add(bsWpQctpModel);

        // bs_wp_ng_item(工序不良项).
        SubDataModel bsWpNgItemModel = new SubDataModel("bs_wp_ng_item");
        // Defect-item rows use aliases: a is the item link, b the procedure, c the defect item and
        // d its defect type. d is joined through c, so ng_type_name is only present when the
        // defect item exists.
        bsWpNgItemModel.setBaseSelectSql("select a.*,b.wp_name,c.ng_item_name,c.ng_type_code,c.ng_level,d.ng_type_name,\n"
                + "ims_org.org_name,\n"
                + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name\n"
                + "from bs_wp_ng_item a\n"
                + "left join bs_wp b on a.wp_code =b.wp_code and a.org_code =b.org_code \n"
                + "left join bs_ng_item c on a.org_code =c.org_code and a.ng_item_code =c.ng_item_code \n"
                + "left join bs_ng_type d on c.org_code =d.org_code and c.ng_type_code =d.ng_type_code \n"
                + "left join ims_org on a.org_code = ims_org.org_code\n"
                + "left join vi_created_name on a.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on a.updated_by=vi_updated_name.user_code\n"
                + "where a.org_code=:org_code and a.wp_code=:wp_code\n");

        // ng_item_code must exist in bs_ng_item. beforeVirtualImportRow also copies that item's
        // name, type and level into imported rows.
        UpdateRelationVerificationRule ngItemCodeRelationVerificationRule = new UpdateRelationVerificationRule(
                "ng_item_code", "bs_ng_item", CoreUtils.bitOr(9L));

        bsWpNgItemModel.addVerificationRule(ngItemCodeRelationVerificationRule);

        bsWpNgItemModel.setDefaultValueProvider((DataRow values) -> {
            values.setString("is_valid", "y");
        });

        add(bsWpNgItemModel);
    }

    /**
     * Runs for each imported row, but only rows of the master model are checked. Child rows are
     * handled in beforeVirtualImportRow.
     */
    @Override
    public void beforeImportRow(final AbstractModel model, final ModelDto modelDto, final DataRow dataRow) {
        if (model == this) {
        	// Order matters here. importBsWpIsBatQc first fills a missing cl_lev_type with 0 when
        	// is_bat_qc is n, so the later checks read a filled value.
        	importBsWpIsBatQc(dataRow);

        	mainTableImportCheck(dataRow);
        }
    }
    
	/**
	 * Requires lbtf_type to agree with is_tf_lb: 0 when is_tf_lb is n, and non-zero otherwise. For
	 * example, is_tf_lb n with lbtf_type 2 raises bs.msg.2592, and is_tf_lb y with lbtf_type 0
	 * raises the same key. Only insert and update are checked, and the check is skipped when
	 * either column is missing or empty.
	 */
	private void checkBsWpLbtfType(final UpdateRowEventObject event) {
		if (!"insert".equals(event.getUpdateType()) && !"update".equals(event.getUpdateType())) {
			return;
		}

		final DataRow dataRow = event.getCurrentRow();

		if (dataRow.notExistsOrIsEmpty("is_tf_lb") || dataRow.notExistsOrIsEmpty("lbtf_type")) {
			return;
		}

		final String isTfLb = dataRow.getString("is_tf_lb");
		final int lbtfType = dataRow.getInt("lbtf_type");

		if ("n".equals(isTfLb)) {
			if (0 != lbtfType) {
				final String val1 = columnMapHelper.getColumnValueName("is_tf_lb", isTfLb);
				final String val2 = columnMapHelper.getColumnValueName("lbtf_type", lbtfType);
				final String msg = messageHelper.getAsFormat("bs.msg.2592",
						messageHelper.getColumn("is_tf_lb"), val1, messageHelper.getColumn("lbtf_type"), val2);
				throw new BusinessException(msg);
			}

			return;
		}

		// Any is_tf_lb value other than n reaches this point, so it requires a non-zero lbtf_type.
		if (0 == lbtfType) {
			final String val1 = columnMapHelper.getColumnValueName("is_tf_lb", isTfLb);
			final String val2 = columnMapHelper.getColumnValueName("lbtf_type", lbtfType);
			final String msg = messageHelper.getAsFormat("bs.msg.2592",
					messageHelper.getColumn("is_tf_lb"), val1, messageHelper.getColumn("lbtf_type"), val2);
			throw new BusinessException(msg);
		}
	}

	/**
	 * Import-time rules for procedures whose phase has type 5. Nothing is checked when phase_code
	 * is missing or empty. Each rule throws at the first failing combination.
	 */
	private void mainTableImportCheck(final DataRow dataRow) {
    	if (dataRow.existsAndNotEmpty("phase_code")) {
			DataRow params = new DataRowImpl();
			params.setString("org_code", dataRow.getString("org_code"));
			params.setString("phase_code", dataRow.getString("phase_code"));

			// The phase row is looked up with the row's own org_code and phase_code. checkData
			// returns the bs_phase row that the phase_type test below reads.
			DataRow phaseDataRow = checkHelper.checkData("bs_phase", params, 9L);

			if (phaseDataRow.getInt("phase_type") == 5) {
				// wp_kind 2 or 3 must leave wp_dt_type empty. For example, wp_kind 3 with
				// wp_dt_type filled fails with common.condition.value.must.empty. wp_kind 1 may
				// carry a value.
				if (dataRow.existsAndNotEmpty("wp_kind")
						&& ((dataRow.getInt("wp_kind") == 2) || (dataRow.getInt("wp_kind") == 3))
						&& dataRow.existsAndNotEmpty("wp_dt_type")) {
					String errorMessage = messageHelper.getAsFormat("common.condition.value.must.empty",
							messageHelper.getColumn("wp_kind"),
							columnMapHelper.getColumnValueName("wp_kind", dataRow.getInt("wp_kind")),
							messageHelper.getColumn("wp_dt_type"));
					throw new BusinessException(errorMessage);
				}

				// Under a type-5 phase, is_ngdeal_wp y is rejected outright, with the phase type's
				// display name in bs.msg.2755.
				if (dataRow.existsAndNotEmpty("is_ngdeal_wp") && "y".equals(dataRow.getString("is_ngdeal_wp"))) {
					throw new BusinessException(
							messageHelper.getAsFormat("bs.msg.2755",
									columnMapHelper.getColumnValueName("phase_type", phaseDataRow.getInt("phase_type"))));
				}

				// Batch inspection together with cl_lev_type 2 is rejected. Other levels pass this
				// check.
				if (dataRow.existsAndNotEmpty("is_bat_qc") && "y".equals(dataRow.getString("is_bat_qc"))
						&& dataRow.existsAndNotEmpty("cl_lev_type") && dataRow.getInt("cl_lev_type") == 2) {
					String errorMessage = messageHelper.getAsFormat("bs.msg.2754",
							messageHelper.getColumn("is_bat_qc"), messageHelper.getColumn("cl_lev_type"),
							columnMapHelper.getColumnValueName("cl_lev_type", dataRow.getInt("cl_lev_type")));
					throw new BusinessException(errorMessage);
				}

				// 此段代码校验Excel主档导入时标签部件类型是否为0
				final int lbwpDpartType = dataRow.getInt("lbwp_dpart_type");
				// lbwp_dpart_type must be 0 under a type-5 phase. For example, 1 fails with
				// bs.msg.2592, naming phase_type and the part type.
				if (0 != lbwpDpartType) {
					final String val1 = columnMapHelper.getColumnValueName("phase_type", phaseDataRow.getInt("phase_type"));
					final String val2 = columnMapHelper.getColumnValueName("lbwp_dpart_type", lbwpDpartType);
					final String errorMessage = messageHelper.getAsFormat("bs.msg.2592",
							messageHelper.getColumn("phase_type"), val1,
							messageHelper.getColumn("lbwp_dpart_type"), val2);
					throw new BusinessException(errorMessage);
				}
			}
		}
	}

    /**
     * Normalises and checks cl_lev_type against is_bat_qc for an imported row. With is_bat_qc n, a
     * missing or empty cl_lev_type becomes 0. With is_bat_qc y, an empty one is an error. With y
     * and no cl_lev_type column at all, nothing happens here.
     */
    private void importBsWpIsBatQc(final DataRow dataRow) {
    	String isBatQc = dataRow.getString("is_bat_qc");
		if ("n".equals(isBatQc)) {
			if(dataRow.notExists("cl_lev_type")) {
				dataRow.setInt("cl_lev_type", 0);
			}
			if (dataRow.existsAndIsEmpty("cl_lev_type")) {
				dataRow.setInt("cl_lev_type", 0);
			}
			
		}
		// existsAndIsEmpty only catches a present but empty cell. A column that is completely
		// absent is left for the save-time checks.
		if("y".equals(isBatQc)&&dataRow.existsAndIsEmpty("cl_lev_type")) {
			String errorMessage = messageHelper.getAsFormat("common.condition.value.not.empty",
					messageHelper.get("column.is_bat_qc"), columnMapHelper.getColumnValueName("is_bat_qc", isBatQc),
					messageHelper.get("column.cl_lev_type"));
			throw new BusinessException(errorMessage);
		}
	}
	

	/**
     * 更新前处理.
     *
     * @param event 更新行事件参数对象
     */
    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        // Master-row checks come first. wp_code may not contain a comma, then masterDispose runs
        // its chain of checks by update type. This block runs before the phase lookup below, so
        // those rules fail first.
        if (this == event.getModel()) {
            final DataRow currentRow = event.getCurrentRow();
            if (currentRow.existsAndNotEmpty("wp_code")) {
                checkHelper.checkValueNotInclude(currentRow, "wp_code", ",");
            }
            masterDispose(event);
        }

        // Child rows go to their own checks, matched by identity with the registered child models.
        // Rows of bs_wp_tp_attr are handled further down.
        if (event.getModel() == getModel("bs_wp_wu")) {
            checkBsWpWu(event);
        }

        if (event.getModel() == getModel("bs_wp_devmd")) {
            checkBsWpDevmd(event);
        }

        if (event.getModel() == getModel("bs_wp_qctp")) {
            checkBsWpQctp(event);
        }
        
        // These flags come from the event's update type, so one master row takes exactly one of
        // the insert, update or delete paths below.
        DataRow currentRow = event.getCurrentRow();
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());
        if (event.getModel() == this) {
        	if (isInsert) {
				// On insert, wp_code may not be the single character "-".
				checkHelper.checkValueNotEqual(currentRow, "wp_code", "-");
        	}
        	
        	// The phase is looked up again with getStringOrOld, so the insert, update and delete
        	// paths all build the lookup row from it.
        	DataRow phaseParam = new DataRowImpl();
			phaseParam.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
			phaseParam.setString("phase_code", DataRowUtils.getStringOrOld(currentRow, "phase_code"));

			DataRow bsPhase = checkHelper.checkData("bs_phase", phaseParam, 1L);

			// Only type-5 phases keep a bs_wp_mas row. Under other phases, wp_kind and wp_dt_type
			// are not written to bs_wp_mas by this method.
			if (bsPhase.getInt("phase_type") == 5) {
				
				// checkWpWorkType runs for every update type, delete included, before bs_wp_mas is
				// written.
				checkWpWorkType(currentRow);
				
        		if (isInsert || isUpdate) {
					// On update, a wp_kind other than 1 clears wp_dt_type before saving. For
					// example, changing wp_kind to 2 saves wp_dt_type as null in bs_wp_mas. An
					// insert keeps whatever wp_dt_type it was given.
					if (isUpdate && DataRowUtils.getIntOrOld(currentRow, "wp_kind") != 1) {
						currentRow.setNull("wp_dt_type");
					}

					// The same current row is written to bs_wp_mas, keeping the parallel row in
					// step with the master on every insert and update.
					insertOrUpdate("bs_wp_mas", currentRow);
            	}
        		// Deleting the master removes the matching bs_wp_mas row through existsAndDelete.
        		if (isDelete) {
        			existsAndDelete("bs_wp_mas", currentRow);        			
        		}
        	}
        }
        
		if (event.getModel() == getModel("bs_wp_tp_attr")) {

			// The duplicate check for attribute rows only covers inserts whose row carries
			// _import_type_.
			if ("insert".equals(event.getUpdateType())
					&& event.getCurrentRow().exists("_import_type_")) {

				// The where clause grows only with columns that are present and non-empty.
				// columnMsg collects their names and values for the error message.
				String sql = "select * from bs_wp_tp_attr where 1=1 ";
				String columnMsg = "";

				if (currentRow.existsAndNotEmpty("org_code")) {
					sql += " and org_code = :org_code";
					columnMsg += checkHelper.getColumnNameAndValue(currentRow, new String[] { "org_code" });
				}
				if (currentRow.existsAndNotEmpty("wp_code")) {
					sql += " and wp_code = :wp_code";
					columnMsg += "、" + checkHelper.getColumnNameAndValue(currentRow, new String[] { "wp_code" });
				}
				if (currentRow.existsAndNotEmpty("tp_attr_code")) {
					sql += " and tp_attr_code = :tp_attr_code";
					columnMsg += "、" + checkHelper.getColumnNameAndValue(currentRow, new String[] { "tp_attr_code" });
				}

				// The query only runs when at least one named parameter was added. A bare "where
				// 1=1" would match any row in the table.
				Collection<String> paramsList = SqlParamUtils.geParamList(sql);
				if (CollectionUtils.isNotEmpty(paramsList)) {
					// Any existing row with the same present key columns rejects the insert with
					// bs.msg.0266.
					DataRow existDataRow = masterDaoHelper.selectOne(sql, currentRow);

					if (existDataRow != null) {
						String message = messageHelper.getAsFormat("bs.msg.0266", columnMsg,
								existDataRow.getString("agv_point_code"));
						throw new BusinessException(message);
					}
				}

			}
		}
    }
    
	/**
	 * Rejects four flag combinations using old-or-current values. wp_work_type 2 allows neither
	 * unpacking (mas.msg.0773) nor batch inspection (mas.msg.0774), and wp_kind 2 allows neither
	 * of them either (mas.msg.0777, mas.msg.0778). For example, is_bat_qc y with wp_kind 2 fails
	 * with mas.msg.0778.
	 */
	private void checkWpWorkType(DataRow row) {
		// The first matching rule decides the message. A row that is both unpacking and batch
		// inspection with wp_work_type 2 reports mas.msg.0773.
		if ("y".equals(DataRowUtils.getStringOrOld(row, "is_tf_lb")) && DataRowUtils.getIntOrOld(row, "wp_work_type") == 2) {
			throw new BusinessException(messageHelper.getAsFormat("mas.msg.0773"));
		}
		if ("y".equals(DataRowUtils.getStringOrOld(row, "is_bat_qc")) && DataRowUtils.getIntOrOld(row, "wp_work_type") == 2) {
			throw new BusinessException(messageHelper.getAsFormat("mas.msg.0774"));
		}
		
		if (2 == DataRowUtils.getIntOrOld(row, "wp_kind") && "y".equals(DataRowUtils.getStringOrOld(row, "is_tf_lb"))) {
			throw new BusinessException(messageHelper.getAsFormat("mas.msg.0777"));
		}
		
		if (2 == DataRowUtils.getIntOrOld(row, "wp_kind") && "y".equals(DataRowUtils.getStringOrOld(row, "is_bat_qc"))) {
			throw new BusinessException(messageHelper.getAsFormat("mas.msg.0778"));
		}
	}

    /**
	 * 检查工序设备的数据.
	 * 
	 * @param event 更新事件行对象
	 */
	private void checkBsWpDevmd(final UpdateRowEventObject event) {
		// Device rows currently only need the device model to exist.
		checkFormBsDevMd(event);
	}

	private void checkFormBsDevMd(final UpdateRowEventObject event) {
		if (!"update".equals(event.getUpdateType())
				&& !"insert".equals(event.getUpdateType())) {
			return;
		}

		final DataRow currentRow = event.getCurrentRow();
		// dmd_code is looked up only when the column is in the row, so an update that leaves it
		// out is not re-checked.
		if (!currentRow.exists("dmd_code")) {
			return;
		}

		// The check row names the model to check, its key columns and a check_type, in the form
		// checkHelper.checkData takes.
		DataRow in = new DataRowImpl();
		in.setString("model_code", "bs_dev_md");
		in.setObject("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
        in.setObject("dmd_code", DataRowUtils.getStringOrOld(currentRow, "dmd_code"));
        in.setLong("check_type", 9L);

        checkHelper.checkData(in);
	}

    /**
     * 检查工序用户的数据.
     *
     * @param event 更新事件行对象
     */
    private void checkBsWpWu(final UpdateRowEventObject event) {
        // The user must first exist and match the parent's phase, then it must not already be
        // linked to this procedure.
        checkFormBsWu(event);
        checkFormBsWpWuAdd(event);
    }
    
    /**
	 * 检查工序检验类型的数据.
	 * 
	 * @param event 更新事件行对象
	 */
	private void checkBsWpQctp(final UpdateRowEventObject event) {
		// Saves and imports of inspection types are checked here. The allowed qctp_spcl values
		// depend on the parent's wp_kind.
		if (!"update".equals(event.getUpdateType())
				&& !"insert".equals(event.getUpdateType())) {
			return;
		}

		final DataRow currentRow = event.getCurrentRow();
		final DataRow parentRow = event.getParentRow();

		// org_code comes from the parent row, and qctp_code from the child row.
		DataRow tpwpQctpParam = DataRowImpl.create();
		tpwpQctpParam.setObject("org_code", DataRowUtils.getStringOrOld(parentRow, "org_code"));
		tpwpQctpParam.setObject("qctp_code", DataRowUtils.getStringOrOld(currentRow, "qctp_code"));

		// With wp_kind 2, qctp_spcl values 2 and 3 are allowed. Any other kind allows only 3. For
		// example, a type whose qctp_spcl is 2 is accepted under a wp_kind 2 procedure and
		// rejected under wp_kind 1.
		if (DataRowUtils.getIntOrOld(parentRow, "wp_kind") == 2) {
			tpwpQctpParam.setObject("_stat_values_in_qctp_spcl", Arrays.asList(2, 3));
			DataRow qcQctpTypeRow = checkHelper.checkData("qc_qctp_type", tpwpQctpParam, 41L);
			// qctp_name and qcorder are copied from the matched type into the row, so the saved
			// row carries them.
			currentRow.setObject("qctp_name", qcQctpTypeRow.getObject("qctp_name"));
			currentRow.setNumeric("qcorder", qcQctpTypeRow.getNumeric("qcorder"));

		} else {
			tpwpQctpParam.setObject("_stat_values_in_qctp_spcl", Arrays.asList(3));
			DataRow qcQctpTypeRow = checkHelper.checkData("qc_qctp_type", tpwpQctpParam, 41L);
			currentRow.setObject("qctp_name", qcQctpTypeRow.getObject("qctp_name"));
			currentRow.setNumeric("qcorder", qcQctpTypeRow.getNumeric("qcorder"));
		}

	}

    /**
     * 检查工序用户不能重复添加.
     *
     * @param event 修改事件行对象
     */
    private void checkFormBsWpWuAdd(final UpdateRowEventObject event) {
        // Rejects a second link between the same user and procedure. The org_code, wu_code and
        // wp_code values are read through getObjectOrOld.
        if (!"update".equals(event.getUpdateType())
                && !"insert".equals(event.getUpdateType())) {
            return;
        }

        final DataRow currentRow = event.getCurrentRow();

        // With no wu_code given there is no key to check, so the method returns.
        if (currentRow.notExistsOrIsEmpty("wu_code")) {
            return;
        }

        String sql = "select org_code,wp_code,wu_code from bs_wp_wu \n"
                + "where org_code=:org_code and wu_code=:wu_code and wp_code=:wp_code";

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", DataRowUtils.getObjectOrOld(currentRow, "org_code"));
        temp.setObject("wu_code", DataRowUtils.getObjectOrOld(currentRow, "wu_code"));
        temp.setObject("wp_code", DataRowUtils.getObjectOrOld(currentRow, "wp_code"));

        // This query looks for an existing row with these three values. hasData decides whether
        // the common.record.multi.column.exists error is raised.
        if (masterDaoHelper.hasData(sql, temp)) {
            String message = messageHelper.getAsFormat("common.record.multi.column.exists",
                    checkHelper.getColumnNameAndValue(temp, new String[] { "wu_code" }));
            throw new BusinessException(message);
        }
    }

    /**
     * 检查工序用户的数据.
     *
     * @param event 更新事件行对象
     */
    private void checkFormBsWu(final UpdateRowEventObject event) {
        // Requires the linked user to exist in bs_wu and to belong to the same phase as the parent
        // procedure.
        if (!"update".equals(event.getUpdateType())
                && !"insert".equals(event.getUpdateType())) {
            return;
        }

        final DataRow currentRow = event.getCurrentRow();
        final DataRow parentRow = event.getParentRow();

        // notExists skips only rows without the column. An empty wu_code still goes to the lookup.
        if (currentRow.notExists("wu_code")) {
            return;
        }

        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_wu");
        in.setObject("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
        in.setObject("wu_code", DataRowUtils.getStringOrOld(currentRow, "wu_code"));
        in.setLong("check_type", 9L);

        DataRow dataRow = checkHelper.checkData(in);
        String phaseCode = DataRowUtils.getStringOrOld(parentRow, "phase_code");
        String currentPhaseCode = dataRow.getString("phase_code");
        // The user's phase must equal the parent's phase. For example, a user on phase P2 linked
        // under a P1 procedure fails with common.column.stat.not.opt, which shows both values.
        if (!currentPhaseCode.equals(phaseCode)) {
            String message = messageHelper.getAsFormat("common.column.stat.not.opt",
                    messageHelper.get("column.wu_code"), currentRow.getString("wu_code"),
                    messageHelper.get("column.phase_code"), dataRow.getString("phase_code"));
            throw new BusinessException(message);
        }
    }

    /**
     * Runs the master checks in a fixed order. The first failing check throws, so later checks
     * never see that row. Each check filters by update type itself, and only the first handles
     * deletes.
     */
    private void masterDispose(final UpdateRowEventObject event) {
        checkMasterDelete(event); // 删除时校验
        checkPhase(event); // 校验节点类型
        checkIsNgdealWp(event); // 校验是否为不良品工序
        checkIsClctWp(event);// 校验是否采集工序
        checkNewBsLbtype(event);// 校验新标签类型
        checkIsBatQc(event);// 校验是否批量检验
        checkIsTfLb(event); // 校验是否拆包工序
        checkLbwpDpartType(event); // 校验标签部件类型
        checkCtnNgQty(event);// 校验容器数量
        checkDataTransType(event);//非单纯采集工序时，传输方式必须为1
        checkWpIsCited(event);//校验是否已经被引用
    }

	/**
	 * Insert only. When all four columns are present, data_trans_type must be 1 unless the row is
	 * a plain collecting procedure. For example, is_clct_wp y, is_bat_qc y, is_ngdeal_wp n and
	 * data_trans_type 2 fails. The same row with is_bat_qc n passes with any data_trans_type.
	 */
	private void checkDataTransType(final UpdateRowEventObject event) {
		if (!"insert".equals(event.getUpdateType())) {
			return;
		}

		final DataRow currentRow = event.getCurrentRow();

		// If any of the four columns is missing or empty, the check is skipped.
		if (currentRow.notExistsOrIsEmpty("is_clct_wp") || currentRow.notExistsOrIsEmpty("is_bat_qc")
				|| currentRow.notExistsOrIsEmpty("is_ngdeal_wp") || currentRow.notExistsOrIsEmpty("data_trans_type")) {
			return;
		}
		if ("y".equals(currentRow.getString("is_clct_wp")) && "n".equals(currentRow.getString("is_bat_qc"))
				&& "n".equals(currentRow.getString("is_ngdeal_wp"))) {
			return;
		}
		if (1 == currentRow.getInt("data_trans_type")) {
			return;
		}

		// The message lists the three flags with their values next to data_trans_type.
		final String message = checkHelper.getColumnNameAndValue(currentRow,
				new String[] { "is_clct_wp", "is_bat_qc", "is_ngdeal_wp" });
		final String msg = checkHelper.getMultiColumnStatNotOptMsg(currentRow, message, "data_trans_type");
		throw new BusinessException(msg);
	}

	/**
	 * 校验容器数量范围.
	 *
	 * @param event 更新行事件参数对象
	 */
	private void checkCtnNgQty(final UpdateRowEventObject event) {
		// On insert, a given ctn_ng_qty must lie between zero and DbConstants.QTY_MAX_VALUE. An
		// empty value is left to the default of zero.
		if ("insert".equals(event.getUpdateType())) {
			final DataRow currentRow = event.getCurrentRow();
			if (currentRow.notExistsOrIsEmpty("ctn_ng_qty")) {
				return;
			}
			checkHelper.checkNumberDataRow(currentRow, "ctn_ng_qty", 131072L,
					BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE);
		}
	}

	/**
     * 校验标签部件类型加载.
     *
     * @param event 更新行事件参数对象
     */
    private void checkLbwpDpartType(final UpdateRowEventObject event) {
        // Unpacking, defect-handling and batch-inspection procedures must keep lbwp_dpart_type at
        // 0. The check needs all four columns present.
        if (!"insert".equals(event.getUpdateType())
                && !"update".equals(event.getUpdateType())) {
            return;
        }

        final DataRow currentRow = event.getCurrentRow();

        if (currentRow.notExists("is_ngdeal_wp") || currentRow.notExists("is_tf_lb")
                || currentRow.notExists("is_bat_qc") || currentRow.notExists("lbwp_dpart_type")) {
            return;
        }

        final String isNgdealWp = currentRow.getString("is_ngdeal_wp");
        final String isTfLb = currentRow.getString("is_tf_lb");
        final String isBatQc = currentRow.getString("is_bat_qc");

        // All three flags are tested before throwing, and each match overwrites msg. The last
        // match names the flag in the error. For example, is_ngdeal_wp y and is_bat_qc y with
        // lbwp_dpart_type 1 report is_bat_qc.
        boolean flag = false;
        String msg = null;

        if ("y".equals(isNgdealWp)) {
            final int lbwpDpartType = currentRow.getInt("lbwp_dpart_type");
            if (0 != lbwpDpartType) {
                flag = true;
                final String val1 = columnMapHelper.getColumnValueName("is_ngdeal_wp", isNgdealWp);
                final String val2 = columnMapHelper.getColumnValueName("lbwp_dpart_type", lbwpDpartType);
                msg = messageHelper.getAsFormat("bs.msg.2592",
                        messageHelper.getColumn("is_ngdeal_wp"), val1, messageHelper.getColumn("lbwp_dpart_type"), val2);
            }
        }

        if ("y".equals(isTfLb)) {
            final int lbwpDpartType = currentRow.getInt("lbwp_dpart_type");
            if (0 != lbwpDpartType) {
                flag = true;
                final String val1 = columnMapHelper.getColumnValueName("is_tf_lb", isTfLb);
                final String val2 = columnMapHelper.getColumnValueName("lbwp_dpart_type", lbwpDpartType);
                msg = messageHelper.getAsFormat("bs.msg.2592",
                        messageHelper.getColumn("is_tf_lb"), val1, messageHelper.getColumn("lbwp_dpart_type"), val2);
            }
        }

        if ("y".equals(isBatQc)) {
            final int lbwpDpartType = currentRow.getInt("lbwp_dpart_type");
            if (0 != lbwpDpartType) {
                flag = true;
                final String val1 = columnMapHelper.getColumnValueName("is_bat_qc", isBatQc);
                final String val2 = columnMapHelper.getColumnValueName("lbwp_dpart_type", lbwpDpartType);
                msg = messageHelper.getAsFormat("bs.msg.2592",
                        messageHelper.getColumn("is_bat_qc"), val1, messageHelper.getColumn("lbwp_dpart_type"), val2);
            }
        }

        if (flag) {
            throw new BusinessException(msg);
        }
    }

    /**
     * 校验是否为拆包工序.
     *
     * @param event 更新行事件参数对象
     */
    private void checkIsTfLb(final UpdateRowEventObject event) {
        // An unpacking procedure may not also be batch inspection and may not carry an
        // lbtype_code.
        if (!"insert".equals(event.getUpdateType())
                && !"update".equals(event.getUpdateType())) {
            return;
        }

        final DataRow currentRow = event.getCurrentRow();

        // Both flags must be in the row. Otherwise the combination is not checked.
        if (currentRow.notExists("is_tf_lb") || currentRow.notExists("is_bat_qc")) {
            return;
        }

        final String isTfLb = currentRow.getString("is_tf_lb");
        final String isBatQc = currentRow.getString("is_bat_qc");

        // Only n ends the check early. Any other is_tf_lb value is treated like y for the two
        // checks below.
        if ("n".equals(isTfLb)) {
            return;
        }

        if ("y".equals(isBatQc)) {
            String message = messageHelper.getAsFormat("common.column.stat.not.opt",
                    messageHelper.get("column.is_tf_lb"), columnMapHelper
                            .getColumnValueName("is_tf_lb", currentRow.getString("is_tf_lb")),
                    messageHelper.get("column.is_bat_qc"), columnMapHelper
                    .getColumnValueName("is_bat_qc", currentRow.getString("is_bat_qc")));
            throw new BusinessException(message);
        }

		// An unpacking procedure must leave lbtype_code empty (bs.msg.2595). new_lbtype_code is
		// checked separately by checkNewBsLbtype.
		if (currentRow.existsAndNotEmpty("lbtype_code")) {
			final String val1 = columnMapHelper.getColumnValueName("is_tf_lb", isTfLb);
			final String msg = messageHelper.getAsFormat("bs.msg.2595",
					messageHelper.getColumn("is_tf_lb"), val1, messageHelper.getColumn("lbtype_code"));
			throw new BusinessException(msg);
		}
	}

    /**
     * 删除时校验.
     *
     * @param event 新事件行对象
     */
    private void checkMasterDelete(final UpdateRowEventObject event) {
        // The delete-reference checks run only for deletes. Each looks in another table and throws
        // common.delete.reference.error on the first hit.
        if (!"delete".equals(event.getUpdateType())) {
            return;
        }

        checkDelBsWpmtrlDt(event);
        checkDelBsPhasePrm(event);
        checkDelBsPhasePrmTemp(event);
    }

    /**
     * Blocks deletion while bs_phase_prm still holds this procedure code as the value of parameter
     * mesp0079 for the same org and phase.
     */
    private void checkDelBsPhasePrmTemp(final UpdateRowEventObject event) {
        DataRow currentRow = event.getCurrentRow();

        // The parameter value is compared with wp_code, so the stored phase parameter refers to
        // the procedure by its code.
        String sql = "select 1 from bs_phase_prm\n"
                + " where phase_prm_code =:phase_prm_code and phase_prm_value =:wp_code \n"
                + " and org_code =:org_code and phase_code =:phase_code ";

        DataRow temp = new DataRowImpl();
        temp.setObject("phase_prm_code", "mesp0079");
        temp.setObject("wp_code", DataRowUtils.getStringOrOld(currentRow, "wp_code"));
        temp.setObject("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
        temp.setObject("phase_code", DataRowUtils.getStringOrOld(currentRow, "phase_code"));

        if (masterDaoHelper.hasData(sql, temp)) {
            throw new BusinessException(messageHelper.getAsFormat("common.delete.reference.error",
                    messageHelper.get("column.wp_code"), DataRowUtils.getStringOrOld(currentRow, "wp_code"),
                    messageHelper.get("phase_prm_name_key.mesp0079")));
        }
    }

    /**
     * Works like the check above, but for parameter mesp0010.
     */
    private void checkDelBsPhasePrm(final UpdateRowEventObject event) {
        DataRow currentRow = event.getCurrentRow();

        String sql = "select 1 from bs_phase_prm\n"
                + " where phase_prm_code =:phase_prm_code and phase_prm_value =:wp_code \n"
                + " and org_code =:org_code and phase_code =:phase_code ";

        DataRow temp = new DataRowImpl();
        temp.setObject("phase_prm_code", "mesp0010");
        temp.setObject("wp_code", DataRowUtils.getStringOrOld(currentRow, "wp_code"));
        temp.setObject("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
        temp.setObject("phase_code", DataRowUtils.getStringOrOld(currentRow, "phase_code"));

        if (masterDaoHelper.hasData(sql, temp)) {
            throw new BusinessException(messageHelper.getAsFormat("common.delete.reference.error",
                    messageHelper.get("column.wp_code"), DataRowUtils.getStringOrOld(currentRow, "wp_code"),
                    messageHelper.get("phase_prm_name_key.mesp0010")));
        }
    }

    /**
     * Blocks deletion while a bs_wpmtrl_dt row uses this procedure under a bs_wpmtrl header of the
     * same organisation.
     */
    private void checkDelBsWpmtrlDt(final UpdateRowEventObject event) {
        DataRow currentRow = event.getCurrentRow();

        // The query binds :old_wp_code and :old_org_code straight from the current row, so a
        // delete row must carry those two old_ columns.
        String sql = "select 1 from bs_wpmtrl_dt where wp_code =:old_wp_code and  wp_mrmlps_code in (select wp_mrmlps_code  from bs_wpmtrl where  org_code =:old_org_code)";

        if (masterDaoHelper.hasData(sql, currentRow)) {
            throw new BusinessException(messageHelper.getAsFormat("common.delete.reference.error",
                    messageHelper.get("column.wp_code"), currentRow.getString("old_wp_code"),
                    messageHelper.get("model_name_key.bs_wpmtrl_dt")));
        }
    }

    /**
     * 校验是否批量检验与检验水平类型.
     *
     * @param event 更新行事件参数对象
     */
    private void checkIsBatQc(final UpdateRowEventObject event) {
        // Keeps cl_lev_type consistent with is_bat_qc: 0 when not batch inspection, and greater
        // than 0 when batch inspection. For example, is_bat_qc n with cl_lev_type 1 fails, and so
        // does is_bat_qc y with 0.
        if (!"insert".equals(event.getUpdateType())
                && !"update".equals(event.getUpdateType())) {
            return;
        }

        final DataRow currentRow = event.getCurrentRow();

        // Both columns must be present, so an update that sends only one of them is not
        // cross-checked.
        if (currentRow.notExists("is_bat_qc")) {
            return;
        }

        if (currentRow.notExists("cl_lev_type")) {
            return;
        }

        final String isBatQc = currentRow.getString("is_bat_qc");

        if ("n".equals(isBatQc)) {
            final int clLevType = currentRow.getInt("cl_lev_type");
            if (clLevType != 0) {
                String message = messageHelper.getAsFormat("common.column.stat.not.opt",
                        messageHelper.get("column.is_bat_qc"), columnMapHelper
                                .getColumnValueName("is_bat_qc", currentRow.getString("is_bat_qc")),
                        messageHelper.get("column.cl_lev_type"), columnMapHelper
                        .getColumnValueName("cl_lev_type", currentRow.getString("cl_lev_type")));
                throw new BusinessException(message);
            }
        }

        if ("y".equals(isBatQc)) {
            final int clLevType = currentRow.getInt("cl_lev_type");
            if (clLevType <= 0) {
                String message = messageHelper.getAsFormat("common.column.stat.not.opt",
                        messageHelper.get("column.is_bat_qc"), columnMapHelper
                                .getColumnValueName("is_bat_qc", currentRow.getString("is_bat_qc")),
                        messageHelper.get("column.cl_lev_type"), columnMapHelper
                        .getColumnValueName("cl_lev_type", currentRow.getString("cl_lev_type")));
                throw new BusinessException(message);
            }
        }
    }

    /**
     * Insert only. A new label type may only be set on an unpacking procedure, and it must exist
     * and be enabled in the row's organisation.
     */
    private void checkNewBsLbtype(final UpdateRowEventObject event) {
        if (!"insert".equals(event.getUpdateType())) {
            return;
        }

        final DataRow currentRow = event.getCurrentRow();
        // is_tf_lb is read before the early return, but it is only used when new_lbtype_code is
        // present.
        final String isTfLb = currentRow.getString("is_tf_lb");
        if (currentRow.notExistsOrIsEmpty("new_lbtype_code")) {
            return;
        }
        final String newLbtypeCode = currentRow.getString("new_lbtype_code");

        // Only n is rejected here. An absent or empty is_tf_lb with a new label type passes this
        // test.
        if ("n".equals(isTfLb)) {
            String message = messageHelper.getAsFormat("common.column.stat.not.opt",
                    messageHelper.get("column.is_tf_lb"), columnMapHelper
                            .getColumnValueName("is_tf_lb", currentRow.getString("is_tf_lb")),
                    messageHelper.get("column.new_lbtype_code"), newLbtypeCode);
            throw new BusinessException(message);
        }

        // 检查新标签类型是否定义过
        final DataRow t = DataRowImpl.create();
        t.setString("org_code", currentRow.getString("org_code"));
        t.setString("model_code", "bs_lbtype");
        t.setString("lbtype_code", newLbtypeCode);
        // check_type 0 is passed, and the result may be null, which is why the lookup's result is
        // asserted not null before is_valid is read.
        t.setLong("check_type", 0L);

        final DataRow dataRow = checkHelper.checkData(t);

        BusinessAssertion.isTrue(null != dataRow,
                messageHelper.getAsFormat("common.undefined.with.org",
                        messageHelper.getColumn("new_lbtype_code"), newLbtypeCode,
                        currentRow.getString("org_code")));

        // Besides existing, the label type must have is_valid equal to y. Otherwise
        // common.not.enabled.with.org is raised.
        BusinessAssertion.isTrue(dataRow.getString("is_valid").equals("y"),
                messageHelper.getAsFormat("common.not.enabled.with.org",
                        messageHelper.getColumn("new_lbtype_code"), newLbtypeCode,
                        currentRow.getString("org_code")));
    }

    /**
     * 校验采集工序及不良品工序与拆包工序的组合.
     *
     * @param event 更新行事件参数对象
     */
    private void checkIsClctWp(final UpdateRowEventObject event) {
        // Rejects unpacking on a non-collecting procedure, and unpacking on a defect-handling
        // procedure. For example, is_clct_wp n with is_tf_lb y fails, and so does is_ngdeal_wp y
        // with is_tf_lb y. Each pair is checked only when both of its columns are present and
        // non-empty.
        if (!"insert".equals(event.getUpdateType())
                && !"update".equals(event.getUpdateType())) {
            return;
        }
        final DataRow currentRow = event.getCurrentRow();

        if (currentRow.existsAndNotEmpty("is_clct_wp")) {
            if (currentRow.existsAndNotEmpty("is_tf_lb")) {
                final String isClctWp = currentRow.getString("is_clct_wp");
                if ("n".equals(isClctWp)) {
                    final String isTfLb = currentRow.getString("is_tf_lb");
                    if ("y".equals(isTfLb)) {
                        String message = messageHelper.getAsFormat("common.column.stat.not.opt",
                                messageHelper.getColumn("is_clct_wp"), columnMapHelper
                                        .getColumnValueName("is_clct_wp", isClctWp),
                                messageHelper.getColumn("is_tf_lb"), columnMapHelper
                                .getColumnValueName("is_tf_lb", isTfLb));
                        throw new BusinessException(message);
                    }
                }
            }
        }

        if (currentRow.existsAndNotEmpty("is_ngdeal_wp")) {
            if (currentRow.existsAndNotEmpty("is_tf_lb")) {
                final String isNgdealWp = currentRow.getString("is_ngdeal_wp");
                if ("y".equals(isNgdealWp)) {
                    final String isTfLb = currentRow.getString("is_tf_lb");
                    if ("y".equals(isTfLb)) {
                        String message = messageHelper.getAsFormat("common.column.stat.not.opt",
                                messageHelper.getColumn("is_ngdeal_wp"), columnMapHelper
                                        .getColumnValueName("is_ngdeal_wp", isNgdealWp),
                                messageHelper.getColumn("is_tf_lb"), columnMapHelper
                                .getColumnValueName("is_tf_lb", isTfLb));
                        throw new BusinessException(message);
                    }
                }
            }
        }
    }

    /**
     * 校验是否为不良品工序.
     *
     * @param event 更新行事件参数对象
     */
    private void checkIsNgdealWp(final UpdateRowEventObject event) {
        // A defect-handling procedure must be a collecting procedure, must not be batch
        // inspection, and may not have lbwp_dpart_type 1. All four columns must be present and
        // non-empty for the check to run.
        if (!"insert".equals(event.getUpdateType())
                && !"update".equals(event.getUpdateType())) {
            return;
        }

        final DataRow currentRow = event.getCurrentRow();

        if (currentRow.notExistsOrIsEmpty("is_ngdeal_wp") || currentRow.notExistsOrIsEmpty("is_clct_wp")
                || currentRow.notExistsOrIsEmpty("is_bat_qc") || currentRow.notExistsOrIsEmpty("lbwp_dpart_type")) {
            return;
        }

        final String isNgdealWp = currentRow.getString("is_ngdeal_wp");
        final String isClctWp = currentRow.getString("is_clct_wp");
        final String isBatQc = currentRow.getString("is_bat_qc");

        // When is_ngdeal_wp is n the remaining rules do not apply.
        if ("n".equals(isNgdealWp)) {
            return;
        }

        if ("n".equals(isClctWp)) {
            String message = messageHelper.getAsFormat("common.column.stat.not.opt",
                    messageHelper.get("column.is_ngdeal_wp"), columnMapHelper
                            .getColumnValueName("is_ngdeal_wp", currentRow.getString("is_ngdeal_wp")),
                    messageHelper.get("column.is_clct_wp"), columnMapHelper
                    .getColumnValueName("is_clct_wp", currentRow.getString("is_clct_wp")));
            throw new BusinessException(message);
        }

        if ("y".equals(isBatQc)) {
            String message = messageHelper.getAsFormat("common.column.stat.not.opt",
                    messageHelper.get("column.is_ngdeal_wp"), columnMapHelper
                            .getColumnValueName("is_ngdeal_wp", currentRow.getString("is_ngdeal_wp")),
                    messageHelper.get("column.is_bat_qc"), columnMapHelper
                    .getColumnValueName("is_bat_qc", currentRow.getString("is_bat_qc")));
            throw new BusinessException(message);
        }

        // Only the value 1 is tested here. Other non-zero part types under defect handling are
        // caught by checkLbwpDpartType.
        if (1 == currentRow.getInt("lbwp_dpart_type")) {
            String message = messageHelper.getAsFormat("common.column.stat.not.opt",
                    messageHelper.get("column.is_ngdeal_wp"), columnMapHelper
                            .getColumnValueName("is_ngdeal_wp", currentRow.getString("is_ngdeal_wp")),
                    messageHelper.get("column.lbwp_dpart_type"), columnMapHelper
                    .getColumnValueName("lbwp_dpart_type", currentRow.getInt("lbwp_dpart_type")));
            throw new BusinessException(message);
        }
    }

    /**
     * 检查节点类型是否允许录入.
     *
     * @param event 更新行事件参数对象
     */
    private void checkPhase(final UpdateRowEventObject event) {
        // Procedures may not be saved under a phase of type 3. The phase must also pass checkData,
        // which is given check_type 9.
        if (!"insert".equals(event.getUpdateType())
                && !"update".equals(event.getUpdateType())) {
            return;
        }

        final DataRow currentRow = event.getCurrentRow();

        // When phase_code is absent from the row the phase is not re-checked.
        if (currentRow.notExists("phase_code")) {
            return;
        }

        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_phase");
        in.setObject("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
        in.setObject("phase_code", DataRowUtils.getStringOrOld(currentRow, "phase_code"));
        in.setLong("check_type", 9L);

        DataRow dataRow = checkHelper.checkData(in);
        final int phaseType = dataRow.getInt("phase_type");

        if (3 == phaseType) {
            String message = messageHelper.getAsFormat("common.column.stat.not.opt",
                    messageHelper.get("column.phase_code"), dataRow.getString("phase_code"),
                    messageHelper.get("column.phase_type"), columnMapHelper.getColumnValueName("phase_type", phaseType));
            throw new BusinessException(message);
        }
    }
    
	/**
     * 修改工序种类时校验工序是否已被引用.
     *
     * @param event 更新行事件参数对象
     */
    private void checkWpIsCited(final UpdateRowEventObject event) {
        // Update only, and only when wp_kind is in the row. Under a type-5 phase, a procedure
        // referenced from bs_tpwp, bs_mo_tpwp or mas_lb_tpwp may not be changed. Each hit throws a
        // SystemException rather than a BusinessException.
        if (!"update".equals(event.getUpdateType())) {
            return;
        }

        final DataRow currentRow = event.getCurrentRow();

        if (currentRow.notExists("wp_kind")) {
            return;
        }

        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_phase");
        in.setObject("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
        in.setObject("phase_code", DataRowUtils.getStringOrOld(currentRow, "phase_code"));
        in.setLong("check_type", 9L);

        DataRow dataRow = checkHelper.checkData(in);
        final int phaseType = dataRow.getInt("phase_type");

        if (5 ==phaseType) {
        	
        	DataRow param = new DataRowImpl();
			param.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
			param.setString("wp_code", DataRowUtils.getStringOrOld(currentRow, "wp_code"));

			// The stored bs_wp row is loaded so that the reference message can show the saved
			// procedure values.
			final DataRow bsWp = checkHelper.checkData("bs_wp", param, 1L);

        	
        	// The three tables are queried in turn, and the first table that holds a reference
        	// decides the message. mas_lb_tpwp has its organisation taken through mas_lb_tp.
        	String bsTpwpSql ="select 1 from bs_tpwp where wp_code =:wp_code and org_code =:org_code \n";
        	if (masterDaoHelper.hasData(bsTpwpSql, param)) {
				throw new SystemException(checkHelper.getUpdateReferenceMsg(bsWp, "wp_code", "bs_tpwp"));
			}
        	
        	String bsMoTpwpSql ="select 1 from bs_mo_tpwp where wp_code =:wp_code and org_code =:org_code \n";
        	if (masterDaoHelper.hasData(bsMoTpwpSql, param)) {
				throw new SystemException(checkHelper.getUpdateReferenceMsg(bsWp, "wp_code", "bs_mo_tpwp"));
			}
        	
        	String masLbTpwpSql ="select 1 from mas_lb_tpwp inner join mas_lb_tp on mas_lb_tpwp.lb_tp_id =mas_lb_tp.lb_tp_id \n"
        			+ "where mas_lb_tpwp.wp_code =:wp_code and mas_lb_tp.org_code =:org_code\n";
        	if (masterDaoHelper.hasData(masLbTpwpSql, param)) {
				throw new SystemException(checkHelper.getUpdateReferenceMsg(bsWp, "wp_code", "mas_lb_tpwp"));
			}
        }
    }

    /**
     * 更新后处理.
     *
     * @param event 更新行事件对象
     */
    @Override
    protected void afterUpdateRow(final UpdateRowEventObject event) {
        // After a procedure-user row is saved, its phase is checked against the parent again. The
        // identity test keeps the master model out of this path.
        if ("bs_wp_wu".equals(event.getModel().getModelCode())) {
            if (this != event.getModel()) {
                checkBsWpWuSaveOrUpdate(event);
            }
        }
    }

    /**
     * Re-reads the user from bs_wu with the parent's org_code and compares phases, raising
     * bs.msg.0198 with both phase codes. Missing parent or current rows end the check.
     */
    private void checkBsWpWuSaveOrUpdate(final UpdateRowEventObject event) {
        if (!"update".equals(event.getUpdateType())
                && !"insert".equals(event.getUpdateType())) {
            return;
        }

        final DataRow parentRow = event.getParentRow();
        final DataRow currentRow = event.getCurrentRow();

        if (null == parentRow || null == currentRow) {
            return;
        }

        // The parent's phase_code is compared with the user's phase_code from bs_wu.
        String phaseCode = DataRowUtils.getStringOrOld(parentRow, "phase_code");

        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_wu");
        in.setObject("org_code", DataRowUtils.getStringOrOld(parentRow, "org_code"));
        in.setObject("wu_code", DataRowUtils.getStringOrOld(currentRow, "wu_code"));
        in.setLong("check_type", 9L);

        DataRow dataRow = checkHelper.checkData(in);

        if (!phaseCode.equals(dataRow.getString("phase_code"))) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0198",
                    phaseCode, dataRow.getString("phase_code")));
        }
    }

    /**
     * Returns the parent's phase_code when the row has it. Otherwise it loads the stored bs_wp row
     * by old_org_code and old_wp_code and returns that row's phase_code.
     */
    private String getPhaseCode(final DataRow parentRow) {
        if (parentRow.exists("phase_code")) {
            return parentRow.getString("phase_code");
        }

        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_wp");
        in.setObject("org_code", parentRow.getObject("old_org_code"));
        in.setObject("wp_code", parentRow.getObject("old_wp_code"));
        in.setLong("check_type", 9L);

        DataRow dataRow = checkHelper.checkData(in);

        return dataRow.getString("phase_code");
    }

    @Override
    protected void beforeVirtualImportRow(final ImportRowEventObject event) {
        // The base import handling runs first, then the child checks below. The early returns
        // leave the whole method, which is harmless because each later block matches a different
        // model.
        super.beforeVirtualImportRow(event);
        if ((event.getModel() == getModel("bs_wp_tp_attr"))) {

            if (!"insert".equals(event.getUpdateType())) {
                return;
            }

            final DataRow currentRow = event.getCurrentRow();

            if (null == currentRow) {
                return;
            }

            // Attribute rows need org_code before tpAttrImportCheck can use it to look up the
            // attribute.
            checkHelper.checkDataRow(currentRow, "org_code", 3L);

            tpAttrImportCheck(currentRow);
        }
        
        // Imported inspection types go through the same qctp_spcl check and column copy as saved
        // ones, on inserts only.
        if (event.getModel() == getModel("bs_wp_qctp")) {
            if (!"insert".equals(event.getUpdateType())) {
                return;
            }
            checkBsWpQctp(event);
        }
        
        // Defect-item rows take their display columns from bs_ng_item under the parent's
        // organisation. This happens for every update type, not only inserts.
        if (event.getModel() == getModel("bs_wp_ng_item")) {
            final DataRow parentRow = event.getParentRow();
            final DataRow currentRow = event.getCurrentRow();
            
            DataRow row = DataRowImpl.create();
            row.setString("org_code",parentRow.getString("org_code"));
            row.setString("ng_item_code",currentRow.getString("ng_item_code"));
            DataRow dataRow = checkHelper.checkData("bs_ng_item", row, 9L);
            currentRow.setObject("ng_item_name", dataRow.getObject("ng_item_name"));
            currentRow.setObject("ng_type_code", dataRow.getObject("ng_type_code"));
            currentRow.setObject("ng_type_name", dataRow.getObject("ng_type_name"));
            currentRow.setObject("ng_level", dataRow.getObject("ng_level"));
        }
    }

    /**
     * Fills imported attribute rows from bs_tp_attr, then checks the default value, the required
     * flag, the IoT source pair and attr_mode. Every failure throws, and attr_mode is corrected
     * rather than rejected.
     */
    private void tpAttrImportCheck(final DataRow dataRow) {
        DataRow checkParams = new DataRowImpl();
        checkParams.setString("org_code", dataRow.getString("org_code"));
        checkParams.setString("tp_attr_code", dataRow.getString("tp_attr_code"));
        // The attribute's type always overwrites the imported one. Its standard overwrites only
        // when the definition has one.
        DataRow wpTpAttr = checkHelper.checkData("bs_tp_attr", checkParams, 9L);
        dataRow.setInt("tp_attr_type", wpTpAttr.getInt("tp_attr_type"));
        if (wpTpAttr.existsAndNotEmpty("tp_attr_std")) {
            dataRow.setString("tp_attr_std", wpTpAttr.getString("tp_attr_std"));
        }
        //属性类型为1时校验默认值
        if (dataRow.existsAndNotEmpty("defaut_value") && wpTpAttr.existsAndNotEmpty("tp_attr_std")
                && wpTpAttr.getInt("tp_attr_type") == 1) {
            //校验excel导入的值是否在标准范围内
            // 1.验证值是否是数字
            boolean isComValNum = CoreUtils.isNumeric(dataRow.getString("defaut_value"));
            // A non-numeric default fails with bs.msg.1252 before the range service is called, so
            // the BigDecimal conversion below sees a number.
            if (!isComValNum) {
                throw new BusinessException(messageHelper.get("bs.msg.1252"));
            }
            DataRow param = new DataRowImpl();
            param.setString("astdvalue", wpTpAttr.getString("tp_attr_std"));
            // The standard goes in as astdvalue and the default as acompvalue.
            // bsService.valueWithInStdRange answers with iscomppass.
            param.setObject("acompvalue", new BigDecimal(dataRow.getString("defaut_value")));
            // Any exception from the call, including the BusinessException thrown inside this try,
            // is replaced by the same bs.msg.2745 message. So either way the caller sees that one
            // message.
            try {
                DataRow result = this.bsService.valueWithInStdRange(param);
                if ("n".equals(result.getString("iscomppass"))) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2745", dataRow.getString("defaut_value")));
                }
            } catch (Exception e) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2745", dataRow.getString("defaut_value")));
            }
        }
		// For type 1 the required flag, if given, must be y. For example, type 1 with
		// tp_attr_required n fails with bs.msg.2756. For other types the flag only has to be
		// present and not null.
		if (wpTpAttr.getInt("tp_attr_type") == 1) {
			if (dataRow.existsAndNotEmpty("tp_attr_required") && !"y".equals(dataRow.getString("tp_attr_required"))) {
				final String errorMessage = messageHelper.getAsFormat("bs.msg.2756",
						messageHelper.getColumn("tp_attr_type"),
						columnMapHelper.getColumnValueName("tp_attr_type", dataRow.getInt("tp_attr_type")),
						messageHelper.getColumn("tp_attr_required"),
						columnMapHelper.getColumnValueName("tp_attr_required", "y"));
				throw new BusinessException(errorMessage);
			}
		}else {
			if (dataRow.notExistsOrIsNull("tp_attr_required")) {
				final String errorMessage = messageHelper.getAsFormat("common.condition.value.not.empty",
						messageHelper.getColumn("tp_attr_type"),
						columnMapHelper.getColumnValueName("tp_attr_type", dataRow.getInt("tp_attr_type")),
						messageHelper.getColumn("tp_attr_required"));
				throw new BusinessException(errorMessage);
			}
		}
        // An IoT table needs an IoT column. For example, iotdata_table filled with iotdata_column
        // empty fails with bs.msg.2231.
        if (dataRow.existsAndNotEmpty("iotdata_table") && dataRow.notExistsOrIsEmpty("iotdata_column")) {
			final String errorMessage = messageHelper.getAsFormat("bs.msg.2231",
					messageHelper.getColumn("iotdata_table"),
					messageHelper.getColumn("iotdata_column"));
			throw new BusinessException(errorMessage);
		}
		
		//属性来源为0时属性方式置为0
		if (dataRow.existsAndNotEmpty("attr_src") && dataRow.existsAndNotEmpty("attr_mode") 
				&& dataRow.getInt("attr_src")==0 && dataRow.getInt("attr_mode") != 0) {
			// A source of 0 forces the mode to 0. For example, attr_src 0 with attr_mode 2 is
			// saved with attr_mode 0.
			dataRow.setInt("attr_mode", 0);
		}
		
    }

    /**
     * Copies qcorder from the matching qc_qctp_type row, after checking that the type exists in
     * the row's organisation.
     */
    private void qctpImportCheck(final DataRow dataRow) {
        DataRow checkParams = new DataRowImpl();
        checkParams.setString("org_code", dataRow.getString("org_code"));
        checkParams.setString("qctp_code", dataRow.getString("qctp_code"));
        DataRow qcQctpType = checkHelper.checkData("qc_qctp_type", checkParams, 9L);
        dataRow.setNumeric("qcorder", qcQctpType.getNumeric("qcorder"));
    }
    
	/**
     * 所有model导入后触发此方法.
     *
     * @param importParams 请求参数
     * @param result       返回值
     */
    protected void afterImport(final DataRow importParams, final DataRow result) {
        // 导入步骤.
        final String step = importParams.getString("step");
        // Post-processing runs only at the import step, and only for virtual imports of
        // bs_wp_tp_attr or bs_wp_qctp. In a virtual import the rows are checked but not saved.
        if ("import".equals(step)) {
        	if ("bs_wp_tp_attr".equals(importParams.getString("model_code"))) {
				// This return ends the whole method, so a non-virtual attribute import skips the
				// qctp branch as well.
				if (!"y".equals(importParams.getString("virtual_import"))) {
					return;
				}
	            Map< String, String> map = new HashMap<>(16);
	            DataTable dataTable = null;
	            DataTable excelDataTable = result.getObject("result_data", DataTable.class);
	            // Rows already in the client grid are merged with the Excel result, so duplicates
	            // between the grid and the file are found too. An empty or missing grid leaves
	            // just the Excel rows.
	            if(importParams.exists("bs_wp_tp_attr")) {
	            	DataTable gridDataTable = importParams.getObject("bs_wp_tp_attr", DataTable.class);
	            	if(gridDataTable.isEmpty()) {
	            		dataTable = excelDataTable;
	            	}else {
	            		dataTable = gridDataTable.mergeDataTable(excelDataTable);
					}
	            }else {
	            	dataTable = excelDataTable;
	            }
	            List<String> columnCodes = new ArrayList<>();
	            String isUnique;
	            String unique;
	            // Rows that already carry _error_message_ are skipped and do not enter the
	            // duplicate map.
	            for (DataRowImpl row:dataTable.getRows()) {
	            	if(row.notExistsOrIsEmpty("_error_message_")) {
            			if (row.existsAndNotEmpty("org_code")) {
                            columnCodes.add("org_code");
                        }
                        if (row.existsAndNotEmpty("tp_attr_code")) {
                            columnCodes.add("tp_attr_code");
                        }
                        if (row.existsAndNotEmpty("wp_code")) {
                            columnCodes.add("wp_code");
                        }
                        // The key holds only the non-empty columns among org_code, tp_attr_code
                        // and wp_code. For example, two rows with org A, attribute T and procedure
                        // W give the same key. The first is recorded in the map, and the second
                        // gets common.record.multi.column.exists.
                        unique = checkHelper.getColumnNameAndValue(row, columnCodes.toArray(new String[columnCodes.size()]));
                        isUnique= map.get(unique);
                        if ("y".equals(isUnique)) {
                            row.setString("_error_message_", messageHelper.getAsFormat("common.record.multi.column.exists", unique));
                        }else{
                            map.put(unique, "y");
                        }
                        
                        // A row with updated_date is cleared after its key is recorded, so it
                        // still makes later matching rows duplicates.
                        if (row.existsAndNotEmpty("updated_date") ) {
                        	row.clear();
                        }
                        
                        // columnCodes is reused across rows, so it must be emptied before the next
                        // row builds its key.
                        columnCodes.clear();
	            	}
	            }
	            // importHelper.rebuildResult is called after marking, with the import parameters
	            // and the result.
	            importHelper.rebuildResult(importParams, result);
        	}
        	
        	// Works the same way for inspection types, with org_code, wp_code and qctp_code as the
        	// key. It is only reached when the model is not bs_wp_tp_attr, or when the attribute
        	// import was virtual.
        	if ("bs_wp_qctp".equals(importParams.getString("model_code"))) {
				if (!"y".equals(importParams.getString("virtual_import"))) {
					return;
				}
	            Map< String, String> map = new HashMap<>(16);
	            DataTable dataTable = null;
	            DataTable excelDataTable = result.getObject("result_data", DataTable.class);
	            if(importParams.exists("bs_wp_qctp")) {
	            	DataTable gridDataTable = importParams.getObject("bs_wp_qctp", DataTable.class);
	            	if(gridDataTable.isEmpty()) {
	            		dataTable = excelDataTable;
	            	}else {
	            		dataTable = gridDataTable.mergeDataTable(excelDataTable);
					}
	            }else {
	            	dataTable = excelDataTable;
	            }
	            List<String> columnCodes = new ArrayList<>();
	            String isUnique;
	            String unique;
	            for (DataRowImpl row:dataTable.getRows()) {
	            	if(row.notExistsOrIsEmpty("_error_message_")) {
            			if (row.existsAndNotEmpty("org_code")) {
                            columnCodes.add("org_code");
                        }
                        if (row.existsAndNotEmpty("wp_code")) {
                            columnCodes.add("wp_code");
                        }
                        if (row.existsAndNotEmpty("qctp_code")) {
                            columnCodes.add("qctp_code");
                        }
                        unique = checkHelper.getColumnNameAndValue(row, columnCodes.toArray(new String[columnCodes.size()]));
                        isUnique= map.get(unique);
                        if ("y".equals(isUnique)) {
                            row.setString("_error_message_", messageHelper.getAsFormat("common.record.multi.column.exists", unique));
                        }else{
                            map.put(unique, "y");
                        }
                        if (row.existsAndNotEmpty("updated_date") ) {
                        	row.clear();
                        }
                        columnCodes.clear();
	            	}
	            }
	            importHelper.rebuildResult(importParams, result);
        	}
        }
    }

    @Override
    protected void beforeUpdate(final DataTable dataTable) {
        // The base preparation runs first. After it, duplicate child rows within each master row
        // are marked with _error_message_, not thrown.
        super.beforeUpdate(dataTable);
        dataTable.forEach((dataRow) -> {
            // One map per master row is shared by its attribute and inspection-type grids.
            // Duplicates are therefore only found within the same procedure's rows.
            Map< String, String> map = new HashMap<>(16);

            if (dataRow.exists("bs_wp_tp_attr")) {
                DataTable dtTable = dataRow.getObject("bs_wp_tp_attr", DataTable.class);
                List<DataRowImpl> dataRows = dtTable.getRows();
                for (DataRowImpl row:dataRows) {
                    // Here a fresh column list is built for each row, unlike afterImport, which
                    // reuses and clears one list.
                    List<String> columnCodes = new ArrayList<>();
                    if (row.existsAndNotEmpty("org_code")) {
                        columnCodes.add("org_code");
                    }
                    if (row.existsAndNotEmpty("tp_attr_code")) {
                        columnCodes.add("tp_attr_code");
                    }
                    if (row.existsAndNotEmpty("wp_code")) {
                        columnCodes.add("wp_code");
                    }
                    
                    String unique = checkHelper.getColumnNameAndValue(row, columnCodes.toArray(new String[columnCodes.size()]));
                    String isUnique = map.get(unique);
                    // The first row with a key is kept, and each later row with the same key gets
                    // common.record.multi.column.exists.
                    if ("y".equals(isUnique)) {
                        row.setString("_error_message_", messageHelper.getAsFormat("common.record.multi.column.exists", unique));
                    }else{
                        map.put(unique, "y");
                    }
                }
            }

            if (dataRow.exists("bs_wp_qctp")) {
                DataTable dtTable = dataRow.getObject("bs_wp_qctp", DataTable.class);
                List<DataRowImpl> dataRows = dtTable.getRows();
                for (DataRowImpl row:dataRows) {
                    List<String> columnCodes = new ArrayList<>();
                    if (row.existsAndNotEmpty("org_code")) {
                        columnCodes.add("org_code");
                    }
                    if (row.existsAndNotEmpty("wp_code")) {
                        columnCodes.add("wp_code");
                    }
                    if (row.existsAndNotEmpty("qctp_code")) {
                        columnCodes.add("qctp_code");
                    }
                    String unique = checkHelper.getColumnNameAndValue(row, columnCodes.toArray(new String[columnCodes.size()]));
                    String isUnique= map.get(unique);
                    if ("y".equals(isUnique)) {
                        row.setString("_error_message_", messageHelper.getAsFormat("common.record.multi.column.exists", unique));
                    }else{
                        map.put(unique, "y");
                    }
                }
            }
        });
    }
    
	/**
	 * 验证默认值.
	 * 
	 * @param params 参数
	 */
	@ResponseBody
	@RequestMapping(value = "/checkDefaultValue", method = RequestMethod.POST)
	public void checkDefaultValue(@RequestBody final Params params) {
		// tp_attr_type must be present and is read as an Integer. Only type 1, with both a default
		// and a standard, is range-checked. Any other request returns without error.
		int tpAttrType = checkHelper.checkDataRowAndGetValue(params, "tp_attr_type", 3L, Integer.class);
		if (params.existsAndNotEmpty("defaut_value") && params.existsAndNotEmpty("tp_attr_std")
				&& tpAttrType == 1) {
			//校验输入的值是否在标准范围内
            String std =  params.getString("tp_attr_std");
			// 验证值是否是数字
			boolean isComValNum = CoreUtils.isNumeric(params.getString("defaut_value"));
			// As in tpAttrImportCheck, a non-numeric default fails first with bs.msg.1252. Any
			// failure in the range check, or a fail from it, becomes bs.msg.2745.
			if (!isComValNum) {
				throw new BusinessException(messageHelper.get("bs.msg.1252"));
			}
			DataRow param = new DataRowImpl();
			param.setString("astdvalue", std);
			param.setObject("acompvalue", new BigDecimal(params.getString("defaut_value")));
			try {
			    DataRow result;
			    result = this.bsService.valueWithInStdRange(param);
			    if ("n".equals(result.getString("iscomppass"))) {
			        throw new BusinessException(messageHelper.getAsFormat("bs.msg.2745", params.getString("defaut_value")));
                }
            } catch (Exception e) {
			    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2745", params.getString("defaut_value")));
            }
		}
	}
	
	/**
	 * 根据组织及主档代码检查工序是否被引用.
	 * 
	 * @param params 参数
	 * @return 结果
	 */
	@ResponseBody
	@RequestMapping(value = "/checkWpIsCited", method = RequestMethod.POST)
	public DataRow checkWpIsCited(@RequestBody final Params params) {
		// 检查必填参数
		checkHelper.checkParams(params, new String[] { "org_code", "wp_code" }, 3L);
		// The procedure row found by org_code and wp_code is then used as the parameter row for
		// the bs_phase lookup, so its org_code and phase_code pick the phase.
		DataRow bsWp = checkHelper.checkData("bs_wp", params, 1L);
		DataRow bsPhase = checkHelper.checkData("bs_phase", bsWp, 1L);
		DataRow res =new DataRowImpl();
		// The result starts as n and only a type-5 phase can turn it to y.
		res.setString("is_cited", "n");
		// All three reference queries run even after a hit, and any one hit sets is_cited to y.
		// Unlike the save-time checkWpIsCited, this endpoint reports and never throws.
		if(bsPhase.getInt("phase_type") == 5) {
			String bsTpwpSql ="select 1 from bs_tpwp where wp_code =:wp_code and org_code =:org_code \n";
			if (masterDaoHelper.hasData(bsTpwpSql, params)) {
				res.setString("is_cited", "y");
			}
			String bsMoTpwpSql ="select 1 from bs_mo_tpwp where wp_code =:wp_code and org_code =:org_code \n";
			if (masterDaoHelper.hasData(bsMoTpwpSql, params)) {
				res.setString("is_cited", "y");
			}
			String masLbTpwpSql ="select 1 from mas_lb_tpwp inner join mas_lb_tp on mas_lb_tpwp.lb_tp_id =mas_lb_tp.lb_tp_id \n"
			        + "where mas_lb_tpwp.wp_code =:wp_code and mas_lb_tp.org_code =:org_code\n";
			if (masterDaoHelper.hasData(masLbTpwpSql, params)) {
				res.setString("is_cited", "y");
			}
		}
		// The answer has the single column is_cited, holding y or n.
		return res;
	}
}
