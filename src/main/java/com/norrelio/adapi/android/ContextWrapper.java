package com.norrelio.adapi.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflection-based access to the Context *AsUser methods for the current user (API level 17 and later).
 */
public class ContextWrapper {
    /**
     * Every field is assigned once, in the static block. The flag is true only if
     * UserHandle.CURRENT and all seven methods were resolved. A lookup that fails partway leaves
     * some methods set but the flag false.
     */
    private static final boolean gReadyForCurrentUser;
    private static final Object  gCurrentUser;
    private static final Method  gStartActivityAsUserMethod2;
    private static final Method  gStartActivityAsUserMethod3;
    private static final Method  gSendBroadcastAsUserMethod;
    private static final Method  gSendStickyBroadcastAsUserMethod;
    private static final Method  gStartServiceAsUserMethod;
    private static final Method  gStopServiceAsUserMethod;
    private static final Method  gBindServiceAsUserMethod;
    static {
        boolean ready = false;
        Object user_current = null;
        Method startActivityMethod2 = null;
        Method startActivityMethod3 = null;
        Method sendBroadcastMethod = null;
        Method sendStickyBroadcastMethod = null;
        Method startServiceMethod = null;
        Method stopServiceMethod = null;
        Method bindServiceMethod = null;
        
        try {
            // Below API level 17 nothing is looked up, so every field stays null and the flag
            // stays false.
            if ( 17 <= Build.VERSION.SDK_INT ) {
                Class UserHandle_class = Class.forName("android.os.UserHandle");
                // getMethod throws NoSuchMethodException instead of returning null, so a missing
                // or hidden method ends the chain in the catch below. CURRENT is a static field,
                // hence get(null).
                if (UserHandle_class!=null && (user_current=UserHandle_class.getField("CURRENT").get(null))!=null
                    && (startActivityMethod2=Context.class.getMethod("startActivityAsUser", Intent.class, UserHandle_class))!=null
                    && (startActivityMethod3=Context.class.getMethod("startActivityAsUser", Intent.class, Bundle.class, UserHandle_class))!=null
                    && (sendBroadcastMethod=Context.class.getMethod("sendBroadcastAsUser", Intent.class, UserHandle_class))!=null
                    && (sendStickyBroadcastMethod=Context.class.getMethod("sendStickyBroadcastAsUser", Intent.class, UserHandle_class))!=null
                    && (startServiceMethod=Context.class.getMethod("startServiceAsUser", Intent.class, UserHandle_class))!=null
                    && (stopServiceMethod=Context.class.getMethod("stopServiceAsUser", Intent.class, UserHandle_class))!=null
                    && (bindServiceMethod=Context.class.getMethod("bindServiceAsUser", Intent.class, ServiceConnection.class, int.class, UserHandle_class))!=null 
                    ) {
                    ready = true;
                }
            }
        }
        catch (Exception e) {
            // do nothing
        }

        // The assignments come after the try so each final field is assigned exactly once, whether
        // or not the lookup threw.
        gReadyForCurrentUser = ready;
        gCurrentUser = user_current;
        gStartActivityAsUserMethod2 = startActivityMethod2;
        gStartActivityAsUserMethod3 = startActivityMethod3;
        gSendBroadcastAsUserMethod = sendBroadcastMethod;
        gSendStickyBroadcastAsUserMethod = sendStickyBroadcastMethod;
        gStartServiceAsUserMethod = startServiceMethod;
        gStopServiceAsUserMethod = stopServiceMethod;
        gBindServiceAsUserMethod = bindServiceMethod;
    }



    /**
     * whether the reflected *AsUser methods (activity, broadcast and service) are accessible
     * @return true if reflected methods are prepared
     */
    public static boolean readyForCurrentUser() {
        // Fixed when the class loads and never changes afterwards.
        return gReadyForCurrentUser;
    }

    
    /**
     * start an activity
     * @param intent Intent to start
     * @throws RuntimeException if calling startActivityAsUser(Intent, UserHandle) got exception
     */
    public static void startActivityAsCurrentUser(Context context, Intent intent) {
        // No readiness check is made here. Callers must test readyForCurrentUser first, because
        // invoking an unresolved (null) Method throws NullPointerException.
        try {
            gStartActivityAsUserMethod2.invoke(context, intent, gCurrentUser);
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        catch (InvocationTargetException e) {
            // The exception thrown by the platform method is the cause of the
            // InvocationTargetException, which in turn becomes the cause of this RuntimeException.
            throw new RuntimeException(e);
        }
    }
    /**
     * start an activity
     * @param intent Intent to start
     * @throws RuntimeException if calling startActivityAsUser(Intent, UserHandle) got exception
     */
    public static void startActivity(Context context, Intent intent) {
        // Static form for callers that do not extend AdapiService. It uses the same fallback to
        // the plain Context method when reflection is unavailable.
        if (gReadyForCurrentUser) {
            startActivityAsCurrentUser(context, intent);
        }
        else {
            context.startActivity(intent);
        }
    }

    
    /**
     * start an activity
     * @param intent Intent to start
     * @param options Additional options for how the Activity should be started. May be null.
     * @throws RuntimeException if calling startActivityAsUser(Intent, Bundle, UserHandle) got exception
     */
    public static void startActivityAsCurrentUser(Context context, Intent intent, Bundle options) {
        try {
            gStartActivityAsUserMethod3.invoke(context, intent, options, gCurrentUser);
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * start an activity
     * @param intent Intent to start
     * @param options Additional options for how the Activity should be started. May be null.
     * @throws RuntimeException if calling startActivityAsUser(Intent, Bundle, UserHandle) got exception
     */
    public static void startActivity(Context context, Intent intent, Bundle options) {
        if (gReadyForCurrentUser) {
            startActivityAsCurrentUser(context, intent, options);
        }
        else {
            context.startActivity(intent, options);
        }
    }


    /**
     * broadcast to current user
     * @param intent Intent to broadcast
     * @throws RuntimeException if calling sendBroadcastAsUser(Intent, UserHandle) got exception
     */
    public static void sendBroadcastAsCurrentUser(Context context, Intent intent) {
        try {
            gSendBroadcastAsUserMethod.invoke(context, intent, gCurrentUser);
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * broadcast to current user
     * @param intent Intent to broadcast
     * @throws RuntimeException if calling sendBroadcastAsUser(Intent, UserHandle) got exception
     */
    public static void sendBroadcast(Context context, Intent intent) {
        if (gReadyForCurrentUser) {
            sendBroadcastAsCurrentUser(context, intent);
        }
        else {
            context.sendBroadcast(intent);
        }
    }

    
    /**
     * broadcast to current user
     * @param intent Intent to broadcast
     * @throws RuntimeException if calling sendStickyBroadcastAsUser(Intent, UserHandle) got exception
     */
    public static void sendStickyBroadcastAsCurrentUser(Context context, Intent intent) {
        try {
            gSendStickyBroadcastAsUserMethod.invoke(context, intent, gCurrentUser);
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * broadcast to current user
     * @param intent Intent to broadcast
     * @throws RuntimeException if calling sendStickyBroadcastAsUser(Intent, UserHandle) got exception
     */
    public static void sendStickyBroadcast(Context context, Intent intent) {
        if (gReadyForCurrentUser) {
            sendStickyBroadcastAsCurrentUser(context, intent);
        }
        else {
            context.sendStickyBroadcast(intent);
        }
    }


    /**
     * start service
     * @param service Intent to start
     * @return ComponentName if service started, null otherwise.
     * @throws RuntimeException if calling startServiceAsUser(Intent, UserHandle) got exception
     */
    public static ComponentName startServiceAsCurrentUser(Context context, Intent service) {
        try {
            // A null result from startServiceAsUser, meaning the service was not found, is passed
            // through unchanged.
            return (ComponentName)gStartServiceAsUserMethod.invoke(context, service, gCurrentUser);
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * start service
     * @param service Identifies the service to be started.
     * @return ComponentName if service started, null otherwise.
     * @throws RuntimeException if calling startServiceAsUser(Intent, UserHandle) got exception
     */
    public static ComponentName startService(Context context, Intent service) {
        // Chooses once between the current-user path and the plain Context call, based on the
        // load-time flag.
        return gReadyForCurrentUser ? startServiceAsCurrentUser(context, service) : context.startService(service);
    }


    /**
     * stop service
     * @param service Description of the service to be stopped.
     * @return true if service stopped, false otherwise.
     * @throws RuntimeException if calling stopServiceAsUser(Intent, UserHandle) got exception
     */
    public static boolean stopServiceAsCurrentUser(Context context, Intent service) {
        try {
            // Reflection boxes the primitive boolean result, and it is unboxed here.
            return ((Boolean)gStopServiceAsUserMethod.invoke(context, service, gCurrentUser)).booleanValue();
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * stop service
     * @param service Description of the service to be stopped.
     * @return true if service stopped, false otherwise.
     * @throws RuntimeException if calling stopServiceAsUser(Intent, UserHandle) got exception
     */
    public static boolean stopService(Context context, Intent service) {
        return gReadyForCurrentUser ? stopServiceAsCurrentUser(context, service) : context.stopService(service);
    }


    /**
     * Connect to an application service as the current user.
     * @param service Identifies the service to connect to.
     * @param conn Receives information as the service is started and stopped.
     * @param flags Operation options for the binding.
     * @return boolean true if connection is established, false otherwise.
     * @throws RuntimeException if calling bindServiceAsUser(Intent, ServiceConnection, int, UserHandle) got exception
     */
    public static boolean bindServiceAsCurrentUser(Context context, Intent service, ServiceConnection conn, int flags) {
        try {
            // flags is boxed to Integer for invoke and unwrapped to the int parameter. The
            // returned Boolean is auto-unboxed.
            return (Boolean)gBindServiceAsUserMethod.invoke(context, service, conn, flags, gCurrentUser);
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Connect to an application service, as the current user when the reflected methods are available.
     * @param service Identifies the service to connect to.
     * @param conn Receives information as the service is started and stopped.
     * @param flags Operation options for the binding.
     * @return boolean true if connection is established, false otherwise.
     * @throws RuntimeException if calling bindServiceAsUser(Intent, ServiceConnection, int, UserHandle) got exception
     */
    public static boolean bindService(Context context, Intent service, ServiceConnection conn, int flags) {
        return gReadyForCurrentUser ? bindServiceAsCurrentUser(context, service, conn, flags) : context.bindService(service, conn, flags);
    }
}
