/*
 * Keeps AccountService instances keyed by scheme string, each stored with a ServicePriority.
 * Lookups return only the service and never expose the priority. Both methods reject an empty
 * scheme before touching the map.
 */
package vfs;

import android.util.Pair;

import java.util.HashMap;
import java.util.logging.Logger;

import util.Preconditions;

public class ServiceRegistry {
	
	private static final Logger logger = Logger.getLogger(ServiceRegistry.class.getName());
	
	public static enum ServicePriority {
		UsualService,
		PreferredRemoteService,
		PreferredLocalService
	}
	
	// Maps service scheme to a pair of a corresponding service and a priority.
	private HashMap<String, Pair<AccountService, ServicePriority>> services =
			new HashMap<String, Pair<AccountService, ServicePriority>>();
	
	/**
	 * Returns null for a scheme that was never registered.
	 */
	public AccountService getService(String scheme) {
		Preconditions.checkNotEmpty(scheme, "scheme");
		Pair<AccountService, ServicePriority> service = services.get(scheme);
		return service == null ? null : service.first;
	}
	
	/**
	 * Registering a scheme that already exists replaces its entry. Every registration made here
	 * records UsualService as the priority.
	 */
	public void registerService(String scheme, AccountService service) {
		Preconditions.checkNotEmpty(scheme, "scheme");
		Preconditions.checkNotNull(service, "service");
		services.put(scheme, Pair.create(service, ServicePriority.UsualService));
	}
	
}
