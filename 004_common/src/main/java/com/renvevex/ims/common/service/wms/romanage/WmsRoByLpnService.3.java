package com.renvevex.ims.common.service.wms.romanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.sup.SupCommonService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class WmsRoByLpnService extends BaseService {

    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;

    @Autowired
    private FormatHelper formatHelper;

    @Autowired
    private WmsStrategyService wmsStrategyService;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private SupCommonService supCommonService;

    /**
     * 根据lpn_qrcode,获取RO的LPN单据明细
     * @param params 字段:org_code,lpn_qrcode，ro_code，sup_code，cust_code
     */
    private void getRoLpnDataByAnalyLpnQrcode(DataRow params){
        // An explicit "n" skips every LPN check and leaves params untouched. Any other value,
        // including a missing one, runs the checks.
        if ("n".equals(getStringOrDefaultBlank(params, "is_check_lpn_qrcode"))) {
            return;
        }
        //如果不是供应商来源或者三方库存来源单据，则需要根据分析类型对lpn单据是否存在校验
        if (!isSrcSup(params) && !isSrcThird(params)) {
            String lpnQrcode=params.getString("lpn_qrcode");
            DataRow wmsRoHdDto = (DataRow)params.getObject("wms_ro_hd", DataRow.class);
            //先按du_code查找已有的lpn单据明细，找不到则对lpn二维码进行解析，解析失败则提示异常。
            String sql = "select scan_mode,lpn, mtrl_code, lpn_qty, cust_code, mf_code, sup_code\n" +
                    ", lotno, erp_lotno, dc, mf_mtrl_code, mf_date, cust_mtrl_code, sup_mtrl_code, sku_code\n" +
                    ", heat_code, heat_lotno, cast_no, frgd_lotno \n" +
                    "from wms_ro_lpn_dt \n" +
                    "left join wms_ro_lpn_dt_mas on wms_ro_lpn_dt.org_code =wms_ro_lpn_dt_mas.org_code \n" +
                    "  and wms_ro_lpn_dt.ro_code =wms_ro_lpn_dt_mas.ro_code \n" +
                    "  and wms_ro_lpn_dt.seq =wms_ro_lpn_dt_mas.seq \n" +
                    "  and wms_ro_lpn_dt.sub_seq =wms_ro_lpn_dt_mas.sub_seq \n" +
                    "where du_code=:lpn_qrcode \n" +
                    "order by wms_ro_lpn_dt.created_date desc";
            // Rows are ordered newest first, so the most recently created du_code row is the one
            // used.
            DataRow wmsRoLpnDtRow = masterDaoHelper.selectOne(sql, params);
            if(wmsRoLpnDtRow == null) {
                //查找客户或者供应商对应的lpn解析类型,解析类型如果有优先用这个解析lpn。没有就找系统默认的。
                List<String> qrcodeCodes = new ArrayList<>();
                DataRow selParams = DataRowImpl.create();
                // Only non-blank org, supplier and customer codes from the RO header are used to
                // look up the customer and supplier.
                BsUtils.copyNotBlankValue(wmsRoHdDto, selParams, new String[]{"org_code", "sup_code", "cust_code"});
                if (wmsRoHdDto.existsAndNotEmpty("cust_code")) {
                    DataRow custRow = checkHelper.checkData("bs_cust", selParams, 1L);
                    if (custRow.existsAndNotEmpty("lpn_barcode_ana_code")) {
                        qrcodeCodes.add(custRow.getString("lpn_barcode_ana_code"));
                    }
                }
                if (qrcodeCodes.isEmpty() && wmsRoHdDto.existsAndNotEmpty("sup_code")) {
                    DataRow supRow = checkHelper.checkData("bs_sup", selParams, 1L);
                    if (supRow.existsAndNotEmpty("lpn_barcode_ana_code")) {
                        qrcodeCodes.add(supRow.getString("lpn_barcode_ana_code"));
                    }
                }
                if (qrcodeCodes.isEmpty()) {
                    // The system default rule is used only when neither the customer nor the
                    // supplier defines an analysis code.
                    qrcodeCodes.add(wmsStrategyService.getBsPrmLpnQrcodeAnalysisRuleStrategy(params, null));
                }

                String lpn = "";
                String businessExceptionMsg = "";
                // qrcodeCodes never holds more than one code: customer first, then supplier, then
                // the system default. Any exception in the loop, including the sup_code and
                // cust_code mismatches below, is caught and only its message is kept. Success is
                // judged afterwards by whether params carries a non-blank "lpn".
                try {
                    for (String qrcodeCode : qrcodeCodes) {
                        DataRow anaParams = DataRowImpl.create();
                        anaParams.setString("lpn_qrcode", params.getString("lpn_qrcode"));
                        anaParams.setString("qrcode_code", qrcodeCode);
                        DataRow anaDataRow = bsIdQrcodeService.analysisLpnQrcodeData(anaParams);
                        //如果存在sup_code要和单据的供应商相同
                        if (wmsRoHdDto.existsAndNotEmpty("sup_code") && anaDataRow.existsAndNotEmpty("sup_code")
                                && !wmsRoHdDto.getString("sup_code").equals(anaDataRow.getString("sup_code"))) {
                            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0176",
                                    anaDataRow.getString("lpn"), anaDataRow.getString("sup_code"), wmsRoHdDto.getString("sup_code")));
                        }
                        // Blank supplier and customer codes in the parsed row are filled from the
                        // RO header before checkAnalysisLpnData, so it always sees the header's
                        // codes.
                        if (anaDataRow.notExistsOrIsEmpty("sup_code") && wmsRoHdDto.existsAndNotEmpty("sup_code")) {
                            anaDataRow.setString("sup_code", wmsRoHdDto.getString("sup_code"));
                        }
                        //如果存在cust_code，则和单据客户相同
                        if (wmsRoHdDto.existsAndNotEmpty("cust_code") && anaDataRow.existsAndNotEmpty("cust_code")
                                && !wmsRoHdDto.getString("cust_code").equals(anaDataRow.getString("cust_code"))) {
                            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0177",
                                    anaDataRow.getString("lpn"), anaDataRow.getString("cust_code"), wmsRoHdDto.getString("cust_code")));
                        }
                        if (anaDataRow.notExistsOrIsEmpty("cust_code") && wmsRoHdDto.existsAndNotEmpty("cust_code")) {
                            anaDataRow.setString("cust_code", wmsRoHdDto.getString("cust_code"));
                        }
                        checkAnalysisLpnData(anaDataRow, params);
                        lpn = params.getString("lpn");
                    }
                } catch (Exception e) {
                    businessExceptionMsg = e.getMessage();
                }
                // A blank lpn with no rma_code fails, using the caught message if there is one and
                // wms.msg.0178 otherwise. With an rma_code the caught message is passed on in
                // analysis_error_msg, and getRmaLpn reports it if that lookup also finds nothing.
                if (StringUtils.isBlank(lpn)) {
                    if (!params.existsAndNotEmpty("rma_code")) {
                        if (StringUtils.isNotBlank(businessExceptionMsg)) {
                            throw new BusinessException(businessExceptionMsg);
                        }
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0178", lpnQrcode));
                    } else {
                        // analysis_error_msg carries the parse failure into getRmaLpn; it may be
                        // blank.
                        params.setString("analysis_error_msg", businessExceptionMsg);
                        //通过RMA获取
                        getRmaLpn(params);
                    }
                }
            } else {
                //取第一行的数据
                String lpn = wmsRoLpnDtRow.getString("lpn");
                // The duplicate check counts a match on either lpn or ext_lpn. It ignores rows
                // with ro_lpn_stat 4 and rows whose header has ro_audit_stat 3. A null audit
                // status is treated as 0 and counts.
                if(1 != wmsRoLpnDtRow.getInt("scan_mode")){
                    //如果用户没有使用拣货打印的功能的个包码，则需要校验LPN是否在其他单据上面存在
                    sql = "select 1 from wms_ro_lpn_dt where lpn=:lpn and ro_lpn_stat <> 4\n" +
                            "and exists (\n" +
                            "  select 1 from wms_ro_hd \n" +
                            "  where wms_ro_hd.org_code =wms_ro_lpn_dt.org_code \n" +
                            "  and wms_ro_hd.ro_code =wms_ro_lpn_dt.ro_code\n" +
                            "  and coalesce(wms_ro_hd.ro_audit_stat,0) <> 3 \n" +
                            ")  union all \n" +
                            "  select 1 from wms_ro_lpn_dt where ext_lpn=:lpn and ro_lpn_stat <> 4\n" +
                            "  and exists (\n" +
                            "  select 1 from wms_ro_hd \n" +
                            "  where wms_ro_hd.org_code =wms_ro_lpn_dt.org_code \n" +
                            "  and wms_ro_hd.ro_code =wms_ro_lpn_dt.ro_code\n" +
                            "  and coalesce(wms_ro_hd.ro_audit_stat,0) <> 3 \n" +
                            ")";
                    if (masterDaoHelper.hasData(sql, wmsRoLpnDtRow)) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0175", lpn));
                    }
                }
                BsUtils.copyNotBlankValue(wmsRoLpnDtRow, params, new String[]{"lpn", "mtrl_code", "lpn_qty", "cust_code", "mf_code", "sup_code"
                        , "lotno", "erp_lotno", "dc", "mf_mtrl_code", "mf_date", "cust_mtrl_code", "sup_mtrl_code", "sku_code"
                        , "heat_code", "heat_lotno", "cast_no", "frgd_lotno"});
            }
            //校验下已有的lpn单据。
            String lpn = params.getString("lpn");
            sql = "select wms_ro_lpn_dt.ro_code\n" +
                    ",scan_mode,lpn, mtrl_code, lpn_qty, cust_code, mf_code, sup_code\n" +
                    ", lotno, erp_lotno, dc, mf_mtrl_code, mf_date, cust_mtrl_code, sup_mtrl_code, sku_code\n" +
                    ", heat_code, heat_lotno, cast_no, frgd_lotno \n" +
                    "from wms_ro_lpn_dt \n" +
                    "left join wms_ro_lpn_dt_mas on wms_ro_lpn_dt.org_code =wms_ro_lpn_dt_mas.org_code \n" +
                    "  and wms_ro_lpn_dt.ro_code =wms_ro_lpn_dt_mas.ro_code \n" +
                    "  and wms_ro_lpn_dt.seq =wms_ro_lpn_dt_mas.seq \n" +
                    "  and wms_ro_lpn_dt.sub_seq =wms_ro_lpn_dt_mas.sub_seq \n" +
                    "where du_code=:lpn_qrcode \n" +
                    "order by wms_ro_lpn_dt.created_date desc";
            // This second lookup runs whether the row came from the table or from parsing, and it
            // runs after params has been filled. It therefore re-checks the newest du_code row
            // against the RO header.
            wmsRoLpnDtRow = masterDaoHelper.selectOne(sql, params);
            //获取第一行数据
            if (wmsRoLpnDtRow != null) {
                if(1 != wmsRoLpnDtRow.getInt("scan_mode")){
                    sql = "select 1 from wms_ro_lpn_dt where lpn=:lpn and ro_lpn_stat <> 4\n" +
                            "and exists (\n" +
                            "  select 1 from wms_ro_hd \n" +
                            "  where wms_ro_hd.org_code =wms_ro_lpn_dt.org_code \n" +
                            "  and wms_ro_hd.ro_code =wms_ro_lpn_dt.ro_code\n" +
                            "  and coalesce(wms_ro_hd.ro_audit_stat,0) <> 3 \n" +
                            ")  union all \n" +
                            "  select 1 from wms_ro_lpn_dt where ext_lpn=:lpn and ro_lpn_stat <> 4\n" +
                            "and exists (\n" +
                            "  select 1 from wms_ro_hd \n" +
                            "  where wms_ro_hd.org_code =wms_ro_lpn_dt.org_code \n" +
                            "  and wms_ro_hd.ro_code =wms_ro_lpn_dt.ro_code\n" +
                            "  and coalesce(wms_ro_hd.ro_audit_stat,0) <> 3 \n" +
                            ")";
                    if (masterDaoHelper.hasData(sql, params)) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0175", lpn));
                    }
                }
                DataRow wmsRoHdRow = checkHelper.checkData("wms_ro_hd", params, 1L);
                // When both the row and the RO header are in state 1, the LPN must already belong
                // to this same RO. Fields are copied back only for RO state 1.
                if(1 == wmsRoLpnDtRow.getInt("scan_mode") && 1 == wmsRoHdRow.getInt("ro_stat")) {
                    //判断是否为同一RO单
                    if(!wmsRoLpnDtRow.getString("ro_code").equals(params.getString("ro_code"))){
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0936", lpn, wmsRoLpnDtRow.getString("ro_code")));
                    }
                }
                if(1 == wmsRoHdRow.getInt("ro_stat")) {
                    BsUtils.copyNotBlankValue(wmsRoLpnDtRow, params, new String[]{"lpn", "mtrl_code", "lpn_qty", "cust_code", "mf_code", "sup_code"
                            , "lotno", "erp_lotno", "dc", "mf_mtrl_code", "mf_date", "cust_mtrl_code", "sup_mtrl_code", "sku_code"
                            , "heat_code", "heat_lotno", "cast_no", "frgd_lotno"});
                }
            }
            // Once any LPN on this RO has scan_mode 1, the RO only accepts LPNs already listed on
            // it with scan_mode 1. Any other lpn fails with wms.msg.0935, even if it was parsed or
            // found above.
            sql = "select 1 from wms_ro_lpn_dt where org_code=:org_code and ro_code=:ro_code and scan_mode=1";
            if (masterDaoHelper.hasData(sql, params)) {
                sql = "select 1 from wms_ro_lpn_dt where org_code=:org_code and ro_code=:ro_code and scan_mode=1 and lpn=:lpn";
                if (!masterDaoHelper.hasData(sql, params)) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0935", lpn, params.getString("ro_code")));
                }
            }
        } else {
            //供应商或三方来源单据
            if (isSrcThird(params) && params.existsAndNotEmpty("ro_for_asn") && grantHelper.enableSup()) {
                DataRow supCheckParams = DataRowImpl.create();
                supCheckParams.setString("aorg_code", params.getString("org_code"))
                        .setString("aasn_code", params.getString("ro_for_asn"));
                supCommonService.supGetAsnStat(supCheckParams);
            }
            getRoLpnDataBySup(params);
        }
    }

    /**
     * 根据lpn二维码，获取供应商送货单或者退货单的LPN
     * @param params
     */
    private void getRoLpnDataBySup(DataRow params){

        String lpnQrcode=params.getString("lpn_qrcode");
        DataRow selParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, selParams, new String[]{"org_code","ro_code","lpn_qrcode"});
        selParams.setString("lpn", lpnQrcode);
        //根据分解型二维码或Lpn二维码编号进行获取锁定范围内的信息
        String sql = "select scan_mode,lpn, mtrl_code, lpn_qty, cust_code, mf_code, sup_code, lotno, erp_lotno\n" +
                "  , dc, mf_mtrl_code, mf_date, cust_mtrl_code, sup_mtrl_code, sku_code \n" +
                "  from wms_ro_lpn_dt \n" +
                "  where org_code=:org_code and ro_code=:ro_code and du_code=:lpn_qrcode\n" +
                "  union all \n" +
                "  select scan_mode,lpn, mtrl_code, lpn_qty, cust_code, mf_code, sup_code, lotno, erp_lotno\n" +
                "  , dc, mf_mtrl_code, mf_date, cust_mtrl_code, sup_mtrl_code, sku_code \n" +
                "  from wms_ro_lpn_dt \n" +
                "  where org_code=:org_code and ro_code=:ro_code and lpn=:lpn_qrcode";
        // This matches the scanned value either as du_code or directly as lpn on this RO. If
        // neither matches, it falls back to parsing with the customer's or supplier's analysis
        // code.
        DataRow wmsRoLpnDtRow = masterDaoHelper.selectOne(sql, params);
        if (wmsRoLpnDtRow == null) {//找不到的话，就看是否有配置其他的二维码，然后转换进行获取
            wmsRoLpnDtRow = getWmsRoLpnDtRowByAnalyLpnForSup(params);
            if(wmsRoLpnDtRow == null){
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1538", lpnQrcode,
                        columnMapHelper.getColumnValueName("rosrc_type",2), params.getString("ro_code")));
            }
        }
        //取第一行的数据
        String lpn = wmsRoLpnDtRow.getString("lpn");
        // Supplier and third-party source rows must have scan_mode 1. Any other scan_mode is
        // rejected with the same message as a duplicate LPN.
        if(1 != wmsRoLpnDtRow.getInt("scan_mode")){
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0175",lpn));
        }
        // Unlike the plain copy, blank source fields are removed from params, so values from the
        // scan do not survive. For example, with source lotno "" and params lotno "X", lotno is
        // removed. sku_code is handled separately and only fills an empty params value.
        copyNotBlankValueAndDeleteEmpty(wmsRoLpnDtRow,params,new String[]{"lpn","mtrl_code","lpn_qty","cust_code","mf_code","sup_code"
                ,"lotno","erp_lotno","dc","mf_mtrl_code","mf_date","cust_mtrl_code","sup_mtrl_code"});
        if (params.notExistsOrIsEmpty("sku_code") && wmsRoLpnDtRow.existsAndNotEmpty("sku_code")) {
            params.setString("sku_code", wmsRoLpnDtRow.getString("sku_code"));
        }

    }

    /**
     * 获取对应的LPN条码
     * @param params
     * @return
     */
    private DataRow getWmsRoLpnDtRowByAnalyLpnForSup(DataRow params){
        DataRow wmsRoHdDto = (DataRow)params.getObject("wms_ro_hd",DataRow.class);
        DataRow selParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(wmsRoHdDto, selParams, new String[]{"org_code","ro_code","cust_code","sup_code"});
        BsUtils.copyNotBlankValue(params, selParams, new String[]{"lpn_qrcode"});
        DataRow custRow = null, supRow;
        // The customer's analysis code is skipped for supplier-source rows. The supplier's code is
        // used only when no customer code was set. If neither exists, getLpn is called without a
        // qrcode_code.
        if(!isSrcSup(params) && wmsRoHdDto.existsAndNotEmpty("cust_code")){
            custRow = checkHelper.checkData("bs_cust", selParams, 1L);
            if(custRow.existsAndNotEmpty("lpn_barcode_ana_code")){
                selParams.setString("qrcode_code", custRow.getString("lpn_barcode_ana_code"));
            }
        }
        if(selParams.notExistsOrIsEmpty("qrcode_code") && wmsRoHdDto.existsAndNotEmpty("sup_code")){
            supRow = checkHelper.checkData("bs_sup", selParams, 1L);
            if(supRow.existsAndNotEmpty("lpn_barcode_ana_code")){
                selParams.setString("qrcode_code", supRow.getString("lpn_barcode_ana_code"));
            }
        }
        String lpn=bsIdQrcodeService.getLpn(selParams);
        selParams.setString("lpn",lpn);
        String sql="  select scan_mode,lpn, mtrl_code, lpn_qty, cust_code, mf_code, sup_code, lotno, erp_lotno\n" +
                "  , dc, mf_mtrl_code, mf_date, cust_mtrl_code, sup_mtrl_code, sku_code \n" +
                "  from wms_ro_lpn_dt \n" +
                "  where org_code=:org_code and ro_code=:ro_code and lpn=:lpn";
        // Returns null when the parsed lpn is not on this RO; the caller turns that into
        // wms.msg.1538.
        return masterDaoHelper.selectOne(sql,selParams);
    }

    /**
     * 如果source中存在非空值，则将值赋值到params中，否则在params中删除相应的值。
     * @param source
     * @param params
     * @param columnCodes
     */
    private void copyNotBlankValueAndDeleteEmpty(DataRow source,DataRow params,String[] columnCodes){
        for (String columnCode : columnCodes) {
            if(source.existsAndNotEmpty(columnCode)){
                params.setObject(columnCode,source.getObject(columnCode));
            }else{
                params.remove(columnCode);
            }
        }
    }


    /**
     * 如果params中存在mf_date，则将mf_date转换成日期String,并存入mf_date_str字段
     * @param params 字段包括：mf_date
     */
    private  void setMfdDateFormat(DataRow params) {
        // Delegates to setMfdDateFormatTimeZone with no other step.
        setMfdDateFormatTimeZone(params);
    }


    public void setMfdDateFormatTimeZone(DataRow params) {
        if (params.existsAndNotNull("mf_date")) {
            //用户的时间都默认以服务器的时间为准。
            Date curDate =CoreUtils.endOfDate(masterDaoHelper.getServerDateTime());
            if(params.getDate("mf_date").after(curDate)){//如果生产日期大于当前服务器日期
                throw new BusinessException(messageHelper.get("wms.msg.0483"));
            }
            // Only a value with a time of day other than midnight is formatted with time. A
            // mf_date at exactly 00:00:00 is formatted as a date only.
            if (params.getDate("mf_date").after(CoreUtils.truncateTime(params.getDate("mf_date")))){
                //如果包括时分秒，则返回日期和时间
                params.setString("mf_date_str", formatHelper.formatDateTime(params.getDate("mf_date")));
            } else {
                //只包括年月日
                params.setString("mf_date_str", formatHelper.formatDate(params.getDate("mf_date")));
            }

        }
    }

    /**
     * 获取RMA的LPN信息
     *
     * @param params 包含字段：org_code,lpn_qrcode
     */
    private void getRmaLpn(DataRow params){
        DataRow selParams=DataRowImpl.create();
        selParams.setString("lpn",params.getString("lpn_qrcode"));
        selParams.setString("org_code",params.getString("org_code"));
        DataRow bsLpnStockDto=getValidBsLpnStockDto(selParams);
        if(bsLpnStockDto!=null){
            BsUtils.copyNotBlankValue(bsLpnStockDto,params,new String[]{"lpn","mtrl_code","cust_code","mf_code","sup_code","lotno","erp_lotno"
                    ,"dc","mf_code","mf_mtrl_code","mf_date","po_code","cust_mtrl_code","sup_mtrl_code","sku_code"});
        }else{
            String sql="select mn_inc from bs_mn_sn_tree where lpn=:lpn ";
            DataRow bsMnSnTreeDto=masterDaoHelper.selectOne(sql, selParams);
            if(bsMnSnTreeDto!=null){
                bsLpnStockDto=checkHelper.checkData("bs_lpn_stock",bsMnSnTreeDto,1L);
                if(bsLpnStockDto!=null){
                    BsUtils.copyNotBlankValue(bsLpnStockDto,params,new String[]{"lpn","mtrl_code","cust_code","mf_code","sup_code","lotno","erp_lotno"
                            ,"dc","mf_code","mf_mtrl_code","mf_date","po_code","cust_mtrl_code","sup_mtrl_code","sku_code"});
                }else{
                    //对于RMA订单，可以接收没有绑定lpn台帐码的单码。
                    DataRow bsLpnRegDto=checkHelper.checkData("bs_lpn_reg", selParams,0L);//尝试在bs_lpn_reg中获取
                    // A registration with no mtrl_code counts as not found. In that case the
                    // earlier parse error is reported if one was saved, and bs.msg.0470 otherwise.
                    if(bsLpnRegDto==null || bsLpnRegDto.notExistsOrIsEmpty("mtrl_code")){
                        if (!params.existsAndNotEmpty("analysis_error_msg")) {
                            params.remove("analysis_error_msg");
                            throw new BusinessException(messageHelper.get("bs.msg.0470"));
                        }
                        throw new BusinessException(params.getString("analysis_error_msg"));
                    }else{
                        // Registrations with is_rma "y" are rejected with wms.msg.0182 instead of
                        // being reused.
                        if("y".equals(bsLpnRegDto.getString("is_rma"))){
                            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0182",bsLpnRegDto.getString("lpn")));
                        }else{
                            BsUtils.copyNotBlankValue(bsLpnRegDto,params,new String[]{"lpn","mtrl_code","cust_code","mf_code","sup_code","lotno","erp_lotno"
                                    ,"dc","mf_code","mf_mtrl_code","mf_date","po_code","cust_mtrl_code","sup_mtrl_code","sku_code"});
                        }
                    }
                }
            }else{
                //对于RMA订单，可以接收没有绑定lpn台帐码的单码。
                DataRow bsLpnRegDto=checkHelper.checkData("bs_lpn_reg", selParams,0L);//尝试在bs_lpn_reg中获取
                // This is the same fallback as above, for a value with no bs_mn_sn_tree row.
                if(bsLpnRegDto==null || bsLpnRegDto.notExistsOrIsEmpty("mtrl_code")){
                    if (!params.existsAndNotEmpty("analysis_error_msg")) {
                        params.remove("analysis_error_msg");
                        throw new BusinessException(messageHelper.get("bs.msg.0470"));
                    }
                    throw new BusinessException(params.getString("analysis_error_msg"));
                }else{
                    if("y".equals(bsLpnRegDto.getString("is_rma"))){
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0182",bsLpnRegDto.getString("lpn")));
                    }else{
                        BsUtils.copyNotBlankValue(bsLpnRegDto,params,new String[]{"lpn","mtrl_code","cust_code","mf_code","sup_code","lotno","erp_lotno"
                                ,"dc","mf_code","mf_mtrl_code","mf_date","po_code","cust_mtrl_code","sup_mtrl_code","sku_code"});
                    }
                }
            }
        }
    }
}
