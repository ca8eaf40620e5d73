/*
 * Exposes a JSON POST endpoint at /systemnotification that receives a SystemNotificationDTO. When
 * a USB device is added and the system is not Windows, it asks the UI to switch to the photo
 * uploader screen and passes along the drive details. Every other case is logged or ignored, and a
 * handled request returns status 200 with no body.
 */
package ch.dorvovex.mycloud.desktop.client.os.systemnotification;

import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.ui.screen.Screen;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(
        path = "/systemnotification",
        consumes = MediaType.APPLICATION_JSON_VALUE,
        produces = MediaType.APPLICATION_JSON_VALUE)
public class SystemNotificationController {
    private static final Logger LOG = LoggerFactory.getLogger(SystemNotificationController.class);

    private final ApplicationEventPublisher applicationEventPublisher;

    @Autowired
    public SystemNotificationController(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    @PostMapping
    @ResponseStatus(HttpStatus.OK)
    public void handleSystemNotificationRequest(@RequestBody SystemNotificationDTO dto) {
        LOG.info("SystemNotificationDTO received: {}", dto);

        // The type must not be null, because switching on a null enum throws NullPointerException
        // before any case is chosen.
        switch (dto.getType()) {
            case USB_DEVICE_ADDED -> {
                // data1 and data2 are forwarded as drive letter and drive label. On Windows the
                // map is still built, but no event is published.
                Map<String, Object> data = new HashMap<>();
                data.put("system_notification_type", "USB_DEVICE_ADDED");
                data.put("driveLetter", dto.getData1());
                data.put("driveLabel", dto.getData2());
                if (!SystemUtils.IS_OS_WINDOWS) {
                    applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.PHOTO_UPLOADER, data);
                }
            }
            case USB_DEVICE_REMOVED -> {
                // Nothing to do
            }
            // Reached only if a constant is added to SystemNotificationType without a matching
            // case here.
            default -> LOG.warn("Unknown type value of '{}' received. Ignoring request.", dto.getType());
        }
    }

}
