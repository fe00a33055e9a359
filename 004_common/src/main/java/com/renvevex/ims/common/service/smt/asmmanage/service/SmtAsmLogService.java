/*
 * Gives the inherited log service the directory asm; SmtAsmProcessorService writes its request and
 * response logs through it.
 */
package com.renvevex.ims.common.service.smt.asmmanage.service;

import com.renvevex.ims.fa.web.util.AbstractLogService;

/**
 * Smtasm log service
 */
public class SmtAsmLogService extends AbstractLogService {

    @Override
    protected String getLogDir() {
        return "asm";
    }

}
