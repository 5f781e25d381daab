// Stands in for the host application's role definitions: each feature is guarded by a role of the same name.
package com.adventnet.passtrix.role;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Roles {

	public static class FeatureRole {

		/**
		 * Features outside the free remote-access edition.
		 */
		private static final Set<String> OUTSIDE_EDITION = new HashSet<String>(Arrays.asList("LandingServer", "HelpDeskIntegration"));

		private static final ConcurrentHashMap<String, FeatureRole> ROLES = new ConcurrentHashMap<String, FeatureRole>();

		public final String featureName;

		public final String roleName;

		private FeatureRole(String featureName) {
			this.featureName = featureName;
			this.roleName = featureName;
		}

		public static FeatureRole get(String featureName) {
			return ROLES.computeIfAbsent(featureName, FeatureRole::new);
		}

		public boolean isEditionSupported() {
			return !OUTSIDE_EDITION.contains(featureName);
		}
	}
}
