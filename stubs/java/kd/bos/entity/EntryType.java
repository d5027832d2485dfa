/*
 * Stand-in for the platform's entry type: the row type of an entry of an entity.
 */
package kd.bos.entity;

public class EntryType extends EntityType {

	public EntryType(String name, String alias) {
		super(name, alias);
	}
}
