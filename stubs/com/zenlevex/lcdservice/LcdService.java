/*
 * Stand-in for the device's LCD service (app com.zenlevex.lcdservice), which belongs to the device
 * and is not rebuilt here. It keeps what it is told and answers from that; it draws nothing.
 */
package com.zenlevex.lcdservice;

import android.graphics.Bitmap;
import android.os.IBinder;

import com.zenlevex.lcdservice.aidl.ILcd;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LcdService extends ILcd.Stub {
    /** Each shown line's text and flag, as "text flag=0x..". */
    public final Map<Integer, String> lines = new TreeMap<>();
    /** Text placed at a position, as "(x,y) text flag=0x.." or "(x,y) text size=n". */
    public final List<String> placed = new ArrayList<>();
    public final List<IBinder> clients = new ArrayList<>();
    public String bitmap;
    public String secureMsg;
    public int screenMode;
    public int backlight;
    public int clearMode;

    @Override
    public void register(String name, IBinder client) {
        clients.add(client);
    }

    @Override
    public int textLineSync(int line, String text, int flag) {
        lines.put(line, text + " flag=0x" + Integer.toHexString(flag));
        return 0;
    }

    @Override
    public int textLinePosSync(int x, int y, String text, int flag) {
        placed.add("(" + x + "," + y + ") " + text + " flag=0x" + Integer.toHexString(flag));
        return 0;
    }

    @Override
    public int textLinePosExSync(int x, int y, String text, int fontSize) {
        placed.add("(" + x + "," + y + ") " + text + " size=" + fontSize);
        return 0;
    }

    @Override
    public int bitmap(int x, int y, Bitmap bitmap) {
        this.bitmap = bitmap.getWidth() + "x" + bitmap.getHeight() + " at (" + x + "," + y + ")";
        return 0;
    }

    @Override
    public int setScreenMode(int mode) {
        screenMode = mode;
        return 0;
    }

    @Override
    public int backlight(int mode) {
        backlight = mode;
        return 0;
    }

    @Override
    public int secureMsg(String text, int flag) {
        secureMsg = text + " flag=0x" + Integer.toHexString(flag);
        return 0;
    }

    /** Line 255 is the whole screen; any other number is that line. */
    @Override
    public int clearScreenSync(int line, int mode) {
        clearMode = mode;
        if (line == 255) {
            lines.clear();
            placed.clear();
            bitmap = null;
        } else {
            lines.remove(line);
        }
        return 0;
    }

    @Override
    public int screenBacklightStatus() {
        return backlight;
    }

    @Override
    public int screenStatus() {
        return screenMode;
    }

    @Override
    public String toString() {
        return "lines=" + lines + " placed=" + placed + " bitmap=" + bitmap + " secureMsg=" + secureMsg
                + " screenMode=" + screenMode + " backlight=" + backlight;
    }
}
