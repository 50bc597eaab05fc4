/*
 * Serves arithmetic captcha images and checks the answers sent back, keeping the expected answer
 * in the current session. gen builds a 110 by 35 image from the text producer, the shared renderer
 * and a light gray background. It writes the image to the response and stores the answer under
 * ATT_CAPTCHA_ANSWER. checkAnswer later reads that attribute and compares it with the request's
 * "answer" parameter. Both sides pass answers through qualifyAnswer, so a stored value matches
 * only input qualified with the same session id.
 */
package bralabex.web.captcha;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.captcha.backgrounds.BackgroundProducer;
import nl.captcha.backgrounds.FlatColorBackgroundProducer;
import nl.captcha.servlet.CaptchaServletUtil;
import nl.captcha.text.producer.TextProducer;
import nl.captcha.text.renderer.DefaultWordRenderer;
import nl.captcha.text.renderer.WordRenderer;

import org.apache.shiro.session.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import bralabex.sysmgt.support.AbstractSecurityValidator;
import bralabex.sysmgt.util.ZSecurityUtils;
import bralabex.web.captcha.text.ArithmeticTextProducer;

public class CaptchaHandler {
	
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    
    public static final String ATT_CAPTCHA_ANSWER =  "bralabex.captchaAnswer";
    
	/**
	 * Static, so the background and renderer are built once and shared by every handler instance.
	 * The renderer draws black, bold, 26-point Courier.
	 */
	protected static BackgroundProducer backgroundProducer = new FlatColorBackgroundProducer(Color.LIGHT_GRAY);
	protected static WordRenderer wordRenderer = null;
	
	static {
		List<Color> COLORS = new ArrayList<>(1);
		COLORS.add(Color.BLACK);
		List<Font> FONTS = new ArrayList<>(1);
		FONTS.add(new Font("Courier", Font.BOLD, 26));
		wordRenderer = new DefaultWordRenderer(COLORS, FONTS);
	}
	
	/**
	 * Defaults to the shared arithmetic producer. setTextProducer replaces it when the context
	 * holds a TextProducer bean.
	 */
	protected TextProducer textProducer = ArithmeticTextProducer.INSTANCE;
	
	@Autowired(required=false)
	protected AbstractSecurityValidator securityValidator;
	
	@Autowired(required=false)
	public void setTextProducer(TextProducer textProducer){
		this.textProducer = textProducer;
	}
	
	public void gen(HttpServletRequest request, HttpServletResponse response){
        ZCaptcha captcha = new ZCaptcha.Builder(110, 35)
        		.addText(textProducer, wordRenderer)
            	.addBackground(backgroundProducer)
            	.build();
        
		// The session is made before the image commits the response, so that its cookie is sent.
		Session session = ZSecurityUtils.getSession();
        CaptchaServletUtil.writeImage(response, captcha.getImage());

		String v = qualifyAnswer(session, captcha.getAnswer());
		
 		if (logger.isDebugEnabled()) {
			// Only the hash of the answer is logged, so debug output does not hold the answer
			// text.
			logger.debug("put captcha answer[{}] into session[{}]", v.hashCode(), session.getId());
		}
 		
    	session.setAttribute(ATT_CAPTCHA_ANSWER, v);
	}

	/**
	 * Prefixes the session id. With session id "s1", the answer "12" becomes "s1@12" and a null
	 * answer becomes "s1@".
	 */
	protected String qualifyAnswer(Session session, String answer){
		return session.getId()+"@"+(answer!=null? answer: "");
	}
	
	/**
	 * Throws ExpiredCaptchaException when the session holds no answer. A wrong answer removes the
	 * stored one, so a new image is needed; a right one is removed only when cleanupIfCorrect is set.
	 */
	public boolean checkAnswer(ServletRequest request, boolean cleanupIfCorrect){
		Session session = ZSecurityUtils.getSession();
		ZSecurityUtils.restoreSessionTimeout(session);
		
		Object realAnswer = session.getAttribute(ATT_CAPTCHA_ANSWER);
		if(realAnswer==null){
			throw new ExpiredCaptchaException();
		}
		
 		if (logger.isDebugEnabled()) {
			logger.debug("fetch captcha answer[{}] from session[{}]", realAnswer.hashCode(), session.getId());
		}
		
		// A missing parameter qualifies to "s1@", which matches only a stored value whose answer
		// was also null.
		String v = request.getParameter("answer");
		v = qualifyAnswer(session, v);
		boolean b = realAnswer.equals(v);

        // After a wrong try the answer is gone, so any further check against the same image throws
        // ExpiredCaptchaException until gen runs again.
        if(!b || cleanupIfCorrect)
        	session.removeAttribute(ATT_CAPTCHA_ANSWER);
        
        return b;
	}

}
