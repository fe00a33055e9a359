/*
 * Models mas_tra_pos positions, each of type 1 tied to a wait location or of another type tied to
 * a sup_code. The constructor sets the select query, a default type of 1 and the relation rules.
 * These include two delete checks against mas_tra_path, one per path end. beforeUpdateRow
 * validates the referenced wait location or sup on insert. On both insert and update it requires
 * the field belonging to the other type to be empty.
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

@DataModel("mas/masTraPos")
public class MasTraPosModel extends MasterDataModel {

    public MasTraPosModel() {
        setModelCode("mas_tra_pos");
        // Left joins keep positions whose wait location or sup is missing. bs_pt is reached only
        // through the wait location, so a position without a wait_loc_code comes back with a null
        // pt_name.
        setBaseSelectSql("select mas_tra_pos.*,\n"
            + "bs_wait_loc.wait_loc_name,bs_wait_loc.pt_code,\n"
            + "bs_pt.pt_name,\n"
            + "bs_sup.sup_name,\n"
            + "ims_org.org_name,\n"
            + "vi_created_name.created_name,\n"
            + "vi_updated_name.updated_name\n"
            + "from mas_tra_pos\n"
            + "left join ims_org on mas_tra_pos.org_code = ims_org.org_code\n"
            + "left join vi_created_name on mas_tra_pos.created_by=vi_created_name.user_code\n"
            + "left join vi_updated_name on mas_tra_pos.updated_by=vi_updated_name.user_code\n"
            + "left join bs_wait_loc on mas_tra_pos.org_code = bs_wait_loc.org_code and mas_tra_pos.wait_loc_code=bs_wait_loc.wait_loc_code\n"
            + "left join bs_pt on bs_pt.org_code =bs_wait_loc.org_code and bs_pt.pt_code =bs_wait_loc.pt_code\n"
            + "left join bs_sup on bs_sup.sup_code =mas_tra_pos.sup_code\n"
        );
        setDefaultValueProvider(values -> {
            values.setString("is_valid", "y");
            values.setInt("tra_pos_type",1);
        });
        // wait_loc_code and sup_code are each checked against their own table. Keeping only the
        // field that matches the type filled is left to checkTraPosType.
        addVerificationRule(new UpdateRelationVerificationRule("wait_loc_code", "bs_wait_loc", CoreUtils.bitOr(9L),new String[] {"wait_loc_name"}));
        addVerificationRule(new UpdateRelationVerificationRule("sup_code", "bs_sup", CoreUtils.bitOr(9L),new String[] {"sup_name"}));
        {
            // Deleting a position is checked against paths that use it at either end. Each map
            // links tra_pos_code to one path column, src_pos_code or to_pos_code, so one rule per
            // end is needed.
            DataRow srcPosCodeMap = new DataRowImpl();
            srcPosCodeMap.setString("tra_pos_code", "src_pos_code");
            addVerificationRule(new DeleteReferenceVerificationRule("mas_tra_path",srcPosCodeMap));
        }
        {
            DataRow toPosCodeMap = new DataRowImpl();
            toPosCodeMap.setString("tra_pos_code", "to_pos_code");
            addVerificationRule(new DeleteReferenceVerificationRule("mas_tra_path",toPosCodeMap));
        }
    }
    
    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        super.beforeUpdateRow(event);
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        DataRow currentRow = event.getCurrentRow();
        if(event.getModel() == this) {
            if(isInsert) {
                // On insert the referenced wait location or sup is validated before the type
                // check. On update only the type check runs, so a changed wait_loc_code is not
                // checked against bs_wu here.
                validateWaitLocOrSup(currentRow);
                checkTraPosType(currentRow);
            }else if(isUpdate){
                checkTraPosType(currentRow);
            }
        }
    }
    
    private void validateWaitLocOrSup(DataRow currentRow){
        //如果位置类型是站内的话，位置代码必须填写
        if(1 == DataRowUtils.getIntOrOld(currentRow, "tra_pos_type")){
            //1、校验位置代码必须填写
            checkHelper.checkDataRow(currentRow, "wait_loc_code", 3L);
            DataRow waitLocParams = new DataRowImpl();
            waitLocParams.setString("model_code", "bs_wait_loc");
            waitLocParams.setString("org_code", currentRow.getString("org_code"));
            waitLocParams.setString("wait_loc_code", currentRow.getString("wait_loc_code"));
            waitLocParams.setLong("check_type", 9L);
            // The row returned by checkData supplies the org_code and wait_loc_code used in the
            // work-unit query below.
            DataRow dataRow=checkHelper.checkData(waitLocParams);
            //2、判断位置代码对应的工作单元状况必须是启用状态
            String sql="select bs_wu.is_valid from bs_wu_mas join bs_wu on bs_wu_mas.org_code =bs_wu.org_code and bs_wu_mas.wu_code=bs_wu.wu_code\n"
                    + "where bs_wu_mas.org_code =:org_code and bs_wu_mas.wait_loc_code = :wait_loc_code\n";
            DataRow checkParams = DataRowImpl.create();
            checkParams.setString("org_code",dataRow.getString("org_code"));
            checkParams.setString("wait_loc_code",dataRow.getString("wait_loc_code"));
            // A null result means no bs_wu_mas row links the wait location to a unit, and it
            // raises bs.msg.2726. A linked unit whose is_valid is n raises bs.msg.2748, and any
            // other is_valid value passes.
            DataRow wuRow = masterDaoHelper.selectOne(sql, checkParams);
            if (wuRow == null) {
                 throw new BusinessException(messageHelper.getAsFormat("bs.msg.2726",new Object[]{checkParams.getString("wait_loc_code")}));
            }
            if ("n".equals(wuRow.getString("is_valid"))) {
                 throw new BusinessException(messageHelper.getAsFormat("bs.msg.2748",new Object[]{checkParams.getString("wait_loc_code")}));
            }

        }
        //如果位置类型是站外，则承运商代码必须填写
        if(2 == DataRowUtils.getIntOrOld(currentRow, "tra_pos_type")){
            // For type 2, only the sup's presence and its existence in bs_sup are checked. A type
            // outside 1 and 2 skips both blocks.
            checkHelper.checkDataRow(currentRow, "sup_code", 3L);
            DataRow waitLocParams = new DataRowImpl();
            waitLocParams.setString("model_code", "bs_sup");
            waitLocParams.setString("org_code", currentRow.getString("org_code"));
            waitLocParams.setString("sup_code", currentRow.getString("sup_code"));
            waitLocParams.setLong("check_type", 9L);
            checkHelper.checkData(waitLocParams);
        }

    }
    /**
     * tra_pos_type is read from the current row only, so an update that leaves the type out skips
     * this check. For example, type 1 with sup_code S1 is rejected with a message naming
     * tra_pos_type, its display value and sup_code.
     */
    private void checkTraPosType(DataRow currentRow){
        //位置类型为空时，不进行以下逻辑判断
        if(currentRow.existsAndNotEmpty("tra_pos_type")){
            //与位置类型不对应的字段必须为空，否则报错
            if(1 == currentRow.getInt("tra_pos_type")){
                if (currentRow.existsAndNotEmpty("sup_code")) {
                    //用于信息提示
                    String errorMessage = messageHelper.getAsFormat("common.condition.value.must.empty",new Object[]{messageHelper.getColumn("tra_pos_type"),columnMapHelper.getColumnValueName("tra_pos_type",currentRow.getInt("tra_pos_type")),messageHelper.getColumn("sup_code")});
                    throw new BusinessException(errorMessage);
                }

            }else {
                if (currentRow.existsAndNotEmpty("wait_loc_code")) {
                    //用于信息提示
                    String errorMessage = messageHelper.getAsFormat("common.condition.value.must.empty",new Object[]{messageHelper.getColumn("tra_pos_type"),columnMapHelper.getColumnValueName("tra_pos_type",currentRow.getInt("tra_pos_type")),messageHelper.getColumn("wait_loc_code")});
                    throw new BusinessException(errorMessage);
                }

            }
        }
    }
  
}
