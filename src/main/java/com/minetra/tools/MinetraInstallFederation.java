/*
 * Updates settings on the federation of the session passed to performAction. The license key and
 * the superuser password are each optional and are handled separately. Giving neither option does
 * nothing, and giving both applies the license key first.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSessionIf;

/**
 * The <code>Install Federation</code> utility can be used to configure
 * a federation.
 */
public class MinetraInstallFederation extends MinetraDBTool {

	public MinetraInstallFederation() {
		super(MINETRA_INSTALL_FEDERATION_TOOL, true);
	}

	public static void main(String args[]) {
		new MinetraInstallFederation().run(args);
	}

	public void initArgumentDeclarations() {
		super.initArgumentDeclarations();
		addValueOption("newsupwd", "New superuser password", String.class);
		addValueOption("licensekey", "New license key", String.class);
	}

	public void performAction(MinetraSessionIf session) {
		MinetraFederationIf federation = session.getFederation();

		// A null value means the option was not given, and that setting is left unchanged.
		String licenseKey = getStringArgument("licensekey");
		if (licenseKey != null) {
			federation.setLicenseKey(licenseKey);
			System.out.println("Updated licensekey");
		}

		// This is checked independently of the license key, so either update can happen without
		// the other.
		String newSuPwd = getStringArgument("newsupwd");
		if (newSuPwd != null) {
			federation.setSuperUserPassword(newSuPwd);
			System.out.println("Updated superuser password");
		}
	}

	public static final String MINETRA_INSTALL_FEDERATION_TOOL = "Install federation utility";
}
