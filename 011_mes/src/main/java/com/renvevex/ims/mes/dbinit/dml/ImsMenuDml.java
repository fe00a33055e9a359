/*
 * Builds the MES menu tree entirely inside the constructor. Each node is a MenuDto created with a
 * code, a number, a title, a type ("m" for groups, "i" for leaves), a path, an icon, three boolean
 * flags, a module and a parent code. The tree exists only through those parent-code strings, not
 * through object nesting. Each node receives its authority entries through addAuthority and is
 * then handed to the inherited add method. A single local variable is reused for every node, so
 * each node's addAuthority calls must stay between its own constructor call and the next one.
 */
package com.renvevex.ims.mes.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.web.util.BaseImsMenuDml;
import com.renvevex.ims.fa.web.util.MenuDto;
import com.renvevex.ims.mes.model.MesBatchCheckModel;
import com.renvevex.ims.mes.model.MesBlRetrospectQueryModel;
import com.renvevex.ims.mes.model.MesBoxPpidQueryModel;
import com.renvevex.ims.mes.model.MesDailyReportQueryModel;
import com.renvevex.ims.mes.model.MesDailyReportSummaryQueryModel;
import com.renvevex.ims.mes.model.MesEmpExamModel;
import com.renvevex.ims.mes.model.MesEmpProLevelAlertBoardModel;
import com.renvevex.ims.mes.model.MesMnMtoolLogQueryModel;
import com.renvevex.ims.mes.model.MesMoBoxLbPrintQueryModel;
import com.renvevex.ims.mes.model.MesMoLbModel;
import com.renvevex.ims.mes.model.MesMoLbRpQueryModel;
import com.renvevex.ims.mes.model.MesMoLbSplitQueryModel;
import com.renvevex.ims.mes.model.MesMoLbTimeWarnBoardModel;
import com.renvevex.ims.mes.model.MesMoLbWpQueryModel;
import com.renvevex.ims.mes.model.MesMoLbclQueryModel;
import com.renvevex.ims.mes.model.MesMoLbwpRpQueryModel;
import com.renvevex.ims.mes.model.MesMoMtrlTranModel;
import com.renvevex.ims.mes.model.MesMoMtrllocAdjModel;
import com.renvevex.ims.mes.model.MesMoMtrllocAdjQueryModel;
import com.renvevex.ims.mes.model.MesMoOnRphoModel;
import com.renvevex.ims.mes.model.MesMoOvenReportModel;
import com.renvevex.ims.mes.model.MesMoOverModel;
import com.renvevex.ims.mes.model.MesMoProdLbQueryModel;
import com.renvevex.ims.mes.model.MesMoRndBoardModel;
import com.renvevex.ims.mes.model.MesMoRndQueryModel;
import com.renvevex.ims.mes.model.MesMoRphoOnPlModel;
import com.renvevex.ims.mes.model.MesMoRphoToPlModel;
import com.renvevex.ims.mes.model.MesMoSdTranModel;
import com.renvevex.ims.mes.model.MesMoSinLbModel;
import com.renvevex.ims.mes.model.MesMoSinModel;
import com.renvevex.ims.mes.model.MesMoTfQueryModel;
import com.renvevex.ims.mes.model.MesMoToRphoModel;
import com.renvevex.ims.mes.model.MesMoTpModel;
import com.renvevex.ims.mes.model.MesMoTraceWpsYntheticQueryModel;
import com.renvevex.ims.mes.model.MesMoWpChangeWuModel;
import com.renvevex.ims.mes.model.MesMoWpInfoQueryModel;
import com.renvevex.ims.mes.model.MesMonthReportByDayQueryModel;
import com.renvevex.ims.mes.model.MesMonthReportByWeekQueryModel;
import com.renvevex.ims.mes.model.MesMtrlRetrospectQueryModel;
import com.renvevex.ims.mes.model.MesNthdMtrlModel;
import com.renvevex.ims.mes.model.MesOnlineMtrlQueryModel;
import com.renvevex.ims.mes.model.MesOnlineSwhQueueQueryModel;
import com.renvevex.ims.mes.model.MesPreTranModel;
import com.renvevex.ims.mes.model.MesProdSampleModel;
import com.renvevex.ims.mes.model.MesPstldQueryModel;
import com.renvevex.ims.mes.model.MesQualityQueryModel;
import com.renvevex.ims.mes.model.MesSampleModel;
import com.renvevex.ims.mes.model.MesSmartTranModel;
import com.renvevex.ims.mes.model.MesSnRedSignModel;
import com.renvevex.ims.mes.model.MesSnRedSignQueryModel;
import com.renvevex.ims.mes.model.MesSolderGlueOpenTimeWarnBoardModel;
import com.renvevex.ims.mes.model.MesWeekReportQueryModel;
import com.renvevex.ims.mes.model.MesWpDailyRpQueryModel;
import com.renvevex.ims.mes.model.MesWpInvestModel;
import com.renvevex.ims.mes.model.MesWpTfModel;
import com.renvevex.ims.mes.model.MesYearReportQueryModel;

/**
 * 菜单 - MES
 */
@DbMetaData
public class ImsMenuDml extends BaseImsMenuDml {

    /**
     * The constructor is the only member of the class and does all the work. The annotation only
     * silences raw-type compiler warnings for this body. It is kept in source only and has no
     * effect at run time.
     */
    @SuppressWarnings("rawtypes")
    public ImsMenuDml() {

        // One mutable local is rebound to a fresh MenuDto for each node. Rebinding does not touch
        // the object already passed to add. However, any addAuthority or setMcm call placed after
        // the next new MenuDto would attach to the following node instead of the intended one.
        MenuDto menuDto = null;// 创建菜单对象
        // This is the root node. Its parent argument is an empty string, while every other node in
        // the constructor names a parent code. Its three flags are all true, the same pattern as
        // every group under it except mes2100. The module "mes" is repeated on nearly every node
        // below.
        menuDto = new MenuDto("mes1000", 30, "制造执行系统", "m", "", "pg-icon-MES2", true, true, true, "mes", "");
        // The root is added before any node that names it as parent. The same parent-first order
        // is kept for every group below: each group is added before the leaves that carry its code
        // as their last argument.
        this.add(menuDto);
        {

            // MES基础资料维护
            menuDto = new MenuDto("mes1050", 1, "制造执行基础资料维护", "m", "", "", true, true, true, "mes", "mes1000");
            // Group nodes use type "m" with an empty path. Leaves use "i" with a module-relative
            // path. Among the groups under mes1000, the second argument rises in code order: 1, 8,
            // 12, 16, 24, 28, 32, 36, 40, 44, 52, 800, 804.
            this.add(menuDto);
            {
                // 程序/待退物料维护
                menuDto = new MenuDto("mes1050.001", 1, "程序/待退物料维护", "i", "mes/mesNthdMtrl", "", true, false, false,
                        "mes", "mes1050");
                // The single-argument overload supplies only the model class. No action array,
                // label or path suffix is given for this leaf, so whatever entries it produces
                // depend on the class alone. The next two leaves use the same bare form.
                menuDto.addAuthority(MesNthdMtrlModel.class);
                this.add(menuDto);

                // 样件维护
                menuDto = new MenuDto("mes1050.002", 2, "样件维护", "i", "mes/mesSample", "", true, false, false, "mes",
                        "mes1050");
                menuDto.addAuthority(MesSampleModel.class);
                this.add(menuDto);

                // 产品样件工序维护
                menuDto = new MenuDto("mes1050.003", 3, "产品样件工序维护", "i", "mes/mesProdSample", "", true, false, false,
                        "mes", "mes1050");
                menuDto.addAuthority(MesProdSampleModel.class);
                this.add(menuDto);

                // 工单炉温曲线报告维护
                menuDto = new MenuDto("mes1050.004", 4, "工单炉温曲线报告维护", "i", "mes/mesMoOvenReport", "", true, false, false,
                        "mes", "mes1050");
                // This leaf mixes both forms. An explicit select path built on the leaf's own path
                // prefix mes/mesMoOvenReport is added first, followed by the class-only entry.
                // mes1900.004 uses the same explicit-then-class order.
                menuDto.addAuthority("select", "mes/mesMoOvenReport/check");
                menuDto.addAuthority(MesMoOvenReportModel.class);
                this.add(menuDto);

            }

            // 生产工单管理
            menuDto = new MenuDto("mes1200", 8, "生产工单管理", "m", "", "", true, true, true, "mes", "mes1000");
            // Production group. Its leaves' codes run .001 to .015 with .005 absent. Their second
            // arguments are not in code order: .009 has 5 and .010 has 2.
            this.add(menuDto);
            {
                // 通用类投产
                menuDto = new MenuDto("mes1200.001", 1, "通用类投产", "i", "mes/mesInvest", "", true, false, false, "mes",
                        "mes1200");
                // No model class is used here. The first three paths sit under
                // mes/mesProductionManage/mesInvest, not under the leaf's own path mes/mesInvest.
                // The submit paths use the mes/mesSmartTran prefix, and the same three suffixes
                // (upMoTf, refreshPl, qdBatch) are repeated verbatim on mes1200.010.
                menuDto.addAuthority("select", "mes/mesProductionManage/mesInvest/checkPl");
                menuDto.addAuthority("select", "mes/mesProductionManage/mesInvest/checkInvest");
                menuDto.addAuthority("modify", "mes/mesProductionManage/mesInvest/upInvest");
                menuDto.addAuthority("submit", "mes/mesSmartTran/upMoTf");
                // The confirm label is paired with a bare "." as its path. The same pairing
                // appears on mes1200.004, .009, .010 and .013 and on several mes2100 scan leaves.
                // The string is passed through unchanged.
                menuDto.addAuthority("confirm", ".");
                menuDto.addAuthority("submit", "mes/mesSmartTran/refreshPl");
                menuDto.addAuthority("submit", "mes/mesSmartTran/qdBatch");
                this.add(menuDto);

                // 通用类预转产
                menuDto = new MenuDto("mes1200.002", 4, "通用类预转产", "i", "mes/mesPreTran", "", true, false, false, "mes",
                        "mes1200");
                // This overload grants an explicit action array through the model class. Confirm
                // is not in the array, so on this leaf it arrives only through the three suffix
                // calls that follow. The third-argument form pairs a label, the class and a suffix
                // such as /upMoTfs.
                menuDto.addAuthority(MesPreTranModel.class, new String[]{"select", "show", "modify", "export"});
                menuDto.addAuthority("confirm", MesPreTranModel.class, "/upMoTfs");
                menuDto.addAuthority("confirm", MesPreTranModel.class, "/upMoTf");
                menuDto.addAuthority("confirm", MesPreTranModel.class, "/cancelMoTfs");
                menuDto.addAuthority("modify", MesPreTranModel.class, "/upLocalPrm");
                menuDto.addAuthority("select", MesPreTranModel.class, "/queryDatas");
                this.add(menuDto);

                // 通用类完工工单物料转移
                menuDto = new MenuDto("mes1200.003", 7, "通用类完工工单物料转移", "i", "mes/mesMoMtrlTran", "", true, false,
                        false, "mes", "mes1200");
                // Unlike mes1200.002, confirm is in this leaf's class array. It is also attached
                // again with the /upMoTf and /qdBatch suffixes. /upLocalPrm is under modify and
                // /queryDatas under select, matching the previous leaf.
                menuDto.addAuthority(MesMoMtrlTranModel.class,
                        new String[]{"confirm", "modify", "select", "show", "export"});
                menuDto.addAuthority("modify", MesMoMtrlTranModel.class, "/upLocalPrm");
                menuDto.addAuthority("confirm", MesMoMtrlTranModel.class, "/upMoTf");
                menuDto.addAuthority("confirm", MesMoMtrlTranModel.class, "/qdBatch");
                menuDto.addAuthority("select", MesMoMtrlTranModel.class, "/queryDatas");
                this.add(menuDto);

                // 通用类停工工单转产
                menuDto = new MenuDto("mes1200.004", 10, "通用类停工工单转产", "i", "mes/mesMoSdTran", "", true, false, false,
                        "mes", "mes1200");
                // Here /upMoTf, /refreshPl and /qdBatch carry the submit label even though submit
                // is not in the class array. On mes1200.003 the /upMoTf and /qdBatch suffixes
                // carry confirm instead. This leaf also adds a confirm entry on "." and the
                // /checkMoTfWu suffix, which no other leaf grants.
                menuDto.addAuthority(MesMoSdTranModel.class,
                        new String[]{"confirm", "modify", "select", "show", "export"});
                menuDto.addAuthority("modify", MesMoSdTranModel.class, "/upLocalPrm");
                menuDto.addAuthority("submit", MesMoSdTranModel.class, "/upMoTf");
                menuDto.addAuthority("confirm", ".");
                menuDto.addAuthority("submit", MesMoSdTranModel.class, "/refreshPl");
                menuDto.addAuthority("submit", MesMoSdTranModel.class, "/checkMoTfWu");
                menuDto.addAuthority("submit", MesMoSdTranModel.class, "/qdBatch");
                menuDto.addAuthority("select", MesMoSdTranModel.class, "/queryDatas");
                this.add(menuDto);

                // 工单关单
                menuDto = new MenuDto("mes1200.006", 16, "工单关单", "i", "mes/mesMoOver", "", true, false, false, "mes",
                        "mes1200");
                // closedoc appears in this array and in no other array in the constructor. Modify
                // is listed in the array and again paired with the /overAndUpdateDb suffix.
                menuDto.addAuthority(MesMoOverModel.class,
                        new String[]{"select", "show", "closedoc", "modify", "export"});
                menuDto.addAuthority("modify", MesMoOverModel.class, "/overAndUpdateDb");
                this.add(menuDto);

                // 标签转工单
                menuDto = new MenuDto("mes1200.007", 19, "标签转工单", "i", "mes/mesMoLbChangeMo", "", true, false, false,
                        "mes", "mes1200");
                // No model class is used. Both paths sit directly under mes/mesProductionManage,
                // the same prefix mes1200.008 uses for queryDatas, saveChangeLine and
                // refreshPlanDateForPl. The leaf path mes/mesMoLbChangeMo does not appear in
                // either authority path.
                menuDto.addAuthority("select", "mes/mesProductionManage/queryChgLbs");
                menuDto.addAuthority("modify", "mes/mesProductionManage/submitChgLbs");
                this.add(menuDto);

                // 通用类工单换线
                menuDto = new MenuDto("mes1200.008", 22, "通用类工单换线", "i", "mes/mesMoChangeLine", "", true, false, false,
                        "mes", "mes1200");
                // saveChangeLine and refreshPlanDateForPl are both granted under confirm, and the
                // query under select.
                menuDto.addAuthority("select", "mes/mesProductionManage/queryDatas");
                menuDto.addAuthority("confirm", "mes/mesProductionManage/saveChangeLine");
                menuDto.addAuthority("confirm", "mes/mesProductionManage/refreshPlanDateForPl");
                this.add(menuDto);

                // 通用类智能转产
                menuDto = new MenuDto("mes1200.009", 5, "通用类智能转产", "i", "mes/mesSmartTran", "", true, false, false,
                        "mes", "mes1200");
                // This leaf is declared ninth but carries 5 as its second argument. Among
                // mes1200's leaves the numbers therefore run 1 (.001), 2 (.010), 4 (.002), 5
                // (.009), 7 (.003), 10 (.004), so code order and numeric order differ. The
                // suffixes below repeat those granted on mes1200.004 under submit.
                menuDto.addAuthority(MesSmartTranModel.class,
                        new String[]{"select", "show", "confirm", "submit", "export"});
                menuDto.addAuthority("submit", MesSmartTranModel.class, "/upMoTf");
                menuDto.addAuthority("submit", MesSmartTranModel.class, "/refreshPl");
                menuDto.addAuthority("submit", MesSmartTranModel.class, "/qdBatch");
                menuDto.addAuthority("select", MesSmartTranModel.class, "/queryDatas");
                menuDto.addAuthority("confirm", ".");
                this.add(menuDto);

                // 通用类无排位表工单投产
                menuDto = new MenuDto("mes1200.010", 2, "通用类无排位表工单投产", "i", "mes/mesInvestNoMtrlLoc", "", true,
                        false, false, "mes", "mes1200");
                // Mirrors mes1200.001 line for line. The only change is that the first three paths
                // use the mesInvestNoMtrlLoc segment instead of mesInvest. The mes/mesSmartTran
                // submit paths and the confirm "." entry are identical, so a change to one leaf's
                // shared endpoints usually has to be repeated on the other.
                menuDto.addAuthority("select", "mes/mesProductionManage/mesInvestNoMtrlLoc/checkPl");
                menuDto.addAuthority("select", "mes/mesProductionManage/mesInvestNoMtrlLoc/checkInvest");
                menuDto.addAuthority("modify", "mes/mesProductionManage/mesInvestNoMtrlLoc/upInvest");
                menuDto.addAuthority("submit", "mes/mesSmartTran/upMoTf");
                menuDto.addAuthority("confirm", ".");
                menuDto.addAuthority("submit", "mes/mesSmartTran/refreshPl");
                menuDto.addAuthority("submit", "mes/mesSmartTran/qdBatch");
                this.add(menuDto);

                // 工单工艺路线维护
                menuDto = new MenuDto("mes1200.011", 25, "工单工艺路线维护", "i", "mes/mesMoTp", "", true, false, false, "mes",
                        "mes1200");
                // Seven select suffixes are added beyond the class array. /select is attached
                // explicitly even though select already appears in the array, so both forms are
                // present for it.
                menuDto.addAuthority(MesMoTpModel.class, new String[]{"select", "show", "modify", "export"});
                menuDto.addAuthority("select", MesMoTpModel.class, "/select");
                menuDto.addAuthority("select", MesMoTpModel.class, "/getWpPhases");
                menuDto.addAuthority("select", MesMoTpModel.class, "/checkTpCode");
                menuDto.addAuthority("select", MesMoTpModel.class, "/queryBsMoTp");
                menuDto.addAuthority("select", MesMoTpModel.class, "/checkPlPower");
                menuDto.addAuthority("select", MesMoTpModel.class, "/getStdTime");
                menuDto.addAuthority("select", MesMoTpModel.class, "/queryMoLbMas");
                this.add(menuDto);

                // 工序投产
                menuDto = new MenuDto("mes1200.012", 28, "工序投产", "i", "mes/mesWpInvest", "", true, false, false, "mes",
                        "mes1200");
                // Combines a class-based confirm on /wpInvests with a direct submit on
                // mes/mesCommonWpManage/wpInvest. That direct path is also granted on most mes2100
                // scan leaves. The getTpwpWuData query shares the same prefix.
                menuDto.addAuthority(MesWpInvestModel.class, new String[]{"select", "show", "export"});
                menuDto.addAuthority("confirm", MesWpInvestModel.class, "/wpInvests");
                menuDto.addAuthority("submit", "mes/mesCommonWpManage/wpInvest");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/getTpwpWuData");
                this.add(menuDto);

                // 工序转产
                menuDto = new MenuDto("mes1200.013", 31, "工序转产", "i", "mes/mesWpTf", "", true, false, false, "mes",
                        "mes1200");
                // disTf and querySumDatas come from the shared mes/mesCommonWpManage prefix.
                // querySumDatas reappears on mes2100.012 and mes2100.013, and disTf on many
                // mes2100 leaves. The confirm "." entry follows the pattern of mes1200.001.
                menuDto.addAuthority(MesWpTfModel.class, new String[]{"select", "show", "export"});
                menuDto.addAuthority("submit", "mes/mesCommonWpManage/disTf");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/querySumDatas");
                menuDto.addAuthority("confirm", ".");
                this.add(menuDto);

                // 入库标签注册维护
                menuDto = new MenuDto("mes1200.014", 36, "入库标签注册维护", "i", "mes/mesMoSinLb", "", true, false, false,
                        "mes", "mes1200");
                // The reprint label is tied to /getPrintData, while updating print data uses
                // modify. mes1300.001 repeats the same reprint-on-/getPrintData pairing. Import
                // and delete are in the class array, and delete is also tied to /delMoLb.
                menuDto.addAuthority(MesMoSinLbModel.class,
                        new String[]{"select", "show", "modify", "delete", "import", "export"});
                menuDto.addAuthority("select", MesMoSinLbModel.class, "/queryDatas");
                menuDto.addAuthority("modify", MesMoSinLbModel.class, "/creSinLb");
                menuDto.addAuthority("delete", MesMoSinLbModel.class, "/delMoLb");
                menuDto.addAuthority("reprint", MesMoSinLbModel.class, "/getPrintData");
                menuDto.addAuthority("modify", MesMoSinLbModel.class, "/updatePrintData");
                this.add(menuDto);

                // 生產入庫單維護
                menuDto = new MenuDto("mes1200.015", 40, "生产入库单维护", "i", "mes/mesMoSin", "", true, false, false, "mes",
                        "mes1200");
                // This array has seven labels, more than any other array in the constructor,
                // including add, delete and submit. Every extra suffix below is select except
                // /printPackLb and /updatePrintData, which use modify.
                menuDto.addAuthority(MesMoSinModel.class,
                        new String[]{"add", "select", "show", "modify", "delete", "submit", "export"});
                menuDto.addAuthority("select", MesMoSinModel.class, "/queryLbPass");
                menuDto.addAuthority("select", MesMoSinModel.class, "/queryLbNg");
                menuDto.addAuthority("select", MesMoSinModel.class, "/findLbtype");
                menuDto.addAuthority("select", MesMoSinModel.class, "/queryLb");
                menuDto.addAuthority("select", MesMoSinModel.class, "/lbCheck");
                menuDto.addAuthority("select", MesMoSinModel.class, "/extLbCheck");
                menuDto.addAuthority("select", MesMoSinModel.class, "/checkPalletCode");
                menuDto.addAuthority("select", MesMoSinModel.class, "/checkExtlbAutoGen");
                menuDto.addAuthority("select", MesMoSinModel.class, "/checkExtlbByScan");
                menuDto.addAuthority("modify", MesMoSinModel.class, "/printPackLb");
                menuDto.addAuthority("modify", MesMoSinModel.class, "/updatePrintData");
                menuDto.addAuthority("select", MesMoSinModel.class, "/checkCanEditDt");
                menuDto.addAuthority("select", MesMoSinModel.class, "/checkLackQty");
                this.add(menuDto);

            }

            // 生产标签管理
            menuDto = new MenuDto("mes1300", 12, "生产标签管理", "m", "", "pg-icon-biaoqianguanli", true, true, true, "mes",
                    "mes1000");
            // This group has its own icon string, unlike mes1050 and mes1200, which pass an empty
            // icon.
            this.add(menuDto);
            {

                // 工单标签注册维护
                menuDto = new MenuDto("mes1300.001", 1, "工单标签注册维护", "i", "mes/mesMoLb", "", true, false, false, "mes",
                        "mes1300");
                // Modify is not in the class array. It reaches this leaf only through the
                // /updatePrintData, /upTfQty and /disThirdPrint suffixes. Add is both in the array
                // and paired with /generateLbCode, and delete is likewise tied to /delMoLb.
                menuDto.addAuthority(MesMoLbModel.class,
                        new String[]{"select", "show", "add", "delete", "import", "export"});
                menuDto.addAuthority("add", MesMoLbModel.class, "/generateLbCode");
                menuDto.addAuthority("modify", MesMoLbModel.class, "/updatePrintData");
                menuDto.addAuthority("delete", MesMoLbModel.class, "/delMoLb");
                menuDto.addAuthority("modify", MesMoLbModel.class, "/upTfQty");
                menuDto.addAuthority("select", MesMoLbModel.class, "/queryDatas");
                menuDto.addAuthority("modify", MesMoLbModel.class, "/disThirdPrint");
                menuDto.addAuthority("reprint", MesMoLbModel.class, "/getPrintData");
                this.add(menuDto);

                // 标签合并
                menuDto = new MenuDto("mes1300.002", 4, "标签合并", "i", "mes/mesMoLbMerge", "", true, false, false,
                        "mes", "mes1300");
                // All four paths share the mes/mesLbManage/merge prefix, while the leaf path is
                // mes/mesMoLbMerge. Renaming either side does not update the other. The merge
                // operation itself is granted under add.
                menuDto.addAuthority("select", "mes/mesLbManage/merge/getPrintData");
                menuDto.addAuthority("modify", "mes/mesLbManage/merge/upPrintData");
                menuDto.addAuthority("select", "mes/mesLbManage/merge/checkMergeLb");
                menuDto.addAuthority("add", "mes/mesLbManage/merge/mergeLb");
                this.add(menuDto);

                // 标签分拆
                menuDto = new MenuDto("mes1300.003", 7, "标签分拆", "i", "mes/mesMoLbSplit", "", true, false, false, "mes",
                        "mes1300");
                // Follows the merge leaf's layout under mes/mesLbManage/split. The split operation
                // itself is under modify rather than add, and getSplitLb is an extra select.
                menuDto.addAuthority("select", "mes/mesLbManage/split/getPrintData");
                menuDto.addAuthority("modify", "mes/mesLbManage/split/upPrintData");
                menuDto.addAuthority("select", "mes/mesLbManage/split/checkSplitLb");
                menuDto.addAuthority("modify", "mes/mesLbManage/split/splitLb");
                menuDto.addAuthority("select", "mes/mesLbManage/split/getSplitLb");
                this.add(menuDto);

                // 标签组绑定-无LPN
                menuDto = new MenuDto("mes1300.004", 10, "标签组绑定-无LPN", "i", "mes/mesMoLbGroup", "", true, false, false,
                        "mes", "mes1300");
                // Singular and plural bind and unbind paths are all granted under modify.
                // mes1300.005 repeats the four with the groupLpn segment. In place of checkLbCode
                // and checkLbGrp, it grants queryDatas next to queryData.
                menuDto.addAuthority("modify", "mes/mesLbManage/group/bindingLbCode");
                menuDto.addAuthority("modify", "mes/mesLbManage/group/bindingLbCodes");
                menuDto.addAuthority("modify", "mes/mesLbManage/group/unBindingLbCode");
                menuDto.addAuthority("modify", "mes/mesLbManage/group/unBindingLbCodes");
                menuDto.addAuthority("select", "mes/mesLbManage/group/queryData");
                menuDto.addAuthority("select", "mes/mesLbManage/group/checkLbCode");
                menuDto.addAuthority("select", "mes/mesLbManage/group/checkLbGrp");
                this.add(menuDto);

                // 标签组绑定-按LPN
                menuDto = new MenuDto("mes1300.005", 13, "标签组绑定-按LPN", "i", "mes/mesMoLbGroupLpn", "", true, false, false,
                        "mes", "mes1300");
                // Same four modify paths as mes1300.004 under the groupLpn segment. The two
                // queries differ only by a trailing s.
                menuDto.addAuthority("modify", "mes/mesLbManage/groupLpn/bindingLbCode");
                menuDto.addAuthority("modify", "mes/mesLbManage/groupLpn/bindingLbCodes");
                menuDto.addAuthority("modify", "mes/mesLbManage/groupLpn/unBindingLbCode");
                menuDto.addAuthority("modify", "mes/mesLbManage/groupLpn/unBindingLbCodes");
                menuDto.addAuthority("select", "mes/mesLbManage/groupLpn/queryData");
                menuDto.addAuthority("select", "mes/mesLbManage/groupLpn/queryDatas");
                this.add(menuDto);

                // 工单标签采集-按LPN
                menuDto = new MenuDto("mes1300.006", 16, "工单标签采集-按LPN", "i", "mes/mesPdaClctMoLbByLpn", "", false, true,
                        false, "mes", "mes1300");
                // Flags here are false, true, false. That pattern is used by every leaf whose path
                // contains Pda, and also by mes1600.014. Leaves without Pda otherwise use true,
                // false, false. The same path is granted under both confirm and select.
                menuDto.addAuthority("confirm", "mes/mesLbManage/clctMoLbByLpn");
                menuDto.addAuthority("select", "mes/mesLbManage/clctMoLbByLpn");
                menuDto.addAuthority("select", "mes/mesLbManage/clctMoLbByLpn/scanLpnFindMo");

                this.add(menuDto);

                // 附属标签组绑定
                menuDto = new MenuDto("mes1300.007", 19, "附属标签组绑定", "i", "mes/mesMoLbAccGroup", "", true, false, false,
                        "mes", "mes1300");
                // Only the unbind path has singular and plural forms here. Binding is granted only
                // in the singular.
                menuDto.addAuthority("modify", "mes/mesLbManage/groupAcc/bindingAccLbCode");
                menuDto.addAuthority("modify", "mes/mesLbManage/groupAcc/unBindingAccLbCode");
                menuDto.addAuthority("modify", "mes/mesLbManage/groupAcc/unBindingAccLbCodes");
                menuDto.addAuthority("select", "mes/mesLbManage/groupAcc/queryAccDatas");
                this.add(menuDto);

                // SN红牌标记
                menuDto = new MenuDto("mes1300.008", 22, "SN红牌标记", "i", "mes/mesSnRedSign", "", true, false, false, "mes",
                        "mes1300");
                // The marking and cancelling leaves use different model classes with the same
                // select/modify/export array. /setLbIsRc is also attached on mes2500.013, where it
                // is under add and bound to a third model class.
                menuDto.addAuthority(MesSnRedSignModel.class, new String[]{"select", "modify", "export"});
                menuDto.addAuthority("modify", MesSnRedSignModel.class, "/setLbIsRc");
                this.add(menuDto);

                // SN红牌取消
                menuDto = new MenuDto("mes1300.009", 25, "SN红牌取消", "i", "mes/mesSnRedSignQuery", "", true, false, false,
                        "mes", "mes1300");
                // This leaf's only extra suffix is /cancelSetLbIsRc, under modify like its
                // counterpart on mes1300.008.
                menuDto.addAuthority(MesSnRedSignQueryModel.class, new String[]{"select", "modify", "export"});
                menuDto.addAuthority("modify", MesSnRedSignQueryModel.class, "/cancelSetLbIsRc");
                this.add(menuDto);

                // 工单初始标签采集
                menuDto = new MenuDto("mes1300.010", 28, "工单初始标签采集", "i", "mes/mesMoInitLbCollect", "", true, false,
                        false, "mes", "mes1300");
                // Each path carries a different label: save under modify, initLb under select and
                // deleteLb under delete.
                menuDto.addAuthority("modify", "mes/mesLbManage/mesMoInitLbCollect/save");
                menuDto.addAuthority("select", "mes/mesLbManage/mesMoInitLbCollect/initLb");
                menuDto.addAuthority("delete", "mes/mesLbManage/mesMoInitLbCollect/deleteLb");
                this.add(menuDto);
            }

            // 上料管理
            menuDto = new MenuDto("mes1400", 16, "上料管理", "m", "", "pg-icon-shangliaoguanli", true, true, true, "mes",
                    "mes1000");
            // Every leaf in this group is flagged false, true, false, and every leaf path contains
            // Pda.
            this.add(menuDto);
            {

                // 通用类上料-按LPN
                menuDto = new MenuDto("mes1400.001", 1, "通用类上料-按LPN", "i", "mes/mesPdaUpperFeedByLpn", "", false, true,
                        false, "mes", "mes1400");
                // The same path, mes/mesFeedingManage/mesUpperFeedByLpn, is granted under both
                // confirm and select. The by-material leaf below repeats that double grant with
                // its own path.
                menuDto.addAuthority("confirm", "mes/mesFeedingManage/mesUpperFeedByLpn");
                menuDto.addAuthority("select", "mes/mesFeedingManage/mesUpperFeedByLpn");
                menuDto.addAuthority("select", "mes/mesFeedingManage/scanLpnFindMoCodeByLpn");
                this.add(menuDto);

                // 通用类上料-按物料
                menuDto = new MenuDto("mes1400.004", 2, "通用类上料-按物料", "i", "mes/mesPdaUpperFeedByMtrl", "", false, true,
                        false, "mes", "mes1400");
                // Code suffixes and second arguments do not line up in this group. .004 is
                // declared second with 2, .002 third with 4, .005 with 5, .003 with 7, .006 with
                // 10 and .007 with 16. A code's suffix therefore does not give its position.
                menuDto.addAuthority("confirm", "mes/mesFeedingManage/mesUpperFeedByMtrl");
                menuDto.addAuthority("select", "mes/mesFeedingManage/mesUpperFeedByMtrl");
                this.add(menuDto);

                // 通用下料-按LPN
                menuDto = new MenuDto("mes1400.002", 4, "通用下料-按LPN", "i", "mes/mesPdaLpnOffline", "", false, true, false,
                        "mes", "mes1400");
                // The two offline leaves each carry a single select entry, and neither uses a
                // model class.
                menuDto.addAuthority("select", "mes/mesFeedingManage/lpnOffline");
                this.add(menuDto);

                // 通用下料-按物料
                menuDto = new MenuDto("mes1400.005", 5, "通用下料-按物料", "i", "mes/mesPdaOfflineByMtrl", "", false, true, false,
                        "mes", "mes1400");
                menuDto.addAuthority("select", "mes/mesFeedingManage/mesOfflineByMtrl");
                this.add(menuDto);

                // 上料品质确认-按LPN
                menuDto = new MenuDto("mes1400.003", 7, "上料品质确认-按LPN", "i", "mes/mesPdaFeedCharacterCon", "", false, true,
                        false, "mes", "mes1400");
                // The by-LPN check grants one path, while the by-material check below adds two
                // supporting queries.
                menuDto.addAuthority("select", "mes/mesFeedingManage/mesPdaFeedCharacterCon");
                this.add(menuDto);

                // 上料品质确认-按物料
                menuDto = new MenuDto("mes1400.006", 10, "上料品质确认-按物料", "i", "mes/mesPdaFeedCharacterConByMtrl", "", false,
                        true, false, "mes", "mes1400");
                menuDto.addAuthority("select", "mes/mesFeedingManage/mesPdaFeedCharacterConByMtrl");
                menuDto.addAuthority("select", "mes/mesFeedingManage/getCharacterDetailedByMtrl");
                menuDto.addAuthority("select", "mes/mesFeedingManage/getDsLdTable");
                this.add(menuDto);

                // 通用类简易料号防错
                menuDto = new MenuDto("mes1400.007", 16, "通用类简易料号防错", "i", "mes/mesPdaSimpleLoadMtrl", "", false, true,
                        false, "mes", "mes1400");
                // saveLoadMtrl and saveBsLocalPrmForCltCode are granted under select, not modify.
                // The same holds for every save-named path on leaves flagged false, true, false in
                // this constructor: saveBsLocalPrmForPrintType, saveRegLpn, the wms saveByLpn
                // paths and saveByPda.
                menuDto.addAuthority("select", "mes/mesFeedingManage/mesPdaSimpleLoadMtrl/saveLoadMtrl");
                menuDto.addAuthority("select",
                        "mes/mesFeedingManage/mesPdaSimpleLoadMtrl/saveBsLocalPrmForCltCode");
                menuDto.addAuthority("select", "mes/mesFeedingManage/mesPdaSimpleLoadMtrl/getBsCltDt");
                // This is the only node in the constructor that calls setMcm. It is set before
                // add, like every other change to a node.
                menuDto.setMcm(true);
                this.add(menuDto);

            }

            // 在线物料管理
            menuDto = new MenuDto("mes1600", 24, "在线物料管理", "m", "", "pg-icon-zaixianLPNguanli", true, true, true, "mes",
                    "mes1000");
            // All leaves here except mes1600.012 are flagged false, true, false. The group's
            // second arguments run from 1 to 52 but are not in code order.
            this.add(menuDto);
            {
                // 在线分拆-按LPN
                menuDto = new MenuDto("mes1600.001", 1, "在线分拆-按LPN", "i", "mes/mesPdaOnlineSplit", "", false, true, false, "mes",
                        "mes1600");
                // The split leaf's paths use the onlineLpnMerge segment, which mes1600.002 also
                // uses for lpnMerge. The saveBsLocalPrmForPrintType path is granted under select.
                menuDto.addAuthority("select", "mes/mesOnlineLpnManage/onlineLpnMerge/onlineSplit");
                menuDto.addAuthority("select", "mes/mesOnlineLpnManage/onlineLpnMerge/packLpnList");
                menuDto.addAuthority("select", "mes/mesOnlineLpnManage/onlineLpnMerge/saveBsLocalPrmForPrintType");
                this.add(menuDto);

                // 在线分拆-按物料
                menuDto = new MenuDto("mes1600.013", 2, "在线分拆-按物料", "i", "mes/mesPdaOnlineSplitByMtrl", "", false, true, false, "mes",
                        "mes1600");
                // mes1600.013 is declared second and carries 2, ahead of .002 (4) and .003 (8).
                // The code suffix does not reflect its place. getBsMnLpnList here sits under
                // mes/mesOnlineLpnManage, while mes1600.011 grants the same last segment under
                // mes/mesBorrowManage.
                menuDto.addAuthority("select", "mes/mesOnlineLpnManage/onlineSplitByMtrl");
                menuDto.addAuthority("select", "mes/mesOnlineLpnManage/getBsMnLpnList");
                menuDto.addAuthority("select", "mes/mesOnlineLpnManage/getBillType");
                this.add(menuDto);

                // 在线序列LPN合并
                menuDto = new MenuDto("mes1600.002", 4, "在线序列LPN合并", "i", "mes/mesPdaOnlineLpnMerge", "", false, true, false, "mes",
                        "mes1600");
                menuDto.addAuthority("select", "mes/mesOnlineLpnManage/onlineLpnMerge/lpnMerge");
                this.add(menuDto);

                // 在线SKU变更-按LPN
                menuDto = new MenuDto("mes1600.003", 8, "在线SKU变更-按LPN", "i", "mes/mesPdaOnlineSkuChangeByLpn", "", false, true, false, "mes",
                        "mes1600");
                // Paths mix two prefixes, onlineLpnChange and pdaOnlineSkuChange. The by-material
                // sibling below uses the same split with byMtrl.
                menuDto.addAuthority("select", "mes/mesOnlineLpnManage/onlineLpnChange/byLpn");
                menuDto.addAuthority("select", "mes/mesOnlineLpnManage/pdaOnlineSkuChange/byLpn/scanLpnFindMtrl");
                menuDto.addAuthority("select", "mes/mesOnlineLpnManage/pdaOnlineSkuChange/byLpn/selectDetail");
                this.add(menuDto);

                // 在线SKU变更-按物料
                menuDto = new MenuDto("mes1600.004", 12, "在线SKU变更-按物料", "i", "mes/mesPdaOnlineSkuChangeByMtrl", "", false, true, false, "mes",
                        "mes1600");
                menuDto.addAuthority("select", "mes/mesOnlineLpnManage/onlineLpnChange/byMtrl");
                menuDto.addAuthority("select", "mes/mesOnlineLpnManage/pdaOnlineSkuChange/byMtrl/selectDetail");
                this.add(menuDto);

                // 在线清点-按LPN
                menuDto = new MenuDto("mes1600.005", 16, "在线清点-按LPN", "i", "mes/mesPdaOnlineInventoryByLpn", "", false, true, false, "mes",
                        "mes1600");
                // Both counting leaves pair an action path with a matching queryStayInventoryList
                // path. They differ only in the ByLpn or ByMtrl ending.
                menuDto.addAuthority("select", "mes/mesOnlineLpnManage/onlineInventory/byLpn");
                menuDto.addAuthority("select", "mes/mesOnlineLpnManage/onlineInventory/queryStayInventoryListByLpn");
                this.add(menuDto);

                // 在线清点-按物料
                menuDto = new MenuDto("mes1600.006", 20, "在线清点-按物料", "i", "mes/mesPdaOnlineInventoryByMtrl", "", false, true, false, "mes",
                        "mes1600");
                menuDto.addAuthority("select", "mes/mesOnlineLpnManage/onlineInventory/byMtrl");
                menuDto.addAuthority("select", "mes/mesOnlineLpnManage/onlineInventory/queryStayInventoryListByMtrl");
                this.add(menuDto);

                // 转产共用料清点-按LPN
                menuDto = new MenuDto("mes1600.007", 24, "转产共用料清点-按LPN", "i", "mes/mesPdaTranMtrlQd", "", false, true, false, "mes",
                        "mes1600");
                // Four select paths and one modify batch path. mes1600.008 repeats them under the
                // tranMtrlQdByMtrl segment, with mesTranMtrlQdByMtrl as its first path, and takes
                // the next number, 25.
                menuDto.addAuthority("select", "mes/mesProductionManage/mesTranMtrlQd");
                menuDto.addAuthority("select", "mes/mesProductionManage/tranMtrlQd/validatePhaseCalResTypeIsPl");
                menuDto.addAuthority("select", "mes/mesProductionManage/tranMtrlQd/tranMtrlQdScanLpnFindMoCode");
                menuDto.addAuthority("select", "mes/mesProductionManage/tranMtrlQd/getToBeCheckData");
                menuDto.addAuthority("modify", "mes/mesProductionManage/tranMtrlQd/tranMtrlQdBatch");
                this.add(menuDto);

                // 转产共用料清点-按物料
                menuDto = new MenuDto("mes1600.008", 25, "转产共用料清点-按物料", "i", "mes/mesPdaTranMtrlQdByMtrl", "", false, true, false, "mes",
                        "mes1600");
                menuDto.addAuthority("select", "mes/mesProductionManage/mesTranMtrlQdByMtrl");
                menuDto.addAuthority("select", "mes/mesProductionManage/tranMtrlQdByMtrl/validatePhaseCalResTypeIsPl");
                menuDto.addAuthority("select", "mes/mesProductionManage/tranMtrlQdByMtrl/tranMtrlQdScanLpnFindMoCode");
                menuDto.addAuthority("select", "mes/mesProductionManage/tranMtrlQdByMtrl/getToBeCheckData");
                menuDto.addAuthority("modify", "mes/mesProductionManage/tranMtrlQdByMtrl/tranMtrlQdBatch");
                this.add(menuDto);

                // 通用类部分LPN借料
                menuDto = new MenuDto("mes1600.009", 29, "通用类部分LPN借料", "i", "mes/mesPdaPartLpnBorrow", "", false, true,
                        false, "mes", "mes1600");
                // getBsLocalPrm is under select and updateBsLocalPrm under modify. It is the only
                // modify entry among the three borrow leaves.
                menuDto.addAuthority("select", "mes/mesBorrowManage/mesPartLpnBorrow");
                menuDto.addAuthority("select", "mes/mesBorrowManage/getBsLocalPrm");
                menuDto.addAuthority("modify", "mes/mesBorrowManage/updateBsLocalPrm");
                this.add(menuDto);

                // 通用类整LPN借料
                menuDto = new MenuDto("mes1600.010", 30, "通用类整LPN借料", "i", "mes/mesPdaWholeLpnBorrow", "", false, true,
                        false, "mes", "mes1600");
                menuDto.addAuthority("select", "mes/mesBorrowManage/mesWholeLpnBorrow");
                // getWuCode is also granted on mes1600.011. scanLpnFindWuCode is used only here.
                menuDto.addAuthority("select", "mes/mesBorrowManage/getWuCode");
                menuDto.addAuthority("select", "mes/mesBorrowManage/scanLpnFindWuCode");
                this.add(menuDto);

                // 通用类物料借料
                menuDto = new MenuDto("mes1600.011", 31, "通用类物料借料", "i", "mes/mesPdaMtrlBorrow", "", false, true,
                        false, "mes", "mes1600");
                menuDto.addAuthority("select", "mes/mesBorrowManage/mesMtrlBorrow");
                menuDto.addAuthority("select", "mes/mesBorrowManage/getBsMnLpnList");
                menuDto.addAuthority("select", "mes/mesBorrowManage/getWuCode");
                this.add(menuDto);

                // 工单物料转移
                menuDto = new MenuDto("mes1600.012", 35, "工单物料转移", "i", "mes/mesBorMoMtrlTran", "", true, false, false,
                        "mes", "mes1600");
                // This is the only leaf under mes1600 flagged true, false, false. Its save path
                // uses confirm, while the check and getLpn paths use select.
                menuDto.addAuthority("select", "mes/mesBorrowManage/ckBmMtrlTran");
                menuDto.addAuthority("select", "mes/mesBorrowManage/getLpn");
                menuDto.addAuthority("confirm", "mes/mesBorrowManage/saveBmMtrlTran");
                this.add(menuDto);

                // 生产原材料注册
                menuDto = new MenuDto("mes1600.014", 40, "生产原材料注册", "i", "mes/mesRegLpnForMo", "", false, true, false,
                        "mes", "mes1600");
                // This leaf is flagged false, true, false although its path has no Pda segment. It
                // is the one exception to the flag pattern described at mes1300.006. Both of its
                // paths are select.
                menuDto.addAuthority("select", "mes/mesOnlineLpnManage/mesPdaRegLpnForMo/saveRegLpn");
                menuDto.addAuthority("select", "mes/mesOnlineLpnManage/mesPdaRegLpnForMo/customCheckData");
                this.add(menuDto);

                // 生产原材料回收-按LPN
                menuDto = new MenuDto("mes1600.015", 44, "生产原材料回收-按LPN", "i", "mes/mesPdaBackProdRawMtrlByLpn", "", false,
                        true, false, "mes", "mes1600");
                // Both recovery leaves pair an action path with a matching queryStayBackList path.
                // They differ only in the byLpn or byMtrl segment.
                menuDto.addAuthority("select", "mes/mesOnlineLpnManage/backProdRawMtrl/byLpn");
                menuDto.addAuthority("select", "mes/mesOnlineLpnManage/backProdRawMtrl/queryStayBackListByLpn");
                this.add(menuDto);

                // 生产原材料回收-按物料
                menuDto = new MenuDto("mes1600.016", 48, "生产原材料回收-按物料", "i", "mes/mesPdaBackProdRawMtrlByMtrl", "", false,
                        true, false, "mes", "mes1600");
                menuDto.addAuthority("select", "mes/mesOnlineLpnManage/backProdRawMtrl/byMtrl");
                menuDto.addAuthority("select", "mes/mesOnlineLpnManage/backProdRawMtrl/queryStayBackListByMtrl");
                this.add(menuDto);

                // 在线智能仓储综合操作
                menuDto = new MenuDto("mes1600.017", 52, "在线智能仓储综合操作", "i", "mes/mesPdaOnlineStoreOpera", "", false, true,
                        false, "mes", "mes1600");
                // cancelIn and clearExceDtList are granted under select, the same label as the
                // plain query paths on this leaf.
                menuDto.addAuthority("select", "mes/mesOnlineLpnManage/onlineStoreOpera");
                menuDto.addAuthority("select", "mes/mesOnlineLpnManage/onlineStoreOpera/cancelIn");
                menuDto.addAuthority("select", "mes/mesOnlineLpnManage/onlineStoreOpera/getExceDtList");
                menuDto.addAuthority("select", "mes/mesOnlineLpnManage/onlineStoreOpera/clearExceDtList");
                this.add(menuDto);

            }

            // 锡膏胶水管理
            menuDto = new MenuDto("mes1700", 28, "锡膏胶水管理", "m", "", "pg-icon-teshuwuliaoguanli", true, true, true, "mes",
                    "mes1000");
            // Children of this group mix code families. Most use wms1850 codes and wms/ paths
            // while naming module "mes" and parent mes1700; mes1700.001 uses a mes code and path.
            // The extra brace blocks below only group source lines, and all of them share the same
            // menuDto local.
            this.add(menuDto);
            {
                // 回温
                menuDto = new MenuDto("wms1850.001", 1, "回温", "i", "wms/wmsPdaSgReWarm", "", false, true, false, "mes",
                        "mes1700");
                // The first two wms leaves grant paths without a leading slash. From wms1850.003
                // on, the authority paths start with /wms/. addAuthority receives each string as
                // written.
                menuDto.addAuthority("select", "wms/wmsSolderGlueManage/pdaWmsReWarm/saveByLpn");
                menuDto.addAuthority("select", "wms/wmsSolderGlueManage/pdaWmsReWarm/getReWarmMtrlDt");
                this.add(menuDto);

                // 搅拌
                menuDto = new MenuDto("wms1850.002", 4, "搅拌", "i", "wms/wmsPdaSgStir", "", false, true, false, "mes",
                        "mes1700");
                menuDto.addAuthority("select", "wms/wmsSolderGlueManage/pdaWmsStir/saveByLpn");
                menuDto.addAuthority("select", "wms/wmsSolderGlueManage/pdaWmsStir/getStirMtrlDt");
                this.add(menuDto);

                // 粘力测试
                menuDto = new MenuDto("wms1850.003", 8, "粘力测试", "i", "wms/wmsPdaSgStickTest", "", false, true, false, "mes",
                        "mes1700");
                menuDto.addAuthority("select", "/wms/wmsSolderGlueManage/pdaWmsStickTest/saveByLpn");
                this.add(menuDto);

                // 领用
                menuDto = new MenuDto("wms1850.004", 12, "领用", "i", "wms/wmsPdaSgUse", "", false, true, false, "mes",
                        "mes1700");
                menuDto.addAuthority("select", "/wms/wmsSolderGlueManage/pdaWmsUse/saveByLpn");
                menuDto.addAuthority("select", "/wms/wmsSolderGlueManage/pdaWmsUse/getUseLpnDt");
                this.add(menuDto);
            }
            {
                // 校验
                menuDto = new MenuDto("mes1700.001", 14, "校验", "i", "mes/mesPdaSruseCheck", "", false, true, false,
                        "mes", "mes1700");
                // mes1700.001 carries 14, which places it numerically between wms1850.004 (12) and
                // wms1850.005 (16). It matches its position in the code.
                menuDto.addAuthority("select", "mes/mesOtherManage/sruseCheck");
                menuDto.addAuthority("select", "mes/mesOtherManage/showLpnDt");
                this.add(menuDto);
            }
            {
                // 归还
                menuDto = new MenuDto("wms1850.005", 16, "归还", "i", "wms/wmsPdaSgGiveBack", "", false, true, false,
                        "mes", "mes1700");
                // Each of the last wms leaves grants one select path directly under
                // /wms/wmsSolderGlueManage, without a pdaWms segment.
                menuDto.addAuthority("select", "/wms/wmsSolderGlueManage/giveBack");
                this.add(menuDto);
            }
            {

                // 冷冻
                menuDto = new MenuDto("wms1850.006", 20, "冷冻", "i", "wms/wmsPdaSgFreeze", "", false, true, false, "mes",
                        "mes1700");
                menuDto.addAuthority("select", "/wms/wmsSolderGlueManage/freeze");
                this.add(menuDto);
            }
            {
                // 用毕
                menuDto = new MenuDto("wms1850.007", 24, "用毕", "i", "wms/wmsPdaSgUseUp", "", false, true, false, "mes",
                        "mes1700");
                menuDto.addAuthority("select", "/wms/wmsSolderGlueManage/useUp");
                this.add(menuDto);
            }
            {
                // 定时回温
                menuDto = new MenuDto("wms1850.008", 28, "定时回温", "i", "wms/wmsPdaSgWarming", "", false, true, false,
                        "mes", "mes1700");
                menuDto.addAuthority("select", "/wms/wmsSolderGlueManage/warming");
                this.add(menuDto);
            }
            {

                // 取消定时回温
                menuDto = new MenuDto("wms1850.009", 32, "取消定时回温", "i", "wms/wmsPdaSgWarmingOff", "", false, true, false,
                        "mes", "mes1700");
                menuDto.addAuthority("select", "/wms/wmsSolderGlueManage/warmingOff");
                this.add(menuDto);
            }

            // 模治具管理
            menuDto = new MenuDto("mes1800", 32, "模治具管理", "m", "", "pg-icon-mozhijuguanli", true, true, true, "mes",
                    "mes1000");
            // Both leaves in this group are flagged false, true, false, and each grants one select
            // path.
            this.add(menuDto);
            {

                // 模治具上线
                menuDto = new MenuDto("mes1800.001", 1, "模治具上线", "i", "mes/mesPdaMtoolUp", "", false, true, false, "mes",
                        "mes1800");
                menuDto.addAuthority("select", "mes/mesMtoolManage/mtoolUp");
                this.add(menuDto);

                // 模治具下线
                menuDto = new MenuDto("mes1800.002", 4, "模治具下线", "i", "mes/mesPdaMtoolDown", "", false, true, false, "mes",
                        "mes1800");
                menuDto.addAuthority("select", "mes/mesMtoolManage/mtoolDown");
                this.add(menuDto);

            }

            // 人员管理
            menuDto = new MenuDto("mes1900", 36, "人员管理", "m", "", "pg-icon-renyuanguanli", true, true, true, "mes",
                    "mes1000");
            // The first three leaves here are Pda leaves with single select paths. mes1900.004
            // switches to true, false, false and uses a model class.
            this.add(menuDto);
            {

                // 人员上岗
                menuDto = new MenuDto("mes1900.001", 1, "人员上岗", "i", "mes/mesPdaPostUp", "", false, true, false, "mes",
                        "mes1900");
                menuDto.addAuthority("select", "mes/mesPostManage/postUp");
                this.add(menuDto);

                // 人员下岗
                menuDto = new MenuDto("mes1900.002", 4, "人员下岗", "i", "mes/mesPdaPostDown", "", false, true, false,
                        "mes", "mes1900");
                menuDto.addAuthority("select", "mes/mesPostManage/postDown");
                this.add(menuDto);

                // 人员批量下岗
                menuDto = new MenuDto("mes1900.003", 8, "人员批量下岗", "i", "mes/mesPdaPostBatchDown", "", false, true, false,
                        "mes", "mes1900");
                menuDto.addAuthority("select", "mes/mesPostManage/postBatchDown");
                this.add(menuDto);

                // 员工技能考核维护
                menuDto = new MenuDto("mes1900.004", 12, "员工技能考核维护", "i", "mes/mesEmpExam", "", true, false, false,
                        "mes", "mes1900");
                // The explicit /getDsGop suffix is added before the bare class entry. This is the
                // same explicit-first order as mes1050.004, but here the explicit entry uses the
                // class-plus-suffix form.
                menuDto.addAuthority("select", MesEmpExamModel.class, "/getDsGop");
                menuDto.addAuthority(MesEmpExamModel.class);
                this.add(menuDto);

            }

            // 生产变更管理
            menuDto = new MenuDto("mes2000", 40, "生产变更管理", "m", "", "", true, true, true, "mes", "mes1000");
            // This group's leaf codes start at .002 and skip .003. Their second arguments are 4,
            // 10 and 14.
            this.add(menuDto);
            {

                // 通用类排位表微调
                menuDto = new MenuDto("mes2000.002", 4, "通用类排位表微调", "i", "mes/mesMoMtrllocAdj", "", true, false, false,
                        "mes", "mes2000");
                // /save is attached twice, under modify and under confirm, so one suffix appears
                // under two labels. This leaf has no class action array.
                menuDto.addAuthority("select", MesMoMtrllocAdjModel.class, "/checkBeforeSave");
                menuDto.addAuthority("modify", MesMoMtrllocAdjModel.class, "/save");
                menuDto.addAuthority("confirm", MesMoMtrllocAdjModel.class, "/save");
                menuDto.addAuthority("select", MesMoMtrllocAdjModel.class, "/getCommonDataRow");
                menuDto.addAuthority("select", MesMoMtrllocAdjModel.class, "/getCommonDataTable");
                this.add(menuDto);

                // 工单工序工位变更
                menuDto = new MenuDto("mes2000.004", 10, "工单工序工位变更", "i", "mes/mesMoWpChangeWu", "", true, false, false, "mes",
                        "mes2000");
                // All three suffixes use select, /changeWu included. No class action array is
                // given.
                menuDto.addAuthority("select", MesMoWpChangeWuModel.class, "/queryWpWu");
                menuDto.addAuthority("select", MesMoWpChangeWuModel.class, "/getStdCyByWp");
                menuDto.addAuthority("select", MesMoWpChangeWuModel.class, "/changeWu");
                this.add(menuDto);

                // 上模/上岗变更
                menuDto = new MenuDto("mes2000.005", 14, "上模/上岗变更", "i", "mes/mesMtoolPostUp", "", true, false, false,
                        "mes", "mes2000");
                // No model class is used. Both paths sit under mes/mesMtoolManage, with
                // getMoWpList under select and setMoWpList under modify.
                menuDto.addAuthority("select", "mes/mesMtoolManage/getMoWpList");
                menuDto.addAuthority("modify", "mes/mesMtoolManage/setMoWpList");
                this.add(menuDto);

            }

            // 通用工序管理
            menuDto = new MenuDto("mes2100", 44, "通用工序管理", "m", "", "", true, false, false, "mes", "mes1000");
            // This is the only group under mes1000 flagged true, false, false; every other group
            // passes true, true, true. It also passes an empty icon.
            this.add(menuDto);
            {
                // 通用扫描工序
                menuDto = new MenuDto("mes2100.001", 1, "通用扫描工序", "i", "mes/mesCurrencyWpScan", "", true, false, false,
                        "mes", "mes2100");
                // Several scan leaves in this group each grant their own copy of a shared core:
                // getWpProg, getMesMoLbwp, nextBatQc, batQcLb, wpInvest, disTf, moInvest, the
                // confirm "." entry and four mes/mesMoLbwp paths. Adding a shared endpoint
                // therefore means editing each leaf that needs it. batchSubmit appears only on
                // this leaf.
                menuDto.addAuthority("select", "mes/mesCommonWpManage/currencyWpScan/check");
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/currencyWpScan/submit");
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/currencyWpScan/asynSubmit");
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/currencyWpScan/batchSubmit");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/getWpProg");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/getMesMoLbwp");
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/sdcl");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/nextBatQc");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/batQcLb");
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/updatePrintData");
                menuDto.addAuthority("submit", "mes/mesCommonWpManage/wpInvest");
                menuDto.addAuthority("submit", "mes/mesCommonWpManage/disTf");
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/upLocalPrm");
                menuDto.addAuthority("confirm", ".");
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/moInvest");
                menuDto.addAuthority("modify", "mes/mesMoLbwp/upLoadAtt");
                menuDto.addAuthority("delete", "mes/mesMoLbwp/deleteAtt");
                menuDto.addAuthority("select", "mes/mesMoLbwp/downLoadAtt");
                menuDto.addAuthority("select", "mes/mesMoLbwp/select");
                this.add(menuDto);

                // 通用QC工序
                menuDto = new MenuDto("mes2100.002", 4, "通用QC工序", "i", "mes/mesQcWpScan", "", true, false, false, "mes",
                        "mes2100");
                // upLocalPrm is listed first here. accsubmit is granted under select, and lbCreate
                // under add. The leaf also grants inOutClctWpScan/queryInOutDatas from the in-out
                // leaf's prefix, as does mes2100.005.
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/upLocalPrm");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/qcWpScan/check");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/qcWpScan/accsubmit");
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/qcWpScan/submit");
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/qcWpScan/asynSubmit");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/getWpProg");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/getMesMoLbwp");
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/sdcl");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/nextBatQc");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/batQcLb");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/accWpScan/bindAcc");
                menuDto.addAuthority("add", "mes/mesCommonWpManage/lbCreate");
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/updatePrintData");
                menuDto.addAuthority("submit", "mes/mesCommonWpManage/wpInvest");
                menuDto.addAuthority("submit", "mes/mesCommonWpManage/disTf");
                menuDto.addAuthority("confirm", ".");
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/moInvest");
                menuDto.addAuthority("modify", "mes/mesMoLbwp/upLoadAtt");
                menuDto.addAuthority("delete", "mes/mesMoLbwp/deleteAtt");
                menuDto.addAuthority("select", "mes/mesMoLbwp/downLoadAtt");
                menuDto.addAuthority("select", "mes/mesMoLbwp/select");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/inOutClctWpScan/queryInOutDatas");
                this.add(menuDto);

                // 附属标签工序
                menuDto = new MenuDto("mes2100.003", 7, "附属标签工序", "i", "mes/mesAccWpScan", "", true, false, false, "mes",
                        "mes2100");
                // Uses accWpScan-prefixed paths for check, submit, asynSubmit, bindAcc,
                // updatePrintData and queryDatas. bindAcc is also granted on mes2100.002.
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/upLocalPrm");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/accWpScan/check");
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/accWpScan/submit");
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/accWpScan/asynSubmit");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/accWpScan/bindAcc");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/getWpProg");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/getMesMoLbwp");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/nextBatQc");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/batQcLb");
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/accWpScan/updatePrintData");
                menuDto.addAuthority("submit", "mes/mesCommonWpManage/wpInvest");
                menuDto.addAuthority("submit", "mes/mesCommonWpManage/disTf");
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/sdcl");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/accWpScan/queryDatas");
                menuDto.addAuthority("confirm", ".");
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/moInvest");
                menuDto.addAuthority("modify", "mes/mesMoLbwp/upLoadAtt");
                menuDto.addAuthority("delete", "mes/mesMoLbwp/deleteAtt");
                menuDto.addAuthority("select", "mes/mesMoLbwp/downLoadAtt");
                menuDto.addAuthority("select", "mes/mesMoLbwp/select");
                this.add(menuDto);

                // 转换标签工序
                menuDto = new MenuDto("mes2100.004", 10, "转换标签工序", "i", "mes/mesTfWpScan", "", true, false, false, "mes",
                        "mes2100");
                // Unlike .001 to .003, this leaf grants neither asynSubmit nor getMesMoLbwp. Its
                // check, submit, query and print paths all use the tfWpScan prefix.
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/upLocalPrm");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/tfWpScan/check");
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/tfWpScan/submit");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/tfWpScan/queryTfWpScanDatas");
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/tfWpScan/updatePrintData");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/getWpProg");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/nextBatQc");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/batQcLb");
                menuDto.addAuthority("submit", "mes/mesCommonWpManage/wpInvest");
                menuDto.addAuthority("submit", "mes/mesCommonWpManage/disTf");
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/sdcl");
                menuDto.addAuthority("confirm", ".");
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/moInvest");
                menuDto.addAuthority("modify", "mes/mesMoLbwp/upLoadAtt");
                menuDto.addAuthority("delete", "mes/mesMoLbwp/deleteAtt");
                menuDto.addAuthority("select", "mes/mesMoLbwp/downLoadAtt");
                menuDto.addAuthority("select", "mes/mesMoLbwp/select");
                this.add(menuDto);

                // 不良品维修工序
                menuDto = new MenuDto("mes2100.005", 13, "不良品维修工序", "i", "mes/mesNgRpWpScan", "", true, false, false,
                        "mes", "mes2100");
                // This is the only leaf in the group with paths outside the mes/ prefix:
                // bs/bsTp/select, bs/bsTp/getWpPhases and bs/bsMoGeneral/getMoGeneralData. It
                // carries no wpInvest, disTf or confirm "." entry.
                menuDto.addAuthority("select", "mes/mesCommonWpManage/ngRpWpScan/check");
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/ngRpWpScan/submit");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/ngRpWpScan/ngItemTop");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/getWpProg");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/ngRpWpScan/acccheck");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/getMesMoLbwp");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/lbAccQuery");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/lbTfQuery");
                menuDto.addAuthority("select", "bs/bsTp/select");
                menuDto.addAuthority("select", "mes/mesMoLbwp/select");
                menuDto.addAuthority("modify", "mes/mesMoLbwp/upLoadAtt");
                menuDto.addAuthority("delete", "mes/mesMoLbwp/deleteAtt");
                menuDto.addAuthority("select", "mes/mesMoLbwp/downLoadAtt");
                menuDto.addAuthority("select", "mes/mesMoLbwp/select");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/inOutClctWpScan/queryInOutDatas");
                menuDto.addAuthority("select", "bs/bsTp/getWpPhases");
                menuDto.addAuthority("select", "bs/bsMoGeneral/getMoGeneralData");
                this.add(menuDto);

                // 在线批次送检
                menuDto = new MenuDto("mes2100.006", 16, "在线批次送检", "i", "mes/mesBatchSdScan", "", true, false, false,
                        "mes", "mes2100");
                // A reduced set: no attachment paths and no wpInvest or moInvest. disTf and the
                // confirm "." entry are kept.
                menuDto.addAuthority("select", "mes/mesCommonWpManage/batQcWpScan/check");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/batQcLb");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/nextBatQc");
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/sdcl");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/getMesMoLbwp");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/getWpProg");
                menuDto.addAuthority("submit", "mes/mesCommonWpManage/disTf");
                menuDto.addAuthority("confirm", ".");
                this.add(menuDto);

                // 在线批次检验
                menuDto = new MenuDto("mes2100.007", 19, "在线批次检验", "i", "mes/mesBatchCheck", "", true, false, false,
                        "mes", "mes2100");
                // This is the only leaf in mes2100 that uses a model class. Its explicit paths sit
                // under mes/mesBatchCheck rather than mes/mesCommonWpManage, apart from the four
                // attachment paths.
                menuDto.addAuthority(MesBatchCheckModel.class);
                menuDto.addAuthority("confirm", "mes/mesBatchCheck/checkSuccess");
                menuDto.addAuthority("modify", "mes/mesBatchCheck/disposePartition");
                menuDto.addAuthority("select", "mes/mesBatchCheck/getPrintData");
                menuDto.addAuthority("modify", "mes/mesBatchCheck/updatePrintData");
                menuDto.addAuthority("modify", "mes/mesMoLbwp/upLoadAtt");
                menuDto.addAuthority("delete", "mes/mesMoLbwp/deleteAtt");
                menuDto.addAuthority("select", "mes/mesMoLbwp/downLoadAtt");
                menuDto.addAuthority("select", "mes/mesMoLbwp/select");
                this.add(menuDto);

                // 进出采集工序
                menuDto = new MenuDto("mes2100.008", 22, "进出采集工序", "i", "mes/mesInOutClctWpScan", "", true, false, false,
                        "mes", "mes2100");
                // queryInOutClctDatas and queryInOutDatas both come from the inOutClctWpScan
                // prefix. The latter is the same path granted on mes2100.002 and mes2100.005.
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/upLocalPrm");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/inOutClctWpScan/check");
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/inOutClctWpScan/submit");
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/inOutClctWpScan/asynSubmit");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/getWpProg");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/getMesMoLbwp");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/nextBatQc");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/batQcLb");
                menuDto.addAuthority("add", "mes/mesCommonWpManage/lbCreate");
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/updatePrintData");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/inOutClctWpScan/queryInOutClctDatas");
                menuDto.addAuthority("submit", "mes/mesCommonWpManage/wpInvest");
                menuDto.addAuthority("submit", "mes/mesCommonWpManage/disTf");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/inOutClctWpScan/queryInOutDatas");
                menuDto.addAuthority("confirm", ".");
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/moInvest");
                menuDto.addAuthority("modify", "mes/mesMoLbwp/upLoadAtt");
                menuDto.addAuthority("delete", "mes/mesMoLbwp/deleteAtt");
                menuDto.addAuthority("select", "mes/mesMoLbwp/downLoadAtt");
                menuDto.addAuthority("select", "mes/mesMoLbwp/select");
                this.add(menuDto);

                // 通用包装工序
                menuDto = new MenuDto("mes2100.009", 25, "通用包装工序", "i", "mes/mesPackWpScan", "", true, false, false,
                        "mes", "mes2100");
                // Adds confirm on upMoTpwpQty; select on queryNewTrLb, checkLpn and getPrintData;
                // and modify on upPallet. No other leaf in the constructor grants upPallet.
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/upLocalPrm");
                menuDto.addAuthority("confirm", "mes/mesCommonWpManage/packWpScan/upMoTpwpQty");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/packWpScan/queryNewTrLb");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/packWpScan/check");
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/packWpScan/submit");
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/packWpScan/asynSubmit");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/packWpScan/getPrintData");
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/packWpScan/updatePrintData");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/packWpScan/checkLpn");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/getWpProg");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/getMesMoLbwp");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/nextBatQc");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/batQcLb");
                menuDto.addAuthority("submit", "mes/mesCommonWpManage/wpInvest");
                menuDto.addAuthority("submit", "mes/mesCommonWpManage/disTf");
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/upPallet");
                menuDto.addAuthority("confirm", ".");
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/moInvest");
                menuDto.addAuthority("modify", "mes/mesMoLbwp/upLoadAtt");
                menuDto.addAuthority("delete", "mes/mesMoLbwp/deleteAtt");
                menuDto.addAuthority("select", "mes/mesMoLbwp/downLoadAtt");
                menuDto.addAuthority("select", "mes/mesMoLbwp/select");
                this.add(menuDto);

                // 通用工序回撤
                menuDto = new MenuDto("mes2100.010", 28, "通用工序回撤", "i", "mes/mesRevokeWpScan", "", true, false, false,
                        "mes", "mes2100");
                // Five paths only, with the revoke submit under modify. None of the shared
                // wpInvest, disTf, moInvest or confirm "." entries are attached.
                menuDto.addAuthority("select", "mes/mesCommonWpManage/revokeWpScan/getRevokeData");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/revokeWpScan/check");
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/revokeWpScan/submit");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/getWpProg");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/getMesMoLbwp");
                this.add(menuDto);

                // 标签工序查询
                menuDto = new MenuDto("mes2100.011", 31, "标签工序查询", "i", "mes/mesBillWpQuery", "", true, false, false,
                        "mes", "mes2100");
                // Two select paths, both under mes/mesCommonWpManage. No model class is used.
                menuDto.addAuthority("select", "mes/mesCommonWpManage/getMesMoLbData");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/getPrintMoTpwpData");
                this.add(menuDto);

                // 无标签工序报工
                menuDto = new MenuDto("mes2100.012", 35, "无标签工序报工", "i", "mes/mesWpRptwork", "", true, false, false,
                        "mes", "mes2100");
                // saveMesWpRptwork uses submit. The remaining entries are the wpInvest, disTf,
                // confirm "." and moInvest set from the scan leaves, plus querySumDatas, which is
                // shared with mes1200.013.
                menuDto.addAuthority("select", "mes/mesCommonWpManage/getMesWpRptworkData");
                menuDto.addAuthority("submit", "mes/mesCommonWpManage/saveMesWpRptwork");
                menuDto.addAuthority("submit", "mes/mesCommonWpManage/wpInvest");
                menuDto.addAuthority("submit", "mes/mesCommonWpManage/disTf");
                menuDto.addAuthority("confirm", ".");
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/moInvest");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/querySumDatas");
                this.add(menuDto);

                // 通用工序综合操作
                menuDto = new MenuDto("mes2100.013", 39, "通用工序综合操作", "i", "mes/mesCommonWpAllOperate", "", true, false, false,
                        "mes", "mes2100");
                // Besides the shared wpInvest, disTf, confirm and moInvest set, this leaf grants
                // the commonWpAllOperate paths. mes/mesWpclManage/wpclCommonCollect/saveByPc
                // appears here under modify, whereas mes2200.002 grants it under select.
                // getBsMoMnMtool also appears on mes2400.001 and mes2400.004.
                menuDto.addAuthority("submit", "mes/mesCommonWpManage/wpInvest");
                menuDto.addAuthority("submit", "mes/mesCommonWpManage/disTf");
                menuDto.addAuthority("confirm", ".");
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/moInvest");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/querySumDatas");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/commonWpAllOperate/emLogo");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/commonWpAllOperate/lpnLoad");
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/commonWpAllOperate/lpnSave");
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/commonWpAllOperate/mtoolSave");
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/commonWpAllOperate/mtoolLoad");
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/commonWpAllOperate/emPost");
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/commonWpAllOperate/emDown");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/commonWpAllOperate/listExce");
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/commonWpAllOperate/dealExce");
                menuDto.addAuthority("add", "mes/mesCommonWpManage/commonWpAllOperate/addExce");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/getWpProg");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/commonWpAllOperate/checkLpnQrcode");
                menuDto.addAuthority("modify", "mes/mesCommonWpManage/commonWpAllOperate/upLocalPrm");
                menuDto.addAuthority("modify", "mes/mesWpclManage/wpclCommonCollect/saveByPc");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/commonWpAllOperate/pmmCheck");
                menuDto.addAuthority("select", "mes/mesDashBoardManage/getBsMoMnMtool");
                menuDto.addAuthority("select", "mes/mesCommonWpManage/commonWpAllOperate/checkWu");
                this.add(menuDto);

            }

            // 巡检，挂在 bs2350 下
            {
                // 移动端巡检
                menuDto = new MenuDto("mes2200.001", 36, "通用过程采集", "i", "mes/mesPdaWpclCommonCollect", "", false, true, false, "bs",
                        "bs2350");
                // Both leaves name module "bs" and parent bs2350, so they sit outside the mes1000
                // tree even though their codes start with mes2200. They share a title but differ
                // in code, flags and path, and each grants one select save path.
                menuDto.addAuthority("select", "mes/mesWpclManage/wpclCommonCollect/saveByPda");
                this.add(menuDto);

                // PC 端巡检
                menuDto = new MenuDto("mes2200.002", 40, "通用过程采集", "i", "mes/mesPcWpclCommonCollect", "", true, false, false, "bs",
                        "bs2350");
                // The PC variant's saveByPc path is the same string mes2100.013 grants under
                // modify.
                menuDto.addAuthority("select", "mes/mesWpclManage/wpclCommonCollect/saveByPc");
                this.add(menuDto);
            }


            // 其他管理
            menuDto = new MenuDto("mes2300", 52, "其它管理", "m", "", "pg-icon-qitaguanli", true, true, true, "mes", "mes1000");
            // The group's leaves mix Pda leaves (.002, .005) with true, false, false leaves.
            this.add(menuDto);
            {
                // 工序标签报废
                menuDto = new MenuDto("mes2300.001", 1, "工序标签报废", "i", "mes/mesWpLbScrapManual", "", true, false, false,
                        "mes", "mes2300");
                // checkLb is granted under select and scrapLb under modify.
                menuDto.addAuthority("select", "mes/mesOtherManage/mesWpLbScrapManual/checkLb");
                menuDto.addAuthority("modify", "mes/mesOtherManage/mesWpLbScrapManual/scrapLb");
                this.add(menuDto);

                // 手动低位预警
                menuDto = new MenuDto("mes2300.002", 4, "手动低位预警", "i", "mes/mesPdaMoHandalarm", "", false, true, false,
                        "mes", "mes2300");
                menuDto.addAuthority("select", "mes/mesOtherManage/moExce/handalarm");
                this.add(menuDto);

                // 维修接收
                menuDto = new MenuDto("mes2300.003", 7, "维修接收", "i", "mes/mesMoRpho", "", true, false, false, "mes",
                        "mes2300");
                // Two model classes on one leaf. MesMoToRphoModel gets add, select, modify and
                // export; MesMoOnRphoModel gets only select and export. Each class also receives
                // explicit /select and /export suffixes.
                menuDto.addAuthority(MesMoToRphoModel.class, new String[]{"add", "select", "modify", "export"});
                menuDto.addAuthority(MesMoOnRphoModel.class, new String[]{"select", "export"});
                menuDto.addAuthority("select", MesMoToRphoModel.class, "/select");
                menuDto.addAuthority("select", MesMoToRphoModel.class, "/rphoCheck");
                menuDto.addAuthority("modify", MesMoToRphoModel.class, "/rphoSave");
                menuDto.addAuthority("export", MesMoToRphoModel.class, "/export");
                menuDto.addAuthority("select", MesMoOnRphoModel.class, "/select");
                menuDto.addAuthority("export", MesMoOnRphoModel.class, "/export");
                this.add(menuDto);

                // 产线接收
                menuDto = new MenuDto("mes2300.004", 8, "产线接收", "i", "mes/mesMoRphoPl", "", true, false, false, "mes",
                        "mes2300");
                // Same layout as mes2300.003 with the Pl classes. The explicit /select on
                // MesMoRphoOnPlModel is passed with the modify label, while its array lists
                // select.
                menuDto.addAuthority(MesMoRphoToPlModel.class, new String[]{"add", "select", "modify", "export"});
                menuDto.addAuthority(MesMoRphoOnPlModel.class, new String[]{"select", "export"});
                menuDto.addAuthority("select", MesMoRphoToPlModel.class, "/select");
                menuDto.addAuthority("select", MesMoRphoToPlModel.class, "/plCheck");
                menuDto.addAuthority("modify", MesMoRphoToPlModel.class, "/plSave");
                menuDto.addAuthority("export", MesMoRphoToPlModel.class, "/export");
                menuDto.addAuthority("modify", MesMoRphoOnPlModel.class, "/select");
                menuDto.addAuthority("export", MesMoRphoOnPlModel.class, "/export");
                this.add(menuDto);

                // 工单异常处理
                menuDto = new MenuDto("mes2300.005", 10, "工单异常处理", "i", "mes/mesPdaMoExceHandle", "", false, true, false,
                        "mes", "mes2300");
                // Both paths are under mes/mesOtherManage/moExce, the prefix mes2300.002 also uses
                // for handalarm.
                menuDto.addAuthority("select", "mes/mesOtherManage/moExce/handle");
                menuDto.addAuthority("select", "mes/mesOtherManage/moExce/exceTable");
                this.add(menuDto);

                // 附属标签解绑
                menuDto = new MenuDto("mes2300.006", 14, "附属标签解绑", "i", "mes/mesAcclbUnBind", "", true, false, false,
                        "mes", "mes2300");
                // checkLb uses select and submitLb uses confirm.
                menuDto.addAuthority("select", "mes/mesOtherManage/accUnBind/checkLb");
                menuDto.addAuthority("confirm", "mes/mesOtherManage/accUnBind/submitLb");
                this.add(menuDto);

            }

            // 看板管理
            menuDto = new MenuDto("mes2400", 800, "看板管理", "m", "", "", true, true, true, "mes", "mes1000");
            // This group passes 800, and mes2500 passes 804. Both are well above the 1 to 52 range
            // used by the earlier groups under mes1000.
            this.add(menuDto);
            {
                // 通用类拉头看板
                menuDto = new MenuDto("mes2400.001", 1, "通用类拉头看板", "i", "mes/mesLineBoard", "", true, false, false, "mes",
                        "mes2400");
                // Every path is a select under mes/mesDashBoardManage. getBsMoMnPost,
                // getBsMoMnMtool and getBsMoMtrlloc are also granted on mes2400.004, and
                // getBsMoMnMtool on mes2100.013.
                menuDto.addAuthority("select", "mes/mesDashBoardManage/getLineData");
                menuDto.addAuthority("select", "mes/mesDashBoardManage/checkPlBoard");
                menuDto.addAuthority("select", "mes/mesDashBoardManage/getMoList");
                menuDto.addAuthority("select", "mes/mesDashBoardManage/checkMoStat");
                menuDto.addAuthority("select", "mes/mesDashBoardManage/getOtherPlMo");
                menuDto.addAuthority("select", "mes/mesDashBoardManage/getBsMoMnPost");
                menuDto.addAuthority("select", "mes/mesDashBoardManage/getBsMoMnMtool");
                menuDto.addAuthority("select", "mes/mesDashBoardManage/getBsMoMtrlloc");
                menuDto.addAuthority("select", "mes/mesDashBoardManage/getBsExceHandle");
                menuDto.addAuthority("select", "mes/mesDashBoardManage/getMoTp");
                this.add(menuDto);

                // 工序过站时间控制预警看板
                menuDto = new MenuDto("mes2400.002", 4, "工序过站时间控制预警看板", "i", "mes/mesMoLbTimeWarnBoard", "", true,
                        false, false, "mes", "mes2400");
                // The class gets select and export. The extra /getPhaseData suffix also uses
                // select.
                menuDto.addAuthority(MesMoLbTimeWarnBoardModel.class, new String[]{"select", "export"});
                menuDto.addAuthority("select", MesMoLbTimeWarnBoardModel.class, "/getPhaseData");
                this.add(menuDto);

                // 工单抽测看板
                menuDto = new MenuDto("mes2400.003", 7, "工单抽测看板", "i", "mes/mesMoRndBoard", "", true, false, false,
                        "mes", "mes2400");
                // The next three boards pass only a class with select and export and add no
                // suffixes.
                menuDto.addAuthority(MesMoRndBoardModel.class, new String[]{"select", "export"});
                this.add(menuDto);

                // 工单工序看板
                menuDto = new MenuDto("mes2400.004", 10, "工单工序看板", "i", "mes/mesMoWpBoard", "", true, false, false,
                        "mes", "mes2400");
                menuDto.addAuthority("select", "mes/mesDashBoardManage/getMoWpLineData");
                menuDto.addAuthority("select", "mes/mesDashBoardManage/getBsMoMnPost");
                menuDto.addAuthority("select", "mes/mesDashBoardManage/getBsMoMnMtool");
                menuDto.addAuthority("select", "mes/mesDashBoardManage/getBsMoMtrlloc");
                this.add(menuDto);

                // 员工职等预警
                menuDto = new MenuDto("mes2400.005", 14, "员工职等预警", "i", "mes/mesEmpProLevelAlertBoard", "", true, false, false,
                        "mes", "mes2400");
                menuDto.addAuthority(MesEmpProLevelAlertBoardModel.class,
                        new String[]{"select", "export"});
                this.add(menuDto);

                // 锡膏胶水开封超时预警看板
                menuDto = new MenuDto("mes2400.006", 18, "锡膏胶水开封超时预警看板", "i", "mes/mesSolderGlueOpenTimeWarnBoard", "", true, false, false,
                        "mes", "mes2400");
                menuDto.addAuthority(MesSolderGlueOpenTimeWarnBoardModel.class,
                        new String[]{"select", "export"});
                this.add(menuDto);

            }

            // 报表管理
            menuDto = new MenuDto("mes2500", 804, "报表管理", "m", "", "", true, true, true, "mes", "mes1000");
            // The leaves in this group call the inherited add without the this qualifier. It is
            // the same method the earlier groups call as this.add.
            this.add(menuDto);
            {
                // 工序回撤日志查询
                menuDto = new MenuDto("mes2500.001", 1, "工序回撤日志查询", "i", "mes/mesMoLbclQuery", "", true, false, false,
                        "mes", "mes2500");
                // Most report leaves pair a single query model with a select/export array. Extra
                // suffixes appear only on some of them.
                menuDto.addAuthority(MesMoLbclQueryModel.class, new String[]{"select", "export"});
                add(menuDto);

                // 员工上岗记录查询
                menuDto = new MenuDto("mes2500.002", 4, "员工上岗记录查询", "i", "mes/mesPstldQuery", "", true, false, false,
                        "mes", "mes2500");
                menuDto.addAuthority(MesPstldQueryModel.class, new String[]{"select", "export"});
                add(menuDto);

                // 模治具上下线日志查询
                menuDto = new MenuDto("mes2500.003", 7, "模治具上下线日志查询", "i", "mes/mesMnMtoolLogQuery", "", true, false, false,
                        "mes", "mes2500");
                menuDto.addAuthority(MesMnMtoolLogQueryModel.class, new String[]{"select", "export"});
                add(menuDto);

                // 工单标签追溯综合查询
                menuDto = new MenuDto("mes2500.007", 19, "工单标签追溯综合查询", "i", "mes/mesMoTraceWpsYntheticQuery", "", true,
                        false, false, "mes", "mes2500");
                menuDto.addAuthority(MesMoTraceWpsYntheticQueryModel.class, new String[]{"select", "export"});
                // /getTraceSipYnthetic is the only extra suffix on this leaf and uses select.
                menuDto.addAuthority("select", MesMoTraceWpsYntheticQueryModel.class, "/getTraceSipYnthetic");
                add(menuDto);

                // 工单产出品查询
                menuDto = new MenuDto("mes2500.008", 22, "工单产出品查询", "i", "mes/mesMoProdLbQuery", "", true, false,
                        false, "mes", "mes2500");
                menuDto.addAuthority(MesMoProdLbQueryModel.class, new String[]{"select", "export"});
                add(menuDto);

                // 箱号打印查询
                menuDto = new MenuDto("mes2500.009", 25, "箱号打印查询", "i", "mes/mesMoBoxLbPrintQuery", "", true, false,
                        false, "mes", "mes2500");
                menuDto.addAuthority(MesMoBoxLbPrintQueryModel.class, new String[]{"select", "export"});
                add(menuDto);

                // 箱号与SN关联查询
                menuDto = new MenuDto("mes2500.010", 28, "箱号与SN关联查询", "i", "mes/mesBoxPpidQuery", "", true, false,
                        false, "mes", "mes2500");
                menuDto.addAuthority(MesBoxPpidQueryModel.class, new String[]{"select", "export"});
                add(menuDto);

                // 工序过站日志查询
                menuDto = new MenuDto("mes2500.011", 31, "工序过站日志查询", "i", "mes/mesMoLbWpQuery", "", true, false,
                        false, "mes", "mes2500");
                menuDto.addAuthority(MesMoLbWpQueryModel.class, new String[]{"select", "export"});
                add(menuDto);

                // 物料追溯查询
                menuDto = new MenuDto("mes2500.012", 34, "物料追溯查询", "i", "mes/mesMtrlRetrospectQuery", "", true, false,
                        false, "mes", "mes2500");
                menuDto.addAuthority(MesMtrlRetrospectQueryModel.class, new String[]{"select", "export"});
                // /getPointStr is also attached on mes2500.013, each time bound to that leaf's own
                // model class.
                menuDto.addAuthority("select", MesMtrlRetrospectQueryModel.class, "/getPointStr");
                add(menuDto);

                // 标签追溯查询
                menuDto = new MenuDto("mes2500.013", 37, "标签追溯查询", "i", "mes/mesBlRetrospectQuery", "", true, false,
                        false, "mes", "mes2500");
                menuDto.addAuthority(MesBlRetrospectQueryModel.class, new String[]{"select", "export"});
                // Four extra select suffixes, plus add on /setLbIsRc. That suffix also appears on
                // mes1300.008 under modify with a different class.
                menuDto.addAuthority("select", MesBlRetrospectQueryModel.class, "/getTree");
                menuDto.addAuthority("select", MesBlRetrospectQueryModel.class, "/bsGetBlLog");
                menuDto.addAuthority("select", MesBlRetrospectQueryModel.class, "/getPointStr");
                menuDto.addAuthority("select", MesBlRetrospectQueryModel.class, "/bsGetOtherTable");
                menuDto.addAuthority("add", MesBlRetrospectQueryModel.class, "/setLbIsRc");
                add(menuDto);

                // 工单工序综合查询
                menuDto = new MenuDto("mes2500.014", 40, "工单工序综合查询", "i", "mes/mesMoWpInfoQuery", "", true, false,
                        false, "mes", "mes2500");
                menuDto.addAuthority(MesMoWpInfoQueryModel.class, new String[]{"select", "export"});
                add(menuDto);

                // 工单综合查询
                menuDto = new MenuDto("mes2500.015", 43, "工单综合查询", "i", "mes/mesMoTfQuery", "", true, false,
                        false, "mes", "mes2500");
                menuDto.addAuthority(MesMoTfQueryModel.class, new String[]{"select", "export"});
                // /getMoInfo is the only extra suffix here, under select.
                menuDto.addAuthority("select", MesMoTfQueryModel.class, "/getMoInfo");
                add(menuDto);

                // 待维修查询
                menuDto = new MenuDto("mes2500.016", 46, "待维修查询", "i", "mes/mesMoLbRpQuery", "", true, false,
                        false, "mes", "mes2500");
                menuDto.addAuthority(MesMoLbRpQueryModel.class, new String[]{"select", "export"});
                add(menuDto);

                // 生产日报表
                menuDto = new MenuDto("mes2500.017", 49, "生产日报表", "i", "mes/mesDailyReportQuery", "", true, false,
                        false, "mes", "mes2500");
                // Two query models are attached to this one node with the same select/export
                // array.
                menuDto.addAuthority(MesDailyReportQueryModel.class, new String[]{"select", "export"});
                //生产日报汇总表
                menuDto.addAuthority(MesDailyReportSummaryQueryModel.class, new String[]{"select", "export"});
                add(menuDto);

                // 生产周报表
                menuDto = new MenuDto("mes2500.018", 52, "生产周报表", "i", "mes/mesWeekReportQuery", "", true, false, false,
                        "mes", "mes2500");
                menuDto.addAuthority(MesWeekReportQueryModel.class, new String[]{"select", "export"});
                add(menuDto);

                // 生产月报表
                menuDto = new MenuDto("mes2500.019", 55, "生产月报表", "i", "mes/mesMonthReportByWeekQuery", "", true, false,
                        false, "mes", "mes2500");
                //生产月报表周
                menuDto.addAuthority(MesMonthReportByWeekQueryModel.class, new String[]{"select", "export"});
                //生产月报表日
                menuDto.addAuthority(MesMonthReportByDayQueryModel.class, new String[]{"select", "export"});
                // The leaf path names the by-week query, yet both the by-week and by-day classes
                // are attached to this one node.
                add(menuDto);

                // 生产年报表
                menuDto = new MenuDto("mes2500.020", 58, "生产年报表", "i", "mes/mesYearReportQuery", "", true, false, false,
                        "mes", "mes2500");
                menuDto.addAuthority(MesYearReportQueryModel.class, new String[]{"select", "export"});
                add(menuDto);

                // 工单抽测报表
                menuDto = new MenuDto("mes2500.026", 76, "工单抽测报表", "i", "mes/mesMoRndQuery", "", true, false, false,
                        "mes", "mes2500");
                menuDto.addAuthority(MesMoRndQueryModel.class, new String[]{"select", "export"});
                add(menuDto);

                // 质量报表
                menuDto = new MenuDto("mes2500.029", 85, "质量报表", "i", "mes/mesQualityQuery", "", true, false, false,
                        "mes", "mes2500");
                // Two extra select suffixes on the quality model.
                menuDto.addAuthority(MesQualityQueryModel.class, new String[]{"select", "export"});
                menuDto.addAuthority("select", MesQualityQueryModel.class, "/getNgItemList");
                menuDto.addAuthority("select", MesQualityQueryModel.class, "/getLbwpDetail");

                add(menuDto);

                // 排位表微调查询
                menuDto = new MenuDto("mes2500.035", 103, "排位表微调查询", "i", "mes/mesMoMtrllocAdjQuery", "", true, false,
                        false, "mes", "mes2500");
                menuDto.addAuthority(MesMoMtrllocAdjQueryModel.class, new String[]{"select", "export"});
                // /getMoMtrllocBak is a select suffix on the adjustment query model, separate from
                // the mes2000.002 leaf's model.
                menuDto.addAuthority("select", MesMoMtrllocAdjQueryModel.class, "/getMoMtrllocBak");
                add(menuDto);

                // 工单在线物料查询
                menuDto = new MenuDto("mes2500.036", 107, "工单在线物料查询", "i", "mes/mesOnlineMtrlQuery", "", true, false,
                        false, "mes", "mes2500");
                menuDto.addAuthority(MesOnlineMtrlQueryModel.class, new String[]{"select", "export"});
                // /getLpnDetail is the only extra suffix and uses select.
                menuDto.addAuthority("select", MesOnlineMtrlQueryModel.class, "/getLpnDetail");
                add(menuDto);

                // 标签分拆查询
                menuDto = new MenuDto("mes2500.037", 110, "标签分拆查询", "i", "mes/mesMoLbSplitQuery", "", true, false,
                        false, "mes", "mes2500");
                menuDto.addAuthority(MesMoLbSplitQueryModel.class, new String[]{"select", "export"});
                // /getMoLbTreeList uses select, like the class array.
                menuDto.addAuthority("select", MesMoLbSplitQueryModel.class, "/getMoLbTreeList");
                add(menuDto);

                // 维修更换LPN查询
                menuDto = new MenuDto("mes2500.040", 120, "维修更换LPN查询", "i", "mes/mesMoLbwpRpQuery", "", true, false, false,
                        "mes", "mes2500");
                // Modify is in the array and is also tied to /generateReuseLpn and
                // /updatePrintData. /getPrintData uses select here, whereas mes1200.014 and
                // mes1300.001 pair it with reprint.
                menuDto.addAuthority(MesMoLbwpRpQueryModel.class, new String[]{"select", "export", "modify"});
                menuDto.addAuthority("modify", MesMoLbwpRpQueryModel.class, "/generateReuseLpn");
                menuDto.addAuthority("select", MesMoLbwpRpQueryModel.class, "/getPrintData");
                menuDto.addAuthority("modify", MesMoLbwpRpQueryModel.class, "/updatePrintData");
                add(menuDto);

                // 工序产能日报表
                menuDto = new MenuDto("mes2500.041", 123, "工序产能日报表", "i", "mes/mesWpDailyRpQuery", "", true, false, false,
                        "mes", "mes2500");
                menuDto.addAuthority(MesWpDailyRpQueryModel.class, new String[]{"select", "export"});
                add(menuDto);

                // 在线仓储设备指令队列查询
                menuDto = new MenuDto("mes2500.043", 132, "在线仓储设备指令队列查询", "i", "mes/mesOnlineSwhQueueQuery", "",
                        true, false, false, "mes", "mes2500");
                // Delete is absent from the class array and reaches this leaf only through
                // /forceDelete. /getSwhQueueData is an extra select.
                menuDto.addAuthority(MesOnlineSwhQueueQueryModel.class, new String[]{"select", "export"});
                menuDto.addAuthority("delete", MesOnlineSwhQueueQueryModel.class, "/forceDelete");
                menuDto.addAuthority("select", MesOnlineSwhQueueQueryModel.class, "/getSwhQueueData");
                add(menuDto);

            }

        }
    }

}
