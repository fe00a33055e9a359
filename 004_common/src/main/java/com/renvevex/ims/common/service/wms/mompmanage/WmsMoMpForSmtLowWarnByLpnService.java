/*
 * Serves the SMT low-stock-warning flavour of MO material feeding by LPN by overriding hooks of
 * the base by-LPN service. checkStepSelectMoCode validates the organisation, line, MO, device,
 * slot, store and store area, then calls checkStepSelectMoCodeAfter to stamp the source type and
 * event code. getMpMnMtrlDtTable asks WmsStoreLowForSmtService for low-warning rows and fills
 * per-row quantities. It then filters, sorts by ob_rute and then lower_tag, and caps the list.
 * checkStepScanAndBlind resolves the scanned LPN and loads candidate bs_mo_mtrlloc rows through
 * getMtrlDtForBlind, then filters them by SKU before getFinalBlindList puts the preferred row
 * first. These steps share state only through the params row, under keys such as lpn_id,
 * mtrl_code, main_code, form_mo_code, blind_list and blind_error_msg.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Wms Mo加料业务处理服务
 */
public class WmsMoMpForSmtLowWarnByLpnService extends BaseWmsMoMpForSmtByLpnService {
    private static final Logger logger = LoggerFactory.getLogger(WmsMoMpForSmtLowWarnByLpnService.class);
    /**
     * Supplies the low-warning rows (store_lower_data) that getMpMnMtrlDtTableForSmtMoLowWarnMp
     * normalises and returns.
     */
    @Autowired
    private WmsStoreLowForSmtService wmsStoreLowForSmtService;



    /**
     * Runs as the last step of checkStepSelectMoCode and fixes source type 24 and this event code
     * for later steps. form_mo_code is filled from mo_code only when the caller sent none, so an
     * explicit value wins. Once form_mo_code is present, getMtrlDtForBlind limits the query to
     * that MO and checkStepScanAndBlind skips the SKU comparison.
     */
    @Override
    protected void checkStepSelectMoCodeAfter(DataRow params) {
        params.setInt("opt_src_type", 24);
        params.setString("evt_code", "EVT_WMS00029");
        if (params.notExists("form_mo_code")) {
            params.setObject("form_mo_code", params.getObject("mo_code"));
        }
    }


    /**
     * Base fields are written first. The original demand dosage then comes from bs_mo_mtrlloc_row,
     * but only when saveParams carries that row; otherwise the insert row keeps whatever the base
     * set.
     */
    @Override
    protected void addBsMnLpnDtoAfter(DataRow saveParams, DataRow insertBsMnLpnRow) {
        super.addBsMnLpnDtoAfter(saveParams, insertBsMnLpnRow);
        // 把原始需求数量也写入
        if (saveParams.existsAndNotEmpty("bs_mo_mtrlloc_row")) {
            DataRow bsMoMtrllocRow = saveParams.getObject("bs_mo_mtrlloc_row", DataRow.class);
            BigDecimal dosage = bsMoMtrllocRow.getNumeric("dosage");
            insertBsMnLpnRow.setNumeric("dosage", dosage);
        }
    }

    /**
     *
     * <p>方法说明：扫描LPN校验、盲点替代料获取</p>
     *
     */
    @Override
    public void checkStepScanAndBlind(DataRow params) {
        // Only runs the MO permission check when an MO was given; scans without one go straight to
        // the lookup.
        if (params.existsAndNotEmpty("mo_code")) {
            //Mo号对应的功能权限验证，不包含工单状态的验证
            checkHelper.checkData("bs_mo",params, 14337L);
        }
        //盲点对象集合
        List<DataRow> blindList = new ArrayList<>();
        // blind_list is put into params before any early return, so callers find the key even when
        // no blind lookup happens.
        params.setObject("blind_list", blindList);

        // The selected table row gives main_code here and is read again in getFinalBlindList to
        // pick the preferred candidate.
        DataRow selMpMtrlTableRow = getSelectTableRow(params);
        params.setString("main_code", selMpMtrlTableRow.getString("main_code"));

        // For scan type 2 the front end sends a stock table instead of an LPN; the lpn_id of its
        // first row becomes the scanned LPN.
        if(params.existsAndNotNull("scan_lpn_type")
            && 2 == params.getInt("scan_lpn_type")) {
            //DataTable bs_lpn_stock_table(传的是mtrl_code ，需要根据mtrl_code获取一条记录，取lpn_id）
            DataRow selectRow = params.getObject("bs_lpn_stock_table", DataTable.class).get(0);
            params.setString("lpn_id", selectRow.getString("lpn_id"));
        }

        //盲点根据前端扫描的lpn或lpn,mtrl,lotno从BsLpnStock去获取对象,获取DataRow
        DataRow blindParams = checkStepScanAndBlindBase(params);
        // A null result means this scan needs no blind substitute, so blind_list stays empty and
        // no error message is stored.
        if (blindParams == null) {
            //此场景不需要再执行后面的盲点替代料
            return;
        }
        // 把LPN库存行的lpn_id、mtrl_code放入参数
        DataRow lpnStockRow = blindParams.getObject("lpn_stock_row", DataRow.class);
        // The stock row's own lpn_id and mtrl_code replace whatever the scan supplied, so the
        // query and SKU check use the LPN's real material.
        params.setString("lpn_id", lpnStockRow.getString("lpn_id"));
        params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
        // 获取可盲点的物料位置
        DataTable dataTable = getMtrlDtForBlind(params, blindParams);
        // 判断是否启用SKU
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl",params,1L);
        // The SKU comparison only applies when no form_mo_code is set and the material has
        // is_use_sku 'y'. Otherwise every located row is accepted at the else branch.
        if (params.notExistsOrIsEmpty("form_mo_code") && "y".equals(bsMtrlRow.getString("is_use_sku"))) {
            // Under control model 2, a demand row whose sku_code is empty is accepted even when
            // the comparison reports a difference.
            int skuControlModel = wmsStrategyService.getPhasePrmMtrlMnOptsSkuControlModelStrategy(params, null, null);

            // 把依次比对的结果缓存到存在行对象里面，减少比对次数
            DataRow existsRow = CaseSensitiveDataRowImpl.create();
            // 根据sku验证判断Mo明细sku与LPN上sku是否一致
            for (DataRowImpl mtrlRow : dataTable.getRows()) {
                DataRow inParams = DataRowImpl.create();
                inParams.setString("aorg_code", params.getString("org_code"));
                inParams.setString("amtrl_code", params.getString("mtrl_code"));
                // from 是当前扫描lpn，to 工单投送需求中的替代料(行)
                inParams.setString("afm_sku_code", lpnStockRow.getString("sku_code"));// sku_code可能没有？
                inParams.setString("ato_sku_code", mtrlRow.getString("sku_code"));// sku_code可能没有？
                // The cache key is built from the demand SKU and the LPN SKU, so rows sharing both
                // values share one comparison.
                String key = getKey(inParams, new String[]{"ato_sku_code", "afm_sku_code"});
                if (existsRow.exists(key)) {
                    //已比对过，直接使用缓存的结果
                    if ("y".equals(existsRow.getString(key))) {
                        blindList.add(mtrlRow);
                    } else if (2 == skuControlModel && mtrlRow.notExistsOrIsEmpty("sku_code")) {
                        // 需求中sku_code为空，要看策略
                        blindList.add(mtrlRow);
                    }
                } else {
                    // 如果获取不到缓存，那么再去调接口比对
                    DataTable skuDataTable = bsService.bsGetDiffSkuValue(inParams);
                    // An empty difference table means the two SKUs agree, so the row is accepted
                    // and the pair is cached as 'y'.
                    if (skuDataTable.isEmpty()) {
                        blindList.add(mtrlRow);
                        existsRow.setString(key, "y");
                    } else {
                        // The pair is cached as 'n' so later rows skip the service call; the row
                        // still passes under model 2 when its demand SKU is blank.
                        existsRow.setString(key, "n");
                        if (2 == skuControlModel && mtrlRow.notExistsOrIsEmpty("sku_code")) {
                            // 需求中sku_code为空，要看策略
                            blindList.add(mtrlRow);
                        }
                    }
                }
            }
        } else {
            // Without the SKU check, every row from getMtrlDtForBlind becomes a candidate.
            blindList.addAll(dataTable.getRows());
        }

        // The default message names the LPN and material. With SKU in use it is replaced by 0910
        // when the LPN has no SKU, or by 0772 showing the LPN's SKU. The chosen text is both
        // thrown on an empty list and stored as blind_error_msg.
        String blindErrorMsg = messageHelper.getAsFormat("wms.msg.1221", lpnStockRow.getString("lpn"), lpnStockRow.getString("mtrl_code"));
        if ("y".equals(bsMtrlRow.getString("is_use_sku"))) {
            if (lpnStockRow.notExistsOrIsEmpty("sku_code")) {
                // 表示启用sku，但是LPN上没有维护sku信息
                if (params.existsAndNotEmpty("scan_lpn_type")){
                    // Copies the scan type and scanned value onto the stock row so the two
                    // describing helpers can report what was actually scanned.
                    lpnStockRow.setInt("scan_lpn_type", params.getInt("scan_lpn_type"));
                    lpnStockRow.setString("scan_lpn", params.getString("scan_lpn"));
                }
                blindErrorMsg = messageHelper.getAsFormat("wms.msg.0910", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow));
            } else {
                blindErrorMsg = messageHelper.getAsFormat("wms.msg.0772", lpnStockRow.getString("lpn"), lpnStockRow.getString("mtrl_code"), lpnStockRow.getString("sku_code"));
            }
        }

        // Every candidate was rejected by the SKU rules, so the scan fails with the message chosen
        // above.
        if (blindList.isEmpty()) {
            throw new BusinessException(blindErrorMsg);
        }

        //将盲点的提示语存起来
        params.setString("blind_error_msg", blindErrorMsg);
        // 指定元素放在最前面
        getFinalBlindList(params, blindParams, blindList);

        // 获取对应mo是否包含该物料
        if (params.existsAndNotEmpty("form_mo_code")) {
            // Only with an explicit form_mo_code is the material further checked against that MO.
            checkMnMtrlExists(params, lpnStockRow);
        }
    }

    /**
     * Resets lpn_id and mtrl_code from the stock row so the bound :org_code, :mtrl_code and
     * :form_mo_code values match the scanned LPN. It never returns an empty table: with no rows it
     * throws 1220 naming the LPN and material, and adds mo_code as a third argument when present.
     */
    @Override
    protected DataTable getMtrlDtForBlind(DataRow params, DataRow blindParams) {
        DataRow lpnStockRow = blindParams.getObject("lpn_stock_row", DataRow.class);
        params.setString("lpn_id", lpnStockRow.getString("lpn_id"));
        params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
        StringBuilder query = new StringBuilder();
        query.append("select bs_mo_mtrlloc.org_code ,bs_mo_mtrlloc.mo_code ,bs_mo_mtrlloc.wp_code \n");
        query.append(",bs_mo_mtrlloc.dev_code ,bs_mo_mtrlloc.sub_code ,bs_mo_mtrlloc.pos_code \n");
        query.append(",bs_mo_mtrlloc.mtrl_code ,bs_mo_mtrlloc.main_code  \n");
        query.append(",bs_mo_mtrlloc.sku_code  \n");
        query.append("from bs_mo_mtrlloc \n");
        query.append("where bs_mo_mtrlloc.org_code=:org_code and bs_mo_mtrlloc.mtrl_code=:mtrl_code \n");
        // With form_mo_code, only that MO's rows qualify. Otherwise the row's own MO must have
        // mo_stat 2 or 3, is_prochk 'y', mo_mp_stat 1 or 2 and phase_type 2.
        if (params.existsAndNotEmpty("form_mo_code")) {
            query.append(" and bs_mo_mtrlloc.mo_code=:form_mo_code");
        } else {
            query.append("and exists (select 1 from bs_mo a  \n");
            query.append("inner join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code \n");
            query.append("where a.org_code =:org_code and a.mo_code = bs_mo_mtrlloc.mo_code and a.mo_stat in (2, 3) and a.is_prochk = 'y' \n");
            query.append("and a.mo_mp_stat in (1, 2) and c.phase_type = 2 ) \n");
        }
        // Each row carries the MO, workplace, device, slot, position, main material and SKU that
        // the SKU filter and getFinalBlindList key on.
        DataTable dataTable = masterDaoHelper.select(query.toString(), params);

        if (dataTable.isEmpty()) {
            String errorMsg = messageHelper.getAsFormat("wms.msg.1220", lpnStockRow.getString("lpn"), lpnStockRow.getString("mtrl_code"));
            if (params.existsAndNotEmpty("mo_code")) {
                errorMsg = messageHelper.getAsFormat("wms.msg.1220", lpnStockRow.getString("lpn"), lpnStockRow.getString("mtrl_code"), params.getString("mo_code"));
            }
            throw new BusinessException(errorMsg);
        }
        return dataTable;
    }

    /**
     * 获取最后的盲点结果
     * @param params 参数
     * @param blindParams 盲点参数
     * @param blindList 盲点结果
     */
    @Override
    protected void getFinalBlindList(DataRow params, DataRow blindParams, List<DataRow> blindList) {
        // The preferred location goes to the list's head, except when the LPN is locked for this
        // MO: then a row built from the lock's main_code, dev_code, sub_code and pos_code is
        // appended. In the other case, any blind row whose key matches the selected row is also
        // inserted at index 0, without being removed from its earlier place.
        DataRow lpnStockRow = blindParams.getObject("lpn_stock_row", DataRow.class);

        // 如果LPN已被当前mo锁定，则返回锁定行的库位
        DataRow lpnLockQueue = wmsSwhDevService.getOneLockedQueueByLpnId(params);
        if (lpnLockQueue != null && lpnLockQueue.getString("ref_code").equals(params.getString("mo_code"))) {
           DataRow lockRow = DataRowImpl.create();
           lockRow.setString("mo_code", params.getString("mo_code"));
           lockRow.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
           lockRow.setString("main_code", lpnLockQueue.getString("main_code"));
           lockRow.setString("dev_code", lpnLockQueue.getString("dev_code"));
           lockRow.setString("sub_code", lpnLockQueue.getString("sub_code"));
           lockRow.setString("pos_code", lpnLockQueue.getString("pos_code"));
           blindList.add(lockRow);
        } else {
            // 指定元素放在最前面
            DataRow selRow = DataRowImpl.create();
            // Uses a new row so mtrl_code can be replaced by the LPN's material without touching
            // the selected table row.
            selRow.addAll(getSelectTableRow(params));
            // With form_mo_code, matching is by exact location, main material and material.
            // Without it, only mo_code and mtrl_code count. For example, selected MO M1 and LPN
            // material A match any blind row with mo_code M1 and mtrl_code A.
            String[] keyArr = new String[]{"dev_code","sub_code","pos_code","main_code","mtrl_code"};
            //不存在form_mo_code时取lpnStockRow的mtrl_code，按mo_code、mtrl_code判断盲点
            if (params.notExistsOrIsEmpty("form_mo_code")) {
                selRow.setObject("mtrl_code", lpnStockRow.getString("mtrl_code"));
                keyArr = new String[]{"mo_code","mtrl_code"};
            }
            // keyArr is reassigned above, so the lambda needs this effectively final copy.
            final String[] keyArrTemp = keyArr;
            String selectKey = getKey(selRow,keyArr);
            DataRow oneRow = blindList.stream().filter(blindRow -> {
                String thisKey = getKey(blindRow,keyArrTemp);
                return StringUtils.equals(selectKey, thisKey);
            }).findAny().orElse(null);
            if (oneRow != null) {
                blindList.add(0, oneRow);
            }
        }
    }


    /**
     * <pre>
     *  Mo小料获取功能-选择Mo并验证Mo。
     *  </pre>
     *
     */
    @Override
    public void checkStepSelectMoCode(DataRow params) {
        //校验参数,验证参数表达式组中的所有参数是否存在
        checkHelper.checkParams(params, new String[]{
                "org_code", // 组织代码
        }, 3L);

        // 物料默认由排序控制
        if (params.notExistsOrIsEmpty("ob_rute")) {
            // ob_rute later drives orderByResultList and, when it is storeloc_code, turns on the
            // storage-location lookup in the low-warning query.
            params.setString("ob_rute", "mtrl_code");
        }

        // 线别，pl_code验证
        checkStepSelectMoCodeForPl(params);

        // MO attributes are copied into params only after the MO passes validation, for use by
        // later steps.
        if (params.existsAndNotEmpty("mo_code")) {
            DataRow bsMoRow = checkStepSelectMoCodeForMo(params);
            // 设置mo属性到参数中，后面的拱用
            setMoAttrToParams(params,bsMoRow);
        }
        if (params.existsAndNotEmpty("dev_code")) {
            //校验设备
            checkHelper.checkData("bs_dev", params,1099511627785L);
        }
        // The slot must appear in bs_mo_mtrlloc for the same org, device and MO, so dev_code and
        // mo_code are bound from params too.
        if(params.existsAndNotEmpty("sub_code")) {
            //校验维护在Mo物料对应位置表中
            String sql = "select 1 \n" +
                    "from bs_mo_mtrlloc \n" +
                    "where org_code=:org_code and dev_code=:dev_code and mo_code =:mo_code \n" +
                    "and sub_code=:sub_code";
            if (!masterDaoHelper.hasData(sql,params)) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0594",
                    params.getString("dev_code") ,params.getString("sub_code"),params.getString("mo_code")));
            }
        }
        if(params.existsAndNotEmpty("store_code")){
            // mn_code mirrors mo_code, so the extra check bit below is added only when an MO was
            // supplied.
            params.setString("mn_code", params.getString("mo_code"));
            //检验仓库代码是否存在于bs_store中--检验权限，该用户提交的id能不能操作这个仓库
            long checkType = 328201L;
            if (params.existsAndNotEmpty("mn_code")) {
                //存在mn_code时附加校验
                checkType |= 0x200000L;
            }
            checkHelper.checkData("bs_store", params, checkType);
        }

        if (params.existsAndNotEmpty("storesub_code")) {
            //校验库区
            checkHelper.checkData("bs_storesub",params,9L);
        }

        // 子类可以重写
        checkStepSelectMoCodeAfter(params);
    }

    /**
     * Works on a copy so the status lists, check_type and model_code never leak into the caller's
     * params. It accepts mo_stat 2 or 3, mo_mp_stat 1 or 2 and include_pos 1, checked against
     * model vi_bs_mo_smt. A pl_code adds bit 0x2000 to check type 136737.
     */
    @Override
    protected DataRow checkStepSelectMoCodeForMo(DataRow params){
        //对mo校验
        DataRow checkParams = DataRowImpl.create();
        checkParams.addAll(params);
        checkParams.setObject("_stat_values_in_mo_stat", Arrays.asList(2, 3));
        checkParams.setObject("_stat_values_in_mo_mp_stat",Arrays.asList(1, 2));
        checkParams.setObject("_stat_values_in_include_pos", Collections.singletonList(1));
        long checkType = 136737L;
        if (checkParams.existsAndNotEmpty("pl_code")) {
            checkType |= 0x2000L;
        }
        checkParams.setObject("check_type", checkType);
        checkParams.setObject("model_code", "vi_bs_mo_smt");
        DataRow bsMoRow = checkHelper.checkData(checkParams);
        return bsMoRow;
    }

    /**
     * 获取Mo小料需求物料信息<br>
     * 按dev_code和sub_code过滤
     */
    @Override
    public DataTable getMpMnMtrlDtTable(DataRow params) {
        // Works on a copy so the query-building helper can add keys without changing params.
        DataRow tableParams = DataRowImpl.create();
        tableParams.addAll(params);

        // 进SMT代码分支，获取数据
        DataTable result = getMpMnMtrlDtTableForSmtMoLowWarnMp(tableParams);
        Set<String> plPowerSet = getUserPlPowerSet(params);
        // The user's line permissions only apply when neither a line nor an MO was chosen. Rows
        // with pl_code '-' pass, and so do all rows when the permission set is empty.
        boolean filterByPlCode = params.notExistsOrIsEmpty("pl_code") && params.notExistsOrIsEmpty("mo_code");
        // 按dev_code，sub_code，线别权限过滤
        Collection<DataRowImpl> filterList = result.subRows(row -> {
            if (params.existsAndNotEmpty("dev_code") &&
                    !StringUtils.equals(row.getString("dev_code"),params.getString("dev_code"))) {
                return false;
            } else if (params.existsAndNotEmpty("sub_code") &&
                    !StringUtils.equals(row.getString("sub_code"),params.getString("sub_code"))) {
                return false;
            } else if (filterByPlCode && row.existsAndNotEmpty("pl_code")) {
                // 未指定线别和mo时按用户的线别权限过滤
                if (!"-".equals(row.getString("pl_code")) && !plPowerSet.isEmpty() && !plPowerSet.contains(row.getString("pl_code"))) {
                    return false;
                }
            }
            return row.getInt("mg_type") == 1;
        });

        // No row survived, so an exception is thrown whose message depends on which filters were
        // set.
        if (CollectionUtils.isEmpty(filterList)) {
            throwMoMpMnMtrlDtTableNullException(params);
        }

        // 根据排序方式排序
        Collection<DataRowImpl> resultList = orderByResultList(params, filterList);


        // 针对lower_tag数值降序
        List<DataRowImpl> subList = resultList.stream().sorted(Comparator.comparing((DataRowImpl row) ->
                row.getNumeric("lower_tag"), Comparator.reverseOrder())).collect(Collectors.toList());
        //获取50条
        if (params.notExistsOrIsEmpty("mo_code") &&  subList.size() > 50) {
            subList = subList.subList(0, 50);
        }
        // Refills the table returned by the query so the column attributes set on it are kept.
        result.clearRows();
        result.addRows(subList);
        return result;
    }

    /**
     * Builds the "a"-prefixed query keys the low-warning service reads. amo_code narrows the query
     * to one MO, and a single pl_code is wrapped as a one-element apl_codes list.
     * ais_gettoreloc_code stays 'n' unless ob_rute is storeloc_code.
     */
    private DataTable getMpMnMtrlDtTableForSmtMoLowWarnMp(DataRow tableParams) {
        // 界面参数添加前缀
        DataRow queryParams = BsUtils.addColumnCodePrefixA(tableParams, "org_code");
        queryParams.setObject("ais_gettoreloc_code", "n");
        //只看看这个mo的lower_tag
        if (tableParams.existsAndNotEmpty("mo_code")) {
            queryParams.setObject("amo_code", tableParams.getString("mo_code"));
        }
        if (tableParams.existsAndNotEmpty("pl_code")) {
            // 如果存在线别，传入线别列表
            List<String> plCodes = new ArrayList<>();
            plCodes.add(tableParams.getString("pl_code"));
            queryParams.setObject("apl_codes", plCodes);
        }
        //如果是按货位排序那么就要启用gettoreloc的查询
        if (tableParams.existsAndNotEmpty("ob_rute")){
            String obRute = tableParams.getString("ob_rute");
            if(StringUtils.equals(obRute,"storeloc_code")){
                queryParams.setObject("ais_gettoreloc_code","y");
            }
        }
        // 获取低预警数据
        DataRow result = wmsStoreLowForSmtService.wmsStoreLowerForSmt(queryParams);
        DataTable lowerData = result.getObject("store_lower_data",DataTable.class);
        // 设置需要的字段类型
        lowerData.setColumnAttribute(new ColumnAttribute("mn_qty","n"));
        lowerData.setColumnAttribute(new ColumnAttribute("min_tn_qty","n"));
        lowerData.setColumnAttribute(new ColumnAttribute("total_mtrl_mn_qty","n"));
        lowerData.setColumnAttribute(new ColumnAttribute("total_mtrl_mn_qty_t","n"));
        lowerData.setColumnAttribute(new ColumnAttribute("gy_tag","i"));
        lowerData.forEach(row -> {
            // The demand quantity need_qty is exposed as mn_qty for the shared feeding table.
            row.setObject("mn_qty",row.getObject("need_qty"));

            //找到对应的 mtrl 看 is_use_sku 是否不启用，不启用移除sku_code
            DataRow checkMtrlRow = checkHelper.checkData("bs_mtrl",row,0L);
            // checkData is called with check type 0 and may give null, which the null check
            // covers. SKU is dropped only when the material has is_use_sku set to 'n'.
            if (checkMtrlRow != null && "n".equals(checkMtrlRow.getString("is_use_sku"))) {
                row.setNull("sku_code");
            }
            //获取一次取料可数量
            DataRow countRow = getMinMnQtyBySelectRow(row);
            row.setNumeric("first_loc_mn_qty", countRow.getNumeric("first_loc_mn_qty"));
        });
        // Hands both the screen params and the normalised rows to the shared table-data hook
        // before the rows are returned.
        wmsGetMtrlMpTableDataApi(tableParams,lowerData);
        return lowerData;
    }


    /**
     * 物料投放表来源
     */
    @Override
    public Integer getMtrlMpTableSrc() {
        // Source code 3 marks tables built by this low-warning service.
        return 3;
    }

    @Override
    protected void throwMoMpMnMtrlDtTableNullException(DataRow params) {
        // Absent values become blanks so the message arguments are never missing.
        String moCode = getStringOrDefaultBlank(params,"mo_code");
        String devCode = getStringOrDefaultBlank(params,"dev_code");
        String subCode = getStringOrDefaultBlank(params,"sub_code");
        // Picks the message from which filters were set: a device without a slot gives 1215, a
        // device with a slot gives 1209, an MO alone gives 0585, and anything else gives 0050.
        if (params.existsAndNotEmpty("dev_code") && params.notExistsOrIsEmpty("sub_code")) {
            // 按机选择工单统计需求！
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1215", moCode, devCode));
        } else if (params.existsAndNotEmpty("dev_code") && params.existsAndNotEmpty("sub_code")) {
            // 按机选择工单，启用机面板后非最后一机工单统计需求！
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1209", moCode, devCode, subCode));
        } else if (params.existsAndNotEmpty("mo_code")) {
            //MO[${value(0)}]的小料已配送完！
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0585",moCode));
        } else {
            throw new BusinessException(messageHelper.get("wms.msg.0050"));
        }
    }

    /**
     * 通过策略计算得到一次可取料的数量
     */
    public DataRow getMinMnQtyBySelectRow(DataRow dataRow) {
        // Starts at zero, so any stat way other than 1 or 2 ends at zero. Way 1 multiplies
        // si_dosage, batch times and std_cy. Way 2 uses the main material's dosage from bs_mn_mtrl
        // instead, with 1 if there is no row or value. Either product is rounded up
        // (RoundingMode.UP) to the INT column scale. For example, at scale 0, 2 × 10 × 0.31 = 6.2
        // becomes 7.
        BigDecimal minTnQty = BigDecimal.ZERO;
        // 生产批次
        BigDecimal batchMpProductTimes = wmsStrategyService.getPhasePrmMoBatchMpProductTimesStrategy(dataRow);
        // 统计方式
        int statWay = wmsStrategyService.getPhasePrmCanPasterTimeStatWayStrategy(dataRow);
        // 标准用量
        BigDecimal stdCy = dataRow.getNumeric("std_cy");
        // 组成用量
        BigDecimal siDosage = new BigDecimal(dataRow.getString("si_dosage"));
        // 一组用量
        if (1 == statWay) {
            minTnQty = NumberUtils.multiply(NumberUtils.multiply(siDosage, batchMpProductTimes), stdCy).setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.UP);
        }
        // 一盘用量
        if (2 == statWay) {
            // Only org_code and main_code are copied; the MO code is bound as mn_code.
            DataRow queryMnMtrlParams = BsUtils.deepCopyColumnValueRow(dataRow, "org_code","main_code");
            queryMnMtrlParams.setString("mn_code",dataRow.getString("mo_code"));
            queryMnMtrlParams.setString("is_main","y");
            String querySql = " select dosage from bs_mn_mtrl \n" +
                    "where org_code =:org_code \n" +
                    "and mn_code =:mn_code \n" +
                    "and main_code =:main_code \n" +
                    "and is_main = 'y' \n";
            DataRow dosageRow = masterDaoHelper.selectOne(querySql,queryMnMtrlParams);
            BigDecimal dosage = BigDecimal.ONE;
            // dosage 可能会为空  如果不存在数据就默认是1
            if (dosageRow != null && dosageRow.existsAndNotEmpty("dosage")) {
                dosage = dosageRow.getNumeric("dosage");
            }
            minTnQty = NumberUtils.multiply(NumberUtils.multiply(dosage, batchMpProductTimes), stdCy).setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.UP);
        }
        // 一次取料可量不超过工单用量，取一次取料可量和工单量的最小值
        BigDecimal totalMnQty = dataRow.getNumeric("total_mtrl_mn_qty");
        // Caps the result at the row's total demand, so a total_mtrl_mn_qty of 5 turns 7 into 5.
        if (NumberUtils.greater(minTnQty, totalMnQty)) {
            minTnQty = totalMnQty;
        }
        // 由于这里封装了一个单独的方法，所以结果需要返回一个row。
        DataRow result = DataRowImpl.create();
        result.setNumeric("first_loc_mn_qty", minTnQty);
        return result;
    }


}
