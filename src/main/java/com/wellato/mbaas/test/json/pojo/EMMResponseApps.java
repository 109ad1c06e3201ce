/*
 * Holds deploy and license flags plus an EMMApp array exposed as getEMMApps and setEMMApps. The
 * array is stored by reference and is null until set.
 */
package com.wellato.mbaas.test.json.pojo;

public class EMMResponseApps {
	
	private boolean canDeploy;
	private boolean enableAppLicenses;
	private EMMApp[] app;

		public boolean isCanDeploy() {
			return canDeploy;
		}

		public void setCanDeploy(boolean canDeploy) {
			this.canDeploy = canDeploy;
		}

		public boolean isEnableAppLicenses() {
			return enableAppLicenses;
		}

		public void setEnableAppLicenses(boolean enableAppLicenses) {
			this.enableAppLicenses = enableAppLicenses;
		}

		public EMMApp[] getEMMApps() {
			return app;
		}

		public void setEMMApps(EMMApp[] app) {
			this.app = app;
		}
		
}
