/*
 * Looks up a supplier's part-number record for one material, keyed by org, material and supplier,
 * and fails when none exists. getSql picks the latest record for the material and adds supplier,
 * org and material details. check then runs a nested bs_mtrl check through checkHelper and copies
 * that result's bonded flag onto the found row, where later users of the row can read it.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 供应商料号表
 **/
public class BsSupMtrltfMtrlCodeCheckDataIntercept extends AbstractCheckDataIntercept {

    @Autowired
    private MessageHelper messageHelper;

    @Autowired
    private CheckHelper checkHelper;

    @Autowired
    protected MasterDaoHelper masterDaoHelper;

    @Override
    public String getModelCode() {
        return "bs_sup_mtrltf_mtrl_code";
    }

    @Override
    public String[] getKeyColumns(final DataRow params) {
        return new String[]{"org_code","mtrl_code","sup_code"};
    }

    @Override
    public String getSql(final DataRow params) {
        // row_number over updated_date descending keeps only the newest record per material for
        // this supplier and org; for example, two rows for material M1 return just the more
        // recently updated one. The inner join to bs_mtrl drops records whose material is missing
        // from bs_mtrl, which then ends in the sup.msg.0050 error.
        return "select bs_sup_mtrltf.global_id,bs_sup_mtrltf.box_qty,bs_sup_mtrltf.sup_code,\n" +
                "bs_sup.sup_name,bs_sup_mtrltf.sup_mtrl_code,bs_sup_mtrltf.org_code,ims_org.org_name,\n" +
                "bs_sup_mtrltf.mtrl_code,bs_mtrl.mtrl_name ,bs_mtrl.mtrl_desc,bs_sup_mtrltf.pack_qty ,bs_mtrl.munit ,bs_mtrl.is_use_sku \n" +
                "from (select * from (select b.*,row_number() over(partition by b.mtrl_code order by b.updated_date desc) as newindex from \n" +
                "(select * from bs_sup_mtrltf where sup_code =:sup_code and org_code =:org_code) b) a \n" +
                "where a.newindex = 1) bs_sup_mtrltf \n" +
                "inner join bs_mtrl on bs_sup_mtrltf.org_code = bs_mtrl.org_code and bs_sup_mtrltf.mtrl_code = bs_mtrl.mtrl_code \n" +
                "left join ims_org on ims_org.org_code = bs_sup_mtrltf.org_code \n" +
                "left join bs_sup on bs_sup.sup_code = bs_sup_mtrltf.sup_code\n" +
                "where bs_sup_mtrltf.mtrl_code =:mtrl_code";
    }

    @Override
    public void check(final DataRow params, final DataRow dataRow) {
        // The base check runs first. The material lookup below happens only when a record was
        // found, and the null case is reported afterwards with the org, material and supplier
        // codes from params.
        super.check(params, dataRow);
        if (dataRow != null) {
            DataRow paramsRow = DataRowImpl.create();
            paramsRow.clear();
            paramsRow.setString("org_code", params.getString("org_code"));
            paramsRow.setString("mtrl_code", params.getString("mtrl_code"));
            paramsRow.setString("model_code", "bs_mtrl");
            paramsRow.setLong("check_type", 4294967305L);
            DataRow mtrlRow = checkHelper.checkData(paramsRow);
            if (mtrlRow.existsAndNotEmpty("wms_bs_mtrl_is_bonded")) {
                dataRow.setString("wms_bs_mtrl_is_bonded", mtrlRow.getString("wms_bs_mtrl_is_bonded"));
            }
        }
        if (dataRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("sup.msg.0050",
                    params.getString("org_code"),
                    params.getString("mtrl_code"),
                    params.getString("sup_code")));
        }
    }
}
