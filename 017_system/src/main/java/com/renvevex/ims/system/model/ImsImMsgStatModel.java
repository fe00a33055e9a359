/*
 * Serves read-only queries over message statistics rows. Each row is joined to its message, its
 * group, the sending and receiving users, and the creator and updater names. The constructor
 * builds the main select and an attachment sub-model. The sub-model is linked to the main row
 * through the msg_global_id column that the main select exposes. beforeSelect pins the
 * im_is_one_self parameter before the base select runs.
 */
package com.renvevex.ims.system.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.QueryDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

/**
 * 信息统计的服务
 * 
 *
 */
@DataModel(value = "system/imsImMsgStat", supportAtt = true)
public class ImsImMsgStatModel extends QueryDataModel {

    public ImsImMsgStatModel() {
        // model的定义
        setModelCode("ims_im_msg_stat");
        // select语句定义
        final StringBuilder selectSql = new StringBuilder();
        // The main select keeps every statistics column and adds display fields, all through left
        // joins, so a statistics row is still returned when its message, group or user is missing.
        selectSql.append("select ims_im_msg_stat.*,\n");
        selectSql.append("ims_user.user_name as im_from_user_name,\n");
        // ims_user is joined a second time under the alias to_user so the sender and receiver
        // names come from separate joins and land in separate columns.
        selectSql.append("to_user.user_name as im_to_user_name,\n");
        selectSql.append("ims_im_msg.im_msg_type,ims_im_msg.im_msg_text,ims_im_msg.att_code,\n");
        // The message's global_id is renamed msg_global_id, and the attachment sub-model binds its
        // :msg_global_id parameter to that name.
        selectSql.append("ims_im_msg.global_id as msg_global_id,\n");
        selectSql.append("ims_im_group.im_group_name,\n");
        selectSql.append("vi_created_name.created_name,\n");
        selectSql.append("vi_updated_name.updated_name\n");
        selectSql.append("from ims_im_msg_stat\n");
        selectSql.append("left join ims_im_msg on ims_im_msg_stat.im_msg_code=ims_im_msg.im_msg_code\n");
        selectSql.append("left join ims_im_group on ims_im_msg_stat.im_group_code = ims_im_group.im_group_code\n");
        selectSql.append("left join vi_created_name on ims_im_msg_stat.created_by=vi_created_name.user_code\n");
        selectSql.append("left join vi_updated_name on ims_im_msg_stat.updated_by=vi_updated_name.user_code\n");
        selectSql.append("left join ims_user on ims_im_msg_stat.im_from_user_code=ims_user.user_code\n");
        selectSql.append("left join ims_user to_user on ims_im_msg_stat.im_to_user_code=to_user.user_code\n");
        // The :im_is_one_self value is always supplied by beforeSelect, so only rows flagged "n"
        // are returned.
        selectSql.append("where im_is_one_self=:im_is_one_self\n");
        // Both bracketed conditions use the same created_date parameter, one against the
        // statistics row's created date and one against the message's time.
        selectSql.append("$[ims_im_msg_stat.created_date=created_date]\n");
        selectSql.append("$[ims_im_msg.im_msg_time=created_date]");
        setBaseSelectSql(selectSql.toString());
        // 设置不进行机构权限检查
        setCheckOrgAuthority("n");

        // 附件
        final SubDataModel imsAttsModel = new SubDataModel();
        imsAttsModel.setModelCode("ims_atts");
        final StringBuilder attsSelectSql = new StringBuilder();
        attsSelectSql.append("select ims_im_atts.*,vi_created_name.created_name,vi_updated_name.updated_name\n");
        attsSelectSql.append("from ims_im_atts\n");
        attsSelectSql.append("left join vi_created_name on ims_im_atts.created_by=vi_created_name.user_code\n");
        attsSelectSql.append("left join vi_updated_name on ims_im_atts.updated_by=vi_updated_name.user_code\n");
        // Attachments are matched by att_ref_id against the parent message's global id, not
        // against att_code.
        attsSelectSql.append("where ims_im_atts.att_ref_id=:msg_global_id");
        imsAttsModel.setBaseSelectSql(attsSelectSql.toString());
        add(imsAttsModel);
    }

    @Override
    protected void beforeSelect(final SelectParams selectParams, final DataRow fixedParams) {
        // The value is written into fixedParams before the super call, so the base select
        // processing already has it. A caller cannot widen the query to rows flagged other than
        // "n".
        fixedParams.setString("im_is_one_self", "n");
        super.beforeSelect(selectParams, fixedParams);
    }
}
