package com.renvevex.ims.common.service.wms.stockmanageattr;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Checks and saves for pallet and box packing, both per barcode and pack-to-pack. The check
 * methods throw BusinessException on the first rule that fails.
 */
public class WmsStockPackService extends BaseService {

    @Autowired private BsLpnCommonService bsLpnCommonService;

    /**
     *
     * 检查新的包装箱或栈板<br>
     * @param params
     *      org_code:String 机构编码
     *      tag:int 标识   0-混合，1-库存，2-物料需求，3-收货单，4-入库指令单
     *      old_pack_lpn_data_table:DataTable 旧包装箱或栈板（DS）<br/>
     *      -- ##: pack_lpn_tree
     *      new_pack_lpn:String 新包装箱或栈板条码
     */
    public void checkNewPackLpn(DataRow params){
        checkHelper.checkParams(params, new String[]{"org_code", "tag", "old_pack_lpn_data_table", "new_pack_lpn"}, 3L);
        String orgCode = params.getString("org_code");
        String newPackLpn = params.getString("new_pack_lpn");
        int tag = params.getInt("tag");

        DataTable oldPackLpnTreeDataTable = (DataTable)params.getObject("old_pack_lpn_data_table", DataTable.class);

        String message = "";
        String oldPackLpnMsg = messageHelper.get("column.old_pack_lpn");
        String newPackLpnMsg = messageHelper.get("column.new_pack_lpn");

        DataRow newPackLpnRegData = new DataRowImpl();
        newPackLpnRegData.setString("lpn", newPackLpn);
        // The row is replaced by the registered row, which supplies org_code, lpn_type,
        // lpn_nest_type and lpn_crs_type for the checks below.
        newPackLpnRegData = checkHelper.checkData("bs_lpn_reg", newPackLpnRegData, 1L);

        // The new pack must be registered under the same org as the request.
        if(!orgCode.equals(newPackLpnRegData.getString("org_code"))){
            message = checkHelper.getColumnStatNotOptMsg(newPackLpnRegData, "lpn", "org_code");
            throw new BusinessException(message);
        }
        // Only registrations with lpn_type 2 are accepted as a new pack.
        if(newPackLpnRegData.getInt("lpn_type") != 2){
            message = checkHelper.getColumnStatNotOptMsg(newPackLpnRegData, "lpn", "lpn_type");
            throw new BusinessException(message);
        }
        // The new pack cannot be one of the packs being moved into it.
        boolean isSame = oldPackLpnTreeDataTable.stream().anyMatch(dataRow -> dataRow.getString("lpn").equals(newPackLpn));
        if(isSame){
            message = messageHelper.getAsFormat("wms.msg.0697", newPackLpnMsg, oldPackLpnMsg, newPackLpn);
            throw new BusinessException(message);
        }

        DataRow newPackLpnTreeRow = bsLpnCommonService.getBsLpnTreeDataRow(newPackLpn, orgCode);
        if(newPackLpnTreeRow == null){
            // 新包装箱或栈板无包容物
            checkNewPackAndInnerLpnMtrlRelation(params, newPackLpnRegData);
        }else{
            DataTable newPackLpnTable = new DataTable();
            DataRow queryParams = new DataRowImpl();
            queryParams.setString("org_code", orgCode);
            // The date window runs from 180 days before to 1 day after the server time. With a
            // server date on day 200, that is day 20 to day 201.
            queryParams.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
            queryParams.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
            // The trailing % makes the LIKE match this node and every node below it. For example,
            // node_path "P1/P7" matches "P1/P7" and "P1/P7/C3", so the queries cover all nested
            // contents.
            String nodePathLike = newPackLpnTreeRow.getString("node_path") + "%";
            queryParams.setString("node_path_like", nodePathLike);

            // 获取现有库存
            String queryStock = getBaseLpnStockSql().toString().replace("%s", "a.org_code, a.lpn_id, a.store_code, a.mtrl_code \n");
            newPackLpnTable = masterDaoHelper.select(queryStock,queryParams);
            if(newPackLpnTable.isNotEmpty()){
                List<String> diffStoreCodeList = newPackLpnTable.stream().map(drLpnStock -> drLpnStock.getString("store_code")).distinct().collect(Collectors.toList());
                // Contents stored in more than one store cannot be combined into one pack.
                if(diffStoreCodeList.size() > 1){
                    message = messageHelper.getAsFormat("wms.msg.0692", newPackLpnMsg, newPackLpn);
                    throw new BusinessException(message);
                }else{
                    String curStoreCode = diffStoreCodeList.get(0);
                    if(tag != 0 && tag != 1){
                        message = messageHelper.getAsFormat("wms.msg.0687", newPackLpnMsg, newPackLpn, curStoreCode, oldPackLpnMsg);
                        throw new BusinessException(message);
                    }else{
                        this.checkStorePower(orgCode,curStoreCode);

                        // Every stock row is checked for a lock, with the target pack attached to
                        // the row.
                        newPackLpnTable.forEach(drLpnStock -> {
                            drLpnStock.setString("new_pack_lpn",newPackLpn);
                            checkLpnIdIsTsLock(drLpnStock);
                        });
                        checkNewPackAndInnerLpnMtrlRelation(params, newPackLpnRegData);
                        return;
                    }
                }
            }
            // 获取收货单
            StringBuilder queryRoBuilder = this.getBaseLpnRoSql().append(" and exists(select 1 from bs_lpn_tree x where a.org_code = x.org_code and a.ext_lpn = x.lpn \n");
            queryRoBuilder.append(" and x.org_code = :org_code and x.node_path like :node_path_like) \n");
            String queryRo = queryRoBuilder.toString().replace("%s","distinct a.ro_code, a.ro_lpn_stat, a.mtrl_code");
            newPackLpnTable = masterDaoHelper.select(queryRo,queryParams);
            if(newPackLpnTable.isNotEmpty()){
                // The query is distinct over ro_code, ro_lpn_stat and mtrl_code, so one receipt
                // with two materials or two statuses also gives more than one row and is rejected.
                if(newPackLpnTable.size() > 1){
                    message = messageHelper.getAsFormat("wms.msg.0693", newPackLpnMsg, newPackLpn);
                    throw new BusinessException(message);
                }else{
                    String curRoCode = newPackLpnTable.get(0).getString("ro_code");
                    String curMtrlCode = newPackLpnTable.get(0).getString("mtrl_code");
                    if(tag != 0 && tag != 3){
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0689",newPackLpnMsg,newPackLpn,curRoCode,curMtrlCode,oldPackLpnMsg));
                    }else{
                        checkNewPackAndInnerLpnMtrlRelation(params,newPackLpnRegData);
                        return;
                    }
                }
            }
            // 获取入库指令单
            StringBuilder queryCfmBuilder = this.getBaseLpnCfmSql().append(" and exists(select 1 from bs_lpn_tree x where a.org_code = x.org_code and a.ext_lpn = x.lpn \n");
            queryCfmBuilder.append(" and x.org_code = :org_code and x.node_path like :node_path_like) ");
            String queryCfm = queryCfmBuilder.toString().replace("%s","distinct a.scfm_code, b.mtrl_code \n");
            newPackLpnTable = masterDaoHelper.select(queryCfm,queryParams);
            if(newPackLpnTable.isNotEmpty()){
                // The query is distinct over scfm_code and mtrl_code, so one instruction spanning
                // two materials is rejected as well.
                if(newPackLpnTable.size() > 1){
                    message = messageHelper.getAsFormat("wms.msg.0694", newPackLpnMsg, newPackLpn);
                    throw new BusinessException(message);
                }else{
                    String curScfmCode = newPackLpnTable.get(0).getString("scfm_code");
                    if(tag != 0 && tag != 4){
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0690", newPackLpnMsg, newPackLpn, curScfmCode, oldPackLpnMsg));
                    }else{
                        checkNewPackAndInnerLpnMtrlRelation(params,newPackLpnRegData);
                        return;
                    }
                }
            }
            // 获取物料需求
            String queryMn = this.getBaseLpnMnSql().toString();
            newPackLpnTable = masterDaoHelper.select(queryMn,queryParams);
            if(newPackLpnTable.isNotEmpty()){
                // mn_src_type is read from the first row only. The value 2 selects the mo_code
                // wording of the message; every other value selects the doc_code wording.
                int mnSrcType = newPackLpnTable.get(0).getInt("mn_src_type");
                if(newPackLpnTable.size() > 1){
                    if(2 == mnSrcType){
                        message = messageHelper.getAsFormat("wms.msg.0691", newPackLpnMsg, newPackLpn, messageHelper.get("wms.msg.1103"));
                    }else{
                        message = messageHelper.getAsFormat("wms.msg.0691", newPackLpnMsg, newPackLpn, messageHelper.get("wms.msg.1148"));
                    }
                    throw new BusinessException(message);
                }else{
                    String curMnCode = newPackLpnTable.get(0).getString("mn_code");
                    if(tag != 0 && tag != 2){
                        if(2 == mnSrcType){
                            message = messageHelper.getAsFormat("wms.msg.0688",newPackLpnMsg, newPackLpn, messageHelper.getColumn("mo_code"), curMnCode, oldPackLpnMsg);
                        }else{
                            message = messageHelper.getAsFormat("wms.msg.0688",newPackLpnMsg, newPackLpn, messageHelper.getColumn("doc_code"), curMnCode, oldPackLpnMsg);
                        }
                        throw new BusinessException(message);
                    }else{
                        // ld_flg is 1 when any grouped row has lpn_mp_stat 2. Such a need is
                        // rejected even when tag allows material needs.
                        if(newPackLpnTable.get(0).getInt("ld_flg") == 1){
                            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0695",newPackLpnMsg, newPackLpn));
                        }
                        checkNewPackAndInnerLpnMtrlRelation(params,newPackLpnRegData);
                        return;
                    }
                }
            }
            // This is reached when the new pack has a tree row but none of the four queries found
            // contents. Only the material relation check still applies.
            checkNewPackAndInnerLpnMtrlRelation(params, newPackLpnRegData);
        }
    }

    /**
     * 校验新包装箱或栈板和包容物的物料关系
     * @param params
     *      org_code:String 机构编码
     *      tag:int 标识   0-混合，1-库存，2-物料需求，3-收货单，4-入库指令单
     *      old_pack_lpn_data_table:DataTable 旧包装箱或栈板（DS）<br/>
     *      -- ##: pack_lpn_tree
     *      new_pack_lpn:String 新包装箱或栈板条码
     * @param newPackLpnRegRow 新包装箱或栈板数据行
     */
    private void checkNewPackAndInnerLpnMtrlRelation(DataRow params, DataRow newPackLpnRegRow){
        checkHelper.checkParams(params, new String[]{"org_code", "tag", "old_pack_lpn_data_table", "new_pack_lpn"}, 3L);
        String message = "";
        String orgCode = params.getString("org_code");
        String newPackLpn = params.getString("new_pack_lpn");
        int tag = params.getInt("tag");

        DataTable oldPackLpnDataTable = (DataTable)params.getObject("old_pack_lpn_data_table", DataTable.class);

        List<String> allMtrlCodeList = new ArrayList<>();

        DataRow queryParams = new DataRowImpl();
        queryParams.setString("org_code", orgCode);
        queryParams.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        queryParams.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));

        // 获取现有库存
        String queryPackMtrlSql = getBaseLpnStockSql().toString().replace("%s","distinct store_code, mtrl_code");
        if(tag == 2){
            // 获取物料需求
            StringBuilder query = new StringBuilder();
            query.append(" select b.mn_code, b.mn_src_type, b.mtrl_code, max(case when b.lpn_mp_stat = 2 then 1 else 0 end) ld_flg \n");
            query.append(" from bs_lpn_stock a\n");
            query.append(" inner join bs_mn_lpn b on a.org_code =b.org_code  and a.lpn_id = b.lpn_id \n");
            query.append(" where exists(select 1 from bs_lpn_tree x where a.org_code = x.org_code and a.ext_lpn = x.lpn \n");
            query.append(" and x.org_code = :org_code and x.node_path like :node_path_like) \n");
            query.append(" and a.loc_stat = 2 and b.mn_out_date between :before_date and :after_date \n");
            query.append(" and b.lpn_mp_stat in(1,2,4,6) group by b.mn_code, b.mn_src_type, b.mtrl_code\n");
            queryPackMtrlSql = query.toString();
        }
        if(tag == 3){
            // 获取收货单
            StringBuilder queryRoBuilder = this.getBaseLpnRoSql().append(" and exists(select 1 from bs_lpn_tree x where a.org_code = x.org_code and a.ext_lpn = x.lpn \n");
            queryRoBuilder.append(" and x.org_code = :org_code and x.node_path like :node_path_like)");
            queryPackMtrlSql = queryRoBuilder.toString().replace("%s","distinct a.ro_code, a.ro_lpn_stat, a.mtrl_code \n");
        }
        if(tag == 4){
            // 获取入库指令单
            StringBuilder queryCfmBuilder = this.getBaseLpnCfmSql().append(" and exists(select 1 from bs_lpn_tree x where a.org_code = x.org_code and a.ext_lpn = x.lpn \n");
            queryCfmBuilder.append(" and x.org_code = :org_code and x.node_path like :node_path_like)");
            queryPackMtrlSql = queryCfmBuilder.toString().replace("%s","distinct a.scfm_code, b.mtrl_code \n");
        }

        DataRow checkParams = new DataRowImpl();
        // 验证旧包装箱或栈板和新包装箱或栈板的关系
        checkParams.setString("ext_lpn",newPackLpn);

        // The first old pack is the reference row for attribute comparison.
        // old_pack_lpn_data_table is expected to hold at least one row.
        DataRow drFirstOldPackLpn = oldPackLpnDataTable.get(0);
        for (DataRowImpl drOldPackLpn : oldPackLpnDataTable.getRows()) {
            String oldPackLpn = drOldPackLpn.getString("lpn");
            String oldPackLpnNodePath = drOldPackLpn.getString("node_path");

            DataRow childPackLpnParams = new DataRowImpl();
            childPackLpnParams.setString("node_path",oldPackLpnNodePath);

            String nodePathLike = oldPackLpnNodePath + "%";
            queryParams.setString("node_path_like",nodePathLike);
            DataTable oldPackLpnTable = masterDaoHelper.select(queryPackMtrlSql,queryParams);

            // Only the first result row per old pack is compared. org_code and lpn are stamped on
            // it so the comparison can identify the pack.
            DataRow drCurOldPackLpn = oldPackLpnTable.get(0);
            drCurOldPackLpn.setString("org_code", orgCode);
            drCurOldPackLpn.setString("lpn", oldPackLpn);
            this.checkInnerLpnAttributeEqual(params, drCurOldPackLpn, drFirstOldPackLpn);

            allMtrlCodeList.addAll(oldPackLpnTable.stream().map(dataRow -> dataRow.getString("mtrl_code")).collect(Collectors.toList()));

            // ext_lpn stays fixed as the new pack while child_ext_lpn moves through the old packs.
            // After the loop, child_ext_lpn still holds the last old pack, and the material checks
            // below run with it set.
            checkParams.setString("child_ext_lpn",oldPackLpn);
            bsLpnCommonService.checkPackAndChildExtLpnRelation(checkParams);
        }

        int lpnCrsType = newPackLpnRegRow.getInt("lpn_crs_type");
        int lpnNestType = newPackLpnRegRow.getInt("lpn_nest_type");
        // Nest types 0 and 1 are both refused. Only other values go on to the content and material
        // checks.
        if(0 == lpnNestType){
            message = checkHelper.getColumnStatNotOptMsg(newPackLpnRegRow, "lpn", "lpn_nest_type");
            throw new BusinessException(message);
        }else if(1 == lpnNestType){
            message = messageHelper.getAsFormat("bs.msg.0500", newPackLpn);
            throw new BusinessException(message);
        }else{
            boolean newPackLpnIsNotEmpty = false;
            DataRow newPackLpnTreeRow = bsLpnCommonService.getBsLpnTreeDataRow(newPackLpn, orgCode);
            List<String> newPackLpnMtrlCodes = new ArrayList<>();
            if (newPackLpnTreeRow != null) {
                String nodePathLike = newPackLpnTreeRow.getString("node_path") + "%";
                queryParams.setString("node_path_like", nodePathLike);
                DataTable newPackLpnTable = masterDaoHelper.select(queryPackMtrlSql, queryParams);
                if (newPackLpnTable.isNotEmpty()) {
                    newPackLpnIsNotEmpty = true;
                    DataRow drNewPackLpn = newPackLpnTable.get(0);
                    drNewPackLpn.setString("org_code", orgCode);
                    drNewPackLpn.setString("lpn", newPackLpn);
                    // The flag is set only around this one comparison and removed afterwards, so
                    // later users of params do not see it.
                    params.setString("is_check_new_pack_lpn", "y");
                    this.checkInnerLpnAttributeEqual(params, drNewPackLpn, drFirstOldPackLpn);
                    params.remove("is_check_new_pack_lpn");
                }
                // If the new pack has no tree row, this list stays empty and only old-pack
                // materials are checked.
                newPackLpnMtrlCodes = newPackLpnTable.stream().map(dataRow -> dataRow.getString("mtrl_code")).collect(Collectors.toList());
                allMtrlCodeList.addAll(newPackLpnMtrlCodes);
            }

            // allMtrlCodeList keeps duplicates, so a material found in several packs is checked
            // once per occurrence.
            allMtrlCodeList.forEach(mtrlCode -> {
                checkParams.setString("mtrl_code",mtrlCode);
                bsLpnCommonService.checkPackAndMtrlRelation(checkParams);
            });

            // Type 2 allows a single material across the new pack and everything moved into it.
            // For example, new pack M1 with old packs M1 passes, but adding an old pack with M2
            // fails with bs.msg.0502.
            if(2 == lpnCrsType){
                String curMtrlCode = null;

                // 按不同物料计数
                int mtrlCount = (int) newPackLpnMtrlCodes.stream().distinct().count();
                if(newPackLpnIsNotEmpty){
                    if(mtrlCount > 1){
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0499",newPackLpn));
                    }else{
                        // This is safe because newPackLpnIsNotEmpty is set only when the query
                        // returned rows.
                        curMtrlCode = newPackLpnMtrlCodes.get(0);
                    }
                }
                // Recounting over old and new contents catches a second material brought in by the
                // old packs. When the new pack is empty, there is no current material to name, so
                // bs.msg.0499 is used.
                mtrlCount = (int) allMtrlCodeList.stream().distinct().count();
                if(mtrlCount > 1){
                    if(newPackLpnIsNotEmpty){
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0502",newPackLpn, curMtrlCode));
                    }else{
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0499",newPackLpn));
                    }
                }
            }
            // Type 3 requires every moved or contained material to be registered for this pack.
            // With no registered materials, any material fails. With no materials at all, the
            // check passes.
            if(lpnCrsType == 3){
                // 检查物料是否为包装箱或栈板登记的物料
                DataRow qryParams = DataRowImpl.create().setString("org_code",orgCode).setString("lpn",newPackLpn);
                String queryLpnRegMtrl = "select mtrl_code from bs_lpn_reg_mtrl where org_code = :org_code and lpn = :lpn";
                DataTable lpnRegMtrlTable = masterDaoHelper.select(queryLpnRegMtrl, qryParams);
                allMtrlCodeList.forEach(
                        mtrlCode->{
                            boolean isMatch = lpnRegMtrlTable.stream().anyMatch(dataRow -> dataRow.getString("mtrl_code").equals(mtrlCode));
                            if (!isMatch) {
                                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0503", newPackLpn,mtrlCode));
                            }
                        }
                );
            }
        }
    }

    /**
     *
     * 保存组托、拆托、组箱、拆箱等操作前验证<br>
     * @param params
     *      org_code:String 机构编码
     *      pack_type:int 包装类型 1-组托/拆托/组箱/拆箱_组件, 2-组托/拆托/组箱/拆箱_组对/拆对
     *
     *      -- ##: 组件
     *      inner_lpn_data_table:DataTable 内部条码列表，key：lpn
     *
     *      --##: 组对/拆对
     *      old_pack_lpn_data_table:DataTable 旧包装箱或栈板列表，key：lpn
     */
    public void checkBeforeSavePack(DataRow params){
        checkHelper.checkParams(params, new String[]{"org_code", "pack_type"}, 3L);
        int packType = params.getInt("pack_type");

        // A separate row is built here, so the keys set and removed per item below do not change
        // the caller's params.
        DataRow checkParams = DataRowImpl.create().addAll(params);

        if(packType == 1){
            // 组托/拆托/组箱/拆箱_组件
            checkParams.remove("inner_lpn_data_table","inner_lpn");
            this.checkExtLpn(checkParams);

            if(params.existsAndNotEmpty("inner_lpn_data_table")){
                DataTable dsInnerLpn = (DataTable)params.getObject("inner_lpn_data_table", DataTable.class);
                dsInnerLpn.forEach( drInnerLpn->{
                    checkParams.setString("inner_lpn_qrcode", drInnerLpn.getString("lpn"));
                    checkParams.setString("check_temp_inner_lpn", drInnerLpn.getString("lpn"));

                    this.checkInnerLpn(checkParams);

                    // check_temp_inner_lpn is cleared so it applies only to the current inner
                    // barcode. inner_lpn_qrcode is overwritten by the next one.
                    checkParams.remove("check_temp_inner_lpn");
                });
            }
        }

        if(packType == 2){
            // 组托/拆托/组箱/拆箱_组对/拆对
            checkParams.remove("old_pack_lpn_data_table");
            if(params.existsAndNotEmpty("old_pack_lpn_data_table")){
                DataTable dsOldPackLpnTree = (DataTable)params.getObject("old_pack_lpn_data_table", DataTable.class);
                dsOldPackLpnTree.forEach( drOldPackLpnTree->{
                    // Each old pack is checked on its own through old_pack_lpn before the new pack
                    // is checked.
                    checkParams.setString("old_pack_lpn",drOldPackLpnTree.getString("lpn"));
                    this.checkOldPackLpn(checkParams);
                });
            }
            this.checkNewPackLpn(checkParams);
        }
    }

    /**
     *
     * 保存组托、拆托、组箱、拆箱等操作<br>
     * @param params
     *      org_code:String 机构编码
     *      pack_type:int 包装类型 1-组托/拆托/组箱/拆箱_组件, 2-组托/拆托/组箱/拆箱_组对/拆对
     *
     *      -- ##: 组件
     *      ext_lpn:String 外部条码
     *      inner_lpn_data_table:DataTable 内部条码列表
     */
    @MasterTransactional
    public void savePack(DataRow params){
        checkHelper.checkParams(params, new String[]{"org_code", "pack_type"}, 3L);
        int packType = params.getInt("pack_type");

        if(packType == 1){
            // 组托/拆托/组箱/拆箱_组件
            checkHelper.checkParams(params, new String[]{"ext_lpn", "inner_lpn_data_table"}, 3L);
            String extLpn = params.getString("ext_lpn");
            // 验证外部条码是否为包装
            boolean extLpnIsPack = this.checkLpnIsPack(extLpn);
            if(extLpnIsPack){
                this.saveInnerLpnForExtLpnIsPack(params);
            }else{
                this.saveInnerLpnForExtLpnIsSeq(params);
            }
        }
        // A pack_type other than 1 or 2 saves nothing and raises no error.
        if(packType == 2){
            // 组托/拆托/组箱/拆箱_组对/拆对
            this.saveByPackChange(params);
        }
    }

}
