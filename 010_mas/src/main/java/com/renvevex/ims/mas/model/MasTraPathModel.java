/*
 * Models paths between two mas_tra_pos positions and checks path rows before they are written. The
 * constructor sets the select query, the default values and the verification rules. The
 * beforeUpdateRow override then handles each insert or update of this model. On insert it checks
 * each end's position type through checkTraPosType. On both insert and update it rejects a path
 * whose source and target codes are equal. The select query resolves each end on its own, choosing
 * the join chain by that end's position type.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

@DataModel("mas/masTraPath")
public class MasTraPathModel extends MasterDataModel {

    public MasTraPathModel() {
        setModelCode("mas_tra_path");
        // Updates carry the old position codes, so the equality check can take the end not sent.
        setUpdateWhereColumns("src_pos_code", "to_pos_code");
        // Each end joins mas_tra_pos twice, once per position type. Type 1 leads on to the wait
        // location and its point, and type 2 leads to bs_sup. The type test sits inside each join
        // condition, so the other branch yields nulls. For example, a source of type 2 leaves
        // src_tra_pos_name, src_wait_loc_name and src_pt_name null, while src_sup_code and
        // src_sup_name are filled.
        setBaseSelectSql("select mas_tra_path.*,\n"
            + "mas_tra_pos1.tra_pos_name as src_tra_pos_name,\n"
            + "mas_tra_pos1.wait_loc_code as src_wait_loc_code,\n"
            + "mas_tra_pos2.sup_code as src_sup_code,\n"
            + "bs_wait_loc1.wait_loc_name as src_wait_loc_name,\n"
            + "bs_wait_loc1.pt_code as src_pt_code,\n"
            + "bs_pt1.pt_name as src_pt_name,\n"
            + "bs_sup1.sup_name as src_sup_name,\n"
            + "\n"
            + "mas_tra_pos3.tra_pos_name as to_tra_pos_name,\n"
            + "mas_tra_pos3.wait_loc_code as to_wait_loc_code,\n"
            + "mas_tra_pos4.sup_code as to_sup_code,\n"
            + "bs_wait_loc2.wait_loc_name as to_wait_loc_name,\n"
            + "bs_wait_loc2.pt_code as to_pt_code,\n"
            + "bs_pt2.pt_name as to_pt_name,\n"
            + "bs_sup2.sup_name as to_sup_name,\n"
            + "\n"
            + "ims_org.org_name,\n"
            + "vi_created_name.created_name,\n"
            + "vi_updated_name.updated_name\n"
            + "from mas_tra_path\n"
            + "left join ims_org on mas_tra_path.org_code = ims_org.org_code\n"
            + "left join vi_created_name on mas_tra_path.created_by=vi_created_name.user_code\n"
            + "left join vi_updated_name on mas_tra_path.updated_by=vi_updated_name.user_code\n"
            + "left join mas_tra_pos mas_tra_pos1 on mas_tra_pos1.org_code = mas_tra_path.org_code and mas_tra_pos1.tra_pos_code=mas_tra_path.src_pos_code and mas_tra_path.src_pos_type = 1 \n"
            + "left join mas_tra_pos mas_tra_pos2 on mas_tra_pos2.org_code = mas_tra_path.org_code and mas_tra_pos2.tra_pos_code=mas_tra_path.src_pos_code and mas_tra_path.src_pos_type = 2\n"
            + "left join bs_wait_loc bs_wait_loc1 on bs_wait_loc1.org_code = mas_tra_pos1.org_code and bs_wait_loc1.wait_loc_code =mas_tra_pos1.wait_loc_code\n"
            + "left join bs_pt bs_pt1 on bs_pt1.org_code =bs_wait_loc1.org_code and bs_pt1.pt_code =bs_wait_loc1.pt_code\n"
            + "left join bs_sup bs_sup1 on bs_sup1.sup_code =mas_tra_pos2.sup_code \n"
            + "\n"
            + "left join mas_tra_pos mas_tra_pos3 on mas_tra_pos3.org_code = mas_tra_path.org_code and mas_tra_pos3.tra_pos_code=mas_tra_path.to_pos_code and mas_tra_path.to_pos_type = 1 \n"
            + "left join mas_tra_pos mas_tra_pos4 on mas_tra_pos4.org_code = mas_tra_path.org_code and mas_tra_pos4.tra_pos_code=mas_tra_path.to_pos_code and mas_tra_path.to_pos_type = 2\n"
            + "left join bs_wait_loc bs_wait_loc2 on bs_wait_loc2.org_code = mas_tra_pos3.org_code and bs_wait_loc2.wait_loc_code =mas_tra_pos3.wait_loc_code\n"
            + "left join bs_pt bs_pt2 on bs_pt2.org_code =bs_wait_loc2.org_code and bs_pt2.pt_code =bs_wait_loc2.pt_code\n"
            + "left join bs_sup bs_sup2 on bs_sup2.sup_code =mas_tra_pos4.sup_code \n"
        );
        // Both ends default to position type 1, the type whose joins in the select query lead to
        // wait location and point names.
        setDefaultValueProvider(values -> {
            values.setString("is_valid", "y");
            values.setInt("tra_tool", 1);
            values.setInt("src_pos_type",1);
            values.setInt("to_pos_type",1);
        });
        // The org code is checked against ims_org, and deletes are checked against mas_tra_task.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        addVerificationRule(new DeleteReferenceVerificationRule("mas_tra_task"));

        {
            // The map pairs the mas_tra_pos key column tra_pos_code with this row's src_pos_code,
            // because the two column names differ. The block scope keeps the map local to this one
            // rule.
            DataRow srcPosCodeColumnMap = new DataRowImpl();
            srcPosCodeColumnMap.setString("tra_pos_code", "src_pos_code");
            addVerificationRule(new UpdateRelationVerificationRule("src_pos_code", "mas_tra_pos", CoreUtils.bitOr(9L), new String[]{"tra_pos_name"},srcPosCodeColumnMap));
        }
        {
            // The same pairing is made for the target end, using to_pos_code, so each end has its
            // own relation rule.
            DataRow toPosCodeColumnMap = new DataRowImpl();
            toPosCodeColumnMap.setString("tra_pos_code", "to_pos_code");
            addVerificationRule(new UpdateRelationVerificationRule("to_pos_code", "mas_tra_pos", CoreUtils.bitOr(9L), new String[]{"tra_pos_name"},toPosCodeColumnMap));
        }
    }

    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        // Base-class checks run first, so an exception from them stops the checks below.
        super.beforeUpdateRow(event);
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        DataRow currentRow = event.getCurrentRow();
        // Only events for this model are checked here, and events for any other model get just the
        // base handling.
        if (event.getModel() == this) {
            if (isInsert) {
                // Position types are checked only on insert. An update that changes a type or a
                // code does not pass through checkTraPosType.
                checkTraPosType(currentRow);
                 //将来源站点和目标站点进行比较，如果相等则报错
                String srcPosCode = DataRowUtils.getStringOrOld(currentRow, "src_pos_code");
                String toPosCode = DataRowUtils.getStringOrOld(currentRow, "to_pos_code");
                // The codes are compared as case-sensitive strings. Source P01 against target P01
                // raises mas.msg.0502 with both codes, while P01 against p01 passes.
                if (srcPosCode.equals(toPosCode)) {
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0502", new Object[]{srcPosCode, toPosCode}));
                }                 
            }else if(isUpdate){
                // The comparison runs when the row carries either code. A code that is not sent
                // is taken from the stored row.
                if(currentRow.exists("src_pos_code") || currentRow.exists("to_pos_code")){
                    //将来源站点和目标站点进行比较，如果相等则报错
                    String srcPosCode = DataRowUtils.getStringOrOld(currentRow, "src_pos_code");
                    String toPosCode = DataRowUtils.getStringOrOld(currentRow, "to_pos_code");
                    if (srcPosCode.equals(toPosCode)) {
                        throw new BusinessException(messageHelper.getAsFormat("mas.msg.0502", new Object[]{srcPosCode, toPosCode}));
                    }
                }
            
            }
        }
    }
    
    
    
    /**
     * 按源位置类型和目标位置类型校验对应的位置信息
     * @param checkDataRow 
     */
    private void checkTraPosType(DataRow checkDataRow){
        // Each end is checked only when its type is present and not empty. Type 1 and every other
        // value pass different check_type values to checkHelper.checkData. Both cases look up
        // mas_tra_pos by the row's org_code and that end's code.
        if(checkDataRow.existsAndNotEmpty("src_pos_type")){
            if(1==checkDataRow.getInt("src_pos_type")){
                //源站点为站内时，站点不能为空
                DataRow waitLocParams = new DataRowImpl();
                waitLocParams.setString("model_code", "mas_tra_pos");
                waitLocParams.setString("org_code", checkDataRow.getString("org_code"));
                waitLocParams.setString("tra_pos_code", checkDataRow.getString("src_pos_code"));
                waitLocParams.setLong("check_type", 2057L);
                checkHelper.checkData(waitLocParams);
            }else{
                DataRow waitLocParams = new DataRowImpl();
                waitLocParams.setString("model_code", "mas_tra_pos");
                waitLocParams.setString("org_code", checkDataRow.getString("org_code"));
                waitLocParams.setString("tra_pos_code", checkDataRow.getString("src_pos_code"));
                waitLocParams.setLong("check_type", 4105L);
                checkHelper.checkData(waitLocParams);
            }
        }
        // The target end repeats the source logic on its own, so a path may have a source of one
        // type and a target of the other.
        if(checkDataRow.existsAndNotEmpty("to_pos_type")){
            if(1==checkDataRow.getInt("to_pos_type")){
                //目标站点为站内时，站点不能为空
                DataRow waitLocParams = new DataRowImpl();
                waitLocParams.setString("model_code", "mas_tra_pos");
                waitLocParams.setString("org_code", checkDataRow.getString("org_code"));
                waitLocParams.setString("tra_pos_code", checkDataRow.getString("to_pos_code"));
                waitLocParams.setLong("check_type", 2057L);
                checkHelper.checkData(waitLocParams);
            }else{
                DataRow waitLocParams = new DataRowImpl();
                waitLocParams.setString("model_code", "mas_tra_pos");
                waitLocParams.setString("org_code", checkDataRow.getString("org_code"));
                waitLocParams.setString("tra_pos_code", checkDataRow.getString("to_pos_code"));
                waitLocParams.setLong("check_type", 4105L);
                checkHelper.checkData(waitLocParams);
            }
        }
        
    }

}
