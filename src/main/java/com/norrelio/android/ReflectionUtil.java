/*
 * Reads and writes Android system properties by looking up the static get(String, String) and
 * set(String, String) methods of android.os.SystemProperties through reflection. Every failure is
 * swallowed and is logged only when DEBUG is on, which it is not.
 */
package com.norrelio.android;

import android.util.Log;

import java.lang.reflect.Method;

public class ReflectionUtil
{
	private static final boolean DEBUG = false;
	private static final String TAG = "ReflectionUtil";
	private static void Logi(String log) {if (DEBUG) Log.i(TAG, log);}
	private static void Logd(String log) {if (DEBUG) Log.d(TAG, log);}

	public static String getSystemProperty(String propName, String defValue)
	{
		// Starting from "" means any failure returns "" rather than defValue.
		String rtn = "";
		try {
			Logd("getSystemProperty(" + propName + ")");
			Class SystemProperties = Class.forName("android.os.SystemProperties");

			Class paramTypes[]= new Class[2];
			paramTypes[0]= String.class;
			paramTypes[1]= String.class;

			Method get = SystemProperties.getMethod("get", paramTypes);

			//Parameters
			Object params[]= new Object[2];
			params[0]= new String(propName);
			// A null default is passed on as "".
			params[1]= new String((defValue == null) ? "" : defValue);
			// The receiver argument is ignored because the looked-up method is static.
			rtn = (String) get.invoke(SystemProperties, params);
		}catch (IllegalArgumentException iAE){
			Logd("IllegalArgumentException " + iAE.toString());
		}catch (Exception e){
			Logd("Exception" + e);
		}
		return rtn;
	}
	
	public static String getSystemProperty(String propName)
	{
		return getSystemProperty(propName, "");
	}

	/**
	 * The caller gets no sign of failure; a null value makes new String throw, so nothing is set.
	 */
	public static void setSystemProperty(String propName, String value)
	{
		try {
			Logd("setSystemProperty(" + propName + ", " + value + ")");
			Class SystemProperties = Class.forName("android.os.SystemProperties");

			Class paramTypes[]= new Class[2];
			paramTypes[0]= String.class;
			paramTypes[1]= String.class;

			Method set = SystemProperties.getMethod("set", paramTypes);

			//Parameters
			Object params[]= new Object[2];
			params[0]= new String(propName);
			params[1]= new String(value);
			set.invoke(SystemProperties, params );
		}catch (IllegalArgumentException iAE){
			Logd("IllegalArgumentException " + iAE.toString());
		}catch (Exception e){
			Logd("Exception" + e);
		}
	}
}
