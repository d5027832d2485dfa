/*
 * Stand-in for the platform's date-time field (metadata type "datetime").
 */
package kd.bos.entity.property;

import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty {

	public DateTimeProp(String name, String alias, String tableGroup) {
		super(name, Date.class, alias, tableGroup);
	}
}
