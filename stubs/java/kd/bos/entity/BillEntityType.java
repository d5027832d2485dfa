/*
 * Stand-in for the platform's bill entity type (metadata "type": "bill").
 */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

	public BillEntityType(String name, String alias, String displayName, String mainOrg, String dbRouteKey) {
		super(name, alias, displayName, mainOrg, dbRouteKey);
	}
}
