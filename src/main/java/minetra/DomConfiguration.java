/*
 * Holds the state of one DOM configuration: a feature table built from supportedFeatures() in the
 * constructor, an integer settings word, an optional schema location, and the implementation
 * object that getCatalog() delegates to.
 */
package minetra;

import java.util.Map;

public abstract class DomConfiguration extends AbstractDomConfiguration {
	public static Map<String, Feature> defaultFeatures() {
		Map<String, Feature> map = createFeatureMap();
		addFeature(map,
				"ignore-unknown-character-denormalizations", true, false, 0);
		return map;
	}

	private int settings;

	private String schemaLocation = null;

	private ExtendedDOMImplementation domImplementation;

	public DomConfiguration(ExtendedDOMImplementation domImplementation) {
		// Features are set up before domImplementation is assigned, so a supportedFeatures()
		// override must not use that field or getCatalog().
		initFeatures(supportedFeatures());
		this.domImplementation = domImplementation;
	}

	public MinetraCatalog getCatalog() {
		return domImplementation.getCatalog();
	}

	public int getSettings() {
		return settings;
	}

	public void setSettings(int settings) {
		this.settings = settings;
	}

	public void setSchemaLocation(String schemaLocation) {
		this.schemaLocation = schemaLocation;
	}

	public String getSchemaLocation() {
		return schemaLocation;
	}

	public String getEncoding() {
		return null;
	}
}
