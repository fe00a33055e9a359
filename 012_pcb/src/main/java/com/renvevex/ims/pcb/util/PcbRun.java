/*
 * Top-level bean configuration for the pcb system. It first pulls in PcbBasic, with its services
 * and PDA screens, then adds bean definitions for the module's controllers and business model
 * classes, and reports the system code pcb.
 */
package com.renvevex.ims.pcb.util;

import com.renvevex.ims.fa.core.util.BeanDto;
import com.renvevex.ims.fa.web.util.AbstractBeanConfig;
import com.renvevex.ims.pcb.controller.PcbController;
import com.renvevex.ims.pcb.controller.PcbMtoolManageController;
import com.renvevex.ims.pcb.controller.PcbOnlineMtrlManageController;
import com.renvevex.ims.pcb.controller.PcbTestController;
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
 * Entry configuration whose constructor assembles the module's whole bean list in order.
 */
public class PcbRun extends AbstractBeanConfig {

    public PcbRun() {
        // Adds the service and PDA bean configuration ahead of the controllers and models
        // registered below.
        this.add(new PcbBasic());

        // 控制器
        this.add(new BeanDto(PcbController.class));
        // The tool management, online material management and test controllers follow
        // PcbController.
        this.add(new BeanDto(PcbMtoolManageController.class));
        this.add(new BeanDto(PcbOnlineMtrlManageController.class));
        this.add(new BeanDto(PcbTestController.class));

        // 业务类
        this.add(new BeanDto(PcbBomModel.class));
        // Business model classes covering holds and releases, QC documents, NCN, scheduling,
        // checks and line stop and restart requests, registered one per class.
        this.add(new BeanDto(PcbCycleHoldModel.class));
        this.add(new BeanDto(PcbCycleUnHoldModel.class));
        this.add(new BeanDto(PcbDevGroupModel.class));
        this.add(new BeanDto(PcbDevHoldModel.class));
        this.add(new BeanDto(PcbDevUnHoldModel.class));
        this.add(new BeanDto(PcbMedicCheckModel.class));
        this.add(new BeanDto(PcbMedicHdModel.class));
        this.add(new BeanDto(PcbMoWpHoldModel.class));
        this.add(new BeanDto(PcbMoWpUnHoldModel.class));
        this.add(new BeanDto(PcbMtrlSkuHdModel.class));
        this.add(new BeanDto(PcbNcnModel.class));
        this.add(new BeanDto(PcbNeckModel.class));
        this.add(new BeanDto(PcbPhyCheckModel.class));
        this.add(new BeanDto(PcbPhyHdModel.class));
        this.add(new BeanDto(PcbProdHoldModel.class));
        this.add(new BeanDto(PcbProdMiModel.class));
        this.add(new BeanDto(PcbProdPosHdModel.class));
        this.add(new BeanDto(PcbProdUnHoldModel.class));
        this.add(new BeanDto(PcbQcHdFqcModel.class));
        this.add(new BeanDto(PcbQcHdFstModel.class));
        this.add(new BeanDto(PcbQcHdInModel.class));
        this.add(new BeanDto(PcbQcHdLastModel.class));
        this.add(new BeanDto(PcbQcHdOlModel.class));
        this.add(new BeanDto(PcbQcHdOutModel.class));
        this.add(new BeanDto(PcbRlApplyModel.class));
        this.add(new BeanDto(PcbSlApplyModel.class));
        this.add(new BeanDto(PcbSoModel.class));
        this.add(new BeanDto(PcbVatModel.class));
        this.add(new BeanDto(PcbWarnTaskModel.class));
        this.add(new BeanDto(PcbWpCheckModel.class));
        this.add(new BeanDto(PcbWpFactorModel.class));
        this.add(new BeanDto(PcbWpModel.class));
        this.add(new BeanDto(PcbWpRestrainModel.class));
        this.add(new BeanDto(PcbWsModel.class));
    }

    /**
     * Code identifying this module's system; it returns the constant pcb.
     */
    public String getSystemCode() {
        return "pcb";
    }
}
