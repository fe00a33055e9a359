/*
 * Configures the qc_ol_frq model, whose rows pair a numeric ol_frq_type with an ol_frq_point; new
 * rows default is_valid to "y" and the point to 0. On insert and update, beforeUpdateRow passes
 * the row to checkRowData, which bounds the point by type or resets it to zero.
 * importColumnCustomConverter turns an imported point given as one of seven localized labels into
 * its 1-based position.
 */
package com.renvevex.ims.qc.model;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>Description：【qc_ol_frq】Model</p>
 */
@DataModel("qc/qcOlFrq")
public class QcOlFrqModel extends MasterDataModel {

    public QcOlFrqModel() {
        setModelCode("qc_ol_frq");
        setBaseSelectSql("select qc_ol_frq.*,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from qc_ol_frq\n" +
                "left join ims_org on qc_ol_frq.org_code = ims_org.org_code\n" +
                "left join vi_created_name on qc_ol_frq.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on qc_ol_frq.updated_by=vi_updated_name.user_code\n" +
                "");
        setDefaultValueProvider(values -> {
            values.setString("is_valid", "y");
            values.setInt("ol_frq_point", 0);
        });
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        setUpdateWhereColumns( new String[]{
                "ol_frq_type"
        });
        addVerificationRule(new DeleteReferenceVerificationRule("qc_ol_doc"));
    }
    public String importColumnCustomConverter(String columnCode, String value) {

        // The value is compared in order with the texts of qc.msg.0201 to qc.msg.0207. A match
        // returns its index plus one, so the text of qc.msg.0203 becomes "3". An unmatched value
        // is returned unchanged.
        if("ol_frq_point".equals(columnCode)&&StringUtils.isNotEmpty(value)) {
            String[] wekStrs = new String[] { messageHelper.get("qc.msg.0201"),messageHelper.get("qc.msg.0202"),
                    messageHelper.get("qc.msg.0203"),messageHelper.get("qc.msg.0204"),messageHelper.get("qc.msg.0205"),
                    messageHelper.get("qc.msg.0206"),messageHelper.get("qc.msg.0207") };
            boolean isTr =Arrays.asList(wekStrs).contains(value);
            if(isTr)
            {
                for(int i=0;i<wekStrs.length;i++)
                {
                    if(value.equals(wekStrs[i]))
                    {
                        value=String.valueOf(i+1);
                        return value;
                    }
                }
                return value;
            }
        }else{
            value="";
        }
        return value;
    }
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        boolean isUp = "insert".equals(event.getUpdateType())||"update".equals(event.getUpdateType());
        if (isUp) checkRowData(event.getCurrentRow());
    }


    protected void beforeImportRow(AbstractModel model, ModelDto modelDto, DataRow dataRow){
        if("ol_frq_point".equals(model.getModelCode())){
            checkRowData(dataRow);
        }
    }

    private void checkRowData(DataRow paramDataRow) {
        // Rows without an ol_frq_point column are left alone, so an update that changes only
        // ol_frq_type is not checked here.
        if (paramDataRow.exists("ol_frq_point")) {
            // Each branch compares this type with a literal; unlisted types such as 0 or 7 leave
            // the point untouched.
            int frqType = DataRowUtils.getIntOrOld(paramDataRow, "ol_frq_type");
            if(4==frqType) {
                // Type 4 checks the point against bounds 1 and 7; type 5 checks it against 1 and
                // 31.
                checkHelper.checkNumberDataRow(paramDataRow, "ol_frq_point", 34816L, 1L, 7L);
            }
            if(5==frqType) {
                checkHelper.checkNumberDataRow(paramDataRow, "ol_frq_point", 34816L, 1L, 31L);
            }
            if(2==frqType) {
                // Type 2 uses bounds 0 and 24 with a different flag value, then also allows at
                // most one decimal digit.
                checkHelper.checkNumberDataRow(paramDataRow, "ol_frq_point", 65536L, 0L, 24L);
                BigDecimal olFrqPoint=paramDataRow.getNumeric("ol_frq_point");
                String point= olFrqPoint.toString();
                //小数位
                int indexOf=point.indexOf(".");

                if(indexOf>0){
                    // For 12.25 the string has length 5 with the dot at index 2, so 5-1-2=2 and
                    // the row is rejected with qc.msg.0216, which names the type's display value.
                    // 12.5 passes, and 8 has no dot so the check is skipped.
                    int xsLength=point.length()-1-indexOf;
                    if(xsLength>1){
                        String message=messageHelper.getAsFormat("qc.msg.0216",new Object[]{columnMapHelper.getColumnValueName("ol_frq_type", frqType)});
                        throw new BusinessException(message);
                    }
                }
            }
            if(1==frqType||3==frqType
                    ||6==frqType) {
                // For types 1, 3 and 6, any supplied point is overwritten with 0.
                paramDataRow.setObject("ol_frq_point", new BigDecimal(0));
            }
        }
    }
}
