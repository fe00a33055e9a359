/*
 * Builds the menu tree and the permission entries of the bs module, all inside the constructor,
 * and passes each node to the inherited add method. Each node is a MenuDto built from a code, a
 * sort number, a label, a type letter ("m" or "i"), a page path, an icon, three booleans, a module
 * tag and a parent code. Item nodes then receive authority entries through addAuthority, and a few
 * receive flag setters or remove calls, before add is called. Each group node is added before the
 * items that name it as their parent. One local variable is reused for every node, so a node's
 * setup has to finish before the next constructor call replaces it.
 */
package com.renvevex.ims.bs.dbinit.dml;

import com.renvevex.ims.bs.model.BsAgvApiLogModel;
import com.renvevex.ims.bs.model.BsAgvAreaLpnMdModel;
import com.renvevex.ims.bs.model.BsAgvAreaModel;
import com.renvevex.ims.bs.model.BsAgvCtuApplyModel;
import com.renvevex.ims.bs.model.BsAgvLpnMdModel;
import com.renvevex.ims.bs.model.BsAgvLpnPointModel;
import com.renvevex.ims.bs.model.BsAgvLpnStorelocModel;
import com.renvevex.ims.bs.model.BsAgvMapModel;
import com.renvevex.ims.bs.model.BsAgvMdLpnMdModel;
import com.renvevex.ims.bs.model.BsAgvMdModel;
import com.renvevex.ims.bs.model.BsAgvPickdeskModel;
import com.renvevex.ims.bs.model.BsAgvPointModel;
import com.renvevex.ims.bs.model.BsAgvRcsModel;
import com.renvevex.ims.bs.model.BsAgvRcsTaskModel;
import com.renvevex.ims.bs.model.BsAgvSceneConfigModel;
import com.renvevex.ims.bs.model.BsAgvSceneModel;
import com.renvevex.ims.bs.model.BsAgvStorelocPrelockModel;
import com.renvevex.ims.bs.model.BsAgvTaskQueueModel;
import com.renvevex.ims.bs.model.BsApsPlSchedModel;
import com.renvevex.ims.bs.model.BsApsWpSchedModel;
import com.renvevex.ims.bs.model.BsBomCompareModel;
import com.renvevex.ims.bs.model.BsBomModel;
import com.renvevex.ims.bs.model.BsCadModel;
import com.renvevex.ims.bs.model.BsCalModel;
import com.renvevex.ims.bs.model.BsClientPrinterModel;
import com.renvevex.ims.bs.model.BsCltHdModel;
import com.renvevex.ims.bs.model.BsCodeHdModel;
import com.renvevex.ims.bs.model.BsComplexMtrlHdModel;
import com.renvevex.ims.bs.model.BsCountryModel;
import com.renvevex.ims.bs.model.BsCurrencyModel;
import com.renvevex.ims.bs.model.BsCustLbModel;
import com.renvevex.ims.bs.model.BsCustModel;
import com.renvevex.ims.bs.model.BsDevMdModel;
import com.renvevex.ims.bs.model.BsDevModel;
import com.renvevex.ims.bs.model.BsDevTypeModel;
import com.renvevex.ims.bs.model.BsDingModel;
import com.renvevex.ims.bs.model.BsDnLocModel;
import com.renvevex.ims.bs.model.BsDocLogModel;
import com.renvevex.ims.bs.model.BsDryBeModel;
import com.renvevex.ims.bs.model.BsDryLvModel;
import com.renvevex.ims.bs.model.BsEmpModel;
import com.renvevex.ims.bs.model.BsEmpShiftModel;
import com.renvevex.ims.bs.model.BsExceDocHandleModel;
import com.renvevex.ims.bs.model.BsExceDocModel;
import com.renvevex.ims.bs.model.BsExceDocQueryModel;
import com.renvevex.ims.bs.model.BsExceDocToBeProcessedBoardModel;
import com.renvevex.ims.bs.model.BsExceModel;
import com.renvevex.ims.bs.model.BsExceQueueNotifyQueryModel;
import com.renvevex.ims.bs.model.BsExceTemplateModel;
import com.renvevex.ims.bs.model.BsExceTypeModel;
import com.renvevex.ims.bs.model.BsFaultItemModel;
import com.renvevex.ims.bs.model.BsFaultTypeModel;
import com.renvevex.ims.bs.model.BsFileDirModel;
import com.renvevex.ims.bs.model.BsFileModel;
import com.renvevex.ims.bs.model.BsFixtpModel;
import com.renvevex.ims.bs.model.BsGlobalPrmModel;
import com.renvevex.ims.bs.model.BsGopModel;
import com.renvevex.ims.bs.model.BsIdQrcodeModel;
import com.renvevex.ims.bs.model.BsImgDirModel;
import com.renvevex.ims.bs.model.BsImgModel;
import com.renvevex.ims.bs.model.BsImpModel;
import com.renvevex.ims.bs.model.BsInspectLocModel;
import com.renvevex.ims.bs.model.BsItemModel;
import com.renvevex.ims.bs.model.BsLabelRuleHdModel;
import com.renvevex.ims.bs.model.BsLabelTempModel;
import com.renvevex.ims.bs.model.BsLbFieldRelHdModel;
import com.renvevex.ims.bs.model.BsLbeleModel;
import com.renvevex.ims.bs.model.BsLbeleRepModel;
import com.renvevex.ims.bs.model.BsLbpoolModel;
import com.renvevex.ims.bs.model.BsLbruleModel;
import com.renvevex.ims.bs.model.BsLbtypeModel;
import com.renvevex.ims.bs.model.BsLbtypeSpclModel;
import com.renvevex.ims.bs.model.BsLogModel;
import com.renvevex.ims.bs.model.BsLotnoRegModel;
import com.renvevex.ims.bs.model.BsLpnRegDetailsModel;
import com.renvevex.ims.bs.model.BsLpnRegPackModel;
import com.renvevex.ims.bs.model.BsLpnRegReturnModel;
import com.renvevex.ims.bs.model.BsLpnRegSimpleModel;
import com.renvevex.ims.bs.model.BsLpnStockModel;
import com.renvevex.ims.bs.model.BsMfModel;
import com.renvevex.ims.bs.model.BsMoGeneralModel;
import com.renvevex.ims.bs.model.BsMoLbtypeModel;
import com.renvevex.ims.bs.model.BsMoMasModel;
import com.renvevex.ims.bs.model.BsMoMnMtoolRequireChangeModel;
import com.renvevex.ims.bs.model.BsMoMnMtrlQueryModel;
import com.renvevex.ims.bs.model.BsMoMnPostRequireChangeModel;
import com.renvevex.ims.bs.model.BsMoMpQueryModel;
import com.renvevex.ims.bs.model.BsMoMtrlMergeQueryModel;
import com.renvevex.ims.bs.model.BsMoNotImsModel;
import com.renvevex.ims.bs.model.BsMoPqtyAdjustModel;
import com.renvevex.ims.bs.model.BsMoPrewkscfmModel;
import com.renvevex.ims.bs.model.BsMoRequireChangeModel;
import com.renvevex.ims.bs.model.BsMoSmtModel;
import com.renvevex.ims.bs.model.BsMpworkModel;
import com.renvevex.ims.bs.model.BsMpworkTypeModel;
import com.renvevex.ims.bs.model.BsMsdLvModel;
import com.renvevex.ims.bs.model.BsMsdSiModel;
import com.renvevex.ims.bs.model.BsMsdbeModel;
import com.renvevex.ims.bs.model.BsMtoolMdModel;
import com.renvevex.ims.bs.model.BsMtoolModel;
import com.renvevex.ims.bs.model.BsMtoolTypeModel;
import com.renvevex.ims.bs.model.BsMtrlLpnStockModel;
import com.renvevex.ims.bs.model.BsMtrlModel;
import com.renvevex.ims.bs.model.BsMtrlPreworkModel;
import com.renvevex.ims.bs.model.BsMtrlReplModel;
import com.renvevex.ims.bs.model.BsMtrlSkuHdModel;
import com.renvevex.ims.bs.model.BsMtrlStencilQueryModel;
import com.renvevex.ims.bs.model.BsMtrlTranInventedModel;
import com.renvevex.ims.bs.model.BsMtrlTranModel;
import com.renvevex.ims.bs.model.BsMtrlTypeModel;
import com.renvevex.ims.bs.model.BsNgAccModel;
import com.renvevex.ims.bs.model.BsNgItemModel;
import com.renvevex.ims.bs.model.BsNgTypeModel;
import com.renvevex.ims.bs.model.BsNomergeMtrlModel;
import com.renvevex.ims.bs.model.BsOlbruleModel;
import com.renvevex.ims.bs.model.BsOrgPrmModel;
import com.renvevex.ims.bs.model.BsOutMnQueryModel;
import com.renvevex.ims.bs.model.BsPhaseModel;
import com.renvevex.ims.bs.model.BsPhasePrmModel;
import com.renvevex.ims.bs.model.BsPlModel;
import com.renvevex.ims.bs.model.BsPostModel;
import com.renvevex.ims.bs.model.BsPrewkItemModel;
import com.renvevex.ims.bs.model.BsPrewkTypeModel;
import com.renvevex.ims.bs.model.BsProInfoModel;
import com.renvevex.ims.bs.model.BsProdLbModel;
import com.renvevex.ims.bs.model.BsProdSopModel;
import com.renvevex.ims.bs.model.BsPtModel;
import com.renvevex.ims.bs.model.BsQueueModel;
import com.renvevex.ims.bs.model.BsRcModel;
import com.renvevex.ims.bs.model.BsShiftModel;
import com.renvevex.ims.bs.model.BsSkuGrpModel;
import com.renvevex.ims.bs.model.BsSkuTypeHdModel;
import com.renvevex.ims.bs.model.BsSlModel;
import com.renvevex.ims.bs.model.BsSpareMdModel;
import com.renvevex.ims.bs.model.BsSpareModel;
import com.renvevex.ims.bs.model.BsSpareTypeModel;
import com.renvevex.ims.bs.model.BsSpcCcntModel;
import com.renvevex.ims.bs.model.BsSpcCmtaModel;
import com.renvevex.ims.bs.model.BsSpcCoefXmedModel;
import com.renvevex.ims.bs.model.BsSpcCoefXmrModel;
import com.renvevex.ims.bs.model.BsSpcCoefXrModel;
import com.renvevex.ims.bs.model.BsSpcCoefXsModel;
import com.renvevex.ims.bs.model.BsSpcExceModel;
import com.renvevex.ims.bs.model.BsSpcRuleModel;
import com.renvevex.ims.bs.model.BsSpcScntModel;
import com.renvevex.ims.bs.model.BsSpcSmtaModel;
import com.renvevex.ims.bs.model.BsSpcStdModel;
import com.renvevex.ims.bs.model.BsSpecsHdModel;
import com.renvevex.ims.bs.model.BsSplPrjModel;
import com.renvevex.ims.bs.model.BsStdCyModel;
import com.renvevex.ims.bs.model.BsStoreModel;
import com.renvevex.ims.bs.model.BsStorelocModel;
import com.renvevex.ims.bs.model.BsStorelocTranModel;
import com.renvevex.ims.bs.model.BsStorerackModel;
import com.renvevex.ims.bs.model.BsStoresubModel;
import com.renvevex.ims.bs.model.BsSupModel;
import com.renvevex.ims.bs.model.BsSwhColourModel;
import com.renvevex.ims.bs.model.BsSwhDevModel;
import com.renvevex.ims.bs.model.BsSwhDmdModel;
import com.renvevex.ims.bs.model.BsSwhRoadwayDevModel;
import com.renvevex.ims.bs.model.BsSwhRoadwayModel;
import com.renvevex.ims.bs.model.BsTcModel;
import com.renvevex.ims.bs.model.BsTeamModel;
import com.renvevex.ims.bs.model.BsTpAttrModel;
import com.renvevex.ims.bs.model.BsTpModel;
import com.renvevex.ims.bs.model.BsUrgentMtrlModel;
import com.renvevex.ims.bs.model.BsUserManageRangeModel;
import com.renvevex.ims.bs.model.BsVmStockModel;
import com.renvevex.ims.bs.model.BsWaitLocModel;
import com.renvevex.ims.bs.model.BsWcModel;
import com.renvevex.ims.bs.model.BsWechatModel;
import com.renvevex.ims.bs.model.BsWecomModel;
import com.renvevex.ims.bs.model.BsWorklvModel;
import com.renvevex.ims.bs.model.BsWorkotModel;
import com.renvevex.ims.bs.model.BsWpModel;
import com.renvevex.ims.bs.model.BsWpWuModel;
import com.renvevex.ims.bs.model.BsWpclApiModel;
import com.renvevex.ims.bs.model.BsWpclBehaviorModel;
import com.renvevex.ims.bs.model.BsWpclCustomCssModel;
import com.renvevex.ims.bs.model.BsWpclDevDataModel;
import com.renvevex.ims.bs.model.BsWpclInstructModel;
import com.renvevex.ims.bs.model.BsWpclJarModel;
import com.renvevex.ims.bs.model.BsWpclLocModel;
import com.renvevex.ims.bs.model.BsWpclLocdefBehaviorModel;
import com.renvevex.ims.bs.model.BsWpclLogModel;
import com.renvevex.ims.bs.model.BsWpclStepModel;
import com.renvevex.ims.bs.model.BsWplanGeneralModel;
import com.renvevex.ims.bs.model.BsWplanMasModel;
import com.renvevex.ims.bs.model.BsWplanModel;
import com.renvevex.ims.bs.model.BsWplanNotImsModel;
import com.renvevex.ims.bs.model.BsWplanPcbModel;
import com.renvevex.ims.bs.model.BsWplanSmtModel;
import com.renvevex.ims.bs.model.BsWpmtoolModel;
import com.renvevex.ims.bs.model.BsWpmtrlModel;
import com.renvevex.ims.bs.model.BsWpparmModel;
import com.renvevex.ims.bs.model.BsWppostModel;
import com.renvevex.ims.bs.model.BsWruleModel;
import com.renvevex.ims.bs.model.BsWuModel;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.web.util.BaseImsMenuDml;
import com.renvevex.ims.fa.web.util.MenuDto;

@DbMetaData
public class ImsMenuDml extends BaseImsMenuDml {

    /**
     * The annotation silences compiler deprecation warnings for calls made inside this
     * constructor. It has no effect on which nodes are built or how they are built, so removing it
     * would only bring the warnings back.
     */
    @SuppressWarnings("deprecation")
    public ImsMenuDml() {
        // The null initial value is never read, because the first use assigns a new MenuDto. From
        // then on the same local is reassigned for every node. A setter or addAuthority call
        // intended for one node must therefore appear before the next "menuDto = new MenuDto("
        // line, or it attaches to the wrong node.
        MenuDto menuDto = null;
        //制造运营基础平台
        menuDto = new MenuDto("bs1000",10,"制造运营基础平台","m","","pg-icon-bs",true,
                true,true,"bs","");
        // The root group bs1000 has an empty parent code and the icon "pg-icon-bs". Every "m" node
        // below passes "bs1000" as its parent, and so do the three stand-alone "i" nodes bs0110,
        // bs0111 and bs0114 near the end. Group nodes pass an empty path and the booleans true,
        // true, true, except bs2399, which passes true, true, false.
        add(menuDto);
        //供需维护
        menuDto = new MenuDto("bs0102",10,"供需维护","m","","",true,
                true,true,"bs","bs1000");
        // The supply and demand group bs0102 is added before its seven items, so the parent code
        // "bs0102" that they pass refers to a node that has already been handed to add.
        add(menuDto);
        // An item code is its parent code plus a dot and a three-digit suffix, so "bs0102.001"
        // sits under "bs0102". The second argument is a separate sort number; in this group it
        // runs 1, 4, 8, 12, 16, 20, 24. Ordinary page items pass type "i", a path such as
        // "bs/bsCountry", an empty icon and the booleans true, false, false.
        menuDto = new MenuDto("bs0102.001",1,"国家地区维护","i","bs/bsCountry","",true,
                false,false,"bs","bs0102");
        // setSupportOrg(false) is called on exactly three entries: this country entry, the
        // currency entry that follows, and the document code rule entry bs0111. Every other entry
        // is left with whatever value MenuDto holds after construction.
        menuDto.setSupportOrg(false);
        // This one-argument form of addAuthority takes only the model class and lists no operation
        // names. Compare bs1050.001, where the same method receives an explicit String array of
        // operations.
        menuDto.addAuthority(BsCountryModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs0102.002",4,"币别维护","i","bs/bsCurrency","",true,
                false,false,"bs","bs0102");
        menuDto.setSupportOrg(false);
        menuDto.addAuthority(BsCurrencyModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs0102.003",8,"客户维护","i","bs/bsCust","",true,
                false,false,"bs","bs0102");
        menuDto.addAuthority(BsCustModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs0102.004",12,"供应商维护","i","bs/bsSup","",true,
                false,false,"bs","bs0102");
        // The three-argument form ties an operation name to a path suffix on the model: "confirm"
        // maps to "/supCert" and "unsubmit" maps to "/reSupCert". These two calls sit alongside
        // the class-level call on BsSupModel. The operation names confirm and unsubmit appear
        // again only on the overtime and non-production plan entries under bs2100.
        menuDto.addAuthority("confirm", BsSupModel.class,"/supCert");// 确认按钮权限
        menuDto.addAuthority("unsubmit", BsSupModel.class,"/reSupCert");// 重新认证按钮权限
        menuDto.addAuthority(BsSupModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs0102.005",16,"制造商维护","i","bs/bsMf","",true,
                false,false,"bs","bs0102");
        menuDto.addAuthority(BsMfModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs0102.006",20,"承运商维护","i","bs/bsTc","",true,
                false,false,"bs","bs0102");
        menuDto.addAuthority(BsTcModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs0102.007",24,"送货预约地点维护","i","bs/bsDnLoc","",true,
                false,false,"bs","bs0102");
        menuDto.addAuthority(BsDnLocModel.class);
        add(menuDto);
        //标签打印维护
        menuDto = new MenuDto("bs1050",35,"标签打印维护","m","","",true,
                true,true,"bs","bs1000");
        // The label printing group bs1050 uses sort number 35. That places it between the supply
        // and demand group (10) and the material group (36) by number, and this matches the order
        // in which they are written.
        add(menuDto);
        menuDto = new MenuDto("bs1050.001",1,"图片库维护","i","bs/bsImg","",true,
                false,false,"bs","bs1050");
        // The image entry passes an array that limits BsImgModel to select, add and delete. It
        // then adds "/getImg" under select. The image directory model receives the same three
        // operations, so this one page carries authority entries for two model classes.
        menuDto.addAuthority(BsImgModel.class,new String[] {"select","add","delete"});
        menuDto.addAuthority("select",BsImgModel.class,"/getImg");
        menuDto.addAuthority(BsImgDirModel.class,new String[] {"select","add","delete"});
        add(menuDto);
        menuDto = new MenuDto("bs1050.002",4,"标签打印模板维护","i","bs/bsLabelTemp","",true,
                false,false,"bs","bs1050");
        // Two extra select paths, "/getVariables" and "/getLabelData", are registered before the
        // class-level call. That class-level call passes the array select, add, delete and modify,
        // which adds modify compared with the image entry.
        menuDto.addAuthority("select",BsLabelTempModel.class,"/getVariables");
        menuDto.addAuthority("select",BsLabelTempModel.class,"/getLabelData");
        menuDto.addAuthority(BsLabelTempModel.class,new String[] {"select","add","delete","modify"});
        add(menuDto);
        menuDto = new MenuDto("bs1050.003",8,"远程打印机维护","i","bs/bsClientPrinter","",true,
                false,false,"bs","bs1050");
        // Of the three items in the label printing group, only the remote printer entry includes
        // "export" in its operation array. It is also the only one of the three that registers no
        // path-specific call.
        menuDto.addAuthority(BsClientPrinterModel.class,new String[] {"select","add","delete","modify","export"});
        add(menuDto);
        //物料维护
        menuDto = new MenuDto("bs1100",36,"物料维护","m","","",true,
                true,true,"bs","bs1000");
        // The material group bs1100 holds fifteen items, with suffixes .001 to .016 apart from
        // .015's neighbour order described below. Its sort numbers do not follow either the
        // suffixes or the written order, so position is decided by the second argument and not by
        // where an entry sits in the code.
        add(menuDto);
        menuDto = new MenuDto("bs1100.001",1,"湿敏元件级别维护","i","bs/bsMsdLv","",true,
                false,false,"bs","bs1100");
        menuDto.addAuthority(BsMsdLvModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs1100.002",4,"湿敏元件尺寸维护","i","bs/bsMsdSi","",true,
                false,false,"bs","bs1100");
        menuDto.addAuthority(BsMsdSiModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs1100.003",7,"湿敏元件烘烤条件维护","i","bs/bsMsdbe","",true,
                false,false,"bs","bs1100");
        menuDto.addAuthority(BsMsdbeModel.class);
        add(menuDto);
        // Suffix .015 takes sort number 8 and .016 takes 9. These slot between .003 (7) and .004
        // (10), even though both are written right after .003. When adding an item here, pick the
        // sort number for position and the suffix for a unique code, because the two are not
        // linked in this group.
        menuDto = new MenuDto("bs1100.015",8,"湿度等级维护","i","bs/bsDryLv","",true,
                false,false,"bs","bs1100");
        menuDto.addAuthority(BsDryLvModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs1100.016",9,"湿度范围等级维护","i","bs/bsDryBe","",true,
                false,false,"bs","bs1100");
        menuDto.addAuthority(BsDryBeModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs1100.004",10,"前加工类型维护","i","bs/bsMpworkType","",true,
                false,false,"bs","bs1100");
        menuDto.addAuthority(BsMpworkTypeModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs1100.005",13,"前加工标准维护","i","bs/bsMpwork","",true,
                false,false,"bs","bs1100");
        menuDto.addAuthority(BsMpworkModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs1100.007",19,"物料分类维护","i","bs/bsMtrlType","",true,
                false,false,"bs","bs1100");
        menuDto.addAuthority(BsMtrlTypeModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs1100.008",22,"物料信息维护","i","bs/bsMtrl","",true,
                false,false,"bs","bs1100");
        menuDto.addAuthority(BsMtrlModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs1100.009",25,"组合板维护","i","bs/bsComplexMtrlHd","",true,
                false,false,"bs","bs1100");
        menuDto.addAuthority(BsComplexMtrlHdModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs1100.010",28,"不合并物料维护","i","bs/bsNomergeMtrl","",true,
                false,false,"bs","bs1100");
        menuDto.addAuthority(BsNomergeMtrlModel.class);
        add(menuDto);
        // bs1100.006 is written after .010 (sort 28) but carries 16, which lies between .005 (13)
        // and .007 (19). Likewise .013 below uses 23, just after .008 (22), and .014 uses 14, just
        // after .005 (13).
        menuDto = new MenuDto("bs1100.006",16,"SKU类型维护","i","bs/bsSkuTypeHd","",true,
                false,false,"bs","bs1100");
        menuDto.addAuthority(BsSkuTypeHdModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs1100.011",31,"加急物料维护","i","bs/bsUrgentMtrl","",true,
                false,false,"bs","bs1100");
        menuDto.addAuthority(BsUrgentMtrlModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs1100.012",34,"LED配比方案维护","i","bs/bsSkuGrp","",true,
                false,false,"bs","bs1100");
        menuDto.addAuthority(BsSkuGrpModel.class);
        add(menuDto);
        // With sort 23, the material SKU entry falls directly after material info (22) and before
        // the combined board entry (25), even though it is written near the end of the group.
        menuDto = new MenuDto("bs1100.013",23,"物料SKU维护","i","bs/bsMtrlSkuHd","",true,
                false,false,"bs","bs1100");
        menuDto.addAuthority(BsMtrlSkuHdModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs1100.014",14,"规格维护","i","bs/bsSpecsHd","",true,
                false,false,"bs","bs1100");
        menuDto.addAuthority(BsSpecsHdModel.class);
        add(menuDto);
        //原材料标签维护
        menuDto = new MenuDto("bs1200",40,"原材料标签维护","m","","",true,
                true,true,"bs","bs1000");
        // The raw-material label group bs1200 uses sort 40. Its eight items step through sort
        // numbers 1, 4, 7, 10, 13, 16, 19, 22, which is a step of three, unlike the step of four
        // used by most other groups.
        add(menuDto);
        menuDto = new MenuDto("bs1200.001",1,"标签字段对照码维护","i","bs/bsLbFieldRelHd","",true,
                false,false,"bs","bs1200");
        menuDto.addAuthority(BsLbFieldRelHdModel.class);
        add(menuDto);
        // The label rule entry registers "/getLabelFieldRel" under select. The QR-code rule entry
        // that follows registers the same suffix against its own model class, BsIdQrcodeModel,
        // rather than against BsLabelRuleHdModel.
        menuDto = new MenuDto("bs1200.002",4,"标签规则维护","i","bs/bsLabelRuleHd","",true,
                false,false,"bs","bs1200");
        menuDto.addAuthority(BsLabelRuleHdModel.class);
        menuDto.addAuthority("select",BsLabelRuleHdModel.class,"/getLabelFieldRel");
        add(menuDto);
        menuDto = new MenuDto("bs1200.003",7,"标签二维码规则维护","i","bs/bsIdQrcode","",true,
                false,false,"bs","bs1200");
        menuDto.addAuthority(BsIdQrcodeModel.class);
        menuDto.addAuthority("select",BsIdQrcodeModel.class,"/getLabelFieldRel");
        add(menuDto);
        menuDto = new MenuDto("bs1200.004",10,"详细序列LPN注册维护","i","bs/bsLpnRegDetails","",true,
                false,false,"bs","bs1200");
        // Each LPN registration entry adds "/getPrintData" under select and "/updatePrintData"
        // under add. The detailed and simple entries pass select, add, delete and export. The
        // return entry adds import to that list. The container entry uses the one-argument form
        // with no array.
        menuDto.addAuthority(BsLpnRegDetailsModel.class,new String[]{"select","add","delete","export"});
        menuDto.addAuthority("select",BsLpnRegDetailsModel.class,"/getPrintData");
        menuDto.addAuthority("add",BsLpnRegDetailsModel.class,"/updatePrintData");
        add(menuDto);
        menuDto = new MenuDto("bs1200.005",13,"简易序列LPN注册维护","i","bs/bsLpnRegSimple","",true,
                false,false,"bs","bs1200");
        menuDto.addAuthority(BsLpnRegSimpleModel.class,new String[]{"select","add","delete","export"});
        menuDto.addAuthority("select",BsLpnRegSimpleModel.class,"/getPrintData");
        menuDto.addAuthority("add",BsLpnRegSimpleModel.class,"/updatePrintData");
        add(menuDto);
        menuDto = new MenuDto("bs1200.006",16,"客退序列LPN注册维护","i","bs/bsLpnRegReturn","",true,
                false,false,"bs","bs1200");
        menuDto.addAuthority(BsLpnRegReturnModel.class,new String[]{"select","add","delete","import","export"});
        menuDto.addAuthority("select",BsLpnRegReturnModel.class,"/getPrintData");
        menuDto.addAuthority("add",BsLpnRegReturnModel.class,"/updatePrintData");
        add(menuDto);
        menuDto = new MenuDto("bs1200.007",19,"容器LPN注册维护","i","bs/bsLpnRegPack","",true,
                false,false,"bs","bs1200");
        // The container LPN entry takes the one-argument class form, where its three siblings pass
        // explicit arrays. It still repeats the same pair of print paths.
        menuDto.addAuthority(BsLpnRegPackModel.class);
        menuDto.addAuthority("select",BsLpnRegPackModel.class,"/getPrintData");
        menuDto.addAuthority("add",BsLpnRegPackModel.class,"/updatePrintData");
        add(menuDto);
        menuDto = new MenuDto("bs1200.008",22,"物料生产批次注册维护","i","bs/bsLotnoReg","",true,
                false,false,"bs","bs1200");
        // The operation array continues on the next line and lists five names: select, add,
        // delete, export and import. This gives the batch registration entry the same operations
        // as the return LPN entry, in a different order.
        menuDto.addAuthority(BsLotnoRegModel.class,
                new String[]{"select","add","delete","export","import"});
        menuDto.addAuthority("select",BsLotnoRegModel.class,"/getPrintData");
        menuDto.addAuthority("add",BsLotnoRegModel.class,"/updatePrintData");
        add(menuDto);
        //仓储物流维护
        menuDto = new MenuDto("bs1300",44,"仓储物流维护","m","","",true,
                true,true,"bs","bs1000");
        // The warehouse and logistics group bs1300 holds twenty items, .001 to .020. After an
        // initial 1, their sort numbers step by four from 4 up to 76, so .020 gets 4 × 19 = 76.
        add(menuDto);
        menuDto = new MenuDto("bs1300.001",1,"仓库维护","i","bs/bsStore","",true,
                false,false,"bs","bs1300");
        menuDto.addAuthority(BsStoreModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs1300.002",4,"库区维护","i","bs/bsStoresub","",true,
                false,false,"bs","bs1300");
        menuDto.addAuthority(BsStoresubModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs1300.003",8,"货架维护","i","bs/bsStorerack","",true,
                false,false,"bs","bs1300");
        menuDto.addAuthority(BsStorerackModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs1300.004",12,"储位维护","i","bs/bsStoreloc","",true,
                false,false,"bs","bs1300");
        // For storage locations, the select path "/getDsSwh" is registered before the class-level
        // call on BsStorelocModel. Both calls refer to the same model class.
        menuDto.addAuthority("select",BsStorelocModel.class,"/getDsSwh");
        menuDto.addAuthority(BsStorelocModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs1300.005",16,"仓储巷道维护","i","bs/bsSwhRoadway","",true,
                false,false,"bs","bs1300");
        menuDto.addAuthority(BsSwhRoadwayModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs1300.006",20,"仓储巷道指定设备维护","i","bs/bsSwhRoadwayDev","",true,
                false,false,"bs","bs1300");
        menuDto.addAuthority(BsSwhRoadwayDevModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs1300.007",24,"仓储设备型号维护","i","bs/bsSwhDmd","",true,
                false,false,"bs","bs1300");
        menuDto.addAuthority(BsSwhDmdModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs1300.008",28,"仓储设备型号灯色维护","i","bs/bsSwhColour","",true,
                false,false,"bs","bs1300");
        menuDto.addAuthority(BsSwhColourModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs1300.009",32,"仓储设备维护","i","bs/bsSwhDev","",true,
                false,false,"bs","bs1300");
        menuDto.addAuthority(BsSwhDevModel.class);
        // "/updateAndSetMasterAndSub" is filed under modify. Among the path-specific calls in
        // group bs1300, it is the only one that uses modify; the others (getDsSwh, testConnect,
        // checkAgvPointDtUnique) use select.
        menuDto.addAuthority("modify",BsSwhDevModel.class,"/updateAndSetMasterAndSub"); // 设置主从按钮权限
        add(menuDto);
        menuDto = new MenuDto("bs1300.010",36,"容器型号维护","i","bs/bsAgvLpnMd","",true,
                false,false,"bs","bs1300");
        menuDto.addAuthority(BsAgvLpnMdModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs1300.011",40,"拣选台维护","i","bs/bsAgvPickdesk","",true,
                false,false,"bs","bs1300");
        menuDto.addAuthority(BsAgvPickdeskModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs1300.012",44,"RCS维护","i","bs/bsAgvRcs","",true,
                false,false,"bs","bs1300");
        menuDto.addAuthority(BsAgvRcsModel.class);
        // "/testConnect" is registered under the select operation, not modify. A role that holds
        // only select on this model therefore matches this path as well.
        menuDto.addAuthority("select",BsAgvRcsModel.class,"/testConnect");
        add(menuDto);
        menuDto = new MenuDto("bs1300.013",48,"AGV区域维护","i","bs/bsAgvArea","",true,
                false,false,"bs","bs1300");
        menuDto.addAuthority(BsAgvAreaModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs1300.014",52,"AGV地图维护","i","bs/bsAgvMap","",true,
                false,false,"bs","bs1300");
        menuDto.addAuthority(BsAgvMapModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs1300.015",56,"AGV地标维护","i","bs/bsAgvPoint","",true,
                false,false,"bs","bs1300");
        menuDto.addAuthority(BsAgvPointModel.class);
        // The uniqueness check path is filed under select, next to the class-level call on
        // BsAgvPointModel.
        menuDto.addAuthority("select",BsAgvPointModel.class,"/checkAgvPointDtUnique");
        add(menuDto);
        menuDto = new MenuDto("bs1300.016",60,"AGV模型维护","i","bs/bsAgvMd","",true,
                false,false,"bs","bs1300");
        menuDto.addAuthority(BsAgvMdModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs1300.017",64,"AGV场景维护","i","bs/bsAgvScene","",true,
                false,false,"bs","bs1300");
        menuDto.addAuthority(BsAgvSceneModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs1300.018",68,"AGV场景配置维护","i","bs/bsAgvSceneConfig","",true,
                false,false,"bs","bs1300");
        menuDto.addAuthority(BsAgvSceneConfigModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs1300.019",72,"AGV区域指定容器型号维护","i","bs/bsAgvAreaLpnMd","",true,
                false,false,"bs","bs1300");
        menuDto.addAuthority(BsAgvAreaLpnMdModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs1300.020",76,"AGV模型指定容器型号维护","i","bs/bsAgvMdLpnMd","",true,
                false,false,"bs","bs1300");
        menuDto.addAuthority(BsAgvMdLpnMdModel.class);
        add(menuDto);

        // 智能物流管理
        menuDto = new MenuDto("bs1301",45,"智能物流管理","m","","pg-icon-wuliu",true,
                true,true,"bs","bs1000");
        // The smart logistics group bs1301 is the only group node, apart from the root, that
        // passes a non-empty icon ("pg-icon-wuliu"). Its booleans are the same true, true, true as
        // the other groups.
        add(menuDto);
        // The four items of bs1301 pass the booleans false, true, false instead of true, false,
        // false. They also use the two-string form of addAuthority, which takes an operation and a
        // full path such as "bs/bsAgvManage/pdaAgvLpnPoint/bind" with no model class. The query
        // entry bs2400.007 follows the same pattern.
        menuDto = new MenuDto("bs1301.001",1,"容器地标绑定","i","bs/bsPdaAgvLpnPointBind","",false,
                true,false,"bs","bs1301");
        menuDto.addAuthority("select","bs/bsAgvManage/pdaAgvLpnPoint/bind"); // PDA接口权限
        add(menuDto);
        menuDto = new MenuDto("bs1301.002",4,"容器地标解绑","i","bs/bsPdaAgvLpnPointUnbind","",false,
                true,false,"bs","bs1301");
        menuDto.addAuthority("select","bs/bsAgvManage/pdaAgvLpnPoint/unbind"); // PDA接口权限
        add(menuDto);
        menuDto = new MenuDto("bs1301.003",8,"AGV通用配送","i","bs/bsPdaAgvCommonTransport","",false,
                true,false,"bs","bs1301");
        // AGV common transport needs two full paths, "transport" and "checkData", and both are
        // filed under select. Each item in this group therefore carries select as its only
        // operation.
        menuDto.addAuthority("select","bs/bsAgvManage/pdaAgvCommonTransport/transport"); // PDA接口权限
        menuDto.addAuthority("select","bs/bsAgvManage/pdaAgvCommonTransport/checkData"); // PDA接口权限
        add(menuDto);
        menuDto = new MenuDto("bs1301.004",12,"AGV接收确认","i","bs/bsPdaAgvReceiptConfirm","",false,
                true,false,"bs","bs1301");
        menuDto.addAuthority("select","bs/bsAgvManage/pdaAgvReceiptConfirm/receiptConfirm"); // PDA接口权限
        add(menuDto);
        //设备维护
        menuDto = new MenuDto("bs1400",48,"设备维护","m","","",true,
                true,true,"bs","bs1000");
        add(menuDto);
        menuDto = new MenuDto("bs1400.001",1,"设备分类维护","i","bs/bsDevType","",true,
                false,false,"bs","bs1400");
        menuDto.addAuthority(BsDevTypeModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs1400.002",4,"设备型号维护","i","bs/bsDevMd","",true,
                false,false,"bs","bs1400");
        menuDto.addAuthority(BsDevMdModel.class);
        // For device models, "/getPosDefData" is filed under add rather than select. It sits next
        // to the plain class-level call on BsDevModel.
        menuDto.addAuthority("add",BsDevMdModel.class,"/getPosDefData");
        add(menuDto);
        menuDto = new MenuDto("bs1400.003",8,"设备信息维护","i","bs/bsDev","",true,
                false,false,"bs","bs1400");
        // The device info entry adds "/getPrintData" under select ahead of its class-level call.
        // The tooling info entry (bs1410.003) and the spare info entry (bs1500.003) repeat that
        // same pattern with their own model classes.
        menuDto.addAuthority("select",BsDevModel.class,"/getPrintData");
        menuDto.addAuthority(BsDevModel.class);
        add(menuDto);
        //工装维护
        menuDto = new MenuDto("bs1410",52,"工装维护","m","","",true,
                true,true,"bs","bs1000");
        add(menuDto);
        menuDto = new MenuDto("bs1410.001",1,"工装分类维护","i","bs/bsMtoolType","",true,
                false,false,"bs","bs1410");
        menuDto.addAuthority(BsMtoolTypeModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs1410.002",4,"工装型号维护","i","bs/bsMtoolMd","",true,
                false,false,"bs","bs1410");
        menuDto.addAuthority(BsMtoolMdModel.class);
        add(menuDto);
        // The tooling info entry uses sort 5, directly after the model entry's 4. This differs
        // from the step of four used in the spare and device groups.
        menuDto = new MenuDto("bs1410.003",5,"工装信息维护","i","bs/bsMtool","",true,
                false,false,"bs","bs1410");
        menuDto.addAuthority("select",BsMtoolModel.class,"/getPrintData");
        menuDto.addAuthority(BsMtoolModel.class);
        add(menuDto);

        //备件维护
        menuDto = new MenuDto("bs1500",56,"备件维护","m","","",true,
                true,true,"bs","bs1000");
        add(menuDto);
        menuDto = new MenuDto("bs1500.001",1,"备件分类维护","i","bs/bsSpareType","",true,
                false,false,"bs","bs1500");
        menuDto.addAuthority(BsSpareTypeModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs1500.002",4,"备件型号维护","i","bs/bsSpareMd","",true,
                false,false,"bs","bs1500");
        menuDto.addAuthority(BsSpareMdModel.class);
        // "/checkBsSpareMdReference" is filed under select. It is the only path-specific call on
        // the spare model entry.
        menuDto.addAuthority("select", BsSpareMdModel.class,"/checkBsSpareMdReference");
        add(menuDto);
        menuDto = new MenuDto("bs1500.003",8,"备件信息维护","i","bs/bsSpare","",true,
                false,false,"bs","bs1500");
        menuDto.addAuthority("select",BsSpareModel.class,"/getPrintData");
        menuDto.addAuthority(BsSpareModel.class);
        add(menuDto);

        //工厂维护
        menuDto = new MenuDto("bs1600",60,"工厂维护","m","","",true,
                true,true,"bs","bs1000");
        add(menuDto);
        menuDto = new MenuDto("bs1600.001",1,"车间维护","i","bs/bsPt","",true,
                false,false,"bs","bs1600");
        menuDto.addAuthority(BsPtModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs1600.002",4,"产线维护","i","bs/bsPl","",true,
                false,false,"bs","bs1600");
        menuDto.addAuthority(BsPlModel.class);
        // The production line entry adds "/getBsDevProconf" under select on BsPlModel, next to the
        // plain class-level call.
        menuDto.addAuthority("select",BsPlModel.class,"/getBsDevProconf");
        add(menuDto);
        menuDto = new MenuDto("bs1600.003",8,"产能维护","i","bs/bsStdCy","",true,
                false,false,"bs","bs1600");
        menuDto.addAuthority(BsStdCyModel.class);
        add(menuDto);

        // The blank lines between items in the factory group carry no meaning. Its six items use
        // sort numbers 1, 4, 8, 12, 16 and 20, in written order.
        menuDto = new MenuDto("bs1600.004",12,"用户管理范围维护","i","bs/bsUserManageRange","",true,
                false,false,"bs","bs1600");
        menuDto.addAuthority(BsUserManageRangeModel.class);
        add(menuDto);

        menuDto = new MenuDto("bs1600.005",16,"工作中心维护","i","bs/bsWc","",true,
                false,false,"bs","bs1600");
        menuDto.addAuthority(BsWcModel.class);
        add(menuDto);

        menuDto = new MenuDto("bs1600.006",20,"班组维护","i","bs/bsTeam","",true,
                false,false,"bs","bs1600");
        menuDto.addAuthority(BsTeamModel.class);
        add(menuDto);
        //工程基础数据
        menuDto = new MenuDto("bs1700",64,"工程基础数据维护","m","","",true,
                true,true,"bs","bs1000");
        add(menuDto);
        menuDto = new MenuDto("bs1700.001",1,"CAD维护","i","bs/bsCad","",true,
                false,false,"bs","bs1700");
        menuDto.addAuthority(BsCadModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs1700.002",4,"导入方案维护","i","bs/bsImp","",true,
                false,false,"bs","bs1700");
        menuDto.addAuthority(BsImpModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs1700.003",8,"BOM维护","i","bs/bsBom","",true,
                false,false,"bs","bs1700");
        menuDto.addAuthority(BsBomModel.class);
        // The BOM entry adds two select paths, "/getBomTreeData" and "/bsBomCustomCheck", on
        // BsBomModel.
        menuDto.addAuthority("select",BsBomModel.class,"/getBomTreeData");
        menuDto.addAuthority("select",BsBomModel.class,"/bsBomCustomCheck");
        // The BOM entry also lists BsBomCompareModel "/select". That model has its own query
        // entry, bs2400.025, which passes select and export plus "/excuteCompare". The call made
        // here does not create that separate entry.
        menuDto.addAuthority("select", BsBomCompareModel.class, "/select");
        add(menuDto);
        menuDto = new MenuDto("bs1700.004",12,"替代料维护","i","bs/bsMtrlRepl","",true,
                false,false,"bs","bs1700");
        menuDto.addAuthority(BsMtrlReplModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs1700.005",16,"产品前加工维护","i","bs/bsMtrlPrework","",true,
                false,false,"bs","bs1700");
        menuDto.addAuthority(BsMtrlPreworkModel.class);
        add(menuDto);

        //产出品标签维护
        menuDto = new MenuDto("bs1800",68,"产出品标签维护","m","","",true,
                true,true,"bs","bs1000");
        add(menuDto);
        menuDto = new MenuDto("bs1800.001",1,"标签编码元素维护","i","bs/bsLbele","",true,
                false,false,"bs","bs1800");
        menuDto.addAuthority(BsLbeleModel.class);
        // "/checkScriptStr" is registered under select for the label code element model. It is the
        // only extra path on that entry.
        menuDto.addAuthority("select", BsLbeleModel.class,"/checkScriptStr");
        add(menuDto);
        menuDto = new MenuDto("bs1800.002",4,"标签元素转换方案维护","i","bs/bsLbeleRep","",true,
                false,false,"bs","bs1800");
        menuDto.addAuthority(BsLbeleRepModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs1800.003",8,"标签编码规则维护","i","bs/bsLbrule","",true,
                false,false,"bs","bs1800");
        menuDto.addAuthority(BsLbruleModel.class);
        // The label code rule entry files two check paths, "/lbruleCheckData" and "/checkSvalue",
        // under modify rather than select.
        menuDto.addAuthority("modify",BsLbruleModel.class,"/lbruleCheckData");
        menuDto.addAuthority("modify", BsLbruleModel.class,"/checkSvalue");
        add(menuDto);
        menuDto = new MenuDto("bs1800.004",12,"实物标签校验规则维护","i","bs/bsOlbrule","",true,
                false,false,"bs","bs1800");
        menuDto.addAuthority(BsOlbruleModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs1800.005",16,"生产标签类型维护","i","bs/bsLbtype","",true,
                false,false,"bs","bs1800");
        menuDto.addAuthority(BsLbtypeModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs1800.006",20,"号码池维护","i","bs/bsLbpool","",true,
                false,false,"bs","bs1800");
        menuDto.addAuthority(BsLbpoolModel.class);
        // For the number pool, "/deleteLabelData" is filed under the delete operation, next to the
        // class-level call on BsLbpoolModel.
        menuDto.addAuthority("delete",BsLbpoolModel.class,"/deleteLabelData");
        add(menuDto);
        menuDto = new MenuDto("bs1800.007",24,"产品标签维护","i","bs/bsProdLb","",true,
                false,false,"bs","bs1800");
        menuDto.addAuthority(BsProdLbModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs1800.008",28,"客户标签维护","i","bs/bsCustLb","",true,
                false,false,"bs","bs1800");
        menuDto.addAuthority(BsCustLbModel.class);
        add(menuDto);
        // The special label type entry bs1800.009 uses sort 11. That places it between .003 (8)
        // and .004 (12) by number, although it is written last in the group.
        menuDto = new MenuDto("bs1800.009",11,"特殊标签类型维护","i","bs/bsLbtypeSpcl","",true,
                false,false,"bs","bs1800");
        menuDto.addAuthority(BsLbtypeSpclModel.class);
        add(menuDto);

        //工艺维护
        menuDto = new MenuDto("bs1900",72,"工艺维护","m","","",true,
                true,true,"bs","bs1000");
        add(menuDto);
        menuDto = new MenuDto("bs1900.001",1,"局胜制维护","i","bs/bsWrule","",true,
                false,false,"bs","bs1900");
        menuDto.addAuthority(BsWruleModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs1900.002",4,"工序维护","i","bs/bsWp","",true,
                false,false,"bs","bs1900");
        // "/checkDefaultValue" appears on three entries in this group: process (bs1900.002), fixed
        // routing (bs1900.004) and routing attribute (bs1900.012). Each registers it against its
        // own model class.
        menuDto.addAuthority("select",BsWpModel.class,"/checkDefaultValue");
        menuDto.addAuthority("select", BsWpModel.class,"/checkWpIsCited");
        menuDto.addAuthority(BsWpModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs1900.003",8,"工艺路线维护","i","bs/bsTp","",true,
                false,false,"bs","bs1900");
        menuDto.addAuthority(BsTpModel.class);
        // The routing entry has one select path and four modify paths. The modify paths
        // "/queryBsMoTp" and "/getMasRpWpPhases" are reads by name, but they are still filed under
        // modify.
        menuDto.addAuthority("select",BsTpModel.class,"/getWpPhases");
        menuDto.addAuthority("modify",BsTpModel.class,"/checkTpCode");
        menuDto.addAuthority("modify", BsTpModel.class,"/queryBsMoTp");
        menuDto.addAuthority("modify", BsTpModel.class,"/changeBsMotp");
        menuDto.addAuthority("modify", BsTpModel.class,"/getMasRpWpPhases");
        add(menuDto);
        menuDto = new MenuDto("bs1900.004",12,"产品指定工艺路线维护","i","bs/bsFixtp","",true,
                false,false,"bs","bs1900");
        menuDto.addAuthority(BsFixtpModel.class);
        // The fixed routing entry registers four select paths. "/getStruInfo" also appears on the
        // product process parameter entry (bs1900.005) for BsWpparmModel.
        menuDto.addAuthority("select",BsFixtpModel.class,"/genProdTpwpAttr");
        menuDto.addAuthority("select",BsFixtpModel.class,"/genProdTpwpQctp");
        menuDto.addAuthority("select",BsFixtpModel.class,"/getStruInfo");
        menuDto.addAuthority("select", BsFixtpModel.class,"/checkDefaultValue");
        add(menuDto);
        menuDto = new MenuDto("bs1900.005",14,"产品工序参数维护","i","bs/bsWpparm","",true,
                false,false,"bs","bs1900");
        menuDto.addAuthority(BsWpparmModel.class);
        menuDto.addAuthority("select",BsWpparmModel.class,"/getStruInfo");
        add(menuDto);
        menuDto = new MenuDto("bs1900.006",18,"工位维护","i","bs/bsWu","",true,
                false,false,"bs","bs1900");
        menuDto.addAuthority("select",BsWuModel.class,"/checkJobDt");
        menuDto.addAuthority(BsWuModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs1900.007",22,"工序工位维护","i","bs/bsWpWu","",true,
                false,false,"bs","bs1900");
        menuDto.addAuthority(BsWpWuModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs1900.009",28,"产品工序岗位维护","i","bs/bsWppost","",true,
                false,false,"bs","bs1900");
        menuDto.addAuthority(BsWppostModel.class);
        // "/bsMtrlSkuDtCheckData" is registered for both the product process post entry and the
        // product process tooling entry, each against its own model class.
        menuDto.addAuthority("select",BsWppostModel.class,"/bsMtrlSkuDtCheckData");
        add(menuDto);
        menuDto = new MenuDto("bs1900.010",32,"产品工序工装维护","i","bs/bsWpmtool","",true,
                false,false,"bs","bs1900");
        menuDto.addAuthority(BsWpmtoolModel.class);
        menuDto.addAuthority("select",BsWpmtoolModel.class,"/bsMtrlSkuDtCheckData");
        add(menuDto);
        menuDto = new MenuDto("bs1900.011",34,"产品工序物料维护","i","bs/bsWpmtrl","",true,
                false,false,"bs","bs1900");
        menuDto.addAuthority(BsWpmtrlModel.class);
        // "/getAndProdDosage" is filed under select for the product process material model.
        menuDto.addAuthority("select",BsWpmtrlModel.class,"/getAndProdDosage");
        add(menuDto);

        menuDto = new MenuDto("bs1900.012",36,"工艺自定义参数维护","i","bs/bsTpAttr","",true,
                false,false,"bs","bs1900");
        menuDto.addAuthority(BsTpAttrModel.class);
        menuDto.addAuthority("select",BsTpAttrModel.class,"/checkDefaultValue");
        add(menuDto);
        // The waiting area entry passes the module tag "mas" instead of "bs", although its path
        // starts with "bs/" and its parent is the bs group bs1900. The entries bs2100.016 and
        // bs2100.017 also pass "mas", and bs2100.008 passes "smt".
        menuDto = new MenuDto("bs1900.013",38,"待料区维护","i","bs/bsWaitLoc","",true,
                false,false,"mas","bs1900");
        menuDto.addAuthority(BsWaitLocModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs1900.014",40,"产品作业指导书维护","i","bs/bsProdSop","",true,
                false,false,"bs","bs1900");
        menuDto.addAuthority(BsProdSopModel.class);
        add(menuDto);

        //人员维护
        menuDto = new MenuDto("bs2000",76,"人员维护","m","","",true,
                true,true,"bs","bs1000");
        add(menuDto);
        menuDto = new MenuDto("bs2000.001",1,"职等维护","i","bs/bsGop","",true,
                false,false,"bs","bs2000");
        menuDto.addAuthority(BsGopModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs2000.002",4,"岗位维护","i","bs/bsPost","",true,
                false,false,"bs","bs2000");
        menuDto.addAuthority(BsPostModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs2000.003",8,"员工维护","i","bs/bsEmp","",true,
                false,false,"bs","bs2000");
        menuDto.addAuthority(BsEmpModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs2000.004",12,"员工班次维护","i","bs/bsEmpShift","",true,
                false,false,"bs","bs2000");
        // Employee shifts pass only select and export in the class-level array. The two insert
        // paths, by employee and by shift, are filed under modify.
        menuDto.addAuthority("modify", BsEmpShiftModel.class,"/insertBsEmpShiftByEmp");
        menuDto.addAuthority("modify", BsEmpShiftModel.class,"/insertOrDelectBsEmpShiftByShift");
        menuDto.addAuthority(BsEmpShiftModel.class,new String[]{"select","export"});
        add(menuDto);

        //生产计划维护
        menuDto = new MenuDto("bs2100",80,"生产计划维护","m","","",true,
                true,true,"bs","bs1000");
        add(menuDto);
        menuDto = new MenuDto("bs2100.001",1,"班次维护","i","bs/bsShift","",true,
                false,false,"bs","bs2100");
        menuDto.addAuthority(BsShiftModel.class);
        add(menuDto);
        // Factory calendar and workshop calendar both register BsCalModel with a class-level call.
        // They differ in page path ("bs/bsShiftCal" versus "bs/bsPtCal") and in their paths:
        // "/initializeShiftData" with "/getShiftDtData" here, and "/initializePtData" with
        // "/getPtDtData" on the next entry.
        menuDto = new MenuDto("bs2100.002",4,"工厂日历维护","i","bs/bsShiftCal","",true,
                false,false,"bs","bs2100");
        menuDto.addAuthority(BsCalModel.class);
        menuDto.addAuthority("add",BsCalModel.class,"/initializeShiftData");
        menuDto.addAuthority("select",BsCalModel.class,"/getShiftDtData");
        add(menuDto);
        // This is the second entry backed by BsCalModel, so the same model class appears under two
        // menu codes, bs2100.002 and bs2100.003.
        menuDto = new MenuDto("bs2100.003",8,"车间日历维护","i","bs/bsPtCal","",true,
                false,false,"bs","bs2100");
        menuDto.addAuthority(BsCalModel.class);
        menuDto.addAuthority("add",BsCalModel.class,"/initializePtData");
        menuDto.addAuthority("select",BsCalModel.class,"/getPtDtData");
        add(menuDto);
        menuDto = new MenuDto("bs2100.004",12,"加班维护","i","bs/bsWorkot","",true,
                false,false,"bs","bs2100");
        menuDto.addAuthority(BsWorkotModel.class);
        // Overtime maps submit, confirm and unsubmit each to its own "getWorkotDtListAnd…" path.
        // The non-production plan entry below repeats the same three operations with
        // "getWorklvDtListAnd…" paths.
        menuDto.addAuthority("submit", BsWorkotModel.class,"/getWorkotDtListAndCommit");
        menuDto.addAuthority("confirm", BsWorkotModel.class,"/getWorkotDtListAndConfirm");
        menuDto.addAuthority("unsubmit", BsWorkotModel.class,"/getWorkotDtListAndUnsubmit");
        add(menuDto);
        menuDto = new MenuDto("bs2100.005",16,"非生产计划维护","i","bs/bsWorklv","",true,
                false,false,"bs","bs2100");
        menuDto.addAuthority(BsWorklvModel.class);
        menuDto.addAuthority("submit", BsWorklvModel.class,"/getWorklvDtListAndCommit");
        menuDto.addAuthority("confirm", BsWorklvModel.class,"/getWorklvDtListAndConfirm");
        menuDto.addAuthority("unsubmit", BsWorklvModel.class,"/getWorklvDtListAndUnsubmit");
        add(menuDto);
        menuDto = new MenuDto("bs2100.006",20,"主计划维护","i","bs/bsWplan","",true,
                false,false,"bs","bs2100");
        // The master plan entry registers eight path-specific calls (select, add, import and five
        // modify) before its class-level call on BsWplanModel.
        menuDto.addAuthority("select",BsWplanModel.class,"/getWplanData");
        menuDto.addAuthority("add",BsWplanModel.class,"/inSertBomTreeData");
        menuDto.addAuthority("import",BsWplanModel.class,"/creatData");
        menuDto.addAuthority("modify", BsWplanModel.class,"/bsWplanSplit");
        menuDto.addAuthority("modify", BsWplanModel.class,"/wplanLockStock");
        menuDto.addAuthority("modify", BsWplanModel.class,"/wplanUnLockStock");
        menuDto.addAuthority("modify", BsWplanModel.class,"/changeImsWplan");
        menuDto.addAuthority("modify", BsWplanModel.class,"/creatVmWplan");
        menuDto.addAuthority(BsWplanModel.class);
        add(menuDto);
        // The PCB plan uses code .010 but sort 22, which falls between .006 (20) and .007 (24) by
        // number.
        menuDto = new MenuDto("bs2100.010",22,"PCB主计划维护","i","bs/bsWplanPcb","",true,
                false,false,"bs","bs2100");
        menuDto.addAuthority("select",BsWplanPcbModel.class,"/getWplanPcbData");
        menuDto.addAuthority("import",BsWplanPcbModel.class,"/creatData");
        menuDto.addAuthority("modify", BsWplanPcbModel.class,"/bsWplanSplit");
        menuDto.addAuthority(BsWplanPcbModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs2100.007",24,"通用类生产计划维护","i","bs/bsMoGeneral","",true,
                false,false,"bs","bs2100");
        // Both "/select" and "/export" of BsWplanGeneralModel are filed under the select
        // operation. The same pairing recurs for the SMT, non-IMS and machining plan entries, each
        // with its own plan model.
        menuDto.addAuthority("select", BsWplanGeneralModel.class,"/select");
        menuDto.addAuthority("select", BsWplanGeneralModel.class,"/export");
        menuDto.addAuthority("select", BsMoGeneralModel.class,"/getMoGeneralData");
        menuDto.addAuthority("modify", BsMoGeneralModel.class,"/moCancel");
        menuDto.addAuthority("modify", BsMoGeneralModel.class,"/moCalIsLockstock");
        menuDto.addAuthority("modify", BsMoGeneralModel.class,"/moCalIsLockstockCancl");
        menuDto.addAuthority("delete", BsMoGeneralModel.class,"/delMo");
        menuDto.addAuthority("add", BsMoGeneralModel.class,"/saveMoGrp");
        menuDto.addAuthority("add", BsMoGeneralModel.class,"/bsMoSplit");
        // Each of the four plan-type entries (general, SMT, non-IMS and machining) also carries
        // BsWplanModel "/changeImsWplan" under modify. This is the same path the master plan entry
        // bs2100.006 registers.
        menuDto.addAuthority("modify", BsWplanModel.class,"/changeImsWplan");
        menuDto.addAuthority(BsMoGeneralModel.class);
        add(menuDto);
        // The SMT entry passes module "smt". It uses "/moCancelForSmt" where its siblings use
        // "/moCancel", and it is the only one with "/judgeNeedAsk".
        menuDto = new MenuDto("bs2100.008",28,"SMT类生产计划维护","i","bs/bsMoSmt","",true,
                false,false,"smt","bs2100");
        menuDto.addAuthority("select", BsWplanSmtModel.class,"/select");
        menuDto.addAuthority("select", BsWplanSmtModel.class,"/export");
        menuDto.addAuthority("select", BsMoSmtModel.class,"/getMoSmtData");
        menuDto.addAuthority("modify", BsMoSmtModel.class,"/moCancelForSmt");
        menuDto.addAuthority("add", BsMoSmtModel.class,"/bsMoSplit");
        menuDto.addAuthority("delete", BsMoSmtModel.class,"/delMo");
        menuDto.addAuthority("add", BsMoSmtModel.class,"/saveMoGrp");
        menuDto.addAuthority("modify", BsMoSmtModel.class,"/moCalIsLockstock");
        menuDto.addAuthority("modify", BsMoSmtModel.class,"/moCalIsLockstockCancl");
        menuDto.addAuthority("select", BsMoSmtModel.class,"/judgeNeedAsk");
        menuDto.addAuthority("modify", BsWplanModel.class,"/changeImsWplan");
        menuDto.addAuthority(BsMoSmtModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs2100.009",32,"非IMS类生产计划维护","i","bs/bsMoNotIms","",true,
                false,false,"bs","bs2100");
        menuDto.addAuthority("select", BsWplanNotImsModel.class,"/select");
        menuDto.addAuthority("select", BsWplanNotImsModel.class,"/export");
        menuDto.addAuthority("select", BsMoNotImsModel.class,"/getMoNotImsData");
        // The non-IMS entry has "/reportMo" and "/completeMo" under modify. Unlike the general,
        // SMT and machining entries, it registers no lock-stock paths.
        menuDto.addAuthority("modify", BsMoNotImsModel.class,"/reportMo");
        menuDto.addAuthority("modify", BsMoNotImsModel.class,"/completeMo");
        menuDto.addAuthority("modify", BsMoNotImsModel.class,"/moCancel");
        menuDto.addAuthority("delete", BsMoNotImsModel.class,"/delMo");
        menuDto.addAuthority("add", BsMoNotImsModel.class,"/bsMoSplit");
        menuDto.addAuthority("add", BsMoNotImsModel.class,"/saveMoGrp");
        menuDto.addAuthority("modify", BsWplanModel.class,"/changeImsWplan");
        menuDto.addAuthority(BsMoNotImsModel.class);
        add(menuDto);
        // In group bs2100, sort numbers stop tracking the code suffix from here on: .011 is 40,
        // .012 is 44, .018 is 45, .019 is 46, .013 is 48, .016 is 58 and .017 is 62.
        menuDto = new MenuDto("bs2100.011",40,"工单计划数量调整","i","bs/bsMoPqtyAdjust","",true,
                false,false,"bs","bs2100");
        menuDto.addAuthority("select", BsMoPqtyAdjustModel.class,"/getTnQtySum");
        menuDto.addAuthority(BsMoPqtyAdjustModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs2100.012",44,"工单需求变更","i","bs/bsMoRequireChange","",true,
                false,false,"bs","bs2100");
        menuDto.addAuthority("select", BsMoRequireChangeModel.class,"/getMoRequireChangeData");
        menuDto.addAuthority("select", BsMoRequireChangeModel.class,"/mnMtrlDelCheck");
        menuDto.addAuthority("select", BsMoRequireChangeModel.class,"/checkMtrlLpnMpStat");
        // The requirement change entry also lists BsWplanModel "/getWplanData" under select. The
        // master plan entry registers that same path.
        menuDto.addAuthority("select", BsWplanModel.class,"/getWplanData");
        menuDto.addAuthority(BsMoRequireChangeModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs2100.013",48,"工单标签类型维护","i","bs/bsMoLbtype","",true,
                false,false,"bs","bs2100");
        // This array is the only one in this constructor that contains "show". After it, "/select"
        // and "/update" are added explicitly, and "/accDelete" is filed under select rather than
        // delete.
        menuDto.addAuthority(BsMoLbtypeModel.class,new String[]{"select","show","modify","export"});
        menuDto.addAuthority("select",BsMoLbtypeModel.class,"/select");
        menuDto.addAuthority("modify",BsMoLbtypeModel.class,"/update");
        menuDto.addAuthority("select",BsMoLbtypeModel.class,"/accDelete");
        add(menuDto);
        // The project entry passes module "mas". The two inline-commented paths are both filed
        // under modify.
        menuDto = new MenuDto("bs2100.016",58,"项目维护","i","bs/bsProInfo","",true,
                false,false,"mas","bs2100");
        menuDto.addAuthority("modify",BsProInfoModel.class,"/proEnd"); // 结束
        menuDto.addAuthority("modify",BsProInfoModel.class,"/proReStart"); // 重新立项
        menuDto.addAuthority(BsProInfoModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs2100.017",62,"机加类生产计划维护","i","bs/bsMoMas","",true,
                false,false,"mas","bs2100");
        menuDto.addAuthority("select", BsWplanMasModel.class,"/select");
        menuDto.addAuthority("select", BsWplanMasModel.class,"/export");
        menuDto.addAuthority("select", BsMoMasModel.class,"/getMoMasData");
        menuDto.addAuthority("modify", BsMoMasModel.class,"/moCancel");
        menuDto.addAuthority("modify", BsMoMasModel.class,"/moCalIsLockstock");
        menuDto.addAuthority("modify", BsMoMasModel.class,"/moCalIsLockstockCancl");
        menuDto.addAuthority("delete", BsMoMasModel.class,"/delMo");
        menuDto.addAuthority("add", BsMoMasModel.class,"/saveMoGrp");
        menuDto.addAuthority("add", BsMoMasModel.class,"/bsMoSplit");
        menuDto.addAuthority("modify", BsWplanModel.class,"/changeImsWplan");
        menuDto.addAuthority(BsMoMasModel.class);
        add(menuDto);
        // Tooling requirement change is written after .017 but carries sort 45, between .012 (44)
        // and .013 (48). Post requirement change follows with 46.
        menuDto = new MenuDto("bs2100.018",45,"工单工装需求变更","i","bs/bsMoMnMtoolRequireChange","",true,
                false,false,"bs","bs2100");
        menuDto.addAuthority("select", BsMoMnMtoolRequireChangeModel.class,"/select");
        menuDto.addAuthority("select", BsMoMnMtoolRequireChangeModel.class,"/export");
        menuDto.addAuthority("select", BsMoMnMtoolRequireChangeModel.class,"/getMoMnMtoolRequireChangeData");
        menuDto.addAuthority(BsMoMnMtoolRequireChangeModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs2100.019",46,"工单人员需求变更","i","bs/bsMoMnPostRequireChange","",true,
                false,false,"bs","bs2100");
        menuDto.addAuthority("select", BsMoMnPostRequireChangeModel.class,"/select");
        menuDto.addAuthority("select", BsMoMnPostRequireChangeModel.class,"/export");
        menuDto.addAuthority("select", BsMoMnPostRequireChangeModel.class,"/getMoMnPostRequireChangeData");
        menuDto.addAuthority(BsMoMnPostRequireChangeModel.class);
        add(menuDto);

        // 基础排程
        menuDto = new MenuDto("bs2101",81,"基础排程维护","m","","",true,
                true,true,"bs","bs1000");
        add(menuDto);
        // The scheduling group bs2101 (sort 81) pairs each schedule model with a load path, a
        // "/saveData" under add and a modify path.
        menuDto = new MenuDto("bs2101.001",1,"产线计划排程维护","i","bs/bsApsPlSched","",true,
                false,false,"bs","bs2101");
        menuDto.addAuthority("select",BsApsPlSchedModel.class,"/getApsPlSchedMoData");
        menuDto.addAuthority("add",BsApsPlSchedModel.class,"/saveData");
        menuDto.addAuthority("modify",BsApsPlSchedModel.class,"/apsPlSchedMoMoModify");
        menuDto.addAuthority(BsApsPlSchedModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs2101.002",4,"工序计划排程维护","i","bs/bsApsWpSched","",true,
                false,false,"bs","bs2101");
        menuDto.addAuthority("select",BsApsWpSchedModel.class,"/getWplanInfo");
        menuDto.addAuthority("modify",BsApsWpSchedModel.class,"/apsWpSchedMoModify");
        menuDto.addAuthority("add",BsApsWpSchedModel.class,"/saveData");
        menuDto.addAuthority(BsApsWpSchedModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs2101.003",8,"产线计划排程调整","i","bs/bsPlSched","",true,
                false,false,"bs","bs2101");
        // Schedule adjustment uses the two-string form with full paths under "bs/bsPlSched/". It
        // also registers the same BsApsPlSchedModel class call as bs2101.001, so two entries share
        // that model.
        menuDto.addAuthority("modify","bs/bsPlSched/saveForPlSched");
        menuDto.addAuthority("select","bs/bsPlSched/getPlSchedData");
        menuDto.addAuthority(BsApsPlSchedModel.class);
        add(menuDto);

        // The pre-production group bs2105 (sort 82) is built on the same pattern as the other
        // groups: an "m" node with an empty path, whose three items pass "bs2105" as parent.
        menuDto = new MenuDto("bs2105",82,"产前准备项管理","m","","",true,
                true,true,"bs","bs1000");
        add(menuDto);
        menuDto = new MenuDto("bs2105.001",1,"产前准备项类型维护","i","bs/bsPrewkType","",true,
                false,false,"bs","bs2105");
        menuDto.addAuthority(BsPrewkTypeModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs2105.002",4,"产前准备项维护","i","bs/bsPrewkItem","",true,
                false,false,"bs","bs2105");
        menuDto.addAuthority(BsPrewkItemModel.class);
        // "/checkPrewkItemSql" is filed under select for the pre-production item model.
        menuDto.addAuthority("select", BsPrewkItemModel.class,"/checkPrewkItemSql");
        add(menuDto);
        menuDto = new MenuDto("bs2105.003",8,"工单产前准备项确认","i","bs/bsMoPrewkscfm","",true,
                false,false,"bs","bs2105");
        menuDto.addAuthority(BsMoPrewkscfmModel.class);
        menuDto.addAuthority("select",BsMoPrewkscfmModel.class,"/getDsMoPre");
        menuDto.addAuthority("select",BsMoPrewkscfmModel.class,"/bsGetMoPreDs");
        // The confirmation entry files "/save" under modify. The variable and attribute control
        // chart entries in bs2360 also file a "/save" suffix under modify, each on its own model
        // class.
        menuDto.addAuthority("modify",BsMoPrewkscfmModel.class,"/save");
        add(menuDto);

        //质量基础维护
        menuDto = new MenuDto("bs2200",84,"品质维护","m","","",true,
                true,true,"bs","bs1000");
        add(menuDto);
        // In the quality group, the written order, the suffixes and the sort numbers all diverge.
        // .007 is written first with sort 1, .001 gets 2, and .009 (5) is written before .008 (6).
        menuDto = new MenuDto("bs2200.007",1,"缺陷类型维护","i","bs/bsNgType","",true,
                false,false,"bs","bs2200");
        menuDto.addAuthority(BsNgTypeModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs2200.001",2,"缺陷维护","i","bs/bsNgItem","",true,
                false,false,"bs","bs2200");
        menuDto.addAuthority(BsNgItemModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs2200.002",4,"责任归属维护","i","bs/bsNgAcc","",true,
                false,false,"bs","bs2200");
        menuDto.addAuthority(BsNgAccModel.class);
        add(menuDto);
        // The fault type entry (bs2200.009, sort 5) is written before the fault item entry
        // (bs2200.008, sort 6), even though its suffix is higher.
        menuDto = new MenuDto("bs2200.009",5,"故障类型维护","i","bs/bsFaultType","",true,
                false,false,"bs","bs2200");
        menuDto.addAuthority(BsFaultTypeModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs2200.008",6,"故障项目维护","i","bs/bsFaultItem","",true,
                false,false,"bs","bs2200");
        menuDto.addAuthority(BsFaultItemModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs2200.003",8,"检验项目维护","i","bs/bsSplPrj","",true,
                false,false,"bs","bs2200");
        menuDto.addAuthority(BsSplPrjModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs2200.004",12,"待检位置维护","i","bs/bsInspectLoc","",true,
                false,false,"bs","bs2200");
        menuDto.addAuthority(BsInspectLocModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs2200.005",16,"保质期方案维护","i","bs/bsSl","",true,
                false,false,"bs","bs2200");
        menuDto.addAuthority(BsSlModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs2200.006",20,"红牌维护","i","bs/bsRc","",true,
                false,false,"bs","bs2200");
        // The red card entry files "/rcUrl" and "/checkLpnType" under modify and "/checkPassLpn"
        // under select. These come before the class-level call on BsRcModel.
        menuDto.addAuthority("modify",BsRcModel.class,"/rcUrl");
        menuDto.addAuthority("modify",BsRcModel.class,"/checkLpnType");
        menuDto.addAuthority("select",BsRcModel.class,"/checkPassLpn");
        menuDto.addAuthority(BsRcModel.class);
        add(menuDto);

        //异常维护
        menuDto = new MenuDto("bs2300",88,"异常维护","m","","",true,
                true,true,"bs","bs1000");
        add(menuDto);
        menuDto = new MenuDto("bs2300.001",1,"异常类型维护","i","bs/bsExceType","",true,
                false,false,"bs","bs2300");
        menuDto.addAuthority(BsExceTypeModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs2300.002",4,"异常信息维护","i","bs/bsExce","",true,
                false,false,"bs","bs2300");
        menuDto.addAuthority(BsExceModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs2300.003",8,"异常模板维护","i","bs/bsExceTemplate","",true,
                false,false,"bs","bs2300");
        menuDto.addAuthority(BsExceTemplateModel.class);
        add(menuDto);
        // Exception trigger files four save paths under modify and three lookup paths under
        // select. "/signSave" reappears on the handling entry, and "/getDevStat" reappears on the
        // control chart exception entry bs2360.011.
        menuDto = new MenuDto("bs2300.004",12,"异常触发","i","bs/bsExceDoc","",true,
                false,false,"bs","bs2300");
        menuDto.addAuthority(BsExceDocModel.class);
        menuDto.addAuthority("modify",BsExceDocModel.class,"/signSave");
        menuDto.addAuthority("modify",BsExceDocModel.class,"/comSave");
        menuDto.addAuthority("modify",BsExceDocModel.class,"/returnSave");
        menuDto.addAuthority("modify",BsExceDocModel.class,"/changeSave");
        menuDto.addAuthority("select",BsExceDocModel.class,"/getMinExceLv");
        menuDto.addAuthority("select",BsExceDocModel.class,"/getDocUserTable");
        menuDto.addAuthority("select",BsExceDocModel.class,"/getDevStat");
        add(menuDto);
        // Exception handling pairs check and save paths. "/preCheck" is filed under select, while
        // "/upCheck" is filed under modify.
        menuDto = new MenuDto("bs2300.005",16,"异常处理","i","bs/bsExceDocHandle","",true,
                false,false,"bs","bs2300");
        menuDto.addAuthority(BsExceDocHandleModel.class);
        menuDto.addAuthority("modify",BsExceDocHandleModel.class,"/signSave");
        menuDto.addAuthority("select",BsExceDocHandleModel.class,"/preCheck");
        menuDto.addAuthority("modify",BsExceDocHandleModel.class,"/preSave");
        menuDto.addAuthority("modify",BsExceDocHandleModel.class,"/upCheck");
        menuDto.addAuthority("modify",BsExceDocHandleModel.class,"/upSave");
        add(menuDto);

        // The three messaging entries .006, .007 and .008 use sort numbers 5, 6 and 7. That places
        // them between .002 (4) and .003 (8). Each adds one modify path named after itself.
        menuDto = new MenuDto("bs2300.006",5,"微信公众号维护","i","bs/bsWechat","",true,
                false,false,"bs","bs2300");
        menuDto.addAuthority(BsWechatModel.class);
        menuDto.addAuthority("modify",BsWechatModel.class,"/wechatModify");
        add(menuDto);

        menuDto = new MenuDto("bs2300.007",6,"钉钉应用维护","i","bs/bsDing","",true,
                false,false,"bs","bs2300");
        menuDto.addAuthority(BsDingModel.class);
        menuDto.addAuthority("modify",BsDingModel.class,"/dingModify");
        add(menuDto);

        menuDto = new MenuDto("bs2300.008",7,"企业微信维护","i","bs/bsWecom","",true,
                false,false,"bs","bs2300");
        menuDto.addAuthority(BsWecomModel.class);
        menuDto.addAuthority("modify",BsWecomModel.class,"/wecomModify");
        add(menuDto);

        // Group bs2301 uses sort 600. Its constructor call sits on its own numbered line rather
        // than under a section comment, and the group holds a single item.
        menuDto = new MenuDto("bs2301",600,"简易过程维护","m","","",true,
                true,true,"bs","bs1000");
        add(menuDto);
        menuDto = new MenuDto("bs2301.001",1,"采集方案维护","i","bs/bsCltHd","",true,
                false,false,"bs","bs2301");
        menuDto.addAuthority(BsCltHdModel.class);
        // setMcm(true) is called only on this entry in the constructor. The entry still receives
        // the class-level authority for BsCltHdModel.
        menuDto.setMcm(true);
        add(menuDto);

        // 过程引擎维护 2350
        menuDto = new MenuDto("bs2350",650,"过程管理引擎维护","m","","",true,
                true,true,"bs","bs1000");
        // setValid(true) is called only on this group node, bs2350. No other node in the
        // constructor calls setValid.
        menuDto.setValid(true);
        add(menuDto);
        menuDto = new MenuDto("bs2350.001",1,"API维护","i","bs/bsWpclApi","",true,
                false,false,"bs","bs2350");
        menuDto.addAuthority(BsWpclApiModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs2350.002",4,"步骤维护","i","bs/bsWpclStep","",true,
                false,false,"bs","bs2350");
        menuDto.addAuthority(BsWpclStepModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs2350.003",8,"行为维护","i","bs/bsWpclBehavior","",true,
                false,false,"bs","bs2350");
        // Behaviour maintenance has a class-level call plus five select paths. Its import and
        // export operations are tied to "/importBehavior" and "/exportBehavior" instead of an
        // operation array.
        menuDto.addAuthority(BsWpclBehaviorModel.class);
        menuDto.addAuthority("select", BsWpclBehaviorModel.class,"/getWpclStep");
        menuDto.addAuthority("select", BsWpclBehaviorModel.class,"/getStepApiDt");
        menuDto.addAuthority("select", BsWpclBehaviorModel.class,"/getStepApiDtByStepCode");
        menuDto.addAuthority("select", BsWpclBehaviorModel.class,"/getApiInfo");
        menuDto.addAuthority("select", BsWpclBehaviorModel.class,"/getStepApiDtByBehaviorCode");
        menuDto.addAuthority("import", BsWpclBehaviorModel.class,"/importBehavior");
        menuDto.addAuthority("export", BsWpclBehaviorModel.class,"/exportBehavior");
        add(menuDto);
        menuDto = new MenuDto("bs2350.004",12,"硬件位置维护","i","bs/bsWpclLoc","",true,
                false,false,"bs","bs2350");
        menuDto.addAuthority(BsWpclLocModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs2350.005",16,"硬件位置默认行为维护","i","bs/bsWpclLocdefBehavior","",true,
                false,false,"bs","bs2350");
        menuDto.addAuthority(BsWpclLocdefBehaviorModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs2350.006",20,"行为切换指令维护","i","bs/bsWpclInstruct","",true,
                false,false,"bs","bs2350");
        menuDto.addAuthority(BsWpclInstructModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs2350.007",24,"设备数据维护","i","bs/bsWpclDevData","",true,
                false,false,"bs","bs2350");
        menuDto.addAuthority(BsWpclDevDataModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs2350.008",28,"自定义样式维护","i","bs/bsWpclCustomCss","",true,
                false,false,"bs","bs2350");
        menuDto.addAuthority(BsWpclCustomCssModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs2350.009",32,"JAR包维护","i","bs/bsWpclJar","",true,
                false,false,"bs","bs2350");
        menuDto.addAuthority(BsWpclJarModel.class);
        // "/loadJar" is filed under modify for the JAR entry. It is the only extra path in the
        // bs2350 group.
        menuDto.addAuthority("modify",BsWpclJarModel.class,"/loadJar");
        add(menuDto);

        // 统计过程维护2360
        menuDto = new MenuDto("bs2360",1360,"统计过程控制管理","m","","",true,
                true,true,"bs","bs1000");
        // The SPC group bs2360 uses sort 1360. Its eleven items step by four from 1 up to 40.
        add(menuDto);
        menuDto = new MenuDto("bs2360.001",1,"物料规格限维护","i","bs/bsSpcStd","",true,
                false,false,"bs","bs2360");
        menuDto.addAuthority(BsSpcStdModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs2360.002",4,"判异规则维护","i","bs/bsSpcRule","",true,
                false,false,"bs","bs2360");
        menuDto.addAuthority(BsSpcRuleModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs2360.003",8,"均值极差图系数维护","i","bs/bsSpcCoefXr","",true,
                false,false,"bs","bs2360");
        menuDto.addAuthority(BsSpcCoefXrModel.class);
        // The remove calls come after the class-level addAuthority. They strip "add", "import" and
        // "delete" from this coefficient entry. The four coefficient entries, .003 to .006, are
        // the only places in the constructor where remove is called, and each uses the same three
        // names.
        menuDto.remove("add");
        menuDto.remove("import");
        menuDto.remove("delete");
        add(menuDto);
        menuDto = new MenuDto("bs2360.004",12,"均值标准差图系数维护","i","bs/bsSpcCoefXs","",true,
                false,false,"bs","bs2360");
        menuDto.addAuthority(BsSpcCoefXsModel.class);
        menuDto.remove("add");
        menuDto.remove("import");
        menuDto.remove("delete");
        add(menuDto);
        menuDto = new MenuDto("bs2360.005",16,"中位数极差图系数维护","i","bs/bsSpcCoefXmed","",true,
                false,false,"bs","bs2360");
        menuDto.addAuthority(BsSpcCoefXmedModel.class);
        menuDto.remove("add");
        menuDto.remove("import");
        menuDto.remove("delete");
        add(menuDto);
        menuDto = new MenuDto("bs2360.006",20,"单值移动极差图系数维护","i","bs/bsSpcCoefXmr","",true,
                false,false,"bs","bs2360");
        menuDto.addAuthority(BsSpcCoefXmrModel.class);
        menuDto.remove("add");
        menuDto.remove("import");
        menuDto.remove("delete");
        add(menuDto);
        menuDto = new MenuDto("bs2360.007",24,"计量型样本维护","i","bs/bsSpcSmta","",true,
                false,false,"bs","bs2360");
        menuDto.addAuthority(BsSpcSmtaModel.class);
        // Both sample entries file "/crtChartInsertDb" under modify. Each registers its own status
        // check path under select: "/checkCmtaStat" for the variable entry, and "/checkCcntStat"
        // plus "/checkNgItemData" for the attribute entry.
        menuDto.addAuthority("modify",BsSpcSmtaModel.class,"/crtChartInsertDb");
        menuDto.addAuthority("select",BsSpcSmtaModel.class,"/checkCmtaStat");
        add(menuDto);
        menuDto = new MenuDto("bs2360.008",28,"计量型控制图维护","i","bs/bsSpcCmta","",true,
                false,false,"bs","bs2360");
        menuDto.addAuthority(BsSpcCmtaModel.class);
        // Both control chart entries load "/getBsSpcRuleList" under select. They fetch their
        // default rule with "/getDefaultCmtaRule" and "/getDefaultCcntRule" respectively.
        menuDto.addAuthority("select",BsSpcCmtaModel.class,"/getBsSpcRuleList");
        menuDto.addAuthority("select",BsSpcCmtaModel.class,"/getDefaultCmtaRule");
        menuDto.addAuthority("modify",BsSpcCmtaModel.class,"/save");
        add(menuDto);
        menuDto = new MenuDto("bs2360.009",32,"计数型样本维护","i","bs/bsSpcScnt","",true,
                false,false,"bs","bs2360");
        menuDto.addAuthority(BsSpcScntModel.class);
        menuDto.addAuthority("modify",BsSpcScntModel.class,"/crtChartInsertDb");
        menuDto.addAuthority("select",BsSpcScntModel.class,"/checkNgItemData");
        menuDto.addAuthority("select",BsSpcScntModel.class,"/checkCcntStat");
        add(menuDto);
        menuDto = new MenuDto("bs2360.010",36,"计数型控制图维护","i","bs/bsSpcCcnt","",true,
                false,false,"bs","bs2360");
        menuDto.addAuthority(BsSpcCcntModel.class);
        menuDto.addAuthority("select",BsSpcCcntModel.class,"/getBsSpcRuleList");
        menuDto.addAuthority("modify",BsSpcCcntModel.class,"/save");
        menuDto.addAuthority("select",BsSpcCcntModel.class,"/getDefaultCcntRule");
        add(menuDto);
        menuDto = new MenuDto("bs2360.011",40,"控制图异常处理","i","bs/bsSpcExce","",true,
                false,false,"bs","bs2360");
        menuDto.addAuthority(BsSpcExceModel.class);
        menuDto.addAuthority("select",BsSpcExceModel.class,"/getDevStat");
        menuDto.addAuthority("modify",BsSpcExceModel.class,"/moveExceDocInsertDb");
        add(menuDto);

        // 策略维护2390
        menuDto = new MenuDto("bs2390",2390,"策略维护","m","","",true,
                true,true,"bs","bs1000");
        // The strategy group bs2390 uses sort 2390, which matches its code number.
        add(menuDto);
        menuDto = new MenuDto("bs2390.001",1,"组织策略维护","i","bs/bsOrgPrm","",true,
                false,false,"bs","bs2390");
        // setSupportReport(false) is called on just two entries: the organisation strategy entry
        // and the phase strategy entry bs2390.003. Neither of them makes a class-level call. Both
        // register BsGlobalPrmModel "/select" and "/update" next to their own model's paths.
        menuDto.setSupportReport(false);
        menuDto.addAuthority("select", BsGlobalPrmModel.class,"/select");
        menuDto.addAuthority("modify", BsGlobalPrmModel.class,"/update");
        menuDto.addAuthority("select", BsOrgPrmModel.class,"/select");
        menuDto.addAuthority("modify", BsOrgPrmModel.class,"/update");
        menuDto.addAuthority("select", BsOrgPrmModel.class,"/getSearchData");
        menuDto.addAuthority("select", BsOrgPrmModel.class,"/getOrgPrmData");
        menuDto.addAuthority("select", BsOrgPrmModel.class,"/getTreeData");
        add(menuDto);
        menuDto = new MenuDto("bs2390.002",4,"工艺段维护","i","bs/bsPhase","",true,
                false,false,"bs","bs2390");
        menuDto.addAuthority(BsPhaseModel.class);
        add(menuDto);
        menuDto = new MenuDto("bs2390.003",8,"工艺段策略维护","i","bs/bsPhasePrm","",true,
                false,false,"bs","bs2390");
        menuDto.setSupportReport(false);
        menuDto.addAuthority("select", BsGlobalPrmModel.class,"/select");
        menuDto.addAuthority("modify", BsGlobalPrmModel.class,"/update");
        menuDto.addAuthority("select", BsPhasePrmModel.class,"/select");
        menuDto.addAuthority("modify", BsPhasePrmModel.class,"/update");
        menuDto.addAuthority("select", BsPhasePrmModel.class,"/getSearchData");
        menuDto.addAuthority("select", BsPhasePrmModel.class,"/getPhasePrmData");
        menuDto.addAuthority("select", BsPhasePrmModel.class,"/getTreeData");
        add(menuDto);

        // 看板管理
        menuDto = new MenuDto("bs2399",2399,"看板管理","m","","",true,
                true,false,"bs","bs1000");
        // The board group bs2399 passes the booleans true, true, false, which differs from the
        // true, true, true of every other group node.
        add(menuDto);
        menuDto = new MenuDto("bs2399.001",1,"异常单待处理看板","i","bs/bsExceDocToBeProcessedBoard","",true,
                false,false,"bs","bs2399");
        // The only item in this group passes select and export as its operation array.
        menuDto.addAuthority(BsExceDocToBeProcessedBoardModel.class, new String[]{"select","export"});
        add(menuDto);

        // 报表管理
        menuDto = new MenuDto("bs2400",2400,"报表管理","m","","",true,
                true,true,"bs","bs1000");
        // Within the report group bs2400, most items pass the array select, export. Some add
        // delete, and several add extra paths under select, modify or delete.
        add(menuDto);

        menuDto = new MenuDto("bs2400.001",1,"单据日志查询","i","bs/bsDocLog","",true,
                false,false,"bs","bs2400");
        menuDto.addAuthority(BsDocLogModel.class,new String[]{"select","export"});
        add(menuDto);
        menuDto = new MenuDto("bs2400.002",4,"物料交易查询","i","bs/bsMtrlTran","",true,
                false,false,"bs","bs2400");
        menuDto.addAuthority(BsMtrlTranModel.class,new String[]{"select","export"});
        menuDto.addAuthority("select",BsMtrlTranModel.class,"/bsGetLpnSplitTree");
        menuDto.addAuthority("select",BsMtrlTranModel.class,"/bsGetStoreLpnMergeTree");
        add(menuDto);
        menuDto = new MenuDto("bs2400.003",8,"队列交易查询","i","bs/bsQueue","",true,
                false,false,"bs","bs2400");
        menuDto.addAuthority(BsQueueModel.class,new String[]{"select","export"});
        // The queue query files "/compelDelete" and "/submitTimesClear" under modify. The
        // exception notification queue entry bs2400.033 also files "/compelDelete" under modify.
        menuDto.addAuthority("modify", BsQueueModel.class,"/compelDelete");
        menuDto.addAuthority("modify", BsQueueModel.class,"/submitTimesClear");
        add(menuDto);
        menuDto = new MenuDto("bs2400.004",12,"库存明细查询","i","bs/bsLpnStock","",true,
                false,false,"bs","bs2400");
        menuDto.addAuthority(BsLpnStockModel.class,new String[]{"select","export"});
        menuDto.addAuthority("select",BsLpnStockModel.class,"/bsGetLpnSplitTree");
        menuDto.addAuthority("select",BsLpnStockModel.class,"/bsGetStoreLpnMergeTree");
        // LPN stock files "/setLpn" and "/updatePrintData" under modify. The bs1200 LPN
        // registration entries file "/updatePrintData" under add instead.
        menuDto.addAuthority("modify",BsLpnStockModel.class,"/setLpn");
        menuDto.addAuthority("select",BsLpnStockModel.class,"/getPrintData");
        menuDto.addAuthority("modify",BsLpnStockModel.class,"/updatePrintData");
        add(menuDto);
        menuDto = new MenuDto("bs2400.005",16,"物料日志查询","i","bs/bsLog","",true,
                false,false,"bs","bs2400");
        // The two tree paths, "/bsGetLpnSplitTree" and "/bsGetStoreLpnMergeTree", are also
        // registered by the material transaction and LPN stock entries, each against its own model
        // class.
        menuDto.addAuthority("select", BsLogModel.class,"/bsGetLpnSplitTree");
        menuDto.addAuthority("select", BsLogModel.class,"/bsGetStoreLpnMergeTree");
        menuDto.addAuthority(BsLogModel.class,new String[]{"select","export"});
        add(menuDto);
        menuDto = new MenuDto("bs2400.006",20,"储位交易查询","i","bs/bsStorelocTran","",true,
                false,false,"bs","bs2400");
        menuDto.addAuthority(BsStorelocTranModel.class,new String[]{"select","export"});
        add(menuDto);
        // This query item uses the same false, true, false booleans and the same two-string
        // full-path form as the bs1301 items, and it adds a second path, "bs/pdaRm/dsExtTable".
        menuDto = new MenuDto("bs2400.007",24,"LPN查询","i","bs/bsPdaRmQueryLpn","",false,
                true,false,"bs","bs2400");
        menuDto.addAuthority("select","bs/pdaRm/queryLpn"); // PDA接口权限
        menuDto.addAuthority("select", "bs/pdaRm/dsExtTable");
        add(menuDto);
        menuDto = new MenuDto("bs2400.008",28,"物料虚拟库存查询","i","bs/bsVmStock","",true,
                false,false,"bs","bs2400");
        menuDto.addAuthority(BsVmStockModel.class,new String[]{"select","export"});
        add(menuDto);
        menuDto = new MenuDto("bs2400.009",32,"虚拟库存交易查询","i","bs/bsMtrlTranInvented","",true,
                false,false,"bs","bs2400");
        menuDto.addAuthority(BsMtrlTranInventedModel.class,new String[]{"select","export"});
        add(menuDto);
        menuDto = new MenuDto("bs2400.010",36,"物料库存查询","i","bs/bsMtrlLpnStock","",true,
                false,false,"bs","bs2400");
        menuDto.addAuthority(BsMtrlLpnStockModel.class,new String[]{"select","export"});
        add(menuDto);
        menuDto = new MenuDto("bs2400.012",44,"AGV接口日志查询","i","bs/bsAgvApiLog","",true,
                false,false,"bs","bs2400");
        menuDto.addAuthority(BsAgvApiLogModel.class,new String[]{"select","export"});
        menuDto.addAuthority("select", BsAgvApiLogModel.class,"/getAgvApiLogData");
        add(menuDto);
        menuDto = new MenuDto("bs2400.013",48,"AGV任务队列查询","i","bs/bsAgvTaskQueue","",true,
                false,false,"bs","bs2400");
        // The AGV task queue array includes delete, and "/delData" is filed under delete as well.
        menuDto.addAuthority(BsAgvTaskQueueModel.class,new String[]{"select","export","delete"});
        menuDto.addAuthority("delete", BsAgvTaskQueueModel.class,"/delData");
        add(menuDto);
        menuDto = new MenuDto("bs2400.014",52,"RCS配送任务查询","i","bs/bsAgvRcsTask","",true,
                false,false,"bs","bs2400");
        // The RCS task array includes delete, but the cancel and abort paths are filed under
        // modify.
        menuDto.addAuthority(BsAgvRcsTaskModel.class,new String[]{"select","export","delete"});
        menuDto.addAuthority("modify", BsAgvRcsTaskModel.class,"/agvRcsTaskCancel");
        menuDto.addAuthority("modify", BsAgvRcsTaskModel.class,"/agvRcsTaskAborted");
        add(menuDto);
        menuDto = new MenuDto("bs2400.015",56,"CTU取放申请查询","i","bs/bsAgvCtuApply","",true,
                false,false,"bs","bs2400");
        menuDto.addAuthority(BsAgvCtuApplyModel.class,new String[]{"select","export","delete"});
        // "/agvCtuAgree" is filed under modify for the CTU apply model, and its class-level array
        // includes delete.
        menuDto.addAuthority("modify", BsAgvCtuApplyModel.class,"/agvCtuAgree");
        add(menuDto);
        menuDto = new MenuDto("bs2400.016",60,"容器地标绑定查询","i","bs/bsAgvLpnPoint","",true,
                false,false,"bs","bs2400");
        menuDto.addAuthority(BsAgvLpnPointModel.class,new String[]{"select","export","delete"});
        // Both bind queries, for points and for storage locations, file a "/deleteBind" suffix
        // under delete against their own model classes.
        menuDto.addAuthority("delete", BsAgvLpnPointModel.class,"/deleteBind");
        add(menuDto);
        menuDto = new MenuDto("bs2400.017",64,"容器储位绑定查询","i","bs/bsAgvLpnStoreloc","",true,
                false,false,"bs","bs2400");
        menuDto.addAuthority(BsAgvLpnStorelocModel.class,new String[]{"select","export","delete"});
        menuDto.addAuthority("delete", BsAgvLpnStorelocModel.class,"/deleteBind");
        add(menuDto);
        menuDto = new MenuDto("bs2400.018",68,"容器储位预占查询","i","bs/bsAgvStorelocPrelock","",true,
                false,false,"bs","bs2400");
        menuDto.addAuthority(BsAgvStorelocPrelockModel.class,new String[]{"select","export","delete"});
        // Removing a pre-lock is filed under the delete operation, via "/agvRemovePreLock".
        menuDto.addAuthority("delete", BsAgvStorelocPrelockModel.class,"/agvRemovePreLock");
        add(menuDto);

        menuDto = new MenuDto("bs2400.021",80,"工单备料查询","i","bs/bsMoMpQuery","",true,
                false,false,"bs","bs2400");
        // This query adds the print pair, with "/updatePrintData" under modify as on the LPN stock
        // entry.
        menuDto.addAuthority(BsMoMpQueryModel.class,new String[]{"select","export"});
        menuDto.addAuthority("select",BsMoMpQueryModel.class,"/getPrintData");
        menuDto.addAuthority("modify",BsMoMpQueryModel.class,"/updatePrintData");
        add(menuDto);

        // The icon argument "" moves to the next line here, but the argument order is unchanged:
        // code, sort, label, type, path, icon, three booleans, module and parent.
        menuDto = new MenuDto("bs2400.023",88,"合并工单备料汇总查询","i","bs/bsMoMtrlMergeQuery",
                "",true,false,false,"bs","bs2400");
        menuDto.addAuthority(BsMoMtrlMergeQueryModel.class,new String[]{"select","export"});
        menuDto.addAuthority("select", BsMoMtrlMergeQueryModel.class,"/getMoMtrl");
        add(menuDto);

        menuDto = new MenuDto("bs2400.024",92,"出库单查询","i","bs/bsOutMnQuery",
                "",true,false,false,"bs","bs2400");
        menuDto.addAuthority(BsOutMnQueryModel.class,new String[]{"select","export"});
        menuDto.addAuthority("select", BsOutMnQueryModel.class,"/getMtrlList");
        menuDto.addAuthority("select", BsOutMnQueryModel.class,"/getMnList");
        // The outbound query adds seven full paths with the "wms/" prefix under select, with no
        // model class. This bs page therefore lists paths from another prefix next to its own
        // model's calls.
        menuDto.addAuthority("select", "wms/wmsMnProd/select");
        menuDto.addAuthority("select", "wms/wmsMnOther/select");
        menuDto.addAuthority("select", "wms/wmsMnBad/select");
        menuDto.addAuthority("select", "wms/wmsMnSupSr/select");
        menuDto.addAuthority("select", "wms/wmsMnScrap/select");
        menuDto.addAuthority("select", "wms/wmsMnCustom/select");
        menuDto.addAuthority("select", "wms/wmsMnProdShip/select");
        add(menuDto);

        menuDto = new MenuDto("bs2400.025",96,"BOM对比查询","i","bs/bsBomCompare","",true,
                false,false,"bs","bs2400");
        menuDto.addAuthority(BsBomCompareModel.class,new String[]{"select","export"});
        // "/excuteCompare" is spelled this way here and filed under select for BsBomCompareModel.
        menuDto.addAuthority("select", BsBomCompareModel.class,"/excuteCompare");
        add(menuDto);

        menuDto = new MenuDto("bs2400.027",104,"工单物料需求查询","i","bs/bsMoMnMtrlQuery",
                "",true,false,false,"bs","bs2400");
        menuDto.addAuthority(BsMoMnMtrlQueryModel.class,new String[]{"select","export"});
        menuDto.addAuthority("select", BsMoMnMtrlQueryModel.class,"/getMnMtrlList");
        add(menuDto);

        menuDto = new MenuDto("bs2400.028",108,"物料钢网查询","i","bs/bsMtrlStencilQuery",
                "",true,false,false,"bs","bs2400");
        menuDto.addAuthority(BsMtrlStencilQueryModel.class,new String[]{"select","export"});
        menuDto.addAuthority("modify", BsMtrlStencilQueryModel.class,"/stencilReplace");
        add(menuDto);

        menuDto = new MenuDto("bs2400.029",112,"异常单查询","i","bs/bsExceDocQuery",
                "",true,false,false,"bs","bs2400");
        menuDto.addAuthority(BsExceDocQueryModel.class,new String[]{"select","export"});
        add(menuDto);

        menuDto = new MenuDto("bs2400.030",116,"产品作业指导书查询","i","bs/bsProdSopSelect",
                "",true,false,false,"bs","bs2400");
        menuDto.addAuthority("select",".");
        add(menuDto);

        // 2400.031 过程引擎日志查询
        menuDto = new MenuDto("bs2400.031",120,"过程引擎日志查询","i","bs/bsWpclLog","",true,
                false,false,"bs","bs2400");
        // The process engine log query passes select and export only, with no extra paths.
        menuDto.addAuthority(BsWpclLogModel.class,new String[]{"select","export"});
        add(menuDto);

        // 异常通知队列查询 2400.033
        menuDto = new MenuDto("bs2400.033",128,"异常通知队列查询","i","bs/bsExceQueueNotifyQuery",
                "",true,false,false,"bs","bs2400");
        menuDto.addAuthority(BsExceQueueNotifyQueryModel.class,new String[]{"select","export"});
        // The notification queue files "/compelDelete" and "/sendTryTimesClear" under modify,
        // which parallels the queue query entry.
        menuDto.addAuthority("modify", BsExceQueueNotifyQueryModel.class,"/compelDelete");
        menuDto.addAuthority("modify", BsExceQueueNotifyQueryModel.class,"/sendTryTimesClear");
        add(menuDto);

        // 文件维护 0110
        menuDto = new MenuDto("bs0110",2388,"文件维护","i","bs/bsFile",
                "",true,false,false,"bs","bs1000");
        // bs0110 is an "i" node placed directly under bs1000, with sort 2388 and no group of its
        // own. Like the image entry, it registers a file model and a directory model, each limited
        // to select, add and delete.
        menuDto.addAuthority(BsFileModel.class,new String[]{"select","add","delete"});
        menuDto.addAuthority(BsFileDirModel.class,new String[]{"select","add","delete"});
        add(menuDto);

        // 单据编码规则维护
        menuDto = new MenuDto("bs0111",2389,"单据编码规则维护","i","bs/bsCodeHd",
                "",true,false,false,"bs","bs1000");
        // The document code rule entry bs0111 (sort 2389) is another direct child of bs1000. It is
        // the third and last entry to call setSupportOrg(false).
        menuDto.setSupportOrg(false);
        menuDto.addAuthority(BsCodeHdModel.class);
        add(menuDto);

        // 基础选项维护 0114
        menuDto = new MenuDto("bs0114",5,"基础选项维护","i","bs/bsItem",
                "",true,false,false,"bs","bs1000");
        // bs0114 is a direct child of bs1000 with sort 5. By number it falls between the root and
        // the first group, bs0102 (10).
        menuDto.addAuthority(BsItemModel.class);
        add(menuDto);

        // Group bs8300 (sort 100) is added with no authority calls, and no node in this
        // constructor names "bs8300" as its parent.
        menuDto = new MenuDto("bs8300",100,"功能演示","m","","",true,
                true,true,"bs","bs1000");
        add(menuDto);

    }
}
