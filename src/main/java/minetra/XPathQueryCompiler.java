package minetra;

import antlr.RecognitionException;
import antlr.TokenStreamException;
import antlr.collections.AST;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.query.interfaces.MinetraQueryResultIf;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Node;

/**
 * Class has the role of compiler for XPointer query so far only compiles it and creates a list of objects (parts), which
 * something like structure of an XPointer expression.
 *  
 */
public class XPathQueryCompiler {

    @SuppressWarnings("unchecked")
   public static ArrayList parse( String expression ) {
        // Declared outside the try so the catch can tell whether tree walking was reached.
        XPointerTreeParser xpointerTreeWalker = null;
        try {
            XPathLexer xpathLexer = new XPathLexer( new StringReader( expression ) );
            XPointerParser xpathParser = new XPointerParser( xpathLexer );
            xpathParser.setXpathLexer( xpathLexer );
                        
            //startRule is parseXPointer!
            xpathParser.parseXPointer();
            AST asTree = xpathParser.getAST();
            xpointerTreeWalker = new XPointerTreeParser();
            return xpointerTreeWalker.parseTree( asTree );
        } catch( XPathException xe ) {
            throw new MinetraException(MinetraException.QUERY_PARSE_ERROR, xe);
        } catch( RecognitionException re ) {
            throw new MinetraException(MinetraException.QUERY_PARSE_ERROR, re);
        } catch( TokenStreamException tse ) {
            throw new MinetraException(MinetraException.QUERY_PARSE_ERROR, tse);
        } catch( Exception e ) {
            if( xpointerTreeWalker != null ) {
                throw new MinetraException(MinetraException.QUERY_PARSE_ERROR_TREEWALKER, xpointerTreeWalker.getResultText());
            }
            throw new MinetraException(MinetraException.QUERY_PARSE_ERROR, e);
        }
    }

    /**
     * Evaluate an XPointer expression on a node and content.
     * 
     * XPointer expression may contain either FullXPtr Shorthand pointer Or Scheme Based pointer (element, xmlns, xpath1,
     * xpointer)
     * 
     * @param expression
     * @param contextNode
     * @return the result of the first part that finds any locations
     */
    public static MinetraQueryResultIf evaluate( String expression, Node contextNode, XPathContext context ) {
    	Assert.paramNotNull(context, "context");
        //have to clean it up before each call

        ArrayList<?> parsedQuery = XPathQueryCompiler.parse( expression );
        // Clearing drops namespace bindings from earlier calls, so the xml prefix has to be bound
        // again afterwards.
        context.clear();
        context.setAttribute("xml","http://www.w3.org/XML/1998/namespace");
        
        XPathQuery xpathQuery = null;
		try {
			Iterator xptrParts = parsedQuery.iterator();
			while( xptrParts.hasNext() ) {
			    //part of xpointer result and it's type
			    Object nextPart = xptrParts.next();

			    //several cases
			    if( nextPart instanceof XPathQuery ) {
			        xpathQuery = (XPathQuery)nextPart;
			    } else if( nextPart instanceof IdLookup ) {
			        xpathQuery = new XPathQuery("");
			        xpathQuery.setCompiledQuery( (IdLookup)nextPart );
			    } else if( nextPart instanceof ChildPathIterator ) {
			        xpathQuery = new XPathQuery("");
			        xpathQuery.setCompiledQuery( (ChildPathIterator)nextPart );
			    } else if( nextPart instanceof NodeSetQuery ) {
			        xpathQuery = new XPathQuery("");
			        xpathQuery.setCompiledQuery( (NodeSetQuery)nextPart );
			    } else if( nextPart instanceof NamespacePrefixPair ) {
			        NamespacePrefixPair nsDecl = (NamespacePrefixPair)nextPart;
			        // A declaration of the xml prefix is ignored, so its fixed binding stays.
			        if( !nsDecl.getPrefix().equals("xml") ) {
			        	context.setAttribute(nsDecl.getPrefix(), nsDecl.getNamespaceURI());
			        }
			    }

			    //check if there is some result set
			    if( xpathQuery != null ) {
			    	MinetraQueryResultIf queryResult = xpathQuery.evaluate(contextNode, context, true);
					MinetraLocationIteratorIf locations = queryResult.getLocationSetValue();
			        if( locations.size() > 0 )
						return queryResult;
			    }
			}//while(parts)
			
		} catch (Exception e) {
            throw new MinetraException(MinetraException.SUB_RESOURCE_ERROR, e);
		}
		throw new MinetraException(MinetraException.SUB_RESOURCE_ERROR);        
    }
}
