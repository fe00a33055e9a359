/*
 * Validates a scanned container label for returning material to a manufacturing order outside IMS.
 * The scan method resolves the container code, takes its latest issue record dated from 180 days
 * before to 1 day after server time, and requires source type 2 and an order in the returnable set
 * from getNotImsBackMoTable. The check method branches on the registered container type: type 2
 * goes to the new-pack check, while any other type or an unregistered container needs a stock row
 * and the single-container check. Both methods write lpn, lpn_id, lpn_type or mo_code into params,
 * which later calls read.
 */
package com.renvevex.ims.common.service.wms.backmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;

import java.util.ArrayList;
import java.util.List;

public class WmsBackMtrlNotImsByLpnService extends BaseWmsBackNotImsService {

    /**
     * Returns the same params row with lpn and mo_code added; each failed check throws
     * BusinessException with a formatted message.
     */
    public DataRow scanLpnQrcodeFindMo(DataRow params) {
        // 扫描容器条码，判断容器是否存在（容器注册档中存不存在 or 库存中是否存在）
        this.checkHelper.checkParams(params, new String[] {"org_code", "lpn_qrcode"}, 3L);

        String message = "";
        String orgCode = params.getString("org_code");
        String lpn = this.bsIdQrcodeService.getLpn(params);
        params.setString("lpn", lpn);

        // This window bounds both issue-record queries here and the order lookup in
        // getNotImsBackMoTable, so it must be set before either runs.
        params.setDate("before_date", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180));
        params.setDate("after_date", CoreUtils.afterOfDay(this.masterDaoHelper.getServerDateTime(), 1));
        // 注册容器凭证
        DataRow drLpnReg = this.checkHelper.checkData("bs_lpn_reg", params, 0L);
        DataTable dsLpn = new DataTable();
        // A registered type-2 container is matched by its lpn text through the stock join; any
        // other case needs a bs_lpn_stock row and filters by its lpn_id.
        if(drLpnReg != null && 2 == drLpnReg.getInt("lpn_type")) {
            if(!orgCode.equals(drLpnReg.getString("org_code"))) {
                throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(drLpnReg, "lpn", "org_code"));
            }

            // The subquery keeps only the highest mn_inc among issued rows (lpn_out_stat=1), so at
            // most one record, the latest issue, is checked.
            String query = "select mn_inc, mn_code, mn_src_type \n" +
                    "from bs_mn_lpn where mn_inc=(select max(a.mn_inc)\n" +
                    "  from bs_mn_lpn a     \n" +
                    "  inner join bs_lpn_stock b on a.lpn_id=b.lpn_id  \n" +
                    "  where b.org_code=:org_code     \n" +
                    "  and b.lpn=:lpn    \n" +
                    "  and a.lpn_out_stat=1    \n" +
                    "  and a.mn_out_date between :before_date and :after_date)";

            dsLpn = this.masterDaoHelper.select(query, params);

        }else {
            DataRow drLpnStock = this.checkHelper.checkData("bs_lpn_stock", params, 5121L);
            params.setString("lpn_id", drLpnStock.getString("lpn_id"));

            String query = " select mn_inc, mn_code, mn_src_type \n" +
                    "from bs_mn_lpn where mn_inc=(select max(a.mn_inc)\n" +
                    "  from bs_mn_lpn a\n" +
                    "  where org_code=:org_code \n" +
                    "  and lpn_id=:lpn_id  \n" +
                    "  and lpn_out_stat=1 and mn_out_date between :before_date and :after_date)";

            dsLpn = this.masterDaoHelper.select(query, params);
        }
        if(dsLpn.isEmpty()) {
            message = this.messageHelper.getAsFormat("wms.msg.1126", new Object[]{lpn, orgCode});
            throw new BusinessException(message);
        }
        // Only source type 2 is accepted; the message shows the display name of the type found.
        if( 2 != dsLpn.get(0).getInt("mn_src_type")) {
            message = this.messageHelper.getAsFormat("wms.msg.1127", new Object[]{lpn, this.columnMapHelper.getColumnValueName("mn_src_type", dsLpn.get(0).getInt("mn_src_type"))});
            throw new BusinessException(message);
        }

        String moCode = dsLpn.get(0).getString("mn_code");
        List<Integer> mgTypes = new ArrayList<>();
        mgTypes.add(1);
        // mg_type is bound as a list into the IN clause, here limited to material group type 1.
        params.setObject("mg_type", mgTypes);
        DataTable dsNotImsBackMo = getNotImsBackMoTable(params);
        // anyMatch tolerates the same order appearing in several rows from the outer joins.
        boolean isMatch = dsNotImsBackMo.stream().anyMatch(dataRow -> moCode.equals(dataRow.getString("mo_code")));
        if(!isMatch) {
            message = this.messageHelper.getAsFormat("wms.msg.1128", new Object[]{lpn, moCode});
            throw new BusinessException(message);
        }
        params.setString("mo_code", moCode);
        return params;
    }

    /**
     * Lists open orders (not cancelled, not finished) in phases of type 3 whose wmsp0037 phase
     * parameter is absent or contains 1, and that have issued container records for materials of
     * the given mg_type inside the date window. Callers must set org_code, mg_type, before_date
     * and after_date first.
     */
    private DataTable getNotImsBackMoTable(DataRow params) {
        String sql = "with tmp_prm as (\n" +
                "  select phase_code,phase_prm_value wmsp0037\n" +
                "  from bs_phase_prm \n" +
                "  where org_code=:org_code \n" +
                "    and phase_prm_code='wmsp0037'   \n" +
                ")\n" +
                "select a.mo_code,vbp.prod_name,bms.pl_code,bp.pl_name \n" +
                "from bs_mo a \n" +
                "  left join tmp_prm b on a.phase_code=b.phase_code \n" +
                "  inner join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code \n" +
                "  left join vi_bs_prod vbp on vbp.org_code = a.org_code and vbp.prod_code = a.prod_code \n" +
                "  left join bs_mo_sched bms on bms.org_code = a.org_code and bms.mo_code = a.mo_code \n" +
                "  left join bs_pl bp on bms.org_code = a.org_code and bp.pl_code = bms.pl_code \n" +
                "where a.org_code=:org_code\n" +
                "  and a.is_cancel='n'\n" +
                "  and a.is_over='n'\n" +
                "  and c.phase_type=3 \n" +
                "  and 1=case when b.phase_code is null or b.wmsp0037 like '%1%' then 1 else 0 end \n" +
                "  and exists(select 1 from bs_mn_lpn x \n" +
                "  inner join bs_mtrl y on x.org_code=y.org_code and x.mtrl_code=y.mtrl_code and y.mg_type in (:mg_type)\n" +
                "  where a.org_code=x.org_code and a.mo_code=x.mn_code and  x.lpn_out_stat=1 \n" +
                "  and x.mn_out_date between :before_date and :after_date) ";
        return this.masterDaoHelper.select(sql, params);
    }

    @Override
    public void checkScanLpnQrCode(DataRow params) {
        // 扫描容器条码，判断容器是否存在（容器注册档中存不存在 or 库存中是否存在）
        this.checkHelper.checkParams(params, new String[] {"org_code", "mo_code", "lpn_qrcode"}, 3L);

        String message = "";
        String orgCode = params.getString("org_code");
        String lpn = this.bsIdQrcodeService.getLpn(params);
        params.setString("lpn", lpn);
        // 绑定库位时不能输入新的包装容器
        if(params.existsAndNotEmpty("is_bind_storeloc") && "y".equals(params.getString("is_bind_storeloc")) && params.existsAndNotEmpty("new_pack_lpn")) {
            throw new BusinessException(this.messageHelper.get("wms.msg.1200"));
        }
        // 判断容器类型
        // 注册容器存在，就判断lpn类型。
        DataRow drLpnReg = this.checkHelper.checkData("bs_lpn_reg", params, 0L);
        if(drLpnReg != null) {
            if(!orgCode.equals(drLpnReg.getString("org_code"))) {
                message = this.checkHelper.getColumnStatNotOptMsg(drLpnReg, "lpn", "org_code");
                throw new BusinessException(message);
            }
            // A type-2 container only goes through the new-pack check; it never reaches
            // checkBySingleLpn.
            if(2 == drLpnReg.getInt("lpn_type")){
                params.setInt("lpn_type", 2);
                checkNeedInputNewPackLpn(params);
            }else {
                // Non-type-2 registered containers are handled exactly like unregistered ones in
                // the else branch below.
                params.setString("is_back_by_seq_lpn", "y");
                params.setInt("lpn_type", 1);
                // 根据输入的lpn,查询bs_lpn_stock的lpn_id
                DataRow drLpnStock = this.checkHelper.checkData("bs_lpn_stock", params, 8589939713L);
                params.setString("lpn_id", drLpnStock.getString("lpn_id"));

                // 校验单身份批的数据是否可退料
                checkBySingleLpn(params);
            }
        }else {
            params.setString("is_back_by_seq_lpn", "y");
            params.setInt("lpn_type", 1);
            // 根据输入的lpn,查询bs_lpn_stock的lpn_id
            DataRow drLpnStock = this.checkHelper.checkData("bs_lpn_stock", params, 8589939713L);
            params.setString("lpn_id", drLpnStock.getString("lpn_id"));

            // 校验单身份批的数据是否可退料
            checkBySingleLpn(params);
        }

        // A type-2 container skips the API check unless pack_mtrl_dt_table was supplied.
        if(1 == params.getInt("lpn_type") || params.existsAndNotEmpty("pack_mtrl_dt_table")) {
            this.wmsBackLpnCommonService.checkByLpnApi(params, 34);
        }
    }


    /**
     * ims::退料按凭证
     *
     * 退料按凭证，选择输入行数据之后，调用此方法，进行数据校验
     */
    @Override
    public void checkByLpnId(DataRow params) {
        checkBySingleLpn(params);
    }

    /**
     * 获取根据mo退回的数据
     */
    public DataTable getPackLpnMtrlDtTable(DataRow params) {
        // Sets the by_mo_code flag so the shared pack-material query groups by order.
        params.setString("by_mo_code", "y");
        return getPackMtrlDataTable(params);
    }
}
