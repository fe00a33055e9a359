package com.renvevex.ims.pcb.util;

import com.renvevex.ims.fa.web.util.AbstractBeanConfig;

public class PcbRun extends AbstractBeanConfig {

    public PcbRun() {
        this.add(new PcbBasic());
    }

    /**
     * Fixed system code for this module: pcb.
     */
    public String getSystemCode() {
        return "pcb";
    }
}
