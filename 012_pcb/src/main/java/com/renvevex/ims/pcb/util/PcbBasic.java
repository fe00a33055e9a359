package com.renvevex.ims.pcb.util;

import com.renvevex.ims.common.util.CommonBasic;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.AbstractBeanConfig;

public class PcbBasic extends AbstractBeanConfig {

    /**
     * Builds the PCB base config on top of CommonBasic; PcbRun adds this in turn.
     */
    public PcbBasic() {
        CoreUtils.version6_5_0();
        this.add(new CommonBasic());
    }

}
