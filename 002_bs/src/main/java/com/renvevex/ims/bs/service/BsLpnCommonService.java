package com.renvevex.ims.bs.service;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * checkHelper, masterDaoHelper, messageHelper and requestHelper are not declared here, so they
 * come from BaseService. All SQL below goes through masterDaoHelper, with :name placeholders bound
 * from the keys of the DataRow that is passed in.
 */
public class BsLpnCommonService extends BaseService {
    /**
     * Turns the lpn_crs_type value 3 into its display name for the bs.msg.2163 message.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper ;

    /**
     * Issues new codes: a tree_node value under the BS_TREE_NODE rule for each inserted tree row,
     * and batches of label codes for getSimpleLpn.
     */
    @Autowired
    private BsService bsService;
    @Autowired
    private BsIdQrcodeService bsIdQrcodeService ;
    /**
     * Reads per-org parameters: bsp013 supplies the label rule for getSimpleLpn, and bsp003 and
     * bsp014 supply the fallback label templates in getPdaPrintLabelTempCode.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService ;

    /**
     * 是否是单包LPN
     * 
     * @param lpn
     * @return boolean
     */
    public boolean isPackLpn(String lpn) {
        // Wraps the code in a DataRow so that the DataRow overload's parameter check and lookup
        // are reused.
        DataRow params = DataRowImpl.create();
        params.setString("lpn", lpn);
        return this.isPackLpn(params);
    }

    /**
     * 是否是单包LPN
     * 
     * @param params
     * @return boolean
     */
    public boolean isPackLpn(DataRow params) {
        // An unregistered LPN gives false rather than an error, because checkData is called with
        // 0L and its null result is tested. Only a registered row whose lpn_type is 2 gives true.
        checkHelper.checkParams(params, "lpn", 3L);
        DataRow lpnDataRow = this.checkHelper.checkData("bs_lpn_reg", params, 0L);
        if (null != lpnDataRow)
            return 2 == lpnDataRow.getInt("lpn_type");
        return false;
    }

    /**
     * 校验capacity型LPN
     * 
     * @param params orgCode lpn
     */
    public void checkSeqLpn(DataRow params) {
        // Pulls org_code and lpn out of the row and delegates to the String overload.
        String orgCode = this.checkHelper.checkParamsAndGetValue(params, "org_code", 2L, String.class);
        String lpn = this.checkHelper.checkParamsAndGetValue(params, "lpn", 2L, String.class);
        checkSeqLpn(lpn, orgCode);
    }

    /**
     * 校验capacity型LPN
     * 
     * @param seqLpn LPN
     * @param orgCode 组织代码
     */
    public void checkSeqLpn(String seqLpn, String orgCode) {
        DataRow params = DataRowImpl.create();
        params.setString("lpn", seqLpn);
        this.checkHelper.checkParams(params, "lpn", 3L);
        // An LPN with no bs_lpn_reg row passes. Only a registered one whose lpn_type is not 1 is
        // rejected, with a message that names the lpn and its lpn_type.
        DataRow lpnDataRow = this.checkHelper.checkData("bs_lpn_reg", params, 0L);
        if (null != lpnDataRow && 1 != lpnDataRow.getInt("lpn_type")) {
            String message = this.checkHelper.getColumnStatNotOptMsg(lpnDataRow, "lpn", "lpn_type");
            throw new BusinessException(message);
        }
    }

    /**
     * 校验capacity型LPN(来源的单据仓库等于本仓库)
     * 
     * @param seqLpn LPN
     * @param orgCode 组织代码
     */
    public void checkSeqLpnForRo(String seqLpn, String orgCode) {
        DataRow params = DataRowImpl.create();
        params.setString("lpn", seqLpn);
        this.checkHelper.checkParams(params, "lpn", 3L);
        DataRow lpnDataRow = this.checkHelper.checkData("bs_lpn_reg", params, 0L);
        // Applies the same lpn_type rule as checkSeqLpn, and again an unregistered LPN passes; the
        // org comparison below is added on top.
        if (null != lpnDataRow) {
            if (1 != lpnDataRow.getInt("lpn_type")) {
                String message = this.checkHelper.getColumnStatNotOptMsg(lpnDataRow, "lpn", "lpn_type");
                throw new BusinessException(message);
            } 
            // A blank orgCode skips this test. Otherwise the registered org_code must equal
            // orgCode, and String.equals compares case-sensitively.
            if (StringUtils.isNotBlank(orgCode) && !lpnDataRow.getString("org_code").equals(orgCode)) {
                String message = this.checkHelper.getColumnStatNotOptMsg(lpnDataRow, "lpn", "org_code");
                throw new BusinessException(message);
            } 
        } 
    }

    /**
     * 校验条码类型为单包条码
     * 
     * @param extLpn 外部LPN
     * @param orgCode 组织代码
     */
    public void checkPackLpn(String extLpn, String orgCode) {
        DataRow params = DataRowImpl.create();
        params.setString("lpn", extLpn);
        // There is no checkParams call here, so a blank extLpn goes straight to the lookup. Unlike
        // checkSeqLpn, a missing registration is an error: see the else branch.
        DataRow lpnDataRow = this.checkHelper.checkData("bs_lpn_reg", params, 0L);
        if (lpnDataRow != null) {
            if (2 != lpnDataRow.getInt("lpn_type")) {
                String message = this.checkHelper.getColumnStatNotOptMsg(lpnDataRow, "lpn", "lpn_type");
                throw new BusinessException(message);
            } 
            // Most callers in this class pass null for orgCode, which turns this comparison off.
            if (StringUtils.isNotBlank(orgCode) && !lpnDataRow.getString("org_code").equals(orgCode)) {
                String message = this.checkHelper.getColumnStatNotOptMsg(lpnDataRow, "lpn", "org_code");
                throw new BusinessException(message);
            } 
        } else {
            // The undefined-value message is built under the key pack_lpn, so it names that column
            // rather than lpn.
            params.setString("pack_lpn", extLpn);
            String[] keyColumnCodes = new String[1];
            keyColumnCodes[0] = "pack_lpn";
            String message = this.checkHelper.getColumnUndefinedMsg(params, keyColumnCodes);
            throw new BusinessException(message);
        } 
    }

    /**
     * 校验单包条码与料箱的物料是否匹配，如果料箱还没有绑定物料，则返回注册的物料
     * 
     * @param params org_code,ext_lpn,seq_lpn,mtrl_code(可以为空)
     */
    public void checkPackAndSeqLpnMtrlRelation(DataRow params) {
        // Flow: both LPN kinds are checked first. The pack's registration is loaded, and the
        // material is taken from the caller or derived from the seq LPN. It is then tested against
        // the pack's registered material list, against the packs registered for the material, and
        // finally against the whole tree through checkOnlyOneMtrlCodeInPackLpnForNew. The first
        // failing rule throws.
        String extLpn = this.checkHelper.checkParamsAndGetValue(params, "ext_lpn", 3L, String.class);
        String seqLpn = this.checkHelper.checkParamsAndGetValue(params, "seq_lpn", 3L, String.class);
        String mtrlCode = null;
        if (params.existsAndNotEmpty("mtrl_code"))
            mtrlCode = params.getString("mtrl_code"); 
        // Passing null as the org skips the org comparison in checkPackLpn. checkSeqLpn lets an
        // unregistered seq LPN through.
        checkPackLpn(extLpn, null);
        checkSeqLpn(seqLpn, null);
        DataRow lpnParams = DataRowImpl.create();
        lpnParams.setString("lpn", extLpn);
        // The pack is loaded by lpn alone, with no org_code. Its own org then fills org_code when
        // the caller left it empty, and that org is used for every later query in this method.
        DataRow extLpnDataRow = this.checkHelper.checkData("bs_lpn_reg", lpnParams, 9L);
        if (params.notExistsOrIsEmpty("org_code"))
            params.setString("org_code", extLpnDataRow.getString("org_code")); 
        DataRow lpnRegMtrlParams = DataRowImpl.create();
        lpnRegMtrlParams.setString("lpn", extLpn);
        lpnRegMtrlParams.setString("org_code", params.getString("org_code"));
        String lpnRegMtrlSql = "select mtrl_code from bs_lpn_reg_mtrl where lpn=:lpn and org_code=:org_code ";
        // Lists the materials registered for this pack. The list drives both lpn_crs_type 3 rules
        // below.
        DataTable lpnRegMtrlDataTable = this.masterDaoHelper.select(lpnRegMtrlSql, lpnRegMtrlParams);
        // With lpn_crs_type 3 the pack must have at least one registered material; otherwise
        // bs.msg.2163 is raised with the display name of that type.
        if (lpnRegMtrlDataTable.isEmpty() && 3 == extLpnDataRow.getInt("lpn_crs_type")) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2163", new Object[] { extLpn, this.columnMapHelper.getColumnValueName("lpn_crs_type", Integer.valueOf(3)) }));
        } 
        // lpn_use_type 1 ends the check here, before the nest-type rule and every material rule,
        // so such packs accept any material.
        if (1 == extLpnDataRow.getInt("lpn_use_type"))
            return; 
        // Once the use type is not 1, lpn_nest_type 1 is refused with bs.msg.0504.
        if (1 == extLpnDataRow.getInt("lpn_nest_type"))
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0504", new Object[] { extLpn })); 
        // When no material was passed, the seq LPN's registered mtrl_code is used. If that is
        // missing, or the seq LPN is not registered, its bs_lpn_stock row under the pack's org is
        // tried instead. The code found is written back into params, so the caller sees it too.
        if (StringUtils.isBlank(mtrlCode)) {
            lpnParams.setString("org_code", extLpnDataRow.getString("org_code"));
            lpnParams.setString("lpn", seqLpn);
            DataRow lpnDataRow = this.checkHelper.checkData("bs_lpn_reg", lpnParams, 0L);
            if (null != lpnDataRow && !lpnDataRow.notExistsOrIsEmpty("mtrl_code")) {
                params.setString("mtrl_code", lpnDataRow.getString("mtrl_code"));
            } else {
                DataRow lpnStockDataRow = this.checkHelper.checkData("bs_lpn_stock", lpnParams, 0L);
                if (null != lpnStockDataRow)
                    params.setString("mtrl_code", lpnStockDataRow.getString("mtrl_code")); 
            }
        } 
        // Re-read because the branch above may have filled params; mtrlCode can still be null when
        // nothing was found.
        mtrlCode = params.getString("mtrl_code");
        // For lpn_crs_type 3 the material must be one of the pack's registered ones. Example: with
        // registered materials {M1, M2}, mtrl_code M3 raises bs.msg.0503.
        if (lpnRegMtrlDataTable.isNotEmpty() && 3 == extLpnDataRow.getInt("lpn_crs_type")) {
            boolean hasMtrl = lpnRegMtrlDataTable.stream().anyMatch(row -> row.getString("mtrl_code").equals(params.getString("mtrl_code")));
            if (!hasMtrl)
                throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0503", new Object[] { extLpn, mtrlCode })); 
        } 
        // params is passed whole to checkData for bs_mtrl. The is_mtrl_crs flag of the row it
        // returns is forwarded to the tree check at the end.
        DataRow bsMtrlRow = this.checkHelper.checkData("bs_mtrl", params, 9L);
        lpnRegMtrlParams.setString("mtrl_code", mtrlCode);
        // Checks the reverse direction. If this material is registered to any pack of the org,
        // extLpn must be one of those packs; a material registered to no pack skips the test.
        lpnRegMtrlSql = "select lpn from bs_lpn_reg_mtrl where org_code=:org_code and mtrl_code=:mtrl_code ";
        lpnRegMtrlDataTable = this.masterDaoHelper.select(lpnRegMtrlSql, lpnRegMtrlParams);
        if (lpnRegMtrlDataTable.isNotEmpty()) {
            boolean hasLpn = false;
            for (DataRowImpl row1 : lpnRegMtrlDataTable.getRows()) {
                if (extLpn.equals(row1.getString("lpn"))) {
                    hasLpn = true;
                    break;
                } 
            } 
            if (!hasLpn)
                throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0503", new Object[] { extLpn, mtrlCode })); 
        } 
        // lpnRegMtrlParams already holds lpn, org_code and mtrl_code. ext_lpn, is_mtrl_crs and
        // lpn_crs_type complete the inputs that the tree check reads.
        lpnRegMtrlParams.setString("ext_lpn", extLpn);
        lpnRegMtrlParams.setString("is_mtrl_crs", bsMtrlRow.getString("is_mtrl_crs"));
        lpnRegMtrlParams.setInt("lpn_crs_type", extLpnDataRow.getInt("lpn_crs_type"));
        checkOnlyOneMtrlCodeInPackLpnForNew(lpnRegMtrlParams);
    }

    /**
     * 校验单包条码与料箱的物料是否匹配（不根据料箱的信息自动匹配物料）
     * 
     * @param params org_code,ext_lpn,mtrl_code
     */
    public void checkPackAndMtrlRelation(DataRow params) {
        // Follows the same chain as checkPackAndSeqLpnMtrlRelation, with these differences:
        // mtrl_code is required, no seq LPN is involved, and there is no lpn_nest_type rule.
        // Instead, a rule on the material's mg_type runs before the reverse registration test.
        String extLpn = this.checkHelper.checkParamsAndGetValue(params, "ext_lpn", 3L, String.class);
        String mtrlCode = this.checkHelper.checkParamsAndGetValue(params, "mtrl_code", 3L, String.class);
        checkPackLpn(extLpn, null);
        DataRow lpnParams = DataRowImpl.create();
        lpnParams.setString("lpn", extLpn);
        DataRow extLpnDataRow = this.checkHelper.checkData("bs_lpn_reg", lpnParams, 9L);
        if (params.notExistsOrIsEmpty("org_code"))
            params.setString("org_code", extLpnDataRow.getString("org_code")); 
        DataRow lpnRegMtrlParams = DataRowImpl.create();
        lpnRegMtrlParams.setString("lpn", extLpn);
        lpnRegMtrlParams.setString("org_code", params.getString("org_code"));
        String lpnRegMtrlSql = "select mtrl_code from bs_lpn_reg_mtrl where lpn=:lpn and org_code=:org_code ";
        DataTable lpnRegMtrlDataTable = this.masterDaoHelper.select(lpnRegMtrlSql, lpnRegMtrlParams);
        if (lpnRegMtrlDataTable.isEmpty() && 3 == extLpnDataRow.getInt("lpn_crs_type")) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2163", new Object[] { extLpn, this.columnMapHelper.getColumnValueName("lpn_crs_type", Integer.valueOf(3)) }));
        } 
        if (1 == extLpnDataRow.getInt("lpn_use_type"))
            return; 
        if (lpnRegMtrlDataTable.isNotEmpty() && 3 == extLpnDataRow.getInt("lpn_crs_type")) {
            boolean hasMtrl = lpnRegMtrlDataTable.stream().anyMatch(row -> row.getString("mtrl_code").equals(params.getString("mtrl_code")));
            if (!hasMtrl)
                throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0503", new Object[] { extLpn, mtrlCode })); 
        } 
        DataRow bsMtrlRow = this.checkHelper.checkData("bs_mtrl", params, 9L);
        // For a pack whose lpn_use_type is 0, the material's mg_type must be 1. Use type 1 never
        // reaches this line because of the early return above.
        if (1 != bsMtrlRow.getInt("mg_type") && 0 == extLpnDataRow.getInt("lpn_use_type"))
            throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(bsMtrlRow, "mtrl_code", "mg_type")); 
        lpnRegMtrlParams.setString("mtrl_code", mtrlCode);
        lpnRegMtrlSql = "select lpn from bs_lpn_reg_mtrl where org_code=:org_code and mtrl_code=:mtrl_code ";
        lpnRegMtrlDataTable = this.masterDaoHelper.select(lpnRegMtrlSql, lpnRegMtrlParams);
        if (lpnRegMtrlDataTable.isNotEmpty()) {
            boolean hasLpn = false;
            for (DataRowImpl row1 : lpnRegMtrlDataTable.getRows()) {
                if (extLpn.equals(row1.getString("lpn"))) {
                    hasLpn = true;
                    break;
                } 
            } 
            if (!hasLpn)
                throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0503", new Object[] { extLpn, mtrlCode })); 
        } 
        lpnRegMtrlParams.setString("ext_lpn", extLpn);
        lpnRegMtrlParams.setString("is_mtrl_crs", bsMtrlRow.getString("is_mtrl_crs"));
        lpnRegMtrlParams.setInt("lpn_crs_type", extLpnDataRow.getInt("lpn_crs_type"));
        checkOnlyOneMtrlCodeInPackLpnForNew(lpnRegMtrlParams);
    }

    /**
     * 校验单包条码只能存在一个物料编码
     * 
     * @param params mtrl_code,extLpn
     */
    public void checkOnlyOneMtrlCodeInPackLpn(DataRow params) {
        // Reads mtrl_code, ext_lpn and org_code without any checkParams. A pack that is not in
        // bs_lpn_tree is not checked at all. Only the pack and its descendants are searched, not
        // the rest of its tree, which differs from the ForNew variant.
        String mtrlCode = params.getString("mtrl_code");
        String extLpn = params.getString("ext_lpn");
        DataRow bsLpnTreeDataRow = getBsLpnTreeDataRow(extLpn, params.getString("org_code"));
        if (bsLpnTreeDataRow != null) {
            List<String> extLpns = getChildExtLpnsForCurrentNode(bsLpnTreeDataRow);
            DataRow lpnStockParams = DataRowImpl.create();
            lpnStockParams.setString("mtrl_code", mtrlCode);
            lpnStockParams.setString("org_code", params.getString("org_code"));
            lpnStockParams.setObject("ext_lpn", extLpns);
            String sql = "select 1 from bs_lpn_stock where  org_code=:org_code and ext_lpn in (:ext_lpn) and mtrl_code=:mtrl_code and lpn_lock_type <> 3";
            // If the subtree already holds stock of this very material, the pack is accepted at
            // once; rows with lock type 3 are ignored. Otherwise, any other sign of content raises
            // an error, checked in this order: stock of another material; an RO line with
            // ro_lpn_stat 1 and another material on a header whose ro_audit_stat is null or not 3;
            // an unconfirmed store confirmation created in the last 180 days.
            if (!this.masterDaoHelper.hasData(sql, lpnStockParams)) {
                sql = "select mtrl_code from bs_lpn_stock where  org_code=:org_code and ext_lpn in (:ext_lpn) and lpn_lock_type <> 3";
                DataRow lpnStockDataRow = this.masterDaoHelper.selectOne(sql, lpnStockParams);
                if (null != lpnStockDataRow)
                    throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0502", new Object[] { extLpn, lpnStockDataRow.getString("mtrl_code") })); 
                StringBuilder query = new StringBuilder();
                query.append("select wms_ro_lpn_dt.mtrl_code from wms_ro_lpn_dt\n");
                query.append("inner join wms_ro_hd on wms_ro_lpn_dt.org_code =wms_ro_hd.org_code and wms_ro_lpn_dt.ro_code =wms_ro_hd.ro_code\n");
                query.append("where wms_ro_hd.org_code=:org_code and wms_ro_lpn_dt.ext_lpn in (:ext_lpn) and wms_ro_lpn_dt.ro_lpn_stat=1\n");
                query.append("and wms_ro_lpn_dt.mtrl_code<>:mtrl_code\n");
                query.append("and (wms_ro_hd.ro_audit_stat is null or wms_ro_hd.ro_audit_stat <> 3)\n");
                DataRow lpnRoDataRow = this.masterDaoHelper.selectOne(query.toString(), lpnStockParams);
                if (null != lpnRoDataRow)
                    throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0502", new Object[] { extLpn, lpnRoDataRow.getString("mtrl_code") })); 
                query = new StringBuilder();
                query.append("select wms_store_cfm_hd.mtrl_code,wms_store_cfm_hd.scfm_code from wms_store_cfm_dt\n");
                query.append("inner join wms_store_cfm_hd on wms_store_cfm_hd.org_code =wms_store_cfm_dt.org_code and wms_store_cfm_hd.scfm_code =wms_store_cfm_dt.scfm_code\n");
                query.append("where wms_store_cfm_hd.org_code=:org_code and wms_store_cfm_dt.ext_lpn in (:ext_lpn)\n");
                query.append("and wms_store_cfm_hd.is_scfm ='n'\n");
                query.append("and wms_store_cfm_dt.created_date >=:before_date \n");
                // The confirmation query filters only by is_scfm 'n' and by age, not by material.
                // Any such recent row in the subtree therefore blocks the material, and its
                // scfm_code is named in bs.msg.0799.
                lpnStockParams.setObject("before_date", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180));
                DataRow lpnScfmDataRow = this.masterDaoHelper.selectOne(query.toString(), lpnStockParams);
                if (null != lpnScfmDataRow)
                    throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0799", new Object[] { extLpn, lpnScfmDataRow.getString("scfm_code") })); 
            } 
        } 
    }

    /**
     * 校验单包条码只能存在一个物料编码（新校验方式）
     * 
     * @param params mtrl_code,extLpn, is_mtrl_crs,lpn_crs_type
     */
    public void checkOnlyOneMtrlCodeInPackLpnForNew(DataRow params) {
        // Here the LPN list is the pack's whole tree from its root, taken from
        // getAllNodeLpnsForOneOfNode. The material counts as already present if it appears in any
        // of three places: in stock, in an RO line with ro_lpn_stat 1, 2 or 3, or in an
        // unconfirmed store confirmation created between 180 days ago and one day ahead. Each of
        // these returns without error.
        String mtrlCode = params.getString("mtrl_code");
        String extLpn = params.getString("ext_lpn");
        DataRow bsLpnTreeDataRow = getBsLpnTreeDataRow(extLpn, params.getString("org_code"));
        if (bsLpnTreeDataRow != null) {
            List<String> extLpns = getAllNodeLpnsForOneOfNode(bsLpnTreeDataRow);
            DataRow lpnStockParams = DataRowImpl.create();
            lpnStockParams.setString("mtrl_code", mtrlCode);
            lpnStockParams.setString("org_code", params.getString("org_code"));
            lpnStockParams.setObject("ext_lpn", extLpns);
            String sql = "select 1 from bs_lpn_stock where  org_code=:org_code and ext_lpn in (:ext_lpn) and mtrl_code=:mtrl_code and lpn_lock_type <> 3";
            if (this.masterDaoHelper.hasData(sql, lpnStockParams))
                return; 
            sql = "select 1 from wms_ro_lpn_dt\ninner join wms_ro_hd on wms_ro_lpn_dt.org_code =wms_ro_hd.org_code and wms_ro_lpn_dt.ro_code =wms_ro_hd.ro_code\nwhere wms_ro_hd.org_code=:org_code and wms_ro_lpn_dt.ext_lpn in (:ext_lpn) and wms_ro_lpn_dt.ro_lpn_stat in (1,2,3)\nand wms_ro_lpn_dt.mtrl_code=:mtrl_code\nand (wms_ro_hd.ro_audit_stat is null or wms_ro_hd.ro_audit_stat <> 3)";
            if (this.masterDaoHelper.hasData(sql, lpnStockParams))
                return; 
            sql = "select 1 from wms_store_cfm_dt\ninner join wms_store_cfm_hd on wms_store_cfm_hd.org_code =wms_store_cfm_dt.org_code and wms_store_cfm_hd.scfm_code =wms_store_cfm_dt.scfm_code\nwhere wms_store_cfm_hd.org_code=:org_code and wms_store_cfm_dt.ext_lpn in (:ext_lpn)\nand wms_store_cfm_hd.is_scfm ='n'\nand wms_store_cfm_hd.mtrl_code=:mtrl_code\nand wms_store_cfm_dt.created_date between :before_date and :after_date\n";
            // Both dates come from the server clock: before_date is 180 days back and after_date
            // is one day ahead. They stay in lpnStockParams for every later confirmation query in
            // this method.
            lpnStockParams.setObject("before_date", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180));
            lpnStockParams.setObject("after_date", CoreUtils.afterOfDay(this.masterDaoHelper.getServerDateTime(), 1));
            if (this.masterDaoHelper.hasData(sql, lpnStockParams))
                return; 
            // lpn_crs_type 2 allows a single material per tree. The material is rejected if the
            // tree has any remaining stock row (lock type 3 ignored), an open RO line with stat 1
            // of another material, or a recent unconfirmed confirmation. The error is bs.msg.0502
            // with the material found, or bs.msg.0799 with the scfm_code.
            if (2 == params.getInt("lpn_crs_type")) {
                sql = "select mtrl_code from bs_lpn_stock where ext_lpn in (:ext_lpn) and lpn_lock_type <> 3";
                DataRow lpnStockDataRow = this.masterDaoHelper.selectOne(sql, lpnStockParams);
                if (null != lpnStockDataRow)
                    throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0502", new Object[] { extLpn, lpnStockDataRow.getString("mtrl_code") })); 
                StringBuilder query = new StringBuilder();
                query.append("select wms_ro_lpn_dt.mtrl_code from wms_ro_lpn_dt\n");
                query.append("inner join wms_ro_hd on wms_ro_lpn_dt.org_code =wms_ro_hd.org_code and wms_ro_lpn_dt.ro_code =wms_ro_hd.ro_code\n");
                query.append("where wms_ro_hd.org_code=:org_code and wms_ro_lpn_dt.ext_lpn in (:ext_lpn) and wms_ro_lpn_dt.ro_lpn_stat=1\n");
                query.append("and wms_ro_lpn_dt.mtrl_code<>:mtrl_code\n");
                query.append("and (wms_ro_hd.ro_audit_stat is null or wms_ro_hd.ro_audit_stat <> 3)\n");
                DataRow lpnRoDataRow = this.masterDaoHelper.selectOne(query.toString(), lpnStockParams);
                if (null != lpnRoDataRow)
                    throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0502", new Object[] { extLpn, lpnRoDataRow.getString("mtrl_code") })); 
                query = new StringBuilder();
                query.append("select wms_store_cfm_hd.mtrl_code,wms_store_cfm_hd.scfm_code from wms_store_cfm_dt\n");
                query.append("inner join wms_store_cfm_hd on wms_store_cfm_hd.org_code =wms_store_cfm_dt.org_code and wms_store_cfm_hd.scfm_code =wms_store_cfm_dt.scfm_code\n");
                query.append("where wms_store_cfm_hd.org_code=:org_code and wms_store_cfm_dt.ext_lpn in (:ext_lpn)\n");
                query.append("and wms_store_cfm_hd.is_scfm ='n'\n");
                query.append("and wms_store_cfm_dt.created_date between :before_date and :after_date \n");
                DataRow lpnScfmDataRow = this.masterDaoHelper.selectOne(query.toString(), lpnStockParams);
                if (null != lpnScfmDataRow)
                    throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0799", new Object[] { extLpn, lpnScfmDataRow.getString("scfm_code") })); 
            } 
            // A material not yet in the tree must itself have is_mtrl_crs "y" when the tree already
            // holds another material; into a tree without material it goes alone.
            if (!"y".equals(params.getString("is_mtrl_crs")) && getExtLpnMtrlCodes(lpnStockParams).isNotEmpty())
                throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2179", new Object[] { mtrlCode, extLpn })); 
            // Last, for every lpn_crs_type, the material is rejected with bs.msg.0502 if the tree
            // holds content whose material has is_mtrl_crs 'n'. That content can be a stock row,
            // an RO line with stat 1 to 3, or a recent unconfirmed confirmation.
            sql = "select mtrl_code from bs_lpn_stock\nwhere ext_lpn in (:ext_lpn) and lpn_lock_type <> 3\nand exists (\n  select 1 \n  from bs_mtrl \n  where bs_lpn_stock.org_code=bs_mtrl.org_code \n  and bs_lpn_stock.mtrl_code=bs_mtrl.mtrl_code \n  and is_mtrl_crs='n'\n)";
            DataRow lpnStockDataRow = this.masterDaoHelper.selectOne(sql, lpnStockParams);
            if (null != lpnStockDataRow)
                throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0502", new Object[] { extLpn, lpnStockDataRow.getString("mtrl_code") })); 
            sql = "select wms_ro_lpn_dt.mtrl_code from wms_ro_lpn_dt\ninner join wms_ro_hd on wms_ro_lpn_dt.org_code =wms_ro_hd.org_code and wms_ro_lpn_dt.ro_code =wms_ro_hd.ro_code\nwhere wms_ro_hd.org_code=:org_code and wms_ro_lpn_dt.ext_lpn in (:ext_lpn) and wms_ro_lpn_dt.ro_lpn_stat in (1,2,3)\nand (wms_ro_hd.ro_audit_stat is null or wms_ro_hd.ro_audit_stat <> 3)\nand exists (\n  select 1 \n  from bs_mtrl \n  where wms_ro_lpn_dt.org_code=bs_mtrl.org_code \n  and wms_ro_lpn_dt.mtrl_code=bs_mtrl.mtrl_code \n  and is_mtrl_crs='n'\n)";
            DataRow lpnRoDataRow = this.masterDaoHelper.selectOne(sql, lpnStockParams);
            if (null != lpnRoDataRow)
                throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0502", new Object[] { extLpn, lpnRoDataRow.getString("mtrl_code") })); 
            sql = "select wms_store_cfm_hd.mtrl_code from wms_store_cfm_dt\ninner join wms_store_cfm_hd on wms_store_cfm_hd.org_code =wms_store_cfm_dt.org_code and wms_store_cfm_hd.scfm_code =wms_store_cfm_dt.scfm_code\nwhere wms_store_cfm_hd.org_code=:org_code and wms_store_cfm_dt.ext_lpn in (:ext_lpn)\nand wms_store_cfm_hd.is_scfm ='n'\nand wms_store_cfm_dt.created_date between :before_date and :after_date\nand exists (\n  select 1 \n  from bs_mtrl \n  where wms_store_cfm_hd.org_code=bs_mtrl.org_code \n  and wms_store_cfm_hd.mtrl_code=bs_mtrl.mtrl_code \n  and is_mtrl_crs='n'\n)";
            DataRow lpnScfmDataRow = this.masterDaoHelper.selectOne(sql, lpnStockParams);
            if (null != lpnScfmDataRow)
                throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0502", new Object[] { extLpn, lpnScfmDataRow.getString("mtrl_code") })); 
        } 
    }

    /**
     * 校验单包条码与子包条码的关系(校验物料数据完整性)
     * 
     * @param params orgCode，extLpn，childExtLpn
     */
    public void checkPackAndChildExtLpnRelation(DataRow params) {
        // Checks that a child pack may be nested into extLpn. Both must be registered packs, the
        // child must already be in bs_lpn_tree, and the parent's lpn_nest_type must be 2. The
        // materials of the child's subtree must fit the parent's registered materials or, if the
        // parent has none, the materials of the parent's whole tree.
        String extLpn = this.checkHelper.checkParamsAndGetValue(params, "ext_lpn", 3L, String.class);
        String childExtLpn = this.checkHelper.checkParamsAndGetValue(params, "child_ext_lpn", 3L, String.class);
        checkPackLpn(extLpn, null);
        checkPackLpn(childExtLpn, null);
        DataRow lpnParams = DataRowImpl.create();
        lpnParams.setString("lpn", extLpn);
        DataRow extLpnDataRow = this.checkHelper.checkData("bs_lpn_reg", lpnParams, 9L);
        if (params.notExistsOrIsEmpty("org_code"))
            params.setString("org_code", extLpnDataRow.getString("org_code")); 
        DataRow lpnRegMtrlParams = DataRowImpl.create();
        lpnRegMtrlParams.setString("lpn", extLpn);
        lpnRegMtrlParams.setString("org_code", params.getString("org_code"));
        String lpnRegMtrlSql = "select mtrl_code from bs_lpn_reg_mtrl where lpn=:lpn and org_code=:org_code ";
        DataTable lpnRegMtrlDataTable = this.masterDaoHelper.select(lpnRegMtrlSql, lpnRegMtrlParams);
        if (lpnRegMtrlDataTable.isEmpty() && 3 == extLpnDataRow.getInt("lpn_crs_type")) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2163", new Object[] { extLpn, this.columnMapHelper.getColumnValueName("lpn_crs_type", Integer.valueOf(3)) }));
        } 
        // lpn_use_type 1 skips the tree and material rules, as in the other relation checks.
        if (1 == extLpnDataRow.getInt("lpn_use_type"))
            return; 
        DataRow lpnTreeParams = DataRowImpl.create();
        lpnTreeParams.setString("lpn", childExtLpn);
        lpnTreeParams.setString("org_code", params.getString("org_code"));
        DataRow childBsLpnTreeDataRow = getBsLpnTreeDataRow(lpnTreeParams);
        if (childBsLpnTreeDataRow == null)
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0501", new Object[] { childExtLpn })); 
        // A parent whose lpn_nest_type is not 2 cannot take children and raises bs.msg.0500; this
        // test runs after the child's tree row is confirmed.
        if (2 != extLpnDataRow.getInt("lpn_nest_type"))
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0500", new Object[] { extLpn })); 
        // extLpnDataRow is a bs_lpn_reg row with no node_path or tree_node, so
        // getAllNodeLpnsForOneOfNode looks the pack up by its lpn and org_code. If the parent is
        // not yet in the tree, the list is empty.
        List<String> extLpns = getAllNodeLpnsForOneOfNode(extLpnDataRow);
        List<String> childExtLpns = getChildExtLpnsForCurrentNode(childBsLpnTreeDataRow);
        DataRow lpnStockParams = DataRowImpl.create();
        lpnStockParams.setString("org_code", params.getString("org_code"));
        lpnStockParams.setObject("ext_lpn", childExtLpns);
        DataTable childMtrlCodes = getExtLpnMtrlCodes(lpnStockParams);
        // Without registered materials, mtrlArrRow becomes the symmetric difference of the two
        // material sets: codes found on both sides are removed, and codes found on one side only
        // are kept with their is_mtrl_crs flag. Example: child {M1:y} and parent tree {M1:y, M2:n}
        // leave {M2:n}, a single entry, so nothing is raised. Child {M1:y} and parent tree {M2:n}
        // leave two entries, and an error follows.
        if (lpnRegMtrlDataTable.isEmpty()) {
            DataRow mtrlCrsRow = CaseSensitiveDataRowImpl.create();
            childMtrlCodes.forEach(row -> mtrlCrsRow.setString(row.getString("mtrl_code"), row.getString("is_mtrl_crs")));
            lpnStockParams.setObject("ext_lpn", extLpns);
            DataTable mtrlCodes = getExtLpnMtrlCodes(lpnStockParams);
            DataRow mtrlArrRow = CaseSensitiveDataRowImpl.create().addAll(mtrlCrsRow);
            mtrlCodes.forEach(row -> {
                        if (mtrlCrsRow.exists(row.getString("mtrl_code"))) {
                            mtrlArrRow.remove(row.getString("mtrl_code"));
                        } else {
                            mtrlArrRow.setString(row.getString("mtrl_code"), row.getString("is_mtrl_crs"));
                        } 
                    });
            // Errors are raised only when two or more differing materials remain. With
            // lpn_crs_type 2, the first entry visited fails; otherwise, the first entry flagged
            // 'n' fails. Both cases use bs.msg.2180.
            if (!mtrlArrRow.isEmpty() && mtrlArrRow.size() > 1)
                mtrlArrRow.forEach((mtrlCode, isMtrlCrs) -> {
                            if (2 == extLpnDataRow.getInt("lpn_crs_type"))
                                throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2180", new Object[] { mtrlCode }));
                            if ("n".equals(isMtrlCrs))
                                throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2180", new Object[] { mtrlCode }));
                        }); 
        } else {
            // With registered materials, every material found in the child's subtree must be
            // registered to the parent; otherwise bs.msg.0503 names the parent and that material.
            DataRow extMtrlRow = CaseSensitiveDataRowImpl.create();
            lpnRegMtrlDataTable.forEach(row -> extMtrlRow.setString(row.getString("mtrl_code"), "y"));
            childMtrlCodes.forEach(row -> {
                        if (extMtrlRow.notExists(row.getString("mtrl_code")))
                            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0503", new Object[] { extLpn, row.getString("mtrl_code") })); 
                    });
        } 
    }

    /**
     * Returns distinct (mtrl_code, is_mtrl_crs) pairs for the ext_lpn list, taken from stock rows
     * whose lpn_lock_type is not 3. Only when stock yields nothing does it fall back to RO lines
     * with ro_lpn_stat 1 to 3 in org_code, on headers whose audit stat is null or not 3. A missing
     * or empty ext_lpn key returns an empty table without any query.
     */
    private DataTable getExtLpnMtrlCodes(final DataRow lpnStockParams) {
        if (lpnStockParams.notExistsOrIsEmpty("ext_lpn"))
            return new DataTable(); 
        String sql = "select distinct bs_lpn_stock.mtrl_code,bs_mtrl.is_mtrl_crs from bs_lpn_stock\ninner join bs_mtrl on bs_lpn_stock.org_code=bs_mtrl.org_code and bs_lpn_stock.mtrl_code=bs_mtrl.mtrl_code \nwhere bs_lpn_stock.ext_lpn in (:ext_lpn) and bs_lpn_stock.lpn_lock_type <> 3";
        DataTable result = this.masterDaoHelper.select(sql, lpnStockParams);
        if (result.isEmpty()) {
            sql = "select distinct wms_ro_lpn_dt.mtrl_code, bs_mtrl.is_mtrl_crs from wms_ro_lpn_dt\ninner join wms_ro_hd on wms_ro_lpn_dt.org_code =wms_ro_hd.org_code and wms_ro_lpn_dt.ro_code =wms_ro_hd.ro_code\ninner join bs_mtrl on wms_ro_lpn_dt.org_code=bs_mtrl.org_code and wms_ro_lpn_dt.mtrl_code=bs_mtrl.mtrl_code \nwhere wms_ro_hd.org_code=:org_code and wms_ro_lpn_dt.ext_lpn in (:ext_lpn) and wms_ro_lpn_dt.ro_lpn_stat in (1,2,3)\nand (wms_ro_hd.ro_audit_stat is null or wms_ro_hd.ro_audit_stat <> 3)";
            result = this.masterDaoHelper.select(sql, lpnStockParams);
        } 
        return result;
    }

    /**
     * 获取当前节点所有的需要展示信息的ExtLpn
     * 
     * @param dataRow lpn, org_code
     * @return java.util.List<java.lang.String>
     */
    public List<String> getChildExtLpnsForCurrentNode(DataRow dataRow) {
        // Returns the lpn column of the node and of all its descendants, shallowest level first;
        // the LIKE on node_path also matches the node's own path. An LPN with no tree row gives an
        // empty list.
        List<String> result = new ArrayList<>();
        DataTable dataTable = getChildTreeNodeForCurrentNode(dataRow);
        if (dataTable.isNotEmpty())
            for (DataRowImpl row : dataTable.getRows())
                result.add(row.getString("lpn"));  
        return result;
    }

    /**
     * 根据lpn，org_code获取子树data
     * 
     * @param dataRow lpn, org_code
     * @return com.renvevex.ims.fa.core.dao.DataTable
     */
    public DataTable getChildTreeNodeForCurrentNode(DataRow dataRow) {
        // Accepts either a tree row, recognised by node_path or tree_node, or just lpn plus
        // org_code. In the second case both are required and are resolved to the tree row first.
        DataTable nullDataTable = new DataTable();
        DataRow bsLpnTreeDataRow = null;
        if (dataRow.notExistsOrIsEmpty("node_path") && dataRow.notExistsOrIsEmpty("tree_node")) {
            this.checkHelper.checkParams(dataRow, "lpn", 3L);
            this.checkHelper.checkParams(dataRow, "org_code", 3L);
            bsLpnTreeDataRow = getBsLpnTreeDataRow(dataRow);
            if (null == bsLpnTreeDataRow)
                return nullDataTable; 
        } else {
            bsLpnTreeDataRow = dataRow;
        } 
        DataRow queryDataRow = DataRowImpl.create();
        String sql = "";
        if (!bsLpnTreeDataRow.existsAndNotEmpty("node_path") && !bsLpnTreeDataRow.existsAndNotEmpty("tree_node"))
            return nullDataTable; 
        // A node_path prefix match finds the subtree. For example, '.T1.T2.%' matches .T1.T2. and
        // .T1.T2.T5. but not .T1.T3., and the trailing dot keeps it from matching .T1.T20. as
        // well. With only tree_node, '%.T2.%' matches every path that contains that segment, which
        // is the same subtree.
        if (bsLpnTreeDataRow.existsAndNotEmpty("node_path")) {
            queryDataRow.setString("node_path", bsLpnTreeDataRow.getString("node_path") + "%");
        } else {
            queryDataRow.setString("node_path", "%." + bsLpnTreeDataRow.getString("tree_node") + ".%");
        } 
        sql = "select global_id ,tree_node ,org_code ,lpn ,ext_lpn ,node_path ,node_level ,remark from bs_lpn_tree where node_path like :node_path order by node_level asc ";
        return this.masterDaoHelper.select(sql, queryDataRow);
    }

    /**
     * 根据细分单个树对应的后续的关联packlpn(包括自身)
     * 
     * @param dataRow not null
     * @return List
     */
    public List<String> getAllNodeLpnsForOneOfNode(DataRow dataRow) {
        // Resolves a tree row in one of three ways: from node_path; from tree_node, looked up with
        // checkData 1L; or from lpn plus org_code, after checkPackLpn confirms a registered pack.
        // An lpn with no tree row gives an empty list.
        List<String> result = new ArrayList<>();
        DataRow bsLpnTreeDataRow = null;
        if (dataRow.notExistsOrIsEmpty("node_path")) {
            if (dataRow.existsAndNotEmpty("tree_node")) {
                bsLpnTreeDataRow = this.checkHelper.checkData("bs_lpn_tree", dataRow, 1L);
            } else {
                this.checkHelper.checkParams(dataRow, "lpn", 3L);
                this.checkHelper.checkParams(dataRow, "org_code", 3L);
                checkPackLpn(dataRow.getString("lpn"), null);
                bsLpnTreeDataRow = getBsLpnTreeDataRow(dataRow);
                if (null == bsLpnTreeDataRow)
                    return result; 
            } 
        } else {
            bsLpnTreeDataRow = dataRow;
        } 
        DataTable dataTable = null;
        DataRow queryDataRow = DataRowImpl.create();
        String sql = "";
        if (bsLpnTreeDataRow.existsAndNotEmpty("node_path")) {
            // Index 1 of the split is the root segment because every path starts with a dot:
            // '.T1.T2.T5.' splits into ['', 'T1', 'T2', 'T5']. The query therefore uses '.T1.%',
            // which matches every node of the tree, and node_level ordering puts the root first.
            String firstNodePath = bsLpnTreeDataRow.getString("node_path").split("\\.")[1];
            String nodePathLike = "." + firstNodePath + ".";
            queryDataRow.setString("node_path", nodePathLike + "%");
            sql = "select lpn from bs_lpn_tree where node_path like :node_path order by node_level asc ";
            dataTable = this.masterDaoHelper.select(sql, queryDataRow);
            dataTable.forEach(row -> result.add(row.getString("lpn")));
            return result;
        } 
        return result;
    }

    /**
     * 根据lpn、org_code 获取bs_lpn_tree单条数据
     * 
     * @param lpn
     * @param orgCode
     * @return DataRow
     */
    public DataRow getBsLpnTreeDataRow(String lpn, String orgCode) {
        // Returns null when the LPN has no tree row, and callers in this class read that null as
        // "not in any tree".
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("lpn", lpn);
        dataRow.setString("org_code", orgCode);
        String sql = "select global_id ,tree_node ,org_code ,lpn ,ext_lpn ,node_path ,node_level from bs_lpn_tree where lpn=:lpn and org_code=:org_code";
        return this.masterDaoHelper.selectOne(sql, dataRow);
    }

    /**
     * 根据bs_lpn_tree单条数据获取顶部lpn
     * 
     * @param lpn
     * @param orgCode
     * @return String
     */
    public String getTopExtLpnFromBsLpnTree(String lpn, String orgCode) {
        DataRow topRow = this.getTopLpnTreeFromCurLpn(lpn, orgCode);
        // Gives null when the LPN is not in the tree; otherwise it gives the root row's lpn.
        if (topRow == null){
            return null;
        } else {
            return topRow.getString("lpn");
        }
    }

    /**
     * 根据bs_lpn_tree单条数据获取顶部的lpntree行
     * 
     * @param lpn
     * @param orgCode
     * @return DataRow
     */
    public DataRow getTopLpnTreeFromCurLpn(String lpn, String orgCode) {
        DataRow curLpnRow = this.getBsLpnTreeDataRow(lpn, orgCode);
        if (curLpnRow == null)
            return null; 
        // The root's tree_node is the first path segment, so '.T1.T2.' gives T1. The root row is
        // then loaded by org_code and tree_node.
        String firstTreeNode = curLpnRow.getString("node_path").split("\\.")[1];
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", orgCode);
        checkParams.setString("tree_node", firstTreeNode);
        return this.checkHelper.checkData("bs_lpn_tree", checkParams, 1L);
    }

    /**
     * 根据lpn对象获取bs_lpn_tree单条数据
     * 
     * @param dataRow
     * @return DataRow
     */
    public DataRow getBsLpnTreeDataRow(DataRow dataRow) {
        return getBsLpnTreeDataRow(dataRow.getString("lpn"), dataRow.getString("org_code"));
    }

    /**
     * 变更包箱关系
     * 
     * @param params
     * @return void
     */
    @MasterTransactional
    public void changePackRelation(DataRow params) {
        // Moves every direct child of oldExtLpn under newExtLpn, then removes oldExtLpn's own tree
        // row. Both must be registered packs, and oldExtLpn must already be in the tree, otherwise
        // bs.msg.0501 is raised.
        this.checkHelper.checkParams(params, "old_ext_lpn", 3L);
        this.checkHelper.checkParams(params, "new_ext_lpn", 3L);
        this.checkHelper.checkParams(params, "org_code", 3L);
        String oldExtLpn = params.getString("old_ext_lpn");
        String newExtLpn = params.getString("new_ext_lpn");
        String orgCode = params.getString("org_code");
        this.checkPackLpn(oldExtLpn, null);
        this.checkPackLpn(newExtLpn, null);
        DataRow oldPackLpnTree = getBsLpnTreeDataRow(oldExtLpn, orgCode);
        if (oldPackLpnTree == null)
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0501", new Object[] { oldExtLpn })); 
        DataRow addNewExtLpnRow = DataRowImpl.create();
        addNewExtLpnRow.setString("org_code", orgCode);
        addNewExtLpnRow.setString("ext_lpn", newExtLpn);
        // Called with ext_lpn only, this just makes sure newExtLpn has a tree row, creating it as
        // a root if needed, even when the old pack has no children.
        addOrUpdatePackRelationToBsLpnTree(addNewExtLpnRow);
        DataRow oldTreeDataRow = DataRowImpl.create();
        oldTreeDataRow.setString("ext_lpn", oldExtLpn);
        oldTreeDataRow.setString("org_code", orgCode);
        // Direct children are the rows whose ext_lpn is the old pack. Each one is re-parented
        // through addOrUpdatePackRelationToBsLpnTree, which also rewrites node_path and node_level
        // for that child's whole subtree.
        DataTable oldDataTable = getNextChildTreeNodeForCurrentNode(oldTreeDataRow);
        oldDataTable.forEach(rowWithIndex -> {
                    DataRow addOrUpdateDataRow = DataRowImpl.create();
                    addOrUpdateDataRow.setString("org_code", orgCode);
                    addOrUpdateDataRow.setString("ext_lpn", newExtLpn);
                    addOrUpdateDataRow.setString("lpn", rowWithIndex.getString("lpn"));
                    addOrUpdatePackRelationToBsLpnTree(addOrUpdateDataRow);
                });
        // Deletion comes last, once the children have been re-parented under the new pack. The row
        // is matched through old_tree_node and old_lpn.
        DataRow delTreeDataRow = DataRowImpl.create();
        delTreeDataRow.setObject("old_tree_node", oldPackLpnTree.getObject("tree_node"));
        delTreeDataRow.setObject("old_lpn", oldExtLpn);
        this.masterDaoHelper.deleteTable("bs_lpn_tree", delTreeDataRow);
    }

    /**
     * 根据ext_lpn，org_code获取仅当前自己所在层的树信息
     * 
     * @param params
     * @return com.renvevex.ims.fa.core.dao.DataTable
     */
    public DataTable getNextChildTreeNodeForCurrentNode(DataRow params) {
        // Goes only one level down: it returns the rows whose ext_lpn is the given pack, not
        // deeper descendants.
        this.checkHelper.checkParams(params, new String[] { "org_code", "ext_lpn" }, 3L);
        String sql = "select tree_node,org_code,lpn,ext_lpn,node_path,node_level from bs_lpn_tree where ext_lpn =:ext_lpn and org_code=:org_code";
        return this.masterDaoHelper.select(sql, params);
    }

    /**
     * 维护PACK一PACK，一PACK多SEQ树关系
     * 
     * @param params org_code,ext_lpn,lpn
     */
    @MasterTransactional
    public void addOrUpdatePackRelationToBsLpnTree(DataRow params) {
        // There are three cases. With ext_lpn only, the parent is made to exist. With lpn only,
        // lpn becomes or stays a root. With both, lpn is placed under ext_lpn. If both are blank,
        // nothing happens. A parent missing from the tree is created as a root first, so
        // extLpnDataRow has node_path and node_level by the time lpn is processed.
        this.checkHelper.checkParams(params, "org_code", 3L);
        String orgCode = params.getString("org_code");
        if (params.notExistsOrIsEmpty("ext_lpn") && params.notExistsOrIsEmpty("lpn"))
            return; 
        DataRow extLpnDataRow = DataRowImpl.create();
        if (params.existsAndNotEmpty("ext_lpn")) {
            extLpnDataRow = getBsLpnTreeDataRow(params.getString("ext_lpn"), orgCode);
            if (extLpnDataRow == null) {
                DataRow dataRow = DataRowImpl.create();
                DataRow codeParams = new DataRowImpl();
                codeParams.setString("org_code", orgCode);
                codeParams.setString("dn_rule_code", "BS_TREE_NODE");
                // A new tree_node code is issued for each inserted row. A root row gets node_path
                // '.<tree_node>.', level 0 and a null ext_lpn.
                String treeNode = this.bsService.createCode(codeParams);
                dataRow.setString("tree_node", treeNode);
                dataRow.setString("org_code", orgCode);
                dataRow.setString("lpn", params.getString("ext_lpn"));
                dataRow.setString("ext_lpn", null);
                dataRow.setString("node_path", "." + treeNode + ".");
                dataRow.setInt("node_level", 0);
                this.masterDaoHelper.insertTable("bs_lpn_tree", dataRow);
                extLpnDataRow = dataRow;
            } 
        } 
        if (params.existsAndNotEmpty("lpn")) {
            DataRow lpnDataRow = getBsLpnTreeDataRow(params.getString("lpn"), orgCode);
            if (lpnDataRow == null) {
                DataRow dataRow = DataRowImpl.create();
                DataRow codeParams = new DataRowImpl();
                codeParams.setString("org_code", orgCode);
                codeParams.setString("dn_rule_code", "BS_TREE_NODE");
                String treeNode = this.bsService.createCode(codeParams);
                dataRow.setString("tree_node", treeNode);
                dataRow.setString("org_code", orgCode);
                dataRow.setString("lpn", params.getString("lpn"));
                // A new child gets its parent's path plus its own code, and one level more than
                // the parent. For example, parent '.T1.' at level 0 and new code T7 give '.T1.T7.'
                // at level 1. ext_lpn stores the parent's lpn.
                if (params.existsAndNotEmpty("ext_lpn")) {
                    dataRow.setString("ext_lpn", extLpnDataRow.getString("lpn"));
                    dataRow.setString("node_path", extLpnDataRow.getString("node_path") + treeNode + ".");
                    dataRow.setInt("node_level", extLpnDataRow.getInt("node_level") + 1);
                } else {
                    dataRow.setString("ext_lpn", null);
                    dataRow.setString("node_path", "." + treeNode + ".");
                    dataRow.setInt("node_level", 0);
                } 
                this.masterDaoHelper.insertTable("bs_lpn_tree", dataRow);
            } else {
                // For an existing node, the move is expressed as a replacement of the path prefix
                // plus a level shift, applied over its whole subtree. Under a parent, the new
                // prefix is the parent path plus the node's own tree_node. Without a parent, a
                // non-root node is cut loose as its own root using newNodeLevel -1, and a node
                // that is already a root is left untouched.
                int curNodeLevel = lpnDataRow.getInt("node_level");
                String curNodePath = lpnDataRow.getString("node_path");
                String newNodePath = curNodePath;
                int newNodeLevel = 0;
                boolean isChangeChild = false;
                String extLpn = null;
                if (params.existsAndNotEmpty("ext_lpn")) {
                    extLpn = params.getString("ext_lpn");
                    isChangeChild = true;
                    newNodePath = extLpnDataRow.getString("node_path") + lpnDataRow.getString("tree_node") + ".";
                    newNodeLevel = extLpnDataRow.getInt("node_level");
                } else if (curNodeLevel > 0) {
                    newNodePath = "." + lpnDataRow.getString("tree_node") + ".";
                    isChangeChild = true;
                    newNodeLevel = -1;
                } 
                if (isChangeChild) {
                    DataRow treeDataRow = DataRowImpl.create();
                    treeDataRow.setString("node_path", lpnDataRow.getString("node_path"));
                    // The subtree is read once, using the old path, before any update, so every
                    // row is rewritten from its old values.
                    DataTable treeDataTable = getChildTreeNodeForCurrentNode(treeDataRow);
                    for (DataRowImpl row : treeDataTable.getRows()) {
                        String thisNodePath = row.getString("node_path");
                        // Each row's new level is newNodeLevel + (row level − old level) + 1.
                        // Example: moving node C (level 2) with child D (level 3) under a parent
                        // at level 0 gives C 0+0+1=1 and D 0+1+1=2; detaching with newNodeLevel −1
                        // gives C 0 and D 1. Paths change by text replacement: in '.A.B.C.D.',
                        // replacing '.A.B.C.' with '.X.C.' gives '.X.C.D.'.
                        int substract = row.getInt("node_level") - curNodeLevel;
                        DataRow updTreeDataRow = DataRowImpl.create();
                        // The old_ keys hold the row's current tree_node, node_path and
                        // node_level; node_level and node_path hold the recomputed values.
                        updTreeDataRow.setObject("old_tree_node", row.getObject("tree_node"));
                        updTreeDataRow.setObject("old_node_path", row.getObject("node_path"));
                        updTreeDataRow.setObject("old_node_level", row.getObject("node_level"));
                        updTreeDataRow.setObject("node_level", Integer.valueOf(newNodeLevel + substract + 1));
                        updTreeDataRow.setObject("node_path", thisNodePath.replace(curNodePath, newNodePath));
                        // Only the moved node itself gets a new ext_lpn, set to the new parent or
                        // to null when it is detached. Its descendants keep their own parents.
                        if (StringUtils.equals(params.getString("lpn"), row.getString("lpn"))) {
                            updTreeDataRow.setObject("old_ext_lpn", row.getObject("ext_lpn"));
                            updTreeDataRow.setObject("ext_lpn", extLpn);
                        } 
                        this.masterDaoHelper.updateTable("bs_lpn_tree", updTreeDataRow);
                    } 
                } 
            } 
        } 
    }

    /**
     * 删除bs_lpn_tree中已耗尽的树关系
     * 
     * @param params
     * @return void
     */
    @MasterTransactional
    public void deletePackRelationForBack(DataRow params) {
        // Validates org_code and ext_lpn, then hands them to deletePackRelationWhenEmpty.
        this.checkHelper.checkParams(params, new String[] { "org_code", "ext_lpn" }, 3L);
        String orgCode = params.getString("org_code");
        String extLpn = params.getString("ext_lpn");
        deletePackRelationWhenEmpty(orgCode, extLpn);
    }

    /**
     * 删除bs_lpn_tree中已耗尽的树关系
     * 
     * @param orgCode
     * @param curLpn（可以是pack包，也可以是seq箱）
     * @return void
     */
    @MasterTransactional
    public void deletePackRelationWhenEmpty(String orgCode, String curLpn) {
        // Prunes curLpn's tree row when checkPackLpnIsEmpty reports tag 0, then walks its
        // ancestors from the nearest up to the root and prunes each one that is also empty. An LPN
        // without a tree row is ignored. checkPackLpnIsEmpty throws for an LPN that is
        // unregistered, is not lpn_type 2, or belongs to another org, and that aborts the walk.
        DataRow drExtLpnTree = getBsLpnTreeDataRow(curLpn, orgCode);
        if (drExtLpnTree != null) {
            // queryEmptyParams is reused for every ancestor. checkPackLpnIsEmpty adds
            // node_path_like and the two date keys to it, and each later call overwrites them.
            DataRow queryEmptyParams = DataRowImpl.create().setString("org_code", orgCode).setString("pack_lpn", curLpn);
            DataRow checkParentResult = checkPackLpnIsEmpty(queryEmptyParams);
            if (checkParentResult.getInt("tag") == 0) {
                DataRow deleteLpnTreeParams = DataRowImpl.create().setString("old_tree_node", drExtLpnTree.getString("tree_node"));
                this.masterDaoHelper.deleteTable("bs_lpn_tree", deleteLpnTreeParams);
            } 
            String nodePath = drExtLpnTree.getString("node_path");
            // node_path must contain the row's own tree_node; otherwise wms.msg.2084 is raised.
            if (!nodePath.contains(drExtLpnTree.getString("tree_node")))
                throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.2084", new Object[] { curLpn })); 
            // The ancestors are the part of the path before the node's own segment. '.A.B.C.' with
            // tree_node C gives '.A.B.', which splits into ['', 'A', 'B']. The loop visits index 2
            // and then index 1, so B before A, and skips index 0, the empty string before the
            // first dot.
            String parentNodePath = nodePath.substring(0, nodePath.indexOf(drExtLpnTree.getString("tree_node")));
            String[] parentNodes = parentNodePath.split("\\.");
            for (int i = parentNodes.length - 1; i >= 1; i--) {
                String parentLpnTreeNode = parentNodes[i];
                DataRow drParentLpnTree = DataRowImpl.create().setString("tree_node", parentLpnTreeNode);
                // Ancestor rows are looked up by tree_node alone with checkData 0L, and a null
                // result is skipped.
                drParentLpnTree = this.checkHelper.checkData("bs_lpn_tree", drParentLpnTree, 0L);
                if (drParentLpnTree != null) {
                    queryEmptyParams.setString("pack_lpn", drParentLpnTree.getString("lpn"));
                    checkParentResult = checkPackLpnIsEmpty(queryEmptyParams);
                    if (checkParentResult.getInt("tag") == 0) {
                        DataRow deleteLpnTreeParams = DataRowImpl.create().setString("old_tree_node", parentLpnTreeNode);
                        this.masterDaoHelper.deleteTable("bs_lpn_tree", deleteLpnTreeParams);
                    } 
                } 
            } 
        } 
    }

    /**
     * 删除bs_lpn_tree中未耗尽的树关系（入库确认删除ext_lpn树关系）
     * 
     * @param params
     * @return void
     */
    @MasterTransactional
    public void deletePackRelationForScfm(DataRow params) {
        // Removes delExtLpn's tree links once the store confirmation scfm_code no longer
        // references it. A blank ext_lpn, or an LPN outside the tree, returns at once.
        String orgCode = params.getString("org_code");
        String scfmCode = params.getString("scfm_code");
        String delExtLpn = params.getString("ext_lpn");
        if (StringUtils.isBlank(delExtLpn))
            return; 
        DataRow extLpnTreeDataRow = getBsLpnTreeDataRow(delExtLpn, orgCode);
        if (extLpnTreeDataRow == null)
            return; 
        DataRow treeParams = DataRowImpl.create();
        treeParams.setString("lpn", delExtLpn);
        treeParams.setString("org_code", orgCode);
        // Collects the LPN's subtree, the LPN itself included. If any of these still appears in
        // wms_store_cfm_dt for this scfm_code and org, nothing is deleted.
        List<String> extLpns = getChildExtLpnsForCurrentNode(treeParams);
        // Guards the IN (:ext_lpn) list so it is never empty.
        if (CollectionUtils.isEmpty(extLpns))
            extLpns.add(delExtLpn); 
        boolean isNullExtLpn = true;
        DataRow queryParams = DataRowImpl.create();
        queryParams.setString("org_code", orgCode);
        queryParams.setString("scfm_code", scfmCode);
        queryParams.setObject("ext_lpn", extLpns);
        String querySql = "  select 1 from wms_store_cfm_dt where ext_lpn in (:ext_lpn) \n and scfm_code =:scfm_code and org_code =:org_code \n";
        boolean isExistsScfm = this.masterDaoHelper.hasData(querySql, queryParams);
        if (isExistsScfm)
            isNullExtLpn = false; 
        if (isNullExtLpn) {
            String curNodePath = extLpnTreeDataRow.getString("node_path");
            // The whole tree is loaded through its root prefix; '.T1.T2.' gives '.T1.%'. has_lpn
            // is fixed at 'n', and has_ro marks the nodes still listed in this confirmation;
            // deleteEmptyPackToBsLpnTree uses both flags to decide which nodes to delete.
            String firstNodePath = curNodePath.split("\\.")[1];
            String nodePathLike = "." + firstNodePath + ".%";
            querySql = "select tree_node, lpn, ext_lpn, node_path, node_level,'n' has_lpn \n,case when exists(\n  select 1 from wms_store_cfm_dt b\n  where b.ext_lpn=a.lpn and b.scfm_code =:scfm_code and b.org_code =:org_code \n) then 'y' else 'n' end has_ro \nfrom bs_lpn_tree a\nwhere node_path like :node_path_like order by node_path\n";
            DataRow queryTreeParams = DataRowImpl.create();
            queryTreeParams.setString("org_code", orgCode);
            queryTreeParams.setObject("ext_lpn", delExtLpn);
            queryTreeParams.setString("scfm_code", scfmCode);
            queryTreeParams.setObject("node_path_like", nodePathLike);
            DataTable dataTable = this.masterDaoHelper.select(querySql, queryTreeParams);
            DataRow paramMap = DataRowImpl.create();
            paramMap.setString("lpn", delExtLpn);
            paramMap.setString("node_path", extLpnTreeDataRow.getString("node_path"));
            paramMap.setInt("node_level", extLpnTreeDataRow.getInt("node_level"));
            paramMap.setString("org_code", orgCode);
            // With is_skip_valid_ext_lpn false, content inside delExtLpn's own subtree is ignored,
            // and only marked nodes outside it keep their ancestors.
            paramMap.setObject("is_skip_valid_ext_lpn", Boolean.valueOf(false));
            deleteEmptyPackToBsLpnTree(paramMap, dataTable);
        } 
    }

    /**
     * 删除bs_lpn_tree中未耗尽的树关系（单据确认删除ext_lpn树关系）
     * 
     * @param params
     * @return void
     */
    @MasterTransactional
    public void deletePackRelationForRo(DataRow params) {
        // Follows the same procedure as deletePackRelationForScfm, keyed by ro_code. RO lines with
        // ro_lpn_stat 4 do not count as a reference, both when deciding whether to act and when
        // marking has_ro.
        String orgCode = params.getString("org_code");
        String roCode = params.getString("ro_code");
        String delExtLpn = params.getString("ext_lpn");
        if (StringUtils.isBlank(delExtLpn))
            return; 
        DataRow extLpnTreeDataRow = getBsLpnTreeDataRow(delExtLpn, orgCode);
        if (extLpnTreeDataRow == null)
            return; 
        DataRow treeParams = DataRowImpl.create();
        treeParams.setString("lpn", delExtLpn);
        treeParams.setString("org_code", orgCode);
        List<String> extLpns = getChildExtLpnsForCurrentNode(treeParams);
        if (CollectionUtils.isEmpty(extLpns))
            extLpns.add(delExtLpn); 
        boolean isNullExtLpn = true;
        DataRow queryParams = DataRowImpl.create();
        queryParams.setString("org_code", orgCode);
        queryParams.setString("ro_code", roCode);
        queryParams.setObject("ext_lpn", extLpns);
        String querySql = "  select 1 from wms_ro_lpn_dt where ext_lpn in (:ext_lpn) and ro_lpn_stat <> 4\n and ro_code =:ro_code and org_code =:org_code \n";
        boolean isExistsRo = this.masterDaoHelper.hasData(querySql, queryParams);
        if (isExistsRo)
            isNullExtLpn = false; 
        if (isNullExtLpn) {
            String curNodePath = extLpnTreeDataRow.getString("node_path");
            String firstNodePath = curNodePath.split("\\.")[1];
            String nodePathLike = "." + firstNodePath + ".%";
            querySql = "select tree_node, lpn, ext_lpn, node_path, node_level,'n' has_lpn \n,case when exists(\n  select 1 from wms_ro_lpn_dt b\n  where ro_lpn_stat <> 4\n  and b.ext_lpn=a.lpn and b.ro_code =:ro_code and b.org_code =:org_code \n) then 'y' else 'n' end has_ro \nfrom bs_lpn_tree a\nwhere node_path like :node_path_like order by node_path\n";
            DataRow queryTreeParams = DataRowImpl.create();
            queryTreeParams.setString("org_code", orgCode);
            queryTreeParams.setString("ro_code", roCode);
            queryTreeParams.setObject("ext_lpn", delExtLpn);
            queryTreeParams.setObject("node_path_like", nodePathLike);
            DataTable dataTable = this.masterDaoHelper.select(querySql, queryTreeParams);
            DataRow paramMap = DataRowImpl.create();
            paramMap.setString("lpn", delExtLpn);
            paramMap.setString("node_path", extLpnTreeDataRow.getString("node_path"));
            paramMap.setInt("node_level", extLpnTreeDataRow.getInt("node_level"));
            paramMap.setString("org_code", orgCode);
            paramMap.setObject("is_skip_valid_ext_lpn", Boolean.valueOf(false));
            deleteEmptyPackToBsLpnTree(paramMap, dataTable);
        } 
    }

    /**
     * 删除bs_lpn_tree中未耗尽的树关系（备料、复核确认删除ext_lpn树关系）
     * 
     * @param params
     * @return void
     */
    @MasterTransactional
    public void deletePackRelationForMp(DataRow params) {
        // Options from params: new_ext_lpn names an LPN to split off as its own root. lpn_id names
        // a stock row to ignore when is_out_ext_lpn is 'y'. is_all_by_tree 'y' skips the occupancy
        // pre-check and judges every node by its own subtree. is_query_ro 'y' also treats open RO
        // lines as occupancy.
        String orgCode = params.getString("org_code");
        String extLpn = params.getString("ext_lpn");
        String newExtLpn = params.existsAndNotEmpty("new_ext_lpn") ? params.getString("new_ext_lpn") : null;
        String lpnId = params.existsAndNotEmpty("lpn_id") ? params.getString("lpn_id") : null;
        boolean isOut = (params.existsAndNotEmpty("is_out_ext_lpn") && "y".equals(params.getString("is_out_ext_lpn")));
        boolean isSkipValidExtLpn = (params.existsAndNotEmpty("is_all_by_tree") && "y".equals(params.getString("is_all_by_tree")));
        // RO lines are ignored unless is_query_ro is exactly 'y'; a missing key defaults to an
        // empty string and counts as no.
        boolean isSkipQueryRo = !"y".equals(DataRowUtils.getStringOrDef(params, "is_query_ro", ""));
        // The tree row is read before any split, so the node_path used below for the root prefix
        // and for paramMap is the pre-split path.
        DataRow extLpnTreeDataRow = getBsLpnTreeDataRow(extLpn, orgCode);
        if (extLpnTreeDataRow == null)
            return; 
        String delExtLpn = extLpn;
        // When new_ext_lpn equals ext_lpn, the pack itself is split off, and pruning starts at its
        // former parent, taken from the tree row's ext_lpn. A root has a null ext_lpn, which skips
        // the pruning below. In every case the split goes through
        // addOrUpdatePackRelationToBsLpnTree with lpn only, which makes new_ext_lpn a root.
        if (StringUtils.isNotBlank(newExtLpn)) {
            if (StringUtils.equals(extLpn, newExtLpn))
                delExtLpn = extLpnTreeDataRow.getString("ext_lpn"); 
            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("lpn", newExtLpn);
            dataRow.setString("ext_lpn", null);
            dataRow.setString("org_code", orgCode);
            addOrUpdatePackRelationToBsLpnTree(dataRow);
        } 
        if (StringUtils.isNotEmpty(delExtLpn)) {
            DataRow treeParams = DataRowImpl.create();
            treeParams.setString("lpn", delExtLpn);
            treeParams.setString("org_code", orgCode);
            List<String> extLpns = getChildExtLpnsForCurrentNode(treeParams);
            if (null == extLpns || extLpns.size() == 0)
                extLpns.add(delExtLpn); 
            boolean isNullExtLpn = true;
            // This is the pre-check. Nothing is deleted if any LPN in the subtree still has stock
            // with lpn_qty > 0, loc_stat 1 and a lock type other than 3. The RO test runs only if
            // no such stock is found and is_query_ro is set: nothing is deleted if an RO line not
            // in stat 4 sits on a header whose audit stat is not 3.
            if (!isSkipValidExtLpn) {
                String sql = "select 1 from bs_lpn_stock where org_code=:org_code and lpn_qty>0 and loc_stat=:loc_stat and ext_lpn in (:ext_lpn) and lpn_lock_type <> 3";
                DataRow queryParams = DataRowImpl.create();
                queryParams.setString("org_code", orgCode);
                queryParams.setObject("loc_stat", Integer.valueOf(1));
                queryParams.setObject("ext_lpn", extLpns);
                boolean isExistsMtrl = this.masterDaoHelper.hasData(sql, queryParams);
                if (isExistsMtrl) {
                    isNullExtLpn = false;
                } else if (!isSkipQueryRo) {
                    sql = "  select 1 from wms_ro_lpn_dt where ext_lpn in (:ext_lpn) and ro_lpn_stat <> 4\n  and exists (\n  select 1 from wms_ro_hd \n  where wms_ro_hd.org_code =wms_ro_lpn_dt.org_code \n  and wms_ro_hd.ro_code =wms_ro_lpn_dt.ro_code\n  and coalesce(wms_ro_hd.ro_audit_stat,0) <> 3 \n)";
                    boolean isExistsRo = this.masterDaoHelper.hasData(sql, queryParams);
                    if (isExistsRo)
                        isNullExtLpn = false; 
                } 
            } 
            if (isNullExtLpn) {
                String curNodePath = extLpnTreeDataRow.getString("node_path");
                String firstNodePath = curNodePath.split("\\.")[1];
                String nodePathLike = "." + firstNodePath + ".%";
                StringBuilder query = new StringBuilder();
                query.append("select tree_node, lpn, ext_lpn, node_path, node_level\n");
                query.append(",case when exists(\n");
                // has_lpn marks nodes that directly hold counted stock. The row with the given
                // lpn_id is left out when is_out_ext_lpn is 'y'. Unless is_all_by_tree is set,
                // rows whose ext_lpn is delExtLpn are left out as well, so the node delExtLpn
                // never counts as holding stock.
                query.append("  select 1 from bs_lpn_stock b where b.ext_lpn=a.lpn and lpn_qty>0 and loc_stat=:loc_stat and lpn_lock_type <> 3\n");
                if (isOut && StringUtils.isNotEmpty(lpnId))
                    query.append("  and lpn_id <>:lpn_id\n"); 
                if (!isSkipValidExtLpn)
                    query.append("  and ext_lpn <>:ext_lpn\n"); 
                query.append("  and org_code =:org_code \n");
                query.append(") then 'y' else 'n' end has_lpn\n");
                // has_ro is the constant 'n' unless RO lines are queried; in that case any line
                // with ro_lpn_stat below 4 marks the node.
                if (isSkipQueryRo) {
                    query.append(",'n' has_ro\n");
                } else {
                    query.append(",case when exists(\n");
                    query.append("  select 1 from wms_ro_lpn_dt b\n");
                    query.append("  where ro_lpn_stat<4\n");
                    query.append("  and b.ext_lpn=a.lpn\n");
                    query.append(") then 'y' else 'n' end has_ro\n");
                } 
                query.append("from bs_lpn_tree a\n");
                query.append("where node_path like :node_path_like order by node_path\n");
                DataRow queryParams = DataRowImpl.create();
                queryParams.setString("org_code", orgCode);
                queryParams.setString("lpn_id", lpnId);
                queryParams.setObject("loc_stat", Integer.valueOf(1));
                queryParams.setObject("ext_lpn", delExtLpn);
                queryParams.setObject("node_path_like", nodePathLike);
                String querySql = query.toString();
                DataTable dataTable = this.masterDaoHelper.select(querySql, queryParams);
                DataRow paramMap = DataRowImpl.create();
                paramMap.setString("lpn", delExtLpn);
                paramMap.setString("node_path", extLpnTreeDataRow.getString("node_path"));
                paramMap.setInt("node_level", extLpnTreeDataRow.getInt("node_level"));
                paramMap.setString("org_code", orgCode);
                // is_all_by_tree decides which deletion rule deleteEmptyPackToBsLpnTree applies.
                paramMap.setObject("is_skip_valid_ext_lpn", Boolean.valueOf(isSkipValidExtLpn));
                deleteEmptyPackToBsLpnTree(paramMap, dataTable);
            } 
        } 
    }

    /**
     * First marks each row as occupied ('y' in has_lpn) when it has stock or an RO reference. Then
     * it deletes every node whose subtree has no occupied row that counts. With
     * is_skip_valid_ext_lpn true, any occupied row in the subtree keeps the node. With false, only
     * occupied rows outside paramMap's node_path subtree keep it.
     */
    private void deleteEmptyPackToBsLpnTree(final DataRow paramMap, final DataTable dataTable) {
        for (DataRow queryDto : dataTable.getRows()) {
            // A missing has_ro counts as 'n'. After this loop, has_lpn alone carries the combined
            // occupancy.
            if ("n".equals(queryDto.getString("has_lpn")) && "n".equals(DataRowUtils.getStringOrDef(queryDto, "has_ro", "n"))) {
                queryDto.setString("has_lpn", "n");
                continue;
            } 
            queryDto.setString("has_lpn", "y");
        } 
        String curNodePath = paramMap.getString("node_path");
        boolean isSkipValidExtLpn = false;
        if (paramMap.exists("is_skip_valid_ext_lpn"))
            isSkipValidExtLpn = ((Boolean)paramMap.getObject("is_skip_valid_ext_lpn")).booleanValue(); 
        for (DataRow dto : dataTable.getRows()) {
            String nodePath = dto.getString("node_path");
            boolean isDel = true;
            // inDto ranges over dto's subtree, dto included, because stored paths end with a dot
            // and are matched by prefix. Example with curNodePath '.A.B.', rows .A., .A.B. and
            // .A.C., and only C occupied: A is kept because C lies in its subtree and outside
            // .A.B.; B is deleted; C is kept.
            for (DataRow inDto : dataTable.getRows()) {
                if (!inDto.getString("node_path").startsWith(nodePath))
                    continue; 
                if (isSkipValidExtLpn) {
                    if ("y".equals(inDto.getString("has_lpn"))) {
                        isDel = false;
                        break;
                    } 
                    continue;
                } 
                if (!inDto.getString("node_path").startsWith(curNodePath) &&
                        "y".equals(inDto.getString("has_lpn"))) {
                    isDel = false;
                    break;
                } 
            } 
            if (isDel) {
                DataRow delTreeDataRow = DataRowImpl.create();
                delTreeDataRow.setObject("old_tree_node", dto.getObject("tree_node"));
                // Deletion is by tree_node. dataTable itself is not changed, so later iterations
                // still see the flags of rows already deleted.
                this.masterDaoHelper.deleteTable("bs_lpn_tree", delTreeDataRow);
            } 
        } 
    }

    /**
     * 检查PACK包材是否被占用，如被占用，返回提示信息: 1.库存存在占用，2.移库、库存调整、出区占用，3.单据占用，4.业务处理占用
     * 
     * @param params org_code, pack_lpn
     * @return DataRow tag:0=空，1=库存占用，2=移库、库存调整、出区占用，3=单据占用，4=业务处理占用
     */
    public DataRow checkPackLpnIsEmpty(DataRow params) {
        // Returns tag and is_empty. For an occupied pack it also returns the key of the first
        // occupying row (store_code, mn_code with mn_src_type, ro_code with ro_lpn_stat, or
        // scfm_code) and every occupying row in inner_mtrl_data_table. The four checks run in tag
        // order, and the first non-empty one decides the result.
        this.checkHelper.checkParams(params, new String[] { "org_code", "pack_lpn" }, 3L);
        String orgCode = params.getString("org_code");
        String message = "";
        String queryLpnReg = "select a.org_code, a.lpn, a.lpn_type, a.lpn_crs_type, \na.lpn_use_type, a.lpn_nest_type, a.lpn_md_code \nfrom bs_lpn_reg a \nwhere a.lpn = :pack_lpn";
        // The registration is looked up by lpn alone. The org is compared afterwards, so a pack of
        // another org gets a specific org_code message.
        DataRow dsLpnReg = this.masterDaoHelper.selectOne(queryLpnReg, params);
        if (dsLpnReg == null) {
            String[] keyColumnCodes = { "lpn" };
            DataRow msgParams = DataRowImpl.create().setString("lpn", params.getString("pack_lpn"));
            message = this.checkHelper.getColumnUndefinedMsg(msgParams, keyColumnCodes);
            throw new BusinessException(message);
        } 
        // An unregistered LPN has already thrown the undefined-value message under key lpn. A
        // registered one must have lpn_type 2 and the caller's org_code.
        if (dsLpnReg.getInt("lpn_type") != 2) {
            message = this.checkHelper.getColumnStatNotOptMsg(dsLpnReg, "lpn", "lpn_type");
            throw new BusinessException(message);
        } 
        if (!orgCode.equals(dsLpnReg.getString("org_code"))) {
            message = this.checkHelper.getColumnStatNotOptMsg(dsLpnReg, "lpn", "org_code");
            throw new BusinessException(message);
        } 
        DataRow result = new DataRowImpl();
        // Unless a check below finds rows, the defaults tag 0 and is_empty 'y' are returned.
        result.setInt("tag", 0);
        result.setString("is_empty", "y");
        String queryLpnTree = "select a.lpn, a.node_path from bs_lpn_tree a where a.org_code = :org_code and lpn = :pack_lpn ";
        DataRow dsLpnTree = this.masterDaoHelper.selectOne(queryLpnTree, params);
        // A registered pack with no tree row is reported empty (tag 0) without looking at stock or
        // documents.
        if (dsLpnTree == null)
            return result; 
        // Every query below covers the pack's whole subtree: rows whose ext_lpn is the lpn of any
        // tree node matching node_path_like.
        String nodePathLike = dsLpnTree.getString("node_path") + "%";
        // params is modified here: node_path_like, before_date (180 days back) and after_date (one
        // day ahead) are added, and callers that reuse the row see them.
        params.setString("node_path_like", nodePathLike);
        params.setDate("before_date", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180));
        params.setDate("after_date", CoreUtils.afterOfDay(this.masterDaoHelper.getServerDateTime(), 1));
        DataTable innerMtrlDataTable = new DataTable();
        String querySql = "select lpn_id, lpn, store_code, mtrl_code, ext_lpn \n from bs_lpn_stock a  \n where exists (select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn and x.org_code=:org_code and x.node_path like :node_path_like) \n and a.loc_stat=1 and a.lpn_qty>0";
        innerMtrlDataTable = this.masterDaoHelper.select(querySql, params);
        if (innerMtrlDataTable.isNotEmpty()) {
            // Tag 1 means stock in loc_stat 1 with a positive lpn_qty; store_code is taken from
            // the first row.
            result.setInt("tag", 1);
            result.setString("is_empty", "n");
            result.setString("store_code", innerMtrlDataTable.get(0).getString("store_code"));
            result.setObject("inner_mtrl_data_table", innerMtrlDataTable);
            return result;
        } 
        // Tag 2 means stock in loc_stat 2 tied to bs_mn_lpn rows with lpn_out_stat 1, lpn_mp_stat
        // in (0,1,2,3,4,6) and mn_out_date within the date window. The rows are grouped so that
        // each mn_code, material, lpn_id and ext_lpn appears once.
        querySql = "select b.mn_code,b.mtrl_code,b.mn_src_type,a.lpn_id,a.ext_lpn \n from bs_lpn_stock a    \n inner join bs_mn_lpn b on a.org_code =b.org_code and a.lpn_id =b.lpn_id   \n where exists (select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn and x.org_code=:org_code and x.node_path like :node_path_like) \n and a.loc_stat =2 and b.mn_out_date between :before_date and :after_date \n and b.lpn_out_stat = 1 and b.lpn_mp_stat in (0,1,2,3,4,6) \n group by b.mn_code,b.mtrl_code,b.mn_src_type,a.lpn_id,a.ext_lpn ";
        innerMtrlDataTable = this.masterDaoHelper.select(querySql, params);
        if (innerMtrlDataTable.isNotEmpty()) {
            result.setInt("tag", 2);
            result.setString("is_empty", "n");
            result.setString("mn_code", innerMtrlDataTable.get(0).getString("mn_code"));
            result.setInt("mn_src_type", innerMtrlDataTable.get(0).getInt("mn_src_type"));
            result.setObject("inner_mtrl_data_table", innerMtrlDataTable);
            return result;
        } 
        // Tag 3 means RO lines with ro_lpn_stat 0 or 1 on headers with ro_stat 1.
        querySql = "select a.org_code, a.ro_code, a.seq, a.sub_seq, a.mtrl_code, a.ro_lpn_stat, a.ext_lpn \n from wms_ro_lpn_dt a \n inner join wms_ro_hd b on a.org_code=b.org_code and a.ro_code=b.ro_code \n where exists (select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn and x.org_code=:org_code and x.node_path like :node_path_like)  \n and b.ro_stat =1 and a.ro_lpn_stat in (0,1)";
        innerMtrlDataTable = this.masterDaoHelper.select(querySql, params);
        if (innerMtrlDataTable.isNotEmpty()) {
            result.setInt("tag", 3);
            result.setString("is_empty", "n");
            result.setString("ro_code", innerMtrlDataTable.get(0).getString("ro_code"));
            result.setInt("ro_lpn_stat", innerMtrlDataTable.get(0).getInt("ro_lpn_stat"));
            result.setObject("inner_mtrl_data_table", innerMtrlDataTable);
            return result;
        } 
        // Tag 4 means store confirmation lines created within the last 180 days on unconfirmed
        // headers; after_date is not used here.
        querySql = "select a.scfm_id, a.scfm_code, b.mtrl_code, a.ext_lpn \n from wms_store_cfm_dt a  \n inner join wms_store_cfm_hd b on a.org_code=b.org_code and a.scfm_code=b.scfm_code   \n where exists(select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn \n   and x.org_code=:org_code and x.node_path like :node_path_like)   \n and b.is_scfm='n' and a.created_date >= :before_date ";
        innerMtrlDataTable = this.masterDaoHelper.select(querySql, params);
        if (innerMtrlDataTable.isNotEmpty()) {
            result.setInt("tag", 4);
            result.setString("is_empty", "n");
            result.setString("scfm_code", innerMtrlDataTable.get(0).getString("scfm_code"));
            result.setObject("inner_mtrl_data_table", innerMtrlDataTable);
            return result;
        } 
        return result;
    }

    /**
     * 清空Pack包材
     * 
     * @param params org_code, pack_lpn
     */
    @MasterTransactional
    public void clearPackLpn(DataRow params) {
        // Empties a pack in three steps: direct children become roots, ext_lpn is cleared on the
        // occupying rows that checkPackLpnIsEmpty found, and the pack's own tree row is deleted.
        // An already empty pack, including one with no tree row, returns without changes, and
        // exceptions from checkPackLpnIsEmpty propagate.
        this.checkHelper.checkParams(params, new String[] { "org_code", "pack_lpn" }, 3L);
        String orgCode = params.getString("org_code");
        String packLpn = params.getString("pack_lpn");
        DataRow checkEmptyResult = checkPackLpnIsEmpty(params);
        if ("y".equals(checkEmptyResult.getString("is_empty"))) {
            return;
        } 
        int tag = checkEmptyResult.getInt("tag");
        DataRow innerParams = new DataRowImpl();
        innerParams.setString("org_code", orgCode);
        innerParams.setString("ext_lpn", packLpn);
        // Goes one level only: each direct child is detached through
        // addOrUpdatePackRelationToBsLpnTree with lpn only, which carries its whole subtree along.
        // innerParams is shared, and its lpn is overwritten for each child.
        DataTable directChildLpnTreeTable = getNextChildTreeNodeForCurrentNode(innerParams);
        innerParams.remove("ext_lpn");
        if (directChildLpnTreeTable.isNotEmpty())
            directChildLpnTreeTable.forEach(childLpnTreeData -> {
                        innerParams.setString("lpn", childLpnTreeData.getString("lpn"));
                        addOrUpdatePackRelationToBsLpnTree(innerParams);
                    }); 
        // The table holds only rows of the category that produced the tag. Each row's ext_lpn is
        // set to null in the matching table, keyed by lpn_id for tags 1 and 2, by org, ro_code,
        // seq and sub_seq for tag 3, and by scfm_id for tag 4.
        DataTable innerLpnMtrlTable = checkEmptyResult.getObject("inner_mtrl_data_table", DataTable.class);
        innerLpnMtrlTable.forEach(innerLpnData -> {
                    DataRow updateLpnParams = new DataRowImpl();
                    updateLpnParams.setObject("old_ext_lpn", innerLpnData.getObject("ext_lpn"));
                    updateLpnParams.setNull("ext_lpn");
                    if (tag == 1 || tag == 2) {
                        updateLpnParams.setObject("old_lpn_id", innerLpnData.getObject("lpn_id"));
                        this.masterDaoHelper.updateTable("bs_lpn_stock", updateLpnParams);
                    } 
                    if (tag == 3) {
                        updateLpnParams.setObject("old_org_code", orgCode);
                        updateLpnParams.setObject("old_ro_code", innerLpnData.getObject("ro_code"));
                        updateLpnParams.setObject("old_seq", innerLpnData.getObject("seq"));
                        updateLpnParams.setObject("old_sub_seq", innerLpnData.getObject("sub_seq"));
                        this.masterDaoHelper.updateTable("wms_ro_lpn_dt", updateLpnParams);
                    } 
                    if (tag == 4) {
                        updateLpnParams.setObject("old_scfm_id", innerLpnData.getObject("scfm_id"));
                        this.masterDaoHelper.updateTable("wms_store_cfm_dt", updateLpnParams);
                    } 
                });
        // The pack's tree row is re-read after the children were detached; a null result skips the
        // delete.
        DataRow deleteParams = getBsLpnTreeDataRow(packLpn, orgCode);
        if (deleteParams != null) {
            deleteParams.setObject("old_tree_node", deleteParams.getObject("tree_node"));
            this.masterDaoHelper.deleteTable("bs_lpn_tree", deleteParams);
        } 
    }

    /**
     * 根据lpn、org_code 获取bs_sn_tree单条数据
     * 
     * @param lpn
     * @param orgCode
     * @return DataRow
     */
    public DataRow getBsSnTreeDataRow(String lpn, String orgCode) {
        // Does the same lookup as getBsLpnTreeDataRow, on bs_sn_tree, whose node key is
        // sn_tree_node and which also carries mo_code.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("lpn", lpn);
        dataRow.setString("org_code", orgCode);
        String sql = "select global_id ,sn_tree_node ,org_code ,lpn ,ext_lpn ,node_path ,node_level ,mo_code from bs_sn_tree where lpn=:lpn and org_code=:org_code";
        return this.masterDaoHelper.selectOne(sql, dataRow);
    }

    /**
     * 根据ExtLpn,OrgCode判断在bs_sn_tree表中是否存在
     * 
     * @param lpn
     * @param orgCode
     * @return Boolean
     */
    public Boolean hasSnInBsSnTree(String lpn, String orgCode) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("lpn", lpn);
        dataRow.setString("org_code", orgCode);
        return hasSnInBsSnTree(dataRow);
    }

    /**
     * 根据ExtLpn,OrgCode判断在bs_sn_tree表中是否存在
     * 
     * @param dataRow
     * @return Boolean
     */
    public Boolean hasSnInBsSnTree(DataRow dataRow) {
        // Tests ext_lpn, not lpn: the result is true when some bs_sn_tree row has the given LPN as
        // its ext_lpn.
        String sql = "select 1 from bs_sn_tree where ext_lpn=:lpn and org_code=:org_code";
        return this.masterDaoHelper.hasData(sql, dataRow);
    }

    /**
     * Passes the org and the LPN under the keys aorg_code and alpn, which the DataRow overload
     * requires. That overload then renames them to org_code and lpn for the tree query.
     */
    public DataTable bsGetStockSnByLpn(String lpn, String orgCode) {
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("aorg_code", orgCode);
        checkParams.setString("alpn", lpn);
        return bsGetStockSnByLpn(checkParams);
    }

    public DataTable bsGetStockSnByLpn(DataRow params) {
        String orgCode = this.checkHelper.checkParamsAndGetValue(params, "aorg_code", 3L, String.class);
        String lpn = this.checkHelper.checkParamsAndGetValue(params, "alpn", 3L, String.class);
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", orgCode);
        checkParams.setString("lpn", lpn);
        return getChildSnTreeNodeForCurrentNode(checkParams);
    }

    /**
     * Mirrors getChildTreeNodeForCurrentNode on bs_sn_tree and returns the node and all its
     * descendants, unordered. When the node is looked up by lpn, the LPN must pass checkSeqLpn, so
     * a registered LPN whose lpn_type is not 1 throws.
     */
    public DataTable getChildSnTreeNodeForCurrentNode(DataRow dataRow) {
        DataTable nullDataTable = new DataTable();
        DataRow bsSnTreeDataRow = null;
        if (dataRow.notExistsOrIsEmpty("node_path") && dataRow.notExistsOrIsEmpty("sn_tree_node")) {
            this.checkHelper.checkParams(dataRow, "lpn", 3L);
            this.checkHelper.checkParams(dataRow, "org_code", 3L);
            checkSeqLpn(dataRow.getString("lpn"), null);
            String sql = "select node_path from bs_sn_tree where lpn=:lpn and org_code=:org_code";
            bsSnTreeDataRow = this.masterDaoHelper.selectOne(sql, dataRow);
            if (null == bsSnTreeDataRow)
                return nullDataTable; 
        } else {
            bsSnTreeDataRow = dataRow;
        } 
        DataRow queryDataRow = DataRowImpl.create();
        if (!bsSnTreeDataRow.existsAndNotEmpty("node_path") && !bsSnTreeDataRow.existsAndNotEmpty("sn_tree_node"))
            return nullDataTable; 
        if (bsSnTreeDataRow.existsAndNotEmpty("node_path")) {
            queryDataRow.setString("node_path", bsSnTreeDataRow.getString("node_path") + "%");
        } else {
            queryDataRow.setString("node_path", "%." + bsSnTreeDataRow.getString("sn_tree_node") + ".%");
        } 
        String sql = "select global_id ,sn_tree_node ,org_code ,lpn ,ext_lpn ,node_path ,node_level ,mo_code from bs_sn_tree where node_path like :node_path";
        return this.masterDaoHelper.select(sql, queryDataRow);
    }

    /**
     * 根据细分单个树对应的后续的关联lpn(包括自身)
     * 
     * @param dataRow not null
     * @return List
     */
    public List<String> getAllSnTreeNodeForOneOfNode(DataRow dataRow) {
        // Mirrors getAllNodeLpnsForOneOfNode on bs_sn_tree, without the pack check. It returns
        // every lpn of the tree whose root is the first node_path segment, root first.
        List<String> result = new ArrayList<>();
        DataRow bsSnTreeDataRow = null;
        if (dataRow.notExistsOrIsEmpty("node_path")) {
            if (dataRow.existsAndNotEmpty("sn_tree_node")) {
                bsSnTreeDataRow = this.checkHelper.checkData("bs_sn_tree", dataRow, 1L);
            } else {
                this.checkHelper.checkParams(dataRow, "lpn", 3L);
                this.checkHelper.checkParams(dataRow, "org_code", 3L);
                String sql = "select node_path from bs_sn_tree where lpn=:lpn and org_code=:org_code";
                bsSnTreeDataRow = this.masterDaoHelper.selectOne(sql, dataRow);
                if (null == bsSnTreeDataRow)
                    return result; 
            } 
        } else {
            bsSnTreeDataRow = dataRow;
        } 
        DataTable dataTable = null;
        DataRow queryDataRow = DataRowImpl.create();
        if (bsSnTreeDataRow.existsAndNotEmpty("node_path")) {
            String firstNodePath = bsSnTreeDataRow.getString("node_path").split("\\.")[1];
            String nodePathLike = "." + firstNodePath + ".";
            queryDataRow.setString("node_path", nodePathLike + "%");
            String sql = "select lpn from bs_sn_tree where node_path like :node_path order by node_level asc ";
            dataTable = this.masterDaoHelper.select(sql, queryDataRow);
            dataTable.forEach(row -> result.add(row.getString("lpn")));
            return result;
        } 
        return result;
    }

    /**
     * 获取简单包材条码
     * 
     * @param params lpn_num,org_code
     * @return DataTable
     */
    public DataTable getSimpleLpn(DataRow params) {
        this.checkHelper.checkParams(params, new String[] { "org_code", "lpn_num" }, 3L);
        // 限制每次操作的数量为1~999
        List<DataRowImpl> needAddRows = new ArrayList<>(params.getInt("lpn_num"));
        List<DataRow> logAddRows = new ArrayList<>(params.getInt("lpn_num"));
        long addCount = params.getLong("lpn_num");
        if (addCount > 999L || addCount < 1L)
            throw new BusinessException(this.messageHelper.getAsFormat("common.column.value.range.error", new Object[] { this.messageHelper.get("bs.msg.0744"), Integer.valueOf(1), Integer.valueOf(999) })); 
        List<String> codes = null;
        // The label rule code comes from org parameter bsp013. createLabelCode is asked for
        // addCount codes with material, supplier, customer and country left null, and each code
        // becomes one new bs_lpn_reg row.
        String prmValue = this.bsOrgPrmService.getString(params.getString("org_code"), "bsp013", true);
        DataRow selectParams = new DataRowImpl();
        selectParams.setString("label_rule_code", prmValue);
        selectParams.setLong("count", addCount);
        selectParams.setNull("mtrl_code");
        selectParams.setNull("sup_code");
        selectParams.setNull("cust_code");
        selectParams.setNull("country_code");
        selectParams.setString("org_code", params.getString("org_code"));
        codes = this.bsService.createLabelCode(selectParams);
        int index = 0;
        // Each row is registered with lpn_type 1 and lpn_crs_type 1, is_print, is_lpn_used and
        // is_rma set to 'n', and quantities, print count, use type, nest type and capacity left
        // null. A log row of type 'a' carrying the row as log_data is queued for each one.
        for (int i = 0; i < addCount; i++) {
            DataRowImpl dataRow = new DataRowImpl();
            dataRow.setString("org_code", params.getString("org_code"));
            dataRow.setString("lpn", codes.get(index++));
            dataRow.setInt("lpn_type", 1);
            dataRow.setInt("lpn_crs_type", 1);
            dataRow.setNull(new String[] { "mtrl_qtys", "pack_qty", "lpn_qty", "print_cn", "lpn_use_type", "lpn_nest_type", "lpn_pkg_cap" });
            dataRow.setString("is_print", "n");
            dataRow.setString("is_lpn_used", "n");
            dataRow.setString("is_rma", "n");
            dataRow.setInt("lpn_loc_stat", 1);
            dataRow.setInt("reg_src_type", 1);
            dataRow.setInt("lpn_unit_type", 0);
            needAddRows.add(dataRow);
            DataRow logRow = new DataRowImpl();
            logRow.setString("log_type", "a");
            logRow.setString("doc_code", dataRow.getString("lpn"));
            logRow.setObject("log_data", dataRow);
            logAddRows.add(logRow);
        } 
        // Rows and log entries are written in two bulk calls after the loop, and the inserted rows
        // are returned as a DataTable.
        this.masterDaoHelper.insertTable("bs_lpn_reg", needAddRows);
        this.masterDaoHelper.insertImsLog(logAddRows);
        DataTable table = new DataTable();
        table.addRows(needAddRows);
        return table;
    }

    /**
     * 使用bs_mn_lpn.mn_inc批量查询出对应的bs_lpn_stock.ext_lpn
     * 
     * @param dsMnLpn
     * @return com.renvevex.ims.fa.core.dao.DataTable
     */
    public DataTable queryBsMnLpnByMnIncList(DataTable dsMnLpn) {
        // Returns the bs_mn_lpn rows whose mn_inc is in dsMnLpn and whose mn_out_date falls within
        // the last 180 days. Each row carries the ext_lpn of its bs_lpn_stock row, which is null
        // through the left join when there is none.
        String sql = "select w.global_id,w.mn_inc,w.org_code,w.mn_code,w.mn_src_type,w.mn_out_by,w.mn_out_date,w.lpn_id,w.lpn,w.out_store_code,\n w.mtrl_code,w.main_code,w.is_main,w.mtrl_spcl,w.lotno,w.sku_code,w.is_cmp_sku,w.lpn_init_qty,w.lpn_out_stat,w.lpn_mp_stat,\n w.is_rcv,w.rcv_by,w.rcv_date,w.is_wrqueue,w.bk_qty,w.bk_by,w.bk_date,w.lbk_qty,w.bk_type,w.is_rc,\n w.in_store_code,w.remain_qty,w.mn_out_way,w.is_out_qc,w.userrt_initqty,w.overbk_qty,w.wp_code,w.pl_code,\n w.dev_code,w.wu_code,w.sub_code,w.pos_code,w.pos_type,w.dosage,w.is_bind,w.feeder_code,\n w.bind_by,w.bind_date,w.unbind_by,w.unbind_date,w.ld_by,w.ld_date,w.lld_qty,w.ud_by,w.ud_date,w.lud_qty,\n w.mn_code_t,w.wp_code_t,w.pl_code_t,w.dev_code_t,w.wu_code_t,w.sub_code_t,w.pos_code_t,w.mp_stat_t,\n w.is_auto_bind,w.is_check_qty,w.check_cause,w.is_online_check,w.online_check_by,\n w.online_check_date,w.tf_code,w.tf_m_stat,w.remark,w.out_storeloc_code\n,l.ext_lpn \n from bs_mn_lpn w\n left join bs_lpn_stock l on w.lpn_id=l.lpn_id \n where w.mn_inc in (:mn_inc_list) and w.mn_out_date >=:mn_out_date";
        DataRow inParams = DataRowImpl.create();
        DataTable mnLpnDataTable = new DataTable();
        List<Long> mnIncList = new ArrayList<>(16);
        int segIndex = 0;
        // mn_inc values are collected in mnIncList and sent as one IN list when segIndex reaches
        // 500 or the last input row is reached. The list is cleared after each query, and the
        // results are merged into one table. An empty dsMnLpn runs no query.
        for (int index = 0; index < dsMnLpn.size(); index++) {
            mnIncList.add(Long.valueOf(dsMnLpn.get(index).getLong("mn_inc")));
            ++segIndex;
            if (segIndex >= 500 || index >= dsMnLpn.size() - 1) {
                inParams.setObject("mn_inc_list", mnIncList);
                // The 180-day cutoff is recomputed from the server clock for each query.
                inParams.setObject("mn_out_date", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180));
                DataTable tmpTable = this.masterDaoHelper.select(sql, inParams);
                mnLpnDataTable.mergeDataTable(tmpTable);
                mnLpnDataTable.assignedColumnAttribute(tmpTable);
                mnIncList.clear();
            } 
        } 
        return mnLpnDataTable;
    }

    /**
     * 获取pda打印标签模板code
     * 
     * @param inParams mtrl_code mtrl_ptype mtrl_ptype_from_lpn lpn_id org_code user_code _menu_code_
     * @return DataRow label_temp_code
     */
    public DataRow getPdaPrintLabelTempCode(DataRow inParams) {
        // Keys set below, such as mtrl_ptype, are written to this new row. The mtrl_ptype_from_lpn
        // branch reads inParams directly.
        DataRow params = DataRowImpl.create().addAll(inParams);
        String orgCode = this.checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        // user_code and _menu_code_ fall back to the current request's user and menu when the
        // caller does not supply them.
        String userCode = params.existsAndNotEmpty("user_code") ? 
                params.getString("user_code") : 
                
                this.requestHelper.getUser().getUserCode();
        String menuCode = params.existsAndNotEmpty("_menu_code_") ? 
                params.getString("_menu_code_") : 
                this.requestHelper.getMenuCode();
        // With mtrl_ptype_from_lpn 'y', lpn_id is required, and the material type is read from the
        // material of the stock row. A material without mtrl_ptype leaves any value the caller
        // gave in place.
        if (BsUtils.checkColumnEquals(inParams, "mtrl_ptype_from_lpn", "y")) {
            this.checkHelper.checkDataRow(inParams, "lpn_id", 3L);
            DataRow bsLpnStockRow = this.checkHelper.checkData("bs_lpn_stock", inParams, 1L);
            if (null != bsLpnStockRow) {
                DataRow bsMtrlRow = this.checkHelper.checkData("bs_mtrl", bsLpnStockRow, 1L);
                if (bsMtrlRow.existsAndNotEmpty("mtrl_ptype"))
                    params.setInt("mtrl_ptype", bsMtrlRow.getInt("mtrl_ptype")); 
            } 
        } 
        // mtrl_ptype defaults to 1, which routes the template lookup past bsp003 to bsp014.
        if (params.notExistsOrIsEmpty("mtrl_ptype"))
            params.setInt("mtrl_ptype", 1); 
        String labelTempCode = "";
        // Template priority: first the LPN's own bs_lpn_attr value with lpnattr_type 2, then the
        // user's local parameter for the menu and org, then org parameter bsp003 when mtrl_ptype
        // is 2 or 3, then bsp014. Each step runs only while the result is still blank.
        if (params.existsAndNotEmpty("lpn_id")) {
            DataRow prtMdCodeParams = DataRowImpl.create();
            prtMdCodeParams.setString("lpn_id", params.getString("lpn_id"));
            prtMdCodeParams.setInt("lpnattr_type", 2);
            DataRow prtMdRow = this.checkHelper.checkData("bs_lpn_attr", prtMdCodeParams, 0L);
            if (null != prtMdRow)
                labelTempCode = prtMdRow.getString("lpnattr_value"); 
        } 
        if (StringUtils.isBlank(labelTempCode)) {
            DataRow queryPrintParams = DataRowImpl.create();
            queryPrintParams.setString("user_code", userCode);
            // The local parameter key joins menu and org with a hyphen, so menu M01 and org O1
            // give 'M01-O1'. The entry must have is_valid 'y' and a JSON value that contains
            // label_temp_code.
            String prmCode = menuCode + "-" + orgCode;
            queryPrintParams.setString("local_prm_code", prmCode);
            DataRow localPrm = this.checkHelper.checkData("bs_local_prm", queryPrintParams, 0L);
            try {
                if (null != localPrm && "y".equals(localPrm.getString("is_valid")) && localPrm.existsAndNotEmpty("local_prm_value")) {
                    DataRowImpl localDataRow = CoreUtils.jsonToObject(localPrm.getString("local_prm_value"), DataRowImpl.class);
                    if (localDataRow.existsAndNotEmpty("label_temp_code"))
                        labelTempCode = localDataRow.getString("label_temp_code"); 
                }
            } catch (Exception e) {
                // Any failure while reading or parsing the JSON leaves the template blank, so the
                // org parameters are tried next.
                labelTempCode = "";
            }  
        } 
        if (StringUtils.isBlank(labelTempCode) && (
                2 == params.getInt("mtrl_ptype") || 3 == params.getInt("mtrl_ptype")))
            labelTempCode = this.bsOrgPrmService.getString(orgCode, "bsp003", false); 
        if (StringUtils.isBlank(labelTempCode))
            labelTempCode = this.bsOrgPrmService.getString(orgCode, "bsp014", false); 
        DataRow result = DataRowImpl.create();
        result.setObject("label_temp_code", labelTempCode);
        return result;
    }

    /**
     * 校验该lpn是否可扫描（未被占用）
     * 
     * @param params org_code，ext_lpn
     * @return void
     */
    public void checkScanExtLpn(DataRow params) {
        // Rejects scanning an LPN whose subtree is in use; an LPN with no tree row passes. The
        // checks run in order, and the first hit throws.
        this.checkHelper.checkParams(params, new String[] { "org_code", "ext_lpn" }, 3L);
        String extLpn = params.getString("ext_lpn");
        DataRow selParams = DataRowImpl.create();
        selParams.setString("aorg_code", params.getString("org_code"));
        selParams.setString("lpn_o", extLpn);
        String sql = "select node_path from bs_lpn_tree where org_code=:aorg_code and lpn=:lpn_o";
        DataRow oneRow = this.masterDaoHelper.selectOne(sql, selParams);
        if (null == oneRow)
            return; 
        //校验是否有备料或复核在体
        selParams.setString("node_path", oneRow.getString("node_path") + "%");
        StringBuilder query = new StringBuilder();
        // Groups stock in loc_stat 2 under the subtree by mn_code and mn_src_type, for bs_mn_lpn
        // rows with lpn_mp_stat 1, 2, 4 or 6 from the last 180 days. ld_flg is 1 for a group that
        // has any row in lpn_mp_stat 2.
        query.append("select b.mn_code,b.mn_src_type,max(case when b.lpn_mp_stat=2 then 1 else 0 end ) ld_flg\n");
        query.append("from bs_lpn_stock a\n");
        query.append("inner join bs_mn_lpn b on a.org_code =b.org_code  and a.lpn_id =b.lpn_id\n");
        query.append("where exists(\n");
        query.append("select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn and x.org_code=:aorg_code and x.node_path like :node_path\n");
        query.append(")\n");
        query.append("and a.loc_stat =2\n");
        selParams.setDate("mn_out_date", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180));
        query.append("and b.mn_out_date>=:mn_out_date\n");
        query.append("and b.lpn_mp_stat in(1,2,4,6) group by b.mn_code,b.mn_src_type\n");
        DataTable dsOutTable = this.masterDaoHelper.select(query.toString(), selParams);
        // If such groups exist, the scan fails with wms.msg.0964 only when some group has ld_flg
        // 1. Otherwise it is accepted at once, and the stock, RO and confirmation checks below are
        // skipped.
        if (dsOutTable.isNotEmpty()) {
            if (dsOutTable.stream().anyMatch(row -> "1".equals(row.getString("ld_flg"))))
                throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0964", new Object[] { extLpn })); 
            return;
        } 
        query = new StringBuilder();
        query.append("select 1 from bs_lpn_stock a\n");
        query.append("where exists(\n");
        query.append("select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn and x.org_code=:aorg_code and x.node_path like :node_path\n");
        query.append(")\n");
        // Stock in loc_stat 1 with a positive quantity anywhere in the subtree gives wms.msg.0965.
        query.append("and a.loc_stat=1  and a.lpn_qty>0\n");
        if (this.masterDaoHelper.hasData(query.toString(), selParams))
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0965", new Object[] { extLpn })); 
        query = new StringBuilder();
        query.append("select 1 from wms_ro_lpn_dt a\n");
        query.append("inner join wms_ro_hd b on a.org_code=b.org_code and a.ro_code=b.ro_code\n");
        query.append("where exists(\n");
        query.append("select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn and x.org_code=:aorg_code and x.node_path like :node_path\n");
        query.append(")\n");
        // Open RO lines (header ro_stat 1, line stat 0 or 1) give wms.msg.0966, and the next check
        // raises the same message for unconfirmed store confirmations from the last 180 days.
        query.append("and b.ro_stat =1  and a.ro_lpn_stat in(0,1)\n");
        if (this.masterDaoHelper.hasData(query.toString(), selParams))
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0966", new Object[] { extLpn })); 
        query = new StringBuilder();
        query.append("select 1 from wms_store_cfm_dt  a\n");
        query.append("inner join wms_store_cfm_hd b on a.org_code=b.org_code and a.scfm_code =b.scfm_code\n");
        query.append("where exists(\n");
        query.append("select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn and x.org_code=:aorg_code and x.node_path like :node_path\n");
        query.append(")\n");
        query.append("and b.is_scfm='n'\n");
        selParams.setDate("created_date", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180));
        query.append("and a.created_date>=:created_date\n");
        if (this.masterDaoHelper.hasData(query.toString(), selParams))
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0966", new Object[] { extLpn })); 
    }

    /**
     * 校验条码是否重复（保存前调用）
     * 
     * @param params
     * @param lpn
     * @return void
     */
    public void checkAutoCreateLpn(DataRow params, String lpn) {
        // Fails with bs.msg.2183 when the LPN already has a stock row whose lpn_lock_type is not
        // 3.
        DataRow checkParams = DataRowImpl.create().setString("lpn", lpn);
        String sql = "select 1 from bs_lpn_stock where lpn=:lpn and lpn_lock_type<>3";
        if (this.masterDaoHelper.hasData(sql, checkParams))
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2183", new Object[] { checkParams.getString("lpn") })); 
    }

    /**
     * 校验条码是否重复（保存前调用）
     * 
     * @param params
     * @param lpns
     * @return void
     */
    public void checkAutoCreateLpn(DataRow params, List<String> lpns) {
        // The list is split into chunks of 50 by BsUtils.splitList and queried with one IN query
        // per chunk. The first chunk with a hit ends the loop, and the first lpn it returns is
        // named in bs.msg.2183.
        List<List<String>> lists = BsUtils.splitList(lpns, 50);
        for (List<String> list : lists) {
            DataRow checkParams = DataRowImpl.create().setObject("lpn_list", list);
            String sql = "select lpn from bs_lpn_stock where lpn in (:lpn_list) and lpn_lock_type<>3";
            DataTable dataTable = this.masterDaoHelper.select(sql, checkParams);
            if (dataTable.isNotEmpty())
                throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2183", new Object[] { dataTable.get(0).getString("lpn") })); 
        } 
    }
}
