/*
 * Exposes captcha generation and answer checking as GET or POST endpoints that hand each request
 * to a CaptchaHandler bean. The handler is injected as optional but then checked during
 * initialization, so the controller cannot be created without one.
 */
package bralabex.web.controllers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

import bralabex.web.captcha.CaptchaHandler;

@Lazy
@Controller
@RequestMapping(value = "/bralabex/captcha")
public class CaptchaCtrller implements InitializingBean {

	/**
	 * Because required=false lets injection leave this null, the check below reports a missing
	 * handler with a clear message.
	 */
	@Autowired(required = false)
	private CaptchaHandler captchaHandler;

	@Override
	public void afterPropertiesSet() throws Exception {
		// If this bean is ever initialized without a handler, it fails here instead of throwing a
		// NullPointerException on the first request.
		if (captchaHandler == null) {
			throw new IllegalStateException("[captchaHandler] is required but not found");
		}
	}

    @RequestMapping(value = "gen", method = {RequestMethod.GET, RequestMethod.POST})
    @ResponseBody
    public void gen(HttpServletRequest request, HttpServletResponse response) {
    	captchaHandler.gen(request, response);
    }

    @RequestMapping(value = {"check", "checkAnswer"}, method = {RequestMethod.GET, RequestMethod.POST})
    @ResponseBody
    public boolean checkAnswer(HttpServletRequest request) {
        // The boolean result is written directly as the response body.
        return captchaHandler.checkAnswer(request, false);
    }
}
