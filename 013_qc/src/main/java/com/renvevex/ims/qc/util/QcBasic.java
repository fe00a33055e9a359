/*
 * Builds the shared base bean configuration for the qc system. The constructor first calls
 * CoreUtils.version6_5_0 and then adds a CommonBasic configuration. It then registers three PDA
 * view service classes and three check-data intercept classes, each wrapped in a BeanDto. QcRun
 * adds an instance of it before adding its own controllers and models.
 */
package com.renvevex.ims.qc.util;

import com.renvevex.ims.common.intercept.qc.QcClCheckDataIntercept;
import com.renvevex.ims.common.intercept.qc.QcMtrlCheckDataIntercept;
import com.renvevex.ims.common.intercept.qc.QcQctpTypeCheckDataIntercept;
import com.renvevex.ims.common.util.CommonBasic;
import com.renvevex.ims.fa.core.util.BeanDto;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.AbstractBeanConfig;
import com.renvevex.ims.qc.service.pdaview.QcPdaCheckSampleVoService;
import com.renvevex.ims.qc.service.pdaview.QcPdaClIpqcVoService;
import com.renvevex.ims.qc.service.pdaview.QcPdaStandSampleVoService;

/**
 * 基础配置, 供其他系统配置文件引用
 */
public class QcBasic extends AbstractBeanConfig {
    public QcBasic(){
        super ();
        // Runs before any add call, so whatever it sets up comes before these registrations.
        CoreUtils.version6_5_0 ();
        this.add ( new CommonBasic () );
        this.add ( new BeanDto ( QcPdaCheckSampleVoService.class ) );
        this.add ( new BeanDto ( QcPdaStandSampleVoService.class ) );
        this.add ( new BeanDto ( QcPdaClIpqcVoService.class ) );
        this.add ( new BeanDto ( QcMtrlCheckDataIntercept.class ) );
        this.add ( new BeanDto ( QcClCheckDataIntercept.class ) );
        this.add ( new BeanDto ( QcQctpTypeCheckDataIntercept.class ) );
    }
}
