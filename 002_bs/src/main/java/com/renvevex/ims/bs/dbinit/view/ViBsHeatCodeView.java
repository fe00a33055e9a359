/*
 * Declares view vi_bs_heat_code over every bs_dev row, copying dev_code and dev_name into
 * heat_code and heat_name.
 */
package com.renvevex.ims.bs.dbinit.view;

import com.renvevex.ims.fa.core.dbinit.View;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

/**
 * 视图
 */
@DbMetaData
public class ViBsHeatCodeView extends View {

   public ViBsHeatCodeView() {
      super("vi_bs_heat_code", "热处理炉号视图");
      // The left join keeps devices that have no bs_dev_mas row, with null pic_emp_code and
      // wc_code, and it repeats a device if several bs_dev_mas rows match it.
      setBody("select bs_dev.*,bs_dev.dev_code as heat_code ,bs_dev.dev_name as heat_name ,bs_dev_mas.pic_emp_code ,bs_dev_mas.wc_code \n" +
                  "from bs_dev\n" +
                  "left join bs_dev_mas on bs_dev.org_code =bs_dev_mas.org_code and bs_dev.dev_code =bs_dev_mas.dev_code \n");
   }

}
