package minetra;

import java.util.Map;

import org.w3c.dom.DOMConfiguration;

public class DomConfig extends DomConfiguration2 implements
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

	public DomConfig(MinetraDocument ownerDoc) {
		this.ownerDoc = ownerDoc;
		// Settings live on the owner document. Defaults are written only when the stored value is
		// below 1, so existing settings are kept.
		if (getSettings() < 1)
			setSettings(getDefaultSettings());
	}

	public MinetraCatalog getSchemaType() {
		return ownerDoc.getCatalog();
	}

	public int getSettings() {
		return ownerDoc.getSettings();
	}

	public void setSettings(int configurationSettings) {
		ownerDoc.setSettings(configurationSettings);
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
