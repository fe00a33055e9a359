/*
 * Validates that a manufacturing order in wms_aux_mo_code, keyed by org_code and mo_code, may
 * still be changed. getSql supplies the enriched order query. check loads the bs_mo row through
 * CheckHelper and refuses closed or cancelled orders. It then allows the change in a fixed order:
 * status 4; then status 2 or 3 where the phase's wmsp0041 parameter holds a value chosen by
 * mo_type; then a phase whose phase_type is 3. Any order that reaches the end is refused with a
 * status message.
 */
package com.renvevex.ims.common.intercept.wms;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsAuxMoCodeCheckDataIntercept  extends AbstractCheckDataIntercept  {
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    protected MasterDaoHelper masterDaoHelper;
    @Autowired
    protected MessageHelper messageHelper;
    @Autowired
    private CheckHelper checkHelper;

    @Override
    public String getModelCode() {
        return "wms_aux_mo_code";
    }

    @Override
    public String[] getKeyColumns(final DataRow params) {
        //获取关键字段
        return new String[]{"org_code", "mo_code"};
    }

    @Override
    public String getSql(final DataRow params) {
        // The named parameters :org_code and :mo_code match the key columns. The phase_tmp block
        // keeps only phase rows that have a wmsp0041 parameter, so phase_type is null for an order
        // whose phase lacks one. mn_code repeats mo_code under a second name.
        return "with phase_tmp as (\n" +
                "select a.phase_code,b.phase_prm_value,a.phase_type,a.org_code from bs_phase a\n" +
                "left join bs_phase_prm b on a.org_code =b.org_code and a.phase_code =b.phase_code \n" +
                "where b.phase_prm_code ='wmsp0041'\n" +
                ")\n" +
                "select a3.first_bom_side,a2.bom_side,b.prod_name,b.prod_desc,c.phase_type,a.*,a.mo_code mn_code,d.cust_name,g.pl_code,h.pl_name\n" +
                "from bs_mo a\n" +
                "left join vi_bs_prod b on b.prod_code = a.prod_code and b.org_code=a.org_code\n" +
                "left join phase_tmp c on c.org_code =a.org_code and a.phase_code =c.phase_code \n" +
                "left join bs_cust d on d.cust_code  = a.cust_code\n" +
                "left join bs_mo_sched g on g.org_code  = a.org_code  and g.mo_code =a.mo_code \n" +
                "left join bs_mo_smt a2 on a2.org_code  = a.org_code  and a2.mo_code =a.mo_code \n" +
                "left join bs_wplan a3 on a.org_code=a3.org_code and a.wplan_code=a3.wplan_code\n" +
                "left join bs_pl h on g.org_code  = h.org_code  and g.pl_code =h.pl_code \n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code\n";
    }

    @Override
    public void check(final DataRow params, final DataRow dataRow) {
        // With a null dataRow the method returns without any check or exception.
        if (dataRow != null) {
            DataRow paramsRow = DataRowImpl.create();
            paramsRow.setString("org_code", params.getString("org_code"));
            paramsRow.setString("mo_code", params.getString("mo_code"));
            paramsRow.setString("model_code", "bs_mo");
            paramsRow.setLong("check_type", 9L);
            // check_type 9 is passed to CheckHelper for the bs_mo lookup, and the returned row
            // feeds every status test below.
            DataRow bsMo = checkHelper.checkData(paramsRow);

            // Closed and cancelled are tested before status, so such an order is refused even when
            // mo_stat is 4.
            if ("y".equals(bsMo.getString("is_over"))) {
                // 【字段名称: %s】已被关闭!
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0723", params.getString("mo_code")));
            }
            if ("y".equals(bsMo.getString("is_cancel"))) {
                // 【字段名称: %s】已被取消!
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0722", params.getString("mo_code")));
            }
            if (4 == bsMo.getInt("mo_stat")) {//工单状态为4 可修改
                return;
            }

            // For status 2 or 3, mo_type picks the wmsp0041 value to look for: 0 needs 2, 1 needs
            // 3 and 2 needs 4. For example, mo_stat 3 with mo_type 1 passes only if the phase
            // parameter contains 3; otherwise control falls through to the phase check.
            if ((2 == bsMo.getInt("mo_stat") || 3 == bsMo.getInt("mo_stat")) && 0 == bsMo.getInt("mo_type")) {// 组装
                if (checkWmsp0041(params, 2)) {
                    //可修改
                    return;
                }
            }
            if ((2 == bsMo.getInt("mo_stat") || 3 == bsMo.getInt("mo_stat")) && 1 == bsMo.getInt("mo_type")) {// 返修
                if (checkWmsp0041(params, 3)) {
                    //可修改
                    return;
                }
            }
            if ((2 == bsMo.getInt("mo_stat") || 3 == bsMo.getInt("mo_stat")) && 2 == bsMo.getInt("mo_type")) {// 小工单
                if (checkWmsp0041(params, 4)) {
                    //可修改
                    return;
                }
            }

            // clear drops mo_code from the reused row, so the bs_phase lookup receives only
            // org_code, phase_code, model_code and check_type.
            paramsRow.clear();
            paramsRow.setString("org_code", params.getString("org_code"));
            paramsRow.setString("phase_code", bsMo.getString("phase_code"));
            paramsRow.setString("model_code", "bs_phase");
            paramsRow.setLong("check_type", 1L);
            DataRow bsPhase = checkHelper.checkData(paramsRow);


            // phase_type 3 is the last way to pass, so an order with mo_stat 1, say, can only be
            // allowed here.
            if (3 == bsPhase.getInt("phase_type")) {

                //可修改
                return;
            }

            // The message is built from the bs_mo row's mo_code and mo_stat.
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(bsMo, "mo_code","mo_stat"));
        }
    }


    /**
     * 校验工单所在工序的参数 wmsp0041 是否包含指定值
     *
     * @param params 参数
     * @param phasePrmValue 工序参数值
     * @return boolean
     */
    private boolean checkWmsp0041(DataRow params, int phasePrmValue) {
        DataRow paramsRow;
        paramsRow = DataRowImpl.create();
        paramsRow.setString("org_code", params.getString("org_code"));
        paramsRow.setString("mo_code", params.getString("mo_code"));
        paramsRow.setString("model_code", "bs_mo");
        paramsRow.setLong("check_type", 1L);
        // The order is fetched again with check_type 1 instead of reusing the caller's row, and
        // its phase_code selects which phase's wmsp0041 values are searched.
        DataRow bsMo = checkHelper.checkData(paramsRow);

        boolean backCfmMo = bsPhasePrmService.contain(params.getString("org_code"),
                bsMo.getString("phase_code"), "wmsp0041", phasePrmValue);
        return backCfmMo;
    }
}
