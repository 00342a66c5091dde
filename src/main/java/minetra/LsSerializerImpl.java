/*
 * Serializes DOM nodes as text for the DOM Load and Save API. write picks an encoding, opens a
 * Writer from the LSOutput's character stream, byte stream or system id, wraps it in a
 * BufferedWriter and hands it to a DomSerializer configured with this object's settings, filter
 * and newline. Streams that openUri opens itself are kept in the output and httpConnection fields
 * so that closeStreams can close them after each write; these fields make an instance hold state
 * for the write in progress. When an error-handler parameter is set, errors are reported to it and
 * write returns false.
 */
package minetra;

import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.error.MinetraException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.as.ASModel;
import org.w3c.dom.as.DOMASWriter;
import org.w3c.dom.ls.LSException;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.w3c.dom.ls.LSSerializerFilter;

/**
 * Serializes DOM nodes to streams, URIs or strings.
 */
public class LsSerializerImpl implements LSSerializer,DOMASWriter {

    /**
     * Defaults to a line feed; setNewLine maps null back to this default.
     */
    private String newLine = "\n";

    /**
     * Null means resolveEncoding falls back to the owner document's encoding.
     */
    private String encoding;

    private LSSerializerFilter filter;

    private final DefaultSerializerConfig domConfig = new DefaultSerializerConfig();

    /**
     * Set only by openUri for http URIs; closeStreams reads the response and then clears it.
     */
    private HttpURLConnection httpConnection = null;

    /**
     * Only writers opened by openUri are recorded here, so closeStreams never closes streams
     * supplied in the caller's LSOutput; those are only flushed.
     */
    private Writer output = null;

    public DOMConfiguration getDomConfig() {
        return domConfig;
    }

    public LSSerializerFilter getFilter() {
        return filter;
    }

    public void setFilter(LSSerializerFilter filter) {
        this.filter = filter;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * Precedence: explicit argument, then this serializer's setting, then the owner document's
     * encoding if it is an MinetraDocumentIf; otherwise null.
     */
    private String resolveEncoding(Node pNode, String pEncoding) {
        String resolved = null;
        if (pEncoding != null)
            resolved = pEncoding;
        else if (getEncoding() != null)
            resolved = getEncoding(); // Method getEncoding implemented in this
                                      // class
        else {
            // A Document has no owner document of its own, so it is used directly.
            Document doc;
            if (pNode instanceof Document)
                doc = (Document) pNode;
            else
                doc = pNode.getOwnerDocument();
            if (doc instanceof MinetraDocumentIf)
                resolved = ((MinetraDocumentIf) doc).getEncoding();
        }
        return resolved;
    }

    public String getNewLine() {
        return newLine;
    }

    public void setNewLine(String newLine) {
        if (newLine == null)
            newLine = "\n";
        this.newLine = newLine;
    }

    /**
     * Open a writer to which the DOM should be serialized
     * 
     * @param pDest output destination
     * @param pEncoding output encoding
     * @return a Writer, or null if no output was specified and an error handler was notified
     * @throws java.io.IOException
     * @throws LSException when there's something wrong with the output
     *             destination
     */
    private Writer openDestination(LSOutput pDest, String pEncoding) throws IOException {
        Writer writer;
        // A character stream takes priority, and any encoding is then ignored because the caller
        // already chose the charset.
        if (pDest.getCharacterStream() != null)
            writer = pDest.getCharacterStream();
        else if (pDest.getByteStream() != null) {
            // With no encoding, UTF-8 is used; every Java platform must support UTF-8, so failure
            // here is treated as an internal error.
            if (pEncoding == null) {
                try {
                    writer = new OutputStreamWriter(pDest.getByteStream(), "UTF-8"); // the default
                } catch (UnsupportedEncodingException uee) {
                    throw new MinetraException(MinetraException.INTERNAL_ERROR, uee);
                }
            } else {
                try {
                    writer = new OutputStreamWriter(pDest.getByteStream(), pEncoding);
                } catch (UnsupportedEncodingException uee) {
                    throw new LSException(LSException.SERIALIZE_ERR,
                            "This encoding is not supported by Java: " + pEncoding);
                }
            }
        } else if (pDest.getSystemId() != null)
            writer = openUri(pDest.getSystemId(), pEncoding);
        else {
            // With no destination at all, a fatal error goes to the handler and null makes write
            // return false; without a handler an LSException is thrown.
            if (domConfig.getParameter("error-handler") != null) {
                DOMError error = new DOMErrorImpl(DOMError.SEVERITY_FATAL_ERROR, "no-output-specified", "no-output-specified",
                        null, null, null);
                ((DOMErrorHandler) domConfig.getParameter("error-handler")).handleError(error);
                return null;
            } else
                throw new LSException(LSException.SERIALIZE_ERR, "no-output-specified on LSOutput");
        }
        return writer;
    }

    private Writer openUri(String uri, String encoding) throws IOException {
        if (encoding == null)
            encoding = "UTF-8";
        // Start with opening the writer...
        OutputStream os;
        // A URI without a colon is opened directly as a local file path.
        if (uri.indexOf(":") != -1) {
            String protocol = uri.substring(0, uri.indexOf(":")).toLowerCase();
            URL url;
            try {
                url = new URL(uri);
            } catch (MalformedURLException mue) {
                throw new LSException(LSException.SERIALIZE_ERR,
                        "The protocol used in the URL is not supported: " + uri + " (" + mue.getMessage() + ")");
            }
            if (protocol.equals("file")) {
                // Percent escapes are decoded, as a file URL is read; a '+' stays a plus.
                String filePath = URLDecoder.decode(new URL(uri).getPath().replace("+", "%2B"), "UTF-8");
                // On Windows the URL path starts with '/' before the drive letter.
                if (System.getProperty("os.name").toLowerCase().startsWith("windows")) {
                    while (filePath.startsWith("/"))
                        filePath = filePath.substring(1);
                }
                os = new FileOutputStream(filePath);
            } else if (protocol.equals("http")) {
                // Output is sent as an HTTP PUT; input is enabled so closeStreams can read the
                // response afterwards.
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.connect();
                os = connection.getOutputStream();
                // Kept so closeStreams can drain the response and disconnect.
                httpConnection = connection;
            } else
                throw new LSException(LSException.SERIALIZE_ERR,
                        "The protocol used in the URL is not supported: " + uri);
        } else
            os = new FileOutputStream(uri);
        Writer resultWriter = null;
        try {
            resultWriter = new OutputStreamWriter(os, encoding);
            // Recorded so closeStreams closes this writer and, through it, the stream opened
            // above.
            output = resultWriter;

        } catch (UnsupportedEncodingException uee) {
            // No writer will own the stream just opened, so it is closed here before the error is
            // thrown.
            os.close();
            throw new LSException(LSException.SERIALIZE_ERR,
                    "This encoding is not supported by Java: " + encoding);
        }
        return resultWriter;
    }

    /**
     * Closing the writer finishes the PUT body; the response is read to the end only when a writer
     * was open, then the connection is dropped. Both fields are reset so the next write starts
     * fresh.
     */
    private void closeStreams() throws IOException {
        boolean writerWasOpen = false;
        if (output != null) {
            writerWasOpen = true;
            output.close();
            output = null;
        }
        if (httpConnection != null) {
            if (writerWasOpen) {
                InputStreamReader ireader = new InputStreamReader(httpConnection.getInputStream());
                BufferedReader in = new BufferedReader(ireader);
                while (in.readLine() != null) {
                    // drain the response
                }
                in.close();
            }
            httpConnection.disconnect();
            httpConnection = null;
        }
    }

    public boolean writeToURI(Node pNode, String pUri) {
        OutputDestination destination = new OutputDestination();
        destination.setSystemId(pUri);
        return write(pNode, destination);
    }

    /**
     * Returns false when no destination is given, when any exception is caught, or when the
     * serializer reports failure; closeStreams runs in every case from the finally block.
     */
    public boolean write(Node pNode, LSOutput pDest) {
        boolean result;
        DOMErrorHandler errorHandler = (DOMErrorHandler) domConfig.getParameter("error-handler");
        try {
            String encoding = resolveEncoding(pNode, pDest.getEncoding());
            Writer writer = openDestination(pDest, encoding);
            if (writer == null)
                return false;
            // Buffered for efficiency, which is why the explicit flush below is needed for caller
            // streams that are never closed here.
            writer = new BufferedWriter(writer);
            // serializeTo resolves the encoding again from the same node and LSOutput value, so
            // the serializer sees the same encoding as the writer above.
            result = serializeTo(writer, pNode, pDest.getEncoding());
            writer.flush();
        } catch (Exception e) {
            result = false;
            if (errorHandler != null) {
                DOMError error = new DOMErrorImpl(DOMError.SEVERITY_ERROR, e.getMessage(), "no-output-specified",
                        e, null, new DomLocatorImpl(pNode));
                errorHandler.handleError(error);
            }
        } finally {
            try {
                closeStreams();
            } catch (IOException ioe) {
                // Cleared even when closing fails, so a later write does not reuse a broken stream
                // or connection.
                output = null;
                httpConnection = null;
                if (errorHandler != null) {
                    DOMError error = new DOMErrorImpl(DOMError.SEVERITY_ERROR, ioe.getMessage(), null, ioe, null,
                            null);
                    errorHandler.handleError(error);
                }
            }
        }
        return result;
    }

    /**
     * UTF-16 is passed because a Java String holds UTF-16, and as an explicit argument it
     * overrides setEncoding. Returns null when the serializer reports failure; an IOException is
     * rethrown as an internal error.
     */
    public String writeToString(Node pNode) {
        StringWriter writer = new StringWriter();
        boolean correct;
        try {
            correct = serializeTo(writer, pNode, "UTF-16");
        } catch (IOException e) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, e);
        }
        String result;
        if (correct)
            result = writer.toString();
        else
            result = null;
        return result;
    }

    /**
     * Synchronized on this instance; each call builds a new DomSerializer from the current config,
     * filter and newline. The cast holds because getDomConfig returns the DefaultSerializerConfig
     * field.
     */
    private synchronized boolean serializeTo(Writer writer, Node pNode, String encoding) throws IOException {
        boolean correct;
        DomSerializer serializer = new DomSerializer(writer, (DefaultSerializerConfig) getDomConfig());
        serializer.setEncoding(resolveEncoding(pNode, encoding));
        serializer.setFilter(getFilter());
        serializer.setNewLine(getNewLine());
        correct = serializer.write(pNode);
        return correct;
    }

    /**
     * Uses this serializer's own encoding setting, which stays null unless setEncoding was called.
     */
    public void writeASModel(OutputStream destination,ASModel model) throws Exception {
    	MinetraCatalog.writeModel(destination,model,getEncoding());
    }
}
