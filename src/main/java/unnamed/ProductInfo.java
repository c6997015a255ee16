/*
 * Holds the vendor key, vendor name and product name as mutable static strings.
 */
package unnamed;

/**
 * Wrapper for product strings.
 */
public final class ProductInfo {
    public static String vendorKey = "examplevendor";
    public static String vendorName = "ExampleVendor";
    public static String productName = "Data Discovery Agent";
}
