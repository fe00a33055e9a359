/*
 * Loads need lines, prep rows and review-request rows for a material document and turns them into
 * rows used to count stock preparation. Each method builds named-parameter SQL and runs it through
 * masterDaoHelper, binding values from the caller's request row. Several methods first ask
 * wmsStrategyService whether the request targets a single material. That choice switches the
 * filter between that one mtrl_code and every need line sharing its main_code. The request row
 * acts as shared state: methods write mo_code, mn_out_date and main_codes into it, so the caller
 * sees those keys afterwards.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnMpCountService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 描述：复核领用单集合类。<br>
 */
public class WmsAuxRcvCountService extends BaseService {

    private static final Logger logger = LoggerFactory.getLogger(WmsAuxRcvCountService.class);


    /**
     * Supplies the single-material check used by the need queries and the lot control model used
     * when deduplicating need dimensions.
     */
    @Autowired
    private WmsStrategyService wmsStrategyService;
    @Autowired
    private WmsMnMpCountService wmsMnMpCountService;

    /**
     * <p>
     * 描述：根据单据编号和组织编码获取主料下的物料需求明细信息<br>
     * </p>
     *
     * @param serRq 输入参数<br>
     * @return
     */
    public List<DataRowImpl> getMnMtrlTable(DataRow serRq) {
        // 是否针对一个物料需求单
        boolean isPointMtrl = wmsStrategyService.isPointMtrlNeed(serRq);

        logger.debug("------RECOMMEND：获取单据主料下的物料需求明细 - getMnMtrlTable");
        StringBuilder select = new StringBuilder();
        // 主表公共字段
        select.append("select bs_mn_mtrl.global_id,bs_mn_mtrl.org_code,bs_mn_mtrl.mn_code,bs_mn_mtrl.seq,\n");
        select.append("bs_mn_mtrl.mn_src_type,bs_mn_mtrl.mtrl_code,bs_mn_mtrl.dosage,bs_mn_mtrl.is_main,bs_mn_mtrl.main_code,\n");
        select.append("bs_mn_mtrl.nn_qty,bs_mn_mtrl.tn_qty,bs_mn_mtrl.nn_qty_s,bs_mn_mtrl.tn_qty_s,\n");
        select.append("bs_mn_mtrl.fl_day,bs_mn_mtrl.third_rwn,bs_mn_mtrl.not_merge,\n");
        select.append("bs_mn_mtrl.audit_uncmp_qty,bs_mn_mtrl.audit_cmp_qty\n");

		/*-------------------------------需求明细增加批次字段------------------------------------*/
        select.append(",bs_mn_opts.lotno ,bs_mn_opts.sku_code ,bs_mn_opts.sku_grp_code ,bs_mn_opts.sub_seq ,bs_mn_opts.sup_code\n");
        // With no matching bs_mn_opts row, sub_seq is null and the whole line quantity is used;
        // otherwise each SKU split gives its own row. Example: a line with tn_qty 100 split into
        // opts of 60 and 40 yields two rows with mn_qty 60 and 40, while an unsplit line yields
        // one row with mn_qty 100.
        select.append(",case when bs_mn_opts.sub_seq is null then bs_mn_mtrl.tn_qty else bs_mn_opts.sku_mn_qty end mn_qty\n");
        select.append(",case when bs_mn_opts.sub_seq is null then bs_mn_mtrl.nn_qty else bs_mn_opts.sku_mn_qty end nn_mn_qty \n");
        select.append(",bs_mtrl.mg_type,bs_mtrl.is_use_sku\n");
        select.append("from bs_mn_mtrl\n");
        select.append("left join bs_mtrl on bs_mn_mtrl.org_code =bs_mtrl.org_code and bs_mn_mtrl.mtrl_code =bs_mtrl.mtrl_code\n");
        // Because sku_mn_qty>0 sits in the join condition rather than the WHERE clause, a line
        // whose only opts rows have zero quantity is still returned, as if it had no split.
        select.append("left join bs_mn_opts on bs_mn_mtrl.org_code =bs_mn_opts.org_code and bs_mn_mtrl.mn_code =bs_mn_opts.mn_code and bs_mn_mtrl.seq =bs_mn_opts.seq and bs_mn_opts.sku_mn_qty>0\n");
        /*-------------------------------需求明细增加批次字段------------------------------------*/

        if (!isPointMtrl) {
            //非指定物料时，查找同一个主料单
            select.append("inner join bs_mn_mtrl y on bs_mn_mtrl.mn_code =y.mn_code and bs_mn_mtrl.org_code =y.org_code and bs_mn_mtrl.main_code =y.main_code and y.mtrl_code =:mtrl_code\n");
        }
        // In non-single mode the inner join above limits the result to lines whose main_code
        // matches a line of the requested mtrl_code in the same document.
        select.append("where bs_mn_mtrl.org_code =:org_code and bs_mn_mtrl.mn_code =:mn_code \n");
        if (isPointMtrl) {
            //指定物料时直接定位到明细
            select.append("and bs_mn_mtrl.mtrl_code=:mtrl_code and bs_mn_mtrl.tn_qty>0\n");
        } else {
            // Non-single mode filters on tn_qty_s, while single mode filters on tn_qty.
            select.append("and bs_mn_mtrl.tn_qty_s>0\n");
        }
        // Main-material lines come first, then lines ordered by material code.
        select.append("order by bs_mn_mtrl.is_main desc,bs_mn_mtrl.mtrl_code \n");
        DataTable dtBsMnMtrl = masterDaoHelper.select(select.toString(), serRq);
        // An empty result is only logged; the method still goes on and returns an empty list
        // rather than failing.
        if (dtBsMnMtrl.isEmpty()) {
            logger.debug("------RECOMMEND：获取单据主料下的物料需求明细 - getMnMtrlTable : null");
            logger.error("物料编码：{} 的实际需求数量为零，不能操作。", serRq.getString("mtrl_code"));
        }
        //获取物料单据需求描述信息
        wmsMnMpCountService.getMnMtrlDtTableDataForMpBase(serRq, dtBsMnMtrl);
        logger.debug("------RECOMMEND：获取单据主料下的物料需求明细 - getMnMtrlTable : {}", dtBsMnMtrl);
        // The rows returned are the ones filled in by getMnMtrlDtTableDataForMpBase just above.
        return dtBsMnMtrl.getRows();
    }

    /**
     * <p>
     * 描述：根据单据编号和组织编码获取主料下的所有备料信息<br>
     * </p>
     *
     * @param serRq 输入参数<br>
     * @return
     */
    public DataTable getBsMnLpnInfo(DataRow serRq) {
        // 是否针对一个物料需求单
        boolean isPointMtrl = wmsStrategyService.isPointMtrlNeed(serRq);
        logger.debug("------RECOMMEND：获取主料下的所有备料信息 - getBsMnLpnInfo");
        StringBuilder select = new StringBuilder();
        // Reads prep (lpn) rows with their initial and backed quantities, joined to bs_mtrl for
        // management type and the SKU flag.
        select.append("select bs_mn_lpn.mn_inc,bs_mn_lpn.mtrl_code,bs_mn_lpn.main_code,bs_mn_lpn.lotno,bs_mn_lpn.sku_code,bs_mn_lpn.mn_code,bs_mn_lpn.lpn_init_qty,bs_mn_lpn.bk_qty,bs_mtrl.mg_type,bs_mtrl.is_use_sku\n");
        select.append("from bs_mn_lpn\n");
        select.append("left join bs_mtrl on bs_mn_lpn.org_code =bs_mtrl.org_code and bs_mn_lpn.mtrl_code =bs_mtrl.mtrl_code\n");
        select.append("where bs_mn_lpn.mn_code =:mn_code and bs_mn_lpn.org_code =:org_code \n");
        //只取180天之内的备料
        serRq.setDate("mn_out_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        // The cutoff is server time minus 180 days and is written into the caller's row as
        // mn_out_date, so older prep rows are excluded.
        select.append("and bs_mn_lpn.mn_out_date>=:mn_out_date\n");
        if (isPointMtrl) {
            select.append("and bs_mn_lpn.mtrl_code=:mtrl_code\n");
        } else {
            StringBuilder sub = new StringBuilder();
            sub.append("select x.main_code from bs_mn_mtrl x\n");
            sub.append("inner join bs_mn_mtrl y on x.mn_code =y.mn_code and x.org_code =y.org_code and x.main_code =y.main_code and y.mtrl_code =:mtrl_code\n");
            sub.append("where x.mn_code =:mn_code and x.org_code=:org_code\n");
            sub.append("and x.tn_qty_s>0\n");
            // Collects the main codes of the document's need lines with tn_qty_s>0 that share a
            // main_code with the requested material; distinct removes repeats before they are
            // bound to the IN list.
            DataTable dtMain = masterDaoHelper.select(sub.toString(), serRq);
            List<String> mainCodes = dtMain.stream().map(u -> u.getString("main_code")).distinct().collect(Collectors.toList());
            select.append("and bs_mn_lpn.main_code in (:main_codes)\n");
            // main_codes is left in the caller's request row after this call.
            serRq.setObject("main_codes", mainCodes);
        }
        return masterDaoHelper.select(select.toString(), serRq);
    }

    /**
     * <p>
     * 描述：根据单据编号和组织编码获取物料需求明细,批次+供应商的维度，<br>
     * </p>
     *
     * @param serRq 输入参数<br>
     * @return
     */
    public DataTable getWmsAuxMpMtrlDtTable(DataRow serRq) {
        // 取物料复核申请
        serRq.setString("mo_code", serRq.getString("mn_code"));
        // mo_code was copied from mn_code just before because the two need queries below bind
        // :mo_code. This query itself filters by wms_aux_code and keeps only materials with
        // positive audit_qty and audit_uncmp_qty.
        DataTable dtWmsAuxMpMtrl = getAuxMtrlDtTable(serRq);
        // 取物料单批次信息
        DataTable dtMoMnMtrl = getAuxMoMtrlDtTable(serRq);

        // 物料是否锁定仓位
        DataTable dtMoMnMtrlloc = getAuxMoMtrllocDtTable(serRq);
        //锁定仓位对应的需求明细行
        if (dtMoMnMtrlloc.isNotEmpty()) {
            // The set of locked main_code/mtrl_code/sku_code keys is case-sensitive, so codes that
            // differ only by letter case stay distinct.
            DataRow dlocExistsMtrl = CaseSensitiveDataRowImpl.create();
            dtMoMnMtrlloc.forEach(r -> {
                String key = getKey(r, new String[]{"main_code", "mtrl_code", "sku_code"});
                dlocExistsMtrl.setString(key, "y");
            });

            List<DataRowImpl> dsSkulist = dtMoMnMtrl.stream().filter(ds -> {
                String key = getKey(ds, new String[]{"main_code", "mtrl_code", "sku_code"});
                // A row passes when sku_mn_qty is missing or empty (an unsplit line) or above
                // zero. A split row with sku_mn_qty 0 is dropped even when its key is locked.
                boolean isSkuMn = ds.notExistsOrIsEmpty("sku_mn_qty")
                        || NumberUtils.greater(ds.getNumeric("sku_mn_qty"), BigDecimal.ZERO);
                return dlocExistsMtrl.existsAndNotEmpty(key) && isSkuMn;
            }).collect(Collectors.toList());
            // Only when some locked locations exist are unlocked need rows discarded; with no
            // locks, every need row is kept.
            dtMoMnMtrl.clearRows();//清除所有需求明细
            dtMoMnMtrl.addRows(dsSkulist);//把锁定仓位的需求明细添加回去
        }

        // 去除重复的需求批次信息
        List<DataRowImpl> dsSkuList = new ArrayList<>();
        // Holds keys already seen so each material/SKU/lot combination is kept once.
        DataRow dMoMtrlOpts = CaseSensitiveDataRowImpl.create();

        // The model is read once here and applied to every row below.
        int lotnoControlModel = wmsStrategyService.getBsPrmLotnoControlModelStrategy(serRq, null);
        dtMoMnMtrl.forEach(row -> {

            // 物料不启用SKU，给物料下的sku_code赋空值
            if ("n".equals(row.getString("is_use_sku"))) {
                // Clearing sku_code before the key is built makes every row of a non-SKU material
                // collapse to one key per lot.
                row.setNull("sku_code");
            }
            // 设置批次为null 按照物料的 sku 和 供应商维度
            if (lotnoControlModel == 3) {
                // Under model 3 the lot is cleared, so rows differ only by material and SKU.
                row.setNull("lotno");
            }

            // The first row for a key wins, and later rows with the same key are skipped. Example:
            // two rows of material A with lot L1 but different sup_code leave only the first, so
            // its supplier is the one used. Rows under different main codes also merge.
            String key = getKey(row, new String[]{"mtrl_code", "sku_code", "lotno"});
            if (dMoMtrlOpts.existsAndNotEmpty(key)) {
                // A return inside the forEach lambda skips just this row.
                return;
            }
            dsSkuList.add(row);
            dMoMtrlOpts.setString(key, "y");
        });

        // 需求批次信息改为 map
        Map<String, List<DataRowImpl>> dsMoMtrl = dsSkuList.stream().collect(Collectors.groupingBy(m -> m.getString("mtrl_code")));
        List<DataRowImpl> list = new ArrayList<>();
        // Every review-request row is crossed with each deduplicated dimension row of the same
        // material; materials with no need rows produce nothing. Example: material A with
        // audit_qty 10 and lots L1 and L2 gives two output rows, both carrying audit_qty 10.
        dtWmsAuxMpMtrl.forEach(moRow -> {
            if (dsMoMtrl.isEmpty()) {
                return;
            }
            List<DataRowImpl> dr = dsMoMtrl.get(moRow.getString("mtrl_code"));
            if (dr == null) {
                return;
            }
            for (DataRowImpl row : dr) {
                DataRowImpl collect = new DataRowImpl();
                // The review quantities are copied first; then SKU, lot and supplier are
                // overwritten with this dimension's values.
                collect.addAll(moRow);
                // 设置物料编码对应的SKU、批次和供应商
                collect.setString("sku_code", row.getString("sku_code"));
                collect.setString("lotno", row.getString("lotno"));
                // A missing supplier becomes an empty string through getStringOrDef, so it never
                // passes on as an absent key.
                collect.setString("sup_code", DataRowUtils.getStringOrDef(row, "sup_code", ""));
                list.add(collect);
            }
        });
        DataTable collect = new DataTable();
        collect.addRows(list);
        return collect;
    }

    /**
     * Reads locked-location entries for the document; it needs mo_code set in serRq beforehand.
     */
    private DataTable getAuxMoMtrllocDtTable(DataRow serRq) {
        StringBuilder select = new StringBuilder();
        select.append("select mtrl_code ,main_code ,sku_code \n");
        select.append("from bs_mo_mtrlloc\n");
        select.append("where mo_code =:mo_code and org_code =:org_code\n");
        return masterDaoHelper.select(select.toString(), serRq);
    }

    /**
     * 说明：物料单下的批次信息<br>
     *
     * @param serRq
     * @return
     */
    private DataTable getAuxMoMtrlDtTable(DataRow serRq) {
        // 是否针对一个物料需求单
        boolean isPointTag = wmsStrategyService.isPointMtrlNeed(serRq);
        // The left join to bs_mn_opts keeps unsplit lines, whose sku_code, lotno and sku_mn_qty
        // come back null.
        StringBuilder sql = new StringBuilder();
        sql.append("select a.main_code,a.mtrl_code,b.sku_code,b.lotno,b.sku_mn_qty,m.is_use_sku,b.sup_code \n");
        sql.append("from bs_mn_mtrl a \n");
        sql.append("left join bs_mtrl m on a.org_code=m.org_code and a.mtrl_code=m.mtrl_code  \n");
        sql.append("left join bs_mn_opts b on a.org_code=b.org_code and a.mn_code=b.mn_code and  a.seq=b.seq  \n");
        sql.append("where a.org_code=:org_code \n");
        sql.append("  and a.mn_code =:mo_code \n");
        // Single mode keeps lines with tn_qty>0; otherwise lines with tn_qty_s>0 are kept.
        if (isPointTag) {
            sql.append("  and a.tn_qty>0 \n");
        } else {
            sql.append("  and a.tn_qty_s>0 \n");
        }
        return masterDaoHelper.select(sql.toString(), serRq);
    }

    /**
     * 说明：复核申请部分的物料信息<br>
     *
     * @param serRq
     * @return
     */
    private DataTable getAuxMtrlDtTable(DataRow serRq) {
        // Returns only the request's materials that still have both an audit quantity and an
        // uncompleted audit quantity.
        StringBuilder sql = new StringBuilder();
        sql.append("select mtrl_code,audit_qty,audit_uncmp_qty,audit_cmp_qty \n");
        sql.append("from wms_aux_mtrl \n");
        sql.append("where org_code=:org_code and wms_aux_code=:wms_aux_code and audit_qty>0 and audit_uncmp_qty>0 \n");
        return masterDaoHelper.select(sql.toString(), serRq);
    }

    /**
     * <p>
     * 描述：获取指定需求明细的描述信息<br>
     * </p>
     *
     * @param serRq 输入<br>
     * @return
     */
    public DataTable getMnMtrlDtTableDataForMpInit(DataRow serRq) {
        // 是否针对一个物料需求单
        boolean isPointTag = wmsStrategyService.isPointMtrlNeed(serRq);
        // Unlike getMnMtrlTable, opts rows are joined without a quantity filter, so zero-quantity
        // splits appear with mn_qty 0. The inner join also drops lines whose material is missing
        // from bs_mtrl.
        StringBuilder select = new StringBuilder();
        select.append("select bs_mn_mtrl.mn_code,bs_mn_mtrl.mtrl_code,bs_mn_mtrl.main_code,bs_mn_mtrl.is_main,bs_mn_mtrl.dosage\n");
        select.append(",bs_mn_mtrl.tn_qty,bs_mn_mtrl.tn_qty_s\n");
        select.append(",bs_mn_mtrl.nn_qty,bs_mn_mtrl.nn_qty_s\n");
        select.append(",bs_mn_opts.lotno,bs_mn_opts.sku_code\n");
        select.append(",bs_mn_opts.sku_mn_qty\n");
        select.append(",bs_mtrl.mg_type,bs_mtrl.is_use_sku,bs_mtrl.mtrl_lev \n");
        select.append(",case when bs_mn_opts.sub_seq is null then bs_mn_mtrl.tn_qty else bs_mn_opts.sku_mn_qty end mn_qty \n");
        select.append(",case when bs_mn_opts.sub_seq is null then bs_mn_mtrl.nn_qty else bs_mn_opts.sku_mn_qty end nn_mn_qty \n");
        select.append("from bs_mn_mtrl\n");
        select.append("inner join bs_mtrl on bs_mtrl.mtrl_code =bs_mn_mtrl.mtrl_code and bs_mtrl.org_code =bs_mn_mtrl.org_code\n");
        select.append("left join bs_mn_opts on bs_mn_opts.mn_code =bs_mn_mtrl.mn_code and bs_mn_opts.org_code =bs_mn_mtrl.org_code and bs_mn_opts.seq =bs_mn_mtrl.seq\n");
        select.append("where bs_mn_mtrl.org_code =:org_code and bs_mn_mtrl.mn_code =:mn_code and bs_mtrl.mtrl_spcl in (1,4,5)\n");
        select.append("and bs_mn_mtrl.tn_qty_s>0\n");
        // tn_qty_s>0 always applies; single mode adds tn_qty>0 on top.
        if (isPointTag) {
            select.append("and bs_mn_mtrl.tn_qty>0\n");
        }
        // 只取复核申请中仍有未完成数量的物料
        select.append("and exists ( \n");
        // Ties each need line to the review request named by wms_aux_code, again requiring
        // positive audit and uncompleted quantities.
        select.append("    select 1 from wms_aux_mtrl where wms_aux_mtrl.wms_aux_code=:wms_aux_code \n");
        select.append("    and wms_aux_mtrl.org_code=bs_mn_mtrl.org_code \n");
        select.append("    and wms_aux_mtrl.mtrl_code=bs_mn_mtrl.mtrl_code \n");
        select.append("    and wms_aux_mtrl.org_code=bs_mn_mtrl.org_code \n");
        select.append("    and wms_aux_mtrl.audit_qty > 0 \n");
        select.append("    and wms_aux_mtrl.audit_uncmp_qty > 0 \n");
        select.append(")");
        DataTable dtBsMnMtrl = masterDaoHelper.select(select.toString(), serRq);
        return dtBsMnMtrl;
    }

    /**
     * <p>
     * 描述：获取申请单当前位置的物料的最大可备料数。<br>
     * </p>
     *
     * @param inParams 输入参数<br>
     * @return
     */
    public DataRow calcMoMtrlMaxNeedMpQty(DataRow inParams) {
        // Works on a copy, so clearing sku_code below changes params and not the caller's
        // inParams.
        DataRow params = DataRowImpl.create();
        params.addAll(inParams);
        logger.debug("excute 获取申请单当前位置的物料的最大可备料数method:{}  ,start.", "calcMoMtrlMaxNeedMpQty");
        logger.debug("参数:{}  ", CoreUtils.objectToJson(params));
        // All four keys start at zero, so the returned row always contains them.
        DataRow result = DataRowImpl.create();
        result.setNumeric("total_mtrl_mn_qty", BigDecimal.ZERO); // 申请单物料总申请数
        result.setNumeric("total_mtrl_out_qty", BigDecimal.ZERO); // 申请单物料已出库数
        result.setNumeric("max_need_qty", BigDecimal.ZERO); // 申请单物料可备料数量
        result.setNumeric("out_qty", BigDecimal.ZERO); // 已出库数量
        // 校验参数及物料
        checkHelper.checkParams(params, new String[]{"org_code", "wms_aux_code", "mtrl_code"}, 3L);
        DataRow bsMtrl = checkHelper.checkData("bs_mtrl", params, 1L);
        // 物料不启用SKU，给物料下的sku_code赋空值
        if ("n".equals(bsMtrl.getString("is_use_sku"))) {
            params.setNull("sku_code");
        }
        DataRow dWmsAuxMpMtrl = getWmsAuxMpMtrlDtTableForMtrlCode(params);
        // The total requested is the request line's audit_qty, and the total out is its
        // audit_cmp_qty, both read from the single matched row.
        result.setNumeric("total_mtrl_mn_qty", dWmsAuxMpMtrl.getNumeric("audit_qty"));
        result.setNumeric("total_mtrl_out_qty", dWmsAuxMpMtrl.getNumeric("audit_cmp_qty"));
        logger.debug("excute 获取申请单当前位置的物料的最大可备料数method:{}  ,end.", "calcMoMtrlMaxNeedMpQty");
        return result;
    }

    /**
     * <p>
     * 描述：获取申请单当前物料信息<br>
     * </p>
     *
     * @param params 输入参数<br>
     * @return
     */
    private DataRow getWmsAuxMpMtrlDtTableForMtrlCode(DataRow params) {
        // Looks up one request line by organisation, request code and material; the inner join
        // requires the material to exist in bs_mtrl.
        StringBuilder sql = new StringBuilder();
        sql.append(
                " select a.mtrl_code,a.audit_qty,a.audit_uncmp_qty,a.audit_cmp_qty,b.mtrl_name,b.mtrl_desc,b.org_code \n");
        sql.append(" from wms_aux_mtrl a \n");
        sql.append(
                " inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code \n");
        sql.append(" where a.org_code =:org_code \n");
        sql.append(" and a.wms_aux_code =:wms_aux_code \n");
        sql.append(" and a.mtrl_code=:mtrl_code \n");
        return masterDaoHelper.selectOne(sql.toString(), params);
    }

    /**
     * Builds the dedup and lock key from the listed fields in order, with no prefix;
     * BsUtils.getKey forms the key.
     */
    private String getKey(DataRow row, String[] fields) {
        return getKey(row, fields, "");
    }

    private String getKey(DataRow row, String[] fields, final String prefix) {
        return prefix + BsUtils.getKey(row, fields);
    }


}
