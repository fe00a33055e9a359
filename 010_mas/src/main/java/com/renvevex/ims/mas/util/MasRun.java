/*
 * Builds the bean configuration for the module whose system code is "mas". The constructor first
 * passes one MasBasic instance to the inherited add method, then wraps each controller and model
 * class literal in a new BeanDto and passes it to add, in the order written. No fields are
 * declared here, so whatever add records is held by AbstractBeanConfig. The full list is in place
 * once the constructor returns, and getSystemCode supplies the module's code as a fixed string
 * that does not depend on that list.
 */
package com.renvevex.ims.mas.util;

import com.renvevex.ims.fa.core.util.BeanDto;
import com.renvevex.ims.fa.web.util.AbstractBeanConfig;
import com.renvevex.ims.mas.controller.MasBorrowManageController;
import com.renvevex.ims.mas.controller.MasCommonWpManageController;
import com.renvevex.ims.mas.controller.MasContChangeManageController;
import com.renvevex.ims.mas.controller.MasContManageController;
import com.renvevex.ims.mas.controller.MasContTraManageController;
import com.renvevex.ims.mas.controller.MasController;
import com.renvevex.ims.mas.controller.MasDashBoardManageController;
import com.renvevex.ims.mas.controller.MasDisassyManageController;
import com.renvevex.ims.mas.controller.MasDrawManageController;
import com.renvevex.ims.mas.controller.MasFeedingManageController;
import com.renvevex.ims.mas.controller.MasHeatUprackManageController;
import com.renvevex.ims.mas.controller.MasMoJobManageController;
import com.renvevex.ims.mas.controller.MasMoMpManageController;
import com.renvevex.ims.mas.controller.MasMoSinManageController;
import com.renvevex.ims.mas.controller.MasMtoolManageController;
import com.renvevex.ims.mas.controller.MasProductionManageController;
import com.renvevex.ims.mas.controller.MasRcvManageController;
import com.renvevex.ims.mas.controller.MasReportWorkManageController;
import com.renvevex.ims.mas.controller.MasTestController;
import com.renvevex.ims.mas.controller.MasTransManageController;
import com.renvevex.ims.mas.controller.MasWpOutManageController;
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
import com.renvevex.ims.mas.model.MasMoLbwpModel;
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
import com.renvevex.ims.mas.model.MasWpDrawHdModel;
import com.renvevex.ims.mas.model.MasWpDrawModel;
import com.renvevex.ims.mas.model.MasWpOutCfmHdModel;
import com.renvevex.ims.mas.model.MasWpOutModel;
import com.renvevex.ims.mas.model.MasWpOutSupQueryModel;
import com.renvevex.ims.mas.model.MasWpTfModel;

/**
 * Supplies its entries through the constructor and its code through getSystemCode; how the entries
 * are stored or used is left to AbstractBeanConfig.
 */
public class MasRun extends AbstractBeanConfig{
	/**
	 * Registration happens inside the constructor, so every new MasRun repeats the whole sequence
	 * of add calls, and a class must be added here for this configuration to list it.
	 */
	public MasRun() {
		// MasBasic is the only entry passed as an instance rather than as a class wrapped in
		// BeanDto, and it is added before any other entry.
		add(new MasBasic());
		// From here on each entry follows one pattern: a class literal wrapped in a fresh BeanDto.
		// Adding a controller or model therefore means importing it and adding one more line of
		// this form.
		add(new BeanDto(MasController.class));
		add(new BeanDto(MasTestController.class));
		add(new BeanDto(MasDrawManageController.class));
		add(new BeanDto(MasHeatUprackManageController.class));
		add(new BeanDto(MasWpOutManageController.class));
		add(new BeanDto(MasTransManageController.class));
		add(new BeanDto(MasContTraManageController.class));
		add(new BeanDto(MasContChangeManageController.class));
		add(new BeanDto(MasMoSinManageController.class));
		add(new BeanDto(MasRcvManageController.class));
		add(new BeanDto(MasReportWorkManageController.class));
		add(new BeanDto(MasBorrowManageController.class));
		add(new BeanDto(MasFeedingManageController.class));
		add(new BeanDto(MasMoMpManageController.class));
		
		// The grouping into controllers and models is only loose; for example, MasMoGraceModel is
		// added right after the last controller in this run.
		add(new BeanDto(MasCommonWpManageController.class));
		add(new BeanDto(MasProductionManageController.class));
		add(new BeanDto(MasMtoolManageController.class));
		add(new BeanDto(MasContManageController.class));
		add(new BeanDto(MasMoJobManageController.class));
		add(new BeanDto(MasDisassyManageController.class));
		// Model classes are registered with the same BeanDto wrapper as controllers, so the list
		// here makes no distinction between the two kinds.
		add(new BeanDto(MasMoGraceModel.class));
		
		add(new BeanDto(MasHeatRackModel.class));
		add(new BeanDto(MasHeatInfoModel.class));
		add(new BeanDto(MasProdWightModel.class));
		
		
		// The drawing, heat, outbound, transfer, job, report and receiving models follow; their
		// order here is simply the order of these calls.
		add(new BeanDto(MasWpDrawHdModel.class));
		add(new BeanDto(MasWpDrawModel.class));
		add(new BeanDto(MasHeatConfigModel.class));
		add(new BeanDto(MasWpOutModel.class));
		add(new BeanDto(MasTraPosModel.class));
		add(new BeanDto(MasTraPathModel.class));
		add(new BeanDto(MasTraTaskModel.class));
		add(new BeanDto(MasWpOutCfmHdModel.class));
		add(new BeanDto(MasContTraModel.class));
		add(new BeanDto(MasMoJobModel.class));
		add(new BeanDto(MasContChangeModel.class));
		add(new BeanDto(MasMoJobDtCfmModel.class));
		add(new BeanDto(MasMoJobAdjustModel.class));
		add(new BeanDto(MasRpHdModel.class));
		add(new BeanDto(MasMoJobWsModel.class));
		add(new BeanDto(MasMoJobWsUnModel.class));
		add(new BeanDto(MasRpHdUnModel.class));
		add(new BeanDto(MasRcvBaseModel.class));
		add(new BeanDto(MasRcvModel.class));
		add(new BeanDto(MasWpTfModel.class));
		add(new BeanDto(MasRpHdQueryModel.class));
		add(new BeanDto(MasPreTranModel.class));
		add(new BeanDto(MasSmartTranModel.class));
		add(new BeanDto(MasMoSdTranModel.class));
		add(new BeanDto(MasMoMtrlTranModel.class));
		add(new BeanDto(MasMoWpChangeQcTpModel.class));
		add(new BeanDto(MasMtrlChangeModel.class));
		add(new BeanDto(MasDisassyModel.class));
		add(new BeanDto(MasMoWpChangeAttrModel.class));
		// A controller placed among the model entries; it is registered the same way as the
		// controllers above, only later in the sequence.
		add(new BeanDto(MasDashBoardManageController.class));
		add(new BeanDto(MasStoreLowWarnBoardModel.class));
		add(new BeanDto(MasMoLbwpSubQueryModel.class));
		add(new BeanDto(MasHeatTraceQueryModel.class));
		add(new BeanDto(MasStoreRcvQueryModel.class));
		add(new BeanDto(MasMoLbrpMergeQueryModel.class));
		add(new BeanDto(MasWpOutSupQueryModel.class));
		add(new BeanDto(MasDrawGetQueryModel.class));
		add(new BeanDto(MasContainerQueryModel.class));
		add(new BeanDto(MasMoLbwpModel.class));
		
		// The last group covers the spare-part PO, the container models and two job and material
		// confirmation or query models, and ends the sequence.
		add(new BeanDto(MasSparePoModel.class));
		add(new BeanDto(MasContTypeModel.class));
		add(new BeanDto(MasContMdModel.class));
		add(new BeanDto(MasContModel.class));
		add(new BeanDto(MasLpnRegContModel.class));
		add(new BeanDto(MasContSmdModel.class));		
		add(new BeanDto(MasMnHdContScrapModel.class));
		add(new BeanDto(MasContFlowOutModel.class));
		add(new BeanDto(MasContFlowBackModel.class));
		add(new BeanDto(MasMoLbLackCfmModel.class));
		// This is the final add call; nothing else runs in the constructor after it.
		add(new BeanDto(MasMoJobDtQueryModel.class));
		
	}

	/**
	 * Overrides the base class's hook for naming the system this configuration belongs to.
	 */
	@Override
	public String getSystemCode() {
		// Returns the same constant on every call, independent of which entries the constructor
		// added.
		return "mas";
	}

}
