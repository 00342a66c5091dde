/*
 * Framework for command-line tools. A subclass declares its options and positional arguments in
 * initArgumentDeclarations. run then prints the version, parses the arguments into a
 * name-to-string map, and calls performAction, which reads values back through the get*Argument
 * methods. Options are matched only against declared names, and positional arguments are filled in
 * declaration order. Any Throwable goes to reportError, and run always ends the JVM with status 0
 * or 1.
 */
package com.minetra.tools;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import minetra.CommandOption;

/**
 * Base class for X-Hive/DB command line tools
 */
public abstract class MinetraCommandLineTool
{
  public final static String MINETRA_DB_VERSION = "X-Hive/DB 7.0.0 (c)1999-2004 Example Software Inc.";

  private String toolName = null;

  public static final String DEBUG_OPTION = "debug";
  public static final String VERBOSE_OPTION = "verbose";
  public static final String HELP_OPTION = "help";
  public static final String VERSION_OPTION = "version";
  public static final String FEDERATION_OPTION = "federation";

  /**
   * Declarations keep the order they were added in; that order decides which positional argument a
   * bare token fills and the order of the usage listing.
   */
  private Vector<CommandOption> optionDeclarations = new Vector<CommandOption>();
  private Vector<CommandOption> argumentDeclarations = new Vector<CommandOption>();
  /**
   * Parsed values are stored as strings keyed by declared name; boolean options are stored as
   * "true", and a repeated option keeps its last value.
   */
  private Map<String,String> argumentValues = new HashMap<String,String>();

  public MinetraCommandLineTool(String toolName) {
    this.toolName = toolName;
  }

  // ------------------------------------------------
  // Use the following methods to initalize the tool
  // ------------------------------------------------

  public void initArgumentDeclarations() {
    // help and version carry the exit flag, so giving either one stops parseArguments and skips
    // performAction.
    addBooleanOption(HELP_OPTION, true, "Print this message");
    addBooleanOption(VERBOSE_OPTION, false, "Be extra verbose");
    addBooleanOption(DEBUG_OPTION, false, "Print stacktraces");
    addBooleanOption(VERSION_OPTION, true, "Print the version information and exit");
  }

  public void addValueOption(String name, String description, java.lang.Class clazz) {
    optionDeclarations.add(new CommandOption(true, true, name, description, false, clazz));
  }

  public void addBooleanOption(String name, boolean exit, String description) {
    optionDeclarations.add(new CommandOption(true, false, name, description, exit, java.lang.Boolean.class));
  }

  public void addArgument(String name, String description, java.lang.Class clazz) {
    argumentDeclarations.add(new CommandOption(false, true, name, description, false, clazz));
  }

  /**
   * Returns null past the last declared positional argument, which parseArguments reports as an
   * unexpected argument.
   */
  public CommandOption getArgument(int position) {
    return position < argumentDeclarations.size() ? argumentDeclarations.get(position) : null;
  }

  /**
   * Searches the option declarations only and returns the first one with exactly this name, or
   * null.
   */
  public CommandOption getArgument(String name) {
    for (int i = 0; i < optionDeclarations.size(); i++) {
      CommandOption argument = optionDeclarations.get(i);
      if (argument.getName().equals(name)) {
        return argument;
      }
    }

    return null;
  }


  // --------------------------
  // Parameter processing
  // --------------------------

  /**
   * Parse the arguments.
   * @return true if parsing succeeded, false if the program must exit
   * @exception Exception if an error occurs.
   */
  public boolean parseArguments(String[] arguments) throws Exception {
    // argument holds the declaration still waiting for its value: a value option sets it, and it
    // is cleared once the next token is consumed. A token starting with "-" while a value is
    // pending is rejected, so an option value cannot begin with a dash.
    int unnamedArgumentNo = 0;
    CommandOption argument = null;

    for (int i = 0; i < arguments.length; i++) {
      if (arguments[i].startsWith("-")) { // named argument
        String argumentName = arguments[i].substring(1);

        if (argument != null) {
          throw new MinetraToolException("Expected a value for " + argument.getName() +
                                       " instead of new option " + argumentName);
        }

        // Special handling for -D option
        if (argumentName.startsWith("D")) {
          // Manually handle -Dproperty=value style definitions.
          int equals = argumentName.indexOf('=');

          // Any option starting with an uppercase D sets a system property and is never matched
          // against declared options. For example, "-Dfoo=bar" sets foo to "bar", and "-Dfoo" sets
          // foo to the empty string.
          String propertyName = equals == -1 ? argumentName.substring(1) : argumentName.substring(1, equals);
          String propertyValue = equals == -1 ? "" : argumentName.substring(equals + 1);

          System.setProperty(propertyName, propertyValue);
        } else {
          argument = getArgument(argumentName);

          if (argument == null) {
            throw new MinetraToolException("Invalid option: -" + argumentName);
          }

          if (!argument.takesValue()) {
            argumentValues.put(argument.getName(), "true");
            // An exit option returns false at once, so the tokens after it are neither parsed nor
            // validated.
            if (argument.isExit()) {
              return false;
            } else {
              argument = null;
            }
          }
        }
      } else {
        // An unnamed argument
        if (argument == null) {
          // A bare token with no pending option fills the next positional argument. With two
          // declared arguments, a third bare token gives "Unexpected argument".
          argument = getArgument(unnamedArgumentNo);
          if (argument == null) {
            throw new MinetraToolException("Unexpected argument: " + arguments[i]);
          }

          unnamedArgumentNo++;
        }

        argument.validateValue(arguments[i]);
        argumentValues.put(argument.getName(), arguments[i]);
        argument = null;
      }
    }

    // Missed option-argument
    if (argument != null) {
      throw new MinetraToolException("Expected a value for " + argument.getName());
    }

    // Missed unnamed argument
    if (unnamedArgumentNo < argumentDeclarations.size()) {
      // Lists every positional argument not filled, e.g. "Missing argument(s) : adminPwd, dbName"
      // when neither was given.
      String message = "Missing argument(s) : ";
      for (int i = unnamedArgumentNo; i < argumentDeclarations.size(); i++) {
        message += argumentDeclarations.get(i).getName();
        if (i < argumentDeclarations.size() - 1) {
          message += ", ";
        }
      }

      throw new MinetraToolException(message);
    }

    return true;
  }

  public String getStringArgument(String argumentName) {
    return argumentValues.get(argumentName);
  }

  public boolean getBooleanArgument(String argumentName) {
    // An absent option yields null, which Boolean.valueOf turns into false.
    return Boolean.valueOf(getStringArgument(argumentName)).booleanValue();
  }

  public int getIntegerArgument(String argumentName) {
    // Throws NumberFormatException when the option is absent or not an integer.
    return Integer.valueOf(getStringArgument(argumentName)).intValue();
  }

  // ---------------------------------
  // Command-Line-Help related methods
  // ----------------------------------

  public void printVersion(PrintStream ps)
  {
    ps.println(MINETRA_DB_VERSION);
    ps.println(toolName);
    ps.println("");
  }


  /**
   * Function that must be overridden by tools that need
   * custom info to be displayed.
   */
  public void printHelp(PrintStream ps) {
  }


  private void printArguments(PrintStream ps, Vector<CommandOption> arguments) {
    java.util.Iterator i = arguments.iterator();
    while (i.hasNext()) {
      CommandOption argument = (CommandOption) i.next();
      argument.printUsage(ps);
    }
  }


  public void printUsage(PrintStream ps) {
    ps.println("Usage:");

    String className = getClass().getName();

    // Prints the simple class name: "com.minetra.tools.MinetraBackup" gives "MinetraBackup".
    ps.print(className.substring(className.lastIndexOf('.') + 1));

    if (optionDeclarations.size() > 0) {
      ps.print(" [options] ");
    }

    java.util.Iterator i = argumentDeclarations.iterator();
    while (i.hasNext()) {
      CommandOption argument = (CommandOption) i.next();
      ps.print(argument.getName());

      if (i.hasNext()) {
        ps.print(" ");
      }
    }

    ps.print("\n");

    printArguments(ps, optionDeclarations);
    printArguments(ps, argumentDeclarations);
  }


  // --------------------------------------------------------------
  // Some standard error conditions that a command line tool
  // can expect.
  // --------------------------------------------------------------

  public void checkOptionPresent(String optionName) throws MinetraToolException {
    if (getStringArgument(optionName) == null) {
      throw new MinetraToolException("Expected option: -" + optionName);
    }
  }

  /**
   * Report an error
   */
  public void reportError(Throwable t) {
    // The debug flag is read from the parsed values, so it takes effect only if parsing reached
    // -debug before the failure.
    if (getBooleanArgument(DEBUG_OPTION)) {
      t.printStackTrace();
    } else {
      System.out.println("** ERROR : " + t.getMessage() + " **");
    }

    System.out.println("");

    // Usage is printed only for MinetraToolException, that is, for command-line errors.
    if (t instanceof MinetraToolException) {
      printUsage(System.out);
    }
  }


  // --------------------------
  // Support for VERBOSE option
  // --------------------------

  public void verboseMessage(String message) {
    if (getBooleanArgument(VERBOSE_OPTION)) {
      System.out.println("\t[" + message + "]");
    }
  }


  // --------------------------------------
  // Implementation of action to perform
  // --------------------------------------

  public abstract void performAction() throws Exception;

  // ------------------------------------
  // Invocation procedures
  // ------------------------------------

  public void runUnprotected(String[] args) throws Exception {
    // Declarations must be in place before parsing, because parseArguments looks up every token in
    // them.
    initArgumentDeclarations();

    // false comes only from an exit option. help then prints the help text and usage; version
    // prints nothing more, since run has already printed the version.
    if (!parseArguments(args)) {
      if (getBooleanArgument("help")) {
        printHelp(System.out);
        printUsage(System.out);
      }
    } else {
      performAction();
    }
  }


  public void run(String[] args) {
    printVersion(System.out);

    int exitstatus = 0;

    try {
      runUnprotected(args);
    } catch (Throwable t) {
      exitstatus = 1;
      reportError(t);
    }

    // Exits in every case, success included, so code after a call to run never executes.
    System.exit(exitstatus);
  }
}
