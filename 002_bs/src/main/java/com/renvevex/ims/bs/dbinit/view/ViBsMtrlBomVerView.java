/*
 * Declares view vi_bs_mtrl_bomver, with one row per org_code, mtrl_code and bom_ver, where bom_ver
 * is a sku_type_value whose sku type has sku_type_spcl 3.
 */
package com.renvevex.ims.bs.dbinit.view;

import com.renvevex.ims.fa.core.dbinit.View;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

/**
 * 视图
 */
@DbMetaData
public class ViBsMtrlBomVerView extends View {

   public ViBsMtrlBomVerView() {
      super("vi_bs_mtrl_bomver", "BOM版本信息视图");
      // global_id is a rank, not a stored key. Groups whose largest header global_id is 50 and 20
      // get 1 and 2, so the value shifts when rows change. is_valid is the group minimum.
      setBody("select x.*\n" +
              "from (\n" +
              "select row_number() over(order by max(a.global_id) desc) global_id,a.org_code,a.mtrl_code,b.sku_type_value bom_ver,min(a.is_valid) is_valid \n" +
              "from bs_mtrl_sku_hd a \n" +
              "inner join bs_mtrl_sku_dt b on a.org_code =b.org_code and a.sku_code =b.sku_code and a.mtrl_code =b.mtrl_code \n" +
              "inner join bs_sku_type_hd c on b.org_code =c.org_code and b.sku_type_code=c.sku_type_code and c.sku_type_spcl = 3\n" +
              " group by a.org_code,a.mtrl_code,b.sku_type_value\n" +
              ") x");
   }
}
