package minetra;

import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;

import java.net.URL;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSParser;

/**
 * The document() function: resolves a path or URL to a document, or to the documents of a library.
 */
public class DocumentResolver implements FunctionDefinition
{

  /**
   * Result of document(): iterates the readable documents under the resolved node.
   */
  private class XFDocumentResult extends SequenceResult
  {

    private int line;

    private SequenceResult sourceResult;

    private MinetraLibraryChildIf resolved;

    private MinetraLibraryChildIf current;

    private boolean empty = false;

    private boolean includeEmbedded = false;

    /**
     * Evaluates the argument and resolves its string value to a document or library.
     */
    public XFDocumentResult(QueryContext context, ExpressionBase arg)
    {
      super(context);
      this.line = arg.getSourceLine();
      this.sourceResult = arg.evaluate(context, true);

      // Setting 5, when present, decides whether advance also stops at nodes of type 203.
      String settingValue = arg.getSetting().findValue(5);
      if (settingValue != null)
      {
        this.includeEmbedded = SchemaValues.toBoolean(settingValue);
      }

      XPathValue value = sourceResult.getValue();
      if (value == null)
      {
        this.empty = true;
      }
      else
      {
        String path = value.asString();
        this.resolved = (MinetraLibraryChildIf)resolveDocument(path, context, line);
        // A null current makes the first nextValue start at resolved itself.
        current = null;
      }
    }

    /**
     * Returns the next document, or null when the argument was empty or all documents were returned.
     */
    public XPathValue nextValue()
    {
      if (empty)
      {
        return null;
      }
      current = advance(current);
      return (XPathValue)current;
    }

    /**
     * Result flags: a single document has one flag more than a library.
     */
    public int getFlags()
    {
      if (resolved == null || resolved.getNodeType() == Node.DOCUMENT_NODE)
      {
        return 15;
      }
      else
      {
        return 7;
      }
    }

    /**
     * Finds the next readable document (or, when enabled, embedded node) under the resolved node,
     * in tree order.
     */
    private MinetraLibraryChildIf advance(MinetraLibraryChildIf node)

    {
      // Each pass climbs from node to its next sibling, going up through owner libraries when a
      // level runs out. It then descends through first children until a readable document is
      // found, or a type 203 node when that is enabled. The library of node is kept as the walk
      // goes, as an unreadable node may not be asked for it.
      MinetraLibraryChildIf library = node == null ? null : node.getOwnerLibrary();
      while (true)
      {
        MinetraLibraryChildIf helper;
        if (node == null)
        {
          helper = this.resolved;
        }
        else
        {
          do
          {
            // This check comes before the sibling step, so the walk never leaves the subtree of
            // resolved and ends with null there.
            if (node.equals(this.resolved))
            {
              return null;
            }
            helper = (MinetraLibraryChildIf)node.getNextSibling();
            if (helper == null)
            {
              node = library;
              library = node.getOwnerLibrary();
            }
          }
          while (helper == null);
        }
        do
        {
          node = helper;
          // An unreadable node is skipped along with its whole subtree: the break returns to the
          // outer loop, which moves on to its next sibling.
          if (!node.getAuthority().isReadable())
          {
            break;
          }
          if (node.getNodeType() == Node.DOCUMENT_NODE)
          {
            return node;
          }

          if (includeEmbedded && node.getNodeType() == 203)
          {
            return node;
          }
          // A readable node of another type with no children also ends this descent, and the outer
          // loop continues after it.
          helper = (MinetraLibraryChildIf)node.getFirstChild();
          if (helper != null)
          {
            library = node;
          }
        }
        while (helper != null);
      }
    }

    public LibraryImpl getLibrary()
    {
      if (resolved != null && resolved.getNodeType() == 201)
      {
        return (LibraryImpl)resolved;
      }
      else
      {
        return null;
      }
    }

  }

  public SequenceTypeInfo getSignature()
  {
    return new SequenceTypeInfo((short)506, (short)1);
  }

  public SequenceResult evaluate(ParseLocation info, QueryContext context, boolean ordered, ExpressionBase[] args)
  {
    return new XFDocumentResult(context, args[0]);
  }

  public boolean acceptsArgCount(int argc)
  {
    return argc == 1;
  }

  public static MinetraLibraryChildIf resolveDocument(String path, QueryContext context, int line)
  {
    // A leading slash means a path from the root library. No colon, or a slash before the first
    // colon, means a relative path. An "minetra:" prefix is stripped and the rest is resolved
    // relatively. Anything else is parsed as a URL. For example, "a/b:c" is relative and
    // "file:x.xml" is a URL.
    if (path.startsWith("/"))
    {
      // absolute path, use resolver
      return (resolveLibraryPath(path, context, line));
    }
    else
    {
      int colon = path.indexOf(':');
      if (colon == -1 || path.lastIndexOf('/', colon) >= 0)
      {
        // no protocol or colon after a slash, this is relative
        return (resolveRelative(path, context, line));
      }
      else if (path.startsWith("minetra:"))
      {
        return (resolveRelative(path.substring("minetra:".length()), context, line));
      }
      return (resolveUrl(path, context, line));
    }
  }

  /**
   * This is a real URL.
   */
  private static MinetraLibraryChildIf resolveUrl(String path, QueryContext context, int line)
  {
    try
    {
      // first see if we already have this one, cache them
      Map urlmap = context.getDocumentCache();
      URL url = new URL(path);
      // Each URL is parsed at most once per context. A repeat returns the cached node without
      // parsing again.
      Object value = urlmap.get(url);
      if (value != null)
      {
        return ((MinetraLibraryChildIf)value);
      }

      AbstractSession session = context.getSession();
      MinetraDocumentIf document = session.createTemporaryDocument();

      DOMImplementationLS impl = (DOMImplementationLS) session.getTemporaryDOMImplementation();
      LSInput lsinput = impl.createLSInput();
      lsinput.setSystemId(url.toString());
      LSParser parser = impl.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null);
      // The parsed content replaces the children of the session's root document, and that document
      // is what gets cached and returned.
      parser.parseWithContext(lsinput, document, LSParser.ACTION_REPLACE_CHILDREN);

      urlmap.put(url, document);
      return document;
    }
    catch (Exception exc)
    {
      // Any failure, a malformed URL included, is reported as not found, with the cause attached.
      throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, exc, "line " + line + ": " + "document(\"" + path
          + "\") could not be found");
    }
  }

  /**
   * This is just a relative path... probably.
   */
  private static MinetraLibraryChildIf resolveRelative(String path, QueryContext context, int line)
  {
    if (!path.startsWith("/"))
    {
      String baseUri = context.getStaticContext().getBaseUri();
      if (baseUri != null)
      {
        // For example, base "/lib" and path "doc" give "/lib/doc". With no base URI, the path
        // stays relative to the context node.
        if (!baseUri.endsWith("/"))
        {
          baseUri = baseUri + "/";
        }
        path = baseUri + path;
      }
    }

    return resolveLibraryPath(path, context, line);
  }

  /**
   * Resolves a slash-separated library path; paths not starting with '/' are taken relative to the
   * context node (or the library of a context document).
   */
  public static MinetraLibraryChildIf resolveLibraryPath(String path, QueryContext context, int line)
  {
    MinetraLibraryChildIf node;
    if (!path.startsWith("/"))
    {
      // A relative path starts from the context node. A document context is replaced by its owner
      // library, and a document without one is an error.
      node = (MinetraLibraryChildIf)context.getContextNode();
      if (node.getNodeType() == Node.DOCUMENT_NODE)
      {
        node = (MinetraLibraryChildIf)node.getOwnerLibrary();
        if (node == null)
        {
          throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "line " + line + ": " + "document(\"" + path
              + "\") does not exist");
        }
      }
    }
    else
    {
      node = context.getSession().getDatabaseRef().getRootLibrary();
    }

    // Break up the path into tokens
    StringTokenizer tokenizer = new StringTokenizer(path, "/");
    // StringTokenizer drops empty tokens, so "//a" and "/a/" resolve like "/a", and "/" alone
    // returns the root library.
    String name = "/"; // Just for error printouts
    while (tokenizer.hasMoreTokens())
    {
      // Every step, "." and ".." included, needs the current node to be of type 201, so anything
      // else can only be the last segment.
      if (node.getNodeType() != 201)
      {
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "line " + line + ": " + name + " in " + "document("
            + "\"" + path + "\") is not a library");
      }

      MinetraLibraryIf library = (MinetraLibraryIf)node;
      name = tokenizer.nextToken();
      String outputName = name;

      // "." stays in this library, ".." goes to the owner library

      if (name.equals("."))
      {
        continue;
      }
      else if (name.equals(".."))
      {
        node = (MinetraLibraryChildIf)library.getOwnerLibrary();
        if (node == null || !node.getAuthority().isReadable())
        {
          throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "line " + line + ": " + outputName + " in "
              + "document(\"" + path + "\") does not exist");
        }
        continue;
      }

      // See if this includes a version we want

      String versionId = null;
      // A segment may carry a version after "##". For example, "doc##2" looks up "doc" and then
      // its version "2".
      int versionIdPos = name.indexOf("##");
      if (versionIdPos != -1)
      {
        versionId = name.substring(versionIdPos + "##".length(), name.length());
        name = name.substring(0, versionIdPos);
      }

      // See if the child is there

      if (name.startsWith("id:"))
      {
        // id:<number>

        long id;

        try
        {
          // For example, "id:42" looks up child 42. A non-numeric id is reported as not
          // well-formatted.
          id = Long.parseLong(name.substring(3));
        }
        catch (NumberFormatException nfe)
        {
          throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "line " + line + ": " + outputName + " in "
              + "document(\"" + path + "\") is not well-formatted");
        }
        node = (MinetraLibraryChildIf)library.get(id);
      }
      else
      {
        // by name
        node = (MinetraLibraryChildIf)library.get(name);
      }

      // Switch to a version if necessary

      if (versionId != null)
      {
        try
        {
          node = (MinetraLibraryChildIf)PathResolver.resolveVersion(node, versionId);
        }
        catch (MinetraException xe)
        {
          // Only error 1015 is rewritten to mention the path. Other errors pass through unchanged.
          if (xe.getErrorCode() == MinetraException.INVALID_PATH)
          {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "line " + line + ": " + "Version " + versionId
                + " in " + "document(\"" + path + "\") could not be resolved");
          }
          throw xe;
        }
      }

      // Make sure the child exists and that it is readable

      if (node == null || !node.getAuthority().isReadable())
      {
        // A missing child and an unreadable one get the same message.
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "line " + line + ": " + outputName + " in "
            + "document(\"" + path + "\") does not exist");
      }

    }

    return node;
  }

}
