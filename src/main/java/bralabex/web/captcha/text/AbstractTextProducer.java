/*
 * Base for captcha text producers whose plain getText always throws. Callers must use
 * getQuestionAndAnswer, which gives a question and its answer.
 */
package bralabex.web.captcha.text;

import nl.captcha.text.producer.TextProducer;

public abstract class AbstractTextProducer implements TextProducer {

	@Override
	public String getText() {
		throw new UnsupportedOperationException("use getQuestionAndAnswer() instead");
	}
	
	/**@return String[2]: {question, answer}*/
	public abstract Object getQuestionAndAnswer();

}
