/*
 * Holds parser-level DOM configuration. It has a fixed table of named features built once into a
 * static map, which every instance returns from getFeatures. It keeps an optional LSParserFilter
 * only for callers to read back. Its configure method pushes these settings into another
 * configuration object.
 */
package minetra;

import com.rc.retroweaver.runtime.Autobox;

import java.util.Map;

import org.w3c.dom.ls.LSParserFilter;

public class DomParser extends DomConfiguration {


    /**
     * Built once when the class loads; all DomParser objects share this same map instance.
     */
    public static final java.util.Map<String, AbstractDomConfiguration.Feature> features = createFeatures();

    private static java.util.Map<String, AbstractDomConfiguration.Feature> createFeatures() {
        java.util.Map<String, AbstractDomConfiguration.Feature> map = newFeatureMap();
        putFeature(map,"element-content-whitespace",        false,         true, 0);
        putFeature(map,"charset-overrides-xml-encoding",    true,          true, 0);
        putFeature(map,"disallow-doctype",                  false,         true, 0);
        putFeature(map,"supported-media-types-only",        false,         true, 0);

        // Product-specific features
        putFeature(map,"minetra-store-schema-only-internal-subset", false,        true,  0);
        // configure reads this flag to decide whether settings are copied; when it is off, only
        // the schema location is passed on.
        putFeature(map,"minetra-sync-features", false,        true,  0);

        return map;
    }

    private     LSParserFilter         filter=null;


    public DomParser(ExtendedDOMImplementation domImplementation) {
        super(domImplementation);
    }

    public Map<String,AbstractDomConfiguration.Feature> getFeatures() {
        return features;
    }

    public LSParserFilter getFilter() {
        return filter;
    }

    public void setFilter(LSParserFilter filter) {
        this.filter = filter;
    }

    /** Applies this parser's settings to the given configuration. */
    public void configure(AbstractDomConfiguration config) {
        // Settings are copied onto the config only when minetra-sync-features is on. Schema storage
        // is then set to false after that copy, so it overrides the copied value.
        if (isFeatureEnabled("minetra-sync-features")) {
            config.apply(this.getSettings());
            config.setParameter("minetra-store-schema", Autobox.valueOf(false));
            config.setParameter("error-handler", getParameter("error-handler"));
            config.setParameter("resource-resolver", getParameter("resource-resolver"));
        }
        // Runs whether or not minetra-sync-features is on, so the schema location always reaches
        // the config.
        config.apply(this.getSchemaLocation());
    }


}
