/*
 * Turns a PackageManager install or delete result code into a readable message through one switch.
 * Only 1 means success; every unlisted code falls to the default message, which keeps the number.
 * The listed codes are 1, -1 to -25 and -100 to -115 without -114.
 */
package com.selderix.sdk.install.utils;

/**
 * Messages for the result codes PackageManager hands to install and delete observers. Install and
 * delete failures share the codes -1 to -8, so those messages name both meanings.
 */
public class InstallAppCodeConstant {

	public static String returnRspMsg(int code) {
		switch (code) {
		case 1: return "Succeeded";
		// Codes -1 to -8 mean different things for install and delete, so these messages name
		// both; from -9 down, only install meanings are given.
		case -1: return "Install: package already installed / Delete: internal error";
		case -2: return "Install: invalid APK file / Delete: blocked by device policy manager";
		case -3: return "Install: invalid URI / Delete: user is restricted";
		case -4: return "Install: insufficient storage / Delete: blocked by the package owner";
		case -5: return "Install: package name already in use / Delete: aborted";
		case -6: return "Install: requested shared user does not exist / Delete: shared library in use";
		case -7: return "Install: signatures do not match the installed package / Delete: app is pinned";
		case -8: return "Install: shared user signatures incompatible / Delete: failed for child profile";
		case -9: return "Install: missing shared library";
		case -10: return "Install: could not delete the package being replaced";
		case -11: return "Install: dex optimization failed";
		case -12: return "Install: device SDK older than the package requires";
		case -13: return "Install: content provider authority already in use";
		case -14: return "Install: device SDK newer than the package allows";
		case -15: return "Install: test-only package";
		case -16: return "Install: native code incompatible with the device CPU ABI";
		case -17: return "Install: required feature missing";
		case -18: return "Install: container error";
		case -19: return "Install: invalid install location";
		case -20: return "Install: install media unavailable";
		case -21: return "Install: verification timed out";
		case -22: return "Install: verification failed";
		case -23: return "Install: package changed from what was expected";
		case -24: return "Install: new UID differs from the old one";
		case -25: return "Install: version downgrade";
		// Codes -26 to -99 have no case here and get the default message.
		case -100: return "Install: not an APK file";
		case -101: return "Install: could not parse the manifest";
		case -102: return "Install: unexpected exception while parsing";
		case -103: return "Install: no certificates";
		case -104: return "Install: inconsistent certificates";
		case -105: return "Install: certificate encoding error";
		case -106: return "Install: bad package name in manifest";
		case -107: return "Install: bad shared user id in manifest";
		case -108: return "Install: malformed manifest";
		case -109: return "Install: empty manifest";
		case -110: return "Install: internal error";
		case -111: return "Install: user is restricted";
		case -112: return "Install: duplicate permission";
		case -113: return "Install: no matching native ABIs";
		// Code -114 has no case, so returnRspMsg(-114) gives "Unknown result code -114".
		case -115: return "Install: aborted";
		// The code is kept in the text so unlisted values can still be traced; returnRspMsg(0)
		// gives "Unknown result code 0".
		default: return "Unknown result code " + code;
		}
	}
}
