/*
 * Stand-in for the platform's database route: its key is not kept, as one in-memory store serves
 * every route.
 */
package kd.bos.db;

public class DBRoute {

	public DBRoute(String routeKey) {
	}

	public static DBRoute of(String routeKey) {
		return new DBRoute(routeKey);
	}
}
