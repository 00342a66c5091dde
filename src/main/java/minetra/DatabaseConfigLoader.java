package minetra;

import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.MinetraException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * This class can be used to write programs that load a database from an XML configuration file.
 * 
 */
public class DatabaseConfigLoader {

	/**
	 * A null stream turns logging off (see logMessage).
	 */
	private PrintStream log;

	/**
	 * Creates a loader that sends log messages to the supplied PrintStream.
	 */
	public DatabaseConfigLoader(PrintStream log) {
		this.log = log;
	}

	/**
	 * Creates a database as described by the supplied XML configuration file.
	 * 
	 * @param federation
	 *          The federation into which the database will be loaded.
	 * @param databaseName
	 *          The name of the database that will be loaded.
	 * @param adminPwd
	 *          The administrator password used when creating the database.
	 * @param configFile
	 *          The XML configuration file to use for loading the database.
	 */
	public MinetraDatabaseIf loadDatabase(MinetraFederationIf federation,
			String databaseName, String adminPwd, String configFile)
			throws SAXException, IOException {
		// The file is parsed and validated before anything is created, so a file with errors
		// creates nothing.
		Document configDocument = parseConfig(configFile);
		MinetraDatabaseIf database = createDatabase(federation, configDocument,
				databaseName, adminPwd);
		// Segments other than default are added only after the database exists.
		createSegments(database, configDocument);
		return database;
	}

	private void logMessage(String message) {
		if (log != null) {
			log.println(message);
		}
	}

	private MinetraDatabaseIf createDatabase(MinetraFederationIf federation,
			Document configDocument, String databaseName, String adminPwd) {
		// Only the segment with id default shapes the database itself, and the last such element
		// wins. With none, the path stays null and the max size 0.
		NodeList nl = configDocument.getElementsByTagName("segment");
		Element defaultSegmentElement = null;
		String path = null;
		long maxSize = 0;
		for (int i = 0; i < nl.getLength(); i++) {
			Element element = (Element) nl.item(i);
			String id = ((Element) element).getAttribute("id");
			if (id.equals("default")) {
				defaultSegmentElement = element;
				path = ((Element) element).getAttribute("path");
				if ("".equals(path))
					path = null;
				// An absent max-size attribute reads as an empty string, which Long.parseLong
				// rejects with NumberFormatException.
				maxSize = Long.parseLong(((Element) element)
						.getAttribute("max-size"));
				boolean temporary = isTemporary(element);
				if (temporary) {
					throw new MinetraException(MinetraException.INVALID_PARAMETER,
							"default segment cannot be temporary");
				}
			}
		}
		logMessage("Creating segment default");
		logSegmentInfo(path, maxSize);
		MinetraDatabaseIf database = federation.createDatabase(databaseName,
				adminPwd, path, maxSize);
		MinetraSegmentIf defaultSegment = database.getDefaultSegment();
		// File elements inside the default segment element become extra files of the default
		// segment.
		if (defaultSegmentElement != null) {
			NodeList nl2 = defaultSegmentElement.getElementsByTagName("file");
			for (int j = 0; j < nl2.getLength(); j++) {
				Element fileElement = (Element) nl2.item(j);
				addFile(defaultSegment, fileElement);
			}
		}
		return database;
	}

	private void logSegmentInfo(String path, long maxSize) {
		logMessage("Creating database file");
		if (path != null) {
			logMessage("\t- path = " + path);
		}
		logMessage("\t- max size = " + maxSize
				+ (maxSize == 0 ? " (unlimited)" : ""));
	}

	private void logFileInfo(Element element) {
		String filePath = ((Element) element).getAttribute("path");
		long maxSize = Long.parseLong(((Element) element)
				.getAttribute("max-size"));
		logSegmentInfo(filePath, maxSize);
	}

	private void addFile(MinetraSegmentIf segment, Element element) {
		logFileInfo(element);
		String filePath = ((Element) element).getAttribute("path");
		// An empty path attribute is passed on as null.
		if ("".equals(filePath))
			filePath = null;
		long fileMaxSize = Long.parseLong(((Element) element)
				.getAttribute("max-size"));
		segment.addFile(filePath, fileMaxSize);
	}

	private void createSegments(MinetraDatabaseIf database, Document configDocument) {
		NodeList nl = configDocument.getElementsByTagName("segment");
		for (int i = 0; i < nl.getLength(); i++) {
			Element element = (Element) nl.item(i);
			String id = ((Element) element).getAttribute("id");

			// The default segment was already made by createDatabase, so it is skipped here.
			if (!id.equals("default")) {
				String path = ((Element) element).getAttribute("path");
				if ("".equals(path))
					path = null;
				long maxSize = Long.parseLong(((Element) element)
						.getAttribute("max-size"));
				boolean temporary = isTemporary(element);
				logMessage("Creating segment : " + id);
				logFileInfo(element);

				MinetraSegmentIf segment = null;
				if (temporary) {
					segment = database.createTemporaryDataSegment(id, path,
							maxSize);
				} else {
					segment = database.createSegment(id, path, maxSize);
				}

				// getElementsByTagName searches all descendants, not only direct children.
				NodeList nl2 = element.getElementsByTagName("file");
				for (int j = 0; j < nl2.getLength(); j++) {
					Element fileElement = (Element) nl2.item(j);
					addFile(segment, fileElement);
				}
			}
		}
	}

	private boolean isTemporary(Element element) {
		String value = ((Element) element).getAttribute("temporary");
		// Only the values true and 1 mean temporary; any other value, or none, means not
		// temporary.
		return "true".equals(value) || "1".equals(value);
	}

	// statics
	public static Document parseConfig(String configFileLocation)
			throws SAXException, IOException {
		InputSource is = null;

		// should we read the default config file?
		if (configFileLocation == null) {
			is = getDefaultConfigSource();
		} else {
			try {
				// An existing local file becomes a file URL; any other string is used as the
				// system id as given.
				File configFile = new File(configFileLocation);
				if (configFile.exists()) {
					configFileLocation = configFile.toURL().toString();
				}
			} catch (MalformedURLException mue) {
				// ignored: the location is used as given
			}
			is = new InputSource(configFileLocation);
		}

		try {
			// Warnings are collected as well, so even a warning fails the load.
			final List errors = new ArrayList();
			DOMParser parser = new DOMParser();
			parser.setErrorHandler(new ErrorHandler() {

				public void error(SAXParseException arg0) {
					errors.add(arg0);
				}

				public void fatalError(SAXParseException arg0) {
					errors.add(arg0);
				}

				public void warning(SAXParseException arg0) {
					errors.add(arg0);
				}
			});

			// Deferred node expansion is off, so the returned document is fully built.
			parser.setFeature(
					"http://apache.org/xml/features/dom/defer-node-expansion",
					false);
			parser
					.setFeature("http://xml.org/sax/features/validation", true);
			parser.setFeature("http://xml.org/sax/features/namespaces", true);
			// External entities are not loaded.
			parser.setFeature(
					"http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature(
					"http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature(
					"http://apache.org/xml/features/validation/schema", true);
			parser
					.setFeature(
							"http://apache.org/xml/features/validation/schema-full-checking",
							true);
			// Documents without a namespace are validated against minetra-clustering.xsd, which the
			// entity resolver below serves from the classpath.
			parser
					.setProperty(
							"http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation",
							"minetra-clustering.xsd");
			parser.setEntityResolver(new EntityResolver() {

				public InputSource resolveEntity(String publicId, String systemId) {
					// Any system id containing the schema name gets the bundled schema; returning
					// null lets the parser resolve other entities itself.
					if (systemId.indexOf("minetra-clustering.xsd") != -1) {
						return getSchemaInputSource();
					}
					return null;
				}

			});
			parser.parse(is);
			// All collected problems are reported together, after parsing ends.
			if (errors.size() > 0) {
				throw new ClusterConfigException(errors);
			}
			return parser.getDocument();
		} catch (ClusterConfigException xcce) {
			// rethrow it
			throw xcce;
		}
	}

	private static InputSource loadResource(String resourceName) {
		// resolve the resource relative to this class
		InputStream is = ClassLiteral.getClass("minetra/DatabaseConfigLoader").getResourceAsStream(resourceName);
		if (is == null)
			throw new MinetraException(MinetraException.INTERNAL_ERROR,
					"Could not find resource " + resourceName);
		return new InputSource(is);
	}

	private static InputSource getSchemaSource() {
		InputSource source = loadResource("/com/minetra/util/minetra-clustering.xsd");
		// The system id gives the parser a base for resolving references within the schema.
		source.setSystemId("/com/minetra/util/minetra-clustering.xsd");
		return source;
	}

	private static InputSource getDefaultConfigSource() {
		// TODO this location is slightly harcoded
		return DatabaseConfigLoader
				.loadResource("/com/minetra/util/default-clustering.xml");
	}

	public static InputSource getSchemaInputSource() {
		return getSchemaSource();
	}

}
