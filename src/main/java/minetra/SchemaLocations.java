/*
 * Utilities that turn schema location strings into schema ids, meaning the text after the last
 * '/', and match them with a catalog. resolveSchemaLocations looks each id up, loads missing
 * schemas, and sorts the found ones by target namespace into two location strings.
 * collectSchemaIds gathers ids from a document's root xsi attributes and from its stored schema
 * location. readSchemaLocationAttrs reads both attributes and maps empty values to null.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.xerces.impl.XMLEntityManager;
import org.apache.xerces.impl.xs.XSDDescription;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Element;
import org.w3c.dom.ls.LSResourceResolver;

public class SchemaLocations {

	/**
	 * @param uri something like "file:///e:/examples/schema/POrder.xsd"
	 * @return last segment. When param is malformed will still return the (empty) last
	 *         segment. Any query parameter string or fragment identifier will reside in the
	 *         last segment.
	 */
	public static String lastPathSegment(String uri) {
		// "a/b/c.xsd" gives "c.xsd", text without '/' is returned whole, and a trailing '/' gives
		// "".
		if (uri != null) {
			int lastIndex = uri.lastIndexOf('/');
			if (lastIndex == -1)
				return uri;
			else
				return uri.substring(lastIndex + 1);
		} else
			return null;
	}

	public static String[] lastSegments(String schemaLocation) {
		if (schemaLocation == null)
			return new String[0];
		// Splits on spaces only, so tabs and newlines stay inside tokens; an empty or all-space
		// string gives an empty array.
		StringTokenizer tokenizer = new StringTokenizer(schemaLocation, " ");
		final int numTokens = tokenizer.countTokens();
		if (numTokens == 0)
			return new String[0];
		final String[] result = new String[numTokens];
		for (int k = 0; k < numTokens; k++) {
			result[k] = lastPathSegment(tokenizer.nextToken());
		}
		return result;
	}

	/**
	 * Joins with single spaces, so ["a", "b"] gives "a b"; an empty collection gives null rather
	 * than "".
	 */
	public static String joinIds(final Collection schemaIds) {
		StringBuffer sb = new StringBuffer();
		Iterator i = schemaIds.iterator();
		for (int k = 0; k < schemaIds.size(); k++) {
			if (k > 0) {
				sb.append(' ');
			}
			sb.append(i.next());
		}

		return sb.length() > 0 ? sb.toString() : null;
	}

	public static String getSchemaId(final XSDDescription description) {
		// A non-empty public id wins; otherwise the literal system id is used, then the first
		// location hint, and the chosen value is reduced to its last segment; with none of these,
		// the result is null.
		String publicId = description.getPublicId();
		if (publicId != null && !publicId.equals("")) {
			return publicId;
		}

		String systemId = description.getLiteralSystemId();

		if (systemId == null && description.getLocationHints() != null) {
			systemId = description.getLocationHints()[0];
		}

		return lastPathSegment(systemId);
	}

	/**
	 * Returns a two-element array: the no-namespace schema locations and the
	 * namespace/location pairs; an entry is null when nothing was found for it.
	 */
	public static String[] resolveSchemaLocations(MinetraCatalog catalog, String schemaLocation, String baseURI,
			AbstractDomConfiguration config) {
		SchemaDocument schemaDoc;
		String[] locations = new String[2];

		StringBuffer noNamespaceLocation = null;
		StringBuffer namespaceLocation = null;

		if(schemaLocation != null) {
			// Without an error handler, failures throw; with one, they are reported and the
			// remaining tokens are still processed.
			DOMErrorHandler errorHandler = (DOMErrorHandler) config.getParameter("error-handler");
			StringTokenizer tokenizer = new StringTokenizer(schemaLocation, " ");
			while(tokenizer.hasMoreTokens()) {
				String completeSchemaId = tokenizer.nextToken();
				String schemaId = lastPathSegment(completeSchemaId);
				// Lookup uses only the last segment, so two locations ending in the same file name
				// find the same catalog entry.
				schemaDoc = (SchemaDocument) catalog.findDocumentByName(schemaId, true);

				String expandedSystemId = null;
				XMLInputSource inputSource = null;

				if(schemaDoc == null) {
					try {
						// With a resource resolver, the input source comes from it and
						// expandedSystemId stays null; otherwise the id is expanded against
						// baseURI and inputSource stays null.
						if(config.getParameter("resource-resolver") != null) {
							LSResourceResolver userEntityResolver = (LSResourceResolver) config.getParameter("resource-resolver");
							inputSource = DomInputSource.toXmlInputSource(userEntityResolver.resolveResource(null, null, null, completeSchemaId, baseURI));
						}
						else
							expandedSystemId = XMLEntityManager.expandSystemId(completeSchemaId,
									(String) baseURI, false);
						schemaDoc = (SchemaDocument) catalog.loadSchema(expandedSystemId, inputSource, schemaId);
						if(schemaDoc != null) {
							// A loaded schema is added to the catalog only when the catalog is not
							// ignored and storing is enabled.
							if(!config.getBooleanParameter("minetra-ignore-catalog") && config.getBooleanParameter("minetra-store-schema")) {
								catalog.appendChild(schemaDoc);
							}
						} else {
							String message = "fileName \"" + schemaId + "\"";
							MinetraException xe = new MinetraException(MinetraException.SCHEMA_NOT_FOUND, message);
							if(errorHandler == null)
								throw(xe);
							else
								errorHandler.handleError(new DOMErrorImpl(DOMError.SEVERITY_ERROR, message, null, xe, null, new DomLocatorImpl(schemaLocation,0,0)));
						}
					} catch(final Exception e) {
						// This also catches the SCHEMA_NOT_FOUND exception thrown above when no
						// handler is set, which then surfaces wrapped in an INVALID_PARAMETER
						// exception.
						String message = "Unable to load schema with URL  \"" + schemaId + "\"";
						if(errorHandler == null)
							throw new MinetraException(MinetraException.INVALID_PARAMETER, e, message);
						else
							errorHandler.handleError(new DOMErrorImpl(DOMError.SEVERITY_ERROR, message, null, e, null, new DomLocatorImpl(schemaLocation,0,0)));
					}
				}

				// Each location string holds the complete token, not the id; for "a.xsd" without a
				// namespace and "b.xsd" in "urn:x", the result is {"a.xsd", "urn:x b.xsd"}.
				if(schemaDoc != null) {
					String targetNamespace = schemaDoc.getTargetNamespace();
					// a schema without target namespace goes to the no-namespace locations,
					// otherwise a namespace/location pair is added
					if(targetNamespace == null) {
						if(noNamespaceLocation == null)
							noNamespaceLocation = new StringBuffer();
						else
							noNamespaceLocation.append(' ');
						noNamespaceLocation.append(completeSchemaId);
					} else {
						if(namespaceLocation == null)
							namespaceLocation = new StringBuffer();
						else
							namespaceLocation.append(' ');
						namespaceLocation.append(targetNamespace);
						namespaceLocation.append(' ');
						namespaceLocation.append(completeSchemaId);
					}
				}
			}
		}

		// Entries with no matching schema stay null.
		if(noNamespaceLocation != null) {
			locations[0] = new String(noNamespaceLocation);
		}
		if(namespaceLocation != null) {
			locations[1] = new String(namespaceLocation);
		}

		return locations;
	}

	/**
	 * Returns the ids (last path segments) of all schemas referenced by the
	 * given document.
	 */
	public static Collection<String> collectSchemaIds(MinetraDocument document) {

		// Collect the ids from both the noNamespaceSchemaLocation and the
		// schemaLocation attributes.

		HashMap<String, String> ids = new HashMap<String, String>();
		// Keyed by namespace, with null for no namespace, so a later id for the same namespace
		// replaces an earlier one.
		StringTokenizer tokenizer = null;
		ElementImpl elem = document.getRootElement();
		if(elem != null) {
			String[] values = readSchemaLocationAttrs(elem);
			if(values[0] != null) {
				ids.put(null, lastPathSegment(values[0]));
			}

			if(values[1] != null) {
				tokenizer = new StringTokenizer(values[1], " ");
				while(tokenizer.hasMoreTokens()) {
					String uri = tokenizer.nextToken();
					// schemaLocation must hold namespace and location pairs, so an odd token count
					// throws.
					if(tokenizer.hasMoreTokens()) {
						ids.put(uri, lastPathSegment(tokenizer.nextToken()));
					} else {
						throw new MinetraException(
								MinetraException.SCHEMA_LOCATION_ERROR,
								"use noNamespaceSchemaLocation attribute when declaring location without namespace");
					}
				}
			}
		}

		// Also include the schemas of the document's stored schema location.
		String schemaLocation = document.getSchemaLocation();
		// Stored locations count only when isSchemaAware() is non-null. Load failures are
		// swallowed, and the id goes under "minetra.unknown.uri" plus the current map size, a key
		// not yet in the map, so each one is kept.
		if(schemaLocation != null && document.getDocumentElement() != null) {
			tokenizer = new StringTokenizer(schemaLocation, " ");
			while(tokenizer.hasMoreTokens()) {
				String completeId = tokenizer.nextToken();
				String schemaId = lastPathSegment(completeId);
				MinetraCatalog catalog = document.getCatalog();
				SchemaDocument schemaDoc = (SchemaDocument) catalog.findDocumentByName(schemaId, true);
				if(schemaDoc == null) {
					try {
						// Load errors are ignored here; the id is still recorded below.
						schemaDoc = (SchemaDocument) catalog.loadSchema(completeId, (XMLInputSource) null, schemaId);
					} catch (Exception e) { }
				}
				if(schemaDoc == null)
					ids.put("minetra.unknown.uri" + ids.size(), schemaId);
				else
					ids.put(schemaDoc.getTargetNamespace(), schemaId);
			}
		}

		return ids.values();
	}

	/**
	 * Index 0 holds noNamespaceSchemaLocation and index 1 holds schemaLocation; a missing
	 * attribute reads as "" under DOM and becomes null.
	 */
	public static String[] readSchemaLocationAttrs(Element elem) {
		String[] values = new String[2];
		String value = elem.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance",
				"noNamespaceSchemaLocation");
		values[0] = value.equals("") ? null : value;
		value = elem.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation");
		values[1] = value.equals("") ? null : value;
		return values;
	}

}
