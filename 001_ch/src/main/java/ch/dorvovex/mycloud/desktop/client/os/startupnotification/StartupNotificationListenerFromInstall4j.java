/*
 * Stores a forwarded install4j startup string as application startup data, in a new map under the
 * key startupString. A null or empty string is only logged. The class carries no Spring
 * annotation, publishes no event and keeps no state of its own.
 */
package ch.dorvovex.mycloud.desktop.client.os.startupnotification;

import com.github.sytero.desktop.client.DesktopClientSpringFxApp;
import com.install4j.api.launcher.StartupNotification;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Passes a non-empty install4j startup string to the application as startup data.
 */
public class StartupNotificationListenerFromInstall4j implements StartupNotification.Listener
{
    private static final Logger LOG = LoggerFactory.getLogger(StartupNotificationListenerFromInstall4j.class);

    @Override
    public void startupPerformed(String s)
    {
        LOG.info("StartupNotificationListenerFromInstall4j startupPerformed >>>{}<<<", s);

        if ((s != null) && !s.isEmpty())
        {
            HashMap<String, Object> map = new HashMap<>();
            map.put("startupString", s);
            DesktopClientSpringFxApp.setStartupData(map);
        }
    }
}
