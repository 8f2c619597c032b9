/*
 * Holds a fixed static table of known imager devices, each pairing an identifier string with a
 * device type and a preview image size. Lookups compare the requested identifier with each entry's
 * identifier by exact string equality and return the first match. The vendor/product lookup builds
 * the same "(Vendor=… Product=…)" text as the table, so both lookups go through one matching path.
 * The returned objects are the shared table entries themselves, and their fields are public and
 * mutable, so any change made through a returned profile is seen by every later lookup.
 */
package com.selnovio.fiberanalyser;

import android.util.Pair;

import com.selnovio.fiberanalyser.FiberResult.AldarexType;

/**
 * Information holder for known USB imager devices
 */
public class DeviceProfile {
  /**
   * Order matters only for duplicate identifiers, where the earlier entry wins. The last entry has
   * a null image size, so a caller that receives it must check imageSize before reading its
   * dimensions.
   */
  private static DeviceProfile[] profiles = {
      new DeviceProfile("(Vendor=eb1a Product=2860)", AldarexType.LIGTEL, Pair.create(320, 240)),
      new DeviceProfile("(Vendor=eb1a Product=2861)", AldarexType.LIGTEL_CHN_JDSU, Pair.create(320, 240)),
      new DeviceProfile("(Vendor=0ac8 Product=3420)", AldarexType.LIGTEL, Pair.create(320, 240)),

      new DeviceProfile("(Vendor=0c45 Product=62c0)", AldarexType.ODM_VIS400D, Pair.create(320, 240)),
      new DeviceProfile("(Vendor=0000 Product=180a)", AldarexType.LIGTEL_CHN_JDSU, Pair.create(320, 240)),
      new DeviceProfile("(Vendor=0ac8 Product=3530)", AldarexType.ANRITSU, Pair.create(320, 240)),
      new DeviceProfile("(Vendor=0ac8 Product=c100)", AldarexType.LIGTEL, Pair.create(320, 240)),
      new DeviceProfile("(Vendor=7eef Product=0500)", AldarexType.ANRITSU, Pair.create(320, 240)),
      new DeviceProfile("(Vendor=7eef Product=1500)", AldarexType.ANRITSU, Pair.create(320, 240)),
      new DeviceProfile("(Vendor=7eef Product=2500)", AldarexType.ANRITSU, Pair.create(320, 240)),
      new DeviceProfile("(Vendor=2aad Product=6503)", AldarexType.LIGTEL_DI2000, Pair.create(640, 480)),
      new DeviceProfile("(Vendor=2aad Product=6504)", AldarexType.LIGTEL_DI3000, Pair.create(640, 480)),
      new DeviceProfile("DI-3000", AldarexType.LIGTEL_DI3000, Pair.create(640, 480)),

      new DeviceProfile("", AldarexType.UNKNOWN, null)
  };

  public String usbIdentifier;
  public AldarexType deviceVendor;
  public Pair<Integer, Integer> imageSize;

  public DeviceProfile(String usbIdentifier, AldarexType deviceVendor, Pair<Integer, Integer> imageSize) {
    this.usbIdentifier = usbIdentifier;
    this.deviceVendor = deviceVendor;
    this.imageSize = imageSize;
  }

  /**
   * A null identifier matches nothing, because equals(null) is false, so the method returns null;
   * an identifier absent from the table also returns null.
   */
  public static DeviceProfile findByIdentifier(String identifier) {
    for (DeviceProfile profile : profiles) {
      if (profile.usbIdentifier.equals(identifier)) {
        return profile;
      }
    }

    return null;
  }

  /**
   * Case and padding must match the table exactly: vendor "2aad" and product "6503" give
   * "(Vendor=2aad Product=6503)" and the DI2000 profile at 640x480, while "2AAD" finds nothing and
   * returns null.
   */
  public static DeviceProfile findByVendorProduct(String vendor, String product) {
    final String VENDOR_PRODUCT_FORMAT = "(Vendor=%s Product=%s)";
    String identifier = String.format(VENDOR_PRODUCT_FORMAT, vendor, product);

    return findByIdentifier(identifier);
  }


  public static DeviceProfile findDi3000() {
    return findByIdentifier("DI-3000");
  }

}
