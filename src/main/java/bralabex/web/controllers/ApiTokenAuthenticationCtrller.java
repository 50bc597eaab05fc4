/*
 * Serves /api/authenticate and /api/auth for GET and POST by handing the raw request and response
 * to an optional ApiTokenAuthenticator bean.
 */
package bralabex.web.controllers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

import bralabex.web.tokenauth.ApiTokenAuthenticator;

@Controller
@RequestMapping("/api")
public class ApiTokenAuthenticationCtrller {

	/**
	 * Optional so the context can start without an authenticator; a call then fails with
	 * IllegalStateException.
	 */
	@Autowired(required=false)
	private ApiTokenAuthenticator authenticator;
	
	@RequestMapping(value={"authenticate", "auth"}, method={RequestMethod.GET, RequestMethod.POST})
	public void authenticate(HttpServletRequest request, HttpServletResponse response) {
		if (this.authenticator == null) {
			throw new IllegalStateException("[authenticator] is not specified yet");
		}
		
		this.authenticator.authenticate(request, response);
	}

}
