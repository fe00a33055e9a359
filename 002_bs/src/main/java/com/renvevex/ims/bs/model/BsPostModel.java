/*
 * Defines the post (bs_post) master-data model. The constructor sets the list query, default
 * values and column checks, and registers a bs_post_rgop child model filtered to one post.
 * beforeUpdateRow rejects a negative gop_level and a post that is its own parent or whose parent
 * points back to it. It also blocks deleting a post still used by bs_wppost_dt rows or by child
 * posts in the same organisation. beforeImportRow checks value ranges on imported post rows;
 * afterImport fills gop_level into virtually imported bs_post_rgop rows; afterUpdateRow rejects a
 * saved post whose rgop rows have a GOP level below its low_gop_level.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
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

import java.math.BigDecimal;

/**
 * 岗位模型
 */
@DataModel("bs/bsPost")
public class BsPostModel extends MasterDataModel {

  public BsPostModel() {

    setModelCode("bs_post");

    // The department and GOP joins match on org_code as well as the code, so a code is only paired
    // with a record of the same organisation; bs_gop.gop_level is cast to numeric and exposed as
    // low_gop_level.
    setBaseSelectSql("select bs_post.*,\n" +
            "bs_gop.gop_name low_gop_name,\n" +
            "cast (bs_gop.gop_level as numeric(20,6)) low_gop_level,\n" +
            "ims_dept.dept_name,\n" +
            "ims_org.org_name,\n" +
            "vi_created_name.created_name,\n" +
            "vi_updated_name.updated_name\n" +
            "from bs_post\n" +
            "left join ims_org on bs_post.org_code = ims_org.org_code\n" +
            "left join vi_created_name on bs_post.created_by=vi_created_name.user_code\n" +
            "left join vi_updated_name on bs_post.updated_by=vi_updated_name.user_code\n" +
            "left join ims_dept on ims_dept.dept_code = bs_post.dept_code and ims_dept.org_code = bs_post.org_code\n" +
            "left join bs_gop on bs_gop.gop_code = bs_post.low_gop_code and bs_gop.org_code = bs_post.org_code\n"

    );

    // 默认值设置
    setDefaultValueProvider(values -> {
      // New posts start valid with the three flags at n, and both head counts at 1, which is the
      // lowest value the std_pnum and cur_pnum number rules below accept.
      values.setString("is_valid", "y");
      values.setString("is_pli", "n");
      values.setString("is_spe", "n");
      values.setString("is_psover", "n");
      values.setInt("std_pnum", 1);
      values.setInt("cur_pnum", 1);
    });

    // 验证组织是否有效
    addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));

    // 验证部门是否有效
    addVerificationRule(new UpdateRelationVerificationRule("dept_code", "ims_dept", CoreUtils.bitOr(9L)));

    // 验证GOP编码是否有效
    DataRow columnMap = new DataRowImpl();
    // The map pairs bs_gop's gop_code with this table's low_gop_code, so the relation check can
    // resolve a column whose name differs from the referenced table's key.
    columnMap.setString("gop_code", "low_gop_code");
    addVerificationRule(new UpdateRelationVerificationRule("low_gop_code", "bs_gop", CoreUtils.bitOr(9L), columnMap));

    // 验证父岗位编码是否在岗位表中存在
    DataRow columnMap2 = new DataRowImpl();
    // Same mapping for a self-reference: parent_ps_code is checked against bs_post.ps_code. This
    // rule only covers existence; parent cycles are checked in beforeUpdateRow.
    columnMap2.setString("ps_code", "parent_ps_code");
    addVerificationRule(new UpdateRelationVerificationRule("parent_ps_code", "bs_post", CoreUtils.bitOr(9L), columnMap2));

    // 标准人数和当前人数一定要大于0
    addVerificationRule(new UpdateNumberVerificationRule("std_pnum", 2048L, BigDecimal.valueOf(1), DbConstants.INT_MAX_VALUE));

    // cur_pnum gets the same range as std_pnum, from 1 up to DbConstants.INT_MAX_VALUE.
    addVerificationRule(new UpdateNumberVerificationRule("cur_pnum", 2048L, BigDecimal.valueOf(1), DbConstants.INT_MAX_VALUE));

    // one_work_uptimes 与 all_work_uptimes 必须大于等于0
    addVerificationRule(new UpdateNumberVerificationRule("one_work_uptimes", 2048L, BigDecimal.valueOf(0), DbConstants.QTY_MAX_VALUE));
    // These rules bound each column on its own; the requirement that one_work_uptimes not exceed
    // all_work_uptimes is only checked on import in beforeImportRow.
    addVerificationRule(new UpdateNumberVerificationRule("all_work_uptimes", 2048L, BigDecimal.valueOf(0), DbConstants.QTY_MAX_VALUE));


    // Child model for the post's GOP rows; the :ps_code and :org_code parameters restrict its
    // query to rgop rows of one post in one organisation, with the GOP name and level joined in.
    SubDataModel bsPostRgopModel = new SubDataModel("bs_post_rgop");
    bsPostRgopModel.setBaseSelectSql("select bs_post_rgop.*,\n" +
            "vi_updated_name.updated_name,\n" +
            "bs_gop.gop_name,bs_gop.gop_level \n"  +
            "from bs_post_rgop\n" +
            "left join ims_org on bs_post_rgop.org_code = ims_org.org_code\n" +
            "left join bs_gop on bs_post_rgop.org_code = bs_gop.org_code and  bs_post_rgop.gop_code = bs_gop.gop_code\n" +
            "left join vi_updated_name on bs_post_rgop.updated_by=vi_updated_name.user_code\n" +
            "where bs_post_rgop.ps_code=:ps_code and bs_post_rgop.org_code = :org_code\n"
    );

    // up_qty on a child row must lie between zero and DbConstants.QTY_MAX_VALUE.
    bsPostRgopModel.addVerificationRule(new UpdateNumberVerificationRule("up_qty", 2048L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));

    // Rules added to bsPostRgopModel after this call, such as the gop_code rule below, go to the
    // same object that is registered here.
    add(bsPostRgopModel);

    // 验证GOP编码是否有效
    bsPostRgopModel.addVerificationRule(new UpdateRelationVerificationRule("gop_code", "bs_gop", CoreUtils.bitOr(9L),  new String[]{"gop_name"}));

  }


  /**
   * The base checks run first; everything after applies only when the event is for this master
   * model, so bs_post_rgop child rows reach only the base handling. On delete, the bs_wppost_dt
   * reference check runs before the child-post check, so a post failing both gets the
   * SystemException.
   */
  @Override
  protected void beforeUpdateRow(final UpdateRowEventObject event) {
    super.beforeUpdateRow(event);
    if (event.getModel() == this) {
      DataRow dataRow = event.getCurrentRow();

      if ("insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType())) {
        // gop_level is checked only when the row carries it; any negative value is rejected with
        // bs.msg.0203.
        if (dataRow.exists("gop_level")) {
          int gopLevel = dataRow.getInt("gop_level");
          if (gopLevel < 0) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0203"));
          }
        }
      }
      if (event.getModel() == this) {
        if ("insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType())) {
          // ps_code and org_code are read with DataRowUtils.getStringOrOld, while parent_ps_code
          // is read directly, as it must be present and non-empty for this branch to run.
          if (dataRow.existsAndNotEmpty("parent_ps_code")) {
            String psCode = DataRowUtils.getStringOrOld(dataRow, "ps_code");
            String parentPsCode = dataRow.getString("parent_ps_code");
            String orgCode = DataRowUtils.getStringOrOld(dataRow, "org_code");
            // Example: ps_code P1 with parent_ps_code P1 is rejected as its own parent. Otherwise
            // the parent must exist in the same organisation, and if that parent's own
            // parent_ps_code is P1 (P1 under P2 and P2 under P1) the row is rejected with
            // common.column.paternity.not.opt.
            if (psCode.equals(parentPsCode)) {
              DataRow paramsRow = DataRowImpl.create();
              paramsRow.setString("ps_code", psCode);
              paramsRow.setString("parent_ps_code", parentPsCode);
              throw new BusinessException(checkHelper.getColumnExistsMsg(paramsRow, new String[]{"ps_code", "parent_ps_code"}));
            } else {
              DataRow postRow = DataRowImpl.create();
              postRow.setString("org_code", orgCode);
              postRow.setString("parent_ps_code", parentPsCode);
              String postSql = ("select bs_post.* \n" +
                      "from bs_post \n" +
                      "where bs_post.org_code = :org_code \n" +
                      "and bs_post.ps_code = :parent_ps_code");
              DataRow postResultRow = masterDaoHelper.selectOne(postSql, postRow);
              // Asserts that the parent post was found in the same organisation before its
              // parent_ps_code is read on the next line.
              BusinessAssertion.isNotNull(postResultRow, checkHelper.getColumnUndefinedMsg(postRow, new String[]{"org_code", "parent_ps_code"}));
              String psCodeAsParent = postResultRow.getString("parent_ps_code");
              if (psCode.equals(psCodeAsParent)) {
                throw new BusinessException(messageHelper.getAsFormat("common.column.paternity.not.opt", checkHelper.getColumnNameAndValue(dataRow, "ps_code"), checkHelper.getColumnNameAndValue(postResultRow, "parent_ps_code")));
              }
            }
          }
        }

      }

      // On delete the keys come from the old_ columns. The query selects wppost detail rows for
      // this ps_code in every organisation, taking org_code from the bs_wppost header joined
      // through wp_mrmlps_code. The loop keeps only rows of the deleted post's organisation and
      // throws on the first match.
      if ("delete".equals(event.getUpdateType())) {
        DataRow dataRowGop = event.getCurrentRow();
        String postOrgCode = dataRowGop.getString("old_org_code");
        String postCode = dataRowGop.getString("old_ps_code");
        String sql = "select bs_wppost.org_code,bs_wppost_dt.ps_code \n"
                + "from bs_wppost_dt \n"
                + "left join bs_wppost on bs_wppost_dt.wp_mrmlps_code = bs_wppost.wp_mrmlps_code \n"
                + "where bs_wppost_dt.ps_code = :ps_code";
        DataRow param = new DataRowImpl();
        param.setString("ps_code", postCode);
        DataTable bsWppostDt = masterDaoHelper.select(sql, param);
        if (bsWppostDt.size() > 0) {
          for (int i = 0; i < bsWppostDt.size(); i++) {
            DataRow row = bsWppostDt.getRows().get(i);
            if (row.getString("org_code").equals(postOrgCode)) {
              String realKeyColumnCode = "ps_code";
              throw new SystemException(messageHelper.getAsFormat("common.delete.reference.error", messageHelper.get("column." + realKeyColumnCode), row.getString("ps_code"), messageHelper.get("model_name_key.bs_wppost_dt")));
            }
          }
        }
      }

      // A post that is the parent_ps_code of any other post in the same organisation cannot be
      // deleted; bs.msg.0320 names the deleted code and the first child's ps_code.
      if ("delete".equals(event.getUpdateType())) {
        DataRow dataRowGop = event.getCurrentRow();
        String psCode = dataRowGop.getString("old_ps_code");
        String orgCode = dataRowGop.getString("old_org_code");
        DataRow param = DataRowImpl.create();
        param.setString("parent_ps_code", psCode);
        param.setString("org_code", orgCode);
        String sql = ("select bs_post.* \n" +
                "from bs_post \n" +
                "where bs_post.parent_ps_code = :parent_ps_code \n" +
                "and org_code = :org_code");
        DataTable result = masterDaoHelper.select(sql, param);
        if (result.isNotEmpty()) {
          throw new BusinessException(messageHelper.getAsFormat("bs.msg.0320", psCode, result.get(0).getString("ps_code")));
        }
      }
    }

  }


  /**
   * 区间上传验证
   * @param model
   * @param modelDto
   * @param dataRow
   */
  @Override
  protected void beforeImportRow(AbstractModel model, ModelDto modelDto, final DataRow dataRow){
    // Only rows of the bs_post model are checked, not bs_post_rgop imports. When both uptimes are
    // given, one_work_uptimes must lie between 0 and all_work_uptimes, and all_work_uptimes
    // between one_work_uptimes and QTY_MAX_VALUE. For example, one 5 and all 3 fails the first
    // check.
    if ("bs_post".equals(model.getModelCode())){
      if (dataRow.existsAndNotEmpty("one_work_uptimes") && dataRow.existsAndNotEmpty("all_work_uptimes")) {
        checkHelper.checkNumberDataRow(dataRow, "one_work_uptimes", 2048L, BigDecimal.ZERO, dataRow.getNumeric("all_work_uptimes"));
        checkHelper.checkNumberDataRow(dataRow, "all_work_uptimes", 2048L, dataRow.getNumeric("one_work_uptimes"), DbConstants.QTY_MAX_VALUE);
      }
      // The end time is checked against vb_time as its lower bound, and only when both times are
      // present.
      boolean judge = dataRow.existsAndNotEmpty("vb_time") && dataRow.existsAndNotEmpty("ve_time");
      if (judge) {
        checkHelper.checkDateDataRow(dataRow, "ve_time", 4096L, dataRow.getDate("vb_time"));
      }
    }
  }

  /**
   * 区间保存低级 GOP
   */
  protected void afterImport(final DataRow importParams, final DataRow result) {
    // Acts only on the import step of a virtual bs_post_rgop import. Each row of result_data whose
    // _error_message_ exists and is empty has its GOP looked up as bs_gop with check_type 9 in the
    // import's organisation. A lookup failure is written into that row's _error_message_ instead
    // of stopping the import.
    if ("import".equals(importParams.getString("step"))) {
      if ("bs_post_rgop".equals(importParams.getString("model_code")) && "y".equals(importParams.getString("virtual_import"))) {
        DataTable excelDataTable = result.getObject("result_data", DataTable.class);
        if (importParams.existsAndNotEmpty("low_gop_level")) {
          int lowGopLevel = importParams.getInt("low_gop_level");
          excelDataTable.forEach(row -> {
            if (row.existsAndIsEmpty("_error_message_")) {
              DataRow gopParam = DataRowImpl.create();
              gopParam.setString("model_code", "bs_gop");
              gopParam.setLong("check_type", 9L);
              gopParam.setString("org_code", importParams.getString("org_code"));
              gopParam.setString("gop_code", row.getString("gop_code"));
              try {
                DataRow gopRow = checkHelper.checkData(gopParam);
                int gopLevel = gopRow.getInt("gop_level");
                row.setInt("gop_level", gopLevel);
                // 导入的gop级别低于参数中的低级gop级别时，记录错误信息
                if (lowGopLevel > gopLevel) {
                  row.setString("_error_message_", messageHelper.getAsFormat("bs.msg.0720", gopLevel, lowGopLevel));
                }
              } catch (Exception e) {
                row.setString("_error_message_", e.getMessage());
              }
            }
          });
        } else { // 没有low_gop_level时只回填gop_level
          excelDataTable.forEach(row -> {
            if (row.existsAndIsEmpty("_error_message_")) {
              DataRow gopParam = DataRowImpl.create();
              gopParam.setString("model_code", "bs_gop");
              gopParam.setLong("check_type", 9L);
              gopParam.setString("org_code", importParams.getString("org_code"));
              gopParam.setString("gop_code", row.getString("gop_code"));
              try {
                DataRow gopRow = checkHelper.checkData(gopParam);
                int gopLevel = gopRow.getInt("gop_level");
                row.setInt("gop_level", gopLevel);
              } catch (Exception e) {
                row.setString("_error_message_", e.getMessage());
              }
            }
          });
        }
        // Runs once after either branch has updated the rows' gop_level and error messages.
        importHelper.rebuildResult(importParams, result);
      }
    }
  }

  /**
   * After a post is inserted or updated, its rgop rows are re-read with their GOP levels. If the
   * saved row carries low_gop_level, any rgop row with a lower gop_level aborts with bs.msg.2390.
   * For example, low_gop_level "3" and an rgop at level 2 is rejected. low_gop_level is read as a
   * string and parsed with new BigDecimal, so a non-numeric value throws NumberFormatException.
   */
  @Override
  protected void afterUpdateRow(final UpdateRowEventObject event) {
    if (event.getModel() == this &&
            ("update".equals(event.getUpdateType()) || "insert".equals(event.getUpdateType()))) {
      String orgCode = DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code");
      String psCode = DataRowUtils.getStringOrOld(event.getCurrentRow(), "ps_code");
      String postRgopSql = "select bs_post_rgop.*, \n"
              + "bs_gop.gop_name, \n"
              + "bs_gop.gop_level \n"
              + "from bs_post_rgop \n"
              + "left join bs_gop on bs_post_rgop.org_code = bs_gop.org_code and bs_post_rgop.gop_code = bs_gop.gop_code \n"
              + "where bs_post_rgop.org_code = :org_code \n"
              + "and bs_post_rgop.ps_code = :ps_code";
      DataRow postRgopParam = DataRowImpl.create();
      postRgopParam.setString("org_code", orgCode);
      postRgopParam.setString("ps_code", psCode);
      DataTable dsPostRgopDt  = masterDaoHelper.select(postRgopSql,postRgopParam);

      boolean needJudge = event.getCurrentRow().existsAndNotEmpty("low_gop_level") && dsPostRgopDt.isNotEmpty();
      if (needJudge) {
        dsPostRgopDt.forEach(row -> {
          if (NumberUtils.less(row.getNumeric("gop_level"), new BigDecimal(event.getCurrentRow().getString("low_gop_level")))) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2390", row.getInt("gop_level"), event.getCurrentRow().getString("low_gop_level")));
          }
        });
      }
    }
  }
}
