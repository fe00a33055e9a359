/*
 * Exposes bs_item rows of item_type 9 as view vi_bs_sl_type, renaming item_code and item_value to
 * sl_type_code and sl_type_name.
 */
package com.renvevex.ims.bs.dbinit.view;

import com.renvevex.ims.fa.core.dbinit.View;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

/**
 * 停线类型视图
 */
@DbMetaData
public class ViBsSlTypeView extends View {
    public ViBsSlTypeView() {
        super("vi_bs_sl_type", "停线类型视图");
        setBody("select global_id,org_code,item_code sl_type_code,item_value sl_type_name,is_valid,remark\n" +
                "from bs_item\n" +
                "where item_type=9\n");
    }
}
