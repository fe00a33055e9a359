/*
 * Reads and maintains qc_cl inspection records whose lau_type is 12, with their inspection
 * projects, labels (lpn), process rows and attachments as sub models, and adds POST endpoints for
 * inspection data, label splitting, imports and label printing. The constructor sets up the select
 * SQL, defaults, column lists and verification rules. The framework then drives the beforeSelect,
 * beforeUpdateRow and submit, unsubmit and confirm row hooks. Most business work goes to
 * QcClService, and the calls that take a numeric type receive 12, the value the base query filters
 * on. Confirmation checks label scrap and retest data, copies the sampling scheme, then either
 * creates an MRB record or pushes the result, and ends with a custom interception hook.
 */
package com.renvevex.ims.qc.model;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClCommonService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcMrbService;
import com.renvevex.ims.common.util.QcServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.SubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UnSubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Registered under "qc/qcClWpQc" with attachment support. The public confirm, submit and unSubmit
 * methods only hand their parameters to the inherited internal* methods of MasterDataModel; the
 * per-row logic lives in the protected *Row overrides.
 */
@DataModel(value = "qc/qcClWpQc", supportAtt = true)
public class QcClWpQcModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation, ConfirmOperation {

  /**
   * Main service behind this model: row checks, submit, unsubmit and confirm, rule updates,
   * process queries, label splits and import checks.
   */
  @Autowired
  private QcClService qcClService;
  /**
   * Used only in confirmRow, to create an MRB record for failed inspections that require MRB.
   */
  @Autowired
  private QcMrbService qcMrbService;
  /**
   * Used only in confirmRow, to push the judgement when no MRB record is created.
   */
  @Autowired
  private QcClCommonService qcClCommonService;
  /**
   * Supplies the print template and label rows for each label in getPrintData.
   */
  @Autowired
  private MesMoLbService mesMoLbService;
  /**
   * Checks the label template parameters and builds the result map returned by getPrintData.
   */
  @Autowired
  private BsLabelPrintService bsLabelPrintService;
  /**
   * Custom hooks called at the end of confirmRow and getPrintData through
   * checkHelper.checkCustomInterfaceCall.
   */
  @Autowired
  private QcServiceIntercept qcServiceIntercept;

  /**
   * Sets up the master model and then its sub models. The project model gets its own nested
   * attachment model before it is added, so project attachments load per project row.
   */
  public QcClWpQcModel() {
    setModelCode("qc_cl");
    // A row is visible in either of two cases: the current user is a valid admin or is listed in
    // qc_user_pw_qctp for the row's qctp_code and org, or nobody at all is listed for that pair.
    // qctp_code comes through the left-joined qc_cl_mas, so a record with no mas row has a null
    // qctp_code. Then no qc_user_pw_qctp row matches, the "not exists" branch is true, and the
    // record is visible to everyone.
    setBaseSelectSql(
      "select qc_cl.*,\n" + "bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_mtrl.munit,bs_mtrl.is_use_sku, bs_cust.cust_name, qc_mrb.mrb_rs, qc_tspl_type.tspl_type_name, qc_mtrl.spl_type_code, qc_spl_type.spl_type_name,\n" + "ims_org.org_name,bs_mtrl_sku_hd.sku_name,sd_wp.wp_code sd_wp_name,qc_wp.wp_code qc_wp_name,qc_qctp_type.qctp_code,qc_qctp_type.qctp_name,qc_qctp_type.qctp_spcl,qc_qctp_type.scrap_num,qc_cl_mas.heat_code,qc_cl_mas.heat_lotno,\n" + "au_user.user_name audit_user_name,\n" + "sd_user.user_name sd_user_name,\n" + "cl_user.user_name cl_user_name,\n" + "unsd_user.user_name unsd_user_name,\n" + "vi_created_name.created_name,\n" + "vi_updated_name.updated_name\n" + "from\n" + "qc_cl left join vi_created_name on qc_cl.created_by=vi_created_name.user_code\n" + "left join vi_updated_name on qc_cl.updated_by=vi_updated_name.user_code\n" + "left join ims_org on qc_cl.org_code = ims_org.org_code \n" + "left join qc_cl_mas on qc_cl.org_code = qc_cl_mas.org_code and qc_cl.cl_code = qc_cl_mas.cl_code \n" + "left join qc_qctp_type on qc_cl_mas.org_code = qc_qctp_type.org_code and qc_cl_mas.qctp_code = qc_qctp_type.qctp_code \n" + "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = qc_cl.org_code and bs_mtrl_sku_hd.mtrl_code = qc_cl.mtrl_code and bs_mtrl_sku_hd.sku_code = qc_cl.sku_code \n" + "left join ims_user au_user on qc_cl.audit_user = au_user.user_code\n" + "left join ims_user cl_user on qc_cl.cl_user = cl_user.user_code\n" + "left join ims_user sd_user on qc_cl.sd_user = sd_user.user_code\n" + "left join ims_user unsd_user on qc_cl.unsd_user = unsd_user.user_code\n" + "left join bs_mtrl on qc_cl.org_code = bs_mtrl.org_code and qc_cl.mtrl_code = bs_mtrl.mtrl_code\n" + "left join bs_cust on qc_cl.cust_code = bs_cust.cust_code\n" + "left join qc_mtrl on qc_cl.org_code = qc_mtrl.org_code and qc_cl.mtrl_code = qc_mtrl.mtrl_code\n" + "left join bs_wp sd_wp on sd_wp.org_code = qc_cl.org_code and sd_wp.wp_code = qc_cl.sd_wp_code\n" + "left join bs_wp qc_wp on qc_wp.org_code = qc_cl.org_code and qc_wp.wp_code = qc_cl.qc_wp_code\n" + "left join qc_spl_type on qc_mtrl.spl_type_code = qc_spl_type.spl_type_code and qc_cl.org_code = qc_spl_type.org_code\n" + "left join bs_inspect_loc on bs_inspect_loc.inspect_loc_code = qc_cl.inspect_loc_code and qc_cl.org_code = bs_inspect_loc.org_code\n" + "left join qc_mrb on qc_cl.cl_code = qc_mrb.cl_code and qc_cl.org_code = qc_mrb.org_code\n" + "left join qc_tspl_type on qc_cl.tspl_type_code = qc_tspl_type.tspl_type_code " + "and qc_cl.org_code = qc_tspl_type.org_code\n" + "where qc_cl.lau_type = 12 \n" + "and ( (exists (select 1 from ims_user u where u.is_admin='y' and u.is_valid='y' and u.user_code=:current_user_code ) \n" + "or exists" + "(select 1 from qc_user_pw_qctp qu where qu.qctp_code = qc_qctp_type.qctp_code " + "and qc_cl.org_code=qu.org_code \n" + "and qu.user_code = :current_user_code)) or not exists" + "(select 1 from qc_user_pw_qctp qu where qu.qctp_code = qc_qctp_type.qctp_code " + "and qc_cl.org_code=qu.org_code))\n" + "");
    // qc_cl_mas and qc_cl_lpn_mas are extension tables kept beside qc_cl and qc_cl_lpn.
    // beforeUpdateRow deletes their matching rows when a master or label row is deleted.
    setParallelTables(new String[]{"qc_cl_mas", "qc_cl_lpn_mas"});
    // New inspection records start with zero pack count, status and result, tspl_ctrl 2,
    // cl_lb_type 1, and every y/n flag set to "n".
    setDefaultValueProvider(values -> {
      values.setInt("pack_cnt", 0);
      values.setInt("cl_stat", 0);
      values.setInt("cl_rs", 0);
      values.setInt("tspl_stat", 0);
      values.setInt("tspl_ctrl", 2);
      values.setString("is_urgent", "n");
      values.setString("is_sts_qc", "n");
      values.setString("is_audit", "n");
      values.setString("is_mrb", "n");
      values.setInt("cl_lb_type", 1);
    });
    // Column list the framework uses for qc_cl updates, in the same way as the lists set on the
    // project and label sub models below.
    setUpdateWhereColumns(new String[]{"sd_mqty", "mtrl_code", "tspl_ctrl", "mg_type", "is_sts_qc", "cl_stat", "is_audit", "sup_code", "cl_rs", "qc_lev105e", "qc_lev1916", "tspl_type_code"});
    // Numeric check on sd_mqty. The relation rules that follow require org, material, supplier and
    // sample type codes to match rows in the named tables.
    addVerificationRule(new UpdateNumberVerificationRule("sd_mqty", 512L));
    addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
    addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "qc_mtrl", CoreUtils.bitOr(9L)));
    addVerificationRule(new UpdateRelationVerificationRule("sup_code", "bs_sup", CoreUtils.bitOr(9L)));
    addVerificationRule(new UpdateRelationVerificationRule("tspl_type_code", "qc_tspl_type", CoreUtils.bitOr(9L)));
    // cl_code is generated automatically, so new records do not need to supply it.
    setAutoCodeColumns(new String[]{"cl_code"});
    // prj
    SubDataModel qcsClPrjModel = new SubDataModel("qc_cl_prj");
    // Loads the projects of one record: org_code and cl_code are bound from the selected master
    // row.
    qcsClPrjModel.setBaseSelectSql(
      "select qc_cl_prj.*,\n" + "bs_spl_prj.spl_prj_name,\n" + "qc_spl_sch.spl_sch_name,\n" + "qc_spl_sch.spl_sch_type,\n" + "vi_bs_spl_tool.spl_tool_name,\n" + "bs_mtrl.mtrl_name sub_mtrl_name,\n" + "ims_org.org_name,\n" + "vi_created_name.created_name,\n" + "vi_updated_name.updated_name\n" + "from qc_cl_prj\n" + "left join bs_spl_prj on bs_spl_prj.org_code = qc_cl_prj.org_code and bs_spl_prj.spl_prj_code = qc_cl_prj.spl_prj_code\n" + "left join qc_spl_sch on qc_spl_sch.org_code = qc_cl_prj.org_code and " + " qc_spl_sch.spl_sch_code = qc_cl_prj.spl_sch_code\n" + "left join vi_bs_spl_tool on vi_bs_spl_tool.org_code = qc_cl_prj.org_code and vi_bs_spl_tool.spl_tool_code = qc_cl_prj.spl_tool_code\n" + "left join bs_mtrl on qc_cl_prj.org_code = bs_mtrl.org_code and qc_cl_prj.sub_mtrl_code = bs_mtrl.mtrl_code\n" + "left join ims_org on qc_cl_prj.org_code = ims_org.org_code\n" + "left join vi_created_name on qc_cl_prj.created_by=vi_created_name.user_code\n" + "left join vi_updated_name on qc_cl_prj.updated_by=vi_updated_name.user_code\n" + "where qc_cl_prj.org_code = :org_code and qc_cl_prj.cl_code=:cl_code");
    // New project rows start with one sample and val_src_type 1. The acceptance, rejection, level
    // and AQL fields are explicitly null instead of inheriting values.
    qcsClPrjModel.setDefaultValueProvider(values -> {
      values.setInt("spl_count", 1);
      values.setNull("spl_ac");
      values.setNull("spl_re");
      values.setNull("spl_lev");
      values.setNull("aql");
      values.setInt("val_src_type", 1);
    });
    // 只允许更新下列几个字段的更新
    qcsClPrjModel.setUpdateWhereColumns("spl_sch_type", "spl_prj_code", "aql", "spl_sqty", "spl_ac", "spl_re", "spl_sch_code", "val_src_type", "spl_lev", "spl_item_rs", "sub_mtrl_code");
    qcsClPrjModel.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
    qcsClPrjModel.addVerificationRule(new UpdateRelationVerificationRule("spl_prj_code", "bs_spl_prj", CoreUtils.bitOr(9L)));
    qcsClPrjModel.addVerificationRule(new UpdateRelationVerificationRule("spl_sch_code", "qc_spl_sch", CoreUtils.bitOr(9L)));
    qcsClPrjModel.addVerificationRule(new UpdateRelationVerificationRule("spl_tool_code", "vi_bs_spl_tool", CoreUtils.bitOr(9L)));
    qcsClPrjModel.addVerificationRule(new UpdateNumberVerificationRule("spl_count", 512L));
    // seq numbers project rows from 1. The project attachment query and qc_cl_proc joins rely on
    // this seq and on spl_prj_code.
    qcsClPrjModel.setAutoIncColumnCode("seq");
    qcsClPrjModel.setAutoIncBaseNum(1);
    // 增加项目模板的附件
    SubDataModel dtAttsModel = new SubDataModel("dt_atts");
    dtAttsModel.setTableName("ims_atts");
    // The inner join on qc_cl_prj together with the seq filter means only attachments of the one
    // project row identified by org_code, cl_code and seq are returned.
    dtAttsModel.setBaseSelectSql(
      "select ims_atts.*,vi_created_name.created_name,vi_updated_name.updated_name\n" + "from ims_atts\n" + "left join vi_created_name on ims_atts.created_by=vi_created_name.user_code\n" + "left join vi_updated_name on ims_atts.updated_by=vi_updated_name.user_code\n" + " join qc_cl_prj on qc_cl_prj.global_id=ims_atts.att_ref_id " + "where qc_cl_prj.org_code=:org_code and qc_cl_prj.cl_code=:cl_code and qc_cl_prj.seq = :seq ");
    qcsClPrjModel.add(dtAttsModel);
    add(qcsClPrjModel);
    // 条码明细
    SubDataModel qcsClLpnModel = new SubDataModel("qc_cl_lpn");
    // Label rows get scrap_type from qc_cl_lpn_mas. The SKU name is found with the master's
    // mtrl_code, reached through the join on qc_cl, plus the label's own sku_code.
    qcsClLpnModel.setBaseSelectSql(
      "select qc_cl_lpn.*,qc_cl_lpn_mas.scrap_type,\n" + "ims_org.org_name,\n" + "vi_created_name.created_name,\n" + "vi_updated_name.updated_name,\n" + "bs_mtrl_sku_hd.sku_name \n" + "from qc_cl_lpn\n" + "left join qc_cl_lpn_mas on qc_cl_lpn_mas.org_code = qc_cl_lpn.org_code and " + "qc_cl_lpn_mas.cl_code = qc_cl_lpn.cl_code and qc_cl_lpn_mas.seq = qc_cl_lpn.seq \n" + "left join qc_cl on qc_cl_lpn.org_code = qc_cl.org_code and qc_cl.cl_code = qc_cl_lpn.cl_code \n" + "left join ims_org on qc_cl_lpn.org_code = ims_org.org_code\n" + "left join vi_created_name on qc_cl_lpn.created_by=vi_created_name.user_code\n" + "left join vi_updated_name on qc_cl_lpn.updated_by=vi_updated_name.user_code\n" + "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = qc_cl_lpn.org_code and " + "bs_mtrl_sku_hd.mtrl_code = qc_cl.mtrl_code and bs_mtrl_sku_hd.sku_code = qc_cl_lpn.sku_code \n" + "where qc_cl_lpn.org_code = :org_code and qc_cl_lpn.cl_code=:cl_code");
    // New labels start with lpn_rs 0. confirmRow later treats lpn_rs 2 on original labels as the
    // case that needs a retest label.
    qcsClLpnModel.setDefaultValueProvider(values -> {
      values.setInt("lpn_rs", 0);
    });
    // 只允许更新下列几个字段的更新
    qcsClLpnModel.setUpdateWhereColumns("sku_code", "lotno", "lpn", "lpn_qty", "init_lqty", "lpn_rs");
    // Label seq also starts at 1. Retest labels point back to their source label through src_seq,
    // which holds this seq.
    qcsClLpnModel.setAutoIncColumnCode("seq");
    qcsClLpnModel.setAutoIncBaseNum(1);
    add(qcsClLpnModel);
    // 检验明细，用于保存数据的结构
    SubDataModel qcClProcModel = new SubDataModel("qc_cl_proc");
    // All joins to project, master, label and bs_spl_prj are inner joins, so a process row without
    // a matching project by spl_prj_code or a label by lpn_seq is left out of the result.
    qcClProcModel.setBaseSelectSql(
      "select qc_cl_proc.*,qc_cl_prj.seq,qc_cl_prj.spl_sch_code,qc_cl.mtrl_code,qc_cl_lpn.lpn,qc_cl_lpn.lotno,qc_cl_lpn.sku_code,bs_spl_prj.spl_prj_name,bs_mtrl.mtrl_name sub_mtrl_name,bs_ng_item.ng_item_name from qc_cl_proc \n" + "inner join qc_cl_prj on qc_cl_prj.org_code= qc_cl_proc.org_code and qc_cl_prj.cl_code = qc_cl_proc.cl_code and qc_cl_prj.spl_prj_code = qc_cl_proc.spl_prj_code \n" + "inner join qc_cl on qc_cl.org_code= qc_cl_proc.org_code and qc_cl.cl_code = qc_cl_proc.cl_code \n" + "inner join qc_cl_lpn  on qc_cl_lpn.org_code= qc_cl_proc.org_code and qc_cl_lpn.cl_code = qc_cl_proc.cl_code and qc_cl_lpn.seq = qc_cl_proc.lpn_seq \n" + "inner join bs_spl_prj on bs_spl_prj.org_code= qc_cl_prj.org_code and bs_spl_prj.spl_prj_code = qc_cl_prj.spl_prj_code left join bs_mtrl on bs_mtrl.org_code= qc_cl_proc.org_code and bs_mtrl.mtrl_code = qc_cl_proc.sub_mtrl_code left join bs_ng_item on bs_ng_item.org_code= qc_cl_proc.org_code and bs_ng_item.ng_item_code = qc_cl_proc.ng_item_code where qc_cl_proc.org_code = :org_code and qc_cl_proc.cl_code = :cl_code ");
    add(qcClProcModel);
    // Generic attachment model for the master record, matching supportAtt = true on the
    // annotation.
    add(new ImsAttsDataModel());
  }

  @Override
  public void beforeSelect(final SelectParams selectParams, final DataRow fixedParams) {
    // Default sort puts rows with is_urgent "y" before "n", because descending text order ranks
    // "y" first, then oldest created first.
    if (StringUtils.isEmpty(selectParams.getOrderBy())) {
      selectParams.setOrderBy("is_urgent desc,created_date asc");
    }
    // A label filter becomes a raw SQL exists condition on qc_cl_lpn. The typed value is moved
    // into fixedParams as :lpn, so it is bound as a parameter and not pasted into the SQL. If
    // several lpn conditions arrive, only one of them is rewritten.
    Collection<ConditionDto> aList = selectParams.getConditionDto("lpn");
    if (CollectionUtils.isNotEmpty(aList)) {
      ConditionDto conditionDto = CoreUtils.getAnyOne(aList);
      conditionDto.getCondition().setCustom("n");
      conditionDto.getCondition().setOperator("sql");
      fixedParams.setObject("lpn", conditionDto.getCondition().getValue());
      conditionDto.getCondition().setValue(
        "exists (select 1  from qc_cl_lpn where xx.org_code = qc_cl_lpn.org_code and xx.cl_code = qc_cl_lpn.cl_code and qc_cl_lpn.lpn = :lpn )");
    }
  }

  @Override
  protected void beforeUpdateRow(final UpdateRowEventObject event) {
    // Framework checks run first. Then master rows are validated by QcClService with type 12 and
    // the update type, for inserts, updates and deletes alike.
    super.beforeUpdateRow(event);
    boolean isDelete = "delete".equals(event.getUpdateType());
    if (Objects.equals("qc_cl", event.getModel().getModelCode())) {
      qcClService.checkQcCl(event.getCurrentRow(), 12, event.getUpdateType());
    }
    if (Objects.equals("qc_cl", event.getModel().getModelCode()) || Objects.equals(
      "qc_cl_lpn",
      event.getModel().getModelCode()
    )) {
      // A deleted master row takes its qc_cl_mas row with it, and a deleted label takes its
      // qc_cl_lpn_mas row. Project and process deletes do not touch any extension table.
      String parallelTableName =
        Objects.equals("qc_cl", event.getModel().getModelCode()) ? "qc_cl_mas" : "qc_cl_lpn_mas";
      if (isDelete) {
        existsAndDelete(parallelTableName, event.getCurrentRow());
      }
    }
  }

  public DataRow confirm(final Params params) {
    return internalConfirm(params);
  }

  public DataRow submit(final Params params) {
    return internalSubmit(params);
  }

  public DataRow unSubmit(final Params params) {
    return internalUnSubmit(params);
  }

  /**
   * Submits one selected row with type 12. The params row is not passed on.
   */
  protected void submitRow(final DataRow params, final DataRow dataRow) {
    qcClService.submitRow(dataRow, 12);
  }

  /**
   * Unlike submitRow, passes both the params and the row and no type code.
   */
  protected void unSubmitRow(final DataRow params, final DataRow dataRow) {
    qcClService.unSubmitRow(params, dataRow);
  }


  @Override
  protected void confirmRow(final DataRow params, final DataRow dataRow) {
    // Service confirmation runs before every check below, and a later BusinessException in this
    // method still aborts the whole confirmation. qctp_code is copied from qc_cl_mas onto the row
    // so the next lookup can find the record's qc_qctp_type.
    qcClService.confirmRow(dataRow);
    // 取报检单扩展信息中的报检类型
    DataRow clMasDb = checkHelper.checkData("qc_cl_mas", dataRow, 1L);
    dataRow.setString("qctp_code", clMasDb.getString("qctp_code"));
    // 报检类型
    DataRow qcQctpTypeDb = checkHelper.checkData("qc_qctp_type", dataRow, 1L);
    // Reads the saved labels, not the submitted sub rows, together with each label's scrap_type
    // from its extension row.
    final String sql = "select qc_cl_lpn.*,qc_cl_lpn_mas.scrap_type from qc_cl_lpn left join qc_cl_lpn_mas on qc_cl_lpn_mas.org_code = qc_cl_lpn.org_code and qc_cl_lpn_mas.cl_code = qc_cl_lpn.cl_code and qc_cl_lpn_mas.seq = qc_cl_lpn.seq where qc_cl_lpn.org_code=:org_code and qc_cl_lpn.cl_code=:cl_code";
    DataTable lpns = masterDaoHelper.select(sql, dataRow);
    // A label with scrap but no scrap type is rejected. For example, scrap_qty 3 with an empty
    // scrap_type raises qc.msg.0630 with the lpn and "3".
    lpns.forEach(d1 -> {
      if (NumberUtils.greater(
        d1.getNumeric("scrap_qty"),
        BigDecimal.ZERO
      ) && d1.notExistsOrIsEmpty("scrap_type")) {
        throw new BusinessException(messageHelper.getAsFormat(
          "qc.msg.0630",
          d1.getString("lpn"),
          NumberUtils.toStr(d1.getNumeric("scrap_qty"))
        ));
      }
    });
    // 不合格且未报废的原始条码，数量有变化时必须存在再检条码
    for (int i = 0; i < lpns.size(); i++) {
      // Only original labels are checked here: no src_seq, lpn_rs 2 and no scrap_type. Each is
      // compared with its mes_mo_lb row, found by org, the record's mo_code and the lpn. Example:
      // init_lqty 100 against lb_qty 80 differs, so some label must have src_seq equal to this
      // label's seq, or qc.msg.0661 is raised. Equal quantities need no retest label.
      final DataRow d = lpns.get(i);
      if (!d.notExistsOrIsEmpty("src_seq")) {
        continue;
      }
      if (d.getInt("lpn_rs") != 2) {
        continue;
      }
      if (!d.notExistsOrIsEmpty("scrap_type")) {
        continue;
      }
      DataRow lbParams = new DataRowImpl();
      lbParams.setString("org_code", dataRow.getString("org_code"));
      lbParams.setString("mo_code", dataRow.getString("mo_code"));
      lbParams.setString("lb_code", d.getString("lpn"));
      DataRow lbRow = checkHelper.checkData("mes_mo_lb", lbParams, 1L);
      if (NumberUtils.notEqual(lbRow.getNumeric("lb_qty"), d.getNumeric("init_lqty"))) {
        // 查找以该条码为来源的再检条码
        Optional<DataRowImpl> findFirst = lpns.stream().filter(y -> Objects.equals(
          d.getObject("seq"),
          y.getObject("src_seq")
        )).findFirst();
        if (!findFirst.isPresent()) {
          throw new BusinessException(messageHelper.getAsFormat("qc.msg.0661", d.getString("lpn")));
        }
      }
    }
    // 报废数量判断
    BigDecimal scrapQty = BigDecimal.ZERO;
    // Scrap is totalled only over retest labels, those with src_seq set. That total must reach the
    // scrap_num of the inspection type: for instance, retest scrap of 2 and 1 gives 3, and with
    // scrap_num 5 the check raises qc.msg.0637 with "3" and "5".
    for (int i = 0; i < lpns.size(); i++) {
      final DataRow d = lpns.get(i);
      if (d.existsAndNotEmpty("src_seq")) {
        scrapQty = NumberUtils.add(scrapQty, d.getNumeric("scrap_qty"));
      }
    }
    if (NumberUtils.less(scrapQty, qcQctpTypeDb.getNumeric("scrap_num"))) {
      throw new BusinessException(messageHelper.getAsFormat(
        "qc.msg.0637",
        NumberUtils.toStr(scrapQty),
        NumberUtils.toStr(qcQctpTypeDb.getNumeric("scrap_num"))
      ));
    }
    // 取第一个符合抽样方案类型的检验项
    DataTable prjs = dataRow.getObject("prjs", DataTable.class);
    // Scans the submitted project rows in order, using the current value or else the old value.
    // The first row whose sampling scheme type is 1, 2, 3, 5 or 6 supplies spl_sch_type and
    // spl_sch_code for the master. Types 4 or others are skipped, and with no match the rule
    // update below does not run.
    String splSchCode = null;
    if (null != prjs && !prjs.isEmpty()) {
      for (final DataRow r : prjs.getRows()) {
        int splSchType = DataRowUtils.getIntOrOld(r, "spl_sch_type");
        if (Arrays.asList(1, 2, 3, 5, 6).contains(splSchType)) {
          splSchCode = DataRowUtils.getStringOrOld(r, "spl_sch_code");
          dataRow.setInt("spl_sch_type", splSchType);
          dataRow.setString("spl_sch_code", splSchCode);
          break;
        }
      }
    }
    if (StringUtils.isNotEmpty(splSchCode)) {
      qcClService.updateQcRule(dataRow, 12);
    }
    // Only records with is_mrb "y" and cl_rs 2 create an MRB record. Any other combination pushes
    // the judgement at once, so the MRB path does not call pushQcResult here.
    if (Objects.equals("y", dataRow.getString("is_mrb")) && dataRow.getInt("cl_rs") == 2) {
      // 需走MRB且检验结果为不合格时，生成mrb
      qcMrbService.addMrb(dataRow);
    } else {
      // mas写判定信息
      qcClCommonService.pushQcResult(dataRow, 12, false);
    }
    // Custom hook for the audit step. It runs last, so it only sees confirmations that passed
    // every check above.
    checkHelper.checkCustomInterfaceCall(() -> qcServiceIntercept.qcSaveForClAuditApi(dataRow));
  }

  @ResponseBody
  @RequestMapping(value = "/selectQcClData", method = RequestMethod.POST)
  public DataRow selectQcClData(@RequestBody final Params params) {
    // check_type is validated before the org-level select permission. Types 1 to 4 each map to one
    // service query with type 12. Any other value, such as 5, falls through to the invalid
    // operator exception carrying that value.
    checkHelper.checkParams(params, "check_type", 3L);
    int checkType = params.getInt("check_type");
    authorityHelper.checkUrl("select", params.getString("org_code"));
    if (checkType == 1) {
      return qcClService.getPrjDataAndComplexMtrl(params, 12);
    } else if (checkType == 2) {
      return qcClService.getMtrlParams(params, 12);
    } else if (checkType == 3) {
      return qcClService.getAcre(params, 12);
    } else if (checkType == 4) {
      return qcClService.get1916Result(params, 12);
    }
    throw new BusinessException(messageHelper.getAsFormat(
      "common.invalid.operator.type",
      params.getInt("check_type")
    ));
  }

  @ResponseBody
  @RequestMapping(value = "/queryProc", method = RequestMethod.POST)
  public DataTable queryProc(@RequestBody final Params params) {
    // Needs org, material and record codes plus select permission on the org. The query itself is
    // left to the service.
    checkHelper.checkParams(params, new String[]{"org_code", "mtrl_code", "cl_code"}, 3L);
    authorityHelper.checkUrl("select", params.getString("org_code"));
    return qcClService.queryProc(params);
  }

  @ResponseBody
  @RequestMapping(value = "/splitLpn", method = RequestMethod.POST)
  public DataRow splitLpn(@RequestBody final Params params) {
    // Label splitting changes data, so it checks modify permission instead of select.
    checkHelper.checkParams(params, new String[]{"org_code", "mtrl_code", "cl_code"}, 3L);
    authorityHelper.checkUrl("modify", params.getString("org_code"));
    return qcClService.splitLpn(params, 12);
  }

  @ResponseBody
  @RequestMapping(value = "/splitScrapLpn", method = RequestMethod.POST)
  public DataRow splitScrapLpn(@RequestBody final Params params) {
    // Same parameter and permission checks as splitLpn. The service does the split for scrapped
    // quantities.
    checkHelper.checkParams(params, new String[]{"org_code", "mtrl_code", "cl_code"}, 3L);
    authorityHelper.checkUrl("modify", params.getString("org_code"));
    return qcClService.splitScrapLpn(params, 12);
  }

  @ResponseBody
  @RequestMapping(value = "/editQcData", method = RequestMethod.POST)
  public DataRow editProc(@RequestBody final Params params) {
    // Checks only modify permission on the org code. Any required fields are left to the service.
    authorityHelper.checkUrl("modify", params.getString("org_code"));
    return qcClService.editQcData(params);
  }

  @ResponseBody
  @RequestMapping(value = "/getMtrlStdAtts", method = RequestMethod.POST)
  public DataTable getMtrlStdAtts(@RequestBody final Params params) {
    checkHelper.checkParams(params, new String[]{"org_code", "mtrl_code"}, 3L);
    authorityHelper.checkUrl("select", params.getString("org_code"));
    // Returns the standard attachments of a material, tied to qc_mtrl through global_id =
    // att_ref_id.
    final String sql = "select ims_atts.*  from ims_atts\n" +
      " join qc_mtrl on qc_mtrl.global_id=ims_atts.att_ref_id where qc_mtrl.org_code=:org_code and qc_mtrl.mtrl_code=:mtrl_code ";
    DataTable mtrlAtts = masterDaoHelper.select(sql, params);
    return mtrlAtts;
  }

  @Override
  protected DataRow internalImportData(final DataRow params) {
    // For the "import" step, the framework's import runs first and then the base process checks.
    // If any errors are counted, the result comes back before the sample count check. Every other
    // step goes straight to the framework.
    if ("import".equals(params.getString("step"))) {
      // 导入固有检查
      DataRow result = super.internalImportData(params);
      qcClService.importProcBaseCheck(params, result);
      if (result.getInt("total_error_count") > 0) {
        return result;
      }
      // 验证检验结果依据
      qcClService.importProcSplCountCheck(params, result);
      return result;
    } else {
      return super.internalImportData(params);
    }
  }


  @ResponseBody
  @PostMapping("/getPrintData")
  public DataRow getPrintData(@RequestBody final Params params) {
    checkHelper.checkParams(params, new String[]{"org_code", "print_method", "select_data"}, 3L);
    authorityHelper.checkUrl("select", params.getString("org_code"));
    // For each selected row, the label's print data is fetched by its lpn and appended.
    // label_temp_code is overwritten on each pass, so the template of the last row is the one
    // checked below. An empty selection leaves the print table empty and does not set
    // label_temp_code here.
    DataTable selectData = params.getObject("select_data", DataTable.class);

    DataTable printDataTable = new DataTable();
    selectData.forEach(x -> {
      DataRow printParams = DataRowImpl.create();
      printParams.setString("org_code", params.getString("org_code"));
      printParams.setString("lb_code", x.getString("lpn"));
      DataRow mesReslt = mesMoLbService.mesGetMoLbPrintTemp(printParams);
      params.setObject("label_temp_code", mesReslt.getObject("a_print_temp_code"));
      DataTable molbTable = mesReslt.getObject("ds_mo_lb_print", DataTable.class);
      printDataTable.addRows(molbTable.getRows());
    });

    // The template check builds the result. The collected rows are added as "print_datas" under
    // table name mes_mo_lb.
    DataRow result = bsLabelPrintService.checkLabelTempData(params);
    printDataTable.setTableName("mes_mo_lb");
    result.setObject("print_datas", printDataTable);

    // The request URI is added to params before the custom print hook, so the hook can see which
    // endpoint called it.
    params.setObject("cur_uri", requestHelper.getRequest().getRequestURI());
    checkHelper.checkCustomInterfaceCall(() -> qcServiceIntercept.qcGetWebPrintDataApi(
      params,
      result
    ));

    return result;
  }
}
