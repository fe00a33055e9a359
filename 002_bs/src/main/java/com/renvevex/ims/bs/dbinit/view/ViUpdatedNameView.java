/*
 * Registers vi_updated_name, which exposes each ims_user row's user_code with user_name renamed to
 * updated_name.
 */
package com.renvevex.ims.bs.dbinit.view;

import com.renvevex.ims.fa.core.dbinit.View;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

@DbMetaData
public class ViUpdatedNameView extends View {
    public ViUpdatedNameView() {
        super("vi_updated_name", "修改人视图");
        setBody("select user_code, user_name as updated_name from ims_user");
    }
}
