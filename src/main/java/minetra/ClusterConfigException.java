/*
 * Unchecked exception that carries the SAX parse errors found while reading a clustering
 * configuration. getMessage adds a five-line block for each error after the fixed base text: line,
 * column, public id, system id and message.
 */
package minetra;

import java.util.List;

import org.xml.sax.SAXParseException;

public class ClusterConfigException extends  RuntimeException {

    private List<SAXParseException> errors;

    public ClusterConfigException(List<SAXParseException> errors) {
        super("Error(s) in clustering configuration");
        this.errors = errors;
    }

    private String formatException(SAXParseException t) {
        String msg = new StringBuffer()
            .append("Line:        " ).append(t.getLineNumber()).append("\n")
            .append("Column:      " ).append(t.getColumnNumber()).append("\n")
            .append("Public Id:   " ).append(t.getPublicId()).append("\n")
            .append("System Id:   " ).append(t.getSystemId()).append("\n")
            .append("Message:     " ).append(t.getMessage()).append("\n")
            .toString();
        return msg;  
    }

    private String formatErrors(List<SAXParseException> errors) {
        StringBuffer sb = new StringBuffer();
        // A null list makes this loop throw NullPointerException. An empty list leaves only the
        // base text followed by " : ".
        for (SAXParseException spe : errors) {
            sb.append(formatException(spe));    
        }
        return sb.toString();
    }

    /**
     * The base message from the constructor comes first, then the separator, then every error
     * block in list order.
     */
    public String getMessage() {
        return new StringBuffer()
            .append(super.getMessage())
            .append(" : ")
            .append(formatErrors(errors))
            .toString();
    }
}
