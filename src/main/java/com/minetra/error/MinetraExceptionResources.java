/*
 * Supplies the English message templates for MinetraException codes as a ListResourceBundle table
 * keyed by each code's decimal string. MinetraException builds one instance with new, and
 * formatMessage looks a code up with String.valueOf, which gives the same key as codeToKey, then
 * hands the template and the exception's parameters to MessageFormat. Because the instance is not
 * obtained through ResourceBundle.getBundle, no locale variant or parent bundle is consulted, so
 * these rows are the only texts. For example, new MinetraLockNotGrantedException(255) finds key
 * "101", fills {0} with the hex string "ff" and reads "LOCK_NOT_GRANTED: Lock not granted on lock
 * id ff".
 */
package com.minetra.error;

/**
 * Every row must pair a non-null String key with a non-null String value: ListResourceBundle
 * throws NullPointerException for a null key or value when it loads the table, and getString
 * throws ClassCastException for a non-String value, which formatMessage does not catch, so
 * getMessage itself would fail. To give a new code a text, add a row built with codeToKey of that
 * constant, e.g. DUPLICATE_KEY becomes key "1822"; the constant-name prefix in getMessage comes
 * from MinetraException's fields, not from this table.
 */
public class MinetraExceptionResources extends MinetraExceptionResourceBundle {

  /**
   * ListResourceBundle calls this lazily on the first lookup through the bundle and copies the
   * pairs into its own map, so rows are found by key and their order in the table does not matter.
   * A lookup for a code with no row makes getString throw MissingResourceException, which
   * formatMessage turns into null.
   */
  public Object[][] getContents() {
    // Each returned value is used as a MessageFormat pattern, so a placeholder whose index exceeds
    // the supplied parameters stays in the text: INVALID_PATH given only "/a/b" reads "The path
    // /a/b is invalid because of step {1}". A numeric parameter is formatted for the default
    // locale, so an Integer 8192 shows as "8,192" in an English locale.
    return contents;
  }

  /**
   * Placeholder order fixes what callers must pass: INCORRECT_FEDERATION_SCHEMA takes the expected
   * schema, then the actual one; INDEX_KEY_TOO_LARGE a description, then the maximum size;
   * INVALID_PATH the path, then the failing step; NO_GROUP_OF_USER the group, then the user;
   * VERSION_CHECKED_OUT the version id, then the user name; ILLEGAL_PROPERTY_VALUE the property
   * name, then the value, while NO_INTEGER_PROPERTY_VALUE and NO_FLOAT_PROPERTY_VALUE take the
   * value first. Many codes map to a bare "{0}", so their whole text is the first parameter, and
   * without parameters the message shows "{0}" literally. Codes declared in MinetraException but
   * absent here, such as INTERRUPTED or IO_ERROR, produce only the constant name. The apostrophe
   * in ACCESS_DENIED is consumed by MessageFormat whenever parameters are present. Texts stating
   * limits, such as the 3 to 8 character password rule, are only message wording; the checks are
   * made by the code that throws them.
   */
  public static final Object[][] contents = {
      { codeToKey(MinetraException.INTERNAL_ERROR), "{0}" },
      { codeToKey(MinetraException.INVALID_PARAMETER), "{0}" },
      { codeToKey(MinetraException.LOCK_NOT_GRANTED), "Lock not granted on lock id {0}" },
      { codeToKey(MinetraException.ACCESS_DENIED), "You don't have the correct access level for this operation" },
      { codeToKey(MinetraException.OBJECT_DEAD), "Attempted operation on dead object of class {0}" },
      { codeToKey(MinetraException.NAME_ALREADY_EXISTS), "{0}" },
      { codeToKey(MinetraException.ILLEGAL_NAME), "{0}" },
      { codeToKey(MinetraException.OBJECT_CLOSED), "Attempted operation on closed object of class {0}" },
      { codeToKey(MinetraException.FEDERATION_ALREADY_OPEN), "Federation {0} is already opened" },
      { codeToKey(MinetraException.INVALID_LICENSE), "{0}" },
      { codeToKey(MinetraException.ALREADY_CONNECTED), "Already connected to {0}" },
      { codeToKey(MinetraException.SUPERUSER_CANT_CONNECT_TO_DATABASE), "Super user is not allowed to connect to a database" },
      { codeToKey(MinetraException.CURRENT_THREAD_NOT_JOINED), "Transaction should be joined with the active thread" },
      { codeToKey(MinetraException.TRANSACTION_STILL_ACTIVE),
          "This operation can only be done if the transaction is closed" },
      { codeToKey(MinetraException.DATABASE_EXISTS), "Database with name {0} already exists" },
      { codeToKey(MinetraException.DATABASE_NOT_FOUND), "Database with name {0} does not exist" },
      { codeToKey(MinetraException.FEDERATION_NOT_FOUND), "Federation {0} not found" },
      { codeToKey(MinetraException.INCORRECT_FEDERATION_SCHEMA), "Incorrect federation schema, expected {0}, was {1}" },
      { codeToKey(MinetraException.GROUP_ALREADY_EXISTS), "{0}" },
      { codeToKey(MinetraException.AUTHORITY_MODIFICATION_NOT_ALLOWED),
          "Modification of authority properties of groups or users is not possible" },
      { codeToKey(MinetraException.INDEX_ALREADY_EXISTS), "Only one index of this type allowed in context" },
      { codeToKey(MinetraException.INDEX_NOT_ALLOWED), "Index type is not allowed on this context" },
      { codeToKey(MinetraException.INDEX_LIST_NOT_SUPPORTED),
          "Indexlists are only supported on libraries and documents" },
      { codeToKey(MinetraException.ELEMENT_CHILD_NUMBER_ERROR),
          "The indexed element can only have one child node" },
      { codeToKey(MinetraException.ELEMENT_CHILD_TYPE_ERROR),
          "The indexed element can only have childnodes of type text or cdata section" },
      { codeToKey(MinetraException.INDEX_DEFINITION_ERROR), "{0}" },
      { codeToKey(MinetraException.ELEMENT_NAMES_ERROR), "At least one element name should be defined" },
      { codeToKey(MinetraException.INDEX_KEY_TOO_LARGE), "{0}, maximum size is {1}" },
      { codeToKey(MinetraException.ONLY_SUPPORTED_BY_ORDERED_INDEX),
          "This function is only supported by indexes with ordered keys" },
      { codeToKey(MinetraException.DUPLICATE_KEY), "Duplicate key in unique index: {0}" },
      { codeToKey(MinetraException.PARSE_ERROR), "{0}" },
      { codeToKey(MinetraException.FILE_NOT_FOUND), "Could not find file or resolve URL {0}" },
      { codeToKey(MinetraException.QUERY_PARSE_ERROR_TREEWALKER), "{0}" },
      { codeToKey(MinetraException.SUB_RESOURCE_ERROR), "Sub-resource error in XPointer Query" },
      { codeToKey(MinetraException.PREFIX_ERROR), "Prefix {0} is not bound to a namespace URI" },
      { codeToKey(MinetraException.INVALID_PATH), "The path {0} is invalid because of step {1}" },
      { codeToKey(MinetraException.PASSWORD_ERROR), "Invalid password, passwords should be between 3 and 8 characters long" },
      { codeToKey(MinetraException.PASSWORD_DOESNT_MATCH), "Invalid password, entered password does not match with stored password" },
      { codeToKey(MinetraException.ADMINISTRATOR_DELETION_ERROR), "The Administrator cannot be deleted" },
      { codeToKey(MinetraException.CATALOG_INCORRECT_VARIABLE),
          "Non-catalog item, or catalog item from incorrect catalog, cannot be processed in this catalog" },
      { codeToKey(MinetraException.CATALOG_CANNOT_REMOVE), "You cannot remove the catalog from the root-library" },
      { codeToKey(MinetraException.CATALOG_NOT_PRESENT), "There is no catalog available on this library" },
      { codeToKey(MinetraException.CATALOG_ALREADY_PRESENT), "There is already a catalog on this library" },
      { codeToKey(MinetraException.CATALOG_UNREACHABLE_FROM_DOCUMENT),
          "The catalog of the ASModel you are trying to link to is not in scope for the library the document is in" },
      { codeToKey(MinetraException.NO_BOOTSTRAP_DEFINED), "No bootstrap file defined" },
      { codeToKey(MinetraException.MISSING_PROPERTY_VALUE), "Missing value for property with name : {0}" },
      { codeToKey(MinetraException.ILLEGAL_PROPERTY_VALUE), "Illegal property value ({1}) for property {0}" },
      { codeToKey(MinetraException.NO_INTEGER_PROPERTY_VALUE), "Value {0} of property with name {1} is not an integer" },
      { codeToKey(MinetraException.NO_FLOAT_PROPERTY_VALUE), "Value {0} of property with name {1} is not a float" },
      { codeToKey(MinetraException.LOCATION_ERROR), "Libraries and Documents must have names" },
      { codeToKey(MinetraException.XLINK_WRONG_NODE_TYPE), "Node must be an X-Hive/DB node" },
      { codeToKey(MinetraException.XLINK_ROUNDTRIP_ERROR), "Embedded links roundtrip" },
      { codeToKey(MinetraException.XLINK_DOCUMENT_NOT_FOUND),
          "The document is not found in both database and file system {0}" },
      { codeToKey(MinetraException.LS_WRITE_ERROR),
          "An error occured during writing of the node, see stacktrace for details" },
      { codeToKey(MinetraException.LS_ERROR), "{0}" },
      { codeToKey(MinetraException.AS_UNSUPPORTED_METHOD), "This method of the Abstract Schema subspec is not yet supported" },
      { codeToKey(MinetraException.AS_ACTIVATE_INTERNAL_SUBSET),
          "You may not activate internal subsets, as they are document specific" },
      { codeToKey(MinetraException.AS_ACTIVATE_NOTYETADDED_MODEL),
          "You may not activate a content model that has not been added to a catalog yet, use addASModel first" },
      { codeToKey(MinetraException.AS_DEFAULT_MODEL_ERROR), "Only default DTD models are supported" },
      { codeToKey(MinetraException.NORMALIZE_DOCUMENT_ERROR), "Normalize document error: {0}" },
      { codeToKey(MinetraException.SCHEMA_NOT_FOUND), "No grammar or location found of schema with location {0}" },
      { codeToKey(MinetraException.SCHEMA_LOCATION_ERROR), "{0}" },
      { codeToKey(MinetraException.NO_GROUP_OF_USER), "{0} is no group of user {1}" },
      { codeToKey(MinetraException.INVALID_RESULT_TYPE), "The result value requested is not valid for this query result" },
      { codeToKey(MinetraException.INVALID_AUTHORITYVALUE), "{0}" },
      { codeToKey(MinetraException.VERSION_CHECKED_OUT), "The version with id {0} is already checked out by the user with name {1}" },
      { codeToKey(MinetraException.VERSION_NOT_CHECKED_OUT), "This version is not checked out, so checking in is not possible" },
      { codeToKey(MinetraException.VERSION_ACCESS_DENIED),
          "This document is versioned and can only be changed through a versioning operation" },
      { codeToKey(MinetraException.VERSION_LABEL_ALREADY_EXISTS), "The label \"{0}\" already exists in this versionspace" },
      { codeToKey(MinetraException.VERSION_CHECKED_OUT_BY_OTHER_USER),
          "This version transaction can only be aborted by user {0} or the administrator" },
      { codeToKey(MinetraException.WRONG_DOMIMPLEMENTATION_CHECKIN), "Only checkin of Minetra DOMImplementation is allowed" },
      { codeToKey(MinetraException.LUCENE_ERROR), "Generic Lucene error, check message: {0}" },
      { codeToKey(MinetraException.LUCENE_MISSING_INDEX_DIRECTORY), "Index directory {0} does not exist" },
      { codeToKey(MinetraException.LUCENE_QUERY_SYNTAX_ERROR), "The provided query is not syntactically correct" },
      { codeToKey(MinetraException.LUCENE_INDEX_DIRECTORY_LOCKED), "The index in directory {0} is currently locked by another indexing process" },
      { codeToKey(MinetraException.LUCENE_INDEX_DIR_READONLY), "The index directory {0} cannot be written" },
      { codeToKey(MinetraException.XQUERY_INTERNAL_ERROR), "{0}" },
      { codeToKey(MinetraException.XQUERY_PARSE_ERROR), "{0}" },
      { codeToKey(MinetraException.XQUERY_ERROR_VALUE), "{0}" },
      { codeToKey(MinetraException.XQUERY_UNKNOWN_FUNCTION), "{0}" },
      { codeToKey(MinetraException.XQUERY_UNSUPPORTED), "{0}" },
      { codeToKey(MinetraException.FTS_QUERY_PARSE_ERROR), "Full text search query parse error in query: {0}" },
      { codeToKey(MinetraException.SEGMENT_ID_EXISTS), "Segment with id {0} already exists" },
      { codeToKey(MinetraException.SEGMENT_ID_UNKNOWN), "Segment with id {0} is unknown" },
      { codeToKey(MinetraException.SEGMENT_NOT_EMPTY), "Segment {0} is not empty" },
      { codeToKey(MinetraException.SEGMENT_TEMPORARY), "Segment {0} is a temporary data segment" },
      { codeToKey(MinetraException.BOOTSTRAP_FILE_ERROR), "Error in bootstrap file: {0}" },
      { codeToKey(MinetraException.SERVER_TERMINATED), "The server has terminated" },
      { codeToKey(MinetraException.DATABASE_IN_USE), "Database {0} is used by an open transaction" }
  };

}
