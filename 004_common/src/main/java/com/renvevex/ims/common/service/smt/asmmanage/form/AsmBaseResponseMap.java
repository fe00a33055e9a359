/*
 * Response message type for the asm flow that is a raw HashMap, so callers can put arbitrary keys
 * such as err_msg.
 */
package com.renvevex.ims.common.service.smt.asmmanage.form;

import com.renvevex.ims.common.service.smt.asmmanage.core.SmtAsmResponseMsg;

import java.util.HashMap;

/**
 * Smtasm response params default implementation
 */
public class AsmBaseResponseMap extends HashMap implements SmtAsmResponseMsg {

    public static final long serialVersionUID = AsmBaseResponseMap.class.getName().hashCode();
}
