/*
 * Handles the ASN-driven RO flow, with params serving as both input and output throughout.
 * checkStepScanAsn resolves the ASN to open ROs that still have pending scan_mode=1 LPN detail;
 * when exactly one matches, it checks that RO's audit state and copies its header into params.
 * checkStepScanRoCode then re-reads wms_ro_hd and copies the same header data. saveByAsn first
 * registers every box LPN of the RO in bs_lpn_reg. It then replays each pending detail row through
 * the LPN or material save service and writes the last row's values back into params.
 * getWmsRoMtrlDtByAsn groups LPN detail by seq to report quantity and box counts per material
 * line.
 */
package com.renvevex.ims.common.service.wms.romanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The two injected RO services do the actual per-row check-and-save, while this class only selects
 * rows and prepares their parameters.
 */
public class WmsRoByAsnService extends BaseService {

    @Autowired
    private WmsStrategyService wmsStrategyService;
    @Autowired
    private WmsRoByLpnService wmsRoByLpnService;
    @Autowired
    private WmsRoByMtrlService wmsRoByMtrlService;
    @Autowired
    private ColumnMapHelper columnMapHelper;

    @MasterTransactional
    public void saveByAsn(DataRow params) {
        // Setting this on params before anything else means the box registration and every per-row
        // copy made below carry scan model 5, the same value checkStepScanRoCode sets.
        params.setObject("menu_scan_model", 5);
        
    	//向bs_lpn_reg 添加数据
        addBsLpnRegForExtList(params);
        
        // Only scan_mode=1 detail rows are replayed; when there are none, the method returns after
        // the box registration, which has already run inside the same transaction.
        String sql =
                  "select global_id ,org_code ,ro_code ,seq ,sub_seq ,lpn ,mtrl_code ,ext_lpn ,lpn_qty ,po_code ,lotno ,erp_lotno ,dc ,mf_code "+
              ",mf_mtrl_code ,mf_date ,cust_code ,cust_mtrl_code ,sup_code ,sup_mtrl_code ,sku_code ,rma_code ,country_code ,ro_lpn_stat ,ro_date ,"+
              "ro_user ,srqc_by ,srqc_date ,scan_mode ,du_code ,prt_md_code"+
             " from wms_ro_lpn_dt where ro_code=:ro_code and org_code=:org_code and scan_mode=1";
        DataTable dataTable = masterDaoHelper.select(sql, params);
        if (dataTable.isEmpty()) {
            return;
        }
        
        // These flags are set once on params and are therefore inherited by every per-row copy
        // made in the loop.
        params.setString("is_src_third", "y");
        params.setString("is_check_sup_mtrl", "n");
        params.setString("is_check_cust_mtrl", "n");
        params.setString("is_check_mf_mtrl", "n");
        
        for (int i = 0; i < dataTable.getRows().size(); i++) {
            DataRow row = dataTable.get(i);
            // Each row works on a fresh copy of params so values written during one row's save do
            // not carry into the next row; only the last copy is written back.
            DataRow asnLpnParams = DataRowImpl.create().addAll(params);

            //未指定入口时设置默认入口
            if (asnLpnParams.notExists("ro_menu_src")) {
                asnLpnParams.setInt("ro_menu_src", 4);
            }

            asnLpnParams.setString("is_can_repeat_rma_ro", "n");// 按ASN 不支持重复退货

            // A row with either an lpn or an ext_lpn takes the LPN path; a row with neither goes
            // through the material path, carrying seq, sub_seq and the lot and party fields
            // instead.
            if (row.existsAndNotEmpty("lpn") || row.existsAndNotEmpty("ext_lpn")) {
                //按LPN
                BsUtils.copyNotBlankValue(row, asnLpnParams, new String[] { "lpn_qty", "lpn", "ext_lpn", "mtrl_code" });
                // du_code, when present, takes precedence over lpn as the QR value; for example, a
                // row with lpn=L1 and du_code=D1 gives lpn_qrcode=D1, while a row with no du_code
                // gives L1.
                if (row.existsAndNotEmpty("du_code")) {
                    asnLpnParams.setString("lpn_qrcode", row.getString("du_code"));
                } else {
                    asnLpnParams.setString("lpn_qrcode", row.getString("lpn"));
                }
                // ro_for_asn comes from the asn in params, not from the detail row, which holds no
                // asn column.
                asnLpnParams.setString("ro_for_asn", asnLpnParams.getString("asn"));
                // 按LPN退货保存数据
                wmsRoByLpnService.checkDataAndSaveCommonForRoByLpn(asnLpnParams);
            } else {
                BsUtils.copyNotBlankValue(row, asnLpnParams,
                        new String[] { "seq", "sub_seq", "mtrl_code", "lpn_qty",
                                "cust_code", "mf_code", "sup_code", "lotno",
                                "erp_lotno", "dc", "mf_mtrl_code", "mf_date",
                                "cust_mtrl_code", "sup_mtrl_code", "sku_code" });
                //按物料退货保存数据
                wmsRoByMtrlService.checkDataAndSaveCommonForRoByMtrl(asnLpnParams);
            }

            // 最后一行时
            if (i == dataTable.size() - 1) {
                // The values merged into the final row's copy become visible to the caller through
                // params; with a single row, that row's copy is the one written back.
                params.addAll(asnLpnParams);// 回写最后一行的参数
            }
        }
    }
    
    /**
     * 外退扫描时向 向bs_lpn_reg 添加数据：wms_ro_box_dt
     * 			根据org_code、mtrl_code、lpn插入bs_lpn_reg ，有重复的就不插
     * @param params
     */
    private void addBsLpnRegForExtList(DataRow params) {
    	
        // Every box LPN of the RO is read here, but mtrl_code is copied from params rather than
        // from the box rows, so all registrations made in one call share that one material code
        // when it is present.
        String sql = "select lpn from wms_ro_box_dt where ro_code=:ro_code and org_code=:org_code";
        DataTable dataTable = masterDaoHelper.select(sql, params);
        if (dataTable.isEmpty())
            return;
        
        // One row object is reused across iterations with only lpn overwritten each time;
        // addBsLpnRegForBoxOne copies the fields it needs into a new row before inserting.
        DataRow insertBsLpnRegRow = DataRowImpl.create();     
        BsUtils.copyNotBlankValue(params, insertBsLpnRegRow, new String[] { "org_code", "mtrl_code" });
        for (DataRowImpl row : dataTable.getRows()) {
        	String extLpn = row.getString("lpn");
        	insertBsLpnRegRow.setString("lpn", extLpn);
            addBsLpnRegForBoxOne(insertBsLpnRegRow);
        }     
    }
    /**
     * 外退单保存扫描记录
     * [wms_ro_box_dt]后，向[bs_lpn_reg]添加数据，已存在则跳过
     * @param params
     */
    private void addBsLpnRegForBoxOne(DataRow params) {
	  // A non-null row from checkData means a matching bs_lpn_reg entry already exists, so the
	  // method returns without inserting anything.
	  DataRow boxRow = checkHelper.checkData("bs_lpn_reg",params,0l);
		  if(boxRow!=null)return;
	        DataRow insertBsLpnRegRow = DataRowImpl.create();
	        BsUtils.copyNotBlankValue(params, insertBsLpnRegRow, new String[] { "org_code", "mtrl_code", "lpn" });
	        // A new registration starts with zero quantities, print count and capacity, all yes/no
	        // flags set to "n", and fixed type and status codes shared by every box registered
	        // here.
	        insertBsLpnRegRow.setInt("lpn_type", 2);
	        insertBsLpnRegRow.setInt("lpn_crs_type", 2);
	        insertBsLpnRegRow.setNumeric("mtrl_qtys", BigDecimal.ZERO);
	        insertBsLpnRegRow.setNumeric("pack_qty", BigDecimal.ZERO);
	        insertBsLpnRegRow.setNumeric("lpn_qty", BigDecimal.ZERO);
	        insertBsLpnRegRow.setString("is_print", "n");
	        insertBsLpnRegRow.setNumeric("print_cn", BigDecimal.ZERO);
	        insertBsLpnRegRow.setString("is_lpn_used", "n");
	        insertBsLpnRegRow.setString("is_rma", "n");
	        insertBsLpnRegRow.setInt("lpn_use_type", 0);
	        insertBsLpnRegRow.setInt("lpn_nest_type", 2);
	        insertBsLpnRegRow.setInt("lpn_loc_stat", 1);
	        insertBsLpnRegRow.setInt("reg_src_type", 1);
	        insertBsLpnRegRow.setNumeric("lpn_pkg_cap", BigDecimal.ZERO);
	        insertBsLpnRegRow.setInt("lpn_unit_type", 1);

	        masterDaoHelper.insertTable("bs_lpn_reg", insertBsLpnRegRow);
    }

    /**
     * Order matters: checkStepScanAsn may fill ro_code from the single matching RO, and
     * checkStepScanRoCode then uses params for its wms_ro_hd check.
     */
    public void checkBeforeSave(DataRow params) {
        checkHelper.checkData("ims_org", params, 1L);

        checkStepScanAsn(params);

        checkStepScanRoCode(params);

        if (params.existsAndNotEmpty("rma_code")) {
            checkStepScanRmaCode(params);
        }
    }

    public void checkStepScanRmaCode(DataRow params) {
        checkHelper.checkParams(params, "rma_code", 3L);
    }

    public void checkStepScanRoCode(DataRow params) {
        params.setObject("menu_scan_model", 5);
        // The ASN is copied to ro_asn before the wms_ro_hd check, whose returned row is then
        // copied into params by setRoDataToParams.
        params.setString("ro_asn", params.getString("asn"));
        
        DataRow wmsRoHdRow = checkHelper.checkData("wms_ro_hd", params, 25601L);

        setRoDataToParams(params, wmsRoHdRow);
    }

    /**
     * Selects open ROs (ro_stat=1) under the given ASN and org that still have at least one
     * scan_mode=1 LPN detail with ro_lpn_stat=0; when params already holds ro_code, the result
     * narrows to that RO.
     */
    private String getSqlQueueRo(DataRow params) {
        StringBuilder query = new StringBuilder();
        query.append("select org_code,ro_code,sup_code,cust_code,rosrc_type,created_date,ro_audit_stat,ro_type_code\n");
        query.append("from wms_ro_hd a\n");
        query.append("where a.asn=:asn and a.org_code=:org_code and a.ro_stat=1\n");
        query.append("and exists(\n");
        query.append("select 1 from wms_ro_lpn_dt x where a.org_code=x.org_code and a.ro_code=x.ro_code and x.scan_mode=1 and ro_lpn_stat=0\n");
        query.append(")\n");
        if (params.existsAndNotEmpty("ro_code")) {
            query.append("and a.ro_code=:ro_code\n");
        }
        return query.toString();
    }

    public void checkStepScanAsn(DataRow params) {
        String asn = checkHelper.checkParamsAndGetValue(params, "asn", 3L, String.class);

        String sql = getSqlQueueRo(params);
        DataTable roDataTable = masterDaoHelper.select(sql, params);
        // With no match, the method picks which message to throw: the ASN exists in this org but
        // has no workable RO, the ASN belongs to another org (named in the message), or the ASN is
        // unknown.
        if (roDataTable.isEmpty()) {//没有数据

            sql = "select 1 from wms_ro_hd where asn=:asn and org_code=:org_code";
            if (masterDaoHelper.hasData(sql, params)) { //当前机构下有该ASN，但没有可按ASN作业的RO单
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0443",
                        new Object[] { asn, messageHelper.get("scan_mode.1") }));
            }

            sql = "select org_code from wms_ro_hd where asn=:asn";
            DataRow oneRow = masterDaoHelper.selectOne(sql, params);
            if (oneRow != null) {//不属于当前机构
                throw new BusinessException(
                        messageHelper.getAsFormat("wms.msg.1343", new Object[] { asn, oneRow.getString("org_code") }));
            }
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0444", new Object[] { asn }));
        }

        // With more than one matching RO, nothing is copied and no audit check runs here, so
        // ro_code in params stays as the caller supplied it.
        if (roDataTable.size() > 1) {
            return;
        }

        DataRow oneRow = roDataTable.get(0);
        checkRoAuditStat(oneRow);

        setRoDataToParams(params, oneRow);
    }

    /**
     * The check passes when ro_audit_stat is 2, or when the strategy returns 1 and the status is
     * not 3. For example, status 1 with strategy 1 passes, status 3 with strategy 1 throws, and
     * status 1 with any other strategy value throws.
     */
    private void checkRoAuditStat(DataRow oneRow) {
        boolean isThrowException = true;
        if (2 == oneRow.getInt("ro_audit_stat")) {
            isThrowException = false;
        } else {
            int roBillControlType = wmsStrategyService.getRoBillControlTypeStrategy(oneRow, oneRow.getString("org_code"),null);
            if (1 == roBillControlType) {
                if (3 != oneRow.getInt("ro_audit_stat")) {
                    isThrowException = false;
                }
            }
        }
        if (isThrowException) {
            // A missing or empty status is set to 0 before the message is built, so the message is
            // given a status value to render.
            if (oneRow.notExistsOrIsEmpty("ro_audit_stat")) {
                oneRow.setInt("ro_audit_stat", 0);
            }
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(oneRow, "ro_code", "ro_audit_stat"));
        }
    }

    private void setRoDataToParams(DataRow params, DataRow roHdRow) {
        BsUtils.copyNotBlankValue(roHdRow, params, new String[] { "ro_code", "sup_code", "cust_code",
                "rosrc_type", "created_date", "ro_type_code" });
        // rosrc_type_str holds the display name mapped from the rosrc_type just copied from the
        // header row.
        params.setString("rosrc_type_str", columnMapHelper.getColumnValueName("rosrc_type", params.getInt("rosrc_type")));

        // A COUNT without GROUP BY returns exactly one row, so oneRow is non-null here; it holds
        // the number of distinct material codes on the RO.
        String sql = "select count(distinct mtrl_code) mtrl_cn from wms_ro_mtrl_dt where ro_code=:ro_code and org_code=:org_code";
        DataRow oneRow = masterDaoHelper.selectOne(sql, params);
        params.setObject("mtrl_cn", oneRow.getObject("mtrl_cn"));
    }

    public DataRow pullToCheckByAsn(DataRow params) {
        // Delegates unchanged to the LPN return service's pullToCheck and returns its result.
        return wmsRoByLpnService.pullToCheck(params);
    }

    public DataRow getWmsRoMtrlDtByAsn(DataRow params) {
        DataRow result = DataRowImpl.create();
        checkHelper.checkParams(params, new String[] { "org_code", "ro_code" }, 3L);

        //分组获取箱数
        String lpnSql = "select org_code ,ro_code ,seq, lpn ,ext_lpn, lpn_qty \n" + 
        		"from wms_ro_lpn_dt\n" + 
        		"where org_code =:org_code and ro_code =:ro_code \n" + 
        		"and scan_mode=1"; 
        // A single pass over the RO's LPN detail builds three maps keyed by seq: the number of LPN
        // rows, the set of distinct ext_lpn values, and the summed lpn_qty.
        DataTable lpnTable = masterDaoHelper.select(lpnSql, params);
        
        DataRow lpnCnDataRow = DataRowImpl.create();
        DataRow extLpnDataRow = DataRowImpl.create();
        DataRow qtyDataRow = DataRowImpl.create();
        
        lpnTable.forEach(row->{
        	String key = row.getString("seq");
        	
        	//LPN箱数
        	BigDecimal lpnCn = DataRowUtils.getNumericOrDef(lpnCnDataRow,key,BigDecimal.ZERO);
        	// Each detail row adds one box to its seq; for example, three rows with seq 10 give an
        	// LPN count of 3.
        	lpnCnDataRow.setNumeric(key, NumberUtils.add(lpnCn, BigDecimal.ONE));
        	
        	if (row.existsAndNotEmpty("ext_lpn")) {
        		//拼箱数
        		if(extLpnDataRow.notExists(key)) {
        			@SuppressWarnings("unchecked")
					Set<Object> set = new HashSet();
        			extLpnDataRow.setObject(key, set);
        		}
    			// Because a set is used, each ext_lpn is counted once per seq; for example, rows
    			// with ext_lpn values E1, E1 and E2 yield a count of 2.
    			extLpnDataRow.getObject(key,Set.class).add(row.getString("ext_lpn"));
            }
        	
        	//实际数量
        	BigDecimal qty = DataRowUtils.getNumericOrDef(qtyDataRow,key,BigDecimal.ZERO);
        	// The quantity is summed per seq, starting from zero the first time a seq is seen.
        	qtyDataRow.setNumeric(key,  NumberUtils.add(qty, row.getNumeric("lpn_qty")));
        });
       
        String sql = "select wms_ro_mtrl_dt.seq ,wms_ro_mtrl_dt.mtrl_code ,wms_ro_mtrl_dt.sku_code ,wms_ro_mtrl_dt.store_code\n" + 
        		",bs_mtrl.mtrl_name ,bs_mtrl.mtrl_desc,bs_mtrl.mg_type \n" + 
        		",bs_mtrl_sku_hd.sku_name \n" + 
        		",bs_store.store_name\n" + 
        		"from wms_ro_mtrl_dt\n" + 
        		"left join bs_mtrl on wms_ro_mtrl_dt.mtrl_code = bs_mtrl.mtrl_code and wms_ro_mtrl_dt.org_code = bs_mtrl.org_code\n" + 
        		"left join bs_mtrl_sku_hd on wms_ro_mtrl_dt.sku_code = bs_mtrl_sku_hd.sku_code and wms_ro_mtrl_dt.org_code = bs_mtrl_sku_hd.org_code and wms_ro_mtrl_dt.mtrl_code = bs_mtrl_sku_hd.mtrl_code\n" + 
        		"left join bs_store on wms_ro_mtrl_dt.store_code = bs_store.store_code  and wms_ro_mtrl_dt.org_code = bs_store.org_code\n" + 
        		"where wms_ro_mtrl_dt.org_code =:org_code and wms_ro_mtrl_dt.ro_code =:ro_code ";
        DataTable mtrlDataTable = masterDaoHelper.select(sql, params);
        mtrlDataTable.forEach(row->{
        	String key = row.getString("seq");
        	// Material lines with no LPN detail for their seq get qty 0.
        	row.setNumeric("qty",DataRowUtils.getNumericOrDef(qtyDataRow,key, BigDecimal.ZERO));
            BigDecimal lpnCn = BigDecimal.ZERO;
            int extLpnCn = 0;
            // Box counts are filled only when mg_type is 1; any other material type reports 0 for
            // both counts, while qty is still set.
            if(1==row.getInt("mg_type")) {
            	lpnCn = DataRowUtils.getNumericOrDef(lpnCnDataRow,key, BigDecimal.ZERO);
            	if(extLpnDataRow.existsAndNotEmpty(key)) {
            		extLpnCn = extLpnDataRow.getObject(key,Set.class).size();
            	}
            }
            row.setNumeric("lpn_cn",lpnCn);
            row.setInt("ext_lpn_cn", extLpnCn);
        });
        
        // The three computed values are declared as columns on the table after the rows are
        // filled, so they are listed alongside the queried columns.
        ColumnAttribute qtyAttr = new ColumnAttribute("qty","n");
        mtrlDataTable.getColumns().add(qtyAttr);
        
        ColumnAttribute lpnCnAttr = new ColumnAttribute("lpn_cn","n");
        mtrlDataTable.getColumns().add(lpnCnAttr);
        
        ColumnAttribute extLpnCnAttr = new ColumnAttribute("ext_lpn_cn","n");
        mtrlDataTable.getColumns().add(extLpnCnAttr);
        
        // The caller receives the material table under the key wms_ro_mtrl_dt_table inside a new
        // result row; params itself is not modified.
        result.setObject("wms_ro_mtrl_dt_table", mtrlDataTable);

        return result;
    }
}
