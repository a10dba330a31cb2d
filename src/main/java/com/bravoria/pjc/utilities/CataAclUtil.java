/*
 * Holds one principal and one group together as a serializable pair; the no-argument constructor
 * leaves both null, and they are set through the two-argument constructor or the setters without
 * checks.
 */
package com.bravoria.pjc.utilities;

import com.catapulse.memsvc.CataPrincipal;
import com.catapulse.memsvc.Group;

import java.io.Serializable;

public class CataAclUtil
	implements Serializable
{


	private Group l_group;
	private CataPrincipal l_principal;


/**
 * Constructor for CataAclUtil.
 */
public CataAclUtil()
{
	super();
}




public Group getGroup()
{
	return l_group;
}

public CataPrincipal getPrincipal()
{
	return l_principal;
}

	public void setGroup(Group l_group) {
		this.l_group = l_group;
	}

	public void setPrincipal(CataPrincipal l_principal) {
		this.l_principal = l_principal;
	}
	/**
	 * Takes the principal first and the group second.
	 */
	public CataAclUtil(CataPrincipal _principal, Group _group)
	{
		l_principal = _principal;
		l_group = _group;
	}
}
