/*
 * Checks that each Lcd call reaches an in-process LcdService with the expected arguments, and that
 * failures come back as negative codes rather than exceptions. connect registers the service as
 * the bind target for the LCD intent and then gets the client through DeviceContext. Tests then
 * read the service's public fields to see what arrived. loseService fakes the service dying by
 * sending disconnects and idling every looper. tearDown runs it after each test, and one test uses
 * it to force a rebind.
 */
package com.zenlevex.library.lcdservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Looper;

import com.zenlevex.lcdservice.DeviceContext;
import com.zenlevex.lcdservice.LcdService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LcdTest {
    private static final String ACTION = "com.zenlevex.aidl.lcdservice";
    private static final ComponentName COMPONENT = new ComponentName("com.zenlevex.lcdservice", "LcdService");

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication host = shadowOf(app);
    /**
     * JUnit makes a new test instance for each test method, so each test starts with an empty
     * service record.
     */
    private final LcdService service = new LcdService();

    /** The system's part: the service's intent resolves to the stand-in LCD service. */
    private Lcd connect(LcdService lcdService) {
        Intent intent = new Intent(ACTION).setPackage("com.zenlevex.lcdservice");
        // From here on, a bind for an intent with this action and package connects to lcdService's
        // binder. Tests that pass a subclass get that subclass instead.
        host.setComponentNameAndServiceForBindServiceForIntent(intent, COMPONENT, lcdService);
        return Lcd.getInstance(new DeviceContext(app));
    }

    private void loseService() {
        // This only fires onServiceDisconnected on each connection, as when the service process
        // dies. Nothing is unbound, so the connections stay listed for the next loseService.
        for (ServiceConnection connection : host.getBoundServiceConnections()) {
            connection.onServiceDisconnected(COMPONENT);
        }
        // Lets the bind threads pass on the disconnect's wake-up before the next bind waits.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    @After
    public void tearDown() {
        loseService();
    }

    @Test
    public void getInstanceBindsAndRegistersOneToken() {
        Lcd lcd = connect(service);
        assertNotNull(lcd);
        // A second getInstance hands back the same object and registers no second token, so
        // clients stays at one.
        assertSame(lcd, Lcd.getInstance(new DeviceContext(app)));
        assertEquals(1, service.clients.size());
        // The client token sent to register is a plain Binder.
        assertEquals(Binder.class, service.clients.get(0).getClass());
    }

    @Test
    public void getInstanceGivesNullWithoutService() {
        // No connect call here, so nothing answers the bind and getInstance gives null.
        assertNull(Lcd.getInstance(new DeviceContext(app)));
    }

    @Test
    public void textLineShowsTextWithFlags() {
        Lcd lcd = connect(service);
        // The OR-ed flag reaches the service unchanged and is recorded in hex as 0x12.
        int flag = Lcd.DISPLAY_STYLE_CENTER | Lcd.DISPLAY_STYLE_INVERSE_TEXT;
        assertEquals(0, lcd.textLine(2, "Total", flag));
        assertEquals(Map.of(2, "Total flag=0x12"), service.lines);
    }

    @Test
    public void textLinePosPlacesText() {
        assertEquals(0, connect(service).textLinePos(8, 16, "Paid", Lcd.DISPLAY_STYLE_LEFT));
        assertEquals(List.of("(8,16) Paid flag=0x1"), service.placed);
    }

    @Test
    public void textLinePosExPlacesTextInFontSize() {
        assertEquals(0, connect(service).textLinePosEx(4, 32, "12.50", 24));
        assertEquals(List.of("(4,32) 12.50 size=24"), service.placed);
    }

    @Test
    public void bitmapReachesService() {
        Bitmap bitmap = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        assertEquals(0, connect(service).bitmap(3, 5, bitmap));
        assertEquals("16x8 at (3,5)", service.bitmap);
    }

    @Test
    public void setScreenModeReachesService() {
        // The mode goes through as given, and the service stores it for screenStatus to read back.
        assertEquals(0, connect(service).setScreenMode(Lcd.SCREEN_MODE_FULL));
        assertEquals(Lcd.SCREEN_MODE_FULL, service.screenMode);
    }

    @Test
    public void backlightSendsOneOrZeroAndStaticModeAsGiven() {
        Lcd lcd = connect(service);
        assertEquals(0, lcd.backlight(true));
        assertEquals(1, service.backlight);
        assertEquals(0, lcd.backlight(false));
        assertEquals(0, service.backlight);
        assertEquals(0, Lcd.backlight(7));
        assertEquals(7, service.backlight);
    }

    @Test
    public void secureMsgReachesService() {
        assertEquals(0, connect(service).secureMsg("PIN", Lcd.DISPLAY_STYLE_RIGHT));
        assertEquals("PIN flag=0x4", service.secureMsg);
    }

    @Test
    public void clearCallsClearLineOrWholeScreen() {
        Lcd lcd = connect(service);
        lcd.textLine(1, "a", Lcd.DISPLAY_STYLE_LEFT);
        lcd.textLine(2, "b", Lcd.DISPLAY_STYLE_LEFT);
        assertEquals(0, lcd.clearLine(1));
        assertEquals(Map.of(2, "b flag=0x1"), service.lines);
        assertEquals(0, lcd.clearFullScreenInv());
        assertEquals(Lcd.DISPLAY_CLEAR_MODE_INVERSE, service.clearMode);
        lcd.textLine(3, "c", Lcd.DISPLAY_STYLE_LEFT);
        assertEquals(0, lcd.clearFullScreen());
        assertEquals(Lcd.DISPLAY_CLEAR_MODE_NORMAL, service.clearMode);
        assertEquals(Map.of(), service.lines);
    }

    @Test
    public void screenBacklightStatusReadsBacklight() {
        connect(service).backlight(true);
        int[] buffer = new int[1];
        // The status comes back through buffer[0], and the return value is only the result code.
        assertEquals(0, Lcd.screenBacklightStatus(buffer));
        assertArrayEquals(new int[] {1}, buffer);
    }

    @Test
    public void screenStatusReadsScreenMode() {
        connect(service).setScreenMode(Lcd.SCREEN_MODE_FULL);
        int[] buffer = new int[1];
        assertEquals(0, Lcd.screenStatus(buffer));
        assertArrayEquals(new int[] {Lcd.SCREEN_MODE_FULL}, buffer);
    }

    /** The stand-in throws on every status read, so a call that reached it would give -536674302. */
    @Test
    public void statusCallsFailWithoutBufferOrWhenServiceThrows() {
        // Only the two status reads throw. Every other call behaves as in the plain service, so
        // connect and register still succeed.
        connect(new LcdService() {
            @Override
            public int screenBacklightStatus() {
                throw new IllegalStateException("LCD fault");
            }

            @Override
            public int screenStatus() {
                throw new IllegalStateException("LCD fault");
            }
        });
        // The service's exception does not reach the caller. The status reads turn it into
        // -536674302.
        assertEquals(-536674302, Lcd.screenBacklightStatus(new int[1]));
        assertEquals(-536674302, Lcd.screenStatus(new int[1]));
        // A null or zero-length buffer gives -536674301. The service here would have given
        // -536674302, so the buffer is rejected before any service call.
        assertEquals(-536674301, Lcd.screenBacklightStatus(null));
        assertEquals(-536674301, Lcd.screenStatus(new int[0]));
    }

    @Test
    public void lostServiceIsBoundAgainOnNextCall() {
        Lcd lcd = connect(service);
        loseService();
        // The call after a loss binds again. register runs a second time, so clients grows to 2,
        // and the text still arrives.
        assertEquals(0, lcd.textLine(1, "back", Lcd.DISPLAY_STYLE_LEFT));
        assertEquals(2, service.clients.size());
        assertEquals(Map.of(1, "back flag=0x1"), service.lines);

        loseService();
        // Binds for ACTION now fail, so the rebind after this second loss cannot connect and
        // textLine returns -536674303.
        host.declareActionUnbindable(ACTION);
        assertEquals(-536674303, lcd.textLine(1, "gone", Lcd.DISPLAY_STYLE_LEFT));
    }
}
