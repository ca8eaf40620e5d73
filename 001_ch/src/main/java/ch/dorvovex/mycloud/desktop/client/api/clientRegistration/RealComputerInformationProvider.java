/*
 * Gathers the data that identifies this machine (computer name, serial number, MAC address and
 * user name) into a ComputerInfo. The serial number comes from SerialNumberService and the other
 * three values from HostNameAndUserUtils, both injected by Spring through the constructor.
 */
package ch.dorvovex.mycloud.desktop.client.api.clientRegistration;

import ch.dorvovex.mycloud.desktop.client.util.HostNameAndUserUtils;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RealComputerInformationProvider implements ComputerInformationProvider {
    private final SerialNumberService serialNumberService;
    private final HostNameAndUserUtils hostNameAndUserUtils;

    @Autowired
    public RealComputerInformationProvider(SerialNumberService serialNumberService, HostNameAndUserUtils hostNameAndUserUtils) {
        this.serialNumberService = serialNumberService;
        this.hostNameAndUserUtils = hostNameAndUserUtils;
    }

    @Override
    public ComputerInfo getComputerInfo() {
        // The argument order must match the ComputerInfo constructor: name, serial, MAC, user.
        // Nothing is cached, so every call queries both helpers again.
        return new ComputerInfo(
                hostNameAndUserUtils.getComputerName(),
                serialNumberService.getSerialNumber(),
                hostNameAndUserUtils.getMacAddress(),
                hostNameAndUserUtils.getUserName()
        );
    }

    @Override
    public String toString() {
        // This queries the same helpers again rather than reusing a ComputerInfo, so each toString
        // call also repeats the serial lookup and its log lines.
        return new ToStringBuilder("RealComputerInformationProvider", ToStringStyle.JSON_STYLE)
                .append("computerName", hostNameAndUserUtils.getComputerName())
                .append("serialNumber", serialNumberService.getSerialNumber())
                .append("macAdress", hostNameAndUserUtils.getMacAddress())
                .append("userName", hostNameAndUserUtils.getUserName())
                .toString();
    }
}
