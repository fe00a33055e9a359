/*
 * Builds the whole menu tree of the smt module, and the access entries attached to each page, when
 * an instance is constructed. The constructor creates one root entry and eight second-level
 * folders under it. Pages then hang off those folders. Each entry is a MenuDto that is built,
 * given addAuthority calls, and then handed to the inherited add. A single local variable is
 * reused for every entry. Children name their parent by its id string in the last constructor
 * argument, so the tree structure exists only through matching ids.
 */
package com.renvevex.ims.smt.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.web.util.BaseImsMenuDml;
import com.renvevex.ims.fa.web.util.MenuDto;
import com.renvevex.ims.mes.model.MesPgmGrpHdModel;
import com.renvevex.ims.smt.model.SmtChaLineQueryModel;
import com.renvevex.ims.smt.model.SmtDevActivationQueryModel;
import com.renvevex.ims.smt.model.SmtDevOeeQueryModel;
import com.renvevex.ims.smt.model.SmtDevPgmEqQueryModel;
import com.renvevex.ims.smt.model.SmtDevQueueQueryModel;
import com.renvevex.ims.smt.model.SmtDevTfQueryModel;
import com.renvevex.ims.smt.model.SmtFrockLogQueryModel;
import com.renvevex.ims.smt.model.SmtDevstateModel;
import com.renvevex.ims.smt.model.SmtFeederBindingProgBoardModel;
import com.renvevex.ims.smt.model.SmtIntelligenceTranByDevModel;
import com.renvevex.ims.smt.model.SmtIntelligenceTranModel;
import com.renvevex.ims.smt.model.SmtLossRateQueryModel;
import com.renvevex.ims.smt.model.SmtMoMtrlLossRateQueryModel;
import com.renvevex.ims.smt.model.SmtMoMtrlTranModel;
import com.renvevex.ims.smt.model.SmtMoMttQueryModel;
import com.renvevex.ims.smt.model.SmtMoSdTranModel;
import com.renvevex.ims.smt.model.SmtPgmAnalysisModel;
import com.renvevex.ims.smt.model.SmtPgmHdModel;
import com.renvevex.ims.smt.model.SmtPgmValidateModel;
import com.renvevex.ims.smt.model.SmtPlEfficiencyQueryModel;
import com.renvevex.ims.smt.model.SmtPlStdQueryModel;
import com.renvevex.ims.smt.model.SmtPreTranModel;
import com.renvevex.ims.smt.model.SmtSpareFeederLossRateQueryModel;
import com.renvevex.ims.smt.model.SmtSpareFeederQualityQueryModel;
import com.renvevex.ims.smt.model.SmtStdCyQueryModel;
import com.renvevex.ims.smt.model.SmtSysplModel;

/**
 * Declares no fields or methods of its own. Every entry built in the constructor goes to add from
 * BaseImsMenuDml, so whatever that base class keeps is the only state this class fills.
 */
@DbMetaData
public class ImsMenuDml extends BaseImsMenuDml {
    /**
     * Builds every entry in one straight pass, and nothing is added after the constructor returns.
     * Entries are added parent first. Each parent id used below names an entry that was already
     * added higher up in this constructor.
     */
    public ImsMenuDml(){
        // Reused for every entry. The null start value is never read, because the first use
        // reassigns it. Keep each block's addAuthority calls between its constructor and its add,
        // so they stay with that block's entry.
        MenuDto menu = null;
        // Holds the id of the entry being built and is passed as the first constructor argument.
        // Parent ids are written as separate literals, so renaming an id here also means updating
        // the last argument of each child that names it.
        String rPrefix;

        // 父目录
        menu = new MenuDto("smt1000", 45, "电子信息行业套件", "m", "", "pg-icon-smt1", true, true, true, "smt", "");
        this.add(menu);

        // 二级
        rPrefix = "smt1050";
        // Second-level folder for basic data maintenance. In this file only "m" entries are ever
        // named as parents. The "i" entries carry a route such as "smt/smtSyspl" and are never the
        // parent of another entry.
        menu = new MenuDto(rPrefix, 1, "电子基础资料维护", "m", "", "", true, true, true, "smt", "smt1000");
        this.add(menu);

        rPrefix = "smt1050.001";
        // Production-line setup page for equipment systems. The three booleans true, false, false
        // are used by every page under smt1050, smt1100, smt1150, smt8000 and smt8050. Pages under
        // smt1200, smt1250 and smt1350 use false, true, false instead. Keep a new page consistent
        // with its siblings.
        menu = new MenuDto(rPrefix, 1, "设备系统产线维护", "i", "smt/smtSyspl", "", true, false, false, "smt", "smt1050");
        // Single-argument form: only the model class is given, with no action word and no path.
        menu.addAuthority(SmtSysplModel.class);
        this.add(menu);

        rPrefix = "smt1050.002";
        menu = new MenuDto(rPrefix, 4, "设备系统状态维护", "i", "smt/smtDevstate", "", true, false, false, "smt", "smt1050");
        // Extra endpoints are each given as an action word, the model class and a path suffix that
        // starts with a slash. Here the two lookups are filed under select and /excuteInit under
        // modify, so each suffix is tied to its own action word.
        menu.addAuthority("select", SmtDevstateModel.class, "/queryDsBrandName");
        menu.addAuthority("select", SmtDevstateModel.class, "/queryInitDataByDsBrandName");
        menu.addAuthority("modify", SmtDevstateModel.class, "/excuteInit");
        // The class-wide call comes after the named suffixes here. In the program-validation block
        // below it comes first, so the order of calls within a block varies across this file.
        menu.addAuthority(SmtDevstateModel.class);
        this.add(menu);



        rPrefix = "smt1100";
        // Program-management folder. The second-level folders pass 1, 4, 8, 12, 16 and 24, then
        // 800 and 805 for the board and report folders. Unlike the other folders, this one and
        // smt1150 pass true, false, false, which matches all of their children.
        menu = new MenuDto(rPrefix, 4, "程序管理", "m", "", "", true, false, false, "smt", "smt1000");
        this.add(menu);

        rPrefix = "smt1100.001";
        // Import page for the base placement table. Its endpoints cover BOM and CAD checks,
        // reading, updating and deleting the import scheme, and a copy flow split into
        // /beforeCopyValidate under select and /pgmCopy under add.
        menu = new MenuDto(rPrefix, 1, "基础排位表导入", "i", "smt/smtPgmHd", "", true, false, false, "smt", "smt1100");
        menu.addAuthority("select", SmtPgmHdModel.class, "/checkSmtPgmHdBom");
        menu.addAuthority("select", SmtPgmHdModel.class, "/checkSmtPgmHdCad");
        menu.addAuthority("modify", SmtPgmHdModel.class, "/updateSmtPgmImpSch");
        menu.addAuthority("select", SmtPgmHdModel.class, "/getSmtPgmImpSchByDefault");
        menu.addAuthority("delete", SmtPgmHdModel.class, "/deleteSmtPgmImpSch");
        menu.addAuthority("select", SmtPgmHdModel.class, "/beforeCopyValidate");
        menu.addAuthority("add", SmtPgmHdModel.class, "/pgmCopy");
        menu.addAuthority(SmtPgmHdModel.class);
        this.add(menu);

        rPrefix = "smt1100.002";
        // Device-program import. It reuses the /beforeCopyValidate and /pgmCopy suffixes from the
        // page above, but under SmtPgmAnalysisModel, so each copy flow is registered per model
        // class. Changing one page's copy suffixes does not change the other's.
        menu = new MenuDto(rPrefix, 4, "设备程序导入", "i", "smt/smtPgmAnalysis", "", true, false, false, "smt", "smt1100");
        menu.addAuthority("select", SmtPgmAnalysisModel.class, "/getDevTable");
        menu.addAuthority("select", SmtPgmAnalysisModel.class, "/checkExistsCadAndPgmHd");
        menu.addAuthority("select", SmtPgmAnalysisModel.class, "/checkBom");
        menu.addAuthority("select", SmtPgmAnalysisModel.class, "/checkCad");
        menu.addAuthority("select", SmtPgmAnalysisModel.class, "/doAnalysis");
        menu.addAuthority("select", SmtPgmAnalysisModel.class, "/beforeCopyValidate");
        menu.addAuthority("add", SmtPgmAnalysisModel.class, "/pgmCopy");
        menu.addAuthority("modify", SmtPgmAnalysisModel.class, "/save");
        menu.addAuthority(SmtPgmAnalysisModel.class);
        this.add(menu);

        rPrefix = "smt1100.003";
        menu = new MenuDto(rPrefix, 8, "程序校验", "i", "smt/smtPgmValidate", "", true, false, false, "smt", "smt1100");
        // Here the class-wide entry is registered before the endpoint list. /save and
        // /cancelValidate are the only suffixes under modify. The rest, including /validate, are
        // select.
        menu.addAuthority(SmtPgmValidateModel.class);
        menu.addAuthority("select", SmtPgmValidateModel.class, "/getBaseData");
        menu.addAuthority("select", SmtPgmValidateModel.class, "/getComponentStat");
        menu.addAuthority("select", SmtPgmValidateModel.class, "/validate");
        menu.addAuthority("select", SmtPgmValidateModel.class, "/getSubCodeByDev");
        menu.addAuthority("select", SmtPgmValidateModel.class, "/getPosCodeBySubCode");
        menu.addAuthority("select", SmtPgmValidateModel.class, "/checkBeforeCancel");
        menu.addAuthority("modify", SmtPgmValidateModel.class, "/save");
        menu.addAuthority("modify", SmtPgmValidateModel.class, "/cancelValidate");
        this.add(menu);

        rPrefix = "smt1100.004";
        // Program switching has no model class, so it uses the two-argument form: an action word
        // plus a full path. The page route "smt/smtPgmChange" and the listed paths under
        // "smt/smtPgmManage/smtPgmChange" differ, so each path is written out in full.
        menu = new MenuDto(rPrefix, 12, "程序切换", "i", "smt/smtPgmChange", "", true, false, false, "smt", "smt1100");
        menu.addAuthority("select", "smt/smtPgmManage/smtPgmChange/getBaseData");
        menu.addAuthority("select", "smt/smtPgmManage/smtPgmChange/getDsResult");
        menu.addAuthority("modify", "smt/smtPgmManage/smtPgmChange/save");
        this.add(menu);

        rPrefix = "smt1100.005";
        // Program-combination validation uses MesPgmGrpHdModel from the mes package. It is the
        // only model class here from outside the smt model package, yet it hangs under an smt
        // folder with the route "smt/mesPgmGrpHd".
        menu = new MenuDto(rPrefix, 16, "程序组合验证", "i", "smt/mesPgmGrpHd", "", true, false, false, "smt", "smt1100");
        menu.addAuthority("select", MesPgmGrpHdModel.class, "/judge");
        menu.addAuthority(MesPgmGrpHdModel.class);
        this.add(menu);


        rPrefix = "smt1150";
        // Production work-order folder. Every page beneath it uses true, false, false and the
        // second argument values 1 through 24.
        menu = new MenuDto(rPrefix, 8, "生产工单管理", "m", "", "pg-icon-shengchanguanli", true, false, false, "smt", "smt1000");
        this.add(menu);

        rPrefix = "smt1150.001";
        menu = new MenuDto(rPrefix, 1, "SMT类预转产", "i", "smt/smtPreTran", "", true, false, false, "smt", "smt1150");
        // Class form with an explicit list of action words: select, show, modify and export. The
        // endpoints below then file /upMoTfs, /upMoTf and /cancelMoTfs under confirm, a word not
        // in that list.
        menu.addAuthority(SmtPreTranModel.class,new String[]{"select","show","modify","export"});
        menu.addAuthority("confirm", SmtPreTranModel.class, "/upMoTfs");
        menu.addAuthority("confirm", SmtPreTranModel.class, "/upMoTf");
        menu.addAuthority("confirm", SmtPreTranModel.class, "/cancelMoTfs");
        menu.addAuthority("modify", SmtPreTranModel.class, "/upLocalPrm");
        menu.addAuthority("select", SmtPreTranModel.class, "/queryDatas");
        this.add(menu);

        rPrefix = "smt1150.002";
        // Page for putting orders into production. Besides its own smtInvest paths, it lists paths
        // under smtDashBoardManage, smtIntelligenceTran and smtIntelligenceTranByDev. Several
        // smtDashBoardManage paths also appear under the line boards in smt8000, sometimes with
        // another action word. For example, getExce is confirm here but select under smt8000.001,
        // and modifyMoCode is confirm here but add there.
        menu = new MenuDto(rPrefix, 4, "SMT类投产", "i", "smt/smtInvest", "", true, false, false, "smt", "smt1150");
        menu.addAuthority("select", "smt/smtProduceManage/smtInvest/checkPlData");
        menu.addAuthority("select", "smt/smtProduceManage/smtInvest/validate");
        menu.addAuthority("modify", "smt/smtProduceManage/smtInvest/save");
        menu.addAuthority("modify", "smt/smtProduceManage/smtInvest/batchQd");
        menu.addAuthority("modify", "smt/smtProduceManage/smtInvest/sendResetCommand");
        menu.addAuthority("modify", "smt/smtProduceManage/smtInvest/preSl");
        menu.addAuthority("add", "smt/smtDashBoardManage/addExce");
        menu.addAuthority("confirm", "smt/smtDashBoardManage/getExce");
        menu.addAuthority("modify", "smt/smtDashBoardManage/dealExce");
        menu.addAuthority("confirm", "smt/smtDashBoardManage/checkMoStat");
        menu.addAuthority("confirm", "smt/smtDashBoardManage/queryMoCode");
        menu.addAuthority("confirm", "smt/smtDashBoardManage/modifyMoCode");
        menu.addAuthority("submit", "smt/smtIntelligenceTran/upMoTf");
        menu.addAuthority("select", "smt/smtIntelligenceTranByDev/select");
        this.add(menu);

        rPrefix = "smt1150.010";
        // Device-level version of the page above, with its own smtInvestByDev paths only. Its
        // second argument is 5, which falls between the 4 of .002 and the 8 of .004, even though
        // its id suffix is .010.
        menu = new MenuDto(rPrefix, 5, "SMT类设备投产", "i", "smt/smtInvestByDev", "", true, false, false, "smt", "smt1150");
        menu.addAuthority("select", "smt/smtProduceManage/smtInvestByDev/getPlMoBaseData");
        menu.addAuthority("select", "smt/smtProduceManage/smtInvestByDev/validate");
        menu.addAuthority("modify", "smt/smtProduceManage/smtInvestByDev/save");
        menu.addAuthority("modify", "smt/smtProduceManage/smtInvestByDev/batchQd");
        menu.addAuthority("modify", "smt/smtProduceManage/smtInvestByDev/sendResetCommand");
        menu.addAuthority("modify", "smt/smtProduceManage/smtInvestByDev/preSl");
        this.add(menu);

        rPrefix = "smt1150.004";
        // Production start for orders without a placement table. It shares
        // smt/smtIntelligenceTran/upMoTf under submit with the smt1150.002 page. It adds batchQd
        // from the same controller path under modify.
        menu = new MenuDto(rPrefix, 8, "SMT类无排位表工单投产", "i", "smt/smtInvestNoMtrlLoc", "", true, false, false, "smt", "smt1150");
        menu.addAuthority("select", "smt/smtProduceManage/smtInvestNoMtrlLoc/checkPl");
        menu.addAuthority("select", "smt/smtProduceManage/smtInvestNoMtrlLoc/checkInvest");
        menu.addAuthority("modify", "smt/smtProduceManage/smtInvestNoMtrlLoc/saveInvest");
        menu.addAuthority("submit", "smt/smtIntelligenceTran/upMoTf");
        menu.addAuthority("confirm", ".");
        menu.addAuthority("modify", "smt/smtIntelligenceTran/batchQd");
        menu.addAuthority("add", "smt/smtDashBoardManage/addExce");
        menu.addAuthority("modify", "smt/smtDashBoardManage/dealExce");
        this.add(menu);

        rPrefix = "smt1150.005";
        menu = new MenuDto(rPrefix, 12, "SMT类停工工单转产", "i", "smt/smtMoSdTran", "", true, false, false, "smt", "smt1150");
        // Transfer of stopped work orders. The class list includes submit and confirm. /upMoTf,
        // /refreshPl and /batchQd are filed under submit, while /upLocalPrm is under modify.
        menu.addAuthority(SmtMoSdTranModel.class,new String[]{"submit","confirm","modify","select","show","export"});
        menu.addAuthority("modify", SmtMoSdTranModel.class, "/upLocalPrm");
        menu.addAuthority("submit", SmtMoSdTranModel.class, "/upMoTf");
        menu.addAuthority("submit", SmtMoSdTranModel.class, "/refreshPl");
        menu.addAuthority("submit", SmtMoSdTranModel.class, "/batchQd");
        menu.addAuthority("confirm", ".");
        menu.addAuthority("select", SmtMoSdTranModel.class, "/queryDatas");
        this.add(menu);

        rPrefix = "smt1150.006";
        menu = new MenuDto(rPrefix, 16, "SMT类完工工单物料转移", "i", "smt/smtMoMtrlTran", "", true, false, false, "smt", "smt1150");
        // Material transfer for completed orders. It uses the same suffix names as the
        // stopped-order page above, but here /upMoTf and /batchQd are filed under confirm, and
        // submit is not in the class list.
        menu.addAuthority(SmtMoMtrlTranModel.class,new String[]{"confirm","modify","select","show","export"});
        menu.addAuthority("modify", SmtMoMtrlTranModel.class, "/upLocalPrm");
        menu.addAuthority("confirm", SmtMoMtrlTranModel.class, "/upMoTf");
        menu.addAuthority("confirm", SmtMoMtrlTranModel.class, "/batchQd");
        menu.addAuthority("select", SmtMoMtrlTranModel.class, "/queryDatas");
        this.add(menu);

        rPrefix = "smt1150.007";
        menu = new MenuDto(rPrefix, 20, "SMT类工单换线", "i", "smt/smtMoChangeLine", "", true, false, false, "smt", "smt1150");
        // Line change uses two full paths: saveChangeLine under confirm and queryDatas under
        // select.
        menu.addAuthority("confirm", "smt/smtProduceManage/smtMoChangeLine/saveChangeLine");
        menu.addAuthority("select", "smt/smtProduceManage/smtMoChangeLine/queryDatas");
        this.add(menu);
        
        rPrefix = "smt1150.008";
        menu = new MenuDto(rPrefix, 24, "SMT类排位表微调", "i", "smt/smtMoMtrllocAdj", "", true, false, false, "smt", "smt1150");
        // Placement-table fine adjustment registers the same save path twice, once under modify
        // and once under confirm. A change to that path has to be made on both lines.
        menu.addAuthority("modify", "smt/smtProduceManage/smtMoMtrllocAdj/save");
        menu.addAuthority("confirm", "smt/smtProduceManage/smtMoMtrllocAdj/save");
        menu.addAuthority("select", "smt/smtProduceManage/smtMoMtrllocAdj/smtGetSubCodeOld");
        menu.addAuthority("select", "smt/smtProduceManage/smtMoMtrllocAdj/smtGetPosCodeOld");
        menu.addAuthority("select", "smt/smtProduceManage/smtMoMtrllocAdj/smtGetSubCodeNew");
        menu.addAuthority("select", "smt/smtProduceManage/smtMoMtrllocAdj/smtGetPosCodeNew");
        menu.addAuthority("select", "smt/smtProduceManage/smtMoMtrllocAdj/queryMoMtrllocByAdjType");
        // /checkBeforeSave is filed under modify, like save. Every lookup after the blank line is
        // select.
        menu.addAuthority("modify", "smt/smtProduceManage/smtMoMtrllocAdj/checkBeforeSave");

        menu.addAuthority("select", "smt/smtProduceManage/smtMoMtrllocAdj/queryMoMtrllocDataTable");
        menu.addAuthority("select", "smt/smtProduceManage/smtMoMtrllocAdj/getPointInfoOfAddPoint");
        menu.addAuthority("select", "smt/smtProduceManage/smtMoMtrllocAdj/getPointInfoOfDelPoint");
        menu.addAuthority("select", "smt/smtProduceManage/smtMoMtrllocAdj/getSelMtrllocOfBatDelLoc");
        menu.addAuthority("select", "smt/smtProduceManage/smtMoMtrllocAdj/getInfoByAdjMo");
        menu.addAuthority("select", "smt/smtProduceManage/smtMoMtrllocAdj/getInfoOfLocSplit");
        this.add(menu);

        rPrefix = "smt1150.009";
        // Smart transfer. The class list carries submit, confirm, select, show and export. /upMoTf
        // and /batchQd go under submit, and the checks and /cfQty go under select.
        menu = new MenuDto(rPrefix, 9, "SMT类智能转产", "i", "smt/smtIntelligenceTran", "", true, false, false, "smt", "smt1150");
        menu.addAuthority(SmtIntelligenceTranModel.class,new String[]{"submit","confirm","select","show","export"});
        menu.addAuthority("select", SmtIntelligenceTranModel.class, "/cfQty");
        menu.addAuthority("select", SmtIntelligenceTranModel.class, "/checkMoTf");
        menu.addAuthority("select", SmtIntelligenceTranModel.class, "/checkUser");
        menu.addAuthority("select", SmtIntelligenceTranModel.class, "/checkQty");
        menu.addAuthority("submit", SmtIntelligenceTranModel.class, "/upMoTf");
        menu.addAuthority("select", SmtIntelligenceTranModel.class, "/queryStatements");
        menu.addAuthority("submit", SmtIntelligenceTranModel.class, "/batchQd");
        this.add(menu);

        rPrefix = "smt1150.011";
        menu = new MenuDto(rPrefix, 10, "SMT类设备智能转产", "i", "smt/smtIntelligenceTranByDev", "", true, false, false, "smt", "smt1150");
        // Device-level smart transfer. It uses the same suffixes as the page above plus
        // /getPlUnTranDev, under its own model class. Its class list carries confirm, select, show
        // and export, while submit appears only through /upMoTf and /batchQd.
        menu.addAuthority(SmtIntelligenceTranByDevModel.class,new String[]{"confirm","select","show","export"});
        menu.addAuthority("select", SmtIntelligenceTranByDevModel.class, "/getPlUnTranDev");
        menu.addAuthority("select", SmtIntelligenceTranByDevModel.class, "/checkMoTf");
        menu.addAuthority("select", SmtIntelligenceTranByDevModel.class, "/checkUser");
        menu.addAuthority("select", SmtIntelligenceTranByDevModel.class, "/checkQty");
        menu.addAuthority("submit", SmtIntelligenceTranByDevModel.class, "/upMoTf");
        menu.addAuthority("select", SmtIntelligenceTranByDevModel.class, "/queryStatements");
        menu.addAuthority("submit", SmtIntelligenceTranByDevModel.class, "/batchQd");
        menu.addAuthority("select", SmtIntelligenceTranByDevModel.class, "/cfQty");
        this.add(menu);


        rPrefix = "smt1200";
        // Feeding folder, with true, true, true like smt1250 and smt1350. Every page beneath it
        // passes false, true, false and a route that begins with "smt/smtPda".
        menu = new MenuDto(rPrefix, 12, "上料管理", "m", "", "pg-icon-shangliaoguanli", true, true, true, "smt", "smt1000");
        this.add(menu);

        rPrefix = "smt1200.001";
        menu = new MenuDto(rPrefix, 4, "SMT类首套上料", "i", "smt/smtPdaFirstFeeding", "", false, true, false, "smt", "smt1200");
        // First-set feeding registers its base path under both confirm and select, then its
        // sub-paths under select only. The splice, tray, PCB, hand-placed, auto, auxiliary and
        // non-in-production feeding pages below repeat this pairing on their own base paths.
        menu.addAuthority("confirm", "smt/smtMaterialManage/firstFeeding");
        menu.addAuthority("select", "smt/smtMaterialManage/firstFeeding");
        menu.addAuthority("select", "smt/smtMaterialManage/firstFeeding/getDevSubCode");
        menu.addAuthority("select", "smt/smtMaterialManage/firstFeeding/scanLpnToFindSubCode");
        menu.addAuthority("select", "smt/smtMaterialManage/firstFeeding/getDetailsTable");
        menu.addAuthority("select", "smt/smtMaterialManage/firstFeeding/onlineStoreOut");
        this.add(menu);

        rPrefix = "smt1200.003";
        // Material splicing, with id .003, is built before .002. The second arguments here are 8
        // for this page and 4 for tray feeding. Tray feeding shares the value 4 with first-set
        // feeding.
        menu = new MenuDto(rPrefix, 8, "SMT类接料", "i", "smt/smtPdaMtrlFillUp", "", false, true, false, "smt", "smt1200");
        menu.addAuthority("confirm", "smt/smtMaterialManage/mtrlFillUp");
        menu.addAuthority("select", "smt/smtMaterialManage/mtrlFillUp");
        menu.addAuthority("select", "smt/smtMaterialManage/mtrlFillUp/scanLpnFindWarningMo");
        menu.addAuthority("select", "smt/smtMaterialManage/mtrlFillUp/warningTable");
        menu.addAuthority("select", "smt/smtMaterialManage/mtrlFillUp/getFillUpInfos");
        this.add(menu);

        rPrefix = "smt1200.002";
        menu = new MenuDto(rPrefix, 4, "SMT类TRAY盘上料", "i", "smt/smtPdaTrayFeeding", "", false, true, false, "smt", "smt1200");
        menu.addAuthority("confirm", "smt/smtMaterialManage/trayFeeding");
        menu.addAuthority("select", "smt/smtMaterialManage/trayFeeding");
        // This lookup path sits directly under smtMaterialManage rather than below trayFeeding. On
        // the first-set page, by contrast, the sub-paths hang under its base path.
        menu.addAuthority("select", "smt/smtMaterialManage/scanTrayFeedingLpnFindMo");
        this.add(menu);

        rPrefix = "smt1200.004";
        menu = new MenuDto(rPrefix, 12, "SMT类PCB上料", "i", "smt/smtPdaPcbFeeding", "", false, true, false, "smt", "smt1200");
        menu.addAuthority("confirm", "smt/smtMaterialManage/pcbFeeding");
        menu.addAuthority("select", "smt/smtMaterialManage/pcbFeeding");
        menu.addAuthority("select", "smt/smtMaterialManage/scanPcbFeedingLpnFindMo");
        this.add(menu);

        rPrefix = "smt1200.005";
        menu = new MenuDto(rPrefix, 16, "SMT类手贴料上料", "i", "smt/smtPdaHandPutFeeding", "", false, true, false, "smt", "smt1200");
        menu.addAuthority("confirm", "smt/smtMaterialManage/handPutFeeding");
        menu.addAuthority("select", "smt/smtMaterialManage/handPutFeeding");
        menu.addAuthority("select", "smt/smtMaterialManage/scanHandPutFeedingLpnFindMo");
        menu.addAuthority("select", "smt/smtMaterialManage/queryHandPutPosDetail");
        menu.addAuthority("select", "smt/smtMaterialManage/queryHandPutLpnDetail");
        this.add(menu);

        rPrefix = "smt1200.006";
        menu = new MenuDto(rPrefix, 20, "SMT类首套自动上料", "i", "smt/smtPdaFirstAutoFeeding", "", false, true, false, "smt", "smt1200");
        menu.addAuthority("confirm", "smt/smtMaterialManage/firstAutoFeeding");
        menu.addAuthority("select", "smt/smtMaterialManage/firstAutoFeeding");
        menu.addAuthority("select", "smt/smtMaterialManage/firstAutoFeeding/scanLpnFindMo");
        menu.addAuthority("select", "smt/smtMaterialManage/firstAutoFeeding/queryFirstAutoLpnDetail");
        menu.addAuthority("select", "smt/smtMaterialManage/firstAutoFeeding/getPosNumInfo");
        this.add(menu);

        rPrefix = "smt1200.007";
        menu = new MenuDto(rPrefix, 24, "SMT类辅材上料", "i", "smt/smtPdaAuxiliaryMaterialsFeeding", "", false, true, false, "smt", "smt1200");
        menu.addAuthority("confirm", "smt/smtMaterialManage/auxiliaryMaterialsFeeding");
        menu.addAuthority("select", "smt/smtMaterialManage/auxiliaryMaterialsFeeding");
        menu.addAuthority("select", "smt/smtMaterialManage/scanMaFirstAffirmLpnFindMo");
        this.add(menu);

        rPrefix = "smt1200.008";
        menu = new MenuDto(rPrefix, 28, "SMT类非在产首套上料", "i", "smt/smtPdaNpmoFirstFeeding", "", false, true, false, "smt", "smt1200");
        menu.addAuthority("confirm", "smt/smtMaterialManage/npmoFirstFeeding");
        menu.addAuthority("select", "smt/smtMaterialManage/npmoFirstFeeding");
        menu.addAuthority("select", "smt/smtMaterialManage/scanNpmoFirstFeedingLpnFindMo");
        menu.addAuthority("select", "smt/smtMaterialManage/queryNpmoPosDetail");
        menu.addAuthority("select", "smt/smtMaterialManage/queryNpmoDevSubCode");
        menu.addAuthority("select", "smt/smtMaterialManage/getNpmoCurPosInfos");
        menu.addAuthority("select", "smt/smtMaterialManage/npmoOnlineStoreOut");
        this.add(menu);

        rPrefix = "smt1200.009";
        // Smart feeder loading confirmation lists only select entries, including its base path,
        // with no confirm pairing.
        menu = new MenuDto(rPrefix, 32, "智能供料器上料确认", "i", "smt/smtPdaFeederFirstAffirm", "", false, true, false, "smt", "smt1200");
        menu.addAuthority("select", "smt/smtMaterialManage/feederFirstAffirm");
        menu.addAuthority("select", "smt/smtMaterialManage/scanFirstAffirmLpnFindMo");
        menu.addAuthority("select", "smt/smtMaterialManage/getPreFirstAffirmMtrlDt");
        this.add(menu);




        rPrefix = "smt1250";
        // Fixture-management folder. Its pages all use false, true, false and routes that begin
        // with "smt/smtPda".
        menu = new MenuDto(rPrefix, 16, "工装管理", "m", "", "pg-icon-gongzhuangguanli", true, true, true, "smt", "smt1000");
        this.add(menu);

        rPrefix = "smt1250.001";
        // Feeder binding: all eight entries are select. The work-order-group page below mirrors it
        // with moGrp paths and reuses the suffixes getRecommendInfo and getRowInfo under its own
        // base path.
        menu = new MenuDto(rPrefix, 1, "供料器绑定", "i", "smt/smtPdaFeederBind", "", false, true, false, "smt", "smt1250");
        menu.addAuthority("select", "smt/smtEquipManage/feederbind");
        menu.addAuthority("select", "smt/smtEquipManage/feederbind/getDevSubCode");
        menu.addAuthority("select", "smt/smtEquipManage/feederbind/scanLpnToFindMo");
        menu.addAuthority("select", "smt/smtEquipManage/feederbind/getDetailsTable");
        menu.addAuthority("select", "smt/smtEquipManage/feederbind/getLpnDetailsTable");
        menu.addAuthority("select", "smt/smtEquipManage/feederbind/summaryBindInfo");
        menu.addAuthority("select", "smt/smtEquipManage/feederbind/getRecommendInfo");
        menu.addAuthority("select", "smt/smtEquipManage/feederbind/getRowInfo");
        this.add(menu);

        rPrefix = "smt1250.009" ;
        // Id .009 but second argument 2, which falls between feeder binding (1) and feeder
        // unbinding (4).
        menu = new MenuDto(rPrefix, 2, "工单组供料器绑定", "i", "smt/smtPdaMoGrpFeederBind", "", false, true, false, "smt", "smt1250");
        menu.addAuthority("select", "smt/smtEquipManage/moGrpfeederbind");
        menu.addAuthority("select", "smt/smtEquipManage/moGrpfeederbind/getMoGrpDevSubCode");
        menu.addAuthority("select", "smt/smtEquipManage/moGrpfeederbind/scanLpnToFindMoGrp");
        menu.addAuthority("select", "smt/smtEquipManage/moGrpfeederbind/getMoGrpDetailsTable");
        menu.addAuthority("select", "smt/smtEquipManage/moGrpfeederbind/getMoGrpLpnDetailsTable");
        menu.addAuthority("select", "smt/smtEquipManage/moGrpfeederbind/moGrpSummaryBindInfo");
        menu.addAuthority("select", "smt/smtEquipManage/moGrpfeederbind/getRecommendInfo");
        menu.addAuthority("select", "smt/smtEquipManage/moGrpfeederbind/getRowInfo");
        this.add(menu);

        rPrefix = "smt1250.002";
        // Each of the unbinding, single-LPN unbinding, scraper, stencil and third-party tray
        // unbinding pages registers exactly one select path, named after its operation.
        menu = new MenuDto(rPrefix, 4, "供料器解绑", "i", "smt/smtPdaFeederUnbinding", "", false, true, false, "smt", "smt1250");
        menu.addAuthority("select", "smt/smtEquipManage/feederUnbinding");
        this.add(menu);

        rPrefix = "smt1250.003";
        menu = new MenuDto(rPrefix, 8, "单LPN解绑", "i", "smt/smtPdaOneLpnUnbind", "", false, true, false, "smt", "smt1250");
        menu.addAuthority("select", "smt/smtEquipManage/oneLpnUnbind");
        this.add(menu);

        rPrefix = "smt1250.004" ;
        menu = new MenuDto(rPrefix, 12, " 配送核对", "i", "smt/smtPdaDeliveryCheck", "", false, true, false, "smt", "smt1250");
        // These delivery-check paths sit directly under smtEquipManage, so scanLpnFindSub and
        // selectSub are named at that level and not below deliveryCheck.
        menu.addAuthority("select", "smt/smtEquipManage/deliveryCheck");
        menu.addAuthority("select", "smt/smtEquipManage/scanLpnFindSub");
        menu.addAuthority("select", "smt/smtEquipManage/selectSub");
        menu.addAuthority("select", "smt/smtEquipManage/getFeederCheckTableDt");
        this.add(menu);

        rPrefix = "smt1250.005" ;
        menu = new MenuDto(rPrefix, 16, " 刮刀上线", "i", "smt/smtPdaScraperOnline", "", false, true, false, "smt", "smt1250");
        menu.addAuthority("select", "smt/smtEquipManage/scraperOnline");
        this.add(menu);

        rPrefix = "smt1250.006" ;
        menu = new MenuDto(rPrefix, 20, " 刮刀下线", "i", "smt/smtPdaScraperOffline", "", false, true, false, "smt", "smt1250");
        menu.addAuthority("select", "smt/smtEquipManage/scraperOffline");
        this.add(menu);

        rPrefix = "smt1250.007" ;
        menu = new MenuDto(rPrefix, 24, "钢网上线", "i", "smt/smtPdaSteelMeshOnline", "", false, true, false, "smt", "smt1250");
        menu.addAuthority("select", "smt/smtEquipManage/steelMeshOnline");
        this.add(menu);

        rPrefix = "smt1250.008" ;
        menu = new MenuDto(rPrefix, 28, "钢网下线", "i", "smt/smtPdaSteelMeshOffline", "", false, true, false, "smt", "smt1250");
        menu.addAuthority("select", "smt/smtEquipManage/steelMeshOffline");
        this.add(menu);

        rPrefix = "smt1250.010" ;
        menu = new MenuDto(rPrefix, 32, "第三方系统TRAY盘器件绑定", "i", "smt/smtPdaThirdTrayBind", "", false, true, false, "smt", "smt1250");
        // Third-party tray binding follows the feeding pages' pattern of confirm plus select on
        // the base path, while its unbinding counterpart below has select only.
        menu.addAuthority("confirm", "smt/smtEquipManage/thirdTrayBind");
        menu.addAuthority("select", "smt/smtEquipManage/thirdTrayBind");
        menu.addAuthority("select", "smt/smtEquipManage/thirdTrayBind/scanLpnFindMo");
        this.add(menu);

        rPrefix = "smt1250.011" ;
        menu = new MenuDto(rPrefix, 36, "第三方系统TRAY盘器件解绑", "i", "smt/smtPdaThirdTrayUnbind", "", false, true, false, "smt", "smt1250");
        menu.addAuthority("select", "smt/smtEquipManage/thirdTrayUnbind");
        this.add(menu);



        rPrefix = "smt1350";
        // Other-management folder, second argument 24.
        menu = new MenuDto(rPrefix, 24, "其它管理", "m", "", "pg-icon-qitaguanli", true, true, true, "smt", "smt1000");
        this.add(menu);

        rPrefix = "smt1350.001";
        // Whole-LPN borrowing. Its lookups are named with a Borrow suffix directly under
        // smtOtherManage rather than below the wholeLpnBorrow path.
        menu = new MenuDto(rPrefix, 1, "SMT类整LPN借料", "i", "smt/smtPdaWholeLpnBorrow", "", false, true, false, "smt", "smt1350");
        menu.addAuthority("select", "smt/smtOtherManage/wholeLpnBorrow");
        menu.addAuthority("select", "smt/smtOtherManage/lpnBorrowScanLpnFindPosCodeT");
        menu.addAuthority("select", "smt/smtOtherManage/getSubCodeInDevBorrow");
        menu.addAuthority("select", "smt/smtOtherManage/getPosCodeInSubCodeBorrow");
        this.add(menu);

        rPrefix = "smt1350.002";
        menu = new MenuDto(rPrefix, 1, "SMT类部分LPN借料", "i", "smt/smtPdaPartLpnBorrow", "", false, true, false, "smt", "smt1350");
        menu.addAuthority("select", "smt/smtOtherManage/partLpnBorrow");
        menu.addAuthority("select", "smt/smtOtherManage/partBorrowGetBsLocalPrm");
        // partBorrowUpdateBsLocalPrm is the only modify entry in this folder; every other smt1350
        // path is select.
        menu.addAuthority("modify", "smt/smtOtherManage/partBorrowUpdateBsLocalPrm");
        this.add(menu);

        rPrefix = "smt1350.004";
        menu = new MenuDto(rPrefix, 12, "混合LPN分拆", "i", "smt/smtPdaMixLpnSplit", "", false, true, false, "smt", "smt1350");
        menu.addAuthority("select", "smt/smtOtherManage/mixLpnSplit");
        menu.addAuthority("select", "smt/smtOtherManage/cheLpnAndMixList");
        this.add(menu);

        rPrefix = "smt1350.006" ;
        // One-by-one inspection against the placement table. Its sub-paths hang under mtrllocIpqc,
        // and all are select.
        menu = new MenuDto(rPrefix, 20, "排位表逐一巡检", "i", "smt/smtPdaMtrllocIpqc", "", false, true, false, "smt", "smt1350");
        menu.addAuthority("select", "smt/smtOtherManage/mtrllocIpqc");
        menu.addAuthority("select", "smt/smtOtherManage/mtrllocIpqc/selectSub");
        menu.addAuthority("select", "smt/smtOtherManage/mtrllocIpqc/scanLpnFindMo");
        menu.addAuthority("select", "smt/smtOtherManage/mtrllocIpqc/queryPosDetail");
        menu.addAuthority("select", "smt/smtOtherManage/mtrllocIpqc/getCurPosInfos");
        this.add(menu);



        rPrefix = "smt8000";
        // Dashboard folder with second argument 800, far above the 1 to 24 used by the operational
        // folders.
        menu = new MenuDto(rPrefix, 800, "看板管理", "m", "", "", true, true, true, "smt", "smt1000");
        this.add(menu);

        rPrefix = "smt8000.002";
        menu = new MenuDto(rPrefix, 4, "工单供料器绑定进度看板", "i", "smt/smtFeederBindingProgBoard", "", true, false, false, "smt", "smt8000");
        // Binding-progress board: the class form is limited to select and export, plus /getPlData.
        // Every model-backed report under smt8050 uses the same select-and-export list.
        menu.addAuthority(SmtFeederBindingProgBoardModel.class, new String[]{"select","export"});
        menu.addAuthority("select", SmtFeederBindingProgBoardModel.class, "/getPlData");
        this.add(menu);



        rPrefix = "smt8000.001";
        // Line-head board, built after smt8000.002 although its second argument is 1. It lists
        // smtDashBoardManage reads under select, dealExce under modify, and addExce and
        // modifyMoCode under add.
        menu = new MenuDto(rPrefix, 1, "SMT类拉头看板", "i", "smt/smtLineBoard", "", true, false, false, "smt", "smt8000");
        menu.addAuthority("select", "smt/smtDashBoardManage/getLineData");
        menu.addAuthority("select", "smt/smtDashBoardManage/getExce");
        menu.addAuthority("select", "smt/smtDashBoardManage/getExceListHandle");
        menu.addAuthority("select", "smt/smtDashBoardManage/getExceListNotHandle");
        menu.addAuthority("select", "smt/smtDashBoardManage/queryMoCode");
        menu.addAuthority("select", "smt/smtDashBoardManage/getMoList");
        menu.addAuthority("select", "smt/smtDashBoardManage/checkMoStat");
        menu.addAuthority("select", "smt/smtDashBoardManage/checkMoStatNew");
        menu.addAuthority("select", "smt/smtDashBoardManage/getMoTfStatReady");
        menu.addAuthority("select", "smt/smtDashBoardManage/getLineMoInfo");
        menu.addAuthority("select", "smt/smtIntelligenceTran/select");
        menu.addAuthority("modify", "smt/smtDashBoardManage/dealExce");
        menu.addAuthority("add", "smt/smtDashBoardManage/addExce");
        menu.addAuthority("add", "smt/smtDashBoardManage/modifyMoCode");
        this.add(menu);

        rPrefix = "smt8000.003";
        // Board for lines without a placement table. It carries a subset of the line board's
        // paths, with getNotRankLineData and notRankCheckMoStat in place of getLineData and
        // checkMoStat.
        menu = new MenuDto(rPrefix, 2, "SMT类无排位表拉头看板", "i", "smt/smtNotRankLineBoard", "", true, false, false, "smt", "smt8000");
        menu.addAuthority("select", "smt/smtDashBoardManage/getNotRankLineData");
        menu.addAuthority("select", "smt/smtDashBoardManage/getExce");
        menu.addAuthority("select", "smt/smtDashBoardManage/queryMoCode");
        menu.addAuthority("select", "smt/smtDashBoardManage/getMoList");
        menu.addAuthority("select", "smt/smtDashBoardManage/notRankCheckMoStat");
        menu.addAuthority("select", "smt/smtIntelligenceTran/select");
        menu.addAuthority("modify", "smt/smtDashBoardManage/dealExce");
        menu.addAuthority("add", "smt/smtDashBoardManage/addExce");
        menu.addAuthority("add", "smt/smtDashBoardManage/modifyMoCode");
        this.add(menu);



        rPrefix = "smt8050";
        // Report folder with second argument 805, just above the 800 of the board folder.
        menu = new MenuDto(rPrefix, 805, "报表管理", "m", "", "", true, true, true, "smt", "smt1000");
        this.add(menu);


        rPrefix = "smt8050.003";
        menu = new MenuDto(rPrefix, 8, "设备程序比较查询", "i", "smt/smtDevPgmEqQuery", "", true, false, false, "smt", "smt8050");
        // Device-program comparison: select and export for the class, plus one named lookup,
        // /getDevPgmEqList.
        menu.addAuthority(SmtDevPgmEqQueryModel.class, new String[]{"select","export"});
        menu.addAuthority("select", SmtDevPgmEqQueryModel.class, "/getDevPgmEqList");
        this.add(menu);


        rPrefix = "smt8050.006";
        menu = new MenuDto(rPrefix, 20, "工单物料抛料率报表", "i", "smt/smtMoMtrlLossRateQuery", "", true, false, false, "smt", "smt8050");
        // Work-order material loss-rate report. Like several reports below, it has only the
        // class-wide select-and-export entry and no named suffix.
        menu.addAuthority(SmtMoMtrlLossRateQueryModel.class,new String[]{"select","export"});
        this.add(menu);

        rPrefix = "smt8050.007";
        menu = new MenuDto(rPrefix, 24, "供料器统计抛料率报表", "i", "smt/smtSpareFeederLossRateQuery", "", true, false, false, "smt", "smt8050");
        menu.addAuthority(SmtSpareFeederLossRateQueryModel.class,new String[]{"select","export"});
        this.add(menu);

        rPrefix = "smt8050.008";
        menu = new MenuDto(rPrefix, 28, "供料器质量报表", "i", "smt/smtSpareFeederQualityQuery", "", true, false, false, "smt", "smt8050");
        menu.addAuthority(SmtSpareFeederQualityQueryModel.class,new String[]{"select","export"});
        this.add(menu);

        rPrefix = "smt8050.009";
        menu = new MenuDto(rPrefix, 32, "换线报表", "i", "smt/smtChaLineQuery", "", true, false, false, "smt", "smt8050");
        menu.addAuthority(SmtChaLineQueryModel.class,new String[]{"select","export"});
        // The line-change report adds /getRsResult and /getDetail, both under select.
        menu.addAuthority("select",SmtChaLineQueryModel.class,"/getRsResult");
        menu.addAuthority("select",SmtChaLineQueryModel.class,"/getDetail");
        this.add(menu);

        rPrefix = "smt8050.011";
        menu = new MenuDto(rPrefix, 40, "设备稼动率报表", "i", "smt/smtDevActivationQuery", "", true, false, false, "smt", "smt8050");
        menu.addAuthority(SmtDevActivationQueryModel.class,new String[]{"select","export"});
        this.add(menu);

        rPrefix = "smt8050.014";
        menu = new MenuDto(rPrefix, 52, "工单抛料趋势报表", "i", "smt/smtMoMttQuery", "", true, false, false, "smt", "smt8050");
        menu.addAuthority(SmtMoMttQueryModel.class,new String[]{"select","export"});
        // The loss-trend report adds /getCreatedDate under select.
        menu.addAuthority("select",SmtMoMttQueryModel.class,"/getCreatedDate");
        this.add(menu);

        rPrefix = "smt8050.016";
        menu = new MenuDto(rPrefix, 60, "设备OEE报表", "i", "smt/smtDevOeeQuery", "", true, false, false, "smt", "smt8050");
        menu.addAuthority(SmtDevOeeQueryModel.class,new String[]{"select","export"});
        this.add(menu);

        rPrefix = "smt8050.017";
        menu = new MenuDto(rPrefix, 64, "SMT类产线效率报表", "i", "smt/smtPlEfficiencyQuery", "", true, false, false, "smt", "smt8050");
        menu.addAuthority(SmtPlEfficiencyQueryModel.class,new String[]{"select","export"});
        this.add(menu);

        rPrefix = "smt8050.018";
        menu = new MenuDto(rPrefix, 68, "产能趋势报表", "i", "smt/smtStdCyQuery", "", true, false, false, "smt", "smt8050");
        menu.addAuthority(SmtStdCyQueryModel.class,new String[]{"select","export"});
        this.add(menu);

        rPrefix = "smt8050.019" ;
        menu = new MenuDto(rPrefix, 72, "抛料率报表", "i", "smt/smtLossRateQuery", "", true, false, false, "smt", "smt8050");
        menu.addAuthority(SmtLossRateQueryModel.class,new String[]{"select","export"});
        this.add(menu);

        rPrefix = "smt8050.020" ;
        menu = new MenuDto(rPrefix, 76, "产线产能报表", "i", "smt/smtPlStdQuery", "", true, false, false, "smt", "smt8050");
        menu.addAuthority(SmtPlStdQueryModel.class,new String[]{"select","export"});
        // The line-capacity report adds /getProdPlDiagrams under select.
        menu.addAuthority("select",SmtPlStdQueryModel.class,"/getProdPlDiagrams");
        this.add(menu);


        rPrefix = "smt8050.022";
        menu = new MenuDto(rPrefix, 84, "设备转产查询", "i", "smt/smtDevTfQuery", "", true, false, false, "smt", "smt8050");
        menu.addAuthority(SmtDevTfQueryModel.class,new String[]{"select","export"});
        // Device transfer query. Beyond its select-and-export list, it carries /cancelTf under
        // confirm, one of only two report suffixes that are not select.
        menu.addAuthority("confirm", SmtDevTfQueryModel.class, "/cancelTf");
        this.add(menu);

        rPrefix = "smt8050.026" ;
        menu = new MenuDto(rPrefix, 97, "设备指令对接队列查询", "i", "smt/smtDevQueueQuery", "", true, false, false, "smt", "smt8050");
        menu.addAuthority(SmtDevQueueQueryModel.class,new String[]{"select","export"});
        // Device command queue query. /compelDelete under modify is the other non-select report
        // suffix, next to /cancelTf above.
        menu.addAuthority("modify", SmtDevQueueQueryModel.class, "/compelDelete");
        this.add(menu);

        rPrefix = "smt8050.027";
        menu = new MenuDto(rPrefix, 101, "工装日志查询", "i", "smt/smtFrockLogQuery", "", true, false, false, "smt", "smt8050");
        // Fixture log query, the last entry built. A new report needs its own id and second
        // argument. The values used under smt8050 run 8, 20, 24, 28, 32, 40, 52, 60, 64, 68, 72,
        // 76, 84, 97 and 101.
        menu.addAuthority(SmtFrockLogQueryModel.class,new String[]{"select","export"});
        this.add(menu);
    }
}
