package minetra;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMStringList;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * Base of the DOM configurations of the engine (documents, parsers, serializers). The boolean
 * parameters ("features") are bits of an int of settings, which a document keeps in its record;
 * each feature has a fixed bit, its place in {@link #FEATURE_NAMES}, so settings copied from one
 * configuration to another, or stored and read back, keep their meaning. The other parameters
 * (error handler, resource resolver, schema type, schema location) are kept in the object.
 */
public abstract class AbstractDomConfiguration implements DOMConfiguration {

    /** Every boolean parameter that a configuration of the engine can have; the index is its bit. */
    private static final String[] FEATURE_NAMES = {
        "canonical-form", "cdata-sections", "check-character-normalization", "comments",
        "datatype-normalization", "element-content-whitespace", "entities", "infoset",
        "namespaces", "namespace-declarations", "normalize-characters", "split-cdata-sections",
        "validate", "validate-if-schema", "well-formed", "charset-overrides-xml-encoding",
        "disallow-doctype", "ignore-unknown-character-denormalizations", "supported-media-types-only",
        "discard-default-content", "format-pretty-print", "xml-declaration", "minetra-psvi",
        "minetra-store-schema", "minetra-store-schema-only-internal-subset", "minetra-sync-features",
        "minetra-ignore-catalog",
    };

    /** A boolean parameter: its name, its default, whether it may be changed, and its bit. */
    public static class Feature {

        public final String name;

        public final boolean defaultValue;

        public final boolean settable;

        public final int bit;

        /** Flags of the feature that its configuration interprets (0: none). */
        public final int flags;

        public Feature(String name, boolean defaultValue, boolean settable, int flags) {
            this.name = name;
            this.defaultValue = defaultValue;
            this.settable = settable;
            this.flags = flags;
            int index = -1;
            for (int i = 0; i < FEATURE_NAMES.length; i++) {
                if (FEATURE_NAMES[i].equals(name)) {
                    index = i;
                }
            }
            if (index < 0) {
                throw new IllegalArgumentException("unknown feature " + name);
            }
            this.bit = 1 << index;
        }
    }

    private final Map<String, Object> parameters = new HashMap<String, Object>();

    /** The boolean parameters of this kind of configuration, by lower-case name. */
    public abstract Map<String, Feature> getFeatures();

    public abstract int getSettings();

    public abstract void setSettings(int settings);

    /** The catalog that resolves schemas for this configuration, or null. */
    public abstract MinetraCatalog getCatalog();

    public abstract String getSchemaLocation();

    public abstract void setSchemaLocation(String schemaLocation);

    /** The schema location parameter as the configuration keeps it. */
    public String getSchemaNamespace() {
        return getSchemaLocation();
    }

    // ---------------------------------------------------------------------------------------
    // Building the feature tables
    // ---------------------------------------------------------------------------------------

    /** A table with the features that every configuration has: those of DOM Level 3 Core. */
    public static Map<String, Feature> newFeatureMap() {
        Map<String, Feature> map = new LinkedHashMap<String, Feature>();
        putFeature(map, "canonical-form", false, false, 0);
        putFeature(map, "cdata-sections", true, true, 0);
        putFeature(map, "check-character-normalization", false, false, 0);
        putFeature(map, "comments", true, true, 0);
        putFeature(map, "datatype-normalization", false, true, 0);
        putFeature(map, "entities", true, true, 0);
        putFeature(map, "infoset", false, true, 0);
        putFeature(map, "namespaces", true, true, 0);
        putFeature(map, "namespace-declarations", true, true, 0);
        putFeature(map, "normalize-characters", false, false, 0);
        putFeature(map, "split-cdata-sections", true, true, 0);
        putFeature(map, "validate", false, true, 0);
        putFeature(map, "validate-if-schema", false, true, 0);
        putFeature(map, "well-formed", true, false, 0);
        putFeature(map, "minetra-psvi", false, true, 0);
        putFeature(map, "minetra-store-schema", false, true, 0);
        putFeature(map, "minetra-ignore-catalog", false, true, 0);
        return map;
    }

    public static Map<String, Feature> createFeatureMap() {
        return newFeatureMap();
    }

    public static void putFeature(Map<String, Feature> map, String name, boolean defaultValue,
                                  boolean settable, int flags) {
        map.put(name, new Feature(name, defaultValue, settable, flags));
    }

    public static void addFeature(Map<String, Feature> map, String name, boolean defaultValue,
                                  boolean settable, int flags) {
        putFeature(map, name, defaultValue, settable, flags);
    }

    /** The features of this configuration. */
    public Map<String, Feature> supportedFeatures() {
        return getFeatures();
    }

    /** The settings in which every feature of the table has its default. */
    public static int defaultSettingsOf(Map<String, Feature> features) {
        int settings = 0;
        for (Feature f : features.values()) {
            if (f.defaultValue) {
                settings |= f.bit;
            }
        }
        return settings;
    }

    public int getDefaultSettings() {
        return defaultSettingsOf(getFeatures());
    }

    /** Gives every feature of the table its default. */
    public void initFeatures(Map<String, Feature> features) {
        setSettings(defaultSettingsOf(features));
    }

    // ---------------------------------------------------------------------------------------
    // Reading and changing
    // ---------------------------------------------------------------------------------------

    private Feature featureOf(String name) {
        return name == null ? null : getFeatures().get(name.toLowerCase());
    }

    public boolean getFeature(String name) {
        Feature f = featureOf(name);
        if (f == null) {
            throw new MinetraDomException(DOMException.NOT_FOUND_ERR, "unknown parameter " + name);
        }
        return (getSettings() & f.bit) != 0;
    }

    public boolean getBooleanParameter(String name) {
        return getFeature(name);
    }

    public boolean getFlag(String name) {
        return getFeature(name);
    }

    public boolean isFeatureEnabled(String name) {
        return getFeature(name);
    }

    public void setFeature(String name, boolean value) {
        Feature f = featureOf(name);
        if (f == null) {
            throw new MinetraDomException(DOMException.NOT_FOUND_ERR, "unknown parameter " + name);
        }
        if (!f.settable && value != f.defaultValue) {
            throw new MinetraDomException(DOMException.NOT_SUPPORTED_ERR, "parameter " + name + " cannot be " + value);
        }
        if ("infoset".equals(f.name)) {
            if (value) {
                applyInfoset();
            }
            return;
        }
        setSettings(value ? getSettings() | f.bit : getSettings() & ~f.bit);
        // "validate" and "validate-if-schema" exclude each other: setting one sets the other false
        String other = "validate".equals(f.name) ? "validate-if-schema"
            : "validate-if-schema".equals(f.name) ? "validate" : null;
        if (value && other != null && featureOf(other) != null) {
            setSettings(getSettings() & ~featureOf(other).bit);
        }
    }

    /** "infoset" true sets the parameters that it stands for, as DOM Level 3 Core says. */
    private void applyInfoset() {
        String[] on = {"comments", "element-content-whitespace", "namespaces", "namespace-declarations",
            "well-formed"};
        String[] off = {"validate-if-schema", "entities", "datatype-normalization", "cdata-sections"};
        for (String name : on) {
            if (featureOf(name) != null) {
                setSettings(getSettings() | featureOf(name).bit);
            }
        }
        for (String name : off) {
            if (featureOf(name) != null) {
                setSettings(getSettings() & ~featureOf(name).bit);
            }
        }
    }

    /** Takes over the features of another configuration (its settings). */
    public void apply(int settings) {
        int mask = 0;
        for (Feature f : getFeatures().values()) {
            if (f.settable) {
                mask |= f.bit;
            }
        }
        setSettings((getSettings() & ~mask) | (settings & mask));
    }

    /** Takes over the schema location of another configuration. */
    public void apply(String schemaLocation) {
        setSchemaLocation(schemaLocation);
    }

    public Object getParameter(String name) throws DOMException {
        String key = name == null ? null : name.toLowerCase();
        if ("infoset".equals(key)) {
            return Boolean.valueOf(!getFeature("cdata-sections") && getFeature("comments")
                && getFeature("namespaces") && getFeature("namespace-declarations")
                && !getFeature("validate-if-schema") && !getFeature("entities")
                && !getFeature("datatype-normalization") && getFeature("element-content-whitespace"));
        }
        if (featureOf(key) != null) {
            return Boolean.valueOf(getFeature(key));
        }
        if ("schema-location".equals(key)) {
            return getSchemaLocation();
        }
        if (isObjectParameter(key)) {
            return parameters.get(key);
        }
        throw new MinetraDomException(DOMException.NOT_FOUND_ERR, "unknown parameter " + name);
    }

    private static boolean isObjectParameter(String key) {
        return "error-handler".equals(key) || "resource-resolver".equals(key) || "schema-type".equals(key);
    }

    public void setParameter(String name, Object value) throws DOMException {
        String key = name == null ? null : name.toLowerCase();
        if (featureOf(key) != null) {
            if (!(value instanceof Boolean)) {
                throw new MinetraDomException(DOMException.TYPE_MISMATCH_ERR, "parameter " + name + " takes a boolean");
            }
            setFeature(key, ((Boolean) value).booleanValue());
        } else if ("schema-location".equals(key)) {
            setSchemaLocation((String) value);
        } else if (isObjectParameter(key)) {
            if (!canSetParameter(key, value)) {
                throw new MinetraDomException(DOMException.TYPE_MISMATCH_ERR, "wrong value for parameter " + name);
            }
            parameters.put(key, value);
        } else {
            throw new MinetraDomException(DOMException.NOT_FOUND_ERR, "unknown parameter " + name);
        }
    }

    public boolean canSetParameter(String name, Object value) {
        String key = name == null ? null : name.toLowerCase();
        Feature f = featureOf(key);
        if (f != null) {
            return value == null || (value instanceof Boolean
                && (f.settable || ((Boolean) value).booleanValue() == f.defaultValue));
        }
        if ("error-handler".equals(key)) {
            return value == null || value instanceof DOMErrorHandler;
        }
        if ("resource-resolver".equals(key)) {
            return value == null || value instanceof LSResourceResolver;
        }
        if ("schema-type".equals(key)) {
            return value == null || "http://www.w3.org/2001/XMLSchema".equals(value)
                || "http://www.w3.org/TR/REC-xml".equals(value);
        }
        if ("schema-location".equals(key)) {
            return value == null || value instanceof String;
        }
        return false;
    }

    public DOMStringList getParameterNames() {
        final List<String> names = new ArrayList<String>(getFeatures().keySet());
        Collections.addAll(names, "error-handler", "resource-resolver", "schema-type", "schema-location");
        return new DOMStringList() {
            public String item(int index) {
                return index >= 0 && index < names.size() ? names.get(index) : null;
            }

            public int getLength() {
                return names.size();
            }

            public boolean contains(String str) {
                return names.contains(str);
            }
        };
    }

    /** The library whose grammar pool caches the schemas of this configuration. */
    public LibraryImpl getLibrary() {
        return getCatalog();
    }
}
