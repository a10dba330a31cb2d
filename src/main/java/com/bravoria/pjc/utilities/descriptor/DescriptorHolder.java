package com.bravoria.pjc.utilities.descriptor;

import com.bravoria.pjc.Descriptor;

/**
 * DescriptorHolder structure is used to wrap descriptor objects to use
 * them as parameters for creation and other operations
 */ 
public class DescriptorHolder
{
	/**
	 * Stays null when built with the no-argument constructor, until setDescriptor is called.
	 */
	private Descriptor desc = null;
	
	public DescriptorHolder(){}

	public DescriptorHolder(Descriptor des)
	{
		desc = des;
	}
	
	public Descriptor getDescriptor()
	{
		return desc;
	}

	public void setDescriptor(Descriptor des)
	{
		desc = des;
	}
}
