/*
 * Stand-in for the platform's extension-plugin proxy: the plugins of an extension point are the
 * implementations of its interface found with java.util.ServiceLoader (this project ships none).
 */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

public final class PluginProxy<T> {

	private final Class<T> type;

	private PluginProxy(Class<T> type) {
		this.type = type;
	}

	public static <T> PluginProxy<T> create(Class<T> type, String extPointName) {
		return new PluginProxy<>(type);
	}

	/** Calls every plugin found and returns their results in order; none found, nothing runs. */
	public <R> List<R> callReplace(Function<T, R> call) {
		List<R> results = new ArrayList<>();
		for (T plugin : ServiceLoader.load(type)) {
			results.add(call.apply(plugin));
		}
		return results;
	}
}
