/*
 * Exposes a database driver to JMX as a dynamic OpenMBean with two read-only attributes, four
 * operations and one fatal-error notification type. Static setup builds the statistics row type,
 * then the table type, then the MBean description, each step using the one before it. Each
 * instance holds one driver from the factory and registers an observer with it. The observer turns
 * fatal errors into notifications sent through a broadcaster that also holds this MBean's
 * listeners. getAttribute and invoke dispatch on the attribute or operation name and delegate to
 * the driver.
 */
package com.minetra.jmx;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.error.MinetraException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.JMException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenMBeanAttributeInfo;
import javax.management.openmbean.OpenMBeanAttributeInfoSupport;
import javax.management.openmbean.OpenMBeanConstructorInfo;
import javax.management.openmbean.OpenMBeanConstructorInfoSupport;
import javax.management.openmbean.OpenMBeanInfoSupport;
import javax.management.openmbean.OpenMBeanOperationInfo;
import javax.management.openmbean.OpenMBeanOperationInfoSupport;
import javax.management.openmbean.OpenMBeanParameterInfo;
import javax.management.openmbean.OpenMBeanParameterInfoSupport;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

/**
 * JMX OpenMBean for accessing (remote) federation.
 *
 * <p>
 * Attributes (get only) are:
 * <ul>
 * <li><code>bootstrapFileName</code> -
 *  Full path of bootstrap file or remote URL
 * </li>
 * <li><code>statistics</code> -
 *  Performance statistics
 * </li>
 * </ul>
 * </p>
 *
 * <p>
 * Operations are:
 * <ul>
 * <li><code>start(int pages)</code> - start X-Hive/DB subsystem
 * </li>
 * <li><code>stop()</code> - shutdowns X-Hive/DB subsystem
 * </li>
 * <li><code>reset()</code> - reset all performance statistics
 * </li>
 * <li><code>port startListener(int port)</code> - starts a server listener
 *  on the specified port returning the listen port. Use <code>0</code> as
 *  port number to indicate an arbitrary port.
 * </li>
 * </ul>
 * </p>
 *
 * <p>
 * Notifications are send when a fatal error occurs (server halts). The
 * following notifications can be sent:
 * <ul>
 * <li>
 *  <code>com.minetra.kernel.fatalerror</code> - Server has halted.
 * </li>
 * </ul>
 */
public class MinetraFederationMBean implements DynamicMBean, NotificationEmitter {
	/**
	 * The name of this class.
	 */
	private static final String className = MinetraFederationMBean.class.getName();
	/**
	 * Array of column names.
	 */
	private static final String[] columnNames = {
		"Index", "Name", "Value"
	};
	/**
	 * Composite row type for statistics.
	 */
	private static final CompositeType rowType = createRowType();
	/**
	 * Tabular table type for statistics.
	 */
	private static final TabularType tableType = createTableType();
	/**
	 * MBean information.
	 */
	private static final MBeanInfo mbeanInfo = createMBeanInfo();
	/**
	 * The underlying driver.
	 */
	private final MinetraDriverIf driver;
	/**
	 * The notification broadcaster support.
	 */
	private final NotificationBroadcasterSupport notifier = new NotificationBroadcasterSupport();
	/**
	 * The driver observer that reports fatal errors as notifications.
	 */
	private final MinetraDriverIf.MinetraDriverObserverIf driverObserver = new MinetraDriverIf.MinetraDriverObserverIf() {
		/**
		 * The sequence number for fatal errors.
		 */
		private long sequenceNumber;

		/**
		 * {@inheritDoc}
		 */
		public void notify(int target, MinetraDriverIf driver, Object argument) {
			// Only fatal errors produce a notification. The sequence number starts at 0 and goes
			// up by one for each notification sent. The notification's source is the observer
			// instance, not the MBean.
			switch (target) {
				// fatal error
				case 1: {
					// The argument must be a Throwable here, or the cast throws
					// ClassCastException. Its printed stack trace becomes the notification
					// message.
					Throwable throwable = (Throwable) argument;
					StringWriter string = new StringWriter();
					throwable.printStackTrace(new PrintWriter(string));
					// The notifier is shared with addNotificationListener, so listeners registered
					// on this MBean receive the notification.
					getNotificationBroadcaster().sendNotification(
						new Notification(
							"com.minetra.kernel.fatalerror",
							this, sequenceNumber++, string.toString()
						)
					);
					break;
				}
				default:
					// ignore all other
			}
		}
	};

	/**
	 * Create the composite table row type.
	 *
	 * @return the table row type.
	 */
	private static CompositeType createRowType() {
		try {
			// The item names, descriptions and types line up by position with columnNames.
			// getAttribute fills rows in the same order: Integer index, String name, Long value.
			return new CompositeType(
				"Statistics row",
				"Type of row of statistics table",
				columnNames, new String[] {
				"Index of statistics counter",
				"Name of statistics counter",
				"Value of statistics counter"
			}, new OpenType[] {
				SimpleType.INTEGER, SimpleType.STRING, SimpleType.LONG
			});
		} catch (OpenDataException exception) {
			// The method declares no checked exceptions, so MinetraException must be unchecked. A
			// failure here happens during static initialization and would stop the class from
			// loading.
			throw new MinetraException(MinetraException.INTERNAL_ERROR, exception);
		}
	}

	/**
	 * Creates the table type.
	 *
	 * @return the table type.
	 */
	private static TabularType createTableType() {
		try {
			// Index is the only key column, so every row must carry a distinct index. getAttribute
			// uses a running counter for this.
			return new TabularType(
				"Statistics",
				"Type of statistics table",
				rowType, new String[] {
				"Index"
			}
			);
		} catch (OpenDataException exception) {
			throw new MinetraException(MinetraException.INTERNAL_ERROR, exception);
		}
	}

	/**
	 * Creates the MBean information for X-Hive/DB.
	 *
	 * @return the information for the X-Hive/DB MBeans.
	 */
	private static MBeanInfo createMBeanInfo() {
		String description = "X-Hive/DB JMX Management Interface";
		// create array of attributes
		OpenMBeanAttributeInfo attribute_bootstrap = new OpenMBeanAttributeInfoSupport("bootstrapFileName", "Full path of bootstrap file or remote URL", SimpleType.STRING, true, false, false);
		// Uses tableType, so the static fields must be initialized in their declared order:
		// rowType, then tableType, then mbeanInfo. Reordering them would hand a null type to this
		// constructor.
		OpenMBeanAttributeInfo attribute_stats = new OpenMBeanAttributeInfoSupport("statistics", "Performance statistics", tableType, true, false, false);
		OpenMBeanAttributeInfo[] attributes = {
			attribute_bootstrap,
			attribute_stats
		};
		// create array of constructors
		OpenMBeanConstructorInfo constructor_default = new OpenMBeanConstructorInfoSupport("Default constructor", "Uses default bootstrap file", null
		);
		// Describes the two public constructors. The private driver constructor is not advertised.
		OpenMBeanConstructorInfo constructor_filename = new OpenMBeanConstructorInfoSupport("Constructor with bootstrap file", "Uses specified bootstrap file", new OpenMBeanParameterInfo[] {
		new OpenMBeanParameterInfoSupport("bootstrapFileName",
			"Full path of bootstrap file or remote URL", SimpleType.STRING)
		});
		OpenMBeanConstructorInfo[] constructors = {
			constructor_default,
			constructor_filename
		};
		// create array of operations
		OpenMBeanOperationInfo operation_reset_stats = new OpenMBeanOperationInfoSupport("reset", "Reset all performance statistics", null, SimpleType.VOID, MBeanOperationInfo.ACTION);
		// cachePages is declared as INTEGER, which matches the Integer cast of params[0] in
		// invoke.
		OpenMBeanOperationInfo operation_init_driver = new OpenMBeanOperationInfoSupport("start", "Initialize the X-Hive/DB subsystem", new OpenMBeanParameterInfo[] {
			new OpenMBeanParameterInfoSupport("cachePages",
				"The number of cache pages of the server", SimpleType.INTEGER)
		}, SimpleType.VOID, MBeanOperationInfo.ACTION);
		OpenMBeanOperationInfo operation_close_driver = new OpenMBeanOperationInfoSupport("stop", "Stop the X-Hive/DB subsystem", null, SimpleType.VOID, MBeanOperationInfo.ACTION);
		// Returns INTEGER, which matches the boxed int that invoke returns from getLocalPort.
		OpenMBeanOperationInfo operation_start_listener = new OpenMBeanOperationInfoSupport("startListener", "Start a listener thread for remote connections, returns listen TCP port number", new OpenMBeanParameterInfo[] {
			new OpenMBeanParameterInfoSupport("port",
				"The TCP port to listen on", SimpleType.INTEGER)
		}, SimpleType.INTEGER, MBeanOperationInfo.ACTION);
		OpenMBeanOperationInfo[] operations = {
			operation_reset_stats,
			operation_init_driver,
			operation_close_driver,
			operation_start_listener
		};
		// create array of notifications
		MBeanNotificationInfo halt_info = new MBeanNotificationInfo(new String[] {
			"com.minetra.kernel.fatalerror"
		}, Notification.class.getName(), "X-Hive/DB server halt on fatal error");
		MBeanNotificationInfo[] notifications = {
			halt_info
		};
		// Built once per class and returned by getMBeanInfo for every instance.
		return new OpenMBeanInfoSupport(className, description, attributes,
			constructors, operations, notifications
		);
	}

	/**
	 * Creates a new instance of this class.
	 */
	public MinetraFederationMBean() {
		// Both public constructors go through the private constructor, so each one attaches the
		// observer.
		this(MinetraDriverFactory.getDriver());
	}

	/**
	 * Creates a new instance of this class.
	 *
	 * @param bootstrapFileName the bootstrap file name.
	 */
	public MinetraFederationMBean(String bootstrapFileName) {
		this(MinetraDriverFactory.getDriver(bootstrapFileName));
	}

	/**
	 * Creates a new instance of this class.
	 *
	 * @param driver the underlying driver.
	 */
	private MinetraFederationMBean(MinetraDriverIf driver) {
		this.driver = driver;
		// driverObserver is an instance field initialized before this body runs, so it is non-null
		// here. From this point on, the driver's fatal errors reach this MBean's listeners.
		driver.addObserver(driverObserver);
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
		if (attribute == null) {
			throw new RuntimeOperationsException(new IllegalArgumentException("Attribute name cannot be null"), "Cannot invoke a getter of " + className + " with null attribute name");
		}
		if (attribute.equals("bootstrapFileName")) {
			return driver.getFederationBootFileName();
		}
		if (attribute.equals("statistics")) {
			Map statsMap;
			// A stopped driver yields one placeholder row with value 0L (boxed to Long, which
			// matches the LONG column), so the table is never empty.
			if (driver.isInitialized()) {
				statsMap = driver.getStatistics();
			} else {
				statsMap = Collections.singletonMap("Server not running", 0L);
			}
			TabularData statsTable = new
				TabularDataSupport(tableType);
			// Rows are numbered from 0 in the map's iteration order. A map with two counters gives
			// rows with Index 0 and Index 1.
			int n = 0;
			for (Object o : statsMap.entrySet()) {
				Map.Entry entry = (Map.Entry) o;
				try {
					// A statistics key or value that is not a String and Long fails here and
					// surfaces as an MinetraException.
					CompositeData data = new CompositeDataSupport(
						rowType, columnNames, new Object[] {
						n++, entry.getKey(), entry.getValue()
					}
					);
					statsTable.put(data);
				} catch (OpenDataException exception) {
					throw new MinetraException(MinetraException.INTERNAL_ERROR, exception);
				}
			}
			return statsTable;
		}
		// Any other name, including differently cased names, is rejected.
		throw new AttributeNotFoundException("Cannot find " + attribute +
			" attribute in " + className);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
		if (attribute == null) {
			throw new RuntimeOperationsException(new IllegalArgumentException("Attribute cannot be null"), "Cannot invoke a setter of " + className + " with null attribute");
		}
		String name = attribute.getName();
		if (name == null) {
			throw new RuntimeOperationsException(new IllegalArgumentException("Attribute name cannot be null"), "Cannot invoke the setter of " + className + " with null attribute name");
		}
		// Both attributes are read-only, so every non-null name fails here, including
		// bootstrapFileName and statistics.
		throw new AttributeNotFoundException("Attribute " + name + " not found in " + className);
	}

	/**
	 * {@inheritDoc}
	 */
	public AttributeList getAttributes(String[] attributes) {
		if (attributes == null) {
			throw new RuntimeOperationsException(new IllegalArgumentException("attributeNames[] cannot be null"), "Cannot invoke a getter of " + className);
		}
		AttributeList resultList = new AttributeList();
		// An unknown name throws AttributeNotFoundException, a JMException. It is wrapped and
		// fails the whole call rather than leaving that name out. A null name throws
		// RuntimeOperationsException, which is not a JMException, so it passes through unwrapped.
		for (String name : attributes) {
			try {
				Object value = getAttribute(name);
				resultList.add(new Attribute(name, value));
			} catch (JMException jme) {
				throw new MinetraException(MinetraException.INTERNAL_ERROR, jme);
			}
		}
		return resultList;
	}

	/**
	 * {@inheritDoc}
	 */
	public AttributeList setAttributes(AttributeList attributes) {
		if (attributes == null) {
			throw new RuntimeOperationsException(new IllegalArgumentException("AttributeList attributes cannot be null"), "Cannot invoke a setter of " + className);
		}
		AttributeList resultList = new AttributeList();
		for (Object attrObj : attributes) {
			// A non-Attribute element throws ClassCastException.
			Attribute attr = (Attribute) attrObj;
			String name = attr.getName();
			try {
				// setAttribute throws for every attribute, so a non-empty list ends with an
				// exception at its first element. Only an empty list returns, and its result is
				// empty.
				setAttribute(attr);
				Object value = getAttribute(name);
				resultList.add(new Attribute(name, value));
			} catch (JMException jme) {
				throw new MinetraException(MinetraException.INTERNAL_ERROR, jme);
			}
		}
		return resultList;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object invoke(String actionName, Object params[], String signature[]) throws MBeanException, ReflectionException {
		if (actionName == null) {
			throw new RuntimeOperationsException(
				new IllegalArgumentException("Operation name cannot be null"),
				"Cannot invoke a null operation in " + className);
		}
		if (actionName.equals("reset")) {
			// When the driver is not initialized, reset does nothing and returns normally.
			if (driver.isInitialized()) {
				driver.getStatistics().clear();
			}
			return null;
		}
		if (actionName.equals("start")) {
			// A null or missing argument fails here: unboxing null throws NullPointerException,
			// and a null or empty params array also throws.
			int cachePages = (Integer) params[0];
			// init and close are called without first checking driver state. Repeated start or
			// stop calls depend entirely on how the driver handles them.
			driver.init(cachePages);
			return null;
		}
		if (actionName.equals("stop")) {
			driver.close();
			return null;
		}
		if (actionName.equals("startListener")) {
			// Unlike start, a null port is accepted and treated as 0.
			Integer port = (Integer) params[0];
			try {
				// Port 0 asks the operating system for any free port. The value returned comes
				// from getLocalPort, so a call with 0 reports the port that was actually bound,
				// not 0.
				ServerSocket socket = new ServerSocket(port == null ? 0 : port.intValue());
				// The bound socket is passed to the driver's listener thread. This method keeps no
				// reference to it.
				driver.startListenerThread(socket);
				return socket.getLocalPort();
			} catch (IOException ioe) {
				// An IOException, for example when the requested port is already in use, reaches
				// the caller wrapped in MBeanException.
				throw new MBeanException(ioe);
			}
		}
		// Operation names are matched exactly. Parameters and the signature array are not checked
		// against the declared operations.
		throw new ReflectionException(new NoSuchMethodException(actionName),
			"Cannot find the operation " + actionName + " in " + className);
	}

	/**
	 * {@inheritDoc}
	 */
	public MBeanInfo getMBeanInfo() {
		// The same static description is shared by every instance.
		return mbeanInfo;
	}

	/**
	 * {@inheritDoc}
	 */
	public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) throws IllegalArgumentException {
		// Listeners added here share the notifier that the driver observer sends through.
		notifier.addNotificationListener(listener, filter, handback);
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeNotificationListener(NotificationListener listener) throws ListenerNotFoundException {
		notifier.removeNotificationListener(listener);
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) throws ListenerNotFoundException {
		notifier.removeNotificationListener(listener, filter, handback);
	}

	/**
	 * {@inheritDoc}
	 */
	public MBeanNotificationInfo[] getNotificationInfo() {
		// Reads from the static description, so the only notification type listed is the
		// fatal-error type.
		return getMBeanInfo().getNotifications();
	}

	/**
	 * @return the notification broadcaster.
	 */
	private NotificationBroadcasterSupport getNotificationBroadcaster() {
		// Called by the anonymous driver observer so that it reaches this instance's notifier.
		return notifier;
	}
}
