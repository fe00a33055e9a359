/*
 * Sets up the bs_wrule master model with a bs_wrule_dt detail model and guards the detail's
 * wrule_std field, a string of 0s and 1s. The parent row's max_game_cnt, which defaults to 3, caps
 * the wrule_std length of its detail rows. Imported detail inserts are checked in
 * beforeVirtualImportRow, and imported detail rows get a describe text built from wrule_std in
 * beforeImportRow. Detail inserts saved through normal updates are checked again in
 * beforeUpdateRow with the same three rules.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.util.regex.Pattern;

@DataModel("bs/bsWrule")
public class BsWruleModel extends MasterDataModel {
    public BsWruleModel() {
        setModelCode("bs_wrule");
        setBaseSelectSql("select bs_wrule.*,\n" +
                "ims_org.org_name,\n"+(""
                +"vi_created_name.created_name,\n"
                +"vi_updated_name.updated_name\n"
                )+"from bs_wrule\n"
                +"left join ims_org on bs_wrule.org_code = ims_org.org_code\n"+(""
                +"left join vi_created_name on bs_wrule.created_by=vi_created_name.user_code\n"
                +"left join vi_updated_name on bs_wrule.updated_by=vi_updated_name.user_code\n"
                ));

        // New master rows start valid with max_game_cnt 3, the bound later used for the wrule_std
        // length.
        setDefaultValueProvider(values -> {
            values.setString("is_valid", "y");
            values.setInt("max_game_cnt", 3);
        });
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L)));
        addVerificationRule(new DeleteReferenceVerificationRule("bs_tpwp"));
        addVerificationRule(new UpdateNumberVerificationRule("max_game_cnt", 2048L,
                2L, 50L));
        SubDataModel bsWrulDt = new SubDataModel("bs_wrule_dt");
        // The :wrule_code and :org_code parameters limit detail rows to those of the current
        // master row.
        bsWrulDt.setBaseSelectSql("select bs_wrule_dt.*,\n" +
                (""
                        +"vi_created_name.created_name,\n"
                        +"vi_updated_name.updated_name\n"
                )+"from bs_wrule_dt left join ims_org on bs_wrule_dt.org_code = ims_org.org_code\n"+(""
                +"left join vi_created_name on bs_wrule_dt.created_by=vi_created_name.user_code\n"
                +"left join vi_updated_name on bs_wrule_dt.updated_by=vi_updated_name.user_code\n"
        )+ " where bs_wrule_dt.wrule_code=:wrule_code" +
                " and bs_wrule_dt.org_code=:org_code");
        add(bsWrulDt);
    }
    @Override
    protected void beforeImportRow(AbstractModel model, ModelDto modelDto, DataRow dataRow) {
        // describe is filled only for detail rows with a non-empty wrule_std; master rows and
        // empty values are left untouched.
        if(model == getModel("bs_wrule_dt") && dataRow.existsAndNotEmpty("wrule_std")){
            StringBuilder strDescribe = new StringBuilder("");
            // split("") gives one string per character, e.g. "011" becomes ["0","1","1"].
            String[] wruleStd = dataRow.getString("wrule_std").split("");
            // Each 0 appends message bs.msg.0113 and each 1 appends bs.msg.0112, in order, so
            // "011" becomes the 0113 text followed by the 0112 text twice; any other character
            // adds nothing.
            for (int i = 0; i < wruleStd.length; i++) {
                if("0".equals(wruleStd[i])){
                    strDescribe.append(messageHelper.get("bs.msg.0113"));
                }else if ("1".equals(wruleStd[i])){
                    strDescribe.append(messageHelper.get("bs.msg.0112"));
                }
            }
            dataRow.setString("describe",strDescribe.toString());
        }
    }
    @Override
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        // Runs the inherited import checks before the wrule_std rules.
        super.checkVirtualImportRow(event);
        if (event.getModel() == getModel("bs_wrule_dt")) {
            DataRow dataRow = event.getCurrentRow();
            if ("insert".equals(event.getUpdateType())) {
                // The limit is read from the event's parent row, so each detail row is checked
                // against its own master's max_game_cnt.
                int maxGameCnt = event.getParentRow().getInt("max_game_cnt");
                if(dataRow.existsAndNotEmpty("wrule_std")){
                    String wruleStd = dataRow.getString("wrule_std");
                    // Three checks run in order, and each throws a BusinessException on failure:
                    // only 0/1 characters (bs.msg.0024), length at most max_game_cnt
                    // (bs.msg.0106), and last character 1 (bs.msg.0109). With max_game_cnt 3,
                    // "0a1" fails the first, "0101" the second and "010" the third, while "01"
                    // passes.
                    boolean flag = Pattern.matches("^[01]*$",wruleStd);
                    if(!flag){
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0024", maxGameCnt, maxGameCnt));
                    }
                    flag = wruleStd.length() <= maxGameCnt;
                    if(!flag){
                        //wrule_std: {0} (长度:{1}) 不匹配, 比赛总盘数：{2}
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0106", wruleStd, wruleStd.length(), maxGameCnt));
                    }
                    // The first check already limits the string to 0 and 1, so this only tests
                    // that it ends in 1.
                    flag = Pattern.matches("^.*1$", wruleStd);
                    if(!flag){
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0109", wruleStd));
                    }
                }
            }
        }
        // Reached only when no check threw; it marks the event applied, including for master rows
        // and non-insert rows.
        event.setApplied(true);
    }
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        super.beforeUpdateRow(event);
        if("insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType())){
            if (event.getModel() == getModel("bs_wrule_dt")) {
                DataRow dataRow = event.getCurrentRow();
                // Only inserts reach the wrule_std checks; an update of a detail row passes with
                // only the super call applied.
                if ("insert".equals(event.getUpdateType())) {
                    // These are the same rules and messages as on the import path, so rows saved
                    // outside import meet the same limits.
                    Integer maxGameCnt = event.getParentRow().getInt("max_game_cnt");
                    if(dataRow.existsAndNotEmpty("wrule_std")){
                        String wruleStd = dataRow.getString("wrule_std");
                        boolean flag = Pattern.matches("^[01]*$",wruleStd);
                        if(!flag){
                            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0024", maxGameCnt, maxGameCnt));
                        }
                        flag = wruleStd.length() <= maxGameCnt;
                        if(!flag){
                            //wrule_std: {0} (长度:{1}) 不匹配, 比赛总盘数：{2}
                            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0106", wruleStd, wruleStd.length(), maxGameCnt));
                        }
                        flag = Pattern.matches("^.*1$", wruleStd);
                        if(!flag){
                            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0109", wruleStd));
                        }
                    }
                }
            }
        }

    }
}
