/*
 * Implements MesServiceIntercept without declaring any methods of its own.
 */
package com.renvevex.ims.common.service;

import com.renvevex.ims.common.util.MesServiceIntercept;

public class MesServiceInterceptService implements MesServiceIntercept {


}
