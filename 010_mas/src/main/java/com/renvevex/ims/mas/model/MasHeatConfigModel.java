/*
 * Defines the heat configuration master with a mas_heat_config_dt child grid of product rows. The
 * constructor sets the joined list queries and a default of is_valid "y". It adds relation checks
 * on organization, phase and product, and blocks deletion while mas_heat_uprack refers to a
 * record. On insert, beforeUpdateRow writes a code generated by BsService into heat_config_code.
 * The virtual-import hooks fill child rows from their parent and from the product lookup, then
 * flag repeated org, config and product combinations across the grid and the imported sheet.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * ModelCode:mas_heat_config
 * TableName:mas_heat_config
 */
@DataModel("mas/masHeatConfig")
public class MasHeatConfigModel extends MasterDataModel {

  /**
   * Injected by Spring after construction, so the constructor cannot use it. It is used only in
   * beforeUpdateRow to generate codes.
   */
  @Autowired
  private BsService bsService;

  /**
   * The product check on the child grid also names prod_name, whereas the organization and phase
   * checks on the master do not.
   */
  public MasHeatConfigModel() {
    // 初始化基础信息
    setModelCode("mas_heat_config");

    // 设置默认Select对象(Select基础SQL)
    // 注意：select和from开始关键字必须为小写
    setBaseSelectSql("select mas_heat_config.*,bs_phase.phase_name,\n"
        + "ims_org.org_name,\n"
        + "vi_created_name.created_name,\n"
        + "vi_updated_name.updated_name\n"
        + "from mas_heat_config\n"
        + "left join bs_phase on mas_heat_config.org_code=bs_phase.org_code and mas_heat_config.phase_code=bs_phase.phase_code \n"
        + "left join ims_org on mas_heat_config.org_code = ims_org.org_code\n"
        + "left join vi_created_name on mas_heat_config.created_by=vi_created_name.user_code\n"
        + "left join vi_updated_name on mas_heat_config.updated_by=vi_updated_name.user_code");

    // 设置新增时默认值提供者
    setDefaultValueProvider((values) -> {
      // 是否有效
      values.setString("is_valid", "y");
    });

    // 添加数据更新验证规则(此处添加的数据更新验证规则，仅对'新增'和'修改'时有用，对'删除'无效)
    // 验证‘所属组织’数据是否存在
    addVerificationRule(
        new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(new Object[]{9L})));

    // 验证‘期别’数据是否存在
    addVerificationRule(
        new UpdateRelationVerificationRule("phase_code", "bs_phase", CoreUtils.bitOr(new Object[]{9L})));

    //用于指定哪些列存在时自动生成code编码，如果指定列的值存在，则自动生成编码的值无效
    setAutoCodeColumns("heat_config_code");

    //删除验证
    //检查是否存在容器混合布局，如果存在则禁止删除
    addVerificationRule(new DeleteReferenceVerificationRule("mas_heat_uprack"));


    ///////////////// 配置品号规划 ///////////////////

    SubDataModel masHeatConfigDtModel = new SubDataModel("mas_heat_config_dt");
    // Child rows are selected by the parent's org_code and heat_config_code. Product name and
    // description come from bs_mtrl under the aliases prod_name and prod_desc, so they line up
    // with the columns copied in on import.
    masHeatConfigDtModel.setBaseSelectSql("select mas_heat_config_dt.*,\n"
        + "ims_org.org_name,\n"
        + "bs_mtrl.mtrl_name as prod_name,\n"
        + "bs_mtrl.mtrl_desc as prod_desc,\n"
        + "vi_created_name.created_name,\n"
        + "vi_updated_name.updated_name\n"
        + "from mas_heat_config_dt\n"
        + "left join bs_mtrl on mas_heat_config_dt.org_code=bs_mtrl.org_code and mas_heat_config_dt.prod_code=bs_mtrl.mtrl_code \n"
        + "left join ims_org on mas_heat_config_dt.org_code = ims_org.org_code\n"
        + "left join vi_created_name on mas_heat_config_dt.created_by=vi_created_name.user_code\n"
        + "left join vi_updated_name on mas_heat_config_dt.updated_by=vi_updated_name.user_code\n"
        + "where mas_heat_config_dt.org_code= :org_code and mas_heat_config_dt.heat_config_code= :heat_config_code");

    // 验证‘所属组织’数据是否存在
    masHeatConfigDtModel.addVerificationRule(
         new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(new Object[]{9L})));

    //配置品号规划 验证品号是否有效
    masHeatConfigDtModel.addVerificationRule(new UpdateRelationVerificationRule("prod_code",
        "vi_bs_prod", CoreUtils.bitOr(new Object[]{9L}), "prod_name"));

    //配置品号规划
    add(masHeatConfigDtModel);
  }

  /**
   * Acts only on rows being inserted into the child grid. Master rows and updates pass through
   * unchanged.
   */
  protected void beforeVirtualImportRow(ImportRowEventObject event) {
    // Both conditions must hold. An updated child row is not refilled from its parent.
    if ("mas_heat_config_dt".equals(event.getModel().getModelCode())
        && "insert".equals(event.getUpdateType())) {
      //当前行及主表数据
      final DataRow currentRow = event.getCurrentRow();
      // The parent row supplies phase_code and org_code. Copying them first means the row already
      // carries the parent's organization when the checks below read it.
      final DataRow parentDataRow = event.getParentRow();
      //从主表复制值
      BsUtils.copyNotBlankValue(parentDataRow, currentRow, "phase_code", "org_code");
      // Requires prod_code on the row before the product lookup that relies on it.
      checkHelper.checkParams(currentRow, new String[]{"prod_code"}, 3L);
      // checkData returns the matching vi_bs_prod row, which then serves as the source of the
      // product name and description.
      final DataRow prodDataRow = checkHelper
          .checkData("vi_bs_prod", currentRow, 16785419L);
      // Fills the display columns from the product record so imported rows show the same names as
      // rows loaded through the child query.
      BsUtils.copyNotBlankValue(prodDataRow, currentRow, "prod_name", "prod_desc");
    }
  }


/**
 * 业务处理类，需要扩展额外导入逻辑时使实现该方法,并在结束后重新拼接<B>result</B>
 */
protected void afterImport(final DataRow importParams, final DataRow result) {
  // All three tests must pass: import step, virtual import, and the child model. Any other import
  // leaves result untouched.
  if ("import".equals(importParams.getString("step"))
      && "y"
      .equals(importParams.getString("virtual_import"))
      && "mas_heat_config_dt".equals(importParams.getString("model_code"))) {
    // Works as a set of keys already seen. Only the "y" marker is stored.
    Map<String, String> map = new HashMap<String, String>(16);
    DataTable dataTable = null;
    DataTable excelDataTable = result.getObject("result_data", DataTable.class);

    // If the grid already holds rows, they are merged with the sheet rows, so a sheet row that
    // repeats a row already on screen is caught too. An empty or absent grid means only the sheet
    // rows are checked.
    if (importParams.exists("mas_heat_config_dt")) {
      DataTable gridDataTable =importParams.getObject("mas_heat_config_dt", DataTable.class);
      if (gridDataTable.isEmpty()) {
        dataTable = excelDataTable;
      } else {
        dataTable = gridDataTable.mergeDataTable(excelDataTable);
      }
    } else {
      dataTable = excelDataTable;
    }

    List<String> columnCodes = new ArrayList<String>();

    // Rows that already carry an error are skipped, so they neither get a second message nor claim
    // a key that would flag a later valid row.
    for (DataRowImpl row : dataTable.getRows()) {
      if (row.notExistsOrIsEmpty("_error_message_")) {
        if (row.existsAndNotEmpty("org_code")) {
          columnCodes.add("org_code");
        }
        if (row.existsAndNotEmpty("heat_config_code")) {
          columnCodes.add("heat_config_code");
        }
        if (row.existsAndNotEmpty("prod_code")) {
          columnCodes.add("prod_code");
        }
        // The key is built from whichever of the three columns are non-empty on this row. For
        // example, org A, config C1 and product P1 on two rows give the same key, so the second
        // row gets the common.record.multi.column.exists message.
        String unique = checkHelper.getColumnNameAndValue(row,
            columnCodes.toArray(new String[columnCodes.size()]));
        String isUnique = map.get(unique);
        if ("y".equals(isUnique)) {
          row.setString("_error_message_", messageHelper
              .getAsFormat("common.record.multi.column.exists", unique));
        } else {
          map.put(unique, "y");
        }
        // A row with updated_date is cleared only after its key is stored, so its key still counts
        // against later rows.
        if (row.existsAndNotEmpty("updated_date")) {
          row.clear();
        }
        // Reset for each row, so one row's present columns never leak into the next row's key.
        columnCodes.clear();
      }
    }
    // Runs once, after every row has been scanned.
    importHelper.rebuildResult(importParams, result);
  }
}

/**
 * super runs first. The code after it then acts only when this master model is the target, so
 * child grid rows never receive a code.
 */
@Override
protected void beforeUpdateRow(final UpdateRowEventObject event) {
  super.beforeUpdateRow(event);
  //判断本次操作是否为新增
  boolean isInsert = "insert".equals(event.getUpdateType());
  // The outer test admits updates as well, but only the insert branch changes the row, so an
  // existing heat_config_code is kept on update.
  boolean isUpdate = "update".equals(event.getUpdateType());
  //确定是当前模板再判断
  if (event.getModel() == this && (isInsert || isUpdate)) {
    if (isInsert) {
      // Parameters for code generation: the row's organization and the rule code
      // MAS_HEAT_CONFIG_CODE.
      DataRow params = new DataRowImpl();
      params.setString("org_code", event.getCurrentRow().getString("org_code"));
      params.setString("dn_rule_code", "MAS_HEAT_CONFIG_CODE");
      // The generated value is written into heat_config_code for every insert, replacing any value
      // the row already carried.
      event.getCurrentRow().setString("heat_config_code", bsService.createCode(params));
    }
  }
}
}
