// Stand-in for Netscape's browser class netscape.security.PrivilegeManager, which only its VM
// has. There is no user to ask here, so every privilege asked for is granted.
package netscape.security;

public class PrivilegeManager {
	public static void enablePrivilege(String target) {
	}
}
