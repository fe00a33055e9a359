/*
 * Defines substitute-material records, which pair a product's material with a replacement material
 * in the same organisation. The list query joins the product view, the material table twice, the
 * organisation and the creator and updater names. During import, each row of this model gets a
 * required-column check, lookups of its product, material and replacement material, and a check
 * that the three codes differ from each other.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;

/**
 * <b>Description：</b> 替代料 model<br><br>
 */
@DataModel("bs/bsMtrlRepl")
public class BsMtrlReplModel extends MasterDataModel {
    /**
     * New records default to not mutual.
     */
    public BsMtrlReplModel () {
        setModelCode("bs_mtrl_repl");
        // bs_mtrl is joined twice, as mtrl and re, so that the material and its replacement each
        // get their own name and description columns.
        setBaseSelectSql("select bs_mtrl_repl.*,vbp.prod_name,vbp.prod_desc,vbp.prod_model,mtrl.mtrl_name\n"
            + ",mtrl.mtrl_desc,re.mtrl_name as repl_mtrl_name,re.mtrl_desc as repl_mtrl_desc\n"
            + ",ims_org.org_name,vi_created_name.created_name,vi_updated_name.updated_name \n"
            + "from bs_mtrl_repl \n"
            + "left join vi_bs_prod vbp on bs_mtrl_repl.org_code = vbp.org_code and bs_mtrl_repl.prod_code = vbp.prod_code \n"
            + "left join bs_mtrl mtrl on mtrl.org_code = bs_mtrl_repl.org_code and mtrl.mtrl_code = bs_mtrl_repl.mtrl_code \n"
            + "left join bs_mtrl re on re.org_code = bs_mtrl_repl.org_code and re.mtrl_code = bs_mtrl_repl.repl_mtrl_code\n"
            + "left join ims_org on bs_mtrl_repl.org_code = ims_org.org_code\n"
            + "left join vi_created_name on bs_mtrl_repl.created_by=vi_created_name.user_code\n"
            + "left join vi_updated_name on bs_mtrl_repl.updated_by=vi_updated_name.user_code");
        setDefaultValueProvider(dataRow -> {
            dataRow.setString("is_mutual", "n");
        });
    }

    @Override
    public void beforeImportRow(AbstractModel model, ModelDto modelDto, DataRow dataRow) {
        // Rows of other models are passed through without these checks.
        if ("bs_mtrl_repl".equals(model.getModelCode())) {
            // The three codes are checked first, under check type 3, before the lookups and
            // equality tests read them.
            checkHelper.checkDataRow(dataRow, new String[]{"prod_code", "mtrl_code", "repl_mtrl_code"}, 3L);
            importCheckPordCode(dataRow);
            importCheckMtrlCode(dataRow);
            importCheckReplMtrlCode(dataRow);
        }
    }
    /**
     * 判断替代物料的合法性
     */
    private void importCheckReplMtrlCode(DataRow currentRow) {
        // The replacement code is looked up as an ordinary bs_mtrl material in the same
        // organisation.
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mtrl");
        in.setObject("org_code", currentRow.getObject("org_code"));
        in.setObject("mtrl_code", currentRow.getObject("repl_mtrl_code"));
        in.setLong("check_type", 9L);
        checkHelper.checkData(in);
        // Each of the three import checks ends with the same inequality test, so it runs three
        // times per imported row.
        this.checkMtrlCodeNotEq(currentRow);
    }
    /**
     * 判断物料的合法性
     */
    private void importCheckMtrlCode(DataRow currentRow) {
        // The material code is looked up in bs_mtrl with the same check type as the other two
        // lookups.
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mtrl");
        in.setObject("org_code", currentRow.getObject("org_code"));
        in.setObject("mtrl_code", currentRow.getObject("mtrl_code"));
        in.setLong("check_type", 9L);
        checkHelper.checkData(in);
        this.checkMtrlCodeNotEq(currentRow);
    }
    /**
     * 判断产品的合法性
     */
    private void importCheckPordCode(DataRow currentRow) {
        // The product code is checked against the product view, not against bs_mtrl.
        DataRow in = new DataRowImpl();
        in.setObject("model_code","vi_bs_prod");
        in.setObject("org_code", currentRow.getObject("org_code"));
        in.setObject("prod_code", currentRow.getObject("prod_code"));
        in.setLong("check_type", 9L);
        checkHelper.checkData(in);
        this.checkMtrlCodeNotEq(currentRow);
    }
    /**
     * 校验产品编码和物料编码不能相同，物料编码和替代编码不能相同，产品编码和替代编码不能相同
     */
    private void checkMtrlCodeNotEq(DataRow currentRow) {
        // The tests run in order: product against material, product against replacement, then
        // replacement against material. For example, product P1, material M1 and replacement P1
        // passes the first test and fails the second, with message bs.msg.0800 naming prod_code
        // and repl_mtrl_code.
        String prodCode = currentRow.getString("prod_code");
        String mtrlCode = currentRow.getString("mtrl_code");
        String replMtrlCode = currentRow.getString("repl_mtrl_code");
        if(prodCode.equals(mtrlCode)){
            String message = messageHelper.getAsFormat("bs.msg.0800", messageHelper.getColumn("prod_code"),prodCode,
                    messageHelper.getColumn("mtrl_code"), mtrlCode);
            throw new BusinessException(message);
        }
        if(prodCode.equals(replMtrlCode)){
            String message = messageHelper.getAsFormat("bs.msg.0800",messageHelper.getColumn("prod_code"),prodCode,
                    messageHelper.getColumn("repl_mtrl_code"), replMtrlCode);
            throw new BusinessException(message);
        }
        if(replMtrlCode.equals(mtrlCode)){
            String message = messageHelper.getAsFormat("bs.msg.0800",messageHelper.getColumn("repl_mtrl_code"),replMtrlCode,
                    messageHelper.getColumn("mtrl_code"), mtrlCode);
            throw new BusinessException(message);
        }
    }
}
