/*
 * Builds the menu and permission tree for the mas module. All the work happens in the constructor,
 * so the full tree exists as soon as an instance is created. Each entry is a MenuDto holding a
 * code, a sort value, a title, a kind ("m" for a group, "i" for a page), a route, an icon, three
 * boolean flags, the module "mas" and a parent code. Parent codes link the levels: mas1000 at the
 * top, groups such as mas1100 under it, and pages such as mas1100.001 under their group. Pages
 * receive action grants through addAuthority, sometimes followed by remove, before being passed to
 * the inherited add.
 */
package com.renvevex.ims.mas.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.web.util.BaseImsMenuDml;
import com.renvevex.ims.fa.web.util.MenuDto;
import com.renvevex.ims.mas.model.MasBatchCheckModel;
import com.renvevex.ims.mas.model.MasContChangeModel;
import com.renvevex.ims.mas.model.MasContFlowBackModel;
import com.renvevex.ims.mas.model.MasContFlowOutModel;
import com.renvevex.ims.mas.model.MasContMdModel;
import com.renvevex.ims.mas.model.MasContModel;
import com.renvevex.ims.mas.model.MasContSmdModel;
import com.renvevex.ims.mas.model.MasContTraModel;
import com.renvevex.ims.mas.model.MasContTypeModel;
import com.renvevex.ims.mas.model.MasContainerQueryModel;
import com.renvevex.ims.mas.model.MasDisassyModel;
import com.renvevex.ims.mas.model.MasDrawGetQueryModel;
import com.renvevex.ims.mas.model.MasHeatConfigModel;
import com.renvevex.ims.mas.model.MasHeatInfoModel;
import com.renvevex.ims.mas.model.MasHeatRackModel;
import com.renvevex.ims.mas.model.MasHeatTraceQueryModel;
import com.renvevex.ims.mas.model.MasLpnRegContModel;
import com.renvevex.ims.mas.model.MasMnHdContScrapModel;
import com.renvevex.ims.mas.model.MasMoGraceModel;
import com.renvevex.ims.mas.model.MasMoJobAdjustModel;
import com.renvevex.ims.mas.model.MasMoJobDtCfmModel;
import com.renvevex.ims.mas.model.MasMoJobDtQueryModel;
import com.renvevex.ims.mas.model.MasMoJobModel;
import com.renvevex.ims.mas.model.MasMoJobWsModel;
import com.renvevex.ims.mas.model.MasMoJobWsUnModel;
import com.renvevex.ims.mas.model.MasMoLbLackCfmModel;
import com.renvevex.ims.mas.model.MasMoLbrpMergeQueryModel;
import com.renvevex.ims.mas.model.MasMoLbwpSubQueryModel;
import com.renvevex.ims.mas.model.MasMoMtrlTranModel;
import com.renvevex.ims.mas.model.MasMoSdTranModel;
import com.renvevex.ims.mas.model.MasMoWpChangeAttrModel;
import com.renvevex.ims.mas.model.MasMoWpChangeQcTpModel;
import com.renvevex.ims.mas.model.MasMtrlChangeModel;
import com.renvevex.ims.mas.model.MasPreTranModel;
import com.renvevex.ims.mas.model.MasProdWightModel;
import com.renvevex.ims.mas.model.MasRcvBaseModel;
import com.renvevex.ims.mas.model.MasRcvModel;
import com.renvevex.ims.mas.model.MasRpHdModel;
import com.renvevex.ims.mas.model.MasRpHdQueryModel;
import com.renvevex.ims.mas.model.MasRpHdUnModel;
import com.renvevex.ims.mas.model.MasSmartTranModel;
import com.renvevex.ims.mas.model.MasSparePoModel;
import com.renvevex.ims.mas.model.MasStoreLowWarnBoardModel;
import com.renvevex.ims.mas.model.MasStoreRcvQueryModel;
import com.renvevex.ims.mas.model.MasTraPathModel;
import com.renvevex.ims.mas.model.MasTraPosModel;
import com.renvevex.ims.mas.model.MasTraTaskModel;
import com.renvevex.ims.mas.model.MasWpDrawModel;
import com.renvevex.ims.mas.model.MasWpOutCfmHdModel;
import com.renvevex.ims.mas.model.MasWpOutModel;
import com.renvevex.ims.mas.model.MasWpOutSupQueryModel;
import com.renvevex.ims.mas.model.MasWpTfModel;

/**
 * ims菜单定义类
 *
 * @description 所有菜单最小二级【主模块--子模块】，三级时才有权限
 */
@DbMetaData
public class ImsMenuDml extends BaseImsMenuDml {

    /**
     * Each entry is built the same way: assign a fresh MenuDto to the single local variable, make
     * every addAuthority and remove call for that entry, then pass it to the inherited add. The
     * variable is reassigned straight after each add, so a later call can never reach an earlier
     * entry through it. New entries should keep this build, grant, add shape.
     */
    public ImsMenuDml() {
        // Reused for every entry in turn; it only ever holds the entry currently being built.
        MenuDto menuDto;

        // 注意：以mas（机加装配行业套件）的模块代码（模块代码再生成菜单时需更改mas）作为起始代码。
        //
        // 【易错点】定义数值来保证显示顺序，在生成代码后，可以调整。

        menuDto = new MenuDto("mas1000", 50, "机加装配行业套件", "m", "",
                "pg-icon-mas1", true, true, true, "mas", "");
        // This is the root of the tree: an empty parent code, its own icon and no grants. Every
        // group below names mas1000 as its parent except mas1300, which names wms1000. Renaming
        // this code therefore means changing the last argument of each of those groups.
        this.add(menuDto);

        // 机加基础数据维护

        menuDto = new MenuDto("mas1100", 2, "机加基础数据维护", "m", "",
                "", true, true, true, "mas", "mas1000");
        // Group entries use kind "m" and an empty route. The pages under this group take sort
        // values 4, 8, 12 and so on up to 32, rising by four in code order. That spacing leaves
        // room to insert a page between two neighbours without renumbering.
        this.add(menuDto);

        // Page entries use kind "i" and a route starting with mas/. Browser pages in this file
        // take the flags true, false, false. Pages whose route contains masPda take false, true,
        // false. A new page should copy the flag pattern of its kind.
        menuDto = new MenuDto("mas1100.001", 4, "宽限期维护", "i",
                "mas/masMoGrace", "", true, false, false, "mas", "mas1100");
        // The one-argument form grants on the model class alone, with no action name or route;
        // most maintenance pages here use it.
        menuDto.addAuthority(MasMoGraceModel.class);
        // Every remove call in this file comes after the class-wide addAuthority on the same
        // entry; here it names "import".
        menuDto.remove("import");
        this.add(menuDto);

        menuDto = new MenuDto("mas1100.002", 8, "热处理料架维护", "i",
                "mas/masHeatRack", "", true, false, false, "mas", "mas1100");
        menuDto.addAuthority(MasHeatRackModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("mas1100.003", 12, "盛具分类维护", "i",
                "mas/masContType", "", true, false, false, "mas", "mas1100");
        menuDto.addAuthority(MasContTypeModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("mas1100.004", 16, "盛具型号维护", "i",
                "mas/masContMd", "", true, false, false, "mas", "mas1100");
        menuDto.addAuthority(MasContMdModel.class);
        // The three-argument form pairs an action name with a model class and a route suffix that
        // starts with "/". Here the reference check is put under "select", after the class-wide
        // grant.
        menuDto.addAuthority("select", MasContMdModel.class, "/checkMasContMdReference");
        this.add(menuDto);

        menuDto = new MenuDto("mas1100.005", 20, "盛具信息维护", "i",
                "mas/masCont", "", true, false, false, "mas", "mas1100");
        // The specific grant comes before the class-wide one here, while mas1100.004 above does
        // the reverse; the file uses both orders for the same pattern.
        menuDto.addAuthority("select", MasContModel.class, "/getPrintData");
        menuDto.addAuthority(MasContModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("mas1100.006", 24, "盛具编码注册维护", "i",
                "mas/masLpnRegCont", "", true, false, false, "mas", "mas1100");
        menuDto.addAuthority(MasLpnRegContModel.class);
        // Reading print data is granted under "select" and writing it back (updatePrintData) under
        // "add". Pages such as mas1630.003 put updatePrintData under "modify" instead, so match
        // the action to the page being copied.
        menuDto.addAuthority("select", MasLpnRegContModel.class, "/getPrintData");
        menuDto.addAuthority("add", MasLpnRegContModel.class, "/updatePrintData");
        this.add(menuDto);

        menuDto = new MenuDto("mas1100.007", 28, "产品重量维护", "i",
                "mas/masProdWight", "", true, false, false, "mas", "mas1100");
        menuDto.addAuthority(MasProdWightModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("mas1100.008", 32, "热处理炉加工维护", "i",
                "mas/masHeatInfo", "", true, false, false, "mas", "mas1100");
        // This is the last page of the group and has the highest sort value, 32; it takes only the
        // class-wide grant.
        menuDto.addAuthority(MasHeatInfoModel.class);
        this.add(menuDto);

        // 上料管理

        menuDto = new MenuDto("mas1200", 4, "上料管理", "m", "",
                "", true, true, true, "mas", "mas1000");
        // Feeding group, sort value 4 under mas1000. Both of its pages are handheld masPda routes
        // that carry only plain route-string grants.
        this.add(menuDto);

        // Route-string grants pair an action with a full path such as mas/masFeedingManage/...,
        // with no model class. This page grants the same path under both "confirm" and "select".
        menuDto = new MenuDto("mas1200.001", 1, "机加类上料-按LPN", "i",
                "mas/masPdaUpperFeedByLpn", "", false, true, false, "mas", "mas1200");
        menuDto.addAuthority("confirm", "mas/masFeedingManage/masUpperFeedByLpn");
        menuDto.addAuthority("select", "mas/masFeedingManage/masUpperFeedByLpn");
        // The LPN variant has a third route, scanLpnFindMoCodeByLpn, that the by-material page
        // below does not have.
        menuDto.addAuthority("select", "mas/masFeedingManage/scanLpnFindMoCodeByLpn");
        this.add(menuDto);

        menuDto = new MenuDto("mas1200.002", 2, "机加类上料-按物料", "i",
                "mas/masPdaUpperFeedByMtrl", "", false, true, false, "mas", "mas1200");
        menuDto.addAuthority("confirm", "mas/masFeedingManage/masUpperFeedByMtrl");
        menuDto.addAuthority("select", "mas/masFeedingManage/masUpperFeedByMtrl");
        this.add(menuDto);

        // 机加类领料管理

        menuDto = new MenuDto("mas1300", 54, "机加类领料管理", "m", "",
                "", true, true, true, "mas", "wms1000");
        // This group has sort value 54 and names wms1000 as its parent rather than mas1000, even
        // though its pages still name mas1300 as theirs.
        this.add(menuDto);

        menuDto = new MenuDto("mas1300.001", 1, "领料基础维护", "i",
                "mas/masRcvBase", "", true, false, false, "mas", "mas1300");
        menuDto.addAuthority(MasRcvBaseModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("mas1300.002", 4, "领料单维护", "i",
                "mas/masRcv", "", true, false, false, "mas", "mas1300");
        // Three extra select routes on MasRcvModel are granted before the class-wide grant for the
        // same model.
        menuDto.addAuthority("select", MasRcvModel.class, "/masRcvCustomCheck");
        menuDto.addAuthority("select", MasRcvModel.class, "/masRcvMnQtyCheckData");
        menuDto.addAuthority("select", MasRcvModel.class, "/getMasRcvBatchAppendDtPopup");
        menuDto.addAuthority(MasRcvModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("mas1300.003", 7, "领料出库-按LPN", "i",
                "mas/masPdaRcvOutByLpn", "", false, true, false, "mas", "mas1300");
        // Every grant on this handheld page uses "select", the save route included. All five
        // routes sit under mas/masRcvManage/pdaRcvOut.
        menuDto.addAuthority("select", "mas/masRcvManage/pdaRcvOut/saveByLpn");
        menuDto.addAuthority("select", "mas/masRcvManage/pdaRcvOut/getRcvOutMtrlDt");
        menuDto.addAuthority("select", "mas/masRcvManage/pdaRcvOut/getRcvOutLpnStockDt");
        menuDto.addAuthority("select", "mas/masRcvManage/pdaRcvOut/getRcvOutInfos");
        menuDto.addAuthority("select", "mas/masRcvManage/pdaRcvOut/getRecommendDt");
        this.add(menuDto);

        menuDto = new MenuDto("mas1300.004", 10, "领料出库-按物料", "i",
                "mas/masPdaRcvOutByMtrl", "", false, true, false, "mas", "mas1300");
        // Mirrors mas1300.003 route for route in the same order, with a ByMtrl suffix on each
        // name, so the two lists line up one to one.
        menuDto.addAuthority("select", "mas/masRcvManage/pdaRcvOut/saveByMtrl");
        menuDto.addAuthority("select", "mas/masRcvManage/pdaRcvOut/getRcvOutMtrlDtByMtrl");
        menuDto.addAuthority("select", "mas/masRcvManage/pdaRcvOut/getRcvOutLpnStockDtByMtrl");
        menuDto.addAuthority("select", "mas/masRcvManage/pdaRcvOut/getRcvOutInfosByMtrl");
        menuDto.addAuthority("select", "mas/masRcvManage/pdaRcvOut/getRecommendDtByMtrl");
        this.add(menuDto);

        menuDto = new MenuDto("mas1300.005", 13, "领料出库-按LPN+领料人", "i",
                "mas/masPdaRcvUserOutByLpn", "", false, true, false, "mas", "mas1300");
        // Same five route names as mas1300.003 but under pdaRcvUserOut. Here getRecommendDt is
        // granted before getRcvOutInfos, the reverse of the order in mas1300.003.
        menuDto.addAuthority("select", "mas/masRcvManage/pdaRcvUserOut/saveByLpn");
        menuDto.addAuthority("select", "mas/masRcvManage/pdaRcvUserOut/getRcvOutMtrlDt");
        menuDto.addAuthority("select", "mas/masRcvManage/pdaRcvUserOut/getRcvOutLpnStockDt");
        menuDto.addAuthority("select", "mas/masRcvManage/pdaRcvUserOut/getRecommendDt");
        menuDto.addAuthority("select", "mas/masRcvManage/pdaRcvUserOut/getRcvOutInfos");
        this.add(menuDto);

        menuDto = new MenuDto("mas1300.006", 16, "领料出库-按物料+领料人", "i",
                "mas/masPdaRcvUserOutByMtrl", "", false, true, false, "mas", "mas1300");
        // By-material twin of mas1300.005, with the ByMtrl suffix on every route.
        menuDto.addAuthority("select", "mas/masRcvManage/pdaRcvUserOut/saveByMtrl");
        menuDto.addAuthority("select", "mas/masRcvManage/pdaRcvUserOut/getRcvOutMtrlDtByMtrl");
        menuDto.addAuthority("select", "mas/masRcvManage/pdaRcvUserOut/getRcvOutLpnStockDtByMtrl");
        menuDto.addAuthority("select", "mas/masRcvManage/pdaRcvUserOut/getRcvOutInfosByMtrl");
        menuDto.addAuthority("select", "mas/masRcvManage/pdaRcvUserOut/getRecommendDtByMtrl");
        this.add(menuDto);

        menuDto = new MenuDto("mas1300.007", 19, "领料确认", "i",
                "mas/masPdaRcvConfirm", "", false, true, false, "mas", "mas1300");
        // The confirmation route is also granted under "select", alongside a scan lookup and a
        // list query.
        menuDto.addAuthority("select", "mas/masRcvManage/pdaRcv/masPdaRcvConfirm");
        menuDto.addAuthority("select", "mas/masRcvManage/pdaRcv/getScanLpnFindRcvCode");
        menuDto.addAuthority("select", "mas/masRcvManage/pdaRcv/getRcvConfirmList");
        this.add(menuDto);

        // 盛具管理

        menuDto = new MenuDto("mas1400", 13, "盛具管理", "m", "",
                "", true, true, true, "mas", "mas1000");
        // Container group, sort value 13. Code suffix and sort value disagree inside it: .003
        // sorts at 7, .006 at 8, .015 at 10, .004 at 11 and .005 at 13, and .005 is declared after
        // .016.
        this.add(menuDto);

        menuDto = new MenuDto("mas1400.001", 1, "盛具借出单维护", "i",
                "mas/masContFlowOut", "", true, false, false, "mas", "mas1400");
        menuDto.addAuthority(MasContFlowOutModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("mas1400.002", 4, "盛具归还单维护", "i",
                "mas/masContFlowBack", "", true, false, false, "mas", "mas1400");
        menuDto.addAuthority(MasContFlowBackModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("mas1400.003", 7, "盛具转运单维护", "i",
                "mas/masContTra", "", true, false, false, "mas", "mas1400");
        // A plain path grant names the transfer route directly instead of using the
        // model-plus-suffix form; the class-wide grant follows it.
        menuDto.addAuthority("select", "mas/masContTra/selectLpnQtys");
        menuDto.addAuthority(MasContTraModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("mas1400.004", 11, "盛具调整单维护", "i",
                "mas/masContChange", "", true, false, false, "mas", "mas1400");
        menuDto.addAuthority("select", MasContChangeModel.class, "/selectMtrlStock");
        menuDto.addAuthority(MasContChangeModel.class);
        this.add(menuDto);

        // Sort value 8 places this no-document transfer page between 盛具转运单维护 (7) and its non-ID
        // twin mas1400.015 (10), although its code suffix is .006.
        menuDto = new MenuDto("mas1400.006", 8, "ID盛具转运-无单据", "i",
                "mas/masPdaIdContTraNoDoc", "", false, true, false, "mas", "mas1400");
        menuDto.addAuthority("select", "mas/masContTraManage/masPdaIdContTraNoDoc");
        this.add(menuDto);

        menuDto = new MenuDto("mas1400.007", 16, "ID盛具借出", "i",
                "mas/masPdaContFlowOutById", "", false, true, false, "mas", "mas1400");
        // The ID and non-ID lending pages differ in their route lists. This ID page has a save
        // route and a detail route; the non-ID page below adds a stock query as a third.
        menuDto.addAuthority("select", "mas/masContManage/pdaContFlowOut/saveById");
        menuDto.addAuthority("select", "mas/masContManage/pdaContFlowOut/getContFlowMdDt");
        this.add(menuDto);

        menuDto = new MenuDto("mas1400.008", 19, "非ID盛具借出", "i",
                "mas/masPdaContFlowOutByNotId", "", false, true, false, "mas", "mas1400");
        menuDto.addAuthority("select", "mas/masContManage/pdaContFlowOut/saveByNotId");
        menuDto.addAuthority("select", "mas/masContManage/pdaContFlowOut/getContFlowMdDtByNotId");
        menuDto.addAuthority("select", "mas/masContManage/pdaContFlowOut/getMasContStockDataByNotId");
        this.add(menuDto);

        menuDto = new MenuDto("mas1400.009", 22, "ID盛具归还", "i",
                "mas/masPdaContFlowBackById", "", false, true, false, "mas", "mas1400");
        // Returning by ID grants the same two route names as lending by ID, saveById and
        // getContFlowMdDt, but under pdaContFlowBack.
        menuDto.addAuthority("select", "mas/masContManage/pdaContFlowBack/saveById");
        menuDto.addAuthority("select", "mas/masContManage/pdaContFlowBack/getContFlowMdDt");
        this.add(menuDto);

        menuDto = new MenuDto("mas1400.010", 25, "非ID盛具归还", "i",
                "mas/masPdaContFlowBackByNotId", "", false, true, false, "mas", "mas1400");
        // Unlike non-ID lending, non-ID return has no stock-query route.
        menuDto.addAuthority("select", "mas/masContManage/pdaContFlowBack/saveByNotId");
        menuDto.addAuthority("select", "mas/masContManage/pdaContFlowBack/getContFlowMdDtByNotId");
        this.add(menuDto);

        menuDto = new MenuDto("mas1400.011", 28, "ID盛具转运-按单据", "i",
                "mas/masPdaIdContTra", "", false, true, false, "mas", "mas1400");
        menuDto.addAuthority("select", "mas/masContTraManage/masPdaIdContTra");
        menuDto.addAuthority("select", "mas/masContTraManage/getContTraDtId");
        this.add(menuDto);

        menuDto = new MenuDto("mas1400.012", 31, "非ID盛具转运-按单据", "i",
                "mas/masPdaNotIdContTra", "", false, true, false, "mas", "mas1400");
        // The stock query for this page sits one level deeper, under pdaTra, than its other two
        // routes.
        menuDto.addAuthority("select", "mas/masContTraManage/masPdaNotIdContTra");
        menuDto.addAuthority("select", "mas/masContTraManage/getContTraDtQty");
        menuDto.addAuthority("select", "mas/masContTraManage/pdaTra/getMasContTraStock");
        this.add(menuDto);

        // Declared late but given sort value 10, so it sits next to mas1400.006 (8).
        menuDto = new MenuDto("mas1400.015", 10, "非ID盛具转运-无单据", "i",
                "mas/masPdaNotIdContTraNoDoc", "", false, true, false, "mas", "mas1400");
        menuDto.addAuthority("select", "mas/masContTraManage/masPdaNotIdContTraNoDoc");
        menuDto.addAuthority("select", "mas/masContTraManage/pdaTra/getMasContTraStockNoDoc");
        this.add(menuDto);

        // Sort value 40 places it after the scrap handheld pages at 34 and 37.
        menuDto = new MenuDto("mas1400.016", 40, "盛具采购单维护", "i",
                "mas/masSparePo", "", true, false, false, "mas", "mas1400");
        menuDto.addAuthority(MasSparePoModel.class);
        this.add(menuDto);

        // Declared after .016 yet given sort value 13, between 盛具调整单维护 (11) and ID盛具借出 (16).
        menuDto = new MenuDto("mas1400.005", 13, "盛具报废单维护", "i",
                "mas/masMnHdContScrap", "", true, false, false, "mas", "mas1400");
        menuDto.addAuthority("select", MasMnHdContScrapModel.class, "/checkDatas");
        menuDto.addAuthority(MasMnHdContScrapModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("mas1400.017", 43, "盛具入库单维护", "i",
                "mas/masContSmd", "", true, false, false, "mas", "mas1400");
        menuDto.addAuthority("select", MasContSmdModel.class, "/getRuList");
        // confirmRu is the only "submit" grant in this entry. The others are "select" routes plus
        // the class-wide grant.
        menuDto.addAuthority("submit", MasContSmdModel.class, "/confirmRu");
        menuDto.addAuthority("select", MasContSmdModel.class, "/queryAuSpareDtByAuSmdDt");
        menuDto.addAuthority("select", MasContSmdModel.class, "/checkStoreCode");
        menuDto.addAuthority(MasContSmdModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("mas1400.018", 46, "ID盛具入库", "i",
                "mas/masPdaContStockId", "", false, true, false, "mas", "mas1400");
        menuDto.addAuthority("select", "mas/masContManage/masPdaContStockId");
        this.add(menuDto);

        menuDto = new MenuDto("mas1400.019", 49, "非ID盛具入库", "i",
                "mas/masPdaContStockIdNot", "", false, true, false, "mas", "mas1400");
        // Non-ID stock-in grants a query route beside its action route; the ID page above has only
        // the action route.
        menuDto.addAuthority("select", "mas/masContManage/masPdaContStockIdNot");
        menuDto.addAuthority("select", "mas/masContManage/queryContStockIdNotDatas");
        this.add(menuDto);

        // .013 sorts at 34 and .014 at 37, after 非ID盛具转运-按单据 (31) and before 盛具采购单维护 (40).
        menuDto = new MenuDto("mas1400.013", 34, "ID盛具报废", "i",
                "mas/masPdaContScrapId", "", false, true, false, "mas", "mas1400");
        menuDto.addAuthority("select", "mas/masContManage/masPdaContScrapId");
        menuDto.addAuthority("select", "mas/masContManage/queryContScrapIdDatas");
        this.add(menuDto);

        menuDto = new MenuDto("mas1400.014", 37, "非ID盛具报废", "i",
                "mas/masPdaContScrapIdNot", "", false, true, false, "mas", "mas1400");
        // Non-ID scrap grants three select routes, including a container-list query that the ID
        // variant does not grant.
        menuDto.addAuthority("select", "mas/masContManage/masPdaContScrapIdNot");
        menuDto.addAuthority("select", "mas/masContManage/queryContScrapIdNotDatas");
        menuDto.addAuthority("select", "mas/masContManage/queryContScrapIdNotContList");
        this.add(menuDto);

        menuDto = new MenuDto("mas1400.020", 52, "盛具调整-按LPN", "i",
                "mas/masPdaContChangeByLpn", "", false, true, false, "mas", "mas1400");
        // Adjustment by LPN and adjustment by material each pair an action route with a detail
        // query. They sort last in the group, at 52 and 55.
        menuDto.addAuthority("select", "mas/masContChangeManage/masPdaContChangeByLpn");
        menuDto.addAuthority("select", "mas/masContChangeManage/getContChangeDtLpn");
        this.add(menuDto);

        menuDto = new MenuDto("mas1400.021", 55, "盛具调整-按物料", "i",
                "mas/masPdaContChangeByMtrl", "", false, true, false, "mas", "mas1400");
        menuDto.addAuthority("select", "mas/masContChangeManage/masPdaContChangeByMtrl");
        menuDto.addAuthority("select", "mas/masContChangeManage/getContChangeDtMtrl");
        this.add(menuDto);

        // 借料管理

        menuDto = new MenuDto("mas1600", 20, "借料管理", "m", "",
                "", true, true, true, "mas", "mas1000");
        // Borrowing group, sort value 20. 刀具管理 (mas1610) below has the same value, so the sort
        // value alone does not separate these two groups.
        this.add(menuDto);

        menuDto = new MenuDto("mas1600.001", 1, "机加类部分LPN借料", "i",
                "mas/masPdaPartLpnBorrow", "", false, true, false, "mas", "mas1600");
        // This partial-LPN page is the only one in the group with a "modify" grant:
        // updateBsLocalPrm, next to the select route getBsLocalPrm.
        menuDto.addAuthority("select", "mas/masBorrowManage/masPartLpnBorrow");
        menuDto.addAuthority("select", "mas/masBorrowManage/getBsLocalPrm");
        menuDto.addAuthority("modify", "mas/masBorrowManage/updateBsLocalPrm");
        this.add(menuDto);

        menuDto = new MenuDto("mas1600.002", 2, "机加类整LPN借料", "i",
                "mas/masPdaWholeLpnBorrow", "", false, true, false, "mas", "mas1600");
        menuDto.addAuthority("select", "mas/masBorrowManage/masWholeLpnBorrow");
        // getWuCode is granted on both this page and mas1600.003; each entry makes its own
        // addAuthority call for it.
        menuDto.addAuthority("select", "mas/masBorrowManage/getWuCode");
        menuDto.addAuthority("select", "mas/masBorrowManage/scanLpnFindWuCode");
        this.add(menuDto);

        menuDto = new MenuDto("mas1600.003", 3, "机加类物料借料", "i",
                "mas/masPdaMtrlBorrow", "", false, true, false, "mas", "mas1600");
        menuDto.addAuthority("select", "mas/masBorrowManage/masMtrlBorrow");
        menuDto.addAuthority("select", "mas/masBorrowManage/getBsMnLpnList");
        menuDto.addAuthority("select", "mas/masBorrowManage/getWuCode");
        this.add(menuDto);

        // 刀具管理

        menuDto = new MenuDto("mas1610", 20, "刀具管理", "m", "",
                "pg-icon-mozhijuguanli", false, true, false, "mas", "mas1000");
        // Unlike the other groups, this one has an icon (pg-icon-mozhijuguanli) and uses false,
        // true, false, the flag pattern of the handheld pages. Both of its pages are masPda
        // routes.
        this.add(menuDto);

        menuDto = new MenuDto("mas1610.001", 1, "刀具上线", "i",
                "mas/masPdaMtoolUp", "", false, true, false, "mas", "mas1610");
        menuDto.addAuthority("select", "mas/masMtoolManage/mtoolUp");
        this.add(menuDto);

        menuDto = new MenuDto("mas1610.002", 2, "刀具下线", "i",
                "mas/masPdaMtoolDown", "", false, true, false, "mas", "mas1610");
        menuDto.addAuthority("select", "mas/masMtoolManage/mtoolDown");
        this.add(menuDto);

        // 机加类生产管理

        menuDto = new MenuDto("mas1620", 22, "机加类生产管理", "m", "",
                "", true, false, false, "mas", "mas1000");
        // This group uses true, false, false, the pattern of browser pages, where most groups use
        // true, true, true. Every page under it is a browser page.
        this.add(menuDto);

        // The investment page grants routes under two path prefixes. The checks and upInvest sit
        // under masProductionManage/masInvest. upMoTf, refreshPl and qdBatch sit under
        // masSmartTran, and their names match suffixes granted on MasSmartTranModel in
        // mas1620.004.
        menuDto = new MenuDto("mas1620.001", 1, "机加类投产", "i",
                "mas/masInvest", "", true, false, false, "mas", "mas1620");
        menuDto.addAuthority("select", "mas/masProductionManage/masInvest/checkPl");
        menuDto.addAuthority("select", "mas/masProductionManage/masInvest/checkInvest");
        menuDto.addAuthority("modify", "mas/masProductionManage/masInvest/upInvest");
        menuDto.addAuthority("submit", "mas/masSmartTran/upMoTf");
        // A single dot is passed as the path for this confirm grant. The same ("confirm", ".")
        // pair recurs on many production and report-work pages.
        menuDto.addAuthority("confirm", ".");
        menuDto.addAuthority("submit", "mas/masSmartTran/refreshPl");
        menuDto.addAuthority("submit", "mas/masSmartTran/qdBatch");
        this.add(menuDto);

        // Same seven grants in the same order as mas1620.001, with masInvestNoMtrlLoc in place of
        // masInvest in the first three paths.
        menuDto = new MenuDto("mas1620.002", 4, "机加类无排位表工单投产", "i",
                "mas/masInvestNoMtrlLoc", "", true, false, false, "mas", "mas1620");
        menuDto.addAuthority("select", "mas/masProductionManage/masInvestNoMtrlLoc/checkPl");
        menuDto.addAuthority("select", "mas/masProductionManage/masInvestNoMtrlLoc/checkInvest");
        menuDto.addAuthority("modify", "mas/masProductionManage/masInvestNoMtrlLoc/upInvest");
        menuDto.addAuthority("submit", "mas/masSmartTran/upMoTf");
        menuDto.addAuthority("confirm", ".");
        menuDto.addAuthority("submit", "mas/masSmartTran/refreshPl");
        menuDto.addAuthority("submit", "mas/masSmartTran/qdBatch");
        this.add(menuDto);

        menuDto = new MenuDto("mas1620.003", 7, "机加类预转产", "i",
                "mas/masPreTran", "", true, false, false, "mas", "mas1620");
        // The array form lists the action names for the class grant instead of using the
        // one-argument form. Here it lists select, show, modify and export, and "confirm" is then
        // added only for specific routes.
        menuDto.addAuthority(MasPreTranModel.class, new String[]{"select", "show", "modify", "export"});
        menuDto.addAuthority("confirm", MasPreTranModel.class, "/upMoTfs");
        menuDto.addAuthority("confirm", MasPreTranModel.class, "/upMoTf");
        menuDto.addAuthority("confirm", MasPreTranModel.class, "/cancelMoTfs");
        menuDto.addAuthority("modify", MasPreTranModel.class, "/upLocalPrm");
        menuDto.addAuthority("select", MasPreTranModel.class, "/queryDatas");
        this.add(menuDto);

        menuDto = new MenuDto("mas1620.004", 10, "机加类智能转产", "i",
                "mas/masSmartTran", "", true, false, false, "mas", "mas1620");
        // This array includes confirm and submit, and the four suffix grants that follow use
        // submit and select.
        menuDto.addAuthority(MasSmartTranModel.class, new String[]{"select", "show", "confirm", "submit", "export"});
        menuDto.addAuthority("submit", MasSmartTranModel.class, "/upMoTf");
        menuDto.addAuthority("submit", MasSmartTranModel.class, "/refreshPl");
        menuDto.addAuthority("submit", MasSmartTranModel.class, "/qdBatch");
        menuDto.addAuthority("select", MasSmartTranModel.class, "/queryDatas");
        this.add(menuDto);

        menuDto = new MenuDto("mas1620.005", 13, "机加类完工工单物料转移", "i",
                "mas/masMoMtrlTran", "", true, false, false, "mas", "mas1620");
        // This array adds confirm and modify. qdBatch and upMoTf are granted under "confirm" here,
        // whereas 机加类智能转产 grants them under "submit".
        menuDto.addAuthority(MasMoMtrlTranModel.class, new String[]{"confirm", "modify", "select", "show", "export"});
        menuDto.addAuthority("modify", MasMoMtrlTranModel.class, "/upLocalPrm");
        menuDto.addAuthority("confirm", MasMoMtrlTranModel.class, "/upMoTf");
        menuDto.addAuthority("confirm", MasMoMtrlTranModel.class, "/qdBatch");
        menuDto.addAuthority("select", MasMoMtrlTranModel.class, "/queryDatas");
        this.add(menuDto);

        menuDto = new MenuDto("mas1620.006", 16, "机加类停工工单转产", "i",
                "mas/masMoSdTran", "", true, false, false, "mas", "mas1620");
        // Takes the same array as mas1620.005 but grants upMoTf, refreshPl, checkMoTfWu and
        // qdBatch under "submit", with a dotted confirm grant among them.
        menuDto.addAuthority(MasMoSdTranModel.class, new String[]{"confirm", "modify", "select", "show", "export"});
        menuDto.addAuthority("modify", MasMoSdTranModel.class, "/upLocalPrm");
        menuDto.addAuthority("submit", MasMoSdTranModel.class, "/upMoTf");
        menuDto.addAuthority("confirm", ".");
        menuDto.addAuthority("submit", MasMoSdTranModel.class, "/refreshPl");
        menuDto.addAuthority("submit", MasMoSdTranModel.class, "/checkMoTfWu");
        menuDto.addAuthority("submit", MasMoSdTranModel.class, "/qdBatch");
        menuDto.addAuthority("select", MasMoSdTranModel.class, "/queryDatas");
        this.add(menuDto);

        menuDto = new MenuDto("mas1620.007", 19, "机加类工单换线", "i",
                "mas/masMoChangeLine", "", true, false, false, "mas", "mas1620");
        // The line-change page grants only plain routes under masProductionManage: one query route
        // and two confirm routes.
        menuDto.addAuthority("select", "mas/masProductionManage/queryDatas");
        menuDto.addAuthority("confirm", "mas/masProductionManage/saveChangeLine");
        menuDto.addAuthority("confirm", "mas/masProductionManage/refreshPlanDateForPl");
        this.add(menuDto);

        menuDto = new MenuDto("mas1620.008", 22, "机加类工序转产", "i",
                "mas/masWpTf", "", true, false, false, "mas", "mas1620");
        // The class grant is limited to select, show and export. The transfer route disTf is
        // granted under "submit" on the masCommonWpManage path, which several report-work pages
        // below also grant.
        menuDto.addAuthority(MasWpTfModel.class, new String[]{"select", "show", "export"});
        menuDto.addAuthority("submit", "mas/masCommonWpManage/disTf");
        menuDto.addAuthority("select", "mas/masCommonWpManage/querySumDatas");
        menuDto.addAuthority("confirm", ".");
        this.add(menuDto);

        // 机加变更管理

        menuDto = new MenuDto("mas1630", 23, "机加类生产变更管理", "m", "",
                "", true, true, true, "mas", "mas1000");
        // Change-management group, sort value 23. Its browser maintenance pages are .001 to .004
        // and its handheld routes are .005 to .008.
        this.add(menuDto);

        menuDto = new MenuDto("mas1630.001", 1, "工单工序检验类型变更", "i",
                "mas/masMoWpChangeQcTp", "", true, false, false, "mas", "mas1630");
        // All three QC-type routes, the query included, are granted under "modify", and the
        // class-wide grant follows.
        menuDto.addAuthority("modify", "mas/masMoWpChangeQcTp/queryQcTp");
        menuDto.addAuthority("modify", "mas/masMoWpChangeQcTp/editQcTp");
        menuDto.addAuthority("modify", "mas/masMoWpChangeQcTp/delQcTp");
        menuDto.addAuthority(MasMoWpChangeQcTpModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("mas1630.002", 4, "工单工序工艺自定义参数变更", "i",
                "mas/masMoWpChangeAttr", "", true, false, false, "mas", "mas1630");
        // Same shape as mas1630.001, applied to process attributes: the query, edit and delete
        // routes are all under "modify".
        menuDto.addAuthority("modify", "mas/masMoWpChangeAttr/queryAttr");
        menuDto.addAuthority("modify", "mas/masMoWpChangeAttr/editAttr");
        menuDto.addAuthority("modify", "mas/masMoWpChangeAttr/delAttr");
        menuDto.addAuthority(MasMoWpChangeAttrModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("mas1630.003", 7, "产品拆卸单维护", "i",
                "mas/masDisassy", "", true, false, false, "mas", "mas1630");
        // The class-wide grant comes first here. It is followed by two add routes, three modify
        // routes and one select route for print data.
        menuDto.addAuthority(MasDisassyModel.class);
        menuDto.addAuthority("add", MasDisassyModel.class, "/createDisassyMtrl");
        menuDto.addAuthority("add", MasDisassyModel.class, "/createDisassyLpn");
        menuDto.addAuthority("modify", MasDisassyModel.class, "/batchSure");
        menuDto.addAuthority("modify", MasDisassyModel.class, "/sendQc");
        menuDto.addAuthority("select", MasDisassyModel.class, "/getPrintData");
        menuDto.addAuthority("modify", MasDisassyModel.class, "/updatePrintData");
        this.add(menuDto);

        menuDto = new MenuDto("mas1630.004", 10, "形态转换单维护", "i",
                "mas/masMtrlChange", "", true, false, false, "mas", "mas1630");
        // The conversion page grants print, stock and LPN-deletion routes before the class grant;
        // changeLpnDelete is under "modify", not "delete".
        menuDto.addAuthority("select", MasMtrlChangeModel.class, "/getPrintData");
        menuDto.addAuthority("modify", MasMtrlChangeModel.class, "/updatePrintData");
        menuDto.addAuthority("select", MasMtrlChangeModel.class, "/selectMtrlStock");
        menuDto.addAuthority("modify", MasMtrlChangeModel.class, "/changeLpnDelete");
        menuDto.addAuthority(MasMtrlChangeModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("mas1630.005", 13, "产品拆卸-按LPN", "i",
                "mas/masPdaDisassyByLpn", "", false, true, false, "mas", "mas1630");
        menuDto.addAuthority("select", "mas/masDisassyManage/pdaDisassyByLpn");
        this.add(menuDto);

        menuDto = new MenuDto("mas1630.006", 16, "产品拆卸-按物料", "i",
                "mas/masPdaDisassyByMtrl", "", false, true, false, "mas", "mas1630");
        menuDto.addAuthority("select", "mas/masDisassyManage/pdaDisassyByMtrl");
        this.add(menuDto);

        menuDto = new MenuDto("mas1630.007", 19, "形态转换-按LPN", "i",
                "mas/masPdaMtrlChangeByLpn", "", false, true, false, "mas", "mas1630");
        // The handheld conversion routes live under masDisassyManage, the same path prefix as the
        // disassembly pages above.
        menuDto.addAuthority("select", "mas/masDisassyManage/masPdaMtrlChangeByLpn");
        menuDto.addAuthority("select", "mas/masDisassyManage/getPdaMtrlBeList");
        this.add(menuDto);

        menuDto = new MenuDto("mas1630.008", 22, "形态转换-按物料", "i",
                "mas/masPdaMtrlChangeByMtrl", "", false, true, false, "mas", "mas1630");
        menuDto.addAuthority("select", "mas/masDisassyManage/masPdaMtrlChangeByMtrl");
        menuDto.addAuthority("select", "mas/masDisassyManage/getPdaMtrlBeByMtrlList");
        this.add(menuDto);

        // 派工单管理

        menuDto = new MenuDto("mas1700", 24, "派工单管理", "m", "",
                "", true, true, true, "mas", "mas1000");
        // Dispatch group, sort value 24; its pages sort at 1, 4, 10, 13 and 16.
        this.add(menuDto);

        menuDto = new MenuDto("mas1700.001", 1, "派工单维护", "i",
                "mas/masMoJob", "", true, false, false, "mas", "mas1700");
        // Release routes go under "confirm" and the return routes under "modify". The class-wide
        // grant follows, and remove then names "import".
        menuDto.addAuthority("confirm", MasMoJobModel.class, "/moJobRelease");
        menuDto.addAuthority("confirm", MasMoJobModel.class, "/moJobReleaseAll");
        menuDto.addAuthority("modify", MasMoJobModel.class, "/moJobHasReturn");
        menuDto.addAuthority("modify", MasMoJobModel.class, "/moJobNoReturn");
        menuDto.addAuthority("select", MasMoJobModel.class, "/queryDatas");
        menuDto.addAuthority(MasMoJobModel.class);
        menuDto.remove("import");
        this.add(menuDto);

        menuDto = new MenuDto("mas1700.002", 4, "派工单确认", "i",
                "mas/masMoJobDtCfm", "", true, false, false, "mas", "mas1700");
        // Only one suffix grant, moJobCfm under "confirm", precedes the class grant.
        menuDto.addAuthority("confirm", MasMoJobDtCfmModel.class, "/moJobCfm");
        menuDto.addAuthority(MasMoJobDtCfmModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("mas1700.004", 10, "车间派工", "i",
                "mas/masMoJobWs", "", true, false, false, "mas", "mas1700");
        // Workshop dispatch splits its grants across two models. Select and export use suffixes on
        // MasMoJobWsUnModel, while the return routes and the class-wide grant use MasMoJobWsModel.
        // remove then names "import" and "delete".
        menuDto.addAuthority("select", MasMoJobWsUnModel.class, "/select");
        menuDto.addAuthority("modify", MasMoJobWsModel.class, "/moJobWsHasReturn");
        menuDto.addAuthority("modify", MasMoJobWsModel.class, "/moJobWsNoReturn");
        menuDto.addAuthority("export", MasMoJobWsUnModel.class, "/export");
        menuDto.addAuthority(MasMoJobWsModel.class);
        menuDto.remove("import");
        menuDto.remove("delete");
        this.add(menuDto);

        menuDto = new MenuDto("mas1700.005", 13, "派工单调整", "i",
                "mas/masMoJobAdjust", "", true, false, false, "mas", "mas1700");
        // Every suffix grant except moJobClose is under "modify", including lookups such as
        // getLbCodeList and getJobSplitQty.
        menuDto.addAuthority("confirm", MasMoJobAdjustModel.class, "/moJobClose");
        menuDto.addAuthority("modify", MasMoJobAdjustModel.class, "/jobQtyCheck");
        menuDto.addAuthority("modify", MasMoJobAdjustModel.class, "/getLbCodeList");
        menuDto.addAuthority("modify", MasMoJobAdjustModel.class, "/getLbJobQty");
        menuDto.addAuthority("modify", MasMoJobAdjustModel.class, "/moJobSplit");
        menuDto.addAuthority("modify", MasMoJobAdjustModel.class, "/lbJobQtyCheck");
        menuDto.addAuthority("modify", MasMoJobAdjustModel.class, "/getJobSplitQty");
        menuDto.addAuthority("modify", MasMoJobAdjustModel.class, "/upLbJobQty");
        menuDto.addAuthority(MasMoJobAdjustModel.class);
        menuDto.remove("import");
        this.add(menuDto);

        menuDto = new MenuDto("mas1700.006", 16, "派工单批量派工", "i",
                "mas/masMoJobBatch", "", true, false, false, "mas", "mas1700");
        // Batch dispatch uses plain routes under masMoJobManage, one select and one modify, with
        // no model class.
        menuDto.addAuthority("select", "mas/masMoJobManage/queryDatas");
        menuDto.addAuthority("modify", "mas/masMoJobManage/updates");
        this.add(menuDto);

        // 看板管理

        menuDto = new MenuDto("mas1710", 25, "看板管理", "m", "",
                "", true, false, false, "mas", "mas1000");
        // Dashboard group, using the browser-page flag pattern true, false, false.
        this.add(menuDto);

        // The line dashboard grants ten routes, all under "select" and all under
        // masDashBoardManage.
        menuDto = new MenuDto("mas1710.001", 1, "机加类拉头看板", "i",
                "mas/masLineBoard", "", true, false, false, "mas", "mas1710");
        menuDto.addAuthority("select", "mas/masDashBoardManage/getLineData");
        menuDto.addAuthority("select", "mas/masDashBoardManage/checkPlBoard");
        menuDto.addAuthority("select", "mas/masDashBoardManage/getMoList");
        menuDto.addAuthority("select", "mas/masDashBoardManage/checkMoStat");
        menuDto.addAuthority("select", "mas/masDashBoardManage/getOtherPlMo");
        menuDto.addAuthority("select", "mas/masDashBoardManage/getBsMoMnPost");
        menuDto.addAuthority("select", "mas/masDashBoardManage/getBsMoMnMtool");
        menuDto.addAuthority("select", "mas/masDashBoardManage/getBsMoMtrlloc");
        menuDto.addAuthority("select", "mas/masDashBoardManage/getBsExceHandle");
        menuDto.addAuthority("select", "mas/masDashBoardManage/getMoTp");
        this.add(menuDto);

        // This board also has sort value 1, the same as 机加类拉头看板, so the two pages tie on sort
        // value.
        menuDto = new MenuDto("mas1710.002", 1, "机加类仓库低位预警看板", "i",
                "mas/masStoreLowWarnBoard", "", true, false, false, "mas", "mas1710");
        // Select and export are granted on the model, followed by four select routes for
        // configuration and warning queries.
        menuDto.addAuthority(MasStoreLowWarnBoardModel.class, new String[]{"select", "export"});
        menuDto.addAuthority("select", MasStoreLowWarnBoardModel.class, "/getBoardConfigParams");
        menuDto.addAuthority("select", MasStoreLowWarnBoardModel.class, "/queryMtrlLowerWarnData");
        menuDto.addAuthority("select", MasStoreLowWarnBoardModel.class, "/queryMoWarnData");
        menuDto.addAuthority("select", MasStoreLowWarnBoardModel.class, "/queryBillWarnData");
        this.add(menuDto);

        // 作业报工管理

        menuDto = new MenuDto("mas1800", 28, "作业报工管理", "m", "",
                "", true, true, true, "mas", "mas1000");
        // Report-work group, sort value 28. Its pages step by three in sort value, except for the
        // jump from 7 to 13 between .003 and .005.
        this.add(menuDto);

        // The one-card multi-process page grants scan and report routes under its own path. It
        // also grants shared routes under masReportWorkManage and masCommonWpManage that other
        // pages in this group grant too.
        menuDto = new MenuDto("mas1800.001", 1, "一卡多序报工", "i",
                "mas/masOneLbMoreWpReportWork", "", true, false, false, "mas", "mas1800");
        menuDto.addAuthority("select", "mas/masReportWorkManage/masOneLbMoreWpReportWork/scanLb");
        menuDto.addAuthority("confirm", "mas/masReportWorkManage/masOneLbMoreWpReportWork/reportWork");
        menuDto.addAuthority("select", "mas/masCommonWpManage/querySumDatas");
        menuDto.addAuthority("select", "mas/masReportWorkManage/checkLpn");
        menuDto.addAuthority("select", "mas/masReportWorkManage/checkWu");
        menuDto.addAuthority("select", "mas/masReportWorkManage/getWaitFeedList");
        menuDto.addAuthority("submit", "mas/masReportWorkManage/wpLdByLpn");
        menuDto.addAuthority("submit", "mas/masReportWorkManage/wpLdByMtrl");
        menuDto.addAuthority("submit", "mas/masReportWorkManage/empPost");
        menuDto.addAuthority("submit", "mas/masReportWorkManage/mtoolOnline");
        menuDto.addAuthority("submit", "mas/masReportWorkManage/wpInvest");
        menuDto.addAuthority("submit", "mas/masReportWorkManage/upMoTf");
        menuDto.addAuthority("select", "mas/masReportWorkManage/getTpwpWuData");
        menuDto.addAuthority("select", "mas/masReportWorkManage/getPrintData");
        menuDto.addAuthority("modify", "mas/masReportWorkManage/tfWpScan/updatePrintData");
        // Dotted grants for both confirm and submit close the list; most report-work pages here
        // carry this pair.
        menuDto.addAuthority("confirm", ".");
        menuDto.addAuthority("submit", ".");
        this.add(menuDto);

        // Label report work has the longest grant list in this group. It repeats routes from
        // mas1800.001, such as wpLdByLpn, empPost and mtoolOnline, in a different order.
        menuDto = new MenuDto("mas1800.002", 4, "标签报工", "i",
                "mas/masLbReportWork", "", true, false, false, "mas", "mas1800");
        menuDto.addAuthority("modify", "mas/masReportWorkManage/masLbReportWork/startWork");
        menuDto.addAuthority("modify", "mas/masReportWorkManage/masLbReportWork/reportWork");
        menuDto.addAuthority("submit", "mas/masReportWorkManage/wpLd");
        menuDto.addAuthority("modify", "mas/masReportWorkManage/lbCombinCards");
        menuDto.addAuthority("modify", "mas/masReportWorkManage/rpCombinCards");
        menuDto.addAuthority("select", "mas/masReportWorkManage/getWpProg");
        menuDto.addAuthority("select", "mas/masReportWorkManage/getMesMoLbwp");
        menuDto.addAuthority("submit", "mas/masReportWorkManage/wpInvest");
        menuDto.addAuthority("select", "mas/masReportWorkManage/getTpwpWuData");
        menuDto.addAuthority("submit", "mas/masReportWorkManage/upMoTf");
        menuDto.addAuthority("select", "mas/masReportWorkManage/queryStatements");
        menuDto.addAuthority("modify", "mas/masReportWorkManage/upPallet");
        menuDto.addAuthority("submit", "mas/masReportWorkManage/empPost");
        menuDto.addAuthority("submit", "mas/masReportWorkManage/mtoolOnline");
        menuDto.addAuthority("submit", "mas/masReportWorkManage/wpLdByLpn");
        menuDto.addAuthority("select", "mas/masReportWorkManage/checkWu");
        menuDto.addAuthority("submit", "mas/masReportWorkManage/wpLdByMtrl");
        menuDto.addAuthority("select", "mas/masReportWorkManage/getWaitFeedList");
        menuDto.addAuthority("select", "mas/masReportWorkManage/checkLpn");
        menuDto.addAuthority("select", "mas/masCommonWpManage/querySumDatas");
        menuDto.addAuthority("modify", "mas/masCommonWpManage/upLocalPrm");
        menuDto.addAuthority("select", "mas/masReportWorkManage/getPrintData");
        menuDto.addAuthority("modify", "mas/masReportWorkManage/tfWpScan/updatePrintData");
        menuDto.addAuthority("modify", "mas/masReportWorkManage/lbSendCheck");
        menuDto.addAuthority("confirm", ".");
        menuDto.addAuthority("submit", ".");
        menuDto.addAuthority("submit", "mas/masCommonWpManage/disTf");
        this.add(menuDto);

        // Dispatch report work uses its own start and report routes, jobStartWork and
        // jobReportWork, plus the shared print and summary routes.
        menuDto = new MenuDto("mas1800.003", 7, "派工报工", "i",
                "mas/masLbJobReportWork", "", true, false, false, "mas", "mas1800");
        menuDto.addAuthority("modify", "mas/masReportWorkManage/masLbReportWork/jobStartWork");
        menuDto.addAuthority("modify", "mas/masReportWorkManage/masLbReportWork/jobReportWork");
        menuDto.addAuthority("submit", "mas/masCommonWpManage/disTf");
        menuDto.addAuthority("select", "mas/masCommonWpManage/querySumDatas");
        menuDto.addAuthority("modify", "mas/masCommonWpManage/upLocalPrm");
        menuDto.addAuthority("select", "mas/masReportWorkManage/masLbReportWork/getWpInfo");
        menuDto.addAuthority("select", "mas/masReportWorkManage/getTpwpWuData");
        menuDto.addAuthority("select", "mas/masReportWorkManage/getPrintData");
        menuDto.addAuthority("modify", "mas/masReportWorkManage/tfWpScan/updatePrintData");
        menuDto.addAuthority("modify", "mas/masReportWorkManage/lbCombinCards");
        menuDto.addAuthority("select", "mas/masReportWorkManage/masLbReportWork/getWpInfo");
        menuDto.addAuthority("confirm", ".");
        menuDto.addAuthority("submit", ".");
        this.add(menuDto);

        // Heat-treatment reporting by label follows the dispatch-report list, using the
        // heat-specific routes heatLbStartWork and heatLbReportWork.
        menuDto = new MenuDto("mas1800.005", 13, "热处理报工-按标签", "i",
                "mas/masHeatLbReportWork", "", true, false, false, "mas", "mas1800");
        menuDto.addAuthority("modify", "mas/masReportWorkManage/masLbReportWork/heatLbStartWork");
        menuDto.addAuthority("modify", "mas/masReportWorkManage/masLbReportWork/heatLbReportWork");
        menuDto.addAuthority("select", "mas/masCommonWpManage/querySumDatas");
        menuDto.addAuthority("modify", "mas/masCommonWpManage/upLocalPrm");
        menuDto.addAuthority("confirm", ".");
        menuDto.addAuthority("submit", ".");
        menuDto.addAuthority("select", "mas/masReportWorkManage/masLbReportWork/getWpInfo");
        menuDto.addAuthority("select", "mas/masReportWorkManage/getTpwpWuData");
        menuDto.addAuthority("select", "mas/masReportWorkManage/getPrintData");
        menuDto.addAuthority("modify", "mas/masReportWorkManage/tfWpScan/updatePrintData");
        menuDto.addAuthority("submit", "mas/masCommonWpManage/disTf");
        this.add(menuDto);

        // The upracking-serial report grants dotted entries for submit, confirm and modify; it is
        // the only page here with a dotted modify. Its check routes are the ByHeat variants.
        menuDto = new MenuDto("mas1800.006", 16, "热处理报工-按上架流水号", "i",
                "mas/masHeatReportWorkByFc", "", true, false, false, "mas", "mas1800");
        menuDto.addAuthority("select", "mas/masReportWorkManage/masHeatReportWorkByFc/uprackCheck");
        menuDto.addAuthority("confirm", "mas/masReportWorkManage/masHeatReportWorkByFc/submit");
        menuDto.addAuthority("select", "mas/masCommonWpManage/querySumDatas");
        menuDto.addAuthority("modify", "mas/masCommonWpManage/upLocalPrm");
        menuDto.addAuthority("select", "mas/masReportWorkManage/getSendCheckLbListByHeat");
        menuDto.addAuthority("modify", "mas/masReportWorkManage/lbSendCheckByHeat");
        menuDto.addAuthority("select", "mas/masReportWorkManage/getPrintData");
        menuDto.addAuthority("modify", "mas/masReportWorkManage/tfWpScan/updatePrintData");
        menuDto.addAuthority("submit", ".");
        menuDto.addAuthority("confirm", ".");
        menuDto.addAuthority("modify", ".");
        this.add(menuDto);

        menuDto = new MenuDto("mas1800.007", 19, "包装工序报工", "i",
                "mas/masPackWpScan", "", true, false, false, "mas", "mas1800");
        // Pack reporting puts wpInvest under "confirm", whereas 标签报工 grants the same route under
        // "submit".
        menuDto.addAuthority("confirm", "mas/masReportWorkManage/packWpScan/upMoTpwpQty");
        menuDto.addAuthority("modify", "mas/masReportWorkManage/packWpScan/reBindPallet");
        menuDto.addAuthority("select", "mas/masReportWorkManage/packWpScan/queryNewTrLb");
        menuDto.addAuthority("select", "mas/masReportWorkManage/packWpScan/check");
        menuDto.addAuthority("modify", "mas/masReportWorkManage/packWpScan/submit");
        menuDto.addAuthority("select", "mas/masReportWorkManage/getPrintData");
        menuDto.addAuthority("modify", "mas/masReportWorkManage/packWpScan/updatePrintData");
        menuDto.addAuthority("select", "mas/masReportWorkManage/packWpScan/checkLpn");
        menuDto.addAuthority("select", "mas/masReportWorkManage/getWpProg");
        menuDto.addAuthority("select", "mas/masReportWorkManage/getMesMoLbwp");
        menuDto.addAuthority("select", "mas/masReportWorkManage/nextBatQc");
        menuDto.addAuthority("select", "mas/masReportWorkManage/batQcLb");
        menuDto.addAuthority("confirm", "mas/masReportWorkManage/wpInvest");
        menuDto.addAuthority("select", "mas/masReportWorkManage/getTpwpWuData");
        menuDto.addAuthority("submit", "mas/masReportWorkManage/upMoTf");
        menuDto.addAuthority("select", "mas/masReportWorkManage/queryStatements");
        menuDto.addAuthority("modify", "mas/masReportWorkManage/upPallet");
        menuDto.addAuthority("select", "mas/masCommonWpManage/querySumDatas");
        menuDto.addAuthority("modify", "mas/masCommonWpManage/upLocalPrm");
        menuDto.addAuthority("confirm", ".");
        menuDto.addAuthority("submit", ".");
        menuDto.addAuthority("submit", "mas/masCommonWpManage/disTf");
        this.add(menuDto);

        // This page takes getTpwpWuData from masCommonWpManage, whereas the pages above grant it
        // under masReportWorkManage. The two paths are different strings and are granted
        // separately.
        menuDto = new MenuDto("mas1800.008", 22, "转换标签工序报工", "i",
                "mas/masTfWpScan", "", true, false, false, "mas", "mas1800");
        menuDto.addAuthority("select", "mas/masReportWorkManage/tfWpScan/check");
        menuDto.addAuthority("modify", "mas/masReportWorkManage/tfWpScan/submit");
        menuDto.addAuthority("select", "mas/masReportWorkManage/tfWpScan/queryTfWpScanDatas");
        menuDto.addAuthority("modify", "mas/masReportWorkManage/tfWpScan/updatePrintData");
        menuDto.addAuthority("select", "mas/masReportWorkManage/getWpProg");
        menuDto.addAuthority("select", "mas/masReportWorkManage/nextBatQc");
        menuDto.addAuthority("select", "mas/masReportWorkManage/batQcLb");
        menuDto.addAuthority("confirm", "mas/masReportWorkManage/wpInvest");
        menuDto.addAuthority("select", "mas/masCommonWpManage/getTpwpWuData");
        menuDto.addAuthority("submit", "mas/masReportWorkManage/upMoTf");
        menuDto.addAuthority("select", "mas/masReportWorkManage/queryStatements");
        menuDto.addAuthority("modify", "mas/masReportWorkManage/sdcl");
        menuDto.addAuthority("select", "mas/masCommonWpManage/querySumDatas");
        menuDto.addAuthority("select", "mas/masReportWorkManage/getRpHdInfo");
        menuDto.addAuthority("modify", "mas/masCommonWpManage/upLocalPrm");
        menuDto.addAuthority("select", "mas/masReportWorkManage/masLbReportWork/getWpInfo");
        menuDto.addAuthority("confirm", ".");
        menuDto.addAuthority("submit", ".");
        menuDto.addAuthority("submit", "mas/masCommonWpManage/disTf");
        this.add(menuDto);

        menuDto = new MenuDto("mas1800.009", 25, "附属标签工序报工", "i",
                "mas/masAccWpReportWork", "", true, false, false, "mas", "mas1800");
        // This page opens with a dotted select grant, in addition to the dotted submit and
        // confirm, and grants scanLb under both "modify" and "select".
        menuDto.addAuthority("select", ".");
        menuDto.addAuthority("modify", "mas/masReportWorkManage/masAccWpReportWork/scanLb");
        menuDto.addAuthority("submit", ".");
        menuDto.addAuthority("confirm", ".");
        menuDto.addAuthority("select", "mas/masReportWorkManage/getWpProg");
        menuDto.addAuthority("select", "mas/masReportWorkManage/getMesMoLbwp");
        menuDto.addAuthority("select", "mas/masReportWorkManage/accWpScan/bindAcc");
        menuDto.addAuthority("select", "mas/masReportWorkManage/nextBatQc");
        menuDto.addAuthority("select", "mas/masReportWorkManage/batQcLb");
        menuDto.addAuthority("select", "mas/masReportWorkManage/masAccWpReportWork/scanLb");
        menuDto.addAuthority("modify", "mas/masReportWorkManage/sdcl");
        menuDto.addAuthority("select", "mas/masCommonWpManage/querySumDatas");
        menuDto.addAuthority("select", "mas/masReportWorkManage/getPrintData");
        menuDto.addAuthority("modify", "mas/masReportWorkManage/masAccWpReportWork/updatePrintData");
        menuDto.addAuthority("select", "mas/masCommonWpManage/getTpwpWuData");
        menuDto.addAuthority("submit", "mas/masCommonWpManage/disTf");
        menuDto.addAuthority("modify", "mas/masCommonWpManage/upLocalPrm");
        this.add(menuDto);

        // The revoke page grants five routes and none of the dotted grants.
        menuDto = new MenuDto("mas1800.010", 28, "机加类工序回撤", "i",
                "mas/masRevokeWpScan", "", true, false, false, "mas", "mas1800");
        menuDto.addAuthority("select", "mas/masReportWorkManage/revokeWpScan/getRevokeData");
        menuDto.addAuthority("select", "mas/masReportWorkManage/revokeWpScan/check");
        menuDto.addAuthority("modify", "mas/masReportWorkManage/revokeWpScan/submit");
        menuDto.addAuthority("select", "mas/masReportWorkManage/getWpProg");
        menuDto.addAuthority("select", "mas/masReportWorkManage/getMesMoLbwp");
        this.add(menuDto);

        // Batch send-check grants querySumDatas under masReportWorkManage, while the other pages
        // in this group grant it under masCommonWpManage.
        menuDto = new MenuDto("mas1800.011", 31, "机加类在线批次送检", "i",
                "mas/masBatchSdScan", "", true, false, false, "mas", "mas1800");
        menuDto.addAuthority("select", "mas/masReportWorkManage/batQcWpScan/check");
        menuDto.addAuthority("select", "mas/masReportWorkManage/batQcLb");
        menuDto.addAuthority("modify", "mas/masReportWorkManage/sdcl");
        menuDto.addAuthority("select", "mas/masReportWorkManage/getMesMoLbwp");
        menuDto.addAuthority("select", "mas/masReportWorkManage/getWpProg");
        menuDto.addAuthority("select", "mas/masReportWorkManage/nextBatQc");
        menuDto.addAuthority("submit", "mas/masCommonWpManage/disTf");
        menuDto.addAuthority("select", "mas/masReportWorkManage/querySumDatas");
        menuDto.addAuthority("confirm", ".");
        this.add(menuDto);

        // Batch inspection combines the model's class grant with batch-check routes and attachment
        // routes under masMoLbwp.
        menuDto = new MenuDto("mas1800.012", 34, "机加类在线批次检验", "i",
                "mas/masBatchCheck", "", true, false, false, "mas", "mas1800");
        menuDto.addAuthority(MasBatchCheckModel.class);
        menuDto.addAuthority("confirm", "mas/masBatchCheck/checkSuccess");
        menuDto.addAuthority("modify", "mas/masBatchCheck/disposePartition");
        menuDto.addAuthority("select", "mas/masBatchCheck/getPrintData");
        menuDto.addAuthority("modify", "mas/masBatchCheck/updatePrintData");
        menuDto.addAuthority("modify", "mas/masMoLbwp/upLoadAtt");
        // This is the only plain-route grant in the file that uses "delete"; it covers attachment
        // deletion.
        menuDto.addAuthority("delete", "mas/masMoLbwp/deleteAtt");
        menuDto.addAuthority("select", "mas/masMoLbwp/downLoadAtt");
        menuDto.addAuthority("select", "mas/masMoLbwp/select");
        this.add(menuDto);

        // 差缺管理

        menuDto = new MenuDto("mas1850", 30, "差缺管理", "m", "",
                "", true, true, true, "mas", "mas1000");
        this.add(menuDto);

        // The class-wide grant is followed by four remove calls (add, import, delete, modify),
        // more than on any other entry in this file.
        menuDto = new MenuDto("mas1850.001", 1, "标签差缺确认", "i",
                "mas/masMoLbLackCfm", "", true, false, false, "mas", "mas1850");
        menuDto.addAuthority(MasMoLbLackCfmModel.class);
        menuDto.remove("add");
        menuDto.remove("import");
        menuDto.remove("delete");
        menuDto.remove("modify");
        this.add(menuDto);

        // 热处理管理

        menuDto = new MenuDto("mas1900", 32, "热处理管理", "m", "",
                "", true, true, true, "mas", "mas1000");
        // Heat-treatment group, sort value 32, with one maintenance page and two handheld rack
        // pages.
        this.add(menuDto);

        menuDto = new MenuDto("mas1900.001", 1, "热处理加工规则维护", "i",
                "mas/masHeatConfig", "", true, false, false, "mas", "mas1900");
        menuDto.addAuthority(MasHeatConfigModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("mas1900.002", 4, "热处理上架", "i",
                "mas/masPdaHeatUprack", "", false, true, false, "mas", "mas1900");
        // Upracking and the work-procedure count check are both granted under "select".
        menuDto.addAuthority("select", "mas/masHeatUprackManage/pdaHeat/uprack");
        menuDto.addAuthority("select", "mas/masHeatUprackManage/pdaHeat/checkWpCount");
        this.add(menuDto);

        menuDto = new MenuDto("mas1900.003", 8, "热处理下架", "i",
                "mas/masPdaHeatDownrack", "", false, true, false, "mas", "mas1900");
        // Down-racking has a single select route under the same pdaHeat path as up-racking.
        menuDto.addAuthority("select", "mas/masHeatUprackManage/pdaHeat/downrack");
        this.add(menuDto);

        // 转运管理

        menuDto = new MenuDto("mas2000", 36, "转运管理", "m", "",
                "", true, true, true, "mas", "mas1000");
        // Transport group, sort value 36. Its page codes .001, .003, .004, .005 and .006 sort at
        // 1, 7, 10, 13 and 16.
        this.add(menuDto);

        menuDto = new MenuDto("mas2000.001", 1, "转运位置维护", "i",
                "mas/masTraPos", "", true, false, false, "mas", "mas2000");
        menuDto.addAuthority(MasTraPosModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("mas2000.003", 7, "转运路线维护", "i",
                "mas/masTraPath", "", true, false, false, "mas", "mas2000");
        menuDto.addAuthority(MasTraPathModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("mas2000.004", 10, "转运任务维护", "i",
                "mas/masTraTask", "", true, false, false, "mas", "mas2000");
        // A label check route under "select" comes before the class-wide grant.
        menuDto.addAuthority("select", "mas/masTraTask/checkLb");
        menuDto.addAuthority(MasTraTaskModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("mas2000.005", 13, "转运转出", "i",
                "mas/masPdaTransOut", "", false, true, false, "mas", "mas2000");
        // Transfer-out and transfer-in each grant an action route and a scan lookup, named ByOut
        // and ByIn respectively.
        menuDto.addAuthority("select", "mas/masTransManage/pdaTransOut");
        menuDto.addAuthority("select", "mas/masTransManage/pdaScanLbFindTraTaskCodeByOut");
        this.add(menuDto);

        menuDto = new MenuDto("mas2000.006", 16, "转运转入", "i",
                "mas/masPdaTransIn", "", false, true, false, "mas", "mas2000");
        menuDto.addAuthority("select", "mas/masTransManage/pdaTransIn");
        menuDto.addAuthority("select", "mas/masTransManage/pdaScanLbFindTraTaskCodeByIn");
        this.add(menuDto);

        // 维修管理

        menuDto = new MenuDto("mas2100", 40, " 维修管理", "m", "",
                "", true, true, true, "mas", "mas1000");
        this.add(menuDto);

        // The repair-order page takes grants from two models and one plain path. Query and export
        // use MasRpHdUnModel suffixes, the return and merge routes use MasRpHdModel, and the print
        // routes sit under masReportWorkManage.
        menuDto = new MenuDto("mas2100.001", 4, "维修单维护", "i",
                "mas/masRpHd", "", true, false, false, "mas", "mas2100");
        menuDto.addAuthority("select", MasRpHdUnModel.class, "/select"); // 维修单维护查询功能
        menuDto.addAuthority("export", MasRpHdUnModel.class, "/export"); // 维修单维护导出功能

        menuDto.addAuthority("modify", MasRpHdModel.class, "/rpHdHasReturn");
        menuDto.addAuthority("modify", MasRpHdModel.class, "/rpHdNoReturn");

        menuDto.addAuthority("select", "mas/masReportWorkManage/getPrintData");
        menuDto.addAuthority("modify", "mas/masReportWorkManage/tfWpScan/updatePrintData");
        menuDto.addAuthority("select", MasRpHdModel.class, "/selectPendMergeDetail"); // 维修单维护查询功能
        menuDto.addAuthority("select", MasRpHdModel.class, "/checkLb"); // 维修单维护查询功能
        menuDto.addAuthority("modify", MasRpHdModel.class, "/lbMergeCards");
        menuDto.addAuthority(MasRpHdModel.class);
        menuDto.remove("import");
        menuDto.remove("delete");
        this.add(menuDto);

        // 工序委外管理

        menuDto = new MenuDto("mas2200", 44, " 工序委外管理", "m", "",
                "", true, true, true, "mas", "mas1000");
        this.add(menuDto);

        // The return routes under "modify" come before the class grant, and remove then names
        // "import".
        menuDto = new MenuDto("mas2200.001", 1, "工序委外单维护", "i",
                "mas/masWpOut", "", true, false, false, "mas", "mas2200");
        menuDto.addAuthority("modify", MasWpOutModel.class, "/wpOutNoReturn");
        menuDto.addAuthority("modify", MasWpOutModel.class, "/wpOutHasReturn");
        menuDto.addAuthority(MasWpOutModel.class);
        menuDto.remove("import");
        this.add(menuDto);

        // Issuing with a document grants selectWpOutByLbCode, whereas the no-document variant
        // below grants selectMoWpByLbCode.
        menuDto = new MenuDto("mas2200.002", 4, "工序委外发料", "i",
                "mas/masPdaWpOutMp", "", false, true, false, "mas", "mas2200");
        menuDto.addAuthority("select", "mas/masWpOutManage/pdaWpOut/wpOutMp");
        menuDto.addAuthority("select", "mas/masWpOutManage/pdaWpOut/selectWpOutByLbCode");
        this.add(menuDto);

        menuDto = new MenuDto("mas2200.003", 8, "工序委外无单据发料", "i",
                "mas/masPdaNoCodeWpOutMp", "", false, true, false, "mas", "mas2200");
        menuDto.addAuthority("select", "mas/masWpOutManage/pdaWpOut/noCodeWpOutMp");
        menuDto.addAuthority("select", "mas/masWpOutManage/pdaWpOut/selectMoWpByLbCode");
        this.add(menuDto);

        // The return page has a single select route.
        menuDto = new MenuDto("mas2200.004", 12, "工序委外退料", "i",
                "mas/masPdaWpOutReturn", "", false, true, false, "mas", "mas2200");
        menuDto.addAuthority("select", "mas/masWpOutManage/pdaWpOut/wpOutReturn");
        this.add(menuDto);

        // Receiving grants four select routes, sendCheck among them.
        menuDto = new MenuDto("mas2200.005", 16, "工序委外收料", "i",
                "mas/masPdaWpOutReceive", "", false, true, false, "mas", "mas2200");
        menuDto.addAuthority("select", "mas/masWpOutManage/pdaWpOut/wpOutReceive");
        menuDto.addAuthority("select", "mas/masWpOutManage/pdaWpOut/selectOutInfoByLbCode");
        menuDto.addAuthority("select", "mas/masWpOutManage/pdaWpOut/selectOutLbByOutCode");
        menuDto.addAuthority("select", "mas/masWpOutManage/pdaWpOut/sendCheck");
        this.add(menuDto);

        // Receipt confirmation grants three modify routes and the class grant, then remove names
        // import, add and delete.
        menuDto = new MenuDto("mas2200.007", 24, "工序委外收料确认", "i",
                "mas/masWpOutCfmHd", "", true, false, false, "mas", "mas2200");
        menuDto.addAuthority("modify", MasWpOutCfmHdModel.class, "/outCfmLbSplit");
        menuDto.addAuthority("modify", MasWpOutCfmHdModel.class, "/outCfmSelectBad");
        menuDto.addAuthority("modify", MasWpOutCfmHdModel.class, "/outCfmCancelBad");
        menuDto.addAuthority(MasWpOutCfmHdModel.class);
        menuDto.remove("import");
        menuDto.remove("add");
        menuDto.remove("delete");
        this.add(menuDto);

        // 工艺文件管理

        menuDto = new MenuDto("mas2300", 48, "工艺文件管理", "m", "",
                "", true, true, true, "mas", "mas1000");
        this.add(menuDto);

        // drawDeleteCheck is granted under "modify" after the class-wide grant.
        menuDto = new MenuDto("mas2300.001", 1, "工艺文件维护", "i",
                "mas/masWpDraw", "", true, false, false, "mas", "mas2300");
        menuDto.addAuthority(MasWpDrawModel.class);
        menuDto.addAuthority("modify", MasWpDrawModel.class, "/drawDeleteCheck");
        this.add(menuDto);

        menuDto = new MenuDto("mas2300.002", 4, "工艺文件领用", "i",
                "mas/masPdaDrawGet", "", false, true, false, "mas", "mas2300");
        menuDto.addAuthority("select", "mas/masDrawManage/pdaDraw/drawGet");
        this.add(menuDto);

        // The return page grants its action route along with two lookups, selectGetInfo and
        // diffReasonList.
        menuDto = new MenuDto("mas2300.003", 8, "工艺文件归还", "i",
                "mas/masPdaDrawRes", "", false, true, false, "mas", "mas2300");
        menuDto.addAuthority("select", "mas/masDrawManage/pdaDraw/drawRes");
        menuDto.addAuthority("select", "mas/masDrawManage/pdaDraw/selectGetInfo");
        menuDto.addAuthority("select", "mas/masDrawManage/pdaDraw/diffReasonList");
        this.add(menuDto);

        menuDto = new MenuDto("mas2300.004", 12, "工单工艺文件校验", "i",
                "mas/masPdaDrawCheck", "", false, true, false, "mas", "mas2300");
        menuDto.addAuthority("select", "mas/masDrawManage/pdaDraw/drawCheck");
        menuDto.addAuthority("select", "mas/masDrawManage/pdaDraw/selectMoByLbCode");
        this.add(menuDto);

        // The eight preparation pages carry mas2400 codes but name wms1400 as their parent, a code
        // outside the mas prefix. They sort from 1 to 22 in steps of three. Each lists five select
        // routes in the order save, detail, stock, recommend, infos.
        menuDto = new MenuDto("mas2400.001", 1, "机加类首套备料-按LPN", "i",
                "mas/masPdaMoMpForMasFirstByLpn", "", false, true, false, "mas", "wms1400");
        menuDto.addAuthority("select", "mas/masMoMpManage/pdaMoMpForMasFirst/saveByLpn");
        menuDto.addAuthority("select", "mas/masMoMpManage/pdaMoMpForMasFirst/getMpMnMtrlDt");
        menuDto.addAuthority("select", "mas/masMoMpManage/pdaMoMpForMasFirst/getMpLpnStockDt");
        menuDto.addAuthority("select", "mas/masMoMpManage/pdaMoMpForMasFirst/getRecommendDt");
        menuDto.addAuthority("select", "mas/masMoMpManage/pdaMoMpForMasFirst/getMpInfos");
        this.add(menuDto);

        // By-material twin of mas2400.001: the same five routes in the same order, each with the
        // ByMtrl suffix.
        menuDto = new MenuDto("mas2400.002", 4, "机加类首套备料-按物料", "i",
                "mas/masPdaMoMpForMasFirstByMtrl", "", false, true, false, "mas", "wms1400");
        menuDto.addAuthority("select", "mas/masMoMpManage/pdaMoMpForMasFirst/saveByMtrl");
        menuDto.addAuthority("select", "mas/masMoMpManage/pdaMoMpForMasFirst/getMpMnMtrlDtByMtrl");
        menuDto.addAuthority("select", "mas/masMoMpManage/pdaMoMpForMasFirst/getMpLpnStockDtByMtrl");
        menuDto.addAuthority("select", "mas/masMoMpManage/pdaMoMpForMasFirst/getRecommendDtByMtrl");
        menuDto.addAuthority("select", "mas/masMoMpManage/pdaMoMpForMasFirst/getMpInfosByMtrl");
        this.add(menuDto);

        // Whole-order preparation repeats the five-route shape under pdaMoMpForMasWhole.
        menuDto = new MenuDto("mas2400.003", 7, "机加类整工单备料-按LPN", "i",
                "mas/masPdaMoMpForMasWholeByLpn", "", false, true, false, "mas", "wms1400");
        menuDto.addAuthority("select", "mas/masMoMpManage/pdaMoMpForMasWhole/saveByLpn");
        menuDto.addAuthority("select", "mas/masMoMpManage/pdaMoMpForMasWhole/getMpMnMtrlDt");
        menuDto.addAuthority("select", "mas/masMoMpManage/pdaMoMpForMasWhole/getMpLpnStockDt");
        menuDto.addAuthority("select", "mas/masMoMpManage/pdaMoMpForMasWhole/getRecommendDt");
        menuDto.addAuthority("select", "mas/masMoMpManage/pdaMoMpForMasWhole/getMpInfos");
        this.add(menuDto);

        menuDto = new MenuDto("mas2400.004", 10, "机加类整工单备料-按物料", "i",
                "mas/masPdaMoMpForMasWholeByMtrl", "", false, true, false, "mas", "wms1400");
        menuDto.addAuthority("select", "mas/masMoMpManage/pdaMoMpForMasWhole/saveByMtrl");
        menuDto.addAuthority("select", "mas/masMoMpManage/pdaMoMpForMasWhole/getMpMnMtrlDtByMtrl");
        menuDto.addAuthority("select", "mas/masMoMpManage/pdaMoMpForMasWhole/getMpLpnStockDtByMtrl");
        menuDto.addAuthority("select", "mas/masMoMpManage/pdaMoMpForMasWhole/getRecommendDtByMtrl");
        menuDto.addAuthority("select", "mas/masMoMpManage/pdaMoMpForMasWhole/getMpInfosByMtrl");
        this.add(menuDto);

        // Low-warning preparation repeats the same shape under pdaMoMpForMasLowWarn.
        menuDto = new MenuDto("mas2400.005", 13, "机加类低位预警备料-按LPN", "i",
                "mas/masPdaMoMpForMasLowWarnByLpn", "", false, true, false, "mas", "wms1400");
        menuDto.addAuthority("select", "mas/masMoMpManage/pdaMoMpForMasLowWarn/saveByLpn");
        menuDto.addAuthority("select", "mas/masMoMpManage/pdaMoMpForMasLowWarn/getMpMnMtrlDt");
        menuDto.addAuthority("select", "mas/masMoMpManage/pdaMoMpForMasLowWarn/getMpLpnStockDt");
        menuDto.addAuthority("select", "mas/masMoMpManage/pdaMoMpForMasLowWarn/getRecommendDt");
        menuDto.addAuthority("select", "mas/masMoMpManage/pdaMoMpForMasLowWarn/getMpInfos");
        this.add(menuDto);

        menuDto = new MenuDto("mas2400.006", 16, "机加类低位预警备料-按物料", "i",
                "mas/masPdaMoMpForMasLowWarnByMtrl", "", false, true, false, "mas", "wms1400");
        menuDto.addAuthority("select", "mas/masMoMpManage/pdaMoMpForMasLowWarn/saveByMtrl");
        menuDto.addAuthority("select", "mas/masMoMpManage/pdaMoMpForMasLowWarn/getMpMnMtrlDtByMtrl");
        menuDto.addAuthority("select", "mas/masMoMpManage/pdaMoMpForMasLowWarn/getMpLpnStockDtByMtrl");
        menuDto.addAuthority("select", "mas/masMoMpManage/pdaMoMpForMasLowWarn/getRecommendDtByMtrl");
        menuDto.addAuthority("select", "mas/masMoMpManage/pdaMoMpForMasLowWarn/getMpInfosByMtrl");
        this.add(menuDto);

        // Diff preparation repeats the same shape under pdaMoMpForMasDiff, as an LPN page and a
        // material page like the other preparation pairs.
        menuDto = new MenuDto("mas2400.007", 19, "机加类异备-按LPN", "i",
                "mas/masPdaMoMpForMasDiffByLpn", "", false, true, false, "mas", "wms1400");
        menuDto.addAuthority("select", "mas/masMoMpManage/pdaMoMpForMasDiff/saveByLpn");
        menuDto.addAuthority("select", "mas/masMoMpManage/pdaMoMpForMasDiff/getMpMnMtrlDt");
        menuDto.addAuthority("select", "mas/masMoMpManage/pdaMoMpForMasDiff/getMpLpnStockDt");
        menuDto.addAuthority("select", "mas/masMoMpManage/pdaMoMpForMasDiff/getRecommendDt");
        menuDto.addAuthority("select", "mas/masMoMpManage/pdaMoMpForMasDiff/getMpInfos");
        this.add(menuDto);

        menuDto = new MenuDto("mas2400.008", 22, "机加类异备-按物料", "i",
                "mas/masPdaMoMpForMasDiffByMtrl", "", false, true, false, "mas", "wms1400");
        menuDto.addAuthority("select", "mas/masMoMpManage/pdaMoMpForMasDiff/saveByMtrl");
        menuDto.addAuthority("select", "mas/masMoMpManage/pdaMoMpForMasDiff/getMpMnMtrlDtByMtrl");
        menuDto.addAuthority("select", "mas/masMoMpManage/pdaMoMpForMasDiff/getMpLpnStockDtByMtrl");
        menuDto.addAuthority("select", "mas/masMoMpManage/pdaMoMpForMasDiff/getRecommendDtByMtrl");
        menuDto.addAuthority("select", "mas/masMoMpManage/pdaMoMpForMasDiff/getMpInfosByMtrl");
        this.add(menuDto);

        // Stock-in group, sort value 56; only 报表管理 at 60 sorts higher among the children of
        // mas1000.
        menuDto = new MenuDto("mas2500", 56, "机加工单入库管理", "m", "",
                "", true, true, true, "mas", "mas1000");
        this.add(menuDto);

        menuDto = new MenuDto("mas2500.001", 1, "生产入库收料", "i",
                "mas/masPdaMoSin", "", false, true, false, "mas", "mas2500");
        menuDto.addAuthority("select", "mas/masMoSinManage/pdaMasMoSin/masMoSin");
        menuDto.addAuthority("select", "mas/masMoSinManage/pdaMasMoSin/selectMoInfoByLbCode");
        menuDto.addAuthority("select", "mas/masMoSinManage/pdaMasMoSin/checkSku");
        // masMoSinSubmit is granted under "select" like the other three routes of this page.
        menuDto.addAuthority("select", "mas/masMoSinManage/pdaMasMoSin/masMoSinSubmit");
        this.add(menuDto);

        // 报表管理

        menuDto = new MenuDto("mas2600", 60, "报表管理", "m", "",
                "", true, true, true, "mas", "mas1000");
        // Report group, sort value 60, the highest among the groups under mas1000.
        this.add(menuDto);

        // The repair-order query takes the class grant, then the print routes: getPrintData under
        // both "select" and "reprint", and updatePrintData under "add". This is the only use of
        // "reprint" in the file.
        menuDto = new MenuDto("mas2600.002", 4, "维修单查询", "i",
                "mas/masRpHdQuery", "", true, false, false, "mas", "mas2600");
        menuDto.addAuthority(MasRpHdQueryModel.class);
        menuDto.addAuthority("select", MasRpHdQueryModel.class, "/getPrintData");
        menuDto.addAuthority("add", MasRpHdQueryModel.class, "/updatePrintData");
        menuDto.addAuthority("reprint", MasRpHdQueryModel.class, "/getPrintData");
        this.add(menuDto);

        // Like 维修单查询, this page uses the one-argument class grant. The remaining report pages list
        // only select and export.
        menuDto = new MenuDto("mas2600.003", 7, "派工信息查询", "i",
                "mas/masMoJobDtQuery", "", true, false, false, "mas", "mas2600");
        menuDto.addAuthority(MasMoJobDtQueryModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("mas2600.005", 13, "标签维修合卡查询", "i",
                "mas/masMoLbrpMergeQuery", "", true, false, false, "mas", "mas2600");
        // Every query-only report from here to the end passes the array {select, export} and
        // nothing more.
        menuDto.addAuthority(MasMoLbrpMergeQueryModel.class, new String[]{"select", "export"});
        this.add(menuDto);

        menuDto = new MenuDto("mas2600.006", 16, "仓库领料监控报表", "i",
                "mas/masStoreRcvQuery", "", true, false, false, "mas", "mas2600");
        menuDto.addAuthority(MasStoreRcvQueryModel.class, new String[]{"select", "export"});
        this.add(menuDto);

        menuDto = new MenuDto("mas2600.009", 25, "机加标签流转日志查询", "i",
                "mas/masMoLbwpSubQuery", "", true, false, false, "mas", "mas2600");
        menuDto.addAuthority(MasMoLbwpSubQueryModel.class, new String[]{"select", "export"});
        this.add(menuDto);

        menuDto = new MenuDto("mas2600.011", 31, "盛具借出归还汇总查询", "i",
                "mas/masContainerQuery", "", true, false, false, "mas", "mas2600");
        menuDto.addAuthority(MasContainerQueryModel.class, new String[]{"select", "export"});
        this.add(menuDto);

        menuDto = new MenuDto("mas2600.012", 34, "工艺文件领用记录查询", "i",
                "mas/masDrawGetQuery", "", true, false, false, "mas", "mas2600");
        menuDto.addAuthority(MasDrawGetQueryModel.class, new String[]{"select", "export"});
        this.add(menuDto);

        menuDto = new MenuDto("mas2600.013", 37, "热处理追溯报表", "i",
                "mas/masHeatTraceQuery", "", true, false, false, "mas", "mas2600");
        menuDto.addAuthority(MasHeatTraceQueryModel.class, new String[]{"select", "export"});
        this.add(menuDto);

        // This supplier statement report has sort value 44 and is the last entry added.
        menuDto = new MenuDto("mas2600.015", 44, "工序委外供应商对账单报表", "i",
                "mas/masWpOutSupQuery", "", true, false, false, "mas", "mas2600");
        menuDto.addAuthority(MasWpOutSupQueryModel.class, new String[]{"select", "export"});
        this.add(menuDto);
    }

}
