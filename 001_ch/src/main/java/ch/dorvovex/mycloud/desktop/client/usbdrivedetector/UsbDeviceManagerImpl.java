/*
 * Detects USB volumes being plugged in on Windows by running a hidden Win32 window with its own
 * message loop on a separate thread, set up through JNA. start launches that thread. The thread
 * registers a window class, creates the window, registers for session and USB device-interface
 * notifications, then pumps messages until running is cleared or WM_QUIT arrives. stop posts that
 * quit message. callback routes WM_DEVICECHANGE to the volume handler, which turns the unit mask
 * into a drive letter. On arrival, after checking application state and the setting, it waits five
 * seconds, confirms the drive still exists and publishes an event carrying the letter and label.
 * The static hWnd and the volatile running flag are shared between caller threads and the loop
 * thread.
 */
package ch.dorvovex.mycloud.desktop.client.usbdrivedetector;

import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationLifeCycleManager;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.ExitApplicationRequestEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.UsbEngineChangeState;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.UsbEngineChangeStateEvent;
import ch.dorvovex.mycloud.desktop.client.setting.Settings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.usbdrivedetector.events.DeviceEventType;

import com.sun.jna.platform.win32.DBT;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.platform.win32.Wtsapi32;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.filechooser.FileSystemView;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class UsbDeviceManagerImpl implements UsbDeviceManager, WinUser.WindowProc {

    private static final Logger LOG = LoggerFactory.getLogger(UsbDeviceManagerImpl.class);
    private final ApplicationEventPublisher applicationEventPublisher;
    private final ApplicationLifeCycleManager applicationLifeCycleManager;
    /**
     * Read once in the constructor and again on every arrival, so turning the setting off later
     * still suppresses events.
     */
    private SettingsProvider settingsProvider;

    //Win32 handles of the hidden helper window
    private static WinDef.HMODULE hInst;
    /**
     * Static and set by the loop thread after CreateWindowEx, then reset to null at the end of
     * cleanup. start, stop and closeHWin treat non-null as "a loop exists".
     */
    private static WinDef.HWND hWnd;
    private static String windowClass = "MyWindowClass";

    /**
     * Volatile because start and stop write it on caller threads while the loop thread reads it in
     * its while condition.
     */
    private volatile boolean running = false;
    /**
     * Multiplied by 1000L before sleeping, giving 5000 ms.
     */
    private static final int USB_DEVICE_CHECK_DELAY_SECONDS = 5;


    public UsbDeviceManagerImpl(ApplicationEventPublisher applicationEventPublisher,
                                ApplicationLifeCycleManager applicationLifeCycleManager,
                                SettingsProvider settingsProvider
    ) {
        this.applicationEventPublisher = applicationEventPublisher;
        this.applicationLifeCycleManager = applicationLifeCycleManager;
        this.settingsProvider = settingsProvider;

        // The detector starts automatically only on Windows with the setting enabled. Otherwise it
        // waits for a START event.
        Settings setting = this.settingsProvider.get();
        if (SystemUtils.IS_OS_WINDOWS && setting.isUsbDetectorEnabled()) {
            start();
        }
    }

    @Override
    public void runManager() {
    }

    @EventListener(UsbEngineChangeStateEvent.class)
    public synchronized void onUsbEngineChangeStateEvent(UsbEngineChangeStateEvent event) {
        LOG.info("onUsbEngineChangeStateEvent: {}", event.getState());
        if (event.getState() == UsbEngineChangeState.START)
            start();
        else
            stop();
    }

    private void start() {
        try {
            // Between stop clearing running and the loop thread nulling hWnd, this still returns
            // early, so a START in that window does not open a second loop.
            if (running || hWnd != null) {
                LOG.debug("USBEngine already running");
                return;
            }
            // Set before the thread is created so the loop condition is already true when the
            // thread reaches it.
            running = true;
            createWindow(windowClass);
            LOG.debug("USBWin32JnaDetector start -> hWnd: {}", hWnd);
        } catch (Exception e) {
            LOG.error("USBEngine start Exception: {}", e.getMessage());
        }
    }


    /**
     * Does nothing when no window exists. running is cleared first so the loop exits on its next
     * check even if another message arrives before the quit.
     */
    public void stop() {
        try {
            if (hWnd != null) {
                // Clearing running alone cannot wake a GetMessage call that is already blocked,
                // hence the posted quit message.
                running = false;
                // 18 = WM_QUIT, makes GetMessage return 0 and ends the message loop
                User32.INSTANCE.PostMessage(hWnd, 18, null, null);
            }
        } catch (Exception e) {
            LOG.debug("USBWin32JnaDetector USBWin32JnaDetector stop exit! {}", e.getMessage());
        }

        LOG.debug("USBWin32JnaDetector stop -> hWnd: {}", hWnd);
    }


    public void createWindow(final String windowClass) {
        // A dedicated thread is needed because GetMessage blocks. The window and its messages
        // belong to the thread that created it, so creation and the loop must share this thread.
        Thread myThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    createWindowAndLoop(windowClass);
                    LOG.debug("USBWin32JnaDetectorManager exit Thread");
                } catch (Throwable t) {
                    LOG.error("USBWin32JnaDetectorManager exceptionInCreatedThread {}", t.getMessage());
                }
            }
        });
        myThread.start(); // Start thread

        // Logged as soon as the thread starts, before the window actually exists.
        LOG.debug("Window " + windowClass + " created.");
    }

    public void createWindowAndLoop(final String windowClass) {
        hInst = Kernel32.INSTANCE.GetModuleHandle("");

        WinUser.WNDCLASSEX wClass = new WinUser.WNDCLASSEX();
        wClass.hInstance = hInst;
        // Passing this as the window procedure routes every dispatched message to callback.
        wClass.lpfnWndProc = this;
        wClass.lpszClassName = windowClass;

        User32.INSTANCE.RegisterClassEx(wClass);

        // Only logs a nonzero code. Execution continues whatever the result.
        getLastError();

        // Zero position, zero size and style 0 keep the window invisible. It exists only as a
        // message target.
        hWnd = User32.INSTANCE.CreateWindowEx(User32.WS_EX_TOPMOST, windowClass, "My hidden helper window, used only to catch the windows events", 0, 0, 0, 0, 0, null, null, hInst, null);

        getLastError();
        LOG.debug("window sucessfully created! window hwnd: {}", hWnd.getPointer().toString());

        // Session-change messages reach callback but have no case there, so DefWindowProc handles
        // them.
        Wtsapi32.INSTANCE.WTSRegisterSessionNotification(hWnd, Wtsapi32.NOTIFY_FOR_THIS_SESSION);


        // Register for USB device notifications
        DBT.DEV_BROADCAST_DEVICEINTERFACE notificationFilter = new DBT.DEV_BROADCAST_DEVICEINTERFACE();
        // Windows expects dbcc_size to hold the structure's own size.
        notificationFilter.dbcc_size = notificationFilter.size();
        notificationFilter.dbcc_devicetype = DBT.DBT_DEVTYP_DEVICEINTERFACE;
        notificationFilter.dbcc_classguid = DBT.GUID_DEVINTERFACE_USB_DEVICE;


        WinUser.HDEVNOTIFY hDevNotify = User32.INSTANCE.RegisterDeviceNotification(hWnd, notificationFilter, User32.DEVICE_NOTIFY_WINDOW_HANDLE);
        getLastError();

        // A null handle is only left unlogged. The message loop runs regardless.
        if (null != hDevNotify) {
            LOG.debug("RegisterDeviceNotification was sucessfully!");
        }


        LOG.debug("USBWin32JnaDetector createWindowAndLoop start -> hWnd: {}", hWnd);


        WinUser.MSG msg = new WinUser.MSG();
        // stop posts its quit message to hWnd, so it passes this hWnd filter. GetMessage then
        // returns 0 and the loop ends.
        while (running && User32.INSTANCE.GetMessage(msg, hWnd, 0, 0) != 0) {
            User32.INSTANCE.TranslateMessage(msg);
            User32.INSTANCE.DispatchMessage(msg);
        }


        // Cleanup after the loop
        LOG.debug("USBWin32JnaDetector: Unregister and Destroy for exit-> hWnd: {}", hWnd);
        // Cleanup releases registrations before destroying the window. hWnd is nulled last, so
        // start can create a fresh one only after everything is released.
        User32.INSTANCE.UnregisterDeviceNotification(hDevNotify);
        Wtsapi32.INSTANCE.WTSUnRegisterSessionNotification(hWnd);
        User32.INSTANCE.UnregisterClass(windowClass, hInst);
        User32.INSTANCE.DestroyWindow(hWnd);
        hWnd = null;
        LOG.info("USBWin32JnaDetector createWindowAndLoop exit!");
    }


    @Override
    public WinDef.LRESULT callback(WinDef.HWND hwnd, int uMsg, WinDef.WPARAM wParam, WinDef.LPARAM lParam) {
        // Only WM_DEVICECHANGE is handled. Every other message falls through to default
        // processing.
        switch (uMsg) {
            case WinUser.WM_DEVICECHANGE:
                WinDef.LRESULT result = onDeviceChange(wParam, lParam);
                // A null result means the event type was not handled, so default processing
                // applies.
                return (null != result) ? result : User32.INSTANCE.DefWindowProc(hwnd, uMsg, wParam, lParam);
        }
        return User32.INSTANCE.DefWindowProc(hwnd, uMsg, wParam, lParam);
    }

    /**
     * GetLastError reports the last failing API call on this thread. Callers here ignore the
     * returned value.
     */
    public final int getLastError() {
        int rc = Kernel32.INSTANCE.GetLastError();
        if (rc != 0)
            LOG.debug("error: {}", rc);
        return rc;
    }


    protected WinDef.LRESULT onDeviceChange(WinDef.WPARAM wParam, WinDef.LPARAM lParam) {
        // wParam carries the device event type. Only arrival and removal-complete are acted on.
        switch (wParam.intValue()) {
            case DBT.DBT_DEVICEARRIVAL:
                return onDeviceChangeArrival(lParam);
            case DBT.DBT_DEVICEREMOVECOMPLETE:
                return onDeviceChangeRemoveComplete(lParam);
            default:
                return null;
        }
    }

    protected WinDef.LRESULT onDeviceChangeArrivalOrRemoveComplete(WinDef.LPARAM lParam, DeviceEventType deviceEventType) {
        // lParam points to a broadcast header. Its device type is read first to decide whether the
        // memory may be viewed as a volume structure.
        DBT.DEV_BROADCAST_HDR bhdr = new DBT.DEV_BROADCAST_HDR(lParam.longValue());
        switch (bhdr.dbch_devicetype) {
            case DBT.DBT_DEVTYP_VOLUME:
                DBT.DEV_BROADCAST_VOLUME bvl = new DBT.DEV_BROADCAST_VOLUME(bhdr.getPointer());

                // Bit n of the unit mask stands for drive letter 'A' + n.
                int logicalDriveAffected = bvl.dbcv_unitmask;
                short flag = bvl.dbcv_flags;
                boolean isMediaNotPhysical = (0 != (flag & DBT.DBTF_MEDIA));
                boolean isNet = (0 != (flag & DBT.DBTF_NET));
                String driveLetter = "";

                LOG.debug("deviceEventType: {}", deviceEventType.name());
                // Unsigned shifts consume the mask until it is zero. For a mask of 20 (binary
                // 10100), bits 2 and 4 give C, then E. driveLetter keeps only the last one, E.
                for (int i = 0; logicalDriveAffected != 0; ++i, logicalDriveAffected >>>= 1) {
                    if (0 != (logicalDriveAffected & 1)) {
                        driveLetter = String.valueOf((char) ('A' + i));
                        LOG.debug("Logical Drive Letter: {}", driveLetter);
                    }
                }
                LOG.info("deviceEventType:: {} driveLetter: {} isMediaNotPhysical:{}   isNet:{} ", deviceEventType.name(), driveLetter, isMediaNotPhysical, isNet);
                // Removals are only logged. Arrivals are forwarded only if at least one mask bit
                // was set.
                if (deviceEventType == DeviceEventType.CONNECTED && !driveLetter.isEmpty()) {
                    sentNotificationDeviceAdded(driveLetter);
                }

                // Returning 1 marks the message handled, so callback skips DefWindowProc.
                return new WinDef.LRESULT(1);
            default:
                // Non-volume broadcasts, such as device-interface arrivals, return null and get
                // default handling.
                return null;
        }
    }

    protected WinDef.LRESULT onDeviceChangeArrival(WinDef.LPARAM lParam) {
        return onDeviceChangeArrivalOrRemoveComplete(lParam, DeviceEventType.CONNECTED);
    }

    protected WinDef.LRESULT onDeviceChangeRemoveComplete(WinDef.LPARAM lParam) {
        return onDeviceChangeArrivalOrRemoveComplete(lParam, DeviceEventType.REMOVED);
    }


    /**
     * Runs on the message-loop thread. Either failed check drops the event after logging.
     */
    private void sentNotificationDeviceAdded(String driveLetter) {
        if (!applicationLifeCycleManager.isApplicationStateActive()) {
            LOG.info("sentNotificationDeviceAdded: exit -> applicationStateActive false");
            return;
        }

        if (!settingsProvider.get().isUsbDetectorEnabled()) {
            LOG.debug("settingsProvider: isUsbDetectorEnabled false");
            return;
        }


        Map<String, Object> data = new HashMap<>();
        data.put("system_notification_type", "USB_DEVICE_ADDED");
        data.put("driveLetter", driveLetter);
        // May be null when the drive is not yet visible or the lookup fails. HashMap stores it as
        // null.
        String driveLabel = getDriveLabel(driveLetter);
        data.put("driveLabel", driveLabel);

        LOG.info("sentNotificationDeviceAdded data:{} ", data);

        // Wait with delay and device check, then publish the USB detected event
        publishUsbDetectedEventWithDelayAndCheck(driveLetter, data);
    }

    private void publishUsbDetectedEventWithDelayAndCheck(String driveLetter, Map<String, Object> data) {
        try {
            // Sleeps on the message-loop thread, so no window messages, including a posted quit,
            // are processed for these five seconds.
            Thread.sleep(USB_DEVICE_CHECK_DELAY_SECONDS * 1000L);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and drops the event.
            Thread.currentThread().interrupt();
            LOG.warn("USB device check delay interrupted");
            return;
        }

        
        // Mask bits 26 and above would give characters past Z. For example, bit 26 yields '[',
        // which this check rejects.
        if (driveLetter != null && driveLetter.length() == 1 && Character.isUpperCase(driveLetter.charAt(0)) 
            && driveLetter.charAt(0) >= 'A' && driveLetter.charAt(0) <= 'Z') {

            // For "E" this is "E:\", which no longer exists if the device was removed during the
            // delay.
            File drive = new File(driveLetter + ":\\");
            if (!drive.exists()) {
                LOG.info("Drive {} no longer present after delay, event not published", driveLetter);
                return;
            }
        } else {
            LOG.warn("Invalid driveLetter: '{}', USB event not published", driveLetter);
            return;
        }


        // The label was read before the delay and is not refreshed here.
        applicationEventPublisher.publishUsbDetectedEvent(data);
    }


    /**
     * Prefixes the message with the current time to the millisecond and the thread name.
     */
    private void log(String message) {
        String currThread = Thread.currentThread().getName();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String currTime = sdf.format(new Date());
        LOG.info(currTime + " [" + currThread + "] " + message);
    }

    public String getDriveLabel(String driveLetter) {
        try {
            // "e" becomes "E:\".
            String drivePath = driveLetter.toUpperCase() + ":\\";
            File drive = new File(drivePath);
            if (!drive.exists()) {
                return null;
            }

            FileSystemView fsv = FileSystemView.getFileSystemView();
            // On Windows this usually returns text such as "USB Stick (E:)". The next step strips
            // the "(E:)" part, leaving "USB Stick".
            String label = fsv.getSystemDisplayName(drive);

            if (StringUtils.isNotEmpty(label))
                label = label.replace("(" + driveLetter + ":)", "").trim();


            //Additional check for max label len
            if (StringUtils.isNotEmpty(label) && label.length() > 121) {
                label = label.substring(0, 120) + "...";
            }
            return label;
        } catch (Exception e) {
            LOG.error("getDriveLabel  {}", e.getMessage());
        }
        return null;
    }


    public static void main(String[] args) {
        UsbDeviceManagerImpl usbWin32JnaDetector = new UsbDeviceManagerImpl(null, null,null);
    }


    @EventListener(ExitApplicationRequestEvent.class)
    public void closeHWin() {
        // Runs on every OS except macOS. It returns when no window exists, otherwise it ends the
        // loop through stop.
        if (!SystemUtils.IS_OS_MAC_OSX) {
            if (null == hWnd) {
                return;
            }
            LOG.info("ExitApplicationRequestEvent - exit UsbDeviceManager ");
            stop();
        }
    }


}
