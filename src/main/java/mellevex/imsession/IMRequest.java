package mellevex.imsession;

import javax.servlet.http.HttpServletRequest;

/**
 * The parameters of a page's request.
 */
public class IMRequest {
	private final HttpServletRequest m_request;

	public IMRequest(HttpServletRequest request) {
		m_request = request;
	}

	public String digUpVal(String name, String defaultValue) {
		// An empty parameter is returned as ""; only an absent one takes the default.
		String value = m_request.getParameter(name);
		return value == null ? defaultValue : value;
	}

	/**
	 * @return all values of the parameter, null when it is absent
	 */
	public String[] digUpVals(String name) {
		return m_request.getParameterValues(name);
	}
}
