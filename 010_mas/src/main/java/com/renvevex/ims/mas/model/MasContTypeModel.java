/*
 * Configures the container type master model, which the framework addresses as "mas/masContType".
 * Its list query adds organization and creator/updater names to each mas_cont_type row. New rows
 * default to valid. Inserts and edits must reference an existing ims_org code, and deletion is
 * refused while mas_cont_md still refers to the type.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

/**
 * ModelCode:mas_cont_type
 * TableName:mas_cont_type
 */
@DataModel("mas/masContType")
public class MasContTypeModel extends MasterDataModel {
  /**
   * All configuration happens here. The joins are left joins, so a type whose organization or
   * users cannot be matched is still listed, with null names.
   */
  public MasContTypeModel() {
    // 初始化基础信息
    setModelCode("mas_cont_type");

    // 设置默认Select对象(Select基础SQL)
    // 注意：select和from开始关键字必须为小写
    setBaseSelectSql("select mas_cont_type.*,\n"
        + "ims_org.org_name,\n"
        + "vi_created_name.created_name,\n"
        + "vi_updated_name.updated_name\n"
        + "from mas_cont_type\n"
        + "left join ims_org on mas_cont_type.org_code = ims_org.org_code\n"
        + "left join vi_created_name on mas_cont_type.created_by=vi_created_name.user_code\n"
        + "left join vi_updated_name on mas_cont_type.updated_by=vi_updated_name.user_code\n");

    // 设置新增时默认值提供者
    setDefaultValueProvider((values) -> {
      // 是否有效
      values.setString("is_valid", "y");
    });

    // 添加数据更新验证规则(此处添加的数据更新验证规则，仅对'新增'和'修改'时有用，对'删除'无效)
    // 验证‘所属组织’数据是否存在
    addVerificationRule(
        new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(new Object[]{9L})));

    //删除验证
    //检查是否存在容器档案，如果存在则禁止删除
    addVerificationRule(new DeleteReferenceVerificationRule("mas_cont_md"));
  }
}
