/*
 * Implements IotServiceIntercept without declaring any methods of its own.
 */
package com.renvevex.ims.common.service;

import com.renvevex.ims.common.util.IotServiceIntercept;

public class IotServiceInterceptService implements IotServiceIntercept {


}
