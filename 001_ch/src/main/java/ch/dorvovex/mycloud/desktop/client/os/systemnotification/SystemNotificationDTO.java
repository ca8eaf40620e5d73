package ch.dorvovex.mycloud.desktop.client.os.systemnotification;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Body of a local system notification request, such as {"type":"USB_DEVICE_ADDED",
 * "data1":"E:","data2":"USB DISK"}; the meaning of data1 and data2 depends on the type.
 */
public class SystemNotificationDTO {
    private SystemNotificationType type;
    private String data1;
    private String data2;

    /**
     * The no-arg constructor and setters let a JSON mapper fill the fields. Each field stays null
     * when the body leaves it out.
     */
    public SystemNotificationDTO() {
    }

    public SystemNotificationType getType() {
        return type;
    }

    public void setType(SystemNotificationType type) {
        this.type = type;
    }

    public String getData1() {
        return data1;
    }

    public void setData1(String data1) {
        this.data1 = data1;
    }

    public String getData2() {
        return data2;
    }

    public void setData2(String data2) {
        this.data2 = data2;
    }

    /**
     * Prints data1 and data2 as given, so a log line shows them, such as a drive letter and its
     * label.
     */
    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("type", type)
                .append("data1", data1)
                .append("data2", data2)
                .toString();
    }
}
