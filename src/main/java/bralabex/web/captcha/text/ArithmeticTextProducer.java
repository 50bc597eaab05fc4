/*
 * Produces simple arithmetic questions with integer answers, drawing from a shared SecureRandom.
 * getQuestionAndAnswer picks one of four operators, gets the operands and result from genXyResult
 * and formats them. For example, operator index 3 with x=4 and y=3 gives the question "12  ÷  3
 * = " and the answer "4".
 */
package bralabex.web.captcha.text;

import java.security.SecureRandom;
import java.util.Random;

public class ArithmeticTextProducer extends AbstractTextProducer {
	
	protected static final Random RANDOM = new SecureRandom();
	
	public static final AbstractTextProducer INSTANCE = new ArithmeticTextProducer();
	
	/**
	 * Index order matches the opIndex values that genXyResult handles: 0 add, 1 subtract, 2
	 * multiply, 3 divide.
	 */
	protected static final char[] READABLE_OPS = {'+','-','\u00D7','\u00F7'}; //+,-,*,/ : plus, minus, times, obelus

	protected int genOp() {
		return RANDOM.nextInt(4);
	}
	
	protected int[] genXyResult(int opIndex){
		int x, y, result;
		// x is 1 to 9 and y is 0 to x-1, so a difference is at least 1 and a sum is at most 17.
		if(opIndex<=1){ //+,-
			x = 1+RANDOM.nextInt(9);
			y = RANDOM.nextInt(x);
			if(opIndex==0){
				result = x+y;
			}else{
				result = x-y;
			}
		}else{ //op == 2*, 3/
			// x is 2 to 9 and y is 1 to x. For division the dividend is built as x*y, so the
			// quotient x is always exact: x=4 and y=3 give 12 ÷ 3 = 4.
			x = 2+RANDOM.nextInt(8);
			y = 1+RANDOM.nextInt(x); //y>0 
			if(opIndex==3){
				result = x;
				x = x*y;
			}else{ 
				result = x*y; //x and y are switched of *,so that the readable text will look readable
				int a = x; x = y; y = a;
			}
		}
		return new int[]{x, y, result};
	}
	
	@Override
	public Object getQuestionAndAnswer(){
		int opIndex = genOp();
		
		int[] r = genXyResult(opIndex);
		
		String question = new StringBuilder(16).append(r[0]).append("  ").append(READABLE_OPS[opIndex]).append("  ")
				.append(r[1]).append("   = ").toString();

		return new String[]{question, Integer.toString(r[2])};
	}

}
