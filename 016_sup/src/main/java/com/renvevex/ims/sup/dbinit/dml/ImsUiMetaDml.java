/*
 * Subclass of BaseImsUiMetaDml marked @DbMetaData whose constructor itself adds no ScriptParams
 * rows.
 */
package com.renvevex.ims.sup.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.web.util.BaseImsUiMetaDml;

@DbMetaData
@SuppressWarnings("all")
public class ImsUiMetaDml extends BaseImsUiMetaDml {

    public ImsUiMetaDml() {
        ScriptParams dataRow = null;
    }
}
