/*
 * Spring bean that reads the OS user name, the local host address, a MAC address and a short
 * computer name once at construction and serves them from final fields. The host address is looked
 * up first because both the MAC and the name depend on it; each falls back to a fixed value when
 * its lookup fails, while a missing user name aborts construction.
 */
package ch.dorvovex.mycloud.desktop.client.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class HostNameAndUserUtils {
    private static final Logger LOG = LoggerFactory.getLogger(HostNameAndUserUtils.class);
    private static final String FALLBACK_MAC_ADDRESS = "FF:FF:FF:FF:FF:FF";
    private static final String FALLBACK_COMPUTER_NAME = "My Computer";
    private static final InetAddress FALLBACK_INET_ADDRESS = null;
    private final InetAddress inetAddress;
    private final String userName;
    private final String macAddress;
    private final String computerName;

    public HostNameAndUserUtils() {
        // Must run before the MAC and name lookups, which read this field and would otherwise see
        // null.
        inetAddress = getInetAddressInternal();
        userName = getUserNameInternal();
        macAddress = getMacAddressInternal();
        computerName = getComputerNameInternal();
    }

    public String getUserName() {
        return userName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getComputerName() {
        return computerName;
    }

    private String getUserNameInternal() {
        final String userName = System.getProperty("user.name");
        if (userName == null) {
            // Throws from the constructor, so the bean cannot be created without a user name.
            throw new IllegalStateException("UserName must not be null.");
        }
        LOG.info("UserName: {}", userName);
        return userName;
    }

    private String getMacAddressInternal() {
        if (inetAddress == null) {
            LOG.warn("Cannot get inetAddress, using {} as MAC address", FALLBACK_MAC_ADDRESS);
            return FALLBACK_MAC_ADDRESS;
        }
        String macAddress;
        try {
            // Picks the interface bound to the local host address; if that address belongs to no
            // interface, the fallback is used.
            final NetworkInterface network = NetworkInterface.getByInetAddress(inetAddress);
            if (network == null) {
                LOG.warn("Cannot get network interface, using {} as MAC address", FALLBACK_MAC_ADDRESS);
                return FALLBACK_MAC_ADDRESS;
            }
            final byte[] mac = network.getHardwareAddress();
            if (mac == null) {
                LOG.warn("Cannot get hardware address, using {} as MAC address", FALLBACK_MAC_ADDRESS);
                return FALLBACK_MAC_ADDRESS;
            }
            final StringBuilder macAddressBuilder = new StringBuilder();
            for (int i = 0; i < mac.length; i++) {
                // Each byte is printed as two upper-case hex digits joined by dashes, so bytes 0A
                // and 1B give 0A-1B; the fallback uses colons instead.
                macAddressBuilder.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
            }
            macAddress =  macAddressBuilder.toString();
            LOG.debug("MAC address: {}", macAddress);
        } catch (Exception e) {
            macAddress = FALLBACK_MAC_ADDRESS;
            LOG.error("Using {} as MAC address", FALLBACK_MAC_ADDRESS, e);
        }
        return macAddress;
    }

    private String getComputerNameInternal() {
        String hostName;
        // Takes the first dot-separated label of the resolved host name, so host.domain gives
        // host; a name of localhost yields the fallback.
        if (inetAddress != null && inetAddress.getHostAddress() != null) {
            hostName =inetAddress.getHostName();
            String[] split = hostName.split("\\.");
            if (split[0].equalsIgnoreCase("localhost")) {
                return FALLBACK_COMPUTER_NAME;
            }
            return split[0];
        }
        LOG.warn("Cannot get inetAddress, using {} as Computer name", FALLBACK_COMPUTER_NAME);
        return FALLBACK_COMPUTER_NAME;
    }

    private InetAddress getInetAddressInternal() {
        InetAddress inetAddress;
        try {
            inetAddress = InetAddress.getLocalHost();
            LOG.info("InetAddress: {}", inetAddress);
        } catch (UnknownHostException e) {
            // The fallback is null, which makes both later lookups take their fallback paths.
            inetAddress = FALLBACK_INET_ADDRESS;
            LOG.error("Using {} as inetAddress: {}", FALLBACK_INET_ADDRESS, e.getCause() != null ? e.getCause().toString() : e.toString());
        }
        return inetAddress;
    }
}
