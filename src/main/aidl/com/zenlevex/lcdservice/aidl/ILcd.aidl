package com.zenlevex.lcdservice.aidl;

import android.graphics.Bitmap;

/** The device's LCD service, as Lcd calls it. Each int is the service's code, 0 when done. */
interface ILcd {
    void register(String name, IBinder client);
    int textLineSync(int line, String text, int flag);
    int textLinePosSync(int x, int y, String text, int flag);
    int textLinePosExSync(int x, int y, String text, int fontSize);
    int bitmap(int x, int y, in Bitmap bitmap);
    int setScreenMode(int mode);
    int backlight(int mode);
    int secureMsg(String text, int flag);
    int clearScreenSync(int line, int mode);
    int screenBacklightStatus();
    int screenStatus();
}
