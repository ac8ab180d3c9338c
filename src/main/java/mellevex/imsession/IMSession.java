package mellevex.imsession;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

/**
 * The signed-on user of a page: the user that the container's sign-on gives, and the rights
 * (one letter a right) that CONF/users.conf grants that user.
 */
public class IMSession {
	public String regID;
	public String regRights;
	public JspWriter out;
	public HttpServletRequest request;
	public IMRequest imRequest;

	public IMSession(HttpServletRequest request, JspWriter out) {
		this.request = request;
		this.out = out;
		imRequest = new IMRequest(request);
		regID = request.getRemoteUser();
		// Without a remote user there are no rights. A user missing from users.conf also gets "".
		regRights = regID == null ? "" : IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF") + "/users.conf", regID, "");
	}

	public void setRegID(String id) {
		regID = id;
	}

	/**
	 * @return true when the right was added, false when the session held it already
	 */
	public boolean grantRight(String right) {
		// Rights are single letters, so contains finds a held right and a right is never added
		// twice.
		if (regRights.contains(right))
			return false;
		regRights += right;
		return true;
	}

	public void revokeRight(String right) {
		// Removes every occurrence of the given text.
		regRights = regRights.replace(right, "");
	}
}
