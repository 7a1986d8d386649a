/*
 * Stand-in for the platform's metadata serializer. The stand-in's documents carry their own
 * structure, so the binder is just the model type the serializer was made for.
 */
package kd.bos.metadata.dao;

public class MetadataSerializer {

    private final String modelType;

    public MetadataSerializer(String modelType) {
        this.modelType = modelType;
    }

    public String getBinder() {
        return modelType;
    }
}
