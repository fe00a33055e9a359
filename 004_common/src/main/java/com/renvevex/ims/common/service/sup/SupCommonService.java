/*
 * Guards use of a supplier delivery note (ASN) by requiring its header to be audited and
 * receipt-confirmed, with both flags equal to lowercase "y". supGetLpnAsnStat finds the ASN
 * through a barcode and falls back to a box code, while supGetAsnStat takes the ASN code directly.
 * Each method returns silently when nothing matches and otherwise throws BusinessException with a
 * formatted message.
 */
package com.renvevex.ims.common.service.sup;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Objects;

/**
 * 供应商公共服务类
 *
 */
public class SupCommonService extends BaseService {

    /**
     * 检查条码ASN状态(存在则校验，不存在则跳过)
     * 
     * @param params 参数
     */
    public void supGetLpnAsnStat(DataRow params) {
        // 1.校验参数合法性
        String orgCode = this.checkHelper.checkParamsAndGetValue(params, "aorg_code", 3L, String.class);
        String lpn = this.checkHelper.checkParamsAndGetValue(params, "alpn", 3L, String.class);

        // The same parameter row serves both lookups; in the box query the lpn value is bound to
        // box_code.
        DataRow selectParams = DataRowImpl.create();
        selectParams.setString("org_code", orgCode);
        selectParams.setString("lpn", lpn);
        // 2.查送货条码看是否存在对应的ASN单据，不存在则按箱号查找
        String sql = "select org_code, asn_code "
            + " from sup_asn_lpn where org_code = :org_code and lpn = :lpn";
        DataRow dsAsnLpn = super.masterDaoHelper.selectOne(sql, selectParams);
        // The box table is tried only when no barcode row was found.
        if(null == dsAsnLpn){
            sql = "select org_code, asn_code "
                + " from sup_asn_box where org_code = :org_code and box_code = :lpn";
            dsAsnLpn = super.masterDaoHelper.selectOne(sql, selectParams);
        }
        // A value found in neither table ends the method without error.
        if (null != dsAsnLpn) {
            // 3.校验送货单审核、确认状态
            DataRowImpl checkParams = new DataRowImpl();
            checkParams.setString("model_code", "sup_asn_hd");
            // 3.1 表头: 条码对应的送货单，主键一定存在，直接定位表头
            checkParams.setLong("check_type", 1L);
            checkParams.setString("org_code", dsAsnLpn.getString("org_code"));
            // The header key comes from the matched row, not from the input.
            checkParams.setString("asn_code", dsAsnLpn.getString("asn_code"));
            DataRow dsAsn = this.checkHelper.checkData(checkParams);
            // 检查ASN单是否审核
            if(!Objects.equals("y", dsAsn.getString("is_audit"))){
                // Objects.equals also rejects null and uppercase "Y", so an unset flag fails the
                // check as well.
                throw new BusinessException(this.messageHelper.getAsFormat("sup.msg.0089", new Object[]{lpn, dsAsn.getString("asn_code")}));
            }
            // 检查ASN单是否已确认收货
            if(!Objects.equals("y", dsAsn.getString("is_rec_cfm"))){
                throw new BusinessException(this.messageHelper.getAsFormat("sup.msg.0090", new Object[]{lpn, dsAsn.getString("asn_code")}));
            }
        }
    }

    public void supGetAsnStat(DataRow params){
        // 校验参数合法性
        String orgCode = this.checkHelper.checkParamsAndGetValue(params, "aorg_code", 3L, String.class);
        String asnCode = this.checkHelper.checkParamsAndGetValue(params, "aasn_code", 3L, String.class);

        // 校验送货单审核、确认状态(不存在则跳过)
        DataRowImpl checkParams = new DataRowImpl();
        checkParams.setString("model_code", "sup_asn_hd");
        // Unlike the lookup above, check_type 0 is used here, and a null result is handled by
        // returning, so a missing ASN is skipped.
        checkParams.setLong("check_type", 0L);
        checkParams.setString("org_code", orgCode);
        checkParams.setString("asn_code", asnCode);
        DataRow dsAsn = this.checkHelper.checkData(checkParams);
        if(null == dsAsn){
            return;
        }
        // 检查ASN单是否审核
        if(!Objects.equals("y", dsAsn.getString("is_audit"))){
            // The message arguments are just the ASN code, since no barcode is involved here.
            throw new BusinessException(this.messageHelper.getAsFormat("sup.msg.0091", new Object[]{asnCode}));
        }
        // 检查ASN单是否已确认收货
        if(!Objects.equals("y", dsAsn.getString("is_rec_cfm"))){
            throw new BusinessException(this.messageHelper.getAsFormat("sup.msg.0092", new Object[]{asnCode}));
        }
    }
}
