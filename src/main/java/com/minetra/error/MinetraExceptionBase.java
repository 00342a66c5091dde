package com.minetra.error;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Base class of the X-Hive exceptions. It carries an error code and optional parameters, and resolves the message
 * text for the code from the resource bundle of the subclass.
 */
public abstract class MinetraExceptionBase extends RuntimeException {
  
  public static final int NO_MESSAGE_AVAILABLE = 0;
  
  /**
   * Null means the template is returned without MessageFormat processing.
   */
  public Object[] parameters = null;

  public int errorCode;

  public abstract ResourceBundle getResourceBundle();

  public MinetraExceptionBase(int errorCode) {
    super();
    this.errorCode = errorCode;
  }

  public MinetraExceptionBase(int errorCode, Object parameter) {
    this(errorCode);

    Object[] parameters = { parameter };
    this.parameters = parameters;
  }

  public MinetraExceptionBase(int errorCode, Object[] parameters) {
    this(errorCode);
    this.parameters = parameters;
  }

  public MinetraExceptionBase(int errorCode, Throwable wrappedException) {
    this(errorCode);
    initCause(wrappedException);
  }

  public MinetraExceptionBase(int errorCode, Throwable wrappedException, Object parameter) {
    this(errorCode, wrappedException);

    Object[] parameters = { parameter };
    this.parameters = parameters;
  }

  public MinetraExceptionBase(int errorCode, Throwable wrappedException, Object[] parameters) {
    this(errorCode, wrappedException);
    this.parameters = parameters;
  }

  /**
   * Returns null when the code has no bundle entry. MessageFormat runs only when parameters exist,
   * and then treats single quotes as quoting: ACCESS_DENIED with a parameter prints "You dont have
   * ...".
   */
  public String formatMessage(int errorCode, Object[] parameters) {
    String errorText = null;
    try {
      errorText = getResourceBundle().getString(String.valueOf(errorCode));
    } catch (MissingResourceException e) {
      return null;
    }
    if (errorText == null)
      return null;

    if (parameters != null)
      return MessageFormat.format(errorText, parameters);
    else
      return errorText;
  }

  /**
   * Returns the message of this exception, including the exception code and the messageString of the original
   * exception.
   * 
   * @return The message of this exception, including the exception code and the messageString of the original
   *         exception.
   */
  public String getMessage() {
    // Layout is NAME: text, Original message: cause text; e.g. lock id 255 gives
    // "LOCK_NOT_GRANTED: Lock not granted on lock id ff". A code with no constant starts with
    // "null".
    StringBuffer messageBuffer = new StringBuffer();
    messageBuffer.append(getMessageConstant());
    String message = formatMessage(errorCode, parameters);
    if (message != null) {
      messageBuffer.append(": ");
      messageBuffer.append(message);
    }
    Throwable originalException = getCause();
    if (originalException != null) {
      messageBuffer.append(", Original message: ");
      messageBuffer.append(originalException.getMessage());
    }
    return messageBuffer.toString();
  }

  public int getErrorCode() {
    return errorCode;
  }

  /**
   * Resets the stack trace to the point of this call.
   */
  public void processError() {
    fillInStackTrace();
    /* let's fill in the stack! */
  }

  /*
   * Looks up the name of the public static final constant whose value is the error code.
   * Note: this thing can still return null!
   */
  public String getMessageConstant() {
    // getFields includes inherited public fields, so subclasses find MinetraException codes and code
    // 0 maps to NO_MESSAGE_AVAILABLE. An upper-case public static final field of a type other than
    // int, short, char or byte would make getInt throw IllegalArgumentException.
    Field[] fields = this.getClass().getFields();
    try {
      for (int i = 0; i < fields.length; i++) {
        Field field = fields[i];
        String name = field.getName();
        if (name.equals(name.toUpperCase())) {
          int modifiers = field.getModifiers();
          if (Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers) && Modifier.isPublic(modifiers)) {
            int value = field.getInt(null);
            if (value == errorCode)
              return field.getName();
          }

        }
      }
    } catch (IllegalAccessException ex) {
      return null;
    }
    return null;
  }
}
