/*
 * Builds the list of material demand for a wave from the documents it references, and moves the
 * wave between draft and pick-task states. wmsGetWaveMtrl reads demand rows with SQL per source
 * type and gives each row a storage location through setStorelocCodeForWaveMtrlDs, all into one
 * shared DataTable. Depending on tag it then nets off the quantities already on LPNs attached to
 * the wave and filters by the user's employee task and material permissions. The netting step
 * excludeToPickQty walks picked LPNs against demand rows sorted by audit date, and shares three
 * working tables with dealWithSubMtrlDs and updateWaveMtrlDsAndDelDsAndOverDs. getRemainQty,
 * setSplitFlg and the two getMtrlLoc methods derive totals, split decisions and work-order
 * positions, while generatePickTask and cancelPickTask switch wave_stat between 0 and 1.
 */
package com.renvevex.ims.common.service.wms.wavemanage;

import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoCommonService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 分批公共方法
 */
public class WmsWaveCommonService extends BaseService {
    /**
     * Used for the material-permission checks in wmsGetWaveMtrl and for the SKU difference lookup
     * in the netting step.
     */
    @Autowired
    private BsService bsService;
    @Autowired
    private BsLpnStockService bsLpnStockService;
    /**
     * Supplies the organisation parameter that wmsGetWaveMtrl binds into every demand query as
     * :bsp131.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    @Autowired
    private WmsStrategyService wmsStrategyService;
    /**
     * Answers, per reference document and material level, whether over-issue is allowed; during
     * netting the answer is cached in overDs.
     */
    @Autowired
    private WmsMoCommonService wmsMoCommonService;

    /**
     * 页签数据集
     */
    public static final String WAVE_MTRL_DS = "wave_mtrl_ds";
    public static final String WAVE_MN_DS = "wave_mn_ds";
    /**
     * Name of an optional params flag. When it holds "y" and the wave has no employee task rows,
     * wmsGetWaveMtrl removes materials the user has no permission for.
     */
    public static final String WMS_WAVE_FILER_MTRL_USER = "wms_wave_filer_mtrl_user";

    /**
     * 获取波次物料
     *
     * @param params inDr
     * @return outDr
     */
    public DataRow wmsGetWaveMtrl(DataRow params) {
        //1.传入参数检查
        checkHelper.checkParams(params, new String[]{"aorg_code", "awave_code", "tag"}, 3L);

        //2.批量去掉入参的前缀a
        params.addAll(BsUtils.removeColumnCodePrefixA(params,
                new String[]{"org_code", "wave_code", "user_code", "mtrl_code"}));

        //3.从服务器取得当前时间和用户信息，以及设置工单向前向后的天数
        params.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180)); //-180天
        // The :before_date to :after_date window runs from 180 days before server time to one day
        // after it. It bounds bs_mn_lpn.mn_out_date when the type 1 and 10 queries total LPN
        // quantities already issued; :after_date also caps work-order and wave-line creation dates
        // in queryWaveMo.
        params.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1)); //+1天
        // With no auser_code from the caller, the logged-in user's code is used, so :user_code is
        // bound for the employee-task queries below.
        if (params.notExistsOrIsEmpty("auser_code")) {
            params.setString("user_code", requestHelper.getUser().getUserCode());
        }

        //4.查询主表数据，不存在则报错
        DataRow drWave = checkHelper.checkData("wms_wave", params, 1L);
        //设置分批单创建日期前1天
        params.setDate("wave_before_date", CoreUtils.beforeOfDay(drWave.getDate("created_date"), 1));
        //设置工单查询前365天
        params.setDate("mo_before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 365));

        //5.取出参数为变量
        String orgCode = params.getString("org_code");
        String userCode = params.getString("user_code");
        // tag steers the whole method: 0 and 1 attach storage locations, 0 and 2 net off picked
        // LPN quantities, and 4 keeps rows whose unissued quantity is already zero. Any other
        // value does none of these.
        int tag = params.getInt("tag");


        //6.声明返回的函数集
        DataRow result = new DataRowImpl();
        // Single output table. Each source query below appends to it through
        // setStorelocCodeForWaveMtrlDs, and later steps edit and prune it in place.
        DataTable waveMtrlDs = new DataTable();

        //7.波次单有无动用员工拣配任务信息
        StringBuilder query = new StringBuilder();
        // max over the case expression gives 1 when any task row of this wave is assigned to the
        // user. It gives 0 when rows exist but none is theirs, and SQL NULL when the wave has no
        // task rows at all.
        query.append("select max(case when ptask_by=:user_code then 1 else 0 end) tag   \n");
        query.append("from wms_wave_emp \n");
        query.append("where org_code=:org_code  \n");
        query.append("and wave_code=:wave_code\n");
        DataRow drPtick = masterDaoHelper.selectOne(query.toString(), params);
        // -1 stands for the NULL case (no task rows), so no employee filter is added. 1 switches
        // on the per-employee filter in each demand query.
        int emptyTag = -1;
        if (null != drPtick && drPtick.existsAndNotEmpty("tag")) {
            emptyTag = drPtick.getInt("tag");
        }

        // 有员工拣货任务但不属于当前用户 直接退出
        if (emptyTag == 0) {
            // Returns an empty table under WAVE_MTRL_DS rather than leaving the key unset.
            result.setObject(WAVE_MTRL_DS, waveMtrlDs);
            return result;
        }

        //8.获取库位信息, tag:0或1
        DataTable dsStoreloc = new DataTable();
        // 获取仓库库位
        if (tag == 0 || tag == 1) {
            // 获取对应仓库信息
            query = new StringBuilder();
            // For each referenced document and material, picks one storage location (the largest
            // code) that holds stock with loc_stat 1, qlty_stat 2, positive lpn_qty, is_rc 'n' and
            // lpn_lock_type 0. Only stores linked to the document in bs_mn_store count. For types
            // 7 and 9 the link goes through the auxiliary document's mn_code, while ref_code stays
            // the auxiliary code so it matches pmn_code on those demand rows.
            query.append("with tmp_wave_mtrl as (\n");
            query.append("  select a.org_code,a.wave_ref_type,b.mn_code,b.seq \n");
            query.append("  from wms_wave_mn a \n");
            query.append(
                    "    inner join wms_wave_mtrl b on a.org_code=b.org_code and a.wave_code=b.wave_code and a.ref_code=b.mn_code\n");
            query.append("  where a.org_code=:org_code \n");
            query.append("    and a.wave_code=:wave_code\n");
            query.append("    and a.wave_ref_type in(1,2,6,10,11,7,9)\n");
            query.append("),\n");
            query.append("tmp_mtrl as (\n");
            query.append("  select distinct a.org_code,a.mn_code,b.mtrl_code,a.mn_code mo_code\n");
            query.append("  from tmp_wave_mtrl a  \n");
            query.append(
                    "    inner join bs_mn_mtrl b on a.org_code=b.org_code and a.mn_code=b.mn_code and a.seq=b.seq\n");
            query.append("  where a.wave_ref_type in(1,2,6,10,11) \n");
            query.append("  union all\n");
            query.append("  select distinct a.org_code,a.mn_code,b.mtrl_code,c.mn_code mo_code\n");
            query.append("  from tmp_wave_mtrl a \n");
            query.append(
                    "    inner join wms_aux_mtrl b on a.org_code=b.org_code and a.mn_code=b.wms_aux_code and a.seq=b.seq\n");
            query.append(
                    "    inner join wms_aux c on a.org_code=c.org_code and a.mn_code=c.wms_aux_code     \n");
            query.append("  where a.wave_ref_type in(7,9) \n");
            query.append("),\n");
            query.append("tmp_storeloc as (\n");
            query.append("  select store_code,mtrl_code,max(storeloc_code) storeloc_code\n");
            query.append("  from bs_lpn_stock a \n");
            query.append(
                    "  where exists(select 1 from tmp_mtrl x where a.org_code=x.org_code and a.mtrl_code=x.mtrl_code)\n");
            query.append("    and loc_stat=1 \n");
            query.append("    and qlty_stat=2 \n");
            query.append("    and lpn_qty>0\n");
            query.append("    and is_rc='n' \n");
            query.append("    and lpn_lock_type=0 \n");
            query.append("    and storeloc_code is not null\n");
            query.append("  group by store_code,mtrl_code  \n");
            query.append(")\n");
            query.append("select m.mn_code ref_code,a.mtrl_code,max(a.storeloc_code) storeloc_code\n");
            query.append("from tmp_storeloc a\n");
            query.append("  inner join bs_mn_store b on a.store_code=b.store_code \n");
            query.append("  inner join tmp_mtrl m on b.org_code=m.org_code and b.mn_code=m.mo_code \n");
            query.append("where exists(select 1 from tmp_mtrl x where b.org_code=x.org_code and b.mn_code=x.mo_code)\n");
            query.append("group by m.mn_code,a.mtrl_code\n");


            // Rows are (ref_code, mtrl_code, storeloc_code). Types 3, 4 and 5 are not in this
            // query's type list, so their demand rows get a null location.
            dsStoreloc = masterDaoHelper.select(query.toString(), params);
        }

        //获取组织参数bsp131，为1时按批号拣货
        String bsp131 = bsOrgPrmService.getString(params.getString("org_code"), "bsp131", true);
        // Any value other than '1' turns lotno into '-' in the three demand queries, and the
        // netting step treats '-' as matching any lot.
        params.setString("bsp131", bsp131);

        //9.获取波次单物料数据集
        query = new StringBuilder();
        // Reads demand from document lines (types 2 to 6 and 11, via bs_mn_mtrl) and
        // auxiliary-document lines (types 7 and 9, via wms_aux_mtrl) in one UNION ALL. Types 1 and
        // 10 are not in this CTE; their own methods add them afterwards.
        query.append("with tmp_wave_mtrl as (\n");
        query.append("  select a.org_code,a.wave_ref_type,b.mn_code,b.seq \n");
        query.append("  from wms_wave_mn a \n");
        query.append(
                "    inner join wms_wave_mtrl b on a.org_code=b.org_code and a.wave_code=b.wave_code and a.ref_code=b.mn_code\n");
        query.append("  where a.org_code=:org_code \n");
        query.append("    and a.wave_code=:wave_code\n");
        query.append("    and wave_ref_type in (2,3,4,5,6,11,7,9)\n");
        query.append(")\n");

        // 工单物料
        query.append(
                "select b.pmn_code,a.wave_ref_type,c.mtrl_code, e.mtrl_name,e.mtrl_desc,e.mg_type,'y' is_main,c.mtrl_code main_code,\n");
        // A line with bs_mn_opts rows of positive sku_mn_qty becomes one row per option row, each
        // with that option's quantity, SKU, lot and sub_seq as rw. Otherwise the line's tn_qty and
        // audit_uncmp_qty are used with lot '-' and rw 0. SKU is also '-' when the material has
        // is_use_sku 'n'.
        query.append(
                "  case when f.sku_code is null or e.is_use_sku='n' then N'-' else f.sku_code end sku_code,\n");
        query.append("  case when f.lotno is null or '1'<>:bsp131 then N'-' else f.lotno end lotno,\n");
        query.append(
                "  case when f.org_code is null then c.tn_qty else f.sku_mn_qty end audit_qty,\n");
        query.append(
                "  case when f.org_code is null then c.audit_uncmp_qty else f.audit_uncmp_qty end audit_uncmp_qty,  \n");
        query.append("  b.audit_date,\n");
        // re_qtys is fixed at 0 and point_tag at '0' for these sources, so the re_qtys handling in
        // netting and in step 11 does not act on these rows.
        query.append("  0 re_qtys,\n");
        query.append("  b.phase_code,\n");
        query.append("  '0' point_tag,\n");
        query.append("  a.seq, \n");
        query.append("  case when f.sub_seq is null then 0 else f.sub_seq end rw\n");
        query.append("from tmp_wave_mtrl a \n");
        query.append("  inner join wms_mn b on a.org_code=b.org_code and a.mn_code=b.pmn_code\n");
        query.append(
                "  inner join bs_mn_mtrl c on a.org_code=c.org_code and a.mn_code=c.mn_code and a.seq=c.seq\n");
        query.append(
                "  inner join bs_mtrl e on a.org_code=e.org_code and c.mtrl_code=e.mtrl_code\n");
        query.append(
                "  left join bs_mn_opts f on a.org_code=f.org_code and a.mn_code=f.mn_code and a.seq=f.seq and f.sku_mn_qty>0 \n");
        query.append("where a.wave_ref_type in(2,3,4,5,6,11)\n");
        query.append("  and b.pmn_audit_stat=2\n");
        query.append("  and b.pmn_mp_stat in (0,1)\n");
        // Outside tag 4, lines with nothing left unissued are left out.
        if (tag != 4) {
            query.append("  and c.audit_uncmp_qty>0\n");
        }
        // An optional mtrl_code narrows every source query, including the type 1 and 10 ones, to
        // that one material.
        if (params.existsAndNotEmpty("mtrl_code")) {
            query.append("  and c.mtrl_code=:mtrl_code \n");
        }
        //按员工拣货任务过滤物料大类、客户、仓库
        if (emptyTag == 1) {
            // A row is kept only if one of the user's task rows on this wave fits it. A null on
            // either side of the material-type or customer test counts as a match. The store test
            // is skipped for types 3, 4 and 5; otherwise it passes when the task has no store or
            // the document is linked to the task's store.
            query.append("  and exists(select 1 from wms_wave_emp x \n");
            query.append(
                    "      where a.org_code=x.org_code and x.wave_code=:wave_code and x.ptask_by=:user_code\n");
            query.append(
                    "        and 1=case when x.mtype_code is null or e.mtype_code is null or x.mtype_code=e.mtype_code then 1 else 0 end \n");
            //过滤客户
            query.append(
                    "        and 1=case when x.cust_code is null or b.cust_code is null or x.cust_code=b.cust_code then 1 else 0 end \n");
            query.append(
                    "        and 1=case when x.store_code is null or a.wave_ref_type in(3,4,5)  \n");
            query.append(
                    "              or exists(select 1 from bs_mn_store y where y.org_code=a.org_code and y.mn_code=b.pmn_code and x.store_code=y.store_code) \n");
            query.append(
                    "              then 1 else 0 end)\n");
        }

        //7、9类型取辅助单物料
        query.append("union all \n");
        //mn_code:wms_aux_code

        query.append(
                "select a.mn_code pmn_code,a.wave_ref_type,d.mtrl_code,g.mtrl_name,g.mtrl_desc,g.mg_type,'y' is_main,d.mtrl_code main_code,\n");
        query.append(
                "  case when f.sku_code is null or g.is_use_sku='n' then N'-' else f.sku_code end sku_code,\n");
        query.append("  case when f.lotno is null or '1'<>:bsp131 then N'-' else f.lotno end lotno,\n");
        query.append("  d.audit_qty,\n");
        query.append("  d.audit_uncmp_qty,\n");
        query.append("  b.audit_date,\n");
        query.append("  0 re_qtys,\n");
        query.append("  e.phase_code,\n");
        query.append("  '0' point_tag, \n");
        query.append("  a.seq,\n");
        query.append("  case when f.sub_seq is null then 0 else f.sub_seq end rw\n");
        query.append("from tmp_wave_mtrl a \n");
        query.append("  inner join wms_aux b on a.org_code=b.org_code and a.mn_code=b.wms_aux_code\n");
        query.append(
                "  inner join wms_aux_mtrl d on a.org_code=d.org_code and b.wms_aux_code=d.wms_aux_code and a.seq=d.seq\n");
        // The auxiliary document's phase and customer come from the work order it points to
        // through wms_aux.mn_code. Option rows are matched by that work order and the material,
        // not by line seq.
        query.append("  inner join bs_mo e on a.org_code=e.org_code and b.mn_code=e.mo_code\n");
        query.append("  inner join bs_mtrl g on a.org_code=g.org_code and d.mtrl_code=g.mtrl_code\n");
        query.append(
                "  left join bs_mn_opts f on  a.org_code=f.org_code and b.mn_code=f.mn_code and d.mtrl_code=f.mtrl_code and f.sku_mn_qty>0   \n");
        query.append("where a.wave_ref_type in(7,9) \n");
        if (tag != 4) {
            query.append("  and d.audit_uncmp_qty>0\n");
        }
        if (params.existsAndNotEmpty("mtrl_code")) {
            query.append("  and d.mtrl_code=:mtrl_code \n");
        }
        // Same employee filter as above, but customer and store are read from the auxiliary
        // document's work order.
        if (emptyTag == 1) {
            query.append("  and exists(select 1 from wms_wave_emp x \n");
            query.append(
                    "      where a.org_code=x.org_code and x.wave_code=:wave_code and x.ptask_by=:user_code\n");
            query.append(
                    "        and 1=case when x.mtype_code is null or g.mtype_code is null or x.mtype_code=g.mtype_code then 1 else 0 end \n");
            query.append(
                    "        and 1=case when x.cust_code is null or e.cust_code is null or x.cust_code=e.cust_code then 1 else 0 end \n");
            query.append(
                    "        and 1=case when x.store_code is null or exists(select 1 from bs_mn_store y where y.org_code=a.org_code and y.mn_code=e.mo_code and x.store_code=y.store_code ) then 1 else 0 end )\n");
        }

        DataTable dsMn = masterDaoHelper.select(query.toString(), params);
        // The output table takes the query's column layout and then gains a storeloc_code column,
        // before any row is added.
        waveMtrlDs.assignedColumnAttribute(dsMn);
        ColumnAttribute columnAttribute = new ColumnAttribute("storeloc_code");
        waveMtrlDs.setColumnAttribute(columnAttribute);
        // Effectively-final copy so that the lambdas below and the helper calls can capture the
        // location table.
        DataTable finalDsStoreloc = dsStoreloc;
        dsMn.forEach(drMn -> {
            setStorelocCodeForWaveMtrlDs(tag, drMn, finalDsStoreloc, waveMtrlDs);
        });

        //按波次来源类型补充物料
        String qryWaveType = "select distinct wave_ref_type \n"
                + "  from wms_wave_mn \n  where org_code=:org_code and wave_code=:wave_code";
        DataTable dsWaveType = masterDaoHelper.select(qryWaveType, params);

        // Each of types 1 and 10 is queried once if the wave holds any document of that type.
        // Their rows are appended after the union's rows.
        for (DataRow drWaveRefType : dsWaveType.getRows()) {
            int waveRefType = drWaveRefType.getInt("wave_ref_type");
            if (1 == (waveRefType)) {
                queryWaveProdMn(params, tag, emptyTag, finalDsStoreloc,waveMtrlDs);
            }

            if (10 == (waveRefType)) {
                queryWaveMo(params, tag, emptyTag, finalDsStoreloc, waveMtrlDs);
            }
        }


        //10.扣除已拣货数量
        if (tag == 0 || tag == 2) {
            // Runs only after every source has been appended, because netting reorders and walks
            // the complete table.
            excludeToPickQty(params, waveMtrlDs);
        }

        // 11.重新定义欠量
        waveMtrlDs.forEach(drWaveMtrl -> {
            // For point_tag '1' rows still owed something, the shown unissued quantity becomes the
            // group's remaining re_qtys. Example: a main row with audit_uncmp_qty 7 and re_qtys 4
            // after netting shows 4.
            String pointTag = drWaveMtrl.getString("point_tag");
            BigDecimal reQtys = drWaveMtrl.getNumeric("re_qtys");
            if ("1".equals(pointTag) && NumberUtils.greater(reQtys, BigDecimal.ZERO)) {
                drWaveMtrl.setNumeric("audit_uncmp_qty", reQtys);
            }
        });

        //12.过滤物料权限
        boolean isCheckMtrlPower = params.existsAndNotEmpty(WMS_WAVE_FILER_MTRL_USER)
                && "y".equals(params.getString(WMS_WAVE_FILER_MTRL_USER));
        // Applies only to waves without employee task rows, and only when bsIsMtrlUserPower
        // reports that the user is under control for item 3.
        if (isWaveEmpEmpty(params) && isCheckMtrlPower) {
            DataRow powerParams = DataRowImpl.create().setString("aorg_code", orgCode)
                    .setString("auser_code", userCode).setObject("auser_ctl_item", 3);
            boolean isHasMtrlPower = bsService.bsIsMtrlUserPower(powerParams);
            // An empty demand table needs no permission lookup.
            if (isHasMtrlPower && waveMtrlDs.isNotEmpty()) {
                //获取所有物料代码
                List<String> mtrlCodes = waveMtrlDs.stream()
                        .map(drWaveMtrl -> drWaveMtrl.getString("mtrl_code")).distinct()
                        .collect(Collectors.toList());
                //获取物料数据集
                DataRow queryParams =
                        DataRowImpl.create().setString("aorg_code", params.getString("org_code"))
                                .setObject("amtrl_codes", mtrlCodes).setString("auser_code", userCode)
                                .setObject("auser_ctl_item", 3);
                DataTable dsMtrlPower = bsService.bsGetMtrlUserPower(queryParams);
                if (dsMtrlPower.isNotEmpty()) {
                    Iterator<DataRowImpl> it = waveMtrlDs.iterator();
                    while (it.hasNext()) {
                        DataRow drWaveMtrl = it.next();
                        String mtrlCode = drWaveMtrl.getString("mtrl_code");
                        // A material is kept only if the permission table has a row for it whose
                        // power_tag is not 2, so a material missing from that table is removed. If
                        // the table comes back empty, nothing is removed.
                        boolean hasPower = dsMtrlPower.stream()
                                .anyMatch(drMtrlPower -> mtrlCode.equals(drMtrlPower.getString("mtrl_code"))
                                        && 2 != (drMtrlPower.getInt("power_tag")));
                        if (!hasPower) {
                            it.remove();
                        }
                    }
                }
            }
        }

        result.setObject(WAVE_MTRL_DS, waveMtrlDs);
        return result;
    }

    /**
     * Adds demand for wave_ref_type 1 documents. point_tag is forced to '0' on lines with option
     * rows. With point_tag '1', a material's main_code group is pooled: tn_qty and tn_qty_s hold
     * the group total, only the is_main row carries audit quantities, and re_qtys is the group
     * total minus LPN quantity already issued. Example: main 6 and alternate 4 under one
     * main_code, with 3 already on LPNs, give tn_qty 10 on both rows, audit_uncmp_qty 7 on the
     * main row and 0 on the alternate, and re_qtys 7.
     */
    private void queryWaveProdMn(DataRow params, int tag, int emptyTag,
                                 DataTable finalDsStoreloc, DataTable waveMtrlDs) {
        StringBuilder query = new StringBuilder();

        // wave_ref_type=1
        query.append("with tmp_ref as (\n");
        query.append(
                "  select org_code,wave_code,ref_code,wave_ref_type \n");
        query.append("  from wms_wave_mn \n");
        query.append("  where org_code=:org_code \n");
        query.append("    and wave_code=:wave_code \n");
        query.append("    and wave_ref_type=1\n");
        query.append("),\n");

        query.append("tmp_pmn as (\n");
        query.append(
                "  select a.org_code,a.ref_code mn_code,a.wave_ref_type,b.audit_date,b.cust_code,\n");
        // A phase-level bsp0001 row overrides the organisation-wide bsp023 value. If neither
        // exists, point_tag is null, which the later expressions treat like '0'.
        query.append(
                " case when d.org_code is not null then d.phase_prm_value else c.org_prm_value end point_tag,\n");
        query.append(" b.phase_code\n");
        query.append("  from tmp_ref a \n");
        query.append("    inner join wms_mn b on a.org_code=b.org_code and a.ref_code=b.pmn_code\n");
        query.append("    left join bs_org_prm c on a.org_code=c.org_code and c.org_prm_code='bsp023'\n");
        query.append("    left join bs_phase_prm d on a.org_code=d.org_code and b.phase_code=d.phase_code and d.phase_prm_code='bsp0001'\n");
        query.append("  where a.wave_ref_type =1\n");
        query.append("    and b.pmn_audit_stat=2\n");
        query.append("    and b.pmn_mp_stat in (0,1)\n");
        query.append("),\n");

        query.append("tmp_mn as (\n");
        query.append(
                "  select org_code,mn_code,wave_ref_type,point_tag,audit_date,is_main,mtrl_code,\n");
        query.append(
                " sku_code,lotno,mtrl_name,mtrl_desc,main_code,seq,mg_type,mtype_code,mtrl_code_,\n");
        query.append(
                " sum(tn_qty) tn_qty,is_use_sku,cust_code,max(tn_qty_s) tn_qty_s,\n");
        query.append(" max(phase_code) phase_code\n");
        query.append("  from (\n");
        query.append("   select a.org_code,a.mn_code,a.wave_ref_type,a.audit_date,a.cust_code,a.phase_code,\n");
        query.append(
                "      case when f.org_code is not null then N'0' else a.point_tag end point_tag,\n");
        query.append("   c.is_main,c.mtrl_code,d.is_use_sku,\n");
        query.append(
                "      case when f.sku_code is null or d.is_use_sku='n' then N'-' else f.sku_code end sku_code,\n");
        query.append("      case when f.lotno is null or '1'<>:bsp131 then N'-' else f.lotno end lotno,\n");
        query.append(
                "      d.mtrl_name,d.mtrl_desc,c.main_code,c.seq,d.mg_type,d.mtype_code,\n");
        // mtrl_code_ is the key for matching issued LPNs: the material itself on ordinary rows,
        // the main_code on pooled rows. As a result, all members of a pooled group share one
        // issued total.
        query.append(
                "      case when a.point_tag='0' or a.point_tag is null or f.org_code is not null then c.mtrl_code else c.main_code end mtrl_code_,\n");

        query.append(
                "      case when f.org_code is not null then f.sku_mn_qty\n");
        query.append(
                "           when a.point_tag='0' or a.point_tag is null then c.tn_qty \n");
        query.append(
                "        else sum(case when f.org_code is not null then f.sku_mn_qty else c.tn_qty end) over(partition by c.mn_code,c.main_code) end tn_qty,\n");
        query.append(
                "      case when a.point_tag='1' then sum(case when f.org_code is not null then f.sku_mn_qty else c.tn_qty end) over(partition by c.mn_code,c.main_code) else 0 end tn_qty_s\n");
        query.append("    from tmp_pmn a\n");
        query.append(
                "      inner join bs_mn_mtrl c on a.org_code=c.org_code and a.mn_code=c.mn_code \n");
        query.append("      inner join bs_mtrl d on a.org_code=d.org_code and c.mtrl_code=d.mtrl_code\n");
        // Joining wms_wave_mtrl keeps only the document lines placed on this wave.
        query.append(
                "      inner join wms_wave_mtrl h on a.org_code=h.org_code and h.wave_code=:wave_code and c.mn_code=h.mn_code and c.seq=h.seq\n");
        query.append(
                "      left join bs_mn_opts f on a.org_code=f.org_code and a.mn_code=f.mn_code and c.seq=f.seq and f.sku_mn_qty>0 \n");
        query.append("    where 1=1\n");
        query.append("  ) x \n");
        query.append(
                "  group by org_code,mn_code,wave_ref_type,point_tag,audit_date,is_main,mtrl_code,sku_code,\n");
        query.append(
                " lotno,mtrl_name,mtrl_desc,main_code,seq,mg_type,mtype_code,mtrl_code_,\n");
        query.append(" is_use_sku,cust_code\n");
        query.append("),\n");

        // Totals issued LPN quantity (lpn_init_qty - bk_qty) from bs_mn_lpn inside the date
        // window. SKU and lot narrow the match only when the demand row carries a real value
        // rather than '-'. bl_qty_s is the total per document and main_code.
        query.append("tmp_bl as (\n");
        query.append("  select mn_code,mtrl_code_,sku_code,lotno,main_code,sum(bl_qty) bl_qty,\n");
        query.append(" max(bl_qty_s) bl_qty_s\n");
        query.append("  from (\n");
        query.append("  select b.mn_code,\n");
        query.append(
                "   case when b.point_tag='1' then a.main_code else a.mtrl_code end mtrl_code_,\n");
        query.append(
                "   b.sku_code,b.lotno,a.main_code,a.lpn_init_qty-a.bk_qty bl_qty,\n");
        query.append(
                "   sum(a.lpn_init_qty-a.bk_qty) over(partition by b.mn_code,a.main_code) bl_qty_s\n");
        query.append("  from bs_mn_lpn a \n");
        query.append("  inner join tmp_mn b on a.mn_code=b.mn_code \n");
        query.append("  and a.mtrl_code=b.mtrl_code and a.main_code=b.main_code \n");
        query.append("  and 1=case when b.sku_code='-' or b.sku_code=a.sku_code then 1 else 0 end \n");
        query.append("  and 1=case when b.lotno='-' or b.lotno=a.lotno then 1 else 0 end \n");
        query.append("  where a.org_code=:org_code\n");
        query.append("  and a.mn_out_date between :before_date and :after_date \n");
        query.append("   ) x\n");
        query.append("  group by mn_code,mtrl_code_,main_code,sku_code,lotno\n");
        query.append(")\n");

        query.append(
                "select a.mn_code pmn_code,a.wave_ref_type,a.mtrl_code,a.sku_code,a.lotno,\n");
        query.append(
                " a.mtrl_name,a.mtrl_desc,a.mg_type,a.mn_code ref_code,a.phase_code,\n");
        query.append(
                " case when a.point_tag='0' or a.point_tag is null or a.is_main= 'y' then a.tn_qty else 0 end audit_qty, a.point_tag,a.is_main,a.main_code,a.seq,a.audit_date,  \n");
        query.append(
                " case when a.point_tag='0' or a.point_tag is null or a.is_main= 'y' then a.tn_qty-case when b.bl_qty is null then 0 else b.bl_qty end else 0 end audit_uncmp_qty,\n");
        query.append(
                " a.tn_qty_s-case when b.bl_qty_s is null then 0 else b.bl_qty_s end re_qtys,\n");
        // rw only tells rows apart. In netting, type 1 and 10 rows are updated by matching
        // pmn_code, seq and rw.
        query.append("  row_number() over(order by 1) rw\n");
        query.append("from tmp_mn a \n");
        query.append(
                "  left join tmp_bl b on a.mn_code=b.mn_code and a.mtrl_code_=b.mtrl_code_ and a.main_code=b.main_code and a.sku_code=b.sku_code and a.lotno=b.lotno \n");
        query.append("where 1=1 \n");
        // Outside tag 4, a row is dropped when nothing remains unissued or when its pooled group
        // total is already covered. tn_qty_s 0 marks an unpooled row, which passes the second
        // test.
        if (tag != 4) {
            query.append(
                    "and a.tn_qty-case when b.mn_code is null then 0 else b.bl_qty end >0 \n");
            query.append(
                    "and 1=case when a.tn_qty_s=0 or b.bl_qty_s is null or a.tn_qty_s>b.bl_qty_s then 1 else 0 end\n");
        }
        query.append("and a.tn_qty>0\n");
        if (params.existsAndNotEmpty("mtrl_code")) {
            query.append("and a.mtrl_code=:mtrl_code \n");
        }
        //按员工拣货任务过滤物料大类、客户、仓库
        if (emptyTag == 1) {
            query.append("and exists(select 1 from wms_wave_emp x \n");
            query.append(
                    "    where a.org_code=x.org_code and x.wave_code=:wave_code and x.ptask_by=:user_code\n");
            query.append(
                    "    and 1=case when x.mtype_code is null or a.mtype_code is null or x.mtype_code=a.mtype_code then 1 else 0 end \n");
            //过滤客户
            query.append(
                    "    and 1=case when x.cust_code is null or a.cust_code is null or x.cust_code=a.cust_code then 1 else 0 end \n");
            query.append(
                    "    and 1=case when x.store_code is null or exists(select 1 from bs_mn_store y where y.org_code=a.org_code and y.mn_code=a.mn_code and x.store_code=y.store_code ) then 1 else 0 end )\n");
        }

        DataTable dsMn = masterDaoHelper.select(query.toString(), params);
        dsMn.forEach(drMn -> {
            setStorelocCodeForWaveMtrlDs(tag, drMn, finalDsStoreloc, waveMtrlDs);
        });
    }

    /**
     * Adds demand for wave_ref_type 10 work orders in the same shape as queryWaveProdMn, reading
     * bs_mo directly. point_tag comes only from phase parameter bsp0001, and audit_date is the
     * schedule's pbdate. A work order counts only if mo_stat is not 4, it is neither cancelled nor
     * over, it was created within the last 365 days, and its wave line was created no earlier than
     * one day before the wave.
     */
    private void queryWaveMo(DataRow params, int tag, int emptyTag,
                             DataTable finalDsStoreloc, DataTable waveMtrlDs) {
        StringBuilder query = new StringBuilder();

        // wave_ref_type=10
        query.append("with tmp_ref as (\n");
        query.append(
                "  select org_code,wave_code,ref_code,wave_ref_type \n");
        query.append("  from wms_wave_mn \n");
        query.append("  where org_code=:org_code \n");
        query.append("    and wave_code=:wave_code \n");
        query.append("    and wave_ref_type=10\n");
        query.append("),\n");

        query.append("tmp_mn as (\n");
        query.append(
                "select org_code,mn_code,wave_ref_type,point_tag,audit_date,is_main,mtrl_code,sku_code,lotno,cust_code,mtrl_name,mtrl_desc,main_code,seq,mg_type,mtype_code,mtrl_code_,sum(tn_qty) tn_qty,is_use_sku,max(tn_qty_s) tn_qty_s,max(phase_code) phase_code\n");
        query.append("from (\n");
        query.append("  select a.org_code,a.mo_code mn_code,g.wave_ref_type,e.pbdate audit_date, \n");
        query.append(
                "    case when j.org_code is not null then N'0' else b.phase_prm_value end point_tag, \n");
        query.append("    c.is_main,c.mtrl_code,d.is_use_sku,\n");
        query.append(
                "    case when j.sku_code is null or d.is_use_sku='n' then N'-' else j.sku_code end sku_code,\n");
        query.append("    case when j.lotno is null or '1'<>:bsp131 then N'-' else j.lotno end lotno,\n");
        query.append(
                "    d.mtrl_name,d.mtrl_desc ,c.main_code, d.mg_type,\n");
        query.append(
                "case when b.phase_prm_value='0' or b.phase_prm_value is null or j.org_code is not null then c.mtrl_code else c.main_code end mtrl_code_,\n");
        query.append(
                "    case when j.org_code is not null then j.sku_mn_qty\n");
        query.append(
                "         when b.phase_prm_value='0' or b.phase_prm_value is null then c.tn_qty \n");
        query.append(
                "      else sum(case when j.org_code is not null then j.sku_mn_qty else c.tn_qty end) over(partition by c.mn_code,c.main_code) end tn_qty,\n");
        query.append(
                "      case when b.phase_prm_value='1' then sum(case when j.org_code is not null then j.sku_mn_qty else c.tn_qty end) over(partition by c.mn_code,c.main_code) else 0 end tn_qty_s,\n");
        query.append("    d.mtype_code,a.cust_code,c.seq,a.phase_code\n");
        query.append("  from bs_mo a\n");
        query.append(
                "    left join bs_phase_prm b on a.org_code=b.org_code and a.phase_code=b.phase_code and b.phase_prm_code='bsp0001'\n");
        query.append(
                "    inner join bs_mn_mtrl c on a.org_code=c.org_code and a.mo_code=c.mn_code \n");
        query.append("    inner join bs_mtrl d on a.org_code=d.org_code and c.mtrl_code=d.mtrl_code\n");
        query.append("    left join bs_mo_sched e on a.org_code=e.org_code and a.mo_code=e.mo_code\n");
        query.append("    inner join bs_phase f on a.org_code=f.org_code and a.phase_code=f.phase_code\n");
        query.append(
                "    inner join tmp_ref g on a.org_code=g.org_code and g.ref_code=a.mo_code\n");
        query.append(
                "    inner join wms_wave_mtrl h on a.org_code=h.org_code and h.wave_code=:wave_code and c.mn_code=h.mn_code and c.seq=h.seq\n");
        query.append(
                "    left join bs_mn_opts j on a.org_code=j.org_code and a.mo_code=j.mn_code and c.seq=j.seq and j.sku_mn_qty>0\n");
        query.append("  where a.mo_stat <>4\n");
        query.append("    and a.is_cancel='n'\n");
        query.append("    and a.is_over='n'\n");
        query.append("    and a.created_date between :mo_before_date and :after_date\n");
        query.append("    and h.created_date between :wave_before_date and :after_date\n");
        // Work orders in a phase of phase_type 2 qualify only with is_prochk 'y'; other phase
        // types pass.
        query.append(
                "    and 1=case when f.phase_type=2 and a.is_prochk='y' or f.phase_type<>2 then 1 else 0 end\n");
        // The positive-quantity check reads tn_qty for unpooled phases and the line's own tn_qty_s
        // column for pooled ones.
        query.append(
                "    and 1=case when (b.phase_prm_value='0' or b.phase_prm_value is null) and c.tn_qty>0 or b.phase_prm_value='1' and c.tn_qty_s>0 then 1 else 0 end\n");
        // When include_pos is non-zero, a material qualifies only if bs_mo_mtrlloc lists a
        // position for it on this work order.
        query.append(
                "    and 1=case when a.include_pos=0 then 1 \n");
        query.append(
                "               when exists(select 1 from bs_mo_mtrlloc x where a.org_code=x.org_code and a.mo_code=x.mo_code and c.mtrl_code=x.mtrl_code) then 1 \n");
        query.append(
                "          else 0 end\n");
        query.append("  ) x\n");
        query.append(
                "  group by org_code,mn_code,wave_ref_type,point_tag,audit_date,is_main,mtrl_code,sku_code,lotno,cust_code,mtrl_name,mtrl_desc,main_code,seq,mg_type,mtype_code,mtrl_code_,is_use_sku\n");
        query.append("),\n");

        query.append("tmp_bl as (\n");
        query.append(
                "   select mn_code,mtrl_code_,sku_code,lotno,main_code,sum(bl_qty) bl_qty, max(bl_qty_s) bl_qty_s\n");
        query.append("   from (\n");
        query.append("  select b.mn_code,\n");
        query.append(
                "  case when b.point_tag='1' then a.main_code else a.mtrl_code end mtrl_code_,\n");
        query.append(
                "        b.sku_code,b.lotno,a.main_code,a.lpn_init_qty-a.bk_qty bl_qty,\n");
        query.append(
                "  sum(a.lpn_init_qty-a.bk_qty) over(partition by b.mn_code,a.main_code) bl_qty_s\n");
        query.append("  from bs_mn_lpn a \n");
        query.append("  inner join tmp_mn b on a.mn_code=b.mn_code \n");
        query.append("  and a.mtrl_code=b.mtrl_code and a.main_code=b.main_code \n");
        query.append("  and 1=case when b.sku_code='-' or b.sku_code=a.sku_code then 1 else 0 end \n");
        query.append("  and 1=case when b.lotno='-' or b.lotno=a.lotno then 1 else 0 end \n");
        query.append("  where a.org_code=:org_code\n");
        query.append("  and a.mn_out_date between :before_date and :after_date   \n");
        query.append("   ) x\n");
        query.append("  group by mn_code,mtrl_code_,main_code,sku_code,lotno\n");
        query.append(")\n");

        query.append("select a.mn_code pmn_code,a.wave_ref_type,a.mtrl_code,a.mtrl_name,a.mtrl_desc, a.sku_code, a.lotno, \n");
        query.append("  case when a.point_tag='0' or a.point_tag is null or a.is_main='y' then a.tn_qty else 0 end audit_qty, a.point_tag,a.is_main,a.main_code,a.seq,a.audit_date,a.mg_type,\n");
        query.append("  case when a.point_tag='0' or a.point_tag is null or a.is_main='y' then a.tn_qty-case when b.bl_qty is null then 0 else b.bl_qty end else 0 end audit_uncmp_qty,\n");
        query.append("  a.mn_code ref_code, a.tn_qty_s-case when b.bl_qty_s is null then 0 else b.bl_qty_s end re_qtys,a.phase_code,\n");
        query.append("  row_number() over(order by 1) rw\n");
        query.append("from tmp_mn a \n");
        query.append("left join tmp_bl b on a.mn_code=b.mn_code and a.mtrl_code_=b.mtrl_code_ and a.main_code=b.main_code and a.sku_code=b.sku_code and a.lotno=b.lotno \n");
        query.append("where 1=1 \n");
        // Same filters as for type 1: outside tag 4, a row must still have unissued quantity and,
        // if pooled, an uncovered group total.
        if (tag != 4) {
            query.append("  and a.tn_qty-case when b.mn_code is null then 0 else b.bl_qty end >0 \n");
            query.append("  and 1=case when a.tn_qty_s=0 or b.bl_qty_s is null or a.tn_qty_s>b.bl_qty_s then 1 else 0 end\n");
        }
        query.append("  and a.tn_qty>0\n");
        if (params.existsAndNotEmpty("mtrl_code")) {
            query.append("  and a.mtrl_code=:mtrl_code \n");
        }
        //按员工拣货任务过滤物料大类、客户、仓库
        if (emptyTag == 1) {
            query.append("  and exists(select 1 from wms_wave_emp x \n");
            query.append("      where a.org_code=x.org_code and x.wave_code=:wave_code and x.ptask_by=:user_code\n");
            query.append("        and 1=case when x.mtype_code is null or a.mtype_code is null or x.mtype_code=a.mtype_code then 1 else 0 end \n");
            //过滤客户
            query.append("        and 1=case when x.cust_code is null or a.cust_code is null or x.cust_code=a.cust_code then 1 else 0 end \n");
            query.append("        and 1=case when x.store_code is null or exists(select 1 from bs_mn_store y where y.org_code=a.org_code and y.mn_code=a.mn_code and x.store_code=y.store_code ) then 1 else 0 end)\n");
        }

        DataTable dsMn = masterDaoHelper.select(query.toString(), params);

        dsMn.forEach(drMn -> {
            setStorelocCodeForWaveMtrlDs(tag, drMn, finalDsStoreloc, waveMtrlDs);
        });
    }


    /**
     * Appends a new row holding drMn's columns plus storeloc_code. The location comes from the
     * first dsStoreloc row whose ref_code equals pmn_code and whose mtrl_code matches, and it is
     * set only for tag 0 or 1; otherwise storeloc_code stays null. For other tags wmsGetWaveMtrl
     * passes an empty dsStoreloc.
     */
    private void setStorelocCodeForWaveMtrlDs(int tag, DataRow drMn, DataTable dsStoreloc,
                                              DataTable waveMtrlDs) {
        // 设置 waveMtrlDs 的 storeloc_code 字段
        String storelocCode = null;
        String refCode = drMn.getString("pmn_code");
        String mtrlCode = drMn.getString("mtrl_code");
        Optional<DataRowImpl> filter =
                dsStoreloc.stream().filter(drStoreloc -> refCode.equals(drStoreloc.getString("ref_code")) && mtrlCode
                        .equals(drStoreloc.getString("mtrl_code"))).findFirst();
        boolean isTag = tag == 0 || tag == 1;
        if (isTag && filter.isPresent()) {
            storelocCode = filter.get().getString("storeloc_code");
        }
        DataRowImpl drWaveMtrl = new DataRowImpl();
        drWaveMtrl.addAll(drMn);
        drWaveMtrl.setString("storeloc_code", storelocCode);

        waveMtrlDs.add(drWaveMtrl);
    }

    //扣除波次已拣LPN数量
    private void excludeToPickQty(DataRow params, DataTable waveMtrlDs) {
        //1.传入参数检查
        checkHelper.checkParams(params, new String[]{"org_code", "wave_code"}, 3L);

        //2.如果数据集为空则退出
        if (waveMtrlDs.isEmpty()) {
            // Nets the current stock quantity of each LPN attached to the wave off the demand
            // rows, oldest audit_date first. With an empty demand table there is nothing to net,
            // and the rows are left unsorted.
            return;
        }

        //3.按审核日期的先后排序工单物料需求
        List<DataRowImpl> waveMtrlList = waveMtrlDs.stream()
                .sorted(Comparator.comparing((DataRowImpl drWaveMtrl) -> drWaveMtrl.getDate("audit_date"),
                        Comparator.nullsLast(Comparator.naturalOrder())))
                .collect(Collectors.toList());
        // The table itself is reordered, so every later loop, including the updates in the
        // helpers, visits earlier-audited demand first. Rows without an audit_date come last.
        waveMtrlDs.clearRows();
        waveMtrlDs.addRows(waveMtrlList);

        //4.查拣货任务数据集
        String queryPickMn = "select a.mtrl_code,c.sku_code,c.lotno,c.lpn_qty,b.mg_type,b.mtrl_lev,b.is_use_sku  \n"
                + "from wms_wave_lpn a \n"
                + "inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code \n"
                + "inner join bs_lpn_stock c on a.lpn_id=c.lpn_id \n"
                + "where a.org_code=:org_code and a.wave_code=:wave_code  \n"
                + "order by a.mtrl_code,a.updated_date";

        //5.没取到数据集就退出
        DataTable dsPickMn = masterDaoHelper.select(queryPickMn, params);
        // LPNs are processed grouped by material and in update order. Each carries its current
        // lpn_qty, which the helpers lower as it is allocated.
        if (dsPickMn.isEmpty()) {
            return;
        }

        // delDs holds the remaining owed quantity (re_qtys) per pmn_code and main_code and is
        // shared across all LPNs, so a pooled group is consumed from one balance even when several
        // of its rows are visited.
        DataTable delDs = new DataTable();

        //6.缓存是否可超领的数据集
        DataTable overDs = new DataTable();

        dsPickMn.forEach(drPickMn -> {
            String mtrlCode = drPickMn.getString("mtrl_code");
            // subMtrlDs holds copies of the demand rows for this LPN's material, taken before the
            // LPN is processed. The helpers update both the copies and the table.
            List<DataRowImpl> subMtrlDs = new ArrayList<>();
            waveMtrlDs.forEach(drWaveMtrl -> {
                if (mtrlCode.equals(drWaveMtrl.getString("mtrl_code"))) {
                    DataRowImpl newRow = new DataRowImpl();
                    newRow.addAll(drWaveMtrl);
                    subMtrlDs.add(newRow);
                }
            });

            for (DataRowImpl drSubMtrl : subMtrlDs) {
                BigDecimal reQty = drSubMtrl.getNumeric("re_qtys");
                BigDecimal uncmpQty = drSubMtrl.getNumeric("audit_uncmp_qty"); //下达量
                if (NumberUtils.greater(reQty, BigDecimal.ZERO)) { // 欠量>0
                    String pmnCode = drSubMtrl.getString("pmn_code");
                    String mainCode = drSubMtrl.getString("main_code");
                    // The first visit to a pmn_code/main_code group seeds delDs with that row's
                    // re_qtys. Later visits use the group's remaining value instead of the row's
                    // original one.
                    List<DataRowImpl> delSubDs = delDs.stream().filter(
                            drDel -> pmnCode.equals(drDel.getString("pmn_code"))
                                    && mainCode.equals(drDel.getString("main_code")))
                            .collect(Collectors.toList());
                    if (CollectionUtils.isEmpty(delSubDs)) {
                        DataRowImpl newDrDel = new DataRowImpl();
                        newDrDel.setString("pmn_code", pmnCode);
                        newDrDel.setString("main_code", mainCode);
                        newDrDel.setNumeric("re_qtys", reQty);
                        delDs.add(newDrDel);
                    } else {
                        reQty = delSubDs.get(0).getNumeric("re_qtys");
                    }

                    //point_tag=1时按欠量扣减，否则下达量不超过欠量
                    String pointTag = drSubMtrl.getString("point_tag");
                    // Example: with point_tag '0', audit_uncmp_qty 5 and remaining re_qtys 3 give
                    // an allocation cap of 3. With point_tag '1', the cap is the remaining 3
                    // whatever the row's own quantity is.
                    if (!"1".equals(pointTag)) {
                        if (NumberUtils.greater(uncmpQty, reQty)) { // 下达量>欠量
                            uncmpQty = reQty; //下达量等于欠量
                        }
                    } else {
                        uncmpQty = reQty;
                    }

                    // Example: a row with audit_uncmp_qty 5 and re_qtys 8 meets an LPN of 3. The
                    // allocation is 3, the row drops to 2, the group's remaining re_qtys drops to
                    // 5 and the LPN to 0.
                    boolean isBreak = dealWithSubMtrlDs(params, uncmpQty, drSubMtrl, drPickMn, waveMtrlDs
                            , delDs, overDs, subMtrlDs);
                    // A true result ends the loop for this LPN only; the next LPN starts again
                    // with its own rows.
                    if (isBreak) {
                        break;
                    }

                    //欠量<=0
                } else {
                    // Rows with no positive re_qtys go straight to allocation with their own
                    // audit_uncmp_qty as the cap and never register in delDs.
                    boolean isBreak = dealWithSubMtrlDs(params, uncmpQty, drSubMtrl, drPickMn, waveMtrlDs
                            , delDs, overDs, subMtrlDs);
                    if (isBreak) {
                        break;
                    }
                }

            }
        });

        // Final pass: rows whose group's tracked re_qtys reached zero or less are removed, and
        // other registered rows take the remaining value. Rows never registered in delDs keep
        // their values.
        Iterator<DataRowImpl> it = waveMtrlDs.iterator();
        while (it.hasNext()) {
            DataRow drWaveMtrl = it.next();
            String pmnCode = drWaveMtrl.getString("pmn_code");
            String mainCode = drWaveMtrl.getString("main_code");

            Optional<DataRowImpl> filter = delDs.stream().filter(
                    drDel -> pmnCode.equals(drDel.getString("pmn_code"))
                            && mainCode.equals(drDel.getString("main_code"))
            ).findFirst();

            if (filter.isPresent()) {
                BigDecimal reQty = filter.get().getNumeric("re_qtys");
                if (NumberUtils.lessEqual(reQty, BigDecimal.ZERO)) {
                    it.remove();
                } else {
                    drWaveMtrl.setNumeric("re_qtys", reQty);
                }
            }
        }
    }

    /**
     * Decides whether, and how much of, one picked LPN goes to one demand row. With nothing left
     * to allocate, it asks the caller to stop only once the LPN is also exhausted. Otherwise the
     * amount is the smaller of the row's cap and the LPN's remaining quantity (an LPN at 0 gives
     * 0), and it is applied only when lot and SKU match. It returns false whenever an allocation
     * is attempted.
     */
    private boolean dealWithSubMtrlDs(DataRow params, BigDecimal uncmpQty
            , DataRow drSubMtrl, DataRow drPickMn, DataTable waveMtrlDs
            , DataTable delDs, DataTable overDs, List<DataRowImpl> subMtrlDs) {
        String orgCode = params.getString("org_code");
        BigDecimal lpnQty = drPickMn.getNumeric("lpn_qty");
        //循环是否结束标记
        boolean isBreak = false;
        //1.下达量<=0时判断是否结束循环
        if (NumberUtils.lessEqual(uncmpQty, BigDecimal.ZERO)) {
            //库存为0，结束循环
            if (NumberUtils.lessEqual(lpnQty, BigDecimal.ZERO)) {
                isBreak = true;
            }
            //循环继续
        } else {
            //2.扣减
            boolean flg = false;

            //3.若下达量小于库存量，按下达量扣量
            BigDecimal fpQty = BigDecimal.ZERO;
            if (NumberUtils.greater(uncmpQty, lpnQty)) { // 下达量>库存量
                fpQty = lpnQty; //取库存扣减
            } else {
                fpQty = uncmpQty; //下达量等于释放量, 得到待扣减量
            }

            int waveRefType = drSubMtrl.getInt("wave_ref_type");

            boolean includePos = false;
            boolean isUseSku = "y".equals(drPickMn.getString("is_use_sku")); //是否启用SKU
            // For types 9 and 10 the work order is loaded to read include_pos. Type 9 rows carry
            // an auxiliary code, so the work order code comes from wms_aux.mn_code.
            if (9 == waveRefType || 10 == waveRefType) {
                String moCode = drSubMtrl.getString("pmn_code");

                if (9 == waveRefType) {
                    DataRow drWmsAux = DataRowImpl.create().setString("org_code", orgCode)
                            .setString("wms_aux_code", drSubMtrl.getString("pmn_code"));
                    drWmsAux = checkHelper.checkData("wms_aux", drWmsAux, 1L);
                    moCode = drWmsAux.getString("mn_code");
                }

                DataRow drBsMo = new DataRowImpl();
                drBsMo.setString("org_code", orgCode);
                drBsMo.setString("mo_code", moCode);
                drBsMo = checkHelper.checkData("bs_mo", drBsMo, 1L);

                // 工单是否包含料位置
                includePos = 1 == drBsMo.getInt("include_pos");

            }


            boolean lotnoEq = false;

            String skuCodeLpn = drPickMn.getString("sku_code");
            String aSkuCode = drSubMtrl.getString("sku_code");
            String lotnoLpn = drPickMn.getString("lotno");
            String aLotno = drSubMtrl.getString("lotno");

            // A demand lot of '-' accepts any LPN lot; otherwise the lots must be equal.
            lotnoEq = "-".equals(aLotno) || aLotno.equals(lotnoLpn);

            //包含料位置 && 启用SKU
            boolean isProdSupplyOrMo = 9 == waveRefType || 10 == waveRefType;
            // With positions included and SKU enabled, SKUs are compared through
            // bsGetDiffSkuValue. The row matches when the LPN has no SKU or the service reports no
            // difference, and a '-' demand SKU is sent as an empty string.
            if (isProdSupplyOrMo && includePos && isUseSku) {
                //查询SKU差异
                boolean skuCodeLpnEmpty = drPickMn.notExistsOrIsEmpty("sku_code");
                if ("-".equals(aSkuCode)) {
                    aSkuCode = "";
                }

                DataRow inParams = new DataRowImpl();
                inParams.setString("aorg_code", orgCode);
                inParams.setString("amtrl_code", drPickMn.getString("mtrl_code"));
                inParams.setString("ato_sku_code", aSkuCode);
                inParams.setString("afm_sku_code", skuCodeLpn);

                DataTable diffSkuDs = bsService.bsGetDiffSkuValue(inParams);

                boolean skuEmpty = skuCodeLpnEmpty || diffSkuDs.isEmpty();
                if (skuEmpty && lotnoEq) {
                    updateWaveMtrlDsAndDelDsAndOverDs(params
                            , fpQty, drSubMtrl, drPickMn, waveMtrlDs
                            , delDs, overDs, subMtrlDs);
                }
            } else {
                // Otherwise a demand SKU of '-' accepts any LPN SKU; any other value must equal
                // the LPN's SKU.
                boolean skuEq = false;
                skuEq = "-".equals(aSkuCode) || aSkuCode.equals(skuCodeLpn);
                if (skuEq && lotnoEq) {
                    updateWaveMtrlDsAndDelDsAndOverDs(params
                            , fpQty, drSubMtrl, drPickMn, waveMtrlDs
                            , delDs, overDs, subMtrlDs);
                }

            }

        }
        return isBreak;
    }

    /**
     * Applies an allocation of fpQty. It lowers audit_uncmp_qty on the demand rows it belongs to,
     * removes fully released rows, lowers the group's remaining re_qtys in delDs and lowers the
     * LPN's remaining quantity. Whenever a row is removed or delDs changes, params gets flg set to
     * 'y'.
     */
    private void updateWaveMtrlDsAndDelDsAndOverDs(DataRow params, BigDecimal fpQty
            , DataRow drSubMtrl, DataRow drPickMn
            , DataTable waveMtrlDs, DataTable delDs, DataTable overDs
            , List<DataRowImpl> subMtrlDs) {
        //4.更新下达量，欠量
        int waveRefType = drSubMtrl.getInt("wave_ref_type");
        String pointTag = drSubMtrl.getString("point_tag");
        String pmnCode = drSubMtrl.getString("pmn_code");
        long seq = drSubMtrl.getLong("seq");
        long rw = drSubMtrl.getLong("rw");

        // Types 7 and 9 reduce every row of the same document line (pmn_code plus seq), since one
        // line can appear as several SKU/lot rows. getRemainQty likewise counts such a line once.
        if (7 == waveRefType || 9 == waveRefType) { //7、9类型按单号+项次扣减
            for (DataRow updateWaveMtrl : waveMtrlDs) {
                if (pmnCode.equals(updateWaveMtrl.getString("pmn_code"))
                        && seq == updateWaveMtrl.getLong("seq")) {
                    BigDecimal auditUncmpQty = updateWaveMtrl.getNumeric("audit_uncmp_qty");
                    updateWaveMtrl.setNumeric("audit_uncmp_qty"
                            , NumberUtils.subtract(auditUncmpQty, fpQty));
                }
            }

            //剔除下达完毕的行
            Iterator<DataRowImpl> it = waveMtrlDs.iterator();
            while (it.hasNext()) {
                DataRow drWaveMtrl = it.next();
                if (isWaveMtrlReleased(drWaveMtrl)) {
                    it.remove();
                    params.setString("flg", "y");
                }
            }

            //同步扣减子物料集的下达量
            for (DataRowImpl updateWaveMtrl : subMtrlDs) {
                if (pmnCode.equals(updateWaveMtrl.getString("pmn_code"))
                        && seq == updateWaveMtrl.getLong("seq")) {
                    BigDecimal auditUncmpQty = updateWaveMtrl.getNumeric("audit_uncmp_qty");
                    updateWaveMtrl.setNumeric("audit_uncmp_qty"
                            , NumberUtils.subtract(auditUncmpQty, fpQty));
                }
            }

        } else {
            // Other types reduce only the exact row (pmn_code, seq and rw). Pooled rows keep their
            // audit_uncmp_qty, and their consumption shows only in delDs.
            if (!"1".equals(pointTag)) { // point_tag=1时不扣减
                waveMtrlDs.stream().filter(drWaveMtrl ->
                        pmnCode.equals(drWaveMtrl.getString("pmn_code"))
                                && seq == drWaveMtrl.getLong("seq")
                                && rw == drWaveMtrl.getLong("rw"))
                        .forEach(updateWaveMtrl -> {
                            BigDecimal auditUncmpQty = updateWaveMtrl.getNumeric("audit_uncmp_qty");
                            updateWaveMtrl.setNumeric("audit_uncmp_qty"
                                    , NumberUtils.subtract(auditUncmpQty, fpQty));
                        });

                //剔除下达完毕的行
                Iterator<DataRowImpl> it = waveMtrlDs.iterator();
                while (it.hasNext()) {
                    DataRow drWaveMtrl = it.next();
                    if (isWaveMtrlReleased(drWaveMtrl)) {
                        it.remove();
                        params.setString("flg", "y");
                    }
                }
            }
        }

        //5.更新欠量
        BigDecimal reQty = drSubMtrl.getNumeric("re_qtys");
        String mainCode = drSubMtrl.getString("main_code");

        // Only a row whose copy has re_qtys above zero lowers its group's remaining quantity in
        // delDs.
        if (NumberUtils.greater(reQty, BigDecimal.ZERO)) {
            delDs.stream().filter(
                    drDel -> pmnCode.equals(drDel.getString("pmn_code"))
                            && mainCode.equals(drDel.getString("main_code")))
                    .forEach(updateDrDel -> {
                        BigDecimal delReQty = updateDrDel.getNumeric("re_qtys");
                        updateDrDel.setNumeric("re_qtys"
                                , NumberUtils.subtract(delReQty, fpQty));
                        params.setString("flg", "y");
                    });
        }

        //6.更新拣货信息
        int mtrlLev = drPickMn.getInt("mtrl_lev");
        String overValue = "n";
        Optional<DataRowImpl> filter = overDs.stream().filter(
                drOver -> pmnCode.equals(drOver.getString("pmn_code"))
                        && mtrlLev == drOver.getInt("mtrl_lev")
        ).findFirst();

        if (filter.isPresent()) {
            overValue = filter.get().getString("is_over");
        } else {
            DataRow inParams = new DataRowImpl();
            inParams.setString("aorg_code", params.getString("org_code"));
            inParams.setString("aref_code", pmnCode);
            inParams.setInt("awave_ref_type", drSubMtrl.getInt("wave_ref_type"));
            inParams.setInt("amtrl_lev", mtrlLev);
            boolean isOver = wmsMoCommonService.wmsGetMtrlCanOverFlg(inParams);
            if (isOver) {
                overValue = "y";
            }

            DataRowImpl addDrOver = new DataRowImpl();
            addDrOver.setString("pmn_code", pmnCode);
            addDrOver.setInt("mtrl_lev", mtrlLev);
            addDrOver.setString("is_over", overValue);

            overDs.add(addDrOver);
        }

        int mgType = drPickMn.getInt("mg_type");
        BigDecimal lpnQty = drPickMn.getNumeric("lpn_qty");
        //可超领且mg_type=1时整个LPN用完，否则按扣减量减少
        if ("y".equals(overValue) && (1 == (mgType))) {
            lpnQty = BigDecimal.ZERO;
        } else {
            lpnQty = NumberUtils.subtract(lpnQty, fpQty);
        }
        drPickMn.setNumeric("lpn_qty", lpnQty);
    }

    /**
     * 下达完毕的行：未下达量不大于0，point_tag=1且仍有欠量的行除外
     */
    private boolean isWaveMtrlReleased(DataRow drWaveMtrl) {
        // Example: audit_uncmp_qty 0 with point_tag '1' and re_qtys 4 is kept. The same row with
        // re_qtys 0, or with point_tag '0', is released.
        return NumberUtils.lessEqual(drWaveMtrl.getNumeric("audit_uncmp_qty"), BigDecimal.ZERO)
                && !("1".equals(drWaveMtrl.getString("point_tag"))
                && NumberUtils.greater(drWaveMtrl.getNumeric("re_qtys"), BigDecimal.ZERO));
    }

    /**
     * 获取剩余欠量
     *
     * @param waveMtrlDs dsMtrl
     * @return 剩余欠量
     */
    public BigDecimal getRemainQty(DataTable waveMtrlDs) {
        //1.声明一个欠量
        BigDecimal remainQty = BigDecimal.ZERO;

        //2.声明一个临时用的库
        DataTable tempDs = new DataTable();

        //3.计算剩余量合计
        for (DataRowImpl drWaveMtrl : waveMtrlDs.getRows()) {
            // Totals the outstanding quantity over the demand rows. Each type 7 or 9 document line
            // (pmn_code plus seq) counts once, using its first row. A row adds audit_uncmp_qty, or
            // the smaller of that and re_qtys when point_tag is '0' and re_qtys is positive.
            // Example: rows (5, re 3, point '0') and (4, re 0), plus a repeat of an already
            // counted type 7 line, give 3 + 4 = 7.
            String pointTag = drWaveMtrl.getString("point_tag");
            BigDecimal reQty = drWaveMtrl.getNumeric("re_qtys");
            BigDecimal auditUncmpQty = drWaveMtrl.getNumeric("audit_uncmp_qty");
            int waveRefType = drWaveMtrl.getInt("wave_ref_type");
            String pmnCode = drWaveMtrl.getString("pmn_code");
            long seq = drWaveMtrl.getLong("seq");
            //7、9类型按单号+项次去重
            if (7 == waveRefType || 9 == waveRefType) {
                boolean isExist = tempDs.stream().anyMatch(dataRow ->
                        pmnCode.equals(dataRow.getString("pmn_code"))
                                && seq == dataRow.getLong("seq"));
                if (isExist) {
                    continue;
                } else {
                    DataRow drTmp = DataRowImpl.create().setString("pmn_code", pmnCode)
                            .setLong("seq", seq);
                    // tempDs only records which type 7/9 lines have already been counted.
                    tempDs.add((DataRowImpl) drTmp);
                }
            }

            BigDecimal singleRemainQty = auditUncmpQty;
            if (NumberUtils.greater(reQty, BigDecimal.ZERO) && "0".equals(pointTag)) {
                singleRemainQty = NumberUtils.min(auditUncmpQty, reQty);
            }

            remainQty = NumberUtils.add(remainQty, singleRemainQty);
        }
        return remainQty;
    }

    /**
     * 是否取拆单标志
     *
     * @param params InDr
     * @return 拆单标识
     */
    public String setSplitFlg(DataRow params) {
        //1.传入参数检查
        checkHelper.checkParams(params, new String[]{"lpn_qty", "remain_qty"}, 3L);

        // Returns 'y' only when the remaining quantity is not zero and the LPN holds more than it.
        // Any select_out_qty or split_out_qty in params returns 'n' first. Example: an LPN of 10
        // against 6 remaining gives 'y'; an LPN of 6 against 6, or any LPN against 0, gives 'n'.
        BigDecimal lpnQty = params.getNumeric("lpn_qty");
        BigDecimal reQty = params.getNumeric("remain_qty");

        String splitFlg = "n";
        if (params.existsAndNotEmpty("select_out_qty")
                || params.existsAndNotEmpty("split_out_qty")) {
            return splitFlg; //参数设定了则不再处理拆单标识
        }

        if (NumberUtils.equal(reQty, BigDecimal.ZERO)) {
            //无剩余欠量不拆单
        } else if (NumberUtils.lessEqual(lpnQty, reQty)) {
            //LPN数量不超过剩余欠量不拆单
        } else {
            splitFlg = "y";
        }

        return splitFlg;
    }

    /**
     * 获取工单物料控制料位置
     *
     * @param params 传入dr
     * @return 物料控制料位置数据集
     */
    public DataTable getMtrlLocForSmt(DataRow params) {
        // Reads the work order's material positions for one material and main code, in fbl_cmp
        // order. With is_use_sku 'y', params must also carry sku_code, and a position without a
        // SKU matches only the value '-'.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "mtrl_code",
                "main_code"}, 3L);

        //2.查生产工单的物料控制料位置
        StringBuilder query = new StringBuilder();
        query.append("select mtrl_code, main_code, pl_code, wp_code,dev_code,sub_code,pos_code,sku_code \n");
        query.append("from bs_mo_mtrlloc \n");
        query.append("where org_code=:org_code and mo_code=:mo_code \n");
        query.append("and mtrl_code=:mtrl_code and main_code=:main_code  \n");
        if (params.existsAndNotEmpty("is_use_sku")) {
            String isUseSku = params.getString("is_use_sku");
            if ("y".equals(isUseSku)) {
                query.append("and case when sku_code is null then N'-' else sku_code end = :sku_code \n");
            }
        }
        query.append("order by fbl_cmp\n");

        return masterDaoHelper.select(query.toString(), params);
    }

    /**
     * 获取工单物料控制料位置
     *
     * @param params 传入参数
     * @return 物料控制料位置数据集
     */
    public DataTable getMtrlLocForMes(DataRow params) {
        //1.传入参数检查
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "mtrl_code", "main_code"}, 3L);

        // Narrows the positions from getMtrlLocForSmt to work processes that are still open and
        // adds each one's wu_code. It raises an error when the order has no position for the
        // material, or none left after narrowing.
        String message = "";
        String moCode = params.getString("mo_code");
        String mtrlCode = params.getString("mtrl_code");

        DataTable dsLoc = getMtrlLocForSmt(params);
        if (dsLoc.isEmpty()) {
            message = messageHelper.getAsFormat("wms.msg.1166", new Object[]{mtrlCode, moCode});
            throw new BusinessException(message);
        }

        //2.查工单未完工且未取消的工序
        StringBuilder query = new StringBuilder();
        query.append("select wp_code,case when wu_code is null then N'-' else wu_code end wu_code\n");
        query.append("from (\n");
        query.append(" select a.wp_code,b.wu_code,b.wp_stat,b.is_cancel,\n");
        // For each process of the work order, rw 1 picks its progress row with the highest seq.
        // The process stays when it has no progress row, or when that row is not in wp_stat 4 and
        // not cancelled. A missing wu_code becomes '-'.
        query.append(" row_number() over(partition by a.mo_tpwp_id order by a.mo_tpwp_id,b.seq desc) rw \n");
        query.append(" from bs_mo_tpwp a  \n");
        query.append(" left join bs_mo_prog_wp b on a.mo_tpwp_id=b.mo_tpwp_id \n");
        query.append(" where a.org_code=:org_code and a.mo_code=:mo_code  \n");
        query.append(") x where rw=1 and (wp_stat is null or wp_stat<>4 and is_cancel='n')\n");
        DataTable dsWp = masterDaoHelper.select(query.toString(), params);

        //3.剔除不在上述工序中的料位置
        Iterator<DataRowImpl> it = dsLoc.iterator();
        while (it.hasNext()) {
            DataRow drLoc = it.next();
            String wpCode = drLoc.getString("wp_code");
            boolean isExist = dsWp.stream().anyMatch(drWp -> wpCode.equals(drWp.getString("wp_code")));
            if (!isExist) {
                it.remove();
            }
        }

        if (dsLoc.isEmpty()) {
            message = messageHelper.getAsFormat("wms.msg.1167", new Object[]{mtrlCode, moCode});
            throw new BusinessException(message);
        }

        // If several open processes share a wp_code, any one of them supplies wu_code.
        dsLoc.forEach(drLoc -> {
            String wpCode = drLoc.getString("wp_code");
            Collection<DataRowImpl> dsSubWp =
                    dsWp.subRows(drWp -> wpCode.equals(drWp.getString("wp_code")));
            drLoc.setString("wu_code", CoreUtils.getAnyOne(dsSubWp).getString("wu_code"));
        });

        return dsLoc;
    }

    /**
     * 生成拣货任务
     *
     * @param params dr
     */
    @MasterTransactional
    public void generatePickTask(DataRow params) {
        //1.传入参数检查
        checkHelper.checkParams(params, new String[]{"org_code", "wave_code"}, 3L);
        // Moves a draft wave (wave_stat 0, pick_stat 0) to wave_stat 1 in one master transaction,
        // after confirming it has both document rows and material rows, and logs the change.
        String message = "";

        //2.必须波次单据的状态
        String waveCode = params.getString("wave_code");
        DataRow drWave = checkHelper.checkData("wms_wave", params, 3L);
        //0:草稿,1:已生成拣货任务
        checkHelper.checkStat(drWave, "wave_code", "wave_stat", 0);
        checkHelper.checkStat(drWave, "wave_code", "pick_stat", 0);

        //3.备份波次单状态
        int oldWaveStat = drWave.getInt("wave_stat");

        //4.波次单单据单身是否有数据
        String queryDt = "select 1 from wms_wave_mn where org_code =:org_code and wave_code =:wave_code";
        // Both emptiness checks raise wms.msg.0087 with the wave code and a text naming the empty
        // detail table.
        if (!masterDaoHelper.hasData(queryDt, params)) {
            message = messageHelper.getAsFormat("wms.msg.0087", new Object[]{waveCode,
                    messageHelper.get("wms.msg.0645")});

            throw new BusinessException(message);
        }

        //5.波次单物料需求单身是否有数据
        queryDt = "select 1 from wms_wave_mtrl where org_code =:org_code and wave_code =:wave_code";
        if (!masterDaoHelper.hasData(queryDt, params)) {
            message = messageHelper.getAsFormat("wms.msg.0087", new Object[]{waveCode,
                    messageHelper.get("wms.msg.0646")});

            throw new BusinessException(message);
        }

        //6.主表更新状态为已生成拣货任务
        DataRow updateWmsWave = new DataRowImpl();
        // The old_ columns carry the row's keys and the wave_stat read above; wave_stat holds the
        // new value.
        updateWmsWave.setObject("old_org_code", drWave.getObject("org_code"));
        updateWmsWave.setObject("old_wave_code", drWave.getObject("wave_code"));
        updateWmsWave.setObject("old_wave_stat", oldWaveStat);
        updateWmsWave.setObject("wave_stat", 1);

        masterDaoHelper.updateTable("wms_wave", updateWmsWave);

        //7.写入转档日志
        DataRow imsLog = new DataRowImpl();
        // The log entry stores the same change row, keyed by the wave code.
        imsLog.setString("log_type", "m");
        imsLog.setObject("log_data", updateWmsWave);
        imsLog.setString("doc_code", waveCode);
        masterDaoHelper.insertImsLog(imsLog);
    }

    /**
     * 撤销拣货任务
     *
     * @param params dr
     */
    @MasterTransactional
    public void cancelPickTask(DataRow params) {
        //1.传入参数检查
        checkHelper.checkParams(params, new String[]{"org_code", "wave_code"}, 3L);

        //2.必须波次单据的状态
        DataRow drWave = checkHelper.checkData("wms_wave", params, 3L);
        //0:草稿,1:已生成拣货任务
        checkHelper.checkStat(drWave, "wave_code", "wave_stat", 1);
        // Reverses generatePickTask. It is allowed only while wave_stat is 1 and pick_stat is
        // still 0, returns wave_stat to 0 and writes the same kind of log entry.
        checkHelper.checkStat(drWave, "wave_code", "pick_stat", 0);

        //3.备份波次单状态
        int oldWaveStat = drWave.getInt("wave_stat");

        //4.主表更新状态为草稿
        DataRow updateWmsWave = new DataRowImpl();
        updateWmsWave.setObject("old_org_code", drWave.getObject("org_code"));
        updateWmsWave.setObject("old_wave_code", drWave.getObject("wave_code"));
        updateWmsWave.setObject("old_wave_stat", oldWaveStat);
        updateWmsWave.setObject("wave_stat", 0);

        masterDaoHelper.updateTable("wms_wave", updateWmsWave);

        //5.写入转档日志
        DataRow imsLog = new DataRowImpl();
        imsLog.setString("log_type", "m");
        imsLog.setObject("log_data", updateWmsWave);
        imsLog.setString("doc_code", drWave.getString("wave_code"));
        masterDaoHelper.insertImsLog(imsLog);
    }

    /**
     * 判断波次员工拣货任务是否为空
     *
     * @param params dr
     * @return 是否不存在波次员工拣货任务
     */
    public boolean isWaveEmpEmpty(DataRow params) {
        //1.传入参数检查
        checkHelper.checkParams(params, new String[]{"org_code", "wave_code"}, 3L);

        // wmsGetWaveMtrl calls this with params after prefix removal, so org_code and wave_code
        // are already set there.
        String sql = "select 1 from wms_wave_emp where wave_code = :wave_code and org_code = :org_code";
        return !masterDaoHelper.hasData(sql, params);
    }
}
