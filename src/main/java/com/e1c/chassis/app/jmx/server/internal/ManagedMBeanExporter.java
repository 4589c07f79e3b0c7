/*
 * Keeps the MBeanInfo of each ModelMBean this exporter registers, keyed by ObjectName, and answers
 * role queries from the descriptor fields stored in it. onRegister adds an entry and onUnregister
 * drops it, so roles can be found only between those two calls. Attribute and operation lookups
 * match members by exact name and read the role field named by ManagedMetadataInfoAssembler. A
 * missing entry, a missing member or a value that is not a String[] each yield an empty array.
 */
package com.e1c.chassis.app.jmx.server.internal;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;
import javax.management.modelmbean.ModelMBean;

import org.springframework.jmx.export.MBeanExporter;

public class ManagedMBeanExporter extends MBeanExporter {
	/**
	 * One shared zero-length result, returned for every "no roles" case instead of null.
	 */
	private static final String[] EMPTY_ROLES = new String[0];

	private Map<ObjectName, MBeanInfo> modelMap = new HashMap<ObjectName, MBeanInfo>();

	String[] getWriteAttributeRoles(ObjectName objectName, String attribute) {
		return getAttributeRoles(objectName, attribute, ManagedMetadataInfoAssembler.FIELD_SET_ROLES);
	}

	String[] getReadAttributeRoles(ObjectName objectName, String attribute) {
		return getAttributeRoles(objectName, attribute, ManagedMetadataInfoAssembler.FIELD_GET_ROLES);
	}

	String[] getOperationRoles(ObjectName objectName, String operation) {
		MBeanInfo info = modelMap.get(objectName);
		if (info == null) {
			return EMPTY_ROLES;
		}
		Optional<MBeanOperationInfo> operationInfo
			= Stream.of(info.getOperations()).filter(o -> o.getName().equals(operation)).findAny();
		if (operationInfo.isPresent()) {
			Object roles = operationInfo.get().getDescriptor()
				.getFieldValue(ManagedMetadataInfoAssembler.OPERATION_ROLES);
			return (roles instanceof String[]) ? (String[]) roles : EMPTY_ROLES;
		}
		return EMPTY_ROLES;
	}

	@Override
	protected void onRegister(ObjectName objectName, Object mbean) {
		// Other MBean kinds are not cached, so every role query for them returns an empty array.
		if (mbean instanceof ModelMBean) {
			modelMap.put(objectName, ((ModelMBean) mbean).getMBeanInfo());
		}
	}

	@Override
	protected void onUnregister(ObjectName objectName) {
		modelMap.remove(objectName);
	}

	private String[] getAttributeRoles(ObjectName objectName, String attribute, String metadataField) {
		MBeanInfo info = modelMap.get(objectName);
		if (info == null) {
			return EMPTY_ROLES;
		}
		Optional<MBeanAttributeInfo> attributeInfo
			= Stream.of(info.getAttributes()).filter(a -> a.getName().equals(attribute)).findAny();
		if (attributeInfo.isPresent()) {
			Object roles = attributeInfo.get().getDescriptor().getFieldValue(metadataField);
			return (roles instanceof String[]) ? (String[]) roles : EMPTY_ROLES;
		}
		return EMPTY_ROLES;
	}
}
