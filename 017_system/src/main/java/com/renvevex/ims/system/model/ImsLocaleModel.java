/*
 * Maintains the locale master table. After any update or import, an ims_locale event with no other
 * data is posted through EventHelper. The constructor defines the select, default values and
 * verification rules. The hooks afterUpdate and afterImport do nothing except post that event.
 */
package com.renvevex.ims.system.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.cluster.EventHelper;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateBooleanVerificationRule;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 地区模型的服务
 * 
 *
 */
@DataModel("system/imsLocale")
public class ImsLocaleModel extends MasterDataModel {

    // 事件帮助类
    @Autowired
    private EventHelper eventHelper;
    // 机构授权的帮助类
    @Autowired
    private GrantHelper grantHelper;

    /**
     * New locales default to valid and not preset. The is_preset rule and the ims_message
     * delete-reference rule are attached here.
     */
    public ImsLocaleModel() {
        // model的定义
        setModelCode("ims_locale");
        // select语句定义
        final StringBuilder selectSql = new StringBuilder();
        // Locale rows are returned with their creator and updater names. Left joins keep a row
        // even when the user view has no match.
        selectSql.append("select ims_locale.*,\n");
        selectSql.append("vi_created_name.created_name,\n");
        selectSql.append("vi_updated_name.updated_name\n");
        selectSql.append("from ims_locale\n");
        selectSql.append("left join vi_created_name on ims_locale.created_by=vi_created_name.user_code\n");
        selectSql.append("left join vi_updated_name on ims_locale.updated_by=vi_updated_name.user_code");
        setBaseSelectSql(selectSql.toString());
        // 设置不进行机构权限检查
        setCheckOrgAuthority("n");

        // 缺省值提供者
        setDefaultValueProvider(values -> {
            // 有效标志
            values.setString("is_valid", "y");
            // 预置标志
            values.setString("is_preset", "n");
        });

        // updateBoolean校验规则
        addVerificationRule(new UpdateBooleanVerificationRule("is_preset"));
        // deleteReference校验规则
        // i18n数据
        addVerificationRule(new DeleteReferenceVerificationRule("ims_message"));
    }

    /**
     * The event carries only event_type, not which locales changed.
     */
    protected void afterUpdate(final DataTable dataTable, final DataRow result) {
        // 组织事件的参数
        final Params eventData = Params.create();
        // 事件消息->地区管理
        eventData.setString("event_type", "ims_locale");
        // 发送message
        eventHelper.post(eventData);
    }

    /**
     * Imports send the same event as updates.
     */
    protected void afterImport(final DataRow importParams, final DataRow result) {
        // 组织事件的参数
        final Params eventData = Params.create();
        // 事件消息->地区管理
        eventData.setString("event_type", "ims_locale");
        // 发送message
        eventHelper.post(eventData);
    }
}
