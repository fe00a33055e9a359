/*
 * Registers vi_created_name, which exposes each ims_user row's user_code with user_name renamed to
 * created_name.
 */
package com.renvevex.ims.bs.dbinit.view;

import com.renvevex.ims.fa.core.dbinit.View;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

@DbMetaData
public class ViCreatedNameView extends View {
    public ViCreatedNameView() {
        super("vi_created_name", "创建人视图");
        setBody("select user_code, user_name as created_name from ims_user");
    }
}
