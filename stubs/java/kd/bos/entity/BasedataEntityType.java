/*
 * Stand-in for the platform's basedata entity type (metadata "type": "basedata").
 */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

	public BasedataEntityType(String name, String alias, String displayName, String mainOrg, String dbRouteKey) {
		super(name, alias, displayName, mainOrg, dbRouteKey);
	}
}
