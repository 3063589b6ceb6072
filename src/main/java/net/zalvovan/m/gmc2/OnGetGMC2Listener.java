/*
 * Callback receiving a lookup Result and a string map, which may be null.
 */
package net.zalvovan.m.gmc2;

import java.util.Map;

import net.zalvovan.m.common.Result;

public interface OnGetGMC2Listener
{
  public abstract void onGetGMC2 ( Result result, Map<String, String> map );
}
