/*
 * Serializable bean that holds one account's identifiers, its URLs and five role flags for the
 * user. The six-argument constructor fills only the identifier, name and URL fields, so every role
 * flag starts false until its setter is called, and the no-argument constructor leaves all strings
 * null. Accessor names keep the underscores of the fields, such as getAccount_guid and isIs_owner,
 * which matters to any tool that maps properties by getter name.
 */
package com.wellato.mbaas.portal.entity;

import java.io.Serializable;

/**
 * Represents an account and the user's roles in it.
 */
public class Account implements Serializable{
	
	/**
	 * The serial version is fixed, so serialized copies stay readable after compatible field
	 * changes; incompatible changes need a new value.
	 */
	private static final long serialVersionUID = 1L;
	
    private String  account_guid;
    private String  account_id;
    private String  url;
    private String  name;
    private String  auth_url;
    private String  workspace_url;
    /**
     * The five flags are independent: no code here derives one from another, so an owner is not
     * also marked as a member unless that is set separately.
     */
    private boolean is_owner;
    private boolean is_operation;
    private boolean is_admin;
    private boolean is_billing;
    private boolean is_member;
    
    public Account(String account_guid, String account_id, String url,
            String name, String auth_url, String workspace_url) {
        super();
        this.account_guid = account_guid;
        this.account_id = account_id;
        this.url = url;
        this.name = name;
        this.auth_url = auth_url;
        this.workspace_url = workspace_url;
    }

    /**
     * Lets tools create an empty instance first and then fill it through the setters.
     */
    public Account(){}

    public String getAccount_guid() {
        return account_guid;
    }

    public void setAccount_guid(String account_guid) {
        this.account_guid = account_guid;
    }

    public String getAccount_id() {
        return account_id;
    }

    public void setAccount_id(String account_id) {
        this.account_id = account_id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAuth_url() {
        return auth_url;
    }

    public void setAuth_url(String auth_url) {
        this.auth_url = auth_url;
    }

    public String getWorkspace_url() {
        return workspace_url;
    }

    public void setWorkspace_url(String workspace_url) {
        this.workspace_url = workspace_url;
    }

	public boolean isIs_owner() {
		return is_owner;
	}

	public void setIs_owner(boolean is_owner) {
		this.is_owner = is_owner;
	}

	public boolean isIs_operation() {
		return is_operation;
	}

	public void setIs_operation(boolean is_operation) {
		this.is_operation = is_operation;
	}

	public boolean isIs_admin() {
		return is_admin;
	}

	public void setIs_admin(boolean is_admin) {
		this.is_admin = is_admin;
	}

	public boolean isIs_billing() {
		return is_billing;
	}

	public void setIs_billing(boolean is_billing) {
		this.is_billing = is_billing;
	}

	public boolean isIs_member() {
		return is_member;
	}

	public void setIs_member(boolean is_member) {
		this.is_member = is_member;
	}

}
