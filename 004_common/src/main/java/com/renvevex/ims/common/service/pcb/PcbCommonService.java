/*
 * Checks that an arithmetic formula in astdvalue is well formed. If any check fails it throws a
 * business error naming the formula; otherwise it returns a row with iscomppass set. formulaRule
 * runs a chain of checks: allowed characters, operator placement, operand count and format,
 * bracket placement and bracket balance. It folds each check into one flag through changeWhenTrue,
 * so the flag stays false once any check has failed. formulaError turns a false flag into the
 * exception.
 */
package com.renvevex.ims.common.service.pcb;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Arrays;
import java.util.List;

public class PcbCommonService extends BaseService {

	/**
	 * 计算公式规则验证
	 */
	public DataRow formulaRule(DataRow inParams) {

		DataRowImpl result = new DataRowImpl();
		String astdvalue = inParams.getString("astdvalue");

		//常用变量初始化
		int valueLength = astdvalue.length();
		boolean condition ;
		boolean judgmentResult;

		// Only digits, m, the four operators, dots, brackets and whitespace pass this pattern. The
		// next pattern also rejects whitespace, two operators in a row and a trailing operator,
		// and it needs at least one character, so an empty formula fails there.
		condition = astdvalue.matches("^[0-9m+\\-*/.()\\s]*$");
		judgmentResult = changeWhenTrue(true,condition);
		condition = astdvalue.matches("^(?!.*[\\+\\-\\*/]{2})(?!.*[\\+\\-\\*/]$)([a-zA-Z0-9().]+(?:[\\+\\-\\*/][a-zA-Z0-9().]+)*)$");
		judgmentResult = changeWhenTrue(judgmentResult,condition);
		String notBreakerValue = astdvalue.replaceAll("[()]", "");
		// With brackets removed, "(1+2)*3m" becomes "1+2*3m" and splits into 1, 2 and 3m. A
		// formula with only one operand fails the length check.
		String[] numValues = notBreakerValue.split("[+\\-*/]");
		condition = numValues.length > 1;
		judgmentResult = changeWhenTrue(judgmentResult,condition);
		for (String numValue : numValues) {
			// The last character of any operand containing m is dropped, so 3m is tested as 3.
			numValue =  numValue.contains("m") ? numValue.substring(0,numValue.length()-1):numValue;
			if(!numValue.isEmpty()){
				// Rejects leading zeros such as 01 and decimals ending in zero such as 1.50. The
				// values 0, 12 and 0.5 pass.
				condition = numValue.matches("^(?!0\\d)(\\d+(\\.\\d*[1-9])?|0)$");
				judgmentResult = changeWhenTrue(judgmentResult,condition);
			}
		}

		int bracketNum = 0;
		for(int i = 0; i < valueLength; i++) {
			char currentChar = astdvalue.charAt(i);

			// An opening bracket must start the formula or follow an operator, and must be
			// followed by a non-operator. So "2(3)" and "(+3)" fail.
			if (currentChar == '(') {
				bracketNum++;
				condition = i == 0 || isOperator(astdvalue.charAt(i - 1));
				judgmentResult = changeWhenTrue(judgmentResult,condition);
				condition = i < valueLength -1 && !isOperator(astdvalue.charAt(i + 1));
				judgmentResult = changeWhenTrue(judgmentResult,condition);
			}
			// A closing bracket must end the formula or precede an operator, and must follow a
			// non-operator.
			if (currentChar == ')') {
				bracketNum--;
				condition = i + 1 == valueLength || isOperator(astdvalue.charAt(i + 1));
				judgmentResult = changeWhenTrue(judgmentResult,condition);
				condition = i >0 && !isOperator(astdvalue.charAt(i - 1));
				judgmentResult = changeWhenTrue(judgmentResult,condition);
			}
			// Going negative means a closing bracket came before its opening one, as in ")1+2(".
			// That fails even though the final count is 0.
			if(bracketNum < 0){
				judgmentResult = false;
			}
		}
		condition = bracketNum == 0;
		judgmentResult = changeWhenTrue(judgmentResult,condition);
		formulaError(!judgmentResult,astdvalue);
		result.setString("iscomppass",judgmentResult ? "y" : "n");
		return result;
	}


	private void formulaError(boolean bool,String msgValue){
		if(bool){
			throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0061",messageHelper.getColumn("calc_math"),msgValue));
		}
	}
	private boolean changeWhenTrue(boolean preResult,boolean condition){
		return preResult ? condition : preResult;
	}
	private boolean isOperator(char c) {
        Character[] operator = {'-', '+', '*','/'};
		List<Character> operatorList = Arrays.asList(operator);
		return operatorList.contains(c);
    }

}
