// Stand-in for Netscape's browser class netscape.security.ForbiddenTargetException, thrown
// when the user refuses a privilege.
package netscape.security;

public class ForbiddenTargetException extends RuntimeException {
}
