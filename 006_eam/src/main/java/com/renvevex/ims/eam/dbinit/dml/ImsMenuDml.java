/*
 * Builds the asset-management menu tree and its permission entries when the class is constructed.
 * The constructor creates one MenuDto per group or page, attaches permission entries to it, then
 * passes it to the inherited add method. The last constructor argument names the parent by id:
 * eam1000 has an empty parent, groups of type "m" hang under it, and pages of type "i" hang under
 * a group or directly under eam1000. Permissions take four forms: a whole model class, a class
 * with an explicit action array, an action plus class plus slash-prefixed sub-path, and an action
 * plus a literal path. One local variable is reused, but each entry is a new object that is fully
 * configured before it is added.
 */
package com.renvevex.ims.eam.dbinit.dml;

import com.renvevex.ims.eam.model.EamAssetMaintenanceInfoQueryModel;
import com.renvevex.ims.eam.model.EamAuDmdHdModel;
import com.renvevex.ims.eam.model.EamAuMmdModel;
import com.renvevex.ims.eam.model.EamAuSmdModel;
import com.renvevex.ims.eam.model.EamAuSmdOutModel;
import com.renvevex.ims.eam.model.EamDevMaintainModel;
import com.renvevex.ims.eam.model.EamDevMtHdModel;
import com.renvevex.ims.eam.model.EamDevMtHdPcbModel;
import com.renvevex.ims.eam.model.EamDevPoModel;
import com.renvevex.ims.eam.model.EamDevSpotCheckBoardModel;
import com.renvevex.ims.eam.model.EamDevSpotCheckModel;
import com.renvevex.ims.eam.model.EamEquipmentAvgFailureTimeQueryModel;
import com.renvevex.ims.eam.model.EamEquipmentAvgFaultRepairTimeQueryModel;
import com.renvevex.ims.eam.model.EamEquipmentMaintenanceQueryModel;
import com.renvevex.ims.eam.model.EamExternalRepairModel;
import com.renvevex.ims.eam.model.EamFeederCodesModel;
import com.renvevex.ims.eam.model.EamFeederCodesWarningModel;
import com.renvevex.ims.eam.model.EamFeederMaintenanceInfoModel;
import com.renvevex.ims.eam.model.EamFeederMaintenanceModel;
import com.renvevex.ims.eam.model.EamLpnRegDevModel;
import com.renvevex.ims.eam.model.EamLpnRegMtoolModel;
import com.renvevex.ims.eam.model.EamLpnRegSpareModel;
import com.renvevex.ims.eam.model.EamMaintainSpareIdModel;
import com.renvevex.ims.eam.model.EamMnHdExtCalibModel;
import com.renvevex.ims.eam.model.EamMnHdInnerCalibModel;
import com.renvevex.ims.eam.model.EamMnHdModel;
import com.renvevex.ims.eam.model.EamMnHdReturnModel;
import com.renvevex.ims.eam.model.EamMnHdScrapModel;
import com.renvevex.ims.eam.model.EamMtoolIssueReqModel;
import com.renvevex.ims.eam.model.EamMtoolLifeBoardModel;
import com.renvevex.ims.eam.model.EamMtoolMaintainBoardModel;
import com.renvevex.ims.eam.model.EamMtoolMaintainModel;
import com.renvevex.ims.eam.model.EamMtoolMtHdModel;
import com.renvevex.ims.eam.model.EamMtoolPoModel;
import com.renvevex.ims.eam.model.EamMtoolSpotCheckModel;
import com.renvevex.ims.eam.model.EamMtoolStockQueryModel;
import com.renvevex.ims.eam.model.EamMtoolUkDtModel;
import com.renvevex.ims.eam.model.EamMtoolWarningModel;
import com.renvevex.ims.eam.model.EamRpDevModel;
import com.renvevex.ims.eam.model.EamRpMtoolModel;
import com.renvevex.ims.eam.model.EamRpSpareModel;
import com.renvevex.ims.eam.model.EamSpareIdDetailQueryModel;
import com.renvevex.ims.eam.model.EamSpareLifeBoardModel;
import com.renvevex.ims.eam.model.EamSpareMtHdModel;
import com.renvevex.ims.eam.model.EamSparePoModel;
import com.renvevex.ims.eam.model.EamSpareWarningModel;
import com.renvevex.ims.eam.model.EamSteelMeshPositionQueryModel;
import com.renvevex.ims.eam.model.EamTsHdBalanceModel;
import com.renvevex.ims.eam.model.EamTsHdModel;
import com.renvevex.ims.eam.model.EamTsSchModel;
import com.renvevex.ims.eam.model.EamUkDevPlanModel;
import com.renvevex.ims.eam.model.EamUkMtoolPlanModel;
import com.renvevex.ims.eam.model.EamUkSparePlanModel;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.web.util.BaseImsMenuDml;
import com.renvevex.ims.fa.web.util.MenuDto;

/**
 * IMS菜单DML
 *
 */
@DbMetaData
public class ImsMenuDml extends BaseImsMenuDml {
    /**
     * All work happens in this constructor, so every new ImsMenuDml repeats the whole sequence of
     * add calls. The calls follow the grouping written below, and each group entry is added before
     * any entry that names it as parent. Reassigning menuDto after add creates a fresh MenuDto
     * each time, so later addAuthority or remove calls never reach an entry that was already
     * passed to add.
     */
    public ImsMenuDml() {
        // EQUIPMENT MANAGEMENT

        MenuDto menuDto = null;
        //【eam1000】EAM 企业资产管理系统
        menuDto = new MenuDto("eam1000", 35, "企业资产管理系统", "m", "",
                "pg-icon-EAM1", true, true, true, "eam", "");
        // The root is the only entry here whose last argument is empty, so every other entry
        // traces back to eam1000 through parent ids. It is type "m", has an empty route and an
        // icon name, and is added with no authority attached.
        add(menuDto);

        //【eam1100】EAM 基础资料维护
        menuDto = new MenuDto("eam1100", 4, "企业资产基础资料维护", "m", "",
                "", true, true, true, "eam", "eam1000");
        // Group entries like this one take an empty route, attach no authority and set all three
        // boolean flags to true. Its second argument, 4, is smaller than the 20 of eam1150 and the
        // 24 of eam1200 written after it, and the same value rises group by group down to
        // eam8050's 8500.
        add(menuDto);
        //【eam1100.001】设备保养项维护
        menuDto = new MenuDto("eam1100.001", 1, "设备保养项维护", "i",
                "eam/eamDevMtHd", "", true, false, false, "eam",
                "eam1100");
        // The one-argument overload grants on the model class as a whole and passes no action
        // list. Pages that need more endpoints add them afterwards with the three-argument form,
        // as the next two entries do.
        menuDto.addAuthority(EamDevMtHdModel.class);
        // Page entries in this group use type "i", a route under "eam/", an empty icon and the
        // flags true, false, false. Every page whose route does not start with eam/eamPda uses
        // that same flag pattern, and every page whose route does start with it uses false, true,
        // false instead.
        add(menuDto);
        //【eam1100.002】工装保养项维护
        menuDto = new MenuDto("eam1100.002", 4, "工装保养项维护", "i",
                "eam/eamMtoolMtHd", "", true, false, false, "eam",
                "eam1100");
        menuDto.addAuthority(EamMtoolMtHdModel.class);
        // The three-argument form ties an action name, here modify, to the model class and a
        // slash-prefixed sub-path. This lists /valueWithInStdRange under modify, on top of
        // whatever the class-level call on the previous line grants.
        menuDto.addAuthority("modify", EamMtoolMtHdModel.class,"/valueWithInStdRange");
        add(menuDto);
        //【eam1100.003】备件保养项维护
        menuDto = new MenuDto("eam1100.003", 8, "备件保养项维护", "i",
                "eam/eamSpareMtHd", "", true, false, false, "eam",
                "eam1100");
        menuDto.addAuthority(EamSpareMtHdModel.class);
        // The spare maintenance-item page gets the same extra modify grant on /valueWithInStdRange
        // as the tooling page above. The equipment item pages eam1100.001 and eam1100.004 get only
        // their class-level grant.
        menuDto.addAuthority("modify", EamSpareMtHdModel.class,"/valueWithInStdRange");
        add(menuDto);
        //【eam1100.004】生产保养项维护
        menuDto = new MenuDto("eam1100.004", 12, "生产保养项维护", "i",
            "eam/eamDevMtHdPcb", "", true, false, false, "eam",
            "eam1100");
        // This page uses its own model class, separate from EamDevMtHdModel on eam1100.001, even
        // though both route stems begin with eam/eamDevMtHd. Its second argument, 12, continues
        // the 1, 4, 8 sequence of this group.
        menuDto.addAuthority(EamDevMtHdPcbModel.class);
        add(menuDto);

        //【eam1150】EAM标签注册管理
        menuDto = new MenuDto("eam1150", 20, "EAM标签注册管理", "m", "",
            "", true, true, true, "eam", "eam1000");
        // Label-registration group under eam1000. Like eam1100 it passes an empty icon, while the
        // equipment, tooling and spare groups below each pass an icon name.
        add(menuDto);
                //【eam1150.001】设备编码注册维护
                menuDto = new MenuDto("eam1150.001", 1, "设备编码注册维护", "i",
                        "eam/eamLpnRegDev", "", true, false, false, "eam",
                        "eam1150");
                menuDto.addAuthority(EamLpnRegDevModel.class);
                // Each of the three registration pages adds the same two extra grants. Reading
                // print data is listed under select, and updating it is listed under add rather
                // than modify.
                menuDto.addAuthority("select", EamLpnRegDevModel.class,"/getPrintData");
                menuDto.addAuthority("add", EamLpnRegDevModel.class,"/updatePrintData");
                add(menuDto);
                //【eam1150.002】工装编码注册维护
                menuDto = new MenuDto("eam1150.002", 4, "工装编码注册维护", "i",
                        "eam/eamLpnRegMtool", "", true, false, false, "eam",
                        "eam1150");
                // Same layout as eam1150.001, with the tooling registration model: the class
                // grant, then /getPrintData under select and /updatePrintData under add.
                menuDto.addAuthority(EamLpnRegMtoolModel.class);
                menuDto.addAuthority("select", EamLpnRegMtoolModel.class,"/getPrintData");
                menuDto.addAuthority("add", EamLpnRegMtoolModel.class,"/updatePrintData");
                add(menuDto);
                //【eam1150.003】备件编码注册维护
                menuDto = new MenuDto("eam1150.003", 8, "备件编码注册维护", "i",
                        "eam/eamLpnRegSpare", "", true, false, false, "eam",
                        "eam1150");
                // Same layout again for spare-part registration, so all three registration pages
                // expose identical sub-path names against their own model classes.
                menuDto.addAuthority(EamLpnRegSpareModel.class);
                menuDto.addAuthority("select", EamLpnRegSpareModel.class,"/getPrintData");
                menuDto.addAuthority("add", EamLpnRegSpareModel.class,"/updatePrintData");
                add(menuDto);

        //【eam1200】EAM 设备管理
        menuDto = new MenuDto("eam1200", 24, "设备管理", "m", "", "pg-icon-shebeiguanli",
                true, true,true, "eam", "eam1000");
        // Equipment group. Its second argument, 24, follows eam1150's 20 among the children of
        // eam1000, and its icon name differs from the root's.
        add(menuDto);

                //【eam1200.001】设备采购单维护
                menuDto = new MenuDto("eam1200.001", 1, "设备采购单维护", "i",
                        "eam/eamDevPo", "", true, false, false,"eam", "eam1200");
                menuDto.addAuthority(EamDevPoModel.class);
                add(menuDto);
                //【eam1200.002】设备入库单维护
                menuDto = new MenuDto("eam1200.002", 4, "设备入库单维护", "i",
                        "eam/eamAuDmdHd", "", true, false, false,"eam", "eam1200");
                menuDto.addAuthority(EamAuDmdHdModel.class);
                // The inbound-order page pairs queries under select with confirmations under
                // submit: /queryNotInspectList goes with /confirmInspect, and
                // /queryNotEnterStoreList goes with /confirmEnterStore. A detail lookup,
                // /queryAuDevDtByAuDmdDt, closes the list under select.
                menuDto.addAuthority("select", EamAuDmdHdModel.class,"/queryNotInspectList");
                menuDto.addAuthority("submit", EamAuDmdHdModel.class,"/confirmInspect");
                menuDto.addAuthority("select", EamAuDmdHdModel.class,"/queryNotEnterStoreList");
                menuDto.addAuthority("submit", EamAuDmdHdModel.class,"/confirmEnterStore");
                menuDto.addAuthority("select", EamAuDmdHdModel.class,"/queryAuDevDtByAuDmdDt");
                add(menuDto);
                //【eam1200.003】设备入库
                menuDto = new MenuDto("eam1200.003", 8, "设备入库", "i",
                        "eam/eamPdaDevIncome", "", false,true, false,"eam", "eam1200");
                // Pages whose route starts with eam/eamPda use the action-plus-path overload
                // instead of a model class. The granted path is not the route: here the route is
                // eam/eamPdaDevIncome and the grant is eam/eamDevManage/devIncome, so changing one
                // does not change the other.
                menuDto.addAuthority("select", "eam/eamDevManage/devIncome");
                add(menuDto);

                //【eam1200.004】设备保养计划维护
                menuDto = new MenuDto("eam1200.004", 12, "设备保养计划维护", "i",
                        "eam/eamUkDevPlan", "", true, false, false, "eam", "eam1200");
                menuDto.addAuthority(EamUkDevPlanModel.class);
                // /selectUkPlan is registered three times, under select, add and modify, so the
                // same sub-path is listed whichever of those actions is checked. Batch setting
                // goes under modify and batch deletion under delete. The tooling and spare plan
                // pages eam1250.010 and eam1350.016 repeat exactly these six grants against their
                // own models.
                menuDto.addAuthority("select", EamUkDevPlanModel.class,"/selectUkPlan");
                menuDto.addAuthority("add", EamUkDevPlanModel.class,"/selectUkPlan");
                menuDto.addAuthority("modify", EamUkDevPlanModel.class,"/selectUkPlan");
                menuDto.addAuthority("modify", EamUkDevPlanModel.class,"/batchSet");
                menuDto.addAuthority("delete", EamUkDevPlanModel.class,"/batchDeleteUk");
                menuDto.addAuthority("select", EamUkDevPlanModel.class,"/queryEamUkByYearWeek");
                add(menuDto);
                //【eam1200.005】设备日点检单维护
                menuDto = new MenuDto("eam1200.005", 16, "设备日点检单维护", "i",
                        "eam/eamDevSpotCheck", "", true, false, false, "eam",
                        "eam1200");
                menuDto.addAuthority(EamDevSpotCheckModel.class);
                // The daily spot-check page lists three reads under select and two writes,
                // /modifyEamUk and /updateUkDevStat, under modify. The maintenance-order page
                // eam1200.007 repeats these five and adds one more read.
                menuDto.addAuthority("select", EamDevSpotCheckModel.class,"/getEamDevMjAtts");
                menuDto.addAuthority("select", EamDevSpotCheckModel.class,"/getDevMtPjData");
                menuDto.addAuthority("select", EamDevSpotCheckModel.class,"/getEamUkSpSumQty");
                menuDto.addAuthority("modify", EamDevSpotCheckModel.class, "/modifyEamUk");
                menuDto.addAuthority("modify", EamDevSpotCheckModel.class, "/updateUkDevStat");
                add(menuDto);
                //【eam1200.007】设备保养单维护
                menuDto = new MenuDto("eam1200.007", 24, "设备保养单维护", "i",
                        "eam/eamDevMaintain", "", true, false, false, "eam",
                        "eam1200");
                menuDto.addAuthority(EamDevMaintainModel.class);
                menuDto.addAuthority("select", EamDevMaintainModel.class,"/getEamDevMjAtts");
                menuDto.addAuthority("select", EamDevMaintainModel.class,"/getDevMtPjData");
                // /getDefaultUkPeDateValue is the only grant on this page that the spot-check page
                // eam1200.005 lacks. The tooling and spare maintenance pages eam1250.012 and
                // eam1350.013 also include it.
                menuDto.addAuthority("select", EamDevMaintainModel.class,"/getDefaultUkPeDateValue");
                menuDto.addAuthority("select", EamDevMaintainModel.class,"/getEamUkSpSumQty");
                menuDto.addAuthority("modify", EamDevMaintainModel.class, "/modifyEamUk");
                menuDto.addAuthority("modify", EamDevMaintainModel.class, "/updateUkDevStat");
                add(menuDto);
                //【eam1200.008】设备维修单维护
                menuDto = new MenuDto("eam1200.008", 28, "设备维修单维护", "i",
                        "eam/eamRpDev", "", true, false, false, "eam",
                        "eam1200");
                menuDto.addAuthority(EamRpDevModel.class);
                // The repair-order page lists each workflow step as its own modify sub-path, from
                // /assignInsertDB through /revUserCheck. The tooling and spare repair pages
                // eam1250.013 and eam1350.015 carry these same six and nothing more.
                menuDto.addAuthority("modify", EamRpDevModel.class, "/assignInsertDB");
                menuDto.addAuthority("modify", EamRpDevModel.class, "/reassignInsertDB");
                menuDto.addAuthority("modify", EamRpDevModel.class, "/receiveInsertDB");
                menuDto.addAuthority("modify", EamRpDevModel.class, "/maintainInsertDB");
                menuDto.addAuthority("modify", EamRpDevModel.class, "/scoreInsertDB");
                menuDto.addAuthority("modify", EamRpDevModel.class, "/revUserCheck");
                // Adding and deleting spare lines on a repair order both go under modify, not
                // under add and delete. The collecting request on the line after next follows the
                // same pattern.
                menuDto.addAuthority("modify", EamRpDevModel.class, "/addEamRpSpDB");
                menuDto.addAuthority("modify", EamRpDevModel.class, "/deleteEamRpSpDB");
                menuDto.addAuthority("modify", EamRpDevModel.class, "/applyCollectingDB");
                // Two checks close this page's list under select. They are the only read sub-paths
                // on any of the three repair-order pages.
                menuDto.addAuthority("select", EamRpDevModel.class, "/checkSmdHd");
                menuDto.addAuthority("select", EamRpDevModel.class, "/getEamRpSpSumQty");
                add(menuDto);
                //【eam1200.009】设备保养
                menuDto = new MenuDto("eam1200.009", 25, "设备保养", "i",
                        "eam/eamPdaDevMaintain", "", false, true, false,"eam", "eam1200");
                // This eamPda maintenance page has seven literal-path grants, all under
                // eam/eamDevManage/devMaintain. Attachment upload goes under add, download under
                // select and removal under delete, and the three query paths are under select. Its
                // second argument, 25, sits between 24 and 28 even though it is written after
                // eam1200.008.
                menuDto.addAuthority("select", "eam/eamDevManage/devMaintain");
                menuDto.addAuthority("select", "eam/eamDevManage/devMaintain/queryEamUkHd");
                menuDto.addAuthority("select", "eam/eamDevManage/devMaintain/queryEamUkDt");
                menuDto.addAuthority("select", "eam/eamDevManage/devMaintain/showSelEamUkHdInfo");
                menuDto.addAuthority("add", "eam/eamDevManage/devMaintain/upLoadAtt");
                menuDto.addAuthority("select", "eam/eamDevManage/devMaintain/downLoadAtt");
                menuDto.addAuthority("delete", "eam/eamDevManage/devMaintain/deleteAtt");
                add(menuDto);
                //【eam1200.010】设备小时点检
                menuDto = new MenuDto("eam1200.010", 17, "设备小时点检", "i",
                        "eam/eamPdaDevHourSpotCheck", "", false, true, false,"eam", "eam1200");
                // Second argument 17 falls between eam1200.005's 16 and eam1200.007's 24, although
                // this entry is written last in the group. Its grants follow the same layout as
                // eam1200.009 (three selects, then attachment add, select and delete) but under
                // the devHourSpotCheck root.
                menuDto.addAuthority("select", "eam/eamDevManage/devHourSpotCheck");
                menuDto.addAuthority("select", "eam/eamDevManage/devHourSpotCheck/queryDevDetails");
                menuDto.addAuthority("select", "eam/eamDevManage/devHourSpotCheck/queryDevUkDt");
                menuDto.addAuthority("select", "eam/eamDevManage/devHourSpotCheck/showSelDevInfo");
                menuDto.addAuthority("add", "eam/eamDevManage/devHourSpotCheck/upLoadAtt");
                menuDto.addAuthority("select", "eam/eamDevManage/devHourSpotCheck/downLoadAtt");
                menuDto.addAuthority("delete", "eam/eamDevManage/devHourSpotCheck/deleteAtt");
                add(menuDto);

        //【eam1250】EAM 工装管理
        menuDto = new MenuDto("eam1250", 28, "工装管理", "m", "", "pg-icon-mozhijuguanli",
                true, true, true,"eam", "eam1000");
        // Tooling group, a child of eam1000 with second argument 28. Its pages mix class-based
        // grants with eamPda literal-path grants under eam/eamMtoolManager.
        add(menuDto);
                //【eam1250.001】工装采购单维护
                menuDto = new MenuDto("eam1250.001", 1, "工装采购单维护", "i",
                        "eam/eamMtoolPo", "", true, false, false, "eam",
                        "eam1250");
                menuDto.addAuthority(EamMtoolPoModel.class);
                add(menuDto);
                //【eam1250.002】工装入库单维护
                menuDto = new MenuDto("eam1250.002", 4, "工装入库单维护", "i",
                        "eam/eamAuMmd", "", true, false, false, "eam",
                        "eam1250");
                menuDto.addAuthority(EamAuMmdModel.class);
                // On this inbound page most extra grants, including query-named paths such as
                // /queryGiveInspectList, are under submit. Only /checkStoreCode is under select.
                // The outbound page eam1250.004 also lists /queryMtoolDtByMmdDt under submit.
                menuDto.addAuthority("submit", EamAuMmdModel.class, "/queryGiveInspectList");
                menuDto.addAuthority("submit", EamAuMmdModel.class, "/queryNotEnterStoreList");
                menuDto.addAuthority("submit", EamAuMmdModel.class, "/confirmInspect");
                menuDto.addAuthority("submit", EamAuMmdModel.class, "/confirmEnterStore");
                menuDto.addAuthority("submit", EamAuMmdModel.class, "/queryMtoolDtByMmdDt");
                menuDto.addAuthority("select", EamAuMmdModel.class, "/checkStoreCode");
                add(menuDto);
                //【eam1250.003】工装入库
                menuDto = new MenuDto("eam1250.003", 8, "工装入库", "i",
                        "eam/eamPdaAuMmd", "", false, true, false,"eam", "eam1250");
                // This eamPda inbound page grants one path under eam/eamMtoolManager. Its last
                // segment, pdaMmdWarehousing, differs from the route's eamPdaAuMmd.
                menuDto.addAuthority("select", "eam/eamMtoolManager/pdaMmdWarehousing");
                add(menuDto);
                //【eam1250.004】工装出库单维护
                menuDto = new MenuDto("eam1250.004", 12, "工装出库单维护", "i",
                        "eam/eamMtoolIssueReq", "", true, false, false, "eam",
                        "eam1250");
                menuDto.addAuthority(EamMtoolIssueReqModel.class);
                // Reuses the sub-path name /queryMtoolDtByMmdDt from eam1250.002, but against
                // EamMtoolIssueReqModel, so the two grants attach to different model classes.
                menuDto.addAuthority("submit", EamMtoolIssueReqModel.class, "/queryMtoolDtByMmdDt");
                add(menuDto);
                //【eam1250.005】工装出库-按单据
                menuDto = new MenuDto("eam1250.005", 16, "工装出库-按单据", "i",
                        "eam/eamPdaMtoolIssueReqBill", "", false,true, false,"eam", "eam1250");
                // From here through eam1250.014, each eamPda page grants select on a single path
                // under eam/eamMtoolManager. The last segment of that path repeats the last
                // segment of the page's route.
                menuDto.addAuthority("select", "eam/eamMtoolManager/eamPdaMtoolIssueReqBill");
                add(menuDto);
                //【eam1250.006】工装出库-无单据
                menuDto = new MenuDto("eam1250.006", 20, "工装出库-无单据", "i",
                        "eam/eamPdaMtoolIssueReq", "", false,true, false,"eam", "eam1250");
                menuDto.addAuthority("select", "eam/eamMtoolManager/eamPdaMtoolIssueReq");
                add(menuDto);
                //【eam1250.007】工装领用
                menuDto = new MenuDto("eam1250.007", 24, "工装领用", "i",
                        "eam/eamPdaMtoolCollectId", "", false,true, false,"eam", "eam1250");
                menuDto.addAuthority("select", "eam/eamMtoolManager/eamPdaMtoolCollectId");
                add(menuDto);
                //【eam1250.008】工装上线
                menuDto = new MenuDto("eam1250.008", 28, "工装上线", "i",
                        "eam/eamPdaMtoolOnline", "", false,true, false,"eam", "eam1250");
                // Online and offline pages take 28 and 29, adjacent values, while the ids .008 and
                // .009 are also adjacent.
                menuDto.addAuthority("select", "eam/eamMtoolManager/eamPdaMtoolOnline");
                add(menuDto);
                //【eam1250.009】工装下线
                menuDto = new MenuDto("eam1250.009", 29, "工装下线", "i",
                        "eam/eamPdaMtoolOffline", "", false,true, false,"eam", "eam1250");
                menuDto.addAuthority("select", "eam/eamMtoolManager/eamPdaMtoolOffline");
                add(menuDto);
                //【eam1250.014】工装归还
                menuDto = new MenuDto("eam1250.014", 32, "工装归还", "i",
                        "eam/eamPdaMtoolIdReturn", "", false,true, false,"eam", "eam1250");
                // Id eam1250.014 is written between .009 and .010 and has second argument 32,
                // between 29 and 36. The ordering values therefore rise in written order even
                // where the id suffixes do not.
                menuDto.addAuthority("select", "eam/eamMtoolManager/eamPdaMtoolIdReturn");
                add(menuDto);
                //【eam1250.010】工装保养计划维护
                menuDto = new MenuDto("eam1250.010", 36, "工装保养计划维护", "i",
                        "eam/eamUkMtoolPlan", "", true, false, false, "eam",
                        "eam1250");
                // Same six plan grants as eam1200.004, including /selectUkPlan under select, add
                // and modify, here against the tooling plan model.
                menuDto.addAuthority(EamUkMtoolPlanModel.class);
                menuDto.addAuthority("select", EamUkMtoolPlanModel.class,"/selectUkPlan");
                menuDto.addAuthority("add", EamUkMtoolPlanModel.class,"/selectUkPlan");
                menuDto.addAuthority("modify", EamUkMtoolPlanModel.class,"/selectUkPlan");
                menuDto.addAuthority("modify", EamUkMtoolPlanModel.class,"/batchSet");
                menuDto.addAuthority("delete", EamUkMtoolPlanModel.class,"/batchDeleteUk");
                menuDto.addAuthority("select", EamUkMtoolPlanModel.class,"/queryEamUkByYearWeek");
                add(menuDto);
                //【eam1250.011】工装点检单维护
                menuDto = new MenuDto("eam1250.011", 40, "工装点检单维护", "i",
                        "eam/eamMtoolSpotCheck", "", true, false, false, "eam",
                        "eam1250");
                menuDto.addAuthority(EamMtoolSpotCheckModel.class);
                // Unlike eam1200.005, the tooling spot-check page has two tooling-specific reads
                // under select, then the same two modify writes, /modifyEamUk and
                // /updateUkDevStat.
                menuDto.addAuthority("select", EamMtoolSpotCheckModel.class,"/getMtoolMtPjData");
                menuDto.addAuthority("select", EamMtoolSpotCheckModel.class,"/getMtoolMtPjAttsInfo");
                menuDto.addAuthority("modify", EamMtoolSpotCheckModel.class, "/modifyEamUk");
                menuDto.addAuthority("modify", EamMtoolSpotCheckModel.class, "/updateUkDevStat");
                add(menuDto);
                //【eam1250.012】工装保养单维护
                menuDto = new MenuDto("eam1250.012", 44, "工装保养单维护", "i",
                        "eam/eamMtoolMaintain", "", true, false, false, "eam",
                        "eam1250");
                menuDto.addAuthority(EamMtoolMaintainModel.class);
                // This page takes class-level grants for two models, the maintenance model and the
                // warning model, before its sub-path grants. eam1350.013 follows the same
                // two-class pattern with EamSpareWarningModel.
                menuDto.addAuthority(EamMtoolWarningModel.class);
                menuDto.addAuthority("select", EamMtoolMaintainModel.class,"/getMtoolMtPjData");
                menuDto.addAuthority("modify", EamMtoolMaintainModel.class, "/modifyEamUk");
                menuDto.addAuthority("select", EamMtoolMaintainModel.class, "/getDefaultUkPeDateValue");
                menuDto.addAuthority("select", EamMtoolMaintainModel.class, "/getPjData");
                menuDto.addAuthority("select", EamMtoolMaintainModel.class, "/getEamMtoolMjAtts");
                menuDto.addAuthority("modify", EamMtoolMaintainModel.class, "/updateUkDevStat");
                add(menuDto);
                //【eam1250.015】工装保养
                menuDto = new MenuDto("eam1250.015", 45, "工装保养", "i",
                        "eam/eamPdaMtoolMaintain", "", false, true, false,"eam", "eam1250");
                // Same seven-path layout as eam1200.009, rooted at
                // eam/eamMtoolManager/mtoolMaintain. Second argument 45 directly follows
                // eam1250.012's 44.
                menuDto.addAuthority("select", "eam/eamMtoolManager/mtoolMaintain");
                menuDto.addAuthority("select", "eam/eamMtoolManager/mtoolMaintain/queryEamUkHd");
                menuDto.addAuthority("select", "eam/eamMtoolManager/mtoolMaintain/queryEamUkDt");
                menuDto.addAuthority("select", "eam/eamMtoolManager/mtoolMaintain/showSelEamUkHdInfo");
                menuDto.addAuthority("add", "eam/eamMtoolManager/mtoolMaintain/upLoadAtt");
                menuDto.addAuthority("select", "eam/eamMtoolManager/mtoolMaintain/downLoadAtt");
                menuDto.addAuthority("delete", "eam/eamMtoolManager/mtoolMaintain/deleteAtt");
                add(menuDto);
                //【eam1250.013】工装维修单维护
                menuDto = new MenuDto("eam1250.013", 48, "工装维修单维护", "i",
                        "eam/eamRpMtool", "", true, false, false, "eam",
                        "eam1250");
                menuDto.addAuthority(EamRpMtoolModel.class);
                // Only the six workflow grants appear here. The spare-line, collecting and read
                // grants of eam1200.008 are not repeated.
                menuDto.addAuthority("modify", EamRpMtoolModel.class, "/assignInsertDB");
                menuDto.addAuthority("modify", EamRpMtoolModel.class, "/reassignInsertDB");
                menuDto.addAuthority("modify", EamRpMtoolModel.class, "/receiveInsertDB");
                menuDto.addAuthority("modify", EamRpMtoolModel.class, "/maintainInsertDB");
                menuDto.addAuthority("modify", EamRpMtoolModel.class, "/scoreInsertDB");
                menuDto.addAuthority("modify", EamRpMtoolModel.class, "/revUserCheck");
                add(menuDto);

        //【eam1350】EAM 备件管理
        menuDto = new MenuDto("eam1350", 32, "备件管理", "m", "", "pg-icon-beijianguanli",
                true, true, true,"eam", "eam1000");
        // Spare-part group under eam1000 with second argument 32. Its pages split into ID-tracked
        // and quantity-tracked variants, each with its own eamPda route.
        add(menuDto);
                //【eam1350.001】备件采购单维护
                menuDto = new MenuDto("eam1350.001", 1, "备件采购单维护", "i",
                        "eam/eamSparePo", "", true, false, false, "eam",
                        "eam1350");
                menuDto.addAuthority(EamSparePoModel.class);
                add(menuDto);
                //【eam1350.002】备件入库单维护
                menuDto = new MenuDto("eam1350.002", 4, "备件入库单维护", "i",
                        "eam/eamAuSmd", "", true, false, false, "eam",
                        "eam1350");
                // Unlike most page entries, this one lists its six sub-path grants before the
                // class-level call. The confirmations /confirmSmqc and /confirmRu go under submit,
                // and the matching list queries go under select.
                menuDto.addAuthority("select", EamAuSmdModel.class, "/getSmqcList");
                menuDto.addAuthority("select", EamAuSmdModel.class, "/getRuList");
                menuDto.addAuthority("submit", EamAuSmdModel.class, "/confirmSmqc");
                menuDto.addAuthority("submit", EamAuSmdModel.class, "/confirmRu");
                menuDto.addAuthority("select", EamAuSmdModel.class, "/queryAuSpareDtByAuSmdDt");
                menuDto.addAuthority("select", EamAuSmdModel.class, "/checkStoreCode");
                menuDto.addAuthority(EamAuSmdModel.class);
                add(menuDto);
                //【eam1350.003】ID备件入库
                menuDto = new MenuDto("eam1350.003", 8, "ID备件入库",
                        "i", "eam/eamPdaSpareRuBillId", "", false, true, false,
                        "eam", "eam1350");
                // For every eamPda page in this group, through eam1350.019, the grant is select on
                // one path under eam/eamSpareManager. Its last segment repeats the route's last
                // segment.
                menuDto.addAuthority("select", "eam/eamSpareManager/eamPdaSpareRuBillId");
                add(menuDto);
                //【eam1350.004】非ID备件入库
                menuDto = new MenuDto("eam1350.004", 12, "非ID备件入库",
                    "i", "eam/eamPdaSpareRuBillQuantity", "", false, true, false,
                    "eam", "eam1350");
                menuDto.addAuthority("select", "eam/eamSpareManager/eamPdaSpareRuBillQuantity");
                add(menuDto);
                //【eam1350.005】备件出库单维护
                menuDto = new MenuDto("eam1350.005", 16, "备件出库单维护", "i",
                        "eam/eamAuSmdOut", "", true, false, false, "eam",
                        "eam1350");
                // As on eam1350.002, the sub-path grant comes before the class-level call. It
                // reuses the name /queryAuSpareDtByAuSmdDt against the outbound model.
                menuDto.addAuthority("select", EamAuSmdOutModel.class, "/queryAuSpareDtByAuSmdDt");
                menuDto.addAuthority(EamAuSmdOutModel.class);
                add(menuDto);
                //【eam1350.006】ID备件出库-按单据
                menuDto = new MenuDto("eam1350.006", 20, "ID备件出库-按单据",
                        "i", "eam/eamPdaSpareOutBillId", "", false,true, false, "eam",
                        "eam1350");
                menuDto.addAuthority("select", "eam/eamSpareManager/eamPdaSpareOutBillId");
                add(menuDto);
                //【eam1350.007】非ID备件出库-按单据
                menuDto = new MenuDto("eam1350.007", 24, "非ID备件出库-按单据", "i", "eam/eamPdaSpareOutBillQuantity",
                        "", false,true, false, "eam", "eam1350");
                menuDto.addAuthority("select", "eam/eamSpareManager/eamPdaSpareOutBillQuantity");
                add(menuDto);
                //【eam1350.008】ID备件出库-无单据
                menuDto = new MenuDto("eam1350.008", 28, "ID备件出库-无单据",
                        "i", "eam/eamPdaSpareOutId", "", false,true, false,
                        "eam", "eam1350");
                menuDto.addAuthority("select", "eam/eamSpareManager/eamPdaSpareOutId");
                add(menuDto);
                //【eam1350.009】非ID备件出库-无单据
                menuDto = new MenuDto("eam1350.009", 32, "非ID备件出库-无单据",
                        "i", "eam/eamPdaSpareOutQuantity", "", false,true, false,
                        "eam", "eam1350");
                menuDto.addAuthority("select", "eam/eamSpareManager/eamPdaSpareOutQuantity");
                add(menuDto);
                //【eam1350.010】ID备件领用
                menuDto = new MenuDto("eam1350.010", 36, "ID备件领用", "i",
                        "eam/eamPdaSpareCollectId", "", false,true, false,
                        "eam", "eam1350");
                menuDto.addAuthority("select", "eam/eamSpareManager/eamPdaSpareCollectId");
                add(menuDto);
                //【eam1350.018】非ID备件领用
                menuDto = new MenuDto("eam1350.018", 37, "非ID备件领用", "i",
                        "eam/eamPdaSpareCollect", "", false,true, false,
                        "eam", "eam1350");
                // Id eam1350.018 has second argument 37, directly after eam1350.010's 36, so the
                // ID and non-ID collecting pages sit next to each other by value.
                menuDto.addAuthority("select", "eam/eamSpareManager/eamPdaSpareCollect");
                add(menuDto);
                //【eam1350.011】ID备件上线
                menuDto = new MenuDto("eam1350.011", 40, "ID备件上线",
                        "i", "eam/eamPdaSpareOnline", "", false, true, false,
                        "eam", "eam1350");
                menuDto.addAuthority("select", "eam/eamSpareManager/eamPdaSpareOnline");
                add(menuDto);
                //【eam1350.017】ID备件下线
                menuDto = new MenuDto("eam1350.017", 41, "ID备件下线",
                        "i", "eam/eamPdaSpareOffline", "", false,true, false,
                        "eam", "eam1350");
                // Id eam1350.017 takes 41, next to eam1350.011's 40, pairing the online and
                // offline pages the same way.
                menuDto.addAuthority("select", "eam/eamSpareManager/eamPdaSpareOffline");
                add(menuDto);
                //【eam1350.012】ID备件归还
                menuDto = new MenuDto("eam1350.012", 44, "ID备件归还", "i",
                        "eam/eamPdaSpareIdReturn", "", false,true, false,
                        "eam", "eam1350");
                menuDto.addAuthority("select", "eam/eamSpareManager/eamPdaSpareIdReturn");
                add(menuDto);
                //【eam1350.019】非ID备件归还
                menuDto = new MenuDto("eam1350.019", 45, "非ID备件归还", "i",
                        "eam/eamPdaSpareReturn", "", false,true, false,
                        "eam", "eam1350");
                // Id eam1350.019 takes 45, next to eam1350.012's 44, for the two return pages.
                menuDto.addAuthority("select", "eam/eamSpareManager/eamPdaSpareReturn");
                add(menuDto);
                //【eam1350.016】ID备件保养计划维护
                menuDto = new MenuDto("eam1350.016", 47, "ID备件保养计划维护", "i",
                        "eam/eamUkSparePlan", "", true, false, false, "eam",
                        "eam1350");
                // Same six plan grants as eam1200.004 and eam1250.010, against the spare plan
                // model.
                menuDto.addAuthority(EamUkSparePlanModel.class);
                menuDto.addAuthority("select", EamUkSparePlanModel.class,"/selectUkPlan");
                menuDto.addAuthority("add", EamUkSparePlanModel.class,"/selectUkPlan");
                menuDto.addAuthority("modify", EamUkSparePlanModel.class,"/selectUkPlan");
                menuDto.addAuthority("modify", EamUkSparePlanModel.class,"/batchSet");
                menuDto.addAuthority("delete", EamUkSparePlanModel.class,"/batchDeleteUk");
                menuDto.addAuthority("select", EamUkSparePlanModel.class,"/queryEamUkByYearWeek");
                add(menuDto);
                //【eam1350.013】ID备件保养单维护
                menuDto = new MenuDto("eam1350.013", 48, "ID备件保养单维护", "i",
                        "eam/eamMaintainSpareId", "", true, false, false, "eam",
                        "eam1350");
                menuDto.addAuthority(EamMaintainSpareIdModel.class);
                // Two class-level grants, the maintenance model and the spare warning model,
                // followed by spare-specific reads and the shared /modifyEamUk and
                // /updateUkDevStat under modify.
                menuDto.addAuthority(EamSpareWarningModel.class);
                menuDto.addAuthority("select", EamMaintainSpareIdModel.class,"/getSpareMtPjData");
                menuDto.addAuthority("modify", EamMaintainSpareIdModel.class, "/modifyEamUk");
                menuDto.addAuthority("select", EamMaintainSpareIdModel.class, "/getDefaultUkPeDateValue");
                menuDto.addAuthority("select", EamMaintainSpareIdModel.class, "/getEamSpareMjAtts");
                menuDto.addAuthority("modify", EamMaintainSpareIdModel.class, "/updateUkDevStat");
                add(menuDto);
                //【eam1350.014】备件保养
                menuDto = new MenuDto("eam1350.014", 52, "备件保养", "i",
                        "eam/eamPdaSpareMaintain", "", false, true, false,"eam", "eam1350");
                // Same seven-path layout as eam1200.009 and eam1250.015, rooted at
                // eam/eamSpareManager/spareMaintain.
                menuDto.addAuthority("select", "eam/eamSpareManager/spareMaintain");
                menuDto.addAuthority("select", "eam/eamSpareManager/spareMaintain/queryEamUkHd");
                menuDto.addAuthority("select", "eam/eamSpareManager/spareMaintain/queryEamUkDt");
                menuDto.addAuthority("select", "eam/eamSpareManager/spareMaintain/showSelEamUkHdInfo");
                menuDto.addAuthority("add", "eam/eamSpareManager/spareMaintain/upLoadAtt");
                menuDto.addAuthority("select", "eam/eamSpareManager/spareMaintain/downLoadAtt");
                menuDto.addAuthority("delete", "eam/eamSpareManager/spareMaintain/deleteAtt");
                add(menuDto);
                //【eam1350.015】备件维修单维护
                menuDto = new MenuDto("eam1350.015", 56, "备件维修单维护", "i",
                        "eam/eamRpSpare", "", true, false, false, "eam",
                        "eam1350");
                menuDto.addAuthority(EamRpSpareModel.class);
                // Repeats the six repair workflow grants of eam1250.013 against the spare repair
                // model.
                menuDto.addAuthority("modify", EamRpSpareModel.class, "/assignInsertDB");
                menuDto.addAuthority("modify", EamRpSpareModel.class, "/reassignInsertDB");
                menuDto.addAuthority("modify", EamRpSpareModel.class, "/receiveInsertDB");
                menuDto.addAuthority("modify", EamRpSpareModel.class, "/maintainInsertDB");
                menuDto.addAuthority("modify", EamRpSpareModel.class, "/scoreInsertDB");
                menuDto.addAuthority("modify", EamRpSpareModel.class, "/revUserCheck");
                add(menuDto);

        //【eam1400】EAM 领用前送检-按ID
        menuDto = new MenuDto("eam1400", 36, "领用前送检-按ID", "i",
            "eam/eamPdaInspBeforeReceById", "", false, true, false,"eam", "eam1000");
        // This page sits directly under eam1000 instead of inside a group, so eam1000 has both
        // group and page children. eam1500 below is the only other such page.
        menuDto.addAuthority("select", "eam/eamBillManage/eamPdaInspBeforeReceById");
        add(menuDto);

                //【eam1450】EAM 申请单管理
        menuDto = new MenuDto("eam1450", 40, "EAM申请单管理", "m", "",
                "pg-icon-eamshenqingdanguanli", true, true, true,"eam",
                        "eam1000");
        // Application-order group. Its pages pair a maintenance page for each order type with one
        // or more eamPda pages whose grants sit under eam/eamBillManage.
        add(menuDto);
                //【eam1450.001】EAM报废单维护
                menuDto = new MenuDto("eam1450.001", 1, "EAM报废单维护", "i",
                    "eam/eamMnHdScrap", "", true, false, false, "eam",
                    "eam1450");
                menuDto.addAuthority(EamMnHdScrapModel.class);
                add(menuDto);
                //【eam1450.010】EAM报废-按ID
                menuDto = new MenuDto("eam1450.010", 2, "EAM报废-按ID", "i",
                    "eam/eamPdaScrapBillById", "", false, true, false,"eam", "eam1450");
                menuDto.addAuthority("select", "eam/eamBillManage/eamPdaScrapBillById");
                // The scrap-by-ID page adds a second path, queryMnMdDtScrapById. The external and
                // internal calibration pages eam1450.009 and eam1450.011 also grant it.
                menuDto.addAuthority("select", "eam/eamBillManage/queryMnMdDtScrapById");
                add(menuDto);
                //【eam1450.002】EAM报废-按数量
                menuDto = new MenuDto("eam1450.002", 4, "EAM报废-按数量", "i",
                    "eam/eamPdaScrapBillByQty", "", false,true, false,"eam", "eam1450");
                menuDto.addAuthority("select", "eam/eamBillManage/eamPdaScrapBillByQty");
                // The by-quantity scrap page has three select paths; the two extra ones are named
                // for detail rows and non-ID spare stock. eam1450.014 mirrors this layout with
                // return-named paths.
                menuDto.addAuthority("select", "eam/eamBillManage/queryMnMdDtScrapByQty");
                menuDto.addAuthority("select", "eam/eamBillManage/querySpareNidStockScrapByQty");
                add(menuDto);
                //【eam1450.003】EAM调拨单维护
                menuDto = new MenuDto("eam1450.003", 8, "EAM调拨单维护", "i",
                    "eam/eamMnHd", "", true, false, false, "eam",
                    "eam1450");
                menuDto.addAuthority(EamMnHdModel.class);
                add(menuDto);
                //【eam1450.004】EAM调拨-按ID
                menuDto = new MenuDto("eam1450.004", 12, "EAM调拨-按ID", "i",
                    "eam/eamPdaAllocationBillById", "", false,true, false,"eam", "eam1450");
                menuDto.addAuthority("select", "eam/eamBillManage/eamPdaAllocationBillById");
                add(menuDto);
                //【eam1450.005】EAM调拨-按数量
                menuDto = new MenuDto("eam1450.005", 16, "EAM调拨-按数量", "i",
                        "eam/eamPdaAllocationBillByQty", "", false,true, false,
                        "eam", "eam1450");
                menuDto.addAuthority("select", "eam/eamBillManage/eamPdaAllocationBillByQty");
                add(menuDto);
                //【eam1450.006】EAM外部送修单维护
                menuDto = new MenuDto("eam1450.006", 20, "EAM外部送修单维护", "i",
                        "eam/eamExternalRepair", "", true, false, false, "eam",
                        "eam1450");
                menuDto.addAuthority(EamExternalRepairModel.class);
                // Both the completion query and its confirmation go under modify here. The
                // calibration pages eam1450.008 and eam1450.015 use the same two-modify layout
                // with calib-named paths.
                menuDto.addAuthority("modify", EamExternalRepairModel.class,"/queryRepairComplete");
                menuDto.addAuthority("modify", EamExternalRepairModel.class,"/confirmRepairComplete");
                add(menuDto);
                //【eam1450.007】EAM外部送修
                menuDto = new MenuDto("eam1450.007", 24, "EAM外部送修", "i",
                        "eam/eamPdaExternalRepair", "", false,true, false,
                        "eam", "eam1450");
                menuDto.addAuthority("select", "eam/eamBillManage/eamPdaExternalRepair");
                add(menuDto);
                //【eam1450.008】EAM外部校准单维护
                menuDto = new MenuDto("eam1450.008", 28, "EAM外部校准单维护", "i",
                        "eam/eamMnHdExtCalib", "", true, false, false,
                        "eam", "eam1450");
                menuDto.addAuthority(EamMnHdExtCalibModel.class);
                menuDto.addAuthority("modify", EamMnHdExtCalibModel.class,"/queryCalibComplete");
                menuDto.addAuthority("modify", EamMnHdExtCalibModel.class,"/confirmCalibComplete");
                add(menuDto);
                //【eam1450.009】EAM外部校准
                menuDto = new MenuDto("eam1450.009", 32, "EAM外部校准", "i",
                        "eam/eamPdaExtCalib", "", false, true, false,
                        "eam", "eam1450");
                menuDto.addAuthority("select", "eam/eamBillManage/eamPdaExtCalib");
                menuDto.addAuthority("select", "eam/eamBillManage/queryMnMdDtScrapById");
                add(menuDto);
                //【eam1450.015】EAM内部校准单维护
                menuDto = new MenuDto("eam1450.015", 33, "EAM内部校准单维护", "i",
                    "eam/eamMnHdInnerCalib", "", true, false, false, "eam",
                    "eam1450");
                // Id eam1450.015 has second argument 33, after eam1450.009's 32. The next entry,
                // eam1450.011, also uses 32, the same value as eam1450.009.
                menuDto.addAuthority(EamMnHdInnerCalibModel.class);
                menuDto.addAuthority("modify", EamMnHdInnerCalibModel.class,"/queryCalibComplete");
                menuDto.addAuthority("modify", EamMnHdInnerCalibModel.class,"/confirmCalibComplete");
                add(menuDto);
                //【eam1450.011】EAM内部校准
                menuDto = new MenuDto("eam1450.011", 32, "EAM内部校准", "i",
                    "eam/eamPdaInnerCalib", "", false, true, false,
                    "eam", "eam1450");
                menuDto.addAuthority("select", "eam/eamBillManage/eamPdaInnerCalib");
                menuDto.addAuthority("select", "eam/eamBillManage/queryMnMdDtScrapById");
                add(menuDto);
                //【eam1450.012】EAM退货单维护
                menuDto = new MenuDto("eam1450.012", 38, "EAM退货单维护", "i",
                    "eam/eamMnHdReturn", "", true, false, false, "eam",
                    "eam1450");
                menuDto.addAuthority(EamMnHdReturnModel.class);
                add(menuDto);
                //【eam1450.013】EAM退货-按ID
                menuDto = new MenuDto("eam1450.013", 39, "EAM退货-按ID", "i",
                    "eam/eamPdaMnHdReturnById", "", false,true, false,"eam", "eam1450");
                menuDto.addAuthority("select", "eam/eamBillManage/eamPdaMnHdReturnById");
                // The return-by-ID page adds getEamMnMdReturnDtList alongside its own path. The
                // by-quantity variant below uses two extra paths instead.
                menuDto.addAuthority("select", "eam/eamBillManage/getEamMnMdReturnDtList");
                add(menuDto);
                //【eam1450.014】EAM退货-按数量
                menuDto = new MenuDto("eam1450.014", 40, "EAM退货-按数量", "i",
                    "eam/eamPdaMnHdReturnByQty", "", false,true, false,"eam", "eam1450");
                menuDto.addAuthority("select", "eam/eamBillManage/eamPdaMnHdReturnByQty");
                menuDto.addAuthority("select", "eam/eamBillManage/queryMnMdDtReturnByQty");
                menuDto.addAuthority("select", "eam/eamBillManage/querySpareNidStockReturnByQty");
                add(menuDto);

                //【eam1500 】EAM 现场送修
                menuDto = new MenuDto("eam1500", 44, "现场送修", "i",
                        "eam/eamPdaSceneRepair", "", false,true, false,
                        "eam", "eam1000");
                // A second page attached directly to eam1000, like eam1400, with a single grant
                // under eam/eamBillManage.
                menuDto.addAuthority("select", "eam/eamBillManage/eamPdaSceneRepair");
                add(menuDto);

                //【eam1552】EAM 储位管理
                menuDto = new MenuDto("eam1552", 1552, "储位管理", "m", "", "pg-icon-pandianguanli",
                        true, true, true,"eam", "eam1000");
                // The storage-location group passes 1552, its own id number, as its second
                // argument. The later groups eam1600, eam8000 and eam8050 likewise use 1600, 8000
                // and 8500.
                add(menuDto);
                //【eam1550】EAM储位绑定-按ID
                menuDto = new MenuDto("eam1550", 1, "EAM储位绑定-按ID", "i",
                        "eam/eamPdaStorelocBindById", "", false,true, false,
                        "eam", "eam1552");
                // The ids eam1550 and eam1551 have no dot, but the last argument eam1552 still
                // makes them children of this group. Their grants use the eam/eamBillManage root.
                menuDto.addAuthority("select", "eam/eamBillManage/storelocBindById");
                add(menuDto);
                //【eam1551】EAM储位绑定-按数量
                menuDto = new MenuDto("eam1551", 4, "EAM储位绑定-按数量", "i",
                        "eam/eamPdaStorelocBindByQty", "", false,true, false,"eam",
                        "eam1552");
                menuDto.addAuthority("select", "eam/eamBillManage/storelocBindByQty");
                menuDto.addAuthority("select", "eam/eamBillManage/queryNotBindSpareNidStock");
                add(menuDto);
                //【1552.001】EAM储位调整-按ID
                menuDto = new MenuDto("1552.001", 8, "EAM储位调整-按ID", "i",
                        "eam/eamPdaStorelocAdjustById", "", false,true, false,
                        "eam", "eam1552");
                // The adjustment and put-out entries use ids beginning with 1552. and no eam
                // prefix. Their parent is still the string eam1552, and their grants switch to the
                // eam/eamStorelocManage root.
                menuDto.addAuthority("select", "eam/eamStorelocManage/storelocAdjustById");
                add(menuDto);
                //【1552.002】EAM储位调整-按储位
                menuDto = new MenuDto("1552.002", 12, "EAM储位调整-按储位", "i",
                        "eam/eamPdaStorelocAdjustByStoreloc", "", false,true,
                        false,"eam", "eam1552");
                menuDto.addAuthority("select", "eam/eamStorelocManage/storelocAdjustByStoreloc");
                add(menuDto);
                //【1552.003】EAM储位调整-按数量
                menuDto = new MenuDto("1552.003", 16, "EAM储位调整-按数量", "i",
                        "eam/eamPdaStorelocAdjustByQty", "", false,true, false,
                        "eam", "eam1552");
                menuDto.addAuthority("select", "eam/eamStorelocManage/storelocAdjustByQty");
                // Like eam1551, the by-quantity adjustment page adds a second select path for
                // stock lookups next to its main path.
                menuDto.addAuthority("select", "eam/eamStorelocManage/queryNotSpareNidStock");
                add(menuDto);
                //【1552.004】EAM下架-按ID
                menuDto = new MenuDto("1552.004", 20, "EAM下架-按ID", "i",
                        "eam/eamPdaPutOutById", "", false,true, false,
                        "eam", "eam1552");
                menuDto.addAuthority("select", "eam/eamStorelocManage/putOutById");
                add(menuDto);

        //【eam1600】 EAM 资产盘点管理
        menuDto = new MenuDto("eam1600", 1600, "资产盘点管理", "m", "", "pg-icon-pandianguanli",
                true, true, true,"eam", "eam1000");
        // Stock-take group with second argument 1600. Two of its maintenance pages strip actions
        // after granting on their model class.
        add(menuDto);
                //【eam1600.001】 资产盘点方案维护
                menuDto = new MenuDto("eam1600.001", 1, " 资产盘点方案维护", "i",
                        "eam/eamTsSch", "", true, false, false, "eam",
                        "eam1600");
                // Only the class-level grant here, so this page keeps whatever that call gives,
                // with no removals.
                menuDto.addAuthority(EamTsSchModel.class);
                add(menuDto);
                //【eam1600.002】 资产盘点单维护
                menuDto = new MenuDto("eam1600.002", 4, " 资产盘点单维护", "i",
                        "eam/eamTsHd", "", true, false, false, "eam",
                        "eam1600");
                menuDto.addAuthority("select", EamTsHdModel.class, "/queryTsStockDtOfModelDt");
                menuDto.addAuthority("select", EamTsHdModel.class, "/checkExistNotInventory");
                menuDto.addAuthority(EamTsHdModel.class);
                // Calls on this MenuDto run in order, so these removals see the entry as it stands
                // after the class-level grant on the line above. Moved before that call, they
                // would run before anything it registers under add, import or delete.
                menuDto.remove("add");
                menuDto.remove("import");
                menuDto.remove("delete");
                add(menuDto);
                //【eam1600.003】 资产盘点平账
                menuDto = new MenuDto("eam1600.003", 8, " 资产盘点平账", "i",
                    "eam/eamTsHdBalance", "", true, false, false, "eam",
                    "eam1600");
                menuDto.addAuthority("select", EamTsHdBalanceModel.class, "/queryBalanceStockData");
                menuDto.addAuthority("submit", EamTsHdBalanceModel.class, "/takeBalanceInventoy");
                menuDto.addAuthority(EamTsHdBalanceModel.class);
                // The same three removals as eam1600.002, again placed after the class-level
                // grant. /takeBalanceInventoy is granted under submit and /queryBalanceStockData
                // under select.
                menuDto.remove("add");
                menuDto.remove("import");
                menuDto.remove("delete");
                add(menuDto);

                //【eam1600.004】 资产盘点-按ID
                menuDto = new MenuDto("eam1600.004", 12, "资产盘点-按ID", "i",
                    "eam/eamPdaTakeStockById", "", false,true, false,
                    "eam", "eam1600");
                menuDto.addAuthority("select", "eam/eamTakeStockManage/takeStockById");
                // The by-ID and by-quantity stock-take pages share the queryTsModelDt and
                // showSelMdDtInfo sub-paths under their own roots. The by-quantity page adds
                // querySnidStock.
                menuDto.addAuthority("select", "eam/eamTakeStockManage/takeStockById/queryTsModelDt");
                menuDto.addAuthority("select", "eam/eamTakeStockManage/takeStockById/showSelMdDtInfo");
                add(menuDto);
                //【eam1600.005】 资产盘点-按数量
                menuDto = new MenuDto("eam1600.005", 16, "资产盘点-按数量", "i",
                    "eam/eamPdaTakeStockByQty", "", false,true, false,
                    "eam", "eam1600");
                menuDto.addAuthority("select", "eam/eamTakeStockManage/takeStockByQty");
                menuDto.addAuthority("select", "eam/eamTakeStockManage/takeStockByQty/queryTsModelDt");
                menuDto.addAuthority("select", "eam/eamTakeStockManage/takeStockByQty/showSelMdDtInfo");
                menuDto.addAuthority("select", "eam/eamTakeStockManage/takeStockByQty/querySnidStock");
                add(menuDto);

        //【eam8000】 EAM 看板管理
        menuDto = new MenuDto("eam8000", 8000, "看板管理", "m", "", "pg-icon-beijianguanli",
            true, true, true,"eam", "eam1000");
        // Board group under eam1000 with second argument 8000. Its pages pass explicit action
        // arrays rather than using the one-argument class grant.
        add(menuDto);

            //【eam8000.001】 备件寿命监控看板
            menuDto = new MenuDto("eam8000.001", 4, "备件寿命监控看板", "i",
                "eam/eamSpareLifeBoard", "", true, false, false, "eam", "eam8000");
            // Every entry under eam8000 and eam8050 uses the class-plus-array overload. Here the
            // array lists select and export, instead of the one-argument form used by the
            // maintenance pages.
            menuDto.addAuthority(EamSpareLifeBoardModel.class, new String[]{"select", "export"});
            add(menuDto);

            //【eam8000.002】 点检看板
            menuDto = new MenuDto("eam8000.002", 12, "点检看板", "i",
                "eam/eamDevSpotCheckBoard", "", true, false, false, "eam", "eam8000");
            menuDto.addAuthority(EamDevSpotCheckBoardModel.class, new String[]{"select", "export"});
            add(menuDto);

            //【eam8000.003】 设备保养看板
            menuDto = new MenuDto("eam8000.003", 16, "设备保养看板", "i",
                "eam/eamMtoolMaintainBoard", "", true, false, false, "eam", "eam8000");
            menuDto.addAuthority(EamMtoolMaintainBoardModel.class, new String[]{"select", "export"});
            // Like the other boards, only select and export are passed for this page's model.
            add(menuDto);

            //【eam8000.004】 工装寿命监控看板
            menuDto = new MenuDto("eam8000.004", 20, "工装寿命监控看板", "i",
                "eam/eamMtoolLifeBoard", "", true, false, false, "eam", "eam8000");
            menuDto.addAuthority(EamMtoolLifeBoardModel.class, new String[]{"select", "export"});
            add(menuDto);

//【eam8050】 EAM 报表管理
        menuDto = new MenuDto("eam8050", 8500, "报表管理", "m", "", "pg-icon-beijianguanli",
                true, true, true,"eam", "eam1000");
        // The report group's id is eam8050, but its second argument is 8500, above eam8000's 8000.
        add(menuDto);

                //【eam8050.001】 资产维修信息查询
                menuDto = new MenuDto("eam8050.001", 1, "资产维修信息查询", "i",
                        "eam/eamAssetMaintenanceInfoQuery", "", true, false, false,"eam", "eam8050");
                menuDto.addAuthority(EamAssetMaintenanceInfoQueryModel.class, new String[]{"select", "export"});
                // Besides select and export on its own model, this page passes only select for the
                // three repair-order models. Those same models get their full grants on
                // eam1200.008, eam1250.013 and eam1350.015.
                menuDto.addAuthority(EamRpDevModel.class, new String[]{"select"});
                menuDto.addAuthority(EamRpMtoolModel.class, new String[]{"select"});
                menuDto.addAuthority(EamRpSpareModel.class, new String[]{"select"});
                add(menuDto);

                //【eam8050.002】 ID备件明细查询
                menuDto = new MenuDto("eam8050.002", 4, "ID备件明细查询", "i",
                    "eam/eamSpareIdDetailQuery", "", true, false, false,"eam", "eam8050");
                menuDto.addAuthority(EamSpareIdDetailQueryModel.class, new String[]{"select", "export"});
                add(menuDto);

                //【eam8050.007】 供料器保养查询
                menuDto = new MenuDto("eam8050.007", 20, "供料器保养查询", "i",
                    "eam/eamFeederMaintenanceQuery", "", true, false, false, "eam", "eam8050");
                // Three feeder-related models each get select and export on this one page. Every
                // other report page here lists only one model class.
                menuDto.addAuthority(EamFeederMaintenanceModel.class, new String[]{"select", "export"});
                menuDto.addAuthority(EamFeederCodesModel.class, new String[]{"select", "export"});
                menuDto.addAuthority(EamFeederMaintenanceInfoModel.class, new String[]{"select", "export"});
                add(menuDto);

                //【eam8050.008】 供料器保养预警查询
                menuDto = new MenuDto("eam8050.008", 22, "供料器保养预警查询", "i",
                    "eam/eamFeederCodesWarningQuery", "", true, false, false, "eam", "eam8050");
                // The warning query uses a model separate from the three above, also with select
                // and export.
                menuDto.addAuthority(EamFeederCodesWarningModel.class, new String[]{"select", "export"});
                add(menuDto);

                //【eam8050.009】 工装库存查询
                menuDto = new MenuDto("eam8050.009", 24, "工装库存查询", "i",
                    "eam/eamMtoolStockQuery", "", true, false, false, "eam", "eam8050");
                // Ordering values in this group run 1, 4, 20, 22, 24, 36, 40, 60, 64, 68, rising
                // in written order.
                menuDto.addAuthority(EamMtoolStockQueryModel.class, new String[]{"select", "export"});
                add(menuDto);

                //【eam8050.013】 工装保养查询
                menuDto = new MenuDto("eam8050.013", 36, "工装保养查询", "i",
                    "eam/eamMtoolUkDtQuery", "", true, false, false, "eam", "eam8050");
                menuDto.addAuthority(EamMtoolUkDtModel.class, new String[]{"select", "export"});
                add(menuDto);

                //【eam8050.014】 钢网位置查询
                menuDto = new MenuDto("eam8050.014", 40, "钢网位置查询", "i",
                    "eam/eamSteelMeshPositionQuery", "", true, false, false, "eam", "eam8050");
                menuDto.addAuthority(EamSteelMeshPositionQueryModel.class, new String[]{"select", "export"});
                add(menuDto);

                //【eam8050.018】 设备保养查询
                menuDto = new MenuDto("eam8050.018", 60, "设备保养查询", "i",
                    "eam/eamEquipmentMaintenanceQuery", "", true, false, false,"eam", "eam8050");
                // Equipment maintenance query, limited to select and export like every report
                // page.
                menuDto.addAuthority(EamEquipmentMaintenanceQueryModel.class, new String[]{"select", "export"});
                add(menuDto);

                //【eam8050.019】 设备平均故障间隔期报表
                menuDto = new MenuDto("eam8050.019", 64, "设备平均故障间隔期报表", "i",
                    "eam/eamEquipmentAvgFailureTimeQuery", "", true, false, false,"eam", "eam8050");
                // Mean-time-between-failures report; same two-action array on its own query model.
                menuDto.addAuthority(EamEquipmentAvgFailureTimeQueryModel.class, new String[]{"select", "export"});
                add(menuDto);

                //【eam8050.020】 设备平均修复时间报表
                menuDto = new MenuDto("eam8050.020", 68, "设备平均修复时间报表", "i",
                    "eam/eamEquipmentAvgFaultRepairTimeQuery", "", true, false, false,"eam", "eam8050");
                // The last entry added by the constructor. Its value, 68, is the highest among
                // eam8050's children.
                menuDto.addAuthority(EamEquipmentAvgFaultRepairTimeQueryModel.class, new String[]{"select", "export"});
                add(menuDto);

    }
}
