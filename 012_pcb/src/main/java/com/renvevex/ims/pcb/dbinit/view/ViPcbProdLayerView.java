/*
 * Defines the database view vi_pcb_prod_layer, which pairs each product layer row of
 * pcb_prod_layer with its material master row in bs_mtrl and adds that material's name and
 * description as product name and description.
 */
package com.renvevex.ims.pcb.dbinit.view;

import com.renvevex.ims.fa.core.dbinit.View;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

@DbMetaData
public class ViPcbProdLayerView extends View {

    public ViPcbProdLayerView() {
        super("vi_pcb_prod_layer", "产品层别视图");
        // 产品层别以 prod_code、prod_ver 展示物料编码与 SKU
        String sql = "select a.global_id,a.org_code,a.mtrl_code prod_code,a.sku_code prod_ver,a.prod_layer,\n" +
                "a.up_layer,a.process_seq,a.fold_seq,a.lssuance,a.remark,\n" +
                "b.mtrl_name prod_name,b.mtrl_desc prod_desc\n" +
                "from pcb_prod_layer a\n" +
                "inner join bs_mtrl b on a.org_code = b.org_code and a.mtrl_code = b.mtrl_code\n";
        // The inner join drops layer rows whose org_code and mtrl_code have no bs_mtrl row.
        setBody(sql);
    }

}
