/*
 * Stand-in for the platform's metadata service: the entity type from the JSON metadata; an unknown
 * entity throws.
 */
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.stub.Meta;

public class MetadataServiceHelper {

	public static MainEntityType getDataEntityType(String entityName) {
		return Meta.require(entityName);
	}
}
