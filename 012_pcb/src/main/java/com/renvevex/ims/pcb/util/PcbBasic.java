/*
 * Registers the beans for the pcb module's service layer and PDA screens. It first adds the shared
 * CommonBasic configuration, then PcbService and the six PDA view services as bean definitions.
 */
package com.renvevex.ims.pcb.util;

import com.renvevex.ims.common.util.CommonBasic;
import com.renvevex.ims.fa.core.util.BeanDto;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.AbstractBeanConfig;
import com.renvevex.ims.pcb.service.PcbService;
import com.renvevex.ims.pcb.service.pdaview.PcbPdaActivationPlateOfflineVoService;
import com.renvevex.ims.pcb.service.pdaview.PcbPdaActivationPlateOnlineVoService;
import com.renvevex.ims.pcb.service.pdaview.PcbPdaDummyPlateOfflineVoService;
import com.renvevex.ims.pcb.service.pdaview.PcbPdaDummyPlateOnlineVoService;
import com.renvevex.ims.pcb.service.pdaview.PcbPdaMtrlDevLpnVoService;
import com.renvevex.ims.pcb.service.pdaview.PcbPdaMtrlReceiveVoService;

/**
 * Bean configuration that PcbRun includes first, ahead of the controllers and models.
 */
public class PcbBasic extends AbstractBeanConfig {

    public PcbBasic() {
        CoreUtils.version6_5_0();
        // The shared common configuration is added before the module's own beans, so its
        // definitions are part of the same set.
        this.add(new CommonBasic());

        // Service
        this.add(new BeanDto(PcbService.class));

        // PDA
        this.add(new BeanDto(PcbPdaActivationPlateOfflineVoService.class));
        this.add(new BeanDto(PcbPdaActivationPlateOnlineVoService.class));
        this.add(new BeanDto(PcbPdaDummyPlateOfflineVoService.class));
        this.add(new BeanDto(PcbPdaDummyPlateOnlineVoService.class));
        this.add(new BeanDto(PcbPdaMtrlDevLpnVoService.class));
        // Registers the material-receive PDA service whose saveByLpn drives the scan-to-receive
        // flow.
        this.add(new BeanDto(PcbPdaMtrlReceiveVoService.class));
    }

}
