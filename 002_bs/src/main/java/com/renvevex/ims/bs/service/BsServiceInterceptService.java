/*
 * Fallback for choosing a device posting implementation: both methods always throw a
 * SystemException whose message names the swh_dmd_brand from p and a swh_dmd_type, so neither
 * returns a light shelf or smart tower implementation.
 */
package com.renvevex.ims.bs.service;

import com.renvevex.ims.bs.util.BsServiceIntercept;
import com.renvevex.ims.bs.wcs.lightshelf.service.LightShelfPostInterface;
import com.renvevex.ims.bs.wcs.smarttower.service.SmartTowerPostInterface;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

public class BsServiceInterceptService extends BaseService implements BsServiceIntercept {
    @Autowired
    protected ColumnMapHelper columnMapHelper;

    @Override
    public LightShelfPostInterface getOtherLightShelfPostImpl(DataRow p) {
        // Type value 1 is named for the light shelf case, and 0 for the smart tower case below.
        throw new SystemException(messageHelper.getAsFormat("bs.msg.1144", new Object[]{
                columnMapHelper.getColumnValueName("swh_dmd_brand", p.getInt("swh_dmd_brand")),
                columnMapHelper.getColumnValueName("swh_dmd_type", 1)}));
    }

    @Override
    public SmartTowerPostInterface getOtherSmartTowerPostImpl(DataRow p) {
        throw new SystemException(messageHelper.getAsFormat("bs.msg.1144", new Object[]{
                columnMapHelper.getColumnValueName("swh_dmd_brand", p.getInt("swh_dmd_brand")),
                columnMapHelper.getColumnValueName("swh_dmd_type", 0)}));
    }
}
