/*
 * Implements SmtServiceIntercept without declaring any methods of its own.
 */
package com.renvevex.ims.common.service;

import com.renvevex.ims.common.util.SmtServiceIntercept;

public class SmtServiceInterceptService implements SmtServiceIntercept {


}
