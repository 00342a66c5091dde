package com.minetra.error;

import java.util.ResourceBundle;

/**
 * An <code>MinetraException</code> is an exception thrown when an error occurs in the database core. 
 * 
 */
public class MinetraException extends MinetraExceptionBase {

  /**
   * Codes must stay unique: getMessageConstant returns the name of the first public static final
   * field with this value, and getFields gives no fixed order. A code also needs an entry in
   * MinetraExceptionResources to get text; without one the message is just the constant name.
   */
  public static final int INTERNAL_ERROR = 2;

  public static final int INVALID_PARAMETER = 100;

  public static final int LOCK_NOT_GRANTED = 101;

  public static final int ACCESS_DENIED = 102;

  public static final int OBJECT_DEAD = 104;

  public static final int INVALID_USE = 105;

  public static final int NAME_ALREADY_EXISTS = 106;

  public static final int ILLEGAL_NAME = 108;

  public static final int OBJECT_CLOSED = 111;

  /**
   * Has no resource entry, like several codes below (e.g. NOT_CONNECTED, NO_TRANSACTION_ACTIVE,
   * IO_ERROR), so getMessage yields only the constant name plus any cause text.
   */
  public static final int SERIALIZED_FORMAT_ERROR = 200;

  public static final int FEDERATION_ALREADY_OPEN = 300;

  public static final int INVALID_LICENSE = 301;

  public static final int NOT_CONNECTED = 302;

  public static final int AUTHENTICATION_ERROR = 304;

  public static final int ALREADY_CONNECTED = 312;

  public static final int SUPERUSER_CANT_CONNECT_TO_DATABASE = 313;

  public static final int NO_TRANSACTION_ACTIVE = 400;

  public static final int CURRENT_THREAD_NOT_JOINED = 407;

  public static final int TRANSACTION_STILL_ACTIVE = 408;

  public static final int SESSION_ALREADY_JOINED = 409;

  public static final int DATABASE_EXISTS = 450;

  public static final int DATABASE_NOT_FOUND = 451;

  public static final int FEDERATION_NOT_FOUND = 452;

  public static final int INCORRECT_FEDERATION_SCHEMA = 453;

  public static final int GROUP_ALREADY_EXISTS = 501;

  public static final int AUTHORITY_MODIFICATION_NOT_ALLOWED = 503;

  public static final int PARSE_ERROR = 900;

  public static final int FILE_NOT_FOUND = 902;

  public static final int QUERY_PARSE_ERROR = 1001;
  
  public static final int QUERY_PARSE_ERROR_TREEWALKER = 1002;

  public static final int INVALID_CONTEXT = 1003;
  
  public static final int QUERY_EXECUTE_ERROR = 1007;

  public static final int INVALID_ROOT_ERROR = 1010;

  public static final int SUB_RESOURCE_ERROR = 1012;

  public static final int PREFIX_ERROR = 1013;
  
  public static final int INVALID_PATH = 1015;

  public static final int PASSWORD_ERROR = 1100;
  
  public static final int PASSWORD_DOESNT_MATCH = 1101;

  public static final int ADMINISTRATOR_DELETION_ERROR = 1103;

  public static final int USER_CLASS_NOT_FOUND = 1201;

  public static final int USER_CLASS_INSTANTIATION_FAILED = 1202;

  public static final int USER_CLASS_ILLEGAL_ACCESS = 1203;

  public static final int INDEX_ALREADY_EXISTS = 1808;

  public static final int INDEX_NOT_ALLOWED = 1809;

  public static final int INDEX_LIST_NOT_SUPPORTED = 1810;

  public static final int ELEMENT_CHILD_NUMBER_ERROR = 1811;

  public static final int ELEMENT_CHILD_TYPE_ERROR = 1812;

  public static final int INDEX_DEFINITION_ERROR = 1813;

  public static final int ELEMENT_NAMES_ERROR = 1814;

  /**
   * Its template takes two parameters: {0} the key description and {1} the maximum size.
   */
  public static final int INDEX_KEY_TOO_LARGE = 1820;
  
  public static final int ONLY_SUPPORTED_BY_ORDERED_INDEX = 1821;
  
  public static final int DUPLICATE_KEY = 1822;

  public static final int JDBC_CONNECT_ERROR = 2000;

  public static final int LOAD_ERROR = 2004;

  public static final int INVALID_INPUT_ERROR = 2005;

  public static final int IO_ERROR = 2006;

  public static final int TRANSFORM_EXCEPTION = 2100;

  public static final int CATALOG_INCORRECT_VARIABLE = 2204;

  public static final int CATALOG_CANNOT_REMOVE = 2205;

  public static final int CATALOG_NOT_PRESENT = 2206;

  public static final int CATALOG_ALREADY_PRESENT = 2207;

  public static final int CATALOG_UNREACHABLE_FROM_DOCUMENT = 2209; 
  
  public static final int NO_BOOTSTRAP_DEFINED = 2300;

  public static final int EXCEPTION_READING_PROPERTIES = 2301;

  public static final int MISSING_PROPERTY_VALUE = 2302;

  /**
   * Out of numeric order. Its template reads {0} as the property name and {1} as the value, the
   * reverse of NO_INTEGER_PROPERTY_VALUE and NO_FLOAT_PROPERTY_VALUE.
   */
  public static final int ILLEGAL_PROPERTY_VALUE = 2306;
  
  public static final int NO_INTEGER_PROPERTY_VALUE = 2303;

  public static final int NO_FLOAT_PROPERTY_VALUE = 2304;

  public static final int LOCATION_ERROR = 2900;

  public static final int XLINK_WRONG_NODE_TYPE = 2901;

  public static final int XLINK_ROUNDTRIP_ERROR = 2902;

  public static final int XLINK_DOCUMENT_NOT_FOUND = 2903;

  public static final int AS_UNSUPPORTED_METHOD = 3002;

  public static final int AS_ACTIVATE_INTERNAL_SUBSET = 3003;

  public static final int AS_ACTIVATE_NOTYETADDED_MODEL = 3004;

  public static final int AS_DEFAULT_MODEL_ERROR = 3008;

  public static final int LS_WRITE_ERROR = 3010;

  public static final int LS_ERROR = 3011;

  public static final int NORMALIZE_DOCUMENT_ERROR = 3020;

  public static final int SCHEMA_NOT_FOUND = 3021;

  public static final int SCHEMA_LOCATION_ERROR = 3022;

  public static final int FORMAT_EXCEPTION = 3200;

  public static final int NO_GROUP_OF_USER = 3600;

  public static final int INVALID_RESULT_TYPE = 3800;

  public static final int INVALID_AUTHORITYVALUE = 3801;

  public static final int XQUERY_INTERNAL_ERROR = 3900;

  public static final int XQUERY_PARSE_ERROR = 3901;

  public static final int XQUERY_ERROR_VALUE = 3902;

  public static final int XQUERY_UNKNOWN_FUNCTION = 3903;

  public static final int XQUERY_UNSUPPORTED = 3904;
  
  public static final int FTS_QUERY_PARSE_ERROR = 4001;
  
  public static final int VERSION_CHECKED_OUT = 5000;
  
  public static final int VERSION_NOT_CHECKED_OUT = 5001;
  
  public static final int VERSION_ACCESS_DENIED = 5002;
  
  public static final int VERSION_LABEL_ALREADY_EXISTS = 5003;
  
  public static final int VERSION_CHECKED_OUT_BY_OTHER_USER = 5004;
  
  public static final int WRONG_DOMIMPLEMENTATION_CHECKIN = 5005;

  public static final int LUCENE_ERROR = 6000;
  
  public static final int LUCENE_MISSING_INDEX_DIRECTORY = 6001;
  
  public static final int LUCENE_QUERY_SYNTAX_ERROR = 6002;
  
  public static final int LUCENE_INDEX_DIRECTORY_LOCKED = 6003;
  
  public static final int LUCENE_INDEX_DIR_READONLY = 6004;

  public static final int MAX_FILESIZE_REACHED = 7002;

  public static final int SEGMENT_ID_EXISTS = 7006;

  public static final int SEGMENT_ID_UNKNOWN = 7007;

  public static final int SEGMENT_NOT_EMPTY = 7008;

  public static final int SEGMENT_TEMPORARY = 7009;

  /* 8xxx -- Generic exceptions */
  public static final int BOOTSTRAP_FILE_ERROR = 8000;
  
  public static final int SERVER_TERMINATED = 8001;
  
  public static final int DRIVER_ALREADY_INITIALIZED = 8002;
  public static final int DRIVER_NOT_INITIALIZED = 8003;
  
  public static final int DATABASE_IN_USE = 8004;
  
  public static final int TRANSACTION_READONLY = 8005;

  public static final int BACKUP_IN_PROGRESS = 8006;
  
  public static final int SESSION_TERMINATED = 8007;
  public static final int TRANSACTION_ROLLBACK_ONLY = 8008;
  public static final int FEDERATION_READONLY = 8009;
  public static final int MAX_NUMBER_OF_FILES_REACHED = 8010;
  
  /**
   * Used by MinetraInterruptedException and has no resource entry.
   */
  public static final int INTERRUPTED = 8011;

  
  /**
   * One bundle shared by every MinetraException and by the subclasses here, none of which override
   * getResourceBundle.
   */
  private static ResourceBundle resources = new MinetraExceptionResources();

  public ResourceBundle getResourceBundle() {
    return resources;
  }
  
  /**
   * Without parameters the template is returned untouched, so new MinetraException(INTERNAL_ERROR)
   * reads "INTERNAL_ERROR: {0}".
   */
  public MinetraException(int errorCode) {
    super(errorCode);
  }

  /**
   * Constructor for <code>MinetraException</code>.
   * 
   * @xhivespec Data
   * @param errorCode
   *          Error code describing the type of exception that occurred.
   * @param parameter
   *          The parameter on which the exception occurred.
   */
  public MinetraException(int errorCode, Object parameter) {
    // The parameter is wrapped in a one-element array and fills {0}; an Object[] argument selects
    // the array overload instead.
    super(errorCode, parameter);
  }

  /**
   * Constructor for <code>MinetraException</code>.
   * 
   * @xhivespec Data
   * @param errorCode
   *          Error code describing the type of exception that occurred.
   * @param parameters
   *          The parameters on which the exception occurred.
   */
  public MinetraException(int errorCode, Object[] parameters) {
    // The array is stored without copying and formatted only when getMessage runs, so later
    // changes to it show in the message.
    super(errorCode, parameters);
  }

  /**
   * Constructor for <code>MinetraException</code>.
   * 
   * @xhivespec Data
   * @param errorCode
   *          Error code describing the type of exception that occurred.
   * @param wrappedException
   *          The stacktrace of the throwable that was wrapped.
   */
  public MinetraException(int errorCode, Throwable wrappedException) {
    // The cause's message is appended after ", Original message: "; any {0} in the template stays
    // unfilled.
    super(errorCode, wrappedException);
  }

  /**
   * Constructor for <code>MinetraException</code>.
   * 
   * @xhivespec Data
   * @param errorCode
   *          Error code describing the type of exception that occurred.
   * @param wrappedException
   *          The stacktrace of the exception that was wrapped.
   * @param parameter
   *          The parameter on which the exception occurred.
   */
  public MinetraException(int errorCode, Throwable wrappedException, Object parameter) {
    // Combines a cause with a single {0} parameter, as MinetraLockNotGrantedException does.
    super(errorCode, wrappedException, parameter);
  }
}
