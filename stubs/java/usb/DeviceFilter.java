/*
 * Stand-in for DeviceFilter of the USB camera library (a repackaged fork of saki4510t's
 * libuvccamera), which no package registry serves.
 */
package usb;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One {@code <usb-device vendor-id="..." product-id="..."/>} entry of a USB device filter XML
 * resource (the form of Android's USB_DEVICE_ATTACHED filter). The ids may be written in decimal
 * or as 0x hex; a missing id (-1) matches any device.
 */
public final class DeviceFilter {

    public final int vendorId;
    public final int productId;

    public DeviceFilter(int vendorId, int productId) {
        this.vendorId = vendorId;
        this.productId = productId;
    }

    /**
     * Reads every usb-device entry of the XML resource xmlRes.
     */
    public static List<DeviceFilter> fromXml(Context context, int xmlRes) {
        List<DeviceFilter> filters = new ArrayList<>();
        XmlResourceParser parser = context.getResources().getXml(xmlRes);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
                    filters.add(new DeviceFilter(
                            readId(parser.getAttributeValue(null, "vendor-id")),
                            readId(parser.getAttributeValue(null, "product-id"))));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("unreadable device filter resource " + xmlRes, e);
        } finally {
            parser.close();
        }
        return filters;
    }

    private static int readId(String value) {
        return value == null ? -1 : Integer.decode(value.trim());
    }

    /**
     * Only the vendor and product ids are compared, unlike the camera library's DeviceFilter,
     * which can also match the device class, subclass and protocol and can mark entries as
     * excludes.
     */
    public boolean matches(UsbDevice device) {
        return (vendorId == -1 || vendorId == device.getVendorId())
                && (productId == -1 || productId == device.getProductId());
    }
}
