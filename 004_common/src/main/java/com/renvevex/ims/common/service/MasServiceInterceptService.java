/*
 * Implements MasServiceIntercept without declaring any methods of its own.
 */
package com.renvevex.ims.common.service;

import com.renvevex.ims.common.util.MasServiceIntercept;

public class MasServiceInterceptService implements MasServiceIntercept {


}
