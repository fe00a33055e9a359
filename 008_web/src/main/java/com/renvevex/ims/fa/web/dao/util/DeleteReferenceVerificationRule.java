/*
 * Rejects a delete while another model still references the row. It queries the referencing
 * model's table with one equality condition per key column of the current model, using the row's
 * key values. It throws a SystemException with a reference message when data is found.
 */
package com.renvevex.ims.fa.web.dao.util;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.ModelDto;

/**
 * 删除引用校验,判断当前数据被其他模型引用,如果被其他模型引用那么就是不可以删除.
 */
public class DeleteReferenceVerificationRule extends AbstractVerificationRule {

    private final String modelCode;
    /**
     * Maps a current-model key column to its column name in the referencing table. Null or empty
     * entries keep the original name.
     */
    private final DataRow columnMap;

    public DeleteReferenceVerificationRule(final String modelCode, final DataRow columnMap) {
        this.modelCode = modelCode;
        this.columnMap = columnMap;
    }

    public DeleteReferenceVerificationRule(final String modelCode) {
        this(modelCode,null);
    }

    @Override
    public void verification(final VerificationEventObject event) {
        //引用当前数据的模型
        ModelDto modelDto=event.getAppBeanContext().getModelCacheHelper().getModel(modelCode);
        ModelDto sourceModelDto=event.getAppBeanContext().getModelCacheHelper().getModel(event.getCurrentModel().getTableName());
        //拼接查询语句
        StringBuilder sBuilder= new StringBuilder();
        sBuilder.append("select ");
        // Only the first key column is selected, because the result is only checked for existence.
        sBuilder.append(modelDto.getKeyColumnCodes()[0]);
        sBuilder.append(" from ");
        sBuilder.append(modelDto.getTableName());
        sBuilder.append(" where 1 = 1 ");

        String sourceKeyColumnCode="";
        for(String columnCode:sourceModelDto.getKeyColumnCodes()){
            String sColumnCode=columnCode;
            if(columnMap!=null && columnMap.existsAndNotEmpty(columnCode)){
                sColumnCode=columnMap.getString(columnCode);
            }
            // The parameter keeps the unmapped name, so mapping asset_code to src_asset gives "and
            // src_asset=:asset_code".
            sBuilder.append(" and "+sColumnCode+"=:"+columnCode);
            if(!"org_code".equals(columnCode)){
                sourceKeyColumnCode=columnCode;
            }
        }
        // The message uses the last non-org_code key column, or the only key column even if that
        // is org_code.
        if(sourceModelDto.getKeyColumnCodes().length==1){
            sourceKeyColumnCode=sourceModelDto.getKeyColumnCodes()[0];
        }

        //删除参数
        DataRow dataRow=DataRowImpl.create();
        for(String columnCode:sourceModelDto.getKeyColumnCodes()){
            String sColumnCode=columnCode;
            if(columnMap!=null && columnMap.existsAndNotEmpty(columnCode)){
                sColumnCode=columnMap.getString(columnCode);
            }
            // A value under the old_ prefix is preferred, so the key is taken as it was before any
            // edit.
            if(event.getCurrentRow().exists("old_"+columnCode)){
                dataRow.setObject(sColumnCode,event.getCurrentRow().getObject("old_"+columnCode));
                // Each value is stored under both names: the query binds the original name, and
                // the message receives the whole row.
                dataRow.setObject(columnCode,event.getCurrentRow().getObject("old_"+columnCode));
            }else{
                dataRow.setObject(sColumnCode,event.getCurrentRow().getObject(columnCode));
                dataRow.setObject(columnCode,event.getCurrentRow().getObject(columnCode));
            }

        }
        boolean hasReference= event.getAppBeanContext().getMasterDaoHelper().hasData(sBuilder.toString(),dataRow);
        if(hasReference){
            throw new SystemException(event.getAppBeanContext().getCheckHelper().getDeleteReferenceMsg(dataRow,sourceKeyColumnCode,getModelCode()));
        }
    }

    @Override
    public boolean isSupport(final String updateType) {
        return "delete".equals(updateType);
    }

    public String getModelCode() {
        return modelCode;
    }

    public DataRow getColumnMap() {
        return columnMap;
    }
}
