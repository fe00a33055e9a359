/*
 * Implements EamServiceIntercept without declaring any methods of its own.
 */
package com.renvevex.ims.common.service;

import com.renvevex.ims.common.util.EamServiceIntercept;

public class EamServiceInterceptService implements EamServiceIntercept {


}
