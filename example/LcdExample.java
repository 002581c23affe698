/*
 * Binds the Lcd library to an in-process LcdService through Robolectric, then runs one call of
 * each kind and prints what it returns. The bind target is registered for the LCD action and
 * package first. Lcd.getInstance then binds through DeviceContext and hands back the client. Every
 * display call returns an int code, which is 0 when the service accepted it. The last line prints
 * the service's toString, which shows everything the service recorded.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;

import com.zenlevex.lcdservice.DeviceContext;
import com.zenlevex.lcdservice.LcdService;
import com.zenlevex.library.lcdservice.Lcd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Drives the library as an app would, against the stand-in LCD service: mvn -q test -Dtest=LcdExample */
@RunWith(RobolectricTestRunner.class)
public class LcdExample {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        LcdService service = new LcdService();
        // This registration must come before Lcd.getInstance. With no service resolvable for the
        // intent, getInstance gives null and every call below would throw NullPointerException.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.zenlevex.aidl.lcdservice").setPackage("com.zenlevex.lcdservice"),
                new ComponentName("com.zenlevex.lcdservice", "LcdService"), service);

        Lcd lcd = Lcd.getInstance(new DeviceContext(app));
        System.out.println("textLine 0: " + lcd.textLine(0, "WELCOME", Lcd.DISPLAY_STYLE_CENTER));
        // The two styles are OR-ed into one flag, which the service records as a single hex value
        // next to the text.
        System.out.println("textLine 1: " + lcd.textLine(1, "Total 12.50",
                Lcd.DISPLAY_STYLE_RIGHT | Lcd.DISPLAY_STYLE_INVERSE_FULL_LINE));
        System.out.println("textLinePos: " + lcd.textLinePos(0, 48, "Card", Lcd.DISPLAY_STYLE_LEFT));
        System.out.println("textLinePosEx: " + lcd.textLinePosEx(64, 48, "OK", 24));
        System.out.println("bitmap: " + lcd.bitmap(100, 0, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)));
        System.out.println("backlight: " + lcd.backlight(true));
        // One-element out-array shared by both static status reads. Each read overwrites
        // status[0], and the concatenation calls the read before it reads status[0].
        int[] status = new int[1];
        // After backlight(true) the service holds 1, so this prints 0 and status 1.
        System.out.println("screenBacklightStatus: " + Lcd.screenBacklightStatus(status) + ", status " + status[0]);
        // Screen mode is never set in this run, so the service's int field is still 0 and status
        // prints 0.
        System.out.println("screenStatus: " + Lcd.screenStatus(status) + ", status " + status[0]);
        System.out.println("clearLine 0: " + lcd.clearLine(0));
        System.out.println("LCD holds: " + service);
    }
}
