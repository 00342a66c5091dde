package minetra;

import java.io.IOException;
import java.io.Reader;

import org.apache.xerces.xni.parser.XMLInputSource;
import org.w3c.dom.DOMException;
import org.w3c.dom.ls.LSInput;

/**
 * Holds one LSInput. Each content setter clears the other two sources first, so at most one of
 * byte stream, character stream and string data is non-null.
 */
public class DomInputSource implements LSInput {

    // Only one of the data sources is kept at a time.
    private void clearStreams() {
            // Called before every content setter assigns its field. Passing null to a setter
            // therefore leaves no content source at all.
            byteStream=null;
            characterStream=null;
            stringData=null;
    }

    /**
     * Returns the 'certifiedText'.
     *
     * @return boolean
     */
    public boolean getCertifiedText() {
        return certifiedText;
    }

    /**
     * Sets the 'certifiedText'.
     *
     * @param newCertifiedText The 'certifiedText' to set
     */
    public void setCertifiedText(boolean newCertifiedText) {
        certifiedText = newCertifiedText;
    }

    private boolean certifiedText;

    private java.io.InputStream byteStream=null;
    /**
     * A byte stream containing the content of the document to be parsed.
     *
     * @return The 'byteStream'.
     */
    public java.io.InputStream getByteStream() {
        return byteStream;
    }

    /**
     * Sets the 'byteStream'.
     *
     * @param newByteStream The 'byteStream' to set
     */
    public void setByteStream(java.io.InputStream newByteStream) {
        clearStreams();
        byteStream = newByteStream;
    }

    private java.io.Reader characterStream=null;
    /**
     * A character stream containing the content of the document to be parsed.
     *
     * @return The 'characterStream'.
     */
    public java.io.Reader getCharacterStream() {
        return characterStream;
    }

    /**
     * Sets the 'characterStream'.
     *
     * @param newCharacterStream The 'characterStream' to set
     */
    public void setCharacterStream(Reader newCharacterStream) {
        clearStreams();
        characterStream = newCharacterStream;
    }

    private String stringData=null;
    /**
     * A string containing the content of the document to be parsed.
     *
     * @return The 'stringData'.
     */
    public String getStringData() {
        return stringData;
    }

    /**
     * Sets the 'stringData'.
     *
     * @param newStringData The 'stringData' to set
     */
    public void setStringData(String newStringData) {
        clearStreams();
        stringData = newStringData;
    }

    private String encoding=null;
    /**
     * The character encoding of the entity content.
     *
     * @return The 'encoding'.
     */
    public String getEncoding() {
        return encoding;
    }

    /**
     * Sets the 'encoding'.
     *
     * @param newEncoding The 'encoding' to set
     */
    public void setEncoding(String newEncoding) {
        encoding = newEncoding;
    }

    private String publicId=null;
    /**
     * The public identifier of the entity content.
     *
     * @return The 'publicId'.
     */
    public String getPublicId() {
        return publicId;
    }

    /**
     * Sets the 'publicId'.
     *
     * @param newPublicId The 'publicId' to set
     */
    public void setPublicId(String newPublicId) {
        publicId = newPublicId;
    }

    private String systemId=null;
    /**
     * The system identifier. It may be relative to the base URI.
     *
     * @return The 'systemId'.
     */
    public String getSystemId() {
        return this.systemId;
    }

    /**
     * Sets the 'systemId'.
     *
     * @param newSystemId The 'systemId' to set
     */
    public void setSystemId(String newSystemId) {
        systemId = newSystemId;
    }

    private String baseURI=null;
    /**
     * The base URI of the resource being parsed.
     *
     * @return The 'baseURI'.
     */
    public String getBaseURI() {
        return baseURI;
    }

    /**
     * Sets the 'baseURI'.
     *
     * @param newBaseURI The 'baseURI' to set
     */
    public void setBaseURI(String newBaseURI) {
        baseURI = newBaseURI;
    }

    /**
     * Read all data out of a DOMInputSource to a DOMString
     * @param dis DOMInputSource to read from
     * @return data as a DOMString
     * @throws DOMException if the input source has no data source at all
     * @throws IOException
     */
    public static String readStringData(LSInput dis) throws DOMException,
            IOException {
        // Sources are tried in this order: string data, character stream, byte stream, then
        // systemId. Inputs from other LSInput implementations may carry several sources, and only
        // the first one found is read.
        java.io.Reader r;
        java.io.InputStream opened=null;
        if (dis.getStringData() != null) {
            return dis.getStringData();
        }
        if (dis.getCharacterStream() != null) {
            r=dis.getCharacterStream();
        } else if (dis.getByteStream() != null) {
            r=openReader(dis.getByteStream(), dis.getEncoding());
        } else {
            // Attempt to resolve systemId, since we have nothing local
            String systemId = resolveSystemId(dis.getBaseURI(), // base
                    dis.getSystemId(), // systemId
                    false); // no dummy
            // No dummy name is requested, so a missing systemId gives null here and this
            // exception. A null baseURI gives the same result when the systemId is null.
            if (systemId == null) {
                throw new DOMException(DOMException.SYNTAX_ERR,
                        "This inputsource contains no data-source");
            }
            // A relative result cannot form a URL and throws MalformedURLException, an
            // IOException. This happens, for example, when baseURI is null and systemId is
            // "a/b.xml".
            java.net.URL url=new java.net.URL(systemId);
            java.io.InputStream is=url.openStream();
            opened=is;
            try {
                r=openReader(is, dis.getEncoding());
            } catch (IOException e) {
                is.close();
                throw e;
            }
        }
        // Reads in chunks of up to 1024 chars until read returns -1, so the whole source is
        // consumed.
        StringBuffer result=new StringBuffer();
        char[] buf=new char[1024];
        try {
            int l=r.read(buf);
            while (l!=-1) {
                result.append(buf,0,l);
                l=r.read(buf);
            }
        } finally {
            if (opened!=null) {
                opened.close();
            }
        }
        return result.toString();
    }

    // Create a Reader from an InputStream with encoding.
    private static Reader openReader(java.io.InputStream is,String encoding) throws IOException {
        // Bytes with no declared encoding are decoded as UTF-8. An unknown encoding name throws
        // UnsupportedEncodingException, which is an IOException.
        if (encoding==null) {
            return new java.io.InputStreamReader(is,"UTF-8");
        } else {
            return new java.io.InputStreamReader(is,encoding);
        }
    }

    /**
     * INTERNAL convert DOMInputsource to XMLInputSource
     */
    public static XMLInputSource toXmlInputSource(LSInput dis) {
        // Null input gives null. The checks run in the order bytes, characters, string. A later
        // match overwrites both the character stream and the encoding, so any source with
        // characters or a string ends up labelled "UTF-16".
        if (dis == null) {
            return null;
        }
        XMLInputSource is = new XMLInputSource(dis.getPublicId(), dis
                .getSystemId(), dis.getBaseURI());
        if (dis.getByteStream() != null) {
            is.setByteStream(dis.getByteStream());
            is.setEncoding(dis.getEncoding());
        }
        if (dis.getCharacterStream() != null) {
            is.setCharacterStream(dis.getCharacterStream());
            is.setEncoding("UTF-16");
        }
        if (dis.getStringData() != null) {
            // String data replaces any character stream set just above, matching the precedence in
            // readStringData.
            is.setCharacterStream(new java.io.StringReader(dis.getStringData()));
            is.setEncoding("UTF-16");
        }
        return is;
    }

    /**
     * Resolve a systemId for the given baseURI.<br>
     *
     * The returned URL is based on the baseURI, but contains some additional
     * features:
     * <ol>
     * <li>If _systemId_ is null, and _createDummy_ is false, the returned
     *     systemId will be null.<br>
     *     If _systemId_ is null but _createDummy_ is true, baseURI is postfixed
     *     with "/dummy.xml", and returned as systemId.<br>
     *            If _baseURI_ doesn't end with a '/' character, it is added.<br>
     * <li>If _systemId_ is an absolute url, it is returned.<br>
     * <li>If _systemId_ is not absolute, it is prefixed with _baseURI_.<br>
     *            If _systemId_ starts with a separator ("/"), this separator is
     *            removed, but the _baseURI_  is not stripped.<br>
     * </ol>
     *
     * @param baseURI
     *            the baseURI (should end/will receive a "/" ) that the systemId
     *            is based on
     * @param systemId
     *            a systemId that possibly must be resolved against the base-uri
     * @param createDummy
     *            create dummy docpid if systemId is null?
     * @return the resolved uri, or null if there is nothing to resolve
     */
    public static String resolveSystemId(String baseURI, String systemId,
            boolean createDummy) {
        // Examples: base "db/lib" with systemId "/doc.xml" gives "db/lib/doc.xml". Base "db/lib/"
        // with "doc.xml" gives the same. No ".." handling or segment stripping is done. With a
        // null baseURI the systemId is returned as is, even when it is relative or null, and
        // createDummy is ignored.
        final String DUMMY_FILE_NAME = "dummy.xml";
        String result;
        if (baseURI == null) {
            // baseURI null -> return systemId
            result = systemId;
        } else {
            // append "/" when not ending with "/"
            if (!baseURI.endsWith("/")) {
                baseURI += "/";
            }
            if (systemId != null) {
                if (isAbsoluteUrl(systemId)) {
                    result = systemId;
                } else {
                    // strip systemId separator
                    if (systemId.startsWith("/")) {
                        systemId = systemId.substring(1);
                    }
                    result = baseURI + systemId;
                }
            } else if (createDummy) {
                result = baseURI + DUMMY_FILE_NAME;
            } else {
                result = null;
            }
        }
        return result;
    }

    /** Super-simple check for an absolute url. */
    private static boolean isAbsoluteUrl(String url) {
        // Backslashes count as slashes, so "C:\dir\f.xml" is checked as "C:/dir/f.xml". There ":/"
        // is at 1 and the first "/" at 2, so it is absolute.
        url = url.replace('\\', '/');
        if (url.indexOf(":/") != -1) {
            // The colon must come before any other slash. "x:/y" gives 1 < 2, which is absolute.
            // "a/b:/c" gives 3 < 1, which is not. A string without ":/", such as "mailto:x", is
            // never absolute.
            return url.indexOf(":/") < url.indexOf("/");
        }
        return false;
    }

}
