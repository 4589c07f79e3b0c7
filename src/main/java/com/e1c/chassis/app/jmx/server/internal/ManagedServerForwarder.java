/*
 * Wraps the MBean server that a JMX connector dispatches to. setMBeanServer stores the target, and
 * every method afterwards hands its call to that one server. getAttribute, getAttributes,
 * setAttribute, setAttributes and invoke first ask the exporter for the role names of the member
 * and run checkRoles. checkRoles compares those names with the principal names of the Subject the
 * call runs under, and a failed check throws SecurityException before the server is reached.
 * Creation, registration, queries, MBeanInfo, listeners, class loading and deserialization are
 * handed on with no lookup.
 */
package com.e1c.chassis.app.jmx.server.internal;

import java.io.ObjectInputStream;
import java.security.AccessController;
import java.security.Principal;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.OperationsException;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.loading.ClassLoaderRepository;
import javax.management.remote.MBeanServerForwarder;
import javax.security.auth.Subject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Set on the JMX connector in front of the MBean server. A remote read, write or invoke passes only
 * when the calling Subject holds one of the roles that {@link ManagedMBeanExporter} reports for the
 * member; a member without roles is open to every authenticated user. Every other call is passed
 * on unchecked.
 */
@Component("chassis.ServerForwarder")
@ConditionalOnProperty(name = "com.e1c.chassis.app.management.jmx.enabled")
class ManagedServerForwarder implements MBeanServerForwarder {

	/**
	 * Source of the role arrays keyed by ObjectName and member name. checkRoles reads the length
	 * of each array it gets, so a lookup must return an empty array rather than null.
	 */
	@Autowired
	private ManagedMBeanExporter exporter;

	/**
	 * Null until setMBeanServer runs; every method dereferences it, so any call made before then
	 * fails with NullPointerException.
	 */
	private MBeanServer server;

	@Override
	public MBeanServer getMBeanServer() {
		return server;
	}

	/**
	 * Replacing the server redirects all later calls, checked or not, to the new target.
	 */
	@Override
	public void setMBeanServer(MBeanServer mbs) {
		this.server = mbs;
	}

	/**
	 * The check runs before the delegation, so a denied caller gets SecurityException and the
	 * MBean is never read.
	 */
	@Override
	public Object getAttribute(ObjectName name, String attribute)
			throws MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException {
		checkRoles(exporter.getReadAttributeRoles(name, attribute), name, attribute);
		return server.getAttribute(name, attribute);
	}

	@Override
	public AttributeList getAttributes(ObjectName name, String[] attributes)
			throws InstanceNotFoundException, ReflectionException {
		// Every requested name is checked before anything is read, so one denied name fails the
		// whole batch. For example, a caller allowed "Length" but not "Message" who asks for both
		// gets SecurityException and no partial AttributeList. An empty array performs no checks
		// and passes straight through.
		for (String attribute : attributes) {
			checkRoles(exporter.getReadAttributeRoles(name, attribute), name, attribute);
		}
		return server.getAttributes(name, attributes);
	}

	@Override
	public void setAttribute(ObjectName name, Attribute attribute) throws InstanceNotFoundException,
			AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
		// Uses the write roles, which the exporter reports separately from the read roles, so a
		// caller may read an attribute yet be refused when setting it.
		checkRoles(exporter.getWriteAttributeRoles(name, attribute.getName()), name, attribute.getName());
		server.setAttribute(name, attribute);
	}

	@Override
	public AttributeList setAttributes(ObjectName name, AttributeList attributes)
			throws InstanceNotFoundException, ReflectionException {
		// asList throws IllegalArgumentException if the list holds an element that is not an
		// Attribute, so such a list fails here before any role check or write. As with
		// getAttributes, a single denied name stops the whole batch.
		for (Attribute attribute : attributes.asList()) {
			checkRoles(exporter.getWriteAttributeRoles(name, attribute.getName()), name, attribute.getName());
		}
		return server.setAttributes(name, attributes);
	}

	@Override
	public Object invoke(ObjectName name, String operationName, Object[] params, String[] signature)
			throws InstanceNotFoundException, MBeanException, ReflectionException {
		// The lookup receives only the operation name, not params or signature, so all overloads
		// sharing a name are checked against the same reported roles.
		checkRoles(exporter.getOperationRoles(name, operationName), name, operationName);
		return server.invoke(name, operationName, params, signature);
	}

	/**
	 * Subject.getSubject and AccessController are deprecated for removal in recent Java releases;
	 * the annotation silences that warning only.
	 */
	@SuppressWarnings("removal")
	private static void checkRoles(String[] roles, ObjectName name, String member) {
		// An empty role array means no restriction, so the Subject is not even looked up.
		if (roles.length == 0) {
			return;
		}
		// For a remote request the JMX RMI connector runs the call as the authenticated client's
		// Subject, which is what this picks up.
		Subject subject = Subject.getSubject(AccessController.getContext());
		// A call running outside any Subject yields an empty name set, so it is denied whenever
		// the member has at least one role.
		Set<String> principals = subject == null ? Set.of()
			: subject.getPrincipals().stream().map(Principal::getName).collect(Collectors.toSet());
		// Names must match exactly and one shared name is enough. For example, roles {"admin"}
		// against principals {"admin", "operator"} passes, while roles {"admin"} against {"guest"}
		// throws.
		if (Stream.of(roles).noneMatch(principals::contains)) {
			// SecurityException is unchecked, so it leaves through the callers' throws clauses
			// unchanged. An example message is: Access denied to "Message" of com.e1c:type=Sample.
			throw new SecurityException("Access denied to \"" + member + "\" of " + name + ".");
		}
	}

	/**
	 * From here on every method is a plain pass-through; none of them consults the exporter.
	 */
	@Override
	public ObjectInstance createMBean(String className, ObjectName name) throws ReflectionException,
			InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException {
		return server.createMBean(className, name);
	}

	@Override
	public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName)
			throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException,
			NotCompliantMBeanException, InstanceNotFoundException {
		return server.createMBean(className, name, loaderName);
	}

	@Override
	public ObjectInstance createMBean(String className, ObjectName name, Object[] params, String[] signature)
			throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException,
			NotCompliantMBeanException {
		return server.createMBean(className, name, params, signature);
	}

	@Override
	public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName, Object[] params,
			String[] signature) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException,
			MBeanException, NotCompliantMBeanException, InstanceNotFoundException {
		return server.createMBean(className, name, loaderName, params, signature);
	}

	/**
	 * Registration and unregistration are not role-checked, so any connected caller reaches them.
	 */
	@Override
	public ObjectInstance registerMBean(Object object, ObjectName name)
			throws InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException {
		return server.registerMBean(object, name);
	}

	@Override
	public void unregisterMBean(ObjectName name) throws InstanceNotFoundException, MBeanRegistrationException {
		server.unregisterMBean(name);
	}

	@Override
	public ObjectInstance getObjectInstance(ObjectName name) throws InstanceNotFoundException {
		return server.getObjectInstance(name);
	}

	/**
	 * Queries return every matching MBean, including members the caller could not read or invoke.
	 */
	@Override
	public Set<ObjectInstance> queryMBeans(ObjectName name, QueryExp query) {
		return server.queryMBeans(name, query);
	}

	@Override
	public Set<ObjectName> queryNames(ObjectName name, QueryExp query) {
		return server.queryNames(name, query);
	}

	@Override
	public boolean isRegistered(ObjectName name) {
		return server.isRegistered(name);
	}

	@Override
	public Integer getMBeanCount() {
		return server.getMBeanCount();
	}

	@Override
	public String getDefaultDomain() {
		return server.getDefaultDomain();
	}

	@Override
	public String[] getDomains() {
		return server.getDomains();
	}

	/**
	 * Listener registration is not filtered by roles, so notifications reach any connected caller
	 * who subscribes.
	 */
	@Override
	public void addNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter,
			Object handback) throws InstanceNotFoundException {
		server.addNotificationListener(name, listener, filter, handback);
	}

	@Override
	public void addNotificationListener(ObjectName name, ObjectName listener, NotificationFilter filter,
			Object handback) throws InstanceNotFoundException {
		server.addNotificationListener(name, listener, filter, handback);
	}

	@Override
	public void removeNotificationListener(ObjectName name, ObjectName listener)
			throws InstanceNotFoundException, ListenerNotFoundException {
		server.removeNotificationListener(name, listener);
	}

	@Override
	public void removeNotificationListener(ObjectName name, ObjectName listener, NotificationFilter filter,
			Object handback) throws InstanceNotFoundException, ListenerNotFoundException {
		server.removeNotificationListener(name, listener, filter, handback);
	}

	@Override
	public void removeNotificationListener(ObjectName name, NotificationListener listener)
			throws InstanceNotFoundException, ListenerNotFoundException {
		server.removeNotificationListener(name, listener);
	}

	@Override
	public void removeNotificationListener(ObjectName name, NotificationListener listener,
			NotificationFilter filter, Object handback) throws InstanceNotFoundException, ListenerNotFoundException {
		server.removeNotificationListener(name, listener, filter, handback);
	}

	/**
	 * The returned MBeanInfo describes all attributes and operations, whatever roles they require.
	 */
	@Override
	public MBeanInfo getMBeanInfo(ObjectName name)
			throws InstanceNotFoundException, IntrospectionException, ReflectionException {
		return server.getMBeanInfo(name);
	}

	@Override
	public boolean isInstanceOf(ObjectName name, String className) throws InstanceNotFoundException {
		return server.isInstanceOf(name, className);
	}

	@Override
	public Object instantiate(String className) throws ReflectionException, MBeanException {
		return server.instantiate(className);
	}

	@Override
	public Object instantiate(String className, ObjectName loaderName)
			throws ReflectionException, MBeanException, InstanceNotFoundException {
		return server.instantiate(className, loaderName);
	}

	@Override
	public Object instantiate(String className, Object[] params, String[] signature)
			throws ReflectionException, MBeanException {
		return server.instantiate(className, params, signature);
	}

	@Override
	public Object instantiate(String className, ObjectName loaderName, Object[] params, String[] signature)
			throws ReflectionException, MBeanException, InstanceNotFoundException {
		return server.instantiate(className, loaderName, params, signature);
	}

	/**
	 * The three deprecated deserialize overloads are still abstract in MBeanServer, so they must
	 * be implemented.
	 */
	@Override
	@Deprecated
	public ObjectInputStream deserialize(ObjectName name, byte[] data)
			throws InstanceNotFoundException, OperationsException {
		return server.deserialize(name, data);
	}

	@Override
	@Deprecated
	public ObjectInputStream deserialize(String className, byte[] data)
			throws OperationsException, ReflectionException {
		return server.deserialize(className, data);
	}

	@Override
	@Deprecated
	public ObjectInputStream deserialize(String className, ObjectName loaderName, byte[] data)
			throws InstanceNotFoundException, OperationsException, ReflectionException {
		return server.deserialize(className, loaderName, data);
	}

	/**
	 * Class loader lookups are handed on as they are, with no role lookup.
	 */
	@Override
	public ClassLoader getClassLoaderFor(ObjectName mbeanName) throws InstanceNotFoundException {
		return server.getClassLoaderFor(mbeanName);
	}

	@Override
	public ClassLoader getClassLoader(ObjectName loaderName) throws InstanceNotFoundException {
		return server.getClassLoader(loaderName);
	}

	@Override
	public ClassLoaderRepository getClassLoaderRepository() {
		return server.getClassLoaderRepository();
	}
}
