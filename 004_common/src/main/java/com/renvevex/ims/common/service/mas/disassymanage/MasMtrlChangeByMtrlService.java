/*
 * Drives a step-by-step handheld material change against a change plan. A scanned storage
 * location, material, lot and quantity are each checked against the plan's open BE entries and
 * against matching usable stock; save then consumes that stock and produces the AF material. All
 * public methods share one params DataRow held by the caller. It carries the BE table under
 * CHANGE_MTRL_BE_TABLE, with the current entry at row 0, and picks up group_no, mtrl_code,
 * is_step, default_qty and ds_lpn_stock_table as the steps run. The expected order is
 * getPdaMtrlBeByMtrlList, then checkStoreloc or checkMtrl, checkLotno for mg_type 3 entries,
 * checkQty, and finally save, which needs the stock table built by checkQty.
 */
package com.renvevex.ims.common.service.mas.disassymanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The helpers used throughout (checkHelper, masterDaoHelper, messageHelper, configHelper,
 * uuidHelper, requestHelper) are not declared here and are inherited. No method keeps state in
 * fields: every intermediate value travels in the params row, so two concurrent requests only
 * interact through the database.
 */
public class MasMtrlChangeByMtrlService extends BaseService {
    /**
     * Key for the DataTable of open BE entries. checkStoreloc, checkMtrl, getShowInfo and save all
     * read its row 0 as the entry being worked on, so the caller must keep the selected entry
     * first.
     */
    public static final String CHANGE_MTRL_BE_TABLE = "change_mtrl_be_table";
    /**
     * Key under which getMasChangeBeMtrlList returns the group's single AF row; save reads it back
     * through the same key.
     */
    public static final String CHANGE_MTRL_AF_ROW = "change_mtrl_af_row";
    @Autowired
    private BsService bsService;
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    /**
     * Supplies the lock lookup used by checkStoreloc and checkMtrl: when it returns is_lock y, the
     * material is rejected and the returned ts_code is named in the message.
     */
    @Autowired
    private WmsTsHdCustomService wmsTsHdCustomService;


    /**
     * 获取换料计划中未完成的BE物料列表(最多50条)，并附带同组其他物料
     */
    @Deprecated
    public DataRow getPdaMtrlBeByMtrlList(DataRow params) {
        // The result holds only the table under CHANGE_MTRL_BE_TABLE. getShowInfo calls this
        // method again to rebuild the list when the scanned material is not the current head.
        DataRow result = DataRowImpl.create();
        // Both keys are bound by name in the queries below, so they must be set before anything
        // runs; each row of the result then supplies its own keys to the per-row query.
        checkHelper.checkParamsAndGetValue(params, "org_code", 3, String.class);
        checkHelper.checkParamsAndGetValue(params, "mtrl_change_code", 3, String.class);

        // 获取物料(含规格批号信息)列表
        String sql = "select * from (\n" +
                "  select m.global_id,m.org_code,m.mtrl_change_code,m.group_no,m.mtrl_code,m.change_qty,m.dosage,m.lotno,m.sku_code,\n" +
                "m.heat_code,m.cast_no,m.frgd_lotno,m.uncmp_qty,m.cmp_qty,m.remark,m.created_by,m.created_date,m.updated_by,m.updated_date,\n" +
                "b.mtrl_name,b.mtrl_desc,h.sku_name,row_number() over(order by 1) rw\n" +
                "  from mas_mtrl_change_mtrl_be m\n" +
                "  inner join bs_mtrl b on m.org_code=b.org_code and m.mtrl_code=b.mtrl_code\n" +
                "  left join bs_mtrl_sku_hd h on m.org_code=h.org_code and m.mtrl_code=h.mtrl_code and m.sku_code=h.sku_code \n" +
                "  where m.org_code=:org_code \n" +
                "  and m.mtrl_change_code=:mtrl_change_code \n" +
                "  and b.mg_type<>1 \n" +
                "  and m.uncmp_qty>0  \n" +
                "  order by m.group_no,m.mtrl_code\n" +
                ")x\n" +
                "where x.rw <=50";
        // The inner query numbers rows with row_number and the outer filter keeps rw <= 50. Rows
        // need uncmp_qty > 0 and a material whose mg_type is not 1. The inner join to bs_mtrl
        // drops entries whose material is missing there, while the left join to the SKU header
        // keeps rows without a SKU and gives them a null sku_name.
        DataTable dataTable = masterDaoHelper.select(sql, params);


        // Runs one extra query per returned row, so a full list costs 50 further round trips. Each
        // row is passed as the bind source, supplying its own org_code, mtrl_change_code, group_no
        // and mtrl_code.
        for (DataRow dataRow : dataTable.getRows()) {
            StringBuilder stringBuilder = new StringBuilder("select \n");
            // The aggregate function depends on the database: listagg for DM and Oracle,
            // string_agg for PostgreSQL. Both join the codes with '、'.
            if (configHelper.getDatabaseType() == DatabaseType.DM || configHelper.getDatabaseType() == DatabaseType.ORACLE) {
                stringBuilder.append("listagg(m.mtrl_code,'、') mtrl_code_list \n");
            } else if (configHelper.getDatabaseType() == DatabaseType.POSTGRESQL) {
                stringBuilder.append("string_agg(m.mtrl_code,'、') mtrl_code_list \n");
            }

            stringBuilder.append("from mas_mtrl_change_mtrl_be m \n");
            stringBuilder.append("inner join bs_mtrl b on m.org_code=b.org_code and m.mtrl_code=b.mtrl_code \n");
            stringBuilder.append("where m.org_code=:org_code and m.mtrl_change_code=:mtrl_change_code and m.group_no=:group_no\n");
            // Excludes the row's own material and mg_type 1 materials, so mtrl_code_list names
            // only the other open entries of the same group. When there are none, the aggregate
            // still returns one row, with a null list.
            stringBuilder.append("and m.uncmp_qty > 0 and m.mtrl_code != :mtrl_code and b.mg_type <> 1\n");

            DataRow row = masterDaoHelper.selectOne(stringBuilder.toString(), dataRow);
            // Written into the row of the returned table itself, so the caller sees the sibling
            // list beside each entry.
            dataRow.setString("mtrl_code_list", row.getString("mtrl_code_list"));
        }

        result.setObject(CHANGE_MTRL_BE_TABLE, dataTable);
        return result;
    }


    /**
     * 获取换料计划AF料的相关信息
     */
    @Deprecated
    public DataRow getMasChangeBeMtrlList(DataRow changeMtrlRow) {
        // Reads the group's entry from mas_mtrl_change_mtrl_af and joins bs_mtrl to get mg_type,
        // pack_qty and mtrl_ptype. save relies on these values for label creation and packing.
        DataRow result = DataRowImpl.create();
        checkHelper.checkParamsAndGetValue(changeMtrlRow, "org_code", 3, String.class);
        checkHelper.checkParamsAndGetValue(changeMtrlRow, "mtrl_change_code", 3, String.class);
        checkHelper.checkParamsAndGetValue(changeMtrlRow, "group_no", 3, String.class);

        String sql = "select a.org_code,a.mtrl_change_code,a.change_qty,a.group_no,a.cmp_qty,a.uncmp_qty,a.lotno,a.sku_code,a.mtrl_code,a.heat_code,a.cast_no,a.frgd_lotno,b.mtrl_name,b.mtrl_desc,b.mg_type,b.pack_qty,b.mtrl_ptype \n" +
                "from mas_mtrl_change_mtrl_af a\n" +
                "inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n" +
                "where a.org_code=:org_code \n" +
                "and a.mtrl_change_code=:mtrl_change_code \n" +
                "and a.group_no = :group_no";
        // A null result means the group has no AF entry, and the method stops with smt.msg.1307.
        // Because save calls this method, no stock is touched for a group without an AF target.
        DataRow afMtrlRow = masterDaoHelper.selectOne(sql, changeMtrlRow);
        if (afMtrlRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.1307"));
        }

        result.setObject(CHANGE_MTRL_AF_ROW, afMtrlRow);
        return result;
    }


    /**
     * 库位校验
     */
    @Deprecated
    public void checkStoreloc(DataRow params) {
        // All four keys must be present. The same params row is then passed to checkData as the
        // lookup key for bs_storeloc and for mas_mtrl_change.
        String orgCode = checkHelper.checkDataRowAndGetValue(params, "org_code", 3, String.class);
        String mtrlChangeCode = checkHelper.checkDataRowAndGetValue(params, "mtrl_change_code", 3, String.class);
        String storelocCode = checkHelper.checkDataRowAndGetValue(params, "storeloc_code", 3, String.class);
        String storeCode = checkHelper.checkDataRowAndGetValue(params, "store_code", 3, String.class);

        // The result is tested for null before it is read, and a location whose is_valid is n is
        // rejected next; both messages name the location, org and store.
        DataRow dsStoreloc = checkHelper.checkData("bs_storeloc", params, 0L);
        BusinessAssertion.isFalse(dsStoreloc == null, messageHelper.getAsFormat("mas.msg.1022", storelocCode, orgCode, storeCode));
        BusinessAssertion.isFalse("n".equals(dsStoreloc.getString("is_valid")), messageHelper.getAsFormat("mas.msg.1023", storelocCode, orgCode, storeCode));

        // 带有cust_code时追加对应的校验位
        long checkType = 3585L;
        // When params carries a non-empty cust_code, bit 0x2000 is OR'd into the base flag value,
        // so the plan lookup runs checkData with a different flag set.
        if (params.existsAndNotEmpty("cust_code")) {
            checkType = checkType | 0x2000L;
        }
        DataRow dsMasMtrlChange = checkHelper.checkData("mas_mtrl_change", params, checkType);
        // The location's store must equal the plan's store. StringUtils.equals compares
        // null-safely, so two null store codes count as equal.
        boolean storelocBool = StringUtils.equals(dsStoreloc.getString("store_code"), dsMasMtrlChange.getString("store_code"));
        BusinessAssertion.isTrue(storelocBool, messageHelper.getAsFormat("mas.msg.1008", storelocCode, dsStoreloc.getString("store_code"), mtrlChangeCode, dsMasMtrlChange.getString("store_code")));

        // 先判断该库位是否有有效的数据
        String sql = "select s.mtrl_code \n" +
                "from bs_lpn_stock s\n" +
                "where s.storeloc_code =:storeloc_code \n" +
                "and s.lpn_qty >0 and s.qlty_stat <> 1 and s.is_scrap ='n'\n" +
                " and s.loc_stat=1 and s.lpn_lock_type=0 and s.is_rc='n'\n" +
                "Group by s.mtrl_code";
        // This first query only proves that the location holds usable stock: positive lpn_qty,
        // qlty_stat not 1, not scrapped, loc_stat 1, lpn_lock_type 0 and is_rc n. Grouping gives
        // one row per material, and an empty result raises mas.msg.1009.
        DataTable mtrlList = masterDaoHelper.select(sql, params);
        BusinessAssertion.isTrue(mtrlList.isNotEmpty(), messageHelper.getAsFormat("mas.msg.1009", storelocCode));

        //判断换料计划物料是否包含库位的物料
        DataTable mtrlBeList = params.getObject(CHANGE_MTRL_BE_TABLE, DataTable.class);
        // Row 0 of the BE table is the current entry. Its group_no is copied into params because
        // the next query and every later step bind :group_no.
        DataRow changeMtrlBeRow = mtrlBeList.get(0);
        params.setObject("group_no", changeMtrlBeRow.getObject("group_no"));
        // Matches the group's open BE entries against stock on this location. Nulls on both sides
        // are mapped to '-', so an entry without a lot matches stock without a lot, while an entry
        // with a lot matches only stock carrying that same lot. cast_no, heat_code and frgd_lotno
        // come from the optional bs_lpn_stock_mas row through a left join, so stock without that
        // row counts as '-' for all three.
        sql = "select wm.uncmp_qty,m.mtrl_code,m.mg_type,sum(s.lpn_qty) lpn_qty\n" +
                "from mas_mtrl_change_mtrl_be wm \n" +
                "inner join bs_lpn_stock s on s.mtrl_code =wm.mtrl_code and s.org_code =wm.org_code\n" +
                "left join bs_lpn_stock_mas st on st.lpn_id =s.lpn_id \n" +
                "join bs_mtrl m on m.mtrl_code =wm.mtrl_code and m.org_code =wm.org_code\n" +
                " where  wm.mtrl_change_code=:mtrl_change_code  \n" +
                "and wm.uncmp_qty>0 \n" +
                "And wm.org_code=:org_code\n" +
                "and wm.group_no=:group_no\n" +
                "and m.mg_type !=1\n" +
                "and s.storeloc_code =:storeloc_code  \n" +
                "and s.lpn_qty >0 and s.qlty_stat <> 1 and s.is_scrap ='n'\n" +
                "and s.loc_stat=1 and s.lpn_lock_type=0 and s.is_rc='n'\n" +
                " and case when s.sku_code is null then N'-' else s.sku_code end =case when wm.sku_code is null then N'-' else wm.sku_code end\n" +
                "and case when s.lotno is null then N'-' else s.lotno end =case when wm.lotno is null then N'-' else wm.lotno end\n" +
                "and case when st.cast_no is null then N'-' else st.cast_no end =case when wm.cast_no is null then N'-' else wm.cast_no end\n" +
                "and case when st.heat_code is null then N'-' else st.heat_code end =case when wm.heat_code is null then N'-' else wm.heat_code end\n" +
                "and case when st.frgd_lotno is null then N'-' else st.frgd_lotno end =case when wm.frgd_lotno is null then N'-' else wm.frgd_lotno end\n" +
                " group by wm.uncmp_qty,m.mtrl_code,m.mg_type";
        DataTable mtrlchangeList = masterDaoHelper.select(sql, params);
        // Fails when nothing on the location fits the current group; the message names the
        // location, the plan and the group.
        BusinessAssertion.isTrue(mtrlchangeList.isNotEmpty(), messageHelper.getAsFormat("mas.msg.1010", storelocCode, mtrlChangeCode, params.getString("group_no")));
        if (mtrlchangeList.size() > 0) {
            params.setObject("is_step", "scan_mtrl");
        } else {
            String mtrlCode = mtrlchangeList.get(0).getString("mtrl_code");
            DataRow tsP = DataRowImpl.create();
            tsP.setObject("aorg_code", orgCode);
            tsP.setObject("amtrl_code", mtrlCode);
            tsP.setObject("astore_code", dsStoreloc.getObject("store_code"));
            tsP.setObject("astoresub_code", null);
            tsP.setObject("astorerack_code", null);
            tsP.setObject("astoreloc_code", null);
            tsP.setObject("acust_code", null);
            tsP.setObject("asku_code", null);
            DataRow infoForRo = wmsTsHdCustomService.getMtrlLockInfoForRo(tsP);
            if ("y".equals(infoForRo.getString("is_lock"))) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1812", mtrlCode, infoForRo.getString("ts_code")));
            }

            int bsp132 = bsOrgPrmService.getInt(orgCode, "bsp132", true);
            int bsp035 = bsOrgPrmService.getInt(orgCode, "bsp035", true);

            if (1 == (bsp132) && (2 == bsp035)) {
                ckStoreBondedEqMtrlF(orgCode, mtrlCode, dsStoreloc.getString("store_code"));
            }

            params.setObject("mtrl_code", mtrlCode);
            if (mtrlchangeList.get(0).getInt("mg_type") == 3) {
                params.setObject("is_step", "scan_lotno");
            } else {
                params.setObject("is_step", "input_qty");
            }
        }
    }

    /**
     * Rejects the material when wms_bs_mtrl marks it bonded, and rejects the store when bs_store
     * marks it bonded. A material with no wms_bs_mtrl row passes the first test. Callers invoke
     * this only when org parameter bsp132 is 1 and bsp035 is 2.
     */
    private void ckStoreBondedEqMtrlF(String orgCode, String mtrlCode, String storeCode) {
        DataRow in = new DataRowImpl();
        in.setObject("org_code", orgCode);
        in.setObject("mtrl_code", mtrlCode);
        String sql = "select org_code,mtrl_code,is_bonded from wms_bs_mtrl where org_code =:org_code and mtrl_code =:mtrl_code";
        DataRow mtrlRow = masterDaoHelper.selectOne(sql, in);

        if (null != mtrlRow && "y".equals(mtrlRow.getString("is_bonded"))) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.1027", mtrlCode));
        }

        DataRow storeParam = DataRowImpl.create();
        storeParam.setString("org_code", orgCode);
        storeParam.setString("store_code", storeCode);
        DataRow srcStoreDataRow = checkHelper.checkData("bs_store", storeParam, 9L);
        // The message is filled with the localized column names of store and material together
        // with both codes, so the user sees which pair clashed.
        if ("y".equals(srcStoreDataRow.getString("is_bonded"))) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0827", messageHelper.get("column.store_code"), storeCode, messageHelper.get("column.mtrl_code"), mtrlCode));
        }
    }

    /**
     * 物料校验
     */
    @Deprecated
    public void checkMtrl(DataRow params) {
        // store_code is required as well, because the bonded check and getLpnList both read it
        // from params.
        String orgCode = checkHelper.checkDataRowAndGetValue(params, "org_code", 3, String.class);
        String mtrlChangeCode = checkHelper.checkDataRowAndGetValue(params, "mtrl_change_code", 3, String.class);
        String mtrlCode = checkHelper.checkDataRowAndGetValue(params, "mtrl_code", 3, String.class);
        String storeCode = checkHelper.checkDataRowAndGetValue(params, "store_code", 3, String.class);
        // The scanned material must exist in bs_mtrl. Its name and description are copied into
        // params so the next screen can show them.
        DataRow dataRow = checkHelper.checkData("bs_mtrl", params, 9L);
        params.setString("mtrl_name", dataRow.getString("mtrl_name"));
        params.setString("mtrl_desc", dataRow.getString("mtrl_desc"));

        int bsp132 = bsOrgPrmService.getInt(orgCode, "bsp132", true);
        int bsp035 = bsOrgPrmService.getInt(orgCode, "bsp035", true);

        // This is the same org-parameter gate as in checkStoreloc: the bonded checks apply only
        // when bsp132 is 1 and bsp035 is 2.
        if (1 == (bsp132) && (2 == bsp035)) {
            ckStoreBondedEqMtrlF(orgCode, mtrlCode, storeCode);
        }

        //判断换料计划物料是否包含库位的物料
        DataTable mtrlBeList = params.getObject(CHANGE_MTRL_BE_TABLE, DataTable.class);
        DataRow changeMtrlBeRow = mtrlBeList.get(0);
        // group_no comes from row 0 of the BE table, so the scanned material must belong to the
        // group of the entry currently shown, not to just any group of the plan.
        params.setObject("group_no", changeMtrlBeRow.getObject("group_no"));

        // Finds the open BE entry for this material in that group. Materials with mg_type 1 are
        // never returned by getChangeMtrlInfo, so scanning one fails here with mas.msg.1011.
        DataRow changeMtrlInfo = getChangeMtrlInfo(params);
        BusinessAssertion.isFalse(changeMtrlInfo == null, messageHelper.getAsFormat("mas.msg.1011", mtrlCode, mtrlChangeCode, changeMtrlBeRow.getObject("group_no")));

        // The lock lookup is scoped to organization, material and the plan's store. Sub-store,
        // rack, location, customer and SKU are passed as null.
        DataRow tsP = DataRowImpl.create();
        tsP.setObject("aorg_code", orgCode);
        tsP.setObject("amtrl_code", mtrlCode);
        tsP.setObject("astore_code", changeMtrlInfo.getObject("store_code"));
        tsP.setObject("astoresub_code", null);
        tsP.setObject("astorerack_code", null);
        tsP.setObject("astoreloc_code", null);
        tsP.setObject("acust_code", null);
        tsP.setObject("asku_code", null);
        DataRow infoForRo = wmsTsHdCustomService.getMtrlLockInfoForRo(tsP);
        if ("y".equals(infoForRo.getString("is_lock"))) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1812", mtrlCode, infoForRo.getString("ts_code")));
        }
        //如果是批号管理，直接扫描批号
        if (3 == changeMtrlInfo.getInt("mg_type")) {
            // For mg_type 3 no stock sum is computed here; checkLotno sets default_qty once the
            // lot is scanned.
            params.setObject("is_step", "scan_lotno");
        } else {
            //获取库存信息
            DataTable lpnList = getLpnList(changeMtrlInfo, params, 2);
            // With mgType 2, getLpnList adds no expiry filter, and the location filter applies
            // only if params holds storeloc_code. An empty result raises mas.msg.1012.
            BusinessAssertion.isTrue(lpnList.isNotEmpty(), messageHelper.getAsFormat("mas.msg.1012", mtrlCode));
            // The matching stock is summed into default_qty as the suggested input, e.g. LPNs of
            // 20 and 50 give 70.
            BigDecimal lpnQty = lpnList.stream().map(o -> o.getNumeric("lpn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            params.setObject("default_qty", lpnQty);
            params.setObject("is_step", "input_qty");
        }
        // Moves the scanned material's entry to row 0 of the BE table, so checkQty and save work
        // on that entry.
        this.getShowInfo(params);
    }

    @Deprecated
    public void getShowInfo(DataRow params) {
        // Changes the caller's BE table in place. If row 0 already holds the scanned mtrl_code, it
        // returns at once and nothing is re-queried.
        DataTable mnMdDtTable = params.getObject(CHANGE_MTRL_BE_TABLE, DataTable.class);
        DataRow selMnDtRow = mnMdDtTable.get(0);
        if (selMnDtRow.getString("mtrl_code").equals(params.getString("mtrl_code"))) {
            return;
        }

        // Rebuilds the list from the database, so entries completed in the meantime are gone. An
        // empty list stops the flow with common.not.data.operator.
        DataTable dataTable = getPdaMtrlBeByMtrlList(params).getObject(CHANGE_MTRL_BE_TABLE, DataTable.class);
        if (dataTable.isEmpty()) {
            throw new BusinessException(messageHelper.get("common.not.data.operator"));
        }

        // rownum counts the position in the fresh list. Example: if the scanned material is the
        // third row, the old row 0 is removed and the found row, tagged rownum 2, is put at index
        // 0. The old head is not reinserted, and when no row matches, the table stays as it was.
        int rownum = 0;
        for (DataRowImpl row : dataTable.getRows()) {
            if (row.getString("mtrl_code").equals(params.getString("mtrl_code"))) {
                mnMdDtTable.remove(0);
                row.setString("rownum", String.valueOf(rownum));
                mnMdDtTable.getRows().add(0, row);
                break;
            }
            rownum++;
        }
    }


    /**
     * 批号校验
     */
    @Deprecated
    public void checkLotno(DataRow params) {
        // Relies on mtrl_code and group_no already being in params from checkMtrl, because
        // getChangeMtrlInfo binds both.
        checkHelper.checkDataRowAndGetValue(params, "org_code", 3, String.class);
        String mtrlChangeCode = checkHelper.checkDataRowAndGetValue(params, "mtrl_change_code", 3, String.class);
        String lotno = checkHelper.checkDataRowAndGetValue(params, "lotno", 3, String.class);


        //判断换料计划物料是否包含库位的物料
        DataRow changeMtrlInfo = getChangeMtrlInfo(params);
        // A null entry means the material is no longer open in the group, for example because
        // another save completed it.
        BusinessAssertion.isFalse(changeMtrlInfo == null, messageHelper.getAsFormat("mas.msg.1013"));
        // The scanned lot must equal the entry's lot exactly. A mismatch raises mas.msg.1014,
        // which shows both lots along with the plan, group and material.
        boolean lotnoBool = StringUtils.equals(changeMtrlInfo.getString("lotno"), lotno);
        BusinessAssertion.isTrue(lotnoBool, messageHelper.getAsFormat("mas.msg.1014", lotno, mtrlChangeCode, params.getObject("group_no"), changeMtrlInfo.getObject("mtrl_code"), changeMtrlInfo.getObject("lotno")));

        //根据批号获取库存信息
        DataTable lpnList = getLpnList(changeMtrlInfo, params, 3);
        // mgType 3 makes getLpnList drop stock whose exp_date is at or before the server time;
        // stock with a null exp_date is kept.
        BusinessAssertion.isTrue(lpnList.isNotEmpty(), messageHelper.getAsFormat("mas.msg.1015", lotno));
        // The sum of the unexpired matching stock becomes default_qty for the quantity step.
        BigDecimal lpnQty = lpnList.stream().map(o -> o.getNumeric("lpn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
        params.setObject("default_qty", lpnQty);
    }


    /**
     * 数量校验
     */
    @Deprecated
    public void checkQty(DataRow params) {
        // Last check before save. It validates qty, caps it by need and stock, and decides which
        // LPNs the quantity consumes, storing them under ds_lpn_stock_table.
        checkHelper.checkDataRowAndGetValue(params, "org_code", 3, String.class);
        String mtrlChangeCode = checkHelper.checkDataRowAndGetValue(params, "mtrl_change_code", 3, String.class);
        String mtrlCode = checkHelper.checkDataRowAndGetValue(params, "mtrl_code", 3, String.class);
        BigDecimal qty = checkHelper.checkDataRowAndGetValue(params, "qty", 3, BigDecimal.class);
        // Zero and negative quantities are rejected before the scale test.
        if (NumberUtils.lessEqual(qty, BigDecimal.ZERO)) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.greater.zero", messageHelper.get("column.qty") + messageHelper.get("common.colon") + NumberUtils.toStr(qty)));
        }

        // A value with more decimal places than the precision of ColumnDescDef.QTY raises a
        // SystemException rather than a BusinessException.
        if (qty.scale() > ColumnDescDef.QTY.getPrecision()) {
            throw new SystemException(messageHelper.getAsFormat("common.column.value.decimal.overflow", messageHelper.getColumn("qty") + messageHelper.get("common.colon") + NumberUtils.toStr(qty), ColumnDescDef.QTY.getPrecision()));
        }

        //获取换料BE分录信息
        String sql = "select wm.sku_code,wm.lotno,wm.cast_no,wm.heat_code,wm.frgd_lotno,wm.uncmp_qty,w.store_code\n" +
                "from mas_mtrl_change_mtrl_be wm \n" +
                "join mas_mtrl_change w on w.org_code=wm.org_code and w.mtrl_change_code=wm.mtrl_change_code \n" +
                "join bs_mtrl m on m.mtrl_code =wm.mtrl_code and m.org_code =wm.org_code\n" +
                "where wm.mtrl_change_code=:mtrl_change_code  \n" +
                "and wm.uncmp_qty > 0 \n" +
                "and wm.mtrl_code =:mtrl_code  \n" +
                "and wm.group_no =:group_no\n" +
                "and wm.org_code =:org_code";
        // Unlike getChangeMtrlInfo, this query does not exclude mg_type 1 and also returns
        // uncmp_qty, which caps the quantity below. A null result raises mas.msg.1013.
        DataRow changeMtrlInfo = masterDaoHelper.selectOne(sql, params);

        BusinessAssertion.isFalse(changeMtrlInfo == null, messageHelper.getAsFormat("mas.msg.1013"));


        //获取物料库存
        DataTable lpnList = getLpnList(changeMtrlInfo, params, 3);
        // getLpnList is called with mgType 3 here for every material type, so only unexpired stock
        // counts toward the maximum.
        BusinessAssertion.isTrue(lpnList.isNotEmpty(), messageHelper.getAsFormat("mas.msg.1012", mtrlCode));
        BigDecimal uncmpQty = changeMtrlInfo.getNumeric("uncmp_qty");
        BigDecimal lpnQty = lpnList.stream().map(o1 -> o1.getNumeric("lpn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // The upper bound is the smaller of what the BE entry still needs and what stock holds.
        // Example: uncmp_qty 40 and stock 20 + 50 = 70 give maxQty 40, so qty 45 fails with the
        // range message.
        BigDecimal maxQty = NumberUtils.min(uncmpQty, lpnQty);

        // The greater-than-zero half repeats the earlier check; the rule that can still fail here
        // is qty <= maxQty.
        boolean flag = NumberUtils.greater(qty, BigDecimal.ZERO) && NumberUtils.lessEqual(qty, maxQty);
        if (!flag) {
            String mess = messageHelper.get("column.qty") + messageHelper.get("common.colon") + NumberUtils.toStr(qty);
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.range.error.2", mess, BigDecimal.ZERO, maxQty));
        }

        //处理多笔库存的情况
        DataTable dsLpnStockTable = new DataTable();
        for (DataRowImpl row : lpnList.getRows()) {
            boolean greaterQty = NumberUtils.greater(row.getNumeric("lpn_qty"), qty);
            if (greaterQty) {
                row.setObject("split_qty", NumberUtils.subtract(row.getNumeric("lpn_qty"), qty));
                dsLpnStockTable.add(row);
                break;
            } else {
                qty = NumberUtils.subtract(qty, row.getNumeric("lpn_qty"));
                dsLpnStockTable.add(row);
            }

            if (NumberUtils.equal(qty, BigDecimal.ZERO)) {
                break;
            }
        }
        // save reads this table. Rows without split_qty are consumed whole, and at most one row
        // carries split_qty, because the loop breaks right after adding it.
        params.setObject("ds_lpn_stock_table", dsLpnStockTable);
    }


    /**
     * 单据保存之前效验
     */
    @Deprecated
    public void checkBeforeSave(DataRow params) {
        // Re-runs each step check whose input is present, in the order location, material, lot.
        // checkStoreloc and checkMtrl set group_no, which checkLotno needs, and checkMtrl may
        // reorder the BE table. checkQty is not part of this sequence.
        if (params.existsAndNotEmpty("storeloc_code")) {
            checkStoreloc(params);
        }

        if (params.existsAndNotEmpty("mtrl_code")) {
            checkMtrl(params);
        }

        if (params.existsAndNotEmpty("lotno")) {
            checkLotno(params);
        }
    }

    /**
     * Builds its own bind row: store and material come from params, and the five tracking
     * attributes come from the change entry. A null attribute is replaced by '-' to match the
     * SQL's CASE mapping of null stock values to N'-'.
     */
    private DataTable getLpnList(DataRow changeMtrlInfo, DataRow params, int mgType) {
        DataRow p = DataRowImpl.create();
        p.setObject("store_code", params.getObject("store_code"));
        p.setObject("mtrl_code", params.getObject("mtrl_code"));
        if (changeMtrlInfo.existsAndIsNull("sku_code")) {
            p.setObject("sku_code", "-");
        } else {
            p.setObject("sku_code", changeMtrlInfo.getObject("sku_code"));
        }

        if (changeMtrlInfo.existsAndIsNull("lotno")) {
            p.setObject("lotno", "-");
        } else {
            p.setObject("lotno", changeMtrlInfo.getObject("lotno"));
        }

        if (changeMtrlInfo.existsAndIsNull("cast_no")) {
            p.setObject("cast_no", "-");
        } else {
            p.setObject("cast_no", changeMtrlInfo.getObject("cast_no"));
        }

        if (changeMtrlInfo.existsAndIsNull("heat_code")) {
            p.setObject("heat_code", "-");
        } else {
            p.setObject("heat_code", changeMtrlInfo.getObject("heat_code"));
        }

        if (changeMtrlInfo.existsAndIsNull("frgd_lotno")) {
            p.setObject("frgd_lotno", "-");
        } else {
            p.setObject("frgd_lotno", changeMtrlInfo.getObject("frgd_lotno"));
        }
        String storelocSql = "";
        // The location filter applies only when params carries storeloc_code. Without a scanned
        // location, the whole store is searched.
        if (params.existsAndNotEmpty("storeloc_code")) {
            storelocSql = "and s.storeloc_code =:storeloc_code";
            p.setObject("storeloc_code", params.getObject("storeloc_code"));
        }

        //批号管理时过滤已过有效期的库存
        String expSql = "";
        // Only mgType 3 adds the expiry condition, compared against the database server's current
        // time rather than the application clock.
        if (3 == mgType) {
            p.setObject("date", masterDaoHelper.getServerDateTime());
            expSql = "and (s.exp_date is null or s.exp_date >:date)";
        }

        //获取库存信息
        String sql = "select s.global_id,s.lpn_id,s.org_code,s.lpn,s.lpn_type,s.mtrl_code,s.init_lqty,s.lpn_qty,s.loc_stat,\n" +
                "s.qlty_stat,s.store_code,s.po_code,s.asn,s.storeloc_code,s.sup_code,s.sup_mtrl_code,s.lotno,s.erp_lotno,s.dc,\n" +
                "s.mf_date,s.mf_code,s.mf_mtrl_code,s.fifo_date,s.exp_date,s.ro_date,s.cust_code,s.cust_mtrl_code,s.is_scrap,\n" +
                "s.is_return,s.is_useup,s.msd_stat,s.sp_stat,s.scfm_code,s.ext_lpn,s.review_times,s.is_rc,s.lpn_lock_type,\n" +
                "s.ref_lock_code,s.sku_code,s.country_code,s.last_rt_date,s.remark,s.created_by,s.created_date,s.updated_by,s.updated_date\n" +
                "from bs_lpn_stock s \n" +
                "left join bs_lpn_stock_mas st on st.lpn_id =s.lpn_id \n" +
                " where s.store_code=:store_code\n" +
                "  and s.mtrl_code =:mtrl_code \n" + storelocSql + "\n" + expSql + "\n" +
                "and s.lpn_qty >0 and s.qlty_stat<>1 and s.is_scrap ='n'\n" +
                " and s.loc_stat=1 and s.lpn_lock_type=0 and s.is_rc='n'\n" +
                " and case when s.sku_code is null then N'-' else s.sku_code end =:sku_code\n" +
                "and case when s.lotno is null then N'-' else s.lotno end =:lotno\n" +
                "and case when st.cast_no is null then N'-' else st.cast_no end =:cast_no\n" +
                "and case when st.heat_code is null then N'-' else st.heat_code end =:heat_code\n" +
                "and case when st.frgd_lotno is null then N'-' else st.frgd_lotno end =:frgd_lotno";
        // Uses the same usable-stock conditions as checkStoreloc. The optional filters are added
        // to the SQL text with fixed bind names while their values stay bound parameters. The rows
        // returned carry the lpn_id, quantity, lock and location columns that save later updates.
        return masterDaoHelper.select(sql, p);
    }

    /**
     * Returns the open BE entry for the params' mtrl_code within the params' group_no, together
     * with the plan's store_code and the material's mg_type. Materials with mg_type 1 are
     * excluded, and callers treat null as not found.
     */
    private DataRow getChangeMtrlInfo(DataRow params) {
        String sql = "select wm.mtrl_code,wm.sku_code,wm.lotno,wm.cast_no,wm.heat_code,wm.frgd_lotno,w.store_code,m.mg_type \n" +
                "from mas_mtrl_change_mtrl_be wm \n" +
                "join mas_mtrl_change w on w.org_code=wm.org_code and w.mtrl_change_code=wm.mtrl_change_code \n" +
                "join bs_mtrl m on m.mtrl_code =wm.mtrl_code and m.org_code =wm.org_code\n" +
                "where wm.mtrl_change_code=:mtrl_change_code  \n" +
                "and wm.uncmp_qty > 0 \n" +
                "and m.mg_type <> 1\n" +
                "and wm.mtrl_code =:mtrl_code  \n" +
                "and wm.group_no =:group_no\n" +
                "and wm.org_code =:org_code";
        return masterDaoHelper.selectOne(sql, params);
    }


    /**
     * 单据保存
     */
    @Deprecated
    @MasterTransactional
    public void save(DataRow params) {
        // Expects params prepared by the step checks: CHANGE_MTRL_BE_TABLE with the current entry
        // at row 0, and ds_lpn_stock_table from checkQty.
        checkHelper.checkDataRowAndGetValue(params, "org_code", 3, String.class);
        checkHelper.checkDataRowAndGetValue(params, "mtrl_change_code", 3, String.class);
        checkHelper.checkDataRowAndGetValue(params, "store_code", 3, String.class);
        // The plan row is read once. Its cust_code goes onto the new LPNs, queue rows and BE
        // transactions, and its change_type picks the real-time or deferred branch.
        DataRow dsMtrlChange = checkHelper.checkData("mas_mtrl_change", params, 1L);
        params.setObject("cust_code", dsMtrlChange.getObject("cust_code"));


        DataTable mtrlList = params.getObject(CHANGE_MTRL_BE_TABLE, DataTable.class);
        DataRow dsMtrlChangeMtrlBe = mtrlList.get(0);
        params.setObject("group_no", dsMtrlChangeMtrlBe.getObject("group_no"));
        // Loads the group's AF entry; the call throws when the group has none, before any stock is
        // changed.
        DataRow beAndAf = getMasChangeBeMtrlList(params);
        DataRow afRow = beAndAf.getObject(CHANGE_MTRL_AF_ROW, DataRow.class);
        DataTable lpnInfoTable = params.getObject("ds_lpn_stock_table", DataTable.class);
        // Rows without split_qty are consumed whole.
        List<DataRowImpl> changeLpnTable = lpnInfoTable.stream().filter(row -> row.notExists("split_qty")).collect(Collectors.toList());
        DataRowImpl splitLpn = lpnInfoTable.stream().filter(row -> row.existsAndNotEmpty("split_qty")).findFirst().orElse(null);
        // Split case: updateSplitBsLpnStock leaves the consumed part on the original LPN and moves
        // split_qty to a new LPN. The in-memory row's lpn_qty is then cut to the consumed part
        // before it joins the list. Example: an LPN of 50 with split_qty 30 keeps 20 and a new LPN
        // holds 30.
        if (splitLpn != null) {
            DataRowImpl insertBsLpnStock = new DataRowImpl();
            updateSplitBsLpnStock(params, splitLpn, insertBsLpnStock);
            splitLpn.setObject("lpn_qty", NumberUtils.subtract(splitLpn.getNumeric("lpn_qty"), splitLpn.getNumeric("split_qty")));
            changeLpnTable.add(splitLpn);
        }

        // Total consumed quantity, e.g. 20 taken whole plus 20 from the split LPN gives 40. It
        // drives the BE booking and the AF quantity.
        BigDecimal lpnQty = changeLpnTable.stream().map(row -> row.getNumeric("lpn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
        for (int i = 0; i < changeLpnTable.size(); i++) {
            DataRow lpnInfo = changeLpnTable.get(i);
            // Reloads each LPN through checkData, so later updates use the stored lock, location
            // and quantity values instead of the client's copy.
            lpnInfo = checkHelper.checkData("bs_lpn_stock", lpnInfo, 1L);
            //更新换料计划-BE分录
            if (i == 0) {
                // Booked once, on the first pass, with the full total. In the deferred branch this
                // must happen before the open-entry query, so that the query sees this entry's
                // reduced uncmp_qty.
                updateMasMtrlChangeMtrlBe(dsMtrlChangeMtrlBe, lpnQty);
            }

            //实时
            if (1 == dsMtrlChange.getInt("change_type")) {
                //更新物料库存
                updateBsLpnStock(lpnInfo, params);

                //插入物料批次储位记录
                dsMtrlChangeMtrlBe.setObject("mtrl_change_type", 1);
                // change_type 1 empties each consumed LPN at once. The link row written here has
                // type 1 and status 1, tying the LPN to the plan group as already settled.
                insertMasMtrlChangeLpn(dsMtrlChangeMtrlBe, lpnInfo, 1);

                //插入物料流水-BE
                insertBsMtrlTranBe(lpnInfo, params);

                //插入库位流水
                if (lpnInfo.existsAndNotEmpty("storeloc_code")) {
                    // A location movement is written only for LPNs that still had a storeloc_code
                    // when they were reloaded.
                    insertBsStorelocTran(params, lpnInfo);
                }

                //插入新标签
                if (i == 0) {
                    // Packing into several LPNs needs an AF material with mg_type 1 and pack_qty
                    // above zero. Otherwise a single LPN holds the whole converted quantity.
                    if (1 == afRow.getInt("mg_type") && !NumberUtils.lessEqual(afRow.getNumeric("pack_qty"), BigDecimal.ZERO)) {
                        //正整数才拆包
                        insertBsLpnStockByTow(1, lpnInfo, params, afRow, lpnQty, dsMtrlChangeMtrlBe);
                    } else {
                        insertBsLpnStockByOne(1, lpnInfo, params, afRow, lpnQty, dsMtrlChangeMtrlBe);
                    }
                }
                //事后
            } else {
                //判断该组是否还有未完成的BE分录，有则只锁定库存
                String sql = "select 1 from mas_mtrl_change_mtrl_be \n" +
                        "where uncmp_qty>0 and group_no=:group_no and mtrl_change_code = :mtrl_change_code and org_code =:org_code";
                // Deferred path: while any BE entry of the group still has uncmp_qty > 0, the
                // stock is only locked, and the group is settled by the save that completes its
                // last entry.
                Boolean hasData = masterDaoHelper.hasData(sql, params);
                if (hasData) {
                    //锁定物料库存
                    DataRow updateLpnStock = DataRowImpl.create();
                    // Lock type 7, with the plan code as ref_lock_code, reserves the LPN. The old_
                    // values carry what was read before the change. The log has no quantity
                    // fields, because this update row sets no lpn_qty.
                    updateLpnStock.setObject("lpn_lock_type", 7);
                    updateLpnStock.setObject("ref_lock_code", params.getObject("mtrl_change_code"));
                    updateLpnStock.setObject("old_lpn_lock_type", lpnInfo.getObject("lpn_lock_type"));
                    updateLpnStock.setObject("old_ref_lock_code", lpnInfo.getObject("ref_lock_code"));
                    updateLpnStock.setObject("old_lpn_id", lpnInfo.getObject("lpn_id"));
                    masterDaoHelper.updateTable("bs_lpn_stock", updateLpnStock);
                    insertBsLog(updateLpnStock, lpnInfo, params);

                    //插入物料批次储位记录
                    dsMtrlChangeMtrlBe.setObject("mtrl_change_type", 1);
                    // Status 0 marks the link as pending. The settling pass later finds it through
                    // the link table and sets it to 1.
                    insertMasMtrlChangeLpn(dsMtrlChangeMtrlBe, lpnInfo, 0);
                } else {
                    //插入物料批次储位记录
                    dsMtrlChangeMtrlBe.setObject("mtrl_change_type", 1);
                    // The settling save links its own LPN as settled before the query below, so
                    // that LPN is emptied in the same pass as the earlier locked ones.
                    insertMasMtrlChangeLpn(dsMtrlChangeMtrlBe, lpnInfo, 1);

                    //更新物料库存
                    sql = "select b.lpn_lock_type,b.ref_lock_code,b.lpn_qty,b.loc_stat,b.storeloc_code,b.ext_lpn,\n" +
                            "b.lpn_id,b.org_code,b.mtrl_code,b.lpn,b.store_code,b.lotno,b.sku_code,\n" +
                            "a.mtrl_change_code,a.lpn_change_stat from mas_mtrl_change_lpn a\n" +
                            "left join bs_lpn_stock b on a.lpn_id = b.lpn_id \n" +
                            "where a.org_code =:org_code and a.mtrl_change_code =:mtrl_change_code and a.group_no =:group_no and a.mtrl_change_type = 1";
                    // Reads every type-1 link of the group: those locked by earlier saves, those
                    // already settled, and the one just inserted. Each linked LPN is emptied and
                    // gets its own BE transaction.
                    DataTable dataTable = masterDaoHelper.select(sql, params);

                    dataTable.forEach(row -> {
                        updateBsLpnStock(row, params);
                        // Only pending links are flipped to 1; links already at 1 keep their
                        // status.
                        if (0 == row.getInt("lpn_change_stat")) {
                            updateMasMtrlChangeLpn(row);
                        }

                        //插入物料流水-BE
                        insertBsMtrlTranBe(row, params);
                    });

                    //插入库位流水
                    if (lpnInfo.existsAndNotEmpty("storeloc_code")) {
                        insertBsStorelocTran(params, lpnInfo);
                    }

                    //插入新标签
                    if (i == 0) {
                        // With changeType 2, the packing variant takes the AF entry's change_qty,
                        // while the single-LPN variant still divides this save's total by dosage.
                        if (1 == afRow.getInt("mg_type") && !NumberUtils.lessEqual(afRow.getNumeric("pack_qty"), BigDecimal.ZERO)) {
                            //正整数才拆包
                            insertBsLpnStockByTow(2, lpnInfo, params, afRow, lpnQty, dsMtrlChangeMtrlBe);
                        } else {
                            insertBsLpnStockByOne(2, lpnInfo, params, afRow, lpnQty, dsMtrlChangeMtrlBe);
                        }
                    }
                }
            }
        }

        // Recomputes the plan status after all entries are written, so the open-entry test sees
        // this save's BE booking.
        updateMasMtrlChange(dsMtrlChange);
        // Reports the consumed total back to the caller.
        params.setObject("history_change_qty", lpnQty);
    }


    /**
     * Sets lpn_change_stat to 1 for the link given by org, plan and lpn_id; the old_ values hold
     * the state that was read.
     */
    private void updateMasMtrlChangeLpn(DataRowImpl row) {
        DataRow p = DataRowImpl.create();
        p.setObject("lpn_change_stat", 1);
        p.setObject("old_lpn_change_stat", row.getObject("lpn_change_stat"));
        p.setObject("old_org_code", row.getObject("org_code"));
        p.setObject("old_mtrl_change_code", row.getObject("mtrl_change_code"));
        p.setObject("old_lpn_id", row.getObject("lpn_id"));
        masterDaoHelper.updateTable("mas_mtrl_change_lpn", p);
    }


    /**
     * Keeps lpn_qty - split_qty on the original LPN and creates a copy holding split_qty. Example:
     * lpn_qty 50 with split_qty 30 leaves the original at 20 and gives the new LPN 30.
     */
    private void updateSplitBsLpnStock(DataRow params, DataRow lpnInfo, DataRow insertBsLpnStock) {
        DataRow updateBsLpnStock = DataRowImpl.create();
        updateBsLpnStock.setObject("lpn_qty", NumberUtils.subtract(lpnInfo.getNumeric("lpn_qty"), lpnInfo.getNumeric("split_qty")));
        updateBsLpnStock.setObject("old_lpn_qty", lpnInfo.getObject("lpn_qty"));
        updateBsLpnStock.setObject("old_lpn_id", lpnInfo.getObject("lpn_id"));
        masterDaoHelper.updateTable("bs_lpn_stock", updateBsLpnStock);

        //插入BS_LOG
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", lpnInfo.getObject("org_code"));
        // Event EVT_BS00008 is logged for both halves of the split, first the reduced original and
        // then the new LPN.
        bsLogDto.getBody().setObject("evt_code", "EVT_BS00008");
        bsLogDto.getBody().setObject("mtrl_code", lpnInfo.getObject("mtrl_code"));
        bsLogDto.getBody().setObject("lpn_id", lpnInfo.getObject("lpn_id"));
        bsLogDto.getBody().setObject("lpn", lpnInfo.getObject("lpn"));
        bsLogDto.add("bs_lpn_stock").addAll(BsUtils.exludeEmptyAttr(updateBsLpnStock));
        bsService.insertBsLog(bsLogDto);

        insertImsLog(updateBsLpnStock, lpnInfo, "m", new String[]{"mtrl_code"});

        // Copies every column of the original row, including its lpn label code, then assigns a
        // new lpn_id and the split quantity. The caller's insertBsLpnStock ends up holding the new
        // row.
        insertBsLpnStock.addAll(lpnInfo);
        insertBsLpnStock.setObject("lpn_id", uuidHelper.next());
        insertBsLpnStock.setObject("lpn_qty", lpnInfo.getObject("split_qty"));
        masterDaoHelper.insertTable("bs_lpn_stock", insertBsLpnStock);

        // 将lpn的属性也拷贝过来
        copyBsLpnAttr(lpnInfo.getString("lpn_id"), insertBsLpnStock.getString("lpn_id"));

        // The MAS attribute row with heat_code, cast_no and frgd_lotno is copied only when the
        // original has one, so the new LPN matches the same tracking filters in getLpnList.
        DataRow dataRow = checkHelper.checkData("bs_lpn_stock_mas", lpnInfo, 0L);
        if (dataRow != null) {
            dataRow.setObject("lpn_id", insertBsLpnStock.getString("lpn_id"));
            masterDaoHelper.insertTable("bs_lpn_stock_mas", dataRow);
        }

        //插入BS_LOG
        bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", lpnInfo.getObject("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_BS00008");
        bsLogDto.getBody().setObject("mtrl_code", insertBsLpnStock.getObject("mtrl_code"));
        bsLogDto.getBody().setObject("lpn_id", insertBsLpnStock.getObject("lpn_id"));
        bsLogDto.getBody().setObject("lpn", insertBsLpnStock.getObject("lpn"));
        // lpn_qty_bf 0 records the new LPN as created from nothing, with the plan code as
        // reference.
        bsLogDto.getBody().setObject("lpn_qty_bf", BigDecimal.ZERO);
        bsLogDto.getBody().setObject("lpn_qty", insertBsLpnStock.getObject("lpn_qty"));
        bsLogDto.getBody().setObject("ref_trx_code", params.getObject("mtrl_change_code"));
        bsLogDto.add("bs_lpn_stock").addAll(BsUtils.exludeEmptyAttr(insertBsLpnStock));
        bsService.insertBsLog(bsLogDto);

        insertImsLog(insertBsLpnStock, insertBsLpnStock, "a", new String[]{"mtrl_code"});
    }

    /**
     * Duplicates every bs_lpn_attr row of the source LPN under the new lpn_id, keeping type and
     * value; with no attributes nothing is inserted.
     */
    private void copyBsLpnAttr(String lpnId, String newLpnId) {
        String sql = "select lpn_id,lpnattr_type,lpnattr_value from bs_lpn_attr \n" +
                " where lpn_id=:lpn_id";
        DataRow p = DataRowImpl.create();
        p.setString("lpn_id", lpnId);
        DataTable tmpTable = masterDaoHelper.select(sql, p);
        if (tmpTable.isNotEmpty()) {
            tmpTable.forEach(x -> {
                x.setString("lpn_id", newLpnId);
                masterDaoHelper.insertTable("bs_lpn_attr", x);
            });
        }
    }

    /**
     * Logs event EVT_MAS0001 with the plan code as reference. Quantity and before-quantity are
     * logged only when the update row sets lpn_qty, and lpn_qty_bf must already be on logP, which
     * updateBsLpnStock and the AF inserts set beforehand.
     */
    private void insertBsLog(DataRow updateBsLpnStock, DataRow logP, DataRow params) {
        //插入BS_LOG
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", logP.getObject("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MAS0001");
        bsLogDto.getBody().setObject("mtrl_code", logP.getObject("mtrl_code"));
        bsLogDto.getBody().setObject("lpn_id", logP.getObject("lpn_id"));
        bsLogDto.getBody().setObject("lpn", logP.getObject("lpn"));
        if (updateBsLpnStock.existsAndNotEmpty("lpn_qty")) {
            bsLogDto.getBody().setObject("lpn_qty", updateBsLpnStock.getObject("lpn_qty"));
            bsLogDto.getBody().setObject("lpn_qty_bf", logP.getObject("lpn_qty_bf"));
        }
        bsLogDto.getBody().setObject("ref_trx_code", params.getObject("mtrl_change_code"));
        bsLogDto.add("bs_lpn_stock").addAll(BsUtils.exludeEmptyAttr(updateBsLpnStock));
        bsService.insertBsLog(bsLogDto);
    }

    /**
     * Writes an outbound location movement (io_type 2, source 501) for the row's whole lpn_qty,
     * referencing the plan code and group. The store comes from params and the location from the
     * LPN.
     */
    private void insertBsStorelocTran(DataRow params, DataRow lpnInfo) {
        DataRow p = DataRowImpl.create();
        p.setLong("loctran_inc", masterDaoHelper.getSequenceValue("loctran_inc"));
        p.setObject("org_code", params.getObject("org_code"));
        p.setObject("trx_date", masterDaoHelper.getServerDateTime());
        p.setObject("trx_by", requestHelper.getUser().getUserCode());
        p.setObject("opt_src_type", 501);
        p.setObject("trx_qty", lpnInfo.getObject("lpn_qty"));
        p.setObject("io_type", 2);
        p.setObject("lpn_id", lpnInfo.getObject("lpn_id"));
        p.setObject("lpn", lpnInfo.getObject("lpn"));
        p.setObject("mtrl_code", lpnInfo.getObject("mtrl_code"));
        p.setObject("store_code", params.getObject("store_code"));
        p.setObject("storeloc_code", lpnInfo.getObject("storeloc_code"));
        p.setObject("ref_trx_code", params.getObject("mtrl_change_code"));
        p.setObject("ref_trx_seq", params.getObject("group_no"));
        masterDaoHelper.insertTable("bs_storeloc_tran", p);
    }

    /**
     * Splits the AF quantity into full packs plus one remainder LPN, each with its own label, log,
     * MAS row, link, queue row and inbound transaction.
     */
    private void insertBsLpnStockByTow(int changeType, DataRow lpnInfo, DataRow params, DataRow afRow, BigDecimal lpnQty, DataRow dsMtrlChangeMtrlBe) {
        BigDecimal qty;
        // Real-time: converts the consumed BE quantity into AF quantity by dividing by dosage and
        // rounding half-up to 6 places, e.g. 45 / 1.5 = 30. Deferred: uses the AF entry's
        // change_qty.
        if (1 == changeType) {
            qty = NumberUtils.divide(lpnQty, dsMtrlChangeMtrlBe.getNumeric("dosage")).setScale(6, RoundingMode.HALF_UP);
        } else {
            qty = afRow.getNumeric("change_qty");
        }
        BigDecimal packQty = afRow.getNumeric("pack_qty");
        // divideAndRemainder gives the pack count and the leftover. qty 45 with pack_qty 10 yields
        // 4 LPNs of 10 and one of 5; qty 40 makes no remainder LPN.
        BigDecimal[] result = qty.divideAndRemainder(packQty);
        int total = result[0].intValue();
        BigDecimal lastQty = result[1].setScale(6, RoundingMode.HALF_UP);

        // One row object is reused for every LPN. Common fields are set once, and lpn, lpn_id and
        // the quantities are overwritten before each insert.
        DataRow insertBsLpnStock = DataRowImpl.create();
        insertBsLpnStock.setObject("org_code", afRow.getObject("org_code"));
        int lpnType = 1 == afRow.getInt("mg_type") ? 1 : 0;
        insertBsLpnStock.setObject("lpn_type", lpnType);
        // 默认为待检
        insertBsLpnStock.setObject("qlty_stat", 2);
        insertBsLpnStock.setObject("store_code", params.getObject("store_code"));
        insertBsLpnStock.setObject("cust_code", params.getObject("cust_code"));
        insertBsLpnStock.setObject("fifo_date", masterDaoHelper.getServerDateTime());
        insertBsLpnStock.setObject("lpn_lock_type", 0);
        insertBsLpnStock.setObject("loc_stat", 1);
        insertBsLpnStock.setObject("mtrl_code", afRow.getObject("mtrl_code"));
        insertBsLpnStock.setObject("lotno", afRow.getObject("lotno"));
        insertBsLpnStock.setObject("sku_code", afRow.getObject("sku_code"));
        // Sets mf_date, fifo_date (made equal to mf_date, replacing the server time set just
        // above) and, when a shelf life applies, exp_date.
        setMfDateAndExpDate(changeType, lpnInfo, insertBsLpnStock, params, afRow);
        insertBsLpnStock.setObject("is_scrap", "n");
        insertBsLpnStock.setObject("is_return", "n");
        insertBsLpnStock.setObject("is_useup", "n");
        insertBsLpnStock.setObject("msd_stat", 0);
        insertBsLpnStock.setObject("sp_stat", 0);
        insertBsLpnStock.setObject("is_rc", "n");

        for (int i = 0; i < total; i++) {
            // createLabelCode returns a code only for mg_type 1, which the caller guarantees on
            // this path.
            String lpnCode = createLabelCode(afRow);
            insertBsLpnStock.setObject("lpn", lpnCode);
            insertBsLpnStock.setObject("lpn_id", uuidHelper.next());
            insertBsLpnStock.setObject("lpn_qty", packQty);
            insertBsLpnStock.setObject("init_lqty", packQty);
            masterDaoHelper.insertTable("bs_lpn_stock", insertBsLpnStock);

            // lpn_qty_bf is added after the insert, so it reaches only the log and not
            // bs_lpn_stock.
            insertBsLpnStock.setObject("lpn_qty_bf", BigDecimal.ZERO);
            insertBsLog(insertBsLpnStock, insertBsLpnStock, params);

            insertBsLpnStockMas(insertBsLpnStock, afRow);

            // AF links use mtrl_change_type 2, while BE links use 1. Each AF link carries the
            // single LPN's quantity.
            afRow.setObject("mtrl_change_type", 2);
            insertMasMtrlChangeLpn(afRow, insertBsLpnStock, 1);

            // insertBsQueue fills p, and the same p then supplies trx_code, quantity and
            // references to the AF transaction.
            DataRow p = DataRowImpl.create();
            insertBsQueue(params, insertBsLpnStock, p);
            insertBsMtrlTranAf(p);
        }

        if (NumberUtils.greater(lastQty, BigDecimal.ZERO)) {
            String lpnCode = createLabelCode(afRow);
            insertBsLpnStock.setObject("lpn_id", uuidHelper.next());
            insertBsLpnStock.setObject("lpn", lpnCode);
            insertBsLpnStock.setObject("lpn_qty", lastQty);
            insertBsLpnStock.setObject("init_lqty", lastQty);
            masterDaoHelper.insertTable("bs_lpn_stock", insertBsLpnStock);

            insertBsLpnStock.setObject("lpn_qty_bf", BigDecimal.ZERO);
            insertBsLog(insertBsLpnStock, insertBsLpnStock, params);

            insertBsLpnStockMas(insertBsLpnStock, afRow);

            afRow.setObject("mtrl_change_type", 2);
            insertMasMtrlChangeLpn(afRow, insertBsLpnStock, 1);

            // 制1笔队列
            DataRow p = DataRowImpl.create();
            insertBsQueue(params, insertBsLpnStock, p);
            insertBsMtrlTranAf(p);
        }

        // Set to the full AF quantity so that updateMasMtrlChangeMtrlAf books the total once,
        // rather than the last LPN's quantity.
        insertBsLpnStock.setObject("lpn_qty", qty);

        updateMasMtrlChangeMtrlAf(afRow, insertBsLpnStock);
    }

    /**
     * Writes an inbound transaction (io_type 1) copied from the queue row just built, sharing its
     * trx_code and trx_seq; trx_qty is taken from the queue's quantity.
     */
    private void insertBsMtrlTranAf(DataRow insertBsQueue) {
        DataRow p = DataRowImpl.create();
        p.setObject("tran_inc", masterDaoHelper.getSequenceValue("tran_inc"));
        p.setObject("org_code", insertBsQueue.getObject("org_code"));
        p.setObject("trx_code", insertBsQueue.getObject("trx_code"));
        p.setObject("trx_seq", insertBsQueue.getObject("trx_seq"));
        p.setObject("trx_type", "MAS0001");
        p.setObject("trx_date", masterDaoHelper.getServerDateTime());
        p.setObject("trx_by", requestHelper.getUser().getUserCode());
        p.setObject("opt_src_type", 501);
        p.setObject("lpn_id", insertBsQueue.getObject("lpn_id"));
        p.setObject("lpn", insertBsQueue.getObject("lpn"));
        p.setObject("mtrl_code", insertBsQueue.getObject("mtrl_code"));
        p.setObject("store_code", insertBsQueue.getObject("store_code"));
        p.setObject("erp_lotno", insertBsQueue.getObject("erp_lotno"));
        p.setObject("sku_code", insertBsQueue.getObject("sku_code"));
        p.setObject("cust_code", insertBsQueue.getObject("cust_code"));
        p.setObject("ref_trx_code", insertBsQueue.getObject("ref_trx_code"));
        p.setObject("ref_trx_seq", insertBsQueue.getObject("ref_trx_seq"));
        p.setObject("trx_qty", insertBsQueue.getObject("quantity"));
        p.setObject("io_type", 1);
        p.setObject("is_vmtran", "n");
        masterDaoHelper.insertTable("bs_mtrl_tran", p);
    }

    /**
     * 按一笔变化程新的批号
     */
    private void insertBsLpnStockByOne(int changeType, DataRow lpnInfo, DataRow params, DataRow afRow, BigDecimal lpnQty, DataRow dsMtrlChangeMtrlBe) {
        // Creates a single AF LPN for the whole converted quantity, lpnQty divided by the BE
        // entry's dosage, e.g. 40 / 2 = 20. Unlike the packing variant, it always uses this save's
        // total, whatever the changeType.
        DataRow insertBsLpnStock = DataRowImpl.create();
        // For materials whose mg_type is not 1, createLabelCode returns null, so the LPN is stored
        // without a label code and lpn_type 0.
        String lpnCode = createLabelCode(afRow);
        insertBsLpnStock.setObject("lpn", lpnCode);
        insertBsLpnStock.setObject("org_code", params.getObject("org_code"));
        insertBsLpnStock.setObject("lpn_id", uuidHelper.next());
        int lpnType = 1 == afRow.getInt("mg_type") ? 1 : 0;
        insertBsLpnStock.setObject("lpn_type", lpnType);
        // 默认为待检
        insertBsLpnStock.setObject("qlty_stat", 2);
        insertBsLpnStock.setObject("store_code", params.getObject("store_code"));
        insertBsLpnStock.setObject("cust_code", params.getObject("cust_code"));
        insertBsLpnStock.setObject("fifo_date", masterDaoHelper.getServerDateTime());
        insertBsLpnStock.setObject("lpn_lock_type", 0);
        BigDecimal qty = NumberUtils.divide(lpnQty, dsMtrlChangeMtrlBe.getNumeric("dosage"));
        insertBsLpnStock.setObject("lpn_qty", qty);
        insertBsLpnStock.setObject("init_lqty", qty);
        insertBsLpnStock.setObject("loc_stat", 1);
        insertBsLpnStock.setObject("mtrl_code", afRow.getObject("mtrl_code"));
        insertBsLpnStock.setObject("lotno", afRow.getObject("lotno"));
        insertBsLpnStock.setObject("sku_code", afRow.getObject("sku_code"));

        setMfDateAndExpDate(changeType, lpnInfo, insertBsLpnStock, params, afRow);

        insertBsLpnStock.setObject("is_scrap", "n");
        insertBsLpnStock.setObject("is_return", "n");
        insertBsLpnStock.setObject("is_useup", "n");
        insertBsLpnStock.setObject("msd_stat", 0);
        insertBsLpnStock.setObject("sp_stat", 0);
        insertBsLpnStock.setObject("is_rc", "n");
        masterDaoHelper.insertTable("bs_lpn_stock", insertBsLpnStock);

        insertBsLpnStock.setObject("lpn_qty_bf", BigDecimal.ZERO);
        insertBsLog(insertBsLpnStock, insertBsLpnStock, params);
        insertBsLpnStockMas(insertBsLpnStock, afRow);
        afRow.setObject("mtrl_change_type", 2);
        insertMasMtrlChangeLpn(afRow, insertBsLpnStock, 1);

        // Books the AF entry with this LPN's quantity before the queue row is written; the packing
        // variant books after its loop, with the same total.
        updateMasMtrlChangeMtrlAf(afRow, insertBsLpnStock);

        //制造队列
        DataRow p = DataRowImpl.create();
        insertBsQueue(params, insertBsLpnStock, p);
        insertBsMtrlTranAf(p);
    }

    private void setMfDateAndExpDate(int changeType, DataRow lpnInfo, DataRow insertBsLpnStock, DataRow params, DataRow afRow) {
        // Real-time: takes the consumed LPN's mf_date, or the server time if that is empty.
        if (1 == changeType) {
            insertBsLpnStock.setObject("mf_date", lpnInfo.existsAndNotEmpty("mf_date") ? lpnInfo.getObject("mf_date") : masterDaoHelper.getServerDateTime());
        } else {
            //事后，取该组已换料库存的最大生产日期，如果没有，就为服务器时间
            String sql = "select max(b.mf_date) mf_date from mas_mtrl_change_lpn a\n" +
                    "left join bs_lpn_stock b on a.lpn_id = b.lpn_id\n" +
                    "where a.org_code =:org_code and a.mtrl_change_code =:mtrl_change_code and a.group_no =:group_no";
            // Deferred: takes the latest mf_date among LPNs already linked to the group. The
            // aggregate always returns one row, and a null maximum falls back to the server time.
            DataRow dataRow = masterDaoHelper.selectOne(sql, params);
            insertBsLpnStock.setObject("mf_date", dataRow.existsAndNotEmpty("mf_date") ? dataRow.getObject("mf_date") : masterDaoHelper.getServerDateTime());
        }
        // fifo_date follows mf_date, so expiry is counted from the production date.
        insertBsLpnStock.setObject("fifo_date", insertBsLpnStock.getObject("mf_date"));

        String sql = "select max(b.shelf_life) shelf_life from bs_mtrl a\n" +
                "inner join bs_sl b on a.org_code = b.org_code and a.sl_code = b.sl_code\n" +
                "where a.org_code =:org_code and a.mtrl_code =:mtrl_code";
        // Uses the longest shelf life among the material's shelf-life rows; zero or a negative
        // value leaves exp_date unset. Example: shelf_life 30 sets exp_date 30 days after
        // fifo_date.
        DataRow dataRow = masterDaoHelper.selectOne(sql, afRow);
        if (dataRow.existsAndNotEmpty("shelf_life")) {
            int shelfLife = dataRow.getInt("shelf_life");
            if (shelfLife > 0) {
                Date expDate = DateTimeUtils.addDays(insertBsLpnStock.getDate("fifo_date"), shelfLife);
                insertBsLpnStock.setObject("exp_date", expDate);
            }
        }
    }

    /**
     * Writes an outbound transaction (io_type 2) for the row's whole lpn_qty. Every call draws a
     * fresh trx_code from rule BS_TRX_CODE, and the row's lotno is stored as erp_lotno.
     */
    private void insertBsMtrlTranBe(DataRow dataRow, DataRow params) {
        // 制造trx_code
        DataRow codeParams = DataRowImpl.create();
        codeParams.setString("org_code", dataRow.getString("org_code"));
        codeParams.setString("dn_rule_code", "BS_TRX_CODE");
        String trxCode = bsService.createCode(codeParams);
        DataRow p = DataRowImpl.create();
        p.setObject("tran_inc", masterDaoHelper.getSequenceValue("tran_inc"));
        p.setObject("org_code", dataRow.getObject("org_code"));
        p.setObject("trx_code", trxCode);
        p.setObject("trx_seq", 1);
        p.setObject("trx_type", "MAS0001");
        p.setObject("trx_date", masterDaoHelper.getServerDateTime());
        p.setObject("trx_by", requestHelper.getUser().getUserCode());
        p.setObject("opt_src_type", 501);
        p.setObject("lpn_id", dataRow.getObject("lpn_id"));
        p.setObject("lpn", dataRow.getObject("lpn"));
        p.setObject("mtrl_code", dataRow.getObject("mtrl_code"));
        p.setObject("store_code", dataRow.getObject("store_code"));
        p.setObject("erp_lotno", dataRow.getObject("lotno"));
        p.setObject("sku_code", dataRow.getObject("sku_code"));
        p.setObject("cust_code", params.getObject("cust_code"));
        p.setObject("ref_trx_code", params.getObject("mtrl_change_code"));
        p.setObject("trx_qty", dataRow.getObject("lpn_qty"));
        p.setObject("io_type", 2);
        p.setObject("ref_trx_seq", params.getObject("group_no"));
        p.setObject("is_vmtran", "n");
        masterDaoHelper.insertTable("bs_mtrl_tran", p);
    }

    /**
     * Gives each new AF LPN the AF entry's heat_code, cast_no and frgd_lotno, the attributes that
     * getLpnList later matches against.
     */
    private void insertBsLpnStockMas(DataRow insertBsLpnStock, DataRow afRow) {
        DataRow insertLpnStockMas = DataRowImpl.create();
        insertLpnStockMas.setObject("org_code", insertBsLpnStock.getObject("org_code"));
        insertLpnStockMas.setObject("lpn_id", insertBsLpnStock.getObject("lpn_id"));
        insertLpnStockMas.setObject("heat_code", afRow.getObject("heat_code"));
        insertLpnStockMas.setObject("cast_no", afRow.getObject("cast_no"));
        insertLpnStockMas.setObject("frgd_lotno", afRow.getObject("frgd_lotno"));
        masterDaoHelper.insertTable("bs_lpn_stock_mas", insertLpnStockMas);
    }

    /**
     * Writes into the caller's p so the caller can reuse it. Each call draws a new queue_inc and
     * trx_code, and the row starts with trx_post n, post_num 0 and merge_qty 0.
     */
    private void insertBsQueue(DataRow params, DataRow insertBsLpnStock, DataRow p) {
        p.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
        p.setObject("org_code", params.getObject("org_code"));
        // 制造trx_code
        DataRow codeParams = DataRowImpl.create();
        codeParams.setString("org_code", params.getString("org_code"));
        codeParams.setString("dn_rule_code", "BS_TRX_CODE");
        p.setObject("trx_code", bsService.createCode(codeParams));
        p.setObject("trx_seq", 1);
        p.setObject("trx_date", masterDaoHelper.getServerDateTime());
        p.setObject("trx_by", requestHelper.getUser().getUserCode());
        p.setObject("trx_type", "MAS0001");
        p.setObject("lpn_id", insertBsLpnStock.getObject("lpn_id"));
        p.setObject("lpn", insertBsLpnStock.getObject("lpn"));
        p.setObject("mtrl_code", insertBsLpnStock.getObject("mtrl_code"));
        p.setObject("store_code", params.getObject("store_code"));
        p.setObject("quantity", insertBsLpnStock.getObject("lpn_qty"));
        p.setObject("erp_lotno", insertBsLpnStock.getObject("lotno"));
        p.setObject("sku_code", insertBsLpnStock.getObject("sku_code"));
        p.setObject("ref_trx_code", params.getObject("mtrl_change_code"));
        p.setObject("ref_trx_seq", params.getObject("group_no"));
        p.setObject("opt_src_type", 501);
        p.setObject("cust_code", params.getObject("cust_code"));
        p.setObject("o_inf_type", 1);
        p.setObject("merge_qty", BigDecimal.ZERO);
        p.setObject("trx_post", "n");
        p.setObject("post_num", BigDecimal.ZERO);
        p.setObject("is_del", "n");
        p.setObject("po_seq", 0);
        masterDaoHelper.insertTable("bs_queue", p);
    }

    /**
     * The query returns the plan only while some BE entry still has uncmp_qty > 0. With none left,
     * the plan is closed: mtrl_change_stat 3, mas_audit_stat 3, closing user and time. Otherwise
     * mtrl_change_stat becomes 2.
     */
    private void updateMasMtrlChange(DataRow dsMtrlChange) {
        String sql = "select a.org_code ,a.mtrl_change_code ,a.mtrl_change_stat from mas_mtrl_change a\n" +
                "where exists(select 1 from mas_mtrl_change_mtrl_be where org_code =a.org_code and mtrl_change_code = a.mtrl_change_code and uncmp_qty >0)\n" +
                "and a.org_code =:org_code and a.mtrl_change_code = :mtrl_change_code";
        DataRow dataRow = masterDaoHelper.selectOne(sql, dsMtrlChange);
        DataRow updateMasMtrlChange = DataRowImpl.create();
        if (dataRow == null) {
            updateMasMtrlChange.setObject("mas_audit_stat", 3);
            updateMasMtrlChange.setObject("close_by", requestHelper.getUser().getUserCode());
            updateMasMtrlChange.setObject("close_date", masterDaoHelper.getServerDateTime());
            updateMasMtrlChange.setObject("mtrl_change_stat", 3);
        } else {
            updateMasMtrlChange.setObject("mtrl_change_stat", 2);
        }

        updateMasMtrlChange.setObject("old_mtrl_change_stat", dsMtrlChange.getObject("mtrl_change_stat"));
        updateMasMtrlChange.setObject("old_org_code", dsMtrlChange.getObject("org_code"));
        updateMasMtrlChange.setObject("old_mtrl_change_code", dsMtrlChange.getObject("mtrl_change_code"));
        updateMasMtrlChange.setObject("old_mas_audit_stat", dsMtrlChange.getObject("mas_audit_stat"));
        updateMasMtrlChange.setObject("old_close_by", dsMtrlChange.getObject("close_by"));
        updateMasMtrlChange.setObject("old_close_date", dsMtrlChange.getObject("close_date"));
        masterDaoHelper.updateTable("mas_mtrl_change", updateMasMtrlChange);

        // An ims_log entry is written only when the status value changed, e.g. from 2 to 3, and
        // not when a status of 2 is written again.
        if (dsMtrlChange.getInt("mtrl_change_stat") != updateMasMtrlChange.getInt("mtrl_change_stat")) {
            insertImsLog(updateMasMtrlChange, dsMtrlChange, "m", new String[]{"mtrl_change_code"});
        }
    }

    /**
     * log_data is the update row itself. doc_code is read from dsRow using the column names passed
     * in code, such as mtrl_code or mtrl_change_code.
     */
    private void insertImsLog(DataRow updateDow, DataRow dsRow, String logType, String[] code) {
        // 插入ims_log
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", logType);
        logParams.setObject("log_data", updateDow);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dsRow, code));
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * mtrl_change_type is read from changeMtrlRow, so callers set it just before calling. qty is
     * the LPN's lpn_qty at call time, which for a split BE LPN is the consumed part.
     */
    private void insertMasMtrlChangeLpn(DataRow changeMtrlRow, DataRow bsLpnStock, int changeStat) {
        DataRow insertChangeLpn = DataRowImpl.create();
        insertChangeLpn.setObject("org_code", changeMtrlRow.getObject("org_code"));
        insertChangeLpn.setObject("mtrl_change_code", changeMtrlRow.getObject("mtrl_change_code"));
        insertChangeLpn.setObject("group_no", changeMtrlRow.getObject("group_no"));
        insertChangeLpn.setObject("mtrl_change_type", changeMtrlRow.getObject("mtrl_change_type"));
        insertChangeLpn.setObject("lpn_id", bsLpnStock.getObject("lpn_id"));
        insertChangeLpn.setObject("lpn", bsLpnStock.getObject("lpn"));
        insertChangeLpn.setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));
        insertChangeLpn.setObject("qty", bsLpnStock.getObject("lpn_qty"));

        insertChangeLpn.setObject("lpn_change_stat", changeStat);
        masterDaoHelper.insertTable("mas_mtrl_change_lpn", insertChangeLpn);
    }

    /**
     * Adds the new quantity to cmp_qty and subtracts it from uncmp_qty, floored at zero. Example:
     * uncmp_qty 25 with 30 produced gives 0, while cmp_qty still grows by 30.
     */
    private void updateMasMtrlChangeMtrlAf(DataRow changeMtrlRowAf, DataRow insertBsLpnStock) {
        DataRow updateAf = DataRowImpl.create();
        updateAf.setObject("cmp_qty", NumberUtils.add(changeMtrlRowAf.getNumeric("cmp_qty"), insertBsLpnStock.getNumeric("lpn_qty")));
        BigDecimal uncmpQty = NumberUtils.subtract(changeMtrlRowAf.getNumeric("uncmp_qty"), insertBsLpnStock.getNumeric("lpn_qty"));
        updateAf.setObject("uncmp_qty", NumberUtils.less(uncmpQty, BigDecimal.ZERO) ? BigDecimal.ZERO : uncmpQty);

        updateAf.setObject("old_cmp_qty", changeMtrlRowAf.getObject("cmp_qty"));
        updateAf.setObject("old_uncmp_qty", changeMtrlRowAf.getObject("uncmp_qty"));
        updateAf.setObject("old_org_code", changeMtrlRowAf.getObject("org_code"));
        updateAf.setObject("old_mtrl_change_code", changeMtrlRowAf.getObject("mtrl_change_code"));
        updateAf.setObject("old_group_no", changeMtrlRowAf.getObject("group_no"));
        masterDaoHelper.updateTable("mas_mtrl_change_mtrl_af", updateAf);
    }

    /**
     * Books the BE entry the same way, keyed additionally by mtrl_code. It uses the cmp_qty and
     * uncmp_qty held in the BE table row, as read when the list was built.
     */
    private void updateMasMtrlChangeMtrlBe(DataRow changeMtrlRowBe, BigDecimal lpnQty) {
        DataRow updateMtrlBe = DataRowImpl.create();
        updateMtrlBe.setObject("cmp_qty", NumberUtils.add(changeMtrlRowBe.getNumeric("cmp_qty"), lpnQty));
        BigDecimal uncmpQty = NumberUtils.subtract(changeMtrlRowBe.getNumeric("uncmp_qty"), lpnQty);
        updateMtrlBe.setObject("uncmp_qty", NumberUtils.less(uncmpQty, BigDecimal.ZERO) ? BigDecimal.ZERO : uncmpQty);

        updateMtrlBe.setObject("old_cmp_qty", changeMtrlRowBe.getObject("cmp_qty"));
        updateMtrlBe.setObject("old_uncmp_qty", changeMtrlRowBe.getObject("uncmp_qty"));
        updateMtrlBe.setObject("old_org_code", changeMtrlRowBe.getObject("org_code"));
        updateMtrlBe.setObject("old_mtrl_change_code", changeMtrlRowBe.getObject("mtrl_change_code"));
        updateMtrlBe.setObject("old_group_no", changeMtrlRowBe.getObject("group_no"));
        updateMtrlBe.setObject("old_mtrl_code", changeMtrlRowBe.getObject("mtrl_code"));
        masterDaoHelper.updateTable("mas_mtrl_change_mtrl_be", updateMtrlBe);
    }

    /**
     * Only mg_type 1 materials get a label. The rule comes from org parameter bsp181 for
     * mtrl_ptype 2 or 3 and from bsp182 otherwise, and one code is requested with an empty
     * supplier. Other types return null.
     */
    private String createLabelCode(DataRow afRow) {
        if (1 == afRow.getInt("mg_type")) {
            String prmValue = null;
            if (2 == afRow.getInt("mtrl_ptype") ||
                    3 == afRow.getInt("mtrl_ptype")) {
                prmValue = bsOrgPrmService.getString(afRow.getString("org_code"), "bsp181", true);
            } else {
                prmValue = bsOrgPrmService.getString(afRow.getString("org_code"), "bsp182", true);
            }

            DataRow p = DataRowImpl.create();
            p.setString("label_rule_code", prmValue);
            p.setInt("count", 1);
            p.setString("mtrl_code", afRow.getString("mtrl_code"));
            p.setString("org_code", afRow.getString("org_code"));
            p.setString("sup_code", "");
            String newLpn = bsService.createLabelCode(p).get(0);
            return newLpn;
        }

        return null;
    }

    /**
     * Empties a consumed LPN: quantity 0, loc_stat 2, and the lock, location and ext_lpn cleared.
     * The old_ values hold what was read.
     */
    private void updateBsLpnStock(DataRow lpnInfo, DataRow params) {
        DataRow updateLpnStock = DataRowImpl.create();
        updateLpnStock.setObject("lpn_lock_type", 0);
        updateLpnStock.setNull("ref_lock_code");
        updateLpnStock.setObject("lpn_qty", BigDecimal.ZERO);
        updateLpnStock.setObject("loc_stat", 2);
        updateLpnStock.setNull("storeloc_code");
        updateLpnStock.setNull("ext_lpn");

        updateLpnStock.setObject("old_lpn_lock_type", lpnInfo.getObject("lpn_lock_type"));
        updateLpnStock.setObject("old_ref_lock_code", lpnInfo.getObject("ref_lock_code"));
        updateLpnStock.setObject("old_lpn_qty", lpnInfo.getObject("lpn_qty"));
        updateLpnStock.setObject("old_loc_stat", lpnInfo.getObject("loc_stat"));
        updateLpnStock.setObject("old_storeloc_code", lpnInfo.getObject("storeloc_code"));
        updateLpnStock.setObject("old_ext_lpn", lpnInfo.getObject("ext_lpn"));
        updateLpnStock.setObject("old_lpn_id", lpnInfo.getObject("lpn_id"));

        masterDaoHelper.updateTable("bs_lpn_stock", updateLpnStock);

        // Stores the pre-update quantity on the caller's row as lpn_qty_bf, so insertBsLog records
        // both the before value and the after value of 0.
        lpnInfo.setObject("lpn_qty_bf", lpnInfo.getObject("lpn_qty"));
        insertBsLog(updateLpnStock, lpnInfo, params);
    }


}
