/*
 * Resolves schema and other entities for the Xerces parser against a MinetraCatalog. A schema
 * request is keyed by a schema id from SchemaLocations, anything else by its public id. The
 * catalog is tried first, then the configured LSResourceResolver, and when the settings allow it
 * the schema is loaded from the expanded system id or the resolver's input and appended to the
 * catalog. A found document is returned as in-memory text, and errors go through reportError to an
 * error handler or are rethrown.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;

import org.apache.xerces.impl.xs.XSDDescription;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLEntityResolver;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Document;
import org.w3c.dom.ls.LSResourceResolver;

public class SchemaEntityResolver
    implements XMLEntityResolver {
    /**
     * The catalog is taken from config, so this constructor needs a non-null config.
     */
    public SchemaEntityResolver(DOMErrorHandler domerrorhandler,
            AbstractDomConfiguration config) {
        catalog = null;
        this.config = null;
        errorHandler = null;
        catalog = config.getCatalog();
        this.config = config;
        errorHandler = domerrorhandler;
    }

    // NOTE:
    // The config can be null
    public SchemaEntityResolver(DOMErrorHandler domerrorhandler,
            AbstractDomConfiguration config, MinetraCatalog catalog) {
        this.catalog = null;
        this.config = null;
        errorHandler = null;
        this.catalog = catalog;
        this.config = config;
        errorHandler = domerrorhandler;
    }

    public XMLInputSource resolveEntity(XMLResourceIdentifier xmlresourceidentifier) throws XNIException, IOException
    {
    	// An XSDDescription marks a schema request; other identifiers are answered with a DTD
    	// string.
    	boolean useSchemaId = (xmlresourceidentifier instanceof XSDDescription);
        String schemaId = useSchemaId?SchemaLocations.getSchemaId((XSDDescription)xmlresourceidentifier):xmlresourceidentifier.getPublicId();
        String systemId = xmlresourceidentifier.getLiteralSystemId();
        Document document = null;
        String s = null;
        XMLInputSource xmlinputsource = null;
        try
            {
                // When we have a config, see if we need to ignore the catalog
                if (config == null || !config.getBooleanParameter("minetra-ignore-catalog"))
                {
                    // With no config the catalog is always consulted; minetra-ignore-catalog skips
                    // this lookup.
                    document = catalog.findDocumentByName(schemaId, true);
                }
                // lookup resource resolver in the config
                LSResourceResolver lsresourceresolver = config != null ? (LSResourceResolver)config.getParameter("resource-resolver") : null;
                // The resource resolver is asked only after a catalog miss, and only when the
                // config supplies one.
                if (document == null && lsresourceresolver != null)
                {
                    xmlinputsource = DomInputSource.toXmlInputSource(lsresourceresolver.resolveResource(null, xmlresourceidentifier.getNamespace(), xmlresourceidentifier.getPublicId(), systemId, xmlresourceidentifier.getBaseSystemId()));
                }
                // && binds tighter than ||: loading happens with no config, or when
                // minetra-store-schema is set and the catalog is not ignored.
                if (document == null && (config == null || config.getBooleanParameter("minetra-store-schema") && !config.getBooleanParameter("minetra-ignore-catalog")))
                {
                    // create a new schema from the url or from the contents of
                    // the input source
                    if (xmlinputsource == null)
                    {
                        // A malformed expanded system id makes the URL constructor throw, and the
                        // catch below reports it.
                        if (xmlresourceidentifier.getExpandedSystemId() != null)
                        {
                            s = (new URL(xmlresourceidentifier.getExpandedSystemId())).toString();
                        } else
                        {
                            // No system id found, generate error message, except when the context type
                            // of the XSDDescription is 2 (an import).
                            if (useSchemaId && ((XSDDescription)xmlresourceidentifier).getContextType() == 2)
                            {
                                return null;
                            }
                            // For a schema the message names its target namespace, otherwise the
                            // public id used as key.
                            String message = useSchemaId?("targetNamespace \""+((XSDDescription)xmlresourceidentifier).getTargetNamespace()+"\""):schemaId;
                            MinetraException exception = new MinetraException(MinetraException.SCHEMA_NOT_FOUND, message);
                            reportError(exception, exception.getMessage());
                            return null;
                        }
                    }
                    // s is set only when the resolver gave no input source, so the catalog loads
                    // from exactly one of the two.
                    document = catalog.loadSchema(s, xmlinputsource, schemaId);
                    // if the schema was created successfully (no errors) add
                    // it to
                    // the catalog
                    if (document != null)
                    {
                        catalog.appendChild(document);
                    }
                }
            }
            catch(Exception exception1)
            {
                // Exceptions raised inside the try land here, including one rethrown by
                // reportError in the not-found branch, and are reported again with the identifier
                // details from buildErrorMessage.
                reportError(exception1, buildErrorMessage(xmlresourceidentifier, exception1));
            }

        // Return the document text as an XMLInputSource
        if (document != null)
        {
            // Schema requests return the document's XML, other requests its DTD string. Both casts
            // assume the catalog holds those document types.
            String documentText = useSchemaId?((MinetraDocument) document).toXml():(((SchemaDocument) document ).toDtdString());
            String encoding = ((MinetraDocument) document).getEncoding();
            // The requested public, literal and base system ids are kept, and the text is read
            // from memory in the document's own encoding.
            xmlinputsource = new XMLInputSource(xmlresourceidentifier.getPublicId(), xmlresourceidentifier.getLiteralSystemId(), xmlresourceidentifier.getBaseSystemId(), new StringReader(documentText), encoding);
        }
        // Null tells the parser no source was resolved here.
        return xmlinputsource;
    }

    /**
     * An explicit error handler wins over the config's error-handler parameter. A handler receives
     * a DOMError of severity 2 and the exception is not thrown. Without a handler, XNI, I/O and
     * runtime exceptions are rethrown as they are, other exceptions are wrapped, and a null
     * exception is ignored.
     */
    private void reportError(Exception exception, String s) throws XNIException, IOException
    {
        DOMErrorHandler domerrorhandler = null;
        if (errorHandler != null)
        {
            domerrorhandler = errorHandler;
        } else if (config != null)
        {
            domerrorhandler = (DOMErrorHandler)config.getParameter("error-handler");
        }
        if (domerrorhandler != null)
        {
            domerrorhandler.handleError(new DOMErrorImpl((short)2, s, null, exception, null, new DomLocatorImpl(catalog)));
        } else if (exception != null)
        {
            if(exception instanceof XNIException)
            {
                throw (XNIException)exception;
            }else if(exception instanceof IOException)
            {
                throw (IOException)exception;
            }else if(exception instanceof RuntimeException)
            {
                throw (RuntimeException)exception;
            }else
            {
                throw new XniWrappedException(s,exception);
            }
        }
    }

    /**
     * Produces one labelled line per identifier field, adding the target namespace for schema
     * requests and the exception message when there is one. Example: a missing system id shows as
     * "ExpandedSystemId  = null".
     */
    private String buildErrorMessage(XMLResourceIdentifier xmlresourceidentifier, Exception exception1)
    {
        StringBuffer sb=new StringBuffer();
        sb.append("Entity resolver error: ");
        sb.append(new StringBuffer().append("\n BaseSystemId      = ").append(xmlresourceidentifier.getBaseSystemId()).toString());
        sb.append(new StringBuffer().append("\n PublicId          = ").append(xmlresourceidentifier.getPublicId()).toString());
        sb.append(new StringBuffer().append("\n LiteralSystemId   = ").append(xmlresourceidentifier.getLiteralSystemId()).toString());
        sb.append(new StringBuffer().append("\n ExpandedSystemId  = ").append(xmlresourceidentifier.getExpandedSystemId()).toString());
        if(xmlresourceidentifier instanceof XSDDescription)
        {
            sb.append(new StringBuffer().append("\n TargetNamespace   = ").append(((XSDDescription)xmlresourceidentifier).getTargetNamespace()).toString());
        }
        if(exception1!=null)
        {
            sb.append(new StringBuffer().append("\n Exception message = ").append(exception1.getMessage()).toString());
        }
        return new String(sb);
    }

    public MinetraCatalog catalog;
    public AbstractDomConfiguration config;
    public DOMErrorHandler errorHandler;
}
