package minetra;

import com.minetra.tools.MinetraToolException;

import java.io.PrintStream;
import java.lang.reflect.Method;

/**
 * This class represents a command line option such as "-h" or "-u", with its name, description
 * and value type.
 */
public class CommandOption
{

  /**
   * Indicates that the name is given on the command line with a leading "-".
   */
  public boolean option;

  /**
   * Indicates that the option takes a value
   */
  public boolean hasValue;

  /**
   * The name of the option.
   */
  public String name;

  /**
   * The option description
   */
  public String description;

  /**
   * Indicates that the program should exit after parsing when this option is present.
   */
  public boolean exit;

  /**
   * The type of the value, can be used to validate
   */
  public Class clazz;

  /**
   * Represents a commandline option with his name, description, and status.
   */
  public CommandOption(boolean option, boolean hasValue, String name, String description, boolean exit, Class clazz)
  {
    this.option = option;
    this.hasValue = hasValue;
    this.name = name;
    this.description = description;
    this.exit = exit;
    this.clazz = clazz;
  }

  /**
   * Get the name of this option
   */
  public String getName()
  {
    return name;
  }

  /**
   * See if this commandline option should cause the application to exit
   */
  public boolean isExit()
  {
    return exit;
  }

  /**
   * See if this options takes a value
   */
  public boolean takesValue()
  {
    return hasValue;
  }

  /**
   * Returns a padding string for use in printing of a help text.
   */
  public String padding(int offset)
  {
    // This is the printed width before padding: the name, plus 1 for "-" and 9 for " [value] " on
    // options. For example, option "u" with a value is 11 wide and gets 14 spaces, so descriptions
    // start 27 characters in. Names of 25 or more get no padding.
    int length = name.length() + (option ? 1 : 0) + ((hasValue && option) ? " [value] ".length() : 0);
    String result = "";
    for (int i = 0; i < 25 - length; i++)
    {
      result += " ";
    }
    return result;
  }

  /**
   * Print out a single usage parameter
   */
  public void printUsage(PrintStream ps)
  {
    // " [value] " is shown only for options, never for plain names that take a value.
    ps.println("  " + (option ? "-" : "") + name + (hasValue && option ? " [value] " : "") + padding(1) + description);
  }

  /**
   * Validates the value by calling the static valueOf(String) method of the type of this option.
   * 
   * @throws MinetraToolException when the value is not valid for the type
   */
  public void validateValue(String value) throws MinetraToolException
  {

    // no need to validate if the value should just be a String.
    if (clazz != String.class)
    {
      try
      {
        // Any type with a public static valueOf(String), such as Integer, can validate. It is
        // invoked with a null target, and its result is discarded.
        Method m = clazz.getMethod("valueOf", new Class[]{String.class});
        try
        {
          m.invoke(null, new Object[]{value});
        }
        // CHECKSTYLE OFF
        catch (Throwable t)
        {
          // Whatever valueOf throws is reported as an invalid value for this option.
          throw new MinetraToolException("Value " + value + " for " + name + " is not valid for type " + clazz.getName());
        }
        // CHECKSTYLE ON
      }
      catch (NoSuchMethodException nsme)
      {
        // A type without valueOf(String) is a setup error, not a user error.
        throw new MinetraToolException("INTERNAL ERROR : " + clazz.getName() + " does not have a valueOf(String value) method");
      }
    }

  }

}
