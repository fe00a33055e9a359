/*
 * Declares the operations that each shelf vendor implementation offers to
 * InductShelfPostImplService, which picks one by brand and calls it.
 */
package com.renvevex.ims.bs.wcs.inductshelf.service;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;

public interface InductShelfPostInterface {
    DataRow userAndShelfBind(DataRow params);

    DataRow putIn(DataRow params);

    DataRow cancelPutIn(DataRow params);

    DataRow takeOutForMp(DataRow params,DataTable dsStoreloc);

    DataRow cancelTakeOutForMp(DataRow params,DataTable dsStoreloc);

    DataRow alarm(DataRow params);

    DataRow cancelAlarm(DataRow params);

    DataRow enableVoice(DataRow params);

    DataRow disableVoice(DataRow params);

    DataRow testConnect(DataRow params);

    DataRow queryStorelocStatus(DataRow params);

    DataRow cleanShelfStoreloc(DataRow params);

    /**
     * The default methods return an empty row or do nothing, so a vendor overrides only the ones
     * it supports; an action it does not support gives an empty result and no error.
     */
    default DataRow enterCancelWarningMode(DataRow params) {
        return DataRowImpl.create();
    }

    default DataRow getMaterialIllegalInfo(DataRow params){
        return DataRowImpl.create();
    }

    default void sendUserShelfBindAction(DataRow params){
    }

    default DataRow sendShelfPutInAction(DataRow params, DataRow queueParams) {
        return DataRowImpl.create();
    }

    /**
     * The service calls this, not takeOutForMp, for each device group; the default appends nothing
     * to errorBuilder, so such a group adds no keys and no error.
     */
    default DataRow takeOutForMpAction(DataRow apiParams, DataTable dsStoreloc, StringBuilder errorBuilder) {
        return DataRowImpl.create();
    }

    default DataRow cancelTakeOutForMpAction(DataRow apiParams, DataTable dsStoreloc, StringBuilder errorBuilder) {
        return DataRowImpl.create();
    }

    default void showShelfWarningInfoTableAction(DataRow params, PdaHtmlVo vo) {
    }
}
