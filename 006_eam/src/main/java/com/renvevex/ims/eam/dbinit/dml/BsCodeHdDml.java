/*
 * Builds seven rows of insert parameters in the constructor and hands them, in the order written,
 * to the add method inherited from BaseBsCodeHdDml. Each row is a ScriptParams of type INSERT
 * whose columns are set by name before it is added. The rows differ only in dn_rule_code,
 * dn_rule_name, prefix and sn_bit. sn_bit_type, date_bit_type and rule_data are the same in all
 * seven.
 */
package com.renvevex.ims.eam.dbinit.dml;

import com.renvevex.ims.bs.util.BaseBsCodeHdDml;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.core.util.CoreUtils;

@DbMetaData
public class BsCodeHdDml extends BaseBsCodeHdDml
{

    public BsCodeHdDml()
    {
        super();
        
        // One local is reused for every row, but each block assigns it a new ScriptParams before
        // setting any column, so no value set for one row carries into the next.
        ScriptParams data = null;
        
        //审批单编码
        data = new ScriptParams(ScriptType.INSERT);
        
        // All seven dn_rule_code values are distinct, from EAM_AUDIT_CODE to EAM_TS_CODE, and so
        // are the seven prefixes: A, PO, UK, EMN, RP, ETSS and ETS.
        data.setString("dn_rule_code","EAM_AUDIT_CODE");
        data.setString("dn_rule_name","EAM审批单编码");
        data.setString("prefix","A");
        data.setInt("sn_bit",5);
        data.setInt("sn_bit_type",1);
        data.setInt("date_bit_type",1);
        // setString needs a String, so the three-token array is first passed through
        // CoreUtils.objectToJson. The token order prefix, YYMMDD, seq is kept exactly as written,
        // and every row repeats this same array.
        data.setString("rule_data", CoreUtils.objectToJson( new String[]{"prefix", "YYMMDD", "seq"}));
        
        this.add(data);
        
        //采购单编码
        data = new ScriptParams(ScriptType.INSERT);
        
        data.setString("dn_rule_code","EAM_PO_CODE");
        data.setString("dn_rule_name","采购单编码");
        data.setString("prefix","PO");
        data.setInt("sn_bit",5);
        data.setInt("sn_bit_type",1);
        data.setInt("date_bit_type",1);
        data.setString("rule_data", CoreUtils.objectToJson( new String[]{"prefix", "YYMMDD", "seq"}));
        
        this.add(data);
        
        //保养单编码
        data = new ScriptParams(ScriptType.INSERT);
        
        data.setString("dn_rule_code","EAM_UK_CODE");
        data.setString("dn_rule_name","保养单编码");
        data.setString("prefix","UK");
        // This row sets sn_bit to 7, against 5 for the first two rows and 6 for the last four, so
        // sn_bit is not uniform across rows.
        data.setInt("sn_bit",7);
        data.setInt("sn_bit_type",1);
        data.setInt("date_bit_type",1);
        data.setString("rule_data", CoreUtils.objectToJson( new String[]{"prefix", "YYMMDD", "seq"}));
        
        this.add(data);
        
        //EAM单据编码
        data = new ScriptParams(ScriptType.INSERT);
        
        data.setString("dn_rule_code","EAM_MN_CODE");
        data.setString("dn_rule_name","EAM单据编码");
        data.setString("prefix","EMN");
        data.setInt("sn_bit",6);
        data.setInt("sn_bit_type",1);
        data.setInt("date_bit_type",1);
        data.setString("rule_data", CoreUtils.objectToJson( new String[]{"prefix", "YYMMDD", "seq"}));
                      
        this.add(data);
        
        //EAM维修单据编码
        data = new ScriptParams(ScriptType.INSERT);
        
        data.setString("dn_rule_code","EAM_RP_CODE");
        data.setString("dn_rule_name","EAM维修单据编码");
        data.setString("prefix","RP");
        data.setInt("sn_bit",6);
        data.setInt("sn_bit_type",1);
        data.setInt("date_bit_type",1);
        data.setString("rule_data", CoreUtils.objectToJson( new String[]{"prefix", "YYMMDD", "seq"}));
                      
        this.add(data);
        
        //资产盘点方案编码
        data = new ScriptParams(ScriptType.INSERT);
        
        data.setString("dn_rule_code","EAM_TSS_CODE");
        data.setString("dn_rule_name","资产盘点方案编码");
        data.setString("prefix","ETSS");
        data.setInt("sn_bit",6);
        data.setInt("sn_bit_type",1);
        data.setInt("date_bit_type",1);
        data.setString("rule_data", CoreUtils.objectToJson( new String[]{"prefix", "YYMMDD", "seq"}));
                      
        this.add(data);
        
        //资产盘点单编码
        data = new ScriptParams(ScriptType.INSERT);
        
        // Apart from code, name and prefix, this row has the same settings as the row above it,
        // including sn_bit 6.
        data.setString("dn_rule_code","EAM_TS_CODE");
        data.setString("dn_rule_name","资产盘点单编码");
        data.setString("prefix","ETS");
        data.setInt("sn_bit",6);
        data.setInt("sn_bit_type",1);
        data.setInt("date_bit_type",1);
        data.setString("rule_data", CoreUtils.objectToJson( new String[]{"prefix", "YYMMDD", "seq"}));
                      
        // The last of the seven add calls; a further row would follow the same pattern with a
        // fresh ScriptParams.
        this.add(data);
    }

}
