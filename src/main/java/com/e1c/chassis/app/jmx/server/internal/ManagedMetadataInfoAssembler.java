/*
 * Adds role lists to the JMX metadata that Spring's metadata assembler builds. After the
 * superclass produces the operation and attribute infos, each one is traced back to a Java method
 * on the bean, and any RolesAllowed values on that method are written into the info's descriptor.
 * Operations get one field, while attributes get separate getter and setter fields. These field
 * names are the keys that ManagedMBeanExporter reads back.
 */
package com.e1c.chassis.app.jmx.server.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.app.jmx.mbean.api.RolesAllowed;
import com.e1c.chassis.app.jmx.server.internal.metadata.ManagedRoles;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.stream.Stream;

import javax.management.Descriptor;
import javax.management.JMException;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

import org.springframework.beans.BeanUtils;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.jmx.export.assembler.MetadataMBeanInfoAssembler;
import org.springframework.util.ClassUtils;

class ManagedMetadataInfoAssembler extends MetadataMBeanInfoAssembler {
	/**
	 * These descriptor field names are shared with ManagedMBeanExporter, so renaming one breaks
	 * role lookup there.
	 */
	static final String FIELD_GET_ROLES = "getRoles";
	static final String FIELD_SET_ROLES = "setRoles";
	static final String OPERATION_ROLES = "operationRoles";

	@Override
	protected ModelMBeanOperationInfo[] getOperationInfo(Object managedBean, String beanKey) {
		ModelMBeanOperationInfo[] infos = super.getOperationInfo(managedBean, beanKey);
		try {
			for (ModelMBeanOperationInfo info : infos) {
				// Signature entries hold type names resolved with the default class loader; for
				// example, "int" and "java.lang.String" give the parameter list (int, String).
				Class<?>[] parameters = Stream.of(info.getSignature())
					.map(p -> ClassUtils.resolveClassName(p.getType(), null))
					.toArray(Class[]::new);
				// getMethod finds only public methods, and a miss is rethrown as ServerException,
				// which fails the whole assembly.
				Method method = managedBean.getClass().getMethod(info.getName(), parameters);
				Descriptor descriptor = info.getDescriptor();
				ManagedRoles roles = getRolesAllowed(method);
				descriptor.setField(OPERATION_ROLES, roles.getRoles());
				info.setDescriptor(descriptor);
			}
			return infos;
		} catch (NoSuchMethodException e) {
			throw new ServerException(e.getMessage(), e);
		}
	}

	@Override
	protected ModelMBeanAttributeInfo[] getAttributeInfo(Object managedBean, String beanKey) throws JMException {
		ModelMBeanAttributeInfo[] infos = super.getAttributeInfo(managedBean, beanKey);
		for (ModelMBeanAttributeInfo info: infos) {
			PropertyDescriptor propertyDescriptor = BeanUtils
				.getPropertyDescriptor(managedBean.getClass(), info.getName());
			Descriptor descriptor = info.getDescriptor();

			Method readMethod = propertyDescriptor.getReadMethod();
			// A field is written only when its accessor exists, so a read-only attribute has no
			// set roles and the exporter reports none for it.
			if (readMethod != null) {
				ManagedRoles roles = getRolesAllowed(readMethod);
				descriptor.setField(FIELD_GET_ROLES, roles.getRoles());
			}

			Method writeMethod = propertyDescriptor.getWriteMethod();
			if (writeMethod != null) {
				ManagedRoles roles = getRolesAllowed(writeMethod);
				descriptor.setField(FIELD_SET_ROLES, roles.getRoles());
			}

			info.setDescriptor(descriptor);
		}

		return infos;
	}

	@Nonnull
	private ManagedRoles getRolesAllowed(Method method) {
		// findAnnotation also searches overridden and interface methods, so the annotation may sit
		// on an interface method.
		RolesAllowed annotation = AnnotationUtils.findAnnotation(method, RolesAllowed.class);
		if (annotation == null) {
			return ManagedRoles.EMPTY;
		}
		ManagedRoles managedRoles = new ManagedRoles();
		managedRoles.setRoles(annotation.value());
		return managedRoles;
	}

}
