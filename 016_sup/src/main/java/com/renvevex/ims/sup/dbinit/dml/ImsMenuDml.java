/*
 * Builds the supplier module's menu tree when the class is constructed. It creates one root group,
 * sup1000, with seven item pages under it. It also creates a report group, sup8050, holding eight
 * query pages. Each MenuDto is created, given its authorities and then passed to the inherited
 * add. An authority links a model class to actions in one of three ways: an action name plus a
 * sub-path, a list of plain actions, or the model alone.
 */
package com.renvevex.ims.sup.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.web.util.BaseImsMenuDml;
import com.renvevex.ims.fa.web.util.MenuDto;
import com.renvevex.ims.sup.model.SupAsnHdModel;
import com.renvevex.ims.sup.model.SupAsnMtrlDtQueryModel;
import com.renvevex.ims.sup.model.SupBoxRegModel;
import com.renvevex.ims.sup.model.SupLicModel;
import com.renvevex.ims.sup.model.SupLpnRegModel;
import com.renvevex.ims.sup.model.SupMtrltfModel;
import com.renvevex.ims.sup.model.SupPoHdModel;
import com.renvevex.ims.sup.model.SupPoMtrlDtQueryModel;
import com.renvevex.ims.sup.model.SupResHdModel;
import com.renvevex.ims.sup.model.SupScoreQueryModel;
import com.renvevex.ims.sup.model.SupShippedLpnQueryModel;
import com.renvevex.ims.sup.model.SupStatisBoxQueryModel;
import com.renvevex.ims.sup.model.SupStatisLpnQueryModel;
import com.renvevex.ims.sup.model.SupUnpackLpnQueryModel;
import com.renvevex.ims.sup.model.SupUnshippedBoxQueryModel;

/**
 * ims_menu初始化数据
 *
 */
@DbMetaData
public class ImsMenuDml extends BaseImsMenuDml {

    /**
     * 构造函数
     */
    public ImsMenuDml() {
        // A fresh MenuDto is built for every entry, so reusing this variable never mixes settings
        // between pages.
        MenuDto menuDto = null;
        
        // Group rows use type "m" with no path but an icon. Item rows use "i" with a page path.
        // The last argument is empty only on this root; every other row names its parent code
        // there, and that is how the tree is linked.
        menuDto = new MenuDto("sup1000", 15, "供应商标签管理系统", "m", "", "pg-icon-gongyingshangmenhu1", true, true, true, "sup", "");
        this.add(menuDto);

        menuDto = new MenuDto("sup1101", 1, "企业维护", "i", "sup/supLic", "", true, false, false, "sup", "sup1000");
        // Only this page calls setSupportOrg(false); every other entry keeps the MenuDto default.
        menuDto.setSupportOrg(false);
        // The three-argument form ties an action name to one sub-path: here confirm goes to
        // /supCert and unsubmit to /reSupCert. The array call below adds the plain actions.
        menuDto.addAuthority("confirm", SupLicModel.class, "/supCert");
        menuDto.addAuthority("unsubmit", SupLicModel.class, "/reSupCert");
        menuDto.addAuthority(SupLicModel.class, new String[]{"select", "modify", "export"});
        this.add(menuDto);
        
        menuDto = new MenuDto("sup1103", 12, "供应商物料维护", "i", "sup/supMtrltf", "", true, false, false, "sup", "sup1000");
        // No action list is given here, so the inherited helper decides which actions this model
        // gets.
        menuDto.addAuthority(SupMtrltfModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("sup1104", 16, "采购订单维护", "i", "sup/supPoHd", "", true, false, false, "sup", "sup1000");
        // Six sub-path entries cover the order workflow. Confirm and unsubmit each map to more
        // than one path, so one action name can cover several endpoints.
        menuDto.addAuthority("confirm", SupPoHdModel.class, "/recOrders");
        menuDto.addAuthority("unsubmit", SupPoHdModel.class, "/noOrders");
        menuDto.addAuthority("confirm", SupPoHdModel.class, "/conOrders");
        menuDto.addAuthority("unsubmit", SupPoHdModel.class, "/revOrders");
        menuDto.addAuthority("modify", SupPoHdModel.class, "/updateDlv");
        menuDto.addAuthority("confirm", SupPoHdModel.class, "/smtComOrders");
        menuDto.addAuthority(SupPoHdModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("sup1106", 24, "供应商LPN注册维护", "i", "sup/supLpnReg", "", true, false, false, "sup", "sup1000");
        // Print handling is split between a select path for reading print data and an add path for
        // writing it.
        menuDto.addAuthority(SupLpnRegModel.class, new String[]{"select", "add", "delete", "export"});
        menuDto.addAuthority("select", SupLpnRegModel.class, "/getPrintData");
        menuDto.addAuthority("add", SupLpnRegModel.class, "/updatePrintData");
        this.add(menuDto);

        menuDto = new MenuDto("sup1107", 24, "供应商箱号注册维护", "i", "sup/supBoxReg", "", true, false, false, "sup", "sup1000");
        // On this page modify is granted only through the /closeBox, /packingBox and /packingLpn
        // paths, because the closing array call leaves modify out.
        menuDto.addAuthority("modify", SupBoxRegModel.class, "/closeBox");
        menuDto.addAuthority("modify", SupBoxRegModel.class, "/packingBox");
        menuDto.addAuthority("modify", SupBoxRegModel.class, "/packingLpn");
        menuDto.addAuthority("select", SupBoxRegModel.class, "/getPrintData");
        menuDto.addAuthority("select", SupBoxRegModel.class, "/getPrintLpnData");
        menuDto.addAuthority("add", SupBoxRegModel.class, "/updatePrintData");
        menuDto.addAuthority("add", SupBoxRegModel.class, "/updatePrintLpnData");
        menuDto.addAuthority("select", SupBoxRegModel.class, "/autoGetPrintData");
        menuDto.addAuthority("select", SupBoxRegModel.class, "/getDataList");
        menuDto.addAuthority("select", SupBoxRegModel.class, "/preLpnList");
        menuDto.addAuthority(SupBoxRegModel.class, new String[]{"select", "add", "delete", "export"});
        this.add(menuDto);

        menuDto = new MenuDto("sup1105", 20, "供应商发货单维护", "i", "sup/supAsnHd", "", true, false, false, "sup", "sup1000");
        // Button paths are registered with modify first, and the full model authority is added
        // after them.
        menuDto.addAuthority("modify", SupAsnHdModel.class, "/comBtn");
        menuDto.addAuthority("modify", SupAsnHdModel.class, "/boxCodeBtn");
        menuDto.addAuthority("modify", SupAsnHdModel.class, "/lpnBtn");
        menuDto.addAuthority(SupAsnHdModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("sup1108", 32, "供应商发货预约维护", "i", "sup/supResHd", "", true, false, false, "sup", "sup1000");
        // Loading shipping-note material lines is filed under modify, not select, so a user with
        // only select cannot reach it.
        menuDto.addAuthority("modify", SupResHdModel.class, "/getSupAsnMtrlDt");
        menuDto.addAuthority(SupResHdModel.class);
        this.add(menuDto);

        // A second group node, placed under sup1000 by its last argument, that parents all eight
        // report pages below.
        menuDto = new MenuDto("sup8050", 800, "报表管理", "m", "", "pg-icon-qitaguanli", true, true, true, "sup", "sup1000");
        this.add(menuDto);

        // Every report page grants only select and export on its query model, so these pages are
        // read-only.
        menuDto = new MenuDto("sup8050.001", 1, "发货单物料明细查询", "i", "sup/supAsnMtrlDtQuery", "", true, false, false, "sup", "sup8050");
        menuDto.addAuthority(SupAsnMtrlDtQueryModel.class, new String[]{"select", "export"});
        this.add(menuDto);

        menuDto = new MenuDto("sup8050.002", 4, "已发货LPN查询", "i", "sup/supShippedLpnQuery", "", true, false, false, "sup", "sup8050");
        menuDto.addAuthority(SupShippedLpnQueryModel.class, new String[]{"select", "export"});
        this.add(menuDto);

        menuDto = new MenuDto("sup8050.003", 8, "采购单物料明细查询", "i", "sup/supPoMtrlDtQuery", "", true, false, false, "sup", "sup8050");
        menuDto.addAuthority(SupPoMtrlDtQueryModel.class, new String[]{"select", "export"});
        this.add(menuDto);
        
        menuDto = new MenuDto("sup8050.004", 12, "未装箱LPN明细查询", "i", "sup/supUnpackLpnQuery", "", true, false, false, "sup", "sup8050");
        menuDto.addAuthority(SupUnpackLpnQueryModel.class, new String[]{"select", "export"});
        this.add(menuDto);

        menuDto = new MenuDto("sup8050.005", 16, "未发货箱号明细查询", "i", "sup/supUnshippedBoxQuery", "", true, false, false, "sup", "sup8050");
        menuDto.addAuthority(SupUnshippedBoxQueryModel.class, new String[]{"select", "export"});
        this.add(menuDto);

        menuDto = new MenuDto("sup8050.006", 20, "LPN统计报表", "i", "sup/supStatisLpnQuery", "", true, false, false, "sup", "sup8050");
        menuDto.addAuthority(SupStatisLpnQueryModel.class, new String[]{"select", "export"});
        this.add(menuDto);

        menuDto = new MenuDto("sup8050.007", 24, "箱号统计报表", "i", "sup/supStatisBoxQuery", "", true, false, false, "sup", "sup8050");
        menuDto.addAuthority(SupStatisBoxQueryModel.class, new String[]{"select", "export"});
        this.add(menuDto);

        // This is the last report entry. A new report would copy these three lines with the next
        // sup8050 code and sup8050 as parent.
        menuDto = new MenuDto("sup8050.008", 28, "供应商评分报表", "i", "sup/supScoreQuery", "", true, false, false, "sup", "sup8050");
        menuDto.addAuthority(SupScoreQueryModel.class, new String[]{"select", "export"});
        this.add(menuDto);
    }
}
