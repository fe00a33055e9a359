/*
 * Handles station adjustments on a production order's (mo) material locations. saveMoMtrllocAdj
 * checks the required fields and runs checkBeforeSave into a shared result row. It then calls the
 * custom before-save hook, loads the bs_mo row and obtains an adjustment code, which it writes
 * into params. Finally it hands off to one injected per-type service chosen by adj_type and calls
 * the after-save hook. queryMoMtrllocByAdjType routes read requests by adj_type in the same way.
 * The remaining methods list sub_code and pos_code candidates from bs_mo_mtrlloc or bs_dev_md_pos,
 * build display flags for an order, or pass straight through to a per-type service.
 */
package com.renvevex.ims.common.service.smt.producemanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.common.service.smt.materialmanage.SmtMaterialCommonService;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Thin router over the per-type adjustment services: it does shared validation, hook calls and
 * candidate lookups itself, and leaves the actual data changes to the injected services.
 */
public class SmtMoMtrllocAdjService extends BaseService {
   
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private BsService bsService;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private SmtMoMtrllocAdjCommonService smtMoMtrllocAdjCommonService;
    @Autowired
    private SmtMaterialCommonService smtMaterialCommonService;
    @Autowired
    private SmtEquipCommonService smtEquipCommonService;
    @Autowired
    private SmtMoMtrllocAdjDellocService smtMoMtrllocAdjDellocService;
    @Autowired
    private SmtMoMtrllocAdjLocSplitService smtMoMtrllocAdjLocSplitService;
    @Autowired
    private SmtMoMtrllocAdjLocAdjuctService smtMoMtrllocAdjLocAdjuctService;
    @Autowired
    private SmtMoMtrllocAdjAddRepFeedService smtMoMtrllocAdjAddRepFeedService;
    @Autowired
    private SmtMoMtrllocAdjDelMtrlService smtMoMtrllocAdjDelMtrlService;
    @Autowired
    private SmtMoMtrllocAdjPolaAdjuctService smtMoMtrllocAdjPolaAdjuctService;
    @Autowired
    private SmtMoMtrllocAdjAddFeedService smtMoMtrllocAdjAddFeedService;
    @Autowired
    private SmtMoMtrllocAdjAddPointService smtMoMtrllocAdjAddPointService;
    @Autowired
    private SmtMoMtrllocAdjCheckCodeAdjuctService smtMoMtrllocAdjCheckCodeAdjuctService;
    @Autowired
    private SmtMoMtrllocAdjDelPointService smtMoMtrllocAdjDelPointService;
    @Autowired
    private SmtMoMtrllocAdjSkuAdjuctService smtMoMtrllocAdjSkuAdjuctService;
    @Autowired
    private SmtMoMtrllocAdjBatDelLocService smtMoMtrllocAdjBatDelLocService;
    @Autowired
    private SmtMoMtrllocAdjBatPointAdjustService smtMoMtrllocAdjBatPointAdjustService;
    @Autowired
    private SmtMoMtrllocAdjDosageAdjuctService smtMoMtrllocAdjDosageAdjuctService;
    /**
     * Supplies the custom before and after hooks, which are always called through
     * checkHelper.checkCustomInterfaceCall, around both the check phase and the save phase.
     */
    @Autowired
    private SmtServiceIntercept smtServiceIntercept;

    /**
     * 保存制令站位调整。该方法已封装事务。
     * @param params DataRow对象中必须包含的字段有：org_code、mo_code、adj_type
     * @return 对应调整类型的处理结果
     */
    @MasterTransactional
    public DataRow saveMoMtrllocAdj(DataRow params) {
        // The guard keeps the params row from being serialized to JSON unless debug logging is on.
        if (logger.isDebugEnabled()) {
            logger.debug("invoke method:[{}] begin, params:[{}]", "SmtMoMtrllocAdjService.saveMoMtrllocAdj()", CoreUtils.objectToJson(params));
        }
        //组织代码、制令代码、调整项目不允许为空
        checkHelper.checkDataRow(params, new String[]{"org_code","mo_code","adj_type"}, 3L);

        // This row is filled by checkBeforeSave. A matched adj_type replaces it with the handler's
        // return. For any adj_type the switch does not list (for example 7 or 10), the check
        // result itself is what gets returned.
        DataRow result = DataRowImpl.create();
        
        //保存前检查
        checkBeforeSave(params, result);
        
        //自定义调用拦截判断
        checkHelper.checkCustomInterfaceCall(()->smtServiceIntercept.smtSaveMoMtrllocBeforeSaveForApi(params));

        //获取调校类型
        int adjType = params.getInt("adj_type");
        //制令信息
        DataRow bsMoDb = checkHelper.checkData("bs_mo", params, 2251799830493187L);
        //获取调整单号
        String adjCode = smtMoMtrllocAdjCommonService.getAdjCode(params);
        // adj_code is stored on params before the dispatch so the selected handler receives the
        // same code obtained here.
        params.setObject("adj_code", adjCode);
        // Each case passes both params and the bs_mo row loaded above. The default case changes
        // nothing, so only the hooks and checks run for unlisted types.
        switch (adjType) {
            //站位分拆
            case 1:
                result = smtMoMtrllocAdjLocSplitService.locSplit(params, bsMoDb);
                break;
            //站位调整
            case 2:
                result = smtMoMtrllocAdjLocAdjuctService.locAdjuct(params, bsMoDb);
                break;
            //站位删除
            case 3:
                result = smtMoMtrllocAdjDellocService.delLoc(params, bsMoDb);
                break;
            //删除物料
            case 4:
                result = smtMoMtrllocAdjDelMtrlService.delMtrl(params, bsMoDb);
                break;
            //新增单点
            case 5:
                result = smtMoMtrllocAdjAddFeedService.addFeed(params, bsMoDb);
                break;
            //替换站位（以添加单点的方式）
            case 6:
                result = smtMoMtrllocAdjAddRepFeedService.addRepFeed(params, bsMoDb);
                break;
            //新增扫描站位
            case 8:
                result = smtMoMtrllocAdjAddPointService.addPoint(params, bsMoDb);
                break;
            //删除扫描站位
            case 9:
                result = smtMoMtrllocAdjDelPointService.delPoint(params, bsMoDb);
                break;
            //极性调整
            case 11:
                result = smtMoMtrllocAdjPolaAdjuctService.polaAdjuct(params, bsMoDb);
                break;
            //SKU调整
            case 12:
                result = smtMoMtrllocAdjSkuAdjuctService.skuAdjuct(params, bsMoDb);
                break;
            //批次删除站位
            case 13:
                result = smtMoMtrllocAdjBatDelLocService.batDelLoc(params, bsMoDb);
                break;
            //批次点位调整
            case 14:
                result = smtMoMtrllocAdjBatPointAdjustService.batPointAdjust(params, bsMoDb);
                break;
            //校验码调整
            case 17:
                result = smtMoMtrllocAdjCheckCodeAdjuctService.checkCodeAdjuct(params, bsMoDb);
                break;
            //用量调整
            case 18:
                result = smtMoMtrllocAdjDosageAdjuctService.dosageAdjuct(params, bsMoDb);
                break;
            default:
                break;
        }
        // result is reassigned inside the switch, so it cannot be captured by the lambda below.
        // This effectively final copy lets the after-save hook see the handler's row.
        DataRow saveResult = result;
        // The after-save hook gets both the request and the handler result. It runs only when the
        // handler returned without throwing.
        checkHelper.checkCustomInterfaceCall(()->smtServiceIntercept.smtSaveMoMtrllocAfterSaveForApi(params, saveResult));
        return result;
    }

    /**
     * 保存制令站位调整前，按调整类型进行检查。
     * @param params DataRow对象，结构同saveMoMtrllocAdj
     * @param result 检查结果写入的DataRow
     * @return 处理结果
     */
    public DataRow checkBeforeSave(DataRow params, DataRow result) {
        if (logger.isDebugEnabled()) {
            logger.debug("invoke method:[{}] begin, params:[{}]", "SmtMoMtrllocAdjService.checkBeforeSave()", CoreUtils.objectToJson(params));
        }
        //组织代码、制令代码、调整项目不允许为空
        checkHelper.checkDataRow(params, new String[]{"org_code","mo_code","adj_type"}, 3L);
        // The fields are checked again here because this method is public and can also be called
        // directly, not only from saveMoMtrllocAdj.
        int adjType = params.getInt("adj_type");
        //自定义调用拦截判断
        checkHelper.checkCustomInterfaceCall(()->smtServiceIntercept.smtCheckMoMtrllocBeforeCheckForApi(params));
        
        // Types 3, 4, 8 and 9 have their own check methods. Every other value, including unknown
        // ones, goes to checkAuthorConfirm. Each check writes into the caller's result row and
        // does not return a new one.
        switch (adjType) {
            case 3:
                smtMoMtrllocAdjDellocService.checkDelLoc(params, result);
                break;
            case 4:
                smtMoMtrllocAdjDelMtrlService.checkDelMtrl(params, result);
                break;
            case 8:
                smtMoMtrllocAdjAddPointService.checkAddPoint(params, result);
                break;
            case 9:
                smtMoMtrllocAdjDelPointService.checkDelPoint(params, result);
                break;
            default:
                smtMoMtrllocAdjCommonService.checkAuthorConfirm(params, result);
                break;
        }
        // The after-check hook receives the same result row the checks filled, so it can inspect
        // or add to their output.
        checkHelper.checkCustomInterfaceCall(()->smtServiceIntercept.smtCheckMoMtrllocAfterCheckForApi(params, result));
        return result;
    }

    /**
     * <p>查询制令物料站位中的展位（sub_code）。</p>
     * org_code	组织代码
     * mo_code	制令号
     * pl_code	拉别代码
     * dev_code	机台代码
     *
     * @param params org_code、mo_code、pl_code、dev_code
     * @return sub_code
     */
    public DataTable smtGetSubCodeOld(DataRow params) {
       // Returns each non-null sub_code once for the given order, line and machine. group by
       // removes duplicates, and the rows are sorted by sub_code.
       String sql ="select sub_code\n" +
               "from bs_mo_mtrlloc\n" +
               "where org_code=:org_code \n" +
               "and mo_code=:mo_code\n" +
               "and pl_code=:pl_code\n" +
               "and dev_code=:dev_code\n" +
               "and sub_code is not null\n" +
               "group by sub_code\n" +
               "order by sub_code ";
        // The named parameters are bound from params by key, so params must carry all four keys
        // used in the where clause.
        return masterDaoHelper.select(sql, params);
    }

    /**
     * <p>查询制令物料站位中指定展位下的站位（pos_code）。</p>
     * org_code	组织代码
     * mo_code	制令号
     * pl_code	拉别代码
     * dev_code	机台代码
     * sub_code	展位
     *
     * @param params org_code、mo_code、pl_code、dev_code、sub_code，可选locgrp_flag
     * @return pos_code
     */
    public DataTable smtGetPosCodeOld(DataRow params) {
        // The locgrp_flag filter is added only when the key is present and non-empty. Otherwise
        // the query does not reference that parameter at all.
        String extSql="";
        if (params.existsAndNotEmpty("locgrp_flag")){
            extSql = " and locgrp_flag=:locgrp_flag \n";
        }
        String sql ="select pos_code\n" +
                "from bs_mo_mtrlloc\n" +
                "where org_code=:org_code \n" +
                "and mo_code=:mo_code\n" +
                "and pl_code=:pl_code\n" +
                "and dev_code=:dev_code\n" +
                "and sub_code=:sub_code\n" +
                "and pos_code is not null\n" + extSql + "group by pos_code\n";
        return masterDaoHelper.select(sql, params);
    }

    /**
     * <p>新版获取展位：查询机台定义点位中的展位。</p>
     * org_code	组织代码
     * dmd_code	机台定义单据
     *
     * @param params org_code、dmd_code
     * @return     sub_code
     */
    public DataTable smtGetSubCodeNew(DataRow params) {
        // Reads from the machine definition points, not from the order, and only rows with
        // pos_type 1 to 4. group by gives each sub_code once, in sorted order.
        String sql ="select sub_code \n" +
                    "from bs_dev_md_pos \n" +
                    "where org_code=:org_code \n" +
                    "and dmd_code=:dmd_code\n" +
                    "  and pos_type in (1,2,3,4)\n" +
                    "group by sub_code\n" +
                    "order by sub_code ";

        return masterDaoHelper.select(sql, params);
    }

    /**
     * <p>新版获取站位：机台定义点位中，不在制令物料站位中的站位。</p>
     * org_code	组织代码
     * mo_code	制令号
     * dev_code	机台代码
     * dmd_code	机台定义单
     * sub_code	展位
     *
     * @param params org_code、mo_code、dev_code、dmd_code、sub_code
     * @return     pos_code
     */
    public DataTable smtGetPosCodeNew(DataRow params) {
        // All definition points of the chosen sub_code with pos_type 1 to 4, in pos_seq order. The
        // code below then removes those already used by the order.
        String sql ="select pos_code \n" +
                     "from bs_dev_md_pos \n" +
                     "where org_code=:org_code \n" +
                     "and dmd_code=:dmd_code\n" +
                     "and sub_code=:sub_code\n" +
                     "  and pos_type in (1,2,3,4)\n" +
                     "order by pos_seq\n";

        DataTable dataTable = masterDaoHelper.select(sql, params);
        //查询制令物料站位
        DataRow mtrllocParam = DataRowImpl.create();
        // Only these four keys are copied, so the order's existing locations are read for one
        // machine and one sub_code.
        BsUtils.setColumnCodeAndValueFromRow(mtrllocParam, params, new String[]{"org_code", "mo_code", "dev_code","sub_code"});
        DataTable moMtrllocTable = smtMoMtrllocAdjCommonService.queryMoMtrlloc(mtrllocParam);
        //fed_bind_type为2时，按孔位前缀和后缀排除机台点位
        DataRow p = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "dmd_code"});
        // Reads the machine definition row for org_code and dmd_code. Its fed_bind_type decides
        // which removal rule applies below.
        DataRow bsDevMdDb = checkHelper.checkData("bs_dev_md", p, 9L);
        // In mode 2 a pos_code is split by smtEquipCommonService into a prefix (the hole) and a
        // suffix. A suffix of "0" and any other suffix block each other on the same hole.
        if (bsDevMdDb.getInt("fed_bind_type") == 2) {
            //制令物料站位中0结尾的前缀：孔位
            Set<String> zeroEndPosCodeSet = new HashSet<>(16);
            //制令物料站位中其他结尾的前缀：孔位
            Set<String> otherEndPosCodePreSet = new HashSet<>(16);
            // Each existing order location goes into one of two sets of prefixes, depending on
            // whether its suffix is exactly "0".
            moMtrllocTable.forEach(e -> {
                String posCode = e.getString("pos_code");
                String posCodeSuf = smtEquipCommonService.getPosCodeSuffix(posCode);
                //前缀：孔位
                String posCodePre = smtEquipCommonService.getPosCodePrefix(posCode);
                if ("0".equals(posCodeSuf)) {
                    zeroEndPosCodeSet.add(posCodePre);
                } else {
                    otherEndPosCodePreSet.add(posCodePre);
                }
            });
            //孔位已有0结尾站位时排除该孔位所有点位；孔位已有其他结尾站位时排除该孔位0结尾点位；已存在的站位也排除
            Iterator<DataRowImpl> it = dataTable.iterator();
            while (it.hasNext()) {
                DataRowImpl curMdPos = it.next();
                String curMdPosCode = curMdPos.getString("pos_code");
                //孔位：前缀
                String curMdPosCodePre = smtEquipCommonService.getPosCodePrefix(curMdPosCode);
                //孔位：后缀
                String curMdPosCodeSuf = smtEquipCommonService.getPosCodeSuffix(curMdPosCode);

                // Example: if the order already holds a location with prefix P and suffix "0",
                // every definition point with prefix P is removed, whatever its suffix.
                if (zeroEndPosCodeSet.contains(curMdPosCodePre)) {
                    it.remove();
                    continue;
                }

                // Example: if the order holds prefix Q with suffix "1", the definition point with
                // prefix Q and suffix "0" is removed. Other Q points stay unless they match
                // exactly below.
                if (otherEndPosCodePreSet.contains(curMdPosCodePre) && "0".equals(curMdPosCodeSuf)) {
                    it.remove();
                    continue;
                }
                // A point whose full pos_code is already on the order is dropped. The scan covers
                // all order rows for each point, so cost grows with both table sizes.
                Optional<DataRowImpl> opt = moMtrllocTable.stream().filter(e -> e.getString("pos_code").equals(curMdPosCode)).findAny();
                if (opt.isPresent()) {
                    it.remove();
                }
            }
        } else {
            // In any mode other than 2, only exact pos_code matches against the order's locations
            // are removed.
            Iterator<DataRowImpl> it = dataTable.iterator();
            while (it.hasNext()) {
                DataRowImpl curMdPos = it.next();
                Optional<DataRowImpl> opt = moMtrllocTable.stream().filter(e -> e.getString("pos_code").equals(curMdPos.getString("pos_code"))).findAny();
                if (opt.isPresent()) {
                    it.remove();
                }
            }
        }
        // The total size is reset to the row count after removal, so callers see the filtered
        // count and not the count of the original query.
        dataTable.setTotalSize(dataTable.size());
        return dataTable;
    }

    /**
     * 查询制令物料站位信息，根据调校类型的不同，查询相应的数据。
     * @param params
     *    DataRow对象中必须包含的字段有：org_code、mo_code、adj_type
     * @return 对应调整类型的查询结果
     */
    public DataRow queryMoMtrllocByAdjType(DataRow params) {
        //1、参数检查
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "adj_type"}, 3L);
        DataRow result = DataRowImpl.create();
        int adjType = params.getInt("adj_type");
        // Only types 1, 2, 3, 4, 5, 8, 9, 13, 14 and 18 have a query. Every other adj_type returns
        // the empty row created above.
        switch (adjType) {
            //2、站位分拆
            case 1:
                result = smtMoMtrllocAdjLocSplitService.queryMoMtrllocOfLocSplit(params);
                break;
            case 2:
                result = smtMoMtrllocAdjLocAdjuctService.queryMoMtrllocOfLocAdjuct(params);
                break;
            case 5:
                //新增单点
                result = smtMoMtrllocAdjAddFeedService.queryMoMtrllocOfAddFeed(params);
                break;
            case 3:
                result = smtMoMtrllocAdjDellocService.queryMoMtrllocOfDelloc(params);
                break;
            case 4:
                result = smtMoMtrllocAdjDelMtrlService.queryMoMtrllocOfDelMtrl(params);
                break;
            case 8:
                result = smtMoMtrllocAdjAddPointService.queryMoMtrllocOfAddPoint(params);
                break;
            case 9:
                result = smtMoMtrllocAdjDelPointService.queryMoMtrllocOfDelPoint(params);
                break;
            case 13:
                result = smtMoMtrllocAdjBatDelLocService.queryMoMtrllocOfBatDelLoc(params);
                break;
            case 14:
                result = smtMoMtrllocAdjBatPointAdjustService.queryMoMtrllocOfBatPointAdjust(params);
                break;
            case 18:
                result = smtMoMtrllocAdjDosageAdjuctService.queryMoMtrllocOfDosageAdjuct(params);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * 获取制令物料站位。返回DataTable类型数据。
     * @param params
     *   DataRow对象中必须包含的字段有：
     *    org_code、mo_code
     * @return 制令物料站位表
     */
    public DataTable queryMoMtrllocDataTable(DataRow params) {
        //参数检查
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code"}, 3L);
        // Unlike the adj_type query above, this returns the order's location rows unfiltered, as a
        // table.
        DataTable dataTable = smtMoMtrllocAdjCommonService.queryMoMtrlloc(params);
        return dataTable;
    }

    /**
     * 新增扫描站位时，获取点位信息
     *
     * @param params org_code、dev_code、pl_code、sub_code、mo_code
     */
    public DataRow getPointInfoOfAddPoint(DataRow params) {
        // No field check is done here before delegating to the add-point service.
        return smtMoMtrllocAdjAddPointService.getPointInfoOfAddPoint(params);
    }

    /**
     * 删除扫描站位时，获取点位信息
     *
     * @param params org_code、dev_code、pl_code、sub_code、mo_code
     */
    public DataRow getPointInfoOfDelPoint(DataRow params) {
        // No field check is done here before delegating to the delete-point service.
        return smtMoMtrllocAdjDelPointService.getPointInfoOfDelPoint(params);
    }

    /**
     * 批次删除站位：获取所选批次的站位信息
     *
     * @param params org_code、mo_code、from_bat
     */
    public DataRow getSelMtrllocOfBatDelLoc(DataRow params) {
        // No field check is done here before delegating to the batch delete-location service.
        return smtMoMtrllocAdjBatDelLocService.getSelMtrllocOfBatDelLoc(params);
    }


    /**
     * 根据制令号获取是否显示点位调整：机台的incl_loc有一个是y，就显示；并返回各类特殊物料标识
     *
     * @param params org_code、mo_code
     */
    public DataRow getInfoByAdjMo(DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code"}, 3L);
        DataRow result = DataRowImpl.create();
        // All five flags start as "n" and only ever switch to "y", so an order with no location
        // rows returns all "n".
        String showPointAdj = "n";
        //mtrl_spcl为2
        String isMtrllocSp = "n";
        //是否胶水
        String isMtrllocGlue = "n";
        //是否煮板
        String isMtrllocPcb = "n";
        //mtrl_spcl为5
        String isMtrllocMa = "n";
        //查询制令物料站位
        DataRow mtrllocParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(mtrllocParam, params, new String[]{"org_code", "mo_code"});
        // Only org_code and mo_code are copied, so this reads every location row of the order
        // across all machines.
        DataTable moMtrllocTable = smtMoMtrllocAdjCommonService.queryMoMtrlloc(mtrllocParam);
        if (moMtrllocTable.isNotEmpty()) {
            //查询机台信息
            List<String> devCodeList = moMtrllocTable.stream().map(e -> e.getString("dev_code")).distinct().filter(e -> StringUtils.isNotBlank(e) && !"-".equals(e)).collect(Collectors.toList());
            String sql = "select a.dev_code,a.dev_name,a.dmd_code,b.dmd_name,b.incl_loc \n" +
                    " from bs_dev a \n" +
                    " left join bs_dev_md b on a.org_code=b.org_code and a.dmd_code=b.dmd_code\n" +
                    " where a.org_code=:org_code and a.dev_code in (:dev_code_list)";
            DataRow p = DataRowImpl.create();
            p.setString("org_code",params.getString("org_code"));
            // Collects the bs_dev rows of every batch. An empty devCodeList skips the loop,
            // leaving this table empty and show_point_adj "n".
            DataTable dataTable = new DataTable();
            List<String> tempDevCodeList = new ArrayList<>(16);
            int segIndex=0;
            // A batch is sent when segIndex reaches the limit or at the last index. The final
            // partial batch is therefore always queried.
            for (int index = 0; index < devCodeList.size(); index++) {
                tempDevCodeList.add(devCodeList.get(index));
                segIndex++;
                //每批最多500个机台代码
                if(segIndex>=500||index>=devCodeList.size()-1) {
                    //设置传入参数
                    p.setObject("dev_code_list", tempDevCodeList);
                    DataTable tmpTable = masterDaoHelper.select(sql, p);
                    //合并DataTable
                    dataTable.mergeDataTable(tmpTable);
                    // After merging, the column attributes of the latest batch result are applied
                    // to dataTable.
                    dataTable.assignedColumnAttribute(tmpTable);
                    //清空之前的数据
                    tempDevCodeList.clear();
                }
            }
            // Because of the left join, a machine with no matching bs_dev_md row has a null
            // incl_loc and never counts as "y".
            Optional<DataRowImpl> opt = dataTable.stream().filter(e -> "y".equals(e.getString("incl_loc"))).findAny();
            if(opt.isPresent()) {
                showPointAdj = "y";
            }else {
                showPointAdj = "n";
            }
            //按mtrl_spcl判断：3胶水 4煮板
            Optional<DataRowImpl> isMtrllocSpOpt = moMtrllocTable.stream().filter(e -> {
                return 2==e.getInt("mtrl_spcl");
            }).findAny();
            if(isMtrllocSpOpt.isPresent()) {
                isMtrllocSp = "y";
            }
            Optional<DataRowImpl> isMtrllocGlueOpt = moMtrllocTable.stream().filter(e -> {
                return 3==e.getInt("mtrl_spcl");
            }).findAny();
            if(isMtrllocGlueOpt.isPresent()) {
                isMtrllocGlue = "y";
            }
            Optional<DataRowImpl> isMtrllocPcbOpt = moMtrllocTable.stream().filter(e -> {
                return 4==e.getInt("mtrl_spcl");
            }).findAny();
            if(isMtrllocPcbOpt.isPresent()) {
                isMtrllocPcb = "y";
            }
            Optional<DataRowImpl> isMtrllocMaOpt = moMtrllocTable.stream().filter(e -> {
                return 5==e.getInt("mtrl_spcl");
            }).findAny();
            if(isMtrllocMaOpt.isPresent()) {
                isMtrllocMa = "y";
            }
        }
        // The result always carries all five keys, each either "y" or "n".
        result.setString("show_point_adj", showPointAdj);
        result.setString("is_mtrlloc_sp", isMtrllocSp);
        result.setString("is_mtrlloc_glue", isMtrllocGlue);
        result.setString("is_mtrlloc_pcb", isMtrllocPcb);
        result.setString("is_mtrlloc_ma", isMtrllocMa);
        return result;
    }


    /**
     * 站位分拆信息：返回spd_flg
     *
     * @param params org_code、mo_code、item_code
     */
    public DataRow getInfoOfLocSplit(DataRow params) {
        // Only spd_flg is copied out of the split service's row. Any other fields it returns are
        // not passed to the caller.
        DataRow ret = smtMoMtrllocAdjLocSplitService.getSpdFlg(params);
        DataRow result = DataRowImpl.create();
        result.setString("spd_flg",ret.getString("spd_flg"));
        return result;
    }

    /**
     * Delegated unchanged to the common service, with no field check here.
     */
    public void dealIotClearDev(DataRow params) {
        smtMoMtrllocAdjCommonService.dealIotClearDev(params);
    }
}
