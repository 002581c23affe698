/*
 * Wraps a remote LCD service reached over AIDL as a singleton with blocking access. getInstance
 * stores the context and binds through bindServiceSync, which posts the bind to a dedicated
 * HandlerThread and waits up to 3000 ms on bindLock for a connect or disconnect callback. The
 * connect callback stores the ILcd proxy in the shared static iLcd. Every display, clear and
 * backlight method reads that proxy through getLcd, which binds again whenever it is null. Each
 * operation forwards to one ILcd call and returns the service result, -536674303 when no proxy is
 * available, or -536674302 when the call threw.
 */
package com.zenlevex.library.lcdservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.UserHandle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.zenlevex.lcdservice.aidl.ILcd;

import java.lang.reflect.Method;

/**
 * Instances hold no state of their own; the binding, context and proxy are static, so every
 * instance and the static methods share one connection.
 */
public class Lcd {
    /**
     * Overwritten by each getInstance call and by every bind; binding and unbinding use whichever
     * context was stored last.
     */
    private static Context aCtx;
    /**
     * Volatile because the connect and disconnect callbacks write it on the bind thread while
     * callers read it on their own threads.
     */
    private static volatile ILcd iLcd = null;
    private static Lcd instance = null;

    /**
     * Each style value is a single bit, so OR-ing them keeps each distinguishable, e.g.
     * DISPLAY_STYLE_CENTER | DISPLAY_STYLE_INVERSE_TEXT = 0x02 | 0x10 = 0x12, passed as the flag
     * argument.
     */
    public static final int DISPLAY_STYLE_LEFT = 0x01;  //居左显示
    public static final int DISPLAY_STYLE_CENTER = 0x02; //居中显示
    public static final int DISPLAY_STYLE_RIGHT = 0x04; //居右显示
    public static final int DISPLAY_STYLE_INVERSE_TEXT = 0x10; //反显
    public static final int DISPLAY_STYLE_INVERSE_FULL_LINE = 0x20; //整行反显
    public static final int DISPLAY_SYTLE_CLEAR_LINE = 0x80; // 清行
    public static final int DISPLAY_STYLE_FONT_NORMAL = 0x100;
    public static final int DISPLAY_STYLE_FONT_SMALL = 0x200;

    /** Normal mode, clear the all row */
    public final static int DISPLAY_CLEAR_MODE_NORMAL = 0;

    /** Inverse mode, clear the all row */
    public final static int DISPLAY_CLEAR_MODE_INVERSE = 1;

    /**
     * Values passed to setScreenMode.
     */
    public static final int SCREEN_MODE_NORMAL = 0;
    public static final int SCREEN_MODE_FULL = 1;
    private Lcd(){}

    /**
     * Binds under the class lock so concurrent callers do not start parallel bindings; still
     * returns null if the wait ended without a connection.
     */
    private static ILcd getLcd() {
        synchronized (Lcd.class) {
            if (iLcd == null) {
                bindServiceSync(aCtx);
            }
            return iLcd;
        }
    }

    /**
     * 获取单例模式
     */
    public static Lcd getInstance(Context ctx) {
        // Holding the class lock across the bind means the singleton is created once; null is
        // returned instead of an instance when no proxy was obtained, so callers must check it.
        synchronized(Lcd.class) {
            aCtx = ctx;
            ILcd lcd = getLcd();
            if (lcd == null) {
                return null;
            }

            if(instance==null) {
                instance=new Lcd();
            }

            return instance;
        }
    }

    private static ServiceConnection serviceConnectionSync;
    private static HandlerThread bindThread;
    private static Object bindLock = new Object();

    private static int bindServiceSync(Context ctx) {
        aCtx = ctx;

        // The previous binding and its thread are released before a new one is made.
        if (serviceConnectionSync != null) {
            try {
                aCtx.unbindService(serviceConnectionSync);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // quitSafely lets messages already queued on the old looper, such as a pending
            // wake-up, run before it stops.
            bindThread.quitSafely();
        }

        // Connection callbacks are delivered on this separate thread, because the calling thread
        // is blocked in bindLock.wait below.
        HandlerThread handlerThread = new HandlerThread("bindServer");
        handlerThread.start();
        bindThread = handlerThread;
        // The callback only wakes the waiting caller; returning false leaves the message otherwise
        // unhandled.
        Handler handler = new Handler(handlerThread.getLooper(),new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                synchronized (bindLock) {
                    bindLock.notifyAll();
                }
                return false;
            }
        });

        // The binding runs on the handler thread. The caller then waits on bindLock until a connect
        // or disconnect callback sends message 0, which triggers notifyAll.
        handler.post(new Runnable() {

            @Override
            public void run() {
                serviceConnectionSync = new ServiceConnection() {
                    public void onServiceConnected(ComponentName className, IBinder service) {
                        Log.e("LcdSvc", "lcd serivce is connected!!");
                        try {
                            // The raw binder becomes the proxy here; register is then sent a fresh
                            // Binder token with a null first argument.
                            iLcd = ILcd.Stub.asInterface(service);
                            if (iLcd != null){
                                IBinder ib = new Binder();
                                iLcd.register(null,ib);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        // Sent even when registration threw, so the waiting caller wakes instead
                        // of sitting out the full timeout.
                        handler.sendEmptyMessage(0);
                    }

                    public void onServiceDisconnected(ComponentName className) {
                        // Clearing the proxy makes the next getLcd call bind again.
                        iLcd=null;
                        Log.e("LcdSvc", "lcd serivce is Disconnected!!!!!!!!!!!!!!");
                        handler.sendEmptyMessage(0);
                    }
                };

                try {
                    Intent intent = new Intent();
                    intent.setAction("com.zenlevex.aidl.lcdservice");
                    intent.setPackage("com.zenlevex.lcdservice");
                    // bindServiceAsUser is reached by reflection; passing the handler delivers
                    // both callbacks on the bind thread, and BIND_AUTO_CREATE starts the service
                    // if it is not already running.
                    Method method = Context.class.getDeclaredMethod(
                            "bindServiceAsUser",
                            new Class[] { Intent.class, ServiceConnection.class,
                                    int.class, Handler.class, UserHandle.class });
                    method.setAccessible(true);
                    // The user handle is derived from this process's uid, so the binding is made
                    // for the current user.
                    method.invoke(aCtx,intent, serviceConnectionSync, Context.BIND_AUTO_CREATE,
                            handler, UserHandle.getUserHandleForUid(android.os.Process.myUid()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        synchronized (bindLock) {
            try {
                // Returns 0 whether woken or timed out; the caller learns whether a connection
                // exists only by reading iLcd afterwards, and only an interruption gives
                // -536674303.
                bindLock.wait(3000);
                return 0;
            } catch (Exception e) {
                Log.e("LcdSvc", "bindServiceSync: ",e );
                return -536674303;
            }
        }
    }

    private static int getService(Context ctx){
        return bindServiceSync(ctx);
    }

    /**
     * Shared pattern of every wrapper: ret starts at -536674302 and stays so if the remote call
     * throws, while a missing proxy returns -536674303 at once.
     */
    public int textLine(int lineNumber, String text, int flag) {
        int ret = -536674302;
        try{
            ILcd SL = getLcd();
            if (SL == null) {
                return -536674303;
            }
            ret = SL.textLineSync(lineNumber, text, flag);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Places text at pixel-style coordinates posX and posY with the same style flags as textLine.
     */
    public int textLinePos(int posX, int posY, String text, int flag) {
        int ret = -536674302;
        try{
            ILcd SL = getLcd();
            if (SL == null) {
                return -536674303;
            }
            ret = SL.textLinePosSync(posX, posY, text, flag);
        }catch (Exception e){
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Takes a font size instead of style flags.
     */
    public int textLinePosEx(int posX, int posY, String text, int fontSize) {
        int ret = -536674302;
        try{
            ILcd SL = getLcd();
            if (SL == null) {
                return -536674303;
            }
            ret = SL.textLinePosExSync(posX, posY, text, fontSize);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Draws the bitmap with its origin at x and y.
     */
    public int bitmap(int x, int y, Bitmap bitmap) {
        int ret = -536674302;
        try{
            ILcd SL = getLcd();
            if (SL == null) {
                return -536674303;
            }
            ret = SL.bitmap(x, y, bitmap);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    public int setScreenMode(int mode) {
        int ret = -536674302;
        try{
            ILcd SL = getLcd();
            if (SL == null) {
                return -536674303;
            }
            ret = SL.setScreenMode(mode);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Maps true to 1 and false to 0 for the service call; the static backlight(int) overload
     * passes any mode through unchanged.
     */
    public int backlight(boolean is_on) {
        int ret = -536674302;
        try{
            ILcd SL = getLcd();
            if (SL == null) {
                return -536674303;
            }
            if(is_on)
                ret = SL.backlight(1);
            else
                ret=SL.backlight(0);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Forwards text and flag unchanged to the service's secureMsg call.
     */
    public int secureMsg(String text, int flag){
        int ret = -536674302;
        try{
            ILcd SL = getLcd();
            if (SL == null) {
                return -536674303;
            }
            ret = SL.secureMsg(text,flag);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }
    /**
     * Common path for the three clear methods; the full-screen variants pass lineNo 255, while
     * clearLine passes the caller's line.
     */
    private static int clearScreen(int lineNo, int mode) {
        int ret = -536674302;
        try{
            ILcd SL = getLcd();
            if (SL == null) {
                return -536674303;
            }
            ret = SL.clearScreenSync(lineNo, mode);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    public  int clearFullScreen() {
        return clearScreen(255, DISPLAY_CLEAR_MODE_NORMAL);
    }

    public  int clearFullScreenInv() {
        return clearScreen(255, DISPLAY_CLEAR_MODE_INVERSE);
    }

    public  int clearLine(int line) {
        return clearScreen(line,DISPLAY_CLEAR_MODE_NORMAL);
    }

    /**
     * Static, yet it still depends on aCtx, so a bind it triggers only works after some
     * getInstance call has stored a context.
     */
    public static int backlight(int mode) {
        int ret = -536674302;
        try{
            ILcd SL = getLcd();
            if (SL == null) {
                return -536674303;
            }
            ret = SL.backlight(mode);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    public static int screenBacklightStatus(int[] buffer) {
        int ret = -536674302;
        // The result is written to buffer[0]. A null or empty buffer gives -536674301 without
        // contacting the service; a status that was read returns 0.
        if (buffer != null&& buffer.length > 0) {
            try{
                ILcd SL = getLcd();
                if (SL == null) {
                    return -536674303;
                }
                buffer[0] = SL.screenBacklightStatus();
                // ret becomes 0 only after the remote read succeeds; an exception leaves
                // -536674302 and buffer[0] unchanged.
                ret = 0;
            }catch (Exception e){
                e.printStackTrace();
            }
        } else {
            ret = -536674301;
        }

        return ret;
    }

    /**
     * Same buffer contract as screenBacklightStatus, reading the service's screenStatus into
     * buffer[0].
     */
    public static int screenStatus(int[] buffer) {
        int ret = -536674302;
        if (buffer != null&& buffer.length > 0) {
            try{
                ILcd SL = getLcd();
                if (SL == null) {
                    return -536674303;
                }
                buffer[0] = SL.screenStatus();
                ret = 0;
            }catch (Exception e){
                e.printStackTrace();
            }
        } else {
            // Null or zero-length buffer: -536674301 without contacting the service.
            ret = -536674301;
        }

        return ret;
    }
}
