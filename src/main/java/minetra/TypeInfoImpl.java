/*
 * Implements DOM TypeInfo for an AttrNode. It answers from the node's schema type unless the
 * document counts as not using W3C XML Schema; in that case the name comes from the attribute type
 * code and the namespace is null. isNonStandardSchema decides this from the "schema-type"
 * configuration parameter or, when that is unset, from the document's doctype and schema
 * locations. typeNameOf maps numeric codes to built-in type names, and isDerivedFrom always
 * throws.
 */
package minetra;

import java.util.Arrays;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.TypeInfo;

public class TypeInfoImpl implements TypeInfo {

  public AttrNode node = null;

  public TypeInfoImpl(AttrNode node)
  {
    this.node = node;
  }

  public String getTypeName() {
    // In non-standard mode, a node that is not an Attr has no type name.
    if(isNonStandardSchema())
      return node instanceof Attr ? AttrImpl.attrTypeName(((AttrImpl)node).getAttrTypeCode()) : null;
    else
      return node.getTypeLocalName();
  }

  public String getTypeNamespace() {
    if(isNonStandardSchema())
      return null;
    else
      return node.getTypeNamespace();
  }

  private boolean isNonStandardSchema()
  {
    MinetraDocument ownerDoc = node.getDocumentNode();
    DomConfig config = ownerDoc.getDomConfigInternal();
    String schemaType = (String)config.getParameter("schema-type");
    // Any schema type other than the W3C XML Schema namespace counts as non-standard.
    if(schemaType != null)
      return !schemaType.equals("http://www.w3.org/2001/XMLSchema");
    else {
      // Without the parameter, four things must all hold: no stored schema location, a root
      // element, neither xsi attribute on it (readSchemaLocationAttrs gives {null, null}), and a
      // doctype.
      ElementImpl elem = ownerDoc.getRootElement();
      // no schema location attributes on the root element
      return ownerDoc.getSchemaLocation() == null && elem != null &&
              Arrays.equals(SchemaLocations.readSchemaLocationAttrs(elem), new String[2]) &&
              ownerDoc.getDoctype() != null;
    }
  }

	// Maps a type code to the name of its built-in XML Schema type.
	public static String typeNameOf(int value) {
		// 344 gives "gMonth"; codes without a case, including 347 and 348, fall to "anyType" like
		// 350.
		switch(value) {
		case 301:
			return "boolean";
		case 302:
			return "float";
		case 303:
			return "double";
		case 304:
			return "decimal";
		case 305:
			return "integer";
		case 306:
			return "long";
		case 307:
			return "int";
		case 308:
			return "short";
		case 309:
			return "byte";
		case 310:
			return "nonNegativeInteger";
		case 311:
			return "unsignedLong";
		case 312:
			return "unsignedInt";
		case 313:
			return "unsignedShort";
		case 314:
			return "unsignedByte";
		case 315:
			return "positiveInteger";
		case 316:
			return "nonPositiveInteger";
		case 317:
			return "negativeInteger";
		case 318:
			return "string";
		case 319:
			return "normalizedString";
		case 320:
			return "token";
		case 321:
			return "language";
		case 322:
			return "Name";
		case 323:
			return "NCName";
		case 324:
			return "ID";
		case 325:
			return "IDREF";
		case 326:
			return "IDREFS";
		case 327:
			return "ENTITY";
		case 328:
			return "ENTITIES";
		case 329:
			return "NMTOKEN";
		case 330:
			return "NMTOKENS";
		case 331:
			return "anyURI";
		case 332:
			return "QName";
		case 333:
			return "NOTATION";
		case 334:
			return "base64Binary";
		case 335:
			return "hexBinary";
		case 336:
			return "duration";
		case 337:
			return "dateTime";
		case 338:
			return "time";
		case 339:
			return "date";
		case 340:
			return "gYearMonth";
		case 341:
			return "gYear";
		case 342:
			return "gMonthDay";
		case 343:
			return "gDay";
		case 344:
			return "gMonth";
		case 345:
			return "yearMonthDuration";
		case 346:
			return "dayTimeDuration";
		case 349:
			return "anySimpleType";
		case 350:
			return "anyType";
		default:
			return "anyType";
		}
	}
	
  public boolean isDerivedFrom(String typeNamespaceArg, String typeNameArg, int derivationMethod)
  {
    // Throws NOT_SUPPORTED_ERR whatever the arguments.
    throw new MinetraDomException(DOMException.NOT_SUPPORTED_ERR, "This method is currently not supported in Quillstore");
  }
}
