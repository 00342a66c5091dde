package minetra;

import java.util.Map;

import org.w3c.dom.DOMConfiguration;

public class DomConfig extends AbstractDomConfiguration implements
		DOMConfiguration {

	/**
	 * Built once and shared by every instance.
	 */
	private static final Map<String, Feature> features = createFeatures();

	private MinetraDocument ownerDoc;

	@Override
	public Map<String, Feature> getFeatures() {
		return features;
	}

	/** The features of a document's configuration (Document.getDomConfig()). */
	private static Map<String, Feature> createFeatures() {
		Map<String, Feature> map = newFeatureMap();
		putFeature(map, "element-content-whitespace", true, true, 0);
		putFeature(map, "ignore-unknown-character-denormalizations", true, false, 0);
		return map;
	}

	/** Set when the configuration or the document changed since the last normalization. */
	private boolean changed;

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	/** Strict error checking of the document, which the parser turns off while it builds it. */
	public void setStrictChecking(boolean strict) {
		ownerDoc.setStrictErrorChecking(strict);
	}

	/** Whether the document keeps no schema information (PSVI) on its nodes. */
	public boolean ignoresSchemaInfo() {
		return !getFeature("minetra-psvi");
	}

	public DomConfig(MinetraDocument ownerDoc) {
		this.ownerDoc = ownerDoc;
		// Settings live on the owner document. Defaults are written only when the stored value is
		// below 1, so existing settings are kept.
		if (getSettings() < 1)
			setSettings(getDefaultSettings());
	}

	public MinetraCatalog getCatalog() {
		return ownerDoc.getCatalog();
	}

	public int getSettings() {
		return ownerDoc.getConfigSettings();
	}

	public void setSettings(int configurationSettings) {
		ownerDoc.setConfigSettings(configurationSettings);
	}

	public void setSchemaLocation(String schemaLocation) {
		ownerDoc.setSchemaLocation(schemaLocation);
	}

	@Override
	public String getSchemaNamespace() {
		return ownerDoc.getSchemaLocation();
	}

	@Override
	public String getSchemaLocation() {
		// Location is built from the document's schema ids, not from the value stored by
		// setSchemaLocation.
		return SchemaLocations.joinIds(ownerDoc.getSchemaIds());
	}
}
