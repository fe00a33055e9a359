/*
 * Bean configuration for the system module's core and system-management beans. The constructor
 * first calls CoreUtils.version6_5_0, then adds twelve bean descriptors. Two core services are
 * added by class, and the null job is added under "nullJobService". The system policy and SSO
 * intercept get fixed names, and the seven check-data intercepts are added by class. SystemRun
 * adds an instance of this class before its own controllers and models.
 */
package com.renvevex.ims.system.util;

import com.renvevex.ims.fa.core.util.BeanDto;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.impl.SsoServiceInterceptImpl;
import com.renvevex.ims.fa.web.impl.SystemPolicyImpl;
import com.renvevex.ims.fa.web.util.AbstractBeanConfig;
import com.renvevex.ims.system.intercept.ImsAuthorityCheckDataIntercept;
import com.renvevex.ims.system.intercept.ImsJobCheckDataIntercept;
import com.renvevex.ims.system.intercept.ImsMenuCheckDataIntercept;
import com.renvevex.ims.system.intercept.ImsRoleCheckDataIntercept;
import com.renvevex.ims.system.intercept.ImsSelectorCheckDataIntercept;
import com.renvevex.ims.system.intercept.ImsSystemCheckDataIntercept;
import com.renvevex.ims.system.intercept.ImsUserCheckDataIntercept;
import com.renvevex.ims.system.service.CodeGenerateService;
import com.renvevex.ims.system.service.CoreService;
import com.renvevex.ims.system.service.NullJobService;

public class SystemBasic extends AbstractBeanConfig {

    public SystemBasic() {

        /**
         * 核心框架 & 全局BEAN
         */
        CoreUtils.version6_5_0();

        // These descriptors name only the class, unlike the named entries below.
        add(new BeanDto(CoreService.class));
        add(new BeanDto(CodeGenerateService.class));

        // The explicit name "nullJobService" lets this job be looked up by that string.
        add(new BeanDto("nullJobService", NullJobService.class));

        /**
         * 系统管理
         */
        add(new BeanDto("systemPolicy", SystemPolicyImpl.class));
        // The SSO intercept uses the framework's implementation class but gets a name here, like
        // systemPolicy above.
        add(new BeanDto("ssoServiceIntercept", SsoServiceInterceptImpl.class));

        // Seven check-data intercepts follow, one per user, system, menu, role, job, selector and
        // authority data.
        add(new BeanDto(ImsUserCheckDataIntercept.class));
        add(new BeanDto(ImsSystemCheckDataIntercept.class));
        add(new BeanDto(ImsMenuCheckDataIntercept.class));
        add(new BeanDto(ImsRoleCheckDataIntercept.class));
        add(new BeanDto(ImsJobCheckDataIntercept.class));
        add(new BeanDto(ImsSelectorCheckDataIntercept.class));
        add(new BeanDto(ImsAuthorityCheckDataIntercept.class));

    }

}
