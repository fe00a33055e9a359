/*
 * Validates a material taken against an order for wms_aux_mtrl_bs_mtrl, keyed by org_code and
 * mtrl_code. getSql returns the valid material with its quality-status-2 stock total, limited to
 * materials linked to the order in bs_mn_mtrl. check then runs existence queries against the same
 * params in turn. It adds tn_qty conditions when the bsp023 flags are present, a location and
 * mtrl_spcl rule when aphase_type is present, and a bom-side rule when abom_side is present. The
 * first rule that fails throws a BusinessException naming the material and the order.
 */
package com.renvevex.ims.common.intercept.wms;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsAuxMtrlBsMtrlCheckDataIntercept extends AbstractCheckDataIntercept {
    @Autowired
    protected MasterDaoHelper masterDaoHelper;
    @Autowired
    protected MessageHelper messageHelper;
    @Autowired
    private CheckHelper checkHelper;

    @Override
    public String getModelCode() {
        return "wms_aux_mtrl_bs_mtrl";
    }

    @Override
    public String[] getKeyColumns(final DataRow params) {
        //获取关键字段
        return new String[]{"org_code", "mtrl_code"};
    }

    @Override
    public String getSql(final DataRow params) {
        // stock_qty sums the positive lpn_qty rows with qlty_stat 2 and is null when none exist.
        // The query also binds :mo_code, which is not a key column, so params must carry mo_code.
        StringBuilder sb = new StringBuilder("select a.is_valid,a.mtrl_ptype,a.global_id,\n" +
                "a.org_code,a.mtrl_code,a.mtrl_name,\n" +
                "a.mtrl_desc,a.mtrl_spcl,a.munit,(\n" +
                "select sum(lpn_qty) lpn_qtys from bs_lpn_stock \n" +
                "where \n" +
                "org_code=a.org_code and mtrl_code=a.mtrl_code and \n" +
                "qlty_stat in (2) and lpn_qty>0\n" +
                ") stock_qty\n" +
                "from bs_mtrl a \n" +
                "where a.org_code=:org_code \n" +
                "and a.is_valid='y'\n" +
                "and a.mtrl_code =:mtrl_code \n" +
                "and exists(select 1 from bs_mn_mtrl x where a.org_code=x.org_code and a.mtrl_code=x.mtrl_code and x.mn_code=:mo_code  \n");
        // This closes the exists clause opened at the end of the first string.
        sb.append(")");
        return sb.toString();
    }

    @Override
    public void check(final DataRow params, final DataRow dataRow) {

        // The bs_mtrl lookup with check_type 9 runs before the null test, so it happens even when
        // dataRow is null. Its row is used only for the mtrl_spcl shown in the bom-side message.
        DataRow paramsRow = DataRowImpl.create();
        paramsRow.setString("org_code", params.getString("org_code"));
        paramsRow.setString("mtrl_code", params.getString("mtrl_code"));
        paramsRow.setString("model_code", "bs_mtrl");
        paramsRow.setLong("check_type", 9L);
        DataRow bsMtrl = checkHelper.checkData(paramsRow);

        if (dataRow != null) {


            // 查询该物料是否满足虚拟料件管理条件
            StringBuilder getBsMnMtrl = new StringBuilder("select 1 from bs_mn_mtrl where org_code =:org_code and mtrl_code =:mtrl_code and mn_code =:mo_code");
            // params is passed directly, so it supplies :org_code, :mtrl_code and :mo_code.
            if (!masterDaoHelper.hasData(String.valueOf(getBsMnMtrl), params)) {
                // 【物料编码:%s】【工单编码:%s】不满足虚拟料件管理条件!
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0412", params.getString("mtrl_code"), params.getString("mo_code")));
            }
            //若不允许超领，则计算该物料施工BOM用量是否满足需求量
            if (params.existsAndNotNull("bsp023_y")) {
                // Conditions are appended to the same builder, so when both bsp023_y and bsp023_n
                // are present the second query requires tn_qty>0 and tn_qty_s>0 together.
                getBsMnMtrl.append(" and tn_qty>0");
                if (!masterDaoHelper.hasData(String.valueOf(getBsMnMtrl), params)) {
                    // 【物料编码:%s】【工单编码:%s】不满足虚拟料件管理规则!禁止超领!
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0413", params.getString("mtrl_code"), params.getString("mo_code")));
                }
            }
            if (params.existsAndNotNull("bsp023_n")) {
                getBsMnMtrl.append(" and tn_qty_s>0");
                if (!masterDaoHelper.hasData(String.valueOf(getBsMnMtrl), params)) {
                    // 【物料编码:%s】【工单编码:%s】不满足虚拟料件管理规则!禁止超领!
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0413", params.getString("mtrl_code"), params.getString("mo_code")));
                }
            }

            //若指定了工序类型，则需存在工单指定库位关系，且物料特性不为2、3
            if(params.existsAndNotNull("aphase_type")){
               String getBsMoMtrlloc="select 1 from bs_mo_mtrlloc where org_code=:org_code and mtrl_code=:mtrl_code and mo_code=:mo_code";
                // Passing needs a bs_mo_mtrlloc row for the material and order, and a dataRow
                // mtrl_spcl other than 2 or 3. For example, a located material with mtrl_spcl 3
                // still fails with wms.msg.0414.
                boolean judge = masterDaoHelper.hasData(getBsMoMtrlloc, params) && 2 != dataRow.getInt("mtrl_spcl")
                        && 3 != dataRow.getInt("mtrl_spcl");
                if (!judge) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0414", params.getString("mtrl_code"), params.getString("mo_code")));

                }
            }

            // 若有任务明细 只允许对应面的虚拟料件
            if(params.existsAndNotNull("abom_side")){
                // Materials with mtrl_spcl other than 4 pass the case unconditionally; mtrl_spcl 4
                // passes only when the :first_bom_side and :bom_side values in params are equal.
                // For example, first_bom_side 1 and bom_side 2 make the case 0, no row is found
                // and wms.msg.0415 is thrown.
                String getBsMtrl="select bs_mtrl.is_valid,bs_mtrl.mtrl_ptype,bs_mtrl.global_id,\n" +
                        "bs_mtrl.org_code,bs_mtrl.mtrl_code,bs_mtrl.mtrl_name,\n" +
                        "bs_mtrl.mtrl_desc,bs_mtrl.mtrl_spcl,bs_mtrl.munit,(\n" +
                        "select sum(lpn_qty) lpn_qtys from bs_lpn_stock \n" +
                        "where \n" +
                        "org_code=bs_mtrl.org_code and mtrl_code=bs_mtrl.mtrl_code and \n" +
                        "qlty_stat in (2) and lpn_qty>0\n" +
                        ") stock_qty from bs_mtrl\n" +
                        "\n" +
                        "WHERE 1=1\n" +
                        "and bs_mtrl.org_code=:org_code \n" +
                        "and bs_mtrl.is_valid='y'\n" +
                        "and bs_mtrl.mtrl_code=:mtrl_code \n" +
                        "and exists(select 1 from bs_mn_mtrl x where bs_mtrl.org_code=x.org_code and bs_mtrl.mtrl_code=x.mtrl_code\n" +
                        "and x.mn_code=:mo_code\n" +
                        ")\n" +
                        "and 1=case when bs_mtrl.mtrl_spcl<>4 then 1 \n" +
                        "when :first_bom_side=:bom_side then 1 \n" +
                        "else 0 end";
                 if (!masterDaoHelper.hasData(getBsMtrl,params)) {
                    //【物料编码:%s】不满足[%s]虚拟料件管理条件![工单编码:%s]的第一面[%s]
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0415", params.getString("mtrl_code"),bsMtrl.getInt("mtrl_spcl")+"",
                            params.getString("mo_code"),params.getInt("bom_side")+""));
                }
            }

        }
    }
}
