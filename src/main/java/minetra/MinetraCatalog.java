package minetra;

import com.minetra.dom.interfaces.MinetraCatalogIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Entity;
import org.w3c.dom.Node;
import org.w3c.dom.as.ASDOMBuilder;
import org.w3c.dom.as.ASException;
import org.w3c.dom.as.ASModel;
import org.w3c.dom.as.DOMASWriter;
import org.w3c.dom.ls.LSInput;
import org.xml.sax.SAXException;

/**
 * Catalog of a library. Its children are the DTD and XML Schema documents
 * of the library, which are handed out as {@link ASModel}s.
 */
public class MinetraCatalog extends NodeRecord implements MinetraCatalogIf{

	/**
	 * Cache pools are kept per session. Each session gets its own table, keyed by library and
	 * created on first use by getCachePoolFor.
	 */
	private static final SessionLocal<Hashtable<LibraryImpl, DtdCache>> cachePoolsBySession = new SessionLocal<>();
	/**
	 * Grammar pools are kept per session, keyed by catalog, and created on first use by
	 * getGrammarPoolCache.
	 */
	private static final SessionLocal<Hashtable<MinetraCatalog, SchemaGrammarPool>> catalogPoolsBySession = new SessionLocal<>();

	/**
	 * Construct an object representing an existing catalog stored at the given location.
	 */
	public MinetraCatalog(PageHandle page, int slot) {
		super(page, slot);
	}
	
	public static MinetraCatalog create(AbstractSegment segment, LibraryImpl ownerLibrary, int options) {
		MinetraCatalog catalog = createRecord(segment, false, 2, 12, -1L, options);
		catalog.initNamebase(ownerLibrary, false);
		return catalog;
	}

	/**
	 * Creates a new document in this catalog, attached to the same library
	 * as this catalog.
	 *
	 * @return MinetraDocument node
	 */
	public SchemaDocument createDocument() {
		// The new document lives in this catalog's segment and is linked to this catalog before it
		// is registered.
		SchemaDocument document = SchemaDocument.create(getChildSegment(), getNumericId(), false);
		document.setLink(this);
		document.initNamebase(this, false);
		registerNode((MinetraDocument) document);
		return document;
	}

	public MinetraCatalog asCatalog() {
		return this;
	}

	private MinetraCatalog getParentCatalog() {
		MinetraLibraryIf parentOfOwnerLibrary = getOwnerLibrary().getOwnerDomLibrary();
		if (parentOfOwnerLibrary != null) {
			return (MinetraCatalog) parentOfOwnerLibrary.getCatalog();
		} else {
			return null;
		}
	}

    /**
     * Replaces '/' in an id by '>'.
     *
     * @param    input               an id String that may contain '/'
     * @return   String              same id with all '/' replaced by '>'
     */
	public static String encodeId(String input){
        // Null maps to null. Every '/' is replaced, for example "a/b/c" becomes "a>b>c".
        String result=null;
        if( input==null) return result;
        result=input.replace('/', '>');
		return result;
	}

    /** Reverses {@link #encodeId}: replaces '>' by '/'. */
    public static String decodeId(String input){
        // Null maps to null. Every '>' is replaced, for example "a>b>c" becomes "a/b/c".
        String result=null;
        if( input==null) return result;
        result=input.replace('>', '/');
		return result;
	}



    public boolean publicIdExists(String id) {
        return publicIdExists( id, false);
    }


	public boolean idExists(String id, boolean includeHigherLevelCatalogs) {
		// A null id gives false. findDocumentByName encodes the id again, which changes nothing
		// because no '/' is left.
		id = encodeId(id);
		if(id==null) return false;
		return (findDocumentByName(id, includeHigherLevelCatalogs) != null);
	}

	
	public boolean publicIdExists(String id, boolean includeHigherLevelCatalogs) {
		return idExists( id, includeHigherLevelCatalogs);
	}

    /**
	 * Change the publicId  of an already contained target ASModel
     * @param    id                  a String
     * @param    target              an ASModel
     */
	public void setPublicId(String id, ASModel target) {
		// Public ids are stored in encoded form, so lookups by name find them. Cached data for
		// this catalog is dropped after the change.
		id = encodeId(id);
		SchemaDocument containedDoc = unwrapDocument(target);
		containedDoc.setPublicId(id);
		clearCaches();
	}

    /**
	 * Set the system id of an already contained target ASModel.
     * @see #setPublicId
     * @param    id                  a String
     * @param    target              an ASModel
     */
	public void setSystemId(String id, ASModel target) {
		// The system id is stored as given, without encoding.
		SchemaDocument containedDoc = unwrapDocument(target);
		containedDoc.setSystemId(id);
	}
	
	public void setSchemaId(String fileName, ASModel target) {
		// A null file name is rejected with error 100 before the model is unwrapped.
		if (fileName == null)
			throw new MinetraException(MinetraException.INVALID_PARAMETER, "fileName");
		SchemaDocument containedDoc = unwrapDocument(target);
		containedDoc.setSchemaId(fileName);
	}
	


    /**
     * Add an ASModel to this catalog.
     * @param    target              an ASModel
     */
	public void addASModel(ASModel target) {
		SchemaDocument containedDoc = unwrapDocument(target);
		appendChild(containedDoc);
	}

    /**
     * Remove an ASModel from this catalog.
     * @param    target              an ASModel
     */
	public void removeASModel(ASModel target) {
		SchemaDocument containedDoc = unwrapDocument(target);
		// The model may be stored in another catalog; remove it from the catalog that owns it.
		MinetraCatalog ownerCatalog = (MinetraCatalog) containedDoc.getOwnerLibrary();
		ownerCatalog.removeChild(containedDoc);
		// XML Schema models make the owner library update its schema targets after removal.
		// getSchemaType must not return null here.
		if (containedDoc.getSchemaType().equals("http://www.w3.org/2001/XMLSchema"))
			getOwnerLibrary().updateSchemaTargets(this, containedDoc.getSchemaId(), containedDoc.getTargetNamespace());
	}

    /**
     * Get an iterator for all ASModels contained in this catalog
     * @return   Iterator            an iterator for all ASModels contained in this catalog
     */
	public Iterator<ASModel> getASModels() {
		return getASModels(false);
	}
	
	public Iterator<ASModel> getASModels(boolean includeHigerLevelCatalogs) {
		ArrayList<ASModel> result = new ArrayList<>();
		collectModels(result, includeHigerLevelCatalogs);
		return result.iterator();
	}
	
	/**
	 * This catalog's models are added first, then those of each parent catalog in turn. Duplicates
	 * are not filtered out here, unlike in collectIds.
	 */
	public void collectModels(ArrayList<ASModel> result, boolean includeHigerLevelCatalogs) {
		// iterate over all ASmodels in this catalog
		for (SchemaDocument doc = (SchemaDocument) getFirstChildNode(); doc != null; doc = (SchemaDocument) doc.getNextSiblingNode()) {
			result.add(new ASModelImpl(doc.getRootElement(), doc, false /* readonly */));
		}
		if (includeHigerLevelCatalogs) {
			MinetraCatalog parentCatalog = getParentCatalog();
			if (parentCatalog != null) {
				// recursion
				parentCatalog.collectModels(result, includeHigerLevelCatalogs);
			}
		}
	}

    /**
	 * Find the document with the given id in this catalog or in parent catalogs.
     * If it is not found, the default item is looked up instead; failing that,
     * the parent catalog is asked for its default item.
	 *
     * @param    id                  a String
     * @return   Node				 the document found, or null
     */
	public Node findNode(String id) {
		// The lookup order is the id in this and the parent catalogs, then this catalog's default
		// item, then the parent's findNode.
		Node result = findDocumentByName(id, true);
		if (result == null) {
			// id not found. Try find document with name defaultItem
			String defaultId = getDefaultItem();
			result = findDocumentByName(defaultId, true);
			if (result == null) {
				MinetraCatalog parentCatalog = getParentCatalog();
				if (parentCatalog != null) {
					// A null id makes findDocumentByName return null, so the parent goes straight
					// to its own default item and then to its parent's. If no catalog in the chain
					// finds anything, the result is null.
					return parentCatalog.findNode((String) null);
				}
			}
		}
		return result;
	}

	public MinetraDocument findEntry(String name, boolean includeHigherLevelCatalogs) {
		return findDocumentByName(name, includeHigherLevelCatalogs);
	}
	
    /**
     * Find a document in this catalog by its name.
     */
	public SchemaDocument findDocumentByName(String name, boolean includeHigherLevelCatalogs) {
		// A null name finds nothing. Otherwise the name is encoded so that ids containing '/'
		// match the stored names.
		if (name == null) {
			return null;
		} else {
			name = encodeId(name);
			SchemaDocument doc = (SchemaDocument) findChildByName(name);
			if (doc == null && includeHigherLevelCatalogs) {
				MinetraCatalog parentCatalog = getParentCatalog();
				if (parentCatalog != null) {
					// The name passed up is already encoded. Encoding it again in the parent
					// leaves it unchanged.
					return parentCatalog.findDocumentByName(name, includeHigherLevelCatalogs);
				} else {
					return null;
				}
			} else {
				return doc;
			}
		}
	}

	/**
	 * Find a document in this catalog by its id.
	 */
	public MinetraDocument findDocumentById(long id, boolean includeHigherLevelCatalogs) {
		// Search by numeric id. When asked to, it continues up the parent chain until a catalog
		// has no parent.
		MinetraDocument doc = (MinetraDocument) findChildById(id);
		if (doc == null && includeHigherLevelCatalogs) {
			MinetraCatalog parentCatalog = getParentCatalog();
			if (parentCatalog != null) {
				return parentCatalog.findDocumentById(id, includeHigherLevelCatalogs);
			} else {
				return null;
			}
		} else {
			return doc;
		}
	}

	public ASModel getASModelByCatalogId(long id) {
		// Only this catalog is searched.
		MinetraDocument doc = findDocumentById(id, false /* don't look in parents */);
		if (doc != null)
			return new ASModelImpl(doc.getRootElement(), doc, false /* readonly */);
		else
			return null;
	}

	public ASModel getASModelByPublicId(String publicId) {
		return getASModelById(publicId, false);
	}

	public ASModel getASModelByPublicId(String publicId, boolean includeHigherLevelCatalogs) {
		return getASModelById(publicId, includeHigherLevelCatalogs);
	}

	public ASModel getASModelById(String id, boolean includeHigerLevelCatalogs) {
		MinetraDocument doc = findDocumentByName(id, includeHigerLevelCatalogs);
		if (doc != null)
			return new ASModelImpl(doc.getRootElement(), doc, false /* readonly */);
		else if (includeHigerLevelCatalogs) {
			MinetraCatalog parentCatalog = getParentCatalog();
			if (parentCatalog != null) {
				return parentCatalog.getASModelById(id, includeHigerLevelCatalogs);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	public Iterator<String> getPublicIds() {
		return getPublicIds(false);
	}
	
	public Iterator<String> getPublicIds(boolean includeHigherLevelCatalogs) {
		// Public ids are the names of the DTD documents only, that is the REC-xml schema type.
		return getIds("http://www.w3.org/TR/REC-xml", includeHigherLevelCatalogs);
	}
	
	public Iterator<String> getIds(boolean includeHigherLevelCatalogs) {
		ArrayList<String> result = new ArrayList<>();
		collectIds(result, includeHigherLevelCatalogs, null);
		return result.iterator();
	}
	
	public Iterator<String> getIds(String schemaType, boolean includeHigherLevelCatalogs) {
		ArrayList<String> result = new ArrayList<>();
		collectIds(result, includeHigherLevelCatalogs, schemaType);
		return result.iterator();
	}
	
    /**
	 * Collects the names of the documents in the catalog.
	 *
	 * @param result The document names are added to this list
	 * @param includeHigherLevelCatalogs If true then parent catalogs are searched as well
	 * @param schemaType An XML Namespace of the schema type of the required documents. If
	 *           null then all documents are considered.
     */	
	public void collectIds(ArrayList<String> result, boolean includeHigherLevelCatalogs, String schemaType) {
		// A null schemaType means every document counts, whatever its schema type.
		boolean allTypes = schemaType == null;
		// iterate over all ASmodels in this catalog
		for (SchemaDocument doc = (SchemaDocument) getFirstChildNode(); doc != null; doc = (SchemaDocument) doc.getNextSiblingNode()) {
			String id = decodeId(doc.getName());
			// Names are decoded and added only once. A name found in this catalog hides the same
			// name in a parent catalog. The contains check is linear, so large chains cost
			// quadratic time.
			if (id != null && !result.contains(id) && (allTypes || doc.getSchemaType().equals(schemaType))) {
				// only add each document name once
				result.add(id);
			}
		}
		if (includeHigherLevelCatalogs) {
			MinetraCatalog parentCatalog = getParentCatalog();
			if (parentCatalog != null) {
				// recursion
				parentCatalog.collectIds(result, includeHigherLevelCatalogs, schemaType);
			}
		}
	}
		
	/**
	 * Null maps to null. Any other model must be an ASModelImpl, otherwise error 2204 is thrown.
	 */
	private static SchemaDocument unwrapDocument(ASModel target) {
		if (target == null)
			return null;
		// make sure it is a node-based model
		if (!(target instanceof ASModelImpl))
			throw new MinetraException(MinetraException.CATALOG_INCORRECT_VARIABLE);
		Node root = ((ASModelImpl) target).getDocument();
		return (SchemaDocument) root;
	}

	/**
	 * Only SchemaDocument nodes may be children of a catalog.
	 */
	private boolean validateChild(Node node){
		return (node instanceof SchemaDocument);
	}

	public Node appendChild(Node newChild) throws DOMException {
		if( !validateChild(newChild)) {
			throw new MinetraException(MinetraException.CATALOG_INCORRECT_VARIABLE);
		}
		clearCaches();
		return super.appendChild( newChild);
	}

	public Node insertBefore(Node newChild, Node refChild) throws DOMException {
		if( !validateChild(newChild)) {
			throw new MinetraException(MinetraException.CATALOG_INCORRECT_VARIABLE);
		}
		// Cached data for this catalog is cleared before the children change.
		clearCaches();
		return super.insertBefore(newChild, refChild);
	}

	public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
		if( !validateChild(newChild)) {
			throw new MinetraException(MinetraException.CATALOG_INCORRECT_VARIABLE);
		}
		clearCaches();
		return super.replaceChild(newChild, oldChild);
	}

	public Node removeChild(Node oldChild) throws DOMException {
		if( !validateChild(oldChild)) {
			throw new MinetraException(MinetraException.CATALOG_INCORRECT_VARIABLE);
		}
		clearCaches();
		return super.removeChild(oldChild);
	}

    /**
     *
     * @return   ASDOMBuilder          a factory for new ASDOMBuilder objects loading Schemas
     */
	public ASDOMBuilder createASDOMBuilder(){
		return (ASDOMBuilder) createLSParser();
	}

	public DOMASWriter createDOMASWriter(){
        return (DOMASWriter) createLSSerializer();
	}


	public ASModel parseASModel( String uri, String schemaType, AbstractDomConfiguration config) throws ASException, Exception{
		return parseASModel(uri, null, schemaType, config);
	}
	
	public ASModel parseASModel( LSInput dis, String schemaType, AbstractDomConfiguration config) throws ASException, Exception{
		return parseASModel(null, DomInputSource.toXmlInputSource(dis), schemaType, config);
	}

    
	/**
	 * schemaType must not be null (error 100). XML Schemas are appended inside registerSchema, and
	 * DTDs are appended below. Any other type gives ASException code 2.
	 */
	public ASModel parseASModel( String uri, XMLInputSource is, String schemaType, AbstractDomConfiguration config) throws ASException, Exception{
		Assert.notNull(schemaType, 100);
		MinetraDocument result = null;
		if (schemaType.equals("http://www.w3.org/2001/XMLSchema")){
			result = registerSchema(uri, is, null, config);
       	} else if (schemaType.equals("http://www.w3.org/TR/REC-xml")){
			result = parseDtdDocument(uri, is);
			// make DTD accessible through the library
			appendChild(result);
			((SchemaDocument)result).getCatalogId();
		} else{
			throw new ASException((short) 2 , "schema type error");
		}
		return new ASModelImpl( result.getRootElement(), result, false);
	}

	private void clearCaches() {
		getCachePool().clear();
	}

	public DtdCache getCachePool() {
		return getCachePoolFor((LibraryImpl) this);
	}

	/**
	 * Parses a DTD with a {@link MinetraXmlParser}. If a uri is given, it becomes
	 * the system id of the parsed document.
	 *
	 * @return MinetraDocument node containing the DTD
	 * @throws         SAXException  <p> see {@link MinetraXmlParser#parseDtd parseDtd}
	 */
	public MinetraDocument parseDtdDocument( String uri, XMLInputSource is) throws SAXException, XNIException {
		// A null result from parseDtd is returned as is. The system id is only set when a uri was
		// given.
		MinetraXmlParser parser = new MinetraXmlParser(this);
		SchemaDocument dtdDoc = parser.parseDtd(uri, is);
		if(dtdDoc != null && uri != null) {
			// parseDtd accepts the name of a document outside the database
			// Tag that name in the retrieved document
			dtdDoc.setSystemId(uri);
		}
		return dtdDoc;
	}
	
	public MinetraDocument loadSchema(String uri, XMLInputSource is, String schemaId) throws Exception{
		String id = schemaId;
		// A malformed uri fails here, before any document is created.
		URL url = (uri != null)? new URL(uri) : null;
		SchemaDocument result = createDocument();
		result.setSchemaType("http://www.w3.org/2001/XMLSchema");
		MinetraXmlParser parser = new MinetraXmlParser(this);
		parser.setDocument(result);
		result = (SchemaDocument) parser.parse(url, is, 3);
		// Without a uri, the input source must be non-null and supplies the system id.
		String	systemId = (url != null) ? url.toString() : is.getSystemId();
		// Without an explicit schema id, the last path segment of the system id is used as the id.
		if( id == null){
			id = SchemaLocations.lastPathSegment( systemId);
		}
		// The name and the system id end up equal, so the schema can be found by that id.
		result.setName( id);
		result.setSystemId( id);
		if(!validateChild((Node) result)) {
			throw new ASException((short) 2 , "schema type error");
		}
		return result;
	}


	private MinetraDocument registerSchema( String uri, XMLInputSource is, String schemaId, AbstractDomConfiguration config) throws Exception {
		MinetraDocument doc = loadSchema(uri, is, schemaId);

		config.setParameter("minetra-store-schema", Boolean.TRUE);
		// Without a uri, the grammar pool is given the text of the stored schema. The system id
		// and base id of the original source are kept for resolving relative references.
		if( uri == null) {
			// Without a uri, hand the stored schema text to the grammar pool
			String systemId = null;
			String baseURI = null;
			if (is != null) {
				systemId = is.getSystemId();
				baseURI = is.getBaseSystemId();
			}
			is = new XMLInputSource(null, systemId, baseURI, new StringReader(doc.toXml()), null);
		}
		config.getLibrary().getGrammarPoolCache().parseGrammar(uri, is, config);
		// The schema is appended only after parseGrammar returns. If parseGrammar throws, the
		// schema is not appended.
		appendChild(doc);
		return doc;
	}
	
	public static void writeModel(OutputStream destination, ASModel model, String encoding) throws IOException {
		SchemaDocument containedDoc = unwrapDocument(model);
		writeNode(destination, containedDoc, encoding);
	}

	
    /**
	 * Write out any passed XML Node as a String. To be used for documents and
     * document fragments.
     *
     * @param    node                an MinetraDocument or MinetraNode object
     * @param    encoding            specify encoding for XML output
	 * @param destination 			stream where to put data
	 * @throws IOException 
     */
	public static void writeNode(OutputStream destination, Node node, String encoding) throws IOException {
		// A null node writes nothing.
		if(node == null) {
			return;
		}
		String output = "";
		// Documents and entities get an XML declaration
		if( !(node instanceof SchemaDocument) && (node instanceof Document || node instanceof Entity)) {
			// Documents and entities get an XML declaration, except SchemaDocument, which handles
			// its own output below.
			output += "<?xml version=\"1.0\"?>\n\n";
		}
		// Documents holding a DTD are written as DTD text. With an encoding, for example
		// "ISO-8859-1", that text is preceded by <?xml encoding="ISO-8859-1"?>.
		if(node instanceof SchemaDocument && ((SchemaDocument) node).hasDtd()){
			output += ((SchemaDocument) node).toDtdString();
			if( encoding != null) {
				output =  "<?xml encoding=\"" + encoding + "\"?>\n" + output;
			}
		} else {
			StringWriter writer = new StringWriter();
			DomSerializer serializer = new DomSerializer(writer, true);
			serializer.setEncoding(encoding);
			serializer.write(node);
			output += writer.toString();
		}
		byte[] outputBytes;
		// Without an encoding the bytes are UTF-8. An unknown encoding name fails in getBytes with
		// an IOException.
		if( encoding == null) {
			outputBytes = output.getBytes("UTF-8");
		} else {
			outputBytes = output.getBytes(encoding);
		}
		destination.write(outputBytes);
	}

    /**
     * Assigns a generated public id to the document if it has none.
     * <p>The new public id will look like: "-//X-HIVE/Generated Public ID 1//EN"
     * where "1" is the first number, counting from 1, whose id is not yet in use
     *
     * @param    doc                 a  SchemaDocument
     */
    public void assignPublicId(SchemaDocument doc){
		// Numbers are tried from 1 upward, checking this catalog and its parents. If ids 1 and 2
		// are taken, the document gets "-//X-HIVE/Generated Public ID 3//EN".
		if(doc.getPublicId()==null){
			int offset=1;
			// The loop ends only once setPublicId makes getPublicId non-null.
			while( doc.getPublicId()==null){
				String publicId = "-//X-HIVE/Generated Public ID " + offset + "//EN";
				if( findEntry( publicId, true)==null) {
					doc.setPublicId(publicId);
				}
				offset++;
			}
		}
	}


    /**
	 * Get the name of the default catalog item (as a String)
	 *
     * @return   String              default item
     */
	public String getDefaultItem() {
		return readDefaultItem();
	}

	public void storeTrailer(String defaultCatalogItem) {
		setTrailer(defaultCatalogItem);
	}

    /**
     * Set the default item of this catalog
     * @param    item                an ASModel
     */
	public void setDefaultASModel(ASModel item) {
		// A null model clears the default item.
		if (item == null) {
			storeTrailer(null);
		} else {
			SchemaDocument containedDoc = unwrapDocument(item);
			// The model must be found by its catalog id in this catalog or a parent (error 2204).
			// XML Schema models cannot be the default (error 3008).
			String id = containedDoc.getCatalogId();
			// Check if it is in the catalog
			if (!containedDoc.equals(findDocumentByName(id, true))) {
				throw new MinetraException(MinetraException.CATALOG_INCORRECT_VARIABLE);
			} else {
				if (containedDoc.getSchemaType().equals("http://www.w3.org/2001/XMLSchema")) {
					throw new MinetraException(MinetraException.AS_DEFAULT_MODEL_ERROR);
				}
				storeTrailer(id);
			}
		}
	}

    /**
     * Get the default catalog item
     */
	public ASModel getDefaultASModel() {
		// The default item is looked up in parent catalogs too.
		String id = getDefaultItem();
		return getASModelById(id, true);
	}

    
    public Iterator<? extends MinetraDocumentIf> getDocumentsUsingASModel( ASModel item){
        Assert.notNull( item, 100);
    	return new DocumentUsageFinder().iterate( unwrapDocument( item) );
    }

    /**
	 * Get the cache pool of the given catalog for its session.
     */
	public static DtdCache getCachePoolFor(LibraryImpl catalog) {
		// The pool is shared by every caller that passes an equal library within the same session.
		AbstractSession session = catalog.getSession();
		Hashtable<LibraryImpl, DtdCache> poolTable = cachePoolsBySession.getValue(session);
		if (poolTable == null) {
			poolTable = new Hashtable<>();
			cachePoolsBySession.setValue(session, poolTable);
		}
		DtdCache pool = poolTable.get(catalog);
		if (pool == null) {
			pool = new DtdCache();
			poolTable.put(catalog, pool);
		}
		return pool;
	}

	public SchemaGrammarPool getGrammarPoolCache() {
		AbstractSession session = getSession();
		Hashtable<MinetraCatalog, SchemaGrammarPool> poolTable = catalogPoolsBySession.getValue(session);
		if (poolTable == null) {
			poolTable = new Hashtable<>();
			catalogPoolsBySession.setValue(session, poolTable);
		}
		SchemaGrammarPool pool = poolTable.get(this);
		if (pool == null) {
			pool = new SchemaGrammarPool();
			poolTable.put(this, pool);
		}
		return pool;
	}

	public MinetraCatalog getCatalog() {
		return asCatalog();
	}

}
