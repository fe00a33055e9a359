/*
 * Resolves a scanned value to one or more materials and returns their stock summary. The value
 * first goes to BsIdQrcodeService.getLpn. If bs_lpn_stock has rows for the LPN it returns, those
 * rows' material codes become the filter. Otherwise the scanned value itself must be a defined,
 * enabled material code in bs_mtrl. The summary query groups positive LPN quantities by store,
 * material, lot, quality status and storage location, and adds window totals per store and
 * material and per material.
 */
package com.renvevex.ims.common.service.wms.reportmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsStockQueryByMtrlService extends BaseService {

    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;

    /**
     * Throws BusinessException when the scanned value is neither an LPN with stock rows nor a
     * defined, enabled material; otherwise returns the grouped summary rows.
     */
    public DataTable checkScanValExists(DataRow params) {
        checkHelper.checkParams(params,new String[] {"org_code", "lpn_qrcode"}, 3L);
        String orgCode = params.getString("org_code");
        String lpnMtrlQrCode = params.getString("lpn_qrcode");

        DataRow inParams = DataRowImpl.create();

        inParams.setString("org_code", orgCode);
        inParams.setString("lpn_qrcode", lpnMtrlQrCode);
        String lpn = this.bsIdQrcodeService.getLpn(inParams);

        DataRow lpnParams = DataRowImpl.create();
        lpnParams.setString("org_code", orgCode);
        lpnParams.setString("lpn", lpn);

        // materials held on the scanned LPN
        String lpnSql = "select mtrl_code from bs_lpn_stock where org_code = :org_code and lpn = :lpn";
        DataTable lpnTable = this.masterDaoHelper.select(lpnSql, lpnParams);

        // no LPN stock: treat the scanned value as a material code; otherwise filter by the LPN's materials
        String mtrlCode = "";
        String message = "";
        // Whether this list is empty later decides between the IN filter and the single-code
        // filter, so it must stay empty in the material branch.
        List<String> mtrlList = new ArrayList<String>(16);
        if(lpnTable.isEmpty()){
            DataRow drMtrl = DataRowImpl.create();
            drMtrl.setString("org_code", params.getString("org_code"));
            drMtrl.setString("mtrl_code", params.getString("lpn_qrcode"));
            // A null result is reported as an undefined material for the organization, and the
            // scanned value appears in the message.
            drMtrl = checkHelper.checkData("bs_mtrl", drMtrl, 0L);

            if (null == drMtrl) {
                message = messageHelper.getAsFormat("common.undefined.with.org",
                        messageHelper.get("wms.msg.1198"), lpnMtrlQrCode, orgCode);
                throw new BusinessException(message);
            } else if (!"y".equals(drMtrl.getString("is_valid"))) {
                message = messageHelper.getAsFormat("common.not.enabled.with.org",
                        messageHelper.getColumn("mtrl_code"), drMtrl.getString("mtrl_code"), orgCode);
                throw new BusinessException(message);
            }
            mtrlCode = drMtrl.getString("mtrl_code");
        }else{
            // Codes are not de-duplicated. LPN rows A, A, B give the list [A, A, B], which the IN
            // clause treats the same as A, B.
            mtrlList = lpnTable.stream().map(mtrlRow -> mtrlRow.getString("mtrl_code")).collect(Collectors.toList());
        }

        // stock summary from bs_lpn_stock
        String querySql = "select s.store_code ,s.store_name ,m.mtrl_code ,m.mtrl_name ,m.mtrl_desc ,m.munit ,\n"
                + "b.lotno ,b.qlty_stat ,b.storeloc_code ,\n"
                + "sum(b.lpn_qty) bs_lpn_qty,\n"
                + "sum(1) bs_lpn_count,\n"
                + "sum(sum(b.lpn_qty)) over(partition by s.store_code,m.mtrl_code ) bs_store_lpn_qty,\n"
                + "sum(count(1))over(partition by s.store_code, m.mtrl_code ) bs_store_lpn_count,\n"
                + "sum(sum(b.lpn_qty)) over(partition by m.mtrl_code ) bs_all_lpn_qty,\n"
                + "sum(count(1))over(partition by m.mtrl_code ) bs_all_lpn_count,\n"
                + "sum(sum(case when b.qlty_stat =1 then b.lpn_qty else 0 end))over(partition by m.mtrl_code ) bs_unknow_lpn_qty,\n"
                + "sum(sum(case when b.qlty_stat =2 then b.lpn_qty else 0 end))over(partition by m.mtrl_code ) bs_pass_lpn_qty,\n"
                + "sum(sum(case when b.qlty_stat =3 then b.lpn_qty else 0 end))over(partition by m.mtrl_code ) bs_ng_lpn_qty\n"
                + "from bs_lpn_stock b\n"
                + "left join bs_store s on s.org_code =b.org_code and s.store_code =b.store_code \n"
                + "left join bs_mtrl m on m.org_code =b.org_code and m.mtrl_code =b.mtrl_code \n"
                + "where 1=1 \n"
                + "and b.org_code =:org_code \n"
                + "and b.lpn_qty >0 \n";

        // Only one of the two filters is appended, so only one of the mtrl_list and mtrl_code
        // binds is used by the SQL.
        if(!mtrlList.isEmpty()){
            querySql = querySql.concat(" and b.mtrl_code in (:mtrl_list) \n");
        }else{
            querySql = querySql.concat(" and b.mtrl_code = :mtrl_code \n");
        }

        querySql = querySql.concat("group by s.store_code ,s.store_name ,m.mtrl_code ,m.mtrl_name ,m.mtrl_desc ,m.munit ,b.lotno ,b.qlty_stat,b.storeloc_code \n");

        DataRow queryWhere = DataRowImpl.create();
        queryWhere.setString("org_code", params.getString("org_code"));
        queryWhere.setString("lpn", lpn);
        queryWhere.setString("mtrl_code", mtrlCode);
        // mtrl_code stays empty in the LPN branch and mtrl_list stays empty in the material
        // branch. Both are bound regardless.
        queryWhere.setObject("mtrl_list", mtrlList);

        //设置结果
        return this.masterDaoHelper.select(querySql, queryWhere);
    }
}
