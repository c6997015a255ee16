/*
 * Holds the single registry, created when this class first initializes.
 */
package unnamed;

final class CacheRegistryHolder {
  public static CacheRegistry instance = new CacheRegistry();
}
