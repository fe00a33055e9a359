/*
 * Defines vi_ims_model_column, which gives translated column names. Columns without a matching
 * ims_message drop out. Repeated text for the same code and locale collapses to one row that
 * carries the highest global_id.
 */
package com.renvevex.ims.bs.dbinit.view;

import com.renvevex.ims.fa.core.dbinit.View;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

@DbMetaData
public class ViImsModelColumnView extends View {
    public ViImsModelColumnView() {
        super("vi_ims_model_column", "栏位视图");
        StringBuilder body = new StringBuilder();
        body.append("select max(b.global_id ) global_id ,column_code ,b.msg_value column_name,b.locale_code\n");
        body.append("from ims_model_column a \n");
        body.append("  inner join ims_message b on a.column_name_key=b.msg_key\n");
        body.append("  group by column_code ,b.msg_value,b.locale_code\n");
        setBody(body.toString());
    }
}
