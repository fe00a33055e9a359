package com.renvevex.ims.pcb.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.web.util.BaseImsMenuDml;
import com.renvevex.ims.fa.web.util.MenuDto;

/**
 * 此类定义所有用例的菜单及其层级结构
 * 
 */
@DbMetaData
public class ImsMenuDml extends BaseImsMenuDml {
    
    /**
     * Adds no menu entries for pcb.
     */
    public ImsMenuDml() {
        MenuDto menuDto = null;

    }

}
