package Engine;

import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** Test helper: sets up MicroEmulator's device, record stores and current MIDlet once, with no window. */
public final class Emulator
{
    private static boolean ready;

    public static synchronized void init()
    {
        if (ready)
        {
            return;
        }
        try
        {
            final DisplayComponent display = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            final FontManager fonts = new J2SEFontManager();
            final EmulatorContext[] self = new EmulatorContext[1];
            final DeviceDisplay[] deviceDisplay = new DeviceDisplay[1];
            self[0] = new EmulatorContext()
            {
                public DisplayComponent getDisplayComponent() { return display; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay[0]; }
                public FontManager getDeviceFontManager() { return fonts; }
                public InputStream getResourceAsStream(String name) { return Emulator.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name); }
                public boolean platformRequest(String url) { return false; }
            };
            deviceDisplay[0] = new J2SEDeviceDisplay(self[0]);
            DeviceFactory.setDevice(DeviceImpl.create(self[0], Emulator.class.getClassLoader(),
                    DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
            final RecordStoreManager stores = new MemoryRecordStoreManager();
            MicroEmulator emulator = new MicroEmulator()
            {
                public RecordStoreManager getRecordStoreManager() { return stores; }
                public Launcher getLauncher() { return null; }
                public String getAppProperty(String key) { return null; }
                public InputStream getResourceAsStream(String name) { return self[0].getResourceAsStream(name); }
                public void notifyDestroyed(org.microemu.MIDletContext context) { }
                public void destroyMIDletContext(org.microemu.MIDletContext context) { }
                public int checkPermission(String permission) { return 1; }
                public boolean platformRequest(String url) { return false; }
            };
            stores.init(emulator);
            MIDletBridge.setMicroEmulator(emulator);
            MIDletBridge.setCurrentMIDlet(new MIDlet()
            {
                protected void startApp() { }
                protected void pauseApp() { }
                protected void destroyApp(boolean unconditional) { }
            });
            ready = true;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
}
