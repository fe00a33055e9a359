/*
 * Top-level bean configuration for the system module. Its constructor first adds a whole
 * SystemBasic configuration as one entry, which brings in the core services, named system beans
 * and check-data intercepts. It then adds two controllers and twenty-one model classes, each as a
 * class-only BeanDto. The add call takes both nested configurations and single bean descriptors.
 * Building a SystemRun therefore also builds a SystemBasic and runs its CoreUtils.version6_5_0
 * call.
 */
package com.renvevex.ims.system.util;

import com.renvevex.ims.fa.core.util.BeanDto;
import com.renvevex.ims.fa.web.util.AbstractBeanConfig;
import com.renvevex.ims.system.controller.CoreController;
import com.renvevex.ims.system.controller.CoreTestController;
import com.renvevex.ims.system.model.ImsAuthDataModel;
import com.renvevex.ims.system.model.ImsBiMetaModel;
import com.renvevex.ims.system.model.ImsDeptModel;
import com.renvevex.ims.system.model.ImsImGroupModel;
import com.renvevex.ims.system.model.ImsImMsgStatModel;
import com.renvevex.ims.system.model.ImsJobModel;
import com.renvevex.ims.system.model.ImsLocaleModel;
import com.renvevex.ims.system.model.ImsLogModel;
import com.renvevex.ims.system.model.ImsMenuModel;
import com.renvevex.ims.system.model.ImsMessageModel;
import com.renvevex.ims.system.model.ImsModelModel;
import com.renvevex.ims.system.model.ImsOrgModel;
import com.renvevex.ims.system.model.ImsParamModel;
import com.renvevex.ims.system.model.ImsRoleModel;
import com.renvevex.ims.system.model.ImsSelectorModel;
import com.renvevex.ims.system.model.ImsSystemModel;
import com.renvevex.ims.system.model.ImsUiMetaModel;
import com.renvevex.ims.system.model.ImsUpPackModel;
import com.renvevex.ims.system.model.ImsUserAuthQueryModel;
import com.renvevex.ims.system.model.ImsUserModel;
import com.renvevex.ims.system.model.ImsVersionModel;

public class SystemRun extends AbstractBeanConfig {

    public SystemRun() {

        // Constructing SystemBasic here runs its constructor, so its CoreUtils.version6_5_0 call
        // and bean list come before any entry below.
        add(new SystemBasic());


        // Two controllers, each added by class with no explicit bean name.
        add(new BeanDto(CoreController.class));
        add(new BeanDto(CoreTestController.class));


        // Fourteen model classes in this first group; the groups below add seven more.
        add(new BeanDto(ImsAuthDataModel.class));
        add(new BeanDto(ImsLocaleModel.class));
        add(new BeanDto(ImsLogModel.class));
        add(new BeanDto(ImsMenuModel.class));
        add(new BeanDto(ImsMessageModel.class));
        add(new BeanDto(ImsModelModel.class));
        add(new BeanDto(ImsOrgModel.class));
        add(new BeanDto(ImsParamModel.class));
        add(new BeanDto(ImsRoleModel.class));
        add(new BeanDto(ImsSelectorModel.class));
        add(new BeanDto(ImsSystemModel.class));
        add(new BeanDto(ImsUserModel.class));
        add(new BeanDto(ImsDeptModel.class));
        add(new BeanDto(ImsJobModel.class));

        add(new BeanDto(ImsUiMetaModel.class));
        add(new BeanDto(ImsUpPackModel.class));
        add(new BeanDto(ImsUserAuthQueryModel.class));
        // The ims_version model, defined with its "system/imsVersion" data model annotation,
        // default version_type and mainlist query.
        add(new BeanDto(ImsVersionModel.class));

        // Two more model classes follow as their own group.
        add(new BeanDto(ImsImGroupModel.class));
        add(new BeanDto(ImsImMsgStatModel.class));

        // Last entry, a single model class added after all the others.
        add(new BeanDto(ImsBiMetaModel.class));

    }

}
