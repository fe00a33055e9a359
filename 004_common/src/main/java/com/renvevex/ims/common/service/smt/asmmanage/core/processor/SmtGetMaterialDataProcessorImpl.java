/*
 * Answers a GetMaterialData request: it looks up the LPN named by the request's PUID, checks its
 * type and mount state, and returns a MaterialInfo map with quantities, supplier, lot and MSD
 * data. process checks the top-level LPN and throws SmtAsmException on failure, then stores the
 * stock row and the last mount record in the parameter's extend row, where getMaterialInfo reads
 * them. For a mounted LPN, getPackageUnitChain walks the mixed sub-LPNs of that mount. For each
 * one, checkSingleSubLpn overwrites the same extend-row entries so getMaterialInfo can be reused,
 * and failures are collected as ReturnResultList entries instead of being thrown.
 * getAsmResponseMsg then fills the result list from the outcome and runs the after-call intercept.
 */
package com.renvevex.ims.common.service.smt.asmmanage.core.processor;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.smt.asmmanage.AsmConstants;
import com.renvevex.ims.common.service.smt.asmmanage.core.AbstractSmtAsmProcessor;
import com.renvevex.ims.common.service.smt.asmmanage.core.SmtAsmException;
import com.renvevex.ims.common.service.smt.asmmanage.core.SmtAsmProcessorParam;
import com.renvevex.ims.common.service.smt.asmmanage.core.SmtAsmResponseMsg;
import com.renvevex.ims.common.service.smt.asmmanage.form.AsmBaseResponseMap;
import com.renvevex.ims.common.service.smt.asmmanage.form.ReturnResultForm;
import com.renvevex.ims.common.service.smt.asmmanage.service.SmtAsmCommonService;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class SmtGetMaterialDataProcessorImpl extends AbstractSmtAsmProcessor {
    
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    @Autowired
    private SmtAsmCommonService smtAsmCommonService;
    @Autowired
    protected FormatHelper formatHelper;
    @Autowired
    protected BsService bsServie;
    @Autowired
    private SmtServiceIntercept smtServiceIntercept;

    @Override
    public String getProcApiName() {
        // The API name this processor reports through getProcApiName.
        return "GetMaterialData";
    }

    @Override
    public void process(SmtAsmProcessorParam x) {
        Map<String, Object> requestMap = x.getAsmRequestMap();
        if (logger.isDebugEnabled()) {
            logger.debug("SmtGetMaterialDataProcessor.process begin");
            logger.debug("invoke method:[SmtGetMaterialDataProcessor.process()],params:[{}]", CoreUtils.objectToJson(requestMap));
        }

        AsmBaseResponseMap responseMap = x.getAsmResponseMap();

        // ReturnResultType starts as "2" and is switched to "0" below only when neither sub-LPN
        // failures nor an exception were recorded.
        Map<String, Object> responseDataDetail = new HashMap<>(16);
        responseMap.put("ResponseDataDetail", responseDataDetail);
        responseDataDetail.put("ReturnResultType", "2");
        // A request without MaterialInfo_Request fails here with a NullPointerException before any
        // lookup.
        Map<String, Object> mtrlInfoReq = (Map<String, Object>) requestMap.get("MaterialInfo_Request");
        String puid = (String) mtrlInfoReq.get("PUID");

        String sql = " select a.lpn_id, a.lpn,a.org_code, a.lpn_type, a.loc_stat,a.lpn_qty from bs_lpn_stock a where lpn=:lpn ";
        DataRow p = DataRowImpl.create();
        p.setString("lpn", puid);
        // The requested LPN is matched on its lpn text, not its id. The selected lpn_id, loc_stat
        // and lpn_qty are needed later by getMaterialInfo.
        DataRow lpnStockRow = masterDaoHelper.selectOne(sql, p);


        if (lpnStockRow == null) {
            String errMsg = checkHelper.getColumnUndefinedMsg(p, "lpn");
            throw new SmtAsmException(AsmConstants.AsmMsgCode.LPN_UNDIFINE, errMsg);
        }
        // Only lpn_type 1 is accepted; any other type aborts the whole request through the
        // exception.
        if (lpnStockRow.getInt("lpn_type") != 1) {
            String errMsg = checkHelper.getColumnStatNotOptMsg(lpnStockRow, "lpn", "lpn_type");
            throw new SmtAsmException(AsmConstants.AsmMsgCode.LPN_TYPE_NOT_SUPPORT, errMsg);
        }

        DataRow updateIdataRow = x.getUpdateIdataRow();
        updateIdataRow.setString("org_code", lpnStockRow.getString("org_code"));
        updateIdataRow.setString("lpn", lpnStockRow.getString("lpn"));
        // loc_stat 2 marks a mounted LPN. Only then is a mount record fetched, and only then does
        // rs_mn_lpn exist, which getPackageUnitChain relies on to decide whether a package chain
        // is built.
        if (lpnStockRow.getInt("loc_stat") == 2) {
            DataRow mnLpnParam = DataRowImpl.create();
            mnLpnParam.setString("alpn_id", lpnStockRow.getString("lpn_id"));
            DataRow rsMnLpn = bsServie.bsGetLpnLastMnInfo(mnLpnParam);
            if (rsMnLpn == null) {
                String errMsg = messageHelper.getAsFormat("smt.msg.0455", lpnStockRow.getString("lpn"));
                throw new SmtAsmException(AsmConstants.AsmMsgCode.LPN_OUT_NOT_RECORD, errMsg);
            }
            // Mount states 1 and 2 are the only ones getMaterialInfo can derive a quantity for, so
            // every other state is rejected here.
            if (rsMnLpn.getInt("lpn_mp_stat") != 1 && rsMnLpn.getInt("lpn_mp_stat") != 2) {
                String errMsg = checkHelper.getColumnStatNotOptMsg(lpnStockRow, "lpn", "lpn_mp_stat");
                throw new SmtAsmException(AsmConstants.AsmMsgCode.LPN_MP_STAT_NOT_SUPPORT, errMsg);
            }
            x.getExtendRow().setObject("rs_mn_lpn", rsMnLpn);
            // Passes the mount's mn_code into the idata row as mo_code; unmounted LPNs leave
            // mo_code unset.
            updateIdataRow.setString("mo_code", rsMnLpn.getString("mn_code"));
        }

        x.getExtendRow().setObject("lpn_stock_row", lpnStockRow);

        // This order matters. getMaterialInfo must run before getPackageUnitChain, because the
        // chain overwrites lpn_stock_row and rs_mn_lpn in the extend row with each sub-LPN's rows.
        Map<String, Object> materialInfo = getMaterialInfo(x);
        List<Map<String, Object>> packageUnitChain = getPackageUnitChain(x);
        // getPackageUnitChain stores ReturnResultList only when at least one sub-LPN failed. A
        // missing or empty list therefore means every sub-LPN was usable.
        if ((responseDataDetail.get("ReturnResultList") == null || ((List) responseDataDetail.get("ReturnResultList")).size() == 0) && x.getException() == null) {
            responseDataDetail.put("ReturnResultType", "0");
        }
        // Unmounted LPNs, or mounts without mixed sub-LPNs, produce an empty chain, and the
        // PackageUnitChain key is then left out entirely.
        if (packageUnitChain != null && packageUnitChain.size() > 0) {
            materialInfo.put("PackageUnitChain", packageUnitChain);
        }
        responseDataDetail.put("MaterialInfo", materialInfo);
    }

    /**
     * Builds one MaterialInfo map for whichever LPN is currently stored as lpn_stock_row, and as
     * rs_mn_lpn when mounted, in the extend row. This is why the same method serves both the
     * top-level LPN and each sub-LPN.
     */
    private Map<String, Object> getMaterialInfo(SmtAsmProcessorParam x) {
        DataRow lpnStockRow = x.getExtendRow().getObject("lpn_stock_row", DataRow.class);

        Map<String, Object> materialInfoMap = new HashMap<>(16);
        String sql = "select l.lpn ,\n" +
                "l.mtrl_code ,\n" +
                "l.init_lqty ,\n" +
                "l.sup_code ,\n" +
                "l.mf_mtrl_code ,\n" +
                "l.mf_code, \n" +
                "l.dc ,\n" +
                "l.lotno ,\n" +
                "case when msd.msd_lv_code is null then N'1' else msd.msd_lv_code end msd_level \n" +
                "from bs_lpn_stock l\n" +
                "left join bs_mtrl m on m.org_code =l.org_code and m.mtrl_code =l.mtrl_code \n" +
                "left join bs_mtrl_msd msd on msd.org_code =l.org_code and msd.mtrl_code =l.mtrl_code \n" +
                "left join bs_mf mf on mf.mf_code =l.mf_code\n" +
                "where l.lpn_id=:lpn_id\n";
        // The whole stock row is passed as parameters, so only its lpn_id value binds :lpn_id. An
        // LPN without an msd row reports level '1' through the CASE expression.
        DataRow lpnDb = masterDaoHelper.selectOne(sql,lpnStockRow);
        materialInfoMap.put("PUID", lpnDb.getString("lpn"));
        materialInfoMap.put("ComponentName", lpnDb.getString("mtrl_code"));
        materialInfoMap.put("OriginalQty", lpnDb.getObject("init_lqty"));
        // OriginalQty keeps the raw numeric value unless its text form passes CoreUtils.isInteger;
        // only then is it replaced by its int value.
        if (CoreUtils.isInteger(NumberUtils.toStr(lpnDb.getNumeric("init_lqty")))) {
            materialInfoMap.put("OriginalQty", lpnDb.getNumeric("init_lqty").intValue());
        }
        materialInfoMap.put("Manufacturer", lpnDb.getObject("mf_code"));
        materialInfoMap.put("ManufacturerPartNumber", lpnDb.getObject("mf_mtrl_code"));
        materialInfoMap.put("Supplier", lpnDb.getObject("sup_code"));
        materialInfoMap.put("DateCode", lpnDb.getObject("dc"));
        materialInfoMap.put("LotCode", lpnDb.getObject("lotno"));
        materialInfoMap.put("MsdLevel", lpnDb.getObject("msd_level"));
        // Extra1 to Extra5 are always sent as the fixed strings "1" to "5", whatever the LPN.
        materialInfoMap.put("Extra1", "1");
        materialInfoMap.put("Extra2", "2");
        materialInfoMap.put("Extra3", "3");
        materialInfoMap.put("Extra4", "4");
        materialInfoMap.put("Extra5", "5");


        BigDecimal qty = null;
        // With loc_stat 1 the stock quantity is used. With loc_stat 2 the quantity comes from the last
        // mount record: its remain_qty for state 1, or the active load row (ld_stat=1) for state
        // 2.
        if (lpnStockRow.getInt("loc_stat") == 1) {
            qty = lpnStockRow.getNumeric("lpn_qty");
        } else if (lpnStockRow.getInt("loc_stat") == 2) {
            DataRow rsMnLpn = x.getExtendRow().getObject("rs_mn_lpn", DataRow.class);
            if (rsMnLpn.getInt("lpn_mp_stat") == 1) {
                qty = rsMnLpn.getNumeric("remain_qty");
            } else if (rsMnLpn.getInt("lpn_mp_stat") == 2) {
                String ldSql = "select ld.remain_qty from mes_mo_mtrl_ld ld where ld.mn_inc =:mn_inc and ld.ld_stat=1";
                DataRow ldParam = DataRowImpl.create();
                ldParam.setObject("mn_inc", rsMnLpn.getObject("mn_inc"));
                DataRow ldQtyRow = masterDaoHelper.selectOne(ldSql, ldParam);

                // When a mounted LPN in state 2 has no active load row, qty stays null and QTY is
                // sent as null. The same happens for any loc_stat other than 1 or 2.
                if (ldQtyRow != null) {
                    qty = ldQtyRow.getNumeric("remain_qty");
                }
            }
        }
        materialInfoMap.put("QTY", qty);
        // Same integer normalisation as OriginalQty, applied to the derived current quantity.
        if (CoreUtils.isInteger(NumberUtils.toStr(qty))) {
            materialInfoMap.put("QTY", qty.intValue());
        }


        // Rows are sorted newest btime first, so selectOne yields the most recent MSD opening of
        // this LPN.
        String msdSql = "select lpn_id,btime from wms_msd_pk where lpn_id=:lpn_id order by btime desc ";
        DataRow msdParam = DataRowImpl.create();
        msdParam.setString("lpn_id", lpnStockRow.getString("lpn_id"));
        DataRow msdPkRow = masterDaoHelper.selectOne(msdSql, msdParam);
        if (msdPkRow == null) {
            materialInfoMap.put("MSDOpenDate", null);
        } else {
            Date btime = msdPkRow.getDate("btime");
            String btimeStr = formatHelper.formatDate(btime);
            materialInfoMap.put("MSDOpenDate", btimeStr);
        }

        return materialInfoMap;
    }

    /**
     * Returns material maps for the sub-LPNs mixed into the current mount (mes_mo_lpn_mix rows
     * sharing its mn_inc). Sub-LPNs that fail their checks are reported as result forms rather
     * than aborting the request.
     */
    private List<Map<String, Object>>  getPackageUnitChain(SmtAsmProcessorParam x) {
        List<Map<String, Object>> subMaterialInfoList = new ArrayList<>(16);
        // Only a mounted LPN has rs_mn_lpn, so for any other LPN an empty list is returned without
        // a query.
        if (x.getExtendRow().notExistsOrIsEmpty("rs_mn_lpn")) {
            return subMaterialInfoList;
        }
        DataRow rsMnLpn = x.getExtendRow().getObject("rs_mn_lpn", DataRow.class);
        Map<String, Object> responseDataDetail = (Map<String, Object>) x.getAsmResponseMap().get("ResponseDataDetail");

        String sql = " select mix.sub_lpn_id from mes_mo_lpn_mix mix where mix.mn_inc =:mn_inc ";
        DataRow p = DataRowImpl.create();
        p.setObject("mn_inc", rsMnLpn.getObject("mn_inc"));
        DataTable dataTable = masterDaoHelper.select(sql, p);

        if (dataTable.isEmpty()) {
            return subMaterialInfoList;
        }

        List<ReturnResultForm> subRetResultFormList = new ArrayList<>(16);

        for (DataRow subLpnRow : dataTable.getRows()) {
            // checkSingleSubLpn returns null on success after storing the sub-LPN's rows in the
            // extend row. The getMaterialInfo call below depends on that side effect.
            ReturnResultForm resultForm = checkSingleSubLpn(x, subLpnRow);
            if (resultForm != null) {
                subRetResultFormList.add(resultForm);
                continue;
            }

            // A sub-LPN with loc_stat 1 leaves rs_mn_lpn from an earlier LPN in place.
            // getMaterialInfo reads rs_mn_lpn only for loc_stat 2, so the stale value is not used
            // for it.
            Map<String, Object> subMaterialInfo = getMaterialInfo(x);
            subMaterialInfoList.add(subMaterialInfo);
        }

        if (subRetResultFormList.size() > 0) {
            // Failure forms go straight into the response detail, which keeps ReturnResultType at
            // "2" and stops getAsmResponseMsg from adding its success entry.
            responseDataDetail.put("ReturnResultList", subRetResultFormList);
        }
        return subMaterialInfoList;
    }


    /**
     * Applies the same type and mount-state rules as process to one sub-LPN, looked up by id
     * instead of lpn text. It returns a ReturnResultForm describing the first rule broken, or null
     * when the sub-LPN is usable. Unlike process, it leaves the idata row untouched.
     */
    private ReturnResultForm checkSingleSubLpn(SmtAsmProcessorParam x, DataRow subLpnRow) {

        ReturnResultForm resultForm = null;

        String sql = " select a.lpn_id, a.lpn, a.lpn_type, a.loc_stat,a.lpn_qty from bs_lpn_stock a where lpn_id =:lpn_id ";
        DataRow p = DataRowImpl.create();
        // The lpn entry is never bound by the query. It supplies the sub-LPN id to
        // getColumnUndefinedMsg when no stock row is found.
        p.setString("lpn", subLpnRow.getString("sub_lpn_id"));
        p.setString("lpn_id", subLpnRow.getString("sub_lpn_id"));
        DataRow lpnStockRow = masterDaoHelper.selectOne(sql, p);
        if (lpnStockRow == null) {
            String errMsg = checkHelper.getColumnUndefinedMsg(p, "lpn");
            resultForm = new ReturnResultForm(AsmConstants.AsmMsgCode.LPN_UNDIFINE, errMsg);
            return resultForm;
        }
        if (lpnStockRow.getInt("lpn_type") != 1) {
            String errMsg = checkHelper.getColumnStatNotOptMsg(lpnStockRow, "lpn", "lpn_type");
            resultForm = new ReturnResultForm(AsmConstants.AsmMsgCode.LPN_TYPE_NOT_SUPPORT, errMsg);
            return resultForm;
        }

        if (lpnStockRow.getInt("loc_stat") == 2) {
            DataRow mnLpnParam = DataRowImpl.create();
            mnLpnParam.setString("lpn_id", lpnStockRow.getString("lpn_id"));
            DataRow rsMnLpn = bsServie.bsGetLpnLastMnInfo(mnLpnParam);
            if (rsMnLpn == null) {
                String errMsg = messageHelper.getAsFormat("smt.msg.0455", lpnStockRow.getString("lpn"));
                resultForm = new ReturnResultForm(AsmConstants.AsmMsgCode.LPN_OUT_NOT_RECORD, errMsg);
                return resultForm;
            }
            if (rsMnLpn.getInt("lpn_mp_stat") != 1 && rsMnLpn.getInt("lpn_mp_stat") != 2) {
                String errMsg = checkHelper.getColumnStatNotOptMsg(lpnStockRow, "lpn", "lpn_mp_stat");
                resultForm = new ReturnResultForm(AsmConstants.AsmMsgCode.LPN_MP_STAT_NOT_SUPPORT, errMsg);
                return resultForm;
            }
            x.getExtendRow().setObject("rs_mn_lpn", rsMnLpn);
        }

        x.getExtendRow().setObject("lpn_stock_row", lpnStockRow);
        return resultForm;
    }


    @Override
    public DataRow refreshSmtIdata(DataRow smtIdataRow) {
        return smtIdataRow;
    }


    @Override
    public SmtAsmResponseMsg getAsmResponseMsg(SmtAsmProcessorParam x) {
        AsmBaseResponseMap asmResponseMap = x.getAsmResponseMap();
        Map<String, Object> responseDataDetail = (Map<String, Object>) asmResponseMap.get("ResponseDataDetail");
        // Three outcomes are possible. With no exception and no sub-LPN failures, a single success
        // entry is set. With an exception, a single entry carries its code, or UNKNOW_ERROR for
        // exceptions that are not SmtAsmException. With sub-LPN failures and no exception, the
        // list built by getPackageUnitChain is kept as is.
        if (x.getException() == null && responseDataDetail.get("ReturnResultList") == null) {
            ReturnResultForm resultForm = new ReturnResultForm(AsmConstants.AsmMsgCode.SUCCESS,
                    messageHelper.get("common.ui.pda.operatesuccess"));
            smtAsmCommonService.setOnlyOneToReturnResultList(x, resultForm);
        } else if (x.getException() != null) {
            ReturnResultForm resultForm = null;
            if (x.getException() instanceof SmtAsmException) {
                resultForm = new ReturnResultForm(((SmtAsmException) x.getException()).getCode(), x.getException().getMessage());
            } else {
                resultForm = new ReturnResultForm(AsmConstants.AsmMsgCode.UNKNOW_ERROR, x.getException().getMessage());
            }
            smtAsmCommonService.setOnlyOneToReturnResultList(x, resultForm);
        }
        AsmBaseResponseMap finalResult= asmResponseMap;
        // The after-call hook runs through checkHelper.checkCustomInterfaceCall once the result
        // list is final, and it receives the same response map that is returned.
        checkHelper.checkCustomInterfaceCall(()->{
            smtServiceIntercept.smtAsmDockAfterForApi(x,finalResult );
        });
        return asmResponseMap;
    }
}
