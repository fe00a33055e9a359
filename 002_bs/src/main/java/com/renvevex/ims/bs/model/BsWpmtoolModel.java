/*
 * Maintains wp_mrmlps master records in bs_wpmtool and their detail rows in bs_wpmtool_dt. A
 * master record is keyed by org_code, prod_code, bom_ver, bom_side and tp_code. Each detail row
 * ties a wp_code to a material (mmd_code) as a main row ("y") or a substitute ("n") that points
 * through main_mmd_code at another material's main row. The constructor wires the SQL, defaults,
 * code generation and the sub model. The update hooks then check uniqueness, BOM version control
 * and detail rules before and after each write, while three import hooks enforce the same detail
 * rules on virtual and real imports. A substitute must reference a different material of the same
 * mmd_type that has a "y" row under the same wp_code, must not be referenced back by that
 * material, and must share its dosage.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 制程用料维护
 */
@DataModel("bs/bsWpmtool")
public class BsWpmtoolModel extends MasterDataModel {
  /**
   * ZERO is the default bom_side and the lower bound for dosage, ONE is the seq base, and TWO is
   * the phase_type that permits a bom_side other than ZERO.
   */
  private final int ZERO = 0;
  private final int ONE = 1;
  private final int TWO = 2;
  private final int THREE = 3;
  /**
   * Used only in beforeUpdateRow, where it creates a new wp_mrmlps_code from a numbering rule.
   */
  @Autowired
  private BsService bsService;

  /**
   * Registers the master query, key columns, defaults, auto code and relation checks, then builds
   * and adds the detail sub model.
   */
  public BsWpmtoolModel() {
    setModelCode("bs_wpmtool");
    // Left joins keep a master row visible even when a lookup is missing. The phase is reached
    // through the product view's phase_code, and bom_ver is returned a second time as
    // sku_type_value.
    setBaseSelectSql(
      "select bs_wpmtool.*,\n" +
      "bs_wpmtool.bom_ver sku_type_value,\n" +
      "ims_org.org_name,\n" +
      "vi_bs_prod.prod_model,\n" +
      "vi_bs_prod.prod_name,\n" +
      "vi_bs_prod.prod_desc,\n" +
      "vi_bs_prod.mtrl_ptype,\n" +
      "vi_bs_prod.phase_code,\n" +
      "vi_bs_prod.is_bomver_ctrl,\n" +
      "bs_phase.phase_type,\n" +
      "bs_tp.tp_name,\n" +
      "vi_created_name.created_name,\n" +
      "vi_updated_name.updated_name\n" +
      "from bs_wpmtool\n" +
      "left join ims_org on bs_wpmtool.org_code = ims_org.org_code\n" +
      "left join vi_bs_prod on bs_wpmtool.prod_code = vi_bs_prod.prod_code\n" +
      "and bs_wpmtool.org_code = vi_bs_prod.org_code\n" +
      "left join bs_tp on bs_wpmtool.tp_code = bs_tp.tp_code\n" +
      "and bs_wpmtool.org_code = bs_tp.org_code\n" +
      "left join bs_phase on vi_bs_prod.phase_code=bs_phase.phase_code\n" +
      "and bs_wpmtool.org_code = bs_phase.org_code\n" +
      "left join vi_created_name on bs_wpmtool.created_by=vi_created_name.user_code\n" +
      "left join vi_updated_name on bs_wpmtool.updated_by=vi_updated_name.user_code\n"
    );
    // Column set given to the framework as update-where columns. It includes the five master key
    // columns plus is_bomver_ctrl and phase_code.
    setUpdateWhereColumns(new String[] { "org_code", "prod_code", "bom_ver", "bom_side", "tp_code", "is_bomver_ctrl","phase_code"});
    // New master rows start valid with bom_side ZERO. On master insert, beforeUpdateRow accepts
    // any other bom_side only when the product's phase_type is TWO.
    setDefaultValueProvider(values -> {
      values.setString("is_valid", "y");
      values.setInt("bom_side", ZERO);
    });
    // On master insert, beforeUpdateRow also writes wp_mrmlps_code itself through bsService.
    setAutoCodeColumns(new String[] { "wp_mrmlps_code" });
    // 添加关联验证
    addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
    // org_code must exist in ims_org and prod_code in vi_bs_prod, using the same check flags as
    // the explicit checks in the import and update hooks.
    addVerificationRule(new UpdateRelationVerificationRule("prod_code", "vi_bs_prod", CoreUtils.bitOr(9L)));
    // The detail model holds the wp/material lines of one master, linked by wp_mrmlps_code.
    SubDataModel bsWpmtoolDt = new SubDataModel("bs_wpmtool_dt");
    // bs_mtool_md is joined twice: once for the row's own mmd_code and once, aliased secnd, for
    // main_mmd_code, so secnd_mmd_name names the main material. The constant columns at the end
    // give every detail row empty master key fields with bom_side 1. The :org_code and
    // :wp_mrmlps_code parameters scope both the lookups and the rows.
    bsWpmtoolDt.setBaseSelectSql(
      "select bs_wpmtool_dt.*,bs_wp.wp_name,bs_wp.is_clct_wp,bs_wp.is_tf_lb,bs_wp.is_bat_qc,bs_wp.lbwp_dpart_type,bs_mtool_md.mmd_name,bs_mtool_md.mmd_type,secnd_bs_mtool_md.mmd_name as secnd_mmd_name,vi_created_name.created_name,\n" +
      "vi_updated_name.updated_name,\n" +
      "'' as org_code,'' as prod_code,'' as bom_ver,1 as bom_side,'' as tp_code\n" +
      "from bs_wpmtool_dt\n" +
      "left join bs_wp on bs_wpmtool_dt.wp_code = bs_wp.wp_code\n" +
      "and :org_code = bs_wp.org_code\n" +
      "left join bs_mtool_md on bs_wpmtool_dt.mmd_code = bs_mtool_md.mmd_code\n" +
      "and :org_code = bs_mtool_md.org_code\n" +
      "left join bs_mtool_md secnd_bs_mtool_md on bs_wpmtool_dt.main_mmd_code = secnd_bs_mtool_md.mmd_code\n" +
      "and :org_code = secnd_bs_mtool_md.org_code\n" +
      "left join vi_created_name on bs_wpmtool_dt.created_by=vi_created_name.user_code\n" +
      "left join vi_updated_name on bs_wpmtool_dt.updated_by=vi_updated_name.user_code\n" +
      "where bs_wpmtool_dt.wp_mrmlps_code=:wp_mrmlps_code\n"
    );
    
    // A new detail line is a main row unless set otherwise, so by the rules below its
    // main_mmd_code has to equal its mmd_code.
    bsWpmtoolDt.setDefaultValueProvider(values -> {
      values.setString("is_main_mmd", "y");
    });
    // Keeps dosage between zero and DbConstants.QTY_MAX_VALUE.
    bsWpmtoolDt.addVerificationRule(new UpdateNumberVerificationRule("dosage", 98304L, BigDecimal.valueOf(ZERO), DbConstants.QTY_MAX_VALUE));
    // seq numbers detail rows from ONE within a master. beforeImportRow computes seq on its own
    // for real imports, as max(seq) + 1.
    bsWpmtoolDt.setAutoIncColumnCode("seq");
    bsWpmtoolDt.setAutoIncBaseNum(ONE);
    add(bsWpmtoolDt);
  }
  
  /**
   * Runs once the row has been written. uniqueWpmtrl is repeated, and its wp_mrmlps_code !=
   * condition keeps the just-written master from matching itself. updateCheckRow then compares
   * each posted detail with the other stored detail rows of the same master.
   */
  @Override
  protected void afterUpdateRow(UpdateRowEventObject event) {
    // The framework's own post-update handling runs before the extra checks.
    super.afterUpdateRow(event);
    // 校验同一个组织下，机种和组合的唯一性
    uniqueWpmtrl(event);
    // 明细数据的update，insert最后统一校验
    updateCheckRow(event);
  }
  // 导入
  protected void afterImport(DataRow importParams, DataRow result) {
    // Acts only on the import step of bs_wpmtool_dt in virtual-import mode. The result rows are
    // walked in order and each one is appended to errorTable. errorTable starts as the posted
    // bs_wpmtool_dt table when present, otherwise empty. Each row is judged against the rows
    // already in errorTable, so a main row has to come before its substitutes.
    if ("import".equals(importParams.getString("step")) && "bs_wpmtool_dt".equals(importParams.getString("model_code")) && "y".equals(importParams.getString("virtual_import"))) {
      DataTable errorTable = new DataTable();
      // result_data holds the rows produced by the virtual import, including any that already
      // carry _error_message_.
      DataTable dt = result.getObject("result_data", DataTable.class);
      // Earlier detail rows sent with the import take part in the main-row and mutual-reference
      // lookups below.
      if (importParams.exists("bs_wpmtool_dt")) {
        errorTable = importParams.getObject("bs_wpmtool_dt", DataTable.class);
      }
      for (int i = 0; i < dt.getRows().size(); i++) {
        DataRowImpl dr = dt.getRows().get(i);
        // A blank main_mmd_code defaults to mmd_code. A main row left blank then passes the check
        // at 133, but a substitute left blank becomes self-referencing and fails with 2210.
        if(dr.notExistsOrIsEmpty("main_mmd_code")){
          dr.setString("main_mmd_code", dr.getString("mmd_code"));
        }
        // Rows that already have an error skip all checks, yet are still appended at 187 so they
        // stay in the result.
        if (dr.notExistsOrIsEmpty("_error_message_")) {
          String errorMessage = "";
          // A substitute naming itself as main is rejected. For example, mmd_code A, main_mmd_code
          // A, is_main_mmd n gives 2210 for A.
          if ("n".equals(dr.getString("is_main_mmd")) && dr.getString("main_mmd_code").equals(dr.getString("mmd_code"))) {
            errorMessage = messageHelper.getAsFormat("bs.msg.2210", dr.getString("mmd_code"));
            dr.setString("_error_message_", errorMessage);        
            errorTable.add(dr);
            continue;
          } else if (dr.notExistsOrIsNull("is_main_mmd") || "y".equals(dr.getString("is_main_mmd"))) {
            if (!dr.getString("mmd_code").equals(dr.getString("main_mmd_code"))) {
              errorMessage = messageHelper.getAsFormat("bs.msg.2201", messageHelper.getColumn("mmd_code"), messageHelper.getColumn("main_mmd_code"));
              dr.setString("_error_message_", errorMessage);
              errorTable.add(dr);
              continue;
            }
          } else {
            int k = 0;
            // Looks for an error-free main row of the same wp_code whose mmd_code is this row's
            // main_mmd_code. Rows later in the import are not in errorTable yet, so they are not
            // seen.
            for (DataRow sdr : errorTable.getRows()) {
              if (sdr.notExistsOrIsEmpty("_error_message_")) {
                if (sdr.getString("mmd_code").equals(dr.getString("main_mmd_code"))
                  && "y".equals(sdr.getString("is_main_mmd"))
                  && sdr.getString("wp_code").equals(dr.getString("wp_code"))) {
                  k++;
                  break;
                }
              }
            }
            // No such main row gives 0208 naming the missing main material.
            if (k == 0) {
              errorMessage = messageHelper.getAsFormat("bs.msg.0208", dr.getString("main_mmd_code"));
              dr.setString("_error_message_", errorMessage);
              errorTable.add(dr);
              continue;
            }
            if ("n".equals(dr.getString("is_main_mmd"))) {
              DataRow tempDr = new DataRowImpl();
              // Keeps the last "y" row in errorTable whose main_mmd_code equals this row's
              // main_mmd_code, with or without an error message. Because main rows reference
              // themselves, this is a main row of the same material. The match found at 141
              // guarantees at least one.
              for (DataRow sdr : errorTable.getRows()) {
                if (sdr.getString("main_mmd_code").equals(dr.getString("main_mmd_code")) && "y".equals(sdr.getString("is_main_mmd"))) {
                  tempDr = sdr;
                }
              }
              // A nonzero dosage that differs from the main row's is an error. With main dosage 2,
              // a substitute dosage of 3 fails, while 0 or 2 passes.
              if (tempDr.getString("main_mmd_code").equals(dr.getString("main_mmd_code"))
                && NumberUtils.notEqual(dr.getNumeric("dosage"), 0)
                && NumberUtils.notEqual(tempDr.getNumeric("dosage"), dr.getNumeric("dosage"))) {
                errorMessage = messageHelper.getAsFormat("common.condition.value.must.empty",
                  messageHelper.getColumn("is_main_mmd"),
                  columnMapHelper.getColumnValueName("is_main_mmd", "n"),
                  messageHelper.getColumn("dosage")
                );
                dr.setString("_error_message_", errorMessage);
                errorTable.add(dr);
                continue;
              }
              // A passing substitute takes the main row's dosage, so a dosage of 0 becomes 2 in
              // the example above.
              dr.setNumeric("dosage", tempDr.getNumeric("dosage"));
            }
            // Detects a mutual reference, such as A substituting B while B substitutes A. The 0209
            // message is set, but the row falls through to 187 rather than continuing.
            for (DataRow sdr : errorTable.getRows()) {
              if (sdr.getString("main_mmd_code").equals(dr.getString("mmd_code")) && sdr.getString("mmd_code").equals(dr.getString("main_mmd_code"))) {
                errorMessage = messageHelper.getAsFormat("bs.msg.0209", dr.getString("mmd_code"), dr.getString("main_mmd_code"));
                dr.setString("_error_message_", errorMessage);
                break;
              }
            }
          }
        }
        // Each row is appended exactly once: either here or at the continue branches above, which
        // append before skipping.
        errorTable.add(dr);
      }
      // Rebuilds the import result after the messages have been written onto the rows.
      importHelper.rebuildResult(importParams, result);
    }
  }
  // 虚拟导入
  @Override
  protected void beforeVirtualImportRow(ImportRowEventObject event) {
    // 校验同一个组织下，机种和组合的唯一性
    uniqueWpmtrl(event);

    // Detail rows are defaulted, checked and filled with display columns here; master rows go
    // straight to checkVirtualImportRow. The master row supplies org, phase, product and tp
    // context for the detail lookups.
    if (event.getModel() == getModel("bs_wpmtool_dt")) {
      DataRow subRow = event.getCurrentRow();
      // A main row with no main_mmd_code references its own material.
      if (subRow.notExistsOrIsEmpty("main_mmd_code") && "y".equals(subRow.getString("is_main_mmd"))) {
        subRow.setString("main_mmd_code", subRow.getString("mmd_code"));
      }
      // A substitute must name its main material; 2214 otherwise.
      if("n".equals(subRow.getString("is_main_mmd"))&&subRow.isNull("main_mmd_code")){
        throw new BusinessException(messageHelper.getAsFormat("bs.msg.2214"));
      }
      // The three required detail columns are checked before the lookups below use them.
      checkHelper.checkDataRow(subRow, new String[]{"wp_code", "mmd_code", "is_main_mmd"}, 3L);
      DataRow masterRow = event.getParentRow();
      DataRow params = DataRowImpl.create();
      params.setLong("check_type", 1048585L);
      params.setString("model_code", "bs_wp");
      params.setString("wp_code", subRow.getString("wp_code"));
      params.setString("org_code", masterRow.getString("org_code"));
      params.setString("is_valid", "y");
      params.setString("phase_code", masterRow.getString("phase_code"));
      params.setString("prod_code", masterRow.getString("prod_code"));
      params.setString("tp_code", masterRow.getString("tp_code"));
      // Looks up the wp under the master's org, phase, product and tp. Its attributes are copied
      // so the imported row shows the same columns as the detail select.
      DataRow bsWp = checkHelper.checkData(params);
      subRow.setObject("wp_name", bsWp.getObject("wp_name"));
      subRow.setObject("is_clct_wp", bsWp.getObject("is_clct_wp"));
      subRow.setObject("is_tf_lb", bsWp.getObject("is_tf_lb"));
      subRow.setObject("is_bat_qc", bsWp.getObject("is_bat_qc"));
      subRow.setObject("lbwp_dpart_type", bsWp.getObject("lbwp_dpart_type"));
      
      params.clear();
      params.setLong("check_type", 3081L);
      params.setString("model_code", "bs_mtool_md");
      params.setString("mmd_code", subRow.getString("mmd_code"));
      params.setString("org_code", masterRow.getString("org_code"));
      // The row's own material must exist in the master's org. Its name and mmd_type feed the
      // checks below.
      DataRow bsMtoolMd = checkHelper.checkData(params);
      subRow.setObject("mmd_name", bsMtoolMd.getObject("mmd_name"));
      if("y".equals(subRow.getString("is_main_mmd"))){
        // Covers a main_mmd_code column present but null, which the empty check at 200 may not
        // have filled.
        if(subRow.existsAndIsNull("main_mmd_code")){
          subRow.setString("main_mmd_code", subRow.getString("mmd_code"));
        }
      }else {
        // A substitute's main material is looked up in the same org and must have the same
        // mmd_type. 2228 names both codes with their type display names.
        DataRowImpl dataRowTemp = new DataRowImpl();
        dataRowTemp.setString("mmd_code",subRow.getString("main_mmd_code"));
        dataRowTemp.setString("org_code", masterRow.getString("org_code"));
        DataRow mainMmdCode = checkHelper.checkData("bs_mtool_md", dataRowTemp , 3081L);
        if(bsMtoolMd.getInt("mmd_type") != mainMmdCode.getInt("mmd_type")){
          throw new BusinessException(messageHelper.getAsFormat("bs.msg.2228",subRow.getString("main_mmd_code"),columnMapHelper.getColumnValueName("mmd_type", mainMmdCode.getInt("mmd_type")),subRow.getString("mmd_code"),columnMapHelper.getColumnValueName("mmd_type", bsMtoolMd.getInt("mmd_type"))));
        }
      }
      // secnd_mmd_name is filled from the lookup of the row's own mmd_code.
      subRow.setObject("secnd_mmd_name", bsMtoolMd.getObject("mmd_name"));
    }
      // Runs the framework's row check for both models, then marks the event applied.
      checkVirtualImportRow(event);
      event.setApplied(true);
  }
  // 真实导入
  @Override
  protected void beforeImportRow(AbstractModel model, ModelDto modelDto, DataRow dataRow) {
    // In a real import a detail row arrives flat, carrying the master key columns itself. These
    // are verified, the matching master is found, and wp_mrmlps_code and seq are assigned from it.
    if (model == getModel("bs_wpmtool_dt")) {
      DataRow subRow = dataRow;
      // Same main-row defaulting as the virtual import; a substitute with an empty main then fails
      // with 2214.
      if (subRow.notExistsOrIsEmpty("main_mmd_code") && "y".equals(subRow.getString("is_main_mmd"))) {
        subRow.setString("main_mmd_code", subRow.getString("mmd_code"));
      }
      if(subRow.notExistsOrIsEmpty("main_mmd_code") && "n".equals(subRow.getString("is_main_mmd"))){
        throw new BusinessException(messageHelper.getAsFormat("bs.msg.2214"));
      }

      // The org must exist before the product lookup, which uses it.
      DataRow params = DataRowImpl.create();
      params.setString("org_code", subRow.getString("org_code"));
      params.setString("model_code", "ims_org");
      params.setLong("check_type", 9L);
      checkHelper.checkData(params);
      params.clear();

      params.setString("org_code", subRow.getString("org_code"));
      params.setString("prod_code", subRow.getString("prod_code"));
      params.setString("model_code", "vi_bs_prod");
      params.setLong("check_type", 9L);

      // The product lookup supplies phase_code, which is stored on the row and used by the tp
      // check.
      DataRow dmdDataRow = checkHelper.checkData(params);
      subRow.setString("phase_code",dmdDataRow.getString("phase_code"));
      if (subRow.existsAndNotNull("bom_ver")) {
        params.clear();
        params.setString("org_code", subRow.getString("org_code"));
        params.setString("prod_code", subRow.getString("prod_code"));
        params.setString("bom_ver", subRow.getString("bom_ver"));
        params.setString("model_code", "vi_bs_mtrl_bomver");
        params.setLong("check_type", 9L);
      }
      params.clear();

      // A given tp_code must be valid for this org, product and phase.
      if (subRow.existsAndNotNull("tp_code")) {
        params.setString("org_code", DataRowUtils.getStringOrOld(subRow, "org_code"));
        params.setString("prod_code", DataRowUtils.getStringOrOld(subRow, "prod_code"));
        params.setString("tp_code", DataRowUtils.getStringOrOld(subRow, "tp_code"));
        params.setString("phase_code", subRow.getString("phase_code"));
        params.setString("is_valid", "y");
        params.setString("model_code", "bs_tp");
        params.setLong("check_type", 4105L);
        checkHelper.checkData(params);
      }

      // keyColumns mirrors the query conditions and lists the key columns named in the error
      // message. Null columns are dropped: index 4 (tp_code) is removed before index 2 (bom_ver),
      // so index 2 still points at bom_ver. With both null the list is org_code, prod_code,
      // bom_side.
      List<String> keyColumns = new ArrayList<String>();
      keyColumns.add("org_code");
      keyColumns.add("prod_code");
      keyColumns.add("bom_ver");
      keyColumns.add("bom_side");
      keyColumns.add("tp_code");
      // Absent bom_ver and tp_code use IS NULL, because an equality comparison with null matches
      // no row in SQL.
      StringBuilder  queryBsWpmtool = new StringBuilder("select wp_mrmlps_code from bs_wpmtool where org_code=:org_code and prod_code=:prod_code and bom_side=:bom_side ");
      if (subRow.existsAndNotNull("tp_code")) {
        queryBsWpmtool.append(" and tp_code=:tp_code");
      } else {
        queryBsWpmtool.append(" and tp_code is null");
        keyColumns.remove(4);
      }
      if (subRow.existsAndNotNull("bom_ver")) {
        queryBsWpmtool.append(" and bom_ver=:bom_ver");
      } else {
        queryBsWpmtool.append(" and bom_ver is null");
        keyColumns.remove(2);
      }
      String[] objects = new String[keyColumns.size()];
      for (int i = 0; i < objects.length; i++) {
        objects[i]=keyColumns.get(i);
      }

      // The row's own values bind the named parameters. No master gives
      // common.multi.column.undefined with the key names and values.
      DataRow bsWppostRow = masterDaoHelper.selectOne(String.valueOf(queryBsWpmtool), subRow);
      if (bsWppostRow == null) {
        throw new BusinessException(messageHelper.getAsFormat("common.multi.column.undefined", checkHelper.getColumnNameAndValue(subRow, objects)));
      }
      subRow.setString("wp_mrmlps_code", bsWppostRow.getString("wp_mrmlps_code"));

      // seq becomes the master's highest existing seq plus one, or ONE when there is none. For
      // example, a stored maximum of 4 gives 5.
      int autoIncColumnCode = ONE;
      String queryBsWpmtoolDt = "select max(seq) seq from bs_wpmtool_dt where wp_mrmlps_code =:wp_mrmlps_code";
      DataRow maxSeq = masterDaoHelper.selectOne(queryBsWpmtoolDt, subRow);
      // An aggregate over no rows returns a null seq, which takes the else branch and gives ONE.
      if (maxSeq != null &&!maxSeq.isNull("seq") &&!maxSeq.isEmpty()) {
        if (maxSeq.exists("seq")) {
          long seq = maxSeq.getLong("seq") + autoIncColumnCode;
          subRow.setLong("seq", seq);
        }
      }else{
        subRow.setLong("seq", autoIncColumnCode);
      }
    }
  }
  /**
   * Runs before each row write for both models. Only a master insert defaults main_mmd_code,
   * generates wp_mrmlps_code and checks bom_side and tp. The three checks at the end filter by
   * model themselves.
   */
  @Override
  protected void beforeUpdateRow(UpdateRowEventObject event) {
    DataRow currow = event.getCurrentRow();
    DataRowImpl dataRow = new DataRowImpl();
    // currow is taken before the super call and used after it.
    super.beforeUpdateRow(event);
    if (event.getModel() == this&& "insert".equals(event.getUpdateType())) {
      DataRow param = new DataRowImpl();
      // When a posted master row carries mmd_code but no main_mmd_code, mmd_code is copied across.
      if (currow.notExistsOrIsEmpty("main_mmd_code") && currow.existsAndNotEmpty("mmd_code")) {
        currow.setString("main_mmd_code", currow.getString("mmd_code"));
      }
      param.setString("org_code", event.getCurrentRow().getString("org_code"));
      param.setString("dn_rule_code", "BS_WP_MRMLPS_CODE");
      // The generated code replaces any posted value. It is set before uniqueWpmtrl, whose query
      // excludes this code.
      event.getCurrentRow().setString("wp_mrmlps_code", bsService.createCode(param));
      dataRow.clear();
      dataRow.setString("model_code", "vi_bs_prod");
      dataRow.setString("prod_code", currow.getString("prod_code"));
      dataRow.setString("org_code", currow.getString("org_code"));
      // The product lookup returns phase_type and phase_code for the checks below.
      dataRow.setLong("check_type", 8201L);
      DataRow checkData = checkHelper.checkData(dataRow);
      // bom_side ZERO always passes, and so does phase_type TWO. For example, phase_type 1 with
      // bom_side 1 raises the error naming both values.
      if (TWO == checkData.getInt("phase_type") || ZERO == currow.getInt("bom_side")) {
      } else {
        throw new BusinessException(
          messageHelper.getAsFormat(
            "common.condition.value.must.empty",
            checkHelper.getColumnNameAndValue(checkData, "phase_type"),
            checkHelper.getColumnNameAndValue(currow, "bom_side"),
            messageHelper.getColumn("bom_side")
          )
        );
      }
      // A tp_code, when given, must be valid for the product, org and the product's phase.
      if (currow.existsAndNotNull("tp_code")) {
        dataRow.clear();
        dataRow.setString("model_code", "bs_tp");
        dataRow.setString("prod_code", DataRowUtils.getStringOrOld(currow, "prod_code"));
        dataRow.setString("org_code", DataRowUtils.getStringOrOld(currow, "org_code"));
        dataRow.setString("is_valid", "y");
        dataRow.setString("phase_code", checkData.getString("phase_code"));
        dataRow.setString("tp_code", DataRowUtils.getStringOrOld(currow, "tp_code"));
        dataRow.setLong("check_type", 4105L);
        checkHelper.checkData(dataRow);
      }
    }

    // 校验同一个组织下，机种和组合的唯一性
    uniqueWpmtrl(event);
    // 机种BOM版本控制校验
    checkBomVer(event);
    //校验明细表字段
    checkSubTable(event);
  }

  /**
   * Master rows only. When the product has is_bomver_ctrl "y", bom_ver is required and must exist
   * in vi_bs_mtrl_bomver. When it is "n", bom_ver must stay empty; any other value is not checked.
   */
  private void checkBomVer(UpdateRowEventObject event) {
    if (event.getModel() == this) {
      DataRow currow = event.getCurrentRow();
      DataRow param = DataRowImpl.create();
      if ("insert".equals(event.getUpdateType())) {
        param.setLong("check_type", 9L);
        param.setString("model_code", "vi_bs_prod");
        param.setString("org_code", currow.getString("org_code"));
        param.setString("prod_code", currow.getString("prod_code"));
        DataRow viBsProd = checkHelper.checkData(param);
        // With control on, a null bom_ver gives 0140 and a given one must exist for the product.
        if ("y".equals(viBsProd.getString("is_bomver_ctrl"))) {
          if (currow.isNull("bom_ver")) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0140", currow.getString("prod_code")));
          } else {
            param.clear();
            param.setLong("check_type", 9L);
            param.setString("model_code", "vi_bs_mtrl_bomver");
            param.setString("org_code", currow.getString("org_code"));
            param.setString("prod_code", currow.getString("prod_code"));
            param.setString("bom_ver", currow.getString("bom_ver"));
            checkHelper.checkData(param);
          }
        } else {
          // With control off, a filled bom_ver gives 0145.
          if ("n".equals(viBsProd.getString("is_bomver_ctrl"))) {
            if (currow.isNotNull("bom_ver")) {
              throw new BusinessException(messageHelper.getAsFormat("bs.msg.0145", currow.getString("prod_code")));
            }
          }
        }
      } else if ("update".equals(event.getUpdateType())&&currow.exists("prod_code")) {
        param.clear();
        param.setLong("check_type", 9L);
        param.setString("model_code", "vi_bs_prod");
        param.setString("org_code", DataRowUtils.getStringOrOld(currow,"org_code"));
        param.setString("prod_code", DataRowUtils.getStringOrOld(currow,"prod_code"));
        DataRow viBsProd = checkHelper.checkData(param);
        if ("y".equals(viBsProd.getString("is_bomver_ctrl"))) {
          if (currow.isNull("bom_ver")) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0140", currow.getString("prod_code")));
          } else {
            // param still holds the product lookup keys; each key is overwritten for the
            // bom-version lookup.
            param.setLong("check_type", 9L);
            param.setString("model_code", "vi_bs_mtrl_bomver");
            param.setString("org_code", DataRowUtils.getStringOrOld(currow,"org_code"));
            param.setString("prod_code", DataRowUtils.getStringOrOld(currow,"prod_code"));
            param.setString("bom_ver", DataRowUtils.getStringOrOld(currow,"bom_ver"));
            checkHelper.checkData(param);
          }
        } else {
          if ("n".equals(viBsProd.getString("is_bomver_ctrl"))) {
            // Rejects only when the update itself sets a non-null bom_ver.
            if (currow.existsAndNotNull("bom_ver")) {
              throw new BusinessException(messageHelper.getAsFormat("bs.msg.0145", currow.getString("prod_code")));
            }
          }
        }
      }
    }
  }

  /**
   * 校验同一个组织下，机种和组合的唯一性
   * @param event 事件对象
   */
  private void uniqueWpmtrl(UpdateRowEventObject event) {
    // Master rows only. Another master with a different wp_mrmlps_code but the same org, product,
    // bom_side, bom_ver and tp_code is a duplicate. k gains 1 when bom_ver is set and 2 when
    // tp_code is set, and picks the column list for the message.
    if (event.getModel() == this) {
      DataRow currow = event.getCurrentRow();
      StringBuilder getBsWpmtrl = new StringBuilder(
        "select 1 " +
        "from bs_wpmtool " +
        "where wp_mrmlps_code!=:wp_mrmlps_code " +
        "and org_code=:org_code " +
        "and prod_code=:prod_code " +
        "and bom_side=:bom_side" +
        "\n"
      );
      // On insert the posted row binds the query directly, including the wp_mrmlps_code generated
      // in beforeUpdateRow.
      if ("insert".equals(event.getUpdateType())) {
        int k = 0;
        // Missing key values match on IS NULL. Example: bom_ver set and tp_code null gives k = 1,
        // so the message lists org_code, prod_code, bom_ver, bom_side.
        if (currow.isNull("bom_ver")) {
          getBsWpmtrl.append(" and bom_ver is null\n");
        } else {
          getBsWpmtrl.append(" and bom_ver =:bom_ver\n");
          k++;
        }
        if (currow.isNull("tp_code")) {
          getBsWpmtrl.append(" and tp_code is null\n");
        } else {
          getBsWpmtrl.append(" and tp_code =:tp_code\n");
          k += 2;
        }
        if (masterDaoHelper.hasData(getBsWpmtrl.toString(), currow)) {
          String[] colums = new String[0];
          switch (k) {
            case 0:
              colums = new String[]{"org_code", "prod_code", "bom_side"};
              break;
            case 1:
              colums = new String[]{"org_code", "prod_code", "bom_ver", "bom_side"};
              break;
            case 2:
              colums = new String[]{"org_code", "prod_code", "bom_side", "tp_code"};
              break;
            case 3:
              colums = new String[]{"org_code", "prod_code", "bom_ver", "bom_side", "tp_code"};
            default:
              break;
          }
          throw new BusinessException(checkHelper.getColumnExistsMsg(currow, colums));
        }
      } else if ("update".equals(event.getUpdateType())) {
        // A partial update may omit key columns. getStringOrOld takes the new value or the stored
        // one, so all five keys and the record's own code take part.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("wp_mrmlps_code", DataRowUtils.getStringOrOld(currow, "wp_mrmlps_code"));
        dataRow.setString("org_code", DataRowUtils.getStringOrOld(currow, "org_code"));
        dataRow.setString("prod_code", DataRowUtils.getStringOrOld(currow, "prod_code"));
        dataRow.setString("bom_ver", DataRowUtils.getStringOrOld(currow, "bom_ver"));
        dataRow.setInt("bom_side", DataRowUtils.getIntOrOld(currow, "bom_side"));
        dataRow.setString("tp_code", DataRowUtils.getStringOrOld(currow, "tp_code"));
        int k = 0;
        if (dataRow.isNull("bom_ver")) {
          getBsWpmtrl.append(" and bom_ver is null\n");
        } else {
          getBsWpmtrl.append(" and bom_ver =:bom_ver\n");
          k++;
        }
        if (dataRow.isNull("tp_code")) {
          getBsWpmtrl.append(" and tp_code is null\n");
        } else {
          getBsWpmtrl.append(" and tp_code =:tp_code\n");
          k += 2;
        }
        // The merged dataRow both binds the query and supplies the values in the message.
        if (masterDaoHelper.hasData(getBsWpmtrl.toString(), dataRow)) {
          String[] colums = new String[0];
          switch (k) {
            case 0:
              colums = new String[]{"org_code", "prod_code", "bom_side"};
              break;
            case 1:
              colums = new String[]{"org_code", "prod_code", "bom_ver", "bom_side"};
              break;
            case 2:
              colums = new String[]{"org_code", "prod_code", "bom_side", "tp_code"};
              break;
            case 3:
              colums = new String[]{"org_code", "prod_code", "bom_ver", "bom_side", "tp_code"};
            default:
              break;
          }
          throw new BusinessException(checkHelper.getColumnExistsMsg(dataRow, colums));
        }
      }
    }
  }

  /**
   * 数据的update，insert(post中的明细表，进行最后统一的校验)
   *
   * @param event 事件对象
   */
  private void updateCheckRow(UpdateRowEventObject event) {
    // Master rows only, and only when details were posted. For each non-deleted detail a merged
    // row is built from posted values, falling back to the stored row, and substitutes are then
    // checked against the other stored detail rows of the same master.
    if (event.getModel() == this && event.getCurrentRow().exists("bs_wpmtool_dt")) {
      // judge true means no main row was found for the substitute's main_mmd_code.
      boolean judge = true;
      DataRow row1 = event.getCurrentRow();
      // org_code for the material lookups comes from the event's parent row, new value or old.
      DataRow oldData = event.getParentRow();
      DataRow dataRows = DataRowImpl.create();
      String sqlDt = "select * from bs_wpmtool_dt where wp_mrmlps_code=:wp_mrmlps_code";
      String sqlDts = "select * from bs_wpmtool_dt where wp_mrmlps_code=:wp_mrmlps_code and seq=:seq";
      DataTable dt1 = row1.getObject("bs_wpmtool_dt", DataTable.class);
      for (DataRow dataRow : dt1.getRows()) {
        if (dataRow.getString("_update_type_").equals("delete")) {
          continue;
        }
        // Key values come from the posted row or from its old_ columns when the key was not
        // posted.
        dataRows.setString("wp_mrmlps_code", dataRow.exists("wp_mrmlps_code") ? dataRow.getString("wp_mrmlps_code") : dataRow.getString("old_wp_mrmlps_code"));
        dataRows.setLong("seq", dataRow.exists("seq") ? dataRow.getLong("seq") : dataRow.getLong("old_seq"));
        // dt2 holds every stored detail of the master; dr2 is the stored copy of this row, used to
        // fill columns the post left out.
        DataTable dt2 = masterDaoHelper.select(sqlDt, dataRows);
        DataRow dr2 = masterDaoHelper.selectOne(sqlDts, dataRows);
        dataRows.setString("wp_code", dataRow.exists("wp_code") ? dataRow.getString("wp_code") : dr2.getString("wp_code"));
        dataRows.setString("mmd_code", dataRow.exists("mmd_code") ? dataRow.getString("mmd_code") : dr2.getString("mmd_code"));
        dataRows.setString("is_main_mmd", dataRow.exists("is_main_mmd") ? dataRow.getString("is_main_mmd") : dr2.getString("is_main_mmd"));
        dataRows.setString("main_mmd_code", dataRow.exists("main_mmd_code") ? dataRow.getString("main_mmd_code") : dr2.getString("main_mmd_code"));
        dataRows.setNumeric("dosage", dataRow.exists("dosage") ? dataRow.getNumeric("dosage") : dr2.getNumeric("dosage"));
        // Inserts read is_main_mmd from the posted row. Updates at 612 read it from the merged
        // row, so an update that leaves is_main_mmd out still uses the stored value.
        if ("insert".equals(dataRow.getString("_update_type_"))) {
          if ("n".equals(dataRow.getString("is_main_mmd"))) {
            DataRowImpl dataRowTemp1 = new DataRowImpl();
            dataRowTemp1.setString("mmd_code",dataRow.getString("mmd_code"));
            dataRowTemp1.setString("org_code", DataRowUtils.getStringOrOld(oldData, "org_code"));
            // Both the substitute's material and its main material must exist in the org, with
            // equal mmd_type; 2228 otherwise.
            DataRow mmdRow = checkHelper.checkData("bs_mtool_md", dataRowTemp1 , 3081L);
            dataRowTemp1.setString("mmd_code",dataRow.getString("main_mmd_code"));
            dataRowTemp1.setString("org_code", DataRowUtils.getStringOrOld(oldData, "org_code"));
            DataRow mainMmdRow = checkHelper.checkData("bs_mtool_md", dataRowTemp1 , 3081L);
            if(mmdRow.getInt("mmd_type") != mainMmdRow.getInt("mmd_type")){
              throw new BusinessException(messageHelper.getAsFormat("bs.msg.2228",dataRow.getString("main_mmd_code"), columnMapHelper.getColumnValueName("mmd_type", mainMmdRow.getInt("mmd_type")),dataRow.getString("mmd_code"),columnMapHelper.getColumnValueName("mmd_type", mmdRow.getInt("mmd_type"))));   
            }

            // A substitute naming itself as main gives 2210.
            if (dataRow.getString("main_mmd_code").equals(dataRow.getString("mmd_code"))) {
              String errorMessage = messageHelper.getAsFormat("bs.msg.2210", dataRow.getString("mmd_code"));
              throw new BusinessException(errorMessage);
            }
            // 新增情况下
            for (DataRow dr1 : dt2.getRows()) {
              // The row being checked is skipped by its seq and wp_mrmlps_code.
              if(dr1.getLong("seq") == dataRows.getLong("seq") && dr1.getString("wp_mrmlps_code").equals(dataRows.getString("wp_mrmlps_code"))){
                continue;
              }
              // A main row of the same wp_code whose mmd_code is the substitute's main_mmd_code
              // satisfies the reference.
              if (dr1.getString("wp_code").equals(dataRows.getString("wp_code")) && dr1.getString("mmd_code").equals(dataRows.getString("main_mmd_code")) && dr1.getString("is_main_mmd").equals("y")) {
                judge = false;
                break;
              } else {
                judge = true;
              }
            }
            if (judge) {
              throw new BusinessException(messageHelper.getAsFormat("bs.msg.0208", dataRows.getString("main_mmd_code")));
            }
            // A second pass rejects a mutual reference with 0209. It also rejects another row with
            // the same wp_code, mmd_code and main_mmd_code as already existing.
            for (DataRow dr1 : dt2.getRows()) {
              if(dr1.getLong("seq") == dataRows.getLong("seq") && dr1.getString("wp_mrmlps_code").equals(dataRows.getString("wp_mrmlps_code"))){
                continue;
              }
              if (dr1.getString("main_mmd_code").equals(dataRows.getString("mmd_code")) && dr1.getString("mmd_code").equals(dataRows.getString("main_mmd_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0209", dataRows.getString("mmd_code"), dataRows.getString("main_mmd_code")));
              } else if (dr1.getString("wp_code").equals(dataRows.getString("wp_code")) && dr1.getString("mmd_code").equals(dataRows.getString("mmd_code")) && dr1.getString("main_mmd_code").equals(dataRows.getString("main_mmd_code"))) {
                throw new BusinessException(checkHelper.getColumnExistsMsg(dataRows, "wp_code", "mmd_code", "main_mmd_code"));
              }
            }
          }
        } else if ("update".equals(dataRow.getString("_update_type_"))) {
          // Same substitute checks as for inserts, but on the merged values, so columns not posted
          // are taken from the stored row.
          if ("n".equals(dataRows.getString("is_main_mmd"))) {
            DataRowImpl dataRowTemp = new DataRowImpl();
            dataRowTemp.setString("mmd_code",dataRows.getString("mmd_code"));
            dataRowTemp.setString("org_code", DataRowUtils.getStringOrOld(oldData, "org_code"));
            DataRow mmdRow = checkHelper.checkData("bs_mtool_md", dataRowTemp , 3081L);
            dataRowTemp.setString("mmd_code",dataRows.getString("main_mmd_code"));
            dataRowTemp.setString("org_code", DataRowUtils.getStringOrOld(oldData, "org_code"));
            DataRow mainMmdRow = checkHelper.checkData("bs_mtool_md", dataRowTemp , 3081L);
            if(mmdRow.getInt("mmd_type") != mainMmdRow.getInt("mmd_type")){
              throw new BusinessException(messageHelper.getAsFormat("bs.msg.2228",dataRows.getString("main_mmd_code"), columnMapHelper.getColumnValueName("mmd_type", mainMmdRow.getInt("mmd_type")),dataRows.getString("mmd_code"),columnMapHelper.getColumnValueName("mmd_type", mmdRow.getInt("mmd_type"))));   
            }
            if (dataRows.getString("main_mmd_code").equals(dataRows.getString("mmd_code"))) {
              String errorMessage = messageHelper.getAsFormat("bs.msg.2210", dataRows.getString("mmd_code"));
              throw new BusinessException(errorMessage);
            }
            // 修改情况下
            for (DataRow dr1 : dt2.getRows()) {
              if(dr1.getLong("seq") == dataRows.getLong("seq") && dr1.getString("wp_mrmlps_code").equals(dataRows.getString("wp_mrmlps_code"))){
                continue;
              }
              if (dr1.getString("wp_code").equals(dataRows.getString("wp_code")) && dr1.getString("mmd_code").equals(dataRows.getString("main_mmd_code")) && dr1.getString("is_main_mmd").equals("y")) {
                judge = false;
                break;
              } else {
                judge = true;
              }
            }
            if (judge) {
              throw new BusinessException(messageHelper.getAsFormat("bs.msg.0208", dataRows.getString("main_mmd_code")));
            }
            for (DataRow dr1 : dt2.getRows()) {
              if(dr1.getLong("seq") == dataRows.getLong("seq") && dr1.getString("wp_mrmlps_code").equals(dataRows.getString("wp_mrmlps_code"))){
                continue;
              }
              if (dr1.getString("main_mmd_code").equals(dataRows.getString("mmd_code")) && dr1.getString("mmd_code").equals(dataRows.getString("main_mmd_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0209", dataRows.getString("mmd_code"), dataRows.getString("main_mmd_code")));
              } else if (dr1.getString("wp_code").equals(dataRows.getString("wp_code")) && dr1.getString("mmd_code").equals(dataRows.getString("mmd_code")) && dr1.getString("main_mmd_code").equals(dataRows.getString("main_mmd_code"))) {
                throw new BusinessException(checkHelper.getColumnExistsMsg(dataRows, "wp_code", "mmd_code", "main_mmd_code"));
              }
            }
          }
        }
      }
    }
  }

  /**
   * 验证明细表字段
   * @param event 事件对象
   */
  private void checkSubTable(UpdateRowEventObject event) {
    // Runs only for detail rows that carry org_code and have _import_type_ "y". Context comes from
    // the row itself, not from a master row. The checks mirror beforeVirtualImportRow, then add
    // duplicate, main-row and dosage rules against the stored rows of the same master.
    if (event.getModel() == getModel("bs_wpmtool_dt") &&
      event.getCurrentRow().existsAndNotNull("org_code") &&
      event.getCurrentRow().exists("_import_type_") &&
      "y".equals(event.getCurrentRow().getString("_import_type_"))
    ) {
      DataRow subRow = event.getCurrentRow();
      if ("n".equals(subRow.getString("is_main_mmd")) && subRow.isNull("main_mmd_code")) {
        throw new BusinessException(messageHelper.getAsFormat("bs.msg.2214"));
      }
      // The three required detail columns are checked before the lookups below use them.
      checkHelper.checkDataRow(subRow, new String[]{"wp_code", "mmd_code", "is_main_mmd"}, 3L);
      DataRow params = DataRowImpl.create();
      params.setLong("check_type", 1048585L);
      params.setString("model_code", "bs_wp");
      params.setString("wp_code", subRow.getString("wp_code"));
      params.setString("org_code", subRow.getString("org_code"));
      params.setString("is_valid", "y");
      params.setString("phase_code", subRow.getString("phase_code"));
      params.setString("prod_code", subRow.getString("prod_code"));
      params.setString("tp_code", subRow.getString("tp_code"));
      // Looks up the wp under the row's org, phase, product and tp, then copies its display
      // attributes onto the row.
      DataRow bsWp = checkHelper.checkData(params);
      subRow.setObject("wp_name", bsWp.getObject("wp_name"));
      subRow.setObject("is_clct_wp", bsWp.getObject("is_clct_wp"));
      subRow.setObject("is_tf_lb", bsWp.getObject("is_tf_lb"));
      subRow.setObject("is_bat_qc", bsWp.getObject("is_bat_qc"));
      subRow.setObject("lbwp_dpart_type", bsWp.getObject("lbwp_dpart_type"));
      
      params.clear();
      params.setLong("check_type", 3081L);
      params.setString("model_code", "bs_mtool_md");
      params.setString("mmd_code", subRow.getString("mmd_code"));
      params.setString("org_code", subRow.getString("org_code"));
      // The row's own material must exist; its mmd_type is compared below.
      DataRow bsMtoolMd = checkHelper.checkData(params);
      subRow.setObject("mmd_name", bsMtoolMd.getObject("mmd_name"));

      // The lookup starts from the row's own mmd_code. When main_mmd_code is empty, the type check
      // compares the material with itself and cannot fail.
      DataRowImpl dataRowTemp = new DataRowImpl();
      dataRowTemp.setString("mmd_code",subRow.getString("mmd_code"));
      // For a row with main_mmd_code set, the row's type is compared with that main material's
      // type.
      if(subRow.existsAndNotEmpty("main_mmd_code")){
        dataRowTemp.setString("mmd_code",subRow.getString("main_mmd_code"));
      }
      dataRowTemp.setString("org_code", subRow.getString("org_code"));
      DataRow mainMmdCode = checkHelper.checkData("bs_mtool_md", dataRowTemp , 3081L);
      if(bsMtoolMd.getInt("mmd_type") != mainMmdCode.getInt("mmd_type")){
        throw new BusinessException(messageHelper.getAsFormat("bs.msg.2228",subRow.getString("main_mmd_code"),columnMapHelper.getColumnValueName("mmd_type", mainMmdCode.getInt("mmd_type")),subRow.getString("mmd_code"),columnMapHelper.getColumnValueName("mmd_type", bsMtoolMd.getInt("mmd_type"))));
      }
      // 新增/修改时校验 同一个wpmrmlps中
      String sqlDt = "select * from bs_wpmtool_dt where wp_mrmlps_code=:wp_mrmlps_code and seq!=:seq";

      // Other stored details of the same master, excluding this seq. The duplicate check and the
      // substitute checks both use them.
      DataTable notWpmtoolDts = masterDaoHelper.select(sqlDt, subRow);
      for (DataRow notWpmtoolDt : notWpmtoolDts.getRows()) {
        // The same wp_code, mmd_code and main_mmd_code on another row is a duplicate.
        if (notWpmtoolDt.getString("wp_code").equals(subRow.getString("wp_code")) && notWpmtoolDt.getString("mmd_code").equals(subRow.getString("mmd_code")) && notWpmtoolDt.getString("main_mmd_code").equals(subRow.getString("main_mmd_code"))) {
          throw new BusinessException(checkHelper.getColumnExistsMsg(subRow, "wp_code", "mmd_code", "main_mmd_code"));
        }
      }
      // A substitute takes the "y" sibling of the same wp_code whose mmd_code is its main_mmd_code
      // as the dosage reference. Without one, 0208 follows, after the self and mutual checks.
      if (!"y".equals(subRow.getString("is_main_mmd"))) {
        // k ends at 1 when a main row is found, since the loop breaks on the first match; one then
        // holds that main row.
        int k = 0;
        DataRow one = new DataRowImpl();
        for (DataRow notWpmtoolDt : notWpmtoolDts.getRows()) {
          if (subRow.getString("main_mmd_code").equals(notWpmtoolDt.getString("mmd_code")) && "y".equals(notWpmtoolDt.getString("is_main_mmd")) && subRow.getString("wp_code").equals(notWpmtoolDt.getString("wp_code"))) {
            k++;
            one = notWpmtoolDt;
            break;
          }
        }
        if (subRow.getString("main_mmd_code").equals(subRow.getString("mmd_code"))) {
          String errorMessage = messageHelper.getAsFormat("bs.msg.2210", subRow.getString("mmd_code"));
          throw new BusinessException(errorMessage);
        }
        for (DataRow notWpmtoolDt : notWpmtoolDts.getRows()) {
          if (notWpmtoolDt.getString("main_mmd_code").equals(subRow.getString("mmd_code")) && notWpmtoolDt.getString("mmd_code").equals(subRow.getString("main_mmd_code"))) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0209", subRow.getString("mmd_code"), subRow.getString("main_mmd_code")));
          }
        }

        if (k == 0) {
          throw new BusinessException(messageHelper.getAsFormat("bs.msg.0208", subRow.getString("main_mmd_code")));
        } else {
          // A missing or zero dosage takes the main row's dosage, and any other value must match
          // it. With main dosage 5, a substitute 0 becomes 5 and a substitute 4 is rejected.
          if (subRow.notExistsOrIsEmpty("dosage") || NumberUtils.equal(subRow.getNumeric("dosage"), 0)) {
            subRow.setNumeric("dosage", one.getNumeric("dosage"));
          }
          if (NumberUtils.notEqual(subRow.getNumeric("dosage"), one.getNumeric("dosage"))) {
            throw new BusinessException(messageHelper.getAsFormat("common.condition.value.must.empty",
              messageHelper.getColumn("is_main_mmd"),
              columnMapHelper.getColumnValueName("is_main_mmd", "n"),
              messageHelper.getColumn("dosage")
            ));
          }
        }
      } else {
        // A main row defaults main_mmd_code to its own material and must reference itself; 2201
        // otherwise.
        if (subRow.notExistsOrIsEmpty("main_mmd_code")) {
          subRow.setString("main_mmd_code", subRow.getString("mmd_code"));
        }
        if (!subRow.getString("mmd_code").equals(subRow.getString("main_mmd_code"))) {
          String errorMessage = messageHelper.getAsFormat("bs.msg.2201", messageHelper.getColumn("mmd_code"), messageHelper.getColumn("main_mmd_code"));
          throw new BusinessException(errorMessage);
        }
      }
      // secnd_mmd_name is filled from the lookup of the row's own mmd_code.
      subRow.setObject("secnd_mmd_name", bsMtoolMd.getObject("mmd_name"));
    }

  }
}
