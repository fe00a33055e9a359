/*
 * Seeds ims_org with one default organization row whose org_code comes from the context's default
 * org code provider. The row is marked valid ("y") with type "p", and the annotation gives this
 * DML priority 0.
 */
package com.renvevex.ims.system.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.DbMetaContext;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;

@DbMetaData(priority=0)
public class ImsOrgDml extends Dml {
    public ImsOrgDml(final DbMetaContext dbMetaContext) {
        super("ims_org", dbMetaContext);
        this.setKeyColumns("org_code");
        // With a null context or no provider, the DML still gets its table name and key column but
        // adds no rows.
        if (dbMetaContext != null && dbMetaContext.getDefaultOrgCodeProvider() != null) {
            ScriptParams dataRow = new ScriptParams(ScriptType.INSERT);
            dataRow.setString("org_code", dbMetaContext.getDefaultOrgCodeProvider().getValue()); //DEFAULT_ORG_CODE
            dataRow.setString("is_valid", "y");
            dataRow.setString("org_type", "p");
            dataRow.setString("org_name", "Northwind");
            // The row is added only when existsAndNotEmpty accepts the org_code value taken from
            // the provider.
            if (dataRow.existsAndNotEmpty("org_code")) {
                this.add(dataRow);
            }
        }
    }
}
