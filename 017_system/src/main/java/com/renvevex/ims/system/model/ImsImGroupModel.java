/*
 * Keeps instant messaging groups with their member users as a sub model, with the org authority
 * check flag set to n. Group deletes are checked against ims_im_user_stat references, and a
 * member's user_code must point to an ims_user row. A new group may not use the code ".".
 */
package com.renvevex.ims.system.model;

import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

/**
 * 即时通讯组表
 */
@DataModel("system/imsImGroup")
public class ImsImGroupModel extends MasterDataModel {
    /**
     * 构造方法
     */
    public ImsImGroupModel() {
        setModelCode("ims_im_group");
        setBaseSelectSql("select	ims_im_group.*,vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from ims_im_group\n" +
                "left join vi_created_name on ims_im_group.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on ims_im_group.updated_by=vi_updated_name.user_code\n");
        setCheckOrgAuthority("n");
        addVerificationRule(new DeleteReferenceVerificationRule("ims_im_user_stat"));


        SubDataModel imsImGroupUserModel = new SubDataModel("ims_im_group_user");
        // Members are loaded by the group's im_group_code, with the user's name joined from
        // ims_user.
        imsImGroupUserModel.setBaseSelectSql("select ims_im_group_user.*,ims_user.user_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from ims_im_group_user\n" +
                "left join ims_user on ims_im_group_user.user_code=ims_user.user_code\n" +
                "left join vi_created_name on ims_im_group_user.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on ims_im_group_user.updated_by=vi_updated_name.user_code\n" +
                "where ims_im_group_user.im_group_code=:im_group_code");
        // The member's user_code is checked against ims_user, and user_name is passed to the rule
        // as well.
        imsImGroupUserModel.addVerificationRule(new UpdateRelationVerificationRule("user_code", "ims_user",
                CoreUtils.bitOr(new Object[]{9L}), new String[]{"user_name"}));
        addVerificationRule(new DeleteReferenceVerificationRule("ims_im_user_stat"));
        this.add(imsImGroupUserModel);
    }

    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        // Only inserts of the group itself are checked; updates, deletes and member rows pass
        // through unchecked.
        boolean isOk = event.getModel() == this && "insert".equals(event.getUpdateType());

        if (isOk) {
            checkHelper.checkValueNotEqual(event.getCurrentRow(), "im_group_code", ".");
        }
    }
}
