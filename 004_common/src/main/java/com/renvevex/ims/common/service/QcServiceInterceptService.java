/*
 * Implements QcServiceIntercept without declaring any methods of its own.
 */
package com.renvevex.ims.common.service;

import com.renvevex.ims.common.util.QcServiceIntercept;

public class QcServiceInterceptService implements QcServiceIntercept {


}
