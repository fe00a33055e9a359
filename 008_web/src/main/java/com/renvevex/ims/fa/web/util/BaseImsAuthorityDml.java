/*
 * Loads preset authority rows into ims_authority and, for each named authority, a zh_CN message
 * row in an inner message loader that getArrayDml exposes. The name is replaced by a generated
 * message key before the row is queued.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.util.AdditionalDml;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;

/**
 * 权限对应的数据载入
 * 
 *
 */
public class BaseImsAuthorityDml extends Dml implements AdditionalDml {
    public static final String AUTHORITY_NAME_KEY_PREFIX="authority_name_key.";
    private BaseImsMessageDml messageDml = new BaseImsMessageDml();

    public BaseImsAuthorityDml() {
        super("ims_authority");
        setKeyColumns(new String[] { "authority_code" });
    }

    @Override
    public ScriptParams add(final ScriptParams dataRow) {
        // The key is the prefix plus the code, so code "export" gives "authority_name_key.export";
        // a missing or empty name gets no key and no message.
        if ( dataRow.existsAndNotEmpty("authority_name")) {
            dataRow.setString("authority_name_key",
                    AUTHORITY_NAME_KEY_PREFIX + dataRow.getString("authority_code"));;
            ScriptParams row = messageDml.add(dataRow.getString("authority_name_key"), dataRow.getString("authority_name"));
            row.setString("msg_type", "c");
        }
        // Removed in every case so ims_authority never receives the name column.
        dataRow.remove("authority_name");
        return super.add(dataRow);
    }

    /**
     * Builds an INSERT row marked valid and sends it through add(ScriptParams), so the message
     * handling above still applies.
     */
    public ScriptParams add(final String authorityCode, final int seq, final String supportOrg, final String authorityName) {
        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT);
        dataRow.setString("authority_code", authorityCode);
        dataRow.setInt("seq", seq);
        dataRow.setString("is_valid", "y");
        dataRow.setString("authority_name", authorityName);
        dataRow.setString("support_org", supportOrg);
        return add(dataRow);
    }
    
    public Dml[] getArrayDml() {
        return new Dml[] { this.messageDml, };
    }
}
