/*
 * Builds the bean configuration for the eam module, entirely inside its constructor. The
 * constructor runs one CoreUtils call, adds a CommonBasic instance, and then adds each of the 43
 * service classes imported from the pdaview package, each wrapped in its own BeanDto. Every item
 * goes through the add method inherited from AbstractBeanConfig, so all of them are added as soon
 * as an EamBasic is constructed.
 */
package com.renvevex.ims.eam.util;

import com.renvevex.ims.common.util.CommonBasic;
import com.renvevex.ims.eam.service.pdaview.EamPdaAllocationByIdVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaAllocationByQtyVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaAuMmdVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaDevHourSpotCheckVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaDevIncomeVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaDevMaintainVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaExtCalibVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaExternalRepairVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaInnerCalibVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaInspBeforeReceByIdVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaMnHdReturnByIdVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaMnHdReturnByQtyVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaMtoolCollectIdVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaMtoolIdReturnVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaMtoolIssueReqBillVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaMtoolIssueReqVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaMtoolMaintainVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaMtoolOfflineVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaMtoolOnlineVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaPutOutByIdVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaSceneRepairVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaScrapBillByIdVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaScrapBillByQtyVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaSpareCollectIdVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaSpareCollectVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaSpareIdReturnVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaSpareMaintainVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaSpareOfflineVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaSpareOnlineVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaSpareOutBillIdVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaSpareOutBillQuantityVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaSpareOutIdVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaSpareOutQuantityVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaSpareReturnVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaSpareRuBillIdVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaSpareRuBillQuantityVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaStorelocAdjustByIdVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaStorelocAdjustByQtyVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaStorelocAdjustByStorelocVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaStorelocBindByIdVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaStorelocBindByQtyVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaTakeStockByIdVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaTakeStockByQtyVoService;
import com.renvevex.ims.fa.core.util.BeanDto;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.AbstractBeanConfig;

/**
 * Declares no fields or methods of its own; the class contributes only through the add calls in
 * its constructor.
 */
public class EamBasic extends AbstractBeanConfig {

    public EamBasic() {
        // Runs before any add call, so whatever it does is already done when CommonBasic and the
        // services are added; moving it below the adds would change that order.
        CoreUtils.version6_5_0();
        // CommonBasic is passed as an instance, not as a class wrapped in a BeanDto, and it goes
        // in before every eam service.
        this.add(new CommonBasic());
        // Each line passes a class literal to a new BeanDto, so this constructor creates no
        // service objects itself.
        this.add(new BeanDto(EamPdaAuMmdVoService.class));
        this.add(new BeanDto(EamPdaDevIncomeVoService.class));
        this.add(new BeanDto(EamPdaSpareRuBillIdVoService.class));
        this.add(new BeanDto(EamPdaSpareRuBillQuantityVoService.class));
        this.add(new BeanDto(EamPdaSpareOutBillIdVoService.class));
        this.add(new BeanDto(EamPdaSpareOutBillQuantityVoService.class));
        this.add(new BeanDto(EamPdaSpareOutIdVoService.class));
        // Each imported pdaview service appears exactly once in this list. Adding a service
        // therefore needs both an import and one more add line; without the line, the class is
        // imported but never passed to add.
        this.add(new BeanDto(EamPdaMtoolIssueReqBillVoService.class));

        // Several flows come in separate ById and ByQty classes, such as storeloc bind,
        // allocation, scrap bill and MnHd return. Each half is its own class and needs its own
        // add.
        this.add(new BeanDto(EamPdaSpareOutQuantityVoService.class));
        this.add(new BeanDto(EamPdaStorelocBindByIdVoService.class));
        this.add(new BeanDto(EamPdaMtoolIssueReqVoService.class));
        this.add(new BeanDto(EamPdaStorelocBindByQtyVoService.class));
        this.add(new BeanDto(EamPdaAllocationByIdVoService.class));
        this.add(new BeanDto(EamPdaMnHdReturnByIdVoService.class));

        this.add(new BeanDto(EamPdaAllocationByQtyVoService.class));
        this.add(new BeanDto(EamPdaScrapBillByIdVoService.class));
        this.add(new BeanDto(EamPdaScrapBillByQtyVoService.class));
        this.add(new BeanDto(EamPdaMnHdReturnByQtyVoService.class));
        this.add(new BeanDto(EamPdaExternalRepairVoService.class));
        this.add(new BeanDto(EamPdaExtCalibVoService.class));

        this.add(new BeanDto(EamPdaSceneRepairVoService.class));
        this.add(new BeanDto(EamPdaInspBeforeReceByIdVoService.class));
        this.add(new BeanDto(EamPdaSpareOnlineVoService.class));
        this.add(new BeanDto(EamPdaSpareCollectIdVoService.class));
        this.add(new BeanDto(EamPdaSpareCollectVoService.class));
        this.add(new BeanDto(EamPdaMtoolCollectIdVoService.class));


        this.add(new BeanDto(EamPdaSpareOfflineVoService.class));
        this.add(new BeanDto(EamPdaSpareIdReturnVoService.class));
        this.add(new BeanDto(EamPdaSpareReturnVoService.class));
        this.add(new BeanDto(EamPdaMtoolIdReturnVoService.class));
        this.add(new BeanDto(EamPdaMtoolOnlineVoService.class));
        this.add(new BeanDto(EamPdaMtoolOfflineVoService.class));

        // DevMaintain, SpareMaintain and MtoolMaintain in EamPdaStepConstants carry identical step
        // keys for the three maintain services added here.
        this.add(new BeanDto(EamPdaDevMaintainVoService.class));
        this.add(new BeanDto(EamPdaSpareMaintainVoService.class));
        this.add(new BeanDto(EamPdaInnerCalibVoService.class));
        this.add(new BeanDto(EamPdaMtoolMaintainVoService.class));
        this.add(new BeanDto(EamPdaDevHourSpotCheckVoService.class));

        // The three storeloc adjust variants sit next to the step-key holders StorelocAdjustById,
        // StorelocAdjustByQty and AdjustByStoreloc in EamPdaStepConstants.
        this.add(new BeanDto(EamPdaStorelocAdjustByIdVoService.class));
        this.add(new BeanDto(EamPdaStorelocAdjustByQtyVoService.class));
        this.add(new BeanDto(EamPdaStorelocAdjustByStorelocVoService.class));
        this.add(new BeanDto(EamPdaTakeStockByIdVoService.class));

        // These are the last two entries; the blank lines between groups only split up the source
        // and change nothing that is added.
        this.add(new BeanDto(EamPdaPutOutByIdVoService.class));
        this.add(new BeanDto(EamPdaTakeStockByQtyVoService.class));
    }
}
