/*
 * Provides XLink helpers over the internal DOM. These helpers collect link-related nodes by
 * walking a subtree in document order with a filter, expand a document's links into a result
 * document, and build an XPointer URI for a node. They also resolve a URL to nodes: the URL is
 * looked up in the database first, and if that path is invalid, the part before '#' is parsed as a
 * file and the fragment is then applied. The traversal, URI and resolution methods assert that
 * their node or resolver argument is a DomNode before casting it.
 */
package minetra;

import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.xlink.interfaces.MinetraXLinkUtilIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class XLinkUtilImpl implements MinetraXLinkUtilIf
{

  public Iterator getLinks(Node node)
  {
    Assert.isTrue( node instanceof DomNode, 2901 );

    // The filter is filled while every node under the given node is visited in document order, and
    // its collected nodes become the result.
    XLinkFilter finder = new XLinkFilter();
    ((DomNode) node).traverseDocumentOrder( finder );

    return finder.getNodes().iterator();
  }

  public Document expandDocument( Document document, Document resultDocument, boolean deep,
                                boolean replace, DOMErrorHandler errorHandler )
    throws MinetraException
  {
    // The expander writes into resultDocument, and that same document object is returned rather
    // than a new one.
    XLinkExpander expander = 
      new XLinkExpander(document, resultDocument, deep, 
      replace, errorHandler );
    expander.expand();
    return resultDocument;
  }
  
  public Document expandDocument( Document document, Document resultDocument, boolean deep,
                                  boolean replace ) throws MinetraException
  {
    // No error handler is passed on in this overload.
    return expandDocument(document, resultDocument, deep, replace,null);
  }

  public Document expandDocument( Document document, Document resultDocument, boolean deep )
  {
    // replace defaults to false in this overload.
    return expandDocument(document, resultDocument, deep, false);
  }

  /**
   * Generates an XPointer style URI for the node, based on the id of the<br>
   * element where it has one and on the location steps up to the document otherwise.
   */
  public String generateURI( Node node )
  {
    Assert.isTrue( node instanceof DomNode, 2901 );
    StringBuffer sb = new StringBuffer();
    DomNode currentNode = null;
    String id = null;

    // A document node is identified by its full path alone, with no XPointer part.
    if( node instanceof AbstractNodeDocument )
      return ( (AbstractNodeDocument) node ).getFullPath();

    // An element with an id is addressed as #xpointer(id("ID")), and only the steps above its
    // owner document are prepended, so its own ancestors inside the document are skipped.
    if( node.getNodeType() == Node.ELEMENT_NODE && ( id = ( (ElementImpl) node ).getIdValue() ) != null )
    {
      sb.append( "#" );
      sb.append( "xpointer" );
      sb.append( "(" );
      sb.append( "id" );
      sb.append( "(" );
      sb.append( "\"" );
      sb.append( id );
      sb.append( "\"" );
      sb.append( ")" );
      sb.append( ")" );
      currentNode = (DomNode) node.getOwnerDocument();
    } else
    {
      // Without an id the expression is built from location steps, so the closing parenthesis goes
      // first and steps are inserted before it while walking upward.
      sb.append( ")" );
      if( node.getNodeType() == Node.ATTRIBUTE_NODE )
      {
        // An attribute contributes its spec as the last step, and the upward walk starts from its
        // owner element.
        currentNode = (DomNode) ( (Attr) node ).getOwnerElement();
        sb.insert( 0, ( (AttrImpl) node ).getAttrSpec() );
        sb.insert( 0, "/" );
      } else
      {
        currentNode = (DomNode) node;
      }
    }
    // Each node's step is prepended only when that node has a location parent, so the topmost
    // node's own step is never added. Steps s1 (parent is the document) and s2 (parent is s1's
    // node) give "#xpointer(s1/s2)", because the step whose parent is a MinetraDocument gets
    // "#xpointer(" and every other step gets "/".
    while( currentNode != null )
    {
      String nextStep = currentNode.getLocationStep();
      Assert.isTrue( nextStep != null && !nextStep.equals( "" ), 2900 );
      currentNode = currentNode.getLocationParent();
      if( currentNode != null )
      {
        sb.insert( 0, nextStep );
        if( currentNode instanceof MinetraDocument )
        {
          sb.insert( 0, "#xpointer(" );
        } else
        {
          sb.insert( 0, "/" );
        }
      }
    }
    return new String( sb );
  }

  public Iterator resolveLinkedResources( String url, DOMImplementation aResourceResolver ) throws MalformedURLException, SAXException
  {
    return resolveLinkedResources(url,aResourceResolver,null);
  }
  
  public Iterator resolveLinkedResources( String url, DOMImplementation aResourceResolver, Node contextNode ) throws MalformedURLException, SAXException
  {
    // The resolver is later cast to LibraryImpl and MinetraLibraryIf, so it must be both.
    Assert.isTrue(aResourceResolver instanceof DomNode,2901);
    Iterator iter = null;
    try
    {
      // look the url up in the database first, parse it as a file otherwise
      MinetraLibraryChildIf contextLibraryChild = null;
      // With no context node, the query starts at the database root library, which is reached
      // through the resolver's session.
      if(contextNode == null)
      {
        contextLibraryChild = ((LibraryImpl)aResourceResolver).getSession().getDatabaseRef().getRootLibrary();
      }
      else
      {
        if(contextNode instanceof MinetraLibraryChildIf)
        {
          contextLibraryChild = (MinetraLibraryChildIf)contextNode;
        }
        else
        {
          throw new MinetraException(MinetraException.INVALID_CONTEXT,"Context object should be a library child");
        }
      }
      // try to find the resource in the database
      iter = contextLibraryChild.executeFullPathXPointerQuery( url );
      // Finding the path but no nodes gives an empty iterator; the file-system fallback runs only
      // on an INVALID_PATH error, and any other error is rethrown.
      if( iter.hasNext() ) 
      {
        return iter;
      } 
      else 
      {
        return ( new Vector<Object>() ).iterator();
      }
    } 
    catch( MinetraException e )
    {
      if( e.getErrorCode() != MinetraException.INVALID_PATH )
      {
        throw e;
      }
      // The URL is split at its first '#': "a.xml#frag" gives the document URI "a.xml" and the
      // fragment "#frag", which keeps its '#'.
      int idx = url.indexOf( "#" );
      String docURI = ( idx == -1 ) ? url : url.substring( 0, idx );
      // the document doesn't exist in the database, try to resolve the docURI
      // as a file
      Vector<Object> result = new Vector<Object>();
      MinetraDocumentIf doc = null;
      try
      {
        // The document part is taken as a local file path and turned into a URL before parsing.
        doc = ( (MinetraLibraryIf) aResourceResolver ).parseDocument( new File( docURI ).toURL(), 3 );
      } 
      catch( MinetraException e2 )
      {
        if( e2.getErrorCode() == MinetraException.FILE_NOT_FOUND )
        {
          // try to find the search path: "file:/"
          String fileLocationMarker = "file:/";
          int filePathStartIndex = e2.getMessage().indexOf( fileLocationMarker );
          StringBuffer errorMessage = new StringBuffer();
          // The file-system location is cut from the error message, between "file:/" and the next
          // comma, and reported together with the database URL. If the message has no such marker,
          // the new error carries an empty detail.
          if( filePathStartIndex != -1 )
          {
            filePathStartIndex += fileLocationMarker.length();
            int filePathEndIndex = e2.getMessage().indexOf( ',', filePathStartIndex );
            errorMessage.append( " - search location database = " );
            errorMessage.append( url );
            errorMessage.append( " - search location file system = " );
            errorMessage.append( e2.getMessage().substring( filePathStartIndex, filePathEndIndex ) );
          }
          throw new MinetraException( MinetraException.XLINK_DOCUMENT_NOT_FOUND, errorMessage );
        } 
        else
        {
          throw e2;
        }
      }
      // With a fragment, the fragment query runs on the parsed document. Without one, the document
      // itself is the only result, and a null document gives an empty iterator.
      if( doc != null )
      {
        if( idx != -1 )
        {
          // process the xpointer query
          String extendedBaseFragment = url.substring( idx );
          return doc.executeFullPathXPointerQuery( extendedBaseFragment );
        } 
        else
        {
          // return a one element iterator
          result.addElement( doc );
        }
      }
      return result.iterator();
    }
  }

  public Iterator getNodesLinkingTo( Node node, Node root )
  {
    Assert.isTrue( root instanceof DomNode, 2901 );
    // Every node under root is visited in document order, and the filter built from the target
    // node decides which of them are collected.
    LinkedNodeFilter finder = new LinkedNodeFilter( node );
    ((DomNode) root).traverseDocumentOrder( finder );

    return finder.getNodes().iterator();
  }

  public Iterator getResourcesLinkedBy(Node root)
  {
    Assert.isTrue( root instanceof DomNode, 2901 );
    // Every node under root is visited in document order, and the nodes collected by the filter
    // become the result.
    ChildElementFilter finder = new ChildElementFilter();
    ((DomNode) root).traverseDocumentOrder( finder );

    return finder.getNodes().iterator();
  }
}
