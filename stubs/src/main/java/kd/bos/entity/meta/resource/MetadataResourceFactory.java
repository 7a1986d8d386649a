/* Stand-in for the platform's metadata resource factory: hands out the one resource provider of this JVM. */
package kd.bos.entity.meta.resource;

public final class MetadataResourceFactory {
    private static final MetadataResourceProvider PROVIDER = new MetadataResourceProvider();

    private MetadataResourceFactory() {
    }

    public static MetadataResourceProvider getResourceProvider() {
        return PROVIDER;
    }
}
