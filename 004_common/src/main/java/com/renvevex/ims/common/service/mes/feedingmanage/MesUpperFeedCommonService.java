/*
 * Shared upper-feed checks, each reading phase parameters through bsPhasePrmService with the
 * order's phase_code. mesGetMtrlIsShareInGrp answers "y" or "n" on whether a material may be
 * shared between two work orders of the same mo_grp. validateSkuCode compares the lpn's sku code
 * with the sku fixed on the work position and with the order's bs_mn_opts sku codes, and throws a
 * BusinessException whose message family depends on is_lpn. mesGetCrtSkuTag returns tag 1 or 2,
 * depending on parameter mesp0121 and on whether any sku data exists for the material.
 */
package com.renvevex.ims.common.service.mes.feedingmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class MesUpperFeedCommonService extends BaseService {

    @Autowired
    protected BsPhasePrmService bsPhasePrmService;

    /**
     * 验证物料共用组物料是否共用
     *
     * @param inParams aorg_code IN String
     *                 1 组织
     *                 amtrl_code IN String
     *                 2 需求物料
     *                 fm_mo_code IN String
     *                 3 原工单
     *                 to_mo_code IN String
     *                 4 目标工单
     * @return is_share y: 共用物料  n: 不是共用物料
     */
    public String mesGetMtrlIsShareInGrp(DataRow inParams) {
        this.checkHelper.checkParams(inParams, new String[]{"aorg_code", "amtrl_code", "fm_mo_code", "to_mo_code"}, 5L);
        // The result starts at "n", and every early return keeps it. Only the final material
        // checks can set "y".
        String isShare = "n";

        String orgCode = inParams.getString("aorg_code");
        String mtrlCode = inParams.getString("amtrl_code");
        String fmMoCode = inParams.getString("fm_mo_code");
        String toMoCode = inParams.getString("to_mo_code");

        DataRow moP = DataRowImpl.create();
        moP.setString("org_code", orgCode);
        moP.setString("mo_code", fmMoCode);
        DataRow bsMo = this.checkHelper.checkData("bs_mo", moP, 1L);
        // bsp0001 is read from the source order's phase and decides below how cn is computed.
        int bsp0001 = this.bsPhasePrmService.getInt(orgCode, bsMo.getString("phase_code"), "bsp0001", true);

        DataRow toMoP = DataRowImpl.create();
        toMoP.setString("org_code", orgCode);
        toMoP.setString("mo_code", toMoCode);
        DataRow bsMoTo = this.checkHelper.checkData("bs_mo", toMoP, 1L);
        // If either order has an mo_grp key that is empty, the answer is "n"; two different groups
        // also give "n".
        boolean fmMoGrpBool = bsMo.existsAndIsEmpty("mo_grp");
        boolean toMoGrpBool = bsMoTo.existsAndIsEmpty("mo_grp");
        if (fmMoGrpBool || toMoGrpBool) {
            return isShare;
        }
        String fmMoGrp = bsMo.getString("mo_grp");
        String toMoGrp = bsMoTo.getString("mo_grp");
        if (!fmMoGrp.equals(toMoGrp)) {
            return isShare;
        }

        // With bsp0001 equal to 0, cn counts the bs_mn_mtrl rows per order and main_code, over the
        // main_codes that use this material with tn_qty > 0. For example, two such rows for one
        // main_code give cn = 2, and the answer is "n". With any other value cn is the constant 1,
        // so this test never blocks sharing.
        boolean bsp0001Bool = 0 == bsp0001;
        String subSql = bsp0001Bool ? "count(1) cn" : "1 cn";
        String sql = "with tmp_main as (\n  select mn_code,main_code   from bs_mn_mtrl \n  where org_code=:aorg_code  and mn_code in (:fm_mo_code,:to_mo_code)\n    and mtrl_code=:amtrl_code   and tn_qty>0   group by mn_code,main_code )\nselect a.mn_code mo_code,a.main_code," + subSql + ",max(not_merge) not_merge\nfrom bs_mn_mtrl a \n  inner join tmp_main b on a.mn_code=b.mn_code and a.main_code=b.main_code\nwhere org_code=:aorg_code and a.mn_code in (:fm_mo_code,:to_mo_code)  \n  and tn_qty>0 group by a.mn_code,a.main_code";
        DataTable dsMn = this.masterDaoHelper.select(sql, inParams);
        boolean cn = dsMn.stream().anyMatch(row -> row.getLong("cn") > 1L);

        // A group whose max(not_merge) is "y" also blocks sharing.
        boolean notMerge = dsMn.stream().anyMatch(row -> "y".equals(row.getString("not_merge")));
        if (cn || notMerge) {
            return isShare;
        }
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mtrl_code", mtrlCode);
        DataRow bsMtrl = this.checkHelper.checkData("bs_mtrl", p, 1L);
        // A material with is_use_sku "n" is shared outright. Otherwise it is shared only when
        // neither order has a bs_mn_opts row with sku_mn_qty > 0 whose sku type has sku_type_spcl
        // 2.
        if ("n".equals(bsMtrl.getString("is_use_sku"))) {
            isShare = "y";
        } else {
            sql = "select 1 from bs_mn_opts a    \n  inner join bs_mtrl_sku_dt b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code and a.sku_code=b.sku_code \n  inner join bs_sku_type_hd c on a.org_code=c.org_code and b.sku_type_code=c.sku_type_code  \nwhere a.org_code=:aorg_code  \n  and a.mn_code in (:fm_mo_code,:to_mo_code)\n  and a.mtrl_code=:amtrl_code  and a.sku_mn_qty>0\n  and c.sku_type_spcl=2";
            Boolean hasData = this.masterDaoHelper.hasData(sql, inParams);
            if (!hasData) {
                isShare = "y";
            }
        }
        return isShare;
    }

    /**
     * is_lpn "y" picks messages 0786 to 0789, and any other value picks 0790 to 0793. The checks
     * run in a fixed order, and the first one that fails throws.
     */
    public void validateSkuCode(DataRow params) {
        this.checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code", "mtrl_code", "is_lpn"}, 5L);

        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        String wpCode = params.getString("wp_code");
        String lpnMtrlCode = params.getString("mtrl_code");
        String lpnSkuCode = params.getString("lpn_sku_code");

        String isLpn = params.getString("is_lpn");

        // The first two checks reject a mismatch where one side is filled and the other is present
        // but empty. If either key is absent, these two checks are skipped.
        if (params.existsAndIsEmpty("wp_code_sku_code") && params.existsAndNotEmpty("lpn_sku_code")) {
            String msg = "";
            if ("y".equals(isLpn)) {
                msg = this.messageHelper.getAsFormat("mes.msg.0788", new Object[]{wpCode});
            } else {
                msg = this.messageHelper.getAsFormat("mes.msg.0790", new Object[]{wpCode});
            }
            throw new BusinessException(msg);
        }
        if (params.existsAndNotEmpty("wp_code_sku_code") && params.existsAndIsEmpty("lpn_sku_code")) {
            String wpCodeSkuCode = params.getString("wp_code_sku_code");
            String msg = "";
            if ("y".equals(isLpn)) {
                msg = this.messageHelper.getAsFormat("mes.msg.0787", new Object[]{wpCode, wpCodeSkuCode});
            } else {
                msg = this.messageHelper.getAsFormat("mes.msg.0791", new Object[]{wpCode, wpCodeSkuCode});
            }
            throw new BusinessException(msg);
        }

        // These are the sku codes the order's bs_mn_opts rows hold for this material. An empty
        // result skips the membership check, so a material without such rows passes this step.
        String sql = "select sku_code from bs_mn_opts \n where org_code=:org_code \n and mn_code=:mo_code \n and mtrl_code=:mtrl_code ";
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        p.setString("mtrl_code", lpnMtrlCode);
        DataTable table = this.masterDaoHelper.select(sql, p);
        if (table.isNotEmpty()) {
            Set<String> skuCodeSet = table.stream().map(x -> x.getString("sku_code")).collect(Collectors.toSet());
//            存在，则判断lpn色号是否在BOM里工单色号
            if (!skuCodeSet.contains(lpnSkuCode)) {
                String msg = "";
                if ("y".equals(isLpn)) {
                    msg = this.messageHelper.getAsFormat("mes.msg.0789", new Object[]{lpnMtrlCode, lpnSkuCode});
                } else {
                    msg = this.messageHelper.getAsFormat("mes.msg.0792", new Object[]{lpnMtrlCode, lpnSkuCode});
                }
                throw new BusinessException(msg);
            }
        }

        // When both sku codes are set they must match exactly. For example, a work position sku
        // "A" with an lpn sku "B" throws 0786 or 0793.
        if (params.existsAndNotEmpty("wp_code_sku_code") && params.existsAndNotEmpty("lpn_sku_code")) {
            String wpCodeSkuCode = params.getString("wp_code_sku_code");
            String msg = "";
            if (!StringUtils.equals(lpnSkuCode, wpCodeSkuCode)) {
                if ("y".equals(isLpn)) {
                    msg = this.messageHelper.getAsFormat("mes.msg.0786", new Object[]{wpCode, wpCodeSkuCode});
                } else {
                    msg = this.messageHelper.getAsFormat("mes.msg.0793", new Object[]{wpCode, wpCodeSkuCode});
                }
                throw new BusinessException(msg);
            }

        }
    }


    /**
     * tag stays 1 unless mesp0121 is 2 and neither query below finds data. For example, with p0121
     * = 2, no bs_mo_mtrlloc row and no bs_mn_opts row, the tag becomes 2.
     */
    public DataRow mesGetCrtSkuTag(DataRow inParams) {
        this.checkHelper.checkParams(inParams, new String[]{"org_code", "mo_code", "mtrl_code", "main_code"}, 5L);

        DataRow result = DataRowImpl.create();
        result.setObject("tag", 1);
        // inParams itself is the lookup row for bs_mo.
        DataRow dsMo = this.checkHelper.checkData("bs_mo", inParams, 1L);
        int p0121 = this.bsPhasePrmService.getInt(inParams.getString("org_code"), dsMo.getString("phase_code"), "mesp0121", true);
        if (2 == p0121) {
            String sql = "select 1 from bs_mo_mtrlloc where org_code=:org_code and mo_code=:mo_code and mtrl_code=:mtrl_code \nand main_code=:main_code and sku_code is not null and created_date between :date1 and :date2 \n";
            // The window runs from one day before the order's created_date to one day after server
            // time. date1 and date2 are written into inParams, so the caller's row keeps them
            // afterwards.
            inParams.setObject("date1", DateTimeUtils.addDays(dsMo.getDate("created_date"), -1));
            inParams.setObject("date2", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
            Boolean hasData = this.masterDaoHelper.hasData(sql, inParams);
            String locFlg = hasData ? "y" : "n";
            if ("n".equals(locFlg)) {
                // This second query runs only when no allocation row carries a sku. It looks for a
                // bs_mn_opts sku with a positive sku_mn_qty.
                sql = "select 1 from bs_mn_opts where org_code=:org_code and mn_code=:mo_code \nand mtrl_code=:mtrl_code and sku_code is not null and sku_mn_qty>0 \n";
                Boolean optsBool = this.masterDaoHelper.hasData(sql, inParams);
                String optFlg = optsBool ? "y" : "n";
                if ("n".equals(optFlg)) {
                    result.setObject("tag", 2);
                }
            }
        }

        return result;
    }

}
