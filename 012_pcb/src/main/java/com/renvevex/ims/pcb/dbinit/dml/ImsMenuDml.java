/*
 * Builds the pcb menu tree as MenuDto entries: one root, six groups and their pages, each
 * registered with add. Every entry names its parent by code as the last argument, and a child's
 * code is the parent code plus a three-digit suffix matching its order. Web pages grant authority
 * by model class, optionally preceded by extra operation and sub-path grants. PDA pages grant a
 * full request path string instead, which must stay equal to the controller mappings in
 * PcbMtoolManageController and PcbOnlineMtrlManageController.
 */
package com.renvevex.ims.pcb.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.web.util.BaseImsMenuDml;
import com.renvevex.ims.fa.web.util.MenuDto;
import com.renvevex.ims.pcb.model.PcbBomModel;
import com.renvevex.ims.pcb.model.PcbCycleHoldModel;
import com.renvevex.ims.pcb.model.PcbCycleUnHoldModel;
import com.renvevex.ims.pcb.model.PcbDevGroupModel;
import com.renvevex.ims.pcb.model.PcbDevHoldModel;
import com.renvevex.ims.pcb.model.PcbDevUnHoldModel;
import com.renvevex.ims.pcb.model.PcbMedicCheckModel;
import com.renvevex.ims.pcb.model.PcbMedicHdModel;
import com.renvevex.ims.pcb.model.PcbMoWpHoldModel;
import com.renvevex.ims.pcb.model.PcbMoWpUnHoldModel;
import com.renvevex.ims.pcb.model.PcbMtrlSkuHdModel;
import com.renvevex.ims.pcb.model.PcbNcnModel;
import com.renvevex.ims.pcb.model.PcbNeckModel;
import com.renvevex.ims.pcb.model.PcbPhyCheckModel;
import com.renvevex.ims.pcb.model.PcbPhyHdModel;
import com.renvevex.ims.pcb.model.PcbProdHoldModel;
import com.renvevex.ims.pcb.model.PcbProdMiModel;
import com.renvevex.ims.pcb.model.PcbProdPosHdModel;
import com.renvevex.ims.pcb.model.PcbProdUnHoldModel;
import com.renvevex.ims.pcb.model.PcbQcHdFqcModel;
import com.renvevex.ims.pcb.model.PcbQcHdFstModel;
import com.renvevex.ims.pcb.model.PcbQcHdInModel;
import com.renvevex.ims.pcb.model.PcbQcHdLastModel;
import com.renvevex.ims.pcb.model.PcbQcHdOlModel;
import com.renvevex.ims.pcb.model.PcbQcHdOutModel;
import com.renvevex.ims.pcb.model.PcbRlApplyModel;
import com.renvevex.ims.pcb.model.PcbSlApplyModel;
import com.renvevex.ims.pcb.model.PcbSoModel;
import com.renvevex.ims.pcb.model.PcbVatModel;
import com.renvevex.ims.pcb.model.PcbWarnTaskModel;
import com.renvevex.ims.pcb.model.PcbWpCheckModel;
import com.renvevex.ims.pcb.model.PcbWpFactorModel;
import com.renvevex.ims.pcb.model.PcbWpModel;
import com.renvevex.ims.pcb.model.PcbWpRestrainModel;
import com.renvevex.ims.pcb.model.PcbWsModel;

/**
 * 此类定义所有用例的菜单及其层级结构
 * 
 */
@DbMetaData
public class ImsMenuDml extends BaseImsMenuDml {
    
    /**
     * 每个 PcbRun 注册的模型一个菜单, PDA 流程各一个 PDA 菜单.
     */
    public ImsMenuDml() {
        // One variable is reused for every entry; each assignment builds a new MenuDto, and only
        // the add call that follows registers it, so an entry reassigned before add is never
        // registered.
        MenuDto menuDto = null;

        // Root of the tree: type m, no route and an empty parent code; every group below names
        // pcb1000 as its parent.
        menuDto = new MenuDto("pcb1000", 55, "PCB行业套件", "m", "", "pg-icon-pcb1", true, true, true, "pcb", "");
        // Parents are added ahead of their children throughout this constructor.
        this.add(menuDto);

        // 基础资料
        menuDto = new MenuDto("pcb1100", 1, "基础资料", "m", "", "", true, true, true, "pcb", "pcb1000");
        // Group codes follow pcb1N00 with order N counting from 1; item codes append a suffix, so
        // pcb1100.003 is order 3 under pcb1100.
        this.add(menuDto);

        // Item entries use type i and carry a route such as pcb/pcbWs. Every non-PDA item passes
        // the flag triple true,false,false, while groups and the root pass true,true,true.
        menuDto = new MenuDto("pcb1100.001", 1, "工段维护", "i", "pcb/pcbWs", "", true, false, false, "pcb", "pcb1100");
        // The single-argument form registers authority against the model class itself; entries
        // that need extra endpoints add those grants before this call.
        menuDto.addAuthority(PcbWsModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("pcb1100.002", 2, "工序维护", "i", "pcb/pcbWp", "", true, false, false, "pcb", "pcb1100");
        menuDto.addAuthority(PcbWpModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("pcb1100.003", 3, "工序约束维护", "i", "pcb/pcbWpRestrain", "", true, false, false, "pcb", "pcb1100");
        menuDto.addAuthority(PcbWpRestrainModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("pcb1100.004", 4, "工序排程因子维护", "i", "pcb/pcbWpFactor", "", true, false, false, "pcb", "pcb1100");
        menuDto.addAuthority(PcbWpFactorModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("pcb1100.005", 5, "工序检验点维护", "i", "pcb/pcbWpCheck", "", true, false, false, "pcb", "pcb1100");
        menuDto.addAuthority(PcbWpCheckModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("pcb1100.006", 6, "设备组维护", "i", "pcb/pcbDevGroup", "", true, false, false, "pcb", "pcb1100");
        menuDto.addAuthority(PcbDevGroupModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("pcb1100.007", 7, "药水缸维护", "i", "pcb/pcbVat", "", true, false, false, "pcb", "pcb1100");
        menuDto.addAuthority(PcbVatModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("pcb1100.008", 8, "化学检验设定", "i", "pcb/pcbMedicCheck", "", true, false, false, "pcb", "pcb1100");
        menuDto.addAuthority(PcbMedicCheckModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("pcb1100.009", 9, "物性检验方案", "i", "pcb/pcbPhyCheck", "", true, false, false, "pcb", "pcb1100");
        menuDto.addAuthority(PcbPhyCheckModel.class);
        this.add(menuDto);

        // 产品工程
        menuDto = new MenuDto("pcb1200", 2, "产品工程", "m", "", "", true, true, true, "pcb", "pcb1000");
        this.add(menuDto);

        menuDto = new MenuDto("pcb1200.001", 1, "产品版本维护", "i", "pcb/pcbMtrlSkuHd", "", true, false, false, "pcb", "pcb1200");
        // Extra grants pair an operation name with the model and a sub-path; here delete on
        // product versions also covers /delCheckLayer. The model-only grant is still added after
        // it.
        menuDto.addAuthority("delete", PcbMtrlSkuHdModel.class, "/delCheckLayer");
        menuDto.addAuthority(PcbMtrlSkuHdModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("pcb1200.002", 2, "PCB BOM清单", "i", "pcb/pcbBom", "", true, false, false, "pcb", "pcb1200");
        // Each extra sub-path needs its own call, so the BOM page lists /pcbBomCustomCheck and
        // /getBomTreeData separately, both under select.
        menuDto.addAuthority("select", PcbBomModel.class, "/pcbBomCustomCheck");
        menuDto.addAuthority("select", PcbBomModel.class, "/getBomTreeData");
        menuDto.addAuthority(PcbBomModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("pcb1200.003", 3, "产品工程维护", "i", "pcb/pcbProdMi", "", true, false, false, "pcb", "pcb1200");
        menuDto.addAuthority("select", PcbProdMiModel.class, "/pcbGetTpData");
        menuDto.addAuthority(PcbProdMiModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("pcb1200.004", 4, "板件标签信息打印定义", "i", "pcb/pcbProdPosHd", "", true, false, false, "pcb", "pcb1200");
        menuDto.addAuthority(PcbProdPosHdModel.class);
        this.add(menuDto);

        // 计划管理
        menuDto = new MenuDto("pcb1300", 3, "计划管理", "m", "", "", true, true, true, "pcb", "pcb1000");
        this.add(menuDto);

        menuDto = new MenuDto("pcb1300.001", 1, "销售订单维护", "i", "pcb/pcbSo", "", true, false, false, "pcb", "pcb1300");
        // /moJobRelease is filed under the modify operation of PcbSoModel rather than select.
        menuDto.addAuthority("modify", PcbSoModel.class, "/moJobRelease");
        menuDto.addAuthority(PcbSoModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("pcb1300.002", 2, "瓶颈物料申请", "i", "pcb/pcbNeck", "", true, false, false, "pcb", "pcb1300");
        menuDto.addAuthority(PcbNeckModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("pcb1300.003", 3, "预警任务维护", "i", "pcb/pcbWarnTask", "", true, false, false, "pcb", "pcb1300");
        menuDto.addAuthority(PcbWarnTaskModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("pcb1300.004", 4, "停线申请", "i", "pcb/pcbSlApply", "", true, false, false, "pcb", "pcb1300");
        menuDto.addAuthority(PcbSlApplyModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("pcb1300.005", 5, "有限资源申请", "i", "pcb/pcbRlApply", "", true, false, false, "pcb", "pcb1300");
        menuDto.addAuthority(PcbRlApplyModel.class);
        this.add(menuDto);

        // 品质管理
        menuDto = new MenuDto("pcb1400", 4, "品质管理", "m", "", "", true, true, true, "pcb", "pcb1000");
        this.add(menuDto);

        menuDto = new MenuDto("pcb1400.001", 1, "制程验收", "i", "pcb/pcbQcHdIn", "", true, false, false, "pcb", "pcb1400");
        // The six inspection pages pcb1400.001 to .006 share one pattern: /selectQcPrjData under
        // select and /editQcData under modify, each bound to that page's own model class, so the
        // same sub-path is granted once per model.
        menuDto.addAuthority("select", PcbQcHdInModel.class, "/selectQcPrjData");
        menuDto.addAuthority("modify", PcbQcHdInModel.class, "/editQcData");
        menuDto.addAuthority(PcbQcHdInModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("pcb1400.002", 2, "完成检验", "i", "pcb/pcbQcHdOut", "", true, false, false, "pcb", "pcb1400");
        menuDto.addAuthority("select", PcbQcHdOutModel.class, "/selectQcPrjData");
        menuDto.addAuthority("modify", PcbQcHdOutModel.class, "/editQcData");
        menuDto.addAuthority(PcbQcHdOutModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("pcb1400.003", 3, "首件检验结果回报", "i", "pcb/pcbQcHdFst", "", true, false, false, "pcb", "pcb1400");
        menuDto.addAuthority("select", PcbQcHdFstModel.class, "/selectQcPrjData");
        menuDto.addAuthority("modify", PcbQcHdFstModel.class, "/editQcData");
        menuDto.addAuthority(PcbQcHdFstModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("pcb1400.004", 4, "最后验收", "i", "pcb/pcbQcHdLast", "", true, false, false, "pcb", "pcb1400");
        menuDto.addAuthority("select", PcbQcHdLastModel.class, "/selectQcPrjData");
        menuDto.addAuthority("modify", PcbQcHdLastModel.class, "/editQcData");
        menuDto.addAuthority(PcbQcHdLastModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("pcb1400.005", 5, "制程检验(FQC)", "i", "pcb/pcbQcHdFqc", "", true, false, false, "pcb", "pcb1400");
        menuDto.addAuthority("select", PcbQcHdFqcModel.class, "/selectQcPrjData");
        menuDto.addAuthority("modify", PcbQcHdFqcModel.class, "/editQcData");
        menuDto.addAuthority(PcbQcHdFqcModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("pcb1400.006", 6, "在线检验", "i", "pcb/pcbQcHdOl", "", true, false, false, "pcb", "pcb1400");
        menuDto.addAuthority("select", PcbQcHdOlModel.class, "/selectQcPrjData");
        menuDto.addAuthority("modify", PcbQcHdOlModel.class, "/editQcData");
        menuDto.addAuthority(PcbQcHdOlModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("pcb1400.007", 7, "化学检验单", "i", "pcb/pcbMedicHd", "", true, false, false, "pcb", "pcb1400");
        // Chemical and physical inspection sheets use their own detail and edit paths instead of
        // the shared QC pair.
        menuDto.addAuthority("select", PcbMedicHdModel.class, "/getPrjDetail");
        menuDto.addAuthority("modify", PcbMedicHdModel.class, "/editMedicData");
        menuDto.addAuthority(PcbMedicHdModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("pcb1400.008", 8, "物性检验单", "i", "pcb/pcbPhyHd", "", true, false, false, "pcb", "pcb1400");
        menuDto.addAuthority("select", PcbPhyHdModel.class, "/getDtDetail");
        menuDto.addAuthority("modify", PcbPhyHdModel.class, "/editPhyData");
        menuDto.addAuthority(PcbPhyHdModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("pcb1400.009", 9, "不良品处理单", "i", "pcb/pcbNcn", "", true, false, false, "pcb", "pcb1400");
        // The nonconformance sheet grants three modify sub-paths; all three come before the model
        // grant.
        menuDto.addAuthority("modify", PcbNcnModel.class, "/receiveInsertDB");
        menuDto.addAuthority("modify", PcbNcnModel.class, "/doEditNcnData");
        menuDto.addAuthority("modify", PcbNcnModel.class, "/planEditNcnData");
        menuDto.addAuthority(PcbNcnModel.class);
        this.add(menuDto);

        // 保留管理
        menuDto = new MenuDto("pcb1500", 5, "保留管理", "m", "", "", true, true, true, "pcb", "pcb1000");
        this.add(menuDto);

        menuDto = new MenuDto("pcb1500.001", 1, "产品暂停", "i", "pcb/pcbProdHold", "", true, false, false, "pcb", "pcb1500");
        // Hold and release entries come in pairs for product, work order step, device and product
        // cycle, and each has its own save path under modify, for example /pcbSaveProdHold here
        // and /pcbSaveProdUnHold in the next entry.
        menuDto.addAuthority("modify", PcbProdHoldModel.class, "/pcbSaveProdHold");
        menuDto.addAuthority(PcbProdHoldModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("pcb1500.002", 2, "产品暂停解除", "i", "pcb/pcbProdUnHold", "", true, false, false, "pcb", "pcb1500");
        menuDto.addAuthority("modify", PcbProdUnHoldModel.class, "/pcbSaveProdUnHold");
        menuDto.addAuthority(PcbProdUnHoldModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("pcb1500.003", 3, "工单工序暂停", "i", "pcb/pcbMoWpHold", "", true, false, false, "pcb", "pcb1500");
        // Only the work order step pair also grants /bsCheckUserWpPower under select, the one
        // sub-path in this group whose name starts with bs.
        menuDto.addAuthority("select", PcbMoWpHoldModel.class, "/bsCheckUserWpPower");
        menuDto.addAuthority("modify", PcbMoWpHoldModel.class, "/pcbSaveMoWpHold");
        menuDto.addAuthority(PcbMoWpHoldModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("pcb1500.004", 4, "工单工序暂停解除", "i", "pcb/pcbMoWpUnHold", "", true, false, false, "pcb", "pcb1500");
        menuDto.addAuthority("select", PcbMoWpUnHoldModel.class, "/bsCheckUserWpPower");
        menuDto.addAuthority("modify", PcbMoWpUnHoldModel.class, "/pcbSaveMoWpUnHold");
        menuDto.addAuthority(PcbMoWpUnHoldModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("pcb1500.005", 5, "设备暂停", "i", "pcb/pcbDevHold", "", true, false, false, "pcb", "pcb1500");
        menuDto.addAuthority("modify", PcbDevHoldModel.class, "/pcbSaveDevHold");
        menuDto.addAuthority(PcbDevHoldModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("pcb1500.006", 6, "设备暂停解除", "i", "pcb/pcbDevUnHold", "", true, false, false, "pcb", "pcb1500");
        menuDto.addAuthority("modify", PcbDevUnHoldModel.class, "/pcbSaveDevUnHold");
        menuDto.addAuthority(PcbDevUnHoldModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("pcb1500.007", 7, "产品周期暂停", "i", "pcb/pcbCycleHold", "", true, false, false, "pcb", "pcb1500");
        menuDto.addAuthority("modify", PcbCycleHoldModel.class, "/pcbSaveCycleHold");
        menuDto.addAuthority(PcbCycleHoldModel.class);
        this.add(menuDto);

        menuDto = new MenuDto("pcb1500.008", 8, "产品周期暂停解除", "i", "pcb/pcbCycleUnHold", "", true, false, false, "pcb", "pcb1500");
        menuDto.addAuthority("modify", PcbCycleUnHoldModel.class, "/pcbSaveCycleUnHold");
        menuDto.addAuthority(PcbCycleUnHoldModel.class);
        this.add(menuDto);

        // PDA 作业
        menuDto = new MenuDto("pcb1600", 6, "PDA作业", "m", "", "", true, true, true, "pcb", "pcb1000");
        // Last group, order 6 under pcb1000; its items differ in flags and in how authority is
        // granted.
        this.add(menuDto);

        // PDA items pass the flag triple false,true,false, and no model class is granted for them.
        menuDto = new MenuDto("pcb1600.001", 1, "原材料收货", "i", "pcb/pcbPdaMtrlReceive", "", false, true, false, "pcb", "pcb1600");
        // The grant is a full request path string, not a model class; it equals the
        // pcb/pcbOnlineMtrlManage mapping plus /pdaMtrlReceive/saveByLpn, so renaming either side
        // leaves them out of step.
        menuDto.addAuthority("select", "pcb/pcbOnlineMtrlManage/pdaMtrlReceive/saveByLpn");
        this.add(menuDto);

        // The dummy and activation plate entries map one to one onto the four
        // PcbMtoolManageController endpoints, each granted under select, the operation name every
        // PDA entry uses.
        menuDto = new MenuDto("pcb1600.002", 2, "上假板", "i", "pcb/pcbPdaDummyPlateOnline", "", false, true, false, "pcb", "pcb1600");
        menuDto.addAuthority("select", "pcb/pcbMtoolManage/pdaDummyPlateOnline/online");
        this.add(menuDto);

        menuDto = new MenuDto("pcb1600.003", 3, "下假板", "i", "pcb/pcbPdaDummyPlateOffline", "", false, true, false, "pcb", "pcb1600");
        menuDto.addAuthority("select", "pcb/pcbMtoolManage/pdaDummyPlateOffline/offline");
        this.add(menuDto);

        menuDto = new MenuDto("pcb1600.004", 4, "上活化板", "i", "pcb/pcbPdaActivationPlateOnline", "", false, true, false, "pcb", "pcb1600");
        menuDto.addAuthority("select", "pcb/pcbMtoolManage/pdaActivationPlateOnline/online");
        this.add(menuDto);

        menuDto = new MenuDto("pcb1600.005", 5, "下活化板", "i", "pcb/pcbPdaActivationPlateOffline", "", false, true, false, "pcb", "pcb1600");
        menuDto.addAuthority("select", "pcb/pcbMtoolManage/pdaActivationPlateOffline/offline");
        this.add(menuDto);

        // Device loading has order 6, after the plate entries, although its endpoint sits in the
        // material controller beside receiving at pcb1600.001.
        menuDto = new MenuDto("pcb1600.006", 6, "设备上料", "i", "pcb/pcbPdaMtrlDevLpn", "", false, true, false, "pcb", "pcb1600");
        menuDto.addAuthority("select", "pcb/pcbOnlineMtrlManage/pdaMtrlDevLpn/saveByLpn");
        this.add(menuDto);
    }

}
