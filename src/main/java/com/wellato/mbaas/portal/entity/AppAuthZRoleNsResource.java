/*
 * JAXB root element for a role namespace and its list of role strings. The getters carry
 * XmlElement names, so the XML uses rolensid, rolens_name, rolens_desc and roles while the Java
 * properties stay camel-cased.
 */
package com.wellato.mbaas.portal.entity;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class AppAuthZRoleNsResource {
  private String roleNsId;
  private String roleNsName;
  private String roleNsDescription;
  /**
   * Roles are plain strings, not role objects; a null list stays null, and duplicates are kept as
   * given.
   */
  private ArrayList<String> roles;

  public AppAuthZRoleNsResource(
          String roleNsId,
          String roleNsName,
          String roleNsDescription,
          ArrayList<String> roles)
  {
      super();
      this.roleNsId = roleNsId;
      this.roleNsName = roleNsName;
      this.roleNsDescription = roleNsDescription;
      this.roles = roles;
  }

  public AppAuthZRoleNsResource(){}

  /**
   * This element name replaces the default roleNsId, so renaming it changes the wire format for
   * every producer and consumer.
   */
  @XmlElement(name="rolensid")
  public String getRoleNsId() {
      return roleNsId;
  }

  public void setRoleNsId(String roleNsId) {
      this.roleNsId = roleNsId;
  }

  @XmlElement(name="rolens_name")
  public String getRoleNsName() {
      return roleNsName;
  }

  public void setRoleNsName(String roleNsName) {
      this.roleNsName = roleNsName;
  }

  @XmlElement(name="rolens_desc")
  public String getRoleNsDescription() {
      return roleNsDescription;
  }

  public void setRoleNsDescription(String roleNsDescription) {
      this.roleNsDescription = roleNsDescription;
  }

  @XmlElement(name="roles")
  public ArrayList<String> getRoles() {
      return roles;
  }

  public void setRoles(ArrayList<String> roles) {
      this.roles = roles;
  }
}
