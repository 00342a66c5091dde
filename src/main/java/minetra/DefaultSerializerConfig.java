package minetra;

import java.util.Map;

/**
 * The DOM configuration of a serializer (LSSerializer.getDomConfig()): the features of DOM Level
 * 3 Load and Save for serializers, and the error handler.
 */
public class DefaultSerializerConfig extends AbstractDomConfiguration {

    private static final Map<String, Feature> features = createSerializerFeatures();

    private static Map<String, Feature> createSerializerFeatures() {
        Map<String, Feature> map = newFeatureMap();
        putFeature(map, "discard-default-content", true, true, 0);
        putFeature(map, "format-pretty-print", false, true, 0);
        putFeature(map, "ignore-unknown-character-denormalizations", true, false, 0);
        putFeature(map, "xml-declaration", true, true, 0);
        putFeature(map, "element-content-whitespace", true, true, 0);
        return map;
    }

    private int settings = defaultSettingsOf(features);

    private String schemaLocation;

    public Map<String, Feature> getFeatures() {
        return features;
    }

    public int getSettings() {
        return settings;
    }

    public void setSettings(int settings) {
        this.settings = settings;
    }

    /** A serializer resolves no schemas. */
    public MinetraCatalog getCatalog() {
        return null;
    }

    public String getSchemaLocation() {
        return schemaLocation;
    }

    public void setSchemaLocation(String schemaLocation) {
        this.schemaLocation = schemaLocation;
    }
}
