package com.e1c.chassis.app.jmx.server.internal.metadata;

/**
 * Roles allowed to call a managed member. No roles leave the member open.
 */
public class ManagedRoles {
	public static final ManagedRoles EMPTY = new ManagedRoles();

	private String[] roles = new String[0];

	public String[] getRoles() {
		return roles;
	}

	public void setRoles(String[] roles) {
		this.roles = roles == null ? new String[0] : roles;
	}
}
