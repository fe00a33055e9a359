/*
 * Defines the prewk item master model over bs_prewk_item, whose list query adds the type name,
 * organisation name and creator/updater names. On insert, beforeUpdateRow requires exactly one
 * content field chosen by prewk_item_src. A value of 1 needs prewk_item_desc with an empty
 * prewk_item_sql, and any other value needs prewk_item_sql with an empty desc. Whenever a row
 * carries SQL, BsService.checkDbSql parses it, and only the org_code, mo_code and user_code
 * parameters are allowed. The checkPrewkItemSql POST endpoint runs the same parameter check on a
 * submitted statement.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("bs/bsPrewkItem")
public class BsPrewkItemModel extends MasterDataModel {

  /**
   * Used by both beforeUpdateRow and checkPrewkItemSql to parse SQL and list its parameters.
   */
  @Autowired
  private BsService bsService;


  public BsPrewkItemModel() {

    setModelCode("bs_prewk_item");

    setBaseSelectSql("select bs_prewk_item.*,\n" +
            "bs_prewk_type.prewk_type_name,\n" +
            "ims_org.org_name,\n" +
            "vi_created_name.created_name,\n" +
            "vi_updated_name.updated_name\n" +
            "from bs_prewk_item\n" +
            "left join ims_org on bs_prewk_item.org_code = ims_org.org_code\n" +
            "left join bs_prewk_type on bs_prewk_item.org_code = bs_prewk_type.org_code and bs_prewk_item.prewk_type_code = bs_prewk_type.prewk_type_code\n" +
            "left join vi_created_name on bs_prewk_item.created_by=vi_created_name.user_code\n" +
            "left join vi_updated_name on bs_prewk_item.updated_by=vi_updated_name.user_code\n");

    // 默认值设置
    setDefaultValueProvider(values -> {
      // New items default to source 1, the fixed-value case in beforeUpdateRow, and frequency 1,
      // with phase_type and bom_side explicitly null.
      values.setInt("prewk_item_src", 1);
      values.setInt("prewk_item_fre", 1);
      values.setObject("phase_type", null);
      values.setObject("bom_side", null);
    });

    // 验证组织是否有效
    addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
    // 验证准备类型是否有效
    addVerificationRule(new UpdateRelationVerificationRule("prewk_type_code", "bs_prewk_type", CoreUtils.bitOr(9L)));
    setUpdateWhereColumns(new String[] { "prewk_item_src" });

  }

  @Override
  protected void beforeUpdateRow(UpdateRowEventObject event) {
    // The desc/sql exclusivity is enforced only on insert; any prewk_item_src other than 1 is
    // treated as the SQL source.
    DataRow row = event.getCurrentRow();
    boolean isInsert = "insert".equals(event.getUpdateType());
    if (isInsert) {
      if (1 == row.getInt("prewk_item_src")) {
        // 验证固定值时 prewk_item_desc 不能为空
        if (row.notExistsOrIsEmpty("prewk_item_desc")) {
          String errorMessage = messageHelper.getAsFormat("common.condition.value.not.empty",
                  messageHelper.get("column.prewk_item_src"),
                  columnMapHelper.getColumnValueName("prewk_item_src", row.getInt("prewk_item_src")),
                  messageHelper.get("column.prewk_item_desc")
          );
          throw new BusinessException(errorMessage);
        } else {
          // 验证固定值时 SQL语句 prewk_item_sql 必须为空
          if (row.existsAndNotEmpty("prewk_item_sql")) {
            String errorMessage = messageHelper.getAsFormat("common.condition.value.must.empty",
                    messageHelper.getColumn("prewk_item_src"),
                    columnMapHelper.getColumnValueName("prewk_item_src", row.getInt("prewk_item_src")),
                    messageHelper.getColumn("prewk_item_sql")
            );
            throw new BusinessException(errorMessage);
          }
        }
      } else {
        // 验证取数SQL时 prewk_item_sql 不能为空
        if (row.notExistsOrIsEmpty("prewk_item_sql")) {
          String errorMessage = messageHelper.getAsFormat("common.condition.value.not.empty",
                  messageHelper.get("column.prewk_item_src"),
                  columnMapHelper.getColumnValueName("prewk_item_src", row.getInt("prewk_item_src")),
                  messageHelper.get("column.prewk_item_sql")
          );
          throw new BusinessException(errorMessage);
        } else {
          // 验证取数SQL时 固定值 prewk_item_desc 必须为空
          if (row.existsAndNotEmpty("prewk_item_desc")) {
            String errorMessage = messageHelper.getAsFormat("common.condition.value.must.empty",
                    messageHelper.getColumn("prewk_item_src"),
                    columnMapHelper.getColumnValueName("prewk_item_src", row.getInt("prewk_item_src")),
                    messageHelper.getColumn("prewk_item_desc")
            );
            throw new BusinessException(errorMessage);
          }
        }
      }
    }
    // Runs for every update type whenever the row holds a non-empty prewk_item_sql. For example,
    // SQL using :org_code and :wh_code is rejected with bs.msg.2657 because of wh_code.
    if (row.existsAndNotEmpty("prewk_item_sql")) {
      // SQL中只允许出现 org_code、mo_code、user_code 三种参数
      DataRow dataRow = new DataRowImpl();
      dataRow.setString("script_str", row.getString("prewk_item_sql"));

      DataRow result = bsService.checkDbSql(dataRow);
      // param_list is a raw List compared with String.equals, so any entry that is not one of the
      // three strings, including a non-string, is rejected.
      List paramList = result.getObject("param_list", List.class);
      for (Object str : paramList) {
        if (!"org_code".equals(str) && !"mo_code".equals(str) && !"user_code".equals(str)) {
          throw new BusinessException(messageHelper.getAsFormat("bs.msg.2657"));
        }
      }
    }

  }

  /**
   * 校验准备项SQL，只允许 org_code、mo_code、user_code 三种参数
   *
   * @param params
   * @return
   */
  @ResponseBody
  @RequestMapping(value = "/checkPrewkItemSql", method = RequestMethod.POST)
  protected DataRow checkPrewkItemSql(@RequestBody final Params params) {
    // Returns an empty row when no SQL is given; otherwise it returns checkDbSql's result, but
    // only after every parameter in it has passed the same whitelist as beforeUpdateRow.
    DataRow result = DataRowImpl.create();
    String sql = params.getString("prewk_item_sql");
    if (StringUtils.isNotEmpty(sql)) {
      DataRow dataRow = new DataRowImpl();
      dataRow.setString("script_str", sql);

      result = bsService.checkDbSql(dataRow);
      List paramList = result.getObject("param_list", List.class);
      for (Object str : paramList) {
        if (!"org_code".equals(str) && !"mo_code".equals(str) && !"user_code".equals(str)) {
          throw new BusinessException(messageHelper.getAsFormat("bs.msg.2657"));
        }
      }
    }
    return result;
  }


}
