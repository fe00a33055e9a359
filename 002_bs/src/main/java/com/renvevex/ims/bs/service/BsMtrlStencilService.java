/*
 * Replaces one stencil with another on every material that uses it within an organization. It
 * first checks the organization, that the old stencil exists and is linked in bs_mtrl_stencil, and
 * that the new stencil exists, is not disabled and differs from the old one. It then deletes every
 * link to the old stencil. A link to the new stencil is inserted only on material sides that
 * lacked one, so no duplicate link arises. The deletes and inserts share one transaction.
 */
package com.renvevex.ims.bs.service;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class BsMtrlStencilService extends BaseService {

    /*******************************************************************************
     * Purpose: 替换物料对应的钢网
     * [入]:
     * {"org_code":"系统组织","stencil_code_old":"原钢网编号","stencil_code_new":"新钢网编号"}
     *******************************************************************************/
    @MasterTransactional
    public DataRow stencilReplace(DataRow params) {
        checkHelper.checkParams(params, new String[] {
            "org_code",
            "stencil_code_new",
            "stencil_code_old"
        }, 3L);

        String stencilCodeOld =  params.getString("stencil_code_old");
        String stencilCodeNew =  params.getString("stencil_code_new");
        String orgCode = params.getString("org_code");

        checkHelper.checkData("ims_org",params,9L);

        String checkStencilCodeSql = "select vi_bs_stencil.is_valid  from vi_bs_stencil\n" +
                "where vi_bs_stencil.org_code=:org_code and vi_bs_stencil.stencil_code=:stencil_code ";

        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code",orgCode);
        checkParams.setString("stencil_code",stencilCodeOld);
        // One parameter row serves both lookups by swapping stencil_code; a null result means that
        // code is not in vi_bs_stencil for this org.
        DataRow drStencilOld =masterDaoHelper.selectOne(checkStencilCodeSql,checkParams);
        checkParams.setString("stencil_code",stencilCodeNew);
        DataRow drStencilNew =masterDaoHelper.selectOne(checkStencilCodeSql,checkParams);



        if (null== drStencilOld){
            String msg = messageHelper.getAsFormat("common.undefined.with.org", new Object[] {
                    messageHelper.getColumn("stencil_code_old"), params.getString("stencil_code_old"), orgCode
            });
            throw new BusinessException(msg);
        }

        StringBuilder checkStencilCodeOldSql = new StringBuilder();
        checkStencilCodeOldSql.append(checkStencilCodeSql);
        checkStencilCodeOldSql.append(" and exists(select 1 from bs_mtrl_stencil x where vi_bs_stencil.org_code=x.org_code and vi_bs_stencil.stencil_code=x.stencil_code) \n");
        // stencil_code is reset because the previous lookup left the new code in place; the exists
        // clause requires the old stencil to be linked to at least one material.
        checkParams.setString("stencil_code",stencilCodeOld);
        if (!masterDaoHelper.hasData(checkStencilCodeOldSql.toString(),checkParams)){
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.1225",new Object[]{stencilCodeOld}));
        }

        if (null== drStencilNew){
            String msg = messageHelper.getAsFormat("common.undefined.with.org", new Object[] {
                    messageHelper.getColumn("stencil_code_new"), params.getString("stencil_code_new"), orgCode
            });
            throw new BusinessException(msg);
        }
        // Only an explicit n is rejected; any other is_valid value passes.
        if ("n".equals(drStencilNew.getString("is_valid"))){
            String msg = messageHelper.getAsFormat("common.not.enabled.with.org", new Object[] {
                    messageHelper.getColumn("stencil_code_new"), params.getString("stencil_code_new"), orgCode
            });
            throw new BusinessException(msg);
        }

        // Equal codes are caught only after both codes have passed the existence and enabled
        // checks.
        if (stencilCodeNew.equals(stencilCodeOld)){
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.1224",new Object[]{stencilCodeOld,stencilCodeNew}));
        }



        // cn counts, per material and side, how many links point to either the old or the new
        // stencil, and the outer filter keeps only old-stencil links. Example: side 1 linked to
        // both gives cn 2; side 2 linked only to the old one gives cn 1.
        String bsMtrlStencilOldSql = "select * from (\n" +
                "select a.org_code,a.mtrl_code,a.stencil_code,a.bom_side,\n" +
                "count(1) over(partition by mtrl_code,bom_side) cn\n" +
                "from bs_mtrl_stencil a \n" +
                "where exists(select 1 from bs_mtrl_stencil x where a.org_code=x.org_code and a.mtrl_code=x.mtrl_code and x.stencil_code=:stencil_code) \n" +
                "and a.stencil_code in (:stencil_code,:stencil_code_new)\n" +
                "and a.org_code=:org_code\n" +
                ") b\n" +
                "where stencil_code=:stencil_code";

        DataRow queryParams = DataRowImpl.create();
        queryParams.setString("org_code",orgCode);
        queryParams.setString("stencil_code",stencilCodeOld);
        queryParams.setString("stencil_code_new",stencilCodeNew);

        DataTable dsOld = masterDaoHelper.select(bsMtrlStencilOldSql,queryParams);

        if (dsOld.isEmpty()){
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.1225",new Object[]{stencilCodeOld}));
        }

        List<DataRow> delList = new ArrayList<>(16);
        List<DataRow> addList = new ArrayList<>(16);
        for (DataRow drOrd:dsOld.getRows()) {
            DataRow delDataRow = DataRowImpl.create();
            // Every old link becomes a delete entry built from its four key columns.
            BsUtils.setOldColumnCodeAndValueFromRow(delDataRow,drOrd,new String[]{"org_code","mtrl_code","stencil_code","bom_side"});
            delList.add(delDataRow);

            // 物料面上只有旧钢网时才补新钢网
            if (drOrd.getNumeric("cn").equals(BigDecimal.ONE)){
                DataRow addDataRow = DataRowImpl.create();
                addDataRow.setString("org_code",orgCode);
                addDataRow.setString("mtrl_code",drOrd.getString("mtrl_code"));
                addDataRow.setString("stencil_code",stencilCodeNew);
                addDataRow.setInt("bom_side",drOrd.getInt("bom_side"));
                addList.add(addDataRow);
            }
        }
        // In the example above this deletes both old links and inserts one new link, for side 2
        // only.
        if (!delList.isEmpty()){
            masterDaoHelper.deleteTable("bs_mtrl_stencil",delList);
        }
        if (!addList.isEmpty()){
            masterDaoHelper.insertTable("bs_mtrl_stencil",addList);
        }

        // An empty row is returned because the only outcome is the table changes.
        return new DataRowImpl();
    }
}
