/*
 * Gathers the run configurations of eleven business modules into one bean configuration through
 * the inherited add method, all registered in the constructor.
 */
package com.renvevex.ims.server.util;

import com.renvevex.ims.bs.util.BsRun;
import com.renvevex.ims.eam.util.EamRun;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.AbstractBeanConfig;
import com.renvevex.ims.iot.util.IotRun;
import com.renvevex.ims.mas.util.MasRun;
import com.renvevex.ims.mes.util.MesRun;
import com.renvevex.ims.pcb.util.PcbRun;
import com.renvevex.ims.qc.util.QcRun;
import com.renvevex.ims.smt.util.SmtRun;
import com.renvevex.ims.sup.util.SupRun;
import com.renvevex.ims.system.util.SystemRun;
import com.renvevex.ims.wms.util.WmsRun;

/**
 * 运行配置入口.
 */
public class ServerRun extends AbstractBeanConfig {
    public ServerRun() {
        // Called before any module is added.
        CoreUtils.version6_5_0();

        // Modules are registered in a fixed order, starting with SystemRun.
        add(new SystemRun());
        add(new BsRun());
        add(new EamRun());
        add(new QcRun());
        add(new WmsRun());
        add(new MesRun());
        add(new IotRun());
        add(new SupRun());
        add(new SmtRun());
        add(new MasRun());
        // PcbRun is the last module registered; another module would be added with one more add
        // call.
        add(new PcbRun());
    }
}
